/*
 * Converts between sheet pixels and latitude/longitude by linear interpolation between the corner
 * coordinates; pointAt and toPixel are inverses apart from the truncation in toPixel.
 */
package unnamed;

/**
 * Projection of a map sheet: map pixels to geographic positions and back, linear between the
 * sheet's corner coordinates.
 */
public class MapModel {

    private final float north, west, south, east;
    private final int width, height;

    public MapModel(float north, float west, float south, float east, int width, int height) {
        this.north = north;
        this.west = west;
        this.south = south;
        this.east = east;
        this.width = width;
        this.height = height;
    }

    /**
     * The geographic point at map pixel (px, py).
     */
    public Position pointAt(int px, int py) {
        // North 50, south 49, height 1000: py 250 gives 50 + (-1 * 250 / 1000) = 49.75. Altitude
        // is always 0.
        return new Position(north + (south - north) * py / height, west + (east - west) * px / width, 0f);
    }

    /**
     * The map pixel of a position, may lie outside the sheet.
     */
    public int[] toPixel(Position p) {
        // The int cast truncates toward zero, so -0.5 pixels and 0.5 pixels both give 0.
        return new int[] { (int) ((p.lon - west) * width / (east - west)),
                (int) ((p.lat - north) * height / (south - north)) };
    }

    public boolean contains(Position p) {
        // min and max make the test work whichever way round the corners are given.
        float lat = p.lat, lon = p.lon;
        return lat <= Math.max(north, south) && lat >= Math.min(north, south)
                && lon >= Math.min(west, east) && lon <= Math.max(west, east);
    }

    /** Degrees of longitude per pixel. */
    public float degreesPerPixel() {
        // Absolute value, so it stays positive when east lies below west.
        return Math.abs(east - west) / width;
    }
}
