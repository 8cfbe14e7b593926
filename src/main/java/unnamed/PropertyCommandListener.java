/*
 * Reacts to a dialog command: the yes command submits a `PropertyConfirmTask` that receives this
 * listener and the fields it holds. Any other command makes `viewer` the current screen again.
 */
package unnamed;

import fendelor.gui.PropertyViewerMe;

public class PropertyCommandListener implements CommandListener {

	final PropertyViewerMe editor;
	final String key;
	final OptionStore settings;
	final PropertyViewerMe viewer;

	public PropertyCommandListener(PropertyViewerMe dialog, String key, OptionStore settings, PropertyViewerMe viewer) {
		this.editor = dialog;
		this.key = key;
		this.settings = settings;
		this.viewer = viewer;
	}

	@Override
	public void onCommand(Command c, DialogButton d) {
		if (c == Dialogs.yesCommand) {
			TaskQueue.submit(new PropertyConfirmTask(this));
		} else {
			GuiMaster.getDisplay().setCurrent(viewer);
		}
	}
}
