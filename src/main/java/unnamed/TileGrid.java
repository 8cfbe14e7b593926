/*
 * Keeps one ImageSlot for each tile the view touches, and a single TileLoader fed with a one-level
 * RouteObject built from the map. loadTiles works out which tile columns and rows lie under the
 * view, reuses slots that already hold images, requests the missing tiles and places every slot in
 * screen coordinates. Loaded tiles come through the loader's take queue, and collect matches them
 * to their slots. This happens while a blocking caller waits, or in run, which reposts itself on
 * the GUI every 100 ms while tiles are missing. The grid's monitor guards all of this state, and
 * configure must run before loadTiles returns any slots.
 */
package unnamed;

import java.util.Vector;

/**
 * The tiles around the view of one map sheet: hands out image slots for a view position, has the
 * missing tiles loaded by a TileLoader in the background and fills them into their slots.
 */
public class TileGrid implements Runnable {

    /** Size of the area the slots must cover (the display, or a square of its longer side). */
    public int viewWidth, viewHeight;

    public int mapWidth, mapHeight;

    /** A view reaches past the map when display size plus offset is not below these. */
    public int limitX, limitY;

    /** True while no map is set up. */
    public boolean idle = true;

    /**
     * 0: up to four tile parts, placed by ImageSlot.layoutItems; 1: whole tiles, placed here.
     */
    public int mode = 1;

    private MapInfo info;
    private TileLoader loader;
    private boolean blocking;
    private ImageSlot[] slots;
    /**
     * Integer.MIN_VALUE marks that no slots are held, so canLoad sees a change for any real
     * column.
     */
    private int firstCol = Integer.MIN_VALUE, firstRow;
    private boolean polling;

    /** Time of the last tile request; a tile not loaded 10 s later counts as missing. */
    private long requestedAt;

    public TileGrid(int width, int height, boolean shifted, boolean nonBlocking, TapEvent map) {
        viewWidth = width;
        viewHeight = height;
        configure(shifted, nonBlocking, map);
    }

    /**
     * Sets up the grid for a map; a shifted map (non-zero pan) offsets its tiles by the pan.
     */
    public synchronized void configure(boolean shifted, boolean nonBlocking, TapEvent map) {
        // Clearing first cancels the queued loads of the previous map.
        clear();
        info = map.getInfo();
        mapWidth = map.width;
        mapHeight = map.height;
        limitX = mapWidth + viewWidth;
        limitY = mapHeight + viewHeight;
        blocking = !nonBlocking;
        // The loader always sees a single source at index 0, which is why every request below uses
        // source 0.
        RouteObject source = new RouteObject(info.name, null);
        source.levels.addElement(new LevelEntry(map, info.name, 0));
        // The loader is kept across maps; only its source is replaced.
        if (loader == null) {
            loader = new TileLoader(source);
        } else {
            loader.setSource(source);
        }
        idle = false;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    /**
     * Drops the slots and the load queue; the grid is idle until configured again.
     */
    public synchronized void clear() {
        if (loader != null) {
            loader.cancel();
        }
        slots = null;
        firstCol = Integer.MIN_VALUE;
        idle = true;
    }

    /**
     * True when the view with its upper left corner at map pixel (x, y) needs other tiles than
     * the slots held; with force also when no slots are held.
     */
    public synchronized boolean canLoad(int x, int y, boolean force) {
        if (idle) {
            return false;
        }
        // The pan shifts the grid: with panX 100 and 256-pixel tiles, view x 200 lies in column
        // floorDiv(300, 256) = 1. floorDiv rounds down for negative positions too, so x -10 gives
        // column -1 rather than 0.
        return Math.floorDiv(x + info.panX, info.tileWidth) != firstCol
                || Math.floorDiv(y + info.panY, info.tileHeight) != firstRow || (force && slots == null);
    }

    /**
     * The slots covering the view with its upper left corner at map pixel (x, y), placed in
     * screen coordinates. Tiles held in the current slots or in reuse keep their images, the
     * others are queued for loading; in blocking mode this waits up to 2 s for them.
     */
    public synchronized ImageSlot[] loadTiles(int x, int y, ImageSlot[] reuse) {
        if (idle) {
            return null;
        }
        int tw = info.tileWidth, th = info.tileHeight;
        int gx = x + info.panX, gy = y + info.panY;
        int c0 = Math.floorDiv(gx, tw), r0 = Math.floorDiv(gy, th);
        // These are the last column and row covered: a view 480 wide at gx 300 covers columns 1 to
        // floorDiv(779, 256) = 3.
        int c1 = Math.floorDiv(gx + viewWidth - 1, tw), r1 = Math.floorDiv(gy + viewHeight - 1, th);
        // The slot area is centred on the display.
        int sx = (viewWidth - DisplaySettings.width) / 2, sy = (viewHeight - DisplaySettings.height) / 2;
        Vector v = new Vector();
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                // The current slots are searched first and then the caller's reuse list, so a tile
                // already on screen keeps its image. Only a newly made ImageSlot starts empty, at
                // tile size.
                ImageSlot s = find(slots, c, r);
                if (s == null) {
                    s = find(reuse, c, r);
                }
                if (s == null) {
                    s = new ImageSlot(null, c, r);
                    s.width = tw;
                    s.height = th;
                }
                // Slots outside the map stay empty and are never requested.
                if (s.image == null && inMap(c, r)) {
                    // The loader is addressed by the tile's lower right corner, so column 1, row 0
                    // with 256-pixel tiles is (512, 256); collect reverses this.
                    loader.request((c + 1) * tw, (r + 1) * th, 0);
                    requestedAt = System.currentTimeMillis();
                }
                // The screen position is the tile origin minus the view origin minus the centring
                // offset: column 1 at gx 300 lands at x -44 when sx is 0.
                s.xPosition = c * tw - gx - sx;
                s.yPosition = r * th - gy - sy;
                // Slots are numbered row by row with a stride of 2 per row, so a 2-by-2 view gets
                // positions 0 to 3.
                s.position = (r - r0) * 2 + (c - c0);
                v.addElement(s);
            }
        }
        // The new array replaces the old one, and slots that have left the view are no longer
        // held.
        slots = new ImageSlot[v.size()];
        v.copyInto(slots);
        firstCol = c0;
        firstRow = r0;
        // Blocking waits while holding the monitor; waitLoaded uses wait, which releases the
        // monitor while it sleeps.
        if (blocking) {
            try {
                waitLoaded(2000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than dropping it.
                Thread.currentThread().interrupt();
            }
        }
        // Only one poll chain runs at a time; run clears polling once nothing is missing.
        if (!polling && pending()) {
            polling = true;
            GuiMaster.postDelayed(this, 100);
        }
        return slots;
    }

