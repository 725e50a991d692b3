/*
 * Implements a drop-down selector: a closed field shows the current value beside an arrow icon,
 * and an open state paints a list of up to maxVisibleItems rows above or below the field,
 * whichever fits. layoutContent builds the inner field lazily, as an editable TextInput or a
 * read-only TextLayout, so it must run before painting or key handling. handleKey, getTextWidth
 * and hitTest change expanded and selectedIndex, and the next paintContent rebuilds the rows, the
 * scroll bar and the command labels in childList from that state. Keys typed while the list is
 * open are collected by multi-tap into typedText, which paint uses to jump to the first matching
 * item.
 */
package unnamed;

import java.util.Vector;

public final class DropdownList extends ComponentGroup {
  /**
   * True while the option list is open; handleKey, getTextWidth and hitTest toggle it and
   * paintContent reads it.
   */
  public boolean expanded;
  public WidgetList items;
  public String value;
  public Style listStyle, style;
  public ThumbnailItem arrowIcon;
  /**
   * Selection saved when the list opens, restored when it is cancelled.
   */
  public int savedIndex;
  /**
   * Index into items of the highlighted option; paintContent clamps a negative value to 0.
   */
  public int selectedIndex;
  public ComponentGroup listArea;
  /**
   * How many rows the selected item sits below the first row shown; hitTest subtracts it to map a
   * tap to an index.
   */
  public int scrollOffset;
  public static int maxVisibleItems = 3;
  public TextLayout textField = null;
  public String typedText;

  /**
   * Row widgets reused between paints, sized by maxVisibleItems at construction.
   */
  public TextLayout optionItems[];
  public int arrowWidth = 13;
  public boolean editable;
  /**
   * selectedIndex the rows were last built for; -1 forces a rebuild on the next open paint.
   */
  public int renderedIndex;

  public int visibleRows;
  // Rows the open list shows, fewer than maxVisibleItems when it was shrunk to fit the screen.
  private int rowsShown;

  /**
   * lastKeyTime, repeatDelay, lastKey and repeatCount hold the multi-tap state used by
   * handleKeyInput.
   */
  public long lastKeyTime = 0;
  public long repeatDelay = 800;
  public int lastKey = 0;
  public int repeatCount = 1;
  public ScrollBar scrollbar;
  public int maxLength;
  /**
   * Passed to the TextInput's queueKeyEvent when it is created, and reset to 0 on confirm.
   */
  private int clearOnNextInput;

  public DropdownList() {
    expanded = false;
    savedIndex = 0;
    selectedIndex = 0;
    scrollOffset = 0;
    textField = null;
    renderedIndex = -1;
    visibleRows = 1;
    // Only this constructor takes the delay from KeyMapper; the other keeps the 800 ms default.
    repeatDelay = KeyMapper.getIdleTimeoutMs();
    lastKey = 0;
    repeatCount = 1;
    lastKeyTime = 0;
    maxLength = -1;
    clearOnNextInput = 0;

    
    extraFlags = 8;



    parent = new TextValue("-1");

    typedText = new String();



    optionItems = new TextLayout[maxVisibleItems];



    childList = new WidgetList();


    // childList holds the command label; CHANGE_TEXT is the label getTextWidth accepts to open the
    // list.
    childList.add(UiConstants.CHANGE_TEXT);
  }

  public DropdownList(TextValue aValue, int anchorX, int anchorY, int vAlign, Style style, SerialObject parentObj, TextValue text, WidgetList items) {
    expanded = false;
    savedIndex = 0;
    selectedIndex = 0;
    scrollOffset = 0;
    textField = null;
    renderedIndex = -1;
    visibleRows = 1;
    lastKey = 0;
    repeatCount = 1;
    lastKeyTime = 0;
    maxLength = -1;
    clearOnNextInput = 0;

    
    extraFlags = 8;

    // aValue must not be null, as its value is read at once.
    this.value = aValue.value;
    this.anchorX = anchorX;
    this.anchorY = anchorY;
    styleFlags = vAlign;
    parent = parentObj;
    if (text != null) this.text = text.value;

    this.items = items;

    if (style != null) {
      this.style = style.copy();
      // The skin is a white-filled copy of the style; with no style given, skin is not set here.
      skin = style.copy();
      skin.fillColor = 0xffffff;
    } else {
      this.style = new Style();
    }


    Style arrowStyle = this.style.copy();
    // The arrow cell gets its own fill and horizontal alignment and no border, independent of the
    // field style.
    arrowStyle.fillColor = 0xc0d9e0;
    arrowStyle.horizontalAlign = 1;
    arrowStyle.borderWidth = 0;


    arrowIcon = new ThumbnailItem(arrowWidth, anchorY, 0, arrowStyle, null, new TextValue("dd.png"), new TextValue("components"), true);

    // Copied before borderWidth is cleared on the next line, so the option rows keep the caller's
    // border width.
    listStyle = this.style.copy();

    this.style.borderWidth = 0;

    typedText = new String();



    optionItems = new TextLayout[maxVisibleItems];



    childList = new WidgetList();


    childList.add(UiConstants.CHANGE_TEXT);

  }

