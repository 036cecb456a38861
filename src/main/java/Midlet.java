import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class the host calls. It shows the game canvas and starts its loop thread once.
 */
public final class Midlet extends MIDlet {

    public static Midlet instance;
    private boolean started = false;

    protected void startApp() {
        instance = this;
        if (!started) {
            started = true;
            Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
            new Thread(GameCanvas.getInstance()).start();
        } else {
            GameCanvas.getInstance().showNotify();
        }
    }

    // The host pauses and resumes the game (a call, say) through the canvas's hideNotify and showNotify.
    protected void pauseApp() {
        GameCanvas.getInstance().hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
