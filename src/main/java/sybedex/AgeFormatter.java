package sybedex;

import fenrevel.FastStringTokenizer;
import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A PlainTextFormatter that presents a time duration for use with the
 * Hierarchical Clustering applet.
 * <p>The accepted input is a double representing a time duration in days (for
 * an abstractNode, it's age)
 * <p>The output is presented in a user defined singular & plural string for
 * years, days, hours, mins, sec.  For instance, you can present
 * age in "years", "days", "hrs" "mins" as appropriate with space separators.
 * <p>If you want your unit to occur as a prefix, define it as such with the
 * "<unit>isprefix:1" option.
 *<code>
 *
 *  Options:
 *
 *   year, years, yearisprefix, day, days, dayisprefix, hour, hours, hrisprefix,
 *   min, mins, minisprefix, sec, secs, secisprefix, brandnew
 *</code>
 */
public class AgeFormatter extends PlainTextFormatter {

   /** Constants representing useful conversions;  **/
   static final int SECONDS_PER_HOUR = 3600;
   static final int SECONDS_PER_DAY = 86400;
   static final int SECONDS_PER_YEAR = 86400 * 365;



   // Node tag this formatter is associated with.
   protected String          tagName;

   // Easy way to handle the year issue.
   String yearSingular = " year ";
   String yearPlural   = " years ";
   boolean yearIsPrefix = false;

   // Easy way to handle the day issue.
   String daySingular = " day ";
   String dayPlural   = " days ";
   boolean dayIsPrefix = false;

   // Easy way to handle the hour issue.
   String hourSingular = " hr ";
   String hourPlural   = " hrs ";
   boolean hourIsPrefix = false;

   // Easy way to handle the min issue.
   String minSingular = " min ";
   String minPlural   = " mins ";
   boolean minIsPrefix = false;

   // Easy way to handle the sec issue.
   String secSingular = " sec ";
   String secPlural   = " secs ";
   boolean secIsPrefix = false;

   // What to say for a new leaf.
   String brandNewText = "brand new";


    /** Construct a default AgeFormatter. */

    public AgeFormatter() {
        super();
    }


    /** Constructor to specify default behavior, still require dataKey or mousedata tag to be present to show up.
      */

    public AgeFormatter(String dataKey,String noDataMsg) {
        super(dataKey,noDataMsg);
    }

    /**  Pass back the tag so we know the base name of the node we're associated with.
      *  Stash it away.
      */

    @Override
    public void setTagName(String tag) {
        tagName = tag;
    }


    /** Set the data contained in this Formatter. Gets a double (in days) from the string
      * and formats it as an age.
      * @param data a string representing something that can be converted to a double
      */

    @Override
    public void setData(String data) {

        try{
            double theData = Double.valueOf(data).doubleValue();
            setData(theData);
        } catch (Exception e) {
            super.setData(noDataMessage);
        }

    }


    public void setData(double leafAgeDays) {

      // Convert to seconds, which is the most accurate unit we have here
      int leafAgeSeconds = (int)(leafAgeDays * 86400);
      int numberOfYears = leafAgeSeconds / SECONDS_PER_YEAR;
      int cutYears = leafAgeSeconds % SECONDS_PER_YEAR;

      int numberOfDays = cutYears / SECONDS_PER_DAY;
      int cutDays = cutYears % SECONDS_PER_DAY;

      int numberOfHours = cutDays / SECONDS_PER_HOUR;
      int cutHours = cutDays % SECONDS_PER_HOUR;

      int numberOfMins = cutHours / 60;
      int cutMins = cutHours % 60;

      int numberOfSecs = cutMins;

      // Build up the cake, make and pour, one piece at a time.
      String result = "";

      result += formatUnit(numberOfYears,yearIsPrefix,yearSingular,yearPlural);
      result += formatUnit(numberOfDays,dayIsPrefix,daySingular,dayPlural);
      result += formatUnit(numberOfHours,hourIsPrefix,hourSingular,hourPlural);
      result += formatUnit(numberOfMins,minIsPrefix,minSingular,minPlural);
      result += formatUnit(numberOfSecs,secIsPrefix,secSingular,secPlural);

      if (result.length() == 0) {
         result = brandNewText;
      }

      super.setData(result);
    }


    /** Default method for setting content. Formats the node's value for the data key as an age.
      *
      * @param node data node where this tag resides
      * @param source implementation of HCDataInterface where this leaf data came from
      *
      */

    @Override
    public void setData(NodeInterface node,HCDataInterface source) {

       // Handles the no datakey case.
       if ((dataKey==null || dataKey.length() == 0) && layoutParts != null) {
            return;
       }

      // Intercept real nodes and use them as this should always be the case
      if (dataKey != null && node != null) {
          double score = node.getValue(dataKey);
          if (score != Double.NEGATIVE_INFINITY) {
            setData(score);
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

                if (token.startsWith("year:") && tokenLength > 5) {
                    yearSingular = token.substring(5);
                } else if (token.startsWith("years:") && tokenLength > 6) {
                    yearPlural = token.substring(6);
                } else if (token.startsWith("yearisprefix:") && tokenLength > 13) {
                    yearIsPrefix = token.substring(13).equals("1");

                } else if (token.startsWith("day:") && tokenLength > 4) {
                    daySingular = token.substring(4);
                } else if (token.startsWith("days:") && tokenLength > 5) {
                    dayPlural = token.substring(5);
                } else if (token.startsWith("dayisprefix:") && tokenLength > 12) {
                    dayIsPrefix = token.substring(12).equals("1");

                } else if (token.startsWith("hour:") && tokenLength > 5) {
                    hourSingular = token.substring(5);
                } else if (token.startsWith("hours:") && tokenLength > 6) {
                    hourPlural = token.substring(6);
                } else if (token.startsWith("hrisprefix:") && tokenLength > 11) {
                    hourIsPrefix = token.substring(11).equals("1");

                } else if (token.startsWith("min:") && tokenLength > 4) {
                    minSingular = token.substring(4);
                } else if (token.startsWith("mins:") && tokenLength > 5) {
                    minPlural = token.substring(5);
                } else if (token.startsWith("minisprefix:") && tokenLength > 12) {
                    minIsPrefix = token.substring(12).equals("1");

                } else if (token.startsWith("sec:") && tokenLength > 4) {
                    secSingular = token.substring(4);
                } else if (token.startsWith("secs:") && tokenLength > 5) {
                    secPlural = token.substring(5);
                } else if (token.startsWith("secisprefix:") && tokenLength > 12) {
                    secIsPrefix = token.substring(12).equals("1");

                } else if (token.startsWith("brandnew:") && tokenLength > 8) {
                    brandNewText = token.substring(9);
                } else {
                    // Ignore it.
                }

            } // end while there are options

    }


    @Override
    public Dimension prepare(Graphics g,HCDataInterface coloring,int maxWidth,NodeInterface data) {
        // Dont choke if someone set us up without a data key
        setData(data,coloring);

        return super.prepare(g,coloring,maxWidth);
    }

    /**  Formats a particular unit.
      */

    private static String formatUnit(int howMany,boolean isPrefix,String singular,String plural) {

         String result = "";
         if (howMany != 0) {
            if (howMany > 1) {
                result = (isPrefix ? plural + howMany : howMany + plural);
            } else {
                result = (isPrefix ? singular + howMany : howMany + singular);
            }
         }
         return result;
    }

}
