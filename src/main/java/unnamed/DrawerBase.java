/*
 * Base for drawers of touch areas: draw stores the rectangle that contains tests against, so
 * contains answers false before the first draw and after reset.
 */
package unnamed;

/**
 * Draws a touch area: draw records the area (x, y, w, h), frames it when the drawer was made
 * framed, and has the subclass paint the content. reset forgets the area.
 */
public abstract class DrawerBase {
	private final boolean framed;
	protected int left, top, width, height;
	protected boolean laidOut;

	public DrawerBase(boolean framed) {
		this.framed = framed;
	}

	protected abstract void paint(int x, int y, boolean pressed, Graphics g);

	public void reset() {
		laidOut = false;
	}

	/** True when (x, y) lies in the area of the last draw. */
	public boolean contains(int x, int y) {
		return laidOut && x >= left && y >= top && x < left + width && y < top + height;
	}

	public boolean draw(boolean pressed, Graphics g, int x, int y, int w, int h) {
		left = x;
		top = y;
		width = w;
		height = h;
		laidOut = true;
		if (framed) {
			int old = g.getColor();
			g.setColor(pressed ? GuiMaster.highlightColor : 0x808080);
			// The outline is one pixel smaller than w by h because drawRoundRect covers w + 1 by h
			// + 1 pixels.
			g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
			g.setColor(old);
		}
		// Content is painted after the frame, so it draws over it.
		paint(x, y, pressed, g);
		return true;
	}
}
