/*
 * Static logging helpers that all funnel into write, which prints to the Android log at a level
 * and appends a dated line plus any stack trace to error.log; error and warn then call tell for a
 * dialog. Both write and tell swallow every Throwable, so logging can be called before a display
 * exists.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

import android.util.Log;

/**
 * The app's log. Every entry goes to the Android log and is appended to error.log in the app's
 * data folder. error and warn also tell the user in a dialog. No method throws.
 */
public class ErrorLog {
	private static final String TAG = "navBrowser";

	/**
	 * Synchronized so entries from several threads don't mix in the file; the FileWriter opens in
	 * append mode.
	 */
	private static synchronized void write(int level, String msg, Throwable e) {
		try {
			if (e == null) {
				Log.println(level, TAG, String.valueOf(msg));
			} else {
				Log.println(level, TAG, msg + "\n" + Log.getStackTraceString(e));
			}
			File dir = AppRegistry.getDataFolder();
			// Without a data folder only the Android log receives the entry.
			if (dir != null && dir.isDirectory()) {
				try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "error.log"), true))) {
					out.println(new Date() + " " + msg);
					if (e != null) {
						e.printStackTrace(out);
					}
				}
			}
		} catch (Throwable ignored) {
			// logging must never fail the caller
		}
	}

	private static void tell(boolean error, String msg, Throwable e) {
		try {
			// The exception's message, when present, goes on a second line of the dialog text.
			String text = e == null || e.getMessage() == null ? msg : msg + "\n" + e.getMessage();
			if (error) {
				Dialogs.showError("Fehler", text);
			} else {
				Dialogs.showWarning("Warnung", text);
			}
		} catch (Throwable ignored) {
			// no display yet: the log entry is all there is
		}
	}

	public static void log(String msg) {
		write(Log.INFO, msg, null);
	}

	public static void log(String msg, Throwable e) {
		write(Log.ERROR, msg, e);
	}

	/** Each "@" in msg is replaced by the next entry of args. */
	public static void log(String msg, String[] args, Throwable e) {
		// Example: msg "Load @ from @" with args {"a", "b"} gives "Load a from b"; an @ beyond the
		// args, or with null args, stays as written.
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (int i = 0; i < msg.length(); i++) {
			char c = msg.charAt(i);
			if (c == '@' && args != null && n < args.length) {
				sb.append(args[n++]);
			} else {
				sb.append(c);
			}
		}
		write(Log.ERROR, sb.toString(), e);
	}

	public static void logError(String msg) {
		write(Log.ERROR, msg, null);
	}

	public static void logError(String msg, Throwable e) {
		write(Log.ERROR, msg, e);
	}

	/**
	 * Logged at the Android ASSERT level.
	 */
	public static void logFatal(String msg, Throwable e) {
		write(Log.ASSERT, msg, e);
	}

	public static void logDebug(String msg) {
		write(Log.DEBUG, msg, null);
	}

	/** Logs and shows an error dialog. */
	public static void error(String msg, Throwable e) {
		write(Log.ERROR, msg, e);
		tell(true, msg, e);
	}

	/** Logs and shows a warning dialog. */
	public static void warn(String msg) {
		write(Log.WARN, msg, null);
		tell(false, msg, null);
	}

	/** Logs and shows a warning dialog. */
	public static void warn(String msg, Throwable e) {
		write(Log.WARN, msg, e);
		tell(false, msg, e);
	}
}
