/*
 * Maps numeric node values to colors by interpolating RGB between user-given color points, and
 * draws legend keys for that mapping: a swatch list for enumerations, or a gradient bar with tick
 * labels. init reads the '^' options and the comma list of hex colors. Points without a numeric
 * label are marked unset, and their values are filled by linear interpolation between labeled
 * points through resolveLabels and interpolateRange. setDataRange and drawBar stretch unset end
 * points through fixLowerEnd and fixUpperEnd, then countDistinctValues records how many segments
 * have nonzero width. Lookups go through getNodeColor to colorForValue, which uses exact match,
 * per-segment interpolation, an optional colorblind color set or built-in palettes; pointValues,
 * unsetFlags and minValue/maxValue are shared and rewritten by several of these, so init must run
 * before any lookup or drawing.
 */
package fenrevel;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

//----------------------------------------------------------------------
/**
 * The NodeColorRangeEx implements color generation for a continuous range in which
 * the user specifies the colors.
 *
 * Supports multi-group ranges (search for "multi-group")
 *
 */
public class NodeColorRangeEx implements NodeColorInterface
{
    /**
     * Returned by getBackground, and by getGroupColor when no polygon color is given.
     */
    private Color    backgroundColor = null;
    /**
     * Also used for the NEGATIVE_INFINITY sentinel value, failed exact matches, values blanked by
     * blankOutOfRange, the extra "other" swatch, and palette indexes past the point count.
     */
    private Color    fallbackColor = null;             // For enumerations and group null color

    /**
     * One entry per comma-separated token of the color string, index-aligned with pointValues,
     * unsetFlags and labels.
     */
    private Color[]  colorPoints = null;
    /**
     * Value at which each color point sits, stored after TreeMapData.toLog when the scale is not
     * linear; colorForValue scans these in order and treats index 0 and the last index as the
     * range ends.
     */
    private double[] pointValues = null;
    /**
     * Only unset points are ever moved by fixLowerEnd/fixUpperEnd callers; labeled points keep
     * their resolved values.
     */
    private boolean[] unsetFlags = null;               // 'true' if point value is determined from color
    /**
     * Length is colorPoints.length - 1; entry i is the component difference from point i to point
     * i+1, fed to interpolateColor for segment i.
     */
    private int[] redDeltas = null;                    // Incremental change of red between fixed color points
    private int[] greenDeltas = null;
    private int[] blueDeltas = null;
    /**
     * Set by option 'o'; when false, label values pass through TreeMapData.toLog, and getNodeColor
     * looks up c0 instead of c1.
     */
    private boolean linearScale = false;               // If not linear, it's logarithmic
    /**
     * Set by option 's'; makes setDataRange use vTwoRange instead of vOneRange on the non-linear
     * path.
     */
    private boolean useSecondaryRange = false;         // If enabled, use the secondary range for non-linear mappings
    /**
     * Set by option 'b'; colorForValue then also returns fallbackColor for values strictly between
     * two labeled points.
     */
    private boolean blankOutOfRange = false;           // If true, then draw values out of range in background color
    /**
     * Set by option 'r'; drawBar then skips the 20% padding on unset ends.
     */
    private boolean noRangePadding = false;            // If true, don't add delta to ranges

    /**
     * NEGATIVE_INFINITY in both means no labeled point has been resolved; resolveLabels widens
     * them per label, and setDataRange overwrites them with the data range.
     */
    private double   minValue;
    private double   maxValue;

    /**
     * Empty until setColorblindType runs; that method sets it to null for "AUTO", which routes
     * colorblind lookups to smallPalette/largePalette, or to one color per color point.
     */
    private Color[]  colorblindColors = {};            // Separate set of colors to map. If != null, then use these
    //  for color lookup (instead of regular colors)
    private int[] colorblindRedDeltas = null;          // Incremental change of red between fixed color points
    private int[] colorblindGreenDeltas = null;
    private int[] colorblindBlueDeltas = null;
    /**
     * Becomes true only at the end of a setColorblindType call that accepted the definition, so
     * setColorblind has no effect before that.
     */
    private boolean colorblindSupported = false;       // Is color blind supported? (set by: setColorblindType())
    private boolean colorblindActive = false;          // Colorblind active? (set by setColorblind() but only if supported)
    /**
     * blendFromPalette picks smallPalette when this is 3 or less, since the small palette holds
     * three pairs of colors.
     */
    private int distinctValueCount = 0;                // Number of distinct colors in ranges (counted by: countDistinctValues)

    /**
     * When true, colorForValue hands every lookup to colorForExactValue, so no interpolation,
     * clamping or blanking happens.
     */
    private boolean exactMatchOnly = false;            // For group color ranges. Only use exact match. No interpolation or extrapolation

    /**
     * Null when no color token has a ':' label; otherwise one entry per point, null where that
     * point had no label.
     */
    private String[] labels = null;

