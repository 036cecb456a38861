import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules under the in-game menu's "use": what each item effect does to a member and
 * where it stops. Items are used as the menu does it: prepareEffect on the chosen party slot, and
 * applyEffect when the result code is under 10.
 */
public class ItemEffectsTest {
    private static final GameMenuScreen menu = GameMenuScreen.getInstance();

    /** Uses the first item with this effect on party slot; returns the result code. */
    private static int use(int effect, int slot) {
        GameMenuScreen.selectedId = 0;
        while (GameData.itemData[GameMenuScreen.selectedId][1] != effect) {
            GameMenuScreen.selectedId++;
        }
        GameMenuScreen.effectType = (byte) effect;
        menu.prepareEffect((byte) slot);
        if (menu.resultCode < 10) {
            menu.applyEffect((byte) slot);
        }
        return menu.resultCode;
    }

    private static String member(int a) {
        return "hp " + BattleData.maxHp[a] + "/" + BattleData.actorStats[a][4] + " mp " + BattleData.maxMp[a] + "/"
                + BattleData.actorStats[a][3] + " level " + BattleData.levels[a] + " gauge " + BattleData.hp[a];
    }

    @Test
    public void effectsAndTheirCaps() throws Exception {
        PlayerSteps.newGame();
        byte[] fallen = BattleScreen.getInstance().slotFlags[2];
        for (int a = 0; a < 3; a++) {
            BattleData.computeStats(a);
        }
        short hpCap = BattleData.actorStats[0][4], mpCap = BattleData.actorStats[0][3];
        assertEquals("full HP: nothing to restore", 11, use(1, 0));
        assertEquals("full MP", 12, use(2, 0));
        assertEquals("the party is full", 13, use(3, 0));
        assertEquals("revive on a living member", 15, use(5, 0));

        BattleData.maxHp[0] = (short) (hpCap - 1);
        BattleData.maxMp[0] = (short) (mpCap - 1);
        assertEquals(1, use(1, 0));
        assertEquals(2, use(2, 0));
        assertEquals("HP and MP stop at their caps", "hp " + hpCap + "/" + hpCap + " mp " + mpCap + "/" + mpCap + " level 1 gauge 100", member(0));

        // Member 2 falls: HP 0 and slotFlags -1, as a knockout in battle leaves it.
        BattleData.maxHp[2] = 0;
        fallen[0] = -1;
        assertEquals("no healing for the fallen", 20, use(1, 2));
        assertEquals(5, use(5, 2));
        assertEquals("revived with 20 % of the cap", hpCap * 20 / 100, BattleData.maxHp[2]);
        assertEquals(0, fallen[0]);

        BattleData.maxMp[1] = 0;
        assertEquals(3, use(3, 0));
        for (int a = 0; a < 3; a++) {
            assertEquals("the party item fills everyone", BattleData.actorStats[a][4], BattleData.maxHp[a]);
            assertEquals(BattleData.actorStats[a][3], BattleData.maxMp[a]);
        }

        BattleData.levels[1] = 98;
        BattleData.hp[1] = 10;
        assertEquals(4, use(4, 1));
        BattleData.computeStats(1);
        assertEquals("one level up, refilled to the new caps", "hp " + BattleData.actorStats[1][4] + "/" + BattleData.actorStats[1][4]
                + " mp " + BattleData.actorStats[1][3] + "/" + BattleData.actorStats[1][3] + " level 99 gauge 100", member(1));
        assertEquals("no level above 99", 14, use(4, 1));
    }
}
