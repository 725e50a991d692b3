/*
 * Holds a widget's visual attributes: normal and focused colours, padding, size, font, alignment,
 * border width and three text fields. The constructor sets defaults, and copy duplicates every
 * field. deserialize fills fields from a tagged byte stream, while write always throws, so a style
 * can be read from a stream but never written.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public class Style extends SerialObject {

    public Style() {
        borderColor = 0;
        textColor = 0;
        fillColor = 16777215;
        focusedBorderColor = 0;
        focusedTextColor = 0;
        focusedFillColor = 16777215;
        // Arguments run left, right, top, bottom.
        setPadding(0, 0, 0, 0);
        height = 0;
        width = 0;
        fontSize = 8;
        fontStyle = 0;
        decoration = 0;
        horizontalAlign = 4;
        verticalAlign = 2;
        // Overrides the field initializer, so a new Style starts with borderWidth 0, not 1.
        borderWidth = 0;
    }

    public final void setPadding(final int left, final int right,
                                 final int top, final int bottom) {
        paddingLeft = left;
        paddingRight = right;
        paddingTop = top;
        paddingBottom = bottom;
    }

    /**
     * The TextValue fields are copied as shared references, not duplicated.
     */
    public final Style copy() {
        final Style style = new Style();

        style.borderColor = borderColor;
        style.textColor = textColor;
        style.fillColor = fillColor;
        style.focusedBorderColor = focusedBorderColor;
        style.focusedTextColor = focusedTextColor;
        style.focusedFillColor = focusedFillColor;
        style.paddingLeft = paddingLeft;
        style.paddingRight = paddingRight;
        style.paddingTop = paddingTop;
        style.paddingBottom = paddingBottom;
        style.height = height;
        style.width = width;
        style.fontSize = fontSize;
        style.fontStyle = fontStyle;
        style.decoration = decoration;
        style.horizontalAlign = horizontalAlign;
        style.borderWidth = borderWidth;
        style.alignment = alignment;
        style.fontName = fontName;
        style.label = label;
        style.flags = flags;
        style.value = value;
        style.verticalAlign = verticalAlign;

        return style;
    }

    // Reads tagged style fields until the stream is exhausted; unknown tags are skipped
    public static void deserialize(final Style s,
                                   final DataInputStream dis) throws Exception {
        byte lastType = 0;

        // Each record is a one-byte tag and its value: positive tags carry a four-byte big-endian
        // int, tags -1 to -3 a readUTF string. Reading stops when available reports 0, and fields
        // without a record keep their values. Example: bytes 02 00 00 00 FF set textColor to 255.
        while (dis.available() > 0) {
            lastType = dis.readByte();

            // An unrecognised tag consumes only its own byte, so the bytes after it are read as
            // the next tag.
            switch (lastType) {
            case 1:
                s.borderColor = dis.readInt();
                break;

            case 2:
                s.textColor = dis.readInt();
                break;

            case 3:
                s.fillColor = dis.readInt();
                break;

            case 4:
                s.focusedBorderColor = dis.readInt();
                break;

            case 5:
                s.focusedTextColor = dis.readInt();
                break;

            case 6:
                s.focusedFillColor = dis.readInt();
                break;

            case 7:
                s.paddingLeft = dis.readInt();
                break;

            // Padding tags are split: 7 is left, while 18, 19 and 20 are right, top and bottom.
            case 18:
                s.paddingRight = dis.readInt();
                break;

            case 19:
                s.paddingTop = dis.readInt();
                break;

            case 20:
                s.paddingBottom = dis.readInt();
                break;

            case 8:
                s.height = dis.readInt();
                break;

            case 17:
                s.width = dis.readInt();
                break;

            case 9:
                s.fontSize = dis.readInt();
                break;

            case 10:
                s.fontStyle = dis.readInt();
                break;

            case 11:
                s.decoration = dis.readInt();
                break;

            case 12:
                s.horizontalAlign = dis.readInt();
                break;

            case 13:
                s.borderWidth = dis.readInt();
                break;

            case 14:
                s.alignment = dis.readInt();
                break;

            case -1:
                s.fontName = new TextValue(dis.readUTF());
                break;

            case -2:
                s.label = new TextValue(dis.readUTF());
                break;

            case 15:
                s.flags = dis.readInt();
                break;

            case 16:
                s.verticalAlign = dis.readInt();
                break;

            case -3:
                s.value = new TextValue(dis.readUTF());
                break;

            }
        }
    }

    public final boolean write(final DataOutputStream dos,
                               final StructFactory serializer, final Hashtable inlineTable)
    throws Exception {
        // Every call ends in this exception, so no value is ever returned.
        throw new Exception("Seralization / Deserialization of graphics "
                            + "library not supported");
    }

    public int borderWidth = 1;
    /**
     * The constructor leaves this at 0; within this class only tag 14 and copy set it, separately
     * from horizontalAlign and verticalAlign.
     */
    public int alignment = 0;
    public int fillColor;
    public int focusedBorderColor;
    public int focusedTextColor;
    public int verticalAlign;
    public int flags;
    public int focusedFillColor;
    public int decoration;
    public int textColor;
    public int borderColor;
    public int horizontalAlign;
    public int paddingLeft;
    public int paddingRight;
    public int paddingTop;
    public int paddingBottom;
    public int height;
    public int width;
    public TextValue label;
    public int fontStyle;
    public int fontSize;
    public TextValue fontName;
    public TextValue value;

}
