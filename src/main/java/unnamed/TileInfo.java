package unnamed;

/**
 * The map description as the tile loader names it; one object with MapInfo.
 */
public class TileInfo extends MapInfo {
}
