import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The walk codes of map cells (GameMap.codes) that walking on the map rests on, tried on map 0's
 * open floor: 0 solid, 1-8 block only their named edges, 9-17 exits that pick their stage's line.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapRulesTest {
    /** The leader's tile box (x -3..3, y -6..0) probed inside cell (3, 18) and across each of its edges. */
    @Test
    public void a_tileCodesBlockTheirNamedEdges() throws Exception {
        PlayerSteps.newGame();
        GameMap map = GameMap.getInstance();
        int cell = 18 * map.columns + 3, x = 3 * 16, y = 18 * 16;
        String[] probe = {"inside", "top", "bottom", "left", "right"};
        int[][] at = {{x + 8, y + 10}, {x + 8, y + 2}, {x + 8, y + 18}, {x + 1, y + 10}, {x + 15, y + 10}};
        StringBuilder blocked = new StringBuilder();
        for (byte code = 0; code <= 8; code++) {
            map.codes[cell] = code;
            blocked.append(code).append(':');
            for (int i = 0; i < probe.length; i++) {
                blocked.append(PlayerSteps.leader().isBlocked(at[i][0], at[i][1]) ? probe[i] + " " : "");
            }
        }
        map.codes[cell] = -1;
        assertEquals("0:inside top bottom left right 1:top 2:left 3:bottom 4:right 5:top left 6:bottom left "
                + "7:bottom right 8:top right ", blocked.toString());
    }

    /** A strip of exit cells below the leader: 17 has no line in map 0's script, so the leader stays on map 0. */
    @Test
    public void b_exitTilePicksItsStage() throws Exception {
        GameMap map = GameMap.getInstance();
        Mover leader = PlayerSteps.leader();
        int row = (leader.y >> 4) + 2;
        for (int col = 8; col < 12; col++) {
            map.codes[row * map.columns + col] = 17;
        }
        GameHarness.hold(GameHarness.DOWN, 12);
        assertTrue("pushed back at the strip", leader.y < row << 4 && leader.y > (row << 4) - 12);
        assertEquals("no stage 17: still map 0, walking", "0 1", GameData.getInstance().mapId + " " + PlayerSteps.state());
    }
}
