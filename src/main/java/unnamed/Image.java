/*
 * Wraps an Android Bitmap as the image type the drawing code uses. create makes a white ARGB_8888
 * bitmap, and getGraphics puts a Canvas over that same bitmap so drawing lands in it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The J2ME Image, held as an Android Bitmap. Images from create are mutable and can be
 * drawn on through getGraphics.
 */
public class Image extends Snapshot {
	public Bitmap bitmap;

	public Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** A mutable, opaque white image of the given size. */
	public static Image create(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFFFFFFF);
		return new Image(b);
	}

	/** A graphics that draws on this image. */
	public Graphics getGraphics() {
		// Each call builds a new Canvas and Graphics sized to the bitmap.
		return new Graphics(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight(), 1);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	/** Copies ARGB pixels of the area (x, y, w, h) into rgb, rows scanlength apart. */
	public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h) {
		// Delegates to Bitmap.getPixels, which throws when the area leaves the bitmap or the array
		// is too small.
		bitmap.getPixels(rgb, offset, scanlength, x, y, w, h);
	}

	public void recycle() {
		// After recycle the bitmap must not be drawn or read again.
		bitmap.recycle();
	}
}
