/*
 * Turns applet parameter names into reformatted parameter strings. parse picks a helper by testing
 * the name in a fixed order: exact names first, then prefix and substring tests. Each helper reads
 * one or more applet parameters and rewrites them, mostly by swapping separators or by splitting
 * and rejoining '|' and ';' fields. Helpers return null when the source parameter is absent, and
 * the try-guarded ones also return null when parsing throws.
 */
package fenrevel;

import java.applet.Applet;

public class HCParser4_0 implements HCParserInterface  
{
   public String parse(String paramName, Object xtraObj, Applet applet) {
      // Order matters: "tm.cell.menu_actions" is caught here by exact match before the
      // ".menu_actions" substring test, and the "color.legend." branch casts xtraObj, so the
      // caller must pass an Integer there.
      if(paramName.equals("celltext"))
         return this.getCellText(applet);
      else if(paramName.equals("tm.cell.mo.layout"))
         return this.getLayoutParam(applet);
      else if(paramName.equals("tm.sample_data.random"))
         return this.getRandomData(applet);
      else if(paramName.equals("tm.cell.menu_actions"))
         return this.getMenuActionsTest(applet);
      else if(paramName.equals("tm.sample_data.size"))
         return this.getSampleSize(applet);
      else if(paramName.equals("tm.sample_data.value_defs"))
         return this.getValueDefs(applet);
      else if(paramName.equals("tm.sample_data.optional_text"))
         return this.getOptionalItems(applet);
      else if(paramName.startsWith("color.legend."))
         return this.getColorLegend(applet, ((Integer)xtraObj).intValue());
      else if(paramName.indexOf(".menu_actions") > 0)
         return this.getMenuActions(paramName, applet);
      else if(paramName.indexOf(".menu_items") > 0)
         return this.getPipeParam(paramName, applet);
      else if(paramName.startsWith("indicator"))
         return this.getIndicatorCheck(paramName, applet);
      else if(paramName.startsWith("filter"))
         return this.getFilterFile(paramName, applet);

       // Reached only when no branch matched.
       System.err.println("requested unknown param to parse: " + paramName);
       return null;
   }

   private String getLayoutParam(Applet applet) {
      return applet.getParameter("tm.mo.layout");
   }

   private String getPipeParam(String paramName, Applet applet) {
      String param = applet.getParameter(paramName);
      // Semicolons become pipes, e.g. "a;b" -> "a|b".
      return param == null?null:param.replace(';', '|');
   }

   private String getMenuActions(String paramName, Applet applet) {
      return this.replaceCaret(applet.getParameter(paramName));
   }

   private String replaceCaret(String param) {
      return param == null?null:param.replace('^', '|');
   }

   private String getOptionalItems(Applet applet) {
      String allItems = applet.getParameter("tm.test_data.optional_items");
      if(allItems == null) {
         return allItems;
      } else {
         StringBuffer results = new StringBuffer();

         String nextToken;
         // The update clause runs after nextToken is read, so each token t is appended as "t`t"
         // with '|' between entries: "x|y" -> "x`x|y`y".
         for(FastStringTokenizer tokenizer = new FastStringTokenizer(allItems, "|"); tokenizer.hasMoreTokens(); results.append(results.length() > 0 ? "|" : "").append(nextToken + "`" + nextToken)) {
            nextToken = tokenizer.nextToken();
         }

         return results.toString();
      }
   }

   private String getCellText(Applet applet) {
      try {
         String cellText = applet.getParameter("celltext");
         if(cellText == null) {
            return cellText;
         } else {
            int i = -1;

            // Walks to the third '|' in the text.
            for(int j = 0; j < 3; ++j) {
               i = cellText.indexOf(124, i + 1);
            }

            // Inserts "| " before that bar: "a|b|c|d" -> "a|b|c| |d". With no '|' at all, i stays
            // -1, substring throws, and the catch returns null.
            return cellText.substring(0, i) + "| " + cellText.substring(i);
         }
      } catch (Exception ex) {
         System.err.println("Error in SupportApplet celltext definition: " + ex);
         return null;
      }
   }

   private String getRandomData(Applet applet) {
      return applet.getParameter("tm.test_data.random");
   }

   private String getMenuActionsTest(Applet applet) {
      return this.replaceCaret(applet.getParameter("tm.test_data.menu_actions"));
   }

   private String getSampleSize(Applet applet) {
      String size = applet.getParameter("tm.test_data.values");
      if(size == null) {
         return size;
      } else {
         size = size.trim();
         // Keeps only the text before the first ';', which getValueDefs skips as the size token.
         return size.substring(0, size.indexOf(59));
      }
   }

   private String getValueDefs(Applet applet) {
      try {
         String values = applet.getParameter("tm.test_data.values").trim();
         FastStringTokenizer defTokenizer = new FastStringTokenizer(values, ";");
         // Drops the leading size token so that the remaining definitions line up with
         // tm.value_names.
         defTokenizer.nextToken();
         String valNames = applet.getParameter("tm.value_names").trim();
         FastStringTokenizer valNameTokenizer = new FastStringTokenizer(valNames, "|");
         String retVal = "";

         while(defTokenizer.hasMoreTokens()) {
            String nextDef = defTokenizer.nextToken();
            // Each definition loses its last two characters. A final '1' appends the matching
            // value name, and otherwise that name is still consumed so the two tokenizers stay
            // aligned. For example, "10;a,x,1;b,y,0" with names "P|Q" gives "a,x,P|b,y|".
            retVal = retVal + nextDef.substring(0, nextDef.length() - 2);
            if(nextDef.charAt(nextDef.length() - 1) == 49) {
               retVal = retVal + "," + valNameTokenizer.nextToken();
            } else {
               valNameTokenizer.nextToken();
            }

            retVal = retVal + "|";
         }

         return retVal;
      } catch (Exception ex) {
         System.err.println("Error in FieldApplet test_data spec: " + ex);
         return null;
      }
   }

