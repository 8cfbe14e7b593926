package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import fendelor.apps.navBrowser.AppDriver;
import fendelor.apps.navBrowser.MidpTestRunner;

/** The turned map: tiles where the turn puts them, the placeholder off the map, also zoomed. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class MapRotationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00;

	@Test
	public void turnedMapShowsTilesWhereTheTurnPutsThem() throws Exception {
		// one sheet of 2x2 plain tiles: 0,0 red, 1,0 green, 0,1 blue, 1,1 yellow
		File dir = tmp.newFolder("data");
		Files.write(new File(dir, "c.map").toPath(), ("name=C\n[level]\nlevel=A\nscale=10000\nwidth=512\nheight=512\nurl=%x_%y.png\n"
				+ "north=48.2\nwest=11.5\nsouth=48.11\neast=11.635\n").getBytes());
		int[] colour = { RED, GREEN, BLUE, YELLOW };
		for (int i = 0; i < 4; i++) {
			Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
			b.eraseColor(0xFF000000 | colour[i]);
			try (FileOutputStream out = new FileOutputStream(new File(dir, i % 2 + "_" + i / 2 + ".png"))) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		AppDriver app = new AppDriver().start(dir.getPath());
		try {
			// turned a quarter clockwise: blue up left, red up right, green down right, yellow down left
			OrientationTracker.setRotation(5);
			app.play("down 200 300; move 230 320; move 260 340; wait 200; up 260 340; wait 500");
			// the map followed the finger by (60, 40): the tile corners meet at (300, 395)
			assertColours(app, 300, 395, 70, BLUE, RED, GREEN, YELLOW);
			// off the map (it starts 44 px right and 139 px down) the placeholder shows, no old pixels
			Bitmap s = app.screen();
			assertEquals("dddddd", Integer.toHexString(s.getPixel(30, 300) & 0xFFFFFF));
			assertEquals("dddddd", Integer.toHexString(s.getPixel(200, 125) & 0xFFFFFF));
			// zoomed in by the scale bar the map turns about the display centre (240, 355)
			app.play("tap 80 700; wait 1500");
			assertEquals(2, MapLevels.canvas.getZoom());
			assertColours(app, 360, 435, 30, BLUE, RED, GREEN, YELLOW);
		} finally {
			OrientationTracker.setRotation(0);
			app.stop();
		}
	}

	/** Colours up left, up right, down right and down left of the point (x, y), d px away. */
	static void assertColours(AppDriver app, int x, int y, int d, int... c) {
		Bitmap s = app.screen();
		int[] got = { s.getPixel(x - d, y - d), s.getPixel(x + d, y - d), s.getPixel(x + d, y + d),
				s.getPixel(x - d, y + d) };
		for (int i = 0; i < 4; i++)
			assertEquals("corner " + i, Integer.toHexString(c[i]), Integer.toHexString(got[i] & 0xFFFFFF));
	}
}
