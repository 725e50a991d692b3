/*
 * Wraps an lcdui Font: create obtains it through Font.getFont, and the instance methods delegate
 * to it.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextFont {
	public Font font;
	
	public static int smallSize = 8;
	public static int mediumSize = 0;
	public static int largeSize = 16;
	

	//wrappers to static methods
	public static TextFont create(int face, int style, int height) {
		// The height argument is passed as the Font size.
		Font font = Font.getFont(face, style, height);
			
		TextFont abstractFont = new TextFont();
		abstractFont.font = font;
		return abstractFont;
		
	}
	
	//wrappers to methods
	public final int stringWidth(String s) {
		return font.stringWidth(s);
	}
	
	public final int getHeight() {
		return font.getHeight();
	}

	public final int charsWidth(char[] data, int offset, int length) {
		return font.charsWidth(data, offset, length);
	}
	

}
