/*
 * Runs one game screen as a state machine over the byte state. render draws the current mode and
 * update advances it; both switch on the same value, and setState does the entry work for a mode
 * before storing it. State 0 spreads map loading over eleven update calls and shows a progress
 * screen. Later states hand drawing and input to the map world, GameMenuScreen, BattleScreen,
 * PurchaseState or a record-by-record result sequence. After the mode's own layer, render adds
 * shared overlays such as scrolling text, setEffect particles, fades and dialogs. The static
 * camera is kept inside the map by followTarget and jittered by the shake code in update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most flags are public and render reads them every frame, so turning an overlay on or off takes
 * only a field write.
 */
public final class GameScene implements Scene {
   /**
    * Created on the first getInstance call and never reassigned to null afterwards.
    */
   private static GameScene instance;
   /**
    * Current mode, read by both render and update. Change it through setState so the entry side
    * effects run. States 4 and 8 have no work in either method.
    */
   private byte state = 0;
   /**
    * Indices into GameData sprites for the actors collectVisible found on screen, sorted by
    * ascending y. Only the first drawCount entries are current. It is allocated at loading step 4
    * with one slot per sprite, so collectVisible cannot run before that step.
    */
   public byte[] drawOrder;
   public byte drawCount;
   /**
    * Top-left corner of the 240x320 view, in map pixels. It is static so followTarget and the
    * shake code can change it without going through the instance.
    */
   public static int cameraX;
   public static int cameraY;
   private GameData gameData;
   /** 加载阶段计数器，每帧递增，0-10 共 11 个阶段，按阶段显示加载百分比 */
   private byte loadProgress;
   /** 为 true 时绘制消息框标题 */
   public boolean showOverlay = false;
   public int timer = 0;
   /** 弹窗可见性，控制消息弹窗是否绘制和更新 */
   public boolean popupVisible = false;
   /** 为 true 时绘制 GameData 的附加精灵 */
   public boolean effectActive = false;
   /** 特效激活标志，控制 drawEffect 中粒子效果的渲染 */
   private boolean active = false;
   /** 加载界面随机显示的提示文本 */
   public char[][] tipTexts = new char[][]{"\u5173\u95ed\u97f3\u4e50\u53ef\u4ee5\u4f7f\u6e38\u620f\u66f4\u52a0\u6d41\u7545".toCharArray(), "\u6218\u6597\u4e2d\u4e5f\u53ef\u8d2d\u4e70\u836f\u54c1\uff08\u4e0d\u6d88\u8017\u56de\u5408\uff09".toCharArray(), "\u7a7a\u7ffc\u672f\u907f\u5f00\u5730\u56fe\u4e2d\u7684\u654c\u4eba".toCharArray(), "\u591a\u500d\u7ecf\u9a8c\u53ef\u52a0\u5feb\u5347\u7ea7\u901f\u5ea6".toCharArray(), "\u88c5\u5907\u80fd\u6781\u5927\u7684\u63d0\u5347\u4eba\u7269\u6218\u6597\u529b".toCharArray()};
   public byte tipIndex;
   /** 绘制模式，0=地图世界绘制，其他=战斗屏绘制 */
   public byte drawMode;
   /** state=9 时的子状态：0=播放动作精灵，1=逐条显示记录 */
   private short subState;
   /** 为 true 时播放动作精灵直到结束 */
   public boolean pendingDialog;
   /**
    * One row per particle of the current effect, with the columns chosen per type by setEffect. A
    * zero in column 0 marks the slot for respawn on the next drawEffect call.
    */
   private short[][] particleData;
   /**
    * Selects the branch in drawEffect. It keeps its value after setEffect(-1), but render then
    * skips drawEffect because active is false.
    */
   private byte effectType;
   /**
    * Drift factor for effect type 0, set to 6. Effect type 1 reuses it as scratch for each
    * particle's inner circle diameter.
    */
   private byte effectParam;
   public SpriteActor effectSprite;
   /**
    * One actor per particle row for effect types 3 to 5, so drawEffect uses the same index i for
    * particleData and effectSprites.
    */
   private SpriteActor[] effectSprites;
   public boolean waiting = false;
   /**
    * Amount added to cooldown on each updateWait call that gets past its first check. Holding key
    * 16 adds four times this value as well.
    */
   private byte speed = 1;
   private short tick = 0;
   private short cooldown = 0;
   /** 黑屏标志，控制是否全屏填充纯黑色 */
   public boolean fillBlack;
   /** 滚动文字显示标志 */
   public boolean showText;
   /** 当前显示的完整文本内容 */
   public String scrollText;
   /** 文字区域 X 坐标 */
   public int textX;
   /** 文字区域 Y 坐标 */
   public int textY;
   /**
    * Horizontal shift of scrollText from textX. It drops by 2 px per render frame and resets to 0
    * once the text has passed the left edge.
    */
   public short textOffset;
   /** 图片显示标志，控制是否绘制过场图片 */
   public boolean showImage;
   /** 过场动画用图片 */
   public Image image;
   /** 滚动剧情文字显示标志 */
   public boolean scrollingStory;
   /** 淡入淡出过渡中达到满透明度的帧计数 */
   public short fadeStep;
   /** 当前文字滚动偏移量，用于实现文字上移效果 */
   public short scrollOffset;
   /** 滚动结束时的偏移界限 */
   public short scrollEnd;
   /** 过场文字字符数组 */
   public char[] scrollChars;
   /** 开场剧情介绍文本 */
   public String introText = "     \u8861\u5c71\u6d3e\u4e0e\u94c1\u638c\u5e2e\u4e3a\u6c5f\u6e56\u4e24\u5927\u95e8\u6d3e\uff0c\u94c1\u638c\u5e2e\u638c\u95e8\u88d8\u5343\u4ede\u4e0e\u8861\u5c71\u638c\u95e8\u6d77\u65e0\u6daf\u5728\u4e00\u6b21\u6bd4\u6b66\u4e2d\u7ed3\u4e0b\u6028\u6068\uff0c\u88d8\u5343\u4ede\u4ece\u800c\u95ed\u5173\u4fee\u70bc\u5341\u4f59\u5e74\uff0c\u5982\u4eca\u7ec8\u4e8e\u6b66\u529f\u5927\u6210\uff01\u4e3a\u4e86\u62a5\u5f53\u65e5\u88ab\u8fb1\u4e4b\u4ec7\uff0c\u89e3\u51b3\u8fd9\u573a\u591a\u5e74\u6069\u6028\uff0c\u53cc\u65b9\u9080\u8bf7\u6c5f\u6e56\u5404\u95e8\u5404\u6d3e\u6bc5\u7136\u524d\u5f80\u89c1\u8bc1\uff0c\u4e8c\u4eba\u5728\u6b64\u4e00\u6218\u5b9a\u80dc\u8d1f\uff01\u4ece\u800c\u4e86\u7ed3\u53cc\u65b9\u4ea7\u751f\u7684\u6069\u6028\u3002";
   /** 游戏故事背景文本 */
   public String storyText = "     \u94c1\u638c\u5e2e\u5e2e\u4e3b\u88d8\u5343\u4ede\u7ec8\u56e0\u4ee5\u5f80\u6069\u6028\uff0c\u4eb2\u624b\u6740\u4e86\u8861\u5c71\u638c\u95e8\u6d77\u65e0\u6daf\uff0c\u5e76\u5728\u6c5f\u6e56\u4e0a\u540d\u58f0\u5927\u566a\u3002\u51e0\u5341\u5e74\u540e\uff0c\u88d8\u5343\u4ede\u4ea6\u6b7b\u53bb\uff0c\u5e2e\u5185\u56e0\u4e89\u6743\u593a\u5229\u4e0d\u65ad\uff0c\u94c1\u638c\u5e2e\u58f0\u5a01\u5de8\u53d8\u3002\u8861\u5c71\u6d3e\u5219\u5728\u540e\u4eba\u7684\u5e26\u9886\u4e0b\u53d1\u5c55\u58ee\u5927\uff0c\u4e3a\u62a5\u638c\u95e8\u4e4b\u4ec7\u7ecf\u5e38\u4e0e\u94c1\u638c\u5e2e\u4ea7\u751f\u51b2\u7a81\uff0c\u6b7b\u4f24\u65e0\u6570\u3002\u81f4\u4f7f\u94c1\u638c\u5e2e\u53ca\u8861\u5c71\u6d3e\u6069\u6028\u8fde\u7ef5\u767e\u5e74\uff0c\u7d2f\u4e16\u6740\u4f10\u4e0d\u65ad\u3002";
   /** 游戏结局文本 */
   public String endingText = "     \u6797\u806a\u653e\u4e0b\u4e86\u5251\uff0c\u867d\u7136\u5fc3\u4e2d\u767e\u611f\u4ea4\u96c6\u4f46\u4e5f\u65e0\u53ef\u5948\u4f55\uff0c\u8fd8\u662f\u653e\u8d70\u4e86\u96ea\u7476\u3002\u5434\u6d77\u5cf0\u6700\u7ec8\u8fd8\u662f\u6b7b\u5728\u4e86\u6797\u806a\u7684\u5251\u4e0b\uff0c\u6b64\u6b21\u4e8b\u4ef6\u540e\u6797\u806a\u4e0e\u6c88\u6708\u56de\u5230\u4e86\u8861\u5c71\u6d3e\u91cd\u632f\u65d7\u9f13\uff0c\u96ea\u7476\u4ece\u6b64\u9690\u9000\u6c5f\u6e56\uff0c\u518d\u4e5f\u6ca1\u6709\u51fa\u73b0\u8fc7......";
   /** 文字框显示标志，控制是否绘制带标题栏的文字框 */
   public boolean showTextBox;
   /** 操作提示文字，指导玩家使用空翼术 */
   public static String hintText = "\u70b9\u51fb\u53f3\u8f6f\u952e\u9009\u62e9\u201c\u7a7a\u7ffc\u672f\u201d\uff0c\u8d2d\u4e70\u540e\u63099\u952e(\u6570\u5b579)\u4f7f\u7528\uff0c\u98de\u8d8a\u969c\u788d\u5e76\u52a0\u901f\u884c\u8d70\uff0c\u98de\u884c\u8fc7\u7a0b\u4e2d\u4e0d\u9047\u654c\u5e76\u4e14\u6309\u786e\u5b9a\u952e\uff085\u952e\uff09\u53ef\u7a7a\u4e2d\u6740\u654c\u83b7\u53d6\u91d1\u94b1\u6216\u7ecf\u9a8c\u3002";
   /** 对话框显示标志 */
   public boolean showTip;
   /** 淡入淡出透明度值（0-255），配合 transitionType 使用 */
   public int fadeAlpha = 0;
   /** 过渡效果类型，0=无，1=固定透明度遮罩，2=淡入淡出过渡 */
   public static byte transitionType;
   /** 过渡动画是否正在进行中 */
   public boolean transitioning;
   public boolean screenShake;
   /** 过渡效果颜色（RGB 整数值） */
   public int transitionColor;
   /** 过渡效果速度/强度 */
   public int transitionSpeed;
   /** 透明矩形绘制用的行缓冲区，复用避免重复分配 */
   private static int[] rowBuffer = new int[240];
   /** 镜头抖动模式，true 时镜头在保存的位置附近随机抖动 */
   public static boolean cameraShake;
   /** 为 true 时抖动按脚本参数计时，计时结束后恢复镜头并推进脚本 */
   public static boolean timedShake;
   /** 保存的镜头 X 坐标（抖动结束时恢复） */
   public static int savedCameraX;
   /** 保存的镜头 Y 坐标（抖动结束时恢复） */
   public static int savedCameraY;