  /**
   * Dropping textField forces layoutContent to rebuild it, so a change of editable mode takes effect
   * on the next layout.
   */
  public final void queueEvent(int editable, int maxLen) {
    this.editable = (editable == 1);
    textField = null;
    maxLength = maxLen;
  }

  public final void setValue(TextValue aValue) {
    if (textField != null) {
      textField.setText2(aValue);
    }

    value = aValue.value;
  }

  public final TextValue getValue() {
    return (textField == null) ? new TextValue(value) : textField.getText();
  }

  public final void selectItem(int idx) {
    if (idx < items.size()) {
      TextValue aValue = (TextValue) items.get(idx);

      value = aValue.value;

      selectedIndex = idx;
    }

    if (textField != null) {
      textField.setText2(new TextValue(value));
    }
  }

  public final void queueKeyEvent(int flag) {
    clearOnNextInput = flag;

    if (textField != null) ((TextInput) textField).queueKeyEvent(clearOnNextInput);
  }

  public final void layoutContent() {
    // The field is built lazily: an editable TextInput when editable, otherwise a
    // read-only TextLayout.
    if (textField == null) {
      if (editable) {
        // Width leaves room for the arrow: with drawWidth 100, arrowWidth 13 and style.height 4
        // the field is 83 wide.
        textField = new TextInput(new TextValue(value),
        drawWidth - arrowWidth - style.height,
        drawHeight, 1, style, null, new TextValue((text != null) ? text : ""), 0, visibleRows, 0, maxLength);
        ((TextInput) textField).caretEnabled = editable;

        ((TextInput) textField).caretPosition = 0;

        ((TextInput) textField).queueKeyEvent(clearOnNextInput);

        // the text field inherits only the 0x4 and 0x800 event bits
        int inheritedMask = 0;
        if ((eventMask & 0x4) != 0) {
          inheritedMask = 0x4;
        }





        if ((eventMask & 0x800) != 0) {
          inheritedMask |= 0x800;
        }
        textField.eventMask = inheritedMask;
      } else {
        textField = new TextLayout(new TextValue(value),
        drawWidth - arrowWidth - style.height,
        drawHeight, 1, style, null, null, 0);
      }
    }

    // Position, size and focus are reapplied on every layout so the field follows the dropdown
    // after moves or resizes.
    textField.setFocused(focusedFlag);
    textField.setPosition(drawX + skin.paddingLeft, drawY + skin.width);
    textField.height = drawHeight;
    textField.width = (drawWidth - arrowWidth - skin.height);
    textField.layout();

    // The dropdown grows to fit the field plus vertical padding but never shrinks here.
    int minHeight = skin.paddingTop + skin.paddingBottom + textField.height;
    if (minHeight > drawHeight) drawHeight = minHeight;

    // The arrow is pinned to the right edge inside padding and border, as wide as its anchorX and
    // as tall as the field.
    arrowIcon.setPosition(posX + width - arrowWidth - skin.paddingRight - skin.borderWidth, drawY);
    arrowIcon.height = drawHeight;
    arrowIcon.width = arrowIcon.anchorX;
    arrowIcon.layout();
  }

  public final void setFocused(boolean focused) {
    if (textField != null) textField.setFocused(focused);
    super.setFocused(focused);
  }

  public final void setFocusedFlag(int focused) {
    // textField is created only by layout, so force one layout pass before touching it.
    if (textField == null) {
      // layoutDepth is raised around the forced layout and restored afterwards.
      layoutDepth++;
      this.layout();
      layoutDepth--;
    }

    textField.setFocusedFlag(focused);

    super.setFocusedFlag(focused);
  }

