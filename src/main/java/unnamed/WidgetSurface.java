package unnamed;

public interface WidgetSurface extends Drawable {

	/**
	 * Interface fields are static final. They are read once from DeviceInfo when the interface is
	 * initialised.
	 */
	int defaultWidth = DeviceInfo.getInstance().displayWidth;
	int defaultHeight = DeviceInfo.getInstance().displayHeight;

	boolean isPointInside(int x, int y);
	boolean intersects(int a, int b, int c, int d);
	boolean handleKey(int keyCode);
	void setPayload(Object data);
	boolean moveTo(int x, int y);
	boolean resize(int x, int y, int w, int h);
	boolean isKeyHeld(int keyCode);
	boolean pointerReleased(int x, int y);
	boolean setBounds(int x, int y, int w, int h);
	boolean isKeyConsumed(int keyCode);

	void onShow();
	void onHide();
	void setSelection(int index);
	void relayout();

	int getLeft();
	int getTop();

	void dismiss();
	Object getPayload();
	int getSelection();
}
