/*
 * Wraps a list of words, each with its own style, into lines of TextRun items and paints them
 * inside the widget box. Painting applies alignment, a trailing "..." when lines are cut off, and
 * a character-by-character scroll for a focused, highlighted widget. wrapText does the breaking
 * for layoutContent and for static helpers, which wrap on a throwaway instance to count lines or
 * the characters that fit. layoutContent keeps lines, lineOffsets and a resume point until a
 * setter calls reset. paintContent reads those fields, so layout must run before painting, and it
 * writes firstLine and lastLine, which mapKeyCode uses.
 */
package unnamed;

import java.util.Vector;

public class TextLayout extends Widget {
  public boolean wrap;
  /**
   * Wrapped output: each element is a Vector of TextRun forming one line. It stays null until
   * layoutContent runs and returns to null on reset.
   */
  public Vector lines;
  /**
   * Each word is wrapped with the style at the same index in pieces, or with skin when pieces is
   * null.
   */
  public Vector words;
  public Vector pieces;
  public static int defaultPadding = 2;
  public int padding;
  public int contentHeight;
  public int lineCount;
  /**
   * Word index, and character within that word, where the next wrapText call in layoutContent
   * resumes; both return to 0 on reset.
   */
  public int startWord;
  public int startChar;
  public int firstLine;
  public int lastLine;
  public boolean laidOut;
  /**
   * Cumulative y below each wrapped line, padding included, so entry k minus entry k-1 is the
   * height step of line k.
   */
  public Vector lineOffsets;
  public boolean highlighted;
  public boolean scrolling;
  /**
   * 0 when idle, 1 after the first timer start and 2 after the restart; see updateScrollState.
   */
  public int blinkState;
  public int scrollLine;
  public int scrollWord;
  public int scrollChar;
  public long lastScrollTime;

  public static int textWidth(TextValue text, Style s) {
    return text != null && s != null ? TextFont.create(s.decoration, s.fontStyle, s.fontSize).stringWidth(text.value) : -1;
  }

  /**
   * Bare instance with no words. The static helpers use it only to call wrapText, so its padding,
   * defaultPadding, sets the line spacing they measure.
   */
  public TextLayout() {
    this.wrap = true;
    this.lines = null;
    this.words = null;
    this.pieces = null;
    this.padding = defaultPadding;
    this.lineCount = 1;
    this.startWord = 0;
    this.startChar = 0;
    this.firstLine = -1;
    this.lastLine = -1;
    this.laidOut = false;
    this.lineOffsets = null;
    this.highlighted = false;
    this.scrolling = false;
    this.blinkState = 0;
    this.scrollLine = 0;
    this.scrollWord = 0;
    this.scrollChar = 0;
    this.lastScrollTime = 0L;
    this.extraFlags = 3;
    this.words = new Vector();
  }

  public TextLayout(TextValue text, int x, int y, int alignment, Style s, SerialObject p, TextValue val, int format) {
    this.wrap = true;
    this.lines = null;
    this.words = null;
    this.pieces = null;
    this.padding = defaultPadding;
    this.lineCount = 1;
    this.startWord = 0;
    this.startChar = 0;
    this.firstLine = -1;
    this.lastLine = -1;
    this.laidOut = false;
    this.lineOffsets = null;
    this.highlighted = false;
    this.scrolling = false;
    this.blinkState = 0;
    this.scrollLine = 0;
    this.scrollWord = 0;
    this.scrollChar = 0;
    this.lastScrollTime = 0L;
    this.extraFlags = 3;
    // Only format 1 keeps wrap true; any other value selects the height-limited branch of
    // layoutContent.
    this.wrap = format == 1;
    this.words = new Vector();
    this.words.addElement(text.value);
    this.anchorX = x;
    this.anchorY = y;
    this.styleFlags = alignment;
    this.parent = p;
    if (s != null) {
      this.skin = s;
    }

    if (val != null) {
      this.text = val.value;
    }

  }

