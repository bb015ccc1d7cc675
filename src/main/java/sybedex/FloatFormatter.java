package sybedex;

import fenrevel.FastHashtable;
import fenrevel.FastStringTokenizer;
import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;
import fenrevel.Statics;

import java.awt.Dimension;
import java.awt.Graphics;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * An implementation of a SybeDexFormatter that handles numeric string
 * data and prepends a prefix and appends a suffix to that data for use
 * with the Hierarchical Clustering applet. Abstracts the
 * formatting of a float into a string with n places BEYOND the decimal point.
 * The number is rounded off to fit the format if it is possible and is properly zero padded to absorb surplus precision
 *<code>
 *
 *  Parameters:
 *
 *   @param prefix the string to prepend to the front of the content.
 *   @param suffix the string to append  to the end of the content.
 * Plus optional formatter parameters
 *</code>
 */
public class FloatFormatter extends PlainTextFormatter {

    protected String              tagName;
    // Wanna prepend something to the data? use this guy.
    protected String              prefix = "";
    // Ditto for this guy but append to the end.
    protected String              suffix = "";
    //Format details
    protected int                 decimals = 2;
    protected String              roundingFormat = null;
    protected double              multiplier = 1.0d;
    protected boolean             sciNotation = false;
    protected char                thousandsSeparator = ';';
    protected char                decimalChar = '.';
    //defaults
    protected DecimalFormatSymbols symbols= new DecimalFormatSymbols(Locale.getDefault());
    /**
     * Separator defaults come from the default locale when the formatter is built.
     */
    protected char 		   decimalSeparator = symbols.getDecimalSeparator();
    protected char   		   groupingSeparator = symbols.getGroupingSeparator();

    protected boolean             positivePrefix= false;


     /** Construct a default FloatFormatter. This sets prefix and suffix to "". */

    public FloatFormatter(){
        super();
    }

    /** Constructor to specify default behaviour, still require dataKey or mousedata tag to be present to show up.
      */

    public FloatFormatter(String dataKey,String noDataMsg){
        super(dataKey,noDataMsg);
    }

    /**  Pass back the tag so we know the base name of the node we're associated with.
      *  Stash it away.
      */

    @Override
    public void setTagName(String tag){
        tagName = tag;
    }

    /** Set the data contained in this Formatter. Gets a double from the string and tacks on the prefix and suffix.
      * @param theData a string representing something that can be converted to a double
      */

    @Override
    public void setData(String theData){
        try{
            double data = Double.valueOf(theData).doubleValue();
            setData(data,prefix,suffix);
        }catch(Exception e){
            // A string that isn't a double shows the prefix, a space and noDataMessage, with no
            // suffix.
            super.setData(prefix + " " + noDataMessage);
        }
    }

    public void setData(double data,String prepend, String append){
        String content = null;
        String format = null;

    	if(roundingFormat == null)
    	      content = Statics.formatNumber(data * multiplier, decimals, !sciNotation,decimalSeparator,thousandsSeparator);
    	else{
    	      format = roundingFormat;
    	      content = Statics.formatNumber_r(data * multiplier,decimals,!sciNotation,decimalSeparator,thousandsSeparator,format);

    	}
        // The sign test uses the unscaled value, and zero gets no "+".
        if (positivePrefix && data > 0){
            content = "+" + content;
        }
        super.setData(prepend + content + append);
    }

    private String lookupText(FastHashtable data,String key,String defVal){

        String dataTag = null;

        if (tagName != null) {
            dataTag = tagName + key;
            dataTag = (String)data.get(dataTag);
            if (dataTag != null) {
                return dataTag;
            }
        }
        return defVal;
    }

    private String getStringData(NodeInterface source,String key,String defVal) {

        if (tagName != null) {
            Object obj = source.getData(tagName + key);
            if (obj != null) {
                return obj.toString();
            }
        }
        return defVal;
    }


    @Override
    public void setData(NodeInterface node,HCDataInterface source){

        // Handles the no datakey case.
        if ((dataKey==null || dataKey.length() == 0) && layoutParts != null) {

          // Let the super handle everything but the new prefix / suffix.
          return;
        }

        // Intercept real nodes and use them as this should always be the case
        if (dataKey != null && node != null) {
            double score = node.getValue(dataKey);
            // NEGATIVE_INFINITY from the node means it has no value for dataKey, so the no-data
            // message is shown instead.
            if (score != Double.NEGATIVE_INFINITY) {
            	// Per-node data under tagName + ".prefix" or ".suffix" overrides the configured
            	// prefix and suffix for this node only.
            	setData(score,getStringData(node,".prefix",prefix),getStringData(node,".suffix",suffix));
            } else {

               super.setData(prefix + " " + noDataMessage);
            }
        } else {
            super.setData(prefix + " " + noDataMessage);
        }


    }


