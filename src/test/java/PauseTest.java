import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * On the map of a new game the phone pauses the game (a call, say) and resumes it,
 * as MicroEmulator's window does when minimized and restored (Midlet.pauseApp, startApp); back on
 * the game the pause box shows until any key resumes it.
 */
public class PauseTest {
    @Test
    public void hiddenGamePausesAndAnyKeyResumes() throws Exception {
        PlayerSteps.newGame();
        MIDletAccess host = MIDletBridge.getMIDletAccess(Midlet.instance);
        host.pauseApp();
        Thread.sleep(500); // the call goes on a while
        host.startApp();
        GameHarness.frames(3);
        byte frame = GameCanvas.frameCounter;
        GameHarness.frames(3);
        assertEquals("the game stands still", frame, GameCanvas.frameCounter);
        assertEquals("the pause box (GameCanvas.paint)", 0x8c7c48, GameHarness.pixel(100, 140));
        assertEquals(0, GameHarness.pixel(20, 20));
        GameHarness.press('7');
        assertTrue("the game runs again", frame != GameCanvas.frameCounter);
        assertEquals("on the map", 1, PlayerSteps.state());
        assertTrue("the map is painted", GameHarness.pixel(120, 100) != 0);
    }
}
