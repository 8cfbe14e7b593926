/*
 * Holds a text cut to maxSize and draws it in a one-line box. A tap opens an Android dialog with
 * an EditText on the UI thread. Its Ok button feeds the result back through setString, so the same
 * limit applies. Also offers the line wrapping that StringItem uses.
 */
package javax.microedition.lcdui;

import java.util.Vector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import unnamed.FormItem;
import unnamed.Graphics;

/**
 * A label and an editable text of at most maxSize characters. A tap opens the Android text input.
 */
public class TextField extends FormItem {

	private String text;
	private final int maxSize;
	private final int constraints;

	public TextField(String label, String text, int maxSize, int constraints) {
		super(label);
		this.maxSize = maxSize;
		this.constraints = constraints;
		setString(text);
	}

	public String getString() {
		return text;
	}

	public void setString(String s) {
		// With maxSize 5, "abcdefg" becomes "abcde"; null is stored as empty, so paint never draws
		// null.
		text = s == null ? "" : s.length() > maxSize ? s.substring(0, maxSize) : s;
		changed();
	}

	public int getConstraints() {
		return constraints;
	}

	@Override
	protected int contentHeight(int width) {
		// Always one line high; long text is not wrapped in this box.
		return font().getHeight() + 12;
	}

	@Override
	protected void paintContent(Graphics g, int x, int y, int width) {
		int h = contentHeight(width);
		g.setColor(0xffffff);
		g.fillRect(x, y + 2, width, h - 4);
		g.setColor(0x0686ff);
		g.drawRect(x, y + 2, width - 1, h - 5);
		g.setFont(font());
		g.setColor(0x000000);
		g.drawString(text, x + 4, y + 6, Graphics.LEFT | Graphics.TOP);
	}

	@Override
	public void tap(int x, int y, int width) {
		Display d = Display.getInstance();
		final Activity a = d != null ? d.getActivity() : null;
		// No display or no host Activity yet: the tap is ignored.
		if (a == null) {
			return;
		}
		// The dialog is built on the UI thread because taps may arrive on another thread.
		a.runOnUiThread(new Runnable() {
			public void run() {
				final EditText edit = new EditText(a);
				edit.setText(text);
				new AlertDialog.Builder(a)
					.setTitle(label != null ? label.trim() : "")
					.setView(edit)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancel has no listener, so it closes the dialog and leaves the text
							// unchanged.
							setString(edit.getText().toString());
						}
					})
					.setNegativeButton("Abbrechen", null)
					.show();
			}
		});
	}

	/** Breaks text into lines that fit the width (at newlines and spaces). */
	static String[] lines(String text, int width) {
		Vector out = new Vector();
		// Limit -1 keeps trailing empty parts, so "a\n" gives two lines, the second one empty.
		String[] paras = text.split("\n", -1);
		for (int p = 0; p < paras.length; p++) {
			String rest = paras[p];
			// A single character wider than the width stays a line of its own; the loop ends at
			// length 1.
			while (font().stringWidth(rest) > width && rest.length() > 1) {
				int cut = rest.length() - 1;
				// cut shrinks from length-1 until the prefix fits, but never below 1.
				while (cut > 1 && font().stringWidth(rest.substring(0, cut)) > width) {
					cut--;
				}
				// Example: only "ab c" of "ab cd" fits, so cut is 4, the space at 2 moves it to 2,
				// the line is "ab" and the rest is "cd". A space at index 0 is ignored, so a word
				// is cut hard there.
				int sp = rest.lastIndexOf(' ', cut);
				if (sp > 0) {
					cut = sp;
				}
				out.addElement(rest.substring(0, cut));
				// Trim drops the space that would start the next line.
				rest = rest.substring(cut).trim();
			}
			out.addElement(rest);
		}
		String[] r = new String[out.size()];
		out.copyInto(r);
		return r;
	}
}
