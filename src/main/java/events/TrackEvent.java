package events;

import fenrevel.Statics;

import java.util.HashMap;

public class TrackEvent extends HCEvent
{
  /* public constants */
  public static final String TRACK_ON_COMMAND = "TRACK_ON";
  public static final String TRACK_OFF_COMMAND = "TRACK_OFF";

  /* private instance variables */
  private double cellId;

  public TrackEvent(Object source, int id, String command)
  {
    super(source, id, command);
    if (Statics.INSTRUMENT)
      System.out.println("new TrackEvent: id= 0x"+Integer.toHexString(super.getID())+
                         " command= "+super.getActionCommand());
  }
  
  public TrackEvent(Object source , int id, String command, double cellId)
  {
    super(source, id, command);
    this.cellId = cellId;
    if (Statics.INSTRUMENT)
      System.out.println("new TrackEvent: id= 0x" +Integer.toHexString(super.getID())+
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
    
  /** convert the TrackEvent properties to a HashMap.
    @return HashMap with information from TrackEvent.
  **/
  public HashMap toMap()
  {
    properties = super.toMap();
    properties.put("cellId",new Double(cellId));
    return properties;
  }

}
