/*
 * Base of form items: height and paint add a label line above what the subclass measures and
 * paints, and setters call changed so the owning DialogButton repaints; an item without an owner
 * only stores the change.
 */
package unnamed;

/**
 * An item of a Form: a label above its content. The form lays the items out top to bottom.
 */
public abstract class FormItem {

	protected String label;
	protected int layout;
	/** The form holding this item, for repaints. */
	protected DialogButton owner;

	protected FormItem(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
		changed();
	}

	public void setLayout(int layout) {
		this.layout = layout;
		changed();
	}

	public int getLayout() {
		return layout;
	}

	public void setOwner(DialogButton owner) {
		this.owner = owner;
	}

	protected void changed() {
		if (owner != null) {
			owner.repaint();
		}
	}

	protected static MenuStyle font() {
		return MenuStyle.getStyle(MenuStyle.FACE_SYSTEM, MenuStyle.STYLE_PLAIN, MenuStyle.SIZE_MEDIUM);
	}

	protected int labelHeight() {
		// A null or blank label takes no room; otherwise it takes the font height plus 2 pixels,
		// so a height of 20 gives 22.
		return label == null || label.trim().length() == 0 ? 0 : font().getHeight() + 2;
	}

	/** Height of the item at the given width. */
	public int height(int width) {
		return labelHeight() + contentHeight(width);
	}

	protected abstract int contentHeight(int width);

	/** Draws the item with its top left at x, y. */
	public void paint(Graphics g, int x, int y, int width) {
		int lh = labelHeight();
		if (lh > 0) {
			g.setFont(font());
			g.setColor(0x000000);
			// The label is trimmed and drawn in black with the medium system font.
			g.drawString(label.trim(), x, y, Graphics.LEFT | Graphics.TOP);
		}
		paintContent(g, x, y + lh, width);
	}

	protected abstract void paintContent(Graphics g, int x, int y, int width);

	/** A tap at x, y relative to the item's content. */
	public void tap(int x, int y, int width) {
	}
}
