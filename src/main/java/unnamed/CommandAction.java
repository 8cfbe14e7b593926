/*
 * Contract for a command that reports its label, description and priority.
 */
package unnamed;

/**
 * A command with a label, a description and a priority.
 */
public interface CommandAction {

	String getLabel();

	String getDescription();

	int getPriority();
}
