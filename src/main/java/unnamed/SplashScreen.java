package unnamed;

/**
   Initial splash screen and progress indicator.
   <p/>
   @keyword widget 
 */
public final class SplashScreen extends ActionHandler {
    public Message request;

    /**
     * Number of progress cells; the cycle in onTimer runs 0 up to this count.
     */
    public int itemCount = 5;
    public int mode = 1;
    
    
    public int selected;
    public Style normalStyle;
    public Style highlightStyle;
    public Style defaultStyle;
    
    public PopupMenu cancelButton;
    public MobiletScreen canvas;
    public Widget background;
    public ComponentGroup header;
    
    public ThumbnailItem splash;
    public ComponentGroup [] items;
    
    public MobiletBase host;

    /**
       Set up the parts of the screen.
       @param header title
       @param defaultStyle skin
       @param background skin
       @param name of this Mobilet
       @param request the request the screen waits for
    */
    public final void init(ComponentGroup header, Style defaultStyle, Widget background,
	      TextValue name, Message request) {
	this.request = request;
	this.header = header;
	this.defaultStyle = defaultStyle; 
	this.background = background;
    }

    public final void attach(MobiletBase host) {
	this.host = host;
	canvas = new MobiletScreen();
	this.host.setScreen(canvas);	
	// Starts with one cell lit; each later step adds one.
	selected = 1;
    }

    public final void reset() throws Exception {
    }

    /**
     * Rebuilds the whole screen on every call, so earlier items and the cancel button are replaced
     * rather than reused.
     */
    public final void show(int mode, int progress) {
	this.mode = mode;
	int x = 0, y = 0;
	canvas.reset();
	if(background!= null) {
	    canvas.replaceCurrent(background,0);
	}
	if(header!= null) {
	    header.styleFlags = 2;
	    // The header sits 20 pixels below the top, at the current x, which is still 0 here.
	    header.setLimits(x,y+20);
	    canvas.showPage(header);
	}else {
	    splash = new ThumbnailItem("startupScreen", "mitrLogo.png", false);
	    splash.setFitToBounds(1);
	    splash.setSize(1,1);
	    splash.owner = canvas;
	    splash.layout();
	    // Centres the logo horizontally; with a view 240 wide and a logo 100 wide, x is 70.
	    x = (canvas.childX - splash.width)/2;
	    y = 20;
	    splash.setLimits(x,y);	    
	    canvas.showPage(splash);
	}
	//init normal, highlight styles
	normalStyle = new Style();
	normalStyle.borderColor = 0xffffff;
	highlightStyle =  new Style();
	highlightStyle.fillColor = 1211312;
	items = new ComponentGroup[itemCount];
	for(int i=0;i<itemCount;i++) {
	    items[i] = new ComponentGroup(new TextValue(""));
	    items[i].setAnchor(5, 5);
	    items[i].setSkin(highlightStyle);
	    // Cells begin a quarter of the way across and are spaced an eighth of the width apart;
	    // with a view 240 wide, cell i sits at 60 + 30*i.
	    items[i].setLimits(canvas.childX/4+i*canvas.childX/8, 40+(header == null ? splash.height : header.height));
	    canvas.showPage(items[i]);
	}
	cancelButton = new PopupMenu(new TextValue(""), new TextValue("Cancel")); 
	if(defaultStyle != null) cancelButton.setSkin(defaultStyle);
	canvas.setMenu(cancelButton);
	// The "SPLASH" timer repeats every 1000 ms; closeSplash removes it by the same name.
	startTimer(host, new TextValue("SPLASH"), 1000, -1, 1);
    }
	
    /** Delete the SPLASH timer, and the progress and Cancel that waited for the request */
    public final void closeSplash() {
	host.stopTimer(new TextValue("SPLASH"));
	canvas.reset();
    }
    
    public final int onTimer() {
	//advance the progress indicator by one step
	selected++;
	// After the last cell is lit the count goes back to 0, so every cell goes dark on the next
	// step and the bar starts over.
	if(selected == itemCount+1) selected = 0;
	for(int i=0; i<selected; i++) {
	    items[i].setSkin(highlightStyle);
	}
	for(int i=selected; i<itemCount; i++) {
	    items[i].setSkin(normalStyle);	
	}
	return 1;
    }

    public final int onKeyReleased() {
	return 1;
    }

    public final void onCommand (TextValue id) {
	// Ids are compared by exact text, so the case must match.
	if (id.matches(new TextValue("Background")) == 1) {	
	    host.startService();
	}else if (id.matches(new TextValue("Cancel")) == 1) {
	    if (request != null) host.abortRequest(request);
	}
    }

}
