/*
 * Bridges an Android View to the screens of a Display. It registers itself as the display's host
 * with its size, paints whatever screen is current, and turns touch and key events into the
 * screen's host calls. Touch uses the action codes 0 press, 1 move and 2 release for one or two
 * pointers. Keys are mapped by keyCode and delivered once per press. Every call into a screen is
 * wrapped so that a throw is logged instead of crashing the view.
 */
package fendelor.apps.navBrowser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.lcdui.Display;

import unnamed.DialogButton;
import unnamed.ErrorLog;
import unnamed.Graphics;
import unnamed.WidgetSurface;

/**
 * Draws the display's current screen through Graphics and hands touches and keys to it.
 * Keys: the arrows become -1 up, -2 down, -3 left, -4 right, centre/enter -5, menu -6, the back key
 * goes to the screen's back handling, digits '0'..'9', '*' and '#' stay as they are.
 */
public class MidletView extends View {

	private final Display display;

	public MidletView(Context context, Display display) {
		super(context);
		this.display = display;
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The host is registered at 0×0 before layout; onSizeChanged reports the real size once it
		// is known.
		display.setHost(this, 0, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		display.setHost(this, w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		DialogButton d = display.getCurrent();
		// With no current screen the view is cleared to black.
		if (d == null) {
			canvas.drawColor(Color.BLACK);
			return;
		}
		try {
			// A new Graphics wraps each frame's canvas with the view's current size.
			d.hostPaint(new Graphics(canvas, getWidth(), getHeight()));
		} catch (Throwable t) {
			ErrorLog.logError("paint", t);
		}
	}

	/** The screen that got the touch's press. */
	private DialogButton pressed;

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		DialogButton d = display.getCurrent();
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A press records its screen; the later events of the same gesture go only to that
			// screen.
			pressed = d;
		}
		// a screen shown during a touch (a menu item's dialog) does not get its rest
		if (d == null || d != pressed) {
			return true;
		}
		// Pointer index 0 gives the single-touch coordinates; for two-pointer events index 1 gives
		// the second pair.
		int x = (int) e.getX(0), y = (int) e.getY(0);
		try {
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				d.hostPointer(0, x, y);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the change from one to two pointers starts a two-pointer gesture; a third
				// finger starts nothing here.
				if (e.getPointerCount() == 2) {
					d.hostTwoPointers(0, x, y, (int) e.getX(1), (int) e.getY(1));
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// With two or more pointers a move is reported as a two-pointer drag of the first
				// two; after one of two fingers lifts, the count drops to 1 and moves go back to
				// hostPointer.
				if (e.getPointerCount() >= 2) {
					d.hostTwoPointers(1, x, y, (int) e.getX(1), (int) e.getY(1));
				} else {
					d.hostPointer(1, x, y);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The two-pointer release fires when the count is still 2 at the pointer-up, that
				// is, going from two fingers to one.
				if (e.getPointerCount() == 2) {
					d.hostTwoPointers(2, x, y, (int) e.getX(1), (int) e.getY(1));
				}
				break;
			case MotionEvent.ACTION_UP:
			// Cancel is delivered as a release so the screen does not keep a press open.
			case MotionEvent.ACTION_CANCEL:
				d.hostPointer(2, x, y);
				break;
			default:
				break;
			}
		} catch (Throwable t) {
			ErrorLog.logError("touch", t);
		}
		return true;
	}

	/** The key code the screens use for an Android key, 0 for none. */
	static int keyCode(int android, KeyEvent e) {
		switch (android) {
		case KeyEvent.KEYCODE_DPAD_UP: return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN: return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT: return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT: return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER: return -5;
		case KeyEvent.KEYCODE_MENU: return -6;
		case KeyEvent.KEYCODE_BACK: return WidgetSurface.KEY_BACK;
		default:
			int c = e.getUnicodeChar();
			// Other keys pass only when they type a digit, '*' or '#', returned as the character
			// code; for example the '5' key gives 53, and a letter gives 0 and so falls through to
			// the default handling.
			return (c >= '0' && c <= '9') || c == '*' || c == '#' ? c : 0;
		}
	}

	@Override
	public boolean onKeyDown(int code, KeyEvent e) {
		DialogButton d = display.getCurrent();
		int k = keyCode(code, e);
		// Keys without a screen code, or any key with no screen shown, go to the default View
		// handling.
		if (d == null || k == 0) {
			return super.onKeyDown(code, e);
		}
		// Auto-repeat is swallowed so a held key reaches the screen as one press.
		if (e.getRepeatCount() > 0) {
			return true;
		}
		try {
			if (code == KeyEvent.KEYCODE_BACK) {
				// Back goes to the screen first; only when the screen does not handle it does the
				// default View handling apply.
				return d.hostBack() || super.onKeyDown(code, e);
			}
			d.hostKey(k, true);
		} catch (Throwable t) {
			ErrorLog.logError("key", t);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int code, KeyEvent e) {
		DialogButton d = display.getCurrent();
		int k = keyCode(code, e);
		// Back gets no release, because its press went to hostBack and not to hostKey.
		if (d == null || k == 0 || code == KeyEvent.KEYCODE_BACK) {
			return super.onKeyUp(code, e);
		}
		try {
			d.hostKey(k, false);
		} catch (Throwable t) {
			ErrorLog.logError("key", t);
		}
		return true;
	}
}
