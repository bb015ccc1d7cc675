/*
 * Draws a treemap of nested group and leaf nodes on an AWT canvas and turns mouse input into hover
 * highlights, pop-up summaries, an animated context menu, zooming, tracking and modified-flag
 * changes. The painter lays out and paints cells into its own buffer under the shared lock. update
 * then copies that buffer into the offscreen image, or straight to the screen in direct mode,
 * within the accumulated dirty rectangle, adds the highlight, group titles, menu and popup, and
 * copies the region to the screen. Zoom state lives in currentRoot, requestedGroup, zoomTarget and
 * zoomStack, and every zoom goes through zoomAndLayout. initialize must run before painting or
 * mouse handling, and update draws nothing until ready is true and the applet reports it is
 * running. Zoom, tracking, layout, press and hover changes are announced by dispatching events
 * through the applet's component, and some also post update messages.
 */
package fenrevel;

import java.applet.AppletContext;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Stack;

import events.MouseClickOpenMenuEvent;
import events.MouseDownOnCellEvent;
import events.MouseMotionEvent;
import events.MouseOverCellEvent;
import events.MouseOverGroupEvent;
import events.RedrawTreemapEvent;
import events.HCComponent;
import events.TrackEvent;
import events.ZoomEvent;
import welvetro.ClickMenuInterface;
import sybedex.MouseOverLayout;
import postoffice.ExtendedUpdateMessage;
import postoffice.HCUpdateMessage;

/**
 * Fields fall into collaborators set at construction or in initialize, zoom state, hover and menu
 * state, and drawing state; the dirty rectangle and the painter's drawing are shared with update
 * under lock.
 */
public class HoneycombCanvas extends Canvas
{
	/**
	 * Set by initialize; when true, menu action names and bulk track counts are printed to
	 * standard output.
	 */
	boolean verbose = false;

	FieldApplet applet;
	/**
	 * Graphics of offscreenImage when drawing is buffered; update replaces it with the incoming
	 * Graphics in direct mode, pause and reset null it, and zoomAndLayout falls back to the
	 * canvas's own Graphics because prepareMenu measures the menu with it.
	 */
	Graphics offGraphics;


	/**
	 * Draws the hover or pressed highlight in update; set by initialize, so it is null until then.
	 */
	NodeHighlighter renderer;
	/**
	 * Maps a mouse point to a node when findGroupAt finds no group there; set by initialize.
	 */
	NodeFinder nodeFinder;

	/**
	 * Owns layout and the cell buffer: squarify computes bounds, layout paints the cells, and
	 * getBuffer is the image update copies out.
	 */
	TreeMapPainter painter;

	/**
	 * Source tree, used to find groups again when zooming and to read sortedNodes, nodes and
	 * groupCount.
	 */
	TreeMapData data;

	/* cmds from context menu */
	public static final String ZOOMIN_CMD = "ZOOMIN";
	/**
	 * Action names are compared with equals against the configured or per-node action lists.
	 * ZOOMTO zooms to the clicked group, or to a leaf's parent group, and pushes the old root onto
	 * zoomStack.
	 */
	public static final String ZOOMTO_CMD = "ZOOMTO";
	/**
	 * Returns to the root popped from zoomStack; ignored while currentRoot has no parent group.
	 */
	public static final String ZOOMOUT_CMD = "ZOOMOUT";
	/**
	 * TRACK and UNTRACK mark or unmark the clicked leaf, or every leaf under a clicked group;
	 * updateMenuTrackLabels rewrites one into the other to match the node's state.
	 */
	public static final String TRACK_CMD = "TRACK";
	public static final String UNTRACK_CMD = "UNTRACK";
	/**
	 * Only closes the menu; any other unknown, non-null action name is treated as a URL template.
	 */
	public static final String CLOSE_CMD = "CLOSE";

	/**
	 * Bulk commands acting on all leaves or only on displayable ones, and on the modified markers.
	 */
	public static final String UNTRACK_ALL_CMD = "UNTRACKALL";
	public static final String UNTRACK_VISIBLE_CMD = "UNTRACKVISIBLE";
	public static final String TRACK_VISIBLE_CMD = "TRACKVISIBLE";
	public static final String UNTRACK_MODIFIED_CMD = "UNTRACKMODIFIED";
	public static final String TRACK_MODIFIED_CMD = "TRACKMODIFIED";
	public static final String CLEAR_MOD_STATUS_CMD = "CLEARMODSTATUS";
	public static final String CLEAR_VISIBLE_MOD_CMD = "CLEARVISIBLEMOD";
	public static final String CLEAR_ALL_MOD_CMD = "CLEARALLMOD";

	/**
	 * Mirrors whether modified markers are shown; the TRACKMODIFIED and UNTRACKMODIFIED actions
	 * set it, and disableMenuItems greys out whichever of the two would repeat the current state.
	 */
	public boolean trackModified = false;

	/**
	 * Only MODE_NORMAL shows the hover popup while the mouse moves; MODE_ALT shows it on mouse
	 * down through a temporary switch to normal, and MODE_INLINE opens the menu without animation
	 * at a fixed popup width of 200.
	 */
	public static int MODE_NORMAL = 0;
	public static int MODE_ALT = 1;
	public static int MODE_INLINE = 2;
	public int displayMode = MODE_NORMAL;
	/**
	 * Makes mouseMove reprocess a target even when it is already hoverNode; true only during
	 * mouseDown's temporary normal-mode call.
	 */
	boolean forceHover = false;

	//events:
	protected MouseMotionEvent hcEventL;
	/**
	 * Each event field keeps the last event built before it was handed to eventSource; a new event
	 * object replaces it on every dispatch.
	 */
	protected MouseOverCellEvent mouseOverCellEvent;
	protected MouseOverGroupEvent mouseOverGroupEvent;
	protected MouseClickOpenMenuEvent mouseClickCellEvent;
	protected MouseDownOnCellEvent mouseDownCellEvent;
	protected TrackEvent trackEvent;
	protected ZoomEvent zoomEvent;
	protected RedrawTreemapEvent redrawEvent;

	/**
	 * Component taken from the applet at construction; every event this canvas raises is
	 * dispatched through it.
	 */
	protected HCComponent eventSource = null;

	/**
	 * Most recent node given a track color by setLastColoredNode, which recolors it when another
	 * node is colored.
	 */
	Node lastColoredNode = null; //the last node we colored
	/**
	 * Roots saved by zoom-to and zoom-in so zoom-out can return to them; emptied by
	 * clearZoomHistory and reset.
	 */
	Stack zoomStack = new Stack();
	/**
	 * Node last accepted as under the cursor, either a group from findGroupAt or a node from
	 * nodeFinder; menu and click actions act on it.
	 */
	Node hoverNode = null;
	Node selectedNode = null; //truly selected
	Node pinnedNode = null; //pinned highlight set from outside the canvas
	/**
	 * Last group a group mouse-over event was sent for, so moving inside the same group sends no
	 * repeat event.
	 */
	GroupNode hoverGroup = null;
	/**
	 * Group passed to zoomToGroup; zoom-out is disabled while it is the current root, and
	 * findZoomGroup falls back to it.
	 */
	GroupNode requestedGroup = null;
	GroupNode currentRoot = null; // current zoom level - may be superset due to depth requirements
	GroupNode zoomTarget = null; // most recently selected zoom level
	/**
	 * Pop-up rectangle; also the preferred menu width in prepareMenu and the box animateMenu
	 * slides.
	 */
	Rectangle hoverBounds = new Rectangle(0, 0, 0, 0);
	/**
	 * Menu rectangle; update clips the menu drawing to it.
	 */
	Rectangle menuBounds = new Rectangle(0, 0, 0, 0);
	/**
	 * Distance the popup slides when the menu opens, set by placePopupInHover to minus half the
	 * menu height when the menu goes below the popup and plus half when it goes above.
	 */
	int menuOffsetY = 0;
	/**
	 * Subtracted from the menu's y when it is drawn, so the menu content can slide inside its clip
	 * during the open and close animation.
	 */
	int menuScrollY = 0;
	boolean hoverPopupShown = false;	// is popup visible
	/**
	 * True when the popup belongs to a group found by findGroupAt; update then passes false for
	 * the parent outline and true in place of validHover to drawHilight.
	 */
	boolean inHoverMode = false;
	/**
	 * True from the start of the open animation until closeMenu; while true, moves and clicks go
	 * to the menu.
	 */
	boolean menuOpen = false;
	boolean clickPending = false;			// if true, the next mouse up does not open the menu
	/**
	 * Set when the button goes down on a menu item, so mouseDrag keeps feeding moves to the menu
	 * until mouseUp clears it.
	 */
	boolean menuClickPending = false;
	/**
	 * True while the button is held over the pressed node; mouseDrag switches between pressed and
	 * hover highlight only when the cursor crosses that node's edge.
	 */
	boolean pressedOnCell = false;
	int hilightMode = 1;			// 1 = hover, 0 = select

	boolean drawDirect = false;			// If true, draw directly on display
	// else draw on offscreen Image
	boolean ready = false;
	Dimension canvasSize = null;		// Dimension of currently allocated image

	/**
	 * Nodes holding a track image or color; clearTrackedImages removes both marks from every
	 * entry.
	 */
	FastVector trackedNodes = new FastVector(20, 20);
	/**
	 * Leaves whose modified flag is set; setModifiedFlag keeps each node in it at most once.
	 */
	FastVector modifiedNodes = new FastVector(20, 20);



	/**
	 * Guards dirtyRect and the painter's layout and buffer drawing, so update never copies a
	 * half-painted buffer.
	 */
	Object lock = new Object();
	/**
	 * Alternates the layout-failure notice: the first failure offers help and sets it, the next
	 * failure reports the attempt failed and clears it.
	 */
	boolean autocorrectAttempted = false;
	Rectangle dirtyRect = new Rectangle();	// Area of offscreen image to be redisplayed
	/**
	 * Back buffer the size of canvasSize; allocated by updateSize, flushed by pause and reset.
	 */
	Image offscreenImage = null;
	/**
	 * Menu that measures, draws and hit-tests the item list; set by initialize.
	 */
	ClickMenuInterface contextMenu;

	/**
	 * Stores collaborators only; renderer, contextMenu and nodeFinder stay null until initialize,
	 * and nothing is drawn until a size is set and ready becomes true.
	 */
	public HoneycombCanvas(FieldApplet applet, boolean drawDirect, TreeMapPainter painter, TreeMapData data)
	{
		this.applet = applet;

		this.painter = painter;
		this.data = data;
		this.drawDirect = drawDirect;
		this.eventSource = applet.getHCComponent();
	}

	/**
	 * Leaves currentRoot and requestedGroup as they are, so the view stays zoomed while zoom-out
	 * has no saved root to return to.
	 */
	public void clearZoomHistory()
	{
		while (zoomStack.empty() == false) zoomStack.pop();
		zoomTarget = null;
	}

	/**
	 * Sets only the flag; nothing is marked dirty, so the change shows at the next repaint that
	 * covers the popup.
	 */
	public void setPopupVisible(boolean visible)
	{
		hoverPopupShown = visible;
	}

