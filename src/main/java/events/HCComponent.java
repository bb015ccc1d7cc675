package events;

import fenrevel.Statics;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
This component provides an event delegation model that routes events
to listeners registered by event id, and other event helper functions.
*/

public class HCComponent extends Component
{

  protected static final int ALL_EVENTS_MASK = 0x000fffff;
  protected HashMap<Integer, HashMap> listeners;
  protected ArrayList<Integer> disabledEvents;
  protected int listenerCount = 0;
  protected int globalEventMask = ALL_EVENTS_MASK;

  public HCComponent()
  {
    super();
    if (Statics.INSTRUMENT_LEVEL2)
      System.out.println("HCComponent: created");

    listeners = new HashMap<Integer, HashMap>();
    disabledEvents = new ArrayList<Integer>();

    // enable all events initially
    long mask = ALL_EVENTS_MASK;
    if (Statics.INSTRUMENT)
      System.out.println("enabling events, mask = 0x" + Integer.toHexString((int) mask));
    super.enableEvents(mask);
  }

  /*
  Event for composite Java events dispatcher method: stamps the event
  with the current time and dispatches it.
  */
  public void dispatchHCEvent(HCEvent hce)
  {
    hce.setTimestamp(System.currentTimeMillis());
    super.dispatchEvent(hce);
  }

  /*
  Override Java's processEvent dispatcher: when listeners are registered
  the event is handed to processActionEvent, otherwise to the normal
  processing code.
  @param e AWTEvent to be processed
  */
  protected void processEvent(AWTEvent e)
  {
    ActionEvent ae;

    if (Statics.INSTRUMENT_LEVEL2)
      System.out.println("HCComponent.processEvent called");

    if (listenerCount > 0) {
      if (Statics.INSTRUMENT_LEVEL2)
        System.out.println("listeners exist, calling processActionEvent...");

      ae = (ActionEvent) e;
      processActionEvent(ae);
    }
    else {
      if (Statics.INSTRUMENT_LEVEL2)
        System.out.println("no listeners, calling super.processEvent...");

      /* call normal event processing method*/
      super.processEvent(e);
    }
  }

  /*
  Process an ActionEvent by checking with global mask and disabled
  event lists, then notifying the appropriate listeners'
  actionPerformed methods, in turn.
  @param ae ActionEvent to be processed
  */
  protected void processActionEvent(ActionEvent ae)
  {
    if (Statics.INSTRUMENT_LEVEL2)
      System.out.println("HCComponent.processActionEvent called");

    if (Statics.INSTRUMENT_LEVEL2)
      System.out.println("checking global event mask...");

    // check if this event is disabled globally
    int id = ae.getID();
    if ((id & globalEventMask) != 0) {

      if (Statics.INSTRUMENT_LEVEL2)
        System.out.println("checking Event Disable List...");

      // check if this event is on disabled list
      for (int i=0; i<disabledEvents.size(); ++i) {
        if (id == disabledEvents.get(i).intValue()) {
          if (Statics.INSTRUMENT_LEVEL2)
            System.out.println("Event disabled, skipping processing for id: "+
                               Integer.toHexString(id));
          return;
        }
      }

      Integer eventId = new Integer(id);
      HashMap eventListeners = null;
      if ((eventListeners = listeners.get(eventId)) != null) {

        // notify list of listeners registered for this event
        for (Integer key : (Set<Integer>) eventListeners.keySet()) {
          if (Statics.INSTRUMENT_LEVEL2)
            System.out.println("found: calling listener's actionPerformed method");

          HCEventListener eventListener = (HCEventListener) eventListeners.get(key);
          eventListener.actionPerformed(ae);
        }
      }
    }
  }

  public void addHCEventListener(HCEventListener hcel,int id)
  {
    if (Statics.INSTRUMENT)
      System.out.println("addHCEventListener: adding listener for event id = "+
                         Integer.toHexString(id));

    Integer eventId = new Integer(id);
    HashMap eventListeners = null;
    if (!listeners.containsKey(eventId)) {
      eventListeners = new HashMap();
      listeners.put(eventId, eventListeners);
    }
    listeners.get(eventId).put(new Integer(hcel.hashCode()), hcel);
    ++listenerCount;

    if (Statics.INSTRUMENT_LEVEL2)
      System.out.println("num listeners incremented to: " + listenerCount);
  }

  public void removeHCEventListener(HCEventListener hcel,int id)
  {
    if (Statics.INSTRUMENT_LEVEL2)
      System.out.println("removeHCEventListener: called");

    Integer eventId = new Integer(id);
    HashMap eventListeners = listeners.get(eventId);
    // nothing registered for this event id
    if (eventListeners == null)
      return;
    Object o = eventListeners.remove(new Integer(hcel.hashCode()));
    if (o != null) {
      --listenerCount;

      if (Statics.INSTRUMENT_LEVEL2)
        System.out.println("num listeners decremented to: " + listenerCount);
    }
  }

  public void setGlobalEventMask(int mask)
  {
    if (Statics.INSTRUMENT_LEVEL2)
      System.out.println("setGlobalEventMask: _globalListenEventMask = " +
                         Integer.toHexString(mask));

    globalEventMask = mask;
  }

  public void addDisabledEvent(int eventType)
  {
    disabledEvents.add(Integer.valueOf(eventType));
  }

  public void removeDisabledEvent(int eventType)
  {
    disabledEvents.remove(Integer.valueOf(eventType));
  }

}
