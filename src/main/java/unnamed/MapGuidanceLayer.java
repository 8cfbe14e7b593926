/*
 * Binds the edit layer to a canvas, so every track change from the edit gestures ends in a canvas
 * repaint request.
 */
package unnamed;

/**
 * The track edit layer of the map canvas; it repaints the canvas when the track changes.
 */
public class MapGuidanceLayer extends GuidanceLayer {
	private final MapCanvas canvas;

	public MapGuidanceLayer(MapCanvas canvas, MapView view, int[] colors) {
		super(view, colors);
		this.canvas = canvas;
	}

	protected void changed() {
		canvas.requestRepaint();
	}
}
