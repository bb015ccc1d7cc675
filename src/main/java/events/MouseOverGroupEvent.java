package events;

import fenrevel.GroupNode;
import fenrevel.Statics;

import java.util.HashMap;

/**
 An HCEvent used to pass information about an AWT MouseOver event on a Cell group
*/
public class MouseOverGroupEvent extends MouseMotionEvent
{
  /* public constants */
  public static final String MOUSE_OVER_GROUP_COMMAND = "MOUSE_OVER_GROUP_COMMAND";
  /* protected instance variables */
  protected double cellId;
  protected GroupNode group;

  public MouseOverGroupEvent(Object source, int id, String command)
  {
    super(source, id, command);
    if (Statics.INSTRUMENT)
      System.out.println("new MouseOverGroupEvent: id= 0x"+Integer.toHexString(super.getID())+
                         " command= "+super.getActionCommand());
  }
  
  public MouseOverGroupEvent(Object source, int id, String command, double cellId)
  {
    super(source, id, command);
    this.cellId = cellId;
    if (Statics.INSTRUMENT)
      System.out.println("new MouseOverGroupEvent: id= 0x" +Integer.toHexString(super.getID())+
                         " command= "+super.getActionCommand()+
                         " cell ID = "+this.cellId);
  }
  
  public void setGroup(GroupNode n){
    
    this.group = n;
  }
  
  public GroupNode getGroup(){
    
    return this.group;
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
  
  /** convert the MouseOverGroupEvent properties to a HashMap.
    @return HashMap with information from MouseOverGroupEvent.
  **/
public HashMap toMap()
  {
    properties = super.toMap();
    properties.put("cellId",new Double(cellId));
    properties.put("Node",group);
    String title = (String) this.group.getData("TITLE");
    properties.put("Title",title);
    return properties;
  }

}
