import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 9, job 10: the value-added services from the map (RSK) on one new game. The billing
 * stand-in answers unpaid, so every gate stays shut, until the last test sets it to paid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {
    @Test
    public void a_unpaidExperienceOfferIsRefused() throws Exception {
        JobSteps.newGame();
        int gold = BattleData.gold;
        JobSteps.buy(3);
        assertFalse("not paid", (Boolean) GameHarness.field(PurchaseState.getInstance(), "paid"));
        assertEquals("x2 not bought", 0, PurchaseState.purchaseCounts[3]);
        assertEquals(gold, BattleData.gold);
        GameHarness.press(GameHarness.RSK);
        assertEquals("still activation, gold, x2, flight", "[0, 1, 3, 6]", Arrays.toString(PurchaseState.commandSequence));
        GameHarness.press(GameHarness.RSK);
        assertEquals(1, JobSteps.state());
    }

    /** East to map 1, into its roaming enemy, fire until the battle is won: experience as the enemies give it. */
    @Test
    public void b_unpaidVictoryGivesPlainExperience() throws Exception {
        GameHarness.hold(GameHarness.RIGHT, 40);
        GameHarness.until("map 1", 200, () -> GameData.getInstance().mapId == 1 && JobSteps.state() == 1);
        GameHarness.hold(GameHarness.DOWN, 20);
        GameHarness.hold(GameHarness.RIGHT, 20);
        assertEquals("battle", 3, JobSteps.state());
        BattleScreen battle = BattleScreen.getInstance();
        int base = 0;
        for (int i = 0; i < 500 && JobSteps.state() != 1; i++) {
            GameHarness.press(GameHarness.FIRE);
            if (base == 0 && (Byte) GameHarness.field(battle, "mode") == 5) {
                short[][] stats = (short[][]) GameHarness.field(battle, "stats");
                for (int t = ((Object[]) GameHarness.field(battle, "targets")).length - 1; t >= 0; t--) {
                    base += stats[t][2];
                }
                assertEquals("no multiplier", base, GameHarness.field(battle, "expGained"));
            }
        }
        assertTrue("won", base > 0);
    }

    @Test
    public void c_key9ShowsTheFlightHint() throws Exception {
        GameHarness.press('9');
        assertTrue(GameScene.getInstance().showTextBox);
        assertEquals(GameScene.hintText, new String(GameScene.getInstance().scrollChars));
        assertFalse("not flying", BattleData.inBattle);
        GameHarness.press('9');
        assertFalse(GameScene.getInstance().showTextBox);
    }

    @Test
    public void d_paidFlightIsAllowed() throws Exception {
        BillingService.paid = true;
        JobSteps.buy(6);
        BillingService.paid = false;
        assertTrue("flight bought", PurchaseState.purchaseCounts[6] < 0);
        GameHarness.press('9');
        assertFalse(GameScene.getInstance().showTextBox);
        GameHarness.until("flying", 50, () -> BattleData.inBattle);
    }
}
