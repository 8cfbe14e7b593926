/*
 * Adapts J2ME drawing calls onto an Android Canvas. Each primitive sets the shared Paint's style
 * and draws, with half-pixel offsets for outlines. Text and images turn the J2ME anchor into a
 * top-left or baseline point, and a second Paint with bitmap filtering and imageAlpha draws
 * images. Colour and font are kept as given and applied to the Paint, and translations go into
 * both tx, ty and the canvas.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * J2ME-style graphics context that draws on an android.graphics.Canvas with one Paint. Anchors
 * follow J2ME: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32, BASELINE 64; anchor 0
 * means TOP|LEFT. A colour with a zero alpha byte is drawn opaque, any other alpha is drawn
 * translucent.
 */
public class Graphics {
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	private static MenuStyle defaultFont;

	/** The Android canvas that is drawn on. */
	public Canvas canvas;
	/** The paint used for every primitive. */
	public Paint paint;

	protected int width, height;
	protected int tx, ty;
	/**
	 * Kept as given, so getColor returns the alpha byte the caller set even when drawing opaque.
	 */
	private int color;
	private MenuStyle font;
	/** Alpha applied to images, 255 is opaque. */
	protected int imageAlpha = 255;
	private final int mode;
	private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();
	private final RectF oval = new RectF();
	private final Matrix matrix = new Matrix();

	/** A graphics for the screen: mode 0. */
	public Graphics(Canvas canvas, int width, int height) {
		this(canvas, width, height, 0);
	}

	/** Mode 1 is an off-screen image graphics. */
	Graphics(Canvas canvas, int width, int height, int mode) {
		this.canvas = canvas;
		this.paint = new Paint();
		this.width = width;
		this.height = height;
		this.mode = mode;
		// Starts with opaque black and the default font, so text can be drawn without setup.
		setColor(0);
		setFont(null);
	}

	/** Width of the drawing area. */
	public int getWidth() {
		return width;
	}

	/** Height of the drawing area. */
	public int getHeight() {
		return height;
	}

	/** Top of the drawing area: the current vertical translation. */
	public int getOffsetY() {
		return ty;
	}

	/** 0 for the screen, non-zero for an off-screen image. */
	public int getMode() {
		return mode;
	}

	/** 0 unless a clip for scaled drawing is set (see ClipGraphics). */
	public int getClipState() {
		return 0;
	}

	/**
	 * Tracked in tx, ty as well as on the canvas, so getTranslateX and getTranslateY report the
	 * sum of all calls.
	 */
	public void translate(int x, int y) {
		tx += x;
		ty += y;
		canvas.translate(x, y);
	}

	public int getTranslateX() {
		return tx;
	}

	public int getTranslateY() {
		return ty;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int argb) {
		color = argb;
		// 0x00FF00 has alpha 0 and is drawn as 0xFF00FF00; 0x80000000 keeps its alpha and draws
		// half-transparent.
		paint.setColor((argb >>> 24) == 0 ? argb | 0xFF000000 : argb);
	}

	public void setFont(MenuStyle f) {
		if (f == null) {
			if (defaultFont == null) {
				// One medium system font is created on first use and shared by all instances.
				defaultFont = MenuStyle.getStyle(MenuStyle.FACE_SYSTEM, MenuStyle.STYLE_PLAIN, MenuStyle.SIZE_MEDIUM);
			}
			f = defaultFont;
		}
		font = f;
		f.applyTo(paint);
	}

	private Paint fill() {
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}