    private static final Color darkBlue = new Color( 0x000044 );
    private static final Color       blue         = new Color(0x0000CC);             private static final Color brightBlue = new Color(0x3333FF);
    private static final Color paleBlue = new Color( 0xD8D8FF );
    private static final Color darkYellow = new Color( 0x444400 );
    private static final Color red = new Color( 0xcccc00 );
    private static final Color lightYellow = new Color( 0xffffcc );
    private static final Color charcoal = new Color( 0x222222 );
    private static final Color nearWhite = new Color( 0xeeeeee );
    private static final Color amber = new Color( 0xffcc33 );
    private static final Color skyBlue = new Color( 0x87ceeb );
    private static final Color darkViolet = new Color( 0x9400d3 );
    private static final Color plum = new Color( 0xdda0dd );
    private static final Color orange = new Color( 0xffa500 );
    private static final Color chocolate = new Color( 0xd2691e );
    private static final Color sandyBrown = new Color( 0xf4a460 );
    private static final Color burlywood = new Color( 0xdeb887 );
    private static final Color peru = new Color( 0xcd853f );
    private static final Color sienna = new Color( 0xa0522d );
    private static final Color saddleBrown = new Color( 0x8b4513 );
    private static final Color rosyBrown = new Color( 0xbc8f8f );
    private static final Color deepSkyBlue = new Color( 0x00bfff );
    private static final Color darkKhaki = new Color( 0xbdb76b );
    private static final Color slateBlue = new Color( 0x6a5acd );
    private static final Color dodgerBlue = new Color( 0x1e90ff );
    private static final Color lightSlateBlue = new Color( 0x8470ff );
    private static final Color cornflowerBlue = new Color( 0x6495ed );

    private static final Color gray = new Color( 0xBEBEBE );
    private static final Color slateGray = new Color( 0x708090 );
    private static final Color gainsboro = new Color( 0xDCDCDC );
    private static final Color cadetBlue = new Color( 0x5f9ea0 );
    private static final Color thistle = new Color( 0xd8bfd8 );

    /**
     * Six entries; paletteColor uses it for 6 points or fewer, and blendFromPalette reads it as
     * three (start, end) pairs.
     */
    private static final Color[] smallPalette = { darkBlue, paleBlue, darkYellow, lightYellow, deepSkyBlue, chocolate };
    /**
     * 32 entries, read by index the same way as smallPalette, but for larger ranges.
     */
    private static final Color[] largePalette = { darkBlue, blue, brightBlue, paleBlue, darkYellow, red, Color.yellow,
                                                  lightYellow, charcoal, nearWhite, amber, gray, darkViolet, plum, chocolate,
                                                  thistle, cadetBlue, gainsboro, slateGray, cornflowerBlue, lightSlateBlue,
                                                  dodgerBlue, slateBlue, darkKhaki, deepSkyBlue,
                                                  rosyBrown, saddleBrown, sienna, peru, burlywood, sandyBrown,
                                                  Color.lightGray };


    //------------------------------------------------------------
    public NodeColorRangeEx() { }
    //------------------------------------------------------------
    public boolean supportsColorblind() { return colorblindSupported; }

    //------------------------------------------------------------
    public void setColorblind( boolean mode ) {
        // Non-short-circuit AND of two booleans: activation is refused until a colorblind
        // definition has been accepted.
        colorblindActive = mode & colorblindSupported;
    }


    //------------------------------------------------------------
    /**
     * Set the colorblind definition
     * If "AUTO" then use program's built-in range
     */
    //------------------------------------------------------------
    public void setColorblindType( String def ) {             // def string is: colors separated by dashes
        // An empty definition returns before any state changes, so support stays as it was.
        if ( def.length() == 0 ) return;

        // Null colors mean colorblind lookups use the built-in palettes instead of a per-point
        // set.
        if ( def.equals("AUTO") ) {
            colorblindColors = null;
        }
        else {
            // Needs colorPoints from init, and exactly one dash-separated code per color point;
            // for example "WHT-DKBL-HIYW" fits a three-point range.
            String[] toks = Statics.parseStrings( def, "-" );
            if ( toks.length != colorPoints.length ) {
                System.err.println("ERROR: Colorblind def: should have " + colorPoints.length + " color points in: " + def);
                return;
            }

            colorblindColors = new Color[ colorPoints.length ];
            for ( int  i = 0;  i < colorblindColors.length;  ++i ) {
                String s = toks[i];
                Color c;
                     if ( s.equals("WHT") ) c = nearWhite;
                else if ( s.equals("BLK") ) c = charcoal;
                else if ( s.equals("LTBL") ) c = paleBlue;
                else if ( s.equals("DKBL") ) c = darkBlue;
                else if ( s.equals("LOBL") ) c = blue;
                else if ( s.equals("HIBL") ) c = brightBlue;
                else if ( s.equals("LTYW") ) c = lightYellow;
                else if ( s.equals("DKYW") ) c = darkYellow;
                else if ( s.equals("LOYW") ) c = red;
                else if ( s.equals("HIYW") ) c = Color.yellow;
                else if ( s.equals("LTGY") ) c = Color.lightGray;
                else if ( s.equals("DKGY") ) c = Color.darkGray;
                else {
                    // An unknown code drops the partly filled set and returns before
                    // colorblindSupported is set, so lookups never see a half-built array.
                    c = null;
                    System.err.println("ERROR: Colorblind def: unknown color: " + s);
                    colorblindColors = null;
                    return;
                }
                colorblindColors[i] = c;
            }

            // Prepare colorblind deltas for interploation
            colorblindRedDeltas = new int[ colorblindColors.length - 1 ];
            colorblindGreenDeltas = new int[ colorblindColors.length - 1 ];
            colorblindBlueDeltas = new int[ colorblindColors.length - 1 ];
            // Same per-segment deltas as init computes for the regular colors, so colorForValue
            // can swap all four arrays together.
            for ( int i = 0;  i < colorblindColors.length - 1;  ++i ) {
                colorblindRedDeltas[i] = colorblindColors[i+1].getRed() - colorblindColors[i].getRed();
                colorblindGreenDeltas[i] = colorblindColors[i+1].getGreen() - colorblindColors[i].getGreen();
                colorblindBlueDeltas[i] = colorblindColors[i+1].getBlue() - colorblindColors[i].getBlue();
            }
        }
        // Reached both for "AUTO" and for a fully parsed definition.
        colorblindSupported = true;
    }

