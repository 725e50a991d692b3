/*
 * Most callbacks first raise dispatcher.paused through throttleWorker, pass the event to
 * shownMobilet, then ask the canvas to refresh. switchScreen and the ACTION_NONE key path lower
 * the flag again through releaseWorker. Key codes become actions through KeyMapper, and
 * canvas.hasRepeatEvents decides whether a key acts on press or on release. The static fields are
 * shared by every instance. errorLogger must be set before any callback fails, because each catch
 * block calls it.
 */
package unnamed;

/**
 * Routes platform callbacks (pause, resume, keys, pointer, resize, paint) to the dispatcher and
 * shownMobilet; most catch any Throwable, log it and pass it to errorLogger with code 1.
 */
public abstract class CanvasManager extends LoggerBase {
	/**
	 * When true, the three key callbacks return before mapping the key. Pointer, resize and paint
	 * callbacks do not check it.
	 */
	public static boolean inputLocked = false;
	public EngineCanvas canvas = null;
	public static MobiletManager errorLogger = null;
	public static boolean active = true;
	public static boolean disableCache = false;
	public static ResourceLoader screenState = null;

	public final void dispatchCommand(int code){
		canvas.vibrate2(code);
	}


	/**
	 * dispatcher.setPaused runs before onPause, so it takes effect even if onPause throws. onPause
	 * is skipped when no mobilet is shown.
	 */
	public final void pauseApp(){
		try{
			dispatcher.setPaused(false);
			if (shownMobilet != null) shownMobilet.onPause();

		}catch(Throwable e){
			logMessage("Exception in MobiletMgr:mPaused");
			errorLogger.onThrowable(e, 1);
		}
	}

	/**
	 * Menu actions and Mouse_Enter always act on press. With the default keyMenuLeft of -6,
	 * keyCode -6 maps to 101, a menu action, and goes straight to handleKeyAction with dir 4.
	 * Other keys act here only when the canvas has no repeat events; otherwise keyReleased handles
	 * them, so each key is handled once.
	 */
	public final void keyPressed(int keyCode){
		try{
			if (inputLocked) return;
			int action = KeyMapper.mapKeyToAction(keyCode,canvas.getGameAction(keyCode));
			if(KeyMapper.isMenuAction(action) || KeyMapper.isMouseEnter(action)){
				handleKeyAction(action, 4);
				return;
			}

			// with repeat events the other keys are dispatched on release
			if (!canvas.hasRepeatEvents()){
			    handleKeyAction(action, 4);
			}
		   
		}catch(Throwable e){
			logMessage("Exception in MobiletMgr:keyPressed");
			errorLogger.onThrowable(e, 1);
		}
	}

	/**
	 * With repeat events, non-menu and non-enter actions are handled here as a press (dir 4). Menu
	 * and enter actions are ignored because keyPressed already handled them. Without repeat events
	 * nothing happens on release.
	 */
	public final void keyReleased(int keyCode){

		try{
			if (inputLocked) return;
			int action = KeyMapper.mapKeyToAction(keyCode,canvas.getGameAction(keyCode));
			if (canvas.hasRepeatEvents())
			{
			    if (!KeyMapper.isMenuAction(action) && !KeyMapper.isMouseEnter(action))
				{
					handleKeyAction(action, 4);
					return;
				}

			}
		}catch(Throwable e){
			logMessage("Exception in MobiletMgr:keyReleased");
			errorLogger.onThrowable(e, 1);
		}
	}

	public final void keyRepeated(int keyCode){
		try{
			if (!inputLocked){
				// dir 3 makes handleKeyAction call onKeyRepeated instead of onKeyPressed; menu
				// actions are not filtered out here.
				handleKeyAction(KeyMapper.mapKeyToAction(keyCode,canvas.getGameAction(keyCode)), 3);
				
			}
		}catch(Throwable e){
			logMessage("Exception in MobiletMgr:keyRepeated");
			errorLogger.onThrowable(e, 1);
		}
	}

	/**
	 * There is no try block here, so a failure propagates to the platform caller instead of
	 * reaching errorLogger.
	 */
	public final void resumeApp(){
		throttleWorker();
		MobiletBase.paint = true;
		dispatcher.setPaused(true);
		canvas.refresh(false);
	}

	public final void sizeChanged() {
		try{
			throttleWorker();
			if (shownMobilet!=null) shownMobilet.onSizeChanged();
		}catch(Throwable  e){
              logMessage("Exception in MobiletMgr:sizeChanged");
              errorLogger.onThrowable(e, 1);
           }
		// The refresh sits outside the try, so it runs even when onSizeChanged throws.
		canvas.refresh(false);
		
	}

	public final void pointerPressed(int mode, int x, int y){
		throttleWorker();
		try{
			// shownMobilet is not null-checked here; a NullPointerException is logged by the
			// catch, and the refresh below still runs.
			shownMobilet.onPointerPressed(mode, x, y);
		}catch(Throwable e){
			logMessage("Exception in MobiletMgr:PointerPressed");
			errorLogger.onThrowable(e, 1);
		}
		canvas.refresh(false);
	}

	public final void pointerDragged(int _x, int _y){
		throttleWorker();
		try{
			// Unlike pointerPressed, no refresh follows a drag.
			shownMobilet.onPointerDragged(_x, _y);

		}catch(Throwable e){
			logMessage("Exception in MobiletMgr:PointerRepeated");
			errorLogger.onThrowable(e, 1);
		}
	}

	public final void switchScreen(GfxContext _g) {
		// The worker is woken if it is sleeping or active is true.
		active = false;
		throttleWorker();
	
		errorLogger.renderMobilet(_g, true);
		releaseWorker();

		if (WorkerThread.sleeping||active)errorLogger.wakeWorker();
	}

	/**
	 * dir 4 means press and any other value means repeat. Throwables pass to the callers, which
	 * catch them. After a handled action dispatcher.paused stays raised; only the ACTION_NONE path
	 * lowers it.
	 */
	public final void handleKeyAction(int action, int dir)throws Throwable{
		
		throttleWorker();

		// ACTION_NONE clears the paused flag and returns without notifying shownMobilet or
		// refreshing.
		if (action == KeyMapper.ACTION_NONE){
			releaseWorker();
			return;
		}

		if (dir == 4) {
			shownMobilet.onKeyPressed(action);
		}else {
			shownMobilet.onKeyRepeated(action);
		}

		dispatcher.setPaused(true);

		
		canvas.refresh(false);


	}
	
	public final void suspendRendering(){
		dispatcher.setPaused(false);
	}

	/**
	 * Writes the dispatcher field directly instead of calling setPaused.
	 */
	private void throttleWorker(){
		dispatcher.paused = true;
	}

	private void releaseWorker(){
		dispatcher.paused = false;
	}
}
