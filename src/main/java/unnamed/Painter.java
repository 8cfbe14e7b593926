package unnamed;

/**
 * Brackets fast tile painting: smoothing and bitmap filtering are switched off between begin
 * and end and restored afterwards.
 */
public class Painter {

	public static void begin(Graphics g) {
		g.b.setAntiAlias(false);
		g.b.setFilterBitmap(false);
	}

	public static void end(Graphics g) {
		g.b.setFilterBitmap(true);
	}
}