   /*
    * returns the '|'-separated field of color.colorbar at the given legend index
    */
   private String getColorLegend(Applet applet, int legendIndex) {
      try {
         String colorbar = applet.getParameter("color.colorbar");
         if(colorbar == null) {
            return null;
         }
         int start = 0;
         int end = -1;
         // Runs legendIndex+1 times, and each pass moves start past the previous bar. For "A|B|C"
         // and index 1 this gives start 2, end 3, so the legend is "B". When end is -1 the field
         // runs to the end of the string.
         for(int i = 0; i <= legendIndex; ++i) {
            start = end + 1;
            end = colorbar.indexOf(124, start);
         }
         String legend = end == -1 ? colorbar.substring(start) : colorbar.substring(start, end);
         if(!legend.startsWith("ENUM,")) {
            legend = "#," + legend;
         }
         return legend;
      } catch (Exception ex) {
         System.err.println("Error in SupportApplet color.colorbar def: " + ex);
         return null;
      }
   }

   /*
    * indicator parameters are converted to check parameters
    */
   private String getIndicatorCheck(String paramName, Applet applet) {
      String param = applet.getParameter(paramName);
      if(param == null) {
         return getSearchCheck(paramName, applet);
      }
      // The text after the last '|' is a ';' list. One entry gives a static check, more than one
      // gives a combo.
      int lastBar = param.lastIndexOf('|');
      String valuesString = param.substring(lastBar+1); // ENUM check list
      StringBuffer sb = new StringBuffer();
      FastStringTokenizer ft = new FastStringTokenizer(valuesString, ";");
      if(ft.countTokens() == 1) {
         sb.append("check|static|");
      } else {
         sb.append("check|combo|");
      }
      sb.append(param.substring(0, lastBar+1));
      while(ft.hasMoreTokens()) {
         String value = ft.nextToken();
         // Each entry "name,rest" becomes "name,BOOL,f,rest;", e.g. "on,1" -> "on,BOOL,f,1;".
         int comma = value.indexOf(",");
         // append name,BOOL,f
         sb.append(value.substring(0, comma));
         sb.append(",BOOL,f");
         // append rest (starting at the comma)
         sb.append(value.substring(comma));
         sb.append(";");
      }
      return sb.toString();
   }

   private String getSearchCheck(String paramName, Applet applet) {
      /*
       * we have to figure out which search param matches the number in the name,
       * but there can be a gap if there are fewer indicator params
       */
      int searchNumber = Integer.parseInt(paramName.substring(9, 10));
      // Counts existing indicator params below searchNumber and stops at the first gap. For
      // "indicator3" with only indicator1 set, count ends at 2, so index = 3-2+1 = 2 selects
      // search2.
      int count = 1;
      while(count < searchNumber && applet.getParameter("indicator"+ count)  != null) {
          ++count;
      } 

      int index = searchNumber - count + 1;
      String searchString = null;
      // Each search param found uses up one from index. If they run out before index reaches zero,
      // no match exists and null is returned.
      for(int i = 1; (searchString = applet.getParameter("search"+i)) != null; ++i) {
         if(--index == 0) {
            break;
         }
      }
      if(index != 0) {
         return null;
      }
      // The last field is the label and the second-to-last holds ';'-separated words. The words
      // are re-emitted comma-separated after "name,HASTEXT,f,NOTUSED,label,".
      int lastBar = searchString.lastIndexOf('|');
      String label = searchString.substring(lastBar+1);
      int secondLastBar = searchString.lastIndexOf('|', lastBar-1);
      String words = searchString.substring(secondLastBar+1, lastBar);

      StringBuffer sb = new StringBuffer();
      sb.append("check|text|");
      sb.append(searchString.substring(0, secondLastBar+1));
      sb.append("name,HASTEXT,f,NOTUSED,");
      sb.append(label);
      sb.append(",");
      sb.append(words.replace(';', ','));
      return sb.toString();
   }

   /*
    * inserts the parameter name with a .fil extension before the last two fields
    */
   private String getFilterFile(String paramName, Applet applet) {
      String param = applet.getParameter(paramName);
      if(param == null) {
          return param;
      }
      // For param "a|b|c" and name "filter1": secondLastBar is 1, so the result is
      // "a|filter1.fil|b|c".
      int lastBar = param.lastIndexOf('|');
      int secondLastBar = param.lastIndexOf('|', lastBar-1);
      StringBuilder builder = new StringBuilder();
      builder.append(param.substring(0, secondLastBar+1));
      builder.append(paramName);
      builder.append(".fil|");
      builder.append(param.substring(secondLastBar+1));

      return builder.toString();
   }
}
