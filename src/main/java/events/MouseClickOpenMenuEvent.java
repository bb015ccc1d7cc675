package events;

import fenrevel.Node;
import fenrevel.Statics;

import java.util.HashMap;

//An HCEvent used to pass information about an AWT Mouse click event on a Cell
public class MouseClickOpenMenuEvent extends HCEvent
{
  /* public constants */
  public static final String MOUSE_CLICK_ON_CELL_COMMAND = "MOUSE_CLICK_ON_CELL_COMMAND";
  /* private instance variables */
  private double cellId;
  protected Node node;  //Allow access to the Node on which mouse is currently over

  public MouseClickOpenMenuEvent(Object source, int id, String command)
  {
    super(source, id, command);
    if (Statics.INSTRUMENT)
      System.out.println("new MouseClickOpenMenu: id= 0x"+Integer.toHexString(super.getID())+
                         " command= "+super.getActionCommand());
  }

  public MouseClickOpenMenuEvent(Object source, int id, String command, double cellId)
  {
    super(source, id, command);
    this.cellId = cellId;
    if (Statics.INSTRUMENT)
      System.out.println("new MouseClickOpenMenu: id= 0x" +Integer.toHexString(super.getID())+
                         " command= "+super.getActionCommand()+
                         " cell ID = "+this.cellId);
  }

  /**
  Allows setting/resetting the cell Id at any time
  @param cellId ID of the cell for this event
  */
  public void setCellId(double cellId)
  {
    if (Statics.INSTRUMENT)
      System.out.println("MouseClickOpenMenuEvent: setting cell id: "+cellId);
    this.cellId = cellId;
  }
  public void setNode(Node n){
    
    this.node=n;
  }
  
  public Node getNode(){
    
    return this.node;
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
  
  /** convert the MouseClickOpenMenuEvent properties to a HashMap.
    @return HashMap with information from MouseClickOpenMenuEvent.
  **/
  public HashMap toMap()
  {
    properties = super.toMap();
    properties.put("cellId",new Double(cellId));
    properties.put("Node",node);
    return properties;
  }

}
