/*
 * Immutable soft command whose label, type and priority are fixed at construction; toString
 * returns the label, so a command prints as its text.
 */
package unnamed;

/**
 * A soft command of a screen: label, type (1 screen, 2 back, 3 cancel, 4 ok, 8 item) and priority.
 * Commands are compared by identity.
 */
public class Command {

	public final String label;
	public final int type;
	public final int priority;

	public Command(String label, int type, int priority) {
		this.label = label;
		this.type = type;
		this.priority = priority;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}
}
