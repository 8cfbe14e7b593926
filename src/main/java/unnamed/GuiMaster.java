/*
 * Holds the GUI's shared static state and a single `instance` that owns the display manager, the
 * backlight controller and the layer canvas. `setupDisplay` (or `getDisplay`, which calls it
 * lazily for a MIDlet) must run before `initMenus`, because option handling calls
 * `instance.backLight`. `initMenus` then registers options, applies each through
 * `onSettingChanged`, creates the canvas and derives `screenClass` from its size. `setBusy` layers
 * a nested loading dialog over the canvas, and `runOnUi`, `postDelayed` and `runInBackground` all
 * end in the display's `callSerially`. After `shutdown` nulls `instance`, the task helpers do
 * nothing until `getInstance` builds a new one.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

import fendelor.gui.LayerCanvas;

/**
 * Central coordinator for GUI state.
 * Holds the display manager, the backlight controller and the layer canvas.
 */
public class GuiMaster implements DisplayListener {

	/**
	 * Passed as the vertical offset by `updateViewport`, except in full-display mode, where 0 is
	 * passed instead.
	 */
	public static int screenOffset = 0;
	/**
	 * Set by `initMenus`: 3 if either canvas side exceeds 400, 2 if either exceeds 220, otherwise
	 * 1. A 240x320 canvas gives 2.
	 */
	public static int screenClass;
	/**
	 * Non-null only while a busy dialog is up; `setBusy` uses it to tell a nested call from the
	 * first one.
	 */
	private static LoadingDialog busyDialog;
	private static boolean busyCancelled = false;
	/**
	 * Counts nested `setBusy(true)` calls made while the dialog is already showing.
	 */
	private static int busyDepth = 0;

	/**
	 * Assigned by `initMenus` through `styleFor`, so they follow the "men.cur.item.bold" option.
	 */
	public static MenuStyle smallItemStyle, mediumItemStyle, largeItemStyle;

	/**
	 * Set in `setupDisplay` when `BacklightController.type` is 1 or 3; `LoadingDialog` uses it to
	 * choose ARGB over plain colours.
	 */
	public static boolean backlightAvailable = false;
	public static boolean perspectiveEnabled = false;
	public static boolean extraFlagSet = false;
	public static boolean forcedLayout = false;
	/** Draws tracks with less detail. */
	public static boolean lowDetail = false;
	/** Fast paint mode: tiles at zoom 1 are drawn between Painter.begin and end. */
	public static boolean fastPaint = false;
	public static Command backCommand = new Command("Zur\u00fcck", 2, 1);

	public static final MenuStyle smallPlainFont = MenuStyle.getStyle(MenuStyle.FACE_SYSTEM, MenuStyle.STYLE_PLAIN, MenuStyle.SIZE_SMALL);
	public static final MenuStyle smallBoldFont = MenuStyle.getStyle(MenuStyle.FACE_SYSTEM, MenuStyle.STYLE_BOLD, MenuStyle.SIZE_SMALL);
	public static final MenuStyle smallUnderlinedFont = MenuStyle.getStyle(MenuStyle.FACE_SYSTEM, MenuStyle.STYLE_UNDERLINED, MenuStyle.SIZE_SMALL);
	public static final MenuStyle mediumPlainFont = MenuStyle.getStyle(MenuStyle.FACE_SYSTEM, MenuStyle.STYLE_PLAIN, MenuStyle.SIZE_MEDIUM);
	public static final MenuStyle mediumBoldFont = MenuStyle.getStyle(MenuStyle.FACE_SYSTEM, MenuStyle.STYLE_BOLD, MenuStyle.SIZE_MEDIUM);
	public static final MenuStyle mediumUnderlinedFont = MenuStyle.getStyle(MenuStyle.FACE_SYSTEM, MenuStyle.STYLE_UNDERLINED, MenuStyle.SIZE_MEDIUM);
	public static final MenuStyle largePlainFont = MenuStyle.getStyle(MenuStyle.FACE_SYSTEM, MenuStyle.STYLE_PLAIN, MenuStyle.SIZE_LARGE);
	public static final MenuStyle largeBoldFont = MenuStyle.getStyle(MenuStyle.FACE_SYSTEM, MenuStyle.STYLE_BOLD, MenuStyle.SIZE_LARGE);
	public static final MenuStyle largeUnderlinedFont = MenuStyle.getStyle(MenuStyle.FACE_SYSTEM, MenuStyle.STYLE_UNDERLINED, MenuStyle.SIZE_LARGE);

