/*
 * Runs the state and export server on a free loopback port, writes a copy of the treemap page
 * whose server address names that port, opens it in an AppletHost and drives the support applet as
 * a user would, by dispatching AWT events on the event thread. The tests save a state through the
 * dialog and apply it, apply a state from the page parameters, reopen the page from an auto-saved
 * state, and export the visible cells, checking treemap settings, saved files and the page the
 * server builds. Helpers find support elements by parameter name or class, find showing dialogs by
 * type, and poll with waitFor.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import host.AppletHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import servlets.StateAndExportServer;

/** The save-state and export controls of examples/treemap.html, with the stand-in servlets on a free
 *  port: the page is opened from a copy that names that port. */
class StateAndExportPageTest {

    /**
     * open() inserts extra parameters right after this tag, so it has to match the page's text
     * exactly; if it doesn't, the replace changes nothing.
     */
    static final String AUTO_SAVE = "<param name=\"save_state.auto_save_state\" value=\"true\">";

    /**
     * states is the server's folder, where the auto-saved state file appears; page is this test's
     * copy of the page, deleted in close().
     */
    File states, page;
    int port;
    AppletHost host;
    FieldApplet treemap;
    SupportApplet support;
    SAE_SaveState saver;

    @BeforeEach
    void startServer() throws Exception {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        port = socket.getLocalPort();
        states = Files.createTempDirectory("states").toFile();
        StateAndExportServer server = new StateAndExportServer(states);
        Thread thread = new Thread(() -> { try { server.serve(socket); } catch (IOException e) { } });
        thread.setDaemon(true);
        thread.start();
        // The port in the name gives each server its own copy of the page.
        page = new File("examples/.treemap-" + port + ".html");
    }

    /**
     * Needs startServer to have run first; it may run again in the same test after close(),
     * overwriting the same copy.
     */
    void open(String moreParams) throws Exception {
        Files.writeString(page.toPath(), Files.readString(new File("examples/treemap.html").toPath())
                .replace("localhost:8642", "localhost:" + port)
                .replace(AUTO_SAVE, AUTO_SAVE + moreParams));
        host = new AppletHost(page.getPath()).open();
        treemap = (FieldApplet) TreemapPageTest.treemapLoader(host).applet;
        support = (SupportApplet) ((HoneycombLoader) host.getApplet("SupportApplet")).applet;
        // Elements are looked up only once the support applet reports it has started.
        waitFor(() -> support.started());
        saver = (SAE_SaveState) element(SAE_SaveState.class);
    }

    @AfterEach
    void close() {
        for (Window w : Window.getWindows())
            w.dispose();                       // the dialogs and the frames they were given
        // host is still null when a test failed before open() finished.
        if (host != null)
            host.close();
        page.delete();
    }

    @Test
    void stateSavedThroughTheDialogRestoresZoomTrackedCellsGroupSizeColourAndControls() throws Exception {
        open("");
        choose(combo("group"), "By profit");
        choose(combo("size"), "Profit");
        choose(combo("color"), "Sales");
        zoomIntoBostonsGroup();
        TreemapPageTest.clickMenuItem(treemap.treeMapPanel, 2);                     // track
        // Taken before saving so the applied state can be compared with them.
        Object zoom = treemap.treeMapPanel.currentRoot.getData("TITLE"), tracked = treemap.getTrackedCellIds();

        // Manage... opens the dialog, whose first operation saves a new state under the name typed
        EventQueue.invokeLater(() -> support.action(new Event(saver.manageButton, Event.ACTION_EVENT, null), null));
        waitFor(() -> dialog(SaveStateDialog.class) != null);
        SaveStateDialog dialog = dialog(SaveStateDialog.class);
        EventQueue.invokeAndWait(() -> dialog.nameField.setText("Boston's group"));
        // OK saves the state under the typed name and makes it the selection in the state list.
        press(dialog, "OK");
        assertEquals("Boston's group", saver.stateCombo.getSelectedItem());

        choose(combo("group"), "By region");
        choose(combo("size"), "Sales");
        choose(combo("color"), "Profit");
        treemap.untrackAllCells();
        // The view is back at the root here, so the zoom found after apply must come from the
        // saved state.
        assertEquals("Regions", treemap.treeMapPanel.currentRoot.getData("TITLE"));

        press(support, saver.applyButton);
        assertEquals(zoom, treemap.treeMapPanel.currentRoot.getData("TITLE"));
        assertEquals(tracked, treemap.getTrackedCellIds());
        // The chooser labels map to spec values: By profit to Profitability, Profit to Profit^a,
        // Sales to the Sales colour spec; the choosers are set back to those labels too.
        assertEquals("Profitability", treemap.settings.get(Statics.CURRENT_GROUP));
        assertEquals("Profit^a", treemap.settings.get(Statics.CURRENT_SIZE));
        assertEquals("Sales^NodeColorRangeEx^psales", treemap.settings.get(Statics.CURRENT_COLOR_SPEC));
        assertEquals(Arrays.asList("By profit", "Profit", "Sales"), Arrays.asList(combo("group").getSelectedItem(),
                combo("size").getSelectedItem(), combo("color").getSelectedItem()));
    }

