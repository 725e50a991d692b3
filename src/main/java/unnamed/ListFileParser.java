/*
 * Turns a text resource into a tree of WidgetList nodes with TextValue leaves. loadLines reads
 * bytes through the subclass's openResource, applies an optional encoding header, and splits them
 * into trimmed lines that each end in a newline. parseTree then reads optional tag-override
 * headers and walks the lines with a shared cursor, making each vector section a WidgetList and
 * each element section a leaf. The tags, cursor and depth are static, so every instance shares
 * them and each parseTree call resets them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class ListFileParser {

    // Section & line tag delimiters
    private static String vectorStartTag = "<Vector>";
    private static String vectorEndTag = "</Vector>";
    private static String elementStartTag = "<Element>";
    private static String elementEndTag = "</Element>";

    // Nesting depth and position tracking over the parsed line buffer
    private static int depth = 0;
    /**
     * Index of the next line to read; readTags sets it and every read in the parse methods
     * advances it.
     */
    private static int cursor;

    // Recursively parses the structured line buffer, producing a tree of WidgetLists
    public static WidgetList parseTree(final Vector lines)
            throws IOException, Exception {

        depth = 0;
        readTags(lines);
        final WidgetList tree = new WidgetList();

        String segment = null;
        // At top level, lines outside a vector section are skipped, and each start-tag line opens
        // one child of the returned list.
        while (cursor < lines.size()) {
            segment = (String) lines.elementAt(cursor++);

            if (segment.indexOf(vectorStartTag) != -1) {
                tree.add(parseNode(lines));
            }
        }

        if (depth != 0) {
            throw new Exception("BadFormat Exception");
        }

        return tree;
    }

    // Parses a single vector node and recurses into children
    private static WidgetList parseNode(final Vector lines)
            throws IOException {

        // Runs just after the start-tag line is consumed and reads until a line containing the end
        // tag, ignoring lines with neither tag. The end-tag test comes first, so a line that also
        // holds an element start closes the node. A missing end tag runs the cursor past the last
        // line, where Vector.elementAt throws.
        ++depth;
        final WidgetList subtree = new WidgetList();

        String segment = (String) lines.elementAt(cursor++);
        while (segment.indexOf(vectorEndTag) == -1) {

            if (segment.indexOf(elementStartTag) != -1) {
                subtree.add(parseLeaf(lines));
                segment = (String) lines.elementAt(cursor++);
            } else {
                if (segment.indexOf(vectorStartTag) != -1) {
                    subtree.add(parseNode(lines));
                }
                segment = (String) lines.elementAt(cursor++);
            }
        }

        --depth;
        return subtree;
    }

    // Parses a single leaf element
    private static TextValue parseLeaf(final Vector lines)
            throws IOException {

        // Each joined line keeps the newline loadLines added, so inner line breaks survive and
        // only the outer ones are trimmed. Text on the tag lines is dropped: <Element>, abc and
        // </Element> on three lines give abc.
        final StringBuffer buffer = new StringBuffer();
        String segment = (String) lines.elementAt(cursor++);

        while (segment.indexOf(elementEndTag) == -1) {
            buffer.append(segment);
            segment = (String) lines.elementAt(cursor++);
        }

        return new TextValue(buffer.toString().trim());
    }

    // Reads optional tag overrides from the leading lines and moves the cursor past them
    private static void readTags(final Vector lines) throws Exception {
        // A header line such as VectorStart: <V> replaces a tag with the trimmed text after the
        // key, which may appear anywhere in the line. The first line without a key ends the
        // headers, and the cursor is set to it so parseTree examines it. An empty vector, or one
        // holding only headers, makes elementAt throw.
        int index = 0;
        // Tags overridden by an earlier file do not carry over to this one.
        vectorStartTag = "<Vector>";
        vectorEndTag = "</Vector>";
        elementStartTag = "<Element>";
        elementEndTag = "</Element>";
        String segment = (String) lines.elementAt(0);

        while (true) {
            if (segment.indexOf("VectorStart:") != -1) {
                vectorStartTag = segment.substring(segment.indexOf("VectorStart:")
                        + "VectorStart:".length()).trim();
            } else if (segment.indexOf("VectorEnd:") != -1) {
                vectorEndTag = segment.substring(segment.indexOf("VectorEnd:")
                        + "VectorEnd:".length()).trim();
            } else if (segment.indexOf("ElementStart:") != -1) {
                elementStartTag = segment.substring(segment.indexOf("ElementStart:")
                        + "ElementStart:".length()).trim();
            } else if (segment.indexOf("ElementEnd:") != -1) {
                elementEndTag = segment.substring(segment.indexOf("ElementEnd:")
                        + "ElementEnd:".length()).trim();
            } else {
                cursor = index;
                return;
            }

            ++index;
            segment = (String) lines.elementAt(index);
        }
    }

    public abstract InputStream openResource(final String path);

    // Loads the resource file and normalises it into a line vector
    public final Vector loadLines(final String filename)
            throws IOException, Exception {
        InputStream stream = null;
        Vector lines = null;

        // Returns null when the resource cannot be opened.
        if ((stream = openResource(filename)) != null) {
            // Read raw bytes up to the end of the stream
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            for (int b = stream.read(); b != -1; b = stream.read()) {
                buffer.write(b);
            }
            stream.close();
            final byte[] data = buffer.toByteArray();
            final int size = data.length;
            int offset = 0;

            // For \n the offset is its index, and for \r it is one past, which for \r\n is again
            // the \n. With no line break the offset stays 0 and the first line is empty.
            for (int i = 0; i < size; i++) {
                if (data[i] == '\n') {
                    offset = i;
                    break;
                } else if (data[i] == '\r') {
                    offset = i + 1;
                    break;
                }
            }

            // Extract encoding hint from the first line
            String encoding = null;
            String firstLine = new String(data, 0, offset);

            if (firstLine.indexOf("Encoding:") != -1) {
                // Everything after the colon, trimmed of surrounding spaces.
                encoding = firstLine.substring(firstLine.indexOf("Encoding:")
                        + "Encoding:".length()).trim();
            }

            String text = null;
            // With a header, decoding starts after the break, dropping the header line; without
            // one, the whole buffer is decoded in the platform default charset. Example: Encoding:
            // UTF-8 with \n at byte 15 decodes from byte 16.
            if (encoding != null) {
                text = new String(data, offset + 1, data.length - offset - 1,
                        encoding);
            } else {
                text = new String(data);
            }

            String line = null;
            int start = 0, end = 0;
            lines = new Vector();
            String delimiter = "\n";

            // A \r\n anywhere makes it the delimiter for the whole text, and lone \n breaks then
            // no longer split lines.
            if (text.indexOf("\r\n") != -1) {
                delimiter = "\r\n";
            }

            // A final delimiter is appended so the loop below also emits the last line.
            if (!text.endsWith(delimiter)) {
                text = text + delimiter;
            }

            while (true) {
                end = text.indexOf(delimiter, start);
                if (end >= text.length() || end == -1) {
                    break;
                }

                line = text.substring(start, end);
                // Blank lines are kept as a lone newline.
                lines.addElement(line.trim() + '\n');
                start = end + delimiter.length();
            }
        }

        return lines;
    }

}
