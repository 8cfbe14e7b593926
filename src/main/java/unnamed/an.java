package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The graphics context under its short name. Graphics is the one implementation; the short
 * methods are its getColor, setColor, fillRoundRect, drawRoundRect, fillRect, drawImage,
 * drawString and setFont.
 */
public abstract class an {
	/** The Android canvas that is drawn on. */
	public Canvas a;
	/** The paint used for every primitive. */
	public Paint b;

	/** getColor */
	public abstract int i();

	/** setColor */
	public abstract void b(int rgb);

	/** fillRoundRect */
	public abstract void d(int x, int y, int w, int h, int arcW, int arcH);

	/** drawRoundRect */
	public abstract void b(int x, int y, int w, int h, int arcW, int arcH);

	/** fillRect */
	public abstract void c(int x, int y, int w, int h);

	/** drawImage */
	public abstract void a(ChoiceElement img, int x, int y, int anchor);

	/** drawString */
	public abstract void a(String s, int x, int y, int anchor);

	/** setFont */
	public abstract void a(MenuStyle font);
}
