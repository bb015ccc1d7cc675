package events;

import fenrevel.Statics;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
The base class used to specify which public method will be called in
response to HCEvents. HCEventListener implements
java.awt.event.ActionListener and forwards actionPerformed to handleEvent.
<BR>
@see java.awt.event.ActionListener
*/

public abstract class HCEventListener implements ActionListener
{
  protected int flags = 0;
  
  /**
  This is simply a wrapper for the overriden actionPerformed that will
  cast the more generic AWT ActionEvent object to an HCEvent so that it
  can be easily processed by the overriding method.
  @param ae The AWT ActionEvent delegated here for processing
  @see HCEvent
  */
  public void actionPerformed(ActionEvent ae)
  {
    if (Statics.INSTRUMENT_LEVEL2)
      System.out.println("HCEventListener: actionPerformed method called");
      
    // determine source
    Object o = ae.getSource();
    if (Statics.INSTRUMENT_LEVEL2)
      System.out.println("HCEventListener: event source = " + o + " command = "+ae.getActionCommand());

    if (Statics.INSTRUMENT_LEVEL2)
      System.out.println("making call to eventCallback method...");

    handleEvent((HCEvent) ae);
  }
  
  public abstract void handleEvent(HCEvent hce);
  
}
