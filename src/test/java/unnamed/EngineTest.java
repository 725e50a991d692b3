package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.weltalin.mitr.j2me.midlet.MainMidlet;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class EngineTest {

    /** MainMidlet builds the engine, covers the screen with the hold screen and asks the server for StartApp. */
    @Test
    void startShowsHoldScreenAndQueuesLoad() throws Exception {
        LinkedBlockingQueue<byte[]> bodies = new LinkedBlockingQueue<>();
        CountDownLatch release = new CountDownLatch(1);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            bodies.add(out.toByteArray());
            try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            ex.sendResponseHeaders(500, 1);
            ex.getResponseBody().write(0);
            ex.close();
        });
        http.start();
        MainMidlet midlet = Midp.startMidlet("StartApp", "startapp", "HoldScreen", "holdscreen",
                "ServerURL", "http://127.0.0.1:" + http.getAddress().getPort());
        try {
            MobiletManager engine = Midp.engine();
            assertTrue(engine.mobiletsByName.get("holdscreen") instanceof ScreenController);
            assertSame(engine.mobiletsByName.get("holdscreen"), engine.logSink);
            assertNotNull(engine.waiting);

            byte[] body = bodies.poll(10, TimeUnit.SECONDS);
            assertNotNull(body, "no request reached the server");
            StructuredNode node = (StructuredNode) ((WidgetList) SerialObject.fromBytes(body, null)).get(0);
            assertEquals("startapp", node.title.value);
            assertEquals("load", node.label.value);
            assertEquals("startapp", ((TextValue) SerialObject.fromBytes(node.blob, null)).value);

            release.countDown();
            // The error answer reaches the engine: the hold screen closes and shows the error.
            assertTrue(Midp.await(() -> engine.waiting == null, 10000));
            assertTrue(engine.logSink.screen.alert.visible);
        } finally {
            release.countDown();
            Midp.stop(midlet);
            http.stop(0);
        }
    }
}
