/*
 * Switches one displayable onto the display and back, remembering the screen to return to. `hide`
 * and `onCommand` call `notifyAll` on this object, so threads waiting on it wake when the screen
 * closes or a command arrives.
 */
package unnamed;

public class WidgetDisplay {

	private DialogButton screen = null;
	private Command lastCommand = null;
	private DialogButton previousScreen = null;
	private boolean autoHide = true;

	public WidgetDisplay(DialogButton displayable,boolean overrideListener) {
		screen = displayable;
		if (overrideListener) {
			screen.setCommandListener(new WidgetCommandListener(this, this));
		}
	}

	public void setAutoHide(boolean autoHide) {
		this.autoHide = autoHide;
	}

	public void show() {
		showWith(null);
	}

	public void showWith(DialogButton nextDisplayable) {
		lastCommand = null;
		DisplayManager display = GuiMaster.getDisplay();
		if (display == null) {
			throw new RuntimeException("0043 show - display == null, did you forget to call \"GuiMaster.setDisplay(...)\"?");
		}
		// Records the prior screen only when another screen is current and no explicit return
		// screen is given, so showing the widget twice keeps the original one.
		if (display.getCurrent() != screen && nextDisplayable == null) {
			previousScreen = display.getCurrent();
		}
		if (nextDisplayable != null) {
			previousScreen = nextDisplayable;
		}
		display.setCurrent(screen);
		if (display.getCurrent() != screen) {
			ErrorLog.log("display.getCurrent()!=mWidget");
		}
	}

	public void hide() {
		DisplayManager display = GuiMaster.getDisplay();
		if (display == null) {
			throw new RuntimeException("0044 hide - display == null, did you forget to call \"GuiMaster.setDisplay(...)\"?");
		}
		// `hide` does nothing, and wakes no one, unless this screen is current.
		if (display.getCurrent() == screen)
		{
			display.setCurrent(previousScreen);
			previousScreen = null;
			synchronized (this) {
				notifyAll();
			}
		}
	}

	public void onCommand(Command command) {
		// Set before `hide`, so a thread woken there already sees the command.
		lastCommand = command;
		if (autoHide) {
			hide();
		}
		synchronized (this) {
			notifyAll();
		}
	}
}
