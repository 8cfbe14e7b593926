/*
 * Downloads missing tiles for a rectangle on a background thread that the constructor starts,
 * while the canvas paints the progress text held in state. The worker walks every level, converts
 * both area corners to that level's pixels, turns them into a clamped column and row range, and
 * fetches each absent tile through ResourceLoader into the file its URL names. cancelled and state
 * are volatile because the worker reads and writes them while the UI thread sets and paints them.
 */
package fendelor.map;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;

import unnamed.Dialogs;
import unnamed.ErrorLog;
import unnamed.Graphics;
import unnamed.OptionStore;
import unnamed.Position;
import unnamed.ResourceLoadException;
import unnamed.ResourceLoader;
import unnamed.RouteObject;
import unnamed.TapEvent;
import unnamed.MapInfo;

/**
 * Preloads the tiles of a map for an area (the download area's corners) from the tile server into
 * the map set, showing its progress; any key or tap cancels. Every level of the set is loaded, a
 * tile only when its file is missing; maps in .bk blocks or a .pk pack are left out. hide runs on
 * the UI thread when it finishes, is cancelled or the server fails, and a message then tells how
 * many tiles came.
 */
public class MapPreloader extends Canvas implements Runnable {
	protected final Position[] area;
	protected final RouteObject map;
	private volatile boolean cancelled;
	private volatile String state = "Lade Kartenteile...";

	public MapPreloader(Position[] area, RouteObject map) {
		this.area = area;
		this.map = map;
		// Preloading starts as soon as the object exists; there is no separate start call.
		new Thread(this, "MapPreloader").start();
	}

	public void run() {
		int loaded = 0, failed = 0;
		String server = OptionStore.getInstance().get("tile server");
		// A missing or empty tile server setting skips every level, so the result reports the
		// fault with 0 tiles.
		String fault = server == null || server.length() == 0 ? "Kein Kartenserver eingestellt (tile server)" : null;
		// Every loop also tests fault and cancelled, so either one stops all remaining levels and
		// tiles.
		for (int l = 0; fault == null && l < map.getLevelCount() && !cancelled; l++) {
			TapEvent level = map.get(l);
			MapInfo info = level.getInfo();
			String template = level.prefix + info.urlTemplate;
			if (template.indexOf(".bk") != -1 || template.indexOf(".pk") != -1 || !template.startsWith("file://")) {
				continue;
			}
			int[] a = level.toPixel(area[0]), b = level.toPixel(area[1]);
			// Columns come from dividing pixel x by the tile width and clamping to 0..tileCols-1;
			// corners at x 300 and 900 with 256-pixel tiles give columns 1 to 3.
			int c0 = Math.max(0, Math.min(a[0], b[0]) / info.tileWidth);
			int c1 = Math.min(info.tileCols - 1, Math.max(a[0], b[0]) / info.tileWidth);
			// Rows are derived the same way from pixel y, the tile height and tileRows.
			int r0 = Math.max(0, Math.min(a[1], b[1]) / info.tileHeight);
			int r1 = Math.min(info.tileRows - 1, Math.max(a[1], b[1]) / info.tileHeight);
			for (int col = c0; col <= c1 && !cancelled && fault == null; col++) {
				for (int row = r0; row <= r1 && !cancelled && fault == null; row++) {
					String url = info.buildPath(template, col, row);
					File file = new File(url.substring(7));
					if (file.exists()) {
						continue;
					}
					try {
						// A null result counts the tile as not received, and the loop goes on.
						byte[] data = ResourceLoader.getInstance().fetch(true, url, info.buildName(col, row), 1, 0);
						if (data == null) {
							failed++;
							continue;
						}
						// The tile's folder is created first, as it may not exist yet.
						file.getParentFile().mkdirs();
						try (FileOutputStream out = new FileOutputStream(file)) {
							out.write(data);
						}
						loaded++;
						state = "Lade Kartenteile... " + loaded;
						requestRepaint();
					} catch (InterruptedException e) {
						// An interrupt cancels the whole run, the same as a key or tap.
						cancelled = true;
					} catch (ResourceLoadException e) {
						ErrorLog.log("Kartenserver", e);
						// A server failure sets fault, which stops all loops; other exceptions
						// count only this tile as failed.
						fault = "Kartenserver nicht erreichbar: " + e.getMessage();
					} catch (Exception e) {
						ErrorLog.log("Kartenteil " + url, e);
						failed++;
					}
				}
			}
		}
		// For example, a cancelled run after 12 tiles with 2 failures reads "Abgebrochen: 12
		// Kartenteile geladen, 2 nicht erhalten".
		state = (fault != null ? fault + "\n" : cancelled ? "Abgebrochen: " : "Fertig: ") + loaded
				+ " Kartenteile geladen" + (failed > 0 ? ", " + failed + " nicht erhalten" : "");
		// hide and the message run on the UI thread through post, which reads the final state
		// there.
		post(new Runnable() {
			public void run() {
				hide();
				Dialogs.showInfo("Info - ", state);
			}
		});
	}

	/** Called when the preloading ends. */
	public void hide() {
	}

	@Override
	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.drawString(state, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
	}

	@Override
	protected void keyPressed(int keyCode) {
		// The worker sees the flag at its next loop test, so a tile being fetched still completes
		// first.
		cancelled = true;
	}

	@Override
	protected void pointerPressed(int x, int y) {
		cancelled = true;
	}
}
