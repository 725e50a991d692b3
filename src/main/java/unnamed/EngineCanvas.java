/*
 * Serves as the MIDP canvas that routes key, pointer, visibility, size and paint callbacks to the
 * CanvasManager in game, each only when game is set. Pointer presses start a PointerRepeater
 * thread that keeps sending drag events while held and a long-press event at its second tick; the
 * release sends a normal press only if the repeater had not ticked yet. It also reports screen
 * size, preferring a forced size, then the current canvas, then the last canvas size seen, and
 * switches the displayed screen while tracking whether a non-canvas screen is up.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class EngineCanvas extends Canvas

{
  /**
   * A new repeater is made per press because pointerReleased drops it; a thread cannot be started
   * twice.
   */
  public PointerRepeater repeatThread = null;
  public CanvasManager game = null;
  public MIDlet midlet = null;
  private int cachedHeight = -1,
  cachedWidth = -1,
  forcedHeight = -1,
  forcedWidth = -1;
  /**
   * Set while a non-canvas screen is current, so size changes are not forwarded then.
   */
  public boolean nonCanvasDisplayed = false;

  /**
   * Each property maps 1 to 8, 2 to 0 and 3 to 16; any other number or unparsable text leaves that
   * size as it was.
   */
  private static void readFontSizes(MIDlet midlet) {

    String value = midlet.getAppProperty("SmallFontSize");
    if (value != null) {
      try {
        switch (Integer.parseInt(value)) {
          case 2:
            TextFont.smallSize = 0; break;
          case 3:
            TextFont.smallSize = 16; break;
          case 1:
            TextFont.smallSize = 8; break;
        }
      } catch (Exception ex) {
      }
    }
    value = midlet.getAppProperty("MediumFontSize");
    if (value != null) {
      try {
        switch (Integer.parseInt(value)) {
          case 2:
            TextFont.mediumSize = 0; break;
          case 3:
            TextFont.mediumSize = 16; break;
          case 1:
            TextFont.mediumSize = 8; break;
        }
      } catch (Exception ex) {
      }
    }
    value = midlet.getAppProperty("LargeFontSize");
    if (value != null) {
      try {
        switch (Integer.parseInt(value)) {
          case 2:
            TextFont.largeSize = 0; break;
          case 3:
            TextFont.largeSize = 16; break;
          case 1:
            TextFont.largeSize = 8; break;
        }
      } catch (Exception ex) {
      }
    }
  }

  public EngineCanvas(MIDlet midlet) {

    readFontSizes(midlet);

  }

  public final void pointerPressed(int x, int y) {
    if (repeatThread == null) {
      repeatThread = new PointerRepeater();
    } else {
      // A press while a repeater exists restarts its point and clears its stop flag.
      repeatThread.stopRepeat();
    }

    repeatThread.setPoint(x, y);
    if (!repeatThread.isAlive()) {
      repeatThread.start();
    }

    super.repaint();
  }

  public final void pointerReleased(int x, int y) {
    if (repeatThread != null) {
      repeatThread.stopRepeat();
    }
    if (game != null) {
      // A release after the repeater's first tick sends no normal press, as the hold has already
      // been reported through drags and the long press.
      if (repeatThread == null ||
      repeatThread.count < 1) {
        game.pointerPressed(MobiletScreen.mode, x, y);
      }
    }
    repeatThread = null;
  }

  public final void pointerDragged(int x, int y) {
    if (game != null) {
      // Drag updates the held point so later repeats report where the pointer is now.
      repeatThread.setPoint(x, y);
    }

    super.repaint();
  }

  public final void sizeChanged(int w, int h) {
    // While a non-canvas screen is shown its size changes are ignored.
    if (nonCanvasDisplayed == true) {
      return;
    }
    if (game != null) {
      game.sizeChanged();
    }
  }

  public final void showNotify() {
    if (game != null) {
      game.resumeApp();
    }
  }

  public final void hideNotify() {
    if (game != null) {
      game.suspendRendering();
    }
  }

  public final void clearDisplay() {
    Display.getDisplay(midlet).setCurrent(null);
  }

  public final void keyReleased(int keyCode) {
    if (game != null) {
      game.keyReleased(keyCode);
    }
  }

  public final void keyRepeated(int keyCode) {
    if (game != null) {
      game.keyRepeated(keyCode);
    }
  }

  public final void keyPressed(int keyCode) {
    if (game != null) {
      game.keyPressed(keyCode);
    }
  }

  public final void notifyExit() {
    if (midlet != null) {
      midlet.notifyDestroyed();
    }
  }

  public final void paint(Graphics frame) {
    try {
      if (game != null) {
        // Each paint wraps the platform Graphics in a new GfxContext for the manager.
        game.switchScreen(new GfxContext(frame));
      }
    } catch (OutOfMemoryError ex) {
      CanvasManager.errorLogger.logMessage("Exception in MobiletMgr:paint");
      CanvasManager.errorLogger.describeError(ex, 1);
    }
  }

  public final void refresh(boolean repaint) {
    super.repaint();

    if (repaint) {
      // serviceRepaints blocks until the pending paint has run, so a true argument makes the
      // refresh synchronous.
      super.serviceRepaints();
    }
  }

  public final String getVersion() {
    return midlet.getAppProperty("MIDlet-Version");
  }

  public final String getAppProperty(String key) {
    return midlet.getAppProperty(key);
  }

  public final int screenWidth() {
    // A positive forced size overrides the device size; setForcedSize with 0 or less removes the
    // override.
    if (forcedWidth > 0) {
      return forcedWidth;
    }

    Displayable current = Display.getDisplay(midlet).getCurrent();
    if (current instanceof Canvas) {
      cachedWidth = current.getWidth();

      return cachedWidth;
    }

    // Off-canvas, the last canvas size is reported so layout is not computed from a form's size;
    // before any canvas was current (nothing may be current yet at start), this canvas's own.
    if (cachedWidth < 0) {
      return getWidth();
    }

    return cachedWidth;
  }

  public final int screenHeight() {
    if (forcedHeight > 0) {
      return forcedHeight;
    }

    Displayable current = Display.getDisplay(midlet).getCurrent();
    if (current instanceof Canvas) {
      cachedHeight = current.getHeight();

      return cachedHeight;
    } else if (cachedHeight < 0) {
      return getHeight();
    }

    return cachedHeight;
  }

  public final int getGameAction(int val) {
    // Keys with no game action return -10000 instead of throwing.
    int result = -10000;
    try {
      result = super.getGameAction(val);
    } catch (IllegalArgumentException ignored) {
    }
    return result;
  }

  public final void vibrate2(int milliSeconds) {
    Display.getDisplay(midlet).vibrate(milliSeconds);
  }

  public final void setDisplayable(Displayable canvas) {
    if (canvas == null) {
      // null means show this canvas again.
      canvas = this;
    }

    if (canvas instanceof Canvas) {
      ((Canvas) canvas).setFullScreenMode(true);

      nonCanvasDisplayed = false;
    } else {
      nonCanvasDisplayed = true;
    }
    showNotify();
    Display.getDisplay(midlet).setCurrent(canvas);
  }

  public final boolean openUrl(String url) throws Exception {
    boolean result = false;
    if (midlet != null) {
      // platformRequest returns true when the app must exit before the request can be handled.
      result = midlet.platformRequest(url);
    }
    return result;
  }

  public final boolean dialPhone(String phoneNo) throws Exception {
    boolean result = false;
    if (midlet != null) {
      result = midlet.platformRequest("tel:" + phoneNo);
    }
    return result;
  }

  public final void setForcedSize(int width, int height) {
    this.forcedHeight = height;
    this.forcedWidth = width;

  }

  // repeats the held pointer position; after the second tick it reports a long press
  final class PointerRepeater extends Thread {
    private volatile boolean stopped = false;
    private int x;
    private int y;
    public int count = 0;

    public final synchronized void setPoint(int x, int y) {
      this.x = x;
      this.y = y;
      stopped = false;
    }

    public final synchronized void stopRepeat() {
      stopped = true;
    }

    /**
     * The first tick comes about 600 ms after the press and the long press about 700 ms after it,
     * each later tick 100 ms apart, each followed by a drag event.
     */
    public final void run() {
      try {
        sleep(500);
      } catch (Exception ex) {
      }
      while (stopped == false) {
        try {
          sleep(100);
          ++count;
          if (count == 2) {
            game.pointerPressed(MobiletScreen.altMode, x, y);
          }
        } catch (Exception ex) {
        }
        if (game != null) {
          game.pointerDragged(x, y);
        }
      }
    }
  }

}
