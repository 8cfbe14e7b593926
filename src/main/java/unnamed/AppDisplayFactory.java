/*
 * Wraps the shared Display; forMidlet gets it through Display.getDisplay, so every factory holds
 * the same Display.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Gives the display of an application.
 */
public class AppDisplayFactory {

	private final Display display;

	AppDisplayFactory(Display display) {
		this.display = display;
	}

	public static AppDisplayFactory forMidlet(MIDlet midlet) {
		return new AppDisplayFactory(Display.getDisplay(midlet));
	}

	public Display getDisplay() {
		return display;
	}
}
