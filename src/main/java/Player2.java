/*
 * Runs one AI-driven unit built on Unit. think advances a per-tick state machine keyed on action:
 * 4 waits and watches, 5 picks a target and approaches or attacks it, 6 returns to the home tile,
 * 15 follows leader, and 1, 7 and 8 are the basic, special and area attacks. attackCounter,
 * moveCounter and waitCounter time each attack, and draw reads the same counters to show the hit
 * pose, weapon swing and projectile. setImages must run before draw reaches action 7 or 8, and
 * setLeader must run before action 15. setUnitType sets the stats, setAiMode decides what happens
 * when no target is found, and takeDamage applies armor and a random roll.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Facing is held in state as 2, 4, 32 or 64, and 4 is drawn mirrored. Every switch on state in
 * this class handles only those four values.
 */
public final class Player2 extends Unit {
    /**
     * Frame tables whose roles come from the constructor, not from their names. For example
     * hurtFrames becomes attackSeqUp for the basic attack facing up, and attackFramesLong becomes
     * idleSeq, which playAnimation uses for the special attack facing up; idleFrames feeds the
     * body sprite.
     */
    private static int[] idleFrames = new int[]{0, 1, 2, 3};
    private static int[] attackFrames = new int[]{6, 6, 7, 7, 6, 6, 8, 8};
    private static int[] attackBaseFrames = new int[]{0, 0, 1, 1, 0, 0, 2, 2};
    private static int[] jumpFrames = new int[]{3, 3, 4, 4, 3, 3, 5, 5};
    private static int[] hurtFrames = new int[]{13, 13, 14, 14, 14};
    private static int[] dieFrames = new int[]{9, 9, 10, 10, 10};
    private static int[] spawnFrames = new int[]{11, 11, 12, 12, 12};
    private static int[] attackFramesLong = new int[]{13, 13, 13, 13, 14, 14, 14, 14};
    private static int[] attackBaseFramesLong = new int[]{9, 9, 9, 9, 10, 10, 10, 10};
    private static int[] jumpFramesLong = new int[]{11, 11, 11, 11, 12, 12, 12, 12};
    private static int[] wideFrames = new int[]{19, 19, 19, 20, 20, 19, 19};
    private static int[] wideHitFrames = new int[]{15, 15, 15, 16, 16, 15, 15};
    private static int[] wideEndFrames = new int[]{17, 17, 17, 18, 18, 17, 17};
    /**
     * For each sprite frame, how far the body sprite sits left of and above the main sprite. The
     * static block fills it and only draw reads it.
     */
    private static int[][] bodyOffsets;
    /**
     * Threshold passed to compareDistance in action 5; a negative result there lets the unit turn
     * to the target and attack.
     */
    private static int engageRange;
    /**
     * Only action 15 reads leader, steering toward its centre until within 32.
     */
    private GameScreen leader;
    /**
     * Created by setImages; draw paints it during ticks 9 to 11 of the special attack.
     */
    private AnimatedSprite projectileSprite;
    /**
     * Counts route recomputations on the way home in action 6. It is zeroed when action 6 is
     * entered and again on arrival, and past 30 it allows random tile directions.
     */
    private int rerouteCount;

    /**
     * Builds a unit facing state 64, wires the frame tables into their roles, and sets stats
     * through setUnitType. walkStep 2 is the normal movement step, which think drops to 0 while
     * the hit flash shows.
     */
    public Player2(Image spriteImage, Image bodyImage, int type) {
        this.sprite = new AnimatedSprite(spriteImage, 18, 16);
        offsetX = 1;
        this.offsetY = 0;
        width = 16;
        height = 16;
        this.sprite.sortOffset = this.offsetY;
        frameSeqUp = attackFrames;
        this.frameSeqDown = attackBaseFrames;
        this.frameSeqSide = jumpFrames;
        this.attackSeqUp = hurtFrames;
        this.attackSeqDown = dieFrames;
        this.attackSeqSide = spawnFrames;
        this.idleSeq = attackFramesLong;
        this.hitSeq = attackBaseFramesLong;
        this.deathSeq = jumpFramesLong;
        this.spawnSeq = wideFrames;
        this.fireSeq = wideHitFrames;
        this.castSeq = wideEndFrames;
        // Starts on frameSeqDown to match the initial facing 64 set on the next line.
        this.sprite.setFrames(this.frameSeqDown);
        state = 64;
        this.loadLayerSize();
        // Body sprite on idleFrames; draw forces its frame 3 for the hit pose and restores it
        // afterwards.
        this.bodySprite = new AnimatedSprite(bodyImage, 20, 18);
        this.bodySprite.setFrames(idleFrames);
        this.unitType = type;
        this.setUnitType(type);
        walkStep = 2;
        kindId = 1;
    }

