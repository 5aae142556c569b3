/*
 * Runs one hero unit on top of Unit. Each tick, think() steps a state machine keyed by the
 * inherited action code: it moves through Pathfinder and times damage with attackCounter,
 * moveCounter and waitCounter. draw() then paints the main sprite, a body sprite placed from
 * frameOffsets, and weapon or effect sprites chosen by the same action and counters. The
 * constructor wires the static frame tables into inherited sequence fields. setImages must run
 * before actions 7 or 8, which use effectSprite and weaponSprite, and setLeader before action 15.
 * A windup hold runs as actions 8, 14, 13 and then back to 5.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Hero extends Unit {

	// effect sprite
	private AnimatedSprite effectSprite;

	// sequences
	private static int[] idleSequence = {0, 1, 2, 3, 4, 5};

	// frame offsets
	private static int[][] frameOffsets =
		{{9, -1}, {9, 0}, {10, -2}, {13, -1}, {15, 0}, 
		{14, -2}, {10, -3}, {10, -2}, {11, -4}, {9, -3},
		{9, 4}, {10, 1}, {9, 22}, {10, -4}, {26, -3},
		{22, 1}, {31, 4}, {11, -1}, {11, -5}, {10, -13}, 
		{0, 0}, {0, 0}};

	// body sequences
	private static int[] sideFrames = {6, 6, 7, 7, 6, 6, 8, 8};
	/**
	 * The constructor stores this as frameSeqDown, which supplies the starting frames and the
	 * frames draw shows during a hit; its values 0 to 2 also index frameOffsets.
	 */
	private static int[] sideIndexes = {0, 0, 1, 1, 0, 0, 2, 2};
	private static int[] backFrames = {3, 3, 4, 4, 3, 3, 5, 5};

	// attack sequences
	private static int[] leftFrames = {17, 17, 18, 18, 18};
	private static int[] frontFrames = {9, 9, 10, 10, 10};
	private static int[] rightFrames = {13, 13, 14, 14, 14};

	// misc
	private static int[] upFrames = {18, 18, 18, 18, 18, 18, 18, 18, 19, 19, 19};
	/**
	 * These sequences serve setFrameSet: the 11-entry ones are heavy swings, advanced ten times
	 * (moveCounter 2 to 11), and the 10-entry ones are windups, advanced nine times (waitCounter 2
	 * to 10), so each ends on its last entry.
	 */
	private static int[] downFrames = {9, 9, 9, 9, 9, 9, 9, 9, 11, 11, 11};
	private static int[] hitFrames = {13, 13, 13, 13, 13, 13, 13, 13, 14, 14, 14};
	private static int[] deathFrames = {17, 17, 17, 17, 17, 17, 17, 17, 18, 19};
	private static int[] castFrames = {9, 9, 9, 9, 9, 9, 9, 9, 10, 12};
	private static int[] bowFrames = {13, 13, 13, 13, 13, 13, 13, 13, 15, 16};

	// range
	private static int engageRange = 44;

	// sequence shown while holding a target
	private static int[] restFrames = {20, 20, 20, 21, 21, 21};

	// step movement after a hold
	private int stepCount;
	/**
	 * Action 14 splits the deltas into thirds for action 13; a delta of 10 gives steps of 3 on
	 * three ticks and a remainder of 1, and -10 gives -3 and -1, so the total is kept.
	 */
	private int stepX;
	private int stepY;
	private int remainderX;
	private int remainderY;

	// unit to follow
	private GameScreen leader;

	// constructor
	public Hero(Image heroImage, Image bodyImage, int heroLevel) {
		sprite = new AnimatedSprite(heroImage, 31, 26);
		offsetX = 7;
        	offsetY = 10; 
		width = 16;
		height = 16;
		// Starts the sort offset at offsetY; actions 8 and 13 later raise and lower it by 2.
		sprite.sortOffset = offsetY;
		frameSeqUp = sideFrames;
		frameSeqDown = sideIndexes;
		frameSeqSide = backFrames;
		attackSeqUp = leftFrames;
		attackSeqDown = frontFrames;
		attackSeqSide = rightFrames;
		idleSeq = upFrames;
		hitSeq = downFrames;
		deathSeq = hitFrames;
		spawnSeq = deathFrames;
		fireSeq = castFrames;
		castSeq = bowFrames;
		sprite.setFrames(frameSeqDown);
		// Direction codes match Pathfinder: 2 up, 4 left, 32 right, 64 down.
		state = 64;			
		loadLayerSize();
		// create body sprite
		bodySprite = new AnimatedSprite(bodyImage, 16, 16);
		bodySprite.setFrames(idleSequence);
		unitType = 0;
		setUnitType(0);
		walkStep = 2;
		// Skill 2 selects the windup hold (action 8) as the special move in action 5.
		skill = 2; 
		kindId = 2;
	}

	// set the unit to follow
	final void setLeader(GameScreen leader) { 
		this.leader = leader;
	}

	// set hero's images
	final void setImages(Image loadEffectImage, Image loadWeaponImage) {
		effectSprite = new AnimatedSprite(loadEffectImage, 13, 13);
		weaponSprite = new AnimatedSprite(loadWeaponImage, 21, 21);
		// The weapon cycles frames 0, 1, 2 twice over eight draws, matching the counters 1 to 8 in
		// which draw paints it.
		weaponSprite.setFrames(new int[] {0, 0, 1, 1, 2, 2, 0, 0});
	}

	// set hero's behaviour mode
	final void setAiMode(int mode) {
		aiMode = mode;
		// Mode 0 only redirects actions 0, 4 and 6 to 15 (follow leader); any other running
		// action, such as an attack, is left to finish.
		switch (aiMode) {
			case 0: switch (action) {
					case 0:
					case 4:
					case 6:
						action = 15;
						break;
					default: 
						break; 
					} 
				// Mode 0 returns without touching the ranges or speed that mode 1 raises.
				return;
			// Mode 1 widens the ranges and speed, then action 4 marches with alerts toward enemies
			// within attackRange.
			case 1: action = 4;
				super.attackRange = 63;
				sightRange = 90;
				speed = 3;
				break;
			default: break; 
		}
	}

	// set hero's stats for the given type
	final void setUnitType(int heroType) {
		// Any type other than 0, 1 or 2 keeps the current stats and only changes unitType, which
		// draw uses to choose the overlay icon.
		unitType = heroType;
		switch (heroType) {
			case 0: health = 260;
				maxHealth = 260;
				damage = 17;
				armor = 10;	
				return;
			case 1: health = 560;
				maxHealth = 560;
				damage = 35;
				armor = 20;
				return;
			case 2: health = 960;
				maxHealth = 960;
				damage = 80;
				armor = 40;
				break;
			default: break;
		}
	}

	// update hero's behaviour
	final void think(Unit[] enemies, Unit[] couldBeHeros) {

		// tickCount paces path updates: every 16 ticks in action 5, every 17 in action 6 and every
		// 4 in action 15.
		tickCount++;
		// stand still while showing the hit
		if (showingHit) {walkStep = 0;}
		switch (action) {	
			case 0: break; 	
			// Plain swing: tick 1 picks the frames, ticks 2 to 4 advance them, tick 3 deals
			// damage, tick 5 returns to action 5.
			case 1: attackCounter++;
				// first frame of attack
				if (attackCounter == 1) {
					// set to frame seq used for attack
					setFrameSet(0);
				}
				// attack frames
				if (attackCounter > 1 && attackCounter < 5) {
					sprite.nextFrame();
				}
				// apply damage if in range
				if (attackCounter == 3 && target != null && !target.dead) {
					target.takeDamage(damage, false);
				} 
				// reset after attack animation is finished
				if (attackCounter == 5) {
					attackCounter = 0;
					setState(state);
					action = 5;
					// With canAct false, action 5 counts idleTicks until it passes 10, so 11 ticks
					// pass before the next swing.
					canAct = false;
				}
				break;
			case 4: alertNearby(enemies, super.attackRange);
				// keep marching
				setAnimation(0, walkStep, 
						true, Pathfinder.passMap);
				if (isSurrounded(couldBeHeros, enemies)) {action = 5;}
				break;
			case 5: // move toward target unit
				chooseTarget(enemies);
				if (target == null) {
					// Setting wandering here lets the next fight open with the special move rather
					// than plain swings.
					if (aiMode == 0) {action = 4; wandering = true; retreatTicks = 0; canAct = true; idleTicks = 0;}
					else if (aiMode == 1) {action = 6; canAct = true; idleTicks = 0; wandering = true; retreatTicks = 0;}
					break;
				}
				// see if the target is in sword range
				if (compareDistance(target, engageRange) < 0) {
					// When the target is close but the hero faces another way, it steps toward it
					// to turn before any swing; an exactly shared center skips this.
					if (getDirectionTo(target) != state &&
					    distanceSquaredTo(target.getCenterX(),
					    target.getCenterY()) != 0) {
						setAnimation(getDirectionTo(target),
						walkStep, true, Pathfinder.passMap);
					} else {
						if (canAct) {
							// skill picks the special move: 1 allows a heavy swing, 2 allows a
							// windup hold; until wandering is set, plain swings are used and
							// retreatTicks counts them (5 or 9 before a special).
							switch (skill) {
								case 0: action = 1; 
									break;
								case 1: if (wandering) {
										action = 7;
									} else {
										action = 1;
										retreatTicks++;
										if (retreatTicks > 4) {wandering = true; retreatTicks = 0;}
									}
									break;
								case 2: if (wandering) {
										if (compareDistance(target, engageRange) < 0) {
											action = 8;
										} else {
											action = 1;
										}
									} else {
										action = 1; 
										retreatTicks++;
										if (retreatTicks > 8) {wandering = true; retreatTicks = 0;}
									}
									break;
								default: break; 
							} 
						} else {
							idleTicks++;
							if (idleTicks > 10) {
								canAct = true; 
								idleTicks = 0; 
							} 
						} 
					} } else {
					// stay near the target
					if (compareDistance(target, 31) < 0) {
						// Within 31 pixels the hero heads straight at the target; when crowded it
						// picks a local sidestep; otherwise it re-plans on a target change or
						// every 16 ticks and else keeps the previous moveCommand.
						moveCommand = Pathfinder.pickDirectionTo(getCenterX(), getCenterY(),					
							  target.getCenterX(), target.getCenterY());
					} else 
					if (isCrowded(couldBeHeros)) {
						moveCommand = Pathfinder.pickDirection(getCenterX(), getCenterY());
					} else 
					if (targetChanged) {
						moveCommand = Pathfinder.pickDirectionWithMap(getCenterX(), getCenterY(), target.getCenterX(), target.getCenterY(), Pathfinder.passMap);
					} else 
					if (tickCount % 16 == 0) {
						moveCommand = Pathfinder.pickDirectionWithMap(getCenterX(), getCenterY(), target.getCenterX(), target.getCenterY(), Pathfinder.passMap);
					}
					setAnimation(moveCommand,
					walkStep, true, Pathfinder.passMap);
				} 
				break;
			case 6: // move toward the destination tile
				// Tile centers are tile*16+8, so tile 3 gives pixel 56; within 12 pixels it aims
				// straight, otherwise it re-plans every 17 ticks on mapData at walk step 1.
				if (compareToPoint((homeTileX << 4) + 8, (homeTileY << 4) + 8, 12) < 0) {
					moveCommand = Pathfinder.pickDirectionTo(getCenterX(), getCenterY(), (homeTileX << 4) +
									   8, (homeTileY << 4) + 8);
				} else if (tickCount % 17 == 0) {
					moveCommand = Pathfinder.pickDirectionWithMap(getCenterX(), getCenterY(), (homeTileX << 4) + 8, (homeTileY << 4) + 8, Pathfinder.mapData);
				}
				setAnimation(moveCommand, 1, true, Pathfinder.mapData);
				if (isAtTile(homeTileX, homeTileY)) {
					setState(64);
					action = 4;
				}
				alertNearby(enemies, super.attackRange);
				break;
			// Heavy swing: frames advance on ticks 2 to 11, damage lands on tick 11 and tick 12
			// ends it.
			case 7: moveCounter++;
				if (moveCounter == 1) {
					// set to frame seq used for attack
					setFrameSet(1);
				}
				// attack frames
				if (moveCounter > 1 && moveCounter < 12) {
					sprite.nextFrame();
				}
				// apply damage if in range
				if (moveCounter == 11 && target != null && !target.dead) {
					// Multiplying before dividing keeps the bonus: damage 17 gives 2040/100 = 20,
					// where 120/100 first would give 17.
					target.takeDamage(damage * 120/100, false);
				} 
				if (moveCounter == 12) {
					resetActions();
					action = 5;
					// Clearing wandering restarts the count of plain swings before the next
					// special.
					wandering = false;
				}
				break;
			// Windup: frames advance on ticks 2 to 10, and tick 11 either starts the hold or falls
			// back to action 5 when the target is gone, dead or already frozen.
			case 8: waitCounter++;
				if (waitCounter == 1) {
					setFrameSet(2);
				}
				if (waitCounter > 1 && waitCounter <= 10) {
					sprite.nextFrame();
				}
				if (waitCounter == 11) {
					if (target != null) {
						if (!target.dead && !target.frozen) {
							action = 14;
							savePosition();
							sprite.setTransform(0);
							sprite.setFrames(restFrames);
							alignTo(target);
							target.freeze();
							// Raising the sort offset by 2 is undone when action 13 ends.
							sprite.sortOffset = sprite.sortOffset + 2;
							wandering = false;
							waitCounter = 0;
						} else {
							resetActions();
							action = 5;
							wandering = false;
						}
					} else {
						resetActions();
						action = 5;
						wandering = false;
					};
				};
				break;
			// Ticks 1 to 3 move one third each; tick 4 moves the remainder and resumes pursuit.
			case 13: stepCount++; 
				if (stepCount >= 1 && stepCount <= 3) {
					move(stepX, stepY);
					break;
				}
				move(remainderX, remainderY);
				action = 5;
				setState(state);
				stepCount = 0;
				sprite.sortOffset = sprite.sortOffset - 2;
				break; 
			// The rest frames loop while the target lives and stays frozen; once it dies or thaws,
			// the hero turns the opposite way and shows windup frame 7 for the step movement.
			case 14: sprite.nextFrame();
				if (!target.dead) {
					if (target.frozen) {
						break;
					}
				}
				state = TileSprite.getOppositeDirection(state);
				setFrameSet(2);
				sprite.setFrame(7);
				action = 13;
				stepX = getDeltaX() / 3;
				stepY = getDeltaY() / 3;
				remainderX = getDeltaX() % 3;
				remainderY = getDeltaY() % 3;
				break;
			// When crowded, the sidestep is re-picked every second tick; otherwise the path to the
			// leader is re-planned every fourth tick.
			case 15: if (isCrowded(couldBeHeros)) {
					 if (tickCount % 2 == 0) {
						moveCommand =
						 Pathfinder.pickDirection(
						  getCenterX(),
						  getCenterY());
					 }
				} else if (tickCount % 4 == 0) {
					moveCommand = 
					 Pathfinder.pickDirectionWithMap(
					  getCenterX(), 
					  getCenterY(), 
					  leader.getCenterX(), 
					  leader.getCenterY(), 
					  Pathfinder.passMap);
				}
				setAnimation(
				 moveCommand, 
				 walkStep, 
				 true, 
				 Pathfinder.passMap);
				alertNearby(enemies, super.attackRange);
				// Following stops within 38 pixels of leader and the hero returns to marching.
				if (compareDistance(leader, 38) < 0) {
					action = 4;
				}
				break;
			default: break; 
		}
		// walkStep is forced to 0 during the hit and set to 2 after, so a hit freezes movement for
		// this tick only.
		if (showingHit) {
			walkStep = 2;
		}
		// Healing runs every tick, whatever the action.
		tickHeal();
	}

	// draw hero
	final void draw(Graphics g,	int[] origin) {
		// use sprite to draw hero
		int spriteFrame = sprite.getCurrentFrame();
		int xOffset = 0;
		int yOffset = 0;
		// The frames are saved so the hit display below can be undone at the end of draw.
		int[] savedFrames = sprite.frames;
		int savedFrameIndex = sprite.frameIndex;
		int savedBodyFrameIndex = bodySprite.frameIndex;
		// calculate offsets for attack frames
		switch (spriteFrame) {
			// Frame 12 shifts down 12 pixels, frame 16 shifts 8 toward the facing side, and rest
			// frames 20 and 21 shift 6 left.
			case 12: yOffset = 12;
				break;
			case 16: xOffset = (state == 4) ? -8 : 8;
				break;
			case 21:
			case 20: xOffset = -6;
				break;
			default: break; 
		}
		// During a hit, except while holding, winding up or going home, the hero shows
		// frameSeqDown with body frame 5, unless a swing is on counter 2 or 3, where the frames
		// stay and the blink count is reset.
		if (showingHit && action != 14 && action != 8 && action != 6) {
			if (attackCounter == 2 || attackCounter == 3) {
				if (hitFrame != 0) {
					hitFrame = 0;
				}
			} else
			{
				sprite.setFrames(frameSeqDown);
				bodySprite.setFrame(5);
				spriteFrame = 0;
			}
		}
		sprite.setPosition2(posX - origin[0] + xOffset,
			posY - origin[1] + yOffset);
		// place hero's body sprite
		if (state != 4) {
			bodySprite.setPosition2(sprite.sprite.getX() +
				frameOffsets[spriteFrame][0] - 2,
				sprite.sprite.getY() +
				frameOffsets[spriteFrame][1] - 3);
		} else {
			// Facing left mirrors the body's x across the sprite: frame 0 (offset 9) gives 31 - 9
			// - 16 + 4 = 10 pixels from the sprite's left edge.
			bodySprite.setPosition2(sprite.sprite.getX() + (sprite.sprite.getWidth() - frameOffsets[spriteFrame][0] - bodySprite.sprite.getWidth()) + 4, sprite.sprite.getY() + frameOffsets[spriteFrame][1] - 3);
		} if (onScreen) {
			sprite.paint(g);
			// The body and icon are hidden during the hold.
			if (action != 14) {
				bodySprite.paint(g);
				switch (unitType) {
					case 0: break;
					case 1: g.drawImage(GameView.iconBeijia,
							bodySprite.sprite.getX() - 3,
							bodySprite.sprite.getY() - 7, 0);
						break;
					case 2: g.drawImage(GameView.iconShijia,
							bodySprite.sprite.getX() - 2,
							bodySprite.sprite.getY() - 7, 0);
							break;
					default: break; 
				}
			} 
			switch (action) {
				// Draw follows think, so the weapon shows on counters 1 to 8, and the effect at 9
				// and 10 is pushed out by -3 and then 8.
				case 7: if (moveCounter >= 1 && moveCounter <= 8) {
						positionMarker();
						weaponSprite.paint(g);
						weaponSprite.nextFrame();
						break;
					} 
					if (moveCounter == 9) {
						placeEffect(-3);
						effectSprite.paint(g);
						break;
					}
					if (moveCounter == 10) {
						placeEffect(8);
						effectSprite.paint(g);
						break;
					}
					break;
				case 8: if (waitCounter >= 1 && waitCounter <= 8) {
						positionMarker();
						weaponSprite.paint(g);
						weaponSprite.nextFrame();
						break;
					};
					break;
				// Action 13 advances the frames an extra time and then falls through to default.
				case 13: sprite.nextFrame(); 
				default: break; }

			if (healing) {
				GameView.fontA.setPosition2(bodySprite.sprite.getX(),
								  bodySprite.sprite.getY() - 18);
				GameView.fontA.paint(g); }
		}
		// blink briefly when dealt damage
		if (showingHit) {
			sprite.setFrames(savedFrames);
			sprite.setFrame(savedFrameIndex);
			bodySprite.setFrame(savedBodyFrameIndex);
			hitFrame++;
			// hitFrame restarts at 0 on each hit, so the hit display ends after blinkFrames + 1
			// draws.
			if (hitFrame > blinkFrames) {
				showingHit = false;
				hitFrame = 0;
			}
		}
	}

	// setFrameSegi to attack animation based on unit's direction
	private void setFrameSet(int frameSegi) {
		// Picks the swing (0), heavy (1) or windup (2) frames by direction and sets the body
		// frame: 2 for up, 3 for either side and 4 for down; left reuses right's frames mirrored.
		switch (state) {
			case 2: sprite.setTransform(0);
					switch (frameSegi) {
						case 0: sprite.setFrames(attackSeqUp); 
							break;
						case 1: effectSprite.setTransform(Sprite.TRANS_ROT270);
							sprite.setFrames(idleSeq); 
							break;
						case 2: sprite.setFrames(spawnSeq); 
							break;
					default: break; 
				} bodySprite.setTransform(0);
					bodySprite.setFrame(2);
					break; 
			case 4: sprite.setTransform(Sprite.TRANS_MIRROR);
					switch (frameSegi) {
						case 0: sprite.setFrames(attackSeqSide); 
							break;
						case 1: effectSprite.setTransform(Sprite.TRANS_MIRROR);
							sprite.setFrames(deathSeq); 
							break;
						case 2: sprite.setFrames(castSeq); 
							break;
						default: break; 
					} bodySprite.setTransform(Sprite.TRANS_MIRROR);
					bodySprite.setFrame(3);
					break; 
			case 32: sprite.setTransform(0);
					switch (frameSegi) {
						case 0: sprite.setFrames(attackSeqSide); 
							break;
						case 1: effectSprite.setTransform(Sprite.TRANS_NONE);
							sprite.setFrames(deathSeq); 
							break;
						case 2: sprite.setFrames(castSeq); 
							break;
					default: break; 
				} bodySprite.setTransform(0);
					bodySprite.setFrame(3);
					break;
			case 64: sprite.setTransform(0);
					switch (frameSegi) {
						case 0: sprite.setFrames(attackSeqDown); 
							break;
						case 1: effectSprite.setTransform(Sprite.TRANS_ROT90);
							sprite.setFrames(hitSeq); 
							break;
						case 2: sprite.setFrames(fireSeq); 
							break;
					default: break; 
				} 
				bodySprite.setTransform(0);
				bodySprite.setFrame(4);
				break;
			default: break; 
		}
	}

	// resetActions at the end of attack
	private void resetActions() {
		waitCounter = 0;
		moveCounter = 0;
		setState(state);
	}

	// place effect object
	private void placeEffect(int fx_effect) {
		// Places the effect past the sprite on the facing side, and a larger fx_effect pushes it
		// farther: facing right with 8 gives x + 39.
		switch (state) {
			case 2: effectSprite.setTransform(Sprite.TRANS_ROT270);
				effectSprite.setPosition2(sprite.sprite.getX() + 9,
				sprite.sprite.getY() - 13 - fx_effect);
				break;
			case 4: effectSprite.setTransform(Sprite.TRANS_MIRROR);
				effectSprite.setPosition2(sprite.sprite.getX() - 13 - fx_effect,
				sprite.sprite.getY());
				break;
			case 32: effectSprite.setTransform(Sprite.TRANS_NONE);
				effectSprite.setPosition2(sprite.sprite.getX() + 31 + fx_effect,
				sprite.sprite.getY());
				break;
			case 64: effectSprite.setTransform(Sprite.TRANS_ROT90);
				effectSprite.setPosition2(sprite.sprite.getX() + 9,
				sprite.sprite.getY() + 31 + fx_effect);
				break;
			default: break;
		}
	}

	// position weaponSprite
	private void positionMarker() {
		weaponSprite.setPosition2(sprite.sprite.getX() - 2,
						   sprite.sprite.getY() - 20); 
	}

	// take damage
	final void takeDamage(int base, boolean directRoute) {
		// Spread is up to plus or minus base/4; base under 4 has no spread.
		int randomTool = base / 4 > 0 ? GameView.random.nextInt() % (base / 4) : 0;
		// A direct hit ignores armor and spread.
		if (directRoute) {
			hitAmount = base;
		} else {
			// add some randomness to incomming damage
			hitAmount = base - armor + randomTool;
			if (hitAmount < 0) {
				hitAmount = 0;
			}
		}
		showingHit = true;
		hitFrame = 0;
		health -= (hitAmount >= 0) ? hitAmount : 0;
		if (health <= 0) {
			dead = true;
			// do corner specific death
			if (action == 14 && target != null) {
				target.unfreeze();
			}
		}
	} 
}
