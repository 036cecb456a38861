import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One battle with map 1's roaming enemy, every command of the three heroes, the
 * enemies' turns and the victory records. The party is raised to level 4 and given the shop skills
 * through public state first, so every skill the data gives a hero is on its list. The enemies' HP
 * is topped up before each action so the battle lasts until the instant kill ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    private static final BattleScreen battle = BattleScreen.getInstance();

    private static int itemsBefore;

    private static int items() {
        int n = 0;
        for (short[] row : BattleData.items) {
            n += row[1];
        }
        return n;
    }

    private static short[][] enemies() {
        return (short[][]) GameHarness.field(battle, "stats");
    }

    private static int hero() {
        return BattleData.partyIds[(Byte) GameHarness.field(battle, "heroIndex")];
    }

    /** Full HP and MP for the party, lots of HP for the enemies. */
    private static void refill() {
        for (byte id : BattleData.partyIds) {
            BattleData.maxHp[id] = BattleData.actorStats[id][4];
            BattleData.maxMp[id] = BattleData.actorStats[id][3];
        }
        for (short[] e : enemies()) {
            e[4] = 9000;
        }
    }

    /** The popup's title and body. */
    private static String shown() {
        char[] body = (char[]) GameHarness.field(MessageDialog.getInstance(), "subtitle");
        return new String((char[]) GameHarness.field(MessageDialog.getInstance(), "text")) + ':' + (body == null ? "" : new String(body));
    }

    /** Waits until the acting hero's turn is over (the next hero's panel or commands, the enemies, the result), closing messages. */
    private static void turnEnds(int frames) throws Exception {
        for (int i = 0; PlayerSteps.battleMode() == 2 && battle.battleStep > 1; i++) {
            assertTrue("the turn ends", i < frames);
            if (GameScene.getInstance().popupVisible) {
                GameHarness.press(GameHarness.FIRE);
            }
            GameHarness.frames(1);
        }
    }

    @Test
    public void a_attackFollowsTheDamageRule() throws Exception {
        PlayerSteps.newGame();
        for (int id = 0; id < 3; id++) {
            BattleData.levels[id] = 4;
            BattleScreen.resetSlot(id);
            for (int s : new int[] {17, 18, 19, 20, 24}) {
                ScriptRunner.getInstance().setFlag((byte) id, (byte) s);
            }
        }
        GameHarness.hold(GameHarness.RIGHT, 40);
        GameHarness.until("map 1", 200, () -> GameData.getInstance().mapId == 1 && PlayerSteps.state() == 1);
        GameHarness.hold(GameHarness.DOWN, 20);
        PlayerSteps.walkUntil(GameHarness.RIGHT, () -> PlayerSteps.state() == 3);
        PlayerSteps.heroMenu();
        refill();
        int slot = (Byte) GameHarness.field(battle, "heroIndex"), id = hero();
        PlayerSteps.command(1);
        GameHarness.press(GameHarness.FIRE);
        int t = (Byte) GameHarness.field(battle, "targetIndex");
        boolean doubled = (Boolean) GameHarness.field(battle, "doubledHit");
        int rule = BattleData.actorStats[id][5] * (doubled ? 2 : 1) + BattleScreen.findUnitStat(slot, 0, 0, 1) - enemies()[t][7];
        int damage = (Short) GameHarness.field(battle, "damage");
        assertEquals("power + weapon - defence, at least 10", Math.max(10, rule), damage);
        turnEnds(100);
        assertEquals("the hit lands", 9000 - damage, enemies()[t][4]);
    }

    /** The enemies' turn: each attack costs the hero it aims at attack - defence - armour (doubled when the hit is), at least 7. */
    @Test
    public void b_enemiesTurn() throws Exception {
        while (PlayerSteps.battleMode() == 2) {
            PlayerSteps.heroMenu();
            PlayerSteps.command(1);
            GameHarness.press(GameHarness.FIRE);
            turnEnds(300);
        }
        int hits = 0;
        while (true) {
            GameHarness.until("an attack", 100, () -> PlayerSteps.battleMode() == 1 || battle.battleStep == 4 && (Byte) GameHarness.field(battle, "subStep") == 1);
            if (PlayerSteps.battleMode() == 1) {
                break;
            }
            int slot = (Byte) GameHarness.field(battle, "heroIndex"), id = hero(), hp = BattleData.maxHp[id];
            int damage = (Short) GameHarness.field(battle, "damage");
            int guard = BattleData.actorStats[id][6] + BattleScreen.findUnitStat(slot, 1, 0, 2) + BattleScreen.findUnitStat(slot, 1, 0, 3);
            int twice = (Boolean) GameHarness.field(battle, "doubledHit") ? 2 : 1;
            int rule = (enemies()[(Byte) GameHarness.field(battle, "targetIndex")][6] - guard) * twice;
            assertTrue(damage + " by the rule " + rule, rule > 10 ? damage == rule : damage >= 10 * twice - 3 && damage <= 10 * twice + 5);
            GameHarness.until("the hit", 100, () -> battle.battleStep != 4 || (Byte) GameHarness.field(battle, "subStep") != 1);
            assertEquals("the hit lands", hp - damage, BattleData.maxHp[id]);
            hits++;
        }
        assertEquals("every enemy acted", enemies().length, hits);
    }

    /** Each hero's rage special (gauge 100 at the start) plays its script to the end; a low gauge is refused. */
    @Test
    public void c_rageSpecials() throws Exception {
        boolean[] done = new boolean[3];
        for (int n = 0; n < 3; ) {
            PlayerSteps.heroMenu();
            refill();
            int id = hero();
            if (done[id]) {
                PlayerSteps.command(1);
                GameHarness.press(GameHarness.FIRE);
            } else {
                assertEquals("full gauge", 100, BattleData.hp[id]);
                PlayerSteps.command(0);
                assertTrue("the taunt", GameScene.getInstance().popupVisible);
                while (GameScene.getInstance().popupVisible) {
                    GameHarness.press(GameHarness.FIRE);
                }
                GameHarness.until("the special", 50, () -> battle.battleStep == 6);
                assertEquals("level 25 + hero", 25 + id, (byte) (Byte) GameHarness.field(battle, "level"));
                done[id] = true;
                n++;
            }
            turnEnds(600);
            assertTrue("the special spent the gauge", !done[id] || BattleData.hp[id] < 100);
        }
        PlayerSteps.heroMenu();
        int id = hero();
        BattleData.hp[id] = 60;
        PlayerSteps.command(0);
        assertTrue("refused", GameScene.getInstance().popupVisible);
        GameHarness.until("the commands again", 50, () -> battle.battleStep == 1);
        assertEquals("the same hero", id, hero());
        assertEquals("gauge kept", 60, BattleData.hp[id]);
    }

    /** Every skill on every hero's list (the first refused without MP) plays its script to the end and the battle goes on. */
    @Test
    public void d_everySkillRunsToItsEnd() throws Exception {
        int[] next = new int[3];
        int all = 0;
        for (byte id : BattleData.partyIds) {
            all += GameData.skillLists[id].length;
        }
        for (int left = all; left > 0; ) {
            PlayerSteps.heroMenu();
            refill();
            int id = hero(), k = next[id];
            if (k == GameData.skillLists[id].length) {
                PlayerSteps.command(1);
                GameHarness.press(GameHarness.FIRE);
                turnEnds(300);
                continue;
            }
            PlayerSteps.command(2);
            assertEquals("the skill list", 3, battle.battleStep);
            for (int i = 0; i < k; i++) {
                GameHarness.press(GameHarness.DOWN);
            }
            assertEquals(GameData.skillLists[id][k], GameMenuScreen.selectedId);
            if (left == all) {
                BattleData.maxMp[id] = 0;
                GameHarness.press(GameHarness.FIRE);
                assertTrue("refused without MP", battle.battleStep == 3 && GameScene.getInstance().popupVisible);
                GameHarness.until("the list again", 40, () -> !GameScene.getInstance().popupVisible);
            }
            BattleData.maxMp[id] = 99;
            GameHarness.press(GameHarness.FIRE);
            assertEquals("aiming", 2, battle.battleStep);
            GameHarness.press(GameHarness.FIRE);
            assertEquals("the skill's script", GameData.skillLists[id][k], (byte) (Byte) GameHarness.field(battle, "level"));
            // (power + weapon) * the skill's % / 100 - defence, at least 15, on one enemy or each (attack type 1: columns 7/5/9)
            int slot = (Byte) GameHarness.field(battle, "heroIndex"), cost = BattleData.currentStats[6];
            int base = (BattleData.actorStats[id][7] + BattleScreen.findUnitStat(slot, 0, 1, 1)) * BattleData.currentStats[8] / 100;
            boolean each = (Boolean) GameHarness.field(battle, "allMode");
            short[] hits = each ? (short[]) GameHarness.field(battle, "damages") : new short[] {(Short) GameHarness.field(battle, "damage")};
            int t = (Byte) GameHarness.field(battle, "targetIndex");
            for (int i = 0; i < hits.length; i++) {
                assertEquals("skill damage", Math.max(15, base - enemies()[each ? i : t][9]), hits[i]);
            }
            turnEnds(600);
            assertEquals("MP spent", 99 - cost, BattleData.maxMp[id]);
            for (int i = 0; i < hits.length; i++) {
                assertEquals("the skill lands", 9000 - hits[i], enemies()[each ? i : t][4]);
            }
            next[id]++;
            left--;
        }
    }

    /** A Herb on a wounded hero (the turn stays his); the battle shop sells two Tonics, and with too little gold opens the gold offer. */
    @Test
    public void e_itemAndShop() throws Exception {
        PlayerSteps.heroMenu();
        refill();
        int id = hero(), herbs = BattleData.items[0][1], gold = BattleData.gold;
        BattleData.maxHp[id] = 20;
        PlayerSteps.command(3);
        assertEquals("the item list", 5, battle.battleStep);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the message", shown().startsWith(GameData.characterNames[id] + "体力+100"));
        GameHarness.until("the commands again", 40, () -> battle.battleStep == 1);
        assertEquals("Herb: +100 HP", 120, BattleData.maxHp[id]);
        assertEquals(herbs - 1, BattleData.items[0][1]);
        assertEquals("the same hero", id, hero());
        PlayerSteps.command(4);
        assertEquals("the battle shop", 7, battle.battleStep);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("two Tonics paid", gold - 2 * GameData.itemData[1][6], BattleData.gold);
        assertEquals("and kept", 2, BattleData.items[1][0] == 1 ? BattleData.items[1][1] : -1);
        GameHarness.until("the list again", 40, () -> (Byte) GameHarness.field(battle, "nextState") == 0);
        BattleData.gold = 10;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.until("the gold offer", 40, () -> PlayerSteps.state() == 7);
        assertEquals(10, BattleData.gold);
        GameHarness.press(GameHarness.RSK);
        assertEquals("back in the shop", 7, battle.battleStep);
        assertEquals(3, PlayerSteps.state());
        GameHarness.press(GameHarness.RSK);
        assertEquals("the commands", 1, battle.battleStep);
    }

    /**
     * The instant kill: with too little gold the gold offer opens and RSK leads back; with 5000 gold it costs
     * 1500 here and ends the battle. The members are one point short of a level, and the victory's drop roll
     * (one in four) is fixed by seeding the game's random source once no other draw can come before it.
     */
    @Test
    public void f_instantKill() throws Exception {
        BattleData.gold = 10;
        PlayerSteps.command(-1);
        assertEquals("the offer to kill", 9, battle.battleStep);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.until("the gold offer", 40, () -> PlayerSteps.state() == 7);
        GameHarness.press(GameHarness.RSK);
        assertEquals(3, PlayerSteps.state());
        GameHarness.press(GameHarness.RSK);
        assertEquals("the commands", 1, battle.battleStep);
        BattleData.gold = 5000;
        for (byte id : BattleData.partyIds) {
            BattleData.cooldowns[id] = (3 * 3 + 5 * 4) * 2 - 1; // ((L - 1)^2 + 5L) * 2 points lead from level L to L + 1
        }
        PlayerSteps.command(-1);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("paid", 3500, BattleData.gold);
        assertEquals("the kill's script", 28, (byte) (Byte) GameHarness.field(battle, "level"));
        GameHarness.until("its end", 200, () -> (Byte) GameHarness.field(battle, "nextState") > 0);
        long seed = 0;
        while ((new Random(seed).nextInt() & 0x7fffffff) % 100 >= 25) {
            seed++;
        }
        ((Random) GameHarness.field(RandomUtil.class, "random")).setSeed(seed);
        itemsBefore = items();
        GameHarness.until("the result", 100, () -> PlayerSteps.battleMode() == 5);
        for (short[] e : enemies()) {
            assertEquals("every enemy down", 0, e[4]);
        }
    }

    /** The records show one by one: experience, level and new skills per member, gold, the drop; then the map. */
    @Test
    public void g_victoryRecords() throws Exception {
        int exp = 0, gold = 0;
        for (short[] e : enemies()) {
            exp += e[2];
            gold += e[3];
        }
        assertEquals("the gold", 3500 + gold, BattleData.gold);
        assertEquals("no multiplier", exp, GameHarness.field(battle, "expGained"));
        StringBuffer want = new StringBuffer();
        for (byte id : BattleData.partyIds) {
            String name = GameData.characterNames[id];
            want.append(name).append("获得经验：:").append(exp).append(name).append("升级到：:5级");
            for (int j = 1; j < GameData.skillLists[id].length; j++) {
                if (GameData.skillData[GameData.skillLists[id][j]][3] <= 5) {
                    want.append(name).append("学会技能：:").append(GameData.skillNames[GameData.skillLists[id][j]]);
                }
            }
            assertEquals("level 5", 5, BattleData.levels[id]);
            assertEquals("the rest kept", exp - 1, BattleData.cooldowns[id]);
            assertEquals("full HP of level 5", GameData.unitStats[id][5] + 4 * GameData.unitStats[id][6], BattleData.maxHp[id]);
        }
        want.append("获得金钱：:").append(gold);
        StringBuffer shown = new StringBuffer();
        String last = "";
        for (int i = 0; i < 500 && PlayerSteps.state() == 3; i++) {
            if (GameScene.getInstance().popupVisible) {
                if (!shown().equals(last)) {
                    last = shown();
                    shown.append(last);
                }
                GameHarness.press(GameHarness.FIRE);
            } else {
                GameHarness.frames(1);
            }
        }
        assertEquals("back on the map", 1, PlayerSteps.state());
        assertTrue(shown + " starts with " + want, shown.toString().startsWith(want.toString()));
        String drop = shown.substring(want.length());
        int n = drop.charAt(drop.length() - 1) - '0';
        assertTrue("a drop: " + drop, drop.startsWith("获得物品：:") && n > 0);
        assertEquals("the drop kept", itemsBefore + n, items());
    }
}
