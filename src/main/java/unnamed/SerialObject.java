package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

/**
   Base of values that can be written to and read back from byte streams.
   <p>
   Each value is written as a type byte followed by its data;
   a value that was already written is written again as a reference
   to its position in the list of visited objects.
   @keyword serialization 
 */
public abstract class SerialObject {
    
    /** Debugging flag */
    public static boolean debug = false;

    /** dirty flag */
    public boolean dirty = false; 

    /** Set dirty flag */
    public final void markDirty() {
	dirty = true;
    }
    /**
       Take the dirty flag (forget it too)
       @param clear false if must not clear flag 
    */
    public final boolean takeDirty(boolean clear){
	boolean ret = dirty;
	
	// Passing false lets the caller read the flag without clearing it.
	if(clear) dirty = false;
	return ret;
    }
    /**
       Constructs object from byte array
       @param barr byte array containing serialized object
       @param structFactory User-defined structures, or null
       @return reconstructed object
    */
    public static SerialObject fromBytes(byte[] barr, StructFactory structFactory) {
	return fromBytesRange(barr, 0, barr.length, structFactory);
    }
    /**
       Constructs object from byte array
       @param barr byte array containing serialized object
       @param structFactory User-defined structures, or null
       @param base base offset of serialized object in barr
       @param len length of serialized object in barr
       @return reconstructed object, or null on error
    */
    public static SerialObject fromBytesRange(byte[] barr, int base, int len, StructFactory structFactory)  {
	try {
	    ByteArrayInputStream bais = new ByteArrayInputStream(barr, base, len);
	    DataInputStream dis = new DataInputStream(bais);	    
	    // Each call gets a fresh table, so reference numbers count from 0 within this byte range.
	    return readObject(dis, structFactory, new Hashtable());
	} catch (Throwable throwable) {throwable.printStackTrace();}
	// Every failure, including a truncated stream or an unknown structure, gives null after the
	// stack trace is printed.
	return null;
    }
    /**
       Read the type byte, then the object of that type
       @param dis input stream
       @param structFactory User-defined structures, or null
       @param visitedObjs list of already-read objects; used to prevent duplication of references
       @return reconstructed object
    */
    public static SerialObject readObject(DataInputStream dis, StructFactory structFactory, Hashtable visitedObjs) throws Throwable
	{
	byte type = dis.readByte();
	return readObjectOfType(type, dis, structFactory, visitedObjs);
    }
    /**
       Read object of the indicated type
       @param type type byte
       @param dis input stream
       @param structFactory User-defined structures, or null
       @param visitedObjs list of already-read objects; used to prevent duplication of references
       @return reconstructed object
    */
    public static SerialObject readObjectOfType(byte type, DataInputStream dis, StructFactory structFactory, Hashtable visitedObjs) throws Throwable
	{
	switch (type) {
	case 0:
	    return null;
	case 1:
	    {
		IntValue sobj = new IntValue(0); 
		// The object is registered before its data is read so numbering matches the order in which
		// writeObject assigned reference numbers; nested objects read later get higher numbers.
		visitedObjs.put(new Integer(visitedObjs.size()), sobj);
		sobj.read(dis);
		return sobj;
	    }	
	case 2:
	    {
		TextValue sobj = new TextValue("");
		visitedObjs.put(new Integer(visitedObjs.size()), sobj);
		sobj.read(dis);
		return sobj;
	    }
	case 4:
	    {
		WidgetList sobj = new WidgetList();
		visitedObjs.put(new Integer(visitedObjs.size()), sobj);
		sobj.deserialize(dis, structFactory, visitedObjs);
		return sobj;
	    }
	case 5:
	    {
		SerializableMap sobj = new SerializableMap();
		visitedObjs.put(new Integer(visitedObjs.size()), sobj);
		sobj.deserialize(dis, structFactory, visitedObjs);
		return sobj;
	    }
	case 6:
	    // Type 6 reads no data and always gives null.
	    return null;
	case 7:
	    {
		StoredResource sobj = new StoredResource();
		visitedObjs.put(new Integer(visitedObjs.size()), sobj);
		sobj.load(dis);
		return sobj;
	    }
	case 9:
	    {
		RequestInfo sobj = new RequestInfo();
		visitedObjs.put(new Integer(visitedObjs.size()), sobj);
		sobj.readFields(dis, structFactory, visitedObjs);
		return sobj;
	    }
	case 10: // user-defined structure: type code, then its fields
	    {
		Integer objNo = new Integer(visitedObjs.size());
		// reserve the slot until the structure is built
		visitedObjs.put(objNo, new Integer(0));
		byte structTypeCode = dis.readByte();
		// Throws a cast exception if the next object is not a list.
		WidgetList fields = (WidgetList) readObject(dis, structFactory, visitedObjs);
		if(structFactory != null){
		    TaggedValue mobiletStruct = structFactory.makeStruct2(structTypeCode, fields);
		    visitedObjs.put(objNo, mobiletStruct);
		    return mobiletStruct;
		}
		// Without a factory, the structure's raw field list stands in for it, also in the
		// reference table.
		visitedObjs.put(objNo, fields);
		return fields;
	    }
	case 11: //already-seen reference
	    {
		int ref = dis.readUnsignedShort();
		// A reference to a reserved slot that is not yet filled gives a cast exception, since the
		// slot holds an Integer.
		return (SerialObject) (visitedObjs.get(new Integer(ref)));
	    }
	default:
	    // Unknown type bytes give null without reading anything, so any data after them is misread
	    // as the next object.
	    return null;
	}
    }
    /** Subclass-specific behavior for serialization. */
    public abstract boolean write(DataOutputStream dos, StructFactory structFactory, Hashtable visitedObjs) throws Throwable;
    
