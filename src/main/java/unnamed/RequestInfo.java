/*
 * Holds a request's references, texts, raw bytes and attribute values, and serializes them through
 * SerialObject's helpers. write emits tag byte 9 and then the eleven fields in a fixed order, and
 * readFields reads them back in that same order, so the two methods must change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public final class RequestInfo extends SerialObject {
	/**
	 * Only extras starts non-null, at zero; every other field starts null.
	 */
	public RequestInfo() {
		this.extras = new IntValue(0);
	}
	
	public IntValue keyRef;
	public IntValue valueRef;
	public TextValue title;
	public TextValue label;
	public byte[] blob;
	public IntValue childRef;
	public IntValue siblingRef;
	public IntValue owner;
	public IntValue extras;
	public TextValue tag;
	public IntValue attributes;

	public final boolean write(DataOutputStream out, StructFactory factory, Hashtable factoryIndex) throws Throwable {
		// The leading byte 9 marks this type in the stream; readFields does not read it and begins
		// with keyRef.
		out.writeByte(9);
		SerialObject.writeObject(keyRef, out, factory, factoryIndex); 
		SerialObject.writeObject(valueRef, out, factory, factoryIndex); 

		SerialObject.writeObject(title, out, factory, factoryIndex); 
		SerialObject.writeObject(label, out, factory, factoryIndex); 
		// The blob uses writeBytes rather than writeObject, matching readBytes on the read side.
		SerialObject.writeBytes(out, blob);
		SerialObject.writeObject(this.childRef, out, factory, factoryIndex);
		SerialObject.writeObject(this.siblingRef, out, factory, factoryIndex);
		SerialObject.writeObject(this.owner, out, factory, factoryIndex);

		SerialObject.writeObject(extras, out, factory, factoryIndex);
		SerialObject.writeObject(tag, out, factory, factoryIndex);
		SerialObject.writeObject(attributes, out, factory, factoryIndex);

		// The write's result is whatever takeDirty(true) returns.
		return takeDirty(true);
	}

	public final void readFields(DataInputStream in, StructFactory factory,
	Hashtable factoryIndex) throws Throwable {
		this.keyRef = (IntValue) SerialObject.readObject(in, factory, factoryIndex);
		this.valueRef = (IntValue) SerialObject.readObject(in, factory, factoryIndex);
		this.title = (TextValue) SerialObject.readObject(in, factory, factoryIndex);
		this.label = (TextValue) SerialObject.readObject(in, factory, factoryIndex);
		this.blob = SerialObject.readBytes(in);
		this.childRef = (IntValue) SerialObject.readObject(in, factory, factoryIndex);
		this.siblingRef = (IntValue) SerialObject.readObject(in, factory, factoryIndex);
		this.owner = (IntValue) SerialObject.readObject(in, factory, factoryIndex);
		this.extras = (IntValue) SerialObject.readObject(in, factory, factoryIndex);
		this.tag = (TextValue) SerialObject.readObject(in, factory, factoryIndex);
		this.attributes = (IntValue) SerialObject.readObject(in, factory, factoryIndex);
	}
}
