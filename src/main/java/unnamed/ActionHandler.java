/*
 * Clears the shared MobiletBase.handled flag and, in some methods, returns one fixed status
 * constant. The static submit, timer and retry helpers pass their arguments straight to the
 * matching MobiletBase runtime method, so a handler object can ask for requests and timers without
 * holding the runtime's logic itself.
 */
package unnamed;

public class ActionHandler {
  public void reset() throws Exception {
    MobiletBase.handled = false;
  }

  public static void resetAll() throws Exception {
    MobiletBase.handled = false;
  }

  /**
   * onKeyReleased, onTimer and the three static status getters all clear the flag and return the
   * same constant, so callers cannot tell them apart by result.
   */
  public int onKeyReleased() throws Exception {
    MobiletBase.handled = false;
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

  public int onTimer() throws Exception {
    MobiletBase.handled = false;
    return 0xffffa2ad;
  }

  public static int getFinalStatusCode() throws Exception {
    MobiletBase.handled = false;
    return 0xffffa2ad;
  }

  public void onCommand(TextValue id) throws Exception {
    MobiletBase.handled = false;
  }

  public static void resetFlag() throws Exception {
    MobiletBase.handled = false;
  }

  /**
   * Registers this instance as the timer's handler; the static startHandlerTimer below lets any
   * object be the handler.
   */
  public final void startTimer(MobiletBase runtime, TextValue timer, int intervalMs, int count, int persistent) {
    runtime.startHandlerTimer(this, timer, intervalMs, count, persistent);
  }

  /**
   * The runtime's result is returned unchanged.
   */
  public static int submitPlain(Object handler, MobiletBase runtime, TextValue target, TextValue event, SerialObject params) {
    return runtime.submitPlain(handler, target, event, params);
  }

  /**
   * target is not forwarded, and status, pos and urgent default to 0.
   */
  public static int submitHandled(Object handler, MobiletBase runtime, TextValue target, TextValue event, SerialObject params, int wait, ComponentGroup header) {
    return runtime.submitFull(handler, event, params, wait, header, 0, 0, 0);
  }

  /**
   * Like the shorter overload, target is dropped, but status, pos and urgent are forwarded as
   * given.
   */
  public static int submitHandled(Object handler, MobiletBase runtime, TextValue target, TextValue event, SerialObject params, int wait, ComponentGroup header, int status, int pos, int urgent) {
    return runtime.submitFull(handler, event, params, wait, header, status, pos, urgent);
  }

  public static void startHandlerTimer(Object handler, MobiletBase runtime, TextValue timer, int intervalMs, int count, int persistent) {
    runtime.startHandlerTimer(handler, timer, intervalMs, count, persistent);
  }

  /**
   * target is not forwarded to the runtime.
   */
  public static void retryRequest(Object handler, MobiletBase runtime, int value, TextValue target, TextValue event, int wait, ComponentGroup header, int status, int pos) {
    runtime.retryRequest(handler, value, event, wait, header, status, pos);
  }
}
