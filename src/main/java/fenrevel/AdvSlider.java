/*
 * Draws a horizontal AWT slider with one or two handles, maps values to pixel positions along a
 * track, and reports value changes to registered listeners. Values map to pixels in one of two
 * ways: through a sign-preserving power scale, spread linearly between scaledMin and scaledMax, or
 * (when logScale is set) by interpolating between label positions spaced evenly by
 * computeLabelPositions. relayout, run from reshape, sets trackWidth, label positions, handle
 * offsets and the off-screen buffer, and update only draws once that buffer exists. setLabels has
 * to run before layout, because the layout, drawing and dragging code index labelValues. A mouse
 * press picks the left handle, the right handle or the span between them; handleMouse and
 * dragHandle then move the polygons and values, and fireChanged sends clamped, rounded values to
 * each listener.
 */
package fenrevel;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

/**
 * Registers itself as its own mouse and mouse-motion listener in the constructor; disable removes
 * both registrations so the slider stops reacting to the mouse.
 */
public class AdvSlider extends Canvas implements MouseListener,MouseMotionListener {
	/**
	 * minimum starts equal to lowestValue, but setNA can push it lower; values in [minimum,
	 * lowestValue) then form the NA zone. scaledMin and scaledMax are inverseScale of minimum and
	 * highestValue, and scaledRange is their difference.
	 */
	double lowestValue,	//lowest real value (above the NA area)
		minimum, 			//minimum value of slider - value of extreme left
		highestValue, 		//highest value of slider
		scaledMin,
		scaledMax,
		scaledRange,
		leftValue, 			//starting value for left slider
		rightValue;			//starting value for second slider
	boolean snapToTicks = false;	//whether the slider line jumps to tick marks
	boolean logScale = false;		//true if scale is logarithmic
	/**
	 * After the constructor runs this is never -1.0, because that value is replaced by 1.0 and
	 * turns on logScale instead.
	 */
	double exponent = 0.0;		//exponent for non-linear scaling; -1.0 means positions are taken from the labels
	Rectangle bounds = null;		//bounds of the component
	
	boolean fillBar = true;		//whether the slider bar is filled between handles
	
	Font labelFont,
		boldLabelFont;
		
	int sigDigits = 2;		//Number of significant digits to display (2)
	int subTickCount = 1;	//Number of sub-ticks to display between labels
	
	FastVector listeners = new FastVector(10,10);
	
	/**
	 * setRangeDefinition keeps this list ordered. labelText, snapValue and getRangeDefinitionFor
	 * each use the first entry whose half-open [lowerBound, upperBound) contains the value.
	 */
	FastVector rangeDefinitions = new FastVector(5,5);	//list of SliderRangeDefinitions
	
	double labelValues[];	//labels as parameter values
	/**
	 * Offsets in pixels from margin, not absolute x; -1 marks a label whose value lies outside the
	 * scaled range, and the drawing code skips such labels.
	 */
	int labelPositions[];	//labelValues converted to x positions
	String labelTexts[];	//labels as strings
	String naLabel = null;	//If there's an "NA" label to span a range
	
	String prefix = null,
		suffix = null;		//Text to prepend/append to the labels if they're numbers
	
	SimpleDateFormat dateFormat = null;
		
	double multiplier = 1.0;	//Multiplier for displayed values
	
	Color barColor = Color.decode("#DBC859"),		//Color of the part of the slider bar between the two endpoints
		arrowColor = Color.lightGray,		//color of the arrow
		pointerLabelColor = Color.blue,	//color of numbers under the pointers
		textColor = new Color(96,96,96),		//color of axis labels
		lineColor = Color.black;			//color of lines and outlines
		
	
	boolean useScale;		//true if dragging the range keeps its width in values rather than pixels
	/**
	 * Set on press when both handles sit on the same pixel, so the first drag can decide which
	 * handle to move.
	 */
	boolean pressedAtJoin = false;
	
	boolean showLabels = true;
	boolean showDisabledLabels = true;
	
	boolean useLabelTexts = false;
	
	Polygon leftHandle = null,
		rightHandle = null,
		leftHandleTail = null,
		rightHandleTail = null;
		
	/**
	 * Covers the track between the two handle tips; it exists only when both handles exist. The
	 * move methods keep its x and width in step with the handles.
	 */
	Rectangle rangeRect = null;
	int pressX;
	/**
	 * Absolute x coordinates of the handle tips, margin included; they must match the polygons'
	 * translation, because every move translates by the difference from these.
	 */
	int leftPixel = 0, rightPixel = 0;
	boolean draggingLeft = false,
		draggingRight = false;
	
	/**
	 * Equal to the component width minus margin on both sides; it is zero until setXSpacing or
	 * relayout runs.
	 */
	int trackWidth;
	
	/**
	 * Passing NONE as the left or right start value builds the slider without that handle.
	 * getLeft, getRight and events report NA for a value in the NA zone.
	 */
	public static final double NA = Double.NEGATIVE_INFINITY, NONE = Double.POSITIVE_INFINITY;
	
	int margin = 10;

	/**
	 * handleY is the track's top and the handles' vertical offset; handleHeight is the track's
	 * height.
	 */
	static final int handleY = 8, handleHeight = 7;
	
	MediaTracker tracker;
	
	Image bufferImage = null;
	Graphics bufferGraphics = null;
	
	private boolean disabled = false;	//disabled slider
	
