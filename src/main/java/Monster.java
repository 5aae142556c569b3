import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemy unit driven by the action state machine in think; draw also runs its projectile and
 * sweep effects.
 */
public final class Monster extends Unit
{
	private static int[] idleFrames = { 0, 1, 2, 3 };
	/**
	 * Per-frame body offsets indexed by the current sprite frame; frames above 11 would run past
	 * the table.
	 */
	private static int[][] frameOffsets = { { 1, 14 }, { 2, 13 }, { 2, 13 }, { 1, 14 }, { 2, 13 }, { 2, 13 }, { 1, 14 }, { 1, 13 }, { 2, 13 }, { 1, 16 }, { 0, 14 }, { 2, 14 } };
	private static int[] walkFrames = { 6, 6, 7, 7, 6, 6, 8, 8 };
	private static int[] attackFrames = { 0, 0, 1, 1, 0, 0, 2, 2 };
	private static int[] hurtFrames = { 3, 3, 4, 4, 3, 3, 5, 5 };
	private static int[] deathX = { 6, 11, 11 };
	private static int[] deathY = { 0, 9, 9 };
	private static int[] deathZ = { 3, 10, 10 };
	private int moveSpeed2 = 66;
	private AnimatedSprite effectSprite;
	private AnimatedSprite trailSprite;
	private int effectX;
	private int effectY;
	private int effectRange = 7;
	private int effectSteps = 7;
	private int effectDx;
	private int effectDy;
	private int[] hitList = new int[10];
	/**
	 * Vertical arc added per effect step; eight entries cover stunTicks 0..7, so effectSteps must
	 * stay at most 8.
	 */
	private static int[] effectOffsets = { 2, 4, 6, 8, 6, 4, 2, 0 };
	private Unit[] targets;
	private GameScreen target2;

	public Monster(Image frameSet, Image ds, int speed, Image particle)
	{
		this.sprite = new AnimatedSprite(frameSet, 23, 15);
		this.offsetX = 4;
		this.offsetY = -1;
		this.width = 16;
		this.height = 16;
		this.sprite.yOffset = this.offsetY;
		frameSeqUp = walkFrames;
		frameSeqDown = attackFrames;
		frameSeqSide = hurtFrames;
		attackSeqUp = deathX;
		attackSeqDown = deathY;
		attackSeqSide = deathZ;
		this.sprite.setFrames(frameSeqDown);
		this.state = 64;
		loadLayerSize();
		this.bodySprite = new AnimatedSprite(ds, 20, 18);
		this.bodySprite.setFrames(idleFrames);
		this.unitType = 0;
		snapToTileBottom(0);
		this.facing = 3;
		this.moveSpeed = 2;
		clearHitList();
		this.stunTimer = 3;
	}
	final void update(GameScreen gameScreen)
	{
		target2 = gameScreen;
	}

	final void setImages3(Image frameSet, Image ds, Image particle)
	{
		effectSprite = new AnimatedSprite(frameSet, 17, 17);
		trailSprite = new AnimatedSprite(ds, 17, 17);
		trailSprite.setFrames(new int[] { 0, 0, 1, 1 });
		this.weaponSprite = new AnimatedSprite(particle, 21, 21);
		this.weaponSprite.setFrames(new int[] { 0, 0, 1, 1, 2, 2, 0, 0 });
	}
	private void clearHitList()
	{
		for (int i = 0; i < this.hitList.length; i++) {
			this.hitList[i] = -1;
		}
	}

