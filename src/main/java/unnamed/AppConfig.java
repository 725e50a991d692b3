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
     * In bytes: how far a record store may grow (the JAD's StorageSize).
     */
    public static int storageSize = 150000;
    /**
     * In bytes: the largest record (the JAD's RecordSize).
     */
    public static int recordSize = 50000;
    
    public static int region = 1;

    /**
     * -1 while no error has been recorded.
     */
    public static int lastError = -1;
    
    public static int protocolVersion = 1;

    public static boolean useCache = true;
    /**
     * The names of the start mobilet and the hold screen (the JAD's StartApp and HoldScreen); null until set.
     */
    public static String startAppName = null;
        
    public static String sessionId = null;
    public static String holdScreenName = null;
    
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
    
    public static int workerSleepMillis = 50000;

    /**
     * Shares the same array object, so changes made through either name show up in both.
     */
    public static int[] messageFlags = EventConstants.messageFlags;
    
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