	/**
	 * Handle polygons are built around x=0 and only reach their pixel positions when relayout or
	 * disable translates them.
	 */
	public AdvSlider(double exponent, boolean useScale, double lo, double hi, double left, double right) {
		
		this.exponent = exponent;
		
		// A value of -1.0 selects label-driven positioning. Setting the exponent to 1.0 makes
		// scale and inverseScale the identity, so scaledMin and scaledMax equal the raw bounds.
		if (exponent==-1.0) {
			exponent=1.0;
			this.exponent=1.0;
			logScale=true;
		}
			
		this.useScale = useScale;
		minimum = lo;
		lowestValue = lo;
		highestValue = hi;
		scaledMin = inverseScale(minimum,exponent);
		scaledMax = inverseScale(highestValue,exponent);
		scaledRange = scaledMax-scaledMin;
		
		// The left start is only raised to lo and the right start only lowered to hi. NONE is left
		// as it is so it can still mean "no handle".
		if (left != NONE && left < lo)
			left = lo;
		if (right != NONE && right > hi)
			right = hi;
		leftValue = left;	 
		rightValue = right;
		
		int height = 13,
			thickness = 5,
			neck = 3,
			tail = 8;
	
		// Six-point arrow: point 0 is the top tip at (0,-8), point 3 the bottom tip at (0,13).
		// After the shift by handleY these become y 0 and 21; update hangs the label connector
		// from point 3.
		int[] x = new int[]{0,-thickness,-thickness,0,thickness,thickness};   //handle shape
		int[] y = new int[]{-tail,-neck,tail,height,tail,-neck};
	
		
		// The tail starts as a flat line at y=tail. update later rewrites points 2 and 3 to span
		// the pointer label, turning it into a trapezoid that mousePressed also treats as part of
		// the handle.
		int[] x2 = new int[]{-thickness,thickness,thickness,-thickness};  //top of triangle
		int[] y2 = new int[]{tail,tail,tail,tail};
		
		if (left!=NONE) {
			leftHandle = new Polygon(x,y,6);
			leftHandle.translate(0,handleY);
			leftHandleTail = new Polygon(x2,y2,4);
			leftHandleTail.translate(0,handleY);
		}
		
		if (right!=NONE) {
			rightHandle = new Polygon(x,y,6);
			rightHandle.translate(0,handleY);	
			rightHandleTail = new Polygon(x2,y2,4);
			rightHandleTail.translate(0,handleY);
		}
		
		
		labelFont = new Font("SansSerif",Font.PLAIN,9);
		boldLabelFont = new Font("SansSerif",Font.BOLD,11);
			
		addMouseListener(this);
		addMouseMotionListener(this);
		
		tracker = new MediaTracker(this);
		
	}//AdvSlider
	
	@Override
	public void disable() {
		disabled=true;
		
		removeMouseListener(this);
		removeMouseMotionListener(this);
		
		if (leftHandle!=null) {
			leftPixel = margin+1;	//pixel where the left pointer is
			leftHandle.translate(margin,0);
		}
		if (rightHandle!=null) {
			rightPixel = margin+1+trackWidth;	//pixel where the right pointer is
			rightHandle.translate(margin+trackWidth,0);
		}
		
		Color clr = new Color(225,220,220);
		
		setBarColor(clr);
		arrowColor = clr;
		
		lineColor = Color.lightGray;
		textColor = clr;
		
	}//disable
	
	/**
	 * Clamps and rescales like the constructor but resets minimum to lo, which drops any NA
	 * extension made by setNA. Handle pixels and label positions stay as they are until the next
	 * relayout or handle move.
	 */
	public void updateMinMax(double lo, double hi, double left, double right) {
		minimum = lo;
		lowestValue = lo;
		highestValue = hi;
		scaledMin = inverseScale(minimum,exponent);
		scaledMax = inverseScale(highestValue,exponent);
		scaledRange = scaledMax-scaledMin;
		
		if (left != NONE && left < lo)
			left = lo;
		if (right != NONE && right > hi)
			right = hi;
		leftValue = left;	 
		rightValue = right;
		
	}//updateMinMax
	
	public void destroy() {
		if (bufferImage!=null)
			bufferImage.flush();
		
		bufferImage = null;
	}//destroy
	
