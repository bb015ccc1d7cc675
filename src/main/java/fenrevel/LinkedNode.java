/*
 * Node of a doubly linked list, holding one value plus forward and backward links.
 */
package fenrevel;

public class LinkedNode {

  Object value;
  LinkedNode next = null;
  LinkedNode prev = null;
  public LinkedNode(Object val)  {
    value = val;
  }
}
