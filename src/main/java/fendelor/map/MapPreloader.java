package fendelor.map;

import javax.microedition.lcdui.Canvas;

import unnamed.Graphics;
import unnamed.Position;
import unnamed.RouteObject;

/**
 * Preloads the tiles of a map for an area (the download area's corners) from the tile server into
 * the map set, showing its progress; any key cancels. hide runs when it finishes or is cancelled.
 */
public class MapPreloader extends Canvas implements Runnable {
	protected final Position[] area;
	protected final RouteObject map;
	private volatile boolean cancelled;
	private volatile String state = "Lade Kartenteile...";

	public MapPreloader(Position[] area, RouteObject map) {
		this.area = area;
		this.map = map;
		new Thread(this, "MapPreloader").start();
	}

	public void run() {
		// TODO(J12): fetch every tile of this.map within this.area from the tile server into the map set, updating state.
		state = cancelled ? "Abgebrochen" : "Fertig";
		hide();
	}

	/** Called when the preloading ends. */
	public void hide() {
	}

	@Override
	protected void a(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.drawString(state, getWidth() / 2, getHeight() / 2, 17);
	}

	@Override
	protected void b(int keyCode) {
		cancelled = true;
	}
}
