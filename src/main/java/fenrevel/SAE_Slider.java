/*
 * Builds one range slider control from a pipe-separated applet parameter, and turns the slider's
 * left and right positions into a filter message posted to the applet's group. The constructor
 * runs parseDefinition, which creates and places the AdvSlider, an optional checkbox and label
 * image, and picks the filter kind and message type. It then posts a first filter through action.
 * Slider moves arrive in AdvSliderChanged, which throttles drag events, and both routes end in
 * postFilter. getState and setState save and restore positions as strings, with "N/A" standing for
 * negative infinity and the date pattern used when one is set.
 */
package fenrevel;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.text.SimpleDateFormat;
import java.util.Date;

import postoffice.CategoryFilterMessage;
import postoffice.FilterMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;
import postoffice.SetIndicatorMessage;

/** The SupportApplet slider extension. This class generates all
 * slider-related controls and internal state. Uses the
 * AdvSlider slider package.
 */
public class SAE_Slider 
    extends SupportAppletElement 
    implements AdvSliderListener 
{
    /**
     * Starts from Statics.INSTRUMENT and gates the console traces in getState, AdvSliderChanged
     * and parseDefinition.
     */
    public boolean DEBUG = Statics.INSTRUMENT;

    /**
     * Set only at the end of a successful parseDefinition; postFilter uses it to pick the message
     * class and buildFilters to decide whether to build filters at all. It stays 0 when parsing
     * fails or the slider is disabled, so no message is built.
     */
    int indicatorType;

    SupportApplet applet = null;
    HCDataInterface dataInterface = null;

    AdvSlider slider = null;
    Checkbox checkbox = null;

    // used for creating the actual BasicFilter; changes depending
    // upon the actual filter type
    short filterKind;
    /**
     * Passed as the first BasicFilter argument; parseDefinition sets it true only when the upper
     * snap is absent and fill is on.
     */
    boolean filterFlag;

    String name;
    /**
     * Holds one or two entries, sized in parseDefinition from the snap tokens; updateValues
     * overwrites them before every filter is built.
     */
    Double [] filterValues;

    String [] tokens;

    /**
     * When non-null, slider values are Julian dates, and every value string in the spec or the
     * saved state is parsed and formatted with this pattern.
     */
    SimpleDateFormat dateFormat;

    /**
     * Digits shown by the slider; also used to round automatic bounds and to format numeric
     * divider labels.
     */
    int sigDigits = 2;

    /**
     * Non-null while a drag is in progress; the first adjusting event only records the time, and
     * later ones post once throttleMillis have passed.
     */
    AdvSliderEvent pendingEvent = null;

    Image indicatorImage = null;
    /**
     * Drag post interval, replaceable from the spec; a spec value of -1 becomes Long.MAX_VALUE, so
     * drags post nothing until the release event.
     */
    long throttleMillis = 250L;
    long lastUpdate;
    String extra;

    Color color;

    String labelSpec;

    /**
     * Filled from the spec as "group" or "group.name"; parseDefinition splits off the part after
     * the dot into filterName.
     */
    String filterGroup; 
    String filterName = null;

    boolean flagV;
    /**
     * Overwritten by a '^' suffix on the location token and passed to addCheckControl as the
     * checkbox's starting state.
     */
    boolean checked = true; // checkbox state to begin with
    boolean flagX = false;

    // position of indicator image
    int indicatorPosition;

    /**
     * Passed to VersionManager.isAtLeast in createFilter to decide whether date values must be
     * sent as millisecond times.
     */
    int [] paramBits;

    // optional label
    Rectangle labelBounds = null;

    // optional checkbox location
    Rectangle checkBounds = null;

    String defaultLabel = "";
    String defaultText = "";

    // true if the slider is disabled because its attribute has no values
    // or its minimum equals its maximum
    private boolean disabled = false;

    /**
     * When app or spec is null it returns at once, leaving slider null, so getState, action and
     * postFilter all do nothing.
     */
    public SAE_Slider(SupportApplet app, MediaTracker tracker, String paramName, 
                      String spec, int [] paramBits, HCDataInterface dataInterface) 
    {
        if ((app == null) || (spec == null)) return; 

        this.paramBits = paramBits;

        // Each control takes its own id here; postFilter copies it into every message it posts.
        controlId = getSAEid();

        this.paramName = paramName;
        applet = app;

        // Seeds the throttle clock before any slider event can arrive.
        lastUpdate = System.currentTimeMillis ();

        this.dataInterface = dataInterface;

        java.lang.String problem = null; 
        
        try { 
            // Most problems come back as a message string, not an exception, so the checkbox can
            // still be created below and then greyed out.
            problem = parseDefinition (app, tracker, spec);
            if (checkBounds != null) {
                checkbox = addCheckControl (app, color, checked, checkBounds, null, null);
            }
            // On a reported problem, the checkbox is cleared and disabled, and the constructor
            // returns before posting any initial filter.
            if (problem != null) {
                // the slider itself is disabled by parseDefinition() when disabled is set
                if (checkbox != null) {
                    checkbox.setState (false);
                    checkbox.setEnabled (false);
                    checkbox.setForeground(new Color (225,220,220));
                }
                System.err.println("SupportApplet: "+problem);
                return;
            }
        }
        catch (Exception e) { 
            // An exception here is only logged; control falls through to action, which returns
            // early if no slider was built.
            System.err.println("ERROR: SupportApplet: can't parse '" + spec + "'" + "\n" + e);
        }

        // Posts the starting filter. The control passed is the checkbox, or null when there is
        // none, and action accepts both.
        action (app, checkbox, null);
    } 

    @Override
    public FastHashtable getState () {
        FastHashtable state;
        double left, right;
        String [] values;
        String smin, smax;

        // A disabled or unbuilt slider contributes no state.
        if (disabled || (slider == null)) { return null; }

        state = new FastHashtable (7);
        state.put ("param", paramName.toLowerCase());
        if (checkbox != null) {
            state.put ("checkstate", checkbox.getState() ? "true" : "false");
        }
        left = slider.getLeft ();
        right = slider.getRight ();

        if (DEBUG) {
            System.out.println("SAE_Slider " + name + ": getState()");
            System.out.println("\tleft = " + left + ", right = " + right);
        }

        // Negative infinity is saved as "N/A"; setState maps "N/A" back to negative infinity.
        if (left == Double.NEGATIVE_INFINITY) {
            smin = "N/A";
        }
        else if (dateFormat != null) {
            smin = dateFormat.format (Statics.fromJulianDate (left));
        }
        else {
            smin = Double.toString (left);
        }

        if (right == Double.NEGATIVE_INFINITY) {
            smax = "N/A";
        }
        else if (dateFormat != null) {
            smax = dateFormat.format (Statics.fromJulianDate (right));
        }
        else {
            smax = Double.toString (right);
        }

        // With the left side at positive infinity only the right string is stored, and the
        // reverse; otherwise the value is a two-element array, e.g. left 2.0 and right 7.5 with no
        // date pattern give {"2.0","7.5"}.
        if (left == Double.POSITIVE_INFINITY) {
            state.put ("value", smax);
        }
        else if (right == Double.POSITIVE_INFINITY) {
            state.put ("value", smin);
        }
        else {
            values = new String [2];
            values [0] = smin;
            values [1] = smax;
            state.put ("value", values);
        }

        return (state);
    }

    @Override
    public String setState (FastHashtable state) {
        double [] values;

        Object param;
        Object value;

        param = state.get ("param");
        if (!paramName.equals ((java.lang.String) param)) {
            return ("Not Found");
        }

        if (disabled) { return null; }

        try {
            value = state.get ("value");

            // A single String sets one pointer through setValue; any other value is cast to a
            // two-string array and set through setValues.
            if (value != null) {
                if (value instanceof java.lang.String) {
                    if (value.equals ("N/A")) {
                        slider.setValue (Double.NEGATIVE_INFINITY);
                    }
                    else if (dateFormat != null) {
                        // toJulianValue first tries the date pattern, then treats the string as a
                        // millisecond time.
                        slider.setValue (toJulianValue ((String) value));
                    }
                    else {
                        slider.setValue (Double.valueOf ((String) value).doubleValue());
                    }
                }
                else {
                    values = new double [2];
                    String s = ((String []) value)[0];
                    if (s.equals ("N/A")) {
                        values [0] = Double.NEGATIVE_INFINITY;
                    }
                    else if (dateFormat != null) {
                        values [0] = toJulianValue (s);
                    }
                    else {
                        values [0] = Double.valueOf (s).doubleValue();
                    }
                    s = ((String []) value)[1];
                    if (s.equals ("N/A")) {
                        values [1] = Double.NEGATIVE_INFINITY;
                    }
                    else if (dateFormat != null) {
                        values [1] = toJulianValue(s);
                    }
                    else {
                        values [1] = Double.valueOf (s).doubleValue();
                    }
                    slider.setValues(values);
                }
            }

            // When a checkbox exists and the state has no checkstate, the null value throws here,
            // and the catch below returns the error message.
            value = state.get ("checkstate");
            if (checkbox != null) {
                checkbox.setState (((String) value).equals ("true"));
            }
            if (checkbox != null) {
                // Reposts the filter so the restored positions and checkbox state take effect.
                action (applet, checkbox, null);
            }
        }
        catch (Exception e) {
            java.lang.String es = "Unable to set state for slider '";
            if (labelText == null)
                es += (java.lang.String) param;
            else
                es += labelText;
            es += "'";
            return(es);
        }

        return (null);
    }

    /**
     * Reads the applet parameters slider1, slider2, and so on, stopping at the first number with
     * no parameter. Each one found is passed to the constructor as its spec.
     */
    public static SupportAppletElement [] generateControls (SupportApplet app, Object paramBits,
                                                           MediaTracker tracker, HCDataInterface dataInterface) {
        java.lang.String sp;
        FastVector v;
        SupportAppletElement [] ret;
        int k;

        k = 1;
        v = new FastVector (5, 5);

        while (true) {
            sp = app.getParameter ("slider" + k);
            if (sp == null) { break; }

            try {
                // A slider whose construction throws is logged and skipped, and numbering
                // continues with the next parameter.
                v.addElement (new SAE_Slider (app, tracker, "slider" + k, sp, (int []) paramBits, dataInterface));
            }
            catch (Exception e) {
                System.err.println ("Error creating slider " + k + ":");
                e.printStackTrace();
            }
            k++;
        }

        // Returns an empty array, never null, when no slider parameters exist.
        ret = new SupportAppletElement [0];
        if (v.size() > 0) {
            ret = new SupportAppletElement [v.size()];
            v.copyInto (ret);
        }
        return (ret);
    }

    public boolean isDisabled() { return disabled; }

    /**
     * Lets the applet route an event to this element; both the slider and its checkbox count as
     * its controls.
     */
    @Override
    public boolean usesControl (Object control){
        if (control == null) { return false; }

        if (control == slider) { return true; }
        if (control == checkbox) { return true; }

        return false;
    }

    @Override
    public Component getPrimaryControl() { return (slider); }

    /**
     * Posts a filter from the current positions. Only the checkbox, or a null control, triggers
     * it, since slider moves come through AdvSliderChanged.
     */
    @Override
    public void action (SupportApplet app, Object control, Object param) {

        if (disabled) { return; }

        if (slider == null) { return; }
        if ((control != checkbox) && (control != null)) { return; }
        try {
            postFilter (slider.getLeft(), slider.getRight());
        }
        catch (Exception e) {
            System.err.println ("SAE_Slider " + name + ": Error getting slider value. ");
            e.printStackTrace ();
        }
    }

    /**
     * Any move first ticks the checkbox, so moving a slider always turns its filter on. Drag trace
     * with 250 ms: first drag event at 0 ms only records the time; 100 ms skipped; 300 ms posts
     * and resets the clock; the release event clears pendingEvent and always posts the final
     * values.
     */
    public void AdvSliderChanged (AdvSliderEvent e){

        if (disabled) { return; }

        if (checkbox != null) {
            checkbox.setState (true);
        }

        // while dragging, post at most once per throttleMillis
        if (e.isAdjusting) {
            if (pendingEvent == null) {
                lastUpdate = System.currentTimeMillis ();
                pendingEvent = e;
                return;
            }
            else if (System.currentTimeMillis() - lastUpdate < throttleMillis) {
                return;
            }
        }
        else {
            pendingEvent = null;
        }
        lastUpdate = System.currentTimeMillis ();

        if (DEBUG) {
            System.out.println("SAE_Slider " + name + " AdvSliderChanged: left = " + e.leftValue + ", right = " + e.rightValue);
        }

        postFilter(e.leftValue, e.rightValue);
    }


    /**
     * Draws the indicator image over the label area after the normal painting.
     */
    @Override
    public void paint (Graphics g) {

        super.paint (g);

        if ((labelBounds != null) && (indicatorImage != null)) {
            paintLabelImage (g, labelBounds, indicatorImage);
            // After the first paint, the label bounds take the image's size, so later clears cover
            // exactly the image area.
            labelBounds.width = indicatorImage.getWidth (null);
            labelBounds.height = indicatorImage.getHeight (null);
        }
    }

    /**
     * Parses with the date pattern; if that fails, the string is read as a millisecond time, e.g.
     * "1000" becomes new Date(1000) converted to a Julian date.
     */
    private double toJulianValue (String s) throws Exception {
        double d;
        try {
            return (Statics.toJulianDate (dateFormat.parse (s)));
        }
        catch (Exception e) {
            d = Double.valueOf (s).doubleValue ();
            return (Statics.toJulianDate (new Date ((long) d)));
        }
    }

    /**
     * Sends the current range as a message for the chosen indicator type. When the checkbox is
     * cleared the message still goes out, with null filters.
     */
    private void postFilter (double min, double max){
        BasicFilter filters [];
        HoneycombAppletMessage msg;

        if (disabled) { return; }

        filters = null;
        if (checkbox == null || checkbox.getState()) {
            filters = buildFilters (min, max);
        }

        msg = null;
        if (indicatorType == 536870912) {           // indicator image
            msg = new SetIndicatorMessage (filters, filterGroup, filterName,
                                           indicatorImage, indicatorPosition,
                                           applet.getID (), paramName);
            if (labelBounds != null) {
                // Only the image indicator redraws the applet, so paint can draw the indicator
                // image over the label.
                applet.repaint ();
            }
        }
        else if (indicatorType == 268435456) {      // plain filter
            msg = new FilterMessage (filters, filterGroup, filterName,
                                     applet.getID(), paramName);
        }
        else if (indicatorType == 134217728) {      // transparency
            msg = new CategoryFilterMessage (filters, filterGroup, filterName, 50,
                                             applet.getID(), paramName);
        }

        if (msg != null) {
            // Tags the message with this control's id before it goes to the applet's group.
            msg.SAEid = controlId;
            PostOffice.post (msg, applet.getGroup());
        }
    }

    /**
     * Clears the label area on a copy of the Graphics, so the clip stays off the caller's context.
     * The background is drawn at the origin, so only the part under the label shows. The image is
     * then drawn through the unclipped context.
     */
    private void paintLabelImage (Graphics appletGrphx, Rectangle bounds, Image image){
        Graphics g;

        g = appletGrphx.create ();
        g.clipRect (bounds.x, bounds.y, bounds.width, bounds.height);
        if (backgroundImage != null) {
            g.drawImage (backgroundImage, 0, 0, null);
        }
        else {
            g.clearRect (bounds.x, bounds.y, bounds.width, bounds.height);
        }
        g.dispose ();

        appletGrphx.drawImage (image, bounds.x, bounds.y, null);
    }

    /**
     * Maps a position code to 1 to 5; any unknown code gives 2, the same as "TR".
     */
    private int parseIndicatorPosition (String s){

        if (s.equalsIgnoreCase("TL"))
            return (1);
        else if (s.equalsIgnoreCase("TR"))
            return (2);
        else if (s.equalsIgnoreCase("CT"))
            return (3);
        else if (s.equalsIgnoreCase("BL"))
            return (4);
        else if (s.equalsIgnoreCase("BR"))
            return (5);
        else 
            return (2);
    }

    /**
     * For one value, a lower bound at positive infinity means only the upper pointer exists, e.g.
     * lower +inf and upper 40 store [40.0]; for two values both are stored in order.
     */
    private void updateValues (double lower, double upper) {
        if (filterValues.length == 1) {
            if (lower == Double.POSITIVE_INFINITY)
                filterValues [0] = new Double (upper);
            else
                filterValues [0] = new Double (lower);
        }
        else {
            filterValues [0] = new Double (lower);
            filterValues [1] = new Double (upper);
        }
    }

    /**
     * Returns null when indicatorType was never set, so postFilter sends no filter for a failed
     * parse.
     */
    private BasicFilter [] buildFilters (double min, double max) {
        BasicFilter [] bf;

        if ((indicatorType != 268435456) && 
            (indicatorType != 536870912) &&
            (indicatorType != 134217728)) {
            return (null);
        }

        updateValues (min, max);

        bf = new BasicFilter [1];
        bf [0] = createFilter ();

        return (bf);
    }

    /**
     * Builds a single BasicFilter on the slider's attribute name from filterValues. Kinds 0, 1 and
     * 2 use one value, and kind 11 uses two. Any other kind, or any exception, gives null.
     */
    private BasicFilter createFilter() {
        BasicFilter ret;
        String [] paramNames = new String [1];

        paramNames [0] = name;
        try {
            Double f1 = filterValues[0];
            // data older than version 5.0 takes dates as millisecond times
            switch (filterKind) {
            case 0:
            case 1:
            case 2:
                // For data below version 5.0 with a date pattern, the Julian value is turned back
                // into milliseconds since the epoch.
                if ((! VersionManager.isAtLeast (paramBits, 5.0)) && (dateFormat != null))
                    f1 = new Double (Statics.fromJulianDate (f1.doubleValue ()).getTime ());
                ret = new BasicFilter (filterFlag, filterKind, paramNames, f1, null);
                return (ret);
                
            case 11:
                // Kind 11 needs both values; it returns null if filterValues was sized for one.
                if (filterValues.length != 2) { return (null); }
                Double f2 = filterValues[1];
                if ((! VersionManager.isAtLeast (paramBits, 5.0)) && (dateFormat != null)) {
                    f1 = new Double  (Statics.fromJulianDate (f1.doubleValue ()).getTime ());
                    f2 = new Double (Statics.fromJulianDate (f2.doubleValue ()).getTime ());
                }
                ret = new BasicFilter (filterFlag, filterKind, paramNames, f1,  f2);
                return (ret);
            }
        }
        catch (Exception es) {
            System.err.println ("ERROR: in SAE_Slider: bad filter definition");
            return (null);
        }

        return (null);
    }


    /**
     * Parses the slider spec, builds and adds the slider, and sets the filter and indicator state.
     * It returns null on success or a message naming the problem, and disabled specs return a
     * message too.
     */
    private String parseDefinition (Applet app, MediaTracker tracker, String def)
        throws Exception {

        int k, ndx, minFlag, maxFlag;
        String format, labelDate;
        boolean fillFlag, snapFix;
        boolean useScale;
        String [] tok1, boundDates, sliderValues, snapTokens, imageParts, colorParts;
        double [] sliderDates, min_max, snapValues;
        Rectangle [] r;
        double scaleVal, leftCorrect, rightCorrect;
        SliderRangeDefinition top, bottom;

        if (def == null) {
            return ("no definition");
        }
        try {                   // catch All
            tok1 = parseTokens (def, "|", true);
            // The 19 tokens are, in order: location, label, attribute name, scale, date patterns,
            // range, snap, fill, snap-to, N/A, x spacing, digits, colors, image, sub ticks,
            // throttle, filter group, divider labels and range definitions.
            if (tok1.length < 19) {
                return ("not enough parameters in definition");
            }
            ndx = 0;
            java.lang.String rect = tok1 [ndx++];
            java.lang.String slider_label = tok1 [ndx++];

            name = tok1 [ndx++];

            // a '^' suffix on the location gives the checkbox's initial state
            if ((k = rect.indexOf ('^')) > 0) {
                // E.g. a location ending in "^F" starts the checkbox unchecked, and the suffix is
                // stripped before the rectangles are parsed.
                checked = (rect.substring (k + 1).equalsIgnoreCase ("T"));
                rect = rect.substring (0, k);
            }

            scaleVal = 1.0;
            useScale = true;
            try {
                if ((k = tok1 [ndx].indexOf (',')) > 0) {
                    // "2.5,f" gives scale 2.5 with useScale false, and the k++ skips the comma. A
                    // plain number keeps useScale true, and a malformed token keeps 1.0 and true.
                    scaleVal = (new Double (tok1[ndx++].substring (0, k++))).doubleValue();
                    useScale = (tok1[ndx - 1].substring (k)).equalsIgnoreCase ("t");
                }
                else {
                    scaleVal = (new Double (tok1 [ndx++])).doubleValue ();
                }
            }
            catch (Exception e) {
                // malformed scale: keep the defaults
            }

            // First element is the parse pattern and an optional second is the slider's display
            // pattern; an empty first element means plain numeric values.
            boundDates = parseTokens (tok1 [ndx++], ",", true);
            if (boundDates.length == 0 || boundDates [0].length() == 0) {
                dateFormat = null;
            }
            else {
                dateFormat = new SimpleDateFormat (boundDates [0]);
            }

            sliderDates = new double [2];
            min_max = new double [2];
            minFlag = maxFlag = 0;
            sliderValues = parseTokens (tok1 [ndx++], ",", true);       // rangeMin,rangeMax
            // Either sentinel fetches the attribute's data range. Otherwise min_max stays {0, 0},
            // and that still feeds the range-definition lookups below.
            if (sliderValues [0].equalsIgnoreCase ("_min") || 
                sliderValues [1].equalsIgnoreCase ("_max")) {
                min_max = ((FieldApplet) dataInterface).getMinMaxRanges (name);
                if (DEBUG) {
                    System.out.println("SAE_Slider " + name + ": min = " + min_max[0] + ", max = " + min_max[1]);
                }
            }

            if (sliderValues [0].equalsIgnoreCase ("_min")) {
                sliderDates [0] = min_max [0];
                minFlag = 1;
            }
            else if (dateFormat != null) {
                sliderDates [0] = Statics.toJulianDate (dateFormat.parse (sliderValues [0]));
            }
            else {
                sliderDates [0] = (new Double (sliderValues [0])).doubleValue ();
            }

            if (sliderValues [1].equalsIgnoreCase ("_max")) {
                sliderDates [1] = min_max [1];
                maxFlag = 1;
            }
            else if (dateFormat != null) {
                sliderDates [1] = Statics.toJulianDate (dateFormat.parse (sliderValues [1]));
            }
            else {
                sliderDates [1] = (new Double (sliderValues [1])).doubleValue ();
            }

            // Negative infinity from the data range means the attribute has no values; equal ends
            // also disable the slider.
            if (sliderDates [1] == Double.NEGATIVE_INFINITY ||
                sliderDates [0] == Double.NEGATIVE_INFINITY) {
                disabled = true;
                System.out.println ("Slider " + name + ": attribute \"" + name + "\" has no values; slider will be disabled");
            }
            else if (((sliderDates [1] - sliderDates [0]) == 0) ||
                     (sliderDates[1] == sliderDates[0])) {
                disabled = true;
                System.out.println ("Slider " + name + ": min value == max value == " + sliderDates[0] + "; slider will be disabled");
            }

            snapTokens = parseTokens (tok1 [ndx++], ",", true);         // snapMin,snapMax
            // Positive infinity marks a pointer that does not exist; the filter shape below is
            // chosen from which snap values stay infinite.
            snapValues = new double [] {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
            fillFlag = (tok1 [ndx++]).equalsIgnoreCase ("T");
            snapFix = false;
            // An empty first snap token leaves the lower pointer absent.
            if (snapTokens [0].length() > 0) {
                if (snapTokens [0].equalsIgnoreCase ("_min")) {
                    snapValues [0] = sliderDates [0];
                }
                else if (snapTokens [0].equalsIgnoreCase ("_max")) {
                    snapValues [0] = sliderDates [1];
                }
                else {
                    try {
                        if (dateFormat != null) {
                            snapValues [0] = Statics.toJulianDate (dateFormat.parse (snapTokens [0]));
                        }
                        else {
                            snapValues [0] = (new Double (snapTokens [0])).doubleValue ();
                        }
                    }
                    catch (Exception e) {
                        // An unparsable lower snap puts the left pointer at the range minimum and
                        // sets snapFix, which later goes to setNA.
                        snapFix = true;
                        snapValues [0] = sliderDates [0];
                    }
                }
            }
            if (snapTokens [1].equalsIgnoreCase ("_max")) {
                snapValues [1] = sliderDates [1];
            }
            else if (snapTokens [1].equalsIgnoreCase ("_min")) {
                snapValues [1] = sliderDates [0];
            }
            else {
                try {
                    if (dateFormat != null) {
                        snapValues [1] = Statics.toJulianDate (dateFormat.parse (snapTokens [1]));
                    }
                    else {
                        snapValues [1] = (new Double (snapTokens [1])).doubleValue ();
                    }
                }
                catch (Exception e) {
                }
            }

            // No lower snap gives one value, kind 0 or 2 with fill; no upper snap gives one value,
            // kind 0 or 1 with filterFlag when filled; both present gives kind 11 with two values.
            filterKind = 0;
            if (snapValues [0] == Double.POSITIVE_INFINITY) {
                if (fillFlag) {
                    filterKind = 2;
                }
                filterValues = new Double [1];
            }
            else if (snapValues [1] == Double.POSITIVE_INFINITY) {
                if (fillFlag) {
                    filterKind = 1;
                    filterFlag = true;
                }
                filterValues = new Double [1];
            }
            else {
                filterValues = new Double [2];
                filterKind = 11;
            }
            // Seeds filterValues so a filter can be built before the user moves anything.
            updateValues (snapValues [0], snapValues [1]);

            slider = new AdvSlider (scaleVal, useScale, sliderDates [0], sliderDates [1],
                                    snapValues [0], snapValues [1]);
            if (boundDates.length == 2) {
                slider.setDateFormat (boundDates [1]);
            }

            slider.setFill (fillFlag);
            slider.setSnapTo ((tok1 [ndx++]).equalsIgnoreCase ("T"));
            // The N/A token is "format,coordinate"; setNA is called only when both parts parse,
            // otherwise 0.15 and "" are never used.
            double geoCoord = 0.15;
            format = "";
            boolean updateValues = false;
            try {
                sliderValues = parseTokens (tok1 [ndx++], ",", true);
                geoCoord = (new Double (sliderValues [1])).doubleValue ();
                format = sliderValues [0];

                updateValues = true;
            }
            catch (Exception e) {
                // do nothing
            }
            try {
                slider.setXSpacing (Integer.parseInt (tok1 [ndx++]));
            }
            catch (Exception e) {
            }
            sigDigits = 2;
            try {
                sigDigits = Integer.parseInt (tok1 [ndx++]);
                slider.setSigDigits (sigDigits);
            }
            catch (Exception e) {
            }
            Color c;
            colorParts = parseTokens (tok1 [ndx++], ",");
            // Colors are applied only when exactly two are given: bar first, then pointer label.
            if (colorParts.length == 2) {
                c = parseColor (colorParts [0]);
                if (c != null) {
                    slider.setBarColor (c);
                }
                c = parseColor (colorParts [1]);
                if (c != null) {
                    slider.setPointerLabelColor (c);
                }
            }
            imageParts = parseTokens (tok1 [ndx++], ",", true);
            // useScale is reused here to mean transparency mode, chosen by the single word
            // "transparency".
            useScale = false;
            if (imageParts.length ==  2) {
                indicatorPosition = parseIndicatorPosition (imageParts [0]);

                // wait for the image, then release it from the shared tracker
                try {
                    // Loads the image synchronously through tracker id 2 and removes it
                    // afterwards; a failure leaves no image, so the plain filter type is chosen.
                    indicatorImage = applet.getImage (applet.getDocumentBase(), imageParts [1]);
                    tracker.addImage (indicatorImage, 2);
                    tracker.waitForID (2);
                    tracker.removeImage (indicatorImage);
                }
                catch (Exception e) {
                    System.err.println ("ERROR: can't load image: " + imageParts[1] + " (" + e + ")");
                    indicatorImage = null;
                }
            }
            else if ((imageParts.length == 1) && imageParts [0].equalsIgnoreCase ("transparency")) {
                useScale = true;
            }

            try {
                slider.setSubTicks (Integer.parseInt (tok1 [ndx++]));
            }
            catch (Exception e) {
            }

            try {
                throttleMillis = Integer.parseInt (tok1 [ndx++]);
                // A value of -1 means never post during a drag.
                if (throttleMillis == -1L) {
                    throttleMillis = Long.MAX_VALUE;
                }
            }
            catch (Exception e1) {
            }

            filterGroup = (String) tok1 [ndx++];

            labelDate = tok1 [ndx++];

            // The last token holds the range definitions; they are set even for a disabled slider.
            setRangeDefinitions (dateFormat, tok1 [ndx], slider, sliderDates);

            // Finds the range definitions that contain the data ends, so their multipliers give
            // the display scale for rounding.
            top = slider.getRangeDefinitionFor (min_max [1]);
            bottom = slider.getRangeDefinitionFor (min_max [0]);

            // round automatic bounds to the number of displayed digits
            leftCorrect = rightCorrect = 1;
            if (bottom != null) {
                leftCorrect = bottom.multiplier;
            }
            if (top != null) {
                rightCorrect = top.multiplier;
            }

            // An automatic max with more decimals than sigDigits, after scaling by its multiplier,
            // is rounded up and scaled back. The range definition's upper bound becomes d + 1, the
            // same offset setRangeDefinitions gives "_max".
            if ((maxFlag == 1) && (sigDigits < Statics.getNumberOfDecimalPlaces (min_max [1] * rightCorrect))) {
                double d = Statics.truncateWithCeil (min_max [1] * rightCorrect, sigDigits) / rightCorrect;
                if (top != null) {
                    top.upperBound = d + 1;
                }
                // Slider and snap ends are replaced only where they still equal the data max, i.e.
                // where "_max" supplied them.
                if (min_max [1] == sliderDates [1]) {
                    sliderDates [1] = d;
                }
                if (snapValues [1] == min_max [1]) {
                    snapValues [1] = d;
                }
                min_max [1] = d;
            }

            // Same rounding for an automatic minimum, but rounded down, so the data range stays
            // inside the slider.
            if ((minFlag == 1) && sigDigits < Statics.getNumberOfDecimalPlaces (min_max [0] * leftCorrect)) {
                double d = Statics.truncateWithFloor (min_max [0] * leftCorrect, sigDigits) / leftCorrect;
                if (bottom != null) {
                    bottom.lowerBound = d;
                }
                if (min_max [0] == sliderDates [0]) {
                    sliderDates [0] = d;
                }
                if (snapValues [0] == min_max [0]) {
                    snapValues [0] = d;
                }
                min_max [0] = d;
            }

            // Pushes the rounded ends into the already-built slider.
            if (minFlag == 1 || maxFlag == 1) {
                slider.updateMinMax (sliderDates [0], sliderDates [1], snapValues [0], snapValues [1]);
            }

            if (updateValues) {
                slider.setNA (format, geoCoord, snapFix);
            }

            if (!disabled) {
                setDividerLabels (dateFormat, labelDate, slider, sliderDates);
            }

            // "areas.zone" becomes group "areas" and filter name "zone"; a leading or trailing dot
            // is rejected, and no dot keeps the whole text as the group with a null filter name.
            k = filterGroup.indexOf ('.');
            if ((k == 0) || ((k + 1) >= (filterGroup.length()))) {
                return ("bad filter group: " + filterGroup);
            }
            if (k > 0) {
                filterName = filterGroup.substring(k+1);
                filterGroup = filterGroup.substring (0, k);
            }

            // The first rectangle places the slider and an optional second one places the
            // checkbox, which the constructor creates afterwards.
            r = parseRectangles (rect);
            if ((r.length == 0) || (r [0] == null)) {
                return ("no location specified");
            }

            applet.add (slider);
            // A disabled slider is still shown and placed, but gets no listener, so it never
            // posts.
            if (disabled) {
                slider.disable();
            }
            slider.setBounds (r [0]);
            if (!disabled) {
                slider.addAdvSliderListener (this);
            }

            if (r.length == 2) {
                checkBounds = r [1];
            }

            if (slider_label.length() > 0) {
                Rectangle lb = parseLabel (slider_label);
                if (lb != null) {
                    labelBounds = lb;
                }
            }

            // Transparency wins over an image indicator, and the plain filter is the fallback. A
            // disabled slider returns a message and keeps indicatorType 0.
            if (!disabled) {
                if (useScale) {
                    indicatorType = 134217728;
                }
                else if (indicatorImage != null) {
                    indicatorType = 536870912;
                }
                else {
                    indicatorType = 268435456;
                }

                return (null);
            }
            else { return "Slider " + name + " disabled"; }
        }
        catch (Exception e){
            // Any parse exception, such as a missing token or a bad number, ends here and gives
            // the generic "can't parse spec" message.
            e.printStackTrace ();
        }
        return ("can't parse spec: " + def);
    }

    /**
     * Reads "key,label" pairs separated by ';' into a value-to-label table for the slider. A pair
     * without a comma makes substring throw, and the throw propagates to parseDefinition's catch.
     */
    private void setDividerLabels(SimpleDateFormat dateFormat, String def,
                                  AdvSlider s, double [] range) throws Exception {
        String key, label;
        int k;
        double d;
        FastHashtable labelDict;

        String[] pairs = parseTokens(def, ";");

        labelDict = new FastHashtable (11);
        for (int i = 0; i < pairs.length; i++) {
            k = pairs [i].indexOf (',');
            key = pairs [i].substring (0, k++).trim ();
            label = pairs [i].substring (k).trim ();
            // For "_min" and "_max" the value is the range end. Numeric sliders replace the label
            // with the formatted number. Date sliders use the display pattern when the label is
            // empty, and otherwise treat the label as a date pattern.
            if (key.equalsIgnoreCase ("_min")) {
                d = range [0];
                if (dateFormat == null) {
                    label = Statics.formatNumber (d, sigDigits, true, true, true);
                }
                else if (label.length () == 0) {
                    label = s.getDateFormat ().format (Statics.fromJulianDate (d));
                }
                else {
                    try {
                        label = new SimpleDateFormat (label).format (Statics.fromJulianDate (d));
                    }
                    catch (Exception e) {
                        System.err.println ("SAE_Slider " + name + ": Invalid divider label date format: " + label);
                        label = Statics.formatNumber (d, sigDigits, true, true, true);
                    }
                }
            }
            else if (key.equalsIgnoreCase ("_max")) {
                d = range [1];
                if (dateFormat == null) {
                    label = Statics.formatNumber (d, sigDigits, true, true, true);
                }
                else if (label.length () == 0) {
                    label = s.getDateFormat ().format (Statics.fromJulianDate (d));
                }
                else {
                    try {
                        label = new SimpleDateFormat (label).format (Statics.fromJulianDate (d));
                    }
                    catch (Exception e) {
                        System.err.println ("SAE_Slider " + name + ": Invalid divider label date format: " + label);
                        label = Statics.formatNumber (d, sigDigits, true, true, true);
                    }
                }
            }
            else if (dateFormat != null) {
                d = Statics.toJulianDate (dateFormat.parse (key));
            }
            else {
                d = (new Double (key)).doubleValue ();
            }
            // Keys outside the slider's range are logged and left out of the table.
            if ((range [0] > d) || (range [1] < d)) {
                System.out.println ("SAE_Slider " + name + ":  Error in slider divider label for " + key + " -- outside of slider range");
            }
            else {
                labelDict.put (new Double (d), label);
            }
        }
        s.setLabels (labelDict);
    }

    /**
     * Reads ';'-separated "bottom,top,multiplier,prefix,suffix" entries; "_max" gives a top of one
     * above the range end, e.g. a range of 0 to 100 with "_min,_max,..." gives bottom 0 and top
     * 101. "NONE" turns the slider labels off.
     */
    private void setRangeDefinitions (SimpleDateFormat dateFormat, String def, AdvSlider s, double [] range)
        throws Exception {
        int i;
        double top, bottom, m;
        String [] tok1, tok2;

        if (def.equalsIgnoreCase ("NONE")) {
            s.setNoSliderLabels (true);
            return;
        }

        if (disabled) {
        }

        tok1 = parseTokens (def, ";");
        for (i = 0; i < tok1.length; i++) {
            tok2 = parseTokens (tok1 [i], ",");
            if (tok2 [0].equalsIgnoreCase ("_min")) {
                bottom = range [0];
            }
            else if (dateFormat != null) {
                bottom = Statics.toJulianDate (dateFormat.parse (tok2 [0].trim ()));
            }
            else {
                bottom = (new Double (tok2 [0].trim ())).doubleValue ();
            }

            if (tok2 [1].equalsIgnoreCase ("_max")) {
                top = range [1] + 1;
            }
            else if (dateFormat != null) {
                top = Statics.toJulianDate (dateFormat.parse (tok2 [1].trim ()));
            }
            else {
                top = (new Double (tok2 [1].trim())).doubleValue ();
            }
            // The multiplier is also what parseDefinition reads back to round automatic bounds.
            m = (new Double (tok2 [2].trim ())).doubleValue ();

            s.setRangeDefinition (bottom, top, m, tok2 [3], tok2 [4]);
            // When disabled, prefix, suffix and multiplier are also applied directly, but only for
            // finite bounds, so a slider with no values skips this.
            if (disabled &&
                (bottom != Double.NEGATIVE_INFINITY) &&
                (top != Double.NEGATIVE_INFINITY)) {
                s.setPrefix (tok2 [3]);
                s.setSuffix (tok2 [4]);
                s.setMultiply (m);
            }
        }
    }
}
