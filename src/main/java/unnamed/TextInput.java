/*
 * Implements an editable text field on top of TextLayout: key presses become characters through
 * multi-tap lookup and are inserted at a caret, and the text is painted with a blinking caret,
 * optional password masking, and either wrapped rows or one row scrolled to the caret. The value
 * is kept as one string in words. insertText rebuilds that string and drops lines, and
 * layoutContent or layoutLines wraps it again. paintContent runs updateCaretState, maskChar and
 * drawSelectionSegment in order, and they share caretPosition, segmentOffset and maskRevealCount,
 * which are reset at the start of each paint. When formState asks for it, editing goes to a native
 * MIDP TextBox and commandAction copies the result back. Depending on eventMask, edits and mode
 * changes append a ReturnObject to the owner's attributes under WELTALIN_RET_OBJECT.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Implements CommandListener only for the Done and Cancel commands of the TextBox that showTextBox
 * builds.
 */
public final class TextInput extends TextLayout implements CommandListener {

    /**
     * Both commands are created anew each time showTextBox runs. commandAction compares the
     * incoming command with doneCommand by identity, so any other command is handled as cancel.
     */
    public Command cancelCommand;
    public Command doneCommand;

    /**
     * Multi-tap state. handleKey compares the time and key of a press with these values to decide
     * whether the press cycles the previous character. updateCaretState also reads lastKeyTime to
     * set keyHeld.
     */
    public long lastKeyTime = 0L;
    public int repeatCount = 0;
    public int lastKey = 0;
    public int lastChar = 0;

    private TextBox textBox = null;


    /**
     * Index into UiConstants.inputModeLabels (0 "ABC", 1 "abc", 2 "Abc", 3 "123"). insertText
     * upper-cases all input for 0 and capitalises at sentence starts for 2.
     */
    public int inputMode = 2;
    /**
     * Defaults to 1. In handleKey, value 2 on a focused field and value 4 on any field send most
     * keys to the TextBox, and 4 also blocks up and down caret moves.
     */
    public int formState = 1;
    /**
     * -1 stands for the end of the text. updateCaretState and insertText replace it with the text
     * length.
     */
    public int caretPosition = -1;
    /**
     * Character offset, within the whole field, of the run being painted. drawSelectionSegment
     * advances it run by run and sets it to -1 once the caret is drawn, which stops caret drawing
     * for the rest of that paint.
     */
    public int segmentOffset = -1;
    public int highlightColor = 0xFF0000;

    public boolean caretEnabled = true;
    public String title = "";
    /**
     * Pending pointer tap in screen coordinates. Both values must be positive to count, and
     * painting sets them back to -1 once the caret has been placed from the tap.
     */
    public int tapX = -1;
    public int tapY = -1;
    public boolean allowModeSwitch = true;
    public int promptType;
    /**
     * Set by getPriority for a numeric key, so the next handleKey call only clears it and returns
     * 1 instead of handling the same key a second time.
     */
    public boolean ignoreNextKey = false;
    /**
     * Tracks whether the timer started by startIndicator is running. textBoxShown stops
     * updateCaretState from starting or stopping it while the TextBox is up.
     */
    public boolean indicatorShown = false;
    public boolean textBoxShown = false;
    public boolean cursorBlinkDisabled = false;
    public boolean cursorVisible = false;
    public boolean justInserted = false;
    public boolean layoutDirty = true;
    /**
     * Pixel width of the last wrapped row, paired with remainingLineWidth as the space left after
     * it. layoutContent sets both, and insertText shifts them by the width change of each edit.
     */
    public int currentLineWidth = 0;
    public boolean keyHeld = false;

    public int remainingLineWidth = 0;
    /**
     * When true, the next insertText call or TextBox opening starts from empty text. Either path
     * sets it back to false.
     */
    public boolean clearOnNextInput = false;
    /**
     * Start of the current 400 ms blink phase. handleKey resets it on each key so the caret shows
     * at once.
     */
    public long cursorBlinkTime = 0L;
    /**
     * Password reveal state. maskTimestamp marks the last insertion, and maskRevealCount counts
     * down to the character before the caret during a paint.
     */
    public long maskTimestamp = 0L;
    public int maskRevealCount = 0;

    public boolean passwordMode = false;
    /**
     * Recomputed by updateCaretState. While it is true, insertText accepts only deletes.
     */
    private boolean maxLengthReached = false;
    /**
     * -1 means there is no length limit. The TextBox then gets a capacity of at least 1000.
     */
    public int maxLength = -1;

    /**
     * Static, so it affects the TextBox opened by every instance. Password mode still takes
     * precedence over it.
     */
    public static boolean nonPredictive = false;

    /**
     * The initial text becomes the single entry of words, the same form in which insertText and
     * commandAction store edits. skin keeps its inherited default when the argument is null. Mode
     * 3 turns off allowModeSwitch, so key cycling cannot leave that mode. When
     * KeyMapper.isSoundOn() is false, formState 2 makes most keys on a focused field open the
     * TextBox.
     */
    public TextInput(TextValue initialValue, int anchorX, int anchorY, int styleFlags, Style skin, SerialObject parent, TextValue text, int passwordFlag, int inputMode, int wrapFlag, int maxLength) {
        this.initDefaults();
        super.words = new Vector();
        super.words.addElement(initialValue.value);
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.styleFlags = styleFlags;
        this.parent = parent;
        if(skin != null) {
            this.skin = skin;
        }

        if(text != null) {
            this.text = text.value;
        }

        this.setPasswordMode(passwordFlag);
        this.inputMode = inputMode;
        if(this.inputMode == 3) {
            this.allowModeSwitch = false;
        }

        super.wrap = wrapFlag == 1;
        this.maxLength = maxLength;
        if(!KeyMapper.isSoundOn()) {
            this.formState = 2;
        }

    }

