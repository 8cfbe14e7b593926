/*
 * Connects a map view to its canvas: every animation step asks for a repaint, and the end-of-map
 * step starts a thread that opens another map covering the current centre. The constructor also
 * stores the canvas in MapLevels, a static shared by all views.
 */
package unnamed;

/**
 * The map view of the map canvas: its splash layer is drawn where no tiles exist, and the view's
 * loading steps repaint the canvas.
 */
public class MapCanvasView extends MapView {
	private final MapCanvas canvas;

	public MapCanvasView(MapCanvas canvas, TapEvent map, SplashLayer splash) {
		super(map, splash);
		this.canvas = canvas;
		MapLevels.canvas = canvas;
	}

	/**
	 * 1 scrolled, 2 tiles loading, 3 tiles loaded: the canvas is repainted. 4 end of the map
	 * reached: another map holding the display centre is opened.
	 */
	@Override
	public void onAnimation(int counter) {
		if (canvas == null) {
			return;
		}
		// The centre is read before the thread starts, and the catalogue search and map load run
		// off the calling thread.
		if (counter == 4) {
			final Position centre = getCenterPoint();
			if (centre != null) {
				new Thread("Next Map") {
					public void run() {
						MapObject[] maps = RouteObject.find(RouteObject.byType(3), centre);
						MapObject current = canvas.getCurrentMap();
						for (int i = 0; maps != null && i < maps.length; i++) {
							// Skips maps with attribute bit 0x10, the current map and the canvas's
							// own map data, and opens the first map that is left.
							if ((maps[i].attributes & 0x10) == 0 && !maps[i].equals(current)
									&& !maps[i].equals(canvas.mapData)) {
								canvas.loadMap(maps[i], centre, false);
								break;
							}
						}
					}
				}.start();
			}
		}
		// Runs for every counter, including 4.
		canvas.requestRepaint();
	}
}
