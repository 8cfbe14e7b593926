/*
 * Describes a sheet's tiling and tile source and builds tile paths from a template by replacing
 * every %x and %y with the column and row. The model field supplies the projection.
 */
package unnamed;

/**
 * Description of a map sheet: its name, its tile grid, where the tiles come from and its
 * projection. MapInfo is the same description under the name the tile loader uses.
 */
public class MapInfo {

    public String name;

    /** Tile grid: number of tiles across and down, and the size of one tile in pixels. */
    public int tileCols, tileRows, tileWidth, tileHeight;

    /** Offset of the sheet within its tile grid in pixels; non-zero marks a shifted map. */
    public int panX, panY;

    /** Factors from projected pixels to anchor pixels. */
    public float scaleX = 1f, scaleY = 1f;

    /**
     * Tile path template relative to the map's folder; %x and %y stand for the tile column and
     * row (from 0), e.g. "tiles/%x_%y.png" or "tiles.pk/t/%x_%y.png".
     */
    public String urlTemplate;

    /** Minimum response time passed to the archive (0: none). */
    public int minResponseTime;

    /** Tile source: 0 and 5 the map's own data, 1, 3 and 4 resource streams, 2 plain files. */
    public int sourceType = 2;

    public String sourceParam;
    public int sourceIndex;

    public MapModel model;

    /**
     * The tile path for column col and row row, both from 0.
     */
    public String buildPath(String template, int col, int row) {
        // "tiles/%x_%y.png" with column 3 and row 12 gives "tiles/3_12.png".
        StringBuffer sb = new StringBuffer(template);
        replace(sb, "%x", String.valueOf(col));
        replace(sb, "%y", String.valueOf(row));
        return sb.toString();
    }

    /**
     * The tile's name for a download: its path within the map folder.
     */
    public String buildName(int col, int row) {
        // Uses the sheet's own template.
        return buildPath(urlTemplate, col, row);
    }

    private static void replace(StringBuffer sb, String key, String value) {
        // Every occurrence is replaced, and the search resumes after the inserted value, so a
        // value that itself contains the key is not replaced again.
        for (int i = sb.indexOf(key); i >= 0; i = sb.indexOf(key, i + value.length())) {
            sb.replace(i, i + key.length(), value);
        }
    }
}
