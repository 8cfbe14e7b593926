/*
 * Puts the three lifecycle hooks an app implements behind public start, pause and destroy, which
 * the host calls. Keeps the app properties the host sets before the start. notifyDestroyed hands
 * the exit back to the host through the stored hook.
 */
package javax.microedition.midlet;

import java.util.Hashtable;

/**
 * An application run by the host Activity: startApp on start, pauseApp on pause, destroyApp on exit.
 */
public abstract class MIDlet {

	private final Hashtable properties = new Hashtable();
	private Runnable exitHook;

	protected abstract void startApp() throws MIDletStateChangeException;

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

	public String getAppProperty(String key) {
		// An unknown key gives null; a null key throws NullPointerException, as Hashtable does.
		return (String) properties.get(key);
	}

	/** Set by the host before the start. */
	public void setAppProperty(String key, String value) {
		// Hashtable rejects a null key or value with NullPointerException.
		properties.put(key, value);
	}

	/** The host's exit; runs when the app calls notifyDestroyed. */
	public void setExitHook(Runnable hook) {
		exitHook = hook;
	}

	public void notifyDestroyed() {
		// Without a hook, notifyDestroyed does nothing.
		if (exitHook != null) {
			exitHook.run();
		}
	}

	/** Called by the host. */
	public void start() throws MIDletStateChangeException {
		startApp();
	}

	public void pause() {
		pauseApp();
	}

	public void destroy() throws MIDletStateChangeException {
		// The host always destroys unconditionally.
		destroyApp(true);
	}
}
