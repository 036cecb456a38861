/*
 * Drives a turn-based battle one frame at a time: paint2 draws the frame, then dispatches on
 * phase3 and an inner step field (subStep, nextState, phase2 or menuState), and each call both
 * paints and advances that step. Heroes take turns through heroIndex, while lastState counts how
 * many of them have had their turn. nextTurn2 ends each action: it switches to phase 3 when every
 * hero has acted, or to phase 5 when group 0 is defeated. startTransition and drawTransition flash
 * the whole 240x320 screen over several frames, and the shake helpers keep offset tables. Both use
 * bgIndex as their frame count.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//===== Battle Screen =====

public final class BattleScreen implements Scene {
	
	
    private Image spriteSheet;
    private String message = "";
    
    public byte mode;
    /**
     * Selects which branch of paint2 runs each frame (0 to 9). The inner step fields only mean
     * something within the current value.
     */
    public byte phase3;
    public byte mode2;
    private Image cursorImage;
    private Image frameImage;
    private Image[] frameImages;
    private Image barImage;
	private SpriteActor focusSprite;
    public SpriteActor actionSprite;
    /**
     * One entry per unit type, all set to 1 when the phase 0 panel finishes sliding in.
     */
    private byte[] activeFlags;
    private SpriteActor[] units;
    private byte[] activeFlags2;
    private boolean finished;
    private byte[][] actionTable;
    private String[] unitNames;
    private SpriteActor[] targets;
    private SpriteActor[] players;
    private SpriteActor[] effects;
    private SpriteActor[] bullets;
    private short[][] dropTable;
    private byte[][] slotFlags2;
    public byte[][] slotFlags = new byte[3][2];
    private int index;
	private byte heroIndex;
    private byte targetIndex;
    private SpriteActor bgSprite;
    private byte frameDelay = 30;
    private boolean paused = false;
    /**
     * Reset together with animFrame whenever a floating-text sequence finishes.
     */
    private byte floatCount = 0;
    public static boolean isFirstRun = true;
    /**
     * Inner step within phases 3 to 6. Several phases reuse the same numbers for different steps.
     */
    private byte nextState;
    private int frameCounter;
    /**
     * Counts heroes handled this round, including skipped ones. Reaching
     * BattleData.unitTypes.length ends the round.
     */
    private byte lastState;
    private short damage;
    private short[] damages;
    /**
     * Eleven values fed to drawFloatTexts, one per frame, indexed by animFrame. Every reader must
     * keep animFrame at 10 or below.
     */
    private byte[] frameDelays = {5, 10, 15, 25, 35, 22, 18, 12, 9, 6, 4};
    /**
     * Used as a squared step counter for the phase 0 slide, and as the index into frameDelays
     * during attacks.
     */
    private byte animFrame;
    private byte counter;
    private byte level;
    private boolean animating;
    private byte actionCounter;
    private int panelX;
    private byte subStep;
    private byte moveMode;
    private byte transitionType;
    private byte transitionArg;
    private byte backgroundX;
    private byte backgroundY;
    private byte[] shakeOffsets;
    /**
     * Frame counter shared by the screen flashes and the shake. Calling startTransition or
     * setShakeType restarts it for both.
     */
    private byte bgIndex;
    /**
     * Set by startTransition. Cleared only when a type 1 transition reaches its final frame.
     */
    public static boolean bossAlert;
    /**
     * Created once, on first use. Later battles reuse it, and the elapsed value set beside it.
     */
    private short[] panelPositions;
    /**
     * One entry per unit type, checked for the current hero in phase 1 to choose between the two
     * sprites.
     */
    private boolean[] blockedFlags;
    private byte battleFrame;
    private int elapsed = 0;
    private int panelHeight = 0;
    private int elapsed2 = 0;
	private int elapsed3;
	private int newLevelIndex;
	private int firstVisible;
    private byte timerCounter;
    private byte phase2;
    public static byte menuState;
	private boolean allMode;
	private boolean autoBattle;
	private boolean hitLanded;
	private byte attackPhase;
	private boolean missed;
	/**
	 * In a phase 6 multi-target attack, damage goes to every index still false here.
	 */
	private boolean[] actedThisTurn;
	private byte focusIndex;
	public static byte battleType;
	private byte attackType;
    private byte battleStage;
    /**
     * When not null at the end of an attack, sets rewardType (1 for normal, 2 for skill) and calls
     * checkUnlock.
     */
    public static byte[][] pendingEvent;
	private static byte rewardType;
	/**
	 * Set while the phase 8 taunt dialog is shown, and cleared when menuState 2 ends it.
	 */
	public static boolean gameOver = false;
	
	/**
	 * Draws the frame, then runs the current phase's per-frame logic. Many steps advance nextState
	 * or call setState/setPhase, so the next call takes a different branch. The method must be
	 * called exactly once per frame for the frame-count timers to hold.
	 */
	private void paint2(Graphics graphics) {
        paintFrame(graphics);
		// The label lets the inner switches leave the phase switch directly. Plain breaks inside
		// them stop only the inner switch.
		l1: switch (phase3) {
            
			case 0: {
                Graphics gfx = graphics;
                BattleScreen battle = this;
                switch (subStep) {
                    case 0:
                        battle.panelHeight = 25;
                        battle.elapsed2 = 60;
                        // The panel slides in from the right edge: frameCounter = 15 * animFrame²,
                        // so the step grows each frame.
                        battle.panelX = 240 - battle.frameCounter;
                        // Trace from 0: panelX goes 240, 225, 180, 105, then 240 - 240 = 0. At 0
                        // it is at or below 25, so it snaps to 25 and subStep becomes 1.
                        if (battle.panelX > battle.panelHeight) {
                            battle.animFrame++;
                            battle.frameCounter = 15 * battle.animFrame * battle.animFrame;
                            break;
                        } else {
                            battle.animFrame = 0;
                            battle.frameCounter = 0;
                            battle.subStep = 1;
                            battle.panelX = battle.panelHeight;
                            BattleScreen battle1 = battle;
                            // The null check makes this setup run only once, so elapsed keeps 17
                            // across battles.
                            if (battle.panelPositions == null) {
                                battle1.panelPositions = new short[]{85, 107, 126, 146, 166};
                                battle1.elapsed = 17;
                            }
                            // Allocated fresh each battle, sized to the current unit types, before
                            // phase 1 reads blockedFlags[heroIndex].
                            battle1.activeFlags = new byte[BattleData.unitTypes.length];
                            battle1.blockedFlags = new boolean[BattleData.unitTypes.length];
                            for (int i = 0; i < battle1.activeFlags.length; i++) {
                                battle1.activeFlags[i] = 1;
                            }
                            // Hidden and parked at the second panel slot, with y = 250 - 17 = 233.
                            battle1.focusSprite.setHidden(true);
							battle1.focusSprite.setSequence(1);
							battle1.focusSprite.setPosition(battle1.panelPositions[1], 250 - battle1.elapsed);
                            break;
                        }
                    case 1:
                        // Once the slide ends, every later frame in this phase calls setState(1).
                        battle.setState(1);
                        break;
                    default:
                        break;
                }

                // The bar is drawn at y = 250 - 60 = 190, and only while isFirstRun is set.
                if (isFirstRun) {
                    Painter.drawRotatedImage(gfx, battle.barImage, 0, battle.panelX, 250 - battle.elapsed2, 0);
                }

				break;
			}
                
			case 1:
                if (isFirstRun) {
                    Graphics gfx = graphics;
                    BattleScreen battle = this;
					Painter.drawRotatedImage(gfx, battle.barImage, 0, battle.panelX, 250 - battle.elapsed2, 0);
                    // A blocked hero shows actionSprite at a fixed point. Otherwise focusSprite is
                    // animated.
                    if (battle.blockedFlags[battle.heroIndex]) {
                        battle.actionSprite.setPosition(66, 228);
                        battle.actionSprite.drawIfVisible(gfx);
                        battle.actionSprite.advanceFrame();
                    } else {
						battle.focusSprite.drawIfVisible(gfx);
						battle.focusSprite.advanceFrame();
					} 
                }

				break;
				
            case 2:
                if (!allMode) {
                    // (GameCanvas.frameCounter >> 2) % 2 << 1 gives 0 or 2, so the cursor shifts 2
                    // pixels every 4 frames. For example, frames 0–3 give 0 and frames 4–7 give 2.
                    graphics.drawImage(cursorImage, ((SpriteActor)targets[targetIndex]).x + 27 + ((GameCanvas.frameCounter >> 2) % 2 << 1), ((SpriteActor)targets[targetIndex]).y - 28, 0);
                } else {
                    for (int i = 0; i < targets.length; i++) {
                        if (slotFlags2[i][0] != -1) {
                            graphics.drawImage(cursorImage, ((SpriteActor)targets[i]).x + 27 + ((GameCanvas.frameCounter >> 2) % 2 << 1), ((SpriteActor)targets[i]).y - 28, 0);
                        }
                    }
                }
                return;
				
            case 3: {
                Graphics gfx = graphics;
                BattleScreen battle = this;
                switch (nextState) {
                    case 0:
                        GameMenuScreen.getInstance().paintShopRow(gfx, battle.heroIndex, GameMenuScreen.slotIds.length, 1);
                        break l1;
                    // Shows the message for 24 frames. When timerCounter reaches 25 the counter
                    // resets, the popup closes and the step returns to 0.
                    case 4:
                        GameMenuScreen.getInstance().paintShopRow(gfx, battle.heroIndex, GameMenuScreen.slotIds.length, 1);
                        battle.timerCounter++;
                        if (battle.timerCounter < 25) {
                            MessageDialog.getInstance().show(-6, "内力不足".toCharArray());
                            break l1;
                        }
                        battle.timerCounter = 0;
                        battle.nextState = 0;
                        GameScene.getInstance().popupVisible = false;
                        break;
                    default:
                        break;
                }
                return;
            }
				
			case 4: {
				Graphics gfx = graphics;
				BattleScreen battle = this;
                switch (nextState) {
                    case 0:
						int offsetX = 0;
						// Horizontal gap from the target depends on unit type: 0→25, 1→15, 2→30.
						// Other types stand directly on the target's x.
						switch (BattleData.unitTypes[battle.heroIndex]) {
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
						
                        battle.players[battle.heroIndex].setPosition(((SpriteActor)battle.targets[battle.targetIndex]).x + offsetX, ((SpriteActor)battle.targets[battle.targetIndex]).y + 5);
                        battle.players[battle.heroIndex].setSequence(1);
                        battle.nextState = 1;
                        break l1;
							
                    case 1:
						// These are sprite frame-index thresholds. Passing the first sets
						// animating, and passing the second triggers the hit. For type 0, that is
						// frame 4 and then frame 5.
						int minHits = 0;
						int maxHits = 0;
						switch (BattleData.unitTypes[battle.heroIndex]) {
							case 0:
								minHits = 3;
								maxHits = 4;
								battle.players[battle.heroIndex].frameDelay = 2;
								break;
							case 1:
								minHits = 2;
								maxHits = 3;
								battle.players[battle.heroIndex].frameDelay = 3;
								break;
							case 2:
								minHits = 2;
								maxHits = 3;
								battle.players[battle.heroIndex].frameDelay = 3;
								break;
						}
						
						if (battle.players[battle.heroIndex].frameIndex > minHits) {
							battle.animating = true;
						}
						
                        // In auto battle the hit sets hitLanded and calls applyUpgrade on every
                        // frame past the threshold. In manual battle it only moves attackPhase to
                        // 1.
                        if (battle.players[battle.heroIndex].frameIndex > maxHits) {
							if (battle.autoBattle) {
								battle.hitLanded = true;
								BattleData.applyUpgrade(battle.heroIndex, 2);
							} else {
								battle.attackPhase = 1;
							}
						}
						
						// Auto path: attackPhase 0 plays the hit effect over the target until its
						// last frame, then attackPhase 1 shows floating texts.
						if (battle.hitLanded) {
							switch(battle.attackPhase) {
								case 0:
									battle.bgSprite.setPosition(((SpriteActor)battle.targets[battle.targetIndex]).x, ((SpriteActor)battle.targets[battle.targetIndex]).y - 10);
									battle.bgSprite.drawIfVisible(gfx);
									battle.bgSprite.advanceFrame();
									if (battle.bgSprite.isLastFrame()) {
										battle.attackPhase = 1;
									}
									break;
									
								case 1:
									battle.drawFloatTexts(gfx, battle.frameDelays[battle.animFrame]);
                                    battle.animFrame++;
									break;
								}
                            
                            // When the hero's attack animation ends, it snaps back to its anchor.
                            if (battle.players[battle.heroIndex].isLastFrame()) {
								battle.syncPositions();
                                battle.players[battle.heroIndex].setPosition(battle.players[battle.heroIndex].anchorX, battle.players[battle.heroIndex].anchorY);
                                battle.setSpriteState(battle.heroIndex, 0);
                            }
						}
						
                            // Floating text runs 11 frames, since animFrame is read at 0..10 and
                            // the check fires at 11. Then damage applies unless missed, and the
                            // step moves to 2. The break stops the manual path below from running.
                            if (battle.autoBattle) {
								if (battle.attackPhase == 1 && battle.animFrame > (byte)(battle.frameDelays.length-1)) {												
									battle.attackPhase = 0;
									battle.hitLanded = false;
									battle.animating = false;
									battle.syncPositions();
									battle.animFrame = 0;
									battle.floatCount = 0;
									battle.setSpriteState(battle.heroIndex, 0);
									if (!battle.missed) {
										battle.applyDamage(0, battle.targetIndex, battle.damage);
									}
									battle.nextState = 2;
								}
							break;
							}
						
						// Manual path: the clamp holds animFrame at 10, so frameDelays is never
						// read past its end while waiting for attackPhase 2.
						if (battle.attackPhase > 0) {
							battle.drawFloatTexts(gfx, battle.frameDelays[battle.animFrame]);
							battle.animFrame++;
							battle.animFrame = battle.animFrame > (byte)(battle.frameDelays.length-1) ? (byte)(battle.frameDelays.length-1) : battle.animFrame;
						}
						
                        // Reaching the last hero frame moves to attackPhase 2. The finish below
                        // still needs animFrame past 9.
                        if (battle.players[battle.heroIndex].isLastFrame()) {
                            battle.setSpriteState(battle.heroIndex, 0);
                            battle.players[battle.heroIndex].setPosition(battle.players[battle.heroIndex].anchorX, battle.players[battle.heroIndex].anchorY);
                            battle.attackPhase = 2;
                        }
						
                        // Applies damage once (unless missed), resets the attack fields and moves
                        // on to wait for active units.
                        if (battle.animFrame > (byte)(battle.frameDelays.length-2) && battle.attackPhase == 2) {
                            battle.attackPhase = 0;
                            battle.animating = false;
                            battle.syncPositions();
                            battle.animFrame = 0;
                            battle.floatCount = 0;
                            if (!battle.missed) {
                                battle.applyDamage(0, battle.targetIndex, battle.damage);
                            }
                            battle.nextState = 2;
                        }
						
                        break l1;
						
                    case 2:
                        // Waits until no unit is active, or the active unit's action is done,
                        // before ending the turn.
                        if (battle.hasActiveUnit()) {
                            battle.drawActive(gfx);
                            if (battle.isActionDone()) {
                                battle.nextState = 3;
                                break l1;
                            }
                        } else {
                            battle.nextState = 3;
                            break l1;
                        }
						break l1;
						
                    case 3:
						// Runs once, then nextTurn2 resets nextState to 0.
						if (pendingEvent != null) {
                            rewardType = 1;
                            checkUnlock();
                        }
						
						BattleData.applyUpgrade(battle.heroIndex, 2);
                        battle.nextTurn2();
                        break;
						
                    default:
                        break;
                }
                return;
			}
				
            case 5: {
                Graphics gfx = graphics;
                BattleScreen battle = this;
                switch (nextState) {
                    case 0:
                        GameMenuScreen.getInstance().paintShop(gfx);
                        break l1;
                    case 1:
                        // An effectValue of 0 targets one hero with the cursor (actionCounter 0).
                        // Any other value marks every hero whose slot is not -1 (actionCounter 2).
                        if (GameMenuScreen.effectValue == 0) {
                            battle.actionCounter = 0;
                            gfx.drawImage(battle.cursorImage, ((SpriteActor)battle.players[battle.focusIndex]).x + 15 + ((GameCanvas.frameCounter >> 2) % 2 << 1), ((SpriteActor)battle.players[battle.focusIndex]).y - 40, 0);
                            break l1;
                        } 
                        
                        battle.actionCounter = 2;
                        for (int i = 0; i < BattleData.unitTypes.length; i++) {
                            if (battle.slotFlags[BattleData.unitTypes[i]][0] != -1) {
                                gfx.drawImage(battle.cursorImage, ((SpriteActor)battle.players[i]).x + 15 + ((GameCanvas.frameCounter >> 2) % 2 << 1), ((SpriteActor)battle.players[i]).y - 40, 0);
                            }
                        }
                        break l1;
                    case 2:
                        // The save slots show for 24 frames before the result is processed.
                        battle.timerCounter++;
                        if (battle.timerCounter < 25) {
                            GameMenuScreen.getInstance().paintSaveSlots(gfx, battle.focusIndex);
                            break l1;
                        }
						
						// Only result codes below 10 record the use, load the stage and refresh
						// sprites.
						if (GameMenuScreen.getInstance().resultCode < 10) {
							BattleData.getInstance().recordResult(GameMenuScreen.selectedId, 1);
							GameMenuScreen.getInstance().loadStage(battle.focusIndex);
							byte flag = (byte)GameData.unitStats[GameMenuScreen.selectedId][5];
							battle.updateSpriteStates();
							
                            // Column 5 of the selected unit's stats equal to 1 uses up the hero's
                            // turn. The rotation below matches nextTurn2.
                            if (flag == 1) {
                                for (byte k = 0; k < battle.players.length; k++) {
                                    // Wraps from the last player to 0. Each hero whose slot is -1
                                    // is skipped and still counts toward lastState.
                                    battle.heroIndex = ++battle.heroIndex > (byte)(battle.players.length-1) ? (byte)0 : battle.heroIndex;
									if (battle.slotFlags[BattleData.unitTypes[battle.heroIndex]][0] != -1) {
										break;
									}
									battle.lastState++;
                                }
								// Counts the hero who just acted. For example, with 3 unit types,
								// reaching 3 switches to phase 3 and restarts from hero 0.
								battle.lastState++;
								if (battle.lastState >= BattleData.unitTypes.length) {
									battle.setPhase((byte)3);
									battle.lastState = 0;
									battle.heroIndex = 0;
								}
                            }
                        }
						
                        // This runs whether or not the result was accepted: it closes the popup
                        // and shows the current hero's name.
                        battle.timerCounter = 0;
                        GameScene.getInstance().popupVisible = false;
                        battle.setState(1);
                        battle.applyTurnOrder();
                        battle.message = GameData.heroNames[BattleData.unitTypes[battle.heroIndex]];
                        battle.nextState = 0;
                        battle.actionCounter = 0;
                        break;
                    default:
                        break;
                }
                return;
            }
				
            case 6: {
				Graphics gfx = graphics;
				BattleScreen battle = this;
                switch (nextState) {
                    case 0:
                        battle.paintState(gfx, 0);
                        break l1;
					case 1:
						// Skill attack: floating text for 11 frames, then the hero returns to
						// sequence 0 at its anchor.
						battle.animating = false;
						battle.syncPositions();
						battle.drawFloatTexts(gfx, battle.frameDelays[battle.animFrame]);
						battle.animFrame++;
						if (battle.animFrame > battle.frameDelays.length - 1) {
							battle.players[battle.heroIndex].setSequence(0);
							battle.players[battle.heroIndex].setPosition(battle.players[battle.heroIndex].anchorX, battle.players[battle.heroIndex].anchorY);
                            // Attack type 3 deals no damage here. Otherwise battleStage 0 hits one
                            // target, and battleStage 1 hits every index not marked in
                            // actedThisTurn with its own entry in damages.
                            if (battle.attackType != 3) {
                                switch (battle.battleStage) {
                                    case 0:
                                        if (!battle.missed) {
                                            battle.applyDamage(0, battle.targetIndex, battle.damage);
                                        }
                                        break;
                                        
                                    case 1:
                                        for (int i = 0; i < battle.actedThisTurn.length; i++) {
                                            if (!battle.actedThisTurn[i]) {
                                                battle.applyDamage(0, i, battle.damages[i]);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
							
							battle.nextState = 2;
							battle.animFrame = 0;
							battle.floatCount = 0;
						}					
						break l1;
						
                    case 2:
						byte unitType = BattleData.unitTypes[battle.heroIndex];
						byte lvl = battle.level;
						byte type = unitType;
						BattleScreen battle1 = battle;
						boolean fire = false;
						
						// Levels 25 and above skip the stat check. Phase 8 sets level to 25–27, so
						// those attacks always go straight to step 4.
						if (lvl < 25) {
							int lvlValue = BattleData.getStat(type, lvl, 1);
							int count = BattleData.getStat(type, lvl, 0);
							BattleData.prepareStat(type, lvl);
							short limit = BattleData.statTable[5];
							// When the count is under maxCount and the value meets statTable[5]
							// (filled by prepareStat), the stat is reset and marked. The new count
							// + 1 is kept for the dialog.
							if (count < BattleData.maxCount && lvlValue >= limit) {
								BattleData.setStat(type, lvl, 0);
								BattleData.markStat(type, lvl);
								battle1.newLevelIndex = lvl;
								battle1.firstVisible = count + 1;
								fire = true;
							}
						}
						
						if (fire) {
							battle.nextState = 5;
							break l1;
						} else {
							battle.nextState = 4;
							break l1;
						}
						
                    case 4:						
                        if (battle.hasActiveUnit()) {
                            battle.drawActive(gfx);
                            if (battle.isActionDone()) {
                                battle.nextState = 6;
                                break l1;
                            }
                        } else {
							battle.nextState = 6;
                            break l1;
                        }
                        break l1;

                    case 5:
						boolean allDone = false;
						battle1 = battle;
						// The dialog opens once (elapsed3 goes 0 to 1) and is updated while the
						// popup is visible. Once the popup closes, the next frame resets elapsed3
						// and moves to step 4.
						if (!GameScene.getInstance().popupVisible) {
							if (battle1.elapsed3 < 1) {
								char[] title = GameData.levelNames[battle1.newLevelIndex].toCharArray();
								char[] body = new StringBuffer().append("升到").append(battle1.firstVisible).append("级").toString().toCharArray();
								MessageDialog.getInstance().showDialog(title, body);
								battle1.elapsed3++;
							} else {
								battle1.elapsed3 = 0;
								GameScene.getInstance().popupVisible = false;
								battle1.nextState = 4;
							}
						} else {
							MessageDialog.getInstance().update();
						}
						break l1;

					case 6:
                        // Skill turns report rewardType 2 before the next hero's turn.
                        if (pendingEvent != null) {
                            rewardType = 2;
                            checkUnlock();
                        }
						
						battle.nextTurn2();
						break;
                }
                
				break;
            }
			
				
            case 7:
                paintSummary(graphics);
                return;
                
            case 8: {
                Graphics gfx = graphics;
                BattleScreen battle = this;
                switch (phase2) {
                    case 0:						
						byte unitType = BattleData.unitTypes[battle.heroIndex];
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
								MessageDialog.getInstance().show(typeId, battle.taunts[RandomUtil.randomInt(0, battle.taunts.length - 1)].toCharArray());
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
										battle.level = 25;
										break;
									case 1:
										battle.level = 26;
										break;
									case 2:
										battle.level = 27;
										break;
								}
								
                                battle.computeDistances();
                                menuState = 0;
                                GameScene.getInstance().setState(3);
                                BattleScreen.getInstance().setPhase((byte)2);
                                BattleScreen.getInstance().phase3 = 6;
								break l1;
						}
                        break l1;
						
                    // The result panel stays for 26 frames (timerCounter must exceed 25) before
                    // setState(1).
                    case 1:
                        battle.paintResult(gfx);
                        battle.timerCounter++;
                        if (battle.timerCounter > 25) {
                            battle.timerCounter = 0;
                            GameScene.getInstance().popupVisible = false;
                            battle.setState(1);
                            break l1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
                
            case 9: {
                Graphics gfx = graphics;
                BattleScreen battle = this;
                // The confirmation text embeds the cost held in index. Battle type 2 shows a
                // different fixed text with title bar 1.
                if (battleType != 2) {
					GameMenuScreen.getInstance().paintTitleBar(gfx, 0);
                    Painter.drawWrappedText(gfx, 35, 90, new StringBuffer().append("杀死当前战斗中的所有敌人！让您一招制胜！需要金钱").append(battle.index).append("。是否需要？").toString().toCharArray(), 0, 20, 170, 0xffffff, 0);
                } else {
					GameMenuScreen.getInstance().paintTitleBar(gfx, 1);
					Painter.drawWrappedText(gfx, 35, 90, "剧情战斗使用不了秒杀功能！".toCharArray(), 0, 20, 170, 0xffffff, 0);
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
	public final void startTransition(int i1, int i2) {
        transitionType = (byte)i1;
        transitionArg = (byte)i2;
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
    private void setShakeType(int i1) {
		moveMode = (byte)i1;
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
    private void nextTurn2() {
        resetTurn();
        for (int i = 0; i < activeFlags2.length; i++) {
			activeFlags2[i] = 0;
		}
        nextState = 0;
        // Group 0 defeated sends the battle to phase 5. Otherwise the round continues.
        if (!isGroupDefeated(0)) {
			// advance to the next hero still able to act
			for (byte i = 0; i < players.length; i++) {
				// Example with 3 players: from heroIndex 2, the index wraps to 0, and if hero 0's
				// slot is -1, lastState grows and hero 1 is tried.
				heroIndex = ++heroIndex > (byte)(players.length-1) ? (byte)0 : heroIndex;
				if (slotFlags[BattleData.unitTypes[heroIndex]][0] != -1) {
					break;
				}
				lastState++;
            }
            
			applyTurnOrder();
			setState(0);
			// This counts the hero who just finished. Once every unit type is counted, phase 3
			// starts and the method returns before actionCounter is reset.
			lastState++;
			if (lastState >= BattleData.unitTypes.length) {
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
	
}