  public TextLayout(WidgetList textList, int x, int y, int alignment, Style s, SerialObject p, TextValue val, int format, WidgetList mixedList) {
    this.wrap = true;
    this.lines = null;
    this.words = null;
    this.pieces = null;
    this.padding = defaultPadding;
    this.lineCount = 1;
    this.startWord = 0;
    this.startChar = 0;
    this.firstLine = -1;
    this.lastLine = -1;
    this.laidOut = false;
    this.lineOffsets = null;
    this.highlighted = false;
    this.scrolling = false;
    this.blinkState = 0;
    this.scrollLine = 0;
    this.scrollWord = 0;
    this.scrollChar = 0;
    this.lastScrollTime = 0L;
    this.extraFlags = 3;
    this.words = new Vector();

    for(int i = 0; i < textList.size(); ++i) {
      this.words.addElement(((TextValue)textList.get(i)).value);
    }

    this.wrap = format == 1;
    this.anchorX = x;
    this.anchorY = y;
    this.styleFlags = alignment;
    this.parent = p;
    if (s != null) {
      this.skin = s;
    }

    // layoutContent passes pieces to wrapText as the per-word style list, so its elements are cast
    // to Style there.
    if (mixedList != null) {
      this.pieces = new Vector();

      for(int i = 0; i < mixedList.size(); ++i) {
        this.pieces.addElement(mixedList.get(i));
      }
    }

    if (val != null) {
      this.text = val.value;
    }

  }

  /**
   * Words are joined with no separator added between them.
   */
  public final TextValue getText() {
    StringBuffer buf = new StringBuffer();

    for(int i = 0; i < this.words.size(); ++i) {
      buf.append((String)this.words.elementAt(i));
    }

    return new TextValue(buf.toString());
  }

  /**
   * Returns the number of lines the text wraps into at width. It returns 0 for null input or a
   * width of 0 or less. Wrapping stops once lines pass viewTop + viewHeight + marginTop, so the
   * count is capped there.
   */
  public static int countWrappedLines(TextValue text, Style s, int width) {
    if (text != null && s != null) {
      Vector resultLines = new Vector();
      Vector styleVec;
      (styleVec = new Vector()).addElement(s);
      Vector wordVec;
      (wordVec = new Vector()).addElement(text.value);
      (new TextLayout()).wrapText(wordVec, resultLines, styleVec, new Vector(), width, null, true);
      return resultLines.size();
    } else {
      return 0;
    }
  }

  public static int countWrappedLinesOf(WidgetList text, WidgetList styles, int width) {
    if (text != null && styles != null) {
      Vector lines = new Vector();
      Vector wordVec = new Vector();

      for(int i = 0; i < text.size(); ++i) {
        wordVec.addElement(((TextValue)text.get(i)).value);
      }

      Vector styleVec = new Vector();

      for(int i = 0; i < styles.size(); ++i) {
        styleVec.addElement(styles.get(i));
      }

      (new TextLayout()).wrapText(wordVec, lines, styleVec, new Vector(), width, null, true);
      return lines.size();
    } else {
      return 0;
    }
  }

  /**
   * Returns how many characters of the text lie on whole wrapped lines that fit within height when
   * wrapped at width.
   */
  public static int fitCharsInWidth(TextValue text, Style s, int width, int height) {
    if (text != null && s != null) {
      Vector lines = new Vector();
      Vector styles;
      (styles = new Vector()).addElement(s);
      Vector words;
      (words = new Vector()).addElement(text.value);
      (new TextLayout()).wrapText(words, lines, styles, new Vector(), width, null, true);
      return countCharsFitting(lines, height);
    } else {
      return 0;
    }
  }

  // Counts the characters of the whole lines that fit into the given height.
  private static int countCharsFitting(Vector lines, int height) {
    int totalHeight = 0;
    int totalChars = 0;
    int maxLineHeight = 0;
    int lineChars = 0;
    TextRun item = null;

    for(int i = 0; i < lines.size(); ++i) {
      Vector line = (Vector)lines.elementAt(i);

      for(int j = 0; j < line.size(); ++j) {
        item = (TextRun)line.elementAt(j);
        TextFont font = TextFont.create(item.style.decoration, item.style.fontStyle, item.style.fontSize);
        maxLineHeight = Math.max(maxLineHeight, font.getHeight() + defaultPadding);
        lineChars += item.label.length();
      }

      if (totalHeight + maxLineHeight > height) {
        break;
      }

      totalHeight += maxLineHeight;
      totalChars += lineChars;
      // An exact fit ends the count without measuring the next line.
      if (totalHeight == height) {
        break;
      }

      maxLineHeight = 0;
      lineChars = 0;
    }

    return totalChars;
  }

