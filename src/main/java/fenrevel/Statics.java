/*
 * Static helpers for a data-display applet, plus the shared table of setting keys. Text templates
 * are expanded by fillData, which finds each balanced {...} tag, expands nested tags first, and
 * hands the tag body to resolveDataTag. resolveDataTag looks the name up on the node and formats
 * the result through formatNumber or formatNumber_r, both of which can first call
 * removeSciNotation. resolveActionTarget expands braced menu actions by handing dotted calls to
 * FieldApplet. The rest covers rounding, Julian day conversion and string splitting, and holds the
 * settings keys, whose aliases share one Integer object and therefore one key.
 */
package fenrevel;

import java.awt.Font;
import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Every member is static and the methods keep no state between calls; the only mutable fields are
 * the instrumentation flags and three unassigned strings.
 */
public class Statics
{
   /**
    * Public and non-final, so any code can switch these flags at run time and the change is seen
    * JVM-wide.
    */
   public static boolean INSTRUMENT=false;
   public static boolean INSTRUMENT_LEVEL2=false;
   public static boolean INSTRUMENT_LEVEL3=false;

	static final String centerKey="center";
	static final String titleKey="TITLE";
	static final String descKey="DESC";
	static final String nodeColorRangeKey="NodeColorRangeEx";
	static final String packagePrefix="fenrevel.";
   static final int modeZero=0;
   static final int modeOne=1;

   static final int levelZero=0;
   static final int levelOne=1;
   static final int levelTwo=2;
   static final String bgImageKey="applet.bg.image";
	/**
	 * resolveDataTag treats a node value equal to this as "not shown" and returns "n/a" or the
	 * caller's null text, unlike POSITIVE_INFINITY, which marks a missing item.
	 */
	static final double m_infinity=Double.NEGATIVE_INFINITY;
	static String valuePrepend;
	static String defaultLocale;
	static String defaultStyle;
	static final String altSeparatorSentinel="`$^@";

   /**
    * Reads the digits after the point in Double.toString's text: 2.5 gives "2.5" and returns 1,
    * while 5.0 gives "5.0" and returns 0 because that text ends in '0'.
    */
   public static int getNumberOfDecimalPlaces(double d)
   {
      String dStr = Double.toString(d);
      int point = dStr.indexOf(".");
      if(point == -1) {return 0;}
      else
      {
         String decimal = dStr.substring(point+1);
         if(decimal.charAt(decimal.length()-1) == '0')
            return 0;
         else
            return decimal.length();
      }
   }

   /**
    * Scales by 10^dp, floors, then scales back, so 3.14159 with dp 2 gives 314.159, then 314, then
    * 3.14, and -3.141 gives -315, then -3.15, toward negative infinity.
    */
   public static double truncateWithFloor(double infield, int dp)
	{
		double accuracy = Math.pow(10,dp);
		double intermed = infield*accuracy;
		double retval = Math.floor(intermed);
		retval = retval/accuracy;
		return retval;
	}

   /**
    * Mirror of truncateWithFloor using ceil: 3.14159 with dp 2 becomes 315, then 3.15, and -3.149
    * becomes -314, then -3.14.
    */
   public static double truncateWithCeil(double infield, int dp)
	{
		double accuracy = Math.pow(10,dp);
		double intermed = infield*accuracy;
		double retval = Math.ceil(intermed);
		retval = retval/accuracy;
		return retval;
	}

   /**
    * The argument is milliseconds since the epoch, wrapped in a Date so the same field extraction
    * applies.
    */
   public static double toJulianDate(long time)
   {
      return toJulianDate(new Date(time));
   }

   /**
    * Date's field accessors work in the JVM default time zone, so the result depends on that zone
    * as well as the instant.
    */
   public static double toJulianDate(Date date)
   {
      int m = date.getMonth()+1;
      double d = date.getDate();
      int y = date.getYear() + 1900;
      int hr = date.getHours();
      int min = date.getMinutes();
      int sec = date.getSeconds();
      // The time of day becomes a fraction of a day; for example, 12:30:00 gives (12 + 0.5 + 0) /
      // 24 = 0.520833.
      double day_fraction = (hr%24 + (min%60)/60.0 + (sec%60)/3600.0)/24.0;

      // January and February are counted as months 13 and 14 of the prior year, so the month term
      // below and the leap-day terms need no special case for the end of February.
      if(m < 3)
      {
        m+=12;
        y-=1;
      }
      // The constant here must stay equal to the one subtracted in fromJulianDate, or the two
      // conversions stop being inverses.
      double jd = d + day_fraction + (int) (((153 * m) - 457)/5.0) + 365*y + Math.floor(y/4.0) - Math.floor(y/100.0) + Math.floor(y/400.0) + 1721118.5;
      return jd;
   }

   /**
    * Reverses toJulianDate: it removes the same offset, rebuilds year, month and day, and splits
    * the fraction into hours, minutes and seconds.
    */
   public static Date fromJulianDate(double jd)
   {
      int Z = (int)(jd - 1721118.5);
      double F = jd - 1721118.5 - Z;
      double nd = Z - .25;
      int nc = (int)(nd/36524.25);
      int nb = Z + nc - (nc/4);
      int na = (int)((nb - .25)/365.25);
      int day_of_year = nb - (int)(365.25*na);
      int nm2 = (5*day_of_year + 456)/153;
      double day = day_of_year - (int)(((nm2*153) - 457)/5) + F;

      int year;
      int month;

      // nm2 counts months from March, so values 13 and 14 are January and February of the next
      // year.
      if(nm2 > 12)
      {
         year = na + 1;
         month = nm2 - 12;
      }
      else
      {
         year = na;
         month = nm2;
      }

      // Each unit is truncated, not rounded, so a fraction that falls a hair short of a whole
      // second after floating-point error loses that second.
      double dayFraction = day%1;
      double hhD = dayFraction*24.0;
      double hhFraction = hhD%1;

      double mmD = hhFraction*60;
      double mmFraction = mmD%1;
      double ssD = mmFraction*60;

      int hh = (int) hhD;
      int mm = (int) mmD;
      int ss = (int) ssD;

      // Date's field constructor takes year minus 1900 and a zero-based month, matching the
      // offsets that toJulianDate added.
      return new Date(year - 1900,month - 1, (int) day,hh,mm,ss);
   }

