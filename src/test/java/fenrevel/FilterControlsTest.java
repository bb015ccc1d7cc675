/*
 * Drives each filter, slider and indicator of the example page the way the AWT would, then reads
 * the result off the treemap's cells and its painted buffer. Setup opens the page and finds the
 * treemap and both support applets by name through their HoneycombLoaders. element and control
 * look controls up by parameter name, and visible collects the titles of the leaves under the
 * panel's current root. Every event helper runs on the event dispatch thread through
 * invokeAndWait, so the filtering it triggers has finished before the next assertion. Colours are
 * checked as ARGB pixels read from the painter's buffer, either at a cell's centre or counted
 * across its bounds.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import host.AppletHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The filtering controls of examples/treemap.html (the "Filters" support applet, and the
 *  SAE_FilterIndicatorWithID controls of the "SupportApplet"), each worked through its own control's
 *  events as AWT delivers them, seen on the treemap's cells and drawing. */
class FilterControlsTest {

    /**
     * Opened fresh for each test and closed after it.
     */
    AppletHost host;
    HoneycombLoader loader;
    FieldApplet treemap;
    /**
     * filters is the "Filters" applet; controls is the "SupportApplet" holding the ID controls.
     */
    SupportApplet filters, controls;

    @BeforeEach
    void open() throws Exception {
        host = new AppletHost("examples/treemap.html").open();
        loader = TreemapPageTest.treemapLoader(host);
        treemap = (FieldApplet) loader.applet;
        // Each named applet is wrapped in a HoneycombLoader, whose applet field holds the support
        // applet itself.
        filters = (SupportApplet) ((HoneycombLoader) host.getApplet("Filters")).applet;
        controls = (SupportApplet) ((HoneycombLoader) host.getApplet("SupportApplet")).applet;
    }

    @AfterEach
    void close() {
        if (host != null)
            host.close();
    }

    @Test
    void rangeSliderKeepsTheCellsInItsRangeAndItsCheckboxSwitchesItOff() throws Exception {
        SAE_Slider sales = element(filters, "slider1");
        assertEquals(8, visible().size());     // the full range keeps the cells at both ends
        // leftPixel is the x of the left handle, so the drag starts on that handle.
        drag(sales.slider, sales.slider.leftPixel, 90);     // 60 + 80 px * 1.5 = 180
        assertEquals(set("Los Angeles", "New York", "San Francisco"), visible());
        drag(sales.slider, sales.slider.rightPixel, 500);   // past the end: the maximum, 300
        // A drag past the end is clamped to the maximum value.
        assertEquals(300.0, sales.slider.getRight());
        assertTrue(visible().contains("New York"));
        drag(sales.slider, sales.slider.leftPixel, 400);    // the left handle stops at the right one
        assertEquals(set("New York"), visible());
        // Unchecking the slider's checkbox switches its filter off without moving the handles.
        check(sales.checkbox, false);
        assertEquals(8, visible().size());
    }

    @Test
    void dateSliderFiltersOnTheOpeningDate() throws Exception {
        SAE_Slider opened = element(filters, "slider2");
        drag(opened.slider, opened.slider.rightPixel, 90);  // 1995-06 .. about 2002
        assertEquals(set("Boston", "New York", "San Francisco"), visible());
    }

    @Test
    void thresholdSliderMarksTheCellsAtOrAboveIt() throws Exception {
        SAE_Slider profit = element(filters, "slider3");
        drag(profit.slider, profit.slider.leftPixel, 110);  // -30 + 100 px * 0.45 = 15
        for (Node cell : treemap.treeMap.nodes) {
            // The mark is inclusive: a profit of exactly 15 is marked.
            boolean marked = cell.getValue("Profit") >= 15;
            // The title in the message names the failing cell.
            assertEquals(marked, count(cell.bounds, 0xff0000c0) > 0, (String) cell.getData("TITLE"));
        }
    }

    @Test
    void transparencySliderFadesTheCellsBelowIt() throws Exception {
        SAE_Slider sales = element(filters, "slider4");
        // Centre pixels are read before the drag as the baseline.
        int boston = center("Boston"), newYork = center("New York");
        drag(sales.slider, sales.slider.leftPixel, 90);     // 180
        // Transparency fades cells but hides none, so all eight remain.
        assertEquals(8, visible().size());
        // Boston's 120 sales fall below 180, so its colour changes; New York's 300 stay above the
        // threshold and keep theirs.
        assertNotEquals(boston, center("Boston"));
        assertEquals(newYork, center("New York"));
    }

