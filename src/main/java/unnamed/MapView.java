/*
 * Renders a tiled map into a Graphics target, turned by the current orientation, and moves the
 * visible part in response to touch drags, direction keys and anchor changes. Input handlers
 * compute a new anchor and call moveAnchor; scroll requests arrive through requestScroll, which
 * marks the view busy, stores the offsets and runs run() on the UI thread or inline. run() works
 * in two passes: a first pass that may only flag pendingScroll and repost itself, then
 * scrollInternal, which loads the tile array through TileGrid under the static drawLock. draw()
 * and renderTiles read that array to paint tiles, checkered placeholders for missing images, and
 * overlays such as the arrow, end bar and pointer. The busy, drawing and pendingScroll flags,
 * shared by these paths, make requestScroll refuse new scrolls while a load is running.
 */
package unnamed;

/**
 * The map view, renders the map tiles and controls the visible part
 * of the map.
 */

public class MapView extends DisplaySettings implements Runnable, DisplayListener {

    /**
     * Lock shared by tile loading and drawing.
     */
    private static final DrawLock drawLock = new DrawLock();

    /**
     * The currently loaded tiles
     */
    private ImageSlot[] tiles;

    /**
     * Current key scroll speed
     */
    private int scrollSpeed;

    /**
     * Last key code used for scrolling, -1 if none
     */
    private int lastKey;

    /**
     * Pointer target position
     */
    private int pointerX, pointerY;

    /**
     * Last Time of step
     */
    private long lastStepTime;

    /**
     * If we have a pending scroll request being processed
     */
    private boolean pendingScroll;

    /**
     * True while the tiles are being replaced
     */
    private boolean drawing;

    /**
     * True while a scroll request is in progress
     */
    private boolean busy;

    /**
     * Whether the pointer is drawn even if it lies inside the view
     */
    private boolean forcePointer;

    /**
     * Whether to switch to the next map automatically
     */
    private boolean autoNext;

    /**
     * Whether we scroll synchronously
     */
    private boolean syncScroll;

    /**
     * Whether a switch to the next map may be fired
     */
    private boolean nextPending;

    /**
     * Whether drawing waits until all tiles have images
     */
    public boolean loading;

    /**
     * The requested scroll offset
     */
    public int offsetX, offsetY;

    /**
     * Pointer position buffer
     */
    private int pointerPos[] = new int[2];

    /**
     * Some temporary coordinates for transformations
     */
    private float tmpPoint[] = new float[2];

    private int stepSize = 1;
    /**
     * Gates the two-pass scroll, the animation callbacks and the automatic map switch in run();
     * setActive is its only setter in this class.
     */
    private boolean enabled = true;

    /**
     * Takes effect on the next run(): while false, run() goes straight to scrollInternal, calls no
     * onAnimation and never fires the next map.
     */
    public void setActive(boolean active) {
        enabled = active;
    }

    /**
     * Offscreen frame reused by renderTiles when no pivot image is given; renderTiles recreates it
     * when its size no longer matches width/scale by height/scale, and clearCache drops it on
     * every unscaled draw.
     */
    private Image cacheImage = null;
    /**
     * Row buffers for the software stretch in drawScaled: srcRow holds one frame row, scaledRow
     * the same row with each pixel repeated scale times.
     */
    private int scaledRow[] = null, srcRow[] = null;

    /**
     * Last touch position, -1 if none
     */
    private int touchX = -1, touchY = -1;

    /**
     * Rotations about the view center, used only by transformPoint: rot90 for orientation 5,
     * rot180 for 3 and rot270 for 6.
     */
    private Rotation rot90, rot180, rot270;

    /**
     * Whether the arrow shows the last key scroll direction
     */
    public boolean showKeyArrow;

    /**
     * Information on the current map
     */
    public MapInfo mapInfo;


    /**
     * Builds the rotations, registers three options with this view as listener and creates the
     * TileGrid. width and height come from the superclass, so the pivot is their integer half,
     * e.g. a 240 by 320 view turns about (120, 160). "map rotation" and "map next" are applied at
     * once through onSettingChanged; "map blocking" is not, since that branch would dereference
     * tileGrid, still null here, so its value goes into the TileGrid constructor instead.
     */
    public MapView(TapEvent tapEvent, Widget  fallbackWidget) {
        super(tapEvent);
        rot90 = new Rotation();
        rot90.setup((float) Math.toRadians(90f), width / 2, height / 2);
        rot180 = new Rotation();
        rot180.setup((float) Math.toRadians(180f), width / 2, height / 2);
        rot270 = new Rotation();
        rot270.setup((float) Math.toRadians(270f), width / 2, height / 2);

        view = tapEvent;
        mapInfo = view.getInfo();
        // Local copies of the display size, used to pick the grid size below.
        int w = width, h = height;
        // register for option changes
        OptionStore.getInstance().register("map rotation", "0",
                new OptionItem(80, 3,
                        2, null,
                        new OptionChoices(DefaultOptions.ROTATIONS),
                        "Drehrichtungen der Karte", this));
        onSettingChanged("map rotation");

        // The blocking option's default is "false" when the screen state is enabled or the device
        // reports feature 2, and "true" otherwise.
        String blocking;
        if (GuiMaster.instance.screenState.isEnabled() ||
                DeviceInfo.hasFeature(2)) {
            blocking = "false";
        } else {
            blocking = "true";
        }
        OptionStore.getInstance().register("map blocking", blocking,
                new OptionItem(16, 2,
                        2,
                        null, null, "Blockierendes Laden von Bildern", this));
        OptionStore.getInstance().register("map next", "false",
                new OptionItem(16, 2,
                        2,
                        null, null, "Autom. Kartenwechsel", this));
        onSettingChanged("map next");

        // Drawn by draw() in place of the map while no tile array is loaded.
        fallback = fallbackWidget;
        // square maps use the longer display side for both dimensions
        int gridWidth, gridHeight;
        // A square tile layout gets a square grid sized by the longer display side: a 240 by 320
        // display gives a 320 by 320 grid.
        if (mapInfo.tileCols == mapInfo.tileRows) {
            gridWidth = h > w ? h : w;
            gridHeight = gridWidth;
            square = true;
        } else {
            square = false;
            gridWidth = w;
            gridHeight = h;
        }
        // Rotation is reset to 0 before the grid is built; setViewMode later sets it from its view
        // mode.
        OrientationTracker.setRotation(0);
        // A map counts as shifted when either pan value is non-zero; the flag after it is true
        // only for a shifted map with "map blocking" off.
        boolean shifted = !(mapInfo.panX == 0 && mapInfo.panY == 0);
        tileGrid = new TileGrid(gridWidth, gridHeight, shifted,
                !OptionStore.getInstance().getBoolean("map blocking") && shifted,
                tapEvent);
        // Full-size offscreen frame; renderTiles replaces it when it asks for a scaled-down size.
        cacheImage = ImageFactory.create(width, height, false);

    }

