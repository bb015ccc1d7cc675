package fenrevel;

//////////////////////////////////////////////////////////////////////////////////

/** A computational attribute that computes relative ordering among a sequence of numbers */
public class RankAttribute extends ComputationalAttribute
{
	String attributeName;
	boolean ascending = false;

	short mode;
	static final short MODE_ALL = 0;
	static final short MODE_FROM_ROOT = 1;
	static final short MODE_FROM_DISPLAY_ROOT = 2;

	FastHashtable rankByNode = null;
	NodeInterface[] sortedLeaves = null;
	NodeInterface lastRoot = null;

	/** Initialize the attribute from the serialized version.
 	*/
	public void init(String name, String valueString, FastHashtable favis, HCDataInterface dataIF)
	{
		// for ranks of the form attribute;order;scope
		String[] badParam = Statics.parseStrings(valueString, ';');

		this.attributeName = badParam[0];

		this.ascending = badParam[1].startsWith("S");

		// who's ordering do we use?
		if (badParam[2].startsWith("A")) {
			mode = MODE_ALL;
		} else if (badParam[2].startsWith("F")) {
			mode = MODE_FROM_ROOT;
		} else {
			mode = MODE_FROM_DISPLAY_ROOT;
		}
	}

	/** In the implementation of this method, if a different node can have the same
	* DerivedAttribute as one of its ancestors, then the failure to handle this
	* case will result either in exceptions or erroneous results. For nodes which are
	* hyperclones, this restriction is not really a restriction, as they get the
	* same value by definition.
	*/
	public void	setup(String name, HCDataInterface dataIF, FastHashtable attributeTable)
	{

		// build the leaves of the metatree
		NodeInterface[] nis = dataIF.getLeafArray();
		if (sortedLeaves == null) {
			sortedLeaves = new NodeInterface[nis.length];
			rankByNode = new FastHashtable(nis.length % 2 == 0 ? nis.length+1 : nis.length);

			if (mode == MODE_ALL) {
				// hash on all leaf nodes
				System.arraycopy(nis, 0, sortedLeaves, 0, nis.length);
				assignRanks(sortedLeaves.length, dataIF);
			}
		}
		if (mode == MODE_FROM_ROOT) {
			if (lastRoot != dataIF.getRoot()) {
				// only calculate if root changed
				int validNodes = collectLeaves(dataIF.getRoot(), 0);
				lastRoot = dataIF.getRoot();	// only used to test for change
				assignRanks(validNodes, dataIF);
			}
		} else if (mode == MODE_FROM_DISPLAY_ROOT) {
			int validNodes = collectLeaves(dataIF.getDisplayRoot(), 0);
			assignRanks(validNodes, dataIF);
		}
	}

	/** Rank the values for the nodes in sortedLeaves from 1 to length,
	* sharing ranks where there are ties.
	*/
	private void assignRanks(int length, HCDataInterface dataIF)
	{
		// sort the leaves of interest on appropriate attribute
		int vidx = dataIF.getValueIndex(attributeName);
		int max = length / 2;
		quickSort(sortedLeaves, 0, length - 1, max, vidx, ascending);

		rankByNode.clear();
		int rank = 1;
		double lastValue = sortedLeaves[0].getValue(vidx);

		for (int i = 0; i < length; i++) {
			double nextValue = sortedLeaves[i].getValue(vidx);
			if (lastValue != nextValue) {
				// hit a different number
				rank = i + 1;
			}
			rankByNode.put(sortedLeaves[i], new Integer(rank));
			lastValue = nextValue;
		}
	}

	/** Returns the next empty slot in the sortedLeaves array.
	*/
	private int collectLeaves(NodeInterface subTreeRoot, int i)
	{
		NodeInterface[] nis = subTreeRoot.getChildren();
		for (int j = 0; j < nis.length; j++) {
			if (!nis[j].isAutoGroup()) {
				if (nis[j].isGroup()) {
					i = collectLeaves((GroupNode)nis[j], i);
				} else {
					sortedLeaves[i++] = nis[j];
				}
			}
		}
		return i;
	}

