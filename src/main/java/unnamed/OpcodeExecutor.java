/*
 * Runs native calls for a stack-based interpreter: each 16-bit opcode names one call in its low 12
 * bits. The operand stack is an int array plus an index, and object arguments and results travel
 * on it as positions in the shared objects vector. execute routes the low 12 bits by range to one
 * of six handlers. The handler for codes 200 to 300 pops a fixed number of slots per code, while
 * the other five read the top 4 bits: decodeOperands uses them to decide how many slots to pop,
 * and pushOperand to decide whether to push nothing, an int or a new object index. Every handler
 * returns the updated stack index, which execute hands back to its caller, and objects produced by
 * calls are only appended to the vector here, so an index pushed once keeps naming the same
 * object.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

/**
 * Holds no per-call state besides the two fields below, so one instance can run opcode after
 * opcode on the same stack; the caller owns both the operands array and the index and must pass
 * in, on each call, the index the previous call returned.
 */
public final class OpcodeExecutor
{
    /**
     * Object table: an operand slot that carries an object holds its position here. Handlers read
     * it through elementAt and add only to its end, so positions stay stable. elementAt throws
     * ArrayIndexOutOfBoundsException for a slot value outside 0 to size() - 1, and an entry of the
     * wrong type fails its cast with ClassCastException.
     */
    private Vector objects;

    /**
     * Receives the report for opcodes beyond the last handled code. The constructor does not set
     * it, so it must be assigned before execute meets such a code, or the report call throws
     * NullPointerException. Calls that need a MobiletBase receiver take it from the stack, not
     * from this field.
     */
    public MobiletBase machine;

    // Constant table used by the interpreter
    public int[] operandTable = {
        0, 1, 2, 3, 4, 6, 7, 8, 9, 1, 2, 4, 8, 32, 16, 1024, 2048, 1, 2, 1, 2, 3, 4, 5, 6, -10000, 101,
        102, 201, 202, 203, 204, 205, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 601, 602, 603,
        501, 502, 0, 1, 2, 3, 15278, -23891, 128, 256, 64, 5, 2, 1, 1, 2, 3, 4, 1, 2, 32, 64, 0, 1, 0, 16, 0, 8, 1,
        2, 0, 4, 64, 32, 1, 1, 4, 8, 0, 16, 2, 2, 10, 20, -1, -2, -3, -4, -5, -6, -7, -8, 0, 1, 2, 1, 2, 0, 1, 2, 3,
        4, -9, -1, 0, 1
    };

    /**
     * Keeps a reference to the given vector rather than a copy, so objects appended by calls are
     * visible to every other holder of the same vector.
     */
    public OpcodeExecutor(Vector objects)
    {
        this.objects = objects;
    }

    /**
     * Pops up to four arguments chosen by the opcode's top 4 bits and returns the lowered index.
     * The mask with 0xFFFF stops a negative short from sign-extending, so the shift yields 0 to
     * 15. Dividing by 3 maps 0-2 to zero pops, 3-5 to one, 6-8 to two, 9-11 to three and 12-14 to
     * four, while 15 gives 5, which has no case and pops nothing. decoded[0] receives the top
     * slot, decoded[1] the slot below it, and so on; entries not reached keep what the caller's
     * array held.
     */
    private static int decodeOperands(short opcode, int[] decoded, int[] operands, int index)
    {
        // The high nibble divided by 3 gives the number of arguments to pop
        switch (((opcode & 0xFFFF ) >> 12) / 3)
        {
        case 0:
            // Nothing
            break;
        // Example: opcode 0x4130 has top bits 4 and 4 / 3 = 1, so with index 6 only operands[5] is
        // copied into decoded[0] and 5 is returned.
        case 1:
            decoded[0] = operands[--index];
            break;
        case 2:
            decoded[0] = operands[--index];
            decoded[1] = operands[--index];
            break;
        case 3:
            decoded[0] = operands[--index];
            decoded[1] = operands[--index];
            decoded[2] = operands[--index];
            break;
        // Four pops is the most a decoded call can take, which is why every params array is sized
        // 4; calls with longer argument lists are handled in executeStructOps instead. No bounds
        // check is made, so the stack must hold at least as many slots as are popped, or a
        // negative index throws ArrayIndexOutOfBoundsException.
        case 4:
            decoded[0] = operands[--index];
            decoded[1] = operands[--index];
            decoded[2] = operands[--index];
            decoded[3] = operands[--index];
            break;
        }
        // The returned index is the slot pushOperand writes into if the opcode asks for a result.
        return index;
    }

    /**
     * Writes the handler's result according to the same top 4 bits taken modulo 3, and returns the
     * raised index. The remainder is independent of the pop count: for instance 8 gives two pops
     * and an object push, 7 gives two pops and an int push, and 6 gives two pops and no push.
     */
    private int pushOperand(Object object, int value, short opcode, int[] operands, int index)
    {
        // The high nibble modulo 3 selects the result: none, an int, or a new object reference
        switch (((opcode & 0xFFFF ) >> 12) % 3)
        {
        // Remainder 0 writes nothing, so the index stays where the pops left it.
        case 0:
            // Nothing
            break;
        case 1:
            // The int goes into the slot at the current index. Example: after popping down to
            // index 5, value 42 lands in operands[5] and 6 is returned.
            operands[index++] = value;
            break;
        case 2:
            // The object is appended even when the handler produced none, so a null entry also
            // gets its own index. The pushed number is its position: with 12 entries already in
            // the table, the new one is at 12.
            this.objects.addElement(object);
            operands[index++] = this.objects.size() - 1;
            break;
        }
        return index;
    }