    /**
     * Returns -1 before init has parsed any colors.
     */
    public int numPoints() { return (colorPoints==null? -1 : colorPoints.length); }

    //------------------------------------------------------------
    public void setEnumerationValues( DataTypeInterface dti ) {
        // Runs only when labels exist and the type reports code 3 and is enumerated; other types
        // leave the point values unchanged.
        if ( dti == null ) return;
        if ( labels == null ) return;       // No labels?
        if ( dti.getType() != 3
             || !dti.isEnumerated() ) return;

        // Errors while resolving are ignored, leaving the values resolved up to the failing label.
        try {   resolveLabels(dti);   }
        catch ( Exception ex ) { }
    }


    //------------------------------------------------------------
    /**
     * Initialize color points and prepare for color lookup.
     * Options: "c<color-type-def>"  where color type def=XXX-XXX-XXX-etc.
     *              Where each def is one of: WHT, BLK, LTBL, DKBL, LOBL, HIBL, LTYW, DKYW, LOYW, HIYW, LTGY, DKGY
     */
    //------------------------------------------------------------
    public void init( String varArgs, String colorString, Color backgroundColor, Color fallbackColor, boolean exactMatchOnly ) throws Exception {
        this.backgroundColor = backgroundColor;
        this.fallbackColor = fallbackColor;
        this.exactMatchOnly = exactMatchOnly;
        // Cleared so a second init does not reuse labels from an earlier color string.
        labels = null;

        String colorblindType = null;

        //-------------------------------------------------------
        //----------------- Options and such --------------------
        //-------------------------------------------------------
        FastStringTokenizer fst = new FastStringTokenizer( varArgs, "^" );
        // The first two '^' tokens are skipped, and each later token is read by its first
        // character. For example "a^b^o^cWHT-BLK" turns on linear scale and asks for colorblind
        // codes "WHT-BLK". These flags are only ever set to true here.
        fst.nextToken();     // Skip first token
        fst.nextToken();     // Skip second token
        while ( fst.hasMoreTokens() ) {
            String s = fst.nextToken().trim();
            if ( s.charAt(0) == 'o' ) {
                linearScale = true;
            }
            else if ( s.charAt(0) == 's' ) {
                useSecondaryRange = true;
            }
            else if ( s.charAt(0) == 'b' ) {
                blankOutOfRange = true;
            }
            else if ( s.charAt(0) == 'c' ) {
                // Kept aside and applied at the end of init, because setColorblindType checks its
                // token count against colorPoints.
                colorblindType = s.substring(1).toUpperCase();
            }
            else if ( s.charAt(0) == 'r' ) {
                noRangePadding = true;
            }
        }


        //-------------------------------------------------------
        //----------------------- Colors ------------------------
        //-------------------------------------------------------
        try {
            // Each comma token is a hex RGB value, optionally followed by ":label". With option
            // 'o', "ff0000:0,00ff00,0000ff:10" gives point values 0, 5 and 10, with the middle
            // value interpolated.
            fst = new FastStringTokenizer( colorString.trim(), "," );
            int count = fst.countTokens();
            colorPoints = new Color[ count ];
            pointValues = new double[ count ];
            unsetFlags = new boolean[ count ];

            // Both set to NEGATIVE_INFINITY as the "nothing labeled yet" marker that resolveLabels
            // checks before taking its first value.
            maxValue = Double.NEGATIVE_INFINITY;
            minValue = Double.NEGATIVE_INFINITY;

            //--- Parse color points
            for ( int i = 0;  i < count;  ++i ) {
                String s = fst.nextToken();

                // Translate color
                int index = s.indexOf( ':' );
                // Hex before the colon gives the color, and the text after it is kept as a label
                // that is resolved later.
                if ( index >= 0 ) { // Has label?
                    if ( labels == null ) labels = new String[count];
                    colorPoints[ i ] = new Color( Integer.parseInt(s.substring( 0, index ),16) );
                    labels[i] = s.substring(index+1);
                }
                else {
                    colorPoints[ i ] = new Color( Integer.parseInt(s,16) );

                    // This value is unset. It has yet to be determined (below)
                    unsetFlags[i] = true;
                    // Unlabeled points keep this sentinel until interpolation or end fixing gives
                    // them a value.
                    pointValues[i] = Double.NEGATIVE_INFINITY;
                }
            }

            //--- Resolve labels
            if ( labels != null ) {
                // Without a data type only numeric labels resolve; the first non-numeric label
                // ends the pass, so later points wait for setEnumerationValues.
                resolveLabels( null );
            }
        }
        catch ( Exception ex ) {
            // Any parse failure, such as bad hex or a bad label, is rethrown with the whole color
            // string for context.
            throw new Exception( "Bad color_pts def formatting:" + colorString + "(" + ex + ")" );
        }

        // Computed after parsing, from colorPoints only, so later changes to point values do not
        // affect them.
        redDeltas = new int[ colorPoints.length - 1 ];
        greenDeltas = new int[ colorPoints.length - 1 ];
        blueDeltas = new int[ colorPoints.length - 1 ];
        for ( int  i = 0;  i < colorPoints.length - 1;  ++i ) {
            redDeltas[i] = colorPoints[i+1].getRed() - colorPoints[i].getRed();
            greenDeltas[i] = colorPoints[i+1].getGreen() - colorPoints[i].getGreen();
            blueDeltas[i] = colorPoints[i+1].getBlue() - colorPoints[i].getBlue();
        }

        // Runs last, once colorPoints has its final length.
        if ( colorblindType != null ) {
            setColorblindType( colorblindType );
        }
    }


