package unnamed;

public final class LoaderThread extends Thread {	
	public MobiletManager app;
	public String argument;

	public LoaderThread(MobiletManager master, String commandLineArgument) {
		app = master;
		argument = commandLineArgument;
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

			MobiletBase frontScreen = (MobiletBase)app.mobiletsByName.get(AppConfig.userId);			
			// In debug mode the front screen receives the argument, sent as the text "null" when
			// none was given.
			if (app.debugEnabled && frontScreen != null) {
				frontScreen.screen.showDialog(new TextValue(argument == null ? "null" : argument)
				, 1, null, 4, null, null);
			}			
			app.refreshScreen();
			app.sessionManager.end();
			app.crashing = false;
		} catch (Throwable e) {			
			// The error is logged, and the engine takes input and restarts on errors again.
			app.describeError(e, 1);
			app.sessionManager.end();
			app.crashing = false;
		}

	}
}
