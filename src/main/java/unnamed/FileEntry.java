/*
 * Immutable row of the file browser carrying its dialog, kind, URL and name; toString gives the
 * URL, not the name.
 */
package unnamed;

import fendelor.gui.FileDialog;

/**
 * A row of the file browser: kind 1 the parent (".."), 2 a directory or root, 3 a file; its URL
 * and its name in the directory.
 */
public class FileEntry {

	public final FileDialog owner;
	public final int kind;
	public final String path;
	public final String name;

	public FileEntry(FileDialog owner, int kind, String path, String name) {
		this.owner = owner;
		this.kind = kind;
		this.path = path;
		this.name = name;
	}

	@Override
	public String toString() {
		return path;
	}
}