    //------------------------------------------------------------
    /**
     * Resolve labels and interpolate missing values
     * If a value is non-numeric, get the value from the DataTypeInterface (enumerated type)
     */
    //------------------------------------------------------------
    private void resolveLabels( DataTypeInterface dti ) throws Exception {
        // lastSetIndex lags one iteration behind lastRealIndex, so while index i is checked it
        // holds the previous labeled index that starts the gap to fill.
        int lastSetIndex = -1;
        int lastUnsetIndex = -1;          // This is needed to get interpolated right
        int lastRealIndex = -1;           // Last labeled index
        Object obj = null;

        //--- Lookup non-numeric labels and interpolate between unset values
        for ( int i = 0;  i < labels.length;  ++i ) {
            if ( labels[i] != null ) {
                // The enumeration mapping is tried first, then the label is parsed as a number.
                Number n = dti == null? null : dti.getEnumerationMapping( labels[i] );
                if ( n != null ) {
                    pointValues[i] = n.doubleValue();
                }
                else {
                    // On a non-numeric label the pass stops when no data type is given; with a
                    // data type the label gets NEGATIVE_INFINITY and counts as set.
                    try {   pointValues[i] = Double.valueOf(labels[i]);   }
                    catch ( NumberFormatException ex ) {
                        // Quit for now, since we may be able to discover this value later.
                        if ( dti == null ) return;
                        pointValues[i] = Double.NEGATIVE_INFINITY;
                    }
                }
                // A labeled point counts as set even if it came from an enumeration mapping.
                unsetFlags[i] = false;
                if ( !linearScale ) {
                    // Enumeration-mapped values are converted too, so every labeled value is in
                    // the same space as log-scale lookups.
                    pointValues[i] = TreeMapData.toLog( pointValues[i] );
                }

                // The first resolved label sets both ends; later labels widen only one side each.
                if ( minValue == Double.NEGATIVE_INFINITY ) {
                    minValue = maxValue = pointValues[i];
                }
                else if ( pointValues[i] < minValue ) {
                    minValue = pointValues[i];
                }
                else if ( pointValues[i] > maxValue ) {
                    maxValue = pointValues[i];
                }

                lastRealIndex = i;
            }
            else {
                // An unlabeled point opens a gap that is filled once the next labeled point is
                // reached.
                lastUnsetIndex = i;
            }

            // Fill in missing values ("unset") by interpolating
            if ( lastUnsetIndex != -1 && lastSetIndex != -1 && lastUnsetIndex > lastSetIndex ) {
                // While the gap is open this only spreads the sentinel; the call at the next
                // labeled point spans from the previous label across the whole gap and writes the
                // final values. For example, labels 0 and 10 around one gap give the middle point
                // 5.
                interpolateRange( lastSetIndex, i );
            }
            lastSetIndex = lastRealIndex;
        }
    }



    //-------------------------------------------------------
    // Draw a color key for an enumeration range
    //-------------------------------------------------------
    public void drawEnum( Graphics g, Rectangle rect, boolean newCol, FastVector labels,
                          Color color, int maxStringWidth, boolean drawOther, String otherLabel )
    {
        FontMetrics fm = g.getFontMetrics();
        // Font height is used only to work out how many rows fit in the rectangle.
        int keyHSpace = fm.getHeight();
        // Swatch rows are placed 14 pixels apart, whatever the font.
        int keyVSpace = 14;

        int yOffset = fm.getAscent() - 1;
        // Adds room for the 12-pixel swatch plus a gap before the next column.
        maxStringWidth += 28;

        // For example, a 140-pixel rectangle with a 14-pixel font gives 10 rows per column.
        int numRows = rect.height / keyHSpace;

        int i = 0;
        // One swatch per color point, so labels must hold at least pointValues.length entries.
        for ( ;  i < pointValues.length;  ++i ) {
            drawEnumSwatch(g, color, newCol, maxStringWidth, keyVSpace, yOffset, i, numRows, rect.x, rect.y, (String)labels.elementAt(i) );
        }

        if ( drawOther ) {       // Draw "Other...?"
            // The extra index equals the point count, and drawEnumSwatch paints that index with
            // fallbackColor.
            drawEnumSwatch(g, color, newCol, maxStringWidth, keyVSpace, yOffset, i, numRows, rect.x, rect.y, otherLabel );
        }
    }

    //-------------------------------------------------------
    /**
     * Draw enumerated type swatch
     */
    //-------------------------------------------------------
    private void drawEnumSwatch( Graphics g, Color textColor, boolean newCol, int columnGap, int keyVSpace, int textYOffset,
                                 int i, int numRows, int rectX, int rectY, String label )
    {
        int sqSize = 10;
        int x,y, col, row;

        // Column-major layout: with 10 rows, index 23 goes to column 2, row 3.
        col = i / numRows;
        row = i % numRows;

        // When not splitting into columns, swatches stack in a single column by index.
        x = (newCol? rectX + columnGap*col : rectX);
        y = (newCol? rectY + keyVSpace*row : rectY + keyVSpace*i);

        //--- Draw color
        g.setColor( Color.black );
        // A black 12x10 outline, then a fill one pixel inside it.
        g.drawRect( x, y, sqSize+2, sqSize );
        // Color priority: the "other" slot, then the colorblind set, then the palette for "AUTO",
        // then the configured color.
        if ( i == colorPoints.length ) g.setColor( fallbackColor );
        else if ( colorblindActive && colorblindColors != null ) g.setColor( colorblindColors[i] );
        else if ( colorblindActive ) g.setColor( paletteColor(i) );
        else g.setColor( colorPoints[i] );
        g.fillRect( x+1, y+1, sqSize+1, sqSize-1 );

        //--- Draw label
        g.setColor( textColor );
        // Text starts 18 pixels right of the swatch, past the outline.
        g.drawString( label, x+18, y+textYOffset );
    }



