/*
 * Turns a free-text search query into a flat list of SearchToken objects and evaluates individual
 * tokens against text. parseQuery runs the steps in a fixed order: tokenize splits the lowercased
 * query into strings, createToken classifies each string, insertImplicitAnd adds AND between
 * adjacent operands, linkNearOperands folds each "literal NEAR literal" triple into one NEAR
 * token, and applyNegation folds NOT into the following operand's negated flag. Any failure along
 * the way, such as a malformed NEAR, makes parseQuery return null. At match time, evaluatePair
 * tests LITERAL and NEAR tokens against text and combines operand results for the boolean
 * operators.
 */
package fenrevel;

import java.text.ParseException;

class SearchToken {
	public static final int
	TYPE_OPEN_PAREN = 0,
	TYPE_CLOSE_PAREN = 1,
	TYPE_NOT = 2,
	TYPE_AND = 3,
	TYPE_OR = 4,
	TYPE_NEAR = 5,
	TYPE_LITERAL = 6,
	TYPE_XOR = 7;

	/**
	 * Indexed by the TYPE_ constants, so the order here must match their numeric values for
	 * toString to print the right name.
	 */
	static final String[] TYPE_NAMES = {
		"SYM_OPEN_PAREN",
		"SYM_CLOSE_PAREN",
		"SYM_NOT",
		"SYM_AND",
		"SYM_OR",
		"SYM_NEAR",
		"SYM_LITERAL",
		"SYM_XOR"
	};

	static final int DEFAULT_NEAR_DISTANCE = 5;
	/**
	 * tokenize prefixes quoted text with this marker so that createToken cannot mistake it for an
	 * operator; createToken strips it again before building the literal.
	 */
	static final String QUOTE_MARKER = "```";

	public int type;
	String text;					// Text associated with LITERAL token
	boolean negated;				// Not, NAND, NOR or negated LITERAL
	String leftTerm;				// In a NEAR, the 1st search term
	String rightTerm;				// In a NEAR, the 2nd search term
	int maxDistance;				// In a NEAR, the maximum distance
	
	public SearchToken(int nodeType, String searchText) {
		type = nodeType;
		text = searchText;
		negated = false;
		leftTerm = null;
		rightTerm = null;
		// Every token starts with the default distance; only a "near#N" token overrides it.
		maxDistance = DEFAULT_NEAR_DISTANCE;
	}

	public int getType() {
		return type;
	}

	public String toString() {
		if (type == TYPE_NEAR) {
			return "<Token: type=" + TYPE_NAMES[type] + " left='" + leftTerm + "', "
				+ "right='" + rightTerm + "', dist=" + maxDistance
				+ ", value='" + text + "', invert=" + negated + ">";
		} else {
			return "<Token: type=" + TYPE_NAMES[type] + ", value='" + text
				+ "', invert=" + negated + ">";
		}
	}

	/**
	 * XOR always yields true, AND only when isMatching is true, OR only when it is false, and
	 * every other type false; despite its name, isAnd is true for both AND and OR.
	 */
	public boolean evaluate(boolean isMatching) {
		if (type == TYPE_XOR)
			return true;

		boolean isAnd = (type == TYPE_AND || type == TYPE_OR) ? true : false;

		if (!isAnd) return false;
		else {
			if (type == TYPE_AND && isMatching)
				return true;
			if (type == TYPE_OR && !isMatching)
				return true;
		}

		return false;
	}

	/**
	 * LITERAL and NEAR ignore the operand flags and test the text, with their negation applied
	 * inside matchesText; the other operators combine the flags and then apply negation, so "nand"
	 * gives !(left && right). Paren tokens always fall through to false.
	 */
	public boolean evaluatePair(String searchText, boolean leftMatch, boolean rightMatch) {
		if (type == TYPE_NEAR || type == TYPE_LITERAL)
			return matchesText(searchText);
		
		boolean match = false;

		if (type == TYPE_AND)
			match = (leftMatch && rightMatch);
		else if (type == TYPE_OR)
			match = (leftMatch || rightMatch);
		else if (type == TYPE_XOR)
			match = ((leftMatch || rightMatch) && !(leftMatch && rightMatch));
		else if (type == TYPE_NOT) match = !leftMatch;

		// Handle negation ala NOT, NAND, NOR, etc.
		if (negated) match = !match;
		return match;
	}

