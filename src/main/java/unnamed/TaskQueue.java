/*
 * All callers share one static pool of two daemon threads, one daemon timer and one set of waiting
 * tasks. submit adds a task to the set and hands it to the pool. The worker removes the task from
 * the set just before running it, so submitting the same task while it runs queues it anew. The
 * timer-based schedules pass a task to submit only when it is due.
 */
package unnamed;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks in the background on two worker threads, in order of arrival. A task that is
 * already waiting is not queued a second time. Delayed tasks wait on a timer first.
 */
public class TaskQueue {
	private static final ExecutorService workers = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "TaskQueue");
		t.setDaemon(true);
		return t;
	});
	private static final Timer timer = new Timer("TaskQueue timer", true);
	private static final HashSet<Runnable> waiting = new HashSet<Runnable>();

	/** Queues the task unless it is already waiting. */
	public static void submit(Runnable task) {
		synchronized (waiting) {
			// HashSet compares with equals and hashCode, so two equal task objects count as the
			// same waiting task.
			if (!waiting.add(task)) {
				return;
			}
		}
		workers.execute(() -> {
			synchronized (waiting) {
				waiting.remove(task);
			}
			try {
				task.run();
			} catch (Throwable e) {
				// Errors are logged and swallowed here, so a task's failure never reaches the
				// caller and the worker carries on.
				ErrorLog.log("Task failed: " + task, e);
			}
		});
	}

	/** Runs the timer task once after delayMs. priority is not used: the queue is FIFO. */
	public static void schedule(TimerTask task, int priority, int delayMs) {
		timer.schedule(task, Math.max(0, delayMs));
	}

	/** Queues the task after delayMs; with repeat it is queued again every periodMs. */
	public static void schedule(Runnable task, int priority, int delayMs, boolean repeat, int periodMs) {
		// An immediate one-shot task skips the timer, but a repeating task always goes through the
		// timer, even with delay 0.
		if (delayMs <= 0 && !repeat) {
			submit(task);
			return;
		}
		TimerTask t = new TimerTask() {
			@Override
			public void run() {
				submit(task);
			}
		};
		// With periodMs 0 or below a repeat runs only once, because Timer rejects a period that is
		// not positive.
		if (repeat && periodMs > 0) {
			timer.schedule(t, Math.max(0, delayMs), periodMs);
		} else {
			timer.schedule(t, Math.max(0, delayMs));
		}
	}

	/** Queues the task after delayMs, once unless repeat. */
	public static void schedule(Runnable task, int priority, int delayMs, boolean repeat) {
		// Repeats in this overload always use a period of 1000 ms.
		schedule(task, priority, delayMs, repeat, 1000);
	}
}
