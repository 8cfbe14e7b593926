/*
 * Listener for a yes/no question about one file entry: on Ja it opens the entry's path and deletes
 * it, and then any answer shows the browser again.
 */
package unnamed;

import javax.microedition.io.file.FileConnection;

import fendelor.gui.FileDialog;

/**
 * Answer to "really delete?": yes deletes the entry and shows the directory again; a failure shows
 * the error over the unchanged list.
 */
public class DeleteConfirm implements CommandListener {

	final FileDialog browser;
	final FileEntry entry;

	public DeleteConfirm(FileDialog browser, FileEntry entry) {
		this.browser = browser;
		this.entry = entry;
	}

	@Override
	public void onCommand(Command command, DialogButton displayable) {
		if (command == Dialogs.yesCommand) {
			try {
				FileConnection fc = (FileConnection) ConnectorFactory.open(entry.path, 3);
				fc.delete();
				fc.close();
			} catch (Exception e) {
				ErrorLog.logError("0046 delete " + entry.path, e);
				Dialogs.showError("Fehler", "0046 L\u00f6schen fehlgeschlagen: " + entry.path);
				// Returning skips browser.show, so the error message stays in front.
				return;
			}
		}
		// Reached for Nein and after a successful delete.
		browser.show();
	}
}
