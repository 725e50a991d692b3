/*
 * A soft-key bar with a left and a right label that, once opened, shows a cascading menu of nested
 * WidgetLists drawn by SubMenu. Before each paint and key press, buildOptions rebuilds current
 * from rootItem merged with the focused widget's child options and caption. In every list, element
 * 0 is the heading and selectable entries start at 1. path holds one IntValue selection per open
 * level and is shared with SubMenu, which paints it and corrects it. Choices are reported by
 * appending a ReturnObject to a Vector in owner.attributes. The four arrow icons are static and
 * loaded once for all instances.
 */
package unnamed;

import java.util.Vector;

public final class PopupMenu extends ComponentGroup {

	/**
	 * True while the cascading menu is shown.
	 */
	public boolean opened;
	public String selectLabel;
	public String cancelLabel;
	public String title;
	public Style style;
	/**
	 * Null when there is nothing to offer, a TextValue for a single direct action, or a WidgetList
	 * whose element 0 is the heading.
	 */
	public SerialObject current;
	public SerialObject rootItem;
	/**
	 * One entry per open level, each a 1-based index into that level's list, because element 0 is
	 * the heading.
	 */
	public WidgetList path;
	public TextValue optionsItem = new TextValue("Options");
	/**
	 * Right-hand label. It starts as title and becomes the focused widget's caption when that
	 * widget has one.
	 */
	public String pendingText;
	public boolean inactive2;
	/**
	 * Set by layoutContent and handed to SubMenu as the row height.
	 */
	public int rowHeight;
	public SubMenu subMenu;
	public static ThumbnailItem iconLeft = null;
	public static ThumbnailItem iconRight = null;
	public static ThumbnailItem iconUp = null;
	public static ThumbnailItem iconDown = null;

	public PopupMenu(SerialObject serialobject, TextValue textvalue) {
		opened = false;
		selectLabel = "Select";
		cancelLabel = "Cancel";
		title = "";
		style = null;
		current = null;
		inactive2 = false;
		path = new WidgetList();
		setAnchor(-100, 20);
		rootItem = serialobject;
		if(textvalue != null)
			title = textvalue.value;
		initIcons();
	}

	public PopupMenu(SerialObject serialobject, TextValue textvalue, Style style1, int i) {
		opened = false;
		selectLabel = "Select";
		cancelLabel = "Cancel";
		title = "";
		style = null;
		current = null;
		inactive2 = false;
		path = new WidgetList();
		setAnchor(-100, i);
		rootItem = serialobject;
		if(textvalue != null)
			title = textvalue.value;
		if(style1 != null)
			skin = style1;
		initIcons();
	}

	private void initIcons() {
		extraFlags = 4;
		if(iconLeft == null) {
			iconLeft = new ThumbnailItem("components", "arrowLeft.png", true);
			iconLeft.setOffsetMode(1);
		}
		if(iconRight == null) {
			iconRight = new ThumbnailItem("components", "arrowRight.png", true);
			iconRight.setOffsetMode(1);
		}
		if(iconUp == null) {
			iconUp = new ThumbnailItem("components", "arrowUp.png", true);
			iconUp.setOffsetMode(1);
		}
		if(iconDown == null) {
			iconDown = new ThumbnailItem("components", "arrowDown.png", true);
			iconDown.setOffsetMode(1);
		}
	}

	/**
	 * A submenu shows its heading with " >" added, so a list headed "Edit" shows "Edit >". A plain
	 * entry shows its own text.
	 */
	private static String labelText(SerialObject serialobject) {
		String s;
		if(serialobject instanceof WidgetList)
			s = (new StringBuffer()).append(((TextValue) ((WidgetList) serialobject).get(0)).value).append(" >")
					.toString();
		else
			s = ((TextValue) serialobject).value;
		return s;
	}