   /**
    * Replaces every non-overlapping occurrence of target, scanning left to right; "a-b-c" with "-"
    * and "+" appends "a+", then "b+", then the tail "c", giving "a+b+c".
    */
   public static String findReplace(String text,String target,String replacement)
	{
		int startpos = 0;
		int destOffset = target.length();
		int searchPos = text.indexOf(target);

		// With no match, the same String instance is returned and no buffer is built.
		if(searchPos == -1)
			return text;

		StringBuffer sb = new StringBuffer();

		while(searchPos != -1)
		{
			if (searchPos != startpos)
				sb.append(text.substring(startpos,searchPos));

			if(destOffset > 0)
				sb.append(replacement);

			// Resuming after the whole match keeps overlapping hits from being replaced twice: in
			// "aaa" with target "aa", only the first pair matches.
			startpos = searchPos + destOffset;
			searchPos = text.indexOf(target,startpos);
		}

		if(startpos < text.length())
			sb.append(text.substring(startpos));

		return sb.toString();
	}

	/**
	 * Turns the escape codes \ct;, \pp; and \cma; into ^, | and a comma, and &quot; into a double
	 * quote; null or empty input is returned as is.
	 */
	public static String doCharSubstitution(String instr)
	{
		String targets[] = {"\\ct;","\\pp;","\\cma;","&quot;"};
  		String replacements[] = {"^","|",",","\""};
  		if (instr == null || instr.length() == 0) return instr;
  		StringBuffer accum = new StringBuffer();

  		// One pass per target, each working on the text left by the earlier passes, so "a\cma;b"
  		// becomes "a,b" in the third pass.
  		for(int r=0;r<replacements.length;r++)
  		{
  			int startpos=0, searchpos=0;
  			while ((searchpos = instr.indexOf(targets[r],startpos)) > -1)
  			{
  				accum.append(instr.substring(startpos,searchpos));
  				accum.append(replacements[r]);
  				startpos = searchpos + targets[r].length();
  			}
  			// accum is non-empty only when this pass found a match, so passes with no hit leave
  			// instr untouched.
  			if (accum.length() > 0)
  			{
  				accum.append(instr.substring(startpos));
  				instr = accum.toString();
  				accum = new StringBuffer();
  			}
  		}
  		return instr;
	}

   /**
    * Keeps only digits and the characters . - E +, so "$1,234.50" becomes "1234.50"; s must be
    * non-empty, or charAt(0) throws.
    */
   public static String stripNonNumeric(String s)
   {
      // Shortcut: if the string starts and ends with a digit and has no comma, the interior is not
      // scanned and s is returned unchanged.
      if(Character.isDigit(s.charAt(0)) && Character.isDigit(s.charAt(s.length()-1)) &&s.indexOf(',') == -1)	return s;

      StringBuffer sb = new StringBuffer();
      int slen = s.length();
      for(int i=0;i<slen;i++)
      {
         char c = s.charAt(i);
         if(Character.isDigit(c) || c=='.' || c=='-' || c=='E' || c=='+') sb.append(c);
      }
      return sb.toString();
   }

   /**
    * Reads up to two leading <b> or <i> tags, case-insensitive, from the text and returns the font
    * key with a style suffix along with the remaining text.
    */
   public static String[] pullFont(String baseFont,String staticName)
	{
		int bcount = 0;

		// Only the first check is guarded by the length test; a tag is stripped only when it is b
		// or i, so an unknown tag such as <u> stays in the text and yields a ".normal" key.
		if (staticName != null && staticName.length() > 3)
		{
			if ((staticName.charAt(0) == '<') &&
				(staticName.charAt(2) == '>'))
				{
					if ((staticName.charAt(1) == 'b') ||	((staticName.charAt(1) == 'B')))
						bcount |= Font.BOLD;
					else if ((staticName.charAt(1) == 'i') ||	((staticName.charAt(1) == 'I')))
						bcount |= Font.ITALIC;
					if (bcount > 0)
						staticName = staticName.substring(3);
				}
			// Second pass for a combined tag: "<b><i>Title" sets BOLD, strips the tag to
			// "<i>Title", then adds ITALIC, giving bcount 3 and "Title".
			if ((staticName.charAt(0) == '<') &&
				(staticName.charAt(2) == '>'))
			{
				if ((staticName.charAt(1) == 'b') ||	((staticName.charAt(1) == 'B')))
					bcount |= Font.BOLD;
				else if ((staticName.charAt(1) == 'i') ||	((staticName.charAt(1) == 'I')))
					bcount |= Font.ITALIC;
				if (bcount > 0)
					staticName = staticName.substring(3);
			}
		}

			// Font.BOLD is 1 and Font.ITALIC is 2, so the OR of the flags selects these cases;
			// "<b><b>x" leaves bcount at 1 and gives ".bold".
			switch(bcount)
			{
				case 0:
					baseFont += ".normal";
					break;
				case 1:
					baseFont += ".bold";
					break;
				case 2:
					baseFont += ".italic";
					break;
				case 3:
					baseFont += ".bolditalic";
					break;
			}
			String foo[] = {baseFont,staticName};
			return foo;
	}

	/**
	 * Same as the four-argument form with no null text, so a missing item expands to "".
	 */
	public static String fillData(String instr,HCDataInterface mi,NodeInterface mn)
	{
      return fillData(instr,mi,mn,null);
	}

   /**
    * Expands each top-level {...} tag in instr into resolveDataTag's result; "Sales: {int(rev)}
    * units" becomes "Sales: " + the formatted rev + " units".
    */
   public static String fillData(String instr,HCDataInterface mi,NodeInterface mn,String nullvalue)
	{
		if(instr==null) return instr;
		int nests=0;
		int r = -1;
		int len = instr.length();

		StringBuffer so = new StringBuffer();
		while(true)
		{
			// r holds the index of the last closing brace, so this step moves past it; on the
			// first pass it goes from -1 to 0.
			r++;
			int lt = instr.indexOf('{', r);
			int nestcount = 1;
			if (lt == -1) break;
			so.append(instr.substring(r, lt));
			int gt = lt;
			// Counts nesting until the brace that closes lt; nests records whether any inner tag
			// was seen, which decides the recursive expansion below.
			while ((nestcount > 0) && ((++gt) != len))
			{
				if (instr.charAt(gt) == '{')
				{
					nestcount++;
					nests++;
				}

				else if (instr.charAt(gt) == '}') {
					nestcount--;
				}
			}

			r = (gt < len) ? gt : -1;
			if (r == -1) break;
			String datum = instr.substring(lt + 1, r);

			// An inner tag is expanded first, so "{sigdigits(x,{prec})}" resolves {prec} and then
			// resolves the rebuilt "sigdigits(x,...)".
			if(nests>0)	datum = fillData(datum,mi,mn,nullvalue);
			String moop =resolveDataTag(datum,mi,mn,nullvalue);

			so.append(moop);
			nests=0;
		}
		// r is 0 only when the first search found no '{' at all, so text without tags is returned
		// as the same instance.
		if(r==0)	return instr;
		// Appends the text after the last closing brace; r was advanced past that brace at the top
		// of the loop.
		if(r!=-1)	so.append(instr.substring(r));
		return so.toString();
	}