	/**
	 * Returns the first definition whose range holds the value. If none matches, the loop leaves
	 * srd at the last definition checked, and it returns null only for an empty list.
	 */
	public SliderRangeDefinition getRangeDefinitionFor(double leftValue) {
		int size = rangeDefinitions.size();
		SliderRangeDefinition srd = null;
		
		for (int i=0; i<size; i++) {
			srd = (SliderRangeDefinition)rangeDefinitions.elementAt(i);
			if (leftValue >= srd.lowerBound && leftValue < srd.upperBound)
				break;
		}
		return srd;
	}
	
	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}//getDateFormat
	
	/**
	 * The NA check comes first, so a value in the NA zone reports NEGATIVE_INFINITY. NONE (no left
	 * handle) passes through untouched; any other value is clamped to [minimum, highestValue] and
	 * rounded by snapValue.
	 */
	public double getLeft() {
		double value = leftValue;
		
		if (naLabel!=null && leftValue<lowestValue) {
			return Double.NEGATIVE_INFINITY;
		}
		
		if (value != NONE) {	
			if (value < minimum)
				value = minimum;
			else if (value > highestValue)
				value = highestValue;
				
			return snapValue(value);
		} else
			return value;
	}//getLeft
	
	public double getRight() {
		double value = rightValue;
		
		if (naLabel!=null && rightValue<lowestValue) {
			return Double.NEGATIVE_INFINITY;
		}
		
		if (value != NONE) {
			
			if (value < minimum)
				value = minimum;
			else if (value > highestValue)
				value = highestValue;
				
			return snapValue(value);
		} else
			return value;
	}//getRight
	
	/**
	 * Widens the scale to the left by a fraction of the current scaled span; for example,
	 * scaledMin 0, scaledMax 100 and width 0.1 give scaledMin -10 and minimum scale(-10).
	 * lowestValue stays put, so [minimum, lowestValue) becomes the NA zone. Each call widens it
	 * again.
	 */
	public void setNA(String label, double width, boolean NAisDefault) {
		naLabel = label;
		double scaledWidth = width * (scaledMax-scaledMin);
		scaledMin-=scaledWidth;
		
		minimum=scale(scaledMin,exponent);
		
		scaledRange = scaledMax-scaledMin;
		
		// Placing the left value at minimum puts it in the NA zone, so getLeft reports NA until
		// the handle moves.
		if (NAisDefault)
			leftValue = minimum;
			
	}//setNA
	
	public void setFill(boolean fil) {
		fillBar = fil;
	}//setFill
	
	public void setSnapTo(boolean sn) {
		snapToTicks = sn;
	}//setSnapTo
	
	public void setPivotLabelOverride(boolean ovr) {
		useLabelTexts = ovr;
	}//setPivotLabelOverride
	
	/**
	 * Recomputes trackWidth from the current bounds only; label positions, handles and the buffer
	 * follow on the next relayout.
	 */
	public void setXSpacing(int spacing) {
		margin = spacing;
		
		bounds = this.getBounds();
		trackWidth = bounds.width-margin*2;	//width of the whole slider line
		
	}//setXSpacing
	
	/**
	 * Moves the only handle of a one-handle slider. With both handles present neither branch runs,
	 * but listeners are still notified.
	 */
	public void setValue(double value) {
		if (leftHandle==null)
			moveHandle(rightHandle, rightHandleTail, rightPixel, value, false);
		else if (rightHandle==null)
			moveHandle(leftHandle, leftHandleTail, leftPixel, value, true);
			
		fireChanged(false);	
	}//setValue
	
	/**
	 * Needs both handles. The swap writes into the caller's array so that values[0] is the smaller
	 * and goes to the left handle.
	 */
	public void setValues(double values[]) {
		if (values[0] > values[1]) {
			double nextValue = values[1];
			values[1]=values[0];
			values[0]=nextValue;
		}
		
		moveHandle(leftHandle, leftHandleTail, leftPixel, values[0], true);
		moveHandle(rightHandle, rightHandleTail, rightPixel, values[1], false);
		
		fireChanged(false);
	}//setValues
	
	public void setDisabledSliderLabel(boolean isDisabled) {
		showDisabledLabels = isDisabled;
	}//setDisabledSliderLabel
	
	public void setMultiply(double multiply) {
		multiplier = multiply;
	}//setMultiply
	
	public void setPrefix(String fix) {
		prefix = fix;
	}//setPrefix
	
	public void setSuffix(String fix) {
		suffix = fix;
	}//setSuffix
	
	/**
	 * Once a format is set, the label, pointer and snapping code use date text and skip numeric
	 * rounding; a null or empty pattern turns this off.
	 */
	public void setDateFormat(String formatString) {
		if (formatString!=null && formatString.length()!=0)
			dateFormat = new SimpleDateFormat(formatString);
		else
			dateFormat = null;
	}//setDateFormat
	
	public void setSubTicks(int subticks) {
		subTickCount = subticks;
	}//setSubTicks
	
	public void setSigDigits(int newDigits) {
		sigDigits = newDigits;
	}//setSigDigits
	
	public void setBarColor(Color clr) {
		barColor = clr;
	}//setBarColor
	
	public void setPointerLabelColor(Color clr) {
		pointerLabelColor = clr;
	}//setPointerLabelColor
	
	/**
	 * Keys must be Double values mapped to String texts. Keys become sorted labelValues, texts are
	 * looked up again per sorted key, and positions are computed at once; before layout trackWidth
	 * is 0, so relayout recomputes them.
	 */
	public void setLabels(FastHashtable labels) {
		Enumeration en = labels.keys();
		
		getFontMetrics(labelFont);
		
		labelValues = new double[labels.size()];
		labelTexts = new String[labels.size()];
		labelPositions = new int[labels.size()];
		
		for (int i=0; i<labelValues.length; i++)
			labelValues[i] = ((Double)(en.nextElement())).doubleValue();
			
		//Put the label values in order
		for (int i=0, temp; i<labelValues.length; i++) {
			temp = i;
			for (int j=i+1; j<labelValues.length; j++) {
				if (labelValues[j] < labelValues[temp])
					temp = j;
			}
			
			double holder = labelValues[i];
			labelValues[i] = labelValues[temp];
			labelValues[temp] = holder;
		}
		
		for (int i=0; i<labelValues.length; i++) {
			// Lookup by a new Double works because Double equality compares the numeric value, so
			// each text follows its key through the sort.
			labelTexts[i] = (String)(labels.get(new Double(labelValues[i])));			
		}
		
		computeLabelPositions();
		
	}//setLabels
	
	public void setRangeDefinition(double lowerBound, double upperBound, double multiplier, String prefix, String suffix) {
		
		SliderRangeDefinition srd = new SliderRangeDefinition();
		srd.lowerBound = lowerBound;
		srd.upperBound = upperBound;
		
		srd.multiplier = multiplier;
		srd.prefix = prefix;
		srd.suffix = suffix;
		
		// Removes the first existing definition that equals the new one, so re-setting a range
		// replaces it rather than adding a copy.
		removeRange(srd);
		int size = rangeDefinitions.size();
		int pos = 0;
		
		//insert before the first definition this one is greater than
		for (int i=0; i<size; i++) {
			if (
				!srd.greaterThan((SliderRangeDefinition)(rangeDefinitions.elementAt(i)))
			) {
				pos++;
			} else {
				break;
			}
		}
		
		rangeDefinitions.insertElementAt(srd, pos);
	}//setRangeDefinition
	
	public void removeRangeDefinition(double lowerBound, double upperBound) {
		SliderRangeDefinition srd = new SliderRangeDefinition();
		srd.lowerBound = lowerBound;
		srd.upperBound = upperBound;
	}//removeRangeDefinition
	
	public void setNoSliderLabels(boolean v) {
		showLabels = !v;
	}//setNoSliderLabels
	
	public void addAdvSliderListener( AdvSliderListener listener) {
		listeners.addElement(listener);
	}//addAdvSliderListener
	
	public void removeAdvSliderListener( AdvSliderListener listener) {
		listeners.removeElement(listener);
	}//removeAdvSliderListener
	
	@Override
	public void reshape(int x, int y, int width, int height) {
		// AWT routes setBounds and resize through reshape, so every resize lands here; the height
		// is forced to 45 whatever the caller asks for.
		super.reshape(x,y,width,45);
		relayout();
	}//reshape
	
	@Override
	public void paint(Graphics g) {
		// Painting goes through update so both paths draw via the off-screen buffer.
		update(g);
	}//paint
	
	@Override
	public void update(Graphics g) {
		
		bounds = getBounds();
		
		// The buffer is only created in relayout; until then the method asks for another paint
		// after 100 ms instead of drawing.
		if (bufferGraphics==null) {
			repaint(100);
			return;
		}
		
		bufferGraphics.setColor(getBackground());
		bufferGraphics.fillRect(0,0,bounds.width,bounds.height);
	
		bufferGraphics.draw3DRect(
			margin+1,handleY,
			trackWidth,handleHeight,
			false
		);
				
		//the "thermometer"
		if (fillBar) {
			// A missing handle lets the filled bar run to that end of the track.
			int leftx = (leftHandle == null ? margin+1 : leftPixel);
			int rightx = (rightHandle == null ? margin+1+trackWidth : rightPixel);
			
			bufferGraphics.setColor(barColor);
			bufferGraphics.fill3DRect(
				leftx,handleY,
				rightx-leftx,handleHeight,
				true
			);
		}
		
		String[] texts = new String[2];
		
		int[] textWidths = new int[2];
			
		int[] xposes = new int[2];
		
		// Horizontal offsets of each connector line from its handle pixel. placeLabel and the
		// overlap spreading change them by the same amount they move the label text, so the line
		// stays under the text.
		int[] pixelOffsets = {-7, -7};
		
		int y = 0;
		int iLeft = 0, iRight = 1;
		
		FontMetrics fm = this.getFontMetrics(boldLabelFont);
		
		// Shifts the connector lines one pixel left when the slider is disabled.
		int disableIncrement = 0;
		if (disabled)
			disableIncrement--;
		
		//The lefthand label
		bufferGraphics.setColor(textColor);
		if (showLabels && leftHandle!=null && !disabled) {
			placeLabel(texts, textWidths, xposes, pixelOffsets,
				iLeft,
				leftValue,leftPixel,fm);
		}
		
		
		//The righthand label
		if (showLabels && rightHandle!=null) {
			
			if (!disabled)
				placeLabel(texts, textWidths, xposes, pixelOffsets,
					iRight,
					rightValue,rightPixel,fm);
				
						
			// Labels clash when the left text plus a 6-pixel gap reaches the right text. For
			// example, left x 100, width 40 and right x 130 give extra (140-130)/2+3 = 8, so left
			// moves to 92 and right to 138.
			if ((leftHandle!=null) && xposes[iLeft]+textWidths[iLeft]+6 > xposes[iRight] && !disabled) {
				//Labels overlap; spread them apart
				int extra = (xposes[iLeft] + textWidths[iLeft] - xposes[iRight])/2 + 3;
				
				xposes[iLeft]-=extra;
				pixelOffsets[iLeft]-=extra;
				xposes[iRight]+=extra;
				pixelOffsets[iRight]+=extra;
				
				// After spreading, both labels shift together to put the left one back at x 1 or
				// the right one back inside the width; amount is negative in the second case.
				int amount = 0;
				if (xposes[iLeft] < 1) {
					amount=1-xposes[iLeft];
				} else if (xposes[iRight] + textWidths[iRight] >= bounds.width) {
					amount=bounds.width-(xposes[iRight] + textWidths[iRight]);
				}
				
				xposes[iLeft]+=amount;
				pixelOffsets[iLeft]+=amount;
				xposes[iRight]+=amount;
				pixelOffsets[iRight]+=amount;
				
			}
			
			// y is the handle's bottom tip plus 8, that is 21+8 = 29. It is also reused as the
			// text baseline below.
			y = rightHandle.ypoints[3]+8;
			
			// A 15-pixel underline from the offset, plus a diagonal from the handle tip at y-8 to
			// the underline's middle (offset + 7).
			bufferGraphics.drawLine(
				rightPixel+pixelOffsets[iRight]+disableIncrement,y, 
				rightPixel+pixelOffsets[iRight]+15+disableIncrement,y
			);
			bufferGraphics.drawLine(
				rightPixel+disableIncrement,y-8,
				rightPixel+pixelOffsets[iRight]+7+disableIncrement,y
			);
				
			// Stretches the tail's lower edge to the label's x span at y+14, so a press on the
			// label text grabs this handle.
			rightHandleTail.xpoints[3]=xposes[iRight];
			rightHandleTail.xpoints[2]=xposes[iRight]+textWidths[iRight];
			rightHandleTail.ypoints[3]=rightHandleTail.ypoints[2]=y+14;
		}
			
		
		//The lefthand number
		if (showLabels && leftHandle!=null) {
			y = leftHandle.ypoints[3]+8;
			
			bufferGraphics.drawLine(
				leftPixel+pixelOffsets[iLeft]+disableIncrement,y, 
				leftPixel+pixelOffsets[iLeft]+15+disableIncrement,y
			);
			bufferGraphics.drawLine(
				leftPixel+disableIncrement,y-8,
				leftPixel+pixelOffsets[iLeft]+7+disableIncrement,y
			);
				
			leftHandleTail.xpoints[3]=xposes[iLeft];
			leftHandleTail.xpoints[2]=xposes[iLeft]+textWidths[iLeft];
			leftHandleTail.ypoints[3]=leftHandleTail.ypoints[2]=y+14;
		}
		
		bufferGraphics.setColor(lineColor);
		
		// Outline around the track, drawn after the fill so it stays visible.
		bufferGraphics.drawRect(margin,7,trackWidth,7);
		
		if (!disabled)
			drawAxisLabels(bufferGraphics,margin,15,trackWidth,bounds.width);
		else if (showDisabledLabels)
			drawDisabledLabels(bufferGraphics,margin,15,trackWidth,bounds.width);
		
		if (leftHandle != null)
			drawHandle(bufferGraphics, leftHandle);
		if (rightHandle != null)
			drawHandle(bufferGraphics, rightHandle);
		
		if (showLabels && !disabled) {
			bufferGraphics.setColor(pointerLabelColor);
			bufferGraphics.setFont(boldLabelFont);
			if (leftHandle != null)
				bufferGraphics.drawString(texts[iLeft],xposes[iLeft],y+12);
			if (rightHandle != null)
				bufferGraphics.drawString(texts[iRight],xposes[iRight],y+12);
		}
		
		//copy the buffer to the real graphics
		g.drawImage(bufferImage, 0,0,null);
		
	}//update
	
	/**Draws labels below the slider instead of above it*/
	private void drawDisabledLabels(Graphics g, int x, int y, int width,int boundsWidth) {
		
		// Disabled mode shows only the two end values, and only when neither end is NA.
		if (disabled) {
			if (highestValue!=Double.NEGATIVE_INFINITY &&
				lowestValue!=Double.NEGATIVE_INFINITY 
				) 
					{
				
				int labelWidth;
				int x1;
				String text;
					
				g.setFont(boldLabelFont);	//sets the font for the fontmetrics object as well
				g.setColor(pointerLabelColor);
				FontMetrics fm = getFontMetrics(boldLabelFont);
				x1 = x;
			
				for (int i=0; i<2; i++) {
					double value = (i==0) ? lowestValue : highestValue;
					// Replaced below by either the date text or the formatted number.
					text = String.valueOf(value);
					
					if (dateFormat!=null)
						text = dateFormat.format(Statics.fromJulianDate(value));
					else {
						// Unlike labelText, this path applies the global multiplier and ignores
						// range definitions.
						text = Statics.formatNumber(value*multiplier, sigDigits, true, true, true);
						if (prefix!=null)
							text = prefix+text;
						if (suffix!=null)
							text = text+suffix;
					}
					
					// The right label centres on the track end, x + width; for example margin 10
					// and width 200 put its centre at 210.
					if (i==1)
						x1 = width+x;
					
					labelWidth = fm.stringWidth(text);
					// Centres the text on x1, then clamps it so it stays between x 1 and the
					// component's right edge.
					x1 -= labelWidth/2;
					
					if (x1+labelWidth > boundsWidth) {
						x1 = boundsWidth-labelWidth-1;
					} else if (x1 < 1) {
						x1 = 1;
					}
								
					if (i==0 && leftHandle!=null)
						g.drawString(text,x1,y+25);
					if (i==1 && rightHandle!=null)
						g.drawString(text,x1,y+25);
				}//for over handles
			}//labels
		}//if disabled
	}//drawDisabledLabels

	
	/**Draws vertical axis markers on the slider*/
	private void drawAxisLabels(Graphics g, int x, int y, int width,int boundsWidth) {
		g.setFont(labelFont);	//sets the font for the fontmetrics object as well
		g.setColor(Color.black);
		//Draw "NA" label if appropriate
		FontMetrics fm = getFontMetrics(labelFont);
		
		
		// The NA tick sits at the track start, with its text centred there and held at x 1 or
		// more.
		if (naLabel!=null) {
			g.drawLine(x,y,x,y+3);
			int naX = x-fm.stringWidth(naLabel)/2;
			if (naX<1) naX=1;
			g.drawString(naLabel,naX,y+12);
		}
		
		//DrawLabels
		
		for (int i=0; i<labelValues.length; i++) {
			// Labels outside the scaled range get no tick and no text, but their subticks are
			// still considered below.
			if (labelPositions[i]!=-1) {
			
				String postText = labelTexts[i];
				
				int labelX = labelPositions[i]+x;
				g.drawLine(labelX,y,labelX,y+3);
				
				// Texts wrapped in [ ] get a tick but no axis text; labelText shows them, without
				// brackets, only as pointer labels. This check requires non-empty label texts.
				if (labelTexts[i].charAt(0)=='['
					&& labelTexts[i].charAt(labelTexts[i].length()-1)==']')
					continue;
						
				int labelWidth = fm.stringWidth(postText);
				int labelX2 = labelX-labelWidth/2;
				
				if (labelX2+labelWidth > boundsWidth) {
					labelX2 = boundsWidth-labelWidth-1;
				} else if (labelX2 < 1) {
					labelX2 = 1;
				}
				
				g.drawString(postText,labelX2,y+12);	
			}
			
			//Draw subticks
			if (subTickCount>0 && i<labelValues.length-1) {
				drawSubTicks(i,x,y,g);
			}
			
		}
		
	}//drawAxisLabels
	
	private void drawSubTicks(int label, int x, int y,Graphics g) {
		// Subticks split the gap evenly in value, not pixels. For example, labels 0 and 10 with
		// subTickCount 4 give step 2 and ticks at 2, 4, 6, 8.
		double leftSubTick = labelValues[label];
		double step = (labelValues[label+1]-leftSubTick)/(subTickCount+1);
		int subTick = 0;
		if (step>0) {
			for (int k=0; k<subTickCount; k++) {
				leftSubTick+=step;
				
				double tempB = inverseScale(leftSubTick, exponent);
				// Skips subticks outside the scaled range. valueToPixel already adds margin, so
				// the x argument is not needed here.
				if (tempB<scaledMin || tempB>scaledMax)
					continue;
				subTick=valueToPixel(leftSubTick);
					
				g.drawLine(subTick,y,subTick,y+1);
			}
		}
					
	}//drawSubTicks
				
	/**Draws or updates the arrows on the slider*/
	private void drawHandle(Graphics g, Polygon pol) {
		
		// Fills the arrow, adds lighter lines on its left edges and darker ones on its right for a
		// bevel, then outlines it.
		int[] x = pol.xpoints;
		int[] y = pol.ypoints;
	
		g.setColor(arrowColor);
		g.fillPolygon(pol);
		
		g.setColor(arrowColor.brighter());
		g.drawLine(x[1]+1,y[1],x[2]+1,y[2]);
		g.drawLine(x[1]+1,y[1],x[0],y[0]+1);
		g.drawLine(x[0],y[1]+1,x[3],y[2]-1);
		
		g.setColor(arrowColor.darker());
		g.drawLine(x[5]-1,y[5],x[4]-1,y[4]);
		g.drawLine(x[3],y[3]-1,x[4]-1,y[4]);

		
		g.setColor(lineColor);
		
		g.drawPolygon(pol);
	}//drawHandle
	
	/**
	 * Builds the text shown under a pointer. An override label whose position equals this pixel
	 * comes first; otherwise the value is clamped, reshaped by the first matching range
	 * definition, and shown as the NA label, a date or a formatted number.
	 */
	private String labelText(double value, int pixel) {
		
		double v2 = value;
		String text;
		
		if (useLabelTexts) {
			//search through LabelTexts to see if this is a special point
			for (int i=0; i<labelPositions.length; i++) {
				// labelPositions are relative to margin, so the absolute pixel is converted before
				// matching.
				if (labelPositions[i]!=pixel-margin)
					continue;
				
				//labelTexts overrides textLeft and TextRight
				if (labelTexts[i].charAt(0)=='['
					&& labelTexts[i].charAt(labelTexts[i].length()-1)==']') {
					return labelTexts[i].substring(1,labelTexts[i].length()-1);
				}
					
				return labelTexts[i];
			}
		}
		
		String myPrefix = prefix;
		String mySuffix = suffix;
		
		if (v2 < minimum)
			v2=minimum;
		else if (v2 > highestValue)
			v2 = highestValue;
		
		int size = rangeDefinitions.size();
		SliderRangeDefinition srd = null;
		
		for (int i=0; i<size; i++) {
			srd = (SliderRangeDefinition)rangeDefinitions.elementAt(i);
			if (v2 >= srd.lowerBound && v2 < srd.upperBound) {
				// A matching range replaces the global prefix and suffix outright, even with null.
				v2 = v2 * srd.multiplier;
				myPrefix = srd.prefix;
				mySuffix = srd.suffix;
				break;
			}
		}
		
		if (v2 < lowestValue && naLabel!=null)
			text = naLabel;
		else if (dateFormat!=null)
			text = dateFormat.format(Statics.fromJulianDate(v2));
		else {
			text = Statics.formatNumber(v2, sigDigits, true, true, true);
			if (myPrefix!=null)
				text = myPrefix+text;
			if (mySuffix!=null)
				text = text+mySuffix;
		}
		
		return text;
		
	}//labelText
	
	/**
	 * Centres the text on the pointer pixel and clamps it to [1, bounds.width - width], moving the
	 * connector offset by the same shift. For example, pixel 5 and width 30 give x -10, which
	 * becomes 1, and offset -7+11 = 4.
	 */
	private void placeLabel(String texts[], 
		int widths[],
		int xposes[],
		int pixels[],
		int i,
		double value,int pixel,FontMetrics fm) {
	
		texts[i] = labelText(value, pixel);
		widths[i] = fm.stringWidth(texts[i]);
		xposes[i] = pixel-widths[i]/2;
		
		
		if (xposes[i] + widths[i] >= bounds.width) {
			pixels[i] -= (xposes[i] - (bounds.width-widths[i]));
			xposes[i] = bounds.width-widths[i];
		} else if (xposes[i] < 1) {
			pixels[i] += (1-xposes[i]);
			xposes[i] = 1;
		}
		
	}//placeLabel
	
	//Move a handle to the position of a given value
	private void moveHandle(Polygon pol, Polygon triangle, int pointerPixel, double v, boolean left) {
		
		int newPixel;
		
		// Clamps to [minimum, highestValue] before converting, so programmatic values cannot place
		// a handle off the track.
		if (v < minimum)
			v = minimum;
		else if (v > highestValue)
			v = highestValue;
		
		newPixel = valueToPixel(v);
		
		if (left) {
			leftValue = v;
			leftPixel = newPixel;
		} else {
			rightValue = v;
			rightPixel = newPixel;
		}
		
		// Polygons are moved relative to pointerPixel, the handle's current pixel, which keeps
		// them in step with leftPixel and rightPixel.
		pol.translate(newPixel-pointerPixel,0);
		triangle.translate(newPixel-pointerPixel,0);
		
		if (rangeRect != null) {
			// Moving the left handle moves rangeRect's left edge and shrinks it; moving the right
			// handle only grows or shrinks its width.
			if (left) {
				rangeRect.width-=newPixel-pointerPixel;
				rangeRect.x=newPixel;
			} else 
				rangeRect.width+=newPixel-pointerPixel;
		}
		
		repaint();
		
	}//moveHandle
	
	//Move a handle dragged by the user
	private void dragHandle(Polygon pol, Polygon triangle, int oldPixel, int newPixel, boolean left) {
	
		double v;
		
		// Branch order matters. A handle that crosses the other stops on it and takes its value;
		// past either end of the track it takes that end's value; only otherwise is the pixel
		// converted to a value.
		if (oldPixel!=newPixel) {
			if (left && rightHandle!=null && newPixel > rightPixel) {
				newPixel=rightPixel;
				v = rightValue;
			} else if (!left && leftHandle!=null && newPixel < leftPixel) {
				newPixel=leftPixel;
				v = leftValue;
			} else if (newPixel < margin) {
				newPixel=margin;
				v = minimum;
			} else if (newPixel > margin+trackWidth) {
				newPixel=margin+trackWidth;
				v = highestValue;
			} else {
				v = pixelToValue(newPixel);
				
				// Looks for the nearest in-range label at or below v and the first above it,
				// defaulting to the slider ends, then snaps to the closer of the two.
				if (snapToTicks) {
					double leftTick=minimum;
					double rightTick=highestValue;
					
					for (int i=0; i<labelValues.length; i++) {
						double tempTick = labelValues[i];
						
						if (tempTick < minimum || tempTick > highestValue)
							continue;
						
						if (tempTick <= v)
							leftTick = labelValues[i];
						else if (tempTick >= v) {
							rightTick = labelValues[i];
							break;
						}
					}
					
					//Adjust for subticks
					if (leftTick!=rightTick) {	//if we can snap to a tick
						
						if (subTickCount>0) {
							double subTickSize = (rightTick-leftTick)/(subTickCount+1);
							int subTickAdj = (int)Math.floor((v-leftTick)/subTickSize);
					
							leftTick+=(subTickAdj*subTickSize);
							rightTick-=((subTickCount-subTickAdj)*subTickSize);
						}
						
						if (v - leftTick > rightTick - v) {
							v = rightTick;	
						} else {
							v = leftTick;
						}
						
						// The pixel is recomputed from the snapped value so the handle lands
						// exactly on the tick.
						newPixel = valueToPixel(v);
					}	//if left <> right
				}	//if snaptoticks
			}
			
			// Only the lower bound is enforced for the left handle and only the upper for the
			// right.
			if (left) {
				if (v < minimum)
					v = minimum;
	
				leftValue = v;
				leftPixel = newPixel;
			} else {
				if (v > highestValue)
					v = highestValue;
					
				rightValue = v;
				rightPixel = newPixel;
			}
			
			pol.translate(newPixel-oldPixel,0);
			triangle.translate(newPixel-oldPixel,0);
			
			if (rangeRect != null) {
				if (left) {
					rangeRect.width-=newPixel-oldPixel;
					rangeRect.x=newPixel;
				} else 
					rangeRect.width+=newPixel-oldPixel;
			}
			
			repaint();
			
		}
		else if (!left && newPixel >= valueToPixel(highestValue)) {
				rightPixel=valueToPixel(highestValue);
				rightValue=highestValue;
				repaint();
			} else if (left && newPixel <= valueToPixel(minimum)) {
				leftPixel=valueToPixel(minimum);
				leftValue=minimum;
				repaint();
			}
	}//dragHandle
	
	/**
	 * Multiplies by the matching range's multiplier, rounds through the sigDigits text from
	 * Statics.formatNumber parsed back to a double, then divides again so the rounding happens in
	 * displayed units. Date formats and values in the NA zone are not rounded.
	 */
	private double snapValue(double v) {
		//applies rounding in the units of the matching range definition
		double v2 = v;
		
			int size = rangeDefinitions.size();
					SliderRangeDefinition srd = new SliderRangeDefinition();
					boolean foundRange = false;
	
				
					for (int i=0; i<size; i++) {
						srd = (SliderRangeDefinition)rangeDefinitions.elementAt(i);
						if (v2 >= srd.lowerBound && v2 < srd.upperBound) {
							v2 = v2 * srd.multiplier;
							foundRange = true;
							break;
						}
					}

					if (v2 >= lowestValue || naLabel==null) {
						if (dateFormat==null) {

							v2 = (new Double(
								Statics.formatNumber(v2,sigDigits,true,'.',';')
								)).doubleValue();
							
						}
					}
					
				
					if (foundRange)
						v2 = v2 / srd.multiplier;
				
		return v2;
	}//snapValue
	
	/**
	 * Applies the same NA, clamping and rounding rules as getLeft and getRight. Listeners are
	 * called in the order they were added, on the calling thread; moving is true during press and
	 * drag and false on release and programmatic sets.
	 */
	private void fireChanged(boolean moving) {
		double lValue = leftValue,
			rValue = rightValue;
		
		//Do some rounding
		if (naLabel!=null && leftValue<lowestValue) {
			lValue = Double.NEGATIVE_INFINITY;
		} else if (lValue != NONE) {
			if (lValue < minimum)
				lValue = minimum;
			else if (lValue > highestValue)
				lValue = highestValue;
			lValue = snapValue(lValue);
		}
		
		if (naLabel!=null && rightValue<lowestValue) {
			rValue = Double.NEGATIVE_INFINITY;
		} else if (rValue != NONE) {
			if (rValue < minimum)
				rValue = minimum;
			else if (rValue > highestValue)
				rValue = highestValue;
			rValue = snapValue(rValue);
		}
		
		AdvSliderEvent e = new AdvSliderEvent(this, lValue, rValue, moving);
		
		for (int i=0; i<listeners.size(); i++)
			((AdvSliderListener)listeners.elementAt(i)).AdvSliderChanged(e);
		
	}//fireChanged event
	
	/**
	 * Power mapping that keeps the sign, so an odd-looking curve works for negative values. With
	 * exponent 2, scale(-3) is -9 and inverseScale(-9) is -3; an exponent of 1.0 passes values
	 * through.
	 */
	private static double scale(double b, double ex) {
		if (ex == 1.0)
			return b;
		else if (b>=0.0)
			return Math.pow(b,ex);
		else
			return -Math.pow(-b,ex);
	}//scale
	
	private static double inverseScale(double value, double ex) {
		if (ex == 1.0)
			return value;
		if (value >= 0.0)
			return Math.pow(value, 1.0/ex);
		else
			return -Math.pow(-value,1/ex);
	}
	
	/**
	 * Removes only the first definition that equals the argument.
	 */
	private void removeRange(SliderRangeDefinition srd) {
		int size = rangeDefinitions.size();
		for (int i=0; i<size; i++) {
			if (((SliderRangeDefinition)(rangeDefinitions.elementAt(i))).equals(srd)) {
				rangeDefinitions.removeElementAt(i);
				break;
			}
		}
	}//removeRange
	
	/**
	 * Order matters: trackWidth must be set before label positions, and label positions before
	 * handle pixels, because valueToPixel reads both in log mode.
	 */
	private void relayout() {
		bounds = this.getBounds();
		
		trackWidth = bounds.width-margin*2;	//width of the whole slider line
		computeLabelPositions();
			
		//reposition the handles for the new width
		
		if (leftHandle!=null) {
			// Handles are translated by the difference from their current pixel. A zero
			// scaledRange keeps valueToPixel from dividing by zero: the left handle shifts by
			// margin and the right goes to the track end.
			int trans = 0;
			if (!disabled)
				trans = (scaledRange==0) ? margin : valueToPixel(leftValue)-leftPixel;
			
			leftPixel+=trans;
			leftHandle.translate(trans,0);
			leftHandleTail.translate(trans,0);
		}
		
		if (rightHandle!=null) {
			int trans = 0;
			// When disabled the left handle stays put and the right handle is pinned to the track
			// end.
			if (!disabled)
				trans = (scaledRange==0) ? margin+trackWidth-rightPixel : valueToPixel(rightValue)-rightPixel;
			else
				trans=margin+trackWidth-rightPixel;
			
			rightPixel+=trans;
			rightHandle.translate(trans,0);
			rightHandleTail.translate(trans,0);
		}
		
		//area between the handles, used to drag both at once
		if (leftHandle!=null && rightHandle!=null) {
			
			// xpoints[0] is each handle's tip x, so the rectangle spans exactly between the
			// pointers.
			rangeRect = new Rectangle(leftHandle.xpoints[0],
				handleY,
				rightHandle.xpoints[0]-leftHandle.xpoints[0],
				handleHeight);
		}
		
		if (bufferImage!=null)
			bufferImage.flush();
			
		// A fresh buffer at the new size; MediaTracker waits for it before its Graphics is taken.
		// An interrupt only ends the wait early.
		bufferImage = createImage(bounds.width,bounds.height);
		tracker.addImage(bufferImage,0);
		
		try {
			tracker.waitForID(0);
		} catch (InterruptedException e) {
			//interrupted while waiting for the buffer image
		}
		
		tracker.removeImage(bufferImage);
		
		bufferGraphics = bufferImage.getGraphics();
		
		
	}//relayout
	
	private void computeLabelPositions() {
		//Adjust label positions for nonlinear scales
		if (!disabled) {
			// With logScale and an NA label, the real values get their share of the track, span
			// (highest-lowest)/scaledRange. For example, minimum -10, lowest 0, highest 100 and
			// trackWidth 440 give 400 pixels, starting at sliderBegin 40.
			int trans = logScale && naLabel!=null ? (int)( (highestValue-lowestValue)/scaledRange*trackWidth) : trackWidth;
			
			//Amount of pixels for each tick
			double tickDelta = labelValues.length < 2 ? 0 : trans/(labelValues.length-1);
			
			//If there's an "NA" label, calc where real slider should start
			//NOTE-ONLY works for logscale
			double sliderBegin = logScale && naLabel!=null ? ((lowestValue-scaledMin)/scaledRange*trackWidth) : 0.0;
			
			for (int i=0; i<labelValues.length; i++) {
				double temp = inverseScale(labelValues[i],exponent);
				if (temp < scaledMin || temp > scaledMax) {
					labelPositions[i]=-1;
				} else {
					// The linear case places labels by scaled value: with scaledMin 0, scaledMax
					// 100 and trackWidth 400, label 25 lands at 100. The log case spaces them
					// evenly from sliderBegin.
					labelPositions[i]=logScale ? (int)(sliderBegin+i*tickDelta)
						: (int)((temp-scaledMin)/(scaledRange)*trackWidth);
				}
				
					//if this is the last label value = to the highest value, has to be at the far right
				if (i==labelValues.length-1
					&& labelValues[i]==highestValue)
					labelPositions[i] = trackWidth;
			}//for over all labels
		}//if !disabled
	}//computeLabelPositions
	
	//returns the x position for a parameter value
	private int valueToPixel(double value) {
		//value is in min-max scale
		if (logScale) {
			// In log mode positions come from the labels. Without labels everything maps to the
			// track start, and with an NA label anything below the first label does too.
			if (labelValues==null)
				return margin;
			
			if (value < labelValues[0]
				&& naLabel!=null)
				return margin;
				
			// Finds the first label at or above the value and interpolates between it and the
			// previous one. For labels 1, 10, 100 at 0, 200, 400, value 55 gives ratio 0.5 and
			// pixel 300 + margin; values above the last label go to the last position.
			for (int i=0; i<labelValues.length; i++) {
				if (value <= labelValues[i]) {
					if (i > 0 && value > labelValues[i-1]) {
						//interpolate
						double ratio = (value-labelValues[i-1])/(labelValues[i]-labelValues[i-1]);
						return (int)(labelPositions[i-1]+ratio*(labelPositions[i]-labelPositions[i-1])+margin);
					}
					return labelPositions[i]+margin;
				}
			}
			
			return labelPositions[labelPositions.length-1]+margin;
		}
		
		// Linear case: the fraction of the scaled range, times trackWidth, plus margin, truncated
		// to an int.
		return (int)(((inverseScale(value,exponent)-scaledMin)/(scaledRange)*trackWidth)+margin);
	}//valueToPixel
	
	//returns the parameter value for a given absolute x position
	private double pixelToValue(int value) {
		//get value based on b & exponent
		if (logScale) {
			// Inverse of the log branch of valueToPixel. Pixels before the first label give its
			// value, or scaledMin in the NA zone (exponent is 1 here, so that equals minimum);
			// pixels past the last label give the last value.
			value -= margin;
			
			if (value < labelPositions[0]
				&& naLabel!=null)
				return scaledMin;
				
			for (int i=0; i<labelPositions.length; i++) {
				if (value <= labelPositions[i]) {
					if (value == labelPositions[i] || i == 0)
						return labelValues[i];
					
					//interpolate
					double ratio = (value-labelPositions[i-1])*1.0/(labelPositions[i]-labelPositions[i-1]);
					return labelValues[i-1]+ratio*(labelValues[i]-labelValues[i-1]);
				}
			}
			
			return labelValues[labelValues.length-1];
		}

		// Linear case: for margin 10 and trackWidth 400, x 210 gives fraction 0.5, so the result
		// is scale(scaledMin + 0.5 * scaledRange).
		double stVal = 1.0*(value-margin)/trackWidth;
		return 
			scale(stVal*scaledRange+scaledMin,
			exponent);
	}//pixelToValue

	
	//MOUSE MANIPULATION
	
	public void mouseDragged(MouseEvent e) {
		// Handles that sat on one pixel at press time go to the left handle first; dragging
		// rightward hands control to the right handle. Clearing the flag makes this choice only on
		// the first drag event.
		if (pressedAtJoin && leftPixel==rightPixel && e.getX() > pressX) {
			draggingLeft = false;
			draggingRight = true;
		}
		
		pressedAtJoin=false;
		handleMouse(e);
		fireChanged(true);
	}
	
	public void mousePressed(MouseEvent e) {
		// Only the first matching branch applies. A press on a handle, its label tail, or beyond
		// it toward its side picks that handle, and a one-handle slider always picks its handle. A
		// press inside rangeRect drags both and moves nothing until the first drag event.
		pressedAtJoin = leftPixel==rightPixel;
		pressX = e.getX();
		
		//determine which handle is closest
		if (leftHandle!=null && (leftHandle.contains(e.getPoint())
			|| leftHandleTail.contains(e.getPoint())
			|| e.getX() < leftPixel
			|| rightHandle==null)
		) {
			draggingLeft = true;
			draggingRight = false;
			handleMouse(e);
			fireChanged(true);
		}	
		else if (rightHandle!=null && (rightHandle.contains(e.getPoint())
			|| rightHandleTail.contains(e.getPoint())
			|| e.getX() > rightPixel
			|| leftHandle==null)
		) {
			draggingRight = true;
			draggingLeft = false;
			handleMouse(e);
			fireChanged(true);
		} else if (rangeRect != null
			&& rangeRect.contains(e.getPoint())
		) {
			draggingRight = true;
			draggingLeft = true;
			// Remembers the span in values, for useScale, and the press offset from the left tip,
			// so the pair keeps its grip point while dragged.
			rangeWidth=rightValue-leftValue;
			dragOffset=pressX-leftHandle.xpoints[0];
		}
		
	}//mousePressed
	
	int dragOffset;
	double rangeWidth;
	
	public void mouseReleased(MouseEvent e) {
		// Applies the final pointer position before clearing the drag flags, then reports with
		// moving false.
		handleMouse(e);
		
		draggingLeft=draggingRight=false;
		fireChanged(false);
	}//mouseReleased
	
	public void mouseMoved(MouseEvent e) {
	}//mouseMoved
	
	private void handleMouse(MouseEvent e) {
		int x = e.getX();
		int righthand = x;
		
		if (draggingLeft && draggingRight)
		{
			// In a range drag, x becomes the new left tip. The right end follows at the same value
			// span (useScale) or pixel span; if that passes the track end, the right is pinned
			// there and the left recomputed from it.
			x-=dragOffset;
			
			int diff = rightHandle.xpoints[0]-leftHandle.xpoints[0];
			
			//see if leftHandle.xpoints[0] is legal then set righthand accordingly
			if (x < margin)
				x=margin;
			if (useScale)
				righthand = valueToPixel(pixelToValue(x)+rangeWidth);
			else
				righthand = diff + x;
			
			if (righthand >= margin+trackWidth) {
				righthand = margin+trackWidth;
				
				x = useScale ? valueToPixel(highestValue - rangeWidth) : righthand-diff;
			}
			
			pressX = e.getX();
		}
		
		// The right handle moves before the left so that, when the pair shifts right, the left
		// handle's crossing check sees the already moved right handle.
		if (draggingRight)
			dragHandle(rightHandle, rightHandleTail, rightPixel, righthand, false);
		if (draggingLeft)
			dragHandle(leftHandle, leftHandleTail, leftPixel, x, true);
			
		// Restores the value span exactly after pixel rounding. When pinned at the right end the
		// left is derived from the right: rangeWidth 20 at highestValue 100 gives left 80;
		// otherwise the right follows the left.
		if (draggingLeft && draggingRight && useScale) {
			if (righthand==margin+trackWidth)
				leftValue = rightValue - rangeWidth;
			else
				rightValue = leftValue + rangeWidth;
		}
	}//handleMouse
	
	public void mouseEntered(MouseEvent e)
	{
		
	}//mouseEntered
	
	public void mouseExited(MouseEvent e)
	{
		
	}//mouseExited
	
	public void mouseClicked(MouseEvent e) {
	}//mouseClicked
	
}//AdvSlider
