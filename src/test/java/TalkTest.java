import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Fire on the Elder (label 1 of map 0's script, tools/mkdata.py) runs the first
 * label line whose flag conditions hold: before the quest (flag 2 = 0) his lines and a yes/no
 * choice; "No" gives nothing, "Yes" the Token, 100 gold and flag 2; then the quest-taken line.
 * After that, the Merchant's choice shows his name.
 */
public class TalkTest {
    /** Fire on the Elder; at his choice the answer's keys; fire on until the party walks again. */
    private static void talk(int... answer) throws Exception {
        GameHarness.press(GameHarness.FIRE);
        for (int i = 0; i < 40 && PlayerSteps.state() != 1; i++) {
            if (MessageDialog.active && (Integer) GameHarness.field(MessageDialog.getInstance(), "charIndex") == ((char[]) GameHarness.field(MessageDialog.getInstance(), "text")).length) {
                assertEquals("the speaker's name", "村长", GameHarness.field(MessageDialog.getInstance(), "currentText"));
                for (int key : answer) {
                    GameHarness.press(key);
                }
            }
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals("walking", 1, PlayerSteps.state());
    }

    @Test
    public void elderAnswerBranchesAndGives() throws Exception {
        PlayerSteps.newGame();
        SpriteActor elder = PlayerSteps.sprite(8, 1);
        PlayerSteps.walkUntil(GameHarness.UP, () -> PlayerSteps.leader().enemy == elder); // from below
        int gold = BattleData.gold;
        talk(GameHarness.DOWN); // "No"
        assertEquals(0, GameData.flags[2]);
        assertEquals(gold, BattleData.gold);
        assertFalse(BattleData.hasConsumable(5));
        talk(); // "Yes"
        assertEquals("quest taken", 1, GameData.flags[2]);
        assertEquals(gold + 100, BattleData.gold);
        assertTrue("the Token", BattleData.hasConsumable(5));
        talk();
        assertEquals("the quest-taken line", "贼首就在东郊等着。",
                new String((char[]) GameHarness.field(MessageDialog.getInstance(), "text")));
        // A choice keeps the last name label shown, here the Elder's past a message without one (an
        // unpaid offer's answer): the Merchant's own line puts his name over his choice.
        PlayerSteps.buy(3);
        SpriteActor merchant = PlayerSteps.sprite(8, 3);
        PlayerSteps.walkUntil(GameHarness.DOWN, () -> PlayerSteps.leader().y >= merchant.y);
        PlayerSteps.walkUntil(GameHarness.LEFT, () -> PlayerSteps.leader().enemy == merchant);
        for (int i = 0; i < 20 && !MessageDialog.active; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals("the Merchant's name", "商人", GameHarness.field(MessageDialog.getInstance(), "currentText"));
    }
}
