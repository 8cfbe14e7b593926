/*
 * Squared distance avoids a square root: (0, 0) to (3, 4) gives 25.
 */
package unnamed;

/**
 * Pixel distances. Both return the squared distance, which callers compare with squared limits
 * (2500 for 50 px, 16 for 4 px).
 */
public class Geometry {

	public static int squaredDistance(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		return dx * dx + dy * dy;
	}
}
