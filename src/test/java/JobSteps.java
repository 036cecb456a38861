import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A player's steps that the title, pause, services and save tests share (see GameHarness). */
final class JobSteps {
    private JobSteps() {
    }

    /** GameScene's state: 0 loading, 1 walking on the map, 2 in-game menu, 3 battle, 6 script, 7 services. */
    static int state() {
        return ((Byte) GameHarness.field(GameScene.getInstance(), "state")).intValue();
    }

    /** On the title carousel: steps right to the entry with this option code and confirms it. */
    static void entry(int code) throws Exception {
        MenuScreen title = MenuScreen.getInstance();
        for (int i = 0; title.optionCodes[((Byte) GameHarness.field(title, "selected")).intValue()] != code; i++) {
            assertTrue("entry " + code + " on the title", i < title.optionCodes.length);
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(1);
    }

    /** Title, new game: the map loads and fire runs the opening script until the party walks. */
    static void newGame() throws Exception {
        GameHarness.toTitle();
        entry(0);
        GameHarness.until("new game", 20, () -> GameHarness.scene() == GameScene.getInstance());
        assertEquals("a new game starts on map 0", 0, GameData.getInstance().mapId);
        for (int i = 0; i < 100 && state() != 1; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals("walking", 1, state());
    }

    /** RSK on the map, down to the offer, fire opens its page, fire asks the billing stand-in. */
    static void buy(int offer) throws Exception {
        GameHarness.press(GameHarness.RSK);
        assertEquals("the offers", 7, state());
        while (PurchaseState.commandSequence[(Integer) GameHarness.field(PurchaseState.getInstance(), "cursor")] != offer) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the answer shows", GameScene.getInstance().popupVisible);
        GameHarness.until("back on the map", 40, () -> state() == 1);
    }
}
