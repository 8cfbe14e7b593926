/*
 * Checks the start sequence on the real app. An AppDriver whose idle also records each new current
 * Displayable is used, then pixels of the logo screenshot and the map screen are compared against
 * bundled images, and finally the icon bar is checked before and after turning transparency off.
 */
package fendelor.apps.navBrowser;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import fendelor.gui.LogoCanvas;
import unnamed.GuiMaster;

/** The app starts with the logo screen, then shows the map screen. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartTest {

	/**
	 * The screens shown in turn: the logo, then the layer canvas with the sample map (its tiles are
	 * checked in MapSetTest), the status bar's version line (the app logo in its middle), the scale
	 * bar at the bottom; a tap in the top right corner brings up the icon bar.
	 */
	@Test
	public void logoThenMapScreen() throws Exception {
		final List<Object> shown = new ArrayList<>();
		final Bitmap[] logo = new Bitmap[1];
		// idle is overridden in 10 ms slices, so even the waits inside start record screen
		// changes.
		AppDriver app = new AppDriver() {
			@Override
			public void idle(long ms) throws InterruptedException {
				for (long t = 0; t < ms; t += 10) {
					super.idle(10);
					Object d = Display.getDisplay(NavBrowser.instance).getCurrent();
					// Only a change from the last recorded screen is added, so the list holds the
					// sequence, not one entry per slice.
					if (d != null && (shown.isEmpty() || shown.get(shown.size() - 1) != d)) {
						shown.add(d);
						// The logo screenshot is copied because the driver later redraws the same
						// reused bitmap.
						if (d instanceof LogoCanvas)
							logo[0] = screen().copy(Bitmap.Config.ARGB_8888, false);
					}
				}
			}
		};
		app.start("sample");
		assertTrue(shown.get(0) instanceof LogoCanvas);
		assertEquals(2, shown.size());
		assertSame(GuiMaster.getInstance().canvas, shown.get(1));
		Bitmap l = BitmapFactory.decodeStream(getClass().getResourceAsStream("/l_logo.png"));
		// Puts the logo's pixel (10, 40) at screen x 170, y 372, that is, with the logo's left
		// edge 80 left of the 240 centre.
		assertEquals(l.getPixel(10, 40), logo[0].getPixel(240 - 80 + 10, 372));
		assertEquals(0xFFFFFFFF, logo[0].getPixel(5, 5));

		Bitmap s = app.screen();
		// the version line is shown as the app logo in the middle of the status bar
		Bitmap v = BitmapFactory.decodeStream(getClass().getResourceAsStream("/apemap.png"));
		assertEquals(v.getPixel(6, 30), s.getPixel(240 - 20 + 6, 26));
		// the scale bar's segments at the bottom left, above the soft keys
		int bar = 0;
		// Counts pixels of the opaque highlight colour in the left half, rows 600 to 709.
		for (int y = 600; y < 710; y++)
			for (int x = 0; x < 240; x++)
				if (s.getPixel(x, y) == (0xFF000000 | GuiMaster.highlightColor))
					bar++;
		assertTrue("scale bar " + bar, bar > 50);
		// a tap in the top right corner shows the icon bar in place of the status bar; POS comes last
		app.play("tap 470 20");
		s = app.screen();
		Bitmap pos = BitmapFactory.decodeStream(getClass().getResourceAsStream("/pos.png"));
		// Column 6 of pos.png, with the icon's right edge 2 px from the 480 screen edge.
		int x = 480 - pos.getWidth() - 2 + 6;
		assertNotEquals(v.getPixel(6, 30), s.getPixel(240 - 20 + 6, 26));
		// its icons are translucent, opaque with the option "Transparenz" off
		assertNotEquals(pos.getPixel(6, 30), s.getPixel(x, 4 + 30));
		unnamed.OptionStore.getInstance().set("transparency", "false");
		// screen() redraws at once, so the changed option shows without a wait.
		assertEquals(pos.getPixel(6, 30), app.screen().getPixel(x, 4 + 30));
		app.stop();
	}
}