    //------------------------------------------------------------
    // Draw a swatch of the range? Draw some labels?
    //
    // This likely will need to support the 'exactMatchOnly' concept but for the moment it doesn't?
    //------------------------------------------------------------
    public void drawBar( Graphics g, Rectangle rect, boolean newCol, FastVector labels,
                         Color color, boolean showAxisTitle, String axisTitle )
    {
        FontMetrics fm = g.getFontMetrics();
        int keyHSpace = fm.getHeight();

        int fontAscent = fm.getAscent();

        int barBorderX = rect.x;
        int barBorderY = rect.y;
        int barBorderW = 15;
        int barBorderH = rect.height;
        int i,j;


        //--- Set up bounding box
        g.setColor( Color.black );
        Rectangle barRect;
        // When newCol is true the bar is drawn horizontally with 25 pixels reserved on the right
        // for the title box; otherwise it is drawn vertically with 25 pixels reserved at the
        // bottom.
        if ( newCol ) {
            g.drawRect( rect.x, rect.y, rect.width-10-15, rect.height );
            barRect = new Rectangle( rect.x+1, rect.y+1, rect.width-10-2-15, rect.height-2 );
            barBorderX = rect.x + rect.width - 15;
        }
        else {
            g.drawRect( rect.x, rect.y, rect.width, rect.height-10-15 );
            barRect = new Rectangle( rect.x+1, rect.y+1, rect.width-2, rect.height-2-10-15 );
            barBorderY = rect.y + rect.height - 15;
            barBorderW = rect.width;
            barBorderH = 12;
        }
        // The number of pixel lines along the bar's direction, each painted with one value.
        int stripLength = (newCol? barRect.width : barRect.height);

        //--- Draw background color
        if ( showAxisTitle ) {
            // The title box is filled with fallbackColor so it shows the color used for blank
            // values; the title text then goes below or beside it.
            g.drawRect( barBorderX, barBorderY, barBorderW, barBorderH );
            g.setColor( fallbackColor );
            g.fillRect( barBorderX+1, barBorderY+1, barBorderW-1, barBorderH-1 );
            g.setColor( color );

            if ( newCol ) {
                barBorderY += rect.height + keyHSpace;
            }
            else {
                barBorderY += fontAscent + 1;
                barBorderX = barBorderX + barBorderW + 9;
            }
            g.drawString( axisTitle, barBorderX+1, barBorderY );
        }


        //--- Handle unset range ends
        double minValue = this.minValue;
        double maxValue = this.maxValue;
        // Locals shadow the fields, so the padding here does not change minValue/maxValue. With no
        // labeled points the range defaults to 1..100 and all points are spread evenly, for
        // example 1, 50.5 and 100 for three points.
        if ( minValue == Double.NEGATIVE_INFINITY && maxValue == Double.NEGATIVE_INFINITY ) {          // No group colors defined?
            minValue = 1;
            maxValue = 100;
            fixLowerEnd( minValue );
            fixUpperEnd( maxValue );
        }
        else {
            double distance = maxValue - minValue;
            // A single labeled value gets a nominal width of 10 so that padding still works.
            if ( distance == 0 ) {      // No range?
                distance = 10;
            }

            if ( unsetFlags[0] ) {
                if ( !noRangePadding ) {
                    // For example, labels 0 and 10 with unset ends pad the ends to -2 and 12;
                    // fixLowerEnd/fixUpperEnd then clamp them to the nearest labeled value.
                    minValue -= distance*0.2f;
                }
                minValue = fixLowerEnd( minValue );
            }
            if ( unsetFlags[unsetFlags.length-1] ) {
                if ( !noRangePadding ) {
                    maxValue += distance*0.2f;
                }
                maxValue = fixUpperEnd( maxValue );
            }
        }
        // Keeps distinctValueCount in step with the end points just moved, before colorForValue
        // uses it.
        countDistinctValues();          // Keep track or number of range colors

        //--- Paint color bar
        double step = (maxValue - minValue) / stripLength;
        // Starts one step below the minimum, so the first increment lands exactly on minValue.
        double value = minValue - step;
        j = 0;
        // The minimum number of pixels a short or flat segment is stretched to, so that each
        // labeled point gets visible space.
        int numValueTicks = (newCol? 14 : fm.getHeight());     // Pick some number of color key ticks to draw
        boolean exactStep = false;

        // While step is zero the value cannot advance, so this counter holds a flat section for
        // numValueTicks+1 pixels before the next point is taken.
        int valueCounter = -1;
        int pointCount = pointValues.length-1;              // Minus 1 for array index
        for ( i = 0;  i <= stripLength;  ++i ) {
            value += step;
            if ( step == 0 ) ++valueCounter;
            if ( valueCounter == numValueTicks ) valueCounter = -1;

            // Color bar section changes so go get new value
            if ( valueCounter == -1 && (i == 0 || i == stripLength || (j < pointCount && value >= pointValues[j])) ) {
                if ( j < pointCount ) {
                    double diff = pointValues[j+1] - pointValues[j];
                    // Snapping to the point value stops per-pixel rounding from building up across
                    // sections.
                    value = pointValues[j];
                    // For equal adjacent points, at the start the bar freezes (step 0). At an
                    // interior point the remaining range is spread over the remaining pixels, or,
                    // if that is zero, the step is derived from the range already drawn.
                    if ( diff == 0 ) {
                        if ( i == 0 ) {
                            step = 0;
                            exactStep = true;
                        }
                        else {                                   // An interior point with step?
                            step = (maxValue - value) / (stripLength - i);
                            if ( step == 0 ) {      // This surpises me
                                step = (value - minValue) / i;
                                exactStep = true;
                            }
                            else {
                                exactStep = false;
                            }
                        }
                    }
                    else if ( (diff/step) < numValueTicks ) {
                        step = diff / numValueTicks;
                        exactStep = true;
                    }
                    else if ( exactStep == true ) {
                        // After a widened segment, the step is recomputed from the remaining range
                        // and pixels so the bar still ends at maxValue.
                        step = (maxValue - value) / (stripLength - i);
                        exactStep = false;
                    }
                }

                String s;
                // Labels are indexed by section number j; "_MIN" and "_MAX" are replaced by the
                // point value truncated to hundredths, for example 3.14159 becomes "3.14".
                if ( j <= pointCount && (s = (String)labels.elementAt(j)) != null && s.length() > 0 ) {
                    g.setColor( color );
                    if ( s.equals("_MIN") ) {
                        s = Double.toString( (int)(pointValues[j] * 100) / 100.0 );
                    }
                    else if ( s.equals("_MAX") ) {
                        s = Double.toString( (int)(pointValues[j] * 100) / 100.0 );
                    }
                    if ( newCol ) {
                        // Horizontal bar: a tick below the bar and centered text, except the first
                        // label is left-aligned and the last is right-aligned so both stay inside.
                        int startOff = (i==0? 1 : fm.stringWidth(s)/2);
                        int endOff = (i==stripLength? (fm.stringWidth(s)-2) : startOff );
                        g.drawLine( barRect.x+i, barRect.y+barRect.height+2, barRect.x+i, barRect.y+barRect.height+2+2 );
                        g.drawString( s, barRect.x+i-endOff, barRect.y+barRect.height+keyHSpace+1 );
                    }
                    else {
                        // Vertical bar: a tick to the right of the bar, with the text baseline
                        // adjusted at the first and last pixel.
                        int startOff = (i==0? fontAscent-3 : fontAscent-keyHSpace/2);
                        int endOff = (i==stripLength? 2 : startOff);
                        g.drawLine( barRect.x+barRect.width+2, barRect.y+i, barRect.x+barRect.width+2+5, barRect.y+i );
                        g.drawString( s, barRect.x+barRect.width+10, barRect.y+i+endOff );
                    }
                }
                // Advances once per section start, including the start at the last pixel.
                j++;

            }
            // Uses the same lookup as nodes, so the bar reflects colorblind mode, blanking and
            // exact-match settings.
            g.setColor( colorForValue(value) );
            if ( newCol ) {
                g.drawLine( barRect.x+i, barRect.y, barRect.x+i, barRect.y+barRect.height );
            }
            else {
                g.drawLine( barRect.x, barRect.y+i, barRect.x+barRect.width, barRect.y+i );
            }
        }
    }


