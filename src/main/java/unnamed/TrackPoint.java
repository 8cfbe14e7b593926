/*
 * Plain data holder for one vertex of a drawn track: the inherited position plus public fields
 * that other code reads and writes directly, namely the map pixel coordinates, the owning group,
 * the skip flag and a name.
 */
package unnamed;

/**
 * A vertex of a track or route: a position plus its pixel coordinates on the map the track is
 * attached to.
 */
public class TrackPoint extends Position {

	/** Map pixel coordinates, set by MapElement.attach. */
	public int x, y;

	/** The group (edited segment) the point belongs to, or null. */
	public Object group;

	/** A skipped grouped point is not drawn; with x at or below 0 it breaks the line. */
	public boolean skipped;

	public String name;

	public TrackPoint(float lat, float lon, float alt) {
		super(lat, lon, alt);
	}

	public boolean isSkipped() {
		return skipped;
	}

	public String getName() {
		return name;
	}
}
