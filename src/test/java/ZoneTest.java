import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The trigger zone (kind 64) of map 0 (tools/mkdata.py: the road sign, marker 1 while
 * flag 3 = 0) runs its marker lines when the leader walks in; once spent, standing in it leaves
 * the keys to the player (LSK opens the menu).
 */
public class ZoneTest {
    @Test
    public void zoneRunsItsMarkerOnce() throws Exception {
        PlayerSteps.newGame();
        PlayerSteps.walkUntil(GameHarness.DOWN, () -> PlayerSteps.state() != 1);
        assertEquals("the zone's lines run", 6, PlayerSteps.state());
        for (int i = 0; i < 20 && PlayerSteps.state() != 1; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals("flag set by the marker lines", 1, GameData.flags[3]);
        GameHarness.frames(5);
        assertEquals("still in the spent zone, walking", "1 1", PlayerSteps.leader().item.auxByte + " " + PlayerSteps.state());
        GameHarness.press(GameHarness.LSK);
        assertEquals("the menu", 2, PlayerSteps.state());
    }
}
