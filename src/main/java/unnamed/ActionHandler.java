package unnamed;

/**
 * Base handler: each default method clears MobiletBase.handled to signal that this handler did not
 * take the action.
 */
public class ActionHandler {
  public void reset() throws Exception {
    MobiletBase.handled = false;
  }

  public static void resetAll() throws Exception {
    MobiletBase.handled = false;
  }

  public int getStatusCode() throws Exception {
    MobiletBase.handled = false;
    // The same status value is returned by all the status-code defaults.
    return 0xffffa2ad;
  }

  public static int getStaticStatusCode() throws Exception {
    MobiletBase.handled = false;
    return 0xffffa2ad;
  }

  public static int getDefaultStatusCode() throws Exception {
    MobiletBase.handled = false;
    return 0xffffa2ad;
  }

  public int getLegacyStatusCode() throws Exception {
    MobiletBase.handled = false;
    return 0xffffa2ad;
  }

  public static int getFinalStatusCode() throws Exception {
    MobiletBase.handled = false;
    return 0xffffa2ad;
  }

  public void handleValue(TextValue rawValue) throws Exception {
    MobiletBase.handled = false;
  }

  public static void resetFlag() throws Exception {
    MobiletBase.handled = false;
  }

  public final void dispatch(MobiletBase runtime, TextValue url, int aValue, int display, int payload) {
    runtime.setRecordTarget(this, url, aValue, display, payload);
  }

  public static int submitPlain(Object url, MobiletBase runtime, TextValue queryParams, TextValue payload, SerialObject aValue) {
    return runtime.submitPlain(url, queryParams, payload, aValue);
  }

  /**
   * queryParams is not forwarded, and depth, iteration and maxIterations default to 0.
   */
  public static int submitHandled(Object url, MobiletBase runtime, TextValue queryParams, TextValue payload, SerialObject cb, int aValue, ComponentGroup display) {
    return runtime.submitFull(url, payload, cb, aValue, display, 0, 0, 0);
  }

  public static int submitHandled(Object url, MobiletBase runtime, TextValue queryParams, TextValue payload, SerialObject cb, int aValue, ComponentGroup display, int depth, int iteration, int maxIterations) {
    return runtime.submitFull(url, payload, cb, aValue, display, depth, iteration, maxIterations);
  }

  public static void setRecordTarget(Object url, MobiletBase runtime, TextValue queryParams, int recordIndex, int display, int aValue) {
    runtime.setRecordTarget(url, queryParams, recordIndex, display, aValue);
  }

  /**
   * payload is not forwarded to the runtime.
   */
  public static void retryRequest(Object url, MobiletBase runtime, int aValue, TextValue payload, TextValue queryParams, int display, ComponentGroup depth, int iteration, int maxIterations) {
    runtime.retryRequest(url, aValue, queryParams, display, depth, iteration, maxIterations);
  }
}
