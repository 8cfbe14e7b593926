/*
 * Builds small tile containers in a temporary folder and checks FileArchive.open's error paths.
 * writeBk lays out a .bk block set and writePk a .pk pack. Both index NAMES by the hash of the
 * lower-cased name in ascending order, as sorted() gives. read opens one entry, returns its bytes
 * and always closes the stream. The test mixes requests that fail with requests that must still
 * succeed afterwards, which shows that a failure leaves the archive free.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import fendelor.apps.navBrowser.MidpTestRunner;

/** Tile containers' error paths (MapSetTest reads their tiles through the app): .bk blocks (flags 1) and a .pk pack (flags 2). */
@RunWith(MidpTestRunner.class)
public class FileArchiveTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String[] NAMES = { "0_0.png", "1_0.png", "2_0.png", "0_1.png", "1_1.png", "2_1.png" };

	static byte[] data(String name) {
		// Each entry's content is "tile NAME " repeated as many times as the name is long, so
		// every entry differs. For example, "0_0.png" (7 characters) gives 7 × 13 = 91 bytes.
		return ("tile " + name + " ").repeat(name.length()).getBytes();
	}

	/** dir/0.bk: count, sorted (hash, offset, length<<8|block), then block 0 data; dir/1.bk: block 1 data. */
	File writeBk(String dir, int count) throws IOException {
		File d = tmp.newFolder(dir);
		ByteArrayOutputStream b0 = new ByteArrayOutputStream(), b1 = new ByteArrayOutputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream index = new DataOutputStream(bytes);
		// base is the index size: a 4-byte count plus 12 bytes per entry, so 4 + 72 = 76 for six
		// names. Block 0's data therefore starts at byte 76 of 0.bk, while block 1's offsets start
		// at 0 in 1.bk.
		int base = 4 + 12 * NAMES.length, i = 0;
		// The count is written as given, apart from the real entries. writeBk("bad", 1000)
		// therefore claims 1000 entries in a file that holds six, and reading it must throw an
		// IOException.
		index.writeInt(count);
		for (String n : sorted().values()) {
			// Entries alternate between block 0 and block 1 in hash order.
			ByteArrayOutputStream b = i++ % 2 == 0 ? b0 : b1;
			index.writeInt(n.toLowerCase().hashCode());
			index.writeInt(b.size() + (b == b0 ? base : 0));
			// The length is shifted left by 8 and the block number is put in the low byte. For
			// example, 91 << 8 | 1 = 23297.
			index.writeInt(data(n).length << 8 | (b == b0 ? 0 : 1));
			b.write(data(n));
		}
		b0.writeTo(index);
		Files.write(new File(d, "0.bk").toPath(), bytes.toByteArray());
		Files.write(new File(d, "1.bk").toPath(), b1.toByteArray());
		return d;
	}

	/** folder/a.pk with directories ".pk" and ".pk/12/7": header (count given), both tables, then the data. */
	String writePk(String folder, int count) throws IOException {
		String[] dirs = { ".pk", ".pk/12/7" };
		ByteArrayOutputStream data = new ByteArrayOutputStream(), pk = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(pk);
		int table = 4 + 12 * NAMES.length, dataStart = dirs.length * table;
		out.writeInt(count);
		// The header entries are ordered by the hash of the directory string, because TreeMap
		// sorts its keys. Each entry points at its own table after the count and the header.
		TreeMap<Integer, Integer> header = new TreeMap<>();
		for (int t = 0; t < dirs.length; t++)
			header.put(dirs[t].hashCode(), 4 + 8 * dirs.length + t * table);
		for (int hash : header.keySet()) {
			out.writeInt(hash);
			out.writeInt(header.get(hash));
		}
		for (String dir : dirs) {
			out.writeInt(NAMES.length);
			for (String n : sorted().values()) {
				out.writeInt(n.toLowerCase().hashCode());
				out.writeInt(dataStart + data.size());
				out.writeInt(data(dir + n).length);
				// The content includes the directory, so the same name differs between ".pk" and
				// ".pk/12/7". For example, 0_0.png in the root is data(".pk0_0.png").
				data.write(data(dir + n));
			}
		}
		data.writeTo(pk);
		File f = new File(tmp.newFolder(folder), "a.pk");
		Files.write(f.toPath(), pk.toByteArray());
		return "file://" + f.getPath();
	}

	static TreeMap<Integer, String> sorted() {
		TreeMap<Integer, String> sorted = new TreeMap<>();
		for (String n : NAMES)
			sorted.put(n.toLowerCase().hashCode(), n);
		return sorted;
	}

	/** The entry's bytes, or null for a stream with no source; the stream is closed. */
	static byte[] read(String path, int flags) {
		ArchiveEntryStream s = FileArchive.open(path, null, flags);
		try {
			return s.hasNoSource() ? null : s.readAll();
		} finally {
			s.close();
		}
	}

	/**
	 * Requests the archive cannot serve give no stream or one with no source (a missing tile then
	 * draws the placeholder); a bad container or request must not leave the archive busy (the next
	 * open would wait 16 s and fail).
	 */
	@Test
	public void errorPathsFreeTheArchive() throws Exception {
		String bk = "file://" + writeBk("set", NAMES.length).getPath() + "/";
		String bad = "file://" + writeBk("bad", 1000).getPath() + "/";
		// A count of 2 matches the two directories; 20000 does not.
		String pk = writePk("maps", 2), big = writePk("big", 20000);
		assertNull(FileArchive.open("0_0.png", null, 1));
		assertNull(read(bk + "9_9.png", 1));
		assertNull(read("file://" + tmp.getRoot() + "/none/0_0.png", 1));
		try {
			read(bad + "0_0.png", 1);
			fail("entry count over the file size");
		} catch (Exception e) {
			assertTrue(e instanceof IOException);
		}
		// the archive is free again: an entry of block 1 (1.bk) reads
		assertArrayEquals(data("0_1.png"), read(bk + "0_1.png", 1));
		assertNull(FileArchive.open(big + "/0_0.png", null, 2));
		// The second open must fail as quickly as the first, without waiting on a busy archive.
		assertNull(FileArchive.open(big + "/0_0.png", null, 2));
		// Each of these fails for a different reason: directory 12/8 is not in the header, 9_9 is
		// not in the table, and b.pk does not exist.
		assertNull(read(pk + "/12/8/0_0.png", 2));
		assertNull(read(pk + "/9_9.png", 2));
		assertNull(read("file://" + tmp.getRoot() + "/b.pk/0_0.png", 2));
		assertArrayEquals(data(".pk0_0.png"), read(pk + "/0_0.png", 2));
	}
}
