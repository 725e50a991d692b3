/*
 * A widget that keeps an ordered Vector of child widgets. It lays them out in rows, paints only
 * those near the visible window, hit-tests them in order and searches them recursively. Children
 * added while the group has an owner take that owner, and take the group's event mask when they
 * have none. Named children, and unnamed children with a mask after they get a generated name, are
 * stored in owner.attributes. resetLayout and removeChildRefs undo these registrations down the
 * tree. Layout, paint and culling read the static viewTop, viewHeight and marginTop.
 */
package unnamed;

import java.util.Vector;

/**
 * A widget with an ordered child list; extraFlags 2 marks it as a container.
 */
public class ComponentGroup extends Widget {

	/**
	 * Null until the first addChild; each method that reads it checks for null first.
	 */
	public Vector children;

	public ComponentGroup() {
		extraFlags = 2;
	}

	/**
	 * Negative sizes are read by the parent's layoutContent as percentages. skin is replaced only
	 * when one is given; dataSource is stored in parent.
	 */
	public ComponentGroup(int sizeX, int sizeY, int styleFlags, Style skin, SerialObject dataSource, TextValue textData) {
		extraFlags = 2;
		this.anchorX = sizeX;
		this.anchorY = sizeY;
		this.styleFlags = styleFlags;
		if (skin != null) {
			this.skin = skin;
		}
		this.parent = dataSource;

		if (textData != null) {
			this.text = textData.value;
		}
	}

	public ComponentGroup(TextValue id) {
		extraFlags = 2;
		this.text = TextValue.toStr(id);
	}

	/**
	 * Replaces skin and clears both limits. It then removes each child and its descendants from
	 * owner.attributes, resetting the owner's scroll for any focused one, before emptying the
	 * list. The owner's navigator is marked dirty.
	 */
	public final void resetLayout() {
		skin = new Style();
		limitX = unsetValue;
		limitY = unsetValue;

		if (children != null) {
			// Children of a group that has no owner yet were never registered with one.
			for (int i = 0; owner != null && i < children.size(); i++) {
				Widget wid = (Widget) children.elementAt(i);
				if (wid.text != null) {
					this.owner.attributes.remove(wid.text);
				}
				if (wid.focusedFlag) {
					this.owner.resetScroll();
				}
				if (wid instanceof ComponentGroup) {
					// The loop has already unregistered this nested group itself; removeChildRefs
					// clears its descendants.
					removeChildRefs((ComponentGroup) wid);
				}
			}
			children.removeAllElements();
		}
		if (owner != null) {
			owner.navigator.dirty = true;
			if (focusedFlag) {
				owner.resetScroll();
			}
		}

	}

	/**
	 * Depth-first search by reference (==), stopping at the first match. The group itself is never
	 * compared, and an empty list gives false.
	 */
	public final boolean containsChild(Widget target) {
		Widget c = null;
		boolean flag = false;

		if (children == null) {
			return false;
		}

		for (int i = 0; i < children.size(); i++) {
			c = (Widget) children.elementAt(i);
			if (target == c) {
				flag = true;

			} else if (c instanceof ComponentGroup) {
				flag = ((ComponentGroup) c).containsChild(target);
			}
			if (flag) {
				break;
			}
		}
		return flag;
	}

	public static boolean hasNextInside() {
		return false;
	}

