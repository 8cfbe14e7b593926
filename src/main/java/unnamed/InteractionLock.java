/*
 * Static interface state shared by all layers: a press flag set by lock() with vibration feedback
 * and cleared by clear(), a consumed flag telling the map to ignore a press, one saved paint state
 * for lock(g)/unlock(g), and the last viewport. Painting should run lock(g), draw, then unlock(g)
 * on the same Graphics; a second lock(g) before unlock overwrites the saved state. The no-argument
 * lock() and lock(Graphics) are unrelated despite the shared name.
 */
package unnamed;

import android.content.Context;
import android.os.Vibrator;

/**
 * Paint and touch helpers shared by the layers: ARGB paint, stroke width and smoothing on a
 * graphics, the paint-time lock around the map drawing, the record of a press the GUI handled,
 * haptic feedback for a press and the viewport of the layer canvas.
 */
public class InteractionLock {
	private static boolean locked;
	private static boolean consumed;
	/**
	 * The one Graphics whose paint state is saved; null when none is.
	 */
	private static Graphics paintOwner;
	private static int savedColor;
	private static float savedStroke;
	private static boolean savedSmooth;
	/** The viewport last set by GuiMaster: width, height and top offset. */
	static int viewportWidth, viewportHeight, viewportOffsetY;

	/**
	 * Everything here is static; instances carry no state.
	 */
	public InteractionLock() {
	}

	/** A user press was accepted: gives feedback and records it. */
	public static void lock() {
		locked = true;
		feedback();
	}

	/** Forgets the recorded press. */
	public static void clear() {
		locked = false;
		consumed = false;
	}

	/** The GUI handled the press, so the map ignores it. */
	public static void consume() {
		consumed = true;
	}

	/** True from a user press until clear. */
	public static boolean isLocked() {
		return locked;
	}

	public static boolean isConsumed() {
		return consumed;
	}

	/** A short vibration, when the device has a vibrator. */
	public static void feedback() {
		try {
			Context c = AppRegistry.getContext();
			if (c != null) {
				Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
				if (v != null && v.hasVibrator()) {
					// A 20 ms pulse.
					v.vibrate(20);
				}
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so a press never fails because of feedback.
			ErrorLog.log("feedback", e);
		}
	}

	/** Keeps colour, stroke width and smoothing of g until unlock(g). */
	public static synchronized void lock(Graphics g) {
		paintOwner = g;
		savedColor = g.getColor();
		savedStroke = g.paint.getStrokeWidth();
		savedSmooth = g.paint.isAntiAlias();
	}

	/** Restores what lock(g) kept; harmless when g holds no lock. */
	public static synchronized void unlock(Graphics g) {
		// Only the Graphics that took the lock is restored and then released; any other or null g
		// changes nothing.
		if (paintOwner == g && g != null) {
			g.setColor(savedColor);
			g.paint.setStrokeWidth(savedStroke);
			g.paint.setAntiAlias(savedSmooth);
			paintOwner = null;
		}
	}

	/** Sets an ARGB colour: a non-zero alpha draws translucent. */
	public static void setArgbColor(Graphics g, int argb) {
		g.setColor(argb);
	}

	/** Sets the pen width. */
	public static void applyStroke(Graphics g, int width) {
		g.paint.setStrokeWidth(width);
	}

	/** Sets the pen width and returns the previous one. */
	public static int setPenWidth(Graphics g, int width) {
		// Stroke width is a float and the cast truncates, so a width of 2.5 comes back as 2.
		int old = (int) g.paint.getStrokeWidth();
		g.paint.setStrokeWidth(width);
		return old;
	}

	/** Smooth (anti-aliased) drawing on or off. */
	public static void applyStroke(Graphics g, boolean smooth) {
		g.paint.setAntiAlias(smooth);
	}

	public static void updateViewport(int width, int height, int offsetY) {
		viewportWidth = width;
		viewportHeight = height;
		viewportOffsetY = offsetY;
	}
}