    final void setLeader(GameScreen screen) {
        this.leader = screen;
    }

    /**
     * Must be called before draw reaches action 7 or 8, because the weapon and projectile sprites
     * exist only after this call. The weapon cycles frames 0 to 2, holding each for two steps, and
     * the projectile steps through 0 to 2.
     */
    final void setImages(Image projectileImage, Image weaponImage) {
        this.projectileSprite = new AnimatedSprite(projectileImage, 21, 21);
        this.projectileSprite.setFrames(new int[]{0, 1, 2});
        this.weaponSprite = new AnimatedSprite(weaponImage, 21, 21);
        this.weaponSprite.setFrames(new int[]{0, 0, 1, 1, 2, 2, 0, 0});
    }

    /**
     * Types 0, 1 and 2 double health at each step (400, 800, 1600) and refill health to max; any
     * other type keeps the previous stats. Example: a type 0 basic hit of 12 on a type 0 target
     * gives 12 - 15 + roll(-2..2), which always clamps to 0.
     */
    final void setUnitType(int type) {
        this.unitType = type;
        switch(this.unitType) {
            case 0:
                health = 400;
                maxHealth = 400;
                damage = 12;
                armor = 15;
                break;
            case 1:
                health = 800;
                maxHealth = 800;
                damage = 25;
                armor = 40;
                break;
            case 2:
                health = 1600;
                maxHealth = 1600;
                damage = 40;
                armor = 60;
                break;
            default:
        }

    }

    /**
     * Mode 0 sends a unit in action 0, 4 or 6 to action 15 to follow leader, leaves other actions
     * alone and changes no stats. Mode 1 forces action 4 and sets attackRange 63, sightRange 90
     * and speed 3. Any other mode is only stored, and action 5 reads aiMode again when it finds no
     * target.
     */
    final void setAiMode(int mode) {
        this.aiMode = mode;
        switch(this.aiMode) {
            case 0:
                switch(action) {
                    case 0:
                    case 4:
                    case 6:
                        action = 15;
                        return;
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    default:
                        return;
                }
            case 1:
                action = 4;
                attackRange = 63;
                sightRange = 90;
                speed = 3;
                break;
            default:
        }

    }

    /**
     * Without ignoreArmor, the result is amount minus armor plus the roll, clamped at 0 and kept
     * in hitAmount. Example: amount 40 against armor 15 gives 25 plus -9..9, so 16 to 34. With
     * ignoreArmor a negative amount stays in hitAmount, but health is never raised.
     */
    final void takeDamage(int amount, boolean ignoreArmor) {
        // The modulus is taken before armor; below 4, amount / 4 is zero and there is no roll.
        // The roll can be negative, since nextInt() is signed; with amount 40 it lies in -9..9.
        int roll = amount / 4 > 0 ? GameView.random.nextInt() % (amount / 4) : 0;
        if (ignoreArmor) {
            hitAmount = amount;
        } else {
            hitAmount = amount - armor + roll;
            if (hitAmount < 0) {
                hitAmount = 0;
            }
        }

        // The flash starts on every call, even when hitAmount is 0; draw counts hitFrame up to
        // blinkFrames.
        showingHit = true;
        hitFrame = 0;
        health -= hitAmount >= 0 ? hitAmount : 0;
        // Health may drop below zero; dead is set as soon as it reaches 0 or less.
        if (health <= 0) {
            dead = true;
        }

    }

