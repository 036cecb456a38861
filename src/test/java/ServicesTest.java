/*
 * Runs the map's purchase pages on one new game, with tests in name order so each one goes on from
 * the state the last one left. The first starts the game and finds the experience offer refused
 * while BillingService.paid is false. The next finds that key 9 shows a hint instead of flying.
 * The last sets paid, buys flight and sees key 9 take off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The value-added services from the map (RSK) on one new game. The billing
 * stand-in answers unpaid, so every gate stays shut, until the last test sets it to paid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {
    @Test
    public void a_unpaidExperienceOfferIsRefused() throws Exception {
        PlayerSteps.newGame();
        int gold = BattleData.gold;
        // Offer 3 is the x2 entry; while unpaid, neither gold nor its purchase count changes.
        PlayerSteps.buy(3);
        assertFalse("not paid", (Boolean) GameHarness.field(PurchaseState.getInstance(), "paid"));
        assertEquals("x2 not bought", 0, PurchaseState.purchaseCounts[3]);
        assertEquals(gold, BattleData.gold);
        GameHarness.press(GameHarness.RSK);
        // A refused purchase leaves the page's command codes as they were.
        assertEquals("still activation, gold, x2, flight", "[0, 1, 3, 6]", Arrays.toString(PurchaseState.commandSequence));
        GameHarness.press(GameHarness.RSK);
        assertEquals(1, PlayerSteps.state());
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
        // paid is a static field, so it goes back to false right after the purchase; later tests
        // then meet the unpaid answer again.
        BillingService.paid = true;
        PlayerSteps.buy(6);
        BillingService.paid = false;
        // A bought flight shows as a count below zero.
        assertTrue("flight bought", PurchaseState.purchaseCounts[6] < 0);
        GameHarness.press('9');
        assertFalse(GameScene.getInstance().showTextBox);
        GameHarness.until("flying", 50, () -> BattleData.inBattle);
    }
}
