/*
 * Calls the treemap's page API on its HoneycombLoader the way the page's JavaScript would, and
 * checks the answers and the side effects on cells. Standard output is teed into a buffer during
 * each test, and scripts() picks out the lines marked as page scripts, so the tests can read which
 * scripts and callbacks the treemap ran. Setup opens the example page and keeps Seattle, Boston
 * and Seattle's integer id for every test. Zooming and mouse moves go through the treemap's own
 * menu and canvas handlers, so subscribed callbacks fire as they would from real input.
 */
package fenrevel;

import static fenrevel.TreemapPageTest.cell;
import static fenrevel.TreemapPageTest.click;
import static fenrevel.TreemapPageTest.clickMenuItem;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Event;
import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import cellapi.data.CellMetaData;
import host.AppletHost;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Page script on examples/treemap.html: calls the treemap through its HoneycombLoader, as the page's
 * JavaScript does, and reads the scripts the treemap runs in the page (the JSObject stand-in prints them).
 */
class PageScriptTest {

    /**
     * The real stream, restored after each test.
     */
    final PrintStream out = System.out;
    /**
     * Holds everything printed during the test.
     */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    AppletHost host;
    HoneycombLoader loader;
    FieldApplet treemap;
    Node seattle, boston;
    int id;

    @BeforeEach
    void open() throws Exception {
        // Each byte goes to the console and the buffer alike, so test output stays visible while
        // being recorded.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                printed.write(b);
            }
        }, true));
        host = new AppletHost("examples/treemap.html").open();
        loader = TreemapPageTest.treemapLoader(host);
        treemap = (FieldApplet) loader.applet;
        seattle = cell(treemap, "Seattle");
        boston = cell(treemap, "Boston");
        // getCellId returns a double; the API's int arguments take it truncated.
        id = (int) treemap.getCellId(seattle);
    }

    @AfterEach
    void close() {
        if (host != null)
            host.close();
        // Restored after the host closes, so output from closing is still captured.
        System.setOut(out);
    }

    /** The scripts the treemap has run in the page so far. */
    List<String> scripts() {
        List<String> scripts = new ArrayList<String>();
        // Keeps only the lines with the 14-character "[page script] " prefix, with the prefix
        // removed.
        for (String line : printed.toString().split("\n"))
            if (line.startsWith("[page script] "))
                scripts.add(line.substring(14).trim());
        return scripts;
    }

    void zoomIntoWest() throws Exception {
        click(treemap.treeMapPanel, seattle.bounds);
        // Item 0 of Seattle's menu zooms into its group, West.
        clickMenuItem(treemap.treeMapPanel, 0);
    }

    void moveTo(int x, int y) throws Exception {
        HoneycombCanvas canvas = treemap.treeMapPanel;
        // Calls the canvas's AWT 1.0 mouseMove handler directly on the event thread.
        EventQueue.invokeAndWait(() -> canvas.mouseMove(new Event(canvas, Event.MOUSE_MOVE, null), x, y));
    }

    @Test
    void queriesAnswerFromThePageData() throws Exception {
        assertEquals(8, loader.countAllCells());
        assertEquals(loader.getAllCellIds(), loader.getVisibleCellIds());
        assertEquals("NUMBER", loader.getAttrType("Sales"));
        assertEquals("TEXT", loader.getAttrType("Region"));
        JSONObject types = new JSONObject(loader.getAttrTypes());
        // Attribute types come as parallel arrays, so a column's position in "columns" locates its
        // type in "Data".
        assertEquals("DATE", types.getJSONArray("Data").get(types.getJSONArray("columns").toList().indexOf("Opened")));
        JSONObject data = new JSONObject(loader.getCellData(id));
        // Numbers come back as double strings, 110 as "110.0".
        assertEquals("110.0", data.getJSONArray("Data").get(data.getJSONArray("columns").toList().indexOf("Sales")));
        assertEquals("Seattle", loader.getCellDataforAttr(id, "TITLE"));
        CellMetaData meta = loader.getCellMetaData(id);
        assertEquals("West", meta.get("parentNodeTitle"));
        // Seattle's three siblings are the other West cities.
        assertEquals(3, meta.getInt("siblingCount"));
        assertEquals("[\"East\",\"West\"]", new JSONObject(loader.getEnumerations("Region")).getJSONArray("enumerations").toString());
        assertArrayEquals(new String[] {"East", "West"}, loader.getVisibleEnumerations("Region"));

        // zoomed into West, the visible cells are those of Seattle's group
        zoomIntoWest();
        assertEquals(4, loader.countVisibleCells());
        assertEquals(new HashSet<String>(loader.getGroupCellIds(id)), new HashSet<String>(loader.getVisibleCellIds()));
        // The group's ids include Seattle's own.
        assertTrue(loader.getGroupCellIds(id).contains(Double.toString(id)));
    }

    @Test
    void tracksCellsAndListsThem() throws Exception {
        loader.trackCell(id);
        // Tracked ids are strings from Double.toString, so an id of 5 is "5.0".
        assertEquals(Arrays.asList(Double.toString(id)), loader.getTrackedCellIds());
        assertTrue(loader.getCellMetaData(id).getBoolean("tracked"));
        assertNotNull(seattle.getData("_TRACK_IMG"));
        loader.untrackCell(id);
        assertEquals(0, loader.getTrackedCellIds().size());

        // tracking the visible cells of West adds to Boston, which is tracked but not visible
        loader.trackCell((int) treemap.getCellId(boston));
        zoomIntoWest();
        loader.trackVisibleCells();
        // Boston plus the four cities of West.
        assertEquals(5, loader.getTrackedCellIds().size());
        // Of the tracked cells, only those of West are visible.
        assertEquals(new HashSet<String>(loader.getVisibleCellIds()), new HashSet<String>(loader.getVisibleTrackedCellIds()));
        loader.untrackAllCells();
        assertEquals(0, loader.getTrackedCellIds().size());
    }

    @Test
    void updatesCellDataAndKeepsTheModifiedCells() throws Exception {
        // true means the value was accepted and stored, as a number for the Sales column.
        assertTrue(loader.updateCellData(id, "Sales", "500"));
        assertEquals("500.0", loader.getCellDataforAttr(id, "Sales"));
        assertEquals(Arrays.asList(Double.toString(id)), loader.getModifiedCellIds());
        assertTrue(loader.getCellMetaData(id).getBoolean("modified"));
        loader.clearModifiedCell(id);
        assertEquals(0, loader.getModifiedCellIds().size());

        assertTrue(loader.updateCellData(id, "Region", "North"));
        // A new text value is added to the column's enumerations.
        assertTrue(loader.getEnumerations("Region").contains("\"North\""));
        assertTrue(loader.updateCellData(id, "Region", "North \"A\""));     // a quote in a text value stays valid JSON
        JSONObject data = new JSONObject(loader.getCellData(id));
        assertEquals("North \"A\"", data.getJSONArray("Data").get(data.getJSONArray("columns").toList().indexOf("Region")));
        assertTrue(new JSONObject(loader.getEnumerations("Region")).getJSONArray("enumerations").toList().contains("North \"A\""));
        loader.clearAllModifiedCells();
        assertEquals(0, loader.getModifiedCellIds().size());

        // A non-number for a number column and an unknown column are both refused.
        assertFalse(loader.updateCellData(id, "Sales", "lots"));
        assertFalse(loader.updateCellData(id, "NoSuchColumn", "1"));

        // the new profit, the lowest, colours the cell red once the page recolours the treemap
        loader.updateCellData(id, "Profit", "-30");
        assertTrue(loader.reColorTreemap());
        // Profit colours the cells, and -30 is the lowest profit, so Seattle turns red.
        assertTrue(seattle.color.getRed() > seattle.color.getGreen());
    }

    @Test
    void highlightsSelectsColoursAndResizes() throws Exception {
        loader.highlightCell(id);
        // Highlighting pins the node on the canvas.
        assertSame(seattle, treemap.treeMapPanel.pinnedNode);
        loader.setLastSelectedCell(treemap.getCellId(boston));
        assertEquals(treemap.getCellId(boston), loader.getLastSelectedCellId());

        // a colour set by the page stays when the treemap is laid out again
        assertTrue(loader.changeCellColor(id, "#0000ff"));
        // "#0000ff" is accepted while the name "blue" is refused.
        assertFalse(loader.changeCellColor(id, "blue"));
        loader.reColorTreemap();
        // The page's colour survives recolouring.
        assertEquals(Color.blue, seattle.color);

        loader.setSize(500, 300);
        assertEquals(500, treemap.treeMapPanel.getSize().width);
        // Cells are laid out again inside the new size.
        assertTrue(seattle.bounds.x + seattle.bounds.width <= 500 && seattle.bounds.y + seattle.bounds.height <= 300);
    }

    @Test
    void stateRoundTripsThroughThePage() throws Exception {
        // The treemap tells the page when it is ready.
        assertTrue(scripts().contains("treemapReady();"));

        zoomIntoWest();
        loader.trackCell(id);
        Object[] state = loader.getState();
        // Getting the state also asks the page for its own part.
        assertTrue(scripts().contains("getPageState();"));
        // state[0] is the zoom path, root first; state[1] lists the tracked cells as "id.0,I".
        assertEquals("Regions|West|", state[0]);
        assertArrayEquals(new String[] {id + ".0,I"}, (String[]) state[1]);

        // Root only and nothing tracked resets the zoom and the tracking.
        loader.setState(new Object[] {"Regions|", new String[0], null});
        assertEquals(8, loader.countVisibleCells());
        assertEquals(0, loader.getTrackedCellIds().size());
        // Each part restored without error gives null, two parts here.
        assertArrayEquals(new String[] {null, null}, loader.setState(state));
        assertEquals("West", treemap.getZoomRoot().getData("TITLE"));
        assertEquals(Arrays.asList(Double.toString(id)), loader.getTrackedCellIds());

        assertArrayEquals(new String[] {null}, loader.setJSState("{\"zoom\":\"ZOOM_IN\"}"));
        // The JSON is handed to the page's own setPageState.
        assertTrue(scripts().contains("setPageState({\"zoom\":\"ZOOM_IN\"});"));
    }

    @Test
    void zoomCallsTheSubscribedCallbackWithItsJson() throws Exception {
        // The returned handle is what unsubscribe takes.
        String subscription = loader.subscribe("ZoomEvent", "onZoom");
        zoomIntoWest();
        List<String> calls = scripts();
        String call = calls.get(calls.size() - 1);
        assertTrue(call.startsWith("onZoom("), call);
        // The substring drops "onZoom(" and the closing ");", leaving the event's JSON.
        JSONObject event = new JSONObject(call.substring(7, call.length() - 2)).getJSONObject("eventData");
        assertEquals("ZOOM_IN", event.get("actionCommand"));
        assertEquals(id, event.getInt("cellId"));

        loader.unsubscribe(subscription);
        // Item 1 zooms back out to Regions, and the removed subscription adds no script.
        clickMenuItem(treemap.treeMapPanel, 1);
        assertEquals("Regions", treemap.getZoomRoot().getData("TITLE"));
        assertEquals(calls.size(), scripts().size());
    }

    @Test
    void mouseOverCallsBackForCellsAndGroupsUntilUnsubscribed() throws Exception {
        loader.subscribe("MouseOverCellEvent", "onCell");
        loader.subscribe("MouseOverGroupEvent", "onGroup");

        // over a cell the callback gets no arguments: the page asks for the cell
        moveTo(seattle.bounds.x + 5, seattle.bounds.y + 5);
        assertEquals("onCell();", scripts().get(scripts().size() - 1));
        assertEquals(Double.toString(id), loader.getMouseOverCellId());

        // over a group's tab it gets the group's title and cell count
        GroupNode west = seattle.parentGroup;
        // The middle of West's tab, above its cells.
        moveTo(west.bounds.x + west.bounds.width / 2, west.bounds.y + west.tabHeight / 2);
        String call = scripts().get(scripts().size() - 1);
        assertTrue(call.startsWith("onGroup("), call);
        // The substring drops "onGroup(" and ");".
        JSONObject group = new JSONObject(call.substring(8, call.length() - 2));
        assertEquals("West", group.getJSONObject("attributeData").get("title"));
        assertEquals(4, group.getJSONObject("attributeData").getInt("count"));
        // Groups report the placeholder id GROUP_NODE rather than a number.
        assertEquals("GROUP_NODE", group.getJSONObject("eventData").get("cellId"));

        int calls = scripts().size();
        loader.unsubscribeAll();
        moveTo(boston.bounds.x + 5, boston.bounds.y + 5);
        // After unsubscribeAll, moving over Boston runs no callback.
        assertEquals(calls, scripts().size());
    }
}
