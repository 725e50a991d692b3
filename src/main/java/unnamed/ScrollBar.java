/*
 * A vertical scroll bar drawn as an up arrow, a track with a thumb and a down arrow. Its sizes
 * come from the target group, or from setScrollState once that has been called. layoutContent sets
 * the bar's height and the track length between the arrows. paintContent then derives the thumb's
 * length and offset from them. queueEvent turns a tap into owner scrolling or a jump on the
 * target. layoutContent does nothing while target is null.
 */
package unnamed;

public final class ScrollBar extends Widget {

    public int barWidth = 13;
    /**
     * After layoutContent this is the bar height minus both arrows, the space the thumb moves in.
     */
    public int trackLength = 285;
    /**
     * Field initializers run in order, so this starts at 285.
     */
    public int thumbLength = trackLength;
    public int thumbOffset = 0;
    public int arrowHeight = 12;
    public ComponentGroup target = null;
    public static ImageWrapper arrowDownImage = null;
    public static ImageWrapper arrowUpImage = null;
    /**
     * -1 until setScrollState; paintContent also treats scrollPos -1 as not at the end.
     */
    public int visibleSize = -1;
    public int totalSize = -1;
    public int scrollPos = -1;
    public int scrollStep = 0;
    public boolean hasExplicitSizes = false;
    public boolean atEnd = false;

    public final void setScrollState(int total, int visible, int position, int step) {
        scrollPos = position;
        scrollStep = step;
        visibleSize = visible;
        totalSize = total;
        hasExplicitSizes = true;
    }

    /**
     * Example without explicit sizes: viewHeight 300 and target height 500 give a height of 300
     * and a track of 300 - 24 = 276.
     */
    public final void layoutContent() {
        if (target == null) {
            return;
        }
        if (hasExplicitSizes) {
            trackLength = Math.min(visibleSize, viewHeight);
        } else {
            trackLength = Math.min(target.height, viewHeight);
        }
        width = barWidth;
        height = trackLength;
        trackLength -= 2 * arrowHeight;
    }

    public final void paintContent(GfxContext g) {
        if (hasExplicitSizes) {
            // For example, track 261 showing 100 of a total of 300 gives a thumb of 88. A
            // totalSize of zero throws.
            thumbLength = Math.min(trackLength * visibleSize / totalSize + 1, trackLength);
        } else {
            // Example: track 276, viewHeight 300 and target height 600 give 276 * 300 / 600 + 1 =
            // 139.
            thumbLength = Math.min(trackLength * viewHeight / target.height + 1, trackLength);
        }

        // The thumb fills the track when everything fits. The bar is then drawn in the background
        // color, and queueEvent consumes taps without scrolling.
        if (thumbLength >= trackLength) {
            atEnd = true;
        } else {
            atEnd = false;
        }

        if (scrollPos == 0) {
            thumbOffset = 0;
        } else if (scrollPos != -1 && scrollPos == totalSize) {
            thumbOffset = trackLength - thumbLength;
        } else if (hasExplicitSizes) {
            // Example: scrollPos 150, track 261, thumb 88 and total 300 give 150 * 173 / 300 = 86.
            thumbOffset = Math.max(scrollPos * (trackLength - thumbLength) / totalSize, 0);
        } else {
            thumbOffset = Math.max(viewTop * trackLength / target.height, 0);
        }
        int color = 14940159;
        g.setColor(color);
        g.fillRect(drawX, drawY, drawWidth, drawHeight);
        int upperColor = 12505340;
        int lowerColor = 11847926;
        if (atEnd) {
            upperColor = color;
            lowerColor = color;
        }

        g.setColor(upperColor);
        g.fillRect(drawX + 1, drawY + 1, drawWidth - 2, arrowHeight - 1);
        g.setColor(lowerColor);
        g.drawRect(drawX + 1, drawY + 1, drawWidth - 2, arrowHeight - 1);

        g.setColor(upperColor);
        g.fillRect(drawX + 1, drawY + thumbOffset + arrowHeight + 1, drawWidth - 2, thumbLength);
        g.setColor(lowerColor);
        g.drawRect(drawX + 1, drawY + thumbOffset + arrowHeight + 1, drawWidth - 2, (thumbLength > 0 ? thumbLength : 1) - 1);


        g.setColor(upperColor);
        g.fillRect(drawX + 1, drawY + arrowHeight + trackLength, drawWidth - 2, arrowHeight - 1);
        g.setColor(lowerColor);
        g.drawRect(drawX + 1, drawY + arrowHeight + trackLength, drawWidth - 2, arrowHeight - 2);

        // The arrow images are loaded once into statics shared by every bar. A load failure is
        // printed, and the outer border below is still drawn.
        try {
            if (arrowDownImage == null) {
                arrowDownImage = ImageWrapper.load("/components/dd.png");
            }

            g.drawImage(arrowDownImage, drawX + drawWidth / 2 - 4, drawY + arrowHeight + trackLength + arrowHeight / 2 - 3, 20);
            if (arrowUpImage == null) {
                arrowUpImage = ImageWrapper.load("/components/dd1.png");
            }

            g.drawImage(arrowUpImage, drawX + drawWidth / 2 - 4, drawY + arrowHeight / 2 - 3, 20);
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.setColor(11847926);
        g.drawRect(drawX, drawY, drawWidth, drawHeight - 1);
    }

    /**
     * Returns 1 for any point inside the bar and 0 outside. A tap below the track sends 204
     * (Mouse_Down) and advances scrollPos by scrollStep; a tap above it sends 203 (Mouse_Up). A
     * tap in the track jumps proportionally: 130 px into a 260 px track with totalSize 300 calls
     * onKeyAction(150). Otherwise it sets owner.scrollY, clamped to 0 and then to target.height -
     * viewHeight.
     */
    public final int queueEvent(int _x, int _y) {

        if (posX <= _x && posX + width >= _x && posY <= _y && posY + height >= _y) {

            // hit on the thumb itself
            if (_y < thumbOffset + thumbLength + arrowHeight + drawY && _y > thumbOffset + arrowHeight + drawY) {
                return 1;
            }
            if (this.atEnd) {
                return 1;
            }

            if (_y > drawY + arrowHeight + trackLength) {
                owner.handleKey(204, false);
                scrollPos += scrollStep;
            } else if (_y < drawY + arrowHeight) {
                owner.handleKey(203, false);
                scrollPos -= scrollStep;
            } else {
                if (this.hasExplicitSizes) {
                    target.onKeyAction((_y - drawY - arrowHeight) * totalSize / trackLength);
                } else {
                    owner.scrollY = (_y - drawY - arrowHeight) * target.height / trackLength;
                }
            }
            if (!this.hasExplicitSizes) {
                if (owner.scrollY < 0) {
                    owner.scrollY = 0;
                }
                if (owner.scrollY > target.height - viewHeight) {
                    owner.scrollY = target.height - viewHeight;
                }
            }

            return 1;
        }
        return 0;
    }
}
