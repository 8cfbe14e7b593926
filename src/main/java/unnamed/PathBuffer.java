/*
 * rebuild walks the track once, copies the kept points into the caller's list and records in first
 * and last the track indices it copied. Both methods are synchronized because they share those
 * fields.
 */
package unnamed;

/**
 * Clips a track to a view rectangle. It keeps the points inside the rectangle plus the point
 * before and after each inside run, so segments that cross the edge are still drawn.
 */
public class PathBuffer {

	/** Track indices of the first and last point the last rebuild kept, -1 when none. */
	private int first = -1, last = -1;

	/**
	 * Forgets the range of the last rebuild.
	 */
	public synchronized void clear() {
		first = -1;
		last = -1;
	}

	/**
	 * Refills out with the clipped points of the track; scratch receives the track indices of the
	 * first and last point kept.
	 */
	public synchronized void rebuild(MapElement track, int minX, int maxX, int minY, int maxY, ObjectList out, int[] scratch) {
		clear();
		out.clear();
		ObjectList all = track.getPoints();
		int count = all.size();
		boolean prevInside = false;
		for (int i = 0; i < count; i++) {
			TrackPoint p = (TrackPoint) all.get(i);
			boolean inside = p != null && p.x >= minX && p.x <= maxX && p.y >= minY && p.y <= maxY;
			// last < i - 1 stops a point from being added twice. With points 2 and 3 inside, 4
			// outside and 5 inside, point 4 is already copied at i=4 as the point after a run, so
			// last is 4 and i=5 adds only itself.
			if (inside && i > 0 && last < i - 1) {
				add(all, i - 1, out);
			}
			if (inside || prevInside) {
				add(all, i, out);
			}
			prevInside = inside;
		}
		scratch[0] = first;
		scratch[1] = last;
	}

	private void add(ObjectList all, int index, ObjectList out) {
		out.add(all.get(index));
		if (first == -1) {
			first = index;
		}
		last = index;
	}
}
