/*
 * Builds a mobilet binary in memory for tests and reads results back out of a running interpreter.
 * Callers declare strings, int constants, int and object globals, classes and numbered functions,
 * and fill each Fn with bytecode. build() then links the functions and writes every block in one
 * pass. Strings take object slots from 5 and ints take int slots from 5. Object globals come after
 * the strings, so their operands are patched only at link time and every string must be declared
 * before build(), slot() or get().
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds mobilet bytes in the layout read by ResourceParser / Interpreter.loadCode
 * (protocol.md 2.3). Functions are laid out in index order; the function table always
 * has at least 18 entries and there are always 11 method tables (checked ids 0..10).
 */
final class MobiletAssembler {
    /**
     * Result kinds for nat() and call(); call() packs them with the argument count as
     * nargs*3+result, so two arguments with OBJ give 8.
     */
    static final int NONE = 0, INT = 1, OBJ = 2;
    /**
     * Fixed function indices, all at or below 18, so handler() never allocates over them.
     */
    static final int EXECUTE = 1, TIMER = 5, REQUEST = 6, PAUSE = 9, FINALIZE = 11, SIZE = 12, TIMER_INDEXED = 14;
    /**
     * Checked ids that select one of the TABLES method tables; an id must be 0..10 or methods.get
     * throws.
     */
    static final int KEY_REPEATED = 2, KEY_RELEASED = 3, ON_TIMER = 4, ON_REQUEST = 5, ON_COMMAND = 6,
            ON_ITEM_COMMAND = 7, ON_REFRESH = 9, ON_TIMER_INDEXED = 10;
    /**
     * build() writes all eleven tables, even empty ones.
     */
    private static final int TABLES = 11;

    /** An operand: a local ('L'), an int slot ('I'), an object slot ('S') or an object global ('G'). */
    record Ref(char kind, int index) {
    }

    /**
     * Object slot 0 lies below the first string slot 5, so no declared string or global shares it;
     * the tests pass it where an argument is left absent.
     */
    static final Ref NULL = new Ref('S', 0);

    /**
     * Only names an existing local; it allocates nothing and emits no bytecode.
     */
    static Ref local(int i) {
        return new Ref('L', i);
    }

    /**
     * Position i of a string is object slot 5+i.
     */
    private final List<String> strings = new ArrayList<>();
    /**
     * Shared by int constants and int globals; position i is int slot 5+i.
     */
    private final List<Integer> ints = new ArrayList<>();
    /**
     * Maps a constant's value to its position so repeated num() calls share one slot; globals
     * bypass it, so a global holding 0 is never handed out as constant 0.
     */
    private final Map<Integer, Integer> constants = new TreeMap<>();
    /**
     * One {intFields, objFields} pair per class; the list index is the class id.
     */
    private final List<int[]> classes = new ArrayList<>();
    /**
     * One map per checked id from class id to function index.
     */
    private final List<Map<Integer, Integer>> methods = new ArrayList<>();
    /**
     * Sorted by index, so build() lays code out in index order and lastKey() is the highest index
     * in use.
     */
    private final TreeMap<Integer, Fn> fns = new TreeMap<>();
    /**
     * Count of object globals, which is also the index the next objGlobal() hands out.
     */
    private int objGlobals;

    MobiletAssembler() {
        for (int i = 0; i < TABLES; i++) methods.add(new TreeMap<>());
    }

    Ref str(String s) {
        // The linear search de-duplicates, so the first string is slot 5 and asking for it again
        // returns slot 5.
        int i = strings.indexOf(s);
        if (i < 0) {
            i = strings.size();
            strings.add(s);
        }
        return new Ref('S', 5 + i);
    }

    Ref num(int v) {
        // On a fresh assembler num(0) gives slot 5; after an intGlobal() at slot 6, num(7) gives
        // slot 7 and num(0) again gives slot 5.
        Integer i = constants.get(v);
        if (i == null) {
            i = ints.size();
            ints.add(v);
            constants.put(v, i);
        }
        return new Ref('I', 5 + i);
    }

    Ref intGlobal() {
        // The global starts at 0; 4+size after the add equals 5 plus the old position, so on an
        // empty list the slot is 5.
        ints.add(0);
        return new Ref('I', 4 + ints.size());
    }

    Ref objGlobal() {
        // The index is relative; slot() adds 5 plus the string count.
        return new Ref('G', objGlobals++);
    }

    int cls(int intFields, int objFields) {
        // The field counts must fit a byte, because build() writes each one with writeByte.
        classes.add(new int[] {intFields, objFields});
        return classes.size() - 1;
    }

    Fn fn(int index) {
        // Index 0 is rejected because the function table starts at 1, and a duplicate would
        // silently replace code.
        if (index < 1 || fns.containsKey(index)) throw new IllegalArgumentException("function " + index);
        Fn f = new Fn(this);
        fns.put(index, f);
        return f;
    }

