package fenrevel;

import static fenrevel.TreemapPageTest.cell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DebugGraphics;

import host.AppletHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import sybedex.MouseOverLayout;

/** examples/computed.html: tm.functionalValues (BasicAggregates on the groups) and the COMPATT columns
 *  RankAttribute and MultiValueAttribute, as the mouse-over shows them. */
class ComputedValuesPageTest {

    AppletHost host;

    @AfterEach
    void close() {
        host.close();
    }

    /** Moves the mouse to x, y on the treemap and returns the words its mouse-over shows. */
    static String mouseOver(FieldApplet treemap, int x, int y) throws Exception {
        // Sends an AWT 1.0 mouseMove on the event thread and waits for it, so the hover state is
        // set before it is read.
        HoneycombCanvas canvas = treemap.treeMapPanel;
        EventQueue.invokeAndWait(() -> canvas.mouseMove(new Event(canvas, Event.MOUSE_MOVE, null), x, y));
        assertTrue(canvas.hoverPopupShown);
        // A group and a cell each have their own mouse-over layout.
        MouseOverLayout layout = (MouseOverLayout) treemap.settings.get(
                canvas.hoverNode.isGroup() ? Statics.GROUP_MOUSEOVER_LAYOUT : Statics.CELL_MOUSEOVER_LAYOUT);
        List<String> text = new ArrayList<>();
        // Records each drawString instead of drawing it, so the result is the painted texts in
        // paint order, joined by spaces.
        Graphics g = new DebugGraphics(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB).getGraphics()) {
            public void drawString(String s, int sx, int sy) { text.add(s); }
        };
        layout.paint(g, treemap, 0, 0);
        return String.join(" ", text);
    }

    @Test
    void groupAndCellMouseOversShowTheComputedValues() throws Exception {
        FieldApplet treemap = DataSourcePagesTest.open(host = new AppletHost("examples/computed.html"));
        Node boston = cell(treemap, "Boston");
        GroupNode east = boston.parentGroup;

        // East: Boston 120, New York 300, Philadelphia 90, Atlanta 75
        assertEquals("East min sales: 75.0 max sales: 300.0 mode sales: 75.0 mean sales: 146.25 median sales: 105.0"
                + " variance sales: 10856.25 stdev sales: " + Math.sqrt(10856.25) + " cities: 4.0 sum sales: 585.0",
                mouseOver(treemap, east.bounds.x + east.bounds.width / 2, east.bounds.y + 5));
        // Boston has the 4th largest sales of all; its Quarters are 30,40,50 and the page selects Q2
        assertEquals("Boston Sales rank: 4 Q2 sales: 40",
                mouseOver(treemap, boston.bounds.x + boston.bounds.width / 2, boston.bounds.y + boston.bounds.height / 2));
    }
}
