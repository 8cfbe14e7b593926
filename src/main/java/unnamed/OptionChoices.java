/*
 * Holds the labels of a choice option, index-aligned with the option's stored value.
 */
package unnamed;

/** The entries of a choice option; the option's value is the index of the chosen entry. */
public class OptionChoices {
	public final String[] entries;

	public OptionChoices(String[] entries) {
		this.entries = entries;
	}
}
