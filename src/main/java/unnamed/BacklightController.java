/*
 * Turns levels into Display.setBrightness calls. It keeps the last brightness of at least 10, so
 * enable and small wake-up levels reuse it. create also sets the static type to 1.
 */
package unnamed;

import javax.microedition.lcdui.Display;

/**
 * The screen light through the window brightness and the keep-screen-on flag. Levels of 10 and
 * more are a brightness in percent; a smaller level (sent on user input) only wakes the light at
 * the brightness already set. Level -1: the light is left to the system.
 */
public class BacklightController {

	/** 1: the light can be set in levels (also: translucent painting is supported). */
	public static int type;

	private final Display display;
	private int level = -1;
	private int brightness = 100;

	BacklightController(Display display) {
		this.display = display;
	}

	public static BacklightController create(Display display) {
		type = 1;
		return new BacklightController(display);
	}

	/** The number of levels, -1 for plain on/off. */
	public int getCapability() {
		return 100;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		if (level >= 10) {
			// 150 gives 100; setLevel(5) after setLevel(60) keeps 60. The stored level is the
			// brightness, not the argument.
			brightness = Math.min(level, 100);
		}
		this.level = brightness;
		display.setBrightness(brightness, true);
	}

	public void enable() {
		level = brightness;
		display.setBrightness(brightness, true);
	}

	public void disable() {
		level = -1;
		// Also clears keep-screen-on, leaving timeout and brightness to the system.
		display.setBrightness(-1, false);
	}
}
