package unnamed;

// Application configuration: server endpoints, UI defaults, and feature flags
public final class AppConfig2
        extends AppConfig {

    static {
        // Available server endpoints and their display labels
        final String[] endPoints = new String[]{
            "http://203.0.113.1:8080",
            "http://203.0.113.2:8080",
            "http://192.168.101.22:8080"
        };
        final String[] endPointNames = new String[]{
            "Server Remote Test",
            "Server External",
            "Server Internal"
        };
    }

    public AppConfig2() {
        super();

        // Runtime flags
        retryCount = 0;
        offline = false;
        online = false;
        logging = false;
        sending = false;
        paused = false;
        loaded = false;

        // Connection settings
        serverUrl = "http://203.0.113.2:7070";
        servicePath = "/mItrServices-0.0.58/mItr";

        // Operating mode
        strictMode = true;

        // 26 slots, all zero except indices 13, 24 and 25, which are set to 1.
        palette = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 1, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 1, 1
        };
    }

    public final MobiletBase resolve(final String alias) {
        // Only "holdscreen" resolves, to the shared screen, which is created once.
        if (alias.equals("holdscreen")) {
            if (AppConfig.currentScreen == null) {
                // Create the hold screen container on first access
                AppConfig.currentScreen = new ScreenController();
            }
            return AppConfig.currentScreen;
        }

        // Every other alias resolves to null.
        return (MobiletBase) none();
    }

    private static Object none() {
        return null;
    }

}
