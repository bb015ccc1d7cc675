/*
 * Holds plain state for laying out text in a box: title, font and metrics, grid size, position and
 * spacing, plus fixed-length label and width arrays.
 */
package fenrevel;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * Data model for text layout within a box.
 */
public class TextLayout {

    static final int SMALL_CAPACITY = 10;
    static final int LARGE_CAPACITY = 50;

    String        title;
    Font          font;

    int           rowCount;
    int           colCount;
    int           xPos;               // upper left's position
    int           yPos;               // upper left's position
    int           lineHeight;
    int           padding;
    int           spacing;
    int           defaultFontSize = 9;
    FontMetrics   metrics;
    boolean       visible;

    /**
     * Both short arrays are allocated with SMALL_CAPACITY, so each has length 10.
     */
    String[]      shortLabels      = new String[SMALL_CAPACITY];
    int[]         shortLabelWidths = new int[SMALL_CAPACITY];

    /**
     * Both long arrays use LARGE_CAPACITY, giving each length 50.
     */
    String[]      longLabels       = new String[LARGE_CAPACITY];
    int[]         longLabelWidths  = new int[LARGE_CAPACITY];
}
