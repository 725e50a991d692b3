/*
 * Wraps one int as a SerialObject that compares and hashes by its value, so two instances holding
 * 5 are equal keys. It writes a tag byte 1 followed by the four-byte int, but read consumes only
 * the four int bytes, not the tag.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public final class IntValue extends SerialObject {

	public int value;

	public IntValue(int i) {
		this.value = i;
	}

	public final int hashCode() {
		return (new Integer(this.value)).hashCode();
	}

	public final boolean equals(Object obj) {
		if(obj instanceof IntValue)
			if(this.value == ((IntValue) obj).value)
				return true;
			else
				return false;
		return false;
	}

	public final boolean write(DataOutputStream dataoutputstream, StructFactory factory, Hashtable hashtable)
			throws Exception {
		dataoutputstream.writeByte(1);
		dataoutputstream.writeInt(value);
		return takeDirty(true);
	}

	public final void read(DataInputStream datainputstream) throws Exception {
		value = datainputstream.readInt();
		if(debug)
			System.out.print((new StringBuffer()).append("MitrInteger:").append(value).append(":#:").toString());
	}

	/**
	 * Returns 0 when the text is not a decimal int, for example "12a" or the overflowing
	 * "3000000000", so a stored "0" cannot be told apart from bad input.
	 */
	public static int parseValue(TextValue textvalue) {
		try {
			return Integer.parseInt(TextValue.toStr(textvalue));
		} catch(NumberFormatException e) {
			return 0;
		}
	}
}
