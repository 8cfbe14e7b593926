/*
 * Reads a whole archive entry into memory and decodes it with BitmapFactory, turning a null result
 * into an exception that reports the byte count.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Decodes a tile image (PNG, JPEG ...) from an archive entry. */
public class ImageDecoder {

	/** Throws when the entry holds no decodable image. */
	public static Image decode(ArchiveEntryStream in) {
		byte[] data = in.readAll();
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bm == null) {
			throw new IllegalArgumentException("no image data (" + data.length + " bytes)");
		}
		return new Image(bm);
	}
}
