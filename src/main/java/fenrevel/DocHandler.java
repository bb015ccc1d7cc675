package fenrevel;

/**
 * Declares generic handlers that are called while an XML document is read.
 */
public interface DocHandler {
  /**
   * Handles an opening element.
   *
   * @param elem the name of the element
   * @param hash the attributes of the element
   */
  public void startElement(String elem, FastHashtable hash) throws Exception;
  /**
   * Handles a closing element.
   *
   * @param elem the name of the element
   */
  public void endElement(String elem) throws Exception;
  /**
   * Handles the beginning of the XML stream.
   */
  public void startDocument() throws Exception;
  /**
   * Handles the end of the XML stream.
   */
  public void endDocument() throws Exception;
  /**
   * Handles the characters between tags, passed as a simple string.
   */
  public void text(String text) throws Exception;
}
