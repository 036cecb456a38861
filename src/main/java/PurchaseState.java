import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's own screen for paid services, run by GameScene state 7. An offer index names one
 * service: 0 full game, 1 gold, 3 to 5 experience x2 to x4, 6 flight, 8 revive after a defeat.
 * The payment itself is asked of BillingService. mode 0 is the list of offers, 1 an offer chosen
 * from the list, 2 an offer opened directly by its caller, 3 the answer shown before leaving.
 */
public final class PurchaseState {
    private static PurchaseState instance;
    /** Addresses opened by title entries 2 and 8, from the application properties. */
    public static String serviceNumber;
    public static String serviceCode;
    /** One entry per offer index, negative = bought. Kept in the record store "xiaoyao_vas". */
    public static byte[] purchaseCounts;
    /** The offers of the map menu, built by chooseCommand. */
    public static byte[] commandSequence;
    /** Frame counter and scroll position of the offer text, stepped by Painter.drawWrappedText. */
    public static int scrollLimit;
    public static short scrollOffset;
    public byte[] initialZero = {0};
    public byte[] initialOne = {1};
    public byte[] initialEight = {8};
    private static String[] offerNames = {"正版激活", "购买金钱", "", "双倍经验", "三倍经验", "四倍经验", "开通飞行", "", "原地复活"};
    private static String[] offerTexts = {"激活完整版游戏,继续后面的剧情。", "获得5000金钱。", "", "战斗获得的经验变为两倍。",
            "战斗获得的经验变为三倍,需先开通双倍经验。", "战斗获得的经验变为四倍,需先开通三倍经验。", "开通后在地图上按9键飞行。", "",
            "全体队员复活,继续战斗。"};
    private byte[] offers;
    private int mode;
    private int cursor;
    /** Who ran short of money before a gold offer: 1 shop, 2 battle shop, 3 instant kill, 4 skill upgrade. */
    private int selectedOption;
    private int timer;
    private boolean paid;
    private char[] text;

    private PurchaseState() {
    }

    public static PurchaseState getInstance() {
        if (instance == null) {
            instance = new PurchaseState();
        }
        return instance;
    }

    /**
     * True once loadConfig has run in this VM, that is when the game is started a second time
     * without a fresh VM.
     */
    public static boolean isAppDataInitialized() {
        return purchaseCounts != null;
    }

    /**
     * Reads the MIDlet's application properties: Service-Number, Service-Code, Title-Entries (one
     * digit per title entry, the option code) and Music-On; then the bought offers.
     */
    public static void loadConfig() {
        serviceNumber = Midlet.instance.getAppProperty("Service-Number");
        serviceCode = Midlet.instance.getAppProperty("Service-Code");
        String entries = Midlet.instance.getAppProperty("Title-Entries");
        MenuScreen.getInstance().optionCodes = new byte[entries.length()];
        for (int i = 0; i < entries.length(); i++) {
            MenuScreen.getInstance().optionCodes[i] = (byte) (entries.charAt(i) - '0');
        }
        SplashScreen.musicOn = "true".equals(Midlet.instance.getAppProperty("Music-On"));
        purchaseCounts = new byte[9];
        try {
            RecordStore store = RecordStore.openRecordStore("xiaoyao_vas", false);
            purchaseCounts = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
            // No record yet: nothing bought.
        }
    }

    private static void saveCounts() {
        try {
            GameData.writeRecord("xiaoyao_vas", purchaseCounts);
        } catch (Exception e) {
        }
    }

    /**
     * The map menu: the full game and flight until bought, gold, and the next experience step
     * (x3 counts only after x2, x4 only after x3).
     */
    public void chooseCommand() {
        byte[] list = new byte[4];
        int n = 0;
        if (purchaseCounts[0] >= 0) {
            list[n++] = 0;
        }
        list[n++] = 1;
        for (byte i = 3; i <= 5; i++) {
            if (purchaseCounts[i] >= 0) {
                list[n++] = i;
                break;
            }
        }
        if (purchaseCounts[6] >= 0) {
            list[n++] = 6;
        }
        commandSequence = new byte[n];
        System.arraycopy(list, 0, commandSequence, 0, n);
    }

    public void setSelectedOption(int who) {
        selectedOption = who;
    }

    /**
     * newMode 0 opens the list of offers, 2 the page of offers[0]. The caller then sets GameScene
     * state 7.
     */
    public void start(byte[] newOffers, int newMode) {
        offers = newOffers;
        cursor = 0;
        paid = false;
        mode = newMode;
        if (mode == 2) {
            openPage();
        }
    }