	/**
	 * Records termNum once per word that matches: for a one-letter term only when the word starts
	 * with it, otherwise when the term occurs anywhere in the word.
	 */
	private static void collectPositions(String word, String term, FastVector positions, boolean singleChar, int termNum) {
		if (word.length() == 0 || term.length() == 0)
			return;

		if ((singleChar && word.charAt(0) == term.charAt(0)) ||
			(!singleChar && word.indexOf(term) != -1))
			positions.addElement(new Integer(termNum));
	}

	private boolean matchesText(String searchText) {
		// Only the searched text is lowercased here; token text is already lowercase because
		// tokenize lowercases the whole query.
		searchText = searchText.toLowerCase();
		boolean result = false;

		if (searchText.length() == 0)
			result = false;
		else if (type == TYPE_LITERAL) {
			// A one-letter literal matches only at the start of a word, either the first character
			// of the text or right after a space; longer literals match any substring.
			if (text.length() == 1) {
				if (searchText.charAt(0) == text.charAt(0))
					result = true;
				if (searchText.indexOf(" " + text) != -1)
					result = true;
			} else {
				if (searchText.indexOf(text) != -1)
					result = true;
			}
		} else if (type == TYPE_NEAR) {
			boolean isLeftOnly = (leftTerm.length() == 1);
			boolean isRightOnly = (rightTerm.length() == 1);

			// Collect the word positions of both terms to allow easy
			// checking of near comparisons:
			int nextPos = 1;
			// Words are numbered from 1 in order, so "red fox jumps" with left "red" and right
			// "jumps" yields positions 1 and 3, a distance of 2, which matches under the default
			// of 5.
			String[] words = Statics.parseStrings(searchText, ' ');

			FastVector leftPositions = new FastVector(), rightPositions = new FastVector();

			for (int i = 0; i < words.length; i++) {
				collectPositions(words[i], leftTerm, leftPositions, isLeftOnly, nextPos);
				collectPositions(words[i], rightTerm, rightPositions, isRightOnly, nextPos);
				nextPos++;
			}

			if (leftPositions.size() > 0 && rightPositions.size() > 0) {
				for (int i = 0; i < leftPositions.size() && !result; i++) {
					for (int j = 0; j < rightPositions.size(); j++) {
						int lp = ((Integer) leftPositions.elementAt(i)).intValue();
						int rp = ((Integer) rightPositions.elementAt(j)).intValue();
						// Any single left/right pair within maxDistance is enough; the outer loop
						// stops as soon as result turns true.
						int distance = Math.abs(lp - rp);
						if (distance <= maxDistance) {
							result = true;
							break;
						}
					}
				}
			}
		}

		// Handle negation ala NOT, NAND, NOR, etc.
		if (negated) result = !result;
		return result;
	}

