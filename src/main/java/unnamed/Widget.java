package unnamed;

import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a display target
 *
 */
public abstract class Widget extends SerialObject {
	// property tables
	public String text;
	public Style skin = new Style();
	public int styleFlags;
	public int eventMask = 0;
	public int listIndex = -1;
	public int groupIndex = -1;

	//layout
	public int posX, posY;
	public int anchorX, anchorY;
	public int width = 0, height = 0;
	public int limitX = Widget.unsetValue, limitY = Widget.unsetValue;
	
	//area left for the content after border and padding
	public int drawX = 0, drawY = 0, drawWidth = 0, drawHeight = 0;
	public boolean focusedFlag = false;
	public TextValue caption = null;
	public boolean inactive = false;
	public TextValue activeText = null;
	
	public MobiletScreen owner;
	public SerialObject parent;

	
	public WidgetList childList = null;
	
	public int extraFlags = 0;
	public TextValue defaultText = UiConstants.SELECT_BRACKET_TEXT;
	
	/**
	 * Constant representing no value
	 */
	public static int unsetValue = -8768;
	
	//Clipping
	public static int viewLeft = 0;
	public static int viewTop = 0;
	public static int viewHeight = 0;
	public static int viewRight = 0;
	public static int marginTop = 0;
	public static int bottomPadding = 0;
	
	//Skip flags
	public static boolean forceDraw = true;
	public static boolean renderLocked = false;
	public static int layoutDepth = 0; //nesting depth of size queries; visibility checks are skipped while above zero
	
	public static boolean layoutPending = false;
	
	//render content (text, skin) packed as 'Style'
	public abstract void paintContent( GfxContext g );
	
	//create sizing for the contained content
	public abstract void layoutContent();

	/**
	 * Determines if this element has content
	 * @return boolean - True if the element has content
	 */
	public boolean hasContent() {
		return skin.label != null || skin.fontName != null; 
	}
	 
	public boolean isSelectable(){
		return false;
	}
	
	public void setFocused( boolean focused ) {
		focusedFlag = focused;
	}
	
	/**
	 * Paints the skin background and border boxes at the widget's coordinates, then narrows the
	 * draw area by the padding before paintContent.
	 * 
	 * @param g graphics object to render onto
	 */
	public final void paint ( GfxContext g ) { 
		drawWidth = width;
		drawHeight = height;
		drawX = posX;
		drawY = posY;
		ImageHolder loaded = null;
		 
		// A focused widget with a size limit asks the owner to paint its child once.
		if(focusedFlag && (limitX != Widget.unsetValue || limitY != Widget.unsetValue)){
			owner.paintChildOnce = true;
		}
		
		//skip widgets outside the visible area
		if (layoutDepth == 0) {
			if (drawY + drawHeight < viewTop || drawY > viewTop + viewHeight + marginTop + bottomPadding)
				return;
			if (drawX > viewRight || drawX + drawWidth < viewLeft)
				return;
		}
		if ((focusedFlag ? skin.label : skin.fontName) != null &&
				(skin.flags == 0 || forceDraw) ) {
			if (activeText == null) {
				activeText = focusedFlag ? skin.label : skin.fontName;
			} else if (activeText.matches(focusedFlag ? skin.label : skin.fontName) != 1) {
				loaded = null;
				activeText = focusedFlag ? skin.label : skin.fontName;
			}
			// Try to load background
			try {
				loaded = ResourceCache.instance.getOrCreate(skin.value.value, activeText.value, true, 0);
			} catch (Exception e) {
			}

			//we have a drawable style
			if( loaded != null && loaded.hasImage() )  {
				ImageWrapper i = loaded.image;
				int clipH = g.getClipHeight();
				int clipW = g.getClipWidth();
				int clipX = g.getClipX();
				int clipY = g.getClipY();

				// The caller's clip is saved above and restored after drawing, so the tiled image
				// cannot change the clip for widgets painted later.
				g.clipRect(posX, posY, width, height);
				//tile the image, otherwise center it; 20 is the top-left anchor
				if( skin.flags > 0)
					for( int x = 0; x < width / i.getWidth() + 1; x ++)
						for( int y = 0; y < height / i.getHeight() + 1; y ++ )
							g.drawImage( i, posX + x * i.getWidth(), posY + y * i.getHeight(), 20 );
				else
					g.drawImage(i, posX + (width-i.getWidth())/2 , posY + (height-i.getHeight())/2, 20 );

				g.setClip(clipX, clipY, clipW, clipH);
			}//default color display
			else {
				g.setColor( focusedFlag ? skin.focusedFillColor : skin.fillColor );
				g.fillRect(drawX, drawY, drawWidth, drawHeight);
			}
		}
		//no style: fill with base color
		else if (!inactive) {
			g.setColor( focusedFlag ? skin.focusedFillColor : skin.fillColor );
			g.fillRect(drawX, drawY, drawWidth, drawHeight);
		}
		//draw boxes
		for (int i = 0; i < skin.borderWidth; i++) {
			// Each border pass draws a 1-pixel rectangle and shrinks the area by one pixel per
			// side; with visible 2 and width 50 the content width becomes 46.
			g.setColor( focusedFlag ? skin.focusedBorderColor : skin.borderColor);
			g.drawRect(drawX, drawY, drawWidth - 1, drawHeight - 1);
			drawX ++;
			drawY ++;
			drawWidth -= 2;
			drawHeight -= 2;
		}
		//do content
		drawX += skin.paddingLeft;
		drawY += skin.paddingTop;
		drawWidth -= skin.paddingLeft + skin.paddingRight;
		drawHeight -= skin.paddingTop + skin.paddingBottom;
		
		paintContent( g );
	}
	
	
	/**
	 * Obtains the width
	 * 
	 * @return int - Width
	 */
	public final int getWidth() {
		//sizes are only known after a layout
		if(height <= 0 || width <= 0){
			layoutDepth++;
			layout();
			layoutDepth--;
		}
		
		return width;
	}
	
