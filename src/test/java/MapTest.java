import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * On map 0 (tools/mkdata.py: 20 x 24 cells, wall border, the Elder at 160,112,
 * the east exit at column 19) the leader walks, stops at walls and sprites, the camera follows,
 * key 0 shows the quest and the exit tile loads map 1, where the roaming Fighter heeds op 84.
 */
public class MapTest {
    @Test
    public void walkCollideFollowAndLeave() throws Exception {
        PlayerSteps.newGame();
        Mover leader = PlayerSteps.leader();
        GameHarness.press('0');
        assertTrue(GameScene.getInstance().showTip);
        assertEquals("the quest of story flag 1", 1, ScriptRunner.levelThreshold);
        assertEquals("quest text box", 0xc9d77f, GameHarness.pixel(120, 200));
        GameHarness.press('0');
        assertTrue("closed", !GameScene.getInstance().showTip);

        SpriteActor elder = PlayerSteps.sprite(8, 1);
        PlayerSteps.walkUntil(GameHarness.UP, () -> leader.y <= elder.y + 6);
        assertEquals("stopped by the Elder's box", elder.y + 6, leader.y);
        GameHarness.hold(GameHarness.DOWN, 10);
        GameHarness.hold(GameHarness.LEFT, 50);
        assertEquals("stopped by the wall column 0", 16 + 3, leader.x);

        GameHarness.hold(GameHarness.DOWN, 30); // above the road sign's zone
        GameHarness.hold(GameHarness.RIGHT, 60);
        assertEquals("camera keeps the leader 60 px from the right", leader.x + 60 - 240, GameScene.cameraX);
        assertEquals("and from the bottom", leader.y + 60 - 320, GameScene.cameraY);
        assertEquals("the leader drawn there", 0x3050c0, GameHarness.pixel(leader.x - GameScene.cameraX, leader.y - GameScene.cameraY - 12));

        GameHarness.hold(GameHarness.UP, 20);
        GameHarness.hold(GameHarness.RIGHT, 20);
        GameHarness.until("map 1", 200, () -> GameData.getInstance().mapId == 1 && PlayerSteps.state() == 1);
        Mover arrived = PlayerSteps.leader();
        assertEquals("at the exit line's place, facing right", "40,192,3", arrived.x + "," + arrived.y + "," + arrived.facing);

        // With detection off (op 84), the roaming Fighter on its way home passes over the leader.
        Fighter fighter = (Fighter) PlayerSteps.sprite(4, 0);
        BattleData.stopEncounters();
        fighter.setPosition(arrived.x, arrived.y);
        fighter.mode = 2;
        GameHarness.frames(5);
        BattleData.startEncounters();
        assertEquals("still going home", 2, fighter.mode);
    }
}
