/*
 * Builds a squarified tree map and paints it into an off-screen image or onto a caller-supplied
 * Graphics2D. squarify assigns pixel bounds to every group and cell. Along the way, computeDepths
 * sizes the group label strips, distributeSizes and sumGroupSizes turn data sizes into pixel
 * areas, and squarifyGroup packs nodes row by row, using worstAspect to pick rows and
 * finishLayoutRegion and setForAxis to place them. layout then paints from those bounds:
 * backgrounds, group boxes and tabs, coloured and filtered cells, icons and cell text. It also
 * collects the cells that match label rules, and drawLabels afterwards places call-out boxes for
 * them. A drawing target and TreeMapData must be set before layout, and drawLabels reads the state
 * left by the last layout call.
 */
package fenrevel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import sybedex.DataParser;
import postoffice.SetIndicatorMessage;

/**
 * Holds one drawing target at a time in graphics; every painting method draws there, so
 * updateSize, createGraphics or setGraphics must have supplied one after any releaseGraphics or
 * reset.
 */
public class TreeMapPainter {
    /**
     * Public style codes; STYLE_3D is derived as STYLE_FLAT + 1, which gives 1.
     */
    public static final int STYLE_FLAT = 0;
    public static final int STYLE_3D = STYLE_FLAT + 1;

    /**
     * When true, layout and squarify print trace lines to standard output; setData overwrites it
     * on each call.
     */
    boolean debug = false;

    /**
     * Off-screen image owned by this painter and created by updateSize; layout fills the
     * background using this image's width and height, so it must exist even when painting goes to
     * a Graphics2D given to setGraphics.
     */
    private Image buffer;
    /**
     * Current drawing target, either the buffer's graphics or one supplied by the caller.
     */
    private Graphics2D graphics;

    private TreeMapData data = null; // holds data and metadata

    private FieldApplet applet;
    /**
     * Group that the most recent squarify call started from; boundGroup takes its size as the
     * total when summing label space, and finishLayoutRegion tests nodes against it for auto-group
     * nesting.
     */
    private GroupNode currentGroup = null;
    private Dimension size = null;
    /**
     * Leaf cells matched by a label rule during the last layout; placeLabels walks this list to
     * draw call-outs, and layout clears it at the start of each pass.
     */
    private FastVector labeledNodes = new FastVector(30, 30);
    /**
     * Rectangles labels must not cover: first the reserved centre squares of labelled cells, then
     * each label box as placeLabels places it, so later labels steer around earlier ones.
     */
    private FastVector labelRects = new FastVector(60, 60);

    /**
     * Filter groups built during layout from the alpha filter settings; getCellAlpha tests each
     * cell against them to decide whether it is drawn translucent.
     */
    private FilterData[][] alphaFilters = null;

    /**
     * Fill codes compared with the FILL_STYLE setting in layoutGroup's switch; a code matching
     * none of them leaves the cell unfilled, and the same number also serves as the default
     * padding in finishLayoutRegion and in distributeSizes' minimum area.
     */
    private static final int FILL_PLAIN = 0;
    private static final int FILL_BEVEL = 1;
    private static final int FILL_SOLID = 2;
    private static final int FILL_DARKEN = 3;
    private static final int FILL_BRIGHTEN = 4;
    /**
     * Reset at the start of squarify and set by fixNodeBounds when a node ends up with a negative
     * x or y; squarify returns its negation.
     */
    private boolean overflow = false;
    /**
     * Reset by layout and set when a nested group is painted as a single coloured block because it
     * is the last displayed level.
     */
    boolean coloredByGroup = false;
    /**
     * Tree level of the last group coloured from per-level statistics.
     */
    int depth = 0;

    /**
     * No buffer or graphics exists yet; updateSize or setGraphics must run before painting.
     */
    public TreeMapPainter(FieldApplet applet) {
        this.applet = applet;
    }

    /**
     * Recreates the off-screen buffer only when the dimension changes, waits until the image is
     * ready, then takes fresh graphics from it.
     */
    public void updateSize(Dimension size, MediaTracker tracker) {
        // A zero or negative side flags the applet's initial dimension as not usable and leaves
        // buffer, graphics and size as they were.
        if (size.width <= 0 || size.height <= 0) {
            System.out.println("Warning: invalid width+height for applet dimension, skipping updateSize");
            applet.setInitDimOk(false);
            return;
        }
        // Same width and height as before: the existing buffer is kept and only new graphics are
        // fetched below.
        if (this.size == null
                || this.size.width != size.width
                || this.size.height != size.height) {
            this.size = size;
            if (buffer != null) {
                // Flushing frees the old image's resources before the reference is replaced.
                buffer.flush();
                buffer = null;
            }
            // resize buffer
            buffer = applet.createImage(size.width, size.height);
            // The tracker blocks under ID 5 until the new image is ready; an interrupt just ends
            // the wait, and the image is removed afterwards so the tracker does not keep it.
            tracker.addImage(buffer, 5);
            try {
                tracker.waitForID(5);
            } catch (InterruptedException iex) {
            }
            tracker.removeImage(buffer);
        }
        // Fetched on every call, even with an unchanged size, so calling this after
        // releaseGraphics restores a target.
        graphics = (Graphics2D) buffer.getGraphics();
    }


    /**
     * Data and debug flag are replaced together; layout and squarify read the data through this
     * field.
     */
    public void setData(TreeMapData data, boolean debug) {
        this.data = data;
        this.debug = debug;
    }

    /**
     * Drops the drawing target and flushes the buffer's cached resources but keeps the buffer
     * object, so createGraphics can draw on it again.
     */
    public void releaseGraphics() {
        if (buffer != null) {
            buffer.flush();
        }
        graphics = null;
    }

    /**
     * Needs the buffer created by updateSize.
     */
    public void createGraphics() {
        graphics = (Graphics2D) buffer.getGraphics();
    }

    /**
     * Redirects painting to a caller-supplied target and records a changed size; the buffer itself
     * is not touched.
     */
    public void setGraphics(Graphics2D graphics, Dimension size) {
        this.graphics = graphics;
        if (this.size == null
                || this.size.width != size.width
                || this.size.height != size.height) {
            this.size = size;

        }
        // Text antialiasing is set only on targets given here; the buffer's own graphics keep
        // their default hints.
        this.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                       RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }


    /**
     * Drops target, buffer, data and current group; the recorded size is kept.
     */
    public void reset() {
        graphics = null;
        if (buffer != null) {
            buffer.flush();
        }
        buffer = null;
        data = null;
        currentGroup = null;
    }

    /**
     * Null before the first updateSize and after reset.
     */
    public Image getBuffer() {
        return buffer;
    }

    /**
     * Paints the tree rooted at root from bounds that squarify has already assigned, after
     * preparing the colorers and filter sets. Returns whatever layoutGroup returns for the root:
     * its last child when the children are drawn as cells or subgroups, otherwise null.
     */
    public Node layout(GroupNode root,
                       int colorMethod,
                       int displayDepth,
                       NodeColorInterface colorer,
                       NodeColorInterface divisionColorer,
                       boolean autoNest) {
        Node lastNode;
        coloredByGroup = false;
        // The fill style setting picks the fill mode for every cell in this pass.
        int fillStyle = ((Integer) applet.settings.get(Statics.FILL_STYLE)).intValue();

        // Colour ranges cached on the root as data under these keys; they are also passed down so
        // nested groups share them.
        double[] _COLOR_RANGE_ = (double[]) root.getData("_COLOR_RANGE_");
        double[] _COLOR_RANGE_LOG_ = (double[]) root.getData("_COLOR_RANGE_LOG_");

        // The colour data type chosen in the settings supplies the enumeration values the colorer
        // maps to colours.
        colorer.setEnumerationValues(data.getDataType((String) applet.settings.get(Statics.COLOR_DATA_TYPE), null));
        // use the group's own color range only when it has children
        if ((((Boolean) applet.settings.get(Statics.SCALE_BY_RANGE)).booleanValue()) && root.children.length > 0) {
            // Range taken from the root's own cached values and the root's log deviation.
            colorer.setDataRange(_COLOR_RANGE_, _COLOR_RANGE_LOG_, root.stdevLog);
        } else {
            // Range taken from the whole data set.
            colorer.setDataRange(data.getColOrig(), data.getColLog(), data.getStdevLog());
        }

        // draw root background: image if given, else background color
        Image bgImg = (Image) applet.settings.get("applet.bg.image");
        // A background image is stretched over the whole size; otherwise the background colour
        // fills the buffer's full width and height.
        if (bgImg != null) {
            graphics.drawImage(bgImg, 0, 0, size.width, size.height, null);
        } else {
            graphics.setColor(colorer.getBackground());
            graphics.fillRect(0, 0, buffer.getWidth(applet),
                              buffer.getHeight(applet));
        }

        // A root without children is given group styling (title, tab and background colour) so it
        // still shows as a labelled box.
        if (root.children.length == 0) {
            styleGroup(root, colorer);
        }

        // if group is an auto-group, then give it the color of the background
        if (root.isAutoGroup()) {
            root.color = colorer.getBackground();
        }

        // Both lists hold results of one pass only; placeLabels relies on them matching the bounds
        // just painted.
        labeledNodes.removeAllElements();
        labelRects.removeAllElements();

        FastVector labelRules = (FastVector) applet.settings.get(Statics.LABEL_RULES);


        // An empty rule list becomes null so layoutGroup skips rule matching for every cell.
        if (labelRules.size() == 0) labelRules = null;
        boolean drawTabs = ((Boolean) applet.settings.get(Statics.DRAW_TABS)).booleanValue();
        boolean autoTextSize = ((Boolean) applet.settings.get(Statics.AUTO_TEXT_SIZE)).booleanValue();

        // cell filters
        FastHashtable filters = (FastHashtable) applet.settings.get(Statics.CELL_FILTERS);
        // With no filter table, null goes to getFilterSet; the returned groups are passed to every
        // cell for icon drawing.
        Object[] filterArr =
                (filters == null ? null : (Object[]) filters.getElementArray());
        FilterData[][] fData = data.getFilterSet(filterArr, applet);

        // alpha filters
        FastHashtable alphaFilters = (FastHashtable) applet.settings.get(Statics.ALPHA_FILTERS);
        Object[] filterArr2 =
                (alphaFilters == null ? null : (Object[]) alphaFilters.getElementArray());
        // Stored in the field because getCellAlpha, called once per cell, reads it from there.
        this.alphaFilters = data.getFilterSet(filterArr2, applet);

        // determine how deep the root is nested inside other groups
        GroupNode g = root;
        int rootGroupDepth = 0;
        // Counts ancestors; for a root two levels below the top, rootGroupDepth is 2. layoutGroup
        // gets it as treeLevel, so a top-level root (0) keeps its own colour while a nested root
        // is recoloured as a group.
        while (g.parentGroup != null) {
            rootGroupDepth++;
            g = g.parentGroup;
        }
        // Recursion paints the groups and cells; label rules are passed as nodeFilters and the
        // auto-text-size flag becomes breakLines in drawNodeText.
        lastNode = layoutGroup(root, colorMethod, displayDepth,
                               fillStyle, colorer, divisionColorer, autoNest,
                               autoTextSize,
                               labelRules,
                               drawTabs,
                               fData,
                               _COLOR_RANGE_, _COLOR_RANGE_LOG_,
                               rootGroupDepth);

        return lastNode;
    }

    /**
     * Draws call-out labels for the cells that the last layout collected; with no label rules
     * nothing is drawn.
     */
    public void drawLabels() {
        FastVector labelRules =
                (FastVector) applet.settings.get(Statics.LABEL_RULES);
        if (labelRules.size() == 0) labelRules = null;
        if (labelRules != null) {
            placeLabels(labelRules);
        }
    }

    /**
     * Draws one frame of an image strip inside the cell; the frame index is stored on the node
     * under stripName.
     */
    private void drawStripImage(Node node, String stripName,
                                ImageStrip strip,
                                int minStripPop, boolean horizontal) {
        // Cells narrower or shorter than minStripPop get no image; for example a 20x8 cell with a
        // minimum of 10 is skipped.
        if (node.bounds.width < minStripPop || node.bounds.height < minStripPop) {
            return;
        }
        // cell image doesn't appear if it hasn't been filled
        Integer loc = (Integer) node.getData(stripName);
        // No stored index means the cell has no frame and nothing is drawn.
        if (loc != null) {
            strip.drawFrame(graphics, loc.intValue(), node.bounds, horizontal);
        }
    }

