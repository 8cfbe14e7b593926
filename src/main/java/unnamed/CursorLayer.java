/*
 * Tracks whether the cross-hair is enabled, has a map and is confirmed, and draws it at the fixed
 * display centre. setMap and setEnabled(false) drop the confirmation; confirm toggles it and asks
 * for a canvas repaint.
 */
package unnamed;

/**
 * The cross-hair cursor in the middle of the map display. It is hidden while the map moves; a
 * tap on it or the fire key confirms it, which marks the spot until the map moves again.
 */
public class CursorLayer {
	/** Selected point of a route, 0 when a route is loaded. */
	public int selection;
	/** Whether the layer is drawn into snapshots. */
	public boolean overlayEnabled = true;

	private boolean enabled = true;
	private boolean confirmed;
	/**
	 * Without a map the cursor is neither visible nor tappable.
	 */
	private TapEvent map;
	private int size = 10;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			confirmed = false;
		}
	}

	public void setMap(TapEvent map) {
		this.map = map;
		confirmed = false;
	}

	/** Sizes the cursor for the theme. */
	public void redraw() {
		size = Theme.handleSize * 3;
	}

	public boolean isVisible() {
		return enabled && map != null;
	}

	/** True when (x, y) lies on the cursor. */
	public boolean hitTest(int x, int y) {
		// The point must lie within 2 * size of the centre on both axes: size 10 allows 20 px each
		// way.
		int r = size * 2;
		return isVisible() && Math.abs(x - DisplaySettings.centerX) <= r && Math.abs(y - DisplaySettings.centerY) <= r;
	}

	public boolean confirm() {
		if (!isVisible()) {
			return false;
		}
		// Toggles, so a second confirm clears the mark.
		confirmed = !confirmed;
		GuiMaster.repaintCanvas();
		return true;
	}

	/** Draws the cursor at the display centre; (x, y) is the view offset. */
	public void drawAt(Graphics g, int x, int y) {
		int cx = DisplaySettings.centerX, cy = DisplaySettings.centerY;
		int color = g.getColor();
		g.setColor(confirmed ? Theme.secondaryColor : 0x000000);
		// Each arm runs from a third of size out to size, leaving a gap: size 30 gives arms from
		// 10 to 30 px.
		g.drawLine(cx - size, cy, cx - size / 3, cy);
		g.drawLine(cx + size / 3, cy, cx + size, cy);
		g.drawLine(cx, cy - size, cx, cy - size / 3);
		g.drawLine(cx, cy + size / 3, cx, cy + size);
		if (confirmed) {
			// The dot fills that gap with diameter 2 * (size / 3), which is 20 px for size 30.
			g.fillArc(cx - size / 3, cy - size / 3, 2 * (size / 3), 2 * (size / 3), 0, 360);
		}
		g.setColor(color);
	}

	/** The cursor keeps its size at every zoom. */
	public void setScale(int zoom) {
	}
}