    /**
     * Handles codes 200 to 300, whose argument lists are longer than the four slots decodeOperands
     * can fetch, by popping directly inside each call expression. The top 4 bits are ignored here;
     * each case fixes its own pop count and whether it pushes. Java evaluates arguments left to
     * right, so the first parameter takes the top slot and each later one the slot below it.
     * Reordering the arguments would change which stack value reaches which parameter.
     */
    private int executeStructOps(short opcode, int[] operands, int index)
    {
        int i;
        switch ((opcode & 0xFFF))
        {
        // Pops eight slots, top first: a text, three ints, a Style, a SerialObject, another text
        // and a WidgetList. The new DropdownList's index is then pushed, so the net stack change
        // is minus seven.
        case 204:
            this.objects.addElement(new DropdownList(
                (TextValue)this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                ((operands[--index])),
                ((operands[--index])),
                ((Style) this.objects.elementAt(operands[--index])),
                ((SerialObject) this.objects.elementAt(operands[--index])),
                ((TextValue) this.objects.elementAt(operands[--index])),
                (WidgetList)this.objects.elementAt(operands[--index])
            ));
            // The constructor finishes before addElement runs, so size() - 1 is the new object's
            // position only after the append. The slot written is the lowest one the pops freed.
            operands[index++] = this.objects.size() - 1;
            break;
        // Pops ten slots, the same first seven as code 204 followed by three ints, and pushes the
        // new TextInput's index.
        case 205:
            this.objects.addElement(new TextInput(
                (TextValue)this.objects.elementAt(operands[--index]),
                        ((operands[--index])),
                        ((operands[--index])),
                        ((operands[--index])),
                        ((Style) this.objects.elementAt(operands[--index])),
                        ((SerialObject) this.objects.elementAt(operands[--index])),
                        ((TextValue) this.objects.elementAt(operands[--index])),
                        ((operands[--index])),
                        ((operands[--index])),
                        ((operands[--index]))
            ));
            operands[index++] = this.objects.size() - 1;
            break;
        // Pops seven slots in the shared leading pattern (text, three ints, Style, SerialObject,
        // text) and pushes the index of the new ThumbnailItem.
        case 206:
            this.objects.addElement(new ThumbnailItem(
                (TextValue)this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                ((operands[--index])),
                ((operands[--index])),
                ((Style) this.objects.elementAt(operands[--index])),
                ((SerialObject) this.objects.elementAt(operands[--index])),
                ((TextValue) this.objects.elementAt(operands[--index]))
            ));
            operands[index++] = this.objects.size() - 1;
            break;
        // Consumes nine slots although the constructor takes eight arguments. After the seven
        // pops, index -= 2 lowers the index by two and reads the lower slot, so the slot just
        // below the seventh argument is dropped unread. Example: from index 20, the seven pops
        // leave 13, index becomes 11 and operands[11] is the eighth argument; the result is then
        // written into operands[11] and 12 is returned.
        case 207:
            this.objects.addElement(new TextLayout(
                (TextValue)this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                ((operands[--index])),
                ((operands[--index])),
                ((Style) this.objects.elementAt(operands[--index])),
                ((SerialObject) this.objects.elementAt(operands[--index])),
                ((TextValue) this.objects.elementAt(operands[--index])),
                ((operands[index -= 2])) // one slot is skipped
            ));
            operands[index++] = this.objects.size() - 1;
            break;
        // Pops six slots with no leading text argument (three ints, a Style, a SerialObject and a
        // text) and pushes the new ComponentGroup's index.
        case 208:
            this.objects.addElement(new ComponentGroup(
                ((operands[--index])),
                ((operands[--index])),
                ((operands[--index])),
                ((Style) this.objects.elementAt(operands[--index])),
                ((SerialObject) this.objects.elementAt(operands[--index])),
                ((TextValue) this.objects.elementAt(operands[--index]))
            ));
            operands[index++] = this.objects.size() - 1;
            break;
        // Like code 205 but with a fourth trailing int, so eleven slots are popped and one index
        // is pushed.
        case 210:
            this.objects.addElement(new TextInput(
                (TextValue)this.objects.elementAt(operands[--index]),
                    ((operands[--index])),
                    ((operands[--index])),
                    ((operands[--index])),
                    ((Style) this.objects.elementAt(operands[--index])),
                    ((SerialObject) this.objects.elementAt(operands[--index])),
                    ((TextValue) this.objects.elementAt(operands[--index])),
                    ((operands[--index])),
                    ((operands[--index])),
                    ((operands[--index])),
                    ((operands[--index]))
            ));
            operands[index++] = this.objects.size() - 1;
            break;
        // The receiver is on top of the stack, above its five arguments. Its int return value is
        // pushed.
        case 212:
            // Six slots go and one comes back, so the index drops by five.
            i=((MobiletBase) this.objects.elementAt(operands[--index])).submitTo(
                (TextValue)this.objects.elementAt(operands[--index]),
                (TextValue)this.objects.elementAt(operands[--index]),
                (SerialObject)this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                (ComponentGroup)this.objects.elementAt(operands[--index])
            );
            operands[index++] = i;
            break;
        // Uses the same two-slot skip as code 207, but with a WidgetList first and a second
        // WidgetList read after the skipped pair. Ten slots are consumed for nine arguments, and
        // the last pop continues from the lowered index.
        case 215:
            this.objects.addElement(new TextLayout(
                (WidgetList)this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                ((operands[--index])),
                ((operands[--index])),
                ((Style) this.objects.elementAt(operands[--index])),
                ((SerialObject) this.objects.elementAt(operands[--index])),
                ((TextValue) this.objects.elementAt(operands[--index])),
                ((operands[index -= 2])), // one slot is skipped
                (WidgetList)this.objects.elementAt(operands[--index])
            ));
            operands[index++] = this.objects.size() - 1;
            break;
        // Pops nine slots, the MobiletBase receiver on top and eight arguments below it, and
        // pushes submitWith's int result.
        case 219:
            i=((MobiletBase) this.objects.elementAt(operands[--index])).submitWith(
                (TextValue)this.objects.elementAt(operands[--index]),
                (TextValue)this.objects.elementAt(operands[--index]),
                (SerialObject)this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                (ComponentGroup)this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                ((operands[--index])),
                ((operands[--index]))
            );
            operands[index++] = i;
            break;
        case 221:
            // The receiver slot is only looked up; the call is static
            this.objects.elementAt(operands[--index]);
            // The WidgetList returned by filter is appended and its index pushed, so five slots
            // are popped and one is pushed; a null return still takes an index.
            this.objects.addElement(
                MobiletBase.filter(
                    (WidgetList)this.objects.elementAt(operands[--index]),
                    (TextValue)this.objects.elementAt(operands[--index]),
                    (operands[--index]),
                    (operands[--index])
                )
            );
            operands[index++] = this.objects.size() - 1;
            break;
        case 223:
            // The receiver slot is only looked up; the call is static
            this.objects.elementAt(operands[--index]);
            // Nothing is pushed after the five pops, so the index ends five lower.
            MobiletBase.sortByField(
                (WidgetList)this.objects.elementAt(operands[--index]),
                (operands[--index]),
                (operands[--index]),
                (operands[--index])
            );
            break;
        case 224:
            // Pops five slots: an object of any type, then a MobiletBase, two texts and a
            // SerialObject. The first slot is not cast, so any table entry is accepted there. The
            // int result is pushed.
            i = ActionHandler.submitPlain(
                this.objects.elementAt(operands[--index]),
                (MobiletBase) this.objects.elementAt(operands[--index]),
                (TextValue)this.objects.elementAt(operands[--index]),
                (TextValue)this.objects.elementAt(operands[--index]),
                (SerialObject)this.objects.elementAt(operands[--index])
            );
            operands[index++] = i;
            break;
        case 225:
            // Pops seven slots, the five of code 224 plus an int and a ComponentGroup, and pushes
            // the int result.
            i = ActionHandler.submitHandled(
                this.objects.elementAt(operands[--index]),
                (MobiletBase) this.objects.elementAt(operands[--index]),
                (TextValue)this.objects.elementAt(operands[--index]),
                (TextValue)this.objects.elementAt(operands[--index]),
                (SerialObject)this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                (ComponentGroup)this.objects.elementAt(operands[--index])
            );
            operands[index++] = i;
            break;
        case 226:
            // Same method name as code 225 with three more trailing ints, so ten slots are popped;
            // Java picks the overload by the argument count.
            i = ActionHandler.submitHandled(
                this.objects.elementAt(operands[--index]),
                (MobiletBase) this.objects.elementAt(operands[--index]),
                (TextValue)this.objects.elementAt(operands[--index]),
                (TextValue)this.objects.elementAt(operands[--index]),
                (SerialObject)this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                (ComponentGroup)this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                ((operands[--index])),
                ((operands[--index]))
            );
            operands[index++] = i;
            break;
        case 227:
            // Pops six slots and pushes nothing.
            ActionHandler.startHandlerTimer(
                this.objects.elementAt(operands[--index]),
                (MobiletBase) this.objects.elementAt(operands[--index]),
                (TextValue)this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                ((operands[--index])),
                ((operands[--index]))
            );
            break;
        case 228:
            // Pops nine slots, with an int between the MobiletBase and the two texts, and pushes
            // nothing.
            ActionHandler.retryRequest(
                this.objects.elementAt(operands[--index]),
                (MobiletBase) this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                (TextValue)this.objects.elementAt(operands[--index]),
                (TextValue)this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                (ComponentGroup)this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                ((operands[--index]))
            );
            break;
        // The receiver is on top with seven arguments below it; eight slots go and nothing is
        // pushed.
        case 229:
            ((MobiletBase) this.objects.elementAt(operands[--index])).submitIndexed(
                ((operands[--index])),
                (TextValue)this.objects.elementAt(operands[--index]),
                (TextValue)this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                (ComponentGroup)this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                ((operands[--index]))
            );
            break;
        // Pops five slots, receiver first, and pushes nothing.
        case 230:
            ((MobiletBase) this.objects.elementAt(operands[--index])).startTimer(
                (TextValue)this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                ((operands[--index])),
                ((operands[--index]))
            );
            break;
        // Pops a Style and four ints for setPadding; nothing is pushed.
        case 232:
            ((Style) this.objects.elementAt(operands[--index])).setPadding(
                ((operands[--index])),
                ((operands[--index])),
                ((operands[--index])),
                ((operands[--index]))
            );
            break;
        // The MobiletScreen is on top, followed by six arguments. Nothing is pushed.
        case 233:
            ((MobiletScreen) this.objects.elementAt(operands[--index])).showDialog(
                (TextValue)this.objects.elementAt(operands[--index]),
                ((operands[--index])),
                ((Style) this.objects.elementAt(operands[--index])),
                ((operands[--index])),
                (TextValue)this.objects.elementAt(operands[--index]),
                (TextValue)this.objects.elementAt(operands[--index])
            );
            break;
        // A code from 200 to 300 without a case leaves the stack untouched. The other handlers
        // differ: they still pop and push as the top 4 bits say.
        default:
            break;
        }
        return index;
    }

