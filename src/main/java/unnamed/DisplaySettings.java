/*
 * Holds the display geometry in static fields shared by every map layer and, for each layer, its
 * map view with a base anchor and a committed scroll shift. setSize or resize sets the shared
 * sizes and, for a layer with a view, reapplies its anchor so the same map pixel stays at the
 * centre. Moves go through moveAnchorInternal, which clamps the target to the map and commits a
 * shift with requestScroll; requestScroll also sets the shared upper-left offset. adjustPoint and
 * rotatePoint map view points to display points by zoom and rotation, and subclasses supply draw.
 */
package unnamed;

/**
 * Base of the map layers (the map view and the overlays drawn over it): the shared display size
 * and view position, and the view state of a layer showing a map: its anchor, scroll shift, zoom
 * and rotation handling.
 *
 * The anchor is the map pixel at the display centre: the base anchorX/anchorY plus the committed
 * scroll shift plus half the display.
 */
public abstract class DisplaySettings implements Widget, GpsLayer {

    /** Display size used by the map layers. */
    public static int width, height;

    /** Display centre. */
    public static int centerX, centerY;

    /** Sizes replacing the view size outside full display mode when positive. */
    public static int forcedWidth, forcedHeight, overrideWidth, overrideHeight;

    /** Map pixel of the upper left display corner of the shown map. */
    public static int offsetX, offsetY;

    /** Vertical shift of the reticle centre. */
    public static int offset;

    /** Current zoom factor, 1 unscaled. */
    public static float scale = 1;

    /** Set once the map screen has been painted. */
    public static boolean painted;

    /** True while the map follows the GPS position. */
    public static boolean tracking;

    /** Half the difference of the display sides: what a square view reaches past the shorter side. */
    protected static int EDGE;

    /** Base position of the direction arrow (the display centre). */
    protected static int ARROW_X, ARROW_Y;

    /** Layer bounds: left edge and bottom edge. */
    protected static int left, bottom;

    /** Padding of the visibility test while the map is turned. */
    protected static int tolerance;

    /** Scroll offsets with this XOR force a tile reload. */
    protected static final int BITS = -1;

    protected TapEvent view;
    protected int viewWidth, viewHeight;
    protected boolean square;
    /** Set by a move, cleared by a new view; tiles reload while it is set. */
    protected boolean dirty;
    protected int anchorX, anchorY;
    /**
     * Committed scroll from the base anchor, set only by requestScroll and setSize.
     */
    protected int shiftX, shiftY;
    protected int mode;
    protected boolean endReached, showEndBar;
    protected boolean visible;
    protected boolean redraw;
    protected boolean active;
    protected InteractionLock interactionLock = new InteractionLock();
    public boolean overlayEnabled = true;

    private int zoom = 1;
    private int layer;
    private boolean rebased;
    /**
     * Starting at -1 makes the first adjustPoint always report a change.
     */
    private int lastZoom = -1, lastRotation = -1;

    public DisplaySettings() {
    }

    public DisplaySettings(TapEvent view) {
        this.view = view;
    }

    /**
     * Sets the display size of all map layers; with a layer, its view is applied anew to the
     * size (which throws IllegalArgumentException when its map is smaller than the display).
     */
    public static void setSize(int w, int h, DisplaySettings layer) {
        // The centre pixel is read before width and height change, since getAnchorX depends on
        // them.
        int ax = layer != null ? layer.getAnchorX() : 0, ay = layer != null ? layer.getAnchorY() : 0;
        width = w;
        height = h;
        centerX = ARROW_X = w / 2;
        centerY = ARROW_Y = h / 2;
        // For 480 x 800 both become 160.
        EDGE = tolerance = Math.abs(w - h) / 2;
        left = 0;
        bottom = h;
        if (layer != null && layer.view != null) {
            // the map pixel at the display centre stays there
            layer.shiftX = ax - layer.anchorX - w / 2;
            layer.shiftY = ay - layer.anchorY - h / 2;
            // Worked example: anchorX 1000, shiftX 0 and an old width of 480 put the centre at
            // 1240; a new width of 800 sets shiftX to 1240 - 1000 - 400 = -160, and setAnchor then
            // clamps and commits this through requestScroll.
            layer.setAnchor(layer.anchorX, layer.anchorY);
        }
    }

    /**
     * Takes the canvas size as the display size.
     */
    public static void apply(int w, int h) {
        if (w != width || h != height) {
            // No layer is passed, so the shift of a shown map is not recomputed.
            setSize(w, h, null);
        }
    }

    public static int getOffsetX() {
        return offsetX;
    }

    public static int getOffsetY() {
        return offsetY;
    }

