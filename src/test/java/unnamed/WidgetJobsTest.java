package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MobiletAssembler.*;

import com.weltalin.mitr.j2me.midlet.MainMidlet;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import server.MobiletServer;

/** Screens and widgets as a mobilet builds them through the interpreter's natives, driven as a user would. */
class WidgetJobsTest {

    /** A mobilet whose command hooks log what reaches them (name, then event) into an object global. */
    static final class Page {
        final MobiletAssembler asm = new MobiletAssembler();
        /**
         * The class whose instance receives the command hooks.
         */
        final int cls = asm.cls(0, 0);
        final Ref disp = asm.objGlobal(), log = asm.objGlobal(), listener = asm.objGlobal();
        final Fn exec = asm.fn(EXECUTE).args(3);
        final Fn onCommand = asm.handler(ON_COMMAND, cls).args(2);
        final Fn onItem = asm.handler(ON_ITEM_COMMAND, cls).args(5);
        private Ref menu;

        Page() {
            exec.nat(417, OBJ).store(disp).nat(491, OBJ).store(log).newObj(cls).store(listener);
            exec.nat(92, NONE, local(2), listener);
            onCommand.nat(496, NONE, log, local(1));
            // Each item event logs three entries: the widget's id, then what native 541 reads from
            // the event (the event mask, such as "4"), then whatever logWidget adds.
            onItem.nat(496, NONE, log, local(1)).nat(541, OBJ, local(2)).push(log).call(496, 2, NONE);
        }

        /** onItemCommand then logs what the sending widget holds, read by the given native. */
        Page logWidget(int nat) {
            // This appends to onItem, so it must be called before build closes that hook with ret.
            onItem.nat(nat, OBJ, local(3)).push(log).call(496, 2, NONE);
            return this;
        }

        Ref widget(int nat, Ref... args) {
            Ref g = asm.objGlobal();
            // Each widget is kept in its own object global, so the test can read it back through
            // Run.get.
            exec.nat(nat, OBJ, args).store(g);
            return g;
        }

        /** A text field (native 205) with event mask 4, shown on the page. */
        Ref field(String id, String text, int password, int mode) {
            Ref f = widget(205, asm.str(text), asm.num(-100), asm.num(0), asm.num(3), NULL, NULL, asm.str(id),
                    asm.num(password), asm.num(mode), asm.num(0));
            // Event mask 4 is the "4" that shows in the log after each field change.
            exec.nat(318, NONE, f, asm.num(4));
            return show(f);
        }

        /** A focusable text (native 207, which skips one slot) of the given height and colours. */
        Ref text(String id, int height, int colour, int focusColour) {
            Ref t = widget(207, asm.str(id), asm.num(-100), asm.num(height), asm.num(3), NULL, NULL, asm.str(id),
                    asm.num(0), asm.num(1));
            Ref skin = widget(301, t);
            // The focus colour is the colour that row tests look for on the focused row.
            exec.nat(470, NONE, skin, asm.num(colour)).nat(458, NONE, skin, asm.num(focusColour));
            return show(t);
        }

        Ref show(Ref w) {
            // Widgets go onto the page in the order they are shown; the row tests rely on row i
            // starting at y = i * 30.
            exec.nat(412, NONE, disp, w);
            return w;
        }

        Ref list(String... items) {
            Ref g = asm.objGlobal();
            exec.nat(491, OBJ).store(g);
            for (String i : items) exec.nat(496, NONE, g, asm.str(i));
            return g;
        }

        void menu(Ref m) {
            menu = m;
        }

        /** Keys 1 to 4, which the page does not use, show an info, question, warning or error alert. */
        void alertOnDigits() {
            Fn k = asm.handler(KEY_RELEASED, cls).args(2);
            // The alert's icon type is derived from the key code in local(1); the test expects
            // keys '1' to '4' to give icons 1 to 4.
            k.push(NULL, NULL).push(asm.num(300), local(1)).op(7).push(NULL, asm.num(1), asm.str("Hello"), disp);
            k.op(0x1E).u16(233).ret(asm.num(0));
        }