    /**
     * Handles codes up to 317 outside 200 to 300, mostly MobiletBase and Widget calls. Arguments
     * come from decodeOperands into params, with params[0] usually the receiver. An int result is
     * copied into j and an object result into objectResult, and pushOperand writes whichever the
     * top 4 bits ask for. The push kind must match the case: an int case with remainder 2 appends
     * null and pushes its index, and an object case with remainder 1 pushes 0.
     */
    private int executeCallOps(short opcode, int[] operands, int index) throws Throwable
    {
        int i;
        // Starts at 0, so a case without an int result pushes 0 if the opcode asks for an int.
        int j = 0;
        // Stays null for cases without an object result; pushOperand still appends it when the
        // remainder is 2.
        SerialObject objectResult = null;
        // A fresh array on each call, so a slot the opcode's pop count does not reach reads as 0;
        // used as an object argument, that means objects.elementAt(0).
        int[] params = new int[4];
        // Pops happen before the switch, so even a code with no case here consumes the slots the
        // top 4 bits name.
        index = decodeOperands(opcode, params, operands, index);
        switch ((opcode & 0xFFF))
        {
        // Example: opcode 0x8033 has top bits 8, giving two pops and an object push. With the
        // MobiletBase index on top and a text index below it, the loaded SerialObject is appended
        // and its index replaces the two slots.
        case 51:
            objectResult = ((MobiletBase) this.objects.elementAt(params[0])).loadPayload((TextValue) this.objects.elementAt(params[1]));
            break;
        case 52:
            objectResult = ((MobiletBase) this.objects.elementAt(params[0])).loadParam((TextValue) this.objects.elementAt(params[1]));
            break;
        case 53:
            objectResult = ((MobiletBase) this.objects.elementAt(params[0])).loadRef((TextValue) this.objects.elementAt(params[1]), (TextValue) this.objects.elementAt(params[2]));
            break;
        case 54:
            ((MobiletBase) this.objects.elementAt(params[0])).removeData(
                (TextValue) this.objects.elementAt(params[1])
            );
            break;
        case 55:
            ((MobiletBase) this.objects.elementAt(params[0])).startService();
            break;
        case 56:
            ((MobiletBase) this.objects.elementAt(params[0])).startRepeatingTimer((TextValue) this.objects.elementAt(params[1]), ((params[2])));
            break;
        case 57:
            ((MobiletBase) this.objects.elementAt(params[0])).startCountedTimer((TextValue) this.objects.elementAt(params[1]), ((params[2])), ((params[3])));
            break;
        case 58:
            ((MobiletBase) this.objects.elementAt(params[0])).storePayload(
                (TextValue) this.objects.elementAt(params[1]),
                (SerialObject) this.objects.elementAt(params[2])
            );
            break;
        case 59:
            ((MobiletBase) this.objects.elementAt(params[0])).stopTimer(
                (TextValue) this.objects.elementAt(params[1])
            );
            break;
        case 60:
            ((MobiletBase) this.objects.elementAt(params[0])).setScreen(
                (MobiletScreen) this.objects.elementAt(params[1])
            );
            break;
        case 61:
            objectResult = ((MobiletBase) this.objects.elementAt(params[0])).findItem(
                (TextValue) this.objects.elementAt(params[1])
            );
            break;
        case 62:
            objectResult = ((MobiletBase) this.objects.elementAt(params[0])).getList();
            break;
        // Reads four params, so its opcode's top bits must be 12 to 14 for params[3] to come from
        // the stack; the int result is pushed only with top bits 13, where 13 % 3 = 1.
        case 63:
            i = ((MobiletBase) this.objects.elementAt(params[0])).submit(
                (TextValue) this.objects.elementAt(params[1]),
                (TextValue) this.objects.elementAt(params[2]),
                (SerialObject) this.objects.elementAt(params[3])
            );
            j = i;
            break;
        case 64:
            i = ((MobiletBase) this.objects.elementAt(params[0])).saveResource(
                (TextValue) this.objects.elementAt(params[1]),
                (SerialObject) this.objects.elementAt(params[2])
            );
            j = i;
            break;
        case 65:
            // The receiver slot is only looked up because combineLists is static; the lookup still
            // throws for an index outside the table.
            this.objects.elementAt(params[0]);
            objectResult = MobiletBase.combineLists(
                (WidgetList) this.objects.elementAt(params[1]),
                (WidgetList) this.objects.elementAt(params[2]),
                ((params[3]))
            );
            break;
        case 66:
            i = ((MobiletBase) this.objects.elementAt(params[0])).openUrl(
                (TextValue) this.objects.elementAt(params[1])
            );
            j = i;
            break;
        case 67:
            ((MobiletBase) this.objects.elementAt(params[0])).reportError(
                (TextValue) this.objects.elementAt(params[1])
            );
            break;
        case 68:
            objectResult = ((MobiletBase) this.objects.elementAt(params[0])).listAll();
            break;
        case 69:
            objectResult = ((MobiletBase) this.objects.elementAt(params[0])).listFrom(
                (TextValue) this.objects.elementAt(params[1])
            );
            break;
        case 70:
            ((MobiletBase) this.objects.elementAt(params[0])).sort(
                (WidgetList) this.objects.elementAt(params[1]),
                ((params[2])),
                ((params[3]))
            );
            break;
        case 71:
            this.objects.elementAt(params[0]);
            objectResult = MobiletBase.distinctKeys(
                (WidgetList) this.objects.elementAt(params[1]),
                ((params[2]))
            );
            break;
        case 73:
            ((MobiletBase) this.objects.elementAt(params[0])).cancelRequest(((params[1])));
            break;
        case 74:
            ((MobiletBase) this.objects.elementAt(params[0])).deleteRecord(
                (TextValue) this.objects.elementAt(params[1])
            );
            break;
        case 77:
            ((MobiletBase) this.objects.elementAt(params[0])).clearRecord(
                (TextValue) this.objects.elementAt(params[1])
            );
            break;
        case 78:
            i = ((MobiletBase) this.objects.elementAt(params[0])).saveParam(
                (TextValue) this.objects.elementAt(params[1]),
                (StoredResource) this.objects.elementAt(params[2])
            );
            j = i;
            break;
        case 79:
            ((MobiletBase) this.objects.elementAt(params[0])).savePayload(
                (TextValue) this.objects.elementAt(params[1]),
                (SerialObject) this.objects.elementAt(params[2])
            );
            break;
        case 80:
            // Codes 80, 82, 607 and 611 follow the same pattern: the receiver slot is read and
            // discarded, and a static method supplies the int result.
            this.objects.elementAt(params[0]);
            i = MobiletBase.millisSinceMidnight();
            j = i;
            break;
        case 82:
            this.objects.elementAt(params[0]);
            i = MobiletBase.randomInt(((params[1])));
            j = i;
            break;
        case 84:
            ((MobiletBase) this.objects.elementAt(params[0])).removeSub(
                (TextValue) this.objects.elementAt(params[1])
            );
            break;
        case 86:
            ((MobiletBase) this.objects.elementAt(params[0])).stopTimers();
            break;
        case 87:
            i = ((MobiletBase) this.objects.elementAt(params[0])).dialPhone(
                (TextValue) this.objects.elementAt(params[1])
            );
            j = i;
            break;
        case 88:
            ((MobiletBase) this.objects.elementAt(params[0])).loadMobilets(
                (WidgetList) this.objects.elementAt(params[1])
            );
            break;
        case 89:
            ((MobiletBase) this.objects.elementAt(params[0])).vibrate(((params[1])));
            break;
        case 90:
            ((MobiletBase) this.objects.elementAt(params[0])).lockInput(((params[1])));
            break;
        case 91:
            ((MobiletBase) this.objects.elementAt(params[0])).update();
            break;
        case 92:
            ((MobiletBase) this.objects.elementAt(params[0])).attachObject(this.objects.elementAt(params[1]));
            break;
        case 93:
            ((MobiletBase) this.objects.elementAt(params[0])).setPaintMode(((params[1])));
            break;
        case 301:
            // Each object push appends, even when the object already has an index, so repeated
            // reads of the same field leave several indices naming one object.
            objectResult = ((Widget) this.objects.elementAt(params[0])).skin;
            break;
        case 303:
            ((Widget) this.objects.elementAt(params[0])).setSkin((Style) this.objects.elementAt(params[1]));
            break;
        case 304:
            // Example: opcode 0x4130 pops the Widget index into params[0], and remainder 1 pushes
            // the width as a plain int into the freed slot.
            i = ((Widget) this.objects.elementAt(params[0])).getWidth();
            j = i;
            break;
        case 305:
            i = ((Widget) this.objects.elementAt(params[0])).setWidth(((params[1])));
            j = i;
            break;
        case 306:
            objectResult = ((Widget) this.objects.elementAt(params[0])).parent;
            break;
        case 308:
            objectResult = ((Widget) this.objects.elementAt(params[0])).getTextObject();
            break;
        case 309:
            i = ((Widget) this.objects.elementAt(params[0])).extraFlags;
            j = i;
            break;
        case 310:
            i = ((Widget) this.objects.elementAt(params[0])).getTextWidth((TextValue) this.objects.elementAt(params[1]));
            j = i;
            break;
        case 312:
            ((Widget) this.objects.elementAt(params[0])).setInactive(((params[1])));
            break;
        case 313:
            ((Widget) this.objects.elementAt(params[0])).setAnchor(((params[1])), ((params[2])));
            break;
        case 314:
            ((Widget) this.objects.elementAt(params[0])).setLimits(((params[1])), ((params[2])));
            break;
        case 315:
            (((Widget) this.objects.elementAt(params[0])).parent) = (SerialObject) this.objects.elementAt(params[1]);
            break;
        case 316:
            ((Widget) this.objects.elementAt(params[0])).styleFlags = params[1];
            break;
        case 317:
            ((Widget) this.objects.elementAt(params[0])).setText(
                (TextValue)this.objects.elementAt(params[1])
            );
            break;
        // An unmatched code still returns through pushOperand, so the nibble's pops have already
        // been taken and a 0 or a null entry is pushed.
        default:
            break;
        }
        // An exception from any call skips this return. Since index is a local copy, the caller's
        // stack index stays where it was.
        return pushOperand(objectResult, j, opcode, operands, index);
    }