  public static int fitCharsInWidthOf(WidgetList text, WidgetList styles, int width, int height) {
    if (text != null && styles != null) {
      Vector words = new Vector();

      int i;
      for(i = 0; i < text.size(); ++i) {
        words.addElement(((TextValue)text.get(i)).value);
      }

      Vector styleVec = new Vector();

      for(i = 0; i < styles.size(); ++i) {
        styleVec.addElement(styles.get(i));
      }

      Vector lines = new Vector();
      (new TextLayout()).wrapText(words, lines, styleVec, new Vector(), width, null, true);
      return countCharsFitting(lines, height);
    } else {
      return 0;
    }
  }

  public final void setText2(TextValue text) {
    this.words.removeAllElements();
    this.words.addElement(TextValue.toStr(text));
    this.reset();
  }

  public final void setNumber(int n) {
    this.words.removeAllElements();
    this.words.addElement(n + "");
    this.reset();
  }

  public final void setWords(WidgetList list) {
    this.words = new Vector();

    for(int i = 0; i < list.size(); ++i) {
      this.words.addElement(((TextValue)list.get(i)).value);
    }

    this.reset();
  }

  /**
   * Pieces are replaced only when the widget already has a piece list. Otherwise vals is ignored
   * and the layout is just reset.
   */
  public final void setPieces(WidgetList vals) {
    if (this.pieces != null) {
      this.pieces = new Vector();

      for(int i = 0; i < vals.size(); ++i) {
        this.pieces.addElement(vals.get(i));
      }
    }

    this.reset();
  }

  public final void setSkin(Style s) {
    this.skin = s;
    this.reset();
  }

  /**
   * Nulling lines makes the next layoutContent build new lines and lineOffsets, starting from the
   * first word.
   */
  private void reset() {
    this.lines = null;
    this.startChar = 0;
    this.startWord = 0;
    this.laidOut = false;
    this.lastLine = -1;
    this.firstLine = -1;
  }

  /**
   * Returns a view top moved by one line step, where a step is the gap between neighbouring
   * lineOffsets. Key 203 gives a smaller value while a line lies above firstLine, and key 204 a
   * larger one while lines follow lastLine. It returns -1 when neither case applies.
   */
  public final int mapKeyCode(int key) {
    int offset = -1;
    if (key == 203 && this.firstLine > 0) {
      offset = viewTop - (((Integer)this.lineOffsets.elementAt(this.firstLine)).intValue() - ((Integer)this.lineOffsets.elementAt(this.firstLine - 1)).intValue());
    } else if (key == 204 && this.lastLine > 0 && this.lastLine < this.lineOffsets.size() - 1) {
      offset = viewTop + ((Integer)this.lineOffsets.elementAt(this.lastLine)).intValue() - ((Integer)this.lineOffsets.elementAt(this.lastLine - 1)).intValue();
    }

    return offset;
  }

