/*
 * Each call starts a worker thread that validates the level's map and records success in a
 * one-element array shared with the caller.
 */
package unnamed;

/**
 * Prepares a level of a map set before it is opened: validates its map on a worker thread. The
 * track is attached to the new map by the canvas once it is open.
 */
public class MapLoader {

	/**
	 * Returns true when the level's map is ready. With wait, waits up to timeoutMs for the worker;
	 * otherwise returns at once with false while it runs.
	 */
	public static boolean preload(RouteObject route, final int level, final MapElement track, boolean wait, int timeoutMs) {
		// An out-of-range level returns false without starting a thread.
		if (level < 0 || level >= route.levels.size()) {
			return false;
		}
		final MapObject map = ((LevelEntry) route.levels.elementAt(level)).map;
		// An array so the anonymous thread can write the result; both sides access it under its
		// monitor.
		final boolean[] ready = new boolean[1];
		Thread worker = new Thread("Preload Level " + level) {
			public void run() {
				StringBuffer message = new StringBuffer();
				if (map != null && map.validate(message) == 0) {
					synchronized (ready) {
						ready[0] = true;
					}
				} else {
					ErrorLog.log("Preload level " + level + " failed: " + message);
				}
			}
		};
		worker.start();
		if (wait) {
			try {
				// A timeoutMs of 0 makes join wait until the worker ends.
				worker.join(timeoutMs);
			} catch (InterruptedException e) {
				// report what is ready so far
			}
		}
		// Without wait this usually reads false, because the worker has just started; the worker
		// keeps running either way.
		synchronized (ready) {
			return ready[0];
		}
	}
}
