package events;

import java.util.HashMap;

public class MouseMotionEvent extends HCEvent
{
  public static final String MOUSE_MOTION_COMMAND = "MOUSE_MOTION_COMMAND";
  
  protected int x;
  protected int y;
  
  public MouseMotionEvent(Object source, int id, String command)
  {
    super(source, id, command);
  }
  
  public MouseMotionEvent(Object source, int id, String command, double cellId)
  {
    super(source, id, command);
  }
  
  /**
  Sets the coordinates of this event
  @param x X-coordinate
  @param y Y-coordinate
  */
  public void setCoords(int x, int y)
  {
    this.x = x;
    this.y = y;
  }
  
  
  /**
  Property accessor: retrieves x-coord
  */
  public int getX()
  {
    return x;
  }
  
  /**
  Property accessor: retrieves y-coord
  */
  public int getY()
  {
    return y;
  }
  
  /** convert the MouseMotionEvent properties to a HashMap.
    @return HashMap with information from MouseMotionEvent.
  **/
  public HashMap toMap()
  {
    properties = super.toMap();
    properties.put("x-coord",new Integer(x));
    properties.put("y-coord",new Integer(y));
    return properties;
  }
  
}