	/**
	 * Unlike labelText, this gives the bare heading for a list and null for null or any other
	 * type.
	 */
	private static String selectedText(SerialObject serialobject) {
		String s = null;
		if(serialobject instanceof WidgetList)
			s = ((TextValue) ((WidgetList) serialobject).get(0)).value;
		else if(serialobject instanceof TextValue)
			s = ((TextValue) serialobject).value;
		return s;
	}

	/**
	 * Shallow copy: a new top-level list holding the same children, so buildOptions can reshape
	 * current without changing rootItem's top level. Nested lists stay shared.
	 */
	private static SerialObject copyNode(SerialObject serialobject) {
		if(serialobject == null)
			return null;
		if(serialobject instanceof TextValue)
			return new TextValue((TextValue) serialobject);
		WidgetList widgetlist = new WidgetList();
		for(int i = 0; i < ((WidgetList) serialobject).size(); i++)
			widgetlist.add(((WidgetList) serialobject).get(i));
		return widgetlist;
	}

	// Merges the focused widget's options into the menu tree; returns the number of entries taken from the widget.
	private int buildOptions() {
		int j = 0;
		current = copyNode(rootItem);
		if(title != null)
			pendingText = title;
		else
			pendingText = "";
		// With inactive2 set or no navigator, current stays the copy of rootItem and the count is
		// 0.
		if(inactive2 || owner.navigator == null)
			return j;
		Widget widget = owner.navigator.currentItem();
		WidgetList widgetlist = new WidgetList();
		// For a non-selectable widget with children, its options go after the heading and before
		// rootItem's remaining entries. Example: root TextValue "Back", two children, eventMask
		// bit 8 and defaultText "Open" give [Options, Open, c1, c2, Back] and a count of 3.
		if(widget != null && widget.childList != null && !widget.isSelectable()) {
			j = widget.childList.size();
			if(current instanceof TextValue) {
				widgetlist.add(optionsItem);
				if((widget.eventMask & 8) != 0)
					if(widget.defaultText != null) {
						widgetlist.add(widget.defaultText);
						j++;
					} else if(Widget.renderLocked) {
						widgetlist.add(UiConstants.SELECT_BRACKET_TEXT);
						j++;
					}
				for(int k1 = 0; k1 < widget.childList.size(); k1++)
					widgetlist.add(widget.childList.get(k1));
				widgetlist.add(current);
			} else if(current instanceof WidgetList) {
				WidgetList widgetlist2 = (WidgetList) current;
				widgetlist.add(widgetlist2.get(0));
				if((widget.eventMask & 8) != 0)
					if(widget.defaultText != null) {
						widgetlist.add(widget.defaultText);
						j++;
					} else if(Widget.renderLocked) {
						widgetlist.add(UiConstants.SELECT_BRACKET_TEXT);
						j++;
					}
				for(int l1 = 0; l1 < widget.childList.size(); l1++)
					widgetlist.add(widget.childList.get(l1));
				for(int i2 = 1; i2 < widgetlist2.size(); i2++)
					widgetlist.add(widgetlist2.get(i2));
			} else if(current == null) {
				// The Options heading is added only for two or more children, so a single child
				// collapses into a direct action further down.
				if(widget.childList.size() > 1)
					widgetlist.add(optionsItem);
				for(int k = 0; k < widget.childList.size(); k++)
					widgetlist.add(widget.childList.get(k));
			}
		} else if(widget != null && widget.childList != null && widget.isSelectable()) {
			if(widget.childList.size() == 1) {
				widgetlist.add(widget.childList.get(0));
			} else {
				widgetlist.add(new TextValue(optionsItem));
				for(int l = 0; l < widget.childList.size(); l++)
					widgetlist.add(widget.childList.get(l));
			}
		} else if(widget != null) {
			// A widget without children contributes only through eventMask bit 8, using its
			// defaultText, or SELECT_BRACKET_TEXT when renderLocked, as one counted entry.
			if((widget.eventMask & 8) != 0) {
				TextValue textvalue = null;
				if(widget.defaultText != null)
					textvalue = widget.defaultText;
				else if(Widget.renderLocked)
					textvalue = UiConstants.SELECT_BRACKET_TEXT;
				if(current instanceof TextValue) {
					widgetlist.add(new TextValue(optionsItem));
					widgetlist.add(textvalue);
					widgetlist.add(current);
					j++;
				} else if(current instanceof WidgetList) {
					WidgetList widgetlist1 = (WidgetList) current;
					widgetlist.add(widgetlist1.get(0));
					widgetlist.add(textvalue);
					j++;
					for(int i1 = 1; i1 < widgetlist1.size(); i1++)
						widgetlist.add(widgetlist1.get(i1));
				} else if(current == null) {
					widgetlist.add(textvalue);
					j++;
				}
			} else if(current instanceof TextValue) {
				widgetlist.add(current);
			} else if(current instanceof WidgetList) {
				WidgetList widgetlist3 = (WidgetList) current;
				widgetlist.add(widgetlist3.get(0));
				for(int j1 = 1; j1 < widgetlist3.size(); j1++)
					widgetlist.add(widgetlist3.get(j1));
			} else if(current == null)
				;
		} else if(current instanceof TextValue) {
			widgetlist.add(current);
		} else if(current instanceof WidgetList) {
			WidgetList widgetlist4 = (WidgetList) current;
			widgetlist.add(widgetlist4.get(0));
			for(int j2 = 1; j2 < widgetlist4.size(); j2++)
				widgetlist.add(widgetlist4.get(j2));
		}
		// A one-element list collapses to that element, so a lone option shows as the left label
		// rather than a menu. An empty list makes current null.
		if(widgetlist.size() == 1)
			current = widgetlist.get(0);
		else if(widgetlist.size() > 0)
			current = widgetlist;
		else if(widgetlist.size() == 0)
			current = null;
		// A non-selectable widget's caption takes over the right label, and the old right label
		// moves into the menu as its last entry. Example: title "Exit", caption "Details" and
		// current "Open" give [Options, Open, Exit] with "Details" on the right.
		if(widget != null && widget.caption != null && !widget.isSelectable()) {
			if(current instanceof TextValue) {
				WidgetList widgetlist5 = new WidgetList();
				widgetlist5.add(optionsItem);
				widgetlist5.add(current);
				if(pendingText != null && pendingText.length() > 0)
					widgetlist5.add(new TextValue(pendingText));
				current = widgetlist5;
			} else if(current instanceof WidgetList) {
				if(pendingText != null && pendingText.length() > 0) {
					WidgetList widgetlist6 = (WidgetList) current;
					widgetlist6.add(new TextValue(pendingText));
				}
			} else if(current == null)
				current = new TextValue(pendingText);
			pendingText = widget.caption.value;
		} else if(widget != null && widget.caption != null)
			pendingText = widget.caption.value;
		return j;
	}

