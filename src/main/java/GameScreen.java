/*
 * Models the player hero: save-game counters in stats, a static table of items placed on map
 * tiles, a table of troops deployed for battle, and an action state machine run once per tick.
 * performAction banks stamina toward level upgrades, handleAction places and picks up items, and
 * update picks targets, attacks and runs three timed skills. update and handleAction only set
 * counters, timers and flags; draw and paintEffects read them each frame to move the projectile,
 * deal area damage and paint effects. newGame or loadGame must run before anything reads stats,
 * and the effect, bubble and coin loaders must run before draw, paintEffects or endBattle use
 * those sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reuses the sprite, state, action, counter and health fields of Unit; the state values 2, 4, 32
 * and 64 act as facings that pick the sequences in setFrames, and 4 is drawn mirrored.
 */
public final class GameScreen extends Unit {
	/**
	 * Lets the key handling in action 0 run, then closes on any nonzero input; once closed it
	 * reopens after three ticks, so a held key acts on every fourth tick.
	 */
	boolean keyGateOpen;
	/**
	 * Counts ticks while keyGateOpen is false; it goes back to 0 when the gate reopens.
	 */
	private int idleCounter;
	/**
	 * Set when handleAction uses a stats[15] item to pay for a placement.
	 */
	boolean milkDrunk;
	/**
	 * stats[0] values that findWaveIndex matches; its result is the position in this table.
	 */
	private static int[] waveDays;
	/**
	 * computeMaxStamina adds these in order up to the current tier, so tier 2 adds 0 + 5 + 6 = 11.
	 */
	private static int[] tierBonuses;
	/**
	 * Stamina just before the latest deposit (action 3); a successful upgrade turns it into the
	 * net amount spent.
	 */
	private int pendingRefund;
	/**
	 * Amount of the latest deposit; a failed upgrade turns it into dig points.
	 */
	private int pendingCost;
	/**
	 * Set by checkUnlock; categories 3 and 4 in performAction offer upgrades only while it is
	 * true.
	 */
	boolean unlocked;
	/**
	 * Save-game counters, 44 entries, addressed by the fixed indices used throughout; loadGame
	 * stores the caller's array itself.
	 */
	int[] stats;
	/**
	 * Shared by all instances: 20 rows of {type, tileX, tileY}; type 0 marks a free row, and types
	 * 1 to 4 match the held counts in stats[27] to stats[30].
	 */
	static int[][] slots;
	/**
	 * True when the running action 12 removes the item on the tile rather than placing one.
	 */
	private boolean pickingUp;
	/**
	 * 13 rows of {type, armourTier, skillChoice, tileX, tileY}; type -1 marks a free row and 0
	 * marks the hero's own entry.
	 */
	int[][] tiles;
	/**
	 * 0 sends fire into the chase (action 5), 1 into the ranged attack (action 7), 2 into the
	 * lobbed shot (action 8); key 49 cycles it.
	 */
	int selectedWeapon;
	private int[] frameIndices;
	/**
	 * Distance handed to compareDistance when action 5 decides whether to strike or keep moving.
	 */
	private int targetRange;
	/**
	 * Radius for choosing a target in action 0; it is compared squared, so 63 gives 3969.
	 */
	private int detectRange;
	/**
	 * Set by computeMaxStamina; drinkMilk caps stamina at it.
	 */
	int maxStamina;
	int stamina;
	boolean meatEaten;
	/**
	 * Points spent by the skills on key 42; update adds one every 181 ticks, up to 10.
	 */
	int pulseCounter;
	int maxPulse;
	/**
	 * Ticks since the last pulse point was added.
	 */
	private int blinkTimer;
	/**
	 * Body-sprite offsets {x, y} for each frame of the main sprite; draw uses the final row for
	 * the hit pose.
	 */
	private static int[][] animOffsets;
	/**
	 * Shared between instances and filled by issueArrows.
	 */
	static int arrows;
	/**
	 * Copy of arrows taken by issueArrows for endBattle to read.
	 */
	private int arrowsIssued;
	/**
	 * Two-frame puff shown beside the hero after a ranged hit; draw advances dustFrame and clears
	 * the flag.
	 */
	private boolean dustActive;
	private int dustFrame;
	/**
	 * Eight-frame blast that paintEffects plays once the lobbed shot lands; it deals its damage on
	 * the second frame.
	 */
	private boolean impactActive;
	private int impactFrame;
	private AnimatedSprite dustSprite;
	private AnimatedSprite projectileSprite;
	private AnimatedSprite impactSprite;
	private boolean projectileActive;
	/**
	 * Map-space launch point of the lobbed shot.
	 */
	private int projStartX;
	private int projStartY;
	/**
	 * Pixels moved per step; the shot covers its distance in eight steps.
	 */
	private int projDx;
	private int projDy;
	/**
	 * Flight step from 0 to 8; it also indexes projectileArc.
	 */
	private int projStep;
	/**
	 * Lift above the straight path for each step, peaking at 25 px on step 4; the coin flight in
	 * draw reuses entries 0 to 7.
	 */
	private int[] projectileArc;
	/**
	 * Map-space centre of the blast.
	 */
	private int impactX;
	private int impactY;
	/**
	 * Enemies captured when the lobbed shot launches or when the action 10 skill reaches tick 15;
	 * set back to null once used.
	 */
	private Unit[] nearbyEnemies;
	/**
	 * Ticks into actions 9, 10 and 11; resetState sets it back to 0.
	 */
	private int actionTimer;
	/**
	 * setAnimation uses this run for skills 1 and 3 and frameRunB for skill 2.
	 */
	private int[] frameRunA;
	private int[] frameRunB;
	/**
	 * True from the first tick of a skill action until resetState.
	 */
	boolean skillActive;
	private AnimatedSprite[] bubbleSprites;
	/**
	 * Per bubble {countdown, times placed}; the starting countdowns 0, 2, 4 and 6 stagger their
	 * first appearance.
	 */
	private int[][] bubbleTimers;
	/**
	 * Whether each bubble has been placed yet during the current skill.
	 */
	private boolean[] bubbleActive;
	/**
	 * Last random cell used for a bubble, so the next placement can differ from it.
	 */
	private int bubbleDx;
	private int bubbleDy;
	/**
	 * Indices of enemies the action 10 skill has already hurt; -1 marks no entry.
	 */
	private int[] hitIndices;
	private AnimatedSprite[] coinSprites;
	/**
	 * Up to four passable tiles found by the action 11 ring search; a row counts as free only
	 * while both coordinates are 0.
	 */
	int[][] partSlots;
	/**
	 * Per-step pixel motion from the hero toward each part tile, one eighth of the gap.
	 */
	private int[][] partOffsets;
	/**
	 * Set when the action 11 skill finishes.
	 */
	boolean summonReady;
	/**
	 * Stamina deposited for each of the 10 performAction categories, waiting for an upgrade
	 * attempt.
	 */
	int[] bankedAmounts;
	/**
	 * One row per category and one cost per level; the category's level stat indexes the row.
	 */
	private static int[][] levelCosts;
	/**
	 * Per tier {maxHealth, damage, armor}, the same numbers setUnitType assigns.
	 */
	static int[][] tierConfigs;
	/**
	 * Radius of the rally rings in paintEffects, shrinking from 20 to 2.
	 */
	private int flashRadius;
	/**
	 * Starts the shrinking rings in paintEffects, which clears it when they end.
	 */
	boolean rallying;

	/**
	 * Builds sprites and animation tables only; stats stays null until newGame or loadGame, so
	 * members that read stats must wait for one of them.
	 */
	GameScreen(Image spriteImage, Image bodyImage) {
		this.tiles = new int[13][5];
		this.frameIndices = new int[]{0, 1, 2, 3};
		this.targetRange = 30;
		this.detectRange = 63;
		this.maxPulse = 10;
		this.projectileArc = new int[]{0, 10, 17, 22, 25, 22, 17, 10, 0, -5};
		this.frameRunA = new int[]{27, 28};
		this.frameRunB = new int[]{28, 29};
		this.bubbleTimers = new int[][]{{0, 0}, {2, 0}, {4, 0}, {6, 0}};
		this.bubbleActive = new boolean[4];
		this.bubbleDx = 5;
		this.bubbleDy = -1;
		this.hitIndices = new int[10];
		this.partSlots = new int[4][2];
		this.partOffsets = new int[4][2];
		this.bankedAmounts = new int[10];
		this.flashRadius = 20;
		// Frames are 22x20, while the hit box is 16x16, set 3 px right and 2 px down inside the
		// frame.
		this.sprite = new AnimatedSprite(spriteImage, 22, 20);
		this.offsetX = 3;
		this.offsetY = 2;
		this.width = 16;
		this.height = 16;
		this.sprite.sortOffset = this.offsetY;
		// Walk cycles hold each frame for two ticks, so the down cycle shows frames 0, 1, 0, 2.
		this.frameSeqUp = new int[]{6, 6, 7, 7, 6, 6, 8, 8};
		this.frameSeqDown = new int[]{0, 0, 1, 1, 0, 0, 2, 2};
		this.frameSeqSide = new int[]{3, 3, 4, 4, 3, 3, 5, 5};
		// Attack, ranged and lobbed sequences each begin on the facing's standing frame; setFrames
		// picks among them.
		this.attackSeqUp = new int[]{6, 13, 14};
		this.attackSeqDown = new int[]{0, 9, 10};
		this.attackSeqSide = new int[]{3, 11, 12};
		this.idleSeq = new int[]{6, 25, 25, 26, 26};
		this.hitSeq = new int[]{0, 21, 21, 22, 22};
		this.deathSeq = new int[]{3, 23, 23, 24, 24};
		this.spawnSeq = new int[]{6, 19, 19, 20};
		this.fireSeq = new int[]{0, 15, 15, 16};
		this.castSeq = new int[]{3, 17, 17, 18};
		this.sprite.setFrames(this.frameSeqDown);
		// 64 is the facing that uses the down sequences, matching frameSeqDown set above.
		this.state = 64;
		this.loadLayerSize();
		this.bodySprite = new AnimatedSprite(bodyImage, 18, 19);
		this.bodySprite.setFrames(this.frameIndices);
		// update also counts kindId up while canAct is false, so this field doubles as a cooldown
		// counter.
		this.kindId = 5;
		this.speed = 3;
		this.selectedWeapon = 0;
		this.skill = 0;
		// Same value as detectRange.
		this.sightRange = 63;
		// Marks all 13 deployment rows free.
		this.clearDeployments();
	}

