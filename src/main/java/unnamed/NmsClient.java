/*
 * Fixes the base once, at construction, as the centre point of the given sheet, and measures
 * distances from it.
 */
package unnamed;

/**
 * Distance to the NMS base: the centre of the NMS map sheet (a map object of type 131).
 */
public class NmsClient {

	private final Position base;

	public NmsClient(TapEvent sheet) {
		// The halves are integer divisions, so an odd width of 101 gives 50.
		base = sheet.toPosition(sheet.width / 2, sheet.height / 2);
	}

	/**
	 * Distance from p to the base in metres.
	 */
	public int distanceTo(Position p) {
		return base.distanceTo(p);
	}
}
