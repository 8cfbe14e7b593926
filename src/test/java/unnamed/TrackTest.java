/*
 * Drives the app on the sample set through the Menü button, menu entries and icon-bar icons to
 * record, open, edit, draw and save tracks. It checks the blue route and red edit overlays by
 * pixel count and the saved files by their point lines. TrackManager is a singleton that outlives
 * app restarts, so fresh clears it before each test. The last test calls a TrackManager directly
 * to check run statistics and loading.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import fendelor.apps.navBrowser.AppDriver;
import fendelor.apps.navBrowser.MidpTestRunner;
import fendelor.apps.navBrowser.NavBrowser;

/** Tracks and statistics on the sample map. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class TrackTest {
	AppDriver app;
	IconSpec trk = TrackMapActivity.trackIcon;
	/**
	 * Three fixes 600 ms apart with altitudes 500 to 530; tests expect 3 points and "Höhe: 500 -
	 * 530 m" from them.
	 */
	String FIXES = "fix 48.15 11.55 500; wait 600; fix 48.152 11.56 510; wait 600; fix 48.155 11.565 530; wait 600";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void fresh() { // a new process: nothing of an earlier test
		TrackManager t = TrackManager.getInstance();
		// The first stop pauses a run and the second clears the values, as
		// statisticRunsAndTrackFiles shows.
		t.stop();
		t.stop();
		t.openedTrack = null;
	}

	@After
	public void stop() {
		if (app != null)
			app.stop();
	}

	String title() {
		return Display.getInstance().getCurrent().getTitle();
	}

	TrackMapActivity gui() {
		return NavBrowser.instance.gui;
	}

	/** Taps the entry of the open menu node. */
	void item(String text) throws Exception {
		MenuNode node = gui().menuController.getActiveIcon().getNode();
		// Assumes rows of equal height: the node height divided by its item count.
		int i = 0, top = 0, row = node.getHeight() / node.getItemCount();
		while (!text.equals(node.getItem(i).text))
			i++;
		while (!node.contains(10, top))
			top++;
		// Taps the middle of row i.
		app.play("tap 40 " + (top + row * i + row / 2));
	}

	/** The Menü button, the main menu slot, then the entry. */
	void menu(String text) throws Exception {
		app.play("tap 23 686; tap 18 692");
		item(text);
	}

	/** The Menü button shows the icon bar. */
	void icon(IconSpec icon) throws Exception {
		app.play("tap 23 686; tap " + icon.hitArea.centerX() + " 24");
	}

	int pixels(int rgb) {
		Bitmap b = app.screen();
		int n = 0;
		// Scans 480 by 744 pixels; masking drops alpha so only RGB is compared.
		for (int i = 0; i < 480 * 744; i++)
			n += (b.getPixel(i % 480, i / 480) & 0xffffff) == rgb ? 1 : 0;
		return n;
	}

	List<String> points(File f) throws Exception {
		List<String> l = Files.readAllLines(f.toPath());
		// Comment lines are dropped, so the list holds only points.
		l.removeIf(s -> s.startsWith("#"));
		return l;
	}

	File[] tracks() {
		return app.data.listFiles((d, n) -> n.startsWith("track_"));
	}

	@Test
	public void recordingFromMenuAndIconIsDrawnAndSaved() throws Exception {
		app = new AppDriver().start("sample");
		menu("Start Track");
		app.play(FIXES);
		assertTrue("the route overlay draws it", pixels(0x0000FF) > 100);
		menu("Stop Track");
		app.play("wait 500");
		File t = tracks()[0];
		// One line per fix.
		assertEquals(3, points(t).size());
		menu("Track fortsetzen");
		app.play("fix 48.16 11.57 540; wait 600");
		icon(trk);
		app.play("wait 500");
		assertEquals("same file", 1, tracks().length);
		// The continued track appends to the same file; altitude is written as a float.
		assertEquals("48.16 11.57 540.0", points(t).get(3));
		// The icon starts a new recording here, and the next tap of it stops it, which writes a
		// second file.
		icon(trk);
		app.play("fix 48.17 11.58; wait 600");
		icon(trk);
		app.play("wait 500");
		assertEquals("a new file", 2, tracks().length);
	}

	@Test
	public void openEditSaveDropCloseAndDraw() throws Exception {
		app = new AppDriver().start("sample");
		File walk = new File(app.data, "walk.trk");
		// Three points and a comment line; the third point has no altitude.
		Files.write(walk.toPath(), "48.15 11.55 500\n48.16 11.56 510\n# note\n48.17 11.60\n".getBytes());
		menu("Track öffnen");
		app.play("tap 240 198; tap 240 198; wait 800");
		assertTrue(pixels(0x0000FF) > 100);
		menu("Edit Track"); // the items switched to Schließe Track / Edit Track
		assertTrue("edit layer", pixels(0xFF0000) > 100);
		float center = gui().mapState.getPosition().lat;
		// Dragging the point 300 px down moves it south, to a lower latitude than the centre.
		app.play("tap 240 250; drag 240 250 240 550; wait 300");
		item("Speichern");
		app.play("wait 800; tap 240 727; wait 300");
		List<String> p = points(walk);
		assertEquals(4, p.size());
		assertTrue("moved below the centre", Float.parseFloat(p.get(3).split(" ")[0]) < center);
		menu("Edit Track");
		app.play("tap 300 300");
		item("Zurück");
		// Zurück drops the tap's edit, leaving the file and the opened track unchanged.
		assertEquals("Zurück", p, points(walk));
		assertEquals(4, TrackManager.getInstance().openedTrack.getPointCount());
		menu("Schließe Track");
		assertEquals(0, pixels(0x0000FF));
		menu("Track zeichnen");
		// Two taps draw a two-point track; Speichern writes it and shows the Info screen.
		app.play("tap 100 200; tap 300 250");
		item("Speichern");
		app.play("wait 800");
		assertEquals("Info", title());
		assertEquals(2, points(tracks()[0]).size());
	}

	@Test
	public void statisticsOverlayDialogStopAndReset() throws Exception {
		app = new AppDriver().start("sample");
		icon(TrackMapActivity.statIcon);
		assertTrue(gui().overlay.isActive());
		icon(trk);
		app.play(FIXES);
		String text = TrackManager.getInstance().getStatisticText();
		assertTrue(text, text.contains("Punkte: 3\n") && text.contains("Höhe: 500 - 530 m"));
		// Walks y down from 50 to the overlay's lower edge; the buttons sit half a button height
		// above it.
		int y = 0, size = Math.max(2 * GuiMaster.mediumPlainFont.getHeight(), 32);
		while (gui().overlay.isHit(10, y + 1) || y < 50)
			y++;
		String values = "tap 30 " + (y - size / 2), startStop = "tap " + (12 + size * 3 / 2) + " " + (y - size / 2);
		app.play("tap 100 60; " + values);
		assertEquals("Statistik-Werte", title());
		app.play("tap 240 727; " + startStop);
		assertFalse(TrackManager.getInstance().isRunning());
		app.play(startStop);
		assertEquals("Statistikwerte zurücksetzen", title());
		// Answering the reset question clears the values and starts a run.
		app.play("tap 120 727");
		assertTrue(TrackManager.getInstance().getStatisticText().contains("Punkte: 0"));
		assertTrue("the answer starts the run", TrackManager.getInstance().isRunning());
		icon(trk);
	}

	@Test
	public void overlayStartCountsFixesWithoutRecording() throws Exception {
		app = new AppDriver().start("sample");
		icon(TrackMapActivity.statIcon);
		app.play("tap 61 132; tap 61 132"); // the first tap closes the icon bar, the second starts
		icon(TrackMapActivity.posIcon);
		app.play(FIXES);
		String text = TrackManager.getInstance().getStatisticText();
		assertTrue(text, text.contains("Punkte: 3\n") && text.contains("Höhe: 500 - 530 m"));
	}

	@Test
	public void aNewStartAfterBeendenShowsNoOpenedTrack() throws Exception {
		app = new AppDriver().start("sample");
		Files.write(new File(app.data, "walk.trk").toPath(), "48.15 11.55 500\n48.17 11.60 510\n".getBytes());
		menu("Track öffnen");
		app.play("tap 240 198; tap 240 198; wait 800");
		menu("Beenden");
		app.stop();
		// Static state survives; the track opened before Beenden must not be drawn again.
		app = new AppDriver().start("sample"); // the same process
		assertEquals(0, pixels(0x0000FF));
		menu("Track öffnen");
		assertEquals("Track öffnen", title());
	}

	/**
	 * Map sets A and B north of it (tiles missing), C south of A (.bk tiles); during a
	 * recording each off-map fix opens its map, and the recording goes on with each fix once.
	 */
	@Test
	public void recordingGoesOnAcrossTwoMapSwitches() throws Exception {
		File dir = tmp.getRoot();
		// C lies south of A and has .bk tiles, so an off-map fix to the south must find and draw
		// it.
		Files.write(new File(dir, "c.map").toPath(), ("name=C\n[level]\nlevel=L\nwidth=512\nheight=512\nurl=c.bk/%x_%y.png\n"
				+ "north=48.11\nwest=11.50\nsouth=48.02\neast=11.635\n").getBytes());
		new File(dir, "c.bk").mkdir();
		Files.write(new File(dir, "c.bk/0.bk").toPath(), MapSetTest.archive(MapSetTest.tiles(1), 0, true));
		app = GpsTest.start(dir, "");
		GpsTest.pos(app, "tap");
		app.play("fix 48.15 11.56; wait 600");
		menu("Start Track");
		// 48.25 is off the current map, so the recording switches to B.
		app.play("fix 48.152 11.56; wait 600; fix 48.25 11.56; wait 1500");
		assertEquals("B", GpsTest.map().getCurrentMap().toString());
		app.play("fix 48.251 11.56; wait 600; fix 48.05 11.56; wait 1500");
		assertEquals("C", GpsTest.map().getCurrentMap().toString());
		assertEquals("C's tile drawn", Integer.toHexString(MapSetTest.color(1, 2)), Integer.toHexString(app.screen().getPixel(150, 400)));
		menu("Stop Track");
		app.play("wait 500");
		// The four fixes from 48.152 on, with none repeated across the switches.
		assertEquals("each fix once", 4, points(tracks()[0]).size());
		File log = new File(app.data, "error.log");
		assertFalse("a failed map search", log.exists() && new String(Files.readAllBytes(log.toPath())).contains("failed"));
	}

	/** A pinch and the level slot of the floating menu's bar change the level; the drawn track is saved. */
	@Test
	public void levelChangesWhileDrawing() throws Exception {
		app = new AppDriver().start("sample");
		menu("Track zeichnen");
		// The two taps add two points before the pinch picks the detail level.
		app.play("tap 100 200; tap 300 250; pinch 200 350 280 350 100 350 380 350; wait 1500");
		RouteObject set = (RouteObject) GpsTest.map().getCurrentMap();
		assertEquals("Detail", set.getLevelName());
		app.play("tap 200 500; tap 23 686; tap 90 692; tap 95 632; wait 1500"); // the level list, Overview
		assertEquals("Overview", set.getLevelName());
		app.play("tap 18 692");
		item("Speichern");
		app.play("wait 800; tap 240 727; wait 300");
		// The tap at 200 500 added the third point.
		assertEquals(3, points(tracks()[0]).size());
		menu("Schließe Track");
	}

	@Test
	public void aTrackOfShortStepsIsDrawn() throws Exception {
		app = new AppDriver().start("sample");
		String t = "";
		// Steps of 0.00005 degrees of latitude and 0.0002 of longitude.
		for (int i = 0; i < 60; i++) // about one pixel a step on the overview level
			t += (48.15 + i * 0.00005) + " " + (11.55 + i * 0.0002) + " 500\n";
		Files.write(new File(app.data, "walk.trk").toPath(), t.getBytes());
		menu("Track öffnen");
		app.play("tap 240 198; tap 240 198; wait 800");
		assertTrue("the short steps add up to strokes", pixels(0x0000FF) > 100);
	}

	static GpsFix fix(float lat, float alt, float speed) {
		// Fixed longitude, heading 0, with the given altitude and speed.
		return new GpsFix(new Position(lat, 11.5F, alt), 0F, speed, 8);
	}

	@Test
	public void statisticRunsAndTrackFiles() throws Exception {
		TrackManager t = new TrackManager();
		t.addFix(fix(48.15F, 500, 2));
		// The first fix starts a run but is not counted.
		assertTrue("no run", t.getStatisticText().contains("Punkte: 0"));
		assertFalse("no values: a run starts", t.canReset());
		assertTrue(t.isRunning());
		t.addFix(fix(48.15F, 500, 2));
		t.addFix(fix(48.16F, 480, 10));
		String s = t.getStatisticText();
		// 0.01 degrees of latitude is about 1.11 km; speed 10 is shown as 36.0 km/h, that is, read
		// as m/s.
		assertTrue(s, s.contains("Strecke: 1.11 km\nPunkte: 2\nMax. Geschw.: 36.0 km/h") && s.endsWith("Höhe: 480 - 500 m"));
		t.stop();
		t.addFix(fix(48.17F, 400, 2));
		// A paused run ignores further fixes.
		assertEquals("stop pauses", s, t.getStatisticText());
		assertTrue("values: the question", t.canReset());
		assertFalse(t.isRunning());
		// The second stop resets the values.
		t.stop();
		assertFalse("the reset clears", t.getStatisticText().contains("Höhe"));

		File f = File.createTempFile("bad", ".trk");
		Files.write(f.toPath(), "48.1 x\n".getBytes());
		// A line that does not parse makes load return null.
		assertNull(t.load(f));
	}
}
