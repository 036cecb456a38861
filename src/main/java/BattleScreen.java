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
     * also runs enemy actions), 2 delegates to paintHeroTurn and 5 draws the result.
     * Holds the value passed to setPhase, stored after the switch so that the phase code sees the
     * previous mode while it runs.
     */
    public byte mode;
    /**
     * Shared step counter. While mode is 0 it is loading progress in tenths, drawn as battleStep*10
     * percent. In mode 3 it picks the battle step: 4 for an enemy attack, 5 for an enemy skill.
     * Selects which branch of paintHeroTurn runs each frame (0 to 9). The inner step fields only
     * mean something within the current value.
     * paintFrame skips the message line and paintByPhase when this equals 8.
     */
    public byte battleStep;
    /**
     * In paintBattleEnd this is, after a win, the index of the next record to show, compared
     * against recordCount. On defeat it is the step of the defeat dialog: 0 shows it, 1 acts on
     * it.
     * Read cursor into actionTable used by showNextRecord; setPhase(5) and handleAction(1) set it
     * back to 0 when a new table is built.
     */
    public byte resultStep;
    private Image cursorImage;
    private Image frameImage;
    private Image effectImage;
    private Image barBackground;
    private Image fightFrameImage;
    private Image[] frameImages;
    private Image barImage;
    private SpriteActor focusSprite;
    public SpriteActor actionSprite;
    /**
     * One entry per unit type, all set to 1 when the phase 0 panel finishes sliding in.
     */
    private byte[] activeFlags;
    private SpriteActor[] archers;
    private byte[] enemyTypes;
    /**
     * When true, setPhase(5) builds the victory rewards; when false it only shows the defeat
     * message.
     */
    private boolean finished;
    // 结算记录：[类型, 参数1, 参数2, 参数3]
    private byte[][] actionTable;
    /**
     * Count of filled rows in actionTable and the index of the next write; the table has 40 rows
     * and no write checks that bound.
     */
    public byte recordCount = 0;
    private String[] unitNames;
    /**
     * Column 4 holds the enemy's remaining hit points, as lowered and floored at zero in
     * applyDamage.
     * One row of 17 values per enemy, copied from GameData.enemies: column 1 is read as attack and
     * lowers hero hit chances, columns 10 to 15 hold three skill id and threshold pairs, and
     * column 16 picks the sprite file.
     */
    private short[][] stats;
    /**
     * Indexed in parallel with enemyFlags and, in levels 2 to 6, with the second half or the tail
     * block of enemies; targetIndex picks the one that single-target scripts aim at.
     * Opposing side's sprites. targetIndex picks the one that recoils, and index i is paired with
     * enemies[i] in the per-slot effects.
     */
    private SpriteActor[] targets;
    /**
     * players is indexed by heroIndex and by party position, targets by targetIndex or by slot;
     * several attacks move a target and later put its x back to anchorX.
     * Own side's sprites. heroIndex picks the one that poses, and index i is paired with
     * enemies[i] when n is not 0.
     */
    private SpriteActor[] players;
    private SpriteActor[] effects;
    /**
     * Replaced by a new array on each createEffects call with a handled level.
     * Reused as a sprite pool by every inline script. Scripts either pair index i with i +
     * length/2, or split it into a leading crowd and a trailing block of targets.length slots.
     * Every script sets it to null when it finishes.
     * enemies holds the effect sprites of the attack in progress. The swarm and charge attacks put
     * targets.length impact sprites at its end, the wave attack splits it into two halves, and the
     * final attack puts players.length sprites at its end.
     * Two halves of equal length: slot i is a moving piece, and slot i + length/2 is the effect
     * shown where that piece lands. Several effects set it to null when they end, so it must be
     * filled again before the next effect.
     * Shared pool of effect sprites. Each update method splits it into groups by index and may set
     * it to null when the sequence ends.
     */
    private SpriteActor[] enemies;
    private SpriteActor[] bullets;
    /**
     * One death sprite per enemy, indexed in step with dyingFlags and targets.
     */
    private SpriteActor[] units;
    /**
     * Only element 0 is used here, as a single impact or burst sprite that is positioned and
     * restarted by each effect.
     */
    private SpriteActor[] explosions;
    private SpriteActor[] actors;
    private SpriteActor[] particles;
    private short[][] heroStats;
    private short[][] enemyPositions;
    /**
     * Column 0 is -1 once the enemy is defeated; other columns are not read in this code.
     * Only column 0 is read here: a value of -1 in row i skips drawing the sprite tied to target
     * i, while its frame still advances.
     * Same hiding rule as slotFlags, indexed by target slot in the rain, swarm and charge attacks.
     * Per-slot flags for the targets side. A first column of -1 stops the pieces and effects for
     * that slot from being drawn while n is 0.
     * Same -1 convention as slotFlags, but indexed directly by target position instead of through
     * BattleData.partyIds.
     * Holds one row per target. Where a row's first entry is -1, computeDistances skips that
     * target and leaves its damage at 0.
     * Per-enemy flags sized [enemyCount][6] by initEnemies; column 0 equal to -1 makes the enemy
     * skipped when picking targets.
     */
    private byte[][] enemyFlags;
    /**
     * Indexed by character id through BattleData.partyIds, so ids must stay below 3. Column 0 is -1 for
     * a fallen character, which turn order skips, and is set back to 0 when the character is
     * revived.
     * Rows are indexed by party member id taken from BattleData.partyIds, not by slot, so the ids must
     * fall in 0 to 2.
     * Indexed by BattleData.partyIds of a party position; a row whose element 0 is -1 keeps that
     * member's effect sprite from being painted, while its frames still advance.
     * Indexed by BattleData.partyIds[i], not by i, when n is not 0. A first column of -1 stops that
     * slot's pieces from being drawn, so index values must stay below 3.
     * Per-slot flags. A value of -1 in a slot's first entry makes the update loops skip drawing
     * that slot's sprites, but those sprites still advance.
     * Indexed by party id, not by screen slot. A row whose first entry is -1 is left out of the
     * party shake modes 2 and 3 in paintFrame.
     * Indexed by party id (the values in BattleData.partyIds), not by slot; a -1 in column 0 makes
     * cursor movement and position refresh skip that member.
     * Indexed by party id rather than party position; [id][0] equal to -1 makes that hero skipped
     * as a target or cursor stop.
     * One row per unit id, indexed by BattleData.partyIds values; column 0 set to -1 marks a
     * member that the hero rotation skips and that gets a zero-experience record.
     */
    public byte[][] slotFlags = new byte[3][2];
    private short[] rewardValues;
    /**
     * Experience shared by every party member in processTurnOrder; handleAction zeroes it before
     * summing, so each call starts from nothing.
     */
    private int expGained;
    /**
     * The member whose stat BattleData.adjustHp adjusts when applyDamage hurts the party.
     * Index into players of the unit whose sprite acts in the current sequence.
     * Index into BattleData.partyIds of the hero whose turn it is, advanced cyclically by
     * setPhase(1).
     */
    private byte heroIndex;
    /**
     * Index into targets of the unit that recoils in updateBoat, updateRound and updateOpening.
     */
    private byte targetIndex;
    private static BattleScreen instance;
    private SpriteActor bgSprite;  //敌人主动攻击时的底图动画
    /**
     * The outer index is a group size minus one: entry 0 holds one offset pair, entry 1 holds two,
     * entry 2 holds three.
     */
    // Enemy screen offsets per formation size (1, 2 or 3 enemies)
    private final byte[][][] leftFormations = {{{-75, 25}}, {{-75, 55}, {-50, 0}}, {{-65, 62}, {-75, 18}, {-50, -22}}};
    // party member offsets from the screen center, by party size
    private final byte[][][] rightFormations = {{{65, 25}}, {{80, 0}, {65, 55}}, {{58, 20}, {80, 60}, {85, -15}}};
    private byte effectRange = 30;
    private boolean effectShown = false;
    /**
     * Each row is one queued number, written by addFloatText as kind, value, x, y. There are at
     * most 10 rows.
     */
    private short[][] floatTexts = new short[10][4];  //简易掉血表
    /**
     * Reset together with animFrame whenever a floating-text sequence finishes.
     */
    private byte floatCount = 0;
    public static boolean showIntro = true;
    private byte subStep;
    private int turnCount;
    private byte actedCount;
    private short damage;
    // per-target damage results
    private short[] damages;
    /**
     * Read at index animFrame as the upward offset passed to drawFloatTexts. Numbers rise to 35
     * pixels above their anchor and settle back by index 10, so animFrame must stay within 0..10
     * when read.
     * Eleven values fed to drawFloatTexts, one per frame, indexed by animFrame. Every reader must
     * keep animFrame at 10 or below.
     */
    private byte[] frameDelays = {5, 10, 15, 25, 35, 22, 18, 12, 9, 6, 4};  //控制特效帧的停留时间
    /**
     * Used as a squared step counter for the phase 0 slide, and as the index into frameDelays
     * during attacks.
     */
    private byte animFrame;
    private byte counter;
    private byte level;
    private boolean skillReady;  //战斗中，技能特效
    private boolean doubledHit;
    /**
     * One value serves both shake blocks in paintFrame: it picks the target mode when animating is
     * true and the party mode when alert is true.
     */
    private byte animSpeed;
    /**
     * Switched on at impact points together with animSpeed, and sometimes timer and deltas.
     * paintState only writes these, except that level 2 reuses timer as an x offset.
     * Raised when updateWitch or updateFinale reach their impact stage, and cleared again in their
     * final phase.
     * When true, paintFrame moves targets every frame in the mode chosen by animSpeed. The
     * positions are always rebuilt from the anchor, so the offsets never add up over time.
     */
    private boolean animating;  //控制战斗中每回合的动画
    private byte[] hitFrames;
    /**
     * Used as an index into deltas in the cyclic modes, so it must be below deltas.length when
     * such a mode starts. In modes 4, 5, 7 and 8 it is a pixel offset instead.
     */
    private byte timer;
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
    /**
     * Created once, on first use. Later battles reuse it, and the elapsed value set beside it.
     */
    private short[] panelPositions;
    private boolean[] deadFlags;
    private byte winnerCount;
    private int elapsed = 0;
    private int scrollX = 0;
    private int scrollY = 0;
    private int goldGained;
    private int dropItem;
    private int dropCount;
    private byte dropIndex;
    private int[] heroExp;
    private int[] heroLevels;
    private short panelY;
    private short panelWidth;
    private byte hitCount;
    private byte hitIndex;
    private String[] bossLines = {"让你们看看我的厉害！",
            "我跟你们拼了！",
            "这都是你们逼我的，啊......！",
            "都给我去死吧！"};
    private Image[] menuImages;
    private boolean allMode;
    private boolean battling;
    private boolean skipAnimation;
    private byte attackPhase;
    private boolean missed;
    /**
     * In a phase 6 multi-target attack, damage goes to every index still false here.
     */
    private boolean[] actedThisTurn;
    private byte fleeChance;
    public static byte battleType;  //记录这场战斗的性质：普通、记忆点、奖励
    private byte attackType;
    private byte targetRange;
    private int skillTimer;  //技能动画播放的时间
    private String tipText;
    private short hitPower;
    private short healAmount;
    private byte skillVariant;
    private int remainingSkillDamage;
    private short bonusDamage;
    private byte areaType;
    private byte enemyGroup;
    private byte swipeCounter;
    /**
     * Frame counter shared by the screen flashes and the shake. Calling startTransition or
     * setShakeType restarts it for both.
     */
    private byte bgIndex;
    private short[] rewardItems;
    private static byte lastArea;
    private int expTotal;
    private boolean canTrigger = false;
    private boolean isDropping;
    /**
     * When not null at the end of an attack, sets rewardType (1 for normal, 2 for skill) and calls
     * checkUnlock.
     */
    public static byte[][] pendingEvent;
    public static byte unlockTarget;
    private static byte unlockTimer;
    /**
     * Set while the phase 8 taunt dialog is shown, and cleared when menuState 2 ends it.
     */
    public static boolean gameOver = false;

    /**
     * One entry per enemy; 1 means the enemy was killed and its death animation is pending.
     * deathEffectFinished walks units.length but reads this array, so both must be the same
     * length.
     */
    private byte[] dyingFlags;
    private short[][] dropTable;
    /**
     * Holds the gold cost chosen by areaType when the menu is confirmed past its last command;
     * battleStep 9 compares it with BattleData.gold.
     */
    private int goldCost;
    /**
     * Also serves as the vertical lift for floating damage text, so the numbers start 30 pixels
     * above each target's y.
     * Vertical lift for float text: it is drawn 30 pixels above the target's y.
     * Pixel offset subtracted from a sprite's y so float text appears above the unit.
     */
    private byte frameDelay = 30;
    /**
     * Set true when level 2 starts and set back to false only when that script completes.
     * Set to true when a piece in drawHostTurn lands, and cleared only when that effect finishes.
     */
    private boolean paused = false;
    public static boolean isFirstRun = true;
    /**
     * Inner step within phases 3 to 6. Several phases reuse the same numbers for different steps.
     * Set to 1 by every inline script of paintState(Graphics, int) at the moment it finishes.
     * Each effect sets this to 1 when it is finished. Some methods keep drawing in their final
     * phase after that, so the caller decides when to stop calling.
     * Picks the branch in paintState: 0 draws the plain list, 1 adds the quantity box, 2 shows a
     * timed result message. runRound and updateIntro set it to 1 when they finish.
     */
    private byte nextState;
    private int frameCounter;
    /**
     * Counts heroes handled this round, including skipped ones. Reaching
     * BattleData.partyIds.length ends the round.
     */
    private byte lastState;
    private byte actionCounter;
    private int panelX;
    /**
     * Selects background shake: 1 moves the background vertically, 2 horizontally, and any other
     * value leaves the last offsets in place.
     */
    private byte moveMode;
    private byte transitionType;
    private byte transitionArg;
    private byte backgroundX;
    private byte backgroundY;
    private byte[] shakeOffsets;
    /**
     * Set by startTransition. Cleared only when a type 1 transition reaches its final frame.
     * Static, so it is shared by every instance. Level 1 raises it when its falling effect lands
     * and lowers it when the explosion that follows ends.
     * Static, so it can be seen outside this instance. drawIntro and drawRound set it to false
     * when their impact stage ends, and drawIntro sets it to true in its setup.
     * Static, so it is shared by every BattleScreen. It is cleared when updateOpening and
     * updateFinale finish.
     * Static, so a value set elsewhere carries into this screen. While it is true, paintFrame
     * draws the transition over the background every frame.
     */
    public static boolean bossAlert;
    /**
     * One entry per unit type, checked for the current hero in phase 1 to choose between the two
     * sprites.
     */
    private boolean[] blockedFlags;
    private byte battleFrame;
    private int panelHeight = 0;
    private int barLift = 0;
	private int dialogStep;
	private int newLevelIndex;
	private int firstVisible;
    /**
     * Frame counter for the purchase message. It runs up to 25 and is then reset to 0.
     */
    private byte timerCounter;
    /**
     * Picks the result message in paintState: 1 for a successful purchase, 2 for not enough money.
     */
    private byte purchaseResult;
    public static byte menuState;
	private boolean hitLanded;
	private byte focusIndex;
	private static byte rewardType;

    public byte state;
    private Image overlayImage;
    private SpriteActor[] displayUnits;
    private byte turnPhase;
    private byte turnStep;
    /**
     * Kinds 1 and 2 make a hit the member survives add 3 to the current actor's stat; other kinds
     * add nothing.
     */
    private byte difficulty;

    /**
     * Raised during a sequence once its hit moment is reached.
     */
    private boolean alert;
    /**
     * Replaced with a fresh byte pattern by levels 0, 4, 5 and 6, and its length varies from 4 to
     * 11 entries between them.
     * Each effect method replaces this with a new four-element array in its phase 0.
     * Four-entry offset pattern. Each sequence stores one here together with animSpeed when it
     * starts.
     * Offsets that the cyclic shake modes step through, or that the random modes pick from. Every
     * index into it comes from timer or a random value in range.
     */
    private byte[] deltas;
    private byte shakeIndex;
    /**
     * Current step of the active level's script. Every script does its setup in case 0 and only
     * moves forward, so phase has to be 0 when a new level begins or the setup is skipped.
     * phase is the step of the running attack's state machine; each run method starts from 0 and
     * moves it forward.
     * Step of the running effect; every draw method sets it to 1 after its setup call and only
     * moves it forward, so the caller must put it back to 0 before starting another effect.
     * Current step of whichever update method is running. Each method advances it on its own and
     * never resets it to 0 itself.
     */
    private byte phase;
    /**
     * Scratch arrays whose size and meaning change per script: relative offsets in level 0,
     * absolute positions in levels 1 and 7, and column x and landing y per sprite in level 4.
     * Per-sprite values that persist between phases: random offsets in the dive attack, landing
     * points in the swarm attack, a jitter table and lane heights in the charge attack.
     * Landing x per piece in drawIntro. drawGuestTurn reuses it as fixed horizontal spreads around
     * one sprite.
     * One landing point per attacking sprite. Entry i pairs with enemies[i] and with its impact
     * sprite enemies[i + enemies.length / 2].
     */
    private int[] offsetsX;
    /**
     * Per-sprite y lanes or landing heights. They are stored so a later phase or a respawn can
     * reuse the same value.
     */
    private int[] offsetsY;
    /**
     * Sub-counter used inside a phase. The scripts that change it put it back to 0 before or while
     * finishing, because the next script reads it as starting at 0.
     * Counts frames spent in a holding step; every attack that uses it sets it back to 0 on
     * leaving, so the next attack starts from zero.
     * Frame counter shared by drawRound and drawFinale. drawRound resets it to 0 on leaving phase
     * 2, and drawFinale resets it when it sets nextState.
     * Per-sequence counter. Every method sets it back to 0 when it leaves the phase that uses it,
     * and the next sequence relies on it starting at 0.
     */
    private short stepCount;

    public byte subMode;

    private Image background;
    private Image foreground;
    private SpriteActor effectSprite;
    private boolean ready;
    private byte subState;

    private short subStepCount;
    /**
     * Counter for reveals, respawns and travel in pixels. It is reset when its phase ends, or set
     * to 0 at the start of updateWitch.
     * Counts impacts that have finished in the current wave. It is reset to 0 when the wave ends.
     */
    private short completedCount;
    /**
     * Holds the six fan positions built in updateWitch phase 0, so phase 2 can start the same
     * sprites from where they were drawn.
     */
    private int[][] gridData;

	private SpriteActor[] unitsAlt;
    /**
     * Holds each enemy's column 4 value as it was at spawn; hasWeakEnemy and the type 3 skill
     * compare the current stats[i][4] against it.
     */
	private short[] spawnHp;
	private boolean applyGroupDamage;
	private boolean defendActive;
	private byte battleMode;
	private boolean inBattle;
	private int costThreshold;
	private String lastSkillName;
	private short attack;
	private short speed;
	private static byte stage;
	private static byte pendingIndex;

	private short[][] hitTable;
	private byte actionChoice;
	private int healTarget;
	private byte areaKindA;
	private byte enemyCount;
	private byte areaKindB;
	private short[] enemyIds;
	/**
	 * Static, so it keeps its value across battles: set to 1 for random encounters and 2 for fixed
	 * ones.
	 */
	private static byte formationKind;
	public byte baseLevel;

    public SpriteActor activeSprite;
    private byte[] slotBytes;
    private byte[] targetBytes;
    private String[] textLines;
    private byte combo;
    /**
     * Selects the drop table used after a victory and is cleared to 0 once the drop is rolled, so
     * a later battle falls back to case 0 unless it is set again.
     */
    public byte encounterType;
    private boolean musicOff = false;
    /**
     * Set on every level gained in the level loop and cleared once the single level-up record for
     * that unit is written, so several levels in one battle give one record that shows the final
     * level.
     */
    private boolean pendingLevelRecord;

    private BattleScreen() {
    }

    /**
     * Lazily creates the single shared instance. Fields that releaseImages does not touch keep their
     * values from one battle to the next.
     */
    public static BattleScreen getInstance() {
        if (instance == null)
            instance = new BattleScreen();
        return instance;
    }

    /**
     * Reads an enemy's attack from stats: column 6 for side 0, column 8 otherwise.
     * getEnemyDefense reads the matching defense column, 7 or 9.
     */
    private int getEnemyAttack(int index, int side) {
        short value;
        if (side == 0) {
            value = stats[index][6];
        } else {
            value = stats[index][8];
        }
        return value;
    }

    private int getEnemyDefense(int index, int side) {
        short value;
        if (side == 0) {
            value = stats[index][7];
        } else {
            value = stats[index][9];
        }
        return value;
    }

    /**
     * Same pairing of attack and defense for party members, read from the BattleData.actorStats
     * row of the character mapped by BattleData.partyIds: columns 5 and 6 for side 0, columns 7
     * and 8 otherwise.
     */
    private static int getMemberAttack(int index, int side) {
        byte i = BattleData.partyIds[index];
        return side == 0 ? BattleData.actorStats[i][5] : BattleData.actorStats[i][7];
    }

    private static int getMemberDefense(int index, int side) {
        byte i = BattleData.partyIds[index];
        return side == 0 ? BattleData.actorStats[i][6] : BattleData.actorStats[i][8];
    }

    /**
     * Finds the rank stored for the given slot in the character's slot list, then reads one
     * GameData.equipData column for that rank. statKind 0 and 1 read side-dependent column pairs
     * (4/5 and 6/7), 2 reads column 9, 3 reads column 8, and any other kind yields 0.
     */
    public static int findUnitStat(int unit, int statKind, int side, int slot) {
        int i = BattleData.partyIds[unit];
        short y;
        byte rank = 0;
        // Entries are scanned in order. An entry with slot 0 met before a match ends the search
        // with 0. If no entry matches and none is 0, rank stays 0 and row 0 of itemStats is read.
        for (int x = 0; x < BattleData.skillTable[i].length; x++) {
            if (BattleData.skillTable[i][x][1] == slot) {
                rank = BattleData.skillTable[i][x][0];
                break;
            }
            if (BattleData.skillTable[i][x][1] == 0)
                return 0;
        }
        switch (statKind) {
            case 0:
                y = side == 0 ? GameData.equipData[rank][4] : GameData.equipData[rank][5];
                break;
            case 1:
                y = side == 0 ? GameData.equipData[rank][6] : GameData.equipData[rank][7];
                break;
            case 2:
                y = GameData.equipData[rank][9];
                break;
            case 3:
                y = GameData.equipData[rank][8];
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
                    Painter.drawClippedImage(graphics, GameData.digitImages[0], 132, 0,
                            12, 14, 24,
                            floatTexts[i][2] - String.valueOf(floatTexts[i][1]).length() * 10,
                            floatTexts[i][3] - offset - 15);
                    Painter.drawDigits(graphics, floatTexts[i][1],
                            floatTexts[i][2], floatTexts[i][3] - offset, 0, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 2:
                    Painter.drawClippedImage(graphics, GameData.digitImages[0], 144, 0, 39, 14, 33, floatTexts[i][2] - 25, floatTexts[i][3] - offset);
                    break;
                case 3:
                    Painter.drawClippedImage(graphics, GameData.digitImages[0], 120, 0,
                            12, 14, 24,
                            floatTexts[i][2] - String.valueOf(floatTexts[i][1]).length() * 10,
                            floatTexts[i][3] - offset - 15);
                    Painter.drawDigits(graphics, floatTexts[i][1], floatTexts[i][2], floatTexts[i][3] - offset, 0, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 4:
                    Painter.drawRotatedImage(graphics, hitLabelImage, 0, floatTexts[i][2], floatTexts[i][3] - offset + 2, Graphics.BOTTOM | Graphics.HCENTER);
                    Painter.drawDigits(graphics, floatTexts[i][1], floatTexts[i][2], floatTexts[i][3] - offset, 3, Graphics.BOTTOM | Graphics.HCENTER);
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
    public final void releaseImages() {
        areaType = 0;
        players = null;
        targets = null;
        effects = null;
        enemies = null;
        bullets = null;
        actors = null;
        frameImage = null;
        effectImage = null;
        cursorImage = null;
        backImage = null;
        bgSprite = null;
        units = null;
        explosions = null;
        archers = null;
        barBackground = null;
        fightFrameImage = null;
        barImage = null;
        frameImages = null;
        actors = null;
        units = null;
        focusSprite = null;
        actionSprite = null;
    }

    /**
     * Draws the bar frame at (45, 270), then the first state*15 pixels of the fill image; with
     * state 10 the fill is 150 pixels wide.
     */
    public final void drawMenuBg(Graphics graphics, int state) {
        Painter.drawRotatedImage(graphics, menuImages[0], 0, 45, 270, 0);
        Painter.drawClippedImage(graphics, menuImages[1], 0, 0, state * 15, menuImages[1].getHeight(), 0, 45, 270);
    }

    //处理有关战斗画面的消息提示
    public final void render(Graphics graphics) {
        switch (mode) {
            case 0:
                // Loading view: title, the current tip text wrapped into rows, then the progress
                // bar and percentage driven by battleStep.
                Painter.fillRect(graphics, 0, 0, 240, 320, 0);
                Painter.drawText(graphics, "剑问天下-潇湘雪月", 120, 5, Graphics.TOP | Graphics.HCENTER, 16439945);
                graphics.setColor(16777215);
                // Characters per tip row. With a 12-pixel character width this is 19, so the 20th
                // character starts the second row at x 5.
                byte width = (byte) (230 / GameFonts.cjkCharWidth);
                for (byte i = 0; i < GameScene.getInstance().tipTexts[GameScene.getInstance().tipIndex].length; i++) {
                    graphics.drawChar(GameScene.getInstance().tipTexts[GameScene.getInstance().tipIndex][i], 5 + GameFonts.cjkCharWidth * (i % width), 10 + GameFonts.fontHeight + GameFonts.fontHeight * (i / width), Graphics.TOP | Graphics.LEFT);
                }
                drawMenuBg(graphics, battleStep);
                Painter.drawText(graphics, "加载中 " + battleStep * 10 + "%", 120, 270, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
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
                paintHeroTurn(graphics);
                break;
            case 3:  //战斗
                paintFrame(graphics);
                switch (battleStep) {
                    case 1:
                    case 2:
                        break;
                    case 4:  //敌方轮
                        // Enemy attack runs as a per-frame state machine: step 0 sets up the
                        // attack, step 1 animates until done, step 2 hands over to the next actor.
                        switch (subStep) {
                            case 0:
                                message = unitNames[targetIndex] + "攻击";
                                targets[targetIndex].setSequence(1);
                                // The attacker is moved onto the current hero, 5 pixels lower,
                                // before its attack sequence plays; it goes back to its anchor
                                // point when the sequence ends.
                                targets[targetIndex].setPosition(players[heroIndex].x, players[heroIndex].y + 5);
                                targets[targetIndex].frameDelay = 4;
                                subStep = 1;
                                break;
                            case 1:
                                // These are set on every frame while subStep is 1, so animSpeed
                                // stays at 0 until the attack finishes.
                                alert = true;
                                timer = 10;
                                animSpeed = 0;
                                // A special attack first plays bgSprite over the hero until its
                                // last frame. It then shows the damage numbers for the full
                                // frameDelays run before any damage lands.
                                if (doubledHit) {
                                    switch (attackPhase) {
                                        case 0:
                                            bgSprite.setPosition(players[heroIndex].x, players[heroIndex].y - 10);
                                            bgSprite.drawIfVisible(graphics);
                                            bgSprite.advanceFrame();
                                            if (bgSprite.isLastFrame()) {
                                                attackPhase = 1;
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
                                                attackPhase = 0;
                                                alert = false;
                                                refreshPartyPositions();
                                                targets[targetIndex].setDirection(0);
                                                targets[targetIndex].setPosition(targets[targetIndex].anchorX, targets[targetIndex].anchorY);
                                                players[heroIndex].setSequence(0);
                                                subStep = 2;
                                                animFrame = 0;
                                                floatCount = 0;
                                                if (!missed) {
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
                                    syncPositions();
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
                                    syncPositions();
                                    alert = false;
                                    refreshPartyPositions();
                                    subStep = 2;
                                    animFrame = 0;
                                    floatCount = 0;
                                    counter = 0;
                                    skillReady = false;
                                    if (!missed) {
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
        resetTurn();
        // If isSideDefeated(1) is true the battle ends here. It goes to phase 5 with finished
        // false, which makes paintBattleEnd take the defeat branch.
        if (!isSideDefeated(1)) {
            // Steps targetIndex round-robin to the next enemy whose state column 0 is not -1; each
            // fallen enemy passed over counts as having acted. Example with three enemies: enemy 0
            // acts and enemy 1 has fallen. The loop skips 1 (actedCount 1) and stops at 2, and the
            // increment below makes actedCount 2, so enemy 2 acts next.
            for (byte i = 0; i < targets.length; i++) {
                targetIndex = ++targetIndex > (byte) (targets.length - 1) ? 0 : targetIndex;
                if (enemyFlags[targetIndex][0] != -1) {
                    break;
                }
                actedCount++;
            }
            actedCount++;
            // Once every enemy has acted or been skipped, the next living hero after the current
            // one gets the turn. The turn marker is shown and the enemy counters reset.
            if (actedCount >= targets.length) {
                for (byte i = 0; i < players.length; i++) {
                    heroIndex = ++heroIndex > (byte) (players.length - 1) ? 0 : heroIndex;
                    if (slotFlags[BattleData.partyIds[heroIndex]][0] != -1) {
                        break;
                    }
                }
                setPhase((byte) 1);
                showTurnMarker();
                actedCount = 0;
                battleStep = 0;
                targetIndex = 0;
                return;
            }
            // Otherwise the chosen enemy starts its action through setPhase(2).
            setPhase(2);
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
                message = unitNames[targetIndex] + "使技能:" + GameData.skillNames[level];
                paintState(graphics, 1);
                return;
            case 1:
                targets[targetIndex].setSequence(0);
                targets[targetIndex].setPosition(targets[targetIndex].anchorX, targets[targetIndex].anchorY);
                alert = false;
                refreshPartyPositions();
                drawFloatTexts(graphics, frameDelays[animFrame]);
                animFrame++;
                if (animFrame > frameDelays.length - 1) {
                    animFrame = 0;
                    floatCount = 0;
                    // Skill type 3 deals no damage here. Scope 0 hits only the current hero. Scope
                    // 1 hits every living party member not marked in actedThisTurn, each with its own
                    // damages entry indexed by party position.
                    if (attackType != 3) {
                        switch (targetRange) {
                            case 0:
                                if (!missed) {
                                    applyDamage(1, heroIndex, damage);
                                }
                                break;
                            case 1:
                                for (int i = 0; i < BattleData.partyIds.length; i++) {
                                    if (slotFlags[BattleData.partyIds[i]][0] != -1 && !actedThisTurn[i]) {
                                        applyDamage(1, i, damages[i]);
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
                if (resultStep < recordCount) {
                    showNextRecord();
                    return;
                }
                GameCanvas.keyState = 0;  //防止残留
                releaseImages();
                GameCanvas.getInstance().startBlockTransition(1);
                //处理死亡状态
                for (int i = 0; i < BattleData.partyIds.length; i++) {
                    // Fallen characters come back with 10 HP and their fallen flag cleared, so no
                    // one leaves the battle at 0 HP.
                    if (BattleData.maxHp[BattleData.partyIds[i]] <= 0) {
                        BattleData.maxHp[BattleData.partyIds[i]] = 10;
                        slotFlags[BattleData.partyIds[i]][0] = 0;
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
                Music.stop();
                Music.play(Music.sceneTrack);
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
            switch (resultStep) {
                case 0:
                    MessageDialog.getInstance().show(-6, "全军覆没!".toCharArray());
                    resultStep = 1;
                    return;
                case 1:
                    // Unless battleType is 2, defeat opens the purchase prompt and switches the
                    // scene to state 7, leaving resultStep at 1. With battleType 2, every member is
                    // revived, their slots are reset and the script continues.
                    if (battleType != 2) {
                        PurchaseState.getInstance().start(PurchaseState.getInstance().initialEight, 2);
                        GameScene.getInstance().setState(7);
                        return;
                    }
                    areaType = 0;
                    resultStep = 0;
                    for (int i = 0; i < BattleData.partyIds.length; i++) {
                        slotFlags[BattleData.partyIds[i]][0] = 0;
                        resetSlot(BattleData.partyIds[i]);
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
     * Leaves the battle for the map. The loop below still reads players, so releaseImages must stay
     * after it.
     */
    public final void reset() {
        GameCanvas.getInstance().setNextScene(GameScene.getInstance());
        GameScene.getInstance().setState(0);
        for (byte i = 0; i < BattleData.partyIds.length; i++) {
            slotFlags[BattleData.partyIds[i]][0] = 0;
            players[i].setSequence(0);
        }
        Music.stop();
        Music.play(Music.sceneTrack);
        animFrame = 0;
        actedCount = 0;
        heroIndex = 0;
        releaseImages();
        battleType = 0;
        setPhase((byte) 0);
    }

    // 显示当前角色头顶的回合标记
    private void showTurnMarker() {
        // The marker's sequence and x both come from the current hero's action, and it sits
        // elapsed pixels above y 250.
        focusSprite.setHidden(true);
        focusSprite.setSequence(activeFlags[heroIndex]);
        focusSprite.setPosition(panelPositions[activeFlags[heroIndex]], 250 - elapsed);
    }

    /*
     * Drives a turn-based battle one frame at a time: paintHeroTurn draws the frame, then
     * dispatches on battleStep and an inner step field (subStep, nextState, purchaseResult or
     * menuState), and each call both paints and advances that step. Heroes take turns through
     * heroIndex, while lastState counts how many of them have had their turn. endAction ends each
     * action: it switches to phase 3 when every hero has acted, or to phase 5 when group 0 is
     * defeated.
     * startTransition and drawTransition flash the whole 240x320 screen over several frames, and
     * the shake helpers keep offset tables. Both use bgIndex as their frame count.
     */

	/**
	 * Draws the frame, then runs the current phase's per-frame logic. Many steps advance nextState
	 * or call setState/setPhase, so the next call takes a different branch. The method must be
	 * called exactly once per frame for the frame-count timers to hold.
	 */
	private void paintHeroTurn(Graphics graphics) {
        paintFrame(graphics);
		// The label lets the inner switches leave the phase switch directly. Plain breaks inside
		// them stop only the inner switch.
		steps: switch (battleStep) {
            
			case 0: {
                switch (subStep) {
                    case 0:
                        panelHeight = 25;
                        barLift = 60;
                        // The panel slides in from the right edge: frameCounter = 15 * animFrame²,
                        // so the step grows each frame.
                        panelX = 240 - frameCounter;
                        // Trace from 0: panelX goes 240, 225, 180, 105, then 240 - 240 = 0. At 0
                        // it is at or below 25, so it snaps to 25 and subStep becomes 1.
                        if (panelX > panelHeight) {
                            animFrame++;
                            frameCounter = 15 * animFrame * animFrame;
                            break;
                        } else {
                            animFrame = 0;
                            frameCounter = 0;
                            subStep = 1;
                            panelX = panelHeight;
                            // The null check makes this setup run only once, so elapsed keeps 17
                            // across battles.
                            if (panelPositions == null) {
                                panelPositions = new short[]{85, 107, 126, 146, 166};
                                elapsed = 17;
                            }
                            // Allocated fresh each battle, sized to the current unit types, before
                            // phase 1 reads blockedFlags[heroIndex].
                            activeFlags = new byte[BattleData.partyIds.length];
                            blockedFlags = new boolean[BattleData.partyIds.length];
                            for (int i = 0; i < activeFlags.length; i++) {
                                activeFlags[i] = 1;
                            }
                            // Hidden and parked at the second panel slot, with y = 250 - 17 = 233.
                            focusSprite.setHidden(true);
							focusSprite.setSequence(1);
							focusSprite.setPosition(panelPositions[1], 250 - elapsed);
                            break;
                        }
                    case 1:
                        // Once the slide ends, every later frame in this phase calls setState(1).
                        setState(1);
                        break;
                    default:
                        break;
                }

                // The bar is drawn at y = 250 - 60 = 190, and only while isFirstRun is set.
                if (isFirstRun) {
                    Painter.drawRotatedImage(graphics, barImage, 0, panelX, 250 - barLift, 0);
                }

				break;
			}
                
			case 1:
                if (isFirstRun) {
					Painter.drawRotatedImage(graphics, barImage, 0, panelX, 250 - barLift, 0);
                    // A blocked hero shows actionSprite at a fixed point. Otherwise focusSprite is
                    // animated.
                    if (blockedFlags[heroIndex]) {
                        actionSprite.setPosition(66, 228);
                        actionSprite.drawIfVisible(graphics);
                        actionSprite.advanceFrame();
                    } else {
						focusSprite.drawIfVisible(graphics);
						focusSprite.advanceFrame();
					} 
                }

				break;
				
            case 2:
                if (!allMode) {
                    // (GameCanvas.frameCounter >> 2) % 2 << 1 gives 0 or 2, so the cursor shifts 2
                    // pixels every 4 frames. For example, frames 0–3 give 0 and frames 4–7 give 2.
                    graphics.drawImage(cursorImage, targets[targetIndex].x + 27 + ((GameCanvas.frameCounter >> 2) % 2 << 1), targets[targetIndex].y - 28, 0);
                } else {
                    for (int i = 0; i < targets.length; i++) {
                        if (enemyFlags[i][0] != -1) {
                            graphics.drawImage(cursorImage, targets[i].x + 27 + ((GameCanvas.frameCounter >> 2) % 2 << 1), targets[i].y - 28, 0);
                        }
                    }
                }
                return;
				
            case 3: {
                switch (nextState) {
                    case 0:
                        GameMenuScreen.getInstance().paintSkillList(graphics, heroIndex, GameMenuScreen.slotIds.length, 1);
                        break steps;
                    // Shows the message for 24 frames. When timerCounter reaches 25 the counter
                    // resets, the popup closes and the step returns to 0.
                    case 4:
                        GameMenuScreen.getInstance().paintSkillList(graphics, heroIndex, GameMenuScreen.slotIds.length, 1);
                        timerCounter++;
                        if (timerCounter < 25) {
                            MessageDialog.getInstance().show(-6, "内力不足".toCharArray());
                            break steps;
                        }
                        timerCounter = 0;
                        nextState = 0;
                        GameScene.getInstance().popupVisible = false;
                        break;
                    default:
                        break;
                }
                return;
            }
				
			case 4: {
                switch (nextState) {
                    case 0:
						int offsetX = 0;
						// Horizontal gap from the target depends on unit type: 0→25, 1→15, 2→30.
						// Other types stand directly on the target's x.
						switch (BattleData.partyIds[heroIndex]) {
							case 0:
								offsetX = 25;
								break;
							case 1:
								offsetX = 15;
								break;
							case 2:
								offsetX = 30;
								break;
						}
						
                        players[heroIndex].setPosition(targets[targetIndex].x + offsetX, targets[targetIndex].y + 5);
                        players[heroIndex].setSequence(1);
                        nextState = 1;
                        break steps;
							
                    case 1:
						// These are sprite frame-index thresholds. Passing the first sets
						// animating, and passing the second triggers the hit. For type 0, that is
						// frame 4 and then frame 5.
						int minHits = 0;
						int maxHits = 0;
						switch (BattleData.partyIds[heroIndex]) {
							case 0:
								minHits = 3;
								maxHits = 4;
								players[heroIndex].frameDelay = 2;
								break;
							case 1:
								minHits = 2;
								maxHits = 3;
								players[heroIndex].frameDelay = 3;
								break;
							case 2:
								minHits = 2;
								maxHits = 3;
								players[heroIndex].frameDelay = 3;
								break;
						}
						
						if (players[heroIndex].frameIndex > minHits) {
							animating = true;
						}
						
                        // On a doubled hit the blow sets hitLanded and calls adjustHp on every
                        // frame past the threshold. Otherwise it only moves attackPhase to 1.
                        if (players[heroIndex].frameIndex > maxHits) {
							if (doubledHit) {
								hitLanded = true;
								BattleData.adjustHp(heroIndex, 2);
							} else {
								attackPhase = 1;
							}
						}
						
						// Doubled path: attackPhase 0 plays the hit effect over the target until its
						// last frame, then attackPhase 1 shows floating texts.
						if (hitLanded) {
							switch(attackPhase) {
								case 0:
									bgSprite.setPosition(targets[targetIndex].x, targets[targetIndex].y - 10);
									bgSprite.drawIfVisible(graphics);
									bgSprite.advanceFrame();
									if (bgSprite.isLastFrame()) {
										attackPhase = 1;
									}
									break;
									
								case 1:
									drawFloatTexts(graphics, frameDelays[animFrame]);
                                    animFrame++;
									break;
								}
                            
                            // When the hero's attack animation ends, it snaps back to its anchor.
                            if (players[heroIndex].isLastFrame()) {
								syncPositions();
                                players[heroIndex].setPosition(players[heroIndex].anchorX, players[heroIndex].anchorY);
                                setSpriteState(heroIndex, 0);
                            }
						}
						
                            // Floating text runs 11 frames, since animFrame is read at 0..10 and
                            // the check fires at 11. Then damage applies unless missed, and the
                            // step moves to 2. The break stops the plain path below from running.
                            if (doubledHit) {
								if (attackPhase == 1 && animFrame > (byte)(frameDelays.length-1)) {												
									attackPhase = 0;
									hitLanded = false;
									animating = false;
									syncPositions();
									animFrame = 0;
									floatCount = 0;
									setSpriteState(heroIndex, 0);
									if (!missed) {
										applyDamage(0, targetIndex, damage);
									}
									nextState = 2;
								}
							break;
							}
						
						// Plain path: the clamp holds animFrame at 10, so frameDelays is never
						// read past its end while waiting for attackPhase 2.
						if (attackPhase > 0) {
							drawFloatTexts(graphics, frameDelays[animFrame]);
							animFrame++;
							animFrame = animFrame > (byte)(frameDelays.length-1) ? (byte)(frameDelays.length-1) : animFrame;
						}
						
                        // Reaching the last hero frame moves to attackPhase 2. The finish below
                        // still needs animFrame past 9.
                        if (players[heroIndex].isLastFrame()) {
                            setSpriteState(heroIndex, 0);
                            players[heroIndex].setPosition(players[heroIndex].anchorX, players[heroIndex].anchorY);
                            attackPhase = 2;
                        }
						
                        // Applies damage once (unless missed), resets the attack fields and moves
                        // on to wait for active units.
                        if (animFrame > (byte)(frameDelays.length-2) && attackPhase == 2) {
                            attackPhase = 0;
                            animating = false;
                            syncPositions();
                            animFrame = 0;
                            floatCount = 0;
                            if (!missed) {
                                applyDamage(0, targetIndex, damage);
                            }
                            nextState = 2;
                        }
						
                        break steps;
						
                    case 2:
                        // Waits until no unit is active, or the active unit's action is done,
                        // before ending the turn.
                        if (anyDying()) {
                            drawDeathEffects(graphics);
                            if (deathEffectFinished()) {
                                nextState = 3;
                                break steps;
                            }
                        } else {
                            nextState = 3;
                            break steps;
                        }
						break steps;
						
                    case 3:
						// Runs once, then endAction resets nextState to 0.
						if (pendingEvent != null) {
                            rewardType = 1;
                            checkUnlock();
                        }
						
						BattleData.adjustHp(heroIndex, 2);
                        endAction();
                        break;
						
                    default:
                        break;
                }
                return;
			}
				
            case 5: {
                switch (nextState) {
                    case 0:
                        GameMenuScreen.getInstance().paintShop(graphics);
                        break steps;
                    case 1:
                        // An effectValue of 0 targets one hero with the cursor (actionCounter 0).
                        // Any other value marks every hero whose slot is not -1 (actionCounter 2).
                        if (GameMenuScreen.effectValue == 0) {
                            actionCounter = 0;
                            graphics.drawImage(cursorImage, players[focusIndex].x + 15 + ((GameCanvas.frameCounter >> 2) % 2 << 1), players[focusIndex].y - 40, 0);
                            break steps;
                        } 
                        
                        actionCounter = 2;
                        for (int i = 0; i < BattleData.partyIds.length; i++) {
                            if (slotFlags[BattleData.partyIds[i]][0] != -1) {
                                graphics.drawImage(cursorImage, players[i].x + 15 + ((GameCanvas.frameCounter >> 2) % 2 << 1), players[i].y - 40, 0);
                            }
                        }
                        break steps;
                    case 2:
                        // The result message shows for 24 frames before the result is processed.
                        timerCounter++;
                        if (timerCounter < 25) {
                            GameMenuScreen.getInstance().paintMessage(graphics, focusIndex);
                            break steps;
                        }
						
						// Only result codes below 10 record the use, apply the effect and refresh
						// sprites.
						if (GameMenuScreen.getInstance().resultCode < 10) {
							BattleData.getInstance().removeConsumable(GameMenuScreen.selectedId, 1);
							GameMenuScreen.getInstance().applyEffect(focusIndex);
							byte flag = (byte)GameData.itemData[GameMenuScreen.selectedId][5];
							updateSpriteStates();
							
                            // Column 5 of the selected unit's stats equal to 1 uses up the hero's
                            // turn. The rotation below matches endAction.
                            if (flag == 1) {
                                for (byte k = 0; k < players.length; k++) {
                                    // Wraps from the last player to 0. Each hero whose slot is -1
                                    // is skipped and still counts toward lastState.
                                    heroIndex = ++heroIndex > (byte)(players.length-1) ? 0 : heroIndex;
									if (slotFlags[BattleData.partyIds[heroIndex]][0] != -1) {
										break;
									}
									lastState++;
                                }
								// Counts the hero who just acted. For example, with 3 unit types,
								// reaching 3 switches to phase 3 and restarts from hero 0.
								lastState++;
								if (lastState >= BattleData.partyIds.length) {
									setPhase((byte)3);
									lastState = 0;
									heroIndex = 0;
								}
                            }
                        }
						
                        // This runs whether or not the result was accepted: it closes the popup
                        // and shows the current hero's name.
                        timerCounter = 0;
                        GameScene.getInstance().popupVisible = false;
                        setState(1);
                        showTurnMarker();
                        message = GameData.characterNames[BattleData.partyIds[heroIndex]];
                        nextState = 0;
                        actionCounter = 0;
                        break;
                    default:
                        break;
                }
                return;
            }
				
            case 6: {
                switch (nextState) {
                    case 0:
                        paintState(graphics, 0);
                        break steps;
					case 1:
						// Skill attack: floating text for 11 frames, then the hero returns to
						// sequence 0 at its anchor.
						animating = false;
						syncPositions();
						drawFloatTexts(graphics, frameDelays[animFrame]);
						animFrame++;
						if (animFrame > frameDelays.length - 1) {
							players[heroIndex].setSequence(0);
							players[heroIndex].setPosition(players[heroIndex].anchorX, players[heroIndex].anchorY);
                            // Attack type 3 deals no damage here. Otherwise targetRange 0 hits one
                            // target, and targetRange 1 hits every index not marked in
                            // actedThisTurn with its own entry in damages.
                            if (attackType != 3) {
                                switch (targetRange) {
                                    case 0:
                                        if (!missed) {
                                            applyDamage(0, targetIndex, damage);
                                        }
                                        break;
                                        
                                    case 1:
                                        for (int i = 0; i < actedThisTurn.length; i++) {
                                            if (!actedThisTurn[i]) {
                                                applyDamage(0, i, damages[i]);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
							
							nextState = 2;
							animFrame = 0;
							floatCount = 0;
						}					
						break steps;
						
                    case 2:
						byte unitType = BattleData.partyIds[heroIndex];
						byte lvl = level;
						boolean fire = false;
						
						// Levels 25 and above skip the stat check. Phase 8 sets level to 25–27, so
						// those attacks always go straight to step 4.
						if (lvl < 25) {
							int lvlValue = BattleData.getCounter(unitType, lvl, 1);
							int count = BattleData.getCounter(unitType, lvl, 0);
							BattleData.loadCurrentStats(unitType, lvl);
							short limit = BattleData.currentStats[5];
							// When the count is under levelThreshold and the value meets currentStats[5]
							// (filled by loadCurrentStats), the stat is reset and marked. The new count
							// + 1 is kept for the dialog.
							if (count < BattleData.levelThreshold && lvlValue >= limit) {
								BattleData.resetCounter(unitType, lvl);
								BattleData.incrementCounter(unitType, lvl, 0);
								newLevelIndex = lvl;
								firstVisible = count + 1;
								fire = true;
							}
						}
						
						if (fire) {
							nextState = 5;
							break steps;
						} else {
							nextState = 4;
							break steps;
						}
						
                    case 4:						
                        if (anyDying()) {
                            drawDeathEffects(graphics);
                            if (deathEffectFinished()) {
                                nextState = 6;
                                break steps;
                            }
                        } else {
							nextState = 6;
                            break steps;
                        }
                        break steps;

                    case 5:
						boolean allDone = false;
						// The dialog opens once (dialogStep goes 0 to 1) and is updated while the
						// popup is visible. Once the popup closes, the next frame resets dialogStep
						// and moves to step 4.
						if (!GameScene.getInstance().popupVisible) {
							if (dialogStep < 1) {
								char[] title = GameData.skillNames[newLevelIndex].toCharArray();
								char[] body = new StringBuffer().append("升到").append(firstVisible).append("级").toString().toCharArray();
								MessageDialog.getInstance().showDialog(title, body);
								dialogStep++;
							} else {
								dialogStep = 0;
								GameScene.getInstance().popupVisible = false;
								nextState = 4;
							}
						} else {
							MessageDialog.getInstance().update();
						}
						break steps;

					case 6:
                        // Skill turns report rewardType 2 before the next hero's turn.
                        if (pendingEvent != null) {
                            rewardType = 2;
                            checkUnlock();
                        }
						
						endAction();
						break;
                }
                
				break;
            }
			
            case 7:
                paintState(graphics);
                return;
                
            case 8: {
                switch (purchaseResult) {
                    case 0:						
						byte unitType = BattleData.partyIds[heroIndex];
						// menuState 0 opens the taunt dialog, and 1 keeps updating it. Only 2,
						// which is set outside this method, moves on.
						switch (menuState) {
                            case 0:
								// Unit types 0, 1 and 2 map to dialog ids -1, -2 and -3.
								// -(typeId+1) turns these back into portrait indices 0, 1 and 2.
								int typeId = 0;
								switch (unitType) {
									case 0:
										typeId = -1;
										break;
									case 1:
										typeId = -2;
										break;
									case 2:
										typeId = -3;
										break;
								}
								
								MessageDialog.portrait = GameMenuScreen.headImages[-(typeId+1)];
								MessageDialog.getInstance().show(typeId, bossLines[RandomUtil.range(0, bossLines.length - 1)].toCharArray());
								MessageDialog.getInstance().setScrollOffset(55);
                                GameScene.getInstance().drawMode = 2;
								gameOver = true;
								menuState = 1;
                                return;
								
                            case 1:
								MessageDialog.getInstance().update();
                                return;
								
                            // Ends the taunt by clearing drawMode and gameOver, then starts a
                            // phase 6 attack at level 25 + unitType.
                            case 2:
								GameScene.getInstance().drawMode = 0;
								gameOver = false;
								
								switch (unitType) {
									case 0:
										level = 25;
										break;
									case 1:
										level = 26;
										break;
									case 2:
										level = 27;
										break;
								}
								
                                computeDistances();
                                menuState = 0;
                                GameScene.getInstance().setState(3);
                                BattleScreen.getInstance().setPhase((byte)2);
                                BattleScreen.getInstance().battleStep = 6;
								break steps;
						}
                        break steps;
						
                    // The result panel stays for 26 frames (timerCounter must exceed 25) before
                    // setState(1).
                    case 1:
                        paintByPhase(graphics);
                        timerCounter++;
                        if (timerCounter > 25) {
                            timerCounter = 0;
                            GameScene.getInstance().popupVisible = false;
                            setState(1);
                            break steps;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
                
            case 9: {
                // The confirmation text embeds the cost held in index. Battle type 2 shows a
                // different fixed text with title bar 1.
                if (battleType != 2) {
					GameMenuScreen.getInstance().paintBanner(graphics, 0);
                    Painter.drawWrappedText(graphics, 35, 90, new StringBuffer().append("杀死当前战斗中的所有敌人！让您一招制胜！需要金钱").append(goldCost).append("。是否需要？").toString().toCharArray(), 0, 20, 170, 0xffffff, 0);
                } else {
					GameMenuScreen.getInstance().paintBanner(graphics, 1);
					Painter.drawWrappedText(graphics, 35, 90, "剧情战斗使用不了秒杀功能！".toCharArray(), 0, 20, 170, 0xffffff, 0);
				}
                break;
            }
                
            default:
                break;
        }
    }

	/**
	 * Must be called before drawTransition. It resets the frame count so the flash pattern starts
	 * at frame 1.
	 */
	public final void startTransition(int type, int arg) {
        transitionType = (byte)type;
        transitionArg = (byte)arg;
        bossAlert = true;
        bgIndex = 0;
    }

    /**
     * Call once per frame while bossAlert is set. Each call increments bgIndex and fills the whole
     * 240x320 screen with the colour for that frame.
     */
    public final void drawTransition(Graphics graphics) {
        switch (transitionType) {
            case 1:
                bgIndex++;
                switch (transitionArg) {
                    case 0:
                        // Red for frames 1–2 and white for 3–4. Frame 5 fills nothing, clears
                        // bossAlert and resets the count.
                        switch (bgIndex) {
                            case 1:
                            case 2:
                                graphics.setColor(0xff0000);
                                graphics.fillRect(0, 0, 240, 320);
                                break;
                            case 3:
                            case 4:
                                graphics.setColor(0xffffff);
                                graphics.fillRect(0, 0, 240, 320);
                                break;
                            case 5:
                                bossAlert = false;
                                bgIndex = 0;
                            default:
                                break;
                        }
                        
                        break;
                    case 1:
                        // White for frames 1–4 and red for 5–8. Frame 9 ends the alert and
                        // advances the ScriptRunner.
                        switch (bgIndex) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                graphics.setColor(0xffffff);
                                graphics.fillRect(0, 0, 240, 320);
                                break;
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                graphics.setColor(0xff0000);
                                graphics.fillRect(0, 0, 240, 320);
                                break;
                            case 9:
                                bossAlert = false;
                                bgIndex = 0;
								
								ScriptRunner.getInstance().advance();
                            default:
                                break;
                        }
                        
                    default:
                        break;
                }
                
                break;
            // Red for frames 1–2 and white for 3–4. After that the colour stays 0, so black fills
            // the screen. This branch never resets bgIndex or bossAlert.
            case 2: {
                bgIndex++;
                int color = 0;
                switch (bgIndex) {
                    case 1:
                    case 2:
                        color = 0xff0000;
                        break;
                    case 3:
                    case 4:
                        color = 0xffffff;
                        break;
                }
                
				graphics.setColor(color);
				graphics.fillRect(0, 0, 240, 320);
				
				return;
            }
            // Alternates red and white up to frame 8, then fills with colour 0. Like type 2, this
            // branch has no end frame.
            case 3: {
                bgIndex++;
				int color = 0;
                switch (bgIndex) {
                    case 1:
                    case 2:
                        color = 0xff0000;
                        break;
                    case 3:
                    case 4:
                        color = 0xffffff;
                        break;
                    case 5:
                        color = 0xff0000;
                        break;
                    case 6:
                        color = 0xffffff;
                        break;
                    case 7:
                        color = 0xff0000;
                        break;
                    case 8:
                        color = 0xffffff;
                        break;
                    default:
                        break;
                }
				graphics.setColor(color);
				graphics.fillRect(0, 0, 240, 320);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Resets the shared bgIndex and builds the offset table only when none exists. resetShake must
     * run first to switch patterns. Modes other than 1 and 2 leave the table null.
     */
    private void setShakeType(int mode) {
		moveMode = (byte)mode;
        bgIndex = 0;
        // Mode 1 uses shrinking offsets that end at 0. Mode 2 uses six alternating offsets.
        if (shakeOffsets == null) {
            switch (moveMode) {
                case 1:
                    shakeOffsets = new byte[]{-4, 4, -2, 2, 0};
                    break;
                case 2:
                    shakeOffsets = new byte[]{-3, 3, -2, 2, -1, 1};
                default:
                    break;
            }
        }
    }

    /**
     * Zeroes the background offset and drops the table, so the next setShakeType builds a new one.
     */
    private void resetShake() {
        backgroundX = 0;
        backgroundY = 0;
        moveMode = 0;
        shakeOffsets = null;
    }

    /**
     * Ends the current action and clears the per-turn unit flags. Then it either hands the turn to
     * the next available hero or ends the battle.
     */
    private void endAction() {
        resetTurn();
        for (int i = 0; i < dyingFlags.length; i++) {
			dyingFlags[i] = 0;
		}
        nextState = 0;
        // Group 0 defeated sends the battle to phase 5. Otherwise the round continues.
        if (!isSideDefeated(0)) {
			// advance to the next hero still able to act
			for (byte i = 0; i < players.length; i++) {
				// Example with 3 players: from heroIndex 2, the index wraps to 0, and if hero 0's
				// slot is -1, lastState grows and hero 1 is tried.
				heroIndex = ++heroIndex > (byte)(players.length-1) ? 0 : heroIndex;
				if (slotFlags[BattleData.partyIds[heroIndex]][0] != -1) {
					break;
				}
				lastState++;
            }
            
			showTurnMarker();
			setState(0);
			// This counts the hero who just finished. Once every unit type is counted, phase 3
			// starts and the method returns before actionCounter is reset.
			lastState++;
			if (lastState >= BattleData.partyIds.length) {
				setPhase((byte)3);
				lastState = 0;
				heroIndex = 0;
				return;
			}
			actionCounter = 0;
        } else {
			// Defeat resets the turn counters and sets finished before phase 5.
			animFrame = 0;
			lastState = 0;
			heroIndex = 0;
			targetIndex = 0;
			finished = true;	
			setPhase((byte)5);
		}
    }

    /*
     * Tracks each enemy's and party member's battle state, applies damage to either side, plays enemy
     * death animations, and builds the sprite arrays for attack effects. A defeated enemy gets
     * enemyFlags[i][0] set to -1 and a defeated member gets slotFlags[member][0] set to -1;
     * isSideDefeated reads these same markers. applyDamage sets dyingFlags when an enemy falls, and
     * anyDying, drawDeathEffects and deathEffectFinished read them to play that enemy's death
     * animation where its sprite stands. createEffects rebuilds enemies from level, so
     * level must be set before calling it.
     */

    // side 0 = enemies, side 1 = party; a side is defeated when every member is marked -1
    private boolean isSideDefeated(int side) {
        switch (side) {
            case 0:
                // The enemy count comes from targets, so enemyFlags needs at least that many
                // rows.
                for (int j = 0; j < targets.length; j++) {
                    if (enemyFlags[j][0] != -1) {
                        return false;
                    }
                }
                return true;
            case 1:
                // Only members listed in BattleData.partyIds are checked, so members outside that list
                // never keep the party alive.
                for (int i = 0; i < BattleData.partyIds.length; i++) {
                    if (slotFlags[BattleData.partyIds[i]][0] != -1) {
                        return false;
                    }
                }
                return true;
            // Any side value other than 0 or 1 counts as defeated.
            default:
                return true;
        }
    }

    /**
     * True while at least one enemy's death animation is pending; an empty flag array gives false.
     */
    private boolean anyDying() {
        for (int index = 0; index < dyingFlags.length; index++) {
            if (dyingFlags[index] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call draws one frame of every pending death animation and moves it on by one frame. The
     * flags are never cleared here.
     */
    private void drawDeathEffects(Graphics g) {
        for (int index = 0; index < dyingFlags.length; index++) {
            if (dyingFlags[index] == 1) {
                // The death sprite follows the enemy sprite's position, which is still read after
                // applyDamage has hidden that enemy.
                units[index].setPosition(targets[index].x, targets[index].y);
                units[index].drawIfVisible(g);
                units[index].advanceFrame();
            }
        }
    }

    // only the first dying enemy's effect decides the result
    private boolean deathEffectFinished() {
        for (int index = 0; index < units.length; index++) {
            if (dyingFlags[index] == 1) {
                if (units[index].isLastFrame()) {
                    return true;
                }
                return false;
            }
        }

        // With no enemy flagged the result is false, the same as an animation still running;
        // anyDying tells the two cases apart.
        return false;
    }

    /**
     * For side 0, index is an enemy index. For side 1, index is a slot in BattleData.partyIds that is
     * mapped to a member id.
     */
    private void applyDamage(int side, int index, int amount) {
        switch (side) {
            case 0:
                // Damage to an enemy already marked -1 does nothing, so it cannot be killed or
                // flagged as dying twice.
                if (enemyFlags[index][0] != -1) {
                    // Example: 12 hit points and 20 damage give -8, which is floored to 0. The
                    // enemy is then marked -1, its sprite is hidden and its dying flag is set.
                    stats[index][4] = (short) (stats[index][4] - amount);
                    if (stats[index][4] <= 0) {
                        stats[index][4] = 0;
                        enemyFlags[index][0] = -1;
                        // Hiding the enemy sprite leaves only the death effect visible while it
                        // plays.
                        targets[index].hidden = true;
                        dyingFlags[index] = 1;
                        return;
                    }
                }
                break;
            case 1:
                // The member id, not the slot, indexes BattleData.maxHp, BattleData.hp and slotFlags.
                byte member = BattleData.partyIds[index];

                BattleData.maxHp[member] -= amount;
                // Runs before the floor at zero, so it sees health that may still be negative.
                updateSpriteStates();

                if (BattleData.maxHp[member] <= 0) {
                    BattleData.maxHp[member] = 0;
                    BattleData.hp[member] = 0;
                    slotFlags[member][0] = -1;
                    // A knockout gives the current actor a stat change of -100, whatever the
                    // difficulty.
                    BattleData.adjustHp(heroIndex, -100);
                } else {
                    switch (difficulty) {
                        case 1:
                            BattleData.adjustHp(heroIndex, 3);
                            break;
                        case 2:
                            BattleData.adjustHp(heroIndex, 3);
                            break;
                    }
                }
                break;
        }
    }

    // builds the effect sprites for the current effect type; side selects enemies (0) or party (1) where it matters
    private void createEffects(int side) {
        // Most cases fill effect sprites first and hit sprites last. In the paired cases slot i
        // and slot i + length/2 form one effect and its hit. Example for case 0: slots 0 to 4 are
        // weapon sprites and 5 to 9 are hit sprites. An level with no case here (such as 10,
        // 20, 21 or 23) leaves enemies as it was.
        switch (level) {
            case 0:
                enemies = new SpriteActor[10];
                for (int i = 0; i < enemies.length / 2; i++) {
                    enemies[i] = SpriteActor.createByKind(effects[0]);
                    enemies[i + enemies.length / 2] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 1:
                enemies = new SpriteActor[5];
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 2:
                // Two slots per enemy. With 3 enemies the length is 6: slots 0 to 2 are weapon
                // sprites and 3 to 5 are hit sprites.
                enemies = new SpriteActor[targets.length<<1];
                for (int i = 0; i < enemies.length / 2; i++) {
                    enemies[i] = SpriteActor.createByKind(effects[1]);
                    enemies[i + enemies.length / 2] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 3:
                enemies = new SpriteActor[10 + targets.length];
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 4:
                // The size is drawn at random on each call, so the number of hit sprites changes
                // from cast to cast.
                enemies = new SpriteActor[RandomUtil.range(15, 20) + targets.length];
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 5:
                enemies = new SpriteActor[5];
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 6:
                enemies = new SpriteActor[15 + targets.length];
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 7:
                enemies = new SpriteActor[6];
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 8:
                enemies = new SpriteActor[targets.length];
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 9:
                enemies = new SpriteActor[RandomUtil.range(3, 4)];
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 11:
                enemies = new SpriteActor[targets.length];
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = SpriteActor.createByKind(bullets[1]);
                }
                break;
            case 12:
                // The last targets.length slots are hit sprites and the random count before
                // them are element sprites. Example: a random 12 with 3 enemies gives 15 slots, 0
                // to 11 element and 12 to 14 hit.
                enemies = new SpriteActor[RandomUtil.range(10, 15) + targets.length];
                for (int i = 0; i < enemies.length - targets.length; i++) {
                    enemies[i] = SpriteActor.createByKind(bullets[0]);
                }
                for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                    enemies[i] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 13:
                enemies = new SpriteActor[4 + targets.length];
                for (int i = 0; i < enemies.length - targets.length; i++) {
                    enemies[i] = SpriteActor.createByKind(bullets[0]);
                }
                for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                    enemies[i] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 14:
                // Sized by the party sprites, two per member, split into skill and hit halves.
                enemies = new SpriteActor[players.length<<1];
                for (int i = 0; i < enemies.length / 2; i++) {
                    enemies[i] = SpriteActor.createByKind(displayUnits[0]);
                    enemies[i + enemies.length / 2] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 15:
                // Four slots per party sprite: the first three quarters are skill sprites and the
                // last quarter are hits. With 3 party sprites that is 12 slots, 0 to 8 skill and 9
                // to 11 hit.
                enemies = new SpriteActor[players.length<<2];
                for (int i = 0; i < enemies.length - players.length; i++) {
                    enemies[i] = SpriteActor.createByKind(displayUnits[0]);
                }

                for (int i = enemies.length - players.length; i < enemies.length; i++) {
                    enemies[i] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 16:
                // The random count is doubled, so the two halves always have the same length.
                enemies = new SpriteActor[RandomUtil.range(5, 8)<<1];
                for (int i = 0; i < enemies.length / 2; i++) {
                    enemies[i] = SpriteActor.createByKind(displayUnits[0]);
                    enemies[i + enemies.length / 2] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 17:
                // A side value other than 0 or 1 builds nothing and leaves the previous
                // enemies in place.
                switch (side) {
                    case 0:
                        enemies = new SpriteActor[targets.length<<1];
                        for (int i = 0; i < enemies.length / 2; i++) {
                            enemies[i] = SpriteActor.createByKind(effects[0]);
                            enemies[i + enemies.length / 2] = SpriteActor.createByKind(explosions[0]);
                        }
                        break;
                    case 1:
                        enemies = new SpriteActor[players.length<<1];
                        for (int i = 0; i < enemies.length / 2; i++) {
                            enemies[i] = SpriteActor.createByKind(displayUnits[0]);
                            enemies[i + enemies.length / 2] = SpriteActor.createByKind(explosions[0]);
                        }
                        break;
                }
                break;
            case 18:
                enemies = new SpriteActor[8];
                for (int i = 0; i < enemies.length / 2; i++) {
                    enemies[i] = SpriteActor.createByKind(displayUnits[0]);
                    enemies[i + enemies.length / 2] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 19:
                switch (side) {
                    case 0:
                        enemies = new SpriteActor[targets.length];
                        for (int i = 0; i < enemies.length; i++) {
                            enemies[i] = SpriteActor.createByKind(explosions[0]);
                        }
                        break;
                    case 1:
                        enemies = new SpriteActor[players.length];
                        for (int i = 0; i < enemies.length; i++) {
                            enemies[i] = SpriteActor.createByKind(explosions[0]);
                        }
                        break;
                }
                break;
            case 22:
                // Three hit sprites per party sprite, then one skill sprite in the last slot. With
                // 3 party sprites that is 10 slots: 0 to 8 hit and 9 skill.
                enemies = new SpriteActor[players.length * 3 + 1];
                for (int i = 0; i < enemies.length - 1; i++) {
                    enemies[i] = SpriteActor.createByKind(explosions[0]);
                }
                enemies[enemies.length - 1] = SpriteActor.createByKind(displayUnits[0]);
                break;
            case 24:
                switch (side) {
                    case 0:
                        // Four slots per enemy: skill sprites fill all but the last
                        // targets.length slots, which hold hits.
                        enemies = new SpriteActor[targets.length << 2];
                        for (int i = 0; i < enemies.length - targets.length; i++) {
                            enemies[i] = SpriteActor.createByKind(displayUnits[0]);
                        }
                        for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                            enemies[i] = SpriteActor.createByKind(explosions[0]);
                        }
                        break;
                    case 1:
                        enemies = new SpriteActor[players.length << 2];
                        for (int i = 0; i < enemies.length - players.length; i++) {
                            enemies[i] = SpriteActor.createByKind(displayUnits[0]);
                        }
                        for (int i = enemies.length - players.length; i < enemies.length; i++) {
                            enemies[i] = SpriteActor.createByKind(explosions[0]);
                        }
                        break;
                }
                break;
            case 25:
                enemies = new SpriteActor[16 + targets.length];
                for (int i = 0; i < enemies.length - targets.length; i++) {
                    enemies[i] = SpriteActor.createByKind(effects[2]);
                }
                // Starting at 16 matches length minus targets.length, so the hit sprites fill
                // exactly the slots after the 16 weapon sprites.
                for (int i = 16; i < enemies.length; i++) {
                    enemies[i] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 26:
                // Five magic and hit pairs laid out in halves, as in case 0.
                enemies = new SpriteActor[10];
                for (int i = 0; i < enemies.length / 2; i++) {
                    enemies[i] = SpriteActor.createByKind(archers[1]);
                    enemies[i + enemies.length / 2] = SpriteActor.createByKind(explosions[0]);
                }
                break;
            case 27:
                // Ten element and hit pairs: slots 0 to 9 are element sprites and 10 to 19 are hit
                // sprites.
                enemies = new SpriteActor[20];
                for (int i = 0; i < enemies.length / 2; i++) {
                    enemies[i] = SpriteActor.createByKind(bullets[2]);
                    enemies[i + enemies.length / 2] = SpriteActor.createByKind(explosions[0]);
                }
                break;
        }
    }

    /*
     * Drives one frame of a battle animation: paintState picks a script by level and advances it by
     * one step, drawing sprites into the given Graphics. Levels 0 to 7 are written inline as small
     * state machines keyed on phase, with stepCount as a sub-counter inside a phase. Each one places
     * its sprites, starts a hero sequence, waits for that sequence's last frame, then plays enemies,
     * effects, archers and explosions until a completion test passes. On completion a script sets
     * nextState to 1 and nulls enemies, so the pool must be rebuilt before another inline script runs.
     * Levels 8 to 28 delegate to other routines.
     */

    /**
     * Advances the current level's script by one frame and is meant to be called once per frame.
     * step is passed through only to the turn, round and catch drawers. Setup phases draw none of
     * the script's sprites, so a level's first call only prepares state.
     */
    private void paintState(Graphics gfx, int step) {
        switch (level) {
            case 0:
                switch (phase) {
                    case 0:
// Starts hero sequence 2; nothing is launched until phase 1 sees its last frame.
players[heroIndex].setSequence(2);
                        phase = 1;
                        break;
                    case 1:
                        if (players[heroIndex].isLastFrame()) {
                            // The first half of enemies falls from above toward points around the
                            // target. startDistances holds their start x distance from the target
                            // and offsetsX their landing offsets, so at most five pairs fit.
                            // Example with the target at x 100: enemy 2 starts near x 170 (plus or
                            // minus 5) at a random y from -20 to 25 and lands near x 100.
                            int[] startDistances = { 40, 60, 70, 90, 110 };
                            offsetsX = new int[]{-20, -10, 0, 10, 20};
                            offsetsY = new int[5];
                            for (int i = 0; i < enemies.length / 2; i++) {
                                enemies[i].setSequence(0);
// A random speed of 6 to 8 per sprite spreads out the arrival times of the falling enemies.
enemies[i].speedFactor = (byte) RandomUtil.range(6, 8);
                                enemies[i].setStart(targets[targetIndex].x + startDistances[i] + RandomUtil.range(-5, 5),
                                        RandomUtil.range(-20, 25));
                                // offsetsY is kept in a field because phase 2 reuses the same
                                // landing y when it spawns each impact sprite.
                                offsetsY[i] = RandomUtil.range(-15, 15);
                                enemies[i].setTarget(
                                        targets[targetIndex].x + offsetsX[i] + RandomUtil.range(-5, 5),
                                        targets[targetIndex].y + offsetsY[i]);
                            }
deltas = new byte[]{-3, 3, -2, 1, 0};
                            // Returns the hero to state 0 now that its sequence has ended, on the
                            // same call that launches the fall.
                            setSpriteState(heroIndex, 0);
                            phase = 2;
                        }
                        break;
                    case 2:
                        // Each pair is handled together: enemy i is the falling body and enemy i +
                        // length/2 is its impact sprite.
                        for (int i = 0; i < enemies.length / 2; i++) {
                            if (!enemies[i].hidden) {
                                // Frame 0 is shown while the body is more than 35 pixels above the
                                // target's y, and frame 1 for the last stretch.
                                if (enemies[i].y < targets[targetIndex].y - 35) {
                                    enemies[i].frameIndex = 0;
                                } else {
                                    enemies[i].frameIndex = 1;
                                }
                                enemies[i].drawIfVisible(gfx);
                                enemies[i].moveLinear(0);
                            }
                            // On arrival, the paired impact sprite is activated once, guarded by
                            // its active flag, at the same landing point with fresh x jitter, and
                            // shake type 1 starts. animating and animSpeed 3 are re-set on every
                            // call in which the body reports atTarget.
                            if (enemies[i].atTarget()) {
                                animating = true;
animSpeed = 3;
                                if (!enemies[i + enemies.length / 2].landed) {
                                    enemies[i + enemies.length / 2].setSequence(0);
enemies[i + enemies.length / 2].landed = true;
                                    enemies[i + enemies.length / 2].setPosition(
                                            targets[targetIndex].x + offsetsX[i] + RandomUtil.range(-5, 5),
                                            targets[targetIndex].y + offsetsY[i]);
                                    setShakeType(1);
                                }
                            }
                            // While an impact sprite is active and drawable, it is advanced, and
                            // the falling body's hidden flag is cleared on each such call.
                            if (enemies[i + enemies.length / 2].landed && !enemies[i + enemies.length / 2].hidden) {
                                enemies[i + enemies.length / 2].drawIfVisible(gfx);
                                enemies[i + enemies.length / 2].advanceFrame();
enemies[i].setHidden(false);
                            }
                        }
                        // A second pass, run after every pair has been drawn this call, clears the
                        // hidden flag of each impact sprite that has reached its last frame.
                        for (int i = 0; i < enemies.length / 2; i++) {
                            if (enemies[i + enemies.length / 2].landed && enemies[i + enemies.length / 2].isLastFrame()) {
                                enemies[i + enemies.length / 2].setHidden(false);
                            }
                        }
                        // The second half of the enemies must all be hidden before moving on.
                        boolean allHidden = true;
                        for (int i = 0; i < enemies.length / 2; i++) {
                            if (!enemies[i + enemies.length / 2].hidden) {
                                allHidden = false;
                                break;
                            }
                        }
                        // When the check passes, the impact sprites are reused for a scatter. Each
                        // gets sequence 1 or 4 from the random index and a spot offset by -10..10
                        // in x and -15..10 in y from the target.
                        if (allHidden) {
                            phase = 3;
                            for (int i = 0; i < enemies.length / 2; i++) {
                                int[] sequences = { 1, 4 };
                                enemies[i + enemies.length / 2].setSequence(sequences[RandomUtil.range(0, 1)]);
                                enemies[i + enemies.length / 2].setPosition(targets[targetIndex].x + RandomUtil.range(-10, 10),
                                        targets[targetIndex].y + RandomUtil.range(-15, 10));
                                enemies[i + enemies.length / 2].setHidden(true);
                            }
// The shake started on impact stops as the scatter begins.
resetShake();
                        }
                        break;
                    case 3:
                        for (int i = 0; i < enemies.length / 2; i++) {
                            enemies[i + enemies.length / 2].drawIfVisible(gfx);
                            enemies[i + enemies.length / 2].advanceFrame();
                        }
// The scatter plays for at least four calls, because stepCount must exceed 3 before rightGroupDone
// can end the script.
stepCount++;
                        if (stepCount > 3 && rightGroupDone()) {
nextState = 1;
                            // Nulling enemies marks the pool as spent, so any later use of enemies
                            // needs a new array.
                            enemies = null;
stepCount = 0;
                        }
                        break;
}
                break;
            case 1:
                switch (phase) {
                    case 0:
                        // The falling effect is prepared 130 pixels above the target with
                        // frameDelay 1, while the hero plays sequence 2.
                        effects[0].setSequence(1);
effects[0].frameDelay = 1;
                        effects[0].setPosition(targets[targetIndex].x, targets[targetIndex].y - 130);
effects[0].setHidden(true);
                        phase = 1;
players[heroIndex].setSequence(2);
                        break;
                    case 1:
                        if (players[heroIndex].isLastFrame()) {
                            setSpriteState(heroIndex, 0);
                            phase = 2;
                        }
                        break;
                    case 2:
                        // Sequence 1 plays in place first. When it ends, the effect switches to
                        // sequence 2 and drops from 130 above the target to 50 below it at speed
                        // 9.
                        if (effects[0].isLastFrame()) {
                            effects[0].setSequence(2);
                            effects[0].setStart(targets[targetIndex].x, targets[targetIndex].y - 130);
                            effects[0].setTarget(targets[targetIndex].x, targets[targetIndex].y + 50);
effects[0].speedFactor = 9;
                            phase = 3;
                        }
                        effects[0].drawIfVisible(gfx);
                        effects[0].advanceFrame();
                        break;
                    case 3:
                        effects[0].drawIfVisible(gfx);
                        effects[0].advanceFrame();
                        // The drop uses moveVerticalAccelerated and ends only when atTargetY
                        // reports arrival; the explosion then starts 25 pixels below the target.
                        effects[0].moveVerticalAccelerated();
                        if (effects[0].atTargetY()) {
                            effects[0].setHidden(false);
                            explosions[0].setSequence(2);
                            explosions[0].setPosition(targets[targetIndex].x, targets[targetIndex].y + 25);
                            phase = 4;
// bossAlert stays raised for the whole explosion, and startTransition(1, 0) fires at the moment of
// impact.
bossAlert = true;
                            startTransition(1, 0);
                        }
                        break;
                    case 4:
                        if (explosions[0].isLastFrame()) {
bossAlert = false;
                            // Five fixed positions around the target. For a target at (120, 200),
                            // x is 90, 105, 120, 135, 150 and y is 180, 215, 165, 215, 180. The
                            // loop indexes these by enemy, so enemies can hold at most five
                            // sprites.
                            offsetsX = new int[]{targets[targetIndex].x - 30, targets[targetIndex].x - 15,
                                    targets[targetIndex].x, targets[targetIndex].x + 15, targets[targetIndex].x + 30};
                            offsetsY = new int[]{targets[targetIndex].y - 20, targets[targetIndex].y + 15,
                                    targets[targetIndex].y - 35, targets[targetIndex].y + 15, targets[targetIndex].y - 20};
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i].setSequence(3);
                                enemies[i].setPosition(offsetsX[i], offsetsY[i]);
                            }
                            phase = 5;
                            // animating, with animSpeed 4 and timer 40, is switched on as the
                            // enemies appear, and this script never switches it off.
                            animating = true;
animSpeed = 4;
                            timer = 40;
                        }
                        explosions[0].drawIfVisible(gfx);
                        explosions[0].advanceFrame();
                        break;
                    case 5:
                        // Once allEnemiesDone passes, every enemy is held on frame 2 and drawn
                        // without advancing. After more than three such calls the script ends.
                        if (allEnemiesDone()) {
                            for (int i = 0; i < enemies.length; i++) {
enemies[i].frameIndex = 2;
                                enemies[i].drawIfVisible(gfx);
                            }
stepCount++;
                            if (stepCount > 3) {
nextState = 1;
                                enemies = null;
stepCount = 0;
                            }
                        } else {
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i].drawIfVisible(gfx);
                                enemies[i].advanceFrame();
                            }
                        }
                        break;
                }
                break;
            case 2:
                switch (phase) {
                    case 0:
                        // The first half of enemies is placed 40 pixels right of and 45 above each
                        // target, one per target index, so targets needs at least enemies.length/2
                        // entries.
                        for (int i = 0; i < enemies.length / 2; i++) {
                            enemies[i].setSequence(1);
                            enemies[i].setPosition(targets[i].x + 40, targets[i].y - 45);
                            enemies[i].setHidden(true);
                        }
                        phase = 1;
// paused stays true until phase 6 completes.
paused = true;
                        players[heroIndex].setSequence(1);
players[heroIndex].frameDelay = 3;
                        // The hero is shifted 40 pixels left of its anchor while sequence 1 plays
                        // at frameDelay 3, and phase 1 returns it to the anchor.
                        players[heroIndex].setPosition(players[heroIndex].anchorX - 40,
                                players[heroIndex].anchorY);
                        break;
                    case 1:
                        if (players[heroIndex].isLastFrame()) {
                            setSpriteState(heroIndex, 0);
                            players[heroIndex].setPosition(players[heroIndex].anchorX,
                                    players[heroIndex].anchorY);
                            phase = 2;
                        }
                        break;
                    case 2:
                        // leftGroupDone is tested before drawing, so this call still draws the
                        // first half and the new phase takes effect on the next call.
                        if (leftGroupDone()) {
                            phase = 3;
                        }
                        for (int i = 0; i < enemies.length / 2; i++) {
                            if (enemyFlags[i][0] != -1) {
                                enemies[i].drawIfVisible(gfx);
                            }
                            enemies[i].advanceFrame();
                            // Any first-half enemy past frame 1 turns animating on at speed 7 with
                            // timer 15, and this is re-applied on every call.
                            if (enemies[i].frameIndex > 1) {
animating = true;
animSpeed = 7;
                                timer = 15;
                            }
                        }
                        break;
                    case 3:
                        // Each target's second-half sprite gets sequence 5 at the target's x plus
                        // timer and 10 pixels below its y. timer is 15 if phase 2 saw any enemy
                        // past frame 1, giving an x of target x + 15.
                        for (int i = 0; i < enemies.length / 2; i++) {
                            enemies[i + enemies.length / 2].setSequence(5);
                            enemies[i + enemies.length / 2]
                                    .setPosition(targets[i].x + timer, targets[i].y + 10);
enemies[i + enemies.length / 2].setHidden(true);
                        }
                        phase = 4;
                        // Targets are put back on their anchor x and animating is switched off
                        // before the second wave plays.
                        for (int i = 0; i < targets.length; i++) {
                            targets[i].x = targets[i].anchorX;
                        }
animating = false;
                        break;
                    case 4:
                        if (rightGroupDone()) {
                            phase = 5;
                        }
                        for (int i = 0; i < enemies.length / 2; i++) {
                            if (enemyFlags[i][0] != -1) {
                                enemies[i + enemies.length / 2].drawIfVisible(gfx);
                            }
                            enemies[i + enemies.length / 2].advanceFrame();
                        }
                        break;
                    case 5:
                        // A second pass over the same sprites uses sequence 4, placed directly 10
                        // pixels under each target.
                        for (int i = 0; i < enemies.length / 2; i++) {
                            enemies[i + enemies.length / 2].setSequence(4);
                            enemies[i + enemies.length / 2].setPosition(targets[i].x, targets[i].y + 10);
enemies[i + enemies.length / 2].setHidden(true);
                        }
                        phase = 6;
                        break;
                    case 6:
                        // Once rightGroupDone passes, the script ends and enemies is nulled, which
                        // is why the drawing loop below checks for null.
                        if (rightGroupDone()) {
nextState = 1;
paused = false;
                            enemies = null;
                        }
                        if (enemies != null) {
                            for (int i = 0; i < enemies.length / 2; i++) {
                                if (enemyFlags[i][0] != -1) {
                                    enemies[i + enemies.length / 2].drawIfVisible(gfx);
                                }
                                enemies[i + enemies.length / 2].advanceFrame();
                            }
                        }
                        break;
                }
                break;
            case 3:
                switch (phase) {
                    case 0:
                        // effects[1] sweeps left across the screen at y 160, from x 240 to -70 at
                        // speed 5.
                        effects[1].setSequence(0);
                        effects[1].setStart(240, 160);
                        effects[1].setTarget(-70, 160);
effects[1].speedFactor = 5;
                        effects[1].setHidden(true);
                        // The pool splits into a crowd and a tail block. The crowd is the first
                        // length - targets.length sprites, placed at random in x 30..100 and y
                        // 110..250. In the tail block, enemies[length-1-i] sits on target i, so
                        // the tail is filled in reverse.
                        for (int i = 0; i < enemies.length - targets.length; i++) {
                            enemies[i].setSequence(6);
                            enemies[i].setPosition(RandomUtil.range(30, 100), RandomUtil.range(110, 250));
                        }
                        for (int i = 0; i < targets.length; i++) {
                            enemies[enemies.length - 1 - i].setSequence(4);
                            enemies[enemies.length - 1 - i].setPosition(targets[i].x, targets[i].y);
                        }
                        phase = 1;
                        players[heroIndex].setSequence(2);
                        break;
                    case 1:
                        if (players[heroIndex].isLastFrame()) {
                            setSpriteState(heroIndex, 0);
                            phase = 2;
                        }
                        break;
                    case 2:
                        // The switch on stepCount has only case 0. The effect moves until it
                        // reaches its x target, then stepCount 1 stops it and waits for
                        // leftSwarmDone.
                        switch (stepCount) {
                            case 0:
                                effects[1].drawIfVisible(gfx);
                                effects[1].advanceFrame();
                                effects[1].moveHorizontalAccelerated();
                                if (effects[1].atTargetX()) {
stepCount = 1;
                                }
                                break;
                        }
                        if (stepCount == 1) {
                            if (leftSwarmDone()) {
                                phase = 3;
stepCount = 0;
                            }
                        }
                        // The enemies stay undrawn until the sweep passes x 120. From then on,
                        // animating is set at speed 7, and both the crowd and the per-target
                        // sprites play.
                        if (effects[1].x < 120) {
                            animating = true;
animSpeed = 7;
                            timer = 15;
                            for (int i = 0; i < enemies.length - targets.length; i++) {
                                enemies[i].drawIfVisible(gfx);
                                enemies[i].advanceFrame();
                            }
                            for (int i = 0; i < targets.length; i++) {
                                if (enemyFlags[i][0] != -1) {
                                    enemies[enemies.length - 1 - i].drawIfVisible(gfx);
                                }
                                enemies[enemies.length - 1 - i].advanceFrame();
                            }
                        }
                        break;
                    case 3:
                        // Before the second sweep, targets go back to anchor x. Every enemy, tail
                        // included, is re-randomised, and then the tail is placed on its targets
                        // again.
                        for (int i = 0; i < targets.length; i++) {
                            targets[i].x = targets[i].anchorX;
                        }
                        animating = false;
                        effects[1].setSequence(2);
                        // The second sweep runs upward at x 70, from y 250 to -200.
                        effects[1].setStart(70, 250);
                        effects[1].setTarget(70, -200);
effects[1].speedFactor = 5;
                        effects[1].setHidden(true);
                        for (int i = 0; i < enemies.length; i++) {
                            enemies[i].setSequence(6);
                            enemies[i].setPosition(RandomUtil.range(30, 100), RandomUtil.range(110, 250));
                        }
                        for (int i = 0; i < targets.length; i++) {
                            enemies[enemies.length - 1 - i].setSequence(4);
                            enemies[enemies.length - 1 - i].setPosition(targets[i].x, targets[i].y);
                        }
                        phase = 4;
                        break;
                    case 4:
                        switch (stepCount) {
                            case 0:
                                effects[1].drawIfVisible(gfx);
                                effects[1].advanceFrame();
                                effects[1].moveVerticalAccelerated();
                                if (effects[1].atTargetY()) {
stepCount = 1;
                                }
                                break;
                        }
                        // Finishing resets targets to their anchor y and switches animating off.
                        // enemies is nulled, which is why the draw block below checks for null.
                        if (stepCount == 1) {
                            if (leftSwarmDone()) {
stepCount = 0;
                                nextState = 1;
                                enemies = null;
                                for (int i = 0; i < targets.length; i++) {
                                    targets[i].y = targets[i].anchorY;
                                }
                                animating = false;
                            }
                        }
                        // Drawing starts once the sweep is above y 160, this time with animSpeed
                        // 8.
                        if (effects[1].y < 160 && enemies != null) {
                            animating = true;
animSpeed = 8;
                            timer = 15;
                            for (int i = 0; i < enemies.length - targets.length; i++) {
                                enemies[i].drawIfVisible(gfx);
                                enemies[i].advanceFrame();
                            }
                            for (int i = 0; i < targets.length; i++) {
                                if (enemyFlags[i][0] != -1) {
                                    enemies[enemies.length - 1 - i].drawIfVisible(gfx);
                                }
                                enemies[enemies.length - 1 - i].advanceFrame();
                            }
                        }
                        break;
                }
                break;
            case 4:
                switch (phase) {
                    case 0:
                        // offsetsX and offsetsY are sized for the whole pool, but only the crowd
                        // indices are filled. Each crowd sprite gets a random column x of 15..110,
                        // starts at y -25..10 and falls straight down to a landing y of 110..245.
                        offsetsY = new int[enemies.length];
                        offsetsX = new int[enemies.length];
                        int[] startY = new int[enemies.length];
                        for (int i = 0; i < enemies.length - targets.length; i++) {
                            offsetsX[i] = RandomUtil.range(15, 110);
                            startY[i] = RandomUtil.range(-25, 10);
                            enemies[i].setStart(offsetsX[i], startY[i]);
                            offsetsY[i] = RandomUtil.range(110, 245);
                            enemies[i].setTarget(offsetsX[i], offsetsY[i]);
                            // Every third sprite (indices 0, 3, 6, ...) gets a slow speed of 2..4,
                            // and the rest get 5..8.
                            if (i % 3 == 0) {
                                enemies[i].speedFactor = (byte) RandomUtil.range(2, 4);
                            } else {
                                enemies[i].speedFactor = (byte) RandomUtil.range(5, 8);
                            }
                            enemies[i].setHidden(true);
// animSpeed and deltas are assigned inside the loop, so the same values are set once per crowd
// sprite.
animSpeed = 1;
                            deltas = new byte[]{3, -3, 2, -2};
                        }
                        phase = 1;
                        players[heroIndex].setSequence(2);
                        break;
                    case 1:
                        if (players[heroIndex].isLastFrame()) {
                            setSpriteState(heroIndex, 0);
                            phase = 2;
                        }
                        break;
                    case 2:
                        // Each crowd sprite falls until atTargetY holds. On landing it switches to
                        // sequence 0 with frameDelay 3, becomes active and turns animating on.
                        for (int i = 0; i < enemies.length - targets.length; i++) {
                            if (!enemies[i].landed) {
                                if (enemies[i].atTargetY()) {
                                    enemies[i].setSequence(0);
                                    enemies[i].setHidden(true);
enemies[i].frameDelay = 3;
enemies[i].landed = true;
                                    animating = true;
                                } else if (enemies[i].y > offsetsY[i] - 20) {
                                    enemies[i].setSequence(8);
                                } else {
                                    enemies[i].setSequence(7);
                                }
                                enemies[i].drawIfVisible(gfx);
                                enemies[i].advanceFrame();
                                enemies[i].moveVerticalAccelerated();
                            } else {
                                // leftSwarmDone is checked inside the loop for every landed
                                // sprite, so the tail setup can repeat within one call. Each run
                                // places the tail sprite for target k on target k with sequence 1.
                                if (leftSwarmDone()) {
                                    phase = 3;
                                    for (int j = enemies.length - targets.length; j < enemies.length; j++) {
                                        enemies[j].setSequence(1);
                                        enemies[j].setPosition(targets[j - (enemies.length - targets.length)].x,
                                                targets[j - (enemies.length - targets.length)].y);
                                    }
                                }
                                // A landed sprite is pinned to its landing point while its
                                // sequence plays, and its hidden flag is cleared once it reaches
                                // the last frame.
                                if (enemies[i].isLastFrame()) {
                                    enemies[i].setHidden(false);
                                } else {
                                    enemies[i].setPosition(offsetsX[i], offsetsY[i]);
                                    enemies[i].drawIfVisible(gfx);
                                    enemies[i].advanceFrame();
                                }
                            }
                        }
                        break;
                    case 3:
                        // rightSwarmDone ends the script. The tail loop maps pool index i to
                        // target i - (length - targets.length).
                        if (rightSwarmDone()) {
nextState = 1;
                            enemies = null;
                        }
                        if (enemies != null) {
                            for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                                if (enemyFlags[i - (enemies.length - targets.length)][0] != -1) {
                                    enemies[i].drawIfVisible(gfx);
                                }
                                enemies[i].advanceFrame();
                            }
                        }
                        break;
                }
                break;
            case 5:
                switch (phase) {
                    case 0:
                        // The hero moves to 20 pixels right of and 5 below the target and plays
                        // sequence 1. The archer and the enemies are set up only once its frame
                        // index passes 3.
                        players[heroIndex].setPosition(targets[targetIndex].x + 20,
                                targets[targetIndex].y + 5);
                        players[heroIndex].setSequence(1);
                        phase = 1;
animSpeed = 6;
                        deltas = new byte[]{2, -2, 1, -1};
                        break;
                    case 1:
                        if (players[heroIndex].frameIndex > 3) {
                            archers[0].setSequence(0);
                            archers[0].setPosition(targets[targetIndex].x + 35, targets[targetIndex].y);
                            archers[0].setHidden(true);
                            // ox and oy place five impact sprites around the target; for example,
                            // enemy 2 sits 25 pixels left of and 15 below it. The pool can hold at
                            // most five sprites.
                            int[] ox = { -5, 18, -25, 0, 30 };
                            int[] oy = { -5, 18, 15, -30, 0 };
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i].setSequence(9);
                                enemies[i].setPosition(targets[targetIndex].x + ox[i],
                                        targets[targetIndex].y + oy[i]);
                                enemies[i].setHidden(true);
                            }
                            phase = 2;
                        }
                        break;
                    case 2:
                        // The hero is restored to state 0 at its anchor whenever its sequence has
                        // ended while phase 2 runs. The phase itself advances when the archer
                        // passes frame 1.
                        if (players[heroIndex].isLastFrame()) {
                            setSpriteState(heroIndex, 0);
                            players[heroIndex].setPosition(players[heroIndex].anchorX,
                                    players[heroIndex].anchorY);
                        }
                        if (archers[0].frameIndex > 1) {
                            phase = 3;
                            // The explosion uses sequence 9, placed 25 pixels right of and 30
                            // above the target.
                            explosions[0].setSequence(9);
                            explosions[0].setPosition(targets[targetIndex].x + 25, targets[targetIndex].y - 30);
                            explosions[0].setHidden(true);
                        }
                        archers[0].drawIfVisible(gfx);
                        archers[0].advanceFrame();
                        break;
                    case 3:
                        // The archer and the explosion each play to their last frame and then have
                        // their hidden flag cleared.
                        if (!archers[0].isLastFrame()) {
                            archers[0].drawIfVisible(gfx);
                            archers[0].advanceFrame();
                        } else {
                            archers[0].setHidden(false);
                        }
                        if (!explosions[0].isLastFrame()) {
                            explosions[0].drawIfVisible(gfx);
                            explosions[0].advanceFrame();
                        } else {
                            explosions[0].setHidden(false);
                        }
                        // stepCount staggers the hits. Enemy 0 starts once the explosion passes
                        // frame 0, and enemy 1 once enemy 0 passes frame 0. Enemies 2 onward play
                        // from the start of phase 3.
                        switch (stepCount) {
                            case 0:
                                if (explosions[0].frameIndex > 0) {
                                    stepCount = 1;
                                    animating = true;
                                }
                                break;
                            case 1:
                                if (enemies[0].frameIndex > 0) {
stepCount = 2;
                                }
                                break;
                        }
                        if (stepCount > 0) {
                            enemies[0].drawIfVisible(gfx);
                            enemies[0].advanceFrame();
                        }
                        if (stepCount > 1) {
                            enemies[1].drawIfVisible(gfx);
                            enemies[1].advanceFrame();
                        }
                        for (int i = 2; i < enemies.length; i++) {
                            enemies[i].drawIfVisible(gfx);
                            enemies[i].advanceFrame();
                        }
                        // Enemy 1 reaching its last frame ends the hits. Then the closing
                        // explosion, sequence 4 on the target, plays to its last frame and ends
                        // the script in phase 4.
                        if (enemies[1].isLastFrame()) {
                            phase = 4;
                            explosions[0].setSequence(4);
                            explosions[0].setPosition(targets[targetIndex].x, targets[targetIndex].y);
                            explosions[0].setHidden(true);
                        }
                        break;
                    case 4:
                        if (explosions[0].isLastFrame()) {
nextState = 1;
                            enemies = null;
stepCount = 0;
                        }
                        explosions[0].drawIfVisible(gfx);
                        explosions[0].advanceFrame();
                        break;
                }
                break;
            case 6:
                switch (phase) {
                    case 0:
                        // The archer plays sequence 1 at the fixed point (115, 150). The crowd
                        // gets random spots in x 20..100 and y 120..240, with frameDelay 4.
                        archers[0].setPosition(115, 150);
                        archers[0].setSequence(1);
                        archers[0].setHidden(true);
                        for (int i = 0; i < enemies.length - targets.length; i++) {
                            enemies[i].setPosition(RandomUtil.range(20, 100), RandomUtil.range(120, 240));
                            enemies[i].setSequence(0);
                            enemies[i].frameDelay = 4;
                            enemies[i].setHidden(true);
                        }
                        phase = 1;
animSpeed = 10;
                        // An eleven-entry deltas pattern alternates 0 with offsets that run from
                        // -6 up to 4.
                        deltas = new byte[]{0, -6, 0, -4, 0, -2, 0, 2, 0, 4, 0};
                        players[heroIndex].setSequence(2);
                        break;
                    case 1:
                        if (players[heroIndex].isLastFrame()) {
                            setSpriteState(heroIndex, 0);
                            phase = 2;
                        }
                        break;
                    case 2:
                        // The archer runs at frameDelay 1 up to frame 12 and slows to 3 from frame
                        // 13. It hands over to phase 3 when it passes frame 13, which also starts
                        // shake type 1.
                        if (archers[0].frameIndex < 13) {
                            archers[0].frameDelay = 1;
                        } else {
                            archers[0].frameDelay = 3;
                        }
                        if (archers[0].frameIndex > 13) {
                            phase = 3;
                            setShakeType(1);
                        }
                        archers[0].drawIfVisible(gfx);
                        archers[0].advanceFrame();
                        break;
                    case 3:
                        if (!archers[0].isLastFrame()) {
                            archers[0].drawIfVisible(gfx);
                            archers[0].advanceFrame();
                        } else {
                            archers[0].setHidden(false);
                        }
                        // One crowd sprite is activated per call, so with 15 crowd sprites the
                        // last one starts on the fifteenth call of phase 3.
                        if (stepCount < enemies.length - targets.length) {
                            enemies[stepCount].landed = true;
                            animating = true;
                            stepCount++;
                        }
                        for (int i = 0; i < enemies.length - targets.length; i++) {
                            // An active sprite is drawn and advanced. On reaching its last frame
                            // it is deactivated, but it is still drawn and advanced on that call.
                            if (enemies[i].landed) {
                                if (enemies[i].isLastFrame()) {
                                    enemies[i].landed = false;
                                }
                                enemies[i].drawIfVisible(gfx);
                                enemies[i].advanceFrame();
                            }
                        }
                        // Phase 4 begins when the last crowd sprite shows its last frame. The
                        // shake is reset, and the tail is placed on its targets using i - 15,
                        // which requires a crowd of exactly 15 sprites.
                        if (enemies[enemies.length - targets.length - 1].isLastFrame()) {
                            phase = 4;
                            animating = false;
                            resetShake();
                            for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                                enemies[i].setSequence(1);
                                enemies[i].setPosition(targets[i - 15].x, targets[i - 15].y);
                            }
                        }
                        break;
                    case 4:
                        for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                            // The same i - 15 mapping ties each tail sprite to its target's slot
                            // flag.
                            if (enemyFlags[i - 15][0] != -1) {
                                enemies[i].drawIfVisible(gfx);
                            }
                            enemies[i].advanceFrame();
                        }
                        // Finishes once every remaining enemy shows its last frame.
                        boolean allFinished = true;
                        for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                            if (!enemies[i].isLastFrame()) {
                                allFinished = false;
                                break;
                            }
                        }
                        if (allFinished) {
nextState = 1;
stepCount = 0;
                            enemies = null;
                        }
                        break;
                }
                break;
            case 7:
                switch (phase) {
                    case 0:
                        // The archer plays sequence 2, 20 pixels right of the target, with
                        // frameDelay 3. An explosion plays alongside it, 10 pixels below the
                        // target.
                        archers[0].setPosition(targets[targetIndex].x + 20, targets[targetIndex].y);
                        archers[0].frameDelay = 3;
                        archers[0].setSequence(2);
                        archers[0].setHidden(true);
                        explosions[0].setSequence(4);
                        explosions[0].setPosition(targets[targetIndex].x, targets[targetIndex].y + 10);
                        explosions[0].setHidden(true);
                        phase = 1;
                        players[heroIndex].setSequence(2);
                        break;
                    case 1:
                        // Once past frame 3, the hero is pinned on frame 7 and stays frozen until
                        // phase 2 relaunches the archer.
                        if (players[heroIndex].frameIndex > 3) {
                            players[heroIndex].frameIndex = 7;
                            players[heroIndex].frozen = true;
                            phase = 2;
                        }
                        break;
                    case 2:
                        switch (stepCount) {
                            case 0:
                                // While stepCount is 0, the target is knocked back step by step
                                // with the archer's frame. Frame 0 moves it to anchor +10/-10,
                                // frame 1 to +30/-25, and frame 2 to +75/-45.
                                switch (archers[0].frameIndex) {
                                    case 0:
                                        targets[targetIndex].setPosition(targets[targetIndex].anchorX + 10,
                                                targets[targetIndex].anchorY - 10);
                                        break;
                                    case 1:
                                        targets[targetIndex].setPosition(targets[targetIndex].anchorX + 30,
                                                targets[targetIndex].anchorY - 25);
                                        break;
                                    case 2:
                                        targets[targetIndex].setPosition(targets[targetIndex].anchorX + 75,
                                                targets[targetIndex].anchorY - 45);
                                        break;
                                }
                                break;
                        }
                        // At its last frame, the archer is pinned to frame 2 and drawn, and
                        // stepCount counts each call for which that holds. On the third call, the
                        // archer is relaunched with sequence 3 at speed 4, from x 240 toward 20
                        // pixels left of and 10 below the target's current, displaced position,
                        // and the hero is unfrozen.
                        if (archers[0].isLastFrame()) {
                            archers[0].frameIndex = 2;
                            archers[0].drawIfVisible(gfx);
stepCount++;
                            if (stepCount > 2) {
archers[0].setStart(240, targets[targetIndex].y);
                                archers[0].setTarget(targets[targetIndex].x - 20, targets[targetIndex].y + 10);
                                archers[0].speedFactor = 4;
                                archers[0].setSequence(3);
                                archers[0].setHidden(true);
                                phase = 3;
stepCount = 0;
players[heroIndex].frozen = false;
                                setSpriteState(heroIndex, 0);
                            }
                        }
                        // The archer and the explosion advance only while stepCount is 0, so after
                        // the first last frame the pinned archer is no longer advanced.
                        if (stepCount == 0) {
                            archers[0].drawIfVisible(gfx);
                            archers[0].advanceFrame();
explosions[0].drawIfVisible(gfx);
                            explosions[0].advanceFrame();
                        }
                        break;
                    case 3:
                        archers[0].drawIfVisible(gfx);
                        archers[0].advanceFrame();
                        archers[0].moveHorizontalAccelerated();
                        // When the horizontal run reaches its x target, explosion sequence 2
                        // starts on the target.
                        if (archers[0].atTargetX()) {
                            explosions[0].setPosition(targets[targetIndex].x, targets[targetIndex].y);
                            explosions[0].setSequence(2);
                            explosions[0].setHidden(true);
                            phase = 4;
                        }
                        break;
                    case 4:
                        if (explosions[0].isLastFrame()) {
                            phase = 5;
                            // Six enemies burst from the target's centre to a ring of points. For
                            // a target at (120, 200) these are (100,152), (80,197), (100,235),
                            // (140,235), (160,197) and (140,152). The offset arrays are rebuilt
                            // with the same values on every iteration, and the pool can hold at
                            // most six sprites.
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i].setSequence(10);
                                offsetsX = new int[]{targets[targetIndex].x - 20, targets[targetIndex].x - 40,
                                        targets[targetIndex].x - 20, targets[targetIndex].x + 20,
                                        targets[targetIndex].x + 40, targets[targetIndex].x + 20};
                                offsetsY = new int[]{targets[targetIndex].y - 48, targets[targetIndex].y - 3,
                                        targets[targetIndex].y + 35, targets[targetIndex].y + 35,
                                        targets[targetIndex].y - 3, targets[targetIndex].y - 48};
                                enemies[i].setStart(targets[targetIndex].x, targets[targetIndex].y);
                                enemies[i].setTarget(offsetsX[i], offsetsY[i]);
enemies[i].speedFactor = 4;
                                enemies[i].setHidden(true);
                            }
                        }
                        explosions[0].drawIfVisible(gfx);
                        explosions[0].advanceFrame();
                        break;
                    case 5:
                        if (allEnemiesDone()) {
nextState = 1;
                            enemies = null;
                        }
                        if (enemies != null) {
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i].drawIfVisible(gfx);
                                enemies[i].advanceFrame();
                                // Enemies 1 and 4 head for points only 3 pixels above the centre,
                                // so they use horizontal acceleration; the others move with
                                // moveLinear(0).
                                if (i == 1 || i == 4) {
                                    enemies[i].moveHorizontalAccelerated();
                                } else {
                                    enemies[i].moveLinear(0);
                                }
                            }
                        }
                        break;
                }
                break;
            // Levels 8 to 28 hand the whole frame to other routines, and only levels 17 to 20 and
            // 24 receive step.
            case 8:
                runFirstAttack(gfx);
                break;
            case 9:
                runDiveAttack(gfx);
                break;
            case 10:
                runBeamAttack(gfx);
                break;
            case 11:
                runRainAttack(gfx);
                break;
            case 12:
                runSwarmAttack(gfx);
                break;
            case 13:
                runChargeAttack(gfx);
                break;
            case 14:
                runWaveAttack(gfx);
                break;
            case 15:
                runFinalAttack(gfx);
                break;
            case 16:
                drawIntro(gfx);
                break;
            case 17:
                drawHostTurn(gfx, step);
                break;
            case 18:
                drawGuestTurn(gfx, step);
                break;
            case 19:
                drawRound(gfx, step);
                break;
            case 20:
                drawCatch(gfx, step);
                break;
            case 21:
                drawFinale(gfx);
                break;
            case 22:
                updateOpening(gfx);
                break;
            case 23:
                updateBoat(gfx);
                break;
            case 24:
                updateRound(gfx, step);
                break;
            case 25:
                updateWitch(gfx);
                break;
            case 26:
                updateFinale(gfx);
                break;
            case 27:
                runRound(gfx);
                break;
            case 28:
updateIntro();
                break;
            // Any other level draws nothing and changes no state.
            default:
                break;
        }
    }

    /*
     * Plays the attack animations of a battle scene, one frame per call: each run...Attack method is
     * handed the Graphics for the current frame and advances a small state machine kept in phase.
     * Phase 0 picks animations, positions and paths for the effect sprites in enemies, bullets,
     * explosions or archers and poses the hero. Later phases paint and advance those sprites, then
     * move on once isLastFrame or atTarget reports the wait is over. The last phase sets nextState to
     * 1, usually sets enemies to null and restores the hero, so enemies must be filled and phase reset
     * to 0 before an attack is run again.
     */

    /**
     * True when every sprite in the back half of enemies has finished; with 6 sprites it checks
     * indices 3, 4 and 5.
     */
    private boolean rightGroupDone() {

        for (int i = 0; i < enemies.length / 2; i++) {
            if (!enemies[i + enemies.length / 2].isLastFrame()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every sprite has finished, and also for an empty array.
     */
    private boolean allEnemiesDone() {

        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].isLastFrame()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every sprite in the front half has finished; with 6 sprites it checks indices 0 to
     * 2.
     * Checks only the first half of enemies, which is the main sprites in updateFinale. It returns
     * true when that half is empty, and it needs enemies to be non-null.
     */
    private boolean leftGroupDone() {

        for (int i = 0; i < enemies.length / 2; i++) {
            if (!enemies[i].isLastFrame()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Phase 0 starts archers[0] and holds the hero on frame 7 of animation 2. Phase 1 draws the
     * archer until it ends, then starts one enemy sprite on each matching target. Phase 2 waits
     * for all of them and restores the hero and the targets.
     */
    private void runFirstAttack(Graphics g) {
        switch (phase) {
            case 0:
                archers[0].frameDelay = 3;
                archers[0].setSequence(4);
                archers[0].setHidden(true);
                phase++;
                paused = true;
                players[heroIndex].setSequence(2);
                players[heroIndex].frameIndex = 7;
                players[heroIndex].frozen = true;
                break;
            case 1:
                if (archers[0].isLastFrame()) {
                    phase++;
                    animSpeed = 7;
                    animating = true;
                    timer = 15;
                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].setSequence(1);
                        // Enemy i is placed on target i, so enemies may not be longer than
                        // targets.
                        enemies[i].setPosition(targets[i].x, targets[i].y);
                        enemies[i].setHidden(true);
                    }
                }
                // The position is set again before every paint, so the archer stays at this fixed
                // point while its frames play.
                archers[0].setPosition(110, 125);
                archers[0].drawIfVisible(g);
                archers[0].advanceFrame();
                break;
            case 2:
                if (allEnemiesDone()) {
                    players[heroIndex].frozen = false;
                    setSpriteState(heroIndex, 0);
                    nextState = 1;
                    paused = false;
                    animating = false;
                    enemies = null;
                    // Only x is restored from anchorX; y is left as it is.
                    for (int i = 0; i < targets.length; i++) {
                        targets[i].x = targets[i].anchorX;
                    }
                }

                // Guards the frame in which the attack has just ended and enemies was set to null
                // above.
                if (enemies != null) {
                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].drawIfVisible(g);
                        enemies[i].advanceFrame();
                    }
                }
                break;
        }
    }

    /**
     * Each sprite flies from 25 px above the hero to the chosen target, with the same random
     * offset at both ends. With offsets (4, 10), hero at (50, 100) and target at (150, 80), the
     * path runs from (54, 85) to (154, 90).
     */
    private void runDiveAttack(Graphics g) {
        switch (phase) {
            case 0:
                offsetsX = new int[enemies.length];
                offsetsY = new int[enemies.length];
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].setSequence(11);
                    offsetsX[i] = RandomUtil.range(-10, 10);
                    offsetsY[i] = RandomUtil.range(-5, 15);
                    enemies[i].setStart(players[heroIndex].x + offsetsX[i], players[heroIndex].y - 25 + offsetsY[i]);
                    enemies[i].setTarget(targets[targetIndex].x + offsetsX[i], targets[targetIndex].y + offsetsY[i]);
                    // A random speed of 15 to 18 per sprite, so the sprites arrive at different
                    // times.
                    enemies[i].speedFactor = (byte) RandomUtil.range(15, 18);
                    enemies[i].setHidden(true);
                }
                phase++;
                animSpeed = 0;
                players[heroIndex].setSequence(2);
                break;
            case 1:
                // In phase 1 only the hero animates; the enemy sprites are already playing but are
                // not painted or moved until phase 2.
                if (players[heroIndex].isLastFrame()) {
                    phase++;
                    setSpriteState(heroIndex, 0);
                }
                break;
            case 2:
                for (int i = 0; i < enemies.length; i++) {
                    // landed marks a sprite that has arrived; from then on it is pinned at the
                    // target plus its own offset and 5 px lower, and it plays animation 2.
                    if (!enemies[i].landed) {
                        if (enemies[i].atTarget()) {
                            enemies[i].setSequence(2);
                            enemies[i].landed = true;
                            animating = true;
                        }

                        enemies[i].drawIfVisible(g);
                        enemies[i].advanceFrame();
                        enemies[i].moveLinear(0);
                    } else {
                        // Once every sprite has finished, phase 3 places the explosion on the
                        // target; phase 3 then draws only the explosion.
                        if (allEnemiesDone()) {
                            phase = 3;
                            explosions[0].setSequence(4);
                            explosions[0].setPosition(targets[targetIndex].x, targets[targetIndex].y);
                        }
                        enemies[i].setPosition(targets[targetIndex].x + offsetsX[i], targets[targetIndex].y + 5 + offsetsY[i]);
                        enemies[i].drawIfVisible(g);
                        enemies[i].advanceFrame();
                    }
                }
                break;
            case 3:
                if (explosions[0].isLastFrame()) {
                    nextState = 1;
                    enemies = null;
                }
                explosions[0].drawIfVisible(g);
                explosions[0].advanceFrame();
                break;
        }
    }

    /**
     * Uses only bullets[0]. It starts 10 px left of and 50 px above the hero, holds its frame 2
     * for four frames, then plays animation 1 on the target and ends when that finishes.
     */
    private void runBeamAttack(Graphics g) {
        switch (phase) {
            case 0:
                bullets[0].setSequence(0);
                bullets[0].setPosition(players[heroIndex].x - 10, players[heroIndex].y - 50);
                bullets[0].frameDelay = 5;
                bullets[0].setHidden(true);
                phase++;
                players[heroIndex].setSequence(2);
                players[heroIndex].frameIndex = 8;
                players[heroIndex].frozen = true;
                // Returns early so the shared paint and advanceFrame at the end are skipped in the
                // setup frame.
                return;
            case 1:
                if (bullets[0].isLastFrame()) {
                    // Counts frames after the first animation ends. When it reaches 4 (the test is
                    // > 3) the beam switches to the target and the counter goes back to 0.
                    stepCount++;
                    bullets[0].frameIndex = 2;
                    bullets[0].drawIfVisible(g);
                    if (stepCount > 3) {
                        phase++;
                        stepCount = 0;
                        bullets[0].setSequence(1);
                        bullets[0].setPosition(targets[targetIndex].x, targets[targetIndex].y);
                        bullets[0].setHidden(true);
                    }
                }

                // While a hold is counting, returning keeps frame 2 from being advanced by the
                // shared advanceFrame below. In the frame where the counter resets, control falls
                // through and the new animation is drawn.
                if (stepCount != 0) {
                    return;
                }
                break;
            case 2:
                if (bullets[0].isLastFrame()) {
                    nextState = 1;
                    setSpriteState(heroIndex, 0);
                    players[heroIndex].frozen = false;
                }

                break;
            // Any phase other than 0 to 2 draws nothing.
            default:
                return;
        }
        // Shared drawing for phase 1 before the hold and for phase 2.
        bullets[0].drawIfVisible(g);
        bullets[0].advanceFrame();
    }

    /**
     * Phase 0 only starts playback, so each sprite's animation must already be chosen before the
     * first call. Phase 1 shakes every sprite sideways on its target and ends six frames after all
     * have finished.
     */
    private void runRainAttack(Graphics g) {
        switch (phase) {
            case 0:
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].setHidden(true);
                }
                phase++;
                // Started here and undone by resetShake() when the attack ends.
                setShakeType(2);
                players[heroIndex].setSequence(2);
                players[heroIndex].frameIndex = 8;
                players[heroIndex].frozen = true;
                break;
            case 1:
                if (allEnemiesDone()) {
                    stepCount++;
                    // The counter rises once per frame after every sprite has finished, so the
                    // attack ends on the sixth such frame.
                    if (stepCount > 5) {
                        resetShake();
                        nextState = 1;
                        stepCount = 0;
                        enemies = null;
                        setSpriteState(heroIndex, 0);
                        players[heroIndex].frozen = false;
                    }
                }
                if (enemies != null) {
                    for (int i = 0; i < enemies.length; i++) {
                        // Hidden slots skip only the paint. advanceFrame still runs, so hidden
                        // sprites still finish; otherwise allEnemiesDone could never become true.
                        if (enemyFlags[i][0] != -1) {
                            // A new random x jitter of -8 to 8 is drawn every frame, and y stays
                            // on the target.
                            enemies[i].setPosition(targets[i].x + RandomUtil.range(-8, 8), targets[i].y);
                            enemies[i].drawIfVisible(g);
                        }
                        enemies[i].advanceFrame();
                    }
                }
                break;
        }
    }

    /**
     * The leading enemies.length - targets.length sprites are flyers, and the last targets.length
     * sprites are impact sprites, one per target. With 10 sprites and 3 targets, indices 0 to 6
     * fly, and index 8 lands on targets[1].
     */
    private void runSwarmAttack(Graphics g) {
        switch (phase) {
            case 0:
                offsetsX = new int[enemies.length];
                offsetsY = new int[enemies.length];
                // x and y are needed only as path starts: above the top edge, with x from 170 to
                // 240 and y from -50 to -30.
                int[] x = new int[enemies.length];
                int[] y = new int[enemies.length];
                for (int i = 0; i < enemies.length - targets.length; i++) {
                    enemies[i].setSequence(2);
                    x[i] = RandomUtil.range(170, 240);
                    y[i] = RandomUtil.range(-50, -30);
                    enemies[i].setStart(x[i], y[i]);
                    // Here offsetsX and offsetsY hold each flyer's landing point, not an offset,
                    // so phase 2 can pin a landed sprite there.
                    offsetsX[i] = RandomUtil.range(25, 100);
                    offsetsY[i] = RandomUtil.range(100, 240);
                    enemies[i].setTarget(offsetsX[i], offsetsY[i]);
                    enemies[i].speedFactor = (byte) RandomUtil.range(3, 4);
                    enemies[i].setHidden(true);
                }

                phase++;
                animSpeed = 1;
                deltas = new byte[]{-3, 3, 0, -2, 2, 0};
                players[heroIndex].setSequence(2);

                break;
            case 1:
                if (players[heroIndex].isLastFrame()) {
                    setSpriteState(heroIndex, 0);
                    phase++;
                    break;
                }
                break;
            case 2:
                for (int i = 0; i < enemies.length - targets.length; i++) {
                    // On arrival a flyer calls setShakeType(1), switches to animation 1 with frame
                    // delay 6 and is marked as landed.
                    if (!enemies[i].landed) {
                        if (enemies[i].atTarget()) {
                            setShakeType(1);
                            animating = true;
                            enemies[i].setSequence(1);
                            enemies[i].frameDelay = 6;
                            enemies[i].landed = true;
                        }

                        enemies[i].drawIfVisible(g);
                        enemies[i].advanceFrame();
                        enemies[i].moveLinear(0);
                    } else {
                        // This test is reached only for landed sprites, and it passes once every
                        // flyer has finished. It then resets the shake and starts each impact
                        // sprite on its target.
                        if (leftSwarmDone()) {
                            phase = 3;
                            resetShake();
                            animating = false;
                            for (int j = enemies.length - targets.length; j < enemies.length; j++) {
                                enemies[j].setSequence(1);
                                enemies[j].setPosition(targets[j - (enemies.length - targets.length)].x, targets[j - (enemies.length - targets.length)].y);
                            }
                        }

                        // A landed sprite whose animation has ended is stopped and no longer
                        // drawn.
                        if (enemies[i].isLastFrame()) {
                            enemies[i].setHidden(false);
                        } else {
                            enemies[i].setPosition(offsetsX[i], offsetsY[i]);
                            enemies[i].drawIfVisible(g);
                            enemies[i].advanceFrame();
                        }
                    }
                }

                break;
            case 3:

                // Phase 3 draws only the impact group and ends the attack when all of it has
                // finished.
                if (rightSwarmDone()) {
                    nextState = 1;
                    enemies = null;
                }

                if (enemies != null) {
                    for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                        // Impact sprite i belongs to target i - (enemies.length - targets.length),
                        // so enemyFlags is indexed by that slot.
                        if (enemyFlags[i - (enemies.length - targets.length)][0] != -1) {
                            enemies[i].drawIfVisible(g);
                        }
                        enemies[i].advanceFrame();
                    }
                }
                break;
        }

    }

    /**
     * True when every leading sprite (those before the last targets.length) has finished; it is
     * also true when there are none.
     */
    private boolean leftSwarmDone() {

        for (int i = 0; i < enemies.length - targets.length; i++) {
            if (!enemies[i].isLastFrame()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every one of the last targets.length sprites has finished.
     */
    private boolean rightSwarmDone() {

        for (int i = enemies.length - targets.length; i < enemies.length; i++) {
            if (!enemies[i].isLastFrame()) {
                return false;
            }
        }
        return true;
    }

    /**
     * offsetsY holds four fixed lane heights and offsetsX a jitter table, so at most four leading
     * sprites are supported. The sprites appear at x 155, shake, then fly left along their lanes
     * while bullets[0] draws a band across each lane. Then the impact group plays on the targets.
     */
    private void runChargeAttack(Graphics g) {
        switch (phase) {
            case 0:
                offsetsX = new int[]{-2, -1, 1, 2};
                offsetsY = new int[]{75, 127, 183, 230};
                for (int i = 0; i < enemies.length - targets.length; i++) {
                    enemies[i].setSequence(3);
                    enemies[i].setPosition(155, offsetsY[i]);
                    enemies[i].setHidden(true);
                }
                phase++;
                players[heroIndex].setSequence(2);
                break;
            case 1:
                // The hero's frozen flag is raised once its frame passes 3 and stays set until
                // phase 4 ends the attack.
                if (players[heroIndex].frameIndex > 3) {
                    players[heroIndex].frozen = true;
                }

                if (leftSwarmDone()) {
                    for (int i = 0; i < enemies.length - targets.length; i++) {
                        enemies[i].setSequence(4);
                        enemies[i].setHidden(true);
                    }
                    phase++;
                }

                for (int i = 0; i < enemies.length - targets.length; i++) {
                    enemies[i].drawIfVisible(g);
                    enemies[i].advanceFrame();
                }
                break;
            case 2:
                // Phase 2 lasts six frames, since it ends when stepCount passes 5. On the third
                // and sixth frames each lane is nudged by a random entry of the jitter table.
                stepCount++;

                for (int i = 0; i < enemies.length - targets.length; i++) {
                    if (stepCount % 3 == 0) {
                        enemies[i].setPosition(155, offsetsY[i] + offsetsX[RandomUtil.range(0, offsetsX.length - 1)]);
                    }
                    enemies[i].drawIfVisible(g);
                    enemies[i].advanceFrame();
                }

                if (stepCount > 5) {
                    stepCount = 0;
                    phase++;
                    paused = true;
                    animSpeed = 7;
                    timer = 10;
                    for (int i = 0; i < enemies.length - targets.length; i++) {
                        // Every lane gets the same path from x 155 to -40 and the same speed, 8.
                        enemies[i].setStart(155, offsetsY[i]);
                        enemies[i].setTarget(-40, offsetsY[i]);
                        enemies[i].setHidden(true);
                        enemies[i].speedFactor = 8;
                        bullets[0].setSequence(6);
                        bullets[0].setHidden(true);
                    }
                    players[heroIndex].setSequence(1);
                    players[heroIndex].frameIndex = 4;
                }

                break;
            case 3:

                // bullets[0] is stamped 200 times per lane, at x = 0, 2, ..., 398, which makes a
                // solid horizontal strip. Each stamp also calls advanceFrame.
                for (int i = 0; i < enemies.length - targets.length; i++) {
                    for (int j = 0; j < 200; j++) {
                        bullets[0].setPosition(j << 1, offsetsY[i]);
                        bullets[0].drawIfVisible(g);
                        bullets[0].advanceFrame();
                    }
                }

                for (int i = 0; i < enemies.length - targets.length; i++) {
                    enemies[i].drawIfVisible(g);
                    enemies[i].advanceFrame();
                    enemies[i].moveHorizontalAccelerated();
                    // Once a sprite passes x 120, the band and the sprite change to their impact
                    // animations.
                    if (enemies[i].x < 120) {
                        animating = true;
                        bullets[0].setSequence(7);
                        enemies[i].setSequence(5);
                    }

                    // Only enemies[0] is checked. All lanes share the same path length and speed,
                    // so its path ends together with the others.
                    if (enemies[0].atTargetX()) {
                        phase = 4;
                        for (int j = enemies.length - targets.length; j < enemies.length; j++) {
                            enemies[j].setSequence(1);
                            enemies[j].setPosition(targets[j - (enemies.length - targets.length)].x, targets[j - (enemies.length - targets.length)].y);
                        }
                    }
                }

                break;
            case 4:

                // Puts everything back: targets' x, the hero's frozen flag and pose, and paused and
                // animating.
                if (rightSwarmDone()) {
                    nextState = 1;
                    enemies = null;
                    paused = false;
                    animating = false;
                    for (int i = 0; i < targets.length; i++) {
                        targets[i].x = targets[i].anchorX;
                    }
                    players[heroIndex].frozen = false;
                    setSpriteState(heroIndex, 0);
                }

                if (enemies != null) {
                    for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                        if (enemyFlags[i - (enemies.length - targets.length)][0] != -1) {
                            enemies[i].drawIfVisible(g);
                        }
                        enemies[i].advanceFrame();
                    }
                }
                break;
        }
    }

    /**
     * The front half of enemies is one sprite per party member, 6 px left of that member. The back
     * half is placed on the same members 5 px higher and plays animation 5 and then animation 1.
     * Meanwhile the chosen target recoils 50 px right of its anchor and returns.
     */
    private void runWaveAttack(Graphics g) {
        switch (phase) {
            case 0:
                for (int i = 0; i < enemies.length / 2; i++) {
                    enemies[i].setSequence(0);
                    enemies[i].setPosition(players[i].x - 6, players[i].y);
                    enemies[i].setHidden(true);
                }

                phase++;
                paused = true;
                animSpeed = 2;
                deltas = new byte[]{-2, 2, 1, -1};
                targets[targetIndex].setSequence(1);
                targets[targetIndex].setPosition(targets[targetIndex].anchorX + 50, targets[targetIndex].anchorY);
                break;

            case 1:
                // In phase 1 only the target animates; it returns to its anchor with animation 0
                // before the party effects are drawn.
                if (targets[targetIndex].isLastFrame()) {
                    targets[targetIndex].setPosition(targets[targetIndex].anchorX, targets[targetIndex].anchorY);
                    targets[targetIndex].setSequence(0);
                    phase++;
                    break;
                }
                break;
            case 2:
                if (leftGroupDone()) {
                    phase++;
                    for (int i = enemies.length / 2; i < enemies.length; i++) {
                        enemies[i].setSequence(5);
                        // Back-half sprite i belongs to party member i - half. With 6 sprites,
                        // enemies[4] sits on players[1] and is hidden when
                        // slotFlags[BattleData.partyIds[1]][0] is -1.
                        enemies[i].setPosition(players[i - enemies.length / 2].x, players[i - enemies.length / 2].y - 5);
                        enemies[i].setHidden(true);
                    }
                    alert = true;
                    paused = false;
                }
                for (int i = 0; i < enemies.length / 2; i++) {
                    if (slotFlags[BattleData.partyIds[i]][0] != -1) {
                        enemies[i].drawIfVisible(g);
                    }
                    enemies[i].advanceFrame();
                }
                break;
            case 3:
                // When the first run of the back half has finished, the same sprites are restarted
                // with animation 1; phase 4 waits for that second run.
                if (rightGroupDone()) {
                    phase++;
                    for (int i = enemies.length / 2; i < enemies.length; i++) {
                        enemies[i].setSequence(1);
                        enemies[i].setPosition(players[i - enemies.length / 2].x, players[i - enemies.length / 2].y - 5);
                        enemies[i].setHidden(true);
                    }
                }
                for (int i = enemies.length / 2; i < enemies.length; i++) {
                    if (slotFlags[BattleData.partyIds[i - enemies.length / 2]][0] != -1) {
                        enemies[i].drawIfVisible(g);
                    }
                    enemies[i].advanceFrame();
                }
                break;
            case 4:
                if (rightGroupDone()) {
                    nextState = 1;
                    enemies = null;
                }
                if (enemies != null) {
                    for (int i = enemies.length / 2; i < enemies.length; i++) {
                        if (slotFlags[BattleData.partyIds[i - enemies.length / 2]][0] != -1) {
                            enemies[i].drawIfVisible(g);
                        }
                        enemies[i].advanceFrame();
                    }
                }
                break;
        }
    }

    /**
     * The first enemies.length - players.length sprites go three to a player (index / 3), each
     * raised by a random 0 to 20 px. The last players.length sprites go one per player, 5 px up.
     * With 3 players and 12 sprites, enemies[5] and enemies[10] are both on players[1].
     */
    private void runFinalAttack(Graphics g) {
        switch (phase) {
            case 0:
                for (int i = 0; i < enemies.length - players.length; i++) {
                    enemies[i].setSequence(1);
                    enemies[i].setPosition(players[i / 3].x, players[i / 3].y + RandomUtil.range(-20, 0));
                    enemies[i].setHidden(true);
                }

                for (int i = enemies.length - players.length; i < enemies.length; i++) {
                    enemies[i].setSequence(4);
                    enemies[i].setPosition(players[i - (enemies.length - players.length)].x, players[i - (enemies.length - players.length)].y - 5);
                    enemies[i].setHidden(true);
                }

                phase++;
                // Also clears bossAlert and alert when phase 2 ends the attack.
                startTransition(2, 0);
                animSpeed = 2;
                deltas = new byte[]{-2, 2, 1, -1};
                targets[targetIndex].setSequence(1);
                targets[targetIndex].setPosition(targets[targetIndex].anchorX + 50, targets[targetIndex].anchorY);
                break;

            case 1:
                if (targets[targetIndex].isLastFrame()) {
                    targets[targetIndex].setPosition(targets[targetIndex].anchorX, targets[targetIndex].anchorY);
                    targets[targetIndex].setSequence(0);
                    phase++;
                    alert = true;
                    break;
                }
                break;

            case 2:

                // The attack ends once every sprite of the first group (three per player) has finished.
                boolean firstWaveDone = true;
                for (int i = 0; i < enemies.length - players.length; i++) {
                    if (!enemies[i].isLastFrame()) {
                        firstWaveDone = false;
                        break;
                    }
                }

                if (firstWaveDone) {
                    nextState = 1;
                    enemies = null;
                    bossAlert = false;
                    alert = false;
                }

                if (enemies != null) {
                    for (int i = 0; i < enemies.length - players.length; i++) {
                        // A leading sprite is hidden through the party member it belongs to, index
                        // / 3, which matches its placement in phase 0.
                        if (slotFlags[BattleData.partyIds[i / 3]][0] != -1) {
                            enemies[i].drawIfVisible(g);
                        }
                        enemies[i].advanceFrame();
                    }

                    for (int i = enemies.length - players.length; i < enemies.length; i++) {
                        // Trailing sprites keep advancing, but the end test above does not wait
                        // for them.
                        if (slotFlags[BattleData.partyIds[i - (enemies.length - players.length)]][0] != -1) {
                            enemies[i].drawIfVisible(g);
                        }
                        enemies[i].advanceFrame();
                    }
                }
                break;
        }
    }

    /*
     * Plays scripted battle effects frame by frame, with one private draw method per effect, and each
     * is meant to be called once per frame with the same Graphics. Every method is a small state
     * machine on phase. Case 0 arms the sprites and picks start and target points, the middle cases
     * move, draw and advance them, and the last case sets nextState to 1, often also setting enemies
     * to null. The enemies array is used in two halves: index i below length/2 is a moving piece, and
     * index i + length/2 is the effect sprite paired with it. The int argument n selects the side: 0
     * aims at the targets and poses the hero in players, and any other value aims at the players and
     * plays the recoil sequence on the current target.
     */

    /**
     * Opening effect: each piece slides in from x 0 to a random point, its paired sprite plays at
     * that point, and then both halves play sequences 3 and 1 in place until all the second-half
     * sprites reach their last frames.
     */
    private void drawIntro(Graphics graphics) {
        switch (this.phase) {
            case 0: {
                // Only the first half of enemies gets a landing point, so these arrays are sized
                // to half the array length.
                this.offsetsX = new int[this.enemies.length / 2];
                this.offsetsY = new int[this.enemies.length / 2];
                int i;
                for (i = 0; i < this.enemies.length / 2; ++i) {
                    this.enemies[i].setSequence(2);
                    // The landing x is between 160 and 215 and the row is between 115 and 220. The
                    // piece starts at x 0 on the same row, so it moves only horizontally.
                    this.offsetsX[i] = RandomUtil.range(160, 215);
                    this.offsetsY[i] = RandomUtil.range(115, 220);
                    this.enemies[i].setStart(0, this.offsetsY[i]);
                    this.enemies[i].setTarget(this.offsetsX[i], this.offsetsY[i]);
                    this.enemies[i].speedFactor = (byte)RandomUtil.range(4, 6);
                    // Every sprite armed for drawing gets true here, and a second-half sprite gets
                    // false once it reaches its last frame.
                    this.enemies[i].setHidden(true);
                }
                this.phase = 1;
                this.animSpeed = 3;
                this.deltas = new byte[] { -2, 2, 1, -1 };
                this.startTransition(2, 0);
                // Stays true until the impact stage in phase 2 ends.
                BattleScreen.bossAlert = true;
                this.targets[this.targetIndex].setSequence(1);
                // The target plays sequence 1 shifted 50 pixels right of its anchor. Phase 1 waits
                // for its last frame and then puts it back at the anchor with sequence 0.
                this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX + 50, this.targets[this.targetIndex].anchorY);
                return;
            }
            case 1: {
                // Pieces do not move during this wait, so the target's recoil always finishes
                // before the slide begins.
                if (this.targets[this.targetIndex].isLastFrame()) {
                    this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX, this.targets[this.targetIndex].anchorY);
                    this.targets[this.targetIndex].setSequence(0);
                    this.phase = 2;
                    break;
                }
                break;
            }
            case 2: {
                for (int i = 0; i < this.enemies.length / 2; ++i) {
                    // Once a piece has landed, only its paired sprite is drawn, at the stored
                    // landing point.
                    if (this.enemies[i].landed) {
                        // This is checked before the paired sprite advances, so the phase change
                        // takes effect on the next call while the rest of this frame still draws.
                        if (this.rightGroupDone()) {
                            this.phase = 3;
                            BattleScreen.bossAlert = false;
                        }
                        // A paired sprite on its last frame is no longer drawn, so finished
                        // impacts disappear one by one as the others keep playing.
                        if (this.enemies[i + this.enemies.length / 2].isLastFrame()) {
                            this.enemies[i + this.enemies.length / 2].setHidden(false);
                        }
                        else {
                            this.enemies[i + this.enemies.length / 2].setPosition(this.offsetsX[i], this.offsetsY[i]);
                            this.enemies[i + this.enemies.length / 2].drawIfVisible(graphics);
                            this.enemies[i + this.enemies.length / 2].advanceFrame();
                        }
                    }
                    else {
                        // Only x is tested, which fits because setStart and setTarget share the
                        // same y. Landing switches the paired sprite to sequence 11 and raises
                        // alert.
                        if (this.enemies[i].atTargetX()) {
                            this.enemies[i + this.enemies.length / 2].setSequence(11);
                            this.enemies[i].landed = true;
                            this.alert = true;
                        }
                        this.enemies[i].drawIfVisible(graphics);
                        this.enemies[i].advanceFrame();
                        this.enemies[i].moveHorizontalAccelerated();
                    }
                }
                break;
            }
            case 3: {
                for (int i = 0; i < this.enemies.length / 2; ++i) {
                    // Both halves are placed on the same landing point, so the loop only re-arms
                    // them. It changes no positions that phase 2 had not already used.
                    this.enemies[i].setSequence(3);
                    this.enemies[i].setPosition(this.offsetsX[i], this.offsetsY[i]);
                    this.enemies[i].setHidden(true);
                    this.enemies[i + this.enemies.length / 2].setSequence(1);
                    this.enemies[i + this.enemies.length / 2].setPosition(this.offsetsX[i], this.offsetsY[i]);
                    this.enemies[i + this.enemies.length / 2].setHidden(true);
                    this.phase = 4;
                }
                break;
            }
            case 4: {
                // When every second-half sprite is on its last frame, enemies becomes null. The
                // null check below then skips the draw loop for this and all later calls.
                if (this.rightGroupDone()) {
                    this.nextState = 1;
                    this.enemies = null;
                }
                if (this.enemies == null) {
                    break;
                }
                for (int i = 0; i < this.enemies.length / 2; ++i) {
                    this.enemies[i + this.enemies.length / 2].drawIfVisible(graphics);
                    this.enemies[i + this.enemies.length / 2].advanceFrame();
                    this.enemies[i].drawIfVisible(graphics);
                    this.enemies[i].advanceFrame();
                }
                break;
            }
        }
    }

    /**
     * Rain of pieces: each piece flies from off to the side toward the paired target (n == 0) or
     * player (other n), and an effect sprite then plays 96 pixels above that sprite. Drawing is
     * suppressed for slots whose flag is -1. targets and players must be at least half as long as
     * enemies, because index i is used directly in both.
     */
    private void drawHostTurn(final Graphics graphics, final int n) {
        switch (this.phase) {
            case 0: {
                for (int i = 0; i < this.enemies.length / 2; ++i) {
                    if (n == 0) {
                        this.enemies[i].setSequence(0);
                        // Starts 80 pixels right of the target, at a random height near the top,
                        // and aims 10 to 20 pixels right of the target's own position.
                        this.enemies[i].setStart(this.targets[i].x + 80, RandomUtil.range(-15, 30));
                        this.enemies[i].setTarget(this.targets[i].x + RandomUtil.range(10, 20), this.targets[i].y);
                        this.animSpeed = 1;
                        this.players[this.heroIndex].setSequence(2);
                    }
                    else {
                        this.enemies[i].setSequence(4);
                        // Starts 120 pixels left of the player and aims exactly at the player's
                        // position.
                        this.enemies[i].setStart(this.players[i].x - 120, RandomUtil.range(-15, 20));
                        this.enemies[i].setTarget(this.players[i].x, this.players[i].y);
                        this.animSpeed = 3;
                        this.targets[this.targetIndex].setSequence(1);
                        this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX + 50, this.targets[this.targetIndex].anchorY);
                    }
                    // Each piece gets its own random speed, so with several pieces they land at
                    // different times rather than together.
                    this.enemies[i].speedFactor = (byte)RandomUtil.range(10, 12);
                    this.enemies[i].setHidden(true);
                }
                this.phase = 1;
                this.deltas = new byte[] { 2, -2, 1, -1 };
                return;
            }
            case 1: {
                if (n == 0) {
                    // n == 0 waits for the hero's pose, and other n waits for the target's recoil.
                    // Only then does phase 2 start moving pieces.
                    if (this.players[this.heroIndex].isLastFrame()) {
                        this.phase = 2;
                        this.setSpriteState(this.heroIndex, 0);
                        break;
                    }
                    break;
                }
                else {
                    if (this.targets[this.targetIndex].isLastFrame()) {
                        this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX, this.targets[this.targetIndex].anchorY);
                        this.targets[this.targetIndex].setSequence(0);
                        this.phase = 2;
                        break;
                    }
                    break;
                }
            }
            case 2: {
                for (int i = 0; i < this.enemies.length / 2; ++i) {
                    // A landed piece is no longer drawn; only its paired sprite plays, pinned 96
                    // pixels above the slot's sprite every frame so it follows that sprite.
                    if (this.enemies[i].landed) {
                        if (this.rightGroupDone()) {
                            this.phase = 3;
                            // On entering phase 3 every second-half sprite is restarted on
                            // sequence 1, so the second stage begins from its first frame for all
                            // slots together.
                            for (int j = this.enemies.length / 2; j < this.enemies.length; ++j) {
                                this.enemies[j].setSequence(1);
                                this.enemies[j].setHidden(true);
                            }
                        }
                        if (this.enemies[i + this.enemies.length / 2].isLastFrame()) {
                            this.enemies[i + this.enemies.length / 2].setHidden(false);
                        }
                        else {
                            // n == 0 gates on enemyFlags[i], while other n go through
                            // BattleData.partyIds[i] into slotFlags. Either way the sprite still
                            // advances when it is not drawn, so timing stays the same for every
                            // slot.
                            if (n == 0) {
                                this.enemies[i + this.enemies.length / 2].setPosition(this.targets[i].x, this.targets[i].y - 96);
                                if (this.enemyFlags[i][0] != -1) {
                                    this.enemies[i + this.enemies.length / 2].drawIfVisible(graphics);
                                }
                            }
                            else {
                                this.enemies[i + this.enemies.length / 2].setPosition(this.players[i].x, this.players[i].y - 96);
                                if (this.slotFlags[BattleData.partyIds[i]][0] != -1) {
                                    this.enemies[i + this.enemies.length / 2].drawIfVisible(graphics);
                                }
                            }
                            this.enemies[i + this.enemies.length / 2].advanceFrame();
                        }
                    }
                    else {
                        // Uses atTarget, which checks both axes, because these pieces move
                        // diagonally. The paired sprite gets sequence 12 with frameDelay 3.
                        if (this.enemies[i].atTarget()) {
                            this.enemies[i + this.enemies.length / 2].setSequence(12);
                            this.enemies[i + this.enemies.length / 2].frameDelay = 3;
                            this.enemies[i].landed = true;
                            // Stays true until phase 3 finishes, so a landing in any slot raises
                            // it.
                            this.paused = true;
                            if (n == 0) {
                                this.animating = true;
                            }
                            else {
                                this.alert = true;
                            }
                        }
                        if (n == 0) {
                            // For n == 0 the piece is held on frame 1 and never advanced, so it
                            // shows one still frame while it moves. The other direction does not
                            // set the frame and does not advance it in this branch either.
                            this.enemies[i].frameIndex = 1;
                            if (this.enemyFlags[i][0] != -1) {
                                this.enemies[i].drawIfVisible(graphics);
                            }
                        }
                        else if (this.slotFlags[BattleData.partyIds[i]][0] != -1) {
                            this.enemies[i].drawIfVisible(graphics);
                        }
                        // Movement comes after drawing, so the first frame shows the piece at its
                        // start point.
                        this.enemies[i].moveAccelerated(n);
                    }
                }
                return;
            }
            case 3: {
                // Finishing clears paused, sets nextState, and nulls enemies. The early return
                // keeps the following loop from touching the now-null array.
                if (this.rightGroupDone()) {
                    this.nextState = 1;
                    this.enemies = null;
                    this.paused = false;
                }
                if (this.enemies == null) {
                    return;
                }
                // Walks the second half directly, so i - length/2 gives the slot that indexes
                // targets, players and the flag tables.
                for (int i = this.enemies.length / 2; i < this.enemies.length; ++i) {
                    if (n == 0) {
                        this.enemies[i].setPosition(this.targets[i - this.enemies.length / 2].x, this.targets[i - this.enemies.length / 2].y);
                        if (this.enemyFlags[i - this.enemies.length / 2][0] != -1) {
                            this.enemies[i].drawIfVisible(graphics);
                        }
                    }
                    else {
                        this.enemies[i].setPosition(this.players[i - this.enemies.length / 2].x, this.players[i - this.enemies.length / 2].y);
                        if (this.slotFlags[BattleData.partyIds[i - this.enemies.length / 2]][0] != -1) {
                            this.enemies[i].drawIfVisible(graphics);
                        }
                    }
                    this.enemies[i].advanceFrame();
                }
                break;
            }
        }
    }

    /**
     * Drop effect: four pieces fall in a staggered column onto one sprite, the current target for
     * n == 0 or the hero otherwise, and a single burst plays there. enemies must hold at most
     * eight sprites, because the spreads and start heights have four entries.
     */
    private void drawGuestTurn(final Graphics graphics, final int n) {
        switch (this.phase) {
            case 0: {
                // Start heights 0, -30, -60 and -90 put the pieces at different heights above the
                // top. All fall at speed 5, so they land in order from piece 0 to piece 3.
                final int[] startHeights = { 0, -30, -60, -90 };
                // Horizontal spread around the landed-on sprite: with a target at x 100, the
                // pieces land at x 70, 90, 110 and 130.
                this.offsetsX = new int[] { -30, -10, 10, 30 };
                for (int i = 0; i < this.enemies.length / 2; ++i) {
                    this.enemies[i].setSequence(5);
                    if (n == 0) {
                        this.enemies[i].setStart(this.targets[this.targetIndex].x + this.offsetsX[i], startHeights[i]);
                        this.enemies[i].setTarget(this.targets[this.targetIndex].x + this.offsetsX[i], this.targets[this.targetIndex].y + 4);
                        this.animSpeed = 2;
                        this.players[this.heroIndex].setSequence(2);
                        // For index values 0, 1 and 2 the hero is jumped to the last frame of
                        // sequence 2, so it holds the final pose. Any other value leaves the frame
                        // set by setSequence.
                        switch (BattleData.partyIds[this.heroIndex]) {
                            case 0: {
                                this.players[this.heroIndex].frameIndex = this.players[this.heroIndex].sequences[this.players[this.heroIndex].sequenceIndex].length - 1;
                                break;
                            }
                            case 1: {
                                this.players[this.heroIndex].frameIndex = this.players[this.heroIndex].sequences[this.players[this.heroIndex].sequenceIndex].length - 1;
                                break;
                            }
                            case 2: {
                                this.players[this.heroIndex].frameIndex = this.players[this.heroIndex].sequences[this.players[this.heroIndex].sequenceIndex].length - 1;
                                break;
                            }
                        }
                        // frozen stays true for the whole effect and is cleared in phase 3 together
                        // with the hero's state.
                        this.players[this.heroIndex].frozen = true;
                    }
                    else {
                        this.enemies[i].setStart(this.players[this.heroIndex].x + this.offsetsX[i], startHeights[i]);
                        this.enemies[i].setTarget(this.players[this.heroIndex].x + this.offsetsX[i], this.players[this.heroIndex].y + 4);
                        this.animSpeed = 4;
                        this.targets[this.targetIndex].setSequence(1);
                        this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX + 50, this.targets[this.targetIndex].anchorY);
                    }
                    // One speed for all pieces, so only the start height decides the landing
                    // order.
                    this.enemies[i].speedFactor = 5;
                    this.enemies[i].setHidden(true);
                }
                this.phase = 1;
                this.deltas = new byte[] { 2, -2, 1, -1 };
                return;
            }
            case 1: {
                // n == 0 has no recoil to wait for and goes straight to the drop.
                if (n == 0) {
                    this.phase = 2;
                    break;
                }
                if (this.targets[this.targetIndex].isLastFrame()) {
                    this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX, this.targets[this.targetIndex].anchorY);
                    this.targets[this.targetIndex].setSequence(0);
                    this.phase = 2;
                    break;
                }
                break;
            }
            case 2: {
                for (int i = 0; i < this.enemies.length / 2; ++i) {
                    if (this.enemies[i].landed) {
                        // When every paired sprite has finished, explosions[0] is armed on
                        // sequence 4 at the landed-on sprite and the effect moves to the burst in
                        // phase 3.
                        if (this.rightGroupDone()) {
                            this.phase = 3;
                            this.explosions[0].setSequence(4);
                            if (n == 0) {
                                this.explosions[0].setPosition(this.targets[this.targetIndex].x, this.targets[this.targetIndex].y);
                            }
                            else {
                                this.explosions[0].setPosition(this.players[this.heroIndex].x, this.players[this.heroIndex].y);
                            }
                            this.explosions[0].setHidden(true);
                        }
                        if (this.enemies[i + this.enemies.length / 2].isLastFrame()) {
                            this.enemies[i + this.enemies.length / 2].setHidden(false);
                        }
                        else {
                            if (n == 0) {
                                this.enemies[i + this.enemies.length / 2].setPosition(this.targets[this.targetIndex].x + this.offsetsX[i], this.targets[this.targetIndex].y + 4);
                            }
                            else {
                                this.enemies[i + this.enemies.length / 2].setPosition(this.players[this.heroIndex].x + this.offsetsX[i], this.players[this.heroIndex].y + 4);
                            }
                            this.enemies[i + this.enemies.length / 2].drawIfVisible(graphics);
                            this.enemies[i + this.enemies.length / 2].advanceFrame();
                        }
                    }
                    else {
                        // Only y is tested because setStart and setTarget share the same x. The
                        // paired sprite restarts on sequence 0 at the same spread offset.
                        if (this.enemies[i].atTargetY()) {
                            this.enemies[i + this.enemies.length / 2].setSequence(0);
                            this.enemies[i + this.enemies.length / 2].setHidden(true);
                            this.enemies[i].landed = true;
                            // Called with 1 for each landing, so four landings make four calls.
                            this.setShakeType(1);
                            if (n == 0) {
                                this.animating = true;
                            }
                            else {
                                this.alert = true;
                            }
                        }
                        this.enemies[i].drawIfVisible(graphics);
                        this.enemies[i].advanceFrame();
                        this.enemies[i].moveVerticalAccelerated();
                    }
                }
                return;
            }
            case 3: {
                // The effect ends when the burst reaches its last frame, which also puts the hero
                // back to state 0 and clears frozen. The burst is still drawn on that call.
                if (this.explosions[0].isLastFrame()) {
                    this.nextState = 1;
                    this.enemies = null;
                    this.resetShake();
                    this.animating = false;
                    this.setSpriteState(this.heroIndex, 0);
                    this.players[this.heroIndex].frozen = false;
                }
                this.explosions[0].drawIfVisible(graphics);
                this.explosions[0].advanceFrame();
                break;
            }
        }
    }

    /**
     * Summon effect: displayUnits[0] slides onto the screen, plays in the middle, and a burst
     * plays at 120,170. Then the unit plays its closing sequence at 135,155 while every enemy
     * sprite plays sequence 4 on its paired slot. With n == 0 the unit uses sequences 17, 18 and
     * 19, otherwise 6, 7 and 8.
     */
    private void drawRound(final Graphics graphics, final int n) {
        switch (this.phase) {
            case 0: {
                if (n == 0) {
                    // Slides leftward from x 240 to 150 for n == 0, or rightward from 0 to 90
                    // otherwise, always on row 155.
                    this.displayUnits[0].setSequence(17);
                    this.displayUnits[0].setStart(240, 155);
                    this.displayUnits[0].setTarget(150, 155);
                    this.animSpeed = 9;
                    this.players[this.heroIndex].setSequence(2);
                    switch (BattleData.partyIds[this.heroIndex]) {
                        case 0: {
                            this.players[this.heroIndex].frameIndex = this.players[this.heroIndex].sequences[this.players[this.heroIndex].sequenceIndex].length - 1;
                            break;
                        }
                        case 1: {
                            this.players[this.heroIndex].frameIndex = this.players[this.heroIndex].sequences[this.players[this.heroIndex].sequenceIndex].length - 1;
                            break;
                        }
                        case 2: {
                            this.players[this.heroIndex].frameIndex = this.players[this.heroIndex].sequences[this.players[this.heroIndex].sequenceIndex].length - 1;
                            break;
                        }
                    }
                    this.players[this.heroIndex].frozen = true;
                }
                else {
                    this.displayUnits[0].setSequence(6);
                    this.displayUnits[0].setStart(0, 155);
                    this.displayUnits[0].setTarget(90, 155);
                    this.animSpeed = 2;
                }
                this.displayUnits[0].speedFactor = 7;
                this.displayUnits[0].setHidden(true);
                this.phase = 1;
                this.deltas = new byte[] { 2, -2, 1, -1 };
                return;
            }
            case 1: {
                // On arrival the unit switches to its playing sequence. For other n the target
                // recoil starts only now, not during setup as in the other effects.
                if (this.displayUnits[0].atTargetX()) {
                    this.phase = 2;
                    if (n == 0) {
                        this.displayUnits[0].setSequence(18);
                    }
                    else {
                        this.displayUnits[0].setSequence(7);
                        this.targets[this.targetIndex].setSequence(1);
                        this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX + 50, this.targets[this.targetIndex].anchorY);
                    }
                    this.displayUnits[0].setHidden(true);
                    this.explosions[0].setSequence(5);
                    this.explosions[0].setPosition(120, 170);
                    this.explosions[0].setHidden(true);
                    // The burst is armed here but not drawn until phase 2 has counted past its
                    // first frames.
                    this.startTransition(2, 0);
                }
                this.displayUnits[0].drawIfVisible(graphics);
                this.displayUnits[0].advanceFrame();
                this.displayUnits[0].moveHorizontalAccelerated();
                return;
            }
            case 2: {
                // The target recoil is only restored for other n, since n == 0 never started it.
                if (n != 0 && this.targets[this.targetIndex].isLastFrame()) {
                    this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX, this.targets[this.targetIndex].anchorY);
                    this.targets[this.targetIndex].setSequence(0);
                }
                ++this.stepCount;
                // stepCount goes 1 and then 2 on the first two calls, which show only the unit
                // fixed at 120,155. From the third call the burst is drawn and the unit is not,
                // until the burst's last frame.
                if (this.stepCount > 2) {
                    if (this.explosions[0].isLastFrame()) {
                        BattleScreen.bossAlert = false;
                        this.phase = 3;
                        this.stepCount = 0;
                        if (n == 0) {
                            this.displayUnits[0].setSequence(19);
                        }
                        else {
                            this.displayUnits[0].setSequence(8);
                        }
                        this.displayUnits[0].setPosition(135, 155);
                        this.displayUnits[0].setHidden(true);
                        // Loops over the whole enemies array, not just half, and indexes targets
                        // or players with i, so those arrays must be at least as long as enemies.
                        for (int i = 0; i < this.enemies.length; ++i) {
                            this.enemies[i].setSequence(4);
                            if (n == 0) {
                                this.enemies[i].setPosition(this.targets[i].x, this.targets[i].y + 10);
                                // Per BattleData.partyIds of the hero, sets a follow-up pose. Indexes
                                // 0 and 2 also step the hero 40 pixels left of its anchor, and
                                // phase 3 moves it back once its animation ends.
                                switch (BattleData.partyIds[this.heroIndex]) {
                                    case 0: {
                                        this.players[this.heroIndex].setSequence(1);
                                        this.players[this.heroIndex].frameIndex = 4;
                                        this.players[this.heroIndex].setPosition(this.players[this.heroIndex].anchorX - 40, this.players[this.heroIndex].anchorY);
                                        break;
                                    }
                                    case 1: {
                                        this.players[this.heroIndex].setSequence(2);
                                        this.players[this.heroIndex].frameIndex = 4;
                                        break;
                                    }
                                    case 2: {
                                        this.players[this.heroIndex].setSequence(1);
                                        this.players[this.heroIndex].setPosition(this.players[this.heroIndex].anchorX - 40, this.players[this.heroIndex].anchorY);
                                        this.players[this.heroIndex].frameIndex = 1;
                                        break;
                                    }
                                }
                                this.players[this.heroIndex].frozen = false;
                            }
                            else {
                                this.enemies[i].setPosition(this.players[i].x, this.players[i].y);
                            }
                            this.enemies[i].setHidden(true);
                        }
                    }
                    this.explosions[0].drawIfVisible(graphics);
                    this.explosions[0].advanceFrame();
                    return;
                }
                // Reached only on the first two calls of phase 2.
                this.displayUnits[0].setPosition(120, 155);
                this.displayUnits[0].drawIfVisible(graphics);
                this.displayUnits[0].advanceFrame();
                return;
            }
            case 3: {
                // The hero is restored to its anchor and state 0 as soon as its pose ends, even
                // while the unit is still playing.
                if (n == 0 && this.players[this.heroIndex].isLastFrame()) {
                    this.players[this.heroIndex].setPosition(this.players[this.heroIndex].anchorX, this.players[this.heroIndex].anchorY);
                    this.setSpriteState(this.heroIndex, 0);
                }
                // The unit's last frame starts the final stage. For n == 0 animating is raised,
                // otherwise alert.
                if (this.displayUnits[0].isLastFrame()) {
                    this.phase = 4;
                    if (n == 0) {
                        this.animating = true;
                    }
                    else {
                        this.alert = true;
                    }
                }
                this.displayUnits[0].drawIfVisible(graphics);
                this.displayUnits[0].advanceFrame();
                return;
            }
            case 4: {
                // Finishes once allEnemiesDone reports true. The null check then skips the loop on
                // this and later calls.
                if (this.allEnemiesDone()) {
                    this.nextState = 1;
                    this.enemies = null;
                }
                if (this.enemies == null) {
                    return;
                }
                for (int i = 0; i < this.enemies.length; ++i) {
                    if (n == 0) {
                        if (this.enemyFlags[i][0] != -1) {
                            this.enemies[i].drawIfVisible(graphics);
                        }
                    }
                    else if (this.slotFlags[BattleData.partyIds[i]][0] != -1) {
                        this.enemies[i].drawIfVisible(graphics);
                    }
                    this.enemies[i].advanceFrame();
                }
                break;
            }
        }
    }

    /**
     * Sweep effect: displayUnits[0] crosses the screen at the height of the target (n == 0) or the
     * hero (other n), switches sequence as it passes that sprite, and leaves two bursts there.
     * enemies is not changed by this effect.
     */
    private void drawCatch(final Graphics graphics, final int n) {
        switch (this.phase) {
            case 0: {
                if (n == 0) {
                    this.displayUnits[0].setSequence(22);
                    // Moves leftward from x 240 to -45 for n == 0. The other direction goes from 0
                    // to 285, so both end off the sides of the screen.
                    this.displayUnits[0].setStart(240, this.targets[this.targetIndex].y);
                    this.displayUnits[0].setTarget(-45, this.targets[this.targetIndex].y);
                    this.players[this.heroIndex].setSequence(1);
                }
                else {
                    this.displayUnits[0].setSequence(11);
                    this.displayUnits[0].setStart(0, this.players[this.heroIndex].y);
                    this.displayUnits[0].setTarget(285, this.players[this.heroIndex].y);
                    this.targets[this.targetIndex].setSequence(1);
                    this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX + 50, this.targets[this.targetIndex].anchorY);
                }
                this.displayUnits[0].setHidden(true);
                this.displayUnits[0].speedFactor = 6;
                this.phase = 1;
                // Speed comes from speedFactor 6. animSpeed is 0 for this effect.
                this.animSpeed = 0;
                return;
            }
            case 1: {
                if (n == 0) {
                    if (this.players[this.heroIndex].isLastFrame()) {
                        this.setSpriteState(this.heroIndex, 0);
                        this.phase = 2;
                        break;
                    }
                    break;
                }
                else {
                    if (this.targets[this.targetIndex].isLastFrame()) {
                        this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX, this.targets[this.targetIndex].anchorY);
                        this.targets[this.targetIndex].setSequence(0);
                        this.phase = 2;
                        break;
                    }
                    break;
                }
            }
            case 2: {
                if (n == 0) {
                    // The pass point is 15 pixels before the sprite in the direction of travel.
                    // With a target at x 60 moving left, the switch to sequence 23 happens once x
                    // drops below 75.
                    if (this.displayUnits[0].x < this.targets[this.targetIndex].x + 15) {
                        this.displayUnits[0].setSequence(23);
                        this.phase = 3;
                        this.explosions[0].setSequence(4);
                        this.explosions[0].setPosition(this.targets[this.targetIndex].x, this.targets[this.targetIndex].y);
                        this.explosions[0].setHidden(true);
                        this.animating = true;
                    }
                }
                else if (this.displayUnits[0].x > this.players[this.heroIndex].x - 15) {
                    this.displayUnits[0].setSequence(12);
                    this.phase = 3;
                    this.explosions[0].setSequence(4);
                    this.explosions[0].setPosition(this.players[this.heroIndex].x, this.players[this.heroIndex].y);
                    this.explosions[0].setHidden(true);
                    // timer is set only when the hero is hit, not on the n == 0 path.
                    this.timer = 10;
                    this.alert = true;
                }
                this.displayUnits[0].drawIfVisible(graphics);
                this.displayUnits[0].advanceFrame();
                this.displayUnits[0].moveHorizontalAccelerated();
                return;
            }
            case 3: {
                this.displayUnits[0].drawIfVisible(graphics);
                this.displayUnits[0].advanceFrame();
                this.displayUnits[0].moveHorizontalAccelerated();
                this.explosions[0].drawIfVisible(graphics);
                this.explosions[0].advanceFrame();
                // Once the unit reaches its off-screen end, the burst is re-armed at the hit
                // sprite, 5 pixels lower for a target, and phase 4 only plays it.
                if (this.displayUnits[0].atTargetX()) {
                    this.phase = 4;
                    this.explosions[0].setSequence(4);
                    if (n == 0) {
                        this.explosions[0].setPosition(this.targets[this.targetIndex].x, this.targets[this.targetIndex].y + 5);
                    }
                    else {
                        this.explosions[0].setPosition(this.players[this.heroIndex].x, this.players[this.heroIndex].y);
                    }
                    this.explosions[0].setHidden(true);
                    return;
                }
                break;
            }
            case 4: {
                // nextState is set on the burst's last frame, but phase stays 4, so further calls
                // keep drawing and advancing the burst.
                if (this.explosions[0].isLastFrame()) {
                    this.nextState = 1;
                }
                this.explosions[0].drawIfVisible(graphics);
                this.explosions[0].advanceFrame();
                break;
            }
        }
    }

    /**
     * Closing effect around the hero: displayUnits[0] plays sequence 9 at frameDelay 5 just left
     * of the hero. The current target plays sequence 1 at the same point, and the effect ends on a
     * fixed frame count, not on an animation.
     */
    private void drawFinale(final Graphics graphics) {
        switch (this.phase) {
            case 0: {
                this.displayUnits[0].setSequence(9);
                this.displayUnits[0].frameDelay = 5;
                this.displayUnits[0].setPosition(this.players[this.heroIndex].x - 30, this.players[this.heroIndex].y);
                this.displayUnits[0].setHidden(true);
                this.explosions[0].setSequence(1);
                this.explosions[0].setPosition(this.players[this.heroIndex].x, this.players[this.heroIndex].y);
                this.explosions[0].setHidden(true);
                this.phase = 1;
                // timer is set to 10 here and not read again in this method.
                this.timer = 10;
                this.targets[this.targetIndex].setSequence(1);
                // The target is placed from the hero's anchor, not its own, so its recoil shows 30
                // pixels left of the hero.
                this.targets[this.targetIndex].setPosition(this.players[this.heroIndex].anchorX - 30, this.players[this.heroIndex].anchorY);
                return;
            }
            case 1: {
                // After its sequence ends, the target returns to its own anchor with sequence 0.
                if (this.targets[this.targetIndex].isLastFrame()) {
                    this.targets[this.targetIndex].setPosition(this.targets[this.targetIndex].anchorX, this.targets[this.targetIndex].anchorY);
                    this.targets[this.targetIndex].setSequence(0);
                }
                // explosions[0] is shown only on the unit's last frame, forced to frame 1 and
                // drawn before the unit so the unit draws on top.
                if (this.displayUnits[0].isLastFrame()) {
                    this.explosions[0].frameIndex = 1;
                    this.explosions[0].drawIfVisible(graphics);
                }
                // alert is raised on every call after the unit has left frame 0.
                if (this.displayUnits[0].frameIndex > 0) {
                    this.alert = true;
                }
                this.displayUnits[0].drawIfVisible(graphics);
                this.displayUnits[0].advanceFrame();
                ++this.stepCount;
                // Runs for a fixed count: stepCount is 1 on the first call of phase 1, so
                // nextState is set on the ninth call. The phase does not change, so further calls
                // keep drawing.
                if (this.stepCount > 8) {
                    this.nextState = 1;
                    this.stepCount = 0;
                }
                break;
            }
        }
    }

    /*
     * Drives scripted battle animations one frame at a time. Each private update method is a state
     * machine on the shared phase field. Phase 0 places and arms sprites from the shared pools, and
     * each later call draws them, advances them, and polls isLastFrame or target arrival to move on.
     * The last phase sets nextState to 1, and several methods also release the enemies pool then. The
     * methods share phase, stepCount, subStepCount, completedCount, deltas, animSpeed, alert and
     * animating, so only one sequence may run at a time and it must start in phase 0 with the counters
     * at zero.
     */

    /**
     * Plays a four-phase sequence. The target recoils, then displayUnits[0] plays, then
     * explosions[0] plays, and then nextState becomes 1. Phases 0 and 1 draw nothing, and phase 1
     * only polls the target's frame. This method does not release enemies.
     */
    private void updateBoat(Graphics graphics) {
        switch (phase) {
            case 0:
                displayUnits[0].setSequence(10);
                displayUnits[0].setPosition(players[heroIndex].x - 25, players[heroIndex].y);
                displayUnits[0].setHidden(true);

                explosions[0].setSequence(1);
                explosions[0].setPosition(players[heroIndex].x, players[heroIndex].y - 5);
                explosions[0].setHidden(true);

                phase = 1;
                // Each sequence stores its own pattern and speed on entry. Values left by an
                // earlier sequence are replaced here.
                deltas = new byte[]{-2, 2, -1, 1};
                animSpeed = 4;

                // The target is shifted 50 pixels right of its anchor while playing sequence 1.
                // For example, anchorX 100 draws at 150 until phase 1 snaps it back to 100.
                targets[targetIndex].setSequence(1);
                targets[targetIndex].setPosition(targets[targetIndex].anchorX + 50, targets[targetIndex].anchorY);

                break;

            case 1:
                // This method does not advance the target. It only waits for its last frame and
                // then restores the anchor position and sequence 0.
                if (targets[targetIndex].isLastFrame()) {
                    targets[targetIndex].setPosition(targets[targetIndex].anchorX, targets[targetIndex].anchorY);
                    targets[targetIndex].setSequence(0);
                    phase = 2;

                }
                break;

            case 2:
                // The last-frame check comes before drawing, so the final frame is still drawn on
                // the call that switches to phase 3.
                if (displayUnits[0].isLastFrame()) {
                    phase = 3;

                }
                // alert goes true from the third frame (frameIndex 2) onward, and is set again on
                // every later call in this phase.
                if (displayUnits[0].frameIndex > 1) {
                    alert = true;
                }
                displayUnits[0].drawIfVisible(graphics);
                displayUnits[0].advanceFrame();
                break;

            case 3:
                // phase stays 3 after nextState is set, so further calls keep drawing and
                // advancing the explosion.
                if (explosions[0].isLastFrame()) {

                    nextState = 1;
                }
                explosions[0].drawIfVisible(graphics);
                explosions[0].advanceFrame();
                break;
        }
    }

    /**
     * Splits enemies into a scattered group and a trailing group. The first enemies.length minus
     * the unit count are spread three per unit, where i / 3 picks the unit. The trailing sprites
     * sit one per unit. For example, with 3 targets and 12 sprites, sprites 0 to 8 cluster around
     * targets 0, 1 and 2, and sprites 9 to 11 sit on them. The scattered burst plays first, then
     * the trailing one, and then enemies is released.
     */
    private void updateRound(Graphics graphics, int group) {
        // group：0 在targets上播放特效，1 在players上播放特效
        switch (phase) {
            case 0:
                if (group == 0) {

                    for (int i = 0; i < enemies.length - targets.length; i++) {
                        enemies[i].setSequence(24);
                        // Each scattered sprite gets its own random offset from its unit, between
                        // -10 and 15 in x and between -15 and 15 in y.
                        enemies[i].setPosition(targets[i / 3].x + RandomUtil.range(-10, 15), targets[i / 3].y + RandomUtil.range(-15, 15));
                        enemies[i].setHidden(true);

                    }
                    animSpeed = 9;

                    // Group 0 starts the hero's sequence 2, and phase 1 waits for it to end. Group
                    // 1 instead makes the target recoil, as in updateBoat.
                    players[heroIndex].setSequence(2);
                } else {

                    for (int i = 0; i < enemies.length - players.length; i++) {
                        enemies[i].setSequence(13);
                        enemies[i].setPosition(players[i / 3].x + RandomUtil.range(-15, 10), players[i / 3].y + RandomUtil.range(-15, 15));
                        enemies[i].setHidden(true);

                    }

                    animSpeed = 2;

                    targets[targetIndex].setSequence(1);
                    targets[targetIndex].setPosition(targets[targetIndex].anchorX + 50, targets[targetIndex].anchorY);
                }
                phase = 1;
                deltas = new byte[]{-2, 2, 1, -1};

                break;

            case 1:
                if (group == 0) {
                    if (players[heroIndex].isLastFrame()) {
                        // When group 0 leaves phase 1 it raises animating. Group 1 raises alert
                        // instead.
                        setSpriteState(heroIndex, 0);
                        phase = 2;
                        animating = true;
                    }
                } else {
                    if (targets[targetIndex].isLastFrame()) {
                        targets[targetIndex].setPosition(targets[targetIndex].anchorX, targets[targetIndex].anchorY);
                        targets[targetIndex].setSequence(0);
                        phase = 2;
                        alert = true;

                    }
                }
                break;

            case 2:
                boolean allFinished;
                if (group == 0) {
                    allFinished = true;
                    for (int i = 0; i < enemies.length - targets.length; i++) {
                        if (!enemies[i].isLastFrame()) {
                            allFinished = false;
                            break;
                        }
                    }
                } else {
                    allFinished = true;
                    for (int i = 0; i < enemies.length - players.length; i++) {
                        if (!enemies[i].isLastFrame()) {
                            allFinished = false;
                            break;
                        }
                    }
                }
                // stepCount counts calls on which every scattered sprite reports its last frame.
                // It is not reset on other calls, so four such calls in total (stepCount 1, 2, 3,
                // 4, with 4 > 3) move the sequence to phase 3.
                if (allFinished) {
                    stepCount++;
                    if (stepCount > 3) {
                        stepCount = 0;
                        phase = 3;
                        // 初始化第二阶段
                        if (group == 0) {
                            // Maps a trailing sprite back to its unit. With 12 sprites and 3
                            // targets, i = 10 gives 10 - 9 = 1, so the sprite sits on targets[1].
                            for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                                enemies[i].setSequence(1);
                                enemies[i].setPosition(targets[i - (enemies.length - targets.length)].x, targets[i - (enemies.length - targets.length)].y);
                                enemies[i].setHidden(true);
                            }
                        } else {
                            for (int i = enemies.length - players.length; i < enemies.length; i++) {
                                enemies[i].setSequence(1);
                                enemies[i].setPosition(players[i - (enemies.length - players.length)].x, players[i - (enemies.length - players.length)].y);
                                enemies[i].setHidden(true);
                            }
                        }
                    }
                }
                if (group == 0) {

                    for (int i = 0; i < enemies.length - targets.length; i++) {

                        // Slots flagged -1 are not drawn but still advance. This keeps the
                        // all-finished check able to pass for empty slots.
                        if (enemyFlags[i / 3][0] != -1) {
                            enemies[i].drawIfVisible(graphics);
                        }
                        enemies[i].advanceFrame();
                    }
                } else {
                    for (int i = 0; i < enemies.length - players.length; i++) {
                        // Group 1 translates the player index through BattleData.partyIds before
                        // reading slotFlags. Group 0 reads enemyFlags directly by target index.
                        if (slotFlags[BattleData.partyIds[i / 3]][0] != -1) {
                            enemies[i].drawIfVisible(graphics);
                        }
                        enemies[i].advanceFrame();
                    }
                }
                break;

            case 3:
                boolean allDone;
                if (group == 0) {
                    allDone = true;
                    for (int i = enemies.length - targets.length; i < enemies.length; i++) {
                        if (!enemies[i].isLastFrame()) {
                            allDone = false;
                            break;
                        }
                    }
                } else {
                    allDone = true;
                    for (int i = enemies.length - players.length; i < enemies.length; i++) {
                        if (!enemies[i].isLastFrame()) {
                            allDone = false;
                            break;
                        }
                    }
                }
                // The pool is released as soon as the trailing burst ends. Because every phase
                // reads enemies.length, the method must not be called again until enemies is
                // assigned a new array.
                if (allDone) {
                    nextState = 1;
                    enemies = null;
                }
                // This guard keeps the release on this same call from breaking the drawing loop
                // below.
                if (enemies != null) {
                    if (group == 0) {
                        for (int j = enemies.length - targets.length; j < enemies.length; j++) {

                            if (enemyFlags[j - (enemies.length - targets.length)][0] != -1) {
                                enemies[j].drawIfVisible(graphics);
                            }
                            enemies[j].advanceFrame();
                        }
                    } else {
                        for (int j = enemies.length - players.length; j < enemies.length; j++) {
                            if (slotFlags[BattleData.partyIds[j - (enemies.length - players.length)]][0] != -1) {
                                enemies[j].drawIfVisible(graphics);
                            }
                            enemies[j].advanceFrame();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Runs in five phases: a fan of six sprites is revealed beside the hero, an effect plays, the
     * fan flies left while ten streaming sprites cross the screen and respawn, per-target impacts
     * show, and then everything is released. The loop bounds agree when enemies.length is 16 plus
     * targets.length. Sprites 0 to 5 form the fan, 6 to 15 stream, and 16 onward take one sprite
     * per target. For example, 3 targets need 19 sprites.
     */
    private void updateWitch(Graphics graphics) {

        switch (phase) {
            case 0:
                players[heroIndex].setSequence(2);
                players[heroIndex].frozen = true;

                int mageX = players[heroIndex].x;
                int mageY = players[heroIndex].y;
                // The hero cycles frames 0 to 3 through advanceLoop in phases 1 and 2, instead of
                // playing its sequence once.
                players[heroIndex].setLoopRange(0, 3);

                // 构建6个目标位置
                int[][] targetPositions = new int[][]{
                        {mageX - 25, mageY - 100},
                        {mageX - 25, mageY - 10},
                        {mageX - 45, mageY - 80},
                        {mageX - 45, mageY - 30},
                        {mageX - 65, mageY - 65},
                        {mageX - 65, mageY - 45}
                };
                // The positions are kept so that phase 2 can launch each fan sprite from the exact
                // spot where it was revealed.
                gridData = targetPositions;

                for (int i = 0; i < enemies.length - 10 - targets.length; i++) {
                    enemies[i].setSequence(1);
                    enemies[i].setPosition(targetPositions[i][0], targetPositions[i][1]);
                    enemies[i].setHidden(true);
                }

                // 索引16起的精灵设置为动画4
                for (int i = 16; i < enemies.length; i++) {
                    enemies[i].setSequence(4);
                    enemies[i].setHidden(false);
                }

                phase = 1;
                completedCount = 0;
                deltas = new byte[]{2, -2, 1, -1};
                animSpeed = 1;
                break;

            case 1:
                players[heroIndex].advanceLoop();
                if (completedCount < enemies.length - 10 - targets.length) {
                    // One more fan sprite is revealed every third call. With six fan sprites, the
                    // sixth appears on call 18.
                    if ((++stepCount % 3) == 0) {
                        completedCount++;
                    }
                }
                for (int i = 0; i < completedCount; i++) {
                    enemies[i].drawIfVisible(graphics);
                    enemies[i].advanceFrame();
                }
                // After the whole fan is shown, the sequence holds for six more calls
                // (subStepCount 1 to 6, with 6 > 5) before the effect starts.
                if (completedCount == enemies.length - 10 - targets.length) {
                    subStepCount++;
                    if (subStepCount > 5) {
                        phase = 2;
                        completedCount = 0;
                        subStepCount = 0;
                        stepCount = 0;

                        // effects[2] is placed 40 pixels left of and 50 above the hero, and plays
                        // with a frame delay of 2.
                        effects[2].setSequence(0);
                        effects[2].frameDelay = 2;
                        effects[2].setHidden(true);
                        effects[2].setPosition(players[heroIndex].x - 40, players[heroIndex].y - 50);
                    }
                }
                break;

            case 2:
                players[heroIndex].advanceLoop();
                effects[2].drawIfVisible(graphics);
                effects[2].advanceFrame();
                if (effects[2].isLastFrame()) {
                    players[heroIndex].setSequence(1);
                    players[heroIndex].setPosition(players[heroIndex].anchorX - 60, players[heroIndex].anchorY);
                    // Setting frameIndex after setSequence starts the hero's sequence 1 from its
                    // third frame.
                    players[heroIndex].frameIndex = 2;
                    players[heroIndex].frozen = false;
                    players[heroIndex].setPosition(players[heroIndex].anchorX - 20, players[heroIndex].anchorY);

                    // 设置前6个精灵的移动参数
                    for (int i = 0; i < enemies.length - 10 - targets.length; i++) {

                        // Fan sprites get sequences by position: 0 and 1 use 1, 2 uses 2, 3 uses
                        // 3, and 4 and 5 use 5.
                        switch (i) {
                            case 0:
                                enemies[i].setSequence(1);
                                break;
                            case 1:
                                enemies[i].setSequence(1);
                                break;
                            case 2:
                                enemies[i].setSequence(2);
                                break;
                            case 3:
                                enemies[i].setSequence(3);
                                break;
                            case 4:
                                enemies[i].setSequence(5);
                                break;
                            case 5:
                                enemies[i].setSequence(5);
                                break;
                        }
                        enemies[i].setStart(gridData[i][0], gridData[i][1]);
                        // Each fan sprite keeps its y and flies left from its fan spot to a random
                        // x between -80 and -30, at speed factor 6 or 7 or 8, as returned by
                        // range(6, 8).
                        enemies[i].setTarget(RandomUtil.range(-80, -30), gridData[i][1]);
                        enemies[i].speedFactor = (byte) RandomUtil.range(6, 8);
                        enemies[i].setHidden(true);
                    }

                    // 设置索引6起的精灵的移动参数
                    offsetsY = new int[enemies.length - 6 - targets.length];
                    for (int i = 6; i < enemies.length - targets.length; i++) {
                        enemies[i].setSequence(1);
                        offsetsY[i - 6] = RandomUtil.range(60, 220);
                        // Streaming sprites enter from x 220 to 340 and head left.
                        enemies[i].setStart(RandomUtil.range(220, 340), offsetsY[i - 6]);
                        enemies[i].setTarget(RandomUtil.range(-80, -30), offsetsY[i - 6]);
                        enemies[i].speedFactor = (byte) RandomUtil.range(6, 8);
                        enemies[i].setHidden(true);
                    }

                    phase = 3;
                }
                break;

            case 3:
                // When the hero's sequence ends, it is snapped back to its anchor and handed to
                // setSpriteState with state 0.
                if (players[heroIndex].isLastFrame()) {
                    players[heroIndex].setPosition(players[heroIndex].anchorX, players[heroIndex].anchorY);
                    setSpriteState(heroIndex, 0);
                }
                // 绘制前6个精灵并检查移动完成
                for (int i = 0; i < enemies.length - 10 - targets.length; i++) {
                    // Fan sprites that reach their target x get setHidden(false), but they are
                    // still drawn, advanced and moved on every call.
                    if (enemies[i].atTargetX()) {
                        enemies[i].setHidden(false);
                    }
                    enemies[i].drawIfVisible(graphics);
                    enemies[i].advanceFrame();
                    enemies[i].moveHorizontalAccelerated();
                }

                for (int i = 6; i < enemies.length - targets.length; i++) {
                    // Each arrival respawns the sprite at a new random lane. The respawn target
                    // range is -70 to -20, slightly narrower than the first pass.
                    if (enemies[i].atTargetX()) {
                        setShakeType(1);
                        animating = true;
                        offsetsY[i - 6] = RandomUtil.range(60, 220);
                        enemies[i].setStart(RandomUtil.range(220, 340), offsetsY[i - 6]);
                        enemies[i].setTarget(RandomUtil.range(-70, -20), offsetsY[i - 6]);
                        completedCount++;

                        // Respawns are counted across all streaming sprites. Phase 4 begins after
                        // more than twice enemies.length of them. For example, with 19 sprites the
                        // 39th respawn ends the phase.
                        if (completedCount > (enemies.length << 1)) {
                            phase = 4;
                            completedCount = 0;
                        }
                    } else {
                        enemies[i].drawIfVisible(graphics);
                        enemies[i].advanceFrame();
                        enemies[i].moveHorizontalAccelerated();
                    }
                }

                // animating is raised on the first respawn and stays up. From then on, each impact
                // sprite whose slot is not -1 is pinned onto its target every call.
                if (animating) {
                    for (int j = 16; j < enemies.length; j++) {
                        if (enemyFlags[j - 16][0] != -1) {
                            enemies[j].setPosition(targets[j - 16].x, targets[j - 16].y);
                            enemies[j].setHidden(true);
                            enemies[j].drawIfVisible(graphics);
                            enemies[j].advanceFrame();
                        }
                    }
                }
                break;

            case 4:
                // Cleanup runs on one call: the shake is reset, animating is cleared and the pool
                // is released.
                nextState = 1;
                resetShake();
                animating = false;
                enemies = null;
                break;
        }
    }

    /**
     * All sprites but the last are spread three per player. The last sprite sweeps across a fixed
     * spot twice, then the spread sprites play out, and the pool is released.
     */
    private void updateOpening(Graphics graphics) {
        switch (phase) {
            case 0:
                int[] yOffsetLookup = new int[]{-10, 0, 20};

                //--- 除最后一个以外的精灵setSequence(2)
                for (int i = 0; i < enemies.length - 1; i++) {
                    enemies[i].setSequence(2);
                    // i / 3 picks the player and i % 3 picks a y offset of -10, 0 or 20. For
                    // example, i = 4 sits on player 1 at its own y, with up to 10 pixels of random
                    // x shift.
                    enemies[i].setPosition(players[i / 3].x + RandomUtil.range(-10, 10), players[i / 3].y + yOffsetLookup[i % 3]);
                    enemies[i].setHidden(true);
                }
                //--- 最后一个精灵setSequence(9)
                enemies[enemies.length - 1].setSequence(9);
                enemies[enemies.length - 1].setHidden(true);
                phase = 1;
                deltas = new byte[]{-2, 2, -1, 1};
                animSpeed = 2;

                targets[targetIndex].setSequence(1);
                targets[targetIndex].setPosition(targets[targetIndex].anchorX + 50, targets[targetIndex].anchorY);
                break;

            case 1:
                if (targets[targetIndex].isLastFrame()) {
                    targets[targetIndex].setPosition(targets[targetIndex].anchorX, targets[targetIndex].anchorY);
                    targets[targetIndex].setSequence(0);
                    phase = 2;

                }
                break;

            case 2:
                // The sweeping sprite is drawn at 120, 130, 140, 150 and 160. The counter then
                // reaches 50, which exceeds 40 and resets to 0. Two sweeps (stepCount 2, with 2 >
                // 1) take ten calls and move the sequence to phase 3.
                enemies[enemies.length - 1].setPosition(120 + completedCount, 160);
                enemies[enemies.length - 1].drawIfVisible(graphics);
                completedCount += 10;

                if (completedCount > 40) {
                    completedCount = 0;
                    stepCount++;
                }
                if (stepCount > 1) {
                    stepCount = 0;
                    phase = 3;

                    alert = true;
                    // Spread sprites are armed but not drawn or advanced until phase 3. alert and
                    // startTransition(2, 0) fire once, on the call that switches.
                    startTransition(2, 0);

                }
                break;

            case 3:
                //--- 所有精灵动画播完则设置nextState ---
                boolean allFinished = true;
                // The sweeping sprite is left out of the completion check and of the drawing
                // below.
                for (int k = 0; k < enemies.length - 1; k++) {
                    if (!enemies[k].isLastFrame()) {
                        allFinished = false;
                        break;
                    }
                }
                if (allFinished) {
                    nextState = 1;
                    enemies = null;
                    bossAlert = false;
                }
                //--- 绘制精灵 ---
                if (enemies != null) {
                    for (int k = 0; k < enemies.length - 1; k++) {
                        enemies[k].drawIfVisible(graphics);
                        enemies[k].advanceFrame();
                    }
                }
                break;
        }
    }

    /**
     * Works with enemies split into halves. Main sprite i pairs with companion i + enemies.length
     * / 2. The offset and base arrays hold five entries, so enemies.length / 2 must not exceed 5.
     * The main sprites fly in from the right, then rise off the top, drop back to landing spots
     * and play two closing sequences. Unlike the other methods, this one leaves enemies in place
     * when done.
     */
    private void updateFinale(Graphics graphics) {
        switch (phase) {
            case 0:
                archers[1].setSequence(0);
                archers[1].setPosition(players[heroIndex].x, players[heroIndex].y);
                archers[1].setHidden(true);

                enemies[0].setSequence(1);
                enemies[0].setPosition(players[heroIndex].x, players[heroIndex].y + 2);
                enemies[0].setHidden(true);

                phase = 1;
                break;

            case 1:
                // Trace: frames 0 to 2 leave stepCount at 0 and the archer is drawn. Frame 3 sets
                // it to 1 and then 2, so the archer stops being drawn and enemies[0] starts being
                // shown.
                if (archers[1].frameIndex > 2) {
                    stepCount = 1;
                }
                if (stepCount < 2) {
                    archers[1].drawIfVisible(graphics);
                    archers[1].advanceFrame();
                }
                //--- 当frame为3时stepCount = 2
                if (archers[1].frameIndex == 3) {
                    stepCount = 2;
                }
                if (enemies[0].isLastFrame()) {
                    stepCount = 0;
                    phase = 2;

                    players[heroIndex].setSequence(2);

                    offsetsY = new int[]{5, -35, 40, -45, 50};
                    offsetsX = new int[5];

                    // Each main sprite starts at x 240 in its own lane, 160 plus offsetsY. It
                    // flies to x 60 shifted by up to 10 pixels, and that arrival point is kept in
                    // offsetsX for its companion.
                    for (int i = 0; i < enemies.length / 2; i++) {
                        enemies[i].setSequence(2);
                        enemies[i].setStart(240, 160 + offsetsY[i]);
                        offsetsX[i] = RandomUtil.range(-10, 10);
                        enemies[i].setTarget(60 + offsetsX[i], 160 + offsetsY[i]);
                        enemies[i].speedFactor = (byte) RandomUtil.range(5, 7);
                        enemies[i].elapsedTicks = 1;
                        // landed marks a main sprite that has arrived. It is cleared here so phase
                        // 3 moves every sprite again.
                        enemies[i].landed = false;
                        enemies[i].setHidden(true);

                    }
                }

                if (stepCount > 0) {
                    enemies[0].drawIfVisible(graphics);
                    enemies[0].advanceFrame();
                }
                break;
            case 2:

                if (players[heroIndex].isLastFrame()) {
                    setSpriteState(heroIndex, 0);
                    phase = 3;
                }
                break;

            case 3:

                for (int i = 0; i < enemies.length / 2; i++) {
                    // On arrival, the paired companion is armed with sequence 5 and
                    // startTransition(2, 0) fires, once for each sprite.
                    if (!enemies[i].landed) {
                        if (enemies[i].atTargetX()) {
                            enemies[i + enemies.length / 2].setSequence(5);
                            enemies[i + enemies.length / 2].setHidden(true);
                            enemies[i].landed = true;
                            startTransition(2, 0);
                        }
                        enemies[i].drawIfVisible(graphics);
                        enemies[i].advanceFrame();
                        enemies[i].moveHorizontalAccelerated();
                    } else {
                        // rightGroupDone is polled once per arrived sprite on each call. When it
                        // returns true, every pair is re-armed at once, and the rest of this loop
                        // continues with the new settings.
                        if (rightGroupDone()) {
                            phase = 4;
                            bossAlert = false;
                            // 定义位置数组
                            int[] xBase = new int[]{60, 100, 20, 80, 35};
                            int[] yBase = new int[]{400, 442, 462, 517, 557};

                            // 为每个精灵设置移动参数并初始化对应的精灵
                            for (int j = 0; j < enemies.length / 2; j++) {
                                // 设置主精灵移动参数
                                enemies[j].setSequence(3);
                                enemies[j].setStart(xBase[j], yBase[j]);
                                enemies[j].setTarget(xBase[j], -5);
                                enemies[j].elapsedTicks = 1;
                                enemies[j].speedFactor = 6;
                                enemies[j].setHidden(true);

                                // 初始化对应的精灵
                                enemies[j + enemies.length / 2].setSequence(9);
                                enemies[j + enemies.length / 2].setPosition(
                                        RandomUtil.range(50, 85),
                                        RandomUtil.range(110, 230)
                                );
                                enemies[j + enemies.length / 2].setHidden(true);
                            }
                        }
                        if (enemies[i + enemies.length / 2].isLastFrame()) {
                            enemies[i + enemies.length / 2].setHidden(false);
                        } else {
                            // Until its last frame, a companion stays pinned to its main sprite's
                            // arrival point. After that it is set back with setHidden(false).
                            enemies[i + enemies.length / 2].setPosition(60 + offsetsX[i], 160 + offsetsY[i]);
                            enemies[i + enemies.length / 2].drawIfVisible(graphics);
                            enemies[i + enemies.length / 2].advanceFrame();
                        }
                    }
                }
                break;
            case 4:
                // 更新和绘制精灵
                for (int i = 0; i < enemies.length / 2; i++) {
                    // 先绘制对应的精灵
                    if (enemies[0].y < 320 && enemies[enemies.length / 2 - 1].y > 130) {
                        enemies[i + enemies.length / 2].drawIfVisible(graphics);
                        enemies[i + enemies.length / 2].advanceFrame();
                    }
                    enemies[i].drawIfVisible(graphics);
                    enemies[i].advanceFrame();
                    enemies[i].moveVerticalAccelerated();
                }
                // 检查是否所有精灵已经到达目标
                boolean allAtTarget = true;
                // Only sprites checked before the first one still moving are switched back with
                // setHidden(false).
                for (int i = 0; i < enemies.length / 2; i++) {
                    if (!enemies[i].atTargetY()) {
                        allAtTarget = false;
                        break;
                    }
                    enemies[i].setHidden(false);
                }
                if (allAtTarget) {
                    // 定义位置数组
                    offsetsX = new int[]{70, 120, 15, 90, 45};
                    int[] yBase = new int[]{-100, -125, -145, -200, -140};
                    // 为每个精灵设置移动参数
                    for (int j = 0; j < enemies.length / 2; j++) {
                        //--随机生成y坐标
                        offsetsY[j] = RandomUtil.range(60, 160);
                        enemies[j].setStart(offsetsX[j], yBase[j]);
                        enemies[j].setTarget(offsetsX[j], offsetsY[j]);
                        enemies[j].elapsedTicks = 1;
                        enemies[j].setSequence(4);
                        enemies[j].speedFactor = (byte) RandomUtil.range(5, 8);
                        enemies[j].setHidden(true);
                    }
                    phase = 5;
                }
                break;
            case 5:
                // 更新和绘制精灵
                if (stepCount < 5) {
                    for (int i = 0; i < enemies.length / 2; i++) {
                        enemies[i].drawIfVisible(graphics);
                        enemies[i].advanceFrame();
                        enemies[i].moveVerticalAccelerated();
                        if (enemies[i].atTarget()) {
                            stepCount++;
                            if (stepCount == 1) {
                                setShakeType(1);
                            }
                        }
                    }
                }
                if (stepCount > 4) {
                    // 计数超过4后，将所有精灵切换到序列5
                    for (int i = 0; i < enemies.length / 2; i++) {
                        // Each sprite switches to sequence 5 at its landing spot, and the shake
                        // pattern is swapped for the impact stage.
                        enemies[i].setSequence(5);
                        enemies[i].setPosition(offsetsX[i], offsetsY[i]);
                    }
                    phase = 6;
                    stepCount = 0;
                    animSpeed = 1;
                    deltas = new byte[]{2, -2, 1, -1};
                    animating = true;

                }
                break;
            case 6:

                // When every main sprite finishes sequence 5, each plays sequence 6 drawn 70
                // pixels below its landing spot.
                if (leftGroupDone()) {
                    phase = 7;
                    for (int i = 0; i < enemies.length / 2; i++) {
                        enemies[i].setSequence(6);
                        enemies[i].setPosition(offsetsX[i], offsetsY[i] + 70);
                    }
                }
                for (int i = 0; i < enemies.length / 2; i++) {
                    enemies[i].drawIfVisible(graphics);
                    enemies[i].advanceFrame();
                }
                break;
            case 7:

                // The sequence ends when sequence 6 has played on all main sprites. The shake is
                // reset, animating is cleared, and the pool is kept.
                if (leftGroupDone()) {
                    // 转到下一个状态
                    nextState = 1;
                    resetShake();
                    animating = false;
                }
                for (int i = 0; i < enemies.length / 2; i++) {
                    enemies[i].drawIfVisible(graphics);
                    enemies[i].advanceFrame();
                }
                break;
        }
    }

    /*
     * Runs one battle screen: the attack animations, the damage numbers, the shaking of the sprites,
     * and a shop-style item list with a purchase popup. runRound and updateIntro are stepped once per
     * frame and move through their work using the shared fields phase, stepCount and completedCount.
     * When either one finishes it sets nextState to 1. paintFrame then draws the background, moves
     * targets or party members around their anchor points according to animating, alert, animSpeed,
     * deltas and timer, and draws every actor. loadLevelData fills the static GameMenuScreen list fields,
     * which paintResultList and paintState read later.
     */

    // The first half of enemies are the falling sprites, the second half their impact effects.
    private void runRound(Graphics g) {
		// Phase 0 sets up the wave chosen by stepCount, phase 1 waits for the hero's attack
		// animation to end, and phase 2 moves and swaps the sprites each frame. Wave 0 drops
		// sprites from above. Wave 1 slides them in from the right.
		switch (phase) {
        	case 0:
    		    switch (stepCount) {
				case 0:
                    players[heroIndex].setSequence(2);
					offsetsX = new int[enemies.length / 2];
					offsetsY = new int[enemies.length / 2];
					// Starting x values of 120 to 290 together with y values of -60 to 0 make the
					// sprites begin above the visible area and fall diagonally toward the landing
					// points.
					int[] upStartX = new int[enemies.length / 2];
					for (short j, i = 0; i < enemies.length / 2; i++) {
    					j = (short) (i + enemies.length / 2);
    					enemies[i].setSequence(RandomUtil.range(0, 1));
    					enemies[i].frameDelay = 1;
    					upStartX[i] = RandomUtil.range(120, 290);
    					offsetsX[i] = RandomUtil.range(15, 100);
    					offsetsY[i] = RandomUtil.range(120, 250);
    					enemies[i].setStart(upStartX[i], RandomUtil.range(-60, 0));
    					enemies[i].setTarget(offsetsX[i], offsetsY[i]);
					    enemies[i].speedFactor = (byte) RandomUtil.range(4, 6);
    					// The hidden flags of each pair are flipped together here, on impact and
    					// on respawn, so the two sprites of a pair always hold opposite values.
    					enemies[i].setHidden(true);
    					enemies[i].landed = false;
    					enemies[j].setHidden(false);
					}
					break;
				case 1:
                    players[heroIndex].setSequence(1);
					offsetsX = new int[enemies.length / 2];
					offsetsY = new int[enemies.length / 2];
					for (short j, i = 0; i < enemies.length / 2; i++) {
    					j = (short) (i + enemies.length / 2);
    					enemies[i].setSequence(2);
    					offsetsX[i] = RandomUtil.range(10, 100);
    					offsetsY[i] = RandomUtil.range(70, 220);
    					// The sprite starts at the same y as its target, so wave 1 moves only
    					// along x. That is why it checks atTargetX instead of atTarget.
    					enemies[i].setStart(RandomUtil.range(240, 340), offsetsY[i]);
    					enemies[i].setTarget(offsetsX[i], offsetsY[i]);
    					enemies[i].speedFactor = (byte) RandomUtil.range(4, 6);
    					enemies[i].setHidden(true);
    					enemies[i].landed = false;
    					enemies[j].setHidden(false);
					}
					break;
        		}
    		    // The shake offsets are prepared here, but animating stays false until the first
    		    // impact in phase 2 turns it on.
    		    phase = 1;
                deltas = new byte[]{ 2, -2, 1, -1};
                animSpeed = 1;
    			return;
        	case 1:
    		    // Holds the sprites back until the hero's attack animation reaches its last frame,
    		    // so they only start moving after the swing.
    		    if (players[heroIndex].isLastFrame()) {
    		        phase = 2;
    		        return;
    		    } else break;
        	case 2:
    		    // Puts the hero back to the idle or low-health sequence once the attack animation
    		    // ends. This check runs every frame during the wave.
    		    if (players[heroIndex].isLastFrame()) setSpriteState(heroIndex, 0);
    		    switch (stepCount) {
				case 0:
	                for (short j, i = 0; i < enemies.length / 2; i++) {
						// When landed is false the sprite is still travelling. When it is true, its
						// impact animation is playing.
						if (!enemies[i].landed) {
		                    // On arrival the impact sprite is placed at the landing point with
		                    // sequence 2 and the targets start shaking in mode 1. The travelling
		                    // sprite is not drawn from this frame on.
		                    if (enemies[i].atTarget()) {
		                        j = (short) (i + enemies.length / 2);
		                        enemies[i].setHidden(false);
		                        enemies[j].setHidden(true);
		                        enemies[j].setSequence(2);
		                        enemies[j].setPosition(offsetsX[i],offsetsY[i]);
		                        enemies[i].landed = true;
		                        animating = true;
		        				setShakeType(1);
		                    } else {
	                            enemies[i].drawIfVisible(g);
	                            enemies[i].advanceFrame();
		                        enemies[i].moveAccelerated( 0);
		                    }
						} else {
	            		    // When the impact animation ends, the sprite respawns above the screen
	            		    // with a new random landing point, and the impact is counted.
	            		    if (enemies[i + enemies.length / 2].isLastFrame()) {
		                        j = (short) (i + enemies.length / 2);
		                        enemies[i].landed = false;
	            		        enemies[j].setHidden(false);
	            		        enemies[i].setHidden(true);
	            		        offsetsX[i] = RandomUtil.range(10, 100);
	            		        offsetsY[i] = RandomUtil.range(120, 250);
						        enemies[i].setStart(RandomUtil.range(120, 290), RandomUtil.range(-60, 0));
	            		        enemies[i].setTarget(offsetsX[i],offsetsY[i]);
	            		        completedCount++;
								// The wave ends only when the count goes above enemies.length. For
								// example, with 6 enemies there are 3 pairs, so the seventh
								// finished impact ends the wave and each pair strikes two or three
								// times.
								if (completedCount > enemies.length) {
				    		        phase = 0;
		                            stepCount++;
		                            completedCount = 0;
	            		    		animating = false;
	            		    		// The targets are put back on their anchors because the last
	            		    		// shake offsets would otherwise stay on screen after animating
	            		    		// is cleared.
	            		    		for (short k=0;k<targets.length;k++) {
	            		    			targets[k].setPosition(targets[k].anchorX,targets[k].anchorY);
	            		    		}
		            				resetShake();
								}
		                    }
	                        // The impact sprite is still drawn and advanced in the frame where the
	                        // sprite respawns, which avoids a blank frame.
	                        enemies[i + enemies.length / 2].drawIfVisible(g);
	                        enemies[i + enemies.length / 2].advanceFrame();
						}
	                }
    		        break;
				case 1:
	                for (short j, i = 0; i < enemies.length / 2; i++) {
		                if (!enemies[i].landed) {
                            if (enemies[i].atTargetX()) {
                                j = (short) (i + enemies.length / 2);
                                enemies[i].setHidden(false);
                                enemies[j].setHidden(true);
                                enemies[j].setSequence(2);
                                // Impacts in the horizontal wave are drawn 5 pixels below the
                                // landing point.
                                enemies[j].setPosition(offsetsX[i],offsetsY[i] + 5);
                                enemies[i].landed = true;
                                animating = true;
		        				setShakeType(1);
                            } else {
	                            enemies[i].drawIfVisible(g);
	                            enemies[i].advanceFrame();
                                enemies[i].moveHorizontalAccelerated();
                            }
		                } else {
	            		    if (enemies[i + enemies.length / 2].isLastFrame()) {
		                        j = (short) (i + enemies.length / 2);
		                        enemies[i].landed = false;
	            		        enemies[j].setHidden(false);
	            		        enemies[i].setHidden(true);
	            		        offsetsX[i] = RandomUtil.range(10, 100);
	            		        offsetsY[i] = RandomUtil.range(70, 220);
						        enemies[i].setStart(RandomUtil.range(240, 340), offsetsY[i]);
	            		        enemies[i].setTarget(offsetsX[i],offsetsY[i]);
                                // This branch does not clear the shake. Moving stepCount to 2
                                // makes the check below do that cleanup in the same call.
                                if (++completedCount > enemies.length){
				    		        phase = 0;
		                            stepCount++;
		                            completedCount = 0;
                                }
	                        }
	                        enemies[i + enemies.length / 2].drawIfVisible(g);
	                        enemies[i + enemies.length / 2].advanceFrame();
		                }
	                }
					break;
    		    }
    		    // After both waves the targets are reset and nextState becomes 1. enemies is set
    		    // to null, so a new enemies array is needed before phase 0 can run again.
    		    if (stepCount > 1) {
		    		animating = false;
		    		for (short i=0;i<targets.length;i++) {
		    			targets[i].setPosition(targets[i].anchorX, targets[i].anchorY);
		    		}
    				resetShake();
		            stepCount = 0;
		            nextState = 1;
	            	enemies = null;
    		    }
    		    break;
    		}
	}

    private void updateIntro() {
        switch (phase) {
            case 0:
                players[heroIndex].setSequence(1);
                // The hero steps left from the anchor by a distance set by party id: 60 pixels for
                // id 0, 56 for id 1, 24 for id 2, and no step for other ids.
                switch (BattleData.partyIds[heroIndex]) {
                case 0:
                    players[heroIndex].setPosition(players[heroIndex].anchorX - 60, players[heroIndex].y);
                    break;
                case 1:
                    players[heroIndex].setPosition(players[heroIndex].anchorX - 56, players[heroIndex].y);
                    break;
                case 2:
                    players[heroIndex].setPosition(players[heroIndex].anchorX - 24, players[heroIndex].y);
                    break;
                default:
                    break;
                }
                phase = 1;
                break;
            case 1:
                // Once the attack animation ends, the hero goes back to the anchor and the shared
                // transition starts with the targets shaking.
                if (players[heroIndex].isLastFrame()) {
                    setSpriteState(heroIndex, 0);
                    players[heroIndex].setPosition(players[heroIndex].anchorX, players[heroIndex].anchorY);
                    phase = 2;
                    startTransition(3, 0);
                    deltas = new byte[]{ 2, -2, 1, -1};
                    animating = true;
                    animSpeed = 1;
                }
                break;
            // Reached only through the counter below, which then stops because phase is set back
            // to 0.
            case 15:
                animating = false;
                bossAlert = false;
                phase = 0;
                nextState = 1;
                break;
        }
        // From phase 2 on, every call adds one to phase. The call that finishes phase 1 moves it
        // straight to 3, and twelve more calls reach 15, so the shake lasts about thirteen frames.
        if (phase > 1)
            phase++;
    }

    // Fills the shop list with the last item list and its prices.
    private static void loadLevelData() {
        GameMenuScreen.visibleRows = 4;
        // The chained assignment stores the last list in slotIds and uses its first item id as the
        // item whose description is shown.
        GameMenuScreen.selectedId = (short) (GameMenuScreen.slotIds = GameData.shopItemLists[GameData.shopItemLists.length - 1])[0];
        GameMenuScreen.priceList = new short[GameMenuScreen.slotIds.length];
        for (int i = 0; i < GameMenuScreen.priceList.length; i++) {
            // The unit price is column 6 of each item's stat row, stored at the same index as the
            // slot, so priceList[row] always matches slotIds[row].
            GameMenuScreen.priceList[i] = GameData.itemData[GameMenuScreen.slotIds[i]][6];
        }
        GameMenuScreen.listLength = (byte) GameMenuScreen.slotIds.length;
    }

    private void paintState(Graphics g) {
        // Each branch draws the whole list first, so the popups appear on top of it.
        switch (nextState) {
            case 0:
                paintResultList(g);
                return;
            case 1:
                paintResultList(g);
                GameMenuScreen.getInstance();
                GameMenuScreen.drawFilledBox(g, 5652020, 13227903, 60, 140, 120, 50);
                // (GameCanvas.frameCounter >> 2) % 2 switches between 0 and 1 every four frames, and
                // the shift by 1 turns that into 0 or 2 pixels. The two arrows therefore bob
                // toward each other and back.
                Painter.drawClippedImage(g, GameMenuScreen.getInstance().arrowImage, 0, 0, 16, 16, 0, 62 + ((GameCanvas.frameCounter >> 2) % 2 << 1), 157);
                Painter.drawClippedImage(g, GameMenuScreen.getInstance().arrowImage, 0, 0, 16, 16, 1, 164 - ((GameCanvas.frameCounter >> 2) % 2 << 1), 157);
                for (int i = 0; i <= 1; i++) {
                    GameMenuScreen.getInstance().paintIconRow(g, 2299174, 5, i + 2, 85, 148 + i * 20);
                }
                Painter.drawText(g, String.valueOf(GameMenuScreen.optionIndex), 120, 145, 0, 2299174);
                // The total shown is the unit price of the highlighted item times the chosen
                // quantity.
                Painter.drawText(g, String.valueOf(GameMenuScreen.priceList[GameMenuScreen.itemIndex] * GameMenuScreen.optionIndex), 120, 166, 0, 2299174);
                return;
            case 2:
                paintResultList(g);
                // The message shows for 24 frames. On the 25th the popup closes and the counter
                // resets.
                if (++timerCounter < 25) {
                    String text = null;
                    switch (purchaseResult) {
                        case 1:
                            text = "购买成功!";
                            break;
                        case 2:
                            text = "金钱不够!";
                            break;
                    }
                    MessageDialog.getInstance().show(-7, text.toCharArray());
                } else {
                    nextState = 0;
                    timerCounter = 0;
                    GameScene.getInstance().popupVisible = false;
                    // Only the not-enough-money result goes on to the option menu and switches the
                    // game to state 7. A successful purchase returns to the list.
                    if(purchaseResult == 2){
                        PurchaseState.getInstance().setSelectedOption(2);
                        PurchaseState.getInstance().start(PurchaseState.getInstance().initialOne, 2);
	                    GameScene.getInstance().setState(7);
                    }
                }
                return;
        }
    }

    private static void paintResultList(Graphics g) {
        GameMenuScreen.getInstance().paintBanner(g, 0);
        Painter.drawRotatedImage(g, GameMenuScreen.buttonImages[0], 0, 100, 60, 0);
        Painter.drawClippedImage(g, GameMenuScreen.buttonImages[2], 0, 22, 24, 11, 0, 107, 63);
        GameMenuScreen.getInstance().paintFrame(g, 3, 9010247, 40, 80, 156, 115);
        GameMenuScreen.getInstance().paintListRows(g, 14139263, 6970685, 4, GameMenuScreen.cursorRow, 43, 82, 144, 25);
        GameMenuScreen.getInstance().paintGold(g);

        // Draws at most visibleRows rows starting from scrollTop and stops at the last item, with
        // rows 27 pixels apart. For example, with scrollTop 2, row 3 is drawn at y 137.
        for (int row = GameMenuScreen.scrollTop; row < GameMenuScreen.scrollTop + GameMenuScreen.visibleRows && row <= GameMenuScreen.listLength - 1; ++row) {
            int color;
            // The highlighted row uses its own color, chosen by comparing against itemIndex.
            if (GameMenuScreen.itemIndex == row)
                color = 5588531;
            else
                color = 16318132;
            byte itemId = GameMenuScreen.slotIds[row];
            Painter.drawText(g, GameData.itemNames[itemId], 80, 110 + (row - GameMenuScreen.scrollTop) * 27, Graphics.BOTTOM | Graphics.HCENTER, color);
            Painter.drawText(g, String.valueOf(GameMenuScreen.priceList[row]), 142, 112 + (row - GameMenuScreen.scrollTop) * 27, Graphics.BOTTOM | Graphics.HCENTER, color);
        }

        MenuScreen.drawScrollbar(g, 202, 92, 90, GameMenuScreen.listLength, GameMenuScreen.itemIndex, 0);
        GameMenuScreen.getInstance().paintFrame(g, 1, 5588521, 35, 198, 166, 50);
        GameMenuScreen.getInstance();
        // The description comes from selectedId, not from itemIndex, so it follows whatever set
        // that field last.
        GameMenuScreen.drawWrappedText(g, 14605268, GameData.itemDescriptions[GameMenuScreen.selectedId], 38, 200, 160, 0);
    }

    private void computeDistances() {
		actedThisTurn = new boolean[targets.length];
        targetRange = 1;
        phase = 0;
	    damages = new short[targets.length];
        // Every target is measured against the same attack value, three times the sum of the
        // hero's two stats.
        int base = 3 * (getMemberAttack(heroIndex, 0) + findUnitStat(heroIndex, 0, 0, 1));
        for (int i = 0; i < damages.length; i++) {
            // Skipped slots keep damage 0 and get no floating number.
            if(enemyFlags[i][0] == -1) {
            	continue;
        	}
            short defense = (short) getEnemyDefense(i, 0);
            // For example, an attack value of 60 against a defense of 70 gives -10, which the next
            // line replaces with 15.
            damages[i] = (short) (base - defense);
            // non-positive damage falls back to 15
            damages[i] = damages[i] <= 0 ? 15 : damages[i];
        	addFloatText(4, damages[i], targets[i].x, targets[i].y - frameDelay);
        }
        // The damage values are stored in damages before createEffects(0) is called.
        createEffects(0);
    }

    private void updateSpriteStates() {
        byte j;
        for (int i = 0; i < players.length; i++) {
            j = BattleData.partyIds[i];
            // Sequence 4 is used when the value reaches 0. Sequence 3 is used below a quarter of
            // stat column 4; for example, a stat of 200 gives a cutoff of 50. Otherwise sequence 0
            // is used.
            if (BattleData.maxHp[j] <= 0) {
                players[i].setSequence(4);
            } else if (BattleData.maxHp[j] < BattleData.actorStats[j][4] * 25 / 100) {
                players[i].setSequence(3);
            } else {
                players[i].setSequence(0);
            }
        }
    }

    private void setSpriteState(int index, int var) {
        // Uses the same quarter cutoff as updateSpriteStates but has no zero-health case, so a
        // fallen member also gets sequence 3 here.
        if (BattleData.maxHp[BattleData.partyIds[index]] < BattleData.actorStats[BattleData.partyIds[index]][4] * 25 / 100)
            players[index].setSequence(3);
        else
            players[index].setSequence(0);
    }

    private void paintFrame(Graphics g) {
        // While paused, the 240 by 320 screen is cleared to black and the background and
        // transition are skipped. The actors are still drawn.
        if (paused) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        } else {
            switch (moveMode) {
                case 1:
                    // Each frame uses the next entry of shakeOffsets along the axis chosen by
                    // moveMode, and bgIndex wraps to 0 after the last entry.
                    backgroundY = shakeOffsets[bgIndex];
                    bgIndex = ++bgIndex > shakeOffsets.length - 1 ? 0 : bgIndex;
                    break;
                case 2:
                    backgroundX = shakeOffsets[bgIndex];
                    bgIndex = ++bgIndex > shakeOffsets.length - 1 ? 0 : bgIndex;
                    break;
            }
            g.drawImage(backImage, backgroundX, backgroundY, 0);

            if (bossAlert) {
                drawTransition(g);
            }
        }
        // shake or shift the targets
        if (animating) {
            // Modes 1 and 6 pick random offsets every second frame, for all targets or only the
            // chosen one. Modes 2, 3, 9 and 10 step through deltas, holding each value for two
            // frames. Modes 4, 7 and 8 shift by timer, and mode 5 raises the target by up to 10
            // pixels.
            switch (animSpeed) {
                case 0:
                    // Mode 0 only moves the chosen target 10 pixels left of its anchor. Its y is
                    // left as it was.
                    targets[targetIndex].x = targets[targetIndex].anchorX - 10;
                    break;
                case 1:
                    ++frameCounter;
                    if (frameCounter % 2 == 0) {
                        for (int i = 0; i < targets.length; i++) {
		                            targets[i].x = targets[i].anchorX + deltas[RandomUtil.range(0, deltas.length - 1)];
		                            targets[i].y = targets[i].anchorY + deltas[RandomUtil.range(0, deltas.length - 1)];
                        }
                    }
                    break;

                case 2:
                    ++frameCounter;
                    // With deltas {2, -2, 1, -1}, x goes anchor+2, +2, -2, -2, +1, +1, -1, -1 and
                    // then repeats.
                    targets[targetIndex].x = targets[targetIndex].anchorX + deltas[timer];
                    if (frameCounter % 2 == 0)
                        timer = ++timer > deltas.length - 1 ? 0 : timer;
                    break;
                case 3:
                    ++frameCounter;
                    targets[targetIndex].y = targets[targetIndex].anchorY + deltas[timer];
                    if (frameCounter % 2 == 0)
                        timer = ++timer > deltas.length - 1 ? 0 : timer;
                    break;
                case 4:
                    targets[targetIndex].y = targets[targetIndex].anchorY  - timer;
                    break;
                case 5:
                    targets[targetIndex].y = targets[targetIndex].anchorY - timer;
                    timer++;
                    if (timer > 10)
                    	timer = 10;
                    break;
                case 6:
		            ++frameCounter;
                    if (frameCounter % 2 == 0) {
		                targets[targetIndex].x = targets[targetIndex].anchorX + deltas[RandomUtil.range(0, deltas.length - 1)];
		                targets[targetIndex].y = targets[targetIndex].anchorY + deltas[RandomUtil.range(0, deltas.length - 1)];
                    }
		        	break;
                case 7:
                    for (int i = 0; i < targets.length; i++) {
                            targets[i].x = targets[i].anchorX - timer;
                    }
                    break;
                case 8:
		        	for (byte i = 0; i < targets.length; i++) {
		        		targets[i].y = targets[i].anchorY - timer;
		        	}
		            break;
		        case 9:
		            ++frameCounter;
		            for (byte i = 0; i < targets.length; i++) {
		        		targets[i].x = targets[i].anchorX + deltas[timer];
		            }
		            if (frameCounter % 2 == 0)
		                timer = ++timer > deltas.length - 1 ? 0 : timer;
		        	break;
		        case 10:
		            ++frameCounter;
		            for (byte i = 0; i < targets.length; i++) {
		        		targets[i].y = targets[i].anchorY + deltas[timer];
		            }
		            if (frameCounter % 2 == 0)
		                timer = ++timer > deltas.length - 1 ? 0 : timer;
		        	break;
            }

        }
        // The party version works the same way: modes 0 and 1 shift the hero by timer, and modes 2
        // to 4 step through deltas.
        if (alert) {
            switch (animSpeed) {
                case 0:
                    players[heroIndex].x = players[heroIndex].anchorX + timer;
                    break;
                case 1:
                    players[heroIndex].y = players[heroIndex].anchorY + timer;
                    break;
                case 2:
                    ++frameCounter;
                    for (int i = 0; i < players.length; i++) {
                        if (slotFlags[BattleData.partyIds[i]][0] == -1)
                            continue;
                        players[i].x = players[i].anchorX + deltas[timer];
                    }
                    if (frameCounter % 2 == 0)
                        timer = ++timer > deltas.length - 1 ? 0 : timer;
                    break;
                case 3:
    		        ++frameCounter;
                    for (int i = 0; i < players.length; i++) {
                        if (slotFlags[BattleData.partyIds[i]][0] == -1)
                            continue;

                        players[i].x = players[i].anchorX + deltas[timer];
                        players[i].y = players[i].anchorY + deltas[timer];
                    }
                    if (frameCounter % 2 == 0)
                        timer = ++timer > deltas.length - 1 ? 0 : timer;
                    break;
                case 4:
                    ++frameCounter;
                    players[heroIndex].x = players[heroIndex].anchorX + deltas[timer];
                    if (frameCounter % 2 == 0)
                        timer = ++timer > deltas.length - 1 ? 0 : timer;
                    break;
            }

        }

        // Actors are drawn in array order, so the sort must come before the drawing loop.
        sortActorsByY();

        for (int i = 0; i < actors.length; i++) {
            // Frozen actors keep their current frame but are still drawn.
            if (!actors[i].frozen)
                actors[i].advanceFrame();
            actors[i].drawIfVisible(g);
        }

        // The message line and the phase overlay are drawn last so they stay above the actors.
        // They are left out when drawMode is not 0.
        if (battleStep != 8 && GameScene.getInstance().drawMode == 0) {
            Painter.drawText(g, message, 120, 5 + GameFonts.fontHeight, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff);
            paintByPhase(g);
        }
    }

    /**
     * Draws a 70-pixel-high frame across the full 240-pixel width, starting at y 250.
     */
    public static void paintBanner(Graphics g) {
        GameMenuScreen.getInstance().paintFrame(g, 0, 5717299, 0, 250, 240, 70);
    }

    /*
     * Runs a turn-based battle screen. update() dispatches on mode. Mode 0 builds the battle one step
     * per frame by advancing battleStep: party sprites, enemy setup, images, then a combined actor
     * list.
     * Mode 1 moves a cursor among present party members, mode 2 runs the per-member command menu and
     * its sub-screens, and mode 3 calls updateBattle. paintByPhase draws the bottom panel chosen by
     * actionCounter. The stages share heroIndex and targetIndex, the -1 markers in column 0 of
     * slotFlags and enemyFlags, and the damage results that planAttack leaves for addFloatText.
     */

	/**
	 * Draws the banner first, then one of three panels: 0 shows the acting member's three stat
	 * rows and portrait, 1 shows the selected target, 2 shows every party member.
	 */
	private void paintByPhase(Graphics g) {
		paintBanner(g);
		switch (actionCounter) {
		case 0: {
			byte partyIdx = heroIndex;
			// While battleStep is 5 and nextState is 1, the panel shows focusIndex's slot
			// instead of the hero's.
			if (battleStep == 5 && nextState == 1)
				partyIdx = focusIndex;
			byte enemyId = BattleData.partyIds[partyIdx];

			// Each of the three rows passes i as the stat column; getStat with 0 gives the drawn
			// current value and with 1 the maximum.
			for (int i = 0; i < 3; i++) {
				Painter.drawRotatedImage(g, frameImages[0], 0, 5, 258 + i * 20,
						0);
				Painter.drawRotatedImage(g, frameImages[1], 0,
						5 + frameImages[0].getWidth(), 270 + i * 20, 0);
				Painter.drawClippedImage(g, barBackground, 0, i * 11, 25, 11, 0,
						8, 260 + i * 20);
				int hp = BattleData.getInstance().getStat(enemyId, 0, i);
				int firstLength = BattleData.getInstance().getStat(enemyId, 1, i);

				Painter.drawClippedImage(g, GameData.digitImages[2], 60, 0, 5, 7,
						0, 65, 262 + i * 20);
				Painter.drawDigits(g, hp, 65, 262 + i * 20, 2, Graphics.TOP | Graphics.RIGHT);
				Painter.drawDigits(g, firstLength, 70, 262 + i * 20, 2, Graphics.TOP | Graphics.LEFT);
				// Scales the current value to a 51-pixel bar, e.g. 30 of 120 gives 30 * 51 / 120 =
				// 12 pixels.
				int barWidth = hp * 51 / firstLength;
				GameMenuScreen.getInstance()
						.paintBar(g, 98, 263 + i * 20, i, barWidth, 0, 0);
			}

			Painter.drawRotatedImage(g, fightFrameImage, 0, 152, 258, 0);
			Painter.drawRotatedImage(g, GameMenuScreen.headImages[enemyId], 0,
					180, 318, Graphics.BOTTOM | Graphics.HCENTER);
			Painter.drawRotatedImage(g, frameImages[2], 0,
					235 - frameImages[2].getWidth(), 258, 0);

			GameMenuScreen.getInstance().paintIconRow(g, 0x4A452C, 6, enemyId, 221, 262);
			return;
		}
		case 1: {
			int selectedRow;
			// skip to the next target that is still present
			for (int i = 0; i < targets.length; i++) {
				// The loop runs at most targets.length times with wraparound, so if no target is
				// present targetIndex returns to its starting value and selectEnemy is not called.
				if (enemyFlags[targetIndex][0] != -1) {
					selectEnemy(targetIndex);
					break;
				}

				targetIndex++;
				if (targetIndex > targets.length - 1)
					targetIndex = 0;
			}
			selectedRow = targetIndex;

			unitsAlt[selectedRow].setPosition(50, 316);
			unitsAlt[selectedRow].setSequence(0);
			unitsAlt[selectedRow].drawIfVisible(g);
			Painter.drawText(g, lastSkillName, 155, 278, Graphics.BOTTOM | Graphics.HCENTER, 0xC7B0A6);
			GameMenuScreen.getInstance().paintIconRow(g, 0xF8FBB7, 3, 0, 120, 280);
			Painter.drawDigits(g, attack, 155, 282, 1, 0);
			GameMenuScreen.getInstance().paintIconRow(g, 0xF8FBB7, 3, 6, 120, 298);
			Painter.drawClippedImage(g, GameData.digitImages[2], 60, 0, 5, 7, 0, 166, 298);
			speed = stats[selectedRow][4];
			Painter.drawDigits(g, speed, 165, 298, 2, Graphics.TOP | Graphics.RIGHT);
			Painter.drawDigits(g, spawnHp[selectedRow], 170, 298, 2, Graphics.TOP | Graphics.LEFT);
			// Same 51-pixel scaling; a present target whose share rounds down, e.g. 3 * 51 / 200 =
			// 0, still gets a 2-pixel bar.
			int barWidth = speed * 51 / spawnHp[selectedRow];
			if (enemyFlags[selectedRow][0] != -1 && barWidth <= 0)
				barWidth = 2;
			GameMenuScreen.getInstance().paintBar(g, 146, 306, 0, barWidth, 0, 0);
			break;
		}
		case 2:
			for (byte i = 0; i < BattleData.partyIds.length; i++) {
				byte id = BattleData.partyIds[i];
				// effectImage is the grayscale copy of frameImage, so members with maxHp at or
				// below 0 get a gray icon; each member's icon is the 21-pixel strip at row id *
				// 21.
				Image iconImage = BattleData.maxHp[id] <= 0 ? effectImage
						: frameImage;
				Painter.drawClippedImage(g, iconImage, 0, id * 21, 50, 21, 0,
						16 + i * 80, 253);
				for (byte s = 0; s < 3; s++) {
					GameMenuScreen.getInstance().paintIconRow(g, 0xF8FBB7, 3, s + 3, 10 + i * 78,
							275 + s * 15);
				}
				int characterLevel;
				for (int k = 0; k < 3; k++) {
					characterLevel = BattleData.getInstance().getStat(id, 0, k);
					int maxStats = BattleData.getInstance().getStat(id, 1, k);
					Painter.drawClippedImage(g, GameData.digitImages[2], 60, 0, 5, 7, 0, 55 + i * 78, 278 + k * 15);
					Painter.drawDigits(g, characterLevel, 55 + i * 78, 278 + k * 15, 2, Graphics.TOP | Graphics.RIGHT);
					Painter.drawDigits(g, maxStats, 60 + i * 78, 278 + k * 15, 2, Graphics.TOP | Graphics.LEFT);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Clears per-turn flags and counters and puts every party sprite back to the frame delay of 2
	 * it was created with.
	 */
	private void resetTurn() {
		subStep = 0;
		applyGroupDamage = false;
		defendActive = false;
		frameCounter = 0;
		timer = 0;
		for (int i = 0; i < players.length; i++) {
			players[i].frameDelay = 2;
		}
	}

	private void syncPositions() {
		for (int i = 0; i < targets.length; i++) {
			targets[i].x = targets[i].anchorX;
			targets[i].y = targets[i].anchorY;
		}
	}

	/**
	 * Only members not marked -1 in slotFlags are reset to sequence 0 and moved back to their
	 * anchors.
	 */
	private void refreshPartyPositions() {
		for (int i = 0; i < players.length; i++) {
			if (slotFlags[BattleData.partyIds[i]][0] != -1) {
				setSpriteState(i, 0);
				players[i].setPosition(players[i].anchorX, players[i].anchorY);
			}
		}
	}

	public final void update() {
		switch (mode) {
		case 0: // state 0: battle initialization, one step per frame
			// battleStep is incremented after the switch, so each step takes one frame; steps with no
			// case (2 and 3) still take a frame.
			switch (battleStep) {
			case 0:
				GameCanvas.getInstance().setSkipSleep(true);
				GameCanvas.getInstance().blockTransition = false;
				GameScene.getInstance().popupVisible = false;
				break;
			case 1:
				Music.stop();
				break;
			case 4:
				if (GameScene.getInstance().transitioning) {
					GameScene.getInstance().screenShake = true;
					GameScene.getInstance().transitioning = false;
				}
				break;
			case 5:
				heroIndex = targetIndex = 0;
				gameOver = false;

				players = new SpriteActor[BattleData.partyIds.length];
				dropTable = new short[players.length][2];

				for (int i = 0; i < players.length; i++) {
					byte characterId = BattleData.partyIds[i];
					// Offsets come from the table row for the party size, so the party must have 1
					// to 3 members. For example, with two members the second lands at (65 + 120,
					// 55 + 160) = (185, 215), which is also stored as its anchor.
					dropTable[i][0] = (short) (rightFormations[players.length - 1][i][0]
							+ 120);
					dropTable[i][1] = (short) (rightFormations[players.length - 1][i][1]
							+ 160);
					players[i] = AnimatedSprite.load("/u/h" + characterId);

					frameImage = RandomUtil.loadImage("/u/fh");
					// The grayscale copy is what paintByPhase uses for members with maxHp at or
					// below 0.
					effectImage = GameMenuScreen.toGrayscale(frameImage);

					players[i].setPosition(dropTable[i][0], dropTable[i][1]);
					players[i].frameDelay = 2;
					players[i].setAnchor(dropTable[i][0], dropTable[i][1]);

					BattleData.getInstance();
					BattleData.computeStats(characterId);

					// clamp current values to the member's maximums
					if (BattleData.maxHp[characterId] > BattleData.actorStats[characterId][4]) {
						BattleData.maxHp[characterId] = BattleData.actorStats[characterId][4];
					}
					if (BattleData.maxMp[characterId] > BattleData.actorStats[characterId][3]) {
						BattleData.maxMp[characterId] = BattleData.actorStats[characterId][3];
					}
				}

				updateSpriteStates();
				break;
			case 6:
				loadSprites();
				break;
			case 7:
				initEnemies();
				break;
			case 8:
				loadImages();
				break;
			case 9:
				// Targets come first and players after; targets must already exist, which depends
				// on the earlier init steps having run.
				actors = new SpriteActor[targets.length + players.length];
				byte actorIdx = 0;
				for (int i = 0; i < targets.length; i++) {
					actors[actorIdx++] = targets[i];
				}
				for (int i = 0; i < players.length; i++) {
					actors[actorIdx++] = players[i];
				}
				sortActorsByY();
				System.gc();
				break;
			case 10:
				GameCanvas.getInstance().setSkipSleep(false);
				Music.play(stage);

				message = "";
				counter = 0;
				panelX = 0;
				// The first member to act is drawn at random from slot 0 to players.length - 1.
				heroIndex = (byte) RandomUtil.range(0,
						players.length - 1);

				setPhase((byte) 1);

				if (pendingEvent != null) {
					// pendingIndex is reset before checkUnlock reads pendingEvent.
					pendingIndex = 0;
					checkUnlock();
				}
				// Returns before the battleStep increment, so this step does not advance battleStep.
				return;
			default:
				break;
			}
			battleStep++;
			return;

		case 1: // state 1: party member selection
			moveCursor();
			return;

		case 2: // state 2: battle menu logic
			switch (battleStep) {
			case 0:
				return;
			case 1:
				// Keys 2 and 1 step through commands 0 to 4 held in activeFlags[heroIndex].
				// Stepping past either end sets blockedFlags, an extra position with no focus
				// move, and the next step wraps around. For example, from 0 key 2 gives -1 and
				// blocks; pressing 2 again gives 4.
				if (GameCanvas.consumeKey(2)) {
					if (!blockedFlags[heroIndex]) {
						activeFlags[heroIndex]--;
						if (activeFlags[heroIndex] < 0) {
							blockedFlags[heroIndex] = true;
						} else {
							focusSprite
									.setSequence(activeFlags[heroIndex]);
							focusSprite.x = panelPositions[activeFlags[heroIndex]];
						}
					} else {
						blockedFlags[heroIndex] = false;
						activeFlags[heroIndex] = 4;
						focusSprite.setSequence(activeFlags[heroIndex]);
						focusSprite.x = panelPositions[activeFlags[heroIndex]];
					}
				} else if (GameCanvas.consumeKey(1)) {
					if (!blockedFlags[heroIndex]) {
						activeFlags[heroIndex]++;
						if (activeFlags[heroIndex] > 4) {
							blockedFlags[heroIndex] = true;
						} else {
							focusSprite
									.setSequence(activeFlags[heroIndex]);
							focusSprite.x = panelPositions[activeFlags[heroIndex]];
						}
					} else {
						blockedFlags[heroIndex] = false;
						activeFlags[heroIndex] = 0;
						focusSprite.setSequence(activeFlags[heroIndex]);
						focusSprite.x = panelPositions[activeFlags[heroIndex]];
					}
				}
				if (GameCanvas.consumeKey(144)) {
					if (!blockedFlags[heroIndex]) {
						switch (activeFlags[heroIndex]) {
						case 0:
							// Command 0 needs at least 100 stamina and then costs 98; purchaseResult
							// records success (0) or failure (1), and both lead to state 8.
							short angerLevel = BattleData.hp[BattleData.partyIds[heroIndex]];
							if (angerLevel >= 100) {
								BattleData.hp[BattleData.partyIds[heroIndex]] -= 98;
								purchaseResult = 0;
							} else {
								purchaseResult = 1;
								MessageDialog.getInstance().show(-6, "怒气不足".toCharArray());
							}
							setState(8);
							break;
						case 1:
							inBattle = false;
							allMode = false;
							setState(2);
							break;
						case 2:
							inBattle = true;
							battleMode = 0;
							resetStats();
							GameMenuScreen.getInstance().subState = 1;
							GameMenuScreen.getInstance();
							GameMenuScreen.loadStage(
									BattleData.partyIds[heroIndex]);
							setState(3);
							break;
						case 3:
							resetStats();
							GameMenuScreen.tabIndex = 0;
							GameMenuScreen.getInstance().subState = 2;
							GameMenuScreen.getInstance()
									.loadTabItems(1);
							setState(5);
							break;
						case 4:
							GameMenuScreen.getInstance().resetState();
							GameMenuScreen.cursorIndex = 0;
							GameMenuScreen.scrollTop = 0;
							loadLevelData();
							setState(7);
							break;
						default:
							break;
						}
					} else {
						// Confirming on the blocked position sets the cost by areaType when
						// battleType is not 2; any other areaType leaves index unchanged. State 9
						// is entered in every case.
						if (battleType != 2) {
							GameCanvas.keyState = 0;
							attackType = 0;
							// cost depends on the area
							switch (areaType) {
							case 0:
								goldCost = 1500;
								break;
							case 1:
								goldCost = 5000;
								break;
							default:
								break;
							}
						}
						setState(9);
					}
				} else if (GameCanvas.consumeKey(768)) {
					setState(1);
				}
				return;
			case 2:
				handleSelection();
				return;
			case 3:
				switch (nextState) {
				case 0:
					GameMenuScreen.getInstance().handleCursorInput(
							GameMenuScreen.slotIds.length - 1,
							BattleData.partyIds[heroIndex]);
					level = (byte) GameMenuScreen.selectedId;

					if (GameCanvas.consumeKey(768)) {
						setState(0);
						resetStats();
						GameMenuScreen.getInstance().subState = 0;
					} else if (GameCanvas.consumeKey(144)) {
						// With fewer than three entries, confirm only starts a turn when cursorRow
						// is on an existing entry; e.g. with listLength 1 only row 0 works.
						if (GameMenuScreen.listLength < 3) {
							switch (GameMenuScreen.listLength) {
							case 1:
								if (GameMenuScreen.cursorRow == 0)
									startTurn();
								break;
							case 2:
								if (GameMenuScreen.cursorRow < 2)
									startTurn();
								break;
							default:
								break;
							}
						} else {
							startTurn();
						}
					}
					break;
				default:
					break;
				}
				return;
			case 5:
				handleInput();
				return;
			case 7:
				switch (nextState) {
				case 0:
					// itemIndex is clamped to 0 through slotIds.length - 1 and selectedId follows
					// it; cursorRow is clamped separately to the visible rows.
					if (GameCanvas.consumeKey(8)) {
						GameMenuScreen.itemIndex = --GameMenuScreen.itemIndex < 0 ? 0
								: GameMenuScreen.itemIndex;
						GameMenuScreen.selectedId = GameMenuScreen.slotIds[GameMenuScreen.itemIndex];
						GameMenuScreen.cursorRow = --GameMenuScreen.cursorRow < 0 ? 0
								: GameMenuScreen.cursorRow;
						GameMenuScreen.getInstance();
						GameMenuScreen.moveCursorUp();
					} else if (GameCanvas.consumeKey(4)) {
						GameMenuScreen.itemIndex = ++GameMenuScreen.itemIndex > (byte) (GameMenuScreen.slotIds.length - 1) ? (byte) (GameMenuScreen.slotIds.length - 1)
								: GameMenuScreen.itemIndex;
						GameMenuScreen.selectedId = GameMenuScreen.slotIds[GameMenuScreen.itemIndex];
						if (GameMenuScreen.visibleRows > 0) {
							GameMenuScreen.cursorRow = ++GameMenuScreen.cursorRow > (short) (GameMenuScreen.visibleRows - 1) ? (short) (GameMenuScreen.visibleRows - 1)
									: GameMenuScreen.cursorRow;
							GameMenuScreen.getInstance();
							GameMenuScreen.moveCursorDown();
						}
					} else if (GameCanvas.consumeKey(144)) {
						GameMenuScreen.optionIndex = 1;
						nextState = 1;
					} else if (GameCanvas.consumeKey(768)) {
						resetStats();
						setState(0);
					}
					break;
				case 1:
					// choose the quantity, then buy
					if (GameCanvas.consumeKey(2))
						GameMenuScreen.optionIndex = --GameMenuScreen.optionIndex < 1 ? 1
								: GameMenuScreen.optionIndex;
					else if (GameCanvas.consumeKey(1))
						GameMenuScreen.optionIndex++;
					else if (GameCanvas.consumeKey(144)) {
						// The total price is unit price times quantity, e.g. 50 times 3 needs at
						// least 150 gold. purchaseResult 1 means bought and 2 means too little gold;
						// both then show nextState 2.
						if (BattleData.gold >= GameMenuScreen.priceList[GameMenuScreen.itemIndex]
								* GameMenuScreen.optionIndex) {
							BattleData.getInstance().addConsumable(GameMenuScreen.slotIds[GameMenuScreen.itemIndex],
									GameMenuScreen.optionIndex);
							BattleData.gold -= GameMenuScreen.priceList[GameMenuScreen.itemIndex]
									* GameMenuScreen.optionIndex;
							purchaseResult = 1;
						} else
							purchaseResult = 2;
						nextState = 2;
					} else if (GameCanvas.consumeKey(768)) {
						nextState = 0;
					}
					break;
				default:
					break;
				}
				return;
			case 9:
				switch (battleFrame) {
				case 0:
					// On confirm, the cost in index is paid and control moves to GameScene state 3
					// with battleStep 6; with too little gold a message is shown and battleFrame 1
					// starts a countdown.
					if (battleType != 2 && GameCanvas.consumeKey(144)) {
						if (BattleData.gold >= goldCost) {
							initBattle(14);
							BattleData.gold -= goldCost;
							GameScene.getInstance().setState(3);
							getInstance().setPhase((byte) 2);
							getInstance().battleStep = 6;
						} else {
							battleFrame = 1;
							MessageDialog.getInstance().show(-6, "金钱不足".toCharArray());
						}
					}
					if (GameCanvas.consumeKey(768))
						setState(0);
					break;
				case 1:
					// after a short delay, open the purchase screen
					timerCounter++;
					// The purchase screen opens on the 21st frame after the message.
					if (timerCounter > 20) {
						GameScene.getInstance().popupVisible = false;
						timerCounter = 0;
						battleFrame = 0;
						PurchaseState.getInstance().setSelectedOption(3);
						PurchaseState.getInstance()
								.start(PurchaseState.getInstance().initialOne, 2);
						GameScene.getInstance().setState(7);
					}
					break;
				default:
					break;
				}
				return;
			default:
				return;
			}
		case 3: // state 3: skill effect phase
			updateBattle();
			break;
		default:
			break;
		}
	}

	/**
	 * Loads two images, "/u/lo0" and "/u/lo1", into menuImages.
	 */
	public final void init() {
		menuImages = new Image[2];
		for (int i = 0; i < menuImages.length; i++) {
			menuImages[i] = RandomUtil.loadImage("/u/lo" + i);
		}
	}

	// move cursor to next/prev party member that is present
	private void moveCursor() {
		// Key 8 moves forward and key 4 moves back, with wraparound; the loop stops after
		// players.length tries, so with no present member heroIndex ends where it started.
		if (GameCanvas.consumeKey(8)) {
			for (byte k = 0; k < players.length; k++) {
				heroIndex = ++heroIndex > (byte) (players.length - 1) ? 0 : heroIndex;
				if (slotFlags[BattleData.partyIds[heroIndex]][0] != -1) {
					return;
				}
			}
			return;
		}
		if (GameCanvas.consumeKey(4)) {
			for (byte k = 0; k < players.length; k++) {
				heroIndex = --heroIndex < 0 ? (byte) (players.length - 1) : heroIndex;
				if (slotFlags[BattleData.partyIds[heroIndex]][0] != -1) {
					return;
				}
			}
			return;
		}
		// Key 16 commits the chosen member, moves to phase 2 and sets isFirstRun.
		if (GameCanvas.consumeKey(16)) {
			setPhase((byte) 2);
			isFirstRun = true;
		}
	}

	/**
	 * Picks a target and applies the action. allMode turns off target cycling. Confirm runs
	 * planAttack and queues float text; a normal attack goes to state 4 and a skill to state 6.
	 */
	private void handleSelection() {
		if (!allMode) {
			if (GameCanvas.consumeKey(8)) {
				for (byte k = 0; k < targets.length; k++) {
					targetIndex = ++targetIndex > (byte) (targets.length - 1) ? 0
							: targetIndex;
					if (enemyFlags[targetIndex][0] != -1) {
						selectEnemy(targetIndex);
						break;
					}
				}
			} else if (GameCanvas.consumeKey(4)) {
				for (byte k = 0; k < targets.length; k++) {
					targetIndex = --targetIndex < 0 ? (byte) (targets.length - 1)
							: targetIndex;
					if (enemyFlags[targetIndex][0] != -1) {
						selectEnemy(targetIndex);
						break;
					}
				}
			}
		}
		if (GameCanvas.consumeKey(16)) {
			floatCount = 0;
			if (!inBattle) {
				// normal attack
				planAttack(inBattle, heroIndex, targetIndex, 0, 0);

				// Float text kind: 1 for a hit, 4 for a hit while doubledHit is set, 2 for a miss.
				int attackMode;
				if (!missed) {
					if (doubledHit)
						attackMode = 4;
					else
						attackMode = 1;
				} else {
					attackMode = 2;
				}
				addFloatText(attackMode, damage,
						targets[targetIndex].x,
						targets[targetIndex].y - frameDelay);
				setState(4);
				return;
			}
			// Skill path: the skill's costThreshold is taken from the hero's maxMp, floored at 0.
			// The skill's level is raised by 1 while it is below BattleData.levelThreshold.
			byte heroId = BattleData.partyIds[heroIndex];
			BattleData.maxMp[heroId] -= costThreshold;
			if (BattleData.maxMp[heroId] <= 0) {
				BattleData.maxMp[heroId] = 0;
			}

			int currentLevel = BattleData.getCounter(heroId, GameMenuScreen.slotIds[GameMenuScreen.itemIndex], 0);
			if (currentLevel < BattleData.levelThreshold) {
				BattleData.incrementCounter(heroId, GameMenuScreen.slotIds[GameMenuScreen.itemIndex], 1);
			}

			planAttack(inBattle, heroIndex, targetIndex, attackType,
					targetRange);
			// targetRange 0 reports the single damage value; 1 reports damages[i] for every
			// present target, with actedThisTurn[i] choosing the miss text.
			switch (targetRange) {
			case 0: {
				int attackMode;
				if (!missed) {
					attackMode = 1;
				} else {
					attackMode = 2;
				}
				addFloatText(attackMode, damage,
						targets[targetIndex].x,
						targets[targetIndex].y - frameDelay);
				break;
			}
			case 1:
				// skill hits every present target
				for (int i = 0; i < actedThisTurn.length; i++) {
					if (enemyFlags[i][0] != -1) {
						int kind;
						if (!actedThisTurn[i]) {
							kind = 1;
						} else {
							kind = 2;
						}
						addFloatText(kind, damages[i],
								targets[i].x,
								targets[i].y - frameDelay);
					}
				}
				break;
			default:
				break;
			}
			setState(6);
			return;
		}
		// Backing out puts the panel back to member stats; a normal attack returns to state 0 and
		// a skill returns to state 3, the skill list.
		if (GameCanvas.consumeKey(768)) {
			actionCounter = 0;
			if (!inBattle) {
				setState(0);
				return;
			}
			setState(3);
		}
	}

    /*
     * Runs a turn-based battle screen: it loads the battle images and hero sprites, builds the enemy
     * formation and works out attacks between heroes and enemies. setup stores the encounter
     * parameters, and initEnemies later reads them to size every per-enemy array (targets, stats,
     * enemyFlags, spawnHp, unitNames). Hero actions go through startTurn, planAttack and
     * computeDamage, while enemy turns step through updateBattle's battleStep values 0 to 3 and end
     * in attackTarget. Results are left in shared fields such as damage, damages, missed,
     * doubledHit and actedThisTurn, and are shown through addFloatText. Any hero or enemy slot
     * whose flag column 0 holds -1 is skipped by every selection loop.
     */

	// Without a skill: plain attack with a 5% chance of doubled power; with a skill: damage from the skill table
	private void planAttack(boolean executed, int unit, int target, int mode, int skillLevel) {
		// Plain attack: damage = power + unit stat - target defense, with power doubled on rolls 0
		// to 4. Example: power 40, stat 12, defense 30 gives 22. Defense 60 gives -8, which is
		// raised to 10.
		if (!executed) {
			missed = false;
			int roll = RandomUtil.range(0, 99);
			int power = getMemberAttack(unit, 0);
			if (roll < 5) {
				// attackTarget reads doubledHit too, to choose float text kind 4.
				doubledHit = true;
				power <<= 1;
			}
			else { doubledHit = false; }
			int defense = getEnemyDefense(target, 0);
			damage = (short) (power + findUnitStat(unit, 0, 0, 1) - defense);
			damage = (damage <= 0) ? 10 : damage;
			return;
		}
		// Modes 0 and 2 use side 0 and skill entry 7, modes 1 and 4 use side 1 and entry 8, and
		// any other mode leaves damage unchanged. skillLevel is passed on as computeDamage's type.
		switch (mode) {
		case 0:
		case 2:
			computeDamage(unit, target, skillLevel, 0, 7); return;
		case 1:
			computeDamage(unit, target, skillLevel, 1, 8); return;
		case 4:
			computeDamage(unit, target, skillLevel, 1, 8); break;
		}
	}

	/**
	 * Type 0 writes one value to damage, type 1 fills damages for every enemy slot, and any other
	 * type changes nothing. Both take (power + stat) * currentStats[tableIndex] / 100 minus defense,
	 * truncated by integer division, with a floor of 15. Example: (50 + 10) * 150 / 100 - 20 = 70.
	 */
	private void computeDamage(int unit, int target, int type, int side, int tableIndex) {
			switch(type){
				case 0:{
					missed = false;
					int defense = getEnemyDefense(target, side);
					damage = (short) (((getMemberAttack(unit, side) + findUnitStat(unit, 0, side, 1)) * BattleData.currentStats[tableIndex] / 100) -defense);
					damage = (damage <= 0 ? 15 : damage);
					break;
				}
				case 1:{
						// Reallocated on each call so the lengths always match the current
						// formation; actedThisTurn starts all false.
						actedThisTurn = new boolean[targets.length];
						damages = new short[targets.length];
						int base = (getMemberAttack(unit, side) + findUnitStat(unit, 0, side, 1)) * BattleData.currentStats[tableIndex] / 100;
						for (int i = 0; i < targets.length; i++) {
							actedThisTurn[i] = false;
							short defense = (short)getEnemyDefense(i, side);
							damages[i] = (short) (base - defense);
							damages[i] = (damages[i] <= 0 ? 15 : damages[i]);
						}
						break;
					}

			}

		}

	/**
	 * BattleData.loadCurrentStats fills currentStats for the current hero and level. When the hero's maxMp is
	 * below the cost entry, nextState becomes 4 and nothing is spawned. Otherwise createEffects(0)
	 * runs, and only attack types 0, 1, 2 and 4 set the range and move to state 2.
	 */
	private void startTurn() {
		BattleData.loadCurrentStats(BattleData.partyIds[heroIndex], level);
		costThreshold = BattleData.currentStats[BattleData.modeAttack];
		if (BattleData.maxMp[BattleData.partyIds[heroIndex]] >= costThreshold) {
			attackType = (byte) BattleData.currentStats[0];
			phase = 0;
			createEffects(0);
			switch (attackType) {
			case 0:
			case 1:
			case 2:
			case 4:
				targetRange = (byte) BattleData.currentStats[BattleData.modeMove];
				// A range entry of 0 aims at a single enemy and 1 at all enemies; other values
				// leave allMode unchanged.
				switch (targetRange) {
				case 0:
					allMode = false;
					break;
				case 1:
					allMode = true; break;
				}
				BattleData.adjustHp(heroIndex, 3);
				setState(2); break;
			}
		} else { nextState = 4; }
	}

	/**
	 * Clears GameMenuScreen's static cursor, selection and scroll fields so the list reopens at its
	 * first entry.
	 */
	private static void resetStats() {
		GameMenuScreen.itemIndex = 0;
		GameMenuScreen.cursorRow = 0;
		GameMenuScreen.optionIndex = 0;
		GameMenuScreen.scrollTop = 0;
		GameMenuScreen.cursorIndex = 0;
	}

	/**
	 * nextState 0 drives the item list and nextState 1 the choice of hero to receive the item;
	 * other values are ignored here.
	 */
	private void handleInput() {
		switch(nextState){
			case 0: {
				GameMenuScreen.getInstance().handleListInput(GameMenuScreen.slotIds);
				if (GameCanvas.consumeKey(768)) {
					actionCounter = 0;
					setState(0);
					resetStats();
					GameMenuScreen.getInstance().subState = 0;
					return;
				}
				// The && chain stops early, so unlockFlag is written only after the key was
				// consumed and the stock count is above zero; the item is accepted only when its
				// column 5 is not -1.
				if (GameCanvas.consumeKey(144) && GameMenuScreen.slotCounts[GameMenuScreen.itemIndex] > 0 && (GameMenuScreen.unlockFlag = (byte) GameData.itemData[GameMenuScreen.selectedId][5]) != -1) {
					GameMenuScreen.effectValue = (byte) GameData.itemData[GameMenuScreen.selectedId][4];
					GameMenuScreen.effectType = (byte) GameData.itemData[GameMenuScreen.selectedId][1];
					focusIndex = heroIndex;
					nextState = 1; return;
				}
				break;
			}
			 case 1:{
				// The cursor moves only when effectValue is 0; otherwise the item stays on the
				// acting hero set just before.
				if (GameMenuScreen.effectValue == 0) {
					if (GameCanvas.consumeKey(8)) {
						for (byte i = 0; i < BattleData.partyIds.length; i++) {
							// Steps forward with wraparound, skipping heroes flagged -1 unless
							// effectType is 5. Because the loop runs once per party member, a
							// party that is all skipped ends on the starting hero.
							focusIndex = (++focusIndex > (byte)(BattleData.partyIds.length - 1) ? 0 : focusIndex);
							if (GameMenuScreen.effectType != 5 && slotFlags[BattleData.partyIds[focusIndex]][0] == -1) { continue; }
							break;
						}
					} else if (GameCanvas.consumeKey(4)) {
						for (byte i = 0; i < players.length; i++) {
							focusIndex = (--focusIndex < 0 ? (byte) (BattleData.partyIds.length - 1) : focusIndex);
							if (GameMenuScreen.effectType != 5 && slotFlags[BattleData.partyIds[focusIndex]][0] == -1) { continue; }
							break;
						}
					}
				}
				if (GameCanvas.consumeKey(144)) {
					// Confirming hands the chosen hero to GameMenuScreen and leaves this handler in
					// state 2; cancelling returns to the list with actionCounter cleared.
					GameMenuScreen.getInstance().prepareEffect(focusIndex);
					nextState = 2; return;
				} else if (GameCanvas.consumeKey(768)) {
					nextState = 0;
					actionCounter = 0;
				}
				break;
			}
		}
	}

	private void selectEnemy(int unit) {
		// Caches the enemy's name and its stats columns 1 and 4 for display and later checks.
		lastSkillName = unitNames[unit];
		attack = stats[unit][1];
		speed = stats[unit][4];
	}

	/**
	 * Clears the message, stores the phase, and for phases 4 and 5 sets difficulty to 1 and 2.
	 */
	private void setPhase(int newPhase) {
		message = "";
		battleStep = (byte)newPhase;
		switch(newPhase){
			case 4: difficulty = 1; break;
			case 5: difficulty = 2; break;
		}
	}

	// Enemy turn: pick a living enemy, a living hero, then a plain attack or one of the enemy's skills
	private void updateBattle() {
		int action;
		switch(battleStep){
		case 0:
			setPhase(1);
			break;
		case 1:
			// Starts at a random enemy and wraps forward to the next one not flagged -1. If all
			// are flagged, battleStep stays 1 and the search repeats on the next call.
			targetIndex = (byte) RandomUtil.range(0, targets.length - 1);
			for (byte i = 0; i < targets.length; i++) {
				targetIndex = (++targetIndex > (byte) (targets.length - 1) ? 0 : targetIndex);
				if (enemyFlags[targetIndex][0] != -1) {
					setPhase(2); return;
				}
			}
			break;
		case 2:
			// Same wrapping search over heroes, but setPhase(3) runs even when every hero is
			// flagged, leaving heroIndex wherever the loop stopped.
			heroIndex = (byte) RandomUtil.range(0, players.length - 1);
			for (int i = 0; i < players.length; i++) {
				heroIndex = (++heroIndex > (byte) (players.length - 1) ? 0 : heroIndex);
				if (slotFlags[BattleData.partyIds[heroIndex]][0] == -1) { continue; }
				actionCounter = 0;
				break;
			}
			setPhase(3);
			break;
		case 3:
			attackType = 0;
			targetRange = 0;
			// A roll of 0 (one chance in four) is a plain attack. Rolls 1 to 3 read the skill id
			// and threshold from stats columns 10/11, 12/13 or 14/15.
			actionChoice = (byte) RandomUtil.range(0, 3);
			switch (actionChoice) {
			case 0:
				attackTarget(targetIndex, heroIndex, 0);
				setPhase(4);
				break;
			default:
				action = actionChoice;

				short threshold = 0;
				switch (action) {
				case 1: threshold = stats[targetIndex][11];
						level = (byte) stats[targetIndex][10]; break;
				case 2: threshold = stats[targetIndex][13];
						level = (byte) stats[targetIndex][12]; break;
				case 3: threshold = stats[targetIndex][15];
						level = (byte) stats[targetIndex][14]; break;
				}
				attackType = (byte) GameData.skillData[level][1];
				targetRange = (byte) GameData.skillData[level][4];
				// A zero threshold means that slot has no skill, so a plain attack follows.
				// Otherwise the skill fires only when the roll is above the threshold: a threshold
				// of 70 fires on rolls 71 to 99, 29 times in 100.
				if (threshold != 0) {
					int roll;
					if ((roll = RandomUtil.range(0, 99)) > threshold) {
						phase = 0;
						createEffects(1);
						if (attackType != 3) {
							attackTarget(targetIndex, heroIndex, 1);
						}else if (attackType == 3) {
							targetRange = 0;
							if (hasWeakEnemy()) {
								// healTarget is incremented before it is tested, so slot 1 is
								// checked first and slot 0 last. If no slot matches, the index
								// left after the full cycle is used.
								healTarget = 0;
								for (int i = 0; i < targets.length; i++) {
									healTarget = (++healTarget > targets.length - 1 ? 0 : healTarget);
									if (enemyFlags[healTarget][0] != -1 && stats[healTarget][4] < spawnHp[healTarget] / 2) {
										break;
									}
									else { continue; }
								}
								// Example: spawnHp 200 and skill column 11 equal to 15 give
								// boost 30, so hitPower = 200 * 30 / 100 = 60, shown as kind 3
								// above that enemy.
								short boost = (short) (GameData.skillData[level][11] << 1);
								hitPower = (short) (spawnHp[healTarget] * boost / 100);
								addFloatText(3, hitPower, targets[healTarget].x - 15,
										targets[healTarget].y - frameDelay);
							}else {
								attackTarget(targetIndex, heroIndex, 0);
								setPhase(4);
							}
						}
						// Skills end in phase 5, except a type 3 skill with no weak enemy, which
						// has already fallen back to a plain attack in phase 4.
						if (attackType != 3) {
							setPhase(5);
							return;
						}
						if (hasWeakEnemy()) {
							setPhase(5);
							return;
						}
					} else {
						attackTarget(targetIndex, heroIndex, 0);
						setPhase(4);
					}
				}else {
					attackTarget(targetIndex, heroIndex, 0);
					setPhase(4);
				}
				break;
			}
		}
	}

	/**
	 * True when some enemy not flagged -1 has stats[i][4] below half its spawn value. Example:
	 * spawnHp 100 gives true at 49 and false at 50, because the division truncates and the test
	 * is strict.
	 */
	private boolean hasWeakEnemy() {

		for(int i=0;i<targets.length;i++){
			if (enemyFlags[i][0] != -1 && stats[i][4] < spawnHp[i] / 2) {
				return true;
			}
		}

		return false;
	}

	// Enemy in slot attacks one hero, or all heroes when the skill's range is 1
	private void attackTarget(int slot, int hero, int stage) {
		// Stage 0 is the enemy's plain attack on one hero; any other stage uses the skill loaded
		// by updateBattle.
		if (stage == 0) {
			int accuracyBase = findUnitStat(hero, 2, stage, 2);
			int accuracyExtra = findUnitStat(hero, 2, stage, 3);
			short hitBonus = BattleData.actorStats[BattleData.partyIds[hero]][1];
			int roll, pick;
			// Hits when the roll is above the hero's two stat values plus actorStats column 1 minus
			// twice the enemy's column 1. Example: 10 + 5 + 20 - 2 * 8 = 19, so rolls 20 to 99
			// hit, 80 in 100.
			if ((roll = RandomUtil.range(0, 99)) > accuracyBase + accuracyExtra + hitBonus - (stats[slot][1] << 1)) {
				missed = false;
				int basePower = getEnemyAttack(slot, stage);
				int guard = getMemberDefense(hero, stage) + findUnitStat(hero, 1, stage, 2) + findUnitStat(hero, 1, stage, 3);
				int critRoll;
				if ((critRoll = RandomUtil.range(0, 99)) < 5) {
					// Shift binds looser than minus, so this doubles (basePower - guard).
					damage = (short) (basePower - guard << 1);
					doubledHit = true;
				} else {
					damage = (short) (basePower - guard);
					doubledHit = false;
				}
				// Low results are replaced with 10 plus a jitter of -3 to 5, or 20 plus the jitter
				// on a doubled hit, so a hit never shows less than 7.
				if (damage <= 10) {
					short jitter = (short) RandomUtil.range(-3, 5);
					if (critRoll < 5) {
						damage = (short)(jitter + 20);
					}else {
						damage = (short)(jitter + 10);
					}
				}
				// Float text kind 4 marks a doubled hit, 1 a normal hit and 2 a miss. On a miss
				// the damage field keeps its earlier value but is shown with kind 2.
				pick = doubledHit ? 4 : 1;
			}else {
				missed = true;
				pick = 2;
			}
			addFloatText(pick, damage, players[hero].x + 14, players[hero].y - frameDelay);
		}else {
			int power = 0;
			short hitBonus = 0;
			// Attack types 0, 2 and 4 take power from side 0 and the percentage from skill column
			// 12; type 1 uses side 1 and column 13. Any other type leaves both at 0.
			switch (attackType) {
			case 0:
			case 2:
			case 4:
				power = getEnemyAttack(slot, 0);
				hitBonus = GameData.skillData[level][12]; break;
			case 1:
				power = getEnemyAttack(slot, 1);
				hitBonus = GameData.skillData[level][13]; break;
			}
			switch (targetRange) {
			case 0: {
				int accuracyBase = findUnitStat(hero, 2, stage, 2);
				int accuracyExtra = findUnitStat(hero, 2, stage, 3);
				short jitter = BattleData.actorStats[BattleData.partyIds[hero]][1];
				int roll, result;
				if ((roll = RandomUtil.range(0, 99)) > accuracyBase + accuracyExtra + jitter - (stats[slot][1] << 1)) {
					missed = false;
					int variant = 0;
					switch (attackType) {
					case 0:
					case 2:
						variant = 0; break;
					case 1:
						variant = 1; break;
					}
					// Example: power 120, defense 40 and percentage 150 give (120 - 40) * 150 /
					// 100 = 120. Results of 15 or less become 15 plus -5 to 10.
					damage = (short) (((power - (getMemberDefense(hero, variant) + findUnitStat(hero, 1, variant, 2) + findUnitStat(hero, 1, variant, 3))) * hitBonus) / 100);
					if (damage <= 15) {
						damage = (short)((short) RandomUtil.range(-5, 10) + 15);
					}
					result = 1;
				} else {
					result = 2;
					missed = true;
				}
				addFloatText(result, damage, players[heroIndex].x, players[heroIndex].y - frameDelay);
				break;
			}
			case 1:
				// Hits every hero not flagged -1. Skipped heroes keep damage 0 and actedThisTurn
				// false, while actedThisTurn true records a miss on that hero.
				damages = new short[players.length];
				actedThisTurn = new boolean[players.length];
				for (int target = 0; target < damages.length; target++) {
					if (slotFlags[BattleData.partyIds[target]][0] == -1) { continue; }
					int accuracyBase = findUnitStat(target, 2, stage, 2);
					int accuracyExtra = findUnitStat(target, 2, stage, 3);
					short jitter = BattleData.actorStats[BattleData.partyIds[target]][1];
					int roll;
					if ((roll = RandomUtil.range(0, 99)) > accuracyBase + accuracyExtra + jitter - (stats[slot][1] << 1)) {
						actedThisTurn[target] = false;
						int variant = 0;
						switch (attackType) {
						case 0:
						case 2:
							variant = 0; break;
						case 1:
							variant = 1; break;
						}
						int def = getMemberDefense(target, variant) + findUnitStat(target, 1, variant, 2) + findUnitStat(target, 1, variant, 3);
						damages[target] = (short) ((power - def) * hitBonus / 100);
						// The all-hero floor uses a jitter of -3 to 12, so each hit shows at least
						// 12.
						if (damages[target] <= 15) {
							damages[target] = (short)((short) RandomUtil.range(-3, 12) + 15);
						}
						addFloatText(1, damages[target], players[target].x, players[target].y - frameDelay);
					}else {
						actedThisTurn[target] = true;
						addFloatText(2, (short) 0, players[target].x, players[target].y - frameDelay);
					}
				}
			}
		}
	}

	/**
	 * State 2 picks the first enemy not flagged -1, starting at targetIndex and wrapping; an index
	 * past the end is wrapped before it is tested. battleStep is always set to the new state at the
	 * end.
	 */
	public final void setState(int state) {
		switch(state){
			case 0:
				message = " "; break;
			case 2:
				actionCounter = 1;
				for (byte i = 0; i < targets.length; i++) {
					if (targetIndex < targets.length) {
						if (enemyFlags[targetIndex][0] != -1) {
							selectEnemy(targetIndex); break;
						}else {
							targetIndex = (++targetIndex > (byte) (targets.length - 1) ? 0 : targetIndex);
							if (enemyFlags[targetIndex][0] == -1) { continue; }
							selectEnemy(targetIndex); break;
						}
					}else {
						targetIndex = (++targetIndex > (byte) (targets.length - 1) ? 0 : targetIndex);
						if (enemyFlags[targetIndex][0] == -1) { continue; }
						selectEnemy(targetIndex); break;
					}
				}
				break;
		}
		battleStep = (byte)state;
	}

	/**
	 * Loads the shared battle images and sprites; frameImages comes from three numbered paths
	 * ending in 0, 1 and 2.
	 */
	private void loadImages() {
		barImage = RandomUtil.loadImage("/u/f_Sword_xy");
		focusSprite = AnimatedSprite.load("/u/UIzi");
		actionSprite = AnimatedSprite.load("/u/sha");
		cursorImage = RandomUtil.loadImage("/u/fa");
		backImage = RandomUtil.loadImage("/u/fBack");
		fightFrameImage = RandomUtil.loadImage("/u/fightKuang");
		hitLabelImage = RandomUtil.loadImage("/u/n3Back");
		barBackground = RandomUtil.loadImage("/u/fightPro");
		frameImages = new Image[3];
		for (int i = 0; i < frameImages.length; i++) {
			frameImages[i] = RandomUtil.loadImage(new StringBuffer().append("/u/kuang").append(i).toString());
		}
		bgSprite = AnimatedSprite.load("/u/bj");
	}

	/**
	 * Loads a sprite set only for party ids 0, 1 and 2 that are present; arrays for absent heroes
	 * keep their earlier value. The explosion and unit sprites are always loaded.
	 */
	private void loadSprites() {
		for (int i = 0; i < BattleData.partyIds.length; i++) {
			byte slot;
			switch (slot = BattleData.partyIds[i]) {
				case 0:
					effects = new AnimatedSprite[3];
					effects[0] = AnimatedSprite.load("/u/lincong");
					effects[1] = AnimatedSprite.load("/u/lincongtouming");
					effects[2] = AnimatedSprite.load("/u/nuqi1"); break;
				case 1:
					archers = new AnimatedSprite[2];
					archers[0] = AnimatedSprite.load("/u/shenyue");
					archers[1] = AnimatedSprite.load("/u/nuqi2"); break;
				case 2:
					bullets = new AnimatedSprite[3];
					bullets[0] = AnimatedSprite.load("/u/xueyao");
					bullets[1] = AnimatedSprite.load("/u/xueyaotouming");
					bullets[2] = AnimatedSprite.load("/u/nuqi3");
				break;
			}
		}

			explosions = new AnimatedSprite[1];
			explosions[0] = AnimatedSprite.load("/u/baozha");
			displayUnits = new AnimatedSprite[1];
			displayUnits[0] = AnimatedSprite.load("/u/npc");
	}

	/**
	 * Only stores the encounter values; initEnemies reads them. areaType 0 replaces the count and
	 * level with random rolls.
	 */
	public final void setup(byte areaTypeIn, byte areaKindAIn, byte areaKindBIn, byte enemyCountIn) {
		areaType = areaTypeIn;
		areaKindA = areaKindAIn;
		areaKindB = areaKindBIn;
		enemyCount = enemyCountIn;
		GameScene.getInstance().textX = 240;
		GameScene.getInstance().textY = 30;
	}

	// Random encounters (areaType 0) roll the enemy count and levels; fixed battles use the ids given to setup
	private void initEnemies() {
		AnimatedSprite tile;
		if (areaType == 0) {
			// The roll covers 0 to 100 inclusive. A party of one gets one enemy on rolls below 70,
			// otherwise two. Two heroes get 1, 2 or 3 enemies on 10, 50 and 41 of 101 rolls, and
			// three heroes on 5, 20 and 76. Other party sizes keep setup's count.
			byte roll = (byte) RandomUtil.range(0, 100);
			switch (BattleData.partyIds.length) {
				case 1:
					if (roll < 70) {
						enemyCount = 1;
						break;
					}
					enemyCount = 2;
					break;
				case 2:
					if (roll < 10) {
						enemyCount = 1;
					} else if (roll < 60) {
						enemyCount = 2;
					} else {
						enemyCount = 3;
					}
					break;
				case 3:
					if (roll < 5) {
						enemyCount = 1;
					} else if (roll < 25) {
						enemyCount = 2;
					} else {
						enemyCount = 3;
					}
					break;
				default:
						break;

			}
			areaKindB = baseLevel;
		}

		// Every per-enemy array is reallocated here with enemyCount entries, so enemyCount must be
		// 1 to 3 to match leftFormations.
		targets = new AnimatedSprite[enemyCount];
		hitTable = new short[enemyCount][2];
		enemyFlags = new byte[enemyCount][6];
		stats = new short[enemyCount][17];
		unitNames = new String[enemyCount];
		spawnHp = new short[enemyCount];

		tile = AnimatedSprite.load("/u/siwang");
		units = new SpriteActor[enemyCount];

		for (int i = 0; i < enemyCount; i++) {
			units[i] = SpriteActor.createByKind(tile);
			// One spare sprite from a single shared asset for each enemy, each animating with a
			// frame delay of 2.
			units[i].frameDelay = 2;
		}

		dyingFlags = new byte[enemyCount];

			for (byte index = 0; index < enemyCount; index++) {
				// Position is the leftFormations offset plus (120, 160). Example: in a two-enemy
				// formation, slot 1 has offset (-50, 0) and is placed at (70, 160).
				hitTable[index][0] = (short)(leftFormations[enemyCount - 1][index][0] + 120);
				hitTable[index][1] = (short)(leftFormations[enemyCount - 1][index][1] + 160);
				int found = 0;
				byte enemyKind = 0;

				if (areaType == 0) {
					// Caps the level so the roll range tops out at 95, giving 93 to 95; a roll
					// below 0 is clamped to 0.
					if (areaKindB + 1 > 95) {
						areaKindB = 94;
					}

					byte rolled = (byte) RandomUtil.range(areaKindB - 1, areaKindB + 1);
					enemyKind = (rolled < 0) ? 0 : rolled;
				}else {
					// Rebuilt on every pass but always filled the same way: three-enemy formations
					// put areaKindA in the middle with areaKindB on both sides.
					enemyIds = new short[enemyCount];
					switch (enemyCount) {
						case 1:
							enemyIds[0] = areaKindA;
							break;
						case 2:
							enemyIds[0] = areaKindA;
							enemyIds[1] = areaKindB;
							break;
						case 3:
							enemyIds[0] = areaKindB;
							enemyIds[1] = areaKindA;
							enemyIds[2] = areaKindB;
							break;
					}
				}

				int column;
				if (areaType == 0) {
					// Copies a whole GameData row, so each enemy row must have at most 17 entries.
					for (column = 0; column < GameData.enemies[enemyKind].length; column++) {
						stats[index][column] = GameData.enemies[enemyKind][column];
					}
					formationKind = 1;
				}else {
					switch (enemyCount) {
						case 1:
							for (column = 0; column < GameData.enemies[enemyIds[0]].length; column++) {
								stats[index][column] = GameData.enemies[enemyIds[0]][column];
							}
							break;
						case 2:
							for (column = 0; column < GameData.enemies[enemyIds[index]].length; column++) {
								stats[index][column] = GameData.enemies[enemyIds[index]][column];
							}
							break;
						case 3:
							for (column = 0; column < GameData.enemies[enemyIds[index]].length; column++) {
								stats[index][column] = GameData.enemies[enemyIds[index]][column];
							}
							break;
					}
					formationKind = 2;
				}

				spawnHp[index] = stats[index][4];

				// Reuse the sprite of an earlier enemy with the same graphic
				byte other;
				for (other = 0; other < index; other++) {
					if (stats[index][16] == stats[other][16]) {
						targets[index] = SpriteActor.createByKind(targets[other]);
						targets[index].kind= 0;
						found = 1;
						break;
					}
				}

				if (found == 0) {

					// Only the first enemy with a given column 16 value loads from a path ending
					// in that value; later ones copy its sprite.
					targets[index] = AnimatedSprite.load(new StringBuffer().append("/u/npc").append(stats[index][16]).toString());
					targets[index].kind = 0;
				}

				targets[index].setPosition(hitTable[index][0], hitTable[index][1]);
				targets[index].setAnchor(hitTable[index][0], hitTable[index][1]);

				if (areaType == 0) {
					unitNames[index] = GameData.enemyNames[enemyKind];
				}else {
					unitNames[index] = GameData.enemyNames[enemyIds[index]];
				}
				targets[index].setSequence(0);
				targets[index].frameDelay = 2;
			}

		// Builds a second sprite for each enemy, copied from its target sprite.
		unitsAlt = new AnimatedSprite[targets.length];
		for (int i = 0; i < unitsAlt.length; i++) {
			unitsAlt[i] = SpriteActor.createByKind(targets[i]);
		}
	}

    /*
     * Runs the end of a battle: it rotates the active hero, and on victory it awards experience, gold
     * and items and queues a record for each outcome. setPhase(5) builds a fresh actionTable through
     * handleAction, processTurnOrder, chooseSkill and addRecord, which all append at recordCount.
     * showNextRecord then reads one record per call at resultStep and turns it into dialog text, so
     * records must be fully built before display starts. Party progress lives in static BattleData
     * arrays shared with the rest of the game, and checkUnlock hands control to ScriptRunner when a
     * pending map event matches.
     */

    // 切换战斗模式；模式 5 为战斗结算
    public final void setPhase(byte newMode) {
        switch (newMode) {
            case 1:
                // The loop advances heroIndex at least once and at most players.length times,
                // stopping at the first member whose flag is not -1; with 3 players and heroIndex
                // 2 it wraps to 0. If every member is flagged it stops back at the starting index.
                actionCounter = 0;
                for (byte i=0; i<players.length; i++) {
                    heroIndex = ++heroIndex > (byte)(players.length-1)?0:heroIndex;
                    if (slotFlags[BattleData.partyIds[heroIndex]][0] != -1) {
                        break;
                    }
                }
                updateSpriteStates();
                break;

            case 5:
                // Victory rewards are written into a new 40-row table in a fixed order: experience
                // and level records, then gold, then at most one item drop.
                setState(0);
                resultStep = 0;
                actionCounter = 2;
                if (finished) {
                    message = "战斗胜利";
                    actionTable = new byte[40][4];
                    recordCount = 0;
                    handleAction((byte) 0, 0);
                    short total = 0;
                    // Gold is the sum of column 3 of each target's stats row, stored as a high
                    // byte and a low byte; a total of 300 gives bytes 1 and 44.
                    for (int i=0; i<targets.length; i++) {
                        total += stats[i][3];
                    }
                    BattleData.getInstance();
                    BattleData.addGold(total);
                    actionTable[recordCount][0] = 5;
                    actionTable[recordCount][1] = (byte)(total >> 8);
                    actionTable[recordCount][2] = (byte)(total);
                    recordCount++;
                    // roll is drawn from 0 to 99: with a table, below 60 (60%) picks from the
                    // first row, 60 to 89 (30%) from the second and 90 to 99 (10%) from the third,
                    // one entry at random with count 1. Type 0 has a 25% chance of an area drop
                    // instead.
                    int roll = RandomUtil.range(0, 99);
                    switch (encounterType) {
                    case 0:
                        if (roll < 25) {
                            chooseSkill((byte) 0);
                        }
                        break;
                    case 1:
                        int[][] type1Drops = {{47, 50, 53},
                                {38, 41, 44},
                        {26, 27, 30, 31, 34, 35}};
                        if (roll < 60) {
                            int pick = RandomUtil.range(0, type1Drops[0].length-1);
                            addRecord(type1Drops[0][pick], 1);
                        } else if (roll >= 60 && roll < 90) {
                            int pick = RandomUtil.range(0, type1Drops[1].length-1);
                            addRecord(type1Drops[1][pick], 1);
                        } else {
                            int pick = RandomUtil.range(0, type1Drops[2].length-1);
                            addRecord(type1Drops[2][pick], 1);
                        }
                        break;

                    case 2:
                        int[][] type2Drops = {{46, 49, 52},
                                {37, 40, 43},
                        {14, 15, 18, 19, 22, 23}};
                        if (roll < 60) {
                            int pick = RandomUtil.range(0, type2Drops[0].length-1);
                            addRecord(type2Drops[0][pick], 1);
                        } else if (roll >= 60 && roll < 90) {
                            int pick = RandomUtil.range(0, type2Drops[1].length-1);
                            addRecord(type2Drops[1][pick], 1);
                        } else {
                            int pick = RandomUtil.range(0, type2Drops[2].length-1);
                            addRecord(type2Drops[2][pick], 1);
                        }
                        break;

                    case 3:
                        int[][] type3Drops = {{45, 48, 51},
                                {36, 39, 42},
                                {2, 3, 6, 7, 10, 11}};
                        if (roll < 60) {
                            int pick = RandomUtil.range(0, type3Drops[0].length-1);
                            addRecord(type3Drops[0][pick], 1);
                        } else if (roll >= 60 && roll < 90) {
                            int pick = RandomUtil.range(0, type3Drops[1].length-1);
                            addRecord(type3Drops[1][pick], 1);
                        } else {
                            int pick = RandomUtil.range(0, type3Drops[2].length-1);
                            addRecord(type3Drops[2][pick], 1);
                        }
                        break;
                    }
                    encounterType = 0;
                } else {
                    message = "战斗失败";
                }
                break;
        }
        mode = newMode;
        battleStep = 0;
    }

    /**
     * Restores one unit after a level change: maximum HP and MP are taken from columns 4 and 3 of
     * its actorStats row and current HP is set to 100.
     */
    public static void resetSlot(int puid) {
        BattleData.getInstance();
        BattleData.computeStats(puid);
        BattleData.maxHp[puid] = BattleData.actorStats[puid][4];
        BattleData.maxMp[puid] = BattleData.actorStats[puid][3];
        BattleData.hp[puid] = 100;
    }

    // 0：战后经验结算；1：随机奖励
    public final void handleAction(byte action, int value) {
        // Action 0 sums column 2 of each target's stats row as experience and scales it by the
        // sign of purchaseCounts entries 3 to 5, for example 120 becomes 240 when entry 3 is
        // negative and entry 4 is not, then gives it to the party. With speed 0 the level loop
        // also refreshes sprite states.
        expGained = 0;
        switch (action) {
        case 0:
            for (byte i=0; i<targets.length; i++) {
                expGained += stats[i][2];
            }
            if (PurchaseState.purchaseCounts[3] < 0 && PurchaseState.purchaseCounts[4] >= 0) {
                expGained = 2 * expGained;
            } else if (PurchaseState.purchaseCounts[3] < 0 && PurchaseState.purchaseCounts[4] < 0 && PurchaseState.purchaseCounts[5] >= 0) {
                expGained = 3 * expGained;
            } else if (PurchaseState.purchaseCounts[4] < 0 && PurchaseState.purchaseCounts[5] < 0) {
                expGained = 4 * expGained;
            }
            processTurnOrder(action);
            return;

        case 1:
            // value is clamped to 95 and used as a row of rewardTable. There is a 40% chance of a
            // reward: column 2 as experience for the party, or column 3 as gold. Otherwise a type
            // 6 record marks an empty result.
            if (value > 95) {
                value = 95;
            }
            recordCount = 0;
            resultStep = 0;
            actionTable = new byte[40][4];
            short reward;
            int roll;
            if ((roll = RandomUtil.range(0, 99)) < 40) {
                int sub;
                switch (sub = RandomUtil.range(1, 2)) {
                case 1:
                    reward = GameData.rewardTable[value][2];
                    expGained += reward;
                    // Passes 1 as the speed, so sprite states are not refreshed during any
                    // level-ups.
                    processTurnOrder(action);
                    return;

                case 2:
                    reward = GameData.rewardTable[value][3];
                    BattleData.getInstance();
                    BattleData.addGold(reward);
                    actionTable[recordCount][0] = 5;
                    actionTable[recordCount][1] = (byte)(reward >> 8);
                    actionTable[recordCount][2] = (byte)(reward);
                    recordCount++;
                    return;

                case 3:
                    chooseSkill((byte) 1);
                    break;
                }
                return;
            }
            actionTable[recordCount][0] = 6;
            recordCount++;
            break;
        }
    }

    // 为每个队员记录经验，并处理升级与新技能
    private void processTurnOrder(int speed) {
        // Every party member gets a type 0 record. Flagged members get zero, members at level 99
        // get their counter cleared, and the rest get expGained added to BattleData.cooldowns,
        // which is then spent on levels.
        for (byte i=0; i<BattleData.partyIds.length; i++) {
            byte unit = BattleData.partyIds[i];
            if (slotFlags[unit][0] == -1) {
                actionTable[recordCount][0] = 0;
                actionTable[recordCount][1] = unit;
                actionTable[recordCount][2] = 0;
                actionTable[recordCount][3] = 0;
                recordCount++;
            } else {
                if (BattleData.levels[unit] < 99) {
                    actionTable[recordCount][0] = 0;
                    actionTable[recordCount][1] = unit;
                    actionTable[recordCount][2] = (byte)(expGained >> 8);
                    actionTable[recordCount][3] = (byte)(expGained);
                    recordCount++;
                    BattleData.cooldowns[unit] += expGained;
                } else {
                    BattleData.cooldowns[unit] = 0;
                }
                musicOff = false;
                if (slotFlags[unit][0] != -1) {
                    if (BattleData.levels[unit] < 99) {

                        // Each pass spends one upgrade cost and adds a level, for up to 99 passes;
                        // with 250 stored and a cost of 100 on both passes, two levels are gained
                        // and 50 is kept. The level is capped at 99.
                        for (int n=0; n<99; n++) {
                            BattleData.getInstance();
                            int cost = BattleData.getExpToNext(unit);
                            if (BattleData.cooldowns[unit] < cost) {
                                break;
                            }
                            BattleData.cooldowns[unit] -= cost;
                            musicOff = true;
                            BattleData.levels[unit]++;
                            if (BattleData.levels[unit] >= 99) {
                                BattleData.levels[unit] = 99;
                            }
                            resetSlot(unit);
                            if (speed == 0) {
                                updateSpriteStates();
                            }
                            pendingLevelRecord = true;
                        }
                        if (pendingLevelRecord) {
                            actionTable[recordCount][0] = 1;
                            actionTable[recordCount][1] = unit;
                            actionTable[recordCount][2] = (byte)BattleData.levels[unit];
                            recordCount++;
                            pendingLevelRecord = false;
                        }
                        // Index 0 of skillLinks is skipped. A skill is announced when its flag is
                        // still 0 and the level reaches column 3 of its skillTable row; setting
                        // the flag to 2 stops it being announced again in later battles.
                        for (byte j=1; j<GameData.skillLists[unit].length; j++) {
                            if (GameData.learnedFlags[unit][j] == 0 && BattleData.levels[unit] >= GameData.skillData[GameData.skillLists[unit][j]][3]) {
                                actionTable[recordCount][0] = 2;
                                actionTable[recordCount][1] = unit;
                                actionTable[recordCount][2] = GameData.skillLists[unit][j];
                                GameData.learnedFlags[unit][j] = 2;
                                recordCount++;
                            }
                        }
                    }
                }
                // musicOff is cleared for each member and set only by a level gained in the loop,
                // so only units that levelled get their stats rebuilt here.
                if (musicOff) {
                    BattleData.getInstance();
                    BattleData.computeStats(unit);
                    BattleData.maxHp[unit] = BattleData.actorStats[unit][4];
                    BattleData.maxMp[unit] = BattleData.actorStats[unit][3];
                    BattleData.hp[unit] = 100;
                }
            }
        }
    }

    // 按区域随机决定掉落
    private void chooseSkill(byte kind) {
        // The area kind used depends on areaType. The last enemy group whose first list contains
        // it is chosen, and group 0 is used if none matches. One item is then drawn from that
        // group's second list.
        byte unit;
        if (areaType == 1) {
            unit = areaKindA;
        } else {
            unit = areaKindB;
        }
        int group = 0;
        for (int i=0; i<GameData.enemyGroups.length; i++) {
            for (int j=0; j<GameData.enemyGroups[i][0].length; j++) {
                if (GameData.enemyGroups[i][0][j] == unit) {
                    group = i;
                    break;
                }
            }
        }
        int[] picks = new int[1];
        for (int i=0; i<1; i++) {
            int roll = RandomUtil.range(0, GameData.enemyGroups[group][1].length-1);
            picks[i] = GameData.enemyGroups[group][1][roll];
        }
        for (int i=0; i<picks.length; i++) {
            // Victory drops (kind 0) give a count of 1 to 5 in area type 1 and 1 to 2 elsewhere;
            // other kinds always give 1 to 2.
            if (kind == 0) {
                int roll;
                if (areaType == 1) {
                    roll = RandomUtil.range(1, 5);
                } else {
                    roll = RandomUtil.range(1, 2);
                }
                addRecord(picks[i], roll);
            } else {
                int roll = RandomUtil.range(1, 2);
                addRecord(picks[i], roll);
            }
        }
    }

    /**
     * Adds the item to the inventory first and then writes a type 4 record; the id and the count
     * are each stored in one byte.
     */
    private void addRecord(int skill, int count) {
        BattleData.getInstance().addConsumable(skill, count);
        actionTable[recordCount][0] = 4;
        actionTable[recordCount][1] = (byte)skill;
        actionTable[recordCount][2] = (byte)count;
        recordCount++;
    }

    private void initBattle(int stage) {
        // Copies column 4 of stats into damages for each slot whose enemyFlags flag is not -1, and
        // shows it as float text frameDelay pixels above that target before the first wave.
        actedThisTurn = new boolean[targets.length];
        targetRange = 1;
        phase = 0;
        level = 28;
        damages = new short[targets.length];
        for (int i = 0; i < damages.length; i++) {
            if (enemyFlags[i][0] != -1) {
                damages[i] = stats[i][4];
                addFloatText(4, damages[i], targets[i].x, targets[i].y - frameDelay);
            }
        }
        createEffects(0);
    }

    public final void resetMembers() {
        // Readies each party member for a battle: the skip flag is cleared, the sprite goes to
        // state 0, the level rises by one below 99, and the stats are rebuilt from the new level.
        actionCounter = 0;
        for (byte i=0; i<BattleData.partyIds.length; i++) {
            slotFlags[BattleData.partyIds[i]][0] = 0;
            players[i].setSequence(0);
            if (BattleData.levels[BattleData.partyIds[i]] < 99) {
                BattleData.levels[BattleData.partyIds[i]]++;
            }
            getInstance();
            resetSlot(BattleData.partyIds[i]);
        }
    }

    // 触发与当前地图对应的脚本事件
    private static void checkUnlock() {
        // Only the first pending entry for this map that has not fired, column 1 equal to 0, is
        // used. The script is searched for an instruction with code 102 that names the map and
        // unlockTarget. On a match the program counter jumps there and the entry is marked 1 so it
        // never fires again. If the event list is null the script simply advances; if it is
        // non-null and nothing matches, advance is not called.
        if (BattleScreen.pendingEvent !=  null) {
            for (int i=0; i<BattleScreen.pendingEvent.length; i++) {
                if (BattleScreen.pendingEvent[i][0] == GameData.getInstance().mapId && BattleScreen.pendingEvent[i][1] == 0) {
                    for (int j=0; j<ScriptRunner.getInstance().script.length; j++) {
                        if (ScriptRunner.getInstance().script[j][0] == 102 && ScriptRunner.getInstance().script[j][1] == GameData.getInstance().mapId && ScriptRunner.getInstance().script[j][2] == BattleScreen.unlockTarget) {
                            ScriptRunner.getInstance().pc = j;
                            BattleScreen.pendingEvent[i][1] = 1;
                            GameScene.getInstance().drawMode = 1;
                            BattleScreen.gameOver = true;
                            BattleScreen.isFirstRun = false;
                            ScriptRunner.getInstance().advance();
                            return;
                        }
                    }
                }
            }
        } else {
            ScriptRunner.getInstance().advance();
        }
    }

    // 显示下一条结算记录
    public final void showNextRecord() {
        // Builds the text for the record at resultStep from its type: 0 experience, 1 level, 2
        // skill, 4 item and count, 5 gold, 6 nothing gained.
        char[] title = null;
        char[] body = null;
        switch (this.actionTable[this.resultStep][0]) {
            case 0:
                int exp = RandomUtil.combineBytes(this.actionTable[this.resultStep][2], this.actionTable[this.resultStep][3]);
                title = new StringBuffer().append(GameData.characterNames[this.actionTable[this.resultStep][1]]).append("获得经验：").toString().toCharArray();
                body = new StringBuffer().append("").append(exp).toString().toCharArray();
                break;
            case 1:
                title = new StringBuffer().append(GameData.characterNames[this.actionTable[this.resultStep][1]]).append("升级到：").toString().toCharArray();
                body = new StringBuffer().append("").append(this.actionTable[this.resultStep][2]).append("级").toString().toCharArray();
                break;
            case 2:
                title = new StringBuffer().append(GameData.characterNames[this.actionTable[this.resultStep][1]]).append("学会技能：").toString().toCharArray();
                body = GameData.skillNames[this.actionTable[this.resultStep][2]].toCharArray();
                break;
            case 4:
                title = "获得物品：".toCharArray();
                body = new StringBuffer().append(GameData.itemNames[this.actionTable[this.resultStep][1]]).append("×").append(this.actionTable[this.resultStep][2]).toString().toCharArray();
                break;
            case 5:
                title = "获得金钱：".toCharArray();
                body = new StringBuffer().append("").append(RandomUtil.combineBytes(this.actionTable[this.resultStep][1], this.actionTable[this.resultStep][2])).toString().toCharArray();
                break;
            case 6:
                title = "什么都没得到".toCharArray();
                break;
        }
        // Types below 6 use the two-part title and body dialog. Type 6 has no body, so it goes
        // through show with -6 and the title only.
        if (this.actionTable[this.resultStep][0] < 6) {
            MessageDialog.getInstance().showDialog(title, body);
        } else {
            MessageDialog.getInstance().show(-6, title);
        }
        // The caller steps through the records by calling this repeatedly and must stop once
        // resultStep reaches recordCount, because this method does not check that bound.
        this.resultStep++;
    }
}
