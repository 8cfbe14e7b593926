/*
 * Resolves icon names to images once. Names get a leading slash, are looked up in a shared cache,
 * and on a miss are decoded from class-path resources. Failures are stored as a marker, so they
 * are not retried or logged again.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads the app's icons by name from the class path ("name.png" or "/name.png", the files of
 * src/main/resources) and decodes them with BitmapFactory. Loaded icons are cached; a missing
 * or undecodable icon gives null and is logged once.
 */
public class ImageLoader {
	private static final Hashtable<String, Object> cache = new Hashtable<String, Object>();
	/**
	 * Marker for a failed load, needed because Hashtable does not accept null values.
	 */
	private static final Object MISSING = new Object();

	public static Image get(String name) {
		if (name == null) {
			return null;
		}
		// "a.png" and "/a.png" share one cache entry.
		String path = name.startsWith("/") ? name : "/" + name;
		Object o = cache.get(path);
		if (o == null) {
			o = decode(path);
			cache.put(path, o == null ? MISSING : o);
		}
		return o == MISSING ? null : (Image) o;
	}

	private static Image decode(String path) {
		try (InputStream in = ImageLoader.class.getResourceAsStream(path)) {
			if (in != null) {
				Bitmap bm = BitmapFactory.decodeStream(in);
				if (bm != null) {
					return new Image(bm);
				}
			}
			ErrorLog.log("Image missing: " + path);
		} catch (Exception e) {
			ErrorLog.log("Image load failed: " + path, e);
		}
		return null;
	}
}
