package unnamed;

/**
   Rectangular region.
   <p/>
   @keyword utility 
 */
public final class Region {

    /** x position */
    public int x;
    /** width */
    public int width;
    /** y position */
    public int y;
    /** height */
    public int height;

    /** 
	Constructor.
	@param x position
	@param width width
	@param y position
	@param height height
    */
    public Region(int x, int width, int y, int height) {
	this.x = x;
	this.width = width;
	this.y = y;
	this.height = height;
    }	
    /**
       @return string representation of this instance
     */
    public String toString() {
	// Fields are joined with ':' in the order x, width, y, height; for example 10:200:5:40.
	return ""+x+":"+width+":"+y+":"+height;
    }
}