	public final void paintContent(GfxContext g1) {
		// Rebuilding on every paint keeps the menu in step with the focused widget. An open menu
		// whose tree shrank to one entry or nothing is then closed.
		buildOptions();
		layout();
		if(opened && (current == null || (current instanceof TextValue))) {
			opened = false;
			path.removeAll();
		}
		if(opened)
			paintSubMenu(g1, current);
		// Labels are drawn only when KeyMapper.isVibrateOn() is true. While closed they show the
		// current single entry or heading and pendingText. While open they show Select and Cancel.
		if(KeyMapper.isVibrateOn())
			if(!opened)
				paintLabels(g1, selectedText(current), pendingText);
			else
				paintLabels(g1, selectLabel, cancelLabel);
	}

	/**
	 * A new SubMenu is built on each paint when the tree is a list. Its column grows upward from
	 * this bar's top edge (posY) and writes wrapped indices back into path.
	 */
	private void paintSubMenu(GfxContext g1, SerialObject serialobject) {
		if(serialobject instanceof WidgetList) {
			subMenu = new SubMenu(this);
			subMenu.items = (WidgetList) serialobject;
			subMenu.itemHeight = rowHeight;
			subMenu.indent = 0;
			if(style != null)
				subMenu.setSkin(style);
			else
				subMenu.setSkin(skin);
			subMenu.top = posY;
			subMenu.inactive = inactive;
		}
		if(subMenu != null) {
			subMenu.top = posY;
			subMenu.paintItems(g1, path, 0);
		}
	}

