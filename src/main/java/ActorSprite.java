import javax.microedition.lcdui.Image;

/**
 * Sprite whose visibility follows one GameData flag.
 */
public final class ActorSprite extends SpriteActor {

    public ActorSprite(Image image, byte[][] sourceRects, byte[][][] frameParts, byte[][] sequences) {
        super(image, sourceRects, frameParts, sequences);
        frameDelay = 5;
    }

    public void readData(byte[] head) {
        // head[2] indexes GameData.rewardClaimed; setHidden(false) hides the chest once it is claimed.
        auxByte = head[2];
        if (GameData.rewardClaimed[auxByte]) {
            setHidden(false);
        } else {
            setHidden(true);
            frameIndex = 0;
        }
        // Fixed hit, body and alternate boxes in pixels around the sprite origin.
        hitBottom = 5;
        hitLeft = -12;
        hitRight = 12;
        hitTop = -12;
        altBottom = 0;
        altLeft = -7;
        altRight = 7;
        altTop = -7;
        boundBottom = 5;
        boundRight = -12;
        boundTop = 12;
        boundLeft = -12;
        kind = 32;
    }

    public void tick() {
        // Checked on every tick, so flag changes take effect at once. Unlike readData, hiding here
        // keeps frameIndex.
        if (GameData.rewardClaimed[auxByte]) {
            setHidden(false);
        } else {
            setHidden(true);
        }
    }

    public void reset() {
        advanceFrame();
    }
}
