/*
 * Tracks focus over widgets kept as a list of groups, each group a Vector of widgets in the order
 * they were added. addItem builds the groups and stores each widget's group and list index in the
 * widget. focusAt asks resolveTarget for the new position, which applies the wrap modes and moves
 * groupIndex and itemIndex. It then unfocuses the old widget, focuses the new one and queues
 * ReturnObject events in the host's attributes. handlePointer focuses the widget under a point
 * through focusAt, while focusItem jumps to a known widget without queueing events.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
Keeps track of the focused widget among widgets arranged in groups, and moves the focus between them.
*/
public final class FocusNavigator extends SerialObject {
	public MobiletScreen host;
	/**
	 * Each element is one group's Vector of widgets; groupIndex and itemIndex index into it, and
	 * -1 in both means nothing is focused.
	 */
	public Vector items;
	public int itemIndex;
	public int groupIndex;
	/**
	 * Set by markNewGroup or by an added item with style flag 2; the next addItem then opens a new
	 * group and clears it.
	 */
	public boolean startNewGroup;
	public boolean focused;

	/**
	 * Mode 0 makes resolveTarget return null at an edge, 1 continues into a neighbouring group, 2
	 * wraps within the same group or jumps to the first or last group; host.keyMode 2 forces the
	 * horizontal mode to 1 for all later calls.
	 */
	private int horizontalMode;
	private int verticalMode;
	
	//construction
	public FocusNavigator( MobiletScreen host ) {
		groupIndex = itemIndex = -1;
		focused = startNewGroup = false;
		horizontalMode = verticalMode = 0;
		
		this.host = host;
		items = new Vector();
	}

	public final void setWrapModes( int horizontalMode, int verticalMode ) {
		this.horizontalMode = horizontalMode;
		this.verticalMode = verticalMode;
	}

	public final boolean hasPrevious() {
		if ( itemIndex > 0 ) {
			return true;
		}
		Widget w;
		if ( ( w = currentItem() ) == null )
			return false;
			
		if ( w instanceof ComponentGroup ) {
			return ComponentGroup.hasPreviousInside( );
		}
		
		return false; //no scrollable component active
	}
	
	public final boolean hasNext() {
		// True while the current group has an element after itemIndex; otherwise a focused
		// ComponentGroup decides.
		if ( items.size() > 0 && itemIndex >= 0 && ( ( (Vector)items.elementAt( groupIndex ) ).size() > itemIndex + 1 ) ) {
			return true;
		}
		
		Widget w;
		if ( ( w = currentItem() ) == null )
			return false;
		
		if ( w instanceof ComponentGroup ) {
			return ComponentGroup.hasNextInside( );
		}
			
		return false;
	}
	
	public final boolean hasPreviousGroup() {
		if ( groupIndex > 0 ) {
			return true;
		}
		Widget w;
		if ( ( w = currentItem() ) == null )
			return false;
		if ( w instanceof ComponentGroup ) {
			return ((ComponentGroup)w).isPressable( );
		}
		
		return false; //no scrollable component active
		
	}
	
	public final boolean hasNextGroup() {
		// True while a group exists after groupIndex; otherwise a focused ComponentGroup decides.
		if ( groupIndex >= 0 && items.size() > groupIndex + 1 ) {
			return true;
		}
		
		Widget w;
		if ( ( w = currentItem() ) == null )
			return false;
			
		if ( w instanceof ComponentGroup ) {
			return ((ComponentGroup)w).isClickable( );
		}
		
		return false; //no scrollable component active
	}
	
	public final Widget currentItem() {
		// Any failure, including the -1 indices of an unfocused navigator or indices left past the
		// current groups, yields null.
		try {
			Vector group;
			if ( ( group = (Vector)items.elementAt( groupIndex ) ) == null )
				return null;
			return (Widget)group.elementAt( itemIndex );
		} catch ( Exception e ) { return null; }
	}
	
	
	//ITEMS
	public final void reset() {
		items.removeAllElements();
		groupIndex = itemIndex = -1;
		startNewGroup = false;
	}

