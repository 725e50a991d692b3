package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MobiletAssembler.*;

import com.sun.net.httpserver.HttpServer;
import com.weltalin.mitr.j2me.midlet.MainMidlet;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import unnamed.MobiletAssembler.Fn;
import unnamed.MobiletAssembler.Ref;

class EngineTest {

    /** MainMidlet builds the engine, covers the screen with the hold screen and asks the server for StartApp. */
    @Test
    void startShowsHoldScreenAndQueuesLoad() throws Exception {
        // Hands request bodies from the server's handler thread to the test thread.
        LinkedBlockingQueue<byte[]> bodies = new LinkedBlockingQueue<>();
        // Holds back the server's answer so the waiting state can be checked while the request is
        // still open.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back below for ServerURL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            bodies.add(out.toByteArray());
            // Bounded wait, so a failed test cannot block the handler forever; an interrupt just
            // ends the wait.
            try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            // A 500 status with a one-byte body is the error answer the engine has to handle.
            ex.sendResponseHeaders(500, 1);
            ex.getResponseBody().write(0);
            ex.close();
        });
        http.start();
        MainMidlet midlet = Midp.startMidlet("StartApp", "startapp", "HoldScreen", "holdscreen",
                "ServerURL", "http://127.0.0.1:" + http.getAddress().getPort());
        try {
            MobiletManager engine = Midp.engine();
            assertTrue(engine.mobiletsByName.get("holdscreen") instanceof HoldScreen);
            assertSame(engine.mobiletsByName.get("holdscreen"), engine.shownMobilet);
            assertNotNull(engine.waiting);

            byte[] body = bodies.poll(10, TimeUnit.SECONDS);
            assertNotNull(body, "no request reached the server");
            // The body is a WidgetList whose first entry is the request; its blob is itself a
            // serialized TextValue.
            RequestInfo node = (RequestInfo) ((WidgetList) SerialObject.fromBytes(body, null)).get(0);
            assertEquals("startapp", node.title.value);
            assertEquals("load", node.label.value);
            assertEquals("startapp", ((TextValue) SerialObject.fromBytes(node.blob, null)).value);

            // Only now may the error answer go out, after the pending state has been checked.
            release.countDown();
            // The error answer reaches the engine: the hold screen stops waiting, drops its progress and Cancel,
            // and shows the error.
            assertTrue(Midp.await(() -> engine.waiting == null, 10000));
            assertTrue(engine.shownMobilet.screen.alert.visible);
            assertNull(engine.shownMobilet.screen.menu);
        } finally {
            // Released again here so the handler never holds up stop when an assertion failed
            // early; a second countDown has no effect.
            release.countDown();
            Midp.stop(midlet);
            http.stop(0);
        }
    }

    /** Starts an execute that keeps the mobilet in me, attaches a listener of class 0 and shows an empty page. */
    private static Fn showsPage(MobiletAssembler asm, Ref me) {
        asm.cls(0, 0);
        Fn ex = asm.fn(EXECUTE).args(3);
        Ref self = local(2);
        // The mobilet argument is stored into me first, so calls a caller appends can reach it.
        ex.push(self).store(me).newObj(0);
        ex.nat(92, NONE, self, ex.keep());
        // Returns the function unfinished so callers can append calls before ret.
        return ex.nat(60, NONE, self, ex.nat(417, OBJ).keep());
    }

    /**
     * With no server, the JAD's StartApp is started from the record-store cache and its page is the one painted;
     * cw/ch force the size that page gets and LoggingFlags choose the traced events.
     */
    @Test
    void startsCachedStartAppAsTheJadSays() throws Throwable {
        MobiletAssembler asm = new MobiletAssembler();
        showsPage(asm, asm.objGlobal()).ret();
        // Alternating digits tie each flag to its position instead of merely checking that some
        // were set.
        String flags = "01010101010101010101010101";
        MainMidlet midlet = MobiletBaseTest.startCached("engjad", asm, "cw", "200", "ch", "150", "LoggingFlags", flags);
        try {
            MobiletBase m = MobiletBaseTest.mobilet("engjad");
            assertSame(m, Midp.engine().shownMobilet);
            // Cleared first, so the next assertion proves that this screen() call painted the
            // page.
            m.screen.repainted = false;
            Midp.screen();
            assertTrue(m.screen.repainted);
            assertEquals(150, m.screen.childY);
            // Content width plus any scroll bar must add up to the forced width of 200.
            assertEquals(200, m.screen.childX + (m.screen.scrollBar == null ? 0 : m.screen.scrollBar.barWidth));
            for (int i = 0; i < flags.length(); i++)
                assertEquals(flags.charAt(i) - '0', EventConstants.messageFlags[i]);
        } finally {
            Midp.stop(midlet);
        }
    }

    /**
     * An exception inside a mobilet is logged and the engine restarts it; with otw=true the error shows on the front
     * screen. A second crash's text names only its own path.
     */
    @Test
    void mobiletErrorIsLoggedAndEngineRestarts() throws Throwable {
        MobiletAssembler asm = new MobiletAssembler();
        showsPage(asm, asm.objGlobal()).ret();
        // A key the page does not use makes the mobilet call a native on nothing.
        asm.handler(KEY_RELEASED, 0).args(2).nat(60, NONE, NULL, NULL).ret(asm.num(0));
        MainMidlet midlet = MobiletBaseTest.startCached("engcrash", asm, "otw", "true");
        try {
            MobiletManager engine = Midp.engine();
            MobiletBase before = MobiletBaseTest.mobilet("engcrash");
            MobiletBaseTest.press(midlet, '5');
            assertTrue(Midp.await(() -> {
                MobiletBase now = MobiletBaseTest.mobilet("engcrash");
                // A different instance proves the restart happened; crashing false shows that it
                // has finished.
                return now != null && now != before && !engine.crashing;
            }, 5000));
            MobiletBase after = MobiletBaseTest.mobilet("engcrash");
            assertSame(after, engine.shownMobilet);
            assertTrue(after.screen.alert.visible);
            // With otw=true the alert's first word carries the exception text.
            assertTrue(((String) after.screen.alert.message.words.elementAt(0)).contains("NullPointerException"));
            WidgetList log = LoggerBase.logger.buffer;
            assertTrue(IntStream.range(0, log.size()).anyMatch(i -> ((TextValue) log.get(i)).value.contains("NullPointerException")));

            MobiletBaseTest.press(midlet, -7);
            MobiletBaseTest.press(midlet, '5');
            assertTrue(Midp.await(() -> MobiletBaseTest.mobilet("engcrash") != after && !engine.crashing, 5000));
            String second = (String) MobiletBaseTest.mobilet("engcrash").screen.alert.message.words.elementAt(0);
            // Equal first and last index means "keyReleased" occurs at most once, so nothing from
            // the first crash is carried over.
            assertEquals(second.indexOf("keyReleased"), second.lastIndexOf("keyReleased"), second);
        } finally {
            // The flag is static, so it is reset to keep it from reaching later tests in this JVM.
            AppConfig.verbose = false;
            Midp.stop(midlet);
        }
    }

    /**
     * Pause reaches the front mobilet; resume goes on with its timers and repaints its page in full; exit flushes
     * what it saves on the way out. As in MicroEmulator, only pauseApp and startApp mark the pause.
     */
    @Test
    void pauseResumeAndExitThroughTheMidlet() throws Throwable {
        MobiletAssembler asm = new MobiletAssembler();
        Ref me = asm.objGlobal(), pauses = asm.intGlobal(), beats = asm.intGlobal();
        showsPage(asm, me).nat(56, NONE, local(2), asm.str("beat"), asm.num(200)).ret();
        asm.fn(PAUSE).inc(pauses).ret();
        asm.fn(TIMER_INDEXED).args(2).inc(beats).ret(asm.num(0));
        asm.fn(FINALIZE).nat(58, NONE, me, asm.str("state"), asm.str("bye")).ret();
        MainMidlet midlet = MobiletBaseTest.startCached("englife", asm);
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        MobiletBase m = MobiletBaseTest.mobilet("englife");
        Interpreter in = MobiletAssembler.interpreter(m);
        try {
            access.pauseApp();
            // pauseApp runs the PAUSE handler before returning, exactly once.
            assertEquals(1, asm.get(in, pauses));
            Thread.sleep(500);
            // Beats counted during the pause are the baseline that resume must exceed.
            int paused = (Integer) asm.get(in, beats);
            m.screen.repainted = false;
            access.startApp();
            assertTrue(Midp.await(() -> (Integer) asm.get(in, beats) > paused, 2000));
            // firstPaint false shows that the full repaint has finished, not only been requested.
            assertTrue(Midp.await(() -> m.screen.repainted && !MobiletBase.firstPaint, 5000));
        } finally {
            Midp.stop(midlet);
        }
        // Read after stop, because the FINALIZE save happens while the MIDlet is destroyed.
        byte[] saved = new RecordStoreManager().getRecord("englife", "state");
        assertEquals("bye", ((TextValue) SerialObject.fromBytes(saved, null)).value);
    }

    /** A size hook that fails when the code is loaded leaves the interpreter able to run execute, which shows the page. */
    @Test
    void failedCallLeavesTheInterpreterRunnable() throws Throwable {
        MobiletAssembler asm = new MobiletAssembler();
        showsPage(asm, asm.objGlobal()).ret();
        asm.fn(SIZE).nat(60, NONE, NULL, NULL).ret();
        MainMidlet midlet = MobiletBaseTest.startCached("engsize", asm);
        try {
            // Loading has to finish its crash handling before the screen is checked.
            assertTrue(Midp.await(() -> !Midp.engine().crashing, 5000));
            assertNotNull(MobiletBaseTest.mobilet("engsize").screen);
        } finally {
            Midp.stop(midlet);
        }
    }

    /** With otw=true, a restart that fails (here on the front mobilet that has no screen) still ends: input is unlocked. */
    @Test
    void failedRestartUnlocksTheEngine() throws Throwable {
        MobiletAssembler asm = new MobiletAssembler();
        asm.fn(EXECUTE).args(3).nat(60, NONE, NULL, NULL).ret();
        MainMidlet midlet = MobiletBaseTest.startCached("engfail", asm, "otw", "true");
        try {
            // Both flags have to clear; a restart that never ended would leave input locked.
            assertTrue(Midp.await(() -> !Midp.engine().crashing && !CanvasManager.inputLocked, 5000));
        } finally {
            AppConfig.verbose = false;
            Midp.stop(midlet);
        }
    }
}
