/*
 * Implements one kind of combat unit whose type, 0 to 14, picks its health, damage, armor and
 * whether it damages its target directly (kind 0) or throws a projectile (kind 1). think runs once
 * per tick as a state machine over action: 0 wanders along Pathfinder directions, 5 finds and
 * approaches a target, and 1 plays a six-tick attack. draw paints the unit, its body layer, tier
 * decorations, the projectile and the death animation, and it also advances the projectile's
 * flight, applies its hit damage and times the hit flash. Directions use 2, 4, 32 and 64 for up,
 * left, right and down, with left drawn as the mirrored side frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tower extends Unit {

    /**
     * The body sprite gets this plain sequence only so it has one; its shown frame is then set
     * directly with setFrame (0 down, 1 side, 2 up, 3 during a hit).
     */
    private static int[] spriteFrames = (new int[]{0, 1, 2, 3});
    /**
     * Rows are indexed by the unit sprite's raw frame number, 0 to 14, the highest number any
     * sequence here uses; each row gives how far left and up the body layer sits from the unit
     * sprite when facing right, down or up.
     */
    private static int[][] bodyOffsets = new int[][]{{2, 10}, {2, 9}, {1, 9}, {2, 10}, {2, 9}, {1, 9}, {0, 10}, {0, 9}, {0, 9}, {2, 10}, {3, 10}, {0, 9}, {2, 10}, {1, 10}, {0, 10}};
    /**
     * Same frame indexing for the tier-5 badge: the x value is added to and the y value subtracted
     * from the unit sprite's position.
     */
    private static int[][] badgeOffsets = new int[][]{{-3, 24}, {-3, 24}, {-2, 23}, {-1, 24}, {-1, 23}, {0, 23}, {-2, 24}, {-2, 23}, {-2, 23}, {-2, 24}, {-2, 24}, {-2, 23}, {-3, 24}, {-1, 24}, {-2, 24}};
    /**
     * Distance given to compareDistance when deciding to stand and attack; setUnitType sets 44 for
     * kind 1 and 25 otherwise.
     */
    private int engageRange = 25;
    /**
     * Per-frame position of the idle projectile sprite, x added to and y subtracted from the unit
     * sprite's position.
     */
    private static int[][] projectileOffsets = new int[][]{{2, 8}, {2, 9}, {3, 6}, {-3, 8}, {-5, 6}, {-1, 6}, {-11, 12}, {-10, 10}, {-8, 12}, {2, 10}, {-4, 8}, {-9, 9}, {2, 1}, {8, 9}, {-9, 17}};
    /**
     * One row per unit type: health (also maxHealth), damage, armor and kind. Example: type 7
     * gives 800 health, 65 damage, 15 armor and kind 1.
     */
    private static int[][] unitStats = new int[][]{{80, 15, 5, 0}, {80, 20, 5, 0}, {300, 20, 5, 0}, {550, 20, 5, 0}, {500, 20, 5, 0}, {1500, 20, 10, 1}, {1000, 55, 15, 0}, {800, 65, 15, 1}, {1500, 65, 20, 0}, {1000, 70, 20, 1}, {2500, 65, 20, 0}, {1800, 75, 20, 1}, {3000, 75, 20, 0}, {2000, 85, 20, 1}, {12000, 80, 10, 1}};
    private int unitKind;
    private int tier;
    private boolean projectileActive;
    private AnimatedSprite projectileSprite;
    /**
     * A shot lives for projectileSteps draws; projectileSpeed is the per-draw pixel step along the
     * facing axis, while the cross-axis step is the target offset divided by projectileSteps.
     */
    private int projectileSpeed = 7;
    private int projectileSteps = 7;
    private int projectileStep;
    private int projectileVelX;
    private int projectileVelY;
    private int projectileX;
    private int projectileY;
    /**
     * Pixels the shot is lifted at each flight step, rising to 8 at step 3 and falling back, so it
     * arcs; only indices 0 to 6 are read because the flight ends when the step reaches 7.
     */
    private int[] bobOffsets = new int[]{2, 4, 6, 8, 6, 4, 2, 0};
    private AnimatedSprite deathSprite;
    /**
     * Created only for type 14 in the constructor; draw reads it only at tier 5, which setUnitType
     * gives to type 14 alone.
     */
    private AnimatedSprite badgeSprite;

    /**
     * Builds a tower facing down (state 64 with frameSeqDown); setUnitType then fills stats and AI
     * ranges, so unitType must be 0 to 14 or the unitStats lookup throws.
     */
    public Tower(Image spriteImage, Image bodyImage, Image projectileImage, Image deathImage, Image badgeImage, int unitType) {
        this.sprite = new AnimatedSprite(spriteImage, 19, 17);
        this.offsetX = 2;
        this.offsetY = 1;
        this.width = 16;
        this.height = 16;
        this.sprite.sortOffset = this.offsetY;
        // Walk cycles hold each pose for two ticks; attack sequences start and end on the matching
        // walk frame, e.g. down runs 0, 9, 9, 12, 12, 0.
        this.frameSeqUp = new int[]{6, 6, 7, 7, 6, 6, 8, 8};
        this.frameSeqDown = new int[]{0, 0, 1, 1, 0, 0, 2, 2};
        this.frameSeqSide = new int[]{3, 3, 4, 4, 3, 3, 5, 5};
        this.attackSeqUp = new int[]{6, 11, 11, 14, 14, 6};
        this.attackSeqDown = new int[]{0, 9, 9, 12, 12, 0};
        this.attackSeqSide = new int[]{3, 10, 10, 13, 13, 3};
        this.sprite.setFrames(this.frameSeqDown);
        this.state = 64;
        this.loadLayerSize();
        this.bodySprite = new AnimatedSprite(bodyImage, 19, 17);
        this.bodySprite.setFrames(spriteFrames);
        this.projectileSprite = new AnimatedSprite(projectileImage, 24, 24);
        this.deathSprite = new AnimatedSprite(deathImage, 18, 27);
        this.deathSprite.setFrames(new int[]{0, 0, 1, 1, 0, 0, 1, 1, 0});
        this.unitType = unitType;
        if (this.unitType == 14) {
            this.badgeSprite = new AnimatedSprite(badgeImage, 20, 29);
            this.badgeSprite.setFrames(new int[]{0, 1});
        }

        this.setUnitType(this.unitType);
        this.walkStep = 2;
        // kindId 4 marks an invader.
        this.kindId = 4;
    }

    final void setLeader(GameScreen gameScreen) {
    }

    /**
     * Types 0 and 1 are tier 0, type 2 tier 1, and so on up to type 14 at tier 5.
     */
    final void setUnitType(int unitType) {
        this.unitType = unitType;
        switch (this.unitType) {
            case 0:
            case 1:
                this.tier = 0;
                break;
            case 2:
                this.tier = 1;
                break;
            case 3:
            case 4:
            case 5:
                this.tier = 2;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                this.tier = 3;
                break;
            case 12:
            case 13:
                this.tier = 4;
                break;
            case 14:
                this.tier = 5;
        }

        // Stats come from the row for unitType, so health resets to full; setAiMode then returns
        // action to 0, and engageRange is set after it because setAiMode does not touch it.
        this.health = unitStats[unitType][0];
        this.maxHealth = unitStats[unitType][0];
        this.damage = unitStats[unitType][1];
        this.armor = unitStats[unitType][2];
        this.unitKind = unitStats[unitType][3];
        this.setAiMode(this.unitKind);
        if (this.unitKind == 1) {
            this.engageRange = 44;
        } else {
            this.engageRange = 25;
        }

    }

    /**
     * Every kind gets the same attackRange 44, sightRange 63 and speed 4; only unitKind differs,
     * and action 0 restarts the unit in wander mode.
     */
    final void setAiMode(int kind) {
        this.unitKind = kind;
        this.action = 0;
        this.attackRange = 44;
        this.sightRange = 63;
        this.speed = 4;
    }

    final void takeDamage(int amount, boolean exact) {
        // If amount is below 4, amount/4 is 0 and there is no jitter. The jitter can be negative
        // because nextInt may be negative. For example, amount 20 gives a jitter from -4 to 4.
        int jitter = amount / 4 > 0 ? GameView.random.nextInt() % (amount / 4) : 0;
        if (exact) {
            this.hitAmount = amount;
        } else {
            // Armor is subtracted after the jitter is chosen; for amount 20 and armor 5 the hit is
            // 11 to 19, and anything below 0 becomes 0.
            this.hitAmount = amount - this.armor + jitter;
            if (this.hitAmount < 0) {
                this.hitAmount = 0;
            }
        }

        this.showingHit = true;
        this.hitFrame = 0;
        // The guard matters only on the exact path, where a negative amount would otherwise add
        // health.
        this.health -= this.hitAmount >= 0 ? this.hitAmount : 0;
        if (this.health <= 0) {
            this.dead = true;
        }

    }

    /**
     * The hit pose is applied first so every offset lookup below uses its frame, and the saved
     * sequence, index and body frame are put back at the end so think resumes the walk or attack
     * where it was.
     */
    final void draw(Graphics g, int[] viewport) {
        int frame = this.sprite.getCurrentFrame();
        // setFrames resets the index to 0, so the index is saved separately to restore the exact
        // pose.
        int[] savedFrames = this.sprite.frames;
        int savedFrameIndex = this.sprite.frameIndex;
        int savedBodyFrame = this.bodySprite.frameIndex;
        // During a hit flash in actions 0, 1 and 5 the unit shows the down pose with body frame 3,
        // except while attackCounter is 3 or 4, where the attack frame stays and hitFrame is
        // pulled back to 0, stretching the flash past the strike.
        if (!this.scorched && this.showingHit) {
            switch (this.action) {
                case 0:
                case 1:
                case 5:
                    if (this.attackCounter != 3 && this.attackCounter != 4) {
                        this.sprite.setFrames(this.frameSeqDown);
                        this.bodySprite.setFrame(3);
                        frame = 0;
                    } else if (this.hitFrame != 0) {
                        this.hitFrame = 0;
                    }
            }
        }

        // Screen position is world position minus the viewport origin; every other layer is placed
        // relative to the unit sprite after this.
        this.sprite.setPosition2(this.posX - viewport[0], this.posY - viewport[1]);
        if (this.state != 4) {
            // Example on frame 0: facing right, the body sits 2 px left of and 10 px above the
            // unit sprite; mirrored, with both widths 19, the formula puts it 2 px to the right
            // instead.
            this.bodySprite.setPosition2(this.sprite.sprite.getX() - bodyOffsets[frame][0], this.sprite.sprite.getY() - bodyOffsets[frame][1]);
        } else {
            // Facing left: offsets are measured from the right edge of the mirrored sprite.
            this.bodySprite.setPosition2(this.sprite.sprite.getX() - (this.bodySprite.sprite.getWidth() - bodyOffsets[frame][0] - this.sprite.sprite.getWidth()), this.sprite.sprite.getY() - bodyOffsets[frame][1]);
        }

        if (this.projectileActive) {
            // Flight position is the launch point plus step times velocity, lifted by bobOffsets;
            // e.g. velX 3 at step 4 is 12 px right of projectileX and raised 6 px.
            this.projectileSprite.setPosition2(this.projectileX + this.projectileStep * this.projectileVelX - GameView.viewport[0], this.projectileY + this.projectileStep * this.projectileVelY - GameView.viewport[1] - this.bobOffsets[this.projectileStep]);
            this.projectileSprite.paint(g);
            // A hit ends the flight at once; otherwise it expires after projectileSteps draws.
            if (this.target != null && this.target.sprite.collidesWith(this.projectileSprite)) {
                // Damage goes through the target's own takeDamage, so its armor and jitter apply
                // just as for a direct strike.
                this.target.takeDamage(this.damage, false);
                this.projectileActive = false;
                this.projectileStep = 0;
            } else if (++this.projectileStep >= this.projectileSteps) {
                this.projectileActive = false;
                this.projectileStep = 0;
            }
        } else if (this.onScreen && !this.scorched) {
            this.setProjectileTransform();
            if (this.state != 4) {
                this.projectileSprite.setPosition2(this.sprite.sprite.getX() + projectileOffsets[frame][0], this.sprite.sprite.getY() - projectileOffsets[frame][1]);
            } else {
                // Mirrored example: with the 24-px projectile and 19-px unit frames, offset 2 puts
                // it 7 px left of the unit sprite, against 2 px right when facing right.
                this.projectileSprite.setPosition2(this.sprite.sprite.getX() - (this.projectileSprite.sprite.getWidth() + projectileOffsets[frame][0] - this.sprite.sprite.getWidth()), this.sprite.sprite.getY() - projectileOffsets[frame][1]);
            }

            this.projectileSprite.paint(g);
        }

        // A scorched unit shows only the death sprite; its body, idle projectile and decorations
        // stay hidden until scorched clears.
        if (!this.scorched) {
            if (this.onScreen) {
                this.sprite.paint(g);
                this.bodySprite.paint(g);
                int bodyX = this.bodySprite.sprite.getX();
                int bodyY = this.bodySprite.sprite.getY();
                // Decorations are drawn after the body so they sit on top: hats from tier 1 to 4,
                // masks for kind 1 at tiers 2 and 3 and for every tier-4 unit, and the badge only
                // at tier 5.
                switch (this.tier) {
                    case 0:
                    default:
                        break;
                    case 1:
                        drawHat(g, bodyX, bodyY, 1);
                        break;
                    case 2:
                        drawHat(g, bodyX, bodyY, 1);
                        if (this.unitKind == 1) {
                            this.drawMask(g, bodyX, bodyY, 2);
                        }
                        break;
                    case 3:
                        drawHat(g, bodyX, bodyY, 2);
                        if (this.unitKind == 1) {
                            this.drawMask(g, bodyX, bodyY, 0);
                        }
                        break;
                    case 4:
                        drawHat(g, bodyX, bodyY, 2);
                        this.drawMask(g, bodyX, bodyY, 1);
                        break;
                    case 5:
                        // The badge shows frame 1 when facing up and frame 0 in the other
                        // directions.
                        if (this.state == 2) {
                            this.badgeSprite.setFrame(1);
                        } else {
                            this.badgeSprite.setFrame(0);
                        }

                        if (this.state != 4) {
                            this.badgeSprite.setPosition2(this.sprite.sprite.getX() + badgeOffsets[frame][0] + 1, this.sprite.sprite.getY() - badgeOffsets[frame][1] + 2);
                        } else {
                            this.badgeSprite.setPosition2(this.sprite.sprite.getX() - (this.badgeSprite.sprite.getWidth() + badgeOffsets[frame][0] - this.sprite.sprite.getWidth()) - 2, this.sprite.sprite.getY() - badgeOffsets[frame][1] + 2);
                        }

                        this.badgeSprite.paint(g);
                }
            }
        } else {
            if (this.onScreen) {
                this.deathSprite.setPosition2(this.sprite.sprite.getX() + 1, this.sprite.sprite.getY() - 10);
                this.deathSprite.paint(g);
            }

            // The death sprite animates for 10 ticks, then holds until tick 20, when scorched clears.
            if (this.scorched) {
                ++this.scorchTicks;
                if (this.scorchTicks < 10) {
                    this.deathSprite.nextFrame();
                }

                if (this.scorchTicks >= 20) {
                    this.scorchTicks = 0;
                    this.scorched = false;
                }
            }
        }

        if (this.healing && this.onScreen) {
            GameView.fontA.setPosition2(this.bodySprite.sprite.getX(), this.bodySprite.sprite.getY() - 18);
            GameView.fontA.paint(g);
        }

        if (this.showingHit) {
            // Restore the animation state that was overridden for the hit pose.
            this.sprite.setFrames(savedFrames);
            this.sprite.setFrame(savedFrameIndex);
            this.bodySprite.setFrame(savedBodyFrame);
            ++this.hitFrame;
            // hitFrame counts draws, so the flash lasts blinkFrames + 1 draws (7 with the default
            // 6) unless the attack-tick reset above holds it back.
            if (this.hitFrame > blinkFrames) {
                this.showingHit = false;
                this.hitFrame = 0;
            }
        }

    }

    /**
     * Anchor 0 places the image's top-left corner at the point given, offset here from the body
     * layer; types other than 1 and 2 draw nothing.
     */
    private static void drawHat(Graphics g, int x, int y, int type) {
        switch (type) {
            case 1:
                g.drawImage(GameView.tuzhuHat1, x - 3, y - 6, 0);
                break;
            case 2:
                g.drawImage(GameView.tuzhuHat2, x - 1, y - 1, 0);
        }

    }

    /**
     * Draws frame kind of fontB near the body layer for left, right and down facings; facing up
     * draws nothing.
     */
    private void drawMask(Graphics g, int x, int y, int kind) {
        switch (this.state) {
            case 2:
                return;
            case 4:
                GameView.fontB.setFrame(kind);
                GameView.fontB.setPosition2(x, y + 3);
                GameView.fontB.paint(g);
                break;
            case 32:
                GameView.fontB.setFrame(kind);
                GameView.fontB.setPosition2(x + 6, y + 3);
                GameView.fontB.paint(g);
                break;
            case 64:
                GameView.fontB.setFrame(kind);
                GameView.fontB.setPosition2(x + 3, y + 4);
                GameView.fontB.paint(g);
        }

    }

    /**
     * tickHeal runs on every call, even while frozen or scorched; the action switch runs only when
     * neither applies.
     */
    final void think(Unit[] enemies, Unit[] allies) {
        if (!this.frozen && !this.scorched) {
            ++this.tickCount;
            if (this.slowed) {
                // walkStep is passed as setAnimation's step, so a fog mine's slow sets it to 1 and a
                // hit sets it to 0 for this tick. It is restored to 2 after the switch.
                this.walkStep = 1;
                ++this.slowTicks;
                if (this.slowTicks > 120) {
                    this.slowTicks = 0;
                    this.slowed = false;
                }
            }

            if (this.showingHit) {
                this.walkStep = 0;
            }

            switch (this.action) {
                case 0:
                    if (this.isCrowded(allies)) {
                        // A crowded tower re-picks a direction every 2 ticks; otherwise it takes
                        // the tile direction every 4 ticks, keeping moveCommand in between.
                        if (this.tickCount % 2 == 0) {
                            this.moveCommand = Pathfinder.pickDirection(this.getCenterX(), this.getCenterY());
                        }
                    } else if (this.tickCount % 4 == 0) {
                        this.moveCommand = Pathfinder.tileDirection(this.getCenterX(), this.getCenterY());
                    }

                    this.setAnimation(this.moveCommand, this.walkStep, true, Pathfinder.passMap);
                    // Either alertNearby (a live unit from enemies within attackRange) or
                    // isSurrounded, called here with allies first, moves the tower to action 5.
                    this.alertNearby(enemies, this.attackRange);
                    if (this.isSurrounded(allies, enemies)) {
                        this.action = 5;
                    }
                    break;
                case 1:
                    // attackCounter runs 1 to 6: tick 1 picks the attack sequence for the facing,
                    // ticks 2 to 5 advance it, tick 4 strikes, and tick 6 returns to walk frames
                    // and action 5.
                    ++this.attackCounter;
                    if (this.attackCounter == 1) {
                        switch (this.state) {
                            case 2:
                                this.sprite.setTransform(0);
                                this.sprite.setFrames(this.attackSeqUp);
                                this.bodySprite.setTransform(0);
                                this.bodySprite.setFrame(this.upBodyFrame);
                                break;
                            case 4:
                                this.sprite.setTransform(2);
                                this.sprite.setFrames(this.attackSeqSide);
                                this.bodySprite.setTransform(2);
                                this.bodySprite.setFrame(this.sideBodyFrame);
                                break;
                            case 32:
                                this.sprite.setTransform(0);
                                this.sprite.setFrames(this.attackSeqSide);
                                this.bodySprite.setTransform(0);
                                this.bodySprite.setFrame(this.sideBodyFrame);
                                break;
                            case 64:
                                this.sprite.setTransform(0);
                                this.sprite.setFrames(this.attackSeqDown);
                                this.bodySprite.setTransform(0);
                                this.bodySprite.setFrame(0);
                        }
                    }

                    if (this.attackCounter > 1 && this.attackCounter < 6) {
                        this.sprite.nextFrame();
                    }

                    // At tick 4 the sequence sits at index 3, e.g. frame 12 facing down; kind 0
                    // deals its damage now, after checking that the target is present and alive.
                    if (this.attackCounter == 4) {
                        if (this.unitKind == 0) {
                            if (this.target != null && !this.target.dead) {
                                this.target.takeDamage(this.damage, false);
                            }
                        } else {
                            // A launch stores origin and per-draw velocity, and draw then moves
                            // and paints the shot. Example facing down with the target 14 px to
                            // the right: velX is 14 / 7 = 2 and velY is 7; integer division
                            // truncates, so 10 px gives velX 1.
                            this.projectileActive = true;
                            int dx = this.target.getCenterX() - this.getCenterX();
                            int dy = this.target.getCenterY() - this.getCenterY();
                            this.setProjectileTransform();
                            switch (this.state) {
                                case 2:
                                    this.projectileX = this.posX + 2;
                                    this.projectileY = this.posY - 12;
                                    this.projectileVelX = dx / this.projectileSteps;
                                    this.projectileVelY = -this.projectileSpeed;
                                    break;
                                case 4:
                                    this.projectileX = this.posX - 8;
                                    this.projectileY = this.posY - 4;
                                    this.projectileVelX = -this.projectileSpeed;
                                    this.projectileVelY = dy / this.projectileSteps;
                                    break;
                                case 32:
                                    this.projectileX = this.posX + this.offsetX + this.width - 8;
                                    this.projectileY = this.posY - 4;
                                    this.projectileVelX = this.projectileSpeed;
                                    this.projectileVelY = dy / this.projectileSteps;
                                    break;
                                case 64:
                                    this.projectileX = this.posX + 2;
                                    this.projectileY = this.posY + this.offsetY + this.height - 8;
                                    this.projectileVelX = dx / this.projectileSteps;
                                    this.projectileVelY = this.projectileSpeed;
                            }
                        }
                    }

                    // Clearing canAct makes action 5 wait before the next attack: 9 ticks once
                    // facing the target, since idleTicks must pass 8.
                    if (this.attackCounter == 6) {
                        this.attackCounter = 0;
                        this.setState(this.state);
                        this.canAct = false;
                        this.action = 5;
                    }
                    break;
                case 5:
                    // The target is re-chosen every tick; losing every candidate returns the tower
                    // to wander with canAct set and counters cleared.
                    this.chooseTarget(enemies);
                    if (this.target == null) {
                        this.action = 0;
                        this.idleTicks = 0;
                        this.canAct = true;
                        this.wandering = true;
                        this.retreatTicks = 0;
                    } else if (this.compareDistance(this.target, this.engageRange) < 0) {
                        // The tower first turns to face the target; the zero-distance check lets
                        // it attack when both centers coincide.
                        if (this.getDirectionTo(this.target) != this.state && this.distanceSquaredTo(this.target.getCenterX(), this.target.getCenterY()) != 0) {
                            this.setAnimation(this.getDirectionTo(this.target), this.walkStep, true, Pathfinder.passMap);
                        } else if (this.canAct) {
                            this.action = 1;
                        } else {
                            ++this.idleTicks;
                            if (this.idleTicks > 8) {
                                this.canAct = true;
                                this.idleTicks = 0;
                            }
                        }
                    } else if (this.compareDistance(this.target, 16) < 0) {
                        this.moveCommand = Pathfinder.pickDirectionTo(this.getCenterX(), this.getCenterY(), this.target.getCenterX(), this.target.getCenterY());
                        this.setAnimation(this.moveCommand, this.walkStep, true, Pathfinder.mapData);
                    } else {
                        if (this.isCrowded(allies)) {
                            this.moveCommand = Pathfinder.pickDirection(this.getCenterX(), this.getCenterY());
                        } else if (this.targetChanged) {
                            this.moveCommand = Pathfinder.pickDirectionWithMap(this.getCenterX(), this.getCenterY(), this.target.getCenterX(), this.target.getCenterY(), Pathfinder.passMap);
                        } else if (this.tickCount % 16 == 0) {
                            this.moveCommand = Pathfinder.pickDirectionWithMap(this.getCenterX(), this.getCenterY(), this.target.getCenterX(), this.target.getCenterY(), Pathfinder.passMap);
                        }

                        this.setAnimation(this.moveCommand, this.walkStep, true, Pathfinder.passMap);
                    }

                    // Cleared after use so only the tick right after chooseTarget switches targets
                    // gets the immediate re-path.
                    this.targetChanged = false;
                    break;
            }

            this.walkStep = 2;
        } else if (this.frozen) {
            ++this.freezeTicks;
            // Frozen units take 30 damage past armor on freeze ticks 10, 20, 30, 40 and 50, 150 in
            // all, and thaw on tick 52.
            if (this.freezeTicks % 10 == 0) {
                this.takeDamage(30, true);
            }

            if (this.freezeTicks > 51) {
                this.freezeTicks = 0;
                this.frozen = false;
            }
        }

        this.tickHeal();
    }

    /**
     * Turns the projectile image to the facing with standard Sprite transforms: ROT270 (6) up,
     * MIRROR (2) left, NONE (0) right, ROT90 (5) down.
     */
    private void setProjectileTransform() {
        switch (this.state) {
            case 2:
                this.projectileSprite.setTransform(6);
                break;
            case 4:
                this.projectileSprite.setTransform(2);
                break;
            case 32:
                this.projectileSprite.setTransform(0);
                break;
            case 64:
                this.projectileSprite.setTransform(5);
        }

    }

}
