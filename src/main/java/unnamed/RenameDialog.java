/*
 * Value dialog whose OK renames the stored entry to the typed name through a FileConnection, then
 * shows the browser again.
 */
package unnamed;

import javax.microedition.io.file.FileConnection;

import fendelor.gui.FileDialog;
import fendelor.gui.MyGetValueDialog;

/**
 * Asks for a new name and renames the entry.
 */
public class RenameDialog extends MyGetValueDialog {

	final FileDialog browser;
	final FileEntry entry;

	public RenameDialog(FileDialog browser, String title, String label, String current, FileEntry entry) {
		super(title, current, label);
		this.browser = browser;
		this.entry = entry;
	}

	@Override
	public void onCommand(Command command, DialogButton displayable) {
		// The dialog is hidden first, so either the browser or the error dialog takes its place.
		hide();
		// An empty name, or any other command, renames nothing and just shows the browser.
		if (command == okCommand && getValue().length() > 0) {
			try {
				FileConnection fc = (FileConnection) ConnectorFactory.open(entry.path, 3);
				fc.rename(getValue());
			} catch (Exception e) {
				ErrorLog.logError("0049 rename " + entry.path, e);
				Dialogs.showError("Fehler", "0049 Umbenennen fehlgeschlagen: " + getValue());
				// After a failure the browser is not shown again here.
				return;
			}
		}
		browser.show();
	}
}
