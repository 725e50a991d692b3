/*
 * Wraps an lcdui Image. There are three factories: resource path, byte range and blank mutable
 * image. load returns null on any failure, while fromBytes and create let exceptions reach the
 * caller. getGraphics returns a new GfxContext on each call.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageWrapper
{
	public Image image = null;
	
	public final int getWidth()
	{
		return this.image.getWidth();
	}
	
	public final int getHeight()
	{
		return this.image.getHeight();
	}
	
	public static ImageWrapper load(final String location)
	{
		try
		{
			final Image img = Image.createImage(location);
			
			final ImageWrapper p = new ImageWrapper();
			p.image = img;
			
			return p;
		}
		catch(Exception e){}

		return null;
	}
	
	public static ImageWrapper fromBytes(final byte[] data, final int offset, final int len)
	{
		final Image img = Image.createImage(data, offset, len);
			
		final ImageWrapper p = new ImageWrapper();
		p.image = img;
			
		return p;
	}
	
	/** new Image **/ 
	public static ImageWrapper create(final int w, final int h)
	{
		final ImageWrapper p = new ImageWrapper();
		p.image = Image.createImage(w, h);
		
		return p;
	}
	
	public final GfxContext getGraphics()
	{
		return new GfxContext(this.image.getGraphics());
	}
}
