/*
 * Runs one ranged troop per frame: think advances an action state machine (guard, engage and
 * shoot, special shots, return home, follow the leader), and draw paints the unit and then moves
 * and resolves any shot that think launched. The two methods share counters and flags. think sets
 * arrowFlying or sweepFlying and gets an origin and per-step vector from setEffectVector. Each
 * draw call then advances shotStep by one and checks hits, until advanceEffect ends the shot after
 * effectSteps draws. Plain and sweep attacks spend from the shared GameScreen.arrows pool, and
 * damage is dealt during drawing, not thinking.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Archer troop driven by the action state machine in think; draw also runs its projectile and
 * sweep effects.
 */
public final class Monster extends Unit
{
	private static int[] idleFrames = { 0, 1, 2, 3 };
	/**
	 * Indexed by the main sprite's current frame (0 to 11); each pair gives the body sprite's x
	 * offset and how far it sits above the main sprite, as used in draw.
	 */
	private static int[][] frameOffsets = { { 1, 14 }, { 2, 13 }, { 2, 13 }, { 1, 14 }, { 2, 13 }, { 2, 13 }, { 1, 14 }, { 1, 13 }, { 2, 13 }, { 1, 16 }, { 0, 14 }, { 2, 14 } };
	/**
	 * The constructor installs walkFrames, attackFrames and hurtFrames as frameSeqUp, frameSeqDown
	 * and frameSeqSide.
	 */
	private static int[] walkFrames = { 6, 6, 7, 7, 6, 6, 8, 8 };
	private static int[] attackFrames = { 0, 0, 1, 1, 0, 0, 2, 2 };
	private static int[] hurtFrames = { 3, 3, 4, 4, 3, 3, 5, 5 };
	/**
	 * deathX, deathY and deathZ become attackSeqUp, attackSeqDown and attackSeqSide, the
	 * three-frame sequences that prepareAttackPose plays for attacks.
	 */
	private static int[] deathX = { 6, 11, 11 };
	private static int[] deathY = { 0, 9, 9 };
	private static int[] deathZ = { 3, 10, 10 };
	/**
	 * Distance passed to compareDistance in action 5; inside it the unit stops chasing and turns
	 * or shoots.
	 */
	private int engageRange = 66;
	private AnimatedSprite effectSprite;
	private AnimatedSprite pierceSprite;
	private int effectX;
	private int effectY;
	/**
	 * effectRange is the per-step travel along the facing axis; effectSteps is how many draw calls
	 * a shot lasts and also the divisor for the cross-axis step.
	 */
	private int effectRange = 7;
	private int effectSteps = 7;
	private int effectDx;
	private int effectDy;
	/**
	 * Indices into targets that the current sweep has already hurt; -1 marks a free entry, and
	 * advanceEffect clears the list when the sweep ends.
	 */
	private int[] hitList = new int[10];
	/**
	 * Vertical arc added per effect step; eight entries cover shotStep 0..7, so effectSteps must
	 * stay at most 8.
	 */
	private static int[] effectOffsets = { 2, 4, 6, 8, 6, 4, 2, 0 };
	/**
	 * Enemy array captured when a sweep starts; draw reads it while the sweep flies.
	 */
	private Unit[] targets;
	private GameScreen leader;

	/**
	 * Starts facing down (state 64) with unit type 0 stats, walk step 3 and skill 2, so by default
	 * the special attack is the sweep.
	 */
	public Monster(Image spriteImage, Image bodyImage, int level, Image particle)
	{
		this.sprite = new AnimatedSprite(spriteImage, 23, 15);
		this.offsetX = 4;
		this.offsetY = -1;
		this.width = 16;
		this.height = 16;
		this.sprite.sortOffset = this.offsetY;
		frameSeqUp = walkFrames;
		frameSeqDown = attackFrames;
		frameSeqSide = hurtFrames;
		attackSeqUp = deathX;
		attackSeqDown = deathY;
		attackSeqSide = deathZ;
		this.sprite.setFrames(frameSeqDown);
		this.state = 64;
		loadLayerSize();
		this.bodySprite = new AnimatedSprite(bodyImage, 20, 18);
		this.bodySprite.setFrames(idleFrames);
		this.unitType = 0;
		setUnitType(0);
		this.walkStep = 3;
		this.skill = 2;
		clearHitList();
		this.kindId = 3;
	}
	/**
	 * Must be called before think reaches action 15, which steers toward this object and measures
	 * distance to it.
	 */
	final void setLeader(GameScreen gameScreen)
	{
		leader = gameScreen;
	}