	//Receives width, returns height
	public int setWidth(int width) {
	
		//sizes are only known after a layout
		if(height <= 0 || this.width <= 0){
			this.width = width;
			layoutDepth++;
			layout();
			layoutDepth--;
		}
		
		return height;
	}
	
	/**
	 * Performs layout calculations 
	 */
	public final void layout() { 
		//remove padding
		drawWidth = width;
		drawHeight = height;
		drawX = posX;
		drawY = posY;
		drawX += skin.paddingLeft;
		drawY += skin.paddingTop;
		drawWidth -= skin.paddingLeft + skin.paddingRight;
		drawHeight -= skin.paddingTop + skin.paddingBottom;
		//remove box
		if( skin.borderWidth > 0 ) {
			drawX += skin.borderWidth;
			drawY += skin.borderWidth;
			drawWidth  -= 2 * skin.borderWidth;
			drawHeight -= 2 * skin.borderWidth;
		}
		
		//skip widgets outside the visible area
		if(layoutDepth == 0 && !focusedFlag && layoutPending){
			if( posX > viewLeft + viewRight ||
					posY > viewTop + viewHeight + marginTop + bottomPadding
				){
				return;
			}
		}
			
		int preHeight = drawHeight;
		int preWidth = drawWidth;
		
		layoutContent( );
		
		//Adjust size to child
		if( preHeight != drawHeight ) height = drawHeight + skin.paddingTop + skin.paddingBottom + 2 * skin.borderWidth;
		if( preWidth != drawWidth ) width = drawWidth + skin.paddingLeft + skin.paddingRight + 2 * skin.borderWidth;
		
		if(focusedFlag)
			layoutPending = true;
	}
	
	/**
	 * Sets the text of the widget
	 * 
	 * @param text - TextValue to use for display
	 */
	public final void setText (TextValue text) {
		this.text = TextValue.toStr(text);
	}

	/**
	 * Gets the text of the widget
	 * 
	 * @return TextValue - Text represented by the widget
	 */
	public final TextValue getTextObject() {
		return new TextValue(text);
	}
	public void setSkin(Style skin) {
		this.skin = skin;
	}
	public static boolean isAlwaysEnabled(){
		return true;
	}
	
	/**
	 * Sets the skin state
	 * 
	 * @param inactive - 1 to skip the base color fill when no style is drawn
	 */
	public final void setInactive(int inactive) {
		this.inactive = inactive == 1;
	}

	public final void setPosition( int x, int y ) {
		posX = x;
		posY = y;
	}

	public final void setAnchor( int anchorX, int anchorY ) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}
	
	public final void setLimits( int limitX, int limitY) {
		this.limitX = limitX;
		this.limitY = limitY;
	}
	
	public final void setSize( int width, int height ) {
		this.width = width;
		this.height = height;
	}

	public int getTextWidth( TextValue value ) {
		return 0;
	}
	
	//event calling
	public int handleKey( int key ) {
		// Key 205 with event bit 8 and numeric keys with bit 0x400 are queued as events; the
		// return value is 1 when the key was used.
		if( key == 205 && ( eventMask & 8 ) != 0 ){
			queueEvent( 8, key );	
			return 1;
		} else if( KeyMapper.isNumericKey( key ) && ( eventMask & 0x400 ) != 0 ) {
			queueEvent( 1024, key );	
			return 1;
		} else {
			return 0;
		}
	}
	
	public int hitTest( int x, int y, int pointerEvent){
		
		int ret = 0;
		if( posX <= x && posX + width >= x && posY <= y && posY + height >= y )
            ret = 1;
            
        // A nonzero pointerEvent is queued as an event only after a hit.
        if( pointerEvent != 0 && ret == 1 ) {
        	queuePointerEvent( pointerEvent );
        }
        
        return ret;
	}
	
	public int mapKeyCode( int keyCode ) {
		return -1;
	}

	public int getPriority( int keyCode ) {
		return 0;
	}
	
	public final boolean write(DataOutputStream oos, StructFactory produce, Hashtable book) throws Exception {
		throw new Exception("Seralization / Deserialization of graphics library not supported");
	}
	
	public final int getFocusFlag(){
		if(focusedFlag)return 1; else return 0;
	}
	public void setFocusedFlag(int focusedFlag){
		this.focusedFlag = focusedFlag==1;
	}

	private void queueEvent( int event, int keyCode ) {
		ReturnObject ro = new ReturnObject();
		ro.name = text;
		ro.index = event;
		ro.count = keyCode;
			
		Vector attr;
		if(( attr = (Vector)owner.attributes.get("WELTALIN_RET_OBJECT")) == null)
			attr = new Vector();
		attr.addElement(ro);
		owner.attributes.put("WELTALIN_RET_OBJECT", attr);
	}
	
	private void queuePointerEvent(int pointerEvent){
		int event = 0;
		if ( pointerEvent == MobiletScreen.mode ) {
			if( (eventMask & 8) != 0)event = 8;
		} else if ( pointerEvent == MobiletScreen.altMode ) {
			if( (eventMask & 2) != 0)event = 2;
		}
		
		if(event != 0){
			ReturnObject ro = new ReturnObject();
			ro.name = text;
			ro.index = event;
			ro.count = -10000;
			
			Vector attr;
			if(( attr = (Vector)owner.attributes.get("WELTALIN_RET_OBJECT")) == null)
				attr = new Vector();
			attr.addElement(ro);
			owner.attributes.put("WELTALIN_RET_OBJECT", attr);
		}
	}
	
}
