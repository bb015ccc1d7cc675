package fenrevel;

import java.awt.Dimension;

//////////////////////////////////////////////////////////////////////////////////////

class CellSpec {

	// Leaf, group, or empty
	short kind;

	// Node or group definition index
	int index;

	// Size of cell (in pixels)
	Dimension size = null;

	// Has the spec been generated?
	boolean set;

	//////////
	// construction

	public void assign(short kind, int index, Dimension size) {

		this.kind = kind;
		this.index = index;
		this.size = size;
		this.set = true;
	}
}
