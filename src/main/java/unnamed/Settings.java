/*
 * Lazily created singleton that keeps no values and forwards every getInt to the option store's
 * singleton.
 */
package unnamed;

/** Read access to the options by number (see OptionStore). */
public class Settings {
	private static Settings settings;

	/**
	 * synchronized, so two threads cannot create two instances.
	 */
	public static synchronized Settings getInstance() {
		if (settings == null) {
			settings = new Settings();
		}
		return settings;
	}

	/** The option's value as a number; throws for an unknown or non-numeric option. */
	public int getInt(String key) {
		return OptionStore.getInstance().getInt(key);
	}
}
