/*
 * Tracks one pointer gesture on a LayerCanvas; callers feed press, drag and release in order, and
 * press resets the drag state.
 */
package unnamed;

import fendelor.gui.LayerCanvas;

/**
 * Follows the raw pointer of a LayerCanvas: press point and time, drag distance, and whether the
 * release ends a tap (near the press, within 300 ms).
 */
public class GestureDetector {

	final LayerCanvas canvas;
	public int pressX, pressY, lastX, lastY;
	public long pressTime;
	public boolean dragging;

	public GestureDetector(LayerCanvas canvas) {
		this.canvas = canvas;
	}

	public boolean onPointerPressed(int x, int y) {
		pressX = lastX = x;
		pressY = lastY = y;
		pressTime = System.currentTimeMillis();
		dragging = false;
		return false;
	}

	/** True when the pointer left the tap radius. */
	public boolean onPointerDragged(int x, int y) {
		lastX = x;
		lastY = y;
		// More than 10 pixels along either axis starts a drag, which lasts until the next press.
		if (Math.abs(x - pressX) > 10 || Math.abs(y - pressY) > 10) {
			dragging = true;
		}
		return dragging;
	}

	/** True when the release ends a tap. */
	public boolean onPointerReleased(int x, int y) {
		lastX = x;
		lastY = y;
		// Example: a release 250 ms after the press with no drag is a tap; one at 300 ms is not.
		return !dragging && System.currentTimeMillis() - pressTime < 300;
	}
}
