/*
 * Single callback that receives only the key of the changed option.
 */
package unnamed;

/**
 * Told when an option changes; the listener reads the new value from OptionStore.
 */
public interface DisplayListener {

    void onSettingChanged(String key);
}
