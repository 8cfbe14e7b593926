/*
 * A view with settable bounds, refresh, shown, visible and focus queries, a size query and a
 * dismiss call.
 */
package unnamed;

public interface Viewport  {

	public void setBounds(int x, int y, int width, int height);

	public void refresh();

	public boolean isShown();

	public void onHide();

	public boolean isFocused();

	public boolean isVisible() ;

	public int getViewWidth();
	public int getViewHeight();

	public void dismissView();
}
