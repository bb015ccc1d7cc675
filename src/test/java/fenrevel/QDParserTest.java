/*
 * Sends save, load and delete requests to the state server running on a free loopback port and
 * feeds each answer to QDParser, with an SAE_SaveState as the document handler. One handler parses
 * all four answers, so what it read from one answer stays in its fields for the next. The test
 * checks that a saved state comes back applet by applet with its XML entities decoded, and that a
 * deleted state no longer loads.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import servlets.StateAndExportServer;

/** QDParser, through SAE_SaveState's own DocHandler, on the answers of the stand-in state servlet. */
class QDParserTest {

    /**
     * Closes the writer before opening the reader, so the whole request goes out first; the answer
     * is then read one char at a time until read() returns -1.
     */
    static String post(String url, String request) throws Exception {
        URL_IO io = new URL_IO(url);
        PrintWriter out = io.getWriter();
        out.print(request);
        out.close();
        StringBuffer answer = new StringBuffer();
        BufferedReader in = io.getReader();
        for (int c; (c = in.read()) != -1; )
            answer.append((char) c);
        return answer.toString();
    }

    @Test
    void readsTheStatesTheServletKeepsAndItsStatus() throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback only; the URL below reads
        // that port back.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        StateAndExportServer server = new StateAndExportServer(Files.createTempDirectory("states").toFile());
        Thread thread = new Thread(() -> { try { server.serve(socket); } catch (IOException e) { } });
        // A daemon thread, so the serving loop left running does not keep the JVM alive after the
        // test.
        thread.setDaemon(true);
        thread.start();
        String url = "http://localhost:" + socket.getLocalPort() + "/state";
        // Only its document-handler side is used, so the constructor gets nulls.
        SAE_SaveState handler = new SAE_SaveState(null, null, null, null);

        // Every entity form appears here (&amp; &lt; &gt; &quot; &apos;), so the decoded values
        // checked below prove the round trip: a"1, b's, {"zoom":2} and Profit > 0.
        String state = "<save>\n<HC_state name=\"R&amp;D &lt;2&gt;\" desc=\"\" shared=\"t\" set_initial=\"f\">\n"
                + "  <applet id=\"FieldApplet\">\n    <FieldApplet displayroot=\"East\" last_selected=\"3\" >\n"
                + "      <tracked cellID=\"a&quot;1\"/>\n      <tracked cellID=\"b&apos;s\"/>\n    </FieldApplet>\n"
                + " <js_state json=\"{&quot;zoom&quot;:2}\"/>\n  </applet>\n"
                + "  <applet id=\"Controls\">\n    <SAE>\n      <set param=\"size\"/>\n"
                + "      <set value=\"Sales\"/>\n      <set value=\"Profit &gt; 0\"/>\n    </SAE>\n  </applet>\n"
                + "</HC_state>\n</save>\n";
        QDParser.parse(handler, new StringReader(post(url, state)));
        assertEquals("OK", handler.responseResult);
        // The id the server gave the saved state names it in the load and delete requests.
        String id = handler.responseId;

        QDParser.parse(handler, new StringReader(post(url, "<load>\n<HC_state id=\"" + URL_IO.xmlEncode(id) + "\"/>\n</load>")));
        assertEquals(2, handler.pendingStates.size());
        // Each pending state is an Object[] of applet id and data; for FieldApplet the data holds
        // the display root, the tracked cell ids and the last selected cell.
        Object[] field = (Object[]) handler.pendingStates.elementAt(0);
        assertEquals("FieldApplet", field[0]);
        Object[] data = (Object[]) field[1];
        assertEquals("East", data[0]);
        assertArrayEquals(new String[] {"a\"1", "b's"}, (String[]) data[1]);
        assertEquals("3", data[2]);
        // The js_state element's json attribute, decoded, ends up in jsState.
        assertEquals("{\"zoom\":2}", handler.jsState);
        Object[] controls = (Object[]) handler.pendingStates.elementAt(1);
        assertEquals("Controls", controls[0]);
        FastHashtable values = (FastHashtable) ((Object[]) controls[1])[0];
        assertEquals("size", values.get("param"));
        // Repeated set elements with the same attribute are gathered into one String[] in document
        // order, while a single one stays a plain String.
        assertArrayEquals(new String[] {"Sales", "Profit > 0"}, (String[]) values.get("value"));

        QDParser.parse(handler, new StringReader(post(url, "<delete>\n<HC_state id=\"" + URL_IO.xmlEncode(id) + "\"/>\n</delete>\n")));
        assertEquals("OK", handler.responseResult);
        // Cleared by hand because the handler keeps its last states; still null afterwards shows
        // the failing load added none.
        handler.pendingStates = null;
        QDParser.parse(handler, new StringReader(post(url, "<load>\n<HC_state id=\"" + URL_IO.xmlEncode(id) + "\"/>\n</load>")));
        assertNull(handler.pendingStates);
        assertEquals("FAIL", handler.responseResult);
    }
}