	//the last selected cell id has to be found again in the new leaf array
	public String selectNodeByValue(String selectedCellId, Node[] leafArray, int cellIdIndex)
	{
		// Returns null when the cell is found, when no cell is named, or when there is no leaf
		// array; a message comes back only when an id was given but the data has no id column
		// (index -1). If no leaf matches, selectedNode keeps its previous value.
		String ret = null;

		if (cellIdIndex == -1 || selectedCellId == null || leafArray == null)
		{
			if (cellIdIndex == -1 && selectedCellId != null)
			{
				System.err.println("ERROR: no cell UID; can't apply last selected cell from state");
				ret = "No cell IDs in data; unable to restore last selected cell";
			}

		} else
		{
			// The literal "-1" means no selection; it is tested as a string, so "-1.0" would be
			// parsed and searched for instead.
			if (selectedCellId.equals(String.valueOf(-1)))
			{
				//no selected cell
				return ret;
			}

			// The id is parsed as a double and compared exactly with values[cellIdIndex];
			// non-numeric text makes the Double constructor throw NumberFormatException, which is
			// not caught here. The first matching leaf wins.
			double selId = new Double(selectedCellId).doubleValue();
			for (int ii = 0; ii < leafArray.length; ii++)
			{
				double cellUID = leafArray[ii].values[cellIdIndex];
				if (cellUID == selId)
				{
					selectedNode = leafArray[ii];
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Replaces the whole tracked set from saved state: entries are "id" or "id,flags" and are
	 * matched against values[cellIdIndex] of each leaf. Returns null on success or when there is
	 * nothing to do, otherwise a message for the caller to show.
	 */
	public String trackNodesByValues(String[] cellIds, Node[] leafArray, int cellIdIndex)
	{
		String ret = null;

		// Earlier tracking is cleared first, so even the error paths leave no tracked cells.
		clearTrackedImages();

		// An empty id list returns null after clearing; ids given without an id column return a
		// message.
		if (cellIdIndex == -1 || cellIds.length == 0 || leafArray == null)
		{
			if (cellIdIndex == -1 && cellIds.length > 0)
			{
				System.err.println("ERROR: no cell UID; can't apply tracked cells from state");
				ret = "No cell IDs in data; unable to track any of " + cellIds.length + " cells";
			}

		} else
		{
			//make temporary double array using cellIds:
			double[] cellIdsD = new double[cellIds.length];
			// Bit 1 selects the track image, bit 2 the track color.
			int[] types = new int[cellIds.length]; //tracking type, image or color
			int tx;
			for (int ii = 0; ii < cellIdsD.length; ii++)
			{
				// Parsing examples: "42" gives image; "42,C" is lowercased to "c" and gives color;
				// "42,ic" finds 'i' first and gives image only; "42,x" leaves type 0, so the leaf
				// is listed as tracked but gets neither mark.
				tx = cellIds[ii].indexOf(',');
				if (tx == -1)
				{
					cellIdsD[ii] = new Double(cellIds[ii]).doubleValue();
					types[ii] = 1;
				} else
				{
					cellIdsD[ii] = new Double(cellIds[ii].substring(0, tx)).doubleValue();
					String trackType = cellIds[ii].substring(tx + 1).toLowerCase();

					tx = trackType.indexOf('i');
					if (tx != -1)
					{
						//image
						types[ii] = 1;
					} else
					{
						tx = trackType.indexOf('c');
						if (tx != -1)
						{
							//color
							types[ii] |= 2;
						}
					}
				}
			}

			// leafCount is the number of ids still unmatched; matched ids are removed, so the
			// outer loop stops once every id has been found.
			int leafCount = cellIdsD.length;
			for (int ll = 0; ll < leafArray.length && leafCount != 0; ll++)
			{
				double cellUID = leafArray[ll].values[cellIdIndex];

				for (int ii = 0; ii < leafCount; ii++)
				{
					// Each leaf matches at most one id and each id is consumed by the first leaf
					// carrying it; a repeated id needs a second leaf with the same value to be
					// matched.
					if (cellUID == cellIdsD[ii])
					{
						trackedNodes.addElement(leafArray[ll]);

						if ((types[ii] & 1) > 0)
						{ //track image, simple case:
							leafArray[ll].putData("_TRACK_IMG",
									applet.settings.get(Statics.CELL_TRACK_IMAGE));
						} else if ((types[ii] & 2) > 0)
						{
							//track color; use default color 1, falling back to color 0
							Color dcol = ((Color[]) applet.settings.get(Statics.CELL_TRACK_COLORS))[1];
							// Falls back to the primary color when the secondary slot is empty.
							if (dcol == null)
							{
								dcol = ((Color[]) applet.settings.get(Statics.CELL_TRACK_COLORS))[0];
							}

							leafArray[ll].putData("_TRACK_COL", dcol);
						}

						//now remove from cellIdsD array of double cellIds:
						leafCount--;
						// Shifts the remaining tail left over the matched slot; e.g. ids [5,7,9]
						// with 7 matched at index 1: leafCount becomes 2, 9 moves to index 1, and
						// only [5,9] are searched next.
						System.arraycopy(cellIdsD, ii + 1, cellIdsD, ii, leafCount - ii);
						//and the type
						System.arraycopy(types, ii + 1, types, ii, leafCount - ii);

						break;
					}
				}
			}
			// Ids left unmatched are printed and counted in the returned message.
			if (leafCount != 0)
			{
				System.err.print("ERROR: couldn't find these tracked cells: ");
				for (int ii = 0; ii < leafCount; ii++)
				{
					System.err.print(cellIdsD[ii] + " ");
				}
				System.err.print("\n");
				ret = "Unable to find " + leafCount + " cells to track";
			}
		}
		return ret;
	}

	/**
	 * Resizes the painter and, in buffered mode, reallocates the back buffer when the size differs
	 * from canvasSize. ready is cleared while this runs and restored at the end, so a canvas that
	 * was paused stays paused until resume.
	 */
	public void updateSize(Dimension size, MediaTracker mt)
	{
		boolean tmpReady = ready;
		ready = false;				// Force repaint()


		// On both early returns ready stays false, so update keeps rescheduling itself until
		// resume or a layout sets it again.
		if (size.width == 0 || size.height == 0)
		{
			return;		// No geometry yet.  Just quit.
		} else if (size.width <= 0 || size.height <= 0)
		{
			// A negative size also tells the applet its initial dimensions are not usable.
			System.out.println("Warning: invalid width+height for applet dimension, skipping updateSize");
			//this can happen if user calls updateSize when canvas hasn't been sized yet.
			applet.setInitDimOk(false);

			return;
		}

		painter.updateSize(size, mt);

		// A new buffer is made only for a new size; with an unchanged size, or in direct mode,
		// offGraphics is cleared and resume fetches it again from the existing image.
		if ((!drawDirect) && (canvasSize == null ||
				canvasSize.width != size.width ||
				canvasSize.height != size.height))
		{
			if (offscreenImage != null)
			{
				offscreenImage.flush();
				offscreenImage = null;
			}

			offscreenImage = applet.createImage(size.width, size.height);
			// The new image is registered with the tracker and waited for; an interrupt ends the
			// wait early, and the image is removed from the tracker afterwards.
			mt.addImage(offscreenImage, 6);

			try
			{
				mt.waitForID(6);
			} catch (InterruptedException e)
			{
			}

			mt.removeImage(offscreenImage);

			// Now, get a graphic context for drawing into the offscreen image
			offGraphics = offscreenImage.getGraphics();
		} else
		{
			offGraphics = null;
		}

		// canvasSize keeps the caller's Dimension object; placePopupNear, placePopupInHover and
		// computeZoomBounds read it.
		canvasSize = size;
		// The whole canvas is marked for the next copy.
		addDirtyRect(bounds());

		ready = tmpReady; //set it back, let someone call resume().
	}

	/**
	 * Must run before the canvas is painted or receives mouse events, since it supplies the
	 * highlighter, menu and node finder; it ends by sizing the canvas through updateSize.
	 */
	public void initialize(MediaTracker mt, Dimension size,
						   NodeHighlighter renderer, boolean verbose, ClickMenuInterface contextMenu,
						   NodeFinder nodeFinder)
	{
		this.renderer = renderer;
		this.contextMenu = contextMenu;
		this.nodeFinder = nodeFinder;

		this.verbose = verbose;

		updateSize(size, mt);
	}

	/**
	 * While ready is false, update only reschedules itself. The buffer is flushed but kept, so
	 * resume can reuse it at the same size.
	 */
	public void pause()
	{
		ready = false;

		painter.releaseGraphics();

		if (drawDirect == false && offscreenImage != null)
		{
			offscreenImage.flush();
		}
		offGraphics = null;
	}

	/**
	 * Rebuilds painter graphics and the layout, then sets ready; exceptions from recomputeCells
	 * are swallowed and ready is still set. In buffered mode offscreenImage must already exist,
	 * which needs an earlier updateSize with a nonzero size.
	 */
	public void resume()
	{
		painter.createGraphics();

		try
		{
			recomputeCells();
		} catch (Exception e)
		{
		}

		if (drawDirect == false)
		{
			offGraphics = offscreenImage.getGraphics();
		}

		ready = true;
	}


	/**
	 * Paints only when size is null: the tree is drawn onto g2d at the component size and the
	 * canvas is then resumed; a non-null size does nothing.
	 */
	public void renderTo(Graphics2D g2d, Dimension size)
	{
		if (size == null)
		{
			drawAll(g2d, size);
			resume();
		}
	}

	/**
	 * Redraws the group titles; the spatial grid is cleared first and handed to each title draw,
	 * and findGroupAt later looks groups up in it. Settings come from applet.getParam here rather
	 * than from settings.
	 */
	protected void drawTreemap(Graphics2D g)
	{
		int level = ((Integer) applet.getParam(Statics.LEAF_INDENT)).intValue();

		SpatialGrid spatialGrid = (SpatialGrid) applet.getParam(Statics.SPATIAL_GRID);

		if (spatialGrid != null)
		{
			spatialGrid.clear();
		}

		drawGroups(g, currentRoot, level, spatialGrid);
	}

	/**
	 * Lays out and draws the whole tree into g2d at the canvas size; any exception is printed
	 * rather than thrown. Like renderTo, it draws only when size is null.
	 */
	public void drawAll(Graphics2D g2d, Dimension size)
	{
		try
		{
			if (size == null)
			{
				painter.setGraphics(g2d, getSize());
				recomputeCells();
				drawTreemap(g2d);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Drops view state, zoom history and the back buffer; with canvasSize null the next updateSize
	 * always allocates a new buffer. Tracked and modified lists, hoverPopupShown and menuOpen are
	 * kept.
	 */
	public void reset()
	{
		ready = false;

		clearZoomHistory();

		if (painter != null)
		{
			painter.reset();
		}

		offGraphics = null;

		lastColoredNode = null;
		hoverNode = null;
		selectedNode = null;
		pinnedNode = null;

		requestedGroup = null;
		currentRoot = null;
		zoomTarget = null;

		if (offscreenImage != null)
		{
			offscreenImage.flush();
		}

		offscreenImage = null;
		canvasSize = null;
	}

	/**
	 * Re-runs cell layout and painting at the current root with the current color settings,
	 * redraws the selected and pinned outlines and the labels, and marks the whole canvas dirty.
	 * It also sets ready, so every caller re-enables drawing.
	 */
	public void recomputeCells() throws Exception
	{
		int level = ((Integer) applet.settings.get(Statics.MAX_DEPTH)).intValue();
		// An unknown color value name gives index -1; only a warning is printed and layout
		// proceeds with it.
		int colorValueIndex = applet.getValueIndex((String) applet.settings.get(Statics.COLOR_VALUE));
		if (colorValueIndex == -1)
		{
			System.err.println("WARNING: invalid color value: " + applet.settings.get(Statics.COLOR_VALUE));
		}

		Object cMapKey = applet.settings.get(Statics.COLOR_FUNCTION);
		// Color functions are stored in settings under a key made of a fixed prefix plus the
		// configured function name; the alternate function falls back to the primary one when
		// absent.
		NodeColorInterface cif = (NodeColorInterface) applet.settings.get("`$^@" + cMapKey);

		cMapKey = applet.settings.get(Statics.ALT_COLOR_FUNCTION);
		NodeColorInterface altcif = (NodeColorInterface) applet.settings.get("`$^@" + cMapKey);
		if (altcif == null) altcif = cif;

		synchronized (lock)
		{
			// Layout and all buffer drawing run under lock so update cannot copy the buffer
			// halfway through; the node layout returns gets a marker below.
			Node startNode = painter.layout(currentRoot, colorValueIndex, level, cif, altcif, true);


			//selected bit after layout - so it will be 'on top':
			boolean outlineSelected = ((Boolean) applet.settings.get(Statics.OUTLINE_SELECTED)).booleanValue();
			// The selected outline needs OUTLINE_SELECTED on and the node displayable at the
			// current root.
			if (selectedNode != null && outlineSelected &&
					isDisplayable(selectedNode))
			{
				painter.drawBorder(selectedNode);
			}

			// A pinned node is outlined in the highlight color whenever it is displayable.
			if (pinnedNode != null && isDisplayable(pinnedNode))
			{
				Color hiliteColor = (Color) (applet.settings.get(Statics.HILITE_COLOR));

				painter.drawBorderWithColor(pinnedNode, hiliteColor);
			}

			painter.drawLabels();

			drawNodeMarker(startNode);

			// The dirty rectangle is replaced, not merged, since the whole buffer changed.
			dirtyRect = bounds();
			ready = true;
		}

	}


	//the desired group
	public void zoomToGroup(GroupNode node) throws Exception
	{
		// Zooms to a group given from outside. If a different zoom target is already set, that
		// target is looked up again in data: when found, the view zooms to it with aspect-kept
		// bounds, otherwise the requested node is shown with its children emptied. Without an
		// earlier target the node fills the canvas.
		requestedGroup = node;

		if (requestedGroup != zoomTarget && zoomTarget != null)
		{
			// With aspect keeping on, the requested node is first laid out over the whole canvas.
			if (((Boolean) applet.settings.get(Statics.ZOOM_KEEP_ASPECT)).booleanValue() == true)
			{
				layoutTreemap(node, bounds(), false);
			}

			//may be in a subtree.. and may have something above it.:
			GroupNode fgroup = data.findGroup(zoomTarget);

			if (fgroup == null)
			{
				// When the previous target no longer exists in data, the requested group is shown
				// with no children.
				node.children = new GroupNode[0];
				zoomAndLayout(node, bounds());

				return;
			} else
			{
				// zoomTarget becomes the group found in data while requestedGroup stays node, so
				// zoomAndLayout is told the root differs from the request.
				zoomTarget = fgroup;

				//zoom actual node with data.
				zoomAndLayout(fgroup, computeZoomBounds(fgroup.bounds, fgroup.tabHeight));
				return;
			}
		}

		zoomAndLayout(node, bounds());
	}


	/**
	 * Printing marks the whole canvas dirty so update copies every pixel, not just a clip.
	 */
	@Override
	public void print(Graphics g)
	{
		addDirtyRect(bounds());
		update(g);
	}

	// Force a complete refresh of the canvas
	@Override
	public void paint(Graphics g)
	{
		// Only the clip area is marked; update then copies just that region.
		addDirtyRect(g.getClipRect());
		update(g);
	}

	/**
	 * Loads pending realtime data into data and asks the applet for a full redraw only when the
	 * loader reports a change.
	 */
	private void loadRealtimeData()
	{
		if (applet.NewDataPresent.loadRealtimeData(applet, data))
		{
			applet.redrawTreemap(true);
		}

	}

	/**
	 * Copies the painter buffer into the back buffer within the dirty rectangle, adds the
	 * highlight, group titles, menu and popup, then copies the same rectangle to the screen; in
	 * direct mode all of this goes straight to the screen Graphics.
	 */
	@Override
	public void update(Graphics g)
	{
		Rectangle r1;
		boolean freeCanvasGraphics = false;
		Graphics g1, g2;

		// While not ready, or while the applet is not running, the repaint is retried after 100
		// ms.
		if (ready == false || applet.running() == false)
		{
			repaint(100);
			return;
		}


		// Pending data is consumed once: the field is cleared after loading so the next update
		// does not load it again.
		if (applet.NewDataPresent != null)
		{
			loadRealtimeData();
			applet.NewDataPresent = null;
		}

		SpatialGrid spatialGrid = (SpatialGrid) applet.settings.get(Statics.SPATIAL_GRID);

		synchronized (lock)
		{
			Rectangle clip;

			// The dirty rectangle is copied under lock; an empty one, with width plus height zero,
			// means nothing to draw.
			r1 = copyDirtyRect();
			if ((r1.width + r1.height) == 0)
			{
				return;
			}

			clip = g.getClipRect();
			// When the dirty area is larger than the system clip, a fresh canvas Graphics without
			// that clip is used and disposed at the end.
			if (clip != null && (r1.width > clip.width || r1.height > clip.height))
			{
				g = getGraphics();
				freeCanvasGraphics = true;
			}

			// In direct mode offGraphics becomes the screen Graphics, and the final copy below is
			// skipped.
			if (drawDirect)
			{
				offGraphics = g;
			}

			// The buffer is drawn at the origin through a dirty-area clip, so only that area
			// changes; clearing the rectangle while still under lock lets rectangles added from
			// now on start a fresh region.
			g1 = offGraphics.create();			// Get graphics context
			g1.clipRect(r1.x, r1.y, r1.width, r1.height);

			// Copy the painter's buffer into the dirty region
			g1.drawImage(painter.getBuffer(), 0, 0, null);
			clearDirtyRect();
		}

		boolean validHover = isDisplayable(hoverNode);

		// The current root itself is never highlighted.
		if (hoverNode != null && hoverNode != currentRoot)
		{
			Color hiliteColor = (Color) (applet.settings.get(Statics.HILITE_COLOR));
			boolean outlineSelected = ((Boolean) applet.settings.get(Statics.HILITE_PARENT)).booleanValue();
			if (validHover)
			{
				// The parent outline is dropped when the hover node's parent is the current root.
				outlineSelected = outlineSelected && hoverNode.parentGroup != currentRoot;
			}

			// hilightMode 1 draws the hover look and 0 the pressed look.
			renderer.drawHilight(hoverNode,
					outlineSelected && !inHoverMode,
					hiliteColor, g1, hilightMode, validHover || inHoverMode, currentRoot);
		}

		int level = ((Integer) applet.settings.get(Statics.LEAF_INDENT)).intValue();

		// draw tree map
		synchronized (lock)
		{
			if (spatialGrid != null)
			{
				spatialGrid.clear();
			}

			// Group titles are drawn after the highlight so they stay on top of it.
			drawGroups(g1, currentRoot, level, spatialGrid );
		}

		// The popup layout depends on whether the hover node is a group or a cell.
		MouseOverLayout lm = null;
		if (hoverNode != null)
		{
			if (hoverNode.isGroup())
			{
				lm = (MouseOverLayout) applet.settings.get(Statics.GROUP_MOUSEOVER_LAYOUT);
			} else
			{
				lm = (MouseOverLayout) applet.settings.get(Statics.CELL_MOUSEOVER_LAYOUT);
			}
		}

		if (menuOpen)
		{
			Graphics g3 = g1.create();

			g3.clipRect(menuBounds.x, menuBounds.y, menuBounds.width, menuBounds.height);

			// The menu is drawn menuScrollY pixels above its clip top; the animation uses this to
			// reveal it from the bottom edge.
			contextMenu.draw(g3, applet.settings, menuBounds.x, menuBounds.y - menuScrollY, menuBounds.width);

			g3.dispose();
		}

		// The popup is drawn after the menu, so it covers the menu where they overlap.
		if (hoverPopupShown && lm != null)
		{
			Graphics g3 = g1.create();

			g3.clipRect(hoverBounds.x, hoverBounds.y, hoverBounds.width, hoverBounds.height);

			lm.paint(g3, applet, hoverBounds.x, hoverBounds.y);

			g3.dispose();
		}

		// Get rid of the graphics object now that we are done with it
		g1.dispose();



		// The whole back buffer is drawn but clipped to the dirty rectangle, so only the changed
		// area reaches the screen.
		if (drawDirect == false)
		{
			// Get graphics context
			g2 = g.create();

			g2.clipRect(r1.x, r1.y, r1.width, r1.height);

			// Copy new image to the canvas
			g2.drawImage(offscreenImage, 0, 0, null);

			g2.dispose();
		}

		// Only a Graphics created here is disposed; the one passed in belongs to AWT.
		if (freeCanvasGraphics)
		{
			g.dispose();
		}
	}

	/**
	 * Puts the popup beside the node, vertically centered on it, on the side facing the canvas
	 * center, then keeps it one pixel inside the canvas. Example: node (100,50,40,20), popup
	 * 120x60, canvas 800x600, spacing 5: y = 60 - 30 = 30; the node's center 120 is left of 400,
	 * so x = 100 + 40 + 5 = 145, giving (145,30,120,60). A node at x 700 instead gets x = 700 -
	 * 125 = 575.
	 */
	public void placePopupNear(Node node, Dimension popupSize)
	{
		int x = node.bounds.x;
		int y = node.bounds.y + node.bounds.height / 2;

		int nodeWidth = node.bounds.width;
		int popupWidth = popupSize.width;
		int popupHeight = popupSize.height;

		// y - .5*popupHeight
		y -= popupHeight / 2;

		int spacing = ((Integer) (applet.settings.get(Statics.POPUP_SPACING))).intValue();
		if (x + nodeWidth / 2 < canvasSize.width / 2)
		{
			x += nodeWidth + spacing;
		} else
		{
			x -= popupWidth + spacing;
		}

		if (x < 1)
		{
			x = 1;
		} else if (x + popupWidth > canvasSize.width - 1)
		{
			x = canvasSize.width - popupWidth - 1;
		}


		if (y < 1)
		{
			y = 1;
		} else if (y + popupHeight > canvasSize.height - 1)
		{
			y = canvasSize.height - popupHeight - 1;
		}

		setHoverBounds(x, y, popupWidth, popupHeight);
	}

	/**
	 * Places the menu next to the popup: if the popup's middle is in the lower half the menu goes
	 * below and menuY is minus half the menu height, otherwise above with plus half; animateMenu
	 * later slides the popup by menuY. Example: popup (100,400,150,60), canvas height 600, menu
	 * 100 high: middle 430 gives menu y 410 and menuY -50, so the popup ends at 350 to 410, right
	 * above the menu.
	 */
	public void placePopupInHover(Node node, Dimension popupSize)
	{
		// In inline mode the width is forced to 200 and the popup is placed first; treating it as
		// zero height then centers the menu on the popup's top edge.
		if (displayMode == MODE_INLINE)
		{
			popupSize.width = 200;
			placePopupNear(node, popupSize);
		}
		Rectangle bbox = new Rectangle(hoverBounds);

		if (displayMode == MODE_INLINE)
		{
			bbox.height = 0;
		}

		int x = bbox.x;
		int y = bbox.y + bbox.height / 2;

		int popupWidth = popupSize.width;
		int popupHeight = popupSize.height;

		int menuY = 0;

		if (y > canvasSize.height / 2)
		{
			y = y + (bbox.height - popupHeight) / 2;
			menuY = -popupHeight / 2;
		} else
		{
			y = y - (bbox.height + popupHeight) / 2;
			menuY = popupHeight / 2;
		}

		if (x < 1)
		{
			x = 1;
		} else if (x + popupWidth > canvasSize.width - 1)
		{
			x = canvasSize.width - popupWidth - 1;
		}

		// Clamping shifts menuY by the same amount the menu moved, so the slid popup still meets
		// the menu; e.g. a computed y of -10 becomes 1 and menuY grows by 11.
		if (y < 1)
		{
			menuY -= y - 1;
			y = 1;
		} else if (y + popupHeight > canvasSize.height - 1)
		{
			menuY -= y + popupHeight - canvasSize.height + 1;
			y = canvasSize.height - popupHeight - 1;
		}

		// Scroll starts at zero; animateMenu sets its own.
		setMenuBounds(x, y, popupWidth, popupHeight, menuY, 0);
	}


	/**
	 * Plots a one-pixel point in the node's color at the middle of its left edge, straight into
	 * the painter buffer; a null node draws nothing.
	 */
	private void drawNodeMarker(Node n)
	{
		if (n == null)
		{
			return;
		}

		Graphics g = painter.getBuffer().getGraphics();
		g.setColor(n.color);
		for (int ii = 0; ii < 5; ii++)
		{
			g.drawLine(n.bounds.x, n.bounds.y + n.bounds.height / 2,
					n.bounds.x, n.bounds.y + n.bounds.height / 2);
		}
	}

	/**
	 * Removes the track image and color from every listed node and empties the list.
	 */
	private void clearTrackedImages()
	{
		for (int ii = 0; ii < trackedNodes.size(); ii++)
		{
			Node n = (Node) trackedNodes.elementAt(ii);

			n.putData("_TRACK_IMG", null);
			n.putData("_TRACK_COL", null);
		}

		trackedNodes.removeAllElements();
	}

	/**
	 * Draws group titles depth-first: child groups go from last to first and then the group's own
	 * title, so a parent's title lands on top of its children's. Recursion stops at groups whose
	 * first child is a leaf.
	 */
	private void drawGroups(Graphics g, GroupNode root, int level,
							SpatialGrid spatialGrid)
	{
		Node[] children = root.children;
		// Auto groups other than the current root do not recurse. When the group has a title, only
		// children up to and including the first AutoGroupNode are drawn; e.g. children [A, B,
		// Auto, C] draw Auto, B, A and skip C.
		if ((!root.isAutoGroup() || root == currentRoot) && children.length > 0 && (children[0].isGroup()))
		{
			// with auto groups present, only draw the children up to and including the first one
			int ll = 0;
			for (; ll < children.length; ll++)
			{
				if (children[ll] instanceof AutoGroupNode && root.title != null)
				{
					ll++;
					break;
				}
			}

			for (ll--; ll >= 0; ll--)
			{
				drawGroups(g, (GroupNode) children[ll], level, spatialGrid);
			}

		}

		// An auto group that is the current root gets no title; any other group needs showTab.
		if ((!root.isAutoGroup() || root != currentRoot) && root.showTab)
		{
			drawGroupTitle(g, root, spatialGrid);
		}

	}


	/**
	 * Groups without a fill or text color are skipped. The title is built by Statics.fillData from
	 * the {TITLE} template, written into the group's range parameters, and those parameters are
	 * placed in slot 0 of the shared title format list before drawing.
	 */
	private void drawGroupTitle(Graphics g, GroupNode group, SpatialGrid spatialGrid)
	{
		if (group == null || group.fillColor == null || group.color == null)
		{
			return;
		}

		FastVector vFcs = (FastVector) applet.settings.get(Statics.TITLE_FORMATS);

		String label = Statics.fillData("{TITLE}", applet, group, "--");
		//the title format is shared, not cloned
		group.rangeParams.title = label;

		vFcs.setElementAt(group.rangeParams, 0);
		// Whether depth2 is zero picks two of the drawing flags; the spatial grid is passed along
		// with the title.
		painter.drawNodeText(group, g, vFcs, new float[3], group.fillColor, group.depth2 != 0, ((group.depth2 == 0)), false, spatialGrid);
	}


	/**
	 * Synchronized on the canvas rather than lock; only the new rectangle is marked dirty, so
	 * callers moving the box mark the old one first, as animateMenu does.
	 */
	private synchronized void setHoverBounds(int x, int y, int w, int h)
	{
		hoverBounds.reshape(x, y, w, h);
		addDirtyRect(hoverBounds);
	}

	/**
	 * Same pattern for the menu, also storing the offset and scroll that update and animateMenu
	 * read.
	 */
	private synchronized void setMenuBounds(int x, int y, int w, int h,
											int menuOffsetY, int menuScrollY)
	{
		menuBounds.reshape(x, y, w, h);
		this.menuOffsetY = menuOffsetY;
		this.menuScrollY = menuScrollY;
		addDirtyRect(menuBounds);
	}

	/**
	 * Slides the popup by menuOffsetY and grows or shrinks the menu on the calling thread,
	 * painting each frame synchronously with update and sleeping to the frame rate; positions
	 * follow elapsed time, not frame count. MENU_FRAME_RATE must be nonzero since 1000 is divided
	 * by it; e.g. 25 gives 40 ms frames.
	 */
	private void animateMenu(Node node, boolean opening)
	{
		// Animation time is controlled by the menu in and out duration settings.

		final Graphics graphics = getGraphics();

		// time math:
		//   startTime -- Time we started
		//   endTime   -- Time we'll be done
		//   deltaTime -- Length of the animation

		long startTime = System.currentTimeMillis();
		long prevTime = startTime; // previous time
		long sleepTime = 1000 / ((Integer) (applet.settings.get(Statics.MENU_FRAME_RATE))).intValue();

		// inDuration/outDuration is in ms
		long endTime;
		if (opening)
		{
			endTime = startTime + ((Integer) (applet.settings.get(Statics.MENU_IN_DURATION))).intValue();
		} else
		{
			endTime = startTime + ((Integer) (applet.settings.get(Statics.MENU_OUT_DURATION))).intValue();
		}

		long deltaTime = endTime - startTime;

		// Closing reverses the slide, moving the popup back by the same distance.
		int offset = menuOffsetY;

		if (!opening) offset = -offset;

		final Rectangle r = new Rectangle(hoverBounds);
		final Rectangle m = new Rectangle(menuBounds);
		// Compares the node's vertical middle with the canvas middle to choose which edge the menu
		// unrolls from.
		final boolean mouseInTop =
				(node.bounds.y + node.bounds.height / 2 <
						size().height / 2);

		final int hoverStopY = r.y + offset;

		int endMenuY;
		int endMenuHeight;
		int scrollY;

		// Opening starts the menu at zero height: in the top case at the lower of the node's and
		// popup's top edges, growing downward without scroll; in the bottom case at the higher of
		// their bottom edges with scroll at the full height, so the content's bottom stays on the
		// clip's bottom as it grows.
		if (opening)
		{
			endMenuY = m.y;
			endMenuHeight = m.height;
			m.height = 0;

			if (mouseInTop)
			{
				m.y = Math.max(node.bounds.y, r.y);
				scrollY = 0;
			} else
			{
				m.y = Math.min(r.y + r.height, node.bounds.y + node.bounds.height);
				scrollY = endMenuHeight;
			}
		} else
		{
			// Closing shrinks the menu to zero height toward the edge next to the popup's final
			// position.
			endMenuHeight = 0;
			scrollY = 0;

			if (mouseInTop)
			{
				endMenuY = Math.max(node.bounds.y, hoverStopY);
			} else
			{
				endMenuY = Math.min(hoverStopY + r.height, node.bounds.y + node.bounds.height);
			}
		}
		// The menu is marked open before the first frame so update draws it.
		setMenuBounds(m.x, m.y, m.width, m.height, menuOffsetY, scrollY);
		menuOpen = true;

		int startHoverY = r.y;
		int startMenuY = m.y;
		int startMenuHeight = m.height;

		// Deltas are totals from start to end; each frame moves to start plus delta times the
		// elapsed fraction.
		int deltaHoverY = hoverStopY - r.y;
		int deltaMenuY = endMenuY - m.y;
		int deltaMenuHeight = endMenuHeight - m.height;

		long frameStart = System.currentTimeMillis();
		// Repeat the animation until we're done
		while (((deltaMenuHeight > 0) && (m.height <= endMenuHeight)) ||
				((deltaMenuHeight < 0) && (m.height >= endMenuHeight)))
		{
			// The old boxes are marked dirty before moving them, so the area they leave is
			// repainted too.
			addDirtyRect(hoverBounds);
			addDirtyRect(menuBounds);
			setHoverBounds(r.x, r.y, r.width, r.height);
			setMenuBounds(m.x, m.y, m.width, m.height, menuOffsetY, scrollY);

			update(graphics);	// Draw the hoverBox, menu, etc

			long now = System.currentTimeMillis();
			// Elapsed fraction: with a 200 ms duration and 150 ms left, timeDiff is 1 - 0.75 =
			// 0.25, so a menu growing by 120 pixels targets 30 pixels above its start height.
			double timeDiff = 1f - (endTime - now) * 1f / (deltaTime * 1f);
			int dy, dmy, dh;
			// Each step is the target offset minus the distance already moved, so rounding does
			// not pile up across frames.
			dy = (int) (deltaHoverY * timeDiff - (r.y - startHoverY));
			dmy = (int) (deltaMenuY * timeDiff - (m.y - startMenuY));
			dh = (int) (deltaMenuHeight * timeDiff - (m.height - startMenuHeight));
			r.y += dy;
			m.y += dmy;
			m.height += dh;

			// For a menu below the node, scroll tracks the missing height so the content's bottom
			// stays aligned with the clip's bottom.
			if ((!mouseInTop) && opening)
			{
				scrollY = Math.abs(endMenuHeight - m.height);
			} else if (!mouseInTop && !opening)
			{
				scrollY = Math.abs(startMenuHeight - m.height);
			}

			// frameTime is the time since the previous frame began; only the rest of the frame
			// period is slept.
			long frameTime = now - frameStart;

			if (frameTime < sleepTime)
			{
				try
				{
					Thread.sleep(sleepTime - frameTime);
				} catch (InterruptedException e)
				{
				}
			}
			frameStart = now;
		}

		// The loop exits once the height passes its end value, so the end positions are set
		// exactly here; a zero height change skips the loop entirely.
		r.y = hoverStopY;
		m.y = endMenuY;
		m.height = endMenuHeight;

		addDirtyRect(hoverBounds);
		addDirtyRect(menuBounds);
		setHoverBounds(r.x, r.y, r.width, r.height);
		setMenuBounds(m.x, m.y, m.width, m.height, menuOffsetY, 0);

		// In the alternate and inline modes the popup disappears with the menu.
		if (!opening && displayMode != MODE_NORMAL)
		{
			hoverPopupShown = false;
		}

		// Make sure we see the last frame
		update(graphics);
		graphics.dispose();
	}

	/**
	 * Returns the painter's squarify result; zoomAndLayout treats false as the tree not fitting
	 * and shows a notice.
	 */
	private boolean layoutTreemap(GroupNode root, Rectangle bounds, boolean setParentBounds)
	{
		int maxDepth = ((Integer) applet.settings.get(Statics.MAX_DEPTH)).intValue();
		int leafIndent = ((Integer) applet.settings.get(Statics.LEAF_INDENT)).intValue();
		int parentIndent = ((Integer) applet.settings.get(Statics.PARENT_INDENT)).intValue();

		return painter.squarify(root, maxDepth, leafIndent, parentIndent, bounds, setParentBounds);
	}

	/**
	 * Makes newRoot the current root, lays it out into newBounds and paints it as recomputeCells
	 * does, repositions the popup and menu for the hover node, shows a notice if layout failed,
	 * and dispatches a redraw event at the end whether or not it did.
	 */
	private void zoomAndLayout(GroupNode newRoot, Rectangle newBounds) throws Exception
	{
		// prepareMenu measures with offGraphics, so a canvas Graphics is used when there is none.
		if (offGraphics == null)
		{
			offGraphics = getGraphics();
		}

		// A null root changes nothing further.
		if (newRoot == null)
		{
			return;
		}
		currentRoot = newRoot;

		data.setPostGenComputationalAttributes(applet, requestedGroup, currentRoot);

		// The parent-bounds flag is true when the new root is not the requested group.
		boolean layoutOk = layoutTreemap(currentRoot,
				newBounds,
				(requestedGroup != currentRoot));

		int colorValueIndex = applet.getValueIndex((String) applet.settings.get(Statics.COLOR_VALUE));
		if (colorValueIndex == -1)
		{
			System.err.println("WARNING: invalid color value: " + applet.settings.get(Statics.COLOR_VALUE));
		}

		Object cMapKey = applet.settings.get(Statics.COLOR_FUNCTION);
		NodeColorInterface cif = (NodeColorInterface) applet.settings.get("`$^@" + cMapKey);

		cMapKey = applet.settings.get(Statics.ALT_COLOR_FUNCTION);
		NodeColorInterface altcif = (NodeColorInterface) applet.settings.get("`$^@" + cMapKey);
		if (altcif == null) altcif = cif;

		int level = ((Integer) applet.settings.get(Statics.MAX_DEPTH)).intValue();
		synchronized (lock)
		{
			Node startNode = painter.layout(currentRoot, colorValueIndex, level, cif, altcif, true);


			//selected bit after layout - so it will be 'on top':
			boolean outlineSelected = ((Boolean) applet.settings.get(Statics.OUTLINE_SELECTED)).booleanValue();
			if (selectedNode != null && outlineSelected &&
					isDisplayable(selectedNode))
			{
				painter.drawBorder(selectedNode);
			}

			if (pinnedNode != null && isDisplayable(pinnedNode))
			{
				Color hiliteColor = (Color) (applet.settings.get(Statics.HILITE_COLOR));

				painter.drawBorderWithColor(pinnedNode, hiliteColor);
			}
			painter.drawLabels();

			drawNodeMarker(startNode);

			// A hover node still displayable at the new root keeps its popup, moved next to its
			// new bounds, and its menu is rebuilt when open; otherwise hover, popup and menu are
			// all dropped.
			if (hoverNode != null)
			{
				if (isDisplayable(hoverNode))
				{
					Dimension popupSize = new Dimension(hoverBounds.width, hoverBounds.height);
					placePopupNear(hoverNode, popupSize);
					// Rebuild the menu for the new layout if there is one
					if (menuOpen)
					{
						prepareMenu(hoverNode);
					}

					// The popup is then shifted by menuOffsetY, the same offset the open animation
					// applies.
					setHoverBounds(hoverBounds.x, hoverBounds.y + menuOffsetY,
							hoverBounds.width, hoverBounds.height);
				} else
				{
					hoverNode = null;
					hoverPopupShown = false;
					menuOpen = false;
				}
			}

			dirtyRect = bounds();
			ready = true;
		}

		// Failure notices alternate: the first failure offers Autocorrect and Ignore when auto
		// grouping is unset and there are at least 10 groups, otherwise only Ignore; the next
		// failure reports that autocorrect did not work and resets the cycle. E.g. 12 groups with
		// no auto grouping get the two-button notice.
		if (layoutOk == false)
		{
			String message = null;
			String button1 = null;
			String button2 = null;
			String button3 = null;

			if (autocorrectAttempted)
			{
				autocorrectAttempted = false;

				message = "Honeycomb Autocorrect attempt was unsuccessful.\n" +
						"If this Honeycomb View has filter options, you may be able to\n" +
						"manually correct this problem by changing the filters selected.";

				button1 = "Ignore";
			} else
			{
				autocorrectAttempted = true;

				if (applet.settings.get(Statics.AUTO_GROUPING) == null && data.groupCount >= 10)
				{
					message = "There is too much data for this Honeycomb View to be displayed correctly.\n" +
							"Select Autocorrect to have Honeycomb attempt to correct the problem by combining groups.\n" +
							"Select Ignore to manually correct the problem by changing the filters selected.";

					button2 = "Autocorrect";
					button3 = "Ignore";
				} else
				{
					message = "There is too much data for this Honeycomb View to be displayed correctly.\n" +
							"If this Honeycomb View has filter options, you may be able to\n" +
							"manually correct this problem by changing the filters selected.";

					button1 = "Ignore";
				}
			}

			applet.PopupNotice(message, button1, button2, button3);
		}
		{
			// Sent after every zoom layout, whether or not it succeeded.
			redrawEvent = new RedrawTreemapEvent(eventSource, 131075, "REDRAW_TREEMAP");
			eventSource.dispatchHCEvent(redrawEvent);
		}
	}

	/**
	 * Restarts the failure notice cycle and requests a repaint.
	 */
	public void resetAutocorrect()
	{
		autocorrectAttempted = false;
		repaint();
	}


	/**
	 * Builds the menu for a node: picks group or cell labels, rewrites track labels to match the
	 * node, measures the menu at the popup's width, places it, then disables items. Returns false,
	 * showing nothing, when no labels are configured.
	 */
	private boolean prepareMenu(Node n)
	{
		String[] theMenu = null;

		if (n.isGroup())
		{
			theMenu = (String[]) applet.settings.get(Statics.GROUP_MENU_LABELS);
		} else
		{
			theMenu = (String[]) applet.settings.get(Statics.CELL_MENU_LABELS);
		}

		updateMenuTrackLabels(theMenu, n);
		if (theMenu == null)
		{
			return false;
		} else
		{
			contextMenu.setData(theMenu);
		}

		int preferredWidth = hoverBounds.width;
		Dimension popupSize;
		popupSize = contextMenu.prepare(
				offGraphics, applet.settings, preferredWidth,
				n, applet );

		placePopupInHover(n, popupSize);

		//disable items after the popup is placed and before animation happens.
		String[] theActions = null;
		if (n.isGroup())
		{
			theActions = (String[]) applet.settings.get(Statics.GROUP_MENU_ACTIONS);
		} else
		{
			// A cell's own action list overrides the configured one, while labels still come from
			// settings, so the two must line up by index.
			if (n.menuActions != null)
			{
				theActions = n.menuActions;
			} else
			{
				theActions = (String[]) applet.settings.get(Statics.CELL_MENU_ACTIONS);
			}
		}

		disableMenuItems(contextMenu, theActions, n);

		return true;
	}


	/**
	 * The replacement color comes from the group or cell palette according to the previous node's
	 * kind; if that slot is null the previous node keeps its color.
	 */
	private void setLastColoredNode(Node n)
	{
		//the previously color-tracked node gets switched from color 0 to color 1
		if (lastColoredNode != null)
		{
			Color[] cols;
			Color lcc;
			if (lastColoredNode.isGroup())
			{
				cols = (Color[]) applet.settings.get(Statics.GROUP_TRACK_COLORS);
			} else
			{
				cols = (Color[]) applet.settings.get(Statics.CELL_TRACK_COLORS);
			}
			lcc = cols[1];
			if (lcc != null)
			{
				lastColoredNode.putData("_TRACK_COL", lcc);

			}
		}
		lastColoredNode = n;
	}

	/**
	 * Resolves an action name for the node and runs it; index -1 means a plain click on a leaf and
	 * uses the configured click action. Afterwards it may relayout, posts an update message,
	 * closes the menu unless a zoom is set to keep it open, and repaints.
	 */
	private void performMenuAction(Node hoveredCell, int actionIndex) throws Exception
	{
		String actionName;
		boolean layoutRequired = false;
		boolean zoomAction = false;

		//GETTING the actionName to be acted upon from..
		if (hoveredCell.isGroup())
		{
			// Group actions are indexed directly; with no configured list nothing happens.
			String[] theActions = (String[]) applet.settings.get(Statics.GROUP_MENU_ACTIONS);
			if (theActions == null)
			{
				return;
			}
			actionName = theActions[actionIndex];
		} else if (actionIndex == -1)
		{
			// A blank click action is dropped; a zoom-out click is dropped while the current root
			// is the requested group; zoom-in and zoom-to clicks are dropped under the same
			// conditions that disable those menu items.
			actionName = (String) applet.settings.get(Statics.CELL_CLICK_ACTION);
			if (actionName != null && actionName.trim().length() == 0)
			{
				actionName = null;
			} else if (actionName.equals(ZOOMOUT_CMD) && currentRoot == requestedGroup)
			{
				actionName = null;
			} else if (actionName.equals(ZOOMIN_CMD) && currentRoot.children != null && (hoveredCell == currentRoot || !currentRoot.children[0].isGroup() || hasSingleChildPath()))
			{
				if (canZoomIn()) actionName = null;
			} else if (actionName.equals(ZOOMTO_CMD) && currentRoot.children != null && (hoveredCell == currentRoot || !currentRoot.children[0].isGroup() || hasSingleChildPath()))
			{
				if (canZoomIn()) actionName = null;
			}

		} else
		{
			if (hoveredCell.menuActions != null)
			{
				actionName = hoveredCell.menuActions[actionIndex];
			} else
			{
				String[] theActions = (String[]) applet.settings.get(Statics.CELL_MENU_ACTIONS);
				if (theActions == null)
				{
					return;
				}
				actionName = theActions[actionIndex];
			}

		}


		if (verbose)
		{
			System.out.println("menu action: " + actionName);
		}
		// Track and untrack pick the image and primary color by node kind; if both are null
		// nothing changes. A group passes the change to every leaf below it.
		if (TRACK_CMD.equals(actionName) || UNTRACK_CMD.equals(actionName))
		{
			Image trackImage = null;
			Color trackColor = null;
			if (hoveredCell.isGroup())
			{
				trackImage = (Image) applet.settings.get(Statics.GROUP_TRACK_IMAGE);
			} else
			{
				trackImage = (Image) applet.settings.get(Statics.CELL_TRACK_IMAGE);
			}
			if (hoveredCell.isGroup())
			{
				trackColor = ((Color[]) applet.settings.get(Statics.GROUP_TRACK_COLORS))[0];
			} else
			{
				trackColor = ((Color[]) applet.settings.get(Statics.CELL_TRACK_COLORS))[0];
			}

			synchronized (trackedNodes)
			{
				if (trackImage != null || trackColor != null)
				{
					if (trackColor != null)
					{
						setLastColoredNode(hoveredCell);
					}

					layoutRequired = true;

					if (hoveredCell.isGroup())
					{
						setGroupTracked((GroupNode) hoveredCell, trackImage, trackColor, TRACK_CMD.equals(actionName));
					} else
					{
						setNodeTracked(hoveredCell, trackImage, trackColor, TRACK_CMD.equals(actionName));
					}
				}
			}
		} else if (ZOOMTO_CMD.equals(actionName) && hoveredCell.parentGroup != null)
		{
			// Nodes without a parent group cannot be zoomed to. A leaf zooms to its parent group;
			// the old root is pushed for zoom-out, a ZOOM_TO event carries the cell id, and the
			// new root is laid out into bounds that keep the group's aspect excluding its tab
			// height.
			zoomAction = true;

			if (hoveredCell.isGroup())
			{
				zoomTarget = (GroupNode) hoveredCell;
			} else
			{
				zoomTarget = hoveredCell.parentGroup;
			}

			zoomStack.push(currentRoot);

			zoomEvent = new ZoomEvent(eventSource, 131074, "ZOOM_TO");
			double cellId = applet.getCellId(hoveredCell);
			zoomEvent.setCellId(cellId);
			if (Statics.INSTRUMENT)
			{
				System.out.println("triggering zoomEvent via dispatchHCEvent...");
			}
			eventSource.dispatchHCEvent(zoomEvent);

			//compute the new bounds- we have our target:
			zoomAndLayout(zoomTarget, computeZoomBounds(zoomTarget.bounds, zoomTarget.tabHeight));


		} else if (ZOOMIN_CMD.equals(actionName) && hoveredCell.parentGroup != null)
		{
			zoomAction = true;

			// The climb starts at the node's group, follows tree when set and parentGroup
			// otherwise, and stops at a group whose tree is the root or whose parent is the root
			// with no tree. Example: R > G1 > G2 > leaf with R the root: start at G2, move to G1,
			// stop since G1's parent is R. The node must lie below the current root.
			GroupNode parentNode = (hoveredCell.isGroup()) ? (GroupNode) hoveredCell : hoveredCell.parentGroup;

			// Walk up to the group just below currentRoot
			while ((parentNode.tree != currentRoot) && (!(parentNode.parentGroup == currentRoot &&
					parentNode.tree == null)))
			{

				if (parentNode.tree != null)
				{
					parentNode = parentNode.tree;
				} else
				{
					parentNode = parentNode.parentGroup;
				}
			}

			zoomTarget = parentNode;
			zoomStack.push(currentRoot);

			zoomEvent = new ZoomEvent(eventSource, 131074, "ZOOM_IN");
			double cellId = applet.getCellId(hoveredCell);
			zoomEvent.setCellId(cellId);
			if (Statics.INSTRUMENT)
			{
				System.out.println("triggering zoomEvent via dispatchHCEvent...");
			}
			eventSource.dispatchHCEvent(zoomEvent);

			zoomAndLayout(zoomTarget, computeZoomBounds(zoomTarget.bounds, zoomTarget.tabHeight));

		} else if (ZOOMOUT_CMD.equals(actionName) && currentRoot.parentGroup != null)
		{
			zoomAction = true;

			// Zoom-out pops the saved root, looks it up in data, and zooms there only if it is an
			// ancestor of the hovered node; otherwise findZoomGroup returns requestedGroup. No tab
			// height is subtracted here.
			zoomTarget = findZoomGroup(hoveredCell, data.findGroup((GroupNode) zoomStack.pop()));

			zoomEvent = new ZoomEvent(eventSource, 131074, "ZOOM_OUT");
			double cellId = applet.getCellId(hoveredCell);
			zoomEvent.setCellId(cellId);
			if (Statics.INSTRUMENT)
			{
				System.out.println("triggering zoomEvent via dispatchHCEvent...");
			}
			eventSource.dispatchHCEvent(zoomEvent);

			zoomAndLayout(zoomTarget, computeZoomBounds(zoomTarget.bounds, 0));

		} else if (UNTRACK_ALL_CMD.equals(actionName))
		{
			untrackAll();
		} else if (UNTRACK_VISIBLE_CMD.equals(actionName))
		{
			untrackVisible();
		} else if (TRACK_VISIBLE_CMD.equals(actionName))
		{
			trackVisible();
		} else if (UNTRACK_MODIFIED_CMD.equals(actionName))
		{
			// The flag follows the action, so disableMenuItems greys out the command just used.
			untrackModified();
			trackModified = false;
		} else if (TRACK_MODIFIED_CMD.equals(actionName))
		{
			trackModified();
			trackModified = true;
		} else if (CLEAR_MOD_STATUS_CMD.equals(actionName))
		{
			// Clearing modified status changes the node's marks, so a relayout is requested.
			setModifiedFlag(hoveredCell, false);
			layoutRequired = true;
		} else if (CLEAR_VISIBLE_MOD_CMD.equals(actionName))
		{
			clearModified(false);
			layoutRequired = true;
		} else if (CLEAR_ALL_MOD_CMD.equals(actionName))
		{
			clearModified(true);
			layoutRequired = true;
		} else if (CLOSE_CMD.equals(actionName))
		{
			//nothing to do...

		} else if (actionName != null)
		{

			// Any other action is a URL template: placeholders are filled from the hovered node,
			// resolved against the current root and opened; exceptions are logged only when they
			// carry a message.
			String param = actionName;

			String actvFmt = Statics.fillData(param, applet, hoveredCell);

			try
			{
				openUrl(Statics.resolveActionTarget(actvFmt, applet, hoveredCell, currentRoot));
			} catch (Exception e)
			{
				if (e.getMessage() != null && e.getMessage().length() != 0)
				{
					System.err.println("ERROR: ActiveMenuAction: " + e);

				}
			}
		}

		if (layoutRequired)
		{
			recomputeCells();
		}

		// The counts sent are the current root's leaf count and the total node count.
		HCUpdateMessage updateMessage = new HCUpdateMessage(applet,
				currentRoot.leafCount, data.nodes.length);

		applet.sendPOmessage(updateMessage);

		//only close if its not a zoom operation
		//or if the close-on-zoom setting is true
		if (!(zoomAction) || (((Boolean) applet.settings.get(Statics.CLOSE_MENU_ON_ZOOM)).booleanValue()))
		{
			closeMenu();
		}

		repaint();
	}


	/**
	 * Untracks every leaf from the applet's leaf array, without a displayability check.
	 */
	public void untrackAll()
	{
		untrackCells(true);
	}

	/**
	 * untrackVisible and trackVisible act on data.sortedNodes filtered by isDisplayable.
	 */
	public void untrackVisible()
	{
		untrackCells(false);
	}

	public void trackVisible()
	{
		trackCells(false);
	}

	/**
	 * Sets or clears tracking from outside the menu with the same image, color and group recursion
	 * as the menu action, but without relayout or repaint, so the caller must refresh; a null node
	 * is ignored.
	 */
	public void setTracked(Node hoveredCell, boolean tracked)
	{
		if (hoveredCell != null)
		{
			Image trackImage = null;
			Color trackColor = null;
			if (hoveredCell.isGroup())
			{
				trackImage = (Image) applet.settings.get(Statics.GROUP_TRACK_IMAGE);
				trackColor = ((Color[]) applet.settings.get(Statics.GROUP_TRACK_COLORS))[0];
			} else
			{
				trackImage = (Image) applet.settings.get(Statics.CELL_TRACK_IMAGE);
				trackColor = ((Color[]) applet.settings.get(Statics.CELL_TRACK_COLORS))[0];
			}

			synchronized (trackedNodes)
			{
				if (trackImage != null || trackColor != null)
				{
					if (trackColor != null)
					{
						setLastColoredNode(hoveredCell);
					}

					if (hoveredCell.isGroup())
					{
						setGroupTracked((GroupNode) hoveredCell,
								trackImage, trackColor,
								tracked);
					} else
					{
						setNodeTracked(hoveredCell,
								trackImage, trackColor,
								tracked);
					}
				}
			}
		}

	}

	/**
	 * Only a node displayable at the current root can be pinned; anything else clears the pin. The
	 * outline appears at the next recomputeCells or zoom, since it is drawn during layout.
	 */
	public void setPinnedNode(Node n)
	{
		if (n == null || !isDisplayable(n))
		{
			pinnedNode = null;
		} else pinnedNode = n;
	}

	/**
	 * Groups never carry the flag. Setting stores "true" and lists the node once; clearing stores
	 * "false", unlists it and removes its modified marker image. No relayout happens here.
	 */
	public void setModifiedFlag(Node n, boolean set)
	{
		//only leaves carry the modified flag
		if (n.isGroup())
		{
			return;
		}
		if (set)
		{
			n.putData("_MODIFIED_FLAG", "true");
			if (modifiedNodes.indexOf(n) < 0)
			{
				modifiedNodes.addElement(n);
			}

			return;
		} else
		{
			n.putData("_MODIFIED_FLAG", "false");
			modifiedNodes.removeElement(n); //ignore rv
			n.putData("_MOD_IMG", null);
		}
	}

	//clears modified bits for all cells, or only for the displayed ones
	public void clearModified(boolean makeVisible)
	{
		// With true the applet's full leaf array is used with no visibility check; with false only
		// displayable nodes from data.sortedNodes. Only nodes reporting isModified are touched.
		Object[] leavesAll;

		if (makeVisible)
		{
			leavesAll = applet.getLeafArray();
		} else
		{
			FastVector rolo = data.sortedNodes;
			leavesAll = new Object[rolo.size()];
			rolo.copyInto(leavesAll);
		}

		for (int ii = 0; ii < leavesAll.length; ii++)
		{
			Node curr = (Node) leavesAll[ii];

			if (makeVisible || isDisplayable(curr))
			{
				if (curr.isModified() == true)
				{
					synchronized (modifiedNodes)
					{
						setModifiedFlag(curr, false);
					}
				}
			}
		}
	}

	/**
	 * Puts the configured modified marker image on every modified node in data.nodes, leaving the
	 * flags alone, then resumes so the markers are laid out and drawn.
	 */
	public void trackModified()
	{
		for (int ii = 0; ii < data.nodes.length; ii++)
		{
			if (data.nodes[ii].isModified())
			{
				Image md = ((Image) applet.settings.get(Statics.MODIFIED_IMAGE));
				synchronized (trackedNodes)
				{
					data.nodes[ii].putData("_MOD_IMG", md);
				}
			}
		}

		resume();
	}

	public void untrackModified()
	{
		//the modified flags themselves stay set; only the marker image is removed
		for (int ii = 0; ii < data.nodes.length; ii++)
		{
			if (data.nodes[ii].isModified())
			{
				synchronized (trackedNodes)
				{
					data.nodes[ii].putData("_MOD_IMG", null);
				}
			}
		}
		resume();
	}

	/**
	 * Gives each candidate that is not yet tracked both the track image and primary color of its
	 * kind, then registers it through setNodeTracked, which dispatches one TRACK_ON event per
	 * node. With getAll false the candidates are the displayable nodes of data.sortedNodes. Ends
	 * with resume so the marks are drawn.
	 */
	private void trackCells(boolean getAll)
	{
		Node curr;

		int countNodes = 0;
		Object[] leavesAll = null;

		if (!getAll)
		{
			FastVector rolo = data.sortedNodes;
			leavesAll = new Object[rolo.size()];
			rolo.copyInto(leavesAll);
		}

		for (int ii = 0; ii < leavesAll.length; ii++)
		{
			curr = (Node) leavesAll[ii];

			if ((getAll || isDisplayable(curr)) && !curr.isTracked())
			{
				Image image = curr.isGroup() ? (Image) applet.settings.get(Statics.GROUP_TRACK_IMAGE) : (Image) applet.settings.get(Statics.CELL_TRACK_IMAGE);
				Color color = curr.isGroup() ? ((Color[]) applet.settings.get(Statics.GROUP_TRACK_COLORS))[0] : ((Color[]) applet.settings.get(Statics.CELL_TRACK_COLORS))[0];

				curr.putData("_TRACK_IMG", image);
				curr.putData("_TRACK_COL", color);
				synchronized (trackedNodes)
				{
					setNodeTracked(curr, image, color, true);
					countNodes++;
				}


			}
		}

		if (verbose)
		{
			System.out.println("GUI.java: Tracking visible " + countNodes + " cells.");
		}

		resume();
	}

	/**
	 * Mirror of trackCells: clears both marks and unregisters each tracked candidate, dispatching
	 * one TRACK_OFF per node; with getAll the candidates are the applet's full leaf array.
	 */
	private void untrackCells(boolean getAll)
	{
		Node curr;

		int countNodes = 0;
		Object[] leavesAll;
		if (getAll)
		{
			leavesAll = applet.getLeafArray();
		} else
		{
			FastVector rolo = data.sortedNodes;
			leavesAll = new Object[rolo.size()];
			rolo.copyInto(leavesAll);
		}

		for (int ii = 0; ii < leavesAll.length; ii++)
		{
			curr = (Node) leavesAll[ii];

			if (getAll || isDisplayable(curr))
			{
				if (curr.isTracked())
				{
					curr.putData("_TRACK_IMG", null);
					curr.putData("_TRACK_COL", null);

					synchronized (trackedNodes)
					{
						setNodeTracked(curr, null, null, false);
						countNodes++;
					}
				}
			}
		}

		if (verbose)
		{
			System.out.println("GUI.java:  Removing tracking on " + countNodes + " cells.");
		}

		resume();
	}

	/**
	 * Recurses through the subtree; only leaves are marked and listed, the groups themselves never
	 * are.
	 */
	private void setGroupTracked(GroupNode group, Image image, Color color, boolean trackAs)
	{
		// Warnings: Not Synchronized
		for (int ii = 0; ii < group.children.length; ii++)
		{
			if (group.children[ii].isGroup())
			{
				setGroupTracked((GroupNode) group.children[ii], image, color, trackAs);
			} else
			{
				setNodeTracked(group.children[ii], image, color, trackAs);
			}
		}
	}

	/**
	 * Marks or unmarks one node and announces it. The id comes from the value column named by
	 * Statics.defaultLocale; with none set the event carries negative infinity. When tracking, the
	 * image wins over the color; with both null the node is not listed but TRACK_ON is still sent.
	 * Untracking unlists, sends TRACK_OFF and clears both marks.
	 */
	private void setNodeTracked(Node node, Image image, Color color, boolean trackAs)
	{
		double cellId = Double.NEGATIVE_INFINITY; //uninitialized identifier
		if (Statics.defaultLocale != null)
		{
			cellId = node.getValue(node.getValueIndex(Statics.defaultLocale));
		} else
		{
			System.out.println("WARNING: Node UID invalid, unable to get cell id for tracked cell. Is tm.value.UID set?");
		}

		if (trackAs)
		{
			if (image != null)
			{
				node.putData("_TRACK_IMG", image);
				trackedNodes.addElement(node);
			} else if (color != null)
			{
				node.putData("_TRACK_COL", color);

				trackedNodes.addElement(node);
			}

			trackEvent = new TrackEvent(eventSource, 131073, "TRACK_ON");
			trackEvent.setCellId(cellId);
			if (Statics.INSTRUMENT)
			{
				System.out.println("triggering trackEvent via dispatchHCEvent...");
			}
			eventSource.dispatchHCEvent(trackEvent);

		} else
		{
			trackedNodes.removeElement(node); //ignore rv


			trackEvent = new TrackEvent(eventSource, 131073, "TRACK_OFF");
			trackEvent.setCellId(cellId);
			if (Statics.INSTRUMENT)
			{
				System.out.println("triggering trackEvent via dispatchHCEvent...");
			}
			eventSource.dispatchHCEvent(trackEvent);

			node.putData("_TRACK_IMG", null);
			node.putData("_TRACK_COL", null);

		}
	}

	/**
	 * Returns the first group on node's ancestor chain that equals zoomTarget,
	 * or requestedGroup if there is none.
	 */
	private GroupNode findZoomGroup(Node node, GroupNode zoomTarget)
	{
		// A null target, as when the popped root no longer exists in data, gives requestedGroup.
		if (zoomTarget == null)
		{
			return requestedGroup;
		}

		GroupNode parent;
		if (node.isGroup())
		{
			parent = (GroupNode) node;
		} else
		{
			parent = node.parentGroup;
		}

		while (parent != null)
		{
			if (zoomTarget.equals(parent))
			{
				return parent;
			}
			// The climb follows tree when set, else parentGroup, the same links zoom-in uses.
			parent = (parent.tree != null) ? parent.tree : parent.parentGroup;
		}

		return requestedGroup;
	}

	/**
	 * Opens an action target through the applet context. Exactly two parts choose the frame, e.g.
	 * "results`page.html" opens page.html in frame results; anything else goes whole to the URL
	 * lookup with frame _self. A null URL from the applet opens nothing.
	 */
	private void openUrl(String actionTarget)
	{
		String frame = "_self";
		FastStringTokenizer parser = new FastStringTokenizer(actionTarget, "`");
		// "frame`url" selects the target frame
		if (parser.countTokens() == 2)
		{
			frame = parser.nextToken();
			actionTarget = parser.nextToken();
		}
		actionTarget.toLowerCase();

		AppletContext ac = applet.getAppletContext();
		URL base = applet.getURLString(actionTarget);
		if (base != null)
		{
			ac.showDocument(base, frame);
		}
	}

	/**
	 * Fits the group's aspect ratio, with the label space taken off its height, into the canvas
	 * and centers it along the spare axis. Example: a 300x220 group with a 20-pixel tab gives
	 * ratio 1.5, wider than an 800x600 canvas's 1.33, so the box is (0, 34, 800, 533); a 100x220
	 * group gives 0.5 and the box (250, 0, 300, 600).
	 */
	private Rectangle computeZoomBounds(Rectangle gnb, int labelSpace)
	{
		// With aspect keeping off, or a group of zero width and height, the whole canvas is used.
		if (((Boolean) applet.settings.get(Statics.ZOOM_KEEP_ASPECT)).booleanValue() == false)
		{
			return bounds();
		}

		int w1 = gnb.width;
		int h1 = gnb.height - labelSpace;

		if (w1 + h1 == 0)
		{
			return bounds();
		}

		double zoomRatio = (w1 * 1.) / (h1 * 1.);

		Rectangle layoutBox;

		// keep the group's aspect ratio, centered in the canvas
		if (zoomRatio > ((double) canvasSize.width) /
				((double) canvasSize.height))
		{
			int quotient = (int) (canvasSize.width / zoomRatio);
			int offset = (canvasSize.height / 2) - (quotient / 2);
			layoutBox = new Rectangle(0, offset, canvasSize.width, quotient);
		} else
		{
			int product = (int) (canvasSize.height * zoomRatio);
			int offset = (canvasSize.width / 2) - (product / 2);
			layoutBox = new Rectangle(offset, 0, product, canvasSize.height);
		}

		return layoutBox;
	}

	/**
	 * In inline mode the menu simply appears; other modes animate it open.
	 */
	private void animateHoverIn(Node hoveredCell)
	{
		addDirtyRect(hoveredCell.bounds);
		if (displayMode != MODE_INLINE)
		{
			animateMenu(hoveredCell, true);
		} else
		{
			menuOpen = true;
			repaint();
		}

	}

	/**
	 * Restores hover highlighting, animates the menu shut outside inline mode and clears
	 * clickPending; in the alternate and inline modes the popup closes too.
	 */
	private void closeMenu()
	{
		// set mode back to hover
		hilightMode = 1;

		if (hoverNode != null)
		{
			addDirtyRect(hoverNode.bounds);
			if (displayMode != MODE_INLINE)
			{
				animateMenu(hoverNode, false);
			}
		}
		menuOpen = false;
		clickPending = false;

		if (displayMode != MODE_NORMAL)
		{
			hoverPopupShown = false;

			if (displayMode == MODE_INLINE)
			{
				addDirtyRect(menuBounds);
				repaint();
			}
		}

	}

	/**
	 * Groups count only when depthLeft is exactly 0, leaves when it is 0 or more; negative values
	 * and null are never displayable.
	 */
	private boolean isDisplayable(Node node)
	{
		if (node == null)
		{
			return false;
		}
		//this is used to decide whether or not to hilite/select/getmenu on a node
		int maxDepth = ((Integer) applet.settings.get(Statics.MAX_DEPTH)).intValue();
		int depLeft = TreeMapData.depthLeft(node, currentRoot, maxDepth);

		if (depLeft == 0 || (!node.isGroup() && depLeft > 0))
		{
			return true;
		} else return false;
	}

	/**
	 * True when depthLeft is zero or more for the current root and MAX_DEPTH.
	 */
	private boolean isWithinRoot(Node node)
	{
		int maxDepth = ((Integer) applet.settings.get(Statics.MAX_DEPTH)).intValue();
		int depLeft = TreeMapData.depthLeft(node, currentRoot, maxDepth);

		if (depLeft >= 0)
		{
			return true;
		} else return false;
	}

	/**
	 * Grows the region to the bounding box of both; e.g. (10,10,5,5) plus (100,100,10,10) gives
	 * (10,10,100,100).
	 */
	private void addDirtyRect(Rectangle add)
	{
		synchronized (lock)
		{
			if ((dirtyRect.width + dirtyRect.height) == 0)
			{
				// Do this instead of dirtyRect.add() to avoid rectangle at origin
				dirtyRect.x = add.x;
				dirtyRect.y = add.y;
				dirtyRect.width = add.width;
				dirtyRect.height = add.height;
			} else
			{
				dirtyRect.add(add);
			}
		}
	}

	/**
	 * Zeroing width and height makes the next addDirtyRect replace the region instead of merging.
	 */
	private void clearDirtyRect()
	{
		synchronized (lock)
		{
			dirtyRect.x = 0;
			dirtyRect.y = 0;
			dirtyRect.width = 0;
			dirtyRect.height = 0;
		}
	}

	private Rectangle copyDirtyRect()
	{
		synchronized (lock)
		{
			return new Rectangle(dirtyRect);
		}
	}


	/**
	 * Disables entries whose action, after placeholder filling for the node, is empty or pointless
	 * right now: zoom-out at the requested group, zoom-in or zoom-to under the click-action rules,
	 * and whichever modified-tracking command matches trackModified. Indexes follow the action
	 * list, which must match the menu item order.
	 */
	private void disableMenuItems(ClickMenuInterface menu, String[] options, Node hoveredCell)
	{
		if (options == null)
		{
			return;
		}

		for (int ii = 0; ii < options.length; ii++)
		{
			String param = options[ii];
			String val = Statics.fillData(param, applet, hoveredCell);
			if (val != null && val.trim().length() == 0)
			{
				val = null;
			}

			if (val == null)
			{
				menu.disable(ii);
			} else if (val.equals(ZOOMOUT_CMD) && currentRoot == requestedGroup)
			{
				menu.disable(ii);
			} else if (val.equals(ZOOMIN_CMD) && currentRoot.children != null && (hoveredCell == currentRoot || !currentRoot.children[0].isGroup() || hasSingleChildPath()))
			{
				if (canZoomIn())
				{
					menu.disable(ii);
				}
			} else if (val.equals(ZOOMTO_CMD) && currentRoot.children != null && (hoveredCell == currentRoot || !currentRoot.children[0].isGroup() || hasSingleChildPath()))
			{
				if (canZoomIn())
				{
					menu.disable(ii);
				}
			} else if (val.equals(TRACK_MODIFIED_CMD) && trackModified)
			{
				menu.disable(ii);
			} else if (val.equals(UNTRACK_MODIFIED_CMD) && !trackModified)
			{
				menu.disable(ii);
			}
		}
	}

	/**
	 * Follows first children down while they are groups and fails if any group on that chain has
	 * more than one child; e.g. a root with one group child whose children are leaves gives true.
	 * Every group on the chain must have at least one child.
	 */
	private boolean hasSingleChildPath()
	{
		GroupNode g = currentRoot;
		while (g.children[0] instanceof GroupNode)
		{
			if (g.children.length > 1)
			{
				return false;
			}
			g = (GroupNode) g.children[0];
		}
		return true;
	}

	/**
	 * Walks the first-child chain spending one unit of depth per level, starting from MAX_DEPTH
	 * and reset by any group whose sortIndex is not -1, and reports whether depth is left. Example
	 * with MAX_DEPTH 3 and no sortIndex, root > group > leaves: 3 drops to 2 at the root and 1 at
	 * the group, whose first child is a leaf, giving true; MAX_DEPTH 1 drops to 0 and gives false.
	 */
	private boolean canZoomIn()
	{
		int depth = ((Integer) applet.settings.get(Statics.MAX_DEPTH)).intValue();
		GroupNode g = currentRoot;
		if (g.sortIndex != -1)
		{
			depth = g.sortIndex;
		}
		do
		{
			depth--;
			if (depth <= 0 || !(g.children[0] instanceof GroupNode))
			{
				break;
			}
			g = (GroupNode) g.children[0];
			if (g.sortIndex != -1)
			{
				depth = g.sortIndex;
			}
		} while (true);
		return depth > 0;
	}

	/**
	 * Rewrites the given label and action arrays in place so each track or untrack slot matches
	 * the node: a group counts as tracked when every leaf is marked, a leaf when it has an image
	 * or color. With labels Track and Untrack, "Track cell" becomes "Untrack cell" when tracked,
	 * and a label with neither word gains one plus a space. It returns at the first label already
	 * starting with the right word, leaving later slots as they were.
	 */
	private void updateMenuTrackLabels(String[] theList, Node n)
	{
		String trackName = ((String) applet.settings.get(Statics.TRACK_LABEL));
		String unTrackName = ((String) applet.settings.get(Statics.UNTRACK_LABEL));

		String[] theActions = n.isGroup() ? (String[]) applet.settings.get(Statics.GROUP_MENU_ACTIONS) : (String[]) applet.settings.get(Statics.CELL_MENU_ACTIONS);
		if (!n.isGroup() && n.menuActions != null)
		{
			theActions = n.menuActions;
		}
		if (theActions == null)
		{
			return;
		}

		boolean tracked = false;

		if (n.isGroup())
		{
			tracked = isGroupFullyTracked((GroupNode) n);
		} else tracked = n.getData("_TRACK_IMG") != null ||
				n.getData("_TRACK_COL") != null;

		//switch each track/untrack action and its label to match the current state
		for (int ai = 0; ai < theActions.length; ai++)
		{
			if (theActions[ai] == null)
			{
				continue;
			}
			if (theActions[ai].equals(TRACK_CMD) || theActions[ai].equals(UNTRACK_CMD))
			{
				if (tracked)
				{
					theActions[ai] = UNTRACK_CMD;
					if (theList[ai].startsWith(unTrackName))
					{
						return;
					}
					if (theList[ai].startsWith(trackName))
					{
						theList[ai] = unTrackName + theList[ai].substring(trackName.length());


					} else
					{

						theList[ai] = unTrackName + " " + theList[ai];
					}


				} else
				{
					theActions[ai] = TRACK_CMD;
					if (theList[ai].startsWith(trackName))
					{
						return;
					}
					if (theList[ai].startsWith(unTrackName))
					{
						theList[ai] = trackName + theList[ai].substring(unTrackName.length());

					} else
					{
						theList[ai] = trackName + " " + theList[ai];
					}
				}
			}
		}
	}

	/**
	 * A group with no children counts as fully tracked.
	 */
	private boolean isGroupFullyTracked(GroupNode gn)
	{
		for (int gi = 0; gi < gn.children.length; gi++)
		{
			if (gn.children[gi].isGroup())
			{
				if (!isGroupFullyTracked((GroupNode) gn.children[gi]))
				{
					return false;
				}
			} else if (gn.children[gi].getData("_TRACK_IMG") == null &&
					gn.children[gi].getData("_TRACK_COL") == null)
			{
				return false;
			}
		}
		return true;
	}

	//closest ancestor to node that is displayed in the current root's generation:
	private Node findVisibleAncestor(Node n)
	{
		// Climbs by tree, for groups that have one, or by parentGroup until the parent is the
		// current root or missing. Example: root R > G1 > G2 > leaf gives G1, which callers mark
		// dirty as a whole.
		GroupNode root = n.parentGroup;
		if (n.isGroup() && ((GroupNode) n).tree != null)
		{
			root = ((GroupNode) n).tree;
		}
		if (root != currentRoot && root != null)
		{
			return findVisibleAncestor(root);
		} else return n;
	}


	/**
	 * Posts counts for the current root and the whole tree; the node is only checked for null.
	 */
	private void sendUpdate(Node n)
	{
		if (n != null)
		{
			ExtendedUpdateMessage updateMessage = new ExtendedUpdateMessage(applet, currentRoot.leafCount, data.nodes.length);
			applet.sendPOmessage(updateMessage);
		}
	}

	/**
	 * Works only with GROUP_SELECTION on and a spatial grid present; the grid is the one cleared
	 * and passed along when titles are drawn. Groups without children, and groups inside an auto
	 * group other than the current root, are ignored.
	 */
	private GroupNode findGroupAt(int x, int y)
	{
		synchronized (lock)
		{
			if (((Boolean) (applet.settings.get(Statics.GROUP_SELECTION))).booleanValue())
			{
				SpatialGrid g = (SpatialGrid) applet.settings.get(Statics.SPATIAL_GRID);
				if (g != null)
				{
					GroupNode gn = (GroupNode) g.lookup(x, y);
					if (gn != null)
						if (gn.children.length == 0 || (gn.parentGroup.isAutoGroup() && gn.parentGroup != currentRoot))
						{
							gn = null;
						}
					return gn;
				}
			}
		}
		return null;
	}


	/**
	 * Measures the layout at MOVER_WIDTH; a null size leaves the popup state untouched. Otherwise
	 * the popup is placed beside the target and shown with hover highlighting.
	 */
	private void showHoverPopup(Node target, boolean hoveringOnGroup, MouseOverLayout lm)
	{
		Dimension popupSize;

		int preferredWidth = ((Integer) applet.settings.get(Statics.MOVER_WIDTH)).intValue();

		popupSize = lm.measureWithNode(offGraphics, applet, preferredWidth, 0, target);
		if (popupSize == null)
			return;

		inHoverMode = hoveringOnGroup;
		placePopupNear(target, popupSize);
		hilightMode = 1;

		hoverPopupShown = true;

	}

	/**
	 * Announces a group under the cursor with its coordinates and cell id.
	 */
	private void sendGroupMouseOver(GroupNode group, int x, int y)
	{
		mouseOverGroupEvent = new MouseOverGroupEvent(eventSource, 65539, "MOUSE_OVER_GROUP_COMMAND");

		mouseOverGroupEvent.setGroup(group);
		mouseOverGroupEvent.setCoords(x, y);
		mouseOverGroupEvent.setCellId(applet.getCellId(group));

		if (Statics.INSTRUMENT)
		{
			System.out.println("triggering mouseOverGroupEvent via dispatchHCEvent...");
		}
		eventSource.dispatchHCEvent(mouseOverGroupEvent);
	}

	/**
	 * Entering behaves exactly like a move.
	 */
	@Override
	public boolean mouseEnter(Event evt, int x, int y)
	{
		return mouseMove(evt, x, y);
	}

	/**
	 * Ignored while the menu is open. Otherwise the popup and the hover node's top-level block are
	 * marked dirty, the update message goes out for the node being left, and hover state is
	 * cleared.
	 */
	@Override
	public boolean mouseExit(Event evt, int x, int y)
	{
		if (!applet.running())
		{
			return true;
		}

		if (menuOpen == false)
		{ // Don't close things up on MouseExit while running menu
			if (hoverPopupShown)
			{
				addDirtyRect(hoverBounds);
			}

			if (hoverNode != null)
			{
				addDirtyRect(findVisibleAncestor(hoverNode).bounds);
			}

			hoverPopupShown = false;
			hoverGroup = null;

			sendUpdate(hoverNode);
			hoverNode = null;
			repaint();
		}

		return true; // Consume MouseExit
	}

	/**
	 * Updates hover state: with the menu open only the menu's hover item changes; otherwise a
	 * group under the cursor wins over a cell, old and new areas are marked dirty, the popup is
	 * rebuilt in normal mode, and mouse-over events are sent. Moving onto empty space or the root
	 * behaves like leaving the canvas.
	 */
	@Override
	public boolean mouseMove(Event evt, int x, int y)
	{
		if (!applet.running())
		{
			return true;
		}

		// Read from HILITE_PARENT; decides whether a whole top-level block must be repainted when
		// the hover moves across groups.
		boolean showHoverPopup = ((Boolean) applet.settings.get(Statics.HILITE_PARENT)).booleanValue();

		if (menuOpen)
		{       // Check if hovering over a menu item
			if (contextMenu.mouseMove(x, y))
			{
				addDirtyRect(menuBounds);
				repaint();
			}

		} else
		{
			// Check if hovering on a group
			Node hgn = findGroupAt(x, y);

			if (hgn != null)
			{
				synchronized (lock)
				{
					// Need to dirty previous group even if same
					if (hoverPopupShown)
					{
						addDirtyRect(hoverBounds);
						if (hgn != hoverNode.parentGroup && showHoverPopup)
						{
							//find parent that will be drawn
							addDirtyRect(findVisibleAncestor(hoverNode).bounds);
						} else
						{
							addDirtyRect(hoverNode.bounds);
						}
					} else if (hoverNode != null && hoverNode != currentRoot)
					{

						addDirtyRect(findVisibleAncestor(hoverNode).bounds);
					}

					if (displayMode == MODE_NORMAL)
					{

						// Draw ToolTip for group
						MouseOverLayout lm =
								(MouseOverLayout) applet.settings.get(Statics.GROUP_MOUSEOVER_LAYOUT);
						if (lm == null)
						{
							System.err.println("ERROR: tm.group.mo.layout param missing");
							return true;
						}

						showHoverPopup(hgn, true, lm);
					}

					if (hgn.isGroup())
					{
						// The group event goes out only when the hovered group changes.
						if (hoverGroup == null || hoverGroup.equals(hgn) == false)
						{
							sendGroupMouseOver((GroupNode) hgn, x, y);
						}
						hoverGroup = (GroupNode) hgn;
					}

					// Save new hoverCell
					hoverNode = hgn;
				}

				// Outside normal mode no popup is shown while moving.
				if (displayMode != MODE_NORMAL)
				{
					hoverPopupShown = false;
				}

				repaint();
				sendUpdate(hoverNode);
				return true;
			}

			// Not hovering over a group - ToolTip for leaf cell
			inHoverMode = false;
			int depth = ((Integer) applet.settings.get(Statics.MAX_DEPTH)).intValue();
			// The finder is given the previous hover node, the current root and MAX_DEPTH.
			Node target = nodeFinder.findNodeAt(x, y, hoverNode, currentRoot, depth);

			// The same target is ignored unless forceHover is set, so repeated moves inside one
			// cell do no work.
			if (target != null && target != currentRoot && (target != hoverNode || forceHover))
			{
				synchronized (lock)
				{
					if (isDisplayable(target))
					{
						// Dirty box from previous group or leaf
						if (hoverPopupShown)
						{
							addDirtyRect(hoverBounds);
							if (target.parentGroup != hoverNode.parentGroup && showHoverPopup)
							{
								//find parent that will be drawn
								addDirtyRect(findVisibleAncestor(hoverNode).bounds);
							} else
							{
								addDirtyRect(hoverNode.bounds);
							}
						} else if (target.parentGroup != hoverNode && hoverNode != null && hoverNode != currentRoot)
						{
							addDirtyRect(findVisibleAncestor(hoverNode).bounds);
						}

						// Only the target is repainted when it shares a parent with the old hover
						// node, is its child, or parent highlighting is off; otherwise its whole
						// top-level block is.
						if ((hoverNode != null && (target.parentGroup == hoverNode.parentGroup || target.parentGroup == hoverNode)) || !showHoverPopup)
						{
							addDirtyRect(target.bounds);
						} else
						{
							addDirtyRect(findVisibleAncestor(target).bounds);
						}

						if (displayMode == MODE_NORMAL)
						{
							// Draw ToolTip for cell
							MouseOverLayout oi = null;

							if (target.isGroup())
							{
								oi = (MouseOverLayout) applet.settings.get(Statics.GROUP_MOUSEOVER_LAYOUT);
							} else
							{
								oi = (MouseOverLayout) applet.settings.get(Statics.CELL_MOUSEOVER_LAYOUT);
							}

							if (oi == null)
							{
								System.err.println("ERROR: tm.group.mo.layout param missing");
								return true;
							}

							showHoverPopup(target, false, oi);
							hoverGroup = null;
						}
					} else
					{ //not displayable
						// A non-displayable target gets no popup but still becomes hoverNode, so
						// update draws its highlight with the validity flag false.
						if (hoverPopupShown)
						{
							addDirtyRect(hoverBounds);

							if (target != hoverNode.parentGroup &&
									showHoverPopup)
							{
								//find parent that will be drawn
								addDirtyRect(findVisibleAncestor(hoverNode).bounds);
							} else
							{
								addDirtyRect(hoverNode.bounds);
							}
						} else if (hoverNode != null && hoverNode != currentRoot)
						{
							addDirtyRect(findVisibleAncestor(hoverNode).bounds);
						}
						boolean validHover = isDisplayable(hoverNode);
						if ((hoverNode == null || (validHover && target != hoverNode.parentGroup) || !validHover) && showHoverPopup)
						{
							addDirtyRect(findVisibleAncestor(target).bounds);
						}

						hoverPopupShown = false;
					}

					hoverNode = target;
				}

				if (displayMode != MODE_NORMAL)
				{
					hoverPopupShown = false;
				}

				repaint();
				sendUpdate(hoverNode);

				// The cell event is sent for every new target, displayable or not.
				mouseOverCellEvent = new MouseOverCellEvent(eventSource, 65538, "MOUSE_OVER_CELL_COMMAND");
				mouseOverCellEvent.setNode(target);
				mouseOverCellEvent.setCoords(x, y);
				double cellId = applet.getCellId(target);
				mouseOverCellEvent.setCellId(cellId);
				if (Statics.INSTRUMENT)
				{
					System.out.println("triggering mouseOverCellEvent via dispatchHCEvent...");
				}
				eventSource.dispatchHCEvent(mouseOverCellEvent);
				return true;
			}

			// Empty space or the root ends hover as if the mouse had left.
			if (target == null || target == currentRoot)
			{
				return mouseExit(evt, x, y);
			}
		}
		return true; // Consume MouseMove in canvas
	}

	/**
	 * With the menu closed, a press updates hover for the pressed node, makes a displayable hover
	 * node the selection and relayouts so its outline shows, and turns on the pressed highlight.
	 * With the menu open, a press on an item waits for mouseUp, and a press elsewhere closes the
	 * menu and re-hovers.
	 */
	@Override
	public boolean mouseDown(Event evt, int x, int y)
	{
		if (!applet.running())
		{
			return true;
		}

		if (menuOpen == false)
		{

			Node target = findGroupAt(x, y);

			if (target == null)
			{
				int depth = ((Integer) applet.settings.get(Statics.MAX_DEPTH)).intValue();
				target = nodeFinder.findNodeAt(x, y, hoverNode, currentRoot, depth);
			}

			// In alternate mode the hover update runs even for the current node, with the mode
			// briefly normal and forceHover set so the popup is built.
			if (target != null && (target != hoverNode || displayMode == MODE_ALT))
			{
				if (displayMode != MODE_INLINE)
				{
					if (displayMode != MODE_NORMAL)
					{
						forceHover = true;
						displayMode = MODE_NORMAL; // fake temporary mouseOver mode
						mouseMove(evt, x, y);
						displayMode = MODE_ALT; // reset to alternate mode
						forceHover = false;
					} else
					{
						mouseMove(evt, x, y);
					}
				}
			}

			if (hoverNode != null &&
					isDisplayable(hoverNode))
			{
				try
				{
					// with click-to-activate, a click on a newly selected cell does not open the menu
					if (selectedNode != hoverNode && "true".equals(applet.getParameter("tm.cell.menu.click_to_activate")))
					{
						clickPending = true;
					} else
					{
						clickPending = false;
					}

					// Selection forces a full relayout so the outline moves; exceptions here are
					// ignored.
					selectedNode = hoverNode;
					recomputeCells();

					// With outline drawing on, the applet is also sent the current counts.
					if (((Boolean) applet.settings.get(Statics.OUTLINE_SELECTED)).booleanValue())
					{
						HCUpdateMessage updateMessage =
								new HCUpdateMessage(applet, currentRoot.leafCount, data.nodes.length);

						applet.sendPOmessage(updateMessage);
					}

					sendUpdate(hoverNode);
				} catch (Exception e)
				{
				}
			}

			hilightMode = 0;
			pressedOnCell = true;

			repaint();

			// The press event is dispatched even when no node was found.
			mouseDownCellEvent = new MouseDownOnCellEvent(eventSource, 65541, "MOUSE_DOWN_ON_CELL_COMMAND");
			double cellId = applet.getCellId(target);
			mouseDownCellEvent.setCellId(cellId);
			mouseDownCellEvent.setNode(target);
			if (Statics.INSTRUMENT)
			{
				System.out.println("triggering MouseClickOpenMenuEvent via dispatchHCEvent...");
			}
			eventSource.dispatchHCEvent(mouseDownCellEvent);
		} else
		{
			if (contextMenu.overMenu(x, y))
			{
				// Click on menu item
				menuClickPending = true;
				return true;
			}
			closeMenu();
			// clickPending stops the following mouseUp from opening a menu.
			clickPending = true;

			// Move mouse to new hover node
			mouseMove(evt, x, y);
		}

		return true;
	}

	/**
	 * A release on the node that is hovered, with no click pending, completes a click: a leaf with
	 * a configured click action runs it, anything else opens the menu. Any other release is
	 * handled as a move. With the menu open, a release on an item runs that item.
	 */
	@Override
	public boolean mouseUp(Event evt, int x, int y)
	{
		if (!applet.running())
		{
			return true;
		}

		Node target;

		if (menuOpen == false)
		{
			// First check if mouse is over a group
			boolean onGroup = false;

			target = findGroupAt(x, y);

			if (target == null)
			{
				// Not over group - check for node
				int depth = ((Integer) applet.settings.get(Statics.MAX_DEPTH)).intValue();
				target = nodeFinder.findNodeAt(x, y, hoverNode, currentRoot, depth);
			} else
			{
				onGroup = true;
			}

			// The target must equal hoverNode and be either a group from findGroupAt or
			// displayable.
			if (target != null && target == hoverNode && !clickPending && (onGroup || isDisplayable(target)))
			{
				mouseClickCellEvent =
						new MouseClickOpenMenuEvent(eventSource, 65540, "MOUSE_CLICK_ON_CELL_COMMAND");

				double cellId = applet.getCellId(target);
				mouseClickCellEvent.setCellId(cellId);
				mouseClickCellEvent.setNode(target);

				if (Statics.INSTRUMENT)
				{
					System.out.println("triggering MouseClickOpenMenuEvent via dispatchHCEvent...");
				}

				eventSource.dispatchHCEvent(mouseClickCellEvent);

				if (!target.isGroup() && applet.settings.get(Statics.CELL_CLICK_ACTION) != null)
				{
					try
					{
						performMenuAction(hoverNode, -1);

					} catch (Exception e)
					{
						e.printStackTrace();
					}

				} else if (prepareMenu(target))
				{
					animateHoverIn(target);
				}
			} else
			{
				// Not hovering over same cell as in mouseDown
				mouseMove(evt, x, y);
			}

			// clickPending applies to one release only.
			clickPending = false;

		} else
		{
			// Menu is displayed

			int hit = contextMenu.hitTest(x, y);
			// A release outside every item does nothing and leaves the menu open.
			if (hit >= 0)
			{
				try
				{
					performMenuAction(hoverNode, hit);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			menuClickPending = false;
		}
		return true;
	}

	/**
	 * While a menu press is pending, drags only move the menu's hover item. Otherwise the pressed
	 * look follows the cursor: back onto hoverNode restores it, onto another node switches to the
	 * hover look, and empty space changes nothing.
	 */
	@Override
	public boolean mouseDrag(Event evt, int x, int y)
	{
		if (!applet.running())
		{
			return true;
		}

		Node target;

		if (menuOpen && menuClickPending == true)
		{
			if (contextMenu.mouseMove(x, y))
			{
				addDirtyRect(menuBounds);
				repaint();
			}
			return true;
		}

		// Find node under cursor

		target = findGroupAt(x, y);

		if (target == null)
		{
			int depth = ((Integer) applet.settings.get(Statics.MAX_DEPTH)).intValue();
			target = nodeFinder.findNodeAt(x, y, hoverNode, currentRoot, depth);
		}

		if (target != null && target == hoverNode && !pressedOnCell)
		{
			// Dragged back onto the pressed cell
			addDirtyRect(target.bounds);
			hilightMode = 0;
			pressedOnCell = true;
			repaint();
		} else if (target != null && target != hoverNode && pressedOnCell)
		{
			// Dragged away from the pressed cell
			addDirtyRect(target.bounds);
			hilightMode = 1;
			pressedOnCell = false;
			repaint();
		}

		return true;
	}

}
