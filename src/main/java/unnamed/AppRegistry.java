/*
 * Holds one registry instance plus static state: the registered GUI layer, a keyed object table,
 * and an Engine made on first use. Most calls pass straight through. GPS calls go to
 * EventSource.instance, the track manager to TrackManager.getInstance, and the main menu to the
 * layer's menu controller. Settings and the data folder come from the properties of the MIDlet in
 * NavBrowser.instance. Opening a flat map runs on a new thread.
 */
package unnamed;

import java.io.File;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import android.content.Context;
import android.os.Build;
import android.view.View;

import fendelor.apps.navBrowser.NavBrowser;

/**
 * The application registry: the running app (its MIDlet and data folder), the GUI layer,
 * registered objects, the GPS link and the session the GUI layer works with (settings, track
 * manager, main menu, the 3D view).
 */
public class AppRegistry {
	private static final AppRegistry registry = new AppRegistry();
	private static final Hashtable<String, Object> objects = new Hashtable<String, Object>();
	private static TrackMapActivity gui;

	private Engine engine;
	private boolean loadFailed;
	private boolean ready;

	public static AppRegistry getInstance() {
		return registry;
	}

	/** The running app; made when there is none yet. */
	public static synchronized NavBrowser getApp() {
		// Constructs a NavBrowser when there is none, then returns NavBrowser.instance.
		if (NavBrowser.instance == null) {
			new NavBrowser();
		}
		return NavBrowser.instance;
	}

	/** The app's data folder (the app property "app", a file:/// URL), or null. */
	static File getDataFolder() {
		MIDlet app = NavBrowser.instance;
		String url = app == null ? null : app.getAppProperty("app");
		if (url == null) {
			return null;
		}
		if (url.startsWith("file://")) {
			url = url.substring(7);
		}
		return new File(url);
	}

	/** The Android context of the host view, or null before the host is up. */
	static Context getContext() {
		Display d = Display.getInstance();
		View v = d == null ? null : d.getHost();
		// Null when there is no display or no host view yet.
		return v == null ? null : v.getContext();
	}

	/** Registers the GUI layer. */
	public static void register(TrackMapActivity layer) {
		gui = layer;
	}

	/** An object registered under key, or null. */
	public static Object getObject(String key) {
		return objects.get(key);
	}

	/** Forgets the registered objects and the load failure. */
	public static void clear() {
		objects.clear();
		// The ready flag is left as it is.
		registry.loadFailed = false;
	}

	/** The canvas that shows the layers. */
	public Viewport getDisplay() {
		return GuiMaster.getInstance().canvas;
	}

	/** Marks that loading a resource from the tile server failed. */
	public void setLoadFailed(boolean failed) {
		loadFailed = failed;
	}

	// GPS link

	/** The track recording engine. */
	public synchronized Engine getEngine() {
		// Synchronized so concurrent first calls share one Engine.
		if (engine == null) {
			engine = new Engine();
		}
		return engine;
	}

	public boolean isGpsConnected() {
		return EventSource.instance.isConnected();
	}

	/** The link is on but no fix has come yet. */
	public boolean isGpsConnecting() {
		return EventSource.instance.isConnecting();
	}

	public void connectGps() {
		EventSource.instance.connect();
	}

	public void disconnectGps() {
		EventSource.instance.disconnect();
	}

	// session

	/** An app property, or for "SdkVersion" the Android SDK level. */
	public String getSetting(String key) {
		MIDlet app = getApp();
		String v = app == null ? null : app.getAppProperty(key);
		// An app property of that name wins over the SDK level.
		if (v == null && "SdkVersion".equals(key)) {
			v = String.valueOf(Build.VERSION.SDK_INT);
		}
		return v;
	}

	/**
	 * Opens map at pos: with threeD its 3D view, otherwise the flat map on the map canvas (off the
	 * UI thread, as at the start). There is no 3D renderer here (DeviceInfo has no "vfp"), so a 3D
	 * view does not open and false is returned.
	 */
	public boolean open(MapObject map, Position pos, boolean threeD) {
		final MapCanvas canvas = MapLevels.canvas;
		if (!threeD && canvas != null) {
			// showMap runs on its own thread so the caller is not blocked; true is returned at
			// once, before the map is shown, and a failure is only logged.
			new Thread("Open Map") {
				public void run() {
					try {
						canvas.showMap(map, null, pos);
					} catch (Throwable e) {
						ErrorLog.log("0001 Open map failed!", e);
					}
				}
			}.start();
			return true;
		}
		// Also reached for a flat map when MapLevels.canvas is still null.
		ErrorLog.log("3D view not available");
		return false;
	}

	/** Closes what open left behind. */
	public void reset() {
		ready = false;
	}

	public boolean isReady() {
		return ready;
	}

	public void prepare() {
		ready = true;
	}

	public TrackManager trackManager() {
		return TrackManager.getInstance();
	}

	/** The root node of the GUI layer's menu. */
	public MenuNode mainMenu() {
		// register must have been called first; otherwise gui is null and this throws
		// NullPointerException.
		return gui.getMenuController().getRootItem().getNode();
	}
}