    @Test
    void staticComboAndListFiltersCombine() throws Exception {
        SAE_FilterIndicator profitable = element(filters, "filter1"), region = element(filters, "filter2");
        // The profitable-only checkbox takes out San Francisco, the cell with a loss.
        check(profitable.checkbox, true);
        assertFalse(visible().contains("San Francisco"));
        choose((Choice) region.control, "West");
        // Both filters apply together, leaving only the West cities that make a profit.
        assertEquals(set("Denver", "Los Angeles", "Seattle"), visible());
        check(profitable.checkbox, false);
        // The region combo and the region list are separate filters that both must match.
        choose((List) control(filters, "filter5"), "East");
        assertEquals(set(), visible());     // East and West
        // "All" clears the combo, so only the list's East filter remains, leaving four cells.
        choose((Choice) region.control, "All");
        assertEquals(4, visible().size());
    }

    @Test
    void advComboSearchesItsListAndFiltersOnTheChosenItem() throws Exception {
        AdvChoice state = (AdvChoice) control(filters, "filter3");
        // The keys go to the opened list, and Enter picks the item matched by "co".
        type(state, "co\n");
        assertEquals("Colorado", state.getSelectedItem());
        assertEquals(set("Denver"), visible());
    }

    @Test
    void textFilterSearchesTitleAndState() throws Exception {
        TextField search = (TextField) control(filters, "filter4");
        // The text is matched against title and state, case aside.
        type(search, "new");
        assertEquals(set("New York"), visible());
        // "or" joins alternatives, so "cal" finds the California cities and "sea" finds Seattle.
        type(search, "cal or sea");
        assertEquals(set("Los Angeles", "San Francisco", "Seattle"), visible());
        type(search, "(new)(boston)");     // two groups in a row must both match
        assertEquals(set(), visible());
        type(search, "-(boston) or seattle");     // the negation takes only the group after it
        assertEquals(7, visible().size());
        assertFalse(visible().contains("Boston"));
        // Empty text removes the filter.
        type(search, "");
        assertEquals(8, visible().size());
    }

    @Test
    void linkedListOffersOnlyTheValuesOfTheListBeforeIt() throws Exception {
        List regions = (List) control(filters, "filter5");
        SAE_FilterIndicator states = element(filters, "filter6");
        choose(regions, "West");
        // The list starts with its deselect entry, followed by the states found in the chosen West
        // cities.
        assertEquals(Arrays.asList("- Deselect All -", "California", "Colorado", "Washington"),
                Arrays.asList(((List) states.control).getItems()));
        // Choosing a state in the linked list narrows the cells further.
        choose((List) states.control, "Colorado");
        assertEquals(set("Denver"), visible());
        choose(regions, "- Deselect All -");        // clears the list after it too
        assertFalse(states.checkbox.getState());
        assertEquals(8, ((List) states.control).getItemCount());     // all seven states again
        assertEquals(8, visible().size());
    }

    @Test
    void comboIndicatorDrawsTheChosenItemsImageOnItsCells() throws Exception {
        Choice marks = (Choice) control(filters, "indicator1");
        Node newYork = cell("New York"), boston = cell("Boston");
        // Only cells that qualify as big sales get the image: New York's 300 does, Boston's 120
        // does not.
        choose(marks, "Big sales");
        assertTrue(count(newYork.bounds, 0xff0000c0) > 0);
        assertEquals(0, count(boston.bounds, 0xff0000c0));
        // "None" removes the image again.
        choose(marks, "None");
        assertEquals(0, count(newYork.bounds, 0xff0000c0));
    }

    @Test
    void editComboTurnsEachTypedValueIntoAFilter() throws Exception {
        AdvChoice find = (AdvChoice) control(filters, "editcombofilter1");
        // a click on "Seattle" in the open list: the list stays until the release, which no control beneath gets
        on(() -> mouse(find, MouseEvent.MOUSE_PRESSED, 5));
        // Sent through the system queue, the press reaches the list along the real delivery path.
        post(find.list, MouseEvent.MOUSE_PRESSED);
        assertTrue(find.list.isShowing());
        post(find.list, MouseEvent.MOUSE_RELEASED);
        // The list closes only on the release, at which point the Seattle filter applies.
        assertFalse(find.list.isShowing());
        assertEquals(set("Seattle"), visible());
        // Typed text that names no listed item still becomes a filter of its own.
        type(find, "den\n");
        assertEquals(set("Denver"), visible());
        type(find, "los\n");
        assertEquals(set("Los Angeles"), visible());
        // The item list is comma-joined and grows with each typed value, after its preset items.
        assertEquals("Boston,Seattle,den,los", find.getItemList());
    }

