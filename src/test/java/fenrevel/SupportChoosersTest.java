/*
 * Opens the treemap page in an AppletHost and works the support applet's controls by sending the
 * events the AWT would, then checks what the treemap took from them: its group, size, colour and
 * cell-text settings, cell areas and colours, the colour legend's colour-blind toggle and editor,
 * the mouse-over element and display mode, and the notice shown when the treemap is too small.
 * Elements are found by parameter name or class, dialogs by type among the showing windows, and
 * anything that happens later on the event thread is awaited by polling.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import host.AppletHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The support applet of examples/treemap.html drives the treemap: its choosers, colour legend and
 *  editor, mouse-over elements, and the notice the treemap opens when its cells don't fit. */
class SupportChoosersTest {

    AppletHost host;
    FieldApplet treemap;
    SupportApplet support;

    @BeforeEach
    void open() throws Exception {
        host = new AppletHost("examples/treemap.html").open();
        treemap = (FieldApplet) TreemapPageTest.treemapLoader(host).applet;
        support = (SupportApplet) ((HoneycombLoader) host.getApplet("SupportApplet")).applet;
        waitFor(() -> support.started());
    }

    /**
     * The host is closed first, then every window left over is disposed.
     */
    @AfterEach
    void close() {
        if (host != null)
            host.close();
        for (Window w : Window.getWindows())
            w.dispose(); // the dialogs and their owner frames

    }

    @Test
    void choosersRegroupResizeRecolourAndRelabelTheTreemap() throws Exception {
        choose(element("group").combo, "By profit");
        assertEquals("Profitability", treemap.settings.get(Statics.CURRENT_GROUP));
        // By profit regroups the cells; the first group under the root is titled Gain.
        assertEquals("Gain", treemap.treeMapPanel.currentRoot.children[0].getData("TITLE"));

        // by sales Los Angeles (210) outgrows Seattle (110); by profit Seattle (20) outgrows it (12)
        assertTrue(area("Los Angeles") > area("Seattle"));
        choose(element("size").combo, "Profit");
        // The size choice Profit becomes the spec Profit^a.
        assertEquals("Profit^a", treemap.settings.get(Statics.CURRENT_SIZE));
        assertTrue(area("Seattle") > area("Los Angeles"));

        choose(element("color").combo, "Sales");
        assertEquals("Sales^NodeColorRangeEx^psales", treemap.settings.get(Statics.CURRENT_COLOR_SPEC));
        Color ny = TreemapPageTest.cell(treemap, "New York").color;
        // Under Sales colouring New York's cell has blue as its strongest channel.
        assertTrue(ny.getBlue() > ny.getRed() && ny.getBlue() > ny.getGreen());

        choose(element("celltext").combo, "Title and sales");
        // Title and sales becomes a two-line template, hence two cell-text layouts.
        assertEquals("{TITLE}\\n{Sales}", treemap.settings.get(Statics.CURRENT_CELL_TEXT));
        assertEquals(2, ((FastVector) treemap.settings.get(Statics.CELL_TEXT_LAYOUTS)).size());
        // unticking the cell-text box takes the text off the cells
        Checkbox box = element("celltext").checkbox;
        // setState sends no event, so choose below sends the ItemEvent; with the box now off it
        // goes out as DESELECTED.
        EventQueue.invokeAndWait(() -> box.setState(false));
        choose(box, box);
        assertNull(treemap.settings.get(Statics.CELL_TEXT_LAYOUTS));

        SAE_GroupColor groupColor = (SAE_GroupColor) element("groupcolor");
        choose(groupColor.combo, "Total");
        // The group colour Total maps to SUM.
        assertEquals("SUM", treemap.settings.get(Statics.CURRENT_GROUP_COLOR_SPEC));
    }

    @Test
    void colourLegendDrawsItsColourBlindToggleWhichRecoloursTheTreemap() throws Exception {
        SAE_GSCText color = element("color");
        // The toggle's bounds are set while painting, so the legend is painted once onto an
        // offscreen image before they are used.
        EventQueue.invokeAndWait(() -> color.paint(new BufferedImage(300, 720, BufferedImage.TYPE_INT_RGB).getGraphics()));
        assertTrue(color.toggleBounds.width > 0);
        Color before = TreemapPageTest.cell(treemap, "San Francisco").color;

        // A mouse release at the toggle's centre switches colour-blind mode and recolours the
        // cells.
        EventQueue.invokeAndWait(() -> release(support, color.toggleBounds));
        assertTrue(color.colorblind);
        assertFalse(before.equals(TreemapPageTest.cell(treemap, "San Francisco").color));
    }