	public static int layerCount = 3;

	public static int[] colorsA = {-1594875664};
	public static int[] colorsB = {-1594875664};
	public static int highlightColor = 342120;
	public static int shadowColor = 427714;
	public static boolean fullDisplay = false;
	public static boolean signalEnabled = true;

	/**
	 * Created eagerly; `shutdown` sets it to null and `getInstance` recreates it on demand.
	 */
	public static GuiMaster instance = new GuiMaster();

	public DisplayManager displayManager;
	public BacklightController backLight;
	/** Primary rendering canvas. */
	public LayerCanvas canvas = null;
	/** State of the touch screen. */
	public ScreenState screenState = new ScreenState();

	private static long lastTime = 0L;

	public static boolean isBusyCancelled() {
		return busyCancelled;
	}

	/**
	 * Busy calls nest. A call made while a dialog is up only changes busyDepth. The dialog closes
	 * only on the unmatched setBusy(false). busyCancelled is reset on every call. With no canvas or
	 * top layer, nothing happens.
	 */
	public static void setBusy(boolean busy) {
		// Cleared on every call, so `isBusyCancelled` reflects only the most recent closing of the
		// dialog.
		busyCancelled = false;
		// Trace: `true` shows the dialog with depth 0, `true` raises depth to 1, `false` lowers it
		// to 0 and the dialog stays, and the next `false` closes it.
		if (busy && busyDialog != null) {
			busyDepth++;
		} else if (!busy && busyDepth > 0) {
			busyDepth--;
		} else if ((instance.canvas != null ? instance.canvas.topLayer() : null) != null) {
			if (busy) {
				// Makes the canvas current so that the dialog placed on its top layer is actually
				// shown.
				instance.displayManager.setCurrent(instance.canvas);
				// The size is a third of the width, capped at 200: a width of 480 gives 160, a
				// width of 900 gives 200.
				int radius = instance.getWidth() / 3;
				if (radius > 200) radius = 200;
				busyDialog = new LoadingDialog(
					instance.getWidth() / 2,
					instance.getHeight() / 2,
					radius,
					true
				);
				instance.canvas.topLayer().setPayload(busyDialog);
			} else if (busyDialog != null) {
				// Dismisses the top layer only while the dialog still holds focus; otherwise the
				// layer is left as it is.
				if (instance.canvas.getFocusedWidget() == busyDialog) {
					instance.canvas.topLayer().dismiss();
				}
				// Copies the dialog's cancel flag before the reference is dropped.
				busyCancelled = busyDialog.isCancelled();
				busyDialog = null;
			}
		}
	}

	public static void setBusyText(String text) {
		if (busyDialog != null) {
			busyDialog.setLoadingText(text);
		}
	}

	/**
	 * Reads the canvas of the static `instance`, not of `this`, and returns 0 before a canvas
	 * exists.
	 */
	public final int getMaxDimension() {
		return instance.canvas != null
			? (instance.canvas.height > instance.canvas.width ? instance.canvas.height : instance.canvas.width)
			: 0;
	}

	public final int getHeight() {
		return instance.canvas != null ? instance.canvas.height : 0;
	}

	public final int getWidth() {
		return instance.canvas != null ? instance.canvas.width : 0;
	}

	public static boolean isSpecialDisplay() {
		return DisplaySettings.scale > 1 || OrientationTracker.getRotation() != 0 || forcedLayout;
	}

	/**
	 * Returns the plain style only when the option reads false. If reading the option throws, the
	 * exception is swallowed and the bold style is used.
	 */
	private static MenuStyle styleFor(int index) {
		try {
			if (!OptionStore.getInstance().getBoolean("men.cur.item.bold")) {
				return MenuStyle.getStyle(MenuStyle.FACE_SYSTEM, MenuStyle.STYLE_PLAIN, index);
			}
		} catch (java.lang.Exception e) { }
		return MenuStyle.getStyle(MenuStyle.FACE_SYSTEM, MenuStyle.STYLE_BOLD, index);
	}

