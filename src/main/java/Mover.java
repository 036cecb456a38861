/*
 * Mover moves an actor of kind 16 over a map of 16-pixel tiles. slide() steps the actor toward its
 * facing, then asks blockedByTile and findBlocker whether the new spot overlaps something. If it
 * does, slide snaps the actor back to that edge and then probes sideways offsets through isBlocked
 * to slip around a corner. Tiles 9 to 17 back the actor off, clear GameCanvas.keyState and hand
 * the tile to ScriptRunner.selectStage. findTargets scans the same draw list for sprites of kinds
 * 8, 32 and 64 without moving anything. readData registers the actor in BattleData.actors.
 */
import javax.microedition.lcdui.Image;

public final class Mover extends SpriteActor {
    /**
     * Index into BattleData.actors, computed from data[2] in readData.
     */
    private byte slot;
    /**
     * Upper bound, in pixels, of the sideways probe in slide's corner nudge.
     */
    private short maxOffset = 20;
    /**
     * Written by findBlocker on a hit. slide reads it right after a true result to snap against
     * that sprite's edge.
     */
    private SpriteActor blocker;
    /**
     * Cleared and refilled by each findTargets call. The same applies to item below.
     */
    public SpriteActor enemy;
    public SpriteActor item;
    /**
     * Set when slide had to push the actor back this step. It triggers the corner nudge and is
     * cleared after the nudge.
     */
    private boolean moved = false;

    public Mover(Image image, byte[][] sourceRects, byte[][][] frameParts, byte[][] sequences) {
        super(image, sourceRects, frameParts, sequences);
        super.kind = 16;
        frameDelay = 3;
    }

    public final void readData(byte[] data) {
        auxByte = data[2];
        // Maps negative data values to slots, e.g. data[2] = -1 gives slot 0 and data[2] = -3
        // gives slot 2.
        this.slot = (byte)(-data[2] - 1);
        // Fixed geometry: altLeft..altRight by altTop..0 is the box that the tile and sprite tests
        // use. altBottom and hitPad serve as the probe step in slide, and the hit* values are gaps
        // kept when snapping to a blocker.
        this.altBottom = 6;
        this.hitPad = 6;
        this.stepSize = 4;
        this.hitLeft = 1;
        this.hitTop = -5;
        this.hitRight = 5;
        this.hitBottom = -6;
        this.hitDepth = 0;
        this.altLeft = -3;
        this.altRight = 3;
        this.altTop = -6;
        this.boundBottom = 0;
        this.boundRight = -10;
        this.boundTop = 10;
        this.boundLeft = -35;
        this.kind = 16;
        // Must come after slot is computed, so the actor lands at the slot derived above.
        BattleData.actors[this.slot] = this;
    }

    public final void tick() {
    }

    public final void reset() {
        this.advanceFrame();
    }

    /**
     * Tests this actor's box at (posX, posY) against every drawn sprite in draw order. Later
     * matches overwrite earlier ones, so enemy ends up as the last overlapping visible sprite of
     * kind 8 or 32, and item as the last overlapping sprite of kind 64. Returns true if either was
     * found.
     */
    public final boolean findTargets(int posX, int posY) {
        GameScene scene = GameScene.getInstance();
        GameData data = GameData.getInstance();
        this.enemy = null;
        this.item = null;
        boolean found = false;

        for(int index = 0; index < scene.drawCount; ++index) {
            switch(data.sprites[scene.drawOrder[index]].kind) {
                case 8:
                case 32:
                    if (!data.sprites[scene.drawOrder[index]].hidden && this.collidesWith(posX, posY, data.sprites[scene.drawOrder[index]])) {
                        this.enemy = data.sprites[scene.drawOrder[index]];
                        found = true;
                    }
                    // Break keeps kinds 8 and 32 from falling into the kind 64 test.
                    break;
                // No hidden check here, so ItemSprite, which readData always hides, can still be
                // found.
                case 64:
                    if (this.collidesWith(posX, posY, data.sprites[scene.drawOrder[index]])) {
                        this.item = data.sprites[scene.drawOrder[index]];
                        found = true;
                    }
            }
        }

        return found;
    }

