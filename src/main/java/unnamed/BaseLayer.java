/*
 * Touch dispatch also records the press point in pointer and in the static
 * ScreenState.lastX/lastY, and tracks velocity from successive drag events. Release zeroes the
 * velocity after a pause. The payload is attached to and detached from the canvas. Size and
 * repaint calls fall back to GuiMaster while no canvas holds the layer.
 */
package unnamed;

import fendelor.gui.LayerCanvas;

/**
 * Layer of the LayerCanvas. It takes the canvas's WidgetSurface calls and hands them to the
 * hooks onPointerPressed/Released/Dragged, onPinchStart/Move/End, onKeyDown/Up/Held, onPaint and
 * onSizeChanged. It keeps the press point, the drag velocity and the layer's payload.
 */
public abstract class BaseLayer implements WidgetSurface {

	/** The canvas holding this layer; null until the canvas adds it. */
	protected LayerCanvas canvas;

	/** Press point of the current touch. */
	protected final ScreenState pointer = new ScreenState();

	private Object payload;
	private Dialog owner;
	private boolean pressed;
	/**
	 * Only stored and returned; nothing else in this class reads it.
	 */
	private int selection;
	private int zoomLevel;

	/** Last drag point and time, and the velocity in pixels per millisecond. */
	private int lastX, lastY;
	private long lastTime;
	private float velocityX, velocityY;

	// hooks

	public abstract void onPaint(Graphics g);

	/**
	 * z-order in the canvas; layers are sorted ascending, so higher kinds lie on top.
	 */
	public abstract int getKind();

	public boolean onPointerPressed(int x, int y) {
		return false;
	}

	public boolean onPointerReleased(int x, int y) {
		return false;
	}

	public boolean onPointerDragged(int x, int y) {
		return false;
	}

	public boolean onPinchStart(int x, int y, int x2, int y2) {
		return false;
	}

	public boolean onPinchMove(int x, int y, int x2, int y2) {
		return false;
	}

	public boolean onPinchEnd(int x, int y, int x2, int y2) {
		return false;
	}

	public boolean onKeyDown(int keyCode) {
		return false;
	}

	public boolean onKeyUp(int keyCode) {
		return false;
	}

	public boolean onKeyHeld(int keyCode) {
		return false;
	}

	/**
	 * Called when the canvas size changed.
	 */
	public void onSizeChanged() {
	}

	public int getZoomBase() {
		return 0;
	}

	// canvas side

