/*
 * Wraps a Hashtable keyed by IntValue or TextValue with SerialObject values; put and remove mark
 * the object dirty. write emits marker 5, each key and value through SerialObject.writeObject,
 * then marker 6. deserialize reads pairs until marker 6 and adds them to the current table without
 * clearing it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

// Map of serializable key-value pairs
public final class SerializableMap
        extends SerialObject {

    public SerializableMap() {
        super();
        table = new Hashtable();
    }

    public SerializableMap(final int capacity) {
        super();
        table = new Hashtable(capacity);
    }

    public final int size() {
        return table.size();
    }

    public final void clear() {
        table.clear();
    }

    /**
     * Built fresh on each call, in Hashtable enumeration order, which is unspecified.
     */
    public final WidgetList keys() {
        final Enumeration keyEnum = table.keys();
        final WidgetList list = new WidgetList();

        while (keyEnum.hasMoreElements()) {
            list.add((SerialObject) keyEnum.nextElement());
        }

        return list;
    }

    public final void put(final IntValue key,
                          final SerialObject value) {
        markDirty();
        table.put(key, value);
    }

    public final void put(final TextValue key,
                          final SerialObject value) {
        markDirty();
        table.put(key, value);
    }

    public final SerialObject get(final IntValue key) {
        return (SerialObject) table.get(key);
    }

    public final SerialObject get(final TextValue key) {
        return (SerialObject) table.get(key);
    }

    public final SerialObject remove(final IntValue key) {
        // The map is marked dirty even when the key was absent and null is returned.
        markDirty();
        return (SerialObject) table.remove(key);
    }

    public final SerialObject remove(final TextValue key) {
        markDirty();
        return (SerialObject) table.remove(key);
    }

    // Writes the entries between a begin marker (5) and an end marker (6)
    public final boolean write(final DataOutputStream dos,
                               final StructFactory serializer,
                               final Hashtable seenTypes)
    throws Throwable {
        SerialObject key = null;
        SerialObject value = null;
        final Enumeration keyEnum = table.keys();
        // Pairs follow Hashtable order, so two maps with equal content may produce different
        // bytes.
        dos.writeByte(5);

        while (keyEnum.hasMoreElements()) {
            key = (SerialObject) keyEnum.nextElement();
            SerialObject.writeObject(key, dos, serializer, seenTypes);
            value = (SerialObject) table.get(key);
            SerialObject.writeObject(value, dos, serializer, seenTypes);
        }

        dos.writeByte(6);
        return takeDirty(true);
    }

    public final void deserialize(final DataInputStream dis,
                                  final StructFactory serializer, final Hashtable seenTypes)
    throws Throwable {
        int marker = 0;

        // The loop's byte is either the end marker 6 or the type byte of the next key, which is
        // passed on to readObjectOfType.
        while ((marker = dis.readByte()) != 6) {
            final SerialObject key = SerialObject.readObjectOfType((byte) marker,
                                     dis, serializer, seenTypes);
            final SerialObject value = SerialObject.readObject(dis, serializer,
                                       seenTypes);
            // Read entries do not mark the map dirty, and a key already present is overwritten.
            table.put(key, value);
        }
    }

    private Hashtable table;

}
