package fenrevel;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.BlackboardMessage;
import postoffice.PostOffice;

public class SAE_CellImages extends SupportAppletElement
{
	int index;

	SupportApplet applet = null;
	Checkbox checkbox = null;
	Choice choice = null;

	FastVector labels = new FastVector(15, 10);
	FastVector values = new FastVector(15, 10);

	String defaultValue;
	Color color;

	boolean initialChecked = true;

	Rectangle comboBounds = null;
	Rectangle imageBounds = null;		// if we allow for clicking a custom image

	/**	Constructor. Takes a format string which defines all the components.
	* Separated by a vertical bar ('|'), it consists of 
	* the bounds (the choice box and optionally a clickable image region),
	* the label settings, the color, the initial checked flag (T/F),
	* the default choice, and the choices as name,value pairs separated by semicolons.
	*/
	public SAE_CellImages(SupportApplet callingApplet, MediaTracker tracker, 
			String cgiParam, String parseString)
	{
		if (callingApplet!=null && parseString != null) {
			controlId = getSAEid();
			paramName = cgiParam;
			applet = callingApplet;
			if (!parseSettings(applet, tracker, parseString)) {
				System.err.println("ERROR: SupportApplet: can't parse '"+parseString+"'");
				return;
			}

			// create controls
			choice = addComboControl(callingApplet, labels, defaultValue, comboBounds, false);

			checkbox = addCheckControl(callingApplet, color, initialChecked, comboBounds, choice);
			// Posts the initial on or off state so listeners match the checkbox from the start.
			action(callingApplet, checkbox, null);	// turn on or off images, as approp
		}
		return;
	}

	/** Return the state of this element for serialization to the server at next check */
	public FastHashtable getState()
	{
		// setState reads back these same keys.
		FastHashtable settings = new FastHashtable(7);
		settings.put("param", paramName.toLowerCase());
		settings.put("comboval", choice!=null ? choice.getSelectedItem() : null);
		settings.put("checkstate", checkbox.getState() ? "true" : "false");
		return settings;
	}

	/** Set the state using the settings from a LoadState command.
	*/
	public String setState(FastHashtable settings)
	{
		String name = (String) settings.get("param");
		// The match is exact; getState saves the name lowercased, and the only name
		// generateControls uses is already lowercase.
		if (!paramName.equals(name)) return "Not Found";

		try { 
			String value = (String) settings.get("comboval");
			if (choice != null) choice.select(value);
			// Choice.select leaves the selection unchanged when no item matches, so a saved value
			// that is not one of the labels fails here and the checkbox is left as it was.
			if (!value.equals(choice.getSelectedItem()) ) throw new Exception();

			value = (String) settings.get("checkstate");
			checkbox.setState(value.equals("true"));
			action(applet, checkbox, null);
		} catch (Exception e) {
			return "Couldn't set value for " + name;
		}

		return null;		// no notes
	}

	/** A stub for generating an array of SAE_CellImages elements.
	*/
	public static SupportAppletElement[] generateControls(
	SupportApplet callingApplet,
	Object dummy,		// just for compatibility with other elements
	MediaTracker tracker)
	{
		FastVector newElements = new FastVector(5, 5);
		String param = callingApplet.getParameter("cellimages");
		if (param!=null) {
			SAE_CellImages sae = new SAE_CellImages(callingApplet, tracker, "cellimages", param);
			// A failed parse returns before the controls are made, leaving checkbox null, so that
			// element is dropped.
			if (sae.checkbox != null) newElements.addElement(sae);
		}

		// Always returns an array, empty when the applet has no "cellimages" parameter.
		SupportAppletElement returnArray[] = new SupportAppletElement[0];
		if (newElements.size() > 0) {
			returnArray = new SupportAppletElement[newElements.size()];
			newElements.copyInto(returnArray);
		}
		return returnArray;
	}


