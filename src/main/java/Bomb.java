/*
 * Bomb is a sprite actor whose boxes come from a level record. readData picks an alt box and a
 * bound box from a type byte, keeps the next byte in auxByte, and lets two optional bytes replace
 * the bound box. tick does nothing, so this class never moves the bomb itself, and reset only
 * steps its animation through advanceFrame.
 */
import javax.microedition.lcdui.Image;

public final class Bomb
extends SpriteActor {
    public Bomb(Image image, byte[][] sourceRects, byte[][][] frameParts, byte[][] sequences) {
        super(image, sourceRects, frameParts, sequences);
        this.frameDelay = 3;
    }

    /**
     * Expects at least four bytes: data[2] selects the box set and data[3] goes to auxByte, while
     * the hit box is zeroed for every type.
     */
    public final void readData(byte[] data) {
        hitLeft = 0;
        hitTop = 0;
        hitRight = 0;
        hitBottom = 0;
        // Type 3 and any other unlisted value take the default branch, with a zero alt box and the
        // small -24/-12/12 bounds.
        switch (data[2]) {
            case 0: {
                hitDepth = 0;
                altLeft = 10000;
                altRight = -10000;
                altTop = 0;
                boundBottom = 0;
                boundRight = -12;
                boundTop = 12;
                boundLeft = -24;
                break;
            }
            case 1: {
                hitDepth = 0;
                altLeft = -7;
                altRight = 7;
                altTop = -7;
                boundBottom = 0;
                boundRight = -12;
                boundTop = 12;
                boundLeft = -24;
                break;
            }
            case 2: {
                hitDepth = 0;
                altLeft = -13;
                altRight = 13;
                altTop = -15;
                boundBottom = 0;
                boundRight = -23;
                boundTop = 23;
                boundLeft = -70;
                break;
            }
            case 4: {
                hitDepth = 0;
                altLeft = -14;
                altRight = 14;
                altTop = -30;
                boundBottom = 0;
                boundRight = -23;
                boundTop = 23;
                boundLeft = -72;
                break;
            }
            default: {
                hitDepth = 0;
                altLeft = 0;
                altRight = 0;
                altTop = 0;
                boundBottom = 0;
                boundRight = -12;
                boundTop = 12;
                boundLeft = -24;
            }
        }
        auxByte = data[3];
        kind = 2;
        // A four- or five-byte record keeps the bounds chosen by the type.
        if (data.length < 6) {
            return;
        }
        // Two zero bytes restore the small default bounds, even for types 2 and 4.
        if (data[4] == 0 && data[5] == 0) {
            boundBottom = 0;
            boundRight = -12;
            boundTop = 12;
            boundLeft = -24;
            return;
        }
        boundBottom = 0;
        // boundRight is the negation of data[4] and boundTop is data[4] itself, so data[4]=20 and
        // data[5]=-50 give right -20, top 20 and left -50.
        boundRight = (short)(-data[4]);
        boundTop = data[4];
        boundLeft = data[5];
    }

    public final void tick() {
    }

    public final void reset() {
        this.advanceFrame();
    }
}
