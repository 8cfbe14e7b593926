/*
 * Adapts a self-drawn screen to the host. hostSize subtracts the command bar to get the canvas
 * size, and hostPaint clips drawing to that area before calling paint, then draws the commands.
 * Host key and pointer calls become the keyPressed, pointer and two-pointer callbacks. Full-screen
 * mode removes the command bar from size, painting and touch handling. Subclasses override paint
 * and the empty callbacks.
 */
package javax.microedition.lcdui;

import unnamed.DialogButton;
import unnamed.ClipGraphics;
import unnamed.Graphics;

/**
 * A screen the app draws itself: paint, keyPressed/keyReleased, pointerPressed/Dragged/Released
 * and, for a second pointer, the same with (x, y, x2, y2). Key codes are
 * -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys, '0'..'9', '*', '#'. Unless full screen,
 * the soft commands take a bar at the bottom.
 */
public abstract class Canvas extends DialogButton {

	/** The display showing this canvas. */
	protected Display display = Display.getInstance();
	private boolean fullScreen;
	private int width, height;

	protected Canvas() {
		super(null);
	}

	public void setFullScreenMode(boolean full) {
		fullScreen = full;
		layoutChanged();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** paint. */
	protected abstract void paint(Graphics g);

	/** The game action of a key code: 1 up, 6 down, 2 left, 5 right, 8 fire, 0 none. */
	public int getGameAction(int keyCode) {
		switch (keyCode) {
		// Both the arrow codes and the phone digits map here: 2, 8, 4 and 6 act as up, down, left
		// and right and 5 as fire, so key code '8' (56) gives 6.
		case -1: case '2': return 1;
		case -2: case '8': return 6;
		case -3: case '4': return 2;
		case -4: case '6': return 5;
		case -5: case '5': return 8;
		default: return 0;
		}
	}

	/** Key pressed. */
	protected void keyPressed(int keyCode) {
	}

	/** Key released. */
	protected void keyReleased(int keyCode) {
	}

	/** Pointer pressed. */
	protected void pointerPressed(int x, int y) {
	}

	/** Pointer dragged. */
	protected void pointerDragged(int x, int y) {
	}

	/** Pointer released. */
	protected void pointerReleased(int x, int y) {
	}

	/** A second pointer went down. */
	protected void pointerPressed(int x, int y, int x2, int y2) {
	}

	/** Two pointers moved. */
	protected void pointerDragged(int x, int y, int x2, int y2) {
	}

	/** The second pointer went up. */
	protected void pointerReleased(int x, int y, int x2, int y2) {
	}

	/** The canvas size changed. */
	protected void setBounds(int w, int h) {
	}

	/** Places the canvas on the screen; calls setBounds(w, h) when the size changed. */
	public void setBounds(int x, int y, int w, int h) {
		// setBounds(w, h) is called only on a real change, so repeated layouts at the same size do
		// not reach the subclass.
		if (w != width || h != height) {
			width = w;
			height = h;
			setBounds(w, h);
		}
	}

	/** Asks for a repaint. */
	public void requestRepaint() {
		repaint();
	}

	/** repaint as well (used after a reset). */
	public void serviceRepaints() {
		repaint();
	}

	/** Runs r on the UI thread after the pending paints. */
	public void post(Runnable r) {
		// Without any display the runnable is dropped.
		Display d = display != null ? display : Display.getInstance();
		if (d != null) {
			d.callSerially(r);
		}
	}

	public boolean isCurrent() {
		return isShown();
	}

	/** The host has a touch screen. */
	public boolean isTouchEnabled() {
		return true;
	}

	/** The 3D renderer is not available on this host (the device check says no). */
	public boolean supportsPerspective() {
		return false;
	}

	// ---- host side ----

	@Override
	public int commandBarHeight() {
		return fullScreen ? 0 : super.commandBarHeight();
	}

	@Override
	public void hostSize(int w, int h) {
		super.hostSize(w, h);
		if (w > 0 && h > 0) {
			// The canvas gets the host height minus the bar, so 800 high with a 60-pixel bar gives
			// 740, or 800 in full screen; non-positive sizes keep the old size.
			setBounds(0, 0, w, h - commandBarHeight());
		}
	}

	@Override
	public void hostPaint(Graphics g) {
		g.canvas.save();
		// Clipping to the canvas size keeps paint out of the command bar below it.
		g.canvas.clipRect(0, 0, width, height);
		paint(new ClipGraphics(g.canvas, width, height));
		g.canvas.restore();
		if (!fullScreen) {
			paintCommands(g);
		}
	}

	@Override
	public void hostKey(int keyCode, boolean down) {
		if (down) {
			keyPressed(keyCode);
		} else {
			keyReleased(keyCode);
		}
	}

	@Override
	public void hostPointer(int action, int x, int y) {
		// Touches taken by the command bar are not passed on; in full screen every touch goes to
		// the canvas.
		if (!fullScreen && pointerOnCommands(action, x, y)) {
			return;
		}
		if (action == 0) {
			pointerPressed(x, y);
		} else if (action == 1) {
			pointerDragged(x, y);
		} else {
			pointerReleased(x, y);
		}
	}

	@Override
	public void hostTwoPointers(int action, int x, int y, int x2, int y2) {
		// Two-pointer events skip the command bar check.
		if (action == 0) {
			pointerPressed(x, y, x2, y2);
		} else if (action == 1) {
			pointerDragged(x, y, x2, y2);
		} else {
			pointerReleased(x, y, x2, y2);
		}
	}

	@Override
	public boolean hostBack() {
		// Back arrives as a key press with KEY_BACK and is always reported as handled, so the
		// view's default back handling never runs while a canvas is shown.
		keyPressed(unnamed.WidgetSurface.KEY_BACK);
		return true;
	}
}
