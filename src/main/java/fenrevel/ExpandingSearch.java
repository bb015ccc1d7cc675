/*
 * Finds the tree node under a point, working from the current selection. findNodeAt either
 * descends from the root, descends into the selection, or climbs parent groups until one contains
 * the point. searchSiblings then scans that group's children outward from the selection's index,
 * recursing into child groups while depth remains. Auto groups are entered without spending a
 * depth level.
 */
package fenrevel;

import java.awt.Point;

public class ExpandingSearch implements NodeFinder{
  public Node findNodeAt(int x, int y, Node selectedNode, GroupNode root, int searchDepth) {
    if (root == null) return null;

    if (selectedNode == null) {
      // A sorted root replaces the caller's depth with its sortIndex.
      if (root.sortIndex != -1) {
        searchDepth = root.sortIndex;
      }
      return searchSiblings(root, null, x, y, 0, searchDepth - 1, false, true, true);
    }
    int unusedDepth = TreeMapData.depthLeft(selectedNode, root, searchDepth);

    // A negative remainder retries from the parent group, passing the remainder on as the depth.
    if (unusedDepth < 0) return findNodeAt(x, y, selectedNode.parentGroup, root, unusedDepth);

    else if (selectedNode.bounds.inside(x, y)) {
      // With no depth left, or with a leaf, the selection itself is the answer.
      if (unusedDepth == 0 || !(selectedNode instanceof GroupNode)) {
          return selectedNode;
      }
      else {
        return searchSiblings((GroupNode)selectedNode, null, x, y, 0, unusedDepth, false, true,
                  !TreeMapData.autoGroupHierarchy(selectedNode, root));
      }
    }

    int index = 0;
    // Climbs towards the root. A group's tree link is followed in place of parentGroup and costs
    // no depth; each parentGroup step adds one level, reset to 1 under a sorted group.
    for (GroupNode group; selectedNode.parentGroup != null && selectedNode != root; selectedNode = group) {
      if (selectedNode instanceof GroupNode && ((GroupNode)selectedNode).tree != null) {
        group = ((GroupNode)selectedNode).tree;
      }
      else {
        group = selectedNode.parentGroup;
        unusedDepth++;
// depth is 1 if parent is sorted group
        if (group.sortIndex != -1) {
          unusedDepth = 1;
        }
      }
      boolean parentIsAuto = group instanceof AutoGroupNode;
      // Ancestors that miss the point, have negative depth, or are auto groups in an auto
      // hierarchy are skipped, and the climb continues.
      if (!group.bounds.inside(x, y) || unusedDepth < 0 ||
          parentIsAuto && TreeMapData.autoGroupHierarchy(group, root)) {
        continue;
      }
      // set to 1 when a neighbouring sibling spans the same rows
      int searchLowerSiblings = 0;
      
      index = indexOfElement(selectedNode, group.children);
      boolean startBelowCell = true;
      boolean startAboveCell = true;
      Point lowerLeftPoint = new Point(selectedNode.bounds.x, selectedNode.bounds.y);
      Point upperRightPoint = new Point(
                selectedNode.bounds.x + selectedNode.bounds.width,
                selectedNode.bounds.y + selectedNode.bounds.height);
      // A point at or past the lower-left corner only needs higher indices; one at or before the
      // upper-right corner only needs lower indices.
      if (x >= lowerLeftPoint.x && y >= lowerLeftPoint.y) {
          startBelowCell = false;
      }
      else if (x <= upperRightPoint.x && y <= upperRightPoint.y) {
          startAboveCell = false;
      }
      else {
        // Diagonal case: a neighbour with the same top and bottom edges as the selection marks a
        // shared row.
        if (index > 0 && group.children[index - 1].bounds.y == selectedNode.bounds.y) {
          Node upper = group.children[index - 1];
          if (upper.bounds.y + upper.bounds.height == upperRightPoint.y) {
            searchLowerSiblings = 1;
          }
        }
        if (searchLowerSiblings == 0 && index < group.children.length - 1 && group.children[index + 1].bounds.y == lowerLeftPoint.y) {
          Node lower = group.children[index + 1];
          if (lower.bounds.y + lower.bounds.height == upperRightPoint.y) {
            searchLowerSiblings = 1;
          }
        }
        // && binds before ||. In a shared row, a point above the top edge drops the upward scan;
        // otherwise a point left of the left edge does.
        if (searchLowerSiblings != 0 && y < lowerLeftPoint.y || searchLowerSiblings == 0 && x < lowerLeftPoint.x) {
            startAboveCell = false;
        }
      }
      return searchSiblings(group, selectedNode, x, y, index, unusedDepth, startBelowCell, startAboveCell, !parentIsAuto);
    }

    // Reached when no ancestor below the root qualified.
    return null;
  }