	final void snapToTileBottom(int number)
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
	 * 0 sends idle, wandering or returning units chasing the player (action 15); 1 makes them
	 * patrol with alert and sight ranges set.
	 */
	final void snapToTileRight(int type)
	{
		cooldownTicks = type;
		switch (cooldownTicks)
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
	final void takeDamage(int damage, boolean isMagical)
	{
		// nextInt can be negative, so the random spread runs both ways; damage below 4 has no
		// spread.
		int j = damage / 4 > 0 ? GameView.random.nextInt() % (damage / 4) : 0;
		if (isMagical) {
			hitAmount = damage;
		}else{
			// Example: damage 100 against armor 20 gives 80 plus a spread within ±24.
			hitAmount = (damage - armor + j);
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
	final void think(Unit[] me, Unit[] enemy)
	{
		this.tickCount += 1;
		if (showingHit) {
			facing = 0;
		}
		// Actions: 1 melee strike, 4 idle, 5 choose and engage a target, 6 walk back to the home
		// tile, 7 and 8 charged attacks, 15 head for the player.
		switch (action)
		{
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
				stunnedFlag = true;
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
		case 4:
			alertNearby(me, this.attackRange);
			setAnimation(0, facing, true, Pathfinder.passMap);
			if (isSurrounded(enemy, me)) {
				action = 5;
			}
			break;
		case 5:
			chooseTarget(me);
			if (target == null)
			{
				if (cooldownTicks == 0)
				{
					action = 4;
					idleTicks = 0;
					canAct = true;
					wandering = true;
					retreatTicks = 0;
				}else if (cooldownTicks == 1)
				{
					action = 6;
					idleTicks = 0;
					canAct = true;
					wandering = true;
					retreatTicks = 0;
				}
			}else{
				// Inside moveSpeed2 the unit first turns to face the target, then attacks when
				// canAct allows.
				if(compareDistance(target, this.moveSpeed2) < 0)
				{
					if ((getDirectionTo(target) != state) && (distanceSquaredTo(target.getCenterX(), target.getCenterY()) != 0))
					{
						setAnimation(getDirectionTo(target), facing, true, Pathfinder.passMap);
					}
					else if (canAct)
					{
						switch (moveSpeed)
						{
						case 0:
							// pendingGold is a shared budget; each attack started uses one, so
							// when it is empty no unit attacks.
							if (GameScreen.pendingGold > 0)
							{
								GameScreen.pendingGold -= 1;
								action = 1;
							}
							break;
						case 1:
							if (wandering)
							{
								action = 7;
								break;
							}
							if (GameScreen.pendingGold > 0)
							{
								GameScreen.pendingGold -= 1;
								action = 1;
							}
							retreatTicks += 1;
							// After five ticks without charging, the next turn in range uses the
							// charged attack.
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
							if ((!stunned) && (GameScreen.pendingGold > 0))
							{
								GameScreen.pendingGold -= 1;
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
					// Steering is recomputed only on close range, crowding, a new target or every
					// 16th tick to limit pathfinding cost.
					if ((compareDistance(target, 80) < 0)&& (moveSpeed == 1) && (getDirectionTo(target) == state) && (wandering))
					{
						action = 7;
					}else if (compareDistance(target, 31) < 0)
					{
						moveCommand = Pathfinder.pickDirectionTo(getCenterX(), getCenterY(), target.getCenterX(), target.getCenterY());
					}else if(isCrowded(enemy))
					{
						moveCommand = Pathfinder.pickDirection(getCenterX(), getCenterY());
					}else if(this.targetChanged)
					{
						moveCommand = Pathfinder.pickDirectionWithMap(getCenterX(), getCenterY(), target.getCenterX(), target.getCenterY(), Pathfinder.passMap);
					}else if (this.tickCount % 16 == 0)
					{
						moveCommand = Pathfinder.pickDirectionWithMap(getCenterX(), getCenterY(), target.getCenterX(), target.getCenterY(), Pathfinder.passMap);
					}
					setAnimation(moveCommand, facing, true, Pathfinder.passMap);
				}
				targetChanged = false;
			}
			break;
		case 6:
			// Home tile centre in pixels: tile x times 16 plus 8, e.g. tile 3 becomes 56.
			if (compareToPoint((posX2 << 4) + 8, (posY2 << 4) + 8, 12) < 0)
			{
				moveCommand = Pathfinder.pickDirectionTo(getCenterX(), getCenterY(), (posX2 << 4) + 8, (posY2 << 4) + 8);
			}else if (this.tickCount % 17 == 0)
			{
				moveCommand = Pathfinder.pickDirectionWithMap(getCenterX(), getCenterY(), (posX2 << 4) + 8, (posY2 << 4) + 8, Pathfinder.mapData);
			}
			setAnimation(moveCommand, 1, true, Pathfinder.mapData);
			if(isAtTile(posX2, posY2))
			{
				setState(64);
				action = 4;
			}
			alertNearby(me, this.attackRange);
			break;
		case 7:
			this.moveCounter += 1;
			if (this.moveCounter == 1) {
				prepareAttackPose();
			}
			if ((this.moveCounter > 8)&& (this.moveCounter < 11)) {
				sprite.nextFrame();
			}
			// The projectile is fired on tick 9 with the longer range 11; the pose ends at tick
			// 12.
			if (this.moveCounter == 9)
			{
				stunnedFlag = true;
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
			this.waitCounter += 1;
			if (this.waitCounter == 1) {
				prepareAttackPose();
			}

			if ((this.waitCounter > 8)&& (this.waitCounter < 11)) {
				sprite.nextFrame();
			}
			// Tick 9 starts the sweep, which hurts every unit in me it touches instead of one
			// target.
			if (this.waitCounter == 9)
			{
				stunned = true;
				stunnedFlag = false;
				if (target == null)
				{
					setEffectVector(0, 0);
				}else {
					setEffectVector(target.getCenterX() - getCenterX(), target.getCenterY() - getCenterY());
				}
				targets = me;
			}
			if (this.waitCounter >= 12)
			{
				resetCounters();
				action = 5;
				wandering = false;
			}
			break;
		case 15:
			if (isCrowded(enemy)){
				if (this.tickCount % 2 == 0) {
					moveCommand = Pathfinder.pickDirection(getCenterX(), getCenterY());
				}
			}else if (this.tickCount % 4 == 0) {
				moveCommand = Pathfinder.pickDirectionWithMap(getCenterX(), getCenterY(), target2.getCenterX(), target2.getCenterY(), Pathfinder.passMap);
			}
			
			setAnimation(moveCommand, facing, true, Pathfinder.passMap);
			alertNearby(me, this.attackRange);
			if (compareDistance(target2, 40) < 0) {
				action = 4;
			}
			break;
		}
		// showingHit sets facing to 0 before the actions run and to 2 afterwards.
		if (showingHit) {
			facing = 2;
		}
		tickRecharge();
	}

	private void prepareAttackPose()
	{
		effectRange = 7;
		switch (state)
		{
		case 2:
			sprite.setTransform(0);
			sprite.setFrames(attackSeqUp);
			bodySprite.setTransform(0);
			bodySprite.setFrame(sideFrameIndex);
			break;
		case 4:
			sprite.setTransform(2);
			sprite.setFrames(attackSeqSide);
			bodySprite.setTransform(2);
			bodySprite.setFrame(defaultFrame);
			break;
		case 32:
			sprite.setTransform(0);
			sprite.setFrames(attackSeqSide);
			bodySprite.setTransform(0);
			bodySprite.setFrame(defaultFrame);
			break;
		case 64:
			sprite.setTransform(0);
			sprite.setFrames(attackSeqDown);
			bodySprite.setTransform(0);
			bodySprite.setFrame(0);
			break;
		}
	}
	final void draw(Graphics g, int[] bounds)
	{
		int k = 0;
		int j = this.sprite.getCurrentFrame();
		int[] t1 = this.sprite.frames;
		int t2 = this.sprite.frameIndex;
		int t3 = this.bodySprite.frameIndex;
		switch (j)
		{
		case 10:
			k = state == 4 ? -2 : 2;
			break;
		}
		// While blinking, the neutral pose is drawn temporarily; the saved frames t1..t3 are
		// restored at the end.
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
		if (state != 4)
		{
			this.bodySprite.setPosition2(this.sprite.sprite.getX() + frameOffsets[j][0], this.sprite.sprite.getY() - frameOffsets[j][1]);
		}else{
			// Mirrored for state 4, so the body offset is measured from the sprite's right edge.
			this.bodySprite.setPosition2(this.sprite.sprite.getX() + (this.sprite.sprite.getWidth() - frameOffsets[j][0] - this.bodySprite.sprite.getWidth()), this.sprite.sprite.getY() - frameOffsets[j][1]);
		}
		if (alive)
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
			switch (action)
			{
			case 7:
				if ((this.moveCounter >= 1) && (this.moveCounter <= 8))
				{
					this.effectDraw();
					this.weaponSprite.paint(g);
					this.weaponSprite.nextFrame();
				}
				break;
			case 8:
				if ((this.waitCounter >= 1) && (this.waitCounter <= 8))
				{
					this.effectDraw();
					this.weaponSprite.paint(g);
					this.weaponSprite.nextFrame();
				}
				break;
			}
		}
		if ((recharging) && (alive))
		{
			GameView.fontA.setPosition2(this.bodySprite.sprite.getX(), this.bodySprite.sprite.getY() - 18);
			GameView.fontA.paint(g);
		}
		if (stunnedFlag)
		{
			// Position advances linearly by the effect vector per tick, lifted by the arc table.
			effectSprite.setPosition2(effectX + stunTicks * effectDx - bounds[0], effectY + stunTicks * effectDy - bounds[1] - effectOffsets[stunTicks]);
			effectSprite.paint(g);
			if ((target != null) && (target.sprite.collidesWith(effectSprite)))
			{
				target.takeDamage(damage, false);
				stunnedFlag = false;
				stunTicks = 0;
			}
			else
			{
				advanceEffect();
			}
		}
		if (stunned)
		{
			trailSprite.setPosition2(effectX + stunTicks * effectDx - bounds[0], effectY + stunTicks * effectDy - bounds[1] - effectOffsets[stunTicks]);
			trailSprite.paint(g);
			trailSprite.nextFrame();
			if (targets != null) {
				for (int listind = 0; listind < targets.length; listind++)
				{
					if (!targets[listind].dead)
					{
						// each target is hit at most once per sweep
						boolean alreadyHit = false;
						// hitList is indexed by the target's position in the array, so target
						// arrays longer than ten entries overflow it.
						for (int n = 0; n < hitList.length; n++)
						{
							if (hitList[n] == listind)
							{
								alreadyHit = true;
								break;
							}
						}
						if (!alreadyHit && targets[listind].sprite.collidesWith(trailSprite))
						{
							targets[listind].takeDamage(damage, false);
							hitList[listind] = listind;
						}
					}
				}
			}
			advanceEffect();
		}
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

	private void effectDraw()
	{
		this.weaponSprite.setPosition2(this.sprite.sprite.getX() - 2, this.sprite.sprite.getY() - 20);
	}

	/**
	 * Ends both effects after effectSteps ticks and clears the per-sweep hit list.
	 */
	private void advanceEffect()
	{
		stunTicks += 1;
		if (stunTicks >= effectSteps)
		{
			clearHitList();
			stunned = false;
			stunnedFlag = false;
			stunTicks = 0;
			effectRange = 7;
		}
	}

	/**
	 * The facing axis moves a fixed effectRange per step; the other axis spreads the offset over
	 * effectSteps. Example: dy 35 with 7 steps gives 5 per step.
	 */
	private void setEffectVector(int dx, int dy)
	{
		switch (state)
		{
		case 2:
			effectSprite.setTransform(6);
			trailSprite.setTransform(6);
			effectX = (posX + 2);
			effectY = (posY - 12);
			effectDx = (dx / effectSteps);
			effectDy = (-effectRange);
			break;
		case 4:
			effectSprite.setTransform(2);
			trailSprite.setTransform(2);
			effectX = (posX - 8);
			effectY = (posY - 1);
			effectDx = (-effectRange);
			effectDy = (dy / effectSteps);
			break;
		case 32:
			effectSprite.setTransform(0);
			trailSprite.setTransform(0);
			effectX = (posX + offsetX + width - 8);
			effectY = (posY - 1);
			effectDx = (effectRange);
			effectDy = (dy / effectSteps);
			break;
		case 64:
			effectSprite.setTransform(5);
			trailSprite.setTransform(5);
			effectX = (posX + 2);
			effectY = (posY + offsetY + height - 8);
			effectDx = (dx / effectSteps);
			effectDy = (effectRange);
			break;
		}
	}

	private void resetCounters()
	{
		waitCounter = 0;
		moveCounter = 0;
		setState(state);
	}
}
