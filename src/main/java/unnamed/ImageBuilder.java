/*
 * Owns one transparent image and a Graphics over it, both made once in the constructor. Callers
 * begin, draw, then build, and every build returns the same image, so a later begin also clears an
 * image handed out earlier.
 */
package unnamed;

/**
 * Paints into an off-screen translucent image: begin clears it, the drawing calls take ARGB
 * colours, build returns the image.
 */
public class ImageBuilder {
	private final Image image;
	private final Graphics g;

	public ImageBuilder(int w, int h) {
		image = ImageFactory.create(w, h, true);
		g = image.getGraphics();
	}

	/** Clears the image to transparent. */
	public void begin() {
		// Erasing the bitmap directly works because g draws onto that same bitmap.
		image.bitmap.eraseColor(0);
	}

	public void setColor(int argb) {
		g.setColor(argb);
	}

	public void fillRect(int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		g.fillArc(x, y, w, h, startAngle, arcAngle);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public Image build() {
		return image;
	}
}
