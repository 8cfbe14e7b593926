/*
 * Run as a task: if the route has a lower index to step to, it changes level by -1 and reopens the
 * map at the current position; otherwise it scales the current map to twice the zoom given at
 * construction and repaints.
 */
package unnamed;

/**
 * Zooms in one step: to the next more detailed level of the map set when there is one, otherwise
 * doubles the zoom of the current map.
 */
public class ZoomInTask extends Task {
	private final MapCanvas owner;
	private final RouteObject route;
	private final int zoom;

	public ZoomInTask(MapCanvas owner, String name, RouteObject route, int zoom) {
		super(name);
		this.owner = owner;
		this.route = route;
		this.zoom = zoom;
	}

	public void run() {
		try {
			int index = route.getIndex();
			// With flag 8 the level was preloaded by the caller; otherwise it must be available.
			if (index > 0 && ((route.attributes & 8) != 0 || MapLevels.isAvailable(index - 1, true))) {
				route.changeLevel(-1);
				owner.openMap(true, route.getMapData(), owner.getPosition(), 1);
			} else {
				// Example: zoom 2 sets scale 4.
				owner.setScale(zoom * 2);
				owner.requestRepaint();
			}
		} catch (InterruptedException e) {
			ErrorLog.logError(name + " interrupted", e);
		}
	}
}
