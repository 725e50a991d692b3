/*
 * Stores a named byte blob with an integer type and a label, and reads and writes it on DataInput
 * and DataOutput streams. write emits a tag byte 7 before the fields, while load starts at the
 * name, so the tag must be consumed by the caller before load.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public final class StoredResource extends SerialObject {
  private String name;
  public int type;
  private String label;
  public byte[] data;

  public StoredResource() {
  }

  public StoredResource(String name, byte[] data) {
    this.name = name;
    this.data = data;
    label = "";
  }

  public final boolean write(DataOutputStream buff, StructFactory output, Hashtable ids) throws Throwable {
    buff.writeByte(7);

    // writeUTF cannot take null, so missing name and label are written as empty strings.
    if (name == null) {
      name = "";
    }
    buff.writeUTF(name);

    buff.writeInt(type);

    if (label == null) {
      label = "";
    }
    buff.writeUTF(label);

    writeBytes(buff, data);

    return takeDirty(true);
  }

  public final void load(DataInputStream buff) throws Throwable {
    name = buff.readUTF();
    type = buff.readInt();
    label = buff.readUTF();
    // Fields are read in the order write wrote them after the tag.
    data = readBytes(buff);

    if (debug) {
      System.out.print("MitrResource:#:");
      System.out.print("" +
      "name=" + name + ':' +
      "type=" + type + ':' +
      "length=" + ((data == null) ? 0 : data.length) +
      ":#:");
    }
  }

  public final TextValue getLabel() {
    return new TextValue(label);
  }

  public final TextValue getName() {
    return new TextValue(name);
  }
}