    /**
     * Clears the tile grid only; the offscreen frame and row buffers stay until finalize or
     * clearCache.
     */
    @Override
    public void release() {
        tileGrid.clear();
    }

    /**
     * Runs the superclass finalizer first, then clears the grid, recycles the frame's bitmap only
     * when it exists and is not yet recycled, and drops the buffers.
     */
    @Override
    public void finalize () throws Throwable {
        super.finalize();
        // tidy up
        release();

        if (cacheImage != null && cacheImage.bitmap != null && !cacheImage.bitmap.isRecycled()) {
            cacheImage.recycle();
        }
        cacheImage = null;
        srcRow = null;
        scaledRow = null;
    }

    /**
     * Switches to a new view with view mode 0.
     */
    @Override
    public void setView(TapEvent tapEvent) {
        setViewMode(tapEvent, 0);
    }

    /**
     * Rebinds to a new view and resizes the grid; dirty is cleared, so scrollInternal skips tile
     * loading until its offset test succeeds again.
     */
    public synchronized void setViewMode(TapEvent tapEvent,int viewMode) {

        dirty = false;
        // reset() nulls the view and mapInfo, so it must run before the new view is assigned;
        // called after, it would wipe the view just set.
        reset();
        // setup default anchor
        view = tapEvent;
        mapInfo = view.getInfo();
        // The view area is never smaller than the display: a view 200 high on a 320-high display
        // gives viewHeight 320.
        viewHeight = tapEvent.height < height ? height : tapEvent.height;
        viewWidth = tapEvent.width < width ? width : tapEvent.width;
        boolean shifted;
        // For a square map only one grid side is set here, to the longer display side: a tall
        // display sets viewWidth to height and a wide one sets viewHeight to width; the other side
        // keeps its value.
        if (mapInfo.tileCols == mapInfo.tileRows) {
            if (height > width) {
                tileGrid.viewWidth = height;
            } else {
                tileGrid.viewHeight = width;
            }
            square = true;
        } else {
            square = false;
            tileGrid.viewWidth = width;
            tileGrid.viewHeight = height;
        }
        // The orientation now follows the caller's view mode, 0 when called from setView.
        OrientationTracker.setRotation(viewMode);
        shifted = !(mapInfo.panX == 0 && mapInfo.panY == 0);
        tileGrid.configure(shifted,
                !OptionStore.getInstance().getBoolean("map blocking") && shifted,
                tapEvent);
    }

    /**
     * Moves the anchor to the new destination
     */
    @Override
    public synchronized void setAnchor(int x, int y) {

        // Without a view the call does nothing. Otherwise mapInfo is refreshed, the new position
        // is applied with applyView, the grid is sized, the map is checked against it and
        // moveAnchor is called with syncScroll set.
        if (view != null) {

            MapInfo mi = view.getInfo();
            if (mi != mapInfo) {
                mapInfo = mi;
            }
            // Anchor read before applyView; moveAnchor below is called with this earlier position,
            // not with x and y.
            int lastLocationX = getAnchorX();
            int lastLocationY = getAnchorY();
            applyView(x, y, view);

            // square maps use the longer display side for both dimensions
            if (mapInfo.tileCols == mapInfo.tileRows) {
                if (height > width) {
                    tileGrid.viewWidth = height;
                    tileGrid.viewHeight = height;
                } else {
                    tileGrid.viewWidth = width;
                    tileGrid.viewHeight = width;
                }
                square = true;
            } else {
                square = false;
                tileGrid.viewWidth = width;
                tileGrid.viewHeight = height;
            }

            // The map is accepted when it is square or at least as large as the grid view on both
            // sides; otherwise busy is cleared and the call fails. Example: a 200 by 400 map
            // against a 240 by 320 view fails, since 200 is below 240.
            if (!(tileGrid.mapHeight == tileGrid.mapWidth ||
                    (tileGrid.mapHeight >= tileGrid.viewHeight &&
                     tileGrid.mapWidth >= tileGrid.viewWidth))) {

                busy = false;

                throw new IllegalArgumentException(
                        "Die aktuelle Karte unterst\u00fctzt nicht die Displayabmessungen!");
            }

            try {
                // With syncScroll set, a requestScroll reached during this call runs run() on this
                // thread instead of posting it; the finally block resets syncScroll and busy even
                // on failure, and failures are logged rather than rethrown.
                syncScroll = true;
                moveAnchor(lastLocationX, lastLocationY);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLog.error("0057 set map Anchor failed!", e);
            } finally {
                syncScroll = false;
                busy = false;
            }
        }
    }

