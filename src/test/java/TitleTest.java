/*
 * Walks the title's entries in name order on one running game, each test starting on the carousel
 * that the last one's back() returned to. State is read through GameHarness.field and screen
 * pixels. The sound page is checked by segment colours, the story and credits by line counts and
 * scroll offset, and the address entries by the messages MicroEmulator reports. The last test
 * destroys the MIDlet, so it has to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * The title's entries, one after the other on one game (music answered yes
 * by GameHarness.toTitle). RSK (mask 768) leaves each page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    private static final MenuScreen title = MenuScreen.getInstance();

    /** Lit segments on the sound page (paintSoundToggle: six 9x19 segments from x 91, 10 px apart). */
    static int litSegments() {
        int n = 0;
        for (int i = 0; i < 6; i++) {
            // Samples the middle of each 9 px segment: for i = 2, x is 115, inside the segment at
            // 111 to 119.
            int rgb = GameHarness.pixel(95 + i * 10, 150);
            // Any other colour fails, so a wrong page or a shifted layout shows here.
            assertTrue("a segment (/u/y0 unlit, /u/y1 lit)", rgb == 0x404040 || rgb == 0x40c040);
            n += rgb == 0x40c040 ? 1 : 0;
        }
        return n;
    }

    private static void back() throws Exception {
        GameHarness.press(GameHarness.RSK);
        assertEquals("back on the carousel", 0, title.sceneMode);
    }

    @Test
    public void a_soundPageShowsTheMusicAnswerAndSetsVolume0To6() throws Exception {
        GameHarness.toTitle();
        PlayerSteps.entry(4);
        GameHarness.frames(1);
        // The music answered yes at start-up gives volume 2, so two segments are lit.
        assertEquals("music on: volume 2", 2, litSegments());
        // Five presses from 2 would pass 6, so the assertion shows the volume stops at 6; likewise
        // seven LEFT presses from 6 stop at 0.
        for (int i = 0; i < 5; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        assertEquals(6, Music.volume);
        assertEquals(6, litSegments());
        for (int i = 0; i < 7; i++) {
            GameHarness.press(GameHarness.LEFT);
        }
        assertEquals(0, Music.volume);
        assertEquals(0, litSegments());
        back();
    }

    @Test
    public void b_storyWithKeyHelpScrolls() throws Exception {
        PlayerSteps.entry(3);
        String[] lines = (String[]) GameHarness.field(title, "lines");
        String[] help = (String[]) GameHarness.field(title, "helpLines");
        // The story's last line equals the help's last line, so the key help comes after the
        // story.
        assertEquals("key help after the story", help[help.length - 1], lines[title.lineCount - 1]);
        // lineCount presses are more than the scroll needs, so lineOffset ends at its largest
        // value, lineCount - visibleLines.
        for (int i = 0; i < title.lineCount; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals("scrolled to the last page", title.lineCount - title.visibleLines, title.lineOffset);
        GameHarness.press(GameHarness.UP);
        assertEquals(title.lineCount - title.visibleLines - 1, title.lineOffset);
        back();
    }

    @Test
    public void c_credits() throws Exception {
        PlayerSteps.entry(5);
        assertEquals(5, title.sceneMode);
        assertEquals(((String[]) GameHarness.field(title, "creditLines")).length, title.lineCount);
        back();
    }

    @Test
    public void d_entries2And8OpenTheConfiguredAddresses() throws Exception {
        Properties jad = new Properties();
        jad.load(new FileReader("Midlet.jad"));
        final List<String> requests = new Vector<String>();
        // MicroEmulator's headless host answers platformRequest with this message.
        Message.addListener((level, head, text, e) -> requests.add(text));
        PlayerSteps.entry(2);
        PlayerSteps.entry(8);
        GameHarness.until("two platform requests", 50, () -> requests.size() == 2);
        // The texts must contain the JAD's Service-Number and Service-Code values after ": ".
        assertTrue(requests.toString().contains(": " + jad.getProperty("Service-Number")));
        assertTrue(requests.toString().contains(": " + jad.getProperty("Service-Code")));
        assertEquals("the game goes on", 0, title.sceneMode);
    }

    @Test
    public void e_anEmptySlotDoesNotLoad() throws Exception {
        PlayerSteps.entry(1);
        assertEquals(1, title.sceneMode);
        // With slot 1 empty, fire leaves the title as the scene, even after two frames.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(2);
        assertEquals(title, GameHarness.scene());
        back();
    }

    @Test
    public void f_exitAsksThenQuits() throws Exception {
        PlayerSteps.entry(7);
        assertEquals("the question", 7, title.sceneMode);
        back();
        PlayerSteps.entry(7);
        // LSK answers the exit question yes; the loop then polls up to 50 times, 50 ms apart, for
        // Midlet.instance to become null.
        GameCanvas.getInstance().keyPressed(GameHarness.LSK);
        for (int i = 0; i < 50 && Midlet.instance != null; i++) {
            Thread.sleep(50);
        }
        assertEquals("the MIDlet is destroyed", null, Midlet.instance);
    }
}
