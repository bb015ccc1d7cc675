/*
 * Stand-in for the maker's two servlets, which are not in the tree: the save-state servlet behind
 * the page's save_state.servletURL (SAE_SaveState) and the data export servlet behind the URL in
 * the dataexport parameter (SAE_ExportData, ExportTask). It listens on loopback at the port given.
 *
 *   POST /state   <save><HC_state [id="..."] ...>...</HC_state></save> keeps the state and answers
 *                 <status result="OK" id="..."/> (a new id when the request has none; mailto is
 *                 not mailed); <load><HC_state id="..."/></load> answers the saved document;
 *                 <delete><HC_state id="..."/></delete> forgets it. An unknown id answers
 *                 <status result="FAIL" error="..."/>.
 *   POST /export  <HC_EXPORT>...<DATA><CELL .../>...</DATA></HC_EXPORT> answers the URL of
 *   GET /export/N a page that shows the export's handling instructions and its cells.
 *
 * States are files <id>.xml in the directory given (kept between runs), else in a temporary one.
 * Bodies are passed through byte for byte, in whatever encoding the applets wrote them.
 *
 *   java -cp target/classes servlets.StateAndExportServer 8642 [state-directory]
 */
package servlets;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StateAndExportServer {
    private static final Pattern ID = Pattern.compile("<HC_state\\b[^>]*?\\sid=\"([^\"]*)\"");
    private static final Pattern INFO = Pattern.compile("<(DATE|HC_VERSION|EXPORT_OPT|EXPORT_FMT|MAIL_TO|OPT_STR) value=\"([^\"]*)\"/>");
    private static final Pattern CELL = Pattern.compile("<CELL ([^>]*?)/>");
    private static final Pattern ATTR = Pattern.compile("([^\\s=]+)=\"([^\"]*)\"");

    private final File dir;
    private final List<String> pages = new Vector<String>();
    private int count;

    public StateAndExportServer(File dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        File dir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("states").toFile();
        dir.mkdirs();
        ServerSocket socket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("[servlets] on " + socket.getLocalSocketAddress() + ", states in " + dir);
        new StateAndExportServer(dir).serve(socket);
    }

    /** Answers the requests that come to the socket, each in a thread of its own. */
    public void serve(ServerSocket socket) throws IOException {
        while (true) {
            Socket s = socket.accept();
            new Thread(() -> handle(s)).start();
        }
    }

    private void handle(Socket s) {
        try (Socket c = s) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] request = line(in).split(" ");
            int length = 0;
            String host = "localhost:" + c.getLocalPort();
            for (String h; (h = line(in)).length() > 0; ) {
                String key = h.substring(0, h.indexOf(':')).trim().toLowerCase(), value = h.substring(h.indexOf(':') + 1).trim();
                if (key.equals("content-length")) length = Integer.parseInt(value);
                if (key.equals("host")) host = value;
            }
            String body = new String(in.readNBytes(length), "ISO-8859-1"), path = request[1], answer = null, type = "text/xml";
            if (request[0].equals("GET") && path.matches("/export/\\d+") && Integer.parseInt(path.substring(8)) < pages.size()) {
                answer = pages.get(Integer.parseInt(path.substring(8)));
                type = "text/html";
            } else if (request[0].equals("POST") && path.equals("/export")) {
                answer = export(body, host);
                type = "text/plain";
            } else if (request[0].equals("POST") && path.equals("/state")) {
                answer = state(body.trim());
            }
            byte[] bytes = (answer != null ? answer : "not found\n").getBytes("ISO-8859-1");
            OutputStream out = c.getOutputStream();
            out.write(("HTTP/1.0 " + (answer != null ? "200 OK" : "404 Not Found") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; )
            if (c != '\r') b.append((char) c);
        return b.toString();
    }

    /** The save-state servlet: save, load or delete the state the request names. */
    private synchronized String state(String body) throws IOException {
        Matcher m = ID.matcher(body);
        String id = m.find() ? m.group(1) : null;
        if (body.startsWith("<save>")) {
            if (id == null)
                id = Long.toString(System.currentTimeMillis(), 36) + (++count);
            Files.write(file(id).toPath(), body.getBytes("ISO-8859-1"));
            System.out.println("[servlets] state " + id + " saved");
            return "<status result=\"OK\" id=\"" + id + "\"/>\n";
        }
        if (id == null || !file(id).exists())
            return "<status result=\"FAIL\" error=\"no state " + id + "\"/>\n";
        if (body.startsWith("<load>"))
            return new String(Files.readAllBytes(file(id).toPath()), "ISO-8859-1");
        if (body.startsWith("<delete>") && file(id).delete()) {
            System.out.println("[servlets] state " + id + " deleted");
            return "<status result=\"OK\" id=\"" + id + "\"/>\n";
        }
        return "<status result=\"FAIL\" error=\"unknown request\"/>\n";
    }

    private File file(String id) throws IOException {
        return new File(dir, URLEncoder.encode(id, "UTF-8") + ".xml");
    }

    /** The export servlet: keeps a page showing the export and answers its URL. */
    private synchronized String export(String body, String host) {
        StringBuilder page = new StringBuilder("<html><head><title>Honeycomb data export</title></head><body>\n<p>");
        Matcher info = INFO.matcher(body);
        while (info.find())
            page.append(info.group(1)).append(": ").append(info.group(2)).append("<br>\n");
        page.append("</p>\n<table border=\"1\">\n");
        Matcher cell = CELL.matcher(body);
        int cells = 0;
        while (cell.find()) {
            StringBuilder head = new StringBuilder("<tr>"), row = new StringBuilder("<tr>");
            for (Matcher a = ATTR.matcher(cell.group(1)); a.find(); ) {
                head.append("<th>").append(a.group(1)).append("</th>");
                row.append("<td>").append(a.group(2)).append("</td>");
            }
            if (cells++ == 0)
                page.append(head).append("</tr>\n");
            page.append(row).append("</tr>\n");
        }
        page.append("</table>\n<p>").append(cells).append(" cells</p>\n</body></html>\n");
        pages.add(page.toString());
        String url = "http://" + host + "/export/" + (pages.size() - 1);
        System.out.println("[servlets] export of " + cells + " cells: " + url);
        return url + "\n";
    }
}
