/*
 * Builds one applet control for each numbered "MVAcontrol" parameter, as either a drop-down list
 * or a slider over a list of named values, and posts the chosen value to the applet's blackboard
 * group as one pair keyed "MVA_" plus the attribute name. The constructor parses a "|"-separated
 * config and fills the parallel names, values and numericValues lists. It then builds the widget
 * and posts its first value through action. List picks go through action and slider moves through
 * AdvSliderChanged, and both end in postValue. getState and setState save and restore the list
 * selection.
 */
package fenrevel;

import java.applet.Applet;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.text.SimpleDateFormat;

import postoffice.BlackboardMessage;
import postoffice.PostOffice;

public class SAE_MultiValueAttrControl extends SupportAppletElement implements AdvSliderListener {

	int selectedIndex;

	SupportApplet applet = null;
	AdvSlider slider = null;
	Choice combo = null;
	int mode;
	final public static int MVA_COMBO  = 0;
	final public static int MVA_SLIDER = 1;

	/**
	 * names, values and numericValues are parallel by index; numericValues becomes null once any
	 * value fails to parse as a number, and from then on positions are plain indexes.
	 */
	FastVector names  = new FastVector(15,10);
	FastVector values = new FastVector(15,10);
	FastVector numericValues = new FastVector(15,10);

	AdvSliderEvent pendingEvent = null;
	/**
	 * Minimum gap between posts while a slider is dragged; a config value of -1 becomes
	 * Long.MAX_VALUE, so nothing is posted until release.
	 */
	long throttleMillis = 250;
	long lastUpdate;

	String attribName;
	String comboLabel;
	Color color;
	Rectangle location = null;
	Rectangle mouseArea = null;

	public SAE_MultiValueAttrControl (SupportApplet applet, MediaTracker tracker, String param, String cfg) {
		// With a null applet or config the object stays unconfigured, with no widget and no posted
		// value.
		if (applet == null || cfg == null) {
			return;
		}

		controlId = getSAEid();
		paramName = param;
		this.applet = applet;

		if (!parseConfig(applet, tracker, cfg)) {
			System.err.println("ERROR: SupportApplet: can't parse '" + cfg + "'");
			return;
		}

		// A slider already exists by now because configureSlider built it; only combo mode creates
		// its widget here, filled from names.
		Component c = (mode == MVA_COMBO) ? (combo = addComboControl(applet, names, comboLabel, location, false)) : slider;
		action(applet, c, null);
	}

	// State Persistence Methods
	public FastHashtable getState() {
		FastHashtable state = new FastHashtable(7);

		state.put("param",paramName.toLowerCase());
		state.put("comboval", (combo != null) ? combo.getSelectedItem(): null );
		return state;
	}

	public String setState(FastHashtable ht) {

		String param = (String)ht.get("param");
		String result = null;

		// Parameter names match case-insensitively; a mismatch returns "Not Found", and success
		// returns null.
		if (!paramName.equalsIgnoreCase(param))
			return "Not Found";
		try {
			String comboval = (String)ht.get("comboval");
			if (comboval!=null)
				combo.select(comboval);
			// A missing comboval, an item the list lacks, or a null combo in slider mode all end
			// in the catch, so each reports failure.
			if (!comboval.equals(combo.getSelectedItem()))
				throw (new Exception());
			action(applet,combo,null);
		}
		catch (Exception e) {
			result = "Couldn't set value for "+param;
		}
		return result;
	}


	public static SupportAppletElement[] generateControls(SupportApplet applet, Object unused, MediaTracker tracker) {
		FastVector v = new FastVector(5,5);
		int i = 1;
		String cfgstring;

		// Scans MVAcontrol1, MVAcontrol2 and so on, stopping at the first missing number, so a gap
		// ends the scan.
		while ((cfgstring = applet.getParameter("MVAcontrol"+i)) != null) {
			v.addElement(new SAE_MultiValueAttrControl(applet,tracker,"MVAcontrol"+i, cfgstring));
			i++;
		}

		SupportAppletElement [] out = new SupportAppletElement[0];
		if (v.size() > 0) {
			out = new SupportAppletElement[v.size()];
			v.copyInto(out);
		}

		return out;
	}

