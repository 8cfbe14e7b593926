package unnamed;

/**
 * Receives the command of a chosen menu item.
 */
public interface MenuListener {

	/** The command is the object given to the item (MenuItem.setCommand). */
	void onActionSelected(Object command);

	/** Value shown with the item of an action, or null. */
	Object getActionValue(CommandAction action);
}