    /**
     * Handles codes 318 to 412 with the same pop, switch and push scheme as executeCallOps,
     * covering Widget focus fields, containers, text measuring, menus, thumbnails, text inputs,
     * dropdowns and two MobiletScreen calls.
     */
    private int executeMethodOps(short opcode, int[] operands, int index) throws Throwable
    {
        int i;
        int j = 0;
        SerialObject objectResult = null;
        int[] params = new int[4];
        index = decodeOperands(opcode, params, operands, index);
        switch ((opcode & 0xFFF))
        {
        // Writes the field directly from the raw int in params[1]; nothing needs pushing, so
        // remainder 0 fits.
        case 318:
            ((Widget) this.objects.elementAt(params[0])).eventMask = params[1];
            break;
        case 319:
            ((Widget) this.objects.elementAt(params[0])).setFocusedFlag(((params[1])));
            break;
        case 320:
            i = ((Widget) this.objects.elementAt(params[0])).getFocusFlag();
            j = i;
            break;
        case 322:
            objectResult = new ComponentGroup(
                (TextValue)this.objects.elementAt(params[0])
            );
            break;
        case 323:
            ((ComponentGroup) this.objects.elementAt(params[0])).addChild(
                (Widget)this.objects.elementAt(params[1])
            );
            break;
        case 324:
            // Takes no stack argument, so top bits 2 (zero pops, object push) are enough to get
            // the new group's index.
            objectResult = new ComponentGroup();
            break;
        case 325:
            ((ComponentGroup) this.objects.elementAt(params[0])).resetLayout();
            break;
        case 332:
            // Static call with no receiver slot: params[0] to params[3] are all arguments, so the
            // text is on top of the stack and four pops are needed.
            i = TextLayout.fitCharsInWidth(
                (TextValue)this.objects.elementAt(params[0]),
                (Style)this.objects.elementAt(params[1]),
                params[2],
                (params[3])
            );
            j = i;
            break;
        case 333:
            i = TextLayout.fitCharsInWidthOf(
                (WidgetList)this.objects.elementAt(params[0]),
                (WidgetList)this.objects.elementAt(params[1]),
                params[2],
                (params[3])
            );
            j = i;
            break;
        case 334:
            // Takes one Style and returns an int, so top bits 4 (one pop, int push) fit it.
            i = TextLayout.measureHeight((Style)this.objects.elementAt(params[0]));
            j = i;
            break;
        case 335:
            i = TextLayout.countWrappedLines(
                (TextValue)this.objects.elementAt(params[0]),
                (Style)this.objects.elementAt(params[1]),
                (params[2])
            );
            j = i;
            break;
        case 336:
            i = TextLayout.countWrappedLinesOf(
                (WidgetList)this.objects.elementAt(params[0]),
                (WidgetList)this.objects.elementAt(params[1]),
                (params[2])
            );
            j = i;
            break;
        case 337:
            ((TextLayout) this.objects.elementAt(params[0])).setText2(
                (TextValue)this.objects.elementAt(params[1])
            );
            break;
        case 338:
            ((TextLayout) this.objects.elementAt(params[0])).setNumber(((params[1])));
            break;
        case 339:
            // getText returns an object, which is appended and indexed only when the remainder is
            // 2.
            objectResult = ((TextLayout) this.objects.elementAt(params[0])).getText();
            break;
        case 340:
            i = TextLayout.textWidth(
                (TextValue)this.objects.elementAt(params[0]),
                (Style)this.objects.elementAt(params[1])
            );
            j = i;
            break;
        case 341:
            // Codes 341 and 343 both build a PopupMenu; Java picks the constructor by argument
            // count, four or two params.
            objectResult = new PopupMenu(
                (SerialObject)this.objects.elementAt(params[0]),
                (TextValue)this.objects.elementAt(params[1]),
                (Style)this.objects.elementAt(params[2]),
                (params[3])
            );
            break;
        case 342:
            ((PopupMenu) this.objects.elementAt(params[0])).style = (Style) this.objects.elementAt(params[1]);
            break;
        case 343:
            objectResult = new PopupMenu(
                (SerialObject)this.objects.elementAt(params[0]),
                (TextValue)this.objects.elementAt(params[1])
            );
            break;
        case 344:
            ((TextLayout) this.objects.elementAt(params[0])).setWords(
                (WidgetList)this.objects.elementAt(params[1])
            );
            break;
        case 345:
            ((TextLayout) this.objects.elementAt(params[0])).setPieces(
                (WidgetList)this.objects.elementAt(params[1])
            );
            break;
        case 346:
            ((TextLayout) this.objects.elementAt(params[0])).padding = params[1];
            break;
        case 352:
            objectResult = new ThumbnailItem(
                (TextValue)this.objects.elementAt(params[0])
            );
            break;
        case 353:
            // Only looks up the operand
            this.objects.elementAt(params[0]);
            break;
        case 354:
            // Only looks up the operand
            this.objects.elementAt(params[0]);
            break;
        case 355:
            ((ThumbnailItem) this.objects.elementAt(params[0])).copyFrom(
                (ThumbnailItem)this.objects.elementAt(params[1])
            );
            break;
        case 356:
            ((ThumbnailItem) this.objects.elementAt(params[0])).setPath(
                (TextValue)this.objects.elementAt(params[1])
            );
            break;
        case 357:
            objectResult = ((ThumbnailItem) this.objects.elementAt(params[0])).getPath();
            break;
        case 358:
            ((ThumbnailItem) this.objects.elementAt(params[0])).setFitToBounds(((params[1])));
            break;
        case 359:
            ((ThumbnailItem) this.objects.elementAt(params[0])).setOffsetMode(((params[1])));
            break;
        case 361:
            // Builds a new ThumbnailItem from an existing one; code 355 instead copies into an
            // item already in the table.
            objectResult = new ThumbnailItem(
                (ThumbnailItem)this.objects.elementAt(params[0])
            );
            break;
        case 362:
            ((TextInput) this.objects.elementAt(params[0])).setPasswordMode(((params[1])));
            break;
        case 363:
            ((TextInput) this.objects.elementAt(params[0])).highlightColor = (params[1]);
            break;
        case 364:
            ((TextInput) this.objects.elementAt(params[0])).setCursorBlinkDisabled(((params[1])));
            break;
        case 365:
            objectResult = ((TextInput) this.objects.elementAt(params[0])).reset();
            break;
        case 366:
            ((TextInput) this.objects.elementAt(params[0])).caretPosition = params[1];
            break;
        case 367:
            ((TextInput) this.objects.elementAt(params[0])).setStateAndPrompt(((params[1])), (TextValue) this.objects.elementAt(params[2]));
            break;
        case 368:
            ((TextInput) this.objects.elementAt(params[0])).setNumericPrompt(((params[1])));
            break;
        case 369:
            ((TextInput) this.objects.elementAt(params[0])).queueKeyEvent(((params[1])));
            break;
        case 370:
            ((DropdownList) this.objects.elementAt(params[0])).queueKeyEvent(((params[1])));
            break;
        case 371:
            // Built without arguments, so zero pops suffice and the object push appends it.
            objectResult = new DropdownList();
            break;
        case 373:
            ((DropdownList) this.objects.elementAt(params[0])).listStyle = (Style) this.objects.elementAt(params[1]);
            break;
        case 374:
            // Reads the field directly, so no DropdownList method runs before the int is pushed.
            i = ((DropdownList) this.objects.elementAt(params[0])).selectedIndex;
            j = i;
            break;
        case 375:
            ((DropdownList) this.objects.elementAt(params[0])).selectItem(((params[1])));
            break;
        case 376:
            ((DropdownList) this.objects.elementAt(params[0])).setText3(
                (TextValue)this.objects.elementAt(params[1])
            );
            break;
        case 377:
            ((DropdownList) this.objects.elementAt(params[0])).queueEvent(
                ((params[1])),
                        ((params[2]))
            );
            break;
        case 378:
            ((DropdownList) this.objects.elementAt(params[0])).setValue(
                (TextValue)this.objects.elementAt(params[1])
            );
            break;
        case 379:
            objectResult = ((DropdownList) this.objects.elementAt(params[0])).getValue();
            break;
        case 380:
            ((DropdownList) this.objects.elementAt(params[0])).visibleRows = params[1];
            break;
        // Codes 411 and 412 land in this handler even though they act on MobiletScreen, because
        // dispatch is by numeric range up to 412.
        case 411:
            ((MobiletScreen) this.objects.elementAt(params[0])).reset();
            break;
        case 412:
            ((MobiletScreen) this.objects.elementAt(params[0])).showPage((Widget)this.objects.elementAt(params[1]));
            break;
        default:
            break;
        }
        return pushOperand(objectResult, j, opcode, operands, index);
    }

