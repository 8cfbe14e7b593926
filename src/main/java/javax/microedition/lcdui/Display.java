/*
 * Keeps one shared screen object. getDisplay creates it on the first call, and getInstance returns
 * it afterwards. The host View reports itself and its size through setHost. setCurrent swaps the
 * shown displayable: it hides the old one, gives the new one the size, then shows it. Every change
 * ends in repaint, which invalidates the host View from any thread. Window work such as brightness
 * is moved to the UI thread of the host's Activity.
 */
package javax.microedition.lcdui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import javax.microedition.midlet.MIDlet;

import unnamed.DialogButton;

/**
 * The screen of a MIDlet: holds the current displayable and the Android View that draws it.
 * callSerially posts to the main looper.
 */
public class Display {

	private static Display instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile DialogButton current;
	private volatile View host;
	/**
	 * Defaults used until setHost reports a positive size.
	 */
	private int width = 240, height = 320;

	/**
	 * The midlet argument is not read; every caller gets the same instance.
	 */
	public static synchronized Display getDisplay(MIDlet midlet) {
		if (instance == null) {
			instance = new Display();
		}
		return instance;
	}

	/** The display, or null before a MIDlet asked for it. */
	public static Display getInstance() {
		return instance;
	}

	/** Called by the host View when it is attached and whenever its size changes. */
	public void setHost(View view, int w, int h) {
		host = view;
		// A zero or negative size keeps the last known one, so attaching the view before layout
		// does not reset the size.
		if (w > 0 && h > 0) {
			width = w;
			height = h;
		}
		DialogButton d = current;
		if (d != null) {
			d.hostSize(width, height);
		}
		repaint();
	}

	public View getHost() {
		return host;
	}

	public Activity getActivity() {
		View v = host;
		Context c = v != null ? v.getContext() : null;
		return c instanceof Activity ? (Activity) c : null;
	}

	public void setCurrent(DialogButton d) {
		DialogButton old = current;
		// Setting the same displayable again only redraws it, with no onHide/onShow pair.
		if (old == d) {
			repaint();
			return;
		}
		current = d;
		// The old screen is hidden before the new one is sized and shown, so two screens are never
		// shown at once.
		if (old != null) {
			old.onHide();
		}
		if (d != null) {
			if (d instanceof Canvas) {
				((Canvas) d).display = this;
			}
			d.hostSize(width, height);
			d.onShow();
		}
		repaint();
	}

	public DialogButton getCurrent() {
		return current;
	}

	/** Window height, including the command bar of a screen that is not full screen. */
	public int getHeight() {
		return height;
	}

	/** The display size; the argument is not used. */
	public int getWidth(int unused) {
		return width;
	}

	public int getHeight(int unused) {
		return height;
	}

	public void callSerially(Runnable r) {
		handler.post(r);
	}

	/** Asks the host to draw the current displayable again. */
	public void repaint() {
		View v = host;
		if (v != null) {
			v.postInvalidate();
		}
	}

	/**
	 * Returns false when there is no host yet or the device has no vibrator.
	 */
	public boolean vibrate(int ms) {
		View v = host;
		if (v == null) {
			return false;
		}
		Vibrator vib = (Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		if (vib == null || !vib.hasVibrator()) {
			return false;
		}
		vib.vibrate(ms);
		return true;
	}

	/**
	 * Window brightness 0..100, or -1 for the system default; keepOn keeps the screen on.
	 */
	public void setBrightness(final int level, final boolean keepOn) {
		final Activity a = getActivity();
		if (a == null) {
			return;
		}
		// Window attributes are changed on the Activity's UI thread, because this may be called
		// from other threads.
		a.runOnUiThread(new Runnable() {
			public void run() {
				WindowManager.LayoutParams lp = a.getWindow().getAttributes();
				// Levels 0 and 1 both give 0.01; 50 gives 0.5.
				lp.screenBrightness = level < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.max(level, 1) / 100f;
				a.getWindow().setAttributes(lp);
				if (keepOn) {
					a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}
}
