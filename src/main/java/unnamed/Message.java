/*
 * Carries one queued item. Each construction takes the next value of the static nextId, starting
 * at 1000.
 */
package unnamed;

public final class Message {

    public static int nextId = 1000;
    public int id;
    public int code;
    public int messageType;
    public String label;
    public int priority;
    public String text;
    public SerialObject sender;
    public byte[] data;
    public Object payload;
    public byte[] bytes;
    public int offset;
    public int length;
    public boolean pending = true;
    public int state;
    public boolean done;
    public Object tag;

    public Message(int messageType, String label) {
        this.id = nextId++;
        this.messageType = messageType;
        this.label = label;
        // -1 marks a message that was never queued.
        this.state = -1;
    }

    /**
     * Stores "" in place of a null text, so later reads of text are non-null; each call builds a
     * new TextValue.
     */
    public final TextValue buildText() {
        if (text == null) {
            text = "";
        }
        return new TextValue(text);
    }

    /**
     * Throws ClassCastException if payload holds another type.
     */
    public final SerialObject getPayload() {
        return (SerialObject) payload;
    }
}