	public final void markNewGroup() {
		startNewGroup = true;
	}
	
	public final void addItem( Widget item ) {
		try {
			Vector group;
			// The first item always opens a group, so later items can append to the last one. Any
			// failure, such as a null item, is printed and ignored.
			if ( startNewGroup || items.size() == 0 ) {
				group = new Vector();
				group.addElement( item );
				items.addElement( group );
				item.listIndex = 0;
				item.groupIndex = items.size( ) - 1;
				startNewGroup = false;
			} else {
				int i = items.size( ) - 1;
				if( ( group = (Vector)items.elementAt( i ) ) == null )
					group = new Vector();
				group.addElement( item );
				item.listIndex = group.size( ) - 1;
				// Writing the group back is needed when a null slot was replaced by a fresh
				// Vector.
				items.setElementAt( group, i );
				item.groupIndex = i;
			}
			//style flag 2: the next item starts a new group
			startNewGroup = ( item.styleFlags & 2 ) != 0;
		} catch ( Exception e ) { 
			e.printStackTrace(); 
		}
	}
	
	public final boolean focusAt(int item, int groupID, int count){
		// The old position is copied first because resolveTarget overwrites itemIndex and
		// groupIndex when it finds a target. Returns false only when no target resolves.
		int itemIndexTmp = itemIndex;
		int groupIndexTmp = groupIndex;
		Widget w;
		if ( ( w = resolveTarget( item, groupID ) ) == null )
			return false;
		
		if( itemIndexTmp >= 0 && groupIndexTmp >= 0) {
			Widget oldItem = null;
			// If the saved position no longer fits the groups, true is returned at once: the
			// indices have already moved, but no focus changes and no event is queued.
			if ( groupIndexTmp >= items.size() )
				return true;
			if ( itemIndexTmp >= ( (Vector)items.elementAt( groupIndexTmp ) ).size() )
				return true;
				
			//old
			oldItem = (Widget)((Vector)items.elementAt( groupIndexTmp ) ).elementAt( itemIndexTmp );
			setItemSelected( oldItem, false );
			//event bit 1: report losing the focus
			if( ( oldItem.eventMask & 1 ) != 0 ) {
				// Event index 1 reports the focus leaving this widget; the caller's count is
				// passed through, and the event is appended to the Vector under the host
				// attribute, which is created when absent.
				ReturnObject ro = new ReturnObject();
				ro.name = oldItem.text;
				ro.index = 1;
				ro.count = count;
				Vector attr;
				if(( attr = (Vector)host.attributes.get("WELTALIN_RET_OBJECT")) == null)
					attr = new Vector();
				attr.addElement(ro);
				host.attributes.put("WELTALIN_RET_OBJECT", attr);
			}
		}
		
		setItemSelected( w, true );
		//event bit 2: report gaining the focus
		if( ( w.eventMask & 2 ) != 0 ) {
			ReturnObject ro = new ReturnObject();
			ro.name = w.text;
			ro.index = 2;
			ro.count = count;
				
			Vector attr;
			if(( attr = (Vector)host.attributes.get("WELTALIN_RET_OBJECT")) == null)
				attr = new Vector();
			attr.addElement(ro);
			host.attributes.put("WELTALIN_RET_OBJECT", attr);
		}
		
		return true;
	}
	
	private static void setItemSelected( Widget item, boolean selected ) {
		item.setFocused( selected );
	}
	
