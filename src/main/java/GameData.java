import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Definition tables read once by loadData, the actors of the current map, story flags and the
 * save slots kept in the record store.
 */
public final class GameData {
    private static GameData instance;
    /**
     * Item definitions: [1] effect, [2] amount, [3] 0 = usable from the menu, [4] 0 = one target,
     * [5] -1 = story item, [6] buy, [7] sell.
     */
    public static short[][] itemData;
    /**
     * Equipment: [1] slot kind 1-3, [2] owner id, [3] level, [4]/[5] attack, [6]/[7] defence, [8],
     * [9], [10] buy, [11] sell.
     */
    public static short[][] equipData;
    /**
     * Skills: [1] attack type, [3] learn level, [4] 0 = one target, [6]-[13] base/step pairs read
     * by BattleData.loadCurrentStats.
     */
    public static short[][] skillData;
    /** Base stats per character, columns 0 to 10 as read by BattleData.computeStats. */
    public static short[][] unitStats;
    /** One row of 17 per enemy; column 16 is the sprite number of /u/npc<n>. */
    public static short[][] enemies;
    /** 96 rows: [2] experience, [3] gold. */
    public static short[][] rewardTable;
    /** Chest contents by auxByte: [0] type (0 equipment, 1 item, 2 gold), [1] id, [2] count/gold. */
    public static short[][] rewards;
    /** Skill ids per character, in learning order. */
    public static byte[][] skillLists;
    /** Same shape as skillLists: 0 until the skill has been announced as learned. */
    public static byte[][] learnedFlags;
    public static byte[][] shopItemLists;
    public static byte[][] shopEquipLists;
    /** [group][0] area kinds, [group][1] enemy ids. */
    public static byte[][][] enemyGroups;
    public static String[] itemNames;
    public static String[] equipNames;
    public static String[] skillNames;
    public static String[] itemDescriptions;
    public static String[] characterNames;
    public static String[] enemyNames;
    /** The four digit strips Painter.digitSizes describes. */
    public static Image[] digitImages;
    /** The flying sprite, shown over the leader while BattleData.inBattle is set. */
    public static SpriteActor player;
    /** The emote sprite drawn over an actor while GameScene.effectActive is set. */
    public static SpriteActor overlaySprite;
    /** Story flags, indexed by script bytes. */
    public static byte[] flags = new byte[128];
    /** true once the chest with that auxByte has been opened. */
    public static boolean[] rewardClaimed = new boolean[128];
    /**
     * Per save slot: [0] commonStrings index of the map, [1] level (0 = empty), [2..5] month, day,
     * hour, minute.
     */
    public static short[][] saveSlots = new short[3][6];
    /** commonStrings index of the current map's title. */
    public static int mapIndex;
    /** Shop index of the current map, used by script op 73. */
    public static int menuData;
    public SpriteActor[] sprites;
    public int mapId;
    public int playerX;
    public int playerY;
    public byte playerDirection;
    public int pendingX;
    public int pendingY;
    public byte pendingMode;
    /** Target map of a pending map change, -1 when none. */
    public byte pendingKind = -1;

    private GameData() {
    }

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    /**
     * Reads /d/t.hy. A table is u8 rows, u8 columns, then rows x columns s16. A list set is u8 n,
     * then n times (u8 length, length s8). A string set is u8 n, then n UTF strings. Order:
     * itemData, equipData, skillData, unitStats, enemies, rewardTable, rewards (tables);
     * skillLists, shopItemLists, shopEquipLists (list sets); u8 group count, each group two lists
     * (enemyGroups); itemNames, equipNames, skillNames, itemDescriptions, characterNames,
     * enemyNames (string sets).
     */
    public static void loadData() {
        try {
            DataInputStream dis = new DataInputStream(getInstance().getClass().getResourceAsStream("/d/t.hy"));
            itemData = readTable(dis);
            equipData = readTable(dis);
            skillData = readTable(dis);
            unitStats = readTable(dis);
            enemies = readTable(dis);
            rewardTable = readTable(dis);
            rewards = readTable(dis);
            skillLists = readLists(dis);
            shopItemLists = readLists(dis);
            shopEquipLists = readLists(dis);
            enemyGroups = new byte[dis.readUnsignedByte()][][];
            for (int i = 0; i < enemyGroups.length; i++) {
                enemyGroups[i] = new byte[][]{readList(dis), readList(dis)};
            }
            itemNames = readStrings(dis);
            equipNames = readStrings(dis);
            skillNames = readStrings(dis);
            itemDescriptions = readStrings(dis);
            characterNames = readStrings(dis);
            enemyNames = readStrings(dis);
            dis.close();
        } catch (IOException e) {
        }
        learnedFlags = new byte[skillLists.length][];
        for (int i = 0; i < learnedFlags.length; i++) {
            learnedFlags[i] = new byte[skillLists[i].length];
        }
        digitImages = new Image[4];
        for (int i = 0; i < digitImages.length; i++) {
            digitImages[i] = RandomUtil.loadImage(new StringBuffer().append("/u/sz").append(i).toString());
        }
        overlaySprite = AnimatedSprite.load("/u/bq");
    }