    /**
     * Paints one group box and then, while display levels remain, each child: groups recursively
     * and leaves as coloured cells with filters, icons and text. At the last displayed level it
     * draws the group title instead. displayDepth counts the levels still to show, including this
     * one, and treeLevel is this group's depth from the top group.
     */
    private Node layoutGroup(GroupNode gRoot,
                             int colorMethod,
                             int displayDepth,
                             int fillStyle,
                             NodeColorInterface colorer,
                             NodeColorInterface divisionColorer,
                             boolean nestAuto,
                             boolean autoTextSize,
                             FastVector nodeFilters,
                             boolean drawTabs,
                             FilterData[][] fData,
                             double[] _COLOR_RANGE_,
                             double[] _COLOR_RANGE_LOG_,
                             int treeLevel) {
        Node[] subnodes = gRoot.children;

        // local or global depth setting
        if (gRoot.sortIndex != -1) {
            displayDepth = gRoot.sortIndex;
        }
        // GROUP colors
        if (treeLevel > 0) {
            String groupName =
                    (String) applet.settings.get(Statics.GROUP_COLOR_TYPE);

            // user-assigned color
            Color _TRACK_COL = (Color) gRoot.getData("_TRACK_COL");

            // A user-assigned colour on the group overrides every computed one.
            if (_TRACK_COL != null) {
                gRoot.color = _TRACK_COL;
            } else if (displayDepth == 1 && data.colorAggregation != 0) {
                // Last displayed level with colour aggregation: the group is coloured from the
                // statistics for its tree level, with levelStats and levelColorStats indexed by
                // treeLevel.
                depth = treeLevel;

                // color the group from the statistics of its level
                divisionColorer.setDataRange(
                        (double[]) data.levelStats.elementAt(treeLevel),
                        (double[]) data.levelColorStats.elementAt(treeLevel), null);

                // The level statistics are used for this one colour; the lines below put the
                // colorer back on the group or global range for later calls.
                gRoot.color = divisionColorer.getNodeColor(gRoot.colorValue, gRoot.minValue);

                if (((Boolean) applet.settings.get(Statics.SCALE_BY_RANGE)).booleanValue()) {
                    divisionColorer.setDataRange((double[]) gRoot.getData("_COLOR_RANGE_"),
                            (double[]) gRoot.getData("_COLOR_RANGE_LOG_"), gRoot.stdevLog);
                } else {
                    divisionColorer.setDataRange(data.getColOrig(), data.getColLog(), data.getStdevLog());
                }

            } else {
                DataTypeInterface dti;
                // Assignment inside the condition: dti is the data type registered for the group
                // colour setting and this group's definition, and both must be present for
                // enumeration colouring.
                if (groupName != null
                        && (dti = data.getDataType(groupName, gRoot.groupDefName)) != null) {
                    divisionColorer.setEnumerationValues(dti);
                    divisionColorer.setDataRange(
                            data.getGroupColOrig(),
                            data.getGroupColLog(), null);
                    // A data type with a value store index passes the group's minValue; one
                    // without passes negative infinity in its place.
                    if (dti.getValueStoreIndex() >= 0) {
                        gRoot.color = divisionColorer.getNodeColor(gRoot.colorValue, gRoot.minValue);
                    } else {
                        gRoot.color = divisionColorer.getNodeColor(gRoot.colorValue,
                                Double.NEGATIVE_INFINITY);
                    }
                } else if (displayDepth == 1 && data.colorAggregation == 0) {
                    // Without aggregation at the last level, negative infinity replaces both
                    // values, so the colour comes from leafCount, selectedColor and the last-level
                    // flag.
                    gRoot.color = divisionColorer.getGroupColor(Double.NEGATIVE_INFINITY,
                            Double.NEGATIVE_INFINITY, gRoot.leafCount, gRoot.selectedColor,
                            (displayDepth == 1));
                } else {
                    // Other cases pass the group's own colour and minimum values.
                    gRoot.color = divisionColorer.getGroupColor(gRoot.colorValue, gRoot.minValue,
                            gRoot.leafCount, gRoot.selectedColor,
                            (displayDepth == 1));
                }
            }
            // A group coloured while it is the last displayed level stands for its whole subtree.
            if (displayDepth == 1) coloredByGroup = true;
        }

        // Paint colored box for group
        graphics.setColor(gRoot.color);
        // A tabbed group's body starts half a tab below its top, and the tab's upper corners are
        // rounded with quarter arcs; with tabHeight 20, divH2 is 10 and the body rectangle starts
        // 10 pixels down and is 10 pixels shorter.
        if (drawTabs && gRoot.showTab) {
            int divH2 = (int) (gRoot.tabHeight / 2);
            graphics.fillRect(gRoot.bounds.x, gRoot.bounds.y + divH2, gRoot.bounds.width,
                    gRoot.bounds.height - divH2);
            // Wide enough for both corner arcs: a strip of width bounds.width - tabHeight + 1
            // joins them across the top half of the tab.
            if (gRoot.bounds.width >= gRoot.tabHeight) {
                graphics.fillArc(
                        gRoot.bounds.x, gRoot.bounds.y, gRoot.tabHeight, gRoot.tabHeight, 180, -90);
                graphics.fillArc(
                        gRoot.bounds.x + gRoot.bounds.width - gRoot.tabHeight, gRoot.bounds.y,
                        gRoot.tabHeight, gRoot.tabHeight + 2, 0, 90);
                graphics.fillRect(gRoot.bounds.x + divH2, gRoot.bounds.y,
                        gRoot.bounds.width - gRoot.tabHeight + 1, divH2);
            } else {
                // Narrower than the tab: the arcs shrink to the group width and a strip fills from
                // width/2 down to half the tab; width 12 with tabHeight 20 gives 12x12 arcs and a
                // strip 6 below the top and 4 high.
                graphics.fillArc(
                        gRoot.bounds.x, gRoot.bounds.y, gRoot.bounds.width, gRoot.bounds.width, 180, -90);
                graphics.fillArc(
                        gRoot.bounds.x, gRoot.bounds.y, gRoot.bounds.width, gRoot.bounds.width, 0, 90);

                graphics.fillRect(gRoot.bounds.x, gRoot.bounds.y + gRoot.bounds.width / 2, gRoot.bounds.width,
                        divH2 - (gRoot.bounds.width / 2));
            }
        } else {
            // Groups without tabs are filled as a plain rectangle.
            graphics.fillRect(gRoot.bounds.x, gRoot.bounds.y, gRoot.bounds.width,
                    gRoot.bounds.height);
        }

        if (debug)
            System.out.println("color " + gRoot.getData("TITLE") + " ("
                               + gRoot.color + ") " + gRoot.bounds);

        int titleMaxLines = 30;

        FastVector nLabels =
                (FastVector) applet.settings.get(Statics.NODE_LABELS);
        // A childless group gets neither cell text nor a title, because both need nLabels.
        if (subnodes.length == 0) nLabels = null;

        // Names the node data key that holds a cell's image strip frame; null turns strip drawing
        // off.
        String drawCellImages = (String) applet.blackboard.get("CELL_IMAGE");
        // Minimum cell side for strip images, read from the blackboard like the strip direction.
        int minStripPop = ((Integer) applet.blackboard.get(Statics.MIN_STRIP_SIZE)).intValue();
        boolean horizontalStrip = ((Boolean) applet.blackboard.get(Statics.HORIZONTAL_STRIP)).booleanValue();
        // The image strip is read from the settings.
        ImageStrip strip = (ImageStrip) applet.settings.get(Statics.MO_IMG_STRIP);
        // Scratch array for the hue, saturation and lightness of each cell, reused by the text
        // colouring.
        float[] tmp = new float[3];

        // DRAW LEAF NODES OR APPLY RECURSION
        if (--displayDepth > 0) {
            int i;
            for (i = 0; i < subnodes.length; i++) {
                if (subnodes[i].isGroup()) {
                    // A nested auto-group keeps this group's own depth (displayDepth + 1 undoes
                    // the decrement) and cannot nest further auto-groups; the loop then stops, so
                    // children after it are not drawn in this pass.
                    if (nestAuto && subnodes[i].isAutoGroup()) {
                        // auto-groups are drawn on the previous level's depth
                        layoutGroup((GroupNode) subnodes[i], colorMethod,
                                displayDepth + 1, fillStyle,
                                colorer, divisionColorer, false,
                                autoTextSize,
                                nodeFilters, drawTabs, fData, _COLOR_RANGE_, _COLOR_RANGE_LOG_,
                                treeLevel + 1);
                        // Leaves i at the auto-group's index, which the return below depends on.
                        break;
                    }
                    // Auto-groups met while nestAuto is false are not drawn at all.
                    if (!subnodes[i].isAutoGroup()) {
                        // ordinary group node
                        layoutGroup((GroupNode) subnodes[i], colorMethod,
                                displayDepth, fillStyle,
                                colorer, divisionColorer, nestAuto, autoTextSize, nodeFilters, drawTabs, fData,
                                _COLOR_RANGE_, _COLOR_RANGE_LOG_, treeLevel + 1);
                    }
                } else {

                    // A cell matching any label rule is queued for a call-out, and a square of at
                    // most 15 pixels at its centre is reserved so labels avoid covering it.
                    if (nodeFilters != null) {
                        if (matchesAnyFilter(subnodes[i], nodeFilters)) {
                            labeledNodes.addElement(subnodes[i]);
                            // reserve at most a 15x15 area in the cell's center
                            Rectangle lRect = new Rectangle(subnodes[i].bounds);
                            // For a 40x30 cell at (100, 50): width becomes 15 and x moves by
                            // (40-15)/2 = 12 to 112; height becomes 15 and y moves by (30-15)/2 =
                            // 7 to 57.
                            if (lRect.width > 15) {
                                lRect.width = 15;
                                lRect.x += (subnodes[i].bounds.width - 15) / 2;
                            }
                            if (lRect.height > 15) {
                                lRect.height = 15;
                                lRect.y += (subnodes[i].bounds.height - 15) / 2;
                            }
                            labelRects.addElement(lRect);
                        }
                    }

                    // ** assign a color to the node **
                    Color _TRACK_COL =
                            (Color) subnodes[i].getData("_TRACK_COL");

                    // A cell whose colour is already set keeps it; otherwise a user-assigned
                    // colour is copied onto it.
                    if (_TRACK_COL != null || subnodes[i].colorSet) {
                        if (!subnodes[i].colorSet) {
                            subnodes[i].color = _TRACK_COL;
                        }
                    } else if (colorMethod >= 0) {
                        // colorMethod indexes the node value the colorer maps alongside
                        // colorValue.
                        subnodes[i].color = colorer.getNodeColor(subnodes[i].colorValue,
                                subnodes[i].getValue(colorMethod));
                    } else {
                        // special case: no color
                        subnodes[i].color = colorer.getNodeColor(subnodes[i].colorValue, Double.NEGATIVE_INFINITY);
                    }

                    // cell transparency support
                    int alpha = getCellAlpha(subnodes[i]);

                    // The cell colour is rebuilt with the alpha from the alpha filters: 255 for
                    // passing cells, a lower value for the rest.
                    Color c = new Color(
                            subnodes[i].color.getRed(),
                            subnodes[i].color.getGreen(),
                            subnodes[i].color.getBlue(), alpha);

                    graphics.setColor(c);

                    // if alpha is used, then non-alpha modes
                    // are not used
                    int thisFillStyle = fillStyle;
                    // Translucent cells are filled flat, so bevel and gradient modes apply only to
                    // opaque cells.
                    if (alpha != 255) {
                        thisFillStyle = FILL_PLAIN;
                    }

                    // FILL LEAF NODES with color
                    switch (thisFillStyle) {
                    // Plain and solid fill the same rectangle.
                    case FILL_PLAIN:
                    case FILL_SOLID:
                        graphics.fillRect(subnodes[i].bounds.x, subnodes[i].bounds.y,
                                subnodes[i].bounds.width, subnodes[i].bounds.height);

                        break;
                    // Raised 3D rectangle.
                    case FILL_BEVEL:
                        graphics.fill3DRect(subnodes[i].bounds.x, subnodes[i].bounds.y,
                                subnodes[i].bounds.width, subnodes[i].bounds.height, true);
                        break;
                    // Diagonal gradient from the cell colour at the top-left corner to its darker
                    // shade at the bottom-right corner.
                    case FILL_DARKEN: {
                        int x1, y1, x2, y2;
                        x1 = subnodes[i].bounds.x;
                        y1 = subnodes[i].bounds.y;
                        x2 = subnodes[i].bounds.x + subnodes[i].bounds.width;
                        y2 = subnodes[i].bounds.y + subnodes[i].bounds.height;
                        Color c1, c2;
                        c1 = c;
                        c2 = c.darker();
                        Paint gradient = new GradientPaint(x1, y1, c1, x2, y2, c2);
                        // The previous paint is saved and restored so the gradient does not carry
                        // over to later drawing.
                        Paint temp = graphics.getPaint();
                        graphics.setPaint(gradient);
                        Rectangle using_Rectangle = new Rectangle(subnodes[i].bounds.x, subnodes[i].bounds.y,
                                subnodes[i].bounds.width, subnodes[i].bounds.height);
                        graphics.fill(using_Rectangle);
                        graphics.setPaint(temp);
                        break;
                    }
                    // Same diagonal gradient, ending in a brighter shade.
                    case FILL_BRIGHTEN: {
                        int x1, y1, x2, y2;
                        x1 = subnodes[i].bounds.x;
                        y1 = subnodes[i].bounds.y;
                        x2 = subnodes[i].bounds.x + subnodes[i].bounds.width;
                        y2 = subnodes[i].bounds.y + subnodes[i].bounds.height;
                        Color c1, c2;
                        c1 = c;
                        c2 = c.brighter();
                        Paint gradient = new GradientPaint(x1, y1, c1, x2, y2, c2);
                        Paint temp = graphics.getPaint();
                        graphics.setPaint(gradient);
                        Rectangle using_Rectangle = new Rectangle(subnodes[i].bounds.x, subnodes[i].bounds.y,
                                subnodes[i].bounds.width, subnodes[i].bounds.height);
                        graphics.fill(using_Rectangle);
                        graphics.setPaint(temp);
                        break;
                    }
                    default:
                        break;
                    } // end node-fill style switch

                    // Strip images, then filter icons, then text, so each draws on top of the
                    // earlier layers.
                    if (drawCellImages != null) {
                        drawStripImage(subnodes[i], drawCellImages, strip,
                                minStripPop, horizontalStrip);
                    }

                    // drawFilterIcons also draws the node's track and mod images.
                    if (fData != null) {
                        drawFilterIcons(subnodes[i], fData);
                    }

                    // last : titling
                    if (nLabels != null) {
                        // Cells of 10 pixels or less in either direction get no text.
                        if ((subnodes[i].bounds.height > 10)
                                && (subnodes[i].bounds.width > 10)) {
                            // The applet's dynamic text flag chooses between fitting a font to the
                            // cell and wrapping with the label layouts' own fonts.
                            if (this.applet.dynamicCellText) {
                                drawNodeTextFit(subnodes[i], graphics, nLabels, tmp,
                                        null, false, false, autoTextSize, null);
                            } else {
                                drawNodeText(subnodes[i], graphics,
                                        nLabels, tmp,
                                        null, false, false,
                                        autoTextSize, null);
                            }
                        }
                    }

                }
            }

            // After a full pass i equals the child count, so this returns the last child; after
            // the auto-group break it returns the child before that auto-group.
            if (subnodes.length > 0) {
                return subnodes[i - 1];
            } else {
                return null;
            }
        }
        // last displayed level: draw the group title
        else {
            // The title uses the first label layout, with "--" for missing values.
            if (nLabels != null) {
                FastVector labelLayouts =
                        (FastVector) applet.settings.get(Statics.LABEL_LAYOUTS);
                // The first layout object is shared, so its title, font and metrics are
                // overwritten for every titled group.
                TextLayout titleTL = (TextLayout) labelLayouts.elementAt(0);
                titleTL.title = Statics.fillData("{TITLE}", applet, gRoot, "--");

                // check for a font override
                String[] fontSearch = Statics.pullFont((String) applet.settings.get(Statics.TITLE_FONT), titleTL.title);
                // pullFont splits off a font key and the remaining title text; the key looks up
                // the font in the settings.
                titleTL.font = ((Font) applet.settings.get(fontSearch[0]));
                titleTL.title = fontSearch[1];

                // An unknown font key falls back to the normal text font.
                if (titleTL.font == null) {
                    System.err.println("ERROR: unknown font: " +
                            applet.settings.get(Statics.TITLE_FONT));
                    titleTL.font = ((Font) applet.settings.get("text.font.normal"));
                }

                // Metrics fields as drawNodeText reads them: rowCount is the full line height,
                // lineHeight the ascent, colCount the width of "..." reserved for truncation.
                titleTL.metrics = applet.getFontMetrics(titleTL.font);
                titleTL.rowCount = titleTL.metrics.getHeight();
                titleTL.lineHeight = titleTL.metrics.getAscent();
                titleTL.colCount = titleTL.metrics.stringWidth("...");

                // All label layouts are passed, but only the first has a title filled in here.
                if (this.applet.dynamicCellText) {
                    drawNodeTextFit(gRoot, graphics, labelLayouts, tmp, null, false, false, autoTextSize, null);
                } else {
                    drawNodeText(gRoot, graphics, labelLayouts, tmp, null, false, false, autoTextSize, null);
                }
            }
        }

        return null;
    }

    /**
     * @param node
     * @return alpha value for the node
     * Always 255 for a node which passes the alpha filters.
     * For others it is from 0-255 for a transparent node.
     */
    private int getCellAlpha(Node node) {
        // A cell that fails the alpha filters gets 30 unless the transparency parameter gives
        // another value.
        if (!passesFilters(node, alphaFilters)) {
            int alpha = 30;
            String alphaStr = applet.getParameter("tm.cell.transparency.alpha");
            if (alphaStr != null) {
                try {
                    // The parameter is parsed on every call and clamped to 0..255, so "300" gives
                    // 255 and "-5" gives 0; unparsable text falls back to 30.
                    alpha = Integer.parseInt((String) alphaStr);
                    if (alpha < 0) alpha = 0;
                    else if (alpha > 255) alpha = 255;
                } catch (Exception ex) {
                    alpha = 30;
                }
            }
            return alpha;
        } else {
            return 255;
        }
    }

