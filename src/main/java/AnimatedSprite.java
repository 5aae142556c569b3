/*
 * Wraps a MIDP game-API Sprite cut from one image into equal frames, and keeps its own copy of the
 * frame sequence and of the position in it, so getCurrentFrame can return the raw frame number on
 * show. setFrames must run before getCurrentFrame or nextFrame, since frames starts null; setFrame
 * and nextFrame update frameIndex together with the Sprite so the two stay in step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite {

    int[] frames;
    int frameIndex;
    int sortOffset;
    Sprite sprite;

    public AnimatedSprite(Image image, int frameWidth, int frameHeight) {
        this.sprite = new Sprite(image, frameWidth, frameHeight);
        this.sprite.setVisible(true);
    }

    public final void setTransform(int transform) {
        this.sprite.setTransform(transform);
    }

    public final int getCurrentFrame() {
        return this.frames[this.frameIndex];
    }

    public final int getSortY() {
        return this.sprite.getY() + this.sortOffset;
    }

    public final void setPosition2(int x, int y) {
        this.sprite.setPosition(x, y);
    }

    public final void setPosition(int x, int y) {
        setPosition2(x, y);
    }

    public final void moveBy(int dx, int dy) {
        this.sprite.move(0, dy);
    }

    public final boolean collidesWith(AnimatedSprite other) {
        return this.sprite.collidesWith(other.sprite, false);
    }

    public final void setFrames(int[] frames) {
        this.frameIndex = 0;
        this.frames = frames;
        this.sprite.setFrameSequence(this.frames);
    }

    public final void setFrame(int frame) {
        this.frameIndex = frame;
        this.sprite.setFrame(frame);
    }

    public final void nextFrame() {
        // Wraps to 0 after the last index, the same cycle Sprite.nextFrame follows, so frameIndex
        // keeps matching the Sprite.
        this.frameIndex = this.frameIndex == this.frames.length - 1 ? 0 : this.frameIndex + 1;
        this.sprite.nextFrame();
    }

    public final void paint(Graphics g) {
        this.sprite.paint(g);
    }
}
