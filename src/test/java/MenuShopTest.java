import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (LSK on the map) and the shop (script op 73) on one new game:
 * the menu's skill upgrade first meets too little gold, the Merchant's three shops (map 0, label 3)
 * then stock the party, and the menu's equipment, inventory, quest and system pages use what was
 * bought. Menu labels are blank glyphs: pages and rows are reached by the code's indices.
 * Ids from tools/mkdata.py: items Herb 0, Seed 3 (level), Token 5 (story); equipment Bow 1 (Shen
 * Yue's), Robe 3 (Lin Cong's armour, level 2); shop skill Thunder 17.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuShopTest {
    private static final int HERB = 0, SEED = 3, TOKEN = 5, BOW = 1, ROBE = 3, THUNDER = 17;
    private static final GameMenuScreen menu = GameMenuScreen.getInstance();

    private static int get(String field) {
        return ((Number) GameHarness.field(menu, field)).intValue();
    }

    private static void keys(int... keys) throws Exception {
        for (int key : keys) {
            GameHarness.press(key);
        }
    }

    /** LSK on the map (or the icon bar), right to icon n (0 status .. 5 system), fire. */
    private static void page(int n) throws Exception {
        if (PlayerSteps.state() == 1) {
            GameHarness.press(GameHarness.LSK);
        }
        for (int i = 0; get("menuIndex") != n; i++) {
            assertTrue("icon " + n, i < 6);
            GameHarness.press(GameHarness.RIGHT);
        }
        keys(GameHarness.FIRE);
        assertEquals("page " + n, n * 10 + 1, menu.subState * 10 + get("screenMode"));
    }

    /** Down the list to this id (in the bag and the shop's sell tab, a filled row). */
    private static void row(int id) throws Exception {
        boolean counted = PlayerSteps.state() == 2 || GameMenuScreen.charIndex == 1;
        for (int i = 0; GameMenuScreen.slotIds[GameMenuScreen.itemIndex] != id
                || counted && GameMenuScreen.slotCounts[GameMenuScreen.itemIndex] == 0; i++) {
            assertTrue("row of " + id, i < GameMenuScreen.slotIds.length);
            GameHarness.press(GameHarness.DOWN);
        }
    }

    /** Waits out a result popup (26 frames). */
    private static void popup() throws Exception {
        GameHarness.frames(30);
    }

    private static int count(short[][] list, int id) {
        for (short[] r : list) {
            if (r[0] == id && r[1] != 0) {
                return r[1];
            }
        }
        return 0;
    }

    /** Talks to the Merchant, fire through his line, and picks shop kind 0 items, 1 equipment, 2 skills. */
    private static void shop(int kind) throws Exception {
        SpriteActor merchant = PlayerSteps.sprite(8, 3);
        PlayerSteps.walkUntil(GameHarness.LEFT, () -> PlayerSteps.leader().enemy == merchant);
        for (int i = 0; i < 20 && !MessageDialog.active; i++) {
            keys(GameHarness.FIRE);
        }
        MessageDialog d = MessageDialog.getInstance();
        GameHarness.until("the choice", 200, () -> MessageDialog.active && (Integer) GameHarness.field(d, "charIndex") == ((char[]) GameHarness.field(d, "text")).length);
        for (int i = 0; i < kind; i++) {
            keys(GameHarness.UP);
        }
        keys(GameHarness.FIRE);
        GameHarness.until("the shop", 20, () -> PlayerSteps.state() == 5);
    }

    /** In the shop's list: to the id, fire, quantity up to n, fire; the result popup. */
    private static void deal(int id, int n) throws Exception {
        if (get("buyState") == 0) {
            keys(GameHarness.DOWN);
        }
        row(id);
        keys(GameHarness.FIRE);
        for (int i = 1; i < n; i++) {
            keys(GameHarness.RIGHT);
        }
        keys(GameHarness.FIRE);
        popup();
    }

    @Test
    public void a_menuStatusAndUpgradeWithoutGold() throws Exception {
        PlayerSteps.newGame();
        page(0);
        int portrait = GameHarness.pixel(150, 100);
        keys(GameHarness.RIGHT);
        assertEquals("next member's status", 1, GameMenuScreen.charIndex);
        assertNotEquals("next member's portrait", portrait, GameHarness.pixel(150, 100));
        keys(GameHarness.RSK);

        page(1);
        int gold = BattleData.gold;
        keys(GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE); // Slash, upgrade?, yes (2000 gold)
        assertEquals("too little gold", 2, menu.resultCode);
        GameHarness.until("the purchase screen", 40, () -> PlayerSteps.state() == 7);
        keys(GameHarness.RSK);
        assertEquals("back in the menu, on its icon bar", "2 0", PlayerSteps.state() + " " + get("screenMode"));
        assertEquals(gold, BattleData.gold);
        assertEquals("Slash still level 1", 1, BattleData.getCounter(0, 0, 0));
        keys(GameHarness.RSK);
    }

    @Test
    public void b_shopBuysSellsAndHandsBack() throws Exception {
        SpriteActor elder = PlayerSteps.sprite(8, 1);
        PlayerSteps.walkUntil(GameHarness.UP, () -> PlayerSteps.leader().enemy == elder);
        for (int i = 0; i < 200 && (i == 0 || PlayerSteps.state() != 1); i++) {
            keys(GameHarness.FIRE); // the quest, yes: the Token and 100 gold
        }
        assertEquals(1, count(BattleData.items, TOKEN));
        PlayerSteps.walkUntil(GameHarness.DOWN, () -> PlayerSteps.leader().y >= PlayerSteps.sprite(8, 3).y);

        shop(0);
        int gold = BattleData.gold, herbs = count(BattleData.items, HERB);
        deal(HERB, 2);
        assertEquals("2 Herbs bought", herbs + 2, count(BattleData.items, HERB));
        assertEquals(gold -= 2 * GameData.itemData[HERB][6], BattleData.gold);
        deal(SEED, 1);
        assertEquals(gold -= GameData.itemData[SEED][6], BattleData.gold);
        keys(GameHarness.RIGHT); // sell
        deal(HERB, 2);
        assertEquals(gold += 2 * GameData.itemData[HERB][7], BattleData.gold);
        assertEquals(herbs, count(BattleData.items, HERB));
        deal(TOKEN, 1);
        assertEquals("a story item can't be sold", "4 1 " + gold, get("actionResult") + " " + count(BattleData.items, TOKEN) + " " + BattleData.gold);
        keys(GameHarness.RSK, GameHarness.RSK);

        shop(1);
        assertTrue(GameData.equipData[BOW][10] > gold);
        deal(BOW, 1);
        assertEquals("too little gold", 7, PlayerSteps.state());
        BillingService.paid = true;
        keys(GameHarness.FIRE);
        BillingService.paid = false;
        GameHarness.until("back in the shop", 40, () -> PlayerSteps.state() == 5);
        assertEquals("5000 gold bought", gold += 5000, BattleData.gold);
        deal(BOW, 1);
        deal(ROBE, 2);
        assertEquals(gold -= GameData.equipData[BOW][10] + 2 * GameData.equipData[ROBE][10], BattleData.gold);
        keys(GameHarness.RIGHT); // sell
        deal(ROBE, 1);
        assertEquals(gold += GameData.equipData[ROBE][11], BattleData.gold);
        assertEquals("a Bow and a Robe", "1 1", count(BattleData.equipment, BOW) + " " + count(BattleData.equipment, ROBE));
        keys(GameHarness.RSK, GameHarness.RSK);

        shop(2);
        row(THUNDER);
        keys(GameHarness.FIRE, GameHarness.DOWN, GameHarness.FIRE); // for party slot 1, Shen Yue
        popup();
        assertEquals(gold -= 1000, BattleData.gold);
        keys(GameHarness.FIRE, GameHarness.FIRE);
        assertEquals("bought before: no charge", "5 " + gold, get("actionResult") + " " + BattleData.gold);
        popup();
        keys(GameHarness.RSK);
        assertEquals(1, PlayerSteps.state());
    }

    @Test
    public void c_menuSkillsAndEquipment() throws Exception {
        page(1);
        int gold = BattleData.gold;
        keys(GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE);
        popup();
        assertEquals("Slash level 2 for 2000", "2 " + (gold - 2000), BattleData.getCounter(0, 0, 0) + " " + BattleData.gold);
        keys(GameHarness.RIGHT);
        assertTrue("Shen Yue's bought skill", Arrays.toString(GameMenuScreen.slotIds).contains(", " + THUNDER));
        keys(GameHarness.RSK);

        // Lin Cong's armour slot (row 1), change, the only candidate: the Robe wants level 2.
        page(2);
        keys(GameHarness.DOWN, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE);
        assertEquals("level too low", 3, get("actionResult"));
        popup();
        keys(GameHarness.RSK, GameHarness.RSK, GameHarness.RSK);
        assertEquals("the icon bar", 0, get("screenMode"));
    }

    @Test
    public void d_menuInventory() throws Exception {
        page(3);
        keys(GameHarness.DOWN); // into the items
        row(SEED);
        keys(GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE); // use, on Lin Cong
        popup();
        assertEquals("the Seed used", "2 0", BattleData.levels[0] + " " + count(BattleData.items, SEED));
        row(HERB);
        int herbs = count(BattleData.items, HERB);
        keys(GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE);
        assertEquals("HP is full", 11, menu.resultCode);
        popup();
        keys(GameHarness.FIRE, GameHarness.DOWN, GameHarness.FIRE, GameHarness.RIGHT, GameHarness.FIRE); // discard 2
        popup();
        assertEquals("one Herb left", herbs - 2, count(BattleData.items, HERB));

        keys(GameHarness.RSK, GameHarness.RIGHT, GameHarness.DOWN); // the equipment tab
        row(BOW);
        keys(GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE); // to Lin Cong
        assertEquals("not his", 6, get("actionResult"));
        popup();
        keys(GameHarness.FIRE, GameHarness.DOWN, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE); // to Shen Yue
        popup();
        assertEquals("the Bow on Shen Yue", BOW, BattleData.skillTable[1][0][0]);
        assertEquals(0, count(BattleData.equipment, BOW));
        keys(GameHarness.RSK, GameHarness.RSK, GameHarness.RSK);

        // Lin Cong is level 2 now: the Robe goes on; removing the Sword puts it back in the bag.
        page(2);
        keys(GameHarness.DOWN, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE);
        popup();
        assertEquals("the Robe on", "1 " + ROBE + " 0", get("actionResult") + " " + BattleData.skillTable[0][1][0] + " " + count(BattleData.equipment, ROBE));
        keys(GameHarness.RSK, GameHarness.RSK, GameHarness.UP, GameHarness.FIRE, GameHarness.DOWN, GameHarness.FIRE);
        popup();
        assertEquals("the Sword off", "0 1", BattleData.skillTable[0][0][1] + " " + count(BattleData.equipment, 0));
        keys(GameHarness.RSK);

        // Six bag rows, the first two filled: up from the top wraps to the second, the window stays at the top.
        short[][] bag = BattleData.items;
        BattleData.items = new short[][] {{HERB, 1}, {SEED, 1}, {1, 0}, {2, 0}, {4, 0}, {TOKEN, 0}};
        page(3);
        keys(GameHarness.DOWN, GameHarness.UP);
        assertEquals("the Seed's row", SEED + " 0", GameMenuScreen.selectedId + " " + GameMenuScreen.scrollTop);
        BattleData.items = bag;
        keys(GameHarness.RSK, GameHarness.RSK);
    }

    @Test
    public void e_menuQuestAndSystem() throws Exception {
        page(4);
        int text = 0;
        for (int x = 50; x < 190; x++) {
            text += GameHarness.pixel(x, 120) != 0xc9d77f ? 1 : 0;
        }
        assertTrue("the quest's text", text > 0);
        keys(GameHarness.RSK);

        page(5);
        int volume = Music.volume;
        keys(GameHarness.DOWN, GameHarness.FIRE, GameHarness.RIGHT);
        assertEquals("louder", volume + 1, Music.volume);
        keys(GameHarness.LEFT, GameHarness.LEFT, GameHarness.RSK);
        assertEquals("softer", volume - 1, Music.volume);
        keys(GameHarness.DOWN, GameHarness.FIRE, GameHarness.DOWN);
        assertEquals("the help scrolls", 1, MenuScreen.getInstance().lineOffset);
        keys(GameHarness.RSK, GameHarness.RSK, GameHarness.RSK);
        assertEquals(1, PlayerSteps.state());
    }
}
