/*
 * Keeps a track's points in an ObjectList together with the map their pixel coordinates belong to.
 * attach recomputes every point when the map changes, and addPoint places new points on the
 * current map. getPoints returns the live list, which the edit layer changes directly.
 */
package unnamed;

/**
 * A track or route: TrackPoints in order, whose pixel coordinates belong to the map it was last
 * attached to.
 */
public class MapElement {

	protected ObjectList points = new ObjectList();
	protected TapEvent map;
	protected TrackPoint target;
	protected boolean route;

	public MapElement(boolean route) {
		this.route = route;
	}

	/**
	 * Sets the point's pixel coordinates on the given map.
	 */
	public static void attachPoint(TrackPoint point, TapEvent map) {
		// toPixel gives {x, y}; the point is changed in place.
		int[] xy = map.toPixel(point);
		point.x = xy[0];
		point.y = xy[1];
	}

	/**
	 * Recomputes every point's pixel coordinates for the map.
	 */
	public synchronized void attach(TapEvent map) {
		// The map is stored first, so points added later are placed on it too.
		this.map = map;
		for (int i = 0; i < points.size(); i++) {
			attachPoint((TrackPoint) points.get(i), map);
		}
	}

	/**
	 * Appends a point, placed on the attached map if there is one (recording and drawing a track).
	 */
	public synchronized void addPoint(TrackPoint point) {
		// Without an attached map the point keeps the pixel values it already has.
		if (map != null) {
			attachPoint(point, map);
		}
		points.add(point);
	}

	public ObjectList getPoints() {
		return points;
	}

	/**
	 * Returns null for an index past the end.
	 */
	public synchronized TrackPoint getPoint(int index) {
		return index < points.size() ? (TrackPoint) points.get(index) : null;
	}

	public int getPointCount() {
		return points.size();
	}

	/**
	 * The pixel box {minX, minY, maxX, maxY} of the points on the attached map.
	 */
	public synchronized int[] getBounds() {
		// Starts inverted so the first point sets all four bounds; points (3,7) and (5,2) give {3,
		// 2, 5, 7}. An empty track returns the start values, with min above max.
		int[] b = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
		for (int i = 0; i < points.size(); i++) {
			TrackPoint p = (TrackPoint) points.get(i);
			b[0] = Math.min(b[0], p.x);
			b[1] = Math.min(b[1], p.y);
			b[2] = Math.max(b[2], p.x);
			b[3] = Math.max(b[3], p.y);
		}
		return b;
	}

	public boolean isRoute() {
		return route;
	}

	/**
	 * A track without points has nothing to show.
	 */
	public boolean isHidden() {
		return points.size() == 0;
	}

	/**
	 * The navigation target, or null.
	 */
	public TrackPoint getTarget() {
		return target;
	}

	/**
	 * Only the target goes; the points stay.
	 */
	public void clearSelection() {
		target = null;
	}

	public synchronized void clear() {
		points.clear();
		target = null;
	}
}
