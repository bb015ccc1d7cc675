/*
 * Builds a treemap from a four-row CSV without a page: a FieldApplet subclass answers parameters
 * from a map and resolves the CSV in a temp folder, private init methods run by reflection in
 * FieldApplet.initTreeMap's order, and then the loader, group parameters, updateArray and
 * generateTreemap follow. The checks cover grouping, size totals, group defaults, size-weighted
 * colour values, the colour range's end colours and the size order of the cells.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Builds a treemap the way FieldApplet.initTreeMap does: settings, default loader, group definition, tree. */
class TreeMapDataTest {

    @TempDir
    Path dir;

    @Test
    void groupsSizesAndColoursTheLoadedCells() throws Exception {
        // Sales is the size and Profit the colour: East holds A 10/5 and B 30/-5, West holds C
        // 20/0 and D 5/2.
        Files.write(dir.resolve("cells.csv"), ("TITLE,Region|TEXT|ENUM,Sales,Profit\n"
                + "A,East,10,5\nB,East,30,-5\nC,West,20,0\nD,West,5,2\n").getBytes());
        Map<String, String> params = new HashMap<>();
        // Name and value pairs, read two at a time below.
        String[] p = {"HCVersion", "5.0", "CSV_URL", "cells.csv", "tm.value_names", "Sales|Profit",
                "tm.group.list", "Regions", "tm.group.Regions", "Region|;East;;EQ;East|;West;;EQ;West",
                "tm.initial.group", "Regions", "tm.initial.size", "Sales^r0", "tm.initial.color", "Profit^NodeColorRange",
                "tm.color.range.default", "ff0000,ffffff,00a000", "tm.initial.celltext", "{TITLE}"};
        for (int i = 0; i < p.length; i += 2)
            params.put(p[i], p[i + 1]);
        URL base = dir.toUri().toURL();
        FieldApplet fa = new FieldApplet() {
            public String getParameter(String name) { return params.get(name); }
            // The document base is the temp folder, so CSV_URL cells.csv resolves to the file
            // written above.
            public URL getDocumentBase() { return base; }
        };
        // hcVersion is private, so it is set by reflection.
        Field version = FieldApplet.class.getDeclaredField("hcVersion");
        version.setAccessible(true);
        version.set(fa, VersionManager.parseVersion("5.0"));
        fa.settings.put(Statics.FILTERS, new FastHashtable(19));
        call(fa, "initFonts");
        call(fa, "initCellParams");
        call(fa, "initTreemapParams");
        AdvancedGroupGenerator gd = new AdvancedGroupGenerator();
        fa.treeMap = new TreeMapData(false, gd, fa);
        // The loader reports four cells loaded.
        assertEquals(4, new HTTPFlatFileDataLoaderAdv().load(fa, fa.treeMap, null, 0, 0, new FastVector(), false));
        call(fa, "initGroupParams", gd, null, new Dimension(400, 300));
        fa.treeMap.updateArray();
        // The layout area matches the 400 by 300 size given to initGroupParams.
        GroupNode root = fa.treeMap.generateTreemap(fa, 400 * 300);

        assertEquals(2, root.children.length);
        GroupNode east = (GroupNode) root.children[0], west = (GroupNode) root.children[1];
        assertEquals("East", east.getData("TITLE"));
        assertEquals("West", west.getData("TITLE"));
        assertEquals(2, east.leafCount);
        assertEquals(2, west.leafCount);
        // Sizes are Sales totals: East 10 + 30 = 40, West 20 + 5 = 25, root 65.
        assertEquals(65, root.size, 1e-9);
        assertEquals(40, east.size, 1e-9);
        assertEquals(25, west.size, 1e-9);
        // B is child 0 of East and A child 1.
        Node a = east.children[1], b = east.children[0];
        assertEquals("B", b.getData("TITLE"));
        assertSame(east, a.parentGroup);
        // group defaults written by initGroupParams, read by GroupDefinition.setDefaults
        assertEquals(3, east.margin);
        assertEquals(Color.white, east.selectedColor);
        assertTrue(east.userObject instanceof Font);

        // a group's colour is the size-weighted average of its cells' colour values (logged and original)
        assertEquals((TreeMapData.toLog(5) * 10 + TreeMapData.toLog(-5) * 30) / 40, east.colorValue, 1e-9);
        assertEquals((5 * 10 - 5 * 30) / 40.0, east.minValue, 1e-9);
        // Weighted by Sales: East (5·10 − 5·30)/40 = −2.5, West (0·20 + 2·5)/25 = 0.4.
        assertEquals(2 * 5 / 25.0, west.minValue, 1e-9);
        // The colourer is kept in settings under a key built from the colour function's name.
        NodeColorInterface colorer = (NodeColorInterface) fa.settings.get("`$^@" + fa.settings.get(Statics.COLOR_FUNCTION));
        colorer.setDataRange(fa.treeMap.getColOrig(), fa.treeMap.getColLog(), fa.treeMap.getStdevLog());
        // With the range ff0000, ffffff, 00a000, A's profit of 5, the highest, gets the last
        // colour and B's −5, the lowest, the first.
        assertEquals(new Color(0x00a000), colorer.getNodeColor(a.colorValue, a.getValue("Profit")));
        assertEquals(new Color(0xff0000), colorer.getNodeColor(b.colorValue, b.getValue("Profit")));
        // the cells in size order, smallest first
        for (int i = 1; i < fa.treeMap.sortedNodes.size(); i++)
            assertTrue(((Node) fa.treeMap.sortedNodes.elementAt(i - 1)).size <= ((Node) fa.treeMap.sortedNodes.elementAt(i)).size);
    }

    /**
     * Looks only at methods FieldApplet itself declares and invokes the first whose name and
     * parameter count match; if none matches it throws NoSuchMethodException.
     */
    private static void call(FieldApplet fa, String name, Object... args) throws Exception {
        for (Method m : FieldApplet.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(fa, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