   /**
    * Private, so the only instance comes from getInstance. It caches the GameData singleton that
    * supplies sprites and player data.
    */
   private GameScene() {
      this.gameData = GameData.getInstance();
   }

   public static GameScene getInstance() {
      if (instance == null) {
         instance = new GameScene();
      }

      return instance;
   }

   public final void releaseImages() {
   }

   /**
    * Starts a fresh load by entering state 0, which zeroes loadProgress and picks a random loading
    * tip.
    */
   public final void init() {
      this.setState(0);
   }

   /**
    * World layer shared by states 1, 2, 5, 7 and 9. It refreshes the visible list, points the map
    * at the camera, clears to black, then draws the map tiles followed by the actors, back to
    * front.
    */
   private void drawWorld(Graphics graphics) {
      // Runs before any drawing so drawOrder matches this frame's camera and actor positions.
      this.collectVisible();
      GameMap.getInstance().setView(cameraX, cameraY);
      Painter.fillRect(graphics, 0, 0, 0, 240, 320);
      GameMap.getInstance().draw(graphics, 0, 0);

      int i;
      for(i = 0; i < this.drawCount; ++i) {
         // Each visible actor is reset and then drawn with the camera offset. Later entries have
         // larger y, so they cover earlier ones.
         this.gameData.sprites[this.drawOrder[i]].reset();
         this.gameData.sprites[this.drawOrder[i]].drawWithCamera(graphics);
      }

      // Both buttons are drawn only in free play, at fixed positions near the bottom edge. Their
      // animation advances only while they are shown.
      if (this.state == 1) {
         GameMenuScreen.getInstance().menuNoteButton.setPosition(22, 320);
         GameMenuScreen.getInstance().menuNoteButton.drawIfVisible(graphics);
         GameMenuScreen.getInstance().menuNoteButton.advanceFrame();
      }

      if (this.state == 1) {
         GameMenuScreen.getInstance().ingotButton.setPosition(225, 318);
         GameMenuScreen.getInstance().ingotButton.drawIfVisible(graphics);
         GameMenuScreen.getInstance().ingotButton.advanceFrame();
      }

   }