	public void setCanvas(LayerCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * The animation this layer started; the canvas paints no layer from it downward while the
	 * animation redraws the layers above it.
	 */
	public Dialog getOwner() {
		return owner;
	}

	public void paint(Graphics g) {
		onPaint(g);
	}

	/**
	 * Width of the canvas, or of the display before the canvas exists.
	 */
	public int getViewWidth() {
		if (canvas != null)
			return canvas.width;
		int w = GuiMaster.getInstance().getWidth();
		// Before a canvas exists and while GuiMaster reports 0, defaultWidth is used.
		return w > 0 ? w : defaultWidth;
	}

	public int getViewHeight() {
		if (canvas != null)
			return canvas.height;
		int h = GuiMaster.getInstance().getHeight();
		return h > 0 ? h : defaultHeight;
	}

	public void requestRepaint() {
		// Without a canvas, the repaint goes through GuiMaster.
		if (canvas != null)
			canvas.requestRepaint();
		else
			GuiMaster.repaintCanvas();
	}

	/**
	 * Asks for the pending repaint to be done now.
	 */
	public void serviceRepaint() {
		GuiMaster.repaintCanvas();
	}

	/**
	 * Runs the animation on the canvas, with this layer as its owner.
	 */
	public void startAnimation(Dialog animation) {
		// The owner is kept even without a canvas, but the animation only runs when a canvas is
		// set.
		owner = animation;
		if (canvas != null)
			canvas.setAnimation(animation, false);
	}

	/**
	 * Game action of a key code: 1 up, 2 left, 5 right, 6 down, 8 fire, 0 none.
	 */
	public int translateKey(int keyCode) {
		// a held screen edge zone comes as its direction (LayerCanvas): no key code has these values
		if (keyCode == 1 || keyCode == 2 || keyCode == 5 || keyCode == 6)
			return keyCode;
		// Without a canvas every other key is 0 (none).
		return canvas != null ? canvas.getGameAction(keyCode) : 0;
	}

	/** True while a touch that started on this layer is down. */
	public boolean isPressed() {
		return pressed;
	}

	public float getVelocityX() {
		return velocityX;
	}

	public float getVelocityY() {
		return velocityY;
	}

	/**
	 * Switches the canvas between full screen and the screen with soft keys.
	 */
	public void setDisplay(boolean fullDisplay) {
		if (canvas != null)
			canvas.setFullScreenMode(fullDisplay);
	}

	/**
	 * Closes the busy indicator this layer carries, once loading has ended.
	 */
	public void stopLoading() {
		// Any other payload stays attached.
		if (payload instanceof LoadingDialog)
			dismiss();
		requestRepaint();
	}

	public void setZoomLevel(int level) {
		zoomLevel = level;
		requestRepaint();
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	// WidgetSurface

	@Override
	public int zOrder() {
		return getKind();
	}

	@Override
	public boolean handlePointerPressed(int x, int y) {
		pointer.startX = x;
		pointer.startY = y;
		ScreenState.lastX = x;
		ScreenState.lastY = y;
		lastX = x;
		lastY = y;
		lastTime = System.currentTimeMillis();
		// Velocity is reset so a new touch does not report the last fling.
		velocityX = 0;
		velocityY = 0;
		pressed = true;
		return onPointerPressed(x, y);
	}

	@Override
	public boolean handlePointerDragged(int x, int y) {
		long now = System.currentTimeMillis();
		long dt = now - lastTime;
		if (dt > 0) {
			// 30 pixels in 10 ms give 3.0 px/ms; two events in the same millisecond keep the
			// previous velocity.
			velocityX = (float) (x - lastX) / dt;
			velocityY = (float) (y - lastY) / dt;
		}
		lastX = x;
		lastY = y;
		lastTime = now;
		return onPointerDragged(x, y);
	}

	@Override
	public boolean handlePointerReleased(int x, int y) {
		// Cleared before the hook, so onPointerReleased already sees isPressed false.
		pressed = false;
		// A pause before the release stops the fling.
		if (System.currentTimeMillis() - lastTime > 100) {
			velocityX = 0;
			velocityY = 0;
		}
		return onPointerReleased(x, y);
	}

	@Override
	public boolean handlePointerPressed(int x, int y, int x2, int y2) {
		// Two-finger events skip the press point, velocity and pressed state.
		return onPinchStart(x, y, x2, y2);
	}

	@Override
	public boolean handlePointerDragged(int x, int y, int x2, int y2) {
		return onPinchMove(x, y, x2, y2);
	}

	@Override
	public boolean handlePointerReleased(int x, int y, int x2, int y2) {
		return onPinchEnd(x, y, x2, y2);
	}

	@Override
	public boolean handleKeyPressed(int keyCode) {
		return onKeyDown(keyCode);
	}

	@Override
	public boolean handleKeyReleased(int keyCode) {
		return onKeyUp(keyCode);
	}

	@Override
	public boolean handleKeyRepeated(int keyCode) {
		return onKeyHeld(keyCode);
	}

	@Override
	public void relayout() {
		onSizeChanged();
	}

	@Override
	public void onShow() {
		requestRepaint();
	}

	@Override
	public void onHide() {
	}

	@Override
	public void setPayload(Object data) {
		payload = data;
		// Only a non-null payload is attached, and only when the layer is on a canvas.
		if (data != null && canvas != null)
			canvas.attachPayload(data);
		requestRepaint();
	}

	@Override
	public Object getPayload() {
		return payload;
	}

	/**
	 * Takes the payload (for example the busy indicator) off the canvas.
	 */
	@Override
	public void dismiss() {
		// Detached only when on a canvas; the field is cleared either way.
		if (payload != null && canvas != null)
			canvas.detachPayload(payload);
		payload = null;
		requestRepaint();
	}

	@Override
	public void setSelection(int index) {
		selection = index;
	}

	@Override
	public int getSelection() {
		return selection;
	}
}
