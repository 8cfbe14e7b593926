/*
 * This is the main map layer. It routes touch, key and GPS input and map-state changes to its
 * parts: the status bar, gesture handler, scale bar, icon bar, menu controller and statistic
 * overlay. setMapState switches the icons and track menus on whether the current map carries
 * attribute 0x10. buildTrackMenu creates the static track menu items once, and setRecordingState
 * and setTrackFileState relabel them. Pointer handling is split across pressed, released and
 * dragged; they share the skipNextEvent, pendingTap and restoreOverlay flags so that a release
 * knows what its press opened. GPS events count suspendTicks down to close menus after idle time.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import fendelor.apps.navBrowser.NavBrowser;
import fendelor.nms.NmsSendDialog;
import fendelor.statistic.gui.StatisticManagementDialog;
import fendelor.statistic.gui.StatisticProperty;

public class TrackMapActivity extends BaseLayer implements CommandAction,
        TouchListener, KeyListener, MenuListener, MapListener, InputListener {

    /**
     * These items are static, so they outlive an instance: buildTrackMenu creates each one only
     * while it is null and otherwise reattaches it to the new main node. Until then they are null,
     * which setRecordingState and setTrackFileState check through startTrackItem and
     * openTrackItem.
     */
    protected static MenuItem resumeTrackItem;
    protected static MenuItem drawTrackItem;
    protected static MenuItem openTrackItem;
    protected static MenuItem startTrackItem;
    /**
     * Status icons handed to the icon bar in the constructor. set(2) and clear(2) toggle a flag
     * used here to mark the feature as on (recording, locked position, 3D, open overlay, sensor).
     * Being static, that state is shared by every instance.
     */
    protected static IconSpec trackIcon = new IconSpec(1, "trk.png", "TRACK",
            16);
    public static IconSpec statIcon = new IconSpec(2, "stat.png",
            "STATISTIK", 16);
    protected static IconSpec icon3D = new IconSpec(3, "3d.png", "3D",
            16);
    protected static IconSpec angleIcon = new IconSpec(4, "angle.png",
            "NACHT", 16);
    protected static IconSpec sensorIcon = new IconSpec(5, "sensor.png",
            "SENSOR", 16);
    public static IconSpec binocularsIcon = new IconSpec(6, "binoculars.png",
            "NACHT", 16);
    public static IconSpec posIcon = new IconSpec(7, "pos.png", "POS", 16);
    private static IconSpec propertyIcon = new IconSpec(1, "e_prop.png",
            "IconProperty", 16);
    private static IconSpec resetIcon = new IconSpec(2, "statistic_start.png",
            "IconReset", 16);

    /**
     * The map from the last accepted setMapState call. Together with mapState it lets a repeat
     * call with the same controller and map skip the work, unless ignoreState is set.
     */
    private MapObject lastMap;

    private long lastActionTime = 0L;

    /**
     * Created by StatisticMenuHandler on its first property action and reused afterwards.
     */
    public StatisticProperty statisticProperty;

    /**
     * Used by setMapState when the current point has attribute 0x10. The two menu names must
     * exist in the root node, because findItem results are used without a null check; the start
     * item is taken itself, as it reads "Stop Track" during a recording.
     */
    private void disableTrackMenus() {
        // For header maps, the 3D flag is set and the sensor and binocular icons shown, while the
        // track, statistic and angle icons are hidden.
        statIcon.setVisible(false);
        icon3D.setVisible(true);
        icon3D.set(2);
        trackIcon.setVisible(false);
        posIcon.setVisible(true);
        angleIcon.setVisible(false);
        sensorIcon.setVisible(true);
        binocularsIcon.setVisible(true);
        // Icon visibility changed, so the bar is laid out again before the menu is touched.
        iconBar.layoutToScreen();
        menuController.clear();
        menuController.hideNode(4, 1);
        MenuNode node = menuController.getRootItem().getNode();
        MenuItem item = node.findItem("Track Verwaltung");
        item.setEnabled(false);
        item = startTrackItem;
        item.setEnabled(false);
        item = node.findItem("Stop Track");
        item.setEnabled(false);
        // The node is rebuilt once, after all three items have been changed.
        node.rebuild();
        statusBar.clearState();
        statusBar.setShowSatellites(false);

        // A scale-bar failure is only logged, so the icon and menu changes above stay in place.
        try {
            scaleBar.update(mapState.getCurrentMap(), 0);
        } catch (Exception e) {
            ErrorLog.log("setScale", e);
        }
    }

    /**
     * This is the counterpart of disableTrackMenus for ordinary maps. It shows the track,
     * statistic, 3D, position and angle icons, hides the sensor and binocular icons, clears the 3D
     * flag, enables the three track items again and shows nodes 2 and 1.
     */
    private void enableTrackMenus() {

        trackIcon.setVisible(true);
        statIcon.setVisible(true);
        icon3D.setVisible(true);
        posIcon.setVisible(true);
        icon3D.clear(2);
        // the flat map turns with the heading as the angle icon's rotation mode says
        angleIcon.setVisible(true);
        sensorIcon.setVisible(false);
        binocularsIcon.setVisible(false);

        iconBar.layoutToScreen();
        MenuNode node = menuController.getRootItem().getNode();
        MenuItem item = node.findItem("Track Verwaltung");
        item.setEnabled(true);
        item = startTrackItem;
        item.setEnabled(true);
        item = node.findItem("Stop Track");
        item.setEnabled(true);
        node.rebuild();

        menuController.showNode(4, 1);
        menuController.showNode(2, 1);
        // The position icon's flag follows mapState.isLocked(), so mapState must be set;
        // setMapState assigns it before calling here.
        if (mapState.isLocked()) {
            posIcon.set(2);
        } else
            posIcon.clear(2);

    }

    /**
     * Always schedules a single run (period 0) of the given command after the delay.
     */
    protected void startRefresh(int command, int delay) {
        scheduleRefresh(command, delay, 0);
    }

    /**
     * The timer and the task are created only when missing. While a task exists, this call does
     * nothing and the new command, delay and period are ignored until cancelRefresh or stopRefresh
     * clears it.
     */
    protected void scheduleRefresh(int command, int delay, int period) {

        if (refreshTimer == null)
            refreshTimer = new Timer();
        if (refreshTask == null)
            refreshTask = new GpsToggleTask(this, command, delay, period);

    }

    protected Timer refreshTimer;
    int counter = 0, rotateState = 0;
    /**
     * Non-null while a hold refresh is pending. cancelRefresh and stopRefresh null it, which lets
     * scheduleRefresh create the next one.
     */
    protected GpsToggleTask refreshTask;

    /**
     * Statistic overlay, built in the constructor as a StatisticMenuHandler; its tracker is
     * stopped right away.
     */
    protected MapOverlay overlay = null;
    protected boolean nmsEnabled = false;

    /**
     * Set when opening the menu collapses an active overlay, by a gesture press or a soft key.
     * onPointerReleased expands the overlay again once the menu is closed.
     */
    protected boolean restoreOverlay;
    /**
     * Set by presses that only reveal the icon bar or open the menu. The matching release is
     * swallowed, returns false and clears the flag.
     */
    protected boolean skipNextEvent = false;
    protected boolean paused = false;
    /**
     * Set when a press inside the open menu is handled but is not on its open bar. A drag of more
     * than 50 pixels, onHide and every new press clear it.
     */
    protected boolean pendingTap = false;

    protected MapController mapState;
    protected KeyAssignment keyAssignment;
    /**
     * Countdown driven by tickSuspend. suspendInput sets it to 16 and clearSuspend to 0. Positive
     * values count down to 0; from 0 it goes negative while the map is unlocked or a menu is
     * shown, and past -16 the menus close.
     */
    private int suspendTicks;
    protected MapObject activeTarget;

    protected Vector elements = new Vector<>();

    protected CommandAction zoomInAction = new MapAction(this, 1, "Zoom(+)", "Zoom Richtung Details");
    protected CommandAction zoomOutAction = new MapAction(this, 2, "Zoom(-)", "Zoom Richtung Übersicht");
    protected CommandAction trackAction = new MapAction(this, 6, "Spur ein/aus", "Blendet die Spur ein bzw. wieder aus.");
    protected CommandAction crosshairAction = new MapAction(this, 9, "Fadenkreuz ein/aus", "Blendet das Fadenkreuz ein bzw. wieder aus.");
    protected CommandAction rotateAction = new MapAction(this, 10, "Karte drehen", "Karte um 90 oder 270 Grad drehen.");

    private StatisticManagementDialog statisticDialog = null;

    /**
     * Returns true without opening anything when the static layout is forced: an SDK setting of 7
     * or lower, a view side under 270 pixels, no vfp feature, or the perspective option set. An
     * exception while reading these returns false. With the sensor display format it shows a
     * notice and returns false. Otherwise it opens the current map at the current position in 3D
     * and sets the sensor icon's flag whatever open returns.
     */
    public boolean switchTo3D() {

        boolean ok = false;
        try {
            // A setting that parseInt rejects throws into the catch below, so the method returns
            // false.
            boolean useStraight = Integer.parseInt(AppRegistry.getInstance()
                    .getSetting("SdkVersion")) <= 7;
            boolean useAlternative = GuiMaster.instance.getHeight() < 270
                    || GuiMaster.instance.getWidth() < 270;

            boolean useStatic = useStraight || useAlternative
                    || DeviceInfo.hasFeature("vfp") == false;

            // forcedLayout stays true on this path; the 3D path below sets it back to false.
            if (useStatic || "true".equals(OptionStore.getInstance().get("perspective"))) {
                GuiMaster.forcedLayout = true;
                GuiMaster.getInstance().updateViewport();
                return true;
            }
        } catch (Exception e) {
            return ok;
        }
        GuiMaster.forcedLayout = false;
        try {
            // display format 2 is the sensor-driven orientation
            if (OptionStore.getInstance().getInt("disp.format") == 2) {
                Dialogs.show("Info - ", "Die 3D Karte kann nur mit der Displayausrichtung Hoch oder Quer verwendet werden jedoch nicht mit Sensor.");
                return ok;
            }
        } catch (Exception e) {
            // A failure reading the display format is only printed, and the 3D map is still
            // opened.
            e.printStackTrace();
        }

        // Remembered so that selectTrackTarget can return to this map later.
        activeTarget = mapState.getCurrentMap();

        ok = AppRegistry.getInstance().open(activeTarget, mapState.getPosition(), true);
        sensorIcon.set(2);

        return ok;
    }

    /**
     * Acts only when the current map is a header object. If activeTarget still covers the position
     * and is not a header, it is reopened there. Otherwise the first non-header map of type 3 at
     * the position is opened, failing that activeTarget is reopened without a position, and
     * failing that, or on an exception, the registry is reset. For a non-header map it only clears
     * forcedLayout. Every path returns true.
     */
    protected boolean selectTrackTarget() {
        MapObject map;

        // attribute flag 0x10 marks header objects
        if ((mapState.getCurrentMap().attributes & 0x10) != 0) {

            try {
                // Example: a non-header activeTarget covering the position takes the else branch.
                // A null activeTarget, or one outside the position, searches the route objects
                // instead.
                if (!(activeTarget != null && activeTarget.covers(mapState.getPosition()) && (activeTarget.attributes & 0x10) == 0)) {
                    MapObject[] maps = RouteObject.find(RouteObject.byType(3), mapState.getPosition());

                    if (maps != null && maps.length > 0) {
                        for (int i = 0; i < maps.length; i++) {
                            map = maps[i];
                            if ((map.attributes & 0x10) == 0) {
                                AppRegistry.getInstance().open(map, mapState.getPosition(), false);
                                return true;
                            }
                        }
                    }


                    if (activeTarget != null) {
                        AppRegistry.getInstance().open(activeTarget, null, false);
                        return true;
                    }

                } else {
                    AppRegistry.getInstance().open(activeTarget, mapState.getPosition(), false);
                    return true;
                }

            } catch (Exception e) {

                e.printStackTrace();
            }


            AppRegistry.getInstance().reset();
        } else {
            GuiMaster.forcedLayout = false;
        }
        return true;
    }

    // layers
    protected MenuBar iconBar;
    protected MenuController menuController;
    private MenuNode exitMenu;
    protected ScaleBar scaleBar;
    public InfoPane statusBar;
    protected GestureHandler gestureHandler;

    /**
     * Parts are built in the order later calls need: bars, the NMS option, the overlay, the icon
     * bar, then the menu controller, whose NMS node and hidden node 2 are set next. Last come the
     * floating menu and the registry entry.
     */
    public TrackMapActivity() throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, ProfileException {

        int width = getViewWidth();
        int height = getViewHeight();
        // Outside full-display mode, positive override sizes replace the view size. The result is
        // passed only to the menu controller below.
        if (GuiMaster.fullDisplay == false) {
            if (DisplaySettings.overrideWidth > 0)
                width = DisplaySettings.overrideWidth;
            if (DisplaySettings.overrideHeight > 0)
                height = DisplaySettings.overrideHeight;
        }
        statusBar = new InfoPane(this);
        gestureHandler = new GestureHandler(this);
        scaleBar = new ScaleBar(this);

        // nmsEnabled must be read before initNmsMenu runs below. If the option cannot be read, it
        // stays false and the failure is logged. A change in the settings shows or hides the NMS menu.
        try {
            OptionStore.getInstance().register("use NMS", "false", new OptionItem(0x8, 2, 2, null, null,
                    "NMS verwenden", key -> {
                        nmsEnabled = OptionStore.getInstance().getBoolean(key);
                        initNmsMenu();
                    }));
            nmsEnabled = "true".equals(OptionStore.getInstance().get(
                    "use NMS"));
        } catch (Exception e) {
            ErrorLog.log("0047 Edit Property \"@\" failed!",
                    new String[]{"use NMS"}, e);
        }

        overlay = new StatisticMenuHandler(this, this);
        // Stopped at once so that the tracker stays idle until the statistic action starts it.
        overlay.getTracker().stop();

        IconSpec[] stateIcons = new IconSpec[]{sensorIcon, angleIcon,
                trackIcon, statIcon, binocularsIcon, icon3D, posIcon};

        iconBar = new MapMenuHandler(this, stateIcons,
                16);

        // Must exist before initNmsMenu runs, because that method works on menuController.
        menuController = new MapEventHandler(this, height, width);
        initNmsMenu();

        // Node 2 stays hidden until setMapState or enableTrackMenus shows it.
        menuController.hideNode(2, 1);

        statusBar.setText("ape@map 1.2.4");

        // The floating menu that setFloatingMenu(true) puts on the active icon in place of its own
        // node.
        exitMenu = new PositionDialogListener(this);
        MenuItem item = new MenuItem(ImageLoader.get("file.png"), "Speichern",
                null);
        exitMenu.addItem(item, 0);

        item = new MenuItem(ImageLoader.get("exit.png"), "Zurück", null);
        exitMenu.addItem(item, 0);

        AppRegistry.register(this);
    }

    /**
     * Cancels the whole timer, unlike cancelRefresh, which cancels only the task and repaints.
     */
    public void stopRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            this.refreshTask = null;
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        this.stopRefresh();
    }

    /**
     * Returns true only if a task was pending. It is called on pointer and key releases and in
     * onHide, so a refresh started by a press is dropped when the press ends.
     */
    protected boolean cancelRefresh() {
        if (refreshTask != null && refreshTimer != null) {
            refreshTask.cancel();
            refreshTask = null;
            requestRepaint();
            return true;
        }
        return false;
    }

    /**
     * The node the active icon showed before the floating menu replaced it.
     */
    private MenuNode savedMenu;

    @Override
    public void setFloatingMenu(boolean visible) {
        IconSpec spec = getMenuController().getActiveIcon();
        if (visible) {
            savedMenu = spec.getNode();
            menuController.setActive(true);
            spec.setNode(exitMenu);
        } else if (savedMenu != null && savedMenu != spec.getNode()) {
            menuController.setActive(false);
            if (nmsEnabled)
                menuController.showNode(5, 1);
            spec.setNode(savedMenu);
        }
    }

    @Override
    public void showLine(String text, int index) {
        statusBar.setLine(text, index);
    }

    @Override
    public void setPosition(Position position) {
        statusBar.setPosition(position);
        overlay.refreshIfReady();
    }

    @Override
    public void onShow() {
        super.onShow();
        EventSource.instance.addListener(this);
    }

    @Override
    public void setShowSatellites(boolean active) {

        statusBar.setShowSatellites(active);
    }

    @Override
    public boolean isShowingSatellites() {
        return statusBar.isShowingSatellites();
    }

    /**
     * Keeps the previous assignment when the registry has no KeyAssign object; an object of
     * another type would throw ClassCastException at the cast.
     */
    public void loadKeyAssignment() {
        Object ka = AppRegistry.getObject("KeyAssign");

        if (ka != null)
            keyAssignment = (KeyAssignment) ka;
    }

    public void setMenuLevel(int newLevel) {
        menuController.setActiveSlot(newLevel);
    }

    @Override
    public void onSizeChanged() {

        int height = getViewHeight();
        int width = getViewWidth();
        // Most parts take (height, width), but the icon bar takes (width, height). After resizing,
        // the menu is closed and the icon bar hidden.
        gestureHandler.resize(height, width);
        statusBar.setSize(height, width);
        scaleBar.layout(height, width);
        menuController.resize(height, width);
        menuController.setOpen(false);
        iconBar.layoutItems(width, height);
        iconBar.setVisible(false);
        overlay.layout(height, width);

    }

    /**
     * Returns the icon bar's item height, the same value that setMapState passes as the scale
     * limit.
     */
    public int getRouteIndex() {
        return iconBar.getItemHeight();
    }

    /**
     * Event 1 with a visible MapElement switches the track items to the open-track state (Schließe
     * Track, Edit Track), and event 2 switches them back. In both cases, with a gesture mode set
     * and perspective on, the tracker is refreshed and the overlay takes that mode.
     */
    @Override
    public void onEvent(int event, Object data) {
        switch (event) {
            case 1:
                if (data instanceof MapElement) {
                    if (!((MapElement) data).isHidden()) {
                        setTrackFileState(false);

                        if (gestureHandler.mode != 0 && GuiMaster.perspectiveEnabled == true) {
                            overlay.getTracker().refresh();
                            overlay.setMode(gestureHandler.mode);
                        }
                    }

                }
                break;
            case 2:
                setTrackFileState(true);
                if (gestureHandler.mode != 0 && GuiMaster.perspectiveEnabled == true) {
                    overlay.getTracker().refresh();
                    overlay.setMode(gestureHandler.mode);
                }
                break;
            default:
                break;
        }
    }

    private long lastTapTime = 0;

    @Override
    public Object getActionValue(CommandAction action) {
        if (action == zoomInAction || action == zoomOutAction
                || action == trackAction || action == crosshairAction
                || action == rotateAction)
            return null;
        else
            return null;
    }

    @Override
    public void onActionSelected(Object action) {
        if (action == "Start Track")
            AppRegistry.getInstance().trackManager().startTrack();
        else if (action == "Stop Track")
            new GpsConnectTask(this, "0093 Stop track failed!").execute();
        else if (action == "Edit Track")
            AppRegistry.getInstance().trackManager().editTrack();
        else if (action == "Track öffnen")
            AppRegistry.getInstance().trackManager().openTrack();
        else if (action == "Schließe Track") {
            AppRegistry.getInstance().trackManager().closeTrack();
            this.setTrackFileState(true);
        } else if (action == "Track fortsetzen")
            AppRegistry.getInstance().trackManager().resumeTrack();
        else if (action == "Track zeichnen")
            AppRegistry.getInstance().trackManager().drawTrack();

    }

    /**
     * A screen over the map took the release, so a pending hold ends here without toggling GPS.
     */
    @Override
    public void onHide() {
        cancelRefresh();
        menuController.setOpen(false);
        pendingTap = false;
        requestRepaint();
    }

    /**
     * active true restores the Start Track item, enables resume and clears the track icon's flag.
     * false turns the item into Stop Track, disables resume, tells the browser a track started and
     * sets the flag. Nothing happens before buildTrackMenu has created the items.
     */
    public void setRecordingState(boolean active) {
        if (startTrackItem != null) {
            if (active) {
                startTrackItem.setText("Start Track");
                startTrackItem.setImage(ImageLoader.get("record_track.png"));
                startTrackItem.setCommand("Start Track");
                resumeTrackItem.setEnabled(true);
                trackIcon.clear(2);
                statusBar.setShowSatelliteLevels(false);
            } else {
                startTrackItem.setText("Stop Track");
                startTrackItem.setImage(ImageLoader.get("stop_track.png"));
                startTrackItem.setCommand("Stop Track");
                resumeTrackItem.setEnabled(false);
                NavBrowser.instance.trackStarted();
                trackIcon.set(2);
                statusBar.setShowSatelliteLevels(true);
            }
            AppRegistry.getInstance().mainMenu().update();
        }
    }

    /**
     * enabled true shows the open and draw entries; false shows close and edit for an open track.
     * It does nothing before openTrackItem exists, and drawTrackItem, created alongside it in
     * buildTrackMenu, gets no check of its own.
     */
    public static void setTrackFileState(boolean enabled) {

        if (openTrackItem != null) {

            if (enabled) {

                openTrackItem.setText("Track öffnen");
                openTrackItem.setImage(ImageLoader.get("track.png"));
                openTrackItem.setCommand("Track öffnen");
                drawTrackItem.setText("Track zeichnen");
                drawTrackItem.setCommand("Track zeichnen");
            } else {
                openTrackItem.setText("Schließe Track");
                openTrackItem.setImage(ImageLoader.get("close_track.png"));
                openTrackItem.setCommand("Schließe Track");
                drawTrackItem.setText("Edit Track");
                drawTrackItem.setCommand("Edit Track");
            }
            AppRegistry.getInstance().mainMenu().update();
        }
    }

    /**
     * Both flags are set by onMapLoadProgress.
     */
    boolean mapReady, partialLoad;

    @Override
    public void onMapLoadProgress(int progress) {
        if (this.mapState != null && mapState.isReady()) {
            if (progress < 100 && progress != 0) {
                partialLoad = true;
                statusBar.setLine("Lade Kartenteil(" + progress + "%)", 1);
            } else {
                mapReady = true;
                partialLoad = false;
                if (updateThread == null) {
                    updateThread = new ShutdownThread(this);
                    updateThread.start();
                }
            }
            requestRepaint();
        }
    }

    /**
     * Assigned only once in onMapLoadProgress, so later loads do not start a second thread.
     */
    Thread updateThread;

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    /**
     * With NMS enabled, node 5 is shown and its submenu is created on first use and refilled. It
     * gets one entry per visible tile that has a number, Hilferuf erstellen when getIndex is still
     * -1 after that, and then Position versenden and NMS Verwaltung. When NMS is disabled, node 5
     * is only hidden.
     */
    public void initNmsMenu() {
        if (nmsEnabled) {
            menuController.showNode(5, 1);
            MenuNode nmsMenu = menuController.getItem(5).getNode();
            if (nmsMenu == null) {
                nmsMenu = new NmsMenuListener(this);
                menuController.getItem(5).setNode(nmsMenu);
            }
            try {
                MapTile[] mapTiles = MapTile.load(0x100);
                // Existing entries are cleared before refilling, so repeated calls from the option
                // callback do not duplicate them.
                if (nmsMenu.getIndex() != -1) {
                    nmsMenu.clear();
                }
                // Only recipients that have a number and are visible get an entry.
                if (mapTiles != null) {
                    for (int i = 0; i < mapTiles.length; i++) {
                        if (mapTiles[i].hasNumber() && mapTiles[i].isVisible()) {
                            nmsMenu.addItem(ImageLoader
                                    .get("a_enms.png"), mapTiles[i].getName(),
                                    mapTiles[i]);
                        }
                    }
                }
                if (nmsMenu.getIndex() == -1)
                    nmsMenu.addItem(
                            ImageLoader.get("a_enms.png"),
                            "Hilferuf erstellen", null);
                nmsMenu.addItem(
                        ImageLoader.get("a_nms.png"),
                        "Position versenden", null);
                nmsMenu.addItem(
                        ImageLoader.get("file.png"),
                        "NMS Verwaltung", null);
            } catch (Exception e) {
                // A failure is logged, and the submenu is still rebuilt with whatever entries were
                // added.
                ErrorLog.log("NMS not found!", e);
            }
            nmsMenu.rebuild();
        } else
            menuController.hideNode(5, 1);
    }

    protected void sendNmsPosition(Position location) {
        NmsSendDialog.create(new NmsCloseCallback(this), location).show();
    }

    /**
     * Makes mainNode the root's node and places the four track items on it in the order open,
     * draw, resume, start. The first call creates them with default labels. Later calls reattach
     * the existing items, which keep their current label and command.
     */
    public void buildTrackMenu(MenuNode mainNode) {
        menuController.getRootItem().setNode(mainNode);

        if (openTrackItem == null)
            openTrackItem = (MenuItem) mainNode.addItem("Track öffnen", "track.png", this, "Track öffnen");
        else
            mainNode.attach(openTrackItem);

        if (drawTrackItem == null)
            drawTrackItem = (MenuItem) mainNode.addItem("Track zeichnen", "edit_track.png", this, "Track zeichnen");
        else
            mainNode.attach(drawTrackItem);

        if (resumeTrackItem == null)
            resumeTrackItem = (MenuItem) mainNode.addItem("Track fortsetzen", "open_track.png", this, "Track fortsetzen");
        else
            mainNode.attach(resumeTrackItem);

        if (startTrackItem == null)
            startTrackItem = (MenuItem) mainNode.addItem("Start Track", "record_track.png", this, "Start Track");
        else
            mainNode.attach(startTrackItem);

        mainNode.update();

    }

    /** A level chosen in the menu's level slot opens on the map. */
    @Override
    public void setZoomLevel(int level) {
        super.setZoomLevel(level);
        // Only map states that also implement PositionListener receive the level.
        if (mapState instanceof PositionListener)
            ((PositionListener) mapState).selectLevel(level);
    }

    public MenuController getMenuController() {
        return menuController;
    }

    /**
     * Sets the map state.
     */
    @Override
    public void setMapState(MapController controller, boolean ignoreState) {

        // Node 2 is shown and load progress reset on every call, even when nothing else changes.
        // The rest runs only for a new controller, a new map, or when ignoreState is set.
        MapObject next = controller.getCurrentMap();
        menuController.showNode(2, 1);
        onMapLoadProgress(0);
        if (mapState != controller || lastMap != next || ignoreState) {
            mapState = controller;
            // The icon bar's item height is used as the scale limit.
            mapState.setScaleLimit(this.iconBar.getItemHeight());

            if (next != null) {

                scaleBar.update(next, 1);

                RouteObject current = next instanceof RouteObject ? (RouteObject) next : null;

                // Route maps with neither attribute 4 nor 0x10 drop the flag listener; those with
                // either attribute register this layer. This is skipped when ignoreState is set.
                if (current != null && !ignoreState) {
                    if ((current.attributes & 4) == 0
                            && (current.attributes & 0x10) == 0) {
                        if (Flags.current != null)
                            Flags.getInstance().setListener(null);
                    } else
                        Flags.getInstance().setListener(this);
                }
                // With ignoreState, the icons, track menus and menu target stay as they were; only
                // the level selection and the icon bar follow.
                if (ignoreState == false) {

                    if ((next.attributes & 0x10) != 0) {
                        disableTrackMenus();
                    } else {
                        enableTrackMenus();
                    }

                    menuController.setTarget(next);
                }
                if (current != null) {
                    // Levels are counted from the other end. Example: a route with 5 levels at
                    // index 1 selects 5 - 1 - 1 = 3.
                    menuController.selectIndex(current.getLevelCount() - current.getIndex() - 1);
                }
                iconBar.setVisible(false);
                // lastMap changes only for a non-null map, so a later null map is compared against
                // the last real one.
                lastMap = next;
            }
        }
    }

    public void clearSuspend() {
        suspendTicks = 0;
    }

    public void suspendInput() {
        suspendTicks = 16;
    }

    /**
     * Called for each GPS event of type 1. While suspendTicks is positive it counts down and
     * returns false. At 0 or below it returns true and, while the map is unlocked or a menu or the
     * icon bar is visible, counts down toward -16. The next tick closes the bar and menu, resets
     * the counter and resumes following when the position is on the map. Example: from 0, sixteen
     * ticks reach -16 and the seventeenth closes the menus.
     */
    public boolean tickSuspend() {

        if (suspendTicks > 0) {
            --suspendTicks;
        } else {
            if ((mapState != null && !mapState.isLocked())
                    || menuController.isVisible()
                    || this.iconBar.isVisible()) {
                if (suspendTicks > -16)
                    --suspendTicks;
                else {
                    iconBar.setVisible(false);
                    menuController.setOpen(false);
                    clearSuspend();
                    if (mapState.isPositionOnMap())
                        mapState.setFollow(true);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onInputEvent(EventSource src, GpsFix fix) {
        if (src == null)
            return;
        int type = src.getEventType();

        statusBar.updateSatellite(type, fix);
        switch (type) {
            case 1:
                if (!tickSuspend() && !isPressed())
                    return;
                break;
            default:
                break;
        }

        mapState.onInputEvent(src, fix);
        requestRepaint();
    }

    @Override
    public int getZoomBase() {
        return 0;
    }

    @Override
    public String toString() {
        return "GuiLayer";
    }

    public void setMapScroll(int id) {
        this.mapState.setMode(id);
    }

    /**
     * Called by BackgroundCommandTask for negative scale-bar flags; zoomIn handles the other
     * values.
     */
    public void zoomOut() throws InterruptedException {
        mapState.zoomOut();
    }

    public void zoomIn() {
        mapState.zoomIn();
    }

    @Override
    public void selectMenu(int idx) {
        menuController.selectIndex(idx);
    }

    /**
     * Every touch resets the suspend counter. With the menu closed, hits are tested in this order:
     * status bar click, overlay, gesture area, icon bar, status bar area, scale bar. Returns
     * false only when nothing was hit.
     */
    @Override
    public boolean onPointerPressed(int x, int y) {
        boolean pressed = true;
        clearSuspend();
        // A pending tap whose release went to another screen (a dialog) is dropped.
        pendingTap = false;

        if (!menuController.isVisible()) {

            if (statusBar.handleClick(x, y)) {
                pressed = true;
            } else if (overlay.isHit(x, y)) {
                // The first hit only activates the overlay; later hits inside it are passed on as
                // presses.
                if (!overlay.isActive())
                    overlay.setActive(true);
                else
                    overlay.pressAt(x, y);
                pressed = true;
            } else if (gestureHandler.handleDown(x, y)) {
                // A gesture-area press opens the menu from its reset state with the icon bar
                // shown.
                InteractionLock.lock();

                if (overlay.isActive()) {
                    overlay.setActive(false);
                    overlay.collapse();
                    // The overlay is collapsed while the menu is open, and onPointerReleased reopens it.
                    restoreOverlay = true;
                    statIcon.clear(2);
                }
                menuController.reset();
                this.iconBar.setVisible(true);
                menuController.setOpen(true);
                // Makes the next onPointerReleased return false without handling the release.
                skipNextEvent = true;

                pressed = true;
            } else if (iconBar.containsPoint(x, y)) {

                // The first press on a hidden bar only reveals it, and its release is skipped.
                if (iconBar.isVisible() == false) {
                    InteractionLock.lock();
                    iconBar.setVisible(true);
                    skipNextEvent = true;
                } else {
                    iconBar.handlePointerPressed(x, y);
                }

                pressed = true;
            } else if (statusBar.containsPoint(x, y)) {

                if (!iconBar.isVisible()) {
                    long now = System.currentTimeMillis();
                    // Two taps within 1500 ms turn follow mode on. Example: taps at 1000 and 2200
                    // ms follow, and lastTapTime drops to 0 so that a third tap starts over as a
                    // single tap.
                    if (now - lastTapTime < 1500) {
                        mapState.setFollow(true);
                        lastTapTime = 0;
                    } else {
                        InteractionLock.lock();

                        lastTapTime = now;
                        // onPointerReleased cancels this refresh again, and so does the info screen
                        // shown over the map (onHide).
                        startRefresh(1000, 750);
                        GpsFix sat = statusBar.getSatellite();
                        Position pos;
                        String prefix;
                        if (sat == null)
                            prefix = null;
                        else
                            prefix = "\nSatelliten " + sat.getSatelliteText();

                        // With a satellite fix and a locked or absent map state, the fix position
                        // is shown in a dialog. Otherwise, or if the fix has no position, the map
                        // position's info is built in a queued task.
                        if (sat != null && (mapState == null || mapState.isLocked())) {
                            pos = sat.getPosition();
                            if (pos != null)
                                Dialogs.show("Positionsinfos:", pos.format() + prefix);
                        } else
                            pos = null;
                        if (pos == null && mapState != null) {
                            pos = mapState.getPosition();
                            String pref = prefix == null ? "" : prefix;
                            if (pos != null)
                                TaskQueue.submit(new PositionInfoTask(this, pos, pref));
                        }
                        try {
                            if (mapState != null) {
                                // Errors from projectPosition are logged without ending the press.
                                mapState.projectPosition(null);
                            }
                        } catch (Exception e) {
                            ErrorLog.log("Positionsinfos", e);
                        }
                    }
                }
                pressed = true;
            } else {

                // A nonzero scale-bar hit zooms in a background task once the map state is ready,
                // out for negative flags and in for the rest. Any other press hides the icon bar
                // and counts as unhandled.
                int flag = scaleBar.hitTest(x, y);
                if (flag != 0 && mapState != null && mapState.isReady()) {
                    InteractionLock.lock();
                    new BackgroundCommandTask(this, "Befehle/Tasten", flag).execute();
                } else {
                    if (iconBar.isVisible()) {

                        iconBar.setVisible(false);
                    }

                    pressed = false;
                }
            }
        } else {
            // With the menu visible, a hit on the icon bar either handles the press and closes the
            // menu, or reveals the bar and skips the release.
            if (this.iconBar.containsPoint(x, y)) {
                InteractionLock.lock();
                if (iconBar.isVisible()) {
                    iconBar.handlePointerPressed(x, y);
                    menuController.setOpen(false);
                } else {

                    iconBar.setVisible(true);
                    skipNextEvent = true;
                }
            } else {

                iconBar.setVisible(false);
                // A pointer the controller does not handle leaves the menu as it is. A hit on the
                // open bar closes it; any other handled hit is left to onPointerReleased. Beside the
                // floating menu (Speichern / Zurück) and its bar the press goes on to the map.
                if (!menuController.handlePointer(x, y)) {
                    if (menuController.locked && !menuController.containsPoint(x, y)) {
                        requestRepaint();
                        return false;
                    }
                } else if (menuController.isOpenBar()) {
                    menuController.setOpen(false);
                } else {
                    pendingTap = true;
                }
            }
            pressed = true;
        }


        if (!pressed) {
            menuController.setOpen(false);
            iconBar.setVisible(false);
            if (statusBar.hasLine(1))
                statusBar.setLine(null, 1);
        }
        requestRepaint();
        return pressed;
    }

    @Override
    public boolean onPointerReleased(int x, int y) {

        // Every release cancels a pending hold refresh and puts the map position back into the
        // status bar, so mapState must be set by now.
        cancelRefresh();
        statusBar.setPosition(mapState.getPosition());
        boolean pressed;

        if (!skipNextEvent) {

            // Release targets are tried in this order: the icon bar, the active overlay, then the
            // open menu.
            if (iconBar.isVisible()) {
                // The bar stays visible only when it handled the release.
                if (!this.iconBar.handlePointerReleased(x, y))
                    iconBar.setVisible(false);
                else
                    iconBar.setVisible(true);
                pressed = true;
            } else if (overlay.isActive()) {
                if (overlay.releaseAt(x, y))
                    pressed = true;
                else
                    pressed = false;
            } else if (menuController.isVisible()) {
                // For a pending tap, a release within 6 pixels of the press (squared distance
                // under 36) closes the menu, and a farther one is passed to the menu. Without a
                // pending tap, a release the menu handles also closes it.
                if (pendingTap) {
                    pendingTap = false;
                    if (36 > Geometry.squaredDistance(x, y, ScreenState.lastX,
                            ScreenState.lastY))
                        menuController.setOpen(false);
                    else
                        menuController.handleRelease(x, y);
                } else if (menuController.handleRelease(x, y))
                    menuController.setOpen(false);
                pressed = true;
            } else
                pressed = false;

            // Reopens the overlay collapsed in onPointerPressed once the menu is closed.
            if (restoreOverlay && !menuController.isVisible()) {
                overlay.setActive(true);
                overlay.expand();
                restoreOverlay = false;
                statIcon.set(2);
            }
            requestRepaint();
        } else {
            skipNextEvent = false;
            pressed = false;
        }
        return pressed;
    }

    @Override
    public boolean onPointerDragged(int x, int y) {
        boolean pressed = false;

        // 2500 is 50 pixels squared from the last press point. Beyond that, a drag outside both
        // the inactive overlay and the menu closes an unlocked menu and drops a pending tap.
        boolean cancel = 2500 < Geometry.squaredDistance(ScreenState.lastX,
                ScreenState.lastY, x, y);
        boolean wasActive = overlay.isActive();

        if (cancel && !wasActive && !menuController.containsPoint(x, y)) {
            if (!menuController.locked)
                menuController.setOpen(false);
            pendingTap = false;
        } else if (wasActive) {
            // Drags inside the active overlay are handled there; those outside it return false.
            if (overlay.isHit(x, y)) {
                overlay.dragAt(x, y);
                return true;
            }
        } else if (iconBar.isVisible()) {
            // With the icon bar shown, drags over it are reported as handled but cause nothing
            // else.
            if (iconBar.containsPoint(x, y))
                pressed = true;

        }

        return pressed;
    }

    @Override
    public void onPaint(Graphics g) {
        paintLayers(g);

    }

    /**
     * The scale bar and the gesture layer are drawn only when no menu is open, the menu is not
     * locked and the overlay is inactive. The status bar is drawn only when the icon bar
     * paints nothing. The active overlay is drawn last, with the gesture layer and scale bar on
     * top of it.
     */
    public void paintLayers(Graphics g) {
        try {
            boolean menuOpen = menuController.isVisible();
            boolean plainLayer = !menuOpen && (!menuController.locked)
                    && (!overlay.isActive());

            if (mapState != null && mapState.isReady() && plainLayer) {
                scaleBar.draw(g);
            }

            if (plainLayer)
                gestureHandler.draw(g);

            if (!iconBar.draw(g))
                statusBar.draw(g);

            if (menuOpen)
                menuController.drawMenu(g);
            if (overlay.isActive()) {
                overlay.draw(g);
                gestureHandler.draw(g);
                scaleBar.draw(g);
            }

        } catch (Throwable e) {
            // Any Throwable while painting is printed and logged, and the rest of the frame is
            // skipped.
            e.printStackTrace();
            ErrorLog.log("0061 Map paint failed!", e);
            return;
        }
    }

    /**
     * Keys with a nonzero entry in the key assignment are left alone and return true without a
     * repaint. Otherwise the suspend counter is reset and the key is translated to an action.
     */
    @Override
    public boolean onKeyDown(int keyCode) {

        boolean pressed = false;
        boolean assigned = true;

        if (keyAssignment == null || keyAssignment.lookup(keyCode) == 0) {
            clearSuspend();

            int action = translateKey(keyCode);

            if (menuController.isVisible()) {
                // With the menu open, a key that matches an item closes the menu; the key counts
                // as handled either way.
                int idx = menuController.findItem(action, keyCode);
                if (idx >= 0)
                    menuController.setOpen(false);
                statusBar.setLine(null, 1);
                pressed = true;
            } else if (action == 8) {

                if (!mapState.isLocked() && !mapState.isMoving()) {
                    if (DeviceInfo.hasCapability(5)) {
                        menuController.setOpen(true);
                        menuController.openMenu(true);
                    } else if (statusBar.hasLine(1)) {
                        statusBar.setLine(null, 1);
                    } else
                        statusBar.setLine(mapState.getPosition().toCoordinates(), 1);
                    lastActionTime = 0;
                    startRefresh(1000, 750);
                    pressed = true;
                }
            } else if (keyCode == -6 // soft keys: left, and right (back)
                    || keyCode == WidgetSurface.KEY_BACK) {
                // Like a gesture press, this collapses an active overlay and sets restoreOverlay
                // before opening the menu.
                if (overlay.isActive()) {
                    overlay.setActive(false);
                    overlay.collapse();
                    restoreOverlay = true;
                    statIcon.clear(2);
                }
                menuController.setOpen(true);
                if (DeviceInfo.hasCapability(5))
                    menuController.expand();
                else
                    menuController.openMenu(true);
                statusBar.setLine(null, 1);

                pressed = true;

            }

            if (!pressed)
                statusBar.setLine(null, 1);
            requestRepaint();
            // Unhandled keys return false so that others can process them.
            assigned = pressed;
        }
        return assigned;
    }

    @Override
    public boolean onKeyUp(int keyCode) {
        // The key's refresh is cancelled and the map position restored. The method returns true
        // only while the menu is still visible.
        cancelRefresh();
        statusBar.setPosition(mapState.getPosition());
        return menuController.isVisible();
    }

    public int getMapScale() {
        // Falls back to 1 before any map state is set.
        return mapState != null ? mapState.getZoom() : 1;
    }

    @Override
    public void setScale(int scale) {
        try {
            scaleBar.update(null, scale);
        } catch (Exception e) {
            ErrorLog.log("setScale", e);
        }

        requestRepaint();
    }

    @Override
    public int getKind() {
        return 1;
    }


}
