package fenrevel;

import static fenrevel.TreemapPageTest.cell;
import static fenrevel.TreemapPageTest.click;
import static fenrevel.TreemapPageTest.clickMenuItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import host.AppletHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** examples/realtime.html: SAE_LoadData's "Load now" reads realtime-feed.csv through LoaderThread and
 *  HTTPFlatFileDataLoaderAdv.getRealtimeData into the running treemap. */
class RealtimeReloadTest {

    AppletHost host;
    FieldApplet treemap;

    @BeforeEach
    void open() throws Exception {
        treemap = DataSourcePagesTest.open(host = new AppletHost("examples/realtime.html"));
    }

    @AfterEach
    void close() {
        host.close();
    }

    /** Presses the support applet's "Load now" and waits until the treemap has taken the feed in. */
    void loadNow() throws Exception {
        // The support applet sits behind its own HoneycombLoader.
        Applet support = ((HoneycombLoader) host.getApplet("SupportApplet")).applet;
        for (Component c : support.getComponents())
            if (c instanceof Button && "Load now".equals(((Button) c).getLabel()))
                EventQueue.invokeAndWait(() -> c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "Load now")));
        // The feed is already read by the time invokeAndWait returns, so the new data is pending.
        assertNotNull(treemap.NewDataPresent);
        // the canvas applies the new data on its next update
        for (int i = 0; i < 100 && treemap.NewDataPresent != null; i++)
            Thread.sleep(50);
        EventQueue.invokeAndWait(() -> { });
    }

    static boolean has(FieldApplet treemap, String title) {
        for (Node node : treemap.treeMap.nodes)
            if (title.equals(node.getData("TITLE")))
                return true;
        return false;
    }

    @Test
    void loadNowDeletesUpdatesAndAddsCellsAndKeepsTheirTracking() throws Exception {
        // the user tracks Boston from its menu
        click(treemap.treeMapPanel, cell(treemap, "Boston").bounds);
        // The third menu item tracks the selected cell.
        clickMenuItem(treemap.treeMapPanel, 2);

        loadNow();
        assertFalse(has(treemap, "Denver"));
        Node boston = cell(treemap, "Boston"), portland = cell(treemap, "Portland");
        assertEquals(400, boston.getValue("Sales"), 0);
        assertEquals("West", portland.parentGroup.getData("TITLE"));
        assertTrue(portland.bounds.width > 0);
        // the updated cell stays tracked; the added one is tracked by the feed's _TRACK_IMG column
        assertNotNull(boston.getData("_TRACK_IMG"));
        assertNotNull(portland.getData("_TRACK_IMG"));
        // Boston and Portland.
        assertEquals(2, treemap.getTrackedCellIds().size());
        assertEquals(8, treemap.treeMap.nodes.length);

        // the feed deletes cell 9 before adding it: loading it again adds no second Portland
        loadNow();
        // Still 8, because the delete comes before the add.
        assertEquals(8, treemap.treeMap.nodes.length);
    }

    @Test
    void aFeedWithoutEveryColumnIsRejected(@TempDir Path dir) throws Exception {
        Path feed = dir.resolve("feed.csv");
        // The feed carries only ID, TITLE and Sales. It is refused as a whole, so nothing is
        // marked as pending and Reno never appears.
        Files.write(feed, "0\nOP,ID,TITLE,Sales\nADD,10,Reno,110\n".getBytes());
        treemap.loadRealtimeData(0, "ID", "", new HTTPFlatFileDataLoaderAdv(), feed.toUri().toString(), false, ',');
        assertNull(treemap.NewDataPresent);
        assertFalse(has(treemap, "Reno"));
        assertEquals(8, treemap.treeMap.nodes.length);
    }
}
