/*
 * Wraps its text with TextField.lines and draws the lines in dark grey, one font height plus 2
 * pixels apart. contentHeight uses the same wrap and step, so the form's layout matches what is
 * painted.
 */
package javax.microedition.lcdui;

import unnamed.FormItem;
import unnamed.Graphics;

/**
 * A label and a read-only text.
 */
public class StringItem extends FormItem {

	private String text;

	public StringItem(String label, String text) {
		super(label);
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	protected int contentHeight(int width) {
		// Null or empty text takes no height; three lines with font 16 take 54.
		return text == null || text.length() == 0 ? 0 : TextField.lines(text, width).length * (font().getHeight() + 2);
	}

	@Override
	protected void paintContent(Graphics g, int x, int y, int width) {
		if (text == null) {
			return;
		}
		String[] lines = TextField.lines(text, width);
		g.setFont(font());
		g.setColor(0x202020);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], x, y + i * (font().getHeight() + 2), Graphics.LEFT | Graphics.TOP);
		}
	}
}
