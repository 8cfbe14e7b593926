package unnamed;

/**
 * Map view operations used by the track map handlers, on top of drawing and input handling.
 */
public interface MapController extends WidgetSurface, InputListener {
    int getCount();

    boolean showMap(MapObject first, MapObject second, Position position);

    int[] getTileIndex(Position position);

    MapObject[] getPoints();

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

    boolean isReady();

    boolean isDownloadAreaActive();

    boolean isRouteActive();

    void clearRoute();

    MapObject getCurrentPoint();

    int getStatus(int key);

    /**
     * Zooms out one step; may open another level, so callers must handle InterruptedException.
     */
    void zoomOut() throws InterruptedException;

    void setCompass(boolean compass);

    TapEvent getMapData();

    MapElement getLayer();

    boolean isPositionOnMap();

    void zoomIn();

    void setFollow(boolean follow);

    void setMode(int key, int value);

    void setScaleLimit(int limit);

    int getZoom();
}
