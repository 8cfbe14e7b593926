package unnamed;

import java.util.TimerTask;

/**
 * TimerTask that runs a task on the UI thread after a delay.
 */
class DelayedGuiTask extends TimerTask {

	final GuiMaster owner;
	final Runnable task;

	DelayedGuiTask(GuiMaster owner, Runnable task) {
		this.owner = owner;
		this.task = task;
	}

	@Override
	public void run() {
		// Runs on the timer thread. The task is dropped if GuiMaster has been shut down.
		GuiMaster.runOnUi(task);
	}
}
