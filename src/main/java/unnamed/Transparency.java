/*
 * Paints a filled background box, either straight onto the graphics or by drawing a cached image
 * of the box's size; a class-wide flag turns every box opaque.
 */
package unnamed;

/**
 * Half-transparent rounded background box of the panels. With the option "transparency" off
 * (setEnabled(false)) the box is drawn opaque.
 */
public class Transparency {
	/**
	 * Static, so one setEnabled call affects every instance.
	 */
	static boolean enabled = true;

	private final boolean rounded;
	private final boolean direct;
	private int color = 0xC0E0E0E0;
	private Image cache;

	/** With direct the colour is painted straight on the graphics, else a cached image is used. */
	public Transparency(boolean rounded, boolean direct) {
		this.rounded = rounded;
		this.direct = direct;
	}

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	public void setColor(int argb) {
		color = argb;
		cache = null;
	}

	public void paint(Graphics g, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// Off only forces the alpha byte to FF and keeps the colour, e.g. 0xC0E0E0E0 becomes
		// 0xFFE0E0E0.
		int c = enabled ? color : color | 0xFF000000;
		int old = g.getColor();
		if (direct) {
			g.setColor(c);
			if (rounded) {
				g.fillRoundRect(x, y, w, h, 10, 10);
			} else {
				g.fillRect(x, y, w, h);
			}
		} else {
			// Rebuilt only when missing or of another size; setColor drops it so a new colour
			// shows.
			if (cache == null || cache.getWidth() != w || cache.getHeight() != h) {
				ImageBuilder b = new ImageBuilder(w, h);
				b.begin();
				b.setColor(c);
				b.fillRect(0, 0, w, h);
				cache = b.build();
			}
			g.drawImage(cache, x, y, Graphics.LEFT | Graphics.TOP);
		}
		g.setColor(old);
	}
}
