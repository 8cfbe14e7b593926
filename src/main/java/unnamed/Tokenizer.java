/*
 * Forwards each call unchanged to java.util.StringTokenizer: an empty text has no tokens, and
 * nextToken past the end throws NoSuchElementException.
 */
package unnamed;

import java.util.StringTokenizer;

/**
 * Splits a text at the given delimiter characters. With returnDelims each delimiter comes back
 * as a token of its own.
 */
public class Tokenizer {
	private final StringTokenizer tokens;

	public Tokenizer(String text, String delimiters, boolean returnDelims) {
		this.tokens = new StringTokenizer(text, delimiters, returnDelims);
	}

	public boolean hasMoreTokens() {
		return tokens.hasMoreTokens();
	}

	public String nextToken() {
		return tokens.nextToken();
	}
}
