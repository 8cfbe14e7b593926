/*
 * Builds on Image.create, which fills white, and erases to transparent when alpha is requested.
 */
package unnamed;

/** Creates mutable off-screen images. */
public class ImageFactory {

	/** A w x h opaque image; with alpha it starts fully transparent instead of white. */
	public static Image create(int w, int h, boolean alpha) {
		Image img = Image.create(w, h);
		if (alpha) {
			img.bitmap.eraseColor(0);
		}
		return img;
	}
}
