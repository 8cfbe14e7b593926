/*
 * Holds a point with spherical-earth maths and text output. distanceTo uses the haversine formula
 * on a 6371 km radius, and bearingTo gives the initial great-circle bearing. The text methods
 * format with Locale.ROOT, so the decimal separator is always a point. Only distance can change
 * after construction.
 */
package unnamed;

/**
 * A geographic point: latitude and longitude in degrees, altitude in metres, and an optional
 * distance (metres) set for the position info dialog.
 */
public class Position {

	private static final double EARTH_RADIUS = 6371000.0;

	public final float lat, lon, alt;

	/** Metres; 0 or less means not set. */
	private float distance;

	public Position(float lat, float lon, float alt) {
		this.lat = lat;
		this.lon = lon;
		this.alt = alt;
	}

	/**
	 * True for a real coordinate: both values are numbers within their ranges.
	 */
	public boolean isValid() {
		// NaN fails every comparison, so a NaN coordinate is invalid.
		return lat >= -90F && lat <= 90F && lon >= -180F && lon <= 180F;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	/**
	 * The lines of the "Positionsinfos:" dialog: latitude, longitude and altitude.
	 */
	public String format() {
		return "Breite: " + toDegMin(lat, 'N', 'S') + "\nLänge: " + toDegMin(lon, 'E', 'W')
				+ "\nHöhe: " + Math.round(alt) + " m";
	}

	/**
	 * format() plus the distance, which appears only once one was set.
	 */
	public String getDescription() {
		if (distance <= 0F) {
			return format();
		}
		// From 1000 m the distance is shown in km with one decimal: 12345 m gives round(123.45) =
		// 123, then 123 / 10 = 12.3 km. Below 1000 m it is whole metres.
		return format() + "\nEntfernung: " + (distance >= 1000F
				? Math.round(distance / 100F) / 10F + " km" : Math.round(distance) + " m");
	}

	/**
	 * One line in decimal degrees, e.g. "N 48.12345 E 11.54321".
	 */
	public String toCoordinates() {
		return (lat < 0 ? "S " : "N ") + fixed(Math.abs(lat)) + (lon < 0 ? " W " : " E ")
				+ fixed(Math.abs(lon));
	}

	/**
	 * The short header text, in degrees and minutes.
	 */
	public String toDisplayString() {
		return toDegMin(lat, 'N', 'S') + " " + toDegMin(lon, 'E', 'W');
	}

	/**
	 * True when the other point is far enough (20 m) to take a bearing from.
	 */
	public boolean isFarFrom(Position other) {
		return distanceTo(other) >= 20;
	}

	/**
	 * Initial bearing from this point to the other, degrees 0..360 clockwise from north.
	 */
	public float bearingTo(Position other) {
		double p1 = Math.toRadians(lat), p2 = Math.toRadians(other.lat);
		double dl = Math.toRadians(other.lon - lon);
		double y = Math.sin(dl) * Math.cos(p2);
		double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
		// atan2 returns -180..180 degrees; adding 360 and taking the remainder maps -90 (due west)
		// to 270.
		return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0);
	}

	/**
	 * Great-circle distance in whole metres.
	 */
	public int distanceTo(Position other) {
		double dp = Math.toRadians(other.lat - lat);
		double dl = Math.toRadians(other.lon - lon);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians(other.lat)) * Math.sin(dl / 2) * Math.sin(dl / 2);
		// a is the haversine of the central angle, and 2·atan2(√a, √(1−a)) turns it into the angle
		// in radians. Multiplied by the radius, this gives metres, rounded to a whole number.
		return (int) Math.round(2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	private static String fixed(float v) {
		return String.format(java.util.Locale.ROOT, "%.5f", v);
	}

	private static String toDegMin(float v, char pos, char neg) {
		float a = Math.abs(v);
		// Degrees are truncated, and the remainder times 60 gives minutes, zero-padded to six
		// characters: 48.5 gives "N 48°30.000'" and 48.0833 about "N 48°05.000'".
		int deg = (int) a;
		return (v < 0 ? neg : pos) + " " + deg + "°"
				+ String.format(java.util.Locale.ROOT, "%06.3f", (a - deg) * 60F) + "'";
	}
}
