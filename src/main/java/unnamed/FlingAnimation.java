/*
 * A Dialog redrawn each frame: draw moves the map anchor along one axis by a distance that grows
 * ever more slowly, repaints the map, and after duration ends the fling, re-enables the cursor
 * layer and requests a repaint.
 */
package unnamed;

/**
 * Lets the map glide on after a fast drag along the drag's main axis, slowing down to rest.
 */
public class FlingAnimation extends Dialog {
	private final MapCanvas owner;
	private final long startTime;
	private final float speed;
	private final boolean horizontal;
	private final int direction, centerX, centerY;

	/**
	 * factor: the start speed in map pixels per ms; dx, dy: the drag; centerX, centerY: the anchor
	 * at the release.
	 */
	public FlingAnimation(MapCanvas owner, int x, int y, int w, int h, int frameTime, int duration, int step,
			boolean interactive, long startTime, float speed, boolean horizontal, float dy, float dx,
			int centerX, int centerY) {
		super(x, y, w, h, frameTime, duration, step, interactive);
		this.owner = owner;
		this.startTime = startTime;
		this.speed = speed;
		this.horizontal = horizontal;
		// the map follows the finger, so the anchor moves against the drag
		this.direction = (horizontal ? dx : dy) > 0 ? -1 : 1;
		this.centerX = centerX;
		this.centerY = centerY;
		// the GUI layer stays drawn over the gliding map
		notifyLayers = true;
	}

	@Override
	public void draw(Graphics g) {
		// Clamped so later frames stay at the end point.
		long t = Math.min(duration, Clock.currentTime() - startTime);
		// speed falls evenly to 0 at the end
		int d = direction * (int) (speed * (t - (float) t * t / (2 * duration)));
		owner.mapView.moveAnchor(horizontal ? centerX + d : centerX, horizontal ? centerY : centerY + d);
		owner.paintMap(g);
		if (t >= duration) {
			dispose();
			owner.scrolling = false;
			owner.cursorLayer.setEnabled(true);
			owner.requestRepaint();
		}
	}
}
