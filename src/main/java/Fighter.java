/*
 * Fighter is a patrolling enemy driven by a four-mode state machine in tick. Mode 0 patrols back
 * and forth around home, mode 1 chases the active player actor, mode 2 walks back home and mode 3
 * is a cooldown before patrol resumes. Spotting the player through collidesWithAltBox starts a
 * chase and stores in the static hitFlag, shared by every Fighter, whether a battle was running.
 * On contact the player is either hurt and the battle ended, or, once key 16 is consumed, a battle
 * action is triggered. readData stores the current x and y as home, so the position must be set
 * before it runs.
 */
import javax.microedition.lcdui.Image;

public final class Fighter
extends SpriteActor {
    /**
     * Home point captured by readData; mode 2 walks back to it and mode 3 jumps back to it.
     */
    private int homeX;
    private int homeY;
    private byte maxPhases;
    /**
     * Patrol velocities from the record, restored whenever patrol restarts, since patrol flips dx
     * and dy.
     */
    private byte initialDx;
    private byte initialDy;
    private byte dx;
    private byte dy;
    /**
     * Patrol ticks per leg on each axis; 0 disables turning on that axis.
     */
    private byte rangeX;
    private byte rangeY;
    /**
     * In mode 3, timer counts ticks up to 25 and phase counts those rounds up to maxPhases.
     */
    private byte timer;
    private byte phase;
    private byte counterX;
    private byte counterY;
    public byte mode;
    /**
     * Shared by all fighters: 1 if a battle was running when the chase began, else 0; mode 1 reads
     * it to choose the contact outcome.
     */
    public static byte hitFlag;
    /**
     * While true, tick and reset both return at once, freezing movement and animation.
     */
    public boolean paused = false;
    private byte moveSpeed = 2;
    /**
     * Held squared, so the 1600 and 225 limits below are 40 and 15 pixels.
     */
    private int distance;

    public Fighter(Image image, byte[][] sourceRects, byte[][][] frameParts, byte[][] sequences) {
        super(image, sourceRects, frameParts, sequences);
        this.kind = 4;
        this.frameDelay = 2;
    }

    public final void readData(byte[] data) {
        this.homeX = this.x;
        this.homeY = this.y;
        this.auxByte = data[2];
        this.dx = data[3];
        this.initialDx = this.dx;
        this.dy = data[4];
        this.initialDy = this.dy;
        this.rangeX = data[5];
        this.rangeY = data[6];
        this.maxPhases = 15;
        this.stepSize = 2;
        this.hitLeft = 32;
        this.hitTop = -32;
        this.hitRight = 32;
        this.hitBottom = -32;
        this.hitDepth = 0;
        this.altLeft = -8;
        this.altRight = 8;
        this.altTop = -16;
        this.boundBottom = 0;
        this.boundRight = -15;
        this.boundTop = 15;
        this.boundLeft = -30;
    }

    public final void tick() {
        if (this.paused) {
            return;
        }
        switch (this.mode) {
            case 0: {
                if (this.rangeX != 0) {
                    // With rangeX 3, counterX runs 1, 2, 3 and the fourth tick flips dx, so every
                    // leg moves 3 times dx.
                    if (this.counterX >= this.rangeX) {
                        dx = (byte)(-dx);
                        this.counterX = 0;
                    }
                    this.counterX = (byte)(this.counterX + 1);
                }
                if (this.rangeY != 0) {
                    if (this.counterY >= this.rangeY) {
                        dy = (byte)(-dy);
                        this.counterY = 0;
                    }
                    this.counterY = (byte)(this.counterY + 1);
                }
                this.translate(dx, dy);
                // Detection tests the alt box against the actor in the active slot and is skipped
                // while BattleData.detectionDisabled is set.
                if (BattleData.detectionDisabled || !this.collidesWithAltBox(this.x, this.y, BattleData.actors[BattleData.activeSlot])) break;
                this.mode = 1;
                if (BattleData.inBattle) {
                    hitFlag = 1;
                    return;
                }
                hitFlag = 0;
                return;
            }
            case 1: {
                // Each chase tick steps moveSpeed pixels per axis toward the player; on an equal
                // coordinate it steps by +moveSpeed.
                if (this.x > BattleData.actors[BattleData.activeSlot].x) {
                    this.x -= this.moveSpeed;
                } else {
                    this.x += this.moveSpeed;
                }
                if (this.y > BattleData.actors[BattleData.activeSlot].y) {
                    this.y -= this.moveSpeed;
                } else {
                    this.y += this.moveSpeed;
                }
                // squared distance to the player
                this.distance = RandomUtil.square(this.x - BattleData.actors[BattleData.activeSlot].x) + RandomUtil.square(this.y - BattleData.actors[BattleData.activeSlot].y);
                // Beyond 40 pixels the chase is dropped and the fighter heads home; inside 15
                // pixels contact is handled below.
                if (this.distance > 1600) {
                    this.mode = 2;
                    break;
                }
                if (this.distance >= 225) break;
                // With no battle running at detection, contact damages the player, ends the battle
                // and resets the scene, then the cooldown starts.
                if (hitFlag == 0) {
                    BattleData.playerHit();
                    BattleData.endBattle();
                    GameScene.getInstance().reset();
                    GameScene.getInstance().showOverlay = false;
                    this.mode = 3;
                    this.setHidden(false);
                    this.timer = 0;
                    this.phase = 0;
                    break;
                }
                // In battle, contact acts only once key 16 is consumed; until then the fighter
                // keeps following the player.
                if (!GameCanvas.consumeKey(16)) break;
                GameScene.getInstance().showOverlay = false;
                this.mode = 3;
                this.timer = 0;
                this.phase = 0;
                this.setHidden(false);
                // Hands the action to BattleScreen at its baseLevel, moves the scene to state 9
                // and loads a fresh action sprite from /u/53.
                BattleScreen.getInstance().handleAction((byte)1, BattleScreen.getInstance().baseLevel);
                System.out.println(new StringBuffer().append("\u98de\u884c\u6740\u654c ").append(BattleScreen.getInstance().baseLevel).toString());
                GameScene.getInstance().setState(9);
                BattleScreen.getInstance().actionSprite = null;
                if (BattleScreen.getInstance().actionSprite == null) {
                    BattleScreen.getInstance().actionSprite = AnimatedSprite.load("/u/53");
                }
                if (BattleScreen.getInstance().actionSprite == null) break;
                // The sprite is placed in screen coordinates by subtracting the camera from the
                // fighter's world position.
                BattleScreen.getInstance().actionSprite.setPosition(this.x - GameScene.cameraX, this.y - GameScene.cameraY);
                BattleScreen.getInstance().actionSprite.frameDelay = 2;
                BattleScreen.getInstance().actionSprite.setHidden(true);
                break;
            }
            case 2: {
                // The walk home moves 1 pixel per axis per tick, slower than the chase.
                if (this.x > this.homeX) {
                    --this.x;
                } else {
                    ++this.x;
                }
                if (this.y > this.homeY) {
                    --this.y;
                } else {
                    ++this.y;
                }
                // Within 10 pixels (100 squared) it snaps onto home and restarts patrol with
                // cleared counters and the initial velocities, so the first leg starts fresh.
                if (RandomUtil.square(this.x - this.homeX) + RandomUtil.square(this.y - this.homeY) < 100) {
                    this.x = this.homeX;
                    this.y = this.homeY;
                    this.mode = 0;
                    this.counterX = 0;
                    this.counterY = 0;
                    this.dx = this.initialDx;
                    this.dy = this.initialDy;
                }
                // A fighter on its way home can be pulled back into a chase, as in patrol.
                if (BattleData.detectionDisabled || !this.collidesWithAltBox(this.x, this.y, BattleData.actors[BattleData.activeSlot])) break;
                this.mode = 1;
                hitFlag = (byte) (BattleData.inBattle ? 1 : 0);
                break;
            }
            case 3: {
                // 25 ticks per phase times maxPhases 15 gives 375 ticks before the fighter returns
                // home and patrol restarts.
                this.timer = (byte)(this.timer + 1);
                if (this.timer != 25) break;
                this.timer = 0;
                this.phase = (byte)(this.phase + 1);
                if (this.phase != this.maxPhases) break;
                this.mode = 0;
                this.setPosition(this.homeX, this.homeY);
                this.counterX = 0;
                this.counterY = 0;
                this.dx = this.initialDx;
                this.dy = this.initialDy;
                this.setHidden(true);
            }
        }
    }

    /**
     * Steps the animation unless paused.
     */
    public final void reset() {
        if (this.paused) {
            return;
        }
        this.advanceFrame();
    }
}
