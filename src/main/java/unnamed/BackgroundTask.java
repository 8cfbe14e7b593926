/*
 * Each execute call wraps runTask in a Runnable and hands it to TaskQueue. Any Exception,
 * InterruptedException included, is caught and logged with the task's name; Errors are not caught.
 */
package unnamed;

/**
 * A named task whose runTask runs on the task queue, off the caller's thread. A failure is logged
 * under the name.
 */
public abstract class BackgroundTask {
	protected final String name;

	public BackgroundTask(String name) {
		this.name = name;
	}

	public abstract void runTask() throws InterruptedException;

	public void execute() {
		TaskQueue.submit(new Runnable() {
			public void run() {
				try {
					runTask();
				} catch (Exception e) {
					ErrorLog.log(name, e);
				}
			}
		});
	}
}