  public final void paintContent(GfxContext fb) {
    // textField is null until layoutContent has run, so paint must follow a layout.
    if (textField.owner == null) {
      textField.owner = owner;
    }

    if (!expanded) {
      textField.setFocused(focusedFlag);



      if (textField instanceof TextInput) {
        ((TextInput) textField).caretEnabled = editable;
      }

      textField.paint(fb);
    }

    arrowIcon.paint(fb);

    if (expanded) {

      textField.setFocused(false);
      textField.paint(fb);

      // Start with at most maxVisibleItems rows, fewer when there are fewer items.
      int visibleCount = maxVisibleItems;

      if (items.size() < maxVisibleItems) visibleCount = items.size();

      // A new list area is built on every open paint, so rows are re-added to it each time below.
      listArea = new ComponentGroup(this.width - arrowWidth,
      visibleCount * drawHeight, styleFlags, skin, null, null);

      int topMargin = 0;
      if (owner.overlay != null) topMargin = owner.overlay.height;

      int bottomMargin = 0;
      if (owner.menu != null) bottomMargin = owner.menu.height;

      // place the list above the field if it fits, else below; shrink it until one fits
      while (visibleCount > 0) {
        // For example posY 200, height 20 and 3 rows make a 60-high list, placed above when 140 is
        // at or below viewTop plus the overlay height; otherwise one row is dropped and the test
        // repeats.
        listArea.setSize(this.width - arrowWidth, visibleCount * height);

        if (posY - listArea.height >= Widget.viewTop + topMargin) {
          listArea.setPosition(posX, posY - listArea.height + 1);
          break;
        } else if (posY + height + listArea.height < Widget.viewTop + owner.childY - bottomMargin) {
          listArea.setPosition(posX, posY + height - 1);
          break;
        }

        visibleCount--;
      }
      // rowsShown may be 0 when no row count fits; hitTest and onKeyAction divide by the list
      // height using it.
      rowsShown = visibleCount;

      if (selectedIndex < 0) selectedIndex = 0;

      // Typed text may move selectedIndex before the visible window is chosen.
      findPrefixMatch();

      // The window starts at the selection but is pulled back to end at the last item: with 10
      // items, 3 rows and selection 8, first becomes 7 and scrollOffset 1.
      int first = selectedIndex;
      if ((first + visibleCount) >= items.size()) {
        first = items.size() - visibleCount;
      }
      scrollOffset = selectedIndex - first;

      boolean rebuild = false;
      for (int i = 0; i < visibleCount; i++) {
        // Rows are rebuilt only when a slot is empty or the selection moved since the last paint,
        // so repeated paints reuse the same widgets.
        if (optionItems[i] == null || renderedIndex != selectedIndex) {
          rebuild = true;

          TextValue aValue = (TextValue) items.get(i + first);
          optionItems[i] = new TextLayout(aValue, -100, -1, 2, listStyle, null, null, 0);

          // Rows share the list height less one pixel: a 60-high list with 3 rows gives rows 19
          // high at offsets 0, 19 and 38.
          optionItems[i].setPosition(listArea.posX, listArea.posY + ((listArea.height - 1) / visibleCount) * i);
          optionItems[i].setAnchor(listArea.width, (listArea.height - 1) / visibleCount);
        }

        listArea.addChild(optionItems[i]);
        optionItems[i].setHighlighted(1);

        if ((i + first) == selectedIndex) {
          optionItems[i].focusedFlag = true;
        } else {
          optionItems[i].focusedFlag = false;
        }
      }

      renderedIndex = selectedIndex;

      if (rebuild) {



        // Any change of rows stops the engine timer named in WidgetServices.
        WidgetServices.engine.stopTimer(WidgetServices.timerOwner, WidgetServices.timerName);
      }


      if (scrollbar == null) {
        scrollbar = new ScrollBar();

      }

      scrollbar.target = this;
      scrollbar.owner = owner;
      scrollbar.setPosition(posX + width - arrowWidth - style.paddingRight - skin.borderWidth, listArea.posY);
      // On the last item the scroll position is set to the full content height so the thumb sits
      // at the end; otherwise it is selectedIndex times the row height.
      if (selectedIndex == (items.size() - 1)) {
        scrollbar.setScrollState(items.size() * height, listArea.height, items.size() * height, 0);
      } else {
        scrollbar.setScrollState(items.size() * height, listArea.height, selectedIndex * height, 0);
      }

      scrollbar.layout();

      listArea.layout();
      listArea.paint(fb);

      scrollbar.paint(fb);

      // While open the command label becomes SELECT_TEXT and the caption CANCEL_TEXT; the closed
      // branch restores CHANGE_TEXT.
      childList.removeAll();


      childList.add(UiConstants.SELECT_TEXT);

      caption = UiConstants.CANCEL_TEXT;
    } else {

      textField.setFocused(focusedFlag);

      if (caption == null) {
        caption = textField.caption;
      }


      childList.removeAll();


      childList.add(UiConstants.CHANGE_TEXT);
    }

    if (caption == null)
      caption = textField.caption;
  }

