/*
 * Carries a treemap redraw request as an HCEvent, adding no fields, so its map form holds just the
 * base event id, command and timestamp.
 */
package events;

import fenrevel.Statics;

import java.util.HashMap;

public class RedrawTreemapEvent extends HCEvent
{
  public static final String REDRAW_TREEMAP_COMMAND = "REDRAW_TREEMAP";
  
  public RedrawTreemapEvent(Object source, int id, String command)
  {
    super(source, id, command);
    if (Statics.INSTRUMENT)
      System.out.println("new RedrawTreemapEvent: id= 0x"+Integer.toHexString(super.getID())+
                         " command= "+super.getActionCommand());
  }
  
  public HashMap toMap()
  {
    // HCEvent.toMap builds a new properties map on each call.
    properties = super.toMap();
    return properties;
  }
  
}