	public boolean usesControl(Object control) {
	  return (control != null && (control == combo || control == slider));
	}

	public Component getPrimaryControl() { return (mode == MVA_COMBO) ? (Component)combo : (Component)slider; }

	/**
	 * A combo index is mapped to its number when numericValues exists, and postValue matches that
	 * number back to its value string.
	 */
	public void action(SupportApplet applet, Object control, Object arg) {
		if (control == combo)
			postValue(numericValues == null ? combo.getSelectedIndex() : ((Double)numericValues.elementAt(combo.getSelectedIndex())).doubleValue());
		else if (control == slider)
			postValue(slider.getLeft());
	}

	// AdvSliderListener Implementation
	public void AdvSliderChanged(AdvSliderEvent evt) {
		// The first drag event only records the time. Later drag events post once throttleMillis
		// has passed since the last post, and a release always posts. With 250, events at 0, 100
		// and 300 ms give one post, at 300.
		if (evt.isAdjusting){
			if (pendingEvent == null){
				lastUpdate = System.currentTimeMillis();
				pendingEvent = evt;
				return;
			}else if (System.currentTimeMillis()-lastUpdate < throttleMillis)
				return;
		}else
			pendingEvent = null;
		lastUpdate = System.currentTimeMillis();
		postValue(evt.leftValue);
	}

	private void postValue(double val) {
		BlackboardMessage bbm = null;

		// Index path: val is truncated to an index into values, and an out-of-range index posts
		// nothing.
		if ( numericValues == null && val >=0 && val < values.size()) {
			String [][] str = new String [1][2];
			str[0][0] = "MVA_"+attribName;
			str[0][1] = (String)values.elementAt((int)val);
			bbm = new BlackboardMessage(str);
		}
		else if (numericValues != null) {
			String [][] str = new String [1][2];
			str[0][0] = "MVA_"+attribName;

			// Numeric path: the last entry whose number equals val exactly supplies the value.
			for(int i=0;i<numericValues.size();i++)
				if(val == ((Double)numericValues.elementAt(i)).doubleValue())
					str[0][1] = (String) values.elementAt(i);
		    bbm = new BlackboardMessage(str);
		}

		if (bbm != null){
			bbm.SAEid = controlId;
			PostOffice.post(bbm, applet.getGroup());
		}
	}

	/// CONFIGURATION METHODS ///

	private boolean parseConfig(Applet applet, MediaTracker tracker, String cfg) {
		if (cfg == null) return false;

		try{
			mode = MVA_COMBO;

			String [] toks = parseTokens(cfg, "|", true);
			// Any first token other than "slider", in any case, selects combo mode.
			if (toks[0].toLowerCase().equals("slider")) mode = MVA_SLIDER;

			// Tokens are kind, location, label and attribute, then two for combo (list label,
			// values) or seven for slider (label color, throttle, initial value, date format,
			// spacing, default name, values).
			if (!(mode == MVA_COMBO && toks.length == 6) &&
	   			!(mode == MVA_SLIDER && toks.length == 11))
				return false;

			int t = 1;

			String location		= toks[t++];
			String label		= toks[t++]; // don't trim label

			Rectangle rects[] = parseRectangles(location);
			if (rects.length == 0 || rects[0] == null)
				return false;

			attribName = toks[t++];

			if (mode == MVA_COMBO)
				configureCombo(rects, toks, t);
			else
				configureSlider(rects, toks, t);

			// Label configuration

			if (label.length() > 0)
				parseLabel(label);

			return true; //all is well
		}
		catch (Exception e) {
		}

		return false;
	}

	private void configureCombo(Rectangle []rects, String [] toks, int t) throws Exception {
		comboLabel = toks[t++].trim();

		// Only the null check matters here; null means an entry had no comma.
		if (parseSliderValues(toks[t++], null, null) == null)
			throw new Exception();

		this.location = rects[0];
	}