        /** The screen goes up before the menu, so the menu is sized from the screen. */
        byte[] build() {
            exec.nat(60, NONE, local(2), disp);
            if (menu != null) exec.nat(414, NONE, disp, menu);
            // Every function is closed with ret here, so no code can be added to a Page after
            // build.
            exec.ret();
            onCommand.ret();
            onItem.ret();
            return asm.build();
        }
    }

    /** MainMidlet running one mobilet cached in the record store, with the server stand-in behind it. */
    static final class Run implements AutoCloseable {
        final MainMidlet midlet;
        final MobiletServer server;
        final Page page;
        final Interpreter in;
        final MobiletScreen screen;

        Run(String name, Page page) throws Throwable {
            this(name, page, false);
        }

        /** With shownLate, the platform shows the canvas only after MainMidlet.startApp has returned. */
        Run(String name, Page page, boolean shownLate) throws Throwable {
            this.page = page;
            byte[] code = page.build();
            Midp.init();
            RecordStoreManager rs = new RecordStoreManager();
            rs.addRecordRange(name, "code", code, 0, code.length);
            rs.addRecord(name, "version", new TextValue("0").toBytes(null));
            rs.flushAll();
            // Port 0 lets the server pick a free port, which getPort then reports.
            server = new MobiletServer(0, Files.createTempDirectory("widgets").toFile());
            server.start();
            String[] jad = {"StartApp", name, "HoldScreen", "holdscreen", "ServerURL", "http://127.0.0.1:" + server.getPort()};
            if (shownLate) {
                Midp.jad.clear();
                for (int i = 0; i < jad.length; i += 2) Midp.jad.put(jad[i], jad[i + 1]);
                midlet = new MainMidlet();
                CountDownLatch shown = new CountDownLatch(1);
                // This task blocks the platform's event thread until Midp.start has returned, so
                // the canvas cannot be shown during startApp.
                Display.getDisplay(midlet).callSerially(() -> {
                    try { shown.await(); } catch (InterruptedException e) { }
                });
                Midp.start(midlet);
                shown.countDown();
            } else {
                midlet = Midp.startMidlet(jad);
            }
            assertTrue(Midp.await(() -> Midp.engine().shownMobilet instanceof BytecodeMobilet
                    && Midp.engine().shownMobilet.screen != null, 5000));
            in = interpreter(Midp.engine().shownMobilet);
            screen = Midp.engine().shownMobilet.screen;
            // The first paint makes the engine lay the page out, which the wait below depends on.
            paint();
            // The engine lays the page out in its own paint, which may come after this one.
            assertTrue(Midp.await(() -> screen.getCurrentPage() != null, 5000));
        }

        Object get(Ref r) {
            return page.asm.get(in, r);
        }

        List<String> log() {
            List<String> out = new ArrayList<>();
            WidgetList l = (WidgetList) get(page.log);
            for (int i = 0; i < l.size(); i++) {
                SerialObject o = l.get(i);
                // The log holds only texts and ints; any other entry would fail the cast.
                out.add(o instanceof TextValue ? ((TextValue) o).value : String.valueOf(((IntValue) o).value));
            }
            return out;
        }

        List<String> lastLogged(int n) {
            List<String> l = log();
            // When fewer than n entries exist, the whole log is returned.
            return l.subList(Math.max(0, l.size() - n), l.size());
        }

        DisplayAccess display() {
            return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        }

        /** Presses and releases keys as the platform does; each is handled and painted before the next. */
        Run keys(int... codes) throws InterruptedException {
            for (int c : codes) {
                Midp.key(midlet, c);
                Midp.release(midlet, c);
                sync();
            }
            return this;
        }

        /** A long press: the platform repeats the key before it is released. */
        Run hold(int code) throws InterruptedException {
            Midp.key(midlet, code);
            // Two repeats before the release make a long press, which types the digit itself
            // rather than a multi-tap letter.
            display().keyRepeated(code);
            display().keyRepeated(code);
            Midp.release(midlet, code);
            sync();
            return this;
        }

        /** The press is painted before the release comes, as with a finger. */
        Run tap(int x, int y) throws InterruptedException {
            display().pointerPressed(x, y);
            sync();
            display().pointerReleased(x, y);
            sync();
            return this;
        }

