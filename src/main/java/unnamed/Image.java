package unnamed;

import android.graphics.Bitmap;

/**
 * The image type under its J2ME name. It is a ChoiceElement; the loaders create Images, so a
 * loaded image serves either name.
 */
public class Image extends ChoiceElement {

	public Image(Bitmap bitmap) {
		super(bitmap);
	}
}
