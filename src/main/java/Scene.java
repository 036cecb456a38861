import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game run by GameCanvas: init when it becomes current, update and render
 * once a frame, releaseImages when the next scene replaces it.
 */
public interface Scene {

    void init();

    void update();

    void render(Graphics g);

    void releaseImages();
}
