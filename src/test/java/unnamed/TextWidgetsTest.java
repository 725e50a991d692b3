package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MobiletAssembler.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import unnamed.WidgetJobsTest.Page;
import unnamed.WidgetJobsTest.Run;

/** Text fields and texts as a mobilet builds and changes them, compared on screen with their one-piece twins. */
class TextWidgetsTest {

    /**
     * Reads the widget's own rectangle from the shot, using its width as the scan size, so two
     * widgets can be compared pixel by pixel.
     */
    private static int[] area(BufferedImage shot, Object widget) {
        Widget w = (Widget) widget;
        return shot.getRGB(w.posX, w.posY, w.width, w.height, null, 0, w.width);
    }

    /** A text field (native 205) with the caret at the given place. */
    private static Ref field(Page p, String text, int wrap, int caret) {
        MobiletAssembler a = p.asm;
        Ref f = p.show(p.widget(205, a.str(text), a.num(-100), a.num(0), a.num(3), NULL, NULL, a.str(text),
                a.num(0), a.num(1), a.num(wrap)));
        // Native 366 puts the caret at the given place.
        p.exec.nat(366, NONE, f, a.num(caret));
        return f;
    }

    /** A text (native 207, or 215 from a list of texts with no styles list) of height 50 that does not wrap. */
    private static Ref text(Page p, Ref text, int nat) {
        MobiletAssembler a = p.asm;
        Ref[] args = {text, a.num(-100), a.num(50), a.num(3), NULL, NULL, a.str("t"), a.num(0), a.num(0), NULL};
        // Native 215 takes one more slot than 207, the styles list, left NULL here. Copying to 9
        // drops that slot for 207.
        return p.show(p.widget(nat, Arrays.copyOf(args, nat == 215 ? 10 : 9)));
    }

    /**
     * A right-aligned one-line field with a long text shows the caret at its start; fields given their text as
     * two words (native 344) show it as one-word fields do, wrapped or on one line.
     */
    @Test
    void fieldsShowTheirTextOnceAndFromTheCaret() throws Throwable {
        Page p = new Page();
        // Six characters times 12 gives 72 characters, more than one line of the field holds.
        Ref right = field(p, "Hello ".repeat(12), 0, 0);
        p.exec.nat(464, NONE, p.widget(301, right), p.asm.num(8)).nat(364, NONE, right, p.asm.num(1));
        Ref[] pairs = new Ref[4];
        // Even slots hold a one-word field "abcd". Odd slots hold an empty field that native 344
        // fills with "ab" and "cd". Both have the caret at 1, first on one line and then wrapped.
        for (int wrap = 0; wrap < 2; wrap++) {
            pairs[2 * wrap] = field(p, "abcd", wrap, 1);
            pairs[2 * wrap + 1] = field(p, "", wrap, 1);
            p.exec.nat(344, NONE, pairs[2 * wrap + 1], p.list("ab", "cd"));
        }
        try (Run r = new Run("twfields", p)) {
            BufferedImage shot = r.paint();
            // The caret is painted pure red. The mask drops the alpha byte that getRGB returns.
            assertTrue(Arrays.stream(area(shot, r.get(right))).anyMatch(c -> (c & 0xffffff) == 0xff0000), "the caret shows");
            for (int i = 0; i < 4; i += 2)
                assertArrayEquals(area(shot, r.get(pairs[i])), area(shot, r.get(pairs[i + 1])), "pair " + i / 2);
        }
    }

    /**
     * A text from a list with no styles list takes the widget's style, and a text of three lines changed to one
     * (native 337, on a key) is laid out as one line; both show as their one-piece twins do.
     */
    @Test
    void textsFromListsAndChangedTextsShowAsOnePieceTexts() throws Throwable {
        Page p = new Page();
        MobiletAssembler a = p.asm;
        p.text("top", 20, 0xffffff, 0x0000ff);
        // "changed" starts as three lines, and the key handler below replaces its text with "d".
        Ref changed = text(p, a.str("a\nb\nc"), 207), one = text(p, a.str("d"), 207);
        Ref listed = text(p, p.list("Hello ", "world"), 215), whole = text(p, a.str("Hello world"), 207);
        a.handler(KEY_RELEASED, p.cls).args(2).nat(337, NONE, changed, a.str("d")).ret(a.num(0));
        try (Run r = new Run("twtexts", p)) {
            // Any key runs the handler, and keys() waits for that change to be handled and painted
            // before the shot.
            r.keys('1');
            BufferedImage shot = r.paint();
            assertArrayEquals(area(shot, r.get(whole)), area(shot, r.get(listed)));
            assertArrayEquals(area(shot, r.get(one)), area(shot, r.get(changed)));
        }
        WidgetList words = new WidgetList(), styles = new WidgetList();
        words.add(new TextValue("Hello "));
        words.add(new TextValue("world"));
        styles.add(new Style());
        styles.add(new Style());
        assertEquals(1, TextLayout.countWrappedLinesOf(words, styles, 200));
        // "Hello " and "world" make 6 + 5 = 11 characters, and all of them fit.
        assertEquals(11, TextLayout.fitCharsInWidthOf(words, styles, 200, 100));
    }
}
