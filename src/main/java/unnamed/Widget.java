/*
 * Contract for map-screen parts: a visibility flag and a draw call that reports whether it drew.
 */
package unnamed;

/**
 * A part drawn on the map screen (a layer, the status bar, the scale bar, the icon bar).
 */
public interface Widget {

    void setVisible(boolean visible);

    boolean isVisible();

    /**
     * Draws the widget, returns true when it drew.
     */
    boolean draw(Graphics g);
}
