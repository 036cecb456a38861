import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The game starts in MicroEmulator and reaches the title menu through the keys a player
 * presses (GameHarness.toTitle checks each start-up step), and the title carousel answers.
 */
public class StartupTest {

    private static int selected() {
        return ((Byte) GameHarness.field(MenuScreen.getInstance(), "selected")).intValue();
    }

    @Test
    public void startsToTheTitleMenu() throws Exception {
        GameHarness.toTitle();
        // What the loading steps loaded.
        assertNotNull(ScriptRunner.globalStrings);
        assertNotNull(GameMenuScreen.headImages[2]);
        assertNotNull(GameScene.getInstance().effectSprite);
        assertNotNull(GameData.itemData);

        GameHarness.frames(5);
        assertEquals("carousel", 0, MenuScreen.getInstance().sceneMode);
        int first = selected();
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(first + 1, selected());
        GameHarness.press(GameHarness.LEFT);
        assertEquals(first, selected());
        // The title is painted: its background image fills the row at y 200.
        int n = 0;
        for (int x = 0; x < 240; x++) {
            n += GameHarness.pixel(x, 200) == 0x6080a0 ? 1 : 0;
        }
        assertTrue("title background painted", n > 200);
    }
}