  /**
   * Dispatches a command label rather than measuring text: CANCEL closes and restores savedIndex,
   * DELETE goes to the field, CHANGE and SELECT act as key 0xcd. Returns 1 when the label was
   * handled and 0 otherwise.
   */
  public final int getTextWidth(TextValue key) {
    if (expanded && key.matches(UiConstants.CANCEL_TEXT) == 1) {

      expanded = false;
      typedText = "";
      caption = null;
      // Closing asks the owner for a full repaint and forces the rows to be rebuilt on the next
      // open.
      owner.pendingFull = true;
      selectedIndex = savedIndex;
      renderedIndex = -1;
      WidgetServices.engine.stopTimer(WidgetServices.timerOwner, WidgetServices.timerName);

      return 1;
    }

    if (key.matches(UiConstants.DELETE_TEXT) == 1) {
      return textField.getTextWidth(key);
    }

    if (key.matches(UiConstants.CHANGE_TEXT) == 1) {
      childList.removeAll();
      return handleKey(0xcd);
    }

    if (expanded && key.matches(UiConstants.SELECT_TEXT) == 1) {
      return handleKey(0xcd);
    }

    return 0;
  }

  public final void setText3(TextValue aValue) {
    // Null or empty text is ignored, so the current value stays.
    if (aValue == null || aValue.length() == 0) {
      return;
    }

    value = aValue.value;

    if (textField == null) {
      value = aValue.value;
    } else {
      textField.setText2(aValue);
    }
  }

  public final int handleKey(int keyCode) {
    int result = 0;
    // Remembered so that any path which closes the list can trigger the repaint and timer stop at
    // the end.
    boolean wasExpanded = expanded;



    if (!expanded) {
      // While closed, 0xcd opens the list and other keys reach the field only when it is editable.
      if (keyCode == 0xcd) {
        // A list without options does not open, as there is nothing to show or confirm.
        if (items == null || items.size() == 0) {
          return result;
        }

        expanded = true;

        caption = UiConstants.CANCEL_TEXT;
        result = 1;

        savedIndex = selectedIndex;
        
      } else if (editable) {
        result = textField.handleKey(keyCode);
      }
    } else if (expanded && keyCode == 0xcd) {
      // While open, 0xcd confirms: the list closes, typed text is cleared and the item at
      // selectedIndex becomes the value.
      expanded = false;
      caption = textField.caption;
      typedText = "";

      if (editable) {
        ((TextInput) textField).queueKeyEvent(0);
        clearOnNextInput = 0;
      }

      TextValue aValue = (TextValue) items.get(selectedIndex);
      setValue(aValue);

      // The dropdown adds itself to the owner again after confirming.
      if (owner != null) owner.addChild(this);

      // Event bit 0x40 appends a return object to the owner's "WELTALIN_RET_OBJECT" list rather
      // than replacing earlier ones.
      if ((eventMask & 0x40) != 0) {

        // The record carries the field text as name with index 64 and count 0xcd.
        ReturnObject returnObject = new ReturnObject();
        returnObject.name = text;
        returnObject.index = 64;
        returnObject.count = 0xcd;

        Vector returnList = (Vector) owner.attributes.get("WELTALIN_RET_OBJECT");
        if (returnList == null) {
          returnList = new Vector();
        }
        returnList.addElement(returnObject);
        owner.attributes.put("WELTALIN_RET_OBJECT", returnList);
        
      }

      result = 1;
    } else if (keyCode == 0xcb || (expanded && keyCode == 0xc9)) {
      if (items != null && items.size() > selectedIndex) {
        selectedIndex--;
      }

      result = 1;
    } else if ((!expanded && keyCode == 0xc9) || (!expanded && keyCode == 0xca)) {
      caption = textField.caption;

      expanded = false;

      typedText = "";

      selectedIndex = savedIndex;

      result = 1;
    } else if (keyCode == 0xcc || (expanded && keyCode == 0xca)) {
      // Moves down only while a next item exists, so the selection stops at the last item: with 5
      // items it never passes 4.
      if (items != null && items.size() > (selectedIndex + 1)) {
        selectedIndex++;
      }

      result = 1;
    } else {
      // Any other key while open goes to multi-tap typing, used by findPrefixMatch on the next
      // paint.
      result = handleKeyInput(keyCode);
    }



    // Whatever closed the list, the owner repaints fully and the rows are rebuilt next time it
    // opens.
    if (wasExpanded && !expanded) {
      owner.pendingFull = true;
      renderedIndex = -1;
      WidgetServices.engine.stopTimer(WidgetServices.timerOwner, WidgetServices.timerName);
    }

    if (textField instanceof TextInput) {
      // An editable field has focus only while the list is closed.
      textField.setFocused(!expanded);

    }

    return result;
  }

