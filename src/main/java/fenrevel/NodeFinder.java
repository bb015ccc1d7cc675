package fenrevel;

/**
The NodeFinder interface defines the class which can find Node objects by for instance
mouse position.
*/

public interface NodeFinder {

/**
Returns the node at the specified x,y coords
@param x the X position of the point
@param y the Y position of the point
@param root the root node
@param selection the root of the selection, or null if there is no selected
@param selectionDegree the number of nodes that are currently selected
@return the specified node, or null if none
*/
   Node findNodeAt(int x,int y,Node root, GroupNode selection,int selectionDegree);
}