    Fn handler(int checkedId, int cls) {
        // The next free index is above both 18 and any function already made: with functions 1 and
        // 14 it is 19, then 20.
        int index = Math.max(18, fns.isEmpty() ? 0 : fns.lastKey()) + 1;
        method(checkedId, cls, index);
        return fn(index);
    }

    MobiletAssembler method(int checkedId, int cls, int fnIndex) {
        // A second mapping for the same class in the same table replaces the first.
        methods.get(checkedId).put(cls, fnIndex);
        return this;
    }

    /** Final index of r in Interpreter.globals ('I') or globalObjects (others); valid once all strings are declared. */
    int slot(Ref r) {
        // With two strings declared, object global 0 sits at 5+2+0 = 7; other kinds already hold
        // their final slot.
        return r.kind() == 'G' ? 5 + strings.size() + r.index() : r.index();
    }

    Object get(Interpreter in, Ref r) {
        // The cast to Object boxes an int slot, so callers can compare it with assertEquals(int,
        // Object).
        return r.kind() == 'I' ? (Object) in.globals[slot(r)] : in.globalObjects[slot(r)];
    }

    static Interpreter interpreter(Object rpcClient) throws ReflectiveOperationException {
        // getDeclaredField searches only the runtime class itself, so the field must be declared
        // there, not in a superclass.
        Field f = rpcClient.getClass().getDeclaredField("interpreter");
        f.setAccessible(true);
        return (Interpreter) f.get(rpcClient);
    }

    /**
     * Links each function, then writes the blocks in order: header counts, int values, strings,
     * the function address table, classes, method tables, the code, and a trailer.
     */
    byte[] build() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            ByteArrayOutputStream code = new ByteArrayOutputStream();
            // The table covers indices 1 up to at least 18, even when fewer functions exist.
            int count = Math.max(18, fns.isEmpty() ? 0 : fns.lastKey());
            int[] address = new int[count + 1];
            for (int i = 1; i <= count; i++) {
                Fn f = fns.get(i);
                // A missing index takes no code and is marked -1; a present one is linked with the
                // first object-global slot, 5 plus the string count.
                address[i] = f == null ? -1 : code.size();
                if (f != null) code.write(f.link(5 + strings.size()));
            }
            // The code length is written later as an unsigned short.
            if (code.size() > 0xFFFF) throw new IllegalStateException("code too large");

            // The first byte is left 0; page() in ServerJobsTest overwrites it with a version.
            out.writeByte(0);
            out.writeByte(0xFD);
            // Only the third, fifth and sixth counts are filled: int values, strings and object
            // globals.
            for (int n : new int[] {0, 0, ints.size(), 0, strings.size(), objGlobals}) out.writeShort(n);
            for (int v : ints) out.writeInt(v);
            for (String s : strings) out.writeUTF(s);

            out.writeByte(0xFC);
            out.writeShort(count);
            int last = 0;
            // A missing function writes 0xFFFF, while a present one writes its distance from the
            // previous present function. With function 1 of 10 bytes and function 14 after it,
            // entry 1 is 0, entries 2 to 13 are 0xFFFF and entry 14 is 10.
            for (int i = 1; i <= count; i++) {
                if (address[i] < 0) {
                    out.writeShort(0xFFFF);
                    continue;
                }
                int delta = address[i] - last;
                // A delta must fit a signed short.
                if (delta > Short.MAX_VALUE) throw new IllegalStateException("function too large");
                out.writeShort(delta);
                last = address[i];
            }

            out.writeByte(0xFB);
            out.writeShort(classes.size());
            for (int c = 0; c < classes.size(); c++) {
                // Each class entry is its id, its two field-count bytes and a zero short.
                out.writeShort(c);
                out.writeByte(classes.get(c)[0]);
                out.writeByte(classes.get(c)[1]);
                out.writeShort(0);
            }

            out.writeByte(0xFA);
            out.writeShort(TABLES);
            for (int id = 0; id < TABLES; id++) {
                // The copy keeps the stored table unchanged, so calling build() twice gives the
                // same bytes; the TreeMap writes entries by ascending class id.
                Map<Integer, Integer> table = new TreeMap<>(methods.get(id));
                // The last table maps the newest class to function 0 unless a mapping is already
                // there.
                if (id == TABLES - 1 && !classes.isEmpty()) table.putIfAbsent(classes.size() - 1, 0);
                out.writeShort(id);
                out.writeShort(table.size());
                for (Map.Entry<Integer, Integer> e : table.entrySet()) {
                    out.writeShort(e.getKey());
                    out.writeShort(e.getValue());
                }
            }

            out.writeByte(0xF9);
            out.writeShort(code.size());
            code.writeTo(out);
            out.writeByte(0xED);
            out.writeInt(0);
            return bytes.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream writes do not fail, so the checked exception is only rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** One bytecode function. Locals are numbered in allocation order (args, keep, local). */
    static final class Fn {
        /**
         * Used by pushInt() to reach the shared constant pool.
         */
        private final MobiletAssembler asm;
        private final ByteArrayOutputStream code = new ByteArrayOutputStream();
        /**
         * Each entry holds the offset of a two-byte placeholder and the object-global index to
         * patch into it.
         */
        private final List<int[]> fixups = new ArrayList<>();
        /**
         * Next local number, so keep() and local() number locals in the order they are allocated.
         */
        private int locals;

