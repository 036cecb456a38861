/*
 * Runs the battle screen as one shared Scene. paint picks a view from mode: a loading view, the
 * battle frame, or the result view. During battle, paint also drives the enemy turn one frame at a
 * time. An enemy attack moves through subStep 0 to 2: the attacker walks up to the current hero,
 * its animation and rising damage numbers play while animFrame steps through frameDelays, and
 * damage is applied once at the end. advanceEnemyTurn then picks the next living enemy or gives
 * control back to the party. When the battle ends, paintBattleEnd revives fallen members, clears
 * the static battle flags and hands control to the scene, a script or a pending event.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Scene {
    private Image backImage;
    private Image hitLabelImage;
    private String message = "";
    /**
     * Top-level view chosen in paint: 0 draws the loading screen, 1 and 3 draw the battle frame (3
     * also runs enemy actions), 2 delegates to paint2 and 5 draws the result.
     */
    public byte mode;
    /**
     * Shared step counter. While mode is 0 it is loading progress in tenths, drawn as phase3*10
     * percent. In mode 3 it picks the battle step: 4 for an enemy attack, 5 for an enemy skill.
     */
    public byte phase3;
    /**
     * In paintBattleEnd this is, after a win, the index of the next record to show, compared
     * against recordCount. On defeat it is the step of the defeat dialog: 0 shows it, 1 acts on
     * it.
     */
    public byte mode2;
    private Image cursorImage;
    private Image frameImage;
    private Image effectImage;
    private Image barBackground;
    private Image frameImage2;
    private Image[] frameImages;
    private Image slashImage;
    private SpriteActor markerSprite;
    public SpriteActor actionSprite;
    private byte[] heroActions;
    private SpriteActor[] heroes;
    private byte[] enemyTypes;
    private boolean finished;
    private byte[][] rewardTable;
    public byte recordCount = 0;
    private String[] enemyNames;
    private short[][] enemyData;
    private SpriteActor[] targets;
    private SpriteActor[] players;
    private SpriteActor[] attackEffects;
    private SpriteActor[] enemies;
    private SpriteActor[] bulletSprites;
    private SpriteActor[] units;
    private SpriteActor[] explosions;
    private SpriteActor[] actors;
    private SpriteActor[] deathEffects;
    private SpriteActor[] particles;
    private short[][] heroStats;
    private short[][] enemyPositions;
    private byte[][] enemyStates;
    /**
     * Indexed by character id through Data.unitChars, so ids must stay below 3. Column 0 is -1 for
     * a fallen character, which turn order skips, and is set back to 0 when the character is
     * revived.
     */
    public byte[][] slotFlags = new byte[3][2];
    private short[] rewardValues;
    private int expGained;
    private byte heroIndex;
    private byte targetIndex;
    private static BattleScreen instance;
    private SpriteActor bgSprite;  //敌人主动攻击时的底图动画
    /**
     * The outer index is a group size minus one: entry 0 holds one offset pair, entry 1 holds two,
     * entry 2 holds three.
     */
    private final byte[][][] leftFormations = {{{-75, 25}}, {{-75, 55}, {-50, 0}}, {{-65, 62}, {-75, 18}, {-50, -22}}};
    private final byte[][][] rightFormations = {{{65, 25}}, {{80, 0}, {65, 55}}, {{58, 20}, {80, 60}, {85, -15}}};
    private byte effectRange = 30;
    private boolean effectShown = false;
    /**
     * Each row is one queued number, written by addFloatText as kind, value, x, y. There are at
     * most 10 rows.
     */
    private short[][] floatTexts = new short[10][4];  //简易掉血表
    private byte floatCount = 0;
    public static boolean showIntro = true;
    private byte subStep;
    private int turnCount;
    private byte actedCount;
    private short damage;
    private short[] groupDamage;
    /**
     * Read at index animFrame as the upward offset passed to drawFloatTexts. Numbers rise to 35
     * pixels above their anchor and settle back by index 10, so animFrame must stay within 0..10
     * when read.
     */
    private byte[] frameDelays = {5, 10, 15, 25, 35, 22, 18, 12, 9, 6, 4};  //控制特效帧的停留时间
    private byte animFrame;
    private byte counter;
    private byte skillId;
    private boolean skillReady;  //战斗中，技能特效
    private boolean autoBattle;
    private byte shakeStep;
    private boolean animating;  //控制战斗中每回合的动画
    private byte[] hitFrames;
    private byte effectDuration;
    private byte effectFrame;
    private int selectTimer;
    private byte menuIndex;
    private byte menuTop;
    private byte itemIndex;
    private byte itemTop;
    private byte skillCursor;
    private byte skillTop;
    private byte[] skillList;
    private byte skillCount;
    public static boolean bossBattle;
    private short[] markerX;
    private boolean[] deadFlags;
    private byte winnerCount;
    private int markerOffset = 0;
    private int scrollX = 0;
    private int scrollY = 0;
    private int goldGained;
    private int dropItem;
    private int dropCount;
    private byte dropIndex;
    private int[] heroExp;
    private int[] heroLevels;
    private short panelX;
    private short panelY;
    private short panelWidth;
    private int[][] hitTable;
    private byte hitCount;
    private byte hitIndex;
    public static byte enemyCount;
    private String[] bossLines = {"让你们看看我的厉害！",
            "我跟你们拼了！",
            "这都是你们逼我的，啊......！",
            "都给我去死吧！"};
    private Image[] images;
    private boolean allMode;
    private boolean battling;
    private boolean specialAttack;
    private boolean skipAnimation;
    private byte specialStep;
    private boolean attackMissed;
    private boolean[] missFlags;
    private byte fleeChance;
    public static byte battleType;  //记录这场战斗的性质：普通、记忆点、奖励
    private byte skillType;
    private byte targetScope;
    private int skillTimer;  //技能动画播放的时间
    private String tipText;
    private short hitPower;
    private short healAmount;
    private byte skillVariant;
    private byte level2;
    private int remainingSkillDamage;
    private short bonusDamage;
    private byte areaType;
    private byte enemyGroup;
    private byte swipeCounter;
    private byte bgIndex;
    private short[] rewardItems;
    private static byte lastArea;
    public byte areaKindA;
    public byte areaKindB;
    private int expTotal;
    private boolean canTrigger = false;
    private boolean isDropping;
    public static byte[][] pendingEvent;
    public static byte unlockTarget;
    private static byte unlockTimer;
    public static boolean gameOver = false;

    private BattleScreen() {
    }

    /**
     * Lazily creates the single shared instance. Fields that clearRefs does not touch keep their
     * values from one battle to the next.
     */
    public static BattleScreen getInstance() {
        if (instance == null)
            instance = new BattleScreen();
        return instance;
    }

    /**
     * Reads an enemy's position pair from enemyData: columns 6 and 7 for side 0, columns 8 and 9
     * otherwise. getSkillY reads the matching y column.
     */
    private int getSkillX(int index, int side) {
        short value;
        if (side == 0) {
            value = enemyData[index][6];
        } else {
            value = enemyData[index][8];
        }
        return value;
    }

    private int getSkillY(int index, int side) {
        short value;
        if (side == 0) {
            value = enemyData[index][7];
        } else {
            value = enemyData[index][9];
        }
        return value;
    }

    /**
     * Same pairing for party members, read from the Data.charStats row of the character mapped by
     * Data.unitChars: columns 5 and 6 for side 0, columns 7 and 8 otherwise.
     */
    private static int getUnitXFromMap(int index, int side) {
        byte i = Data.unitChars[index];
        return side == 0 ? Data.charStats[i][5] : Data.charStats[i][7];
    }

    private static int getUnitYFromMap(int index, int side) {
        byte i = Data.unitChars[index];
        return side == 0 ? Data.charStats[i][6] : Data.charStats[i][8];
    }

    /**
     * Finds the rank stored for the given slot in the character's slot list, then reads one
     * GameData.itemStats column for that rank. statKind 0 and 1 read side-dependent column pairs
     * (4/5 and 6/7), 2 reads column 9, 3 reads column 8, and any other kind yields 0.
     */
    public static int findUnitStat(int unit, int statKind, int side, int slot) {
        int i = Data.unitChars[unit];
        short y;
        byte rank = 0;
        // Entries are scanned in order. An entry with slot 0 met before a match ends the search
        // with 0. If no entry matches and none is 0, rank stays 0 and row 0 of itemStats is read.
        for (int x = 0; x < Data.charSlots[i].length; x++) {
            if (Data.charSlots[i][x][1] == slot) {
                rank = Data.charSlots[i][x][0];
                break;
            }
            if (Data.charSlots[i][x][1] == 0)
                return 0;
        }
        switch (statKind) {
            case 0:
                y = side == 0 ? GameData.itemStats[rank][4] : GameData.itemStats[rank][5];
                break;
            case 1:
                y = side == 0 ? GameData.itemStats[rank][6] : GameData.itemStats[rank][7];
                break;
            case 2:
                y = GameData.itemStats[rank][9];
                break;
            case 3:
                y = GameData.itemStats[rank][8];
                break;
            default:
                y = 0;
                break;
        }
        return y;
    }

    /**
     * Appends a row at floatCount. The queue is emptied only by setting floatCount back to 0 after
     * the number animation, so no more than 10 entries may be added per action.
     */
    private void addFloatText(int kind, short value, int x, int y) {
        floatTexts[floatCount][0] = (short) kind;
        floatTexts[floatCount][1] = value;
        floatTexts[floatCount][2] = (short) x;
        floatTexts[floatCount][3] = (short) y;
        floatCount = ++floatCount;
    }

    /**
     * Draws every queued entry shifted up by offset. Kinds 1 and 3 draw a 12-pixel icon from
     * uiImages[0] (source x 132 or 120) left of the digits, moved 10 pixels further left per
     * digit: value 250 at x 100 puts the icon at 70. Kind 2 draws a 39-pixel label with no number.
     * Kind 4 draws hitLabelImage with digit style 3. Other kinds draw nothing.
     */
    private void drawFloatTexts(Graphics graphics, int offset) {
        for (byte i = 0; i < floatCount; i++) {
            switch (floatTexts[i][0]) {
                case 1:
                    Painter.drawClippedImage(graphics, GameData.uiImages[0], 132, 0,
                            12, 14, 24,
                            (int) (floatTexts[i][2]) - String.valueOf(floatTexts[i][1]).length() * 10,
                            (int) (floatTexts[i][3]) - offset - 15);
                    Painter.drawDigits(graphics, (int) floatTexts[i][1],
                            (int) floatTexts[i][2], (int) floatTexts[i][3] - offset, 0, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 2:
                    Painter.drawClippedImage(graphics, GameData.uiImages[0], 144, 0, 39, 14, 33, (int) (floatTexts[i][2]) - 25, (int) (floatTexts[i][3] - offset));
                    break;
                case 3:
                    Painter.drawClippedImage(graphics, GameData.uiImages[0], 120, 0,
                            12, 14, 24,
                            (int) (floatTexts[i][2]) - String.valueOf(floatTexts[i][1]).length() * 10,
                            (int) (floatTexts[i][3]) - offset - 15);
                    Painter.drawDigits(graphics, (int) floatTexts[i][1], (int) floatTexts[i][2], (int) floatTexts[i][3] - offset, 0, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 4:
                    Painter.drawRotatedImage(graphics, hitLabelImage, 0, (int) (floatTexts[i][2]), (int) (floatTexts[i][3]) - offset + 2, Graphics.BOTTOM | Graphics.HCENTER);
                    Painter.drawDigits(graphics, (int) (floatTexts[i][1]), (int) (floatTexts[i][2]), (int) (floatTexts[i][3]) - offset, 3, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                default:
                    break;
            }
        }
    }

    public final void onDispose() {
    }

    /**
     * Selection sort by y in place, leaving actors ordered from smallest to largest y. Actors with
     * equal y keep no guaranteed order.
     */
    private void sortActorsByY() {
        for (byte i = 0; i < actors.length - 1; i++) {
            byte minIndex = i;
            for (byte j = (byte) (i + 1); j < actors.length; j++) {
                if (actors[j].y < actors[minIndex].y) {
                    minIndex = j;
                }
            }
            if (minIndex != i) {
                SpriteActor temp = actors[i];
                actors[i] = actors[minIndex];
                actors[minIndex] = temp;
            }
        }
    }

    /**
     * Drops references to sprites and images between battles. Anything that still reads players,
     * targets or the sprites must run before this call.
     */
    public final void clearRefs() {
        areaType = 0;
        players = null;
        targets = null;
        attackEffects = null;
        enemies = null;
        bulletSprites = null;
        actors = null;
        frameImage = null;
        effectImage = null;
        cursorImage = null;
        backImage = null;
        bgSprite = null;
        units = null;
        explosions = null;
        heroes = null;
        barBackground = null;
        frameImage2 = null;
        slashImage = null;
        frameImages = null;
        actors = null;
        deathEffects = null;
        markerSprite = null;
        actionSprite = null;
    }

    /**
     * Draws the bar frame at (45, 270), then the first state*15 pixels of the fill image; with
     * state 10 the fill is 150 pixels wide.
     */
    public final void drawMenuBg(Graphics graphics, int state) {
        Painter.drawRotatedImage(graphics, images[0], 0, 45, 270, 0);
        Painter.drawClippedImage(graphics, images[1], 0, 0, state * 15, images[1].getHeight(), 0, 45, 270);
    }

    //处理有关战斗画面的消息提示
    public final void paint(Graphics graphics) {
        switch (mode) {
            case 0:
                // Loading view: title, the current tip text wrapped into rows, then the progress
                // bar and percentage driven by phase3.
                Painter.fillRect(graphics, 0, 0, 240, 320, 0);
                Painter.drawText(graphics, "剑问天下-潇湘雪月", 120, 5, Graphics.TOP | Graphics.HCENTER, 16439945);
                graphics.setColor(16777215);
                // Characters per tip row. With a 12-pixel character width this is 19, so the 20th
                // character starts the second row at x 5.
                byte width = (byte) (230 / GameFonts.cjkCharWidth);
                for (byte i = 0; i < GameScene.getInstance().tipTexts[GameScene.getInstance().tipIndex].length; i++) {
                    graphics.drawChar(GameScene.getInstance().tipTexts[GameScene.getInstance().tipIndex][i], 5 + GameFonts.cjkCharWidth * (i % width), 10 + GameFonts.fontHeight + GameFonts.fontHeight * (i / width), Graphics.TOP | Graphics.LEFT);
                }
                drawMenuBg(graphics, phase3);
                Painter.drawText(graphics, "加载中 " + phase3 * 10 + "%", 120, 270, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
                break;
            case 1:  //冒险
                paintFrame(graphics);
                if (!gameOver) {
                    // The cursor bobs sideways by 2 pixels: (frameCounter>>2)%2 flips every 4
                    // frames, and <<1 turns it into an offset of 0 or 2.
                    graphics.drawImage(cursorImage, players[heroIndex].x + 15 + (((GameCanvas.frameCounter >> 2) % 2) << 1), players[heroIndex].y - 40, 0);  //光标
                }
                break;
            case 2:  //地图
                paint2(graphics);
                break;
            case 3:  //战斗
                paintFrame(graphics);
                switch (phase3) {
                    case 1:
                    case 2:
                        break;
                    case 4:  //敌方轮
                        // Enemy attack runs as a per-frame state machine: step 0 sets up the
                        // attack, step 1 animates until done, step 2 hands over to the next actor.
                        switch (subStep) {
                            case 0:
                                message = enemyNames[targetIndex] + "攻击";
                                targets[targetIndex].setSequence(1);
                                // The attacker is moved onto the current hero, 5 pixels lower,
                                // before its attack sequence plays; it goes back to its anchor
                                // point when the sequence ends.
                                targets[targetIndex].setPosition(players[heroIndex].x, players[heroIndex].y + 5);
                                targets[targetIndex].frameDelay = 4;
                                subStep = 1;
                                break;
                            case 1:
                                // These are set on every frame while subStep is 1, so shakeStep
                                // stays at 0 until the attack finishes.
                                animating = true;
                                effectDuration = 10;
                                shakeStep = 0;
                                // A special attack first plays bgSprite over the hero until its
                                // last frame. It then shows the damage numbers for the full
                                // frameDelays run before any damage lands.
                                if (specialAttack) {
                                    switch (specialStep) {
                                        case 0:
                                            bgSprite.setPosition(players[heroIndex].x, players[heroIndex].y - 10);
                                            bgSprite.draw(graphics);
                                            bgSprite.updateAnimation();
                                            if (bgSprite.isLastFrame()) {
                                                specialStep = 1;
                                            }
                                            break;
                                        case 1:
                                            drawFloatTexts(graphics, frameDelays[animFrame]);
                                            animFrame++;
                                            if (targets[targetIndex].isLastFrame()) {
                                                targets[targetIndex].setDirection(0);
                                                targets[targetIndex].setPosition(targets[targetIndex].anchorX, targets[targetIndex].anchorY);  //回归原位
                                                players[heroIndex].setSequence(0);
                                                refreshPartyPositions();
                                            }
                                            // Ends when animFrame reaches 10, the last index of
                                            // frameDelays. Damage is applied once because subStep
                                            // moves to 2 in the same step.
                                            if (animFrame >= (byte) (frameDelays.length - 1)) {
                                                specialStep = 0;
                                                animating = false;
                                                refreshPartyPositions();
                                                targets[targetIndex].setDirection(0);
                                                targets[targetIndex].setPosition(targets[targetIndex].anchorX, targets[targetIndex].anchorY);
                                                players[heroIndex].setSequence(0);
                                                subStep = 2;
                                                animFrame = 0;
                                                floatCount = 0;
                                                if (!attackMissed) {
                                                    applyDamage(1, heroIndex, damage);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                if (targets[targetIndex].isLastFrame()) {
                                    targets[targetIndex].setDirection(0);
                                    resetAttackerPosition();
                                }
                                // Numbers start once the attacker is past its second frame. From
                                // then on animFrame climbs and is held at 10 while counter counts
                                // frames.
                                if (targets[targetIndex].frameIndex > 1) {
                                    skillReady = true;
                                }
                                if (skillReady) {
                                    animFrame = ++animFrame > (byte) (frameDelays.length - 1) ? (byte) (frameDelays.length - 1) : animFrame;
                                    drawFloatTexts(graphics, frameDelays[animFrame]);
                                    counter++;
                                }
                                // After 15 frames of numbers the attack closes: the attacker
                                // returns, the queues reset, and damage is applied unless the
                                // attack missed.
                                if (counter > 14) {
                                    targets[targetIndex].setDirection(0);
                                    resetAttackerPosition();
                                    animating = false;
                                    refreshPartyPositions();
                                    subStep = 2;
                                    animFrame = 0;
                                    floatCount = 0;
                                    counter = 0;
                                    skillReady = false;
                                    if (!attackMissed) {
                                        applyDamage(1, heroIndex, damage);
                                    }
                                }
                                break;
                            case 2:
                                advanceEnemyTurn();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        paintSkillAttack(graphics);
                        break;
                    default:
                        break;
                }
                break;
            case 5:  //战斗结算
                paintBattleEnd(graphics);
                break;
            default:
                break;
        }
    }

    // 轮到下一个敌人行动，全部行动完后回到玩家回合
    private void advanceEnemyTurn() {
        subStep = 0;
        message = " ";
        resetTurnState();
        // If isAllDefeated(1) is true the battle ends here. It goes to phase 5 with finished
        // false, which makes paintBattleEnd take the defeat branch.
        if (!isAllDefeated(1)) {
            // Steps targetIndex round-robin to the next enemy whose state column 0 is not -1; each
            // fallen enemy passed over counts as having acted. Example with three enemies: enemy 0
            // acts and enemy 1 has fallen. The loop skips 1 (actedCount 1) and stops at 2, and the
            // increment below makes actedCount 2, so enemy 2 acts next.
            for (byte i = 0; i < targets.length; i++) {
                targetIndex = ++targetIndex > (byte) (targets.length - 1) ? (byte) 0 : targetIndex;
                if (enemyStates[targetIndex][0] != -1) {
                    break;
                }
                actedCount++;
            }
            actedCount++;
            // Once every enemy has acted or been skipped, the next living hero after the current
            // one gets the turn. The turn marker is shown and the enemy counters reset.
            if (actedCount >= targets.length) {
                for (byte i = 0; i < players.length; i++) {
                    heroIndex = ++heroIndex > (byte) (players.length - 1) ? (byte) 0 : heroIndex;
                    if (slotFlags[Data.unitChars[heroIndex]][0] != -1) {
                        break;
                    }
                }
                setPhase((byte) 1);
                showTurnMarker();
                actedCount = 0;
                phase3 = 0;
                targetIndex = 0;
                return;
            }
            // Otherwise the chosen enemy starts its action through startAction(2).
            startAction(2);
            return;
        }
        animFrame = 0;
        actedCount = 0;
        heroIndex = 0;
        targetIndex = 0;
        finished = false;
        setPhase((byte) 5);
    }

    /**
     * Enemy skill, driven frame by frame like the plain attack: step 0 plays the skill effect,
     * step 1 returns the caster and runs the number animation, step 2 passes the turn on.
     */
    private void paintSkillAttack(Graphics graphics) {
        switch (subStep) {
            case 0:
                message = enemyNames[targetIndex] + "使技能:" + GameData.skillNames[skillId];
                paintSkillEffect(graphics, 1);
                return;
            case 1:
                targets[targetIndex].setSequence(0);
                targets[targetIndex].setPosition(targets[targetIndex].anchorX, targets[targetIndex].anchorY);
                animating = false;
                refreshPartyPositions();
                drawFloatTexts(graphics, frameDelays[animFrame]);
                animFrame++;
                if (animFrame > frameDelays.length - 1) {
                    animFrame = 0;
                    floatCount = 0;
                    // Skill type 3 deals no damage here. Scope 0 hits only the current hero. Scope
                    // 1 hits every living party member not marked in missFlags, each with its own
                    // groupDamage entry indexed by party position.
                    if (skillType != 3) {
                        switch (targetScope) {
                            case 0:
                                if (!attackMissed) {
                                    applyDamage(1, heroIndex, damage);
                                }
                                break;
                            case 1:
                                for (int i = 0; i < Data.unitChars.length; i++) {
                                    if (slotFlags[Data.unitChars[i]][0] != -1 && !missFlags[i]) {
                                        applyDamage(1, i, groupDamage[i]);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    subStep = 2;
                    return;
                }
                break;
            case 2:
                advanceEnemyTurn();
                break;
            default:
                break;
        }
    }

    /**
     * While a popup is visible only the dialog is updated; the result logic resumes once it
     * closes.
     */
    private void paintBattleEnd(Graphics graphics) {
        paintFrame(graphics);
        if (!GameScene.getInstance().popupVisible) {
            if (finished) {
                // A finished battle first shows each pending record, one per call, before tearing
                // down.
                if (mode2 < recordCount) {
                    showNextRecord();
                    return;
                }
                GameCanvas.keyState = 0;  //防止残留
                clearRefs();
                GameCanvas.getInstance().startShake(1);
                //处理死亡状态
                for (int i = 0; i < Data.unitChars.length; i++) {
                    // Fallen characters come back with 10 HP and their fallen flag cleared, so no
                    // one leaves the battle at 0 HP.
                    if (Data.hpTable[Data.unitChars[i]] <= 0) {
                        Data.hpTable[Data.unitChars[i]] = 10;
                        slotFlags[Data.unitChars[i]][0] = 0;
                    }
                }
                // Exactly one follow-up runs. A pending event starts its unlock countdown;
                // otherwise a non-zero battleType advances the script; otherwise the scene returns
                // to state 1.
                if (pendingEvent != null) {
                    unlockTimer = 10;
                    checkUnlock();
                } else if (battleType > 0) ScriptRunner.getInstance().advance();
                else GameScene.getInstance().setState(1);
                // These static flags are cleared only after the follow-up has read them, since
                // battleType and pendingEvent decide which follow-up runs.
                battleType = 0;
                areaType = 0;
                MenuState.reset();
                MenuState.setState(MenuState.state);
                setPhase((byte) 0);
                pendingEvent = null;
                unlockTarget = 0;
                unlockTimer = 0;
                GameScene.getInstance().drawMode = 0;
                // A screen shake requested during battle is turned into a transition on the scene.
                if (GameScene.getInstance().screenShake) {
                    GameScene.getInstance().screenShake = false;
                    GameScene.getInstance().transitioning = true;
                }
                return;
            }
            // Defeat path, reached when finished is false.
            message = " ";
            switch (mode2) {
                case 0:
                    MessageDialog.getInstance().show(-6, "全军覆没!".toCharArray());
                    mode2 = 1;
                    return;
                case 1:
                    // Unless battleType is 2, defeat opens the purchase prompt and switches the
                    // scene to state 7, leaving mode2 at 1. With battleType 2, every member is
                    // revived, their slots are reset and the script continues.
                    if (battleType != 2) {
                        PurchaseState.getInstance().startPurchase(PurchaseState.getInstance().initialEight, 2);
                        GameScene.getInstance().setState(7);
                        return;
                    }
                    areaType = 0;
                    mode2 = 0;
                    for (int i = 0; i < Data.unitChars.length; i++) {
                        slotFlags[Data.unitChars[i]][0] = 0;
                        resetSlot((int) Data.unitChars[i]);
                    }
                    battleType = 0;
                    pendingEvent = null;
                    setPhase((byte) 0);
                    ScriptRunner.getInstance().advance();
                    break;
                default:
                    break;
            }
            return;
        }
        MessageDialog.getInstance().update();
    }

    /**
     * Leaves the battle for the map. The loop below still reads players, so clearRefs must stay
     * after it.
     */
    public final void reset() {
        GameCanvas.getInstance().setScene(MapScene.getInstance());
        MapScene.getInstance().phase = 0;
        for (byte i = 0; i < Data.unitChars.length; i++) {
            slotFlags[Data.unitChars[i]][0] = 0;
            players[i].setSequence(0);
        }
        MenuState.reset();
        MenuState.setState(0);
        animFrame = 0;
        actedCount = 0;
        heroIndex = 0;
        clearRefs();
        battleType = 0;
        setPhase((byte) 0);
    }

    // 显示当前角色头顶的回合标记
    private void showTurnMarker() {
        // The marker's sequence and x both come from the current hero's action, and it sits
        // markerOffset pixels above y 250.
        markerSprite.setVisible(true);
        markerSprite.setSequence(heroActions[heroIndex]);
        markerSprite.setPosition(markerX[heroActions[heroIndex]], 250 - markerOffset);
    }
}