  /**
   * Compares by identity; -1 when absent.
   */
  private int indexOfElement(Object object, Object elements[])
  {
    for (int index = 0; index < elements.length; index++)
      if (elements[index] == object) return index;

    return -1;
  }

  /**
   * Scans outward from searchFrom. With searchFrom 3, step 0 checks children 3 and 2, and step 1
   * checks 4 and 1. Returns the first child containing the point, recursing into groups, and falls
   * back to root.
   */
  private Node searchSiblings(GroupNode root, Node excludedNode, int x, int y, int searchFrom, int searchDepth, boolean startBelowCell, boolean startAboveCell, boolean includeAutoChildren) {
    Node children[] = root.children;

    for (int index1 = 0; index1 < children.length; index1++) {
        // Index searchFrom is the selection itself, hence the excludedNode check here only.
        if (startAboveCell && searchFrom + index1 < children.length) {
            Node higher = children[searchFrom + index1];
            boolean nodeIsAuto = higher instanceof AutoGroupNode;

            if (nodeIsAuto && includeAutoChildren || !nodeIsAuto) {
                // Once one auto group is passed, later auto siblings are skipped.
                includeAutoChildren = includeAutoChildren && !nodeIsAuto;
                if (higher != excludedNode && higher.bounds.inside(x, y)) {
                    if (higher instanceof GroupNode && ((GroupNode) higher).sortIndex != -1) {
                        searchDepth = ((GroupNode) higher).sortIndex;
                    }
                    if (higher instanceof GroupNode && searchDepth > 1) {
                        // Entering an auto group keeps searchDepth unchanged.
                        if (nodeIsAuto) {
                            return searchSiblings((GroupNode) higher, null, x, y, 0, searchDepth,
                                    startBelowCell, startAboveCell, includeAutoChildren);
                        }
                        return searchSiblings((GroupNode) higher, null, x, y, 0, searchDepth - 1,
                                startBelowCell, startAboveCell, includeAutoChildren);
                    } else {
                        return higher;
                    }
                } else if (nodeIsAuto) {
                    return root;
                }
            }
        }
        if (startBelowCell && searchFrom - index1 - 1 >= 0) {
            Node lower = children[searchFrom - index1 - 1];
            boolean nodeIsAuto = lower instanceof AutoGroupNode;

            if (nodeIsAuto && includeAutoChildren || !nodeIsAuto) {
                includeAutoChildren = includeAutoChildren && !nodeIsAuto;

                if (lower.bounds.inside(x, y)) {
                    if (lower instanceof GroupNode && ((GroupNode) lower).sortIndex != -1) {
                        searchDepth = ((GroupNode) lower).sortIndex;
                    }
                    if (lower instanceof GroupNode && searchDepth > 1) {
                        if (nodeIsAuto) {
                            // Below the selection, the descent uses upward-only scanning from
                            // index 0.
                            return searchSiblings((GroupNode) lower, null, x, y, 0, searchDepth,
                                    false, true, includeAutoChildren);
                        }
                        return searchSiblings((GroupNode) lower, null, x, y, 0, searchDepth - 1,
                                false, true, includeAutoChildren);
                    } else {
                        return lower;
                    }
                } else if (nodeIsAuto) {
                    return root;
                }

            }
        }

    }

    return root;
  }
}