        private Fn(MobiletAssembler asm) {
            this.asm = asm;
        }

        Fn op(int... bytes) {
            // ByteArrayOutputStream.write keeps only the low 8 bits of each int.
            for (int b : bytes) code.write(b);
            return this;
        }

        Fn u16(int v) {
            // Big-endian: 0x1234 is written as 0x12, then 0x34.
            return op(v >> 8 & 0xFF, v & 0xFF);
        }

        /** Pops n arguments into locals 0..n-1; local 0 is the last (topmost) argument. */
        Fn args(int n) {
            // Uses the same opcode as keep(), so each argument claims the next local.
            for (int i = 0; i < n; i++) op(0x10);
            locals += n;
            return this;
        }

        Ref keep() {
            // Pops the top of the stack into a new local.
            op(0x10);
            return MobiletAssembler.local(locals++);
        }

        Ref local() {
            // Takes nothing from the stack, unlike keep(); callers fill the new local afterwards
            // with store().
            op(0x0F);
            return MobiletAssembler.local(locals++);
        }

        Fn push(Ref... refs) {
            for (Ref r : refs) {
                switch (r.kind()) {
                    // The local index is a single byte, so it must stay below 256.
                    case 'L': op(0x25, r.index()); break;
                    case 'I': op(0x36).u16(r.index()); break;
                    case 'S': op(0x37).u16(r.index()); break;
                    // Object globals share the object-slot opcode, but the final slot is unknown
                    // until build(), so a placeholder is emitted.
                    default: op(0x37).global(r);
                }
            }
            return this;
        }

        Fn pushInt(int v) {
            // Goes through num(), so equal constants share one slot.
            return push(asm.num(v));
        }

        /** Writes the top of the stack into r without popping it. */
        Fn set(Ref r) {
            switch (r.kind()) {
                case 'L': return op(0x28, r.index());
                case 'I': return op(0x34).u16(r.index());
                case 'S': return op(0x39).u16(r.index());
                default: return op(0x39).global(r);
            }
        }

        Fn store(Ref r) {
            // Leaves the stack as it was before the value was pushed.
            return set(r).pop();
        }

        Fn pop() {
            return op(0x0E);
        }

        Fn inc(Ref intSlot) {
            // Only the index is encoded, so the ref must be an 'I' slot.
            return op(0x2F).u16(intSlot.index());
        }

        Fn newObj(int cls) {
            return op(0x33).u16(cls);
        }

        /**
         * Native call with arguments in parameter order (receiver first); they are pushed
         * last-to-first so the first lands on top. Codes 200..300 ignore result (the case decides).
         */
        Fn nat(int code, int result, Ref... args) {
            // The arguments are pushed last to first: nat(c, r, a, b) pushes b, then a, so a lands
            // on top.
            for (int i = args.length - 1; i >= 0; i--) push(args[i]);
            // Codes 200..300 take the bare code with no argument-count or result bits, so they
            // skip the four-argument limit of call(); item() passes nine arguments this way.
            return code >= 200 && code <= 300 ? op(0x1E).u16(code) : call(code, args.length, result);
        }

        /** Native call on operands already on the stack. */
        Fn call(int code, int nargs, int result) {
            // The top four bits hold nargs*3+result, which stays at most 14 for nargs up to 4 and
            // result up to 2. The low twelve bits hold the code, so two arguments with OBJ on code
            // 51 give 0x8000|0x33 = 0x8033.
            if (nargs > 4 || code > 0xFFF) throw new IllegalArgumentException("native " + code + "/" + nargs);
            return op(0x1E).u16((nargs * 3 + result) << 12 | code);
        }

        Fn callFn(int fnIndex) {
            return op(0x1B).u16(fnIndex);
        }

        Fn ret() {
            return op(0x00);
        }

        Fn ret(Ref intResult) {
            return push(intResult).ret();
        }

        Fn retObj(Ref objResult) {
            return push(objResult).op(0x17);
        }

        private Fn global(Ref r) {
            // Records where the placeholder bytes begin, before u16 writes them.
            fixups.add(new int[] {code.size(), r.index()});
            return u16(0);
        }

        private byte[] link(int firstGlobal) {
            // Patches a copy, so the Fn keeps its placeholders and can be linked again.
            byte[] b = code.toByteArray();
            for (int[] f : fixups) {
                // With firstGlobal 7 and global index 1 the slot is 8, and the bytes become 0x00
                // and 0x08.
                int slot = firstGlobal + f[1];
                b[f[0]] = (byte) (slot >> 8);
                b[f[0] + 1] = (byte) slot;
            }
            return b;
        }
    }
}
