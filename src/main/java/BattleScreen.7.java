/*
 * Drives scripted battle animations one frame at a time. Each private update method is a state
 * machine on the shared phase field. Phase 0 places and arms sprites from the shared pools, and
 * each later call draws them, advances them, and polls isLastFrame or target arrival to move on.
 * The last phase sets nextState to 1, and several methods also release the enemies pool then. The
 * methods share phase, stepCount, subStepCount, completedCount, deltas, animSpeed, alert and
 * animating, so only one sequence may run at a time and it must start in phase 0 with the counters
 * at zero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Scene {

    private int index;

    // state
    private byte nextState;

    private Image spriteSheet;

    private byte counter;

    private String message = "";

    public byte mode2;

    /**
     * Current step of whichever update method is running. Each method advances it on its own and
     * never resets it to 0 itself.
     */
    private byte phase;

    private SpriteActor focusSprite;

    /**
     * Per-sequence counter. Every method sets it back to 0 when it leaves the phase that uses it,
     * and the next sequence relies on it starting at 0.
     */
    private short stepCount;
    private short subStepCount;

    private byte actionCounter;
    /**
     * Counter for reveals, respawns and travel in pixels. It is reset when its phase ends, or set
     * to 0 at the start of updateWitch.
     */
    private short completedCount;

    // Core state
    public byte mode;

    /**
     * Per-slot flags. A value of -1 in a slot's first entry makes the update loops skip drawing
     * that slot's sprites, but those sprites still advance.
     */
    public byte[][] slotFlags = new byte[3][2];
    /**
     * Same -1 convention as slotFlags, but indexed directly by target position instead of through
     * BattleData.slotOrder.
     */
    private byte[][] slotFlags2;
    /**
     * Index into players of the unit whose sprite acts in the current sequence.
     */
    private byte heroIndex;
    /**
     * Index into targets of the unit that recoils in updateBoat, updateRound and updateOpening.
     */
    private byte targetIndex;

    private boolean paused = false;
    private SpriteActor[] players;

    private SpriteActor[] explosions;
    private SpriteActor[] effects;
    /**
     * Shared pool of effect sprites. Each update method splits it into groups by index and may set
     * it to null when the sequence ends.
     */
    private SpriteActor[] enemies;
    private SpriteActor[] displayUnits;


    private Image frameImage;
    private Image barImage;

    /**
     * Raised during a sequence once its hit moment is reached. Nothing here clears it.
     */
    private boolean alert;

    private byte[] shakeOffsets;
    /**
     * Four-entry offset pattern. Each sequence stores one here together with animSpeed when it
     * starts.
     */
    private byte[] deltas;

    private byte animSpeed;
    /**
     * Raised when updateWitch or updateFinale reach their impact stage, and cleared again in their
     * final phase.
     */
    private boolean animating;

    // Flags
    private boolean finished;

    // Sprite arrays
    private SpriteActor[] targets;
    private SpriteActor[] archers;

    /**
     * Static, so it is shared by every BattleScreen. It is cleared when updateOpening and
     * updateFinale finish.
     */
    public static boolean bossAlert;

    private int elapsed3;
    private int elapsed2 = 0;

    // Offset arrays
    private int[] offsetsX;
    /**
     * Per-sprite y lanes or landing heights. They are stored so a later phase or a respawn can
     * reuse the same value.
     */
    private int[] offsetsY;

    private int firstVisible;

    /**
     * Holds the six fan positions built in updateWitch phase 0, so phase 2 can start the same
     * sprites from where they were drawn.
     */
    private int[][] gridData;

    /**
     * Plays a four-phase sequence. The target recoils, then displayUnits[0] plays, then
     * explosions[0] plays, and then nextState becomes 1. Phases 0 and 1 draw nothing, and phase 1
     * only polls the target's frame. This method does not release enemies.
     */
    private void updateBoat(Graphics graphics) {
        switch (phase) {
            case 0:
                displayUnits[0].setSequence(10);
                displayUnits[0].setPosition(players[heroIndex].x - 25, players[heroIndex].y);
                displayUnits[0].setHidden(true);

                explosions[0].setSequence(1);
                explosions[0].setPosition(players[heroIndex].x, players[heroIndex].y - 5);
                explosions[0].setHidden(true);

                phase = 1;
                // Each sequence stores its own pattern and speed on entry. Values left by an
                // earlier sequence are replaced here.
                deltas = new byte[]{-2, 2, -1, 1};
                animSpeed = 4;

                // The target is shifted 50 pixels right of its anchor while playing sequence 1.
                // For example, anchorX 100 draws at 150 until phase 1 snaps it back to 100.
                targets[targetIndex].setSequence(1);
                targets[targetIndex].setPosition(targets[targetIndex].anchorX + 50, targets[targetIndex].anchorY);

                break;

            case 1:
                // This method does not advance the target. It only waits for its last frame and
                // then restores the anchor position and sequence 0.
                if (targets[targetIndex].isLastFrame()) {
                    targets[targetIndex].setPosition(targets[targetIndex].anchorX, targets[targetIndex].anchorY);
                    targets[targetIndex].setSequence(0);
                    phase = 2;

                }
                break;

            case 2:
                // The last-frame check comes before drawing, so the final frame is still drawn on
                // the call that switches to phase 3.
                if (displayUnits[0].isLastFrame()) {
                    phase = 3;

                }
                // alert goes true from the third frame (frameIndex 2) onward, and is set again on
                // every later call in this phase.
                if (displayUnits[0].frameIndex > 1) {
                    alert = true;
                }
                displayUnits[0].drawIfVisible(graphics);
                displayUnits[0].advanceFrame();
                break;

            case 3:
                // phase stays 3 after nextState is set, so further calls keep drawing and
                // advancing the explosion.
                if (explosions[0].isLastFrame()) {

                    nextState = 1;
                }
                explosions[0].drawIfVisible(graphics);
                explosions[0].advanceFrame();
                break;
        }
    }


    /**
     * Splits enemies into a scattered group and a trailing group. The first enemies.length minus
     * the unit count are spread three per unit, where i / 3 picks the unit. The trailing sprites
     * sit one per unit. For example, with 3 targets and 12 sprites, sprites 0 to 8 cluster around
     * targets 0, 1 and 2, and sprites 9 to 11 sit on them. The scattered burst plays first, then
     * the trailing one, and then enemies is released.
     */
    private void updateRound(Graphics graphics, int group) {
        // group：0 在targets上播放特效，1 在players上播放特效
        switch (phase) {
            case 0:
                if (group == 0) {

                    for (int i = 0; i < enemies.length - targets.length; i++) {
                        enemies[i].setSequence(24);
                        // Each scattered sprite gets its own random offset from its unit, between
                        // -10 and 15 in x and between -15 and 15 in y.
                        enemies[i].setPosition(targets[i / 3].x + RandomUtil.randomBetween(-10, 15), targets[i / 3].y + RandomUtil.randomBetween(-15, 15));
                        enemies[i].setHidden(true);

                    }
                    animSpeed = 9;

                    // Group 0 starts the hero's sequence 2, and phase 1 waits for it to end. Group
                    // 1 instead makes the target recoil, as in updateBoat.
                    players[heroIndex].setSequence(2);
                } else {

                    for (int i = 0; i < enemies.length - players.length; i++) {
                        enemies[i].setSequence(13);
                        enemies[i].setPosition(players[i / 3].x + RandomUtil.randomBetween(-15, 10), players[i / 3].y + RandomUtil.randomBetween(-15, 15));
                        enemies[i].setHidden(true);

                    }

                    animSpeed = 2;

                    targets[targetIndex].setSequence(1);
                    targets[targetIndex].setPosition(targets[targetIndex].anchorX + 50, targets[targetIndex].anchorY);
                }
                phase = 1;
                deltas = new byte[]{-2, 2, 1, -1};


                break;

            case 1:
                if (group == 0) {
                    if (players[heroIndex].isLastFrame()) {
                        // When group 0 leaves phase 1 it raises animating. Group 1 raises alert
                        // instead.
                        setSpriteState(heroIndex, 0);
                        phase = 2;
                        animating = true;
                    }
                } else {
                    if (targets[targetIndex].isLastFrame()) {
                        targets[targetIndex].setPosition(targets[targetIndex].anchorX, targets[targetIndex].anchorY);
                        targets[targetIndex].setSequence(0);
                        phase = 2;
                        alert = true;

                    }
                }
                break;

            case 2:
                boolean allFinished2;
                if (group == 0) {
                    allFinished2 = true;
                    for (int i = 0; i < enemies.length - targets.length; i++) {
                        if (!enemies[i].isLastFrame()) {
                            allFinished2 = false;
                            break;
                        }
                    }
                } else {
                    allFinished2 = true;
                    for (int i = 0; i < enemies.length - players.length; i++) {
                        if (!enemies[i].isLastFrame()) {
                            allFinished2 = false;
                            break;
                        }
                    }
                }
                // stepCount counts calls on which every scattered sprite reports its last frame.
                // It is not reset on other calls, so four such calls in total (stepCount 1, 2, 3,
                // 4, with 4 > 3) move the sequence to phase 3.
                if (allFinished2) {
                    stepCount++;
                    if (stepCount > 3) {
                        stepCount = 0;
                        phase = 3;
                        // 初始化第二阶段
                        if (group == 0) {
                            // Maps a trailing sprite back to its unit. With 12 sprites and 3
                            // targets, i = 10 gives 10 - 9 = 1, so the sprite sits on targets[1].
                            for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                                enemies[i].setSequence(1);
                                enemies[i].setPosition(targets[i - (enemies.length - targets.length)].x, targets[i - (enemies.length - targets.length)].y);
                                enemies[i].setHidden(true);
                            }
                        } else {
                            for (int i = enemies.length - players.length; i < enemies.length; i++) {
                                enemies[i].setSequence(1);
                                enemies[i].setPosition(players[i - (enemies.length - players.length)].x, players[i - (enemies.length - players.length)].y);
                                enemies[i].setHidden(true);
                            }
                        }
                    }
                }
                if (group == 0) {

                    for (int i2 = 0; i2 < enemies.length - targets.length; i2++) {

                        // Slots flagged -1 are not drawn but still advance. This keeps the
                        // all-finished check able to pass for empty slots.
                        if (slotFlags2[i2 / 3][0] != -1) {
                            enemies[i2].drawIfVisible(graphics);
                        }
                        enemies[i2].advanceFrame();
                    }
                } else {
                    for (int i3 = 0; i3 < enemies.length - players.length; i3++) {
                        // Group 1 translates the player index through BattleData.slotOrder before
                        // reading slotFlags. Group 0 reads slotFlags2 directly by target index.
                        if (slotFlags[BattleData.slotOrder[i3 / 3]][0] != -1) {
                            enemies[i3].drawIfVisible(graphics);
                        }
                        enemies[i3].advanceFrame();
                    }
                }
                break;

            case 3:
                boolean allFinished3;
                if (group == 0) {
                    allFinished3 = true;
                    for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                        if (!enemies[i].isLastFrame()) {
                            allFinished3 = false;
                            break;
                        }
                    }
                } else {
                    allFinished3 = true;
                    for (int i = enemies.length - players.length; i < enemies.length; i++) {
                        if (!enemies[i].isLastFrame()) {
                            allFinished3 = false;
                            break;
                        }
                    }
                }
                // The pool is released as soon as the trailing burst ends. Because every phase
                // reads enemies.length, the method must not be called again until enemies is
                // assigned a new array.
                if (allFinished3) {
                    nextState = 1;
                    enemies = null;
                }
                // This guard keeps the release on this same call from breaking the drawing loop
                // below.
                if (enemies != null) {
                    if (group == 0) {
                        for (int j = enemies.length - targets.length; j < enemies.length; j++) {

                            if (slotFlags2[j - (enemies.length - targets.length)][0] != -1) {
                                enemies[j].drawIfVisible(graphics);
                            }
                            enemies[j].advanceFrame();
                        }
                    } else {
                        for (int j2 = enemies.length - players.length; j2 < enemies.length; j2++) {
                            if (slotFlags[BattleData.slotOrder[j2 - (enemies.length - players.length)]][0] != -1) {
                                enemies[j2].drawIfVisible(graphics);
                            }
                            enemies[j2].advanceFrame();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Runs in five phases: a fan of six sprites is revealed beside the hero, an effect plays, the
     * fan flies left while ten streaming sprites cross the screen and respawn, per-target impacts
     * show, and then everything is released. The loop bounds agree when enemies.length is 16 plus
     * targets.length. Sprites 0 to 5 form the fan, 6 to 15 stream, and 16 onward take one sprite
     * per target. For example, 3 targets need 19 sprites.
     */
    private void updateWitch(Graphics graphics) {

        switch (phase) {
            case 0:
                players[heroIndex].setSequence(2);
                players[heroIndex].flagH = true;

                int mageX = players[heroIndex].x;
                int mageY = players[heroIndex].y;
                // The hero cycles frames 0 to 3 through advanceLoop in phases 1 and 2, instead of
                // playing its sequence once.
                players[heroIndex].setLoopRange(0, 3);

                // 构建6个目标位置
                int[][] targetPositions = new int[][]{
                        {mageX - 25, mageY - 100},
                        {mageX - 25, mageY - 10},
                        {mageX - 45, mageY - 80},
                        {mageX - 45, mageY - 30},
                        {mageX - 65, mageY - 65},
                        {mageX - 65, mageY - 45}
                };
                // The positions are kept so that phase 2 can launch each fan sprite from the exact
                // spot where it was revealed.
                gridData = targetPositions;

                for (int i = 0; i < enemies.length - 10 - targets.length; i++) {
                    enemies[i].setSequence(1);
                    enemies[i].setPosition(targetPositions[i][0], targetPositions[i][1]);
                    enemies[i].setHidden(true);
                }

                // 索引16起的精灵设置为动画4
                for (int i = 16; i < enemies.length; i++) {
                    enemies[i].setSequence(4);
                    enemies[i].setHidden(false);
                }

                phase = 1;
                completedCount = 0;
                deltas = new byte[]{2, -2, 1, -1};
                animSpeed = 1;
                break;

            case 1:
                players[heroIndex].advanceLoop();
                if (completedCount < enemies.length - 10 - targets.length) {
                    // One more fan sprite is revealed every third call. With six fan sprites, the
                    // sixth appears on call 18.
                    if ((++stepCount % 3) == 0) {
                        completedCount++;
                    }
                }
                for (int i = 0; i < completedCount; i++) {
                    enemies[i].drawIfVisible(graphics);
                    enemies[i].advanceFrame();
                }
                // After the whole fan is shown, the sequence holds for six more calls
                // (subStepCount 1 to 6, with 6 > 5) before the effect starts.
                if (completedCount == enemies.length - 10 - targets.length) {
                    subStepCount++;
                    if (subStepCount > 5) {
                        phase = 2;
                        completedCount = 0;
                        subStepCount = 0;
                        stepCount = 0;

                        // effects[2] is placed 40 pixels left of and 50 above the hero, and plays
                        // with a frame delay of 2.
                        effects[2].setSequence(0);
                        effects[2].frameDelay = 2;
                        effects[2].setHidden(true);
                        effects[2].setPosition(players[heroIndex].x - 40, players[heroIndex].y - 50);
                    }
                }
                break;

            case 2:
                players[heroIndex].advanceLoop();
                effects[2].drawIfVisible(graphics);
                effects[2].advanceFrame();
                if (effects[2].isLastFrame()) {
                    players[heroIndex].setSequence(1);
                    players[heroIndex].setPosition(players[heroIndex].anchorX - 60, players[heroIndex].anchorY);
                    // Setting frameIndex after setSequence starts the hero's sequence 1 from its
                    // third frame.
                    players[heroIndex].frameIndex = 2;
                    players[heroIndex].flagH = false;
                    players[heroIndex].setPosition(players[heroIndex].anchorX - 20, players[heroIndex].anchorY);

                    // 设置前6个精灵的移动参数
                    for (int i = 0; i < enemies.length - 10 - targets.length; i++) {

                        // Fan sprites get sequences by position: 0 and 1 use 1, 2 uses 2, 3 uses
                        // 3, and 4 and 5 use 5.
                        switch (i) {
                            case 0:
                                enemies[i].setSequence(1);
                                break;
                            case 1:
                                enemies[i].setSequence(1);
                                break;
                            case 2:
                                enemies[i].setSequence(2);
                                break;
                            case 3:
                                enemies[i].setSequence(3);
                                break;
                            case 4:
                                enemies[i].setSequence(5);
                                break;
                            case 5:
                                enemies[i].setSequence(5);
                                break;
                        }
                        enemies[i].setStart(gridData[i][0], gridData[i][1]);
                        // Each fan sprite keeps its y and flies left from its fan spot to a random
                        // x between -80 and -30, at speed factor 6 or 7 or 8, as returned by
                        // randomBetween(6, 8).
                        enemies[i].setTarget(RandomUtil.randomBetween(-80, -30), gridData[i][1]);
                        enemies[i].speedFactor = (byte) RandomUtil.randomBetween(6, 8);
                        enemies[i].setHidden(true);
                    }

                    // 设置索引6起的精灵的移动参数
                    offsetsY = new int[enemies.length - 6 - targets.length];
                    for (int i = 6; i < enemies.length - targets.length; i++) {
                        enemies[i].setSequence(1);
                        offsetsY[i - 6] = RandomUtil.randomBetween(60, 220);
                        // Streaming sprites enter from x 220 to 340 and head left.
                        enemies[i].setStart(RandomUtil.randomBetween(220, 340), offsetsY[i - 6]);
                        enemies[i].setTarget(RandomUtil.randomBetween(-80, -30), offsetsY[i - 6]);
                        enemies[i].speedFactor = (byte) RandomUtil.randomBetween(6, 8);
                        enemies[i].setHidden(true);
                    }

                    phase = 3;
                }
                break;

            case 3:
                // When the hero's sequence ends, it is snapped back to its anchor and handed to
                // setSpriteState with state 0.
                if (players[heroIndex].isLastFrame()) {
                    players[heroIndex].setPosition(players[heroIndex].anchorX, players[heroIndex].anchorY);
                    setSpriteState(heroIndex, 0);
                }
                // 绘制前6个精灵并检查移动完成
                for (int i = 0; i < enemies.length - 10 - targets.length; i++) {
                    // Fan sprites that reach their target x get setHidden(false), but they are
                    // still drawn, advanced and moved on every call.
                    if (enemies[i].atTargetX()) {
                        enemies[i].setHidden(false);
                    }
                    enemies[i].drawIfVisible(graphics);
                    enemies[i].advanceFrame();
                    enemies[i].moveHorizontalAccelerated();
                }

                for (int i = 6; i < enemies.length - targets.length; i++) {
                    // Each arrival respawns the sprite at a new random lane. The respawn target
                    // range is -70 to -20, slightly narrower than the first pass.
                    if (enemies[i].atTargetX()) {
                        setShakeType(1);
                        animating = true;
                        offsetsY[i - 6] = RandomUtil.randomBetween(60, 220);
                        enemies[i].setStart(RandomUtil.randomBetween(220, 340), offsetsY[i - 6]);
                        enemies[i].setTarget(RandomUtil.randomBetween(-70, -20), offsetsY[i - 6]);
                        completedCount++;

                        // Respawns are counted across all streaming sprites. Phase 4 begins after
                        // more than twice enemies.length of them. For example, with 19 sprites the
                        // 39th respawn ends the phase.
                        if (completedCount > (enemies.length << 1)) {
                            phase = 4;
                            completedCount = 0;
                        }
                    } else {
                        enemies[i].drawIfVisible(graphics);
                        enemies[i].advanceFrame();
                        enemies[i].moveHorizontalAccelerated();
                    }
                }

                // animating is raised on the first respawn and stays up. From then on, each impact
                // sprite whose slot is not -1 is pinned onto its target every call.
                if (animating) {
                    for (int j = 16; j < enemies.length; j++) {
                        if (slotFlags2[j - 16][0] != -1) {
                            enemies[j].setPosition(targets[j - 16].x, targets[j - 16].y);
                            enemies[j].setHidden(true);
                            enemies[j].drawIfVisible(graphics);
                            enemies[j].advanceFrame();
                        }
                    }
                }
                break;

            case 4:
                // Cleanup runs on one call: the shake is reset, animating is cleared and the pool
                // is released.
                nextState = 1;
                resetShake();
                animating = false;
                enemies = null;
                break;
        }
    }

    /**
     * All sprites but the last are spread three per player. The last sprite sweeps across a fixed
     * spot twice, then the spread sprites play out, and the pool is released.
     */
    private void updateOpening(Graphics graphics) {
        switch (phase) {
            case 0:
                int[] yOffsetLookup = new int[]{-10, 0, 20};

                //--- 除最后一个以外的精灵setSequence(2)
                for (int i = 0; i < enemies.length - 1; i++) {
                    enemies[i].setSequence(2);
                    // i / 3 picks the player and i % 3 picks a y offset of -10, 0 or 20. For
                    // example, i = 4 sits on player 1 at its own y, with up to 10 pixels of random
                    // x shift.
                    enemies[i].setPosition(players[i / 3].x + RandomUtil.randomBetween(-10, 10), players[i / 3].y + yOffsetLookup[i % 3]);
                    enemies[i].setHidden(true);
                }
                //--- 最后一个精灵setSequence(9)
                enemies[enemies.length - 1].setSequence(9);
                enemies[enemies.length - 1].setHidden(true);
                phase = 1;
                deltas = new byte[]{-2, 2, -1, 1};
                animSpeed = 2;

                targets[targetIndex].setSequence(1);
                targets[targetIndex].setPosition(targets[targetIndex].anchorX + 50, targets[targetIndex].anchorY);
                break;

            case 1:
                if (targets[targetIndex].isLastFrame()) {
                    targets[targetIndex].setPosition(targets[targetIndex].anchorX, targets[targetIndex].anchorY);
                    targets[targetIndex].setSequence(0);
                    phase = 2;

                }
                break;

            case 2:
                // The sweeping sprite is drawn at 120, 130, 140, 150 and 160. The counter then
                // reaches 50, which exceeds 40 and resets to 0. Two sweeps (stepCount 2, with 2 >
                // 1) take ten calls and move the sequence to phase 3.
                enemies[enemies.length - 1].setPosition(120 + completedCount, 160);
                enemies[enemies.length - 1].drawIfVisible(graphics);
                completedCount += 10;

                if (completedCount > 40) {
                    completedCount = 0;
                    stepCount++;
                }
                if (stepCount > 1) {
                    stepCount = 0;
                    phase = 3;

                    alert = true;
                    // Spread sprites are armed but not drawn or advanced until phase 3. alert and
                    // startTransition(2, 0) fire once, on the call that switches.
                    startTransition(2, 0);

                }
                break;

            case 3:
                //--- 所有精灵动画播完则设置nextState ---
                boolean allFinished = true;
                // The sweeping sprite is left out of the completion check and of the drawing
                // below.
                for (int k = 0; k < enemies.length - 1; k++) {
                    if (!enemies[k].isLastFrame()) {
                        allFinished = false;
                        break;
                    }
                }
                if (allFinished) {
                    nextState = 1;
                    enemies = null;
                    bossAlert = false;
                }
                //--- 绘制精灵 ---
                if (enemies != null) {
                    for (int k = 0; k < enemies.length - 1; k++) {
                        enemies[k].drawIfVisible(graphics);
                        enemies[k].advanceFrame();
                    }
                }
                break;
        }
    }

    /**
     * Works with enemies split into halves. Main sprite i pairs with companion i + enemies.length
     * / 2. The offset and base arrays hold five entries, so enemies.length / 2 must not exceed 5.
     * The main sprites fly in from the right, then rise off the top, drop back to landing spots
     * and play two closing sequences. Unlike the other methods, this one leaves enemies in place
     * when done.
     */
    private void updateFinale(Graphics graphics) {
        switch (phase) {
            case 0:
                archers[1].setSequence(0);
                archers[1].setPosition(players[heroIndex].x, players[heroIndex].y);
                archers[1].setHidden(true);

                enemies[0].setSequence(1);
                enemies[0].setPosition(players[heroIndex].x, players[heroIndex].y + 2);
                enemies[0].setHidden(true);

                phase = 1;
                break;

            case 1:
                // Trace: frames 0 to 2 leave stepCount at 0 and the archer is drawn. Frame 3 sets
                // it to 1 and then 2, so the archer stops being drawn and enemies[0] starts being
                // shown.
                if (archers[1].frameIndex > 2) {
                    stepCount = 1;
                }
                if (stepCount < 2) {
                    archers[1].drawIfVisible(graphics);
                    archers[1].advanceFrame();
                }
                //--- 当frame为3时stepCount = 2
                if (archers[1].frameIndex == 3) {
                    stepCount = 2;
                }
                if (enemies[0].isLastFrame()) {
                    stepCount = 0;
                    phase = 2;

                    players[heroIndex].setSequence(2);

                    offsetsY = new int[]{5, -35, 40, -45, 50};
                    offsetsX = new int[5];

                    // Each main sprite starts at x 240 in its own lane, 160 plus offsetsY. It
                    // flies to x 60 shifted by up to 10 pixels, and that arrival point is kept in
                    // offsetsX for its companion.
                    for (int i4 = 0; i4 < enemies.length / 2; i4++) {
                        enemies[i4].setSequence(2);
                        enemies[i4].setStart(240, 160 + offsetsY[i4]);
                        offsetsX[i4] = RandomUtil.randomBetween(-10, 10);
                        enemies[i4].setTarget(60 + offsetsX[i4], 160 + offsetsY[i4]);
                        enemies[i4].speedFactor = (byte) RandomUtil.randomBetween(5, 7);
                        enemies[i4].elapsedTicks = 1;
                        // flagG marks a main sprite that has arrived. It is cleared here so phase
                        // 3 moves every sprite again.
                        enemies[i4].flagG = false;
                        enemies[i4].setHidden(true);

                    }
                }

                if (stepCount > 0) {
                    enemies[0].drawIfVisible(graphics);
                    enemies[0].advanceFrame();
                }
                break;
            case 2:

                if (players[heroIndex].isLastFrame()) {
                    setSpriteState(heroIndex, 0);
                    phase = 3;
                }
                break;

            case 3:

                for (int i5 = 0; i5 < enemies.length / 2; i5++) {
                    // On arrival, the paired companion is armed with sequence 5 and
                    // startTransition(2, 0) fires, once for each sprite.
                    if (!enemies[i5].flagG) {
                        if (enemies[i5].atTargetX()) {
                            enemies[i5 + enemies.length / 2].setSequence(5);
                            enemies[i5 + enemies.length / 2].setHidden(true);
                            enemies[i5].flagG = true;
                            startTransition(2, 0);
                        }
                        enemies[i5].drawIfVisible(graphics);
                        enemies[i5].advanceFrame();
                        enemies[i5].moveHorizontalAccelerated();
                    } else {
                        // allPiecesDone is polled once per arrived sprite on each call. When it
                        // returns true, every pair is re-armed at once, and the rest of this loop
                        // continues with the new settings.
                        if (allPiecesDone()) {
                            phase = 4;
                            bossAlert = false;
                            // 定义位置数组
                            int[] xBase = new int[]{60, 100, 20, 80, 35};
                            int[] yBase = new int[]{400, 442, 462, 517, 557};

                            // 为每个精灵设置移动参数并初始化对应的精灵
                            for (int j5 = 0; j5 < enemies.length / 2; j5++) {
                                // 设置主精灵移动参数
                                enemies[j5].setSequence(3);
                                enemies[j5].setStart(xBase[j5], yBase[j5]);
                                enemies[j5].setTarget(xBase[j5], -5);
                                enemies[j5].elapsedTicks = 1;
                                enemies[j5].speedFactor = 6;
                                enemies[j5].setHidden(true);

                                // 初始化对应的精灵
                                enemies[j5 + enemies.length / 2].setSequence(9);
                                enemies[j5 + enemies.length / 2].setPosition(
                                        RandomUtil.randomBetween(50, 85),
                                        RandomUtil.randomBetween(110, 230)
                                );
                                enemies[j5 + enemies.length / 2].setHidden(true);
                            }
                        }
                        if (enemies[i5 + enemies.length / 2].isLastFrame()) {
                            enemies[i5 + enemies.length / 2].setHidden(false);
                        } else {
                            // Until its last frame, a companion stays pinned to its main sprite's
                            // arrival point. After that it is set back with setHidden(false).
                            enemies[i5 + enemies.length / 2].setPosition(60 + offsetsX[i5], 160 + offsetsY[i5]);
                            enemies[i5 + enemies.length / 2].drawIfVisible(graphics);
                            enemies[i5 + enemies.length / 2].advanceFrame();
                        }
                    }
                }
                break;
            case 4:
                // 更新和绘制精灵
                for (int i6 = 0; i6 < enemies.length / 2; i6++) {
                    // 先绘制对应的精灵
                    if (enemies[0].y < 320 && enemies[enemies.length / 2 - 1].y > 130) {
                        enemies[i6 + enemies.length / 2].drawIfVisible(graphics);
                        enemies[i6 + enemies.length / 2].advanceFrame();
                    }
                    enemies[i6].drawIfVisible(graphics);
                    enemies[i6].advanceFrame();
                    enemies[i6].moveVerticalAccelerated();
                }
                // 检查是否所有精灵已经到达目标
                boolean allAtTarget = true;
                // Only sprites checked before the first one still moving are switched back with
                // setHidden(false).
                for (int i7 = 0; i7 < enemies.length / 2; i7++) {
                    if (!enemies[i7].atTargetY()) {
                        allAtTarget = false;
                        break;
                    }
                    enemies[i7].setHidden(false);
                }
                if (allAtTarget) {
                    // 定义位置数组
                    offsetsX = new int[]{70, 120, 15, 90, 45};
                    int[] yBase = new int[]{-100, -125, -145, -200, -140};
                    // 为每个精灵设置移动参数
                    for (int j6 = 0; j6 < enemies.length / 2; j6++) {
                        //--随机生成y坐标
                        offsetsY[j6] = RandomUtil.randomBetween(60, 160);
                        enemies[j6].setStart(offsetsX[j6], yBase[j6]);
                        enemies[j6].setTarget(offsetsX[j6], offsetsY[j6]);
                        enemies[j6].elapsedTicks = 1;
                        enemies[j6].setSequence(4);
                        enemies[j6].speedFactor = (byte) RandomUtil.randomBetween(5, 8);
                        enemies[j6].setHidden(true);
                    }
                    phase = 5;
                }
                break;
            case 5:
                // 更新和绘制精灵
                if (stepCount < 5) {
                    for (int i8 = 0; i8 < enemies.length / 2; i8++) {
                        enemies[i8].drawIfVisible(graphics);
                        enemies[i8].advanceFrame();
                        enemies[i8].moveVerticalAccelerated();
                        if (enemies[i8].atTarget()) {
                            stepCount++;
                            if (stepCount == 1) {
                                setShakeType(1);
                            }
                        }
                    }
                }
                if (stepCount > 4) {
                    // 计数超过4后，将所有精灵切换到序列5
                    for (int i9 = 0; i9 < enemies.length / 2; i9++) {
                        // Each sprite switches to sequence 5 at its landing spot, and the shake
                        // pattern is swapped for the impact stage.
                        enemies[i9].setSequence(5);
                        enemies[i9].setPosition(offsetsX[i9], offsetsY[i9]);
                    }
                    phase = 6;
                    stepCount = 0;
                    animSpeed = 1;
                    deltas = new byte[]{2, -2, 1, -1};
                    animating = true;

                }
                break;
            case 6:

                // When every main sprite finishes sequence 5, each plays sequence 6 drawn 70
                // pixels below its landing spot.
                if (allDone()) {
                    phase = 7;
                    for (int i10 = 0; i10 < enemies.length / 2; i10++) {
                        enemies[i10].setSequence(6);
                        enemies[i10].setPosition(offsetsX[i10], offsetsY[i10] + 70);
                    }
                }
                for (int i11 = 0; i11 < enemies.length / 2; i11++) {
                    enemies[i11].drawIfVisible(graphics);
                    enemies[i11].advanceFrame();
                }
                break;
            case 7:

                // The sequence ends when sequence 6 has played on all main sprites. The shake is
                // reset, animating is cleared, and the pool is kept.
                if (allDone()) {
                    // 转到下一个状态
                    nextState = 1;
                    resetShake();
                    animating = false;
                }
                for (int i12 = 0; i12 < enemies.length / 2; i12++) {
                    enemies[i12].drawIfVisible(graphics);
                    enemies[i12].advanceFrame();
                }
                break;
        }
    }

    /**
     * Checks only the first half of enemies, which is the main sprites in updateFinale. It returns
     * true when that half is empty, and it needs enemies to be non-null.
     */
    private boolean allDone() {
        for (int i = 0; i < enemies.length / 2; i++) {
            if (!enemies[i].isLastFrame()) {
                return false;
            }
        }
        return true;
    }




}
