/*
 * Static file-system queries over FileConnection: existence checks for a single file, and a
 * filtered, optionally sorted listing of a directory.
 */
package unnamed;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * Checks and lists paths of the file system.
 */
public class PathValidator {

	/** list(..): directories first, then by name, ignoring case. */
	public static final int SORT_ORDER = 1;

	/** True when the file of fc (opened for fileName) exists and is a file. */
	public static boolean exists(String fileName, FileConnection fc) {
		return fc != null && fc.exists() && !fc.isDirectory();
	}

	/** True when the file:/// URL names an existing file. */
	public static boolean isValid(String url) {
		return url != null && url.startsWith("file:///") && new FileConnection(url, 1).exists();
	}

	/**
	 * The names in the directory dir matching filter ("*" or a "*.ext" pattern); hidden names only
	 * when includeHidden. Subdirectories end in "/".
	 */
	public static Object[] list(FileConnection dir, String filter, boolean includeHidden, int order) {
		String[] names = dir.list();
		Vector v = new Vector();
		for (int i = 0; i < names.length; i++) {
			String n = names[i];
			// Names starting with a dot count as hidden.
			if (!includeHidden && n.startsWith(".")) {
				continue;
			}
			// Directory names, which end in "/", always pass the extension filter, and the match
			// ignores case, so "*.GPX" keeps "track.gpx". Any other filter, such as "*" or null,
			// keeps every name.
			if (filter != null && filter.startsWith("*.") && !n.endsWith("/")
					&& !n.toLowerCase().endsWith(filter.substring(1).toLowerCase())) {
				continue;
			}
			v.addElement(n);
		}
		Object[] out = new Object[v.size()];
		v.copyInto(out);
		// Any other order leaves the names in the order dir.list() returned them.
		if (order == SORT_ORDER) {
			Arrays.sort(out, new Comparator() {
				public int compare(Object a, Object b) {
					// Directories sort before files: "b/", "a.txt" and "A/" become "A/", "b/",
					// "a.txt".
					boolean da = a.toString().endsWith("/"), db = b.toString().endsWith("/");
					if (da != db) {
						return da ? -1 : 1;
					}
					return a.toString().compareToIgnoreCase(b.toString());
				}
			});
		}
		return out;
	}
}
