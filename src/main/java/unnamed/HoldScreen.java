/*
 * Wraps a SplashScreen as a MobiletBase: execute creates and attaches it and must run first, and
 * the other methods forward init, show and close to it, making it the listener before showing.
 */
package unnamed;

public final class HoldScreen extends MobiletBase {
	
	public SplashScreen splash = null;
	
	public final void execute(SerialObject params, int mode, MobiletBase host) {
		this.splash = new SplashScreen();
		splash.attach(host);
	}
	
	public final void initHoldScreen(ComponentGroup header, Style style, Widget background, TextValue name, Message request) {
		splash.init(header, style, background, name, request);
	}

	public final void showHoldScreen(int mode, int progress) {
		setListener(splash);
		splash.show(mode, progress);
	}

	public final void closeHoldScreen(int value) {
		splash.closeSplash();
	}

}
