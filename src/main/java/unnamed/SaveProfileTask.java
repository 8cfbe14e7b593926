/*
 * Saves the profile to "profile.txt" in the directory built from the app property "app".
 * Afterwards it either shows an info dialog with the saved path or logs the recorded `error`.
 */
package unnamed;

import java.io.IOException;

import fendelor.gui.PropertyViewerMe;

public class SaveProfileTask extends BackgroundUiTask {

	String profilePath;
	final PropertyViewerMe viewer;

	public SaveProfileTask (PropertyViewerMe viewer) {
		this.viewer = viewer;
	}

	@Override
	public void doInBackground() throws IOException, ProfileException {
		profilePath = PathUtil.toDirectory(AppRegistry.getApp().getAppProperty("app")) + "profile.txt";
		// Mode 3 and the success dialog are the differences from SaveProfileQuietTask.
		ProfileStore.saveWithMode(profilePath, 3);
	}

	@Override
	public void onPostExecute() {
		if (error == null) {
			Dialogs.showInfo(
				"Profil erfolgreich gespeichert unter:", profilePath);
		} else {
			ErrorLog.error("0143 Profil speichern fehlgeschlagen!", error);
		}
	}
}