    @Override
    protected void parseOptions(String optionString) {

           if (optionString == null || optionString.length()==0) {
               return;
           }

       // The normal text formatter may handle some parameters
       super.parseOptions(optionString);

           // Options are split on ';', so a prefix or suffix value cannot contain one.
           FastStringTokenizer options = new FastStringTokenizer(optionString,";");

           String token;

           while (options.hasMoreTokens()) {
               token = options.nextToken();
               int tokenLength = token.length();

               // The length checks skip empty values, so "prefix:" keeps the earlier prefix.
               if (token.startsWith("prefix:") && tokenLength > 7) {
                   prefix = token.substring(7);
               } else if (token.startsWith("suffix:") && tokenLength > 7) {
                   suffix = token.substring(7);
               } else if ((token.startsWith("sdigits:") && tokenLength > 8) || (token.startsWith("sigdigits:") && tokenLength > 10)) {
                   // 0 <= decimals <= 10, otherwise fall back to 2.
                   try {
                     int start, digitIndex;
                     if (token.startsWith("sdigits:")){
                       start = 8;
                     }else {
                         start = 10;
                     }
                     String temp = token.substring(start);
                     if(temp.startsWith("r")){
                          // An "r" value carries a three-character rounding format ahead of the
                          // digits, so "sdigits:rxx4" gives roundingFormat "rxx" and 4 decimals.
                          // roundingFormat is assigned only after the digits parse, so a bad count
                          // leaves any earlier format in place.
                          digitIndex = Integer.parseInt(token.substring(start + 3));
                          roundingFormat= token.substring(start,start + 3);
                     }else
                         digitIndex = Integer.parseInt(token.substring(start));
                     // Counts outside 0..10 fall back to 2, so "sdigits:12" gives 2 decimals, not
                     // 12.
                     digitIndex = digitIndex >= 0 && digitIndex <= 10 ? digitIndex : 2;
                     decimals = digitIndex;
                   }catch (Exception e) {
                          // A count that won't parse, including an "r" value shorter than three
                          // characters, also yields 2 decimals.
                          decimals = 2;
                   }
               } else if (token.startsWith("multiply:") && tokenLength > 9) {
                   try {
                      multiplier = new Double(token.substring(9)).doubleValue();
                   } catch (Exception e) {
                           multiplier = 1.0d;
                   }
               } else if (token.startsWith("scale:") && tokenLength > 6) {
                   // "scale:" sets the same multiplier as "multiply:", and a bad number resets it
                   // to 1.0.
                   try {
                      multiplier = new Double(token.substring(6)).doubleValue();
                   } catch (Exception e) {
                           multiplier = 1.0d;
                   }
               } else if (token.startsWith("scinote:") && tokenLength > 8) {
                   try {
                        // Any character other than '1' turns scientific notation off.
                        sciNotation = token.charAt(8) == '1';
                   } catch (Exception e) {
                        sciNotation = false;
                   }
               } else if ((token.startsWith("usecomma:") && tokenLength >= 9)) {
                   try {
                        thousandsSeparator= token.charAt(9);
                   } catch (Exception e) {
                        thousandsSeparator= groupingSeparator;
                   }
               }else if ((token.startsWith("decimal:") && tokenLength > 8)) {
                   try {
                        // decimalSeparator is the value passed to the number formatter.
                        decimalSeparator = decimalChar = token.charAt(8);
                   } catch (Exception e) {
                        decimalChar = '.';
                   }
               } else if ((token.startsWith("positiveprefix:") && tokenLength > 15)) {
                   try {
                        // This only ever switches the sign on, so a later "positiveprefix:0" does
                        // not clear it.
                        if (token.charAt(15) == '1') {
                            positivePrefix = true;
                        }
                   } catch (Exception e) {
                        positivePrefix = false;
                   }
               }
           } // end while there are options
   }

    @Override
    public Dimension prepare(Graphics g,HCDataInterface coloring,int maxWidth,NodeInterface data) {
       // Dont choke if someone set us up without a data key
       setData(data,coloring);
       // Data is refreshed from the node before measuring, so the size reflects the current value.
       return super.prepare(g,coloring,maxWidth);
   }


}
