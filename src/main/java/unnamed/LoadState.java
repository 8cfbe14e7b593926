/*
 * A single static volatile flag, so a cancel set on the UI thread is seen by loading threads.
 */
package unnamed;

/**
 * State shared by loading work: cancelled is set when the user cancels the busy dialog.
 */
public class LoadState {

	public static volatile boolean cancelled;
}
