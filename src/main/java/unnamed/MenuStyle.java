/*
 * Wraps an Android Paint set up from J2ME-style face, style and size codes. The line metrics are
 * computed once at construction, and strings are measured with the same Paint. getStyle always
 * builds a new instance, and applyTo can set up another Paint with the same font.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A font: face, style and size as in J2ME, mapped to an Android typeface and a Paint text size.
 * Sizes follow the screen density: small 12, medium 15 and large 19 scaled pixels.
 */
public class MenuStyle {
	public static final int SIZE_SMALL = 8;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_LARGE = 16;

	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_UNDERLINED = 4;

	public static final int FACE_SYSTEM = 0;
	public static final int FACE_MONOSPACE = 32;
	public static final int FACE_PROPORTIONAL = 64;

	final int face, style, size;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int ascent, descent;

	private MenuStyle(int face, int style, int size) {
		this.face = face;
		this.style = style;
		this.size = size;
		applyTo(paint);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// Android reports ascent as a negative offset above the baseline, so it is negated into a
		// positive distance.
		ascent = -fm.ascent;
		descent = fm.descent;
	}

	/** A new font for a J2ME face, style (bit mask) and size. */
	public static MenuStyle getStyle(int face, int style, int size) {
		return new MenuStyle(face, style, size);
	}

	/** Sets typeface, text size and underline of p to this font. */
	void applyTo(Paint p) {
		// Any face other than monospace or proportional falls back to sans serif.
		Typeface base = face == FACE_MONOSPACE ? Typeface.MONOSPACE
				: face == FACE_PROPORTIONAL ? Typeface.SERIF : Typeface.SANS_SERIF;
		int ts = ((style & STYLE_BOLD) != 0 ? Typeface.BOLD : 0)
				| ((style & STYLE_ITALIC) != 0 ? Typeface.ITALIC : 0);
		p.setTypeface(Typeface.create(base, ts));
		// SIZE_MEDIUM and any unknown size code give 15. scaledDensity turns scaled pixels into
		// pixels, so with a scaledDensity of 2, medium text is 30 pixels.
		float sp = size == SIZE_SMALL ? 12 : size == SIZE_LARGE ? 19 : 15;
		p.setTextSize(sp * Resources.getSystem().getDisplayMetrics().scaledDensity);
		p.setUnderlineText((style & STYLE_UNDERLINED) != 0);
	}

	/** Distance from the top to the baseline. */
	int getAscent() {
		return ascent;
	}

	int getDescent() {
		return descent;
	}

	/** Line height: ascent plus descent. */
	public int getHeight() {
		return ascent + descent;
	}

	public int stringWidth(String s) {
		// Measuring is serialized on the shared Paint. The width is rounded up, so a string never
		// gets less room than it needs.
		synchronized (paint) {
			return (int) Math.ceil(paint.measureText(s));
		}
	}

	public int charWidth(char c) {
		return stringWidth(String.valueOf(c));
	}
}