    private void openPage() {
        text = offerTexts[offers[cursor]].toCharArray();
        scrollLimit = 0;
        scrollOffset = 0;
        Painter.state = 0;
        Painter.subState = 0;
        Painter.charSpacing = 0;
    }

    public void render(Graphics g) {
        GameMenuScreen.getInstance().paintFrame(g, 0, 0x8c7c48, 0, 0, 240, 320);
        if (mode == 0) {
            Painter.drawText(g, "付费服务", 120, 8, Graphics.TOP | Graphics.HCENTER, 16776960);
            for (int i = 0; i < offers.length; i++) {
                Painter.drawText(g, offerNames[offers[i]], 120, 40 + i * 2 * GameFonts.fontHeight, Graphics.TOP | Graphics.HCENTER, i == cursor ? 16776960 : 16777215);
            }
        } else {
            Painter.drawText(g, offerNames[offers[cursor]], 120, 8, Graphics.TOP | Graphics.HCENTER, 16776960);
            // The text scrolls inside the area between the title and the soft key labels.
            g.setClip(0, 35, 240, 285 - GameFonts.fontHeight);
            Painter.drawWrappedText(g, 10, 40 + scrollOffset, text, 0, 20, 220, 16777215, 20);
            g.setClip(0, 0, 240, 320);
        }
        Painter.drawYesNoButtons(g, 2, 2);
    }

    public void handleInput() {
        switch (mode) {
            case 0:
                if (GameCanvas.consumeKey(8)) {
                    cursor = cursor > 0 ? cursor - 1 : offers.length - 1;
                } else if (GameCanvas.consumeKey(4)) {
                    cursor = cursor < offers.length - 1 ? cursor + 1 : 0;
                } else if (GameCanvas.consumeKey(144)) {
                    mode = 1;
                    openPage();
                } else if (GameCanvas.consumeKey(768)) {
                    handBack();
                }
                break;
            case 1:
            case 2:
                // charSpacing 1 moves the text up one pixel a frame, 2 moves it back down.
                if (Painter.charSpacing == 1) {
                    scrollOffset--;
                } else if (Painter.charSpacing == 2) {
                    scrollOffset++;
                }
                if (GameCanvas.consumeKey(144)) {
                    paid = BillingService.pay(offers[cursor]);
                    if (paid) {
                        apply(offers[cursor]);
                    }
                    MessageDialog.getInstance().show(-7, (paid ? "购买成功!" : "未付费,购买失败!").toCharArray());
                    timer = 0;
                    mode = 3;
                } else if (GameCanvas.consumeKey(768)) {
                    if (mode == 1) {
                        mode = 0;
                    } else {
                        handBack();
                    }
                }
                break;
            case 3:
                // The answer shows for 25 frames.
                if (++timer > 25) {
                    GameScene.getInstance().popupVisible = false;
                    handBack();
                }
                break;
        }
    }

    private void apply(int offer) {
        switch (offer) {
            case 1:
                BattleData.addGold(5000);
                break;
            case 8:
                // As after a story battle's defeat: every member is back with full HP and MP.
                for (int i = 0; i < BattleData.partyIds.length; i++) {
                    BattleScreen.getInstance().slotFlags[BattleData.partyIds[i]][0] = 0;
                    BattleScreen.resetSlot(BattleData.partyIds[i]);
                }
                BattleScreen.getInstance().resultStep = 0;
                break;
            default:
                purchaseCounts[offer] = -1;
                saveCounts();
                break;
        }
    }

    /**
     * Returns to whoever opened the screen. Op 91 waits for the full game, and a defeat for the
     * revive: without them the game goes back to the title.
     */
    private void handBack() {
        if (offers == commandSequence) {
            GameScene.getInstance().setState(1);
            return;
        }
        switch (offers[0]) {
            case 0:
                if (purchaseCounts[0] < 0) {
                    ScriptRunner.getInstance().advance();
                } else {
                    toTitle();
                }
                return;
            case 8:
                if (paid) {
                    // The battle goes on from the hero cursor.
                    BattleScreen.getInstance().setPhase((byte) 1);
                    GameScene.getInstance().setState(3);
                } else {
                    BattleScreen.getInstance().reset();
                    toTitle();
                }
                return;
        }
        switch (selectedOption) {
            case 1:
                GameScene.getInstance().setState(5);
                break;
            case 2:
            case 3:
                GameScene.getInstance().setState(3);
                break;
            case 4:
                GameScene.getInstance().setState(2);
                break;
        }
    }

    private void toTitle() {
        Music.stop();
        GameScene.getInstance().setEffect((byte) 4);
        Music.select(0);
        GameCanvas.getInstance().setNextScene(MenuScreen.getInstance());
    }
}
