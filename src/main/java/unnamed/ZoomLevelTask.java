/*
 * Run as a task; it does nothing unless the current route is a RouteObject, and then always
 * reopens that route's map at the current position.
 */
package unnamed;

/**
 * Opens the given level of the current map set, as chosen by a pinch. The same level only hides
 * the level animation.
 */
public class ZoomLevelTask extends Task {
	private final MapCanvas owner;
	private final int level;

	public ZoomLevelTask(MapCanvas owner, int level) {
		super("Open Level Map");
		this.owner = owner;
		this.level = level;
	}

	public void run() {
		try {
			if (owner.currentRoute instanceof RouteObject) {
				RouteObject route = (RouteObject) owner.currentRoute;
				int index = route.getIndex();
				// changeLevel is relative, so going from index 1 to level 3 steps +2; an
				// out-of-range level reopens the current one.
				if (level >= 0 && level < route.getLevelCount() && level != index) {
					route.changeLevel(level - index);
				}
				owner.openMap(true, route.getMapData(), owner.getPosition(), 1);
			}
		} catch (InterruptedException e) {
			ErrorLog.logError(name + " interrupted", e);
		}
	}
}