	/**
	 * Must run before any attack reaches setEffectVector or draw, because effectSprite,
	 * pierceSprite and weaponSprite are created only here.
	 */
	final void setImages3(Image frameSet, Image ds, Image particle)
	{
		effectSprite = new AnimatedSprite(frameSet, 17, 17);
		pierceSprite = new AnimatedSprite(ds, 17, 17);
		pierceSprite.setFrames(new int[] { 0, 0, 1, 1 });
		this.weaponSprite = new AnimatedSprite(particle, 21, 21);
		this.weaponSprite.setFrames(new int[] { 0, 0, 1, 1, 2, 2, 0, 0 });
	}
	private void clearHitList()
	{
		for (int i = 0; i < this.hitList.length; i++) {
			this.hitList[i] = -1;
		}
	}

	/**
	 * Refills health for the chosen tier; a number other than 0, 1 or 2 changes only unitType and
	 * keeps the old stats.
	 */
	final void setUnitType(int number)
	{
		unitType = number;
		switch (unitType)
		{
		case 0:
			health = 300;
			maxHealth  = 300;
			damage = 30;
			armor = 20;
			break;
		case 1:
			health = 600;
			maxHealth  = 600;
			damage = 65;
			armor = 30;
			break;
		case 2:
			health = 1000;
			maxHealth  = 1000;
			damage = 100;
			armor = 40;
			break;
		}
	}
	/**
	 * Mode 0 sends a unit that is in action 0, 4 or 6 to follow the leader (action 15) and leaves
	 * any other action running. Mode 1 puts the unit on guard (action 4) with a longer attack
	 * range and sight and speed 3. Other values only store aiMode.
	 */
	final void setAiMode(int type)
	{
		aiMode = type;
		switch (aiMode)
		{
		case 0:
			switch (action)
			{
			case 0:
			case 4:
			case 6:
				action = 15;
				break;
			}
			break;
		case 1:
			action = 4;
			attackRange = 85;
			sightRange = 90;
			speed = 3;
			break;
		}
	}
	/**
	 * Magical damage ignores both armor and spread. Health may drop below zero, and dead is set
	 * once it is zero or less.
	 */
	final void takeDamage(int amount, boolean isMagical)
	{
		// nextInt can be negative, so the random spread runs both ways; amount below 4 has no
		// spread.
		int j = amount / 4 > 0 ? GameView.random.nextInt() % (amount / 4) : 0;
		if (isMagical) {
			hitAmount = amount;
		}else{
			// Example: amount 100 against armor 20 gives 80 plus a spread within ±24.
			hitAmount = (amount - armor + j);
			if (hitAmount < 0)
			{
				hitAmount = 0;
			}
		}
		showingHit = true;
		hitFrame = 0;
		health -= (hitAmount >= 0 ? hitAmount : 0);
		if (health <= 0)
		{
			dead = true;
		}
	}
	/**
	 * Called once per tick. action selects the behaviour: 1 plain shot, 4 guard, 5 engage, 6
	 * return home, 7 long shot, 8 sweep, 15 follow the leader.
	 */
	final void think(Unit[] enemies, Unit[] allies)
	{
		this.tickCount += 1;
		if (showingHit) {
			walkStep = 0;
		}
		switch (action)
		{
		// Four-tick shot: tick 1 sets the pose, ticks 2 and 3 step its frames, and tick 2 launches
		// the arrow toward the target's centre. Tick 4 restores the facing pose, returns to
		// engaging and clears canAct, so idleTicks must pass 10 before the next shot.
		case 1:
			this.attackCounter += 1;
			if (this.attackCounter == 1) {
				prepareAttackPose();
			}
			if ((this.attackCounter > 1) && (this.attackCounter < 4)) {
				sprite.nextFrame();
			}
			if (this.attackCounter == 2)
			{
				arrowFlying = true;
				if (target == null) {
					setEffectVector(0, 0);
				}else{
					setEffectVector(target.getCenterX() - getCenterX(), target.getCenterY() - getCenterY());
				}
			}
			if (this.attackCounter == 4)
			{
				this.attackCounter = 0;
				setState(state);
				action = 5;
				canAct = false;
			}
			break;
		// Guarding: alertNearby watches enemies within attackRange, and the unit switches to
		// engaging once isSurrounded reports true.
		case 4:
			alertNearby(enemies, this.attackRange);
			setAnimation(0, walkStep, true, Pathfinder.passMap);
			if (isSurrounded(allies, enemies)) {
				action = 5;
			}
			break;
		// Engaging. With no target, mode 0 goes back to guard and mode 1 heads home; both reset
		// idleTicks and retreatTicks and set canAct and wandering, so the next engagement can open
		// with a special attack.
		case 5:
			chooseTarget(enemies);
			if (target == null)
			{
				if (aiMode == 0)
				{
					action = 4;
					idleTicks = 0;
					canAct = true;
					wandering = true;
					retreatTicks = 0;
				}else if (aiMode == 1)
				{
					action = 6;
					idleTicks = 0;
					canAct = true;
					wandering = true;
					retreatTicks = 0;
				}
			}else{
				// Inside engageRange the unit first turns to face the target, then attacks when
				// canAct allows.
				if(compareDistance(target, this.engageRange) < 0)
				{
					if ((getDirectionTo(target) != state) && (distanceSquaredTo(target.getCenterX(), target.getCenterY()) != 0))
					{
						setAnimation(getDirectionTo(target), walkStep, true, Pathfinder.passMap);
					}
					else if (canAct)
					{
						// Skill 0 only shoots. Skills 1 and 2 open with their special (action 7 or
						// 8) while wandering is set and otherwise shoot; after more than 4 or 8
						// such turns, counted in retreatTicks, they set wandering again to allow
						// another special.
						switch (skill)
						{
						case 0:
							// arrows is a shared budget; each attack started uses one, so
							// when it is empty no unit attacks.
							if (GameScreen.arrows > 0)
							{
								GameScreen.arrows -= 1;
								action = 1;
							}
							break;
						case 1:
							if (wandering)
							{
								action = 7;
								break;
							}
							if (GameScreen.arrows > 0)
							{
								GameScreen.arrows -= 1;
								action = 1;
							}
							retreatTicks += 1;
							if (retreatTicks > 4)
							{
								wandering = true;
								retreatTicks = 0;
							}
							break;
						case 2:
							if (wandering)
							{
								action = 8;
								break;
							}
							// A new arrow waits while a sweep is still flying, because both use
							// the same effect position and shotStep.
							if ((!sweepFlying) && (GameScreen.arrows > 0))
							{
								GameScreen.arrows -= 1;
								action = 1;
							}
							retreatTicks += 1;
							if (retreatTicks > 8)
							{
								wandering = true;
								retreatTicks = 0;
							}
						}
					}else{
						idleTicks += 1;
						if (idleTicks > 10)
						{
							canAct = true;
							idleTicks = 0;
						}
					}
				}else{
					// Outside engageRange, skill 1 may fire its long shot from under 80 when it
					// already faces the target and wandering is set. Otherwise movement is chosen
					// in priority order: a direct step when under 31, spreading out when crowded,
					// a map path when the target changed, and a fresh map path every 16 ticks.
					// Failing all of these, the last moveCommand is reused.
					if ((compareDistance(target, 80) < 0)&& (skill == 1) && (getDirectionTo(target) == state) && (wandering))
					{
						action = 7;
					}else if (compareDistance(target, 31) < 0)
					{
						moveCommand = Pathfinder.pickDirectionTo(getCenterX(), getCenterY(), target.getCenterX(), target.getCenterY());
					}else if(isCrowded(allies))
					{
						moveCommand = Pathfinder.pickDirection(getCenterX(), getCenterY());
					}else if(this.targetChanged)
					{
						moveCommand = Pathfinder.pickDirectionWithMap(getCenterX(), getCenterY(), target.getCenterX(), target.getCenterY(), Pathfinder.passMap);
					}else if (this.tickCount % 16 == 0)
					{
						moveCommand = Pathfinder.pickDirectionWithMap(getCenterX(), getCenterY(), target.getCenterX(), target.getCenterY(), Pathfinder.passMap);
					}
					setAnimation(moveCommand, walkStep, true, Pathfinder.passMap);
				}
				// Cleared on every engaged tick, so a target change forces only one immediate path
				// search.
				targetChanged = false;
			}
			break;
		case 6:
			// Returning home: shifting a tile coordinate by 4 and adding 8 gives the tile centre
			// in pixels, so tile 3 gives 56. Within 12 of home it steps straight; otherwise it
			// searches mapData every 17 ticks. Once on the home tile it faces down (state 64) and
			// guards.
			if (compareToPoint((homeTileX << 4) + 8, (homeTileY << 4) + 8, 12) < 0)
			{
				moveCommand = Pathfinder.pickDirectionTo(getCenterX(), getCenterY(), (homeTileX << 4) + 8, (homeTileY << 4) + 8);
			}else if (this.tickCount % 17 == 0)
			{
				moveCommand = Pathfinder.pickDirectionWithMap(getCenterX(), getCenterY(), (homeTileX << 4) + 8, (homeTileY << 4) + 8, Pathfinder.mapData);
			}
			setAnimation(moveCommand, 1, true, Pathfinder.mapData);
			if(isAtTile(homeTileX, homeTileY))
			{
				setState(64);
				action = 4;
			}
			alertNearby(enemies, this.attackRange);
			break;
		case 7:
			// Twelve-tick long shot that spends no arrows: tick 1 sets the pose, draw shows the
			// weapon charge for ticks 1 to 8, and frames step on ticks 9 and 10. Tick 9 launches
			// with effectRange 11, so each step covers 11 pixels instead of 7. Tick 12 returns to
			// engaging with wandering cleared.
			this.moveCounter += 1;
			if (this.moveCounter == 1) {
				prepareAttackPose();
			}
			if ((this.moveCounter > 8)&& (this.moveCounter < 11)) {
				sprite.nextFrame();
			}
			if (this.moveCounter == 9)
			{
				arrowFlying = true;
				effectRange = 11;
				if (target == null)
				{
					setEffectVector(0, 0);
				}else{
					setEffectVector(target.getCenterX() - getCenterX(), target.getCenterY() - getCenterY());
				}
			}
			if (this.moveCounter >= 12)
			{
				resetCounters();
				action = 5;
				wandering = false;
			}
			break;
		case 8:
			// Same twelve-tick timing as action 7, but the launch keeps the range 7 that
			// prepareAttackPose set on tick 1.
			this.waitCounter += 1;
			if (this.waitCounter == 1) {
				prepareAttackPose();
			}

			if ((this.waitCounter > 8)&& (this.waitCounter < 11)) {
				sprite.nextFrame();
			}
			// Tick 9 starts the sweep, which hurts every unit in enemies it touches instead of one
			// target.
			if (this.waitCounter == 9)
			{
				sweepFlying = true;
				arrowFlying = false;
				if (target == null)
				{
					setEffectVector(0, 0);
				}else {
					setEffectVector(target.getCenterX() - getCenterX(), target.getCenterY() - getCenterY());
				}
				targets = enemies;
			}
			if (this.waitCounter >= 12)
			{
				resetCounters();
				action = 5;
				wandering = false;
			}
			break;
		case 15:
			// Following the leader: when crowded it picks a spreading direction every 2 ticks,
			// otherwise a map path toward the leader every 4 ticks. It switches to guarding once
			// within 40 of the leader.
			if (isCrowded(allies)){
				if (this.tickCount % 2 == 0) {
					moveCommand = Pathfinder.pickDirection(getCenterX(), getCenterY());
				}
			}else if (this.tickCount % 4 == 0) {
				moveCommand = Pathfinder.pickDirectionWithMap(getCenterX(), getCenterY(), leader.getCenterX(), leader.getCenterY(), Pathfinder.passMap);
			}
			
			setAnimation(moveCommand, walkStep, true, Pathfinder.passMap);
			alertNearby(enemies, this.attackRange);
			if (compareDistance(leader, 40) < 0) {
				action = 4;
			}
			break;
		}
		// showingHit sets walkStep to 0 before the actions run and to 2 afterwards.
		if (showingHit) {
			walkStep = 2;
		}
		tickHeal();
	}