	/**
	 * Resolves a tag body, either a plain name or "func(name,args)", against node mn: object data
	 * are looked up first, and numeric values through mi's index when the object is null.
	 */
	protected static String resolveDataTag(String datum,HCDataInterface mi,NodeInterface mn,String nullvalue)
	{
		int leftParenPos = datum.indexOf("(");
      String funcName = "";
      String[] args = new String[]{datum};
      try
      {
         // A name with '(' at position 0 is not parsed as a call, so the whole body is looked up
         // as a plain name.
         if(leftParenPos > 0)
         {
            int periodPos = datum.indexOf(".");
            if(periodPos > 0 && periodPos < leftParenPos)
            {
               return "{" + datum + "}"; //not supposed to reduce, return braced string
            }
            int rightParenPos = datum.indexOf(")",leftParenPos);
            funcName = datum.substring(0,leftParenPos);
            // Arguments are split on commas without trimming, so args[0] is trimmed for the object
            // lookup and sigdigits trims the precision text itself.
            args = parseStrings(datum.substring(leftParenPos+1,rightParenPos),",",true,false);
         }
         double value = Double.POSITIVE_INFINITY;
         // value stays POSITIVE_INFINITY unless a number is found, and that is the signal later
         // for returning the null text.
         Object rval = mn.getData(args[0].trim());
         if(rval != null)
         {
           if(rval instanceof Double)
           {
              value = ((Double)rval).doubleValue();
           }
           else if(rval.toString() != null) //getData returned a non-number object
           {
              // For sigdigits and sdigits, a text value is parsed as a double; text that does not
              // parse leaves value unset, so the tag yields the null text.
              if((rval.toString() != null) && (funcName.equals("sigdigits") || funcName.equals("sdigits")))
              {
                 try
                 {
                    value = new Double(rval.toString()).doubleValue();
                 }
                 catch(NumberFormatException t)
                 {
                 }
              }
              else if(rval.toString() != null) //getData returned a non-number object
              {
                 String sval = rval.toString();
                 StringBuffer sb = new StringBuffer(sval);
                 if(funcName.equals("escape"))
                 {
                     // The second argument must be a backslash plus one character, which gets a
                     // backslash inserted before each of its occurrences: with \" the value He
                     // said "hi" becomes He said \"hi\".
                     if((args.length==2) && (args[1].length() == 2) && (args[1].charAt(0) == '\\'))
                     {
                        char esc = args[1].charAt(1);
                        for(int i=0; i<sb.length(); i++)
                        {
                           if(sb.charAt(i)==esc)
                           {
                              sb.insert(i,"\\");
                              // Skips the character just moved right by the insert so that it is
                              // not escaped again.
                              i++;
                           }
                        }
                        return sb.toString();
                     }
                     else
                     {
                        System.err.println("ERROR: menu action built-in, escape(), not called with valid arguments. Use: escape(attrname,\\\") or escape(attrname,\\')");
                        // The exception goes to the outer catch, so a bad escape() call prints two
                        // error lines and expands to "".
                        throw new Exception();
                     }
                 }
                 else if(funcName.equals("date"))
                 {
                     // The stored text must be in month/day/year form; it is reformatted with the
                     // SimpleDateFormat pattern given as the second argument, and a parse failure
                     // lands in the outer catch.
                     java.text.DateFormat parser = new SimpleDateFormat("MM/dd/yyyy");
                     java.text.DateFormat outformat = new SimpleDateFormat(args[1].trim());
                     return outformat.format(parser.parse(sval));
                 }
                 // Any other function applied to a text value returns the text unchanged.
                 return sb.toString();
              }
           }
        }
        else //object was null, check for values
        {
           // Numeric values are indexed by the untrimmed name, unlike the object lookup above.
           int loc = mi.getValueIndex(args[0]);
           if(loc != -1)
           {
              value = mn.getValue(loc);
           }
        }

        // A value equal to m_infinity skips all formatting and falls through to "n/a" or the
        // caller's null text.
        if(value != m_infinity)
        {
           if(value == Double.POSITIVE_INFINITY)//the info item was null or not found, return null sentinel
           {
              if(nullvalue==null)
                 return "";
              else
                 return nullvalue;
           }
           else //found the info item
           {
              // Rounds half up to a whole number first, because the zero-decimal path of
              // formatNumber only cuts off digits.
              if(funcName.equals("int"))
              {
                 return formatNumber((int)Math.round(value),0,true,true,true);
              }
              else if(funcName.equals("sigdigits") || funcName.equals("sdigits"))
              {
                 int decpl = 2;
                 // A second argument starting with 'r' selects exact BigDecimal rounding; any
                 // other value must be an integer decimal count, or the outer catch returns "".
                 if(!(args[1].startsWith("r")))
                    return formatNumber(value,Integer.parseInt(args[1].trim()),true,true,true);
                 else
                 {
                    // "rhu2" splits into the rounding code "rhu" and precision 2; a precision that
                    // does not parse falls back to two truncated decimals.
                    try
                    {
                       //3-letter width of rounding type. 4th character is start of prec.
                       return formatNumber_r(value, Integer.parseInt(args[1].substring(3).trim()),true,true,true,
                                             args[1].substring(0,3).trim());
                    }
                    catch(Exception e)
                    {
                       return formatNumber(value,2,true,true,true);
                    }
                 }
              }
              else
              {
                 // Plain tags and unknown function names give two truncated decimals with
                 // grouping.
                 return formatNumber(value,2,true,true,true);
              }
           }
         }
      }
      catch(Exception e)
      {
         System.err.println("ERROR: can't parse string: '" + datum + "'");
         return "";
      }
      return (nullvalue==null ? "n/a" : nullvalue);
   }

