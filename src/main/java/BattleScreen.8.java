/*
 * Runs one battle screen: the attack animations, the damage numbers, the shaking of the sprites,
 * and a shop-style item list with a purchase popup. runRound and updateIntro are stepped once per
 * frame and move through their work using the shared fields phase, stepCount and completedCount.
 * When either one finishes it sets nextState to 1. paintFrame then draws the background, moves
 * targets or party members around their anchor points according to animating, alert, animSpeed,
 * deltas and timer, and draws every actor. loadLevelData fills the static MenuPanel list fields,
 * which paintResultList and paintState read later.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Scene {

    private Image backImage;

    private Image spriteSheet;

    private String message = "";

    /**
     * Not read by any of the methods here, but it is public, so other classes may use it.
     */
    public byte mode;
    /**
     * paintFrame skips the message line and paintByPhase when this equals 8.
     */
    public byte phase3;
    public byte mode2;
    private Image frameImage;
    private Image barImage;
    private SpriteActor focusSprite;
    private byte[][] actionTable;

    private SpriteActor[] targets;
    private SpriteActor[] players, actors;
    private SpriteActor[] enemies;
    /**
     * Holds one row per target. Where a row's first entry is -1, computeDistances skips that
     * target and leaves its damage at 0.
     */
    private byte[][] slotFlags2;
    /**
     * Indexed by party id, not by screen slot. A row whose first entry is -1 is left out of the
     * party shake modes 2 and 3 in paintFrame.
     */
    public byte[][] slotFlags = new byte[3][2];

    private int index;
    private byte heroIndex, targetIndex;
    /**
     * Also serves as the vertical lift for floating damage text, so the numbers start 30 pixels
     * above each target's y.
     */
    private byte frameDelay = 30;

    private boolean paused = false;
    /**
     * Picks the branch in paintState: 0 draws the plain list, 1 adds the quantity box, 2 shows a
     * timed result message. runRound and updateIntro set it to 1 when they finish.
     */
    private byte nextState;
    private int frameCounter;
    private byte lastState;
    private short[] damages;
    private byte animFrame, counter;
    /**
     * When true, paintFrame moves targets every frame in the mode chosen by animSpeed. The
     * positions are always rebuilt from the anchor, so the offsets never add up over time.
     */
    private boolean animating;
    /**
     * One value serves both shake blocks in paintFrame: it picks the target mode when animating is
     * true and the party mode when alert is true.
     */
    private byte animSpeed;
    private boolean alert;
    /**
     * Offsets that the cyclic shake modes step through, or that the random modes pick from. Every
     * index into it comes from timer or a random value in range.
     */
    private byte[] deltas;
    /**
     * Used as an index into deltas in the cyclic modes, so it must be below deltas.length when
     * such a mode starts. In modes 4, 5, 7 and 8 it is a pixel offset instead.
     */
    private byte timer;
    /**
     * Selects background shake: 1 moves the background vertically, 2 horizontally, and any other
     * value leaves the last offsets in place.
     */
    private byte moveMode;
    private byte backgroundX, backgroundY;
    private byte[] shakeOffsets;
    private byte bgIndex;
    /**
     * Static, so a value set elsewhere carries into this screen. While it is true, paintFrame
     * draws the transition over the background every frame.
     */
    public static boolean bossAlert = false;
    private int elapsed2 = 0;
    private int firstVisible;

    private byte phase;
    /**
     * One landing point per attacking sprite. Entry i pairs with enemies[i] and with its impact
     * sprite enemies[i + enemies.length / 2].
     */
    private int[] offsetsX, offsetsY;
    private short stepCount;
    /**
     * Counts impacts that have finished in the current wave. It is reset to 0 when the wave ends.
     */
    private short completedCount;
    /**
     * Frame counter for the purchase message. It runs up to 25 and is then reset to 0.
     */
    private byte timerCounter;
    /**
     * Picks the result message in paintState: 1 for a successful purchase, 2 for not enough money.
     */
    private byte phase2;

    private boolean[] actedThisTurn;
    private byte battleStage;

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
    					enemies[i].setSequence(MathUtil.random(0, 1));
    					enemies[i].frameDelay = 1;
    					upStartX[i] = MathUtil.random(120, 290);
    					offsetsX[i] = MathUtil.random(15, 100);
    					offsetsY[i] = MathUtil.random(120, 250);
    					enemies[i].setStart(upStartX[i], MathUtil.random(-60, 0));
    					enemies[i].setTarget(offsetsX[i], offsetsY[i]);
					    enemies[i].speedFactor = (byte) MathUtil.random(4, 6);
    					// The hidden flags of each pair are flipped together here, on impact and
    					// on respawn, so the two sprites of a pair always hold opposite values.
    					enemies[i].setHidden(true);
    					enemies[i].flagG = false;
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
    					offsetsX[i] = MathUtil.random(10, 100);
    					offsetsY[i] = MathUtil.random(70, 220);
    					// The sprite starts at the same y as its target, so wave 1 moves only
    					// along x. That is why it checks atTargetX instead of atTarget.
    					enemies[i].setStart(MathUtil.random(240, 340), offsetsY[i]);
    					enemies[i].setTarget(offsetsX[i], offsetsY[i]);
    					enemies[i].speedFactor = (byte) MathUtil.random(4, 6);
    					enemies[i].setHidden(true);
    					enemies[i].flagG = false;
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
						// When flagG is false the sprite is still travelling. When it is true, its
						// impact animation is playing.
						if (!enemies[i].flagG) {
		                    // On arrival the impact sprite is placed at the landing point with
		                    // sequence 2 and the targets start shaking in mode 1. The travelling
		                    // sprite is not drawn from this frame on.
		                    if (enemies[i].atTarget()) {
		                        j = (short) (i + enemies.length / 2);
		                        enemies[i].setHidden(false);
		                        enemies[j].setHidden(true);
		                        enemies[j].setSequence(2);
		                        enemies[j].setPosition(offsetsX[i],offsetsY[i]);
		                        enemies[i].flagG = true;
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
		                        enemies[i].flagG = false;
	            		        enemies[j].setHidden(false);
	            		        enemies[i].setHidden(true);
	            		        offsetsX[i] = MathUtil.random(10, 100);
	            		        offsetsY[i] = MathUtil.random(120, 250);
						        enemies[i].setStart(MathUtil.random(120, 290), MathUtil.random(-60, 0));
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
	            		    		for (short j1=0;j1<targets.length;j1++) {
	            		    			targets[j1].setPosition(targets[j1].anchorX,targets[j1].anchorY);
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
		                if (!enemies[i].flagG) {
                            if (enemies[i].atTargetX()) {
                                j = (short) (i + enemies.length / 2);
                                enemies[i].setHidden(false);
                                enemies[j].setHidden(true);
                                enemies[j].setSequence(2);
                                // Impacts in the horizontal wave are drawn 5 pixels below the
                                // landing point.
                                enemies[j].setPosition(offsetsX[i],offsetsY[i] + 5);
                                enemies[i].flagG = true;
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
		                        enemies[i].flagG = false;
	            		        enemies[j].setHidden(false);
	            		        enemies[i].setHidden(true);
	            		        offsetsX[i] = MathUtil.random(10, 100);
	            		        offsetsY[i] = MathUtil.random(70, 220);
						        enemies[i].setStart(MathUtil.random(240, 340), offsetsY[i]);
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
                switch (Party.partyIds[heroIndex]) {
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
        MenuPanel.visibleRows = 4;
        // The chained assignment stores the last list in slotIds and uses its first item id as the
        // item whose description is shown.
        MenuPanel.selectedId = (short) (MenuPanel.slotIds = ItemData.shopLists[ItemData.shopLists.length - 1])[0];
        MenuPanel.priceList = new short[MenuPanel.slotIds.length];
        for (int i = 0; i < MenuPanel.priceList.length; i++) {
            // The unit price is column 6 of each item's stat row, stored at the same index as the
            // slot, so priceList[row] always matches slotIds[row].
            MenuPanel.priceList[i] = ItemData.itemStats[MenuPanel.slotIds[i]][6];
        }
        MenuPanel.listLength = (byte) MenuPanel.slotIds.length;
    }

    private void paintState(Graphics g) {
        // Each branch draws the whole list first, so the popups appear on top of it.
        switch (nextState) {
            case 0:
                paintResultList(g);
                return;
            case 1:
                paintResultList(g);
                MenuPanel.getInstance();
                MenuPanel.drawFilledBox(g, 5652020, 13227903, 60, 140, 120, 50);
                // (GameLoop.frameCounter >> 2) % 2 switches between 0 and 1 every four frames, and
                // the shift by 1 turns that into 0 or 2 pixels. The two arrows therefore bob
                // toward each other and back.
                Gfx.drawClippedImage(g, MenuPanel.getInstance().arrowImage, 0, 0, 16, 16, 0, 62 + ((GameLoop.frameCounter >> 2) % 2 << 1), 157);
                Gfx.drawClippedImage(g, MenuPanel.getInstance().arrowImage, 0, 0, 16, 16, 1, 164 - ((GameLoop.frameCounter >> 2) % 2 << 1), 157);
                for (int i = 0; i <= 1; i++) {
                    MenuPanel.getInstance().paintIconRow(g, 2299174, 5, i + 2, 85, 148 + i * 20);
                }
                Gfx.drawText(g, String.valueOf(MenuPanel.optionIndex), 120, 145, 0, 2299174);
                // The total shown is the unit price of the highlighted item times the chosen
                // quantity.
                Gfx.drawText(g, String.valueOf(MenuPanel.priceList[MenuPanel.itemIndex] * MenuPanel.optionIndex), 120, 166, 0, 2299174);
                return;
            case 2:
                paintResultList(g);
                // The message shows for 24 frames. On the 25th the popup closes and the counter
                // resets.
                if (++timerCounter < 25) {
                    String text = null;
                    switch (phase2) {
                        case 1:
                            text = "购买成功!";
                            break;
                        case 2:
                            text = "金钱不够!";
                            break;
                    }
                    MessageBox.getInstance().show(-7, text.toCharArray());
                } else {
                    nextState = 0;
                    timerCounter = 0;
                    Game.getInstance().popupVisible = false;
                    // Only the not-enough-money result goes on to the option menu and switches the
                    // game to state 7. A successful purchase returns to the list.
                    if(phase2 == 2){
                        OptionMenu.getInstance().setSelectedOption(2);
                        OptionMenu.getInstance().applyOption(OptionMenu.getInstance().initialOne, 2);
	                    Game.getInstance().setState(7);
                    }
                }
                return;
        }
    }

    private static void paintResultList(Graphics g) {
        MenuPanel.getInstance().paintTitleBar(g, 0);
        Gfx.drawRotatedImage(g, MenuPanel.buttonImages[0], 0, 100, 60, 0);
        Gfx.drawClippedImage(g, MenuPanel.buttonImages[2], 0, 22, 24, 11, 0, 107, 63);
        MenuPanel.getInstance().paintFrame(g, 3, 9010247, 40, 80, 156, 115);
        MenuPanel.getInstance().paintListRows(g, 14139263, 6970685, 4, MenuPanel.selectedTab, 43, 82, 144, 25);
        MenuPanel.getInstance().paintGold(g);

        // Draws at most visibleRows rows starting from scrollTop and stops at the last item, with
        // rows 27 pixels apart. For example, with scrollTop 2, row 3 is drawn at y 137.
        for (int row = MenuPanel.scrollTop; row < MenuPanel.scrollTop + MenuPanel.visibleRows && row <= MenuPanel.listLength - 1; ++row) {
            int color;
            // The highlighted row uses its own color, chosen by comparing against itemIndex.
            if (MenuPanel.itemIndex == row)
                color = 5588531;
            else
                color = 16318132;
            byte itemId = MenuPanel.slotIds[row];
            Gfx.drawText(g, ItemData.itemNames[itemId], 80, 110 + (row - MenuPanel.scrollTop) * 27, 33, color);
            Gfx.drawText(g, String.valueOf(MenuPanel.priceList[row]), 142, 112 + (row - MenuPanel.scrollTop) * 27, 33, color);
        }

        ScrollBar.drawScrollbar(g, 202, 92, 90, MenuPanel.listLength, MenuPanel.itemIndex, 0);
        MenuPanel.getInstance().paintFrame(g, 1, 5588521, 35, 198, 166, 50);
        MenuPanel.getInstance();
        // The description comes from selectedId, not from itemIndex, so it follows whatever set
        // that field last.
        MenuPanel.drawWrappedText(g, 14605268, ItemData.itemDescriptions[MenuPanel.selectedId], 38, 200, 160, 0);
    }

    private void computeDistances() {
		actedThisTurn = new boolean[targets.length];
        battleStage = 1;
        phase = 0;
	    damages = new short[targets.length];
        // Every target is measured against the same attack value, three times the sum of the
        // hero's two stats.
        int base = 3 * (getUnitXFromMap(heroIndex, 0) + findUnitStat(heroIndex, 0, 0, 1));
        for (int i = 0; i < damages.length; i++) {
            // Skipped slots keep damage 0 and get no floating number.
            if(slotFlags2[i][0] == -1) {
            	continue;
        	}
            short defense = (short) getSkillY(i, 0);
            // For example, an attack value of 60 against a defense of 70 gives -10, which the next
            // line replaces with 15.
            damages[i] = (short) (base - defense);
            // non-positive damage falls back to 15
            damages[i] = damages[i] <= 0 ? (short) 15 : damages[i];
        	addFloatText(4, damages[i], targets[i].x, targets[i].y - frameDelay);
        }
        // The damage values are stored in damages before spawnWave(0) is called.
        spawnWave(0);
    }

    private void updateSpriteStates() {
        byte j;
        for (int i = 0; i < players.length; i++) {
            j = Party.partyIds[i];
            // Sequence 4 is used when the value reaches 0. Sequence 3 is used below a quarter of
            // stat column 4; for example, a stat of 200 gives a cutoff of 50. Otherwise sequence 0
            // is used.
            if (Party.maxHp[j] <= 0) {
                players[i].setSequence(4);
            } else if (Party.maxHp[j] < Party.rowStats[j][4] * 25 / 100) {
                players[i].setSequence(3);
            } else {
                players[i].setSequence(0);
            }
        }
    }

    private void setSpriteState(int index, int var) {
        // Uses the same quarter cutoff as updateSpriteStates but has no zero-health case, so a
        // fallen member also gets sequence 3 here.
        if (Party.maxHp[Party.partyIds[index]] < Party.rowStats[Party.partyIds[index]][4] * 25 / 100)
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
                    bgIndex = ++bgIndex > shakeOffsets.length - 1 ? (byte) 0 : bgIndex;
                    break;
                case 2:
                    backgroundX = shakeOffsets[bgIndex];
                    bgIndex = ++bgIndex > shakeOffsets.length - 1 ? (byte) 0 : bgIndex;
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
		                            targets[i].x = targets[i].anchorX + deltas[MathUtil.random(0, deltas.length - 1)];
		                            targets[i].y = targets[i].anchorY + deltas[MathUtil.random(0, deltas.length - 1)];
                        }
                    }
                    break;

                case 2:
                    ++frameCounter;
                    // With deltas {2, -2, 1, -1}, x goes anchor+2, +2, -2, -2, +1, +1, -1, -1 and
                    // then repeats.
                    targets[targetIndex].x = targets[targetIndex].anchorX + deltas[timer];
                    if (frameCounter % 2 == 0)
                        timer = ++timer > deltas.length - 1 ? (byte) 0 : timer;
                    break;
                case 3:
                    ++frameCounter;
                    targets[targetIndex].y = targets[targetIndex].anchorY + deltas[timer];
                    if (frameCounter % 2 == 0)
                        timer = ++timer > deltas.length - 1 ? (byte) 0 : timer;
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
		                targets[targetIndex].x = targets[targetIndex].anchorX + deltas[MathUtil.random(0, deltas.length - 1)];
		                targets[targetIndex].y = targets[targetIndex].anchorY + deltas[MathUtil.random(0, deltas.length - 1)];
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
		                timer = ++timer > deltas.length - 1 ? (byte) 0 : timer;
		        	break;
		        case 10:
		            ++frameCounter;
		            for (byte i = 0; i < targets.length; i++) {
		        		targets[i].y = targets[i].anchorY + deltas[timer];
		            }
		            if (frameCounter % 2 == 0)
		                timer = ++timer > deltas.length - 1 ? (byte) 0 : timer;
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
                        if (slotFlags[Party.partyIds[i]][0] == -1)
                            continue;
                        players[i].x = players[i].anchorX + deltas[timer];
                    }
                    if (frameCounter % 2 == 0)
                        timer = ++timer > deltas.length - 1 ? (byte) 0 : timer;
                    break;
                case 3:
    		        ++frameCounter;
                    for (int i = 0; i < players.length; i++) {
                        if (slotFlags[Party.partyIds[i]][0] == -1)
                            continue;

                        players[i].x = players[i].anchorX + deltas[timer];
                        players[i].y = players[i].anchorY + deltas[timer];
                    }
                    if (frameCounter % 2 == 0)
                        timer = ++timer > deltas.length - 1 ? (byte) 0 : timer;
                    break;
                case 4:
                    ++frameCounter;
                    players[heroIndex].x = players[heroIndex].anchorX + deltas[timer];
                    if (frameCounter % 2 == 0)
                        timer = ++timer > deltas.length - 1 ? (byte) 0 : timer;
                    break;
            }

        }

        // Actors are drawn in array order, so the sort must come before the drawing loop.
        sortActorsByY();

        for (int i1 = 0; i1 < actors.length; i1++) {
            // Actors with flagH set keep their current frame but are still drawn.
            if (!actors[i1].flagH)
                actors[i1].advanceFrame();
            actors[i1].drawIfVisible(g);
        }

        // The message line and the phase overlay are drawn last so they stay above the actors.
        // They are left out when drawMode is not 0.
        if (phase3 != 8 && Game.getInstance().drawMode == 0) {
            Gfx.drawText(g, message, 120, 5 + FontInfo.fontHeight, 33, 0xffffff);
            paintByPhase(g);
        }
    }

    /**
     * Draws a 70-pixel-high frame across the full 240-pixel width, starting at y 250.
     */
    public static void paintBanner(Graphics g) {
        MenuPanel.getInstance().paintFrame(g, 0, 5717299, 0, 250, 240, 70);
    }

}
