/*
 * Resolves a parameter name to an applet parameter value. A group-level name is first looked up as
 * given and falls back to the shared "tm.mo." form. A cell-level name always uses the shared form.
 * Any other name yields null.
 */
package fenrevel;

import java.applet.Applet;

public class HCParser4_1 implements HCParserInterface  
{
   public String parse(String paramName, Object xtraObj, Applet applet) 
   {
      String value = null;

      // first look for "tm.<group><property>";
      // if not, return "tm.mo.<property>";

      if(paramName.indexOf("tm.group.mo.") == 0)
      {
          value = applet.getParameter(paramName);
          if(value == null)
          {
              // Removes the 12-character "tm.group.mo." prefix, so "tm.group.mo.color" falls back
              // to "tm.mo.color".
              String property = paramName.substring(12);
              value = applet.getParameter("tm.mo." + property);
          }
      }
      else if(paramName.indexOf("tm.cell.mo.") == 0)
      {
          // Removes the 11-character "tm.cell.mo." prefix.
          String property = paramName.substring(11);
          value = applet.getParameter("tm.mo." + property);
      }
      else if(paramName.equals("tm.group.autogroup.min_size"))
      {
          value = null;
      }
      else
      {
          System.err.println("requested unknown param to parse: " + paramName);
      }
      return(value);
   }
}
