package cellapi.data;

import java.util.Vector;

/**
 * The ids of a set of cells, as the treemap hands them to page script.
 */
public class CellIdList extends Vector<String> {
}
