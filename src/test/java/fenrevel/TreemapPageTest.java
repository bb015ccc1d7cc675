package fenrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Enumeration;

import cellapi.data.CellIdList;
import host.AppletHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Opens examples/treemap.html in the host stand-in and works the treemap by its mouse methods. */
public class TreemapPageTest {

    AppletHost host;

    @AfterEach
    void close() {
        if (host != null)
            host.close();
    }

    @Test
    void showsAllCellsZoomsIntoAGroupAndTracksACell() throws Exception {
        host = new AppletHost("examples/treemap.html").open();
        HoneycombLoader loader = treemapLoader(host);
        FieldApplet treemap = (FieldApplet) loader.applet;
        HoneycombCanvas canvas = treemap.treeMapPanel;

        assertEquals(8, loader.countAllCells());
        assertEquals(8, loader.getAllCellIds().size());
        assertEquals(8, loader.countVisibleCells());

        // a paint between a regroup's layout and its colouring leaves out the uncoloured group's title
        GroupNode west = cell(treemap, "Seattle").parentGroup;
        java.awt.Color colour = west.color;
        // The colour is nulled only around the print and put back, so the later checks see the
        // real colour.
        west.color = null;
        // print draws synchronously on the event thread. It must get through a group whose colour
        // is null.
        EventQueue.invokeAndWait(() -> canvas.print(canvas.getGraphics()));
        west.color = colour;

        // click on Seattle opens the menu; "Zoom in" zooms into its group, West
        Node seattle = cell(treemap, "Seattle");
        click(canvas, seattle.bounds);
        assertTrue(canvas.menuOpen);
        clickMenuItem(canvas, 0);
        assertEquals("West", treemap.getZoomRoot().getData("TITLE"));
        assertEquals(4, loader.countVisibleCells());

        // the menu's "Track" tracks the cell and gives it the page's track mark
        double id = treemap.getCellId(seattle);
        clickMenuItem(canvas, 2);
        CellIdList tracked = loader.getTrackedCellIds();
        assertEquals(Arrays.asList(Double.toString(id)), tracked);
        assertNotNull(seattle.getData("_TRACK_IMG"));
        // the page's track mark, track.png (a blue dot), also a cell image that the image strip loads
        assertTrue(count(treemap, seattle.bounds, 0xff0000c0) > 0);
    }

    /** The pixels of the colour rgb that the treemap has drawn in r. */
    static int count(FieldApplet treemap, Rectangle r, int rgb) {
        BufferedImage image = (BufferedImage) treemap.treeMapPanel.painter.getBuffer();
        int n = 0;
        // r must lie inside the buffer, because getRGB throws for points outside it.
        for (int x = r.x; x < r.x + r.width; x++)
            for (int y = r.y; y < r.y + r.height; y++)
                if (image.getRGB(x, y) == rgb)
                    n++;
        return n;
    }

    /** The page has started once every loader's thread has run its applet's init and start (the
     *  treemap regroups as the support applet's messages reach it on start). */
    public static HoneycombLoader treemapLoader(AppletHost host) throws Exception {
        return treemapLoader(host, "ScreenshotFixed");
    }

    static HoneycombLoader treemapLoader(AppletHost host, String name) throws Exception {
        for (Enumeration<Applet> e = host.getApplets(); e.hasMoreElements(); ) {
            Applet applet = e.nextElement();
            if (applet instanceof HoneycombLoader)
                ((HoneycombLoader) applet).loaderThread.join(10000);
        }
        HoneycombLoader loader = (HoneycombLoader) host.getApplet(name);
        assertTrue(loader.isReady());
        return loader;
    }

    static Node cell(FieldApplet treemap, String title) {
        // The first node with the title is returned. A missing title fails the test.
        for (Node node : treemap.treeMap.nodes)
            if (title.equals(node.getData("TITLE")))
                return node;
        throw new AssertionError("no cell " + title);
    }

    static void click(HoneycombCanvas canvas, Rectangle bounds) throws Exception {
        int x = bounds.x + bounds.width / 2, y = bounds.y + bounds.height / 2;
        EventQueue.invokeAndWait(() -> {
            // The move comes before the press, as with a real pointer, so the canvas sees the
            // hover before the press.
            canvas.mouseMove(new Event(canvas, Event.MOUSE_MOVE, null), x, y);
            canvas.mouseDown(new Event(canvas, Event.MOUSE_DOWN, null), x, y);
            canvas.mouseUp(new Event(canvas, Event.MOUSE_UP, null), x, y);
        });
    }

    /** The menu answers hits once drawn; after a zoom it is laid out again and drawn by the next paint. */
    static void clickMenuItem(HoneycombCanvas canvas, int item) throws Exception {
        // The sleep sits in the update part, so the first try has no wait. There are at most 100
        // tries, about five seconds.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            Rectangle menu = canvas.menuBounds;
            int x = menu.x + menu.width / 2;
            // The scan runs from one menu height above the recorded bounds to one below them, and
            // takes the first y that hits the item.
            for (int y = menu.y - menu.height; y < menu.y + 2 * menu.height; y++)
                if (canvas.contextMenu.hitTest(x, y) == item) {
                    // A 1×1 rectangle makes the centre that click computes exactly (x, y).
                    click(canvas, new Rectangle(x, y, 1, 1));
                    return;
                }
        }
        throw new AssertionError("no menu item " + item + " in " + canvas.menuBounds);
    }
}
