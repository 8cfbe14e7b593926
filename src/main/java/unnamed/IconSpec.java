/*
 * Holds one icon's fixed description and its changing state: a flag bitmask that picks the image
 * variant, visibility, a touch rectangle and the menu node it opens. getIcon derives the image
 * name from the flags and falls back to the plain name when ImageLoader finds no such variant.
 */
package unnamed;

import android.graphics.Rect;

/**
 * An icon of an icon bar or a menu slot: an action number, an image name, a label, flag bits and
 * the menu node it opens. Flag 2 means on; flag 64 is a second on state (rotation mode 2).
 */
public class IconSpec {

	public final int action;
	public final String iconName;
	public final String label;
	/** Placement of the icon; 16 is the top row, as the bar's orientation. */
	public final int style;
	public boolean visible = true;
	/** Touch area, set by setBounds; null until the icon is laid out. */
	public Rect hitArea;

	/**
	 * Bitmask changed by set and clear; only bits 2 and 64 affect the chosen image.
	 */
	private int flags;
	private MenuNode node;

	public IconSpec(int action, String iconName, String label, int style) {
		this.action = action;
		this.iconName = iconName;
		this.label = label;
		this.style = style;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void set(int flag) {
		flags |= flag;
	}

	public void clear(int flag) {
		flags &= ~flag;
	}

	public boolean isSet(int flag) {
		return (flags & flag) != 0;
	}

	/** Flag 2. */
	public boolean isOn() {
		return isSet(2);
	}

	public void setBounds(int left, int top, int right, int bottom) {
		// A new Rect on every call replaces the previous area.
		hitArea = new Rect(left, top, right, bottom);
	}

	/**
	 * Image name for the current state: "x_on.png" for flag 2 and "x_alt.png" for flag 64 when
	 * such an image exists, otherwise the plain image.
	 */
	public String getIcon() {
		String name = null;
		// Flag 64 takes precedence when both 64 and 2 are set.
		if (isSet(64))
			name = variant("_alt");
		else if (isOn())
			name = variant("_on");
		// ImageLoader caches a missing variant, so repeated lookups of an absent image are not
		// decoded again.
		return name != null && ImageLoader.get(name) != null ? name : iconName;
	}

	/** Image of the focused icon; the bar marks focus itself, so it is the state's image. */
	public String getActiveIcon() {
		return getIcon();
	}

	private String variant(String suffix) {
		// Inserts the suffix before the last dot: "zoom.png" with "_on" gives "zoom_on.png"; a
		// name without a dot just gets the suffix appended.
		int dot = iconName.lastIndexOf('.');
		return dot < 0 ? iconName + suffix : iconName.substring(0, dot) + suffix + iconName.substring(dot);
	}

	public MenuNode getNode() {
		return node;
	}

	public void setNode(MenuNode node) {
		this.node = node;
	}
}
