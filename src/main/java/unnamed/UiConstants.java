/*
 * Holds shared label texts, plus a newline kept both as a String and as a TextValue;
 * getNewlineText returns that one shared TextValue instance, and inputModeLabels starts null.
 */
package unnamed;

public final class UiConstants {			
	public static final String NEWLINE_STRING = new String("\n");
	public static final TextValue NEWLINE_TEXT = new TextValue(NEWLINE_STRING);
	public static final TextValue DELETE_TEXT = new TextValue("Delete");
	public static final TextValue CANCEL_TEXT = new TextValue("Cancel");
	public static final TextValue CHANGE_TEXT = new TextValue("<Change>");
	public static final TextValue SELECT_TEXT = new TextValue("Select");
	public static final TextValue SELECT_BRACKET_TEXT = new TextValue("<Select>");
	public static String[] inputModeLabels = null;

	
	public static TextValue getNewlineText() {
		return NEWLINE_TEXT;
	}	
}