  /**
   * Once laidOut is set, a call only grows drawHeight to fit the content.
   */
  public void layoutContent() {
    if (this.laidOut) {
      if (this.contentHeight > this.drawHeight) {
        this.drawHeight = this.contentHeight;
      }

    } else {
      this.contentHeight = 0;
      int lineHeight = 0;
      Vector src;
      // With pieces, each word has its own style; otherwise the single skin style serves every
      // word through getStyleAt.
      if (this.pieces != null) {
        src = this.pieces;
      } else {
        src = new Vector();
        src.addElement(this.skin);
      }

      // Lines are kept between calls so that a resumed wrap appends to them.
      if (this.lines == null) {
        this.lines = new Vector();
        this.lineOffsets = new Vector();
      }

      int[] pointers = new int[]{this.startWord, this.startChar};
      this.wrapText(this.words, this.lines, src, this.lineOffsets, this.drawWidth, pointers, true);
      // wrapText writes pointers only when it stops at the bottom of the view, so unchanged
      // pointers are taken to mean the whole text is wrapped.
      if (pointers[0] == this.startWord && pointers[1] == this.startChar) {
        this.laidOut = true;
      }

      this.startWord = pointers[0];
      this.startChar = pointers[1];

      int i;
      Vector line;
      int j;
      Style s;
      if (this.wrap) {
        for(i = 0; i < this.lines.size(); ++i) {
          line = (Vector)this.lines.elementAt(i);
          lineHeight = 0;

          for(j = 0; j < line.size(); ++j) {
            s = ((TextRun)line.elementAt(j)).style;
            TextFont f = TextFont.create(s.decoration, s.fontStyle, s.fontSize);
            lineHeight = Math.max(lineHeight, f.getHeight());
          }

          this.contentHeight += lineHeight;
        }

        // Wrapped height is the tallest font of each line plus one padding above, between and
        // below the lines. Example: three lines of height 12 with padding 2 give 36 + 8 = 44.
        this.contentHeight += this.padding * (this.lines.size() + 1);
        this.lineCount = this.lines.size();
      } else {
        this.lineCount = 1;
        for(i = 0; i < this.lines.size(); ++i) {
          line = (Vector)this.lines.elementAt(i);
          lineHeight = 0;

          for(j = 0; j < line.size(); ++j) {
            s = ((TextRun)line.elementAt(j)).style;
            TextFont f = TextFont.create(s.decoration, s.fontStyle, s.fontSize);
            lineHeight = Math.max(lineHeight, f.getHeight());
          }

          // Without wrap, the first line always counts, with padding on both sides. Each further
          // line counts only while the total stays within drawHeight. Example: drawHeight 30,
          // lines of 12 and padding 2 give 16, and a second line would reach 32, so lineCount
          // stays 1.
          if (this.contentHeight == 0) {
            this.contentHeight += lineHeight;
            this.contentHeight += this.padding * 2;
          } else {
            if (this.contentHeight + lineHeight + this.padding * 2 > this.drawHeight) {
              break;
            }

            this.contentHeight += lineHeight;
            this.contentHeight += this.padding * 2;
            this.lineCount = i + 1;
          }
        }
      }

      // drawHeight only ever grows here, never shrinks.
      if (this.contentHeight > this.drawHeight) {
        this.drawHeight = this.contentHeight;
      }

    }
  }

  /**
   * Scrolling turns on for a focused widget with more than one wrapped line. The end of the method
   * turns it back off and clears the scroll position unless a highlighted widget is in blinkState
   * 1 or 2. For a focused, highlighted widget with lineCount 1, successive calls start the shared
   * timer with 1000 and then restart it with 200, moving blinkState from 0 to 1 to 2. Losing focus
   * in those states stops the timer and returns blinkState to 0.
   */
  private void updateScrollState() {
    if (this.focusedFlag && this.lines.size() > 1) {
      this.scrolling = true;
    } else {
      this.scrolling = false;
      this.scrollLine = 0;
      this.scrollWord = 0;
      this.scrollChar = 0;
    }

    if (this.focusedFlag && this.lineCount == 1 && this.highlighted && this.scrolling && this.blinkState == 0) {
      WidgetServices.engine.startTimer(WidgetServices.timerOwner, WidgetServices.timerName, 1000, -1, false, null);
      this.blinkState = 1;
      return;
    }

    if (this.focusedFlag && this.lineCount == 1 && this.highlighted && this.scrolling && this.blinkState == 1) {
      WidgetServices.engine.startTimer(WidgetServices.timerOwner, WidgetServices.timerName, 200, -1, false, null);
      this.blinkState = 2;
      return;
    }

    if (!this.focusedFlag && this.lineCount == 1 && (this.blinkState == 2 || this.blinkState == 1)) {
      WidgetServices.engine.stopTimer(WidgetServices.timerOwner, WidgetServices.timerName);
      this.blinkState = 0;
    } else if (this.highlighted && this.blinkState != 0) {
      return;
    }

    this.scrollLine = 0;
    this.scrollWord = 0;
    this.scrollChar = 0;
    this.scrolling = false;
  }

