/*
 * Opens one example page per data source and checks that each builds the same treemap from a
 * shared table of eight cities. Pages are opened through AppletHost, and the treemap applet is
 * fetched once the page has started. A shared assertion compares every cell's group, sales value
 * and laid-out size with that table. Each test then checks what its source adds: per-cell menu
 * actions, enumerations, tracking marks or a quoted CSV value spanning parameters. One test builds
 * its loader without a page, answering parameters from a map.
 */
package fenrevel;

import static fenrevel.TreemapPageTest.cell;
import static fenrevel.TreemapPageTest.click;
import static fenrevel.TreemapPageTest.clickMenuItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import host.AppletHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Opens the page of each data source (tm.itfc.data_loader, tm.itfc.data_provider, the default loader's
 *  gzip / typed headers / tracking column / group file) and checks it shows the example's treemap. */
class DataSourcePagesTest {

    /** The example's data set: title, region, sales. */
    static final Object[][] CELLS = {{"Boston", "East", 120}, {"New York", "East", 300}, {"Philadelphia", "East", 90},
            {"Atlanta", "East", 75}, {"Seattle", "West", 110}, {"San Francisco", "West", 260},
            {"Los Angeles", "West", 210}, {"Denver", "West", 60}};

    /**
     * Set only by open(String), so close() tears down whichever page the test opened.
     */
    AppletHost host;

    @AfterEach
    void close() {
        // The map-driven CSV test opens no page, which leaves host null.
        if (host != null)
            host.close();
    }

    /** Opens the page and returns its treemap once every applet of it has started. */
    static FieldApplet open(AppletHost host) throws Exception {
        host.open();
        return (FieldApplet) TreemapPageTest.treemapLoader(host, "FieldApplet").applet;
    }

    FieldApplet open(String page) throws Exception {
        // host is assigned before open() runs, so the page is still closed after the test when
        // opening throws.
        return open(host = new AppletHost(page));
    }

    /** Eight cities under East and West, each shown, sized by its sales. */
    static void assertExampleTreemap(FieldApplet treemap) {
        // Exactly one node per row, so no city is missing or doubled.
        assertEquals(CELLS.length, treemap.treeMap.nodes.length);
        for (Object[] row : CELLS) {
            Node node = cell(treemap, (String) row[0]);
            // The message names the failing cell by its title.
            assertEquals(row[1], node.parentGroup.getData("TITLE"), node.getData("TITLE") + "'s group");
            // A delta of 0 requires the exact sales figure.
            assertEquals((Integer) row[2], node.getValue("Sales"), 0);
            // A cell with zero width or height would be laid out but not drawn.
            assertTrue(node.bounds.width > 0 && node.bounds.height > 0);
        }
    }

    @Test
    void htmlDataLoaderReadsDParamsAndEachCellsOwnMenuActions() throws Exception {
        FieldApplet treemap = open("examples/htmldata.html");
        assertExampleTreemap(treemap);
        Node boston = cell(treemap, "Boston");
        assertEquals("East", boston.getData("Region"));
        // The fourth action is the cell's own link, built from its name.
        assertEquals(Arrays.asList("ZOOMIN", "ZOOMOUT", "TRACK", "city.html?name=Boston"), Arrays.asList(boston.menuActions));
        Node seattle = cell(treemap, "Seattle");
        assertNotNull(seattle.getData("_TRACK_IMG"));
        click(treemap.treeMapPanel, seattle.bounds);
        clickMenuItem(treemap.treeMapPanel, 2);     // its own Track untracks it
        assertNull(seattle.getData("_TRACK_IMG"));
        click(treemap.treeMapPanel, boston.bounds);
        // Item 0 is ZOOMIN, so the zoom root becomes Boston's group.
        clickMenuItem(treemap.treeMapPanel, 0);
        assertEquals("East", treemap.getZoomRoot().getData("TITLE"));
    }

    @Test
    void htmlDataLoaderAdvReadsDParamsWithoutActions() throws Exception {
        FieldApplet treemap = open("examples/htmldataadv.html");
        assertExampleTreemap(treemap);
        assertNull(cell(treemap, "Boston").menuActions);
    }

    @Test
    void htmlCsvLoaderReadsTheCsvHeaderAndRecordsFromDParams() throws Exception {
        FieldApplet treemap = open("examples/htmlcsv.html");
        assertExampleTreemap(treemap);
        assertEquals(Arrays.asList("East", "West"), Arrays.asList(treemap.getDataType("Region").getEnumerations()));
    }

    @Test
    void htmlCsvLoaderReadsAQuotedValueOnIntoTheNextDParam() {
        Map<String, String> params = new HashMap<>();
        // Name and value pairs: D0 is the header, D1 opens a quoted Note that D2 closes, so A's
        // record spans two parameters and its parts are joined by a newline.
        String[] p = {"tm.value_names", "Sales", "D0", "TITLE,Note,Sales", "D1", "A,\"two", "D2", "lines\",5", "D3", "B,one line,7"};
        for (int i = 0; i < p.length; i += 2)
            params.put(p[i], p[i + 1]);
        // getParameter answers from the map, so the loader reads these parameters with no page
        // behind it.
        FieldApplet fa = new FieldApplet() {
            public String getParameter(String name) { return params.get(name); }
        };
        TreeMapData data = new TreeMapData(false, new AdvancedGroupGenerator(), fa);

        // load returns the number of records read, here A and B.
        assertEquals(2, new HtmlDataLoader().load(fa, data, null, 0, 0, new FastVector(), false));
        // Called before data.nodes is read.
        data.updateArray();
        assertEquals(2, data.nodes.length);
        // The order of the two nodes is not relied on.
        Node a = "A".equals(data.nodes[0].getData("TITLE")) ? data.nodes[0] : data.nodes[1];
        assertEquals("two\nlines", a.getData("Note"));
        assertEquals(5, a.getValue("Sales"), 0);
    }

    @Test
    void dataProviderLoadsTheCellsThroughDataManager() throws Exception {
        assertExampleTreemap(open("examples/provider.html"));
    }

    @Test
    void defaultLoaderReadsAGzippedTypedFileWithATrackingColumnAndAGroupFile() throws Exception {
        FieldApplet treemap = open("examples/flatfile.html");
        // the groups East and West come from groups.csv (GROUP_SOURCE)
        assertExampleTreemap(treemap);
        Node seattle = cell(treemap, "Seattle");
        assertNotNull(seattle.getData("_TRACK_IMG"));
        // Counts pixels of that colour inside Seattle's bounds.
        assertTrue(TreemapPageTest.count(treemap, seattle.bounds, 0xff0000c0) > 0);    // its track mark, on the first paint
        // Ids are listed as Double.toString of the cell id, so an id of 3 appears as "3.0".
        assertEquals(Arrays.asList(Double.toString(treemap.getCellId(seattle))), treemap.getTrackedCellIds());
        assertNull(cell(treemap, "Boston").getData("_TRACK_IMG"));
        // reading the group file leaves the cells' node id a number
        assertEquals(0, treemap.getDataType("__INTERNAL_NODE_UID__").getType());
    }
}
