/*
 * Keeps a screen's commands in insertion order and lays them out as a bottom bar, in rows of up to
 * three equal-width buttons. The host hands in the size, the paints and the input events.
 * pointerOnCommands tracks a press on a button and fires that button on release, while dragScroll
 * turns vertical drags into scroll. Commands reach the single listener through fireCommand, and
 * hostBack picks the first back, cancel or lone Ok command.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Base of everything the display shows (a canvas, a form, a list): title, soft commands and their
 * listener. The host View draws the current one through hostPaint and feeds it input through the
 * host* methods. The commands are drawn as a bar of buttons at the bottom, three to a row.
 */
public abstract class DialogButton {

	protected String title;
	/**
	 * Vector.contains uses equals, which Command leaves as identity, so the same object is added
	 * only once.
	 */
	protected final Vector commands = new Vector();
	protected CommandListener listener;
	/** Size of the whole window, set by the display. */
	protected int screenWidth, screenHeight;
	/**
	 * Index of the button that is pressed and not yet released, -1 for none; that button is
	 * painted highlighted.
	 */
	private int pressedCommand = -1;
	/** How far a form or list is scrolled. */
	protected int scroll;
	/**
	 * Press position and scroll at the moment of the press; a drag is measured from them.
	 */
	private int pressY, pressScroll;
	private boolean dragged;

	protected DialogButton(String title) {
		this.title = title;
	}

	public void setCommandListener(CommandListener l) {
		listener = l;
	}

	public void addCommand(Command c) {
		if (c != null && !commands.contains(c)) {
			commands.addElement(c);
			layoutChanged();
		}
	}

	public String getTitle() {
		return title;
	}

	public boolean isShown() {
		Display d = Display.getInstance();
		return d != null && d.getCurrent() == this;
	}

	/** Called when the display shows this screen. */
	public void onShow() {
	}

	/** Called when the display shows another screen. */
	public void onHide() {
	}

	/** Sends the command to the listener. */
	public void fireCommand(Command c) {
		// The listener is read once into a local; a RuntimeException it throws is logged and goes
		// no further.
		CommandListener l = listener;
		if (l != null && c != null) {
			try {
				l.onCommand(c, this);
			} catch (RuntimeException e) {
				ErrorLog.logError("command " + c, e);
			}
		}
	}

	/** Asks the host to draw again. */
	public void repaint() {
		Display d = Display.getInstance();
		if (d != null && d.getCurrent() == this) {
			d.repaint();
		}
	}

	/** The commands or the size changed. */
	protected void layoutChanged() {
		// Calls hostSize again with the current size, so any override reacts to the changed
		// command bar.
		hostSize(screenWidth, screenHeight);
		repaint();
	}

	// ---- host side ----

	public void hostSize(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	public abstract void hostPaint(Graphics g);

	/** A key went down (down true) or up. */
	public abstract void hostKey(int keyCode, boolean down);

	/** action 0 press, 1 drag, 2 release. */
	public abstract void hostPointer(int action, int x, int y);

	/** A second pointer: action 0 press, 1 drag, 2 release with both positions. */
	public void hostTwoPointers(int action, int x, int y, int x2, int y2) {
	}

	/** The Android back key: the back or cancel command, or a lone Ok; false lets the host close the app. */
	public boolean hostBack() {
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			// && binds before ||, so back or cancel always match and Ok matches only as the sole
			// command; the first match in bar order wins, so Ja/Nein gives Nein.
			if (c.type == 2 || c.type == 3 || c.type == 4 && commands.size() == 1) {
				fireCommand(c);
				return true;
			}
		}
		return false;
	}

	// ---- the command bar ----

	protected static MenuStyle font() {
		return MenuStyle.getStyle(MenuStyle.FACE_SYSTEM, MenuStyle.STYLE_PLAIN, MenuStyle.SIZE_MEDIUM);
	}

	protected int rowHeight() {
		return font().getHeight() + 16;
	}

	/** Height of the command bar, 0 without commands. */
	public int commandBarHeight() {
		int n = commands.size();
		// Rows round up: 4 commands give (4 + 2) / 3 = 2 rows.
		return n == 0 ? 0 : ((n + 2) / 3) * rowHeight();
	}

	protected void paintCommands(Graphics g) {
		int n = commands.size();
		if (n == 0) {
			return;
		}
		int rh = rowHeight();
		int top = screenHeight - commandBarHeight();
		g.setFont(font());
		g.setColor(0x303030);
		g.fillRect(0, top, screenWidth, screenHeight - top);
		for (int i = 0; i < n; i++) {
			int row = i / 3;
			// The last row may be short, and its buttons widen: with 4 commands the fourth spans
			// the full width.
			int inRow = Math.min(3, n - row * 3);
			int bw = screenWidth / inRow;
			int bx = (i % 3) * bw;
			int by = top + row * rh;
			g.setColor(i == pressedCommand ? 0x0686ff : 0x505050);
			g.fillRoundRect(bx + 2, by + 2, bw - 4, rh - 4, 8, 8);
			g.setColor(0xffffff);
			g.drawString(((Command) commands.elementAt(i)).label, bx + bw / 2, by + (rh - font().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/** Index of the command under the point, or -1. */
	protected int commandAt(int x, int y) {
		int n = commands.size();
		int top = screenHeight - commandBarHeight();
		if (n == 0 || y < top) {
			return -1;
		}
		int row = (y - top) / rowHeight();
		int inRow = Math.min(3, n - row * 3);
		// No buttons in that row means the point lies past the last row.
		if (inRow <= 0) {
			return -1;
		}
		// The clamp catches the leftover pixels of integer widths: a width of 320 over 3 buttons
		// is 106 each, and x 319 gives 3, clamped to 2.
		int i = row * 3 + Math.min(inRow - 1, x / (screenWidth / inRow));
		return i < n ? i : -1;
	}

	/**
	 * Scrolls a form or list by dragging more than 10 px (action as in hostPointer); true for the
	 * release of a press that did not drag, a tap.
	 */
	protected boolean dragScroll(int action, int y) {
		if (action == 0) {
			pressY = y;
			pressScroll = scroll;
			dragged = false;
		} else if (action == 1) {
			// Once past 10 px the press counts as a drag until the next press.
			if (Math.abs(y - pressY) > 10) {
				dragged = true;
			}
			if (dragged) {
				// Scroll follows the finger and stays at 0 or above: a press at 200 with scroll 0,
				// dragged to 150, gives scroll 50.
				scroll = Math.max(0, pressScroll - (y - pressY));
				repaint();
			}
		}
		return action == 2 && !dragged;
	}

	/** Handles a pointer event in the command bar; true when it was there. */
	protected boolean pointerOnCommands(int action, int x, int y) {
		int i = commandAt(x, y);
		if (action == 0) {
			pressedCommand = i;
			if (i >= 0) {
				repaint();
			}
			return i >= 0;
		}
		// A drag or release is claimed only when the press started on a button.
		if (pressedCommand < 0) {
			return false;
		}
		if (action == 2) {
			int p = pressedCommand;
			pressedCommand = -1;
			repaint();
			// Fires only when the release is over the same button the press was on.
			if (p == i) {
				fireCommand((Command) commands.elementAt(i));
			}
		}
		return true;
	}
}