    //---------------------------------------------------------------
    // public
    //---------------------------------------------------------------
    public Color getBackground() { return backgroundColor; }


    //------------------------------------------------------------
    private double roundToHundredths( double val ) { return (int)(val * 100) / 100.0; }


    //-------------------------------------------------------
    /**
     * Calculate interim color points. If an end point is unset, move it to
     * the given data range.
     */
    //-------------------------------------------------------
    public void setDataRange( double[] vRange, double[] vOneRange, double[] vTwoRange ) {
        // Stored directly, so these fields describe the data range from here on, not the labeled
        // range.
        this.minValue = vRange[0];
        this.maxValue = vRange[1];
        // check for min == max here
        if( minValue == maxValue ) {
            maxValue = 0.05f * minValue;
            minValue -= maxValue;
            maxValue = roundToHundredths( minValue + 2*maxValue );
            minValue = roundToHundredths( minValue );
        }

        // Without secondary ranges only minValue/maxValue change; point values stay as they were.
        if ( vOneRange == null && vTwoRange == null ) return;   // No range?
        double min, max;

        // The linear scale uses the main range; the log scale uses the primary or secondary range,
        // chosen by the 's' option.
        if ( linearScale ) {
            min = vRange[0];
            max = vRange[1];
        }
        else if ( useSecondaryRange ) {
            min = vTwoRange[0];
            max = vTwoRange[1];
        }
        else {      // Use primary range
            min = vOneRange[0];
            max = vOneRange[1];
        }
        // min is moved first, so max = original + delta: 10 gives 9.5 and 10.5.
        if ( min == max ) {
            double delta = min*0.05f;
            min = min - delta;
            max = min+2*delta;
        }

        // Adjust unset end points
        double newV = Double.NEGATIVE_INFINITY;
        // Only an unset first point is moved, and only when its value differs from the new
        // minimum.
        if ( unsetFlags[0] && pointValues[0] != min ) {
            newV = fixLowerEnd( min );
        }
        // The upper end is also redone after a lower-end move, because fixUpperEnd re-spreads the
        // unset points between the last labeled point (or index 0) and the end.
        if ( unsetFlags[unsetFlags.length-1] && (newV != Double.NEGATIVE_INFINITY || pointValues[unsetFlags.length-1] != max) ) {
            newV = fixUpperEnd( max );
        }

        // Point values may have moved, so the segment count is refreshed for blendFromPalette.
        countDistinctValues();           // Keep track of number of range colors
    }

