package fenrevel;

import java.io.Reader;

/**
 * A quick and small XML parser: reads a document from a Reader and reports its
 * elements, attributes and text to a DocHandler. An empty element reports its start
 * and its end; <?...?> and <!...> are skipped. Attribute values and text have the
 * entities that URL_IO.xmlEncode writes decoded.
 */
public class QDParser {

	public static void parse(DocHandler doc, Reader r) throws Exception {
		StringBuffer text = new StringBuffer();
		int c;
		doc.startDocument();
		while ((c = r.read()) != -1) {
			if (c != '<') {
				text.append((char) c);
				continue;
			}
			if (text.toString().trim().length() > 0)
				doc.text(decode(text.toString()));
			text.setLength(0);
			// read the tag up to its '>', which may stand inside quotes
			StringBuffer tagBuf = new StringBuffer();
			char quote = 0;
			while ((c = r.read()) != -1 && (c != '>' || quote != 0)) {
				if (c == quote) quote = 0;
				else if (quote == 0 && (c == '"' || c == '\'')) quote = (char) c;
				tagBuf.append((char) c);
			}
			String tag = tagBuf.toString().trim();
			if (tag.startsWith("?") || tag.startsWith("!")) continue;
			if (tag.startsWith("/")) {
				doc.endElement(tag.substring(1).trim());
				continue;
			}
			boolean empty = tag.endsWith("/");
			if (empty) tag = tag.substring(0, tag.length() - 1);
			int i = 0;
			while (i < tag.length() && !Character.isWhitespace(tag.charAt(i))) i++;
			String name = tag.substring(0, i);
			FastHashtable attrs = new FastHashtable(7);
			int eq;
			while ((eq = tag.indexOf('=', i)) != -1) {
				String key = tag.substring(i, eq).trim();
				i = eq + 1;
				while (Character.isWhitespace(tag.charAt(i))) i++;
				int end = tag.indexOf(tag.charAt(i), i + 1);
				attrs.put(key, decode(tag.substring(i + 1, end)));
				i = end + 1;
			}
			doc.startElement(name, attrs);
			if (empty) doc.endElement(name);
		}
		if (text.toString().trim().length() > 0)
			doc.text(decode(text.toString()));
		doc.endDocument();
	}

	static String decode(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
			.replace("&apos;", "'").replace("&amp;", "&");
	}
}
