/*
 * Immutable row data; toString returns only the text, so any code that shows the item as a string
 * shows the text alone.
 */
package unnamed;

/**
 * A row of a RichList: text, icon, a detail line below the text, a colour (-1 default) and whether
 * the row can be selected.
 */
public class ListItem {

	public final String text;
	public final Image image;
	public final String detail;
	public final int color;
	public final boolean selectable;

	public ListItem(String text, Image image, String detail, int color, boolean selectable) {
		this.text = text;
		this.image = image;
		this.detail = detail;
		this.color = color;
		this.selectable = selectable;
	}

	@Override
	public String toString() {
		return text;
	}
}