    /**
     * Handles codes 413 to 470, mostly MobiletScreen, Message and Style accessors.
     */
    private int executeFieldOps(short opcode, int[] operands, int index) throws Throwable
    {
        int i;
        int j = 0;
        SerialObject objectResult = null;
        int[] params = new int[4];
        // Same decodeOperands and pushOperand scheme. The Style setters below write fields
        // directly and push nothing, so their opcodes need two pops and remainder 0, which is top
        // bits 6.
        index = decodeOperands(opcode, params, operands, index);
        switch ((opcode & 0xFFF))
        {
        // Needs four pops: the screen on top, then the menu, a Style and an int.
        case 413:
            ((MobiletScreen) this.objects.elementAt(params[0])).setMenuCommand(
                (PopupMenu)this.objects.elementAt(params[1]),
                (Style)this.objects.elementAt(params[2]),
                (params[3])
            );
            break;
        case 414:
            ((MobiletScreen) this.objects.elementAt(params[0])).setMenu(
                (PopupMenu)this.objects.elementAt(params[1])
            );
            break;
        case 415:
            objectResult = ((MobiletScreen) this.objects.elementAt(params[0])).getCurrentPage();
            break;
        case 416:
            ((MobiletScreen) this.objects.elementAt(params[0])).setStyle(
                (Style) this.objects.elementAt(params[1])
            );
            break;
        case 417:
            // The new MobiletScreen takes no stack argument, so its opcode can pop nothing and
            // push an object.
            objectResult = new MobiletScreen();
            break;
        case 418:
            ((MobiletScreen) this.objects.elementAt(params[0])).setChild(
                (Widget)this.objects.elementAt(params[1])
            );
            break;
        case 419:
            ((MobiletScreen) this.objects.elementAt(params[0])).addAlert(
                (TextValue)this.objects.elementAt(params[1]),
                (Style)this.objects.elementAt(params[2]),
                (params[3])
            );
            break;
        case 420:
            ((MobiletScreen) this.objects.elementAt(params[0])).setViewport((params[1]), (params[2]));
            break;
        case 421:
            ((MobiletScreen) this.objects.elementAt(params[0])).showMessage(
                (TextValue)this.objects.elementAt(params[1])
            );
            break;
        case 423:
            ((MobiletScreen) this.objects.elementAt(params[0])).setCursorPosition((params[1]), (params[2]));
            break;
        case 424:
            objectResult = ((MobiletScreen) this.objects.elementAt(params[0])).getCommandByKey(
                (TextValue)this.objects.elementAt(params[1])
            );
            break;
        case 425:
            ((MobiletScreen) this.objects.elementAt(params[0])).setActive(
                (params[1])
            );
            break;
        case 426:
            ((MobiletScreen) this.objects.elementAt(params[0])).addTopChild(
                (Widget)this.objects.elementAt(params[1])
            );
            break;
        case 427:
            i = ((MobiletScreen) this.objects.elementAt(params[0])).getCursorX();
            j = i;
            break;
        case 428:
            i = ((MobiletScreen) this.objects.elementAt(params[0])).getCursorY();
            j = i;
            break;
        case 429:
            i = ((MobiletScreen) this.objects.elementAt(params[0])).canMoveUp();
            j = i;
            break;
        case 430:
            i = ((MobiletScreen) this.objects.elementAt(params[0])).canMoveDown();
            j = i;
            break;
        case 431:
            i = ((MobiletScreen) this.objects.elementAt(params[0])).hasScrollUp();
            j = i;
            break;
        case 432:
            i = ((MobiletScreen) this.objects.elementAt(params[0])).hasScrollDown();
            j = i;
            break;
        case 433:
            ((MobiletScreen) this.objects.elementAt(params[0])).dismissAlert();
            break;
        case 435:
            ((MobiletScreen) this.objects.elementAt(params[0])).pendingPage = (Widget)this.objects.elementAt(params[1]);
            break;
        case 436:
            // overlay and menu are read as fields, so the pushed index may be a second index for
            // an object already in the table.
            objectResult = ((MobiletScreen) this.objects.elementAt(params[0])).overlay;
            break;
        case 437:
            objectResult = ((MobiletScreen) this.objects.elementAt(params[0])).menu;
            break;
        case 438:
            i = ((MobiletScreen) this.objects.elementAt(params[0])).childX;
            j = i;
            break;
        case 439:
            i = ((MobiletScreen) this.objects.elementAt(params[0])).childY;
            j = i;
            break;
        case 440:
            ((MobiletScreen) this.objects.elementAt(params[0])).setFixed(
                (params[1])
            );
            break;
        case 441:
            objectResult = ((Message) this.objects.elementAt(params[0])).getPayload();
            break;
        case 442:
            // Message fields are read as plain ints and pushed without wrapping.
            i = ((Message) this.objects.elementAt(params[0])).messageType;
            j = i;
            break;
        case 443:
            i = ((Message) this.objects.elementAt(params[0])).id;
            j = i;
            break;
        case 444:
            objectResult = ((Message) this.objects.elementAt(params[0])).sender;
            break;
        case 446:
            objectResult = ((Message) this.objects.elementAt(params[0])).buildText();
            break;
        case 447:
            i = ((Message) this.objects.elementAt(params[0])).code;
            j = i;
            break;
        // Example: opcode 0x61C2 (code 450, top bits 6) pops the Style into params[0] and the
        // width into params[1], sets the field and pushes nothing, lowering the index by two.
        case 450:
            ((Style) this.objects.elementAt(params[0])).width = (params[1]);
            break;
        case 451:
            ((Style) this.objects.elementAt(params[0])).fontName = (TextValue)this.objects.elementAt(params[1]);
            break;
        case 452:
            ((Style) this.objects.elementAt(params[0])).label = (TextValue)this.objects.elementAt(params[1]);
            break;
        case 453:
            ((Style) this.objects.elementAt(params[0])).fontSize = (params[1]);
            break;
        case 454:
            ((Style) this.objects.elementAt(params[0])).borderColor = (params[1]);
            break;
        case 455:
            ((Style) this.objects.elementAt(params[0])).textColor = (params[1]);
            break;
        case 456:
            ((Style) this.objects.elementAt(params[0])).focusedBorderColor = (params[1]);
            break;
        case 457:
            ((Style) this.objects.elementAt(params[0])).focusedTextColor = (params[1]);
            break;
        case 458:
            ((Style) this.objects.elementAt(params[0])).focusedFillColor = (params[1]);
            break;
        case 460:
            ((Style) this.objects.elementAt(params[0])).height = (params[1]);
            break;
        case 462:
            ((Style) this.objects.elementAt(params[0])).fontStyle = (params[1]);
            break;
        case 463:
            ((Style) this.objects.elementAt(params[0])).decoration = (params[1]);
            break;
        case 464:
            ((Style) this.objects.elementAt(params[0])).horizontalAlign = (params[1]);
            break;
        case 465:
            ((Style) this.objects.elementAt(params[0])).borderWidth = (params[1]);
            break;
        case 466:
            ((Style) this.objects.elementAt(params[0])).alignment = (params[1]);
            break;
        case 467:
            ((Style) this.objects.elementAt(params[0])).flags = (params[1]);
            break;
        case 468:
            ((Style) this.objects.elementAt(params[0])).value = (TextValue)this.objects.elementAt(params[1]);
            break;
        case 469:
            ((Style) this.objects.elementAt(params[0])).verticalAlign = (params[1]);
            break;
        case 470:
            ((Style) this.objects.elementAt(params[0])).fillColor = (params[1]);
            break;
        default:
            break;
        }
        // Returns the index after the optional push, as in the other nibble-driven handlers.
        return pushOperand(objectResult, j, opcode, operands, index);
    }

