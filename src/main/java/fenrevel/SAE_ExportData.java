/*
 * Places a button that exports the data carried by the latest update message, either straight
 * through ExportTask or through an ExportDialog. parseParameters fills the option, format, mail
 * and file settings from a pipe-separated definition plus several applet parameters.
 * receivePOmessage stores each update and enables the button only when some configured option has
 * data. action then keeps the options the current data supports and either exports at once or
 * opens the dialog, disabling the button through setEnable so that exportActive blocks another
 * export and stops messages from re-enabling the button.
 */
package fenrevel;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;

import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;

public class
SAE_ExportData extends SupportAppletElement
{
    private static final String defaultLabel = "Export Data...";
    public static final boolean DEBUG = false;

    /**
     * Only the x and y of the parsed rectangle are kept; the button's size comes from
     * addButtonControl.
     */
    Point buttonLocation;

    Button button;

    int count = 0;

    /**
     * Option display names in configuration order; optionTypes maps each name to its code: 1 ALL,
     * 2 ALL_VIS, 3 TRACK, 4 TRACK_VIS, 6 UPDATED_CELLS, 7 ALL_VISUPDATED.
     */
    FastVector optionNames = new FastVector(20, 15);
    FastHashtable optionTypes = new FastHashtable();

    /**
     * Format display names in order; typeValues maps each name to the spec string given after its
     * comma.
     */
    FastVector typeNames = new FastVector(20, 15);
    FastHashtable typeValues = new FastHashtable();

    boolean mailMode = false;
    boolean useExtra = false;
    String extraLabel;
    String fileName;
    String recipient;

    String buttonLabel = defaultLabel;
    boolean noShowDialogs = false;

    HCUpdateMessage updateMessage;

    /**
     * The int array given to generateControls, passed unchanged to every ExportTask and
     * ExportDialog.
     */
    int[] exportIndices;

    /**
     * Built from export_data.value_name_map (name to replacement); suppressedValues holds the
     * names listed in export_data.suppress_values.
     */
    Hashtable valueNameMap = new Hashtable();
    Hashtable suppressedValues = new Hashtable();

    boolean exportActive = false;

    String encoding = null;
    String contentType = null;
    
    /**
     * The single mask that subscribesTo accepts and getSubscriptions reports.
     */
    static final int exportSubscriptions = 67109888;

    public
    SAE_ExportData(SupportApplet applet, MediaTracker tracker, String parameterString,
        int[] types)
    {
        if (applet != null && parameterString != null) {
            controlId = getSAEid();
            
            // Parse parameter string.
            if (parseParameters(applet, parameterString, types) == false) {
                System.err.println("ERROR: SupportApplet: can't "
                    + "parse '" + parameterString + "'");
                // On a parse failure no button is created and exportIndices stays null.
                return;
            }
            exportIndices = types;

            // Create button.
            button = addButtonControl(applet, buttonLabel,
                buttonLocation);
            button.setVisible(true);
        }
    }

    public static SupportAppletElement[] generateControls(SupportApplet applet,
        Object o, MediaTracker tracker)
    {
        SAE_ExportData exporter = null;
        SupportAppletElement result[];

        // At most one exporter exists, and only when the dataexport parameter is present;
        // otherwise an empty array is returned.
        String parameterString = applet.getParameter("dataexport");
        if (parameterString != null) {
            exporter = new SAE_ExportData(applet, tracker, parameterString,
                    (int[])o);
            result = new SupportAppletElement[1];
            result[0] = exporter;
        } else {
            result = new SupportAppletElement[0];
        }
        return result;
    }

    public boolean
    usesControl(Object caller)
    {
        if (caller != null && caller == button) return true;
        return false;
    }

    public Component
    getPrimaryControl()
    {
        return button;
    }

    public void
    action(SupportApplet applet, Object caller, Object arg)
    {
        // Before the first update message arrives there is no data to check, so a click only logs.
        if (updateMessage == null) {
            System.out.println("ERROR: SupportApplet ExportData: "
                + "no field state message");
            return;
        }

        if (exportActive) {
            System.out.println("ERROR: SupportApplet ExportData: "
                + "export is already active");
            return;
        }

        if (caller != button) {
            return ;
        }

        // Serves as the owner frame the dialog constructor needs.
        Frame dummyFrame = new Frame();
        FastVector validNames = new FastVector();
        FastHashtable validTypes = new FastHashtable();
        
        HCDataInterface hcdi = updateMessage.hcdi;

        for (int i = 0; i < optionNames.size(); ++i) {
            String s = (String)optionNames.elementAt(i);
            Integer val = (Integer)optionTypes.get(s);

            // See if there's data for this type of export.
            boolean valid = false;
            // Keeps an option only if the current data has cells of its kind; the visible variants
            // also require such cells under the display root.
            switch (val.intValue()) {
            case 1: // ALL
                if (hcdi.getLeafArray() != null) valid = true;
                break;
            case 2: // ALL_VIS
                if (hcdi.getDisplayRoot() != null
                        && hcdi.getDisplayRoot().getChildren().length != 0) {
                    valid = true;
                }
                break;
            case 3: // TRACK
                if (hcdi.getTrackedLeaves() != null
                        && hcdi.getTrackedLeaves().length != 0) {
                    valid = true;
                }
                break;
            case 4: // TRACK_VIS
                if (hcdi.getTrackedLeaves() != null
                        && hcdi.getTrackedLeaves().length != 0
                        && ExportTask.countTrackedCells(
                            hcdi.getDisplayRoot(), true) > 0) {
                    valid = true;
                }
                break;
            // parseParameters never assigns code 5, so this case and the default are not reached
            // by parsed options.
            case 5:
                // Never offered.
                break;
            case 6: // UPDATED_CELLS
                if (hcdi.getModifiedLeaves() != null
                        && hcdi.getModifiedLeaves().length != 0) {
                    valid = true;
                }
                break;
            case 7: // ALL_VISUPDATED
                if (hcdi.getModifiedLeaves() != null
                        && hcdi.getModifiedLeaves().length != 0
                        && ExportTask.countModifiedCells(
                            hcdi.getDisplayRoot(), true) > 0) {
                    valid = true;
                }
                break;
            default:
                valid = true;
                break;
            }
            if (valid) {
                validNames.addElement(s);
                validTypes.put(s, val);
            }
        }

        // Bail out if no options are available.
        if (validNames.size() == 0) {
            return ;
        }

        // If no dialogs to be shown, skip dialog creation and just export!
        if (noShowDialogs && validNames.size() == 1 && typeNames.size() == 1
            && mailMode == false && useExtra == false)
        {
            // Only one option and one format are available and nothing needs asking, so the option
            // code goes to ExportTask as a decimal string, for example "3" for TRACK.
            String type =
                ((Integer)optionTypes.get(validNames.elementAt(0))).toString();

            String format = (String)typeValues.get(typeNames.elementAt(0));

            ExportTask task = new ExportTask(type, format, null, null,
                    exportIndices, updateMessage.hcdi, fileName, null,
                    valueNameMap, suppressedValues, applet, encoding,
                    contentType);
            // run() executes on the calling thread, so the export finishes before action returns
            // and the button is never disabled on this path.
            task.run();
        } else {
            // Create a new ExportDialog
            Dialog dialog = new ExportDialog(applet, dummyFrame,
                    "Export Data", new Rectangle(20, 20, 320, 500), true,
                    validNames, validTypes, typeNames, typeValues, mailMode,
                    useExtra, extraLabel, fileName, updateMessage.hcdi,
                    recipient, exportIndices, valueNameMap, suppressedValues,
                    this, encoding, contentType);

            // Disable export button while the dialog is open
            setEnable(false);

            // Calculate placement; vertically centered on button
            Point p = button.getLocationOnScreen();
            // With the button at screen y 50 and a dialog 500 high, h is 250 and p.y becomes -200,
            // which is then clamped to 0 so the dialog stays on screen.
            int h = dialog.getSize().height/2;
            p.y -= h;
            if (p.x < 0) p.x = 0;
            if (p.y < 0) p.y = 0;
            dialog.setLocation(p.x, p.y);

            // Show the dialog
            dialog.show();
        }
    } // End action

    public boolean
    subscribesTo(int messageType)
    {
        // Matches only the exact mask value, not single bits of it.
        if (messageType == exportSubscriptions) return true;
        return false;
    }

    public int getSubscriptions() { return exportSubscriptions; }

    public boolean
    receivePOmessage(HoneycombAppletMessage message)
    throws Exception
    {
        // Save data updatemessage and update the button's activity.
        updateMessage = (HCUpdateMessage)message;
        // While an export is active, new messages still replace the stored data but leave the
        // button disabled.
        if (!exportActive)
            setButtonEnabled(hasExportableData(updateMessage.hcdi));
        return true;
    }
    
    // Returns false iff. no data can be exported.
    private boolean
    hasExportableData(HCDataInterface hcdi)
    {
        // Uses the same data checks as action, returning true at the first option that has
        // something to export.
        for (int i = 0; i < optionNames.size(); ++i) {
            String s = (String)optionNames.elementAt(i);
            Integer val = (Integer)optionTypes.get(s);

            // See if there's data for this type of export.
            switch (val.intValue()) {
            case 1:
                if (hcdi.getLeafArray() != null) return true;
                break;
            case 2:
                if (hcdi.getDisplayRoot() != null
                        && hcdi.getDisplayRoot().getChildren().length != 0) {
                    return true;
                }
                break;
            case 6:
                if (hcdi.getModifiedLeaves() != null
                        && hcdi.getModifiedLeaves().length != 0) {
                    return true;
                }
                break;
            case 7:
                if (hcdi.getModifiedLeaves() != null
                        && hcdi.getModifiedLeaves().length != 0
                        && ExportTask.countModifiedCells(
                            hcdi.getDisplayRoot(), true) > 0) {
                    return true;
                }
                break;
            case 3:
                if (hcdi.getTrackedLeaves() != null
                        && hcdi.getTrackedLeaves().length != 0) {
                    return true;
                }
                break;
            case 4:
                if (hcdi.getTrackedLeaves() != null
                        && hcdi.getTrackedLeaves().length != 0
                        && ExportTask.countTrackedCells(
                            hcdi.getDisplayRoot(), true) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
    ** Enables or disables the export button; while disabled an export
    ** counts as active.
    */
    public void
    setEnable(boolean b)
    {
        setButtonEnabled(b);
        exportActive = !b;
    }

    private void setButtonEnabled(boolean enabled)
    {
        button.setEnabled(enabled);
    }

    /**
     * Each token is trimmed; an empty string yields an empty vector.
     */
    private FastVector splitList(String str, String delimiters)
    {
        FastStringTokenizer tokenizer = new FastStringTokenizer(str,
                delimiters);
        FastVector v = new FastVector(15, 10);
        while (tokenizer.hasMoreTokens()) {
            v.addElement(tokenizer.nextToken().trim());
        }
        return v;
    }

    private boolean
    parseParameters(Applet applet, String param, int[] types)
    {
        if (param == null)
            return false;
        String fields[] = parseTokens(param, "|");
        // Seven fields: button location, options, formats, display mode, extra-label flag, file
        // name, recipient; nine adds a button label and a dialog flag.
        if (fields.length != 7 && fields.length != 9)
            return false;

        // Parse button location
        Rectangle r = parseRectangle(fields[0]);
        if (r == null) {
            System.out.println("Data Export Param Error: Invalid "
                + "button location");
            return false;
        }
        buttonLocation = new Point(r.x, r.y);

        // Parse list of export options
        FastVector optionsList = splitList(fields[1].trim(), ";");
        String exportOption;
        FastVector options;
        String optName;
        String spec;
        int option;
        for (int i = 0; i < optionsList.size(); ++i) {
            exportOption = (String)optionsList.elementAt(i);
            options = splitList(exportOption, ",");
            // An entry without a comma, such as "Everything", has no spec and is skipped.
            if (options.size() <= 1) {
                System.out.println("Data Export Param Error: Skipping "
                    + "invalid export option, " + exportOption);
                continue;
            }
            optName = ((String)options.elementAt(0)).trim();
            spec = ((String)options.elementAt(1)).trim();

            // Specs match case-insensitively: "Everything,ALL;Tracked,track" gives names
            // Everything and Tracked with codes 1 and 3; any other spec is skipped.
            option = 0;
            if (spec.equalsIgnoreCase("ALL")) {
                option = 1;
            }
            else if (spec.equalsIgnoreCase("ALL_VIS")) {
                option = 2;
            }
            else if (spec.equalsIgnoreCase("TRACK")) {
                option = 3;
            }
            else if (spec.equalsIgnoreCase("TRACK_VIS")) {
                option = 4;
            }
            else if (spec.equalsIgnoreCase("UPDATED_CELLS")) {
                option = 6;
            }
            else if (spec.equalsIgnoreCase("ALL_VISUPDATED")) {
                option = 7;
            }
            else {
                System.out.println("Data Export Param Error: Skipping "
                    + "unknown export option, " + exportOption);
                continue;
            }

            // A repeated name is listed twice, but optionTypes keeps only the last code for it.
            optionNames.addElement(optName);
            optionTypes.put(optName, new Integer(option));
        }
        if (optionNames.size() == 0) {
            System.out.println("Data Export Param Error: No known "
                + "export options specified");
            return false;
        }

        // Parse list of export formats.
        FastVector formatsList = splitList(fields[2].trim(), ";");
        String exportFormat;
        for (int i = 0; i < formatsList.size(); ++i) {
            exportFormat = (String)formatsList.elementAt(i);
            options = splitList(exportFormat, ",");
            if (options.size() <= 1) {
                System.out.println("Data Export Param Error: Skipping " +
                    "invalid export option, " + exportFormat);
                continue;
            }
            optName = ((String)options.elementAt(0)).trim();
            spec = ((String)options.elementAt(1)).trim();

            typeNames.addElement(optName);
            typeValues.put(optName, spec);
        }
        if (typeNames.size() == 0) {
            System.out.println("Data Export Param Error: No " +
                "export types specified");
            return false;
        }

        // Parse display mode.
        String s = fields[3].trim();
        // Any value other than "mail", including an empty field, selects dialog mode.
        mailMode = s.equalsIgnoreCase("mail") ? true : false;

        String first = fields[4].trim();
        options = splitList(first, ",");
        // An empty fifth field gives no tokens and fails the whole parse.
        if (options.size() == 0) {
            System.out.println("Data Export Param Error: No optional " +
                "label flag specified");
            return false;
        }
        // elem 0 is flag, elem 1 is optional label
        String operation = (String)options.elementAt(0);
        // "use_extra" enables the extra field, labelled by the second token or "Extra:" when none
        // is given.
        useExtra = operation.equalsIgnoreCase("use_extra") ? true
                : false;
        extraLabel = null;
        if (useExtra) {
            extraLabel = options.size() > 1 ? (String)options.elementAt(1)
                    : "Extra:";
        }

        // Parse default filename.
        fileName = fields[5].trim();

        // Parse recipient.
        recipient = fields[6].trim();

        // An empty ninth-field button label falls back to "Export Data...".
        if (fields.length == 9) {
            buttonLabel = fields[7].trim();
            if (buttonLabel.length() == 0)
                buttonLabel = defaultLabel;
        }

        if (fields.length == 9) {
            s = fields[8].trim();
            noShowDialogs = s.equalsIgnoreCase("noshow_dlgs") ? true
                    : false;
        }

        // Parse global encoding property.  Null means use default.
        String property = applet.getParameter("export_data.encoding");
        // The encoding is trimmed, while the content type below is stored exactly as given.
        if (property != null)
            encoding = property.trim();

        // Parse explicit content-type property.  Null means not used.
        property = applet.getParameter("export_data.content_type");
        if (property != null)
            contentType = property;

        property = applet.getParameter("export_data.value_name_map");
        if (property != null) {
            String pairs[] = parseTokens(property, "|");
            int commaPos;
            for (int i = 0; i < pairs.length; ++i) {
                commaPos = pairs[i].indexOf(',');
                // Splits at the first comma, so "a,b,c" maps "a" to "b,c"; pairs without a comma
                // are ignored.
                if (commaPos >= 0) {
                    valueNameMap.put(
                        pairs[i].substring(0, commaPos).trim(),
                        pairs[i].substring(commaPos + 1).trim());
                }
            }
        }

        property = applet.getParameter("export_data.suppress_values");
        if (property != null) {
            String pairs[] = parseTokens(property, ",");
            // Each trimmed name maps to the same Integer 1.
            final Integer val = new Integer(1);
            for (int i = 0; i < pairs.length; ++i) {
                suppressedValues.put(pairs[i].trim(), val);
            }
        }
        return (true);
    }

    private String
    absoluteUrl(Applet applet, String url)
    {
        // Values starting with '-' are returned unchanged.
        if (url.charAt(0) == '-') return url;

        String hostname = "http://" + applet.getDocumentBase().getHost();
        int port = applet.getDocumentBase().getPort();
        if (port > 0) hostname += (":" + port);
        return hostname + url;
    }
}