	/**
	 * The whole body sits in one try block, so an exception at any step skips every later step,
	 * including canvas creation, and is only logged.
	 */
	public void initMenus() {
		try {
			// A capability of -1 registers an option of type 2 with no choice list and the
			// device's default; otherwise an option of type 3 is registered with the level choices
			// and default "0".
			if (backLight.getCapability() == -1) {
				OptionItem bl = new OptionItem(320, 2, 2,
					"Bildschirm nicht ausschalten", null, "Beleuchtung", this);
				OptionStore.getInstance().register("display light", DeviceInfo.getInstance().defaultBacklight, bl);
			} else {
				OptionItem bl = new OptionItem(320, 3, 2,
					"Bildschirm nicht ausschalten",
					new OptionChoices(DefaultOptions.backlightLevels), "Beleuchtung", this);
				OptionStore.getInstance().register("display light", "0", bl);
			}
			// Applies the stored value at once, so the backlight matches the option from startup.
			onSettingChanged("display light");

			// Menu entry font style (bold vs normal)
			OptionStore.getInstance().register("men.cur.item.bold", "true",
				new OptionItem(0x100, 2, 10, "Akt.Menu-Element Fett", null, "Akt.Menu-Element Fett"));

			// Must come after "men.cur.item.bold" is registered, so that `styleFor` reads that
			// option.
			smallItemStyle  = styleFor(MenuStyle.SIZE_SMALL);
			mediumItemStyle = styleFor(MenuStyle.SIZE_MEDIUM);
			largeItemStyle  = styleFor(MenuStyle.SIZE_LARGE);

			OptionStore.getInstance().register("transparency", "true",
				new OptionItem(0x100, 2, 2,
					"Wenn eingeschaltet werden Men\u00fceintr\u00e4ge mit halb-transparentem Hintergrund gezeichnet.\n"
						+ "Das ist jedoch bei geringf\u00fcgig langsamer und ben\u00f6tigt etwas mehr Speicher.",
					null, "Transparenz", this));
			onSettingChanged("transparency");

			OptionStore.getInstance().register("FullDisplay", "false",
				new OptionItem(0x100, 2, 2, "Ganzer Display", null, "Ganzer Display", OptionStore.defaultListener));
			onSettingChanged("FullDisplay");

			OptionStore.getInstance().register("signal", "true",
				new OptionItem(0x8, 2, 2, "GPS signalisieren", null, "GPS signalisieren", this));
			OptionStore.getInstance().register("trk.navigation", "0",
				new OptionItem(0x2, 0x3, 2, "Track Navigationspfeil",
					new OptionChoices(new String[]{"Ein", "Ein(mit Fadenkreuz)", "Aus"}),
					"Track Navigationspfeil", OptionStore.defaultListener));
			// type 1: a text; empty fetches nothing (ResourceLoader)
			OptionStore.getInstance().register("tile server", "",
				new OptionItem(0x100, 1, 2, "Basis-URL des Kartenservers, z.B. http://127.0.0.1:8080/", null, "Kartenserver"));
			// Of the options registered just above, only "signal" is applied here.
			onSettingChanged("signal");

			// Create the layer canvas used as rendering surface
			canvas = new LayerCanvas();
			// The "perspective" option is registered only when the new canvas reports support for
			// it.
			perspectiveEnabled = canvas.supportsPerspective();

			if (perspectiveEnabled) {
				OptionStore.getInstance().register("perspective", "false",
					new OptionItem(0x50, 2, 2,
						"Perspektivische Darstellung", null,
						"Perspektivische Darstellung", this));
				onSettingChanged("perspective");
			}

			// Runs after the canvas exists, since `getWidth` and `getHeight` return 0 without one.
			if (getHeight() > 400 || getWidth() > 400) {
				screenClass = 3;
			} else if (getHeight() > 220 || getWidth() > 220) {
				screenClass = 2;
			} else {
				screenClass = 1;
			}
		} catch (java.lang.Exception e) {
			ErrorLog.error("GuiMaster init Error", e);
		}
	}

	public static void repaintCanvas() {
		if (instance != null && instance.canvas != null) {
			instance.canvas.refresh();
		}
	}

	/**
	 * Clears the canvas layers and then drops the singleton; later `runOnUi` and `postDelayed`
	 * calls become no-ops.
	 */
	public static void shutdown() {
		if (instance != null && instance.canvas != null) {
			instance.canvas.clearLayers();
		}
		instance = null;
	}

	public static GuiMaster getInstance() {
		if (instance == null) {
			instance = new GuiMaster();
		}
		return instance;
	}

	/**
	 * Queues the task on the display's UI thread through `callSerially`, and does nothing when
	 * `instance` is null.
	 */
	public static void runOnUi(Runnable task) {
		if (instance != null) {
			instance.displayManager.display.callSerially(task);
		}
	}

	public static void postDelayed(Runnable task, int delayMs) {
		if (instance != null) {
			instance.runAfterDelay(task, delayMs);
		}
	}