    @Test
    void colourPickerChangeRecoloursTheTreemapAndResetGivesBackThePagesColours() throws Exception {
        SAE_GSCText color = element("color");
        // Seattle's colour before any edit, which Reset must bring back.
        Color seattle = TreemapPageTest.cell(treemap, "Seattle").color;
        ColorPickerDialog editor = edit(color);

        // pick the middle colour point (6.0, Atlanta's profit), make it blue and move it to 20, Seattle's profit
        EventQueue.invokeAndWait(() -> {
            Rectangle bar = editor.barBounds;
            // Pressing on the bar at point 1's position selects that point.
            editor.dispatchEvent(new MouseEvent(editor, MouseEvent.MOUSE_PRESSED, 0, 0,
                    bar.x + editor.positions[1], bar.y, 1, false, MouseEvent.BUTTON1));
            ColorPicker picker = editor.colorPicker;
            // Two thirds across the hue area and two pixels above its bottom edge; the press and
            // release there set the selected point's colour.
            int x = picker.hueAreaX + picker.hueAreaWidth * 2 / 3, y = picker.hueAreaY + picker.hueAreaHeight - 2;
            picker.dispatchEvent(new MouseEvent(picker, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
            picker.dispatchEvent(new MouseEvent(picker, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
        EventQueue.invokeAndWait(() -> {
            // setText alone notifies no listener, so the TextEvent is sent by hand to move the
            // point to 20.
            editor.valueField.setText("20");
            editor.valueField.dispatchEvent(new TextEvent(editor.valueField, TextEvent.TEXT_VALUE_CHANGED));
        });
        // The edit left point 1 selected.
        assertEquals(1, editor.selected);
        press(editor, "OK");

        // OK applies the edit and closes the editor, which clears the element's editor field.
        assertNull(color.editor);
        assertTrue(((String) treemap.settings.get(Statics.CURRENT_COLOR_SPEC)).startsWith("Profit"));
        Color blue = TreemapPageTest.cell(treemap, "Seattle").color;
        // Seattle's profit, 20, now falls on the moved blue point.
        assertTrue(blue.getBlue() > 200 && blue.getRed() < 100 && blue.getGreen() < 100, blue.toString());

        // Reset: the page's colour points, at their own values again
        press(edit(color), "Reset");
        // Reset brings back the page's own points, so Seattle is coloured exactly as before.
        assertEquals(seattle, TreemapPageTest.cell(treemap, "Seattle").color);
    }

    /** A click on the legend (color.edit_level 3) opens the modal editor. */
    private ColorPickerDialog edit(SAE_GSCText color) throws Exception {
        // invokeLater because the editor is modal: the test thread must stay free to wait for it
        // and work in it.
        EventQueue.invokeLater(() -> release(support, color.labelBounds));
        waitFor(() -> color.editor != null && color.editor.isShowing());
        return color.editor;
    }

    @Test
    void mouseOverShowsTheHoveredCellAndItsCheckboxSwitchesTheTreemapsMouseOver() throws Exception {
        SAE_MouseOver mouseOver = (SAE_MouseOver) element(SAE_MouseOver.class);
        HoneycombCanvas canvas = treemap.treeMapPanel;
        // from an East cell straight into the first cell of West
        hover(canvas, TreemapPageTest.cell(treemap, "Boston"));
        Node sanFrancisco = TreemapPageTest.cell(treemap, "San Francisco");
        hover(canvas, sanFrancisco);
        assertEquals(sanFrancisco, mouseOver.currentNode);
        Node seattle = TreemapPageTest.cell(treemap, "Seattle");
        hover(canvas, seattle);
        assertEquals(seattle, mouseOver.currentNode);
        // The element also opened its popup for the hovered cell.
        assertNotNull(mouseOver.popup);

        Checkbox box = ((SAE_MouseOverClick) element(SAE_MouseOverClick.class)).checkbox;
        assertEquals(HoneycombCanvas.MODE_NORMAL, canvas.displayMode);
        EventQueue.invokeAndWait(() -> box.setState(true));
        // Ticking the box switches the canvas to MODE_ALT; unticking switches it back to
        // MODE_NORMAL.
        choose(box, box);
        assertEquals(HoneycombCanvas.MODE_ALT, canvas.displayMode);
        EventQueue.invokeAndWait(() -> box.setState(false));
        choose(box, box);
        assertEquals(HoneycombCanvas.MODE_NORMAL, canvas.displayMode);
    }

    @Test
    void treemapTooSmallForItsCellsOpensTheNoticeWhoseButtonResetsTheAutocorrect() throws Exception {
        HoneycombLoader loader = (HoneycombLoader) host.getApplet("ScreenshotFixed");
        // Shrinks the treemap's applet to 20 by 15 pixels, too small for its cells; invokeLater so
        // the test thread can wait for the notice.
        EventQueue.invokeLater(() -> loader.setBounds(0, 0, 20, 15));
        waitFor(() -> dialog(OptionDialog.class) != null);
        // The canvas tried to autocorrect before showing the notice.
        assertTrue(treemap.treeMapPanel.autocorrectAttempted);

        // The notice's OK clears the flag and closes the notice.
        press(dialog(OptionDialog.class), "OK");
        assertFalse(treemap.treeMapPanel.autocorrectAttempted);
        assertNull(dialog(OptionDialog.class));
    }

    private SAE_GSCText element(String param) {
        return (SAE_GSCText) element(param, null);
    }

    private SupportAppletElement element(Class<?> type) {
        return element(null, type);
    }

    /**
     * With a name, matches on parameter name; with a null name, on class.
     */
    private SupportAppletElement element(String param, Class<?> type) {
        for (int i = 0; i < support.elements.size(); i++) {
            SupportAppletElement e = (SupportAppletElement) support.elements.elementAt(i);
            if (param != null ? param.equals(e.paramName) : type.isInstance(e))
                return e;
        }
        throw new AssertionError("no element " + param);
    }

    private double area(String title) {
        Rectangle b = TreemapPageTest.cell(treemap, title).bounds;
        // The cast makes the product a double, so it is computed in floating point rather than
        // int.
        return b.width * (double) b.height;
    }

    /** What the AWT does when the user picks an item or ticks a box: an ItemEvent, which reaches the
     *  support applet as an AWT 1.0 action event. */
    private static void choose(ItemSelectable control, Object item) throws Exception {
        EventQueue.invokeAndWait(() -> {
            if (control instanceof java.awt.Choice)
                ((java.awt.Choice) control).select((String) item);
            boolean on = !(control instanceof Checkbox) || ((Checkbox) control).getState();
            ((Component) control).dispatchEvent(new ItemEvent(control, ItemEvent.ITEM_STATE_CHANGED, item,
                    on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        });
    }

    private static void hover(HoneycombCanvas canvas, Node cell) throws Exception {
        Rectangle b = cell.bounds;
        // Calls the canvas's AWT 1.0 mouseMove directly, at the centre of the cell.
        EventQueue.invokeAndWait(() -> canvas.mouseMove(new java.awt.Event(canvas, java.awt.Event.MOUSE_MOVE, null),
                b.x + b.width / 2, b.y + b.height / 2));
    }

    private static void release(Component c, Rectangle r) {
        // Releases button 1 at the rectangle's centre, one click, no modifiers.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
    }

    private static void press(java.awt.Container dialog, String label) throws Exception {
        // Sends the action to every Button with that label; if none has it, nothing happens.
        EventQueue.invokeAndWait(() -> {
            for (Component c : dialog.getComponents())
                if (c instanceof Button && label.equals(((Button) c).getLabel()))
                    c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label));
        });
    }

    private static Window dialog(Class<?> type) {
        // Only showing windows count, so a closed dialog reads as null.
        for (Window w : Window.getWindows())
            if (type.isInstance(w) && w.isShowing())
                return w;
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 seconds, then asserts once more.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
