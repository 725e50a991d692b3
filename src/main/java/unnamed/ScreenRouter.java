package unnamed;

public final class ScreenRouter {

    public static ImageListener handler;
    public static String firstKey = "sPlAsH";
    public static String secondKey = "tExTfIeLd";

    /**
     * Cancels the widgets' shared timer through the registered handler; setHandler must run first.
     */
    public static void cancelTimer() {
        handler.onDataError(firstKey, secondKey);
    }

    public static void setHandler(ImageListener listener) {
        handler = listener;
    }
}
