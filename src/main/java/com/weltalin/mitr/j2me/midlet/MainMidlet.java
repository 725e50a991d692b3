/*
 * Runs the MIDlet lifecycle. startApp records the start time and memory snapshots, then does one
 * of three things: shows a preset display, builds the engine through startEngine, or resumes an
 * engine built earlier. On its first run, startEngine covers the build with an animated splash.
 * Meanwhile it copies application properties into static AppConfig settings and constructs the
 * MobiletManager from the config, styles, mobilet factory, optional record store and logger. Later
 * calls reuse the existing engine and only adjust cache and debug state. config, styles,
 * resources, logger and gameCanvas may be preset before startApp; each gets a default only while
 * it is still null.
 */
package com.weltalin.mitr.j2me.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppConfig;
import unnamed.DefaultConfig;
import unnamed.CanvasManager;
import unnamed.EventConstants;
import unnamed.EventDispatcher;
import unnamed.EngineCanvas;
import unnamed.MobiletBase;
import unnamed.MobiletManager;
import unnamed.Monitor;
import unnamed.BytecodeMobiletFactory;
import unnamed.RecordStoreManager;
import unnamed.ResourceLoader;
import unnamed.SplashCanvas;
import unnamed.StyleLocator;
import unnamed.StyleTable;
import unnamed.TraceRecorder;

/**
 * Application entry point. It starts the engine on first launch and only resumes it when the
 * platform resumes the MIDlet after that.
 */
public class MainMidlet extends MIDlet
{
	  /**
	   * Set only after the engine is built. A startApp that showed the preset display leaves it
	   * false, so the next startApp takes the first-launch path again.
	   */
	  private boolean started = false;
	  /**
	   * Kept if supplied before startApp, otherwise a DefaultConfig; handed to the engine when it
	   * is constructed.
	   */
	  public AppConfig config = null;
	
      public StyleLocator styles = null;
      /**
       * Shown in place of starting the engine when AppConfig.logging is set and this is non-null.
       */
      public Displayable currentDisplay = null;
      private MobiletManager engine;
      /**
       * Reset by every startApp, but passed to the engine only when it is first built.
       */
      private long startTime;
      /**
       * Four timestamped memory notes. Slots 0 and 1 come from startApp, slots 2 and 3 only from
       * the first engine build. startApp makes a new array each time, so after a resume slots 2
       * and 3 are null.
       */
      public String[] memoryLog; 
      public EngineCanvas gameCanvas = null;
      public ResourceLoader resources = null;
      public Monitor logger = null;    
      public RecordStoreManager recordStore = null;
      
      public void destroyApp(boolean unconditional) throws MIDletStateChangeException 
      {
            engine.shutdown();
      }

      public void pauseApp() 
      {
            // A pause can arrive before any engine exists, for example while the preset display is
            // up, so the engine is only told when it has been built.
            if(engine != null)
            	engine.pauseApp();
      }

      public void startApp() throws MIDletStateChangeException 
      {
            // Runs on every call, resumes included, so startTime and memoryLog always describe the
            // latest start.
            startTime = System.currentTimeMillis();
            
            memoryLog = new String[4];
            memoryLog[0] = System.currentTimeMillis()+":At Start :Total Memory :" +Runtime.getRuntime().totalMemory() ;
            memoryLog[1] = System.currentTimeMillis() +":At Start :Used Memory :"+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            
            if(config == null)
            {
            	config = new DefaultConfig();
            }
            
            if(!started)
            {
                  // First launch: with logging on and a preset display, that display is shown and
                  // no engine is built yet; otherwise the engine is built as a resume with no
                  // restriction level.
                  if(AppConfig.logging && currentDisplay != null)
                  {
                      Display d = Display.getDisplay(this);
                      d.setCurrent(currentDisplay);
                  }
                  else
                  {
                      startEngine(-1, false, true, false, false);
                  }
            }
            else
            {
            	// Resume path: the engine keeps its state; only the shared firstPaint flag is
            	// raised before resumeApp.
            	MobiletBase.firstPaint = true;
                  engine.resumeApp();
            }
      }
      
      
      /**
       * Returns the parsed value, or -1 when the text is not an integer: "12" gives 12 and "yes"
       * gives -1. A literal "-1" cannot be told apart from bad text, and checks of the form == 1
       * treat both as off.
       */
      private static int parseIntOrDefault(String s)
      {
            try
            {
                  return Integer.parseInt(s);
            }
            catch(NumberFormatException ne)
            {
            }
            
            return -1;
      }
      
      /**
       * Points CanvasManager.screenState and EventDispatcher.loader at the current ResourceLoader,
       * so resources must already be non-null when this runs.
       */
      private void applyDisplayDefaults()
      {
            CanvasManager.screenState = resources;
            EventDispatcher.loader = resources;
      }
      
