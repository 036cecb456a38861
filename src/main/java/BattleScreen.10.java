/*
 * Runs a turn-based battle screen: it loads the battle images and hero sprites, builds the enemy
 * formation and works out attacks between heroes and enemies. setup stores the encounter
 * parameters, and initEnemies later reads them to size every per-enemy array (targets, stats,
 * slotFlags2, damageBuf, unitNames). Hero actions go through startTurn, planAttack and
 * computeDamage, while enemy turns step through updateBattle's phase3 values 0 to 3 and end in
 * attackTarget. Results are left in shared fields such as damage, damages, missed, autoBattle and
 * actedThisTurn, and are shown through addFloatText. Any hero or enemy slot whose flag column 0
 * holds -1 is skipped by every selection loop.
 */
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Scene {
	private Image backImage;
	private Image spriteSheet;
	private String message = "";
	public byte  phase3;
	public byte  mode2;
	private Image cursorImage;
	private Image frameImage;
	private Image barBackground;
	private Image frameImage2;
	private Image[] frameImages;
	private Image barImage;
	private Sprite focusSprite;
	public Sprite actionSprite;

	private  Sprite[] players;

	private byte[] activeFlags2;

	private  Sprite[] bullets;
	private  Sprite[] explosions;
	private  Sprite[] effects;
	private  Sprite[] archers;

	private  Sprite[] displayUnits;


	private  Sprite[] targets;

	private  Sprite[] unitsAlt;

	private  Sprite[] units;

	private String[] unitNames;
	private short[][] hitTable;
	/**
	 * Per-enemy flags sized [enemyCount][6] by initEnemies; column 0 equal to -1 makes the enemy
	 * skipped when picking targets.
	 */
	private byte[][] slotFlags2;
	/**
	 * Indexed by party id rather than party position; [id][0] equal to -1 makes that hero skipped
	 * as a target or cursor stop.
	 */
	public byte[][] slotFlags = new byte[3][2];
	private short damage;
	private short[] damages;

	/**
	 * Holds each enemy's column 4 value as it was at spawn; hasWeakEnemy and the type 3 skill
	 * compare the current stats[i][4] against it.
	 */
	private short[] damageBuf;

	private int index;
	private byte heroIndex;
	private byte targetIndex;

	private Sprite bgSprite;

	// Enemy screen offsets per formation size (1, 2 or 3 enemies)
	private final byte[][][] spawnTable = {{{-75, 25}}, {{-75, 55}, {-50, 0}}, {{-65, 62}, {-75, 18}, {-50, -22}}};

	/**
	 * Pixel offset subtracted from a sprite's y so float text appears above the unit.
	 */
	private byte frameDelay = 30;

	private byte nextState;

	private byte counter;

	private byte level;

	/**
	 * One row of 17 values per enemy, copied from GameData.enemies: column 1 is read as attack and
	 * lowers hero hit chances, columns 10 to 15 hold three skill id and threshold pairs, and
	 * column 16 picks the sprite file.
	 */
	private short[][] stats;

	private byte actionCounter;

	private byte backgroundX;
	private byte backgroundY;

	private byte bgIndex;
	private byte phase;
	private boolean allMode;
	private boolean autoBattle;
	private boolean missed;
	private boolean[] actedThisTurn;
	private byte focusIndex;
	private byte attackType;

	private byte battleStage;
	private int costThreshold;

	private String lastSkillName;

	private short attack;
	private short speed;

	private byte difficulty;
	private byte actionChoice;
	private int targetIndex2;

	private short hitPower;
	private byte areaType;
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


	// Without a skill: plain attack with a 5% chance of doubled power; with a skill: damage from the skill table
	private void planAttack(boolean executed, int unit, int target, int mode, int skillLevel) {
		// Plain attack: damage = power + unit stat - target defense, with power doubled on rolls 0
		// to 4. Example: power 40, stat 12, defense 30 gives 22. Defense 60 gives -8, which is
		// raised to 10.
		if (!executed) {
			int targetSlot = target;
			int unitSlot = unit;
			BattleScreen battle = this;
			missed = false;
			int roll = Util.random(0, 99);
			int power = getUnitXFromMap(unitSlot, 0);
			if (roll < 5) {
				// autoBattle marks a doubled hit; attackTarget reads the same flag to choose float
				// text kind 4.
				battle.autoBattle = true;
				power <<= 1;
			}
			else { battle.autoBattle = false; }
			int defense = battle.getSkillY(targetSlot, 0);
			battle.damage = (short) (power + findUnitStat(unitSlot, 0, 0, 1) - defense);
			battle.damage = (battle.damage <= 0) ? (short) 10 : battle.damage;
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
	 * type changes nothing. Both take (power + stat) * skillData[tableIndex] / 100 minus defense,
	 * truncated by integer division, with a floor of 15. Example: (50 + 10) * 150 / 100 - 20 = 70.
	 */
	private void computeDamage(int unit, int target, int type, int side, int tableIndex) {
			switch(type){
				case 0:{
					missed = false;
					int defense = getSkillY(target, side);
					damage = (short) (((getUnitXFromMap(unit, side) + findUnitStat(unit, 0, side, 1)) * Party.skillData[tableIndex] / 100) -defense);
					damage = (damage <= 0 ? (short) 15 : damage);
					break;
				}
				case 1:{
						// Reallocated on each call so the lengths always match the current
						// formation; actedThisTurn starts all false.
						actedThisTurn = new boolean[targets.length];
						damages = new short[targets.length];
						int base = (getUnitXFromMap(unit, side) + findUnitStat(unit, 0, side, 1)) * Party.skillData[tableIndex] / 100;
						for (int i = 0; i < targets.length; i++) {
							actedThisTurn[i] = false;
							short defense = (short)getSkillY(i, side);
							damages[i] = (short) (base - defense);
							damages[i] = (damages[i] <= 0 ? (short) 15 : damages[i]);
						}
						break;
					}

			}

		}

	/**
	 * Party.prepareSkill fills skillData for the current hero and level. When the hero's mana is
	 * below the cost entry, nextState becomes 4 and nothing is spawned. Otherwise spawnWave(0)
	 * runs, and only attack types 0, 1, 2 and 4 set the range and move to state 2.
	 */
	private void startTurn() {
		Party.prepareSkill(Party.partyIds[heroIndex], level);
		costThreshold = Party.skillData[Party.costIndex];
		if (Party.mana[Party.partyIds[heroIndex]] >= costThreshold) {
			attackType = (byte) Party.skillData[0];
			spawnWave(0);
			switch (attackType) {
			case 0:
			case 1:
			case 2:
			case 4:
				battleStage = (byte) Party.skillData[Party.rangeIndex];
				// A range entry of 0 aims at a single enemy and 1 at all enemies; other values
				// leave allMode unchanged.
				switch (battleStage) {
				case 0:
					allMode = false;
					break;
				case 1:
					allMode = true; break;
				}
				Party.setHeroState(heroIndex, 3);
				setState(2); break;
			}
		} else { nextState = 4; }
	}

	/**
	 * Clears ItemMenu's static cursor, selection and scroll fields so the list reopens at its
	 * first entry.
	 */
	private static void resetStats() {
		ItemMenu.itemIndex = 0;
		ItemMenu.cursorRow = 0;
		ItemMenu.optionIndex = 0;
		ItemMenu.scrollTop = 0;
		ItemMenu.cursorIndex = 0;
	}


	/**
	 * nextState 0 drives the item list and nextState 1 the choice of hero to receive the item;
	 * other values are ignored here.
	 */
	private void handleInput() {
		switch(nextState){
			case 0: {
				ItemMenu.getInstance().handleListInput(ItemMenu.slotIds);
				if (Input.consumeKey(768)) {
					actionCounter = 0;
					setState(0);
					resetStats();
					ItemMenu.getInstance().subState = 0;
					return;
				}
				// The && chain stops early, so unlockFlag is written only after the key was
				// consumed and the stock count is above zero; the item is accepted only when its
				// column 5 is not -1.
				if (Input.consumeKey(144) && ItemMenu.counters[ItemMenu.itemIndex] > 0 && (ItemMenu.unlockFlag = (byte) GameData.items[ItemMenu.selectedId][5]) != -1) {
					ItemMenu.effectValue = (byte) GameData.items[ItemMenu.selectedId][4];
					ItemMenu.effectType = (byte) GameData.items[ItemMenu.selectedId][1];
					focusIndex = heroIndex;
					nextState = 1; return;
				}
				break;
			}
			 case 1:{
				// The cursor moves only when effectValue is 0; otherwise the item stays on the
				// acting hero set just before.
				if (ItemMenu.effectValue == 0) {
					if (Input.consumeKey(8)) {
						for (byte i = 0; i < Party.partyIds.length; i++) {
							// Steps forward with wraparound, skipping heroes flagged -1 unless
							// effectType is 5. Because the loop runs once per party member, a
							// party that is all skipped ends on the starting hero.
							focusIndex = (++focusIndex > (byte)(Party.partyIds.length - 1) ? (byte) 0 : focusIndex);
							if (ItemMenu.effectType != 5 && slotFlags[Party.partyIds[focusIndex]][0] == (byte)-1) { continue; }
							break;
						}
					} else if (Input.consumeKey(4)) {
						for (byte i = 0; i < players.length; i++) {
							focusIndex = (--focusIndex < 0 ? (byte) (Party.partyIds.length - 1) : focusIndex);
							if (ItemMenu.effectType != 5 && slotFlags[Party.partyIds[focusIndex]][0] == (byte)-1) { continue; }
							break;
						}
					}
				}
				if (Input.consumeKey(144)) {
					// Confirming hands the chosen hero to ItemMenu and leaves this handler in
					// state 2; cancelling returns to the list with actionCounter cleared.
					ItemMenu.getInstance().loadTabItems(focusIndex);
					nextState = 2; return;
				} else if (Input.consumeKey(768)) {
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
		phase3 = (byte)newPhase;
		switch(newPhase){
			case 4: difficulty = 1; break;
			case 5: difficulty = 2; break;
		}
	}

	// Enemy turn: pick a living enemy, a living hero, then a plain attack or one of the enemy's skills
	private void updateBattle() {
		BattleScreen battle;
		int action;
		switch(phase3){
		case 0:
			setPhase(1);
			break;
		case 1:
			// Starts at a random enemy and wraps forward to the next one not flagged -1. If all
			// are flagged, phase3 stays 1 and the search repeats on the next call.
			targetIndex = (byte) Util.random(0, targets.length - 1);
			for (byte i = 0; i < targets.length; i++) {
				targetIndex = (++targetIndex > (byte) (targets.length - 1) ? (byte) 0 : targetIndex);
				if (slotFlags2[targetIndex][0] != (byte)-1) {
					setPhase(2); return;
				}
			}
			break;
		case 2:
			// Same wrapping search over heroes, but setPhase(3) runs even when every hero is
			// flagged, leaving heroIndex wherever the loop stopped.
			heroIndex = (byte) Util.random(0, players.length - 1);
			for (int i = 0; i < players.length; i++) {
				heroIndex = (++heroIndex > (byte) (players.length - 1) ? (byte) 0 : heroIndex);
				if (slotFlags[Party.partyIds[heroIndex]][0] == (byte)-1) { continue; }
				actionCounter = 0;
				break;
			}
			setPhase(3);
			break;
		case 3:
			attackType = 0;
			battleStage = 0;
			// A roll of 0 (one chance in four) is a plain attack. Rolls 1 to 3 read the skill id
			// and threshold from stats columns 10/11, 12/13 or 14/15.
			actionChoice = (byte) Util.random(0, 3);
			switch (actionChoice) {
			case 0:
				attackTarget(targetIndex, heroIndex, 0);
				setPhase(4);
				break;
			default:
				action = actionChoice;

				battle = this;
				short threshold = 0;
				switch (action) {
				case 1: threshold = battle.stats[battle.targetIndex][11];
						battle.level = (byte) battle.stats[battle.targetIndex][10]; break;
				case 2: threshold = battle.stats[battle.targetIndex][13];
						battle.level = (byte) battle.stats[battle.targetIndex][12]; break;
				case 3: threshold = battle.stats[battle.targetIndex][15];
						battle.level = (byte) battle.stats[battle.targetIndex][14]; break;
				}
				battle.attackType = (byte) GameData.skills[battle.level][1];
				battle.battleStage = (byte) GameData.skills[battle.level][4];
				// A zero threshold means that slot has no skill, so a plain attack follows.
				// Otherwise the skill fires only when the roll is above the threshold: a threshold
				// of 70 fires on rolls 71 to 99, 29 times in 100.
				if (threshold != 0) {
					int roll;
					if ((roll = Util.random(0, 99)) > threshold) {
						battle.phase = 0;
						battle.spawnWave(1);
						if (battle.attackType != 3) {
							battle.attackTarget(battle.targetIndex, battle.heroIndex, 1);
						}else if (battle.attackType == 3) {
							battle.battleStage = 0;
							if (battle.hasWeakEnemy()) {
								// targetIndex2 is incremented before it is tested, so slot 1 is
								// checked first and slot 0 last. If no slot matches, the index
								// left after the full cycle is used.
								battle.targetIndex2 = 0;
								for (int i = 0; i < battle.targets.length; i++) {
									battle.targetIndex2 = (++battle.targetIndex2 > battle.targets.length - 1 ? 0 : battle.targetIndex2);
									if (battle.slotFlags2[battle.targetIndex2][0] != (byte)-1 && battle.stats[battle.targetIndex2][4] <= battle.damageBuf[battle.targetIndex2]) {
										break;
									}
									else { continue; }
								}
								// Example: damageBuf 200 and skill column 11 equal to 15 give
								// boost 30, so hitPower = 200 * 30 / 100 = 60, shown as kind 3
								// above that enemy.
								short boost = (short) (GameData.skills[battle.level][11] << 1);
								battle.hitPower = (short) (battle.damageBuf[battle.targetIndex2] * boost / 100);
								battle.addFloatText(3, battle.hitPower, ((Sprite) battle.targets[battle.targetIndex2]).x - 15,
										((Sprite) battle.targets[battle.targetIndex2]).y - battle.frameDelay);
							}else {
								battle.attackTarget(battle.targetIndex, battle.heroIndex, 0);
								battle.setPhase(4);
							}
						}
						// Skills end in phase 5, except a type 3 skill with no weak enemy, which
						// has already fallen back to a plain attack in phase 4.
						if (battle.attackType != 3) {
							battle.setPhase(5);
							return;
						}
						if (battle.hasWeakEnemy()) {
							battle.setPhase(5);
							return;
						}
					} else {
						battle.attackTarget(battle.targetIndex, battle.heroIndex, 0);
						battle.setPhase(4);
					}
				}else {
					battle.attackTarget(battle.targetIndex, battle.heroIndex, 0);
					battle.setPhase(4);
				}
				break;
			}
		}
	}

	/**
	 * True when some enemy not flagged -1 has stats[i][4] below half its spawn value. Example:
	 * damageBuf 100 gives true at 49 and false at 50, because the division truncates and the test
	 * is strict.
	 */
	private boolean hasWeakEnemy() {

		for(int i=0;i<targets.length;i++){
			if (slotFlags2[i][0] != (byte)-1 && stats[i][4] < damageBuf[i] / 2) {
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
			int side = stage;
			int hero2 = hero;
			int slot2 = slot;
			BattleScreen battle = this;
			int accuracyBase = findUnitStat(hero2, 2, side, 2);
			int accuracyExtra = findUnitStat(hero2, 2, side, 3);
			short hitBonus = Party.heroStats[Party.partyIds[hero2]][1];
			int roll, pick;
			// Hits when the roll is above the hero's two stat values plus heroStats column 1 minus
			// twice the enemy's column 1. Example: 10 + 5 + 20 - 2 * 8 = 19, so rolls 20 to 99
			// hit, 80 in 100.
			if ((roll = Util.random(0, 99)) > accuracyBase + accuracyExtra + hitBonus - (battle.stats[slot2][1] << 1)) {
				battle.missed = false;
				int basePower = battle.getSkillX(slot2, side);
				int guard = getUnitYFromMap(hero2, side) + findUnitStat(hero2, 1, side, 2) + findUnitStat(hero2, 1, side, 3);
				int critRoll;
				if ((critRoll = Util.random(0, 99)) < 5) {
					// Shift binds looser than minus, so this doubles (basePower - guard).
					battle.damage = (short) (basePower - guard << 1);
					battle.autoBattle = true;
				} else {
					battle.damage = (short) (basePower - guard);
					battle.autoBattle = false;
				}
				// Low results are replaced with 10 plus a jitter of -3 to 5, or 20 plus the jitter
				// on a doubled hit, so a hit never shows less than 7.
				if (battle.damage <= 10) {
					short jitter = (short) Util.random(-3, 5);
					if (critRoll < 5) {
						battle.damage = (short)(jitter + 20);
					}else {
						battle.damage = (short)(jitter + 10);
					}
				}
				// Float text kind 4 marks a doubled hit, 1 a normal hit and 2 a miss. On a miss
				// the damage field keeps its earlier value but is shown with kind 2.
				pick = battle.autoBattle ? 4 : 1;
			}else {
				battle.missed = true;
				pick = 2;
			}
			battle.addFloatText(pick, battle.damage, ((Sprite) battle.players[hero2]).x + 14, ((Sprite) battle.players[hero2]).y - battle.frameDelay);
		}else {
			int power = 0;
			short hitBonus = 0;
			// Attack types 0, 2 and 4 take power from side 0 and the percentage from skill column
			// 12; type 1 uses side 1 and column 13. Any other type leaves both at 0.
			switch (attackType) {
			case 0:
			case 2:
			case 4:
				power = getSkillX(slot, 0);
				hitBonus = GameData.skills[level][12]; break;
			case 1:
				power = getSkillX(slot, 1);
				hitBonus = GameData.skills[level][13]; break;
			}
			switch (battleStage) {
			case 0: {
				int accuracyBase = findUnitStat(hero, 2, stage, 2);
				int accuracyExtra = findUnitStat(hero, 2, stage, 3);
				short jitter = Party.heroStats[Party.partyIds[hero]][1];
				int roll, result;
				if ((roll = Util.random(0, 99)) > accuracyBase + accuracyExtra + jitter - (stats[slot][1] << 1)) {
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
					damage = (short) (((power - (getUnitYFromMap(hero, variant) + findUnitStat(hero, 1, variant, 2) + findUnitStat(hero, 1, variant, 3))) * hitBonus) / 100);
					if (damage <= 15) {
						damage = (short)((short) Util.random(-5, 10) + 15);
					}
					result = 1;
				} else {
					result = 2;
					missed = true;
				}
				addFloatText(result, damage, ((Sprite) players[heroIndex]).x, ((Sprite) players[heroIndex]).y - frameDelay);
				break;
			}
			case 1:
				// Hits every hero not flagged -1. Skipped heroes keep damage 0 and actedThisTurn
				// false, while actedThisTurn true records a miss on that hero.
				damages = new short[players.length];
				actedThisTurn = new boolean[players.length];
				for (int target = 0; target < damages.length; target++) {
					if (slotFlags[Party.partyIds[target]][0] == (byte)-1) { continue; }
					int accuracyBase = findUnitStat(target, 2, stage, 2);
					int accuracyExtra = findUnitStat(target, 2, stage, 3);
					short jitter = Party.heroStats[Party.partyIds[target]][1];
					int roll2;
					if ((roll2 = Util.random(0, 99)) > accuracyBase + accuracyExtra + jitter - (stats[slot][1] << 1)) {
						actedThisTurn[target] = false;
						int variant = 0;
						switch (attackType) {
						case 0:
						case 2:
							variant = 0; break;
						case 1:
							variant = 1; break;
						}
						int def = getUnitYFromMap(target, variant) + findUnitStat(target, 1, variant, 2) + findUnitStat(target, 1, variant, 3);
						damages[target] = (short) ((power - def) * hitBonus / 100);
						// The all-hero floor uses a jitter of -3 to 12, so each hit shows at least
						// 12.
						if (damages[target] <= 15) {
							short jitter2 = (short) Util.random(-3, 12);
							damages[target] = (short)(jitter2 + 15);
						}
						addFloatText(1, damages[target], ((Sprite) players[target]).x, ((Sprite) players[target]).y - frameDelay);
					}else {
						actedThisTurn[target] = true;
						addFloatText(2, (short) 0, ((Sprite) players[target]).x, ((Sprite) players[target]).y - frameDelay);
					}
				}
			}
		}
	}

	/**
	 * State 2 picks the first enemy not flagged -1, starting at targetIndex and wrapping; an index
	 * past the end is wrapped before it is tested. phase3 is always set to the new state at the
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
						if (slotFlags2[targetIndex][0] != (byte)-1) {
							selectEnemy(targetIndex); break;
						}else {
							targetIndex = (++targetIndex > (byte) (targets.length - 1) ? (byte) 0 : targetIndex);
							if (slotFlags2[targetIndex][0] == (byte)-1) { continue; }
							selectEnemy(targetIndex); break;
						}
					}else {
						targetIndex = (++targetIndex > (byte) (targets.length - 1) ? (byte) 0 : targetIndex);
						if (slotFlags2[targetIndex][0] == (byte)-1) { continue; }
						selectEnemy(targetIndex); break;
					}
				}
				break;
		}
		phase3 = (byte)state;
	}

	/**
	 * Loads the shared battle images and sprites; frameImages comes from three numbered paths
	 * ending in 0, 1 and 2.
	 */
	private void loadImages2() {
		barImage = Util.loadImage("/u/f_Sword_xy");
		focusSprite = SpriteAsset.load("/u/UIzi");
		actionSprite = SpriteAsset.load("/u/sha");
		cursorImage = Util.loadImage("/u/fa");
		backImage = Util.loadImage("/u/fBack");
		frameImage2 = Util.loadImage("/u/fightKuang");
		spriteSheet = Util.loadImage("/u/n3Back");
		barBackground = Util.loadImage("/u/fightPro");
		frameImages = new Image[3];
		for (int i = 0; i < frameImages.length; i++) {
			frameImages[i] = Util.loadImage(new StringBuffer().append("/u/kuang").append(i).toString());
		}
		bgSprite = SpriteAsset.load("/u/bj");
	}

	/**
	 * Loads a sprite set only for party ids 0, 1 and 2 that are present; arrays for absent heroes
	 * keep their earlier value. The explosion and unit sprites are always loaded.
	 */
	private void loadSprites() {
		for (int i = 0; i < Party.partyIds.length; i++) {
			byte slot;
			switch (slot = Party.partyIds[i]) {
				case 0:
					effects = new SpriteAsset[3];
					effects[0] = SpriteAsset.load("/u/lincong");
					effects[1] = SpriteAsset.load("/u/lincongtouming");
					effects[2] = SpriteAsset.load("/u/nuqi1"); break;
				case 1:
					archers = new SpriteAsset[2];
					archers[0] = SpriteAsset.load("/u/shenyue");
					archers[1] = SpriteAsset.load("/u/nuqi2"); break;
				case 2:
					bullets = new SpriteAsset[3];
					bullets[0] = SpriteAsset.load("/u/xueyao");
					bullets[1] = SpriteAsset.load("/u/xueyaotouming");
					bullets[2] = SpriteAsset.load("/u/nuqi3");
				break;
			}
		}

			explosions = new SpriteAsset[1];
			explosions[0] = SpriteAsset.load("/u/baozha");
			displayUnits = new SpriteAsset[1];
			displayUnits[0] = SpriteAsset.load("/u/npc");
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
		SpriteAsset tile;
		if (areaType == 0) {
			// The roll covers 0 to 100 inclusive. A party of one gets one enemy on rolls below 70,
			// otherwise two. Two heroes get 1, 2 or 3 enemies on 10, 50 and 41 of 101 rolls, and
			// three heroes on 5, 20 and 76. Other party sizes keep setup's count.
			byte roll = (byte) Util.random(0, 100);
			switch (Party.partyIds.length) {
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
		// 1 to 3 to match spawnTable.
		targets = new SpriteAsset[enemyCount];
		hitTable = new short[enemyCount][2];
		slotFlags2 = new byte[enemyCount][6];
		stats = new short[enemyCount][17];
		unitNames = new String[enemyCount];
		damageBuf = new short[enemyCount];

		tile = SpriteAsset.load("/u/siwang");
		units = new Sprite[enemyCount];

		for (int i = 0; i < enemyCount; i++) {
			units[i] = Sprite.createByKind(tile);
			// One spare sprite from a single shared asset for each enemy, each animating with a
			// frame delay of 2.
			units[i].frameDelay = 2;
		}

		activeFlags2 = new byte[enemyCount];

			for (byte index = 0; index < enemyCount; index++) {
				// Position is the spawnTable offset plus (120, 160). Example: in a two-enemy
				// formation, slot 1 has offset (-50, 0) and is placed at (70, 160).
				hitTable[index][0] = (short)(spawnTable[enemyCount - 1][index][0] + 120);
				hitTable[index][1] = (short)(spawnTable[enemyCount - 1][index][1] + 160);
				int found = 0;
				byte enemyKind = 0;

				if (areaType == 0) {
					// Caps the level so the roll range tops out at 95, giving 93 to 95; a roll
					// below 0 is clamped to 0.
					if (areaKindB + 1 > 95) {
						areaKindB = 94;
					}

					byte rolled = (byte) Util.random(areaKindB - 1, areaKindB + 1);
					enemyKind = (rolled < 0) ? 0 : rolled;
				}else {
					// Rebuilt on every pass but always filled the same way: three-enemy formations
					// put areaKindA in the middle with areaKindB on both sides.
					enemyIds = new short[enemyCount];
					switch (enemyCount) {
						case 1:
							enemyIds[0] = (short) areaKindA;
							break;
						case 2:
							enemyIds[0] = (short)areaKindA;
							enemyIds[1] = (short)areaKindB;
							break;
						case 3:
							enemyIds[0] = (short)areaKindB;
							enemyIds[1] = (short)areaKindA;
							enemyIds[2] = (short)areaKindB;
							break;
					}
				}

				int k2;
				if (areaType == 0) {
					// Copies a whole GameData row, so each enemy row must have at most 17 entries.
					for (k2 = 0; k2 < GameData.enemies[enemyKind].length; k2++) {
						stats[index][k2] = GameData.enemies[enemyKind][k2];
					}
					formationKind = 1;
				}else {
					switch (enemyCount) {
						case 1:
							for (k2 = 0; k2 < GameData.enemies[enemyIds[0]].length; k2++) {
								stats[index][k2] = GameData.enemies[enemyIds[0]][k2];
							}
							break;
						case 2:
							for (k2 = 0; k2 < GameData.enemies[enemyIds[index]].length; k2++) {
								stats[index][k2] = GameData.enemies[enemyIds[index]][k2];
							}
							break;
						case 3:
							for (k2 = 0; k2 < GameData.enemies[enemyIds[index]].length; k2++) {
								stats[index][k2] = GameData.enemies[enemyIds[index]][k2];
							}
							break;
					}
					formationKind = 2;
				}

				damageBuf[index] = stats[index][4];

				// Reuse the sprite of an earlier enemy with the same graphic
				byte other;
				for (other = 0; other < index; other++) {
					if (stats[index][16] == stats[other][16]) {
						targets[index] = Sprite.createByKind(targets[other]);
						((Sprite)targets[index]).kind= 0;
						found = 1;
						break;
					}
				}

				if (found == 0) {

					// Only the first enemy with a given column 16 value loads from a path ending
					// in that value; later ones copy its sprite.
					targets[index] = SpriteAsset.load(new StringBuffer().append("/u/npc").append(stats[index][16]).toString());
					((Sprite)targets[index]).kind = 0;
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
		unitsAlt = new SpriteAsset[targets.length];
		for (int i = 0; i < unitsAlt.length; i++) {
			unitsAlt[i] = Sprite.createByKind(targets[i]);
		}
	}

}
