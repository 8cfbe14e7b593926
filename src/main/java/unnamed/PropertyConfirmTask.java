/*
 * Holds only its listener and reads settings, key, editor and viewer from it at run time, so
 * changes to those fields before the task runs take effect.
 */
package unnamed;

/**
 * Applies a confirmed property edit: the edit dialog's value goes into the option store under the
 * listener's key, then the property viewer shows again.
 */
class PropertyConfirmTask implements Runnable {
	final PropertyCommandListener listener;

	PropertyConfirmTask(PropertyCommandListener listener) {
		this.listener = listener;
	}

	public void run() {
		listener.settings.set(listener.key, listener.editor.getValue());
		GuiMaster.getDisplay().setCurrent(listener.viewer);
	}
}
