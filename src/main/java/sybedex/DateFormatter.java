package sybedex;

import fenrevel.FastStringTokenizer;
import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;
import fenrevel.Statics;

import java.awt.Dimension;
import java.awt.Graphics;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter extends PlainTextFormatter{

  /** Node tag this formatter is associated with. **/

    protected String          tagName;
    Date value  = null;
    Date date = null;
    String format = null;
    String formattedValue = null;

    String result = null;

    /** Construct a default DateFormatter. */

    public DateFormatter() {
        super();
    }


    /** Constructor to specify default behaviour, still require dataKey or mousedata tag to be present to show up.
      */

    public DateFormatter(String dataKey,String noDataMsg) {
        super(dataKey,noDataMsg);
    }

    /**  Pass back the tag so we know the base name of the node we're associated with.
      *  Stash it away.
      */

    @Override
    public void setTagName(String tag) {
        tagName = tag;
    }

    @Override
    public void setData(String data){

 	try{
 		if (data == null)
 			super.setData(noDataMessage);
 		else{
 			double date = Double.valueOf(data).doubleValue();
 			setData(date);

 		}
        }
 	catch(Exception e){
     		super.setData(data);
 	}
    }

    public void setData(double data){

    	try{
    	   	value = Statics.fromJulianDate(data);
           	if(Statics.INSTRUMENT_LEVEL2)
           		System.out.println("Date Value ::"+data+"Format::"+format);
    	   	formattedValue =formatDate(value, format);
           	if(Statics.INSTRUMENT_LEVEL2) {
           	}
            	super.setData(formattedValue);
        }
    	catch(Exception e){
    		super.setData(value.toString());
    		System.out.println("Exception occures in convertdate");
    	}
    }

    /** Default method for setting content. Formats the node's value for the data key as a date.
      *
      * @param node data node where this tag resides
      * @param source implementation of HCDataInterface where this leaf data came from
      *
      */

    @Override
    public void setData(NodeInterface node,HCDataInterface source) {

       // Handles the no datakey case by reusing the last formatted value.
       if ((dataKey==null || dataKey.length() == 0) && layoutParts != null) {
            super.setData(formattedValue);
            return;
       }

      // Intercept real nodes and use them as this should always be the case
      if (dataKey != null && node != null) {
          double modDate = node.getValue(dataKey);
          if (modDate != Double.NEGATIVE_INFINITY) {
            setData(modDate);
          } else {
              super.setData(noDataMessage);
          }
      } else {
          super.setData(noDataMessage);
      }

    }
    @Override
    protected void parseOptions(String optionString) {

        if (optionString == null || optionString.length()==0) {
            return;
        }
        // The normal text formatter may handle some parameters
        super.parseOptions(optionString);
           FastStringTokenizer options = new FastStringTokenizer(optionString,";");
           String token;
           while (options.hasMoreTokens()) {
               token = options.nextToken();
               int tokenLength = token.length();
               if (token.startsWith("format:") && tokenLength > 7) {
                  format = token.substring(7);
               }
               if(Statics.INSTRUMENT_LEVEL2)
                   System.out.println("Date Format in parse ::"+format);
           } // end while there are options
   }

    @Override
    public Dimension prepare(Graphics g,HCDataInterface coloring,int maxWidth,NodeInterface data) {
       // Dont choke if someone set us up without a data key
       setData(data,coloring);
       return super.prepare(g,coloring,maxWidth);
   }
    private String   formatDate(Date date,String format)  throws ParseException{
    	SimpleDateFormat formatter = new SimpleDateFormat(format);
    	result = formatter.format(date);
    	 if(Statics.INSTRUMENT_LEVEL2)
    		System.out.println("Desired Format ::"+result);
    	return result;
        }


}