    //----------------------------------------------------------------------
// multi-group
    /**
     * Get the group color
     */
    public Color getGroupColor( double c0, double c1, int numPolys, Color polyColor, boolean multiGroupNodePainting ) {
        // Multi-group painting colors by value like a node; otherwise the polygon color is used,
        // falling back to the background.
        if ( multiGroupNodePainting ) {
            return getNodeColor( c0, c1 );
        }

        // This is the regular case
        if ( polyColor == null ) {
            return backgroundColor;
        }
        else {
            return polyColor;
        }
    }

    //----------------------------------------------------------------------
    public Color getNodeColor( double c0, double c1 ) {
        try {
            // The linear scale reads c1 and the log scale reads c0, matching how the point values
            // were stored.
            if ( linearScale ) {
                return colorForValue( c1 );
            }
            else {
                return colorForValue( c0 );
            }
        }
        catch( Exception e ) {
            // Any exception thrown during lookup yields fallbackColor instead of propagating to
            // the painter.
            return fallbackColor;
        }
    }


    //------------------------------------------------------------
    // Ensure that first color point exists
    //------------------------------------------------------------
    private double fixLowerEnd( double value ) {
        int firstSetIndex = 0, nextSetIndex = -1;
        // Point 0 is overwritten whether or not it is unset; callers check unsetFlags[0] first
        // where that matters.
        pointValues[firstSetIndex] = value;                     // Move start of range to minimum

        // Find first set color point after the start
        for ( int i = 1;  i < pointValues.length;  ++i ) {
            if ( !unsetFlags[i] ) {
                nextSetIndex = i;
                break;
            }
        }
        // With no labeled point after index 0 there is nothing to clamp or interpolate against.
        if ( nextSetIndex == -1 ) return pointValues[firstSetIndex];

        // The first value may not exceed the first labeled value. With points [unset, unset, 10],
        // value 4 gives 4, 7, 10, while value 12 is clamped so all three become 10.
        if ( value > pointValues[nextSetIndex] ) pointValues[firstSetIndex] = pointValues[nextSetIndex];
        interpolateRange( firstSetIndex, nextSetIndex );
        return pointValues[firstSetIndex];
    }


    //------------------------------------------------------------
    // Ensure that last color point exists
    //------------------------------------------------------------
    private double fixUpperEnd( double value ) {
        // Mirror of fixLowerEnd for the last point.
        int firstSetIndex = -1, lastSetIndex = pointValues.length-1;
        pointValues[lastSetIndex] = value;                     // Move end of range to maximum

        // Find last set color point before the end
        for ( int i = lastSetIndex-1;  i >= 0;  --i ) {
            if ( !unsetFlags[i] ) {
                firstSetIndex = i;
                break;
            }
        }

        // The last value may not fall below the last labeled value; with no labeled point the
        // whole array is spread from index 0. For example [0, unset, unset] with value 9 gives 0,
        // 3, 9.
        if ( firstSetIndex != -1 && value < pointValues[firstSetIndex] ) pointValues[lastSetIndex] = pointValues[firstSetIndex];
        else if ( firstSetIndex == -1 ) firstSetIndex = 0;
        interpolateRange( firstSetIndex, lastSetIndex );
        return pointValues[lastSetIndex];
    }


    //-------------------------------------------------------
    /**
     * Fill in values that are "unset" (marked in unsetFlags[]) by interpolating distance between
     * known (set) values (determined by colors). lowIndex and highIndex are inclusive.
     */
    //-------------------------------------------------------
    private void interpolateRange( int lowIndex, int highIndex ) {
        // Both ends are inclusive and left unchanged; only indexes strictly between them are
        // written.
        if ( lowIndex - highIndex == 1 ) return;
        // Linear interpolation
        double dist = (pointValues[highIndex] - pointValues[lowIndex]) / (highIndex-lowIndex);

        for ( int i = lowIndex+1;  i < highIndex;  ++i ) {
            pointValues[i] = pointValues[i-1] + dist;
        }
    }


    //-------------------------------------------------------
    /**
     * Find color for exact match value (exact match)
     */
    //-------------------------------------------------------
    private Color colorForExactValue( double value, Color[] cColors ) {
        // Uses exact double equality, so the value must match a resolved point bit for bit; with
        // duplicate values the first index wins.
        for ( int i = 0;  i < pointValues.length;  ++i ) {
            if ( value == pointValues[i] ) {
                // In "AUTO" colorblind mode the palette entry at the same index is used instead of
                // cColors.
                return (colorblindActive && colorblindColors == null? paletteColor(i) : cColors[i]);
            }
        }
        return fallbackColor;
    }


