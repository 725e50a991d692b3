/*
 * Holds objects in arrival order: push appends an item and notifies one thread waiting on the
 * queue's monitor, and pop removes and returns the oldest item, or null when the queue is empty.
 */
package unnamed;

import java.util.Vector;

public final class FifoQueue
{
    public Vector items;

    public FifoQueue()
    {
        items = new Vector();
    }

    public final synchronized void push(Object msg)
    {
        items.addElement(msg);
        notify();
    }

    public final synchronized Object pop()
    {
        Object msg = null;

        if (items.size() > 0)
        {
            msg = items.elementAt(0);
            items.removeElementAt(0);
        }

        return msg;
    }

    public final int size()
    {
        return items.size();
    }
}
