import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The activation gate (script op 91) stops the story while the billing stand-in
 * answers unpaid. The story of tools/mkdata.py: the Elder's quest (map 0), the Chief's story battle
 * (map 1), back to the Elder, whose thanks reach op 91; its offer is refused: back to the title.
 */
public class ActivationGateTest {
    private static Mover leader() {
        return BattleData.actors[BattleData.activeSlot];
    }

    /** Steps towards x, y (up or down first, across where that is blocked) while the party walks on this map. */
    private static void walkTo(int x, int y) throws Exception {
        int map = GameData.getInstance().mapId;
        for (int i = 0; i < 60 && PlayerSteps.state() == 1 && GameData.getInstance().mapId == map; i++) {
            int dx = x - leader().x, dy = y - leader().y, was = leader().y;
            if (Math.abs(dy) > 7) {
                GameHarness.hold(dy < 0 ? GameHarness.UP : GameHarness.DOWN, Math.min(8, Math.abs(dy) / 4));
            }
            if (Math.abs(dx) > 7 && (was == leader().y || Math.abs(dy) <= 7)) {
                GameHarness.hold(dx < 0 ? GameHarness.LEFT : GameHarness.RIGHT, Math.min(8, Math.abs(dx) / 4));
            }
        }
    }

    /** Walks onto the map's exit tiles (walk codes 9-17) and waits for the next map. */
    private static void leave() throws Exception {
        GameMap map = GameMap.getInstance();
        int cell = 0;
        while (map.codes[cell] < 9) {
            cell++;
        }
        int from = GameData.getInstance().mapId;
        walkTo(cell % map.columns * 16 + 8, cell / map.columns * 16 + 8);
        GameHarness.until("the next map", 200, () -> GameData.getInstance().mapId != from && PlayerSteps.state() == 1);
    }

    /** Goes up to the left of the talkable actor with this label, faces it and fires until its script ends. */
    private static void talkTo(int label) throws Exception {
        SpriteActor npc = null;
        for (SpriteActor s : GameData.getInstance().sprites) {
            npc = s.kind == 8 && s.auxByte == label ? s : npc;
        }
        walkTo(npc.x - 32, npc.y + 8);
        for (int i = 0; i < 20 && leader().enemy != npc; i++) {
            GameHarness.hold(GameHarness.RIGHT, 1);
        }
        for (int i = 0; i < 500 && (i == 0 || PlayerSteps.state() != 1 && PlayerSteps.state() != 7); i++) {
            GameHarness.press(GameHarness.FIRE);
        }
    }

    @Test
    public void unpaidActivationStopsTheStory() throws Exception {
        PlayerSteps.newGame();
        talkTo(1); // the Elder: the quest
        assertEquals(1, GameData.flags[2]);
        leave();
        talkTo(2); // the Chief: the story battle
        assertEquals("the Chief beaten", 1, GameData.flags[4]);
        leave();
        talkTo(1); // the Elder's thanks: op 91
        assertEquals("the activation offer", 7, PlayerSteps.state());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.until("the title", 50, () -> GameHarness.scene() == MenuScreen.getInstance());
        assertFalse("not activated", PurchaseState.purchaseCounts[0] < 0);
    }
}