  public final int getPriority(int keyCode) {
    if (editable) {
      return textField.getPriority(keyCode);
    } else {
      return 0;
    }
  }

  public final int hitTest(int x, int y, int count) {
    int result = 0;
    Widget list = listArea;

    // A hit on the scroll bar takes priority and returns -1.
    if (scrollbar != null &&
    scrollbar.queueEvent(x, y) == 1) {
      return -1;
    } else {
      if (expanded) {
        if (list.posX <= x &&
        (list.posX + list.width) >= x &&
        list.posY <= y &&
        (list.posY + list.height) >= y) {
          result = 1;

          // Maps the tap to a row, then to an item: with the list at posY 100, 60 high, 3 rows, y
          // 145 gives row 2; with selection 5 and scrollOffset 1 the new selection is 6.
          selectedIndex += (rowsShown *
          (y - list.posY) / list.height) -
          scrollOffset;


        } else {
          // A tap outside the open list closes it without restoring savedIndex.
          expanded = false;
          caption = null;


          result = -1;
        }
      } else if (arrowIcon.posX <= x &&
      (arrowIcon.posX + arrowIcon.width) >= x &&
      arrowIcon.posY <= y &&
      (arrowIcon.posY + arrowIcon.height) >= y) {


        // A tap on the arrow only reports a hit; opening is left to the caller.
        result = 1;
      } else if (posX <= x &&
      (posX + width) >= x &&
      posY <= y &&
      (posY + height) >= y) {



        if (editable) {
          result = textField.hitTest(x, y, 0);
        } else {
          result = 1;
        }
      }
    }

    return result;
  }

  /**
   * True only while open and not on the first item.
   */
  public final boolean isPressable() {
    if (expanded && selectedIndex > 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * True only while open and not on the last item.
   */
  public final boolean isClickable() {
    if (expanded && selectedIndex < (items.size() - 1)) {
      return true;
    } else {
      return false;
    }
  }

  public final void onKeyAction(int x) {
    // The scroll bar passes an offset into the height of all options, so dividing it by the height
    // of one row shown gives the item index.
    selectedIndex =
    rowsShown *
    x / listArea.height;


  }

  public final boolean isSelectable() {
    // The list counts as selectable only while it is open.
    return expanded;
  }

  // jumps to the first item starting with the typed text
  private void findPrefixMatch() {
    // Empty typed text leaves the selection as it is.
    if (typedText == null || typedText.length() == 0) {
      return;
    }

    for (int i = 0; i < items.size(); i++) {
      TextValue aValue = (TextValue) items.get(i);
      // Items are lowercased before comparing, while typedText is compared as typed; the text is
      // cleared only on a match.
      String original = aValue.value.toLowerCase();

      if (original.startsWith(typedText)) {
        selectedIndex = i;
        typedText = "";
        return;
      }
    }
  }

  // multi-tap input: repeated presses of the same key within repeatDelay cycle its characters
  private int handleKeyInput(int vKey) {
    // Key 601 removes the last typed character instead of cycling.
    if (vKey == 601) {
      if (typedText.length() > 0) {
        typedText = typedText.substring(0, typedText.length() - 1);
      }
      return 1;
    }

    long currentTime = System.currentTimeMillis();
    long timeDelta = currentTime - lastKeyTime;
    lastKeyTime = currentTime;

    // With the default 800 ms delay, the same key at 0 ms and 500 ms gives repeatCount 2; a press
    // at 1400 ms or a different key restarts at 1.
    if (timeDelta < repeatDelay && vKey == lastKey) {
      repeatCount++;
    } else {
      repeatCount = 1;
      lastKey = vKey;
    }

    int resolved = KeyMapper.getMultiTapChar(visibleRows, vKey, repeatCount);

    if (resolved != -10000) {
      // The typed text is replaced by the one resolved character, not appended; -10000 means no
      // character and leaves it unchanged.
      typedText = ((char) resolved) + "";
    }

    return 1;
  }
}
