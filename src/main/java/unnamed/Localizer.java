/*
 * Interface turning file names into display text.
 */
package unnamed;

/**
 * Turns file names into what the user sees: a display name and a detail line.
 */
public interface Localizer {

	String localize(String name);

	String getName(String text);

	String getDetail(String text);
}