    @Test
    void hideDuplicatesKeepsOneCellPerOpeningDate() throws Exception {
        // The control's display checkbox is what turns duplicate hiding on.
        check(((SAE_HideDuplicates) element(filters, "hidedups1")).display, true);
        Set<String> shown = visible();
        // Two pairs of cities share an opening date, so 8 cells shrink to 6.
        assertEquals(6, shown.size());
        // Exactly one of each pair stays; which one is not relied on.
        assertTrue(shown.contains("Philadelphia") != shown.contains("Seattle"));
        assertTrue(shown.contains("Atlanta") != shown.contains("Los Angeles"));
        choose((Choice) control(filters, "filter2"), "All");   // a new layout starts afresh
        assertEquals(shown, visible());
    }

    @Test
    void multiValueControlPicksTheQuarterTheCellsAreSizedBy() throws Exception {
        // Switching size to Quarterly makes the multi-value control pick the quarter the cells are
        // sized by.
        choose((Choice) control(controls, "size"), "Quarterly");
        Node boston = cell("Boston");
        // A copy, so the Q1 bounds can still be compared once Boston is laid out again.
        Rectangle q1 = new Rectangle(boston.bounds);
        choose(((SAE_MultiValueAttrControl) element(filters, "MVAcontrol1")).combo, "Q2");
        assertEquals(40.0, boston.getValue("Quarters"));    // Q1 30, Q2 40
        // A different quarter's value changes Boston's area.
        assertNotEquals(q1, boston.bounds);
    }

    @Test
    void cellImagesDrawTheChosenImageColumnInTheCells() throws Exception {
        SAE_CellImages images = element(filters, "cellimages");
        // The centre colour before images are switched on.
        int plain = center("Boston");
        check(images.checkbox, true);
        // The drawing is polled, up to 100 times 50 ms apart, rather than read once.
        waitFor(() -> center("Boston") != plain);
        choose(images.choice, "Mark");      // Boston's imgMark is track.png, a blue dot
        waitFor(() -> center("Boston") == 0xff0000c0);
    }

    @Test
    void popupNotesOfAControlSpecAreDrawnBesideTheirCells() throws Exception {
        // White pixels in the 640 by 420 area before the notes are added.
        int white = count(new Rectangle(0, 0, 640, 420), 0xffffffff);
        // The spec is applied on the event thread; it puts a note on each cell whose Sales exceed
        // 250.
        on(() -> loader.applyControlSpec("<ControlSpec><FilterSpec type=\"popupnotes\">"
                + "<display_string value=\"{TITLE} sells most\"/><FilterDef filterGroup=\"NOTES\" id=\"n1\" "
                + "attribute=\"Sales\" operation=\"GT\"><param value=\"250\"/></FilterDef></FilterSpec></ControlSpec>"));
        assertTrue(count(new Rectangle(0, 0, 640, 420), 0xffffffff) > white + 2 * 1000);   // two notes, New York and San Francisco
    }

    @Test
    void idFiltersAndIndicatorOfTheSupportApplet() throws Exception {
        SAE_FilterIndicatorWithID big = element(controls, "indicator1");
        // This indicator's box is spelled checkBox, unlike the Checkbox controls above.
        check(big.checkBox, true);
        assertTrue(count(cell("San Francisco").bounds, 0xfffa760c) > 0);   // hive_logo's orange
        assertEquals(0, count(cell("Boston").bounds, 0xfffa760c));
        // Loss keeps only the cells with a negative profit.
        choose((Choice) control(controls, "filter1"), "Loss");
        assertEquals(set("Philadelphia", "San Francisco"), visible());
        // The West region filter combines with Loss, leaving San Francisco.
        choose((List) control(controls, "filter4"), "West");
        assertEquals(set("San Francisco"), visible());
        // "Any" clears the profit filter, while the West region filter stays.
        choose((Choice) control(controls, "filter1"), "Any");
        // "was" picks Washington, the only state matched, so Seattle remains.
        type((AdvChoice) control(controls, "filter2"), "was\n");
        assertEquals(set("Seattle"), visible());
        type((TextField) control(controls, "filter3"), "den");
        // Denver's title matches, but Washington excludes it, so nothing is shown.
        assertEquals(set(), visible());
        SAE_FilterIndicatorWithID region = element(controls, "filter4");
        // The state names the chosen option by its ID, R2 for West.
        assertEquals("R2", region.getState().get("option_id"));
        FastHashtable west = region.getState();
        choose((List) control(controls, "filter4"), "East");
        // setState returns null when it restores the state, and the list shows West again.
        assertNull(region.setState(west));
        assertEquals("West", ((List) control(controls, "filter4")).getSelectedItem());
    }

    // ---- the page and its controls

