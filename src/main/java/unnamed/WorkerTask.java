/*
 * Runs doWork on whatever thread calls run, then passes onDone to GuiMaster.runOnUi; if doWork
 * throws, onDone is never queued.
 */
package unnamed;

/**
 * A queued task: doWork runs on the task queue, then onDone on the UI thread.
 */
public abstract class WorkerTask implements Runnable {

	public abstract void doWork();

	public abstract void onDone();

	public void run() {
		doWork();
		GuiMaster.runOnUi(new Runnable() {
			public void run() {
				onDone();
			}
		});
	}
}
