/*
 * Callback through which GUI code asks the map layer to redraw, unload, change level or confirm
 * the cursor.
 */
package unnamed;

/**
 * The map layer's own operations that the GUI side calls: redraw, unload, level choice and the
 * cursor confirmation.
 */
public interface PositionListener {
	void requestRedraw();

	void unloadMap(boolean hideGuidance);

	void selectLevel(int level);

	boolean confirmCursor();
}
