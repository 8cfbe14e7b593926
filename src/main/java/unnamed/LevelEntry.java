/*
 * Ties a level's map sheet to its display name and scale; MapLevels and MapLoader read the map
 * field of entries in a route's levels list.
 */
package unnamed;

/**
 * One zoom level of a map set.
 */
public class LevelEntry {

    /** The map sheet of this level. */
    public TapEvent map;

    /** Level name shown on the splash, e.g. "1:25000". */
    public String name;

    /** Scale number of the level, 0 if unknown. */
    public int scale;

    public LevelEntry(TapEvent map, String name, int scale) {
        this.map = map;
        this.name = name;
        this.scale = scale;
    }
}
