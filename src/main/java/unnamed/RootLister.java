/*
 * Builds the roots from the internal and external files folders of the current Display's activity.
 * Without a Display or an activity the enumeration is empty.
 */
package unnamed;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import android.app.Activity;

import javax.microedition.lcdui.Display;

/**
 * The roots of the file system the app may browse: its data folders. Each name is a path without
 * the leading "/" and with a trailing "/", so "file:///" + name is its URL.
 */
public class RootLister {

	public static Enumeration listRoots() {
		Vector roots = new Vector();
		Display d = Display.getInstance();
		Activity a = d != null ? d.getActivity() : null;
		if (a != null) {
			add(roots, a.getFilesDir());
			add(roots, a.getExternalFilesDir(null));
		}
		return roots.elements();
	}

	private static void add(Vector roots, File f) {
		// Folders that are null or not directories are skipped.
		if (f != null && f.isDirectory()) {
			String p = f.getAbsolutePath();
			// An absolute path such as "/data/files" becomes "data/files/".
			roots.addElement(p.substring(1) + "/");
		}
	}
}
