/*
 * The queued body runs doInBackground and stores any Exception in error. It then posts
 * onPostExecute to the UI thread through GuiMaster.runOnUi.
 */
package unnamed;

import java.io.IOException;

/**
 * A queued task (TaskQueue.submit): doInBackground runs on the task queue and what it throws is
 * kept in error (null on success); then onPostExecute runs on the UI thread.
 */
public abstract class BackgroundUiTask implements Runnable {
	protected Exception error;

	public abstract void doInBackground() throws IOException, ProfileException;

	public abstract void onPostExecute();

	public void run() {
		try {
			doInBackground();
		} catch (Exception e) {
			error = e;
		}
		// Posted on failure too, so onPostExecute must check error.
		GuiMaster.runOnUi(new Runnable() {
			public void run() {
				onPostExecute();
			}
		});
	}
}