  public void paintContent(GfxContext g) {
    this.updateScrollState();
    Style currentStyle = null;
    String label = null;
    TextRun item = null;
    int spacing = 0;
    if (this.skin.verticalAlign == 2) {
      // verticalAlign 2 spreads the spare height evenly in the gaps above, between and below the
      // lines.
      spacing = (this.drawHeight - this.contentHeight) / (this.lineCount + 1);
    }

    // Example with verticalAlign 2: drawHeight 60, contentHeight 44 and three lines give 16 / 4 =
    // 4, plus padding 2, so each gap is 6.
    spacing += this.padding;
    int startX = this.drawX;
    int startY = this.drawY + spacing;
    // verticalAlign 32 or 64 moves the whole block down by all the spare height, to the bottom of
    // the box.
    if (this.skin.verticalAlign == 32 || this.skin.verticalAlign == 64) {
      startY += this.drawHeight - this.contentHeight;
    }

    int firstLineVisible = 0;
    int yScroll = 0;

    // Skips lines whose top lies above viewTop. Drawing then starts at the offset of the last
    // skipped line, which is the first line that can show.
    for(int i = 1; i < this.lineCount && viewTop > startY + yScroll + i * spacing; ++i) {
      yScroll = (Integer)this.lineOffsets.elementAt(i - 1);
      ++firstLineVisible;
    }

    int currentY = startY + yScroll;
    // When scrolling, drawing runs from scrollLine through every wrapped line on one row;
    // otherwise it runs from the first visible line up to lineCount.
    int startLine = this.scrolling ? this.scrollLine : firstLineVisible;
    int endLine = this.scrolling ? this.lines.size() : this.lineCount;
    int maxLineHeight = 0;
    int currentX = startX;

    int i;
    for(i = startLine; i < endLine; ++i) {
      Vector line = (Vector)this.lines.elementAt(i);
      int startItem = this.scrolling ? this.scrollWord : 0;

      for(int j = startItem; j < line.size(); ++j) {
        item = (TextRun)line.elementAt(j);
        currentStyle = item.style;
        g.setColor(this.focusedFlag ? currentStyle.focusedTextColor : currentStyle.textColor);
        TextFont font = TextFont.create(currentStyle.decoration, currentStyle.fontStyle, currentStyle.fontSize);

        if (this.scrolling) {
          // The first run drawn loses the characters already scrolled past, and later runs get
          // back a space that was dropped at a wrap.
          if (i == startLine && j == startItem && this.scrollChar != 0) {
            label = item.label.substring(this.scrollChar);
          } else {
            label = item.leadingSpace ? " " + item.label : item.label;
          }
        } else {
          label = item.label;
        }

        int labelWidth = font.stringWidth(label);
        if (i == startLine && j == startItem) {
          // The scroll advances at most one character every 100 ms. Once it passes the end of the
          // run's label, it moves on to the next run.
          if (System.currentTimeMillis() - this.lastScrollTime > 100L) {
            this.lastScrollTime = System.currentTimeMillis();
            ++this.scrollChar;
          }

          if (this.scrollChar >= item.label.length()) {
            this.scrollChar = 0;
            ++this.scrollWord;
          }
        }

        // The last run of the last shown line gets "..." when some lines are not shown and its
        // label is longer than 2. If the result is wider than the box, the label's last three
        // characters make room for it. Example: "Hello world" becomes "Hello wo...".
        if (!this.scrolling && j == line.size() - 1 && i == this.lineCount - 1 && this.lineCount != this.lines.size() && label.length() > 2) {
          if (font.stringWidth(label + "...") > this.drawWidth) {
            String subLabel = label.substring(0, label.length() - 3) + "...";
            this.drawLine(font, subLabel, g, currentX, currentY);
          } else {
            this.drawLine(font, label + "...", g, currentX, currentY);
          }
        } else {
          this.drawLine(font, label, g, currentX, currentY);
        }

        maxLineHeight = Math.max(maxLineHeight, font.getHeight());
        currentX += labelWidth;
        if (this.scrolling && currentX > this.drawX + this.drawWidth) {
          break;
        }
      }

      // Outside scrolling, each line moves down by its tallest font plus spacing, and drawing
      // stops once it passes the bottom of the view.
      if (!this.scrolling) {
        currentY += maxLineHeight + spacing;
        if (currentY > viewTop + viewHeight + marginTop) {
          break;
        }

        maxLineHeight = 0;
        currentX = this.drawX;
      }

      // When the scroll has passed every run of its line, it moves on to the next line.
      if (i == startLine && this.scrollWord >= line.size()) {
        this.scrollWord = 0;
        ++this.scrollLine;
      }

      if (this.scrolling && currentX > this.drawX + this.drawWidth) {
        break;
      }
    }

    this.firstLine = startLine;
    // lastLine is clamped to the last line index, and the modulo wraps the scroll back to the
    // first line. When the scroll is back at its very start, blinkState returns to 0 so the timer
    // sequence begins again.
    this.lastLine = i >= this.lines.size() ? this.lines.size() - 1 : i;
    this.scrollLine %= this.lines.size();
    if (this.scrollLine == 0 && this.scrollWord == 0 && this.scrollChar == 0) {
      this.blinkState = 0;
    }

  }

