/*
 * Two stateless static string helpers.
 */
package unnamed;

/**
 * Path and message text helpers.
 */
public class PathUtil {

	/** Replaces each "@" in pattern by the next of args. */
	public static String format(String pattern, String[] args) {
		StringBuffer sb = new StringBuffer();
		int a = 0;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// Surplus "@" signs, or all of them when args is null, stay in the text: format("@ of
			// @", {"3"}) gives "3 of @".
			if (c == '@' && args != null && a < args.length) {
				sb.append(args[a++]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The folder URL of a path: unchanged if it ends in "/", otherwise with "/" appended. */
	public static String toDirectory(String path) {
		// null yields the empty string, not "/".
		if (path == null) {
			return "";
		}
		return path.endsWith("/") ? path : path + "/";
	}
}