    //-------------------------------------------------------
    /**
     * Map value to color point range (interpolate)
     * Find color for double value
     */
    //-------------------------------------------------------
    private Color colorForValue( double value ) {
        // NEGATIVE_INFINITY is the "no value" sentinel used by the point arrays and returns
        // fallbackColor.
        if ( value == Double.NEGATIVE_INFINITY ) return fallbackColor;
        // Before init there are no colors, so callers get null.
        if ( colorPoints == null ) return null;

        Color[] cColors = colorPoints;
        int[] cRedDeltas = redDeltas,
                cGreenDeltas = greenDeltas,
                cBlueDeltas = blueDeltas;

        // Use these colors instead
        if ( colorblindActive && colorblindColors != null ) {
            cColors = colorblindColors;
            cRedDeltas = colorblindRedDeltas;
            cGreenDeltas = colorblindGreenDeltas;
            cBlueDeltas = colorblindBlueDeltas;
        }


        //--- Filter for group exact-match values
// multi-group
        if ( exactMatchOnly ) {
            // Exact-match ranges skip clamping and blanking entirely.
            return colorForExactValue( value, cColors );
        }


        //--- Interpolate color within range
        if ( value < pointValues[0] ) {
            // Values outside the range take the nearest end color, or fallbackColor when
            // blankOutOfRange is set.
            return (blankOutOfRange? fallbackColor : cColors[0]);
        }
        if ( value > pointValues[pointValues.length-1] ) {
            return (blankOutOfRange? fallbackColor : cColors[pointValues.length-1]);
        }

        // Counts the distinct ranges passed so far
        int posToColorIndex = 0;

        int i;
        for ( i = 1;  i < pointValues.length;  ++i ) {
            final double point1 = pointValues[i-1],
                    point2 = pointValues[i];

            // A value on a point takes that point's color; for repeated point values the first one
            // wins.
            if ( value == point1 ) {
                return (colorblindActive && colorblindColors==null? blendFromPalette( value, posToColorIndex, i ) : cColors[i-1]);
            }
            // Strictly inside segment i-1. For points 0 and 10 with red going from 200 to 0, value
            // 2.5 gives proportion 0.25 and red 150.
            if ( value > point1 && value < point2 ) {
                // When blanking, only segments with at least one unset end are drawn as gradients.
                if ( blankOutOfRange && !unsetFlags[i-1] && !unsetFlags[i] ) {
                    return fallbackColor;
                }
                else {
                    return (colorblindActive&&colorblindColors==null? blendFromPalette( value, posToColorIndex, i ) : interpolateColor( value, point1, point2, cColors[i-1], cRedDeltas[i-1], cGreenDeltas[i-1], cBlueDeltas[i-1] ));
                }
            }

            // Increment position-to-color index only if the colors are different
            if ( pointValues[i] != pointValues[i-1] ) ++posToColorIndex;
        }

        // Value equals the last point
        Color color;
        // Reached only when the value equals the last point. The loop leaves i equal to the point
        // count, so the palette path steps both indexes back to the last segment.
        if ( colorblindActive && colorblindColors==null ) {
            --posToColorIndex;
            --i;
            color = blendFromPalette( value, posToColorIndex, i );
        }
        else {
            color = cColors[i-1];
        }
        return color;
    }


    //-------------------------------------------------------
    /**
     * Count different colors in range.
     */
    //-------------------------------------------------------
    private void countDistinctValues() {
        // Counts adjacent value changes: 0, 5, 5, 10 gives 2.
        distinctValueCount = 0;
        for ( int i = 1;  i < pointValues.length;  ++i ) {
            if ( pointValues[i] != pointValues[i-1] ) {
                ++distinctValueCount;
            }
        }
    }

    //-------------------------------------------------------
    /**
     * Get color point from palette
     */
    //-------------------------------------------------------
    private Color paletteColor( int i ) {
        // The palette is chosen by point count: 6 or fewer points use smallPalette, more use
        // largePalette.
        Color[] p = (pointValues.length <= 6 ? smallPalette : largePalette);
        // An index past the point count gets fallbackColor, as in drawEnumSwatch's "other" slot.
        return ((i < pointValues.length) ? p[i] : fallbackColor);
    }

    //-------------------------------------------------------
    /**
     * Blend color from palette. Interpolate current value given lower and upper bounding color index
     */
    //-------------------------------------------------------
    private Color blendFromPalette( double value, int fromColorIndex, int toColorIndex ) {
        // Each distinct segment k uses palette entries 2k and 2k+1: with the small palette,
        // segment 1 runs from darkYellow to lightYellow.
        fromColorIndex *= 2;
        Color[] palette = (distinctValueCount <= 3? smallPalette : largePalette);

        // --- Exact match: use the palette color directly
        if ( exactMatchOnly ) {
            // Exact match selects by point index, not by segment, like paletteColor.
            palette = (pointValues.length <= 6? smallPalette : largePalette);
            return (toColorIndex-1 < pointValues.length? palette[toColorIndex-1] : fallbackColor);
        }

        final double point1 = pointValues[toColorIndex-1],
                point2 = ((toColorIndex < pointValues.length) ? pointValues[toColorIndex] : pointValues[toColorIndex-1]);
        Color color1, color2;
        // Palette lengths are even, so an even index below the length always has a partner;
        // segments past the palette get a flat fallbackColor.
        if ( fromColorIndex < palette.length ) {
            color1 = palette[fromColorIndex+1];
            color2 = palette[fromColorIndex];
        }
        else {
            color1 = color2 = fallbackColor;
        }
        return interpolateColor( value, point1, point2, color2, color1.getRed()-color2.getRed(), color1.getGreen()-color2.getGreen(), color1.getBlue()-color2.getBlue() );
    }

    //-------------------------------------------------------
    /**
     * Interpolate between two color points
     */
    //-------------------------------------------------------
    private Color interpolateColor( double value, double point1, double point2,
                                    Color color, int redDelta, int greenDelta, int blueDelta )
    {
        // A zero-width segment yields the start color instead of dividing by zero.
        double proportion = (point1 == point2? 0.0 : (value - point1) / (point2 - point1));
        // A value between the points gives a proportion from 0 to 1, so each component stays
        // between the two end colors; the cast truncates, so 150.9 becomes 150.
        int r = (int) (color.getRed()   + redDelta   * proportion);
        int g = (int) (color.getGreen() + greenDelta * proportion);
        int b = (int) (color.getBlue()  + blueDelta  * proportion);

        return new Color( r, g, b );
    }


}// class NodeColorRangeEx
/* end of class */
