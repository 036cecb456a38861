import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs the real game once per JVM the way its players start it: MicroEmulator's headless host with
 * the 240x320 device calls Midlet, in this JVM and on the system class loader, so tests see the
 * game's static state. Keys go in through GameCanvas.keyPressed/keyReleased with the device's key
 * codes, timed in frames of the running game loop (one paint per frame). Anything the game thread
 * or a paint throws is kept and fails the next wait. The game runs on from test to test: toTitle
 * walks it from the splash to the title once, later tests start where the earlier ones left it.
 */
public final class GameHarness {
    /** Key codes of MicroEmulator's large device; the digit keys send their characters ('9' = 57). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    private static final List<Throwable> errors = new ArrayList<Throwable>();
    private static final Object lock = new Object();
    private static int paints;
    private static volatile int[] screen;

    private GameHarness() {
    }

    public static synchronized void start() throws Exception {
        if (screen != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        // A paint that throws is printed by MicroEmulator's Display and the game goes on: keep it.
        System.setErr(new PrintStream(System.err, true) {
            public void println(Object x) {
                if (x instanceof Throwable
                        && Arrays.toString(new Throwable().getStackTrace()).contains("DisplayAccessor.paint")) {
                    record((Throwable) x);
                }
                super.println(x);
            }
        });
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            record(e);
            e.printStackTrace();
        });
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "memory",
                "--appclassloader", "system", "Midlet", "--propertiesjad", "Midlet.jad"});
        EmulatorContext context = (EmulatorContext) field(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        context.getDisplayComponent().addDisplayRepaintListener(image -> {
            int[] pixels = new int[240 * 320];
            image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
            synchronized (lock) {
                screen = pixels;
                paints++;
                lock.notifyAll();
            }
        });
        frames(1);
    }

    /**
     * Starts the game if needed and, while it is still in the splash scene, takes it to the title
     * menu with a player's keys, checking each start-up step: the two splash images (states 0, 1),
     * loading (5), the music prompt (2, answered yes with fire), "press any key" (3, fire).
     */
    public static void toTitle() throws Exception {
        start();
        if (scene() != SplashScreen.getInstance()) {
            return;
        }
        final Set<Integer> seen = new TreeSet<Integer>();
        final boolean[] logo = new boolean[1];
        until("music prompt", 300, () -> {
            int state = splashState();
            seen.add(state);
            logo[0] |= pixel(120, 160) == 0x203858; // the placeholder /l/l at the centre
            return state == 2;
        });
        assertEquals("splash states passed", "[0, 1, 2, 5]", seen.toString());
        assertTrue("splash logo painted", logo[0]);
        press(FIRE);
        assertEquals("music on", 2, Music.volume);
        assertEquals("press any key", 3, splashState());
        frames(20);
        press(FIRE);
        until("title menu", 5, () -> scene() == MenuScreen.getInstance());
    }

    public static int splashState() {
        return ((Integer) field(SplashScreen.getInstance(), "state")).intValue();
    }

    /** Waits for n more painted frames; fails on a captured exception or when painting stops. */
    public static void frames(int n) throws InterruptedException {
        synchronized (lock) {
            int target = paints + n;
            long deadline = System.currentTimeMillis() + 5000 + 100L * n;
            while (paints < target) {
                check();
                if (System.currentTimeMillis() > deadline) {
                    fail("the game stopped painting after frame " + paints);
                }
                lock.wait(50);
            }
        }
        check();
    }

    /** Holds the key down for two frames, then lets it go for one. */
    public static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 2);
    }

    /** Holds the key down for n frames (walking, say), then lets it go for one. */
    public static void hold(int keyCode, int n) throws InterruptedException {
        GameCanvas.getInstance().keyPressed(keyCode);
        frames(n);
        GameCanvas.getInstance().keyReleased(keyCode);
        frames(1);
    }

    /** Waits frame by frame until the condition holds; fails after maxFrames. */
    public static void until(String what, int maxFrames, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == maxFrames) {
                fail("no " + what + " after " + maxFrames + " frames");
            }
            frames(1);
        }
    }

    private static void record(Throwable e) {
        synchronized (errors) {
            errors.add(e);
        }
    }

    /** Fails with the first exception the game threw since the last check. */
    public static void check() {
        synchronized (errors) {
            if (!errors.isEmpty()) {
                AssertionError e = new AssertionError("the game threw " + errors.get(0));
                e.initCause(errors.get(0));
                errors.clear();
                throw e;
            }
        }
    }

    /** The last painted frame, 240x320 RGB pixels row by row. */
    public static int pixel(int x, int y) {
        return screen[y * 240 + x] & 0xffffff;
    }

    /** The scene the game loop runs now. */
    public static Object scene() {
        return field(GameCanvas.getInstance(), "scene");
    }

    /** A private field of an object (or a static one of a Class) that no public member shows. */
    public static Object field(Object target, String name) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