    /**
     * Handles codes 471 to 595: resource fields, map and list containers, text and int values,
     * Calendar, DateValue and SoundPlayer. objectResult is declared as Object rather than
     * SerialObject because code 562 pushes a java.util.Calendar, which pushOperand appends like
     * any other object.
     */
    private int executeObjectOps(short opcode, int[] operands, int index) throws Throwable
    {
        int i;
        int j = 0;
        Object objectResult = null;
        int[] params = new int[4];
        index = decodeOperands(opcode, params, operands, index);
        switch ((opcode & 0xFFF))
        {
        // StoredResource accessors: name and label are pushed as objects, type as an int.
        case 471:
            objectResult = ((StoredResource) this.objects.elementAt(params[0])).getName();
            break;
        case 472:
            objectResult = ((StoredResource) this.objects.elementAt(params[0])).getLabel();
            break;
        case 473:
            i = ((StoredResource) this.objects.elementAt(params[0])).type;
            j = i;
            break;
        case 481:
            objectResult = new SerializableMap();
            break;
        case 482:
            // The cast on the key selects the overload: 482 looks up by IntValue and 483 by
            // TextValue, though both read params[1]; remove and put follow the same split.
            objectResult = ((SerializableMap) this.objects.elementAt(params[0])).get((IntValue)this.objects.elementAt(params[1]));
            break;
        case 483:
            objectResult = ((SerializableMap) this.objects.elementAt(params[0])).get((TextValue)this.objects.elementAt(params[1]));
            break;
        case 484:
            objectResult = ((SerializableMap) this.objects.elementAt(params[0])).remove((IntValue)this.objects.elementAt(params[1]));
            break;
        case 485:
            objectResult = ((SerializableMap) this.objects.elementAt(params[0])).remove((TextValue)this.objects.elementAt(params[1]));
            break;
        case 486:
            ((SerializableMap) this.objects.elementAt(params[0])).put((IntValue)this.objects.elementAt(params[1]), (SerialObject)this.objects.elementAt(params[2]));
            break;
        case 487:
            ((SerializableMap) this.objects.elementAt(params[0])).put((TextValue)this.objects.elementAt(params[1]), (SerialObject)this.objects.elementAt(params[2]));
            break;
        case 488:
            objectResult = ((SerializableMap) this.objects.elementAt(params[0])).keys();
            break;
        case 489:
            // Size comes back as an int, so the opcode needs remainder 1 to push it.
            i = ((SerializableMap) this.objects.elementAt(params[0])).size();
            j = i;
            break;
        case 490:
            ((SerializableMap) this.objects.elementAt(params[0])).clear();
            break;
        case 491:
            objectResult = new WidgetList();
            break;
        case 492:
            ((WidgetList) this.objects.elementAt(params[0])).removeAt((params[1]));
            break;
        case 493:
            ((WidgetList) this.objects.elementAt(params[0])).removeAll();
            break;
        case 494:
            // The position in params[1] is a raw int passed to get, not a table index.
            objectResult = ((WidgetList) this.objects.elementAt(params[0])).get((params[1]));
            break;
        case 495:
            i = ((WidgetList) this.objects.elementAt(params[0])).size();
            j = i;
            break;
        case 496:
            ((WidgetList) this.objects.elementAt(params[0])).add((SerialObject)this.objects.elementAt(params[1]));
            break;
        case 497:
            ((WidgetList) this.objects.elementAt(params[0])).setAt((SerialObject)this.objects.elementAt(params[1]), (params[2]));
            break;
        case 501:
            // Builds a TextValue from the raw int in params[0] rather than from a table entry;
            // code 502 builds one from an existing TextValue.
            objectResult = new TextValue((params[0]));
            break;
        case 502:
            objectResult = new TextValue((TextValue)this.objects.elementAt(params[0]));
            break;
        case 503:
            i = ((TextValue) this.objects.elementAt(params[0])).length();
            j = i;
            break;
        case 504:
            objectResult = ((TextValue) this.objects.elementAt(params[0])).concat((TextValue)this.objects.elementAt(params[1]));
            break;
        case 505:
            // matches yields an int, so its result travels on the stack like a count, pushed with
            // remainder 1.
            i = ((TextValue) this.objects.elementAt(params[0])).matches((TextValue)this.objects.elementAt(params[1]));
            j = i;
            break;
        case 506:
            i = ((TextValue) this.objects.elementAt(params[0])).compareTo((TextValue)this.objects.elementAt(params[1]));
            j = i;
            break;
        case 508:
            i = ((TextValue) this.objects.elementAt(params[0])).indexOf((TextValue)this.objects.elementAt(params[1]));
            j = i;
            break;
        case 509:
            // The start position is the raw int in params[2], so three pops are needed.
            i = ((TextValue)this.objects.elementAt(params[0])).indexOfFrom((TextValue)this.objects.elementAt(params[1]), (params[2]));
            j = i;
            break;
        case 510:
            i = ((TextValue) this.objects.elementAt(params[0])).indexOfText((params[1]));
            j = i;
            break;
        case 511:
            objectResult = ((TextValue) this.objects.elementAt(params[0])).substring((params[1]), (params[2]));
            break;
        case 512:
            objectResult = ((TextValue) this.objects.elementAt(params[0])).append2((params[1]));
            break;
        case 513:
            objectResult = TextValue.changeCase((TextValue) this.objects.elementAt(params[0]), (params[1]));
            break;
        case 514:
            objectResult = ((TextValue) this.objects.elementAt(params[0])).trim();
            break;
        case 541:
            // Wraps a raw int as an IntValue so it can sit in the table and in containers; code
            // 542 reads the int back and code 543 parses one from text.
            objectResult = new IntValue((params[0]));
            break;
        case 542:
            i = ((IntValue) this.objects.elementAt(params[0])).value;
            j = i;
            break;
        case 543:
            i = IntValue.parseValue((TextValue)this.objects.elementAt(params[0]));
            j = i;
            break;
        case 561:
            // params[1] is passed straight to Calendar.get, so it must be one of Calendar's field
            // constants.
            i = ((Calendar) this.objects.elementAt(params[0])).get((params[1]));
            j = i;
            break;
        case 562:
            // Calendar.getInstance returns a Calendar set to the current time; it is not a
            // SerialObject, hence the Object-typed result variable.
            objectResult = Calendar.getInstance();
            break;
        case 571:
            // A static accessor that reads no argument, so zero pops suffice.
            objectResult = UiConstants.getNewlineText();
            break;
        case 581:
            objectResult = new DateValue();
            break;
        case 582:
            objectResult = new DateValue((WidgetList)this.objects.elementAt(params[0]));
            break;
        case 583:
            ((DateValue) this.objects.elementAt(params[0])).restore((WidgetList)this.objects.elementAt(params[1]));
            break;
        case 584:
            objectResult = ((DateValue) this.objects.elementAt(params[0])).toRecord();
            break;
        case 585:
            objectResult = ((DateValue) this.objects.elementAt(params[0])).getLabel((params[1]));
            break;
        case 586:
            // Compares two DateValue entries from the table and pushes the int result.
            i = ((DateValue) this.objects.elementAt(params[0])).compareTo((DateValue) this.objects.elementAt(params[1]));
            j = i;
            break;
        case 587:
            objectResult = ((DateValue) this.objects.elementAt(params[0])).toText();
            break;
        case 591:
            // Two constructors: 591 takes a text alone, and 592 takes a StoredResource and a text.
            objectResult = new SoundPlayer(
                    (TextValue)this.objects.elementAt(params[0])
            );
            break;
        case 592:
            objectResult = new SoundPlayer(
                    (StoredResource)this.objects.elementAt(params[0]),
                    (TextValue)this.objects.elementAt(params[1])
            );
            break;
        case 593:
            ((SoundPlayer) this.objects.elementAt(params[0])).loopCount = params[1];
            break;
        case 594:
            ((SoundPlayer) this.objects.elementAt(params[0])).prefetch();
            break;
        case 595:
            ((SoundPlayer) this.objects.elementAt(params[0])).play();
            break;
        default:
            break;
        }
        return pushOperand(objectResult, j, opcode, operands, index);
    }

