package unnamed;

/**
 * Rebuilds every mobilet on its own thread. It clears the crashing flag when done, whether the
 * rebuild succeeded or failed.
 */
public final class RestartThread extends Thread {	
	public MobiletManager app;
	public String errorText;

	public RestartThread(MobiletManager manager, String errorText) {
		app = manager;
		this.errorText = errorText;
	}

	/**
	 * The order matters: close all mobilets, begin the session, commit the cache, then initialise
	 * and start the mobilets.
	 */
	public final void run() {
		try {
			app.closeAllMobilets(true);
			app.sessionManager.begin();
			MobiletManager.commitCache();
			app.initialize();
			app.initMobilets();
			app.setStarted(true);

			// The start mobilet is looked up by AppConfig.startAppName. If none is registered the
			// dialog is skipped.
			MobiletBase startMobilet = (MobiletBase)app.mobiletsByName.get(AppConfig.startAppName);			
			// In debug mode the start mobilet's screen shows the error, as the text "null" when
			// there is none.
			if (app.debugEnabled && startMobilet != null) {
				startMobilet.screen.showDialog(new TextValue(errorText == null ? "null" : errorText)
				, 1, null, 4, null, null);
			}			
			app.refreshScreen();
			app.sessionManager.end();
			app.crashing = false;
		} catch (Throwable e) {			
			// The error is logged, and the engine takes input and restarts on errors again.
			app.describeError(e, 1);
			// end runs on this path as well, so a failed restart does not leave the session open.
			app.sessionManager.end();
			app.crashing = false;
		}

	}
}
