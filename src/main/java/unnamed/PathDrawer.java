package unnamed;

import android.graphics.Paint;
import android.graphics.Path;

public class PathDrawer {

	private int lastX;
	private int lastY;
	private int remX;
	private int remY;

	public Path path = new Path();

	/**
	 * Also zeroes the applied offset, so the next drawOffset starts from the raw path.
	 */
	public void reset() {
		 path.rewind();
		 lastX = 0;
		 lastY = 0;
		 remX = 0;
		 remY  = 0;
	}

	public boolean isEmpty() {
		// True whenever either start coordinate is 0. A start at x=0 counts as empty.
		return remX == 0 || remY == 0;
	}

	public void moveStart(int x, int y) {
		remX = x;
		remY = y;
		path.moveTo(x, y);
	}

	public void moveTo (int x, int y) {
		path.moveTo(x, y);
	}

	public void lineTo(int x, int y) {
		path.lineTo(x, y);
	}

	public void draw (Graphics g) {
		g.paint.setStyle(Paint.Style.STROKE);
		g.canvas.drawPath(path, g.paint);
	}

	/**
	 * Draws the path shifted so that its start point lies at (x, y).
	 * @param g the graphics context
	 * @param x target start x
	 * @param y target start y
	 */
	public void drawOffset (Graphics g, int x, int y) {
		int deltaX = x - remX;
		int deltaY = y - remY;
		// The offset accumulates in the Path, so only the change since the last call is applied.
		// For example, start (10,10) drawn at (30,10) shifts +20, and a later draw at (25,10)
		// shifts -5.
		path.offset(deltaX - lastX, deltaY - lastY);
		g.paint.setStyle(Paint.Style.STROKE);
		g.canvas.drawPath(path, g.paint);
		lastX = deltaX;
		lastY = deltaY;
	}
}