	/**
	 * Resets effectRange to 7 and picks the attack sequence and body frame for the facing: 2 is
	 * up, 64 is down, 32 is side, and 4 is side mirrored by transform 2. Any other state leaves
	 * the sprites unchanged.
	 */
	private void prepareAttackPose()
	{
		effectRange = 7;
		switch (state)
		{
		case 2:
			sprite.setTransform(0);
			sprite.setFrames(attackSeqUp);
			bodySprite.setTransform(0);
			bodySprite.setFrame(upBodyFrame);
			break;
		case 4:
			sprite.setTransform(2);
			sprite.setFrames(attackSeqSide);
			bodySprite.setTransform(2);
			bodySprite.setFrame(sideBodyFrame);
			break;
		case 32:
			sprite.setTransform(0);
			sprite.setFrames(attackSeqSide);
			bodySprite.setTransform(0);
			bodySprite.setFrame(sideBodyFrame);
			break;
		case 64:
			sprite.setTransform(0);
			sprite.setFrames(attackSeqDown);
			bodySprite.setTransform(0);
			bodySprite.setFrame(0);
			break;
		}
	}
	/**
	 * Paints one frame and also advances any active shot, so shots move and hit only while draw is
	 * being called. While a hit is showing, outside attack ticks 1 and 2, the sprites take a fixed
	 * pose (frameSeqDown, body frame 3) for this frame; the frames saved at the top are restored
	 * at the end.
	 */
	final void draw(Graphics g, int[] bounds)
	{
		int k = 0;
		int j = this.sprite.getCurrentFrame();
		int[] t1 = this.sprite.frames;
		int t2 = this.sprite.frameIndex;
		int t3 = this.bodySprite.frameIndex;
		switch (j)
		{
		// Frame 10 shifts the sprite by 2 pixels, to the left when facing state 4.
		case 10:
			k = state == 4 ? -2 : 2;
			break;
		}
		if (showingHit) {
			if ((this.attackCounter != 1) && (this.attackCounter != 2)) {
				this.sprite.setFrames(frameSeqDown);
				this.bodySprite.setFrame(3);
				j = 0;
			}else if (hitFrame != 0) {
				hitFrame = 0;
			}
		}
		this.sprite.setPosition2(this.posX - bounds[0] + k, this.posY - bounds[1]);
		// When facing state 4 the body offset is mirrored across the sprite width. For example, a
		// 23-wide frame with a 20-wide body and x offset 2 puts the body at the sprite's x plus 1.
		if (state != 4)
		{
			this.bodySprite.setPosition2(this.sprite.sprite.getX() + frameOffsets[j][0], this.sprite.sprite.getY() - frameOffsets[j][1]);
		}else{
			this.bodySprite.setPosition2(this.sprite.sprite.getX() + (this.sprite.sprite.getWidth() - frameOffsets[j][0] - this.bodySprite.sprite.getWidth()), this.sprite.sprite.getY() - frameOffsets[j][1]);
		}
		if (onScreen)
		{
			this.sprite.paint(g);
			this.bodySprite.paint(g);
			switch (unitType)
			{
			case 1:
				g.drawImage(GameView.iconBeijia, this.bodySprite.sprite.getX() - 2, this.bodySprite.sprite.getY() - 3, 0);
				break;
			case 2:
				g.drawImage(GameView.iconShijia, this.bodySprite.sprite.getX(), this.bodySprite.sprite.getY() - 2, 0);
			}
			// The weapon charge for either special shows on ticks 1 to 8, before the shot launches
			// on tick 9.
			switch (action)
			{
			case 7:
				if ((this.moveCounter >= 1) && (this.moveCounter <= 8))
				{
					this.positionMarker();
					this.weaponSprite.paint(g);
					this.weaponSprite.nextFrame();
				}
				break;
			case 8:
				if ((this.waitCounter >= 1) && (this.waitCounter <= 8))
				{
					this.positionMarker();
					this.weaponSprite.paint(g);
					this.weaponSprite.nextFrame();
				}
				break;
			}
		}
		if ((healing) && (onScreen))
		{
			GameView.fontA.setPosition2(this.bodySprite.sprite.getX(), this.bodySprite.sprite.getY() - 18);
			GameView.fontA.paint(g);
		}
		if (arrowFlying)
		{
			effectSprite.setPosition2(effectX + shotStep * effectDx - bounds[0], effectY + shotStep * effectDy - bounds[1] - effectOffsets[shotStep]);
			effectSprite.paint(g);
			// Only the current target can stop an arrow. A hit applies this unit's damage through
			// armor and ends the arrow at once; otherwise it flies on until advanceEffect ends it.
			if ((target != null) && (target.sprite.collidesWith(effectSprite)))
			{
				target.takeDamage(damage, false);
				arrowFlying = false;
				shotStep = 0;
			}
			else
			{
				advanceEffect();
			}
		}
		if (sweepFlying)
		{
			pierceSprite.setPosition2(effectX + shotStep * effectDx - bounds[0], effectY + shotStep * effectDy - bounds[1] - effectOffsets[shotStep]);
			pierceSprite.paint(g);
			pierceSprite.nextFrame();
			if (targets != null) {
				for (int listind = 0; listind < targets.length; listind++)
				{
					if (!targets[listind].dead)
					{
						// each target is hit at most once per sweep
						boolean alreadyHit = false;
						for (int n = 0; n < hitList.length; n++)
						{
							if (hitList[n] == listind)
							{
								alreadyHit = true;
								break;
							}
						}
						if (!alreadyHit && targets[listind].sprite.collidesWith(pierceSprite))
						{
							targets[listind].takeDamage(damage, false);
							hitList[listind] = listind;
						}
					}
				}
			}
			// Unlike the arrow, the sweep does not stop on a hit; it always runs the full
			// effectSteps.
			advanceEffect();
		}
		// showingHit ends after blinkFrames + 1 draws counted here.
		if (showingHit)
		{
			this.sprite.setFrames(t1);
			this.sprite.setFrame(t2);
			this.bodySprite.setFrame(t3);
			hitFrame += 1;
			if (hitFrame > blinkFrames)
			{
				showingHit = false;
				hitFrame = 0;
			}
		}
	}

