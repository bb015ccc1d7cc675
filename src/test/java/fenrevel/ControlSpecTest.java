/*
 * Tests that drive the example treemap page's applet the way page script does, by passing control
 * spec strings to its loader and then calling the loader's remove methods. Each test opens the
 * page fresh, so specs applied in one test never carry into the next. The checks read the live
 * cell nodes (parent group, bounds, colour), the loader's visible cell count, and the applet's
 * settings table under Statics keys, where filters, indicators and transparency filters are kept
 * per named filter group.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import host.AppletHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import postoffice.SetIndicatorMessage;

/** Applies XML control specs to the example page's treemap the way page script does, through the
 *  HoneycombLoader, and undoes each part with the loader's remove calls. */
class ControlSpecTest {

    /**
     * One of each spec kind: Sales grouped into Big (over 100) and Small (everything else), sizing
     * by absolute Profit, a three-point colour range on Sales, cell text, and one filter,
     * indicator, transparency filter and popup note, each in its own filter group with its own id
     * so each remove call can target exactly one part.
     */
    static final String SPEC = "<ControlSpec><HierarchySpec><GroupSpec attribute=\"Sales\" level=\"1\">"
            + "<SubGroupSpec><label value=\"Big\"/><description value=\"\"/><operation value=\"GT\"/><param value=\"100\"/></SubGroupSpec>"
            + "<SubGroupSpec><label value=\"Small\"/><description value=\"\"/><operation value=\"ELSE\"/></SubGroupSpec>"
            + "</GroupSpec></HierarchySpec>"
            + "<SizeSpec attribute=\"Profit\" size_alg=\"abs\"/>"
            + "<ColorSpec attribute=\"Sales\" color_method=\"NodeColorRange\" color_points=\"0000ff,ffffff,ffff00\"/>"
            + "<CelltextSpec value=\"{TITLE} {Sales}\"/>"
            + "<FilterSpec type=\"filter\"><FilterDef filterGroup=\"regions\" id=\"west\" attribute=\"Region\" operation=\"EQ\">"
            + "<param value=\"West\"/></FilterDef></FilterSpec>"
            + "<FilterSpec type=\"indicator\"><image_path value=\"track.png\"/><image_location value=\"TL\"/>"
            + "<FilterDef filterGroup=\"big\" id=\"b1\" attribute=\"Sales\" operation=\"GT\"><param value=\"200\"/></FilterDef></FilterSpec>"
            + "<FilterSpec type=\"transparency\"><FilterDef filterGroup=\"loss\" id=\"l1\" attribute=\"Profit\" operation=\"LT\">"
            + "<param value=\"0\"/></FilterDef></FilterSpec>"
            + "<FilterSpec type=\"popupnotes\"><display_string value=\"Loss!\"/>"
            + "<FilterDef filterGroup=\"notes\" id=\"n1\" attribute=\"Profit\" operation=\"LT\"><param value=\"0\"/></FilterDef></FilterSpec>"
            + "</ControlSpec>";

    /**
     * Declares whole filter groups instead of a filterGroup attribute on each FilterDef; the two
     * defs in "cities" together leave 5 cells visible, which the test expects as East or sales
     * over 250.
     */
    static final String GROUPS = "<ControlSpec>"
            + "<FilterGroupSpec name=\"cities\" type=\"filter\">"
            + "<FilterDef id=\"c1\" attribute=\"Region\" operation=\"EQ\"><param value=\"East\"/></FilterDef>"
            + "<FilterDef id=\"c2\" attribute=\"Sales\" operation=\"GT\"><param value=\"250\"/></FilterDef></FilterGroupSpec>"
            + "<FilterGroupSpec name=\"marks\" type=\"indicator\"><image_path value=\"track.png\"/><image_location value=\"BR\"/>"
            + "<FilterDef id=\"m1\" attribute=\"Profit\" operation=\"LT\"><param value=\"0\"/></FilterDef></FilterGroupSpec>"
            + "<FilterGroupSpec name=\"fade\" type=\"transparency\">"
            + "<FilterDef id=\"f1\" attribute=\"Profit\" operation=\"GT\"><param value=\"10\"/></FilterDef></FilterGroupSpec>"
            + "</ControlSpec>";

    AppletHost host;
    HoneycombLoader loader;
    FieldApplet treemap;

    /**
     * The loader is found through the helper in TreemapPageTest, and the applet is taken from it,
     * so the loader and the asserted treemap are the same instance.
     */
    @BeforeEach
    void open() throws Exception {
        host = new AppletHost("examples/treemap.html").open();
        loader = TreemapPageTest.treemapLoader(host);
        treemap = (FieldApplet) loader.applet;
    }

    /**
     * host stays null if opening the page throws, hence the guard.
     */
    @AfterEach
    void close() {
        if (host != null)
            host.close();
    }

