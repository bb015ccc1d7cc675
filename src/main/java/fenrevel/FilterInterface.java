/*
 * Declares what a filter supplies: its compare values, a pass test of a node against data indices,
 * and enumeration setup from data.
 */
package fenrevel;

//////////////////////////////////////////////////////////////////////////////////////

public interface FilterInterface {

	public abstract String[] getCompareValues();
	public abstract boolean applyFilter(NodeInterface node, int dataIndices[]);
	public abstract void setEnumerationValues(HCDataInterface data);
}
