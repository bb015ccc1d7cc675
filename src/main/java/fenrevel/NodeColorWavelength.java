package fenrevel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
The NodeColorWavelength class implements the NodeColorInterface with a color coding
that maps each node value, taken as a wavelength in nanometres, to the color of the
visible spectrum.

@see NodeColorInterface
*/

public class NodeColorWavelength implements NodeColorInterface {

/**
boundaries between RGB bands (used for color rendition)
*/
   static private float[] WAVELENGTH_BOUNDS = {
     380f, 420f, 440f, 490f, 510f, 580f, 645f, 700f, 780f, Float.MAX_VALUE
   };

/**
Background color used by groups of this color model.
*/
   private Color background=null;

/**
Color used by nodes with missing values.
*/
   private Color missingValueColor=null;
   
   public boolean supportsColorblind() {
      return false;
   }

   public void setColorblind(boolean value) {
   }
   
   public void setEnumerationValues(DataTypeInterface values) {
   }

/**
Initializes the color model.
@param colorRangeName     The name of color range to use (ignored)
@param value              For compatibility with other color models (ignored)
@param background         The background color to use
@param missingValueColor  The color used to indicate missing values
@param revContrast        For compatibility with other color models (ignored)
*/
   public void init(String colorRangeName, String value,Color background,
                    Color missingValueColor, boolean revContrast) throws Exception {
      this.background = background;
      this.missingValueColor = missingValueColor;
   }

/**
Obtains the number of points that should be read for the values (always -1 as value-dependent
separator shape is not supported)
@return The number of points to read, -1 if all of them
*/
   public int numPoints() {
      return -1;
   }

/**
Does nothing (implemented for compatiblity with other ColorRanges)
*/
   public void drawBar(Graphics g,Rectangle r,boolean collapsed,FastVector valueList,Color bgColor,boolean isEnum,
                       String sand)  {
   }

/**
Does nothing (implemented for compatiblity with other ColorRanges)
*/
   public void drawEnum(Graphics g,Rectangle r,boolean collapsed,FastVector valueList,Color bgColor,
                               int enPointX,boolean isEnum,String sand) {
   }
   
/**
Returns the background color used by this color range.
@return The background color.
*/
   public Color getBackground() {
      return background;
   }

   public void setDataRange(double[] minarr,double[] maxarr,double[] dcarr) {
   }

/**
Obtains the color of a group
@param defColor  The default color of the group, or null
@return the default color if given, else the background color
*/
   public Color getGroupColor(double v,double lastv,int gNodeNum,Color defColor,boolean blink) {
      return (defColor != null ? defColor : background);
   }

/**
Converts a value taken as a wavelength into a color.
@param groupValue The value of the group to which the node belongs (ignored).
@param value the wavelength to convert, in nanometres, or NodeInterface.NO_VALUE
@return A color object containing the corresponding color (the missing value color for NO_VALUE)
*/
   public Color getNodeColor(double groupValue,double value) {
      if (value == NodeInterface.NO_VALUE) {
         return missingValueColor;
      } else {
         return wavelengthToColor(value,1);
      }
   }

/**
Converts a wavelength in nanometres to an RGB color; values outside the visible
range give black, and the intensity falls off near the vision limits.
*/
static private Color wavelengthToColor( double wavelength, double intensityMax )
{
	double factor;
	double red, green, blue;
	double alpha=1.0;

	//
	// Determine wavelength band
	//
	int wavelengthBand;
	for( wavelengthBand=0;wavelengthBand<WAVELENGTH_BOUNDS.length;wavelengthBand++) {
	   if( wavelength <= WAVELENGTH_BOUNDS[ wavelengthBand ] ) {
	       break;
	   }
	}
	//
	// Set basic RGB color band
	//
	switch( wavelengthBand )
	{
		case  0:  red = green = blue = 0.0;  break;
		case  1:  red = ( 440.0-wavelength ) / ( 440.0-380.0 );  green = 0.0;  blue = 1.0;
                    alpha = 0.3f + 0.7f*(wavelength-380.0)/(420.0-380.0); break;
		case  2:  red = ( 440.0-wavelength ) / ( 440.0-380.0 );  green = 0.0;  blue = 1.0;  break;
		case  3:  red = 0.0;  green = ( wavelength-440.0 ) / ( 490.0-440.0 );  blue = 1.0;  break;
		case  4:  red = 0.0;  green = 1.0;  blue = ( 510.0-wavelength ) / ( 510.0-490.0 );  break;
		case  5:  red = ( wavelength-510.0 ) / ( 580.0-510.0 );  green = 1.0;  blue = 0.0;  break;
		case  6:  red = 1.0;  green = ( 645.0-wavelength ) / ( 645.0-580.0 );  blue = 0.0;  break;
		case  7:  red = 1.0;  green = 0.0;  blue = 0.0;  break;
		case  8:  red = 1.0;  green = 0.0;  blue = 0.0;  
                    alpha = 0.3f + 0.7f*(780.0-wavelength) / ( 780.0-700.0 );
                    break;
		default:  red = green = blue = 0.0;  break;
	}

	factor = intensityMax * alpha;

	return new Color( (float) (red * factor), (float) (green * factor), (float) (blue * factor));
}


}
