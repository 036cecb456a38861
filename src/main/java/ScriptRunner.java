/*
 * Interprets scene scripts held as one byte array per line, where byte 0 is the opcode and the
 * rest are operands, while pc marks the current line. executeOp starts the line at pc and then
 * either calls advance, which moves on and keeps the run loop in updateBranches going, or calls
 * beginWait, which stops the loop and leaves execute to finish the opcode over later frames.
 * Opcodes 51 and 52 copy the waiting opcodes of a block into branch slots that updateBranches
 * ticks side by side. The jump helpers scan the whole script for marker lines whose operands or
 * flag conditions match, and fall back to skipScript when none does. loadScene has to fill script
 * and localStrings before the runner is driven, and the static flagTable groups are read and grown
 * by the methods at the end.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ScriptRunner {
    /**
     * Filled only by loadGlobalStrings, which reads globalStrings first, then these groups, then
     * commonStrings, each from one resource; all three stay null until that call.
     */
    public static String[][] stringGroups;
    public static String[] globalStrings;
    public static String[] commonStrings;
    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static ScriptRunner instance;
    /**
     * Ten working registers for the opcode in progress: executeOp stores counters and targets here
     * and execute reads and decrements them each frame. Slot 0 is usually the frames left, and
     * parallel blocks swap whole arrays in and out through this reference.
     */
    public int[] scriptArgs;
    /**
     * One byte array per script line, as read by loadScriptData; null after reset.
     */
    public byte[][] script;
    /**
     * Dialogue and text opcodes index this with one operand byte masked by 0xFF, so they reach
     * entries 0 to 255; choice lists use a two-byte index instead.
     */
    private String[] localStrings;
    /**
     * One past the highest occupied slot in branchArgs, set when a 51 block has been collected;
     * updateBranches ticks slots below this bound.
     */
    private int branchCount;
    /**
     * Up to 20 saved copies of scriptArgs, one for each waiting opcode of a parallel block; a slot
     * counts as live while its element 0 is positive.
     */
    private int[][] branchArgs;
    private byte[] branchOps;
    public int pc;
    /**
     * True while the opcode at pc waits and needs execute each frame; advance and pause clear it.
     */
    private boolean hasPendingAction;
    private boolean inBranch;
    /**
     * Keeps the loop in updateBranches calling executeOp; cleared by beginWait, pause and mode-0
     * blocks.
     */
    private boolean running;
    /**
     * Set only while updateBranches ticks branch slots, so that advance, pause and beginWait
     * called from a finishing branch leave pc and the main run state alone.
     */
    private boolean paused;
    /**
     * Operand of the closing 52 line: 0 holds the main script until every branch is done, 1 lets
     * it carry on at once.
     */
    private byte branchMode;
    private GameData spriteManager;
    /**
     * Set by selectStage and compared against the stage operand of opcode-30 lines in
     * checkTrigger.
     */
    private byte stageId;
    /**
     * Holds the flag id most recently written by opcode 36; checkTrigger and opcode 65 read it
     * back.
     */
    public static byte levelThreshold;
    public static boolean moving;
    public SpriteActor[] movers;
    /**
     * Indexed by group, then slot, then [used, value]; setFlag fills free slots and enlarges a
     * group by one when none is free.
     */
    public static byte[][][] flagTable;
    /**
     * Last slot index setFlag scanned; it decides whether the group is enlarged.
     */
    private int flagIndex;

    private ScriptRunner() {
        this.hasPendingAction = false;
        this.inBranch = false;
        // Starting with running true makes the first updateBranches call execute the line at pc
        // straight away.
        this.running = true;
        this.paused = false;
        this.branchMode = 0;
        this.scriptArgs = new int[10];
        // Cached once, so GameData must be usable before the first getInstance call on this class.
        this.spriteManager = GameData.getInstance();
    }

    public static ScriptRunner getInstance() {
        if (ScriptRunner.instance == null) {
            ScriptRunner.instance = new ScriptRunner();
        }
        return ScriptRunner.instance;
    }

    /**
     * Drops the loaded script and strings; loadScene has to run again before updateBranches or any
     * jump method is used.
     */
    public final void reset() {
        this.localStrings = null;
        this.script = null;
    }

    /**
     * Moves to the next line and sets running, so the loop in updateBranches executes that line in
     * the same frame. While paused it does nothing, which keeps a finishing parallel branch from
     * moving the main pc.
     */
    public final void advance() {
        if (this.paused) {
            return;
        }
        GameScene.getInstance().setState(6);
        this.hasPendingAction = false;
        this.running = true;
        ++this.pc;
    }

    /**
     * Stops the run loop without marking a wait, so execute also skips; the runner stays idle
     * until an outside call such as a jump or selectStage sets pc and advances.
     */
    private void pause() {
        if (this.paused) {
            return;
        }
        this.running = false;
        this.hasPendingAction = false;
    }

    /**
     * Hands the opcode at pc over to execute: the run loop ends and execute handles that line each
     * frame until it calls advance.
     */
    private void beginWait() {
        if (this.paused) {
            return;
        }
        this.hasPendingAction = true;
        this.running = false;
    }

    // Runs opcodes until one waits, then ticks every waiting opcode collected by a parallel block
    public final void updateBranches() {
        // Each executeOp either advances, so the loop goes on, or clears running; one frame can
        // therefore run many instant lines in a row.
        while (this.running) {
            this.executeOp();
        }
        if (this.inBranch) {
            // With paused set, advance calls made by branches that finish do not move pc or
            // restart the main loop.
            this.paused = true;
            boolean allDone = true;
            // The main script's wait flag, the opcode byte at pc and the main scriptArgs are saved
            // so they can be put back after the branches are ticked.
            final boolean hasPendingAction = this.hasPendingAction;
            final byte operator = this.script[this.pc][0];
            final int[] scriptArgs = this.scriptArgs;
            for (int n = 0; n < this.branchCount; ++n) {
                // A slot stays live while its counter is positive. A 3-frame delay ticks 3 to 2, 2
                // to 1, then 1 to 0, and only on the following frame is the slot skipped, so
                // allDone becomes true one frame after the last branch finishes.
                if (this.branchArgs[n][0] > 0) {
                    // The opcode byte of the current line is overwritten so that the switch in
                    // execute dispatches the branch's opcode with the branch's own registers; the
                    // line is restored right after the loop.
                    this.script[this.pc][0] = this.branchOps[n];
                    this.scriptArgs = this.branchArgs[n];
                    this.hasPendingAction = true;
                    this.execute();
                    allDone = false;
                }
            }
            this.script[this.pc][0] = operator;
            this.scriptArgs = scriptArgs;
            this.hasPendingAction = false;
            this.paused = false;
            // Once no slot is live the slot arrays are dropped, so the next 51 block allocates new
            // ones; in mode 0 the main script starts running again on the next call.
            if (allDone) {
                this.branchArgs = null;
                this.branchOps = null;
                this.inBranch = false;
                switch (this.branchMode) {
                    case 0: {
                        this.running = true;
                        break;
                    }
                }
            }
            // In mode 1 the main script kept going, so its own wait, if any, must keep ticking
            // through the execute call below.
            if (this.branchMode == 1) {
                this.hasPendingAction = hasPendingAction;
            }
        }
        // Ticks the main script's waiting opcode; it returns at once when nothing waits.
        this.execute();
    }

    // Per-frame update of the opcode that is currently waiting
    private void execute() {
        // Only opcodes that called beginWait get here; opcodes that advanced or paused leave the
        // flag cleared.
        if (!this.hasPendingAction) {
            return;
        }
        switch (this.script[this.pc][0]) {
            case 62: {
                // Once the scene wait ends, the script moves on and updateBranches runs again so
                // the following lines start in this same frame.
                if (GameScene.getInstance().waiting) {
                    GameScene.getInstance().updateWait();
                    break;
                }
                this.advance();
                this.updateBranches();
                break;
            }
            case 46: {
                // Money dialog: the script resumes once the popup has been dismissed.
                if (!GameScene.getInstance().popupVisible) {
                    this.advance();
                    break;
                }
                break;
            }
            case 71: {
                // While the choice menu is up this only forwards input and animates the overlay;
                // nothing here advances, so the script moves on through another call such as
                // jumpToResult.
                MessageDialog.getInstance().handleInput();
                if (GameScene.getInstance().effectActive) {
                    GameData.overlaySprite.advanceFrame();
                    break;
                }
                break;
            }
            case 2: {
                if (!GameScene.getInstance().popupVisible) {
                    GameScene.getInstance().effectActive = false;
                    this.advance();
                    break;
                }
                break;
            }
            case 79: {
                // Each frame with no popup showing, the game is saved and the result message is
                // shown when saveGame returns true; once a popup is up, consumeKey(16) closes it
                // and the script moves on.
                if (!GameScene.getInstance().popupVisible) {
                    if (GameData.getInstance().saveGame("xiaoyao_l1")) {
                        MessageDialog.getInstance().show(5, "存档成功!".toCharArray());
                        break;
                    }
                    break;
                }
                else if (GameCanvas.consumeKey(16)) {
                    GameScene.getInstance().popupVisible = false;
                    this.advance();
                    break;
                }
                break;
            }
            case 103: {
                // Only mode 1 of opcode 103 waits here: the duration counter in slot 1 runs down,
                // then the spawned copies are dropped.
                switch (this.scriptArgs[2]) {
                    case 1: {
                        --this.scriptArgs[1];
                        if (this.scriptArgs[1] <= 0) {
                            ScriptRunner.moving = false;
                            this.movers = null;
                            this.advance();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 39: {
                // Plain frame delay; an operand of 3 advances on the third tick, and 0 or a
                // negative value advances on the first.
                --this.scriptArgs[0];
                if (this.scriptArgs[0] <= 0) {
                    this.advance();
                    break;
                }
                break;
            }
            case 13: {
                // Runs until the overlay reaches its last frame. Zeroing slot 0 ends the slot when
                // this runs as a parallel branch, since updateBranches only ticks positive
                // counters.
                if (GameData.overlaySprite.isLastFrame()) {
                    GameScene.getInstance().effectActive = false;
                    this.advance();
                    this.scriptArgs[0] = 0;
                }
                GameData.overlaySprite.advanceFrame();
                break;
            }
            case 30: {
                // Waits for the block transition started by checkTrigger to clear, then resets the
                // scene state, rewinds pc to 0 and leaves the runner paused.
                if (!GameCanvas.getInstance().blockTransition) {
                    GameScene.getInstance().setState(0);
                    this.pc = 0;
                    this.pause();
                    break;
                }
                break;
            }
            case 33: {
                // Waits until no block transition is active, then raises the flag again and moves
                // on.
                if (!GameCanvas.getInstance().blockTransition) {
                    GameCanvas.getInstance().blockTransition = true;
                    this.advance();
                    break;
                }
                break;
            }
            case 32: {
                // Relative move: the sprite shifts by the fixed delta each frame, so dx 2 over 8
                // steps covers 16 pixels; follow 0 keeps the camera on the sprite.
                this.spriteManager.sprites[this.scriptArgs[1]].translate(this.scriptArgs[2], this.scriptArgs[3]);
                if (this.scriptArgs[5] == 0) {
                    GameScene.getInstance();
                    GameScene.followTarget(this.spriteManager.sprites[this.scriptArgs[1]].x, this.spriteManager.sprites[this.scriptArgs[1]].y);
                }
                --this.scriptArgs[0];
                if (this.scriptArgs[0] <= 0) {
                    // At the end the sprite takes direction 4, unless the script gave -1 as the
                    // direction.
                    if (this.scriptArgs[4] != -1) {
                        this.spriteManager.sprites[this.scriptArgs[1]].applyDirection(4);
                    }
                    this.advance();
                    break;
                }
                break;
            }
            case 10: {
                // Each frame moves by the remaining distance divided by the frames left, truncated
                // toward zero. Going from x 100 to 130 in 3 steps gives 10, then (130-110)/2 = 10,
                // then 10, and the last step always closes the gap because it divides by 1.
                this.scriptArgs[6] = -(this.spriteManager.sprites[this.scriptArgs[1]].x - this.scriptArgs[2]) / this.scriptArgs[0];
                this.scriptArgs[7] = -(this.spriteManager.sprites[this.scriptArgs[1]].y - this.scriptArgs[3]) / this.scriptArgs[0];
                this.spriteManager.sprites[this.scriptArgs[1]].translate(this.scriptArgs[6], this.scriptArgs[7]);
                if (this.scriptArgs[5] == 0) {
                    GameScene.getInstance();
                    GameScene.followTarget(this.spriteManager.sprites[this.scriptArgs[1]].x, this.spriteManager.sprites[this.scriptArgs[1]].y);
                }
                --this.scriptArgs[0];
                if (this.scriptArgs[0] <= 0) {
                    if (this.scriptArgs[4] != -1) {
                        this.spriteManager.sprites[this.scriptArgs[1]].applyDirection(4);
                    }
                    this.advance();
                    break;
                }
                break;
            }
            case 41: {
                // Camera pan toward a target offset with the same shrinking-division method, so
                // the last frame lands on the target before clamping.
                this.scriptArgs[3] = (this.scriptArgs[1] - GameScene.cameraX) / this.scriptArgs[0];
                this.scriptArgs[4] = (this.scriptArgs[2] - GameScene.cameraY) / this.scriptArgs[0];
                GameScene.cameraX += this.scriptArgs[3];
                GameScene.cameraY += this.scriptArgs[4];
                // Clamped to 0 through map width minus 240; a map 600 wide allows 0 to 360, and a
                // map narrower than 240 pins the camera at 0.
                GameScene.cameraX = ((GameScene.cameraX < 0) ? 0 : ((GameScene.cameraX > GameMap.getInstance().width - 240) ? ((GameMap.getInstance().width - 240 > 0) ? (GameMap.getInstance().width - 240) : 0) : GameScene.cameraX));
                GameScene.cameraY = ((GameScene.cameraY < 0) ? 0 : ((GameScene.cameraY > GameMap.getInstance().height - 320) ? ((GameMap.getInstance().height - 320 > 0) ? (GameMap.getInstance().height - 320) : 0) : GameScene.cameraY));
                --this.scriptArgs[0];
                if (this.scriptArgs[0] <= 0) {
                    this.advance();
                    break;
                }
                break;
            }
            case 31: {
                // Constant pan: the same offset is added each frame, then clamped like the target
                // pan above.
                GameScene.cameraX += this.scriptArgs[1];
                GameScene.cameraY += this.scriptArgs[2];
                GameScene.cameraX = ((GameScene.cameraX < 0) ? 0 : ((GameScene.cameraX > GameMap.getInstance().width - 240) ? ((GameMap.getInstance().width - 240 > 0) ? (GameMap.getInstance().width - 240) : 0) : GameScene.cameraX));
                GameScene.cameraY = ((GameScene.cameraY < 0) ? 0 : ((GameScene.cameraY > GameMap.getInstance().height - 320) ? ((GameMap.getInstance().height - 320 > 0) ? (GameMap.getInstance().height - 320) : 0) : GameScene.cameraY));
                --this.scriptArgs[0];
                if (this.scriptArgs[0] <= 0) {
                    this.advance();
                    break;
                }
                break;
            }
            case 95: {
                // Scrolling story screen: consumeKey(768) only resets the scroll offset to -450
                // and does not advance.
                if (GameCanvas.consumeKey(768)) {
                    GameScene.getInstance().scrollOffset = -450;
                    break;
                }
                break;
            }
            case 92: {
                final GameScene instance = GameScene.getInstance();
                // fadeStep counts ticks from 0, so the image stays up for 81 ticks before it is
                // cleared and the script moves on.
                ++instance.fadeStep;
                if (GameScene.getInstance().fadeStep > 80) {
                    GameScene.getInstance().showImage = false;
                    GameScene.getInstance().fadeStep = 0;
                    GameScene.getInstance().image = null;
                    GameScene.getInstance().setEffect((byte)(-1));
                    this.advance();
                    break;
                }
                break;
            }
            // Item gain and item loss share this wait: the script resumes once the popup is gone.
            case 5:
            case 98: {
                if (!GameScene.getInstance().popupVisible) {
                    this.advance();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Scene n reads its strings from "/s/d" + n + ".hy" and its script from "/s/e" + n + ".hy";
     * for n = 3 that is /s/d3.hy and /s/e3.hy.
     */
    public final void loadScene(final int n) {
        this.loadLocalStrings(new StringBuffer().append("d").append(n).toString());
        this.loadScriptData(new StringBuffer().append("e").append(n).toString());
    }

    public static void loadGlobalStrings() {
        try {
            final DataInputStream dataInputStream;
            final int count;
            // Each section is an unsigned byte count (0 to 255) followed by that many readUTF
            // strings; the three sections follow one another in a single stream.
            ScriptRunner.globalStrings = new String[count = (dataInputStream = new DataInputStream(getInstance().getClass().getResourceAsStream("/s/n.hy"))).readUnsignedByte()];
            for (int i = 0; i < count; ++i) {
                ScriptRunner.globalStrings[i] = dataInputStream.readUTF();
            }
            final int groupCount;
            ScriptRunner.stringGroups = new String[groupCount = dataInputStream.readUnsignedByte()][];
            for (short n = 0; n < ScriptRunner.stringGroups.length; ++n) {
                final int size = dataInputStream.readUnsignedByte();
                ScriptRunner.stringGroups[n] = new String[size];
                for (int j = 0; j < size; ++j) {
                    ScriptRunner.stringGroups[n][j] = dataInputStream.readUTF();
                }
            }
            final int commonCount;
            ScriptRunner.commonStrings = new String[commonCount = dataInputStream.readUnsignedByte()];
            for (int k = 0; k < commonCount; ++k) {
                ScriptRunner.commonStrings[k] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            // The stream is closed and a collection requested before the method returns; an
            // IOException is swallowed, leaving whatever was read so far.
            System.gc();
        }
        catch (IOException ex) {}
    }

    private void loadLocalStrings(final String str) {
        try {
            final DataInputStream dataInputStream;
            final int count;
            // Unlike the global tables, the local string count is a four-byte int.
            this.localStrings = new String[count = (dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/s/").append(str).append(".hy").toString()))).readInt()];
            for (int i = 0; i < count; ++i) {
                this.localStrings[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            System.gc();
        }
        catch (IOException ex) {}
    }

    private void loadScriptData(final String str) {
        this.pc = -1;
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/s/").append(str).append(".hy").toString()));
            // A four-byte line count, then for each line an unsigned byte length (0 to 255) and
            // that many raw bytes.
            this.script = new byte[dataInputStream.readInt()][];
            for (int i = 0; i < this.script.length; ++i) {
                final int length = dataInputStream.readUnsignedByte();
                this.script[i] = new byte[length];
                for (int j = 0; j < length; ++j) {
                    this.script[i][j] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
            System.gc();
        }
        catch (IOException ex) {}
    }

    /**
     * Label lines have the form [35, label, conditionCount, flagId, value, ...]; the first line
     * whose pairs all equal GameData.flags is chosen, and a count of 0 always matches. For
     * example, [35, 4, 2, 10, 1, 11, 0] matches label 4 only when flags[10] is 1 and flags[11] is
     * 0.
     */
    public final void jumpToLabel(final byte label) {
        for (int i = 0; i < this.script.length; ++i) {
            if (this.script[i][0] == 35 && this.script[i][1] == label) {
                boolean matches = true;
                for (int j = 0; j < this.script[i][2]; ++j) {
                    if (GameData.flags[this.script[i][(j << 1) + 3]] != this.script[i][(j << 1) + 4]) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    if (BattleData.detectionDisabled) {
                        BattleData.getInstance();
                        BattleData.startEncounters();
                    }
                    // pc points at the label line itself and advance steps past it, so execution
                    // starts at the line after.
                    this.pc = i;
                    this.advance();
                    return;
                }
            }
        }
    }

    /**
     * Same condition scan as jumpToLabel over opcode-37 lines, without restarting encounters.
     */
    public final void jumpToMarker(final byte marker) {
        for (int i = 0; i < this.script.length; ++i) {
            if (this.script[i][0] == 37 && this.script[i][1] == marker) {
                boolean matches = true;
                for (int j = 0; j < this.script[i][2]; ++j) {
                    if (GameData.flags[this.script[i][(j << 1) + 3]] != this.script[i][(j << 1) + 4]) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    this.pc = i;
                    this.advance();
                    return;
                }
            }
        }
        // As in jumpToLabel, no matching line changes nothing: the zone under the walker is checked
        // every frame, after the keys may have changed the scene state.
    }

    // Starts the opcode at pc; opcodes that take several frames call beginWait and are finished in execute()
    private void executeOp() {
        // Each case ends in advance, beginWait or pause, directly or through a helper; anything
        // stored in scriptArgs must be set before beginWait, because execute reads it from the
        // next frame on.
        switch (this.script[this.pc][0]) {
            case 1: {
                // Centers the camera on a map point by subtracting 120 and 160, then clamps. In
                // this form the upper clamp is used only when map width minus 240 is non-negative,
                // so on a narrower map a positive offset is kept as it is.
                final int x = RandomUtil.combineBytes(this.script[this.pc][1], this.script[this.pc][2]);
                final int y = RandomUtil.combineBytes(this.script[this.pc][3], this.script[this.pc][4]);
                GameScene.cameraX = x - 120;
                GameScene.cameraY = y - 160;
                GameScene.cameraX = ((GameScene.cameraX < 0) ? 0 : ((GameScene.cameraX > GameMap.getInstance().width - 240 && GameMap.getInstance().width - 240 >= 0) ? (GameMap.getInstance().width - 240) : GameScene.cameraX));
                GameScene.cameraY = ((GameScene.cameraY < 0) ? 0 : ((GameScene.cameraY > GameMap.getInstance().height - 320 && GameMap.getInstance().height - 320 >= 0) ? (GameMap.getInstance().height - 320) : GameScene.cameraY));
                this.advance();
                break;
            }
            case 2: {
                // Dialogue line: [2, speaker, unsigned string index, portraitMode, action]; a
                // portraitMode of -1 keeps the current portrait.
                final byte speaker = this.script[this.pc][1];
                final String text = this.localStrings[this.script[this.pc][2] & 0xFF];
                final byte portraitMode = this.script[this.pc][3];
                final byte action = this.script[this.pc][4];
                if (portraitMode != -1) {
                    // A positive speaker loads a portrait image by number. Negative speakers pick
                    // a preloaded head image instead, and speaker 0 keeps the current portrait.
                    // For example, speaker -1 maps to index 0 and speaker -3 maps to index 2.
                    if (speaker > 0) {
                        MessageDialog.portrait = RandomUtil.loadImage(new StringBuffer().append("/u/").append(speaker).toString());
                    }
                    else if (speaker < 0) {
                        MessageDialog.portrait = GameMenuScreen.headImages[-(speaker + 1)];
                    }
                }
                // In draw mode 0 an action other than -1 also plays the overlay animation above
                // the speaker through startMenu; the scroll offset is 45 there and 55 otherwise.
                if (GameScene.getInstance().drawMode == 0) {
                    if (action != -1) {
                        this.startMenu(speaker, action);
                    }
                    MessageDialog.getInstance().setScrollOffset(45);
                }
                else {
                    MessageDialog.getInstance().setScrollOffset(55);
                }
                MessageDialog.getInstance().show(speaker, text.toCharArray());
                this.beginWait();
                break;
            }
            case 4: {
                this.skipScript();
                break;
            }
            case 5: {
                // Kind 0 adds a consumable and kind 1 equipment; either way the script waits in
                // execute for the popup to close.
                final byte kind = this.script[this.pc][1];
                final byte id = this.script[this.pc][2];
                final byte count = this.script[this.pc][3];
                switch (kind) {
                    case 0: {
                        BattleData.getInstance().addConsumable(id, count);
                        MessageDialog.getInstance().showDialog("获得物品:".toCharArray(), new StringBuffer().append(GameData.itemNames[id]).append("X").append(count).toString().toCharArray());
                        break;
                    }
                    case 1: {
                        BattleData.getInstance().addItem(id, count);
                        MessageDialog.getInstance().showDialog("获得装备:".toCharArray(), new StringBuffer().append(GameData.equipNames[id]).append("X").append(count).toString().toCharArray());
                        break;
                    }
                }
                this.beginWait();
                break;
            }
            case 9: {
                final byte actorId = this.script[this.pc][1];
                final byte direction = this.script[this.pc][2];
                final byte follow = this.script[this.pc][3];
                // The sprite is located by its auxByte; findSpriteIndex gives 0 on a miss, so that
                // case turns sprite 0.
                this.scriptArgs[0] = this.findSpriteIndex(actorId);
                this.spriteManager.sprites[this.scriptArgs[0]].setDirection(direction);
                this.spriteManager.sprites[this.scriptArgs[0]].setSequence(direction);
                if (follow == 0) {
                    GameScene.getInstance();
                    GameScene.followTarget(this.spriteManager.sprites[this.scriptArgs[0]].x, this.spriteManager.sprites[this.scriptArgs[0]].y);
                }
                this.spriteManager.sprites[this.scriptArgs[0]].setHidden(true);
                this.advance();
                break;
            }
            case 10: {
                final byte actorId = this.script[this.pc][1];
                final int x = RandomUtil.combineBytes(this.script[this.pc][2], this.script[this.pc][3]);
                final int y = RandomUtil.combineBytes(this.script[this.pc][4], this.script[this.pc][5]);
                final byte direction = this.script[this.pc][6];
                final byte steps = this.script[this.pc][7];
                final byte follow = this.script[this.pc][8];
                final int index = this.scriptArgs[1] = this.findSpriteIndex(actorId);
                this.spriteManager.sprites[this.scriptArgs[1]].setHidden(true);
                // With 0 steps the sprite jumps straight to the target. Otherwise the registers
                // are laid out for execute as [0] steps, [1] sprite index, [2] and [3] target, [4]
                // direction, [5] follow, with [6] and [7] used as each frame's delta.
                if (steps == 0) {
                    this.spriteManager.sprites[index].setPosition(x, y);
                    if (direction != -1) {
                        this.spriteManager.sprites[index].setDirectionFor(4, direction);
                    }
                    this.spriteManager.sprites[index].frameIndex = 0;
                    if (follow == 0) {
                        GameScene.getInstance();
                        GameScene.followTarget(x, y);
                    }
                    this.advance();
                    break;
                }
                this.scriptArgs[2] = x;
                this.scriptArgs[3] = y;
                this.scriptArgs[4] = direction;
                this.scriptArgs[0] = steps;
                this.scriptArgs[5] = follow;
                if (direction != -1) {
                    this.spriteManager.sprites[this.scriptArgs[1]].setDirectionFor(5, direction);
                }
                this.spriteManager.sprites[index].frameIndex = 0;
                this.beginWait();
                break;
            }
            case 11: {
                this.pc += this.script[this.pc][1];
                this.advance();
                break;
            }
            case 13: {
                // startMenu waits itself; execute case 13 advances once the overlay animation
                // reaches its last frame.
                this.startMenu(this.script[this.pc][1], this.script[this.pc][2]);
                break;
            }
            case 15: {
                final byte actorId = this.script[this.pc][1];
                this.scriptArgs[0] = this.findSpriteIndex(actorId);
                this.spriteManager.sprites[this.scriptArgs[0]].hidden = true;
                this.advance();
                break;
            }
            case 17: {
                final byte memberId = this.script[this.pc][1];
                BattleData.getInstance().addMember(memberId);
                BattleScreen.getInstance();
                // Resets the battle slot of the last entry in partyIds after the member is added.
                BattleScreen.resetSlot(BattleData.partyIds[BattleData.partyIds.length - 1]);
                this.spriteManager.sprites[this.findSpriteIndex(memberId)].setHidden(true);
                this.advance();
                break;
            }
            case 18: {
                final byte memberId = this.script[this.pc][1];
                final byte state = this.script[this.pc][2];
                BattleData.getInstance();
                BattleData.removeMember(memberId);
                this.spriteManager.sprites[this.findSpriteIndex(memberId)].setHidden(state == 0);
                this.advance();
                break;
            }
            case 30: {
                // Line form: [30, stage, kind, conditionCount, pairs, x(2), y(2), mode]. With one
                // pair, x is at bytes 6 and 7, y at 8 and 9 and mode at 10, which is what the
                // (count << 1) offsets compute.
                final byte[][] conditions = new byte[this.script[this.pc][3]][2];
                for (int i = 0; i < this.script[this.pc][3]; ++i) {
                    conditions[i][0] = this.script[this.pc][4 + (i << 1)];
                    conditions[i][1] = this.script[this.pc][5 + (i << 1)];
                }
                this.checkTrigger(this.script[this.pc][2], RandomUtil.combineBytes(this.script[this.pc][(this.script[this.pc][3] << 1) + 4], this.script[this.pc][(this.script[this.pc][3] << 1) + 5]), RandomUtil.combineBytes(this.script[this.pc][(this.script[this.pc][3] << 1) + 6], this.script[this.pc][(this.script[this.pc][3] << 1) + 7]), this.script[this.pc][(this.script[this.pc][3] << 1) + 8]);
                break;
            }
            case 31: {
                final byte dx = this.script[this.pc][1];
                final byte dy = this.script[this.pc][2];
                final byte steps = this.script[this.pc][3];
                this.scriptArgs[1] = dx;
                this.scriptArgs[2] = dy;
                this.scriptArgs[0] = steps;
                this.beginWait();
                break;
            }
            case 32: {
                final byte actorId = this.script[this.pc][1];
                final byte dx = this.script[this.pc][2];
                final byte dy = this.script[this.pc][3];
                final byte direction = this.script[this.pc][4];
                final byte steps = this.script[this.pc][5];
                final byte follow = this.script[this.pc][6];
                this.scriptArgs[1] = this.findSpriteIndex(actorId);
                this.scriptArgs[2] = dx;
                this.scriptArgs[3] = dy;
                this.scriptArgs[4] = direction;
                this.scriptArgs[0] = steps;
                this.scriptArgs[5] = follow;
                if (direction != -1) {
                    this.spriteManager.sprites[this.scriptArgs[1]].setDirectionFor(5, direction);
                }
                this.spriteManager.sprites[this.scriptArgs[1]].setHidden(true);
                this.beginWait();
                break;
            }
            case 33: {
                this.sendEvent(this.script[this.pc][1]);
                break;
            }
            case 36: {
                final byte flagId = this.script[this.pc][1];
                final byte value = this.script[this.pc][2];
                // The written flag's id becomes levelThreshold, which later checkTrigger scans and
                // opcode-65 tests compare against.
                ScriptRunner.levelThreshold = flagId;
                GameData.flags[flagId] = value;
                this.advance();
                break;
            }
            case 39: {
                final byte frames = this.script[this.pc][1];
                this.scriptArgs[0] = frames;
                this.beginWait();
                break;
            }
            case 40: {
                // Line form: [40, count, id, id, ...]; the ids replace the whole party list.
                final byte[] party = new byte[this.script[this.pc][1]];
                for (byte idx = 0; idx < party.length; ++idx) {
                    party[idx] = this.script[this.pc][idx + 2];
                }
                BattleData.getInstance();
                BattleData.setPartyIds(party);
                this.advance();
                break;
            }
            case 41: {
                final int index = this.findSpriteIndex(this.script[this.pc][1]);
                // Target camera offset that puts the sprite at 120, 160 from the top-left; 0 steps
                // snaps and clamps at once, more steps pan in execute.
                final int offsetX = this.spriteManager.sprites[index].x - 120;
                final int offsetY = this.spriteManager.sprites[index].y - 160;
                final byte steps = this.script[this.pc][2];
                if (steps == 0) {
                    GameScene.cameraX = offsetX;
                    GameScene.cameraY = offsetY;
                    GameScene.cameraX = ((GameScene.cameraX < 0) ? 0 : ((GameScene.cameraX > GameMap.getInstance().width - 240 && GameMap.getInstance().width - 240 >= 0) ? (GameMap.getInstance().width - 240) : GameScene.cameraX));
                    GameScene.cameraY = ((GameScene.cameraY < 0) ? 0 : ((GameScene.cameraY > GameMap.getInstance().height - 320 && GameMap.getInstance().height - 320 >= 0) ? (GameMap.getInstance().height - 320) : GameScene.cameraY));
                    this.advance();
                    break;
                }
                this.scriptArgs[1] = offsetX;
                this.scriptArgs[2] = offsetY;
                this.scriptArgs[0] = steps;
                this.beginWait();
                break;
            }
            case 42: {
                this.attachSprite(this.script[this.pc][1], RandomUtil.combineBytes(this.script[this.pc][2], this.script[this.pc][3]), RandomUtil.combineBytes(this.script[this.pc][4], this.script[this.pc][5]), this.script[this.pc][6], this.script[this.pc][7]);
                break;
            }
            case 45: {
                final byte flagId = this.script[this.pc][1];
                ++GameData.flags[flagId];
                this.advance();
                break;
            }
            case 46: {
                // Kind 0 takes gold away and kind 1 adds it, using the two-byte amount; other
                // kinds show nothing but still wait.
                final byte kind = this.script[this.pc][1];
                final byte high = this.script[this.pc][2];
                final byte low = this.script[this.pc][3];
                final int amount = RandomUtil.combineBytes(high, low);
                switch (kind) {
                    case 0: {
                        BattleData.getInstance();
                        BattleData.addGold(-amount);
                        MessageDialog.getInstance().showDialog("失去金钱:".toCharArray(), new StringBuffer().append("").append(amount).toString().toCharArray());
                        break;
                    }
                    case 1: {
                        BattleData.getInstance();
                        BattleData.addGold(amount);
                        MessageDialog.getInstance().showDialog("获得金钱:".toCharArray(), new StringBuffer().append("").append(amount).toString().toCharArray());
                        break;
                    }
                }
                this.beginWait();
                break;
            }
            case 49: {
                for (byte n = 0; n < BattleData.partyIds.length; ++n) {
                    // Every party member is put on the same map point with the same sequence.
                    BattleData.actors[BattleData.partyIds[n]].setPosition(RandomUtil.combineBytes(this.script[this.pc][1], this.script[this.pc][2]), RandomUtil.combineBytes(this.script[this.pc][3], this.script[this.pc][4]));
                    BattleData.actors[BattleData.partyIds[n]].setSequence(this.script[this.pc][5]);
                }
                this.advance();
                break;
            }
            case 50: {
                // Queues the menu scene, restarts music 0 and leaves the runner paused.
                GameCanvas.getInstance().setNextScene(MenuScreen.getInstance());
                Music.stop();
                Music.select(0);
                this.pause();
                break;
            }
            case 51: {
                // Collect every waiting opcode up to the closing 52 so they can run side by side
                if (this.branchArgs == null) {
                    this.branchArgs = new int[20][10];
                    this.branchOps = new byte[20];
                }
                int next;
                // Each line up to the closing 52 is started at once: instant lines take effect
                // now, and lines that begin waiting leave hasPendingAction true so that their
                // registers are copied to a slot.
                for (next = this.pc + 1; this.script[next][0] != 52; ++next) {
                    this.pc = next;
                    this.executeOp();
                    if (this.hasPendingAction) {
                        for (byte slot = 0; slot < this.branchArgs.length; ++slot) {
                            // A slot whose counter is 0 counts as free; once all 20 hold counters,
                            // further waiting lines are started but not recorded.
                            if (this.branchArgs[slot][0] == 0) {
                                this.branchOps[slot] = this.script[this.pc][0];
                                for (byte k = 0; k < 10; ++k) {
                                    this.branchArgs[slot][k] = this.scriptArgs[k];
                                }
                                break;
                            }
                        }
                    }
                }
                // Scans down from the last slot so branchCount covers the highest occupied one;
                // with no occupied slot it keeps its previous value.
                for (byte last = (byte)(this.branchArgs.length - 1); last >= 0; --last) {
                    if (this.branchArgs[last][0] != 0) {
                        this.branchCount = last + 1;
                        break;
                    }
                }
                this.pc = next - 1;
                this.advance();
                break;
            }
            case 52: {
                this.branchMode = this.script[this.pc][1];
                this.inBranch = true;
                // Steps past the 52 line directly instead of through advance; mode 0 then stops
                // the loop until the branches finish, and mode 1 runs the next line at once.
                ++this.pc;
                switch (this.branchMode) {
                    case 0: {
                        this.running = false;
                        break;
                    }
                    case 1: {
                        this.running = true;
                        break;
                    }
                }
                break;
            }
            case 58: {
                GameScene.getInstance().setEffect(this.script[this.pc][1]);
                this.advance();
                break;
            }
            case 60: {
                // -1 ends shaking and restores the saved camera, 1 starts an open-ended shake, and
                // 2 starts a timed shake whose operand goes in slot 3 and then waits.
                this.scriptArgs[0] = this.script[this.pc][1];
                switch (this.scriptArgs[0]) {
                    case -1: {
                        GameScene.cameraShake = false;
                        GameScene.cameraX = GameScene.savedCameraX;
                        GameScene.cameraY = GameScene.savedCameraY;
                        this.advance();
                        break;
                    }
                    case 1: {
                        GameScene.cameraShake = true;
                        GameScene.savedCameraX = GameScene.cameraX;
                        GameScene.savedCameraY = GameScene.cameraY;
                        this.advance();
                        break;
                    }
                    case 2: {
                        GameScene.cameraShake = true;
                        GameScene.timedShake = true;
                        GameScene.savedCameraX = GameScene.cameraX;
                        GameScene.savedCameraY = GameScene.cameraY;
                        this.scriptArgs[3] = this.script[this.pc][2];
                        this.beginWait();
                        break;
                    }
                }
                break;
            }
            case 62: {
                GameScene.getInstance().requestWait();
                this.beginWait();
                break;
            }
            case 63: {
                for (short n = 0; n < this.spriteManager.sprites.length; ++n) {
                    // Sprites of kind 4 are cast to Fighter; operand 0 pauses and hides them all,
                    // and any other value resumes them, shows them and resets their mode to 0.
                    if (this.spriteManager.sprites[n].kind == 4) {
                        if (this.script[this.pc][1] == 0) {
                            ((Fighter)this.spriteManager.sprites[n]).paused = true;
                            this.spriteManager.sprites[n].hidden = true;
                        }
                        else {
                            ((Fighter)this.spriteManager.sprites[n]).paused = false;
                            this.spriteManager.sprites[n].hidden = false;
                            ((Fighter)this.spriteManager.sprites[n]).mode = 0;
                        }
                    }
                }
                this.advance();
                break;
            }
            case 65: {
                boolean jump = false;
                // Line form: [65, id, flagId, limit]. The jump is taken when levelThreshold
                // exceeds flagId, or when the flag has reached limit or is negative; with limit 3,
                // flag values 0 to 2 fall through and 3 jumps.
                if (ScriptRunner.levelThreshold > this.script[this.pc][2]) {
                    jump = true;
                }
                if (GameData.flags[this.script[this.pc][2]] >= this.script[this.pc][3] || GameData.flags[this.script[this.pc][2]] <= -1) {
                    jump = true;
                }
                if (jump) {
                    // The search starts at pc, so only a later opcode-66 line with the same id is
                    // a target; advance then continues after it, and when none exists the next
                    // line runs.
                    for (int n = this.pc; n < this.script.length; ++n) {
                        if (this.script[n][0] == 66 && this.script[n][1] == this.script[this.pc][1]) {
                            this.pc = n;
                            break;
                        }
                    }
                }
                this.advance();
                break;
            }
            case 70: {
                switch (this.script[this.pc][1]) {
                    case 0: {
                        GameScene.getInstance().fillBlack = true;
                        break;
                    }
                    case 1: {
                        GameScene.getInstance().fillBlack = false;
                        break;
                    }
                }
                this.advance();
                break;
            }
            case 71: {
                // Line form: [71, speaker, optionCount, state, two-byte string indices...]. The
                // state goes to MessageDialog.lastState, which jumpToResult matches against
                // opcode-72 lines.
                MessageDialog.getInstance().selectedChoice = 1;
                MessageDialog.lastState = this.script[this.pc][3];
                byte speaker = this.script[this.pc][1];
                final String[] options = new String[this.script[this.pc][2]];
                for (short n = 0; n < options.length; ++n) {
                    final int index = RandomUtil.combineBytes(this.script[this.pc][4 + (n << 1)], this.script[this.pc][5 + (n << 1)]);
                    options[n] = this.localStrings[index];
                }
                // Speaker -7 is shown as speaker 2 without the overlay animation; other speakers
                // also start the overlay with action 0. showChoices still gets the raw operand as
                // its second argument.
                switch (speaker) {
                    case -7: {
                        speaker = 2;
                        break;
                    }
                    default: {
                        this.startMenu(speaker, (byte)0);
                        break;
                    }
                }
                MessageDialog.getInstance().setScrollOffset(45);
                MessageDialog.getInstance().showChoices(speaker, this.script[this.pc][1], options);
                this.beginWait();
                break;
            }
            case 73: {
                // Prepares the shop screen from GameData.menuData and the character type, switches
                // the scene to state 5 and waits.
                GameMenuScreen.getInstance().resetState();
                final byte charType = this.script[this.pc][1];
                GameMenuScreen.cursorIndex = 0;
                GameMenuScreen.scrollTop = 0;
                GameMenuScreen.getInstance().setShopIndex(GameData.menuData);
                GameMenuScreen.getInstance().setCharType(charType);
                GameMenuScreen.getInstance().loadShopItems();
                GameScene.getInstance().setState(5);
                this.beginWait();
                break;
            }
            case 76: {
                final byte first = this.script[this.pc][1];
                final byte second = this.script[this.pc][2];
                final byte third = this.script[this.pc][3];
                final byte fourth = this.script[this.pc][4];
                // Sets up a battle with four operands and switches to state 3; the runner pauses,
                // so the script resumes only through an outside call.
                BattleScreen.getInstance().setup(first, second, third, fourth);
                GameScene.getInstance().setState(3);
                this.pause();
                break;
            }
            case 77: {
                final byte selection = this.script[this.pc][1];
                // -1 closes music; any other value stops the current track and selects that one.
                if (selection != -1) {
                    Music.stop();
                    Music.select(selection);
                }
                else {
                    Music.close();
                }
                this.advance();
                break;
            }
            case 78: {
                final byte actorId = this.script[this.pc][1];
                final byte state = this.script[this.pc][2];
                // Only sprites of kind 2 are searched; without a match, sprite 0 is shown or
                // hidden.
                this.scriptArgs[0] = this.findNpcIndex(actorId);
                if (state == 0) {
                    this.spriteManager.sprites[this.scriptArgs[0]].hidden = true;
                }
                else {
                    this.spriteManager.sprites[this.scriptArgs[0]].hidden = false;
                }
                this.advance();
                break;
            }
            case 79: {
                this.beginWait();
                break;
            }
            case 81: {
                this.refreshInventory();
                break;
            }
            case 82: {
                this.jumpIfLevel(this.script[this.pc][1], this.script[this.pc][2], this.script[this.pc][3]);
                break;
            }
            case 83: {
                this.jumpIfHasItem(this.script[this.pc][1]);
                break;
            }
            case 84: {
                if (this.script[this.pc][1] == 0) {
                    BattleData.getInstance();
                    BattleData.stopEncounters();
                }
                else {
                    BattleData.getInstance();
                    BattleData.startEncounters();
                }
                this.advance();
                break;
            }
            case 86: {
                this.jumpIfCount();
                break;
            }
            case 87: {
                this.jumpIfFlag();
                break;
            }
            case 88: {
                GameScene.getInstance().showText = true;
                // Text overlay: the string index is the unsigned fifth operand, and the position
                // comes from two two-byte values.
                GameScene.getInstance().scrollText = this.localStrings[this.script[this.pc][5] & 0xFF];
                GameScene.getInstance().textX = RandomUtil.combineBytes(this.script[this.pc][1], this.script[this.pc][2]);
                GameScene.getInstance().textY = RandomUtil.combineBytes(this.script[this.pc][3], this.script[this.pc][4]);
                this.advance();
                break;
            }
            case 89: {
                GameScene.getInstance().showText = false;
                GameScene.getInstance().textOffset = 0;
                this.advance();
                break;
            }
            case 90: {
                BattleScreen.battleType = this.script[this.pc][1];
                this.advance();
                break;
            }
            case 91: {
                switch (this.script[this.pc][1]) {
                    // Only sub-operand 1 does anything: a negative purchaseCounts[0] skips ahead,
                    // otherwise a purchase is started in scene state 7 and the script waits.
                    case 1: {
                        if (PurchaseState.purchaseCounts[0] < 0) {
                            this.advance();
                            break;
                        }
                        PurchaseState.getInstance().start(PurchaseState.getInstance().initialZero, 2);
                        GameScene.getInstance().setState(7);
                        this.beginWait();
                        break;
                    }
                }
                break;
            }
            case 92: {
                GameScene.getInstance().showImage = true;
                // Loads "/u/insert" followed by the operand and waits while execute counts the
                // fade.
                GameScene.getInstance().image = RandomUtil.loadImage(new StringBuffer().append("/u/insert").append(this.script[this.pc][1]).toString());
                this.beginWait();
                break;
            }
            case 93: {
                final byte target = this.script[this.pc][1];
                switch (target) {
                    case 0: {
                        GameCanvas.getInstance().setNextScene(MenuScreen.getInstance());
                        break;
                    }
                }
                this.beginWait();
                break;
            }
            case 94: {
                this.jumpIfChoice(this.script[this.pc][1]);
                break;
            }
            case 95: {
                Music.stop();
                Music.select(0);
                GameScene.getInstance().image = RandomUtil.loadImage("/u/start_Back");
                // Operands 1 to 3 pick the intro, story or ending text with its own scroll end
                // value; any other value keeps the previous text.
                switch (this.script[this.pc][1]) {
                    case 1: {
                        GameScene.getInstance().scrollChars = GameScene.getInstance().introText.toCharArray();
                        GameScene.getInstance().scrollEnd = -295;
                        break;
                    }
                    case 2: {
                        GameScene.getInstance().scrollChars = GameScene.getInstance().storyText.toCharArray();
                        GameScene.getInstance().scrollEnd = -310;
                        break;
                    }
                    case 3: {
                        GameScene.getInstance().scrollChars = GameScene.getInstance().endingText.toCharArray();
                        GameScene.getInstance().scrollEnd = -275;
                        break;
                    }
                }
                GameScene.getInstance().scrollingStory = true;
                this.beginWait();
                break;
            }
            case 96: {
                this.setFlag(this.script[this.pc][1], this.script[this.pc][2]);
                this.advance();
                break;
            }
            case 97: {
                for (int n = 0; n < BattleData.partyIds.length; ++n) {
                    final byte member = BattleData.partyIds[n];
                    // Members already at 99 are skipped; others gain the operand and are capped,
                    // so 97 plus 5 gives 99, then their stats are recomputed and hp and mp
                    // refilled to the new maximums.
                    if (BattleData.levels[member] < 99) {
                        BattleData.levels[member] += this.script[this.pc][1];
                        if (BattleData.levels[member] >= 99) {
                            BattleData.levels[member] = 99;
                        }
                        BattleData.getInstance();
                        BattleData.computeStats(member);
                        BattleData.maxHp[member] = BattleData.actorStats[member][4];
                        BattleData.maxMp[member] = BattleData.actorStats[member][3];
                    }
                }
                this.advance();
                break;
            }
            case 98: {
                final byte kind = this.script[this.pc][1];
                final byte id = this.script[this.pc][2];
                final byte count = this.script[this.pc][3];
                // Mirror of opcode 5: kind 0 removes consumables and kind 1 equipment, then the
                // script waits for the popup.
                switch (kind) {
                    case 0: {
                        BattleData.getInstance().removeConsumable(id, count);
                        MessageDialog.getInstance().showDialog("失去物品:".toCharArray(), new StringBuffer().append(GameData.itemNames[id]).append("X").append(count).toString().toCharArray());
                        break;
                    }
                    case 1: {
                        BattleData.getInstance().removeItem(id, count);
                        MessageDialog.getInstance().showDialog("失去装备:".toCharArray(), new StringBuffer().append(GameData.equipNames[id]).append("X").append(count).toString().toCharArray());
                        break;
                    }
                }
                this.beginWait();
                break;
            }
            case 101: {
                BattleScreen.pendingEvent = null;
                final byte count = this.script[this.pc][1];
                BattleScreen.unlockTarget = this.script[this.pc][2];
                // Each listed id becomes a [id, 0] pair for the battle screen, replacing any
                // earlier list.
                BattleScreen.pendingEvent = new byte[count][2];
                for (int n = 0; n < count; ++n) {
                    BattleScreen.pendingEvent[n][0] = this.script[this.pc][n + 3];
                    BattleScreen.pendingEvent[n][1] = 0;
                }
                this.advance();
                break;
            }
            case 103: {
                // Line form: [103, actor, sequence, pointCount, mode, duration, points of four
                // bytes]; mode -1 only removes any spawned copies.
                final byte mode = this.script[this.pc][4];
                if (mode == -1) {
                    ScriptRunner.moving = false;
                    this.movers = null;
                    this.advance();
                    break;
                }
                final byte actorId = this.script[this.pc][1];
                final byte sequence = this.script[this.pc][2];
                final short[][] points = new short[this.script[this.pc][3]][2];
                final byte duration = this.script[this.pc][5];
                for (short n = 0; n < points.length; ++n) {
                    points[n][0] = (short)RandomUtil.combineBytes(this.script[this.pc][6 + (n << 2)], this.script[this.pc][7 + (n << 2)]);
                    points[n][1] = (short)RandomUtil.combineBytes(this.script[this.pc][8 + (n << 2)], this.script[this.pc][9 + (n << 2)]);
                }
                this.startMoves(actorId, sequence, points, duration, mode);
                break;
            }
            case 105: {
                GameScene.transitionType = this.script[this.pc][1];
                // -1 turns the transition off, 1 starts it and moves on, and 2 starts it from
                // fadeAlpha 0 and waits.
                switch (GameScene.transitionType) {
                    case -1: {
                        GameScene.getInstance().transitioning = false;
                        this.advance();
                        break;
                    }
                    case 1: {
                        GameScene.getInstance().transitioning = true;
                        GameScene.getInstance().transitionColor = RandomUtil.combineBytes(this.script[this.pc][2], this.script[this.pc][3]);
                        GameScene.getInstance().transitionSpeed = RandomUtil.combineBytes(this.script[this.pc][4], this.script[this.pc][5]);
                        this.advance();
                        break;
                    }
                    case 2: {
                        GameScene.getInstance().fadeAlpha = 0;
                        GameScene.getInstance().transitioning = true;
                        GameScene.getInstance().transitionColor = RandomUtil.combineBytes(this.script[this.pc][2], this.script[this.pc][3]);
                        GameScene.getInstance().transitionSpeed = RandomUtil.combineBytes(this.script[this.pc][4], this.script[this.pc][5]);
                        this.beginWait();
                        break;
                    }
                }
                break;
            }
            case 106: {
                BattleScreen.getInstance().startTransition(this.script[this.pc][1], 1);
                this.beginWait();
                break;
            }
            case 107: {
                BattleScreen.getInstance().baseLevel = this.script[this.pc][1];
                this.advance();
                break;
            }
            case 108: {
                BattleScreen.getInstance().encounterType = this.script[this.pc][1];
                this.advance();
                break;
            }
        }
    }

    private void attachSprite(final int actorId, final int x, final int y, final int sequence, final byte mode) {
        SpriteActor actor = null;
        for (byte n = 0; n < GameData.getInstance().sprites.length; ++n) {
            // Picks the first sprite whose flipX is set and whose auxByte equals the id; when the
            // last sprite does not match, the method returns without advancing.
            if (GameData.getInstance().sprites[n].flipX && GameData.getInstance().sprites[n].auxByte == actorId) {
                actor = GameData.getInstance().sprites[n];
                break;
            }
            if (n == GameData.getInstance().sprites.length - 1) {
                return;
            }
        }
        actor.setSequence(sequence);
        // The sprite is reinitialised from a four-byte record carrying the mode and the id.
        actor.readData(new byte[] { 0, 0, mode, (byte)actorId });
        // A point of 0, 0 keeps the sprite where it is.
        if (x != 0 || y != 0) {
            actor.setPosition(x, y);
        }
        this.advance();
    }

    /**
     * Ends the script: the scene goes to state 1 and the runner pauses. In draw mode 1 it switches
     * to battle state 3 instead and resets the draw mode and the battle flags.
     */
    private void skipScript() {
        GameScene.getInstance().setState(1);
        this.pause();
        if (GameScene.getInstance().drawMode == 1) {
            BattleScreen.isFirstRun = true;
            GameScene.getInstance().setState(3);
            GameScene.getInstance().drawMode = 0;
            BattleScreen.gameOver = false;
        }
    }

    private void startMenu(final byte actorId, final byte action) {
        GameData.clearAll();
        // Frame budget equals twice the sequence length, matching the frame delay of 2; a 6-frame
        // sequence gives 12.
        this.scriptArgs[0] = GameData.overlaySprite.sequences[action].length << 1;
        this.scriptArgs[1] = this.findSpriteIndex(actorId);
        GameData.overlaySprite.frameDelay = 2;
        GameData.overlaySprite.setSequence(action);
        // The overlay sits 6 pixels left of and 45 pixels above the speaker sprite's position.
        GameData.overlaySprite.setPosition(this.spriteManager.sprites[this.scriptArgs[1]].x - 6, this.spriteManager.sprites[this.scriptArgs[1]].y - 45);
        GameScene.getInstance().effectActive = true;
        this.beginWait();
    }

    /**
     * Every opcode-30 line for the stage sets pc to it, because the loop does not stop at a match,
     * so the last such line is the one the run loop executes next.
     */
    public final void selectStage(final byte stage) {
        this.stageId = stage;
        for (int i = 0; i < this.script.length; ++i) {
            if (this.script[i][0] == 30 && this.script[i][1] == stage) {
                this.pc = i - 1;
                this.advance();
            }
        }
    }

    private void checkTrigger(final byte kind, final int pendingX, final int pendingY, final byte pendingMode) {
        for (int i = 0; i < this.script.length; ++i) {
            // Matches a stage line whose first condition names the levelThreshold flag with its
            // current value. A match resumes after that line, or ends the script when kind is -1.
            if (this.script[i][0] == 30 && this.script[i][1] == this.stageId && GameData.flags[ScriptRunner.levelThreshold] == this.script[i][5] && this.script[i][4] == ScriptRunner.levelThreshold) {
                if (kind != -1) {
                    this.pc = i;
                    this.advance();
                    return;
                }
                this.skipScript();
                return;
            }
        }
        // Without a match, kind -1 just moves on; any other kind stores the pending position, mode
        // and kind on GameData and starts a block transition, which execute case 30 waits on.
        if (kind == -1) {
            this.advance();
            return;
        }
        this.spriteManager.pendingX = pendingX;
        this.spriteManager.pendingY = pendingY;
        this.spriteManager.pendingMode = pendingMode;
        this.spriteManager.pendingKind = kind;
        GameScene.getInstance().setEffect((byte)(-1));
        this.sendEvent(-1);
        this.beginWait();
    }

    private void sendEvent(final int eventId) {
        GameCanvas.getInstance().startBlockTransition(eventId);
        this.beginWait();
    }

    /**
     * Returns 0 when no sprite has the id, so callers then act on sprite 0.
     */
    private int findSpriteIndex(final int actorId) {
        for (int i = 0; i < this.spriteManager.sprites.length; ++i) {
            if (this.spriteManager.sprites[i].auxByte == actorId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Opcode-34 lines have the form [34, count, pairs], with pairs starting one byte earlier than
     * in label lines. A match resumes after the line without changing the scene state, and without
     * a match the script ends.
     */
    public final void skipToEnd() {
        for (int i = 0; i < this.script.length; ++i) {
            if (this.script[i][0] == 34) {
                boolean matches = true;
                for (int j = 0; j < this.script[i][1]; ++j) {
                    if (GameData.flags[this.script[i][(j << 1) + 2]] != this.script[i][(j << 1) + 3]) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    this.pc = i;
                    this.hasPendingAction = false;
                    this.running = true;
                    ++this.pc;
                    return;
                }
            }
        }
        this.skipScript();
    }

    /**
     * Looks for an opcode-72 line carrying the menu's state and the chosen option; with none, the
     * script ends.
     */
    public final void jumpToResult(final byte choice) {
        for (int i = 0; i < this.script.length; ++i) {
            if (this.script[i][0] == 72 && this.script[i][1] == MessageDialog.lastState && this.script[i][2] == choice) {
                this.pc = i;
                this.advance();
                return;
            }
        }
        this.skipScript();
    }

    private int findNpcIndex(final int actorId) {
        for (int i = 0; i < this.spriteManager.sprites.length; ++i) {
            if (this.spriteManager.sprites[i].kind == 2 && this.spriteManager.sprites[i].auxByte == actorId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Recomputes each party member's stats and sets max hp and mp from stat columns 4 and 3 before
     * moving on.
     */
    private void refreshInventory() {
        for (int i = 0; i < BattleData.partyIds.length; ++i) {
            final byte member = BattleData.partyIds[i];
            BattleData.getInstance();
            BattleData.computeStats(member);
            BattleData.maxHp[BattleData.partyIds[i]] = BattleData.actorStats[member][4];
            BattleData.maxMp[BattleData.partyIds[i]] = BattleData.actorStats[member][3];
        }
        this.advance();
    }

    /**
     * The branch value is 1 when BattleData.gold is at least the two-byte amount and 0 otherwise;
     * with an amount of 500 and 620 gold it is 1. The first opcode-82 line with this id whose
     * fourth operand equals that value is the target.
     */
    private void jumpIfLevel(final byte id, final byte high, final byte low) {
        boolean enough = false;
        final int required = RandomUtil.combineBytes(high, low);
        if (BattleData.gold >= required) {
            enough = true;
        }
        int n = 0;
        if (enough) {
            n = 1;
        }
        for (int i = 0; i < this.script.length; ++i) {
            if (this.script[i][0] == 82 && this.script[i][1] == id && this.script[i][4] == n) {
                this.pc = i;
                this.advance();
                return;
            }
        }
        this.skipScript();
    }

    /**
     * Targets opcode-83 lines for this item whose second operand holds the 0 or 1 result.
     */
    private void jumpIfHasItem(final byte itemId) {
        BattleData.getInstance();
        // The branch value comes from hasConsumable.
        final boolean hasEquip = BattleData.hasConsumable(itemId);
        int n = 0;
        if (hasEquip) {
            n = 1;
        }
        for (int i = 0; i < this.script.length; ++i) {
            if (this.script[i][0] == 83 && this.script[i][1] == itemId && this.script[i][2] == n) {
                // Once a matching line is found, one unit of itemId is removed through removeConsumable,
                // whether the result was 0 or 1.
                BattleData.getInstance().removeConsumable(itemId, 1);
                this.pc = i;
                this.advance();
                return;
            }
        }
        this.skipScript();
    }

    /**
     * The branch value is 1 when purchaseCounts[6] is negative; the first opcode-87 line carrying
     * that value is the target.
     */
    private void jumpIfFlag() {
        int n = 0;
        if (PurchaseState.purchaseCounts[6] < 0) {
            n = 1;
        }
        for (int i = 0; i < this.script.length; ++i) {
            if (this.script[i][0] == 87 && this.script[i][1] == n) {
                this.pc = i;
                this.advance();
                return;
            }
        }
        this.skipScript();
    }

    private void jumpIfCount() {
        // The party size is cast to a byte and matched against the first operand of opcode-86
        // lines.
        final byte count = (byte)BattleData.partyIds.length;
        for (int i = 0; i < this.script.length; ++i) {
            if (this.script[i][0] == 86 && this.script[i][1] == count) {
                this.pc = i;
                this.advance();
                return;
            }
        }
        this.skipScript();
    }

    /**
     * Only kind 1 reads purchaseCounts[0]; for other kinds the value stays 0, so the branch value
     * is always 0.
     */
    private void jumpIfChoice(final byte kind) {
        byte value = 0;
        if (kind == 1) {
            value = PurchaseState.purchaseCounts[0];
        }
        int n = 0;
        if (value < 0) {
            n = 1;
        }
        for (int i = 0; i < this.script.length; ++i) {
            if (this.script[i][0] == 94 && this.script[i][1] == kind && this.script[i][2] == n) {
                this.pc = i;
                this.advance();
                return;
            }
        }
        this.skipScript();
    }

    // Spawns copies of an actor at the given map points; mode 1 waits for the duration, mode 2 continues at once
    private void startMoves(final byte actorId, final byte sequence, final short[][] points, final byte duration, final byte mode) {
        this.scriptArgs[0] = this.findSpriteIndex(actorId);
        this.scriptArgs[1] = duration;
        this.scriptArgs[2] = mode;
        this.movers = new SpriteActor[points.length];
        for (int i = 0; i < this.movers.length; ++i) {
            // Each copy is built from the source sprite and placed at its point minus the camera
            // position at spawn time, so a point at x 300 with cameraX 120 is placed at 180.
            this.movers[i] = SpriteActor.createByKind(this.spriteManager.sprites[this.scriptArgs[0]]);
            this.movers[i].setPosition(points[i][0] - GameScene.cameraX, points[i][1] - GameScene.cameraY);
            this.movers[i].setSequence(sequence);
            this.movers[i].setHidden(true);
        }
        ScriptRunner.moving = true;
        // Mode 1 waits for the duration counted down in execute; mode 2 moves on and leaves the
        // copies in place while moving stays true.
        switch (this.scriptArgs[2]) {
            case 1: {
                this.beginWait();
                break;
            }
            case 2: {
                this.advance();
                break;
            }
        }
    }

    // Stores a value in the first free slot of the group, growing the group when every slot is taken
    public final void setFlag(final byte group, final byte value) {
        for (int i = 0; i < ScriptRunner.flagTable[group].length; ++i) {
            if (ScriptRunner.flagTable[group][i][0] == 0) {
                ScriptRunner.flagTable[group][i][0] = 1;
                ScriptRunner.flagTable[group][i][1] = value;
                return;
            }
            // When every slot is used, this ends at the last index, which triggers the growth
            // below; for an empty group the loop runs no pass and the check uses the value left by
            // an earlier call.
            this.flagIndex = i;
        }
        if (this.flagIndex == ScriptRunner.flagTable[group].length - 1) {
            // A full group of 3 becomes 4 slots, with the old pairs copied and [1, value] stored
            // in the new last slot.
            final byte[][] grown = new byte[ScriptRunner.flagTable[group].length + 1][2];
            for (int j = 0; j < grown.length - 1; ++j) {
                for (byte k = 0; k < 2; ++k) {
                    grown[j][k] = ScriptRunner.flagTable[group][j][k];
                }
            }
            grown[ScriptRunner.flagTable[group].length] = new byte[] { 1, value };
            ScriptRunner.flagTable[group] = grown;
        }
    }

    /**
     * True when any slot in the group is marked used.
     */
    public static boolean hasFlagSet(final int group) {
        for (int i = 0; i < ScriptRunner.flagTable[group].length; ++i) {
            if (ScriptRunner.flagTable[group][i][0] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares value bytes in every slot, used or not.
     */
    public static boolean hasValue(final int group, final int value) {
        for (int i = 0; i < ScriptRunner.flagTable[group].length; ++i) {
            if (ScriptRunner.flagTable[group][i][1] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new array holding the value byte of every slot, including unused ones.
     */
    public static byte[] getFlagValues(final int group) {
        final byte[] values = new byte[ScriptRunner.flagTable[group].length];
        for (int i = 0; i < ScriptRunner.flagTable[group].length; ++i) {
            values[i] = ScriptRunner.flagTable[group][i][1];
        }
        return values;
    }
}
