/*
 * Starts the app on the sample set, plays scripted touch and key input, and checks the resulting
 * anchor, zoom, level and scale-bar label. assertMapShown compares the live screen with tiles read
 * straight from the sample folder. start waits for a fresh, ready MapCanvas before each test. The
 * main test chains the rotation and zoom checks, so their order matters: each one starts from the
 * anchor, rotation and level that the step before it left behind.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import fendelor.apps.navBrowser.AppDriver;
import fendelor.apps.navBrowser.MidpTestRunner;

/** Moving and zooming the map of the sample map set (levels 0 Detail, 1 Overview) by touch and keys, also turned. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class MapCanvasTest {
	AppDriver app;
	MapCanvas map;

	@Before
	public void start() throws Exception {
		// MapLevels.canvas is static and may still hold the canvas of an earlier test, so the loop
		// waits until it differs from this one.
		MapCanvas old = MapLevels.canvas;
		app = new AppDriver().start("sample");
		// Waits at most 100 idles of 100 ms each; if it times out, map may be stale or unready and
		// the later assertions fail instead.
		for (int i = 0; i < 100 && (MapLevels.canvas == old || !MapLevels.canvas.isReady()); i++)
			app.idle(100);
		map = MapLevels.canvas;
	}

	@After
	public void stop() {
		app.stop();
	}

	int[] anchor() {
		return new int[] { map.mapView.getAnchorX(), map.mapView.getAnchorY() };
	}

	/** A drag slow enough not to fling: the finger rests before it lifts. */
	void slowDrag(int x1, int y1, int dx, int dy) throws Exception {
		// Example: slowDrag(240, 400, -100, -50) presses at 240,400, moves to 190,375 and then
		// 140,350, rests 200 ms and lifts there, so the speed is near zero at release.
		app.play("down " + x1 + " " + y1 + "; move " + (x1 + dx / 2) + " " + (y1 + dy / 2) + "; move " + (x1 + dx) + " "
				+ (y1 + dy) + "; wait 200; up " + (x1 + dx) + " " + (y1 + dy));
	}

	/**
	 * One cache slot per tile: 16 per level, enough for level 0's 4x4 tiles of 256 px. Being
	 * static, decoded tiles are kept across tests.
	 */
	static Bitmap[] tiles = new Bitmap[32];

	/** The pixel at (x, y) of the sample's level (0 Detail 1024 px, 1 Overview 512 px), or -1 off it. */
	static int mapPixel(int level, int x, int y) throws Exception {
		// 1024 >> level gives 1024 px for level 0 and 512 px for level 1.
		if (x < 0 || y < 0 || x >= 1024 >> level || y >= 1024 >> level)
			return -1;
		// Example: level 0, x 600, y 300 gives slot 0 + 2*4 + 1 = 9 and file sample/l0/2_1.png.
		int i = level * 16 + x / 256 * 4 + y / 256;
		if (tiles[i] == null)
			tiles[i] = BitmapFactory.decodeStream(new java.io.FileInputStream("sample/l" + level + "/" + x / 256 + "_" + y / 256 + ".png"));
		return tiles[i].getPixel(x % 256, y % 256);
	}

	/**
	 * The level shows where the anchor (the map pixel at the display centre 240, 355), the
	 * zoom and the rotation put it: each point of the map area but the reticle shows its map pixel
	 * (or a blend of those next to it), off the map the grey placeholder.
	 */
	void assertMapShown() throws Exception {
		Bitmap s = app.screen();
		int r = OrientationTracker.getRotation(), z = map.getZoom(), level = level(), a[] = anchor();
		// Samples every 5th pixel of the map area and skips the 60 px square around the centre,
		// where the reticle is drawn.
		for (int y = 50; y < 650; y += 5)
			for (int x = 5; x < 475; x += 5) {
				int dx = x - 240, dy = y - 355;
				if (Math.abs(dx) < 30 && Math.abs(dy) < 30)
					continue;
				// turned back: rotation 5 turns the map a quarter clockwise, 3 a half, 6 a quarter back
				int u = r == 5 ? dy : r == 3 ? -dx : r == 6 ? -dy : dx, v = r == 5 ? -dx : r == 3 ? -dy : r == 6 ? dx : dy;
				// floorDiv rounds toward minus infinity, so u = -3 at zoom 2 gives -2 and the
				// pixel left of the anchor maps to the map pixel left of it, not onto the anchor
				// itself.
				int mx = a[0] + Math.floorDiv(u, z), my = a[1] + Math.floorDiv(v, z), p = s.getPixel(x, y);
				boolean ok = true, off = false;
				int[] lo = { 255, 255, 255 }, hi = { 0, 0, 0 };
				// Gathers the per-channel minimum and maximum over the 3x3 neighbourhood; k % 3 -
				// 1 and k / 3 - 1 each run from -1 to 1.
				for (int k = 0; k < 9; k++) {
					int m = mapPixel(level, mx + k % 3 - 1, my + k / 3 - 1);
					off |= m == -1;
					for (int c = 0; c < 3 && m != -1; c++) {
						// Shifts of 0, 8 and 16 pick the blue, green and red bytes of the ARGB
						// value.
						lo[c] = Math.min(lo[c], m >> 8 * c & 0xFF);
						hi[c] = Math.max(hi[c], m >> 8 * c & 0xFF);
					}
				}
				for (int c = 0; c < 3; c++) // a zoomed map is drawn filtered: between its neighbours
					ok &= (p >> 8 * c & 0xFF) >= lo[c] && (p >> 8 * c & 0xFF) <= hi[c];
				int grey = p & 0xFF;
				// If any neighbour lies off the map, a neutral grey from B0 to DD is also
				// accepted, which covers the placeholder along the map edge.
				ok |= off && p == (0xFF000000 | grey * 0x010101) && grey >= 0xB0 && grey <= 0xDD;
				assertTrue("level " + level + " rotation " + r + " zoom " + z + " at " + x + "," + y + ": " + Integer.toHexString(p), ok);
			}
	}

	int level() {
		return ((RouteObject) map.currentRoute).getIndex();
	}

	@Test
	public void moveAndZoomByTouchAndKeys() throws Exception {
		// The sample opens on its overview level.
		assertEquals(1, level());
		int[] a = anchor();
		slowDrag(240, 400, -100, -50);
		// The anchor moves against the finger: a drag of -100,-50 gives +100,+50.
		assertArrayEquals(new int[] { a[0] + 100, a[1] + 50 }, anchor());
		assertMapShown();
		// the next press starts a new drag where it is pressed
		slowDrag(300, 300, 40, 60);
		// The second drag of +40,+60 then gives a+100-40 and a+50-60.
		assertArrayEquals(new int[] { a[0] + 60, a[1] - 10 }, anchor());

		// a fast drag downwards: the map glides on after the finger lifts
		app.play("drag 240 300 240 420 4; wait 1000");
		// The finger alone moves the anchor 120 up from a-10, so the glide must add more than 20
		// on top of that.
		assertTrue("fling " + anchor()[1], anchor()[1] < a[1] - 10 - 120 - 20);
		assertEquals(a[0] + 60, anchor()[0]);

		// each quick key press goes farther: 2, 4, 6 map pixels
		int x = anchor()[0];
		for (int step = 2; step <= 6; step += 2) {
			app.play("key DPAD_RIGHT");
			// x accumulates 2, then 6, then 12 map pixels past the start.
			assertEquals(x += step, anchor()[0]);
		}
		// holding the screen's left third repeats the left key, faster and faster
		app.play("hold 20 356 1300");
		assertTrue("hold " + (x - anchor()[0]), x - anchor()[0] > 150);

		rotatedMapPansTheWayTheFingerAndKeysGo();
		// Back to north up, so the taps that follow hit the scale bar and menu at their unturned
		// places.
		OrientationTracker.setRotation(0);
		// a key ends following, so the next release ends a drag: here a drag, not the tap below
		slowDrag(250, 300, -50, 50);
		tapScaleBarAndPinchZoomWithinAndAcrossLevels();
	}

	/** How far the anchor moved since a, turned into screen pixels as the map is drawn. */
	int[] onScreen(int[] a) {
		// Puts the anchor's displacement around the display centre, turns it as the map is drawn,
		// then subtracts the centre again.
		int[] p = { DisplaySettings.centerX + anchor()[0] - a[0], DisplaySettings.centerY + anchor()[1] - a[1] };
		map.mapView.rotatePoint(p);
		return new int[] { p[0] - DisplaySettings.centerX, p[1] - DisplaySettings.centerY };
	}

	void rotatedMapPansTheWayTheFingerAndKeysGo() throws Exception {
		for (int rotation : new int[] { 3, 5, 6 }) {
			OrientationTracker.setRotation(rotation);
			int[] a = anchor();
			// the map follows the finger on the turned screen: the centre moves against it; tiles
			// and placeholders show where the turn puts them
			slowDrag(200, 300, 60, 40);
			// Whatever the rotation, the drawn map follows the finger's +60,+40, so the old anchor
			// shows up at -60,-40.
			assertArrayEquals("rotation " + rotation, new int[] { -60, -40 }, onScreen(a));
			assertMapShown();
			// up shows what lies above on the screen
			a = anchor();
			// The pause keeps this press out of the quick-press run, so it moves a single step of
			// 2.
			app.play("wait 1100; key DPAD_UP");
			assertArrayEquals("rotation " + rotation, new int[] { 0, -2 }, onScreen(a));
		}
	}

	void tapScaleBarAndPinchZoomWithinAndAcrossLevels() throws Exception {
		ScaleBar bar = ((TrackMapActivity) map.uiHost).scaleBar;
		// The label is private, so it is read by reflection (see label).
		assertEquals("3km", label(bar));
		// a tap opens the more detailed level, the next doubles the zoom of that map
		app.play("tap 240 300; wait 1500");
		assertEquals(0, level());
		assertEquals(1, map.getZoom());
		assertEquals("1km", label(bar));
		app.play("tap 240 300; wait 1500");
		assertEquals(2, map.getZoom());
		assertEquals("500m", label(bar));
		// the scale bar's left zone zooms in up to 4, its right zone out and back to the overview; the
		// zoomed picture turns with the map about the display centre
		OrientationTracker.setRotation(5);
		// Two taps from zoom 2 end at 4, the top of the left zone.
		app.play("tap 80 700; wait 500; tap 80 700; wait 500");
		assertEquals(4, map.getZoom());
		assertMapShown();
		OrientationTracker.setRotation(0);
		// Two taps in the right zone bring zoom 4 down to 1 on the detail level; the third one
		// below leaves for the overview.
		app.play("tap 180 700; wait 500; tap 180 700; wait 500");
		assertEquals(1, map.getZoom());
		assertEquals(0, level());
		app.play("tap 180 700; wait 1500");
		assertEquals(1, level());
		assertEquals("3km", label(bar));
		// fingers apart pick the detailed level, together the overview
		app.play("pinch 200 350 280 350 100 350 380 350; wait 1500");
		assertEquals(0, level());
		app.play("pinch 100 350 380 350 200 350 280 350; wait 1500");
		assertEquals(1, level());
		// the menu's level slot lists Overview above Detail; choosing Detail opens it
		app.play("tap 17 690; wait 500; tap 90 690; wait 500; tap 95 658; wait 2000");
		assertEquals(0, level());
	}

	static String label(ScaleBar bar) throws Exception {
		// Breaks with NoSuchFieldException if ScaleBar's private field is renamed.
		java.lang.reflect.Field f = ScaleBar.class.getDeclaredField("label");
		f.setAccessible(true);
		return (String) f.get(bar);
	}
}
