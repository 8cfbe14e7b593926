/*
 * Copies the sample set into a temp folder and adds a second descriptor marked as 3D. It then taps
 * icon-bar icons and checks their on state and icon file, the canvas status, OrientationTracker's
 * state and rotation, GuiMaster.forcedLayout and the screen's brightness. The single test runs as
 * one sequence in which each step builds on the state the previous one left. stop resets the
 * static rotation so that a turned map does not carry over into later tests.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Rect;
import fendelor.apps.navBrowser.AppDriver;
import fendelor.apps.navBrowser.MidpTestRunner;

/** The icon bar's map modes: rotation (angle), 3D (static perspective layout), SENSOR and NACHT. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class MapModesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	AppDriver app;

	@After
	public void stop() {
		OrientationTracker.setRotation(0);
		app.stop();
	}

	/**
	 * Recursive copy; Files.copy fails on an existing target, so the target folder must be fresh.
	 */
	static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File f : from.listFiles())
				copy(f, new File(to, f.getName()));
		} else
			Files.copy(from.toPath(), to.toPath());
	}

	/** Taps the icon in the icon bar, opening the bar first (a tap at its top right end). */
	void tap(IconSpec icon) throws Exception {
		if (!((TrackMapActivity) MapLevels.canvas.uiHost).iconBar.isVisible())
			app.play("tap 470 20");
		// A hidden icon's hitArea means nothing, so the test stops here rather than tapping a
		// wrong place.
		assertTrue(icon.label, icon.visible);
		Rect r = icon.hitArea;
		app.play("tap " + (r.left + r.right) / 2 + " " + (r.top + r.bottom) / 2);
	}

	@Test
	public void iconsSwitchRotationSensorNightAnd3D() throws Exception {
		// a 3D map set (attribute 0x10) of the sample area, first in file order, and the flat one
		File data = tmp.newFolder("data");
		for (String f : new String[] { "demo.map", "l0", "l1" })
			copy(new File("sample", f), new File(data, f));
		String map = new String(Files.readAllBytes(Paths.get("sample/demo.map")), "UTF-8");
		// Depends on the sample text containing "name=Demo"; without it replace changes nothing
		// and opened("Demo 3D", …) runs out its wait.
		Files.write(new File(data, "a3d.map").toPath(), map.replace("name=Demo", "name=Demo 3D\nattributes=16").getBytes("UTF-8"));
		MapCanvas old = MapLevels.canvas;
		app = new AppDriver().start(data.getPath());
		MapCanvas canvas = opened("Demo 3D", old);
		// the 3D map shows SENSOR and NACHT instead of TRACK and STATISTIK
		assertFalse(TrackMapActivity.trackIcon.visible);
		assertTrue(TrackMapActivity.icon3D.isOn());
		IconSpec sensor = TrackMapActivity.sensorIcon, night = TrackMapActivity.binocularsIcon;
		tap(sensor);
		assertTrue(sensor.isOn());
		// getStatus(1) is 0 once SENSOR is on; the same value is checked again after night mode is
		// turned off.
		assertEquals(0, canvas.getStatus(1));
		// Daytime reference pixel for the night check below.
		int day = app.screen().getPixel(100, 300);
		tap(night);
		assertTrue(night.isOn());
		// night draws the map dark
		assertTrue(android.graphics.Color.green(app.screen().getPixel(100, 300)) < android.graphics.Color.green(day) / 2);
		tap(night);
		assertFalse(night.isOn());
		// night off returns to the light mode the SENSOR icon chose
		assertEquals(0, canvas.getStatus(1));

		// 3D off: the flat map set at the same place, not dimmed by a night it has no icon for
		tap(night);
		tap(TrackMapActivity.icon3D);
		// null as old accepts any ready canvas whose current route is named Demo.
		opened("Demo", null);
		assertTrue(android.graphics.Color.green(app.screen().getPixel(100, 300)) > 128);
		assertTrue(TrackMapActivity.trackIcon.visible);
		assertFalse(TrackMapActivity.icon3D.isOn());

		IconSpec angle = TrackMapActivity.angleIcon;
		tap(angle);
		// Each tap steps the state 1, 2, 0 and changes the icon file to match.
		assertEquals(1, OrientationTracker.state);
		assertEquals("angle_on.png", angle.getIcon());
		tap(angle);
		assertEquals(2, OrientationTracker.state);
		assertEquals("angle_alt.png", angle.getIcon());
		// the map stands turned by the heading; the third tap ends rotation and turns it north up
		OrientationTracker.setRotation(3);
		tap(angle);
		assertEquals(0, OrientationTracker.state);
		assertEquals(0, OrientationTracker.getRotation());
		assertEquals("angle.png", angle.getIcon());

		// no 3D renderer here: the 3D icon switches the static perspective layout
		tap(TrackMapActivity.icon3D);
		assertTrue(GuiMaster.forcedLayout);
		assertEquals("3d_on.png", TrackMapActivity.icon3D.getIcon());
		tap(TrackMapActivity.icon3D);
		assertFalse(GuiMaster.forcedLayout);
		assertEquals("3d.png", TrackMapActivity.icon3D.getIcon());
	}

	/** Waits until the map set of that name is open on a map canvas other than old. */
	MapCanvas opened(String name, MapCanvas old) throws Exception {
		// Waits at most about 10 s; String.valueOf turns a missing route into "null" rather than
		// throwing.
		for (int i = 0; i < 100 && (MapLevels.canvas == old || !MapLevels.canvas.isReady()
				|| !name.equals(String.valueOf(MapLevels.canvas.currentRoute))); i++)
			app.idle(100);
		assertEquals(name, String.valueOf(MapLevels.canvas.currentRoute));
		return MapLevels.canvas;
	}
}
