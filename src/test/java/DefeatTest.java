import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Defeats. The map 1 Chief's plain fight (three Chiefs, battleType 0) is lost with
 * the party's HP lowered to 1 before the enemies' turn: the revive offer, paid once (the battle goes
 * on), then refused by the unpaid stand-in (the title). A new game then loses the scripted story
 * battle (battleType 2): everyone is revived and the script goes on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DefeatTest {
    /** From map 0's middle row east to map 1, up to the Chief, fire through his lines (Fight) until the battle. */
    private static void fightTheChief() throws Exception {
        PlayerSteps.walkUntil(GameHarness.DOWN, () -> PlayerSteps.leader().y >= 176);
        GameHarness.hold(GameHarness.RIGHT, 40);
        GameHarness.until("map 1", 200, () -> GameData.getInstance().mapId == 1 && PlayerSteps.state() == 1);
        SpriteActor chief = PlayerSteps.sprite(8, 2);
        PlayerSteps.walkUntil(GameHarness.UP, () -> PlayerSteps.leader().y <= 100);
        PlayerSteps.walkUntil(GameHarness.RIGHT, () -> PlayerSteps.leader().enemy == chief);
        talkToTheChief();
    }

    private static void talkToTheChief() throws Exception {
        for (int i = 0; i < 20 && PlayerSteps.state() != 3; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals("battle", 3, PlayerSteps.state());
    }

    /** The heroes attack with 1 HP left until the enemies' turns have felled them all: "all fallen" is shown. */
    private static void lose() throws Exception {
        PlayerSteps.heroMenu();
        for (byte id : BattleData.partyIds) {
            BattleData.maxHp[id] = 1;
        }
        for (int turn = 0; ; turn++) {
            GameHarness.until("a turn", 3000, () -> PlayerSteps.battleMode() % 4 == 1 || PlayerSteps.battleMode() == 2 && BattleScreen.getInstance().battleStep == 1);
            if (PlayerSteps.battleMode() == 5) {
                break;
            }
            assertTrue("lost in three rounds", turn < 9);
            PlayerSteps.heroMenu();
            PlayerSteps.command(1);
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue("defeat", !(Boolean) GameHarness.field(BattleScreen.getInstance(), "finished"));
        GameHarness.until("the message", 10, () -> GameScene.getInstance().popupVisible);
        for (byte id : BattleData.partyIds) {
            assertEquals("fallen", -1, BattleScreen.getInstance().slotFlags[id][0]);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void a_paidReviveGoesOn() throws Exception {
        PlayerSteps.newGame();
        fightTheChief();
        assertEquals("a plain battle", 0, BattleScreen.battleType);
        lose();
        GameHarness.until("the revive offer", 10, () -> PlayerSteps.state() == 7);
        BillingService.paid = true;
        GameHarness.press(GameHarness.FIRE);
        BillingService.paid = false;
        GameHarness.until("the battle again", 40, () -> PlayerSteps.state() == 3);
        assertEquals("hero cursor", 1, PlayerSteps.battleMode());
        for (byte id : BattleData.partyIds) {
            assertEquals("up again", 0, BattleScreen.getInstance().slotFlags[id][0]);
            assertEquals("full HP", BattleData.actorStats[id][4], BattleData.maxHp[id]);
        }
        PlayerSteps.heroMenu();
        BattleData.gold = 6000;
        PlayerSteps.command(-1);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("a fixed battle's kill costs 5000", 1000, BattleData.gold);
        for (int i = 0; i < 800 && PlayerSteps.state() == 3; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals("won: back on the map", 1, PlayerSteps.state());
        assertEquals("three Chiefs' gold", 1300, BattleData.gold);
        assertTrue("their experience", BattleData.levels[0] > 1);
    }

    @Test
    public void b_unpaidReviveEndsTheGame() throws Exception {
        talkToTheChief();
        lose();
        GameHarness.until("the revive offer", 10, () -> PlayerSteps.state() == 7);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.until("the title", 60, () -> GameHarness.scene() == MenuScreen.getInstance());
        assertEquals("no battle left over", 0, PlayerSteps.battleMode());
    }

    /** The Elder's quest, then the Chief's story battle: no instant kill there; lost, it goes on all the same. */
    @Test
    public void c_storyDefeatGoesOn() throws Exception {
        PlayerSteps.newGame();
        SpriteActor elder = PlayerSteps.sprite(8, 1);
        PlayerSteps.walkUntil(GameHarness.UP, () -> PlayerSteps.leader().enemy == elder);
        for (int i = 0; i < 40 && (i == 0 || PlayerSteps.state() != 1); i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals("the quest", 1, GameData.flags[2]);
        fightTheChief();
        assertEquals("a story battle", 2, BattleScreen.battleType);
        PlayerSteps.heroMenu();
        int gold = BattleData.gold;
        PlayerSteps.command(-1);
        assertEquals("the instant kill's page", 9, BattleScreen.getInstance().battleStep);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("refused", 9, BattleScreen.getInstance().battleStep);
        assertEquals(gold, BattleData.gold);
        GameHarness.press(GameHarness.RSK);
        GameHarness.press(GameHarness.RIGHT);
        lose();
        GameHarness.until("the script", 10, () -> PlayerSteps.state() == 6);
        for (byte id : BattleData.partyIds) {
            assertEquals("revived", 0, BattleScreen.getInstance().slotFlags[id][0]);
            assertEquals("full HP", BattleData.actorStats[id][4], BattleData.maxHp[id]);
        }
        for (int i = 0; i < 40 && PlayerSteps.state() != 1; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals("the script went on", 1, GameData.flags[4]);
        assertTrue("the Chief's Ring", BattleData.hasItem(4));
    }
}
