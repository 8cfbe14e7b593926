/*
 * Keeps the rows in order and the index of the highlighted one. hostPaint, hostKey and hostPointer
 * all measure rows with rowHeight, offset by the scroll value. So painting, key scrolling and hit
 * testing agree on where each row lies. The key handler moves the highlight and adjusts scroll to
 * keep it visible.
 */
package onyx.microedition.lcdui;

import java.util.Vector;

import unnamed.Command;
import unnamed.DialogButton;
import unnamed.Graphics;
import unnamed.ListItem;

/**
 * A list of rows with icon, text and detail line. A tap highlights a row; in mode 3 (implicit) a tap
 * on the highlighted row or fire selects it and sends the default command. Scrolled by dragging or
 * the up/down keys.
 */
public class RichList extends DialogButton {

	private final Vector rows = new Vector();
	private final int selectMode;
	private Command defaultCommand;
	private int selected = -1;

	public RichList(String title, int selectMode) {
		super(title);
		this.selectMode = selectMode;
	}

	/** Appends a row; returns its index. */
	protected int append(ListItem item) {
		rows.addElement(item);
		// The first appended row becomes the highlighted one.
		if (selected < 0) {
			selected = 0;
		}
		repaint();
		return rows.size() - 1;
	}

	public void setDefaultCommand(Command c) {
		defaultCommand = c;
	}

	public int getSelectedIndex() {
		// Gives -1 while the list is empty.
		return selected < rows.size() ? selected : -1;
	}

	public void setSelected(int index, boolean on) {
		// Out-of-range indexes and on == false are ignored, so the highlight cannot be cleared
		// here.
		if (on && index >= 0 && index < rows.size()) {
			selected = index;
			repaint();
		}
	}

	public int size() {
		return rows.size();
	}

	public ListItem get(int i) {
		return (ListItem) rows.elementAt(i);
	}

	@Override
	public String toString() {
		return "RichList(" + title + ", " + rows.size() + ")";
	}

	// ---- host side ----

	private int titleHeight() {
		return title == null ? 0 : font().getHeight() + 12;
	}

	private int textHeight(ListItem it) {
		// With font 16, a row without detail needs 28 pixels, and 44 with detail.
		int h = font().getHeight() + 12;
		if (it.detail != null && it.detail.length() > 0) {
			h += font().getHeight();
		}
		return h;
	}

	private int rowHeight(ListItem it) {
		int h = textHeight(it);
		if (it.image != null) {
			// An image 40 high makes the row at least 48.
			h = Math.max(h, it.image.getHeight() + 8);
		}
		return h;
	}

	private void select() {
		// The default command is sent only when one is set and a row is highlighted.
		if (defaultCommand != null && getSelectedIndex() >= 0) {
			fireCommand(defaultCommand);
		}
	}

	@Override
	public void hostPaint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int th = titleHeight();
		int bottom = screenHeight - commandBarHeight();
		g.canvas.save();
		g.canvas.clipRect(0, th, screenWidth, bottom);
		g.setFont(font());
		int y = th - scroll;
		for (int i = 0; i < rows.size(); i++) {
			ListItem it = get(i);
			int h = rowHeight(it);
			// Only rows overlapping the band between title and command bar are drawn.
			if (y + h > th && y < bottom) {
				if (i == selected) {
					g.setColor(0xcfe4ff);
					g.fillRect(0, y, screenWidth, h);
				}
				int tx = 6;
				if (it.image != null) {
					g.drawImage(it.image, 6, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
					tx += it.image.getWidth() + 6;
				}
				// Centers the text block: row 48 and text 28 give ty = y + 6 + 10.
				int ty = y + 6 + (h - textHeight(it)) / 2;
				// Color -1 means the default black.
				g.setColor(it.color != -1 ? it.color : 0x000000);
				g.drawString(it.text, tx, ty, Graphics.LEFT | Graphics.TOP);
				if (it.detail != null && it.detail.length() > 0) {
					g.setColor(0x808080);
					g.drawString(it.detail, tx, ty + font().getHeight(), Graphics.LEFT | Graphics.TOP);
				}
				g.setColor(0xe0e0e0);
				g.drawLine(0, y + h - 1, screenWidth, y + h - 1);
			}
			y += h;
		}
		g.canvas.restore();
		if (th > 0) {
			g.setColor(0x0686ff);
			g.fillRect(0, 0, screenWidth, th);
			g.setColor(0xffffff);
			// The title uses the font set before the row loop.
			g.drawString(title, 8, 6, Graphics.LEFT | Graphics.TOP);
		}
		paintCommands(g);
	}

	@Override
	public void hostKey(int keyCode, boolean down) {
		if (!down || rows.size() == 0) {
			return;
		}
		if (keyCode == -1 && selected > 0) {
			selected--;
		} else if (keyCode == -2 && selected < rows.size() - 1) {
			selected++;
		} else if (keyCode == -5) {
			select();
			return;
		}
		// y is the top of the highlighted row, measured from the start of the list.
		int y = 0;
		for (int i = 0; i < selected; i++) {
			y += rowHeight(get(i));
		}
		int view = screenHeight - titleHeight() - commandBarHeight();
		// A row above the view aligns to its top; below, to its bottom. Example: view 300, row at
		// 320 with height 28 gives scroll 48.
		if (y < scroll) {
			scroll = y;
		} else if (y + rowHeight(get(selected)) > scroll + view) {
			scroll = y + rowHeight(get(selected)) - view;
		}
		repaint();
	}

	@Override
	public void hostPointer(int action, int x, int y) {
		// Taps on the title bar are ignored.
		if (pointerOnCommands(action, x, y) || !dragScroll(action, y) || y < titleHeight()) {
			return;
		}
		int ry = titleHeight() - scroll;
		for (int i = 0; i < rows.size(); i++) {
			int h = rowHeight(get(i));
			if (y >= ry && y < ry + h) {
				if (get(i).selectable) {
					int was = selected;
					selected = i;
					repaint();
					// In mode 3 the first tap only highlights, and a second tap on the same row
					// sends the default command; taps on unselectable rows do nothing.
					if (selectMode == 3 && i == was) {
						select();
					}
				}
				return;
			}
			ry += h;
		}
	}
}
