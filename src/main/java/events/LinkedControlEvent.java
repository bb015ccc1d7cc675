package events;

import fenrevel.Statics;

/**
A LinkedControlEvent is an AWT ActionEvent used to notify listeners of
linked control changes.
*/

public class LinkedControlEvent extends HCEvent
{
  /* public constants */
  public static final String LINKED_CONTROL_COMMAND = "LINKED_CONTROL_COMMAND";
  
  /* private instance variables */
  private String linkFromControl = "LINK_FROM_CONTROL";
  private String linkToControl = "LINK_TO_CONTROL";
  
  /**
  constructor: pass appropriate values to the AWT ActionEvent parent class
  
  @param source The source of the Event
  @param id     The ID of the Event
  @param command The Event's command
  */
  public LinkedControlEvent(Object source, int id, String command)
  {
    super(source, id, command);
    
    if ( (id & HCEvent.HC_COMBINED_EVENT_MASK) == 0 )
      if (Statics.INSTRUMENT_LEVEL2)
        System.out.println("Warning: event id not derived from HC_COMBINED_EVENT_BASE");
    
    if (Statics.INSTRUMENT)
      System.out.println("new LinkedControlEvent: id= 0x"+Integer.toHexString(eventId)+
                         " command= "+actionCommand);
  }
  
}
