/*
 * A first-in, first-out queue over a Vector, locked on the instance: enqueue appends and wakes one
 * waiting thread, dequeue returns the head or null when empty, and removeMessages filters entries
 * by label and id.
 */
package unnamed;

import java.util.Vector;

public final class MessageQueue {
   private Vector items;

   public final synchronized void enqueue( Object item ) {
      this.items.addElement( item );
      this.notify();
   }

   public final synchronized Object dequeue() {
      if ( this.items.size() > 0 ) {
         Object item = this.items.elementAt( 0 );
         this.items.removeElementAt( 0 );
         return item;
      } else {
         return null;
      }
   }

   public final synchronized void removeMessages( String label, int id ) {
      int i = 0;
      while ( i < this.items.size() ) {
         Message message = (Message)this.items.elementAt( i );
         // an id of -1 matches every message with the label
         if ( message.label.equals( label ) && ( id == -1 || message.id == id ) ) {
            this.items.removeElementAt( i );
         } else {
            // Advance only when nothing was removed, since a removal shifts the next element into
            // slot i.
            ++i;
         }
      }

   }

   public final int size() {
      return this.items.size();
   }

   public MessageQueue() {
      this.items = new Vector();
   }
}
