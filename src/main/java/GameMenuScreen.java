/*
 * Runs an in-game menu and a shop on a 240 by 320 canvas through one lazily created instance.
 * update() reads keys through GameCanvas.consumeKey and steps a state machine, where screenMode is
 * the dialog depth and subState the main-bar entry chosen; paint(g) draws whatever that same state
 * selects. The static cursor fields (slotIds, slotCounts, selectedId, itemIndex, cursorRow,
 * cursorIndex, scrollTop, visibleRows, listLength) describe the list on screen, and loadStage,
 * loadSlotsForCharacter, loadTabItems or loadShopItems refill them before navigation reads them.
 * The shop has its own loop, updateShop and subSwitch, driven by buyState and prepared with
 * setCharType, setShopIndex and loadShopItems. Callers get the instance and run loadImages before
 * initMenu, because the main-bar buttons are copied from a sprite that loadImages loads. Result
 * popups stay up while frameTimer counts past 25 updates.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen {
    /**
     * Set once by getInstance and returned on every later call.
     */
    private static GameMenuScreen instance;

    /**
     * Dialog depth read by both update and paint: 0 is the main bar, 1 the chosen page, and 2 to 6
     * the prompts and timed result screens stacked on it. It changes only through setScreenMode or
     * resetState, so that a return to 0 also clears the selection fields.
     */
    private byte screenMode;

    /**
     * Highlighted main-bar entry, kept in 0 to menuCount - 1 by wrapping in update; on confirm it
     * is copied into subState.
     */
    private static byte menuIndex;
    /**
     * Position in BattleData.partyIds of the member shown on the menu pages; in the shop flow the
     * same field holds the buy tab (0) or the sell tab (1).
     */
    public static byte charIndex;
    /**
     * Absolute index into slotIds of the highlighted entry; on the system page (subState 5) it
     * holds the option 0 to 3 instead.
     */
    public static byte itemIndex;
    /**
     * Party position picked as the target of a used item; reset with the item tab and on any
     * return to the main bar.
     */
    private static byte itemSel;
    /**
     * Tab of the open page: item or equipment in the bag, equip or unequip in the equipment box;
     * every handler wraps it between 0 and 1.
     */
    public static byte tabIndex;
    /**
     * Small choice index whose meaning depends on the screen: use or discard in the bag, the
     * pending popup kind on the save page, and the purchase quantity in the shop.
     */
    public static short optionIndex;
    /**
     * Row of the highlight inside the visible window, from 0 to visibleRows - 1, used by the list
     * frames and scroll bars; on the save page it is the chosen slot 0 to 2.
     */
    public static short cursorRow;
    /**
     * Number of items to discard, kept between 1 and the slot count by update.
     */
    private static short quantity;
    /**
     * Glyph bitmaps read once from the font resource; paintBitmap takes 18 bytes per glyph.
     */
    private byte[] bitmapData;
    /**
     * Main-bar buttons, menuCount copies of the template made by initMenu and dropped when the bar
     * closes.
     */
    private SpriteActor[] menuButtons;

    /**
     * Sprite sheet of 16-pixel arrow frames that the painters clip at x 0, 16 and 32.
     */
    public Image arrowImage;
    public Image arrowMoveImage;
    private Image nameImage;
    private Image equipImage;
    private Image uiBackImage;
    private Image levelImage;
    private Image bookImage;
    private Image frameImage;
    private Image frameAltImage;
    private Image frameBorderImage;
    private Image frameThinImage;
    private Image moneyImage;

    public SpriteActor ingotButton;
    private SpriteActor menuButtonTemplate;
    public SpriteActor menuNoteButton;

    /**
     * Portraits indexed by party id, so ids must stay within 0 to 2 for the status and equipment
     * pages.
     */
    public static Image[] headImages;
    private static Image[] titleImages;
    private static Image[] scrollImages;
    /**
     * Index 0 is the raised button, 1 the plain one, and 2 a strip of 11-pixel-high labels that
     * paintShop and paintShopList clip row by row.
     */
    public static Image[] buttonImages;
    private static Image[] tabImages;
    public static Image[] bonusImages;

    /**
     * Ids of the list on screen, parallel to slotCounts (and to priceList in the shop); a count of
     * 0 marks an empty entry.
     */
    public static byte[] slotIds;
    public static short[] slotCounts;
    /**
     * Id of the highlighted entry, kept equal to slotIds at the cursor by the navigation code; -1
     * marks an empty equipment slot while its candidates are chosen.
     */
    public static short selectedId;
    /**
     * Owner, use level, stat type and bonus of selectedId's equipment row, cached by
     * applyCharacterStats for paintStats, the equip checks and loadSkillList.
     */
    private byte charClass;
    private short useLevel;
    private short statType;
    private short statValue;
    /**
     * Candidate equipment for the chosen slot as rows {id, count} from BattleData.findUnits, or
     * null when there is none; paintEquipDetail tests for null before drawing the list.
     */
    private short[][] equipList;
    /**
     * Item effect data copied from GameData.itemData when an item is used; effectType (column 1)
     * picks the branch in prepareEffect and applyEffect.
     */
    public static byte effectValue;
    private static byte effectFlag;
    public static byte effectType;
    /**
     * Column 5 of the item's itemData row; -1 keeps the item from opening its action box.
     */
    public static byte unlockFlag;
    /**
     * Number of main-bar entries; it matches the six rows of iconTable[0] that label them.
     */
    private static byte menuCount = 6;
    /**
     * Absolute position that handleListInput uses to detect moving past either end of the bag
     * list; reset whenever the bag tab changes.
     */
    private byte scrollPos;
    /**
     * Set when the quit prompt is confirmed; only initMenu clears it.
     */
    public boolean exitRequested;
    /**
     * Outcome code whose meaning depends on the page: 1 to 3 after a skill upgrade, and for bag
     * items the prepareEffect codes plus 21 for a discard and 22 for an unusable item. paint and
     * paintMessage turn it into text.
     */
    public byte resultCode;
    private short statGain;
    /**
     * Count of the equipment slot under cursorRow; 0 means the slot is empty, which makes
     * loadSkillList and paintEquipDetail take the slot kind from the row number.
     */
    private int selectedCount;
    /**
     * Equipment slot kind passed to findUnits and assignSkill, set by loadSkillList.
     */
    private int levelTier;
    /**
     * Main-bar entry whose page is open, copied from menuIndex: 0 member stats, 1 skill list, 2
     * equipment, 3 bag, 4 text page, 5 save, sound and quit options.
     */
    public byte subState;
    /**
     * 0 draws the two-tab bag header, 1 a single button; set from loadTabItems' argument.
     */
    private static byte layoutType;

    /**
     * Glyph numbers for the bitmap labels, indexed [table][entry]. Each inner array is one label
     * that paintBitmap draws glyph by glyph, so every number must be below the number of 18-byte
     * glyphs in bitmapData.
     */
    private short[][][] iconTable = {
            {{61, 62}, {28, 94}, {4, 5}, {16, 34}, {8, 9}, {10, 11}},
            {{102, 103}, {104, 107}, {105, 106}},
            {{37, 38}, {39, 40}, {41, 42}, {43, 44}},
            {{12, 13}, {17, 23}, {19, 98}, {95, 96}, {97, 96}, {93, 27}, {24, 25}, {14, 15}, {22, 23}, {20, 21}},
            {{99, 13}, {100, 46}, {47, 101}, {49, 50}, {51, 52}, {16, 34}, {4, 5}},
            {{56, 57}, {58, 44}, {77, 78}, {55, 79}}
    };

    /**
     * First slotIds index shown in the window; moveCursorDown and moveCursorUp keep cursorIndex
     * inside scrollTop to scrollTop + visibleRows - 1.
     */
    public static byte scrollTop = 0;
    /**
     * Absolute index that moveCursorDown and moveCursorUp move in step with itemIndex; several
     * handlers save and restore it around list reloads.
     */
    public static byte cursorIndex = 0;
    /**
     * Number of rows the window shows: 3 for skills and equipment, 4 for the bag and the shop.
     */
    public static byte visibleRows;
    /**
     * Length of slotIds stored as a byte, so lists must stay under 128 entries.
     */
    public static byte listLength;
    /**
     * Gold asked for the next skill level. paint writes it while drawing the upgrade prompt and
     * update reads it on confirm, so the prompt must be painted before the key press.
     */
    private short upgradeCost;
    /**
     * Result code of an equip, unequip or shop action, mapped to text by showActionMessage or
     * subSwitch; 5 also sends the timed screen back to the slot list.
     */
    private byte actionResult;
    /**
     * Frame count for timed result screens; each screen clears it once it passes 25.
     */
    private short frameTimer;
    /**
     * Party position highlighted while picking who gets a piece of equipment.
     */
    private byte charListIndex;
    /**
     * Columns 3, 4 and 6 of equipData for the equipped item (left) and the candidate (right),
     * filled while the comparison is painted; left keeps old values when nothing is equipped, but
     * is then not drawn.
     */
    private short[] leftStats = new short[3];
    private short[] rightStats = new short[3];
    /**
     * Window over equipList: scrollStart is the first row shown, skillScroll the position moved by
     * the keys, visibleCount the rows shown (3), and skillCount the list length.
     */
    private byte scrollStart;
    private byte skillScroll;
    private byte visibleCount;
    private byte skillCount;
    /**
     * Index into equipList of the highlighted candidate, its id, and its row inside the window.
     */
    private short skillIndex;
    private short skillId;
    private short skillRowIndex;
    /**
     * Shop step: 0 tab focus, 1 list focus, 2 quantity or member prompt, 3 timed result.
     */
    private byte buyState;
    /**
     * 1 items, 2 equipment, 3 skills listed from upgradeCostTable.
     */
    private byte shopType;
    private byte shopIndex;
    /**
     * Party position that receives a skill bought in the skill shop.
     */
    private byte targetCharIndex;
    /**
     * Price of each slotIds entry in the shop; 0 marks an entry that is drawn as empty and refused
     * by the skill shop.
     */
    public static short[] priceList;
    /**
     * Rows {skill id, price} for the skill shop; buildUpgradeTable splits the columns so that
     * slotIds and priceList stay aligned.
     */
    private static short[][] upgradeCostTable = {
            {17, 1000},
            {18, 2000},
            {19, 3000},
            {20, 4000},
            {24, 5000}
    };

    /**
     * Private, so getInstance is the only way to construct it.
     */
    private GameMenuScreen() {
    }

    /**
     * Builds the single instance on first use, loads the glyph data and resets the cursor state,
     * then returns the same object on every call; images are not loaded here.
     */
    public static GameMenuScreen getInstance() {
        if (instance == null) {
            GameMenuScreen screen = new GameMenuScreen();
            instance = screen;
            // loadResource skips its work when bitmapData is already set, so the glyph file is
            // read only once.
            screen.loadResource("/u/font.hy");
            instance.resetState();
            System.gc();
        }
        return instance;
    }

    /**
     * Loads each image only while its field is null, so the call can repeat on every menu entry at
     * little cost; it ends with loadMenuImages.
     */
    public final void loadImages() {
        if (headImages == null) {
            headImages = new Image[3];
            for (byte i = 0; i < 3; i++) {
                // Paths use the negated number: i = 0 gives "/u/-1" and i = 2 gives "/u/-3".
                headImages[i] = RandomUtil.loadImage(new StringBuffer().append("/u/").append(-(i + 1)).toString());
            }
        }

        if (frameImage == null) {
            frameImage = RandomUtil.loadImage("/u/ku");
        }
        if (frameAltImage == null) {
            frameAltImage = RandomUtil.loadImage("/u/ku1");
        }
        if (frameBorderImage == null) {
            frameBorderImage = RandomUtil.loadImage("/u/ku2");
        }
        if (frameThinImage == null) {
            frameThinImage = RandomUtil.loadImage("/u/ku3");
        }
        if (nameImage == null) {
            nameImage = RandomUtil.loadImage("/u/name");
        }
        if (moneyImage == null) {
            moneyImage = RandomUtil.loadImage("/u/mon");
        }

        if (titleImages == null) {
            titleImages = new Image[3];
            for (byte i = 0; i < 3; i++) {
                titleImages[i] = RandomUtil.loadImage(new StringBuffer().append("/u/s").append(i).toString());
            }
        }

        if (buttonImages == null) {
            buttonImages = new Image[3];
            for (byte i = 0; i < 3; i++) {
                // Numbering starts at 1, so the three files are "/u/anNiu1" to "/u/anNiu3".
                buttonImages[i] = RandomUtil.loadImage(new StringBuffer().append("/u/anNiu").append(i + 1).toString());
            }
        }

        if (tabImages == null) {
            tabImages = new Image[2];
            for (byte i = 0; i < 2; i++) {
                tabImages[i] = RandomUtil.loadImage(new StringBuffer().append("/u/xt").append(i).toString());
            }
        }

        if (bookImage == null) {
            bookImage = RandomUtil.loadImage("/u/shu");
        }
        if (arrowImage == null) {
            arrowImage = RandomUtil.loadImage("/u/ar");
        }
        if (arrowMoveImage == null) {
            arrowMoveImage = RandomUtil.loadImage("/u/arMove");
        }

        loadMenuImages();
    }

    /**
     * Second half of the image loading: the main-bar sprite template that initMenu copies, the
     * back panel, level badge, slot icons, two extra sprites and the two volume segment strips.
     */
    private void loadMenuImages() {
        if (menuButtonTemplate == null) {
            menuButtonTemplate = AnimatedSprite.load("/u/caiDan");
        }
        if (uiBackImage == null) {
            uiBackImage = RandomUtil.loadImage("/u/uiBack");
        }
        if (levelImage == null) {
            levelImage = RandomUtil.loadImage("/u/lv");
        }
        if (equipImage == null) {
            equipImage = RandomUtil.loadImage("/u/equip");
        }
        if (ingotButton == null) {
            ingotButton = AnimatedSprite.load("/u/yb");
        }
        if (menuNoteButton == null) {
            menuNoteButton = AnimatedSprite.load("/u/caidanNote");
        }
        if (scrollImages == null) {
            scrollImages = new Image[2];
            for (byte i = 0; i < 2; i++) {
                scrollImages[i] = RandomUtil.loadImage(new StringBuffer().append("/u/y").append(i).toString());
            }
        }
    }

    /**
     * Reads a 4-byte big-endian length with DataInputStream.readInt, then that many bytes into
     * bitmapData. An IOException only prints its stack trace; if the length was never read,
     * bitmapData stays null. Once set, the data is never read again.
     */
    private void loadResource(String path) {
        if (bitmapData == null) {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream(path));
            try {
                bitmapData = new byte[input.readInt()];
                input.readFully(bitmapData);
                input.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Opens the main bar: clears the cursor state and the quit flag, copies the sprite template
     * into menuCount buttons, and marks the first with sequence 1, the sequence selectMenuButton
     * uses for the chosen button. loadImages must have run first.
     */
    public final void initMenu() {
        resetState();
        screenMode = 0;
        exitRequested = false;
        menuButtons = new SpriteActor[menuCount];
        for (int i = 0; i < menuButtons.length; i++) {
            menuButtons[i] = SpriteActor.createByKind(menuButtonTemplate);
        }
        menuButtons[0].setSequence(1);
    }

    /**
     * Builds the skill list for a party member id; the id selects the row of GameData.skillLists
     * and BattleData.levels, and refreshSelection passes BattleData.partyIds[charIndex]. The
     * window is reset to 3 rows at the top, and currentStats is loaded for the first entry.
     */
    public static void loadStage(int stageIndex) {
        cursorIndex = 0;
        scrollTop = 0;
        itemIndex = 0;
        cursorRow = 0;
        optionIndex = 0;
        visibleRows = 3;
        // count ends as the length of the leading run whose required level (skillData column 3) is
        // at most the member's level; the loop stops at the first higher one, so entries after it
        // never appear. Example: required levels 1, 5, 9 and level 6 give count 2.
        byte count = 0;
        // Holds the member's level from BattleData.levels.
        short stageId = BattleData.levels[stageIndex];
        byte[] puzzleList = GameData.skillLists[stageIndex];

        for (byte i = 0; i < puzzleList.length && GameData.skillData[puzzleList[i]][3] <= stageId; i++) {
            count = (byte) (i + 1);
        }

        ScriptRunner.getInstance();
        // Extra entries from ScriptRunner's flag values for this id are appended after the
        // level-gated ones; the skill shop adds them through setFlag.
        if (ScriptRunner.hasFlagSet(stageIndex)) {
            ScriptRunner.getInstance();
            byte[] dynamicPuzzles = ScriptRunner.getFlagValues(stageIndex);
            slotIds = new byte[count + dynamicPuzzles.length];
            for (int i = 0; i < slotIds.length; i++) {
                if (i < count) {
                    slotIds[i] = puzzleList[i];
                } else {
                    slotIds[i] = dynamicPuzzles[i - count];
                }
            }
        } else {
            slotIds = new byte[count];
            for (int i = 0; i < slotIds.length; i++) {
                slotIds[i] = puzzleList[i];
            }
        }

        // cursorIndex was zeroed above, so this picks the first entry; the list needs at least one
        // entry.
        selectedId = slotIds[cursorIndex];
        listLength = (byte) slotIds.length;
        BattleData.loadCurrentStats(stageIndex, selectedId);
    }

    /**
     * Fills slotIds and slotCounts from the character's skillTable rows, each {id, count}, and
     * shows the stats of slot 0.
     */
    private void loadSlotsForCharacter() {
        visibleRows = 3;
        slotIds = new byte[(short) BattleData.skillTable[BattleData.partyIds[charIndex]].length];
        slotCounts = new short[slotIds.length];

        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = BattleData.skillTable[BattleData.partyIds[charIndex]][i][0];
            slotCounts[i] = BattleData.skillTable[BattleData.partyIds[charIndex]][i][1];
        }

        // selectedId takes slot 0, while selectedCount below follows cursorRow, which this method
        // leaves as it was.
        selectedId = slotIds[0];
        applyCharacterStats();
        selectedCount = slotCounts[cursorRow];
        listLength = (byte) slotIds.length;
    }

    /**
     * Reads the equipData row of selectedId: owner from column 2, use level from column 3, stat
     * type from column 1, and the bonus from column 4 for type 1 or column 6 for types 2 and 3.
     * Any other type leaves statValue from the previous item.
     */
    private void applyCharacterStats() {
        charClass = (byte) GameData.equipData[selectedId][2];
        useLevel = GameData.equipData[selectedId][3];
        statType = GameData.equipData[selectedId][1];

        switch (statType) {
            case 1:
                statValue = GameData.equipData[selectedId][4];
                break;
            case 2:
            case 3:
                statValue = GameData.equipData[selectedId][6];
                break;
        }
    }

    /**
     * Fills the bag list: tab 0 from BattleData.items, tab 1 from BattleData.equipment, each row
     * {id, count}; the window is 4 rows and the first entry is selected. Only the equipment tab
     * caches stats, and only the item tab resets the use target.
     */
    public final void loadTabItems(int mode) {
        layoutType = (byte) mode;
        visibleRows = 4;

        switch (tabIndex) {
            case 0:
                itemSel = 0;
                slotIds = new byte[(short) BattleData.items.length];
                slotCounts = new short[slotIds.length];
                for (int i = 0; i < slotIds.length; i++) {
                    slotIds[i] = (byte) BattleData.items[i][0];
                    slotCounts[i] = BattleData.items[i][1];
                }
                break;
            case 1:
                slotIds = new byte[(short) BattleData.equipment.length];
                slotCounts = new short[slotIds.length];
                for (int i = 0; i < slotIds.length; i++) {
                    slotIds[i] = (byte) BattleData.equipment[i][0];
                    slotCounts[i] = BattleData.equipment[i][1];
                }
                break;
        }

        selectedId = slotIds[0];
        if (tabIndex == 1) {
            applyCharacterStats();
        }
        listLength = (byte) slotIds.length;
    }

    /**
     * Sequence 1 marks the chosen button and 0 every other one.
     */
    private void selectMenuButton(int index) {
        for (int i = 0; i < menuButtons.length; i++) {
            if (i != index) {
                menuButtons[i].setSequence(0);
            } else {
                menuButtons[i].setSequence(1);
            }
        }
    }

    /**
     * Runs once per frame. screenMode selects the depth and subState the page; inside each branch
     * keys are tested in else-if chains, so at most one key of a chain acts per frame.
     */
    public final void update() {
        switch (screenMode) {
            case 0:
                if (GameCanvas.consumeKey(2)) {
                    // Pre-decrement then wrap: 0 becomes -1 and wraps to menuCount - 1, which is
                    // 5.
                    menuIndex = --menuIndex < 0 ? (byte) (menuCount - 1) : menuIndex;
                    selectMenuButton(menuIndex);
                } else if (GameCanvas.consumeKey(1)) {
                    menuIndex = ++menuIndex > menuCount - 1 ? 0 : menuIndex;
                    selectMenuButton(menuIndex);
                } else if (GameCanvas.consumeKey(144)) {
                    tabIndex = 0;
                    setScreenMode(1);
                    subState = menuIndex;
                    refreshSelection();
                } else if (GameCanvas.consumeKey(768)) {
                    GameScene.getInstance().setState(1);
                    menuButtons = null;
                }
                break;

            case 1:
                switch (subState) {
                    // Page 0 allows only a change of member and leaving.
                    case 0:
                        navigateCharacter();
                        if (GameCanvas.consumeKey(768)) {
                            setScreenMode(0);
                        }
                        break;

                    // Skill list. handleCursorInput moves the selection; key 144 opens the upgrade
                    // prompt only for a skill below level 10 whose row holds a real entry. In
                    // lists of one or two skills the rows beyond are placeholders, so with
                    // listLength 2 a cursorRow of 2 opens nothing.
                    case 1:
                        navigateCharacter();
                        handleCursorInput(slotIds.length - 1, BattleData.partyIds[charIndex]);
                        if (GameCanvas.consumeKey(768)) {
                            resultCode = 0;
                            setScreenMode(0);
                        } else if (GameCanvas.consumeKey(144)) {
                            // The level comes from counters[id][0] at the skill's position in the
                            // member's library, found by BattleData.indexOf.
                            int libIndex = BattleData.indexOf(BattleData.partyIds[charIndex], selectedId);
                            short level = BattleData.counters[BattleData.partyIds[charIndex]][0][libIndex];
                            if (level < 10) {
                                if (listLength < 3) {
                                    switch (listLength) {
                                        case 1:
                                            if (cursorRow == 0) {
                                                setScreenMode(2);
                                            }
                                            break;
                                        case 2:
                                            if (cursorRow < 2) {
                                                setScreenMode(2);
                                            }
                                            break;
                                    }
                                } else {
                                    setScreenMode(2);
                                }
                            }
                        }
                        break;

                    // Equipment page: key 144 opens the equip/unequip box on tab 0 and records the
                    // member in charListIndex; keys 8 and 4 move through the slots, re-cache stats
                    // and refresh selectedCount for the new row.
                    case 2:
                        navigateCharacter();
                        if (GameCanvas.consumeKey(768)) {
                            setScreenMode(0);
                        } else if (GameCanvas.consumeKey(144)) {
                            tabIndex = 0;
                            skillRowIndex = 0;
                            charListIndex = charIndex;
                            setScreenMode(2);
                        } else if (GameCanvas.consumeKey(8)) {
                            // Clamped at 0 instead of wrapping; cursorRow is clamped the same way
                            // before moveCursorUp shifts the absolute cursor.
                            if (--itemIndex < 0) {
                                itemIndex = 0;
                            }
                            selectedId = slotIds[itemIndex];
                            applyCharacterStats();
                            cursorRow = --cursorRow < 0 ? 0 : cursorRow;
                            moveCursorUp();
                            selectedCount = slotCounts[cursorRow];
                        } else if (GameCanvas.consumeKey(4)) {
                            itemIndex = ++itemIndex > (byte) (slotIds.length - 1) ? (byte) (slotIds.length - 1) : itemIndex;
                            selectedId = slotIds[itemIndex];
                            applyCharacterStats();
                            if (visibleRows > 0) {
                                // Clamped to the last visible row; moveCursorDown then advances
                                // cursorIndex and scrolls when needed.
                                cursorRow = ++cursorRow > (short) (visibleRows - 1) ? (short) (visibleRows - 1) : cursorRow;
                                moveCursorDown();
                                selectedCount = slotCounts[cursorRow];
                            }
                        }
                        break;

                    // Bag page: keys 2 and 1 flip between the item and equipment tabs, reload the
                    // list and reset every cursor field, including scrollPos so handleListInput
                    // starts at the top; key 148 moves focus into the list in mode 2.
                    case 3:
                        if (GameCanvas.consumeKey(768)) {
                            setScreenMode(0);
                        } else if (GameCanvas.consumeKey(2)) {
                            tabIndex = --tabIndex < 0 ? 1 : tabIndex;
                            loadTabItems(0);
                            itemIndex = 0;
                            cursorRow = 0;
                            scrollTop = 0;
                            cursorIndex = 0;
                            scrollPos = 0;
                        } else if (GameCanvas.consumeKey(1)) {
                            tabIndex = ++tabIndex > 1 ? 0 : tabIndex;
                            loadTabItems(0);
                            itemIndex = 0;
                            cursorRow = 0;
                            scrollTop = 0;
                            cursorIndex = 0;
                            scrollPos = 0;
                        } else if (GameCanvas.consumeKey(148)) {
                            setScreenMode(2);
                        }
                        break;

                    case 4:
                        if (GameCanvas.consumeKey(768)) {
                            setScreenMode(0);
                        }
                        break;

                    // System page: itemIndex is the option 0 to 3 and wraps both ways. Confirming
                    // moves to mode 2, where update and paint branch on the same itemIndex; option
                    // 2 also puts MenuScreen in state 3 before its text is scrolled.
                    case 5:
                        if (GameCanvas.consumeKey(8)) {
                            itemIndex = --itemIndex < 0 ? 3 : itemIndex;
                        } else if (GameCanvas.consumeKey(4)) {
                            itemIndex = ++itemIndex > 3 ? 0 : itemIndex;
                        } else if (GameCanvas.consumeKey(768)) {
                            setScreenMode(0);
                        } else if (GameCanvas.consumeKey(144)) {
                            if (itemIndex != 0 && itemIndex == 2) {
                                MenuScreen.getInstance().setState(3);
                            }
                            setScreenMode(2);
                        }
                        break;
                }
                break;

            case 2:
                switch (subState) {
                    // Upgrade confirm box: key 144 goes on to the gold and level check in mode 3.
                    case 1:
                        if (GameCanvas.consumeKey(768)) {
                            setScreenMode(1);
                        } else if (GameCanvas.consumeKey(144)) {
                            setScreenMode(3);
                        }
                        break;

                    // Equip/unequip box. Keys 8 and 4 toggle tabIndex in their own if, so a toggle
                    // and a confirm can both act in one frame.
                    case 2:
                        if (GameCanvas.consumeKey(8)) {
                            tabIndex = --tabIndex < 0 ? 1 : tabIndex;
                        } else if (GameCanvas.consumeKey(4)) {
                            tabIndex = ++tabIndex > 1 ? 0 : tabIndex;
                        }

                        if (GameCanvas.consumeKey(768)) {
                            setScreenMode(1);
                        } else if (GameCanvas.consumeKey(144)) {
                            // Tab 0 resets the candidate window and lets loadSkillList choose mode
                            // 3 (candidates) or mode 5 with actionResult 5 (none). Tab 1 unequips
                            // through restoreSkill with the slot index when the slot is filled
                            // (actionResult 2), otherwise reports 7; mode 3 then waits out the
                            // message.
                            switch (tabIndex) {
                                case 0:
                                    scrollStart = 0;
                                    skillScroll = 0;
                                    skillIndex = 0;
                                    skillRowIndex = 0;
                                    loadSkillList(charIndex);
                                    break;
                                case 1:
                                    if (slotCounts[cursorRow] != 0) {
                                        BattleData.getInstance().restoreSkill(BattleData.partyIds[charIndex], itemIndex);
                                        actionResult = 2;
                                    } else {
                                        actionResult = 7;
                                    }
                                    setScreenMode(3);
                                    break;
                            }
                        }
                        break;

                    // Bag list with focus. Key 144 acts only on a non-empty entry: an item opens
                    // the use/discard box unless column 5 of its itemData row is -1, and equipment
                    // goes straight to the member choice.
                    case 3:
                        handleListInput(slotIds);
                        if (GameCanvas.consumeKey(768)) {
                            setScreenMode(1);
                        } else if (GameCanvas.consumeKey(144) && slotCounts[itemIndex] != 0) {
                            switch (tabIndex) {
                                case 0:
                                    unlockFlag = (byte) GameData.itemData[selectedId][5];
                                    if (unlockFlag != -1) {
                                        setScreenMode(3);
                                    }
                                    break;
                                case 1:
                                    setScreenMode(3);
                                    break;
                            }
                        }
                        break;

                    // System options, chosen by itemIndex. While GameScene.popupVisible is set,
                    // keys go to the popup branch instead of the slot list.
                    case 5:
                        switch (itemIndex) {
                            case 0:
                                if (!GameScene.getInstance().popupVisible) {
                                    if (GameCanvas.consumeKey(8)) {
                                        cursorRow = --cursorRow < 0 ? 2 : cursorRow;
                                    } else if (GameCanvas.consumeKey(4)) {
                                        cursorRow = ++cursorRow > 2 ? 0 : cursorRow;
                                    } else if (GameCanvas.consumeKey(144)) {
                                        // Column 1 of a save slot is 0 when it is empty. An empty
                                        // slot is written at once and its result shown with
                                        // optionIndex 0; a used slot asks first and sets
                                        // optionIndex 1, so the popup branch can overwrite on
                                        // confirm.
                                        if (GameData.saveSlots[cursorRow][1] == 0) {
                                            String resourceName = "";
                                            // Each of the three rows has its own record name, the
                                            // same mapping the overwrite branch uses.
                                            switch (cursorRow) {
                                                case 0:
                                                    resourceName = "xiaoyao_l1";
                                                    break;
                                                case 1:
                                                    resourceName = "xiaoyao_l2";
                                                    break;
                                                case 2:
                                                    resourceName = "xiaoyao_l3";
                                                    break;
                                            }
                                            if (GameData.getInstance().saveGame(resourceName)) {
                                                MessageDialog.getInstance().show(-7, "存档成功!".toCharArray());
                                            } else {
                                                MessageDialog.getInstance().show(-7, "存档失败!".toCharArray());
                                            }
                                            optionIndex = 0;
                                        } else {
                                            MessageDialog.getInstance().show(-7, "是否覆盖存档？".toCharArray());
                                            optionIndex = 1;
                                        }
                                    }
                                    if (GameCanvas.consumeKey(768)) {
                                        setScreenMode(1);
                                    }
                                } else {
                                    // optionIndex 0 means the popup shows a result and key 144
                                    // closes it; 1 means it asks to overwrite, where 144 saves and
                                    // 768 cancels.
                                    switch (optionIndex) {
                                        case 0:
                                            if (GameCanvas.consumeKey(144)) {
                                                GameScene.getInstance().popupVisible = false;
                                            }
                                            break;
                                        case 1:
                                            if (GameCanvas.consumeKey(144)) {
                                                String resourceName = "";
                                                switch (cursorRow) {
                                                    case 0:
                                                        resourceName = "xiaoyao_l1";
                                                        break;
                                                    case 1:
                                                        resourceName = "xiaoyao_l2";
                                                        break;
                                                    case 2:
                                                        resourceName = "xiaoyao_l3";
                                                        break;
                                                }
                                                if (GameData.getInstance().saveGame(resourceName)) {
                                                    MessageDialog.getInstance().show(-7, "存档成功!".toCharArray());
                                                } else {
                                                    MessageDialog.getInstance().show(-7, "存档失败!".toCharArray());
                                                }
                                                optionIndex = 0;
                                            } else if (GameCanvas.consumeKey(768)) {
                                                GameScene.getInstance().popupVisible = false;
                                            }
                                            break;
                                    }
                                }
                                break;
                            // Option 1 lets adjustVolume read keys 1 and 2 every frame; key 768
                            // returns to the option list.
                            case 1:
                                if (GameCanvas.consumeKey(768)) {
                                    setScreenMode(1);
                                }
                                adjustVolume();
                                break;
                            case 2:
                                if (GameCanvas.consumeKey(768)) {
                                    setScreenMode(1);
                                }
                                MenuScreen.getInstance().scrollLines();
                                break;
                            // Option 3 shows the quit question on the first frame without a popup.
                            // Key 144 then sets exitRequested and goes to mode 3, whose subState 5
                            // branch switches scene on the next update; 768 closes the popup.
                            case 3:
                                if (!GameScene.getInstance().popupVisible) {
                                    MessageDialog.getInstance().show(-7, "是否退出游戏？".toCharArray());
                                } else if (GameCanvas.consumeKey(144)) {
                                    exitRequested = true;
                                    setScreenMode(3);
                                    GameScene.getInstance().popupVisible = false;
                                } else if (GameCanvas.consumeKey(768)) {
                                    GameScene.getInstance().popupVisible = false;
                                    setScreenMode(1);
                                }
                                break;
                        }
                        break;
                }
                break;

            case 3:
                switch (subState) {
                    // Upgrade purchase. The level comes from getCounter column 0; below
                    // BattleData.levelThreshold and with gold of at least upgradeCost, gold drops
                    // by the cost, the level counter rises and resetCounter runs for the skill,
                    // giving resultCode 1. Otherwise 2 means too little gold and 3 a capped level;
                    // mode 4 shows the result. Example: gold 2500 and cost 2000 leave 500.
                    case 1:
                        if (GameCanvas.consumeKey(768)) {
                            setScreenMode(1);
                        } else {
                            if (GameCanvas.consumeKey(144)) {
                                int skillLevel = BattleData.getCounter(BattleData.partyIds[charIndex], selectedId, 0);
                                if (skillLevel < BattleData.levelThreshold) {
                                    if (BattleData.gold >= upgradeCost) {
                                        resultCode = 1;
                                        BattleData.gold -= upgradeCost;
                                        BattleData.incrementCounter(BattleData.partyIds[charIndex], selectedId, 0);
                                        BattleData.resetCounter(BattleData.partyIds[charIndex], selectedId);
                                    } else {
                                        resultCode = 2;
                                    }
                                } else {
                                    resultCode = 3;
                                }
                                setScreenMode(4);
                            }
                        }
                        break;

                    // Candidate list. Keys 8 and 4 step skillScroll within 0 to skillCount - 1 and
                    // push scrollStart when it leaves the 3-row window; skillIndex moves the same
                    // way, clamped to the list, and skillId follows it.
                    case 2:
                        switch (tabIndex) {
                            case 0:
                                if (GameCanvas.consumeKey(768)) {
                                    setScreenMode(2);
                                } else if (GameCanvas.consumeKey(8)) {
                                    if (equipList != null) {
                                        if (skillScroll > 0) {
                                            skillScroll--;
                                            if (skillScroll < scrollStart) {
                                                scrollStart = skillScroll;
                                            }
                                        }
                                        skillIndex = --skillIndex < 0 ? 0 : skillIndex;
                                        skillId = equipList[skillIndex][0];
                                        skillRowIndex--;
                                        if (skillRowIndex < 0) {
                                            skillRowIndex = 0;
                                        }
                                    }
                                } else if (GameCanvas.consumeKey(4)) {
                                    if (equipList != null) {
                                        if (skillScroll < skillCount - 1) {
                                            skillScroll++;
                                            if (skillScroll - scrollStart > visibleCount - 1) {
                                                scrollStart++;
                                            }
                                        }
                                        skillIndex = ++skillIndex > (byte) (equipList.length - 1) ? (short) (byte) (equipList.length - 1) : skillIndex;
                                        skillId = equipList[skillIndex][0];
                                        // The highlight row grows with the index but stops at the
                                        // last row the list can fill: 0 for one candidate, 1 for
                                        // two, 2 otherwise. Example: five candidates with the
                                        // highlight on row 2 stay on row 2 while scrollStart
                                        // moves.
                                        skillRowIndex++;
                                        switch (skillCount) {
                                            case 1:
                                                skillRowIndex = 0;
                                                break;
                                            case 2:
                                                if (skillRowIndex > 1) {
                                                    skillRowIndex = 1;
                                                }
                                                break;
                                            default:
                                                if (skillRowIndex > 2) {
                                                    skillRowIndex = 2;
                                                }
                                                break;
                                        }
                                    }
                                }
                                // Confirm needs a candidate list; mode 4 then checks the level and
                                // whether the item is already in the slot.
                                if (equipList != null && GameCanvas.consumeKey(144)) {
                                    setScreenMode(4);
                                }
                                break;
                            // Unequip result: after 25 frames the popup closes, the page returns
                            // to mode 1, and the list reloads with selectedCount cleared.
                            case 1:
                                frameTimer++;
                                if (frameTimer > 25) {
                                    frameTimer = 0;
                                    GameScene.getInstance().popupVisible = false;
                                    setScreenMode(1);
                                    selectedCount = 0;
                                    refreshSelection();
                                }
                                break;
                        }
                        break;

                    // Bag action box. Item tab: optionIndex 0 uses, 1 discards starting at
                    // quantity 1. Equipment tab: keys 4 and 8 wrap charListIndex through the
                    // party; the guard on an empty party breaks out of the tab switch, so the back
                    // key below is still read.
                    case 3:
                        switch (tabIndex) {
                            case 0:
                                if (GameCanvas.consumeKey(8)) {
                                    optionIndex = --optionIndex < 0 ? 1 : optionIndex;
                                } else if (GameCanvas.consumeKey(4)) {
                                    optionIndex = ++optionIndex > 1 ? 0 : optionIndex;
                                } else if (GameCanvas.consumeKey(144)) {
                                    switch (optionIndex) {
                                        case 0:
                                            // Column 3 of itemData decides usability: 0 copies the
                                            // effect value (column 4) and type (column 1) and
                                            // opens the member choice; any other value sets
                                            // resultCode 22 and goes to mode 5 to report that the
                                            // item cannot be used.
                                            effectFlag = (byte) GameData.itemData[selectedId][3];
                                            if (effectFlag == 0) {
                                                effectValue = (byte) GameData.itemData[selectedId][4];
                                                effectType = (byte) GameData.itemData[selectedId][1];
                                                setScreenMode(4);
                                            } else {
                                                switch (optionIndex) {
                                                    case 0:
                                                        resultCode = 22;
                                                        setScreenMode(5);
                                                        break;
                                                    case 1:
                                                        setScreenMode(4);
                                                        break;
                                                }
                                            }
                                            break;
                                        case 1:
                                            quantity = 1;
                                            setScreenMode(4);
                                            break;
                                    }
                                }
                                break;
                            case 1:
                                if (GameCanvas.consumeKey(4)) {
                                    if (0 >= BattleData.partyIds.length) {
                                        break;
                                    }
                                    charListIndex = ++charListIndex > BattleData.partyIds.length - 1 ? 0 : charListIndex;
                                } else if (GameCanvas.consumeKey(8)) {
                                    if (0 >= BattleData.partyIds.length) {
                                        break;
                                    }
                                    charListIndex = --charListIndex < 0 ? (byte) (BattleData.partyIds.length - 1) : charListIndex;
                                } else if (GameCanvas.consumeKey(144)) {
                                    setScreenMode(4);
                                }
                                break;
                        }
                        if (GameCanvas.consumeKey(768)) {
                            setScreenMode(2);
                        }
                        break;

                    // Quit: stops music, prepares MenuScreen, sets GameScene effect 4 and track 0,
                    // hands the canvas to MenuScreen, and resets this menu to the main bar.
                    case 5:
                        Music.stop();
                        MenuScreen.getInstance().loadImages();
                        GameScene.getInstance().setEffect((byte) 4);
                        Music.select(0);
                        GameCanvas.getInstance().setNextScene(MenuScreen.getInstance());
                        subState = 0;
                        setScreenMode(0);
                        break;
                }
                break;

            case 4:
                switch (subState) {
                    // Timed upgrade result. For code 1, refreshSelection reloads the skill list,
                    // which zeroes the cursor fields, so they are saved and restored to keep the
                    // highlight on the upgraded skill, and currentStats is reloaded for it. Code 2
                    // opens the purchase flow through PurchaseState with option 4 and GameScene
                    // state 7; code 3 returns to the list.
                    case 1:
                        frameTimer++;
                        if (frameTimer > 25) {
                            frameTimer = 0;
                            GameScene.getInstance().popupVisible = false;
                            switch (resultCode) {
                                case 1: {
                                    byte tmpCursorIndex = cursorIndex;
                                    byte tmpScrollTop = scrollTop;
                                    byte tmpItemIndex = itemIndex;
                                    short tmpCursorRow = cursorRow;
                                    refreshSelection();
                                    setScreenMode(1);
                                    cursorIndex = tmpCursorIndex;
                                    scrollTop = tmpScrollTop;
                                    itemIndex = tmpItemIndex;
                                    cursorRow = tmpCursorRow;
                                    selectedId = slotIds[cursorIndex];
                                    BattleData.loadCurrentStats(BattleData.partyIds[charIndex], selectedId);
                                    break;
                                }
                                case 2:
                                    PurchaseState.getInstance().setSelectedOption(4);
                                    PurchaseState.getInstance().start(PurchaseState.getInstance().initialOne, 2);
                                    GameScene.getInstance().setState(7);
                                    break;
                                case 3:
                                    setScreenMode(1);
                                    break;
                            }
                        }
                        break;

                    // Equip confirm: the member's level must reach column 3 of the candidate's
                    // equipData row (actionResult 3 otherwise), and picking the item already in
                    // the slot gives 4. On success assignSkill equips the candidate for levelTier,
                    // and the slot list and stats are reloaded.
                    case 2:
                        if (GameCanvas.consumeKey(768)) {
                            setScreenMode(3);
                        } else if (GameCanvas.consumeKey(144)) {
                            if (BattleData.levels[BattleData.partyIds[charIndex]] >= GameData.equipData[skillId][3]) {
                                if (skillId != selectedId) {
                                    actionResult = 1;
                                    byte existFlag;
                                    // existFlag steers the index corrections below. It is 1 for an
                                    // empty slot (selectedId -1), and 1 for id 0 when 0 appears
                                    // among the candidates. Otherwise it is whatever
                                    // BattleData.hasItem returns.
                                    switch (selectedId) {
                                        case -1:
                                            existFlag = 1;
                                            break;
                                        case 0:
                                            short targetSkill = selectedId;
                                            existFlag = 0;
                                            for (int s = 0; s < equipList.length; s++) {
                                                if (equipList[s][0] == targetSkill) {
                                                    existFlag = 1;
                                                    break;
                                                }
                                            }
                                            break;
                                        default:
                                            existFlag = BattleData.hasItem(selectedId) ? 1 : (byte) 0;
                                            break;
                                    }
                                    BattleData.getInstance().assignSkill(BattleData.partyIds[charIndex], skillId, levelTier);
                                    loadSlotsForCharacter();
                                    selectedId = slotIds[itemIndex];
                                    applyCharacterStats();

                                    // When the highlighted candidate is the last row and its count
                                    // is 1, equipping removes it, so the selection steps back a
                                    // row. If the list is longer than the 3 visible rows,
                                    // scrollStart, skillScroll and skillIndex all drop; otherwise
                                    // only the highlight row and index drop, and only when
                                    // existFlag is 1. Example: 4 candidates with index 3
                                    // highlighted move to index 2.
                                    if (skillIndex == equipList.length - 1 && equipList.length > 1 && equipList[skillIndex][1] == 1) {
                                        if (equipList.length > visibleCount) {
                                            scrollStart--;
                                            skillScroll--;
                                            skillIndex--;
                                        } else if (existFlag == 1) {
                                            skillRowIndex--;
                                            skillIndex--;
                                        }
                                    }

                                    // A single candidate with count 1 that is used up, with
                                    // existFlag 1, leaves nothing to list, so equipList is cleared
                                    // and the candidate panel shows none.
                                    if (equipList.length == 1 && equipList[skillIndex][1] == 1 && existFlag == 1) {
                                        equipList = null;
                                    }

                                    // Otherwise the list is rebuilt for the updated slot and
                                    // skillId is re-read at the corrected index; loadSkillList
                                    // also sets a mode, but the setScreenMode(5) after this branch
                                    // replaces it.
                                    if (equipList != null) {
                                        selectedCount = slotCounts[cursorRow];
                                        loadSkillList(charIndex);
                                        skillId = equipList[skillIndex][0];
                                    }
                                } else {
                                    actionResult = 4;
                                }
                            } else {
                                actionResult = 3;
                            }
                            setScreenMode(5);
                        }
                        break;

                    // Member or quantity choice. The back check has no else, so the tab branch
                    // below still runs in the same frame.
                    case 3:
                        if (GameCanvas.consumeKey(768)) {
                            setScreenMode(3);
                        }
                        switch (tabIndex) {
                            case 0:
                                switch (optionIndex) {
                                    case 0:
                                        // Item use: itemSel wraps over the party; key 144 lets
                                        // prepareEffect set resultCode and statGain, and mode 5
                                        // shows the result before the effect is applied.
                                        byte lastIndex = (byte) (BattleData.partyIds.length - 1);
                                        if (GameCanvas.consumeKey(8)) {
                                            itemSel = --itemSel < 0 ? lastIndex : itemSel;
                                        } else if (GameCanvas.consumeKey(4)) {
                                            itemSel = ++itemSel > lastIndex ? 0 : itemSel;
                                        }
                                        if (GameCanvas.consumeKey(768)) {
                                            setScreenMode(3);
                                        } else if (GameCanvas.consumeKey(144)) {
                                            prepareEffect(itemSel);
                                            setScreenMode(5);
                                        }
                                        break;
                                    case 1:
                                        // Discard: keys 2 and 1 adjust quantity between 1 and the
                                        // slot's count; 144 removes that many at once and sets
                                        // resultCode 21.
                                        if (GameCanvas.consumeKey(2)) {
                                            quantity = --quantity < 1 ? 1 : quantity;
                                        } else if (GameCanvas.consumeKey(1)) {
                                            quantity = ++quantity > (byte) slotCounts[itemIndex] ? (short) (byte) slotCounts[itemIndex] : quantity;
                                        } else if (GameCanvas.consumeKey(144)) {
                                            BattleData.getInstance().removeConsumable(slotIds[itemIndex], quantity);
                                            resultCode = 21;
                                            setScreenMode(5);
                                        }
                                        break;
                                }
                                break;
                            case 1:
                                if (GameCanvas.consumeKey(144)) {
                                    setScreenMode(5);
                                }
                                break;
                        }
                        break;
                }
                break;

            case 5:
                switch (subState) {
                    // Equip result: after 25 frames actionResult 5 (no candidates) goes back to
                    // the slot list in mode 1, and every other code back to the candidate list in
                    // mode 3.
                    case 2:
                        frameTimer++;
                        if (frameTimer > 25) {
                            switch (actionResult) {
                                case 5:
                                    setScreenMode(1);
                                    break;
                                default:
                                    setScreenMode(3);
                                    break;
                            }
                            frameTimer = 0;
                            GameScene.getInstance().popupVisible = false;
                        }
                        break;

                    // Item-use result. After 25 frames, codes below 10 (the success codes 1 to 5
                    // from prepareEffect) consume one item and apply the effect; 21 only reloads,
                    // since the discard already happened; 11 to 15, 20 and 22 change nothing. The
                    // window is saved first because refreshSelection zeroes it.
                    case 3:
                        switch (tabIndex) {
                            case 0:
                                frameTimer++;
                                if (frameTimer > 25) {
                                    byte tmpCursorIndex = cursorIndex;
                                    byte tmpScrollTop = scrollTop;
                                    if (resultCode < 10) {
                                        BattleData.getInstance().removeConsumable(slotIds[itemIndex], 1);
                                        applyEffect(itemSel);
                                        refreshSelection();
                                    }
                                    if (resultCode == 21) {
                                        refreshSelection();
                                    }

                                    frameTimer = 0;
                                    GameScene.getInstance().popupVisible = false;
                                    setScreenMode(2);
                                    // When BattleData.levelCleared is set, the cursor steps back
                                    // one entry with each field floored at 0, and in lists of at
                                    // most 4 entries itemIndex moves to the last one. Example: a
                                    // saved cursorIndex 5 and scrollTop 2 become 4 and 1. The flag
                                    // is cleared before returning.
                                    if (BattleData.levelCleared) {
                                        cursorIndex = (byte) (tmpCursorIndex - 1) < 0 ? 0 : (byte) (tmpCursorIndex - 1);
                                        scrollTop = (byte) (tmpScrollTop - 1) < 0 ? 0 : (byte) (tmpScrollTop - 1);
                                        if (--itemIndex < 0) {
                                            itemIndex = 0;
                                        }
                                        if (listLength <= 4) {
                                            itemIndex = (byte) (listLength - 1);
                                        }
                                    } else {
                                        cursorIndex = tmpCursorIndex;
                                        scrollTop = tmpScrollTop;
                                    }

                                    selectedId = slotIds[cursorIndex];
                                    resultCode = 0;
                                    BattleData.levelCleared = false;
                                    // Returning ends update for this frame.
                                    return;
                                }
                                break;

                            // Equipping a bag item on the chosen member: the item's owner
                            // (charClass) must equal the member id, else actionResult 6; a member
                            // already holding it gives 4, and too low a level gives 3. On success
                            // the list reloads with the window kept and actionResult 1; mode 6
                            // shows the message.
                            case 1:
                                if (GameCanvas.consumeKey(144)) {
                                    byte charId = BattleData.partyIds[charListIndex];
                                    boolean alreadyEquipped;
                                    if (charClass != charId) {
                                        actionResult = 6;
                                    } else {
                                        // paintCharSelect sets skillId to -1 when the member has
                                        // nothing of this stat type, so the holding check is
                                        // skipped.
                                        if (skillId == -1) {
                                            alreadyEquipped = false;
                                        } else {
                                            alreadyEquipped = BattleData.hasSkill(charId, selectedId);
                                        }
                                        if (!alreadyEquipped) {
                                            if (BattleData.levels[charId] >= useLevel) {
                                                BattleData.getInstance().assignSkill(charId, selectedId, statType);
                                                byte tmpCursorIndex = cursorIndex;
                                                byte tmpScrollTop = scrollTop;
                                                refreshSelection();
                                                cursorIndex = tmpCursorIndex;
                                                scrollTop = tmpScrollTop;
                                                selectedId = slotIds[itemIndex];
                                                applyCharacterStats();
                                                actionResult = 1;
                                            } else {
                                                actionResult = 3;
                                            }
                                        } else {
                                            actionResult = 4;
                                        }
                                    }
                                    setScreenMode(6);
                                    skillId = 0;
                                } else if (GameCanvas.consumeKey(768)) {
                                    setScreenMode(4);
                                }
                                break;
                        }
                        break;
                }
                break;

            // Timed equip message; after 25 frames it returns to the bag list.
            case 6:
                frameTimer++;
                if (frameTimer > 25) {
                    setScreenMode(2);
                    frameTimer = 0;
                    GameScene.getInstance().popupVisible = false;
                }
                break;
        }
    }

    /**
     * Keys 1 and 2 step the volume between 0 and 6 and restart the current track at the new level;
     * reaching 0 mutes instead of restarting. A key at its limit, or no key, does nothing.
     * Example: volume 1 and key 2 give 0 and mute.
     */
    public static void adjustVolume() {
        if (GameCanvas.consumeKey(1)) {
            if (Music.volume >= 6) {
                return;
            }
            Music.volume++;
        } else if (GameCanvas.consumeKey(2)) {
            if (Music.volume <= 0) {
                return;
            }
            if (--Music.volume <= 0) {
                Music.mute();
                return;
            }
        } else {
            return;
        }
        Music.play(Music.currentTrack);
    }

    /**
     * Clears the selection fields and the mode; subState, the scroll window and the list stay as
     * they are.
     */
    public final void resetState() {
        screenMode = 0;
        menuIndex = 0;
        charIndex = 0;
        itemIndex = 0;
        cursorRow = 0;
        optionIndex = 0;
        itemSel = 0;
        tabIndex = 0;
    }

    /**
     * Only mode 0 clears the member, rows, option and target, so every deeper mode returns to the
     * same selection.
     */
    public final void setScreenMode(int mode) {
        switch (mode) {
            case 0:
                charIndex = 0;
                cursorRow = 0;
                itemIndex = 0;
                optionIndex = 0;
                itemSel = 0;
                break;
        }
        screenMode = (byte) mode;
    }

    /**
     * Member switch with keys 2 and 1, only when the party has more than one member; the index
     * wraps, the rows reset, and refreshSelection reloads the page's list.
     */
    private void navigateCharacter() {
        if (BattleData.partyIds.length > 1) {
            if (GameCanvas.consumeKey(2)) {
                charIndex = --charIndex < 0 ? (byte) (BattleData.partyIds.length - 1) : charIndex;
                cursorRow = 0;
                itemIndex = 0;
                refreshSelection();
            } else if (GameCanvas.consumeKey(1)) {
                charIndex = ++charIndex > BattleData.partyIds.length - 1 ? 0 : charIndex;
                cursorRow = 0;
                itemIndex = 0;
                refreshSelection();
            }
        }
    }

    /**
     * Bag list movement with wrap-around. scrollPos tracks the position apart from itemIndex, so
     * passing either end is detected even though itemIndex is clamped first.
     */
    public final void handleListInput(byte[] items) {
        if (GameCanvas.consumeKey(8)) {
            itemIndex = --itemIndex < 0 ? 0 : itemIndex;
            scrollPos = (byte) (scrollPos - 1);

            // Past the top of a list longer than the window, the cursor jumps to the last filled
            // slot; if every slot is empty it stays at 0 and falls through to the shared code.
            if (items.length > visibleRows) {
                if (scrollPos < 0) {
                    boolean hasNonEmpty = false;
                    for (int i = 0; i < items.length; i++) {
                        if (slotCounts[i] != 0) {
                            hasNonEmpty = true;
                            break;
                        }
                    }

                    // The wrap lands on the last filled slot and puts it on the bottom row of the
                    // window, or on its own row when it lies in the first window. Example: 10
                    // entries, last filled at 7, visibleRows 4 gives scrollTop 4 and cursorRow 3.
                    if (hasNonEmpty) {
                        // Wrap to the last non-empty slot
                        for (int i = items.length - 1; i >= 0; i--) {
                            if (slotCounts[i] != 0) {
                                itemIndex = (byte) i;
                                scrollPos = itemIndex;
                                cursorRow = (short) (itemIndex < visibleRows ? itemIndex : visibleRows - 1);
                                scrollTop = (byte) (itemIndex - cursorRow);
                                cursorIndex = itemIndex;
                                selectedId = slotIds[itemIndex];
                                return;
                            }
                        }
                    }
                }
            } else if (scrollPos < 0) {
                // Past the top of a short list the last entry is picked, and cursorRow is set to
                // visibleRows so the shared decrement below brings it to visibleRows - 1.
                itemIndex = (byte) (items.length - 1);
                scrollPos = itemIndex;
                cursorRow = visibleRows;
                selectedId = slotIds[itemIndex];
            }

            selectedId = slotIds[itemIndex];
            cursorRow = --cursorRow < 0 ? 0 : cursorRow;
            moveCursorUp();

            switch (tabIndex) {
                case 1:
                    applyCharacterStats();
                    break;
            }
        } else if (GameCanvas.consumeKey(4)) {
            // Forward move: itemIndex is clamped to the last entry while scrollPos keeps counting.
            itemIndex = ++itemIndex > (byte) (items.length - 1) ? (byte) (items.length - 1) : itemIndex;
            scrollPos = (byte) (scrollPos + 1);

            if (items.length > visibleRows) {
                // In a long list, stepping onto an empty slot or past the end returns to the top,
                // so forward movement stops at the first empty slot and wraps. Example: counts 3,
                // 2, 0, 0, 0 with itemIndex 1 go back to 0.
                if (slotCounts[itemIndex] == 0 || scrollPos > items.length - 1) {
                    itemIndex = 0;
                    cursorRow = 0;
                    cursorIndex = 0;
                    scrollTop = 0;
                    scrollPos = 0;
                    selectedId = slotIds[itemIndex];
                    return;
                }
            } else if (scrollPos > items.length - 1) {
                itemIndex = 0;
                cursorIndex = 0;
                cursorRow = 0;
                scrollPos = 0;
                scrollTop = 0;
                selectedId = slotIds[itemIndex];
                return;
            }

            selectedId = slotIds[itemIndex];
            if (visibleRows > 0) {
                cursorRow = ++cursorRow > (short) (visibleRows - 1) ? (short) (visibleRows - 1) : cursorRow;
                moveCursorDown();
                switch (tabIndex) {
                    case 1:
                        applyCharacterStats();
                        break;
                }
            }
        }
    }

    /**
     * Skill list movement. With fewer than 3 skills the window still has 3 rows, and the rows past
     * the list are placeholders: cursorRow may move onto them while itemIndex stays on the last
     * skill. currentStats is reloaded after each move for paintSkillList.
     */
    public final void handleCursorInput(int maxIndex, int charId) {
        if (GameCanvas.consumeKey(8)) {
            if (listLength < 3) {
                // The index moves back only when the cursor is on a real entry. Example: 2 skills,
                // itemIndex 1 and cursorRow 2; the press keeps itemIndex at 1 and moves cursorRow
                // to 1.
                if (cursorRow <= itemIndex) {
                    itemIndex = --itemIndex < 0 ? 0 : itemIndex;
                    selectedId = slotIds[itemIndex];
                }
                cursorRow = --cursorRow < 0 ? 0 : cursorRow;
                moveCursorUp();
            } else {
                itemIndex = --itemIndex < 0 ? 0 : itemIndex;
                selectedId = slotIds[itemIndex];
                cursorRow = --cursorRow < 0 ? 0 : cursorRow;
                moveCursorUp();
            }
            BattleData.loadCurrentStats(charId, selectedId);
        } else if (GameCanvas.consumeKey(4)) {
            // Clamped to maxIndex, the last entry, while cursorRow can still reach visibleRows -
            // 1.
            itemIndex = ++itemIndex > (byte) maxIndex ? (byte) maxIndex : itemIndex;
            selectedId = slotIds[itemIndex];
            BattleData.loadCurrentStats(charId, selectedId);
            if (visibleRows > 0) {
                cursorRow = ++cursorRow > (short) (visibleRows - 1) ? (short) (visibleRows - 1) : cursorRow;
                moveCursorDown();
            }
        }
    }

    /**
     * Advances the absolute cursor up to listLength - 1 and scrolls by one when it leaves the
     * window. Example: visibleRows 4, scrollTop 0 and cursorIndex 3 give cursorIndex 4, and 4 - 0
     * > 3 sets scrollTop to 1.
     */
    public static void moveCursorDown() {
        if (cursorIndex < listLength - 1) {
            cursorIndex = (byte) (cursorIndex + 1);
            if (cursorIndex - scrollTop > visibleRows - 1) {
                scrollTop = (byte) (scrollTop + 1);
            }
        }
    }

    /**
     * Moves the absolute cursor back and drags scrollTop with it when it goes above the first
     * visible row.
     */
    public static void moveCursorUp() {
        if (cursorIndex > 0) {
            cursorIndex = (byte) (cursorIndex - 1);
            if (cursorIndex < scrollTop) {
                scrollTop = cursorIndex;
            }
        }
    }

    /**
     * Resets the window to the top, recomputes the member's stats and reloads the list of the open
     * page; pages other than 1 to 3 get only the recompute.
     */
    private void refreshSelection() {
        cursorIndex = 0;
        scrollTop = 0;
        BattleData.getInstance();
        BattleData.computeStats(BattleData.partyIds[charIndex]);
        switch (subState) {
            case 1:
                loadStage(BattleData.partyIds[charIndex]);
                break;
            case 2:
                loadSlotsForCharacter();
                break;
            case 3:
                loadTabItems(0);
                break;
        }
    }

    /**
     * Applies the effect that prepareEffect set up to the member at charSlot, using statGain. Type
     * 3 refills the whole party, 4 adds statGain levels then recomputes and refills, and 5 clears
     * the member's slotFlags and sets maxHp to a fifth of column 4 with integer division, so 355
     * gives 71.
     */
    public final void applyEffect(byte charSlot) {
        byte charId = BattleData.partyIds[charSlot];
        BattleData.getInstance();
        BattleData.computeStats(charId);
        switch (effectType) {
            case 1:
                BattleData.maxHp[charId] = (short) (BattleData.maxHp[charId] + statGain);
                // maxHp (the current hp) is capped at actorStats column 4, and maxMp at column 3.
                if (BattleData.maxHp[charId] >= BattleData.actorStats[charId][4]) {
                    BattleData.maxHp[charId] = BattleData.actorStats[charId][4];
                }
                break;
            case 2:
                BattleData.maxMp[charId] = (short) (BattleData.maxMp[charId] + statGain);
                if (BattleData.maxMp[charId] >= BattleData.actorStats[charId][3]) {
                    BattleData.maxMp[charId] = BattleData.actorStats[charId][3];
                }
                break;
            case 3:
                for (int i = 0; i < BattleData.partyIds.length; i++) {
                    BattleData.maxHp[BattleData.partyIds[i]] = BattleData.actorStats[BattleData.partyIds[i]][4];
                    BattleData.maxMp[BattleData.partyIds[i]] = BattleData.actorStats[BattleData.partyIds[i]][3];
                }
                break;
            case 4:
                BattleData.levels[charId] = (short) (BattleData.levels[charId] + statGain);
                BattleData.getInstance();
                BattleData.computeStats(charId);
                BattleData.maxHp[charId] = BattleData.actorStats[charId][4];
                BattleData.maxMp[charId] = BattleData.actorStats[charId][3];
                BattleData.hp[charId] = 100;
                break;
            case 5:
                for (int i = 0; i < BattleScreen.getInstance().slotFlags[charId].length; i++) {
                    BattleScreen.getInstance().slotFlags[charId][i] = 0;
                }
                BattleData.maxHp[charId] = (short) (BattleData.actorStats[charId][4] * 20 / 100);
                break;
        }
    }

    /**
     * Decides the outcome of using the selected item on a member without changing any stat:
     * resultCode 1 to 5 for success by effect type, 11 to 15 for the matching refusal, and 20 when
     * the member's maxHp is 0 or less for types 1 and 2. statGain comes from itemData column 2, or
     * is 1 for a level gain.
     */
    public final void prepareEffect(byte charSlot) {
        boolean isFull;
        switch (effectType) {
            case 1:
                if (BattleData.maxHp[BattleData.partyIds[charSlot]] > 0) {
                    isFull = isStatFull(charSlot, 0);
                    if (!isFull) {
                        resultCode = 1;
                        statGain = GameData.itemData[selectedId][2];
                    } else {
                        resultCode = 11;
                    }
                } else {
                    resultCode = 20;
                }
                break;
            case 2:
                if (BattleData.maxHp[BattleData.partyIds[charSlot]] > 0) {
                    isFull = isStatFull(charSlot, 1);
                    if (!isFull) {
                        resultCode = 2;
                        statGain = GameData.itemData[selectedId][2];
                    } else {
                        resultCode = 12;
                    }
                } else {
                    resultCode = 20;
                }
                break;
            case 3:
                // Succeeds as soon as one member is below either cap after computeStats; code 13
                // means the whole party is full.
                boolean anyNotFull = false;
                for (int i = 0; i < BattleData.partyIds.length; i++) {
                    byte charId = BattleData.partyIds[i];
                    BattleData.getInstance();
                    BattleData.computeStats(charId);
                    if (BattleData.maxHp[charId] < BattleData.actorStats[charId][4] || BattleData.maxMp[charId] < BattleData.actorStats[charId][3]) {
                        anyNotFull = true;
                        break;
                    }
                }
                if (anyNotFull) {
                    resultCode = 3;
                    statGain = GameData.itemData[selectedId][2];
                } else {
                    resultCode = 13;
                }
                break;
            case 4:
                if (BattleData.levels[BattleData.partyIds[charSlot]] < 99) {
                    resultCode = 4;
                    statGain = 1;
                } else {
                    resultCode = 14;
                }
                break;
            case 5:
                byte charId = BattleData.partyIds[charSlot];
                // Only a member whose first slotFlags entry is -1 can take the type 5 effect.
                if (BattleScreen.getInstance().slotFlags[charId][0] == -1) {
                    resultCode = 5;
                } else {
                    resultCode = 15;
                }
                break;
        }
    }

    /**
     * statType 0 compares maxHp with actorStats column 4, and 1 compares maxMp with column 3. Other
     * values give false.
     */
    private static boolean isStatFull(int slotIndex, int statType) {
        byte charId = BattleData.partyIds[slotIndex];
        BattleData.getInstance();
        // Recomputes the member's stats first, so the caps compared come from current actorStats.
        BattleData.computeStats(charId);
        switch (statType) {
            case 0:
                if (BattleData.maxHp[charId] >= BattleData.actorStats[charId][4]) {
                    return true;
                }
                break;
            case 1:
                if (BattleData.maxMp[charId] >= BattleData.actorStats[charId][3]) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Loads candidates for the highlighted equipment slot. A filled slot asks findUnits for the
     * equipped item's owner and stat type; an empty one maps its row 0, 1, 2 to kinds 1, 2, 3,
     * asks for the member at charSlot, and sets selectedId to -1 to mark the slot empty. With
     * candidates the window becomes 3 rows and mode 3 opens; without, actionResult 5 and mode 5
     * report that none exist.
     */
    private void loadSkillList(int charSlot) {
        if (selectedCount != 0) {
            levelTier = statType;
            equipList = BattleData.findUnits(charClass, levelTier);
        } else {
            switch (cursorRow) {
                case 0:
                    levelTier = 1;
                    break;
                case 1:
                    levelTier = 2;
                    break;
                case 2:
                    levelTier = 3;
                    break;
            }
            selectedId = -1;
            equipList = BattleData.findUnits(BattleData.partyIds[charSlot], levelTier);
        }

        if (equipList != null) {
            visibleCount = 3;
            skillId = equipList[0][0];
            skillCount = (byte) equipList.length;
            setScreenMode(3);
            return;
        }
        actionResult = 5;
        setScreenMode(5);
    }

    /**
     * Draws the screen for the current screenMode and subState; deeper modes redraw the page
     * through paintMode first and then lay their box or message over it.
     */
    public final void paint(Graphics g) {
        switch (screenMode) {
            case 0:
                if (BattleData.inBattle) {
                    GameData.player.drawWithCamera(g);
                }

                for (int i = 0; i < menuButtons.length; i++) {
                    // Buttons sit 28 pixels apart from x 48 at y 305 and advance their animation
                    // each frame; labels above start 5 pixels further left. Example: entry 2 is at
                    // x 104 with its label at x 99.
                    menuButtons[i].setPosition(48 + i * 28, 305);
                    menuButtons[i].drawIfVisible(g);
                    menuButtons[i].advanceFrame();
                }

                for (byte i = 0; i < menuCount; i++) {
                    int borderColor;
                    int yOffset;
                    // The chosen label is drawn white and one pixel higher.
                    if (i == menuIndex) {
                        borderColor = 0xFFFFFF;
                        yOffset = 1;
                    } else {
                        borderColor = 0x00FEFF;
                        yOffset = 0;
                    }
                    paintIconRow(g, borderColor, 0, i, 43 + i * 28, 263 - yOffset);
                }
                break;

            case 1:
                paintMode(g);
                break;

            case 2:
                if (subState != 5) {
                    paintMode(g);
                }

                switch (subState) {
                    case 1:
                        drawFilledBox(g, 0x563E34, 0xC9D77F, 85, 148, 75, 30);
                        paintIconRow(g, 0x231526, 4, 0, 110, 160);
                        break;

                    case 2:
                        paintEquip(g);
                        drawFilledBox(g, 0x563E34, 0xC9D77F, 85, 150, 75, 50);
                        g.setColor(0x6A5D3D);
                        g.fillRect(100, 154 + tabIndex * 24, 43, 20);

                        for (int i = 0; i < 2; i++) {
                            int textColor;
                            if (i == tabIndex) {
                                textColor = 0xF8FFB2;
                            } else {
                                textColor = 0x574634;
                            }
                            paintIconRow(g, textColor, 4, i + 1, 110, 158 + i * 25);
                        }

                        // The arrow offset (frameCounter >> 2) % 2 << 1 is 0 or 2 pixels and flips
                        // every 4 frames, so frames 4 to 7 give 2; the two arrows move in opposite
                        // directions.
                        Painter.drawClippedImage(g, getInstance().arrowImage, 32, 0, 16, 16, 0, 142, 152 + ((GameCanvas.frameCounter >> 2) % 2 << 1));
                        Painter.drawClippedImage(g, getInstance().arrowImage, 32, 0, 16, 16, 2, 142, 184 - ((GameCanvas.frameCounter >> 2) % 2 << 1));
                        break;

                    case 3:
                        paintShop(g);
                        break;

                    case 5:
                        switch (itemIndex) {
                            case 0:
                                paintBanner(g, 0);
                                paintSaveSlots(g, cursorRow);
                                break;

                            case 1:
                                paintSoundToggle(g);
                                Painter.drawRotatedImage(g, titleImages[1], 0, 240 - titleImages[1].getWidth() - 4, 320 - titleImages[1].getHeight(), 0);
                                break;

                            case 2:
                                paintBanner(g, 1);
                                MenuScreen.getInstance().drawLines(g, 0xF7FFB2, 120, 75 + GameFonts.fontHeight, 33);
                                MenuScreen.drawScrollbar(g, 200, 80, 152, MenuScreen.getInstance().lineCount - MenuScreen.getInstance().visibleLines,
                                        MenuScreen.getInstance().lineOffset, 1);
                                break;

                            case 3:
                                for (int i = 0; i < 2; i++) {
                                    Painter.drawRotatedImage(g, titleImages[i], 0, 2 + i * (240 - titleImages[i].getWidth() - 4),
                                            320 - titleImages[i].getHeight(), 0);
                                }
                                break;
                        }
                        break;
                }
                break;

            case 3:
                if (subState != 1) {
                    paintMode(g);
                }

                switch (subState) {
                    case 1: {
                        paintBanner(g, 0);
                        byte charId = BattleData.partyIds[charIndex];
                        byte itemId = slotIds[itemIndex];
                        int libIndex = BattleData.indexOf(charId, itemId);
                        short currentLevel = BattleData.counters[charId][0][libIndex];
                        int attackPercent = GameData.skillData[itemId][12] + currentLevel * GameData.skillData[itemId][10];

                        // The cost is set here while painting: levels 0 to 3 cost 2000, 4 to 6
                        // cost 3000 and 7 to 9 cost 4000, and from level 10 the previous value
                        // stays. attackPercent is skillData column 12 plus the level times column
                        // 10, e.g. 100 + 3 × 5 = 115.
                        if (currentLevel < 4) {
                            upgradeCost = 2000;
                        } else if (currentLevel < 7) {
                            upgradeCost = 3000;
                        } else if (currentLevel < 10) {
                            upgradeCost = 4000;
                        }

                        String message = new StringBuffer().append("技能“").append(GameData.skillNames[itemId]).append("”从")
                                .append(currentLevel).append("级升到").append(currentLevel + 1).append("级攻击力提升为")
                                .append(attackPercent).append("%").append("，需要金钱").append(upgradeCost)
                                .append("，是否升级？").toString();

                        g.setColor(0x231526);
                        Painter.drawWrappedText(g, 40, 70, message.toCharArray(), 0, 15, 160, 0x231526, 0);
                        break;
                    }

                    case 2:
                        paintEquip(g);
                        switch (tabIndex) {
                            case 0:
                                paintEquipDetail(g);
                                break;
                            case 1:
                                paintAction(g);
                                break;
                        }
                        break;

                    case 3:
                        paintTabContent(g);
                        break;

                    case 5:
                        // Blanks the screen during the frame in which update hands over to
                        // MenuScreen.
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        break;
                }
                break;

            case 4:
                paintMode(g);
                switch (subState) {
                    case 1:
                        String resultText = null;
                        // The result text for codes 1 to 3 is passed to MessageDialog on each
                        // frame the mode lasts.
                        switch (resultCode) {
                            case 1:
                                resultText = "提升一级";
                                break;
                            case 2:
                                resultText = "金钱不够";
                                break;
                            case 3:
                                resultText = "已是最高级";
                                break;
                        }
                        if (resultText != null) {
                            MessageDialog.getInstance().show(-7, resultText.toCharArray());
                        }
                        break;

                    case 2:
                        paintEquipDetail(g);
                        drawFilledBox(g, 0x93763E, 0xD7BF7F, 85, 140, 75, 30);
                        paintIconRow(g, 0x574433, 4, 3, 110, 150);
                        break;

                    case 3:
                        paintCharSelect(g);
                        break;
                }
                break;

            case 5:
                paintMode(g);
                paintAction(g);
                break;

            case 6:
                paintMode(g);
                showActionMessage();
                break;
        }
    }

    /**
     * Text page: a boxed title and a wrapped body, both taken from ScriptRunner.stringGroups at
     * row ScriptRunner.levelThreshold.
     */
    public final void paintDetail(Graphics g) {
        paintBanner(g, 1);
        drawFilledBox(g, 0x553F34, 0xC9D77F, 80, 68, 80, 30);

        Painter.drawText(g, ScriptRunner.stringGroups[ScriptRunner.levelThreshold][0], 120, 94, Graphics.BOTTOM | Graphics.HCENTER, 0);

        drawFilledBox(g, 0x553F34, 0xC9D77F, 42, 110, 160, 125);

        drawWrappedText(g, 0x251426, ScriptRunner.stringGroups[ScriptRunner.levelThreshold][1], 45, 115, 138, 0);
    }

    /**
     * Draws the bag list, or a single-button variant when layoutType is 1. Rows are 27 pixels
     * apart from scrollTop and stop at the list end, and empty slots show a placeholder. The
     * scroll bar follows itemIndex over listLength above 4 entries, else cursorRow over 4. A
     * filled slot shows its description (items) or stats (equipment) in the box below.
     */
    public final void paintShop(Graphics g) {
        paintBanner(g, 0);

        int focusedBgColor = 0;
        int itemTextColor = 0;

        switch (layoutType) {
            case 0:
                for (int i = 0; i < 2; i++) {
                    Painter.drawRotatedImage(g, buttonImages[1], 0, 70 + i * 65, 60, 0);
                    // Tab labels are rows (i + 4) × 11 of the label strip, and the selected tab's
                    // raised button uses row tabIndex × 11.
                    Painter.drawClippedImage(g, buttonImages[2], 0, (i + 4) * 11, 24, 11, 0, 77 + i * 65, 62);
                    if (i == tabIndex) {
                        Painter.drawRotatedImage(g, buttonImages[0], 0, 70 + tabIndex * 65, 58, 0);
                        Painter.drawClippedImage(g, buttonImages[2], 0, tabIndex * 11, 24, 11, 0, 77 + i * 65, 61);
                    }
                }

                // Below mode 2 the tabs have focus, so the highlight band is dark and every row
                // text light; from mode 2 on the highlight is light and the row at itemIndex turns
                // dark.
                if (screenMode < 2) {
                    focusedBgColor = 0x6A5D3D;
                    itemTextColor = 0x6A5D3D;
                } else {
                    focusedBgColor = 0xD7BF7F;
                    itemTextColor = 0x6A5D3D;
                }
                break;

            case 1:
                Painter.drawRotatedImage(g, buttonImages[0], 0, 100, 60, 0);
                Painter.drawClippedImage(g, buttonImages[2], 0, 0, 24, 11, 0, 107, 63);
                focusedBgColor = 0xD7BF7F;
                itemTextColor = 0x6A5D3D;
                break;
        }

        paintFrame(g, 3, 0x897C47, 40, 79, 156, 115);
        paintListRows(g, focusedBgColor, itemTextColor, 4, cursorRow, 42, 82, 144, 25);

        // The loop stops at the window end or the last entry, whichever comes first, so short
        // lists draw fewer rows.
        for (int i = scrollTop; i < scrollTop + visibleRows && i <= listLength - 1; i++) {
            int textColor = 0;

            switch (layoutType) {
                case 0:
                    if (screenMode < 2) {
                        textColor = 0xF8FFB2;
                    } else if (i == itemIndex) {
                        textColor = 0x5A4534;
                    } else {
                        textColor = 0xF8FEB4;
                    }
                    break;

                case 1:
                    if (i == itemIndex) {
                        textColor = 0x5A4534;
                    } else {
                        textColor = 0xF8FEB4;
                    }
                    break;
            }

            byte itemId = slotIds[i];
            if (slotCounts[i] != 0) {
                String itemName = null;
                switch (tabIndex) {
                    case 0:
                        itemName = GameData.itemNames[itemId];
                        break;
                    case 1:
                        itemName = GameData.equipNames[itemId];
                        break;
                }
                // Names are centered at x 88 and counts at x 150, 27 pixels per row below the
                // window top.
                Painter.drawText(g, itemName, 88, 109 + (i - scrollTop) * 27, Graphics.BOTTOM | Graphics.HCENTER, textColor);
                Painter.drawText(g, new StringBuffer().append("X").append(String.valueOf(slotCounts[i])).toString(), 150, 111 + (i - scrollTop) * 27, Graphics.BOTTOM | Graphics.HCENTER, textColor);
            } else {
                Painter.drawText(g, "空", 116, 109 + (i - scrollTop) * 27, Graphics.BOTTOM | Graphics.HCENTER, textColor);
            }
        }

        if (listLength > 4) {
            MenuScreen.drawScrollbar(g, 202, 91, 90, listLength, itemIndex, 0);
        } else {
            MenuScreen.drawScrollbar(g, 202, 91, 90, 4, cursorRow, 0);
        }

        paintFrame(g, 1, 0x554629, 30, 196, 176, 51);
        if (slotCounts[itemIndex] != 0) {
            switch (tabIndex) {
                case 0:
                    drawWrappedText(g, 0xE1D9D6, GameData.itemDescriptions[selectedId], 42, 199, 145, 0);
                    break;
                case 1:
                    paintStats(g, 120, 218);
                    break;
            }
        }
    }

    // Draws a 12x12 one-bit glyph from the loaded font data
    private void paintBitmap(Graphics g, int frameIndex, int x, int y) {
        // Glyph bits are read high bit first; bit number n = 8 × byte + bit maps to x n % 12 and y
        // n / 12, and each set bit is drawn as a one-pixel line in the current color. Example:
        // byte 2, bit 5 is n 21, so x 9 and y 1.
        int startIndex = frameIndex * 18;
        for (int i = 0; i < 18; i++) {
            for (int bit = 0; bit < 8; bit++) {
                if ((bitmapData[startIndex + i] & 1 << 7 - bit) != 0) {
                    g.drawLine(x + ((i << 3) + bit) % 12, y + ((i << 3) + bit) / 12,
                            x + ((i << 3) + bit) % 12, y + ((i << 3) + bit) / 12);
                }
            }
        }
    }

    /**
     * Draws one label from iconTable in the given color: table 0 stacks its glyphs downward 19
     * pixels apart, tables 1 to 5 run rightward 13 pixels apart, and type 6 stacks table 1's
     * labels downward 13 pixels apart.
     */
    public final void paintIconRow(Graphics g, int color, int type, int index, int x, int y) {
        switch (type) {
            case 0:
                g.setColor(color);
                for (byte j = 0; j < iconTable[type][index].length; j++) {
                    paintBitmap(g, iconTable[type][index][j], x, y + j * 19);
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                g.setColor(color);
                for (byte j = 0; j < iconTable[type][index].length; j++) {
                    paintBitmap(g, iconTable[type][index][j], x + j * 13, y);
                }
                break;
            case 6:
                g.setColor(color);
                for (byte j = 0; j < iconTable[1][index].length; j++) {
                    paintBitmap(g, iconTable[1][index][j], x, y + j * 13);
                }
                break;
        }
    }

    /**
     * Equipment page body: the member's portrait and name, three slot rows 36 pixels apart with
     * icons from equipImage, and the stats of the highlighted slot when it is filled; empty slots
     * show a placeholder.
     */
    private void paintEquip(Graphics g) {
        paintBanner(g, 0);
        paintFrame(g, 2, 0xDDC891, 28, 60, 75, 95);
        int headIndex = BattleData.partyIds[charIndex];
        Painter.drawRotatedImage(g, headImages[headIndex], 0, 23, 67, 0);
        paintFrame(g, 2, 0xC9D77F, 38, 156, 55, 20);
        paintPortrait(g, charIndex, 26, 158, 0);
        paintFrame(g, 3, 0x897C47, 103, 60, 108, 115);
        paintListRows(g, 0xD7BF7F, 0x6A5D3D, 3, cursorRow, 104, 62, 100, 34);

        for (int i = 0; i < 3; i++) {
            Painter.drawClippedImage(g, equipImage, 0, i * 19, 19, 19, 0, 187, 72 + i * 36);
        }

        for (int i = scrollTop; i < scrollTop + visibleRows && i <= listLength - 1; i++) {
            int textColor;
            if (i == itemIndex) {
                textColor = 0x564531;
            } else {
                textColor = 0xF7FFB4;
            }

            short itemCount = slotCounts[i];
            if (itemCount != 0) {
                Painter.drawText(g, GameData.equipNames[slotIds[i]], 146, 95 + (i - scrollTop) * 35, Graphics.BOTTOM | Graphics.HCENTER, textColor);
            } else {
                Painter.drawText(g, "[空]", 146, 95 + (i - scrollTop) * 35, Graphics.BOTTOM | Graphics.HCENTER, textColor);
            }
        }

        paintFrame(g, 1, 0x554629, 30, 178, 178, 68);
        if (slotCounts[itemIndex] != 0) {
            paintStats(g, 120, 205);
        }
    }

    /**
     * Two centered lines: the owner's name for charClass 0 to 2 with the use level, then the stat
     * name for statType with statValue.
     */
    private void paintStats(Graphics g, int x, int y) {
        String charLabel = null;
        String statName = null;
        String[] statLines = new String[2];

        switch (charClass) {
            case 0:
                charLabel = "林聪";
                break;
            case 1:
                charLabel = "沈月";
                break;
            case 2:
                charLabel = "雪瑶";
                break;
        }

        switch (statType) {
            case 1:
                statName = "攻击";
                break;
            case 2:
            case 3:
                statName = "防御";
                break;
        }

        statLines[0] = new StringBuffer().append(charLabel).append("专属,").append("使用等级").append(useLevel).toString();
        statLines[1] = new StringBuffer().append(statName).append("+").append(statValue).toString();

        g.setColor(0xDEDBD4);
        for (int i = 0; i < 2; i++) {
            g.drawString(statLines[i], 120, y + i * GameFonts.fontHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Draws BattleData.gold beside the money icon.
     */
    public final void paintGold(Graphics g) {
        Painter.drawRotatedImage(g, moneyImage, 0, 80, 252, 0);
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(BattleData.gold), 100, 250, 0);
    }

    /**
     * Page background drawn under every deeper mode, chosen by subState.
     */
    private void paintMode(Graphics g) {
        switch (subState) {
            case 0: {
                paintBanner(g, 1);
                Painter.drawRotatedImage(g, levelImage, 0, 30, 59, 0);
                Painter.drawDigits(g, BattleData.levels[BattleData.partyIds[charIndex]], 65, 62, 1, 0);

                for (int i = 0; i < 3; i++) {
                    paintFrame(g, 1, 0x6A5D3D, 30, 74 + i * 35, 80, 30);
                }

                byte charId = BattleData.partyIds[charIndex];

                for (byte i = 0; i < 3; i++) {
                    paintIconRow(g, 0xF8FBB7, 3, i + 3, 32, 76 + i * 35);
                }

                // Each of three rows shows getStat(id, 0, i) over getStat(id, 1, i) and a bar
                // scaled to 51 pixels, the width of the bar sprite; the second value must be
                // nonzero. Example: 30 of 60 gives 25 pixels.
                for (int i = 0; i < 3; i++) {
                    int attrValue = BattleData.getInstance().getStat(charId, 0, i);
                    int maxAttrValue = BattleData.getInstance().getStat(charId, 1, i);
                    Painter.drawClippedImage(g, GameData.digitImages[2], 60, 0, 5, 7, 0, 67, 91 + i * 35);
                    Painter.drawDigits(g, attrValue, 67, 91 + i * 35, 2, Graphics.TOP | Graphics.RIGHT);
                    Painter.drawDigits(g, maxAttrValue, 72, 91 + i * 35, 2, Graphics.TOP | Graphics.LEFT);
                    paintBar(g, 47, 98 + i * 35, i, attrValue * 51 / maxAttrValue, 0, 0);
                }

                Painter.drawRotatedImage(g, uiBackImage, 0, 125, 66, 0);
                Painter.drawRotatedImage(g, headImages[BattleData.partyIds[charIndex]], 0, 125, 67, 0);
                paintFrame(g, 2, 0xC9D77F, 135, 156, 55, 20);
                paintPortrait(g, charIndex, 122, 158, 0);

                paintFrame(g, 1, 0x554629, 40, 180, 155, 68);
                paintIconRow(g, 0xAAA77A, 3, 7, 45, 190);

                byte memberId = BattleData.partyIds[charIndex];
                int expValue = BattleData.cooldowns[memberId];
                BattleData.getInstance();
                int maxExp = BattleData.getExpToNext(memberId);
                Painter.drawClippedImage(g, GameData.digitImages[2], 60, 0, 5, 7, 0, 132, 190);
                Painter.drawDigits(g, expValue, 132, 190, 2, Graphics.TOP | Graphics.RIGHT);
                Painter.drawDigits(g, maxExp, 137, 190, 2, Graphics.TOP | Graphics.LEFT);
                // Example: 50 of 200 gives 105 × 50 / 200 = 26 pixels; the divisor must be
                // nonzero.
                int expBarWidth = expValue * 105 / maxExp;
                g.setColor(0x371B31);
                g.fillRect(80, 198, 104, 3);
                g.setColor(0x8ABB7A);
                g.fillRect(81, 199, expBarWidth, 2);

                // Rows 1 and 2 add actorStats columns 5 and 6 to the values
                // BattleScreen.findUnitStat reports for the member; the right column below uses
                // column 2 and two more findUnitStat values.
                for (byte i = 1; i < 3; i++) {
                    paintIconRow(g, 0xAAA77A, 3, i, 45, 210 + (i - 1) * 20);
                    int extraAttr = 0;
                    int skillAttr;
                    short baseValue;

                    switch (i) {
                        case 1:
                            BattleScreen.getInstance();
                            skillAttr = BattleScreen.findUnitStat(charIndex, 0, 0, 1);
                            baseValue = BattleData.actorStats[BattleData.partyIds[charIndex]][5];
                            break;
                        default:
                            BattleScreen.getInstance();
                            skillAttr = BattleScreen.findUnitStat(charIndex, 1, 0, 2);
                            BattleScreen.getInstance();
                            extraAttr = BattleScreen.findUnitStat(charIndex, 1, 0, 3);
                            baseValue = BattleData.actorStats[BattleData.partyIds[charIndex]][6];
                            break;
                    }
                    Painter.drawDigits(g, baseValue + skillAttr + extraAttr, 75, 213 + (i - 1) * 20, 1, 0);
                }

                for (byte i = 8; i < 10; i++) {
                    paintIconRow(g, 0xAAA77A, 3, i, 135, 210 + (i - 8) * 20);
                    int extraAttr = 0;
                    int baseValue;

                    switch (i) {
                        case 8:
                            baseValue = BattleData.actorStats[BattleData.partyIds[charIndex]][2];
                            break;
                        default:
                            BattleScreen.getInstance();
                            baseValue = BattleScreen.findUnitStat(charIndex, 2, 0, 2);
                            BattleScreen.getInstance();
                            extraAttr = BattleScreen.findUnitStat(charIndex, 2, 0, 3);
                            break;
                    }
                    Painter.drawDigits(g, baseValue + extraAttr, 165, 213 + (i - 8) * 20, 1, 0);
                }

                paintGold(g);
                break;
            }

            case 1:
                paintSkillList(g, charIndex, slotIds.length, 0);
                break;

            case 2:
                paintEquip(g);
                break;

            case 3:
                paintShop(g);
                break;

            case 4:
                paintDetail(g);
                break;

            // System option box: four rows 21 pixels apart with the highlight band moved by
            // itemIndex; the clip is reset to the full 240 by 320 screen at the end.
            case 5:
                drawFilledBox(g, 0x321F33, 0x321F33, 89, 115, 61, 96);
                drawFilledBox(g, 0x373536, 0x373536, 92, 120, 54, 86);
                drawFilledBox(g, 0xD8C080, 0xD8C080, 94, 121, 51, 83);
                drawFilledBox(g, 0xA18B51, 0xA18B51, 94, 121 + itemIndex * 21, 51, 20);

                for (int i = 0; i < 3; i++) {
                    g.setColor(0x353537);
                    g.fillRect(94, 140 + i * 21, 52, 2);
                }

                Painter.drawRotatedImage(g, tabImages[0], 0, 90, 115, 0);
                Painter.drawRotatedImage(g, tabImages[0], 2, 90, 205, 0);
                g.setColor(0xFFFF13);
                g.drawLine(91, 118, 91, 206);
                g.drawLine(88 + tabImages[0].getWidth(), 118, 88 + tabImages[0].getWidth(), 206);

                for (byte i = 0; i < 4; i++) {
                    int textColor;
                    if (itemIndex == i) {
                        textColor = 0xFFFFFF;
                    } else {
                        textColor = 0x583E3F;
                    }
                    paintIconRow(g, textColor, 2, i, 108, 125 + i * 21);
                }

                Painter.drawRotatedImage(g, tabImages[1], 0, 87, 164, 0);
                Painter.drawRotatedImage(g, tabImages[1], 1, 149, 164, 0);
                g.setClip(0, 0, 240, 320);
                break;
        }
    }

    /**
     * Three save rows: column 1 is the level, and 0 marks an empty slot; a used slot shows a name
     * from commonStrings by column 0 and the date and time parts in columns 2 to 5. filter is the
     * highlighted row.
     */
    public final void paintSaveSlots(Graphics g, int filter) {
        paintFrame(g, 3, 0x897C47, 35, 85, 170, 150);
        paintListRows(g, 0xD7BF7F, 0x6A5D3D, 3, filter, 35, 87, 162, 46);

        for (byte i = 0; i < 3; i++) {
            int textColor;

            if (filter == i) {
                textColor = 0x574634;
            } else {
                textColor = 0xF9FCB7;
            }

            if (GameData.saveSlots[i][1] == 0) {
                Painter.drawText(g, "<空>", 118, 122 + i * 50, Graphics.BOTTOM | Graphics.HCENTER, textColor);
            } else {
                Painter.drawText(g, ScriptRunner.commonStrings[GameData.saveSlots[i][0]], 52, 92 + i * 48, 0, textColor);
                Painter.drawText(g, new StringBuffer().append("等级:").append(GameData.saveSlots[i][1]).toString(), 130, 92 + i * 48, 0, textColor);
                Painter.drawText(g, new StringBuffer().append(GameData.saveSlots[i][2]).append("月").append(GameData.saveSlots[i][3])
                        .append("日").append(GameData.saveSlots[i][4]).append("时").append(GameData.saveSlots[i][5]).append("分").toString(),
                        45, 114 + i * 48, 0, textColor);
            }
        }
    }

    /**
     * Volume display: six empty segments 10 pixels apart, then the first Music.volume of them
     * drawn filled, so volume 3 fills three.
     */
    public final void paintSoundToggle(Graphics g) {
        paintFrame(g, 0, 0x8C7C48, 70, 125, 100, 70);
        Painter.drawClippedImage(g, arrowImage, 16, 0, 16, 16, 0, 73 + ((GameCanvas.frameCounter >> 2) % 2 << 1), 143);
        Painter.drawClippedImage(g, arrowImage, 16, 0, 16, 16, 1, 152 - ((GameCanvas.frameCounter >> 2) % 2 << 1), 143);

        for (int i = 0; i < 6; i++) {
            Painter.drawClippedImage(g, scrollImages[0], i * 9, 0, 9, 19, 0, 91 + i * 10, 140);
        }

        for (int i = 0; i < Music.volume; i++) {
            Painter.drawClippedImage(g, scrollImages[1], i * 9, 0, 9, 19, 0, 91 + i * 10, 140);
        }

        g.setColor(0xF8FBB7);
        g.drawString("关", 94, 185, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("开", 146, 185, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Compares the item now in the slot (left) with the highlighted candidate (right). The local
     * statType is the equipped item's type for a filled slot, or 1 to 3 from the row for an empty
     * one; type 1 shows equipData columns 3 and 4, types 2 and 3 show columns 3 and 6.
     */
    private void paintEquipDetail(Graphics g) {
        paintFrame(g, 0, 0xC9D77F, 28, 60, 184, 188);
        g.setColor(0x765852);
        g.drawLine(116, 61, 116, 248);

        paintIconRow(g, 0x211627, 1, BattleData.partyIds[charListIndex], 62, 80);
        paintIconRow(g, 0x211627, 4, 6, 152, 80);

        short statType = 0;
        if (selectedCount != 0) {
            statType = this.statType;
        } else {
            switch (cursorRow) {
                case 0:
                    statType = 1;
                    break;
                case 1:
                    statType = 2;
                    break;
                case 2:
                    statType = 3;
                    break;
            }
        }

        byte currentEquipId;
        String equipName;
        currentEquipId = BattleData.findSkillId(BattleData.partyIds[charIndex], statType);
        if (currentEquipId != -1) {
            equipName = GameData.equipNames[currentEquipId];
            leftStats[0] = GameData.equipData[currentEquipId][3];
            leftStats[1] = GameData.equipData[currentEquipId][4];
            leftStats[2] = GameData.equipData[currentEquipId][6];
        } else {
            equipName = "无";
        }

        g.setColor(0x211627);
        g.drawString(equipName, 72, 124, Graphics.BOTTOM | Graphics.HCENTER);

        if (equipList != null) {
            g.setColor(0x6A5D3D);
            // The highlight band sits at skillRowIndex with the same fontHeight + 2 row step as
            // the text.
            g.fillRect(120, 100 + skillRowIndex * (GameFonts.fontHeight + 2), 90, 24);

            for (int i = scrollStart; i < scrollStart + visibleCount && i <= skillCount - 1; i++) {
                int textColor;
                if (i == skillIndex) {
                    textColor = 0xF8FFB2;
                } else {
                    textColor = 0x574634;
                }
                Painter.drawText(g, new StringBuffer().append(GameData.equipNames[equipList[i][0]]).append("X").append(equipList[i][1]).toString(),
                        165, 124 + (i - scrollStart) * (GameFonts.fontHeight + 2), Graphics.BOTTOM | Graphics.HCENTER, textColor);
            }

            rightStats[0] = GameData.equipData[skillId][3];
            rightStats[1] = GameData.equipData[skillId][4];
            rightStats[2] = GameData.equipData[skillId][6];
        } else {
            g.drawString("无", 152, 115, Graphics.BOTTOM | Graphics.HCENTER);
        }

        switch (statType) {
            case 1:
                for (int i = 0; i < 2; i++) {
                    if (currentEquipId != -1) {
                        paintIconRow(g, 0x211627, 3, i, 55, 190 + i * GameFonts.fontHeight);
                        Painter.drawDigits(g, leftStats[i], 85, 192 + i * GameFonts.fontHeight, 2, 0);
                    }
                    if (equipList != null) {
                        paintIconRow(g, 0x211627, 3, i, 145, 190 + i * GameFonts.fontHeight);
                        Painter.drawDigits(g, rightStats[i], 175, 192 + i * GameFonts.fontHeight, 2, 0);
                    }
                }
                break;
            case 2:
            case 3:
                if (currentEquipId != -1) {
                    paintIconRow(g, 0x211627, 3, 0, 55, 190);
                    Painter.drawDigits(g, leftStats[0], 85, 192, 2, 0);
                    paintIconRow(g, 0x211627, 3, 2, 55, 190 + GameFonts.fontHeight);
                    Painter.drawDigits(g, leftStats[2], 85, 192 + GameFonts.fontHeight, 2, 0);
                }
                if (equipList != null) {
                    paintIconRow(g, 0x211627, 3, 0, 145, 190);
                    Painter.drawDigits(g, rightStats[0], 175, 192, 2, 0);
                    paintIconRow(g, 0x211627, 3, 2, 145, 190 + GameFonts.fontHeight);
                    Painter.drawDigits(g, rightStats[2], 175, 192 + GameFonts.fontHeight, 2, 0);
                }
                break;
        }
    }

    /**
     * Bag action box: the use/discard choice for items, or the member list for equipment, with
     * arrows only when there are several members.
     */
    private void paintTabContent(Graphics g) {
        switch (tabIndex) {
            case 0:
                drawFilledBox(g, 0x563E34, 0xC9D77F, 85, 140, 75, 50);
                g.setColor(0x6A5D3D);
                g.fillRect(96, 146 + optionIndex * 20, 43, 20);
                for (byte i = 0; i < 2; i++) {
                    int textColor;
                    if (i == optionIndex) {
                        textColor = 0xF8FFB2;
                    } else {
                        textColor = 0x574634;
                    }
                    paintIconRow(g, textColor, 4, i + 3, 105, 150 + i * 20);
                }
                Painter.drawClippedImage(g, getInstance().arrowImage, 32, 0, 16, 16, 0, 142, 142 + ((GameCanvas.frameCounter >> 2) % 2 << 1));
                Painter.drawClippedImage(g, getInstance().arrowImage, 32, 0, 16, 16, 2, 142, 174 - ((GameCanvas.frameCounter >> 2) % 2 << 1));
                break;
            case 1:
                paintFrame(g, 0, 0x897C47, 70, 125, 100, 75);
                paintListRows(g, 0x6A5D3D, 0xD7BF7F, 3, charListIndex, 72, 128, 70, 20);

                for (byte i = 0; i < BattleData.partyIds.length; i++) {
                    int textColor;
                    if (i == charListIndex) {
                        textColor = 0xF9FDB1;
                    } else {
                        textColor = 0x564531;
                    }
                    paintIconRow(g, textColor, 1, BattleData.partyIds[i], 95, 136 + i * 21);
                }

                if (BattleData.partyIds.length > 1) {
                    Painter.drawClippedImage(g, arrowImage, 32, 0, 16, 16, 0, 150, 135 + ((GameCanvas.frameCounter >> 2) % 2 << 1));
                    Painter.drawClippedImage(g, arrowImage, 32, 0, 16, 16, 2, 150, 180 - ((GameCanvas.frameCounter >> 2) % 2 << 1));
                }
                break;
        }
    }

    /**
     * Member choice for using an item, laid out by the item's effect type from itemData column 1;
     * the discard quantity box; or the equipment comparison for the member at charListIndex.
     */
    private void paintCharSelect(Graphics g) {
        switch (tabIndex) {
            case 0:
                switch (optionIndex) {
                    case 0: {
                        short effectType = GameData.itemData[selectedId][1];
                        switch (effectType) {
                            case 1:
                            case 2:
                            case 4:
                                paintFrame(g, 0, 0x897C47, 65, 125, 110, 75);
                                paintListRows(g, 0x6A5D3D, 0xD7BF7F, 3, itemSel, 67, 128, 88, 20);
                                if (BattleData.partyIds.length > 1) {
                                    Painter.drawClippedImage(g, arrowImage, 32, 0, 16, 16, 0, 158, 135 + ((GameCanvas.frameCounter >> 2) % 2 << 1));
                                    Painter.drawClippedImage(g, arrowImage, 32, 0, 16, 16, 2, 158, 180 - ((GameCanvas.frameCounter >> 2) % 2 << 1));
                                }
                                break;
                            case 3:
                                // A party-wide effect draws one frame 40 pixels tall per member,
                                // with both bars for each.
                                paintFrame(g, 0, 0x897C47, 65, 115, 110, 40 * BattleData.partyIds.length);
                                break;
                            case 5:
                                paintFrame(g, 0, 0x897C47, 75, 125, 90, 75);
                                paintListRows(g, 0x6A5D3D, 0xD7BF7F, 3, itemSel, 77, 128, 63, 20);
                                if (BattleData.partyIds.length > 1) {
                                    Painter.drawClippedImage(g, arrowImage, 32, 0, 16, 16, 0, 146, 135 + ((GameCanvas.frameCounter >> 2) % 2 << 1));
                                    Painter.drawClippedImage(g, arrowImage, 32, 0, 16, 16, 1, 146, 180 - ((GameCanvas.frameCounter >> 2) % 2 << 1));
                                }
                                break;
                        }

                        for (byte i = 0; i < BattleData.partyIds.length; i++) {
                            int textColor;
                            if (i == itemSel) {
                                textColor = 0xF9FDB1;
                            } else {
                                textColor = 0x564531;
                            }
                            switch (effectType) {
                                case 1:
                                case 2: {
                                    paintIconRow(g, textColor, 1, BattleData.partyIds[i], 75, 136 + i * 22);
                                    int statIndex = effectType - 1;
                                    int currentValue = BattleData.getInstance().getStat(BattleData.partyIds[i], 0, statIndex);
                                    int maxValue = BattleData.getInstance().getStat(BattleData.partyIds[i], 1, statIndex);
                                    Painter.drawClippedImage(g, GameData.digitImages[2], 60, 0, 5, 7, 0, 123, 135 + i * 22);
                                    Painter.drawDigits(g, currentValue, 123, 135 + i * 22, 2, Graphics.TOP | Graphics.RIGHT);
                                    Painter.drawDigits(g, maxValue, 127, 135 + i * 22, 2, Graphics.TOP | Graphics.LEFT);
                                    // statIndex = effectType - 1, so type 1 draws bar row 0 and
                                    // type 2 bar row 1.
                                    paintBar(g, 105, 144 + i * 22, statIndex, currentValue * 51 / maxValue, 0, 0);
                                    break;
                                }
                                case 3:
                                    paintIconRow(g, 0xF9FDB1, 1, BattleData.partyIds[i], 75, 130 + i * 41);
                                    for (int j = 0; j < 2; j++) {
                                        int totalValue = BattleData.getInstance().getStat(BattleData.partyIds[i], 0, j);
                                        int maxValue = BattleData.getInstance().getStat(BattleData.partyIds[i], 1, j);
                                        Painter.drawClippedImage(g, GameData.digitImages[2], 60, 0, 5, 7, 0, 125, 120 + i * 40 + j * 15);
                                        Painter.drawDigits(g, totalValue, 125, 120 + i * 40 + j * 15, 2, Graphics.TOP | Graphics.RIGHT);
                                        Painter.drawDigits(g, maxValue, 129, 120 + i * 40 + j * 15, 2, Graphics.TOP | Graphics.LEFT);
                                        paintBar(g, 105, 128 + i * 40 + j * 15, j, totalValue * 51 / maxValue, 0, 0);
                                    }
                                    break;
                                case 4:
                                    paintIconRow(g, textColor, 1, BattleData.partyIds[i], 75, 136 + i * 22);
                                    Painter.drawRotatedImage(g, levelImage, 0, 105, 135 + i * 22, 0);
                                    Painter.drawDigits(g, BattleData.levels[BattleData.partyIds[i]], 138, 139 + i * 22, 1, 0);
                                    break;
                                case 5:
                                    paintIconRow(g, textColor, 1, BattleData.partyIds[i], 96, 136 + i * 22);
                                    break;
                            }
                        }
                        break;
                    }

                    case 1:
                        drawFilledBox(g, 0x563E34, 0xC9D77F, 70, 150, 100, 48);
                        Painter.drawClippedImage(g, arrowImage, 0, 0, 16, 16, 0, 72 + ((GameCanvas.frameCounter >> 2) % 2 << 1), 167);
                        Painter.drawClippedImage(g, arrowImage, 0, 0, 16, 16, 1, 153 - ((GameCanvas.frameCounter >> 2) % 2 << 1), 167);
                        Painter.drawText(g, GameData.itemNames[slotIds[itemIndex]], 120, 175, Graphics.BOTTOM | Graphics.HCENTER, 0x231526);
                        Painter.drawText(g, String.valueOf(quantity), 120, 175 + GameFonts.fontHeight, Graphics.BOTTOM | Graphics.HCENTER, 0x231526);
                        break;
                }
                break;

            case 1:
                paintFrame(g, 0, 0xC9D780, 30, 80, 180, 168);
                g.setColor(0x765852);
                g.drawLine(120, 82, 120, 246);

                paintIconRow(g, 0x59423E, 1, BattleData.partyIds[charListIndex], 62, 92);
                paintIconRow(g, 0x59423E, 4, 6, 152, 92);

                byte equipId;
                String equipName;
                // When the member has nothing of this stat type, skillId becomes -1, which update
                // checks on confirm, so this draw must run before that key press.
                equipId = BattleData.findSkillId(BattleData.partyIds[charListIndex], statType);
                if (equipId != -1) {
                    equipName = GameData.equipNames[equipId];
                    leftStats[0] = GameData.equipData[equipId][3];
                    leftStats[1] = GameData.equipData[equipId][4];
                    leftStats[2] = GameData.equipData[equipId][6];
                } else {
                    equipName = "无";
                    skillId = -1;
                }

                rightStats[0] = GameData.equipData[selectedId][3];
                rightStats[1] = GameData.equipData[selectedId][4];
                rightStats[2] = GameData.equipData[selectedId][6];

                g.drawString(equipName, 75, 127, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString(GameData.equipNames[selectedId], 165, 127, Graphics.BOTTOM | Graphics.HCENTER);

                switch (statType) {
                    case 1:
                        for (int i = 0; i < 2; i++) {
                            if (equipId != -1) {
                                paintIconRow(g, 0x211627, 3, i, 55, 168 + i * GameFonts.fontHeight);
                                Painter.drawDigits(g, leftStats[i], 85, 170 + i * GameFonts.fontHeight, 2, 0);
                            }
                            paintIconRow(g, 0x211627, 3, i, 145, 168 + i * GameFonts.fontHeight);
                            Painter.drawDigits(g, rightStats[i], 175, 170 + i * GameFonts.fontHeight, 2, 0);
                        }
                        break;
                    case 2:
                    case 3:
                        if (equipId != -1) {
                            paintIconRow(g, 0x211627, 3, 0, 55, 168);
                            Painter.drawDigits(g, leftStats[0], 85, 170, 2, 0);
                            paintIconRow(g, 0x211627, 3, 2, 55, 168 + GameFonts.fontHeight);
                            Painter.drawDigits(g, leftStats[2], 85, 170 + GameFonts.fontHeight, 2, 0);
                        }
                        paintIconRow(g, 0x211627, 3, 0, 145, 168);
                        Painter.drawDigits(g, rightStats[0], 175, 170, 2, 0);
                        paintIconRow(g, 0x211627, 3, 2, 145, 168 + GameFonts.fontHeight);
                        Painter.drawDigits(g, rightStats[2], 175, 170 + GameFonts.fontHeight, 2, 0);
                        break;
                }
                break;
        }
    }

    /**
     * Result overlay: equip results redraw the candidate panel except for codes 5, 2 and 7, which
     * are reached without a candidate list, then show the message; bag results go to paintMessage.
     */
    private void paintAction(Graphics g) {
        switch (subState) {
            case 2:
                if (actionResult != 5 && actionResult != 2 && actionResult != 7) {
                    paintEquipDetail(g);
                }
                showActionMessage();
                break;
            case 3:
                paintMessage(g, itemSel);
                break;
        }
    }

    /**
     * Turns resultCode into popup text, naming the member at charSlot for single-target codes; the
     * equipment tab instead redraws the comparison and a confirm box.
     */
    public final void paintMessage(Graphics g, byte charSlot) {
        switch (tabIndex) {
            case 0:
                String message = null;
                switch (resultCode) {
                    case 1:
                        String charName = GameData.characterNames[BattleData.partyIds[charSlot]];
                        message = new StringBuffer().append(charName).append("体力+").append(statGain).toString();
                        break;
                    case 2:
                        String charNameInt = GameData.characterNames[BattleData.partyIds[charSlot]];
                        message = new StringBuffer().append(charNameInt).append("内力+").append(statGain).toString();
                        break;
                    case 3:
                        message = "恢复全体体力和内力";
                        break;
                    case 4:
                        String charNameLevel = GameData.characterNames[BattleData.partyIds[charSlot]];
                        message = new StringBuffer().append(charNameLevel).append("提升一级").toString();
                        break;
                    case 5:
                        String charNameRevive = GameData.characterNames[BattleData.partyIds[charSlot]];
                        message = new StringBuffer().append(charNameRevive).append("已复活").toString();
                        break;
                    case 11:
                        String charNameFullPlus = GameData.characterNames[BattleData.partyIds[charSlot]];
                        message = new StringBuffer().append(charNameFullPlus).append("体力已满").toString();
                        break;
                    case 12:
                        String charNameInnerFull = GameData.characterNames[BattleData.partyIds[charSlot]];
                        message = new StringBuffer().append(charNameInnerFull).append("内力已满").toString();
                        break;
                    case 13:
                        message = "体力和内力都已满";
                        break;
                    case 14:
                        String charNameLevelFull = GameData.characterNames[BattleData.partyIds[charSlot]];
                        message = new StringBuffer().append(charNameLevelFull).append("已满级").toString();
                        break;
                    case 15:
                        String charNameDead = GameData.characterNames[BattleData.partyIds[charSlot]];
                        message = new StringBuffer().append(charNameDead).append("没有死亡").toString();
                        break;
                    case 20:
                        message = "死亡英雄不能使用";
                        break;
                    case 21:
                        message = "成功丢弃道具";
                        break;
                    case 22:
                        message = "不可使用";
                        break;
                }

                if (message != null) {
                    MessageDialog.getInstance().show(-7, message.toCharArray());
                }
                break;
            case 1:
                paintCharSelect(g);
                drawFilledBox(g, 0x93763E, 0xD7BF7F, 85, 145, 75, 30);
                paintIconRow(g, 0x574433, 4, 3, 110, 155);
                break;
        }
    }

    /**
     * Maps actionResult 1 to 7 to its message; other codes show nothing.
     */
    private void showActionMessage() {
        String message = null;
        switch (actionResult) {
            case 1:
                message = "装备成功";
                break;
            case 2:
                message = "卸载成功";
                break;
            case 3:
                message = "等级不够";
                break;
            case 4:
                message = "已经装备";
                break;
            case 5:
                message = "没有可换装备";
                break;
            case 6:
                message = "不是专属装备";
                break;
            case 7:
                message = "没装备可卸载";
                break;
        }

        if (message != null) {
            MessageDialog.getInstance().show(-7, message.toCharArray());
        }
    }

    /**
     * Row i sits at y + 3 + i × (rowHeight + 2). The selected row gets the plain bar and then the
     * framed highlight one pixel to the right, and separators are drawn only between rows.
     * Example: rowHeight 25 and y 82 put row 1 at 112.
     */
    public final void paintListRows(Graphics g, int focusedBg, int itemBg, int itemCount, int selectedIndex, int x, int y, int width, int rowHeight) {
        for (int i = 0; i < itemCount; i++) {
            if (i == selectedIndex) {
                g.setColor(focusedBg);
                paintFrame(g, 1, itemBg, x + 3, y + 3 + selectedIndex * (rowHeight + 2), width, rowHeight);
                paintFrame(g, 4, focusedBg, x + 4, y + 3 + selectedIndex * (rowHeight + 2), width, rowHeight);
            } else {
                paintFrame(g, 1, itemBg, x + 3, y + 3 + i * (rowHeight + 2), width, rowHeight);
            }
        }

        for (int i = 0; i < itemCount - 1; i++) {
            if (frameBorderImage != null) {
                Painter.drawRotatedImage(g, frameBorderImage, 2, x, y + rowHeight + i * (rowHeight + 2), 0);
                Painter.drawRotatedImage(g, frameBorderImage, 3, x + width, y + rowHeight + i * (rowHeight + 2), 0);
            }
            g.setColor(0xE3FF55);
            g.drawLine(x + 6, y + rowHeight + 3 + i * (rowHeight + 2), x + width, y + rowHeight + 3 + i * (rowHeight + 2));
        }
    }

    /**
     * drawRect covers width + 1 by height + 1 pixels, so the border reaches one pixel past the
     * fill on the right and bottom.
     */
    public static void drawFilledBox(Graphics g, int borderColor, int bgColor, int x, int y, int width, int height) {
        g.setColor(bgColor);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        g.drawRect(x, y, width, height);
    }

    /**
     * Five panel styles: 0 a full panel with corner images and a double border, 1 a plain bar with
     * 2-pixel end caps reaching x + width + 1, 2 and 3 framed panels with other corner images, and
     * 4 the framed highlight. Corners are skipped when their image is not loaded, while the border
     * lines are still drawn.
     */
    public final void paintFrame(Graphics g, int frameType, int bgColor, int x, int y, int width, int height) {
        switch (frameType) {
            case 0:
                g.setColor(bgColor);
                g.fillRect(x, y, width, height);
                if (frameImage != null) {
                    Painter.drawRotatedImage(g, frameImage, 0, x, y, 0);
                    Painter.drawRotatedImage(g, frameImage, 2, x, y + height - 4, 0);
                    Painter.drawRotatedImage(g, frameImage, 1, x + width - 6, y, 0);
                    Painter.drawRotatedImage(g, frameImage, 3, x + width - 6, y + height - 4, 0);
                }
                g.setColor(0x563E34);
                g.drawRect(x, y, width - 1, height - 1);
                g.setColor(0xFFE99D);
                g.drawRect(x + 1, y + 1, width - 3, height - 3);
                break;
            case 1:
                g.setColor(bgColor);
                g.fillRect(x + 2, y, width - 2, height);
                g.fillRect(x, y + 2, 2, height - 4);
                g.fillRect(x + width, y + 2, 2, height - 4);
                break;
            case 2:
                g.setColor(bgColor);
                g.fillRect(x + 1, y + 1, width - 2, height - 2);
                if (frameAltImage != null) {
                    Painter.drawRotatedImage(g, frameAltImage, 0, x, y, 0);
                    Painter.drawRotatedImage(g, frameAltImage, 2, x, y + height - 4, 0);
                    Painter.drawRotatedImage(g, frameAltImage, 1, x + width - 5, y, 0);
                    Painter.drawRotatedImage(g, frameAltImage, 3, x + width - 5, y + height - 4, 0);
                }
                g.setColor(0x705D3D);
                g.drawLine(x + 2, y, x + width - 2, y);
                g.drawLine(x + 2, y + height - 1, x + width - 2, y + height - 1);
                g.drawLine(x, y + 2, x, y + height - 2);
                g.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 2);
                break;
            case 3:
                g.setColor(bgColor);
                g.fillRect(x + 1, y + 2, width - 2, height - 3);
                if (frameBorderImage != null) {
                    Painter.drawRotatedImage(g, frameBorderImage, 0, x, y, 0);
                    Painter.drawRotatedImage(g, frameBorderImage, 2, x, y + height - 4, 0);
                    Painter.drawRotatedImage(g, frameBorderImage, 1, x + width - 5, y, 0);
                    Painter.drawRotatedImage(g, frameBorderImage, 3, x + width - 5, y + height - 4, 0);
                }
                g.setColor(0x6B5C3B);
                g.drawLine(x + 3, y, x + width - 6, y);
                g.drawLine(x + 3, y + height, x + width - 6, y + height);
                g.drawLine(x, y + 3, x, y + height - 3);
                g.drawLine(x + width, y + 3, x + width, y + height - 3);
                g.setColor(0xE3FF55);
                g.drawLine(x + 3, y + 1, x + width - 6, y + 1);
                g.drawLine(x + 3, y + height - 1, x + width - 6, y + height - 1);
                g.drawLine(x + 1, y + 3, x + 1, y + height - 4);
                g.drawLine(x + width - 1, y + 3, x + width - 1, y + height - 4);
                break;
            case 4:
                g.setColor(bgColor);
                g.fillRect(x + 1, y + 1, width - 2, height - 2);
                if (frameThinImage != null) {
                    Painter.drawRotatedImage(g, frameThinImage, 0, x, y, 0);
                    Painter.drawRotatedImage(g, frameThinImage, 2, x, y + height - 3, 0);
                    Painter.drawRotatedImage(g, frameThinImage, 1, x + width - 3, y, 0);
                    Painter.drawRotatedImage(g, frameThinImage, 3, x + width - 3, y + height - 3, 0);
                }
                g.setColor(0x93763E);
                g.drawLine(x + 3, y, x + width - 4, y);
                g.drawLine(x + 3, y + height - 1, x + width - 4, y + height - 1);
                g.drawLine(x, y + 3, x, y + height - 4);
                g.drawLine(x + width - 1, y + 3, x + width - 1, y + height - 4);
                break;
        }
    }

    /**
     * Arrows beside the name appear only for direction 0 and a party of more than one; the name is
     * row partyIds[index] of a strip with 13-pixel rows, so id 2 starts at y 26.
     */
    private void paintPortrait(Graphics g, int index, int x, int y, int direction) {
        if (direction == 0 && BattleData.partyIds.length > 1) {
            Painter.drawClippedImage(g, arrowImage, 0, 0, 16, 16, 0, x - 1 + ((GameCanvas.frameCounter >> 2) % 2 << 1), y);
            Painter.drawClippedImage(g, arrowImage, 0, 0, 16, 16, 1, x + 66 - ((GameCanvas.frameCounter >> 2) % 2 << 1), y);
        }
        Painter.drawClippedImage(g, nameImage, 0, 13 * BattleData.partyIds[index], 28, 13, 0, x + 26, y + 2);
    }

    /**
     * Opens a shop of the given type on the buy tab with the list at the top and tab focus.
     */
    public final void setCharType(int index) {
        shopType = (byte) index;
        charIndex = 0;
        itemIndex = 0;
        cursorRow = 0;
        buyState = 0;
    }

    public final void setShopIndex(int index) {
        shopIndex = (byte) index;
    }

    /**
     * Returns one column of upgradeCostTable: 0 gives 17, 18, 19, 20, 24 and 1 gives 1000 to 5000.
     */
    private static short[] buildUpgradeTable(int index) {
        short[] row = new short[upgradeCostTable.length];
        for (int i = 0; i < upgradeCostTable.length; i++) {
            row[i] = upgradeCostTable[i][index];
        }
        return row;
    }

    /**
     * Fills slotIds and priceList for the tab in charIndex. Buying uses the shop's fixed lists
     * priced by itemData column 6 or equipData column 10, or both upgradeCostTable columns for
     * skills; selling lists what the party holds with counts, priced by itemData column 7 or
     * equipData column 11. The skill shop has no sell tab.
     */
    public final void loadShopItems() {
        visibleRows = 4;
        short[] priceColumn;

        int j;
        switch (charIndex) {
            case 0:
                switch (shopType) {
                    case 1:
                        slotIds = GameData.shopItemLists[shopIndex];
                        // slotIds refers to GameData's own array here rather than a copy.
                        priceList = new short[slotIds.length];
                        for (int i = 0; i < priceList.length; i++) {
                            priceList[i] = GameData.itemData[slotIds[i]][6];
                        }
                        break;

                    case 2:
                        slotIds = GameData.shopEquipLists[shopIndex];
                        priceList = new short[slotIds.length];
                        for (int i = 0; i < priceList.length; i++) {
                            priceList[i] = GameData.equipData[slotIds[i]][10];
                        }
                        break;

                    case 3:
                        cursorIndex = 0;
                        scrollTop = 0;
                        priceColumn = buildUpgradeTable(0);
                        slotIds = new byte[priceColumn.length];
                        for (j = 0; j < slotIds.length; j++) {
                            slotIds[j] = (byte) priceColumn[j];
                        }
                        priceList = buildUpgradeTable(1);
                        break;
                }
                break;

            case 1:
                switch (shopType) {
                    case 1:
                        BattleData.getInstance();
                        slotIds = BattleData.getConsumableIds();
                        BattleData.getInstance();
                        slotCounts = BattleData.getConsumableCounts();
                        priceList = new short[slotIds.length];
                        for (j = 0; j < priceList.length; j++) {
                            priceList[j] = GameData.itemData[slotIds[j]][7];
                        }
                        break;

                    case 2:
                        BattleData.getInstance();
                        slotIds = BattleData.getEquipmentIds();
                        BattleData.getInstance();
                        slotCounts = BattleData.getEquipmentCounts();
                        priceList = new short[slotIds.length];
                        for (j = 0; j < priceList.length; j++) {
                            priceList[j] = GameData.equipData[slotIds[j]][11];
                        }
                        break;
                }
                break;
        }

        selectedId = slotIds[0];
        if (shopType == 2) {
            applyCharacterStats();
        }
        listLength = (byte) slotIds.length;
    }

    /**
     * Shop loop, run per frame; each call handles one step of buyState.
     */
    public final void updateShop() {
        switch (buyState) {
            case 0:
                if (shopType != 3) {
                    // Tab focus: keys 2 and 1 toggle buy and sell and reload from the top, 148
                    // moves focus into the list, 768 leaves the shop; the skill shop has no tabs
                    // and goes straight to the list.
                    if (GameCanvas.consumeKey(2)) {
                        charIndex = --charIndex < 0 ? 1 : charIndex;
                        itemIndex = 0;
                        cursorRow = 0;
                        cursorIndex = 0;
                        scrollTop = 0;
                        loadShopItems();
                    } else if (GameCanvas.consumeKey(1)) {
                        charIndex = ++charIndex > 1 ? 0 : charIndex;
                        itemIndex = 0;
                        cursorRow = 0;
                        cursorIndex = 0;
                        scrollTop = 0;
                        loadShopItems();
                    } else if (GameCanvas.consumeKey(148)) {
                        buyState = 1;
                    } else if (GameCanvas.consumeKey(768)) {
                        GameScene.getInstance().setState(1);
                    }
                } else {
                    buyState = 1;
                }
                break;

            case 1:
                if (shopType != 3) {
                    if (GameCanvas.consumeKey(2)) {
                        charIndex = --charIndex < 0 ? 1 : charIndex;
                        itemIndex = 0;
                        cursorRow = 0;
                        cursorIndex = 0;
                        scrollTop = 0;
                        loadShopItems();
                    } else if (GameCanvas.consumeKey(1)) {
                        charIndex = ++charIndex > 1 ? 0 : charIndex;
                        itemIndex = 0;
                        cursorRow = 0;
                        cursorIndex = 0;
                        scrollTop = 0;
                        loadShopItems();
                    } else if (GameCanvas.consumeKey(8)) {
                        // Moving above the first entry hands focus back to the tabs.
                        if (--itemIndex < 0) {
                            buyState = 0;
                            itemIndex = 0;
                        }
                        selectedId = slotIds[itemIndex];
                        if (shopType == 2) {
                            applyCharacterStats();
                        }
                        cursorRow = --cursorRow < 0 ? 0 : cursorRow;
                        moveCursorUp();
                    } else if (GameCanvas.consumeKey(4)) {
                        itemIndex = ++itemIndex > (byte) (slotIds.length - 1) ? (byte) (slotIds.length - 1) : itemIndex;
                        selectedId = slotIds[itemIndex];
                        if (shopType == 2) {
                            applyCharacterStats();
                        }
                        if (visibleRows > 0) {
                            cursorRow = ++cursorRow > (short) (visibleRows - 1) ? (short) (visibleRows - 1) : cursorRow;
                            moveCursorDown();
                        }
                    } else if (GameCanvas.consumeKey(148)) {
                        // Key 148 opens the quantity box at 1; selling needs a non-empty entry.
                        switch (charIndex) {
                            case 0:
                                optionIndex = 1;
                                buyState = 2;
                                break;
                            case 1:
                                if (slotCounts[itemIndex] != 0) {
                                    optionIndex = 1;
                                    buyState = 2;
                                }
                                break;
                        }
                    } else if (GameCanvas.consumeKey(768)) {
                        itemIndex = 0;
                        cursorRow = 0;
                        cursorIndex = 0;
                        scrollTop = 0;
                        buyState = 0;
                    }
                } else if (GameCanvas.consumeKey(8)) {
                    if (--itemIndex < 0) {
                        itemIndex = 0;
                    }
                    selectedId = slotIds[itemIndex];
                    cursorRow = --cursorRow < 0 ? 0 : cursorRow;
                    moveCursorUp();
                } else if (GameCanvas.consumeKey(4)) {
                    itemIndex = ++itemIndex > (byte) (slotIds.length - 1) ? (byte) (slotIds.length - 1) : itemIndex;
                    selectedId = slotIds[itemIndex];
                    if (shopType == 2) {
                        applyCharacterStats();
                    }
                    if (visibleRows > 0) {
                        cursorRow = ++cursorRow > (short) (visibleRows - 1) ? (short) (visibleRows - 1) : cursorRow;
                        moveCursorDown();
                    }
                } else if (GameCanvas.consumeKey(144)) {
                    // The skill shop opens its member choice only for entries that have a price.
                    if (priceList[itemIndex] != 0) {
                        optionIndex = 1;
                        buyState = 2;
                    }
                } else if (GameCanvas.consumeKey(768)) {
                    itemIndex = 0;
                    cursorRow = 0;
                    cursorIndex = 0;
                    scrollTop = 0;
                    GameScene.getInstance().setState(1);
                }
                break;

            case 2:
                if (shopType < 3) {
                    if (GameCanvas.consumeKey(2)) {
                        // Quantity never drops below 1; buying has no upper limit, while selling
                        // stops at the held count.
                        optionIndex = --optionIndex < 1 ? 1 : optionIndex;
                    } else if (GameCanvas.consumeKey(1)) {
                        switch (charIndex) {
                            case 0:
                                optionIndex = (short) (optionIndex + 1);
                                break;
                            case 1:
                                optionIndex = ++optionIndex > slotCounts[itemIndex] ? slotCounts[itemIndex] : optionIndex;
                                break;
                        }
                    }
                } else if (GameCanvas.consumeKey(8)) {
                    targetCharIndex = --targetCharIndex < 0 ? (byte) (BattleData.partyIds.length - 1) : targetCharIndex;
                } else if (GameCanvas.consumeKey(4)) {
                    targetCharIndex = ++targetCharIndex > BattleData.partyIds.length - 1 ? 0 : targetCharIndex;
                }

                // Confirm is tested apart from the adjust keys, so an adjustment and a confirm can
                // both act in one frame.
                if (GameCanvas.consumeKey(144)) {
                    switch (charIndex) {
                        case 0:
                            // The total is price times quantity, so 150 × 3 needs 450 gold;
                            // selling has no gold check.
                            if (BattleData.gold >= priceList[itemIndex] * optionIndex) {
                                switch (shopType) {
                                    case 1:
                                        BattleData.getInstance().addConsumable(slotIds[itemIndex], optionIndex);
                                        actionResult = 1;
                                        BattleData.gold -= priceList[itemIndex] * optionIndex;
                                        break;
                                    case 2:
                                        BattleData.getInstance().addItem(slotIds[itemIndex], optionIndex);
                                        actionResult = 1;
                                        BattleData.gold -= priceList[itemIndex] * optionIndex;
                                        break;
                                    case 3:
                                        ScriptRunner.getInstance();
                                        // A skill the member already has gives actionResult 5 and
                                        // costs nothing.
                                        if (!ScriptRunner.hasValue(BattleData.partyIds[targetCharIndex], slotIds[itemIndex])) {
                                            ScriptRunner.getInstance().setFlag(BattleData.partyIds[targetCharIndex], slotIds[itemIndex]);
                                            actionResult = 1;
                                            BattleData.gold -= priceList[itemIndex] * optionIndex;
                                        } else {
                                            actionResult = 5;
                                        }
                                        break;
                                }
                            } else {
                                actionResult = 2;
                            }
                            break;
                        case 1:
                            switch (shopType) {
                                case 1:
                                    // Items whose itemData column 5 is -1 cannot be sold
                                    // (actionResult 4); only a sale with actionResult 3 pays out.
                                    short sellFlag = GameData.itemData[slotIds[itemIndex]][5];
                                    if (sellFlag != -1) {
                                        BattleData.getInstance().removeConsumable(slotIds[itemIndex], optionIndex);
                                        actionResult = 3;
                                    } else {
                                        actionResult = 4;
                                    }
                                    break;
                                case 2:
                                    BattleData.getInstance().removeItem(slotIds[itemIndex], optionIndex);
                                    actionResult = 3;
                                    break;
                            }
                            if (actionResult == 3) {
                                BattleData.gold += priceList[itemIndex] * optionIndex;
                            }
                            break;
                    }
                    optionIndex = 0;
                    buyState = 3;
                } else if (GameCanvas.consumeKey(768)) {
                    optionIndex = 0;
                    buyState = 1;
                }
                break;

            // Result pause: after 25 frames the list reloads with the window kept and focus
            // returns to it; a gold shortage then opens the purchase flow with option 1.
            case 3:
                frameTimer++;
                if (frameTimer > 25) {
                    frameTimer = 0;
                    byte savedScrollTop = scrollTop;
                    byte savedCursor = cursorIndex;
                    loadShopItems();
                    scrollTop = savedScrollTop;
                    cursorIndex = savedCursor;
                    selectedId = slotIds[cursorIndex];
                    if (shopType == 2) {
                        applyCharacterStats();
                    }
                    GameScene.getInstance().popupVisible = false;
                    buyState = 1;
                    if (actionResult == 2) {
                        PurchaseState.getInstance().setSelectedOption(1);
                        PurchaseState.getInstance().start(PurchaseState.getInstance().initialOne, 2);
                        GameScene.getInstance().setState(7);
                    }
                }
                break;
        }
    }

    /**
     * Paints the shop for buyState: the list, then either the quantity and total box or the member
     * choice, or the result message over the list.
     */
    public final void subSwitch(Graphics g) {
        switch (buyState) {
            case 0:
            case 1:
                paintShopList(g);
                break;
            case 2:
                paintShopList(g);
                if (shopType < 3) {
                    drawFilledBox(g, 0x563E34, 0xC9D77F, 60, 140, 120, 50);
                    Painter.drawClippedImage(g, arrowImage, 0, 0, 16, 16, 0, 62 + ((GameCanvas.frameCounter >> 2) % 2 << 1), 157);
                    Painter.drawClippedImage(g, arrowImage, 0, 0, 16, 16, 1, 164 - ((GameCanvas.frameCounter >> 2) % 2 << 1), 157);

                    for (int i = 0; i < 2; i++) {
                        paintIconRow(g, 0x231526, 5, i + 2, 85, 148 + i * 20);
                    }

                    Painter.drawText(g, String.valueOf(optionIndex), 120, 145, 0, 0x231526);
                    Painter.drawText(g, String.valueOf(priceList[itemIndex] * optionIndex), 120, 166, 0, 0x231526);
                } else {
                    paintFrame(g, 0, 0x897C47, 70, 125, 100, 75);
                    paintListRows(g, 0x6A5D3D, 0xD7BF7F, 3, targetCharIndex, 72, 128, 70, 20);

                    for (byte i = 0; i < BattleData.partyIds.length; i++) {
                        int textColor;
                        if (i == targetCharIndex) {
                            textColor = 0xF9FDB1;
                        } else {
                            textColor = 0x564531;
                        }
                        paintIconRow(g, textColor, 1, BattleData.partyIds[i], 95, 136 + i * 21);
                    }

                    if (BattleData.partyIds.length > 1) {
                        Painter.drawClippedImage(g, arrowImage, 32, 0, 16, 16, 0, 150, 135 + ((GameCanvas.frameCounter >> 2) % 2 << 1));
                        Painter.drawClippedImage(g, arrowImage, 32, 0, 16, 16, 2, 150, 180 - ((GameCanvas.frameCounter >> 2) % 2 << 1));
                    }
                }
                break;
            case 3:
                paintShopList(g);
                paintShopList(g);
                String message = null;
                switch (actionResult) {
                    case 1:
                        message = "购买成功";
                        break;
                    case 2:
                        message = "金钱不够";
                        break;
                    case 3:
                        message = "成功卖出";
                        break;
                    case 4:
                        message = "剧情道具不可卖";
                        break;
                    case 5:
                        message = "已买过该技能";
                        break;
                }
                MessageDialog.getInstance().show(-7, message.toCharArray());
                break;
        }
    }

    /**
     * Shop list: tab buttons (or one label for skills), gold, rows 27 pixels apart, the scroll bar
     * and a detail box. Buy rows are empty when the price is 0, sell rows when the count is 0.
     * Skill details show single or all targets from skillData column 4, the damage percent from
     * column 12 and the cost from column 8.
     */
    private void paintShopList(Graphics g) {
        paintBanner(g, 0);
        paintGold(g);
        if (shopType != 3) {
            for (int i = 0; i < 2; i++) {
                Painter.drawRotatedImage(g, buttonImages[1], 0, 70 + i * 65, 60, 0);
                Painter.drawClippedImage(g, buttonImages[2], 0, (i + 6) * 11, 24, 11, 0, 77 + i * 65, 62);
                if (i == charIndex) {
                    Painter.drawRotatedImage(g, buttonImages[0], 0, 70 + charIndex * 65, 58, 0);
                    Painter.drawClippedImage(g, buttonImages[2], 0, (charIndex + 2) * 11, 24, 11, 0, 77 + i * 65, 61);
                }
            }
        } else {
            Painter.drawRotatedImage(g, buttonImages[0], 0, 100, 60, 0);
            Painter.drawClippedImage(g, buttonImages[2], 0, 22, 24, 11, 0, 107, 62);
        }

        int borderColor;
        int textColor;
        if (buyState < 1) {
            borderColor = 0x6A5D3D;
            textColor = 0x6A5D3D;
        } else {
            borderColor = 0xD7BF7F;
            textColor = 0x6A5D3D;
        }

        paintFrame(g, 3, 0x897C47, 40, 80, 156, 115);
        paintListRows(g, borderColor, textColor, 4, cursorRow, 43, 82, 144, 25);

        for (int i = scrollTop; i < scrollTop + visibleRows && i <= listLength - 1; i++) {
            int textColorSelected;
            if (buyState > 0) {
                if (itemIndex == i) {
                    textColorSelected = 0x554633;
                } else {
                    textColorSelected = 0xF8FEB4;
                }
            } else {
                textColorSelected = 0xF8FEB4;
            }
            byte itemId = slotIds[i];
            String itemName = null;
            switch (charIndex) {
                case 0:
                    if (priceList[i] != 0) {
                        switch (shopType) {
                            case 1:
                                itemName = GameData.itemNames[itemId];
                                break;
                            case 2:
                                itemName = GameData.equipNames[itemId];
                                break;
                            case 3:
                                itemName = GameData.skillNames[itemId];
                                break;
                        }
                        Painter.drawText(g, itemName, 90, 110 + (i - scrollTop) * 27, Graphics.BOTTOM | Graphics.HCENTER, textColorSelected);
                        Painter.drawText(g, String.valueOf(priceList[i]), 150, 112 + (i - scrollTop) * 27, Graphics.BOTTOM | Graphics.HCENTER, textColorSelected);
                    } else {
                        Painter.drawText(g, "空", 116, 110 + (i - scrollTop) * 27, Graphics.BOTTOM | Graphics.HCENTER, textColorSelected);
                    }
                    break;
                case 1:
                    if (slotCounts[i] != 0) {
                        switch (shopType) {
                            case 1:
                                itemName = GameData.itemNames[itemId];
                                break;
                            case 2:
                                itemName = GameData.equipNames[itemId];
                                break;
                        }
                        Painter.drawText(g, new StringBuffer().append(itemName).append("X").append(String.valueOf(slotCounts[i])).toString(), 90, 110 + (i - scrollTop) * 27, Graphics.BOTTOM | Graphics.HCENTER, textColorSelected);
                        Painter.drawText(g, String.valueOf(priceList[i]), 162, 112 + (i - scrollTop) * 27, Graphics.BOTTOM | Graphics.HCENTER, textColorSelected);
                    } else {
                        Painter.drawText(g, "空", 116, 110 + (i - scrollTop) * 27, Graphics.BOTTOM | Graphics.HCENTER, textColorSelected);
                    }
                    break;
            }
        }

        if (listLength > 4) {
            MenuScreen.drawScrollbar(g, 202, 92, 90, listLength, itemIndex, 0);
        } else {
            MenuScreen.drawScrollbar(g, 202, 92, 90, 4, cursorRow, 0);
        }

        paintFrame(g, 1, 0x554629, 32, 198, 172, 55);
        switch (charIndex) {
            case 0:
                switch (shopType) {
                    case 1:
                        drawWrappedText(g, 0xDDDAD3, GameData.itemDescriptions[selectedId], 40, 200, 150, 0);
                        break;
                    case 2:
                        paintStats(g, 120, 220);
                        break;
                    case 3:
                        if (priceList[itemIndex] != 0) {
                            short effectType = GameData.skillData[selectedId][4];
                            short energyCost = GameData.skillData[selectedId][8];
                            String typeText;
                            String partOfMessage;
                            if (effectType == 0) {
                                typeText = "单体";
                            } else {
                                typeText = "全体";
                            }
                            partOfMessage = "伤害";
                            short damagePercent = GameData.skillData[selectedId][12];
                            String effectString = new StringBuffer().append(typeText).append(damagePercent).append("%").append(partOfMessage).toString();
                            String costText = new StringBuffer().append("消耗内力").append(energyCost).toString();
                            g.setColor(0xDEDBD4);
                            g.drawString(effectString, 120, 225, Graphics.BOTTOM | Graphics.HCENTER);
                            g.drawString(costText, 120, 225 + GameFonts.fontHeight, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        break;
                }
                break;
            case 1:
                switch (shopType) {
                    case 1:
                        if (slotCounts[itemIndex] != 0) {
                            drawWrappedText(g, 0xDDDAD3, GameData.itemDescriptions[selectedId], 42, 200, 150, 0);
                        }
                        break;
                    case 2:
                        if (slotCounts[itemIndex] != 0) {
                            paintStats(g, 120, 220);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Draws the large panel, then title images at the bottom corners: index 0 both lower images, 1
     * only the right one, and any other index image 2 at the left with image 1 at the right.
     */
    public final void paintBanner(Graphics g, int index) {
        paintFrame(g, 0, 0x8C7C48, 25, 50, 190, 220);
        if (index == 0) {
            for (int i = 0; i < 2; i++) {
                Painter.drawRotatedImage(g, titleImages[i], 0, 30 + i * 152, 254, 0);
            }
        } else if (index == 1) {
            Painter.drawRotatedImage(g, titleImages[1], 0, 182, 254, 0);
        } else {
            Painter.drawRotatedImage(g, titleImages[2], 0, 30, 254, 0);
            Painter.drawRotatedImage(g, titleImages[1], 0, 182, 254, 0);
        }
    }

    /**
     * Skill list for the member at charSlot: rows 30 pixels apart with name, level and a progress
     * bar. The bar is counters column 1 over computeCachedValue scaled to 120 pixels, or full once
     * the level reaches BattleData.levelThreshold; 30 of 90 gives 40 pixels.
     */
    public final void paintSkillList(Graphics g, int charSlot, int count, int bannerType) {
        switch (bannerType) {
            case 0:
                paintBanner(g, 2);
                break;
            case 1:
                paintBanner(g, 0);
                break;
        }
        paintFrame(g, 2, 0xC9D77F, 93, 55, 55, 20);
        paintPortrait(g, charSlot, 80, 57, bannerType);
        paintFrame(g, 3, 0x897C47, 50, 80, 140, 96);
        paintListRows(g, 0xD7BF7F, 0x6A5D3D, 3, cursorRow, 52, 82, 130, 28);
        byte charId = BattleData.partyIds[charSlot];
        for (int i = scrollTop; i < scrollTop + visibleRows && i <= listLength - 1; i++) {
            byte skill = slotIds[i];
            int textColor;
            if (cursorRow <= itemIndex) {
                if (i == itemIndex) {
                    textColor = 0x574634;
                } else {
                    textColor = 0xF8FEB4;
                }
            } else {
                textColor = 0xF8FEB4;
            }
            int libIndex = BattleData.indexOf(charId, skill);
            short level = BattleData.counters[charId][0][libIndex];
            short progress;
            short progressMax;
            if (level < BattleData.levelThreshold) {
                progress = BattleData.counters[charId][1][libIndex];
                progressMax = BattleData.computeCachedValue(charId, skill);
            } else {
                progress = 120;
                progressMax = 120;
            }
            Painter.drawText(g, GameData.skillNames[skill], 100, 110 + (i - scrollTop) * 30, Graphics.BOTTOM | Graphics.HCENTER, textColor);
            g.drawString(new StringBuffer().append("Lv").append(String.valueOf(level)).toString(), 158,
                    110 + (i - scrollTop) * 28, Graphics.BOTTOM | Graphics.HCENTER);
            paintBar(g, 60, 110 + (i - scrollTop) * 30, 0, progress * 120 / progressMax, 120, 1);
        }
        paintFrame(g, 1, 0x554629, 38, 180, 164, 68);
        // The scroll bar shows itemIndex over listLength beyond 3 skills, else cursorRow over 3.
        if (listLength > 3) {
            MenuScreen.drawScrollbar(g, 200, 94, 70, listLength, itemIndex, 0);
        } else {
            MenuScreen.drawScrollbar(g, 200, 94, 70, 3, cursorRow, 0);
        }
        // Details read BattleData.currentStats: column 3 picks single or all targets, 6 is the
        // cost and 7 the damage percent.
        if (cursorRow <= itemIndex) {
            short targetType = BattleData.currentStats[3];
            short energyCost = BattleData.currentStats[6];
            String typeText;
            if (targetType == 0) {
                typeText = "单体";
            } else {
                typeText = "全体";
            }
            String partOfMessage = "伤害";
            short damagePercent = BattleData.currentStats[7];
            String effectString = new StringBuffer().append(typeText).append(damagePercent).append("%").append(partOfMessage).toString();
            String costText = new StringBuffer().append("消耗内力").append(energyCost).toString();
            int libIndex = BattleData.indexOf(charId, selectedId);
            short level = BattleData.counters[charId][0][libIndex];
            String maxText;
            if (level >= BattleData.levelThreshold) {
                maxText = "已达到满级";
            } else {
                maxText = " ";
            }
            g.setColor(0xDEDBD4);
            g.drawString(effectString, 120, 202, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString(costText, 120, 202 + GameFonts.fontHeight, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString(maxText, 120, 202 + 2 * GameFonts.fontHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (listLength < 3) {
            // Placeholder rows run from row 2 down to listLength, so one skill gives placeholders
            // on rows 2 and 1.
            for (int row = 2; row >= listLength; row--) {
                int textColor;
                if (row == cursorRow) {
                    textColor = 0x564533;
                } else {
                    textColor = 0xF7FFB4;
                }
                Painter.drawText(g, "[未知]", 120, 110 + row * 30, Graphics.BOTTOM | Graphics.HCENTER, textColor);
            }
        }
    }

    /**
     * Wraps with a fixed cell width, the width of one wide character in the small system font, and
     * breaks after the character that pushes the column past maxWidth, so a line can run one cell
     * past it. Example: cell 12 and maxWidth 138 give 12 characters per line, since 12 × 12 = 144
     * > 138. Lines are font height + 2 apart.
     */
    public static void drawWrappedText(Graphics g, int color, String text, int x, int y, int maxWidth, int unused) {
        g.setColor(color);
        char[] chars = text.toCharArray();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int charWidth = font.stringWidth("哦");
        int column = 0;
        int lineOffset = 0;
        for (int i = 0; i < chars.length; i++) {
            g.drawChar(chars[i], x + column * charWidth, y + lineOffset, 0);
            column++;
            if (column * charWidth > maxWidth) {
                column = 0;
                lineOffset += font.getHeight() + 2;
            }
        }
    }

    /**
     * Style 0 draws the empty 51-pixel bar from row 15 of bookImage, then the first width pixels
     * of row barIndex × 5 over it; style 1 draws a green bar of the given width with a dark
     * outline sized to maxWidth.
     */
    public final void paintBar(Graphics g, int x, int y, int barIndex, int width, int maxWidth, int style) {
        switch (style) {
            case 0:
                Painter.drawClippedImage(g, bookImage, 0, 15, 51, 5, 0, x, y);
                Painter.drawClippedImage(g, bookImage, 0, barIndex * 5, width, 5, 0, x, y);
                break;
            case 1:
                g.setColor(0x02E800);
                g.fillRect(x + 1, y, width, 2);
                g.fillRect(x, y, width, 2);
                g.setColor(0x371B31);
                g.drawLine(x + 1, y - 1, x + maxWidth, y - 1);
                g.drawLine(x + 1, y + 2, x + maxWidth, y + 2);
                g.drawLine(x, y, x, y + 1);
                g.drawLine(x + maxWidth + 1, y, x + maxWidth + 1, y + 1);
                break;
        }
    }

    // Each pixel becomes gray using its brightest channel
    public static Image toGrayscale(Image image) {
        // Alpha is forced to 255, so transparent pixels come out opaque. Example: red 200, green
        // 50, blue 120 gives gray 200. Any Error or Exception, such as running out of memory for
        // the pixel array, returns the original image.
        int width = image.getWidth();
        int height = image.getHeight();
        try {
            int[] rgbData = new int[width * height];
            image.getRGB(rgbData, 0, width, 0, 0, width, height);

            int length = rgbData.length;
            for (int i = 0; i < length; i++) {
                int rgb = rgbData[i];
                int r = rgb >> 16 & 255;
                int g = rgb >> 8 & 255;
                int b = rgb & 255;
                int max = r > g ? r : g;
                if (max <= b) {
                    max = b;
                }
                rgbData[i] = (255 << 24) + (max << 16) + (max << 8) + max;
            }
            return Image.createRGBImage(rgbData, width, height, true);
        } catch (Error err) {
            err.printStackTrace();
            return image;
        } catch (Exception ex) {
            ex.printStackTrace();
            return image;
        }
    }
}