      /**
       * On the first build every parameter is forwarded to the MobiletManager, and profile may be
       * forced on by FullLogs. On later calls only resume is used, as the inverse of
       * CanvasManager.disableCache.
       */
      public final void startEngine(int restrictionLevel, boolean autoLogin, boolean resume, boolean logScreen, boolean profile)
      {
    	if (logger == null)
		{
			logger = new TraceRecorder();
		}
		
		// Startup is logged as phase 1 here and as phase 2 only at the end of a first build, so a
		// restart logs only phase 1.
		logger.update();
		logger.dirty = true;
		logger.enabled = true;
		logger.log(null, "startup", 25, 1, 0);
    	
            Display d= Display.getDisplay(this);
            
            // The canvas is created once and reused; the midlet back-link is set again on every
            // call.
            if(gameCanvas == null)
            	gameCanvas = new EngineCanvas(this);

            gameCanvas.setFullScreenMode(true);
            d.setCurrent(gameCanvas);
            gameCanvas.midlet = this;
    
            if(engine != null)
            {
                  // A non-resume restart disables the cache and re-applies the display defaults; a
                  // resume keeps both as they were.
                  CanvasManager.disableCache = !resume;
                  
                  if(engine.isDebugMonitor()){
                	  engine.debugMonitor.reset();
                  }
                	
                  if(CanvasManager.disableCache)
                        this.applyDisplayDefaults();
                  
            }
            else
            {
                  // The splash stays current while properties are read and the engine is
                  // constructed; the game canvas replaces it afterwards.
                  SplashCanvas  splash= new SplashCanvas ();
                  memoryLog[2] =  (System.currentTimeMillis() +":SplashScreen Created:Used Memory :"+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
                
                  splash.setFullScreenMode(true);
                  d.setCurrent(splash);
                  splash.startAnimation();
                  
                  memoryLog[3] =  (System.currentTimeMillis() +":Starting MobiletMgr:Used Memory :"+(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
                  
                  BytecodeMobiletFactory mobiletFactory = new BytecodeMobiletFactory();

                  // MIDlet.getAppProperty returns null for a missing property, and every setting
                  // below is changed only when its text is present.
                  String sStorageSize = this.getAppProperty("StorageSize");                 
                  String sRecordSize = this.getAppProperty("RecordSize");
                  String sStartApp = this.getAppProperty("StartApp");
                  String sHoldScreen = this.getAppProperty("HoldScreen");
                  String sStandalone = this.getAppProperty("Standalone");
                  String sInterpret = this.getAppProperty("Interpret");
                  String sStoreType = this.getAppProperty("StoreType");
                  
                  String sBGIT = this.getAppProperty("BGIT");
                  String sRegion = this.getAppProperty("pol");
                  String sLastError = this.getAppProperty("ics");
                  String sProtocolVersion = this.getAppProperty("nptc");
                  String sEnableSound = this.getAppProperty("kmoae");
                  String sUseCache = this.getAppProperty("mls");
                  String sStrictMode = this.getAppProperty("als");
                  String sServerUrl = this.getAppProperty("ServerURL");
                  
                  // These settings are read through the game canvas rather than the MIDlet.
                  String sWorkerSleepTime = gameCanvas.getAppProperty("WorkerSleepTime");
                  String sLoggingFlags = gameCanvas.getAppProperty("LoggingFlags");
                  String sFullLogs = gameCanvas.getAppProperty("FullLogs");
                  String sShowOldSplashScreen = gameCanvas.getAppProperty("dts");
                  String sVerboseLogs = gameCanvas.getAppProperty("otw");
                  String sShowHelp = gameCanvas.getAppProperty("dtp");
                  String sForcedHeight = gameCanvas.getAppProperty("ch");
                  String sForcedWidth  = gameCanvas.getAppProperty("cw");

                  // startEngine is public, so this covers a call that did not pass through
                  // startApp.
                  if(config == null)
                  {
                  	config = new DefaultConfig();
                  }
                  
                  // Only the exact text "1" enables this; any other value leaves it unchanged. The
                  // engine then keeps trace records and dumps them to the log service.
                  if (sFullLogs != null && sFullLogs.equals("1")){
                        AppConfig.useProxy = true;
                        profile = CanvasManager.autoDump = true;
                  }
                  
                  // Unlike the other numbers, an unparsable value here is printed and leaves the
                  // current sleep time in place instead of becoming -1.
                  if (sWorkerSleepTime != null){
                        try{
                        	AppConfig.workerSleepMillis = Integer.parseInt(sWorkerSleepTime);
                        }
                        catch (Exception ex){
                              ex.printStackTrace();
                        }
                  }
                  // Accepted only when the trimmed length equals the number of message names, one
                  // character per name. A '1' turns that entry on and any other character turns it
                  // off, so "101" gives {1, 0, 1}. A string of the wrong length is ignored.
                  if(sLoggingFlags != null){
                        int strLen = sLoggingFlags.trim().length();
                        try {
                              if (strLen == EventConstants.messageNames.length){
                                    int flags[] = new int[strLen];
                                    for (int i = 0; i < strLen; i++){
                                          if (sLoggingFlags.charAt(i) == '1')
                                                flags[i] = 1;
                                          else
                                                flags[i] = 0;
                                    }
                                    AppConfig.messageFlags = flags;
                              }
                        }catch (ArrayIndexOutOfBoundsException aobex){
                        }
                  }
                          
                  
                  
                  // One base URL for the normal, secure and fallback server addresses.
                  if(sServerUrl != null)
                  {
                        AppConfig.serverUrl = sServerUrl;
                        AppConfig.secureServerUrl = sServerUrl;
                        AppConfig.fallbackServerUrl = sServerUrl;
                  }

                  if(sStartApp != null)
                  {
                        AppConfig.startAppName = sStartApp;
                  }
                  if(sHoldScreen != null)
                  {
                        AppConfig.holdScreenName = sHoldScreen;
                  }

                  if(sStandalone != null)
                  {
                        AppConfig.retryCount = parseIntOrDefault(sStandalone);
                  }

                  // This and the following flags are on only when the text parses to exactly 1.
                  // "0", "true" and unparsable text all turn them off.
                  if (sInterpret != null)
                  {
                        AppConfig.online = parseIntOrDefault(sInterpret) == 1;
                  }
                  
                  if (sUseCache != null)
                  {
                        AppConfig.useCache = parseIntOrDefault(sUseCache) == 1;
                  }
                  
                  if (sStrictMode != null)
                  {
                        AppConfig.strictMode = parseIntOrDefault(sStrictMode) == 1;
                  }
                  
                  // Only the exact text "false" clears AppConfig.autoLogin. This static setting is
                  // separate from the autoLogin parameter handed to the engine.
                  if(sBGIT != null && sBGIT.compareTo("false") == 0)
                  {
                	  AppConfig.autoLogin = false;
                  }
                  
                  // The numeric settings below take -1 when their text is not an integer.
                  if (sRegion != null)
                  {
                        AppConfig.region = parseIntOrDefault(sRegion);
                  }

                  if(sStorageSize != null)
                  {
                        AppConfig.storageSize = parseIntOrDefault(sStorageSize);
                  }

                  if (sRecordSize != null)
                  {
                        AppConfig.recordSize = parseIntOrDefault(sRecordSize);
                  }
                  if (sLastError != null)
                  {
                        AppConfig.lastError = parseIntOrDefault(sLastError);
                  }
                  if (sProtocolVersion != null)
                  {
                        AppConfig.protocolVersion = parseIntOrDefault(sProtocolVersion);
                  }
                  if (sEnableSound != null)
                  {
                        AppConfig.enableSound = (parseIntOrDefault(sEnableSound) == 1);
                  }
                  if (sShowOldSplashScreen != null)
                  {
                        AppConfig.showSplash = (parseIntOrDefault(sShowOldSplashScreen) == 1);
                  }
                  if (sVerboseLogs != null)
                  {
                        // Only "true" sets verbose; no value of this property clears it.
                        if (sVerboseLogs.compareTo("true") == 0)
                              AppConfig.verbose = true;
                  }
                  if (sShowHelp != null)
                  {
                        AppConfig.showHelp = (parseIntOrDefault(sShowHelp) == 1);
                  }
                  
                  // A dimension stays -1 when its property is missing or unparsable. Both are
                  // always passed together, so a lone cw of 176 gives (176, -1).
                  int iForcedWidth = -1;
                  int iForcedHeight = -1;
                  
                  if (sForcedHeight != null){
                      iForcedHeight = parseIntOrDefault(sForcedHeight);
                  }
                  if (sForcedWidth != null){
                      iForcedWidth = parseIntOrDefault(sForcedWidth);
                  }
                  
                  gameCanvas.setForcedSize(iForcedWidth, iForcedHeight);

                  if(styles == null)
                  {
                        styles = new StyleTable();
                  }

                  // Storage is restricted when StoreType is missing or parses to exactly 1. A
                  // restricted engine gets null instead of the record store.
                  boolean restricted = true;
                  
                  if (sStoreType != null)
                  {
                        restricted = (parseIntOrDefault(sStoreType) == 1);
                  }
                  
                  if(resources == null)
                  {
                        resources = new ResourceLoader();
                  }
                  
                  // Every value read above must be set before this call, since the engine receives
                  // config, styles, mobilet factory and store at construction.
                  engine = new MobiletManager(gameCanvas, restrictionLevel, autoLogin, resume, logScreen, profile, startTime,
                	config, styles, mobiletFactory, restricted ? null : recordStore, logger);
            
                  // Runs only now, after resources has been given its default above.
                  applyDisplayDefaults();
                  
                  gameCanvas.setFullScreenMode(true);
                  d.setCurrent(gameCanvas);
                  
                   // From now on startApp only resumes the engine and never rebuilds.
                   started = true;
                   // stopAnimation only asks the thread to end, so the splash may be repainted
                   // once more after the game canvas is already current.
                   splash.stopAnimation();
                 
                	  logger.log(null, "startup", 25, 2, 0);
            }
      }
      
}
