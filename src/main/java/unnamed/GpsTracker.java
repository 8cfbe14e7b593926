/*
 * start spawns at most one thread running run, which looks up maps of type 3 holding the fix. It
 * loads the first one that has an image and is not the current map. The finally block clears
 * pending and active, so another search needs active set again.
 */
package unnamed;

/**
 * Finds and opens a map that holds a GPS fix lying outside the loaded map. Each start() begins one
 * search on a worker thread unless one is pending; setting pending to null drops the result of
 * the running search.
 */
public class GpsTracker implements Runnable {
	private final MapCanvas owner;

	/** The fix to find a map for. */
	public Position position;
	/** True while out-of-map fixes arrive. */
	public boolean active;
	/** The running search, null when none runs or its result is to be dropped. */
	public Thread pending;

	public GpsTracker(MapCanvas owner) {
		this.owner = owner;
	}

	public synchronized void start() {
		if (pending == null && active && position != null) {
			pending = new Thread(this, "GpsTracker");
			pending.start();
		}
	}

	public void run() {
		Thread self = Thread.currentThread();
		// Read once, so later changes to position don't affect this search.
		Position fix = position;
		try {
			MapObject[] maps = RouteObject.find(RouteObject.byType(3), fix);
			MapObject current = owner.getCurrentMap();
			if (maps != null) {
				for (int i = 0; i < maps.length; i++) {
					MapObject map = maps[i];
					// header objects (0x10) hold no map image
					if (map != null && (map.attributes & 0x10) == 0 && !map.equals(current)) {
						// Loads only if pending still names this thread; either way the first
						// fitting map ends the search.
						if (pending == self) {
							owner.loadMap(map, fix, false);
						}
						break;
					}
				}
			}
		} catch (Throwable e) {
			ErrorLog.logError("GPS map search failed", e instanceof Exception ? (Exception) e : new Exception(e));
		} finally {
			synchronized (this) {
				if (pending == self) {
					pending = null;
				}
				active = false;
			}
		}
	}
}