	final void setLeader(GameScreen gs) {
	}

	final void issueArrows() {
		// Converts stats[31] into arrows at 100 per unit, capped at 999; e.g. 12 units give 1200,
		// capped to 999, and 999 / 100 = 9 units are removed, leaving 3.
		arrows = this.stats[31] * 100;
		if (arrows >= 999) {
			arrows = 999;
		}

		this.stats[31] -= arrows / 100;
		// endBattle reads this snapshot to hand the converted units back.
		this.arrowsIssued = arrows;
	}

	final void newGame() {
		this.stats = new int[44];
		this.stats[0] = 1;
		slots = new int[20][3];
		this.bankedAmounts = new int[10];
		// stats must exist first because setUnitType reads stats[13]; computeMaxStamina then reads
		// stats[38] and stats[39], both 0 here, giving 29.
		this.setUnitType(0);
		this.computeMaxStamina();
		// Starting charges: 40 for the ranged weapon (stats[34]) and 12 for the lobbed one
		// (stats[35]).
		this.stats[34] = 40;
		this.stats[35] = 12;
	}

	final void loadGame(int[] st, int[][] sl, int[] levels) {
		this.stats = st;
		slots = sl;
		this.bankedAmounts = levels;
		// stats[38] is the tier, so it must be 0 to 3 for setUnitType and for the tierBonuses
		// loop.
		this.setUnitType(this.stats[38]);
		this.computeMaxStamina();
		// computeMaxStamina refills stamina to the maximum, so the saved value in stats[43] is
		// restored after it.
		this.stamina = this.stats[43];
		this.checkUnlock();
	}

	final void computeMaxStamina() {
		this.maxStamina = 29;

		// Adds tierBonuses[0] through tierBonuses[stats[38]] to a base of 29, then 8 per
		// stats[39]; tier 3 with stats[39] = 2 gives 29 + 0 + 5 + 6 + 10 + 16 = 66.
		for (int i = 0; i < this.stats[38] + 1; ++i) {
			this.maxStamina += tierBonuses[i];
		}

		this.maxStamina += this.stats[39] << 3;
		// Raising the maximum also refills stamina to it.
		this.stamina = this.maxStamina;
	}

	final void loadEffectSprites(Image dustImg, Image projImg, Image impactImg) {
		// Dust frames are 10x10, projectile frames 8x8 (so +4 is the centre) and blast frames
		// 24x24 (so they are shifted 12 px when drawn).
		this.dustSprite = new AnimatedSprite(dustImg, 10, 10);
		this.dustSprite.setFrames(new int[]{0, 1});
		this.projectileSprite = new AnimatedSprite(projImg, 8, 8);
		this.projectileSprite.setFrames(new int[]{0, 1, 2, 3});
		this.impactSprite = new AnimatedSprite(impactImg, 24, 24);
		this.impactSprite.setFrames(new int[]{0, 0, 1, 1, 2, 2, 3, 3});
	}

	/**
	 * Four 15x40 bubbles with seven frames each, used by the action 10 skill in draw.
	 */
	final void loadBubbleSprites(Image img) {
		this.bubbleSprites = new AnimatedSprite[4];

		for (int i = 0; i < this.bubbleSprites.length; ++i) {
			this.bubbleSprites[i] = new AnimatedSprite(img, 15, 40);
			this.bubbleSprites[i].setFrames(new int[]{0, 1, 2, 3, 4, 5, 6});
		}

	}

	/**
	 * Four 22x33 coins, one for each part tile of the action 11 skill.
	 */
	final void loadCoinSprites(Image img) {
		this.coinSprites = new AnimatedSprite[4];

		for (int i = 0; i < this.coinSprites.length; ++i) {
			this.coinSprites[i] = new AnimatedSprite(img, 22, 33);
			this.coinSprites[i].setFrames(new int[]{0, 1, 2});
		}

	}

	/**
	 * Forces facing 32 with no mirroring and body frame 1; 1 and 3 use frameRunA, 2 uses
	 * frameRunB, and any other value leaves the frames unchanged.
	 */
	private void setAnimation(int animType) {
		this.state = 32;
		this.bodySprite.setTransform(0);
		this.sprite.setTransform(0);
		this.bodySprite.setFrame(1);
		switch (animType) {
			case 1:
			case 3:
				this.sprite.setFrames(this.frameRunA);
				return;
			case 2:
				this.sprite.setFrames(this.frameRunB);
			default:
		}
	}

	/**
	 * Adds 20 stamina capped at maxStamina and uses one stats[15]; 60 of 75 becomes 75, not 80.
	 * Nothing here checks that stats[15] is positive.
	 */
	final void drinkMilk() {
		this.stamina += 20;
		if (this.stamina > this.maxStamina) {
			this.stamina = this.maxStamina;
		}

		this.addStat(15, -1);
	}

	/**
	 * Returns the position of stats[0] in waveDays, or -1; 13 gives 2.
	 */
	final int findWaveIndex() {
		for (int i = 0; i < waveDays.length; ++i) {
			if (this.stats[0] == waveDays[i]) {
				return i;
			}
		}

		return -1;
	}

	private void earnSoil(int amount) {
		// Dig points gather in stats[42]; every fifth raises stats[41] (soil) by one; the remainder
		// before adding keeps the count exact, e.g. 3 stored plus 4 new gives (3 + 4) / 5 = 1.
		int leftover = this.stats[42] % 5;
		this.stats[42] += amount;
		int whole = (leftover + amount) / 5;
		this.addStat(41, whole);
	}

	/**
	 * This method only sets the flag and never clears it.
	 */
	final void checkUnlock() {
		if (this.stats[0] > 6) {
			this.unlocked = true;
		}

	}