	/**
	 * A delay of 0 or less queues the task at once. Otherwise `TaskQueue` fires a
	 * `DelayedGuiTask`, which still routes the task through `runOnUi`.
	 */
	private void runAfterDelay(Runnable task, int delayMs) {
		if (delayMs <= 0) {
			displayManager.display.callSerially(task);
		} else {
			TaskQueue.schedule(new DelayedGuiTask(this, task), 0, delayMs);
		}
	}

	/**
	 * The queued `GuiRunnable` only hands the task to `runOnUi`, so the task itself runs through
	 * `callSerially`.
	 */
	public static void runInBackground(Runnable task) {
		TaskQueue.submit(new GuiRunnable(task));
	}

	/**
	 * A failure creating the backlight is logged, not thrown; `backlightAvailable` is still
	 * computed from the static `type`.
	 */
	public static void setupDisplay(AppDisplayFactory factory) {
		getInstance().displayManager = new DisplayManager(factory);

		try {
			GuiMaster g = instance;
			g.backLight = BacklightController.create(
				g.displayManager.getDisplay()
			);
		} catch (java.lang.Exception e) {
			ErrorLog.warn(" BackLight:", e);
		}

		backlightAvailable =
			BacklightController.type == 1 || BacklightController.type == 3;

		if (DeviceInfo.hasFeature(16)) {
			extraFlagSet = true;
		}
	}

	public static DisplayManager getDisplay() {
		GuiMaster g = getInstance();
		// Sets the display up lazily only when the registered app is a MIDlet; otherwise this may
		// return null, and `WidgetDisplay` then throws.
		if (g.displayManager == null && AppRegistry.getApp() instanceof MIDlet) {
			setupDisplay(
				AppDisplayFactory.forMidlet((MIDlet) AppRegistry.getApp())
			);
		}
		return g.displayManager;
	}

	/** Shows the layer canvas on the display. */
	public static void showCanvas() {
		getDisplay().setCurrent(getInstance().canvas);
	}

	public static DialogButton getCanvas() {
		return getInstance().canvas;
	}

	/**
	 * Enables the backlight without changing its level.
	 */
	public void resetBacklight() {
		instance.backLight.enable();
	}

	/**
	 * Re-applies the stored "display light" value; any exception is logged.
	 */
	public void restoreBacklight() {
		try {
			onSettingChanged("display light");
		} catch (java.lang.Exception e) {
			ErrorLog.log("backLightDefault() " + e);
		}
	}

	@Override
	public void onSettingChanged(String key) {
		// "false" or "0" turns the backlight off. "1" through "4" set the level to 10, 30, 50 or
		// 70, and any other value, such as "true", sets 100; in each of these cases the backlight
		// is then enabled.
		if (key.equals("display light")) {
			String value = OptionStore.getInstance().get(key);
			if ("false".equals(value) || "0".equals(value)) {
				instance.backLight.disable();
			} else {
				if ("1".equals(value)) {
					instance.backLight.setLevel(10);
				} else if ("2".equals(value)) {
					instance.backLight.setLevel(30);
				} else if ("3".equals(value)) {
					instance.backLight.setLevel(50);
				} else if ("4".equals(value)) {
					instance.backLight.setLevel(70);
				} else {
					instance.backLight.setLevel(100);
				}
				instance.backLight.enable();
			}
		} else if (key.equals("transparency")) {
			Transparency.setEnabled(OptionStore.getInstance().getBoolean(key));
		} else if (key.equals("FullDisplay")) {
			fullDisplay = "true".equals(OptionStore.getInstance().get(key));
		} else if (key.equals("signal")) {
			signalEnabled = "true".equals(OptionStore.getInstance().get(key));
		}
	}

	/**
	 * Requires a canvas, since its view size is read directly.
	 */
	public void updateViewport() {
		if (fullDisplay) {
			InteractionLock.updateViewport(
				canvas.getViewWidth(),
				canvas.getViewHeight(),
				0
			);
		} else {
			InteractionLock.updateViewport(
				canvas.getViewWidth(),
				canvas.getViewHeight(),
				screenOffset
			);
		}
	}

	public static void showFirstScreen() {
		showScreen(ScreenKind.standard, true);
	}

	/**
	 * Does nothing while "signal" is off. The vibration of 1000 is added only when `animate` is
	 * true.
	 */
	public static void showScreen(ScreenKind screen, boolean animate) {
		if (signalEnabled) {
			screen.play(instance.displayManager.display);
			if (animate) {
				getInstance().displayManager.display.vibrate(1000);
			}
		}
	}
}