        /** Waits until the platform's event thread has handled what is queued, and the repaint that asked for. */
        void sync() throws InterruptedException {
            // The first round drains the queued events, and the second drains the repaint they
            // asked for.
            for (int i = 0; i < 2; i++) {
                CountDownLatch done = new CountDownLatch(1);
                Display.getDisplay(midlet).callSerially(done::countDown);
                assertTrue(done.await(5, TimeUnit.SECONDS));
            }
        }

        /** Paints the screen on the platform's event thread and returns a copy. */
        BufferedImage paint() throws InterruptedException {
            BufferedImage[] shot = new BufferedImage[1];
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(() -> {
                BufferedImage s = Midp.screen();
                // The shot is copied into a fresh image, so later paints do not change what the
                // test compares.
                shot[0] = new BufferedImage(s.getWidth(), s.getHeight(), BufferedImage.TYPE_INT_RGB);
                shot[0].getGraphics().drawImage(s, 0, 0, null);
                done.countDown();
            });
            assertTrue(done.await(5, TimeUnit.SECONDS));
            return shot[0];
        }

        public void close() throws Exception {
            Midp.stop(midlet);
            server.stop();
        }
    }

    private static int[] pixels(BufferedImage i) {
        return i.getRGB(0, 0, i.getWidth(), i.getHeight(), null, 0, i.getWidth());
    }

    /**
     * Keypad multi-tap and long press type into a field and its Delete soft key (passed on to it by the
     * mobilet) takes a character back, its caret timer keeps repainting it, the password field opens the
     * full-screen editor with numeric and password constraints, and the mobilet reads both.
     */
    @Test
    void textFieldsTakeKeypadInputAndTheFullScreenEditor() throws Throwable {
        Page p = new Page().logWidget(339);
        MobiletAssembler a = p.asm;
        Ref name = p.field("name", "", 0, 1);
        Ref pin = p.field("pin", "", 1, 3);
        p.exec.nat(367, NONE, pin, a.num(2), a.str("PIN"));
        p.menu(p.widget(343, a.str("Save"), NULL));
        // Native 415 gives the focused widget, and native 310 hands it the command. Its int result
        // is dropped.
        p.onCommand.push(local(1)).nat(415, OBJ, p.disp).call(310, 2, INT).pop();
        p.onCommand.nat(339, OBJ, name).push(p.log).call(496, 2, NONE);
        p.onCommand.nat(339, OBJ, pin).push(p.log).call(496, 2, NONE);
        try (Run r = new Run("wjtext", p)) {
            // Pressing 2 twice gives "a" and then "b", 3 adds "d", and the held 5 adds "5". The -7
            // soft key is Delete, after which onCommand logs both fields and the field logs its
            // new text "bd".
            r.keys('2', '2', '3').hold('5').keys(-7);
            assertEquals(List.of("name", "4", "a", "name", "4", "b", "name", "4", "bd", "name", "4", "bd5",
                    "Delete", "bd", "", "name", "4", "bd"), r.log());
            TextInput field = (TextInput) r.get(name);
            long blink = field.cursorBlinkTime;
            // Nothing is typed here, so only the caret timer can change cursorBlinkTime.
            assertTrue(Midp.await(() -> field.cursorBlinkTime != blink, 3000), "the caret timer repaints the idle field");

            // Key -2 moves the focus to the PIN field, and -5 opens the full-screen editor for it.
            r.keys(-2, -5);
            TextBox box = (TextBox) r.display().getCurrent();
            assertEquals("PIN", box.getTitle());
            // The PIN field was made with password 1 and mode 3.
            assertEquals(TextField.NUMERIC | TextField.PASSWORD, box.getConstraints());
            box.setString("1234");
            // This presses the editor's done command as the platform would.
            r.display().commandAction(((TextInput) r.get(pin)).doneCommand, box);
            r.sync();
            assertSame(Midp.engine().canvas, r.display().getCurrent());
            assertEquals(List.of("pin", "4", "1234"), r.lastLogged(3), "the editor's text change reaches the mobilet");

            // The first -6 opens the menu and the second picks Save, which logs Save, then the
            // name, then the PIN.
            r.keys(-6, -6);
            assertEquals(List.of("Save", "bd", "1234"), r.lastLogged(3));
        }
    }