    private static short[][] readTable(DataInputStream dis) throws IOException {
        short[][] table = new short[dis.readUnsignedByte()][dis.readUnsignedByte()];
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = dis.readShort();
            }
        }
        return table;
    }

    private static byte[] readList(DataInputStream dis) throws IOException {
        byte[] list = new byte[dis.readUnsignedByte()];
        dis.readFully(list);
        return list;
    }

    private static byte[][] readLists(DataInputStream dis) throws IOException {
        byte[][] lists = new byte[dis.readUnsignedByte()][];
        for (int i = 0; i < lists.length; i++) {
            lists[i] = readList(dis);
        }
        return lists;
    }

    private static String[] readStrings(DataInputStream dis) throws IOException {
        String[] strings = new String[dis.readUnsignedByte()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = dis.readUTF();
        }
        return strings;
    }

    /**
     * Map load stage 0. A map change parked by ScriptRunner (op 30) becomes the map and position to
     * load; the old map's actors are dropped.
     */
    public final void reset() {
        if (this.pendingKind != -1) {
            this.mapId = this.pendingKind;
            this.playerX = this.pendingX;
            this.playerY = this.pendingY;
            this.playerDirection = this.pendingMode;
        }
        this.sprites = null;
    }

    /**
     * Reads /d/m<id>.hy: s8 title (commonStrings index), s8 shop index, s16 columns, s16 rows, then
     * columns x rows s8 tile image indexes (-1 = none) and columns x rows s8 walk codes (see
     * Mover), both row by row.
     */
    public final void loadMap(int id) {
        GameMap map = GameMap.getInstance();
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/d/m").append(id).append(".hy").toString()));
            mapIndex = dis.readByte();
            menuData = dis.readByte();
            map.columns = dis.readShort();
            map.rows = dis.readShort();
            map.cells = new byte[map.columns * map.rows];
            map.codes = new byte[map.cells.length];
            dis.readFully(map.cells);
            dis.readFully(map.codes);
            dis.close();
        } catch (IOException e) {
        }
        map.width = map.columns << 4;
        map.height = map.rows << 4;
        map.loadTiles();
    }

    /**
     * Reads /d/a<id>.hy: u8 count, then per actor u8 sprite number (/u/r<n>), s8 kind, s16 x, s16
     * y, u8 option count and the option bytes SpriteActor.loadState takes. The kind picks the
     * class through SpriteActor.createByKind; actors with the same sprite number share its sheet.
     */
    public final void loadActors(int id) {
        Hashtable sources = new Hashtable();
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/d/a").append(id).append(".hy").toString()));
            this.sprites = new SpriteActor[dis.readUnsignedByte()];
            for (int i = 0; i < this.sprites.length; i++) {
                Integer sprite = new Integer(dis.readUnsignedByte());
                byte kind = dis.readByte();
                short[] points = new short[]{dis.readShort(), dis.readShort()};
                byte[] options = readList(dis);
                SpriteActor source = (SpriteActor) sources.get(sprite);
                if (source == null) {
                    source = AnimatedSprite.load(new StringBuffer().append("/u/r").append(sprite).toString());
                    sources.put(sprite, source);
                }
                source.kind = kind;
                this.sprites[i] = SpriteActor.createByKind(source);
                this.sprites[i].loadState(i, points, options);
            }
            dis.close();
        } catch (IOException e) {
        }
    }

    /**
     * Map load stage 4: the map's script is scene <mapId>.
     */
    public static void loadEvents(int mapId) {
        ScriptRunner.getInstance().loadScene(mapId);
    }

    /**
     * Map load stage 5: the pending map change has been carried out.
     */
    public final void finishLoading() {
        this.pendingKind = -1;
    }

    /**
     * Drops the map's actors and sprites so they are loaded again when next needed.
     */
    public final void releaseData() {
        this.sprites = null;
        player = null;
        GameMap.getInstance().tiles = null;
    }

    /**
     * New game: flags, chests and learned skills cleared, the story starts on map 0 at (160, 192)
     * facing down.
     */
    public final void clear() {
        flags = new byte[128];
        rewardClaimed = new boolean[128];
        for (int i = 0; i < learnedFlags.length; i++) {
            learnedFlags[i] = new byte[skillLists[i].length];
        }
        ScriptRunner.levelThreshold = 0;
        this.mapId = 0;
        this.playerX = 160;
        this.playerY = 192;
        this.playerDirection = 1;
        this.pendingKind = -1;
    }

    /**
     * Stops a running emote, so the overlay starts again from its first frame.
     */
    public static void clearAll() {
        overlaySprite.setSequence(0);
    }

    /**
     * Loads the flying sprite the first time it is needed after releaseData.
     */
    public static void resetPlayer() {
        if (player == null) {
            player = AnimatedSprite.load("/u/fei");
        }
    }

    /**
     * Starts the flying sprite shown, on its first sequence.
     */
    public static void placePlayer() {
        player.setSequence(0);
        player.setHidden(true);
    }

    /**
     * Writes the slot table to "xiaoyao_llv" as 3 x 6 s16; the store is created on first use.
     */
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            for (int i = 0; i < saveSlots.length; i++) {
                for (int j = 0; j < saveSlots[i].length; j++) {
                    dos.writeShort(saveSlots[i][j]);
                }
            }
            writeRecord("xiaoyao_llv", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /**
     * Saves the game to "xiaoyao_l1".."xiaoyao_l3" and fills that slot's row. Layout: s8 map, s16
     * x, s16 y, s8 facing and s8 quest index (ScriptRunner.levelThreshold) of the leader; 128
     * flags; 128 chest bytes; learnedFlags rows (shape of skillLists); ScriptRunner.flagTable as s8
     * groups, per group s8 n and n byte pairs; BattleData: partyIds (s8 n, bytes), levels, maxHp,
     * maxMp, hp (each s8 n, s16 values), 3 s32 cooldowns, skillTable 3 x 3 x 2 bytes, equipment and
     * items (each s16 n, n x s16 id, s16 count), counters 3 x 2 x 10 s16, s32 gold.
     */
    public final boolean saveGame(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            Mover leader = BattleData.actors[BattleData.activeSlot];
            dos.writeByte(this.mapId);
            dos.writeShort(leader.x);
            dos.writeShort(leader.y);
            dos.writeByte(leader.facing);
            dos.writeByte(ScriptRunner.levelThreshold);
            dos.write(flags);
            for (int i = 0; i < rewardClaimed.length; i++) {
                dos.writeBoolean(rewardClaimed[i]);
            }
            for (int i = 0; i < learnedFlags.length; i++) {
                dos.write(learnedFlags[i]);
            }
            dos.writeByte(ScriptRunner.flagTable.length);
            for (int i = 0; i < ScriptRunner.flagTable.length; i++) {
                dos.writeByte(ScriptRunner.flagTable[i].length);
                for (int j = 0; j < ScriptRunner.flagTable[i].length; j++) {
                    dos.write(ScriptRunner.flagTable[i][j], 0, 2);
                }
            }
            dos.writeByte(BattleData.partyIds.length);
            dos.write(BattleData.partyIds);
            writeShorts(dos, BattleData.levels);
            writeShorts(dos, BattleData.maxHp);
            writeShorts(dos, BattleData.maxMp);
            writeShorts(dos, BattleData.hp);
            for (int i = 0; i < 3; i++) {
                dos.writeInt(BattleData.cooldowns[i]);
                for (int j = 0; j < 3; j++) {
                    dos.write(BattleData.skillTable[i][j], 0, 2);
                }
            }
            writePairs(dos, BattleData.equipment);
            writePairs(dos, BattleData.items);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 2; j++) {
                    for (int k = 0; k < 10; k++) {
                        dos.writeShort(BattleData.counters[i][j][k]);
                    }
                }
            }
            dos.writeInt(BattleData.gold);
            writeRecord(name, bytes.toByteArray());
            // The slot row shows the map title, the leader's level and the UTC time of the save.
            short[] slot = saveSlots[name.charAt(name.length() - 1) - '1'];
            slot[0] = (short) mapIndex;
            slot[1] = BattleData.levels[BattleData.partyIds[0]];
            long minutes = System.currentTimeMillis() / 60000;
            slot[5] = (short) (minutes % 60);
            slot[4] = (short) (minutes / 60 % 24);
            int days = (int) (minutes / 1440);
            int year = 1970;
            while (days >= (year % 4 == 0 ? 366 : 365)) {
                days -= year % 4 == 0 ? 366 : 365;
                year++;
            }
            int month = 0;
            int length;
            while (days >= (length = month == 1 ? (year % 4 == 0 ? 29 : 28) : (month == 3 || month == 5 || month == 8 || month == 10 ? 30 : 31))) {
                days -= length;
                month++;
            }
            slot[2] = (short) (month + 1);
            slot[3] = (short) (days + 1);
            save();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void writeShorts(DataOutputStream dos, short[] values) throws IOException {
        dos.writeByte(values.length);
        for (int i = 0; i < values.length; i++) {
            dos.writeShort(values[i]);
        }
    }

    private static short[] readShorts(DataInputStream dis) throws IOException {
        short[] values = new short[dis.readByte()];
        for (int i = 0; i < values.length; i++) {
            values[i] = dis.readShort();
        }
        return values;
    }

    private static void writePairs(DataOutputStream dos, short[][] pairs) throws IOException {
        dos.writeShort(pairs.length);
        for (int i = 0; i < pairs.length; i++) {
            dos.writeShort(pairs[i][0]);
            dos.writeShort(pairs[i][1]);
        }
    }

    private static short[][] readPairs(DataInputStream dis) throws IOException {
        short[][] pairs = new short[dis.readShort()][2];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i][0] = dis.readShort();
            pairs[i][1] = dis.readShort();
        }
        return pairs;
    }

    /**
     * "xiaoyao_llv" fills saveSlots (left empty when the store does not exist yet). A slot name
     * restores what saveGame wrote; the next map load starts where the game was saved.
     */
    public final void loadProgress(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            if (name.equals("xiaoyao_llv")) {
                for (int i = 0; i < saveSlots.length; i++) {
                    for (int j = 0; j < saveSlots[i].length; j++) {
                        saveSlots[i][j] = dis.readShort();
                    }
                }
                return;
            }
            BattleData.getInstance().loadInitData();
            this.mapId = dis.readByte();
            this.playerX = dis.readShort();
            this.playerY = dis.readShort();
            this.playerDirection = dis.readByte();
            this.pendingKind = -1;
            ScriptRunner.levelThreshold = dis.readByte();
            dis.readFully(flags);
            for (int i = 0; i < rewardClaimed.length; i++) {
                rewardClaimed[i] = dis.readBoolean();
            }
            for (int i = 0; i < learnedFlags.length; i++) {
                dis.readFully(learnedFlags[i]);
            }
            ScriptRunner.flagTable = new byte[dis.readByte()][][];
            for (int i = 0; i < ScriptRunner.flagTable.length; i++) {
                ScriptRunner.flagTable[i] = new byte[dis.readByte()][2];
                for (int j = 0; j < ScriptRunner.flagTable[i].length; j++) {
                    dis.readFully(ScriptRunner.flagTable[i][j]);
                }
            }
            byte[] party = new byte[dis.readByte()];
            dis.readFully(party);
            BattleData.setPartyIds(party);
            BattleData.levels = readShorts(dis);
            BattleData.maxHp = readShorts(dis);
            BattleData.maxMp = readShorts(dis);
            BattleData.hp = readShorts(dis);
            for (int i = 0; i < 3; i++) {
                BattleData.cooldowns[i] = dis.readInt();
                for (int j = 0; j < 3; j++) {
                    dis.readFully(BattleData.skillTable[i][j]);
                }
            }
            BattleData.equipment = readPairs(dis);
            BattleData.items = readPairs(dis);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 2; j++) {
                    for (int k = 0; k < 10; k++) {
                        BattleData.counters[i][j][k] = dis.readShort();
                    }
                }
            }
            BattleData.gold = dis.readInt();
            for (int i = 0; i < party.length; i++) {
                BattleData.computeStats(party[i]);
            }
        } catch (Exception e) {
        }
    }
}