	/** Return true if the point x,y is within the image region */
	public boolean mouseIn(int x, int y)
	{
		return imageBounds != null && imageBounds.inside(x,y);
	}

	/** Someone clicked in the image region. Toggle the display checkbox.
	*/
	public void mouseUp(SupportApplet applet, int x, int y)
	{
		checkbox.setState( !checkbox.getState() );
		action(applet, checkbox, null);		  // hide or show images
	}

	public boolean usesControl(Object ctrl)
	{
		return ctrl!=null && (ctrl==choice || ctrl==checkbox);
	}

	public Component getPrimaryControl()
	{
		return choice;
	}

	public FastVector getNames()
	{
		return labels;
	}

	public void action(SupportApplet callingApplet, Object ctrl, Object args)
	{
		String selected;
		BlackboardMessage message = null;

		if (ctrl==choice) {

			// Picking an image implies showing it, so the checkbox is kept in agreement with the
			// posted value.
			checkbox.setState(true);	// turn display on
			// Labels and values are filled in step by parseChoices, so this index picks the
			// matching value only while the choice's items follow labels one for one.
			int idx = choice.getSelectedIndex();
			message = new BlackboardMessage( 
				new String[][] { { "CELL_IMAGE" , (String)values.elementAt( idx ) } }  );

		} else if (ctrl==checkbox) {	// someone clicked on the checkbox
			if (checkbox.getState()) {		// turned on
				int idx = choice.getSelectedIndex();
				selected = (String)values.elementAt( idx );
			} else {						// turned off
				// A null CELL_IMAGE value tells listeners to hide the images.
				selected = null;
			}
			message = new BlackboardMessage( 
				new String[][] { { "CELL_IMAGE" , selected } } );
		} 

		if (message!=null) {
			message.SAEid = controlId;
			PostOffice.post(message, callingApplet.getGroup());
		}
	}

	/** Parse a string containing a SAE_CellImages description in the form
	* settingString | labelSpec | colorSpec | checkedFlag | defaultValue | name,val;name,val...
	* @param 	parseString all the settings for this control instance
	*/
	private boolean parseSettings(Applet callingApplet, MediaTracker tracker, String parseString)
	{
		if (parseString==null) {
			return false;
		} else try {
			String parseVector[] = parseTokens(parseString, "|", true);

			// Fewer than six fields fail; any past the sixth are ignored.
			if (parseVector.length < 6) {
				return false;
			}

			int i=0;
			String settingString  = parseVector[i++];	// first field always this
			String labelSettings  = parseVector[i++];
			color = parseColor( parseVector[i++].trim() );
			// Any flag other than "T" or "t" starts unchecked.
			initialChecked = parseVector[i++].trim().equalsIgnoreCase("T");
			defaultValue = parseVector[i++].trim();

			if ( !parseChoices(parseVector[i++]) ) {
				return false;
			}

			Rectangle[] rec = parseRectangles(settingString);
			if (rec.length==0 || rec[0]==null) {
				return false;
			}

			comboBounds = rec[0];
			// Only exactly two rectangles enable the clickable image region.
			if (rec.length==2)  imageBounds = rec[1];

			if (labelSettings.length() > 0) {
				parseLabel(labelSettings);
			}

		} catch (Exception e)	{
			e.printStackTrace();
			return false;
		}

		return true;
	}


	private boolean parseChoices(String choicesString)
	{
		FastStringTokenizer series = new FastStringTokenizer(choicesString, ";");

		while (series.hasMoreTokens()) 	{
			String nextValue = series.nextToken().trim();
			// The split is at the first comma, so "Nuclei,a,b" gives label "Nuclei" and value
			// "a,b". An entry with no comma fails the whole parse.
			int pos = nextValue.indexOf(',');
			if (pos==-1) {
				return false;
			} else {
				labels.addElement( nextValue.substring(0, pos) );
				values.addElement( nextValue.substring(pos+1) );
			}
		}
		return true;
	}
}
