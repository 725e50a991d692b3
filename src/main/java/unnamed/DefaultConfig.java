package unnamed;

// Application configuration: server endpoints, UI defaults, and feature flags
public final class DefaultConfig
        extends AppConfig {

    public DefaultConfig() {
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
        messageFlags = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 1, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 1, 1
        };
    }

    /**
     * alias must not be null; equals on a null alias throws NullPointerException.
     */
    public final MobiletBase resolve(final String alias) {
        // Only "holdscreen" resolves, to the shared screen, which is created once.
        if (alias.equals("holdscreen")) {
            if (AppConfig.holdScreen == null) {
                // Create the hold screen container on first access
                AppConfig.holdScreen = new HoldScreen();
            }
            // The field is static in AppConfig, so every config instance returns the same screen.
            return AppConfig.holdScreen;
        }

        // Every other alias resolves to null.
        return null;
    }

}
