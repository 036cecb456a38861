/*
 * Keeps the party's lasting state in static fields: levels, HP and MP, skill slots, equipment and
 * consumable rows, gold and skill-use counters. It is loaded from /d/init.hy when getInstance
 * first builds the single instance, and until then the inventory and stat arrays are null. Stat
 * helpers derive per-level values from GameData tables, and the inventory methods keep [id, count]
 * rows packed toward the front, adding one row when the array is full. handleInput moves the
 * active actor in one of two modes chosen by inBattle. setEffectType starts a transition that
 * paint plays and completes, and busy stays set until then.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BattleData {

    /**
     * While true, handleInput moves the active actor in 8-pixel steps with wall snapping; while
     * false it uses slide movement plus the chest and script interactions.
     */
    public static boolean inBattle = false;
    /**
     * Rows stay null until computeStats fills them with 9 values; stat 3 feeds maxMp and stat 4
     * feeds maxHp in addMember and getStat.
     */
    public static short[][] actorStats;
    private static BattleData instance;
    /**
     * Only actors[activeSlot] is read here, so activeSlot must index a filled entry.
     */
    public static Mover[] actors = new Mover[3];
    /**
     * [group][slot][0 = skill id, 1 = kind]; assignSkill puts kinds 1, 2 and 3 in slots 0, 1 and
     * 2, and a {0, 0} row is an empty slot.
     */
    public static byte[][][] skillTable;
    /**
     * Rows of [id, count] where a count of 0 marks a free row; addItem grows the array by one row
     * when no row is free.
     */
    public static short[][] equipment;
    /**
     * Consumable rows of [id, count]; removeConsumable shrinks the array again once it holds more
     * than four rows.
     */
    public static short[][] items;
    public static int gold = 1000;
    public static int activeSlot = 0;
    public static int[] cooldowns;
    /**
     * Per-actor level read from init.hy; addMember copies levels[0] into a new member.
     */
    public static short[] levels = null;
    public static short[] maxHp;
    public static short[] maxMp;
    /**
     * Current HP per actor, set to 100 on load and in addMember and clamped to 0..100 by adjustHp.
     */
    public static short[] hp;
    /**
     * Kind 0 starts at 1 in every slot, so the base + (count - 1) * step formulas give the base
     * value at first; kind 1 starts at 0 and resetCounter sets it back to 0.
     */
    public static short[][][] counters; // [group][kind][skill slot]
    public static short[] currentStats; // Stats of the skill filled in by loadCurrentStats
    public static byte levelThreshold = 10; // Counter limit below which the stepped value is recomputed
    
    public static byte modeIdle = 0;
    public static byte modeMove = 3;
    public static byte modeAttack = 6;
    /**
     * Last result of computeCachedValue, returned unchanged once the counter reaches
     * levelThreshold.
     */
    private static short cachedValue;
    /**
     * Scratch for addItem and addConsumable: after the free-row scan it equals length - 1 only
     * when no row was free, and that is what triggers growth.
     */
    private int lastIndex;
    /**
     * Scratch index of the row after i during the shifting passes.
     */
    private short nextIndex;
    private byte removedCount;
    /**
     * Set by removeConsumable when the row under GameMenuScreen.itemIndex, at the last menu
     * position, is empty after the shift.
     */
    public static boolean levelCleared;
    /**
     * Actor ids in party order; adjustHp maps a party slot through this array to the hp index.
     */
    public static byte[] partyIds;
    private boolean paused = false;
    /**
     * Set after the blocked-position message; the next key press then clears keyState and hides
     * the popup.
     */
    private boolean waitingKeyUp;
    /**
     * True while a transition effect plays; it blocks the slide branch of handleInput until paint,
     * beginBattle or endBattle clears it.
     */
    public static boolean busy;
    public static boolean detectionDisabled; // Roaming enemies ignore the party while set (op 84)
    /**
     * Which transition paint completes: 0 enters inBattle mode, 1 leaves it.
     */
    private static byte effectType;
    private SpriteActor effectSprite;

    /**
     * Private, so getInstance owns the single instance; all loading goes through loadInitData.
     */
    private BattleData() {
        loadInitData();
    }

    /**
     * Resets the static state to a new game. Fixed-size arrays are allocated before reading so
     * that addConsumable can fill items during the read. init.hy holds, in order: a byte count
     * with shorts for levels, maxHp and maxMp; a byte group count with a byte entry count per
     * group and two shorts per entry; a short consumable count with id and count pairs; and an int
     * gold. An IOException ends the read silently and keeps whatever was already read.
     */
    public final void loadInitData() {
        partyIds = new byte[]{0};
        inBattle = false;
        activeSlot = 0;
        cooldowns = new int[3];
        actorStats = new short[3][];
        skillTable = new byte[3][3][2];
        equipment = new short[4][3];
        items = new short[4][2];
        // The ScriptRunner flag table is reset here along with the party data.
        ScriptRunner.flagTable = new byte[3][1][2];
        counters = new short[3][2][10];
        for (int i = 0; i < counters.length; i++) {
            for (int n = 0; n < counters[i][0].length; n++) {
                counters[i][0][n] = 1;
            }
        }
        
        // Loaded before the stream is opened, so paint has its transition sprite even if the read
        // fails.
        effectSprite = AnimatedSprite.load("/u/fx");
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/d/init.hy"));
        try {
            levels = new short[stream.readByte()];
            for (byte idx = 0; idx < levels.length; idx++) {
                levels[idx] = stream.readShort();
            }
            maxHp = new short[stream.readByte()];
            for (int i = 0; i < maxHp.length; i++) {
                maxHp[i] = stream.readShort();
            }
            maxMp = new short[stream.readByte()];
            for (int i = 0; i < maxMp.length; i++) {
                maxMp[i] = stream.readShort();
            }
            // HP is not in the file: three actors start at the 100 cap.
            hp = new short[3];
            for (int i = 0; i < hp.length; i++) {
                hp[i] = 100;
            }
            // skillTable has three groups of three entries, so the file must not list more than
            // that; each short is narrowed to a byte.
            short groupCount = stream.readByte();
            for (byte group = 0; group < groupCount; group++) {
                byte count = stream.readByte();
                for (byte entry = 0; entry < count; entry++) {
                    for (byte part = 0; part < 2; part++) {
                        skillTable[group][entry][part] = (byte) stream.readShort();
                    }
                }
            }
            // Goes through addConsumable, so duplicate ids merge and more than four distinct ids
            // grow items.
            short consumableCount = stream.readShort();
            for (short n = 0; n < consumableCount; n++) {
                addConsumable(stream.readShort(), stream.readShort());
            }
            gold = stream.readInt();
            stream.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Lazy singleton; the static inventory arrays stay null until this first call runs
     * loadInitData.
     */
    public static BattleData getInstance() {
        if (instance == null) {
            instance = new BattleData();
        }
        return instance;
    }

    public static void addGold(int amount) {
        gold += amount;
    }

    /**
     * Builds 9 stats for the actor from GameData.unitStats. Stats 0-2 are copied, stats 3 and 4
     * grow by per-actor steps from columns 4 and 6, and stats 5-8 grow by 6 per level. At level 3,
     * with column 3 at 50 and column 4 at 10, stat 3 is 50 + 2 * 10 = 70. levels must be loaded
     * first.
     */
    public static void computeStats(int index) {
        actorStats[index] = new short[9];
        actorStats[index][0] = GameData.unitStats[index][0];
        short level = levels[index];
        actorStats[index][1] = GameData.unitStats[index][1];
        actorStats[index][2] = GameData.unitStats[index][2];
        actorStats[index][3] = (short) (GameData.unitStats[index][3] + (level - 1) * GameData.unitStats[index][4]);
        actorStats[index][4] = (short) (GameData.unitStats[index][5] + (level - 1) * GameData.unitStats[index][6]);
        actorStats[index][5] = (short) (GameData.unitStats[index][7] + (level - 1) * 6);
        actorStats[index][6] = (short) (GameData.unitStats[index][8] + (level - 1) * 6);
        actorStats[index][7] = (short) (GameData.unitStats[index][9] + (level - 1) * 6);
        actorStats[index][8] = (short) (GameData.unitStats[index][10] + (level - 1) * 6);
    }

    /**
     * Fills currentStats for skillId: stats 0-4 copy GameData.skillData columns 1-5, and stats 5-8
     * scale with the group's kind 0 counter as base + (count - 1) * step. With count 3, base 20
     * and step 5 the result is 30.
     */
    public static void loadCurrentStats(int group, int skillId) {
        (currentStats = new short[9])[0] = GameData.skillData[skillId][1];
        currentStats[1] = GameData.skillData[skillId][2];
        currentStats[2] = GameData.skillData[skillId][3];
        currentStats[3] = GameData.skillData[skillId][4];
        currentStats[4] = GameData.skillData[skillId][5];
        int count;
        // Stat 5 uses base column 6 and step column 7 only while the counter is below
        // levelThreshold; otherwise it keeps the 0 of the new array.
        if ((count = getCounter(group, skillId, 0)) < levelThreshold) {
            short base = GameData.skillData[skillId][6];
            short step = GameData.skillData[skillId][7];
            currentStats[5] = (short) (base + (count - 1) * step);
        }

        short base = GameData.skillData[skillId][8];
        short step = GameData.skillData[skillId][9];
        currentStats[6] = (short) (base + (count - 1) * step);
        // Bases and steps are not adjacent here: stat 7 pairs base column 12 with step column 10,
        // and stat 8 pairs base column 13 with step column 11.
        short bonus = GameData.skillData[skillId][12];
        short bonusStep = GameData.skillData[skillId][10];
        currentStats[7] = (short) (bonus + (count - 1) * bonusStep);
        short extra = GameData.skillData[skillId][13];
        short extraStep = GameData.skillData[skillId][11];
        currentStats[8] = (short) (extra + (count - 1) * extraStep);
    }

    /**
     * Same formula as stat 5 in loadCurrentStats, but cached: below levelThreshold it recomputes,
     * otherwise it returns what the last such call stored, which is 0 if none ever did.
     */
    public static short computeCachedValue(int group, int skillId) {
        int count;
        if ((count = getCounter(group, skillId, 0)) < levelThreshold) {
            cachedValue = (short) (GameData.skillData[skillId][6] + (count - 1) * GameData.skillData[skillId][7]);
        }
        return cachedValue;
    }

    /**
     * Any kind other than 0 or 1 reads kind 0. skillId must be listed in GameData.skillLists[group],
     * because the -1 from indexOf is not a valid slot.
     */
    public static int getCounter(int group, int skillId, int kind) {
        int index = 0;
        switch (kind) {
            case 0:
                index = 0;
                break;
            case 1:
                index = 1;
                break;
            default:
                break;
        }
        // The slot is the skill's position in GameData.skillLists[group], so counters rows line up
        // with that list.
        int slot = indexOf(group, skillId);
        return counters[group][index][slot];
    }

    /**
     * Linear search that returns the first matching position, or -1.
     */
    public static int indexOf(int group, int skillId) {
        for (int i = 0; i < GameData.skillLists[group].length; i++) {
            if (GameData.skillLists[group][i] == skillId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses the same kind mapping and slot rule as getCounter.
     */
    public static void incrementCounter(int group, int skillId, int kind) {
        int index = 0;
        switch (kind) {
            case 0:
                index = 0;
                break;
            case 1:
                index = 1;
                break;
            default:
                break;
        }
        int slot = indexOf(group, skillId);
        counters[group][index][slot]++;
    }

    /**
     * Clears only the kind 1 counter; the kind 0 counter that drives the level formulas is kept.
     */
    public static void resetCounter(int group, int skillId) {
        int slot = indexOf(group, skillId);
        counters[group][1][slot] = 0;
    }

    /**
     * The argument indexes levels. With L = levels[level], addition binds tighter than the shift,
     * so the result is ((L - 1)^2 + 5L) * 2; for L = 3 that is (4 + 15) * 2 = 38.
     */
    public static int getExpToNext(int level) {
        return (levels[level] - 1) * (levels[level] - 1) + 5 * levels[level] << 1;
    }

    /**
     * Category 0 reads the stored maxHp, maxMp or hp. Category 1 recomputes the stats first, then
     * returns stat 4 or stat 3 (the same sources addMember uses for maxHp and maxMp), or 100 for
     * type 2. Any other case returns 0.
     */
    public final int getStat(int index, int category, int statType) {
        switch (category) {
            case 0:
                switch (statType) {
                    case 0:
                        return maxHp[index];
                    case 1:
                        return maxMp[index];
                    case 2:
                        return hp[index];
                    default:
                        return 0;
                }
            case 1:
                computeStats(index);
                switch (statType) {
                    case 0:
                        return actorStats[index][4];
                    case 1:
                        return actorStats[index][3];
                    case 2:
                        return 100;
                    default:
                        return 0;
                }
            default:
                break;
        }
        return 0;
    }

    /**
     * slot is a party position, mapped through partyIds to the actor's hp entry. The result is
     * clamped to 0..100: 95 + 10 stores 100, and 5 - 8 stores 0.
     */
    public static void adjustHp(int slot, int delta) {
        hp[partyIds[slot]] += delta;
        if (hp[partyIds[slot]] > 100) {
            hp[partyIds[slot]] = 100;
            return;
        }
        if (hp[partyIds[slot]] <= 0) {
            hp[partyIds[slot]] = 0;
        }
    }

    /**
     * Works in three stages: add to a row with the same id, else reuse the first row with count 0,
     * else append a row. On a full four-row array the free-row scan leaves lastIndex at 3, so a
     * fifth row is created.
     */
    public final void addItem(int itemId, int count) {
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i][0] == itemId) {
                equipment[i][1] += count;
                return;
            }
        }
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i][1] == 0) {
                equipment[i] = new short[]{(short) itemId, (short) count};
                this.lastIndex = 0;
                return;
            }
            // Records the last full row seen; reaching length - 1 means every row was taken.
            this.lastIndex = i;
        }
        if (this.lastIndex == equipment.length - 1) {
            short[][] grown = new short[equipment.length + 1][2];
            for (int i = 0; i < equipment.length; i++) {
                for (int col = 0; col < 2; col++) {
                    grown[i][col] = equipment[i][col];
                }
            }
            grown[equipment.length] = new short[]{(short) itemId, (short) count};
            equipment = grown;
            this.lastIndex = 0;
            return;
        }
    }

    /**
     * Looks for skillId in column 0 of the group's slots.
     */
    public static boolean hasSkill(int group, int skillId) {
        for (int i = 0; i < skillTable[group].length; i++) {
            if (skillTable[group][i][0] == skillId) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasItem(int itemId) {
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i][0] == itemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches column 1, the kind, and returns the skill id in that slot, or -1 when no slot holds
     * that kind.
     */
    public static byte findSkillId(int group, int key) {
        for (int i = 0; i < skillTable[group].length; i++) {
            if (skillTable[group][i][1] == key) {
                return skillTable[group][i][0];
            }
        }
        return -1;
    }

    /**
     * Makes two passes over equipment. The first counts rows whose equipData column 2 equals slot,
     * whose column 1 equals kind and whose count is non-zero; the second copies their [id, count]
     * into an array of exactly that size. Returns null, not an empty array, when nothing matches.
     */
    public static short[][] findUnits(int slot, int kind) {
        int count = 0;
        short[][] result = null;
        for (int i = 0; i < equipment.length; i++) {
            if (GameData.equipData[equipment[i][0]][2] == slot && equipment[i][1] != 0 && GameData.equipData[equipment[i][0]][1] == kind) {
                count++;
            }
        }
        if (count != 0) {
            result = new short[count][2];
            int n = 0;
            for (int i = 0; i < equipment.length; i++) {
                if (GameData.equipData[equipment[i][0]][2] == slot && equipment[i][1] != 0 && GameData.equipData[equipment[i][0]][1] == kind) {
                    result[n][0] = equipment[i][0];
                    result[n][1] = equipment[i][1];
                    n++;
                }
            }
        }
        return result;
    }

    /**
     * Ids are narrowed to byte; this array and getEquipmentCounts share row order.
     */
    public static byte[] getEquipmentIds() {
        byte[] ids = new byte[equipment.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (byte) equipment[i][0];
        }
        return ids;
    }

    public static short[] getEquipmentCounts() {
        short[] counts = new short[equipment.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = equipment[i][1];
        }
        return counts;
    }

    /**
     * Equips skillId in the slot for its kind. Any slot already holding that kind sends its skill
     * back to equipment. Kinds 1-3 then write slots 0-2, one copy of skillId is taken from
     * equipment, and the rows are compacted. Other kinds still return the old skill and take a
     * copy, but write no slot.
     */
    public final void assignSkill(int group, int skillId, int kind) {
        int idx = 0;
        while (idx < skillTable[group].length) {
            if (skillTable[group][idx][1] == kind) {
                addItem(skillTable[group][idx][0], 1);
                skillTable[group][idx] = new byte[]{0, 0};
            }
            idx++;
        }
        switch (kind) {
            case 1:
                skillTable[group][0] = new byte[]{(byte) skillId, (byte) kind};
                break;
            case 2:
                skillTable[group][1] = new byte[]{(byte) skillId, (byte) kind};
                break;
            case 3:
                skillTable[group][2] = new byte[]{(byte) skillId, (byte) kind};
                break;
            default:
                break;
        }
        // Only the first row with this id loses a copy; at 0 it becomes an empty row for
        // compaction.
        int eq = 0;
        while (eq < equipment.length) {
            if (equipment[eq][0] == skillId) {
                equipment[eq][1]--;
                if (equipment[eq][1] <= 0) {
                    equipment[eq] = new short[]{0, 0};
                }
                break;
            } else {
                eq++;
            }
        }
        compactEquipment();
    }

    /**
     * One forward pass in which each empty row takes the row after it and leaves that row empty,
     * so a single gap moves to the end: [A, 0, B, C] becomes [A, B, C, 0]. Two adjacent gaps move
     * only one step: [A, 0, 0, B] gives [A, 0, B, 0].
     */
    private void compactEquipment() {
        for (int i = 0; i < equipment.length; i++) {
            nextIndex = (short) (i + 1);
            if (equipment[i][1] == 0 && nextIndex < equipment.length) {
                equipment[i] = equipment[nextIndex];
                equipment[nextIndex] = new short[]{0, 0};
            }
        }
    }

    /**
     * Unequips the slot: its skill id goes back to equipment as one copy, and the slot becomes {0,
     * 0}.
     */
    public final void restoreSkill(int group, int slot) {
        addItem(skillTable[group][slot][0], 1);
        skillTable[group][slot] = new byte[]{0, 0};
    }

    /**
     * Every row with the id loses count; rows at 0 or below are emptied and then shifted by
     * compactEquipment.
     */
    public final void removeItem(int itemId, int count) {
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i][0] == itemId) {
                equipment[i][1] -= count;
                if (equipment[i][1] <= 0) {
                    equipment[i] = new short[]{0, 0};
                }
            }
        }
        compactEquipment();
    }

    /**
     * Same three stages as addItem, except that the merge scan skips rows with count 0, so an
     * emptied row is only ever reused by the free-row scan.
     */
    public final void addConsumable(int itemId, int count) {
        for (int i = 0; i < items.length; i++) {
            if (items[i][1] == 0) {
                continue;
            }
            if (items[i][0] == itemId) {
                items[i][1] += count;
                return;
            }
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i][1] == 0) {
                items[i] = new short[]{(short) itemId, (short) count};
                this.lastIndex = 0;
                return;
            }
            this.lastIndex = i;
        }
        if (this.lastIndex == items.length - 1) {
            short[][] grown = new short[items.length + 1][2];
            for (int i = 0; i < items.length; i++) {
                for (byte col = 0; col < 2; col++) {
                    grown[i][col] = items[i][col];
                }
            }
            grown[items.length] = new short[]{(short) itemId, (short) count};
            items = grown;
            this.lastIndex = 0;
            return;
        }
    }

    public static byte[] getConsumableIds() {
        byte[] ids = new byte[items.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (byte) items[i][0];
        }
        return ids;
    }

    public static short[] getConsumableCounts() {
        short[] counts = new short[items.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = items[i][1];
        }
        return counts;
    }

    /**
     * Takes count from every row with the id, runs the same shifting pass as compactEquipment, and
     * then drops empty rows if the array has grown beyond four.
     */
    public final void removeConsumable(int itemId, int count) {
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] == itemId) {
                items[i][1] -= count;
                if (items[i][1] <= 0) {
                    items[i] = new short[]{0, 0};
                }
            }
        }
        levelCleared = false;
        for (int i = 0; i < items.length; i++) {
            nextIndex = (short) (i + 1);
            if (items[i][1] == 0) {
                if (nextIndex < items.length) {
                    items[i] = items[nextIndex];
                    items[nextIndex] = new short[]{0, 0};
                }
                // levelCleared is raised when the menu cursor sits on the last menu position and
                // the row at that index is empty after the shift.
                byte levelIndex = GameMenuScreen.itemIndex;
                if (levelIndex == (byte) (GameMenuScreen.slotIds.length - 1) && items[levelIndex][1] == 0) {
                    levelCleared = true;
                }
            }
        }
        // Arrays of four rows or fewer keep their size. Larger ones keep only their first length
        // minus empties rows, so six rows with two empty keep rows 0-3.
        if (items.length > 4) {
            removedCount = 0;
            for (int i = 0; i < items.length; i++) {
                if (items[i][1] == 0) {
                    removedCount++;
                }
            }
            short[][] kept = new short[items.length - removedCount][2];
            for (int i = 0; i < kept.length; i++) {
                kept[i][0] = items[i][0];
                kept[i][1] = items[i][1];
            }
            items = null;
            items = kept;
        }
    }

    public static boolean hasConsumable(int itemId) {
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] == itemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * activeSlot takes the first id itself, so actors is indexed by that id.
     */
    public static void setPartyIds(byte[] ids) {
        activeSlot = ids[0];
        BattleData.partyIds = ids;
    }

    /**
     * A member already in partyIds is ignored. A new member copies levels[0],
     * gets stats recomputed, and sets maxHp from stat 4, maxMp from stat 3 and hp to the 100 cap.
     */
    public final void addMember(int actorIndex) {
        for (int i = 0; i < partyIds.length; i++) {
            if (partyIds[i] == actorIndex) {
                return;
            }
        }
        // Grows by copying into an array one longer; the new id lands in the last position.
        byte[] grown = new byte[partyIds.length + 1];
        for (int i = 0; i < partyIds.length; i++) {
            grown[i] = partyIds[i];
        }
        partyIds = null;
        partyIds = grown;
        grown[partyIds.length - 1] = (byte) actorIndex;
        levels[actorIndex] = levels[0];
        computeStats(actorIndex);
        maxHp[actorIndex] = actorStats[actorIndex][4];
        maxMp[actorIndex] = actorStats[actorIndex][3];
        hp[actorIndex] = 100;
    }

    /**
     * actorIndex must be in partyIds exactly once. The result is sized length - 1, so no
     * match overruns it.
     */
    public static void removeMember(int actorIndex) {
        byte[] kept = new byte[partyIds.length - 1];
        int n = 0;
        for (byte p = 0; p < partyIds.length; p++) {
            if (partyIds[p] != actorIndex) {
                kept[n] = partyIds[p];
                n++;
            }
        }
        partyIds = null;
        partyIds = kept;
    }

    /**
     * On each call the transition sprite follows the active actor, is drawn through the camera and
     * advances one frame. On its last frame it completes the transition chosen by setEffectType
     * and clears busy.
     */
    public final void paint(Graphics graphics) {
        effectSprite.setPosition(actors[activeSlot].x, actors[activeSlot].y);
        effectSprite.drawWithCamera(graphics);
        effectSprite.advanceFrame();
        if (effectSprite.isLastFrame()) {
            switch (effectType) {
                // Completes the same steps as beginBattle; setEffectType already showed the actor.
                case 0:
                    inBattle = true;
                    GameData.resetPlayer();
                    GameData.placePlayer();
                    GameData.player.setPosition(actors[activeSlot].x, actors[activeSlot].y);
                    GameData.player.setDirection(actors[activeSlot].facing);
                    busy = false;
                    return;
                // Completes the same actor reset as endBattle; setEffectType already cleared
                // inBattle.
                case 1:
                    actors[activeSlot].applyDirection(4);
                    actors[activeSlot].setHidden(true);
                    actors[activeSlot].setDirection(GameData.player.facing);
                    actors[activeSlot].frameIndex = 0;
                    actors[activeSlot].frameDelay = 3;
                    busy = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Switches into inBattle mode at once, without the effect, and moves the player sprite onto
     * the active actor.
     */
    public static void beginBattle() {
        inBattle = true;
        busy = false;
        actors[activeSlot].setHidden(false);
        GameData.resetPlayer();
        GameData.placePlayer();
        GameData.player.setPosition(actors[activeSlot].x, actors[activeSlot].y);
        GameData.player.setDirection(actors[activeSlot].facing);
    }

    /**
     * Switches out of inBattle mode at once; the actor reset runs only if the mode was on, but
     * busy is always cleared.
     */
    public static void endBattle() {
        if (inBattle) {
            inBattle = false;
            actors[activeSlot].applyDirection(4);
            actors[activeSlot].setHidden(true);
            actors[activeSlot].setDirection(GameData.player.facing);
            actors[activeSlot].frameIndex = 0;
            actors[activeSlot].frameDelay = 3;
        }
        busy = false;
    }

    /**
     * A roaming enemy caught the party on foot (Fighter). Keys held while walking are dropped so
     * they do not act in the battle that follows.
     */
    public static void playerHit() {
        GameCanvas.keyState = 0;
    }

    /**
     * Op 84 with 0: roaming enemies stop noticing the party until startEncounters.
     */
    public static void stopEncounters() {
        detectionDisabled = true;
    }

    /**
     * Undoes stopEncounters.
     */
    public static void startEncounters() {
        detectionDisabled = false;
    }

    /**
     * Handles one round of input by priority: a pending key-up dismissal first, then an open text
     * box, tip or popup, each consuming only its own keys, then the menu, tip and purchase keys,
     * and last the mode chosen by inBattle. Afterward the active actor always advances and reacts
     * to what findTargets reports at its position.
     */
    public final void handleInput() {
        // Any key after the blocked-position message hides the popup; keyState is cleared so that
        // key does nothing else this round.
        if (this.waitingKeyUp && GameCanvas.keyState != 0) {
            GameCanvas.keyState = 0;
            GameScene.getInstance().popupVisible = false;
            waitingKeyUp = false;
        }
        if (GameScene.getInstance().showTextBox) {
            if (GameCanvas.consumeKey(320)) {
                GameScene.getInstance().showTextBox = false;
            }
        } else if (GameScene.getInstance().showTip) {
            if (GameCanvas.consumeKey(288)) {
                GameScene.getInstance().showTip = false;
            }
        } else if (GameScene.getInstance().popupVisible) {
            if (GameCanvas.consumeKey(16) || GameCanvas.consumeKey(128)) {
                GameScene.getInstance().popupVisible = false;
            }
        } else if (GameCanvas.consumeKey(128)) {
            GameScene.getInstance().setState(2);
        } else {
            if (GameCanvas.consumeKey(32)) {
                GameScene.getInstance().showTip = true;
            }
            // The purchase flow is prepared before the scene switches to state 7.
            if (GameCanvas.consumeKey(256)) {
                PurchaseState.getInstance().chooseCommand();
                PurchaseState.getInstance().start(PurchaseState.commandSequence, 0);
                GameScene.getInstance().setState(7);
            } else {
                // In inBattle mode the four direction keys set moving directions 4-7 and move the
                // actor directly.
                if (inBattle) {
                    if (GameCanvas.isKeyDown(8)) {
                        GameData.player.setDirection(4);
                        // Moves 8 pixels, and on hitting a wall snaps to the next 16-pixel
                        // boundary. With altTop -6 and y 35, (29 + 16) % 16 = 13, so it moves 3 to
                        // y 38.
                        actors[activeSlot].translate(0, -8);
                        if (actors[activeSlot].collideWall(actors[activeSlot].x, actors[activeSlot].y)) {
                            actors[activeSlot].translate(0, 16 - (actors[activeSlot].altTop + actors[activeSlot].y + 16) % 16);
                        }
                    } else if (GameCanvas.isKeyDown(4)) {
                        GameData.player.setDirection(5);
                        // After a wall hit it moves by -(y % 16) - 5; with y 45 that is -13 - 5 =
                        // -18, to y 27.
                        actors[activeSlot].translate(0, 8);
                        if (actors[activeSlot].collideWall(actors[activeSlot].x, actors[activeSlot].y)) {
                           actors[activeSlot].translate(0, -actors[activeSlot].y % 16 - 5);
                        }
                    } else if (GameCanvas.isKeyDown(2)) {
                        GameData.player.setDirection(6);
                        // After a wall hit with x 40 and altLeft -5, (40 - 5 + 16) % 16 = 3, so it
                        // moves 13 to x 53.
                        actors[activeSlot].translate(-8, 0);
                        if (actors[activeSlot].collideWall(actors[activeSlot].x, actors[activeSlot].y)) {
                            actors[activeSlot].translate(16 - (actors[activeSlot].x + actors[activeSlot].altLeft + 16) % 16, 0);
                        }
                    } else if (GameCanvas.isKeyDown(1)) {
                        GameData.player.setDirection(7);
                        // Unary minus binds before %, so for a positive sum this is -(sum % 16) -
                        // 1; with x 50 and altRight 5 it moves -7 - 1 = -8, to x 42.
                        actors[activeSlot].translate(8, 0);
                        if (actors[activeSlot].collideWall(actors[activeSlot].x, actors[activeSlot].y)) {
                            actors[activeSlot].translate(-(actors[activeSlot].x + actors[activeSlot].altRight) % 16 - 1, 0);
                        }
                    } else if (GameCanvas.consumeKey(16)) {
                        BattleScreen.getInstance().actionSprite = null;
                        if (BattleScreen.getInstance().actionSprite == null) {
                            BattleScreen.getInstance().actionSprite = AnimatedSprite.load("/u/53");
                        }
                        if (BattleScreen.getInstance().actionSprite != null) {
                            BattleScreen.getInstance().actionSprite.setPosition(actors[activeSlot].x - GameScene.cameraX, actors[activeSlot].y - GameScene.cameraY);
                            BattleScreen.getInstance().actionSprite.frameDelay = 2;
                            BattleScreen.getInstance().actionSprite.setHidden(true);
                            GameScene.getInstance().pendingDialog = true;
                        }
                    } else if (GameCanvas.consumeKey(64)) {
                        // Effect 1 starts only where isBlocked reports no hit. Otherwise the
                        // message shows and the next key press dismisses the popup through
                        // waitingKeyUp.
                        if (!actors[activeSlot].isBlocked(actors[activeSlot].x, actors[activeSlot].y)) {
                            Fighter.hitFlag = 0;
                            setEffectType(1);
                        } else {
                            waitingKeyUp = true;
                            MessageDialog.getInstance().show(-6, "当前位置不能降落".toCharArray());
                        }
                    } else {
                        switch (GameData.player.sequenceIndex) {
                            case 4:
                                GameData.player.setDirection(0);
                                break;
                            case 5:
                                GameData.player.setDirection(1);
                                break;
                            case 6:
                                GameData.player.setDirection(2);
                                break;
                            case 7:
                                GameData.player.setDirection(3);
                                break;
                            default:
                                break;
                        }
                    }
                    GameData.player.setPosition(actors[activeSlot].x, actors[activeSlot].y);
                } else if (!busy) {
                    actors[activeSlot].applyDirection(4);
                    // setDirectionFor(5, d), with d from 0 to 3, picks the direction before slide
                    // moves the actor.
                    if (GameCanvas.isKeyDown(8)) {
                        actors[activeSlot].setDirectionFor(5, 0);
                        actors[activeSlot].slide();
                    } else if (GameCanvas.isKeyDown(4)) {
                        actors[activeSlot].setDirectionFor(5, 1);
                        actors[activeSlot].slide();
                    } else if (GameCanvas.isKeyDown(2)) {
                        actors[activeSlot].setDirectionFor(5, 2);
                        actors[activeSlot].slide();
                    } else if (GameCanvas.isKeyDown(1)) {
                        actors[activeSlot].setDirectionFor(5, 3);
                        actors[activeSlot].slide();
                    }
                    // Only a visible target reacts: rotated ones jump the script to auxByte, and
                    // solid ones hand out rewards.
                    if (GameCanvas.consumeKey(16) && actors[activeSlot].enemy != null && !actors[activeSlot].enemy.hidden) {
                        if (actors[activeSlot].enemy.rotated) {
                            ScriptRunner.getInstance().jumpToLabel(actors[activeSlot].enemy.auxByte);
                        } else if (actors[activeSlot].enemy.solid) {
                            byte rewardIndex = actors[activeSlot].enemy.auxByte;
                            // rewardClaimed makes each reward pay out once. Type 0 adds equipment,
                            // 1 a consumable and 2 gold, and the title and detail then show in a
                            // dialog.
                            if (!GameData.rewardClaimed[rewardIndex]) {
                                ActorSprite rewardSprite;
                                (rewardSprite = (ActorSprite) actors[activeSlot].enemy).setHidden(false);
                                short rewardType = GameData.rewards[rewardIndex][0];
                                String title = null;
                                String detail = null;
                                switch (rewardType) {
                                    case 0:
                                        short itemId = GameData.rewards[rewardIndex][1];
                                        short count = GameData.rewards[rewardIndex][2];
                                        getInstance().addItem(itemId, count);
                                        title = "获得装备";
                                        detail = new StringBuffer().append(GameData.equipNames[itemId]).append("*").append(count).toString();
                                        break;
                                    case 1:
                                        itemId = GameData.rewards[rewardIndex][1];
                                        count = GameData.rewards[rewardIndex][2];
                                        getInstance().addConsumable(itemId, count);
                                        title = "获得道具";
                                        detail = new StringBuffer().append(GameData.itemNames[itemId]).append("*").append(count).toString();
                                        break;
                                    case 2:
                                        // Gold uses column 2 as the amount; column 1 is not read
                                        // for this type.
                                        short amount = GameData.rewards[rewardIndex][2];
                                        getInstance();
                                        addGold(amount);
                                        title = "获得金钱";
                                        detail = String.valueOf(amount);
                                        break;
                                    default:
                                        break;
                                }
                                GameData.rewardClaimed[rewardIndex] = true;
                                MessageDialog.getInstance().showDialog(title.toCharArray(), detail.toCharArray());
                            }
                        }
                    }
                    // This key starts the enter effect only while purchaseCounts[6] is negative;
                    // otherwise it shows the hint text.
                    if (GameCanvas.consumeKey(64)) {
                        if (PurchaseState.purchaseCounts[6] < 0) {
                            setEffectType(0);
                        } else {
                            GameScene.getInstance().showTextBox = true;
                            GameScene.getInstance().scrollChars = GameScene.hintText.toCharArray();
                        }
                    }
                }
            }
        }
       // Runs on every call, whichever branch handled the input.
       actors[activeSlot].advanceFrame();
        // An item hit jumps the script to its marker. An enemy hit shows a title unless an overlay
        // is up: solid ones show a fixed label, and rotated ones with auxByte above 0 show
        // globalStrings[auxByte - 1], so auxByte 0 shows nothing.
        if (actors[activeSlot].findTargets(actors[activeSlot].x, actors[activeSlot].y)) {
            if (actors[activeSlot].item != null) {
                ScriptRunner.getInstance().jumpToMarker(actors[activeSlot].item.auxByte);
            }
            if (actors[activeSlot].enemy != null) {
                if (actors[activeSlot].enemy.solid) {
                    if (!GameScene.getInstance().showOverlay) {
                        MessageDialog.getInstance().showTitle("宝箱".toCharArray(), 10);
                    }
                } else if (actors[activeSlot].enemy.rotated && !GameScene.getInstance().showOverlay && actors[activeSlot].enemy.auxByte > 0) {
                    MessageDialog.getInstance().showTitle(ScriptRunner.globalStrings[actors[activeSlot].enemy.auxByte - 1].toCharArray(), 10);
                }
            }
        }
    }

    /**
     * Stores the type before acting so that paint can complete it. Type 0 shows the actor and
     * plays sequence 0. Type 1 acts only while inBattle, clearing it at once and playing sequence
     * 1. Either one sets busy until paint reaches the last frame.
     */
    public final void setEffectType(int type) {
        switch (effectType = (byte) type) {
            case 0:
                actors[activeSlot].setHidden(false);
                effectSprite.setSequence(0);
                busy = true;
               return;
            case 1:
                if (inBattle) {
                    inBattle = false;
                    effectSprite.setSequence(1);
                    busy = true;
                }
            break;
            default:
                break;
        }
    }
}
