/*
 * Lazily created singleton that maps a local file name to a URL under the configured server base
 * and downloads it with HttpURLConnection, retrying failed requests. The base is read from the
 * option store on every call, so a change to the option applies to the next fetch.
 */
package unnamed;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches files that are missing locally from the tile server: plain HTTP GET of the file's
 * path below the base URL of the option "tile server" (for example http://127.0.0.1:8080/).
 * Without a base URL nothing is fetched. A 404 gives null; other failures throw
 * ResourceLoadException.
 */
public class ResourceLoader {
	private static ResourceLoader loader;

	public static synchronized ResourceLoader getInstance() {
		if (loader == null) {
			loader = new ResourceLoader();
		}
		return loader;
	}

	/** Fetches fileName; name is the tile's name (not used for the request). */
	public byte[] fetch(boolean tile, String fileName, String name, int retries, int minResponseTime)
			throws InterruptedException {
		return fetch(fileName, retries, minResponseTime);
	}

	/**
	 * Fetches the part of fileName below the data folder, or below "/navbr/net/". The request
	 * times out after minResponseTime ms (at least 3 s); it is tried retries + 1 times.
	 */
	public byte[] fetch(String fileName, int retries, int minResponseTime) throws InterruptedException {
		String base = OptionStore.getInstance().get("tile server");
		if (base == null || base.length() == 0) {
			return null;
		}
		String rel = relative(fileName);
		ResourceLoadException failure = null;
		for (int i = 0; i <= retries; i++) {
			// Each attempt first checks and clears the thread's interrupt flag, so an interrupted
			// loader stops between attempts with InterruptedException.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			try {
				// A 404 returns null at once without more tries. Only ResourceLoadException leads
				// to another attempt, and the last one is rethrown after retries + 1 failures.
				return get(base.endsWith("/") ? base + rel : base + "/" + rel, Math.max(3000, minResponseTime));
			} catch (ResourceLoadException e) {
				failure = e;
			}
		}
		throw failure;
	}

	private static String relative(String fileName) {
		String path = fileName.startsWith("file://") ? fileName.substring(7) : fileName;
		// A path containing "/navbr/net/" keeps only what follows it: "/x/navbr/net/a/1.png" gives
		// "a/1.png", since 11 is the length of that marker.
		int net = path.indexOf("/navbr/net/");
		if (net >= 0) {
			return path.substring(net + 11);
		}
		java.io.File dir = AppRegistry.getDataFolder();
		String d = dir == null ? null : dir.getPath();
		if (d != null && path.startsWith(d)) {
			path = path.substring(d.length());
		}
		// Leading slashes are stripped so the join with the base adds no second slash.
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	private static byte[] get(String url, int timeout) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			int code = c.getResponseCode();
			if (code == 404) {
				return null;
			}
			if (code != 200) {
				throw new ResourceLoadException(url + ": HTTP " + code);
			}
			try (InputStream in = c.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (java.io.IOException e) {
			throw new ResourceLoadException(url + ": " + e);
		} finally {
			// The connection is disconnected on every path, including 404 and errors.
			if (c != null) {
				c.disconnect();
			}
		}
	}
}
