/*
 * On OK with a non-empty name, creates that name as a subfolder of the browser's current path and
 * then returns to the browser.
 */
package unnamed;

import javax.microedition.io.file.FileConnection;

import fendelor.gui.FileDialog;
import fendelor.gui.MyGetValueDialog;

/**
 * Asks for a name and creates that folder in the browser's directory.
 */
public class NewFolderDialog extends MyGetValueDialog {

	final FileDialog browser;

	public NewFolderDialog(FileDialog browser, String title, String label, String value) {
		super(title, value, label);
		this.browser = browser;
	}

	@Override
	public void onCommand(Command command, DialogButton displayable) {
		// The dialog is hidden before any work, so after a failure only the error dialog remains
		// and the browser is not shown again.
		hide();
		if (command == okCommand && getValue().length() > 0) {
			try {
				// The name is appended directly to browser.path, so that path must already end
				// with a separator for the folder to land inside it.
				FileConnection fc = (FileConnection) ConnectorFactory.open(browser.path + getValue() + "/", 3);
				fc.mkdir();
			} catch (Exception e) {
				ErrorLog.logError("0048 mkdir " + getValue(), e);
				Dialogs.showError("Fehler", "0048 Erzeugen fehlgeschlagen: " + getValue());
				return;
			}
		}
		// Reached after cancel, after an empty name and after success alike.
		browser.show();
	}
}