    /**
     * A dropdown opens, moves and selects by keys and by the soft-key commands the mobilet passes on to it,
     * and a popup menu opens its submenu; every choice reaches the mobilet's hooks.
     */
    @Test
    void dropdownAndMenuChoicesReachTheMobilet() throws Throwable {
        Page p = new Page().logWidget(379);
        MobiletAssembler a = p.asm;
        Ref colours = p.list("red", "green", "blue");
        Ref dd = p.show(p.widget(204, a.str("red"), a.num(-100), a.num(20), a.num(3), NULL, NULL, a.str("colour"), colours));
        p.exec.nat(318, NONE, dd, a.num(64));
        Ref root = p.list("Menu", "Open");
        p.exec.nat(496, NONE, root, p.list("More", "Copy", "Paste"));
        p.menu(p.widget(343, root, a.str("Back")));
        // As a mobilet does, each command goes to the focused widget too.
        p.onCommand.push(local(1)).nat(415, OBJ, p.disp).call(310, 2, INT).pop();
        try (Run r = new Run("wjchoice", p)) {
            DropdownList list = (DropdownList) r.get(dd);
            r.keys(-5);
            assertTrue(list.expanded);
            // Key -2 moves to "green", and -5 picks it and closes the list.
            r.keys(-2, -5);
            assertFalse(list.expanded);
            assertEquals(List.of("colour", "64", "green"), r.log());

            r.keys(-6, -6);
            assertTrue(list.expanded, "Menu > <Change> opens the list");
            // Key -2 moves to "blue", and -6 is Select.
            r.keys(-2, -6);
            assertEquals(List.of("<Change>", "Select", "colour", "64", "blue"), r.lastLogged(5));

            // Two -2 presses from the first entry reach More, and -6 opens its submenu.
            r.keys(-6, -2, -2, -6);
            PopupMenu menu = r.screen.menu;
            assertTrue(menu.opened);
            // Each paint builds the submenu anew, so it is read between paints.
            assertTrue(Midp.await(() -> menu.subMenu.child != null, 3000), "the submenu of More is painted");
            // Key -2 moves from Copy to Paste, and -6 picks it and closes the whole menu.
            r.keys(-2, -6);
            assertFalse(menu.opened);
            assertEquals(List.of("Paste"), r.lastLogged(1));
        }
    }

    /**
     * Info, question, warning and error alerts cover a scrolled page, take every key until theirs (or a tap
     * on them) dismisses them, and the page is painted again as it was.
     */
    @Test
    void alertsCoverThePageUntilDismissed() throws Throwable {
        Page p = new Page();
        p.alertOnDigits();
        p.text("page", 600, 0x00ff00, 0x0000ff);
        try (Run r = new Run("wjalert", p)) {
            r.keys(-2);
            int scrolled = r.screen.scrollY;
            assertTrue(scrolled > 30);
            BufferedImage page = r.paint();
            for (int icon = 1; icon <= 4; icon++) {
                // The key code '0' + icon gives the keys '1' to '4'.
                r.keys('0' + icon);
                AlertScreen alert = r.screen.alert;
                assertTrue(alert.visible);
                assertEquals(icon, alert.iconType);
                // A pixel of the page changes colour, so the alert covers it.
                assertNotEquals(page.getRGB(80, 100), r.paint().getRGB(80, 100));
                // None of these keys dismisses the alert or reaches the mobilet; only Dismiss
                // commands appear in the log.
                r.keys('1', -6, -2);
                assertSame(alert, r.screen.alert);
                assertTrue(alert.visible);
                if (icon < 4)
                    r.keys(-7);
                else
                    r.tap(150, scrolled / 2);
                assertFalse(alert.visible);
                assertEquals(scrolled, r.screen.scrollY);
                // Once the alert is gone, the page must be repainted pixel for pixel as it was
                // before.
                assertArrayEquals(pixels(page), pixels(r.paint()));
            }
            assertEquals(List.of("Dismiss", "Dismiss", "Dismiss", "Dismiss"), r.log());
        }
    }