    /**
     * Handles codes 596 to 618, the last range execute routes. It covers the remaining SoundPlayer
     * and MobiletScreen calls, sized container constructors and static helpers.
     */
    private int executeMiscOps(short opcode, int[] operands, int index) throws Throwable
    {
        int i;
        int j = 0;
        SerialObject objectResult = null;
        int[] params = new int[4];
        index = decodeOperands(opcode, params, operands, index);
        switch ((opcode & 0xFFF))
        {
        case 596:
            ((SoundPlayer) this.objects.elementAt(params[0])).close();
            break;
        case 597:
            i = ((SoundPlayer) this.objects.elementAt(params[0])).volume;
            j = i;
            break;
        case 598:
            ((SoundPlayer) this.objects.elementAt(params[0])).queueKeyEvent(((params[1])));
            break;
        case 601:
            ((MobiletScreen) this.objects.elementAt(params[0])).setLocked((params[1]));
            break;
        case 602:
            ((MobiletScreen) this.objects.elementAt(params[0])).moveCursor(((params[1])), ((params[2])));
            break;
        case 603:
            // Unlike code 491, the int in params[0] is passed to the WidgetList constructor as a
            // raw value, not a table index.
            objectResult = new WidgetList(
                     ((params[0]))
                    );
            break;
        case 604:
            objectResult = new SerializableMap(
                    ((params[0]))
                    );
            break;
        case 605:
            ((TextLayout) this.objects.elementAt(params[0])).setHighlighted(((params[1])));
            break;
        case 606:
            // Static call on three raw ints with no receiver slot; its result is pushed with top
            // bits 10, which give three pops and remainder 1.
            i = KeyMapper.getMultiTapChar(((params[0])), ((params[1])), ((params[2])));
            j = i;
            break;
        case 607:
            // The receiver slot is read only. sendSms is static and takes the text at params[1], a
            // raw int at params[2] and another text at params[3], so four pops are needed.
            this.objects.elementAt(params[0]);
            i = MobiletBase.sendSms(
                    (TextValue)this.objects.elementAt(params[1]),
                    params[2],
                    (TextValue)this.objects.elementAt(params[3])
            );
            j = i;
            break;
        case 609:
            ((MobiletScreen) this.objects.elementAt(params[0])).replaceCurrent((Widget)this.objects.elementAt(params[1]), ((params[2])));
            break;
        case 610:
            ((Widget) this.objects.elementAt(params[0])).defaultText = (TextValue) this.objects.elementAt(params[1]);
            break;
        case 611:
            this.objects.elementAt(params[0]);
            i = MobiletScreen.isSupported();
            j = i;
            break;
        case 612:
            ((MobiletScreen) this.objects.elementAt(params[0])).setTransition((params[1]), (params[2]), (params[3]));
            break;
        case 613:
            // lookupValue returns an object, so its opcode needs remainder 2 to have the index
            // pushed.
            objectResult = ((MobiletBase) this.objects.elementAt(params[0])).lookupValue((TextValue)this.objects.elementAt(params[1]));
            break;
        case 614:
            ((MobiletBase) this.objects.elementAt(params[0])).abortRequest(
                (Message)this.objects.elementAt(params[1])
            );
            break;
        case 615:
            ((MobiletScreen) this.objects.elementAt(params[0])).setAnimated((params[1]));
            break;
        case 616:
            ((MobiletBase) this.objects.elementAt(params[0])).setSub((TextValue) this.objects.elementAt(params[1]), (params[2]));
            break;
        case 617:
            i = TextValue.isDigits((TextValue) this.objects.elementAt(params[0]));
            j = i;
            break;
        case 618:
            ((ThumbnailItem) this.objects.elementAt(params[0])).setZoomLevel((params[1]));
            break;
        default:
            break;
        }
        return pushOperand(objectResult, j, opcode, operands, index);
    }

