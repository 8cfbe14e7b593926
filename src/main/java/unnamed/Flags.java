/*
 * A replaceable holder for app state: the static cancel flag and the static current instance,
 * which holds the map listener and the screen object; getInstance returns whatever current holds
 * at the time of the call.
 */
package unnamed;

/**
 * App-wide state flags: the loader's cancel flag, the listener that hears about the tracks of
 * the current map set, and the screen shown over the map.
 */
public class Flags {
	/** Set when the tile loader's queue was emptied by cancel. */
	public static boolean cancelled;
	/** The flags of the running app. */
	public static Flags current = new Flags();

	private MapListener listener;
	private Object screen;

	public static Flags getInstance() {
		return current;
	}

	/** The listener of the current map set, or null when the set has no track state. */
	public void setListener(MapListener listener) {
		this.listener = listener;
	}

	public MapListener getListener() {
		return listener;
	}

	/** The screen shown over the map, null while another screen (the preloader) is shown. */
	public void setScreen(Object screen) {
		this.screen = screen;
	}

	public Object getScreen() {
		return screen;
	}
}