    /**
       Serialize object
       @param value object to serialize
       @param dos filestream
       @param structFactory User-defined structures, or null
       @param visitedObjs list of already-written objects; used to prevent duplication
       @return the object's dirty flag, which is cleared; false for null
    */
    public static boolean writeObject(SerialObject value, DataOutputStream dos, StructFactory structFactory, Hashtable visitedObjs) throws Throwable
	{	
	if(value == null) {
	    dos.write(0);
	    return false;
	}else {
	    // The lookup uses the value's equals and hashCode, so two equal text values are written
	    // once and the second becomes a reference.
	    Integer refValue = (Integer) (visitedObjs.get(value));
	    if(refValue != null) {
		dos.writeByte(11);
		// Numbers are written as an unsigned short, so references stay correct only for the first
		// 65536 objects in one stream.
		dos.writeShort(refValue.intValue());
	    }else {
		refValue = new Integer(visitedObjs.size());
		visitedObjs.put(value, refValue);
		value.write(dos, structFactory, visitedObjs);
	    }
	}
	return value.takeDirty(true);
    }
    /** 
	Convert to byte[] 
	@param structFactory User-defined structures, or null
    */
    public final byte[] toBytes(StructFactory structFactory) throws Throwable {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(baos);   
	@SuppressWarnings("unchecked")Hashtable visitedObjs = new Hashtable();
	writeObject(this, dos, structFactory, visitedObjs);
	return baos.toByteArray();
    }
    /** 
	Convert to byte[] 
	@param value object to serialize
	@param structFactory User-defined structures, or null
    */
    public static byte[] toBytesOf(SerialObject value, StructFactory structFactory) throws Throwable {	
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(baos);
	@SuppressWarnings("unchecked")Hashtable visitedObjs = new Hashtable();
	writeObject(value, dos, structFactory, visitedObjs);
	return baos.toByteArray();
    }
    /* Write a list of bytes to a DataOutputStream */
    public static void writeBytes(DataOutputStream dos, byte[] barr) throws Throwable {
	// Null and an empty array both write count 0 and both read back as an empty array.
	if(barr == null) dos.writeInt(0);
	else {
	    dos.writeInt(barr.length);
	    dos.write(barr);
	}
    }
    /* Read a list of bytes from a DataInputStream */
    public static byte[] readBytes(DataInputStream dis) throws Throwable {
	int n = dis.readInt();
	if(n < 0) throw new IOException("negative byte count: "+n);
	if(n == 0) return new byte[0];
	// grow with the data actually present rather than the declared count
	byte[] chunk = new byte[Math.min(n, 8192)];
	ByteArrayOutputStream baos = new ByteArrayOutputStream(chunk.length);
	int remaining = n;
	do {
	    int r = dis.read(chunk, 0, Math.min(chunk.length, remaining));
	    // A stream that ends before the declared count throws and does not return a partial array.
	    if(r < 0) throw new EOFException();
	    baos.write(chunk, 0, r);
	    remaining -= r;
	}while(remaining > 0);
	return baos.toByteArray();
    }
}
