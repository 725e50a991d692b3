/*
 * Runs the engine end to end against a local server: each test starts MainMidlet with a ServerURL
 * aimed at a MobiletServer. That server is either started on its own port or wrapped in a JDK
 * HttpServer whose handler waits on a latch, so the hold screen can be checked before any answer
 * arrives. Mobilet code is built with MobiletAssembler, then served from a temp folder or put in
 * the record store with cache(). A second start against port 9 shows what runs from the cache
 * without a reachable server. Results are polled with Midp.await on engine fields, screenshots,
 * the record store or the log file, and every test stops its midlet and server in finally.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MobiletAssembler.*;

import com.sun.net.httpserver.HttpServer;
import com.weltalin.mitr.j2me.midlet.MainMidlet;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.TextBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import server.MobiletServer;

/** The jobs that go through the server stand-in, each through MainMidlet and its engine. */
class ServerJobsTest {
    /**
     * JUnit gives each test a fresh folder, which the server serves files from.
     */
    @TempDir
    Path folder;

    /** Serves the folder through the stand-in; each request waits until the gate opens. */
    private static HttpServer serve(Path folder, CountDownLatch gate) throws Exception {
        // This stand is never started; only its handle() is reused behind the gated server.
        MobiletServer stand = new MobiletServer(0, folder.toFile());
        // Port 0 lets the system pick a free port, which url() reads back.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            try {
                // With a latch already at zero this returns at once; the wait gives up after 20 s,
                // and an interrupt is ignored, so the request is still handled.
                gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            stand.handle(ex);
        });
        http.start();
        return http;
    }

    private static MainMidlet start(String app, String url) throws Exception {
        return Midp.startMidlet("StartApp", app, "HoldScreen", "holdscreen", "ServerURL", url);
    }

    private static String url(HttpServer http) {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Execute shows a page with the text; returns the code with its version as the leading byte. */
    static byte[] page(String text, int version) {
        // build() leaves byte 0 as 0, and it is overwritten with the version, so the version must
        // fit one byte.
        MobiletAssembler a = new MobiletAssembler();
        Fn f = a.fn(EXECUTE).args(3);
        showText(a, f, text);
        f.ret();
        byte[] code = a.build();
        code[0] = (byte) version;
        return code;
    }

    /** new MobiletScreen, a TextLayout with the text on it, this.setScreen(display). */
    static Ref showText(MobiletAssembler a, Fn f, String text) {
        // Called after args(3), these become locals 3 and 4.
        Ref d = f.local();
        Ref label = f.local();
        f.nat(417, OBJ).store(d);
        // Native 207 lies in 200..300, where the result kind is not encoded, so NONE here behaves
        // like OBJ in item().
        f.nat(207, NONE, a.str(text), a.num(-100), a.num(0), a.num(0), NULL, NULL, NULL, a.num(0), a.num(1)).store(label);
        f.nat(412, NONE, d, label);
        // Local 2 is the caller's receiver, so f must have declared three arguments.
        f.nat(60, NONE, local(2), d);
        return d;
    }

    /** Dark pixels on the screen, where text is drawn. */
    static int dark(BufferedImage img) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                // The three channels are summed: black gives 0 and counts, while gray 0x505050
                // gives 240 and does not.
                if ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff) < 200) n++;
            }
        return n;
    }

    /**
     * Job 1: a mobilet not cached is downloaded behind the hold screen, run, shown and cached; the next start runs it
     * from the cache. Its code has a style entry before the constant block.
     */
    @Test
    void downloadsRunsCachesThenStartsFromCache() throws Exception {
        // The code is version 1.
        byte[] plain = page("Downloaded", 1);
        java.io.ByteArrayOutputStream styled = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(styled);
        // The first byte is copied, then a 0xF6 tag, the UTF "title" and sixteen ints, then every
        // other byte of the plain code.
        out.write(plain, 0, 1);
        out.write(0xF6);
        out.writeUTF("title");
        for (int i = 0; i < 16; i++) out.writeInt(i);
        out.write(plain, 1, plain.length - 1);
        byte[] code = styled.toByteArray();
        Files.write(folder.resolve("dlapp.mbl"), code);
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer http = serve(folder, gate);
        MainMidlet midlet = start("dlapp", url(http));
        try {
            MobiletManager engine = Midp.engine();
            // Until the gate opens, the engine waits on the download behind the hold screen.
            assertNotNull(engine.waiting);
            assertTrue(engine.shownMobilet instanceof HoldScreen);
            gate.countDown();
            assertTrue(Midp.await(() -> engine.waiting == null && engine.mobiletsByName.get("dlapp") != null, 10000));
            MobiletBase app = (MobiletBase) engine.mobiletsByName.get("dlapp");
            assertTrue(app instanceof BytecodeMobilet);
            assertSame(app, engine.shownMobilet);
            assertTrue(dark(Midp.screen()) > 0, "the page's text is painted");
            // The cached code equals the served bytes, style entry included.
            assertArrayEquals(code, ResponseHandler.recordStore.getRecord("dlapp", "code"));
        } finally {
            // Opening the latch again does nothing once it is open, but it releases a held request
            // if an assertion failed first.
            gate.countDown();
            Midp.stop(midlet);
            http.stop(0);
        }
        // Port 9 is taken as unreachable, so this start can only run the cached code, and nothing
        // is left waiting.
        midlet = start("dlapp", "http://127.0.0.1:9");
        try {
            MobiletManager engine = Midp.engine();
            assertTrue(engine.mobiletsByName.get("dlapp") instanceof BytecodeMobilet);
            assertSame(engine.mobiletsByName.get("dlapp"), engine.shownMobilet);
            assertNull(engine.waiting);
        } finally {
            Midp.stop(midlet);
        }
    }

    /** The shipped hello mobilet, as the README runs it: the field's text goes to the server and its echo shows on the page. */
    @Test
    void shippedHelloSendsTheFieldAndShowsTheEcho() throws Throwable {
        // The path is relative to the working directory the tests run in.
        Files.copy(Path.of("stubs/mobilets/hello.mbl"), folder.resolve("hello.mbl"));
        HttpServer http = serve(folder, new CountDownLatch(0));
        MainMidlet midlet = start("hello", url(http));
        try {
            assertTrue(Midp.await(() -> Midp.engine().shownMobilet instanceof BytecodeMobilet m && m.screen != null
                    && m.screen.getCurrentPage() instanceof TextInput, 10000));
            MobiletScreen page = Midp.engine().shownMobilet.screen;
            TextInput field = (TextInput) page.getCurrentPage();
            DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            // The key opens the field's text box.
            MobiletBaseTest.press(midlet, -5);
            assertTrue(Midp.await(() -> display.getCurrent() instanceof TextBox, 5000));
            TextBox box = (TextBox) display.getCurrent();
            box.setString("hi there");
            // Acts as if the box's done command were chosen, handing the text back to the field.
            display.commandAction(field.doneCommand, box);
            assertTrue(Midp.await(() -> display.getCurrent() == Midp.engine().canvas, 5000));
            // Two more key presses follow before the echo is awaited.
            MobiletBaseTest.press(midlet, -6);
            MobiletBaseTest.press(midlet, -6);
            assertTrue(Midp.await(() -> page.rootLayer.children.stream()
                    .anyMatch(w -> "Echo: hi there".equals(((TextLayout) w).getText().value)), 10000));
        } finally {
            Midp.stop(midlet);
            http.stop(0);
        }
    }

    /** Puts the code in the record store, so the next start runs it without the server. */
    static void cache(String name, byte[] code) throws Throwable {
        Midp.init();
        RecordStoreManager rs = new RecordStoreManager();
        rs.addRecordRange(name, "code", code, 0, code.length);
        // The version record is byte 0 written as text: page(..., 2) stores "2".
        rs.addRecord(name, "version", new TextValue(String.valueOf(code[0])).toBytes(null));
        rs.flushAll();
    }

    /** Execute shows a page and sends "ping" with a text, holding the screen; the request hook keeps the answer. */
    private static final class Requester {
        final MobiletAssembler a = new MobiletAssembler();
        /**
         * Field initialisers run before the constructor body, so count and code are int slots 5
         * and 6 and payload is object global 0.
         */
        final Ref count = a.intGlobal(), code = a.intGlobal(), payload = a.objGlobal();

        Requester(String name) throws Throwable {
            Fn f = a.fn(EXECUTE).args(3);
            showText(a, f, "Asking");
            // 212 is in 200..300, so it carries no result bits, and the pop discards what it left
            // on the stack.
            f.nat(212, NONE, local(2), NULL, a.str("ping"), a.str("hello server"), a.num(1), NULL).pop().ret();
            Fn r = a.fn(REQUEST).args(1);
            // count shows how many times the hook ran, code keeps the INT result of native 447,
            // and payload keeps the OBJ result of 441.
            r.inc(count).nat(447, INT, local(0)).store(code).nat(441, OBJ, local(0)).store(payload).ret(a.num(0));
            cache(name, a.build());
        }

        Object get(Ref r) throws Exception {
            return a.get(MobiletAssembler.interpreter(Midp.engine().mobiletsByName.get("ask")), r);
        }
    }

    /** Job 2: a data request goes out behind the hold screen and the echo reaches the request hook; an unreachable server gives an error code; Cancel drops it. */
    @Test
    void requestAnswerErrorAndCancel() throws Throwable {
        Requester app = new Requester("ask");
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer http = serve(folder, gate);
        MainMidlet midlet = start("ask", url(http));
        try {
            MobiletManager engine = Midp.engine();
            // The pending request is the one named "ping".
            assertEquals("ping", engine.waiting.text);
            assertTrue(engine.shownMobilet instanceof HoldScreen);
            gate.countDown();
            assertTrue(Midp.await(() -> engine.waiting == null, 10000));
            assertSame(engine.mobiletsByName.get("ask"), engine.shownMobilet);
            // The hook ran once, with code 0 and the text that was sent coming back.
            assertEquals(1, app.get(app.count));
            assertEquals(0, app.get(app.code));
            assertEquals(new TextValue("hello server"), app.get(app.payload));
        } finally {
            gate.countDown();
            Midp.stop(midlet);
        }

        // Globals start afresh with each start, so count is 1 again and code holds the negative
        // error.
        midlet = start("ask", "http://127.0.0.1:9");
        try {
            assertTrue(Midp.await(() -> Midp.engine().waiting == null, 10000));
            assertEquals(1, app.get(app.count));
            assertTrue((Integer) app.get(app.code) < 0);
        } finally {
            Midp.stop(midlet);
        }

        gate = new CountDownLatch(1);
        HttpServer held = serve(folder, gate);
        midlet = start("ask", url(held));
        try {
            MobiletManager engine = Midp.engine();
            assertNotNull(engine.waiting);
            // Key -7 is used as Cancel while the request is held.
            Midp.key(midlet, -7);
            assertTrue(Midp.await(() -> engine.waiting == null, 2000), "Cancel closes the hold screen");
            assertSame(engine.mobiletsByName.get("ask"), engine.shownMobilet);
            gate.countDown();
            Thread.sleep(500);
            // Once the gate opens, the late answer never reaches the hook.
            assertEquals(0, app.get(app.count));
        } finally {
            gate.countDown();
            Midp.stop(midlet);
            http.stop(0);
            held.stop(0);
        }
    }

    /** Job 3: an image the mobilet names is fetched from the server ("res"), kept in the record store and painted. */
    @Test
    void namedImageIsFetchedCachedAndPainted() throws Throwable {
        // A 12x12 image, all pure red.
        BufferedImage red = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 12; y++)
            for (int x = 0; x < 12; x++) red.setRGB(x, y, 0xff0000);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(red, "png", png);
        // The image sits in a subfolder named after the app.
        Files.createDirectory(folder.resolve("imgapp"));
        Files.write(folder.resolve("imgapp/pic.png"), png.toByteArray());
        MobiletAssembler a = new MobiletAssembler();
        Fn f = a.fn(EXECUTE).args(3);
        Ref d = f.local(), pic = f.local();
        f.nat(417, OBJ).store(d);
        f.nat(206, NONE, a.str("pic.png"), a.num(40), a.num(40), a.num(0), NULL, NULL, NULL).store(pic);
        f.nat(412, NONE, d, pic).nat(60, NONE, local(2), d).ret();
        cache("imgapp", a.build());
        // Started on its own port with no gate, so requests are answered at once.
        MobiletServer stand = new MobiletServer(0, folder.toFile());
        stand.start();
        MainMidlet midlet = start("imgapp", "http://127.0.0.1:" + stand.getPort());
        try {
            // Only pixels of exactly 0xff0000 count.
            assertTrue(Midp.await(() -> pixels(Midp.screen(), 0xff0000) > 0, 10000), "the image is painted");
            // Cached under the image's name, byte for byte.
            assertArrayEquals(png.toByteArray(), ResponseHandler.recordStore.getRecord("imgapp", "pic.png"));
        } finally {
            Midp.stop(midlet);
            stand.stop();
        }
    }

    /** Images the cache lets go are dropped from the queue, one after another, and only their own fetches are cancelled. */
    @Test
    void cancelledImagesLeaveTheOthersLoading() throws Throwable {
        // b is blue while a and c are green, so blue pixels can only come from b.
        Files.createDirectory(folder.resolve("imgs"));
        MobiletAssembler a = new MobiletAssembler();
        Fn f = a.fn(EXECUTE).args(3);
        Ref d = f.local(), pic = f.local();
        f.nat(417, OBJ).store(d);
        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 144; i++) img.setRGB(i % 12, i / 12, name.equals("b.png") ? 0x0000ff : 0x00ff00);
            javax.imageio.ImageIO.write(img, "png", folder.resolve("imgs/" + name).toFile());
            // pic is overwritten on each pass, after the previous image was already added to the
            // page.
            f.nat(206, NONE, a.str(name), a.num(40), a.num(40), a.num(0), NULL, NULL, NULL).store(pic).nat(412, NONE, d, pic);
        }
        f.nat(60, NONE, local(2), d).ret();
        cache("imgs", a.build());
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer http = serve(folder, gate);
        MainMidlet midlet = start("imgs", url(http));
        try {
            // Waits until the "imgs" queue holds three entries and each one's int array in its
            // fourth element has a non-zero first value.
            assertTrue(Midp.await(() -> ImageLoader.pendingRequests != null && ImageLoader.pendingRequests.get("imgs") instanceof java.util.Vector q && q.size() == 3
                    && q.stream().allMatch(e -> ((int[]) ((Object[]) e)[3])[0] != 0), 10000), "all three are asked for");
            java.util.Vector queue = (java.util.Vector) ImageLoader.pendingRequests.get("imgs");
            // Cancelling c and then a nulls their slots and leaves b's middle slot in place.
            Midp.engine().cancelImage("imgs", "c.png");
            Midp.engine().cancelImage("imgs", "a.png");
            assertNull(queue.elementAt(0));
            assertNull(queue.elementAt(2));
            gate.countDown();
            assertTrue(Midp.await(() -> pixels(Midp.screen(), 0x0000ff) > 0, 10000), "b is still fetched and painted");
        } finally {
            gate.countDown();
            Midp.stop(midlet);
            http.stop(0);
        }
    }

    /**
     * Alpha is masked off, and only exact matches count.
     */
    static int pixels(BufferedImage img, int rgb) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xffffff) == rgb) n++;
        return n;
    }

    /**
     * Job 4: a mobilet's trace line (native 67) reaches the log service as a monitor upload; with FullLogs=1 the
     * trace records are dumped there too, and a dump the server answered is not sent again.
     */
    @Test
    void traceAndLogDumpReachTheLogService() throws Throwable {
        MobiletAssembler a = new MobiletAssembler();
        Ref me = a.objGlobal();
        Fn f = a.fn(EXECUTE).args(3);
        // The receiver goes in me because the timer hook receives only the timer arguments.
        f.push(local(2)).store(me);
        f.nat(67, NONE, me, a.str("trace from the mobilet")).nat(56, NONE, me, a.str("tick"), a.num(100)).ret();
        // On each timer firing the hook sends a "tick" request and discards its result.
        a.fn(TIMER_INDEXED).args(2).nat(212, NONE, me, NULL, a.str("tick"), NULL, a.num(0), NULL).pop().ret(a.num(0));
        cache("logapp", a.build());
        MobiletServer stand = new MobiletServer(0, folder.toFile());
        stand.start();
        // FullLogs is on and LoggingFlags has 26 ones.
        MainMidlet midlet = Midp.startMidlet("StartApp", "logapp", "HoldScreen", "holdscreen", "FullLogs", "1",
                "LoggingFlags", "1".repeat(26), "ServerURL", "http://127.0.0.1:" + stand.getPort());
        // The stand writes its log into the served folder.
        Path log = folder.resolve("log.txt");
        try {
            // The first dump holds record 0 (the worker's start); once a dump is answered its records are dropped.
            assertTrue(Midp.await(() -> {
                String text = read(log);
                List<String> dumps = text.lines().filter(l -> l.contains(" logservice dump {")).toList();
                // This needs a monitor upload carrying the trace text and more than one dump, the
                // first holding "0: and the last without it.
                return text.contains(" monitor monitor [\"") && text.contains(":trace from the mobilet\"") && dumps.size() > 1
                        && dumps.get(0).contains("\"0:") && !dumps.get(dumps.size() - 1).contains("\"0:");
            }, 10000), () -> read(log));
        } finally {
            // The static flag is set back so dumping does not carry into later tests in the same
            // JVM.
            LoggerBase.autoDump = false;
            Midp.stop(midlet);
            stand.stop();
        }
    }

    /** Job 5: the server's newer code replaces the cached version 1, runs, and the next start runs it from the cache. */
    @Test
    void newerVersionReplacesCachedCode() throws Throwable {
        cache("upapp", page("Version one", 1));
        byte[] two = page("Version two", 2);
        Files.write(folder.resolve("upapp.mbl"), two);
        MobiletServer stand = new MobiletServer(0, folder.toFile());
        stand.start();
        MainMidlet midlet = start("upapp", "http://127.0.0.1:" + stand.getPort());
        try {
            MobiletManager engine = Midp.engine();
            // The cached version 1 runs at once, before the server answers.
            assertEquals("1", ((MobiletBase) engine.mobiletsByName.get("upapp")).version);
            assertTrue(Midp.await(() -> engine.mobiletsByName.get("upapp") instanceof MobiletBase m && "2".equals(m.version), 10000));
            assertSame(engine.mobiletsByName.get("upapp"), engine.shownMobilet);
            // The cached code is replaced by the served bytes.
            assertArrayEquals(two, ResponseHandler.recordStore.getRecord("upapp", "code"));
        } finally {
            Midp.stop(midlet);
            stand.stop();
        }
        // An offline start now finds version 2 in the cache.
        midlet = start("upapp", "http://127.0.0.1:9");
        try {
            assertEquals("2", ((MobiletBase) Midp.engine().mobiletsByName.get("upapp")).version);
        } finally {
            Midp.stop(midlet);
        }
    }

    /** A downloaded mobilet whose code does not load is reported once on the hold screen, and the engine goes on. */
    @Test
    void corruptDownloadIsReportedOnce() throws Throwable {
        // Three bytes that do not form loadable code.
        Files.write(folder.resolve("badapp.mbl"), new byte[] {1, 2, 3});
        HttpServer http = serve(folder, new CountDownLatch(0));
        MainMidlet midlet = start("badapp", url(http));
        try {
            MobiletManager engine = Midp.engine();
            assertTrue(Midp.await(() -> engine.shownMobilet.screen.alert != null && engine.shownMobilet.screen.alert.visible
                    && ((String) engine.shownMobilet.screen.alert.message.words.elementAt(0)).contains("failed: -9"), 10000));
            // Nothing is left queued once the failure has been reported.
            assertEquals(0, EventDispatcher.eventQueue.size());
        } finally {
            Midp.stop(midlet);
            http.stop(0);
        }
    }

    /** After a failed first connection the server list is asked for, but not over plain HTTP. */
    @Test
    void serverListIsNotAskedInTheClear() throws Throwable {
        // Copy-on-write, because the handler thread adds paths while the test thread reads them.
        List<String> paths = new java.util.concurrent.CopyOnWriteArrayList<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request is drained and answered 500 with a single zero byte.
        http.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getPath());
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(500, 1);
            ex.getResponseBody().write(0);
            ex.close();
        });
        http.start();
        MainMidlet midlet = start("nolist", url(http));
        try {
            assertTrue(Midp.await(() -> Midp.engine().waiting == null, 10000));
            // The pause leaves time for any follow-up request before the paths are checked.
            Thread.sleep(500);
            assertTrue(paths.stream().noneMatch(p -> p.endsWith("/iplist")), paths::toString);
        } finally {
            Midp.stop(midlet);
            http.stop(0);
        }
    }

    /** An urgent request already queued when the session would wait is sent at once. */
    @Test
    void queuedUrgentRequestIsNotWaitedOn() {
        // Null is passed as the first argument, so nothing here needs a network.
        GprsSession session = new GprsSession(null, "h", "s", "/p");
        session.enqueue(new Message(60, "urgent"), 2);
        long start = System.currentTimeMillis();
        session.waitForRequests(3000);
        // The wait could last up to 3000 ms, but the queued urgent message must end it in under
        // 1000.
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    private static String read(Path file) {
        try {
            // A missing or unreadable file reads as "", so the await condition keeps polling.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
