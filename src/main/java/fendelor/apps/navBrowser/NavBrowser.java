/*
 * Runs the navigation app as a MIDlet. The first start sets up the GUI display and menus and shows
 * a logo screen; once that screen's layout is ready it builds the map screen, a LayerCanvas
 * holding a MapCanvas and the TrackMapActivity GUI layer with the main menu. Later starts only
 * show the canvas again. The static instance gives other classes the running MIDlet, its data
 * folder and its gui, and destroyApp clears it together with listeners, GUI state and tracks.
 */
package fendelor.apps.navBrowser;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import fendelor.gui.LayerCanvas;
import fendelor.gui.FileDialog;
import fendelor.gui.LogoCanvas;
import fendelor.gui.PropertyViewerMe;
import unnamed.AppDisplayFactory;
import unnamed.AppRegistry;
import unnamed.ErrorLog;
import unnamed.EventSource;
import unnamed.GuiMaster;
import unnamed.MapCanvas;
import unnamed.MapObject;
import unnamed.CommandAction;
import unnamed.MenuListener;
import unnamed.MenuNode;
import unnamed.RouteObject;
import unnamed.TrackManager;
import unnamed.TrackMapActivity;

/**
 * The app's MIDlet. startApp sets up the display, shows the logo screen, then builds the layer
 * canvas with the map layer and the GUI layer, opens a map and shows the canvas. The MIDlet
 * property "app" is the data folder as a file:/// URL.
 */
public class NavBrowser extends MIDlet implements MenuListener {
	/**
	 * Set by the constructor and cleared in destroyApp; dataFolder and other classes read it, so
	 * they work only while a NavBrowser exists.
	 */
	public static NavBrowser instance;

	/** The GUI layer, null until the map screen is built. */
	public TrackMapActivity gui;
	public MapCanvas map;
	/**
	 * Set by trackStarted; decides whether destroyApp stops the engine.
	 */
	private boolean trackStarted;

	public NavBrowser() {
		instance = this;
	}

	/**
	 * The data folder named by the "app" property.
	 */
	public static File dataFolder() {
		String url = instance.getAppProperty("app");
		return new File(url.startsWith("file:") ? java.net.URI.create(url).getPath() : url);
	}

	@Override
	public void startApp() {
		// After a pause the screen is already built.
		if (gui != null) {
			GuiMaster.showCanvas();
			return;
		}
		GuiMaster.setupDisplay(AppDisplayFactory.forMidlet(this));
		GuiMaster.getInstance().initMenus();
		// The map screen is built from the logo's onLayoutReady, so building waits until the
		// logo's layout is ready.
		GuiMaster.getDisplay().setCurrent(new LogoCanvas("NavBrowser", "l_logo.png") {
			@Override
			public void onLayoutReady() {
				showMapScreen();
			}
		});
	}

	private void showMapScreen() {
		try {
			LayerCanvas canvas = new LayerCanvas();
			GuiMaster.getInstance().canvas = canvas;
			gui = new TrackMapActivity();
			// The map layer gets the GUI layer as its constructor argument, and both are added in
			// that order.
			map = new MapCanvas(gui);
			canvas.addLayer(map);
			canvas.addLayer(gui);
			// The main menu: the names that TrackMapActivity enables and disables, then the track items.
			MenuNode main = new MenuNode();
			// The last argument is the command later passed to onActionSelected; Stop Track goes
			// to the gui, the other entries to this MIDlet.
			main.addItem("Track Verwaltung", "file.png", this, "Track Verwaltung");
			main.addItem("Stop Track", "stop_track.png", gui, "Stop Track");
			main.addItem("Einstellungen", "e_prop.png", this, "Einstellungen");
			main.addItem("Beenden", "exit.png", this, "Beenden");
			main.addItem("Download-Bereich", "binoculars.png", this, "Download-Bereich");
			gui.buildTrackMenu(main);
			gui.setMapState(map, false);
			GuiMaster.showCanvas();
			// The layers take the canvas size now, before the map view is built for it.
			canvas.relayout();
			// The first map set of the data folder is opened off the UI thread, which meanwhile
			// paints the map's splash (name, level, busy indicator).
			final MapObject[] maps = RouteObject.findByType(3);
			// With no map set found, no map is loaded and the canvas is shown without one.
			if (maps != null && maps.length > 0)
				new Thread("Open Map") {
					public void run() {
						try {
							map.loadMap(maps[0], null, false);
						} catch (Throwable e) {
							ErrorLog.log("0001 Start failed!", e);
						}
					}
				}.start();
		} catch (Exception e) {
			// Any failure while building is logged with the same text as a failed map load, and
			// building stops there.
			ErrorLog.log("0001 Start failed!", e);
		}
	}

	/**
	 * The main menu's own entries: the file browser on the data folder, the download area on the
	 * map, the settings, exit.
	 */
	@Override
	public void onActionSelected(Object command) {
		// Commands are compared with == against the same string literals used in showMapScreen,
		// which match because Java interns literals; a command built at run time with equal text
		// would not match.
		if (command == "Track Verwaltung")
			new FileDialog("Track Verwaltung", "file://" + dataFolder().getAbsolutePath() + "/", 0x1F, null, null) {
				@Override
				public void onBack() {
					GuiMaster.showCanvas();
				}

				@Override
				public void onFileChosen(String file) {
					GuiMaster.showCanvas();
				}
			}.show();
		else if (command == "Download-Bereich")
			map.setDownloadAreaOpen(true);
		else if (command == "Einstellungen")
			new PropertyViewerMe("Einstellungen").show();
		else if (command == "Beenden") {
			// Cleanup runs first, then notifyDestroyed tells the host the app has ended.
			destroyApp(true);
			notifyDestroyed();
		}
	}

	@Override
	public Object getActionValue(CommandAction action) {
		return null;
	}

	@Override
	public void pauseApp() {
	}

	/**
	 * A running recording is stopped and saved, the GPS link closed.
	 */
	@Override
	public void destroyApp(boolean unconditional) {
		// The engine is stopped only when a recording was started in this run.
		if (trackStarted)
			AppRegistry.getInstance().getEngine().stop();
		EventSource.instance.disconnect();
		EventSource.instance.removeListeners();
		GuiMaster.shutdown();
		// a later start in the same process builds the app anew, without the last one's tracks
		TrackManager.clear();
		instance = null;
	}

	/**
	 * Called when a track recording starts.
	 */
	public void trackStarted() {
		trackStarted = true;
	}
}
