/*
 * Plays the attack animations of a battle scene, one frame per call: each run...Attack method is
 * handed the Graphics for the current frame and advances a small state machine kept in phase.
 * Phase 0 picks animations, positions and paths for the effect sprites in enemies, bullets,
 * explosions or archers and poses the hero. Later phases paint and advance those sprites, then
 * move on once isFinished or hasArrived reports the wait is over. The last phase sets nextState to
 * 1, usually sets enemies to null and restores the hero, so enemies must be filled and phase reset
 * to 0 before an attack is run again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Scene {

    private Image spriteSheet, cursorImage, frameImage, barImage;
    public byte mode;
    public byte subMode;
    private String message = "";
    public static boolean bossAlert;

    private boolean finished;

    /**
     * players is indexed by heroIndex and by party position, targets by targetIndex or by slot;
     * several attacks move a target and later put its x back to anchorX.
     */
    private SpriteActor[] players, enemyActors, targets;
    /**
     * enemies holds the effect sprites of the attack in progress. The swarm and charge attacks put
     * targets.length impact sprites at its end, the wave attack splits it into two halves, and the
     * final attack puts players.length sprites at its end.
     */
    private SpriteActor[] enemies, bullets, explosions, archers;
    private SpriteActor focusSprite;

    /**
     * Indexed by GameData.partyIds of a party position; a row whose element 0 is -1 keeps that
     * member's effect sprite from being painted, while its frames still advance.
     */
    public byte[][] slotFlags = new byte[3][2];
    /**
     * Same hiding rule as slotFlags, indexed by target slot in the rain, swarm and charge attacks.
     */
    private byte[][] slotFlags2;

    /**
     * phase is the step of the running attack's state machine; each run method starts from 0 and
     * moves it forward.
     */
    private byte heroIndex, targetIndex, frameDelay = 30, lastState, nextState, counter, animSpeed, phase, timer;

    private byte[] deltas;
    private int index, elapsed2 = 0;
    private boolean paused = false, animating, alert;
    /**
     * Per-sprite values that persist between phases: random offsets in the dive attack, landing
     * points in the swarm attack, a jitter table and lane heights in the charge attack.
     */
    private int[] offsetsX, offsetsY;
    /**
     * Counts frames spent in a holding step; every attack that uses it sets it back to 0 on
     * leaving, so the next attack starts from zero.
     */
    private short stepCount;

    /**
     * True when every sprite in the back half of enemies has finished; with 6 sprites it checks
     * indices 3, 4 and 5.
     */
    private boolean rightGroupDone() {

        for (int i = 0; i < enemies.length / 2; i++) {
            if (!enemies[i + enemies.length / 2].isFinished()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every sprite has finished, and also for an empty array.
     */
    private boolean allEnemiesDone() {

        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].isFinished()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every sprite in the front half has finished; with 6 sprites it checks indices 0 to
     * 2.
     */
    private boolean leftGroupDone() {

        for (int i = 0; i < enemies.length / 2; i++) {
            if (!enemies[i].isFinished()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Phase 0 starts archers[0] and holds the hero on frame 7 of animation 2. Phase 1 draws the
     * archer until it ends, then starts one enemy sprite on each matching target. Phase 2 waits
     * for all of them and restores the hero and the targets.
     */
    private void runFirstAttack(Graphics g) {
        switch (phase) {
            case 0:
                archers[0].frameDelay = 3;
                archers[0].setAnimation(4);
                archers[0].setPlaying(true);
                phase++;
                paused = true;
                players[heroIndex].setAnimation(2);
                players[heroIndex].frameIndex = 7;
                players[heroIndex].flagH = true;
                break;
            case 1:
                if (archers[0].isFinished()) {
                    phase++;
                    animSpeed = 7;
                    animating = true;
                    timer = 15;
                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].setAnimation(1);
                        // Enemy i is placed on target i, so enemies may not be longer than
                        // targets.
                        enemies[i].setPosition(targets[i].x, targets[i].y);
                        enemies[i].setPlaying(true);
                    }
                }
                // The position is set again before every paint, so the archer stays at this fixed
                // point while its frames play.
                archers[0].setPosition(110, 125);
                archers[0].paint(g);
                archers[0].nextFrame();
                break;
            case 2:
                if (allEnemiesDone()) {
                    players[heroIndex].flagH = false;
                    setSpriteState(heroIndex, 0);
                    nextState = 1;
                    paused = false;
                    animating = false;
                    enemies = null;
                    // Only x is restored from anchorX; y is left as it is.
                    for (int i = 0; i < targets.length; i++) {
                        targets[i].x = targets[i].anchorX;
                    }
                }

                // Guards the frame in which the attack has just ended and enemies was set to null
                // above.
                if (enemies != null) {
                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].paint(g);
                        enemies[i].nextFrame();
                    }
                }
                break;
        }
    }

    /**
     * Each sprite flies from 25 px above the hero to the chosen target, with the same random
     * offset at both ends. With offsets (4, 10), hero at (50, 100) and target at (150, 80), the
     * path runs from (54, 85) to (154, 90).
     */
    private void runDiveAttack(Graphics g) {
        switch (phase) {
            case 0:
                offsetsX = new int[enemies.length];
                offsetsY = new int[enemies.length];
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].setAnimation(11);
                    offsetsX[i] = Randomizer.range(-10, 10);
                    offsetsY[i] = Randomizer.range(-5, 15);
                    enemies[i].setPathStart(players[heroIndex].x + offsetsX[i], players[heroIndex].y - 25 + offsetsY[i]);
                    enemies[i].setPathEnd(targets[targetIndex].x + offsetsX[i], targets[targetIndex].y + offsetsY[i]);
                    // A random speed of 15 to 18 per sprite, so the sprites arrive at different
                    // times.
                    enemies[i].speedFactor = (byte) Randomizer.range(15, 18);
                    enemies[i].setPlaying(true);
                }
                phase++;
                animSpeed = 0;
                players[heroIndex].setAnimation(2);
                break;
            case 1:
                // In phase 1 only the hero animates; the enemy sprites are already playing but are
                // not painted or moved until phase 2.
                if (players[heroIndex].isFinished()) {
                    phase++;
                    setSpriteState(heroIndex, 0);
                }
                break;
            case 2:
                for (int i = 0; i < enemies.length; i++) {
                    // flagG marks a sprite that has arrived; from then on it is pinned at the
                    // target plus its own offset and 5 px lower, and it plays animation 2.
                    if (!enemies[i].flagG) {
                        if (enemies[i].hasArrived()) {
                            enemies[i].setAnimation(2);
                            enemies[i].flagG = true;
                            animating = true;
                        }

                        enemies[i].paint(g);
                        enemies[i].nextFrame();
                        enemies[i].moveAlongPath(0);
                    } else {
                        // Once every sprite has finished, phase 3 places the explosion on the
                        // target; phase 3 then draws only the explosion.
                        if (allEnemiesDone()) {
                            phase = 3;
                            explosions[0].setAnimation(4);
                            explosions[0].setPosition(targets[targetIndex].x, targets[targetIndex].y);
                        }
                        enemies[i].setPosition(targets[targetIndex].x + offsetsX[i], targets[targetIndex].y + 5 + offsetsY[i]);
                        enemies[i].paint(g);
                        enemies[i].nextFrame();
                    }
                }
                break;
            case 3:
                if (explosions[0].isFinished()) {
                    nextState = 1;
                    enemies = null;
                }
                explosions[0].paint(g);
                explosions[0].nextFrame();
                break;
        }
    }

    /**
     * Uses only bullets[0]. It starts 10 px left of and 50 px above the hero, holds its frame 2
     * for four frames, then plays animation 1 on the target and ends when that finishes.
     */
    private void runBeamAttack(Graphics g) {
        switch (phase) {
            case 0:
                bullets[0].setAnimation(0);
                bullets[0].setPosition(players[heroIndex].x - 10, players[heroIndex].y - 50);
                bullets[0].frameDelay = 5;
                bullets[0].setPlaying(true);
                phase++;
                players[heroIndex].setAnimation(2);
                players[heroIndex].frameIndex = 8;
                players[heroIndex].flagH = true;
                // Returns early so the shared paint and nextFrame at the end are skipped in the
                // setup frame.
                return;
            case 1:
                if (bullets[0].isFinished()) {
                    // Counts frames after the first animation ends. When it reaches 4 (the test is
                    // > 3) the beam switches to the target and the counter goes back to 0.
                    stepCount++;
                    bullets[0].frameIndex = 2;
                    bullets[0].paint(g);
                    if (stepCount > 3) {
                        phase++;
                        stepCount = 0;
                        bullets[0].setAnimation(1);
                        bullets[0].setPosition(targets[targetIndex].x, targets[targetIndex].y);
                        bullets[0].setPlaying(true);
                    }
                }

                // While a hold is counting, returning keeps frame 2 from being advanced by the
                // shared nextFrame below. In the frame where the counter resets, control falls
                // through and the new animation is drawn.
                if (stepCount != 0) {
                    return;
                }
                break;
            case 2:
                if (bullets[0].isFinished()) {
                    nextState = 1;
                    setSpriteState(heroIndex, 0);
                    players[heroIndex].flagH = false;
                }

                break;
            // Any phase other than 0 to 2 draws nothing.
            default:
                return;
        }
        // Shared drawing for phase 1 before the hold and for phase 2.
        bullets[0].paint(g);
        bullets[0].nextFrame();
    }

    /**
     * Phase 0 only starts playback, so each sprite's animation must already be chosen before the
     * first call. Phase 1 shakes every sprite sideways on its target and ends six frames after all
     * have finished.
     */
    private void runRainAttack(Graphics g) {
        switch (phase) {
            case 0:
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].setPlaying(true);
                }
                phase++;
                // Started here and undone by resetShake() when the attack ends.
                setShakeType(2);
                players[heroIndex].setAnimation(2);
                players[heroIndex].frameIndex = 8;
                players[heroIndex].flagH = true;
                break;
            case 1:
                if (allEnemiesDone()) {
                    stepCount++;
                    // The counter rises once per frame after every sprite has finished, so the
                    // attack ends on the sixth such frame.
                    if (stepCount > 5) {
                        resetShake();
                        nextState = 1;
                        stepCount = 0;
                        enemies = null;
                        setSpriteState(heroIndex, 0);
                        players[heroIndex].flagH = false;
                    }
                }
                if (enemies != null) {
                    for (int i = 0; i < enemies.length; i++) {
                        // Hidden slots skip only the paint. nextFrame still runs, so hidden
                        // sprites still finish; otherwise allEnemiesDone could never become true.
                        if (slotFlags2[i][0] != -1) {
                            // A new random x jitter of -8 to 8 is drawn every frame, and y stays
                            // on the target.
                            enemies[i].setPosition(targets[i].x + Randomizer.range(-8, 8), targets[i].y);
                            enemies[i].paint(g);
                        }
                        enemies[i].nextFrame();
                    }
                }
                break;
        }
    }

    /**
     * The leading enemies.length - targets.length sprites are flyers, and the last targets.length
     * sprites are impact sprites, one per target. With 10 sprites and 3 targets, indices 0 to 6
     * fly, and index 8 lands on targets[1].
     */
    private void runSwarmAttack(Graphics g) {
        switch (phase) {
            case 0:
                offsetsX = new int[enemies.length];
                offsetsY = new int[enemies.length];
                // x and y are needed only as path starts: above the top edge, with x from 170 to
                // 240 and y from -50 to -30.
                int[] x = new int[enemies.length];
                int[] y = new int[enemies.length];
                for (int i = 0; i < enemies.length - targets.length; i++) {
                    enemies[i].setAnimation(2);
                    x[i] = Randomizer.range(170, 240);
                    y[i] = Randomizer.range(-50, -30);
                    enemies[i].setPathStart(x[i], y[i]);
                    // Here offsetsX and offsetsY hold each flyer's landing point, not an offset,
                    // so phase 2 can pin a landed sprite there.
                    offsetsX[i] = Randomizer.range(25, 100);
                    offsetsY[i] = Randomizer.range(100, 240);
                    enemies[i].setPathEnd(offsetsX[i], offsetsY[i]);
                    enemies[i].speedFactor = (byte) Randomizer.range(3, 4);
                    enemies[i].setPlaying(true);
                }

                phase++;
                animSpeed = 1;
                deltas = new byte[]{-3, 3, 0, -2, 2, 0};
                players[heroIndex].setAnimation(2);

                break;
            case 1:
                if (players[heroIndex].isFinished()) {
                    setSpriteState(heroIndex, 0);
                    phase++;
                    break;
                }
                break;
            case 2:
                for (int i = 0; i < enemies.length - targets.length; i++) {
                    // On arrival a flyer calls setShakeType(1), switches to animation 1 with frame
                    // delay 6 and is marked with flagG.
                    if (!enemies[i].flagG) {
                        if (enemies[i].hasArrived()) {
                            setShakeType(1);
                            animating = true;
                            enemies[i].setAnimation(1);
                            enemies[i].frameDelay = 6;
                            enemies[i].flagG = true;
                        }

                        enemies[i].paint(g);
                        enemies[i].nextFrame();
                        enemies[i].moveAlongPath(0);
                    } else {
                        // This test is reached only for landed sprites, and it passes once every
                        // flyer has finished. It then resets the shake and starts each impact
                        // sprite on its target.
                        if (leftSwarmDone()) {
                            phase = 3;
                            resetShake();
                            animating = false;
                            for (int j = enemies.length - targets.length; j < enemies.length; j++) {
                                enemies[j].setAnimation(1);
                                enemies[j].setPosition(targets[j - (enemies.length - targets.length)].x, targets[j - (enemies.length - targets.length)].y);
                            }
                        }

                        // A landed sprite whose animation has ended is stopped and no longer
                        // drawn.
                        if (enemies[i].isFinished()) {
                            enemies[i].setPlaying(false);
                        } else {
                            enemies[i].setPosition(offsetsX[i], offsetsY[i]);
                            enemies[i].paint(g);
                            enemies[i].nextFrame();
                        }
                    }
                }

                break;
            case 3:

                // Phase 3 draws only the impact group and ends the attack when all of it has
                // finished.
                if (rightSwarmDone()) {
                    nextState = 1;
                    enemies = null;
                }

                if (enemies != null) {
                    for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                        // Impact sprite i belongs to target i - (enemies.length - targets.length),
                        // so slotFlags2 is indexed by that slot.
                        if (slotFlags2[i - (enemies.length - targets.length)][0] != -1) {
                            enemies[i].paint(g);
                        }
                        enemies[i].nextFrame();
                    }
                }
                break;
        }

    }

    /**
     * True when every leading sprite (those before the last targets.length) has finished; it is
     * also true when there are none.
     */
    private boolean leftSwarmDone() {

        for (int i = 0; i < enemies.length - targets.length; i++) {
            if (!enemies[i].isFinished()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every one of the last targets.length sprites has finished.
     */
    private boolean rightSwarmDone() {

        for (int i = enemies.length - targets.length; i < enemies.length; i++) {
            if (!enemies[i].isFinished()) {
                return false;
            }
        }
        return true;
    }

    /**
     * offsetsY holds four fixed lane heights and offsetsX a jitter table, so at most four leading
     * sprites are supported. The sprites appear at x 155, shake, then fly left along their lanes
     * while bullets[0] draws a band across each lane. Then the impact group plays on the targets.
     */
    private void runChargeAttack(Graphics g) {
        switch (phase) {
            case 0:
                offsetsX = new int[]{-2, -1, 1, 2};
                offsetsY = new int[]{75, 127, 183, 230};
                for (int i = 0; i < enemies.length - targets.length; i++) {
                    enemies[i].setAnimation(3);
                    enemies[i].setPosition(155, offsetsY[i]);
                    enemies[i].setPlaying(true);
                }
                phase++;
                players[heroIndex].setAnimation(2);
                break;
            case 1:
                // The hero's flagH is raised once its frame passes 3 and stays set until phase 4
                // ends the attack.
                if (players[heroIndex].frameIndex > 3) {
                    players[heroIndex].flagH = true;
                }

                if (leftSwarmDone()) {
                    for (int i = 0; i < enemies.length - targets.length; i++) {
                        enemies[i].setAnimation(4);
                        enemies[i].setPlaying(true);
                    }
                    phase++;
                }

                for (int i = 0; i < enemies.length - targets.length; i++) {
                    enemies[i].paint(g);
                    enemies[i].nextFrame();
                }
                break;
            case 2:
                // Phase 2 lasts six frames, since it ends when stepCount passes 5. On the third
                // and sixth frames each lane is nudged by a random entry of the jitter table.
                stepCount++;

                for (int i = 0; i < enemies.length - targets.length; i++) {
                    if (stepCount % 3 == 0) {
                        enemies[i].setPosition(155, offsetsY[i] + offsetsX[Randomizer.range(0, offsetsX.length - 1)]);
                    }
                    enemies[i].paint(g);
                    enemies[i].nextFrame();
                }

                if (stepCount > 5) {
                    stepCount = 0;
                    phase++;
                    paused = true;
                    animSpeed = 7;
                    timer = 10;
                    for (int i = 0; i < enemies.length - targets.length; i++) {
                        // Every lane gets the same path from x 155 to -40 and the same speed, 8.
                        enemies[i].setPathStart(155, offsetsY[i]);
                        enemies[i].setPathEnd(-40, offsetsY[i]);
                        enemies[i].setPlaying(true);
                        enemies[i].speedFactor = 8;
                        bullets[0].setAnimation(6);
                        bullets[0].setPlaying(true);
                    }
                    players[heroIndex].setAnimation(1);
                    players[heroIndex].frameIndex = 4;
                }

                break;
            case 3:

                // bullets[0] is stamped 200 times per lane, at x = 0, 2, ..., 398, which makes a
                // solid horizontal strip. Each stamp also calls nextFrame.
                for (int i = 0; i < enemies.length - targets.length; i++) {
                    for (int j = 0; j < 200; j++) {
                        bullets[0].setPosition(j << 1, offsetsY[i]);
                        bullets[0].paint(g);
                        bullets[0].nextFrame();
                    }
                }

                for (int i = 0; i < enemies.length - targets.length; i++) {
                    enemies[i].paint(g);
                    enemies[i].nextFrame();
                    enemies[i].advancePath();
                    // Once a sprite passes x 120, the band and the sprite change to their impact
                    // animations.
                    if (enemies[i].x < 120) {
                        animating = true;
                        bullets[0].setAnimation(7);
                        enemies[i].setAnimation(5);
                    }

                    // Only enemies[0] is checked. All lanes share the same path length and speed,
                    // so its path ends together with the others.
                    if (enemies[0].isPathDone()) {
                        phase = 4;
                        for (int j = enemies.length - targets.length; j < enemies.length; j++) {
                            enemies[j].setAnimation(1);
                            enemies[j].setPosition(targets[j - (enemies.length - targets.length)].x, targets[j - (enemies.length - targets.length)].y);
                        }
                    }
                }

                break;
            case 4:

                // Puts everything back: targets' x, the hero's flagH and pose, and paused and
                // animating.
                if (rightSwarmDone()) {
                    nextState = 1;
                    enemies = null;
                    paused = false;
                    animating = false;
                    for (int i = 0; i < targets.length; i++) {
                        targets[i].x = targets[i].anchorX;
                    }
                    players[heroIndex].flagH = false;
                    setSpriteState(heroIndex, 0);
                }

                if (enemies != null) {
                    for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                        if (slotFlags2[i - (enemies.length - targets.length)][0] != -1) {
                            enemies[i].paint(g);
                        }
                        enemies[i].nextFrame();
                    }
                }
                break;
        }
    }

    /**
     * The front half of enemies is one sprite per party member, 6 px left of that member. The back
     * half is placed on the same members 5 px higher and plays animation 5 and then animation 1.
     * Meanwhile the chosen target recoils 50 px right of its anchor and returns.
     */
    private void runWaveAttack(Graphics g) {
        switch (phase) {
            case 0:
                for (int i = 0; i < enemies.length / 2; i++) {
                    enemies[i].setAnimation(0);
                    enemies[i].setPosition(players[i].x - 6, players[i].y);
                    enemies[i].setPlaying(true);
                }

                phase++;
                paused = true;
                animSpeed = 2;
                deltas = new byte[]{-2, 2, 1, -1};
                targets[targetIndex].setAnimation(1);
                targets[targetIndex].setPosition(targets[targetIndex].anchorX + 50, targets[targetIndex].anchorY);
                break;

            case 1:
                // In phase 1 only the target animates; it returns to its anchor with animation 0
                // before the party effects are drawn.
                if (targets[targetIndex].isFinished()) {
                    targets[targetIndex].setPosition(targets[targetIndex].anchorX, targets[targetIndex].anchorY);
                    targets[targetIndex].setAnimation(0);
                    phase++;
                    break;
                }
                break;
            case 2:
                if (leftGroupDone()) {
                    phase++;
                    for (int i = enemies.length / 2; i < enemies.length; i++) {
                        enemies[i].setAnimation(5);
                        // Back-half sprite i belongs to party member i - half. With 6 sprites,
                        // enemies[4] sits on players[1] and is hidden when
                        // slotFlags[GameData.partyIds[1]][0] is -1.
                        enemies[i].setPosition(players[i - enemies.length / 2].x, players[i - enemies.length / 2].y - 5);
                        enemies[i].setPlaying(true);
                    }
                    alert = true;
                    paused = false;
                }
                for (int i = 0; i < enemies.length / 2; i++) {
                    if (slotFlags[GameData.partyIds[i]][0] != -1) {
                        enemies[i].paint(g);
                    }
                    enemies[i].nextFrame();
                }
                break;
            case 3:
                // When the first run of the back half has finished, the same sprites are restarted
                // with animation 1; phase 4 waits for that second run.
                if (rightGroupDone()) {
                    phase++;
                    for (int i = enemies.length / 2; i < enemies.length; i++) {
                        enemies[i].setAnimation(1);
                        enemies[i].setPosition(players[i - enemies.length / 2].x, players[i - enemies.length / 2].y - 5);
                        enemies[i].setPlaying(true);
                    }
                }
                for (int i = enemies.length / 2; i < enemies.length; i++) {
                    if (slotFlags[GameData.partyIds[i - enemies.length / 2]][0] != -1) {
                        enemies[i].paint(g);
                    }
                    enemies[i].nextFrame();
                }
                break;
            case 4:
                if (rightGroupDone()) {
                    nextState = 1;
                    enemies = null;
                }
                if (enemies != null) {
                    for (int i = enemies.length / 2; i < enemies.length; i++) {
                        if (slotFlags[GameData.partyIds[i - enemies.length / 2]][0] != -1) {
                            enemies[i].paint(g);
                        }
                        enemies[i].nextFrame();
                    }
                }
                break;
        }
    }

    /**
     * The first enemies.length - players.length sprites go three to a player (index / 3), each
     * raised by a random 0 to 20 px. The last players.length sprites go one per player, 5 px up.
     * With 3 players and 12 sprites, enemies[5] and enemies[10] are both on players[1].
     */
    private void runFinalAttack(Graphics g) {
        switch (phase) {
            case 0:
                for (int i = 0; i < enemies.length - players.length; i++) {
                    enemies[i].setAnimation(1);
                    enemies[i].setPosition(players[i / 3].x, players[i / 3].y + Randomizer.range(-20, 0));
                    enemies[i].setPlaying(true);
                }

                for (int i = enemies.length - players.length; i < enemies.length; i++) {
                    enemies[i].setAnimation(4);
                    enemies[i].setPosition(players[i - (enemies.length - players.length)].x, players[i - (enemies.length - players.length)].y - 5);
                    enemies[i].setPlaying(true);
                }

                phase++;
                // Also clears bossAlert and alert when phase 2 ends the attack.
                startTransition(2, 0);
                animSpeed = 2;
                deltas = new byte[]{-2, 2, 1, -1};
                targets[targetIndex].setAnimation(1);
                targets[targetIndex].setPosition(targets[targetIndex].anchorX + 50, targets[targetIndex].anchorY);
                break;

            case 1:
                if (targets[targetIndex].isFinished()) {
                    targets[targetIndex].setPosition(targets[targetIndex].anchorX, targets[targetIndex].anchorY);
                    targets[targetIndex].setAnimation(0);
                    phase++;
                    alert = true;
                    break;
                }
                break;

            case 2:

                // The attack ends once every sprite of the first group (three per player) has finished.
                boolean firstWaveDone = true;
                for (int i = 0; i < enemies.length - players.length; i++) {
                    if (!enemies[i].isFinished()) {
                        firstWaveDone = false;
                        break;
                    }
                }

                if (firstWaveDone) {
                    nextState = 1;
                    enemies = null;
                    bossAlert = false;
                    alert = false;
                }

                if (enemies != null) {
                    for (int i = 0; i < enemies.length - players.length; i++) {
                        // A leading sprite is hidden through the party member it belongs to, index
                        // / 3, which matches its placement in phase 0.
                        if (slotFlags[GameData.partyIds[i / 3]][0] != -1) {
                            enemies[i].paint(g);
                        }
                        enemies[i].nextFrame();
                    }

                    for (int i = enemies.length - players.length; i < enemies.length; i++) {
                        // Trailing sprites keep advancing, but the end test above does not wait
                        // for them.
                        if (slotFlags[GameData.partyIds[i - (enemies.length - players.length)]][0] != -1) {
                            enemies[i].paint(g);
                        }
                        enemies[i].nextFrame();
                    }
                }
                break;
        }
    }

}
