/*
 * Single callback taking the command and the screen it came from.
 */
package unnamed;

/**
 * Receives the commands of a screen.
 */
public interface CommandListener {

	void onCommand(Command command, DialogButton displayable);
}
