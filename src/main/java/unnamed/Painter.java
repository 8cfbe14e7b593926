/*
 * Static pair called around tile drawing: begin turns off anti-aliasing and bitmap filtering on
 * the paint, and end turns filtering back on.
 */
package unnamed;

/**
 * Brackets fast tile painting: smoothing and bitmap filtering are switched off between begin
 * and end and restored afterwards.
 */
public class Painter {

	public static void begin(Graphics g) {
		g.paint.setAntiAlias(false);
		g.paint.setFilterBitmap(false);
	}

	public static void end(Graphics g) {
		g.paint.setFilterBitmap(true);
	}
}
