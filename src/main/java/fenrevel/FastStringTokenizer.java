/*
 * Splits a string into tokens by scanning a char-array copy with one cursor, position, which
 * nextToken moves past each token and the delimiters after it while hasMoreTokens reads it;
 * countTokens rescans from zero with its own cursor. With returnDelimiters set, only one delimiter
 * is skipped per step, so "a,,b" split on "," gives "a", "", "b".
 */
package fenrevel;

public class FastStringTokenizer {

	//////////
	// constants

	private static final String DEFAULT_DELIMITERS = " \t\n\r";

	//////////
	// data

	char chars[];
	String delimiters;
	boolean returnDelimiters = false;
	int length;
	int position;

	//////////
	// construction

	public FastStringTokenizer(String string) {

		chars = string.toCharArray();
		delimiters = DEFAULT_DELIMITERS;
		length = chars.length;

		position = 0;
		position = skipDelimiters(position);
	}

	public FastStringTokenizer(String string, String delimiters) {

		chars = string.toCharArray();
		this.delimiters = (delimiters != null) ? delimiters : DEFAULT_DELIMITERS;
		length = chars.length;
		
		position = 0;
		position = skipDelimiters(position);
	}

	public FastStringTokenizer(String string, String delimiters, boolean returnDelimiters) {

		chars = string.toCharArray();
		this.delimiters = (delimiters != null) ? delimiters : DEFAULT_DELIMITERS;
		length = chars.length;

		position = 0;
		// Leading delimiters are not skipped here, so in this mode a string starting with a
		// delimiter first yields an empty token.
		this.returnDelimiters = returnDelimiters;
	}

	//////////
	// tokenizer operations

	public int countTokens() {

		int count = 0;

		int p = 0;
		// In that mode a leading delimiter stands for an empty first token, which the loop's
		// skipDelimiters would pass over without counting.
		if (p < length && returnDelimiters && delimiters.indexOf(chars[p]) != -1) {
			count++;
		}

		while (p < length) {
			p = skipDelimiters(p);
			if (p < length || returnDelimiters) count++;
			if (returnDelimiters) {
				while (p < length && delimiters.indexOf(chars[p]) == -1) {
					p++;
				}
			} else {
				while (p < length && delimiters.indexOf(chars[p++]) == -1) {
					// skip the token and the delimiter after it
				}
			}
		}

		return count;
	}

	public boolean hasMoreTokens() {

		if (returnDelimiters) {
			// In that mode position == length still leaves one empty token, e.g. after "a," or for
			// an empty string.
			return position <= length;
		} else {
			return position < length;
		}
	}

	public String nextToken() {

		int p = position;
		if (returnDelimiters && position == length) {
			position++;
			return "";
		}

		if (position >= length) {
			return null;
		}

		// need a flag to know if hit the end of string without finding a delimiter
		boolean need = false;

		while (delimiters.indexOf(chars[position]) == -1) {
			if (++position >= length) {
				need = true;
				break;
			}
		}

		String token = new String(chars, p, position - p);
		if (need) {
			// Moves one past length so that in returnDelimiters mode hasMoreTokens turns false
			// instead of offering a trailing empty token.
			position++;
		}

		position = skipDelimiters(position);
		return token;
	}

	private int skipDelimiters(int p) {

		if (p >= length) {
			return p;
		}

		while (delimiters.indexOf(chars[p]) != -1) {
			if (++p >= length) {
				return length;
			}

			if (returnDelimiters) {
				break;
			}
		}

		return p;
	}
}