    @Test
    void stateFromThePageParametersApplies() throws Exception {
        open("");
        choose(combo("group"), "By profit");
        // A state the page's parameters define; applying it sets the group back to Regions
        // although the user chose By profit.
        choose(saver.stateCombo, "East with Boston tracked");
        press(support, saver.applyButton);
        assertEquals("East", treemap.treeMapPanel.currentRoot.getData("TITLE"));
        assertEquals(Arrays.asList("0.0"), treemap.getTrackedCellIds());     // Boston
        assertEquals("Regions", treemap.settings.get(Statics.CURRENT_GROUP));
        assertEquals(Arrays.asList("By region", "Profit"), Arrays.asList(combo("group").getSelectedItem(), combo("size").getSelectedItem()));
    }

    @Test
    void autoSavedStateIsTheInitialStateOfThePageOpenedNext() throws Exception {
        open("");
        choose(combo("size"), "Profit");
        zoomIntoBostonsGroup();
        File saved = new File(states, "__AUTO_STATE__.xml");
        // Polls until the auto-save file holds the zoom path through East and the Profit size;
        // read gives "" while the file is missing, so the wait simply goes on.
        waitFor(() -> saved.exists() && read(saved).contains("\"Regions|East|\"") && read(saved).contains("\"Profit\""));
        // Closes the first page by hand; @AfterEach runs close() again on the second.
        close();

        // initialState names the auto-saved state, so the new page should open zoomed into East
        // with Profit sizing.
        open("<param name=\"save_state.initialState\" value=\"__AUTO_STATE__\">");
        waitFor(() -> "East".equals(treemap.treeMapPanel.currentRoot.getData("TITLE")));
        assertEquals("Profit^a", treemap.settings.get(Statics.CURRENT_SIZE));
        assertEquals("Profit", combo("size").getSelectedItem());
    }

    @Test
    void exportOfTheVisibleCellsShowsThePageTheServletMadeOfThem() throws Exception {
        open("");
        zoomIntoBostonsGroup();
        SAE_ExportData export = (SAE_ExportData) element(SAE_ExportData.class);
        // invokeLater, not invokeAndWait, so the test thread is free to poll for the dialog and
        // press its buttons even if the action does not return while the dialog shows.
        EventQueue.invokeLater(() -> support.action(new Event(export.button, Event.ACTION_EVENT, null), null));
        waitFor(() -> dialog(ExportDialog.class) != null);
        ExportDialog dialog = dialog(ExportDialog.class);
        EventQueue.invokeAndWait(() -> {
            // The choosers are taken by position: the second component picks what to export and
            // the fourth the format.
            Component[] c = dialog.getComponents();
            ((Choice) c[1]).select("Visible cells");
            ((Choice) c[3]).select("XML");
        });
        // invokeLater for the same reason; press runs its click directly when it finds itself on
        // the event thread.
        EventQueue.invokeLater(() -> press(dialog, "OK"));
        // exportActive turns false once the progress dialog closes, after which the button must be
        // enabled again.
        waitFor(() -> !export.exportActive);                   // the progress dialog closed
        assertTrue(export.button.isEnabled());

        // The first export the server made; its page lists the option and format codes and one row
        // per cell.
        String html = read(new URL("http://localhost:" + port + "/export/0"));
        assertTrue(html.contains("EXPORT_OPT: AllVis<br>\nEXPORT_FMT: xml<br>"), html);
        for (String city : new String[] {"New York", "Boston", "Philadelphia", "Atlanta"})
            assertTrue(html.contains("<td>" + city + "</td><td>East</td>"), city);
        assertFalse(html.contains("West"), html);
        // Only the four East cells were visible after the zoom, so no West row appears and the
        // count is 4.
        assertTrue(html.contains("<p>4 cells</p>"), html);
    }

