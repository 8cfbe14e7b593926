/*
 * Extends Graphics with Android Canvas transforms: save and restore pair canvas.save and
 * canvas.restore with a small stack of the tx, ty translation. The pivots for rotation and scale
 * are the area centre shifted back by that translation. Clipping is remembered in a flag that
 * getClipState reports, and setAlpha feeds the Paint of the scaled drawImage.
 */
package unnamed;

import android.graphics.Canvas;

/**
 * Graphics that can turn, scale and fade what it draws: rotation and scale act about the centre
 * of the drawing area. save and restore bracket such changes; setClip(true) clips to the area
 * while a scale is set.
 */
public class ClipGraphics extends Graphics {
	/**
	 * Stack of tx, ty pairs; its 32 slots hold 16 nested saves.
	 */
	private final int[] saved = new int[32];
	private int depth;
	private boolean clip;

	public ClipGraphics(Canvas canvas, int width, int height) {
		super(canvas, width, height);
	}

	/** Saves the transformation and translation. */
	public void save() {
		canvas.save();
		// Past 16 nested levels the canvas is still saved, but the translation is not recorded.
		if (depth + 2 <= saved.length) {
			saved[depth++] = tx;
			saved[depth++] = ty;
		}
	}

	/** Restores what the last save kept. */
	public void restore() {
		canvas.restore();
		if (depth >= 2) {
			ty = saved[--depth];
			tx = saved[--depth];
		}
	}

	/** Turns the drawing clockwise by degrees about the centre. */
	public void setRotation(float degrees) {
		canvas.rotate(degrees, width / 2f - tx, height / 2f - ty);
	}

	/** Enlarges the drawing by scale about the centre. */
	public void setScale(float scale) {
		canvas.scale(scale, scale, width / 2f - tx, height / 2f - ty);
	}

	/** Clips further drawing to the drawing area (the clip ends at the next restore). */
	public void setClip(boolean on) {
		if (on && !clip) {
			// Clips only on the change from off to on; calling it again while on adds no second
			// clip.
			canvas.clipRect(-tx, -ty, width - tx, height - ty);
		}
		clip = on;
	}

	@Override
	public int getClipState() {
		return clip ? 1 : 0;
	}

	/** Alpha of the images drawn next, 0 to 255. */
	public void setAlpha(int alpha) {
		imageAlpha = alpha;
	}

	/** Draws the whole image scaled into (x, y, w, h), filtered when filter is set. */
	public void drawImage(Image img, int x, int y, int w, int h, boolean filter) {
		android.graphics.Paint p = new android.graphics.Paint();
		p.setFilterBitmap(filter);
		p.setAlpha(imageAlpha);
		// A null source rectangle draws the whole bitmap, stretched to the w by h target.
		canvas.drawBitmap(img.bitmap, null, new android.graphics.Rect(x, y, x + w, y + h), p);
	}
}
