import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** A player's steps that the tests share (see GameHarness). */
final class PlayerSteps {
    private PlayerSteps() {
    }

    /** GameScene's state: 0 loading, 1 walking on the map, 2 in-game menu, 3 battle, 6 script, 7 services. */
    static int state() {
        return ((Byte) GameHarness.field(GameScene.getInstance(), "state")).intValue();
    }

    /** The party member the player walks with. */
    static Mover leader() {
        return BattleData.actors[BattleData.activeSlot];
    }

    /** The current map's sprite of this kind (8 NPC, 32 chest, 64 trigger zone) and label (auxByte). */
    static SpriteActor sprite(int kind, int label) {
        for (SpriteActor s : GameData.getInstance().sprites) {
            if (s.kind == kind && s.auxByte == label) {
                return s;
            }
        }
        throw new AssertionError("no sprite " + kind + "/" + label);
    }

    /** Holds the key one frame at a time (4 px a step on foot) until the condition holds. */
    static void walkUntil(int key, BooleanSupplier done) throws Exception {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("walked too far", i < 100);
            GameHarness.hold(key, 1);
        }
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

    /** BattleScreen's mode: 0 loading, 1 hero cursor, 2 a hero's commands, 3 enemies' turn, 5 result. */
    static int battleMode() {
        return (Byte) GameHarness.field(BattleScreen.getInstance(), "mode");
    }

    /** Waits for a hero's turn (fire on the hero cursor) until the command bar takes keys. */
    static void heroMenu() throws Exception {
        GameHarness.until("a hero's turn", 3000, () -> battleMode() == 1 || battleMode() == 2 && BattleScreen.getInstance().battleStep == 1);
        if (battleMode() == 1) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.until("the commands", 50, () -> BattleScreen.getInstance().battleStep == 1);
    }

    /** Left/right to command c (0 rage, 1 attack, 2 skill, 3 item, 4 shop; -1 the instant kill past the left end), fire. */
    static void command(int c) throws Exception {
        BattleScreen b = BattleScreen.getInstance();
        int h = (Byte) GameHarness.field(b, "heroIndex");
        byte[] at = (byte[]) GameHarness.field(b, "activeFlags");
        boolean[] off = (boolean[]) GameHarness.field(b, "blockedFlags");
        while (c < 0 ? !off[h] : off[h] || at[h] != c) {
            GameHarness.press(c < 0 || off[h] || at[h] > c ? GameHarness.LEFT : GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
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
