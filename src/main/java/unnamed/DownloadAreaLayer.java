/*
 * Keeps the download rectangle as two opposite corners in map pixels, so it stays fixed on the map
 * while the view pans; toMap and toScreen convert through the view offset and zoom. A press picks
 * the nearest corner within GRAB display pixels, and the next release writes that corner's new map
 * pixel. getStart and getEnd sort the corners, so the corners may cross. Drawing and pointer
 * handling read owner.mapView, and positions need owner.mapData.
 */
package unnamed;

/**
 * The download area drawn over the map canvas. Corners are kept in map pixels of the open map.
 */
public class DownloadAreaLayer implements DownloadArea {
	/** Largest side the tile server takes, in metres. */
	static final int MAX_SIDE = 50000;
	/** How near (in display pixels) a press must be to take a corner. */
	private static final int GRAB = 40;

	private final MapCanvas owner;
	private boolean visible;
	/**
	 * Display pixels per map pixel; setScale keeps it at least 1, so toMap never divides by zero.
	 */
	private int zoom = 1;
	/** Corners in map pixels: [x1, y1, x2, y2]. */
	private final int[] corners = new int[4];
	/** Indexes into corners of the corner being moved; grabX -1 for none. */
	private int grabX = -1, grabY;

	public DownloadAreaLayer(MapCanvas owner) {
		this.owner = owner;
	}

	public void setOpen(boolean open) {
		// Opening or closing drops any corner taken by an earlier press.
		grabX = -1;
		if (open && owner.mapView != null && owner.mapData != null) {
			// the middle half of the display
			int[] p = toMap(DisplaySettings.width / 4, DisplaySettings.height / 4);
			corners[0] = p[0];
			corners[1] = p[1];
			p = toMap(DisplaySettings.width * 3 / 4, DisplaySettings.height * 3 / 4);
			corners[2] = p[0];
			corners[3] = p[1];
			visible = true;
		} else {
			visible = false;
		}
		owner.requestRepaint();
	}

	public boolean isTooLarge() {
		if (!visible || owner.mapData == null) {
			return false;
		}
		Position start = getStart();
		// Two side lengths in metres, measured from the start corner; either one above MAX_SIDE
		// makes the area too large.
		int w = start.distanceTo(owner.mapData.toPosition(corners[2], corners[1]));
		int h = start.distanceTo(owner.mapData.toPosition(corners[0], corners[3]));
		return w > MAX_SIDE || h > MAX_SIDE;
	}

	public boolean isVisible() {
		return visible;
	}

	public Position getStart() {
		return owner.mapData != null ? owner.mapData.toPosition(Math.min(corners[0], corners[2]), Math.min(corners[1], corners[3])) : null;
	}

	public Position getEnd() {
		return owner.mapData != null ? owner.mapData.toPosition(Math.max(corners[0], corners[2]), Math.max(corners[1], corners[3])) : null;
	}

	public void pressAt(int x, int y) {
		grabX = -1;
		// Squared limit: 40 px gives 1600, and the strict compare below leaves a corner exactly 40
		// px away untaken; among nearer corners the closest wins.
		int best = GRAB * GRAB;
		// the four corners: x from index 0 or 2, y from index 1 or 3
		for (int xi = 0; xi < 4; xi += 2) {
			for (int yi = 1; yi < 4; yi += 2) {
				int[] s = toScreen(corners[xi], corners[yi]);
				int d = Geometry.squaredDistance(s[0], s[1], x, y);
				if (d < best) {
					best = d;
					grabX = xi;
					grabY = yi;
				}
			}
		}
	}

	public boolean isGrabbed() {
		return grabX >= 0;
	}

	public boolean releaseAt(int x, int y) {
		if (grabX < 0) {
			return false;
		}
		int[] p = toMap(x, y);
		// Only the taken corner's x and y change; the opposite corner stays put.
		corners[grabX] = p[0];
		corners[grabY] = p[1];
		grabX = -1;
		owner.requestRepaint();
		return true;
	}

	public void draw(Graphics g) {
		int[] a = toScreen(corners[0], corners[1]);
		int[] b = toScreen(corners[2], corners[3]);
		int x = Math.min(a[0], b[0]), y = Math.min(a[1], b[1]);
		int w = Math.abs(b[0] - a[0]), h = Math.abs(b[1] - a[1]);
		int color = g.getColor();
		boolean tooLarge = isTooLarge();
		g.setColor(tooLarge ? 0xFF0000 : 0x0000FF);
		g.drawRect(x, y, w, h);
		// A second outline one pixel inside gives a two-pixel border.
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
		// Handles are squares of side 2r centred on all four corners.
		int r = Theme.handleSize * 2;
		g.fillRect(a[0] - r, a[1] - r, 2 * r, 2 * r);
		g.fillRect(b[0] - r, b[1] - r, 2 * r, 2 * r);
		g.fillRect(a[0] - r, b[1] - r, 2 * r, 2 * r);
		g.fillRect(b[0] - r, a[1] - r, 2 * r, 2 * r);
		g.setColor(color);
	}

	public void setScale(int zoom) {
		this.zoom = zoom < 1 ? 1 : zoom;
	}

	/** Map pixel under a display point (the map turns about the display centre when zoomed). */
	private int[] toMap(int x, int y) {
		// Inverse of toScreen: with centre x 240, view x 1000 and zoom 2, display x 340 gives 1000
		// + 240 + 100 / 2 = 1290, and toScreen turns 1290 back into 340; integer division can lose
		// up to zoom - 1 pixels on the way back.
		int cx = DisplaySettings.centerX, cy = DisplaySettings.centerY;
		return new int[] { owner.mapView.getViewX() + cx + (x - cx) / zoom,
				owner.mapView.getViewY() + cy + (y - cy) / zoom };
	}

	private int[] toScreen(int mx, int my) {
		int cx = DisplaySettings.centerX, cy = DisplaySettings.centerY;
		return new int[] { cx + (mx - owner.mapView.getViewX() - cx) * zoom,
				cy + (my - owner.mapView.getViewY() - cy) * zoom };
	}
}