   //supported decimal roundings : rhu (round half up), rhd (rounding half down), rhe (rounding half even), rup(round up), rdn(round down)
   //                          rcl(round to ceiling), rfl(round to floor)
   public static String formatNumber_r(double value,int decimals,boolean ignoreSci,boolean hasComma,
                               boolean groupNumbers,String roundBy)
   {
       // hasComma picks the locale's decimal and grouping characters; otherwise '.' and ',' are
       // forced.
       DecimalFormatSymbols dfs = new DecimalFormatSymbols(java.util.Locale.getDefault());
       char decimal = dfs.getDecimalSeparator();
       char grouper = dfs.getGroupingSeparator();
       // ';' is the no-grouping marker checked by the formatter, so it must not be a real
       // separator; with groupNumbers false it stays ';' whatever hasComma is.
       if(!groupNumbers) grouper = ';';
       if(!hasComma)
       {
          decimal = '.';
          if(groupNumbers) grouper = ',';
       }
       return formatNumber_r(value, decimals, ignoreSci, decimal, grouper,roundBy);
   }



/**
 * This method codes number to string with various rounding constants. It is called when
 * the second argument of 'sigdigits' starts with a three letter rounding code followed by the precision.
 * Use this method when precise rounding is required. All constants are 3 letter codes.
 * rhu: round half up, rhd: round half down, rhe: round half even
 * rup: round up, rdn: round down, rcl: round ceiling, rfl: round floor
 * @param dvalue the double to process
 * @param decimals the width of decimal place to report. Other digits truncated or rounded
 * @param ignoreSci using sci notation, currently only 1.234E-8 style notation supported.
 * @param decimal decimal point char to use
 * @param grouper comma char or special char for null group passed by calling method.
 * @param roundBy must be three character rounding mode constant code.
 */

  public static String formatNumber_r(double dvalue, int decimals, boolean ignoreSci,
                                      char decimal, char grouper,String roundBy)
   {
	// removeSciNotation runs first so that the digit counts below refer to plain notation when
	// ignoreSci is true.
	String val = Double.toString(dvalue);
	if(ignoreSci) val = removeSciNotation(val);
	int instrlen = val.length();
	int decIdx = val.indexOf(".");
	int expIdx = val.indexOf('E');
	// Cuts the length at the exponent so that decReal counts only mantissa digits after the point.
	if (expIdx != -1) instrlen -= (instrlen - expIdx);
	int decReal = instrlen - decIdx - 1;
	String inval="";
	// Too few digits are padded with zeros: 1234.5 at 2 decimals becomes "1234.50".
	if (decReal < decimals)
	{
		StringBuffer sbu = new StringBuffer(val);
		for (int i=0; i<(decimals-decReal); i++)
			sbu.append('0');
		inval=sbu.toString();
	}
	else if (decReal > decimals)
	{
      // The value is rebuilt from its own string, so rounding applies to the printed decimal
      // digits: 0.125 at 2 decimals gives 0.13 with rhu, 0.12 with rhd, and 0.12 with rhe.
      BigDecimal bigd = new BigDecimal(String.valueOf(dvalue));
      if ("rhu".equals(roundBy))
      {
         bigd = bigd.setScale(decimals, BigDecimal.ROUND_HALF_UP);
      } else if ("rhd".equals(roundBy))
      {
         bigd = bigd.setScale(decimals, BigDecimal.ROUND_HALF_DOWN);
      } else if ("rhe".equals(roundBy))
      {
         bigd = bigd.setScale(decimals, BigDecimal.ROUND_HALF_EVEN);
      } else if ("rup".equals(roundBy))
      {
         bigd = bigd.setScale(decimals, BigDecimal.ROUND_UP);
      } else if ("rdn".equals(roundBy))
      {
         bigd = bigd.setScale(decimals, BigDecimal.ROUND_DOWN);
      } else if ("rcl".equals(roundBy))
      {
         bigd = bigd.setScale(decimals, BigDecimal.ROUND_CEILING);
      } else if ("rfl".equals(roundBy))
      {
         bigd = bigd.setScale(decimals, BigDecimal.ROUND_FLOOR);
      } // unknown codes leave the value unrounded

      // toPlainString avoids exponent form in the rounded result.
      inval = bigd.toPlainString();
      // The point can move because rounding can add an integer digit (999.996 with rhu at 2 gives
      // 1000.00), and with 0 decimals there is no point, so the end of the string stands in for
      // it.
      decIdx = inval.indexOf(".");
      if (decIdx == -1) decIdx = inval.length();
	}
	else
		inval = val;

		// The point is swapped for the locale's decimal character only after all digit counting,
		// because the searches above look for '.'.
		if(decimal!='.')
		{
			 inval=inval.replace('.',decimal);
		}

		if(expIdx != -1) inval += val.substring(expIdx);

		int decEnd = decIdx;


		// Groups are inserted right to left from the point, so each insert shifts only text that
		// has already been handled: 1234567.89 becomes "1234,567.89" and then "1,234,567.89".
		if(grouper != ';')
		{
			decEnd -= 3;
			// Stopping before a leading '-' keeps -123.4 from becoming "-,123.4", while -1234.5
			// still becomes "-1,234.5".
			while((decEnd > 0) && (inval.charAt(decEnd -1) != '-'))
			{
				inval = inval.substring(0,decEnd) + grouper + inval.substring(decEnd);
				decEnd -= 3;
			}
		}
		return inval;
	}

	/**
	 * Fixed '.' and ',' separators, no exponent form and truncation, whatever the default locale.
	 */
	public static String formatNumber(double value,int decimals)
	{
	   return formatNumber(value,decimals,true,'.',',');
	}

  /**
   * Same separator choice as formatNumber_r, but the number is truncated, not rounded.
   */
  public static String formatNumber(double value,int decimals,boolean ignoreSci,boolean hasComma,
                               boolean groupNumbers)
   {
       DecimalFormatSymbols dfs = new DecimalFormatSymbols(java.util.Locale.getDefault());
       char decimal = dfs.getDecimalSeparator();
       char grouper = dfs.getGroupingSeparator();
       if(!groupNumbers) grouper = ';';
       if(!hasComma)
       {
          decimal = '.';
          if(groupNumbers) grouper = ',';
       }
       return formatNumber(value, decimals, ignoreSci, decimal, grouper);
   }

