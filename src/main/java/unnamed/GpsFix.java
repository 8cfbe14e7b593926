/*
 * Immutable value for one reading, built by EventSource for each location update and handed to the
 * input listeners.
 */
package unnamed;

/**
 * One GPS reading: the position, bearing (NaN when unknown), speed in m/s (negative when
 * unknown) and the number of satellites used.
 */
public class GpsFix {
	private final Position position;
	private final float bearing;
	private final float speed;
	private final int satellites;

	public GpsFix(Position position, float bearing, float speed, int satellites) {
		this.position = position;
		this.bearing = bearing;
		this.speed = speed;
		this.satellites = satellites;
	}

	public Position getPosition() {
		return position;
	}

	public float getBearing() {
		return bearing;
	}

	public float getSpeed() {
		return speed;
	}

	public int getSatelliteCount() {
		return satellites;
	}

	/**
	 * The satellite count as shown after "Satelliten ".
	 */
	public String getSatelliteText() {
		// Zero or fewer satellites show as "-"; EventSource sends 0 when no count is known.
		return satellites > 0 ? String.valueOf(satellites) : "-";
	}
}
