/*
 * Animates a tap zoom as a dialog. Each draw derives progress t from the time since its first
 * frame, moves the view's anchor by that share from the old centre to the target, repaints the map
 * through the owner and outlines a shrinking frame. At t = 1 it disposes itself, restores the
 * owner's scrolling flag and cursor layer, and zooms on a new thread.
 */
package unnamed;

/**
 * Tap to zoom: moves the map centre to the tapped point, then zooms in one step.
 */
public class ZoomAnimation extends Dialog {
	private final MapCanvas owner;
	private final MapView view;
	private final int fromX, fromY, toX, toY, zoom;
	private long start;

	/**
	 * tapX, tapY: the tapped point in map pixels at zoom 1 from the view origin; centerX, centerY:
	 * the anchor (map pixel at the display centre).
	 */
	public ZoomAnimation(MapCanvas owner, int x, int y, int w, int h, int frameTime, int duration, int step,
			boolean interactive, int tapX, int centerX, int zoom, int tapY, int centerY, MapView view) {
		super(x, y, w, h, frameTime, duration, step, interactive);
		this.owner = owner;
		this.view = view;
		// At least 1, so the division below never divides by zero.
		this.zoom = zoom < 1 ? 1 : zoom;
		this.fromX = centerX;
		this.fromY = centerY;
		int viewX = view.getViewX(), viewY = view.getViewY();
		// Covers 1/zoom of the tap's offset from the display centre: view x 0, centre 240, tap
		// 340, zoom 2 gives 240 + 100 / 2 = 290.
		this.toX = viewX + DisplaySettings.centerX + (tapX - viewX - DisplaySettings.centerX) / this.zoom;
		this.toY = viewY + DisplaySettings.centerY + (tapY - viewY - DisplaySettings.centerY) / this.zoom;
		notifyLayers = true;
	}

	@Override
	public void draw(Graphics g) {
		long now = System.currentTimeMillis();
		if (start == 0) {
			start = now;
		}
		// the canvas closes the dialog after duration from its start: that frame is the last
		float t = closed ? 1.0F : Math.min(1.0F, (float) (now - start) / duration);
		view.moveAnchor(fromX + (int) ((toX - fromX) * t), fromY + (int) ((toY - fromY) * t));
		owner.paintMap(g);
		// a frame closing in on the centre
		int w = (int) (DisplaySettings.width * (1.0F - t / 2)), h = (int) (DisplaySettings.height * (1.0F - t / 2));
		int color = g.getColor();
		g.setColor(0x000000);
		// The frame shrinks from the full display at t 0 to half at t 1, e.g. 480 wide down to
		// 240.
		g.drawRect(DisplaySettings.centerX - w / 2, DisplaySettings.centerY - h / 2, w, h);
		g.setColor(color);
		if (t >= 1.0F) {
			finish();
		}
	}

	private void finish() {
		dispose();
		owner.scrolling = false;
		owner.cursorLayer.setEnabled(true);
		new Thread("Tap Zoom") {
			public void run() {
				if (owner.currentRoute instanceof RouteObject) {
					owner.zoomIn();
				} else if (zoom < 4) {
					owner.setScale(zoom * 2);
				}
				owner.requestRepaint();
			}
		}.start();
	}
}
