/*
 * Static writer that turns the option store's snapshot into a properties file, creating missing
 * parent folders first.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

/**
 * Writes the settings profile: one "key=value" line per option (Java properties format, UTF-8).
 * Mode bit 2 writes every option; without it only options changed from their defaults are
 * written.
 */
public class ProfileStore {

	public static void save(String path) throws IOException, ProfileException {
		// Mode 1 leaves bit 2 clear (1 & 2 is 0), so save writes only the changed options.
		saveWithMode(path, 1);
	}

	/** path is a file path or a file:/// URL. */
	public static void saveWithMode(String path, int mode) throws IOException, ProfileException {
		if (path == null) {
			throw new ProfileException("0144 Kein Pfad für das Profil");
		}
		if (path.startsWith("file://")) {
			path = path.substring(7);
		}
		File f = new File(path);
		File dir = f.getParentFile();
		// A parent that is missing and cannot be created raises ProfileException before the file
		// is opened.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new ProfileException("0145 Verzeichnis @ fehlt", dir.getPath());
		}
		Properties p = OptionStore.getInstance().snapshot((mode & 2) != 0);
		// try-with-resources closes the writer even when store fails; the IOException still
		// propagates.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
			p.store(out, "profile");
		}
	}
}
