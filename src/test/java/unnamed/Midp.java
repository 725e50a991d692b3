/*
 * Builds a headless MicroEmulator platform for the tests and drives MIDlets on it through
 * MIDletBridge. init wires an in-memory record store, an emulator whose app properties come from
 * the shared jad map, and a J2SE device with a no-UI display. start, screen and startMidlet call
 * init first, and init returns at once after its first success. startMidlet fills jad and then
 * starts MainMidlet. engine, await and the key helpers then let a test reach the running engine
 * and wait for its threads.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import com.weltalin.mitr.j2me.midlet.MainMidlet;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/** Headless MIDP platform (MicroEmulator 2.0.4), set up once per JVM. */
final class Midp {
    /**
     * getAppProperty reads this map on every call, so a change shows up at once in a running
     * MIDlet. A ConcurrentHashMap lets MIDlet threads read while a test writes, and it rejects
     * null, so set(key, null) throws NullPointerException.
     */
    static final Map<String, String> jad = new ConcurrentHashMap<>();
    /**
     * Non-null only after init has finished, so it also serves as init's done flag.
     */
    private static NoUiDisplayComponent display;

    private Midp() {
    }

    /**
     * Synchronized so that concurrent callers build the platform only once. display is assigned
     * last, so a failed device setup leaves it null and the next call tries again.
     */
    static synchronized void init() {
        if (display != null) return;
        // Code that reads System.getProperty("microedition.platform") sees this value.
        System.setProperty("microedition.platform", "MicroEmulator");
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        // checkPermission grants every request. notifyDestroyed and destroyMIDletContext do
        // nothing, so stopping a MIDlet leaves this shared emulator in place for the next test.
        MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return jad.get(key); }
            public InputStream getResourceAsStream(String name) { return Midp.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        };
        // Record stores stay in memory for the whole JVM and are shared by every MIDlet started
        // here.
        rms.init(emulator);
        MIDletBridge.setMicroEmulator(emulator);
        NoUiDisplayComponent component = new NoUiDisplayComponent();
        InputMethod input = new J2SEInputMethod();
        FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Midp.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        try {
            // Checked exceptions from device creation become IllegalStateException, so init
            // declares no throws.
            DeviceFactory.setDevice(DeviceImpl.create(context, Midp.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        display = component;
    }

    static void set(String key, String value) {
        jad.put(key, value);
    }

    static void start(MIDlet midlet) throws Exception {
        init();
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    /** Polls until the MIDlet's current Displayable is non-null, or returns null after the timeout. */
    static Displayable current(MIDlet midlet, long timeoutMs) throws InterruptedException {
        // The deadline is checked only after a null read, so an already current Displayable is
        // returned even with a timeout of 0.
        long end = System.currentTimeMillis() + timeoutMs;
        Displayable d;
        while ((d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent()) == null
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return d;
    }

    /**
     * Sends only the press; a full key stroke also needs release.
     */
    static void key(MIDlet midlet, int code) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
    }

    static void release(MIDlet midlet, int code) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
    }

    /** Paints the current Displayable into the whole-screen image and returns it (null if nothing is current). */
    static BufferedImage screen() {
        init();
        DeviceDisplay d = DeviceFactory.getDevice().getDeviceDisplay();
        // Repaints the full device area rather than only the canvas, then reads the image through
        // shown.
        display.repaintRequest(0, 0, d.getFullWidth(), d.getFullHeight());
        return shown();
    }

    /** The whole-screen image as the platform last painted it. */
    static BufferedImage shown() {
        // This is null until the platform has painted something.
        J2SEMutableImage image = (J2SEMutableImage) display.getDisplayImage();
        return image == null ? null : (BufferedImage) image.getImage();
    }

    /** Starts MainMidlet as the platform does, with these JAD properties (name, value, ...) only. */
    static MainMidlet startMidlet(String... properties) throws Exception {
        init();
        // Clearing first keeps properties from an earlier test out of this one. Pairs are taken in
        // order, so an odd count throws ArrayIndexOutOfBoundsException.
        jad.clear();
        for (int i = 0; i < properties.length; i += 2) jad.put(properties[i], properties[i + 1]);
        MainMidlet midlet = new MainMidlet();
        start(midlet);
        return midlet;
    }

    static MobiletManager engine() {
        // MobiletManager stores itself here in its constructor, so this is the most recently built
        // engine, or null before any engine exists.
        return CanvasManager.errorLogger;
    }

    static void stop(MainMidlet midlet) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** Waits up to ms for the condition; true when it came. */
    static boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        // The condition is tested before the deadline, so one that already holds returns true even
        // for ms 0. A false result can come up to one 10 ms sleep after the deadline.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
        return true;
    }
}
