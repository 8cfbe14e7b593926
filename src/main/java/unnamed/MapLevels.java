/*
 * Answers level availability from the static canvas that MapCanvasView sets: the canvas's current
 * route must be a RouteObject and the level index must lie inside its levels list.
 */
package unnamed;

/**
 * Which levels of the open map set can be shown. The map canvas registers itself when its view is
 * created.
 */
public class MapLevels {
	static MapCanvas canvas;

	/**
	 * True when the open map set has the level and its map validates. With check false, the level
	 * only has to exist.
	 */
	public static boolean isAvailable(int level, boolean check) {
		if (canvas == null || !(canvas.currentRoute instanceof RouteObject)) {
			return false;
		}
		RouteObject route = (RouteObject) canvas.currentRoute;
		if (level < 0 || level >= route.levels.size()) {
			return false;
		}
		MapObject map = ((LevelEntry) route.levels.elementAt(level)).map;
		// With check true, validate must return 0; its message buffer is discarded.
		return map != null && (!check || map.validate(new StringBuffer()) == 0);
	}
}