    @Test
    void specRegroupsResizesRecoloursAndFiltersAndEachRemoveCallUndoesItsPart() {
        // Nodes are fetched once, before the spec is applied, and checked again after it, so these
        // asserts expect regrouping and resizing to change these same node objects.
        Node seattle = TreemapPageTest.cell(treemap, "Seattle"), la = TreemapPageTest.cell(treemap, "Los Angeles");
        Node denver = TreemapPageTest.cell(treemap, "Denver");
        assertTrue(area(la) > area(seattle)); // sized by sales
        // Baseline from the page's own colouring; after the spec the order of blue and green
        // flips.
        assertTrue(denver.color.getGreen() > denver.color.getBlue());

        loader.applyControlSpec(SPEC);

        assertEquals("Big", seattle.parentGroup.getData("TITLE"));
        assertEquals("Small", denver.parentGroup.getData("TITLE"));
        assertTrue(area(seattle) > area(la)); // sized by |profit|: 20 against 12
        assertTrue(denver.color.getBlue() > denver.color.getGreen()); // the lowest sales end of blue..yellow
        assertEquals("{TITLE} {Sales}", ((TextLayout) layouts().elementAt(0)).title);
        assertEquals(4, loader.countVisibleCells()); // West only
        SetIndicatorMessage mark = (SetIndicatorMessage) entries(Statics.INDICATORS, "big").getHead().value;
        assertNotNull(mark.image);
        assertEquals(SetIndicatorMessage.TOP_LEFT, mark.location);
        assertEquals(1, entries(Statics.TRANSPARENCY_FILTERS, "loss").getSize());
        FastVector notes = (FastVector) treemap.settings.get(Statics.POPUP_NOTES);
        assertEquals("Loss!", ((LabelRule) notes.elementAt(0)).template);

        // Removing the one region filter brings all 8 cells back.
        loader.removeFilter("regions", "west");
        assertEquals(8, loader.countVisibleCells());
        // After removing its only entry, the indicator group stays in the table as an empty list,
        // unlike removeIndicatorGroup below, which drops the group so the lookup returns null.
        loader.removeIndicator("big", "b1");
        assertEquals(0, entries(Statics.INDICATORS, "big").getSize());
        loader.removeTransparencyFilter("loss", "l1");
        assertEquals(0, entries(Statics.TRANSPARENCY_FILTERS, "loss").getSize());
        // Removing cell text clears the layouts setting itself to null.
        loader.removeCelltext();
        assertNull(layouts());
    }

    @Test
    void filterGroupSpecsAndTheGroupAndAllRemoveCalls() {
        loader.applyControlSpec(GROUPS);
        assertEquals(5, loader.countVisibleCells()); // East, or sales over 250
        SetIndicatorMessage mark = (SetIndicatorMessage) entries(Statics.INDICATORS, "marks").getHead().value;
        assertNotNull(mark.image);
        assertEquals(SetIndicatorMessage.BOTTOM_RIGHT, mark.location);
        assertEquals(1, entries(Statics.TRANSPARENCY_FILTERS, "fade").getSize());

        loader.removeFilterGroup("cities");
        assertEquals(8, loader.countVisibleCells());
        loader.removeIndicatorGroup("marks");
        assertNull(entries(Statics.INDICATORS, "marks"));
        loader.removeTransparencyFilterGroup("fade");
        assertNull(entries(Statics.TRANSPARENCY_FILTERS, "fade"));

        // Reapplied so the remove-all calls have entries to clear; afterwards both tables exist
        // but are empty.
        loader.applyControlSpec(GROUPS);
        loader.removeAllFilters();
        loader.removeAllIndicators();
        loader.removeAllTransparencyFilters();
        assertEquals(8, loader.countVisibleCells());
        assertTrue(table(Statics.INDICATORS).isEmpty());
        assertTrue(table(Statics.TRANSPARENCY_FILTERS).isEmpty());
    }

    @Test
    void aBoolFilterDefinitionNeedsNoValues() {
        // Calls the handler directly with null where values would go, so this passes only if
        // addNode accepts null for OP_BOOL.
        new ControlSpecHandler(treemap).addNode("flags", "f1", "ID", FilterBuilder.OP_BOOL, null, false);
        assertEquals(1, loader.countVisibleCells()); // ID 1: New York
    }

    @Test
    void aSpecWithAnErrorIsReportedAndTheTreemapKeepsWorking() {
        Node seattle = TreemapPageTest.cell(treemap, "Seattle"), la = TreemapPageTest.cell(treemap, "Los Angeles");
        Node denver = TreemapPageTest.cell(treemap, "Denver");
        Color colour = denver.color;
        // Spec errors are printed to System.err, so it is swapped for a buffer to read the report
        // and restored in finally even if an assert fails.
        PrintStream err = System.err;
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        System.setErr(new PrintStream(report, true));
        try {
            // The SizeSpec tag is never closed, so parsing fails; the next spec parses but names
            // an undefined colour range.
            loader.applyControlSpec("<ControlSpec><SizeSpec attribute=\"Profit\"></ControlSpec>");
            assertTrue(report.toString().contains("SAXParseException"), report.toString());
            loader.applyControlSpec("<ControlSpec><ColorSpec attribute=\"Sales\" color_range=\"nosuch\"/></ControlSpec>");
            assertTrue(report.toString().contains("no tm.color.range.nosuch definition"), report.toString());
        } finally {
            System.setErr(err);
        }
        // Neither failed spec changed size, colour or filtering.
        assertEquals("Sales", treemap.settings.get(Statics.CURRENT_SIZE));
        assertEquals(colour, denver.color);
        assertEquals(8, loader.countVisibleCells());

        // A valid spec after the errors still takes effect.
        loader.applyControlSpec("<ControlSpec><SizeSpec attribute=\"Profit\"/></ControlSpec>");
        assertEquals("Profit", treemap.settings.get(Statics.CURRENT_SIZE));
        assertTrue(area(seattle) > area(la));
    }

    /**
     * Area in pixels from the node's layout bounds, used only to compare two cells.
     */
    private static int area(Node node) {
        return node.bounds.width * node.bounds.height;
    }

    private FastVector layouts() {
        return (FastVector) treemap.settings.get(Statics.CELL_TEXT_LAYOUTS);
    }

    /**
     * Returns the raw settings value for key, cast to the table that holds named filter groups.
     */
    private FastHashtable table(Integer key) {
        return (FastHashtable) treemap.settings.get(key);
    }

    /**
     * Null when the group has no entry in the table; an empty list when the group exists with no
     * entries.
     */
    private ObjectList entries(Integer key, String group) {
        return (ObjectList) table(key).get(group);
    }
}
