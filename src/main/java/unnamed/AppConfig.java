package unnamed;

/**
   Top-level config data -- global flags, constants.
   @keyword mobiscript
 */
public class AppConfig {
    
    public static int retryCount = 0;
    public static boolean NO_SEND = false;
    public static boolean NO_RECEIVE = true;
    public static boolean PAUSED = false;
    public static boolean PAUSE_PROCESSED = false;
    public static boolean ERROR = false;
    public static boolean savedOk = false;
    public static boolean cancelCodeReceived = false;
    public static boolean firstTimeRun = true;
    public static boolean offline = false;
    public static boolean online = false;
    public static boolean logging = false;
    public static boolean sending = false;
    public static boolean paused = false;
    public static boolean loaded = false;
    public static boolean autoLogin = true;

    /**
     * In milliseconds: 150000 is two and a half minutes.
     */
    public static int timeoutMillis = 150000;
    /**
     * In milliseconds: 50000 is 50 seconds.
     */
    public static int shortTimeoutMillis = 50000;
    
    public static int region = 1;

    /**
     * -1 while no error has been recorded.
     */
    public static int lastError = -1;
    
    public static int protocolVersion = 1;

    public static boolean useCache = true;
    /**
     * These identity fields stay null until something assigns them.
     */
    public static String userId = null;
        
    public static String sessionId = null;
    public static String deviceId = null;
    
    /** Root screen */
    public static MobiletBase rootScreen = null;
    
    /** Hold screen, created by DefaultConfig.resolve */
    public static MobiletBase holdScreen = null;
    
    public static String token = null;
    
    public static boolean verbose = false;
    
    public static boolean strictMode = false;
    
    /** Server URL */
    public static String serverUrl = "http://203.0.113.22:8080";
    
    public static String servicePath = "/mItrServices-v1.4/mItr";
    public static String secureServerUrl = "https://203.0.113.22:8443";
    
    public static String fallbackServerUrl = "http://203.0.113.22:8080";
    public static String ipListPath = "/mItrServices-v1.4/iplist";
    public static String proxyHost = "";
    public static boolean useProxy = true;
    
    public static int readTimeoutMillis = 50000;

    /**
     * Shares the same array object, so changes made through either name show up in both.
     */
    public static int[] palette = EventConstants.messageFlags;
    
    public static boolean showSplash = false;
    public static boolean showHelp = false;
    public static boolean enableSound = true;
    public static boolean enableVibrate = false;

    
    public final MobiletBase lookup(String id) {
	// Returns null unless a subclass overrides resolve.
	return resolve(id);
    }
    public MobiletBase resolve(String s) {
	return null;
    }
}