    /**
     * Entry point for one opcode: takes the operand stack and its current index and returns the
     * index after the call's pops and pushes. The operands array is changed in place and must have
     * room for any push. Any Throwable raised by a called method propagates out unchanged.
     */
    public final int execute(short opcode, int[] operands, int index) throws Throwable
    {
        // Only the low 12 bits choose the call; the top 4 bits stay in opcode for the handlers to
        // read. Example: 0x8033 gives code 51.
        int code = (opcode & 0xFFF);
        // Tested first because 200 to 300 lies inside the span the next test covers; this order
        // keeps struct codes out of executeCallOps.
        if (code >= 200 && code <= 300) // 0xC8-0x12C
        {
            index = executeStructOps(opcode, operands, index);
        }
        else if (code <= 0x13D)
        {
            // Everything else up to 317 lands here, including 0 to 199 and 301 to 317.
            index = executeCallOps(opcode, operands, index);
        }
        else if (code <= 0x19C)
        {
            // Codes 318 to 412.
            index = executeMethodOps(opcode, operands, index);
        }
        else if (code <= 0x1D6)
        {
            // Codes 413 to 470.
            index = executeFieldOps(opcode, operands, index);
        }
        else if (code <= 0x253)
        {
            // Codes 471 to 595.
            index = executeObjectOps(opcode, operands, index);
        }
        else if (code <= 0x26A)
        {
            // Codes 596 to 618.
            index = executeMiscOps(opcode, operands, index);
        }
        else
        {
            // Codes above 618 pop and push nothing. Instead, a text naming the signed opcode value
            // is handed to machine.reportError. A code inside a range that has no case is ignored
            // silently.
            this.machine.reportError(new TextValue(new StringBuffer().append("Call Java not found for : ").append(opcode).toString()));
        }
        // Each handler branch reassigns index, so this is the stack position after that handler's
        // pops and pushes.
        return index;
    }
}
