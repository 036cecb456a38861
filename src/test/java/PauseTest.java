import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Issue 9, job 3: on the map of a new game the phone puts another screen up (a call, say), so the
 * game is hidden (hideNotify); back on the game the pause box shows until any key resumes it.
 */
public class PauseTest {
    @Test
    public void hiddenGamePausesAndAnyKeyResumes() throws Exception {
        JobSteps.newGame();
        Display display = Display.getDisplay(Midlet.instance);
        display.setCurrent(new Form("call"));
        for (int i = 0; i < 50 && !(Boolean) GameHarness.field(GameCanvas.getInstance(), "hidden"); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(500); // the call goes on a while
        display.setCurrent(GameCanvas.getInstance());
        GameHarness.frames(3);
        byte frame = GameCanvas.frameCounter;
        GameHarness.frames(3);
        assertEquals("the game stands still", frame, GameCanvas.frameCounter);
        assertEquals("the pause box (GameCanvas.paint)", 0x8c7c48, GameHarness.pixel(100, 140));
        assertEquals(0, GameHarness.pixel(20, 20));
        GameHarness.press('7');
        assertTrue("the game runs again", frame != GameCanvas.frameCounter);
        assertEquals("on the map", 1, JobSteps.state());
        assertTrue("the map is painted", GameHarness.pixel(120, 100) != 0);
    }
}
