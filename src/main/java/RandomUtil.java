import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by every screen: random ranges, byte pairs read from scripts and data,
 * and image loading from the jar's resources.
 */
public final class RandomUtil {

    private static final Random random = new Random();

    private RandomUtil() {
    }

    /**
     * A random int from min to max, both ends included.
     */
    public static int range(int min, int max) {
        return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    /**
     * The signed 16-bit value stored as a (high, low) byte pair.
     */
    public static int combineBytes(byte hi, byte lo) {
        return (short) ((hi & 0xff) << 8 | lo & 0xff);
    }

    public static int square(int v) {
        return v * v;
    }

    /**
     * Loads the image resource path + ".png", or gives null when it can't be read.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path + ".png");
        } catch (IOException e) {
            return null;
        }
    }
}