    /** A page taller than the screen scrolls with the keys and the scroll bar, and a tap focuses a row. */
    @Test
    void longPageScrollsAndTheTapFocusesARow() throws Throwable {
        Page p = new Page();
        Ref[] rows = new Ref[12];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = p.text("r" + i, 30, 0xffffff, 0x0000ff);
            // Event mask 2 makes each focus change log the row's id and "2".
            p.exec.nat(318, NONE, rows[i], p.asm.num(2));
        }
        try (Run r = new Run("wjlong", p)) {
            ScrollBar bar = r.screen.scrollBar;
            // Twelve rows of 30 give a height of 360.
            assertEquals(360, r.screen.rootLayer.height);
            // Seven presses of -2 move the focus from r0 to r7, logging r1 to r7.
            r.keys(-2, -2, -2, -2, -2, -2, -2);
            assertSame(r.get(rows[7]), r.screen.getCurrentPage());
            assertEquals(20, r.screen.scrollY);
            r.paint();
            assertTrue(bar.thumbOffset > 0);

            r.tap(170, 215);
            assertSame(r.get(rows[8]), r.screen.getCurrentPage());
            assertEquals(50, r.screen.scrollY);
            BufferedImage shot = r.paint();
            // Row 8 starts at 8 * 30 = 240. With the page scrolled by 50, its middle is at 240 -
            // 50 + 15 = 205 on screen, painted in the focus colour.
            assertEquals(0x0000ff, shot.getRGB(50, 8 * 30 - 50 + 15) & 0xffffff);

            r.tap(50, 25);
            assertSame(r.get(rows[2]), r.screen.getCurrentPage());
            // Midp.shown reads what was last shown, without a new paint.
            assertEquals(0x0000ff, Midp.shown().getRGB(50, 2 * 30 + 15) & 0xffffff, "the tap is painted");
            assertEquals(List.of("r1", "2", "r2", "2", "r3", "2", "r4", "2", "r5", "2", "r6", "2", "r7", "2", "r8", "2",
                    "r2", "2"), r.log());
        }
    }

    /** A cached mobilet builds its screen while MainMidlet starts, before the platform has shown the canvas. */
    @Test
    void screenBuiltBeforeTheCanvasIsShownTakesTheCanvasSize() throws Throwable {
        Page p = new Page();
        p.text("page", 20, 0xffffff, 0x0000ff);
        try (Run r = new Run("wjearly", p, true)) {
            // The screen's child offsets must match the size of the canvas, even though the screen
            // was built before the canvas was shown.
            assertEquals(Midp.engine().canvas.getWidth(), r.screen.childX + r.screen.scrollBar.barWidth);
            assertEquals(Midp.engine().canvas.getHeight(), r.screen.childY);
            assertFalse(Midp.engine().crashing);
        }
    }

    /**
     * A mobilet fills a group before showing it, clears and refills it, reads the path of an image it has
     * not given one, and later turns the page into a plain text it brings into view; all of it is painted.
     */
    @Test
    void groupsAreClearedAndRefilledAndAPageWithoutFocusIsShown() throws Throwable {
        Page p = new Page();
        MobiletAssembler a = p.asm;
        Ref g = p.widget(208, a.num(-100), a.num(0), a.num(2), NULL, NULL, NULL);
        Ref row = p.widget(207, a.str("row"), a.num(-100), a.num(20), a.num(3), NULL, NULL, a.str("row"), a.num(0), a.num(1));
        Ref info = p.widget(207, a.str("info"), a.num(-100), a.num(20), a.num(2), NULL, NULL, a.str("info"), a.num(0), a.num(1));
        // The group is filled, cleared and filled again before it is shown.
        p.exec.nat(323, NONE, g, row).nat(325, NONE, g).nat(323, NONE, g, row);
        p.show(g);
        Ref path = a.objGlobal();
        // The image (native 206) is given no path, so native 357 must read back null.
        p.exec.nat(357, OBJ, p.widget(206, NULL, a.num(20), a.num(20), a.num(0), NULL, NULL, NULL)).store(path);
        Fn k = a.handler(KEY_RELEASED, p.cls).args(2);
        k.nat(325, NONE, g).nat(323, NONE, g, info).nat(435, NONE, p.disp, info).ret(a.num(0));
        try (Run r = new Run("wjgroup", p)) {
            assertNull(r.get(path));
            r.keys('5');
            r.paint();
            assertNull(r.screen.pendingPage, "the page without focus is painted");
        }
    }

    /**
     * A menu made of a dropdown's option and the page's own entry opens at its first entry again after the
     * focus moved away and closed it, and the right key on a plain entry typed before the next paint leaves
     * the selection on that entry.
     */
    @Test
    void menuOpensAtItsFirstEntryAndStaysOnAPlainOne() throws Throwable {
        Page p = new Page();
        MobiletAssembler a = p.asm;
        p.show(p.widget(204, a.str("red"), a.num(-100), a.num(20), a.num(3), NULL, NULL, a.str("colour"),
                p.list("red", "green")));
        p.text("row", 20, 0xffffff, 0x0000ff);
        p.menu(p.widget(343, a.str("Save"), NULL));
        p.onCommand.push(local(1)).nat(415, OBJ, p.disp).call(310, 2, INT).pop();
        try (Run r = new Run("wjmenu", p)) {
            PopupMenu menu = r.screen.menu;
            Display display = Display.getDisplay(r.midlet);
            r.keys(-6, -2);
            // Moving the cursor to the row closes the menu that was opened on the dropdown.
            display.callSerially(() -> r.screen.setCursorPosition(0, 1));
            r.paint();
            assertFalse(menu.opened, "no submenu is left for the row");
            display.callSerially(() -> r.screen.setCursorPosition(0, 0));
            // The reopened menu must start at its first entry, <Change>, which -6 then picks.
            r.keys(-6, -6);
            assertEquals(List.of("<Change>"), r.lastLogged(1));

            r.keys(-7, -6);
            CountDownLatch go = new CountDownLatch(1);
            // Blocking the event thread makes -4 and -6 queue up before the next paint.
            display.callSerially(() -> {
                try { go.await(); } catch (InterruptedException e) { }
            });
            for (int key : new int[] {-4, -6}) {
                Midp.key(r.midlet, key);
                Midp.release(r.midlet, key);
            }
            go.countDown();
            r.sync();
            // Key -7 logged Cancel, and the right key left the selection on <Change>.
            assertEquals(List.of("Cancel", "<Change>"), r.lastLogged(2));
        }
    }

    /**
     * A tall dropdown whose open list only has room for two rows takes a tap on a row and on its scroll
     * bar as the option shown there, and a dropdown without options stays closed.
     */
    @Test
    void dropdownListShrunkToTheScreenTakesTapsOnItsRows() throws Throwable {
        Page p = new Page().logWidget(379);
        MobiletAssembler a = p.asm;
        Ref dd = p.show(p.widget(204, a.str("a"), a.num(-100), a.num(60), a.num(3), NULL, NULL, a.str("tall"),
                p.list("a", "b", "c", "d")));
        Ref none = p.show(p.widget(204, a.str("none"), a.num(-100), a.num(20), a.num(3), NULL, NULL, a.str("empty"),
                p.list()));
        p.exec.nat(318, NONE, dd, a.num(64)).nat(318, NONE, none, a.num(64));
        try (Run r = new Run("wjtall", p)) {
            DropdownList list = (DropdownList) r.get(dd);
            r.keys(-5);
            ComponentGroup rows = list.listArea;
            // Only two of the four options have room.
            assertEquals(2, rows.children.size());
            // Three quarters of the way down a two-row area lies in the second row, "b". Key -5
            // then confirms it.
            r.tap(50, rows.posY + rows.height * 3 / 4).keys(-5);
            assertEquals(List.of("tall", "64", "b"), r.log());
            r.keys(-5);
            ScrollBar bar = list.scrollbar;
            // Seven eighths of the way along the scroll bar track is the last option, "d".
            r.tap(bar.posX + 2, bar.drawY + bar.arrowHeight + bar.trackLength * 7 / 8).keys(-5);
            assertEquals(List.of("tall", "64", "d"), r.lastLogged(3), "near the end of the scroll bar is the last option");

            // Key -2 moves the focus to the dropdown without options, which -5 must not open.
            r.keys(-2, -5);
            assertFalse(((DropdownList) r.get(none)).expanded);
        }
    }
}
