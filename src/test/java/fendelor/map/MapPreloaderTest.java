/*
 * Tests the download area. serve writes 4x4 coloured 256-px PNG tiles into a temporary folder and
 * launches stubs/TileServer.java as a separate java process. mapSet writes a one-level map set
 * whose "tile server" option points at that process's port, so serve must run first. openArea
 * finds the "Download-Bereich" entry in the main menu node and taps it. The tests drag the area's
 * lower right corner, press Speichern, read the message form and compare the downloaded tile files
 * byte for byte with the served ones. The @After method stops the app and destroys the server
 * process.
 */
package fendelor.map;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import fendelor.apps.navBrowser.AppDriver;
import fendelor.apps.navBrowser.NavBrowser;
import fendelor.apps.navBrowser.MidpTestRunner;
import unnamed.MenuNode;

/**
 * The download area opened from the main menu, its corner dragged, Speichern preloading its tiles from the stub tile server (stubs/), and the
 * 50x50 km limit.
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class MapPreloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Process server;
	/**
	 * The port is set by serve from the server's first output line and read by mapSet. The order
	 * is therefore serve, then mapSet.
	 */
	String port;
	AppDriver app;

	/**
	 * Taps Speichern, then waits 1500 ms for the download to run.
	 */
	static final String SPEICHERN = "tap 60 600; wait 1500";
	/** The area's corners on the screen as it opens (the middle half of the map part). */
	static final int LEFT = 120, TOP = 177, RIGHT = 360, BOTTOM = 532;

	@After
	public void stop() {
		if (app != null) {
			app.stop();
		}
		if (server != null)
			server.destroy();
	}

	/**
	 * A data folder with a one-level map set of 4x4 tiles of 256 px named dir/COL_ROW.png, none of
	 * them there, and the option "tile server" naming the stub server.
	 */
	File mapSet(String name, String dir, String north, String west, String south, String east) throws Exception {
		File d = tmp.newFolder(name);
		Files.write(new File(d, name + ".map").toPath(), ("name=" + name + "\nattributes=16\n[level]\nwidth=1024\n"
				+ "height=1024\nurl=" + dir + "/%x_%y.png\nnorth=" + north + "\nwest=" + west + "\nsouth=" + south
				+ "\neast=" + east + "\n").getBytes());
		// The key's space is escaped with a backslash, in Properties format. The URL carries the
		// port that serve read.
		Files.write(new File(d, "settings.txt").toPath(), ("tile\\ server=http://127.0.0.1:" + port + "/\n").getBytes());
		return d;
	}

	/** Starts the stub server on a folder holding every tile of dir. */
	File serve(String dir) throws Exception {
		File root = tmp.newFolder("server");
		new File(root, dir).mkdirs();
		for (int c = 0; c < 4; c++)
			for (int r = 0; r < 4; r++)
				try (FileOutputStream out = new FileOutputStream(new File(root, dir + "/" + c + "_" + r + ".png"))) {
					Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
					// Each tile gets its own colour, rgb(40*c, 40*r, 200), so a screen pixel shows
					// which tile was drawn. For example, tile 2_1 is rgb(80, 40, 200).
					b.eraseColor(Color.rgb(40 * c, 40 * r, 200));
					b.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
		// Port 0 is passed to the server, and its real port is read back. Stderr is merged so that
		// an error message shows up as the failed assertion's text.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/TileServer.java", root.getPath(), "0").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertTrue(line, line != null && line.startsWith("listening on "));
		// "listening on " is 13 characters long, so substring(13) leaves just the port.
		port = line.substring(13);
		return root;
	}

	/** Menü, the main menu, "Download-Bereich": the area opens with Speichern / Zurück. */
	void openArea() throws Exception {
		app.play("tap 23 686; tap 18 692");
		MenuNode node = NavBrowser.instance.gui.getMenuController().getActiveIcon().getNode();
		// Each menu row is the node's height divided by its item count. The loops find the entry's
		// index and the node's top edge by scanning y until contains(10, top) holds.
		int i = 0, top = 0, row = node.getHeight() / node.getItemCount();
		while (!"Download-Bereich".equals(node.getItem(i).text))
			i++;
		while (!node.contains(10, top))
			top++;
		// Taps the middle of row i. For example, top 300, row 48 and i 2 give 300 + 96 + 24 = 420.
		app.play("tap 40 " + (top + row * i + row / 2) + "; wait 500");
	}

	/** The message shown (waits up to 10 s for it). */
	String message() throws Exception {
		// Polls in steps of 100 ms, at most 100 times, until a Form is current. If none comes, the
		// cast below fails.
		for (int i = 0; i < 100 && !(Display.getInstance().getCurrent() instanceof Form); i++)
			app.idle(100);
		Form f = (Form) Display.getInstance().getCurrent();
		return f.getTitle() + " " + ((StringItem) f.get(0)).getText();
	}

	@Test
	public void speichernLoadsTheDraggedAreasTilesIntoTheMapSet() throws Exception {
		File root = serve("t");
		app = new AppDriver().start(mapSet("demo", "t", "48.20", "11.50", "48.11", "11.635").getPath());
		File t = new File(app.data, "t");
		openArea();
		Bitmap s = app.screen();
		assertEquals("corner drawn", Color.BLUE, s.getPixel(RIGHT, BOTTOM));
		// This pixel lies in tile 2_1. The tile is absent from the data folder, yet it shows the
		// server's colour.
		assertEquals("tile 2_1 missing here, drawn from the server", Color.rgb(80, 40, 200), s.getPixel(300, 250));
		// the lower right corner goes down by 118 px: the area takes row 3 in too
		app.play("drag " + RIGHT + " " + BOTTOM + " 440 650; wait 300");
		assertEquals("corner moved", Color.BLUE, app.screen().getPixel(440, 650));
		// Nothing is stored before Speichern; the tile folder does not exist yet.
		assertFalse(t.exists());
		app.play(SPEICHERN);
		assertTrue(message(), message().contains("Fertig"));
		// The tiles checked lie inside the enlarged area, which covers columns 1–2 and rows 1–3.
		// The corner tiles 0_0 and 3_3 stay outside it.
		for (String tile : new String[] { "1_1", "2_1", "1_2", "2_3" })
			assertArrayEquals(tile, Files.readAllBytes(new File(root, "t/" + tile + ".png").toPath()),
					Files.readAllBytes(new File(t, tile + ".png").toPath()));
		assertFalse("outside the area", new File(t, "0_0.png").exists());
		assertFalse("outside the area", new File(t, "3_3.png").exists());
		// Ok: the map again, the area closed
		app.play("tap 240 726; wait 500");
		assertNotEquals(Color.BLUE, app.screen().getPixel(440, 650));
	}

	@Test
	public void anAreaOver50kmIsRefusedAndZurueckClosesWithoutLoading() throws Exception {
		serve("t");
		// 1.5 degrees each way: the middle half spans about 58 km from north to south
		app = new AppDriver().start(mapSet("gross", "t", "49.5", "11.0", "48.0", "12.5").getPath());
		File t = new File(app.data, "t");
		openArea();
		// An area over the limit is drawn in red at its corner.
		assertEquals("too large: red", Color.RED, app.screen().getPixel(LEFT, TOP));
		app.play(SPEICHERN);
		assertTrue(message(), message().contains("zu gro\u00df (max 50x50km)"));
		app.play("tap 240 726; wait 500");
		assertNotEquals("closed", Color.RED, app.screen().getPixel(LEFT, TOP));
		// opened again and shrunk below 50 km, Zurück closes it and loads nothing
		openArea();
		app.play("drag " + RIGHT + " " + BOTTOM + " 150 200; wait 300");
		assertEquals("small: blue", Color.BLUE, app.screen().getPixel(150, 200));
		// The tap at 60,648 is Zurück, just below Speichern at 600. It must close the area without
		// creating the tile folder.
		app.play("tap 60 648; wait 1000");
		assertNotEquals("closed", Color.BLUE, app.screen().getPixel(150, 200));
		assertFalse(t.exists());
	}
}
