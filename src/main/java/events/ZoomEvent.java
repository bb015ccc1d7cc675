package events;

import fenrevel.Statics;

import java.util.HashMap;

/**
A ZoomEvent is an AWT ActionEvent used to notify listeners about zoom
actions.
*/

public class ZoomEvent extends HCEvent
{
  /* public constants */
  public static final String ZOOM_IN_COMMAND = "ZOOM_IN";
  public static final String ZOOM_TO_COMMAND = "ZOOM_TO";
  public static final String ZOOM_OUT_COMMAND = "ZOOM_OUT";
  
  /* private instance variables */
  private double cellId;
  
  /**
  constructor: pass appropriate values to the AWT ActionEvent parent class
  
  @param source The source of the Event
  @param id     The ID of the Event
  @param command The Event's command
  */
  public ZoomEvent(Object source, int id, String command)
  {
    super(source, id, command);
    if (Statics.INSTRUMENT)
      System.out.println("new ZoomEvent: id= 0x"+Integer.toHexString(super.getID())+
                         " command= "+super.getActionCommand());
  }
  
  public ZoomEvent(Object source,int id,String command, double cellId)
  {
    super(source, id, command);
    this.cellId = cellId;
    if (Statics.INSTRUMENT)
      System.out.println("new ZoomEvent: id= 0x" +Integer.toHexString(super.getID())+
                         " command= "+super.getActionCommand()+
                         " cell ID = "+this.cellId);
  }
  
  /**
  Allows setting/resetting the cell Id at any time
  @param cellId ID of the cell for this event
  */
  public void setCellId(double cellId)
  {
    this.cellId = cellId;
  }
  
  
  /**
  Property accessor: retrieves cellId
  */
  public double getCellId()
  {
    return cellId;
  }
  
  /*
  Reset the cell Id to negative infinity
  */
  public void clearCellId()
  {
    cellId = Double.NEGATIVE_INFINITY;
  }
  
  /** convert the ZoomEvent properties to a HashMap.
    @return HashMap with information from ZoomEvent.
  **/
  public HashMap toMap()
  {
    properties = super.toMap();
    properties.put("cellId",new Double(cellId));
    return properties;
  }
  
}
