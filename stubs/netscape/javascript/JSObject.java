/*
 * Stand-in for the browser's netscape.javascript.JSObject (the Java plug-in's bridge to page
 * script). There is no browser here: the window prints each script the page would run and
 * returns null; the window's "document" and the document's "location" are further objects.
 * Only the members that the applets call.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {
    private final String name;
    private final Applet applet;

    private JSObject(String name, Applet applet) {
        this.name = name;
        this.applet = applet;
    }

    public static JSObject getWindow(Applet applet) {
        return new JSObject("window", applet);
    }

    public Object getMember(String member) {
        if (member.equals("document") || member.equals("location"))
            return new JSObject(member, applet);
        return null;
    }

    public Object eval(String script) {
        System.out.println("[page script] " + script);
        return null;
    }

    public String toString() {
        return name.equals("location") && applet != null ? String.valueOf(applet.getDocumentBase()) : "[object " + name + "]";
    }
}
