package unnamed;

//A style that belongs to an item
public final class StyledItem {
	/**
	 * Holds one style with its label and an enabled flag; all start unset.
	 */
	public Style style = null;
	public String label = null;
	public boolean enabled = false;
		
	//construction	
	public StyledItem( ) {}
}
