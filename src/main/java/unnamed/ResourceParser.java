/*
 * Decodes a compiled resource image in one pass: parse maps each TokenTable keyword to a tag byte,
 * then calls step until pc passes the end of the bytes. step is a state machine that expects, in
 * order, a skipped leading byte, any number of style entries, then constant, reference, struct,
 * lookup and code blocks each opened by its tag byte, and finally the exception table. Each block
 * helper reads big-endian values at pc and advances it. parse then hands the decoded arrays to the
 * caller's vectors.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceParser {
	public Hashtable tagIds = new Hashtable();	
	public byte[] code;	
	public Object[][] structs;
	public Object[] structBuffer = null;
	public Vector exceptionTable;
	public byte[] bytecode;
	public Hashtable styles = new Hashtable();
	public int pc;
	public int structTotal;
	public int structsRead;
	/**
	 * Starts at -2, parse sets -1, and step moves it up to 11; a wrong tag at the start of the
	 * constant, reference, struct, lookup or code block throws IllegalStateException.
	 */
	public int state = -2;
	public int intStructTotal;
	public int intStructsDone;
	public int lookupCount;
	public int lookupsFilled;
	public short[][] lookupTables = null;
	public short[] lookupRow = null;
	
	public Hashtable lookupMap;
	public Hashtable[] lookupMaps;
	/**
	 * Largest from-index seen across all lookup tables; every dense row gets this length plus one.
	 */
	public int maxLookupKey = 0;
	// for refs
	public int refIndex = 0;
	public int refAccum = 0;
	/**
	 * Slot 0 is left unused; entries fill slots from 1.
	 */
	public int refTable[];
	// for pool
	public int[] constPool;
	public Object[] stringPool;
	
	/**
	 * Reads six 16-bit counts, then fills constPool with unsigned bytes, then 16-bit values, then
	 * 32-bit ints, and stringPool with UTF strings; it always returns false, so state 2 runs it
	 * once.
	 */
	private boolean readPool() {
				
		int constByteCnt =
		(0xFF & bytecode[pc++]) << 8 | // first/most sign. byte
		(0xFF & bytecode[pc++]); // least sign. byte
		int constShortCnt =
		(0xFF & bytecode[pc++]) << 8 | // first/most sign. byte
		(0xFF & bytecode[pc++]); // least sign. byte
		
		int constIntCnt =
		(0xFF & bytecode[pc++]) << 8 | // first/most sign. byte
		(0xFF & bytecode[pc++]); // least sign. byte
		
		int extraConstIntCnt =
		(0xFF & bytecode[pc++]) << 8 | // first/most sign. byte
		(0xFF & bytecode[pc++]); // least sign. byte
		
		int strCnt =
		(0xFF & bytecode[pc++]) << 8 | // first/most sign. byte
		(0xFF & bytecode[pc++]); // least sign. byte
		
		int extraStrCnt =
		(0xFF & bytecode[pc++]) << 8 | // first/most sign. byte
		(0xFF & bytecode[pc++]); // least sign. byte
				
		// Entries start at slot 5, so slots 0 to 4 stay empty; for counts 2, 1 and 0 the bytes
		// land in slots 5 and 6 and the short in slot 7. The two extra counts only enlarge the
		// arrays.
		constPool = new int[5+constByteCnt+constShortCnt+constIntCnt+extraConstIntCnt];
		stringPool = new Object[5+strCnt+extraStrCnt];
		int constByteIndex = 0;
		int constShortIndex = 0;
		int constIntIndex = 0;
		int strIndex = 0;
		while ((constByteIndex + constShortIndex + constIntIndex) < (constByteCnt+constShortCnt+constIntCnt)) {
			if (constByteIndex < constByteCnt) {
				constPool[5+constByteIndex++] = 0xFF & bytecode[pc++];
			} else if (constShortIndex < constShortCnt) {
				constPool[5+constByteCnt+constShortIndex++] = readUShort();
			} else if (constIntIndex < constIntCnt) {
				constPool[5+constByteCnt+constShortCnt+constIntIndex++] = readInt();
			}
		}		
		while (strIndex < strCnt) {			
			this.stringPool[5+strIndex++] = new TextValue((String)readUtf());
		}		
		return false;
	}
	
	private int readUShort() {
		// Big-endian unsigned 16 bits, 0 to 65535; bytes 1 and 2 give 258.
		int value = (((int) bytecode[pc] & 255) << 8 | (int) bytecode[pc + 1] & 255) & 65535;
		pc += 2;
		return value;
	}
	private int readInt() {		
		// Big-endian signed 32 bits, high byte first.
		int value =  (bytecode[pc] & 0xFF) << 24 |
		(bytecode[pc + 1] & 0xFF) << 16 |
		(bytecode[pc + 2] & 0xFF) << 8 |
		bytecode[pc + 3] & 0xFF;
		pc += 4;
		return value;
	}
	
	/**
	 * readUTF reads a 2-byte length and then that many bytes, so pc advances by the bytes the
	 * stream consumed; "ab" moves it by 4. A malformed string becomes a RuntimeException.
	 */
	private Object readUtf() {
		ByteArrayInputStream bais = new ByteArrayInputStream(bytecode, pc, bytecode.length-pc);
		DataInputStream is = new DataInputStream(bais);
		Object readVal = null;
		try {		
			readVal = is.readUTF();			
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
		pc += (bytecode.length-pc)-bais.available();
		return readVal;
	}
	
	
	/**
	 * The field order must match the encoder's: key, six colours, padding as left, right, top,
	 * bottom, then size, font and alignment.
	 */
	private String readStyle(Style style) {
		String key = (String) readUtf();		
		style.borderColor = readInt();
		style.textColor = readInt();		
		style.fillColor = readInt();
		style.focusedBorderColor = readInt();
		style.focusedTextColor = readInt();
		style.focusedFillColor = readInt();
		
		int left = readInt();
		int right = readInt();
		int top = readInt();
		int bottom = readInt();			
		style.setPadding(left, right, top, bottom);
		// After padding come height, width, font size, font style, decoration and horizontal
		// alignment, each a 4-byte int; the returned key lets step file the style under it.
		style.height = readInt();
		style.width = readInt();
		style.fontSize = readInt();
		style.fontStyle = readInt();
		style.decoration = readInt();		
		style.horizontalAlign = readInt();
		return key;
	}
	
	private boolean readRefEntry() {
		// The value is taken as a signed 16-bit delta, so -1 stores -1 without moving the running
		// total; otherwise entries are cumulative, and deltas 3 then 2 store 3 and 5.
		short deltaId = (short) readUShort();
		if (deltaId != -1) {
			refAccum+=deltaId;
			// refIndex+++1 writes slot refIndex+1 and then increments refIndex.
			refTable[refIndex+++1] = refAccum;
		} else {
			refTable[refIndex+++1] = -1;
		}
		// Returns true while unfilled slots remain, keeping step in state 4.
		if (refIndex+1 < refTable.length) {
			return true;
		}
		return false;
	}
	
	private int step() {
		switch (state) {
		
		case -1:
			pc++; // skip leading byte
			state = 0;
			break;
		case 0:		
			// Each style entry keeps the machine in state 0; the first other byte moves on to
			// state 1 without being consumed.
			if (bytecode[pc] == ((Byte) tagIds.get("style"))
					.byteValue()) { // .style
				pc++; // skip .style keyword
				Style newStyle = new Style();
				String key = readStyle(newStyle);
				styles.put(key, newStyle);
				break;
			}
			state = 1;
			break;
		case 1:
			if (bytecode[pc] != ((Byte) tagIds.get("_CONST_BLOCK")).byteValue()) {
				throw new IllegalStateException("Expected CONST_BLOCK, got:"
						+ bytecode[pc]);
			}
			pc++;
			state = 2;
			break;
		case 2:
			if (!readPool()) {
				state = 3;
			}
			break;
		case 3:
			if (bytecode[pc] != ((Byte) tagIds.get("_REF_BLOCK")).byteValue()) {
				throw new IllegalStateException("Expected Ref BLOCK");
			}
			pc++;
			// The table size is the count plus 1 because slot 0 is unused; an empty block has no
			// entries to read.
			this.refTable = new int[readUShort()+1];
			state = this.refTable.length > 1 ? 4 : 5;
			break;
		case 4:
			if (!readRefEntry()) {
				state = 5;
			}
			break;
		case 5:
			if (bytecode[pc] != ((Byte) tagIds.get("_STRUCT_BLOCK")).byteValue()) {
				throw new IllegalStateException("Expected STRUCT_BLOCK");
			}
			pc++;
			this.structTotal = readUShort();
			// A struct block with zero entries skips straight to the lookup block header.
			if (this.structTotal > 0) {
				structs = new Object[this.structTotal][];
				state = 6;
				break;
			}
			state = 7;
			break;
		case 6:
			if (!readStructEntry()) {
				state = 7;
			}
			break;
		case 7:
			if (bytecode[pc] != ((Byte) tagIds.get("_STRUCT_INT_BLOCK")).byteValue()) {
				throw new IllegalStateException("Expected STRUCT_INT_BLOCK");
			}
			pc++;
			this.intStructTotal = readUShort();
			if (this.intStructTotal > 0) {
				this.lookupTables = new short[this.intStructTotal][]; 
				this.lookupMaps = new Hashtable[this.intStructTotal];
				state = 8;
				break;
			}
			state = 9;
			break;
		case 8: // read lookup table
			if (!readLookupEntry()) {
				state = 9;
			}
			break;
		case 9:
			if (bytecode[pc] != ((Byte) tagIds.get("_CODE_BLOCK")).byteValue()) {
				throw new IllegalStateException("CODE BLOCK expected");
			}
			// State 10 is passed through within this call; the code bytes are copied and state 11
			// follows at once.
			state = 10;
			pc++; // skip _CODE_BLOCK tag
			int codeSize = readUShort();
			this.code = new byte[codeSize];
			System.arraycopy(bytecode, pc, code, 0, codeSize);
			pc = pc + codeSize;
			this.state = 11;
			break;
		case 11:
			// State 11 repeats on every step while bytes remain, each time skipping a marker byte
			// and reading another table.
			readExceptionTable();
			break;
		default:
			break;
		}
		return this.pc;
	}
		
	private boolean readLookupEntry() {
		// The first call for a table reads its id and pair count and registers a fresh Hashtable
		// under that id; later calls read one from/to pair each.
		if (this.lookupMap == null) {
			int tableId = readUShort();
			this.lookupCount = readUShort();
			this.lookupMap = new Hashtable(this.lookupCount); 
			this.lookupMaps[tableId] =	this.lookupMap;		
			intStructsDone++;
		} else {
			int fromIndex = readUShort();
			if (this.maxLookupKey < fromIndex) this.maxLookupKey = fromIndex;
			int toIndex = readUShort();
			lookupMap.put(new Integer(fromIndex), new Integer(toIndex));
			lookupsFilled++;
		}
		// A table is done once it holds lookupCount distinct keys; a repeated from-index
		// overwrites and does not count, and a count of 0 finishes at the header.
		if (this.lookupMap.size() == this.lookupCount) {
			lookupsFilled = 0;
			this.lookupMap = null;
			// After the last table, each map becomes a dense short row indexed by from-index, with
			// 0 where no key exists: pairs 2→7 and 5→1 with a maximum key of 5 give [0,0,7,0,0,1].
			// The maps are then dropped, and false ends state 8.
			if (this.intStructTotal == this.intStructsDone) {
				for (int i = 0; i < this.lookupMaps.length; i++) {
					this.lookupMap = this.lookupMaps[i];
					this.lookupRow = new short[this.maxLookupKey+1];
					this.lookupTables[i] = this.lookupRow;
					for (int k = 0; k < this.lookupRow.length; k++) {
						Integer imap = null;
						
						if ((imap = (Integer) this.lookupMap.get(new Integer(k))) != null) {
							this.lookupRow[k] = (short) imap.intValue(); 
						}
					}
				}
				this.lookupMaps = null;
				this.lookupMap = null;
				
				return false;
			}
		}		
		return true;
	}		

	/**
	 * Each entry is stored as [intFieldCount, objectFieldCount, int[] class ints or null,
	 * Object[] class objects or null].
	 */
	private boolean readStructEntry() {
		// Entries are placed by class index rather than read order, and the four counts are single
		// unsigned bytes.
		int classIndex = readUShort();
		int intFieldCount = 0xFF & bytecode[pc++];
		int objectFieldCount = 0xFF & bytecode[pc++];
		int classIntCount = 0xFF & bytecode[pc++];
		int classObjectCount = 0xFF & bytecode[pc++];		
		this.structBuffer = new Object[4];
		this.structs[classIndex] = this.structBuffer;
		this.structBuffer[0] = new Integer(intFieldCount);
		this.structBuffer[1] = new Integer(objectFieldCount);		
		// Only the zero-filled class arrays are allocated; no values for them follow in the
		// stream.
		if (classIntCount != 0) {
			this.structBuffer[2] = new int[classIntCount];
		}
		if (classObjectCount != 0) {
			this.structBuffer[3] = new Object[classObjectCount];
		}
		this.structsRead++;
		// Returns false after structTotal entries, ending state 6.
		if (this.structsRead == this.structTotal) return false;
		return true;
	}
	
	private void readExceptionTable() {		
		pc++; // skip excblock marker
		int tableSize;		
		// A zero count yields a new empty Vector that replaces any earlier one; otherwise regions
		// are appended to the existing table.
		if ((tableSize = readInt()) == 0) {
			exceptionTable = new Vector();
			exceptionTable.setSize(0);
			return;
		}		
		System.out.println("exception table size:" + tableSize);		
		if (exceptionTable == null) {
			exceptionTable = new Vector();
		}
		for (int i = 0; i < tableSize; i++) {
			// Each region consumes four 4-byte ints, 16 bytes, passed in the order read.
			Region region = new Region(readInt(), readInt(), readInt(), readInt());
			exceptionTable.addElement(region);
			System.out.println(region.toString() + "\n");			
		}
	}

	public final void parse(byte[] bytecode, Vector stringPool, Vector code,
			Vector exceptions, Vector structs, Vector lookupTables) {
		this.bytecode = bytecode;
		int c = 0;
		// Keyword i maps to tag byte 255 - i, so the first keyword is byte -1 and the second -2.
		for (int i = 0; i < TokenTable.keywords.length; i++) {
			c = 255 - i;			
			tagIds.put(TokenTable.keywords[i], new Byte((byte) c));
		}		
		this.pc = 0;
		this.state = -1;
		// Parsing runs until pc reaches or passes the end; the caller gets whatever was decoded by
		// then.
		while (this.pc < bytecode.length) {
			this.pc = this.step();
		}		
		// refTable goes into the exceptions vector, and stringPool receives constPool followed by
		// the string pool.
		code.addElement(this.code);		
		structs.addElement(this.structs);
		lookupTables.addElement(this.lookupTables);
		exceptions.addElement(this.refTable);
		stringPool.addElement(this.constPool);
		stringPool.addElement(this.stringPool);
	}
}
