package sybedex;

import fenrevel.FastVector;

/**
 * <p>Splits text into the words, line breaks and markup tags that the
 * text formatters and the treemap labels lay out.</p>
 */
public class DataParser {

  /**
   * The words of text; with tags, markup such as &lt;b&gt; or &lt;br&gt; becomes MarkupTags.
   */
  public static FastVector splitWords(String text, boolean tags) {
    FastVector parts = new FastVector();
    split(text, parts, tags, false);
    return parts;
  }

  /**
   * The words and markup tags of text.
   */
  public static FastVector parse(String text) {
    return splitWords(text, true);
  }

  /**
   * Adds the words of plain text to parts; with breaks, each newline adds a line break.
   */
  public static void parse(String text, FastVector parts, boolean breaks) {
    split(text, parts, false, breaks);
  }

  private static void split(String text, FastVector parts, boolean tags, boolean breaks) {
    FontStack fontStack = new FontStack(3);
    int len = text.length();
    int i = 0, end;
    while (i < len) {
      char c = text.charAt(i);
      if (Character.isWhitespace(c)) {
        if (breaks && c == '\n')
          parts.addElement(new MarkupTag(MarkupTag.LINE_BREAK));
        i++;
        continue;
      }
      if (tags && c == '<' && (end = text.indexOf('>', i)) > i) {
        MarkupTag tag = MarkupTag.parse(text.substring(i, end + 1), fontStack);
        if (tag != null) {
          parts.addElement(tag);
          i = end + 1;
          continue;
        }
      }
      end = i + 1;
      while (end < len && !Character.isWhitespace(text.charAt(end)) && !(tags && text.charAt(end) == '<'))
        end++;
      parts.addElement(text.substring(i, end));
      i = end;
    }
  }
}
