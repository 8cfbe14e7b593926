package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form item factory methods.
 */
public class FormItems {

	/**
	 * Creates a ChoiceGroup, using compact layout when the device feature 8 is set.
	 */
	public static ChoiceGroup createChoiceGroup(String label, int type,
			String[] items, Image[] elements) {
		return DeviceInfo.hasFeature(8)
			? createCompactChoiceGroup(label, type, items, elements)
			: new ChoiceGroup(label, type, items, elements);
	}

	/**
	 * Appends an item to a Form; a labelled ChoiceGroup of type 256 gets its
	 * label as a separate StringItem.
	 */
	public static void appendItem(Form form, FormItem item) {
		String label = item.getLabel();
		if (label != null && item instanceof ChoiceGroup
				&& ((ChoiceGroup) item).getLayout() == 256) {
			// The label is appended first, so it appears above the choice group, whose own label
			// is then cleared.
			form.append(new StringItem(label, ""));
			item.setLayout(0);
			item.setLabel("");
		}
		form.append(item);
	}

	/**
	 * Creates a TextField, appending a newline to the label.
	 */
	public static TextField createTextField(String label, String text,
			int maxSize, int constraints) {
		return new TextField(
			label != null ? label + "\n" : label,
			text, maxSize, constraints);
	}

	/**
	 * Builds a compact ChoiceGroup by padding/truncating items to 20 characters.
	 */
	private static ChoiceGroup createCompactChoiceGroup(String label, int type,
			String[] items, Image[] elements) {
		String[] padded = new String[items.length];
		for (int i = 0; i < padded.length; i++) {
			// Each item is padded with spaces and cut to exactly 20 characters. For example, "Ein"
			// gets 17 trailing spaces, and longer items are truncated.
			padded[i] = items[i] + "                     ";
			padded[i] = padded[i].substring(0, 20);
		}
		// The compact group's label gets a "+" prefix.
		ChoiceGroup group = new ChoiceGroup(label != null ? "+" + label : label, type, padded, elements);
		group.setLayout(256);
		return group;
	}
}
