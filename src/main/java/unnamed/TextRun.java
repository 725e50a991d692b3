package unnamed;

//A piece of a wrapped line with its style
public final class TextRun {
	/**
	 * Holds one style with its label and a flag for a leading space dropped at a wrap; all start unset.
	 */
	public Style style = null;
	public String label = null;
	public boolean leadingSpace = false;
		
	//construction	
	public TextRun( ) {}
}