  	public static String formatNumber(double dvalue, int decimals, boolean ignoreSci,char decimal, char grouper)
  	{
		String val = Double.toString(dvalue);
		if(ignoreSci) val = removeSciNotation(val);
		int instrlen = val.length();
		int decIdx = val.indexOf(".");
		int expIdx = val.indexOf('E');
		if (expIdx != -1) instrlen -= (instrlen - expIdx);
		int decReal = instrlen - decIdx - 1;
		String inval="";
		// Zero decimals keeps only the integer part, so 2.9 gives "2" and -2.9 gives "-2".
		if (decimals == 0)
		{
			inval=val.substring(0,decIdx);
		}
		else if (decReal < decimals)
		{
			StringBuffer sbu = new StringBuffer(val);
			for (int i=0; i<(decimals-decReal); i++)
				sbu.append('0');
			inval=sbu.toString();
		}
		else if (decReal > decimals)
		{
			// Extra digits are cut off, not rounded: 2.678 at 2 decimals keeps "2.67".
			inval=val.substring(0,instrlen - decReal + decimals);
		}
		else
			inval=val;

		if(decimal!='.')
		{
			 inval=inval.replace('.',decimal);
		}

		if(expIdx != -1) inval += val.substring(expIdx);

		int decEnd = decIdx;


		if(grouper != ';')
		{
			decEnd -= 3;
			while((decEnd > 0) && (inval.charAt(decEnd -1) != '-'))
			{
				inval = inval.substring(0,decEnd) + grouper + inval.substring(decEnd);
				decEnd -= 3;
			}
		}
		return inval;
	}
	/**
	 * Rewrites Double.toString exponent form as plain digits; input with no 'E' is returned
	 * unchanged.
	 */
	public static String removeSciNotation(String valin)
	{
		int sciIdx = valin.indexOf('E');
		if (sciIdx == -1) return valin;
		String val = valin.substring(0,sciIdx);
		int decIdx = val.indexOf('.');
		int number=Integer.parseInt(valin.substring(sciIdx+1));
		int decReal = val.length() - (decIdx+1);
		StringBuffer sbu = new StringBuffer();
		// A negative exponent shifts the point left: in "1.5E-3" the digits "15" get two leading
		// zeros and then "0.", giving "0.0015".
		if (number < 0)
		{
			sbu.append(val.substring(decIdx+1));
			sbu.insert(0,val.charAt(decIdx-1));
			// The first exponent step is taken by the digit before the point, so only |exponent| -
			// 1 zeros are added.
			number++;
			while(number < 0)
			{
				sbu.insert(0,'0');
				number++;
			}
			sbu.insert(0,"0.");
			if (val.charAt(0) == '-')
				sbu.insert(0,'-');
		}
		else
		{
			sbu.append(val.substring(0,decIdx));
			String det=val.substring(decIdx+1);
			int i=0;
			for (i=0; i<decReal && i < number; i++)
			{
				sbu.append(det.charAt(i));
			}
			if (i < number)
			{
				for (; i < number; i++)
					sbu.append('0');
			}
			sbu.append('.');
			if (i < decReal)
				sbu.append(det.substring(i));
			else
				sbu.append('0');

		}
		val = sbu.toString();
		return val;
	}

	/**
	 * Expands a braced menu action: the text between the first '{' and the last '}' is resolved
	 * recursively, and a dotted call inside it is passed to FieldApplet.
	 */
	protected static String resolveActionTarget(String datum, FieldApplet fa, Node observe, GroupNode reference) throws java.text.ParseException
	{
		if(datum == null) throw new java.text.ParseException("ERROR: ActiveMenuAction: no action to take",0);
		int leftBracePos = datum.indexOf('{');
		// Text without braces is returned as is, which also ends the recursion.
		if(leftBracePos == -1) return datum; //normal string
		int rightBracePos = datum.lastIndexOf('}');
		String actionString = resolveActionTarget(datum.substring(leftBracePos+1,rightBracePos),fa,observe,reference);
		if(actionString != null)
		{
			int leftParenPos = actionString.indexOf("(");
			if(leftParenPos > 0)
			{
				int rightParenPos = actionString.lastIndexOf(")");
				String actionName = actionString.substring(0,leftParenPos);
				String actionArgs = actionString.substring(leftParenPos+1,rightParenPos);
				int periodPos = actionName.indexOf(".");
				// Action names need a dot after their first character; dotted calls are also the
				// ones resolveDataTag returns still in braces.
				if(periodPos <= 0) throw new java.text.ParseException("ERROR: ActiveMenuAction: action not understood: '" + datum + "'",0);
				// Arguments are split on commas and trimmed; periodPos goes along so the handler
				// can split the name at the dot.
				actionString = fa.handleActiveMenuAction(actionName,periodPos,parseStrings(actionArgs,","),observe,reference);
			}
		}
		// The result replaces the braced section, so "go {app.open(a, b)}" becomes "go " + the
		// handler's result, while "{abc}" just loses its braces.
		return datum.substring(0,leftBracePos) + actionString + datum.substring(rightBracePos+1);
	}
	/**
	 * Splits on one character, keeping empty fields between delimiters but dropping a trailing
	 * empty one: "a,,b," gives ["a","","b"], ",a" gives ["","a"] and "" gives an empty array; null
	 * returns null.
	 */
	public static String[] stringSplit(String source,char delimiter)
	{
		if(source == null || source.length() < 0)
			return null;
		char[] chunk=source.toCharArray();
		StringBuffer sb= new StringBuffer();
		java.util.Vector v = new java.util.Vector();
		for(int i=0;i<chunk.length;i++)
		{
			if(chunk[i] == delimiter)
			{
				if(sb.length() > 0)
					v.addElement(sb.toString());
				else v.addElement("");
				sb = new StringBuffer();
			}
			else
				sb.append(chunk[i]);
		}
		if(sb.length() > 0) v.addElement(sb.toString());
		String holder[] = new String[v.size()];
		for(int i=0;i<holder.length;i++)
		{
			holder[i]=(String)v.elementAt(i);
		}
		v = null;
		return holder;
	}

	/**
	 * A one-character delimiter with isIncluded true and trimmed tokens.
	 */
	public static String[] parseStrings(String source,char delimiter)
	{
		return parseStrings(source,String.valueOf(delimiter),true,true);
	}