	private Paint stroke() {
		paint.setStyle(Paint.Style.STROKE);
		return paint;
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		// A line from a point to itself fills that one pixel.
		if (x1 == x2 && y1 == y2) {
			canvas.drawRect(x1, y1, x1 + 1, y1 + 1, fill());
		} else {
			// Half-pixel offsets put the stroke on pixel centres.
			canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, stroke());
		}
	}

	public void fillRect(int x, int y, int w, int h) {
		if (w > 0 && h > 0) {
			canvas.drawRect(x, y, x + w, y + h, fill());
		}
	}

	/** Outline covering w + 1 by h + 1 pixels, as in J2ME. */
	public void drawRect(int x, int y, int w, int h) {
		if (w >= 0 && h >= 0) {
			// drawRect(0, 0, 10, 5) outlines 0.5 to 10.5, covering pixels 0 to 10.
			canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, stroke());
		}
	}

	public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		oval.set(x, y, x + w, y + h);
		// The arc sizes are halved for Android's corner radii.
		canvas.drawRoundRect(oval, arcW / 2f, arcH / 2f, fill());
	}

	public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		oval.set(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f);
		canvas.drawRoundRect(oval, arcW / 2f, arcH / 2f, stroke());
	}

	/** Angles in degrees, 0 at three o'clock, counter-clockwise as in J2ME. */
	public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		oval.set(x, y, x + w, y + h);
		// Angles are negated because Android sweeps clockwise: startAngle 90 becomes -90, the top
		// of the oval.
		canvas.drawArc(oval, -startAngle, -arcAngle, true, fill());
	}

	public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		oval.set(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f);
		canvas.drawArc(oval, -startAngle, -arcAngle, false, stroke());
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		Path p = new Path();
		p.moveTo(x1, y1);
		p.lineTo(x2, y2);
		p.lineTo(x3, y3);
		p.close();
		canvas.drawPath(p, fill());
	}

	public void drawString(String s, int x, int y, int anchor) {
		if (s == null) {
			return;
		}
		if ((anchor & HCENTER) != 0) {
			x -= font.stringWidth(s) / 2;
		} else if ((anchor & RIGHT) != 0) {
			x -= font.stringWidth(s);
		}
		// Without BASELINE, the anchor's top, bottom or centre is moved to a baseline with the
		// font ascent and descent; the default adds the ascent.
		if ((anchor & BASELINE) == 0) {
			if ((anchor & BOTTOM) != 0) {
				y -= font.getDescent();
			} else if ((anchor & VCENTER) != 0) {
				y += (font.getAscent() - font.getDescent()) / 2;
			} else {
				y += font.getAscent();
			}
		}
		canvas.drawText(s, x, y, fill());
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		if (img == null) {
			// A null image throws, as J2ME does.
			throw new NullPointerException();
		}
		Bitmap bm = img.bitmap;
		x = alignX(x, bm.getWidth(), anchor);
		y = alignY(y, bm.getHeight(), anchor);
		canvas.drawBitmap(bm, x, y, imagePaint());
	}

	/**
	 * Draws the area (xSrc, ySrc, w, h) of src turned by a J2ME Sprite transform: 0 none,
	 * 5 rot90, 3 rot180, 6 rot270, 2 mirror, 7 mirror+rot90, 1 mirror+rot180, 4 mirror+rot270.
	 */
	public void drawImage(Image src, int xSrc, int ySrc, int w, int h, int transform,
			int xDst, int yDst, int anchor) {
		float[] v;
		switch (transform) {
		// Each row is an affine matrix a, b, c, d, e, f with x' = a x + b y + c and y' = d x + e y
		// + f. For 5, (0, 0) goes to (h, 0) and (w, 0) to (h, w), so a w by h area becomes h wide
		// and w high.
		case 5: v = new float[] {0, -1, h, 1, 0, 0}; break;
		case 3: v = new float[] {-1, 0, w, 0, -1, h}; break;
		case 6: v = new float[] {0, 1, 0, -1, 0, w}; break;
		case 2: v = new float[] {-1, 0, w, 0, 1, 0}; break;
		case 1: v = new float[] {1, 0, 0, 0, -1, h}; break;
		case 7: v = new float[] {0, -1, h, -1, 0, w}; break;
		case 4: v = new float[] {0, 1, 0, 1, 0, 0}; break;
		default: v = null;
		}
		// The quarter turns swap width and height, so the anchor is applied to the turned box.
		boolean swap = transform == 5 || transform == 6 || transform == 7 || transform == 4;
		int x = alignX(xDst, swap ? h : w, anchor);
		int y = alignY(yDst, swap ? w : h, anchor);
		srcRect.set(xSrc, ySrc, xSrc + w, ySrc + h);
		dstRect.set(0, 0, w, h);
		// save and restore keep the translation and matrix from reaching later draws.
		canvas.save();
		canvas.translate(x, y);
		if (v != null) {
			matrix.setValues(new float[] {v[0], v[1], v[2], v[3], v[4], v[5], 0, 0, 1});
			canvas.concat(matrix);
		}
		canvas.drawBitmap(src.bitmap, srcRect, dstRect, imagePaint());
		canvas.restore();
	}

	/** Draws w x h ARGB pixels; without processAlpha every pixel is opaque. */
	public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h,
			boolean processAlpha) {
		// A bitmap is made per call and recycled after drawing.
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.setPixels(rgb, offset, scanlength, 0, 0, w, h);
		if (!processAlpha) {
			bm.setHasAlpha(false);
		}
		canvas.drawBitmap(bm, x, y, imagePaint());
		bm.recycle();
	}

	private Paint imagePaint() {
		// imageAlpha is applied each time, so a change takes effect on the next image.
		imagePaint.setAlpha(imageAlpha);
		return imagePaint;
	}

	static int alignX(int x, int w, int anchor) {
		if ((anchor & HCENTER) != 0) {
			return x - w / 2;
		}
		if ((anchor & RIGHT) != 0) {
			return x - w;
		}
		return x;
	}

	/**
	 * Flags other than VCENTER and BOTTOM, BASELINE included, leave y as the top edge.
	 */
	static int alignY(int y, int h, int anchor) {
		if ((anchor & VCENTER) != 0) {
			return y - h / 2;
		}
		if ((anchor & BOTTOM) != 0) {
			return y - h;
		}
		return y;
	}
}
