/*
 * Dart is a sprite actor with fixed boxes: readData copies data[2] into auxByte and fills constant
 * hit, alt and bound boxes, tick is empty and reset steps the animation.
 */
import javax.microedition.lcdui.Image;

public final class Dart
extends SpriteActor {
    public Dart(Image image, byte[][] sourceRects, byte[][][] frameParts, byte[][] sequences) {
        super(image, sourceRects, frameParts, sequences);
        this.kind = 8;
    }

    public final void readData(byte[] data) {
        this.auxByte = data[2];
        this.hitLeft = 4;
        this.hitTop = -12;
        this.hitRight = 12;
        this.hitBottom = -12;
        this.hitDepth = 0;
        this.altLeft = -8;
        this.altRight = 8;
        this.altTop = -8;
        this.boundBottom = 8;
        this.boundRight = -16;
        this.boundTop = 16;
        this.boundLeft = -16;
        this.kind = 8;
        // frameDelay is set only here, so until readData runs it holds whatever SpriteActor gave
        // it.
        this.frameDelay = 2;
    }

    public final void tick() {
    }

    public final void reset() {
        this.advanceFrame();
    }
}