    /**
     * Same setup as the other constructor, except that maxLength keeps its default of -1, so there
     * is no length limit.
     */
    public TextInput(TextValue initialValue, int anchorX, int anchorY, int styleFlags, Style skin, SerialObject parent, TextValue text, int passwordFlag, int inputMode, int wrapFlag) {
        this.initDefaults();
        super.words = new Vector();
        super.words.addElement(initialValue.value);
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.styleFlags = styleFlags;
        if(skin != null) {
            this.skin = skin;
        }

        this.parent = parent;
        if(text != null) {
            this.text = text.value;
        }

        this.setPasswordMode(passwordFlag);
        this.inputMode = inputMode;
        if(this.inputMode == 3) {
            this.allowModeSwitch = false;
        }

        super.wrap = wrapFlag == 1;
        if(!KeyMapper.isSoundOn()) {
            this.formState = 2;
        }

    }

    public void setPasswordMode(int flag) {
        this.passwordMode = flag != 0;
    }

    /**
     * Only arms clearOnNextInput. With flag 1, the next insertion or TextBox opening discards the
     * current text.
     */
    public void queueKeyEvent(int flag) {
        this.clearOnNextInput = flag == 1;
    }

    /**
     * Returns the label of the current input mode without changing any state. For example, mode 2
     * gives "Abc".
     */
    public TextValue reset() {
        return new TextValue(UiConstants.inputModeLabels[this.inputMode]);
    }

    /**
     * formState decides whether key input opens the TextBox, and the prompt becomes the TextBox
     * title.
     */
    public void setStateAndPrompt(int formState, TextValue prompt) {
        this.formState = formState;
        this.title = prompt.value;
    }

    /**
     * promptType 1 also forces TextBox entry, and showTextBox then uses the phone-number
     * constraint instead of any mode-based one.
     */
    public void setNumericPrompt(int promptType) {
        this.promptType = promptType;
        if(promptType == 1) {
            this.formState = 2;
            this.title = "Please enter number";
        }

    }

    public void setCursorBlinkDisabled(int flag) {
        this.cursorBlinkDisabled = flag == 1;
    }

    /**
     * The mode labels are created once and shared by every instance through UiConstants. reset
     * indexes them by inputMode.
     */
    private void initDefaults() {
        this.extraFlags = 7;
        if(UiConstants.inputModeLabels == null) {
            UiConstants.inputModeLabels = new String[4];
            UiConstants.inputModeLabels[0] = "ABC";
            UiConstants.inputModeLabels[1] = "abc";
            UiConstants.inputModeLabels[2] = "Abc";
            UiConstants.inputModeLabels[3] = "123";
        }

    }