    /**
     * Returns on the first visible sprite of kind 2, 8 or 32 whose alt box overlaps at (posX,
     * posY), and stores it in blocker. On false, blocker keeps its previous value. Kind 16, this
     * class's own kind, is not in the list.
     */
    private boolean findBlocker(int posX, int posY) {
        GameScene scene = GameScene.getInstance();
        GameData data = GameData.getInstance();

        for(int index = 0; index < scene.drawCount; ++index) {
            if (!data.sprites[scene.drawOrder[index]].hidden) {
                switch(data.sprites[scene.drawOrder[index]].kind) {
                    case 2:
                    case 8:
                    case 32:
                        if (this.collidesWithAltBox(posX, posY, data.sprites[scene.drawOrder[index]])) {
                            this.blocker = data.sprites[scene.drawOrder[index]];
                            return true;
                        }
                    default:
                        break;
                }
            }
        }

        return false;
    }

    /**
     * Tiles are checked before sprites. blockedByTile can move the actor and start a stage on
     * tiles 9 to 17, so even a probe through isBlocked can have those effects.
     */
    public final boolean isBlocked(int posX, int posY) {
        if (this.blockedByTile(posX, posY)) {
            return true;
        } else {
            return this.findBlocker(posX, posY);
        }
    }

    /**
     * Since + binds tighter than >>, each bound is (coordinate + offset) >> 4. For example, posX
     * 40, posY 50 with readData values gives columns 37>>4 = 2 to 43>>4 = 2 and rows 44>>4 = 2 to
     * 50>>4 = 3. Only tile -2 and tiles 9 to 17 stop the scan here, and tile 0 is ignored.
     */
    public final boolean collideWall(int posX, int posY) {
        int left = posX + this.altLeft >> 4;
        int right = posX + this.altRight >> 4;
        int top = posY + this.altTop >> 4;
        int bottom = posY >> 4;

        for(int col = left; col <= right; ++col) {
            for(int row = top; row <= bottom; ++row) {
                byte tile;
                switch(tile = GameMap.getInstance().getTile(col, row)) {
                    case -2:
                        return true;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        // Backs off 8 pixels against the facing: facing 0 moves toward smaller y
                        // in slide, so it is pushed +8 in y.
                        switch(this.facing) {
                            case 0:
                                this.translate(0, 8);
                                break;
                            case 1:
                                this.translate(0, -8);
                                break;
                            case 2:
                                this.translate(8, 0);
                                break;
                            case 3:
                                this.translate(-8, 0);
                        }

                        // Clears held keys before the stage switch, so input pressed now does not
                        // carry into the next stage.
                        GameCanvas.keyState = 0;
                        ScriptRunner.getInstance().selectStage(tile);
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Tiles -2 and 0 are fully solid. Tiles 1 to 8 block only when the box crosses certain edges
     * of that cell: 1 top, 2 left, 3 bottom, 4 right, 5 top or left, 6 left or bottom, 7 bottom or
     * right, 8 right or top. For example, with tile 1 at row 3 (pixels 48 to 63), a box top at 45
     * crosses that edge and is blocked.
     */
    private boolean blockedByTile(int posX, int posY) {
        int left = posX + this.altLeft >> 4;
        int right = posX + this.altRight >> 4;
        int top = posY + this.altTop >> 4;
        int bottom = posY >> 4;

        for(int col = left; col <= right; ++col) {
            for(int row = top; row <= bottom; ++row) {
                byte tile;
                switch(tile = GameMap.getInstance().getTile(col, row)) {
                    case -2:
                    case 0:
                        return true;
                    case 1:
                        if (posY + this.altTop < row << 4) {
                            return true;
                        }
                        break;
                    case 2:
                        if (posX + this.altLeft < col << 4) {
                            return true;
                        }
                        break;
                    case 3:
                        // Parsed as posY > ((row + 1) << 4). For row 3 that means the bottom edge
                        // posY is past 64.
                        if (posY > row + 1 << 4) {
                            return true;
                        }
                        break;
                    case 4:
                        if (posX + this.altRight > col + 1 << 4) {
                            return true;
                        }
                        break;
                    case 5:
                        if (posX + this.altLeft < col << 4 || posY + this.altTop < row << 4) {
                            return true;
                        }
                        break;
                    case 6:
                        if (posX + this.altLeft < col << 4 || posY > row + 1 << 4) {
                            return true;
                        }
                        break;
                    case 7:
                        if (posY > row + 1 << 4 || posX + this.altRight > col + 1 << 4) {
                            return true;
                        }
                        break;
                    case 8:
                        if (posX + this.altRight > col + 1 << 4 || posY + this.altTop < row << 4) {
                            return true;
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        // Backs off stepSize against the facing, applies direction 4 and starts
                        // the stage. This case does not return, so the scan goes on and the result
                        // depends on the remaining cells.
                        switch(this.facing) {
                            case 0:
                                this.translate(0, this.stepSize);
                                break;
                            case 1:
                                this.translate(0, -this.stepSize);
                                break;
                            case 2:
                                this.translate(this.stepSize, 0);
                                break;
                            case 3:
                                this.translate(-this.stepSize, 0);
                        }

                        this.applyDirection(4);
                        GameCanvas.keyState = 0;
                        ScriptRunner.getInstance().selectStage(tile);
                }
            }
        }

        return false;
    }

    /**
     * Facing 0 moves toward smaller y, 1 toward larger y, 2 toward smaller x and 3 toward larger
     * x. The tile snap runs first, and the sprite test then uses the already snapped position.
     */
    public final void slide() {
        switch(this.facing) {
            case 0:
                this.translate(0, -this.stepSize);
                if (this.blockedByTile(this.x, this.y)) {
                    // Snaps the box top down to the next cell boundary. For example, y 50 moves to
                    // 46, so the top is 40 in row 2; 16 - (40 + 16) % 16 = 8 gives y 54 and top
                    // 48. The +16 keeps the remainder non-negative when the top is slightly below
                    // 0.
                    this.translate(0, 16 - (this.altTop + this.y + 16) % 16);
                    this.moved = true;
                }

                if (this.findBlocker(this.x, this.y)) {
                    // Leaves y at blocker.y - hitBottom, which is blocker.y + 6 with readData
                    // values.
                    this.translate(0, this.blocker.y - this.y - this.hitBottom);
                    this.moved = true;
                }
                break;
            case 1:
                this.translate(0, this.stepSize);
                if (this.blockedByTile(this.x, this.y)) {
                    // Puts the bottom edge y on the last pixel of the cell above. For example, y
                    // 50 gives -2 - 1 = -3, so y becomes 47.
                    this.translate(0, -this.y % 16 - 1);
                    this.moved = true;
                }

                if (this.findBlocker(this.x, this.y)) {
                    // Puts y one pixel (hitLeft) above the blocker's box top. For example, blocker
                    // y 80 with altTop -6 gives 73.
                    this.translate(0, this.blocker.y + this.blocker.altTop - this.y - this.hitLeft);
                    this.moved = true;
                }
                break;
            case 2:
                this.translate(-this.stepSize, 0);
                if (this.blockedByTile(this.x, this.y)) {
                    // Moves the left edge right to the next cell boundary. For example, left edge
                    // 37 gives 16 - 5 = 11, so the edge becomes 48.
                    this.translate(16 - (this.x + this.altLeft + 16) % 16, 0);
                    this.moved = true;
                }

                if (this.findBlocker(this.x, this.y)) {
                    // Leaves x at the blocker's right edge minus hitTop, i.e. 5 pixels past it
                    // with readData values.
                    this.translate(this.blocker.x + this.blocker.altRight - this.x - this.hitTop, 0);
                    this.moved = true;
                }
                break;
            case 3:
                this.translate(this.stepSize, 0);
                if (this.blockedByTile(this.x, this.y)) {
                    // Pulls the right edge back to the last pixel of the previous cell. For
                    // example, right edge 45 gives -13 - 1 = -14, so the edge becomes 31.
                    this.translate(-(this.x + this.altRight) % 16 - 1, 0);
                    this.moved = true;
                }

                if (this.findBlocker(this.x, this.y)) {
                    // Leaves x at the blocker's left edge minus hitRight, i.e. 5 pixels before it.
                    this.translate(this.blocker.x + this.blocker.altLeft - this.x - this.hitRight, 0);
                    this.moved = true;
                }
        }

        if (this.moved) {
            // Nudge sideways around a corner: probe growing offsets on both sides
            // and step toward the first one that is free ahead.
            boolean tryPositive = true;
            boolean tryNegative = true;
            int offset;
            switch(this.facing) {
                case 0:
                    // Each offset tests the positive side first, so it wins ties. A side is
                    // dropped once its lateral spot is blocked. A free spot ahead moves the actor
                    // by at most stepSize, e.g. offset 12 with stepSize 4 moves 4. Offset 0 tests
                    // straight ahead and, if that spot is free, translates by zero.
                    for(offset = 0; offset < this.maxOffset; offset += this.altBottom) {
                        if (tryPositive) {
                            if (this.isBlocked(this.x + offset, this.y)) {
                                tryPositive = false;
                            } else if (!this.isBlocked(this.x + offset, this.y - this.stepSize)) {
                                this.translate(offset > this.stepSize ? this.stepSize : offset, 0);
                                break;
                            }
                        }

                        if (tryNegative) {
                            if (this.isBlocked(this.x - offset, this.y)) {
                                tryNegative = false;
                            } else if (!this.isBlocked(this.x - offset, this.y - this.stepSize)) {
                                this.translate(offset > this.stepSize ? -this.stepSize : -offset, 0);
                                break;
                            }
                        }

                        // Makes the last probe land at maxOffset - 1. With maxOffset 20 and step 6
                        // the offsets are 0, 6, 12 and 18, then 18 is reset to 13 and stepped to
                        // 19, and 25 ends the loop.
                        if (offset > this.maxOffset - this.altBottom - 1 && offset < this.maxOffset - 1) {
                            offset = this.maxOffset - this.altBottom - 1;
                        }
                    }
                    break;
                case 1:
                    for(offset = 0; offset < this.maxOffset; offset += this.altBottom) {
                        if (tryPositive) {
                            if (this.isBlocked(this.x + offset, this.y)) {
                                tryPositive = false;
                            } else if (!this.isBlocked(this.x + offset, this.y + this.stepSize)) {
                                this.translate(offset > this.stepSize ? this.stepSize : offset, 0);
                                break;
                            }
                        }

                        if (tryNegative) {
                            if (this.isBlocked(this.x - offset, this.y)) {
                                tryNegative = false;
                            } else if (!this.isBlocked(this.x - offset, this.y + this.stepSize)) {
                                this.translate(offset > this.stepSize ? -this.stepSize : -offset, 0);
                                break;
                            }
                        }

                        if (offset > this.maxOffset - this.altBottom - 1 && offset < this.maxOffset - 1) {
                            offset = this.maxOffset - this.altBottom - 1;
                        }
                    }
                    break;
                case 2:
                    // Horizontal facings probe along y and use hitPad as the step, which is also 6
                    // after readData.
                    for(offset = 0; offset < this.maxOffset; offset += this.hitPad) {
                        if (tryPositive) {
                            if (this.isBlocked(this.x, this.y + offset)) {
                                tryPositive = false;
                            } else if (!this.isBlocked(this.x - this.stepSize, this.y + offset)) {
                                this.translate(0, offset > this.stepSize ? this.stepSize : offset);
                                break;
                            }
                        }

                        if (tryNegative) {
                            if (this.isBlocked(this.x, this.y - offset)) {
                                tryNegative = false;
                            } else if (!this.isBlocked(this.x - this.stepSize, this.y - offset)) {
                                this.translate(0, offset > this.stepSize ? -this.stepSize : -offset);
                                break;
                            }
                        }

                        if (offset > this.maxOffset - this.hitPad - 1 && offset < this.maxOffset - 1) {
                            offset = this.maxOffset - this.hitPad - 1;
                        }
                    }
                    break;
                case 3:
                    for(offset = 0; offset < this.maxOffset; offset += this.hitPad) {
                        if (tryPositive) {
                            if (this.isBlocked(this.x, this.y + offset)) {
                                tryPositive = false;
                            } else if (!this.isBlocked(this.x + this.stepSize, this.y + offset)) {
                                this.translate(0, offset > this.stepSize ? this.stepSize : offset);
                                break;
                            }
                        }

                        if (tryNegative) {
                            if (this.isBlocked(this.x, this.y - offset)) {
                                tryNegative = false;
                            } else if (!this.isBlocked(this.x + this.stepSize, this.y - offset)) {
                                this.translate(0, offset > this.stepSize ? -this.stepSize : -offset);
                                break;
                            }
                        }

                        if (offset > this.maxOffset - this.hitPad - 1 && offset < this.maxOffset - 1) {
                            offset = this.maxOffset - this.hitPad - 1;
                        }
                    }
            }

            // Cleared only after a nudge pass, ready for the next call.
            this.moved = false;
        }

    }
}
