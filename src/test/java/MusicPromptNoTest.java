import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Answering no (RSK) to the music prompt turns the music off; on to the title. */
public class MusicPromptNoTest {
    @Test
    public void noTurnsTheMusicOff() throws Exception {
        GameHarness.start();
        GameHarness.until("music prompt", 300, () -> GameHarness.splashState() == 2);
        GameHarness.press(GameHarness.RSK);
        assertEquals("music off", 0, Music.volume);
        assertEquals("press any key", 3, GameHarness.splashState());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.until("title menu", 5, () -> GameHarness.scene() == MenuScreen.getInstance());
    }
}