    /**
     * Created in the constructor after the first onSettingChanged calls; the blocking branch of
     * onSettingChanged needs it to exist.
     */
    private TileGrid tileGrid;
    private Widget fallback;

    // from display listener
    @Override
    public synchronized void onSettingChanged(String key) {
        // Keys are matched exactly; any other key is ignored.
        if (key.equals("map rotation")) {
            OrientationTracker.setState(OptionStore.getInstance().getInt(key));
        } else if (key.equals("map blocking")) {
            tileGrid.setBlocking(OptionStore.getInstance().getBoolean(key));
        } else if (key.equals("map next")) {
            autoNext = OptionStore.getInstance().getBoolean(key);
        }
    }

    /**
     * Waits for the anchor move as waitForScroll does, then flushes the grid only when blocking is
     * set.
     */
    public void scrollToBlocking(int anchorXFinal, int anchorYFinal, boolean blocking)
            throws InterruptedException {
        waitForScroll(anchorXFinal, anchorYFinal);
        if (blocking) {
            tileGrid.flush();
        }
    }

    public void waitForScroll(int anchorXFinal, int anchorYFinal)
            throws InterruptedException {
        // Tries up to 40 times, 50 ms apart, about two seconds of sleep in all; if no attempt
        // succeeds it returns without error. An interrupt ends the wait with InterruptedException.
        for (int c = 0; c < 40; c++) {
            if (moveAnchorInternal(anchorXFinal, anchorYFinal, true)) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /**
     * Must return null if projection is not available
     */
    @Override
    public int[] projectPoint(Position pos) {
        // Returns null when pos or view is null; otherwise the view's pixel, and as a side effect
        // the anchor moves to that pixel scaled by mapInfo and truncated, e.g. pixel (100, 50)
        // with scales 2.0 and 0.5 gives (200, 25).
        int[] result = null;
        if (pos != null && view != null) {
            result = view.toPixel(pos);
            // center the anchor on the projected point
            moveAnchorInternal((int) (result[0] * mapInfo.scaleX),
                    (int) (result[1] * mapInfo.scaleY), false);
        }
        return result;
    }

    /**
     * Passes false where waitForScroll passes true for the same call, and returns its result.
     */
    public boolean moveAnchor(int x, int y) {
        return moveAnchorInternal(x, y, false);
    }

    /**
     * draw() only shows the pointer when both coordinates are above 0.
     */
    public void setPointer(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    @Override
    public void setPointerDrag(int x, int y, boolean forced) {
        pointerX = x;
        pointerY = y;
        forcePointer = forced;
    }

    /**
     * Tells run() whether the grid can load tiles at the anchor plus the given offset; it is
     * always false while the grid is idle.
     */
    public boolean canMoveTo(int dx, int dy) {
        boolean result = false;
        if (!tileGrid.idle) {
            // default to current offset
            int wx = this.offsetX, wy = this.offsetY;
            // check for map end limit
            int x = width + dx, y = height + dy;
            // An offset that would reach the map limit is replaced by the current one: with width
            // 240, dx 20 and limitX 250, 260 is not below 250, so dx becomes offsetX.
            dx = x < tileGrid.limitX ? dx : wx;
            dy = y < tileGrid.limitY ? dy : wy;
            // apply square map correction
            if (square) {
                // For a square map EDGE is taken off the offset on the long display axis, floored
                // at 0: dx equal to EDGE + 12 becomes 12, and any dx up to EDGE becomes 0.
                if (height > width) {
                    dx = dx > EDGE ? dx - EDGE : 0;
                } else {
                    dy = dy > EDGE ? dy - EDGE : 0;
                }
            }
            // The false flag is the only difference from the canLoad call in scrollInternal.
            result = tileGrid.canLoad(anchorX + dx, anchorY + dy, false);
        }
        return result;
    }

    /**
     * @param dx scroll offset X
     * @param dy scroll offset Y
     * @return false if a scroll is already in progress
     */
    @Override
    public boolean requestScroll(int dx, int dy) {
        // busy is set before run() so a second request during the load is refused;
        // scrollInternal's finally or run()'s catch clears it. The offsets are stored first
        // because run() reads the fields, not the arguments.
        boolean result = true;
        if (!busy) {
            // set busy to recognize scroll is in progress
            busy = true;
            this.offsetX = dx;
            this.offsetY = dy;
            // Outside setAnchor the run is posted to the UI thread; inside it, run() executes on
            // the caller's thread.
            if (!syncScroll) {
                // scroll asynchronously
                GuiMaster.runOnUi(this);
            } else {
                this.run();
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Loads the tiles for the given offset and scrolls to it.
     * @param dx
     * @param dy
     */

	private void scrollInternal(int dx, int dy) {
		// Tiles are loaded only once dirty is set or when the XOR of the two offsets equals BITS;
		// after the first load dirty stays true, so later calls load each time until setViewMode
		// clears it. An offset is stored only when it keeps the display below the map limit;
		// otherwise the old offset stays.
		try {
			synchronized (this) {
				if (dirty || (dx ^ dy) == BITS) {
					dirty = true;
					// we allow the map size to be x plus EDGE where X is odd
					// EDGE makes the map square -> allow rotation
					int x = width + dx, y = height + dy;
					// enforce the proper map limits
					if (x < tileGrid.limitX) {
						this.offsetX = dx;
					}
					if (y < tileGrid.limitY) {
						this.offsetY = dy;
					}
					// As in canMoveTo, a square map takes EDGE off the long axis, but here the
					// result may go below 0, except that in mode 0 a negative anchor on that axis
					// sets the offset to 0.
					int wx = this.offsetX, wy = this.offsetY;
					if (square) {
						if (height > width) {
							wx = this.offsetX - EDGE;
							wx = mode != 0 ? wx : anchorX < 0 ? 0 : wx;
							wy = this.offsetY;
						} else {
							wx = this.offsetX;
							wy = this.offsetY - EDGE;
							wy = mode != 0 ? wy : anchorY < 0 ? 0 : wy;
						}
					}
					// Only on the second pass of run(), with pendingScroll set: if the grid can
					// load there, the lock that draw() checks through canDraw is taken and the
					// array dropped, so loadTiles builds a new one.
					if (pendingScroll) {
						if (tileGrid.canLoad(anchorX + wx, anchorY + wy, true)) {
							// quick swap to load overlay
							drawLock.lock(this);
							drawing = true;
							tiles = null;
						}
					}
					// The old array, or null after the swap above, is handed to loadTiles and its
					// result becomes the new tile array.
					tiles = tileGrid.loadTiles(wx + anchorX, wy + anchorY, tiles);
					drawing = false;
				}
				// Called on every pass with the stored offsets, whether or not tiles were loaded.
				super.requestScroll(this.offsetX, this.offsetY);
			}
		} finally {
			// Runs on every exit, including exceptions, so the lock is released and busy and
			// drawing are cleared for the next request.
			drawLock.unlock(this);
			drawing = false;
			busy = false;
		}
	}

    /**
     * Clears anchor, tiles, map info and view, the grid when it exists, the registry and the
     * offscreen frame, and sets layer 1.
     */
    public synchronized void reset() {
        anchorX = anchorY = 0;
        tiles = null;
        mapInfo = null;
        view = null;
        if (tileGrid != null) {
            tileGrid.clear();
        }

        AppRegistry.clear();
        setLayer(1);
        clearCache();
    }

    /**
     * Hook for animation state changes, does nothing here.
     */
    public void onAnimation(int counter) {

    }

    /**
     * Synchronized so it reads the array under the same monitor that scrollInternal replaces it
     * with.
     */
    public synchronized boolean hasTiles() {
        return tiles != null;
    }

    /**
     * Ready means the grid is not idle; canMoveTo uses the same test.
     */
    @Override
    public boolean isReady() {
        return !tileGrid.idle;
    }


    /**
     * True only while scrollInternal replaces the tile array; handleDrag ignores drags then and
     * nextSpeed keeps its timestamp.
     */
    @Override
    public boolean isDrawing() {
        return drawing;
    }


    /**
     * Returns whether the grid reports itself empty; draw() uses the same test to decide whether
     * to draw the arrow.
     */
    public boolean isLoaded() {
        return tileGrid.isEmpty();
    }

    /**
     * nextSpeed runs on every call, so repeated key events speed up even when onKeyScroll refuses
     * them. The result is onKeyScroll's: 1 after a move, 0 for an unknown key, -1 while busy.
     */
    public int computeStep(int keyCode, int type) {
        // scroll by key with accelerating step size
        return onKeyScroll(keyCode, type, nextSpeed());
    }

    /**
     * Moves the anchor by the finger movement since the last accepted point, turned by the
     * orientation and divided by the scale. A start of -1 means no drag is active, so the first
     * event seeds it with its own point and gives a zero move.
     */
    private boolean handleDrag(int x, int y, boolean drag) {
        boolean proceed = false;
        // handle possible invalidation from prev start
        if (touchX < 0) {
            touchX = x;
        }
        if (touchY < 0) {
            touchY = y;
        }
        // while dragging ignore small moves and moves during scrolling
        if (!drag || (!busy && !drawing &&
                (16 < Geometry.squaredDistance(touchX, touchY, x, y) ))) {
            // Reached for a press, or for a drag when no scroll or tile swap is running and the
            // squared distance exceeds 16: a move of (3, 3) gives 18 and passes, (2, 3) gives 13
            // and does not.
            int ltpx = getAnchorX();
            int ltpy = getAnchorY();
            int dx, dy;
            // Orientation 0 moves the anchor against the finger, 3 with it, and 5 and 6 swap the
            // axes; any other orientation gives no move. Example: under orientation 5 a finger
            // move of +10 in x yields dy 10.
            switch (OrientationTracker.getRotation()) {
                case 0:
                    dx = (x - touchX) * -1;
                    dy = (y - touchY) * -1;
                    break;
                case 3:
                    dx = (x - touchX) * 1;
                    dy = (y - touchY) * 1;
                    break;
                case 5:
                    dy = (x - touchX) * 1;
                    dx = (y - touchY) * -1;
                    break;
                case 6:
                    dy = (x - touchX) * -1;
                    dx = (y - touchY) * 1;
                    break;
                default:
                    dx = 0;
                    dy = 0;
                    break;
            }
            // handle acceleration
            int unit = currentScale();
            // Integer division by the scale truncates toward zero, then each step is clamped to
            // 50: dx -130 at scale 2 gives -65, clamped to -50.
            dx = dx / unit;
            dy = dy / unit;
            dx = dx > 50 ? 50 : dx < -50 ? -50 : dx;
            dy = dy > 50 ? 50 : dy < -50 ? -50 : dy;
            int ax = dx + ltpx;
            int ay = dy + ltpy;
            // The reference point moves only when a move is accepted, so small drags add up until
            // they pass the threshold.
            touchX = x;
            touchY = y;
            // A failed move is ignored and the event still counts as handled.
            try {
                moveAnchor(ax, ay);
            } catch (Exception e) {
                // ignore
            }
            proceed = true;
        }
        return proceed;
    }

    @Override
    public boolean onDragMove(int x, int y) {
        return handleDrag(x, y, true);
    }

    @Override
    public boolean onPress(int x, int y) {
        // A press clears busy, so a stuck scroll request cannot block touch scrolling, and starts
        // a new drag from the pressed point.
        busy = false;
        touchX = touchY = -1;
        // With the start cleared, handleDrag seeds it from the press point, so the press requests
        // the current anchor again.
        return handleDrag(x, y, false);
    }

    @Override
    public boolean onRelease(int x, int y) {
        // Clearing the start makes the next drag begin at its own first point; the release is
        // always consumed.
        touchX = -1;
        touchY = -1;
        return true;
    }

    /**
     * Scrolls by key, key codes: 1 up, 2 left, 5 right, 6 down.
     */
    public int onKeyScroll(int keyCode, int type, int steps) {
    	// Returns -1 while busy or when steps is -1, 0 for a key other than 1, 2, 5 or 6, and 1
    	// after a move attempt.
    	int result = 1;
        if (busy) {
            result = -1;
        } else {
            // lastKey keeps the pressed key, not the remapped one, for the arrow drawn in
            // draw(). An unknown key resets it to -1.
            this.lastKey = keyCode;
            if (steps != -1) {
                int dx, dy;
                // The key is turned to the map's direction: orientation 3 reverses it, 5 maps up,
                // down, left, right to left, right, down, up, and 6 maps them to right, left, up,
                // down; other orientations keep it.
                int rot = OrientationTracker.getRotation();
                int ltpx = getAnchorX();
                int ltpy = getAnchorY();

                // map the key to the direction in the current rotation
                switch (keyCode) {
                    case 1:
                        switch (rot) {
                            case 5:
                                keyCode = 2;
                                break;
                            case 6:
                                keyCode = 5;
                                break;
                            case 3:
                                keyCode = 6;
                                break;
                        }
                        // Any known key makes draw() point the arrow by lastKey; nothing in this
                        // class sets it back to false.
                        showKeyArrow = true;
                        break;
                    case 6:
                        switch (rot) {
                            case 5:
                                keyCode = 5;
                                break;
                            case 6:
                                keyCode = 2;
                                break;
                            case 3:
                                keyCode = 1;
                                break;
                        }
                        showKeyArrow = true;
                        break;
                    case 2:
                        switch (rot) {
                            case 5:
                                keyCode = 6;
                                break;
                            case 6:
                                keyCode = 1;
                                break;
                            case 3:
                                keyCode = 5;
                                break;
                        }
                        showKeyArrow = true;
                        break;
                    case 5:
                        switch (rot) {
                            case 5:
                                keyCode = 1;
                                break;
                            case 6:
                                keyCode = 6;
                                break;
                            case 3:
                                keyCode = 2;
                                break;
                        }
                        showKeyArrow = true;
                        break;
                    default:
                        this.lastKey = -1;
                        return 0;
                }
                // move the anchor in the resulting direction
                switch (keyCode) {
                    // Moves by steps from the current anchor: with the anchor at (100, 100), steps
                    // 4 and key 1 turned into 2 under orientation 5, the request is (96, 100).
                    case 1:
                        dx = ltpx;
                        dy = ltpy - steps;
                        break;
                    case 6:
                        dx = ltpx;
                        dy = ltpy + steps;
                        break;
                    case 2:
                        dx = ltpx - steps;
                        dy = ltpy;
                        break;
                    case 5:
                        dx = ltpx + steps;
                        dy = ltpy;
                        break;
                    default:
                        return 0;
                }
                // A failed move is ignored; the result stays 1.
                try {
                    moveAnchor(dx, dy);
                } catch (Exception e) {
                    // ignore
                }
            } else {
            	result = -1;
            }
        }
        return result;
    }

    /**
     * Runs the scroll logic on the caller's thread with the stored offsets.
     */
    @Override
    public void refresh() {
        // load image and notify listener
        this.run();
    }

    @Override
    public void run() {
        try {

            // First pass: when enabled, nothing pending and the grid can load at the stored
            // offset, pendingScroll is set, onAnimation(2) is called and the run is posted again;
            // busy stays set, so further requests are refused. Second pass, or when no load is
            // possible: scrollInternal applies the offset, onAnimation(3) follows a two-pass
            // scroll and onAnimation(1) a direct one, and pendingScroll is cleared.
            if (enabled && !pendingScroll && canMoveTo(offsetX, offsetY)) {
                pendingScroll = true;
                onAnimation(2);
                // run again to load the tiles
                GuiMaster.runOnUi(this);
            } else {
                // scroll to next position
                scrollInternal(offsetX, offsetY);
                // load done, invoke next load
                busy = false;

                if (enabled) {
                    if (pendingScroll) {
                        onAnimation(3);
                    } else {
                        onAnimation(1);
                    }
                }
                pendingScroll = false;
            }

            // nextPending arms the switch: a run away from the end sets it, and the next run at
            // the end with autoNext on fires once and clears it, so a run at the end without an
            // earlier arming run does not switch.
            if (enabled && autoNext && (endReached || showEndBar || offsetX <= 0 || offsetY <= 0)) {
                fireNextMap();
            } else {
                nextPending = true;
            }
        } catch (Exception e) {
            // busy is cleared so a failed run does not block later requests; the error is logged,
            // not rethrown.
            busy = false;
            ErrorLog.error("0057 set map Anchor failed!", e);
        }
    }

    public void fireNextMap() {
        // Fires only when armed by run() and automatic switching is on; onAnimation(4) is the
        // signal, and the flag is cleared so it fires once per arming.
        if (nextPending && autoNext) {
            onAnimation(4);
            nextPending = false;
        }
    }

    @Override
    public Position getCenterPoint() {
        // && binds tighter than ||, so null is returned when both shifts are zero or when there is
        // no view.
        if (shiftX == 0 && shiftY == 0 || view == null) {
            return null;
        }
        // ask view to convert screen coordinates to geographic coordinates
        return view.toPosition(getAnchorX(), getAnchorY());
    }

    /**
     * Paints the tiles into an offscreen frame of 1/scale the display size and returns it, or null
     * when wait is set, tiles exist and the grid still has pending loads. Example: a 240 by 320
     * display at scale 2 gives a 120 by 160 frame with dx 60 and dy 80.
     */
    public synchronized Image renderTiles(int scale,
                                                  boolean wait, Image pivot, boolean dbl) {
        Image frame = null;
        int rot = OrientationTracker.getRotation();
        int w = width / scale, h = height / scale;
        int dx = (width - w) / 2, dy = (height - h) / 2;
        ImageSlot[] mv = tiles;
        if (!wait || mv == null || !tileGrid.isPending()) {
            // draw into graphics
            if (pivot == null) {
                if (cacheImage == null
                    || cacheImage.getWidth() != w
                    || cacheImage.getHeight() != h) {
                    cacheImage = ImageFactory.create(w, h, false);
                }
                frame = cacheImage;
            } else {
                frame = pivot;
            }
            Graphics g = frame.getGraphics();
            int gc = g.getColor();

            // The Painter bracket is used only with fastPaint on and at scale 1.
            boolean fix = GuiMaster.fastPaint
                          && currentScale() == 1;

            if (fix) {
                Painter.begin(g);
            }
            boolean init = false;
            ClipGraphics ag = null;

            // With dbl unset and a ClipGraphics target the rotation goes into the graphics and rot
            // becomes 0, so tiles are drawn unturned; drawScaled sets dbl, so its frame keeps
            // per-tile rotation.
            if (!dbl && g instanceof ClipGraphics) {
                ag = (ClipGraphics) g;
                if (rot != 0) {
                    ag.save();
                    ag.setRotation((float) OrientationTracker.getRotationOffset(rot));
                    init = true;
                    rot = 0;
                }
            }

            if (mv != null) {
                // In grid mode 0 the slots are placed by layoutItems whenever the map is turned or
                // square.
                if (tileGrid.mode == 0 &&
                        (rot != 0 || square)) {
                    ImageSlot.layoutItems(mv, width, height,
                            EDGE, rot, square);
                }
                for (int i = 0; i < mv.length; i++) {
                    ImageSlot t = mv[i];
                    if (t != null) {
                        // translate is relative, so subtracting the current translation sets it to
                        // exactly (-dx, -dy): from 0 it moves to (-60, -80) for dx 60 and dy 80,
                        // and later tiles leave it there.
                        if (scale != 1) {
                            // set the correct offset
                            g.translate(-dx - g.getTranslateX(), -dy - g.getTranslateY());
                        }
                        if (t.image != null) {
                            if (tileGrid.mode != 0) {
                                // as in draw(): the tile corner is turned by transformPoint
                                tmpPoint = transformPoint(rot, t);
                                g.drawImage(t.image, t.x, t.y, t.width, t.height,
                                        rot, (int) tmpPoint[0], (int) tmpPoint[1], 0);
                            } else {
                                g.drawImage(t.image, t.x, t.y, t.width, t.height,
                                        rot, t.xPosition, t.yPosition, 0);
                            }
                        } else {
                            // drawPlaceholder changes the color, so the caller's color is restored
                            // after each placeholder.
                            drawPlaceholder(g, t, rot);
                            g.setColor(gc);
                        }
                    }
                }
            }
            // The rotated state is undone only when it was applied here.
            if (ag != null && init) {
                // restore clipping and transformations
                ag.setClip(false);
                ag.restore();
            } else if (fix) {
                Painter.end(g);
            }
        }
        return frame;
    }

    /**
     * Get the next speed needed
     * */
    private int nextSpeed() {

        // Speed restarts at 2 after a pause of over a second and otherwise grows by 2 up to 32:
        // presses 300 ms apart give 2, 4, 6 and so on.
        long time = System.currentTimeMillis();
        if (time - lastStepTime > 1000L) {
            // no steps taken, start from scratch
            scrollSpeed = 2;
        } else if (scrollSpeed < 32) {
            //accumulate steps
            scrollSpeed += 2;
        }
        // During a tile swap the time is not recorded, so the next step still measures its gap
        // from the last step taken outside a swap.
        if (!isDrawing()) {
            lastStepTime = time;
        }
        return scrollSpeed;
    }

    /**
     * clean the cache
     */
    private synchronized void clearCache() {
        // Only drops the references; unlike finalize, it does not recycle the bitmap.
        if (cacheImage != null) {
            cacheImage = null;
            srcRow = null;
            scaledRow = null;
        }
    }

    /**
     * Draw the graphics with scaling acceleration !
     *
     * @param g
     * @param scale
     */
    private void drawScaled(Graphics g, int scale) {
        // draw scaled background image

        Image frame = renderTiles(scale, false, null, true);

        // paint the image but scaling it
        if (frame != null) {
            // The frame comes from renderTiles with wait off and dbl on. A ClipGraphics target
            // stretches it with drawImage; other targets get a software stretch row by row.
            if (g instanceof ClipGraphics) {
                ((ClipGraphics) g).drawImage(frame, 0, 0, width, height, true);
            } else {
                // sw is the stretched row width: a 120-pixel frame at scale 2 gives 240.
                int w = frame.getWidth(), sw = w * scale, h = frame.getHeight();
                // Buffers are reallocated only when a size changes; they are always created
                // together, so srcRow is set whenever scaledRow is.
                if (scaledRow == null || scaledRow.length != sw || srcRow.length != w) {
                    srcRow = new int[w];
                    scaledRow = new int[sw];
                }
                // Each source row y fills rows scale*y to scale*y + scale - 1: at scale 2, row 5
                // fills rows 10 and 11.
                for (int y = 0, ty = 0; y < h; y++, ty += scale) {
                    // fetch source
                    frame.getRGB(srcRow, 0, w, 0, y, w, 1);
                    int tx = 0;
                    // stretch line horizontally
                    for (int x = 0; x < w; x++) {
                        // Each pixel is written scale times in a row, so a 3-pixel row at scale 2
                        // becomes 6 pixels.
                        int c = srcRow[x];
                        for (int k = 0; k < scale; k++, tx++) {
                            scaledRow[tx] = c;
                        }
                    }
                    // stretch vertically
                    for (int k = 0; k < scale; k++) {
                        // draw stretched line
                        g.drawRGB(scaledRow, 0, sw, 0, ty + k, sw, 1, false);
                    }
                }
            }
        }
    }

    public void drawBorder(Graphics g) {
        int rot = OrientationTracker.getRotation();
        // Only a non-square map under orientation 5 or 6 gets the white strips, EDGE wide, across
        // both ends of the longer display side.
        boolean sub = !square && (rot == 6 || rot == 5);
        if (sub) {
            // fill small edge out of view
            g.setColor(0xffffff);
            if (width < height) {
                g.fillRect(0, 0,
                        width, EDGE);
                g.fillRect(0, height - EDGE - 1,
                        width, height);
            } else {
                g.fillRect(0, 0,
                        EDGE, height);
                g.fillRect(width - EDGE, 0,
                        width, height);
            }
        }
    }

    /**
     * Replace a missing map part graphics with a checkered pattern
     */
    private void drawPlaceholder(Graphics g, ImageSlot t, int rot) {
        // Under orientations 5 and 6 the slot's width and height swap.
        int h = t.height, w = t.width;

        if (rot == 5 || rot == 6) {
            h = t.width;
            w = t.height;
        }
        // In grid mode 1 the slot keeps its unturned place, so its corner is turned as a tile's.
        float[] p = tileGrid.mode != 0 ? transformPoint(rot, t) : new float[] { t.xPosition, t.yPosition };
        int px = (int) p[0], py = (int) p[1];
        g.setColor(0xFFDDDDDD);
        g.fillRect(px, py, w, h);

        g.setColor(0xFFB0B0B0);
        // The grid step is a 25th of the longer display side, e.g. 12 for a 320-high display;
        // lines within half a step of the far edge are skipped.
        int step = height > width ?
                height / 25 : width / 25;

        for (int y = py, ey = py + h - step / 2;
             y < ey; y += step) {
            g.drawLine(px, y, px + w, y);
        }
        for (int x = px, ex = px + w - step / 2;
             x < ex; x += step) {
            g.drawLine(x, py, x, py + h);
        }
    }

    /**
     * Writes into the shared tmpPoint and returns that same array, so a result holds only until
     * the next call. The corner is turned about the view center; orientation 3 then subtracts the
     * tile width and height, 5 only the width and 6 only the height, and any other orientation
     * returns the corner unturned.
     */
    public float[] transformPoint(int orientation, ImageSlot t) {
        tmpPoint[0] = t.xPosition;
        tmpPoint[1] = t.yPosition;
        switch (orientation) {
            case 3:
                rot180.transform(tmpPoint, 0, tmpPoint, 0, 1);
                // Example: a turned corner (240, 320) for a 100 by 80 tile becomes (140, 240).
                tmpPoint[0] = tmpPoint[0] - t.width;
                tmpPoint[1] = tmpPoint[1] - t.height;
                break;
            case 5:
                rot90.transform(tmpPoint, 0, tmpPoint, 0, 1);
                tmpPoint[0] = tmpPoint[0] - t.width;
                break;
            case 6:
                rot270.transform(tmpPoint, 0, tmpPoint, 0, 1);
                tmpPoint[1] = tmpPoint[1] - t.height;
                break;
        }
        return tmpPoint;
    }

    /**
     * Draws the tiles and the overlays, returns false if nothing was drawn.
     */
    @Override
    public boolean draw(Graphics g) {

        // Draws only when drawLock allows this graphics or its mode is non-zero; the tile array is
        // read once into mv, so a swap during the pass does not change the array being painted.
        ImageSlot[] mv = null;
        boolean done = false;
        boolean drawn = false;
        if (drawLock.canDraw(g) || g.getMode() != 0) {

            int rot = OrientationTracker.getRotation();
            int gc = g.getColor();
            try {
                mv = tiles;
                done = mv != null;
                int sc = currentScale();
                if (done) {
                    // While loading is set the method returns false until every slot has an image,
                    // and the finally block still unlocks and restores the color; after one
                    // complete check loading stays off.
                    if (loading) {
                        // wait for all images to load
                        for (int i = 0; i < mv.length; i++) {
                            ImageSlot t = mv[i];
                            if (t == null || t.image == null) {
                                return false;
                            }
                        }
                        loading = false;
                    }
                    boolean transform = g instanceof ClipGraphics;
                    ClipGraphics ag = null;
                    boolean init = false;
                    // A ClipGraphics target takes the rotation and scale itself, after which rot
                    // is 0 and sc 1, so tiles are painted unturned at full size and clipped; other
                    // targets with a scale above 1 go through drawScaled.
                    if (g instanceof ClipGraphics) {
                        ag = (ClipGraphics) g;
                        if (rot != 0) {
                            ag.save();
                            ag.setRotation(OrientationTracker.getRotationOffset(rot));
                            init = true;
                            rot = 0;
                        }
                        if (sc > 1) {
                            if (!init) {
                                ag.save();
                                init = true;
                            }
                            ag.setScale(sc);
                            ag.setClip(true);
                            sc = 1;
                        }
                    }

                    if (tileGrid.mode == 0 &&
                            (rot != 0 || square)) {
                        ImageSlot.layoutItems(mv, width, height,
                                EDGE, rot, square);
                    }
                    if (sc == 1) {
                        // At scale 1 the offscreen frame is not needed, so it is dropped.
                        clearCache();
                        for (int i = 0, il = mv.length; i < il; i++) {
                            ImageSlot t = mv[i];
                            // Slots with no width or height are skipped.
                            if (t != null && t.width > 0 && t.height > 0) {
                                if (t.image != null) {
                                    if (tileGrid.mode != 0) {
                                        // With the graphics already turned, a tile in a non-zero
                                        // grid mode is drawn whole at its unturned position;
                                        // otherwise its corner is turned by transformPoint.
                                        if (transform) {
                                            g.drawImage(t.image, t.xPosition, t.yPosition, 0);
                                        } else {
                                            tmpPoint = transformPoint(rot, t);
                                            g.drawImage(t.image, t.x, t.y, t.width, t.height,
                                                    rot, (int) tmpPoint[0], (int) tmpPoint[1], 0);
                                        }
                                    } else {
                                        g.drawImage(t.image, t.x, t.y, t.width, t.height,
                                                rot, t.xPosition, t.yPosition, 0);
                                    }
                                } else {
                                    drawPlaceholder(g, t, rot);
                                    g.setColor(gc);
                                }
                            }
                        }
                    } else {
                        drawScaled(g, sc);
                    }

                    // Undoes the rotation, scale and clip only when they were set here.
                    if (ag != null && init) {
                        ag.setClip(false);
                        ag.restore();
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                // Every filled slot's state is logged before the exception is passed on.
                for (int i = 0; i < mv.length; i++) {
                    if (mv[i] == null) continue;
                    ErrorLog.logDebug("Err> " + i + " sc " + currentScale() + "or " + rot +
                            "img " + mv[i].image +
                            " " + mv[i].position +
                            " mX:" + mv[i].x + " mY:" + mv[i].y +
                            " mXa:" + mv[i].xPosition + " mYa:" + mv[i].yPosition +
                            " W:" + mv[i].width + " H:" + mv[i].height);
                }
                throw e;
            } finally {
                // The color is restored and the lock released on every exit, including the early
                // return and a rethrown error.
                g.setColor(gc);
                drawLock.unlock(g);
            }
            // draw overlays
            if (done) {
                // Overlays are drawn only when the clip state is 0. rot is the value left by the
                // tile pass, so after a turned ClipGraphics it is 0 and the arrow takes the case-0
                // shift.
                if (g.getClipState() == 0) {
                    int x = ARROW_X;
                    int y = ARROW_Y;
                    // In non-zero mode the arrow follows the anchor: under orientation 0 with
                    // anchorY 30 its y is ARROW_Y minus 30.
                    if (mode != 0) {
                        // shift the arrow with the anchor
                        switch (rot) {
                            case 0:
                                x = ARROW_X;
                                y = ARROW_Y - anchorY;
                                break;
                            case 3:
                                x = ARROW_X;
                                y = ARROW_Y + anchorY;
                                break;
                            case 5:
                                x = ARROW_X;
                                y = ARROW_Y - anchorX;
                                break;
                            case 6:
                                x = ARROW_X;
                                y = ARROW_Y + anchorX;
                                break;
                        }
                    }
                    // The arrow points by lastKey after a key scroll and uses direction 0
                    // otherwise.
                    if (!tileGrid.isEmpty()) {
                        if (showKeyArrow) {
                            Theme.drawArrow(g, x,
                                    y, lastKey);
                        } else {
                            Theme.drawArrow(g, x,
                                    y,
                                    0);
                        }
                    }
                    g.setColor(0xFF0000FF);
                    // endReached draws a vertical line at the arrow's x, showEndBar alone a
                    // horizontal one at its y; the label sits 7 pixels right of and below the
                    // arrow point.
                    if (endReached || showEndBar) {
                        if (endReached) {
                            g.drawLine(x, 0, x, height);
                        } else {
                            g.drawLine(0, y, width, y);
                        }
                        g.drawString("Ende", x + 7, y + 7, Graphics.LEFT | Graphics.TOP);
                    }
                    // The pointer shows only with both coordinates above 0, and then only when it
                    // lies outside the view or is forced; its view-relative position is turned by
                    // rotatePoint in the reused pointerPos buffer and drawn from the arrow point.
                    if (pointerX > 0 && pointerY > 0) {
                        int px = pointerX - getViewX();
                        int py = pointerY - getViewY();
                        // check if pointer is within view
                        if (px < 0 || px > width
                            || py < 0 || py > height
                            || forcePointer) {
                            g.setColor(Theme.pointerColors[0]);

                            pointerPos[0] = px;
                            pointerPos[1] = py;
                            rotatePoint(pointerPos);
                            Theme.drawPointer(g, x, y,
                                    pointerPos[0],
                                    pointerPos[1], Theme.pointerStyle);
                        }
                    }
                }
            } else if (fallback != null) {
                // With no tiles the fallback is drawn as visible and its earlier visibility
                // restored; without it a black rectangle covers the grid view.
                boolean shown = fallback.isVisible();
                fallback.setVisible(true);
                fallback.draw(g);
                fallback.setVisible(shown);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, tileGrid.viewWidth, tileGrid.viewHeight);
            }
            g.setColor(gc);
            // True whenever the lock allowed drawing, even if only the fallback was shown; false
            // only when the lock refused or loading was still waiting.
            drawn = true;

        }
        return drawn;
    }

    @Override
    public String toString() {
        return "Map";
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

}
