/*
 * Runnable built with the canvas and a track; it does nothing when the map view is missing or
 * unloaded.
 */
package unnamed;

/**
 * Brings a newly shown track into view: centres the map on the track and, with zoomToFit, picks
 * the largest zoom at which the whole track fits. A track shown again after a map change leaves
 * the view alone.
 */
public class RouteFitTask implements Runnable {
	private final MapCanvas owner;
	private final boolean reopen;
	private final MapElement track;
	private final boolean zoomToFit;

	public RouteFitTask(MapCanvas owner, boolean reopen, MapElement track, boolean zoomToFit) {
		this.owner = owner;
		this.reopen = reopen;
		this.track = track;
		this.zoomToFit = zoomToFit;
	}

	public void run() {
		if (reopen || owner.mapView == null || owner.unloaded) {
			return;
		}
		int[] b = track.getBounds();
		if (zoomToFit) {
			int w = b[2] - b[0], h = b[3] - b[1], zoom = 1;
			// Zoom doubles while twice the zoomed track still fits, capped at 4. A 100×80 track on
			// a 480×400 screen goes 1→2 (200≤480, 160≤400), then 2→4 (400≤480, 320≤400).
			while (zoom < 4 && w * zoom * 2 <= DisplaySettings.width && h * zoom * 2 <= DisplaySettings.height) {
				zoom *= 2;
			}
			owner.setScale(zoom);
		}
		// getBounds is used as minX, minY, maxX, maxY, and the anchor moves to its midpoint.
		owner.mapView.moveAnchor((b[0] + b[2]) / 2, (b[1] + b[3]) / 2);
		owner.requestRepaint();
	}
}