	private void paintLabels(GfxContext g1, String s, String s1) {
		g1.setColor(skin.textColor);
		TextFont font = TextFont.create(skin.decoration, skin.fontStyle, skin.fontSize);
		g1.setFont(font);
		int i = font.getHeight();
		// The left label is 5px in from the left edge and the right label 5px in from the right
		// edge. Both are centred vertically.
		if(s != null)
			g1.drawText(s, drawX + 5, drawY + (drawHeight - i) / 2, 20);
		if(s1 != null) {
			int j = font.charsWidth(s1.toCharArray(), 0, s1.length());
			g1.drawText(s1, drawX + (drawWidth - j) - 5, drawY + (drawHeight - i) / 2, 20);
		}
		// The arrows form a cross around the bar's horizontal centre, and each appears only when
		// the owner reports 1 for its direction. If the owner throws, the exception is printed and
		// the remaining arrows are not drawn.
		try {
			if(inactive2)
				return;
			if(owner.navigator != null) {
				if(owner.canMoveUp() == 1) {
					iconLeft.setPosition((drawWidth / 2 - iconLeft.width) - iconLeft.height / 2,
							drawY + drawHeight / 2 - iconLeft.height / 2);
					iconLeft.paint(g1);
				}
				if(owner.canMoveDown() == 1) {
					iconRight.setPosition(drawWidth / 2 + iconRight.height / 2 + iconRight.height % 2,
							drawY + drawHeight / 2 - iconRight.height / 2);
					iconRight.paint(g1);
				}
				if(owner.hasScrollUp() == 1) {
					iconUp.setPosition(drawWidth / 2 - iconUp.width / 2,
							(drawY + drawHeight / 2 - iconUp.height) - iconUp.width / 2);
					iconUp.paint(g1);
				}
				if(owner.hasScrollDown() == 1) {
					iconDown.setPosition(drawWidth / 2 - iconDown.width / 2,
							drawY + drawHeight / 2 + iconDown.width / 2 + iconDown.width % 2);
					iconDown.paint(g1);
				}
			}
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return;
	}

	public final void layoutContent() {
		iconLeft.layout();
		iconRight.layout();
		iconUp.layout();
		iconDown.layout();
		// The row fits the font or the up and down arrows stacked around the centre, whichever is
		// taller. Example: font 14, arrow 8 high and 10 wide gives max(14, 8*2+10) = 26.
		rowHeight = Math.max(TextFont.create(skin.decoration, skin.fontStyle, skin.fontSize).getHeight(), iconUp.height
				* 2 + iconUp.width);
		// With vibrate off the bar gets zero height, which matches setWidth returning 0.
		if(KeyMapper.isVibrateOn()) {
			if(drawHeight < rowHeight)
				drawHeight = rowHeight;
		} else
			drawHeight = 0;
	}

	/**
	 * Returns 1 when the key was consumed and 0 otherwise. The rebuild first makes sure path
	 * indexes the same tree that was painted.
	 */
	public final int handleKey(int i) {
		buildOptions();
		boolean flag = true;
		boolean flag1 = opened;
		// j is the deepest level's index in path and l its selection, with l defaulting to 1 when
		// nothing is open.
		int j = path.size() - 1;
		int k = path.size();
		int l = 1;
		if(j >= 0)
			l = ((IntValue) path.get(path.size() - 1)).value;
		// Key 101 while open walks path down to the chosen entry. A submenu opens one level deeper
		// at entry 1, and a plain entry is reported with its whole path. In debug mode it only
		// closes the menu and leaves path as it is.
		if(i == 101) {
			if(opened) {
				if(!KeyMapper.isDebugMode()) {
					WidgetList widgetlist = (WidgetList) current;
					SerialObject serialobject = null;
					for(int j1 = 0; j1 < path.size(); j1++) {
						serialobject = widgetlist.get(((IntValue) path.get(j1)).value);
						if(j1 != path.size() - 1)
							widgetlist = (WidgetList) serialobject;
					}
					if(serialobject instanceof WidgetList)
						path.add(new IntValue(1));
					else
						queueKeyEvent(101);
				} else {
					opened = false;
				}
			} else if(current != null)
				if(current instanceof TextValue) {
					ReturnObject returnobject = new ReturnObject();
					returnobject.name = TextValue.toStr((TextValue) current);
					returnobject.index = 16;
					returnobject.count = 101;
					Vector vector = null;
					// Results are queued in a shared Vector under this key in owner.attributes for the
					// owner to consume.
					vector = (Vector) owner.attributes.get("WELTALIN_RET_OBJECT");
					if(vector == null)
						vector = new Vector();
					vector.addElement(returnobject);
					owner.attributes.put("WELTALIN_RET_OBJECT", vector);
				} else {
					opened = true;
					path.add(new IntValue(1));
				}
			flag = true;
		} else if(i == 102) {
			if(opened) {
				opened = false;
				path.removeAll();
			} else {
				// Key 102 while closed reports the right label. With no right label it returns 0
				// and the key is not consumed.
				ReturnObject returnobject1 = new ReturnObject();
				if(pendingText == null || pendingText.length() < 1)
					return 0;
				returnobject1.name = pendingText;
				returnobject1.index = 16;
				returnobject1.count = 102;
				Vector vector1 = null;
				vector1 = (Vector) owner.attributes.get("WELTALIN_RET_OBJECT");
				if(vector1 == null)
					vector1 = new Vector();
				vector1.addElement(returnobject1);
				owner.attributes.put("WELTALIN_RET_OBJECT", vector1);
			}
			flag = true;
		} else if(!opened)
			flag = false;
		else if(i == 205) {
			WidgetList widgetlist1 = (WidgetList) current;
			SerialObject serialobject1 = null;
			for(int k1 = 0; k1 < path.size(); k1++) {
				serialobject1 = widgetlist1.get(((IntValue) path.get(k1)).value);
				if(k1 != path.size() - 1)
					widgetlist1 = (WidgetList) serialobject1;
			}
			if(serialobject1 instanceof WidgetList)
				path.add(new IntValue(1));
			else
				queueKeyEvent(205);
			flag = true;
		} else if(i == 201) {
			if(j < 1) {
				opened = false;
				path.removeAll();
			} else {
				path.removeAt(j);
			}
			flag = true;
		} else if(i == 202) {
			// Right enters a submenu only; on a plain entry it leaves the path as it is.
			WidgetList widgetlist2 = (WidgetList) current;
			SerialObject serialobject2 = null;
			for(int l2 = 0; l2 < path.size(); l2++) {
				serialobject2 = widgetlist2.get(((IntValue) path.get(l2)).value);
				if(l2 != path.size() - 1)
					widgetlist2 = (WidgetList) serialobject2;
			}
			if(serialobject2 instanceof WidgetList)
				path.add(new IntValue(1));
			flag = true;
		} else if(i == 203) {
			// Keys 203 and 204 move the deepest selection by one with no bounds check.
			// SubMenu.paintItems wraps the value on the next paint: with 3 entries, moving up from
			// 1 gives 0, which becomes 3.
			path.setAt(new IntValue(l - 1), j);
			flag = true;
		} else if(i == 204) {
			path.setAt(new IntValue(l + 1), j);
			flag = true;
		}
		// Asks the owner for a full repaint when path got shorter or the menu closed while
		// handling this key.
		if(k > path.size() || flag1 && !opened)
			owner.forceRepaint = true;
		int l1;
		if(flag)
			l1 = 1;
		else
			l1 = 0;
		return l1;
	}

	/**
	 * Follows path from the top list and collects each chosen entry's text, using the heading for
	 * a submenu. Example: path [1,1] over [Options, [Edit, Copy], Quit] gives ["Edit", "Copy"].
	 */
	private WidgetList currentPath() {
		WidgetList widgetlist = new WidgetList(path.size());
		WidgetList widgetlist1 = (WidgetList) current;
		for(int i = 0; i < path.size(); i++) {
			SerialObject serialobject = widgetlist1.get(((IntValue) path.get(i)).value);
			widgetlist.add(new TextValue(selectedText(serialobject)));
			if(i != path.size() - 1)
				widgetlist1 = (WidgetList) serialobject;
		}
		return widgetlist;
	}

	// Posts the selected path as a return object and closes the menu.
	private void queueKeyEvent(int i) {
		ReturnObject returnobject = new ReturnObject();
		returnobject.values = currentPath();
		WidgetList widgetlist;
		if((widgetlist = returnobject.values) != null)
			returnobject.name = TextValue.toStr((TextValue) widgetlist.get(widgetlist.size() - 1));
		returnobject.index = 16;
		returnobject.count = i;
		Vector vector = null;
		vector = (Vector) owner.attributes.get("WELTALIN_RET_OBJECT");
		if(vector == null)
			vector = new Vector();
		vector.addElement(returnobject);
		owner.attributes.put("WELTALIN_RET_OBJECT", vector);
		opened = false;
		path.removeAll();
	}

	public final int queueEvent(int i, int j) {
		// A press inside the bar checks the arrow icons first and sends them to the owner as keys
		// 201 to 204, returning 3. Otherwise, a press within 10px past the left label's width acts
		// as key 101 and one within 10px of the right label acts as key 102. The result is 1 even
		// when neither label is hit.
		if(posX <= i && posX + width >= i && posY <= j && posY + height >= j) {
			try {
				if(!inactive2 && owner.navigator != null) {
					if(owner.canMoveUp() == 1 && iconLeft.hitTest(i, j, 0) > 0) {
						owner.handleKey(201, false);
						return 3;
					}
					if(owner.canMoveDown() == 1 && iconRight.hitTest(i, j, 0) > 0) {
						owner.handleKey(202, false);
						return 3;
					}
					if(owner.hasScrollUp() == 1 && iconUp.hitTest(i, j, 0) > 0) {
						owner.handleKey(203, false);
						return 3;
					}
					if(owner.hasScrollDown() == 1 && iconDown.hitTest(i, j, 0) > 0) {
						owner.handleKey(204, false);
						return 3;
					}
				}
			} catch(Exception exception) {
				exception.printStackTrace();
			}
			TextFont font = TextFont.create(skin.decoration, skin.fontStyle, skin.fontSize);
			if(!opened) {
				if(posX + font.stringWidth(selectedText(current)) + 10 >= i)
					handleKey(101);
				else if(posX + width - font.stringWidth(pendingText) - 10 <= i)
					handleKey(102);
			} else if(posX + font.stringWidth(selectLabel) + 10 >= i)
				handleKey(101);
			else if(posX + width - font.stringWidth(cancelLabel) - 10 <= i)
				handleKey(102);
			return 1;
		}
		// A press outside the bar while open goes down the submenu chain. It returns 2 when a row
		// was hit and 1 otherwise. A result of 0 means the press was not handled.
		if(opened)
			if(subMenu.queueEvent(i, j) == 1)
				return 2;
			else
				return 1;
		return 0;
	}

	public final int setWidth(int i) {
		int j;
		if(KeyMapper.isVibrateOn())
			j = super.setWidth(i);
		else
			j = 0;
		return j;
	}

	/**
	 * The menu argument is not used. The label comes only from the entry.
	 */
	public static String labelOf(PopupMenu popupmenu, SerialObject serialobject) {
		return labelText(serialobject);
	}
}