	// 99999999 and 99999998 are the yes/no answers; 7 means nothing was handled
	final int performAction(int category, int action, int item) {
		// Action 3 deposits item stamina into the category's bank and records the stamina before
		// the deposit and the amount for the next action 1. Nothing here bounds item against
		// stamina, so the caller sets the amount.
		if (action == 3) {
			this.bankedAmounts[category] += item;
			this.pendingRefund = this.stamina;
			this.pendingCost = item;
			this.stamina -= item;
			return 7;
		}

		if (action == 2) {
			return this.bankedAmounts[category];
		}

		// Each category keeps its level in one stat: 1 in stats[37], 2 in [4], 3 in [5], 4 in [8],
		// 5 in [12], 6 in [11], 7 in [9], 8 in [13], 9 in [10]. Action 0 tells whether another
		// level can be bought, 1 tries to buy it from the bank, 4 gives the next cost and 5 the
		// current level; other actions fall through to 7.
		switch (category) {
			case 0:
				// Category 0 offers no upgrade and reports level 1.
				if (action == 0) {
					return 99999998;
				}
				if (action == 5) {
					return 1;
				}
				break;
			case 1:
				if (action == 0) {
					// Levels stop at 2 here, matching the two costs in this category's levelCosts
					// row; category 6 stops at 3 and category 9 at 1, matching their rows.
					return this.stats[37] < 2 ? 99999999 : 99999998;
				} else if (action == 1) {
					// A purchase needs the bank to cover the cost of the current level; 60 banked
					// at stats[37] = 0 meets the 55, while 50 does not.
					if (this.bankedAmounts[category] >= levelCosts[category][this.stats[37]]) {
						// Any surplus over the cost goes back to stamina; pendingRefund then
						// becomes the net spend (old stamina minus new), which is turned into
						// dig points. E.g. with 40 stamina, banking 30 against a cost of 25 leaves 15;
						// the 5 surplus brings it back to 15 + 5 = 20, and 40 - 20 = 20 points.
						this.stamina += (this.bankedAmounts[category] - levelCosts[category][this.stats[37]]);
						this.pendingRefund -= this.stamina;
						this.earnSoil(this.pendingRefund);
						// Emptying the bank and raising the level makes the next action 4 report
						// the following cost.
						this.bankedAmounts[category] = 0;
						this.addStat(37, 1);
						return 99999999;
					}
					// When the bank falls short, the last deposit still earns dig points, and the bank
					// is kept for a later attempt.
					this.earnSoil(this.pendingCost);
					return 99999998;
				} else if (action == 4) {
					return levelCosts[category][this.stats[37]];
				} else if (action == 5) {
					return this.stats[37];
				}
				break;
			case 2:
				if (action == 0) {
					return this.stats[4] < 2 ? 99999999 : 99999998;
				} else if (action == 1) {
					if (this.bankedAmounts[category] >= levelCosts[category][this.stats[4]]) {
						this.stamina += (this.bankedAmounts[category] - levelCosts[category][this.stats[4]]);
						this.pendingRefund -= this.stamina;
						this.earnSoil(this.pendingRefund);
						this.bankedAmounts[category] = 0;
						this.addStat(4, 1);
						return 99999999;
					}
					this.earnSoil(this.pendingCost);
					return 99999998;
				} else if (action == 4) {
					return levelCosts[category][this.stats[4]];
				} else if (action == 5) {
					return this.stats[4];
				}
				break;
			case 3:
				if (action == 0) {
					// Categories 3 and 4 also require unlocked.
					return this.stats[5] < 2 && this.unlocked ? 99999999 : 99999998;
				} else if (action == 1) {
					if (this.bankedAmounts[category] >= levelCosts[category][this.stats[5]]) {
						this.stamina += (this.bankedAmounts[category] - levelCosts[category][this.stats[5]]);
						this.pendingRefund -= this.stamina;
						this.earnSoil(this.pendingRefund);
						this.bankedAmounts[category] = 0;
						this.addStat(5, 1);
						return 99999999;
					}
					this.earnSoil(this.pendingCost);
					return 99999998;
				} else if (action == 4) {
					return levelCosts[category][this.stats[5]];
				} else if (action == 5) {
					return this.stats[5];
				}
				break;
			case 4:
				if (action == 0) {
					return this.stats[8] < 2 && this.unlocked ? 99999999 : 99999998;
				} else if (action == 1) {
					if (this.bankedAmounts[category] >= levelCosts[category][this.stats[8]]) {
						this.stamina += (this.bankedAmounts[category] - levelCosts[category][this.stats[8]]);
						this.pendingRefund -= this.stamina;
						this.earnSoil(this.pendingRefund);
						this.bankedAmounts[category] = 0;
						this.addStat(8, 1);
						return 99999999;
					}
					this.earnSoil(this.pendingCost);
					return 99999998;
				} else if (action == 4) {
					return levelCosts[category][this.stats[8]];
				} else if (action == 5) {
					return this.stats[8];
				}
				break;
			case 5:
				if (action == 0) {
					// Category 5 opens only once category 3 (stats[5]) has a level.
					if (this.stats[12] < 2 && this.stats[5] > 0) {
						return 99999999;
					}

					return 99999998;
				} else if (action == 1) {
					if (this.bankedAmounts[category] >= levelCosts[category][this.stats[12]]) {
						this.stamina += (this.bankedAmounts[category] - levelCosts[category][this.stats[12]]);
						this.pendingRefund -= this.stamina;
						this.earnSoil(this.pendingRefund);
						this.bankedAmounts[category] = 0;
						this.addStat(12, 1);
						return 99999999;
					}
					this.earnSoil(this.pendingCost);
					return 99999998;
				} else if (action == 4) {
					return levelCosts[category][this.stats[12]];
				} else if (action == 5) {
					return this.stats[12];
				}
				break;
			case 6:
				if (action == 0) {
					// Category 6 needs categories 3 and 4 both at level 2 and goes up to level 3.
					if (this.stats[11] < 3 && this.stats[5] == 2 && this.stats[8] == 2) {
						return 99999999;
					}

					return 99999998;
				} else if (action == 1) {
					if (this.bankedAmounts[category] >= levelCosts[category][this.stats[11]]) {
						this.stamina += (this.bankedAmounts[category] - levelCosts[category][this.stats[11]]);
						this.pendingRefund -= this.stamina;
						this.earnSoil(this.pendingRefund);
						this.bankedAmounts[category] = 0;
						this.addStat(11, 1);
						return 99999999;
					}
					this.earnSoil(this.pendingCost);
					return 99999998;
				} else if (action == 4) {
					return levelCosts[category][this.stats[11]];
				} else if (action == 5) {
					return this.stats[11];
				}
				break;
			case 7:
				if (action == 0) {
					// Category 7 needs category 4 (stats[8]) at level 1 or more.
					if (this.stats[9] < 2 && this.stats[8] > 0) {
						return 99999999;
					}

					return 99999998;
				} else if (action == 1) {
					if (this.bankedAmounts[category] >= levelCosts[category][this.stats[9]]) {
						this.stamina += (this.bankedAmounts[category] - levelCosts[category][this.stats[9]]);
						this.pendingRefund -= this.stamina;
						this.earnSoil(this.pendingRefund);
						this.bankedAmounts[category] = 0;
						this.addStat(9, 1);
						return 99999999;
					}
					this.earnSoil(this.pendingCost);
					return 99999998;
				} else if (action == 4) {
					return levelCosts[category][this.stats[9]];
				} else if (action == 5) {
					return this.stats[9];
				}
				break;
			case 8:
				if (action == 0) {
					// Category 8 needs category 5 at 2 and category 6 at 3; its level in stats[13]
					// also enables skills in setUnitType and key 51.
					if (this.stats[13] < 2 && this.stats[12] == 2 && this.stats[11] == 3) {
						return 99999999;
					}

					return 99999998;
				} else if (action == 1) {
					if (this.bankedAmounts[category] >= levelCosts[category][this.stats[13]]) {
						this.stamina += (this.bankedAmounts[category] - levelCosts[category][this.stats[13]]);
						this.pendingRefund -= this.stamina;
						this.earnSoil(this.pendingRefund);
						this.bankedAmounts[category] = 0;
						this.addStat(13, 1);
						return 99999999;
					}
					this.earnSoil(this.pendingCost);
					return 99999998;
				} else if (action == 4) {
					return levelCosts[category][this.stats[13]];
				} else if (action == 5) {
					return this.stats[13];
				}
				break;
			case 9:
				if (action == 0) {
					// Category 9 has a single level and needs category 7 at 2 and category 6 at 3.
					if (this.stats[10] < 1 && this.stats[9] == 2 && this.stats[11] == 3) {
						return 99999999;
					}

					return 99999998;
				} else if (action == 1) {
					if (this.bankedAmounts[category] >= levelCosts[category][this.stats[10]]) {
						this.stamina += (this.bankedAmounts[category] - levelCosts[category][this.stats[10]]);
						this.pendingRefund -= this.stamina;
						this.earnSoil(this.pendingRefund);
						this.bankedAmounts[category] = 0;
						this.addStat(10, 1);
						return 99999999;
					}
					this.earnSoil(this.pendingCost);
					return 99999998;
				} else if (action == 4) {
					return levelCosts[category][this.stats[10]];
				} else if (action == 5) {
					return this.stats[10];
				}
				break;
			default:
				break;
		}

		return 7;
	}

	/**
	 * Counts rows of slots with a nonzero type.
	 */
	static int countSlots() {
		int filled = 0;

		for (int i = 0; i < slots.length; ++i) {
			if (slots[i][0] != 0) {
				++filled;
			}
		}

		return filled;
	}

	/**
	 * Counts rows holding type 1 or 2.
	 */
	static int countMines() {
		int special = 0;

		for (int i = 0; i < slots.length; ++i) {
			if (slots[i][0] == 1 || slots[i][0] == 2) {
				++special;
			}
		}

		return special;
	}

	/**
	 * Only occupied rows match, so coordinates left behind in a freed row are ignored; -1 when
	 * nothing sits on the tile.
	 */
	static int findSlot(int tileX, int tileY) {
		for (int i = 0; i < slots.length; ++i) {
			if (slots[i][0] != 0 && slots[i][1] == tileX && slots[i][2] == tileY) {
				return i;
			}
		}

		return -1;
	}

	final int getResource27() {
		return this.stats[27];
	}

	private void addResource27(int amount) {
		this.stats[27] += amount;
	}

	final int getResource28() {
		return this.stats[28];
	}

	private void addResource28(int amount) {
		this.stats[28] += amount;
	}

	final int getResource29() {
		return this.stats[29];
	}

	private void addResource29(int amount) {
		this.stats[29] += amount;
	}

	final int getResource30() {
		return this.stats[30];
	}

	private void addResource30(int amount) {
		this.stats[30] += amount;
	}

	/**
	 * Counts rows of tiles not marked -1, including the hero's entry.
	 */
	final int countDeployed() {
		int filled = 0;

		for (int i = 0; i < this.tiles.length; ++i) {
			if (this.tiles[i][0] != -1) {
				++filled;
			}
		}

		return filled;
	}

	/**
	 * Only the type column is reset; the other columns keep old values until deployTroop or
	 * placeHero write over them.
	 */
	private void clearDeployments() {
		for (int i = 0; i < this.tiles.length; ++i) {
			this.tiles[i][0] = -1;
		}

	}

