/*
 * Wraps the Display and keeps a stack of the screens that dialogs were shown over. showDialog
 * pushes the current screen and shows the dialog. removeDialog drops the dialog and, when it is
 * the one shown, pops and shows the latest screen below it. show also accepts a layer, which it
 * adds to the layer canvas once before showing that canvas.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Switches the screens of the app's display. showDialog puts a screen over the current one and
 * removeDialog returns to the screen under it.
 */
public class DisplayManager {

	public final Display display;
	private final Vector under = new Vector();
	private final Vector listeners = new Vector();

	public DisplayManager(AppDisplayFactory factory) {
		display = factory.getDisplay();
	}

	public Display getDisplay() {
		return display;
	}

	/** Shows d; null is ignored. */
	public void setCurrent(DialogButton d) {
		if (d != null) {
			display.setCurrent(d);
		}
	}

	public DialogButton getCurrent() {
		return display.getCurrent();
	}

	/**
	 * Brings a screen or a layer to the front: a layer is added to the layer canvas if missing and
	 * the canvas is shown.
	 */
	public void show(Object screen) {
		if (screen instanceof DialogButton) {
			setCurrent((DialogButton) screen);
		} else if (screen instanceof WidgetSurface && GuiMaster.getInstance().canvas != null) {
			if (!GuiMaster.getInstance().canvas.containsLayer((WidgetSurface) screen)) {
				GuiMaster.getInstance().canvas.addLayer((WidgetSurface) screen);
			}
			setCurrent(GuiMaster.getInstance().canvas);
			GuiMaster.getInstance().canvas.requestRepaint();
		}
	}

	/** Shows d over the current screen. */
	public void showDialog(DialogButton d) {
		DialogButton cur = display.getCurrent();
		if (cur != null && cur != d) {
			// Removing first moves a screen to the top instead of listing it twice.
			under.removeElement(cur);
			under.addElement(cur);
		}
		setCurrent(d);
	}

	/** Takes d away; if it is shown, the screen under it comes back. */
	public void removeDialog(DialogButton d) {
		// A dialog that is not shown is simply dropped; if the stack is empty, the shown dialog
		// stays.
		under.removeElement(d);
		if (display.getCurrent() == d && !under.isEmpty()) {
			DialogButton back = (DialogButton) under.lastElement();
			under.removeElement(back);
			setCurrent(back);
		}
	}

	/** Keeps a listener for the display's commands. */
	public void addListener(CommandListener l) {
		// A listener added twice is kept once.
		if (!listeners.contains(l)) {
			listeners.addElement(l);
		}
	}
}
