package unnamed;

import android.graphics.Canvas;

/** The graphics handed to the GUI layer's paint; a ClipGraphics. */
public class DrawContext extends ClipGraphics {

	public DrawContext(Canvas canvas, int width, int height) {
		super(canvas, width, height);
	}
}
