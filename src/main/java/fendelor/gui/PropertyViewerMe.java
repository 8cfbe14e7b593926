/*
 * Serves as both the settings list and the editor for a single option, chosen by the constructor.
 * The list form holds a Row per OptionStore key showing the formatted value; tapping a Row opens
 * an editor form for that key that keeps a link back to the list. The editor builds its input from
 * the option's type, and on Ok it hands the key, store and list to a PropertyCommandListener
 * behind a confirmation dialog. The list's save command queues a SaveProfileTask. Values are
 * stored as strings, and getValue turns the input back into that form.
 */
package fendelor.gui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import unnamed.Command;
import unnamed.CommandListener;
import unnamed.DialogButton;
import unnamed.Dialogs;
import unnamed.FormItem;
import unnamed.FormItems;
import unnamed.Graphics;
import unnamed.GuiMaster;
import unnamed.OptionItem;
import unnamed.OptionStore;
import unnamed.PropertyCommandListener;
import unnamed.SaveProfileTask;
import unnamed.TaskQueue;

/**
 * The settings viewer: one row per registered option with its value; a tap on a row opens the
 * option's editor (a PropertyViewerMe for one key), whose Ok asks before the value is stored.
 * Option type 2 is on/off ("true"/"false"), type 3 a choice list (the value is the index), any
 * other a text.
 */
public class PropertyViewerMe extends Form implements CommandListener {

	/**
	 * Shared with the rest of the GUI, so back is recognised by identity.
	 */
	public static final Command backCommand = GuiMaster.backCommand;
	public static final Command okCommand = new Command("Ok", 4, 1);
	public static final Command saveCommand = new Command("Profil speichern", 8, 2);

	private final OptionStore settings = OptionStore.getInstance();
	/** The key edited, or null for the viewer. */
	private final String key;
	/**
	 * The list that opened this editor, passed on to the confirmation listener; null in the list
	 * itself.
	 */
	private final PropertyViewerMe viewer;
	/**
	 * Set only in the editor: a ChoiceGroup for types 2 and 3, otherwise a text field.
	 */
	private FormItem input;

	/** A row of the viewer: label and value; a tap edits the option. */
	class Row extends FormItem {
		final String rowKey;

		Row(String rowKey, String label) {
			super(label);
			this.rowKey = rowKey;
		}

		@Override
		protected int contentHeight(int width) {
			// The value takes one font line plus 4 pixels.
			return font().getHeight() + 4;
		}

		@Override
		protected void paintContent(Graphics g, int x, int y, int width) {
			g.setFont(font());
			g.setColor(0x0686ff);
			// The value is read from the store at paint time, so a repaint shows changes made
			// through the editor.
			g.drawString(display(rowKey), x + 8, y, Graphics.LEFT | Graphics.TOP);
		}

		@Override
		public void tap(int x, int y, int width) {
			new PropertyViewerMe(rowKey, PropertyViewerMe.this).show();
		}
	}

	/** The viewer of all options. */
	public PropertyViewerMe(String title) {
		super(title);
		this.key = null;
		this.viewer = null;
		// One row per key in the order keys() returns; a key without an OptionItem or label shows
		// the key itself.
		String[] keys = settings.keys();
		for (int i = 0; i < keys.length; i++) {
			OptionItem item = settings.getItem(keys[i]);
			append(new Row(keys[i], item != null && item.label != null ? item.label : keys[i]));
		}
		addCommand(backCommand);
		addCommand(saveCommand);
		setCommandListener(this);
	}

	/** The editor of one option. */
	public PropertyViewerMe(String key, PropertyViewerMe viewer) {
		super(label(key));
		this.key = key;
		this.viewer = viewer;
		OptionItem item = OptionStore.getInstance().getItem(key);
		String value = settings.get(key);
		if (item != null && item.help != null) {
			append(new javax.microedition.lcdui.StringItem(null, item.help));
		}
		if (item != null && item.type == 2) {
			// Type 2 shows two exclusive choices: index 0 for "true" and 1 for anything else,
			// including a missing value.
			ChoiceGroup cg = new ChoiceGroup(null, 1, new String[] { "Ein", "Aus" }, null);
			cg.setSelectedIndex("true".equals(value) ? 0 : 1, true);
			input = cg;
		} else if (item != null && item.type == 3 && item.choices != null) {
			ChoiceGroup cg = new ChoiceGroup(null, 1, item.choices.entries, null);
			try {
				// parseInt of null also throws NumberFormatException, so a missing value is
				// handled the same way.
				cg.setSelectedIndex(Integer.parseInt(value), true);
			} catch (RuntimeException e) {
				// an unknown value leaves the first entry selected
			}
			input = cg;
		} else {
			// Other types, and a type 3 option without choices, edit the raw string in a text
			// field.
			input = FormItems.createTextField(null, value, 256, 0);
		}
		FormItems.appendItem(this, input);
		addCommand(backCommand);
		addCommand(okCommand);
		setCommandListener(this);
	}

	private static String label(String key) {
		OptionItem item = OptionStore.getInstance().getItem(key);
		return item != null && item.label != null ? item.label : key;
	}

	private String display(String k) {
		OptionItem item = settings.getItem(k);
		String v = settings.get(k);
		if (item != null && item.type == 2) {
			return "true".equals(v) ? "Ein" : "Aus";
		}
		if (item != null && item.type == 3 && item.choices != null) {
			try {
				// Type 3 shows the entry at the stored index, so "1" with entries {A, B, C} shows
				// B; a value that is not a valid index falls back to the raw string.
				return item.choices.entries[Integer.parseInt(v)];
			} catch (RuntimeException e) {
				return String.valueOf(v);
			}
		}
		// String.valueOf shows a missing value as "null".
		return String.valueOf(v);
	}

	/** The value entered in the editor. */
	public String getValue() {
		if (input instanceof ChoiceGroup) {
			int i = ((ChoiceGroup) input).getSelectedIndex();
			OptionItem item = settings.getItem(key);
			// For on/off the first choice means true, so index 0 gives "true" and 1 gives "false";
			// a choice list gives the index as text, or "-1" when nothing is selected.
			return item != null && item.type == 2 ? String.valueOf(i == 0) : String.valueOf(i);
		}
		return ((TextField) input).getString();
	}

	public void show() {
		GuiMaster.getDisplay().showDialog(this);
	}

	@Override
	public void onCommand(Command command, DialogButton displayable) {
		if (command == backCommand) {
			hide();
		} else if (command == saveCommand) {
			TaskQueue.submit(new SaveProfileTask(this));
		} else if (command == okCommand && key != null) {
			Dialogs.show("Frage", "Einstellung \"" + getTitle() + "\" \u00e4ndern?",
					new PropertyCommandListener(this, key, settings, viewer));
		}
	}

	@Override
	public void onShow() {
		// the viewer shows the values as they are now
		repaint();
	}
}