    /**
     * Checks the node against every filter group; true if it passes all of
     * them (or there are no filters).
     * @param node
     * @param filters
     * @return
     */
    private boolean passesFilters(Node node, FilterData[][] filters) {
        // Groups combine with AND and filters within a group with OR: with groups [f1, f2] and
        // [f3], a node passes when (f1 or f2) and f3 hold.
        if (filters == null || filters.length == 0) {
            return true;
        }

        int ok;
        int j;
        // A null group is skipped, but a group with no filters leaves ok at 0 and fails the node.
        for (int i = 0; i < filters.length; i++) {
            if (filters[i] == null)
                continue;

            ok = 0;
            // note: ok = 1 --> FILTER IS TRUE
            for (j = 0; j < filters[i].length; j++) {
                // Each filter gets the node and the column indices stored with it.
                if (((FilterInterface) filters[i][j].message.filterObject).applyFilter(node,
                                                         filters[i][j].indices)) {
                    ok = 1;
                    break;
                }
            }
            // One group with no matching filter ends the test at once.
            if (ok != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns every queued cell and matching rule into a call-out; boxes and pointers are drawn
     * first and all text afterwards, so no later box covers earlier text.
     */
    private void placeLabels(FastVector nodeLabels) {
        int labelWidth = ((Integer) applet.settings.get(Statics.LABEL_WIDTH)).intValue();
        int labelHeight = ((Integer) applet.settings.get(Statics.LABEL_HEIGHT)).intValue();
        int labelMargin = ((Integer) applet.settings.get(Statics.LABEL_MARGIN)).intValue();
        Color labelBGColor = (Color) applet.settings.get(Statics.LABEL_BG_COLOR);
        Color labelFGColor = (Color) applet.settings.get(Statics.LABEL_FG_COLOR);
        // Only the font key part of pullFont's result is used; no title is passed.
        Font labelFont = (Font) applet.settings.get(Statics.pullFont((String) applet.settings.get(Statics.LABEL_FONT), null)[0]);
        // This local list shadows the field and is scratch space that findLabelRect refills with
        // nearby rectangles.
        FastVector labelRects = new FastVector(60, 60);
        FastVector labelText = new FastVector(60, 60);
        FastVector labelDraw = new FastVector(60, 60);
        Node node;
        String labelStr;
        Rectangle lRect;
        // Cells are visited last to first, and each rule that matches a cell gives it its own
        // label.
        for (int i = labeledNodes.size() - 1; i >= 0; i--) {
            node = (Node) labeledNodes.elementAt(i);
            for (int j = nodeLabels.size() - 1; j >= 0; j--) {
                LabelRule lr = (LabelRule) nodeLabels.elementAt(j);
                if (lr.filter.applyFilter(node, lr.indices)) {
                    labelStr = Statics.fillData(lr.template, applet, node, "--");
                    // Placement avoids the field's reserved rectangles, which include the boxes
                    // already placed.
                    lRect = findLabelRect(node, labelStr.toString(),
                            labelWidth, labelHeight,
                            labelMargin, this.labelRects,
                            labelRects);
                    // The new box joins the avoidance list so the next label steers around it.
                    this.labelRects.addElement(lRect);
                    labelDraw.addElement(lRect);
                    labelText.addElement(labelStr.toString());
                    drawLabelBox(lRect, node, labelBGColor);
                }
            }
        }
        // Text is drawn in reverse order of placement, from the collected strings and boxes.
        for (int j = labelText.size() - 1; j >= 0; j--) {
            drawWrappedText((String) labelText.elementAt(j),
                    (Rectangle) labelDraw.elementAt(j),
                    labelFGColor,
                    labelFont);
        }
    }

    /**
     * Finds a free spot for a label box near the cell centre: left of centre by default, else
     * right, kept inside the map vertically. If the spot overlaps existing boxes, it moves below
     * the overlap, or above it when below runs off the bottom, and falls back to the top edge.
     */
    private Rectangle findLabelRect(Node node,
                                    String labelText,
                                    int baseWidth, int height, int margin,
                                    FastVector rectPool,
                                    FastVector rectsInRange) {
        // default to the left of the node center, or the right if there is no room
        int width = baseWidth;
        // Integer centre of the cell.
        int middleX = node.bounds.x + ((int) (node.bounds.width / 2));
        int middleY = node.bounds.y + ((int) (node.bounds.height / 2));
        // With centre x 30, width 80 and margin 5, 30 - 85 is negative, so the box starts right of
        // centre at 35.
        int startX = middleX - (width + margin) < 0 ? middleX + margin
                                    : middleX - (width + margin);
        // A box running past the right edge is pulled back so its right side meets the edge.
        if (startX + width > size.width) {
            startX = size.width - width;
        }
        // Vertically centred on the cell.
        Rectangle liveRect =
                new Rectangle(startX, middleY - ((int) (height / 2)), width,
                height);
        // Clamped inside the map's height.
        if (liveRect.y < 0) {
            liveRect.y = 0;
        } else if (liveRect.y + height > size.height) {
            liveRect.y = size.height - height;
        }
        Rectangle overlapRect = null;
        // Scratch list, filled with the boxes whose horizontal span overlaps the candidate's; the
        // search below only checks these.
        rectsInRange.removeAllElements();
        Rectangle tmpRect;
        // Boxes that intersect the candidate are merged into one union rectangle to jump past.
        for (int i = rectPool.size() - 1; i >= 0; i--) {
            tmpRect = (Rectangle) rectPool.elementAt(i);
            // keep only the rectangles in the same horizontal range
            if (tmpRect.x + tmpRect.width < startX
                    || tmpRect.x > startX + width) {
                continue;
            } else {
                rectsInRange.addElement(tmpRect);
                if (tmpRect.intersects(liveRect)) {
                    if (overlapRect == null) {
                        overlapRect = new Rectangle(tmpRect);
                    } else {
                        overlapRect = overlapRect.union(tmpRect);
                    }
                }
            }
        }
        // No overlap: the first spot is used.
        if (overlapRect == null) {
            return liveRect;
        } else {
            // try below the overlap first, then above it
            int origSide = overlapRect.y - height - 2;
            boolean downSide = true;
            // First attempt: 2 pixels below the overlap.
            liveRect.y = overlapRect.y + overlapRect.height + 2;
            if (liveRect.y + height > size.height) {
                downSide = false;
                liveRect.y = origSide;
            }
            // Each step jumps past the current union of colliding boxes until a free spot is found
            // or y drops to 0.
            while (liveRect.y > 0) {
                overlapRect = null;
                for (int i = rectsInRange.size() - 1; i >= 0; i--) {
                    tmpRect = (Rectangle) rectsInRange.elementAt(i);
                    if (tmpRect.intersects(liveRect)) {
                        if (overlapRect == null) {
                            overlapRect = new Rectangle(tmpRect);
                        } else {
                            overlapRect = overlapRect.union(tmpRect);
                        }
                    }
                }
                if (overlapRect == null) { // available
                    return liveRect;
                } else {
                    // Downward search jumps below the union, upward search above it.
                    if (downSide) {
                        liveRect.y = overlapRect.y + overlapRect.height + 2;
                    } else {
                        liveRect.y = overlapRect.y - height - 2;
                    }
                    // A spot that runs past the bottom switches the search upward from the saved
                    // spot.
                    if (liveRect.y + height > size.height) {
                        downSide = false;
                        liveRect.y = origSide;
                    }
                }
            }
            // No free spot above 0: the box goes to the top edge even if it overlaps.
            liveRect.y = 0;
            return liveRect;
        }
    }

    /**
     * Fills a rounded box with 8-pixel corners and a triangular pointer whose tip is the cell
     * centre and whose base is the box's middle half on its vertical centre line; for a box
     * (35,40,80,20) the base runs from (75,45) to (75,55).
     */
    private void drawLabelBox(Rectangle lRect, Node node, Color boxCol) {
        graphics.setColor(boxCol);
        graphics.fillRoundRect(lRect.x, lRect.y, lRect.width, lRect.height, 8,
                8);
        // pointer from the node center to the box
        int[] x = new int[3];
        int[] y = new int[3];
        // Tip at the cell centre.
        x[0] = node.bounds.x + ((int) (node.bounds.width / 2));
        x[1] = lRect.x + ((int) (lRect.width / 2));
        x[2] = lRect.x + ((int) (lRect.width / 2));
        y[0] = node.bounds.y + ((int) (node.bounds.height / 2));
        // Base from a quarter to three quarters of the box height.
        y[1] = lRect.y + ((int) (lRect.height / 4));
        y[2] = lRect.y + ((int) (lRect.height * 3 / 4));
        graphics.fillPolygon(x, y, 3);
    }

    private void drawWrappedText(String label, Rectangle lRect,
                                 Color textCol, Font font) {
        // clip drawing to the label box
        Graphics cG = graphics.create(lRect.x, lRect.y, lRect.width, lRect.height);
        // cG is clipped and translated to the box, so the strings below use coordinates relative
        // to the box corner.
        cG.setFont(font);
        cG.setColor(textCol);
        // Greedy word wrap inside the box with a 2-pixel inset; each word is appended after a
        // space, so every line begins with one.
        String[] words = Statics.parseStrings(label, " ");
        FontMetrics fM = cG.getFontMetrics();
        // wordLength is the width of one space, counted per word.
        int wordLength = fM.stringWidth(" ");
        int currentWidth = 0;
        StringBuffer sB = new StringBuffer();
        // The first baseline sits at the ascent plus the inset.
        int userOffset = 2;
        int vMod = fM.getAscent() + userOffset;
        int i;
        // A word that would reach the usable width closes the current line; a line's first word is
        // taken whatever its width.
        for (i = 0; i < words.length; i++) {
            if (currentWidth + fM.stringWidth(words[i]) + wordLength
                                >= lRect.width - (2 * userOffset)
                    && currentWidth != 0) {
                // Steps back so the same word starts the next line.
                i--;
                // If another line would not fit, "..." marks the text as cut.
                if (vMod + fM.getHeight() > lRect.height - (userOffset * 2)) {
                    sB.append("...");
                }
                cG.drawString(sB.toString(), userOffset, vMod);
                vMod += fM.getHeight();
                // With box height 20, ascent 10 and line height 13, vMod goes from 12 to 25, which
                // exceeds 15, so a 20-pixel box shows a single line.
                if (vMod > lRect.height - (userOffset * 2) - 1) {
                    break;
                }
                sB = new StringBuffer();
                currentWidth = 0;
            } else {
                // The word fits: appended with a leading space.
                sB.append(' ');
                sB.append(words[i]);
                currentWidth += fM.stringWidth(words[i]) + wordLength;
            }
        }
        // The last partial line is drawn only when every word was consumed; after an early break
        // the text ends with the ellipsis line.
        if (i == words.length) {
            cG.drawString(sB.toString(), userOffset, vMod);
        }
    }

    /**
     * Registers a hit area for a group: the given text rectangle for groups styled by styleGroup
     * (depth2 1), otherwise the group's whole tab strip starting one pixel below its top.
     */
    private void addHitRect(SpatialGrid grid,
                            GroupNode gRoot,
                            int tabOffsetX,
                            int tabOffsetY,
                            int textWidth,
                            int textHeight) {
        // For depth2 1 the rectangle passed in is used as is, including the zero-sized one
        // drawNodeText registers before laying out text.
        if (gRoot.depth2 == 1) {
            grid.insert(
                    new Rectangle(tabOffsetX, tabOffsetY, textWidth, textHeight),
                    gRoot);
        } else {
            // the whole tab of the group
            grid.insert(new Rectangle(
                    gRoot.bounds.x,
                    gRoot.bounds.y + 1,
                    gRoot.bounds.width,
                    gRoot.tabHeight), gRoot);
        }
    }

    /**
     * Lays out the text units of a node into lines, wrapping by words and
     * truncating with "..." where there is no room, then draws them.
     */
    public void drawNodeText(Node gRoot, Graphics graphics, FastVector textUnits,
                       float[] workSpace, Color lineColor, boolean isTabbed,
                       boolean hitDetect, boolean breakLines, SpatialGrid hitGrid) {

        // Lines are laid out into each TextLayout's shortLabels and shortLabelWidths, with spacing
        // holding the number of lines; -1 marks an empty unit kept as a blank row and 0 a unit not
        // laid out, where drawing stops.
        if (textUnits.size() == 0) {
            return;
        }

        // Plain cell text: neither a tab title nor hit detection.
        boolean noTabs = !isTabbed && !hitDetect;

        // In hit mode the group registers its area before any text is measured.
        if (hitDetect && hitGrid != null) {
            addHitRect(hitGrid, (GroupNode) gRoot, 0, 0, 0, 0);
        }

        // space available for the text in this node
        int hOff = (int) gRoot.bounds.height;
        // Default budget: full height and width minus 7.
        int wOff = (int) gRoot.bounds.width - 7;
        if (noTabs) {
            // With breakLines the budget grows with cell size. Height 125 gives ratio 0.5, so 87 +
            // 9 = 96 rows of pixels; width 100 gives ratio 0.33, so 65 + 6 = 71 pixels.
            if (breakLines) {
                hOff = (int) (0.7 * gRoot.bounds.height);
                double ratio = (gRoot.bounds.height - 100.0) / 50.0;
                if (ratio > 0) {
                    hOff += ((int) ((ratio > 1.0) ? 0.15 * gRoot.bounds.height
                            : 0.15 * ratio * gRoot.bounds.height));
                }
                wOff = (int) (0.65 * gRoot.bounds.width);
                ratio = (gRoot.bounds.width - 75.0) / 75.0;
                if (ratio > 0) {
                    wOff += ((int) ((ratio > 1.0) ? 0.2 * gRoot.bounds.width
                            : 0.2 * ratio * gRoot.bounds.width));
                }
            } else {
                // Without breakLines, fixed margins of 9 horizontally and 12 vertically.
                wOff = gRoot.bounds.width - 9;
                hOff = gRoot.bounds.height - 12;
            }
        }

        // hPush is the index of the next word of the current unit; hOffTotal is the height used so
        // far.
        int hPush = 0;
        int hOffTotal = 0;
        int width = 0;
        int textOffsetX, textOffsetY, textLineWidth;

        int i = 0;
        int j;
        String rightText = null;
        String leftText = null;
        String fullText = null;
        TextLayout tL = null;
        FastVector nodeName = null;
        boolean firstError = false;
        boolean secondError = false;
        int maxWidthLength = 0;
        // Each iteration produces one line; a unit may take several lines before i moves on.
        while (i < textUnits.size()) {
            // A new unit starts with its line count cleared.
            if (nodeName == null) {
                // init new label
                tL = (TextLayout) textUnits.elementAt(i);
                hPush = 0;
                tL.spacing = 0;
            }
            // Stop when the next row would exceed the height budget; in hit mode only the first
            // line of the first unit is laid out.
            if (hOffTotal + tL.rowCount > hOff
                    || (hitDetect && (i > 0 || tL.spacing > 0))) {
                break; // end loop
            }
            // The row is counted before its text is known, so a row that ends up dropped still
            // uses space.
            hOffTotal += tL.rowCount;
            if (nodeName == null) {
                // The template is filled from the node's data and split into words.
                fullText = Statics.fillData(tL.title, applet, gRoot, "--");
                nodeName =
                        DataParser.splitWords(fullText, false);

                if (nodeName.size() == 0) {
                    // empty unit: skip it, leaving an empty row
                    nodeName = null;
                    // Marking -1 makes the drawing loop leave a blank row for this unit, and
                    // firstError keeps the next line from adding a blank row of its own.
                    tL.spacing = -1;
                    i++;
                    firstError = true;
                    continue;
                }
            }

            // leftText carries the part cut from the previous line, or else starts with the unit's
            // next word.
            if (leftText == null) {
                leftText = (String) nodeName.elementAt(hPush++);
            }
            // Width of the line so far, measured with this unit's font.
            width = tL.metrics.stringWidth(leftText);

            // Word path: the first word fits with room left for "...", or it is the unit's last
            // word and fits exactly; otherwise the text is split by characters below.
            if (!hitDetect &&
                (width <= wOff - tL.colCount
                    || (hPush == nodeName.size() && width <= wOff))) {
                // fill the line with as many further words as fit
                while (hPush < nodeName.size()) {
                    // xPos is added per word as the gap between words.
                    rightText = (String) nodeName.elementAt(hPush++);
                    textLineWidth = tL.metrics.stringWidth(rightText)
                                    + tL.xPos;
                    // If the word fits, it is appended. If not, it moves to a new line when
                    // spacing has not reached defaultFontSize, another row fits, and the line has
                    // 7 characters or 10 pixels to spare beyond the ellipsis; otherwise the line
                    // is cut.
                    if (width + textLineWidth < wOff) {
                        leftText += ' ';
                        leftText += rightText;
                        width += textLineWidth;
                    } else {
                        // the word moves to the next line if there is room for one
                        if ((tL.spacing != tL.defaultFontSize)
                                && (hOffTotal + tL.rowCount <= hOff)
                                && !hitDetect
                                && (leftText.length() >= 7
                                || wOff - width - tL.colCount - 10 >= 0)) {
                            break;
                        }
                        // Cut with "...": the remaining words of the unit are dropped.
                        leftText += "...";
                        width += tL.colCount;
                        rightText = null;
                        break;
                    }
                    rightText = null;
                }
            } else {
                // break the label up by characters or truncate it
                if (hitDetect) {
                    // Hit mode always measures the full text.
                    leftText = fullText;
                }
                // Character path: count how many characters fit after reserving colCount, the
                // ellipsis width.
                int maxlen = leftText.length();

                textOffsetX = tL.colCount;

                // When the hyphen is visible, its width (yPos) is reserved while counting and
                // given back afterwards.
                if (tL.visible) {
                    wOff -= tL.yPos;
                }

                // Adds character widths until the text ends or the width budget is reached.
                int charCount = 0;
                int charWidth = 0;
                while (charCount < maxlen
                        && textOffsetX < wOff) {
                    charWidth = tL.metrics.stringWidth(leftText.substring(
                            charCount, charCount + 1));
                    textOffsetX += charWidth;
                    charCount++;
                }
                // The last counted character crossed the limit and is not kept.
                if (textOffsetX >= wOff) {
                    // we're over
                    charCount--;
                }

                // Width without that last character.
                width = textOffsetX - charWidth; // subtract last char that exceeded limit
                if (tL.visible) {
                    wOff += tL.yPos;
                }

                // not even three characters of the first line fit: draw nothing
                if (i == 0 && charCount != maxlen
                        && (tL.spacing == 0)
                        && noTabs
                        && charCount < 3) {
                    return;
                }

                // Wraps the remainder to a new line under the same conditions as the word path,
                // adding a hyphen when visible; otherwise the line is cut with "...".
                if ((tL.spacing != tL.defaultFontSize)
                        && (hOffTotal + tL.rowCount <= hOff) && !hitDetect
                        && (charCount >= 7 || wOff - width - tL.colCount - 10 >= 0)) {

                    // continue the rest on the next line
                    rightText =
                                    (charCount >= maxlen) ? null : leftText
                        .substring(charCount);
                    // Kept part, with the rest in rightText for the next line.
                    leftText = leftText.substring(0, charCount);
                    if (tL.visible) {
                        leftText += '-';
                        width += tL.yPos;
                    }
                } else {
                    // last line has no more room
                    if (charCount < 1) {
                        // Nothing fits: the same text is retried, but hOffTotal has already grown
                        // by a row, so the height check ends the loop.
                        rightText = null;
                        continue;
                    }
                    if (charCount < maxlen) {
                        leftText = leftText.substring(0, charCount) + "...";
                    }
                    rightText = null;
                }

            }
            // LINE ADVANCING CODE

            if (breakLines && !firstError) {
                // With breakLines, a blank row goes in before a second or later unit that wraps or
                // follows a wrapped unit; it costs a row, and if no row is then left for the
                // continuation the line is cut.
                if (i > 0 && tL.spacing == 0 && (rightText != null || secondError)) {
                    // insert an empty row before a unit that wraps
                    tL.shortLabels[0] = "";
                    // The blank row takes slot 0 and the real line goes into the next slot.
                    tL.shortLabelWidths[0] = 0;
                    tL.spacing++;
                    hOffTotal += tL.rowCount;
                    // No room left after the blank row: the continuation is dropped and "..."
                    // added.
                    if (hOffTotal + tL.rowCount > hOff && rightText != null) {
                        leftText += "...";
                        width += tL.colCount;
                        rightText = null;
                    }
                }
            }
            // END LINE ADVANCING CODE

            firstError = false;

            // Stores the line, counts it, and tracks the widest line for centring.
            tL.shortLabels[tL.spacing] = leftText;
            tL.shortLabelWidths[tL.spacing] = width;
            tL.spacing++;
            if (width > maxWidthLength) {
                maxWidthLength = width;
            }

            // advance to the next unit or continue the rest of this one
            if (rightText == null) {
                // Unit finished: the next iteration starts the next unit.
                nodeName = null;
                leftText = null;
                if (tL.spacing == 1) {
                    secondError = false;
                }
                i++;
            }
            else {
                // Continuation pending: the next iteration lays out the rest of this unit.
                secondError = true;
                leftText = rightText;
                rightText = null;
            }
        }

        // color the text dynamically
        Color textColor;
        // Text colour depends on the cell colour's lightness and hue; for example (40, 40, 120)
        // gives lightness 0.31, so the parent's label colour is used.
        RGBToHSL(gRoot.color.getRed(), gRoot.color.getGreen(), gRoot.color.getBlue(),
                workSpace);

        // workspace: [0]=hue [1]=saturation [2]=luminance
        // bright text is used on dark node colors
        boolean bulk = (workSpace[2] < 0.40);
        // Blue-range hues count as dark up to lightness 0.70.
        if (!bulk && workSpace[2] < 0.70 && workSpace[0] > 0.57
                && workSpace[0] < 0.785) {
            bulk = true;
        }

        if (!bulk) {
            // Greyish colours (saturation 0.2 from RGBToHSL) count as dark below lightness 0.55.
            if ((workSpace[1] < 0.30 && workSpace[2] < 0.55)) {
                bulk = true;
            }
        }

        if (lineColor == null) {
            // Requires a parent group, whose label and highlight colours are used.
            textColor = ((bulk) ? gRoot.parentGroup.labelColor : gRoot.parentGroup.highlightColor);
        } else {
            // use the line color or its inverse, depending on its luminance
            RGBToHSL(lineColor.getRed(), lineColor.getGreen(),
                    lineColor.getBlue(), workSpace);
            if (workSpace[2] < 0.40) {
                // Bitwise NOT of the RGB value gives the inverse colour, which new Color(int)
                // makes opaque; a dark line colour is inverted on dark cells and a light one on
                // light cells.
                textColor = ((bulk) ? new Color(~lineColor.getRGB()) : lineColor);
            } else {
                textColor = ((bulk) ? lineColor : new Color(~lineColor.getRGB()));
            }
        }

        // In tabbed mode the shadow passes use the group's border colour.
        if (isTabbed) {
            // shadow color
            graphics.setColor(((GroupNode) gRoot).borderColor);
        }

        // left margin
        if (hitDetect) {
            // Hit mode: 7 pixels in from the left, at the group's top.
            textOffsetX = gRoot.bounds.x + 7;
            textOffsetY = gRoot.bounds.y;
        } else if (noTabs && !breakLines) {
            // Plain text: fixed inset at the top-left.
            textOffsetX = gRoot.bounds.x + 5;
            textOffsetY = gRoot.bounds.y + 7;
        } else {
            // Otherwise centred horizontally on the widest line and vertically on the total height
            // used.
            textOffsetX = gRoot.bounds.x + ((int) ((gRoot.bounds.width - maxWidthLength) / 2));
            textOffsetY = gRoot.bounds.y
                          + ((int) (gRoot.bounds.height / 2))
                          - ((int) (hOffTotal / 2));
        }

        // Tabbed titles get groupType shadow passes; with groupType 2, passes 2 and 1 draw offset
        // shadows and pass 0 draws the text.
        int xShift = (isTabbed) ? ((GroupNode) gRoot).groupType : 0;

        // shadow passes first, the text itself last
        for (int y = xShift; y >= 0; y--) {
            // The text colour is set only for the last pass.
            if (y == 0)
                graphics.setColor(textColor);
            // Each pass starts at the top again.
            int lineY = textOffsetY;

            // Walks the units in order, using the lines stored above.
            for (i = 0; i < textUnits.size(); i++) {
                tL = (TextLayout) textUnits.elementAt(i);

                // skip an empty unit, stop at the first unit not laid out
                if (tL.spacing == -1) {
                    // An empty unit leaves a blank row; its loop below draws nothing because
                    // spacing is -1.
                    lineY += tL.rowCount;
                } else if (tL.spacing == 0) {
                    // A unit never laid out ends drawing, since later units were not reached
                    // either.
                    break;
                }

                // draw multiple lines
                for (j = 0; j < tL.spacing; j++) {
                    // drawString takes the baseline, so the ascent is added to the line top.
                    int baseline = lineY + tL.lineHeight;
                    graphics.setFont(tL.font);

                    // Shadow passes draw each line twice, one pixel apart horizontally.
                    if (y > 0) {
                        // the shadow
                        graphics.drawString(tL.shortLabels[j], textOffsetX + y - 1,
                                baseline + y);
                    } else if (isTabbed && hitGrid != null) {
                        // In the text pass each drawn line registers its own hit rectangle.
                        addHitRect(hitGrid, (GroupNode) gRoot, textOffsetX, baseline
                                    - tL.lineHeight, tL.shortLabelWidths[j],
                        tL.rowCount);
                    }

                    // Draws the line at the pass offset; in the text pass the offset is 0.
                    graphics.drawString(tL.shortLabels[j], textOffsetX + y, baseline
                                                     + y);
                    // Next line top: baseline plus descent and leading, which is the old top plus
                    // rowCount.
                    lineY = baseline + (tL.rowCount - tL.lineHeight);
                }
            }
        }

    }

    /**
     * Draws the node text with a font size fitted to the node, wrapping by
     * words or, in "chars" mode, by characters.
     */
    public void drawNodeTextFit(Node gRoot, Graphics graphics, FastVector textUnits,
                           float[] workSpace, Color lineColor, boolean isTabbed,
                           boolean hitDetect, boolean autoFitFont, SpatialGrid hitGrid) {

        // The layout is stored in the last unit's TextLayout (longLabels, longLabelWidths,
        // spacing), and drawing reads from it at the end.
        if (textUnits.size() == 0) {
            return;
        }

        // Plain cell text: neither a tab title nor hit detection.
        boolean noTabs = !isTabbed && !hitDetect;

        // space available in chars mode
        int limitedHeight = gRoot.bounds.height - 5;
        // Space limits used by the character mode.
        int limitedWidth = gRoot.bounds.width - 9;

        TextLayout textLayout = null;
        int spacingResult = 0;
        // Font size starts at 1 and grows each round until the text stops fitting, then steps back
        // one size.
        int font_size = 1;
        int errorFlag = 0;
        boolean sizeExceeded = false;
        // chars mode draws one more line than the spacing count
        int extraLine = 0;
        // Every unit's template is joined into one string with no separator, and newlines become
        // spaces.
        String fullTitle = "";

        // Any text mode other than "chars" wraps at word boundaries.
        if (!applet.textMode.equalsIgnoreCase("chars")) {
            // break the text up by words
            int hOffTotal = gRoot.bounds.height - 14;
            // Word mode reserves 14 pixels of height and 10 of width.
            int wOffTotal = gRoot.bounds.width - 10;
            int line = 0;
            int k = 0;

            // all units are joined into one title
            while (k < textUnits.size()) {
                // The last unit's TextLayout is left in textLayout and takes the layout.
                textLayout = (TextLayout) textUnits.elementAt(k);
                fullTitle = (fullTitle + Statics.fillData(textLayout.title, applet, gRoot, "--")).replace('\n', ' ');
                k++;
            }
            // nodeTitle becomes the widest line measured so far.
            String nodeTitle = fullTitle;
            // the last unit is used for layout

            textLayout.spacing = 0;
            String[] multiLabels = new String[50];
            // Clears 50 line slots; every loop below stops at 50.
            for (int i = 0; i < 50; i++) {
                textLayout.longLabels[i] = "";
            }

            // grow the font until the text no longer fits
            while (errorFlag == 0) {
                // "b", "i" and "bi" force bold, italic or both; any other non-null value leaves
                // textLayout.font as it is.
                if (applet.fontStyle != null) {
                    if (applet.fontStyle.equalsIgnoreCase("b")) {
                        textLayout.font = new Font(textLayout.font.getName(), Font.BOLD,
                                font_size);
                    } else if (applet.fontStyle.equalsIgnoreCase("i")) {
                        textLayout.font = new Font(textLayout.font.getName(), Font.ITALIC,
                                font_size);
                    } else if (applet.fontStyle.equalsIgnoreCase("bi")) {
                        textLayout.font = new Font(textLayout.font.getName(), Font.BOLD + Font.ITALIC,
                                font_size);
                    }

                } else {
                    // Without a forced style, the current style is kept at the new size.
                    textLayout.font = new Font(textLayout.font.getName(), textLayout.font.getStyle(),
                                font_size);
                }

                // rowCount is the full line height and lineHeight the ascent.
                textLayout.metrics = applet.getFontMetrics(textLayout.font);
                textLayout.rowCount = textLayout.metrics.getHeight();
                textLayout.lineHeight = textLayout.metrics.getAscent();
                int stringWidth = textLayout.metrics.stringWidth(nodeTitle);
                // Height used: one ascent while spacing is 0, else ascent times lines.
                spacingResult =
                        ((textLayout.spacing == 0) ? textLayout.lineHeight : textLayout.lineHeight * textLayout.spacing);
                // Height still left after the lines already used.
                int heightLeft = hOffTotal - spacingResult;

                if (font_size == 1) {
                    textLayout.longLabels[0] = nodeTitle;

                    // a single word takes exactly one row
                    if (nodeTitle.indexOf(" ") == -1) {
                        textLayout.spacing = 1;
                    }
                }

                // Too wide with room for another row: words move down a line; a line with no space
                // to split at ends the growth.
                if (stringWidth >= wOffTotal && heightLeft > textLayout.rowCount && errorFlag == 0) {
                    if (textLayout.longLabels[line].lastIndexOf(" ") == -1) {
                        // no word left to move down
                        errorFlag = 1;
                    }

                    while (stringWidth >= wOffTotal && textLayout.longLabels[line].lastIndexOf(" ") != -1) {
                        // move the last word of the widest line to the next line
                        textLayout.longLabels[line + 1] =
                                textLayout.longLabels[line].substring(textLayout.longLabels[line].lastIndexOf(" ") +
                                1) + " " + textLayout.longLabels[line + 1];
                        // The moved word is cut from the line it left.
                        textLayout.longLabels[line] =
                                textLayout.longLabels[line].substring(0,
                                        textLayout.longLabels[line].lastIndexOf(" "));

                        // stringWidth is reset so the scan below finds the new widest line.
                        stringWidth = 0;

                        // Spacing rises when the split line was the last one in use.
                        if (line > textLayout.spacing - 2) {
                            textLayout.spacing = line + 2;
                            spacingResult = textLayout.lineHeight * textLayout.spacing;
                        }

                        // find the widest line
                        for (int i = 0; i < textLayout.spacing; i++) {
                            // Each line is measured; the widest becomes nodeTitle and line, which
                            // the loop splits next.
                            if (i >= 50) {
                                break;
                            }
                            textLayout.longLabelWidths[i] =
                                    textLayout.metrics.stringWidth(textLayout.longLabels[i]);
                            if (textLayout.longLabelWidths[i] > stringWidth) {
                                nodeTitle = textLayout.longLabels[i];
                                stringWidth = textLayout.metrics.stringWidth(nodeTitle);
                                line = i;
                            }
                        }

                    }

                } else if (spacingResult >= hOffTotal ||
                                 stringWidth > wOffTotal) {
                    // Too tall, or too wide with no room for another row: the growth ends.
                    errorFlag = 1;

                }

                // Shrinks one size at a time until the widest line and the total height fit.
                if (errorFlag != 0) {
                    // shrink the font until the text fits again
                    while (stringWidth > wOffTotal || spacingResult > hOffTotal) {
                        // After each shrink, metrics, used height and the widest line's width are
                        // measured again.
                        if (font_size != 1) {
                            font_size--;
                            textLayout.font = new Font(textLayout.font.getName(),
                                                textLayout.font.getStyle(),
                                                font_size);
                            textLayout.metrics = applet.getFontMetrics(textLayout.font);
                            textLayout.lineHeight =
                                    textLayout.metrics.getAscent();
                            textLayout.rowCount =
                                    textLayout.metrics.getHeight();
                            spacingResult = textLayout.lineHeight * textLayout.spacing;
                            stringWidth =
                                    textLayout.metrics.stringWidth(textLayout.longLabels[line]);
                            continue;
                        }
                        // nothing fits even at size 1: clear all
                        for (int i = 0; i < textLayout.spacing; i++) {
                            // Nothing fits even at size 1: the lines are cleared so nothing shows.
                            textLayout.longLabels[i] = "";
                        }
                        break;
                    }
                }
                // try again
                font_size++;
            }
        }
        // char mode
        else {
            // Character mode wraps anywhere and draws spacing + 1 rows.
            int k = 0;

            while (k < textUnits.size()) {
                textLayout = (TextLayout) textUnits.elementAt(k);
                // Units are joined as in word mode.
                fullTitle = (fullTitle + Statics.fillData(textLayout.title, applet, gRoot, "--")).replace('\n', ' ');
                k++;
            }
            String nodeTitle = fullTitle;

            textLayout.spacing = 0;
            // The extra row drawn below accounts for the row count being spacing + 1.
            extraLine = 1;

            // Grows the font as in word mode, splitting rows by character count.
            while (errorFlag == 0) {

                if (applet.fontStyle != null) {
                    if (applet.fontStyle.equalsIgnoreCase("b")) {
                        textLayout.font = new Font(textLayout.font.getName(), Font.BOLD,
                                font_size);
                    } else if (applet.fontStyle.equalsIgnoreCase("i")) {
                        textLayout.font = new Font(textLayout.font.getName(), Font.ITALIC,
                                font_size);
                    } else if (applet.fontStyle.equalsIgnoreCase("bi")) {
                        textLayout.font = new Font(textLayout.font.getName(), Font.BOLD + Font.ITALIC,
                                font_size);
                    }

                } else {
                    textLayout.font = new Font(textLayout.font.getName(), textLayout.font.getStyle(),
                                font_size);
                }

                // Metrics for this round's size.
                textLayout.metrics = applet.getFontMetrics(textLayout.font);

                int stringWidth = textLayout.metrics.stringWidth(nodeTitle);
                textLayout.rowCount = textLayout.metrics.getHeight();

                // used height (at least one row)
                if (textLayout.spacing == 0) {
                    // At least one row is counted.
                    spacingResult = textLayout.rowCount;
                }
                int heightLeft = limitedHeight - spacingResult;

                // add rows and split the title evenly until it fits the width
                while (stringWidth >= limitedWidth && heightLeft >= textLayout.rowCount) {
                    // Too wide with room left: one more row, with the title cut into spacing + 1
                    // roughly equal chunks.
                    textLayout.spacing++;

                    // Height of all rows at this size.
                    spacingResult = textLayout.rowCount * (textLayout.spacing + 1);
                    heightLeft = limitedHeight - spacingResult;

                    // split is the title length, and mainIndex the end of the current chunk.
                    int split = fullTitle.length();
                    int lastIndex = 0;
                    int mainIndex;
                    // Chunk length is the ceiling of length / rows; 11 characters on 2 rows give
                    // chunks of 6.
                    if (split % (textLayout.spacing + 1) > 0) {
                        mainIndex = split / (textLayout.spacing + 1) + 1;
                    } else {
                        mainIndex = split / (textLayout.spacing + 1);
                    }
                    // End indexes are kept below the title length.
                    if (mainIndex >= split) {
                        mainIndex = split - 1;
                    }

                    // Fills each row with its chunk and records its width.
                    for (int i = 0; i <= textLayout.spacing; i++) {
                        if (i >= 50) {
                            break;
                        }
                        textLayout.longLabels[i] = fullTitle.substring(lastIndex, mainIndex);
                        textLayout.longLabelWidths[i] =
                                textLayout.metrics.stringWidth(textLayout.longLabels[i]);
                        lastIndex = mainIndex;
                        // The last row's end is set to the title length before clamping.
                        if (i == textLayout.spacing - 1) {
                            mainIndex = split;
                        } else {
                            mainIndex += (split / (textLayout.spacing + 1)) + 1;
                        }

                        if (mainIndex >= split) {
                            mainIndex = split - 1;
                        }
                    }

                    // the widest row decides
                    stringWidth = 0;
                    // The widest chunk becomes nodeTitle for the next width check.
                    for (int i = 0; i <= textLayout.spacing; i++) {
                        if (i >= 50) {
                            break;
                        }
                        if (textLayout.longLabelWidths[i] > stringWidth) {
                            nodeTitle = textLayout.longLabels[i];
                            stringWidth = textLayout.metrics.stringWidth(nodeTitle);
                        }
                    }
                }

                // Still too wide with less than a row of height left: this size is too big; with a
                // single row the whole title is stored there.
                if (stringWidth >= limitedWidth && heightLeft < textLayout.rowCount && heightLeft > 0) {
                    if (textLayout.spacing == 0) {
                        textLayout.longLabels[0] = nodeTitle;
                        textLayout.longLabelWidths[0] =
                                textLayout.metrics.stringWidth(nodeTitle);
                    }
                    sizeExceeded = true;
                }

                // The rows alone fill the height.
                if (spacingResult >= limitedHeight) {
                    sizeExceeded = true;
                }

                // One step back to the last size that fitted, and the loop ends after this round.
                if (sizeExceeded) {
                    // go back to the last size that fitted
                    errorFlag = 1;
                    // Size 1 is never stepped below.
                    if (font_size != 1) {
                        font_size--;
                    }
                }

                // The font is rebuilt at the final size with the current style, and metrics
                // refreshed.
                textLayout.font = new Font(textLayout.font.getName(), textLayout.font.getStyle(),
                        font_size);
                textLayout.metrics = applet.getFontMetrics(textLayout.font);
                textLayout.lineHeight = textLayout.metrics.getAscent();
                textLayout.rowCount = textLayout.metrics.getHeight();

                // Height of all rows, kept for the checks above.
                spacingResult = textLayout.rowCount * (textLayout.spacing + 1);

                // At the final size the rows are split again: each row grows from the even split
                // point one character at a time while its width plus the width of "--" stays below
                // limitedWidth, stepping back one character once it reaches the limit.
                if (errorFlag != 0) {
                    // re-split the rows so that none is wider than the node
                    int split = fullTitle.length();
                    int j = 0;
                    int dij = 0;
                    // Width of "--" is kept as a margin in each row.
                    int dashWidth = textLayout.metrics.stringWidth("--");

                    // First split point: an even share of the title.
                    int mainIndex = split / (textLayout.spacing + 1);

                    // j records where the previous row ended and dij where this row starts.
                    for (int i = 0; i <= textLayout.spacing; i++) {
                        if (i >= 50) {
                            break;
                        }
                        if (j != 0) {
                            dij = j;
                        }
                        // Extends the row until the width check fails.
                        for (int index = mainIndex; index <= split; index++) {

                            // Room left: take the text up to index and measure it.
                            if (textLayout.longLabelWidths[i] + dashWidth < limitedWidth) {
                                textLayout.longLabels[i] =
                                        fullTitle.substring(dij, index);

                                textLayout.longLabelWidths[i] =
                                        textLayout.metrics.stringWidth(textLayout.longLabels[i]);

                                j = index;
                                // The row reached the limit: one character is dropped.
                                if (textLayout.longLabelWidths[i] >= limitedWidth) {

                                    textLayout.longLabels[i] =
                                            fullTitle.substring(dij, index - 1);

                                    textLayout.longLabelWidths[i] =
                                            textLayout.metrics.stringWidth(textLayout.longLabels[i]);
                                    j = index - 1;
                                }

                            } else if (dij == j) {
                                textLayout.longLabels[i] =
                                        fullTitle.substring(dij, mainIndex);
                                textLayout.longLabelWidths[i] =
                                        textLayout.metrics.stringWidth(textLayout.longLabels[i]);

                                j = mainIndex;
                                index = split + 1;
                            }
                        }

                        // When no row has ended yet, the next split is the old end plus one share.
                        if (j == 0) {
                            dij = mainIndex;
                            if (i == textLayout.spacing - 1) {
                                mainIndex = split;
                            } else if (mainIndex + (split / (textLayout.spacing + 1)) + 1
                                    >
                                    split) {
                                mainIndex = split;
                            } else {
                                mainIndex += (split / (textLayout.spacing + 1));
                            }
                        } else {

                            // Otherwise the next row starts after j, one share long or to the end.
                            dij = j + 1;
                            if (i == textLayout.spacing - 1) {
                                mainIndex = split;
                            } else if (dij + (split / (textLayout.spacing + 1)) > split) {
                                mainIndex = split;
                            } else {
                                mainIndex = dij + (split / (textLayout.spacing + 1));
                            }
                        }
                    }
                }

                // Next, larger size; the loop ends once errorFlag is set.
                font_size++;

            }

        }

        Color textColor;
        // A fixed font colour string is decoded as a decimal, hex or octal RGB value.
        if (this.applet.fontColor != null) {
            textColor = Color.decode(this.applet.fontColor);
        } else {

            // color the text dynamically
            RGBToHSL(gRoot.color.getRed(), gRoot.color.getGreen(), gRoot.color.getBlue(),
                    workSpace);

            // workspace: [0]=hue [1]=saturation [2]=luminance
            boolean bulk = (workSpace[2] < 0.40);
            // Blue-range hues count as dark up to lightness 0.70.
            if (!bulk && workSpace[2] < 0.70 && workSpace[0] > 0.57
                        && workSpace[0] < 0.785) {
                bulk = true;
            }

            if (!bulk) {
                if ((workSpace[1] < 0.30 && workSpace[2] < 0.55)) {
                    bulk = true;
                }
            }
            // Requires a parent group, whose label and highlight colours are used.
            if (lineColor == null) {
                textColor = ((bulk) ? gRoot.parentGroup.labelColor : gRoot.parentGroup.highlightColor);
            } else {
                // use the line color or its inverse, depending on its luminance
                RGBToHSL(lineColor.getRed(), lineColor.getGreen(),
                        lineColor.getBlue(), workSpace);
                if (workSpace[2] < 0.40) {
                    textColor = ((bulk) ? new Color(~lineColor.getRGB()) : lineColor);
                } else {
                    textColor = ((bulk) ? lineColor : new Color(~lineColor.getRGB()));
                }
            }
        }


        // In tabbed mode the border colour is set first, then replaced by the text colour at pass
        // 0.
        if (isTabbed) {
            graphics.setColor(((GroupNode) gRoot).borderColor);
        }

        // Text starts at a fixed inset from the node's top-left corner.
        int drawOffsetX = gRoot.bounds.x + 5;
        int drawStartY = gRoot.bounds.y + 7;

        // The loop runs only once, with i = 0, so only the text pass draws.
        for (int i = 0; i >= 0; i--) {
            if (i == 0)
                graphics.setColor(textColor);
            int drawOffsetY = drawStartY;

            // Word mode draws spacing rows, character mode spacing + 1, with at most 50.
            for (int m = 0; m < textLayout.spacing + extraLine; m++) {
                if (m >= 50) {
                    break;
                }

                // Baselines are one ascent apart.
                drawOffsetY += textLayout.lineHeight;
                graphics.setFont(textLayout.font);

                if (i > 0) {
                    // the shadow
                    graphics.drawString(textLayout.longLabels[m], drawOffsetX + i -
                                1,
                                        drawOffsetY + i);
                } else if (isTabbed && hitGrid != null) {
                    // Every row registers a hit rectangle as wide as the first row.
                    addHitRect(hitGrid, (GroupNode) gRoot, drawOffsetX,
                                    drawOffsetY - textLayout.lineHeight,
                                    textLayout.longLabelWidths[0],
                        textLayout.rowCount);
                }

                // Draws the row at the fixed left inset.
                graphics.drawString(textLayout.longLabels[m], drawOffsetX + i,
                                    drawOffsetY + i);

            }
        }
    }

    /**
     * Lays out the given group and its subgroups into the rectangle.
     * Returns false if not all cells fit on screen.
     */
    public boolean squarify(GroupNode g,
                            int displayDepth,
                            int labelDepth,
                            int defaultFillStyle, Rectangle included,
                            boolean rightSideLabels) {
        // Cleared here and set by fixNodeBounds during this layout.
        overflow = false;

        // Width-to-height ratio of the target rectangle.
        double aspectRatio = included.width * 1.0 / (included.height * 1.0);
        currentGroup = g;
        // The given Rectangle object is stored, so the changes below also move the caller's
        // rectangle.
        currentGroup.bounds = included;
        // Assignment inside the condition: showTab becomes true when labels are on the right and
        // labelDepth is positive; the group is then inset by its margin if it has range
        // parameters.
        if (currentGroup.showTab = (rightSideLabels && labelDepth > 0)
                && currentGroup.rangeParams != null) {
            int resized = (int) (aspectRatio * currentGroup.bounds.height);
            currentGroup.bounds.x += (((int) (currentGroup.bounds.width - resized)) / 2);
            currentGroup.bounds.width = resized;

            // With margin 3 an 800x600 area at the origin becomes (3, 3, 794, 594).
            currentGroup.bounds.x += currentGroup.margin;
            currentGroup.bounds.y += currentGroup.margin;
            currentGroup.bounds.width -= (currentGroup.margin * 2);
            currentGroup.bounds.height -= (currentGroup.margin * 2);
        }
        // Cells go below the tab strip for non-auto groups that show one.
        Rectangle useableArea = new Rectangle(currentGroup.bounds);
        if (!currentGroup.isAutoGroup()) {
            if (currentGroup.showTab) {
                useableArea.height -= currentGroup.tabHeight;
                useableArea.y += currentGroup.tabHeight;
            }
        }

        // group settings override the given depths
        if (g.sortIndex != -1) {
            // Per-group display and label depths override the arguments.
            displayDepth = g.sortIndex;
        }
        if (g.labelDepth != -1) {
            labelDepth = g.labelDepth;
        }

        // Pixel count of the usable area.
        int totalSize = (useableArea.width * useableArea.height);

        // space taken by group labels
        int fakeTotal =
                computeDepths(currentGroup.children, labelDepth - 1, totalSize, currentGroup.size,
                true, true);

        // CELL_BUFFER is the minimum cell side: distributeSizes uses it for the minimum area and
        // fixNodeBounds for the minimum width and height.
        int buffer =
                (int) (((Integer) applet.settings.get(Statics.CELL_BUFFER)).intValue());

        // The lowest groups' areas are zeroed so distributeSizes can add their leaves' areas into
        // them; with leaf children the root's own area is zeroed.
        if (currentGroup.children.length > 0 && currentGroup.children[0].isGroup()) {
            computeSizes(currentGroup.children);
        } else {
            currentGroup.area = 0;
        }

        // Pixels left for cells once label space is taken off.
        int starterTotal = (useableArea.width * useableArea.height) - fakeTotal;

        int xyLimit = 0;
        if (currentGroup.children.length != 0) {
            // Gives every leaf under this group an area from the sorted node list; the returned
            // sum of leaf areas becomes the total that sumGroupSizes divides by.
            xyLimit = distributeSizes(
                currentGroup, data.sortedNodes,
                starterTotal, buffer, defaultFillStyle, currentGroup.size);
        }

        if (currentGroup.children.length > 0 && currentGroup.children[0].isGroup()) {
            // Group areas become the sums of their children plus padding.
            currentGroup.area =
                    sumGroupSizes(currentGroup.children,
                    starterTotal, xyLimit, false, false);
        }

        // FIX_GROUP_BOUNDS turns on the growth handling in squarifyGroup and fixNodeBounds.
        boolean b = ((Boolean) applet.settings.get(Statics.FIX_GROUP_BOUNDS)).booleanValue();
        // Lays out the children row by row in the usable area, one level down, with the group's
        // padding taken off its area.
        squarifyGroup(b, true, true,
                      currentGroup, 0,
                      useableArea,
                      fakeTotal, displayDepth - 1,
                      labelDepth - 1,
                      defaultFillStyle,
                      currentGroup.area - currentGroup.padding,
                      buffer, totalSize);

        // A node pushed to a negative position makes this return false.
        if (overflow) {
            System.err.println("ERROR!!  Can't fit all cells on screen!");
        }

        return (!overflow);

    }

    /**
     * Group nodes and null get no border.
     */
    public void drawBorder(Node node) {
        if (node == null || node.isGroup())
            return;
        drawBorderDefault(node, graphics);
    }

    /**
     * Group nodes and null get no border.
     */
    public void drawBorderWithColor(Node node, Color c) {
        if (node == null || node.isGroup())
            return;
        drawBorderColor(node, graphics, c);
    }



    /** Calculates what relative size each node in this group will have. */
    private int distributeSizes(GroupNode g, FastVector data, int usablePixels,
                                int buffer,
                                int fillStyle,
                                double sizeLeft
                                ) {

        // Smallest area per cell: (buffer + fillStyle)²; buffer 2 and fillStyle 1 give 9 pixels.
        int minNodeRecti =
                (int) Math.ceil((buffer + fillStyle) * (buffer + fillStyle));
        // the root group takes every node
        boolean root = g.parentGroup == null;
        // The data parameter shadows the field and is the sorted node list passed in.
        int yCoord = 0;
        int rawSpecial = data.size();
        // Each node's share comes from the pixels and size still left, so 10000 pixels for sizes 3
        // and 1 gives 7500, then 2500 for the remaining size 1.
        for (int i = 0; i < rawSpecial; i++) {
                Node node = (Node) data.elementAt(i);
                // Below the root, only nodes under g are sized.
                if (root || !isOutsideGroup(node, g)) {
                    // Proportional share, truncated to whole pixels.
                    node.area = (int) ((node.size / sizeLeft) * usablePixels);
                    // Too-small nodes are raised to the minimum, which takes pixels from later
                    // nodes.
                    if (node.area < minNodeRecti) {
                        node.area = minNodeRecti;
                    }
                    // The pixels and size left shrink by this node's part.
                    usablePixels -= node.area;
                    sizeLeft -= node.size;
                    // set accumulated size for parent
                    node.parentGroup.area += node.area;
                    // Sum of every assigned area, returned to squarify.
                    yCoord += node.area;
                }
        }
        return yCoord;

    }

    /**
     * True when neither the auto-group link (tree) nor the parent chain reaches g.
     */
    private boolean isOutsideGroup(Node node, GroupNode g) {
        GroupNode par = node.parentGroup;
        while (par != null) {
            if (par == g) {
                return false;
            }
            // The auto-group link is followed before the plain parent.
            par = ((par.tree != null) ? par.tree : par.parentGroup);
        }
        return true;
    }

    /** resets the sizes of the lowest groups before they are accumulated */
    private void computeSizes(Node[] subnodes) {
        // Descends by the first child, so each group passed in must have at least one child.
        for (int i = 0; i < subnodes.length; i++) {
            // Groups of groups recurse; lowest groups get area 0.
            if (((GroupNode) subnodes[i]).children[0].isGroup()) {
                computeSizes(((GroupNode) subnodes[i]).children);
            } else {
                // Zeroed so distributeSizes can add leaf areas into it.
                subnodes[i].area = 0;
            }
        }

    }

    /**
     * Label-space sum without clearing showTab.
     */
    private int sumDepths(Node[] subnodes, int depth, int metric, double sizeLeft, boolean squarified) {
        return computeDepths(subnodes, depth, metric, sizeLeft, squarified, false);
    }

    /**
     * Sums the group sizes recursively, adding a padding to each group.
     */
    private int sumGroupSizes(Node[] subnodes, int usablePixels,
                              double sizeLeft, boolean nextTofinal, boolean enclosed) {

        // Adds up areas and padding of the groups at this level.
        GroupNode subNode;
        int carriedSize = 0;
        for (int i = 0; i < subnodes.length; i++) {
            subNode = ((GroupNode) subnodes[i]);
            // A group of groups gets its area from its children first, with enclosed passed down
            // once an auto-group is above.
            if (subNode.children[0].isGroup()) {
                // this is a non-leaf group
                subNode.area = sumGroupSizes(subNode.children, usablePixels, sizeLeft, ((i + 1) == subnodes.length), enclosed || subNode.isAutoGroup());
            }

            // Share of the total; sizeLeft holds the leaf area sum from distributeSizes.
            double pct = (subNode.area / sizeLeft);

            // Groups under 0.5% of the total get a padding factor of 3 and others 0, unless
            // nextTofinal forces 4.
            int g_padding = (pct < .005) ? 3 : 0;
            // nextTofinal is true for the last child of a nested group.
            if (nextTofinal) {
                g_padding = 4;
            }

            // Padding grows with the group's side length. With pct 0.02, 480000 pixels, factor 4
            // and margin 2, it is sqrt(9600) · 4 · 2.5, about 979 pixels; inside auto-groups the
            // margin term is 1.
            subNode.padding = (int) (Math.sqrt(pct * usablePixels) * g_padding * ((enclosed) ? (1.0) : (subNode.margin * 1.25)));
            subNode.area += subNode.padding;
            carriedSize += subNode.area;

            // Summing stops after the first auto-group; later siblings add nothing.
            if (subNode.isAutoGroup()) {
                break;
            }
        }
        return carriedSize;
    }


    /**
     * Gives a group the settings' title, title colour, label style and font, a visible tab, and
     * the background colour; depth2 1 marks it for the exact-rectangle hit test in addHitRect.
     */
    private void styleGroup(GroupNode g, NodeColorInterface colorer) {
        g.depth2 = 1;

        // The name comes from the group title setting.
        g.setName((String) applet.settings.get(Statics.GROUP_TITLE));

        g.fillColor = (Color) applet.settings.get(Statics.GROUP_TITLE_COLOR);

        // set label style
        g.userObject = (String) applet.settings.get(Statics.GROUP_LABEL_STYLE);

        // Font chosen by TreeMapData from the applet settings.
        TreeMapData.setFont(g, applet);
        g.groupType = 0;

        // set tabs
        g.showTab = true;

        // set background color
        g.color = colorer.getBackground();
    }


    /**
     * Sums the label space of the groups in the row, up to the first
     * auto-group that is counted.
     */
    private int sumGroupCount(ObjectList list, boolean enclosedFound) {
        // Label space of the groups in a row, used to take label space off a row's area.
        int val = 0;

        // Leaf rows have no labels.
        if (!((Node) list.getHead().value).isGroup()) {
            return 0;
        }

        boolean innerAuto;
        // Walks the row from head to tail.
        for (LinkedNode n = list.getHead(); n != null; n = n.next) {
            innerAuto = ((Node) n.value).isAutoGroup();
            // Non-auto groups always count; an auto-group counts only when enclosedFound is true
            // and then ends the sum.
            if (!innerAuto || innerAuto && enclosedFound) {
                val += ((GroupNode) n.value).labelSpace;
                // auto-group here, stop
                if (innerAuto) {
                    // The auto-group is the last counted.
                    return val;
                }
            }
        }
        return val;
    }


    /**
     * Traverses the depth levels and sums the label space of the groups,
     * including that of their labelled subgroups.
     */
    private int computeDepths(Node[] subnodes, int depth, int metric, double sizeLeft, boolean squarified,
                              boolean setMarking) {
        // Returns the label space of these groups and their labelled subgroups, setting each
        // group's labelSpace on the way.
        int carriedSize = 0;
        // Leaves or an empty list need no label space.
        if (subnodes.length == 0 || !subnodes[0].isGroup()) {
            return 0;
        }
        for (int i = 0; i < subnodes.length; i++) {

            // When marking, every visited group's tab is hidden until boundGroup decides again.
            if (setMarking) {
                ((GroupNode) subnodes[i]).showTab = false;
            }

            boolean innerAuto = subnodes[i].isAutoGroup();
            // Auto-groups count only when squarified is true.
            if (!innerAuto || squarified && innerAuto) {
                GroupNode g = (GroupNode) subnodes[i];
                // Side length of the group's share of metric; with metric 480000 and a quarter
                // share that is sqrt(120000), about 346.
                double sizeThis = Math.sqrt(metric * (g.size / sizeLeft));
                // reserve the label height
                g.labelSpace = ((g.depth2 == 0 && depth > 0) ? (int) (g.tabHeight * sizeThis) : 0);

                // An auto-group ends the walk; later siblings are not counted.
                if (innerAuto) {
                    return carriedSize + g.labelSpace;
                }
                // A group's own labelDepth overrides the one passed in.
                int recurseDepth = (g.labelDepth != -1) ? g.labelDepth : depth;
                // Subgroups add their label space while depth remains; when marking, the walk goes
                // all the way down so every tab is cleared.
                if (recurseDepth > 1 || setMarking) {
                    g.labelSpace += computeDepths(g.children, recurseDepth - 1, metric, sizeLeft, squarified, setMarking);
                }
                carriedSize += g.labelSpace;
            }
        }
        return carriedSize;
    }


    /**
     * Lays out the subnodes of a group from index i on, one row at a time,
     * recursively. Returns how much the laid out nodes had to grow.
     */
    private Dimension squarifyGroup(boolean multiCheck,
                                    boolean newTransverse,
                                    boolean transverse,
                                    GroupNode g, int i,
                                    Rectangle availableRect, int fakeTotal,
                                    int displayDepth, int labelDepth,
                                    int fillStyle, double total, int buffer,
                                    int baseMetricSquare) {

        // Returns the growth, in pixels, that the rows laid out here needed beyond their space;
        // the caller passes it on to the earlier rows.
        Node[] subNodes = g.children;
        // Inside an auto-group every child gets a tree link to it.
        boolean enclosed = g.isAutoGroup();
        boolean autoFound = false;

        if (debug) {

            System.out.println("squarify from node " + i + " of " +
                               (subNodes.length) + " into " +
                               availableRect.width * availableRect.height +
                               " (-" + fakeTotal +
                               " label space) for size left to layout " +
                               total);


        }
        // No children: no growth.
        if (subNodes == null || subNodes.length == 0) {
            return new Dimension();
        }
        // oldMax is the worst aspect of the row before the last addition; usedPct sums the areas
        // in the row.
        double oldMax = 0.0;
        double maxElem = 0.0;
        double usedPct = 0.0;

        // Nodes of the row being built.
        ObjectList pQ = new ObjectList();

        // Rows run along the shorter side; if that side is 0 the other side is used.
        int wO = Math.min(availableRect.width, availableRect.height);
        // A zero or negative shorter side falls back to whichever side is positive.
        if (wO <= 0) {
            if (availableRect.width > 0) {
                wO = availableRect.width;
            } else if (availableRect.height > 0) {
                wO = availableRect.height;
            }
        }
        // lay out along the shorter side
        boolean yOnly = (wO == availableRect.width);

        // Area for cells after label space.
        int totSqSize = availableRect.width * availableRect.height - fakeTotal;

        // Label-aware aspect checks are used for rows of groups when transverse is on.
        boolean newTop = (transverse && subNodes[0].isGroup());

        int rowSize = 0;
        // Multi-line label correction applies when the first child is a group with depth2 0.
        boolean errStates = subNodes[0].isGroup() && ((GroupNode) subNodes[0]).depth2 == 0;

        // add nodes to the row while the worst aspect ratio improves
        for (; i < subNodes.length; i++) {
            // Adds nodes to the row while the worst aspect ratio does not rise; the node that
            // makes it rise is removed and starts the next call.
            if (enclosed) {
                ((GroupNode) subNodes[i]).tree = (AutoGroupNode) g;
            }
            // An auto-group found here may end the row.
            if (subNodes[i].isAutoGroup()) {
                autoFound = true;
            }

            // After an auto-group has closed a row (newTransverse false), later auto-groups are
            // left out.
            if (newTransverse || !autoFound) {
                pQ.addLast(subNodes[i]);
                rowSize++;
                // With no area left, maxElem keeps its previous value.
                if (totSqSize > 0) {
                    maxElem =
                            worstAspect(pQ, wO, totSqSize, total,
                                        wO / rowSize, newTop, newTop && errStates);
                }

                // The worst aspect rose: the node is removed and i still points at it.
                if (pQ.getSize() > 1 && maxElem > oldMax) {
                    pQ.removeLast();
                    if (autoFound) {
                        autoFound = false;
                    }
                    break;
                }
                // Accepted: the node's area joins the row total.
                oldMax = maxElem;
                usedPct += (double) subNodes[i].area;
                // An auto-group closes the row and turns off newTransverse for the rest of this
                // group.
                if (autoFound) {
                    newTransverse = false;
                    break;
                }
            }
            autoFound = false;
        }

        // An empty row means no growth.
        if (pQ.getSize() > 0) {

            // Label space of the groups in this row, taken off its share of area.
            int localElem = (transverse && ((Node) pQ.getHead().value).isGroup())
                    ? sumGroupCount(pQ, autoFound) : 0;

            // The row takes the whole remaining rectangle when it holds the last node or ends at
            // an auto-group.
            Rectangle tmpRect =
                    finishLayoutRegion(pQ, availableRect, totSqSize,
                                       subNodes.length == i || autoFound, fillStyle,
                                       localElem, usedPct / total, usedPct, yOnly);

            // The remaining rectangle shrinks by the row's thickness.
            if (yOnly) {
                availableRect.height -= (tmpRect.height);
                availableRect.y += tmpRect.height;
            } else {
                availableRect.width -= tmpRect.width;
                availableRect.x += tmpRect.width;
            }

            // lay out the remaining nodes
            Dimension returnAxis = null;
            // Remaining nodes are laid out in what is left, with this row's label space and area
            // removed.
            if (i < subNodes.length && !autoFound) {
                returnAxis =
                        squarifyGroup(multiCheck,
                                      newTransverse,
                                      transverse, g, i, availableRect,
                                      (transverse) ? fakeTotal - localElem : fakeTotal,
                                      displayDepth, labelDepth, fillStyle,
                                      total - usedPct,
                                      buffer, baseMetricSquare);
            }
            Dimension returnAndCount = null;
            // Growth from later rows is split evenly over this row's nodes.
            int pQCount = pQ.getSize();
            int innerOffset = 0;
            // A width growth of 10 over 3 nodes gives 3 each, with the head taking 10 - 2·3 = 4.
            if (returnAxis != null) {
                if (yOnly) {
                    innerOffset = returnAxis.width / pQCount;
                } else {
                    innerOffset = returnAxis.height / pQCount;
                }
            }
            int offsetSum = 0;
            // Walks from tail to head, as finishLayoutRegion placed them.
            for (LinkedNode list = pQ.getTail(); list != null; list = list.prev) {
                Node listNode = (Node) list.value;
                if (returnAxis != null) {
                    offsetSum += innerOffset;
                    // the head takes what is left of the growth
                    if (list == pQ.getHead()) {
                        if (yOnly) {
                            innerOffset = returnAxis.width - (pQCount - 1) * innerOffset;
                            offsetSum = returnAxis.width;
                        } else {
                            innerOffset = returnAxis.height - (pQCount - 1) * innerOffset;
                            offsetSum = returnAxis.height;
                        }
                    }
                }
                // Each node's growth builds on the growth of the nodes before it.
                if (multiCheck) {
                    returnAndCount = fixNodeBounds(listNode, returnAndCount, yOnly, returnAxis,
                                                   innerOffset, offsetSum, buffer);
                }
                // Groups with more than one level left get their children laid out; others hide
                // their tab.
                if (listNode.isGroup()) {
                    int groupDepth;
                    if (((GroupNode) listNode).sortIndex != -1) {
                        groupDepth = ((GroupNode) listNode).sortIndex;
                    } else {
                        groupDepth = displayDepth;
                    }
                    // Auto-groups count one level more, matching layoutGroup.
                    if (listNode.isAutoGroup()) {
                        groupDepth++;
                    }
                    // boundGroup adds the subgroup's growth into returnAndCount.
                    if (groupDepth > 1) {
                        boundGroup(multiCheck, newTransverse, transverse,
                                   (GroupNode) listNode, groupDepth, labelDepth,
                                   buffer, fillStyle, returnAndCount, baseMetricSquare);
                    } else {
                        ((GroupNode) listNode).showTab = false;
                    }
                }
            }
            if (returnAxis == null) {
                returnAxis = new Dimension();
            }

            // Growth across the row is reported as is; growth along the row is added to the later
            // rows' growth, and neighbouring leaf cells are stretched to match.
            if (multiCheck) {
                if (yOnly) {
                    returnAxis.height = returnAndCount.height;
                    // Leaf rows stretch the cells that started where the head used to end.
                    if (returnAndCount.width > 0 && !subNodes[0].isGroup()) {
                        if (debug) {
                            System.out.println(
                                    "    grow prev: width (" +
                                    subNodes[0].getData("TITLE") + ")");
                        }
                        alignNeighbors(returnAndCount.width, subNodes,
                                       (Node) pQ.getHead().value,
                                       i, yOnly);
                    }
                    // Growth along the row is added to the later rows' growth.
                    returnAxis.width += returnAndCount.width;
                } else {
                    returnAxis.width = returnAndCount.width;
                    if (returnAndCount.height > 0 && !subNodes[0].isGroup()) {
                        if (debug) {
                            System.out.println(
                                    "    grow prev: height (" +
                                    subNodes[0].getData("TITLE") + ")");
                        }
                        alignNeighbors(returnAndCount.height, subNodes,
                                       (Node) pQ.getHead().value,
                                       i, yOnly);
                    }
                    returnAxis.height += returnAndCount.height;
                }
            }

            if (debug && returnAxis != null) {
                System.out.println("    group_pass back err from " +
                        subNodes[i - 1].getData("TITLE") + ": " +
                        returnAxis.width + "," + returnAxis.height);

            }
            // Growth reported to the caller.
            return returnAxis;
        } else {
            return new Dimension();
        }


    }

    /**
     * True when any label rule's filter accepts the node, checked from last rule to first.
     */
    private boolean matchesAnyFilter(Node singleNode, FastVector labelRules)
    {
       LabelRule lr;
       int j;
       // Stops at the first rule that matches.
       for (j = labelRules.size() - 1; j >= 0; j--) {
        lr = (LabelRule) labelRules.elementAt(j);
        if (lr.filter.applyFilter(singleNode, lr.indices))
            return true;
       }
       return false;

    }


    /**
     * Lays out a group's children inside its bounds, below its tab when shown, and if they needed
     * more room grows the group up and left and adds the growth to axis.
     */
    private void boundGroup(boolean multiCheck,
                            boolean newTransverse,
                            boolean transverse,
                            GroupNode g,
                            int displayDepth, int labelDepth, int buffer,
                            int fillStyle, Dimension axis, int baseMetricSquare) {

        // The group's own labelDepth overrides the one passed in.
        if (g.labelDepth != -1) {
            labelDepth = g.labelDepth;
        }
        if (debug) {
            System.out.println("    bound group " + g.getData("TITLE") +
                    " depth:" + displayDepth + " labeldepth:" + labelDepth +
                    " from:" + g.labelDepth);
        }

        // label space needed by the subgroups
        int fakeTotal = 0;

        // Auto-groups lay out their children without labels.
        boolean labels = transverse;
        // Auto-groups never reserve label space for their children.
        if (g.isAutoGroup()) {
            labels = false;
        } else if (transverse && (g.children != null && g.children[0].isGroup())) {
            // Label space for child groups, sized against the whole layout's size.
            fakeTotal = sumDepths(g.children, labelDepth - 1, baseMetricSquare, currentGroup.size, newTransverse);
        } else {
            fakeTotal = 0;
        }
        // this rectangle is how big the group is in total.
        Rectangle dDim = new Rectangle(g.bounds);

        // The tab shows when labels are on and label levels remain.
        g.showTab = (transverse && labelDepth > 0);

        if (g.showTab) {
            // leave room for the tab
            dDim.height -= g.tabHeight;
            dDim.y += g.tabHeight;
        }
        // Children are laid out one display and label level down, inside the group's area without
        // its padding.
        Dimension dim = squarifyGroup(multiCheck,
                                      newTransverse, labels, g, 0,
                                      dDim, fakeTotal,
                                      displayDepth - 1, labelDepth - 1,
                                      fillStyle,
                                      g.area - g.padding,
                                      buffer, baseMetricSquare);
        // A positive total growth moves and enlarges the group and is passed up.
        if (dim != null && dim.width + dim.height > 0) {
            growGroup(g, dim);
            axis.width += dim.width;
            axis.height += dim.height;
        }
    }


    /**
     * Sets the bounds of the nodes of one row and returns the rectangle
     * taken up by the row.
     */
    private Rectangle finishLayoutRegion(ObjectList pQ, Rectangle rect, int area,
                                         boolean finished, int fillStyle,
                                         int errStates,
                                         double usedRatio,
                                         double usedSize,
                                         boolean yOnly) {


        // Places one row: its thickness comes from the row's share of the area, and each node gets
        // a length along the row in proportion to its area.
        if (debug && yOnly) {
            System.out.println("layoutrow horiz into " + rect);
        } else if (debug) {
            System.out.println("layoutrow vert into " + rect);
        }

        // Rectangle the row occupies, returned so the caller can shrink its free space.
        Rectangle rSpace = new Rectangle(rect);

        // Pixels for the row: area times the row's share, plus its label space.
        int errSpaceM = (int) (area * usedRatio) + errStates;
        int reductionSize;
        int spaceLeft;
        // Horizontal rows span the width, and their height is how many full widths fit in that
        // pixel count.
        if (yOnly) {
            reductionSize = rect.width;
            spaceLeft = countSteps(rect, reductionSize, errSpaceM, area);
            // The last row takes all the remaining height.
            if (finished) {
                spaceLeft = rect.height;
            }
            rSpace.height = spaceLeft;
        } else {
            reductionSize = rect.height;
            spaceLeft = countSteps(rect, reductionSize, errSpaceM, area);
            if (finished) {
                spaceLeft = rect.width;
            }
            rSpace.width = spaceLeft;
        }

        if (debug && (reductionSize <= 0 || errSpaceM <= 0)) {
            System.out.print("Rect of size 0 (" + (usedRatio * 100.0) + "% of " +
                             rect + ") in ");
        }

        if (debug) {
            System.out.println("layout " + pQ.getSize() + " nodes in " +
                               rSpace + " (" + errSpaceM + "=" +
                               (usedRatio * 100.0) + "% of " +
                               area + ")");
        }
        // Pixels in the row rectangle.
        int pixelArea = reductionSize * spaceLeft;

        // Row pixels without the label space.
        int revenueArea = pixelArea - errStates;

        // position along the row
        int remaining = (yOnly) ? rect.width : rect.height;
        // Leaf padding defaults to the fill style value; groups use their margin.
        int g_padding = fillStyle;

        // Nodes are placed from tail to head, each taking its share of the length still
        // unassigned.
        for (LinkedNode list = pQ.getTail(); list != null; list = list.prev) {
            Node listAtPos = (Node) list.value;
            // Share of the remaining area; the length left shrinks with every node.
            double val = listAtPos.area / usedSize;
            // For group rows, each share is recomputed from the cell pixels and the group's own
            // label space.
            if (errStates != 0) {
                val = (val * revenueArea + ((GroupNode) listAtPos).labelSpace) / pixelArea;
            }
            usedSize -= (double) listAtPos.area;
            // Length for this node along the row.
            int orderMod = (int) (reductionSize * val);
            reductionSize -= orderMod;
            if (listAtPos.isGroup()) {
                // Groups are padded by their margin.
                g_padding = ((GroupNode) listAtPos).margin;
                // A non-auto group under an auto-group below the current group gets padding 1.
                if (!listAtPos.isAutoGroup() && TreeMapData.autoGroupHierarchy(listAtPos, currentGroup)) {
                    g_padding = 1;
                }
            }

            // the last item takes whatever is left
            if (list == pQ.getHead()) {
                // The head, placed last, takes all the remaining length so the row is filled
                // exactly.
                orderMod = remaining;
                remaining = 0;
            } else if (list == pQ.getTail()) {
                // The tail sits at the far end; for width 200 and areas 6000 (head) and 4000
                // (tail), the tail gets 80 pixels at offset 120 and the head 120 pixels at offset
                // 0.
                if (yOnly) {
                    remaining = rect.width - orderMod;
                } else {
                    remaining = rect.height - orderMod;
                }
            } else {
                // Middle nodes move the end point back by their length.
                remaining -= orderMod;
            }

            // Sets the node's bounds in the row with padding.
            setForAxis(listAtPos, rect, remaining, orderMod, spaceLeft,
                        yOnly, g_padding);
            if (debug) {
                System.out.print(listAtPos.bounds + "\n");
            }
        }

        return rSpace;
    }


    /**
     * Grows the group up and to the left by the given amount.
     */
    private void growGroup(GroupNode g, Dimension grown) {
                // Shifts the group up and left by the growth while enlarging it, so its
                // bottom-right corner stays put.
                g.bounds.width += grown.width;
                g.bounds.height += grown.height;
                g.bounds.x -= grown.width;
                g.bounds.y -= grown.height;
    }


    /**
     * Moves and grows a node by the growth of its row neighbors and makes it
     * at least g_padding wide and high; returns the node's own growth.
     */
    private Dimension fixNodeBounds(Node n, Dimension grown,
                                    boolean yOnly,
                                    Dimension growth,
                                    int yPrepRatio, int yTotalAlloc, int g_padding) {
        // dx and dy change the node's size; otherOffsetX and otherOffsetY shift its position.
        int dx = 0;
        int dy = 0;

        int otherOffsetX = 0;
        int otherOffsetY = 0;

        Dimension preGrown = null;
        // Horizontal rows: later rows' growth widens the node by its share and shifts it left by
        // the share taken so far, and growth from earlier nodes in the row shifts it.
        if (yOnly) {
            // Later rows' growth is split into this node's share and the total taken so far.
            if (growth != null) {
                dy -= growth.height;
                dx += yPrepRatio;
                otherOffsetX -= yTotalAlloc;
                if (debug) {
                    System.out.println("    prev_fix for " + n.getData("TITLE") +
                                       " " + dx + "," + dy);
                }
            }

            // Growth carried from earlier nodes in the row; only its height is passed on.
            if (grown != null) {
                preGrown = new Dimension(0, grown.height);
                dx -= grown.width;
                dy += preGrown.height;
                otherOffsetY -= preGrown.height;
                if (debug) {
                    System.out.println("    prev+curr_fix for " +
                                       n.getData("TITLE") + " " + dx + "," +
                                       dy);
                }
            }
            else {
                preGrown = new Dimension();
            }
        }
        else {
            // Vertical rows mirror the same steps with the axes swapped.
            if (growth != null) {
                dx -= growth.width;
                dy += yPrepRatio;
                otherOffsetY -= yTotalAlloc;
                if (debug) {
                    System.out.println("    prev_fix for " + n.getData("TITLE") +
                                       " " + dx + "," + dy);
                }
            }
            // Growth carried from earlier nodes; only its width is passed on.
            if (grown != null) {
                preGrown = new Dimension(grown.width, 0);
                dy -= grown.height;
                dx += preGrown.width;
                otherOffsetX -= preGrown.width;
                if (debug) {
                    System.out.println("    prev+curr_fix for " +
                                       n.getData("TITLE") + " " + dx + "," +
                                       dy);
                }
            }
            else {
                preGrown = new Dimension();
            }
        }

        // Size change applied before the minimum check.
        n.bounds.width += dx;
        n.bounds.height += dy;

        // make sure the node keeps its minimum size
        if (n.bounds.width < g_padding) {
            // A node below the minimum grows to it and shifts left by the same amount; width 1
            // with minimum 3 grows by 2, and the 2 is added to the returned growth.
            dx = g_padding - n.bounds.width;
            preGrown.width += dx;
            n.bounds.width += dx;
            otherOffsetX -= dx;
        }
        if (n.bounds.height < g_padding) {
            dy = g_padding - n.bounds.height;
            preGrown.height += dy;
            n.bounds.height += dy;
            otherOffsetY -= dy;
        }

        if (debug) {
            System.out.println("    out fix from " + n.getData("TITLE") + " " + dx +
                    "," + dy);
        }
        // Shifted toward the top-left.
        n.bounds.x += otherOffsetX;
        n.bounds.y += otherOffsetY;
        // A negative position means the layout does not fit.
        if (n.bounds.x < 0 || n.bounds.y < 0) {
            overflow = true;
        }

        // Growth passed to the next node in the row.
        return preGrown;
    }



    /**
     * Extends the nodes from firstNode on which start where the grown node
     * used to end.
     * @param nodes
     * @param firstNode - position in list of first element to check
     */
    private void alignNeighbors(int growByX, Node nodes[], Node prevHead, int firstNode, boolean yOnly) {
        // Horizontal rows compare x positions, vertical rows y positions.
        if (yOnly) {
            int amountToCompare = prevHead.bounds.x + growByX;
            for (; firstNode < nodes.length; firstNode++) {
                // Only exact matches are moved.
                if (nodes[firstNode].bounds.x == amountToCompare) {
                    nodes[firstNode].bounds.x = nodes[firstNode].bounds.x - growByX;
                    nodes[firstNode].bounds.width += growByX;
                }
            }
        }
        else {
            // Vertical rows compare y positions and stretch heights.
            int amountToCompare = prevHead.bounds.y + growByX;
            for (; firstNode < nodes.length; firstNode++) {
                if (nodes[firstNode].bounds.y == amountToCompare) {
                    nodes[firstNode].bounds.y = nodes[firstNode].bounds.y - growByX;
                    nodes[firstNode].bounds.height += growByX;
                }
            }
        }
    }

    /**
     * Sets the bounds of a node inside the row rectangle, padded by g_padding.
     */
    private void setForAxis(Node node, Rectangle parent,
                            int drawStart, int offsetMod,
                            int offsetTo, boolean yPath, int g_padding) {

        int originX;
        int originY;
        int xSpan;
        int ySpan;

        // drawStart is the offset along the row, offsetMod the node's length and offsetTo the
        // row's thickness.
        if (yPath) {
            originX = drawStart;
            originY = 0;
            xSpan = offsetMod - g_padding;
            ySpan = offsetTo - g_padding;
        }
        else
        {
            originX = 0;
            originY = drawStart;
            xSpan = offsetTo - g_padding;
            ySpan = offsetMod - g_padding;
        }

        // The near sides are inset by the padding.
        int left = parent.x + originX + g_padding;
        int top = parent.y + originY + g_padding;
        // pad the far side too where the node reaches the parent's edge
        if (left + xSpan == parent.x + parent.width) {
            // A node ending exactly at the row's far edge is inset there too. In a row
            // (0,0,200,50) with offset 120, length 80 and padding 1, the node becomes (121, 1, 78,
            // 48).
            xSpan -= g_padding;
        }
        if (top + ySpan == parent.y + parent.height) {
            ySpan -= g_padding;
        }
        if (debug) {
            System.out.print("    Set rect for " + node.getData("TITLE") + " from offset " + drawStart + " ("
                    + offsetMod + "x" + offsetTo + ") = ");
        }
        // New Rectangle, so earlier references to the old bounds stay unchanged.
        node.bounds = new Rectangle(left, top, xSpan, ySpan);
    }


    /**
     * Counts how many steps of stepCount fit into xOffset, limited to the
     * larger side of p.
     */
    private int countSteps(Rectangle p, int stepCount, int xOffset,
                           int effectiveR) {

        // Counts how many times stepCount fits into xOffset, the whole-pixel row thickness; 10000
        // pixels over a 200-pixel row give 50.
        int stepsPerLine = 0;

        // divide by 0 protection
        if (effectiveR == 0) {
            // Zero area gives 0.
            return 0;
        }

        // Adds stepCount until the total passes xOffset.
        int x = stepCount;
        while (x <= xOffset) {
            stepsPerLine++;
            x += stepCount;
        }
        // The count is capped by the larger side of p.
        if (p.width > p.height) {
            stepsPerLine = Math.min(p.width, stepsPerLine);
        }
        else {
            stepsPerLine = Math.min(p.height, stepsPerLine);
        }
        return stepsPerLine;
    }


    /**
     * Returns the worst aspect ratio of the nodes in the row when laid out
     * along a side of the given length.
     */
    private double worstAspect(ObjectList nL, int length, int area,
                               double effectiveTotal, int localMetric,
                               boolean annotateWithCellSpace,
                               boolean mulitLineLabels
                               ) {

        // Squarified-layout measure: the worse of the row's thinnest and flattest cell when the
        // row spans length.
        LinkedNode elem = nL.getHead();
        float horizontals = 0.0F;

        // For multi-line labels, the area is adjusted by each group's label space beyond
        // localMetric · tabHeight.
        if (mulitLineLabels) {
            // take the label space beyond the tabs off the area
            for (; elem != null; elem = elem.next) {
                GroupNode g = (GroupNode) elem.value;
                if (g.labelSpace > 0) {
                    horizontals -= (float) (g.labelSpace - localMetric * g.tabHeight);
                }
            }
            if (area - horizontals > 0.0F) {
                area = (int) (area - horizontals);
            }
            elem = nL.getHead();
        }

        // Values are shares of effectiveTotal, turned into pixels and label space when
        // annotateWithCellSpace is set.
        double aspect = ((Node) elem.value).area / effectiveTotal;
        // The pixel area plus the group's label space, less any label space beyond the tabs.
        if (annotateWithCellSpace) {
            aspect *= (double) area;
            GroupNode g = (GroupNode) elem.value;
            if (g.labelSpace > 0) {
                aspect += (double) g.labelSpace;
                if (mulitLineLabels)
                    aspect -= (double) (g.labelSpace - localMetric * g.tabHeight);
            }
        }
        // Tracks the sum, smallest and largest value.
        double total = aspect;
        double minElem = aspect;
        double maxElem = aspect;
        for (LinkedNode next = elem.next; next != null; next = next.next) {
            double thisAspect = ((Node) next.value).area / effectiveTotal;
            if (annotateWithCellSpace) {
                thisAspect *= (double) area;
                GroupNode g = (GroupNode) next.value;
                if (g.labelSpace > 0) {
                    thisAspect += (double) g.labelSpace;
                    if (mulitLineLabels) {
                        thisAspect -= (double) (g.labelSpace - localMetric * g.tabHeight);
                    }
                }
            }

            if (thisAspect > maxElem) {
                maxElem = thisAspect;
            }
            if (thisAspect < minElem) {
                minElem = thisAspect;
            }
            total += thisAspect;
        }

        // Squared length of the row's side.
        double l = length * length;

        double WorstEdge;
        // Without annotation, shares are scaled to pixels here.
        double SumArea = (annotateWithCellSpace) ? total : (area * total);
        double MaxArea = (annotateWithCellSpace) ? maxElem : (area * maxElem);
        double MaxMinArea = (annotateWithCellSpace) ? minElem : (area * minElem);

        // Worst ratio: max((l²/s)·(max/s), (s/l²)·(s/min)). On a 100-pixel side one cell of 10000
        // gives 1, while two of 5000 give max(0.5, 2) = 2, so the second cell is rejected.
        if (l != 0 && SumArea != 0 && MaxMinArea != 0) {
            WorstEdge = Math.max((l / SumArea) * (MaxArea / SumArea),
                                 (SumArea / l) *
                                 (SumArea / MaxMinArea));
            if (debug) {
                System.out.println("worst: " +
                                   WorstEdge + " from " +
                                   total * 100.0 + "% of space (min:" +
                                   minElem + " < max:" + maxElem + ")");
            }
            return WorstEdge;
        }
        if (debug) System.out.println("n/0 in worst: l=" + length + " A=" + area);
        // Zero side or area gives 0.
        return 0.0;
    }

    /**
     * Draws the track and mod images, then for each filter group the icon of the filter that
     * matched; groups marked AND need all their filters to match.
     */
    private void drawFilterIcons(Node node, FilterData[][] fData) {
        int showTrackImages =
                ((Integer) applet.settings.get(Statics.SHOW_TRACK_IMAGES)).intValue();

        // When icons are on, the inset is a twentieth of the cell's shorter side, at most 10: a
        // 120x80 cell gives 4.
        if (showTrackImages > 0) {
            // auto-size the icon offset
            showTrackImages = Math.min(node.bounds.width, node.bounds.height) / 20;
            if (showTrackImages > 10) {
                showTrackImages = 10;
            }
        }
        // Per-node images, placed at the positions set in the settings.
        Image _TRACK_IMG = (Image) node.getData("_TRACK_IMG");
        Image _MOD_IMG = (Image) node.getData("_MOD_IMG");

        // Drawn first, so filter icons can cover them.
        if (_TRACK_IMG != null) {
            drawIcon(node, showTrackImages,
                           ((Integer) applet.settings.get(Statics.TRACK_IMAGE_LOCATION)).intValue(),
                     _TRACK_IMG);
        }
        if (_MOD_IMG != null) {
            drawIcon(node, showTrackImages,
                           ((Integer) applet.settings.get(Statics.MOD_IMAGE_LOCATION)).intValue(),
                     _MOD_IMG);
        }

        boolean ok;
        int j;
        // Null groups are skipped.
        for (int i = 0; i < fData.length; i++) {
            if (fData[i] == null) continue;
            // ok says whether this group's icon is drawn.
            ok = false;
            // multiMode 1: all filters of the group must match (AND)
            int multiMode = 0;
            int okC = 0;
            // The group's first message decides the AND mode.
            SetIndicatorMessage sm = ((SetIndicatorMessage) fData[i][0].message);
            if (sm.multiSelectOp != null && sm.multiSelectOp.equals("AND")) {
                if (Statics.INSTRUMENT_LEVEL2) System.out.println("TreeMapPainter: FOUND list.multi.AND is TRUE");
                multiMode = 1;
            }

            // OR mode stops at the first match; AND mode counts the matches.
            for (j = 0; j < fData[i].length; j++) {

                if (((FilterInterface) fData[i][j].message.filterObject).applyFilter(node,
                        fData[i][j].indices)) {

                    if (multiMode == 0) {
                        ok = true;
                        break;
                    }
                    else {
                        okC++;
                    }
                }
            }

            // In AND mode j equals the group length after the loop, so every filter must match.
            if (multiMode == 1) {
                if (okC == j) {
                    ok = true;
                }
                if (ok) {
                    if (Statics.INSTRUMENT_LEVEL2) {
                        System.out.println("Testing list.multi.AND counts: okCount = " + okC + " and j = " + j + "; therefore, ok = " + ok);
                    }
                }
            }
            // OR mode uses the matching filter's image and position, AND mode the first message's.
            if (ok) {
                SetIndicatorMessage lastSM;
                // In AND mode the icon comes from the group's first message.
                if (multiMode == 1) {
                    lastSM = ((SetIndicatorMessage) fData[i][0].message);
                } else {
                    lastSM = ((SetIndicatorMessage) fData[i][j].message);
                }

                // A match without an image draws nothing.
                if (lastSM.image != null) {
                    drawIcon(node, showTrackImages, lastSM.location, lastSM.image);
                }
            }
        }

    }
    /**
     * Places the image by drawSide, inset by autosize; unlisted codes put it at the top-left.
     */
    private void drawIcon(Node node, int autosize, int drawSide, Image i) {
        int autOff = autosize;
        int axX = node.bounds.x + autOff;
        int axY = node.bounds.y + autOff;
        int axW = i.getWidth(null);
        int axH = i.getHeight(null);
                // Positions: 2 top-right, 3 centred, 4 bottom-left, 5 bottom-right.
                switch (drawSide) {
                    // Top-right: the right edge is inset by autosize.
                    case 2: {
                        axX = node.bounds.x + node.bounds.width - autOff - axW;
                        break;
                    }
                    // Centred on both axes; no inset.
                    case 3: {
                        axX = node.bounds.x + node.bounds.width / 2 - axW / 2;
                        axY = node.bounds.y + node.bounds.height / 2 - axH / 2;
                        break;
                    }
                    // Bottom-left: the bottom edge is inset by autosize.
                    case 4: {
                        axY = node.bounds.y + node.bounds.height - autOff - axH;
                        break;
                    }
                    // Bottom-right: inset on both the right and bottom edges.
                    case 5: {
                        axX = node.bounds.x + node.bounds.width - autOff - axW;
                        axY = node.bounds.y + node.bounds.height - autOff - axH;
                        break;
                    }
                    default: {
                        // top left
                        break;
                    }
                }
            // Drawn at its own size.
            graphics.drawImage(i, axX, axY, null);
    }
    /**
     * Converts an rgb color to hue, saturation and lightness (simplified:
     * the hue is only computed when blue is the largest component).
     */
    private void RGBToHSL(int r, int g, int b, float[] floats) {
        // Lightness is (max + min) / 510, giving 0..1.
        float Max = Math.max((float) r, Math.max((float) g, (float) b));
        float Min = Math.min((float) r, Math.min((float) g, (float) b));
        // For (40, 40, 120) this is 160/510, about 0.31.
        floats[2] = (Max + Min) / 510;
        // Grey gets hue and saturation 0.
        if (Max == Min) {
            floats[0] = 0;
            floats[1] = 0;
        }
        else {
            // Hue for blue-dominated colours lies between 0.5 and 0.83; (40, 40, 120) gives (4 +
            // 0)/6 = 0.667.
            if (b == Max) {
                floats[0] = (4 + ((float) (r - g)) / (Max - Min)) / 6;
            }
            else {
                floats[0] = 0;
            }

            // Saturation is 0.2 when the component range is under 30, else 1.
            if (Max - Min < 30) {
                floats[1] = (float) .2;
            } else {
                floats[1] = 1;
            }
        }
    }

    /**
     * Draws the cell border in the configured colour, with extra inner rectangles for thicker
     * borders.
     */
    private void drawBorderDefault(Node node, Graphics g) {
            if (node.isGroup()) return;
            // border Color
            Color borderCol = (Color) (applet.settings.get(Statics.BORDER_COLOR));
            // Thick Border
            int boldness = ((Integer) (applet.settings.get(Statics.BORDER_THICKNESS))).intValue();

            g.setColor(borderCol);
            Rectangle rect = node.bounds;
            // One-pixel cells get a single line.
            if (rect.width == 1)
            {
                g.drawLine(rect.x, rect.y, rect.x, rect.y + rect.height);
            }
            else if (rect.height == 1)
            {
                g.drawLine(rect.x, rect.y, rect.x + rect.width, rect.y);
            }
            else
            {
                // draw outer border
                g.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);

                // A cell 3 pixels wide or high gets an extra inner outline.
                if (rect.width == 3 || rect.height == 3)
                {
                    g.drawRect(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2);
                }
                // Three nested outlines form the base border.
                g.drawRect(rect.x + 1, rect.y + 1, rect.width - 3, rect.height - 3);
                g.drawRect(rect.x + 2, rect.y + 2, rect.width - 5, rect.height - 5);

                // extra inner lines for thick borders
                for (int j = 1; j < boldness; j++) {
                    // Each extra thickness step adds an outline one pixel further in; width 20 and
                    // boldness 3 add rectangles 13 and 11 pixels wide.
                    g.drawRect(rect.x + 2 + j, rect.y + 2 + j,
                                   rect.width - 2 * (2 + j) - 1,
                                   rect.height - 2 * (2 + j) - 1);
                }
            }
    }

    /**
     * Same base border as drawBorderDefault, in the given colour and without extra thickness.
     */
    private void drawBorderColor(Node node, Graphics g, Color borderCol) {
        if (node.isGroup()) return;

        g.setColor(borderCol);
        Rectangle rect = node.bounds;
        // One-pixel cells get a single line.
        if (rect.width == 1)
        {
            g.drawLine(rect.x, rect.y, rect.x, rect.y + rect.height);
        }
        else if (rect.height == 1)
        {
            g.drawLine(rect.x, rect.y, rect.x + rect.width, rect.y);
        }
        else
        {
            // draw outer border
            g.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);

            if (rect.width == 3 || rect.height == 3)
            {
                g.drawRect(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2);
            }
            g.drawRect(rect.x + 1, rect.y + 1, rect.width - 3, rect.height - 3);
            g.drawRect(rect.x + 2, rect.y + 2, rect.width - 5, rect.height - 5);
        }
    }

}
