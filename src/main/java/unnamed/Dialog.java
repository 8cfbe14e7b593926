/*
 * Runs a frame loop for an overlay box. attach records the canvas and the start time.
 * updateEntering draws and returns nextFrame, which posts the dialog itself after frameTime; run()
 * then counts the frame and calls canvas.dismissView. dispose or an expired duration moves the
 * dialog to leaving, where updateLeaving ends the loop and returns a repaint of the canvas. The
 * pointer handlers report whether the dialog consumed the event.
 */
package unnamed;

import fendelor.gui.LayerCanvas;

/**
 * A box drawn over the layers of the LayerCanvas as an animation: while it enters, it takes the
 * canvas's input and is redrawn every frame; dispose() lets it leave. The canvas calls
 * updateEntering for each frame and posts the Runnable it returns, which schedules the next frame.
 */
public class Dialog implements Runnable {

	public int x, y, width, height;
	/** Takes all input while shown. */
	public boolean modal;
	/** A tap outside the box closes it. */
	public boolean dismissible;
	public boolean closed;
	/** Frames drawn since the start. */
	public int frame;
	/** The box covers a fixed area, so the layers under it are not repainted each frame. */
	public boolean sizeFixed;
	/** The layers above the dialog's owner are painted over it each frame. */
	public boolean notifyLayers;

	/** Time between frames in ms. */
	protected int frameTime;
	/** The dialog leaves by itself after this many ms. */
	protected int duration;
	/** Frames per step of the animation. */
	protected int step;
	protected boolean interactive;

	private boolean leaving;
	private long startTime;
	protected LayerCanvas canvas;

	/**
	 * Posting the dialog itself makes run() the tick of the next frame.
	 */
	private final Runnable nextFrame = new Runnable() {
		public void run() {
			GuiMaster.postDelayed(Dialog.this, frameTime);
		}
	};

	private final Runnable repaintCanvas = new Runnable() {
		public void run() {
			if (canvas != null) {
				canvas.requestRepaint();
			}
		}
	};

	public Dialog(int x, int y, int width, int height, int frameTime, int duration, int step, boolean interactive) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.frameTime = frameTime;
		this.duration = duration;
		// Clamped to at least 1, so frame always advances.
		this.step = step < 1 ? 1 : step;
		this.interactive = interactive;
	}

	/** Draws the box background. */
	public void draw(Graphics g) {
		InteractionLock.setArgbColor(g, 0xc0e0e0e0);
		g.fillRoundRect(x, y, width, height, 10, 10);
	}

	/** A game action (8 fire); true when the dialog used it. */
	public boolean handleKey(int action) {
		return false;
	}

	/** Lets the dialog leave: the next frame is its last. */
	public void dispose() {
		// Only the first call acts; later calls do nothing.
		if (!closed) {
			closed = true;
			leaving = true;
			if (canvas != null) {
				canvas.dismissView();
			}
		}
	}

	public boolean isEntering() {
		return !closed && !leaving;
	}

	public void attach(LayerCanvas canvas) {
		this.canvas = canvas;
		this.leaving = false;
		this.startTime = System.currentTimeMillis();
	}

	/** An off-screen painter for the first frame; none here, the dialog draws on the screen. */
	public Graphics createPainter() {
		return null;
	}

	/** Gets ready to draw on g. */
	public void prepare(Graphics g) {
	}

	/**
	 * While leaving, isEntering is false, but isRunning stays true until updateLeaving clears
	 * leaving.
	 */
	public boolean isRunning() {
		return !closed || leaving;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getY() {
		return y;
	}

	/** Draws one frame; returns what schedules the next one. */
	public Runnable updateEntering(Graphics g) {
		// A duration of 0 or less never expires; with 3000 the dialog turns to leaving on the
		// first frame after 3 s.
		if (duration > 0 && System.currentTimeMillis() - startTime > duration) {
			closed = true;
			leaving = true;
		}
		draw(g);
		return nextFrame;
	}

	/** The last frame: the dialog is gone, the layers are painted again. */
	public Runnable updateLeaving(Graphics g) {
		// Clearing leaving makes isRunning false once the dialog is closed, so a pending run() no
		// longer counts frames.
		leaving = false;
		return repaintCanvas;
	}

	private boolean inside(int px, int py) {
		// Half-open bounds: x + width itself lies outside.
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	/** A press inside is kept (the canvas turns a centre tap into fire); outside, a dismissible box closes. */
	public boolean handlePointerPressed(int px, int py) {
		if (inside(px, py)) {
			return true;
		}
		if (dismissible) {
			dispose();
		}
		// Outside the box, a non-modal dialog lets the press through to the layers.
		return modal;
	}

	public boolean handlePointerPressed(int px, int py, int px2, int py2) {
		return modal;
	}

	public boolean handlePointerDragged(int px, int py) {
		return modal;
	}

	public boolean handlePointerDragged(int px, int py, int px2, int py2) {
		return modal;
	}

	public boolean handlePointerReleased(int px, int py) {
		return modal;
	}

	/** The next frame: counts it and repaints the canvas. */
	@Override
	public void run() {
		if (isRunning() && canvas != null) {
			// With step 2, frame goes 2, 4, 6 on successive ticks.
			frame += step;
			canvas.dismissView();
		}
	}
}
