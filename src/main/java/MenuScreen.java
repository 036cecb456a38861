/*
 * Drives the title menu as a Scene whose behaviour depends on sceneMode. In mode 0 the player
 * cycles through option images; confirming either starts a new game or switches to the mode given
 * by that option's entry in optionCodes. Other modes show a save-slot list, scrolling story text
 * followed by help lines, the credits, a sound panel or an exit prompt, or open a PurchaseState
 * address and return to mode 0. setState prepares each mode's data, update reads keys for the
 * current mode, and render draws the shared menu frame under that mode's overlay. optionCodes must
 * be set before init, which sizes the option images from it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final  class MenuScreen
        implements Scene {

    /**
     * Highlighted save slot in mode 1, from 0 to 2.
     */
    private byte cursor;
    /**
     * Index into optionCodes and messageImages of the option shown in mode 0.
     */
    private byte selected;
    /**
     * Horizontal offset of the side arrows: it flips between 1 and -1 in mode 0 and is 0 in every
     * other mode.
     */
    private int bounce = 1;
    /**
     * First text line drawn by drawLines; scrollLines keeps it between 0 and lineCount -
     * visibleLines.
     */
    public int lineOffset;
    public int lineCount;
    public int visibleLines;
    private int lineHeight;
    private int charWidth;
    private int charsPerLine;
    private int textOffset;
    public byte sceneMode;
    private Image frameImage;
    private Image arrowImage;
    private Image[] messageImages;
    private String[] lines;
    /**
     * One code per menu option: 0 starts a new game and any other value is the mode passed to
     * setState. The code also names that option's image file.
     */
    public byte[] optionCodes;
    private String storyText;
    private String[] helpLines;
    private String[] creditLines;
    private static MenuScreen instance;

    private MenuScreen() {
        storyText = "衡山派掌门海无涯与铁掌帮掌门裘千仞因一次比武结怨，十余年后，裘千仞为了报当日之仇，亲手杀了海无涯。自此两派恩怨不断，连绵百年，死伤无数。百年后，衡山派掌门沈峻为了结束这场无休止的斗争，与铁掌帮当任掌门司徒空协商结盟一事。当衡山掌门沈峻带着爱徒林聪下山结盟之时，江湖恩怨能否就此了结？结盟之事又能否顺利？我们的主人公又会遭遇怎么样的曲折经历？";
        helpLines = (new String[] {
                "\u64CD\u4F5C\u8BF4\u660E", "\u65B9\u5411\u952E\u4E0A(2):\u5411\u4E0A", "\u65B9\u5411\u952E\u5DE6(4):\u5411\u5DE6", "\u65B9\u5411\u952E\u53F3(6):\u5411\u53F3", "\u65B9\u5411\u952E\u4E0B(8):\u5411\u4E0B", "\u4E2D\u5FC3\u952E(5):",
                "\u786E\u5B9A\u3001\u5BF9\u8BDD\u3001\u5F00\u9501", "9\u952E:\u5FA1\u5251\u98DE\u884C", "\u5DE6\u8F6F\u952E:\u83DC\u5355", "\u53F3\u8F6F\u952E:\u589E\u503C\u670D\u52A1", "0\u952E:\u67E5\u770B\u4EFB\u52A1" });
        textOffset = 0;
        creditLines = (new String[] {
                "<\u6E38\u620F\u540D\u79F0>", "\u5251\u95EE\u5929\u4E0B", "-\u6F47\u6E58\u96EA\u6708", "\u7248\u672C\uff1a1.00", "<\u6E38\u620F\u5F00\u53D1\u5546>", "\u793A\u4F8B\u4E92\u52A8",
                "\u5DE5\u4F5C\u5BA4", "<\u5BA2\u670D\u7535\u8BDD>", "000-00000000-000", "<\u5BA2\u670D\u90AE\u7BB1>", "support@studio.example"
        });
    }

    public static MenuScreen getInstance() {
        if (instance == null) {
            instance = new MenuScreen();
        }
        return instance;
    }

    /**
     * Also drops the shared splash background, which loadImages reloads when missing;
     * GameMenuScreen.bonusImages stays loaded.
     */
    public void releaseImages() {
        SplashScreen.getInstance().image = null;
        messageImages = null;
        arrowImage = null;
        frameImage = null;
    }

    public void loadImages() {
        // bonusImages is a static field of GameMenuScreen and is loaded only while it is still
        // null.
        if (GameMenuScreen.bonusImages == null) {
            GameMenuScreen.bonusImages = new Image[4];
            for (byte i = 0; i < 4; i++) {
                GameMenuScreen.bonusImages[i] = RandomUtil.loadImage((new StringBuffer()).append("/u/dk")
                                                                                     .append(i)
                                                                                     .toString());
            }

        }
        if (SplashScreen.getInstance().image == null) {
            SplashScreen.getInstance().image = RandomUtil.loadImage("/u/backImage");
        }
        if (messageImages == null) {
            // One image per option code, loaded from a path built from the code; code 3 gives
            // /u/mes3.
            messageImages = new Image[optionCodes.length];
            for (int j = 0; j < messageImages.length; j++) {
                messageImages[j] = RandomUtil.loadImage((new StringBuffer()).append("/u/mes")
                                                                            .append(optionCodes[j])
                                                                            .toString());
            }

            return;
        }
    }

    public void init() {
        // frameImage and arrowImage are reloaded on every init, but the option images are reloaded
        // only after releaseImages has dropped them.
        if (messageImages == null) {
            loadImages();
        }
        frameImage = RandomUtil.loadImage("/u/meh");
        arrowImage = RandomUtil.loadImage("/u/mear");
        GameData.getInstance()
                .loadProgress("xiaoyao_llv");
        // A save slot counts as empty when its element 1 is 0. If all three are empty the first
        // option is preselected, otherwise the second.
        if (GameData.saveSlots[0][1] == 0 && GameData.saveSlots[1][1] == 0 && GameData.saveSlots[2][1] == 0) {
            selected = 0;
        } else {
            selected = 1;
        }
        setState(0);
        GameData.getInstance();
        GameData.save();
    }

    public void render(Graphics g) {
        SplashScreen.getInstance().drawBackground(g);
        if (GameScene.getInstance().effectSprite != null) {
            GameScene.getInstance().drawEffect(g);
        }
        if (sceneMode == 0) {
            // update advances frame only in mode 0 and wraps it after 31, so the arrows flip at
            // frames 0, 5, ..., 30 and again two frames later at 0.
            if (SplashScreen.getInstance().frame % 5 == 0) {
                bounce = -bounce;
            }
        } else {
            bounce = 0;
        }
        // The two copies of frameImage meet at x = 120, the middle of the 240 px screen, and the
        // selected option image is centred between them.
        Painter.drawRotatedImage(g, frameImage, 0, 120 - frameImage.getWidth(), 320 - frameImage.getHeight() - 5, 0);
        Painter.drawRotatedImage(g, frameImage, 1, 120, 320 - frameImage.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
        Painter.drawRotatedImage(g, messageImages[selected], 0, 120, 309, Graphics.BOTTOM | Graphics.HCENTER);
        // The arrows sit 5 px outside the frame and move in opposite directions by bounce, so they
        // pulse in and out.
        Painter.drawRotatedImage(g, arrowImage, 0, 120 + frameImage.getWidth() + 5 - bounce, 290, 0);
        Painter.drawRotatedImage(g, arrowImage, 1, 120 - frameImage.getWidth() - arrowImage.getWidth() - 5 + bounce, 290, 0);
        switch (sceneMode) {
            case 0:
                break;

            case 7:
                Painter.fillRect(g, 0, 0, 0, 240, 320);
                Painter.drawText(g, "\u662F\u5426\u9000\u51FA\u6E38\u620F", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff);
                Painter.drawYesNoButtons(g, 6, 6);
                break;

            case 3:
                GameMenuScreen.getInstance().paintBanner(g, 1);
                // Anchor 33 is BOTTOM | HCENTER, so each line hangs above its y and the first
                // line's top lands at y = 78.
                drawLines(g, 0xf7ffb2, 116, 78 + GameFonts.fontHeight, 33);
                // range is the number of lines that do not fit; drawScrollbar draws nothing when
                // every line is visible.
                drawScrollbar(g, 200, 80, 152, lineCount - visibleLines, lineOffset, 1);
                break;

            case 5:
                GameMenuScreen.getInstance().paintBanner(g, 1);
                drawLines(g, 0xf7ffb2, 120, 78 + GameFonts.fontHeight, 33);
                break;

            case 4:
                GameMenuScreen.getInstance().paintBanner(g, 1);
                GameMenuScreen.getInstance().paintSoundToggle(g);
                break;

            case 1:
                GameMenuScreen.getInstance().paintBanner(g, 0);
                GameMenuScreen.getInstance().paintSaveSlots(g, cursor);
                break;

            case 2:
            case 6:
                break;
        }
    }

    public void update() {
        int next;
        switch (sceneMode) {
            case 0:
                // Wraps the shared splash frame counter after 31, matching the canvas frame
                // counter.
                SplashScreen.getInstance().frame = ++SplashScreen.getInstance().frame <= 31 ? SplashScreen.getInstance().frame : 0;
                if (GameCanvas.consumeKey(2)) {
                    byte previous = selected;
                    // Bit 2 moves to the previous option, wrapping from 0 to the last one.
                    selected = --previous >= 0 ? previous : (byte) (messageImages.length - 1);
                    break;
                }
                if (GameCanvas.consumeKey(1)) {
                    byte following = selected;
                    selected = ++following <= messageImages.length - 1 ? following : 0;
                    break;
                }
                // Bit 16 is tested first and || stops there, so a press that set both bits leaves
                // 128 set for a later frame.
                if (GameCanvas.consumeKey(16) || GameCanvas.consumeKey(128)) {
                    if (optionCodes[selected] != 0) {
                        setState(optionCodes[selected]);
                    } else {
                        // Option code 0 starts a new game: battle data is reloaded and game data
                        // cleared before the game scene is queued.
                        BattleData.getInstance()
                                .loadInitData();
                        GameData.getInstance()
                                .clear();
                        GameScene.getInstance().setEffect(((byte) -1));
                        GameCanvas.getInstance()
                                .setNextScene(GameScene.getInstance());
                    }
                }
                break;

            case 5:
                // 768 covers bits 256 and 512, so either one returns to the menu.
                if (GameCanvas.consumeKey(768)) {
                    setState(0);
                }
                scrollLines();
                break;

            case 3:
                if (GameCanvas.consumeKey(768)) {
                    setState(0);
                }
                scrollLines();
                break;

            case 2:
                // A non-empty serviceNumber is opened on the platform; with or without one, this
                // mode returns to the menu on its first update.
                if (PurchaseState.serviceNumber != null && !PurchaseState.serviceNumber.equals("")) {
                    GameCanvas.getInstance()
                            .openUrl(PurchaseState.serviceNumber);
                    setState(0);
                } else {
                    setState(0);
                }
                break;

            // Mode 6 has no screen of its own and returns to the menu on its first update.
            case 6:
                setState(0);
                break;

            // Same one-shot behaviour as mode 2, but opens serviceCode.
            case 8:
                if (PurchaseState.serviceCode != null && !PurchaseState.serviceCode.equals("")) {
                    GameCanvas.getInstance()
                            .openUrl(PurchaseState.serviceCode);
                    setState(0);
                } else {
                    setState(0);
                }
                break;

            case 1:
                if (GameCanvas.consumeKey(768)) {
                    setState(0);
                    break;
                }
                if (GameCanvas.consumeKey(8)) {
                    // Moves up, wrapping from slot 0 to slot 2.
                    next = --cursor < 0 ? 2 : cursor;
                    cursor = (byte) next;
                    break;
                }
                if (GameCanvas.consumeKey(4)) {
                    byte following = cursor;
                    cursor = ++following > 2 ? 0 : following;
                    break;
                }
                // The key is consumed even on an empty slot, where nothing else happens.
                if ((GameCanvas.consumeKey(16) || GameCanvas.consumeKey(128)) && GameData.saveSlots[cursor][1] != 0) {
                    String s = "";
                    // Each slot has its own save name, and cursor is reset so the list opens at
                    // slot 0 next time.
                    switch (cursor) {
                        case 0:
                            s = "xiaoyao_l1";
                            break;

                        case 1:
                            s = "xiaoyao_l2";
                            break;

                        case 2:
                            s = "xiaoyao_l3";
                            break;
                    }
                    GameData.getInstance()
                            .loadProgress(s);
                    cursor = 0;
                    // The canvas switches scenes only at the next frame, so the state and effect
                    // set on GameScene here are in place before that switch.
                    GameCanvas.getInstance()
                            .setNextScene(GameScene.getInstance());
                    GameScene.getInstance()
                             .setState(0);
                    GameScene.getInstance()
                             .setEffect(((byte) -1));
                }
                break;

            case 7:
                // Only key -6 confirms the exit. The music is stopped before the run loop is told to
                // stop.
                if (GameCanvas.consumeKey(128)) {
                    Music.stop();
                    GameCanvas.getInstance()
                            .requestExit();
                } else if (GameCanvas.consumeKey(768)) {
                    setState(0);
                }
                break;

            case 4:
                if (GameCanvas.consumeKey(768)) {
                    setState(0);
                }
                GameMenuScreen.getInstance();
                // Runs every frame, so sound changes are read for as long as the panel is open.
                GameMenuScreen.adjustVolume();
                break;
        }
    }

    public void scrollLines() {
        if (GameCanvas.consumeKey(4)) {
            // Stops once the last line is visible: with 20 lines and 9 visible, lineOffset goes no
            // higher than 11.
            if (visibleLines + lineOffset < lineCount) {
                lineOffset++;
            }
        } else if (GameCanvas.consumeKey(8) && lineOffset != 0) {
            lineOffset--;
        }
    }

    public void setState(int state) {
        sceneMode = (byte) state;
        switch (state) {
            case 0:
                bounce = 1;
                break;

            case 3:
                // The story is wrapped into a 150 x 160 px area, and the help lines are appended
                // after it.
                layoutText(storyText, 150, 160, true);
                break;

            case 5:
                // 制作信息按原样逐行显示
                textOffset = 0;
                lineOffset = 0;
                lineHeight = GameFonts.fontHeight;
                charWidth = GameFonts.cjkCharWidth;
                // With a 16 px font, 150 / 16 gives 9 visible lines; the credits are copied line
                // for line without wrapping.
                visibleLines = 150 / lineHeight;
                lineCount = creditLines.length;
                lines = new String[lineCount];
                for (int k = 0; k < lineCount; k++) {
                    lines[k] = creditLines[k];
                }
                break;
        }
    }

    public void layoutText(String text, int width, int height, boolean withHelp) {
        textOffset = 0;
        lineOffset = 0;
        lineHeight = GameFonts.fontHeight;
        charWidth = GameFonts.cjkCharWidth;
        visibleLines = height / lineHeight;
        // Every character is taken to be as wide as one CJK glyph: 150 px with 12 px glyphs gives
        // 12 characters per line.
        charsPerLine = width / charWidth;
        int length = text.length();
        // Rounds up: 100 characters at 12 per line give 9 rows, the last holding 4.
        int rows = length % charsPerLine != 0 ? length / charsPerLine + 1 : length / charsPerLine;
        if (withHelp) {
            lines = new String[rows + helpLines.length];
        } else {
            lines = new String[rows];
        }
        // Only the wrapped rows can lower visibleLines; help lines past them are reached by
        // scrolling.
        if (rows <= visibleLines) {
            visibleLines = rows;
        }
        // Every row but the last takes exactly charsPerLine characters and the last takes the
        // rest, so text needs at least one character for rows - 1 to be a valid index.
        for (int row = 0; row < rows - 1; row++) {
            lines[row] = text.substring(textOffset, textOffset + charsPerLine);
            textOffset += charsPerLine;
        }

        lines[rows - 1] = text.substring(textOffset, text.length());
        if (withHelp) {
            for (int row = rows; row < lines.length; row++) {
                lines[row] = helpLines[row - rows];
            }

            lineCount = lines.length;
        } else {
            lineCount = rows;
        }
    }

    public void drawLines(Graphics g, int color, int x, int y, int anchor) {
        g.setColor(color);
        // Draws visibleLines lines starting at lineOffset, each lineHeight below the one before,
        // so lines must hold at least lineOffset + visibleLines entries.
        for (int line = lineOffset; line < visibleLines + lineOffset; line++) {
            g.drawString(lines[line], x, y + (line - lineOffset) * lineHeight, anchor);
        }

    }

    /**
     * Draws nothing when range is below 1 (no hidden lines) or when position is negative.
     */
    public static void drawScrollbar(Graphics g, int x, int y, int height, int range, int position, int mode) {
        if (range < 1) {
            return;
        }
        if (position < 0) {
            return;
        }
        // Five 1 px vertical lines in four colours form a 5 px wide track.
        g.setColor(0xa7985d);
        g.drawLine(x, y, x, y + height);
        g.drawLine(x + 3, y, x + 3, y + height);
        g.setColor(0x351c31);
        g.drawLine(x + 1, y, x + 1, y + height);
        g.setColor(0x583d36);
        g.drawLine(x + 2, y, x + 2, y + height);
        g.setColor(0x998a53);
        g.drawLine(x + 4, y, x + 4, y + height);
        // The same 16 x 16 region of the arrow image caps the top of the track and, drawn with
        // transform 2, the bottom.
        Painter.drawClippedImage(g, GameMenuScreen.getInstance().arrowImage, 32, 0, 16, 16, 0, x - 6, y - 15);
        Painter.drawClippedImage(g, GameMenuScreen.getInstance().arrowImage, 32, 0, 16, 16, 2, x - 6, y + height);
        int thumbOffset;
        switch (mode) {
            case 0:
                if (range > position + 1) {
                    // Fixed point with 15 fraction bits: height 152, range 3 and position 1 give
                    // 50, and because range is under 5 an extra 5 px per position brings it to 55.
                    thumbOffset = (height << 15) * position / range >> 15;
                    int extra = 0;
                    if (range < 5 && thumbOffset != 0) {
                        extra = position * 5;
                    }
                    Painter.drawRotatedImage(g, GameMenuScreen.getInstance().arrowMoveImage, 0, x - 2, y + 1 + thumbOffset + extra, 0);
                } else {
                    // At the last position the thumb is pinned 4 px above the bottom of the track.
                    Painter.drawRotatedImage(g, GameMenuScreen.getInstance().arrowMoveImage, 0, x - 2, y + height - 4, 0);
                }
                break;

            case 1:
                // Plain proportional offset: height 152, range 11 and position 5 give 760 / 11 =
                // 69.
                thumbOffset = height * position / range;
                Painter.drawRotatedImage(g, GameMenuScreen.getInstance().arrowMoveImage, 0, x - 2, y + thumbOffset, 0);
                break;
        }
    }
}
