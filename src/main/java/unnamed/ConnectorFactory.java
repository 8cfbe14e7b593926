/*
 * Checks the URL prefix and wraps the URL in a FileConnection with the given mode; a null URL or
 * any other scheme fails with IOException.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.file.FileConnection;

/**
 * Opens connections by URL; only file:/// URLs are served.
 */
public class ConnectorFactory {

	public static Object open(String url, int mode) throws IOException {
		if (url == null || !url.startsWith("file:///")) {
			throw new IOException("0045 unsupported URL: " + url);
		}
		return new FileConnection(url, mode);
	}
}
