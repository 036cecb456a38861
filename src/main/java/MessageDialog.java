/*
 * Runs one shared dialog that reveals text one character per draw call and splits it into pages of
 * two lines. It also provides fixed-layout notices, a timed title overlay and a choice list. A
 * show method loads the text and resets the counters. Each draw or drawMessage call advances the
 * reveal and then paints the characters revealed so far on the current page. update and
 * handleInput consume a key to finish the page, turn it or close. Inline '#' plus a digit recolors
 * text and '$' resets the color; these markup characters are tallied so that page boundaries and
 * page starts skip over them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageDialog {
    /**
     * Created lazily by getInstance; the private constructor means every caller shares this single
     * state.
     */
    private static MessageDialog singleton;
    private char[] text;
    private char[] subtitle;
    private char[] title;
    /**
     * Chooses the label above the panel. 0 is the speaker name, 1 draws no label, 2 and 3 are
     * fixed labels in drawText, and 4 is a fixed label in drawMessage.
     */
    private int messageType;
    /**
     * Zero-based page number; a page starts at charsPerPage * pageIndex + lineOffset.
     */
    private int pageIndex;
    /**
     * Number of characters revealed so far, markup included. It is an absolute index into text,
     * not a per-page index.
     */
    private int charIndex;
    private int charsPerPage;
    private int charsPerLine;
    /**
     * 0 while characters are still being revealed; 1 once the page is full or the text has ended
     * and a key press is awaited.
     */
    private int pageState;
    private int blinkTimer;
    public int textColor;
    /**
     * Set to 1 by the drawing loop when the text ends with '$'. The next key press then takes the
     * page-turn branch instead of the length check.
     */
    private byte waitingForInput;
    /**
     * Kind code. -4 to -8 pick special layouts. Any other negative n names the speaker
     * characterNames[-(n+1)], and a positive n names globalStrings[n-1].
     */
    public byte messageKind;
    public static Image portrait;
    private byte panelHeight;
    private byte lineHeight;
    private String currentText;
    private int scrollOffset;
    /**
     * Markup characters met on the current page, where a '#' tag counts 2 and a '$' counts 1. They
     * are added to the page length so they take no visible slots.
     */
    private int pendingChars;
    /**
     * Running sum of pendingChars from earlier pages, folded in at each page turn so the next page
     * start skips their markup.
     */
    private int lineOffset;
    /**
     * Color chosen by the last '#' tag, or the caller's default color when no tag applies.
     */
    private int defaultColor;
    /**
     * -1 means unset; the next draw then adopts the color passed in by its caller.
     */
    private int currentColor;
    /**
     * Color of the latest '#' tag, carried over to the next page. It goes back to -1 after a '$'
     * or when the dialog closes.
     */
    private int savedColor;
    /**
     * Set to 1 when a '#' is stepped over. From page two onward the next step clears it and may
     * reset pendingChars.
     */
    private byte colorTagPending;
    private byte maxCharsPerRow;
    private boolean multiLine;
    private byte lineCount;
    private int titleColor;
    /**
     * True from showChoices until a choice is confirmed in handleInput.
     */
    public static boolean active;
    private String[] choices;
    /**
     * 1-based index into choices, because choices[0] holds the prompt text.
     */
    public byte selectedChoice;
    public static byte lastState;

    private MessageDialog() {
        this.pageState = 0;
        this.blinkTimer = 0;
        this.messageKind = 0;
        this.pendingChars = 0;
        this.lineOffset = 0;
        this.defaultColor = 0;
        // -1 marks both colors unset, so the first draw takes the caller's color.
        this.currentColor = -1;
        this.savedColor = -1;
        this.selectedChoice = 1;
    }

    public static MessageDialog getInstance() {
        if (singleton == null) {
            singleton = new MessageDialog();
        }
        return singleton;
    }

    public final void draw(Graphics g) {
        this.panelHeight = 60;
        this.lineHeight = 25;
        // Advances the reveal by one step on every call, so text appears at one character per
        // draw.
        this.advanceText();

        // Kinds -8 to -4 select fixed layouts; every other kind is a speaker line with a portrait
        // and a name label.
        switch (this.messageKind) {
            case -8: // 两行对话确认框
                drawBox(g, 0, 135, 240, 50);
                g.setColor(this.textColor);
                // text is the first line and subtitle the second, both as set by showDialog and
                // both centered on x=120.
                g.drawChars(this.text, 0, this.text.length, 120, 148 - GameFonts.halfFontHeight, Graphics.TOP | Graphics.HCENTER);
                g.drawChars(this.subtitle, 0, this.subtitle.length, 120, 172 - GameFonts.halfFontHeight, Graphics.TOP | Graphics.HCENTER);
                return;

            case -7: // 单行提示条
                drawBox(g, 30, 145, 180, 30);
                g.setColor(this.textColor);
                g.drawChars(this.text, 0, this.text.length, 120, 160 - GameFonts.halfFontHeight, Graphics.TOP | Graphics.HCENTER);
                return;

            case -6: // 消息框(超长时自动换行)
                // multiLine and lineCount come from show(-6, ...). The box is centered vertically
                // on y=160 with 30 pixels per line.
                if (!this.multiLine) {
                    drawBox(g, 0, 145, 240, 30);
                    g.setColor(this.textColor);
                    g.drawChars(this.text, 0, this.text.length, 120, 160 - GameFonts.halfFontHeight + 1, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawBox(g, 0, 160 - 15 * this.lineCount, 240, 30 * this.lineCount);
                    g.setColor(this.textColor);
                    int col = 0;
                    int row = 0;
                    for (int i = 0; i < this.text.length; i++) {
                        g.drawChar(this.text[i], 5 + col * GameFonts.cjkCharWidth,
                                160 - 11 * this.lineCount + row * GameFonts.fontHeight, 0);
                        col++;
                        // A row wraps after maxCharsPerRow - 1 characters.
                        if (col > this.maxCharsPerRow - 2) {
                            col = 0;
                            row++;
                        }
                    }
                }
                return;

            case -5:
            case -4:
                // Notices reuse the paged renderer in their own textColor. The frame needs
                // currentText, which drawText sets for the type 2 and 3 labels.
                this.drawText(g, this.textColor);
                drawPanel(g, this.panelHeight);
                return;

            default:
                // The portrait is right-aligned to the screen edge and stands directly on top of
                // the text panel.
                if (portrait != null) {
                    Painter.drawRotatedImage(g, portrait, 0, 240 - portrait.getWidth(),
                            320 - portrait.getHeight() - this.panelHeight, 0);
                }
                this.drawText(g, 15198950);
                if (GameScene.getInstance().drawMode == 0) {
                    // The tiled frame is drawn only when drawMode is 0.
                    this.drawPanel(g, this.panelHeight);
                }
                return;
        }
    }

    /**
     * Paints the background, the label for messageType, and the characters revealed on the current
     * page. The defaultColor parameter shadows the field of the same name and is the color used
     * when no tag applies.
     */
    private void drawText(Graphics g, int defaultColor) {
        drawBackground(g, this.panelHeight);

        if (GameScene.getInstance().drawMode == 0) {
            switch (this.messageType) {
                case 0: // 名称标签
                    if (this.messageKind < 0) {
                        // Kind -1 maps to characterNames[0] and kind -3 to characterNames[2]; a
                        // positive kind 1 maps to globalStrings[0].
                        this.currentText = GameData.characterNames[-(this.messageKind + 1)];
                    } else {
                        this.currentText = ScriptRunner.globalStrings[this.messageKind - 1];
                    }
                    // The label tab sits just above the panel and is 8 pixels wider than its
                    // characters.
                    GameScene.drawTranslucentRect(g, 657670, 210, 2,
                            320 - this.panelHeight - GameFonts.fontHeight - 2,
                            this.currentText.length() * GameFonts.cjkCharWidth + 8,
                            GameFonts.fontHeight + 2);

                    if (this.messageKind < 0) {
                        g.setColor(16777215);
                        g.drawString(this.currentText, 6, 320 - this.panelHeight, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        g.setColor(16777215);
                        g.drawString(this.currentText, 6, 320 - this.panelHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    break;

                case 1:
                    // Draws no label; it forces the text into textColor, which overrides any color
                    // carried over from the previous page.
                    this.currentColor = this.textColor;
                    break;

                case 2: // 任务提示
                    this.currentText = "\u4efb\u52a1\u63d0\u793a";
                    GameScene.drawTranslucentRect(g, 657670, 210, 2,
                            320 - this.panelHeight - GameFonts.fontHeight - 2,
                            this.currentText.length() * GameFonts.cjkCharWidth + 8,
                            GameFonts.fontHeight + 2);
                    g.setColor(this.textColor);
                    g.drawString(this.currentText, 6, 320 - this.panelHeight, Graphics.BOTTOM | Graphics.LEFT);
                    break;

                case 3: // 系统提示
                    this.currentText = "\u7cfb\u7edf\u63d0\u793a";
                    GameScene.drawTranslucentRect(g, 657670, 210, 2,
                            320 - this.panelHeight - GameFonts.fontHeight - 2,
                            this.currentText.length() * GameFonts.cjkCharWidth + 8,
                            GameFonts.fontHeight + 2);
                    g.setColor(65280);
                    g.drawString(this.currentText, 6, 320 - this.panelHeight, Graphics.BOTTOM | Graphics.LEFT);
                    break;
            }
        } else {
            // When drawMode is not 0, the speaker label goes in a framed box at a fixed height
            // instead of above the panel.
            if (this.messageKind < 0) {
                this.currentText = GameData.characterNames[-(this.messageKind + 1)];
            } else {
                this.currentText = ScriptRunner.globalStrings[this.messageKind - 1];
            }
            GameMenuScreen menu = GameMenuScreen.getInstance();
            BattleScreen.getInstance();

            menu.paintFrame(g, 0, 5588521, 0, 250 - GameFonts.fontHeight - 5,
                    this.currentText.length() * GameFonts.cjkCharWidth + 15,
                    GameFonts.fontHeight + 5);

            if (this.messageKind < 0) {
                g.setColor(16777215);
                g.drawString(this.currentText, 6, 248, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.setColor(16777215);
                g.drawString(this.currentText, 6, 248, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // A reset currentColor (-1) takes the caller's color once, so a color carried from the
        // previous page is kept.
        if (this.currentColor < 0) {
            this.defaultColor = defaultColor;
            this.currentColor = defaultColor;
        }
        g.setColor(this.currentColor);

        // 多页逐字显示逻辑
        char c;
        // start is the first character of the page in text. idx counts drawn positions only, so
        // tag characters leave no gaps in the grid.
        int start = this.charsPerPage * this.pageIndex + this.lineOffset;
        int idx = start - 1;
        for (int i = start; i < this.charIndex; i++) {
            // '#' plus a digit sets the color. Digits 1 to 7 choose one of seven fixed colors, and
            // any other digit keeps the current color. i += 2 then lands on the character after
            // the digit, which is drawn in the new color.
            if (this.text[i] == '#') {
                c = this.text[i + 1];
                switch (Integer.parseInt(String.valueOf(c))) {
                    case 1: this.defaultColor = 16777215; break;
                    case 2: this.defaultColor = 16711680; break;
                    case 3: this.defaultColor = 65280; break;
                    case 4: this.defaultColor = 255; break;
                    case 5: this.defaultColor = 16776960; break;
                    case 6: this.defaultColor = 16711935; break;
                    case 7: this.defaultColor = 65535; break;
                }
                this.savedColor = this.defaultColor;
                g.setColor(this.savedColor);
                i += 2;
            } else if (this.text[i] == '$') {
                g.setColor(defaultColor);
                if (i != this.text.length - 1) {
                    i++;
                } else {
                    this.charIndex = this.text.length - 1;
                    this.pageState = 1;
                    this.waitingForInput = 1;
                }
                this.savedColor = -1;
            }
            idx++;
            char curChar = this.text[i];
            if (curChar != '$') {
                // With charsPerLine 14, the 15th drawn character (idx - start = 14) lands in
                // column 0 of row 1, one lineHeight lower.
                int col = (idx - start) % this.charsPerLine;
                int row = (idx - start) / this.charsPerLine;
                int drawX = 15 + col * GameFonts.cjkCharWidth;
                // The first row is centered on y = 320 - scrollOffset, and scrollOffset comes from
                // setScrollOffset.
                int drawY = 320 - this.scrollOffset + row * this.lineHeight - GameFonts.halfFontHeight;
                g.drawChar(curChar, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // 等待指示器 (闪烁)
        if (this.pageState == 1 && this.blinkTimer > 5) {
            g.setColor(16777215);
            g.fillTriangle(225, 320 - this.panelHeight / 2,
                    220, 320 - this.panelHeight / 2 - 3,
                    230, 320 - this.panelHeight / 2 - 3);
        }
    }

    public final void setScrollOffset(int offset) {
        this.scrollOffset = offset;
    }

    /**
     * In state 0, reveals one more character and decides whether the page is now full; in state 1,
     * only ticks the blink timer. update and handleInput repeat this same step in a loop to
     * fast-forward.
     */
    private void advanceText() { // 逐字推进文本
        switch (this.pageState) {
            case 0: // 逐字显示中
                if (this.charIndex < this.text.length) {
                    // Markup is tallied in pendingChars: a '#' stands for both tag characters, and
                    // a '$' for itself.
                    if (this.text[this.charIndex] == '#') {
                        this.pendingChars += 2;
                        this.colorTagPending = 1;
                    } else if (this.text[this.charIndex] == '$') {
                        this.pendingChars++;
                    }
                    // From the second page on, a tag sitting exactly at the computed page start
                    // resets the tally. A trailing '$' at that spot closes the dialog through
                    // finishPage.
                    if (this.pageIndex > 0) {
                        if (this.charIndex == this.charsPerPage * this.pageIndex &&
                                this.text[this.charIndex] == '#') {
                            this.pendingChars = 0;
                        }
                        if (this.charIndex == (this.charsPerPage + 2) * this.pageIndex &&
                                this.text[this.charIndex] == '$') {
                            this.pendingChars = 0;
                        }
                        if (this.charIndex == (this.charsPerPage + 2) * this.pageIndex &&
                                this.text[this.charIndex] == '$' &&
                                this.charIndex == this.text.length - 1) {
                            finishPage();
                        }
                    }
                }
                // Once charIndex equals text.length, the test below switches to the waiting state,
                // so the reveal stops there.
                this.charIndex++;
                switch (this.colorTagPending) {
                    case 1:
                        if (this.pageIndex > 0) {
                            if (this.charsPerPage + this.pendingChars + this.lineOffset == this.charIndex) {
                                this.pendingChars = 0;
                            }
                            this.colorTagPending = 0;
                        }
                        break;
                }
                // A page ends when charIndex is a multiple of charsPerPage + pendingChars +
                // lineOffset. For example, charsPerPage 28 with one '#2' tag on page one gives a
                // divisor of 30, so the page stops after 28 visible and 2 tag characters.
                if (this.charIndex % (this.charsPerPage + this.pendingChars + this.lineOffset) == 0 ||
                        this.charIndex == this.text.length) {
                    this.pageState = 1;
                    return;
                }
                break;

            case 1: // 等待翻页 -> 光标闪烁
                this.blinkTimer = (++this.blinkTimer > 10) ? 0 : this.blinkTimer;
                break;
        }
    }

    public final void update() {
        // Key code 144: the first press completes the current page; the next press turns the page
        // or, once all text is shown, closes the dialog.
        if (GameCanvas.consumeKey(144)) {
            switch (this.messageKind) {
                // Kind -6 has no paging, so a press jumps straight to the end and the waiting
                // state.
                case -6:
                    this.pageState = 1;
                    this.charIndex = this.text.length;
                    break;
            }

            switch (this.pageState) {
                case 0: // 一次性显示到页尾
                    // Repeats advanceText's step without drawing until the page is full or the
                    // text ends; 1000 bounds the loop.
                    for (int i = 0; i < 1000; i++) {
                        // 逐字显示 (和 advanceText 相同逻辑)
                        if (this.charIndex < this.text.length) {
                            if (this.text[this.charIndex] == '#') {
                                this.pendingChars += 2;
                                this.colorTagPending = 1;
                            } else if (this.text[this.charIndex] == '$') {
                                this.pendingChars++;
                            }
                            if (this.pageIndex > 0) {
                                if (this.charIndex == this.charsPerPage * this.pageIndex &&
                                        this.text[this.charIndex] == '#') {
                                    this.pendingChars = 0;
                                }
                                if (this.charIndex == (this.charsPerPage + 2) * this.pageIndex &&
                                        this.text[this.charIndex] == '$') {
                                    this.pendingChars = 0;
                                }
                                if (this.charIndex == (this.charsPerPage + 2) * this.pageIndex &&
                                        this.text[this.charIndex] == '$' &&
                                        this.charIndex == this.text.length - 1) {
                                    finishPage();
                                }
                            }
                        }
                        this.charIndex++;
                        switch (this.colorTagPending) {
                            case 1:
                                if (this.pageIndex > 0) {
                                    if (this.charsPerPage + this.pendingChars + this.lineOffset == this.charIndex) {
                                        this.pendingChars = 0;
                                    }
                                    this.colorTagPending = 0;
                                }
                                break;
                        }
                        if (this.charIndex % (this.charsPerPage + this.pendingChars + this.lineOffset) == 0 ||
                                this.charIndex == this.text.length) {
                            this.pageState = 1;
                            return;
                        }
                    }
                    break;

                case 1: // 等待翻页
                    if (this.waitingForInput == 0) {
                        // 文本已全部显示则关闭
                        if (this.charIndex == this.text.length) {
                            GameScene.getInstance().popupVisible = false;
                            GameScene.getInstance().effectActive = false;
                            portrait = null;
                            this.currentColor = -1;
                            this.savedColor = -1;
                            if (GameScene.getInstance().drawMode == 2) {
                                BattleScreen.getInstance().menuState = 2;
                            }
                            this.pageState = 0;
                            return;
                        }
                    } else {
                        // A trailing '$' left waitingForInput set; finishPage closes the popup and
                        // also moves the page counters on.
                        finishPage();
                        break;
                    }
                    // 还有下页
                    this.pageIndex++;
                    this.pageState = 0;
                    this.waitingForInput = 0;
                    this.lineOffset += this.pendingChars;
                    this.pendingChars = 0;
                    if (this.savedColor > 0) {
                        this.currentColor = this.savedColor;
                    } else {
                        this.currentColor = -1;
                    }
                    this.pageState = 0;
                    break;
            }
        }
    }

    /**
     * Does the same cleanup as the close path in update, and also advances pageIndex and
     * lineOffset as a page turn would.
     */
    private void finishPage() {
        GameScene.getInstance().popupVisible = false;
        GameScene.getInstance().effectActive = false;
        portrait = null;
        this.currentColor = -1;
        this.savedColor = -1;
        if (GameScene.getInstance().drawMode == 2) {
            BattleScreen.getInstance().menuState = 2;
        }
        this.pageIndex++;
        this.pageState = 0;
        this.lineOffset += this.pendingChars;
        this.pendingChars = 0;
        this.waitingForInput = 0;
    }

    /**
     * type becomes messageKind and selects the color and label type. setText then resets the
     * reveal state, and popupVisible is raised.
     */
    public final void show(int type, char[] msg) {
        this.messageKind = (byte) type;
        switch (type) {
            case -7:
                this.textColor = 14408659;
                this.messageType = 1;
                break;

            case -6: // 可多行的消息
                this.textColor = 14408659;
                this.messageType = 1;
                // maxCharsPerRow is how many characters fit in 240 pixels, and lineCount rounds
                // up. At 16 per row, 20 or 32 characters give 2 lines and 33 give 3.
                this.maxCharsPerRow = (byte) (240 / GameFonts.cjkCharWidth);
                int len = msg.length;
                if (len > this.maxCharsPerRow) {
                    this.multiLine = true;
                    this.lineCount = (byte) (len % this.maxCharsPerRow == 0
                            ? len / this.maxCharsPerRow
                            : len / this.maxCharsPerRow + 1);
                } else {
                    this.multiLine = false;
                }
                break;

            case -5: // 任务提示
                this.textColor = 16711680;
                this.messageType = 2;
                break;

            case -4: // 系统提示
                this.messageType = 3;
                this.textColor = 14408659;
                break;

            // Any other type is a speaker line with a name label.
            default:
                this.messageType = 0;
                break;
        }
        this.setText(msg);
        GameScene.getInstance().popupVisible = true;
    }

    /**
     * Starts a new text at page 0 with nothing revealed. A page is two lines of 210 / cjkCharWidth
     * characters; at width 15 that is 14 per line and 28 per page.
     */
    private void setText(char[] text) {
        this.text = text;
        this.pageIndex = 0;
        this.charIndex = 0;
        this.pageState = 0;
        this.pendingChars = 0;
        this.lineOffset = 0;
        this.blinkTimer = 0;
        this.currentColor = -1;
        this.charsPerLine = 210 / GameFonts.cjkCharWidth;
        this.charsPerPage = this.charsPerLine << 1; // 2行份量
    }

    /**
     * A two-line box: name becomes text and is still revealed by advanceText, while msg is drawn
     * whole as the second line.
     */
    public final void showDialog(char[] name, char[] msg) {
        this.messageKind = -8;
        this.pageIndex = 0;
        this.charIndex = 0;
        this.pageState = 0;
        this.blinkTimer = 0;
        this.text = name;
        this.subtitle = msg;
        this.textColor = 16777215;
        this.charsPerLine = 210 / GameFonts.cjkCharWidth;
        this.charsPerPage = this.charsPerLine << 1;
        GameScene.getInstance().popupVisible = true;
    }

    /**
     * Only stores the title and arms GameScene's timer and showOverlay; drawTitle does the
     * drawing.
     */
    public final void showTitle(char[] title, int duration) {
        this.titleColor = 16777215;
        this.title = title;
        GameScene.getInstance().timer = duration;
        GameScene.getInstance().showOverlay = true;
    }

    public final void drawTitle(Graphics g) {
        drawBox(g, 60, 10, 120, 30);
        g.setColor(this.titleColor);
        g.drawChars(this.title, 0, this.title.length, 120, 25 - GameFonts.halfFontHeight, Graphics.TOP | Graphics.HCENTER);
        // Each call lowers the timer by one, so duration counts drawTitle calls; a duration of 30
        // hides the overlay on the 30th draw.
        GameScene.getInstance().timer--;
        if (GameScene.getInstance().timer <= 0) {
            GameScene.getInstance().timer = 0;
            GameScene.getInstance().showOverlay = false;
        }
    }

    /**
     * choices[0] is the prompt, revealed as paged text, and choices[1..] are the options. msgId
     * becomes messageKind and so names the speaker in drawMessage. Type 2 uses a fixed label and
     * its own color, while other types keep the current messageType. selectedChoice is not reset,
     * so the cursor starts where it last stood.
     */
    public final void showChoices(byte type, byte msgId, String[] choices) {
        active = true;
        this.choices = choices;
        this.messageKind = msgId;
        char[] label;
        if (type != 2) {
            label = this.choices[0].toCharArray();
            this.textColor = 14408659;
        } else {
            this.messageType = 4; // "提示"类型
            label = this.choices[0].toCharArray();
            this.textColor = 16711680;
        }
        this.setText(label);
    }

    /**
     * Before the prompt is fully shown, key 144 finishes or turns pages as in update but never
     * closes the dialog. After that, keys 4 and 8 move the cursor and key 16 confirms.
     */
    public final void handleInput() {
        if (this.charIndex == this.text.length) {
            // 文本显示完毕, 处理选项选择
            if (GameCanvas.consumeKey(4)) {
                // With three options (choices.length 4), moving back from 1 wraps to 3, and moving
                // forward from 3 wraps to 1.
                this.selectedChoice = (--this.selectedChoice < 1)
                        ? (byte) (this.choices.length - 1) : this.selectedChoice;
                return;
            }

            if (GameCanvas.consumeKey(8)) {
                this.selectedChoice = (++this.selectedChoice > this.choices.length - 1)
                        ? 1 : this.selectedChoice;
                return;
            }

            if (GameCanvas.consumeKey(16)) {
                // ScriptRunner continues with the chosen option number; clearing active ends
                // choice input.
                ScriptRunner.getInstance().jumpToResult(this.selectedChoice);
                active = false;
            }
        } else if (GameCanvas.consumeKey(144)) {
            // 文本未显示完毕
            switch (this.pageState) {
                case 0:
                    for (int i = 0; i < 1000; i++) {
                        // Unlike update, this check skips the last character, so it is never
                        // tallied as markup here.
                        if (this.charIndex < this.text.length - 1) {
                            if (this.text[this.charIndex] == '#') {
                                this.pendingChars += 2;
                                this.colorTagPending = 1;
                            } else if (this.text[this.charIndex] == '$') {
                                this.pendingChars++;
                            }

                            if (this.pageIndex > 0) {
                                if (this.charIndex == this.charsPerPage * this.pageIndex &&
                                        this.text[this.charIndex] == '#') {
                                    this.pendingChars = 0;
                                }
                                if (this.charIndex == (this.charsPerPage + 2) * this.pageIndex &&
                                        this.text[this.charIndex] == '$') {
                                    this.pendingChars = 0;
                                }
                                if (this.charIndex == (this.charsPerPage + 2) * this.pageIndex &&
                                        this.text[this.charIndex] == '$' &&
                                        this.charIndex == this.text.length - 1) {
                                    finishPage();
                                }
                            }
                        }

                        this.charIndex++;
                        switch (this.colorTagPending) {
                            case 1:
                                if (this.pageIndex > 0) {
                                    if (this.charsPerPage + this.pendingChars + this.lineOffset == this.charIndex) {
                                        this.pendingChars = 0;
                                    }
                                    this.colorTagPending = 0;
                                }
                                break;
                        }
                        if (this.charIndex % (this.charsPerPage + this.pendingChars + this.lineOffset) == 0 ||
                                this.charIndex == this.text.length) {
                            this.pageState = 1;
                            return;
                        }
                    }
                    break;

                case 1: // 等待翻页
                    if (this.waitingForInput == 0) {
                        if (this.charIndex == this.text.length) {
                            this.currentColor = -1;
                            this.savedColor = -1;
                            break;
                        }
                        this.pageIndex++;
                        this.pageState = 0;
                        this.lineOffset += this.pendingChars;
                        this.pendingChars = 0;
                        if (this.savedColor > 0) {
                            this.currentColor = this.savedColor;
                            break;
                        }
                        this.currentColor = -1;
                    } else {
                        // Trailing '$' case: turns the page without the popup cleanup that
                        // finishPage would do.
                        this.currentColor = -1;
                        this.pageIndex++;
                        this.pageState = 0;
                        this.waitingForInput = 0;
                        this.lineOffset += this.pendingChars;
                        this.pendingChars = 0;
                    }
                    break;
            }
        }
    }

    /**
     * Renders a choice dialog: the prompt is painted as in drawText, then the option boxes and
     * cursor appear once the prompt is complete. defaultColor is the color used when no tag
     * applies.
     */
    public final void drawMessage(Graphics g, int defaultColor) {
        this.panelHeight = 60;
        this.lineHeight = 25;
        this.advanceText();

        drawBackground(g, this.panelHeight);

        switch (this.messageType) {
            case 0:
                if (this.messageKind < 0) {
                    this.currentText = GameData.characterNames[-(this.messageKind + 1)];
                } else {
                    this.currentText = ScriptRunner.globalStrings[this.messageKind - 1];
                }
                break;

            case 4: // 提示
                this.currentText = "\u63d0\u793a";
                break;
        }

        // For messageTypes other than 0 and 4, currentText keeps its last value. This tab is 6
        // pixels wider than its text and fontHeight tall.
        if (this.currentText != null) {
            GameScene.drawTranslucentRect(g, 657670, 210, 2,
                    320 - this.panelHeight - GameFonts.fontHeight,
                    this.currentText.length() * GameFonts.cjkCharWidth + 6,
                    GameFonts.fontHeight);
            if (this.messageKind < 0) {
                if (this.messageType == 4) {
                    g.setColor(16711680);
                } else {
                    g.setColor(16777215);
                }
                g.drawString(this.currentText, 6, 320 - this.panelHeight, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.setColor(16777215);
                g.drawString(this.currentText, 6, 320 - this.panelHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        this.drawPanel(g, this.panelHeight);

        if (this.currentColor < 0) {
            this.defaultColor = defaultColor;
            this.currentColor = defaultColor;
        }
        g.setColor(this.currentColor);

        char c;
        int start = this.charsPerPage * this.pageIndex + this.lineOffset;
        int idx = start - 1;
        for (int i = start; i < this.charIndex; i++) {
            if (this.text[i] == '#') {
                c = this.text[i + 1];
                switch (Integer.parseInt(String.valueOf(c))) {
                    case 1: this.defaultColor = 16777215; break;
                    case 2: this.defaultColor = 16711680; break;
                    case 3: this.defaultColor = 65280; break;
                    case 4: this.defaultColor = 255; break;
                    case 5: this.defaultColor = 16776960; break;
                    case 6: this.defaultColor = 16711935; break;
                    case 7: this.defaultColor = 65535; break;
                }
                this.savedColor = this.defaultColor;
                g.setColor(this.savedColor);
                i += 2;
            } else if (this.text[i] == '$') {
                g.setColor(defaultColor);
                if (i != this.text.length - 1) {
                    i++;
                } else {
                    this.charIndex = this.text.length - 1;
                    this.pageState = 1;
                    this.waitingForInput = 1;
                }
                this.savedColor = -1;
            }
            idx++;
            char curChar = this.text[i];
            if (curChar != '$') {
                int col = (idx - start) % this.charsPerLine;
                int row = (idx - start) / this.charsPerLine;
                int drawX = 15 + col * GameFonts.cjkCharWidth;
                int drawY = 320 - this.scrollOffset + row * this.lineHeight - GameFonts.halfFontHeight;
                g.drawChar(curChar, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (this.pageState == 1 && this.blinkTimer > 5) {
            // The page indicator is hidden once the prompt is complete, because the options take
            // its place.
            if (this.charIndex != this.text.length) {
                g.setColor(16777215);
                g.fillTriangle(225, 320 - this.panelHeight / 2,
                        220, 320 - this.panelHeight / 2 - 3,
                        230, 320 - this.panelHeight / 2 - 3);
            }
        }

        if (this.charIndex == this.text.length) {
            for (int i = 1; i < this.choices.length; i++) {
                drawBox(g, 185, 210 + (i - 1) * this.lineHeight, 50, this.lineHeight);
                // SplashScreen's frame counter advances once per option drawn and wraps after 30.
                // Frames 0 to 15 give one cursor color and 16 to 30 the other, so with more
                // options the blink runs faster.
                SplashScreen.getInstance().frame = (++SplashScreen.getInstance().frame > 30)
                        ? 0 : SplashScreen.getInstance().frame;
                if ((SplashScreen.getInstance().frame >> 4) % 4 == 0) {
                    g.setColor(16776960);
                } else {
                    g.setColor(16711680);
                }
                // The cursor is a right-pointing triangle left of the boxes, moved down one
                // lineHeight per option.
                g.fillTriangle(175, 215 + (this.selectedChoice - 1) * this.lineHeight,
                        175, 225 + (this.selectedChoice - 1) * this.lineHeight,
                        185, 220 + (this.selectedChoice - 1) * this.lineHeight);
                g.setColor(16777215);
                // Option text is centered on x=210, the middle of its 50-pixel box.
                g.drawString(this.choices[i], 210, 212 + GameFonts.fontHeight + (i - 1) * this.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    private static void drawBackground(Graphics g, int panelHeight) {
        // When drawMode is not 0, BattleScreen's banner replaces the translucent strip.
        if (GameScene.getInstance().drawMode != 0) {
            BattleScreen.getInstance();
            BattleScreen.paintBanner(g);
        } else {
            GameScene.drawTranslucentRect(g, 657670, 210, 2, 320 - panelHeight, 236, panelHeight - 2);
        }
    }

    /**
     * Tiles a frame around the panel and its label tab from 4-pixel steps of bonusImages: [1] for
     * horizontal edges, [3] for vertical edges, [0] for corners and [2] for the joint under the
     * tab. It returns early without drawing when currentText or bonusImages is null.
     */
    private void drawPanel(Graphics g, int panelHeight) {
        if (this.currentText == null || GameMenuScreen.bonusImages == null) {
            return;
        }
        // textWidth sets the tab width. Three characters at width 15 give 45 pixels, so 11 top
        // tiles.
        int textWidth = this.currentText.length() * GameFonts.cjkCharWidth;

        // 标题栏上边框
        for (int i = 0; i < textWidth / 4; i++) {
            g.drawImage(GameMenuScreen.bonusImages[1], 6 + (i << 2),
                    320 - panelHeight - GameFonts.fontHeight - 4, 0);
        }

        // 左侧边框
        for (int i = 0; i < (panelHeight + GameFonts.fontHeight - 10) / 4; i++) {
            g.drawImage(GameMenuScreen.bonusImages[3], 2,
                    320 - panelHeight - GameFonts.fontHeight + (i << 2), 0);
        }

        // 下边框
        for (int i = 0; i < 57; i++) {
            // 57 steps of 4 pixels, starting at x=2, run along the bottom edge.
            g.drawImage(GameMenuScreen.bonusImages[1], 2 + (i << 2), 313, 0);
        }
        // 右侧边框
        for (int i = 0; i < (panelHeight - 10) / 4; i++) {
            Painter.drawRotatedImage(g, GameMenuScreen.bonusImages[3],
                    2, 234, 320 - panelHeight + (i << 2), 0);
        }

        // 标题栏右侧的上边框
        for (int i = 0; i < (240 - textWidth) / 4; i++) {
            g.drawImage(GameMenuScreen.bonusImages[1],
                    8 + textWidth + (i << 2), 320 - panelHeight, 0);
        }

        // 标题栏右侧竖边
        for (int i = 0; i < GameFonts.fontHeight / 4; i++) {
            Painter.drawRotatedImage(g, GameMenuScreen.bonusImages[3], 2,
                    8 + textWidth, 322 - GameFonts.fontHeight - panelHeight + (i << 2), 0);
        }

        // 各个边角
        Painter.drawRotatedImage(g, GameMenuScreen.bonusImages[0],
                0, 0, 320 - panelHeight - GameFonts.fontHeight - 6, 0);
        Painter.drawRotatedImage(g, GameMenuScreen.bonusImages[0],
                2, 0, 320 - GameMenuScreen.bonusImages[0].getHeight() - 1, 0);
        Painter.drawRotatedImage(g, GameMenuScreen.bonusImages[0],
                1, 240 - GameMenuScreen.bonusImages[0].getWidth(),
                320 - panelHeight - 2, 0);
        Painter.drawRotatedImage(g, GameMenuScreen.bonusImages[0],
                3, 240 - GameMenuScreen.bonusImages[0].getWidth(),
                320 - GameMenuScreen.bonusImages[0].getHeight() - 1, 0);
        Painter.drawRotatedImage(g, GameMenuScreen.bonusImages[0],
                1, 4 + textWidth, 320 - panelHeight - GameFonts.fontHeight - 6, 0);
        Painter.drawRotatedImage(g, GameMenuScreen.bonusImages[2],
                0, 8 + textWidth, 320 - panelHeight - 1, 0);
    }

    private static void drawBox(Graphics g, int x, int y, int w, int h) {
        // Fills the box and then frames it in the same color through GameMenuScreen.paintFrame.
        g.setColor(5588521);
        g.fillRect(x, y, w, h);
        GameMenuScreen.getInstance().paintFrame(g, 0, 5588521, x, y, w, h);
    }
}
