/*
 * Mutable holder for one menu row. MenuNode reads image and text to measure and draw it, and
 * enabled to decide whether it can be selected or chosen. By default the node hands command to
 * listener when the item is chosen.
 */
package unnamed;

/**
 * An entry of a menu node: image, text, a value (for example an NMS recipient) and the command
 * sent to its listener when it is chosen. Disabled entries are drawn grey and cannot be chosen.
 */
public class MenuItem {

	public Image image;
	public String text;
	public Object value;
	public String command;
	public MenuListener listener;
	public boolean enabled = true;

	public MenuItem(Image image, String text, Object value) {
		this.image = image;
		this.text = text;
		this.value = value;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public void setCommand(String command) {
		this.command = command;
	}
}
