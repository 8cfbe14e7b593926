/*
 * Forwards each command to `target.onCommand`, ignoring the displayable; `WidgetDisplay` passes
 * itself as both owner and target.
 */
package unnamed;

class WidgetCommandListener implements CommandListener {

	final WidgetDisplay owner;
	WidgetDisplay target;

	public WidgetCommandListener (WidgetDisplay owner, WidgetDisplay target) {
		this.owner = owner;
		this.target = target;
	}

	@Override
	public void onCommand(Command c, DialogButton d) {
		target.onCommand(c);
	}
}