    /**
     * Swaps in a hit pose while showingHit, positions and paints body then sprite, adds the type
     * icon, attack effects and heal text, and then restores the saved frames. The pose change
     * therefore never carries over into think's animation.
     */
    final void draw(Graphics g, int[] camera) {
        // Frames 12 and 18 are nudged 3 and 2 pixels sideways, and the shift is negated for state
        // 4 so it mirrors with the sprite.
        int xShift = 0;
        // Saved so the hit pose set below can be undone after painting.
        int[] savedFrames = this.sprite.frames;
        int savedFrameIndex = this.sprite.frameIndex;
        int bodyFrame = this.bodySprite.frameIndex;
        int frame = this.sprite.getCurrentFrame();
        switch(frame) {
            case 12: {
                xShift = state == 4 ? -3 : 3;
                break;
            }
            case 18: {
                xShift = state == 4 ? -2 : 2;
                break;
            }
        }
        // Actions 0 and 1 fall through into 5. During basic attack ticks 2 and 3, or ticks 8 and
        // later of the special or area attack, the pose is skipped and hitFrame is put back to 0,
        // so the flash outlasts those attack frames.
        if (showingHit) {
            switch(action) {
                case 0: {
                }
                case 1: {
                }
                case 5: {
                    if (attackCounter != 2 && attackCounter != 3) {
                        this.sprite.setFrames(this.frameSeqDown);
                        this.bodySprite.setFrame(3);
                        // frame is set to 0, the first entry of frameSeqDown, so the bodyOffsets
                        // lookup below uses row 0.
                        frame = 0;
                    } else if (hitFrame != 0) {
                        hitFrame = 0;
                    }
                    break;
                }
                case 7: {
                    if (moveCounter < 8) {
                        this.sprite.setFrames(this.frameSeqDown);
                        this.bodySprite.setFrame(3);
                        frame = 0;
                    } else if (hitFrame != 0) {
                        hitFrame = 0;
                    }
                    break;
                }
                case 8: {
                    if (waitCounter < 8) {
                        this.sprite.setFrames(this.frameSeqDown);
                        this.bodySprite.setFrame(3);
                        frame = 0;
                    } else if (hitFrame != 0) {
                        hitFrame = 0;
                    }
                    break;
                }
            }
        }
        // frame may have been forced to 0 above; it indexes bodyOffsets, which has 21 rows, so
        // every frame the sprite can show must be below 21.
        this.sprite.setPosition(posX - camera[0] + xShift, posY - camera[1]);
        // Mirrored example: with x offset 2, a body 20 wide and a sprite 18 wide, the body sits 2
        // left of the sprite normally and sx - (20 - 2 - 18) = sx when mirrored, so the overhang
        // moves to the other side.
        if (state != 4) {
            this.bodySprite.setPosition(this.sprite.sprite.getX() - bodyOffsets[frame][0], this.sprite.sprite.getY() - bodyOffsets[frame][1]);
        } else {
            // mirrored: align the body from the right edge of the sprite
            this.bodySprite.setPosition(this.sprite.sprite.getX() - (this.bodySprite.sprite.getWidth() - bodyOffsets[frame][0] - this.sprite.sprite.getWidth()), this.sprite.sprite.getY() - bodyOffsets[frame][1]);
        }

        // Positions are updated even off screen; only the painting is skipped.
        if (onScreen) {
            // Body is painted first so the main sprite covers it.
            this.bodySprite.paint(g);
            this.sprite.paint(g);
            // Types 1 and 2 get an icon placed relative to the body sprite; type 0 gets none.
            switch(unitType) {
                case 1: {
                    g.drawImage(GameView.iconBeijia, this.bodySprite.sprite.getX() - 2, this.bodySprite.sprite.getY() - 3, 0);
                    break;
                }
                case 2: {
                    g.drawImage(GameView.iconShijia, this.bodySprite.sprite.getX(), this.bodySprite.sprite.getY() - 2, 0);
                    break;
                }
            }
            // Effects follow think's counters. In action 7, ticks 1 to 8 show the swing, tick 9
            // the projectile at its start and ticks 10 to 11 the projectile 5 pixels further out,
            // matching the double hit on tick 10. Action 8 shows only the swing on ticks 1 to 8.
            // Each paint also advances the effect frame, so effects animate once per draw.
            if (!frozen) {
                switch(action) {
                    case 7: {
                        if (moveCounter >= 1 && moveCounter <= 8) {
                            this.positionSwing();
                            this.weaponSprite.paint(g);
                            this.weaponSprite.nextFrame();
                        } else if (moveCounter == 9) {
                            this.placeProjectile(0);
                            this.projectileSprite.paint(g);
                            this.projectileSprite.nextFrame();
                        } else if (moveCounter >= 10 && moveCounter <= 11) {
                            this.placeProjectile(5);
                            this.projectileSprite.paint(g);
                            this.projectileSprite.nextFrame();
                        }
                        break;
                    }
                    case 8: {
                        if (waitCounter >= 1 && waitCounter <= 8) {
                            this.positionSwing();
                            this.weaponSprite.paint(g);
                            this.weaponSprite.nextFrame();
                        }
                    }
                }
            }

            // Heal text is drawn 18 pixels above the body's top.
            if (healing) {
                GameView.fontA.setPosition(this.bodySprite.sprite.getX(), this.bodySprite.sprite.getY() - 18);
                GameView.fontA.paint(g);
            }
        }

        // Undo the pose swap, then count the flash down.
        if (showingHit) {
            this.sprite.setFrames(savedFrames);
            this.sprite.setFrame(savedFrameIndex);
            this.bodySprite.setFrame(bodyFrame);
            ++hitFrame;
            // hitFrame starts at 0, so the flash ends after blinkFrames + 1 draws unless the
            // checks above keep resetting it.
            if (hitFrame > blinkFrames) {
                showingHit = false;
                hitFrame = 0;
            }
        }

    }

