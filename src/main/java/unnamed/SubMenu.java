/*
 * Paints one level of an open PopupMenu as a column of rows taken from a WidgetList, without
 * drawing element 0, the heading. When path goes deeper, it builds and paints a child SubMenu for
 * the next level, shifted 10px right. Each level reads its selection from the owner's path at its
 * own depth and corrects it there. Pointer presses are passed to the deepest child level.
 */
package unnamed;

public final class SubMenu extends ComponentGroup {

	public WidgetList items;
	public int itemHeight;
	public int selected;
	public int indent;
	public int top;
	public TextFont font;
	public SubMenu child;
	private final PopupMenu owner2;

	public SubMenu(PopupMenu popupmenu2) {
		owner2 = popupmenu2;
		items = null;
		itemHeight = 135;
		selected = 1;
		indent = 0;
		top = 0;
		font = null;
		child = null;
	}

	/**
	 * Also creates font on first use, and paintText depends on that. The width is the widest label
	 * plus 20%, but at least a third of viewRight. Example: widest 100 on a 240 view gives
	 * max(120, 80) = 120.
	 */
	private int computeWidth() {
		if(font == null)
			font = TextFont.create(skin.decoration, skin.fontStyle, skin.fontSize);
		int i = 0;
		for(int j = 1; j < items.size(); j++) {
			String s = PopupMenu.labelOf(owner2, items.get(j));
			i = Math.max(i, font.stringWidth(s));
		}
		return Math.max((i * 6) / 5, Widget.viewRight / 3);
	}

	private int totalHeight() {
		// The heading takes no row, so four elements give three rows.
		return (items.size() - 1) * itemHeight;
	}

	public final void paintItems(GfxContext g1, WidgetList widgetlist, int i) {
		if(items.size() <= 1)
			return;
		height = totalHeight();
		width = computeWidth();
		// The column's bottom sits at top and the column grows upward. If it would go above 0, it
		// is moved to y = 10 instead.
		posY = top - height;
		if(posY < 0)
			posY = 10;
		posX = indent;
		int j;
		// Out-of-range selections wrap around within the entries 1..size-1
		if((j = ((IntValue) widgetlist.get(i)).value) <= items.size() - 1 && j >= 1)
			selected = j;
		else {
			widgetlist.setAt(new IntValue(((j + items.size()) - 2) % (items.size() - 1) + 1), i);
			selected = ((j + items.size()) - 2) % (items.size() - 1) + 1;
		}
		if(skin.borderWidth > 0) {
			g1.setColor(focusedFlag ? skin.focusedBorderColor : skin.borderColor);
			g1.drawRect(posX - 1, posY - 1, width + 1, height + 1);
		}
		for(int k = 1; k < items.size(); k++) {
			boolean flag = false;
			if(selected == k)
				flag = true;
			if(!inactive) {
				g1.setColor(flag ? skin.focusedFillColor : skin.fillColor);
				g1.fillRect(posX, posY, width, itemHeight);
			}
			g1.setColor(flag ? skin.focusedTextColor : skin.textColor);
			paintText(PopupMenu.labelOf(owner2, items.get(k)), g1, posX + 3, posY);
			posY += itemHeight;
		}
		// A deeper path index exists. If the selected entry is a list, the child's bottom is
		// placed at the middle of the selected row. Example: 4 elements, rows 20 high, top 200,
		// selected 1 give child.top = 200 - (3*20 - 10) = 150. A plain entry instead drops the
		// deeper index.
		if(widgetlist.size() > i + 1) {
			child = null;
			if(items.get(selected) instanceof WidgetList) {
				child = new SubMenu(owner2);
				child.items = (WidgetList) items.get(selected);
				child.itemHeight = itemHeight;
				child.indent = indent + 10;
				child.setSkin(skin);
				child.top = top - ((items.size() - selected) * itemHeight - itemHeight / 2);
				child.inactive = inactive;
			} else {
				widgetlist.removeAt(i + 1);
			}
			if(child != null)
				child.paintItems(g1, widgetlist, i + 1);
		}
	}

	private void paintText(String s, GfxContext g1, int i, int j) {
		g1.setFont(font);
		// Centres the text vertically in the row and places it horizontally from anchorX according
		// to horizontalAlign. Any value other than 1, 4 or 8 draws no text.
		int k = j + (itemHeight - font.getHeight()) / 2;
		if(skin.horizontalAlign == 1) {
			g1.drawText(s, i + anchorX / 2, k, 20);
			return;
		}
		if(skin.horizontalAlign == 4) {
			g1.drawText(s, i, k, 20);
			return;
		}
		if(skin.horizontalAlign == 8)
			g1.drawText(s, (i + anchorX) - font.stringWidth(s), k, 20);
	}

	public final int queueEvent(int i, int j) {
		// Once a child exists, presses go only to the deepest level.
		if(child != null)
			return child.queueEvent(i, j);
		// After paintItems, posY has moved past the last row, so the range posY - height to posY
		// covers the drawn rows.
		if(posX <= i && posX + width >= i && posY - height <= j && posY >= j) {
			// Maps the offset from the top to a 1-based row. Example: 3 rows of 20 and a press
			// 25px down give 3*25/60 + 1 = 2, which is stored at the last path level.
			int k = (items.size() - 1) * (j - posY + height) / height + 1;
			owner2.path.setAt(new IntValue(k), owner2.path.size() - 1);
			return 1;
		} else {
			return 0;
		}
	}
}
