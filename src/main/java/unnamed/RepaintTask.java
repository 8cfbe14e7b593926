/*
 * Runnable adapter that holds its canvas and forwards each run to requestRepaint.
 */
package unnamed;

/**
 * Repaints the map canvas; the splash layer runs it for each animation frame.
 */
public class RepaintTask implements Runnable {
	private final MapCanvas owner;

	public RepaintTask(MapCanvas owner) {
		this.owner = owner;
	}

	public void run() {
		owner.requestRepaint();
	}
}
