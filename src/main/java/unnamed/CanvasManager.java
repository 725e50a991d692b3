package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Routes platform callbacks (pause, resume, keys, pointer, resize, paint) to the dispatcher and
 * logSink; most catch any Throwable, log it and pass it to errorLogger with code 1.
 */
public abstract class CanvasManager extends LoggerBase {
	public static boolean inputLocked = false;
	public GameCanvas canvas = null;
	public static MobiletManager errorLogger = null;
	public static boolean active = true;
	public static boolean disableCache = false;
	public static ResourceLoader screenState = null;

	public final void dispatchCommand(int code){
		canvas.vibrate2(code);
	}


	public final void pauseApp(){
		try{
			// Passing false here pauses, true resumes; setPaused is used with that sense
			// throughout this class.
			dispatcher.setPaused(false);
			if (logSink != null) logSink.onPause();

		}catch(Throwable e){
			logMessage("Exception in MobiletMgr:mPaused");
			errorLogger.onThrowable(e, 1);
		}
	}

	public final void keyPressed(int keyCode){
		try{
			if (inputLocked) return;
			// Softkeys, digits, star and pound map by key code first; game actions are used only
			// for other keys.
			int _press = KeyMapper.mapKeyToAction(keyCode,canvas.getGameAction(keyCode));
			// Menu actions and Mouse_Enter always fire on press, whether or not the canvas reports
			// repeat events.
			if(KeyMapper.isMenuAction(_press) || KeyMapper.isMouseEnter(_press)){
				handleKeyAction(_press, 4);
				return;
			}

			// with repeat events the other keys are dispatched on release
			if (!((Canvas)canvas).hasRepeatEvents()){
			    handleKeyAction(_press, 4);
			}
		   
		}catch(Throwable e){
			logMessage("Exception in MobiletMgr:keyPressed");
			errorLogger.onThrowable(e, 1);
		}
	}

	public final void keyReleased(int keyCode){

		try{
			if (inputLocked) return;
			int _value = KeyMapper.mapKeyToAction(keyCode,canvas.getGameAction(keyCode));
			// Mirrors keyPressed: with repeat events, every action other than menu and Mouse_Enter
			// fires here, exactly once per press.
			if (((Canvas)canvas).hasRepeatEvents())
			{
			    if (!KeyMapper.isMenuAction(_value) && !KeyMapper.isMouseEnter(_value))
				{
					handleKeyAction(_value, 4);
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
				// Direction 3 makes handleKeyAction call onKeyRepeated instead of onKeyPressed.
				handleKeyAction(KeyMapper.mapKeyToAction(keyCode,canvas.getGameAction(keyCode)), 3);
				
			}
		}catch(Throwable e){
			logMessage("Exception in MobiletMgr:keyRepeated");
			errorLogger.onThrowable(e, 1);
		}
	}

	public final void resumeApp(){
		onStart();
		MobiletBase.paint = true;
		dispatcher.setPaused(true);
		canvas.refresh(false);
	}

	public final void sizeChanged() {
		try{
			onStart();
			if (logSink!=null) logSink.onSizeChanged();
		}catch(Throwable  e){
              logMessage("Exception in MobiletMgr:sizeChanged");
              errorLogger.onThrowable(e, 1);
           }
		// Runs even when the resize handling above threw, so the canvas still refreshes.
		canvas.refresh(false);
		
	}

	public final void pointerPressed(int _x, int _y, int _type){
		onStart();
		try{
			logSink.onPointerPressed(_x, _y, _type);
		}catch(Throwable e){
			logMessage("Exception in MobiletMgr:PointerPressed");
			errorLogger.onThrowable(e, 1);
		}
		canvas.refresh(false);
	}

	public final void pointerDragged(int _x, int _y){
		onStart();
		try{
			logSink.onPointerDragged(_x, _y);

		}catch(Throwable e){
			logMessage("Exception in MobiletMgr:PointerRepeated");
			errorLogger.onThrowable(e, 1);
		}
	}

	public final void switchScreen(GfxContext _g) {
		// renderMobilet or isReady may set active back to true; the monitor stops if the worker is
		// sleeping or active became true.
		active = false;
		onStart();
	
		errorLogger.renderMobilet(_g, true);
		isReady();

		if (WorkerThread.sleeping||active)(CanvasManager.errorLogger).stopMonitor();
	}

	public final void handleKeyAction(int _att, int dir)throws Throwable{
		
		onStart();

		// ACTION_NONE (-10000) clears the paused flag and returns without notifying logSink or
		// refreshing.
		if (_att == -10000){
			isReady();
			return;
		}

		if (dir == 4) {
			logSink.onKeyPressed(_att);
		}else {
			logSink.onKeyRepeated(_att);
		}

		dispatcher.setPaused(true);

		
		canvas.refresh(false);


	}
	
	public final void suspendRendering(){
		dispatcher.setPaused(false);
	}

	private void onStart(){
		dispatcher.paused = true;
	}

	private void isReady(){
		dispatcher.paused = false;
	}
}