	private void configureSlider(Rectangle []rects, String [] toks, int t) throws Exception {
		Color sliderLabelColor = parseColor(toks[t++]);

		String sliderThrottle = toks[t++];

		double initialval = 1;
		try {
			// An unparsable initial value keeps the default of 1.
			initialval = (new Double(toks[t++])).doubleValue();
		} catch (Exception e) { }

		SimpleDateFormat df = null;

		String sliderDateFormat = toks[t++];
		if (sliderDateFormat.length() > 0)
			df = new SimpleDateFormat(sliderDateFormat);

		String sliderPointerSpacing = toks[t++];
		String sliderDefaultVal = toks[t++];
		String sliderValues = null;

		double [] dvalues = null;
		// dvalues gives the slider's minimum, maximum and starting position, in that order.
		if ((dvalues = parseSliderValues(toks[t++], df, sliderDefaultVal)) == null)
			throw new Exception();

		// generate slider

		slider = new AdvSlider(initialval, false,
								dvalues[0], dvalues[1],
								dvalues[2], Double.POSITIVE_INFINITY);
		slider.setFill(false);
		slider.setSnapTo(true);
		slider.setSigDigits(0);
		slider.setPivotLabelOverride(true);
		slider.setSubTicks(0);
		setSliderLabels(slider);

		if (sliderLabelColor != null)
			slider.setPointerLabelColor(sliderLabelColor);

		try {
			slider.setXSpacing(Integer.parseInt(sliderPointerSpacing));
		} catch (Exception e) { }

		try {
			throttleMillis = Integer.parseInt(sliderThrottle);
			if (throttleMillis == -1)
				throttleMillis = Long.MAX_VALUE;
		} catch (Exception e) { }

		applet.add(slider);
		slider.setBounds(rects[0]);
		slider.addAdvSliderListener(this);
	}

	private double [] parseSliderValues(String valString, SimpleDateFormat df, String defVal){
		FastStringTokenizer st = new FastStringTokenizer(valString,";") ;
		// Returns the first number, the last number and the default entry's number. "a,5;b,7;c,9"
		// with default "b" gives {5,9,7}. If any value is not numeric it gives {0, count-1,
		// default index}, so "a,x;b,y" gives {0,1,0}.
		double [] dvalues = new double [3];
		int defi = 0;
		boolean allNumeric = true;
		String name, vstr;

		/* "data" = "stringName1,stringVal1 ; stringName2,stringVal2 ; .. etc."
		 */

		while(st.hasMoreTokens()){
			name = st.nextToken().trim();
			int coma = name.indexOf(',');
			if(coma==-1)
				return null;
			String attrstr = name.substring(0,coma).trim();
			// The default is matched by name, not value; with no match the first entry is the
			// default.
			if(attrstr.equals(defVal))
				defi = names.size();
			names.addElement(attrstr);
			vstr = name.substring(coma+1).trim();
			if (allNumeric) {
				try {
					// With a date format, each value is parsed as a date and converted by
					// Statics.toJulianDate.
					double d = (df == null) ? (new Double(vstr)).doubleValue() : Statics.toJulianDate(df.parse(vstr));
					numericValues.addElement(new Double(d));

					if (values.size() == 0)
						dvalues[0] = d;
					else
						dvalues[1] = d;

					if (defi == names.size() - 1)
						dvalues[2] = d;
				} catch (Exception e) {
					allNumeric = false;
					// After one failure later entries skip parsing, but values still keeps every
					// string.
					numericValues = null;
				}
			}

			values.addElement(vstr);
		}

		if (allNumeric == false) {
			dvalues[0] = 0;
			dvalues[1] = names.size()-1;
			dvalues[2] = defi;
		}
		return dvalues;
	}

	private void setSliderLabels(AdvSlider slider) throws Exception {
		FastHashtable ht = new FastHashtable(31);
		for (int i = 0; i < names.size(); i++)
			ht.put((numericValues == null) ? new Double(i) : (Double)numericValues.elementAt(i), names.elementAt(i));
		slider.setLabels(ht);
	}
}
