package fenrevel;

import java.text.ParseException;

/**
* Create a SearchTree object with the parse method:
* <p>
* SearchTree st = SearchTree.parse("foo and bar");
* <p>
* ... and query it using the matches method:
* <p>
* if(st.matches(aTarget))
* <p>
*     ...
* <p>
* Printing the tree to System.out is simple--just call print().
*/
public class SearchTree {
  SearchTree left = null;
  SearchTree right = null;
  SearchToken token;

  public SearchTree(SearchToken t) {
    token = t;
  }

  private void setLeft   (SearchTree sc) { left  =sc; }
  private void setRight (SearchTree sc) { right=sc; }

  // Print this node and all its subnodes, with the given indentation level to the console.
  public void print(int indent) {
    for (int i=0 ; i < indent ; i++)
      System.out.print(" ");
    System.out.println(token);

    if (left!=null)
      left.print(indent+4);
    if (right!=null)
      right.print(indent+4);
  }

  /**
  * Constructs a SearchTree object from the given query string.
  *
  * @param query A query containing operators, operands and parentheses.
  * @throws ParseException if the query string contains a syntax error.
  * @see #matches
  */
  public static SearchTree parse(String query) throws ParseException {
    try {
      FastVector v = SearchToken.parseQuery(query);

      // A null or empty token list is a parse error, not a tree that matches everything.
      if (v!=null && v.size()!=0)
        return buildTree(v);

      throw new ParseException("SearchTree.parse: No tokens", -1);
    } catch (ParseException pe) {
        throw pe;
    } catch (Exception e) {
        // A ParseException passes through unchanged. Any other failure, such as running out of
        // tokens, becomes a ParseException at offset -1.
        throw new ParseException("SearchTree.parse: "+e.getMessage(), -1);
    }
  }

  /**
  * Tests the given object for a matching search.
  *
  * @param target The target of the search
  * @return true if the search matches, false otherwise.
  * @see #parse
  */
  public boolean matches(String target) {
    // Only leaves test the target. Interior nodes combine their children's results.
    if (left==null && right==null)
      return token.evaluatePair(target, false, false);

    boolean lHolds=false, rHolds=false;

    if (left!=null)
      lHolds = left.matches(target);
    // The right child is evaluated only when token.evaluate(lHolds) allows it, and a skipped side
    // counts as false. Unary nodes have no right child.
    if (right!=null && token.evaluate(lHolds))
      rHolds = right.matches(target);

    return token.evaluatePair(null, lHolds, rHolds);
  }

  private static SearchTree buildTree(FastVector tokens) throws ParseException {
    // Run through the list backwards
    if (tokens.size() > 0) {
      // Reversed so the next query token is always last, where elementAt(size-1) peeks and pop
      // consumes it.
      FastVector backTokens = tokens.copy();
      backTokens.reverse();
      return parseExpression(backTokens);
    }
    return null;
  }

  /**
  * Parse an operand followed by any binary operators that extend it.
  *
  */
  private static SearchTree parseExpression(FastVector reverseTokens) throws ParseException {
    // Read the initial clause.
    SearchTree clause = parseOperand(reverseTokens);
    return attachOperators(reverseTokens, clause);
  }

  /**
  * Search forward for binary operators and extend the preceding clause.
  *
  */
  private static SearchTree attachOperators(FastVector reverseTokens, SearchTree clause) throws ParseException {
    if (reverseTokens.size() > 0) {
      SearchToken lastToken = (SearchToken) reverseTokens.elementAt(reverseTokens.size()-1);

      // If the next token is a binary operator, consume it
      if (lastToken.getType() == 3
          || lastToken.getType() == 4
          || lastToken.getType() == 7) {

        lastToken = (SearchToken) reverseTokens.pop();

        // Create a parent node from the next operand, with the two clauses as children
        SearchTree parent = new SearchTree(lastToken);
        parent.setLeft(clause);
        // The right side is a single operand, not a whole expression, which is what gives
        // left-to-right grouping.
        parent.setRight(parseOperand(reverseTokens));

        // Continue searching forward for operators
        return attachOperators(reverseTokens, parent);
      }
    }
    return clause;
  }

  private static SearchTree parseOperand(FastVector reverseTokens) throws ParseException {
    SearchToken lastToken = (SearchToken) reverseTokens.elementAt(reverseTokens.size()-1);
    SearchTree result = null;

    // If this is a parenthesized search expression, remove the (
    if (lastToken.getType() == 0) {
      // Pop the paren off the queue.
      lastToken = (SearchToken) reverseTokens.pop();

      // Extract everything until the closing paren.
      result = parseExpression(reverseTokens);

      // Pull the right paren off the reverseTokens.
      lastToken = (SearchToken) reverseTokens.elementAt(reverseTokens.size()-1);
      if (lastToken.getType() != 1)
        throw new ParseException("SearchTree.__T: Missing )", -1); // Unmatched paren.
      lastToken = (SearchToken) reverseTokens.pop();

    }
    // If this is a unary operator, pop it and create a node with just one operand.
    else if (lastToken.getType()==2) {
      // Pop the operator from the reverseTokens.
      lastToken = (SearchToken) reverseTokens.pop();

      // Parse the next clause to get the operand.
      result = new SearchTree(lastToken);
      // A unary operator takes one operand, so "U a X b" means (U a) X b.
      result.setLeft(parseOperand(reverseTokens));
    }
    // Look for a plain term.
    else if ((lastToken.getType() == 6)
            || (lastToken.getType() == 5)) {

      lastToken = (SearchToken) reverseTokens.pop();

      result = new SearchTree(lastToken);
    }
    else {
      // Any other token here, including a stray ")" or a binary operator, is a syntax error.
      throw new ParseException("SearchTree.__T: Syntax error", -1);
    }
    return result;
  }
}
