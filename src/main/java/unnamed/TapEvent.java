/*
 * Builds one map sheet from the string keys of a descriptor section. The keys fill a MapInfo with
 * the name, tile size, tile grid and URL template, plus a MapModel for the projection. Coordinate
 * conversion, containment and scale comparison all go through that model, while width and height
 * bound the pixel box test. A missing key falls back to its default, and a non-numeric value makes
 * the constructor throw NumberFormatException.
 */
package unnamed;

import java.util.Hashtable;

/**
 * One map sheet: its size in pixels, its tiles and its projection.
 */
public class TapEvent extends MapObject {

    /** Map size in pixels. */
    public int width, height;

    /** Folder URL placed before the tile template, ending with '/'. */
    public String prefix;

    private final MapInfo info = new MapInfo();

    /**
     * Builds a sheet from the keys of a descriptor section (see RouteObject).
     */
    public TapEvent(Hashtable keys, String prefix, String id) {
        this.type = 1;
        this.id = id;
        this.prefix = prefix;
        info.name = get(keys, "name", "Karte");
        width = Integer.parseInt(get(keys, "width", "0"));
        height = Integer.parseInt(get(keys, "height", "0"));
        info.tileWidth = Integer.parseInt(get(keys, "tilewidth", "256"));
        info.tileHeight = Integer.parseInt(get(keys, "tileheight", "256"));
        // Ceiling division gives a partial edge tile its own column: width 600 with 256-pixel
        // tiles gives (600 + 255) / 256 = 3 columns.
        info.tileCols = (width + info.tileWidth - 1) / info.tileWidth;
        info.tileRows = (height + info.tileHeight - 1) / info.tileHeight;
        // This key has no default, so the template stays null when the section has no url key.
        info.urlTemplate = (String) keys.get("url");
        attributes = Integer.parseInt(get(keys, "attributes", "0"));
        // The defaults span north 0 to south -1 and west 0 to east 1. Math.max keeps the model's
        // pixel size at least 1, even for a sheet whose width or height is 0.
        info.model = new MapModel(Float.parseFloat(get(keys, "north", "0")), Float.parseFloat(get(keys, "west", "0")),
                Float.parseFloat(get(keys, "south", "-1")), Float.parseFloat(get(keys, "east", "1")),
                Math.max(width, 1), Math.max(height, 1));
    }

    private static String get(Hashtable keys, String key, String def) {
        String v = (String) keys.get(key);
        return v != null ? v : def;
    }

    @Override
    public TapEvent getMapData() {
        return this;
    }

    public MapInfo getInfo() {
        return info;
    }

    /**
     * The map's own data for tile sources 0 and 5; maps read from a descriptor keep their tiles in
     * files or packs, so there is none.
     */
    public byte[] getData() {
        return null;
    }

    /** The map pixel of a position; it may lie outside the map. */
    public int[] toPixel(Position p) {
        return info.model.toPixel(p);
    }

    /** The map pixel of a position, or null when it lies outside the map. */
    public int[] toPixelIfInside(Position p) {
        return contains(p) ? toPixel(p) : null;
    }

    public Position toPosition(int x, int y) {
        return info.model.pointAt(x, y);
    }

    public boolean contains(Position p) {
        return p != null && info.model.contains(p);
    }

    /**
     * True when the pixel box {minX, minY, maxX, maxY} meets the map.
     */
    public boolean overlaps(int[] box) {
        // The edges count as meeting, so a box that ends exactly at x 0, or starts exactly at x
        // width, still overlaps.
        return box != null && box[0] <= width && box[2] >= 0 && box[1] <= height && box[3] >= 0;
    }

    /**
     * How many times larger the other map draws the same ground (above 1: the other map is more
     * detailed).
     */
    public double getScaleRatio(TapEvent other) {
        // This is a ratio of degrees per pixel: if this map covers 0.002 degrees a pixel and the
        // other 0.001, the result is 2.
        return info.model.degreesPerPixel() / other.getInfo().model.degreesPerPixel();
    }

    @Override
    public String toString() {
        return info.name;
    }
}
