/*
 * Keeps a selected flag per item. Exclusive types keep exactly one flag true, starting with the
 * first item, while type 2 toggles each item on its own. Items are painted in rows of font height
 * plus 10 with a radio circle or check box, an optional image and the text, and a tap picks the
 * row under it.
 */
package javax.microedition.lcdui;

import unnamed.Image;
import unnamed.FormItem;
import unnamed.Graphics;

/**
 * A label and a list of choices: type 1 exclusive (one selected), 2 multiple, 4 popup (exclusive).
 */
public class ChoiceGroup extends FormItem {

	private final int type;
	private final String[] items;
	private final Image[] images;
	private final boolean[] selected;

	public ChoiceGroup(String label, int type, String[] items, Image[] images) {
		super(label);
		this.type = type;
		// Null items give an empty group, for which getSelectedIndex returns -1.
		this.items = items != null ? items : new String[0];
		this.images = images;
		this.selected = new boolean[this.items.length];
		// Groups other than multiple start with item 0 selected.
		if (type != 2 && this.items.length > 0) {
			selected[0] = true;
		}
	}

	public int size() {
		return items.length;
	}

	public int getSelectedIndex() {
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				return i;
			}
		}
		return -1;
	}

	public void setSelectedIndex(int i, boolean on) {
		if (type != 2) {
			// An exclusive group ignores a deselect, so one item stays selected.
			if (!on) {
				return;
			}
			for (int k = 0; k < selected.length; k++) {
				selected[k] = false;
			}
		}
		// An index outside 0..size-1 throws at this line, after an exclusive group has already
		// cleared its flags.
		selected[i] = on;
		changed();
	}

	private int row() {
		return font().getHeight() + 10;
	}

	@Override
	protected int contentHeight(int width) {
		return items.length * row();
	}

	@Override
	protected void paintContent(Graphics g, int x, int y, int width) {
		int r = row();
		// The mark is 14 pixels smaller than the row and its fill is inset by 3; a 20-pixel font
		// gives rows of 30 and a 16-pixel box.
		int box = r - 14;
		g.setFont(font());
		for (int i = 0; i < items.length; i++) {
			int ry = y + i * r;
			g.setColor(0x0686ff);
			if (type == 2) {
				g.drawRect(x + 2, ry + 7, box, box);
				if (selected[i]) {
					g.fillRect(x + 5, ry + 10, box - 5, box - 5);
				}
			} else {
				g.drawArc(x + 2, ry + 7, box, box, 0, 360);
				if (selected[i]) {
					g.fillArc(x + 5, ry + 10, box - 5, box - 5, 0, 360);
				}
			}
			int tx = x + box + 10;
			if (images != null && i < images.length && images[i] != null) {
				g.drawImage(images[i], tx, ry + r / 2, Graphics.LEFT | Graphics.VCENTER);
				tx += images[i].getWidth() + 4;
			}
			g.setColor(0x000000);
			g.drawString(items[i], tx, ry + 5, Graphics.LEFT | Graphics.TOP);
		}
	}

	@Override
	public void tap(int x, int y, int width) {
		// y is relative to the content, so with 30-pixel rows a tap at y 65 picks item 2.
		int i = y / row();
		if (i >= 0 && i < items.length) {
			setSelectedIndex(i, type == 2 ? !selected[i] : true);
		}
	}
}