	/** Return a reference to the attribute object */
	public ComputationalAttribute getAttributeInstance(String name, FastHashtable attributeTable)
	throws Exception
	{
		return this;
	}

	public double computeValue(String attributeIdentifier, NodeInterface nif, HCDataInterface dataIF, FastHashtable attributeTable)
	{
		Object val = rankByNode.get(nif);
		return val == null ? Double.NEGATIVE_INFINITY : ((Integer)val).intValue();
	}

    /** Produce the serialized representation of the derived attribute. How we
    *	interpret this is up to us.
    */ 
	public String toString()
	{
		return "not supported";    
	}
    
	/** Returns 0 when ranking over all leaves, 2 otherwise */
	public int getOpTime()
	{
		return mode == MODE_ALL ? 0 : 2; 
	}

	private static final int INSERTION_SORT_CUTOFF = 8;    
	/**
	* Sorts a[lo..hi] (inclusive) on the given value index;
	* smallest first if reverse is true, largest first otherwise.
	*/
	private static void quickSort(NodeInterface[] a, int lo, int hi, int max, int valueIdx, boolean reverse) {
		if (lo + INSERTION_SORT_CUTOFF <= hi) {
			NodeInterface pivot = choosePivot(a, lo, hi, valueIdx, reverse);

			// Partition on pivot, which sits at hi-1
			int i = lo;
			int j = hi - 1;
			for (;;) {
				while (isBefore(a[++i].getValue(valueIdx), pivot.getValue(valueIdx), reverse));
				while (isBefore(a[--j].getValue(valueIdx), pivot.getValue(valueIdx), !reverse));
				if (i >= j) {
					// Swap pivot into partition
					swap(a, i, hi - 1);
					quickSort(a, lo, i - 1, max, valueIdx, reverse);
					quickSort(a, i + 1, hi, max, valueIdx, reverse);
					return;
				}
				swap(a, i, j);
			}
		}

		// small range: use insertion sort
		insertionSort(a, lo, hi, valueIdx, reverse);
	}

	private static boolean isBefore(double v0, double v1, boolean reverse)
	{
		return reverse ? v0<v1 : v0>v1;
	}

    /**
     * Orders lo, the middle and stopIndex, moves the median to stopIndex-1 and returns it.
     */
    private static NodeInterface choosePivot(NodeInterface[] a, int lo, int stopIndex, int valueIdx, boolean reverse) {
		int mo = (lo + stopIndex) / 2;
        if (isBefore(a[mo].getValue(valueIdx), a[lo].getValue(valueIdx), reverse))       swap(a, lo, mo);
         if (isBefore(a[stopIndex].getValue(valueIdx), a[lo].getValue(valueIdx), reverse)) swap(a, lo, stopIndex);
          if (isBefore(a[stopIndex].getValue(valueIdx), a[mo].getValue(valueIdx), reverse)) swap(a, mo, stopIndex);

        // Place pivot at position stopIndex-1
        swap(a, mo, stopIndex - 1);
        return a[stopIndex - 1];
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static void swap(NodeInterface x[], int a, int b) {
	    NodeInterface t = x[a];
	    x[a] = x[b];
	    x[b] = t;
    }

    /**
     * Sorts the specified range of the specified array of nodes
     * by insertion.  The range to be sorted extends from lo,
     * inclusive, to hi, inclusive.
     *
     * @param x the array to be sorted
     * @param lo the index of the first element, inclusive, to be sorted
     * @param hi the index of the last element, inclusive, to be sorted
     */
	private static void insertionSort(NodeInterface x[], int lo, int hi, int valueIdx, boolean reverse) {
	    for (int i=lo+1; i<=hi; i++) {
            NodeInterface t = x[i];
            int j;
            for (j = i; j > lo && isBefore(t.getValue(valueIdx), x[j-1].getValue(valueIdx), reverse); j--) {
                x[j] = x[j-1];
            }
            x[j] = t;
	    }
    }
}
