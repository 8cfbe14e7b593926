package unnamed;

/**
 * Short name of Command.
 */
public class ad extends Command {

	public ad(String label, int type, int priority) {
		super(label, type, priority);
	}
}