	/**
	 * Nested groups recurse through this override, so the flag reaches the whole subtree.
	 */
	public void setFocused(boolean _focused) {
		focusedFlag = _focused;
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				((Widget) children.elementAt(i)).setFocused(_focused);
			}
		}
	}

	public static boolean hasPreviousInside() {
		return false;
	}

	/**
	 * Nested groups are searched first, and a non-null result ends the loop. A leaf ends the loop
	 * when its bottom edge is at or below viewTop + viewHeight + marginTop and its mapKeyCode is
	 * not -1. A leaf above that line resets child to null.
	 */
	public final Widget findChildAt(int keyCode) {
		Widget child = null;
		int code = -1;
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				child = (Widget) children.elementAt(i);
				if (child instanceof ComponentGroup) {
					child = ((ComponentGroup) child).findChildAt(keyCode);
					if (child != null) {
						break;
					}
				} else if (child.posY + child.height >= viewTop + viewHeight + marginTop) {
					code = child.mapKeyCode(keyCode);
					if (code != -1) {
						break;
					}
				} else {
					child = null;
				}
			}
		}
		return child;
	}

	public boolean isPressable() {
		return false;
	}

	public boolean isClickable() {
		return false;
	}

	public void onKeyAction(int position) {
	}

	/**
	 * True if this skin has a label or fontName, or any descendant reports content.
	 */
	public final boolean hasContent() {
		if (skin.label != null || skin.fontName != null) {
			return true;
		}
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				if (((Widget) children.elementAt(i)).hasContent()) {
					return true;
				}
			}
		}
		return false;
	}

	public void paintContent(GfxContext g) {
		paintChildren(g);
	}

	public final void paintChildren(GfxContext g) {
		if (children == null) {
			return;
		}

		Widget c = null;
		for (int i = 0; i < children.size(); i++) {
			c = ((Widget) children.elementAt(i));
			paintChild(g, c);
		}
	}

	/**
	 * The first child returning a positive value wins. The group's own Widget test runs only when
	 * no child claims the point.
	 */
	public int hitTest(int x, int y, int _event) {
		int h = 0;
		if (children != null) {
			Widget o;
			for (int i = 0; i < children.size(); ++i) {
				o = (Widget) this.children.elementAt(i);
				if ((h = o.hitTest(x, y, _event)) > 0) {
					return h;
				}
			}
		}

		return super.hitTest(x, y, _event);
	}

	/**
	 * Children flow left to right from the current drawX and drawY, with skin.height as the gap
	 * between them. A child with styleFlags bit 2 ends its row, so the next child starts back at
	 * the left padding, rowHeight plus skin.width lower. Size example: anchorX -50 with width 200,
	 * paddings 4 and 4, skin.height 2 and border 1 gives 100 - 8 - 4 - 2 = 86.
	 */
	public void layoutContent() {
		if (children == null) {
			return;
		}
		Widget wid = null;
		int rowHeight = 0;
		int finalHeight = drawY + drawHeight;
		int startY = drawY;
		boolean rowEnded = false;
		if (focusedFlag) {
			layoutDepth += 1;
		}
		for(int i = 0; i < children.size(); ++i) {
			// the previous child ended its row: start a new one
			if(rowEnded) {
				rowEnded = false;
				drawX = posX + skin.paddingLeft + skin.borderWidth;
				drawY += rowHeight + skin.width;
				rowHeight = 0;
			}

			wid = (Widget)children.elementAt(i);
			// These locals shadow the fields; the group's own position is read as this.posX and
			// this.posY.
			int posX = drawX;
			int posY = drawY;
			// negative limits are percentages of this group's size
			if(wid.limitX != unsetValue || wid.limitY != unsetValue) {
				if(wid.limitX < 0) {
					// For example, limitX -25 with posX 10, width 200, paddingLeft 4 and
					// skin.height 2 gives 10 + 50 - 4 - 2 = 54.
					posX = this.posX + wid.limitX * -1 * this.width / 100 - skin.paddingLeft - skin.height;
				} else {
					posX = this.posX + wid.limitX;
				}

				if(wid.limitY < 0) {
					posY = this.posY + wid.limitY * -1 * this.height / 100 - skin.paddingLeft - skin.width;
				} else {
					posY = this.posY + wid.limitY;
				}
			}

			wid.setPosition(posX, posY);
			int width = wid.anchorX >= 0 ? wid.anchorX : wid.anchorX * this.width * -1 / 100 - (skin.paddingLeft + skin.paddingRight) - 2 * skin.height - 2 * skin.borderWidth;
			int height = wid.anchorY >= 0 ? wid.anchorY : wid.anchorY * this.height * -1 / 100 - (skin.paddingTop + skin.paddingBottom) - 2 * skin.width - 2 * skin.borderWidth;
			wid.setSize(width, height);
			wid.layout();
			rowHeight = Math.max(rowHeight, wid.height);
			drawX += wid.width + skin.height;
			if((wid.styleFlags & 2) != 0) {
				rowEnded = true;
			}

			// finalHeight starts at the current bottom, so drawHeight never shrinks below its
			// previous value.
			if(finalHeight < wid.posY + wid.height) {
				finalHeight = wid.posY + wid.height;
			}
		}

		drawHeight = finalHeight - startY;

		if (focusedFlag) {
			layoutDepth -= 1;
		}
	}

	/**
	 * A child that only partly overlaps the window is painted whole.
	 */
	public static void paintChild(GfxContext g, Widget child) {
		if (child.posY + child.height < viewTop || child.posY > viewTop + viewHeight + marginTop) {
			return;
		}

		child.paint(g);
	}

	/**
	 * Nested groups are cleared before their own entry is handled. It always uses this.owner, so
	 * this group must have an owner. The children stay in their lists.
	 */
	public final void removeChildRefs(ComponentGroup parent) {
		Vector c = parent.children;
		Widget wid = null;
		for (int i = 0; c != null && c.size() > i; i++) {
			wid = (Widget) c.elementAt(i);
			if (wid instanceof ComponentGroup) {
				removeChildRefs((ComponentGroup) wid);
			}
			if (wid.text != null) {
				this.owner.attributes.remove(wid.text);
			}
			if (wid.focusedFlag) {
				this.owner.resetScroll();
			}
		}
	}

	/**
	 * Recursion stays on this, so descendants with mask 0 inherit this group's eventMask, not
	 * their direct parent's. Each descendant gets the owner before its own subtree is visited.
	 */
	public final void registerChildren(ComponentGroup other) {
		Vector c = other.children;
		Widget wid = null;
		for (int i = 0; c != null && c.size() > i; i++) {
			wid = (Widget) c.elementAt(i);
			wid.owner = this.owner;
			if (wid instanceof ComponentGroup) {
				registerChildren((ComponentGroup) wid);
			}
			if (wid.eventMask == 0) {
				wid.eventMask = eventMask;
			}

			if (wid.text != null) {
				this.owner.attributes.put(wid.text, wid);
			} else if (wid.eventMask != 0) {
				// Children without a name but with an event mask get a generated unique key from
				// the owner's name counter.
				wid.text = MobiletScreen.autoNamePrefix + owner.autoNameCount;
				owner.autoNameCount += 1;
				this.owner.attributes.put(wid.text, wid);
			}
		}
	}

	/**
	 * Clears the child's focus. Registration happens only when this group already has an owner;
	 * otherwise it waits until this group is itself added to an owned group. Example: with
	 * autoNameCount 3, an unnamed child with a mask is named prefix + 3, and the count becomes 4.
	 */
	public final void addChild(Widget wid) {
		if (children == null) {
			children = new Vector();
		}
		children.addElement(wid);
		wid.focusedFlag = false;
		if (this.owner != null) {
			wid.owner = this.owner;
			if (wid instanceof ComponentGroup) {
				((ComponentGroup) wid).owner = this.owner;
				registerChildren((ComponentGroup) wid);
			}

			if (wid.eventMask == 0) {
				wid.eventMask = this.eventMask;
			}

			if (wid.text != null) {
				this.owner.attributes.put(wid.text, wid);
			} else if (wid.eventMask != 0) {
				wid.text = MobiletScreen.autoNamePrefix + owner.autoNameCount;
				owner.autoNameCount += 1;
				this.owner.attributes.put(wid.text, wid);
			}
		}
	}
}
