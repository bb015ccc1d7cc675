/*
 * A doubly linked list of LinkedNode values with head, tail and a size counter. Values are
 * appended at the tail. Entries can be removed from either end, by node identity, or by the first
 * equal value, and each removal relinks the neighbours' next and prev pointers. copyTo writes the
 * values out in order from head to tail.
 */
package fenrevel;

public class ObjectList
{
    int size = 0;
    LinkedNode head = null, tail = null;
    public ObjectList()
    {}

    public int getSize()
    {
        return size;
    }

    public LinkedNode getHead()
    {
        return head;
    }
    public LinkedNode getTail()
    {
        return tail;
    }

    public void clear()
    {
        tail = head = null;
        size = 0;
    }
    
    public void removeFirst()
    {
        // When head is the only node, both head and tail become null, leaving the list empty.
        if (head != null && head.next != null) {
            head = head.next;
                head.prev = null;
            }
        else 
            head = tail = null;
        size--;
    }

    public void removeLast()
    {
        if (tail != null && tail.prev != null) {
            tail = tail.prev;
                tail.next = null;
            }
        else 
            head = tail= null;
        size--;
    }
        
    /**
     * The two ends are handled first, so the scan below can assume every interior node has both
     * neighbours. A node that is not in the list is ignored and size stays the same.
     */
    public void remove(LinkedNode t)
    {
        if (t == head)
        {
            removeFirst();
            return;
        } 
        if (t == tail) {
            removeLast();
            return;
        }
        LinkedNode tmp = head.next;
        while (tmp != tail) {
            if (tmp == t) {
                tmp.prev.next = tmp.next;
                tmp.next.prev = tmp.prev;
                size--;
                return;
            }
            tmp = tmp.next;
        }   // Element wasn't in list -- OK to ignore...
    }

    public void removeValue(Object x)
    {
        // The head is checked, then the tail, then the interior from head.next up to but excluding
        // tail. Only the first match found is unlinked.
        if (head.value.equals(x))
            removeFirst();
        else if (tail.value.equals(x)) {
            removeLast();
        }
        else {
            // Search for this via equals()
            LinkedNode tmp = head.next;
            while (tmp != tail) {
                if (tmp.value.equals(x)) {
                    tmp.prev.next = tmp.next;
                    tmp.next.prev = tmp.prev;
                    size--;
                    return;
                }
                tmp = tmp.next;
            }   // Element wasn't in list -- OK to ignore...
        }
    }

    /**
     * An empty list gets one node that is both head and tail. Otherwise the new node is linked
     * after tail and becomes the tail.
     */
    public void addLast(Object toAdd)
    {
        if (head == null)    
            tail = head = new LinkedNode(toAdd); // isEmpty
        else {
            tail.next = new LinkedNode(toAdd);
            tail.next.prev = tail;
            tail = tail.next;
        }
        size++;
    }

    /**
     * dst needs at least getSize() slots. Values are written from index 0 in order from head to
     * tail.
     */
    public void copyTo(Object[] dst)
    {
            LinkedNode tmp = head;
            int i = 0;
            while (tmp != null) {
                dst[i++] = tmp.value;
                tmp = tmp.next;
            }
    }
}