	/**
	 * Operator words are compared exactly, and since tokenize lowercases the query, "AND" is also
	 * an operator. Any string that is not an operator becomes a literal.
	 */
	private static SearchToken createToken(String strToken) {
		if (strToken.equals("("))
			return new SearchToken(TYPE_OPEN_PAREN, strToken);
		else if (strToken.equals(")"))
			return new SearchToken(TYPE_CLOSE_PAREN, strToken);
		else if (strToken.equals("not") || strToken.equals("-"))
			return new SearchToken(TYPE_NOT, strToken);
		else if (strToken.equals("and"))
			return new SearchToken(TYPE_AND, strToken);
		else if (strToken.equals("nand")) {
			SearchToken token = new SearchToken(TYPE_AND, strToken);
			token.negated = true;
			return token;
		} else if (strToken.equals("or"))
			return new SearchToken(TYPE_OR, strToken);
		else if (strToken.equals("nor")) {
			SearchToken token = new SearchToken(TYPE_OR, strToken);
			token.negated = true;
			return token;
		}  else if (strToken.equals("xor"))
			return new SearchToken(TYPE_XOR, strToken);
		else if (strToken.equals("nxor")) {
			SearchToken token = new SearchToken(TYPE_XOR, strToken);
			token.negated = true;
			return token;
		} else if (strToken.indexOf("near") == 0) {
			int length = strToken.length();
			int nearLen = "near".length();
			// "near" alone keeps the default distance; "near#3" sets 3; "near#0" or a negative
			// count falls back to the default. "near#" with nothing after it, "near#x" and words
			// like "nearby" all end up as literals.
			if (length == nearLen) return new SearchToken(TYPE_NEAR, strToken);
			else if (strToken.charAt(nearLen) == '#') {
				int nearCount = DEFAULT_NEAR_DISTANCE;
				if (length != nearLen + 1) {
					try {
						nearCount = Integer.valueOf(strToken.substring(nearLen + 1)).intValue();
						if (nearCount <= 0)
							nearCount = DEFAULT_NEAR_DISTANCE;
					} catch (Exception e) {
						// Return this token as a literal even though it started
						// with "near" and the # sign.
						return new SearchToken(TYPE_LITERAL, strToken);
					}
					
					SearchToken token = new SearchToken(TYPE_NEAR, strToken);
					token.maxDistance = nearCount;
					
					return token;
				}
			}
		}

		// Quoted text such as "\"or\"" arrives as the marker plus "or", so it fails every operator
		// test above and lands here as the literal "or".
		if (strToken.startsWith(QUOTE_MARKER))
			strToken = strToken.substring(QUOTE_MARKER.length());

		return new SearchToken(TYPE_LITERAL, strToken);
	}

	/**
	 * Outside quotes, whitespace ends a word and each of '(', ')' and '-' becomes its own token,
	 * so "e-mail" yields "e", "-", "mail". Inside quotes every character is kept, spaces included,
	 * until the closing quote. An unterminated quote is still emitted at the end as one token.
	 */
	private static FastVector tokenize(String query) {
		query = query.toLowerCase();
		FastVector tokens = new FastVector();
		StringBuffer buffer = new StringBuffer();
		boolean inQuote = false;
		char lastChar = '\0';

		for (int i = 0; i < query.length(); i++) {
			char c = query.charAt(i);
			if (inQuote) {
				if (c == '"') {
					// A backslash before a quote is overwritten by the quote itself, so \" puts a
					// plain quote into the buffer instead of opening or closing a quoted run.
					if (lastChar == '\\') {
						// The letter is escaped:
						buffer.setCharAt(buffer.length() - 1, c);
					} else {
						inQuote = false;
						if (buffer.length() > 0) {
							tokens.addElement(buffer.toString());
							buffer.setLength(0);
						}
					}
				} else {
					buffer.append(c);
				}
				
				lastChar = c;
			} else {
				if (Character.isSpaceChar(c)) {
					// Dump the buffer:
					if (buffer.length() > 0) {
						tokens.addElement(buffer.toString());
						buffer.setLength(0);
					}
				} else if (c == '(' || c == ')' || c == '-') {
					if (buffer.length() > 0) {
						tokens.addElement(buffer.toString());
						buffer.setLength(0);
					}
					tokens.addElement(String.valueOf(c));
				} else if (c == '"') {
					if (lastChar == '\\') {
						// The letter is escaped:
						buffer.setCharAt(buffer.length() - 1, c);
					} else {
						inQuote = true;
						// Prefix the special quote marker, so the quoted text
						// becomes a literal even if it spells an operator
						buffer.append(QUOTE_MARKER);
					}
				} else buffer.append(c);

				lastChar = c;
			}
		}

		if (buffer.length() > 0)
			tokens.addElement(buffer.toString());

		return tokens;
	}

