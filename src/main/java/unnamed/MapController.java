package unnamed;

/**
 * Map view operations used by the track map handlers, on top of drawing and input handling.
 */
public interface MapController extends WidgetSurface, InputListener {
    int getCount();

    boolean isInside(MapObject first, MapObject second, Position position);

    int[] getTileIndex(Position position);

    MapObject[] getPoints();

    void setEnabled(boolean enabled);

    void setOverlay(MapElement element);

    int getDistance(Position position);

    void setNightMode(boolean nightMode);

    boolean isMoving();

    void setMode(int mode);

    void addOverlay(MapElement element);

    void removeOverlay(MapElement element);

    boolean isLocked();

    Position[] getTracks();

    void showLayer(TrackPoint point, boolean visible);

    Position getPosition();

    void stopTracking();

    boolean isTracking();

    boolean isReady();

    boolean isActive();

    boolean isRouteActive();

    void clearRoute();

    MapObject getCurrentPoint();

    int getStatus(int key);

    /**
     * Blocks until an update; callers must handle InterruptedException.
     */
    void waitForUpdate() throws InterruptedException;

    void setCompass(boolean compass);

    TapEvent getSelection();

    MapElement getLayer();

    boolean isVisible();

    void refresh();

    void setFollow(boolean follow);

    void moveTo(int key, int value);

    int getZoom();
}