	private Widget resolveTarget( int item, int groupID ) {
		switch(host.keyMode){
			case 2:
				horizontalMode = 1;
			break;
			default:
			break;
		}
		
		if ( items.size() == 0 )
			return null;
		// Asking for the current position gives null, so focusAt returns false.
		if ( groupID == groupIndex && item == itemIndex )
			return null;
			
		//moving inside the current group
		if( groupID == groupIndex && groupIndex >= 0 ) {
			if ( ( (Vector)items.elementAt( groupID ) ).size( ) <= item ) {
				switch ( horizontalMode ) {
					case 1: //continue in the next group
						if ( groupID == items.size() - 1 ) {
							item = ( (Vector)items.elementAt( groupID ) ).size( ) - 1;
							break;
						}
						groupID = ( groupID + 1 ) % items.size( );
						item = 0;
					break;
					case 2: //restart the group
						item = 0;
					break;
					default:
						return null; //no wrap, no clip
				}
			} else if ( item < 0 ) {
				switch ( horizontalMode ) {
					case 1: //continue in the previous group
						if ( groupID == 0 ) {
							item = 0;
							break;
						}
						if ( --groupID < 0 )
							groupID += items.size( );
						item = ( (Vector)items.elementAt( groupID ) ).size( ) - 1;
					break;
					case 2: //restart the group from its end
						item = ( (Vector)items.elementAt( groupID ) ).size( ) - 1;
					break;
					default:
						return null; //no wrap, no clip
				}
			}
		} 
		
		//moving across groups
		if( item == itemIndex && itemIndex >= 0 ) {
			if ( items.size() <= groupID ) {
				switch ( verticalMode ) {
					case 1:
						if ( item == ( (Vector)items.elementAt( items.size( ) - 1 ) ).size( ) - 1 ) {
							groupID = items.size( ) - 1;
							break;
						}
						groupID = 0;
						item = ( item + 1 ) % ( (Vector)items.elementAt( 0 ) ).size( );
					break;
					case 2:
						groupID = 0;
					break;
					default:
						return null; //no wrap, no clip
				}
			} else if ( groupID < 0 ) {
				switch ( verticalMode ) {
					case 1:
						if ( item == 0 ) {
							groupID = 0;
							break;
						}
						groupID = items.size( ) - 1;
						if ( --item < 0 )
							item = ( (Vector)items.elementAt( groupID ) ).size( ) - 1;
					break;
					case 2:
						groupID = items.size( ) - 1;
					break;
					default:
						return null;
				}
			}
			
			// Clamps to the target group's last item, so with sizes [3, 1] item 2 becomes item 0;
			// an empty group yields -1, and then null is returned.
			if ( ( (Vector)items.elementAt( groupID ) ).size( ) <= item )
				item = ( (Vector)items.elementAt( groupID ) ).size( ) - 1;
		}

		// Indices are committed only for a valid target; every null return leaves them unchanged.
		if ( item >= 0 && groupID >= 0 ) {
			itemIndex = item;
			groupIndex = groupID;
			return (Widget)( (Vector)items.elementAt( groupID ) ).elementAt( item );
		}
		return null;
	}
		
	public final void focusItem(Widget item){
		if(item == null)return;
		// Relies on the indices addItem stored in the widget; widgets never added keep -1 and are
		// ignored.
		if(item.listIndex == -1 || item.groupIndex == -1)return;
		
		Widget oldItem;
		if ( ( oldItem = currentItem() ) != null)
			oldItem.setFocused(false);
		itemIndex = item.listIndex;
		groupIndex = item.groupIndex;
		setItemSelected(item, true);
	}
	
	public final int handlePointer(int x, int y){
		int posX, posY, width, height;
		Vector group;
		Widget item=null;
		
		for(int i = 0; i < items.size(); i++){ 
			group = (Vector)items.elementAt(i);
			for ( int j = 0; j < group.size();j++){
				item = (Widget)group.elementAt( j );
				
				posX = 	item.posX;
				posY = 	item.posY;
				width = 	item.width;
				height = 	item.height;
				
	// Bounds are inclusive on every edge, and the first matching widget in group order wins.
	if( posX <= x && posX + width >= x && posY <= y && posY + height >= y ){
				focusAt(j, i, -10000);
				// The widget's own hitTest with pointer event 0 gives the result, so the base
				// version queues nothing here.
				return item.hitTest( x, y,0 );
			}
			}
		}
		return 0;
	}

	/**
	 * Always throws, so this object cannot be serialized.
	 */
	public final boolean write(DataOutputStream oos, StructFactory produce, Hashtable book) throws Exception {
		throw new Exception("Seralization / Deserialization of graphics library not supported");
	}
	
}
