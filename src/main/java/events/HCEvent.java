package events;

import fenrevel.Statics;

import java.awt.event.ActionEvent;
import java.util.HashMap;

/**
HCEvent is a base class for the HC event types. It extends
java.awt.event.ActionEvent and overrides the getID() and
getActionCommand() methods.
@see java.awt.event.ActionEvent
*/
public class HCEvent extends ActionEvent
{
  static public final int HC_COMBINED_EVENT_BASE = 0x00010000;
  static public final int HC_COMBINED_LINKED_BASE = 0x00020000;
  static public final int HC_LEAFCUT_EVENT_BASE = 0x00040000;
  static public final int HC_GLOBAL_EVENT_BASE = 0x00080000;

  static public final int HC_COMBINED_EVENT_MASK = 0x000F0000;
  static public final int EVENT_ID_MASK =   0x000fffff;

  static public final int EVENT_TYPE_BASE_PLUS_1 = 0x00010001;
  static public final int EVENT_TYPE_BASE_PLUS_2 = 0x00010002;
  static public final int EVENT_TYPE_BASE_PLUS_3 = 0x00010003;
  static public final int EVENT_TYPE_BASE_PLUS_4 = 0x00010004;
  static public final int EVENT_TYPE_BASE_PLUS_5 = 0x00010005;

  static public final int EVENT_TYPE_2_PLUS_1 =    0x00020001;
  static public final int EVENT_TYPE_2_PLUS_2 =    0x00020002;
  static public final int EVENT_TYPE_2_PLUS_3 =    0x00020003;

  static public final int EVENT_TYPE_3_PLUS_1 =    0x00040001;

  protected int eventId = -1;
  protected String actionCommand = null;
  protected long timestamp = 0;
  /* allows events to maintain list of command name/value pairs */
  protected HashMap<String, Object> properties = null;

  /**
  constructor: pass appropriate values to the AWT ActionEvent parent class
  @param source The source of the Event
  @param id     The ID of the Event
  @param command The Event's command
  */
  public HCEvent(Object source, int id, String command)
  {
    super(source, id, command);

    if ( (id & HCEvent.HC_COMBINED_EVENT_MASK) == 0 && Statics.INSTRUMENT_LEVEL2)
      System.out.println("Warning: event id not derived from HC_COMBINED_EVENT_BASE");

    eventId = id;
    actionCommand = command;
    if (Statics.INSTRUMENT)
      System.out.println("new HCEvent: id= 0x"+Integer.toHexString(eventId)+
                         " command= "+actionCommand);
  }

  //overridden parent method retrieves HCEvent command ID
  public int getID()
  {
    return eventId;
  }

  //overridden parent method retrieves HCEvent command string
  public String getActionCommand()
  {
    return actionCommand;
  }

  public void setTimestamp(long t)
  {
    timestamp = t;
  }

  public long getTimestamp()
  {
    return timestamp;
  }
  
  /** convert the HCEvent properties to a HashMap.
    @return HashMap with information from HCEvent.
  **/
  public HashMap toMap()
  {
    properties = new HashMap<String, Object>();
    properties.put("eventId", new Integer(eventId));
    properties.put("actionCommand", actionCommand);
    properties.put("timestamp", timestamp);
    return properties;
  }

}
