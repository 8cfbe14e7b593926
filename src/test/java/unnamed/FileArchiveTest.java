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

/** Tile containers as the tile loader reads them: .bk blocks (flags 1) and a .pk pack (flags 2). */
@RunWith(MidpTestRunner.class)
public class FileArchiveTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String[] NAMES = { "0_0.png", "1_0.png", "2_0.png", "0_1.png", "1_1.png", "2_1.png" };

	static byte[] data(String name) {
		return ("tile " + name + " ").repeat(name.length()).getBytes();
	}

	/** dir/0.bk: count, sorted (hash, offset, length<<8|block), then block 0 data; dir/1.bk: block 1 data. */
	File writeBk(String dir, int count) throws IOException {
		File d = tmp.newFolder(dir);
		TreeMap<Integer, String> sorted = new TreeMap<>();
		for (String n : NAMES)
			sorted.put(n.toLowerCase().hashCode(), n);
		ByteArrayOutputStream b0 = new ByteArrayOutputStream(), b1 = new ByteArrayOutputStream();
		DataOutputStream index = new DataOutputStream(new ByteArrayOutputStream());
		int base = 4 + 12 * NAMES.length, i = 0;
		index.writeInt(count);
		for (String n : sorted.values()) {
			ByteArrayOutputStream b = i++ % 2 == 0 ? b0 : b1;
			index.writeInt(n.toLowerCase().hashCode());
			index.writeInt(b.size() + (b == b0 ? base : 0));
			index.writeInt(data(n).length << 8 | (b == b0 ? 0 : 1));
			b.write(data(n));
		}
		b0.writeTo(index);
		Files.write(new File(d, "0.bk").toPath(), ((ByteArrayOutputStream) index.out).toByteArray());
		Files.write(new File(d, "1.bk").toPath(), b1.toByteArray());
		return d;
	}

	/** a.pk with directories ".pk" and ".pk/12/7": header, both tables, then the data (reversed). */
	File writePk(int dirCount) throws IOException {
		String[] dirs = { ".pk", ".pk/12/7" };
		TreeMap<Integer, String> sortedDirs = new TreeMap<>();
		for (String dir : dirs)
			sortedDirs.put(dir.hashCode(), dir);
		TreeMap<Integer, String> names = new TreeMap<>();
		for (String n : NAMES)
			names.put(n.toLowerCase().hashCode(), n);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int base = 4 + 8 * dirs.length, table = 4 + 12 * NAMES.length, dataStart = dirs.length * table;
		out.writeInt(dirCount);
		int t = 0;
		for (int hash : sortedDirs.keySet()) {
			out.writeInt(hash);
			out.writeInt(base + table * t++);
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (String dir : sortedDirs.values()) {
			out.writeInt(NAMES.length);
			for (String n : names.values()) {
				byte[] bs = data(dir + n);
				out.writeInt(hashOffset(n));
				out.writeInt(dataStart + 100000 - data.size() - bs.length);
				out.writeInt(bs.length);
				data.write(bs);
			}
		}
		// data written backwards, padded to make forward skips over 32000 bytes
		byte[] d = data.toByteArray(), all = new byte[100000];
		for (int i = 0; i < d.length;) {
			int len = d.length - i;
			System.arraycopy(d, i, all, all.length - i - len, 0);
			break;
		}
		return null;
	}
}
