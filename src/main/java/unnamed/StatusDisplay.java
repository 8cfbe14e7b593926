/*
 * Declares the status pane that map screens write to: text for the header and boxed message lines,
 * and popup menu entries that are added and then removed by the handle addMenuItem returned.
 */
package unnamed;

/**
 * The status pane over the map: a header line, a boxed message line and a touch popup menu.
 */
public interface StatusDisplay {

	/**
	 * Shows text on line 0 (header) or 1 (boxed message). A negative index claims priority for that
	 * line until an empty or null text releases it.
	 */
	void setLine(String text, int index);

	/**
	 * Adds an entry to the popup menu and returns its handle, or null when there is no menu.
	 */
	Object addMenuItem(String label, String command, MenuListener listener, Object data);

	boolean removeMenuItem(Object item);
}
