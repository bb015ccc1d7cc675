/*
 * Stand-in for the browser's Java plug-in, which these machines lack. It opens an HTML page
 * (a path or a URL), creates every <applet> of it with its <param>s, gives each an AppletStub
 * and one AppletContext shared by the page, places them in one Frame at their sizes and calls
 * init() then start() on each; closing the window calls stop() and destroy() and exits.
 * showDocument and showStatus print what the browser would do. Only what the applets call.
 *
 *   java --limit-modules java.se -cp ... host.AppletHost examples/treemap.html
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost implements AppletContext {
    private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([\\w.-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private final URL page;
    private final Vector<Applet> applets = new Vector<Applet>();
    private final Map<String, Applet> named = new HashMap<String, Applet>();
    private final Map<Applet, Stub> stubs = new HashMap<Applet, Stub>();
    private final Frame frame;

    /** One applet's place on the page: its attributes, params and stub. */
    class Stub implements AppletStub {
        final Map<String, String> attributes, params;
        final Applet applet;
        boolean active;

        Stub(Map<String, String> attributes, Map<String, String> params, Applet applet) {
            this.attributes = attributes;
            this.params = params;
            this.applet = applet;
        }

        public boolean isActive() { return active; }
        public URL getDocumentBase() { return page; }
        public URL getCodeBase() {
            try {
                return new URL(page, attributes.containsKey("codebase") ? attributes.get("codebase") + "/" : "./");
            } catch (Exception e) {
                return page;
            }
        }
        public String getParameter(String name) { return params.get(name.toLowerCase()); }
        public AppletContext getAppletContext() { return AppletHost.this; }
        public void appletResize(int width, int height) {
            applet.setPreferredSize(new Dimension(width, height));
            applet.setSize(width, height);
            frame.pack();
        }
    }

    public AppletHost(String location) throws Exception {
        File file = new File(location);
        page = file.exists() ? file.getAbsoluteFile().toURI().toURL() : new URL(location);
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes(), "ISO-8859-1");
        }
        frame = new Frame(page.toString());
        frame.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        Matcher tag = APPLET.matcher(html);
        while (tag.find()) {
            Map<String, String> attributes = attributes(tag.group(1));
            Map<String, String> params = new LinkedHashMap<String, String>();
            Matcher param = PARAM.matcher(tag.group(2));
            while (param.find()) {
                Map<String, String> p = attributes(param.group(1));
                if (p.containsKey("name"))
                    params.put(p.get("name").toLowerCase(), p.containsKey("value") ? p.get("value") : "");
            }
            for (String a : new String[] {"name", "width", "height", "codebase", "code"})
                if (attributes.containsKey(a) && !params.containsKey(a))
                    params.put(a, attributes.get(a));
            String code = attributes.get("code").replaceAll("\\.class$", "");
            Applet applet;
            try {
                // Loads the class from the host's own classpath and ignores codebase and archive,
                // whereas the plug-in loads it from the applet's codebase.
                applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
            } catch (Throwable e) {
                System.out.println("[host] applet " + code + " is not available: " + e);
                continue;
            }
            Stub stub = new Stub(attributes, params, applet);
            applet.setStub(stub);
            stubs.put(applet, stub);
            // A percentage such as 100% becomes that many pixels here, whereas a browser sizes the
            // applet relative to the page.
            int width = Integer.parseInt(attributes.getOrDefault("width", "100").replace("%", ""));
            int height = Integer.parseInt(attributes.getOrDefault("height", "100").replace("%", ""));
            applet.setPreferredSize(new Dimension(width, height));
            applet.setSize(width, height);
            applets.add(applet);
            if (attributes.containsKey("name"))
                named.put(attributes.get("name"), applet);
            frame.add(applet);
        }
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
                System.exit(0);
            }
        });
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        Matcher m = ATTR.matcher(text);
        while (m.find()) {
            String value = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
            map.put(m.group(1).toLowerCase(), value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        return map;
    }

    /** Shows the page and calls init() then start() on each applet, as the plug-in does. */
    public AppletHost open() {
        frame.pack();
        frame.setVisible(true);
        for (Applet applet : applets) {
            applet.init();
            applet.validate();
        }
        for (Applet applet : applets) {
            stubs.get(applet).active = true;
            applet.start();
        }
        return this;
    }

    /** Leaves the page: stop() and destroy() on each applet. */
    public void close() {
        for (Applet applet : applets) {
            stubs.get(applet).active = false;
            applet.stop();
        }
        for (Applet applet : applets)
            applet.destroy();
        frame.dispose();
    }

    public Frame getFrame() { return frame; }

    public Applet getApplet(String name) { return named.get(name); }
    public Enumeration<Applet> getApplets() { return applets.elements(); }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
    /**
     * Returns null for any URL, unlike the plug-in, which loads and returns a playable clip.
     */
    public AudioClip getAudioClip(URL url) { return null; }
    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showDocument(URL url, String target) { System.out.println("[browser] open " + url + " in " + target); }
    public void showStatus(String status) { System.out.println("[status] " + status); }
    /**
     * Drops the stream, so getStream always gives null and getStreamKeys gives no keys; the
     * plug-in keeps streams by key for applets of the same codebase.
     */
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return new Vector<String>().iterator(); }

    public static void main(String[] args) throws Exception {
        new AppletHost(args[0]).open();
    }
}