  // Words past the end of the style list take its last style.
  public static Style getStyleAt(Vector s, int pos) {
    // Example: three styles and pos 5 give index 2; a null list gives a new Style.
    return s != null ? (Style)s.elementAt(Math.min(pos, s.size() - 1)) : new Style();
  }

  // Breaks the words into lines of styled items; pointers carry the word and character to resume from.
  public final int wrapText(Vector words, Vector result, Vector styles, Vector lineOffsets, int availableWidth, int[] pointers, boolean wrapping) {
    // pointers holds {word, char} to start from and is overwritten with the resume point only when
    // the wrap stops early. A null pointers starts at the beginning and reports nothing back.
    int startWord = 0;
    int startChar = 0;
    if (pointers != null) {
      startWord = pointers[0];
      startChar = pointers[1];
    }

    int maxLineHeight = 0;
    int yPos = 0;
    // yPos continues from the last stored offset, so lines appended on a resumed call keep
    // cumulative offsets.
    if (lineOffsets.size() > 0) {
      yPos = (Integer)lineOffsets.elementAt(lineOffsets.size() - 1);
    }

    int remainingWidth = availableWidth;
    // A width of 0 or less returns 0 and adds no lines.
    if (availableWidth <= 0) {
      return 0;
    } else {
      Style currentStyle = null;
      TextRun item = null;
      Vector currentLine = new Vector();
      TextFont currentFont = null;
      int currentWidth = 0;
      String segment = "";
      boolean newlineFound = false;
      boolean appendStartingWhiteSpace = false;
      // 0 while running, 1 when a wrapped line passes the view, 2 when a line ended by a newline does
      int done = 0;

      for(int indexWord = startWord; indexWord < words.size() && done == 0; ++indexWord) {
        currentStyle = getStyleAt(styles, indexWord);
        String text = (String)words.elementAt(indexWord);
        currentFont = TextFont.create(currentStyle.decoration, currentStyle.fontStyle, currentStyle.fontSize);
        // The width of "e" is the per-character estimate behind the first guess of how much of a
        // segment fits.
        int charWidth = currentFont.stringWidth("e");
        // A resume character offset applies only to the first word wrapped.
        if (startChar != 0) {
          text = text.substring(startChar);
          startChar = 0;
        }

        // An empty word still yields an empty run, which carries any dropped space.
        if (text.length() == 0) {
          item = new TextRun();
          // leadingSpace records that a leading space was dropped at a wrap, so scrolled drawing
          // can put it back.
          item.leadingSpace = appendStartingWhiteSpace;
          appendStartingWhiteSpace = false;
          item.style = currentStyle;
          item.label = text;
          currentLine.addElement(item);
        }

        while(text.length() > 0 && done == 0) {
          // A newline ends the segment, and a carriage return just before it is removed too, so
          // both line-end forms break the line the same way.
          if (text.indexOf(UiConstants.NEWLINE_STRING) != -1) {
            int breakPoint = text.indexOf(UiConstants.NEWLINE_STRING);
            segment = text.substring(0, breakPoint);
            int length = segment.length();
            if (length > 0 && segment.charAt(length - 1) == '\r') {
              segment = segment.substring(0, length - 1);
            }

            if (breakPoint < text.length() - 1) {
              text = text.substring(breakPoint + 1, text.length());
            } else {
              text = "";
            }

            // When wrapping, one space right after the newline is dropped and recorded for the
            // next run's leadingSpace.
            if (wrapping) {
              if (text.length() > 1) {
                if (text.charAt(0) == ' ') {
                  text = text.substring(1);
                  appendStartingWhiteSpace = true;
                }
              } else if (text.length() == 1 && text.charAt(0) == ' ') {
                text = "";
                appendStartingWhiteSpace = true;
              }
            }

            newlineFound = true;
          } else {
            segment = text;
            text = "";
          }

          // An empty segment before a newline, as in a blank line, gets an empty run so that the
          // line still takes the font height.
          if (segment.length() == 0 && newlineFound) {
            item = new TextRun();
            item.leadingSpace = appendStartingWhiteSpace;
            item.style = currentStyle;
            item.label = "";
            currentLine.addElement(item);
            maxLineHeight = Math.max(maxLineHeight, currentFont.getHeight());
            appendStartingWhiteSpace = false;
          }

          currentWidth = 0;

          while(segment.length() > 0 && done == 0) {
            // First guess of how many characters fit. Example: remainingWidth 100 and charWidth 6
            // give 16.
            int startPush = remainingWidth / charWidth;
            String chunk;
            if (startPush > segment.length()) {
              chunk = segment;
              startPush = segment.length();
            } else {
              chunk = segment.substring(0, startPush);
            }

            int i = 0;

            // Grows the chunk while it fits, either up to the next space beyond it or by one
            // character when no later space exists.
            for(currentWidth = currentFont.stringWidth(chunk); currentWidth <= remainingWidth && startPush < segment.length(); currentWidth = currentFont.stringWidth(chunk)) {
              i = segment.indexOf(32, chunk.length() + 1);
              if (i > 0) {
                chunk = segment.substring(0, startPush = i);
              } else {
                chunk = segment.substring(0, ++startPush);
              }
            }

            // Then shrinks the chunk until it fits, back to its last space or else by one
            // character, so breaks fall at spaces where possible.
            for(; currentWidth > remainingWidth; currentWidth = currentFont.stringWidth(chunk)) {
              if ((i = chunk.lastIndexOf(32)) > 0) {
                chunk = segment.substring(0, startPush = i);
              } else {
                chunk = segment.substring(0, --startPush);
              }
            }

            item = new TextRun();
            item.leadingSpace = appendStartingWhiteSpace;
            appendStartingWhiteSpace = false;
            item.style = currentStyle;
            item.label = chunk;
            currentLine.addElement(item);
            maxLineHeight = Math.max(maxLineHeight, currentFont.getHeight());
            // Characters left over mean the line is full. The line is closed, its bottom offset
            // recorded and the width reset, and done becomes 1 once the line ends past the view.
            if (startPush < segment.length()) {
              result.addElement(currentLine);
              yPos += maxLineHeight + this.padding;
              lineOffsets.addElement(new Integer(yPos));
              currentLine = new Vector();
              maxLineHeight = 0;
              remainingWidth = availableWidth;
              if (yPos > viewTop + viewHeight + marginTop) {
                done = 1;
              }
            }

            // A leading space in the remainder is dropped at the break and recorded for the next
            // run.
            segment = segment.substring(startPush);
            if (wrapping) {
              if (segment.length() > 1) {
                if (segment.charAt(0) == ' ') {
                  segment = segment.substring(1);
                  appendStartingWhiteSpace = true;
                }
              } else if (segment.length() == 1 && segment.charAt(0) == ' ') {
                segment = "";
                appendStartingWhiteSpace = true;
              }
            }
          }

          // The width of the last chunk is taken from the space left on this line for the next
          // word.
          remainingWidth -= currentWidth;
          // A newline closes the line even when it is not full, and done becomes 2 if the line
          // ends past the view.
          if (newlineFound && done == 0) {
            result.addElement(currentLine);
            yPos += maxLineHeight + this.padding;
            lineOffsets.addElement(new Integer(yPos));
            currentLine = new Vector();
            maxLineHeight = 0;
            remainingWidth = availableWidth;
            if (yPos > viewTop + viewHeight + marginTop) {
              done = 2;
            }

            newlineFound = false;
          }
        }

        if (done > 0) {
          if (pointers != null) {
            pointers[0] = indexWord;
            String word = (String)words.elementAt(indexWord);
            // The resume offset counts the characters of the word already placed. It is the word's
            // length less the unread text, the unplaced segment and any pending newline, less one
            // more when done is 2. Example, done 2: "ab", a newline, "cd" gives 5 - 2 - 0 - 1 = 2,
            // raised to 3 below, which is the 'c'. Example, done 1: "hello world" broken after
            // "hello" gives 11 - 0 - 5 = 6, which is the 'w'.
            pointers[1] = word.length() - text.length() - (segment.length() + (newlineFound ? 1 : 0)) - (done == 1 ? 0 : 1);
            if (segment.length() == 0 && pointers[1] != word.length()) {
              pointers[1]++;
            }

            // An offset of 0 or the full word length resumes at the start of the next word
            // instead.
            if (pointers[1] == 0 || pointers[1] == word.length()) {
              pointers[0] = indexWord + 1;
            }
          }
        }
      }

      // The open last line is flushed along with its offset. The return value counts all lines in
      // result, including any from earlier calls.
      if (currentLine.size() > 0) {
        yPos += maxLineHeight + this.padding;
        lineOffsets.addElement(new Integer(yPos));
        result.addElement(currentLine);
      }

      return result.size();
    }
  }

