/*
 * Lays out appended items in one column, 8 pixels from each side and 8 apart, between a blue title
 * bar and the command bar. hostPaint adds up the item heights and clamps the scroll offset, which
 * keys and dragging change. hostPointer repeats the same layout walk to find the tapped item and
 * hands it a point relative to its content area.
 */
package javax.microedition.lcdui;

import java.util.Vector;

import unnamed.Command;
import unnamed.DialogButton;
import unnamed.FormItem;
import unnamed.Graphics;
import unnamed.GuiMaster;

/**
 * A screen of items under a title, scrolled by dragging; a tap goes to the item under it.
 */
public class Form extends DialogButton {

	private final Vector items = new Vector();

	public Form(String title) {
		super(title);
	}

	/** Appends an item; returns its index. */
	public int append(FormItem item) {
		// The owner is set before the item is stored, so the item can already reach this form.
		item.setOwner(this);
		items.addElement(item);
		repaint();
		return items.size() - 1;
	}

	public int size() {
		return items.size();
	}

	public FormItem get(int i) {
		return (FormItem) items.elementAt(i);
	}

	public void deleteAll() {
		items.removeAllElements();
		// Scroll is reset so an emptied form is not left scrolled past its end.
		scroll = 0;
		repaint();
	}

	/** Leaves this screen and returns to the one shown before it. */
	public void hide() {
		if (GuiMaster.getDisplay() != null) {
			GuiMaster.getDisplay().removeDialog(this);
		}
	}

	// ---- host side ----

	private int titleHeight() {
		// Title bar is one font height plus 12 pixels, or nothing without a title.
		return title == null ? 0 : font().getHeight() + 12;
	}

	private int contentWidth() {
		return screenWidth - 16;
	}

	@Override
	public void hostPaint(Graphics g) {
		g.setColor(0xf0f0f0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int th = titleHeight();
		int bottom = screenHeight - commandBarHeight();
		g.canvas.save();
		g.canvas.clipRect(0, th, screenWidth, bottom);
		// the scroll stops where the last item is at the bottom
		int total = 6;
		for (int i = 0; i < items.size(); i++) {
			total += get(i).height(contentWidth()) + 8;
		}
		// Example: items total 500 and the visible band is 300, so scroll is at most 200; shorter
		// content gives a negative limit, which clamps to 0.
		scroll = Math.max(0, Math.min(scroll, total - (bottom - th)));
		int y = th + 6 - scroll;
		for (int i = 0; i < items.size(); i++) {
			FormItem it = get(i);
			it.paint(g, 8, y, contentWidth());
			y += it.height(contentWidth()) + 8;
		}
		// The title is drawn after the clip is undone, so it covers items scrolled under it.
		g.canvas.restore();
		if (th > 0) {
			g.setColor(0x0686ff);
			g.fillRect(0, 0, screenWidth, th);
			g.setFont(font());
			g.setColor(0xffffff);
			g.drawString(title, 8, 6, Graphics.LEFT | Graphics.TOP);
		}
		paintCommands(g);
	}

	@Override
	public void hostKey(int keyCode, boolean down) {
		if (!down) {
			return;
		}
		// Keys -1 and -2 scroll by 20 pixels; scrolling down is not bounded here, and the next
		// paint clamps it.
		if (keyCode == -1) {
			scroll = Math.max(0, scroll - 20);
		} else if (keyCode == -2) {
			scroll += 20;
		} else if (keyCode == -5) {
			// Fire (-5) runs the first command of type 4 or 1 in the order the commands were
			// added.
			for (int i = 0; i < commands.size(); i++) {
				Command c = (Command) commands.elementAt(i);
				if (c.type == 4 || c.type == 1) {
					fireCommand(c);
					return;
				}
			}
		}
		repaint();
	}

	@Override
	public void hostPointer(int action, int x, int y) {
		// Taps on the command bar stop here, as do events for which dragScroll returns false.
		if (pointerOnCommands(action, x, y) || !dragScroll(action, y)) {
			return;
		}
		int iy = titleHeight() + 6 - scroll;
		for (int i = 0; i < items.size(); i++) {
			FormItem it = get(i);
			int h = it.height(contentWidth());
			if (y >= iy && y < iy + h) {
				// lh comes out as the label height: font height plus 2 with a label, else 0. With
				// font 16 it is 18, so the item gets y measured from below its label.
				int lh = it.height(contentWidth()) - contentOnly(it);
				it.tap(x - 8, y - iy - lh, contentWidth());
				repaint();
				return;
			}
			iy += h + 8;
		}
	}

	private int contentOnly(FormItem it) {
		String l = it.getLabel();
		return it.height(contentWidth()) - (l == null || l.trim().length() == 0 ? 0 : font().getHeight() + 2);
	}
}
