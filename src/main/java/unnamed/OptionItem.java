/*
 * Immutable description of one option. OptionStore keeps it by key and calls its listener after
 * each set.
 */
package unnamed;

/**
 * Describes one option for the settings viewer. type 2 is on/off ("true"/"false"), type 3 a
 * choice (the value is the entry index). flags is a category bit mask; help and choices may be
 * null. The listener hears about every change.
 */
public class OptionItem {
	public final int flags;
	public final int type;
	public final int n;
	public final String help;
	public final OptionChoices choices;
	public final String label;
	public final DisplayListener listener;

	public OptionItem(int flags, int type, int n, String help, OptionChoices choices, String label,
			DisplayListener listener) {
		this.flags = flags;
		this.type = type;
		this.n = n;
		this.help = help;
		this.choices = choices;
		this.label = label;
		this.listener = listener;
	}

	/** Without a listener. */
	public OptionItem(int flags, int type, int n, String help, OptionChoices choices, String label) {
		// With no listener, OptionStore.set changes this option's value without notifying anyone.
		this(flags, type, n, help, choices, label, null);
	}
}
