package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

/** String serialization. 
 <p>
 The value is written as a type byte followed by the
 string in the form of DataOutputStream.writeUTF.
 </p>
  <p/>
  @keyword data */

public final class TextValue extends SerialObject
{
    
    /**
     * Starts empty so a value made without text still writes as "" and not null.
     */
    public String value = "";
    
    public final int hashCode() 
    { 
         return value.hashCode();
    }
    /**
       Constructor.
       <p>
       @param str String to copy
     */
    public TextValue(String str)
    {
        super();
	// Null is rejected here so value is never null after this constructor.
	if(str == null) throw new NullPointerException("null in MitrString constructor");
	value = str;
    }
    /**
       Constructor.
       <p> @param mstr TextValue to copy
     */
    public TextValue(TextValue mstr)
    {
        super();
	if(mstr == null) throw new NullPointerException("null in MitrString constructor");
	value = toStr(mstr);
    }
    /**
       Constructor.
       <p> @param n integer to convert to String
     */
    public TextValue(int n)
    {
        super();
	value = Integer.toString(n);
    }
    /**
       @return length
     */
    public final int length()
    {
	if(value == null) return 0;
	return value.length();
    }
    /**
       @param mstr input string
       @return normal Java String, or null
     */
    public static String toStr(TextValue mstr)
    {
	if(mstr == null) return null;
	return mstr.value;
    }
    /**
       @param mstr TextValue to append
     */
    public final TextValue concat(TextValue mstr)
    {
	// The argument must not be null; its text is read directly.
	if(value != null) return new TextValue(value.concat(mstr.value));
	return mstr;
    }
    /** 
	@return true if the strings are equal; else false 
    */
    public final boolean equals(Object obj)
    {
	if(obj instanceof TextValue) return value.equals(((TextValue)obj).value);
	return false;
    }
    
   /**
       @param mstr TextValue to compare
       @return int 1 if same; else 0
     */
    public final int matches(TextValue mstr)
    {
	if((value != null) && value.equals(mstr.value)) return 1;
	return 0;
    }
    /*
     * Compares two strings lexicographically. 
     * @return the integer less than zero,0,or greater than zero
     */
    public final int compareTo(TextValue mstr)
    {
	if(value != null) return value.compareTo(mstr.value);
	return 0;
    }
    /**
       Convert integer 'n' to text, then append it to this.
       @param n number to append
       @return new TextValue
     */
    public final TextValue append2(int n)
    {
	if(value != null) return new TextValue(value.concat(n+""));
	return new TextValue(n+"");
    }
    /**
       Return index of the start of str in this.
       @param mstr TextValue to find
       @return index of first occurrence
     */
    public final int indexOf(TextValue mstr)
    {
	if(value != null) return value.indexOf(mstr.value);
	return -1;
    }
    /**
       Return index of the start of str in this.
       @param mstr TextValue to find
       @param from index to start the search at
       @return index of first occurrence
     */
    public final int indexOfFrom(TextValue mstr, int from)
    {
	if(value != null) return value.indexOf(mstr.value, from);
	return -1;
    }
    /** Index of the decimal form of the number in this */
    public final int indexOfText(int substr)
    {
	if(value != null) return value.indexOf(substr+"");
	return -1;
    }
    public final TextValue substring(int from, int to)
    {
	if(value != null) return new TextValue(value.substring(from,to));
	return null;
    }
    public final TextValue trim()
    {
	if(value != null) return new TextValue(value.trim());
	return null;
    }    
    public final boolean write(DataOutputStream dos, StructFactory structFactory, Hashtable visitedObjs) throws Exception {
	// Type byte 2 marks text for SerialObject.readObjectOfType.
	dos.writeByte(2);
	if(value == null) value = "";
	dos.writeUTF(value);
	// Writing clears the dirty flag and returns what it was before.
	return takeDirty(true);
    }
    public final void read(DataInputStream dis) throws Exception {
	value = dis.readUTF();
	if(debug) System.out.print("MitrString:"+value+":#:");
    }
    public static TextValue changeCase(TextValue ms, int type) {

	// Null and empty input come back unchanged, so chs[0] below always exists.
	if(ms == null || ms.length() == 0) return ms;

	switch(type) {
    case 1: return new TextValue(ms.value.toUpperCase());
	case 2: return new TextValue(ms.value.toLowerCase());
	case 3: {
	    char chs[] = ms.value.toLowerCase().toCharArray();
	    
	    // check if first character is within a-z; if yes upper case
	    if(chs[0] >='a' && chs[0] <= 'z') chs[0] -= 32;

	    for(int i=0; i<chs.length-1; i++) {
		if(chs[i] == '.' || chs[i] == '?' || chs[i] == '!') {
		    // Skips the spaces after the punctuation mark, then capitalises the first letter
		    // found; "hi. you" becomes "Hi. You".
		    for(;i<chs.length-1 && chs[i+1] == ' '; i++);
		    if(i<chs.length-1 && chs[i+1] >='a' && chs[i+1] <= 'z') chs[i+1] -= 32;
		}
	    }
	    return new TextValue(new String(chs));
	}
	case 4: {
	    char chs[] = ms.value.toLowerCase().toCharArray();
	    // check if first character is within a-z; if yes upper case
	    if(chs[0] >='a' && chs[0] <= 'z') chs[0] -= 32;
	    for(int i=0; i<chs.length-1; i++) {
		// Capitalises a letter only when a single space comes right before it; "ab  cd" becomes
		// "Ab  Cd".
		if(chs[i] == ' ' && chs[i+1] >='a' && chs[i+1] <= 'z') chs[i+1] -= 32;
	    }
	    return new TextValue(new String(chs));
	}

	default: return null;
	} 
    }
    /**
     * Returns 1 only if every character is an ASCII digit; empty text returns 0.
     */
    public static int isDigits (TextValue ms) {    	
	int retval = 0;
	char ch[] = ms.value.toCharArray();
	for(int i=0; i<ch.length; i++) {
	    if(ch[i] >='0' && ch[i] <= '9') 
		retval = 1;
	    else {
		retval = 0;
		break;
	    }
	}
	return retval;
    }
}