	/**
	 * Builds a new list with an AND inserted wherever two operands meet without an operator, e.g.
	 * "cat (dog or fish)" becomes cat AND ( dog OR fish ), and "cat -dog" becomes cat AND NOT dog.
	 */
	private static FastVector insertImplicitAnd(FastVector tokens) {
		if (tokens.size() == 0) return tokens;

		SearchToken last = (SearchToken) tokens.elementAt(0);
		SearchToken current;
		FastVector result = new FastVector();
		result.addElement(last);

		for (int i = 1; i < tokens.size(); i++) {
			current = (SearchToken) tokens.elementAt(i);

			// Two literals in a row: insert -and-

			if (last.type == TYPE_LITERAL && current.type == TYPE_LITERAL)
				result.addElement(createToken("and"));
			else if (last.type == TYPE_LITERAL && current.type == TYPE_OPEN_PAREN)
				result.addElement(createToken("and"));
			else if (last.type == TYPE_CLOSE_PAREN && current.type == TYPE_LITERAL)
				result.addElement(createToken("and"));
			else if (last.type == TYPE_CLOSE_PAREN && current.type == TYPE_NOT)
				result.addElement(createToken("and"));
			else if (last.type == TYPE_LITERAL && current.type == TYPE_NOT)
				result.addElement(createToken("and"));
			else if (last.type == TYPE_CLOSE_PAREN && current.type == TYPE_OPEN_PAREN)
				result.addElement(createToken("and"));

			result.addElement(current);
			last = current;
		}

		return result;
	}

	/**
	 * The first pass checks every NEAR before anything is changed, so a NEAR at either end of the
	 * list or next to a non-literal throws and parseQuery returns null.
	 */
	private static FastVector linkNearOperands(FastVector tokens)
									throws java.text.ParseException {
		int size = tokens.size();
		SearchToken token;

		// First validate near expressions:
		for (int i = 0; i < size; i++) {
			token = (SearchToken) tokens.elementAt(i);
			if (token.type == TYPE_NEAR) {
				// A NEAR expression needs a literal before and after it:
				if ((i == 0 || i + 1 == size) ||
					((SearchToken) tokens.elementAt(i - 1)).type != TYPE_LITERAL ||
					((SearchToken) tokens.elementAt(i + 1)).type != TYPE_LITERAL) {

					throw new java.text.ParseException("ERROR: Malformed near search expression", -1);					
				}
			}
		}

		FastVector result = new FastVector();

		for (int i = 0; i < size; i++) {
			token = (SearchToken) tokens.elementAt(i);

			// Update a near expression to have its left and right operand:
			if (token.type == TYPE_LITERAL && i + 1 < size &&
				((SearchToken)tokens.elementAt(i + 1)).type == TYPE_NEAR &&
				i + 2 < size &&
				((SearchToken)tokens.elementAt(i + 2)).type == TYPE_LITERAL) {

				SearchToken nearToken = (SearchToken)tokens.elementAt(i + 1);
				SearchToken nextToken = (SearchToken)tokens.elementAt(i + 2);

				nearToken.leftTerm = token.text;
				nearToken.rightTerm = nextToken.text;
				token = nearToken;
				// Skips the NEAR and the right literal, because both are now represented by the
				// single NEAR token added below.
				i += 2;
			}

			result.addElement(token);
		}

		return result;
	}
	
	public static FastVector applyNegation(FastVector tokens) {
		FastVector result = new FastVector();
		int size = tokens.size();
		SearchToken token;
		
		for (int i = 0; i < size; i++) {
			token = (SearchToken) tokens.elementAt(i);
			// NOT is folded into the flag only for a LITERAL or NEAR that follows it; a NOT before
			// a parenthesis stays as its own TYPE_NOT token.
			if (token.type == TYPE_NOT && i + 1 < size &&
				(((SearchToken)tokens.elementAt(i + 1)).type == TYPE_LITERAL
				|| ((SearchToken)tokens.elementAt(i + 1)).type == TYPE_NEAR)) {
				token = (SearchToken) tokens.elementAt(i + 1);
				token.negated = true;
				i++;
			}

			result.addElement(token);
		}
		
		return result;
	}

	/**
	 * The step order matters: implicit ANDs must exist before NEAR linking, and linking must run
	 * before negation so that a negated NEAR is already a single token.
	 */
	public static FastVector parseQuery(String text) {
		try {
			FastVector fvTokens = tokenize(text);
			FastVector strTokens = new FastVector();

			for (int i = 0; i < fvTokens.size(); i++)
				strTokens.addElement(createToken((String)fvTokens.elementAt(i)));

			strTokens = insertImplicitAnd(strTokens);
			strTokens = linkNearOperands(strTokens);
			strTokens = applyNegation(strTokens);
			
			return strTokens;
		} catch (Exception e) {
			// Any exception, including the ParseException from linkNearOperands, is turned into a
			// null result, so callers must check for null.
			return null;			
		}
	}
}
