/*
 * Runs a ground trap. While armed, think checks for a live enemy overlapping it; on contact it
 * disarms and starts the effect. It rearms once rearmTicks passes 40. drawExtras plays the effect,
 * strikes on its second frame every live enemy inside the box set by placeAt, and uses up a charge
 * when the effect ends. The trap ignores damage, unit type, AI mode and leader.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mine: triggers when an invader overlaps it, plays an effect, then rearms after a delay until
 * its charges run out.
 */
public final class Spike extends Unit
{
	private AnimatedSprite sprite2;
	private int trapType;
	private boolean active2;
	Spike(Image level, Image seq, int type)
	{
		offsetX = 1;
		offsetY = -2;
		width = 16;
		height = 16;
		kindId = 8;
		speed = 3;
		sprite = new AnimatedSprite(level, 18, 14);
		sprite.setFrames(new int[] { 0, 1 });
		// Sorts first, so the mine is drawn under the units.
		sprite.sortOffset = -100;
		trapType = 1;
		// Any type other than 2 gives trap type 1.
		if (type == 2)
		{
			sprite.setFrame(1);
			trapType = 2;
		}
		sprite2 = new AnimatedSprite(seq, 24, 24);
		sprite2.setFrames(new int[] { 0, 0, 1, 1, 2, 2, 3, 3 });
	}
	final void setUnitType(int num)
	{
	}
	final void setAiMode(int num)
	{
	}
	final void setLeader(GameScreen scr)
	{
	}
	final void draw(Graphics g, int[] offset)
	{
		sprite.setPosition2(posX - offset[0], posY - offset[1]);
		sprite.paint(g);
	}
	/**
	 * Must run before any strike. The box reaches 16 pixels beyond the 16-pixel trap on each side,
	 * giving 48 by 48; for example, posX 100 with offsetX 1 starts it at x 85.
	 */
	final void placeAt(int tileX, int tileY)
	{
		setTilePosition(tileX, tileY);
		padding[0] = (posX + offsetX - 16);
		padding[1] = (posY + offsetY - 16);
		padding[2] = 48;
		padding[3] = 48;
	}
	final void think(Unit[] enemies, Unit[] allies)
	{
		if (armed)
		{
			// One live overlapping enemy is enough to trigger; the strike later hits everything in
			// the box.
			for (int k = 0; k < enemies.length; k++)
			{
				if ((enemies[k].dead) || (!intersects(enemies[k])))
				{
					continue;
				}
				strikePending = true;
				armed = false;
				active2 = true;
				break;
			}
		}
		else
		{
			rearmTicks += 1;
			if (rearmTicks > 40)
			{
				rearmTicks = 0;
				armed = true;
			}
		}
	}
	/**
	 * Called once per frame. attackCounter times the effect: the strike fires when it reaches 2,
	 * and at 10 the effect ends and one charge is used. At zero charges the first entry of the
	 * trap's slot row is cleared and the trap is marked dead.
	 */
	final void drawExtras(Graphics g, Unit[] enemies)
	{
		if (active2)
		{
			attackCounter += 1;
			sprite2.setPosition2(this.sprite.sprite.getX() - 3, this.sprite.sprite.getY() - 5);
			sprite2.paint(g);
			sprite2.nextFrame();
			if (attackCounter >= 10)
			{
				active2 = false;
				attackCounter = 0;
				chargesLeft -= 1;
				if (chargesLeft <= 0)
				{
					GameScreen.slots[slotRow][0] = 0;
					dead = true;
				}
			}
		}
		if (strikePending)
		{
			if (attackCounter == 2)
			{
				if (enemies != null)
				{
					for (int k = 0; k < enemies.length; k++)
					{
						if ((enemies[k].dead) || (!enemies[k].overlapsBox(padding)))
						{
							continue;
						}
						if (this.trapType == 1)
						{
							// Type 1 deals damage and blackens the unit; type 2 only slows it.
							enemies[k].takeDamage(70, false);
							enemies[k].scorch();
						}
						else
						{
							enemies[k].slowDown();
						}
					}
				}
				strikePending = false;
			}
		}
	}
	/**
	 * Traps cannot be damaged.
	 */
	final void takeDamage(int number, boolean type) {}
}
