package fenrevel;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Interface to a bean that can optionally highlight one or more nodes that
 * are part of or need to be associated to a larger group, i.e. a NodeGroup
 * or derivative therefrom.
 */
public interface NodeHighlighter {

    int MODE_OFF = 0;
    int MODE_ON = 1;

    /**
     * Draw the highlight for a node.
     *
     * @param node the node to be highlighted
     * @param isFirst whether this is the first of N nodes to be highlighted
     * @param group the group to which this and possibly others are related
     */
    void drawHilight(Node node, boolean isFirst,
                     Color foreground, Graphics graphics,
                     int mode, boolean inDrag, GroupNode group);
}