	/**
	 * Resets the action counters and skill state, rewinds the bubble and coin sprites (which
	 * loadBubbleSprites and loadCoinSprites must have created) and stops the rally rings.
	 */
	final void endBattle(Unit[] units) {
		this.resetActions();
		this.resetState();

		for (int i = 0; i < this.bubbleSprites.length; ++i) {
			this.bubbleSprites[i].setFrame(0);
		}

		for (int i = 0; i < this.coinSprites.length; ++i) {
			this.coinSprites[i].setFrame(0);
		}

		this.rallying = false;
		this.flashRadius = 20;
		this.pulseCounter = 0;

		// Surviving units hand their counters back as undeploy does: kindId 1 to stats[6], 2 to
		// stats[7], 3 to both, and unitType 1 or 2 to stats[32] or stats[33]. Dead units add to
		// stats[3], two for kindId 3.
		for (int i = 0; i < units.length; ++i) {
			if (!units[i].dead) {
				switch (units[i].kindId) {
					case 1:
						this.addValue6(1);
						switch (units[i].unitType) {
							case 1:
								this.addValue32(1);
								break;
							case 2:
								this.addValue33(1);
						}
						break;
					case 2:
						this.addValue7(1);
						switch (units[i].unitType) {
							case 1:
								this.addValue32(1);
								break;
							case 2:
								this.addValue33(1);
						}
						break;
					case 3:
						this.addValue7(1);
						this.addValue6(1);
						switch (units[i].unitType) {
							case 1:
								this.addValue32(1);
								break;
							case 2:
								this.addValue33(1);
						}
					default:
						break;
				}
			} else {
				switch (units[i].kindId) {
					case 1:
						this.addStat(3, 1);
						break;
					case 2:
						this.addStat(3, 1);
						break;
					case 3:
						this.addStat(3, 2);
						break;
					default:
						break;
				}
			}
		}

		// The deployment table is emptied only after results are counted, since the loop above
		// reads the units and not these rows.
		this.clearDeployments();
		// The inner subtraction cancels, so this adds arrows / 100 back to stats[31]; it
		// restores what issueArrows removed, e.g. 999 / 100 = 9 units.
		this.stats[31] += (this.arrowsIssued - (this.arrowsIssued - arrows)) / 100;
	}

	/**
	 * Moves the hero's entry to the tile, or claims the first free row when there is none
	 * (findHeroEntry gives -2); with no free row either, found is -1 and the write throws.
	 */
	final void placeHero(int tileX, int tileY) {
		int pendingIdx = this.findHeroEntry();
		int found = this.findFreeEntry();
		if (pendingIdx == -2) {
			this.tiles[found][0] = 0;
			this.tiles[found][3] = tileX;
			this.tiles[found][4] = tileY;
		} else {
			this.tiles[pendingIdx][3] = tileX;
			this.tiles[pendingIdx][4] = tileY;
		}
	}

	/**
	 * Fills the first free row; one must exist, because a -1 index throws.
	 */
	final void deployTroop(int type, int armourTier, int skillChoice, int tileX, int tileY) {
		int found = this.findFreeEntry();
		this.tiles[found][0] = type;
		this.tiles[found][1] = armourTier;
		this.tiles[found][2] = skillChoice;
		this.tiles[found][3] = tileX;
		this.tiles[found][4] = tileY;
	}

	/**
	 * Returns -2 rather than -1 so placeHero can tell no hero entry apart from no free row.
	 */
	final int findHeroEntry() {
		for (int i = 0; i < this.tiles.length; ++i) {
			if (this.tiles[i][0] == 0) {
				return i;
			}
		}

		return -2;
	}

	private int findFreeEntry() {
		for (int i = 0; i < this.tiles.length; ++i) {
			if (this.tiles[i][0] == -1) {
				return i;
			}
		}

		return -1;
	}

	final void undeploy(int tileX, int tileY) {
		int idx = this.findDeployment(tileX, tileY);
		// Removing a placed tile gives its counters back; findDeployment must succeed, or -1 throws.
		switch (this.tiles[idx][0]) {
			case 1:
				this.addValue6(1);
				break;
			case 2:
				this.addValue7(1);
				break;
			case 3:
				this.addValue7(1);
				this.addValue6(1);
			default:
		}

		// The hero entry (type 0) carries no armour tier, so only troops refund stats[32] or
		// stats[33].
		if (this.tiles[idx][0] != 0) {
			switch (this.tiles[idx][1]) {
				case 1:
					this.addValue32(1);
					break;
				case 2:
					this.addValue33(1);
			}
		}

		this.tiles[idx][0] = -1;
	}

