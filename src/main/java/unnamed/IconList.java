/*
 * A file dialog subclass that only passes its title and select mode on to FileDialog.
 */
package unnamed;

/**
 * The file browser's list: rows with icons, each with a payload.
 */
public class IconList extends FileDialog {

	public IconList(String title, int selectMode) {
		super(title, selectMode);
	}
}
