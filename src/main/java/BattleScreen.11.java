/*
 * Runs the end of a battle: it rotates the active hero, and on victory it awards experience, gold
 * and items and queues a record for each outcome. setPhase(5) builds a fresh actionTable through
 * handleAction, processTurnOrder, chooseSkill and addRecord, which all append at recordCount.
 * showNextRecord then reads one record per call at mode2 and turns it into dialog text, so records
 * must be fully built before display starts. Party progress lives in static BattleData arrays
 * shared with the rest of the game, and checkUnlock hands control to ScriptRunner when a pending
 * map event matches.
 */
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Scene {

    private Image backImage;
    private Image spriteSheet;
    private String message = "";
    /**
     * Holds the value passed to setPhase, stored after the switch so that the phase code sees the
     * previous mode while it runs.
     */
    public byte mode;
    public byte phase3;
    /**
     * Read cursor into actionTable used by showNextRecord; setPhase(5) and handleAction(1) set it
     * back to 0 when a new table is built.
     */
    public byte mode2;
    private Image cursorImage;
    private Image frameImage;
    private Image barImage;

    private SpriteActor actionSprite;
    public SpriteActor activeSprite;
    private byte[] slotBytes;
    private SpriteActor[] bullets;
    private byte[] targetBytes;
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
    private String[] textLines;
    private short[][] stats;
    private SpriteActor[] targets;
    private SpriteActor[] players;
    private SpriteActor[] units;
    private SpriteActor[] effects;
    private byte[][] slotFlags2;
    /**
     * One row per unit id, indexed by BattleData.partyIds values; column 0 set to -1 marks a
     * member that the hero rotation skips and that gets a zero-experience record.
     */
    public byte[][] slotFlags = new byte[3][2];

    private int index;
    /**
     * Index into BattleData.partyIds of the hero whose turn it is, advanced cyclically by
     * setPhase(1).
     */
    private byte heroIndex;
    private byte frameDelay = 30;
    private short[] damages;
    private byte battleFrame;
    private byte counter;
    private byte level;
    private byte actionCounter;
    private byte combo;
    private byte phase;
    private boolean[] actedThisTurn;
    private byte battleStage;
    private byte areaType;
    private byte areaKindA;
    private byte areaKindB;
    /**
     * Selects the drop table used after a victory and is cleared to 0 once the drop is rolled, so
     * a later battle falls back to case 0 unless it is set again.
     */
    public byte encounterType;
    /**
     * Experience shared by every party member in processTurnOrder; handleAction zeroes it before
     * summing, so each call starts from nothing.
     */
    private int expGained;
    private boolean musicOff = false;
    /**
     * Set on every level gained in the level loop and cleared once the single level-up record for
     * that unit is written, so several levels in one battle give one record that shows the final
     * level.
     */
    private boolean pendingLevelRecord;

    // 切换战斗模式；模式 5 为战斗结算
    public final void setPhase(byte newMode) {
        switch (newMode) {
            case 1:
                // The loop advances heroIndex at least once and at most players.length times,
                // stopping at the first member whose flag is not -1; with 3 players and heroIndex
                // 2 it wraps to 0. If every member is flagged it stops back at the starting index.
                actionCounter = 0;
                for (byte i=0; i<players.length; i++) {
                    heroIndex = ++heroIndex > (byte)(players.length-1)?(byte)0:heroIndex;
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
                mode2 = 0;
                actionCounter = 2;
                if (finished) {
                    message = "战斗胜利";
                    BattleScreen self = this;
                    self.actionTable = new byte[40][4];
                    self.recordCount = 0;
                    self.handleAction((byte) 0, 0);
                    BattleScreen battle = self;
                    short total = 0;
                    // Gold is the sum of column 3 of each target's stats row, stored as a high
                    // byte and a low byte; a total of 300 gives bytes 1 and 44.
                    for (int i1=0; i1<battle.targets.length; i1++) {
                        total += battle.stats[i1][3];
                    }
                    BattleData.getInstance();
                    BattleData.addGold(total);
                    battle.actionTable[battle.recordCount][0] = 5;
                    battle.actionTable[battle.recordCount][1] = (byte)(total >> 8);
                    battle.actionTable[battle.recordCount][2] = (byte)(total);
                    battle.recordCount++;
                    // roll is drawn from 0 to 99: with a table, below 60 (60%) picks from the
                    // first row, 60 to 89 (30%) from the second and 90 to 99 (10%) from the third,
                    // one entry at random with count 1. Type 0 has a 25% chance of an area drop
                    // instead.
                    int roll = RandomUtil.randomInt(0, 99);
                    switch (battle.encounterType) {
                    case 0:
                        if (roll < 25) {
                            battle.chooseSkill((byte) 0);
                        }
                        break;
                    case 1:
                        int[][] is = {{47, 50, 53},
                                {38, 41, 44},
                        {26, 27, 30, 31, 34, 35}};
                        if (roll < 60) {
                            int pick = RandomUtil.randomInt(0, is[0].length-1);
                            battle.addRecord(is[0][pick], 1);
                        } else if (roll >= 60 && roll < 90) {
                            int pick = RandomUtil.randomInt(0, is[1].length-1);
                            battle.addRecord(is[1][pick], 1);
                        } else {
                            int pick = RandomUtil.randomInt(0, is[2].length-1);
                            battle.addRecord(is[2][pick], 1);
                        }
                        break;

                    case 2:
                        int[][] is2 = {{46, 49, 52},
                                {37, 40, 43},
                        {14, 15, 18, 19, 22, 23}};
                        if (roll < 60) {
                            int pick = RandomUtil.randomInt(0, is2[0].length-1);
                            battle.addRecord(is2[0][pick], 1);
                        } else if (roll >= 60 && roll < 90) {
                            int pick = RandomUtil.randomInt(0, is2[1].length-1);
                            battle.addRecord(is2[1][pick], 1);
                        } else {
                            int pick = RandomUtil.randomInt(0, is2[2].length-1);
                            battle.addRecord(is2[2][pick], 1);
                        }
                        break;

                    case 3:
                        int[][] is3 = {{45, 48, 51},
                                {36, 39, 42},
                                {2, 3, 6, 7, 10, 11}};
                        if (roll < 60) {
                            int pick = RandomUtil.randomInt(0, is3[0].length-1);
                            battle.addRecord(is3[0][pick], 1);
                        } else if (roll >= 60 && roll < 90) {
                            int pick = RandomUtil.randomInt(0, is3[1].length-1);
                            battle.addRecord(is3[1][pick], 1);
                        } else {
                            int pick = RandomUtil.randomInt(0, is3[2].length-1);
                            battle.addRecord(is3[2][pick], 1);
                        }
                        break;
                    }
                    battle.encounterType = 0;
                } else {
                    message = "战斗失败";
                }
                break;
        }
        mode = newMode;
        phase3 = 0;
    }

    /**
     * Restores one unit after a level change: maximum HP and MP are taken from columns 4 and 3 of
     * its rowStats row and current HP is set to 100.
     */
    public static void resetSlot(int puid) {
        BattleData.getInstance();
        BattleData.resetUnit(puid);
        BattleData.maxHp[puid] = BattleData.rowStats[puid][4];
        BattleData.maxMp[puid] = BattleData.rowStats[puid][3];
        BattleData.currentHp[puid] = 100;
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
            BattleScreen self = this;
            for (byte i=0; i<self.targets.length; i++) {
                self.expGained += self.stats[i][2];
            }
            if (GameState.purchaseCounts[3] < 0 && GameState.purchaseCounts[4] >= 0) {
                self.expGained = 2 * self.expGained;
            } else if (GameState.purchaseCounts[3] < 0 && GameState.purchaseCounts[4] < 0 && GameState.purchaseCounts[5] >= 0) {
                self.expGained = 3 * self.expGained;
            } else if (GameState.purchaseCounts[4] < 0 && GameState.purchaseCounts[5] < 0) {
                self.expGained = 4 * self.expGained;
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
            int speed = value;
            byte unit = action;
            self = this;
            self.recordCount = 0;
            self.mode2 = 0;
            self.actionTable = new byte[40][4];
            short reward;
            int roll;
            if ((roll = RandomUtil.randomInt(0, 99)) < 40) {
                int sub;
                switch (sub = RandomUtil.randomInt(1, 2)) {
                case 1:
                    reward = GameData.rewardTable[speed][2];
                    self.expGained += reward;
                    // Passes 1 as the speed, so sprite states are not refreshed during any
                    // level-ups.
                    self.processTurnOrder(unit);
                    return;

                case 2:
                    reward = GameData.rewardTable[speed][3];
                    BattleData.getInstance();
                    BattleData.addGold(reward);
                    self.actionTable[self.recordCount][0] = 5;
                    self.actionTable[self.recordCount][1] = (byte)(reward >> 8);
                    self.actionTable[self.recordCount][2] = (byte)(reward);
                    self.recordCount++;
                    return;

                case 3:
                    self.chooseSkill((byte) 1);
                    break;
                }
                return;
            }
            self.actionTable[self.recordCount][0] = 6;
            self.recordCount++;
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
                actionTable[recordCount][1] = (byte)unit;
                actionTable[recordCount][2] = 0;
                actionTable[recordCount][3] = 0;
                recordCount++;
            } else {
                if (BattleData.levels[unit] < 99) {
                    actionTable[recordCount][0] = 0;
                    actionTable[recordCount][1] = (byte)unit;
                    actionTable[recordCount][2] = (byte)(expGained >> 8);
                    actionTable[recordCount][3] = (byte)(expGained);
                    recordCount++;
                    BattleData.cooldowns[unit] += expGained;
                } else {
                    BattleData.cooldowns[unit] = 0;
                }
                musicOff = false;
                if (slotFlags[unit][0] != -1) {
                    byte unit2 = unit;
                    int fast = speed;
                    BattleScreen self = this;
                    if (BattleData.levels[unit2] < 99) {

                        // Each pass spends one upgrade cost and adds a level, for up to 99 passes;
                        // with 250 stored and a cost of 100 on both passes, two levels are gained
                        // and 50 is kept. The level is capped at 99.
                        for (int n=0; n<99; n++) {
                            BattleData.getInstance();
                            int cost = BattleData.getUpgradeCost(unit2);
                            if (BattleData.cooldowns[unit2] < cost) {
                                break;
                            }
                            BattleData.cooldowns[unit2] -= cost;
                            self.musicOff = true;
                            BattleData.levels[unit2]++;
                            if (BattleData.levels[unit2] >= 99) {
                                BattleData.levels[unit2] = 99;
                            }
                            resetSlot(unit2);
                            if (fast == 0) {
                                self.updateSpriteStates();
                            }
                            self.pendingLevelRecord = true;
                        }
                        if (self.pendingLevelRecord) {
                            self.actionTable[self.recordCount][0] = 1;
                            self.actionTable[self.recordCount][1] = (byte)unit2;
                            self.actionTable[self.recordCount][2] = (byte)BattleData.levels[unit2];
                            self.recordCount++;
                            self.pendingLevelRecord = false;
                        }
                        // Index 0 of skillLinks is skipped. A skill is announced when its flag is
                        // still 0 and the level reaches column 3 of its skillTable row; setting
                        // the flag to 2 stops it being announced again in later battles.
                        for (byte j=1; j<GameData.skillLinks[unit2].length; j++) {
                            if (GameData.learnedFlags[unit2][j] == 0 && BattleData.levels[unit2] >= GameData.skillTable[GameData.skillLinks[unit2][j]][3]) {
                                self.actionTable[self.recordCount][0] = 2;
                                self.actionTable[self.recordCount][1] = (byte)unit2;
                                self.actionTable[self.recordCount][2] = GameData.skillLinks[unit2][j];
                                GameData.learnedFlags[unit2][j] = 2;
                                self.recordCount++;
                            }
                        }
                    }
                }
                // musicOff is cleared for each member and set only by a level gained in the loop,
                // so only units that levelled get their stats rebuilt here.
                if (musicOff) {
                    BattleData.getInstance();
                    BattleData.resetUnit(unit);
                    BattleData.maxHp[unit] = BattleData.rowStats[unit][4];
                    BattleData.maxMp[unit] = BattleData.rowStats[unit][3];
                    BattleData.setBarValue(actionTable[mode2][1], 100);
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
            int roll = RandomUtil.randomInt(0, GameData.enemyGroups[group][1].length-1);
            picks[i] = GameData.enemyGroups[group][1][roll];
        }
        for (int i=0; i<picks.length; i++) {
            // Victory drops (kind 0) give a count of 1 to 5 in area type 1 and 1 to 2 elsewhere;
            // other kinds always give 1 to 2.
            if (kind == 0) {
                int roll;
                if (areaType == 1) {
                    roll = RandomUtil.randomInt(1, 5);
                } else {
                    roll = RandomUtil.randomInt(1, 2);
                }
                addRecord(picks[i], roll);
            } else {
                int roll = RandomUtil.randomInt(1, 2);
                addRecord(picks[i], roll);
            }
        }
    }

    /**
     * Adds the item to the inventory first and then writes a type 4 record; the id and the count
     * are each stored in one byte.
     */
    private void addRecord(int skill, int count) {
        BattleData.getInstance().addSkill(skill, count);
        actionTable[recordCount][0] = 4;
        actionTable[recordCount][1] = (byte)skill;
        actionTable[recordCount][2] = (byte)count;
        recordCount++;
    }

    private void initBattle(int stage) {
        // Copies column 4 of stats into damages for each slot whose slotFlags2 flag is not -1, and
        // shows it as float text frameDelay pixels above that target before the first wave.
        actedThisTurn = new boolean[targets.length];
        battleStage = 1;
        BattleScreen self = this;
        self.phase = 0;
        self.level = 28;
        self.damages = new short[self.targets.length];
        for (int i = 0; i < self.damages.length; i++) {
            if (self.slotFlags2[i][0] != -1) {
                self.damages[i] = self.stats[i][4];
                self.addFloatText(4, self.damages[i], self.targets[i].x, self.targets[i].y - frameDelay);
            }
        }
        spawnWave(0);
    }

    public static boolean isFirstRun = true;

    public final void resetMembers() {
        // Readies each party member for a battle: the skip flag is cleared, the sprite goes to
        // state 0, the level rises by one below 99, and the stats are rebuilt from the new level.
        actionCounter = 0;
        for (byte i=0; i<BattleData.partyIds.length; i++) {
            slotFlags[BattleData.partyIds[i]][0] = 0;
            players[i].setState(0);
            if (BattleData.levels[BattleData.partyIds[i]] < 99) {
                BattleData.levels[BattleData.partyIds[i]]++;
            }
            getInstance();
            resetSlot(BattleData.partyIds[i]);
        }
    }

    public static byte[][] pendingEvent;
    public static byte unlockTarget;
    private static byte mapId;
    public static boolean gameOver = false;

    // 触发与当前地图对应的脚本事件
    private static void checkUnlock() {
        // Only the first pending entry for this map that has not fired, column 1 equal to 0, is
        // used. The script is searched for an instruction with code 102 that names the map and
        // unlockTarget. On a match the program counter jumps there and the entry is marked 1 so it
        // never fires again. If the event list is null the script simply advances; if it is
        // non-null and nothing matches, advance is not called.
        if (BattleScreen.pendingEvent !=  null) {
            for (int i=0; i<BattleScreen.pendingEvent.length; i++) {
                if (BattleScreen.pendingEvent[i][0] == BattleScreen.mapId && BattleScreen.pendingEvent[i][1] == 0) {
                    for (int j=0; j<ScriptRunner.getInstance().script.length; j++) {
                        if (ScriptRunner.getInstance().script[j][0] == 102 && ScriptRunner.getInstance().script[j][1] == BattleScreen.mapId && ScriptRunner.getInstance().script[j][2] == BattleScreen.unlockTarget) {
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
        // Builds the text for the record at mode2 from its type: 0 experience, 1 level, 2 skill, 4
        // item and count, 5 gold, 6 nothing gained.
        char[] title = null;
        char[] body = null;
        switch (this.actionTable[this.mode2][0]) {
            case 0:
                int exp = RandomUtil.randomInt(this.actionTable[this.mode2][2], this.actionTable[this.mode2][3]);
                title = new StringBuffer().append(GameData.unitNames[this.actionTable[this.mode2][1]]).append("获得经验：").toString().toCharArray();
                body = new StringBuffer().append("").append(exp).toString().toCharArray();
                break;
            case 1:
                title = new StringBuffer().append(GameData.unitNames[this.actionTable[this.mode2][1]]).append("升级到：").toString().toCharArray();
                body = new StringBuffer().append("").append(this.actionTable[this.mode2][2]).append("级").toString().toCharArray();
                break;
            case 2:
                title = new StringBuffer().append(GameData.unitNames[this.actionTable[this.mode2][1]]).append("学会技能：").toString().toCharArray();
                body = GameData.skillNames[this.actionTable[this.mode2][2]].toCharArray();
                break;
            case 4:
                title = "获得物品：".toCharArray();
                body = new StringBuffer().append(GameData.itemNames[this.actionTable[this.mode2][1]]).append("×").append(this.actionTable[this.mode2][2]).toString().toCharArray();
                break;
            case 5:
                title = "获得金钱：".toCharArray();
                body = new StringBuffer().append("").append(RandomUtil.randomInt(this.actionTable[this.mode2][1], this.actionTable[this.mode2][2])).toString().toCharArray();
                break;
            case 6:
                title = "什么都没得到".toCharArray();
                break;
        }
        // Types below 6 use the two-part title and body dialog. Type 6 has no body, so it goes
        // through show with -6 and the title only.
        if (this.actionTable[this.mode2][0] < 6) {
            MessageDialog.getInstance().showDialog(title, body);
        } else {
            MessageDialog.getInstance().show(-6, title);
        }
        // The caller steps through the records by calling this repeatedly and must stop once mode2
        // reaches recordCount, because this method does not check that bound.
        this.mode2++;
    }
}