    @SuppressWarnings("unchecked")
    static <T> T element(SupportApplet applet, String param) {
        for (int i = 0; i < applet.elements.size(); i++)
            if (param.equals(((SupportAppletElement) applet.elements.elementAt(i)).paramName))
                return (T) applet.elements.elementAt(i);
        // Fails the test when no element has that parameter name.
        throw new AssertionError("no element " + param);
    }

    static Component control(SupportApplet applet, String param) {
        // Each element names the control it mainly handles.
        return ((SupportAppletElement) element(applet, param)).getPrimaryControl();
    }

    Node cell(String title) {
        return TreemapPageTest.cell(treemap, title);
    }

    Set<String> visible() {
        // A TreeSet, so comparisons with set() ignore order and duplicate titles.
        Set<String> titles = new TreeSet<String>();
        leaves(treemap.treeMapPanel.currentRoot, titles);
        return titles;
    }

    /**
     * Walks the tree depth-first, adding the title of each leaf; a group with null children adds
     * nothing.
     */
    static void leaves(Node node, Set<String> titles) {
        if (!node.isGroup())
            titles.add((String) node.getData("TITLE"));
        else if (((GroupNode) node).children != null)
            for (Node child : ((GroupNode) node).children)
                leaves(child, titles);
    }

    static Set<String> set(String... titles) {
        return new TreeSet<String>(Arrays.asList(titles));
    }

    BufferedImage drawing() {
        // The painter's buffer holds the last painted treemap.
        return (BufferedImage) treemap.treeMapPanel.painter.getBuffer();
    }

    int center(String title) {
        Rectangle r = cell(title).bounds;
        // ARGB of the pixel at the cell's centre.
        return drawing().getRGB(r.x + r.width / 2, r.y + r.height / 2);
    }

    int count(Rectangle r, int rgb) {
        return TreemapPageTest.count(treemap, r, rgb);
    }

    // ---- events as the AWT peers deliver them (AWT 1.0 events for the controls the applet handles)

    static void on(Runnable r) throws Exception {
        // Runs r on the event dispatch thread and blocks until it returns, so every state change
        // is complete before the next assertion.
        EventQueue.invokeAndWait(r);
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // Up to 100 checks 50 ms apart, about five seconds, before the final assertion fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    static void check(Checkbox box, boolean state) throws Exception {
        on(() -> {
            // setState alone posts no event, so the action event the peer would send is posted by
            // hand.
            box.setState(state);
            box.postEvent(new Event(box, Event.ACTION_EVENT, state));
        });
    }

    static void choose(Choice choice, String item) throws Exception {
        on(() -> {
            // The item is selected first, so the handler reads the new choice.
            choice.select(item);
            choice.postEvent(new Event(choice, Event.ACTION_EVENT, item));
        });
    }

    static void choose(List list, String item) throws Exception {
        on(() -> {
            // An item not in the list gives index -1.
            int i = Arrays.asList(list.getItems()).indexOf(item);
            list.select(i);
            list.postEvent(new Event(list, Event.LIST_SELECT, i));
        });
    }

    static void type(TextField field, String text) throws Exception {
        on(() -> {
            // The event's key is always 'x'; the field's text carries what was typed.
            field.setText(text);
            field.postEvent(new Event(field, 0, Event.KEY_RELEASE, 0, 0, 'x', 0, null));
        });
    }

    /** Clicks the drop-down open and types into its list; '\n' is Enter. */
    static void type(AdvChoice choice, String keys) throws Exception {
        on(() -> {
            // A press at x 5 opens the drop-down list.
            mouse(choice, MouseEvent.MOUSE_PRESSED, 5);
            for (char c : keys.toCharArray())
                choice.list.keyPressed(new KeyEvent(choice.list, KeyEvent.KEY_PRESSED, 0, 0,
                        c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c), c));
        });
    }

    static void drag(AdvSlider slider, int fromX, int toX) throws Exception {
        on(() -> {
            mouse(slider, MouseEvent.MOUSE_PRESSED, fromX);
            // One drag step at the midpoint: from 10 to 90 it drags through 50 before releasing at
            // 90.
            mouse(slider, MouseEvent.MOUSE_DRAGGED, (fromX + toX) / 2);
            mouse(slider, MouseEvent.MOUSE_RELEASED, toX);
        });
    }

    /** A mouse event at (5, 13) through the event queue, as the AWT delivers a real one. */
    static void post(Component c, int id) throws Exception {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(c, id, 0, 0, 5, 13, 1, false, MouseEvent.BUTTON1));
        // The empty runnable queues behind the posted event, so this returns only after that event
        // is handled.
        on(() -> {});
    }

    static void mouse(Component c, int id, int x) {
        // Dispatched directly and synchronously, at y 13 within the component.
        c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, 13, 1, false, MouseEvent.BUTTON1));
    }
}
