/*
 * Runs a turn-based battle screen. update() dispatches on mode. Mode 0 builds the battle one step
 * per frame by advancing phase3: party sprites, enemy setup, images, then a combined actor list.
 * Mode 1 moves a cursor among present party members, mode 2 runs the per-member command menu and
 * its sub-screens, and mode 3 calls updateBattle. paintByPhase draws the bottom panel chosen by
 * actionCounter. The stages share heroIndex and targetIndex, the -1 markers in column 0 of
 * slotFlags and slotFlags2, and the damage results that planAttack leaves for addFloatText.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Scene {
	private Image cursorImage;
	private String message = "";
	public byte mode;
	public byte phase3;
	public byte phase;
	private Image barImage;
	private Image frameImage;
	private Image effectImage;
	private Image barBackground;
	private Image frameImage2;
	private Image[] frameImages;
	private Image spriteSheet;
	private SpriteActor focusSprite;
	public SpriteActor actionSprite;
	private byte[] activeFlags;
	private String[] unitNames;
	private short[][] stats;
	private SpriteActor[] targets;
	private SpriteActor[] players;
	private SpriteActor[] archers;
	private SpriteActor[] effects;
	private SpriteActor[] actors;
	private SpriteActor[] effects2;
	private short[][] dropTable;
	private byte[][] slotFlags2;
	/**
	 * Indexed by party id (the values in BattleData.partyIds), not by slot; a -1 in column 0 makes
	 * cursor movement and position refresh skip that member.
	 */
	public byte[][] slotFlags = new byte[3][2];
	private short[] damageBuf;
	/**
	 * Holds the gold cost chosen by areaType when the menu is confirmed past its last command;
	 * phase3 9 compares it with BattleData.gold.
	 */
	private int index;
	private byte heroIndex;
	private byte targetIndex;
	// party member offsets from the screen center, by party size
	private final byte[][][] enemyOffsets = { { { 65, 25 } },
			{ { 80, 0 }, { 65, 55 } },
			{ { 58, 20 }, { 80, 60 }, { 85, -15 } } };
	/**
	 * Vertical lift for float text: it is drawn 30 pixels above the target's y.
	 */
	private byte frameDelay = 30;
	private byte floatCount = 0;
	public static boolean isFirstRun = true;
	private byte turnState;
	private int frameCounter;
	private short damage;
	private short[] damages; // per-target damage results
	private byte bgIndex;
	private byte nextState;
	private byte level;
	private boolean applyGroupDamage;
	private byte subStep;
	private boolean defendActive;
	private byte timer;
	private byte actionCounter;
	private int panelX;
	private byte counter;
	private byte backgroundX;
	private byte backgroundY;
	private byte animFrame;
	private short[] panelPositions;
	private boolean[] blockedFlags;
	private byte battleFrame;
	private int firstVisible;
	private byte battleMode;
	private byte timerCounter;
	private byte turnIndex;
	private Image[] menuImages;
	private boolean allMode;
	private boolean inBattle;
	private boolean autoBattle;
	private boolean hitLanded;
	private boolean missed;
	private boolean[] actedThisTurn;
	private byte currentActiveEnemy;
	public static byte battleType;
	private byte attackType;
	private byte battleStage;
	private int costThreshold;
	private String lastSkillName;
	private short attack;
	private short speed;
	private byte areaType;
	private static byte stage;
	public static byte[][] pendingEvent;
	private static byte pendingIndex;
	public static boolean gameOver = false;

	/**
	 * Draws the banner first, then one of three panels: 0 shows the acting member's three stat
	 * rows and portrait, 1 shows the selected target, 2 shows every party member.
	 */
	private void paintByPhase(Graphics g) {
		paintBanner(g);
		switch (actionCounter) {
		case 0: {
			byte partyIdx = heroIndex;
			// While phase3 is 5 and turnState is 1, the panel shows currentActiveEnemy's slot
			// instead of the hero's.
			if (phase3 == 5 && turnState == 1)
				partyIdx = currentActiveEnemy;
			byte enemyId = BattleData.partyIds[partyIdx];

			// Each of the three rows passes i as the stat column; statValue with 0 gives the drawn
			// current value and with 1 the maximum.
			for (int i = 0; i < 3; i++) {
				Painter.drawRotatedImage(g, frameImages[0], 0, 5, 258 + i * 20,
						0);
				Painter.drawRotatedImage(g, frameImages[1], 0,
						5 + frameImages[0].getWidth(), 270 + i * 20, 0);
				Painter.drawClippedImage(g, barBackground, 0, i * 11, 25, 11, 0,
						8, 260 + i * 20);
				int hp = BattleData.getStats().statValue(enemyId, 0, i);
				int firstLength = BattleData.getStats().statValue(enemyId, 1, i);

				Painter.drawClippedImage(g, GameData.rowStats[2], 60, 0, 5, 7,
						0, 65, 262 + i * 20);
				Painter.drawDigits(g, hp, 65, 262 + i * 20, 2, 24);
				Painter.drawDigits(g, firstLength, 70, 262 + i * 20, 2, 20);
				// Scales the current value to a 51-pixel bar, e.g. 30 of 120 gives 30 * 51 / 120 =
				// 12 pixels.
				int barWidth = hp * 51 / firstLength;
				GameMenuScreen.getInstance()
						.paintBar(g, 98, 263 + i * 20, i, barWidth, 0, 0);
			}

			Painter.drawRotatedImage(g, frameImage2, 0, 152, 258, 0);
			Painter.drawRotatedImage(g, GameMenuScreen.headImages[enemyId], 0,
					180, 318, 33);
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
				if (slotFlags2[targetIndex][0] != -1) {
					selectEnemy(targetIndex);
					break;
				}

				targetIndex++;
				if (targetIndex > targets.length - 1)
					targetIndex = 0;
			}
			selectedRow = targetIndex;

			effects2[selectedRow].setPosition(50, 316);
			effects2[selectedRow].setSequence(0);
			effects2[selectedRow].drawIfVisible(g);
			Painter.drawText(g, lastSkillName, 155, 278, 33, 0xC7B0A6);
			GameMenuScreen.getInstance().paintIconRow(g, 0xF8FBB7, 3, 0, 120, 280);
			Painter.drawDigits(g, attack, 155, 282, 1, 0);
			GameMenuScreen.getInstance().paintIconRow(g, 0xF8FBB7, 3, 6, 120, 298);
			Painter.drawClippedImage(g, GameData.rowStats[2], 60, 0, 5, 7, 0, 166, 298);
			speed = stats[selectedRow][4];
			Painter.drawDigits(g, speed, 165, 298, 2, 24);
			Painter.drawDigits(g, damageBuf[selectedRow], 170, 298, 2, 20);
			// Same 51-pixel scaling; a present target whose share rounds down, e.g. 3 * 51 / 200 =
			// 0, still gets a 2-pixel bar.
			int barWidth = speed * 51 / damageBuf[selectedRow];
			if (slotFlags2[selectedRow][0] != -1 && barWidth <= 0)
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
					characterLevel = BattleData.getStats().statValue(id, 0, k);
					int maxStats = BattleData.getStats().statValue(id, 1, k);
					Painter.drawClippedImage(g, GameData.rowStats[2], 60, 0, 5, 7, 0, 55 + i * 78, 278 + k * 15);
					Painter.drawDigits(g, characterLevel, 55 + i * 78, 278 + k * 15, 2, 24);
					Painter.drawDigits(g, maxStats, 60 + i * 78, 278 + k * 15, 2, 20);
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
			// phase3 is incremented after the switch, so each step takes one frame; steps with no
			// case (2 and 3) still take a frame.
			switch (phase3) {
			case 0:
				GameCanvas.getInstance().setSkipSleep(true);
				GameCanvas.getInstance().shaking = false;
				GameScene.getInstance().popupVisible = false;
				break;
			case 1:
				MenuState.resetSelection();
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
					dropTable[i][0] = (short) (enemyOffsets[players.length - 1][i][0]
							+ 120);
					dropTable[i][1] = (short) (enemyOffsets[players.length - 1][i][1]
							+ 160);
					players[i] = TileMapFile.load("/u/h" + characterId);

					frameImage = RandomUtil.loadImage("/u/fh");
					// The grayscale copy is what paintByPhase uses for members with maxHp at or
					// below 0.
					effectImage = GameMenuScreen.toGrayscale(frameImage);

					players[i].setPosition(dropTable[i][0], dropTable[i][1]);
					players[i].frameDelay = 2;
					players[i].setAnchor(dropTable[i][0], dropTable[i][1]);

					BattleData.getStats();
					BattleData.refreshLevel(characterId);

					// clamp current values to the member's maximums
					if (BattleData.maxHp[characterId] > BattleData.baseStats[characterId][4]) {
						BattleData.maxHp[characterId] = BattleData.baseStats[characterId][4];
					}
					if (BattleData.maxMp[characterId] > BattleData.baseStats[characterId][3]) {
						BattleData.maxMp[characterId] = BattleData.baseStats[characterId][3];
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
				loadImages2();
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
				MenuState.start(stage);

				message = "";
				counter = 0;
				panelX = 0;
				// The first member to act is drawn at random from slot 0 to players.length - 1.
				heroIndex = (byte) RandomUtil.randomBetween(0,
						players.length - 1);

				setPhase((byte) 1);

				if (pendingEvent != null) {
					// pendingIndex is reset before checkUnlock reads pendingEvent.
					pendingIndex = 0;
					checkUnlock();
				}
				// Returns before the phase3 increment, so this step does not advance phase3.
				return;
			default:
				break;
			}
			phase3++;
			return;

		case 1: // state 1: party member selection
			moveCursor();
			return;

		case 2: // state 2: battle menu logic
			switch (phase3) {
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
							// Command 0 needs at least 100 stamina and then costs 98; turnIndex
							// records success (0) or failure (1), and both lead to state 8.
							short angerLevel = BattleData.stamina[BattleData.partyIds[heroIndex]];
							if (angerLevel >= 100) {
								BattleData.stamina[BattleData.partyIds[heroIndex]] -= 98;
								turnIndex = 0;
							} else {
								turnIndex = 1;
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
								index = 1500;
								break;
							case 1:
								index = 5000;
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
				switch (turnState) {
				case 0:
					GameMenuScreen.getInstance().handleCursorInput(
							GameMenuScreen.levels.length - 1,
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
				switch (turnState) {
				case 0:
					// itemIndex is clamped to 0 through levels.length - 1 and selectedId follows
					// it; cursorRow is clamped separately to the visible rows.
					if (GameCanvas.consumeKey(8)) {
						GameMenuScreen.itemIndex = --GameMenuScreen.itemIndex < 0 ? (byte) 0
								: GameMenuScreen.itemIndex;
						GameMenuScreen.selectedId = (short) GameMenuScreen.levels[GameMenuScreen.itemIndex];
						GameMenuScreen.cursorRow = --GameMenuScreen.cursorRow < 0 ? (short) 0
								: GameMenuScreen.cursorRow;
						GameMenuScreen.getInstance();
						GameMenuScreen.moveCursorUp();
					} else if (GameCanvas.consumeKey(4)) {
						GameMenuScreen.itemIndex = ++GameMenuScreen.itemIndex > (byte) (GameMenuScreen.levels.length - 1) ? (byte) (GameMenuScreen.levels.length - 1)
								: GameMenuScreen.itemIndex;
						GameMenuScreen.selectedId = (short) GameMenuScreen.levels[GameMenuScreen.itemIndex];
						if (GameMenuScreen.visibleRows > 0) {
							GameMenuScreen.cursorRow = ++GameMenuScreen.cursorRow > (short) (GameMenuScreen.visibleRows - 1) ? (short) (GameMenuScreen.visibleRows - 1)
									: GameMenuScreen.cursorRow;
							GameMenuScreen.getInstance();
							GameMenuScreen.moveCursorDown();
						}
					} else if (GameCanvas.consumeKey(144)) {
						GameMenuScreen.optionIndex = 1;
						turnState = 1;
					} else if (GameCanvas.consumeKey(768)) {
						resetStats();
						setState(0);
					}
					break;
				case 1:
					// choose the quantity, then buy
					if (GameCanvas.consumeKey(2))
						GameMenuScreen.optionIndex = --GameMenuScreen.optionIndex < 1 ? (short) 1
								: GameMenuScreen.optionIndex;
					else if (GameCanvas.consumeKey(1))
						GameMenuScreen.optionIndex++;
					else if (GameCanvas.consumeKey(144)) {
						// The total price is unit price times quantity, e.g. 50 times 3 needs at
						// least 150 gold. turnIndex 1 means bought and 2 means too little gold;
						// both then show turnState 2.
						if (BattleData.gold >= GameMenuScreen.priceList[GameMenuScreen.itemIndex]
								* GameMenuScreen.optionIndex) {
							BattleData.getStats().addItem(GameMenuScreen.levels[GameMenuScreen.itemIndex],
									GameMenuScreen.optionIndex);
							BattleData.gold -= GameMenuScreen.priceList[GameMenuScreen.itemIndex]
									* GameMenuScreen.optionIndex;
							turnIndex = 1;
						} else
							turnIndex = 2;
						turnState = 2;
					} else if (GameCanvas.consumeKey(768)) {
						turnState = 0;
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
					// with phase3 6; with too little gold a message is shown and battleFrame 1
					// starts a countdown.
					if (battleType != 2 && GameCanvas.consumeKey(144)) {
						if (BattleData.gold >= index) {
							handleEvent(14);
							BattleData.gold -= index;
							GameScene.getInstance().setState(3);
							getInstance().setPhase((byte) 2);
							getInstance().phase3 = 6;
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
	public final void loadImages() {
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
				heroIndex = ++heroIndex > (byte) (players.length - 1) ? (byte) 0 : heroIndex;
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
					targetIndex = ++targetIndex > (byte) (targets.length - 1) ? (byte) 0
							: targetIndex;
					if (slotFlags2[targetIndex][0] != -1) {
						selectEnemy(targetIndex);
						break;
					}
				}
			} else if (GameCanvas.consumeKey(4)) {
				for (byte k = 0; k < targets.length; k++) {
					targetIndex = --targetIndex < 0 ? (byte) (targets.length - 1)
							: targetIndex;
					if (slotFlags2[targetIndex][0] != -1) {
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

				// Float text kind: 1 for a hit, 4 for a hit while autoBattle is set, 2 for a miss.
				int attackMode;
				if (!missed) {
					if (autoBattle)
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

			int currentLevel = BattleData.levelOf(heroId, GameMenuScreen.levels[GameMenuScreen.itemIndex], 0);
			if (currentLevel < BattleData.levelThreshold) {
				BattleData.raiseLevel(heroId, GameMenuScreen.levels[GameMenuScreen.itemIndex], 1);
			}

			planAttack(inBattle, heroIndex, targetIndex, attackType,
					battleStage);
			// battleStage 0 reports the single damage value; 1 reports damages[i] for every
			// present target, with actedThisTurn[i] choosing the miss text.
			switch (battleStage) {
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
					if (slotFlags2[i][0] != -1) {
						int attackMode2;
						if (!actedThisTurn[i]) {
							attackMode2 = 1;
						} else {
							attackMode2 = 2;
						}
						addFloatText(attackMode2, damages[i],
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
}
