/*
 * Declares the press, release and drag callbacks, each given the touch point's x and y.
 */
package unnamed;

/**
 * Receives single touches. Each method returns true when the touch was consumed.
 */
public interface TouchListener {

	boolean onPointerPressed(int x, int y);

	boolean onPointerReleased(int x, int y);

	boolean onPointerDragged(int x, int y);
}