   /**
    * isIncluded false with trimmed tokens; this is the form resolveActionTarget uses for action
    * arguments.
    */
   public static String[] parseStrings(String source,String delimiter)
   {
      return parseStrings(source,delimiter,false,true);
   }

   // removeBlanks trims the blank space around each token
   public static String[] parseStrings(String source,String delimiter,boolean isIncluded,boolean removeBlanks)
   {
       // Null or empty input returns an empty array, never null, unlike stringSplit.
       if(source==null || source.length() == 0)
          return new String[0];
        FastStringTokenizer fst = new FastStringTokenizer(source,delimiter,isIncluded);
        // Tokens are collected and then copied into a String array sized to the token count.
        FastVector fv = new FastVector(20,10);
        if(removeBlanks)
          while(fst.hasMoreTokens())
             fv.addElement(fst.nextToken().trim());
        else
          while(fst.hasMoreTokens())
             fv.addElement(fst.nextToken());
        String[] s= new String[fv.size()];
        fv.copyInto(s);
        return s;
   }

   /**
    * Setting keys are compared through Integer.equals when used as map keys, so each distinct
    * meaning needs its own number; a new key must use a number no other field uses unless it is
    * meant as an alias.
    */
   static final Integer CURRENT_GROUP=new Integer(302);
   static final Integer CURRENT_SIZE=new Integer(303);
   static final Integer CURRENT_COLOR=new Integer(304);
   static final Integer code305=new Integer(305);
   static final Integer FILTERS=new Integer(306);
   static final Integer code307=new Integer(307);
   static final Integer code308=new Integer(308);
   static final Integer code309=new Integer(309);
   static final Integer code310=new Integer(310);
   static final Integer code311=new Integer(311);
   static final Integer code312=new Integer(312);
   static final Integer code313=new Integer(313);
   static final Integer code314=new Integer(314);
   static final Integer code315=new Integer(315);
   static final Integer code316=new Integer(316);
   static final Integer code317=new Integer(317);
   static final Integer code318=new Integer(318);
   static final Integer code319=new Integer(319);
   static final Integer code320=new Integer(320);
   static final Integer code321=new Integer(321);
   static final Integer SIZE_RATIO=new Integer(322);
   static final Integer code323=new Integer(323);
   static final Integer GROUP_BG_COLOR=new Integer(324);
   static final Integer code325=new Integer(325);
   static final Integer code326=new Integer(326);
   static final Integer code327=new Integer(327);
   static final Integer code328=new Integer(328);
   public static final Integer MOVER_WIDTH = new Integer(330);
   static final Integer code331=new Integer(331);
   static final Integer code332=new Integer(332);
   static final Integer code334=new Integer(334);
   