    /**
     * True when no slot waits for its image.
     */
    public synchronized boolean isEmpty() {
        // Collecting first makes the answer include tiles the loader has finished since the last
        // look.
        collect();
        return !pending();
    }

    public boolean isPending() {
        return !isEmpty();
    }

    /**
     * Waits up to 5 s until every slot has its image.
     */
    public void flush() throws InterruptedException {
        waitLoaded(5000);
    }

    /**
     * Fills the tiles loaded meanwhile into their slots and repaints, again every 100 ms while
     * some are missing.
     */
    @Override
    public void run() {
        boolean again;
        synchronized (this) {
            if (collect()) {
                GuiMaster.repaintCanvas();
            }
            // An idle grid stops polling, even with tiles still outstanding.
            again = !idle && pending();
            polling = again;
        }
        if (again) {
            // The repost happens after the synchronized block has been left, so the grid's monitor
            // is not held during the call.
            GuiMaster.postDelayed(this, 100);
        }
    }

    private synchronized void waitLoaded(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Rechecks isEmpty every 20 ms until it holds or the deadline passes; a timeout simply
        // returns, with no exception.
        while (!isEmpty() && System.currentTimeMillis() < end) {
            wait(20);
        }
    }

    private boolean collect() {
        boolean got = false;
        if (loader == null) {
            return false;
        }
        // Takes loaded tiles until the queue is empty or a tile without an image comes up, which
        // ends this round.
        for (Tile t; (t = loader.take()) != null && t.image != null;) {
            // Reverses the lower-right addressing: x 512 with 256-pixel tiles is column 1.
            ImageSlot s = find(slots, t.x / info.tileWidth - 1, t.y / info.tileHeight - 1);
            // A tile is ignored when its slot is already filled or is no longer in the view.
            if (s != null && s.image == null) {
                s.image = t.image;
                s.width = t.image.getWidth();
                s.height = t.image.getHeight();
                got = true;
            }
        }
        return got;
    }

    private boolean pending() {
        // Ten seconds after the last request, missing tiles no longer count, which ends both
        // polling and blocking waits for tiles that never arrive.
        if (System.currentTimeMillis() - requestedAt > 10000) {
            return false;
        }
        for (int i = 0; slots != null && i < slots.length; i++) {
            if (slots[i].image == null && inMap(slots[i].col, slots[i].row)) {
                return true;
            }
        }
        return false;
    }

    private boolean inMap(int c, int r) {
        // tileCols and tileRows come from ceiling division, so partial edge tiles count as inside
        // the map.
        return c >= 0 && r >= 0 && c < info.tileCols && r < info.tileRows;
    }

    private static ImageSlot find(ImageSlot[] list, int c, int r) {
        // A null list and null entries are skipped, so find(null, c, r) returns null.
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] != null && list[i].isAt(c, r)) {
                return list[i];
            }
        }
        return null;
    }
}