    /**
     * Sends the unit to target selection (action 5) from whatever action it is in.
     */
    final void setAlert(int value) {
        action = 5;
    }

    /**
     * Uses the sprite position draw has just set, so it must be called after setPosition in draw;
     * the swing sits 2 left of and 20 above the sprite.
     */
    private void positionSwing() {
        this.weaponSprite.setPosition(this.sprite.sprite.getX() - 2, this.sprite.sprite.getY() - 20);
    }

    /**
     * For each facing it sets a transform and places the projectile 18 pixels beyond the sprite on
     * that side, or 28 above when facing up, plus distance. Sideways shots sit 9 above the
     * sprite's top, and up or down shots sit 1 to the left.
     */
    private void placeProjectile(int distance) {
        switch(state) {
            case 2: {
                this.projectileSprite.setTransform(6);
                this.projectileSprite.setPosition(this.sprite.sprite.getX() - 1, this.sprite.sprite.getY() - 28 - distance);
                break;
            }
            case 4: {
                this.projectileSprite.setTransform(2);
                this.projectileSprite.setPosition(this.sprite.sprite.getX() - 18 - distance, this.sprite.sprite.getY() - 9);
                break;
            }
            case 32: {
                this.projectileSprite.setTransform(0);
                this.projectileSprite.setPosition(this.sprite.sprite.getX() + 18 + distance, this.sprite.sprite.getY() - 9);
                break;
            }
            case 64: {
                this.projectileSprite.setTransform(5);
                this.projectileSprite.setPosition(this.sprite.sprite.getX() - 1, this.sprite.sprite.getY() + 18 + distance);
            }
        }

    }

