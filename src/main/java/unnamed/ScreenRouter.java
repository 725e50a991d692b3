package unnamed;

public final class ScreenRouter {

    public static ImageListener handler;
    public static String firstKey = "sPlAsH";
    public static String secondKey = "tExTfIeLd";

    /**
     * Sends the two fixed keys to the registered handler; setHandler must run first.
     */
    public static void navigateToStart() {
        handler.onDataError(firstKey, secondKey);
    }

    public static void setHandler(ImageListener listener) {
        handler = listener;
    }
}
