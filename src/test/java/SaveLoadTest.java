import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Save from the in-game menu, quit to the title and load: the game goes on where
 * it was saved. The record store is MicroEmulator's memory one (GameHarness: --rms memory), so the
 * save lives in this JVM only; a fresh start of the program is not covered.
 */
public class SaveLoadTest {
    /** LSK opens the in-game menu; right to its sixth entry (system) and fire. */
    private static void systemPage() throws Exception {
        GameHarness.press(GameHarness.LSK);
        for (int i = 0; i < 5; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    /** System page, entry 0 (save), fire on slot 1; fire again confirms the overwrite question. */
    private static void saveToSlot1(boolean overwrite) throws Exception {
        systemPage();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("the overwrite question", overwrite, (Short) GameHarness.field(GameMenuScreen.getInstance(), "optionIndex") == 1);
        if (overwrite) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue("slot 1 used", GameData.saveSlots[0][1] != 0);
        GameHarness.press(GameHarness.FIRE);
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.RSK);
        }
        assertEquals("back on the map", 1, PlayerSteps.state());
    }

    private static String progress() {
        Mover leader = BattleData.actors[BattleData.activeSlot];
        return "map " + GameData.getInstance().mapId + " at " + leader.x + "," + leader.y + " party "
                + Arrays.toString(BattleData.partyIds) + " gold " + BattleData.gold + " flags " + Arrays.toString(GameData.flags);
    }

    @Test
    public void loadGoesOnWhereSaved() throws Exception {
        PlayerSteps.newGame();
        saveToSlot1(false);
        GameHarness.hold(GameHarness.DOWN, 4);
        saveToSlot1(true);
        String saved = progress();
        // Then the game goes on: the road sign zone sets flag 3, and the gold offer is paid.
        GameHarness.hold(GameHarness.DOWN, 30);
        for (int i = 0; i < 20 && PlayerSteps.state() != 1; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.hold(GameHarness.RIGHT, 10); // out of the zone
        BillingService.paid = true;
        PlayerSteps.buy(1);
        BillingService.paid = false;
        assertTrue(GameData.flags[3] != 0 && !progress().equals(saved));

        // System page, entry 3 (quit): the question, fire quits to the title.
        systemPage();
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.until("the title", 50, () -> GameHarness.scene() == MenuScreen.getInstance());
        PlayerSteps.entry(1);
        // Slot 1's row shows the map name and level where an empty row has none (paintSaveSlots).
        int text = 0;
        for (int x = 45; x < 190; x++) {
            text += GameHarness.pixel(x, 100) != GameHarness.pixel(45, 100) ? 1 : 0;
        }
        assertTrue("slot 1's row", text > 0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.until("the map", 100, () -> GameHarness.scene() == GameScene.getInstance() && PlayerSteps.state() == 1);
        assertEquals(saved, progress());
    }
}
