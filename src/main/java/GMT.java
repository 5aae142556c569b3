/*
 * Serves as the MIDlet entry point: the constructor creates the GameView, makes it the current
 * display and starts it, while destroyApp and quit shut the game down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMT extends MIDlet {
    public GMT() {
        GameView gameRenderer = new GameView(this);
        Display.getDisplay(this).setCurrent(gameRenderer);
        gameRenderer.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        try {
            // Clears GameView.running before exiting; a stopMusic failure is swallowed so
            // notifyDestroyed is still reached.
            GameView.running = false;
            if (!GameView.soundOff)
                try {
                    GameView.stopMusic();
                } catch (Exception e) {
                }
            notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void startApp() {
    }


    public final void quit() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
