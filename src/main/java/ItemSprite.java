/*
 * ItemSprite is a sprite of kind 64 that starts hidden and takes its four bounds and one extra
 * byte from a data record. Its tick, draw and reset do nothing. Mover.findTargets still matches
 * kind 64 as an item even while it is hidden.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemSprite extends SpriteActor {
    public ItemSprite(Image image, byte[][] sourceRects, byte[][][] frameParts, byte[][] sequences) {
        super(image, sourceRects, frameParts, sequences);
        super.kind = 64;
    }

    /**
     * Reads bytes 2 to 9 as four pairs, each joined by RandomUtil.combineBytes and cut to a short,
     * and reads byte 10 as the extra byte.
     */
    public final void readData(byte[] data) {
        super.hidden = true;
        super.auxByte = data[10];
        super.boundBottom = (short)RandomUtil.combineBytes(data[2], data[3]);
        super.boundRight = (short)RandomUtil.combineBytes(data[4], data[5]);
        super.boundTop = (short)RandomUtil.combineBytes(data[6], data[7]);
        super.boundLeft = (short)RandomUtil.combineBytes(data[8], data[9]);
    }

    public final void tick() {
    }

    public final void drawWithCamera(Graphics graphics) {
    }

    public final void reset() {
    }
}
