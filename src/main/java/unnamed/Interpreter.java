/*
 * Runs a compact stack bytecode. loadCode unpacks a resource into the code bytes, function
 * addresses, class table, per-class method table and global slots. runFunction, or any of the four
 * call wrappers, then pushes arguments, enters a function and steps executeInstruction until that
 * call's frame is popped again. Ints live directly on operandStack and in locals, while objects
 * sit in the heap Vector and are passed around by index, so object loads append heap slots. Each
 * call pushes a frame record and sets frameBase and heapBase; returnFromCall and unwindStack cut
 * the heap back to those marks, which frees temporary slots. Native calls go to an OpcodeExecutor
 * that shares the heap, and a throwable from bytecode is parked in global object slot 4 before the
 * registers are reset and it is rethrown.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Interpreter {

	/**
	 * Served by loadGlobalObjectField when the global index is 3. The field index selects the
	 * element, so only 0 and 1 are in range.
	 */
	public String greetings[] = { "Hello", "World" };
	/**
	 * Filled by the resource parser; loadCode takes element 0 as the bytecode array.
	 */
	public Vector byteArrays;
	/**
	 * Entry pc for each function index, read by callFunction. runFunction treats an entry of -1,
	 * like function index 0, as having no function.
	 */
	public int[] functionAddresses;
	public Hashtable registry;

	/**
	 * One row per class index. Entries 0 and 1 are Integers that newInstance passes to the
	 * ObjectBuffer constructor, entry 2 is an int[] of class-wide int fields, and entry 3 is an
	 * Object[] of class-wide reference fields.
	 */
	public Object[][] classTable;
	/**
	 * Indexed [functionId][classIndex] and yields a function index, which gives per-class dispatch
	 * for callIntChecked and callObjectIndirect.
	 */
	public short[][] methodIndex = null;
	/**
	 * Int locals of every active frame, laid end to end. A frame's local 0 is at frameBase, and an
	 * object local holds the heap index of its own slot, not the object itself.
	 */
	public int[] locals;
	/**
	 * Handlers change the last two entries of the running frame's record in place, at frameDepth -
	 * 2 and frameDepth - 1.
	 */
	public int[] frameStack;
	/**
	 * Holds raw ints and heap indices mixed together; only the bytecode decides which one a slot
	 * holds.
	 */
	public int[] operandStack;
	/**
	 * Slots are only appended or cut back with setSize at frame marks, so an index stays valid
	 * until the frame that created it unwinds or returns.
	 */
	public Vector heap;

	public int pc = 100000;
	/**
	 * Next free local; callFunction makes it the callee's frameBase.
	 */
	public int localTop = 0;
	/**
	 * Next free int in frameStack; it moves in steps of six per call.
	 */
	public int frameDepth = 0;
	/**
	 * Next free operand slot; the top value is at operandStack[stackTop - 1].
	 */
	public int stackTop = 0;
	public int frameBase = 0;
	/**
	 * First heap index owned by the running function. returnFromCall truncates the heap to it, and
	 * materializeTopRef treats indices at or above it as the callee's own.
	 */
	public int heapBase = 0;

	/**
	 * Receives debug text. It must be set through setDebugSink before any AppConfig debug flag is
	 * on, or emitDebug is called on null.
	 */
	private BytecodeMobilet debugSink;

	/**
	 * Set when bytecode throws inside runFunction.
	 */
	public boolean hasError = false;
	public byte[] code;
	/**
	 * Global int slots, indexed directly by the static-int opcodes.
	 */
	public int[] globals;
	/**
	 * Global object slots holding objects rather than heap indices. Entry 4 is overwritten with
	 * any throwable caught in runFunction.
	 */
	public Object[] globalObjects;
	/**
	 * Gets the same heap Vector in the constructor, so both sides resolve indices against one
	 * store. Its operandTable is also read by loadGlobalField for global index 2.
	 */
	public OpcodeExecutor javaBridge;

	/**
	 * Starts with 100 locals, 50 frame ints and 100 operand slots; callFunction resizes these on
	 * every call.
	 */
	public Interpreter() {
		registry = new Hashtable();
		byteArrays = new Vector(2);
		locals = new int[100];
		frameStack = new int[50];
		operandStack = new int[100];
		heap = new Vector();
		javaBridge = new OpcodeExecutor(heap);
	}

	/**
	 * The parser fills each Vector, and only element 0 of each is taken, plus element 1 of v.
	 * heapBase is set to the current heap size, so entries already in the heap sit below every
	 * frame. This must run before any call, because the call paths read code, functionAddresses
	 * and classTable.
	 */
	public final void loadCode(byte[] bytes) {
		ResourceParser resourceParser = new ResourceParser();

		Vector vClassTable = new Vector(1);
		Vector vMethodIndex = new Vector(1);
		Vector vFunctionAddresses = new Vector(1);
		Vector v = new Vector(2);

		resourceParser.parse(bytes, v, byteArrays, vFunctionAddresses, vClassTable, vMethodIndex);

		classTable = (Object[][]) vClassTable.elementAt(0);

		heapBase = heap.size();
		code = (byte[]) byteArrays.elementAt(0);
		methodIndex = (short[][]) vMethodIndex.elementAt(0);
		functionAddresses = (int[]) vFunctionAddresses.elementAt(0);
		// v carries the global int slots at element 0 and the global object slots at element 1.
		globals = (int[]) v.elementAt(0);
		globalObjects = (Object[]) v.elementAt(1);
	}

	/**
	 * The OpcodeExecutor gets the same sink through its machine field.
	 */
	public final void setDebugSink(BytecodeMobilet debugSink) {
		this.debugSink = debugSink;
		javaBridge.machine = debugSink;
	}

	/**
	 * Unboxes the int left on top of the stack. With hasResult false, the value is the sentinel
	 * -23891.
	 */
	public final int callInt(int functionIndex , Vector args, boolean hasResult) throws Throwable {
		return ((Integer) runFunction(functionIndex, args, hasResult, true)).intValue();
	}

	/**
	 * Returns the heap object whose index the function left on top of the operand stack.
	 */
	public final Object callObject(int functionIndex , Vector args) throws Throwable {
		return runFunction(functionIndex, args, true, false);
	}

	public final int callIntChecked(int functionId , Vector args, boolean hasResult, boolean returnsInt) throws Throwable {
		ObjectBuffer receiver = (ObjectBuffer) args.elementAt(args.size() - 1);
		int classId = receiver.classIndex;
		// The last argument must be an ObjectBuffer. Its class index selects the class, and
		// methodIndex maps the function id and that class to the function to run.
		short functionIndex = methodIndex[functionId][classId];
		return ((Integer) runFunction(functionIndex, args, hasResult,	returnsInt)).intValue();
	}

	/**
	 * Dispatches the same way as callIntChecked, using the class index of the last argument, which
	 * must be an ObjectBuffer, and returns an object result.
	 */
	public final Object callObjectIndirect(int functionId , Vector args) throws Throwable {
		ObjectBuffer receiver = (ObjectBuffer) args.elementAt(args.size() - 1);
		int classId = receiver.classIndex;
		short functionIndex = methodIndex[functionId][classId];
		return runFunction(functionIndex, args, true, false);
	}

	/**
	 * Decodes the opcode at pc and moves pc past it and its operands. One-byte operands are
	 * unsigned, 0 to 255, and two-byte operands are big-endian. Many opcodes come in a byte form
	 * and a two-byte form that call the same handler. Java evaluates arguments left to right, so
	 * in loadGlobalObjectField(readUnsignedShort(), 0xFF & code[pc++]) the two-byte operand comes
	 * before the byte in the code.
	 */
	private void executeInstruction() throws Throwable {

		int temp = 0;
		byte opcode;
		
		if (AppConfig.paused) {
			debugSink.emitDebug(new TextValue("pc:" + pc + "opcode:" + code[pc]));
		}

		// pc is advanced before any handler runs, so every jump offset is relative to the address
		// just past the operand bytes.
		switch (0xFF & (opcode = (byte) (0xFF & code[pc++]))) {
			case 26:
				// Skips a two-byte operand without acting on it.
				pc += 2;
				break;

			case 28:
				// readSignedShort is evaluated before pc is read. For a jump at 40 with offset
				// -10, the operand is read from 41 and 42, pc becomes 43, and the jump lands at
				// 33.
				pc = readSignedShort() + pc;
				break;

			case 24:
				declareObjectLocal();
				break;

			case 25:
				duplicateRef();
				break;

			case 23:
				// Object return: keeps the result's heap slot for the caller, then returns.
				materializeTopRef();
				break;

			case 22:
				// Resets the operand stack and heap to the frame baseline, dropping temporaries
				// but keeping object locals.
				unwindStack();
				break;

			case 20:
				// Opcode 20 pushes 1 when both references name the same object; opcode 21 pushes 0
				// in that case.
				compareRefsEqual(1);
				break;

			case 21:
				compareRefsEqual(0);
				break;

			case 17:
				compareNotEqual();
				break;

			case 8:
				// No-op.
				break;

			case 14:
				popStack();
				break;

			case 15:
				// Reserves the next local without writing it.
				skipLocalSlot();
				break;

			case 16:
				// Moves an int argument into the next local; opcode 25 is the object form.
				storeLocalFromStack();
				break;

			case 13:
				// Opcodes 13 and 12 act as AND and OR when both operands are 0 or 1.
				andFlags();
				break;

			case 12:
				orFlags();
				break;

			case 11:
				remainderInts();
				break;

			case 10:
				divideInts();
				break;

			case 9:
				multiplyInts();
				break;

			case 2:
				addInts();
				break;

			case 7:
				subtractInts();
				break;

			case 4:
				compareLess();
				break;

			case 5:
				compareGreater();
				break;

			case 6:
				compareEqual();
				break;

			case 18:
				compareNotLess();
				break;

			case 19:
				compareNotGreater();
				break;

			case 36:
				// Stores without popping. Opcode 52 is the two-byte-index form.
				storeStaticInt(0xFF & code[pc++]);
				break;

			case 31:
				incrementStaticInt(0xFF & code[pc++]);
				break;

			case 32:
				decrementStaticInt(0xFF & code[pc++]);
				break;

			case 58:
				storeLocalObject(readUnsignedShort());
				break;

			case 54:
				loadStaticInt(readUnsignedShort());
				break;

			case 55:
				pushGlobalObject(readUnsignedShort());
				break;

			case 37:
				loadLocalInt(0xFF & code[pc++]);
				break;

			case 48:
				decrementStaticInt(readUnsignedShort());
				break;

			case 47:
				incrementStaticInt(readUnsignedShort());
				break;

			case 56:
				storeLocalInt(readUnsignedShort());
				break;

			case 49:
				incrementLocalInt(readUnsignedShort());
				break;

			case 50:
				decrementLocalInt(readUnsignedShort());
				break;

			case 42:
				storeLocalObject(0xFF & code[pc++]);
				break;

			case 33:
				incrementLocalInt(0xFF & code[pc++]);
				break;

			case 34:
				decrementLocalInt(0xFF & code[pc++]);
				break;

			case 35:
				newInstance(0xFF & code[pc++]);
				break;

			case 40:
				storeLocalInt(0xFF & code[pc++]);
				break;

			case 53:
				loadLocalInt(readUnsignedShort());
				break;

			case 39:
				pushGlobalObject(0xFF & code[pc++]);
				break;

			case 41:
				storeGlobalObject(0xFF & code[pc++]);
				break;

			case 70:
				// The two-byte global index is read before the one-byte field index.
				loadGlobalObjectField(readUnsignedShort(), 0xFF & code[pc++]);
				break;

			case 66:
				loadGlobalObjectField(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 69:
				loadGlobalField(readUnsignedShort(), 0xFF & code[pc++]);
				break;

			case 51:
				newInstance(readUnsignedShort());
				break;

			case 52:
				storeStaticInt(readUnsignedShort());
				break;

			case 65:
				loadGlobalField(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 57:
				storeGlobalObject(readUnsignedShort());
				break;

			case 38:
				loadStaticInt(0xFF & code[pc++]);
				break;

			case 87:
				loadClassInt(0xFF & code[pc++]);
				break;

			case 88:
				loadClassObject(0xFF & code[pc++]);
				break;

			case 67:
				pushClassInt(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 68:
				pushClassObject(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 71:
				pushClassInt(readUnsignedShort(), 0xFF & code[pc++]);
				break;

			case 72:
				pushClassObject(readUnsignedShort(), 0xFF & code[pc++]);
				break;

			case 29:
				// Pops and jumps on 0. Opcodes 103 and 104 jump when the top equals 1 or 0, and
				// leave it on the stack.
				branchIfZero(readSignedShort());
				break;

			case 103:
				branchIfEqual(readSignedShort(), 1);
				break;

			case 104:
				branchIfEqual(readSignedShort(), 0);
				break;

			case 43:
				storeIntField(0xFF & code[pc++]);
				break;

			case 44:
				storeObjectField(0xFF & code[pc++]);
				break;

			case 45:
				loadIntField(0xFF & code[pc++]);
				break;

			case 63:
				incrementIntFieldOf(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 62:
				decrementGlobalIntField(readUnsignedShort(), 0xFF & code[pc++]);
				break;

			case 59:
				incrementGlobalIntField(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 60:
				incrementGlobalIntField(readUnsignedShort(), 0xFF & code[pc++]);
				break;

			case 61:
				decrementGlobalIntField(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 64:
				decrementIntFieldOf(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 77:
				storeClassIntAt(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 79:
				storeGlobalIntField(readUnsignedShort(), 0xFF & code[pc++]);
				break;

			case 80:
				storeGlobalObjectField(readUnsignedShort(), 0xFF & code[pc++]);
				break;

			case 82:
				storeClassObjectAt(readUnsignedShort(), 0xFF & code[pc++]);
				break;

			case 78:
				storeClassObjectAt(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 75:
				storeGlobalIntField(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 76:
				storeGlobalObjectField(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 83:
				storeIntRef(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 84:
				storeObjectRefField(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 81:
				storeClassIntAt(readUnsignedShort(), 0xFF & code[pc++]);
				break;

			case 74:
				loadObjectFieldOf(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 73:
				loadIntFieldOf(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 46:
				loadObjectField(0xFF & code[pc++]);
				break;

			case 101:
			case 102:
				// Opcodes 101 and 102 share a handler, which tells them apart by the opcode value.
				loadNestedField(opcode, 0xFF & code[pc++], 0xFF & code[pc++],	0xFF & code[pc++]);
				break;

			case 89:
				incrementClassInt(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 86:
				storeClassObject(0xFF & code[pc++]);
				break;

			case 85:
				storeClassInt(0xFF & code[pc++]);
				break;

			case 90:
				// Skips one operand byte, then decrements int field 0 of the class named by the
				// next byte. Opcodes 91 and 92 first read a two-byte operand into temp and then
				// act on field 0 the same way.
				pc++;
				decrementClassInt(0xFF & code[pc++], 0);
				break;

			case 91:
				temp = readUnsignedShort();
				incrementClassInt(0xFF & code[pc++], 0);
				break;

			case 92:
				temp = readUnsignedShort();
				decrementClassInt(0xFF & code[pc++], 0);
				break;

			case 115:
				// From opcode 105 upward, each opcode runs a fixed sequence of the simpler
				// handlers and reads their operands inline in call order. For example, opcode 125
				// reads a byte, a short, a byte and a short.
				loadLocalInt(0xFF & code[pc++]);
				loadLocalInt(0xFF & code[pc++]);
				break;

			case 107:
				unwindStack();
				loadStaticInt(0xFF & code[pc++]);
				break;

			case 123:
				unwindStack();
				pushGlobalObject(0xFF & code[pc++]);
				break;

			case 105:
				loadLocalInt(0xFF & code[pc++]);
				callNative((short) (temp = readUnsignedShort()));

				break;

			case 30:
				callNative((short) (temp = readUnsignedShort()));
				break;

			case 114:
				loadLocalInt(0xFF & code[pc++]);
				callFunction((short) (temp = readUnsignedShort()));

				break;

			case 117:
				callFunction((short) (temp = readUnsignedShort()));
				unwindStack();
				break;

			case 129:
				loadStaticInt(0xFF & code[pc++]);
				loadLocalInt(0xFF & code[pc++]);
				callNative((short) (temp = readUnsignedShort()));

				break;

			case 118:
				storeObjectRefField(0xFF & code[pc++], 0xFF & code[pc++]);
				unwindStack();
				break;

			case 135:
				loadLocalInt(0xFF & code[pc++]);
				callNative((short) (temp = readUnsignedShort()));
				unwindStack();
				loadObjectFieldOf(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 143:
				loadLocalInt(0xFF & code[pc++]);
				callFunction((short) (temp = readUnsignedShort()));
				unwindStack();
				break;

			case 106:
				callNative((short) (temp = readUnsignedShort()));
				unwindStack();
				break;

			case 116:
				callNative((short) (temp = readUnsignedShort()));
				callNative((short) (temp = readUnsignedShort()));
				break;

			case 125:
				pushGlobalObject(0xFF & code[pc++]);
				callNative((short) (temp = readUnsignedShort()));
				loadLocalInt(0xFF & code[pc++]);
				callNative((short) (temp = readUnsignedShort()));
				break;

			case 127:
				materializeTopRef();
				returnFromCall();
				duplicateRef();
				break;

			case 144:
				storeLocalObject(0xFF & code[pc++]);
				unwindStack();
				loadLocalInt(0xFF & code[pc++]);
				break;

			case 137:
				declareObjectLocal();
				declareObjectLocal();
				break;

			case 27:
				callFunction((short) (temp = readUnsignedShort()));
				break;

			case 1:
				// Opcodes 0 and 1 return without keeping a heap result. An int result stays on the
				// operand stack because returnFromCall does not reset stackTop.
				returnFromCall();
				break;

			case 0:
				returnFromCall();
				break;

			case 139:
				unwindStack();
				loadStaticInt(0xFF & code[pc++]);
				loadStaticInt(0xFF & code[pc++]);
				break;

			case 141:
				loadLocalInt(0xFF & code[pc++]);
				callNative((short) (temp = readUnsignedShort()));
				unwindStack();
				loadLocalInt(0xFF & code[pc++]);
				break;

			case 138:
				loadLocalInt(0xFF & code[pc++]);
				callNative((short) (temp = readUnsignedShort()));
				callNative((short) (temp = readUnsignedShort()));
				break;

			case 130:
				unwindStack();
				loadStaticInt(0xFF & code[pc++]);
				loadLocalInt(0xFF & code[pc++]);
				callNative((short) (temp = readUnsignedShort()));
				break;

			case 111:
				unwindStack();
				loadLocalInt(0xFF & code[pc++]);
				break;

			case 133:
				loadObjectFieldOf(0xFF & code[pc++], 0xFF & code[pc++]);
				callNative((short) (temp = readUnsignedShort()));
				unwindStack();
				break;

			case 128:
				returnFromCall();
				duplicateRef();
				duplicateRef();
				break;

			case 136:
				unwindStack();
				loadStaticInt(0xFF & code[pc++]);
				storeIntRef(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 120:
				loadStaticInt(0xFF & code[pc++]);
				loadStaticInt(0xFF & code[pc++]);
				break;

			case 126:
				loadLocalInt(0xFF & code[pc++]);
				callNative((short) (temp = readUnsignedShort()));
				unwindStack();
				break;

			case 108:
				callNative((short) (temp = readUnsignedShort()));
				loadLocalInt(0xFF & code[pc++]);
				break;

			case 134:
				loadLocalInt(0xFF & code[pc++]);
				callNative((short) (temp = readUnsignedShort()));
				unwindStack();
				loadStaticInt(0xFF & code[pc++]);
				break;

			case 112:
				returnFromCall();
				duplicateRef();
				break;

			case 122:
				loadObjectFieldOf(0xFF & code[pc++], 0xFF & code[pc++]);
				callNative((short) (temp = readUnsignedShort()));
				break;

			case 124:
				callNative((short) (temp = readUnsignedShort()));
				storeLocalObject(0xFF & code[pc++]);
				break;

			case 131:
				storeIntRef(0xFF & code[pc++], 0xFF & code[pc++]);
				unwindStack();
				loadStaticInt(0xFF & code[pc++]);
				break;

			case 132:
				unwindStack();
				pc = readSignedShort() + pc;
				break;

			case 119:
				unwindStack();
				loadObjectFieldOf(0xFF & code[pc++], 0xFF & code[pc++]);
				break;

			case 121:
				loadObjectFieldOf(0xFF & code[pc++], 0xFF & code[pc++]);
				callFunction((short) (temp = readUnsignedShort()));

				break;

			case 110:
				pushGlobalObject(0xFF & code[pc++]);
				callNative((short) (temp = readUnsignedShort()));
				break;

			case 109:
				loadStaticInt(0xFF & code[pc++]);
				loadLocalInt(0xFF & code[pc++]);
				break;

			case 113:
				storeLocalObject(0xFF & code[pc++]);
				unwindStack();
				break;

			case 140:
				loadLocalInt(0xFF & code[pc++]);
				// After the native call, this branches as opcode 93 would: it pops two values and
				// jumps unless they are equal.
				callNative((short) (temp = readUnsignedShort()));
				branchCompare((byte) 93, readSignedShort());
				break;

			case 142:
				unwindStack();
				loadObjectFieldOf(0xFF & code[pc++], 0xFF & code[pc++]);
				loadLocalInt(0xFF & code[pc++]);
				callNative((short) (temp = readUnsignedShort()));

				break;

			case 99:
			case 100:
			case 93:
			case 94:
			case 95:
			case 96:
			case 97:
			case 98:
				// These pop two values and jump when branchCompare's flag comes out 0.
				branchCompare(opcode, readSignedShort());
				break;
		}
	}

	/**
	 * Entry 2 of the class row holds class-wide ints, so every instance of that class sees the
	 * change.
	 */
	private void decrementClassInt(int classIndex, int fieldIndex) {
		int[] intValues = ((int[])classTable[classIndex][2]);
		intValues[fieldIndex]--;
	}

	private void incrementClassInt(int classIndex, int fieldIndex) {
		int[] intValues = ((int[])classTable[classIndex][2]);
		intValues[fieldIndex]++;
	}

	/**
	 * Expects the value below an object reference. Only the reference is popped.
	 */
	private void storeClassInt(int fieldIndex) {
		// The object's class index selects the class, so this writes to class-wide storage rather
		// than to the instance. The value stays on the stack.
		ObjectBuffer target = (ObjectBuffer) heap.elementAt(operandStack[--stackTop]);
		int classIndex = target.classIndex;

		int[] intValues = ((int[])classTable[classIndex][2]);
		intValues[fieldIndex] = operandStack[stackTop - 1];
	}

	/**
	 * Uses the same stack layout as storeClassInt, but stores the object at the value's heap index
	 * into the class's reference array, entry 3.
	 */
	private void storeClassObject(int fieldIndex) {
		ObjectBuffer target = (ObjectBuffer) heap.elementAt(operandStack[--stackTop]);
		int classIndex = target.classIndex;

		Object[] refValues = ((Object[])classTable[classIndex][3]);
		refValues[fieldIndex] = heap.elementAt(operandStack[stackTop - 1]);
	}

	/**
	 * Replaces the object reference on top with the class-wide int field of that object's class.
	 */
	private void loadClassInt(int fieldIndex) {
		ObjectBuffer target = (ObjectBuffer) heap.elementAt(operandStack[--stackTop]);
		int classIndex = target.classIndex;

		Object[] classObject = classTable[classIndex];
		int[] intValues = ((int[])classObject[2]);
		operandStack[stackTop++] = intValues[fieldIndex];
	}

	/**
	 * Pops the object reference and pushes a new heap slot that holds the class-wide reference
	 * field, so the heap grows by one.
	 */
	private void loadClassObject(int fieldIndex) {
		ObjectBuffer target = (ObjectBuffer) heap.elementAt(operandStack[--stackTop]);
		int classIndex = target.classIndex;

		Object[] classObject = classTable[classIndex];
		Object[] refValues = ((Object[])classObject[3]);
		this.heap.addElement(refValues[fieldIndex]);
		operandStack[stackTop++] = heap.size() - 1;
	}

	/**
	 * The class comes from the operand rather than from an object on the stack, so nothing is
	 * popped.
	 */
	private void pushClassInt(int classIndex, int fieldIndex) {
		Object[] classObject = classTable[classIndex];
		int[] intValues = ((int[])classObject[2]);
		operandStack[stackTop++] = intValues[fieldIndex];
	}

	private void pushClassObject(int classIndex, int fieldIndex) {
		Object[] classObject = classTable[classIndex];
		Object[] refValues = ((Object[])classObject[3]);
		this.heap.addElement(refValues[fieldIndex]);
		operandStack[stackTop++] = heap.size() - 1;
	}

	/**
	 * Peeks at the value without popping it; the stored item is the object, not its heap index.
	 */
	private void storeClassObjectAt(int classIndex, int fieldIndex) {
		Object[] refValues = ((Object[])classTable[classIndex][3]);
		refValues[fieldIndex] = heap.elementAt(operandStack[stackTop - 1]);
	}

	private void storeClassIntAt(int classIndex, int fieldIndex) {
		int[] intValues = ((int[])classTable[classIndex][2]);
		intValues[fieldIndex] = operandStack[stackTop - 1];
	}

	/**
	 * objectIndex is a local whose heap slot holds the outer object, looked up through
	 * resolveObject.
	 */
	private void loadNestedField(byte opcode, int objectIndex, int containerIndex, int fieldIndex) {
		Object[] array = resolveObject(objectIndex).objects;
		// containerIndex picks an ObjectBuffer out of the resolved object's object fields, and
		// fieldIndex picks the field within it. Opcode 102 loads an object field and any other
		// opcode loads an int field.
		ObjectBuffer container = (ObjectBuffer) array[containerIndex];

		if (opcode == 102) {
			heap.addElement(container.objects[fieldIndex]);
			operandStack[stackTop++] = heap.size() - 1;
		} else {
			operandStack[stackTop++] = container.intFields[fieldIndex];
		}
	}

	/**
	 * Pops the top value into left and the next into right, turns left into a flag, and jumps when
	 * the flag is 0, so each case branches when its test fails. For 94, with 3 pushed and then 7,
	 * left is 7 and right is 3; 7 < 3 is false, the flag is 0, and pc += offset. 96 jumps when top
	 * > second and 97 when top < second. 99 and 100 let compareRefsEqual push a flag that is
	 * popped at once. Any other type leaves the flag at 0 and always jumps.
	 */
	private void branchCompare(byte compareType, int offset) {
		int left;
		int right;

		switch (compareType) {
		case 93:
			left = operandStack[--stackTop];
			right = operandStack[--stackTop];
			left = left == right ? 1 : 0;
			break;

		case 94:
			left = operandStack[--stackTop];
			right = operandStack[--stackTop];
			left = left < right ? 1 : 0;
			break;

		case 95:
			left = operandStack[--stackTop];
			right = operandStack[--stackTop];
			left = left > right ? 1 : 0;
			break;

		case 96:
			left = operandStack[--stackTop];
			right = operandStack[--stackTop];
			left = left > right ? 0 : 1;
			break;

		case 97:
			left = operandStack[--stackTop];
			right = operandStack[--stackTop];
			left = left < right ? 0 : 1;
			break;

		case 98:
			left = operandStack[--stackTop];
			right = operandStack[--stackTop];
			left = left == right ? 0 : 1;
			break;

		case 99:
			compareRefsEqual(1);
			left = operandStack[--stackTop];
			break;

		case 100:
			compareRefsEqual(0);
			left = operandStack[--stackTop];
			break;

		default:
			left = 0;
		}

		if (left == 0) {
			pc += offset;
		}
	}

	private int readUnsignedShort() {
		// Big-endian: the bytes 0x01 0x2C give 300. pc advances by 2.
		return (0xFF & code[pc++]) << 8 | (0xFF & code[pc++]);
	}

	private int readSignedShort() {
		// The short cast sign-extends, so the bytes 0xFF 0xF6 give -10 rather than 65526.
		return (short) readUnsignedShort();
	}

	/**
	 * If the top reference belongs to the returning frame, meaning its index is at or above
	 * heapBase, the object is copied into slot heapBase. heapBase is then bumped, so the
	 * truncation in returnFromCall keeps exactly that slot, which then lies in the caller's range.
	 * Example: heapBase 10 and top index 14 give heap[10] = heap[14], the top becomes 10, and the
	 * heap is cut to 11. Indices below heapBase already belong to a caller and are left as they
	 * are.
	 */
	private void materializeTopRef() {
		if (this.operandStack[this.stackTop - 1] >= this.heapBase) {
			this.heap.setElementAt(this.heap.elementAt(this.operandStack[this.stackTop - 1]), this.heapBase++);
			this.operandStack[this.stackTop - 1] = this.heapBase - 1;
		}

		returnFromCall();
	}

	/**
	 * Builds the ObjectBuffer from entries 0 and 1 of the class row, appends it to the heap and
	 * pushes its index.
	 */
	private void newInstance(int classIndex) {
		Object[] classObject = classTable[classIndex];
		ObjectBuffer instance = new ObjectBuffer(classIndex, ((Integer) classObject[0]).intValue(), ((Integer) classObject[1]).intValue());

		heap.addElement(instance);
		operandStack[stackTop++] = heap.size() - 1;
	}

	/**
	 * Int locals are addressed relative to frameBase, while globals are indexed absolutely.
	 */
	private void incrementLocalInt(int fieldIndex) {
		this.locals[this.frameBase + fieldIndex] += 1;
	}

	private void incrementStaticInt(int fieldIndex) {
		this.globals[fieldIndex]++;
	}

	private void decrementLocalInt(int fieldIndex) {
		this.locals[this.frameBase + fieldIndex]--;
	}

	private void decrementStaticInt(int fieldIndex) {
		this.globals[fieldIndex]--;
	}

	/**
	 * objectIndex is a local number whose value is a heap index, and resolveObject does both
	 * lookups.
	 */
	private void incrementIntFieldOf(int objectIndex, int fieldIndex) {
		ObjectBuffer target = resolveObject(objectIndex);
		target.intFields[fieldIndex]++;
	}

	/**
	 * globalObjects entries are used directly, not through the heap.
	 */
	private void incrementGlobalIntField(int objectIndex, int fieldIndex) {
		((ObjectBuffer) (this.globalObjects[objectIndex])).intFields[fieldIndex]++;
	}

	private void decrementIntFieldOf(int objectIndex, int fieldIndex) {
		ObjectBuffer container = resolveObject(objectIndex);
		container.intFields[fieldIndex]--;
	}

	private void decrementGlobalIntField(int objectIndex, int fieldIndex) {
		((ObjectBuffer) (this.globalObjects[objectIndex])).intFields[fieldIndex]--;
	}

	/**
	 * Uses the running frame's operand baseline and its count of heap slots taken by object
	 * locals. Example: heapBase 20 with 3 object locals declared cuts the heap to 23 and drops
	 * every temporary pushed since. pc, locals and the frame record stay as they are.
	 */
	private void unwindStack() {
		this.stackTop = this.frameStack[this.frameDepth - 2];
		this.heap.setSize(this.heapBase + this.frameStack[this.frameDepth - 1]);
	}

	private void popStack() {
		// A heap slot named by the dropped value stays until the next unwind or return.
		this.stackTop--;
	}

	/**
	 * Lowers the saved baseline by one so it matches the shorter stack; otherwise unwindStack
	 * would set stackTop one slot too high.
	 */
	private void storeLocalFromStack() {
		this.locals[this.localTop++] = this.operandStack[--this.stackTop];
		this.frameStack[this.frameDepth - 2] -= 1;
	}

	/**
	 * Object form of storeLocalFromStack. It pops a reference, appends the same object as a new
	 * heap slot and stores that slot's index in the next local. heap.size() is read before the
	 * append, so it equals the index the append uses. Bumping the slot count keeps the slot
	 * through unwindStack, and lowering the baseline accounts for the popped value.
	 */
	private void duplicateRef() {
		this.locals[this.localTop++] = this.heap.size();
		this.heap.addElement(this.heap.elementAt(this.operandStack[--this.stackTop]));
		this.frameStack[this.frameDepth - 1] += 1;
		this.frameStack[this.frameDepth - 2] -= 1;
	}

	/**
	 * Leaves the new local's old contents in place.
	 */
	private void skipLocalSlot() {
		this.localTop++;
	}

	/**
	 * The object local gets a fresh null heap slot, counted in the frame record so unwindStack
	 * keeps it; storeLocalObject later writes into that slot.
	 */
	private void declareObjectLocal() {
		this.locals[this.localTop++] = this.heap.size();
		this.heap.addElement(null);
		this.frameStack[this.frameDepth - 1] += 1;
	}

	private void loadStaticInt(int fieldIndex) {
		this.operandStack[this.stackTop++] = this.globals[fieldIndex];
	}

	/**
	 * globalObjects holds objects, so the object is appended to the heap to get an index to push.
	 */
	private void pushGlobalObject(int fieldIndex) {
		this.heap.addElement(this.globalObjects[fieldIndex]);
		this.operandStack[this.stackTop++] = this.heap.size() - 1;
	}

	private void loadLocalInt(int fieldIndex) {
		this.operandStack[this.stackTop++] = this.locals[this.frameBase + fieldIndex];
	}

	/**
	 * Global indices 1, 3 and 4 are refused, and 2 reads from javaBridge.operandTable. Any other
	 * index must hold an ObjectBuffer whose int field is pushed.
	 */
	private void loadGlobalField(int objectIndex, int fieldIndex) {
		switch (objectIndex) {
		case 4:
		case 3:
		case 1:
			throw new IllegalStateException("Udefined global reference");

		case 2:
			this.operandStack[this.stackTop++] = this.javaBridge.operandTable[fieldIndex];
			break;

		default:
			ObjectBuffer object = (ObjectBuffer) this.globalObjects[objectIndex];
			this.operandStack[this.stackTop++] = object.intFields[fieldIndex];
		}
	}

	/**
	 * Pops an object reference and pushes a new heap slot holding that object's reference field.
	 */
	private void loadObjectField(int fieldIndex) {
		ObjectBuffer container = (ObjectBuffer) this.heap.elementAt(operandStack[--stackTop]);
		this.heap.addElement(container.objects[fieldIndex]);
		this.operandStack[this.stackTop++] = this.heap.size() - 1;
	}

	private void loadIntField(int fieldIndex) {
		ObjectBuffer container = (ObjectBuffer) this.heap.elementAt(operandStack[--stackTop]);
		int value = container.intFields[fieldIndex];
		this.operandStack[this.stackTop++] = value;
	}

	/**
	 * Global index 3 serves greetings, and 1, 2 and 4 are refused. Any other index must hold an
	 * ObjectBuffer whose reference field is copied into a new heap slot.
	 */
	private void loadGlobalObjectField(int objectIndex, int fieldIndex) {
		switch (objectIndex) {
		case 4:
		case 2:
		case 1:
			throw new IllegalStateException("Udefined global reference");

		case 3:
			this.heap.addElement(this.greetings[fieldIndex]);
			this.operandStack[this.stackTop++] = this.heap.size() - 1;
			break;

		default:
			ObjectBuffer container = (ObjectBuffer) this.globalObjects[objectIndex];
			Object refValue = container.objects[fieldIndex];
			this.heap.addElement(refValue);
			this.operandStack[this.stackTop++] = this.heap.size() - 1;
		}
	}

	private void loadIntFieldOf(int objectIndex, int fieldIndex) {
		ObjectBuffer container = resolveObject(objectIndex);
		this.operandStack[this.stackTop++] = container.intFields[fieldIndex];
	}

	private void loadObjectFieldOf(int objectIndex, int fieldIndex) {
		ObjectBuffer container = resolveObject(objectIndex);
		Object fieldValue = container.objects[fieldIndex];
		this.heap.addElement(fieldValue);
		this.operandStack[this.stackTop++] = this.heap.size() - 1;
	}

	/**
	 * The value reference sits below the target reference. Only the target is popped, and the
	 * value stays on the stack.
	 */
	private void storeObjectField(int fieldIndex) {
		ObjectBuffer target = (ObjectBuffer) this.heap.elementAt(operandStack[--stackTop]);
		target.objects[fieldIndex] = this.heap.elementAt(this.operandStack[this.stackTop - 1]);
	}

	private void storeIntField(int fieldIndex) {
		ObjectBuffer container = (ObjectBuffer) this.heap.elementAt(operandStack[--stackTop]);
		container.intFields[fieldIndex] = this.operandStack[this.stackTop - 1];
	}

	/**
	 * Peeks at the value; the global object is addressed directly, not through the heap.
	 */
	private void storeGlobalObjectField(int objectIndex, int fieldIndex) {
		ObjectBuffer container = (ObjectBuffer) this.globalObjects[objectIndex];
		container.objects[fieldIndex] = this.heap.elementAt(this.operandStack[this.stackTop - 1]);
	}

	private void storeGlobalIntField(int objectIndex, int fieldIndex) {
		ObjectBuffer container = (ObjectBuffer) this.globalObjects[objectIndex];
		container.intFields[fieldIndex] = this.operandStack[this.stackTop - 1];
	}

	/**
	 * objectIndex names a local, resolved through resolveObject; the stored value stays on the
	 * stack.
	 */
	private void storeObjectRefField(int objectIndex, int fieldIndex) {
		ObjectBuffer target = resolveObject(objectIndex);
		target.objects[fieldIndex] = this.heap.elementAt(this.operandStack[this.stackTop - 1]);
	}

	private void storeIntRef(int objectIndex, int fieldIndex) {
		ObjectBuffer target = resolveObject(objectIndex);
		target.intFields[fieldIndex] = this.operandStack[this.stackTop - 1];
	}

	/**
	 * Two lookups: the local at frameBase + localIndex gives a heap index, and that heap slot
	 * gives the object.
	 */
	private ObjectBuffer resolveObject(int localIndex) {
		return (ObjectBuffer) this.heap.elementAt(this.locals[this.frameBase + localIndex]);
	}

	/**
	 * Arguments must already be on the operand stack and are counted in the saved top.
	 * storeLocalFromStack and duplicateRef move them into locals and lower that saved top.
	 * frameBase and heapBase are set to the current tops, so the callee's locals and heap slots
	 * start right after the caller's.
	 */
	private void callFunction(short functionIndex) {
		if (AppConfig.sending) {
			this.debugSink.emitDebug(new TextValue("Calling Function No:" + functionIndex +":" + frameDepth));
		}

		// Six-slot frame record: return pc, local top, frame base, heap base,
		// operand stack top and the count of heap slots taken by locals.
		this.frameStack[this.frameDepth++] = this.pc;
		this.frameStack[this.frameDepth++] = this.localTop;
		this.frameStack[this.frameDepth++] = this.frameBase;
		this.frameStack[this.frameDepth++] = this.heapBase;
		this.frameStack[this.frameDepth++] = this.stackTop;
		this.frameStack[this.frameDepth++] = 0;
		this.frameBase = this.localTop;
		this.heapBase = this.heap.size();
		this.pc = this.functionAddresses[functionIndex];


		// Arrays are resized only here, after the record is pushed, so each call starts with at
		// least 50 free slots above the current tops. For example, a 50-int frameStack at
		// frameDepth 6 has 44 free slots, so it grows to 100.
		this.operandStack = growIntArray(this.operandStack, this.stackTop);
		this.frameStack = growIntArray(this.frameStack, this.frameDepth);
		this.locals = growIntArray(this.locals, this.localTop);
	}
	/**
	 * Grows by 50 when fewer than 50 slots are free above length, and shrinks to length + 100 when
	 * more than 150 are spare. Only the first length entries are copied. Example: a 400-slot array
	 * with top 100 has 300 spare, so it shrinks to 200.
	 */
	private static int[] growIntArray(int[] source, int length) {
		if (source.length - length < 50) {
			int[] resized = new int[source.length + 50];
			System.arraycopy(source, 0, resized, 0, length);
			source = resized;
		} else if (source.length > length + 150) {
			int[] resized = new int[length + 100];
			System.arraycopy(source, 0, resized, 0, length);
			source = resized;
		}

		return source;
	}

	/**
	 * Drops the callee's heap slots, then walks the record back: the slot count and operand
	 * baseline are skipped, and heapBase, frameBase, localTop and pc are restored in reverse push
	 * order. stackTop is not restored, so whatever the callee left on the operand stack reaches
	 * the caller. An object result must go through materializeTopRef first, or its slot is cut
	 * off.
	 */
	private void returnFromCall() {
		if (AppConfig.sending) {
			this.debugSink.emitDebug(new TextValue("Exitting Function: " + this.frameDepth));
		}

		this.heap.setSize(this.heapBase);
		this.frameDepth--;
		this.frameDepth--;
		this.heapBase = this.frameStack[--this.frameDepth];
		this.frameBase = this.frameStack[--this.frameDepth];
		this.localTop = this.frameStack[--this.frameDepth];
		this.pc = this.frameStack[--this.frameDepth];
	}

	/**
	 * Stores the object rather than its heap index, so it survives heap truncation. The value
	 * stays on the stack.
	 */
	private void storeGlobalObject(int fieldIndex) {
		this.globalObjects[fieldIndex] = this.heap.elementAt(this.operandStack[this.stackTop - 1]);
	}

	private void storeStaticInt(int fieldIndex) {
		this.globals[fieldIndex] = this.operandStack[this.stackTop - 1];
	}

	/**
	 * Overwrites the heap slot the local owns instead of changing the local, so resolveObject on
	 * that local then sees the new object.
	 */
	private void storeLocalObject(int fieldIndex) {
		this.heap.setElementAt(this.heap.elementAt(this.operandStack[this.stackTop - 1]), this.locals[this.frameBase + fieldIndex]);
	}

	private void storeLocalInt(int fieldIndex) {
		this.locals[this.frameBase + fieldIndex] = this.operandStack[this.stackTop - 1];
	}

	private void branchIfZero(int offset) {
		if (this.operandStack[--this.stackTop] == 0) {
			this.pc += offset;
		}

	}

	/**
	 * The top is read, not popped, so it stays for whatever code follows.
	 */
	private void branchIfEqual(int offset, int compareValue) {
		if (this.operandStack[this.stackTop - 1] == compareValue) {
			this.pc += offset;
		}
	}

	/**
	 * Pops the top first: with 5 pushed and then 2, this tests 2 < 5 and pushes 1.
	 */
	private void compareLess() {
		if (this.operandStack[--this.stackTop] < this.operandStack[--this.stackTop]) {
			this.operandStack[this.stackTop++] = 1;
		} else {
			this.operandStack[this.stackTop++] = 0;
		}
	}

	private void compareGreater() {
		if (this.operandStack[--this.stackTop] > this.operandStack[--this.stackTop]) {
			this.operandStack[this.stackTop++] = 1;
		} else {
			this.operandStack[this.stackTop++] = 0;
		}
	}

	private void compareEqual() {
		if (this.operandStack[--this.stackTop] == this.operandStack[--this.stackTop]) {
			this.operandStack[this.stackTop++] = 1;
		} else {
			this.operandStack[this.stackTop++] = 0;
		}

	}

	/**
	 * Pushes 1 when top >= second, the negation of compareLess.
	 */
	private void compareNotLess() {
		if (this.operandStack[--this.stackTop] < this.operandStack[--this.stackTop]) {
			this.operandStack[this.stackTop++] = 0;
		} else {
			this.operandStack[this.stackTop++] = 1;
		}

	}

	/**
	 * Pushes 1 when top <= second.
	 */
	private void compareNotGreater() {
		if (this.operandStack[--this.stackTop] > this.operandStack[--this.stackTop]) {
			this.operandStack[this.stackTop++] = 0;
		} else {
			this.operandStack[this.stackTop++] = 1;
		}

	}

	private void compareNotEqual() {
		if (this.operandStack[--this.stackTop] != this.operandStack[--this.stackTop]) {
			this.operandStack[this.stackTop++] = 1;
		} else {
			this.operandStack[this.stackTop++] = 0;
		}
	}

	private void addInts() {
		int sum = this.operandStack[--this.stackTop] + this.operandStack[--this.stackTop];
		this.operandStack[this.stackTop++] = sum;
	}

	/**
	 * Computes top minus second: pushing 10 and then 3 gives 3 - 10 = -7.
	 */
	private void subtractInts() {
		int difference = this.operandStack[--this.stackTop] - this.operandStack[--this.stackTop];
		this.operandStack[this.stackTop++] = difference;
	}

	private void multiplyInts() {
		int product = this.operandStack[--this.stackTop] * this.operandStack[--this.stackTop];
		this.operandStack[this.stackTop++] = product;
	}

	/**
	 * Computes top divided by second: pushing 10 and then 3 gives 0. A zero second value throws
	 * ArithmeticException, which runFunction catches.
	 */
	private void divideInts() {
		int quotient = this.operandStack[--this.stackTop] / this.operandStack[--this.stackTop];
		this.operandStack[this.stackTop++] = quotient;
	}

	/**
	 * Computes top % second, with operands in the same order as divideInts.
	 */
	private void remainderInts() {
		int remainder = this.operandStack[--this.stackTop] % this.operandStack[--this.stackTop];
		this.operandStack[this.stackTop++] = remainder;
	}

	/**
	 * Multiplying acts as AND only when both operands are 0 or 1.
	 */
	private void andFlags() {
		int product = this.operandStack[--this.stackTop] * this.operandStack[--this.stackTop];
		this.operandStack[this.stackTop++] = product;
	}

	/**
	 * 1 + 1 is folded to 1, so this is OR for operands 0 and 1; other values pass through as their
	 * sum.
	 */
	private void orFlags() {
		int sum = this.operandStack[--this.stackTop] + this.operandStack[--this.stackTop];
		if (sum == 2) {
			sum = 1;
		}

		this.operandStack[this.stackTop++] = sum;
	}

	/**
	 * Compares the heap objects by identity, not the indices, since two slots can hold the same
	 * object.
	 */
	private void compareRefsEqual(int diffValue) {
		if (this.heap.elementAt(this.operandStack[--this.stackTop]) == this.heap.elementAt(this.operandStack[--this.stackTop])) {
			this.operandStack[this.stackTop++] = diffValue;
		} else {
			this.operandStack[this.stackTop++] = 1 - diffValue;
		}

	}

	/**
	 * Only the low 12 bits form the index shown in the debug text, so 0x1005 shows 5. The full
	 * encoded value goes to javaBridge.execute, which works on the shared operand stack and
	 * returns the new top.
	 */
	private void callNative(short encodedCall) throws Throwable {
		int functionIndex = encodedCall & 0xFFF;

		if (AppConfig.loaded) {
			this.debugSink.emitDebug(new TextValue("JavaCall:" + functionIndex));
		}

		stackTop = this.javaBridge.execute(encodedCall, this.operandStack, this.stackTop);
	}

	/**
	 * Integer arguments are pushed as ints and anything else as a new heap slot, in Vector order.
	 * The call then runs until frameDepth falls back to its entry value or pc runs past the code.
	 * heapRestore is taken before any argument is pushed, so every path trims the heap back to it.
	 */
	private Object runFunction(int functionIndex , Vector args, boolean hasResult, boolean wantsInt) throws Throwable {
		int initialFrame;
		Object result = null;

		initialFrame = this.frameDepth;
		if (functionIndex == 0 || functionAddresses[functionIndex] == -1) {
			MobiletBase.handled = false;
			// Sentinel value meaning no result was produced.
			return new Integer(-23891);
		}



		int heapRestore = this.heap.size();

		if (args != null) {
			for (int i = 0; i < args.size(); i++) {
				Object argument;
				if ((argument = args.elementAt(i)) instanceof Integer) {
					this.operandStack[this.stackTop++] = ((Integer) argument).intValue();
				} else {
					this.heap.addElement(args.elementAt(i));
					this.operandStack[this.stackTop++] = this.heap.size() - 1;
				}
			}
		}

		callFunction((short) functionIndex);

		while (this.pc < this.code.length && this.frameDepth > initialFrame) {
			int tempPc = this.pc;

			try {
				executeInstruction();
			} catch (Throwable t) {
				// Global object slot 4 receives the thrown value. loadGlobalField and
				// loadGlobalObjectField refuse slot 4, so bytecode cannot read it through those
				// opcodes.
				this.globalObjects[4] = t;
				this.hasError = true;
				StringBuffer traceBuffer = new StringBuffer("pc=" + tempPc + ":" + t.getClass().getName() + "\n");
				// This walks the six-int frame records from the top down and prints each saved
				// return pc. The registers then go back to what this call's own record saved, so
				// the interpreter can run the next call.
				for (this.frameDepth -= 6; this.frameDepth >= 0; this.frameDepth -= 6) {
					traceBuffer.append("pc=" + this.frameStack[this.frameDepth] + "\n");
				}
				this.frameDepth = initialFrame + 6;
				returnFromCall();
				// Puts the operand stack back where it stood before the arguments, using the saved
				// top in this call's own record at initialFrame + 4.
				this.stackTop = this.frameStack[initialFrame + 4] - (args == null ? 0 : args.size());

				System.err.println();
				System.err.println(traceBuffer.toString());
				t.printStackTrace();

				// hasError was just set, so the heap is trimmed and the throwable goes to the
				// caller.
				if (this.hasError) {
					this.heap.setSize(heapRestore);
					throw t;
				}
			}
		}

		// Without a result, the callee's leftovers are dropped and the sentinel is returned.
		if (!hasResult) {
			this.heap.setSize(heapRestore);
			return new Integer(-23891);
		}

		// The result is read before the heap is trimmed, because an object result is found through
		// its heap index.
		if (wantsInt) {
			result = new Integer(this.operandStack[--this.stackTop]);
		} else {
			result = this.heap.elementAt(this.operandStack[--this.stackTop]);
		}

		this.heap.setSize(heapRestore);
		return result;
	}
}
