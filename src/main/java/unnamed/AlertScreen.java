/*
 * Shows an alert made of an optional icon above wrapped message text, centred vertically in the
 * component's height, with an optional soft key bar of two labels placed below the view area.
 * configure sets the key mode, style and labels and has to run before showMessage, because
 * showMessage lays out the icon, message and soft keys from the fields as they are at that moment.
 * Key codes 101 and 102 act as the left and right keys, and a tap on the left or right half of the
 * alert sends the matching code.
 */
package unnamed;

public final class AlertScreen extends ComponentGroup {
    
    /**
     * iconType holds one of these; layoutAlert maps 1 to 4 to an image file and adds no icon for 0
     * or any other value.
     */
    private static final int ICON_NONE      = 0;
	private static final int ICON_INFO      = 1;
	private static final int ICON_QUESTION  = 2;
	private static final int ICON_WARNING   = 3;
	private static final int ICON_ERROR     = 4;

	public boolean visible = false;
	public boolean hasButton = true;
	public String leftLabel = "";
	public String rightLabel = "Dismiss";
	
	public PopupMenu softKeys;
	public Style softKeyStyle = null;
	
	public int iconType = ICON_NONE;
	public ThumbnailItem icon = null;
	public TextLayout message = null;

	
	/**
	 * flag 0 disables the soft keys and any other value enables them. Labels change only when at
	 * least one is given, and a null one becomes empty, so configure(1, s, "OK", null) leaves the
	 * right label empty.
	 */
	public final void configure(int flag, Style style, String leftText, String rightText) {
		if (flag == 0) {
			hasButton = false;
		} else {
			hasButton = true;
		}
		if (leftText != null || rightText != null) {
			this.leftLabel = leftText == null ? "" : leftText;
			this.rightLabel = rightText == null ? "" : rightText;
		}
		softKeyStyle = style;
	}
	
	private void buildSoftKeys() {
	    if (hasButton) {
			softKeys = new PopupMenu(new TextValue(leftLabel), new TextValue(rightLabel));
			softKeys.inactive2 = true;
            softKeys.setSkin(softKeyStyle != null ? softKeyStyle : new DefaultStyle());
        }
    }
	
	private void layoutAlert(TextLayout contents) {
		// The skin is saved and restored around resetLayout so the alert keeps its style.
		Style saveSkin = skin;
		resetLayout();
		skin = saveSkin;
		visible = true;
        String iconName = null;
            switch (iconType) {
            case ICON_INFO:
                iconName = "info.png";
                break;
            case ICON_QUESTION:
                iconName = "question.png";
                break;
            case ICON_WARNING:
                iconName = "warning.png";
                break;
            case ICON_ERROR:
                iconName = "error.png";
                break;
            }
	    if (iconName != null) {
	        icon = new ThumbnailItem("components", iconName, true);
	        icon.styleFlags = 2;
	        icon.setInactive(1);
	        addChild(icon);
	    }
        addChild(contents);
        buildSoftKeys();
	}
	
	public final void showMessage(String text) {
		message = new TextLayout(new TextValue(text), -100, 10, 2, skin != null ? skin : new DefaultStyle(), null, null, 1);
        layoutAlert(message);
	}
	
	
    /**
     * The value returned by setWidth is used as a laid-out height. Example: with height 300, an
     * icon of 40 and a message of 100 at viewTop 0 and no overlay, the icon lands at 80 and the
     * message at 120. A message that runs past the view bottom is moved up, and if the icon then
     * rises above the top, the icon is pinned at the top with the message right below it.
     */
    public final void layoutContent() {
        int overlayHeight = owner.overlay != null ? owner.overlay.height : 0;
            if (softKeys != null) {
                softKeys.setPosition(Widget.viewLeft, Widget.viewTop + Widget.viewHeight + overlayHeight);
                softKeys.setSize(owner.menu != null ? owner.menu.width : Widget.viewRight, owner.menu != null ? owner.menu.height : 20);
                softKeys.setWidth(width);
            }
            
            int contentHeight = (icon != null ? icon.setWidth(width) : 0) + message.setWidth(width);
            int messageHeight = message.setWidth(width);
            int messageY = Widget.viewTop + overlayHeight + (height - contentHeight) / 2 + (icon != null ? icon.setWidth(width) : 0);
            if (messageY + messageHeight > Widget.viewTop + overlayHeight + Widget.viewHeight + 0) {
                messageY = Widget.viewTop + overlayHeight + Widget.viewHeight - messageHeight;
            }
            int yIcon = messageY - (icon != null ? icon.setWidth(width) : 0);
            
            if (yIcon < Widget.viewTop + overlayHeight) {
                messageY = Widget.viewTop + overlayHeight + (icon != null ? icon.setWidth(width) : 0);
                yIcon = Widget.viewTop + overlayHeight;
            }

            super.layoutContent();
            
            if (icon != null) {
                icon.setPosition(Widget.viewLeft + (width - icon.getWidth()) / 2, yIcon);
            }
        message.setPosition(Widget.viewLeft, messageY);
    }
		
	public final void paintContent(GfxContext gfx) {
		super.paintContent(gfx);
		if (hasButton) {
	        softKeys.owner = owner;
		    softKeys.paint(gfx);
		}
	}
	
	/**
	 * Only a key whose label is non-empty hides the alert, forces a repaint and reaches the soft
	 * keys; every key is reported as handled by returning 1.
	 */
	public final int handleKey(int keyCode) {
		if (hasButton && (keyCode == 102 && rightLabel != null && rightLabel.length() > 0 || keyCode == 101 && leftLabel != null && leftLabel.length() > 0)) {
			visible = false;
			owner.forceRepaint = true;
			softKeys.handleKey(keyCode);
		}
		return 1;
	}
	
	public final int queueEvent(int mouseX, int mouseY) {
		if (hasButton == false) {
			return 0;
		}
		// The hit area reaches below the alert by the soft key bar height. With posX 0 and width
		// 240, a tap at x 120 counts as the right key.
		if (posX <= mouseX && posX + width >= mouseX && posY <= mouseY && posY + height + softKeys.height >= mouseY) {
			if (posX + width / 2 <= mouseX) {
				handleKey(102);
			} else {
				handleKey(101);
			}
			return 1;
		}
		return 0;
	}


    
}
