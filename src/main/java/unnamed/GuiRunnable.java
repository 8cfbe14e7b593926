package unnamed;

/**
 * Wrapper that runs a Runnable on the UI thread.
 */
final class GuiRunnable implements Runnable {

	final Runnable task;

	GuiRunnable(Runnable task) {
		this.task = task;
	}

	@Override
	public void run() {
		// Forwards to runOnUi, so the task runs serially with UI events.
		GuiMaster.runOnUi(task);
	}
}
