/*
 * SplashScreen runs the start-up screens as a state machine: update() advances the state field and
 * render() draws it. States 0 and 1 last until frame reaches 1500 in steps of 40, which takes 38
 * updates. State 1 leads to state 5, which runs one loading step per update and then moves to
 * state 2. State 2 waits for a yes/no key that sets or mutes music, and state 3 blinks a prompt
 * until any key opens MenuScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Scene {
    private int state;
    private static SplashScreen instance;
    public int frame = 0;
    private Image bgImage;
    private Image logoImage;
    private Image cursorImage;
    public Image image;
    public static int backgroundColor = 16777215;
    /**
     * Gates loading of bgImage in init. With it false, state 0 shows only the fill colour.
     */
    public static boolean musicOn = false;
    /**
     * Loading step counter for state 5, also shown on screen as loadStep * 10 percent.
     */
    private byte loadStep;

    private SplashScreen() {
    }

    public static SplashScreen getInstance() {
        if (instance == null) {
            instance = new SplashScreen();
        }

        return instance;
    }

    public final void releaseImages() {
        this.bgImage = null;
        this.logoImage = null;
        this.cursorImage = null;
    }

    /**
     * Loads each image only while its field is null. A second call is cheap, and a call after
     * releaseImages reloads everything.
     */
    public final void init() {
        if (this.logoImage == null) {
            this.logoImage = RandomUtil.loadImage("/l/l");
        }

        if (this.cursorImage == null) {
            this.cursorImage = RandomUtil.loadImage("/l/c");
        }

        if (musicOn && this.bgImage == null) {
            this.bgImage = RandomUtil.loadImage("/l/l1");
        }

    }

    public final void setState(int newState) {
        this.state = newState;
    }

    public final void render(Graphics graphics) {
        switch(this.state) {
            case 0:
                Painter.fillRect(graphics, backgroundColor, 0, 0, 240, 320);
                if (this.bgImage != null) {
                    Painter.drawRotatedImage(graphics, this.bgImage, 0, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 1:
                Painter.fillRect(graphics, 0, 0, 0, 240, 320);
                if (this.logoImage != null) {
                    Painter.drawRotatedImage(graphics, this.logoImage, 0, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                    // cursorImage is drawn only when logoImage is loaded; both come from init.
                    Painter.drawRotatedImage(graphics, this.cursorImage, 0, 120, 315, Graphics.BOTTOM | Graphics.HCENTER);
                }
                break;
            case 2:
                Painter.fillRect(graphics, 0, 0, 0, 240, 320);
                Painter.drawText(graphics, "\u662f\u5426\u5f00\u542f\u97f3\u4e50", 120, 160, Graphics.BASELINE | Graphics.HCENTER, 16439945);
                Painter.drawYesNoButtons(graphics, 6, 6);
                break;
            case 3:
                this.drawBackground(graphics);
                GameScene.getInstance().drawEffect(graphics);
                // frame cycles 0 to 31 in update, so the text shows for frames 0 to 15 and hides
                // for 16 to 31.
                if ((this.frame >> 4) % 2 == 0) {
                    Painter.drawOutlinedText(graphics, "-按任意键继续-", 120, 315, 65, 65280, 16776960);
                }
                break;
            // State 4 draws nothing.
            case 4:
            default:
                break;
            case 5:
                Painter.fillScreenBlack(graphics, 0, 0, 240, 320, 0);
                Painter.drawText(graphics, "剑问天下-潇湘雪月", 120, 5, Graphics.TOP | Graphics.HCENTER, 16439945);
                // loadStep 10 shows 100 percent, drawn just before update leaves state 5.
                Painter.drawText(graphics, new StringBuffer().append("加载中 ").append(this.loadStep * 10).append("%").toString(), 120, 270, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
                BattleScreen.getInstance().drawMenuBg(graphics, this.loadStep);
        }

    }

    /**
     * Fills the top 190 rows and draws the public image field aligned to the bottom of the
     * 320-pixel screen.
     */
    public final void drawBackground(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 190);
        Painter.drawRotatedImage(graphics, this.image, 0, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void update() {
        switch(this.state) {
            case 0:
                this.frame += 40;
                if (this.frame >= 1500) {
                    this.frame = 0;
                    ++this.state;
                }
                break;
            case 1:
                this.frame += 40;
                if (this.frame >= 1500) {
                    this.frame = 0;
                    // Skips states 2 to 4 and goes straight to loading.
                    this.state = 5;
                }
                break;
            case 2:
                // Key 16 or 128 sets volume 2, key 256 mutes, and both then start track 0 in state
                // 3. Any other key leaves the state unchanged.
                if (!GameCanvas.consumeKey(16) && !GameCanvas.consumeKey(128)) {
                    if (GameCanvas.consumeKey(256)) {
                        Music.mute();
                        this.state = 3;
                        Music.select(0);
                    }
                } else {
                    Music.volume = 2;
                    this.state = 3;
                    Music.select(0);
                }
                break;
            case 3:
                ++this.frame;
                // Wraps frame from 31 back to 0, giving the 32-update blink cycle that render
                // uses.
                this.frame = 31 >= this.frame ? this.frame : 0;
                if (GameCanvas.keyState != 0) {
                    // Clears keyState so the key that left this screen is not seen again by
                    // MenuScreen.
                    GameCanvas.keyState = 0;
                    GameCanvas.getInstance().setNextScene(MenuScreen.getInstance());
                }
                break;
            case 5:
                // Step 0 and steps 5, 7 and 9 do no work. Step 10 sets loadStep to 0 and state 2,
                // and then the increment below runs as well, so loadStep leaves state 5 at 1.
                switch(this.loadStep) {
                    case 1:
                        MenuScreen.getInstance().loadImages();
                        break;
                    case 2:
                        // Global strings are loaded only once. A later pass through this step
                        // skips the load when they already exist.
                        if (ScriptRunner.globalStrings == null) {
                            ScriptRunner.getInstance();
                            ScriptRunner.loadGlobalStrings();
                        }
                        break;
                    case 3:
                        GameData.getInstance().releaseData();
                        break;
                    case 4:
                        GameMenuScreen.getInstance().loadImages();
                        break;
                    case 5:
                    case 7:
                    case 9:
                    default:
                        break;
                    case 6:
                        GameScene.getInstance().setEffect((byte)4);
                        break;
                    case 8:
                        GameData.loadData();
                        break;
                    case 10:
                        this.loadStep = 0;
                        this.state = 2;
                }

                ++this.loadStep;
        }

    }
}
