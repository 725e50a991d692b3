package unnamed;

public final class AlertScreen extends ComponentGroup {
    
    private static final int ICON_NONE      = 0;
	private static final int ICON_INFO      = 1;
	private static final int ICON_QUESTION  = 2;
	private static final int ICON_WARNING   = 3;
	private static final int ICON_ERROR     = 4;

	public boolean visible = false;
	public boolean hasButton = true;
	public String title = "";
	public String buttonLabel = "Dismiss";
	
	public PopupMenu body;
	public Style display = null;
	
	public int iconType = ICON_NONE;
	public ThumbnailItem icon = null;
	public TextLayout buttonBar = null;

	
	public final void configure(int flag, Style style, String titleText, String buttonText) {
		if (flag == 0) {
			hasButton = false;
		} else {
			hasButton = true;
		}
		if (titleText != null || buttonText != null) {
			this.title = titleText == null ? "" : titleText;
			this.buttonLabel = buttonText == null ? "" : buttonText;
		}
		display = style;
	}
	
	private void buildButtons() {
	    if (hasButton) {
			body = new PopupMenu(new TextValue(title), new TextValue(buttonLabel));
			body.inactive2 = true;
            body.setSkin(display != null ? display : new DefaultStyle());
        }
    }
	
	private void layoutAlert(TextLayout contents) {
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
        buildButtons();
	}
	
	public final void showMessage(String text) {
		buttonBar = new TextLayout(new TextValue(text), -100, 10, 2, skin != null ? skin : new DefaultStyle(), null, null, 1);
        layoutAlert(buttonBar);
	}
	
	
    public final void layoutContent() {
        int yTitle = owner.overlay != null ? owner.overlay.height : 0;
            if (body != null) {
                body.setPosition(Widget.viewLeft, Widget.viewTop + Widget.viewHeight + yTitle);
                body.setSize(owner.menu != null ? owner.menu.width : Widget.viewRight, owner.menu != null ? owner.menu.height : 20);
                body.setWidth(width);
            }
            
            int topHeight = (icon != null ? icon.setWidth(width) : 0) + buttonBar.setWidth(width);
            int middle = buttonBar.setWidth(width);
            int yButtons = Widget.viewTop + yTitle + (height - topHeight) / 2 + (icon != null ? icon.setWidth(width) : 0);
            if (yButtons + middle > Widget.viewTop + yTitle + Widget.viewHeight + 0) {
                yButtons = Widget.viewTop + yTitle + Widget.viewHeight - middle;
            }
            int yIcon = yButtons - (icon != null ? icon.setWidth(width) : 0);
            
            if (yIcon < Widget.viewTop + yTitle) {
                yButtons = Widget.viewTop + yTitle + (icon != null ? icon.setWidth(width) : 0);
                yIcon = Widget.viewTop + yTitle;
            }

            super.layoutContent();
            
            if (icon != null) {
                icon.setPosition(Widget.viewLeft + (width - icon.getWidth()) / 2, yIcon);
            }
        buttonBar.setPosition(Widget.viewLeft, yButtons);
    }
		
	public final void paintContent(GfxContext gfx) {
		super.paintContent(gfx);
		if (hasButton) {
	        body.owner = owner;
		    body.paint(gfx);
		}
	}
	
	public final int handleKey(int keyCode) {
		if (hasButton && (keyCode == 102 && buttonLabel != null && buttonLabel.length() > 0 || keyCode == 101 && title != null && title.length() > 0)) {
			visible = false;
			owner.forceRepaint = true;
			body.handleKey(keyCode);
		}
		return 1;
	}
	
	public final int queueEvent(int mouseX, int mouseY) {
		if (hasButton == false) {
			return 0;
		}
		if (posX <= mouseX && posX + width >= mouseX && posY <= mouseY && posY + height + body.height >= mouseY) {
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
