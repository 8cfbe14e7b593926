/*
 * Builds map sets in a temp folder from descriptors and solid-colour PNG tiles, stored as plain
 * files, as .bk block archives and as a .pk pack. It starts the app on them and checks by screen
 * pixel that each tile is drawn in its place. It also checks the projection round trip, the error
 * raised for an invalid descriptor, switching sets through the Karte slot, and TileLoader after a
 * cancel. color, tiles and archive are also used by TrackTest.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;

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

/**
 * Map sets whose tiles are plain files, .bk blocks or a .pk pack open and draw; the projection;
 * the Karte slot opens another set, a single sheet as a set of one level.
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class MapSetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Tile i (col i % 2, row i / 2) of a set: one colour per set and tile. */
	static int color(int set, int i) {
		// Example: set 1, tile 2 gives red 0x80, green 0x90, blue 0x80, that is 0xFF809080.
		return 0xFF000000 | (0x40 + 0x40 * set) << 16 | (0x30 + 0x30 * i) << 8 | 0x80;
	}

	static byte[] png(int color) {
		Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the drawn pixel can be compared with color by plain equality.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A set of one 512x512 level of 2x2 tiles named "%x_%y.png" under the url's folder. */
	static void descriptor(File data, String name, String url) throws Exception {
		// The four corner lines bound the projection that the test checks later.
		Files.write(new File(data, name + ".map").toPath(), ("name=" + name + "\n[level]\nlevel=L1\nwidth=512\nheight=512\nurl="
				+ url + "%x_%y.png\nnorth=48.2\nwest=11.5\nsouth=48.1\neast=11.6\n").getBytes());
	}

	/** The tiles of a set by the hash of their lower-cased name, as the archive tables are sorted. */
	static TreeMap<Integer, byte[]> tiles(int set) {
		TreeMap<Integer, byte[]> t = new TreeMap<>();
		for (int i = 0; i < 4; i++)
			t.put((i % 2 + "_" + i / 2 + ".png").hashCode(), png(color(set, i)));
		return t;
	}

	/** Entry table: count, then hash, offset (from base), length (packed with block 0 for .bk). */
	static byte[] archive(TreeMap<Integer, byte[]> tiles, int base, boolean bk) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(tiles.size());
		// Tile data starts after the 4-byte count and 12 bytes per entry: with 4 tiles and base 0,
		// at offset 52.
		int offset = base + 4 + 12 * tiles.size();
		for (int hash : tiles.keySet()) {
			out.writeInt(hash);
			// A .bk entry gives the absolute file offset; a pack entry gives the offset relative
			// to base.
			out.writeInt(bk ? offset : offset - base);
			out.writeInt(bk ? tiles.get(hash).length << 8 : tiles.get(hash).length);
			offset += tiles.get(hash).length;
		}
		for (byte[] b : tiles.values())
			out.write(b);
		return bytes.toByteArray();
	}

	void check(AppDriver app, int set, int... missing) {
		Bitmap s = app.screen();
		// 512 px map centred on the 480x710 canvas: tile 0,0 at (-16, 99)
		for (int i = 0; i < 4; i++)
			assertEquals("set " + set + " tile " + i, Integer.toHexString(java.util.Arrays.binarySearch(missing, i) >= 0 ? 0xFFDDDDDD : color(set, i)),
					Integer.toHexString(s.getPixel(100 + 260 * (i % 2), 200 + 260 * (i / 2))));
	}

	/**
	 * Plain files with tile 0_1 not an image and 1_1 missing (the checkered placeholder draws for
	 * both), a .bk set and a
	 * .pk pack: each opens and its tiles draw in place.
	 */
	@Test
	public void tilesDrawFromFilesBlocksAndPack() throws Exception {
		File data = tmp.newFolder("data");
		descriptor(data, "a", "a/");
		new File(data, "a").mkdir();
		for (int i = 0; i < 3; i++)
			Files.write(new File(data, "a/" + i % 2 + "_" + i / 2 + ".png").toPath(), i == 2 ? "no png".getBytes() : png(color(0, i)));
		descriptor(data, "b", "b.bk/");
		new File(data, "b.bk").mkdir();
		Files.write(new File(data, "b.bk/0.bk").toPath(), archive(tiles(1), 0, true));
		descriptor(data, "c", "c.pk/t/");
		ByteArrayOutputStream pk = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(pk);
		// Pack header: one entry, the hash of ".pk/t", and offset 12 (three ints), where the tile
		// archive begins.
		out.writeInt(1);
		out.writeInt(".pk/t".hashCode());
		out.writeInt(12);
		out.write(archive(tiles(2), 12, false));
		Files.write(new File(data, "c.pk").toPath(), pk.toByteArray());

		AppDriver app = new AppDriver().start(data.getPath());
		check(app, 0, 2, 3);
		// Expects the sets a, b and c in that order.
		MapObject[] maps = RouteObject.findByType(3);
		for (int set = 1; set < 3; set++) {
			assertTrue(NavBrowser.instance.map.loadMap(maps[set], null, false));
			app.idle(1000);
			check(app, set);
		}
		// the projection: a position goes to the pixel the corners give, and back
		TapEvent a = maps[0].getMapData();
		int[] px = a.toPixel(new Position(48.125f, 11.525f, 0f));
		// 48.125 lies three quarters of the way from north 48.2 to south 48.1, giving 384 of 512
		// px; 11.525 lies a quarter of the way from 11.5 to 11.6, giving 128.
		assertEquals(128, px[0], 1.0);
		assertEquals(384, px[1], 1.0);
		Position back = a.toPosition(px[0], px[1]);
		assertEquals(48.125, back.lat, 3e-4);
		assertEquals(11.525, back.lon, 3e-4);
		// a descriptor without tile template is refused with validate's message
		File bad = new File(data, "d.map");
		// This descriptor has no url line.
		Files.write(bad.toPath(), "name=d\n[level]\nwidth=512\nheight=512\n".getBytes());
		StringBuffer msg = new StringBuffer();
		MapObject d = RouteObject.read(bad, "file://" + data + "/");
		// validate reports the problem in msg; loadMap must throw with exactly that text.
		assertEquals(1, d.validate(msg));
		try {
			NavBrowser.instance.map.loadMap(d, null, false);
			fail();
		} catch (Exception e) {
			assertEquals(msg.toString(), e.getMessage());
		}
		app.stop();
	}

	/** The Karte slot lists the sets; choosing the single sheet opens it with its own scale bar. */
	@Test
	public void karteSlotOpensASingleSheet() throws Exception {
		File data = tmp.newFolder("data");
		String demo = new String(Files.readAllBytes(Paths.get("sample/demo.map")), "UTF-8");
		Files.write(new File(data, "a.map").toPath(), demo.getBytes("UTF-8"));
		// sample's detail level as a descriptor without [level] sections
		Files.write(new File(data, "b.map").toPath(), ("name=Blatt\n"
				+ demo.substring(demo.indexOf("scale="), demo.lastIndexOf("[level]"))).getBytes("UTF-8"));
		AppDriver app = new AppDriver().start(data.getPath());
		TrackMapActivity gui = NavBrowser.instance.gui;
		// The sample's overview scale before switching.
		assertEquals("3km", MapCanvasTest.label(gui.scaleBar));
		app.play("tap 23 686; tap 54 692");
		MenuNode maps = gui.getMenuController().getItem(1).getNode();
		assertEquals("Blatt", maps.getItem(1).text);
		int top = 0;
		// Scans down at x 40 to find the top edge of the open node.
		while (!maps.contains(40, top))
			top++;
		// Three quarters of the node's height falls in the second of its two rows, Blatt.
		app.play("tap 40 " + (top + maps.getHeight() * 3 / 4) + "; wait 2000");
		assertEquals("Blatt", NavBrowser.instance.map.getCurrentMap().toString());
		assertEquals("1km", MapCanvasTest.label(gui.scaleBar));
		app.stop();
	}

	/** A cancel between two loads (a map switch) does not drop the next load of tiles from blocks. */
	@Test
	public void loadAfterACancelBetweenLoads() throws Exception {
		File data = tmp.newFolder("data");
		descriptor(data, "b", "b.bk/");
		new File(data, "b.bk").mkdir();
		Files.write(new File(data, "b.bk/0.bk").toPath(), archive(tiles(1), 0, true));
		TileLoader loader = new TileLoader((RouteObject) RouteObject.read(new File(data, "b.map"), "file://" + data + "/"));
		// Cancelling before the first request must not make the loader drop this request.
		loader.cancel();
		loader.request(256, 256, 0);
		Tile t = loader.take();
		// Polls about 2 s for the decoded image.
		for (int i = 0; i < 100 && t.image == null; i++, t = loader.take())
			Thread.sleep(20);
		assertNotNull(t.image);
	}
}
