package unnamed;

import java.io.IOException;

import fendelor.gui.PropertyViewerMe;

public class SaveProfileQuietTask extends BackgroundTask2 {

	String profilePath;
	final PropertyViewerMe viewer;

	public SaveProfileQuietTask (PropertyViewerMe viewer) {
		this.viewer = viewer;
	}

	@Override
	public void doInBackground() throws IOException, ProfileException {
		// Same path as SaveProfileTask: profile.txt in the "app" property directory.
		profilePath = PathUtil.toDirectory(AppRegistry.getApp().getAppProperty("app")) + "profile.txt";
		ProfileStore.save(profilePath);
	}

	@Override
	public void onPostExecute() {
		// This task also shows the success dialog.
		if (error == null) {
			Dialogs.showInfo(
				"Profil erfolgreich gespeichert unter:", profilePath);
		} else {
			ErrorLog.error("0143 Profil speichern fehlgeschlagen!", error);
		}
	}
}
