/*
 * A drawable surface that receives pointer events, in 2- and 4-argument forms, and key events,
 * each returning a boolean. It also has show and hide callbacks, selection, payload, relayout,
 * view size and dismiss.
 */
package unnamed;

public interface WidgetSurface extends Drawable {

	/**
	 * Read from `DeviceInfo` once, when the interface is initialised.
	 */
	int defaultWidth = DeviceInfo.getInstance().displayWidth;
	int defaultHeight = DeviceInfo.getInstance().displayHeight;
	/** Key code of the back soft key (the back command and Android's back key). */
	int KEY_BACK = -7;

	boolean handlePointerPressed(int x, int y);
	boolean handlePointerPressed(int a, int b, int c, int d);
	boolean handleKeyPressed(int keyCode);
	void setPayload(Object data);
	boolean handlePointerDragged(int x, int y);
	boolean handlePointerDragged(int x, int y, int w, int h);
	boolean handleKeyRepeated(int keyCode);
	boolean handlePointerReleased(int x, int y);
	boolean handlePointerReleased(int x, int y, int w, int h);
	boolean handleKeyReleased(int keyCode);

	void onShow();
	void onHide();
	void setSelection(int index);
	void relayout();

	int getViewWidth();
	int getViewHeight();

	void dismiss();
	Object getPayload();
	int getSelection();
}
