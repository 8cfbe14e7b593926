/*
 * Posts runnables to the main looper through one Handler, created on first use; the lock keeps
 * concurrent first calls from creating two.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/** Runs code on the main (UI) looper. */
public class UiThread {
	private static Handler handler;

	public static synchronized void post(Runnable r) {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.post(r);
	}
}