    /**
     * One AI tick: the hit-flash step change, the action switch, and then tickHeal, which runs on
     * every tick whatever the action.
     */
    public final void think(Unit[] targets, Unit[] neighbours) {
        ++tickCount;
        // While the hit flash is showing, walkStep is set to 0 for this tick and set to 2 again at
        // the end, so movement calls in between use the hit value.
        if (showingHit) {
            walkStep = 0;
        }

        switch(action) {
            // Basic attack over 5 ticks: pose on tick 1, frame steps on 2 to 4, damage on 3 if the
            // target is still alive. On 5 the unit returns to action 5 with canAct false, so the
            // next attack waits for the idleTicks cooldown there.
            case 1: {
                ++attackCounter;
                if (attackCounter == 1) {
                    this.playAnimation(0);
                }

                if (attackCounter > 1 && attackCounter < 5) {
                    this.sprite.nextFrame();
                }

                if (attackCounter == 3 && target != null && !target.dead) {
                    target.takeDamage(damage, false);
                }

                if (attackCounter == 5) {
                    attackCounter = 0;
                    // Re-applies the current facing after the attack pose.
                    this.setState(state);
                    action = 5;
                    canAct = false;
                }
                break;
            }
            // Calls alertNearby with attackRange and setAnimation with direction 0 and step 0 on
            // passMap, then leaves for action 5 once isSurrounded reports true.
            case 4: {
                alertNearby(targets, attackRange);
                this.setAnimation(0, 0, true, Pathfinder.passMap);
                if (isSurrounded(neighbours, targets)) {
                    action = 5;
                }
                break;
            }
            case 5: {
                // chooseTarget may leave target null, which the branch below handles.
                chooseTarget(targets);
                if (target == null) {
                    // With no target, aiMode picks the idle behaviour: 0 wanders in action
                    // 4, 1 heads home in action 6.
                    if (aiMode == 0) {
                        action = 4;
                        idleTicks = 0;
                        canAct = true;
                        wandering = true;
                        retreatTicks = 0;
                    } else if (aiMode == 1) {
                        action = 6;
                        // Each trip home starts with a fresh reroute count.
                        rerouteCount = 0;
                        idleTicks = 0;
                        canAct = true; wandering = true; retreatTicks = 0;
                    }
                    break;
                }

                {
                    // Inside the threshold the unit first turns toward the target, and attacks
                    // only once getDirectionTo matches state or the two centres coincide.
                    if (compareDistance(target, engageRange) < 0) {
                        if (getDirectionTo(target) != state && distanceSquaredTo(target.getCenterX(), target.getCenterY()) != 0) {
                            this.setAnimation(getDirectionTo(target), walkStep, true, Pathfinder.passMap);
                        } else if (canAct) {
                            switch(skill) {
                                case 0: {
                                    action = 1;
                                    break;
                                }
                                case 1: {
                                    // For skill 1 and 2, wandering alternates special and
                                    // basic attacks: after a special attack wandering is cleared,
                                    // then basic attacks repeat until retreatTicks passes 4 or 8,
                                    // which re-enables the special one.
                                    if (wandering) {
                                        action = 7;
                                    } else {
                                        action = 1;
                                        // retreatTicks counts basic attacks since the last
                                        // special, and the fifth one makes it 5. So skill 1 runs
                                        // special, five basic, special, while skill 2, with its
                                        // limit of 8, fits nine basic attacks between specials.
                                        ++retreatTicks;
                                        if (retreatTicks > 4) {
                                            wandering = true;
                                            retreatTicks = 0;
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    if (wandering) {
                                        action = 8;
                                    } else {
                                        action = 1;
                                        ++retreatTicks;
                                        if (retreatTicks > 8) {
                                            wandering = true;
                                            retreatTicks = 0;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Cooldown: after an attack clears canAct, idleTicks must reach 9 on
                            // ticks spent in this branch before canAct is set again, and the
                            // attack starts on a later tick.
                            ++idleTicks;
                            if (idleTicks > 8) {
                                canAct = true;
                                idleTicks = 0;
                            }
                        }
                    } else if (compareDistance(target, 16) < 0) {
                        moveCommand = Pathfinder.pickDirectionTo(this.getCenterX(), this.getCenterY(), target.getCenterX(), target.getCenterY());
                        this.setAnimation(moveCommand, walkStep, true, Pathfinder.mapData);
                    } else {
                        // A crowded unit picks with pickDirection. Otherwise the route is
                        // recomputed when targetChanged is set or on every 16th tick, and in
                        // between the earlier moveCommand is reused.
                        if (isCrowded(neighbours)) {
                            moveCommand = Pathfinder.pickDirection(this.getCenterX(), this.getCenterY());
                        } else if (targetChanged) {
                            moveCommand = Pathfinder.pickDirectionWithMap(this.getCenterX(), this.getCenterY(), target.getCenterX(), target.getCenterY(), Pathfinder.passMap);
                        } else if (tickCount % 16 == 0) {
                            moveCommand = Pathfinder.pickDirectionWithMap(this.getCenterX(), this.getCenterY(), target.getCenterX(), target.getCenterY(), Pathfinder.passMap);
                        }

                        this.setAnimation(moveCommand, walkStep, true, Pathfinder.passMap);
                    }

                    // Cleared after every branch that has a target, so a new target triggers only
                    // one immediate recompute.
                    targetChanged = false;
                    break;
                }
            }
            case 6: {
                // homeTileX and homeTileY are tile coordinates; shifting by 4 and adding 8 gives the tile
                // centre in pixels, for example tile 3 becomes 56.
                if (compareToPoint((homeTileX << 4) + 8, (homeTileY << 4) + 8, 12) < 0) {
                    // Within 12 of the tile centre it steers straight there; otherwise the mapData
                    // route is recomputed only on every 15th tick and reused in between.
                    moveCommand = Pathfinder.pickDirectionTo(this.getCenterX(), this.getCenterY(), (homeTileX << 4) + 8, (homeTileY << 4) + 8);
                } else if (tickCount % 15 == 0) {
                    ++rerouteCount;
                    moveCommand = Pathfinder.pickDirectionWithMap(this.getCenterX(), this.getCenterY(), (homeTileX << 4) + 8, (homeTileY << 4) + 8, Pathfinder.mapData);
                    // From the 31st reroute on, each recompute is replaced by tileDirection about
                    // half the time: nextInt() % 2 is -1, 0 or 1, and abs > 0 excludes only 0.
                    if (rerouteCount > 30) {
                        if (Math.abs(GameView.random.nextInt() % 2) > 0) {
                            moveCommand = Pathfinder.tileDirection(this.getCenterX(), this.getCenterY());
                        }
                    }
                }

                // Step 1 is fixed here, so the walk home does not use walkStep and is not slowed
                // by the hit flash.
                this.setAnimation(moveCommand, 1, true, Pathfinder.mapData);
                // On arrival the unit faces 64 and goes back to action 4.
                if (isAtTile(homeTileX, homeTileY)) {
                    this.setState(64);
                    action = 4;
                    rerouteCount = 0;
                }

                alertNearby(targets, attackRange);
                break;
            }
            // Special attack over 12 ticks: pose on 1, frame steps on 5 to 11, double damage on 10
            // (for example 12 becomes 24). On 12 the counters reset and wandering is cleared, so
            // the following attacks are basic ones.
            case 7: {
                ++moveCounter;
                if (moveCounter == 1) {
                    this.playAnimation(1);
                }

                if (moveCounter > 4 && moveCounter < 12) {
                    this.sprite.nextFrame();
                }

                if (moveCounter == 10 && target != null && !target.dead) {
                    target.takeDamage(damage << 1, false);
                }

                if (moveCounter == 12) {
                    this.resetAttack();
                    action = 5;
                    wandering = false;
                }
                break;
            }
            // Area attack over 13 ticks: pose on 1, frame steps on 5 to 12. On tick 9 every living
            // target whose box meets the rectangle in padding takes normal damage, and on 13 the
            // unit returns to action 5 as after the special attack.
            case 8: {
                ++waitCounter;
                if (waitCounter == 1) {
                    this.playAnimation(2);
                }

                if (waitCounter > 4 && waitCounter < 13) {
                    this.sprite.nextFrame();
                }

                if (waitCounter == 9 && targets != null) {
                    for(int i = 0; i < targets.length; ++i) {
                        if (!targets[i].dead) {
                            TileSprite other = targets[i];
                            Player2 self = this;
                            // area hit box in front of the unit
                            switch(state) {
                                case 2: {
                                    self.padding[0] = self.posX + self.offsetX - 16;
                                    self.padding[1] = self.posY + self.offsetY - 20;
                                    self.padding[2] = 48;
                                    self.padding[3] = 32;
                                    break;
                                }
                                case 4: {
                                    self.padding[0] = self.posX + self.offsetX - 20;
                                    self.padding[1] = self.posY + self.offsetY - 16;
                                    self.padding[2] = 32;
                                    self.padding[3] = 48;
                                    break;
                                }
                                case 32: {
                                    self.padding[0] = self.posX + self.offsetX + self.width - 12;
                                    self.padding[1] = self.posY + self.offsetY - 16;
                                    self.padding[2] = 32;
                                    self.padding[3] = 48;
                                    break;
                                }
                                case 64: {
                                    self.padding[0] = self.posX + self.offsetX - 16;
                                    // Facing down, the box starts 12 above posY plus layerHeight,
                                    // which loadLayerSize sets in the constructor, rather than
                                    // using offsetY.
                                    self.padding[1] = self.posY + self.layerHeight - 12;
                                    self.padding[2] = 48;
                                    self.padding[3] = 32;
                                }
                            }

                            // Only targets whose box meets the rectangle are hit, each at most
                            // once per area attack since tick 9 occurs once.
                            if (other.intersectsBox(self.padding)) {
                                targets[i].takeDamage(damage, false);
                            }
                        }
                    }
                }

                if (waitCounter == 13) {
                    this.resetAttack();
                    action = 5;
                    wandering = false;
                }
                break;
            }
            // Action 15 moves toward the centre of leader, so setLeader must have set it
            // first; within 32 it switches to action 4.
            case 15: {
                // A crowded unit re-picks its direction every 2nd tick; otherwise the route to
                // leader is recomputed every 4th tick.
                if (isCrowded(neighbours)) {
                    if (tickCount % 2 == 0) {
                        moveCommand = Pathfinder.pickDirection(this.getCenterX(), this.getCenterY());
                    }
                } else if (tickCount % 4 == 0) {
                    moveCommand = Pathfinder.pickDirectionWithMap(this.getCenterX(), this.getCenterY(), this.leader.getCenterX(), this.leader.getCenterY(), Pathfinder.passMap);
                }

                this.setAnimation(moveCommand, walkStep, true, Pathfinder.passMap);
                alertNearby(targets, attackRange);
                if (this.compareDistance(this.leader, 32) < 0) {
                    action = 4;
                }
            }
        }

        if (showingHit) {
            walkStep = 2;
        }

        tickHeal();
    }

    final void clearHits() {
    }

    /**
     * Kinds 0, 1 and 2 select the basic, special and area sequences for the current facing. Left
     * and right share sequences and differ only by transform 2 on both sprites. The body gets
     * upBodyFrame, sideBodyFrame or 0, and any other facing changes nothing.
     */
    private void playAnimation(int kind) {
        switch(state) {
            case 2: {
                this.sprite.setTransform(0);
                switch(kind) {
                    case 0:
                        this.sprite.setFrames(this.attackSeqUp);
                        break;
                    case 1:
                        this.sprite.setFrames(this.idleSeq);
                        break;
                    case 2:
                        this.sprite.setFrames(this.spawnSeq);
                }

                this.bodySprite.setTransform(0);
                this.bodySprite.setFrame(upBodyFrame);
                break;
            }
            case 4: {
                this.sprite.setTransform(2);
                switch(kind) {
                    case 0:
                        this.sprite.setFrames(this.attackSeqSide);
                        break;
                    case 1:
                        this.sprite.setFrames(this.deathSeq);
                        break;
                    case 2:
                        this.sprite.setFrames(this.castSeq);
                }

                this.bodySprite.setTransform(2);
                this.bodySprite.setFrame(sideBodyFrame);
                break;
            }
            case 32: {
                this.sprite.setTransform(0);
                switch(kind) {
                    case 0:
                        this.sprite.setFrames(this.attackSeqSide);
                        break;
                    case 1:
                        this.sprite.setFrames(this.deathSeq);
                        break;
                    case 2:
                        this.sprite.setFrames(this.castSeq);
                }

                this.bodySprite.setTransform(0);
                this.bodySprite.setFrame(sideBodyFrame);
                break;
            }
            case 64: {
                this.sprite.setTransform(0);
                switch(kind) {
                    case 0:
                        this.sprite.setFrames(this.attackSeqDown);
                        break;
                    case 1:
                        this.sprite.setFrames(this.hitSeq);
                        break;
                    case 2:
                        this.sprite.setFrames(this.fireSeq);
                }

                this.bodySprite.setTransform(0);
                this.bodySprite.setFrame(0);
            }
        }

    }

    /**
     * Clears both special-attack counters whichever attack ran, then re-applies the current facing
     * with setState.
     */
    private void resetAttack() {
        waitCounter = 0;
        moveCounter = 0;
        this.setState(state);
    }

    static {
        // There are 21 rows, one for each sprite frame from 0 to 20, and 20 is the highest frame
        // in any table of this class.
        bodyOffsets = new int[][]{{1, 12}, {1, 11}, {1, 11}, {2, 12}, {1, 11}, {2, 11}, {2, 12}, {1, 11}, {1, 11}, {1, 13}, {1, 11}, {1, 13}, {1, 12}, {1, 13}, {1, 11}, {1, 13}, {1, 11}, {2, 12}, {0, 12}, {1, 11}, {1, 13}};
        // Threshold used by action 5 with compareDistance before the unit turns and attacks.
        engageRange = 25;
    }
}