    private void zoomIntoBostonsGroup() throws Exception {
        // Clicking a cell opens its menu; item 0 zooms into the cell's group.
        TreemapPageTest.click(treemap.treeMapPanel, TreemapPageTest.cell(treemap, "Boston").bounds);
        TreemapPageTest.clickMenuItem(treemap.treeMapPanel, 0);
    }

    /**
     * Finds the SAE_GSCText whose parameter name matches and returns its Choice; an unknown name
     * fails the test.
     */
    private Choice combo(String param) {
        for (int i = 0; i < support.elements.size(); i++) {
            SupportAppletElement e = (SupportAppletElement) support.elements.elementAt(i);
            if (param.equals(e.paramName))
                return ((SAE_GSCText) e).combo;
        }
        throw new AssertionError("no element " + param);
    }

    /**
     * First element of that class in the support applet's list; none fails the test.
     */
    private SupportAppletElement element(Class<?> type) {
        for (int i = 0; i < support.elements.size(); i++)
            if (type.isInstance(support.elements.elementAt(i)))
                return (SupportAppletElement) support.elements.elementAt(i);
        throw new AssertionError("no element " + type);
    }

    /**
     * Only showing windows count, so a dialog that has been closed is not found again.
     */
    private static <T> T dialog(Class<T> type) {
        for (Window w : Window.getWindows())
            if (type.isInstance(w) && w.isShowing())
                return type.cast(w);
        return null;
    }

    /** A pick in a Choice: the ItemEvent the AWT sends, which reaches the support applet as an action. */
    private static void choose(Choice choice, String item) throws Exception {
        // select alone notifies no listener, so the ItemEvent is sent by hand.
        EventQueue.invokeAndWait(() -> {
            choice.select(item);
            choice.dispatchEvent(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
        });
    }

    /**
     * button is either the component itself or a label string; a component that is the same
     * object, or a Button with that label, gets the action.
     */
    private static void press(Container container, Object button) {
        Runnable click = () -> {
            for (Component c : container.getComponents())
                if (c == button || c instanceof Button && ((Button) c).getLabel().equals(button))
                    c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ((Button) c).getLabel()));
        };
        try {
            // invokeAndWait throws when called on the event thread, so a press already there runs
            // directly.
            if (EventQueue.isDispatchThread())
                click.run();
            else
                EventQueue.invokeAndWait(click);
        } catch (Exception e) {
            // Wraps checked exceptions so callers inside lambdas need no throws clause.
            throw new AssertionError(e);
        }
    }

    private static String read(Object file) {
        try (InputStream in = file instanceof File ? Files.newInputStream(((File) file).toPath()) : ((URL) file).openStream()) {
            // ISO-8859-1 maps each byte to one char, so any bytes read give a string.
            return new String(in.readAllBytes(), "ISO-8859-1");
        } catch (IOException e) {
            // An unreadable file or URL reads as "", which keeps waitFor polling rather than
            // failing at once.
            return "";
        }
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 seconds; the final assert checks the condition once
     * more so a late success still passes.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
