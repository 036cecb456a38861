import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music. volume runs 0..6 and 0 means music off. The game ships no music files, so
 * every track plays the one silent placeholder /m/track.mid. A host that cannot play keeps the
 * state working: only the sound is missing.
 */
public final class Music {
    public static int volume;
    /** Track playing now, -1 for none. It is restarted after a pause and on a volume change. */
    public static int currentTrack = -1;
    /** Track the title or a script chose, -1 for none. A battle returns to it. */
    public static int sceneTrack = -1;
    private static boolean pending;
    private static Player player;

    private Music() {
    }

    /**
     * Only records the request. update() starts the player on the game thread, so a call from
     * showNotify does not do media work on the event thread.
     */
    public static void play(int track) {
        currentTrack = track;
        pending = true;
    }

    public static void select(int track) {
        sceneTrack = track;
        play(track);
    }

    /**
     * Stops at once, even while the loop no longer calls update(). Both tracks are kept.
     */
    public static void stop() {
        pending = false;
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static void close() {
        stop();
        currentTrack = -1;
        sceneTrack = -1;
    }

    public static void mute() {
        volume = 0;
        stop();
    }

    /**
     * Called once a frame. Starts the requested track, looping, at volume * 100 / 6 percent.
     */
    public static void update() {
        if (!pending) {
            return;
        }
        stop();
        if (volume <= 0 || currentTrack < 0) {
            return;
        }
        try {
            InputStream in = Music.class.getResourceAsStream("/m/track.mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume * 100 / 6);
            }
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            // No sound on this host; volume and tracks stay as set.
            stop();
        }
    }
}
