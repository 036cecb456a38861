/*
 * Tracks each enemy's and party member's battle state, applies damage to either side, plays enemy
 * death animations, and builds the sprite arrays for attack effects. A defeated enemy gets
 * enemyStates[i][0] set to -1 and a defeated member gets partyStates[member][0] set to -1;
 * isSideDefeated reads these same markers. applyDamage sets dyingFlags when an enemy falls, and
 * anyDying, drawDeathEffects and deathEffectFinished read them to play that enemy's death
 * animation where its sprite stands. createEffects rebuilds activeEffects from effectType, so
 * effectType must be set before calling it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Scene {

    private Image backImage;
    public byte state;
    private Image frameImage;
    private Image[] images;
    private Image overlayImage;
    /**
     * One death sprite per enemy, indexed in step with dyingFlags and enemySprites.
     */
    private Sprite[] deathEffects;
    /**
     * One entry per enemy; 1 means the enemy was killed and its death animation is pending.
     * deathEffectFinished walks deathEffects.length but reads this array, so both must be the same
     * length.
     */
    private byte[] dyingFlags;
    /**
     * Column 4 holds the enemy's remaining hit points, as lowered and floored at zero in
     * applyDamage.
     */
    private short[][] enemyStats;
    private Sprite[] enemySprites;
    private Sprite[] partySprites;
    private Sprite[] weaponEffects;
    private Sprite[] magicEffects;
    private Sprite[] elementEffects;
    private Sprite[] skillEffects;
    private Sprite[] hitEffects;
    /**
     * Replaced by a new array on each createEffects call with a handled effectType.
     */
    private Sprite[] activeEffects;
    /**
     * Column 0 is -1 once the enemy is defeated; other columns are not read in this code.
     */
    private byte[][] enemyStates;
    /**
     * Rows are indexed by party member id taken from Party.memberIds, not by slot, so the ids must
     * fall in 0 to 2.
     */
    public byte[][] partyStates = new byte[3][2];
    /**
     * The member whose stat Party.changeStat adjusts when applyDamage hurts the party.
     */
    private byte currentActor;
    private byte turnPhase;
    private byte turnStep;
    private byte effectType;
    /**
     * Kinds 1 and 2 make a hit the member survives add 3 to the current actor's stat; other kinds
     * add nothing.
     */
    private byte attackKind;

    // side 0 = enemies, side 1 = party; a side is defeated when every member is marked -1
    private boolean isSideDefeated(int side) {
        switch (side) {
            case 0:
                // The enemy count comes from enemySprites, so enemyStates needs at least that many
                // rows.
                for (int j = 0; j < enemySprites.length; j++) {
                    if (enemyStates[j][0] != -1) {
                        return false;
                    }
                }
                return true;
            case 1:
                // Only members listed in Party.memberIds are checked, so members outside that list
                // never keep the party alive.
                for (int i2 = 0; i2 < Party.memberIds.length; i2++) {
                    if (partyStates[Party.memberIds[i2]][0] != -1) {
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
                deathEffects[index].setPosition(enemySprites[index].x, enemySprites[index].y);
                deathEffects[index].drawIfVisible(g);
                deathEffects[index].advanceFrame();
            }
        }
    }

    // only the first dying enemy's effect decides the result
    private boolean deathEffectFinished() {
        for (int index = 0; index < deathEffects.length; index++) {
            if (dyingFlags[index] == 1) {
                if (deathEffects[index].isLastFrame()) {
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
     * For side 0, index is an enemy index. For side 1, index is a slot in Party.memberIds that is
     * mapped to a member id.
     */
    private void applyDamage(int side, int index, int amount) {
        switch (side) {
            case 0:
                // Damage to an enemy already marked -1 does nothing, so it cannot be killed or
                // flagged as dying twice.
                if (enemyStates[index][0] != -1) {
                    // Example: 12 hit points and 20 damage give -8, which is floored to 0. The
                    // enemy is then marked -1, its sprite is hidden and its dying flag is set.
                    enemyStats[index][4] = (short) (enemyStats[index][4] - amount);
                    if (enemyStats[index][4] <= 0) {
                        enemyStats[index][4] = 0;
                        enemyStates[index][0] = -1;
                        // Hiding the enemy sprite leaves only the death effect visible while it
                        // plays.
                        enemySprites[index].hiddenFlag = true;
                        dyingFlags[index] = 1;
                        return;
                    }
                }
                break;
            case 1:
                // The member id, not the slot, indexes Party.health, Party.status and partyStates.
                byte member = Party.memberIds[index];

                Party.health[member] -= amount;
                // Runs before the floor at zero, so it sees health that may still be negative.
                refreshStatus();

                if (Party.health[member] <= 0) {
                    Party.health[member] = 0;
                    Party.status[member] = 0;
                    partyStates[member][0] = -1;
                    // A knockout gives the current actor a stat change of -100, whatever the
                    // attackKind.
                    Party.changeStat(currentActor, -100);
                } else {
                    switch (attackKind) {
                        case 1:
                            Party.changeStat(currentActor, 3);
                            break;
                        case 2:
                            Party.changeStat(currentActor, 3);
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
        // weapon sprites and 5 to 9 are hit sprites. An effectType with no case here (such as 10,
        // 20, 21 or 23) leaves activeEffects as it was.
        switch (effectType) {
            case 0:
                activeEffects = new Sprite[10];
                for (int i = 0; i < activeEffects.length / 2; i++) {
                    activeEffects[i] = Sprite.createByKind(weaponEffects[0]);
                    activeEffects[i + activeEffects.length / 2] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 1:
                activeEffects = new Sprite[5];
                for (int i = 0; i < activeEffects.length; i++) {
                    activeEffects[i] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 2:
                // Two slots per enemy. With 3 enemies the length is 6: slots 0 to 2 are weapon
                // sprites and 3 to 5 are hit sprites.
                activeEffects = new Sprite[enemySprites.length<<1];
                for (int i = 0; i < activeEffects.length / 2; i++) {
                    activeEffects[i] = Sprite.createByKind(weaponEffects[1]);
                    activeEffects[i + activeEffects.length / 2] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 3:
                activeEffects = new Sprite[10 + enemySprites.length];
                for (int i = 0; i < activeEffects.length; i++) {
                    activeEffects[i] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 4:
                // The size is drawn at random on each call, so the number of hit sprites changes
                // from cast to cast.
                activeEffects = new Sprite[Util.randomRange(15, 20) + enemySprites.length];
                for (int i = 0; i < activeEffects.length; i++) {
                    activeEffects[i] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 5:
                activeEffects = new Sprite[5];
                for (int i = 0; i < activeEffects.length; i++) {
                    activeEffects[i] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 6:
                activeEffects = new Sprite[15 + enemySprites.length];
                for (int i = 0; i < activeEffects.length; i++) {
                    activeEffects[i] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 7:
                activeEffects = new Sprite[6];
                for (int i = 0; i < activeEffects.length; i++) {
                    activeEffects[i] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 8:
                activeEffects = new Sprite[enemySprites.length];
                for (int i = 0; i < activeEffects.length; i++) {
                    activeEffects[i] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 9:
                activeEffects = new Sprite[Util.randomRange(3, 4)];
                for (int i = 0; i < activeEffects.length; i++) {
                    activeEffects[i] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 11:
                activeEffects = new Sprite[enemySprites.length];
                for (int i = 0; i < activeEffects.length; i++) {
                    activeEffects[i] = Sprite.createByKind(elementEffects[1]);
                }
                break;
            case 12:
                // The last enemySprites.length slots are hit sprites and the random count before
                // them are element sprites. Example: a random 12 with 3 enemies gives 15 slots, 0
                // to 11 element and 12 to 14 hit.
                activeEffects = new Sprite[Util.randomRange(10, 15) + enemySprites.length];
                for (int i = 0; i < activeEffects.length - enemySprites.length; i++) {
                    activeEffects[i] = Sprite.createByKind(elementEffects[0]);
                }
                for (int i = activeEffects.length - enemySprites.length; i < activeEffects.length; i++) {
                    activeEffects[i] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 13:
                activeEffects = new Sprite[4 + enemySprites.length];
                for (int i = 0; i < activeEffects.length - enemySprites.length; i++) {
                    activeEffects[i] = Sprite.createByKind(elementEffects[0]);
                }
                for (int i = activeEffects.length - enemySprites.length; i < activeEffects.length; i++) {
                    activeEffects[i] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 14:
                // Sized by the party sprites, two per member, split into skill and hit halves.
                activeEffects = new Sprite[partySprites.length<<1];
                for (int i = 0; i < activeEffects.length / 2; i++) {
                    activeEffects[i] = Sprite.createByKind(skillEffects[0]);
                    activeEffects[i + activeEffects.length / 2] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 15:
                // Four slots per party sprite: the first three quarters are skill sprites and the
                // last quarter are hits. With 3 party sprites that is 12 slots, 0 to 8 skill and 9
                // to 11 hit.
                activeEffects = new Sprite[partySprites.length<<2];
                for (int i = 0; i < activeEffects.length - partySprites.length; i++) {
                    activeEffects[i] = Sprite.createByKind(skillEffects[0]);
                }

                for (int i = activeEffects.length - partySprites.length; i < activeEffects.length; i++) {
                    activeEffects[i] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 16:
                // The random count is doubled, so the two halves always have the same length.
                activeEffects = new Sprite[Util.randomRange(5, 8)<<1];
                for (int i = 0; i < activeEffects.length / 2; i++) {
                    activeEffects[i] = Sprite.createByKind(skillEffects[0]);
                    activeEffects[i + activeEffects.length / 2] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 17:
                // A side value other than 0 or 1 builds nothing and leaves the previous
                // activeEffects in place.
                switch (side) {
                    case 0:
                        activeEffects = new Sprite[enemySprites.length<<1];
                        for (int i = 0; i < activeEffects.length / 2; i++) {
                            activeEffects[i] = Sprite.createByKind(weaponEffects[0]);
                            activeEffects[i + activeEffects.length / 2] = Sprite.createByKind(hitEffects[0]);
                        }
                        break;
                    case 1:
                        activeEffects = new Sprite[partySprites.length<<1];
                        for (int i = 0; i < activeEffects.length / 2; i++) {
                            activeEffects[i] = Sprite.createByKind(skillEffects[0]);
                            activeEffects[i + activeEffects.length / 2] = Sprite.createByKind(hitEffects[0]);
                        }
                        break;
                }
                break;
            case 18:
                activeEffects = new Sprite[8];
                for (int i = 0; i < activeEffects.length / 2; i++) {
                    activeEffects[i] = Sprite.createByKind(skillEffects[0]);
                    activeEffects[i + activeEffects.length / 2] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 19:
                switch (side) {
                    case 0:
                        activeEffects = new Sprite[enemySprites.length];
                        for (int i = 0; i < activeEffects.length; i++) {
                            activeEffects[i] = Sprite.createByKind(hitEffects[0]);
                        }
                        break;
                    case 1:
                        activeEffects = new Sprite[partySprites.length];
                        for (int i = 0; i < activeEffects.length; i++) {
                            activeEffects[i] = Sprite.createByKind(hitEffects[0]);
                        }
                        break;
                }
                break;
            case 22:
                // Three hit sprites per party sprite, then one skill sprite in the last slot. With
                // 3 party sprites that is 10 slots: 0 to 8 hit and 9 skill.
                activeEffects = new Sprite[partySprites.length * 3 + 1];
                for (int i = 0; i < activeEffects.length - 1; i++) {
                    activeEffects[i] = Sprite.createByKind(hitEffects[0]);
                }
                activeEffects[activeEffects.length - 1] = Sprite.createByKind(skillEffects[0]);
                break;
            case 24:
                switch (side) {
                    case 0:
                        // Four slots per enemy: skill sprites fill all but the last
                        // enemySprites.length slots, which hold hits.
                        activeEffects = new Sprite[enemySprites.length << 2];
                        for (int i = 0; i < activeEffects.length - enemySprites.length; i++) {
                            activeEffects[i] = Sprite.createByKind(skillEffects[0]);
                        }
                        for (int i = activeEffects.length - enemySprites.length; i < activeEffects.length; i++) {
                            activeEffects[i] = Sprite.createByKind(hitEffects[0]);
                        }
                        break;
                    case 1:
                        activeEffects = new Sprite[partySprites.length << 2];
                        for (int i = 0; i < activeEffects.length - partySprites.length; i++) {
                            activeEffects[i] = Sprite.createByKind(skillEffects[0]);
                        }
                        for (int i = activeEffects.length - partySprites.length; i < activeEffects.length; i++) {
                            activeEffects[i] = Sprite.createByKind(hitEffects[0]);
                        }
                        break;
                }
                break;
            case 25:
                activeEffects = new Sprite[16 + enemySprites.length];
                for (int i = 0; i < activeEffects.length - enemySprites.length; i++) {
                    activeEffects[i] = Sprite.createByKind(weaponEffects[2]);
                }
                // Starting at 16 matches length minus enemySprites.length, so the hit sprites fill
                // exactly the slots after the 16 weapon sprites.
                for (int i = 16; i < activeEffects.length; i++) {
                    activeEffects[i] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 26:
                // Five magic and hit pairs laid out in halves, as in case 0.
                activeEffects = new Sprite[10];
                for (int i = 0; i < activeEffects.length / 2; i++) {
                    activeEffects[i] = Sprite.createByKind(magicEffects[1]);
                    activeEffects[i + activeEffects.length / 2] = Sprite.createByKind(hitEffects[0]);
                }
                break;
            case 27:
                // Ten element and hit pairs: slots 0 to 9 are element sprites and 10 to 19 are hit
                // sprites.
                activeEffects = new Sprite[20];
                for (int i = 0; i < activeEffects.length / 2; i++) {
                    activeEffects[i] = Sprite.createByKind(elementEffects[2]);
                    activeEffects[i + activeEffects.length / 2] = Sprite.createByKind(hitEffects[0]);
                }
                break;
        }
    }
}
