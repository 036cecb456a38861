/*
 * Runs the game's full-screen canvas. A thread loop paces frames to about 40 ms and runs the
 * current Scene's update each frame, then repaints. Key events are folded into the static keyState
 * bit mask, which scenes poll with isKeyDown and consumeKey. A scene is switched only through
 * setNextScene: the loop picks it up at the start of the next frame, releasing the old scene's
 * images before calling the new scene's init. hideNotify and showNotify pause the loop and the
 * music. While suspended, paint draws a pause panel instead of the scene, and a key press resumes.
 * paint also overlays the block transition prepared by startBlockTransition.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
        implements Runnable {

    /**
     * Cleared only by requestExit; once false the run loop ends and destroys the MIDlet.
     */
    private boolean running = true;
    private long frameTime;
    /**
     * Written by the show and hide callbacks and read by the loop thread, hence volatile; while
     * true the loop body does nothing at all.
     */
    private volatile boolean hidden = false;
    /**
     * Set when the canvas is hidden; while true scenes are not updated and paint draws the pause
     * panel.
     */
    private static boolean suspended = false;
    /**
     * Set by requestExit and cleared when a key ends the pause; showNotify checks it to decide
     * whether to skip the pause panel.
     */
    public static boolean exitRequested = false;
    private Scene scene;
    private Scene nextScene;
    /**
     * When true the loop never sleeps, so frames run as fast as update and paint allow.
     */
    private boolean skipSleep = false;
    /**
     * Bit mask of held keys built by keyCodeToMask, shared by every scene through the static key
     * methods.
     */
    public static int keyState;
    /**
     * Advanced once per unsuspended frame and cycles through 0 to 31.
     */
    public static byte frameCounter;
    public boolean blockTransition = false;
    /**
     * Block transition state: [0] tile size, [1] row count, [2] direction, [3] pattern 0 to 7, [4]
     * step.
     */
    private int[] effectParams = new int[5];
    private static GameCanvas instance;

    private GameCanvas() {
        // When PurchaseState reports its app data as initialized, running is already false before
        // run starts, so the loop body never executes.
        if (PurchaseState.isAppDataInitialized()) {
            requestExit();
        }
        setFullScreenMode(true);
        PurchaseState.loadConfig();
        BattleScreen.getInstance()
                .init();
        // A scene must exist before run starts, because the loop calls scene.update without a null
        // check.
        scene = SplashScreen.getInstance();
        scene.init();
    }

    public static GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    public void setSkipSleep(boolean flag) {
        skipSleep = flag;
    }

    /**
     * Clearing keyState stops keys held at the moment of hiding from staying down after the canvas
     * returns.
     */
    protected void hideNotify() {
        Music.stop();
        keyState = 0;
        suspended = true;
        hidden = true;
    }

    public void showNotify() {
        Music.stop();
        keyState = 0;
        // Without a pending exit request, suspended stays true, so the loop shows the pause panel
        // until a key is pressed; with one, play resumes at once with the current track.
        if (exitRequested) {
            suspended = false;
            Music.play(Music.currentTrack);
        }
        hidden = false;
    }

    /**
     * platformRequest returns true when the MIDlet must exit before the request can be served, so
     * the loop is stopped in that case; any exception is ignored and the game carries on.
     */
    public void openUrl(String s) {
        try {
            if (Midlet.instance.platformRequest(s)) {
                requestExit();
            }
        } catch (Exception e) {
        }
    }

    public void requestExit() {
        exitRequested = true;
        running = false;
    }

    /**
     * Block transition over 30 px tiles: 8 columns cover 240 px, and 319 / 30 + 1 = 11 rows cover
     * 330 px. Direction -1 grows tiles from size 0, and direction 1 shrinks them from 30. The
     * random pattern picks the sweep order.
     */
    public void startBlockTransition(int direction) {
        effectParams[0] = 30;
        effectParams[1] = 319 / effectParams[0] + 1;
        effectParams[2] = direction;
        effectParams[3] = RandomUtil.range(0, 7);
        // Step 0 starts the sweep. paint adds 2 per call and clears blockTransition once the step
        // passes 40, so the effect lasts 21 paints.
        effectParams[4] = 0;
        blockTransition = true;
    }

    private int mapKey(int i) {
        // Digit keys, '*', '#' and codes of magnitude 6 or 7 pass through unchanged. Any other
        // code becomes its game action. A code with no game action becomes 0 and sets no bit.
        if (i >= 48 && i <= 57 || Math.abs(i) == Math.abs(-6) || Math.abs(i) == Math.abs(-7) || i == 35 || i == 42) {
            return i;
        } else {
            return getGameAction(i);
        }
    }

    public void setNextScene(Scene v) {
        nextScene = v;
    }

    public void runGc() {
        System.gc();
        frameTime = 0L;
    }

    /**
     * Digits share bits with the game actions: UP and '2' both give 8, LEFT and '4' give 2, RIGHT
     * and '6' give 1, DOWN and '8' give 4, FIRE and '5' give 16. Codes -7 and -11 give 256 and
     * 512, which scenes test together as 768. Unlisted codes return 0 and leave keyState
     * unchanged.
     */
    private static int keyCodeToMask(int i) {
        switch (i) {
            case -7:
                return 256;

            case -6:
                return 128;

            // '1'
            case 49:
                return 1024;

            // '2'
            case 50:
                return 8;

            // '3'
            case 51:
                return 2048;

            // '4'
            case 52:
                return 2;

            // '5'
            case 53:
                return 16;

            // '6'
            case 54:
                return 1;

            // '7'
            case 55:
                return 4096;

            // '8'
            case 56:
                return 4;

            // '9'
            case 57:
                return 64;

            // '0'
            case 48:
                return 32;

            // '*'
            case 42:
                return 8192;

            // '#'
            case 35:
                return 16384;

            case 1:
                return 8;

            case 2:
                return 2;

            case 5:
                return 1;

            case 6:
                return 4;

            case 8:
                return 16;

            case -11:
                return 512;
        }
        if (Math.abs(i) == Math.abs(-6)) {
            return 128;
        }
        return ((Math.abs(i) != Math.abs(-7)) ? 0 : 256);
    }

    public void keyPressed(int i) {
        keyState |= keyCodeToMask(mapKey(i));
    }

    public void keyReleased(int i) {
        i = mapKey(i);
        keyState &= ~keyCodeToMask(i);
    }

    public static boolean isKeyDown(int i) {
        if ((keyState & i) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears every bit of the mask when any of them is set, so a held key triggers one action per
     * press; for example consumeKey(768) clears both 256 and 512.
     */
    public static boolean consumeKey(int i) {
        if (isKeyDown(i)) {
            keyState &= ~i;
            return true;
        } else {
            return false;
        }
    }

    // 游戏主循环
    public void run() {
        while (running) {
            // While hidden the whole body is skipped, so nothing updates or renders until
            // showNotify clears the flag.
            if (!hidden) {
                long start = System.currentTimeMillis();
                Music.update();
                if (!suspended) {
                    int ev = frameCounter;
                    // Wraps after 31: a counter at 31 becomes 0 on the next frame.
                    frameCounter = ++ev <= 31 ? (byte) ev : 0;
                    // 切换场景并初始化
                    if (nextScene != null) {
                        // The old scene drops its images before the new scene's init loads its
                        // own.
                        if (scene != null) {
                            scene.releaseImages();
                            scene = null;
                        }
                        scene = nextScene;
                        nextScene = null;
                        scene.init();
                        nextScene = null;
                    }
                    // Logic Update and Key Handle
                    scene.update();
                } else if (keyState != 0) {
                    // 暂停时按任意键恢复
                    keyState = 0;
                    // Any key resumes play; keyState was cleared first, so the key that resumed
                    // does not also act in the scene.
                    suspended = false;
                    exitRequested = false;
                    GameScene.getInstance();
                    Music.play(Music.currentTrack);
                } 
                
            	// 窗口渲染
                repaint();
                serviceRepaints();
            	// 累计帧耗时，定期回收内存
                long elapsed = System.currentTimeMillis() - start;
                // Each frame counts as at least 40 ms, so at full speed the total passes 7000
                // after 176 frames and forces a garbage collection.
                frameTime += elapsed <= 40L ? 40L : elapsed;
                if (frameTime > 7000L) {
                    System.gc();
                    frameTime = 0L;
                }
                // 帧率控制
                if (!skipSleep && elapsed < 40L) {
                    try {
                        // Sleeps for the rest of the 40 ms budget; a 15 ms frame sleeps 25 ms, for
                        // about 25 frames per second.
                        Thread.sleep(40L - elapsed);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        // Reached only after requestExit has cleared running.
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }
    // 游戏画面渲染
    protected void paint(Graphics g) {
        g.setFont(GameFonts.smallFont);

        // 暂停状态处理
        if (!suspended) {
            scene.render(g);
            if (blockTransition) { // 方块过渡效果
                g.setColor(0);
                int size = 0;
                for (int column = 0; column < 8; column++) {
                    // effectParams[1] rows of 30 px tiles: 11 rows reach 330 px, past the 320 px
                    // bottom edge.
                    for (int row = 0; row < effectParams[1]; row++) {
                        // 影响数值初始化(size)
                        switch (effectParams[2]) {
                            case -1:
                                size = 0;
                                break;

                            case 1:
                                size = effectParams[0];
                                break;
                        }
                        // 依据模式分别处理影响数值(size)
                        switch (effectParams[3]) {
                            // For example, with direction -1, step 10 and row 4 the size is
                            // (4 - 10) * -1 = 6. That draws a 6 px square centred in its 30 px
                            // tile, inset (30 - 6) >> 1 = 12 px.
                            case 0: {
                                int step = effectParams[4];
                                size += (row - step) * effectParams[2];
                                // Clamps size to 0 through 30 so a square never spills out of its
                                // tile; every pattern below ends the same way.
                                size = size >= 0 ? size <= effectParams[0] ? size : effectParams[0] : 0;
                                break;
                            }

                            case 1: {
                                int step = effectParams[4];
                                size += (effectParams[1] - row - step) * effectParams[2];
                                size = size >= 0 ? size <= effectParams[0] ? size : effectParams[0] : 0;
                                break;
                            }

                            case 2: {
                                int step = effectParams[4];
                                size += (column - step) * effectParams[2];
                                size = size >= 0 ? size <= effectParams[0] ? size : effectParams[0] : 0;
                                break;
                            }

                            case 3: {
                                int step = effectParams[4];
                                size += (8 - column - step) * effectParams[2];
                                size = size >= 0 ? size <= effectParams[0] ? size : effectParams[0] : 0;
                                break;
                            }

                            case 4: {
                                int step = effectParams[4];
                                // Shift binds more loosely than plus, so this is (column + row) >>
                                // 1. For column 3 and row 4 that gives 3; with direction 1 at step
                                // 10, size = 30 + (3 - 10) = 23.
                                size += ((column + row >> 1) - step) * effectParams[2];
                                size = size >= 0 ? size <= effectParams[0] ? size : effectParams[0] : 0;
                                break;
                            }

                            case 5: {
                                int step = effectParams[4];
                                size += ((8 - column + row >> 1) - step) * effectParams[2];
                                size = size >= 0 ? size <= effectParams[0] ? size : effectParams[0] : 0;
                                break;
                            }

                            case 6: {
                                int step = effectParams[4];
                                size += ((column + effectParams[1] - row >> 1) - step) * effectParams[2];
                                size = size >= 0 ? size <= effectParams[0] ? size : effectParams[0] : 0;
                                break;
                            }

                            case 7: {
                                int step = effectParams[4];
                                size += ((8 - column + effectParams[1] - row >> 1) - step) * effectParams[2];
                                size = size >= 0 ? size <= effectParams[0] ? size : effectParams[0] : 0;
                                break;
                            }
                        }
                        // 绘制黑色像素区块
                        g.fillRect(effectParams[0] * column + (effectParams[0] - size >> 1), effectParams[0] * row + (effectParams[0] - size >> 1), size, size);
                    }
                }
                // 刷新步幅，检测终止条件
                effectParams[4] += 2;
                if (effectParams[4] > 40) {
                    blockTransition = false;
                }
            }
        } else {
            // A black fill of the whole 240 x 320 screen replaces the scene, which is not rendered
            // while suspended.
            Painter.fillRect(g, 0, 0, 0, 240, 320);
            g.setColor(0x8a6b49);
            g.fillRect(92, 135, 58, 30);
            // The framed pause panel is drawn over its brown fill, and the two text lines go at
            // its centre and at the screen bottom.
            GameMenuScreen.getInstance().paintFrame(g, 0, 0x8c7c48, 92, 135, 58, 30);
            g.setColor(0xffffff);
            g.drawString("暂停", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString("-按任意键返回游戏-", 120, 310, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
