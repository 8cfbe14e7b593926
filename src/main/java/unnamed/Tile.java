/*
 * Identifies a queued tile by its position and source, so two requests for the same tile are equal
 * and hash alike as map or set keys. Once the tile is loaded, the object also carries the decoded
 * image and its mipmaps.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * One tile in the loader queue: its pixel position (the lower right corner of the tile in the
 * grid, so x / tileWidth - 1 is its column), the index of its map in the loader's source list and,
 * once loaded, its image with mipmaps.
 */
public class Tile {

    public int x, y;
    public int source;
    public Image image;
    public Object[] mipmaps;
    public int mipmapCount;

    public Tile(int x, int y, int source) {
        this.x = x;
        this.y = y;
        this.source = source;
    }

    /**
     * Frees the image and its mipmaps; the tile then counts as not loaded.
     */
    public void recycle() {
        // Entry 0 is skipped here; only entries 1 to mipmapCount - 1 are recycled as Bitmap.
        for (int i = 1; i < mipmapCount; i++) {
            ((Bitmap) mipmaps[i]).recycle();
        }
        if (image != null) {
            image.recycle();
        }
        image = null;
        mipmaps = null;
        mipmapCount = 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tile && ((Tile) o).x == x && ((Tile) o).y == y && ((Tile) o).source == source;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal tiles always get equal hashes.
        return (x * 31 + y) * 31 + source;
    }
}
