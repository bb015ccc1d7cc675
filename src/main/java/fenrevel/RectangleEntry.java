/*
 * Pairs a rectangle with an arbitrary value in public mutable fields.
 */
package fenrevel;

import java.awt.Rectangle;

class RectangleEntry {
    public Rectangle	bounds;
    public Object value;

    public RectangleEntry(Rectangle bounds, Object text)
    {
        this.bounds = bounds;
        value = text;
    }
}
