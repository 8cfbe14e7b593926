/*
 * Handles the answer to an overwrite question during a paste. On yes it streams the browser's
 * clipboard file onto the target path. After a cut it then deletes the source and clears the
 * browser's clipboard fields. A failure logs the error, shows it and returns without calling
 * browser.show().
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

import fendelor.gui.FileDialog;

/**
 * Answer to "overwrite?": yes copies the browser's remembered file to the target (and deletes the
 * source after a cut), then shows the directory again; a failure shows the error over the list.
 */
public class OverwriteConfirm implements CommandListener {

	final FileDialog browser;
	final String target;

	public OverwriteConfirm(FileDialog browser, String target) {
		this.browser = browser;
		this.target = target;
	}

	@Override
	public void onCommand(Command command, DialogButton displayable) {
		FileEntry source = browser.clipboardEntry;
		// A no, a missing clipboard entry, or a target equal to the source path skips the copy and
		// only shows the browser again.
		if (command == Dialogs.yesCommand && source != null && !source.path.equals(target)) {
			try {
				FileConnection from = (FileConnection) ConnectorFactory.open(source.path, 1);
				FileConnection to = (FileConnection) ConnectorFactory.open(target, 3);
				InputStream in = from.openDataInputStream();
				OutputStream out = to.openOutputStream();
				in.transferTo(out);
				out.close();
				from.close();
				to.close();
				// The delete is reached only after the copy finished and both connections were
				// closed, so a failed copy keeps the source. Clearing the clipboard afterwards
				// stops a second paste of the deleted file.
				if (browser.cutPending) {
					from.delete();
					browser.clipboardEntry = null;
					browser.cutPending = false;
				}
			} catch (Exception e) {
				ErrorLog.logError("0047 paste " + target, e);
				Dialogs.showError("Fehler", "0047 Einf\u00fcgen fehlgeschlagen: " + target);
				return;
			}
		}
		browser.show();
	}
}
