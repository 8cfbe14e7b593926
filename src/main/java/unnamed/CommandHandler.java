/*
 * Single method taking the listener, the command and the screen; it may throw any Exception.
 */
package unnamed;

/**
 * Does the work of a command off the UI thread (see CommandListenerAsyncAdapter).
 */
public interface CommandHandler {

	void handle(CommandListener source, Command command, DialogButton displayable) throws Exception;
}
