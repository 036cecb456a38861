/*
 * Animated sprite base for a MIDP screen. Each actor draws the current frame of its current
 * sequence, built from parts cut out of a shared sprite sheet, and steps through that sequence on
 * a tick counter. Subclasses supply tick, reset and readData. loadState places the actor, decodes
 * flag bits and then hands the raw option bytes to readData. setSequence and setDirection choose
 * the sequence, while advanceFrame and advanceLoop move frameIndex, which both draw methods read.
 * Also box overlap tests against another actor, and start/target movement helpers that must be
 * primed with setStart then setTarget and that report arrival by clearing elapsedTicks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteActor {
    public short kind;
    public int frameIndex;
    public int x;
    public int y;
    public int sequenceIndex;
    public boolean hidden = false;
    /**
     * Per sheet part. Entries 2, 3, 1 and 0 are passed to Painter.drawClippedImage in that order,
     * each masked to 0..255. Entries 0 and 1 also shift the draw origin of flipped parts.
     */
    private byte[][] sourceRects;
    /**
     * Per frame number, a list of parts, each {sourceRects index, flip flags, x offset, y offset},
     * with the offsets relative to the actor position.
     */
    private byte[][][] frameParts;
    /**
     * Per sequence, the frame numbers to play in order; each entry is masked to 0..255 before it
     * indexes frameParts.
     */
    public byte[][] sequences;
    private Image spriteSheet;
    /**
     * The other actor's box as read by collidesWith, each value added to that actor's position.
     * boundLeft and boundBottom bound its y span, and boundRight and boundTop its x span.
     */
    public short boundLeft;
    public short boundRight;
    public short boundTop;
    public short boundBottom;
    /**
     * This actor's box in both collision tests. hitBottom and hitLeft are the low and high y
     * offsets, and hitTop and hitRight the low and high x offsets. With the defaults the box spans
     * dx-6..dx+6 and dy-6..dy.
     */
    public short hitLeft = 0;
    public short hitTop = -6;
    public short hitRight = 6;
    public short hitBottom = -6;
    public short hitDepth = 0;
    /**
     * Box that another actor tests against in collidesWithAltBox. On x it runs from altLeft to
     * altRight; on y it runs from altTop up to this actor's own y.
     */
    public short altLeft = -6;
    public short altRight = 6;
    public short altTop = -6;
    public short altBottom = 12;
    public short hitPad = 6;
    public byte facing;
    public byte stepSize = 4;
    public boolean flagHigh;
    public boolean flipX;
    public boolean flipY;
    public boolean rotated;
    public boolean solid;
    public byte auxByte;
    /**
     * Number of advanceFrame or advanceLoop calls per frame step; 1 steps on every call.
     */
    public byte frameDelay = 1;
    /**
     * Calls counted since the last step; setSequence clears it.
     */
    private byte frameTick = 0;
    public int anchorX;
    public int anchorY;
    /**
     * Scratch values for the part currently being drawn, shared by both draw methods.
     */
    private byte flipFlags;
    private int drawX;
    private int drawY;
    private int partIndex;
    private int frameNumber;
    /**
     * Movement state. setStart sets the start point; setTarget sets the target and the absolute
     * start-to-target distances; the move methods store their last step here.
     */
    private int startX;
    private int startY;
    private int stepX;
    private int stepY;
    private int targetX;
    private int targetY;
    private int distanceX;
    private int distanceY;
    /**
     * Speed per tick in moveLinear, and acceleration in the accelerated moves.
     */
    public byte speedFactor;
    /**
     * 计时器
     */
    public int elapsedTicks;
    public boolean landed;
    public boolean frozen;
    /**
     * Frame window for advanceLoop, start inclusive and end exclusive. The values are stored as
     * bytes, so anything above 127 wraps.
     */
    private byte loopStart;
    private byte loopEnd;

    /**
     * Stores references to the given image and arrays, so actors built by createByKind share them
     * with their source.
     */
    public SpriteActor(Image image, byte[][] sourceRects, byte[][][] frameParts, byte[][] sequences) {
        this.spriteSheet = image;
        this.sourceRects = sourceRects;
        this.frameParts = frameParts;
        this.sequences = sequences;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setAnchor(int offsetX, int offsetY) {
        this.anchorX = offsetX;
        this.anchorY = offsetY;
    }

    /**
     * Reads points[0] and points[1] as the position and options[0] as the sequence, then decodes
     * the bits of options[1]: 1 hidden, 2 flipX, 4 flipY, 8 solid, 32 rotated, 64 flagHigh.
     * Example: 67 (64+2+1) sets flagHigh, flipX and hidden. frameIndex is left unchanged, and
     * readData receives the whole options array.
     */
    public final void loadState(int index, short[] points, byte[] options) {
        setPosition(points[0], points[1]);
        sequenceIndex = options[0];
        flagHigh = (options[1] & 64) != 0;
        hidden = (options[1] & 1) != 0;
        flipX = (options[1] & 2) != 0;
        flipY = (options[1] & 4) != 0;
        solid = (options[1] & 8) != 0;
        rotated = (options[1] & 32) != 0;
        readData(options);
    }

    public abstract void readData(byte[] data);

    public final void translate(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    /**
     * Steps to the next frame once frameTick reaches frameDelay, wrapping to 0 after the last
     * entry. Example with frameDelay 3: frameIndex reads 0, 0, 1 after the first three calls. If
     * frameIndex is already past the end, as after setDirection switched to a shorter sequence,
     * the step is forced at once and wraps.
     */
    public final void advanceFrame() {
        this.frameTick++;
        if (this.frameIndex >= this.sequences[this.sequenceIndex].length) {
            this.frameTick = this.frameDelay;
        }
        if (this.frameTick >= this.frameDelay) {
            this.frameTick = 0;
            this.frameIndex++;
            if (this.frameIndex >= this.sequences[this.sequenceIndex].length) {
                this.frameIndex = 0;
            }
        }
    }

    /**
     * Restarts playback at the first frame with a fresh tick count, so frameIndex starts inside
     * the new sequence.
     */
    public final void setSequence(int index) {
        this.sequenceIndex = index;
        this.frameIndex = 0;
        this.frameTick = 0;
    }

    /**
     * Also true when frameIndex has run past the end after a sequence switch.
     */
    public final boolean isLastFrame() {
        if (this.frameIndex >= this.sequences[this.sequenceIndex].length - 1) {
            return true;
        }
        return false;
    }

    /**
     * Sets the sequence and derives facing as index mod 4 for indices 0..15; any other index
     * leaves facing unchanged. Example: 9 gives facing 1. frameIndex and frameTick are kept, so a
     * shorter sequence relies on advanceFrame's forced wrap.
     */
    public final void setDirection(int index) {
        this.sequenceIndex = index;
        switch (this.sequenceIndex) {
            case 0: {
                this.facing = 0;
                return;
            }
            case 1: {
                this.facing = 1;
                return;
            }
            case 2: {
                this.facing = 2;
                return;
            }
            case 3: {
                this.facing = 3;
                return;
            }
            case 4: {
                this.facing = 0;
                return;
            }
            case 5: {
                this.facing = 1;
                return;
            }
            case 6: {
                this.facing = 2;
                return;
            }
            case 7: {
                this.facing = 3;
                return;
            }
            case 8: {
                this.facing = 0;
                return;
            }
            case 9: {
                this.facing = 1;
                return;
            }
            case 10: {
                this.facing = 2;
                return;
            }
            case 11: {
                this.facing = 3;
                return;
            }
            case 12: {
                this.facing = 0;
                return;
            }
            case 13: {
                this.facing = 1;
                return;
            }
            case 14: {
                this.facing = 2;
                return;
            }
            case 15: {
                break;
            }
            default: {
                return;
            }
        }
        // Reached only from case 15.
        this.facing = 3;
    }

    /**
     * Keeps the current facing and replaces only the direction part of the sequence index.
     */
    public final void applyDirection(int direction) {
        this.setDirectionFor(direction, this.facing);
    }

    /**
     * For direction 4..7 and state 0..3, selects sequence (direction - 4) * 4 + state;
     * setDirection then recovers state as the facing. Example: direction 6 with state 1 gives
     * sequence 9, facing 1. Any other pair changes nothing.
     */
    public final void setDirectionFor(int direction, int state) {
        switch (state) {
            case 0: {
                switch (direction) {
                    case 4: {
                        this.setDirection(0);
                        return;
                    }
                    case 5: {
                        this.setDirection(4);
                        return;
                    }
                    case 6: {
                        this.setDirection(8);
                        return;
                    }
                    case 7: {
                        this.setDirection(12);
                    }
                }
                return;
            }
            case 1: {
                switch (direction) {
                    case 4: {
                        this.setDirection(1);
                        return;
                    }
                    case 5: {
                        this.setDirection(5);
                        return;
                    }
                    case 6: {
                        this.setDirection(9);
                        return;
                    }
                    case 7: {
                        this.setDirection(13);
                    }
                }
                return;
            }
            case 2: {
                switch (direction) {
                    case 4: {
                        this.setDirection(2);
                        return;
                    }
                    case 5: {
                        this.setDirection(6);
                        return;
                    }
                    case 6: {
                        this.setDirection(10);
                        return;
                    }
                    case 7: {
                        this.setDirection(14);
                    }
                }
                return;
            }
            case 3: {
                switch (direction) {
                    case 4: {
                        this.setDirection(3);
                        return;
                    }
                    case 5: {
                        this.setDirection(7);
                        return;
                    }
                    case 6: {
                        this.setDirection(11);
                        return;
                    }
                    case 7: {
                        this.setDirection(15);
                    }
                }
            }
        }
    }

    /**
     * Any kind value not listed, including 0 or a combined value, yields an AnimatedSprite. The new
     * actor shares the same image and arrays, while position and state start fresh.
     */
    public static SpriteActor createByKind(SpriteActor source) {
        SpriteActor spriteActor;
        switch (source.kind) {
            case 4: {
                spriteActor = new Fighter(source.spriteSheet, source.sourceRects, source.frameParts, source.sequences);
                break;
            }
            case 2: {
                spriteActor = new Bomb(source.spriteSheet, source.sourceRects, source.frameParts, source.sequences);
                break;
            }
            case 16: {
                spriteActor = new Mover(source.spriteSheet, source.sourceRects, source.frameParts, source.sequences);
                break;
            }
            case 8: {
                spriteActor = new Dart(source.spriteSheet, source.sourceRects, source.frameParts, source.sequences);
                break;
            }
            case 64: {
                spriteActor = new ItemSprite(source.spriteSheet, source.sourceRects, source.frameParts, source.sequences);
                break;
            }
            case 32: {
                spriteActor = new ActorSprite(source.spriteSheet, source.sourceRects, source.frameParts, source.sequences);
                break;
            }
            default: {
                spriteActor = new AnimatedSprite(source.spriteSheet, source.sourceRects, source.frameParts, source.sequences);
            }
        }
        return spriteActor;
    }

    /**
     * The parameter means the opposite of the field: passing true shows the actor.
     */
    public final void setHidden(boolean visible) {
        this.hidden = !visible;
    }

    /**
     * Open-interval overlap of this hit box, placed at (dx, dy), with other's bound box placed at
     * its position; touching edges do not count. Example: with the default hit values at dx 0, the
     * x span -6..6 overlaps another actor at x 10 whose boundRight is -6 and boundTop is 6 (span
     * 4..16). The y test must pass as well.
     */
    public final boolean collidesWith(int dx, int dy, SpriteActor other) {
        if (this.hitBottom + dy < other.boundBottom + other.y && this.hitLeft + dy > other.boundLeft + other.y && this.hitTop + dx < other.boundTop + other.x && this.hitRight + dx > other.boundRight + other.x) {
            return true;
        }
        return false;
    }

    /**
     * Same test against other's alternate box. Its y span ends at other.y itself.
     */
    public final boolean collidesWithAltBox(int dx, int dy, SpriteActor other) {
        if (this.hitBottom + dy < 0 + other.y && this.hitLeft + dy > other.altTop + other.y && this.hitTop + dx < other.altRight + other.x && this.hitRight + dx > other.altLeft + other.x) {
            return true;
        }
        return false;
    }

    public abstract void tick();

    public abstract void reset();

    /**
     * Draws every part of the current frame, shifted by GameScene.cameraX and cameraY, and ignores
     * hidden. Flags above 3 use entry 0 as the x extent and entry 1 as the y extent; flags 0..3
     * swap them. Example with entries 20 and 10: flags 5 shifts x -20 and y -10; flags 6 cancels
     * the x shift; flags 1 shifts x -10; flags 2 shifts y -20.
     */
    public void drawWithCamera(Graphics g) {
        this.frameNumber = this.sequences[this.sequenceIndex][this.frameIndex] & 255;
        for (int i = 0; i < this.frameParts[this.frameNumber].length; ++i) {
            this.partIndex = this.frameParts[this.frameNumber][i][0];
            this.flipFlags = this.frameParts[this.frameNumber][i][1];
            this.drawX = this.x + this.frameParts[this.frameNumber][i][2] - GameScene.cameraX;
            this.drawY = this.y + this.frameParts[this.frameNumber][i][3] - GameScene.cameraY;
            if (this.flipFlags > 3) {
                this.drawX -= this.sourceRects[this.partIndex][0] & 255;
                if ((this.flipFlags & 2) != 0) {
                    this.drawX += this.sourceRects[this.partIndex][0];
                }
                if ((this.flipFlags & 1) != 0) {
                    this.drawY -= this.sourceRects[this.partIndex][1];
                }
            } else {
                if ((this.flipFlags & 1) != 0) {
                    this.drawX -= this.sourceRects[this.partIndex][1];
                }
                if ((this.flipFlags & 2) != 0) {
                    this.drawY -= this.sourceRects[this.partIndex][0];
                }
            }
            Painter.drawClippedImage(g, this.spriteSheet, this.sourceRects[this.partIndex][2] & 255, this.sourceRects[this.partIndex][3] & 255,
                    this.sourceRects[this.partIndex][1] & 255, this.sourceRects[this.partIndex][0] & 255, this.flipFlags, this.drawX, this.drawY);
        }
    }

    /**
     * Same part layout and flip shifts as drawWithCamera, but in plain coordinates with no camera
     * offset, and nothing is drawn while hidden.
     */
    public final void drawIfVisible(Graphics g) {
        if (this.hidden) {
            return;
        }
        this.frameNumber = this.sequences[this.sequenceIndex][this.frameIndex] & 255;
        for (int i = 0; i < this.frameParts[this.frameNumber].length; ++i) {
            this.flipFlags = this.frameParts[this.frameNumber][i][1];
            this.partIndex = this.frameParts[this.frameNumber][i][0];
            this.drawX = this.x + this.frameParts[this.frameNumber][i][2];
            this.drawY = this.y + this.frameParts[this.frameNumber][i][3];
            if (this.flipFlags > 3) {
                this.drawX -= this.sourceRects[this.partIndex][0] & 255;
                if ((this.flipFlags & 2) != 0) {
                    this.drawX += this.sourceRects[this.partIndex][0];
                }
                if ((this.flipFlags & 1) != 0) {
                    this.drawY -= this.sourceRects[this.partIndex][1];
                }
            } else {
                if ((this.flipFlags & 1) != 0) {
                    this.drawX -= this.sourceRects[this.partIndex][1];
                }
                if ((this.flipFlags & 2) != 0) {
                    this.drawY -= this.sourceRects[this.partIndex][0];
                }
            }
            Painter.drawClippedImage(g, this.spriteSheet, this.sourceRects[this.partIndex][2] & 255, this.sourceRects[this.partIndex][3] & 255,
                    this.sourceRects[this.partIndex][1] & 255, this.sourceRects[this.partIndex][0] & 255, this.flipFlags, this.drawX, this.drawY);
        }
    }

    /**
     * Sets the position and the movement origin together. Call it before setTarget, which measures
     * its distances from this origin.
     */
    public final void setStart(int px, int py) {
        this.x = px;
        this.startX = px;
        this.y = py;
        this.startY = py;
    }

    /**
     * The distances are absolute; the direction is decided later by comparing start and target.
     * When distanceX is 0, the y-step division in moveLinear and moveAccelerated throws
     * ArithmeticException whenever distanceY is non-zero.
     */
    public final void setTarget(int px, int py) {
        this.targetX = px;
        this.targetY = py;
        this.distanceX = Math.abs(this.targetX - this.startX);
        this.distanceY = Math.abs(this.targetY - this.startY);
    }

    /**
     * x only decreases, by speedFactor per tick, and is clamped at targetX. y moves by
     * distanceY*speedFactor/distanceX per tick, divided before the tick multiply. Example: start
     * (100, 50), target (40, 20), speed 4: the rate is 120/60 = 2, so tick 1 gives (96, 48) and
     * tick 15 reaches (40, 20) on both axes.
     */
    public final void moveLinear(int limit) {
        this.elapsedTicks++;
        this.stepX = this.elapsedTicks * this.speedFactor;
        this.x = Math.max(this.targetX, this.startX - this.stepX);
        if (this.distanceY != 0) {
            this.stepY = this.distanceY * this.speedFactor / this.distanceX * this.elapsedTicks;
            if (this.startY > this.targetY) {
                this.y = Math.max(this.targetY, this.startY - this.stepY);
                return;
            }
            if (this.startY < this.targetY) {
                this.y = Math.min(this.targetY, this.startY + this.stepY);
            }
        }
    }

    /**
     * Distance from the start grows as t*t*speedFactor/2; with speedFactor 2, tick 3 is 9 pixels
     * out. dir 0 moves x down toward targetX and any other dir moves it up, while the y direction
     * comes from start versus target. The y rate is an integer ratio, so y moves only when
     * distanceY*speedFactor is at least distanceX.
     */
    public final void moveAccelerated(int dir) {
        this.elapsedTicks++;
        this.stepX = this.elapsedTicks * this.elapsedTicks * this.speedFactor / 2;
        if (dir == 0) {
            this.x = Math.max(this.targetX, this.startX - this.stepX);
            if (this.distanceY != 0) {
                this.stepY = this.elapsedTicks * this.elapsedTicks * (this.distanceY * this.speedFactor / this.distanceX) / 2;
                if (this.startY > this.targetY) {
                    this.y = Math.max(this.targetY, this.startY - this.stepY);
                    return;
                }
                if (this.startY < this.targetY) {
                    this.y = Math.min(this.targetY, this.startY + this.stepY);
                }
            }
        } else {
            this.x = Math.min(this.targetX, this.startX + this.stepX);
            if (this.distanceY != 0) {
                this.stepY = this.elapsedTicks * this.elapsedTicks * (this.distanceY * this.speedFactor / this.distanceX) / 2;
                if (this.startY > this.targetY) {
                    this.y = Math.max(this.targetY, this.startY - this.stepY);
                    return;
                }
                if (this.startY < this.targetY) {
                    this.y = Math.min(this.targetY, this.startY + this.stepY);
                }
            }
        }
    }

    /**
     * Requires an exact match on both axes; the move methods clamp at the target, so they never
     * overshoot it. Clearing elapsedTicks makes the next move start again from tick 1.
     */
    public final boolean atTarget() {
        if (this.x == this.targetX && this.y == this.targetY) {
            this.elapsedTicks = 0;
            return true;
        }
        return false;
    }

    /**
     * Accelerated move on y only; nothing moves when the start and target y are equal.
     */
    public final void moveVerticalAccelerated() {
        this.elapsedTicks++;
        if (this.distanceY != 0) {
            this.stepY = this.speedFactor * this.elapsedTicks * this.elapsedTicks / 2;
            if (this.startY > this.targetY) {
                this.y = Math.max(this.targetY, this.startY - this.stepY);
                return;
            }
            if (this.startY < this.targetY) {
                this.y = Math.min(this.targetY, this.startY + this.stepY);
            }
        }
    }

    /**
     * Direction-aware arrival test that also accepts overshoot; it returns false whenever startY
     * equals targetY.
     */
    public final boolean atTargetY() {
        if (this.startY > this.targetY) {
            if (this.y <= this.targetY) {
                this.elapsedTicks = 0;
                return true;
            }
        } else if (this.startY < this.targetY && this.y >= this.targetY) {
            this.elapsedTicks = 0;
            return true;
        }
        return false;
    }

    /**
     * Accelerated move on x only; nothing moves when the start and target x are equal.
     */
    public final void moveHorizontalAccelerated() {
        this.elapsedTicks++;
        if (this.distanceX != 0) {
            this.stepX = this.speedFactor * this.elapsedTicks * this.elapsedTicks / 2;
            if (this.startX > this.targetX) {
                this.x = Math.max(this.targetX, this.startX - this.stepX);
                return;
            }
            if (this.startX < this.targetX) {
                this.x = Math.min(this.targetX, this.startX + this.stepX);
            }
        }
    }

    /**
     * Direction-aware arrival test on x; it returns false whenever startX equals targetX.
     */
    public final boolean atTargetX() {
        if (this.startX > this.targetX) {
            if (this.x <= this.targetX) {
                this.elapsedTicks = 0;
                return true;
            }
        } else if (this.startX < this.targetX && this.x >= this.targetX) {
            this.elapsedTicks = 0;
            return true;
        }
        return false;
    }

    /**
     * Does not move frameIndex into the range; advanceLoop pulls it back once it reaches loopEnd.
     */
    public final void setLoopRange(int start, int end) {
        this.loopStart = (byte) start;
        this.loopEnd = (byte) end;
    }

    /**
     * Like advanceFrame, but wraps to loopStart on reaching loopEnd and never checks the sequence
     * length. Example: range 2..5 with frameDelay 1, starting at frame 2, plays 2, 3, 4, 2, 3, and
     * so on. An index at or past loopEnd forces a step that lands on loopStart.
     */
    public final void advanceLoop() {
        this.frameTick++;
        if (this.frameIndex >= this.loopEnd) {
            this.frameTick = this.frameDelay;
        }
        if (this.frameTick >= this.frameDelay) {
            this.frameTick = 0;
            this.frameIndex++;
            if (this.frameIndex >= this.loopEnd) {
                this.frameIndex = this.loopStart;
            }
        }
    }
}
