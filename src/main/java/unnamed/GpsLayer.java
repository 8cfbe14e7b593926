/*
 * Lets the map canvas toggle and scale the GPS reticle.
 */
package unnamed;

/**
 * The GPS reticle layer of the map canvas. Visible means the view follows GPS.
 */
public interface GpsLayer {
	boolean isVisible();

	void setVisible(boolean visible);

	void setScale(int zoom);
}
