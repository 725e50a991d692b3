/*
 * Lets a subclass supply its payload list and type code, while write serializes the object through
 * the StructFactory: the marker, then the factory's type code for this object, then the factory's
 * unpacked form written as a nested object.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Hashtable;

/** A SerialObject written as a 0x0A marker byte, its type code and its payload. */
public abstract class TaggedValue extends SerialObject {

    public abstract WidgetList createPayload();
    public abstract int computeTypeCode();

    public final WidgetList payload() {
        return this.createPayload();
    }

    public final int getTypeCode() {
        return this.computeTypeCode();
    }



    public final boolean write(DataOutputStream dos, StructFactory structFactory, Hashtable visitedObjs) throws Throwable {
        dos.writeByte(0x0A);
        dos.writeByte(structFactory.typeCode(this));
        SerialObject.writeObject(structFactory.unpack(this), dos, structFactory, visitedObjs);
        return takeDirty(true);
    }

}
