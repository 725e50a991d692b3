package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** The engine's resource formats: the tagged line files and the mobilet file's blocks. */
class ResourceFilesTest {

    /** Each parse reads its whole stream, with its own tags, whatever the parse before it did. */
    @Test
    void eachLineFileParsesWholeAndAfresh() throws Exception {
        ListFileParser files = new ListFileParser() {
            public InputStream openResource(String path) {
                // A stream that reports one byte available at a time, as many device streams do.
                return new ByteArrayInputStream(path.replace('|', '\n').getBytes()) {
                    public int available() {
                        // Reports at most one byte, so a parser that trusted available() would
                        // stop after the first byte.
                        return Math.min(1, super.available());
                    }
                };
            }
        };
        // This file names its own start and end tags.
        WidgetList tree = ListFileParser.parseTree(files.loadLines("VectorStart: <V>|VectorEnd: </V>|<V>|<Element>|a|</Element>|</V>"));
        assertEquals(new TextValue("a"), ((WidgetList) tree.get(0)).get(0));
        // With no closing tag, the parse fails. The next parse must inherit neither this failure
        // nor the custom tags from earlier.
        assertThrows(Exception.class, () -> ListFileParser.parseTree(files.loadLines("<Vector>|<Element>|x|</Element>")));
        // Back to the default tag names.
        tree = ListFileParser.parseTree(files.loadLines("<Vector>|<Element>|b|</Element>|</Vector>"));
        assertEquals(new TextValue("b"), ((WidgetList) tree.get(0)).get(0));
    }

    /** A mobilet file whose function (ref) block is empty. */
    @Test
    void emptyRefBlockParses() {
        // Empty blocks in order: the header marker with six zero counts, then a function block
        // with count 0, classes, methods, and code with length 0. It ends with the closing marker
        // and a zero int.
        byte[] file = {0, (byte) 0xFD, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFC, 0, 0, (byte) 0xFB, 0, 0,
                (byte) 0xFA, 0, 0, (byte) 0xF9, 0, 0, (byte) 0xED, 0, 0, 0, 0};
        Vector refs = new Vector();
        new ResourceParser().parse(file, new Vector(), new Vector(), refs, new Vector(), new Vector());
        // Even with no functions the table has one slot, count + 1 entries, the same as the
        // assembler's address array.
        assertEquals(1, ((int[]) refs.elementAt(0)).length);
    }
}