   /**
    * Draws one frame. The state-specific layer comes first, then overlays in a fixed order, so
    * later ones cover earlier ones. The popup and message dialog come last and stay on top even
    * over fillBlack or a fade. Several branches also step animations, counters or the script, so
    * each call moves them one frame.
    */
   public final void render(Graphics graphics) {
      int i;
      switch(this.state) {
      case 0:
         Painter.fillScreenBlack(graphics, 0, 0, 240, 320, 0);
         Painter.drawText(graphics, "\u5251\u95ee\u5929\u4e0b-\u6f47\u6e58\u96ea\u6708", 120, 5, Graphics.TOP | Graphics.HCENTER, 16439945);
         graphics.setColor(16777215);
         // Tip text wraps by character count. With a character width of 12, 230/12 gives 19
         // characters per line, so character i sits in column i%19 and row i/19 below the title.
         byte charsPerLine = (byte)(230 / GameFonts.cjkCharWidth);

         for(i = 0; i < this.tipTexts[this.tipIndex].length; ++i) {
            graphics.drawChar(this.tipTexts[this.tipIndex][i], 5 + GameFonts.cjkCharWidth * (i % charsPerLine), 10 + GameFonts.fontHeight + GameFonts.fontHeight * (i / charsPerLine), Graphics.TOP | Graphics.LEFT);
         }

         // Shows loadProgress times 10, so loading steps 0 to 10 read as 0% to 100%.
         Painter.drawText(graphics, (new StringBuffer()).append("\u52a0\u8f7d\u4e2d ").append(this.loadProgress * 10).append("%").toString(), 120, 270, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
         BattleScreen.getInstance().drawMenuBg(graphics, this.loadProgress);
      // The loading branch falls through to this break, so any code added under cases 4 or 8 would
      // also run during loading.
      case 4:
      case 8:
      default:
         break;
      case 1:
      case 6:
         Painter.fillScreenBlack(graphics, 0, 0, 240, 320, 0);
         // A drawMode of 0 draws the map world; any other value draws the battle screen.
         if (this.drawMode == 0) {
            this.drawWorld(graphics);
         } else {
            BattleScreen.getInstance().render(graphics);
         }

         if (BattleData.busy) {
            BattleData.getInstance().paint(graphics);
         }

         if (BattleData.inBattle) {
            GameData.player.advanceFrame();
            GameData.player.drawWithCamera(graphics);
         }

         // The overlay sprite is skipped while the message dialog's messageKind is -4 or lower.
         if (this.effectActive && MessageDialog.getInstance().messageKind > -4) {
            GameData.overlaySprite.advanceFrame();
            GameData.overlaySprite.drawWithCamera(graphics);
         }

         if (this.showOverlay) {
            MessageDialog.getInstance().drawTitle(graphics);
         }

         if (this.showImage) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // Anchoring the bottom edge at 160 plus half the image height centres the image
            // vertically. The fill just above blacks out everything drawn before it.
            int halfHeight = this.image.getHeight() / 2;
            Painter.drawRotatedImage(graphics, this.image, 0, 120, 160 + halfHeight, Graphics.BOTTOM | Graphics.HCENTER);
         }

         if (this.active) {
            this.drawEffect(graphics);
         }

         if (this.showText) {
            // Pure red text. The wrap test works like this: with textX 240, a 10-character text
            // and width 12, the offset falls by 2 per frame until 240 + offset < -120. It then
            // restarts at 0, so the text re-enters from textX.
            int color = 16711680;
            byte charWidth = GameFonts.cjkCharWidth;
            if (this.textX + this.textOffset < -this.scrollText.length() * charWidth) {
               this.textOffset = 0;
            } else {
               this.textOffset = (short)(this.textOffset - 2);
            }

            Painter.drawText(graphics, this.scrollText, this.textX + this.textOffset, this.textY, 0, color);
         }

         if (this.showTextBox) {
            GameMenuScreen.getInstance().paintBanner(graphics, 1);
            Painter.drawWrappedText(graphics, 35, 60, this.scrollChars, 0, 20, 170, 16777215, 0);
         }

         if (this.showTip) {
            GameMenuScreen.getInstance().paintDetail(graphics);
         }

         // Script movers are drawn only while ScriptRunner.moving is set.
         if (ScriptRunner.moving) {
            drawItems(graphics);
         }

         if (BattleScreen.bossAlert) {
            BattleScreen.getInstance().drawTransition(graphics);
         }
         break;
      case 2:
         if (!GameMenuScreen.getInstance().exitRequested) {
            this.drawWorld(graphics);
            GameMenuScreen.getInstance().paint(graphics);
         }
         break;
      case 3:
         BattleScreen.getInstance().render(graphics);
         break;
      case 5:
         this.drawWorld(graphics);
         GameMenuScreen.getInstance().subSwitch(graphics);
         break;
      case 7:
         this.drawWorld(graphics);
         PurchaseState.getInstance().render(graphics);
         break;
      case 9:
         Painter.fillScreenBlack(graphics, 0, 0, 240, 320, 0);
         this.drawWorld(graphics);
         GameData.player.advanceFrame();
         GameData.player.drawWithCamera(graphics);
         // subState 0 waits for the action sprite to finish. subState 1 shows one record per popup
         // until resultStep reaches recordCount, then returns to state 1.
         switch(this.subState) {
         case 0:
            // Without an action sprite, subState 0 never moves on to the record phase.
            if (BattleScreen.getInstance().actionSprite != null) {
               BattleScreen.getInstance().actionSprite.drawIfVisible(graphics);
               BattleScreen.getInstance().actionSprite.advanceFrame();
               if (BattleScreen.getInstance().actionSprite.isLastFrame()) {
                  BattleScreen.getInstance().actionSprite.setHidden(false);
                  this.subState = 1;
               }
            }
            break;
         case 1:
            if (!this.popupVisible) {
               if (BattleScreen.getInstance().resultStep < BattleScreen.getInstance().recordCount) {
                  BattleScreen.getInstance().showNextRecord();
               } else {
                  this.subState = 0;
                  // keyState is cleared so no key state carried over from the record popups
                  // reaches state 1 input handling.
                  GameCanvas.keyState = 0;
                  this.popupVisible = false;
                  this.setState(1);
               }
            } else {
               MessageDialog.getInstance().update();
            }
         }
      }

      // Blacks out everything drawn so far. The story scroll, transitions and dialogs below are
      // still drawn on top of it.
      if (this.fillBlack) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
      }

