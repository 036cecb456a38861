import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class TileMapFile extends SpriteActor {

    public TileMapFile(Image sheet, byte[][] frames, byte[][][] anims, byte[][] hitShapes) {
        super(sheet, frames, anims, hitShapes);
        this.frameDelay = 4;
    }

    @Override
    public final void reset() {
        this.advanceFrame();
    }

    @Override
    public final void readData(byte[] data) {
    }

    @Override
    public final void tick() {
    }

    /**
     * Reads name + ".hy": frames (4 bytes each), animations (each with its own count of 4-byte
     * entries), then run-length hit shapes. Counts are unsigned bytes. Returns null if an
     * IOException occurs.
     */
    public static TileMapFile load(String name) {
        TileMapFile result = null;
        try {
            DataInputStream dis = new DataInputStream(
                    GameCanvas.getInstance().getClass().getResourceAsStream(name + ".hy"));
            byte[][] frames = new byte[dis.readUnsignedByte()][4];
            for (int i = 0; i < frames.length; i++) {
                for (int j = 0; j < 4; j++) {
                    frames[i][j] = dis.readByte();
                }
            }
            byte[][][] anims = new byte[dis.readUnsignedByte()][][];
            for (int i = 0; i < anims.length; i++) {
                anims[i] = new byte[dis.readUnsignedByte()][4];
                for (int j = 0; j < anims[i].length; j++) {
                    for (int k = 0; k < 4; k++) {
                        anims[i][j][k] = dis.readByte();
                    }
                }
            }
            // 行程编码: 前半为重复次数, 后半为对应的值
            byte[][] hitShapes = new byte[dis.readUnsignedByte()][];
            for (int i = 0; i < hitShapes.length; i++) {
                // Each shape is a length byte followed by that many bytes. The first half are run
                // counts and the second half the matching values. Example: 2, 3, 7, 9 expands to
                // 7, 7, 9, 9, 9. With an odd length the last byte is unused.
                byte[] data = new byte[dis.readUnsignedByte()];
                int total = 0;
                for (int j = 0; j < data.length; j++) {
                    data[j] = dis.readByte();
                    if (j < data.length >> 1) {
                        total += data[j];
                    }
                }
                hitShapes[i] = new byte[total];
                int idx = 0;
                for (int j = 0; j < data.length >> 1; j++) {
                    for (int k = 0; k < data[j]; k++) {
                        hitShapes[i][idx++] = data[(data.length >> 1) + j];
                    }
                }
            }
            dis.close();
            Image sheet = RandomUtil.loadImage(name);
            result = new TileMapFile(sheet, frames, anims, hitShapes);
        } catch (IOException e) {
        }
        return result;
    }
}