	/**
	 * Places the weapon charge 2 pixels left of and 20 above the main sprite.
	 */
	private void positionMarker()
	{
		this.weaponSprite.setPosition2(this.sprite.sprite.getX() - 2, this.sprite.sprite.getY() - 20);
	}

	/**
	 * Called once per draw while a shot flies. When shotStep reaches effectSteps it ends both
	 * kinds of shot, clears the sweep's hit list and resets effectRange to 7.
	 */
	private void advanceEffect()
	{
		shotStep += 1;
		if (shotStep >= effectSteps)
		{
			clearHitList();
			sweepFlying = false;
			arrowFlying = false;
			shotStep = 0;
			effectRange = 7;
		}
	}

	/**
	 * Sets the shot origin on the facing side of the unit and a per-step vector. The facing axis
	 * moves effectRange pixels per step, and the other axis moves dx or dy divided by effectSteps.
	 * Example: facing 32 with the target 70 right and 20 down gives a step of (7, 2), so after 7
	 * steps the shot is 49 right and 14 down. Any other state keeps the previous values.
	 */
	private void setEffectVector(int dx, int dy)
	{
		switch (state)
		{
		case 2:
			effectSprite.setTransform(6);
			pierceSprite.setTransform(6);
			effectX = (posX + 2);
			effectY = (posY - 12);
			effectDx = (dx / effectSteps);
			effectDy = (-effectRange);
			break;
		case 4:
			effectSprite.setTransform(2);
			pierceSprite.setTransform(2);
			effectX = (posX - 8);
			effectY = (posY - 1);
			effectDx = (-effectRange);
			effectDy = (dy / effectSteps);
			break;
		case 32:
			effectSprite.setTransform(0);
			pierceSprite.setTransform(0);
			effectX = (posX + offsetX + width - 8);
			effectY = (posY - 1);
			effectDx = (effectRange);
			effectDy = (dy / effectSteps);
			break;
		case 64:
			effectSprite.setTransform(5);
			pierceSprite.setTransform(5);
			effectX = (posX + 2);
			effectY = (posY + offsetY + height - 8);
			effectDx = (dx / effectSteps);
			effectDy = (effectRange);
			break;
		}
	}

	/**
	 * Ends a special attack and calls setState with the current facing, as action 1 does after its
	 * shot.
	 */
	private void resetCounters()
	{
		waitCounter = 0;
		moveCounter = 0;
		setState(state);
	}
}
