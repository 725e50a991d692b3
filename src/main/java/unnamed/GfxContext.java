/*
 * Thin wrapper that passes each drawing call straight to an lcdui Graphics. ImageWrapper and
 * TextFont arguments are unwrapped to their image and font fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GfxContext
{
    public Graphics graphics;

    public GfxContext(Graphics g)
    {
        graphics = g;
    }

    /**
     * Translations add up on the underlying Graphics, so two calls of translate(5, 0) move the
     * origin by 10.
     */
    public final void translate(int x, int y)
    {
        graphics.translate(x, y);
    }

    public final void setColor(int c)
    {
        graphics.setColor(c);
    }

    public final void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    public final int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    public final int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    public final int getClipX()
    {
        return graphics.getClipX();
    }

    public final int getClipY()
    {
        return graphics.getClipY();
    }

    public final void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    public final void clipRect(int x, int y, int w, int h)
    {
        graphics.clipRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h)
    {
        graphics.drawRect(x, y, w, h);
    }

    public final void drawText(String text, int x, int y, int anchor)
    {
        graphics.drawString(text, x, y, anchor);
    }

    public final int getColor()
    {
        return graphics.getColor();
    }

    public final void drawImage(ImageWrapper img, int x, int y, int anchor)
    {
        graphics.drawImage(img.image, x, y, anchor);
    }

    public final void setFont(TextFont font)
    {
        graphics.setFont(font.font);
    }

    /**
     * Returns the total translation set so far, that is, the current origin in the drawing
     * surface's coordinates.
     */
    public final int getOriginX()
    {
        return graphics.getTranslateX();
    }

    public final int getOriginY()
    {
        return graphics.getTranslateY();
    }
}
