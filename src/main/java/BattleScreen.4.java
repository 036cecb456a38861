/*
 * Drives one frame of a battle animation: paintState picks a script by level and advances it by
 * one step, drawing sprites into the given Graphics. Levels 0 to 7 are written inline as small
 * state machines keyed on phase, with stepCount as a sub-counter inside a phase. Each one places
 * its sprites, starts a hero sequence, waits for that sequence's last frame, then plays enemies,
 * effects, archers and explosions until a completion test passes. On completion a script sets
 * nextState to 1 and nulls enemies, so the pool must be rebuilt before another inline script runs.
 * Levels 8 to 28 delegate to other routines.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One of eleven parts of the BattleScreen class. Members declared in other parts
// and used here are listed below.
//   private void setSpriteState(int i, int j)
//   private void startTransition(int i, int j)
//   private boolean allEnemiesDone()
//   private boolean leftGroupDone()
//   private boolean leftSwarmDone()
//   private boolean rightSwarmDone()
//   private boolean rightGroupDone()
//   private void setShakeType(int type)
//   private void resetShake()
//   private void runFirstAttack(Graphics gfx)
//   private void runDiveAttack(Graphics gfx)
//   private void runBeamAttack(Graphics gfx)
//   private void runRainAttack(Graphics gfx)
//   private void runSwarmAttack(Graphics gfx)
//   private void runChargeAttack(Graphics gfx)
//   private void runWaveAttack(Graphics gfx)
//   private void runFinalAttack(Graphics gfx)
//   private void drawIntro(Graphics gfx)
//   private void drawFinale(Graphics gfx)
//   private void updateOpening(Graphics gfx)
//   private void updateBoat(Graphics gfx)
//   private void updateWitch(Graphics gfx)
//   private void updateFinale(Graphics gfx)
//   private void runRound(Graphics gfx)
//   private void updateIntro()
//   private void drawHostTurn(Graphics gfx, int elapsed)
//   private void drawGuestTurn(Graphics gfx, int elapsed)
//   private void drawRound(Graphics gfx, int elapsed)
//   private void drawCatch(Graphics gfx, int elapsed)
//   private void updateRound(Graphics gfx, int elapsed)
public final class BattleScreen implements Scene {
    private Image spriteSheet;
    private String message = "";
    public byte mode;
    public byte mode2;
    private Image cursorImage;
    private Image frameImage;
    private Image barImage;
    private Sprite focusSprite;
    private boolean finished;
    /**
     * Indexed in parallel with slotFlags2 and, in levels 2 to 6, with the second half or the tail
     * block of enemies; targetIndex picks the one that single-target scripts aim at.
     */
    private Sprite[] targets;
    private Sprite[] players;
    private Sprite[] effects;
    private Sprite[] archers;
    private Sprite[] explosions;
    /**
     * Reused as a sprite pool by every inline script. Scripts either pair index i with i +
     * length/2, or split it into a leading crowd and a trailing block of targets.length slots.
     * Every script sets it to null when it finishes.
     */
    private Sprite[] enemies;
    /**
     * Only column 0 is read here: a value of -1 in row i skips drawing the sprite tied to target
     * i, while its frame still advances.
     */
    private byte[][] slotFlags2;
    private byte heroIndex;
    private byte targetIndex;
    private byte frameDelay = 30;
    /**
     * Set true when level 2 starts and set back to false only when that script completes.
     */
    private boolean paused = false;
    /**
     * Set to 1 by every inline script at the moment it finishes; paintState never reads it.
     */
    private byte nextState;
    private byte lastState;
    private byte counter;
    private byte animFrame;
    private byte level;
    /**
     * Switched on at impact points together with animSpeed, and sometimes timer and deltas.
     * paintState only writes these, except that level 2 reuses timer as an x offset.
     */
    private boolean animating;
    private byte animSpeed;
    private boolean alert;
    /**
     * Replaced with a fresh byte pattern by levels 0, 4, 5 and 6, and its length varies from 4 to
     * 11 entries between them.
     */
    private byte[] deltas;
    private byte timer;
    private byte shakeIndex;
    private byte[] shakeOffsets;
    /**
     * Static, so it is shared by every instance. Level 1 raises it when its falling effect lands
     * and lowers it when the explosion that follows ends.
     */
    public static boolean bossAlert;
    private int elapsed2 = 0;
    private int elapsed3;
    /**
     * Current step of the active level's script. Every script does its setup in case 0 and only
     * moves forward, so phase has to be 0 when a new level begins or the setup is skipped.
     */
    private byte phase;
    /**
     * Scratch arrays whose size and meaning change per script: relative offsets in level 0,
     * absolute positions in levels 1 and 7, and column x and landing y per sprite in level 4.
     */
    private int[] offsetsX;
    private int[] offsetsY;
    /**
     * Sub-counter used inside a phase. The scripts that change it put it back to 0 before or while
     * finishing, because the next script reads it as starting at 0.
     */
    private short stepCount;

    /**
     * Advances the current level's script by one frame and is meant to be called once per frame.
     * step is passed through only to the turn, round and catch drawers. Setup phases draw none of
     * the script's sprites, so a level's first call only prepares state.
     */
    private void paintState(Graphics gfx, int step) {
        switch (level) {
            case 0:
                switch (phase) {
                    case 0:
// Starts hero sequence 2; nothing is launched until phase 1 sees its last frame.
players[heroIndex].setSequence(2);
                        phase = 1;
                        break;
                    case 1:
                        if (players[heroIndex].isLastFrame()) {
                            // The first half of enemies falls from above toward points around the
                            // target. wl holds their start x distance from the target and offsetsX
                            // their landing offsets, so at most five pairs fit. Example with the
                            // target at x 100: enemy 2 starts near x 170 (plus or minus 5) at a
                            // random y from -20 to 25 and lands near x 100.
                            int[] wl = { 40, 60, 70, 90, 110 };
                            offsetsX = new int[]{-20, -10, 0, 10, 20};
                            offsetsY = new int[5];
                            for (int i = 0; i < enemies.length / 2; i++) {
                                enemies[i].setSequence(0);
// A random speed of 6 to 8 per sprite spreads out the arrival times of the falling enemies.
enemies[i].speedFactor = (byte) RandomUtil.nextInt(6, 8);
                                enemies[i].setStart(targets[targetIndex].x + wl[i] + RandomUtil.nextInt(-5, 5),
                                        RandomUtil.nextInt(-20, 25));
                                // offsetsY is kept in a field because phase 2 reuses the same
                                // landing y when it spawns each impact sprite.
                                offsetsY[i] = RandomUtil.nextInt(-15, 15);
                                enemies[i].setTarget(
                                        targets[targetIndex].x + offsetsX[i] + RandomUtil.nextInt(-5, 5),
                                        targets[targetIndex].y + offsetsY[i]);
                            }
deltas = new byte[]{-3, 3, -2, 1, 0};
                            // Returns the hero to state 0 now that its sequence has ended, on the
                            // same call that launches the fall.
                            setSpriteState(heroIndex, 0);
                            phase = 2;
                        }
                        break;
                    case 2:
                        // Each pair is handled together: enemy i is the falling body and enemy i +
                        // length/2 is its impact sprite.
                        for (int i = 0; i < enemies.length / 2; i++) {
                            if (!enemies[i].hidden) {
                                // Frame 0 is shown while the body is more than 35 pixels above the
                                // target's y, and frame 1 for the last stretch.
                                if (enemies[i].y < targets[targetIndex].y - 35) {
                                    enemies[i].frameIndex = 0;
                                } else {
                                    enemies[i].frameIndex = 1;
                                }
                                enemies[i].drawIfVisible(gfx);
                                enemies[i].moveLinear(0);
                            }
                            // On arrival, the paired impact sprite is activated once, guarded by
                            // its active flag, at the same landing point with fresh x jitter, and
                            // shake type 1 starts. animating and animSpeed 3 are re-set on every
                            // call in which the body reports atTarget.
                            if (enemies[i].atTarget()) {
                                animating = true;
animSpeed = 3;
                                if (!enemies[i + enemies.length / 2].active) {
                                    enemies[i + enemies.length / 2].setSequence(0);
enemies[i + enemies.length / 2].active = true;
                                    enemies[i + enemies.length / 2].setPosition(
                                            targets[targetIndex].x + offsetsX[i] + RandomUtil.nextInt(-5, 5),
                                            targets[targetIndex].y + offsetsY[i]);
                                    setShakeType(1);
                                }
                            }
                            // While an impact sprite is active and drawable, it is advanced, and
                            // the falling body's hidden flag is cleared on each such call.
                            if (enemies[i + enemies.length / 2].active && !enemies[i + enemies.length / 2].hidden) {
                                enemies[i + enemies.length / 2].drawIfVisible(gfx);
                                enemies[i + enemies.length / 2].advanceFrame();
enemies[i].setHidden(false);
                            }
                        }
                        // A second pass, run after every pair has been drawn this call, clears the
                        // hidden flag of each impact sprite that has reached its last frame.
                        for (int i = 0; i < enemies.length / 2; i++) {
                            if (enemies[i + enemies.length / 2].active && enemies[i + enemies.length / 2].isLastFrame()) {
                                enemies[i + enemies.length / 2].setHidden(false);
                            }
                        }
                        // The second half of the enemies must all be hidden before moving on.
                        boolean allHidden = true;
                        for (int i = 0; i < enemies.length / 2; i++) {
                            if (!enemies[i + enemies.length / 2].hidden) {
                                allHidden = false;
                                break;
                            }
                        }
                        // When the check passes, the impact sprites are reused for a scatter. Each
                        // gets sequence 1 or 4 from the random index and a spot offset by -10..10
                        // in x and -15..10 in y from the target.
                        if (allHidden) {
                            phase = 3;
                            for (int i = 0; i < enemies.length / 2; i++) {
                                int[] arr1 = { 1, 4 };
                                enemies[i + enemies.length / 2].setSequence(arr1[RandomUtil.nextInt(0, 1)]);
                                enemies[i + enemies.length / 2].setPosition(targets[targetIndex].x + RandomUtil.nextInt(-10, 10),
                                        targets[targetIndex].y + RandomUtil.nextInt(-15, 10));
                                enemies[i + enemies.length / 2].setHidden(true);
                            }
// The shake started on impact stops as the scatter begins.
resetShake();
                        }
                        break;
                    case 3:
                        for (int i = 0; i < enemies.length / 2; i++) {
                            enemies[i + enemies.length / 2].drawIfVisible(gfx);
                            enemies[i + enemies.length / 2].advanceFrame();
                        }
// The scatter plays for at least four calls, because stepCount must exceed 3 before rightGroupDone
// can end the script.
stepCount++;
                        if (stepCount > 3 && rightGroupDone()) {
nextState = 1;
                            // Nulling enemies marks the pool as spent, so any later use of enemies
                            // needs a new array.
                            enemies = null;
stepCount = 0;
                        }
                        break;
}
                break;
            case 1:
                switch (phase) {
                    case 0:
                        // The falling effect is prepared 130 pixels above the target with
                        // frameDelay 1, while the hero plays sequence 2.
                        effects[0].setSequence(1);
effects[0].frameDelay = 1;
                        effects[0].setPosition(targets[targetIndex].x, targets[targetIndex].y - 130);
effects[0].setHidden(true);
                        phase = 1;
players[heroIndex].setSequence(2);
                        break;
                    case 1:
                        if (players[heroIndex].isLastFrame()) {
                            setSpriteState(heroIndex, 0);
                            phase = 2;
                        }
                        break;
                    case 2:
                        // Sequence 1 plays in place first. When it ends, the effect switches to
                        // sequence 2 and drops from 130 above the target to 50 below it at speed
                        // 9.
                        if (effects[0].isLastFrame()) {
                            effects[0].setSequence(2);
                            effects[0].setStart(targets[targetIndex].x, targets[targetIndex].y - 130);
                            effects[0].setTarget(targets[targetIndex].x, targets[targetIndex].y + 50);
effects[0].speedFactor = 9;
                            phase = 3;
                        }
                        effects[0].drawIfVisible(gfx);
                        effects[0].advanceFrame();
                        break;
                    case 3:
                        effects[0].drawIfVisible(gfx);
                        effects[0].advanceFrame();
                        // The drop uses moveVerticalAccelerated and ends only when atTargetY
                        // reports arrival; the explosion then starts 25 pixels below the target.
                        effects[0].moveVerticalAccelerated();
                        if (effects[0].atTargetY()) {
                            effects[0].setHidden(false);
                            explosions[0].setSequence(2);
                            explosions[0].setPosition(targets[targetIndex].x, targets[targetIndex].y + 25);
                            phase = 4;
// bossAlert stays raised for the whole explosion, and startTransition(1, 0) fires at the moment of
// impact.
bossAlert = true;
                            startTransition(1, 0);
                        }
                        break;
                    case 4:
                        if (explosions[0].isLastFrame()) {
bossAlert = false;
                            // Five fixed positions around the target. For a target at (120, 200),
                            // x is 90, 105, 120, 135, 150 and y is 180, 215, 165, 215, 180. The
                            // loop indexes these by enemy, so enemies can hold at most five
                            // sprites.
                            offsetsX = new int[]{targets[targetIndex].x - 30, targets[targetIndex].x - 15,
                                    targets[targetIndex].x, targets[targetIndex].x + 15, targets[targetIndex].x + 30};
                            offsetsY = new int[]{targets[targetIndex].y - 20, targets[targetIndex].y + 15,
                                    targets[targetIndex].y - 35, targets[targetIndex].y + 15, targets[targetIndex].y - 20};
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i].setSequence(3);
                                enemies[i].setPosition(offsetsX[i], offsetsY[i]);
                            }
                            phase = 5;
                            // animating, with animSpeed 4 and timer 40, is switched on as the
                            // enemies appear, and this script never switches it off.
                            animating = true;
animSpeed = 4;
                            timer = 40;
                        }
                        explosions[0].drawIfVisible(gfx);
                        explosions[0].advanceFrame();
                        break;
                    case 5:
                        // Once allEnemiesDone passes, every enemy is held on frame 2 and drawn
                        // without advancing. After more than three such calls the script ends.
                        if (allEnemiesDone()) {
                            for (int i = 0; i < enemies.length; i++) {
enemies[i].frameIndex = 2;
                                enemies[i].drawIfVisible(gfx);
                            }
stepCount++;
                            if (stepCount > 3) {
nextState = 1;
                                enemies = null;
stepCount = 0;
                            }
                        } else {
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i].drawIfVisible(gfx);
                                enemies[i].advanceFrame();
                            }
                        }
                        break;
                }
                break;
            case 2:
                switch (phase) {
                    case 0:
                        // The first half of enemies is placed 40 pixels right of and 45 above each
                        // target, one per target index, so targets needs at least enemies.length/2
                        // entries.
                        for (int i = 0; i < enemies.length / 2; i++) {
                            enemies[i].setSequence(1);
                            enemies[i].setPosition(targets[i].x + 40, targets[i].y - 45);
                            enemies[i].setHidden(true);
                        }
                        phase = 1;
// paused stays true until phase 6 completes.
paused = true;
                        players[heroIndex].setSequence(1);
players[heroIndex].frameDelay = 3;
                        // The hero is shifted 40 pixels left of its anchor while sequence 1 plays
                        // at frameDelay 3, and phase 1 returns it to the anchor.
                        players[heroIndex].setPosition(players[heroIndex].anchorX - 40,
                                players[heroIndex].anchorY);
                        break;
                    case 1:
                        if (players[heroIndex].isLastFrame()) {
                            setSpriteState(heroIndex, 0);
                            players[heroIndex].setPosition(players[heroIndex].anchorX,
                                    players[heroIndex].anchorY);
                            phase = 2;
                        }
                        break;
                    case 2:
                        // leftGroupDone is tested before drawing, so this call still draws the
                        // first half and the new phase takes effect on the next call.
                        if (leftGroupDone()) {
                            phase = 3;
                        }
                        for (int i = 0; i < enemies.length / 2; i++) {
                            if (slotFlags2[i][0] != -1) {
                                enemies[i].drawIfVisible(gfx);
                            }
                            enemies[i].advanceFrame();
                            // Any first-half enemy past frame 1 turns animating on at speed 7 with
                            // timer 15, and this is re-applied on every call.
                            if (enemies[i].frameIndex > 1) {
animating = true;
animSpeed = 7;
                                timer = 15;
                            }
                        }
                        break;
                    case 3:
                        // Each target's second-half sprite gets sequence 5 at the target's x plus
                        // timer and 10 pixels below its y. timer is 15 if phase 2 saw any enemy
                        // past frame 1, giving an x of target x + 15.
                        for (int i = 0; i < enemies.length / 2; i++) {
                            enemies[i + enemies.length / 2].setSequence(5);
                            enemies[i + enemies.length / 2]
                                    .setPosition(targets[i].x + timer, targets[i].y + 10);
enemies[i + enemies.length / 2].setHidden(true);
                        }
                        phase = 4;
                        // Targets are put back on their anchor x and animating is switched off
                        // before the second wave plays.
                        for (int i = 0; i < targets.length; i++) {
                            targets[i].x = targets[i].anchorX;
                        }
animating = false;
                        break;
                    case 4:
                        if (rightGroupDone()) {
                            phase = 5;
                        }
                        for (int i = 0; i < enemies.length / 2; i++) {
                            if (slotFlags2[i][0] != -1) {
                                enemies[i + enemies.length / 2].drawIfVisible(gfx);
                            }
                            enemies[i + enemies.length / 2].advanceFrame();
                        }
                        break;
                    case 5:
                        // A second pass over the same sprites uses sequence 4, placed directly 10
                        // pixels under each target.
                        for (int i = 0; i < enemies.length / 2; i++) {
                            enemies[i + enemies.length / 2].setSequence(4);
                            enemies[i + enemies.length / 2].setPosition(targets[i].x, targets[i].y + 10);
enemies[i + enemies.length / 2].setHidden(true);
                        }
                        phase = 6;
                        break;
                    case 6:
                        // Once rightGroupDone passes, the script ends and enemies is nulled, which
                        // is why the drawing loop below checks for null.
                        if (rightGroupDone()) {
nextState = 1;
paused = false;
                            enemies = null;
                        }
                        if (enemies != null) {
                            for (int i = 0; i < enemies.length / 2; i++) {
                                if (slotFlags2[i][0] != -1) {
                                    enemies[i + enemies.length / 2].drawIfVisible(gfx);
                                }
                                enemies[i + enemies.length / 2].advanceFrame();
                            }
                        }
                        break;
                }
                break;
            case 3:
                switch (phase) {
                    case 0:
                        // effects[1] sweeps left across the screen at y 160, from x 240 to -70 at
                        // speed 5.
                        effects[1].setSequence(0);
                        effects[1].setStart(240, 160);
                        effects[1].setTarget(-70, 160);
effects[1].speedFactor = 5;
                        effects[1].setHidden(true);
                        // The pool splits into a crowd and a tail block. The crowd is the first
                        // length - targets.length sprites, placed at random in x 30..100 and y
                        // 110..250. In the tail block, enemies[length-1-i] sits on target i, so
                        // the tail is filled in reverse.
                        for (int i = 0; i < enemies.length - targets.length; i++) {
                            enemies[i].setSequence(6);
                            enemies[i].setPosition(RandomUtil.nextInt(30, 100), RandomUtil.nextInt(110, 250));
                        }
                        for (int i = 0; i < targets.length; i++) {
                            enemies[enemies.length - 1 - i].setSequence(4);
                            enemies[enemies.length - 1 - i].setPosition(targets[i].x, targets[i].y);
                        }
                        phase = 1;
                        players[heroIndex].setSequence(2);
                        break;
                    case 1:
                        if (players[heroIndex].isLastFrame()) {
                            setSpriteState(heroIndex, 0);
                            phase = 2;
                        }
                        break;
                    case 2:
                        // The switch on stepCount has only case 0. The effect moves until it
                        // reaches its x target, then stepCount 1 stops it and waits for
                        // leftSwarmDone.
                        switch (stepCount) {
                            case 0:
                                effects[1].drawIfVisible(gfx);
                                effects[1].advanceFrame();
                                effects[1].moveHorizontalAccelerated();
                                if (effects[1].atTargetX()) {
stepCount = 1;
                                }
                                break;
                        }
                        if (stepCount == 1) {
                            if (leftSwarmDone()) {
                                phase = 3;
stepCount = 0;
                            }
                        }
                        // The enemies stay undrawn until the sweep passes x 120. From then on,
                        // animating is set at speed 7, and both the crowd and the per-target
                        // sprites play.
                        if (effects[1].x < 120) {
                            animating = true;
animSpeed = 7;
                            timer = 15;
                            for (int i = 0; i < enemies.length - targets.length; i++) {
                                enemies[i].drawIfVisible(gfx);
                                enemies[i].advanceFrame();
                            }
                            for (int i = 0; i < targets.length; i++) {
                                if (slotFlags2[i][0] != -1) {
                                    enemies[enemies.length - 1 - i].drawIfVisible(gfx);
                                }
                                enemies[enemies.length - 1 - i].advanceFrame();
                            }
                        }
                        break;
                    case 3:
                        // Before the second sweep, targets go back to anchor x. Every enemy, tail
                        // included, is re-randomised, and then the tail is placed on its targets
                        // again.
                        for (int i = 0; i < targets.length; i++) {
                            targets[i].x = targets[i].anchorX;
                        }
                        animating = false;
                        effects[1].setSequence(2);
                        // The second sweep runs upward at x 70, from y 250 to -200.
                        effects[1].setStart(70, 250);
                        effects[1].setTarget(70, -200);
effects[1].speedFactor = 5;
                        effects[1].setHidden(true);
                        for (int i = 0; i < enemies.length; i++) {
                            enemies[i].setSequence(6);
                            enemies[i].setPosition(RandomUtil.nextInt(30, 100), RandomUtil.nextInt(110, 250));
                        }
                        for (int i = 0; i < targets.length; i++) {
                            enemies[enemies.length - 1 - i].setSequence(4);
                            enemies[enemies.length - 1 - i].setPosition(targets[i].x, targets[i].y);
                        }
                        phase = 4;
                        break;
                    case 4:
                        switch (stepCount) {
                            case 0:
                                effects[1].drawIfVisible(gfx);
                                effects[1].advanceFrame();
                                effects[1].moveVerticalAccelerated();
                                if (effects[1].atTargetY()) {
stepCount = 1;
                                }
                                break;
                        }
                        // Finishing resets targets to their anchor y and switches animating off.
                        // enemies is nulled, which is why the draw block below checks for null.
                        if (stepCount == 1) {
                            if (leftSwarmDone()) {
stepCount = 0;
                                nextState = 1;
                                enemies = null;
                                for (int i = 0; i < targets.length; i++) {
                                    targets[i].y = targets[i].anchorY;
                                }
                                animating = false;
                            }
                        }
                        // Drawing starts once the sweep is above y 160, this time with animSpeed
                        // 8.
                        if (effects[1].y < 160 && enemies != null) {
                            animating = true;
animSpeed = 8;
                            timer = 15;
                            for (int i = 0; i < enemies.length - targets.length; i++) {
                                enemies[i].drawIfVisible(gfx);
                                enemies[i].advanceFrame();
                            }
                            for (int i = 0; i < targets.length; i++) {
                                if (slotFlags2[i][0] != -1) {
                                    enemies[enemies.length - 1 - i].drawIfVisible(gfx);
                                }
                                enemies[enemies.length - 1 - i].advanceFrame();
                            }
                        }
                        break;
                }
                break;
            case 4:
                switch (phase) {
                    case 0:
                        // offsetsX and offsetsY are sized for the whole pool, but only the crowd
                        // indices are filled. Each crowd sprite gets a random column x of 15..110,
                        // starts at y -25..10 and falls straight down to a landing y of 110..245.
                        offsetsY = new int[enemies.length];
                        offsetsX = new int[enemies.length];
                        int[] startY = new int[enemies.length];
                        for (int i = 0; i < enemies.length - targets.length; i++) {
                            offsetsX[i] = RandomUtil.nextInt(15, 110);
                            startY[i] = RandomUtil.nextInt(-25, 10);
                            enemies[i].setStart(offsetsX[i], startY[i]);
                            offsetsY[i] = RandomUtil.nextInt(110, 245);
                            enemies[i].setTarget(offsetsX[i], offsetsY[i]);
                            // Every third sprite (indices 0, 3, 6, ...) gets a slow speed of 2..4,
                            // and the rest get 5..8.
                            if (i % 3 == 0) {
                                enemies[i].speedFactor = (byte) RandomUtil.nextInt(2, 4);
                            } else {
                                enemies[i].speedFactor = (byte) RandomUtil.nextInt(5, 8);
                            }
                            enemies[i].setHidden(true);
// animSpeed and deltas are assigned inside the loop, so the same values are set once per crowd
// sprite.
animSpeed = 1;
                            deltas = new byte[]{3, -3, 2, -2};
                        }
                        phase = 1;
                        players[heroIndex].setSequence(2);
                        break;
                    case 1:
                        if (players[heroIndex].isLastFrame()) {
                            setSpriteState(heroIndex, 0);
                            phase = 2;
                        }
                        break;
                    case 2:
                        // Each crowd sprite falls until atTargetY holds. On landing it switches to
                        // sequence 0 with frameDelay 3, becomes active and turns animating on.
                        for (int i = 0; i < enemies.length - targets.length; i++) {
                            if (!enemies[i].active) {
                                if (enemies[i].atTargetY()) {
                                    enemies[i].setSequence(0);
                                    enemies[i].setHidden(true);
enemies[i].frameDelay = 3;
enemies[i].active = true;
                                    animating = true;
                                } else if (enemies[i].y > offsetsY[i] + 20) {
                                    enemies[i].setSequence(8);
                                } else {
                                    enemies[i].setSequence(7);
                                }
                                enemies[i].drawIfVisible(gfx);
                                enemies[i].advanceFrame();
                                enemies[i].moveVerticalAccelerated();
                            } else {
                                // leftSwarmDone is checked inside the loop for every landed
                                // sprite, so the tail setup can repeat within one call. Each run
                                // places the tail sprite for target k on target k with sequence 1.
                                if (leftSwarmDone()) {
                                    phase = 3;
                                    for (int j = enemies.length - targets.length; j < enemies.length; j++) {
                                        enemies[j].setSequence(1);
                                        enemies[j].setPosition(targets[j - (enemies.length - targets.length)].x,
                                                targets[j - (enemies.length - targets.length)].y);
                                    }
                                }
                                // A landed sprite is pinned to its landing point while its
                                // sequence plays, and its hidden flag is cleared once it reaches
                                // the last frame.
                                if (enemies[i].isLastFrame()) {
                                    enemies[i].setHidden(false);
                                } else {
                                    enemies[i].setPosition(offsetsX[i], offsetsY[i]);
                                    enemies[i].drawIfVisible(gfx);
                                    enemies[i].advanceFrame();
                                }
                            }
                        }
                        break;
                    case 3:
                        // rightSwarmDone ends the script. The tail loop maps pool index i to
                        // target i - (length - targets.length).
                        if (rightSwarmDone()) {
nextState = 1;
                            enemies = null;
                        }
                        if (enemies != null) {
                            for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                                if (slotFlags2[i - (enemies.length - targets.length)][0] != -1) {
                                    enemies[i].drawIfVisible(gfx);
                                }
                                enemies[i].advanceFrame();
                            }
                        }
                        break;
                }
                break;
            case 5:
                switch (phase) {
                    case 0:
                        // The hero moves to 20 pixels right of and 5 below the target and plays
                        // sequence 1. The archer and the enemies are set up only once its frame
                        // index passes 3.
                        players[heroIndex].setPosition(targets[targetIndex].x + 20,
                                targets[targetIndex].y + 5);
                        players[heroIndex].setSequence(1);
                        phase = 1;
animSpeed = 6;
                        deltas = new byte[]{2, -2, 1, -1};
                        break;
                    case 1:
                        if (players[heroIndex].frameIndex > 3) {
                            archers[0].setSequence(0);
                            archers[0].setPosition(targets[targetIndex].x + 35, targets[targetIndex].y);
                            archers[0].setHidden(true);
                            // ox and oy place five impact sprites around the target; for example,
                            // enemy 2 sits 25 pixels left of and 15 below it. The pool can hold at
                            // most five sprites.
                            int[] ox = { -5, 18, -25, 0, 30 };
                            int[] oy = { -5, 18, 15, -30, 0 };
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i].setSequence(9);
                                enemies[i].setPosition(targets[targetIndex].x + ox[i],
                                        targets[targetIndex].y + oy[i]);
                                enemies[i].setHidden(true);
                            }
                            phase = 2;
                        }
                        break;
                    case 2:
                        // The hero is restored to state 0 at its anchor whenever its sequence has
                        // ended while phase 2 runs. The phase itself advances when the archer
                        // passes frame 1.
                        if (players[heroIndex].isLastFrame()) {
                            setSpriteState(heroIndex, 0);
                            players[heroIndex].setPosition(players[heroIndex].anchorX,
                                    players[heroIndex].anchorY);
                        }
                        if (archers[0].frameIndex > 1) {
                            phase = 3;
                            // The explosion uses sequence 9, placed 25 pixels right of and 30
                            // above the target.
                            explosions[0].setSequence(9);
                            explosions[0].setPosition(targets[targetIndex].x + 25, targets[targetIndex].y - 30);
                            explosions[0].setHidden(true);
                        }
                        archers[0].drawIfVisible(gfx);
                        archers[0].advanceFrame();
                        break;
                    case 3:
                        // The archer and the explosion each play to their last frame and then have
                        // their hidden flag cleared.
                        if (!archers[0].isLastFrame()) {
                            archers[0].drawIfVisible(gfx);
                            archers[0].advanceFrame();
                        } else {
                            archers[0].setHidden(false);
                        }
                        if (!explosions[0].isLastFrame()) {
                            explosions[0].drawIfVisible(gfx);
                            explosions[0].advanceFrame();
                        } else {
                            explosions[0].setHidden(false);
                        }
                        // stepCount staggers the hits. Enemy 0 starts once the explosion passes
                        // frame 0, and enemy 1 once enemy 0 passes frame 0. Enemies 2 onward play
                        // from the start of phase 3.
                        switch (stepCount) {
                            case 0:
                                if (explosions[0].frameIndex > 0) {
                                    stepCount = 1;
                                    animating = true;
                                }
                                break;
                            case 1:
                                if (enemies[0].frameIndex > 0) {
stepCount = 2;
                                }
                                break;
                        }
                        if (stepCount > 0) {
                            enemies[0].drawIfVisible(gfx);
                            enemies[0].advanceFrame();
                        }
                        if (stepCount > 1) {
                            enemies[1].drawIfVisible(gfx);
                            enemies[1].advanceFrame();
                        }
                        for (int i = 2; i < enemies.length; i++) {
                            enemies[i].drawIfVisible(gfx);
                            enemies[i].advanceFrame();
                        }
                        // Enemy 1 reaching its last frame ends the hits. Then the closing
                        // explosion, sequence 4 on the target, plays to its last frame and ends
                        // the script in phase 4.
                        if (enemies[1].isLastFrame()) {
                            phase = 4;
                            explosions[0].setSequence(4);
                            explosions[0].setPosition(targets[targetIndex].x, targets[targetIndex].y);
                            explosions[0].setHidden(true);
                        }
                        break;
                    case 4:
                        if (explosions[0].isLastFrame()) {
nextState = 1;
                            enemies = null;
stepCount = 0;
                        }
                        explosions[0].drawIfVisible(gfx);
                        explosions[0].advanceFrame();
                        break;
                }
                break;
            case 6:
                switch (phase) {
                    case 0:
                        // The archer plays sequence 1 at the fixed point (115, 150). The crowd
                        // gets random spots in x 20..100 and y 120..240, with frameDelay 4.
                        archers[0].setPosition(115, 150);
                        archers[0].setSequence(1);
                        archers[0].setHidden(true);
                        for (int i = 0; i < enemies.length - targets.length; i++) {
                            enemies[i].setPosition(RandomUtil.nextInt(20, 100), RandomUtil.nextInt(120, 240));
                            enemies[i].setSequence(0);
                            enemies[i].frameDelay = 4;
                            enemies[i].setHidden(true);
                        }
                        phase = 1;
animSpeed = 10;
                        // An eleven-entry deltas pattern alternates 0 with offsets that run from
                        // -6 up to 4.
                        deltas = new byte[]{0, -6, 0, -4, 0, -2, 0, 2, 0, 4, 0};
                        players[heroIndex].setSequence(2);
                        break;
                    case 1:
                        if (players[heroIndex].isLastFrame()) {
                            setSpriteState(heroIndex, 0);
                            phase = 2;
                        }
                        break;
                    case 2:
                        // The archer runs at frameDelay 1 up to frame 12 and slows to 3 from frame
                        // 13. It hands over to phase 3 when it passes frame 13, which also starts
                        // shake type 1.
                        if (archers[0].frameIndex < 13) {
                            archers[0].frameDelay = 1;
                        } else {
                            archers[0].frameDelay = 3;
                        }
                        if (archers[0].frameIndex > 13) {
                            phase = 3;
                            setShakeType(1);
                        }
                        archers[0].drawIfVisible(gfx);
                        archers[0].advanceFrame();
                        break;
                    case 3:
                        if (!archers[0].isLastFrame()) {
                            archers[0].drawIfVisible(gfx);
                            archers[0].advanceFrame();
                        } else {
                            archers[0].setHidden(false);
                        }
                        // One crowd sprite is activated per call, so with 15 crowd sprites the
                        // last one starts on the fifteenth call of phase 3.
                        if (stepCount < enemies.length - targets.length) {
                            enemies[stepCount].active = true;
                            animating = true;
                            stepCount++;
                        }
                        for (int i = 0; i < enemies.length - targets.length; i++) {
                            // An active sprite is drawn and advanced. On reaching its last frame
                            // it is deactivated, but it is still drawn and advanced on that call.
                            if (enemies[i].active) {
                                if (enemies[i].isLastFrame()) {
                                    enemies[i].active = false;
                                }
                                enemies[i].drawIfVisible(gfx);
                                enemies[i].advanceFrame();
                            }
                        }
                        // Phase 4 begins when the last crowd sprite shows its last frame. The
                        // shake is reset, and the tail is placed on its targets using i - 15,
                        // which requires a crowd of exactly 15 sprites.
                        if (enemies[enemies.length - targets.length - 1].isLastFrame()) {
                            phase = 4;
                            animating = false;
                            resetShake();
                            for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                                enemies[i].setSequence(1);
                                enemies[i].setPosition(targets[i - 15].x, targets[i - 15].y);
                            }
                        }
                        break;
                    case 4:
                        for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                            // The same i - 15 mapping ties each tail sprite to its target's slot
                            // flag.
                            if (slotFlags2[i - 15][0] != -1) {
                                enemies[i].drawIfVisible(gfx);
                            }
                            enemies[i].advanceFrame();
                        }
                        // Finishes once every remaining enemy shows its last frame.
                        boolean allFinished = true;
                        for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                            if (!enemies[i].isLastFrame()) {
                                allFinished = false;
                                break;
                            }
                        }
                        if (allFinished) {
nextState = 1;
stepCount = 0;
                            enemies = null;
                        }
                        break;
                }
                break;
            case 7:
                switch (phase) {
                    case 0:
                        // The archer plays sequence 2, 20 pixels right of the target, with
                        // frameDelay 3. An explosion plays alongside it, 10 pixels below the
                        // target.
                        archers[0].setPosition(targets[targetIndex].x + 20, targets[targetIndex].y);
                        archers[0].frameDelay = 3;
                        archers[0].setSequence(2);
                        archers[0].setHidden(true);
                        explosions[0].setSequence(4);
                        explosions[0].setPosition(targets[targetIndex].x, targets[targetIndex].y + 10);
                        explosions[0].setHidden(true);
                        phase = 1;
                        players[heroIndex].setSequence(2);
                        break;
                    case 1:
                        // Once past frame 3, the hero is pinned on frame 7 and stays frozen until
                        // phase 2 relaunches the archer.
                        if (players[heroIndex].frameIndex > 3) {
                            players[heroIndex].frameIndex = 7;
                            players[heroIndex].frozen = true;
                            phase = 2;
                        }
                        break;
                    case 2:
                        switch (stepCount) {
                            case 0:
                                // While stepCount is 0, the target is knocked back step by step
                                // with the archer's frame. Frame 0 moves it to anchor +10/-10,
                                // frame 1 to +30/-25, and frame 2 to +75/-45.
                                switch (archers[0].frameIndex) {
                                    case 0:
                                        targets[targetIndex].setPosition(targets[targetIndex].anchorX + 10,
                                                targets[targetIndex].anchorY - 10);
                                        break;
                                    case 1:
                                        targets[targetIndex].setPosition(targets[targetIndex].anchorX + 30,
                                                targets[targetIndex].anchorY - 25);
                                        break;
                                    case 2:
                                        targets[targetIndex].setPosition(targets[targetIndex].anchorX + 75,
                                                targets[targetIndex].anchorY - 45);
                                        break;
                                }
                                break;
                        }
                        // At its last frame, the archer is pinned to frame 2 and drawn, and
                        // stepCount counts each call for which that holds. On the third call, the
                        // archer is relaunched with sequence 3 at speed 4, from x 240 toward 20
                        // pixels left of and 10 below the target's current, displaced position,
                        // and the hero is unfrozen.
                        if (archers[0].isLastFrame()) {
                            archers[0].frameIndex = 2;
                            archers[0].drawIfVisible(gfx);
stepCount++;
                            if (stepCount > 2) {
archers[0].setStart(240, targets[targetIndex].y);
                                archers[0].setTarget(targets[targetIndex].x - 20, targets[targetIndex].y + 10);
                                archers[0].speedFactor = 4;
                                archers[0].setSequence(3);
                                archers[0].setHidden(true);
                                phase = 3;
stepCount = 0;
players[heroIndex].frozen = false;
                                setSpriteState(heroIndex, 0);
                            }
                        }
                        // The archer and the explosion advance only while stepCount is 0, so after
                        // the first last frame the pinned archer is no longer advanced.
                        if (stepCount == 0) {
                            archers[0].drawIfVisible(gfx);
                            archers[0].advanceFrame();
explosions[0].drawIfVisible(gfx);
                            explosions[0].advanceFrame();
                        }
                        break;
                    case 3:
                        archers[0].drawIfVisible(gfx);
                        archers[0].advanceFrame();
                        archers[0].moveHorizontalAccelerated();
                        // When the horizontal run reaches its x target, explosion sequence 2
                        // starts on the target.
                        if (archers[0].atTargetX()) {
                            explosions[0].setPosition(targets[targetIndex].x, targets[targetIndex].y);
                            explosions[0].setSequence(2);
                            explosions[0].setHidden(true);
                            phase = 4;
                        }
                        break;
                    case 4:
                        if (explosions[0].isLastFrame()) {
                            phase = 5;
                            // Six enemies burst from the target's centre to a ring of points. For
                            // a target at (120, 200) these are (100,152), (80,197), (100,235),
                            // (140,235), (160,197) and (140,152). The offset arrays are rebuilt
                            // with the same values on every iteration, and the pool can hold at
                            // most six sprites.
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i].setSequence(10);
                                offsetsX = new int[]{targets[targetIndex].x - 20, targets[targetIndex].x - 40,
                                        targets[targetIndex].x - 20, targets[targetIndex].x + 20,
                                        targets[targetIndex].x + 40, targets[targetIndex].x + 20};
                                offsetsY = new int[]{targets[targetIndex].y - 48, targets[targetIndex].y - 3,
                                        targets[targetIndex].y + 35, targets[targetIndex].y + 35,
                                        targets[targetIndex].y - 3, targets[targetIndex].y - 48};
                                enemies[i].setStart(targets[targetIndex].x, targets[targetIndex].y);
                                enemies[i].setTarget(offsetsX[i], offsetsY[i]);
enemies[i].speedFactor = 4;
                                enemies[i].setHidden(true);
                            }
                        }
                        explosions[0].drawIfVisible(gfx);
                        explosions[0].advanceFrame();
                        break;
                    case 5:
                        if (allEnemiesDone()) {
nextState = 1;
                            enemies = null;
                        }
                        if (enemies != null) {
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i].drawIfVisible(gfx);
                                enemies[i].advanceFrame();
                                // Enemies 1 and 4 head for points only 3 pixels above the centre,
                                // so they use horizontal acceleration; the others move with
                                // moveLinear(0).
                                if (i == 1 || i == 4) {
                                    enemies[i].moveHorizontalAccelerated();
                                } else {
                                    enemies[i].moveLinear(0);
                                }
                            }
                        }
                        break;
                }
                break;
            // Levels 8 to 28 hand the whole frame to other routines, and only levels 17 to 20 and
            // 24 receive step.
            case 8:
                runFirstAttack(gfx);
                break;
            case 9:
                runDiveAttack(gfx);
                break;
            case 10:
                runBeamAttack(gfx);
                break;
            case 11:
                runRainAttack(gfx);
                break;
            case 12:
                runSwarmAttack(gfx);
                break;
            case 13:
                runChargeAttack(gfx);
                break;
            case 14:
                runWaveAttack(gfx);
                break;
            case 15:
                runFinalAttack(gfx);
                break;
            case 16:
                drawIntro(gfx);
                break;
            case 17:
                drawHostTurn(gfx, step);
                break;
            case 18:
                drawGuestTurn(gfx, step);
                break;
            case 19:
                drawRound(gfx, step);
                break;
            case 20:
                drawCatch(gfx, step);
                break;
            case 21:
                drawFinale(gfx);
                break;
            case 22:
                updateOpening(gfx);
                break;
            case 23:
                updateBoat(gfx);
                break;
            case 24:
                updateRound(gfx, step);
                break;
            case 25:
                updateWitch(gfx);
                break;
            case 26:
                updateFinale(gfx);
                break;
            case 27:
                runRound(gfx);
                break;
            case 28:
updateIntro();
                break;
            // Any other level draws nothing and changes no state.
            default:
                break;
        }
    }
}
