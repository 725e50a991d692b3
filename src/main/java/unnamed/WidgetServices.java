package unnamed;

/**
 * What the widgets reach of the engine: its services, and the owner and name of their one shared timer.
 */
public final class WidgetServices {

    /**
     * Static and unset until setEngine runs, so cancelTimer before that throws
     * NullPointerException.
     */
    public static EngineServices engine;
    public static String timerOwner = "sPlAsH";
    public static String timerName = "tExTfIeLd";

    /**
     * Cancels the widgets' shared timer through the engine; setEngine must run first.
     */
    public static void cancelTimer() {
        engine.stopTimer(timerOwner, timerName);
    }

    public static void setEngine(EngineServices engine) {
        WidgetServices.engine = engine;
    }
}
