import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Fire on chest 2 of map 0 (tools/mkdata.py: 150 gold) gives its reward once; the
 * opened chest's sprite is hidden, showing the open chest (floor tile 3) under it, and stays so
 * after leaving for map 1 and coming back.
 */
public class ChestTest {
    @Test
    public void chestGivesOnceAndStaysOpen() throws Exception {
        PlayerSteps.newGame();
        int gold = BattleData.gold;
        SpriteActor chest = PlayerSteps.sprite(32, 2);
        GameHarness.hold(GameHarness.RIGHT, (chest.x - PlayerSteps.leader().x) / 4);
        PlayerSteps.walkUntil(GameHarness.UP, () -> PlayerSteps.leader().enemy == chest);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the reward shows", GameScene.getInstance().popupVisible);
        assertEquals(gold + 150, BattleData.gold);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("once", gold + 150, BattleData.gold);
        assertTrue("opened", chest.hidden && GameData.rewardClaimed[2]);

        GameHarness.hold(GameHarness.DOWN, 20);
        assertEquals("the open chest under it", 0x603818, GameHarness.pixel(chest.x - GameScene.cameraX, chest.y - GameScene.cameraY - 6));
        // East to map 1 and back.
        GameHarness.hold(GameHarness.RIGHT, 10);
        GameHarness.until("map 1", 200, () -> GameData.getInstance().mapId == 1 && PlayerSteps.state() == 1);
        GameHarness.hold(GameHarness.LEFT, 10);
        GameHarness.until("map 0", 200, () -> GameData.getInstance().mapId == 0 && PlayerSteps.state() == 1);
        SpriteActor reloaded = PlayerSteps.sprite(32, 2);
        assertTrue("still open", reloaded != chest && reloaded.hidden);
        GameHarness.hold(GameHarness.RIGHT, (reloaded.x - PlayerSteps.leader().x) / 4);
        GameHarness.hold(GameHarness.UP, 20);
        assertEquals("nothing to open where it stood", null, PlayerSteps.leader().enemy);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(gold + 150, BattleData.gold);
    }
}
