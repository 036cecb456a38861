/*
 * Builds a sprite actor from a binary ".hy" table file plus the image sheet of the same base name.
 * load parses the tables and hands them to the constructor, which then fixes the frame delay at 4.
 * reset steps the animation forward, and the data and tick hooks do nothing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends SpriteActor {

    public AnimatedSprite(Image image, byte[][] sourceRects, byte[][][] frameParts, byte[][] sequences) {
        super(image, sourceRects, frameParts, sequences);
        // Assigned after the base constructor has run, so every instance starts with a frame delay
        // of 4.
        this.frameDelay = 4;
    }

    @Override
    public final void reset() {
        // Does not rewind; it steps the base animation by one frame.
        this.advanceFrame();
    }

    @Override
    public final void readData(byte[] data) {
    }

    @Override
    public final void tick() {
    }

    /**
     * Reads name + ".hy": source rectangles (4 bytes each), frame parts (each frame with its own
     * count of 4-byte parts), then run-length sequences. Counts are unsigned bytes. Returns null if
     * an IOException occurs.
     */
    public static AnimatedSprite load(String name) {
        AnimatedSprite result = null;
        try {
            DataInputStream dis = new DataInputStream(
                    GameCanvas.getInstance().getClass().getResourceAsStream(name + ".hy"));
            // The count byte sets how many rectangles follow; each is four signed bytes in file
            // order.
            byte[][] sourceRects = new byte[dis.readUnsignedByte()][4];
            for (int i = 0; i < sourceRects.length; i++) {
                for (int j = 0; j < 4; j++) {
                    sourceRects[i][j] = dis.readByte();
                }
            }
            byte[][][] frameParts = new byte[dis.readUnsignedByte()][][];
            for (int i = 0; i < frameParts.length; i++) {
                // Each frame's part count comes just before its parts, so frames may hold
                // different numbers of parts.
                frameParts[i] = new byte[dis.readUnsignedByte()][4];
                for (int j = 0; j < frameParts[i].length; j++) {
                    for (int k = 0; k < 4; k++) {
                        frameParts[i][j][k] = dis.readByte();
                    }
                }
            }
            // 行程编码: 前半为重复次数, 后半为对应的值
            byte[][] sequences = new byte[dis.readUnsignedByte()][];
            for (int i = 0; i < sequences.length; i++) {
                // The first half of data holds repeat counts and the second half the values. For
                // example, {2,3,5,7} means 5 twice and 7 three times.
                byte[] data = new byte[dis.readUnsignedByte()];
                int total = 0;
                for (int j = 0; j < data.length; j++) {
                    data[j] = dis.readByte();
                    if (j < data.length >> 1) {
                        total += data[j];
                    }
                }
                // Second pass: value j is written count j times, so {2,3,5,7} expands to
                // {5,5,7,7,7} with total 5.
                sequences[i] = new byte[total];
                int idx = 0;
                for (int j = 0; j < data.length >> 1; j++) {
                    for (int k = 0; k < data[j]; k++) {
                        sequences[i][idx++] = data[(data.length >> 1) + j];
                    }
                }
            }
            dis.close();
            // The sheet is loaded by the bare name, after the data stream is closed.
            Image sheet = RandomUtil.loadImage(name);
            result = new AnimatedSprite(sheet, sourceRects, frameParts, sequences);
        } catch (IOException e) {
        }
        return result;
    }
}
