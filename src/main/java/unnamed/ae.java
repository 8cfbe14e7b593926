package unnamed;

/**
 * Short name of CommandListener; its a(..) receives the command.
 */
public interface ae extends CommandListener {

	void a(Command command, DialogButton displayable);

	@Override
	default void onCommand(Command command, DialogButton displayable) {
		a(command, displayable);
	}
}
