/*
 * Tests GPS following on the map screen. start writes two stacked map sets, A from 48.11 to 48.20
 * and B from 48.20 to 48.29, plus a settings file. It also destroys any app left over from an
 * earlier test before starting a new one. pos taps or holds the POS icon, and the scripted "fix"
 * and "nofix" steps feed positions. The checks read the map's position, the satellite text,
 * OrientationTracker's rotation and, through reflection, the status bar's private lines array.
 * shown returns the current message form as its title plus its text.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fendelor.apps.navBrowser.AppDriver;
import fendelor.apps.navBrowser.MidpTestRunner;
import fendelor.apps.navBrowser.NavBrowser;

/** The POS icon connects and the map follows the fixes; off-map fixes, fix lost, GPS stopped; the hold toggles the link. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class GpsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Two map sets (tiles missing), A and north of it B; a new app (not the one of an earlier test). */
	static AppDriver start(File dir, String settings) throws Exception {
		map(dir, "a.map", "A", "48.20", "48.11");
		map(dir, "b.map", "B", "48.29", "48.20");
		Files.write(new File(dir, "settings.txt").toPath(), settings.getBytes("UTF-8"));
		// NavBrowser.instance is static, so without this the new driver would meet the previous
		// test's app.
		if (NavBrowser.instance != null) {
			NavBrowser.instance.destroyApp(true);
			NavBrowser.instance = null;
		}
		return new AppDriver().start(dir.getPath());
	}

	static void map(File dir, String file, String name, String north, String south) throws Exception {
		Files.write(new File(dir, file).toPath(), ("name=" + name + "\n[level]\nlevel=L\nscale=10000\nwidth=1024\n"
				+ "height=1024\nurl=l0/%x_%y.png\nnorth=" + north + "\nwest=11.50\nsouth=" + south + "\neast=11.635\n").getBytes("UTF-8"));
	}

	/** Taps POS, the last icon of the icon bar, showing the bar first. */
	static void pos(AppDriver app, String how) throws Exception {
		if (!NavBrowser.instance.gui.iconBar.isVisible())
			app.play("tap 470 20");
		// A hold step takes the extra argument 900; a tap takes none.
		app.play(how + " 457 23" + (how.equals("hold") ? " 900" : ""));
	}

	static MapCanvas map() {
		return NavBrowser.instance.map;
	}

	static String line1() throws Exception {
		java.lang.reflect.Field f = InfoPane.class.getDeclaredField("lines");
		f.setAccessible(true);
		// lines is a String[][]. This takes the first string of row 1, or null when that row is
		// empty.
		String[] l = ((String[][]) f.get(NavBrowser.instance.gui.statusBar))[1];
		return l == null ? null : l[0];
	}

	static void assertAt(double lat, double lon) {
		Position p = map().getPosition();
		// A tolerance of 1e-3 degrees on each axis.
		assertEquals(lat, p.lat, 1e-3);
		assertEquals(lon, p.lon, 1e-3);
	}

	@Test
	public void posIconConnectsAndTheMapFollowsTheFixes() throws Exception {
		AppDriver app = start(tmp.getRoot(), "map\\ rotation=2\n");
		assertEquals("A", map().getCurrentMap().toString());
		pos(app, "tap");
		assertTrue(EventSource.instance.isConnected());
		// A second tap while connecting drops the link, and the third tap connects again.
		pos(app, "tap");
		assertFalse("POS off while connecting stops the link", EventSource.instance.isConnected());
		pos(app, "tap");
		app.play("fix 48.15 11.56 520 7; wait 500");
		assertTrue("reticle shown", map().gpsLayer.isVisible());
		assertAt(48.15, 11.56);
		// The last argument of the fix, 7, appears as the satellite text.
		assertEquals("7", NavBrowser.instance.gui.statusBar.getSatellite().getSatelliteText());
		// driving east turns the map so that east is up (map rotation: all four directions)
		for (int i = 1; i <= 10; i++)
			app.play("fix 48.15 " + (11.56 + i * 0.001) + " 520 7; wait 500");
		assertAt(48.15, 11.57);
		assertEquals(6, OrientationTracker.getRotation());
		assertEquals("O", OrientationTracker.getLabel(0));

		// a fix off the map opens the map that holds it, which then follows
		app.play("fix 48.25 11.56 520 7; wait 1000");
		assertEquals("B", map().getCurrentMap().toString());
		app.play("fix 48.25 11.57 520 7; wait 500");
		assertAt(48.25, 11.57);
		assertNull(line1());
		// off every map: the warning (once the loading line of B is gone), the map stays
		app.play("wait 3000; fix 47.0 11.0 520 7; wait 1000");
		assertEquals("GPS Position außerhalb der Karte!", line1());
		assertEquals("B", map().getCurrentMap().toString());

		// fix lost: the status bar searches for satellites; GPS stopped: no reticle, north up
		app.play("fix 48.25 11.58 520 7; wait 500; nofix");
		assertNull(NavBrowser.instance.gui.statusBar.getSatellite());
		assertFalse(map().isPositionOnMap());
		// The link is dropped directly, and 300 ms of idle time lets the app react to it.
		EventSource.instance.disconnect();
		app.idle(300);
		assertFalse(map().gpsLayer.isVisible());
		assertEquals(0, OrientationTracker.getRotation());
		app.stop();
	}

	static String shown() {
		DialogButton d = GuiMaster.getDisplay().getCurrent();
		return d instanceof Form ? d.getTitle() + " " + ((StringItem) ((Form) d).get(0)).getText() : null;
	}

	@Test
	public void holdTogglesTheLink() throws Exception {
		AppDriver app = start(tmp.getRoot(), "");
		// The link's starting state is read rather than assumed. Each hold flips it and shows EIN
		// or AUS to match.
		boolean on = EventSource.instance.isConnected();
		pos(app, "hold");
		assertEquals("GPS-Verbindung " + (on ? "AUS" : "EIN"), shown());
		assertEquals(!on, EventSource.instance.isConnected());
		// Dismisses the message before the second hold.
		app.play("tap 240 727");
		pos(app, "hold");
		assertEquals("GPS-Verbindung " + (on ? "EIN" : "AUS"), shown());
		assertEquals(on, EventSource.instance.isConnected());
		app.stop();
	}
}