  /**
   * Draws one run at y when it lies within the view, clipped to the widget box and shifted by
   * skin.horizontalAlign, and returns that x offset. A run outside the view returns 0 without
   * drawing.
   */
  public final int drawLine(TextFont font, String line, GfxContext g, int x, int y) {
    if (y < viewTop) {
      return 0;
    } else if (y > viewTop + viewHeight + marginTop) {
      return 0;
    } else {
      g.setFont(font);
      // A final character below a space is removed before drawing.
      if (line.length() > 1) {
        if (line.charAt(line.length() - 1) < ' ') {
          line = line.substring(0, line.length() - 1);
        }
      } else if (line.length() == 1 && line.charAt(line.length() - 1) < ' ') {
        line = "";
      }

      // The caller's clip is saved and restored, so clipping to the widget box does not carry over
      // to later drawing.
      int clip_x = g.getClipX();
      int clip_y = g.getClipY();
      int clip_w = g.getClipWidth();
      int clip_h = g.getClipHeight();
      g.clipRect(this.drawX, this.drawY, this.drawWidth, this.drawHeight);
      int offsetX = 0;
      // horizontalAlign 4 aligns left, 8 aligns right with a 2 px margin, and 1 centres the line.
      if (this.skin.horizontalAlign == 4) {
        offsetX = 0;
      } else if (this.skin.horizontalAlign == 8) {
        offsetX = this.drawWidth - font.stringWidth(line) - 2;
      } else if (this.skin.horizontalAlign == 1) {
        offsetX = (this.drawWidth - font.stringWidth(line)) / 2;
      }

      g.drawText(line, x + offsetX, y, 20);
      g.setClip(clip_x, clip_y, clip_w, clip_h);
      return offsetX;
    }
  }

  /**
   * Returns the plain font height, without the defaultPadding that countCharsFitting adds.
   */
  public static int measureHeight(Style style) {
    TextFont f = TextFont.create(style.decoration, style.fontStyle, style.fontSize);
    return f.getHeight();
  }

  /**
   * Only 1 turns highlighting on, and highlighting gates the scroll timer in updateScrollState.
   */
  public final void setHighlighted(int yesNo) {
    this.highlighted = yesNo == 1;
  }
}
