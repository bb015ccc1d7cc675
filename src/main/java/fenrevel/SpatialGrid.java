package fenrevel;

import java.awt.Rectangle;

/**
 * Data structure for fast map lookups
 */
public class SpatialGrid {

    /**
     * The entries for the map: cols * rows vectors
     */
    private FastVector[][] mGrid;
    private int mCellSize;
    private int mCols;  // number of actual mGrid "columns"
    private int mRows;  // number of actual mGrid "rows"
    private int mOffsetX;
    private int mOffsetY;

    /**
     * instantiate a new map of the specified cell size
     * @param cellsize is the square cell size to use in mapping
     * @param width is the total width of the graph in pixels
     * @param height is the total height of the graph in pixels
     * @param x is the added offset to the x coordinates
     * @param y is the added offset to the y coordinates
     */
    public SpatialGrid(int cellsize, int width, int height, int x, int y) {

        // This is ceiling division, so a partial cell still gets a column. For example, width 250
        // with cellsize 100 gives 3 columns.
        mCols = (width / cellsize);
        mCols += ((width % cellsize != 0) ? 1 : 0);

        mRows = (height / cellsize);
        mRows += ((height % cellsize != 0) ? 1 : 0);

        mCellSize = cellsize;
        mOffsetX = x;
        mOffsetY = y;

        // Cells start null and are only created when an entry lands in them.
        mGrid = new FastVector[mCols][mRows];
    }

    /**
     * clear all mappings
     */
    public void clear() {
        // The grid keeps its dimensions. Cells are recreated lazily by later inserts.
        for (int i = 0; i < mCols; i++) {
            for (int j = 0; j < mRows; j++) {
                mGrid[i][j] = null;
            }
        }
    }

    /**
     * Add a new map entry
     * @param rOriginal bounding rectangle of the mapping
     * @param value is the value returned by the map lookup
     */
    public void insert(Rectangle rOriginal, Object value) {

        // An empty rectangle can contain no point, so it is not stored.
        if ((rOriginal.width == 0) || (rOriginal.height == 0)) {
            return;
        }
        
        // Works on a copy so the caller's rectangle is not shifted by the offsets.
        Rectangle r = new Rectangle(rOriginal);
        r.translate(mOffsetX, mOffsetY);

        int x1 = (r.x / mCellSize);
        int y1 = (r.y / mCellSize);
        // Uses the exclusive right edge, so x=0, width=100, cellsize 100 also registers cell 1.
        // This is harmless because lookup tests contains.
        int x2 = ((r.x + r.width) / mCellSize);
        int y2 = ((r.y + r.height) / mCellSize);

        RectangleEntry entry = new RectangleEntry(r, value);

        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                addToCell(x, y, entry);
            }
        }
    }

    /**
     * Add an entry to the grid cell
     * @param x the column index in the grid
     * @param y the row index in the grid
     * @param entry entry to add to the cell
     */
    protected void addToCell(int x, int y, RectangleEntry entry) {
        // Cells outside the grid are dropped, so rectangles that extend past the grid are clipped.
        if ((x < 0) || (x >= mCols)
                    || (y < 0) || (y >= mRows)) {
            return;
        }

        if (null == mGrid[x][y]) {
            mGrid[x][y] = new FastVector(3, 2);
        }

        mGrid[x][y].addElement(entry);
    }

    /**
     * returns the value assoc. with the (x, y) position or null if not found
     * @param x pos.
     * @param y pos.
     * @return matching object or null
     */
    public Object lookup(int x, int y) {
        // The same offsets as insert are applied, so both use one coordinate space.
        x += mOffsetX;
        y += mOffsetY;

        int cx = (x / mCellSize);
        int cy = (y / mCellSize);

        // short circuits to speed
        if ((cx < 0) || (cx >= mCols)
                    || (cy < 0) || (cy >= mRows)) {
            return null;
        }

        FastVector vcell = mGrid[cx][cy];

        if (null == vcell) {
            return null;
        }

        // For overlapping entries, the one inserted first wins.
        for (int i = 0, n = vcell.size(); i < n; i++) {
            RectangleEntry ge = (RectangleEntry) vcell.elementAt(i);

            // Rectangle.contains excludes the right and bottom edges.
            if (ge.bounds.contains(x, y)) {
                return ge.value;
            }
        }

        return null;
    }
}
