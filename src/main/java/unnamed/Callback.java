/*
 * Holds one parameterless action, call(), that subclasses implement without a result.
 */
package unnamed;

/**
 * Called when an NMS dialog closes.
 */
public abstract class Callback {
	public abstract void call();
}
