/*
 * Writes the profile to "profile.txt" in the directory built from the app property "app", using
 * `ProfileStore.save`. Success shows nothing; afterwards only a recorded `error` is logged.
 */
package unnamed;

import java.io.IOException;

import fendelor.gui.PropertyViewerMe;

public class SaveProfileQuietTask extends BackgroundUiTask {

	String profilePath;
	final PropertyViewerMe viewer;

	public SaveProfileQuietTask (PropertyViewerMe viewer) {
		this.viewer = viewer;
	}

	@Override
	public void doInBackground() throws IOException, ProfileException {
		profilePath = PathUtil.toDirectory(AppRegistry.getApp().getAppProperty("app")) + "profile.txt";
		ProfileStore.save(profilePath);
	}

	@Override
	public void onPostExecute() {
		// Saves quietly: only a failure is shown.
		if (error != null) {
			ErrorLog.error("0143 Profil speichern fehlgeschlagen!", error);
		}
	}
}