    /**
     * New display size for this layer's view.
     */
    public void resize(int w, int h) {
        setSize(w, h, this);
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    public boolean isOpaque() {
        return false;
    }

    public boolean isClickable() {
        return false;
    }

    public void release() {
    }

    public void reset() {
    }

    public void setView(TapEvent view) {
        this.view = view;
        // Marks a rebase, so the next moveAnchorInternal does not take its no-change shortcut.
        rebased = true;
    }

    public boolean isReady() {
        return view != null;
    }

    /**
     * True when there is no map to centre on.
     */
    public boolean isBlank() {
        // A view of zero or negative width or height also counts as blank.
        return view == null || view.width <= 0 || view.height <= 0;
    }

    public boolean isDrawing() {
        return false;
    }

    public void refresh() {
    }

    public void updatePath() {
    }

    /**
     * Recomputes the layer and repaints.
     */
    public void redraw() {
        updatePath();
        GuiMaster.repaintCanvas();
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setScale(int zoom) {
        onZoomChanged(zoom);
    }

    public void onZoomChanged(int zoom) {
        // Zooms below 1 become 1; the static scale is shared by all layers, so the layer zoomed
        // last sets it.
        this.zoom = zoom < 1 ? 1 : zoom;
        scale = this.zoom;
    }

    public int currentScale() {
        return zoom;
    }

    // pointer input, not taken by default
    public boolean pointerDown(int x, int y) {
        return false;
    }

    public boolean onTap(int x, int y) {
        return false;
    }

    public boolean onPress(int x, int y) {
        return false;
    }

    public boolean onDragMove(int x, int y) {
        return false;
    }

    public boolean onRelease(int x, int y) {
        return false;
    }

    public void setPointerDrag(int x, int y, boolean forced) {
    }

    /**
     * The map pixel of a position with the anchor moved there; null if projection is not
     * available.
     */
    public int[] projectPoint(Position pos) {
        return null;
    }

    public Position getCenterPoint() {
        // Converts the centre map pixel through the view; null when there is no view.
        return view != null ? view.toPosition(getAnchorX(), getAnchorY()) : null;
    }

    public int getAnchorX() {
        return anchorX + shiftX + width / 2;
    }

    public int getAnchorY() {
        return anchorY + shiftY + height / 2;
    }

    /**
     * Applies a view with (x, y) as its base anchor.
     */
    public void applyView(int x, int y, TapEvent view) {
        this.view = view;
        anchorX = x;
        anchorY = y;
        rebased = true;
    }

    /**
     * Moves the base anchor to (x, y), keeping the display centre.
     */
    public void setAnchor(int x, int y) {
        // The current centre is read before the rebase and then moved back to, so only the split
        // between base and shift changes: with centre 1240 and width 480, setAnchor(1100) gives
        // shift -100.
        int ax = getAnchorX(), ay = getAnchorY();
        applyView(x, y, view);
        moveAnchorInternal(ax, ay, false);
    }

    /**
     * Moves the anchor (the map pixel at the display centre, kept within the map) to (x, y).
     * Returns whether the move was accepted; with reached, whether the anchor is there.
     */
    public boolean moveAnchorInternal(int x, int y, boolean reached) {
        if (view != null) {
            // Clamped to 0 through the map size inclusive, so the centre cannot leave the map.
            x = Math.max(0, Math.min(view.width, x));
            y = Math.max(0, Math.min(view.height, y));
        }
        // This is the shift that puts (x, y) at the centre: width 480, anchorX 1000 and x 1300
        // give dx 60.
        int dx = x - width / 2 - anchorX, dy = y - height / 2 - anchorY;
        // The same target again after a committed move leaves nothing to do, provided no rebase is
        // pending.
        if (dirty && !rebased && dx == shiftX && dy == shiftY) {
            return true;
        }
        dirty = true;
        boolean accepted = requestScroll(dx, dy);
        // With reached, the result is whether the committed shift now equals the request with no
        // rebase pending, not just whether requestScroll accepted.
        return reached ? !rebased && dx == shiftX && dy == shiftY : accepted;
    }

    /**
     * Commits a scroll to shift (dx, dy) from the base anchor.
     */
    public boolean requestScroll(int dx, int dy) {
        shiftX = dx;
        shiftY = dy;
        // offsetX and offsetY are static, so the layer that scrolled last sets the shared corner;
        // with dx 60 from anchorX 1000 it is 1060, and 1060 + 240 is the centre 1300.
        offsetX = anchorX + dx;
        offsetY = anchorY + dy;
        rebased = false;
        return true;
    }

    /** Map pixel of the upper left display corner. */
    public int getViewX() {
        return offsetX;
    }

    public int getViewY() {
        return offsetY;
    }

    /**
     * Turns a display point in place about the display centre by the map rotation.
     */
    public void rotatePoint(int[] p) {
        int x = p[0] - centerX, y = p[1] - centerY;
        // Other rotation values leave the point as it is.
        switch (OrientationTracker.getRotation()) {
            case 5: // 90 degrees clockwise
                // With centre (240, 400), the point (340, 400) becomes (240, 500).
                p[0] = centerX - y;
                p[1] = centerY + x;
                break;
            case 3:
                // Mirrors the point through the centre, a half turn.
                p[0] = centerX - x;
                p[1] = centerY - y;
                break;
            case 6:
                // The opposite quarter turn to case 5: (340, 400) becomes (240, 300).
                p[0] = centerX + y;
                p[1] = centerY - x;
                break;
        }
    }

    /**
     * Turns a point relative to the view origin into a display point for the zoom and rotation.
     * Returns true when zoom or rotation changed since the last call, so cached paths are out of
     * date.
     */
    public boolean adjustPoint(int[] xy) {
        // The zoom is truncated to an integer, so a scale of 1.5 draws as 1.
        int z = (int) scale;
        // Scales about the display centre: with centre 240 and zoom 2, x 340 becomes 440.
        xy[0] = centerX + (xy[0] - centerX) * z;
        xy[1] = centerY + (xy[1] - centerY) * z;
        rotatePoint(xy);
        int rot = OrientationTracker.getRotation();
        // Compares against the values from the previous call on this layer.
        boolean changed = z != lastZoom || rot != lastRotation;
        lastZoom = z;
        lastRotation = rot;
        return changed;
    }

    @Override
    public abstract boolean draw(Graphics g);
}