	final int findDeployment(int tileX, int tileY) {
		for (int i = 0; i < this.tiles.length; ++i) {
			if (this.tiles[i][0] != -1 && this.tiles[i][3] == tileX && this.tiles[i][4] == tileY) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Tiers 0 to 3 set base health, damage and armour and refill health; any other tier changes
	 * only unitType.
	 */
	final void setUnitType(int tier) {
		this.unitType = tier;
		switch (tier) {
			case 0:
				this.maxHealth = 500;
				this.health = this.maxHealth;
				this.damage = 20;
				this.armor = 10;
				break;
			case 1:
				this.maxHealth = 900;
				this.health = this.maxHealth;
				this.damage = 30;
				this.armor = 15;
				break;
			case 2:
				this.maxHealth = 1400;
				this.health = this.maxHealth;
				this.damage = 55;
				this.armor = 35;
				break;
			case 3:
				this.maxHealth = 2000;
				this.health = this.maxHealth;
				this.damage = 80;
				this.armor = 60;
			default:
		}

		// A level in stats[13] turns skill 1 on so key 51 can cycle; this method only raises skill
		// and never sets it back to 0.
		if (this.stats[13] > 0) {
			this.skill = 1;
		}

	}

	/**
	 * 0 at level 0, else 4 plus 4 per level: level 1 gives 8 and level 2 gives 12.
	 */
	final int getTroopCapacity() {
		int level = this.stats[5];
		return level == 0 ? 0 : 4 + (level << 2);
	}

	/**
	 * stats[37] level 1 gives 3, level 2 gives 5, and any other value gives 0.
	 */
	final int getGoatCapacity() {
		switch (this.stats[37]) {
			case 1:
				return 3;
			case 2:
				return 5;
			default:
				return 0;
		}
	}

	/**
	 * Capacity minus both sums; it goes below 0 when stock exceeds capacity, as in 100 - 70 - 40 =
	 * -10.
	 */
	final int getFreeStorage() {
		return this.getStorageCapacity() - this.countStoredMaterials() - this.countStoredItems();
	}

	/**
	 * 50 per level of stats[4], so 0, 50 or 100.
	 */
	final int getStorageCapacity() {
		return this.stats[4] * 50;
	}

	/**
	 * Sums stats[16] to stats[25] and stats[36].
	 */
	final int countStoredMaterials() {
		int stat36 = stats[36];
		int stat16 = stats[16];
		int stat17 = stats[17];
		int stat18 = stats[18];
		int stat19 = stats[19];
		int stat20 = stats[20];
		int stat21 = stats[21];
		int stat22 = stats[22];
		int stat23 = stats[23];
		int stat24 = stats[24];
		int stat25 = stats[25];
		return stat16 + stat17 + stat18 + stat19 + stat20 + stat21 + stat22 + stat23 + stat24 + stat25 + stat36;
	}

	/**
	 * Sums stats[26] to stats[33] and stats[15], so arrow units, armour counters and stats[15]
	 * items all take storage.
	 */
	final int countStoredItems() {
		int stat26 = stats[26];
		int stat27 = stats[27];
		int stat28 = stats[28];
		int stat29 = stats[29];
		int stat30 = stats[30];
		int stat31 = stats[31];
		int stat32 = stats[32];
		int stat33 = stats[33];
		int stat15 = stats[15];
		return stat26 + stat27 + stat28 + stat29 + stat30 + stat31 + stat32 + stat33 + stat15;
	}

	/**
	 * index must be 0 to 43 to stay inside stats.
	 */
	final void addStat(int index, int value) {
		this.stats[index] += value;
	}

	final int getStat(int index) {
		return this.stats[index];
	}

	final int getValue5() {
		return this.stats[5];
	}

	final int getValue12() {
		return this.stats[12];
	}

	final int getValue11() {
		return this.stats[11];
	}

	final int getValue13() {
		return this.stats[13];
	}

	final int getValue6() {
		return this.stats[6];
	}

	final int getValue7() {
		return this.stats[7];
	}

	final void addValue6(int count) {
		this.stats[6] += count;
	}

	final void addValue7(int count) {
		this.stats[7] += count;
	}

	final int getValue32() {
		return this.stats[32];
	}

	final int getValue33() {
		return this.stats[33];
	}

	final void addValue32(int count) {
		this.stats[32] += count;
	}

	final void addValue33(int count) {
		this.stats[33] += count;
	}

	final boolean hasValue12() {
		return this.stats[12] != 0;
	}

	final boolean isValue12Two() {
		return this.stats[12] == 2;
	}

	final boolean isValue10One() {
		return this.stats[10] == 1;
	}

	/**
	 * True once all four rows hold a tile with both coordinates nonzero.
	 */
	private boolean isPartsComplete() {
		int filled = 0;

		for (int i = 0; i < this.partSlots.length; ++i) {
			if (this.partSlots[i][0] != 0 && this.partSlots[i][1] != 0) {
				++filled;
			}
		}

		return filled == 4;
	}

	/**
	 * Writes into the first row still at (0, 0); once four rows are filled, further tiles are
	 * ignored.
	 */
	private void addPart(int tileX, int tileY) {
		if (!this.isPartsComplete()) {
			for (int i = 0; i < this.partSlots.length; ++i) {
				if (this.partSlots[i][0] == 0 && this.partSlots[i][1] == 0) {
					this.partSlots[i][0] = tileX;
					this.partSlots[i][1] = tileY;
					return;
				}
			}
		}

	}

	/**
	 * Draws a full circle as a 360-degree arc inside a square 2r wide, centred on (cx, cy).
	 */
	private static void drawCircle(Graphics g, int cx, int cy, int radius) {
		g.drawArc(cx - radius, cy - radius, radius * 2, radius * 2, 0, 360);
	}

	/**
	 * Runs once per frame after update; advances the rally rings, target marker, lobbed shot,
	 * blast and the action 10 area damage, in map coordinates shifted by mapOffset.
	 */
	final void paintEffects(Graphics g, int[] mapOffset) {
		// A red ring of radius r and a yellow one at r - 1 shrink by one each frame; starting from
		// 20 they are drawn 18 times before reaching 2, where rallying clears.
		if (this.rallying) {
			int cx = this.sprite.sprite.getX() + this.offsetX + 8;
			int cy = this.sprite.sprite.getY() + this.offsetY + 8;
			if (this.flashRadius <= 2) {
				this.flashRadius = 20;
			}

			g.setColor(255, 0, 0);
			drawCircle(g, cx, cy, this.flashRadius);
			g.setColor(255, 255, 0);
			drawCircle(g, cx, cy, this.flashRadius - 1);
			--this.flashRadius;
			if (this.flashRadius == 2) {
				this.flashRadius = 20;
				this.rallying = false;
			}
		}

		if (this.target != null && !this.target.dead) {
			// Marks the live target with keyIcon centred above its body, bobbing 1 px as tickCount
			// % 4 / 2 runs 0, 0, 1, 1.
			g.drawImage(GameView.keyIcon, this.target.bodySprite.sprite.getX() + this.target.bodySprite.sprite.getWidth() / 2 - 4, this.target.bodySprite.sprite.getY() - 10 + this.tickCount % 4 / 2, 0);
		}

		if (this.impactActive) {
			// The 24x24 blast is centred on the impact point, hence the 12 px shift.
			this.impactSprite.setPosition2(this.impactX - 12 - mapOffset[0], this.impactY - 12 - mapOffset[1]);
			this.impactSprite.paint(g);
			this.impactSprite.nextFrame();
			++this.impactFrame;
			// On the blast's second frame, live enemies overlapping a 32x32 box centred on the
			// impact are scorched and take 250; clearing nearbyEnemies afterwards makes this
			// happen once per blast.
			if (this.impactFrame == 2) {
				this.padding[0] = this.impactX - 16;
				this.padding[1] = this.impactY - 16;
				this.padding[2] = 32;
				this.padding[3] = 32;
				if (this.nearbyEnemies != null) {
					for (int i = 0; i < this.nearbyEnemies.length; ++i) {
						if (!this.nearbyEnemies[i].dead && this.nearbyEnemies[i].overlapsBox(this.padding)) {
							this.nearbyEnemies[i].scorch();
							this.nearbyEnemies[i].takeDamage(250, false);
						}
					}
				}

				this.nearbyEnemies = null;
			}

			// The blast ends after its eighth frame.
			if (this.impactFrame > 7) {
				this.impactActive = false;
				this.impactFrame = 0;
			}
		}

		if (this.projectileActive) {
			// Each frame draws the shot at start plus step times delta, lifted by
			// projectileArc[step]; steps 0 to 8 give nine frames.
			this.projectileSprite.setPosition2(this.projStartX + this.projDx * this.projStep - mapOffset[0], this.projStartY + this.projDy * this.projStep - mapOffset[1] - this.projectileArc[this.projStep]);
			this.projectileSprite.paint(g);
			this.projectileSprite.nextFrame();
			++this.projStep;
			// After step 8 the blast starts at the sprite's centre (+4 on the 8x8 frame), turned
			// back into map coordinates by adding mapOffset.
			if (this.projStep > 8) {
				this.projStep = 0;
				this.projectileActive = false;
				this.impactActive = true;
				this.impactX = this.projectileSprite.sprite.getX() + mapOffset[0] + 4;
				this.impactY = this.projectileSprite.sprite.getY() + mapOffset[1] + 4;
			}
		}

		// fontA only animates here; draw positions and paints it.
		if (this.healing) {
			GameView.fontA.nextFrame();
		}

		switch (this.action) {
			case 10:
				// From actionTimer 25 until the skill ends at 50, each live enemy overlapping
				// padding (the 48x48 box from updateBounds) takes 200 once; hitIndices records it
				// so later frames skip it.
				if (this.actionTimer > 24 && this.nearbyEnemies != null) {
					for (int i = 0; i < this.nearbyEnemies.length; ++i) {
						boolean alreadyHit = false;

						for (int j = 0; j < this.hitIndices.length; ++j) {
							if (this.hitIndices[j] == i) {
								alreadyHit = true;
								break;
							}
						}

						if (!alreadyHit && !this.nearbyEnemies[i].dead && this.nearbyEnemies[i].overlapsBox(this.padding)) {
							this.nearbyEnemies[i].takeDamage(200, false);
							this.hitIndices[i] = i;
						}
					}
				}
				break;
			default:
				break;
		}

	}

	final void think(Unit[] selfArr, Unit[] playerArr) {
	}

	/**
	 * Walks at speed 4 on the given map only while idle; other actions ignore the input.
	 */
	final void onInput(int movement, int[] walkMap) {
		switch (this.action) {
			case 0:
				this.setAnimation(movement, 4, true, walkMap);
			default:
		}
	}

	/**
	 * Called each tick with the same itemType while placing, because action 12 reads it again when
	 * the placement completes.
	 */
	final void handleAction(int movement, int key, int itemType) {
		switch (this.action) {
			// Standing still with fire pressed toggles a placement on the current tile: an
			// occupied tile starts a pickup by setting pickingUp, otherwise an item is placed
			// for 5 stamina if one of that type is held.
			case 0:
				this.setAnimation(movement, this.speed, true, Pathfinder.mapData);
				// Keys 20 and 53 act as fire, as they do in update.
				if (key != 20 && key != 53) {
					return;
				}

				if (findSlot(this.getTileX(), this.getTileY()) >= 0) {
					this.pickingUp = true;
					this.action = 12;
					return;
				} else {
					int filled = 0;

					for (int i = 0; i < slots.length; ++i) {
						if (slots[i][0] != 0) {
							++filled;
						}
					}

					// Nothing happens when all 20 rows of slots are taken.
					if (filled == slots.length) {
						return;
					} else if (this.stamina > 4) {
						this.pickingUp = false;
						switch (itemType) {
							case 0:
								if (this.stats[27] > 0) {
									this.action = 12;
									this.addResource27(-1);
									this.stamina -= 5;
								}
								break;
							case 1:
								if (this.stats[28] > 0) {
									this.action = 12;
									this.addResource28(-1);
									this.stamina -= 5;
								}
								break;
							case 2:
								if (this.stats[29] > 0) {
									this.action = 12;
									this.addResource29(-1);
									this.stamina -= 5;
								}
								break;
							case 3:
								if (this.stats[30] > 0) {
									this.action = 12;
									this.addResource30(-1);
									this.stamina -= 5;
								}
						}

						return;
					} else if (this.stats[15] > 0) {
						this.milkDrunk = true;
						this.pickingUp = false;
						this.stamina += 20;
						--this.stats[15];
						switch (itemType) {
							case 0:
								if (this.stats[27] > 0) {
									this.action = 12;
									this.addResource27(-1);
									this.stamina -= 5;
								}
								break;
							case 1:
								if (this.stats[28] > 0) {
									this.action = 12;
									this.addResource28(-1);
									this.stamina -= 5;
								}
								break;
							case 2:
								if (this.stats[29] > 0) {
									this.action = 12;
									this.addResource29(-1);
									this.stamina -= 5;
								}
								break;
							case 3:
								if (this.stats[30] > 0) {
									this.action = 12;
									this.addResource30(-1);
									this.stamina -= 5;
								}
						}

						return;
					} else {
						return;
					}
				}
			// Action 12 starts the animation on tick 1 and completes on tick 4.
			case 12:
				++this.actionCounter;
				if (this.actionCounter == 1) {
					this.setAnimation(3);
				}

				if (this.actionCounter == 4) {
					if (!this.pickingUp) {
						int posX = this.getTileX();
						int posY = this.getTileY();
						// Slot types are itemType + 1, leaving 0 to mean free.
						int type = itemType + 1;
						int slotIdx = -1;

						for (int i = 0; i < slots.length; ++i) {
							if (slots[i][0] == 0) {
								slotIdx = i;
								break;
							}
						}

						if (slotIdx >= 0) {
							slots[slotIdx][0] = type;
							slots[slotIdx][1] = posX;
							slots[slotIdx][2] = posY;
						}
					} else {
						// The hero must still stand on the same occupied tile, since findSlot runs
						// again here and -1 would throw; slot types 1 to 4 return one item to
						// stats[27] to stats[30].
						switch (slots[findSlot(this.getTileX(), this.getTileY())][0]) {
							case 1:
								this.addResource27(1);
								break;
							case 2:
								this.addResource28(1);
								break;
							case 3:
								this.addResource29(1);
								break;
							case 4:
								this.addResource30(1);
						}

						slots[findSlot(this.getTileX(), this.getTileY())][0] = 0;
					}

					// setState restores the facing's walk frames after the animation.
					this.action = 0;
					this.actionCounter = 0;
					this.setState(this.state);
				}
			default:
		}
	}

	/**
	 * Called once per tick with candidate targets, the units the skills weigh and heal, a
	 * direction and a key code; advances timers, runs the action state machine, counts the
	 * cooldown and applies healing.
	 */
	final void update(Unit[] nearby, Unit[] units, int dir, int input) {
		++this.tickCount;
		// During the hit flash speed is 0 for this tick's movement and is put back to 3 at the
		// end.
		if (this.showingHit) {
			this.speed = 0;
		}

		// Every 181 ticks one pulse point is added, up to 10.
		++this.blinkTimer;
		if (this.blinkTimer > 180) {
			this.blinkTimer = 0;
			this.pulseCounter = this.pulseCounter == 10 ? 10 : this.pulseCounter + 1;
		}

		switch (this.action) {
			case 0:
				this.setAnimation(dir, this.speed, true, Pathfinder.heroPassMap);
				// Keeps the nearest live unit in the facing direction and within detectRange;
				// bestScore starts above 3969, so any unit passing the range test beats it, and
				// count only records that one was found.
				int bestIndex = 0;
				int bestScore = 500000;
				int count = 0;
				if (nearby != null) {
					for (int i = 0; i < nearby.length; ++i) {
						if (!nearby[i].dead && this.getDirectionTo(nearby[i]) == this.state && this.detectRange * this.detectRange > this.distanceSquaredTo(nearby[i].getCenterX(), nearby[i].getCenterY()) && bestScore > this.distanceSquaredTo(nearby[i].getCenterX(), nearby[i].getCenterY())) {
							bestIndex = i;
							bestScore = this.distanceSquaredTo(nearby[i].getCenterX(), nearby[i].getCenterY());
							++count;
						}
					}
				}

				this.target = count > 0 ? nearby[bestIndex] : null;
				// Fire only acts when a target was found this tick.
				if ((input == 20 || input == 53) && this.target != null) {
					switch (this.selectedWeapon) {
						case 0:
							this.action = 5;
							break;
						case 1:
							// The ranged weapon costs 2 stamina and one stats[34] charge; with too
							// little stamina, a stats[16] item adds 30 to pay for it and flags
							// meatEaten.
							if (this.stamina > 1) {
								if (this.stats[34] > 0) {
									this.action = 7;
									this.stamina -= 2;
									--this.stats[34];
								}
							} else if (this.stats[34] > 0 && this.stats[16] > 0) {
								--this.stats[16];
								this.action = 7;
								this.stamina = this.stamina + 30 - 2;
								--this.stats[34];
								this.meatEaten = true;
							}
							break;
						case 2:
							if (this.stamina > 2) {
								// Only one lobbed shot or blast can be in play at a time.
								if (this.stats[35] > 0 && !this.projectileActive && !this.impactActive) {
									this.action = 8;
									this.stamina -= 3;
									--this.stats[35];
								}
							} else if (this.stats[35] > 0 && !this.projectileActive && !this.impactActive && this.stats[16] > 0) {
								this.action = 8;
								--this.stats[35];
								this.stamina = this.stamina + 30 - 3;
								--this.stats[16];
								this.meatEaten = true;
							}
					}
				}

				if (this.keyGateOpen) {
					switch (input) {
						// Key 42 spends pulse points on the special chosen by skill: 6 for
						// action 9, 3 for action 10, and all 10 for action 11, the last only when
						// fewer than 9 weighted live units remain (kindId 3 counts double).
						case 42:
							switch (this.skill) {
								case 1:
									if (this.pulseCounter > 5) {
										this.action = 9;
										this.pulseCounter -= 6;
									}
									break;
								case 2:
									if (this.pulseCounter > 2) {
										this.action = 10;
										this.pulseCounter -= 3;
									}
									break;
								case 3:
									if (this.pulseCounter > 9) {
										int troopWeight = 0;

										for (int i = 0; i < units.length; ++i) {
											if (!units[i].dead) {
												switch (units[i].kindId) {
													case 1:
													case 2:
														++troopWeight;
														break;
													case 3:
														troopWeight += 2;
												}
											}
										}

										if (troopWeight < 9) {
											this.action = 11;
											this.pulseCounter = 0;
										}
									}
							}
							break;
						case 49:
							// Cycles 0, 1, 2, 0.
							this.selectedWeapon = (this.selectedWeapon + 1) % 3;
							break;
						case 51:
							// Cycles 1, 2, then 3 only when stats[13] is above 1, then back to 1;
							// skill 0 stays 0.
							switch (this.skill) {
								case 1:
									this.skill = 2;
									break;
								case 2:
									if (this.stats[13] > 1) {
										this.skill = 3;
									} else {
										this.skill = 1;
									}
									break;
								case 3:
									this.skill = 1;
							}
					}
				}

				if (this.keyGateOpen) {
					this.keyGateOpen = input == 0;
				} else {
					++this.idleCounter;
					if (this.idleCounter > 2) {
						this.keyGateOpen = true;
						this.idleCounter = 0;
					}
				}
				break;
			case 1:
				// Melee: tick 1 sets the attack frames, ticks 2 and 3 advance them, tick 3 deals
				// damage, and tick 4 starts the cooldown and returns to chasing.
				++this.attackCounter;
				if (this.attackCounter == 1) {
					this.setFrames(0);
				}

				if (this.attackCounter > 1 && this.attackCounter < 4) {
					this.sprite.nextFrame();
				}

				if (this.attackCounter == 3 && this.target != null && !this.target.dead) {
					this.target.takeDamage(this.damage, false);
				}

				if (this.attackCounter == 4) {
					this.canAct = false;
					this.resetActions();
					this.action = 5;
				}
				break;
			case 5:
				// Any directional input (2, 64, 4 or 32) drops the chase back to action 0.
				if (input != 2 && input != 64 && input != 4 && input != 32) {
					if (this.target == null) {
						this.chooseTarget(nearby);
						// With no target left, the hero goes idle.
						if (this.target == null) {
							this.action = 0;
						}
					} else if (this.target.dead) {
						this.chooseTarget(nearby);
					} else {
						// When compareDistance is negative the hero first turns to face the
						// target, then strikes once canAct allows.
						if (this.compareDistance(this.target, this.targetRange) < 0) {
							if (this.getDirectionTo(this.target) != this.state && this.distanceSquaredTo(this.target.getCenterX(), this.target.getCenterY()) != 0) {
								this.setAnimation(this.getDirectionTo(this.target), this.speed, true, Pathfinder.heroPassMap);
							} else if (this.canAct) {
								switch (this.selectedWeapon) {
									case 0:
										this.action = 1;
								}
							}
						} else {
							// Otherwise it heads straight at the target when compareDistance
							// against 31 is negative, uses pickDirection when crowded, and else
							// paths on heroPassMap when the target changed or every 16 ticks,
							// keeping the last moveCommand in between.
							if (this.compareDistance(this.target, 31) < 0) {
								this.moveCommand = Pathfinder.pickDirectionTo(this.getCenterX(), this.getCenterY(), this.target.getCenterX(), this.target.getCenterY());
							} else if (this.isCrowded(units)) {
								this.moveCommand = Pathfinder.pickDirection(this.getCenterX(), this.getCenterY());
							} else {
								if (this.targetChanged) {
									this.moveCommand = Pathfinder.pickDirectionWithMap(this.getCenterX(), this.getCenterY(), this.target.getCenterX(), this.target.getCenterY(), Pathfinder.heroPassMap);
								} else if (this.tickCount % 16 == 0) {
									this.moveCommand = Pathfinder.pickDirectionWithMap(this.getCenterX(), this.getCenterY(), this.target.getCenterX(), this.target.getCenterY(), Pathfinder.heroPassMap);
								}

								this.targetChanged = false;
							}

							this.setAnimation(this.moveCommand, this.speed, true, Pathfinder.heroPassMap);
						}
					}
				} else {
					this.action = 0;
				}
				break;
			case 7:
				// Ranged: ticks 2 to 4 advance frames, tick 4 deals 50 and starts the dust puff,
				// and tick 5 starts the cooldown and returns to idle.
				++this.moveCounter;
				if (this.moveCounter == 1) {
					this.setFrames(1);
				}

				if (this.moveCounter > 1 && this.moveCounter < 5) {
					this.sprite.nextFrame();
				}

				if (this.moveCounter == 4 && this.target != null && !this.target.dead) {
					this.dustActive = true;
					this.target.takeDamage(50, false);
				}

				if (this.moveCounter == 5) {
					this.canAct = false;
					this.resetActions();
					this.action = 0;
				}
				break;
			case 8:
				// Lobbed: same timing as the ranged attack, but tick 4 launches the shot from a
				// point chosen by facing toward the target's centre; the blast in paintEffects
				// does the damage.
				++this.waitCounter;
				if (this.waitCounter == 1) {
					this.setFrames(2);
				}

				if (this.waitCounter > 1 && this.waitCounter < 5) {
					this.sprite.nextFrame();
				}

				if (this.waitCounter == 4 && this.target != null) {
					int tx = this.target.getPosX() + 9;
					int ty = this.target.getPosY() + 8;
					switch (this.state) {
						case 2:
							this.projStartX = this.posX + 14;
							this.projStartY = this.posY - 8;
							break;
						case 4:
							this.projStartX = this.posX - 8;
							this.projStartY = this.posY - 8;
							break;
						case 32:
							this.projStartX = this.posX + 22;
							this.projStartY = this.posY - 8;
							break;
						case 64:
							this.projStartX = this.posX + 14;
							this.projStartY = this.posY;
							break;
						default:
					}

					// The projectile moves in 8 equal steps from start to target, e.g. a 96 px gap
					// gives 100/8 = 12 px per step, 96 px in all.
					this.projDx = (tx - this.projStartX + 4) / 8;
					this.projDy = (ty - this.projStartY + 4) / 8;
					this.projectileActive = true;
					this.nearbyEnemies = nearby;
				}

				if (this.waitCounter == 5) {
					this.canAct = false;
					this.resetActions();
					this.action = 0;
				}
				break;
			case 9:
				// Skill 1: tick 1 starts the animation, tick 12 advances it, and tick 21 starts
				// healing every live unit overlapping a 48x48 box around the hero, skipping kindId
				// 8 and 9 in units, then ends.
				++this.actionTimer;
				if (this.actionTimer == 1) {
					this.setAnimation(1);
					this.skillActive = true;
				}

				if (this.actionTimer == 12) {
					this.sprite.nextFrame();
				}

				if (this.actionTimer == 21) {
					this.updateBounds();
					// Healing runs only when both arrays are given.
					if (nearby != null && units != null) {
						for (int i = 0; i < nearby.length; ++i) {
							if (!nearby[i].dead && nearby[i].overlapsBox(this.padding)) {
								nearby[i].startHeal();
							}
						}

						for (int i = 0; i < units.length; ++i) {
							if (!units[i].dead && units[i].kindId != 8 && units[i].kindId != 9 && units[i].overlapsBox(this.padding)) {
								units[i].startHeal();
							}
						}
					}

					this.resetState();
				}
				break;
			case 10:
				// Skill 2: tick 15 sets the 48x48 box, captures the enemies and clears hitIndices;
				// paintEffects hits from tick 25, draw shows the hop and bubbles, and tick 50 ends
				// it and resets the bubbles.
				++this.actionTimer;
				if (this.actionTimer == 1) {
					this.setAnimation(2);
					this.skillActive = true;
				}

				if (this.actionTimer == 15) {
					this.sprite.nextFrame();
					this.updateBounds();
					if (nearby != null) {
						this.nearbyEnemies = nearby;
					}

					for (int i = 0; i < this.hitIndices.length; ++i) {
						this.hitIndices[i] = -1;
					}
				}

				if (this.actionTimer == 50) {
					this.resetState();

					for (int i = 0; i < 4; ++i) {
						this.bubbleTimers[i][1] = 0;
						this.bubbleActive[i] = false;
					}

					this.nearbyEnemies = null;
					for (int i = 0; i < this.hitIndices.length; ++i) {
						this.hitIndices[i] = -1;
					}
				}
				break;
			case 11:
				// Skill 3: tick 13 finds the part tiles, draw shows ticks 18 to 28, and tick 29
				// sets summonReady.
				++this.actionTimer;
				if (this.actionTimer == 1) {
					this.setAnimation(3);
					this.skillActive = true;
				}

				if (this.actionTimer == 13) {
					// search growing square rings around the player for passable tiles
					for (int ring = 1; ring < 8; ++ring) {
						// Ring r starts at (x - r, y + r); edge 0 runs along increasing x at y +
						// r, edge 1 along decreasing y at x + r, edge 2 along decreasing x at y -
						// r, and edge 3 along increasing y at x - r, covering 8r tiles, such as 8
						// for ring 1.
						int startX = this.getTileX();
						int startY = this.getTileY();
						int ringOffset = ring;
						startX -= ring;
						startY += ringOffset;
						// Works out to 2 times ring, such as 6 steps per edge for ring 3.
						int edgeLen = 1 + (ringOffset << 1) - 1;

						edges:
						for (int edge = 0; edge < 4; ++edge) {
							for (int step = 0; step < edgeLen; ++step) {
								switch (edge) {
									case 0:
										if (Pathfinder.isPassable(startX + step, startY, Pathfinder.passMap)) {
											this.addPart(startX + step, startY);
										}
										break;
									case 1:
										if (Pathfinder.isPassable(startX + edgeLen, startY - step, Pathfinder.passMap)) {
											this.addPart(startX + edgeLen, startY - step);
										}
										break;
									case 2:
										if (Pathfinder.isPassable(startX + edgeLen - step, startY - edgeLen, Pathfinder.passMap)) {
											this.addPart(startX + edgeLen - step, startY - edgeLen);
										}
										break;
									case 3:
										if (Pathfinder.isPassable(startX, startY - edgeLen + step, Pathfinder.passMap)) {
											this.addPart(startX, startY - edgeLen + step);
										}
								}

								// The search stops as soon as four tiles are held.
								if (this.isPartsComplete()) {
									break edges;
								}
							}
						}

						if (this.isPartsComplete()) {
							break;
						}
					}

					this.sprite.nextFrame();

					for (int i = 0; i < 4; ++i) {
						// The pixel gap divided by 8 lets eight flight steps span it; y adds 30
						// because draw starts the coins 30 px above the sprite.
						this.partOffsets[i][0] = (TileSprite.tileToPixel(this.partSlots[i][0]) - TileSprite.tileToPixel(this.getTileX())) / 8;
						this.partOffsets[i][1] = (TileSprite.tileToPixel(this.partSlots[i][1]) - TileSprite.tileToPixel(this.getTileY()) + 30) / 8;
					}
				}

				if (this.actionTimer == 29) {
					this.summonReady = true;
					this.resetState();
				}
			default:
		}

		// While canAct is false kindId counts up each tick; passing 5 restores canAct and resets
		// it to 0, so a cooldown begun from 0 takes six increments.
		if (!this.canAct) {
			++this.kindId;
			if (this.kindId > 5) {
				this.canAct = true;
				this.kindId = 0;
			}
		}

		if (this.showingHit) {
			this.speed = 3;
		}

		// tickHeal runs every tick, whatever the action.
		this.tickHeal();
	}

	/**
	 * Type 0 is the melee sequence (action 1), 1 the ranged one (action 7) and 2 the lobbed one
	 * (action 8), chosen per facing; facing 4 reuses the side sequences mirrored with transform 2,
	 * and the body takes the matching frame.
	 */
	private void setFrames(int type) {
		switch (this.state) {
			case 2:
				this.sprite.setTransform(0);
				switch (type) {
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
				this.bodySprite.setFrame(this.upBodyFrame);
				break;
			case 4:
				this.sprite.setTransform(2);
				switch (type) {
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
				this.bodySprite.setFrame(this.sideBodyFrame);
				break;
			case 32:
				this.sprite.setTransform(0);
				switch (type) {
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
				this.bodySprite.setFrame(this.sideBodyFrame);
				break;
			case 64:
				this.sprite.setTransform(0);
				switch (type) {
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

	/**
	 * Paints the hero with per-frame corrections; during a hit flash it swaps in a hit pose for
	 * this paint only and restores the saved frames afterwards.
	 */
	final void draw(Graphics g, int[] mapOffset) {
		int currentFrameIdx = this.sprite.getCurrentFrame();
		int offsetXDelta = 0;
		int offsetYDelta = 0;
		int[] savedFrames = this.sprite.frames;
		int savedFrameIdx = this.sprite.frameIndex;
		int savedBodyIdx = this.bodySprite.frameIndex;
		// Frames 12, 18 and 23 shift sideways, to the left when facing 4, and frame 24 sits 2 px
		// higher.
		switch (currentFrameIdx) {
			case 12:
				if (this.state == 4) {
					offsetXDelta = -4;
				} else {
					offsetXDelta = 4;
				}
				break;
			case 18:
				if (this.state == 4) {
					offsetXDelta = -1;
				} else {
					offsetXDelta = 1;
				}
				break;
			case 23:
				if (this.state == 4) {
					offsetXDelta = -3;
				} else {
					offsetXDelta = 3;
				}
				break;
			case 24:
				offsetYDelta = -2;
		}

		if (this.showingHit) {
			// Only actions 0, 1 and 5 use the hit pose; during strike ticks 2 and 3 it is skipped
			// and the blink held at its start, otherwise the down frames, body frame 3 and the
			// last animOffsets row are used.
			switch (this.action) {
				case 0:
				case 1:
				case 5:
					if (this.attackCounter == 2 || this.attackCounter == 3) {
						if (this.hitFrame != 0) {
							this.hitFrame = 0;
						}
						break;
					}

					this.sprite.setFrames(this.frameSeqDown);
					this.bodySprite.setFrame(3);
					currentFrameIdx = animOffsets.length - 1;
				default:
			}
		}

		this.sprite.setPosition2(this.posX - mapOffset[0] + offsetXDelta, this.posY - mapOffset[1] + offsetYDelta);
		switch (this.action) {
			case 10:
				// Skill 2 hop: ticks 16 to 18 lift the sprite 4, 8 and 12 px, tick 19 holds it at
				// 4 and tick 20 is back down.
				if (this.actionTimer > 15 && this.actionTimer < 19) {
					this.sprite.moveBy(0, -(this.actionTimer - 15) << 2);
				} else if (this.actionTimer > 18 && this.actionTimer < 21) {
					this.sprite.moveBy(0, -(20 - this.actionTimer) << 2);
				}
			default:
		}

		// The body follows the sprite by the frame's offset; for facing 4 the x offset is measured
		// from the sprite's right edge, mirroring it.
		if (this.state != 4) {
			this.bodySprite.setPosition2(this.sprite.sprite.getX() + animOffsets[currentFrameIdx][0], this.sprite.sprite.getY() - animOffsets[currentFrameIdx][1]);
		} else {
			this.bodySprite.setPosition2(this.sprite.sprite.getX() + (this.sprite.sprite.getWidth() - animOffsets[currentFrameIdx][0] - this.bodySprite.sprite.getWidth()), this.sprite.sprite.getY() - animOffsets[currentFrameIdx][1]);
		}

		// Dust, bubbles and coins only advance while painted, so their state holds still off
		// screen.
		if (this.onScreen) {
			this.bodySprite.paint(g);
			this.sprite.paint(g);
			if (this.dustActive) {
				// The puff moves 0 and then 2 px further out in the facing direction over its two
				// frames.
				int renderX = this.dustFrame << 1;
				switch (this.state) {
					case 2:
						this.dustSprite.setPosition2(this.posX - 1 - GameView.viewport[0], this.posY - 15 - GameView.viewport[1] - renderX);
						break;
					case 4:
						this.dustSprite.setPosition2(this.posX - 10 - GameView.viewport[0] - renderX, this.posY - GameView.viewport[1]);
						break;
					case 32:
						this.dustSprite.setPosition2(this.posX + 22 - GameView.viewport[0] + renderX, this.posY - GameView.viewport[1]);
						break;
					case 64:
						this.dustSprite.setPosition2(this.posX + 11 - GameView.viewport[0], this.posY + 20 - GameView.viewport[1] + renderX);
					default:
				}

				this.dustSprite.paint(g);
				++this.dustFrame;
				if (this.dustFrame > 1) {
					this.dustFrame = 0;
					this.dustActive = false;
				}
			}

			switch (this.action) {
				case 10:
					// Tick 21 restores the facing's frames after the hop.
					if (this.actionTimer == 21) {
						this.setState(this.state);
					}

					// From tick 22 to 49 each bubble counts down; at 0 it moves to a random cell,
					// waits 7 ticks and is placed at most 4 times. A signed int modulo 5 lies in
					// -4 to 4, so the cell is up to 24 px either way.
					if (this.actionTimer > 21 && this.actionTimer < 50) {
						for (int i = 0; i < this.bubbleTimers.length; ++i) {
							--this.bubbleTimers[i][0];
							if (this.bubbleTimers[i][0] <= 0 && this.bubbleTimers[i][1] < 4) {
								int prevDx = this.bubbleDx;
								int prevDy = this.bubbleDy;

								// pick a new spot that differs from the last one
								do {
									this.bubbleDx = GameView.random.nextInt() % 5;
									this.bubbleDy = GameView.random.nextInt() % 5;
								} while (this.bubbleDx == prevDx && this.bubbleDy == prevDy);

								this.bubbleSprites[i].setPosition2(this.sprite.sprite.getX() + this.bubbleDx * 6, this.sprite.sprite.getY() + 15 - 40 + this.bubbleDy * 6);
								this.bubbleTimers[i][0] = 7;
								this.bubbleActive[i] = true;
								++this.bubbleTimers[i][1];
							}
						}

						for (int i = 0; i < this.bubbleSprites.length; ++i) {
							if (this.bubbleActive[i] && this.bubbleTimers[i][1] < 4) {
								this.bubbleSprites[i].paint(g);
								this.bubbleSprites[i].nextFrame();
							}
						}
					}
					break;
				case 11:
					if (this.actionTimer >= 18 && this.actionTimer <= 25) {
						// Coins fly in steps 1 to 8 from 30 px above the sprite toward the part
						// tiles, lifted by projectileArc[0] to projectileArc[7].
						int flightStep = this.actionTimer - 17;

						for (int i = 0; i < 4; ++i) {
							this.coinSprites[i].setPosition2(this.sprite.sprite.getX() + this.partOffsets[i][0] * flightStep, this.sprite.sprite.getY() - 30 + this.partOffsets[i][1] * flightStep - this.projectileArc[this.actionTimer - 18]);
							this.coinSprites[i].paint(g);
						}
					}

					// Ticks 26 to 28 play three landing frames.
					if (this.actionTimer >= 26 && this.actionTimer <= 28) {
						if (this.actionTimer == 26) {
							// order by bottom edge so lower coins are drawn last
							for (int pass = 0; pass < this.coinSprites.length - 1; ++pass) {
								for (int i = 0; i < this.coinSprites.length - 1; ++i) {
									if (this.coinSprites[i].getSortY() > this.coinSprites[i + 1].getSortY()) {
										AnimatedSprite swap = this.coinSprites[i];
										this.coinSprites[i] = this.coinSprites[i + 1];
										this.coinSprites[i + 1] = swap;
									}
								}
							}
						}

						for (int i = 0; i < 4; ++i) {
							this.coinSprites[i].paint(g);
							this.coinSprites[i].nextFrame();
						}
					}
					break;
				default:
					break;
			}

			if (this.healing) {
				// The healing mark is drawn 18 px above the body.
				GameView.fontA.setPosition2(this.bodySprite.sprite.getX(), this.bodySprite.sprite.getY() - 18);
				GameView.fontA.paint(g);
			}
		}

		// Puts back the frames saved before the hit pose; the flash ends once hitFrame passes
		// Unit.blinkFrames.
		if (this.showingHit) {
			this.sprite.setFrames(savedFrames);
			this.sprite.setFrame(savedFrameIdx);
			this.bodySprite.setFrame(savedBodyIdx);
			++this.hitFrame;
			if (this.hitFrame > Unit.blinkFrames) {
				this.showingHit = false;
				this.hitFrame = 0;
			}
		}

	}

	final void setAiMode(int direction) {
	}

	/**
	 * With baseDamage 200 against armour 15, 185 plus a variance of -49 to 49 gives 136 to 234; a
	 * critical hit gives exactly 200. A result below 0 counts as 0.
	 */
	final void takeDamage(int baseDamage, boolean criticalFlag) {
		// No variance when baseDamage is below 4, since baseDamage / 4 is then zero; the
		// variance can be negative because nextInt() is signed, so it ranges over
		// roughly -(baseDamage/4 - 1) to +(baseDamage/4 - 1).
		int damageVariance = baseDamage / 4 > 0 ? GameView.random.nextInt() % (baseDamage / 4) : 0;
		if (criticalFlag) {
			this.hitAmount = baseDamage;
		} else {
			this.hitAmount = baseDamage - this.armor + damageVariance;
			if (this.hitAmount < 0) {
				this.hitAmount = 0;
			}
		}

		this.showingHit = true;
		this.hitFrame = 0;
		this.health -= this.hitAmount >= 0 ? this.hitAmount : 0;
		// The unit dies once health reaches 0 or less.
		if (this.health <= 0) {
			this.dead = true;
		}

	}

	/**
	 * Clears the three attack counters, and setState restores the facing's walk frames.
	 */
	private void resetActions() {
		this.attackCounter = 0;
		this.moveCounter = 0;
		this.waitCounter = 0;
		this.setState(this.state);
	}

	/**
	 * Also returns to action 0 and ends any skill.
	 */
	private void resetState() {
		this.setState(this.state);
		this.action = 0;
		this.skillActive = false;
		this.actionTimer = 0;
	}

	/**
	 * Sets padding to a 48x48 box centred on the hero for overlapsBox.
	 */
	private void updateBounds() {
		this.padding[0] = this.getCenterX() - 24;
		this.padding[1] = this.getCenterY() - 24;
		this.padding[2] = 48;
		this.padding[3] = 48;
	}

	static {
		waveDays = new int[]{3, 7, 13, 20, 27, 34, 40, 48, 58, 59, 60};
		tierBonuses = new int[]{0, 5, 6, 10};
		// 31 rows: frames 0 to 29 of the main sprite, then row 30 for the hit pose.
		GameScreen.animOffsets = new int[][]{{2, 11}, {2, 10}, {2, 10}, {0, 11}, {0, 10}, {0, 10}, {2, 11}, {2, 10}, {2, 10}, {2, 12}, {2, 10}, {0, 11}, {-2, 11}, {2, 11}, {2, 13}, {2, 12}, {3, 11}, {-1, 11}, {-1, 11}, {2, 11}, {2, 12}, {2, 12}, {2, 12}, {-4, 11}, {-1, 9}, {2, 12}, {2, 11}, {0, 9}, {0, 11}, {-1, 15}, {0, 11}};
		// One row for each category 0 to 9 of performAction.
		GameScreen.levelCosts = new int[][]{{0}, {55, 120}, {100, 200}, {300, 500}, {250, 350}, {400, 400}, {200, 300, 400}, {350, 350}, {700, 900}, {600}};
		GameScreen.tierConfigs = new int[][]{{500, 20, 10}, {900, 30, 15}, {1400, 55, 35}, {2000, 80, 60}};
	}
}