    /**
     * Acts only when the given value matches UiConstants.DELETE_TEXT, the caption that
     * recordResult and paintContent set while text is present. It then deletes the character
     * before the caret and returns 1; any other value returns 0.
     */
    public int getTextWidth(TextValue value) {
        if(value.matches(UiConstants.DELETE_TEXT) == 1) {
            this.insertText("", true, 601);
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Runs at the start of each paint. It starts or stops the indicator timer to follow focus,
     * clamps caretPosition to the text length, and presets segmentOffset and maskRevealCount for
     * the per-run drawing. It also derives keyHeld from the time since the last multi-tap press.
     */
    private void updateCaretState() {
        if(this.focusedFlag && !this.indicatorShown && !this.textBoxShown) {
            this.startIndicator();
        }

        if(!this.focusedFlag && this.indicatorShown && !this.textBoxShown) {
            this.stopIndicator();
        }

        if(this.caretPosition == -1) {
            this.caretPosition = this.getText().length();
        }

        if(this.caretPosition > this.getText().length()) {
            this.caretPosition = this.getText().length();
        }

        this.segmentOffset = 0;
        this.maskRevealCount = this.caretPosition;
        long elapsed = System.currentTimeMillis() - this.lastKeyTime;
        int length = this.getText().length();
        // a key counts as held while multi-tap input is still within the idle timeout
        if(elapsed >= KeyMapper.getIdleTimeoutMs() || this.maxLengthReached || this.maxLength >= 1 && length > this.maxLength) {
            this.keyHeld = false;
            // This branch also runs whenever the limit was already flagged, so the flag is
            // rechecked on every paint. With maxLength -1 the length never matches and the flag
            // stays false. Example: maxLength 5 with 5 characters after typing goes idle sets it
            // true.
            if(length == this.maxLength) {
                this.maxLengthReached = true;
            } else {
                this.maxLengthReached = false;
            }
        } else {
            this.keyHeld = true;
        }
    }

    /**
     * Starts the shared timer with the same arguments that commandAction uses when the TextBox
     * closes.
     */
    private void startIndicator() {
        WidgetServices.engine.startTimer(WidgetServices.timerOwner, WidgetServices.timerName, 400, 10000, false, null);
        this.indicatorShown = true;
    }

    /**
     * Stops the timer only when the field is unfocused, but clears indicatorShown in either case.
     */
    private void stopIndicator() {
        if(!this.focusedFlag) {
            WidgetServices.engine.stopTimer(WidgetServices.timerOwner, WidgetServices.timerName);
        }

        this.indicatorShown = false;
    }

    /**
     * Used for single-line fields. It walks the runs of all wrapped lines, with segmentStart
     * holding the character offset where each run begins. Collection starts at the first run whose
     * end reaches the caret, and segmentOffset is set to that run's start so caret drawing counts
     * from there. Later runs are appended until the pixel width passes drawWidth, so the result
     * can be too wide and layoutLines trims it. Example: runs "hello " and "world" with caret 8
     * give segmentOffset 6 and the result "world".
     */
    private String computeVisibleText() {
        String result = "";
        TextFont font = TextFont.create(this.skin.decoration, this.skin.fontStyle, this.skin.fontSize);
        int segmentStart = 0;
        boolean found = false;
        for(int rowIndex = 0; rowIndex < super.lines.size(); ++rowIndex) {
            Vector segment = (Vector)super.lines.elementAt(rowIndex);
            int segLength = 0;

            for(int idx = 0; idx < segment.size(); ++idx) {
                segLength += ((TextRun)segment.elementAt(idx)).label.length();
                if(found) {
                    result = result + ((TextRun)segment.elementAt(idx)).label;
                    if(font.stringWidth(result) > this.drawWidth) {
                        return result;
                    }
                }

                // The segment that contains the caret starts the visible window; later segments are
                // appended until the width exceeds drawWidth.
                if(!found && segmentStart + segLength >= this.caretPosition) {
                    this.segmentOffset = segmentStart;
                    found = true;
                    result = ((TextRun)segment.elementAt(idx)).label + result;
                    if(font.stringWidth(result) > this.drawWidth) {
                        return result;
                    }
                } else {
                    segmentStart += segLength;
                    segLength = 0;
                }
            }
        }

        return result;
    }

    /**
     * Returns the rows that paintContent draws. When layoutDirty is set, the text is wrapped again
     * at drawWidth and a result of at most one line is returned as is. Otherwise, wrapping fields
     * get all lines. Single-line fields get one built row that holds only the text visible from
     * the caret's run.
     */
    private Vector layoutLines() {
        Object container;
        // Without styled pieces, the skin is the only style handed to wrapText.
        if(super.pieces != null) {
            container = super.pieces;
        } else {
            container = new Vector();
            ((Vector)container).addElement(this.skin);
        }

        int[] parentRef;
        if(this.layoutDirty) {
            this.layoutDirty = false;
            super.lines = new Vector();
            super.lineOffsets = new Vector();
            parentRef = new int[2];
            parentRef[0] = 0;
            parentRef[1] = 0;
            this.wrapText(super.words, super.lines, (Vector)container, super.lineOffsets, this.drawWidth, parentRef, false);
            if(super.lines.size() <= 1) {
                return super.lines;
            }
        }

        if(super.wrap) {
            return super.lines;
        } else {
            // single-line field: show only the part around the caret
            TextRun segment = new TextRun();
            segment.style = this.skin;
            String visible = this.computeVisibleText();
            TextFont font = TextFont.create(this.skin.decoration, this.skin.fontStyle, this.skin.fontSize);
            int length = visible.length();

            // Trims from the end one character at a time. Example: if "world" measures 40 px and
            // drawWidth is 30, characters are dropped until the prefix measures 30 or less. An
            // empty string ends the loop.
            while(length > 0 && font.stringWidth(visible) > this.drawWidth) {
                --length;
                visible = visible.substring(0, length);
            }

            Vector segments = new Vector();
            segment.label = visible;
            segments.addElement(segment);
            Vector wrapped = new Vector();
            wrapped.addElement(segments);
            return wrapped;
        }
    }

    /**
     * Called for each character in text order during a paint. Non-password fields show text as is,
     * and unfocused password fields show only '*'. When focused, maskRevealCount was preset to
     * caretPosition, so it reaches zero at the character just before the caret. That character is
     * shown for up to 800 ms after an insertion that set justInserted. Example: caret 3 in "abcd"
     * shows "**c*".
     */
    private char maskChar(char c) {
        if(!this.passwordMode) {
            return c;
        } else if(!this.focusedFlag) {
            return '*';
        } else {
            // the character just typed stays readable for a short moment
            long currentTime = System.currentTimeMillis();
            --this.maskRevealCount;
            if(this.maskTimestamp <= 0L) {
                this.maskTimestamp = currentTime;
            }

            if(this.maskRevealCount == 0) {
                if(currentTime - this.maskTimestamp < 800L && this.justInserted) {
                    return c;
                }

                // Once the reveal time has passed, clearing justInserted keeps the character
                // masked until the next insertion.
                if(this.justInserted) {
                    this.justInserted = false;
                }
            }

            return '*';
        }
    }

    /**
     * Measures the field for its container. If lines already exist, it only grows drawHeight to
     * the stored contentHeight. Otherwise it wraps the text at drawWidth and takes each row's
     * height from the tallest font among that row's runs.
     */
    public void layoutContent() {
        if(super.lines != null) {
            if(this.contentHeight > this.drawHeight) {
                this.drawHeight = this.contentHeight;
            }

        } else {
            Vector segments = null;
            this.contentHeight = 0;
            super.lines = new Vector();
            Object container = null;
            if(super.pieces != null) {
                container = super.pieces;
            } else {
                Vector styles = new Vector();
                styles.addElement(this.skin);
                container = styles;
            }

            super.lineOffsets = new Vector();
            int[] parentRef = new int[2];
            parentRef[0] = 0;
            parentRef[1] = 0;
            this.wrapText(super.words, super.lines, (Vector)container, super.lineOffsets, this.drawWidth, parentRef, false);
            int heightCalc;
            // Wrapping fields count every row plus one defaultPadding above, between and below the
            // rows. Example: three rows of 12 px with padding 2 give 3*12 + 2*4 = 44. The last
            // row's pixel width seeds currentLineWidth and remainingLineWidth for insertText, and
            // this branch returns before drawHeight is grown.
            if(super.wrap) {
                for(heightCalc = 0; heightCalc < super.lines.size(); ++heightCalc) {
                    segments = (Vector)super.lines.elementAt(heightCalc);
                    int heightCandidate = 0;

                    for(int idx = 0; idx < segments.size(); ++idx) {
                        Style itemStyle = ((TextRun)segments.elementAt(idx)).style;
                        heightCandidate = Math.max(heightCandidate, TextFont.create(itemStyle.decoration, itemStyle.fontStyle, itemStyle.fontSize).getHeight());
                    }

                    this.contentHeight += heightCandidate;
                }

                heightCalc = 0;
                if(super.lines.size() > 0) {
                    segments = (Vector)super.lines.elementAt(super.lines.size() - 1);

                    for(int widthCalc = 0; widthCalc < segments.size(); ++widthCalc) {
                        TextRun item = (TextRun)segments.elementAt(widthCalc);
                        Style fontStyle = item.style;
                        TextFont segmentFont = TextFont.create(fontStyle.decoration, fontStyle.fontStyle, fontStyle.fontSize);
                        heightCalc += segmentFont.stringWidth(item.label);
                    }

                    this.currentLineWidth = heightCalc;
                    this.remainingLineWidth = this.drawWidth - heightCalc;
                }

                this.contentHeight += defaultPadding * (super.lines.size() + 1);
                super.lineCount = super.lines.size();
                return;
            } else {
                // Single-line fields always count the first row with padding on both sides.
                // Further rows are added only while they still fit inside drawHeight, and the loop
                // stops at the first that doesn't. lineCount is updated only when a row after the
                // first is added.
                for(heightCalc = 0; heightCalc < super.lines.size(); ++heightCalc) {
                    segments = (Vector)super.lines.elementAt(heightCalc);
                    int heightCandidate = 0;

                    int idx;
                    for(idx = 0; idx < segments.size(); ++idx) {
                        Style fontStyle2 = ((TextRun)segments.elementAt(idx)).style;
                        heightCandidate = Math.max(heightCandidate, TextFont.create(fontStyle2.decoration, fontStyle2.fontStyle, fontStyle2.fontSize).getHeight());
                    }

                    if(this.contentHeight == 0) {
                        this.contentHeight += heightCandidate;
                        this.contentHeight += defaultPadding * 2;
                    } else {
                        if(this.contentHeight + heightCandidate + defaultPadding * 2 > this.drawHeight) {
                            break;
                        }

                        this.contentHeight += heightCandidate;
                        this.contentHeight += defaultPadding * 2;
                        idx = heightCalc;
                        super.lineCount = idx + 1;
                    }
                }
            }

            // Grows drawHeight to fit the content and never shrinks it.
            if(this.contentHeight > this.drawHeight) {
                this.drawHeight = this.contentHeight;
            }

        }
    }

    /**
     * charIndex is the caret's index within text, measured from the origin x,y. cursorVisible
     * flips every 400 ms of wall time counted from cursorBlinkTime, and handleKey resets that time
     * on each key so the caret appears right after a press.
     */
    private void drawHighlightedChar(TextFont font, String text, GfxContext graphics, int x, int y, int charIndex) {
        long currentTime = System.currentTimeMillis();
        if(this.cursorBlinkTime <= 0L) {
            this.cursorBlinkTime = currentTime;
        }

        if(currentTime - this.cursorBlinkTime > 400L) {
            this.cursorBlinkTime = currentTime;
            this.cursorVisible = !this.cursorVisible;
        }

        // The caret or highlight is drawn while a key is held, during the hidden phase of the 400
        // ms blink, or whenever blinking is disabled.
        if(this.keyHeld || !this.cursorVisible || this.cursorBlinkDisabled) {
            int originalClipX = graphics.getClipX();
            int originalClipY = graphics.getClipY();
            int originalClipW = graphics.getClipWidth();
            int originalClipH = graphics.getClipHeight();
            // Drawing is clipped to the widget's own box, and both branches restore the previous
            // clip.
            graphics.clipRect(this.drawX, this.drawY, this.drawWidth, this.drawHeight);
            if((this.keyHeld || KeyMapper.isPaused()) && charIndex > 0) {
                // highlight the character before the caret
                int prevColor = graphics.getColor();
                graphics.setColor(this.highlightColor);
                // The box starts at the width of the text before that character and is one pixel
                // wider and two taller than the character. The character is then redrawn over it
                // in 16777215, which is 0xFFFFFF white.
                graphics.fillRect(x + font.stringWidth(text.substring(0, charIndex - 1)), y, font.stringWidth(text.substring(charIndex - 1, charIndex)) + 1, font.getHeight() + 2);
                graphics.setColor(16777215);
                graphics.drawText(text.substring(charIndex - 1, charIndex), x + font.stringWidth(text.substring(0, charIndex - 1)), y, 20);
                graphics.setColor(prevColor);
                graphics.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
            } else {
                // thin caret line
                int prevColor = graphics.getColor();
                graphics.setColor(this.highlightColor);
                // The caret is one pixel wide, placed at the width of the text up to charIndex.
                // charIndex 0 puts it at x.
                graphics.fillRect(x + font.stringWidth(text.substring(0, charIndex)), y, 1, font.getHeight() + 2);
                graphics.setColor(prevColor);
                graphics.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
            }

        }
    }

    /**
     * Called once per drawn run, in order, with the run's masked text. segmentOffset gives the
     * field character at which the run starts. It either places the caret from a pending tap or
     * draws it at caretPosition. Only the run that takes the caret draws it, because segmentOffset
     * is then set to -1.
     */
    private void drawSelectionSegment(TextFont font, String text, GfxContext graphics, int x, int y, int rowHeight) {
        if(this.focusedFlag && this.caretEnabled) {
            if(this.segmentOffset < 0) {
                return;
            }

            // A pending tap outside this run's box only moves segmentOffset past the run.
            if(this.tapX > 0 && this.tapY > 0) {
                if(this.tapY < y || this.tapY > y + rowHeight || this.tapX < x || this.tapX > x + font.stringWidth(text)) {
                    this.segmentOffset += text.length();
                    return;
                }

                // The caret goes at the first index whose prefix width reaches the tap. Example:
                // with 6 px characters and a tap 14 px right of x, the prefix widths 0, 6 and 12
                // are passed and 18 stops the loop, so offset is 3.
                int offset = 0;

                for(int idx = 0; idx < text.length() && (this.tapX < x || this.tapX > x + font.stringWidth(text.substring(0, idx))); ++idx) {
                    ++offset;
                }

                this.drawHighlightedChar(font, text, graphics, x, y, offset);
                this.caretPosition = this.segmentOffset + offset;
                this.tapX = -1;
                this.tapY = -1;
                this.segmentOffset = -1;
            } else {
                // The comparison uses <, so a caret exactly at a run's end is drawn in that run
                // after its last character. Example: with run length 5 and segmentOffset 0, caret
                // 5 is drawn here, while caret 6 moves on with segmentOffset 5.
                if(text.length() < this.caretPosition - this.segmentOffset) {
                    this.segmentOffset += text.length();
                    return;
                }

                this.drawHighlightedChar(font, text, graphics, x, y, this.caretPosition - this.segmentOffset);
                this.segmentOffset = -1;
            }

        }
    }

    /**
     * Hands editing to a native TextBox titled with title and preloaded with the current text,
     * unless clearOnNextInput asks for an empty start. Its capacity is maxLength, or the larger of
     * 1000 and the current length when there is no limit. The constraint values are the standard
     * MIDP TextField ones: 3 PHONENUMBER, 2 NUMERIC, 65536 PASSWORD, 524288 NON_PREDICTIVE,
     * 1048576 INITIAL_CAPS_WORD for mode 0, and 2097152 INITIAL_CAPS_SENTENCE for mode 2.
     */
    private int showTextBox() {
        String initial = "";
        if(!this.clearOnNextInput) {
            initial = this.getText().value;
        }

        // Done has command type 4 (Command.OK) and Cancel has type 7 (Command.EXIT), and
        // commandAction tells them apart.
        this.doneCommand = new Command("Done", 4, 1);
        this.cancelCommand = new Command("Cancel", 7, 2);
        this.textBox = new TextBox(this.title, initial, this.maxLength == -1 ? Math.max(1000, initial.length()) : this.maxLength, 0);
        int constraints = 0;
        if(this.promptType == 1) {
            constraints = 3;
        } else if(this.inputMode == 3) {
            constraints = 2;
        }

        // Password, non-predictive and initial-caps flags exclude one another; password takes
        // precedence over the rest.
        if(this.passwordMode) {
            constraints |= 65536;
        } else if(nonPredictive) {
            constraints |= 524288;
        } else if(this.inputMode == 0) {
            constraints |= 1048576;
        } else if(this.inputMode == 2) {
            constraints |= 2097152;
        }

        this.textBox.setConstraints(constraints);
        this.textBox.addCommand(this.doneCommand);
        this.textBox.addCommand(this.cancelCommand);
        this.textBox.setCommandListener(this);
        WidgetServices.engine.showScreen(this.textBox, false);
        // The timer stays stopped while the box is up, and commandAction restarts it. textBoxShown
        // keeps updateCaretState from touching the timer in the meantime.
        WidgetServices.engine.stopTimer(WidgetServices.timerOwner, WidgetServices.timerName);
        this.textBoxShown = true;
        return 1;
    }

    /**
     * Common end step of edits, mode changes and TextBox closes. dirty tells layoutLines whether
     * to wrap again. caption becomes DELETE_TEXT in non-touch mode while text is present, and null
     * otherwise. The event is tagged 2048 if featureEnabled is set and eventMask has 2048, or else
     * 4 if eventMask has 4. A ReturnObject with the constructor's text value, that tag and key is
     * appended to the list in owner.attributes. insertText passes featureEnabled false, so its
     * edits report only bit 4.
     */
    private int recordResult(boolean dirty, int key, boolean featureEnabled) {
        this.caption = null;
        this.layoutDirty = dirty;
        if(!KeyMapper.isTouchMode() && this.words != null && this.words.size() > 0 && ((String)this.words.elementAt(0)).length() > 0) {
            this.caption = UiConstants.DELETE_TEXT;
        }

        ReturnObject returnObject;
        Vector returnList;
        if(featureEnabled && (this.eventMask & 2048) != 0) {
            returnObject = new ReturnObject();
            returnObject.name = this.text;
            returnObject.index = 2048;
            returnObject.count = key;
            // The list is created on first use and put back after each append, so reports collect
            // in call order.
            if((returnList = (Vector)this.owner.attributes.get("WELTALIN_RET_OBJECT")) == null) {
                returnList = new Vector();
            }

            returnList.addElement(returnObject);
            this.owner.attributes.put("WELTALIN_RET_OBJECT", returnList);
        } else if((this.eventMask & 4) != 0) {
            returnObject = new ReturnObject();
            returnObject.name = this.text;
            returnObject.index = 4;
            returnObject.count = key;
            if((returnList = (Vector)this.owner.attributes.get("WELTALIN_RET_OBJECT")) == null) {
                returnList = new Vector();
            }

            returnList.addElement(returnObject);
            this.owner.attributes.put("WELTALIN_RET_OBJECT", returnList);
        }

        return 1;
    }

    /**
     * Handles code 601 and numeric keys ahead of handleKey, and returns 0 for other codes. 601
     * opens the TextBox on a focused formState 2 field and otherwise deletes before the caret. A
     * numeric key sets ignoreNextKey, and further calls return 1 until handleKey clears it. The
     * key then either switches mode through cycleKeyState with 502, if allowModeSwitch permits, or
     * inserts the multi-tap character for repeat index 0 as a new character.
     */
    public int getPriority(int code) {
        if(code == 601) {
            if(this.focusedFlag && this.formState == 2) {
                return this.showTextBox();
            } else {
                return this.insertText("", true, 601);
            }
        } else if(!KeyMapper.isNumericKey(code)) {
            return 0;
        } else {
            if(this.ignoreNextKey) {
                return 1;
            } else {
                this.ignoreNextKey = true;
                int newMode;
                if((newMode = KeyLayout.cycleKeyState(this.inputMode, code, 502)) != this.inputMode && this.allowModeSwitch) {
                    this.inputMode = newMode;
                    this.recordResult(false, code, true);
                    return 1;
                } else {
                    int ch = KeyMapper.getMultiTapChar(this.inputMode, code, 0);
                    if(this.focusedFlag && this.formState == 2) {
                        return this.showTextBox();
                    } else if(ch == -10000) {
                        return 1;
                    } else {
                        this.insertText(new StringBuffer().append((char)ch).append("").toString(), false, ch);
                        return 1;
                    }
                }
            }
        }
    }

    /**
     * Main key handler, which returns 1 when it consumes the key and 0 otherwise. The first call
     * after a numeric getPriority only clears ignoreNextKey. A mode change through cycleKeyState
     * with 501 is checked next, and keys 101 and 102 are left unhandled. Any other key restarts
     * the blink. Keys 201 and 202 move the caret back or forward one character, and 203 and 204
     * move it a row up or down in wrapping fields. After the TextBox check, 601 deletes and the
     * remaining keys are multi-tap input.
     */
    public int handleKey(int key) {
        if(this.ignoreNextKey) {
            this.ignoreNextKey = false;
            return 1;
        } else {
            int newMode;
            if((newMode = KeyLayout.cycleKeyState(this.inputMode, key, 501)) != this.inputMode && this.allowModeSwitch) {
                this.inputMode = newMode;
                this.recordResult(false, key, true);
                return 1;
            } else if(key != 101 && key != 102) {
                this.cursorBlinkTime = System.currentTimeMillis();
                this.cursorVisible = false;
                int ch;
                if(key == 202) {
                    if(this.caretPosition < this.getText().length()) {
                        ++this.caretPosition;
                        return 1;
                    } else {
                        return 0;
                    }
                } else if(key == 201) {
                    if(this.caretPosition > 0) {
                        --this.caretPosition;
                        return 1;
                    } else {
                        return 0;
                    }
                } else if(key == 204) {
                    if(this.formState == 4) {
                        return 0;
                    } else if(!super.wrap) {
                        return 0;
                    } else if(super.lines == null) {
                        return 0;
                    } else {
                        // Finds the row holding the caret by cumulative length and moves the caret
                        // forward by that row's length. Example: rows of 5 and 7 characters with
                        // caret 3 stop at the first row (5 > 3), so the caret becomes 8. The last
                        // row returns 0.
                        Vector segments = null;
                        ch = 0;

                        for(int lineIdx = 0; lineIdx < super.lines.size(); ++lineIdx) {
                            segments = (Vector)super.lines.elementAt(lineIdx);
                            int lineLength = 0;

                            for(int idx = 0; idx < segments.size(); ++idx) {
                                lineLength += ((TextRun)segments.elementAt(idx)).label.length();
                            }

                            ch += lineLength;
                            if(ch > this.caretPosition) {
                                if(lineIdx == super.lines.size() - 1) {
                                    return 0;
                                }

                                this.caretPosition += lineLength;
                                return 1;
                            }
                        }

                        return 0;
                    }
                } else if(key == 203) {
                    if(this.formState == 4) {
                        return 0;
                    } else if(!super.wrap) {
                        return 0;
                    } else if(super.lines == null) {
                        return 0;
                    } else {
                        // Finds the first row whose cumulative end reaches the caret and moves
                        // back by the previous row's length. The first row returns 0. Example:
                        // rows of 5 and 7 with caret 8 stop at the second row (12 >= 8), so the
                        // caret becomes 3.
                        Vector segments = null;
                        ch = 0;
                        int prevLength = 0;

                        for(int lineIdx = 0; lineIdx < super.lines.size(); ++lineIdx) {
                            segments = (Vector)super.lines.elementAt(lineIdx);
                            int lineLength = 0;

                            for(int idx = 0; idx < segments.size(); ++idx) {
                                lineLength += ((TextRun)segments.elementAt(idx)).label.length();
                            }

                            ch += lineLength;
                            if(ch >= this.caretPosition) {
                                if(ch == lineLength) {
                                    return 0;
                                }

                                this.caretPosition -= prevLength;
                                return 1;
                            }

                            prevLength = lineLength;
                        }

                        return 0;
                    }
                } else if(this.focusedFlag && this.formState == 2 || this.formState == 4) {
                    return this.showTextBox();
                } else if(key == 601) {
                    return this.insertText("", true, key);
                } else if(key == 205) {
                    return 0;
                } else {
                    long currentTime = System.currentTimeMillis();
                    long elapsed = currentTime - this.lastKeyTime;
                    // lastKeyTime is refreshed on every multi-tap press, which keeps keyHeld true
                    // in updateCaretState until the idle timeout passes.
                    this.lastKeyTime = currentTime;
                    // pressing the same key again within the timeout cycles through its characters
                    boolean repeated = false;
                    if(elapsed < KeyMapper.getIdleTimeoutMs() && key == this.lastKey) {
                        repeated = true;
                        ++this.repeatCount;
                    } else {
                        this.lastKey = key;
                        this.repeatCount = 1;
                    }

                    // A repeat that yields the same character as last time is inserted as a new
                    // character instead of replacing the old one. For example, a key with one
                    // character pressed twice quickly types that character twice.
                    if((ch = KeyMapper.getMultiTapChar(this.inputMode, key, this.repeatCount)) == this.lastChar) {
                        repeated = false;
                    } else {
                        this.lastChar = ch;
                    }

                    if(ch == -10000) {
                        return 1;
                    } else {
                        this.insertText(new StringBuffer().append((char)ch).append("").toString(), repeated, ch);
                        return 1;
                    }
                }
            } else {
                return 0;
            }
        }
    }

    /**
     * Inserts text at the caret. With repeated set, it replaces the character before the caret,
     * and empty text with repeated deletes that character. It returns 1 for a recorded edit or a
     * rejected over-length insert, and 0 when nothing changed or maxLengthReached blocks the
     * input.
     */
    private int insertText(String text, boolean repeated, int key) {
        // a repeated multi-tap press replaces the character before the caret
        int replaced = 0;
        if(repeated) {
            replaced = 1;
        }

        String originalText = null;
        String current = this.getText().value;
        originalText = current;
        // Discards the old text once, so the first character replaces everything and the caret
        // starts at 0.
        if(this.clearOnNextInput) {
            current = "";
            this.caretPosition = 0;
            this.clearOnNextInput = false;
        }

        // The test discounts the replaced character. Example: with maxLength 5 and "abcde", a
        // repeated press passes (5 + 1 - 1 = 5) but a new one fails (6).
        if(this.maxLength != -1 && text.length() + current.length() - (repeated?1:0) > this.maxLength) {
            current = current.substring(0, this.maxLength);
            return 1;
        } else {
            if(this.caretPosition == -1) {
                this.caretPosition = current.length();
            }

            if(this.caretPosition > current.length()) {
                this.caretPosition = current.length();
            }

            int caret = this.caretPosition;
            // At caret 0 there is nothing to replace, so a repeat or delete there falls back to
            // plain insertion.
            if(caret - replaced < 0) {
                replaced = 0;
            }

            // Mode 2 upper-cases the input at the start of the text, after a lone leading space,
            // or after ". ". For example, inserting at caret 4 of "Hi. " gives a capital.
            if(this.inputMode == 0) {
                text = text.toUpperCase();
            } else if(this.inputMode == 2) {
                if(current.length() != 0 && caret - replaced >= 1) {
                    if(current.charAt(caret - replaced - 1) == 32 && (current.length() < 2 - replaced || caret - replaced >= 2 && current.charAt(caret - replaced - 2) == 46)) {
                        text = text.toUpperCase();
                    }
                } else {
                    text = text.toUpperCase();
                }
            }

            // Once updateCaretState has flagged the limit, only deletes (repeated with empty text)
            // get through.
            if((!repeated || text.length() != 0) && this.maxLengthReached) {
                return 0;
            } else {
                // Example: "abc" with caret 2 and a repeated "x" gives "axc" with the caret kept
                // at 2. A plain "x" gives "abxc" with caret 3, and a delete gives "ac" with caret
                // 1.
                String updated = new StringBuffer().append(current.substring(0, caret - replaced)).append(text).append(current.substring(caret, current.length())).toString();
                if(text.length() > 0) {
                    if(!repeated && caret <= updated.length()) {
                        ++caret;
                    }
                } else if(caret > 0) {
                    --caret;
                }

                this.caretPosition = caret;
                this.justInserted = false;
                // The password reveal in maskChar starts only when the text did not shrink.
                if(!updated.equals(originalText)) {
                    if(updated.length() >= originalText.length()) {
                        this.justInserted = true;
                        this.maskTimestamp = System.currentTimeMillis();
                    }

                    // Dropping lines makes layoutContent wrap the text again. The pixel width
                    // change is applied to the last-row widths, and in a wrapping field a negative
                    // result asks the owner for a new layout.
                    this.words = new Vector();
                    this.words.addElement(updated);
                    super.lines = null;
                    TextFont font = TextFont.create(this.skin.decoration, this.skin.fontStyle, this.skin.fontSize);
                    int delta = font.stringWidth(updated) - font.stringWidth(originalText);
                    this.currentLineWidth += delta;
                    this.remainingLineWidth -= delta;
                    if(super.wrap && (this.currentLineWidth < 0 || this.remainingLineWidth < 0)) {
                        if(this.owner != null) {
                            this.owner.needsLayout = true;
                        }
                    }

                    return this.recordResult(true, key, false);
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Done copies the TextBox string back as the single entry of words, with newlines turned into
     * spaces. It also takes the box's caret, drops lines so they are wrapped again, marks the
     * owner for layout and reports key 205 with layoutDirty set. Cancel only reports 205 and
     * leaves the layout clean. Both then call showScreen with null and restart the timer that
     * showTextBox stopped.
     */
    public void commandAction(Command command, Displayable displayable) {
        if(command == this.doneCommand) {
            if(this.owner != null) {
                this.owner.needsLayout = true;
            }

            this.words = new Vector();
            String value = this.textBox.getString();
            value = value.replace('\n', ' ');
            this.words.addElement(value);
            this.caretPosition = this.textBox.getCaretPosition();
            super.lines = null;
            this.clearOnNextInput = false;
            this.recordResult(true, 205, true);
        } else {
            this.recordResult(false, 205, true);
        }

        WidgetServices.engine.showScreen(null, true);
        this.textBoxShown = false;
        WidgetServices.engine.startTimer(WidgetServices.timerOwner, WidgetServices.timerName, 400, 10000, false, null);
    }

    /**
     * Draws each row from layoutLines run by run, passing every character through maskChar and
     * letting drawSelectionSegment place the caret after each drawLine call. updateCaretState must
     * run first, because it resets segmentOffset and maskRevealCount, which these calls consume in
     * text order. layoutLines may then move segmentOffset to the first visible run.
     */
    public void paintContent(GfxContext graphics) {
        String currentText = "";
        if(!this.focusedFlag) {
            this.caption = null;
        }

        // Clearing the flag for a focused field means updateCaretState calls startIndicator again
        // on this paint, unless the TextBox is shown.
        if(this.focusedFlag && this.indicatorShown) {
            this.indicatorShown = false;
        }

        this.updateCaretState();
        Vector segments = this.layoutLines();
        Object segment = null;
        TextRun styledItem = null;
        int gap = 0;
        if(this.skin.verticalAlign == 2) {
            // verticalAlign 2 spreads spare height evenly as gaps above, between and below the
            // rows.
            gap = (this.drawHeight - this.contentHeight) / (segments.size() + 1);
        }

        // Example: drawHeight 60, contentHeight 30 and two rows give gap 10. padding is the larger
        // of that value and defaultPadding, and it is added above the first row and after each
        // row.
        int padding = Math.max(gap, defaultPadding);
        int currentXPosition = this.drawX;
        int currentYPosition = this.drawY + padding;
        int rowHeight = 0;
        // verticalAlign 32 or 64 pushes all rows down by the unused height.
        if(this.skin.verticalAlign == 32 || this.skin.verticalAlign == 64) {
            currentYPosition += this.drawHeight - this.contentHeight;
        }

        for(int rowIndex = 0; rowIndex < segments.size(); ++rowIndex) {
            segment = (Vector)segments.elementAt(rowIndex);

            for(int idx = 0; idx < ((Vector)segment).size(); ++idx) {
                styledItem = (TextRun)((Vector)segment).elementAt(idx);
                // Unfocused text is drawn in the style's focusedBorderColor.
                graphics.setColor(this.focusedFlag?styledItem.style.focusedTextColor:styledItem.style.focusedBorderColor);
                TextFont font = TextFont.create(styledItem.style.decoration, styledItem.style.fontStyle, styledItem.style.fontSize);
                graphics.setFont(font);
                rowHeight = font.getHeight();
                String maskedText = styledItem.label;
                currentText = "";

                int charIdx;
                for(charIdx = 0; charIdx < maskedText.length(); ++charIdx) {
                    currentText = currentText + this.maskChar(maskedText.charAt(charIdx));
                }

                // charIdx is reused to carry the row height plus padding, which is the vertical
                // area that drawSelectionSegment tests taps against.
                charIdx = rowHeight + padding;
                int labelWidth = this.drawLine(font, currentText, graphics, currentXPosition, currentYPosition);
                this.drawSelectionSegment(font, currentText, graphics, currentXPosition + labelWidth, currentYPosition, charIdx);
                // x advances by the width of the unmasked label, while the caret is measured on
                // the masked text.
                currentXPosition += font.stringWidth(styledItem.label);
                if(!KeyMapper.isTouchMode() && currentText.length() > 0) {
                    this.caption = UiConstants.DELETE_TEXT;
                }

                // a pointer tap past the end of the text puts the caret at the end
                if(this.tapX > 0 && this.tapY > 0 && rowIndex == segments.size() - 1 && idx == ((Vector)segment).size() - 1) {
                    this.caretPosition = this.segmentOffset + currentText.length();
                    this.drawHighlightedChar(font, currentText, graphics, currentXPosition + labelWidth, currentYPosition, currentText.length());
                    this.tapX = -1;
                    this.tapY = -1;
                }
            }

            // Each row starts again at drawX, one row height plus padding lower than the last.
            currentText = "";
            currentYPosition += rowHeight + padding;
            rowHeight = 0;
            currentXPosition = this.drawX;
        }

    }


}
