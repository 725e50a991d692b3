package unnamed;

public final class ScreenController extends MobiletBase {
	
	public SplashScreen bridge = null;
	
	public final void execute(SerialObject value, int status, MobiletBase source) {
		this.bridge = new SplashScreen();
		bridge.attach(source);
	}
	
	public final void handleEvent(ComponentGroup owner, Style type, Widget source, TextValue target, Message2 message) {
		bridge.init(owner, type, source, target, message);
	}

	public final void handlePair(int x, int y) {
		setListener(bridge);
		bridge.show(x, y);
	}

	public final void handleIndex(int content) {
		bridge.closeSplash();
	}

}