      if (this.scrollingStory) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         // scrollOffset decreases by one each frame, and the scroll ends once it drops below
         // scrollEnd. Ending clears the effect and the image, then continues the script.
         if (this.scrollOffset < this.scrollEnd) {
            this.setEffect((byte)-1);
            this.scrollingStory = false;
            this.scrollEnd = 0;
            this.scrollOffset = 0;
            this.image = null;
            Music.close();
            ScriptRunner.getInstance().advance();
         } else {
            if (this.image != null) {
               Painter.drawRotatedImage(graphics, this.image, 0, 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
            }

            graphics.setColor(16777215);
            // The label is drawn at the bottom-right corner, raised one font height plus 2 px from
            // the bottom edge.
            graphics.drawString("\u8df3\u8fc7", 240, 320 - GameFonts.fontHeight - 2, Graphics.TOP | Graphics.RIGHT);
            --this.scrollOffset;
            if (this.image != null) {
               // The clip limits the scrolling text to a band, so it appears to enter and leave at
               // fixed edges. The text rises 1 px per frame through 278 + scrollOffset.
               graphics.setClip(0, 170, 240, 118);
               Painter.drawWrappedText(graphics, 20, 278 + this.scrollOffset, this.scrollChars, 0, 20, 210, 16777215, 0);
            } else {
               // Without an image, the clip band runs from y 20 to 298 and the text uses a
               // narrower column starting at x 35.
               graphics.setClip(0, 20, 240, 278);
               Painter.drawWrappedText(graphics, 35, 278 + this.scrollOffset, this.scrollChars, 0, 20, 170, 16777215, 0);
            }
         }
      }

      // In any state, plays the battle action sprite until its last frame and then clears this
      // flag.
      if (this.pendingDialog && BattleScreen.getInstance().actionSprite != null) {
         BattleScreen.getInstance().actionSprite.drawIfVisible(graphics);
         BattleScreen.getInstance().actionSprite.advanceFrame();
         if (BattleScreen.getInstance().actionSprite.isLastFrame()) {
            BattleScreen.getInstance().actionSprite.setHidden(false);
            this.pendingDialog = false;
         }
      }

      if (this.transitioning) {
         switch(transitionType) {
         case 1:
            // Type 1 draws a constant overlay whose alpha is transitionSpeed, on every frame while
            // transitioning stays true.
            drawTranslucentRect(graphics, this.transitionColor, this.transitionSpeed, 0, 0, 240, 320);
            break;
         case 2:
            // Example with transitionSpeed 51: alpha reads 51, 102, up to 255 over five frames.
            // The sixth frame exceeds 255 and is clamped, making fadeStep 1, and each later frame
            // repeats that. On the tenth frame fadeStep reaches 5, the alpha returns to 0, the
            // script advances and transitionType drops to 0, so nothing more is drawn.
            this.fadeAlpha += this.transitionSpeed;
            if (this.fadeAlpha > 255) {
               this.fadeAlpha = 255;
               ++this.fadeStep;
               if (this.fadeStep % 5 == 0) {
                  this.fadeAlpha = 0;
                  ScriptRunner.getInstance().advance();
                  transitionType = 0;
                  this.fadeStep = 0;
               }
            }

            // Keeps the value non-negative before drawTranslucentRect shifts it into the top byte
            // of the colour.
            int alpha = Math.abs(this.fadeAlpha);
            drawTranslucentRect(graphics, this.transitionColor, alpha, 0, 0, 240, 320);
         }
      }

      // Dialogs are drawn last so they stay above every layer, including fades and the black fill.
      if (this.popupVisible) {
         MessageDialog.getInstance().draw(graphics);
      }

