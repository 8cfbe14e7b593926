/*
 * Reports device capabilities from fixed answers and the display size from the system display
 * metrics. The instance is created lazily, once, and its size is read only in the constructor.
 */
package unnamed;

import android.util.DisplayMetrics;

/**
 * What the device offers. Feature 5 (translucent drawing and touch) is there on Android; the
 * other numbered features and the "vfp" 3D feature are not.
 */
public class DeviceInfo {
	private static DeviceInfo info;

	/** Default of the on/off "display light" option. */
	public String defaultBacklight = "false";
	public int displayWidth;
	public int displayHeight;

	private DeviceInfo() {
		// Pixel size from the system resources, read once at the first getInstance.
		DisplayMetrics dm = android.content.res.Resources.getSystem().getDisplayMetrics();
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;
	}

	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized DeviceInfo getInstance() {
		if (info == null) {
			info = new DeviceInfo();
		}
		return info;
	}

	public static boolean hasFeature(int feature) {
		return feature == 5;
	}

	/** Named features such as "vfp" (the 3D renderer's floating point unit); none here. */
	public static boolean hasFeature(String feature) {
		return false;
	}

	/**
	 * Capability 5 is a device whose fire key opens the menu; here the fire key shows the
	 * position on the status bar (the menu opens with its own key or a tap).
	 */
	public static boolean hasCapability(int feature) {
		return false;
	}

	/** The size class of a w x h display for Theme: its shorter side. */
	public int getDisplayConfig(int w, int h) {
		// For example, 480 x 800 gives 480.
		return Math.min(w, h);
	}
}
