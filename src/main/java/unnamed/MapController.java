/*
 * Declares what the map view offers to the rest of the screen: zoom and level control, position
 * projection and distances, overlays and layers, follow and display modes, the download-area
 * selection and track editing. As it extends WidgetSurface and InputListener, a map controller is
 * also a drawing surface and an input receiver.
 */
package unnamed;

public interface MapController extends WidgetSurface, InputListener {
    int getLevelIndex();

    boolean showMap(MapObject first, MapObject second, Position position);

    int[] projectPosition(Position position);

    MapObject[] getPoints();

    void setOverlay(MapElement element);

    int getDistance(Position position);

    /**
     * PositionDialogListener passes true to save the edited track and false to drop it.
     */
    void endTrackEdit(boolean save);

    boolean isMoving();

    void setMode(int mode);

    void addOverlay(MapElement element);

    void removeOverlay(MapElement element);

    boolean isLocked();

    Position[] getDownloadAreaCorners();

    void showLayer(TrackPoint point, boolean visible);

    Position getPosition();

    void stopTracking();

    boolean isReady();

    boolean isDownloadAreaActive();

    boolean isMapUnloaded();

    void clearRoute();

    MapObject getCurrentMap();

    /**
     * MapMenuHandler reads getStatus(1) as the mode to restore for key 1.
     */
    int getStatus(int key);

    /**
     * Zooms out one step; may open another level, so callers must handle InterruptedException.
     */
    void zoomOut() throws InterruptedException;

    void setDownloadAreaOpen(boolean open);

    TapEvent getMapData();

    MapElement getLayer();

    boolean isPositionOnMap();

    void zoomIn();

    void setFollow(boolean follow);

    /**
     * MapMenuHandler uses key 1 with the values 0, 1 or 2 and key 1000 with the rotation state 0
     * to 2.
     */
    void setMode(int key, int value);

    void setScaleLimit(int limit);

    int getZoom();
}
