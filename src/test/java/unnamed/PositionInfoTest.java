/*
 * Starts the app with the GpsTest helpers (start, pos, map, shown, line1, assertAt). It checks the
 * text of the status bar's Positionsinfos dialog, the map's lock on the fix, the EventSource link
 * state, and the fire key's coordinate line drawn as white text.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GpsTest.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Color;

import fendelor.apps.navBrowser.AppDriver;
import fendelor.apps.navBrowser.MidpTestRunner;

/** A tap on the status bar shows "Positionsinfos:", a second one within 1.5 s follows GPS again; fire shows the coordinates. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class PositionInfoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void statusBarTapShowsThePositionAndASecondTapFollowsAgain() throws Exception {
		AppDriver app = start(tmp.getRoot(), "");
		// the map centre
		app.play("tap 15 15");
		// The centre N 48.155 E 11.5675 shown in minutes: 0.155 * 60 = 09.300', 0.5675 * 60 =
		// 34.050'.
		assertEquals("Positionsinfos: Breite: N 48°09.300'\nLänge: E 11°34.050'\nHöhe: 0 m", shown());
		// Ok: the map; the tap was no hold, the link stays off
		app.play("tap 240 727; wait 1000");
		assertNull(shown());
		assertFalse(EventSource.instance.isConnected());

		// following, then the map is dragged away: the map centre with the satellites
		pos(app, "tap");
		// The drag after the fix unlocks the map, so the dialog shows the map centre rather than
		// the fix.
		app.play("fix 48.15 11.56 520 7; wait 500; drag 240 400 300 450");
		assertFalse(map().isLocked());
		app.play("tap 15 15");
		assertTrue(shown(), shown().endsWith("\nSatelliten 7"));
		// The fix's altitude is left out because the position shown is not the fix.
		assertFalse(shown().contains("Höhe: 520 m"));
		// Ok and a second tap within 1.5 s: the map follows the fix again
		app.play("tap 240 727; tap 15 15");
		assertTrue(map().isLocked());
		assertAt(48.15, 11.56);
		// while following, a tap shows the fix
		app.play("tap 15 15");
		// The fix in minutes: 0.15 * 60 = 09.000', 0.56 * 60 = 33.600'.
		assertEquals("Positionsinfos: Breite: N 48°09.000'\nLänge: E 11°33.600'\nHöhe: 520 m\nSatelliten 7", shown());
		app.play("tap 240 727; wait 1000");
		assertTrue(EventSource.instance.isConnected());
		app.stop();
	}

	@Test
	public void fireKeyTogglesTheCoordinateLine() throws Exception {
		AppDriver app = start(tmp.getRoot(), "");
		app.play("key DPAD_CENTER");
		assertEquals("N 48.15500 E 11.56750", line1());
		// white text in the dark box under the title line
		Bitmap b = app.screen();
		int white = 0;
		// Counts white pixels in a 140x16 box; more than 30 means text was drawn.
		for (int x = 10; x < 150; x++)
			for (int y = 32; y < 48; y++)
				white += b.getPixel(x, y) == Color.WHITE ? 1 : 0;
		assertTrue("text drawn: " + white, white > 30);
		app.play("key DPAD_CENTER");
		assertNull(line1());
		app.stop();
	}
}
