/*
 * Builds a wall unit. The type picks a mud or stone image and the level picks health and armor.
 * The unit then shows damage through its sprite frame. draw maps the share of health left to one
 * of three frames and counts down the hit blink that takeDamage starts. takeDamage subtracts armor
 * and adds a random spread to each hit; once health reaches zero, it clears the unit's GameScreen
 * slot entry and marks the unit dead.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mud or stone wall whose health bar frame shows remaining health. setLeader, think, setUnitType
 * and setAiMode do nothing for this type.
 */
public final class Enemy extends Unit {
    /**
     * Type 3 takes mudWallImage and type 4 takes stoneWallImage. Level 1 or 2 sets health and
     * armor, and level 2 doubles level 1 (mud 80/4 to 160/8, stone 240/5 to 480/10). Any other
     * level leaves health, maxHealth and armor as they were before the constructor body.
     */
    Enemy(Image mudWallImage, Image stoneWallImage, int type, int level) {
        this.offsetX = 0;
        this.offsetY = 3;
        this.width = 16;
        this.height = 16;
        this.speed = 3;
        switch (type) {
            case 3:
                switch (level) {
                    case 1:
                        this.health = 80;
                        this.maxHealth = 80;
                        this.armor = 4;
                        break;
                    case 2:
                        this.health = 160;
                        this.maxHealth = 160;
                        this.armor = 8;
                        break;
                    default:
                        break;
                }
                this.sprite = new AnimatedSprite(mudWallImage, 16, 19);
                break;
            case 4:
                switch (level) {
                    case 1:
                        this.health = 240;
                        this.maxHealth = 240;
                        this.armor = 5;
                        break;
                    case 2:
                        this.health = 480;
                        this.maxHealth = 480;
                        this.armor = 10;
                        break;
                    default:
                        break;
                }
                this.sprite = new AnimatedSprite(stoneWallImage, 16, 19);
                break;
            default:
                break;
        }
        // loadLayerSize reads the sprite's size, so it has to come after the switch assigns the
        // sprite.
        loadLayerSize();
        // The sprite sorts by the same vertical offset as the collision box.
        this.sprite.sortOffset = this.offsetY;
        // Frames 0 to 2 are the three damage states that draw chooses between.
        this.sprite.setFrames(new int[]{0, 1, 2});
        this.sprite.setFrame(0);
        this.kindId = 9;
    }

    final void setLeader(GameScreen gameScreen) {
    }

    final void draw(Graphics graphics, int[] offset) {
        // Integer percentage of health left: 51 of 80 gives 5100 / 80 = 63, so frame 1. Frame 0
        // needs 65 or more, and frame 2 covers 0 to 30.
        int n = health * 100 / maxHealth;
        int n2 = 0;
        if (n > 30 && n < 65) {
            n2 = 1;
        } else if (n >= 0 && n <= 30) {
            n2 = 2;
        }
        this.sprite.setFrame(n2);
        // Subtracting the offset array's x and y converts world position to drawing position.
        this.sprite.setPosition2(this.posX - offset[0], this.posY - offset[1]);
        this.sprite.paint(graphics);
        // The hit marker set by takeDamage lasts until hitFrame passes blinkFrames, counting one
        // step per draw call.
        if (this.showingHit) {
            ++this.hitFrame;
            if (this.hitFrame > blinkFrames) {
                this.showingHit = false;
                this.hitFrame = 0;
            }
        }
    }

    final void setAiMode(int n) {
    }

    final void think(Unit[] first, Unit[] second) {
    }

    final void takeDamage(int dmg, boolean bypassArmor) {
        // nextInt may be negative, so the random part lies strictly between -dmg/4 and dmg/4; a
        // hit below 4 has none.
        int n = dmg / 4;
        int n2 = n > 0 ? GameView.random.nextInt() % n : 0;
        // With bypassArmor the damage applies unchanged. Otherwise armor is subtracted, the spread
        // is added and the result is floored at 0. For dmg 20 against armor 4, that is 16 plus a
        // spread of -4..4, so 12 to 20.
        if (bypassArmor) {
            this.hitAmount = dmg;
        } else {
            this.hitAmount = dmg - this.armor + n2;
            if (this.hitAmount < 0) {
                this.hitAmount = 0;
            }
        }
        this.showingHit = true;
        this.hitFrame = 0;
        this.health -= this.hitAmount >= 0 ? this.hitAmount : 0;
        if (this.health <= 0) {
            // Clears this enemy's slot entry, indexed by slotRow, before marking it dead.
            GameScreen.slots[this.slotRow][0] = 0;
            this.dead = true;
        }
    }

    final void setUnitType(int n) {
    }

}
