package fenrevel;

import java.applet.Applet;

/**
 * HCParserInterface allows the applet to 
 * see different parameter sets in different versions
 */
public interface HCParserInterface 
{
  public String parse(String paramName, Object xtraObj, Applet applet);
}
