/*
 * Loads map tile images in the background for queued requests and hands them out once decoded.
 * request queues a Tile and schedules this Runnable on TaskQueue; run copies the queue and loads
 * it in two passes, first only tiles whose path PathValidator accepts, then the rest, building a
 * halving mipmap chain for each image. take returns the newest loaded tile, and readyCount keeps
 * at most four loaded tiles waiting, so loading pauses until take makes room. cancel and release
 * recycle queued bitmaps; every access to queue is synchronized on this.
 */
package unnamed;

import android.graphics.Bitmap;

public class TileLoader
implements Runnable {
    private ObjectList queue = new ObjectList();

    private TapEvent[] tiles;

    /**
     * 2 when the first source template contains ".pk", 1 for ".bk", otherwise 16.
     */
    private int format;

    private int[] tmpSize = new int[2];

    /**
     * Loaded tiles not yet taken; loading skips tiles at 4, and take reschedules a run when the
     * count drops from 4.
     */
    private int readyCount;

    /**
     * Checked only in the second pass and cleared when seen.
     * A load clears it as it starts, as a cancel between loads has emptied the queue already.
     */
    private boolean cancelled;

    public TileLoader(RouteObject project) {
        this.setSource(project);
    }

    public void setSource(RouteObject project) {
        // One source per level; with no levels format keeps its earlier value.
        this.tiles = new TapEvent[project.getLevelCount()];
        if (this.tiles.length > 0) {
            for(int i = 0; i < this.tiles.length; ++i) {
                this.tiles[i] = project.get(i);
            }
            TapEvent mm = this.tiles[0];
            String t = mm.prefix + mm.getInfo().urlTemplate;
            if (t.indexOf(".pk") != -1) {
                this.format = 2;
            } else if (t.indexOf(".bk") != -1) {
                this.format = 1;
            } else {
                this.format = 16;
            }
        }
    }

    /** Held by a load, so that the two threads of TaskQueue never load at once. */
    private final Object loading = new Object();

    /**
     * One load at a time; a run scheduled during a load waits for it, then loads what is queued.
     * The lock is not this, so request, take and cancel do not wait for a load.
     */
    public void run() {
        synchronized (loading) {
            load();
        }
    }

    private void load() {
        ObjectList q;
        synchronized(this) {
            // Working on a copy lets request, take and cancel change the queue while tiles load.
            q = (ObjectList)this.queue.clone();
            this.cancelled = false;
        }
        int l = q.size();
        Tile wanted = null;

        int i;
        try {
            for(i = 0; i < l; ++i) {
                wanted = (Tile)q.get(i);
                // First pass: only paths PathValidator accepts.
                if (wanted.image == null && this.readyCount < 4) {
                    this.loadTile(wanted, true);
                    if (wanted.image != null) {
                        synchronized (this) {
                            ++this.readyCount;
                        }
                    }
                }
            }

            for(i = 0; i < l; ++i) {
                // Second pass loads the rest and stops early after a cancel.
                if (this.cancelled) {
                    this.cancelled = false;
                    break;
                }

                wanted = (Tile)q.get(i);
                if (wanted.image == null && this.readyCount < 4) {
                    this.loadTile(wanted, false);
                    if (wanted.image != null) {
                        synchronized (this) {
                            ++this.readyCount;
                        }
                    }
                }
            }

            return;
        } catch (Exception e) {
            // Any other failure recycles the queued tile matching the one in progress and ends the
            // run; an InterruptedException instead empties the whole queue through cancel.
            if (!(e instanceof InterruptedException)) {
                synchronized(this) {
                    if (wanted != null) {
                        Tile lru = (Tile)this.queue.find(wanted);
                        if (lru != null) {
                            lru.recycle();
                        }
                    }
                }

                ErrorLog.log("Laden fehlgeschlagen", e);
                return;
            }
        }

        // Unterbrochen: Warteschlange verwerfen
        this.cancel();
    }

    /**
     * Level 0 is the source bitmap; each next level halves both sides, never below 1, until 1x1 or
     * 11 levels. Example: 256x256 fills levels 256 down to 1, so mipmapCount is 9; 300x40 reaches
     * 1x1 right after 2x1, also 9.
     */
    private void buildMipmaps(Bitmap bmp, Tile tile) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Object[] mipmaps = new Object[11];
        mipmaps[0] = bmp;
        boolean smallest = false;

        int i = 1;
        while (i < 11) {
            if (w > 1) {
                w /= 2;
            }

            if (h > 1) {
                h /= 2;
            }

            smallest = w == 1 && h == 1;
            bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
            mipmaps[i] = bmp;
            ++i;
            if (smallest) {
                break;
            }
        }

        tile.mipmaps = mipmaps;
        tile.mipmapCount = i;
    }

    private void loadTile(Tile tile, boolean useCache) {
        Image image = null;
        int tid = tile.source;
        if (this.tiles != null) {
            // A source index outside the level range loads nothing.
            if (tid >= 0 && tid < this.tiles.length) {
                TapEvent mm = this.tiles[tid];
                MapInfo info = mm.getInfo();
                // Pixel position divided by tile size gives the tile index; path and name use that
                // index less one.
                int xTile = tile.x / info.tileWidth;
                int yTile = tile.y / info.tileHeight;
                String template = mm.prefix + info.urlTemplate;
                String url = info.buildPath(template, xTile - 1, yTile - 1);
                // With useCache only paths PathValidator accepts are opened; without it every path
                // is tried.
                if (!useCache || PathValidator.isValid(url)) {
                    String name = info.buildName(xTile - 1, yTile - 1);
                    ArchiveEntryStream rs = null;

                    try {
                        rs = FileArchive.open(url, name, this.createDecoder(mm), this.format, info.minResponseTime);
                    } catch (ResourceLoadException e) {
                        // A failed open only sets the registry flag; rs stays null, so the tile
                        // keeps no image and stays queued.
                        AppRegistry.getInstance().setLoadFailed(true);
                    }

                    try {
                        if (rs != null && !rs.hasNoSource()) {
                            try {
                                image = ImageDecoder.decode(rs);
                                this.buildMipmaps(image.bitmap, tile);
                                tile.image = image;
                            } catch (Exception e) {
                                // A decode error leaves tile.image null, so load does not raise
                                // readyCount.
                                ErrorLog.log("load Image Error!(" + url + ")", e);
                            }
                        }

                    } catch (Exception e) {
                        // Other errors are logged and rethrown to load; the stream is closed
                        // either way.
                        ErrorLog.log("load Image Err", e);
                        throw e;
                    } finally {
                        if (rs != null) {
                            rs.close();
                        }

                    }
                }
            }
        }
    }

    private ArchiveEntryStream createDecoder(TapEvent target) {
        ArchiveEntryStream dec = null;
        MapInfo info = target.getInfo();
        // Types 0 and 5 read the level's own data, 1, 3 and 4 a ResourceStream of that type; any
        // other type passes null to FileArchive.open.
        switch(info.sourceType) {
            case 0:
            case 5:
                dec = new StreamSource(target.getData());
                break;
            case 1:
                dec = new ResourceStream(1, info.sourceParam, info.sourceIndex);
                break;
            case 3:
                dec = new ResourceStream(3, info.sourceParam, info.sourceIndex);
                break;
            case 4:
                dec = new ResourceStream(4, info.sourceParam, info.sourceIndex);
        }

        return dec;
    }

    public void request(int col, int row, int tid) {
        Tile find = new Tile(col, row, tid);
        synchronized(this) {
            // Duplicates are not queued again, yet a run is scheduled on every call.
            if (!this.queue.contains(find)) {
                this.queue.add(find);
            }
        }

        TaskQueue.schedule(this, 19, 0, false, 1000);
    }

    public Position tileCoord(int x, int y, int tid) {
        // Only the upper bound of tid is checked; null means no such level.
        return tid < this.tiles.length ? this.tiles[tid].toPosition(x, y) : null;
    }

    public int[] project(float lat, float lon, int tid) {
        return tid < this.tiles.length ? this.tiles[tid].toPixel(new Position(lat, lon, 0.0F)) : null;
    }

    /**
     * Scans from the newest entry for a loaded tile; if none is loaded the loop ends on the oldest
     * entry, which is returned still queued with a null image, so callers check image. Returns
     * null on an empty queue.
     */
    public synchronized Tile take() {
        Tile tile = null;
        int l = this.queue.size();
        if (l > 0) {
            for(--l; l >= 0; --l) {
                tile = (Tile)this.queue.get(l);
                if (tile.image != null) {
                    break;
                }
            }

            // readyCount drops on every call with a nonempty queue; going down from 4 schedules a
            // new run so the skipped tiles get loaded.
            if (this.readyCount == 4) {
                --this.readyCount;
                TaskQueue.schedule(this, 17, 0, false);
            } else if (this.readyCount > 0) {
                --this.readyCount;
            }

            if (tile.image != null) {
                this.queue.remove(tile);
            }
        }

        return tile;
    }

    public synchronized void cancel() {
        // Stops the second pass of a running load and sets the global Flags.cancelled.
        this.cancelled = true;
        int l = this.queue.size();

        for(int i = 0; i < l; ++i) {
            Tile t = (Tile)this.queue.get(i);
            // Only bitmaps not already recycled are recycled.
            if (t != null && t.image != null && t.image.bitmap != null && !t.image.bitmap.isRecycled()) {
                t.recycle();
            }
        }

        this.queue.clear();
        this.readyCount = 0;
        Flags.cancelled = true;
    }

    /**
     * Recycles the matching queued tile but leaves it in the queue, and lowers readyCount.
     */
    public synchronized void release(int col, int row, int tid) {
        Tile find = new Tile(col, row, tid);
        if (this.queue.contains(find)) {
            Tile lru = (Tile)this.queue.find(find);
            if (lru != null) {
                lru.recycle();
            }

            if (this.readyCount > 0) {
                --this.readyCount;
            }
        }

    }
}
