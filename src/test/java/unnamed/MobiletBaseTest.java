/*
 * Runs small assembled mobilets from a pre-filled record store in the emulator, with no server,
 * and checks their effects through MobiletBase. startCached writes the code, its version and any
 * extra records, flushes them, starts MainMidlet with JAD pairs and waits until the engine canvas
 * is shown. Each test then reads results from interpreter globals via asm.get or from the
 * mobilet's cache. Hooks run on other threads, so the checks poll with Midp.await, and every test
 * stops its midlet in finally.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MobiletAssembler.*;

import com.weltalin.mitr.j2me.midlet.MainMidlet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import unnamed.MobiletAssembler.Fn;
import unnamed.MobiletAssembler.Ref;

/** Mobilets started from the record-store cache (no server) use MobiletBase through their natives. */
class MobiletBaseTest {
    /** Nothing listens here, so every request fails at once. */
    static final String NO_SERVER = "http://127.0.0.1:1";

    /** Caches the mobilet (and extra records, key then value) in the record store and starts it with these JAD properties. */
    static MainMidlet startCached(String name, MobiletAssembler asm, Object... recordsThenJad) throws Throwable {
        byte[] code = asm.build();
        Midp.init();
        RecordStoreManager rs = new RecordStoreManager();
        // Writes the same "code" and "version" records that ServerJobsTest.cache writes.
        rs.addRecordRange(name, "code", code, 0, code.length);
        rs.addRecord(name, "version", new TextValue("1").toBytes(null));
        int i = 0;
        // Consumes key/value pairs while the value is a SerialObject; the first string in a value
        // position ends the records. With ("rows", list, "more", list) the loop stops at i = 4,
        // leaving no extra JAD entries.
        for (; i < recordsThenJad.length && recordsThenJad[i + 1] instanceof SerialObject; i += 2)
            rs.addRecord(name, (String) recordsThenJad[i], ((SerialObject) recordsThenJad[i + 1]).toBytes(null));
        // Written out before start, so the midlet's own manager reads them.
        rs.flushAll();
        // Six fixed entries plus the leftovers: two leftover strings give eight.
        String[] jad = new String[recordsThenJad.length - i + 6];
        System.arraycopy(new String[] {"StartApp", name, "HoldScreen", "holdscreen", "ServerURL", NO_SERVER}, 0, jad, 0, 6);
        for (int j = 6; j < jad.length; j++) jad[j] = (String) recordsThenJad[i++];
        MainMidlet midlet = Midp.startMidlet(jad);
        // The splash screen goes and the canvas comes back through the platform's event thread, which
        // queues the splash's hideNotify of the canvas behind the canvas's own showNotify; a device
        // would not leave the shown canvas hidden, so it is notified shown once that has passed.
        assertTrue(Midp.await(() -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent() instanceof EngineCanvas, 5000));
        // The latch lets the test wait until the serial call has run on the event thread.
        CountDownLatch shown = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            midlet.gameCanvas.showNotify();
            shown.countDown();
        });
        assertTrue(shown.await(5, TimeUnit.SECONDS));
        return midlet;
    }

    static MobiletBase mobilet(String name) {
        // Null when no mobilet was started under that name.
        return (MobiletBase) Midp.engine().mobiletsByName.get(name);
    }

    static void press(MainMidlet midlet, int key) {
        // Sends both halves, so press and release hooks each see the key.
        Midp.key(midlet, key);
        Midp.release(midlet, key);
    }

    /** A focusable text item with the given id and event mask, added to the page. */
    static void item(MobiletAssembler asm, Fn f, Ref page, String id, int eventMask) {
        // The id string is passed twice, once as the id and once as the text that tests read back.
        f.nat(207, OBJ, asm.str(id), asm.num(-100), asm.num(20), asm.num(1), NULL, NULL, asm.str(id), NULL, asm.num(0));
        // Kept in a local because the next two natives each take the item.
        Ref w = f.keep();
        f.nat(318, NONE, w, asm.num(eventMask)).nat(412, NONE, page, w);
    }

    /** A key moves the focus on the mobilet's screen; Fire on an item reaches its item-command hook. */
    @Test
    void keysMoveFocusAndFireReachesItemCommand() throws Throwable {
        MobiletAssembler asm = new MobiletAssembler();
        int cls = asm.cls(0, 0);
        Ref source = asm.objGlobal();
        Ref event = asm.intGlobal();
        // Local 2 is the deepest of the three arguments and serves as the receiver of each native.
        Fn ex = asm.fn(EXECUTE).args(3);
        Ref self = local(2);
        // The item-command handler is registered for cls, so an instance of cls is made and passed
        // with self to native 92.
        ex.newObj(cls);
        ex.nat(92, NONE, self, ex.keep());
        // With locals 0..2 taken and the instance kept in 3, the page becomes local 4; each item
        // then keeps into 5 and 6.
        Ref page = ex.nat(417, OBJ).keep();
        item(asm, ex, page, "first", 8);
        item(asm, ex, page, "second", 8);
        ex.nat(423, NONE, page, asm.num(0), asm.num(0)).nat(60, NONE, self, page).ret();
        // [keyCode, widget, event, id, listener] arrive in locals 4..0.
        asm.handler(ON_ITEM_COMMAND, cls).args(5).push(local(1)).store(source).push(local(2)).store(event).ret();

        MainMidlet midlet = startCached("mbfocus", asm);
        try {
            MobiletBase m = mobilet("mbfocus");
            assertSame(m, Midp.engine().shownMobilet);
            // The text of the first item added shows that the focus starts on it.
            assertEquals("first", m.screen.getCurrentPage().text);
            press(midlet, -4);
            assertTrue(Midp.await(() -> m.screen.getCurrentPage() != null && "second".equals(m.screen.getCurrentPage().text), 5000));
            press(midlet, -5);
            Interpreter in = MobiletAssembler.interpreter(m);
            // source is set only by the handler, so the wait ends once the item command has run.
            assertTrue(Midp.await(() -> asm.get(in, source) != null, 5000));
            assertEquals("second", ((TextValue) asm.get(in, source)).value);
            // The event equals the mask 8 given to both items.
            assertEquals(8, asm.get(in, event));
        } finally {
            Midp.stop(midlet);
        }
    }

    /** A record is saved, loaded back, listed and deleted. */
    @Test
    void recordIsSavedLoadedListedAndDeleted() throws Throwable {
        MobiletAssembler asm = new MobiletAssembler();
        // The results are kept in globals so they outlive execute and can be read afterwards.
        Ref loaded = asm.objGlobal(), keys = asm.objGlobal(), gone = asm.objGlobal(), keysAfter = asm.objGlobal();
        Fn ex = asm.fn(EXECUTE).args(3);
        // The key is one string slot, reused by every native below.
        Ref self = local(2), key = asm.str("note");
        ex.nat(58, NONE, self, key, asm.str("hello"));
        ex.nat(51, OBJ, self, key).store(loaded).nat(68, OBJ, self).store(keys);
        ex.nat(74, NONE, self, key);
        ex.nat(51, OBJ, self, key).store(gone).nat(68, OBJ, self).store(keysAfter).ret();

        MainMidlet midlet = startCached("mbrecord", asm);
        try {
            Interpreter in = MobiletAssembler.interpreter(mobilet("mbrecord"));
            assertEquals("hello", ((TextValue) asm.get(in, loaded)).value);
            assertTrue(contains((WidgetList) asm.get(in, keys), "note"));
            assertNull(asm.get(in, gone));
            assertFalse(contains((WidgetList) asm.get(in, keysAfter), "note"));
            // The deletion also reaches the shared record store, not only the mobilet's view.
            assertNull(ResponseHandler.recordStore.getRecord("mbrecord", "note"));
        } finally {
            Midp.stop(midlet);
        }
    }

    private static boolean contains(WidgetList list, String text) {
        // Every element must be a TextValue, or the cast throws.
        for (int i = 0; i < list.size(); i++)
            if (text.equals(((TextValue) list.get(i)).value)) return true;
        return false;
    }

    private static WidgetList row(String name, int n) {
        // A two-column row: name, then count.
        WidgetList r = new WidgetList();
        r.add(new TextValue(name));
        r.add(new IntValue(n));
        return r;
    }

    private static WidgetList list(SerialObject... items) {
        WidgetList l = new WidgetList();
        for (SerialObject o : items) l.add(o);
        return l;
    }

    private static String texts(WidgetList l, int column) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < l.size(); i++) {
            // A negative column reads the elements themselves; otherwise it reads that column of
            // each row. Sorted rows at column 0 give "apple,fig,pear,pear".
            SerialObject o = column < 0 ? l.get(i) : ((WidgetList) l.get(i)).get(column);
            b.append(b.length() > 0 ? "," : "").append(o instanceof TextValue ? ((TextValue) o).value : ((IntValue) o).value);
        }
        return b.toString();
    }

    /** Rows the mobilet keeps are filtered, sorted, de-duplicated and combined. */
    @Test
    void listsAreFilteredSortedDeduplicatedAndCombined() throws Throwable {
        // The stored rows are pear 3, apple 1, pear 2, fig 1, and "more" holds fig and kiwi.
        MobiletAssembler asm = new MobiletAssembler();
        Ref pears = asm.objGlobal(), rows = asm.objGlobal(), names = asm.objGlobal(), more = asm.objGlobal(),
                union = asm.objGlobal();
        Fn ex = asm.fn(EXECUTE).args(3);
        Ref self = local(2);
        ex.nat(51, OBJ, self, asm.str("rows")).store(rows);
        ex.nat(221, OBJ, self, rows, asm.str("pear"), asm.num(0), asm.num(0)).store(pears);
        ex.nat(223, NONE, self, rows, asm.num(1), asm.num(0), asm.num(0));
        ex.nat(71, OBJ, self, rows, asm.num(0)).store(names);
        ex.nat(51, OBJ, self, asm.str("more")).store(more);
        ex.nat(65, OBJ, self, names, more, asm.num(1)).store(union).ret();

        MainMidlet midlet = startCached("mblists", asm,
                "rows", list(row("pear", 3), row("apple", 1), row("pear", 2), row("fig", 1)),
                "more", list(new TextValue("fig"), new TextValue("kiwi")));
        try {
            Interpreter in = MobiletAssembler.interpreter(mobilet("mblists"));
            // Only the pear rows remain, in their stored order, so the counts read 3,2.
            assertEquals("3,2", texts((WidgetList) asm.get(in, pears), 1));
            // rows was reordered in place by count, with apple and fig keeping their stored order.
            assertEquals("apple,fig,pear,pear", texts((WidgetList) asm.get(in, rows), 0));
            assertEquals("1,1,2,3", texts((WidgetList) asm.get(in, rows), 1));
            // The name column is taken with duplicates dropped.
            assertEquals("apple,fig,pear", texts((WidgetList) asm.get(in, names), -1));
            // fig already appears in the names, so only kiwi is appended.
            assertEquals("apple,fig,pear,kiwi", texts((WidgetList) asm.get(in, union), -1));
        } finally {
            Midp.stop(midlet);
        }
    }

    private static int fired(MobiletBase m, String timer) {
        // A timer that never fired has no entry and counts as 0.
        IntValue n = (IntValue) m.cache.get(timer);
        return n == null ? 0 : n.value;
    }

    /** Timers fire into the mobilet; a counted one stops by itself, a repeating one when cancelled. */
    @Test
    void timersFireIntoTheMobiletUntilCancelled() throws Throwable {
        MobiletAssembler asm = new MobiletAssembler();
        int cls = asm.cls(0, 0);
        Ref me = asm.objGlobal();
        Fn ex = asm.fn(EXECUTE).args(3);
        Ref self = local(2);
        // The mobilet is kept in me because the timer and key hooks do not receive it as an
        // argument.
        ex.push(self).store(me).newObj(cls);
        ex.nat(92, NONE, self, ex.keep());
        ex.nat(56, NONE, self, asm.str("tick"), asm.num(300));
        ex.nat(57, NONE, self, asm.str("twice"), asm.num(300), asm.num(2)).ret();
        // [firing, timer] arrive in locals 1..0; the mobilet notes the last firing under the timer's name.
        asm.fn(TIMER_INDEXED).args(2).nat(616, NONE, me, local(0), local(1)).ret(asm.num(0));
        // A key the screen does not use cancels "tick".
        asm.handler(KEY_RELEASED, cls).args(2).nat(59, NONE, me, asm.str("tick")).ret(asm.num(0));

        MainMidlet midlet = startCached("mbtimer", asm);
        try {
            MobiletBase m = mobilet("mbtimer");
            // Waits until the repeating timer has fired at least twice and the counted one exactly
            // twice.
            assertTrue(Midp.await(() -> fired(m, "tick") >= 2 && fired(m, "twice") == 2, 5000));
            press(midlet, '5');
            // The pause lets the release reach the hook before the count is sampled.
            Thread.sleep(400);
            int ticks = fired(m, "tick");
            Thread.sleep(600);
            // An unchanged count after a further 600 ms shows "tick" stopped.
            assertEquals(ticks, fired(m, "tick"));
            assertEquals(2, fired(m, "twice"));
        } finally {
            Midp.stop(midlet);
        }
    }
}
