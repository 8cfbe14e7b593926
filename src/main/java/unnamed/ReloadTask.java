/*
 * Runnable that reloads the file browser's directory listing and puts it on the display.
 */
package unnamed;

import fendelor.gui.FileDialog;

/**
 * Loads the browser's current directory into its fresh list and shows the list (in place of an
 * older list of the browser, or over the current screen); a failure shows its error over the list.
 */
public class ReloadTask implements Runnable {

	final FileDialog browser;

	public ReloadTask(FileDialog browser) {
		this.browser = browser;
	}

	@Override
	public void run() {
		// The list is taken before loadDirectory runs, so that list object is the one shown
		// afterwards.
		IconList list = browser.list;
		String error = null;
		try {
			browser.loadDirectory();
		} catch (ProfileException e) {
			// A load failure still shows the list first. The error dialog opens after it, so it
			// appears on top.
			error = e.getMessage();
		}
		DisplayManager dm = GuiMaster.getDisplay();
		if (dm.getCurrent() instanceof IconList) {
			dm.setCurrent(list);
		} else {
			dm.showDialog(list);
		}
		if (error != null) {
			Dialogs.showError("Fehler", error);
		}
	}
}
