/*
 * Base for SAX handlers whose parsed result is fetched afterwards through getSpec.
 */
package app.spec;

import org.xml.sax.helpers.DefaultHandler;

public abstract class SpecHandler extends DefaultHandler {

    public abstract Object getSpec();
}
