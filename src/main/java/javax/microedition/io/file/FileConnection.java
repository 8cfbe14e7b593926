package javax.microedition.io.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file or directory named by a file:/// URL (file:///a/b is the path /a/b); directories have
 * URLs ending in "/". Mode 1 reads, 2 writes, 3 both; 4 reads a container sequentially.
 */
public class FileConnection {

	private final String url;
	private final File file;
	private final int mode;
	private InputStream in;

	public FileConnection(String url, int mode) {
		this.url = url;
		this.mode = mode;
		String p = url.startsWith("file://") ? url.substring("file://".length()) : url;
		this.file = new File(p);
	}

	public boolean exists() {
		return file.exists();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	/** The name; a directory's ends in "/". */
	public String getName() {
		return file.isDirectory() ? file.getName() + "/" : file.getName();
	}

	/** The URL; a directory's ends in "/". */
	public String getURL() {
		if (file.isDirectory() && !url.endsWith("/")) {
			return url + "/";
		}
		return url;
	}

	public long fileSize() {
		return file.length();
	}

	/** Opens the file for reading (unbuffered, no mark). */
	public DataInputStream openDataInputStream() throws IOException {
		in = new DataInputStream(new FileInputStream(file));
		return (DataInputStream) in;
	}

	/** openDataInputStream without a checked exception; a missing file gives an IllegalStateException. */
	public InputStream openInputStream() {
		try {
			return openDataInputStream();
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public OutputStream openOutputStream() throws IOException {
		// Read modes fail before the file is touched; any other mode opens the file for writing
		// and replaces its contents.
		if (mode == 1 || mode == 4) {
			throw new IOException("read only: " + url);
		}
		return new DataOutputStream(new FileOutputStream(file));
	}

	/** The names in this directory; subdirectories end in "/". */
	public String[] list() {
		File[] fs = file.listFiles();
		// listFiles returns null for a non-directory or on an I/O error, and both give an empty
		// list.
		if (fs == null) {
			return new String[0];
		}
		String[] names = new String[fs.length];
		for (int i = 0; i < fs.length; i++) {
			names[i] = fs[i].isDirectory() ? fs[i].getName() + "/" : fs[i].getName();
		}
		return names;
	}

	public void mkdir() throws IOException {
		if (!file.mkdir()) {
			throw new IOException("mkdir failed: " + url);
		}
	}

	public void delete() throws IOException {
		if (!file.delete()) {
			throw new IOException("delete failed: " + url);
		}
	}

	/** Renames within the same directory; fails when another file has newName. */
	public void rename(String newName) throws IOException {
		File to = new File(file.getParentFile(), newName);
		// Renaming to the same name succeeds without doing anything; an existing target or a
		// failed renameTo throws.
		if (!to.equals(file) && (to.exists() || !file.renameTo(to))) {
			throw new IOException("rename failed: " + url);
		}
	}

	public void close() {
		// Clearing in makes a second close harmless.
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// nothing more to do
			}
			in = null;
		}
	}
}
