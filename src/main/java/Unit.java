/*
 * Base for combat units on the tile map: it holds the direction, AI action, combat stats and
 * status-effect timers that subclasses drive from think and draw, plus shared helpers they call.
 * Direction codes 2, 4, 32 and 64 (up, left, right, down) choose walk sequences and mirroring in
 * setAnimation and setState. The target and proximity scans filter unit arrays by dead, kindId and
 * squared distance, and subclasses use their results to pick action and movement. Status effects
 * are switched on by one-line triggers and then timed by subclass code and tickHeal.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Unit extends TileSprite {

    int[] frameSeqUp;
    int[] frameSeqDown;
    int[] frameSeqSide;
    int[] attackSeqUp;
    int[] attackSeqDown;
    int[] attackSeqSide;
    int[] idleSeq;
    int[] hitSeq;
    int[] deathSeq;
    int[] spawnSeq;
    int[] fireSeq;
    int[] castSeq;
    int[] padding = new int[]{0, 0, 0, 0};
    /**
     * Body-layer frames shown when facing up and sideways; every facing-down path in this code
     * sets body frame 0.
     */
    int upBodyFrame = 2;
    int frameIndex = 0;
    int sideBodyFrame = 1;
    AnimatedSprite bodySprite;
    AnimatedSprite weaponSprite;
    int state;
    int action;
    int actionCounter;
    int attackCounter;
    int moveCounter;
    int waitCounter;
    int idleTicks;
    boolean canAct = true;
    int retreatTicks;
    boolean wandering = true;
    int tickCount;
    int moveCommand;
    Unit target;
    boolean targetChanged;
    int attackRange;
    int sightRange;
    int health;
    int maxHealth;
    int damage;
    int armor;
    boolean showingHit;
    int hitFrame;
    int hitAmount;
    static int blinkFrames = 6;
    int aiMode;
    boolean onScreen = true;
    boolean dead;
    int homeTileX;
    int homeTileY;
    int walkStep;
    int speed;
    int unitType;
    int skill;
    boolean frozen;
    int freezeTicks;
    boolean sweepFlying;
    boolean arrowFlying;
    int shotStep;
    boolean scorched;
    int scorchTicks;
    boolean healing;
    int kindId;
    boolean slowed;
    int slowTicks;
    boolean strikePending;
    boolean armed = true;
    int rearmTicks;
    int chargesLeft = 3;
    int slotRow;
    /**
     * Slot chosen on the previous chooseTarget call, compared against the new one to set
     * targetChanged.
     */
    private int lastTargetIndex;
    /**
     * Zero viewport for previews, so world coordinates equal screen coordinates.
     */
    private static int[] defaultOffset = new int[]{0, 0, 0, 0};
    private int spriteYOffset = 0;

    abstract void setLeader(GameScreen leader);

    final void setSlotRow(int row) {
        slotRow = row;
    }

    /**
     * Clears freeze, scorch, slow, heal, hit and attack state and refills health, but keeps
     * position, facing, target and tickCount, so the unit resumes in action 0 where it stood.
     */
    void revive() {
        action = 0;
        attackCounter = 0;
        idleTicks = 0;
        canAct = true;
        targetChanged = false;
        health = maxHealth;
        showingHit = false;
        hitFrame = 0;
        frozen = false;
        freezeTicks = 0;
        scorched = false;
        scorchTicks = 0;
        healing = false;
        slowed = false;
        slowTicks = 0;
        dead = false;
    }

    void drawExtras(Graphics g, Unit[] units) {
    }

    /**
     * Subclass think consumes this; Tower uses walkStep 1 until slowTicks passes 120.
     */
    final void slowDown() {
        slowed = true;
    }

    /**
     * The duration argument is ignored; kindId is always set to 10.
     */
    final void stun(int duration) {
        kindId = 10;
    }

    final void unfreeze() {
        frozen = false;
        freezeTicks = 0;
    }

    final void freeze() {
        frozen = true;
    }

    final void scorch() {
        scorched = true;
    }

    final void setSkill(int level) {
        skill = level;
    }

    /**
     * Counts with freezeTicks, the counter freezing also uses: on the 10th call after startHeal it
     * adds 450, capped at maxHealth, and ends the heal.
     */
    final void tickHeal() {
        if (healing) {
            freezeTicks++;
            if (freezeTicks > 9) {
                health = health + 450;
                if (health > maxHealth) {
                    health = maxHealth;
                }
                healing = false;
                freezeTicks = 0;
            }
        }
    }

    final void startHeal() {
        healing = true;
    }

    abstract void setUnitType(int i);

    final void drawHitMarker(Graphics g) {
        if (showingHit) {
            // Units with kindId 8 are skipped here, and the same value excludes them from
            // targeting, alerting and crowding checks.
            if (kindId != 8) {
                // The number starts 10 px above the unit and rises 2 px per hitFrame.
                GameView.drawNumber(g, hitAmount, posX - GameView.viewport[0] + 8, posY - (hitFrame << 1) - 10 - GameView.viewport[1], true);
            }
            // Only dead units advance hitFrame here; for a live Tower, draw advances it.
            if (dead) {
                hitFrame++;
                if (hitFrame > blinkFrames) {
                    hitFrame = 0;
                    showingHit = false;
                }
            }
        }
    }

    /**
     * A black 3-px strip layerWidth wide, then one 2x2 dot per 3 px of health share. Example:
     * layerWidth 18 at 40 of 80 health gives 40 * 18 / 3 / 80 = 3 dots; full health fills all 6,
     * and any share that rounds to 0 still shows 1 dot.
     */
    final void drawHealthBar(Graphics g) {
        g.setColor(0);
        g.fillRect(posX - GameView.viewport[0], posY - 20 - GameView.viewport[1], layerWidth, 3);
        int dots;
        if ((dots = health * layerWidth / 3 / maxHealth) == 0) {
            dots = 1;
        }
        int percent;
        // Colors by percent: below 25 red (0xFF0000), above 80 green (0x00FF00), 61 to 80 yellow
        // (0xFFFF00), and 25 to 60 orange (0xFF8000).
        if ((percent = health * 100 / maxHealth) < 25) {
            g.setColor(16711680);
        } else if (percent > 80) {
            g.setColor(65280);
        } else if (percent < 81 && percent > 60) {
            g.setColor(16776960);
        } else {
            g.setColor(16744448);
        }
        for (int dot = 0; dot < dots; ++dot) {
            g.fillRect(posX - GameView.viewport[0] + 1 + dot * 3, posY - 20 - GameView.viewport[1] + 1, 2, 2);
        }
    }

    void setImages(Image image1, Image image2) {
    }

    void setImages3(Image image1, Image image2, Image image3) {
    }

    void placeAt(int x, int y) {
        homeTileX = x;
        homeTileY = y;
        setTilePosition(x, y);
    }

    abstract void draw(Graphics g, int[] viewport);

    /**
     * The direction argument is unused; any alert switches to action 5.
     */
    void setAlert(int dir) {
        action = 5;
    }

    abstract void setAiMode(int i);

    /**
     * Picks the nearest live unit strictly inside sightRange, skipping units with kindId 8 or
     * action 14. With no candidate, target becomes null but the index stays 0, so targetChanged
     * compares against slot 0.
     */
    final void chooseTarget(Unit[] units) {
        int closest = 0;
        int minDist = 50000000;
        int count = 0;
        for (int idx = 0; idx < units.length; ++idx) {
            // Strict comparisons mean a unit exactly at sightRange is skipped and, on equal
            // distance, the earlier index wins.
            if (!units[idx].dead && units[idx].kindId != 8 && units[idx].action != 14 && sightRange * sightRange > distanceSquaredTo(units[idx].getCenterX(), units[idx].getCenterY()) && minDist > distanceSquaredTo(units[idx].getCenterX(), units[idx].getCenterY())) {
                closest = idx;
                minDist = distanceSquaredTo(units[idx].getCenterX(), units[idx].getCenterY());
                count++;
            }
        }
        this.target = count > 0 ? units[closest] : null;
        // Example: after a target in slot 3, finding no candidate leaves closest at 0, so
        // targetChanged becomes true.
        if (lastTargetIndex != closest) {
            targetChanged = true;
        } else {
            targetChanged = false;
        }
        lastTargetIndex = closest;
    }

    // True when an alerted enemy is within attack range and some ally is within sight range.
    final boolean isSurrounded(Unit[] enemies, Unit[] allies) {
        for (int i = 0; i < enemies.length; ++i) {
            Unit enemy = enemies[i];
            if (!enemy.dead && enemy.action == 5 && compareDistance(enemies[i], attackRange) < 0) {
                for (int j = 0; j < allies.length; ++j) {
                    if (!allies[j].dead && compareDistance(allies[j], sightRange) < 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Stops at the first live unit without kindId 8 strictly within range; range is squared to
     * compare with distanceSquaredTo.
     */
    final void alertNearby(Unit[] enemies, int range) {
        for (int i = 0; i < enemies.length; ++i) {
            if (!enemies[i].dead && enemies[i].kindId != 8 && range * range > distanceSquaredTo(enemies[i].getCenterX(), enemies[i].getCenterY())) {
                setAlert(5);
                return;
            }
        }
    }

    abstract void think(Unit[] enemies, Unit[] allies);

    abstract void takeDamage(int i, boolean flag);

    final boolean isCrowded(Unit[] crowd) {
        int count = 0;

        for (int i = 0; i < crowd.length; ++i) {
            // Matches by tile index; if this unit is in crowd it counts itself, so count > 1 then
            // means at least one other unit shares the tile.
            if (!crowd[i].dead && crowd[i].kindId != 8 && getTileIndex() == crowd[i].getTileIndex()) {
                ++count;
            }
        }

        return count > 1;
    }

    /**
     * When turnFirst is set, the first call in a new direction only switches the frames and
     * transforms; movement starts on the next call. Unknown directions just advance the current
     * animation.
     */
    final void setAnimation(int dir, int step, boolean turnFirst, int[] mapData) {
        // Left is the side sequence mirrored with transform 2; right uses it unmirrored.
        switch (dir) {
            case 2:
                if (turnFirst) {
                    if (this.state != 2) {
                        this.state = 2;
                        this.sprite.setTransform(0);
                        this.sprite.setFrames(this.frameSeqUp);
                        this.bodySprite.setTransform(0);
                        this.bodySprite.setFrame(this.upBodyFrame);
                    } else {
                        // Movement and frame advance come together only while already facing that
                        // way; without turnFirst the unit moves without animating.
                        this.moveUp(step, mapData);
                        this.sprite.nextFrame();
                    }
                } else {
                    this.moveUp(step, mapData);
                }
                break;
            case 4:
                if (turnFirst) {
                    if (this.state != 4) {
                        this.state = 4;
                        this.sprite.setTransform(2);
                        this.sprite.setFrames(this.frameSeqSide);
                        this.bodySprite.setTransform(2);
                        this.bodySprite.setFrame(this.sideBodyFrame);
                    } else {
                        this.moveLeft(step, mapData);
                        this.sprite.nextFrame();
                    }
                } else {
                    this.moveLeft(step, mapData);
                }
                break;
            case 32:
                if (turnFirst) {
                    if (this.state != 32) {
                        this.state = 32;
                        this.sprite.setTransform(0);
                        this.sprite.setFrames(this.frameSeqSide);
                        this.bodySprite.setTransform(0);
                        this.bodySprite.setFrame(this.sideBodyFrame);
                    } else {
                        this.moveRight(step, mapData);
                        this.sprite.nextFrame();
                    }
                } else {
                    this.moveRight(step, mapData);
                }
                break;
            case 64:
                if (turnFirst) {
                    if (this.state != 64) {
                        this.state = 64;
                        this.sprite.setTransform(0);
                        this.sprite.setFrames(this.frameSeqDown);
                        this.bodySprite.setTransform(0);
                        this.bodySprite.setFrame(0);
                    } else {
                        this.moveDown(step, mapData);
                        this.sprite.nextFrame();
                    }
                } else {
                    this.moveDown(step, mapData);
                }
                break;
            default:
                this.sprite.nextFrame();
        }

    }

    /**
     * Forces the facing's walk frames and transforms without moving; setFrames restarts the cycle
     * at index 0. Tower calls it after an attack to leave the attack sequence.
     */
    final void setState(int state) {
        switch (state) {
            case 2:
                this.sprite.setFrames(this.frameSeqUp);
                this.sprite.setTransform(0);
                this.bodySprite.setTransform(0);
                this.bodySprite.setFrame(this.upBodyFrame);
                break;
            case 4:
                this.sprite.setFrames(this.frameSeqSide);
                this.sprite.setTransform(2);
                this.bodySprite.setTransform(2);
                this.bodySprite.setFrame(this.sideBodyFrame);
                break;
            case 32:
                this.sprite.setFrames(this.frameSeqSide);
                this.sprite.setTransform(0);
                this.bodySprite.setTransform(0);
                this.bodySprite.setFrame(this.sideBodyFrame);
                break;
            case 64:
                this.sprite.setFrames(this.frameSeqDown);
                this.sprite.setTransform(0);
                this.bodySprite.setTransform(0);
                this.bodySprite.setFrame(0);
        }

        this.state = state;
    }

    /**
     * posX and posY are set so that posX + offsetX equals x and posY + offsetY equals y; facing
     * right is forced and level picks the action before one think and one draw at a zero viewport.
     */
    final void drawAttackPreview(Graphics g, int x, int y, int level) {
        this.posX = x - this.offsetX;
        this.posY = y - this.offsetY;
        this.state = 32;
        switch (level) {
            case 0:
                this.action = 1;
                break;
            case 1:
                this.action = 7;
                break;
            case 2:
                this.action = 8;
        }

        // Action 1 reaches attackCounter 4 on a later tick; if it reaches 4 with null arrays and
        // kindId 1, target is dereferenced.
        think(null, null);
        draw(g, defaultOffset);
    }

    /**
     * Returns the unit to its right-facing walk frames and clears attack, movement and shot
     * counters; weaponSprite must be non-null here.
     */
    final void endPreview() {
        this.setState(32);
        this.weaponSprite.setFrame(0);
        this.attackCounter = 0;
        this.moveCounter = 0;
        this.waitCounter = 0;
        this.sweepFlying = false;
        this.arrowFlying = false;
        this.shotStep = 0;
    }
}