   static final String separatorSentinel=";#$@";
   static final Integer code335=new Integer(335);
   static final Integer TRACK_IMAGE_SETTING=new Integer(336);
   static final Integer TRACK_COLORS_SETTING=new Integer(337);
   static final Integer code338=new Integer(338);
   static final Integer code339=new Integer(339);
   static final Integer code340=new Integer(340);
   static final Integer COLOR_STDEV_LIMIT=new Integer(341);
   static final Integer code342=new Integer(342);
   public static final Integer MO_IMG_STRIP = new Integer(344);
   static final Integer code346=new Integer(346);
   static final Integer code347=new Integer(347);
   static final Integer SIZE_ABS=new Integer(349);
   static final Integer code350=new Integer(350);
   static final Integer code351=new Integer(351);
   static final Integer code352=new Integer(352);
	static final Integer AUTOGROUP_MIN_GROUPS=new Integer(353);
	static final Integer AUTOGROUP_MIN_SIZE=new Integer(354);
	static final Integer code355=new Integer(355);
	static final Integer code356=new Integer(356);
	static final Integer code357=new Integer(357);
	static final Integer SIZE_ORIG=new Integer(358);
	static final Integer SIZE_INVERT=new Integer(359);
	static final Integer code360=new Integer(360);
	static final Integer code361=new Integer(361);
	static final Integer code362=new Integer(362);
	static final Integer code363=new Integer(363);
	static final Integer code364=new Integer(364);
	static final Integer code365=new Integer(365);
	static final Integer GROUP_MO_LAYOUT=new Integer(366);
	static final Integer CELL_MO_LAYOUT=new Integer(367);
	static final Integer code368=new Integer(368);
	static final Integer code369=new Integer(369);
	static final Integer code370=new Integer(370);
	static final Integer AUTOGROUP_MIN_UNGROUPED=new Integer(371);
	static final Integer code372=new Integer(372);
	static final Integer DYNAMIC_FUNCTIONS=new Integer(373);
	static final Integer code374=new Integer(374);
	static final Integer code375=new Integer(375);
	static final Integer code378=new Integer(378);
	static final Integer CELL_SIZE_NA=new Integer(379);
	static final Integer code380=new Integer(380);
	static final Integer code381=new Integer(381);
	static final Integer code382=new Integer(382);
	static final Integer code383=new Integer(383);
	static final Integer code384=new Integer(384);
   public static final Integer FIELDAPPLET = new Integer(385);
	static final Integer code387=new Integer(387);
	static final Integer FILTERS_ORDER=new Integer(388);
	static final Integer code389=new Integer(389);
	static final Integer code390=new Integer(390);
	static final Integer code391=new Integer(391);
	static final Integer code392=new Integer(392);
	static final Integer code393=new Integer(393);
	static final Integer code394=new Integer(394);
	static final Integer code395=new Integer(395);
	static final Integer code397=new Integer(397);
	static final Integer code398=new Integer(398);
	static final Integer code399=new Integer(399);
	static final Integer code400=new Integer(400);
	static final Integer COLOR_INVERT=new Integer(401);
	static final String cellImageKey="CELL_IMAGE";
	static final Integer code403=new Integer(403);
   static final Integer code404=new Integer(404);
	static final Integer CURRENT_GROUP_COLOR=new Integer(405);
	static final Integer CURRENT_GROUP_COLOR_SPEC=new Integer(406);
	static final String legendColumnKey="GP_COL_LGND";
	static final Integer code408=new Integer(408);
	static final Integer code409=new Integer(409);
	static final Integer code410=new Integer(410);
	static final Integer code411=new Integer(411);
	static final Integer code412=new Integer(412);
	static final Integer code413=new Integer(413);
	static final Integer code414=new Integer(414);
	static final Integer code415=new Integer(415);
	// settings keys under the names their writers (FieldApplet), readers (HoneycombCanvas, TreeMapPainter) and the group generators use
	static final Integer COLOR_VALUE=CURRENT_COLOR, COLOR_DATA_TYPE=CURRENT_COLOR;
	static final Integer CURRENT_COLOR_SPEC=new Integer(416), COLOR_FUNCTION=CURRENT_COLOR_SPEC;
	static final Integer GROUP_COLOR_TYPE=CURRENT_GROUP_COLOR;
	static final Integer ALT_COLOR_FUNCTION=CURRENT_GROUP_COLOR_SPEC;
	static final Integer CURRENT_CELL_TEXT=new Integer(417);
	static final Integer SIZE_ABS_DEFAULT=new Integer(418), SIZE_ORIG_DEFAULT=new Integer(419), SIZE_INVERT_DEFAULT=new Integer(420), SIZE_RATIO_DEFAULT=new Integer(421);
	static final Integer COLOR_REVERSE=new Integer(425), SCALE_BY_RANGE=COLOR_REVERSE;
	static final Integer BG_COLOR=new Integer(426), NODATA_COLOR=new Integer(427);
	static final Integer INDICATORS=new Integer(422), CELL_FILTERS=INDICATORS;
	static final Integer TRANSPARENCY_FILTERS=new Integer(423), ALPHA_FILTERS=TRANSPARENCY_FILTERS;
	static final Integer LINKED_GROUP_COLORS=new Integer(424);
	/**
	 * All four names are one Integer object, so a value stored under DECIMALS is also what
	 * MAX_DEPTH and GROUP_PADDING read back.
	 */
	static final Integer DRAW_DEPTH=new Integer(428), MAX_DEPTH=DRAW_DEPTH, DECIMALS=DRAW_DEPTH, GROUP_PADDING=DRAW_DEPTH;
	static final Integer GROUP_LABEL_DEPTH=new Integer(429), LEAF_INDENT=GROUP_LABEL_DEPTH;
	static final Integer CELL_GUTTER_SIZE=new Integer(430), PARENT_INDENT=CELL_GUTTER_SIZE;
	static final Integer CELL_SIZE_MIN=new Integer(431), CELL_BUFFER=CELL_SIZE_MIN;
	static final Integer CELL_TYPE=new Integer(432), FILL_STYLE=CELL_TYPE;
	static final Integer CELL_SIZE_MIN_ENFORCE=new Integer(433), FIX_GROUP_BOUNDS=CELL_SIZE_MIN_ENFORCE;
	static final Integer GROUP_GUTTER_ROUNDED=new Integer(434), DRAW_TABS=GROUP_GUTTER_ROUNDED;
	static final Integer CELL_TEXT_CENTERED=new Integer(435), AUTO_TEXT_SIZE=CELL_TEXT_CENTERED;
	static final Integer CELL_TEXT_LAYOUTS=new Integer(436), NODE_LABELS=CELL_TEXT_LAYOUTS;
	static final Integer DEFAULT_TEXT_LAYOUTS=new Integer(437), LABEL_LAYOUTS=DEFAULT_TEXT_LAYOUTS, TITLE_FORMATS=DEFAULT_TEXT_LAYOUTS;
	static final Integer GROUP_TEXT_FONT=new Integer(438), TITLE_FONT=GROUP_TEXT_FONT;
	static final Integer CELL_TEXT_FONT=new Integer(439);
	static final Integer FAILURE_MESSAGE_TEXT=new Integer(440), GROUP_TITLE=FAILURE_MESSAGE_TEXT;
	static final Integer FAILURE_MESSAGE_COLOR=new Integer(441), GROUP_TITLE_COLOR=FAILURE_MESSAGE_COLOR;
	static final Integer FAILURE_MESSAGE_FONT=new Integer(442), GROUP_LABEL_STYLE=FAILURE_MESSAGE_FONT;
	static final Integer ZOOM_KEEP_ASPECT_RATIO=new Integer(443), ZOOM_KEEP_ASPECT=ZOOM_KEEP_ASPECT_RATIO;
	static final Integer SELECTED_CELL_HILIGHT=new Integer(444), OUTLINE_SELECTED=SELECTED_CELL_HILIGHT;
	static final Integer SELECTED_CELL_HILIGHT_COLOR=new Integer(445), BORDER_COLOR=SELECTED_CELL_HILIGHT_COLOR;
	static final Integer SELECTED_CELL_HILIGHT_WIDTH=new Integer(446), BORDER_THICKNESS=SELECTED_CELL_HILIGHT_WIDTH;
	static final Integer GROUPCELL_HILIGHT_COLOR=new Integer(447), HILITE_COLOR=GROUPCELL_HILIGHT_COLOR;
	static final Integer GROUP_HILIGHT_STATE=new Integer(448), HILITE_PARENT=GROUP_HILIGHT_STATE;
	static final Integer CELL_INDICATOR_OFFSET=new Integer(449), SHOW_TRACK_IMAGES=CELL_INDICATOR_OFFSET;
	static final Integer TRACK_INDICATOR_LOC=new Integer(450), TRACK_IMAGE_LOCATION=TRACK_INDICATOR_LOC;
	static final Integer MODIFIED_INDICATOR_LOC=new Integer(451), MOD_IMAGE_LOCATION=MODIFIED_INDICATOR_LOC;
	static final Integer CELL_IMAGE_MIN_SIZE=new Integer(452), MIN_STRIP_SIZE=CELL_IMAGE_MIN_SIZE;
	static final Integer CELL_IMAGE_UPSCALE=new Integer(453), HORIZONTAL_STRIP=CELL_IMAGE_UPSCALE;
	static final Integer GROUP_NAME_ACTIVE=new Integer(454), GROUP_SELECTION=GROUP_NAME_ACTIVE;
	static final Integer GROUP_NAME_GRID=new Integer(455), SPATIAL_GRID=GROUP_NAME_GRID;
	static final Integer POPUP_NOTES=new Integer(456), LABEL_RULES=POPUP_NOTES;
	static final Integer POPUP_NOTES_WIDTH=new Integer(457), LABEL_WIDTH=POPUP_NOTES_WIDTH;
	static final Integer POPUP_NOTES_HEIGHT=new Integer(458), LABEL_HEIGHT=POPUP_NOTES_HEIGHT;
	static final Integer POPUP_NOTES_DISTANCE=new Integer(459), LABEL_MARGIN=POPUP_NOTES_DISTANCE;
	static final Integer POPUP_NOTES_BG_COLOR=new Integer(460), LABEL_BG_COLOR=POPUP_NOTES_BG_COLOR;
	static final Integer POPUP_NOTES_COLOR=new Integer(461), LABEL_FG_COLOR=POPUP_NOTES_COLOR;
	static final Integer POPUP_NOTES_FONT=new Integer(462), LABEL_FONT=POPUP_NOTES_FONT;
	static final Integer CELL_MOUSEOVER_LAYOUT=CELL_MO_LAYOUT;
	static final Integer GROUP_MOUSEOVER_LAYOUT=GROUP_MO_LAYOUT;
	static final Integer MO_DISTANCE=new Integer(463), POPUP_SPACING=MO_DISTANCE;
	static final Integer CELL_MENU_ITEMS=new Integer(464), CELL_MENU_LABELS=CELL_MENU_ITEMS;
	/**
	 * These aliases reuse keys from the numbered table above, so menu item types and the default
	 * track image setting share one entry.
	 */
	static final Integer CELL_MENU_ITEM_TYPES=TRACK_IMAGE_SETTING, CELL_TRACK_IMAGE=TRACK_IMAGE_SETTING, DEFAULT_TRACKING_IMAGE_SETTING=TRACK_IMAGE_SETTING;
	static final Integer CELL_MENU_ITEM_ARGS=TRACK_COLORS_SETTING, CELL_TRACK_COLORS=TRACK_COLORS_SETTING, DEFAULT_TRACKING_HIGHLIGHT_COLOR_SETTING=TRACK_COLORS_SETTING;
	static final Integer CELL_MENU_ITEM_OPTIONS=new Integer(465), MODIFIED_IMAGE=CELL_MENU_ITEM_OPTIONS;
	static final Integer GROUP_MENU_ITEMS=new Integer(466), GROUP_MENU_LABELS=GROUP_MENU_ITEMS;
	static final Integer GROUP_MENU_ITEM_TYPES=new Integer(467), GROUP_TRACK_IMAGE=GROUP_MENU_ITEM_TYPES;
	static final Integer GROUP_MENU_ITEM_ARGS=new Integer(468), GROUP_TRACK_COLORS=GROUP_MENU_ITEM_ARGS;
	static final Integer CELL_MENU_ACTIONS=new Integer(469), GROUP_MENU_ACTIONS=new Integer(470);
	static final Integer ONE_CLICK_ACTION=new Integer(471), CELL_CLICK_ACTION=ONE_CLICK_ACTION;
	static final Integer MENU_CLOSE_ON_ZOOM=new Integer(472), CLOSE_MENU_ON_ZOOM=MENU_CLOSE_ON_ZOOM;
	static final Integer MENU_ANIMATE_TIME_ON=new Integer(473), MENU_IN_DURATION=MENU_ANIMATE_TIME_ON;
	static final Integer MENU_ANIMATE_TIME_OFF=new Integer(474), MENU_OUT_DURATION=MENU_ANIMATE_TIME_OFF;
	static final Integer MENU_ANIMATE_FPS=new Integer(475), MENU_FRAME_RATE=MENU_ANIMATE_FPS;
	static final Integer MENU_PREFIX_TRACK=new Integer(476), TRACK_LABEL=MENU_PREFIX_TRACK;
	static final Integer MENU_PREFIX_UNTRACK=new Integer(477), UNTRACK_LABEL=MENU_PREFIX_UNTRACK;
	// group defaults: FieldApplet.initGroupParams, GroupDefinition.setDefaults, DynamicGroupDefinition.setDefaults, AdvancedGroupGenerator
	static final Integer FILL_COLOR_KEY=GROUP_BG_COLOR, GROUP_HEADER_COLOR=GROUP_BG_COLOR;
	static final Integer GROUP_GUTTER_SIZE=new Integer(478), GAP_KEY=GROUP_GUTTER_SIZE, GROUP_HEADER_HEIGHT=GROUP_GUTTER_SIZE;
	static final Integer GROUP_LABEL_LOC=new Integer(479), LABEL_ALIGN_KEY=GROUP_LABEL_LOC, GROUP_FONT_SIZE=GROUP_LABEL_LOC;
	static final Integer GROUP_LABEL_COLOR=new Integer(480), LABEL_COLOR_KEY=GROUP_LABEL_COLOR, GROUP_TEXT_COLOR=GROUP_LABEL_COLOR;
	static final Integer GROUP_LABEL_FONT=new Integer(481), LABEL_FONT_KEY=GROUP_LABEL_FONT, GROUP_LABEL=GROUP_LABEL_FONT;
	static final Integer GROUP_LABEL_SHADOW_COLOR=new Integer(482), SHADOW_COLOR_KEY=GROUP_LABEL_SHADOW_COLOR, GROUP_BORDER_COLOR=GROUP_LABEL_SHADOW_COLOR;
	static final Integer GROUP_LABEL_SHADOW_DEPTH=new Integer(483), LABEL_DEPTH_KEY=GROUP_LABEL_SHADOW_DEPTH, GROUP_BORDER_WIDTH=GROUP_LABEL_SHADOW_DEPTH;
	static final Integer CELL_TEXT_COLOR_BRIGHT=new Integer(484), BORDER_COLOR_KEY=CELL_TEXT_COLOR_BRIGHT, GROUP_HIGHLIGHT_COLOR=CELL_TEXT_COLOR_BRIGHT;
	static final Integer CELL_TEXT_COLOR_DARK=new Integer(485), DIVIDER_COLOR_KEY=CELL_TEXT_COLOR_DARK, GROUP_SELECTION_COLOR=CELL_TEXT_COLOR_DARK;
	static final Integer AUTOGROUP_NAME=new Integer(486), ANNOTATION_KEY=AUTOGROUP_NAME, AUTO_GROUPING=AUTOGROUP_NAME;
	static final Integer AUTOGROUP_DEPTH=new Integer(487), ANNOTATION_SIZE_KEY=AUTOGROUP_DEPTH;
	/**
	 * GROUP_DEFINITIONS is the highest number given out here, so the next free key is above it.
	 */
	static final Integer GROUP_DEFINITIONS=new Integer(488);

   /**
    * fillData and resolveActionTarget search for literal '{' and '}' rather than these fields, so
    * changing these characters does not change tag parsing.
    */
   final static protected char openBrace = '{';
   final static protected char closeBrace = '}';

}
