/*
 * Keeps an ordered list of SerialObject children. Every mutating method marks the object dirty
 * before changing the list, so even a call with a bad index leaves it marked. write emits tag 4,
 * each child through writeObject and tag 6, then returns takeDirty(true). deserialize treats every
 * byte other than 6 as a child's type tag and appends the child read for it, keeping any existing
 * items.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class WidgetList extends SerialObject {
    private Vector items;
    
    // construction
    public WidgetList() {
        items = new Vector();
    }
        
    public WidgetList( int len ) {
        // len is only the initial capacity; the list starts empty.
        items = new Vector( len );
    }
    
    // methods
    public final void add( SerialObject child ) {
        markDirty();
        items.addElement( child );
    }
        
    public final void setAt( SerialObject child, int i ) {
        markDirty();
        items.setElementAt( child, i );
    }
    
    public final void removeAt( int i ) {
        markDirty();
        // Later items shift down one index.
        items.removeElementAt( i );
    }
    
    public final void removeAll() {
        markDirty();
        items.removeAllElements();
    }

    public final SerialObject get( int i ) {
        return (SerialObject)items.elementAt( i );
    }
    
    public final int size() {
        return items.size();
    }
    
	public final boolean write(DataOutputStream oos, StructFactory produce, Hashtable book) throws Throwable {
		SerialObject child;
		//tag 4 opens the list, tag 6 closes it
		oos.writeByte( 4 );
		for( int i = 0; i < items.size(); i++ ) {
			child = (SerialObject)items.elementAt( i );
			writeObject( child, oos, produce, book );
		}
		oos.writeByte( 6 );
		return takeDirty( true );    
	}
	
	public final void deserialize( DataInputStream ois, StructFactory produce, Hashtable book) throws Throwable {
		byte type;
		
		//read tagged children until the closing tag
		while( (type = ois.readByte()) != 6)
			items.addElement( readObjectOfType( type, ois, produce, book ) );
	}
}
