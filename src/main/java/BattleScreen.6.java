/*
 * Plays scripted battle effects frame by frame, with one private draw method per effect, and each
 * is meant to be called once per frame with the same Graphics. Every method is a small state
 * machine on phase. Case 0 arms the sprites and picks start and target points, the middle cases
 * move, draw and advance them, and the last case sets nextState to 1, often also setting enemies
 * to null. The enemies array is used in two halves: index i below length/2 is a moving piece, and
 * index i + length/2 is the effect sprite paired with it. The int argument n selects the side: 0
 * aims at the targets and poses the hero in players, and any other value aims at the players and
 * plays the recoil sequence on the current target.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Scene {
    /**
     * Each effect method replaces this with a new four-element array in its phase 0.
     */
    private byte[] deltas;
    public byte mode;
    /**
     * Step of the running effect; every draw method sets it to 1 after its setup call and only
     * moves it forward, so the caller must put it back to 0 before starting another effect.
     */
    private byte phase;
    private byte animFrame;
    private byte animSpeed;
    private byte timer;
    /**
     * Each effect sets this to 1 when it is finished. Some methods keep drawing in their final
     * phase after that, so the caller decides when to stop calling.
     */
    private byte nextState;
    public byte mode2;
    /**
     * Opposing side's sprites. targetIndex picks the one that recoils, and index i is paired with
     * enemies[i] in the per-slot effects.
     */
    private Sprite[] targets;
    /**
     * Frame counter shared by drawRound and drawFinale. drawRound resets it to 0 on leaving phase
     * 2, and drawFinale resets it when it sets nextState.
     */
    private short stepCount;
    /**
     * Two halves of equal length: slot i is a moving piece, and slot i + length/2 is the effect
     * shown where that piece lands. Several effects set it to null when they end, so it must be
     * filled again before the next effect.
     */
    private Sprite[] enemies;
    private Sprite[] displayUnits;
    /**
     * Only element 0 is used here, as a single impact or burst sprite that is positioned and
     * restarted by each effect.
     */
    private Sprite[] explosions;
    /**
     * Own side's sprites. heroIndex picks the one that poses, and index i is paired with
     * enemies[i] when n is not 0.
     */
    private Sprite[] players;
    /**
     * Per-slot flags for the targets side. A first column of -1 stops the pieces and effects for
     * that slot from being drawn while n is 0.
     */
    private byte[][] slotFlags2;
    private byte heroIndex;
    private byte targetIndex;
    /**
     * Landing x per piece in drawIntro. drawGuestTurn reuses it as fixed horizontal spreads around
     * one sprite.
     */
    private int[] offsetsX;
    private int[] offsetsY;
    /**
     * Static, so it can be seen outside this instance. drawIntro and drawRound set it to false
     * when their impact stage ends, and drawIntro sets it to true in its setup.
     */
    public static boolean bossAlert;
    private Image background;
    private Image foreground;
    private Sprite effectSprite;
    private boolean ready;
    /**
     * Indexed by BattleData.index[i], not by i, when n is not 0. A first column of -1 stops that
     * slot's pieces from being drawn, so index values must stay below 3.
     */
    public byte[][] slotFlags = new byte[3][2];
    /**
     * Set to true when a piece in drawHostTurn lands, and cleared only when that effect finishes.
     */
    private boolean paused = false;
    private byte subState;
    private boolean animating;
    private boolean alert;
    
    /**
     * Opening effect: each piece slides in from x 0 to a random point, its paired sprite plays at
     * that point, and then both halves play sequences 3 and 1 in place until all the second-half
     * sprites reach their last frames.
     */
    private void drawIntro(Graphics graphics) {
        switch (this.phase) {
            case 0: {
                // Only the first half of enemies gets a landing point, so these arrays are sized
                // to half the array length.
                this.offsetsX = new int[this.enemies.length / 2];
                this.offsetsY = new int[this.enemies.length / 2];
                int i;
                for (i = 0; i < this.enemies.length / 2; ++i) {
                    this.enemies[i].setSequence(2);
                    // The landing x is between 160 and 215 and the row is between 115 and 220. The
                    // piece starts at x 0 on the same row, so it moves only horizontally.
                    this.offsetsX[i] = RandomUtil.range(160, 215);
                    this.offsetsY[i] = RandomUtil.range(115, 220);
                    this.enemies[i].setStart(0, this.offsetsY[i]);
                    this.enemies[i].setTarget(this.offsetsX[i], this.offsetsY[i]);
                    this.enemies[i].speedFactor = (byte)RandomUtil.range(4, 6);
                    // Every sprite armed for drawing gets true here, and a second-half sprite gets
                    // false once it reaches its last frame.
                    this.enemies[i].setHidden(true);
                }
                this.phase = (byte)1;
                this.animSpeed = (byte)3;
                this.deltas = new byte[] { -2, 2, 1, -1 };
                this.startTransition(2, 0);
                // Stays true until the impact stage in phase 2 ends.
                BattleScreen.bossAlert = true;
                this.targets[this.targetIndex].setSequence(1);
                // The target plays sequence 1 shifted 50 pixels right of its anchor. Phase 1 waits
                // for its last frame and then puts it back at the anchor with sequence 0.
                this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX + 50, this.targets[this.targetIndex].anchorY);
                return;
            }
            case 1: {
                // Pieces do not move during this wait, so the target's recoil always finishes
                // before the slide begins.
                if (this.targets[this.targetIndex].isLastFrame()) {
                    this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX, this.targets[this.targetIndex].anchorY);
                    this.targets[this.targetIndex].setSequence(0);
                    this.phase = (byte)2;
                    break;
                }
                break;
            }
            case 2: {
                for (int i = 0; i < this.enemies.length / 2; ++i) {
                    // flagG marks a piece that has landed. From then on only its paired sprite is
                    // drawn, at the stored landing point.
                    if (this.enemies[i].flagG) {
                        // This is checked before the paired sprite advances, so the phase change
                        // takes effect on the next call while the rest of this frame still draws.
                        if (this.allPiecesDone()) {
                            this.phase = (byte)3;
                            BattleScreen.bossAlert = false;
                        }
                        // A paired sprite on its last frame is no longer drawn, so finished
                        // impacts disappear one by one as the others keep playing.
                        if (this.enemies[i + this.enemies.length / 2].isLastFrame()) {
                            this.enemies[i + this.enemies.length / 2].setHidden(false);
                        }
                        else {
                            this.enemies[i + this.enemies.length / 2].setPosition(this.offsetsX[i], this.offsetsY[i]);
                            this.enemies[i + this.enemies.length / 2].drawIfVisible(graphics);
                            this.enemies[i + this.enemies.length / 2].advanceFrame();
                        }
                    }
                    else {
                        // Only x is tested, which fits because setStart and setTarget share the
                        // same y. Landing switches the paired sprite to sequence 11 and raises
                        // alert.
                        if (this.enemies[i].atTargetX()) {
                            this.enemies[i + this.enemies.length / 2].setSequence(11);
                            this.enemies[i].flagG = true;
                            this.alert = true;
                        }
                        this.enemies[i].drawIfVisible(graphics);
                        this.enemies[i].advanceFrame();
                        this.enemies[i].moveHorizontalAccelerated();
                    }
                }
                break;
            }
            case 3: {
                for (int i = 0; i < this.enemies.length / 2; ++i) {
                    // Both halves are placed on the same landing point, so the loop only re-arms
                    // them. It changes no positions that phase 2 had not already used.
                    this.enemies[i].setSequence(3);
                    this.enemies[i].setPosition(this.offsetsX[i], this.offsetsY[i]);
                    this.enemies[i].setHidden(true);
                    this.enemies[i + this.enemies.length / 2].setSequence(1);
                    this.enemies[i + this.enemies.length / 2].setPosition(this.offsetsX[i], this.offsetsY[i]);
                    this.enemies[i + this.enemies.length / 2].setHidden(true);
                    this.phase = (byte)4;
                }
                break;
            }
            case 4: {
                // When every second-half sprite is on its last frame, enemies becomes null. The
                // null check below then skips the draw loop for this and all later calls.
                if (this.allPiecesDone()) {
                    this.nextState = (byte)1;
                    this.enemies = null;
                }
                if (this.enemies == null) {
                    break;
                }
                for (int i = 0; i < this.enemies.length / 2; ++i) {
                    this.enemies[i + this.enemies.length / 2].drawIfVisible(graphics);
                    this.enemies[i + this.enemies.length / 2].advanceFrame();
                    this.enemies[i].drawIfVisible(graphics);
                    this.enemies[i].advanceFrame();
                }
                break;
            }
        }
    }
    
    /**
     * Rain of pieces: each piece flies from off to the side toward the paired target (n == 0) or
     * player (other n), and an effect sprite then plays 96 pixels above that sprite. Drawing is
     * suppressed for slots whose flag is -1. targets and players must be at least half as long as
     * enemies, because index i is used directly in both.
     */
    private void drawHostTurn(final Graphics graphics, final int n) {
        switch (this.phase) {
            case 0: {
                for (int i = 0; i < this.enemies.length / 2; ++i) {
                    if (n == 0) {
                        this.enemies[i].setSequence(0);
                        // Starts 80 pixels right of the target, at a random height near the top,
                        // and aims 10 to 20 pixels right of the target's own position.
                        this.enemies[i].setStart(this.targets[i].x + 80, RandomUtil.range(-15, 30));
                        this.enemies[i].setTarget(this.targets[i].x + RandomUtil.range(10, 20), this.targets[i].y);
                        this.animSpeed = 1;
                        this.players[this.heroIndex].setSequence(2);
                    }
                    else {
                        this.enemies[i].setSequence(4);
                        // Starts 120 pixels left of the player and aims exactly at the player's
                        // position.
                        this.enemies[i].setStart(this.players[i].x - 120, RandomUtil.range(-15, 20));
                        this.enemies[i].setTarget(this.players[i].x, this.players[i].y);
                        this.animSpeed = 3;
                        this.targets[this.targetIndex].setSequence(1);
                        this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX + 50, this.targets[this.targetIndex].anchorY);
                    }
                    // Each piece gets its own random speed, so with several pieces they land at
                    // different times rather than together.
                    this.enemies[i].speedFactor = (byte)RandomUtil.range(10, 12);
                    this.enemies[i].setHidden(true);
                }
                this.phase = (byte)1;
                this.deltas = new byte[] { 2, -2, 1, -1 };
                return;
            }
            case 1: {
                if (n == 0) {
                    // n == 0 waits for the hero's pose, and other n waits for the target's recoil.
                    // Only then does phase 2 start moving pieces.
                    if (this.players[this.heroIndex].isLastFrame()) {
                        this.phase = (byte)2;
                        this.setSpriteState(this.heroIndex, 0);
                        break;
                    }
                    break;
                }
                else {
                    if (this.targets[this.targetIndex].isLastFrame()) {
                        this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX, this.targets[this.targetIndex].anchorY);
                        this.targets[this.targetIndex].setSequence(0);
                        this.phase = (byte)2;
                        break;
                    }
                    break;
                }
            }
            case 2: {
                for (int i = 0; i < this.enemies.length / 2; ++i) {
                    // A landed piece is no longer drawn; only its paired sprite plays, pinned 96
                    // pixels above the slot's sprite every frame so it follows that sprite.
                    if (this.enemies[i].flagG) {
                        if (this.allPiecesDone()) {
                            this.phase = (byte)3;
                            // On entering phase 3 every second-half sprite is restarted on
                            // sequence 1, so the second stage begins from its first frame for all
                            // slots together.
                            for (int j = this.enemies.length / 2; j < this.enemies.length; ++j) {
                                this.enemies[j].setSequence(1);
                                this.enemies[j].setHidden(true);
                            }
                        }
                        if (this.enemies[i + this.enemies.length / 2].isLastFrame()) {
                            this.enemies[i + this.enemies.length / 2].setHidden(false);
                        }
                        else {
                            // n == 0 gates on slotFlags2[i], while other n go through
                            // BattleData.index[i] into slotFlags. Either way the sprite still
                            // advances when it is not drawn, so timing stays the same for every
                            // slot.
                            if (n == 0) {
                                this.enemies[i + this.enemies.length / 2].setPosition(this.targets[i].x, this.targets[i].y - 96);
                                if (this.slotFlags2[i][0] != -1) {
                                    this.enemies[i + this.enemies.length / 2].drawIfVisible(graphics);
                                }
                            }
                            else {
                                this.enemies[i + this.enemies.length / 2].setPosition(this.players[i].x, this.players[i].y - 96);
                                if (this.slotFlags[BattleData.index[i]][0] != -1) {
                                    this.enemies[i + this.enemies.length / 2].drawIfVisible(graphics);
                                }
                            }
                            this.enemies[i + this.enemies.length / 2].advanceFrame();
                        }
                    }
                    else {
                        // Uses atTarget, which checks both axes, because these pieces move
                        // diagonally. The paired sprite gets sequence 12 with frameDelay 3.
                        if (this.enemies[i].atTarget()) {
                            this.enemies[i + this.enemies.length / 2].setSequence(12);
                            this.enemies[i + this.enemies.length / 2].frameDelay = 3;
                            this.enemies[i].flagG = true;
                            // Stays true until phase 3 finishes, so a landing in any slot raises
                            // it.
                            this.paused = true;
                            if (n == 0) {
                                this.animating = true;
                            }
                            else {
                                this.alert = true;
                            }
                        }
                        if (n == 0) {
                            // For n == 0 the piece is held on frame 1 and never advanced, so it
                            // shows one still frame while it moves. The other direction does not
                            // set the frame and does not advance it in this branch either.
                            this.enemies[i].frameIndex = 1;
                            if (this.slotFlags2[i][0] != -1) {
                                this.enemies[i].drawIfVisible(graphics);
                            }
                        }
                        else if (this.slotFlags[BattleData.index[i]][0] != -1) {
                            this.enemies[i].drawIfVisible(graphics);
                        }
                        // Movement comes after drawing, so the first frame shows the piece at its
                        // start point.
                        this.enemies[i].moveTowardTarget(n);
                    }
                }
                return;
            }
            case 3: {
                // Finishing clears paused, sets nextState, and nulls enemies. The early return
                // keeps the following loop from touching the now-null array.
                if (this.allPiecesDone()) {
                    this.nextState = (byte)1;
                    this.enemies = null;
                    this.paused = false;
                }
                if (this.enemies == null) {
                    return;
                }
                // Walks the second half directly, so i - length/2 gives the slot that indexes
                // targets, players and the flag tables.
                for (int i = this.enemies.length / 2; i < this.enemies.length; ++i) {
                    if (n == 0) {
                        this.enemies[i].setPosition(this.targets[i - this.enemies.length / 2].x, this.targets[i - this.enemies.length / 2].y);
                        if (this.slotFlags2[i - this.enemies.length / 2][0] != -1) {
                            this.enemies[i].drawIfVisible(graphics);
                        }
                    }
                    else {
                        this.enemies[i].setPosition(this.players[i - this.enemies.length / 2].x, this.players[i - this.enemies.length / 2].y);
                        if (this.slotFlags[BattleData.index[i - this.enemies.length / 2]][0] != -1) {
                            this.enemies[i].drawIfVisible(graphics);
                        }
                    }
                    this.enemies[i].advanceFrame();
                }
                break;
            }
        }
    }
    
    // True once every sprite in the second half of the enemies array has finished its animation.
    private boolean allPiecesDone() {
        for (int i = 0; i < this.enemies.length / 2; ++i) {
            if (!this.enemies[i + this.enemies.length / 2].isLastFrame()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Drop effect: four pieces fall in a staggered column onto one sprite, the current target for
     * n == 0 or the hero otherwise, and a single burst plays there. enemies must hold at most
     * eight sprites, because the spreads and start heights have four entries.
     */
    private void drawGuestTurn(final Graphics graphics, final int n) {
        switch (this.phase) {
            case 0: {
                // Start heights 0, -30, -60 and -90 put the pieces at different heights above the
                // top. All fall at speed 5, so they land in order from piece 0 to piece 3.
                final int[] array = { 0, -30, -60, -90 };
                // Horizontal spread around the landed-on sprite: with a target at x 100, the
                // pieces land at x 70, 90, 110 and 130.
                this.offsetsX = new int[] { -30, -10, 10, 30 };
                for (int i = 0; i < this.enemies.length / 2; ++i) {
                    this.enemies[i].setSequence(5);
                    if (n == 0) {
                        this.enemies[i].setStart(this.targets[this.targetIndex].x + this.offsetsX[i], array[i]);
                        this.enemies[i].setTarget(this.targets[this.targetIndex].x + this.offsetsX[i], this.targets[this.targetIndex].y + 4);
                        this.animSpeed = 2;
                        this.players[this.heroIndex].setSequence(2);
                        // For index values 0, 1 and 2 the hero is jumped to the last frame of
                        // sequence 2, so it holds the final pose. Any other value leaves the frame
                        // set by setSequence.
                        switch (BattleData.index[this.heroIndex]) {
                            case 0: {
                                this.players[this.heroIndex].frameIndex = this.players[this.heroIndex].sequences[this.players[this.heroIndex].sequenceIndex].length - 1;
                                break;
                            }
                            case 1: {
                                this.players[this.heroIndex].frameIndex = this.players[this.heroIndex].sequences[this.players[this.heroIndex].sequenceIndex].length - 1;
                                break;
                            }
                            case 2: {
                                this.players[this.heroIndex].frameIndex = this.players[this.heroIndex].sequences[this.players[this.heroIndex].sequenceIndex].length - 1;
                                break;
                            }
                        }
                        // flagH stays true for the whole effect and is cleared in phase 3 together
                        // with the hero's state.
                        this.players[this.heroIndex].flagH = true;
                    }
                    else {
                        this.enemies[i].setStart(this.players[this.heroIndex].x + this.offsetsX[i], array[i]);
                        this.enemies[i].setTarget(this.players[this.heroIndex].x + this.offsetsX[i], this.players[this.heroIndex].y + 4);
                        this.animSpeed = 4;
                        this.targets[this.targetIndex].setSequence(1);
                        this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX + 50, this.targets[this.targetIndex].anchorY);
                    }
                    // One speed for all pieces, so only the start height decides the landing
                    // order.
                    this.enemies[i].speedFactor = (byte)5;
                    this.enemies[i].setHidden(true);
                }
                this.phase = (byte)1;
                this.deltas = new byte[] { 2, -2, 1, -1 };
                return;
            }
            case 1: {
                // n == 0 has no recoil to wait for and goes straight to the drop.
                if (n == 0) {
                    this.phase = (byte)2;
                    break;
                }
                if (this.targets[this.targetIndex].isLastFrame()) {
                    this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX, this.targets[this.targetIndex].anchorY);
                    this.targets[this.targetIndex].setSequence(0);
                    this.phase = (byte)2;
                    break;
                }
                break;
            }
            case 2: {
                for (int i = 0; i < this.enemies.length / 2; ++i) {
                    if (this.enemies[i].flagG) {
                        // When every paired sprite has finished, explosions[0] is armed on
                        // sequence 4 at the landed-on sprite and the effect moves to the burst in
                        // phase 3.
                        if (this.allPiecesDone()) {
                            this.phase = (byte)3;
                            this.explosions[0].setSequence(4);
                            if (n == 0) {
                                this.explosions[0].setPosition(this.targets[this.targetIndex].x, this.targets[this.targetIndex].y);
                            }
                            else {
                                this.explosions[0].setPosition(this.players[this.heroIndex].x, this.players[this.heroIndex].y);
                            }
                            this.explosions[0].setHidden(true);
                        }
                        if (this.enemies[i + this.enemies.length / 2].isLastFrame()) {
                            this.enemies[i + this.enemies.length / 2].setHidden(false);
                        }
                        else {
                            if (n == 0) {
                                this.enemies[i + this.enemies.length / 2].setPosition(this.targets[this.targetIndex].x + this.offsetsX[i], this.targets[this.targetIndex].y + 4);
                            }
                            else {
                                this.enemies[i + this.enemies.length / 2].setPosition(this.players[this.heroIndex].x + this.offsetsX[i], this.players[this.heroIndex].y + 4);
                            }
                            this.enemies[i + this.enemies.length / 2].drawIfVisible(graphics);
                            this.enemies[i + this.enemies.length / 2].advanceFrame();
                        }
                    }
                    else {
                        // Only y is tested because setStart and setTarget share the same x. The
                        // paired sprite restarts on sequence 0 at the same spread offset.
                        if (this.enemies[i].atTargetY()) {
                            this.enemies[i + this.enemies.length / 2].setSequence(0);
                            this.enemies[i + this.enemies.length / 2].setHidden(true);
                            this.enemies[i].flagG = true;
                            // Called with 1 for each landing, so four landings make four calls.
                            this.showNextRecord(1);
                            if (n == 0) {
                                this.animating = true;
                            }
                            else {
                                this.alert = true;
                            }
                        }
                        this.enemies[i].drawIfVisible(graphics);
                        this.enemies[i].advanceFrame();
                        this.enemies[i].moveVerticalAccelerated();
                    }
                }
                return;
            }
            case 3: {
                // The effect ends when the burst reaches its last frame, which also puts the hero
                // back to state 0 and clears flagH. The burst is still drawn on that call.
                if (this.explosions[0].isLastFrame()) {
                    this.nextState = (byte)1;
                    this.enemies = null;
                    this.resetShake();
                    this.animating = false;
                    this.setSpriteState(this.heroIndex, 0);
                    this.players[this.heroIndex].flagH = false;
                }
                this.explosions[0].drawIfVisible(graphics);
                this.explosions[0].advanceFrame();
                break;
            }
        }
    }
    
    /**
     * Summon effect: displayUnits[0] slides onto the screen, plays in the middle, and a burst
     * plays at 120,170. Then the unit plays its closing sequence at 135,155 while every enemy
     * sprite plays sequence 4 on its paired slot. With n == 0 the unit uses sequences 17, 18 and
     * 19, otherwise 6, 7 and 8.
     */
    private void drawRound(final Graphics graphics, final int n) {
        switch (this.phase) {
            case 0: {
                if (n == 0) {
                    // Slides leftward from x 240 to 150 for n == 0, or rightward from 0 to 90
                    // otherwise, always on row 155.
                    this.displayUnits[0].setSequence(17);
                    this.displayUnits[0].setStart(240, 155);
                    this.displayUnits[0].setTarget(150, 155);
                    this.animSpeed = 9;
                    this.players[this.heroIndex].setSequence(2);
                    switch (BattleData.index[this.heroIndex]) {
                        case 0: {
                            this.players[this.heroIndex].frameIndex = this.players[this.heroIndex].sequences[this.players[this.heroIndex].sequenceIndex].length - 1;
                            break;
                        }
                        case 1: {
                            this.players[this.heroIndex].frameIndex = this.players[this.heroIndex].sequences[this.players[this.heroIndex].sequenceIndex].length - 1;
                            break;
                        }
                        case 2: {
                            this.players[this.heroIndex].frameIndex = this.players[this.heroIndex].sequences[this.players[this.heroIndex].sequenceIndex].length - 1;
                            break;
                        }
                    }
                    this.players[this.heroIndex].flagH = true;
                }
                else {
                    this.displayUnits[0].setSequence(6);
                    this.displayUnits[0].setStart(0, 155);
                    this.displayUnits[0].setTarget(90, 155);
                    this.animSpeed = 2;
                }
                this.displayUnits[0].speedFactor = (byte)7;
                this.displayUnits[0].setHidden(true);
                this.phase = (byte)1;
                this.deltas = new byte[] { 2, -2, 1, -1 };
                return;
            }
            case 1: {
                // On arrival the unit switches to its playing sequence. For other n the target
                // recoil starts only now, not during setup as in the other effects.
                if (this.displayUnits[0].atTargetX()) {
                    this.phase = (byte)2;
                    if (n == 0) {
                        this.displayUnits[0].setSequence(18);
                    }
                    else {
                        this.displayUnits[0].setSequence(7);
                        this.targets[this.targetIndex].setSequence(1);
                        this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX + 50, this.targets[this.targetIndex].anchorY);
                    }
                    this.displayUnits[0].setHidden(true);
                    this.explosions[0].setSequence(5);
                    this.explosions[0].setPosition(120, 170);
                    this.explosions[0].setHidden(true);
                    // The burst is armed here but not drawn until phase 2 has counted past its
                    // first frames.
                    this.startTransition(2, 0);
                }
                this.displayUnits[0].drawIfVisible(graphics);
                this.displayUnits[0].advanceFrame();
                this.displayUnits[0].moveHorizontalAccelerated();
                return;
            }
            case 2: {
                // The target recoil is only restored for other n, since n == 0 never started it.
                if (n == 1 && this.targets[this.targetIndex].isLastFrame()) {
                    this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX, this.targets[this.targetIndex].anchorY);
                    this.targets[this.targetIndex].setSequence(0);
                }
                ++this.stepCount;
                // stepCount goes 1 and then 2 on the first two calls, which show only the unit
                // fixed at 120,155. From the third call the burst is drawn and the unit is not,
                // until the burst's last frame.
                if (this.stepCount > 2) {
                    if (this.explosions[0].isLastFrame()) {
                        BattleScreen.bossAlert = false;
                        this.phase = (byte)3;
                        this.stepCount = 0;
                        if (n == 0) {
                            this.displayUnits[0].setSequence(19);
                        }
                        else {
                            this.displayUnits[0].setSequence(8);
                        }
                        this.displayUnits[0].setPosition(135, 155);
                        this.displayUnits[0].setHidden(true);
                        // Loops over the whole enemies array, not just half, and indexes targets
                        // or players with i, so those arrays must be at least as long as enemies.
                        for (int i = 0; i < this.enemies.length; ++i) {
                            this.enemies[i].setSequence(4);
                            if (n == 0) {
                                this.enemies[i].setPosition(this.targets[i].x, this.targets[i].y + 10);
                                // Per BattleData.index of the hero, sets a follow-up pose. Indexes
                                // 0 and 2 also step the hero 40 pixels left of its anchor, and
                                // phase 3 moves it back once its animation ends.
                                switch (BattleData.index[this.heroIndex]) {
                                    case 0: {
                                        this.players[this.heroIndex].setSequence(1);
                                        this.players[this.heroIndex].frameIndex = 4;
                                        this.players[this.heroIndex].setPosition(this.players[this.heroIndex].anchorX - 40, this.players[this.heroIndex].anchorY);
                                        break;
                                    }
                                    case 1: {
                                        this.players[this.heroIndex].setSequence(2);
                                        this.players[this.heroIndex].frameIndex = 4;
                                        break;
                                    }
                                    case 2: {
                                        this.players[this.heroIndex].setSequence(1);
                                        this.players[this.heroIndex].setPosition(this.players[this.heroIndex].anchorX - 40, this.players[this.heroIndex].anchorY);
                                        this.players[this.heroIndex].frameIndex = 1;
                                        break;
                                    }
                                }
                                this.players[this.heroIndex].flagH = false;
                            }
                            else {
                                this.enemies[i].setPosition(this.players[i].x, this.players[i].y);
                            }
                            this.enemies[i].setHidden(true);
                        }
                    }
                    this.explosions[0].drawIfVisible(graphics);
                    this.explosions[0].advanceFrame();
                    return;
                }
                // Reached only on the first two calls of phase 2.
                this.displayUnits[0].setPosition(120, 155);
                this.displayUnits[0].drawIfVisible(graphics);
                this.displayUnits[0].advanceFrame();
                return;
            }
            case 3: {
                // The hero is restored to its anchor and state 0 as soon as its pose ends, even
                // while the unit is still playing.
                if (n == 0 && this.players[this.heroIndex].isLastFrame()) {
                    this.players[this.heroIndex].setPosition(this.players[this.heroIndex].anchorX, this.players[this.heroIndex].anchorY);
                    this.setSpriteState(this.heroIndex, 0);
                }
                // The unit's last frame starts the final stage. For n == 0 animating is raised,
                // otherwise alert.
                if (this.displayUnits[0].isLastFrame()) {
                    this.phase = (byte)4;
                    if (n == 0) {
                        this.animating = true;
                    }
                    else {
                        this.alert = true;
                    }
                }
                this.displayUnits[0].drawIfVisible(graphics);
                this.displayUnits[0].advanceFrame();
                return;
            }
            case 4: {
                // Finishes once allEnemiesDone reports true. The null check then skips the loop on
                // this and later calls.
                if (this.allEnemiesDone()) {
                    this.nextState = (byte)1;
                    this.enemies = null;
                }
                if (this.enemies == null) {
                    return;
                }
                for (int i = 0; i < this.enemies.length; ++i) {
                    if (n == 0) {
                        if (this.slotFlags2[i][0] != -1) {
                            this.enemies[i].drawIfVisible(graphics);
                        }
                    }
                    else if (this.slotFlags[BattleData.index[i]][0] != -1) {
                        this.enemies[i].drawIfVisible(graphics);
                    }
                    this.enemies[i].advanceFrame();
                }
                break;
            }
        }
    }
    
    /**
     * Sweep effect: displayUnits[0] crosses the screen at the height of the target (n == 0) or the
     * hero (other n), switches sequence as it passes that sprite, and leaves two bursts there.
     * enemies is not changed by this effect.
     */
    private void drawCatch(final Graphics graphics, final int n) {
        switch (this.phase) {
            case 0: {
                if (n == 0) {
                    this.displayUnits[0].setSequence(22);
                    // Moves leftward from x 240 to -45 for n == 0. The other direction goes from 0
                    // to 285, so both end off the sides of the screen.
                    this.displayUnits[0].setStart(240, this.targets[this.targetIndex].y);
                    this.displayUnits[0].setTarget(-45, this.targets[this.targetIndex].y);
                    this.players[this.heroIndex].setSequence(1);
                }
                else {
                    this.displayUnits[0].setSequence(11);
                    this.displayUnits[0].setStart(0, this.players[this.heroIndex].y);
                    this.displayUnits[0].setTarget(285, this.players[this.heroIndex].y);
                    this.targets[this.targetIndex].setSequence(1);
                    this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX + 50, this.targets[this.targetIndex].anchorY);
                }
                this.displayUnits[0].setHidden(true);
                this.displayUnits[0].speedFactor = (byte)6;
                this.phase = (byte)1;
                // Speed comes from speedFactor 6. animSpeed is 0 for this effect.
                this.animSpeed = 0;
                return;
            }
            case 1: {
                if (n == 0) {
                    if (this.players[this.heroIndex].isLastFrame()) {
                        this.setSpriteState(this.heroIndex, 0);
                        this.phase = (byte)2;
                        break;
                    }
                    break;
                }
                else {
                    if (this.targets[this.targetIndex].isLastFrame()) {
                        this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX, this.targets[this.targetIndex].anchorY);
                        this.targets[this.targetIndex].setSequence(0);
                        this.phase = (byte)2;
                        break;
                    }
                    break;
                }
            }
            case 2: {
                if (n == 0) {
                    // The pass point is 15 pixels before the sprite in the direction of travel.
                    // With a target at x 60 moving left, the switch to sequence 23 happens once x
                    // drops below 75.
                    if (this.displayUnits[0].x < this.targets[this.targetIndex].x + 15) {
                        this.displayUnits[0].setSequence(23);
                        this.phase = (byte)3;
                        this.explosions[0].setSequence(4);
                        this.explosions[0].setPosition(this.targets[this.targetIndex].x, this.targets[this.targetIndex].y);
                        this.explosions[0].setHidden(true);
                        this.animating = true;
                    }
                }
                else if (this.displayUnits[0].x > this.players[this.heroIndex].x - 15) {
                    this.displayUnits[0].setSequence(12);
                    this.phase = (byte)3;
                    this.explosions[0].setSequence(4);
                    this.explosions[0].setPosition(this.players[this.heroIndex].x, this.players[this.heroIndex].y);
                    this.explosions[0].setHidden(true);
                    // timer is set only when the hero is hit, not on the n == 0 path.
                    this.timer = (byte)10;
                    this.alert = true;
                }
                this.displayUnits[0].drawIfVisible(graphics);
                this.displayUnits[0].advanceFrame();
                this.displayUnits[0].moveHorizontalAccelerated();
                return;
            }
            case 3: {
                this.displayUnits[0].drawIfVisible(graphics);
                this.displayUnits[0].advanceFrame();
                this.displayUnits[0].moveHorizontalAccelerated();
                this.explosions[0].drawIfVisible(graphics);
                this.explosions[0].advanceFrame();
                // Once the unit reaches its off-screen end, the burst is re-armed at the hit
                // sprite, 5 pixels lower for a target, and phase 4 only plays it.
                if (this.displayUnits[0].atTargetX()) {
                    this.phase = (byte)4;
                    this.explosions[0].setSequence(4);
                    if (n == 0) {
                        this.explosions[0].setPosition(this.targets[this.targetIndex].x, this.targets[this.targetIndex].y + 5);
                    }
                    else {
                        this.explosions[0].setPosition(this.players[this.heroIndex].x, this.players[this.heroIndex].y);
                    }
                    this.explosions[0].setHidden(true);
                    return;
                }
                break;
            }
            case 4: {
                // nextState is set on the burst's last frame, but phase stays 4, so further calls
                // keep drawing and advancing the burst.
                if (this.explosions[0].isLastFrame()) {
                    this.nextState = (byte)1;
                }
                this.explosions[0].drawIfVisible(graphics);
                this.explosions[0].advanceFrame();
                break;
            }
        }
    }
    
    /**
     * Closing effect around the hero: displayUnits[0] plays sequence 9 at frameDelay 5 just left
     * of the hero. The current target plays sequence 1 at the same point, and the effect ends on a
     * fixed frame count, not on an animation.
     */
    private void drawFinale(final Graphics graphics) {
        switch (this.phase) {
            case 0: {
                this.displayUnits[0].setSequence(9);
                this.displayUnits[0].frameDelay = 5;
                this.displayUnits[0].setPosition(this.players[this.heroIndex].x - 30, this.players[this.heroIndex].y);
                this.displayUnits[0].setHidden(true);
                this.explosions[0].setSequence(1);
                this.explosions[0].setPosition(this.players[this.heroIndex].x, this.players[this.heroIndex].y);
                this.explosions[0].setHidden(true);
                this.phase = (byte)1;
                // timer is set to 10 here and not read again in this method.
                this.timer = (byte)10;
                this.targets[this.targetIndex].setSequence(1);
                // The target is placed from the hero's anchor, not its own, so its recoil shows 30
                // pixels left of the hero.
                this.targets[this.targetIndex].setPosition(this.players[this.heroIndex].anchorX - 30, this.players[this.heroIndex].anchorY);
                return;
            }
            case 1: {
                // After its sequence ends, the target returns to its own anchor with sequence 0.
                if (this.targets[this.targetIndex].isLastFrame()) {
                    this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX, this.targets[this.targetIndex].anchorY);
                    this.targets[this.targetIndex].setSequence(0);
                }
                // explosions[0] is shown only on the unit's last frame, forced to frame 1 and
                // drawn before the unit so the unit draws on top.
                if (this.displayUnits[0].isLastFrame()) {
                    this.explosions[0].frameIndex = 1;
                    this.explosions[0].drawIfVisible(graphics);
                }
                // alert is raised on every call after the unit has left frame 0.
                if (this.displayUnits[0].frameIndex > 0) {
                    this.alert = true;
                }
                this.displayUnits[0].drawIfVisible(graphics);
                this.displayUnits[0].advanceFrame();
                ++this.stepCount;
                // Runs for a fixed count: stepCount is 1 on the first call of phase 1, so
                // nextState is set on the ninth call. The phase does not change, so further calls
                // keep drawing.
                if (this.stepCount > 8) {
                    this.nextState = (byte)1;
                    this.stepCount = 0;
                }
                break;
            }
        }
    }
}
