package events;

import fenrevel.Node;
import fenrevel.Statics;

import java.util.HashMap;

/**
 An HCEvent used to pass information about an AWT MouseOver event on a Cell
 */
public class MouseOverCellEvent extends MouseMotionEvent
{
  //public constants
  public static final String MOUSE_OVER_CELL_COMMAND = "MOUSE_OVER_CELL_COMMAND";

  //protected instance variables
  protected double cellId;
  protected Node node;  //Allow access to the Node on which mouse is currently over

  /**
  constructor: pass appropriate values to the parent class
  @param source The source of the Event
  @param id     The ID of the Event
  @param command The Event's command
  */
  public MouseOverCellEvent(Object source, int id, String command)
  {
    super(source, id, command);
    if (Statics.INSTRUMENT)
      System.out.println("new MouseOverCellEvent: id= 0x"+Integer.toHexString(super.getID())+
                         " command= "+super.getActionCommand());
  }

  public MouseOverCellEvent(Object source, int id, String command, double cellId)
  {
    super(source, id, command);
    this.cellId = cellId;
    if (Statics.INSTRUMENT)
      System.out.println("new MouseOverCellEvent: id= 0x" +Integer.toHexString(super.getID())+
                         " command= "+super.getActionCommand()+
                         " cell ID = "+this.cellId);
  }

  public void setNode(Node n){

    this.node=n;
  }

  public Node getNode(){

    return this.node;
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

  /** convert the MouseOverCellEvent properties to a HashMap.
    @return HashMap with information from MouseOverCellEvent.
  **/
  public HashMap toMap()
  {
    properties = super.toMap();
    properties.put("cellId",new Double(cellId));
    properties.put("Node",node);
    return properties;
  }

}