      if (MessageDialog.active) {
         MessageDialog.getInstance().drawMessage(graphics, MessageDialog.getInstance().textColor);
      }

   }

   /**
    * Advances one frame of logic for the current state, then applies camera shake, which runs in
    * every state. Loading does one step per call, spreading the map work across frames.
    */
   public final void update() {
      switch(this.state) {
      case 0:
         // Each call runs one step and then increments loadProgress. Step 10 finishes instead: it
         // resets the counter to 0 and returns before the increment.
         switch(this.loadProgress) {
         case 0:
            GameCanvas.getInstance().setSkipSleep(true);
            Music.close();
            GameData.getInstance();
            GameData.getInstance().reset();
            GameCanvas.keyState = 0;
            ScriptRunner.getInstance();
            break;
         case 1:
            GameCanvas.getInstance().runGc();
            break;
         case 2:
            // Steps 2 to 4 load the map, actors and events for the same mapId, in that order.
            GameData.getInstance().loadMap(GameData.getInstance().mapId);
            break;
         case 3:
            GameData.getInstance().loadActors(GameData.getInstance().mapId);
            break;
         case 4:
            GameData.getInstance();
            GameData.loadEvents(GameData.getInstance().mapId);
            // Sized from the sprite array loaded just before, ahead of the collectVisible call in
            // step 7.
            this.drawOrder = new byte[this.gameData.sprites.length];
            break;
         case 5:
            // Puts the active actor at the stored player position. Its facing is restored here
            // only outside battle; in battle, step 10 sets the player's direction after
            // beginBattle. followTarget then places the camera around that position.
            BattleData.actors[BattleData.activeSlot].setPosition(this.gameData.playerX, this.gameData.playerY);
            if (!BattleData.inBattle) {
               BattleData.actors[BattleData.activeSlot].setDirection(this.gameData.playerDirection);
            }

            followTarget(this.gameData.playerX, this.gameData.playerY);
            this.gameData.finishLoading();
            break;
         case 6:
            ScriptRunner.getInstance().skipToEnd();
            break;
         case 7:
            GameMap map = GameMap.getInstance();
            // Clears the whole map buffer to black, redraws it for the camera set in step 5, then
            // fills drawOrder.
            Painter.fillRect(map.bufferGraphics, 0, 0, 0, map.bufferWidth, map.bufferHeight);
            GameMap.getInstance().redrawBuffer(cameraX, cameraY);
            this.collectVisible();
            break;
         case 8:
            BattleData.actors[0].hidden = false;
            break;
         case 9:
            GameCanvas.getInstance().runGc();
            break;
         case 10:
            GameCanvas.getInstance().setSkipSleep(false);
            // Finishing enters state 6, which loads tiles if they are missing and clears keys. It
            // then runs one script branch update, and in battle begins the battle and restores the
            // player's facing.
            MessageDialog.getInstance().showTitle((new StringBuffer()).append(ScriptRunner.commonStrings[GameData.mapIndex]).append("").toString().toCharArray(), 40);
            this.setState(6);
            ScriptRunner.getInstance().updateBranches();
            if (BattleData.inBattle) {
               BattleData.getInstance();
               BattleData.beginBattle();
               GameData.player.setDirection(this.gameData.playerDirection);
            }

            this.loadProgress = 0;
            return;
         }

         ++this.loadProgress;
         break;
      case 1:
         // Free play ticks every sprite, handles input for the active actor, then moves the camera
         // after that actor.
         for(int i = 0; i < this.gameData.sprites.length; ++i) {
            this.gameData.sprites[i].tick();
         }

         BattleData.getInstance().handleInput();
         followTarget(BattleData.actors[BattleData.activeSlot].x, BattleData.actors[BattleData.activeSlot].y);
         break;
      case 2:
         GameMenuScreen.getInstance().update();
         break;
      case 3:
         BattleScreen.getInstance().update();
         break;
      case 5:
         GameMenuScreen.getInstance().updateShop();
         break;
      case 6:
         ScriptRunner.getInstance().updateBranches();
         if (this.popupVisible) {
            MessageDialog.getInstance().update();
         }
         break;
      case 7:
         PurchaseState.getInstance().handleInput();
      case 4:
      }

      // Jitters the camera by -1 to 1 px around the saved position each frame. savedCameraX and
      // savedCameraY therefore need to hold the intended position before cameraShake is turned on.
      if (cameraShake) {
         cameraX = savedCameraX + RandomUtil.range(-1, 1);
         cameraY = savedCameraY + RandomUtil.range(-1, 1);
         // This clamp pulls the camera back only when the map is at least 240 wide. On a narrower
         // map only the floor of 0 applies, whereas followTarget pins the camera to 0.
         cameraX = cameraX < 0 ? 0 : (cameraX > GameMap.getInstance().width - 240 && GameMap.getInstance().width - 240 >= 0 ? GameMap.getInstance().width - 240 : cameraX);
         cameraY = cameraY < 0 ? 0 : (cameraY > GameMap.getInstance().height - 320 && GameMap.getInstance().height - 320 >= 0 ? GameMap.getInstance().height - 320 : cameraY);
         // scriptArgs[3] is the frame countdown. With a count of 3, three calls jitter and count
         // it down. The fourth call restores the saved camera, advances the script and returns.
         if (timedShake) {
            if (ScriptRunner.getInstance().scriptArgs[3] <= 0) {
               cameraShake = false;
               timedShake = false;
               cameraX = savedCameraX;
               cameraY = savedCameraY;
               ScriptRunner.getInstance().advance();
               return;
            }

            ScriptRunner.getInstance().scriptArgs[3]--;
         }
      }

   }

   /**
    * Scrolls only when the target leaves a dead zone: 60 to 180 px from the left edge and 60 to
    * 260 px from the top. Example: target x 300 with cameraX 100 is 200 px in, past 180, so
    * cameraX becomes 300+60-240 = 120 and the target sits at 180. The camera is then clamped to
    * [0, width-240] and [0, height-320], and falls to 0 on a map smaller than the screen.
    */
   public static void followTarget(int targetX, int targetY) {
      if (targetX - cameraX < 60) {
         cameraX = targetX - 60;
      } else if (targetX - cameraX > 180) {
         cameraX = targetX + 60 - 240;
      }

      if (targetY - cameraY < 60) {
         cameraY = targetY - 60;
      } else if (targetY - cameraY > 260) {
         cameraY = targetY + 60 - 320;
      }

      cameraX = cameraX < 0 ? 0 : (cameraX > GameMap.getInstance().width - 240 ? (GameMap.getInstance().width - 240 > 0 ? GameMap.getInstance().width - 240 : 0) : cameraX);
      cameraY = cameraY < 0 ? 0 : (cameraY > GameMap.getInstance().height - 320 ? (GameMap.getInstance().height - 320 > 0 ? GameMap.getInstance().height - 320 : 0) : cameraY);
   }

   /**
    * Runs the entry work for the new state before storing it, so code in these branches still sees
    * the old state. States without a case are only stored.
    */
   public final void setState(int newState) {
      switch(newState) {
      case 0:
         this.loadProgress = 0;
         // States 0 and 3 both pick a new random tip index within tipTexts.
         this.tipIndex = (byte)RandomUtil.range(0, this.tipTexts.length - 1);
         break;
      case 1:
         getInstance().effectActive = false;
         break;
      case 2:
         GameMenuScreen.getInstance().initMenu();
         break;
      case 3:
         this.tipIndex = (byte)RandomUtil.range(0, this.tipTexts.length - 1);
         break;
      case 6:
         if (GameMap.getInstance().tiles == null) {
            GameMap.getInstance().loadTiles();
         }

         GameCanvas.keyState = 0;
      }

      this.state = (byte)newState;
   }

   /**
    * Rebuilds drawOrder from scratch. An actor is kept when it is not hidden, or has flagHigh set,
    * and its bound offsets plus position pass four strict comparisons against the 240x320 camera
    * window. The kept actors are then sorted by y.
    */
   private void collectVisible() {
      this.drawCount = 0;

      int i;
      SpriteActor actor;
      for(i = 0; i < this.drawOrder.length; ++i) {
         actor = GameData.getInstance().sprites[i];
         // Actor bounds are offsets from x/y. A hidden actor is still drawn when flagHigh is
         // set.
         if ((!actor.hidden || actor.flagHigh) && actor.boundTop + actor.x > cameraX && actor.boundRight + actor.x < cameraX + 240 && actor.boundLeft + actor.y < cameraY + 320 && actor.boundBottom + actor.y > cameraY) {
            this.drawOrder[this.drawCount] = (byte)i;
            ++this.drawCount;
         }
      }

      // 按 y 坐标选择排序，保证靠下的角色后绘制
      for(i = 0; i < this.drawCount - 1; ++i) {
         int minIndex = i;

         for(int j = i + 1; j < this.drawCount; ++j) {
            // Example: y values 50, 20 and 80 give the order 20, 50, 80. Actors with equal y may
            // change relative order, because this selection sort swaps across them.
            if (this.gameData.sprites[this.drawOrder[j]].y < this.gameData.sprites[this.drawOrder[minIndex]].y) {
               minIndex = j;
            }
         }

         if (minIndex != i) {
            byte swap = this.drawOrder[i];
            this.drawOrder[i] = this.drawOrder[minIndex];
            this.drawOrder[minIndex] = swap;
         }
      }

   }

   /**
    * Zeroes mode and battleStep on BattleScreen before entering state 3.
    */
   public final void reset() {
      BattleScreen.getInstance().mode = 0;
      BattleScreen.getInstance().battleStep = 0;
      this.setState(3);
   }

   /**
    * An argument of -1 switches the effect off and drops its arrays. Types 0 to 5 allocate fresh
    * zero-filled rows, so every slot spawns on the first drawEffect call. Types 3 to 5 also load a
    * sprite and make one actor per particle row. Any other value still turns the effect on but
    * allocates nothing.
    */
   public final void setEffect(byte type) {
      if (type == -1) {
         this.active = false;
         this.particleData = null;
         this.effectSprite = null;
         this.effectSprites = null;
      } else {
         this.active = true;
         this.effectType = type;
         int i;
         switch(type) {
         case 0:
            this.particleData = new short[60][4];
            this.effectParam = 6;
            break;
         case 1:
            this.particleData = new short[60][5];
            break;
         case 2:
            this.particleData = new short[60][5];
            this.effectParam = 6;
            break;
         case 3:
            this.effectSprite = AnimatedSprite.load("/u/bs");
            this.effectSprites = new SpriteActor[60];

            for(i = 0; i < this.effectSprites.length; ++i) {
               this.effectSprites[i] = SpriteActor.createByKind(this.effectSprite);
            }

            this.particleData = new short[60][5];
            break;
         case 4:
            this.effectSprite = AnimatedSprite.load("/u/hb");
            this.effectSprites = new SpriteActor[7];

            for(i = 0; i < this.effectSprites.length; ++i) {
               this.effectSprites[i] = SpriteActor.createByKind(this.effectSprite);
            }

            this.particleData = new short[7][6];
            break;
         case 5:
            this.effectSprite = AnimatedSprite.load("/u/shuye");
            this.effectSprites = new SpriteActor[30];

            for(i = 0; i < this.effectSprites.length; ++i) {
               this.effectSprites[i] = SpriteActor.createByKind(this.effectSprite);
            }

            this.particleData = new short[30][6];
         }
      }

   }

   /**
    * Updates and draws one frame of the current effect. In every type, a slot with zero in column
    * 0 is only respawned that frame, not drawn. A particle that leaves its area sets column 0 back
    * to zero.
    */
   public final void drawEffect(Graphics graphics) {
      byte i;
      switch(this.effectType) {
      case 0:
         graphics.setColor(16777215);

         for(i = 0; i < this.particleData.length; ++i) {
            if (this.particleData[i][0] == 0) {
               // The random r in 0..560 is split between the top edge and the right edge. r=400
               // gives y 160 and x 240, while r=100 gives y 0 and x 100.
               this.particleData[i][0] = (short)RandomUtil.range(13, 17);
               this.particleData[i][1] = (short)RandomUtil.range(0, 560);
               this.particleData[i][2] = (short)(this.particleData[i][1] - 240);
               this.particleData[i][2] = (short)(this.particleData[i][2] < 0 ? 0 : this.particleData[i][2]);
               this.particleData[i][1] -= this.particleData[i][2];
               this.particleData[i][3] = (short)RandomUtil.range(4, 20);
            } else if (this.particleData[i][2] <= 320 && this.particleData[i][1] >= 0) {
               // In the last four frames of life, the streak becomes an ellipse that grows as life
               // falls. With length 16, life 4 gives a 2x1 ellipse and life 1 gives a 16x8 one.
               if (this.particleData[i][0] < 5) {
                  graphics.drawArc(this.particleData[i][1] - (this.particleData[i][3] >> this.particleData[i][0]), this.particleData[i][2] - (this.particleData[i][3] >> this.particleData[i][0] >> 1), this.particleData[i][3] >> this.particleData[i][0] << 1, this.particleData[i][3] >> this.particleData[i][0], 0, 360);
               } else {
                  // Above that, the streak is a line. With effectParam 6 and length 16, each frame
                  // moves it 12 px left and 32 px down.
                  graphics.drawLine(this.particleData[i][1], this.particleData[i][2], this.particleData[i][1] + (this.particleData[i][3] * this.effectParam >> 4), this.particleData[i][2] - this.particleData[i][3]);
                  this.particleData[i][1] -= this.particleData[i][3] * this.effectParam >> 3;
                  this.particleData[i][2] += this.particleData[i][3] << 1;
               }

               this.particleData[i][0]--;
            } else {
               this.particleData[i][0] = 0;
            }
         }
      case 8:
      case 9:
      case 10:
      case 11:
      default:
         break;
      case 1:
         for(i = 0; i < this.particleData.length; ++i) {
            // Type 1 columns are a marker fixed at 45, size 4-8, x, y and a jitter counter. The
            // marker is never counted down, so a drop is replaced only after it falls past y 320.
            if (this.particleData[i][0] == 0) {
               this.particleData[i][0] = 45;
               this.particleData[i][1] = (short)RandomUtil.range(4, 8);
               this.particleData[i][2] = (short)RandomUtil.range(-30, 270);
               this.particleData[i][3] = (short)RandomUtil.range(-100, 180);
               this.particleData[i][4] = this.particleData[i][1];
            } else {
               // Each frame the drop falls 2-5 px. The counter starts at the size, above 2, so x
               // jumps by up to twice the size at once. After that the counter resets, and the
               // jump repeats every fourth frame.
               this.particleData[i][3] += RandomUtil.range(2, 5);
               if (this.particleData[i][4] > 2) {
                  this.particleData[i][2] += RandomUtil.range(-this.particleData[i][1] << 1, this.particleData[i][1] << 1);
                  this.particleData[i][4] = 0;
               } else {
                  this.particleData[i][4]++;
               }

               graphics.setColor(5592575);
               graphics.fillArc(this.particleData[i][2] - (this.particleData[i][1] >> 2), this.particleData[i][3], this.particleData[i][1], this.particleData[i][1], 0, 360);
               graphics.setColor(16777215);
               // The inner white circle's diameter is size-2-(size>>3): size 8 gives 5 and size 4
               // gives 2.
               this.effectParam = (byte)(this.particleData[i][1] - 2 - (this.particleData[i][1] >> 3));
               graphics.fillArc(this.particleData[i][2] - (this.effectParam >> 2), this.particleData[i][3], this.effectParam, this.effectParam, 0, 360);
               if (this.particleData[i][3] > 320) {
                  this.particleData[i][0] = 0;
               }
            }
         }
         break;
      case 2:
         for(i = 0; i < this.particleData.length; ++i) {
            // Type 2 columns are life 300-500, size 1-5, x, y and a jitter counter.
            if (this.particleData[i][0] == 0) {
               this.particleData[i][0] = (short)RandomUtil.range(300, 500);
               this.particleData[i][1] = (short)RandomUtil.range(1, 5);
               // Spawns along the top and right edges. r=100 starts at x 100, y 0; r=400 starts at
               // x 240, y 160.
               this.particleData[i][2] = (short)RandomUtil.range(0, 560);
               this.particleData[i][3] = (short)(this.particleData[i][2] < 240 ? 0 : this.particleData[i][2] - 240);
               this.particleData[i][2] = (short)(this.particleData[i][2] > 240 ? 240 : this.particleData[i][2]);
               this.particleData[i][4] = this.particleData[i][1];
            } else {
               // The counter starts at the size and only rises, so once it passes 2 the flake
               // jitters on every later frame.
               if (this.particleData[i][4] > 2) {
                  this.particleData[i][2] += RandomUtil.range(-(this.particleData[i][1] * 6 >> 3), this.particleData[i][1] * 6 >> 3);
               } else {
                  this.particleData[i][4]++;
               }

               // Example: size 4 drifts 1 px left and 2 px down per frame, with jitter of up to 3
               // px either way.
               this.particleData[i][2] -= this.particleData[i][1] * 3 >> 3;
               this.particleData[i][3] += this.particleData[i][1] >> 1;
               // Life runs down by one per frame, and the slot respawns at 0. A flake past x -20
               // or y 335 also respawns.
               this.particleData[i][0]--;
               switch(RandomUtil.range(0, 2)) {
               case 0:
                  graphics.setColor(12679365);
                  break;
               case 1:
                  graphics.setColor(7035029);
                  break;
               case 2:
                  graphics.setColor(9004471);
               }

               // Two rectangles form a small cross, in one of three colours picked again each
               // frame.
               graphics.fillRect(this.particleData[i][2] + (this.particleData[i][1] >> 2), this.particleData[i][3], this.particleData[i][1] >> 1, this.particleData[i][1]);
               graphics.fillRect(this.particleData[i][2], this.particleData[i][3] + (this.particleData[i][1] >> 2), this.particleData[i][1], this.particleData[i][1] >> 1);
               if (this.particleData[i][2] < -20 || this.particleData[i][3] > 335) {
                  this.particleData[i][0] = 0;
               }
            }
         }
         break;
      case 3:
         // Type 3 columns are a nonzero marker, x 10-230, y 20-325, speed 2-3 and sprite sequence
         // 0-4. Sprites rise by twice their speed each frame and respawn once y falls below 10.
         for(i = 0; i < this.particleData.length; ++i) {
            if (this.particleData[i][0] == 0) {
               this.particleData[i][0] = (short)RandomUtil.range(1, 3);
               this.particleData[i][1] = (short)RandomUtil.range(10, 230);
               this.particleData[i][2] = (short)RandomUtil.range(20, 325);
               this.particleData[i][3] = (short)RandomUtil.range(2, 3);
               this.particleData[i][4] = (short)RandomUtil.range(0, 4);
               this.effectSprites[i].setSequence(this.particleData[i][4]);
            } else if (this.particleData[i][2] < 10) {
               this.particleData[i][0] = 0;
            } else {
               this.effectSprites[i].setPosition(this.particleData[i][1], this.particleData[i][2]);
               this.effectSprites[i].drawIfVisible(graphics);
               this.effectSprites[i].advanceFrame();
               this.particleData[i][2] = (short)(this.particleData[i][2] - (this.particleData[i][3] << 1));
            }
         }
         break;
      case 4:
         // Types 4 and 5 share columns: marker, x 10-230, y -40 to 0, fall speed 1-2, sequence and
         // sideways drift -1 to 1. Particles fall in from above and respawn once outside 0-240
         // horizontally or below 320. Type 5 also allows sequence 2 and uses 30 slots instead of
         // 7.
         for(i = 0; i < this.particleData.length; ++i) {
            if (this.particleData[i][0] == 0) {
               this.particleData[i][0] = (short)RandomUtil.range(1, 2);
               this.particleData[i][1] = (short)RandomUtil.range(10, 230);
               this.particleData[i][2] = (short)RandomUtil.range(-40, 0);
               this.particleData[i][3] = (short)RandomUtil.range(1, 2);
               this.particleData[i][4] = (short)RandomUtil.range(0, 1);
               this.effectSprites[i].setSequence(this.particleData[i][4]);
               this.particleData[i][5] = (short)RandomUtil.range(-1, 1);
            } else if (this.particleData[i][2] <= 320 && this.particleData[i][1] >= 0 && this.particleData[i][1] <= 240) {
               this.effectSprites[i].setPosition(this.particleData[i][1], this.particleData[i][2]);
               this.effectSprites[i].drawIfVisible(graphics);
               this.effectSprites[i].advanceFrame();
               this.particleData[i][2] += this.particleData[i][3];
               this.particleData[i][1] += this.particleData[i][5];
            } else {
               this.particleData[i][0] = 0;
            }
         }
         break;
      case 5:
         for(i = 0; i < this.particleData.length; ++i) {
            if (this.particleData[i][0] == 0) {
               this.particleData[i][0] = (short)RandomUtil.range(1, 2);
               this.particleData[i][1] = (short)RandomUtil.range(10, 230);
               this.particleData[i][2] = (short)RandomUtil.range(-40, 0);
               this.particleData[i][3] = (short)RandomUtil.range(1, 2);
               this.particleData[i][4] = (short)RandomUtil.range(0, 2);
               this.effectSprites[i].setSequence(this.particleData[i][4]);
               this.particleData[i][5] = (short)RandomUtil.range(-1, 1);
            } else if (this.particleData[i][2] <= 320 && this.particleData[i][1] >= 0 && this.particleData[i][1] <= 240) {
               this.effectSprites[i].setPosition(this.particleData[i][1], this.particleData[i][2]);
               this.effectSprites[i].drawIfVisible(graphics);
               this.effectSprites[i].advanceFrame();
               this.particleData[i][2] += this.particleData[i][3];
               this.particleData[i][1] += this.particleData[i][5];
            } else {
               this.particleData[i][0] = 0;
            }
         }
      }

   }

   /**
    * Starts a wait that updateWait ends.
    */
   public final void requestWait() {
      this.waiting = true;
   }

   /**
    * Ends the wait when key 128 is consumed or when cooldown is already positive. Each call that
    * gets past the first check adds speed to cooldown, plus four times speed while key 16 is down.
    * With speed 1 and no keys, the first call raises cooldown to 1 and the next call ends the
    * wait.
    */
   public final void updateWait() {
      if (this.cooldown > 0) {
         this.waiting = false;
         return;
      }

      if (GameCanvas.consumeKey(128)) {
         this.waiting = false;
      } else if (GameCanvas.isKeyDown(16)) {
         this.cooldown += this.speed << 2;
      }

      this.cooldown += this.speed;
   }

   /**
    * Draws every ScriptRunner mover and steps its animation. render calls it only while
    * ScriptRunner.moving is true.
    */
   private static void drawItems(Graphics graphics) {
      for(int i = 0; i < ScriptRunner.getInstance().movers.length; ++i) {
         ScriptRunner.getInstance().movers[i].drawIfVisible(graphics);
         ScriptRunner.getInstance().movers[i].advanceFrame();
      }

   }

   /**
    * Fills a rectangle with one ARGB colour from a single 240-entry row. A drawRGB scan length of
    * 0 makes every screen row reuse the same entries, so width cannot exceed 240. The clip is set
    * to the rectangle and then reset to the full 240x320 screen, replacing any clip the caller
    * had.
    */
   public static void drawTranslucentRect(Graphics graphics, int color, int alpha, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
      // Example: alpha 128 with colour 0 gives 0x80000000, half-transparent black. The colour
      // needs a zero top byte, or the OR would change the alpha.
      alpha <<= 24;

      for(int i = 0; i < 240; ++i) {
         rowBuffer[i] = alpha | color;
      }

      graphics.drawRGB(rowBuffer, 0, 0, x, y, width, height, true);
      graphics.setClip(0, 0, 240, 320);
   }
}
