import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. instance is set once the canvas (and with it the GameScreen) exists, so whoever
 * sees instance can also reach instance.canvas.screen.
 */
public class _Project extends MIDlet {
    public static _Project instance;
    public Screen canvas;

    protected void startApp() {
        // startApp runs again after every pauseApp; the game is built only the first time.
        if (canvas == null) {
            canvas = new Screen();
            instance = this;
        }
        // Runs on every start, so the canvas is shown again on resume.
        Display.getDisplay(this).setCurrent(canvas);
    }

    /** Nothing to do: the canvas's hideNotify already pauses the game and its music. */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The frame loop ends after the frame it is in.
        canvas.running = false;
        canvas.screen.pauseMusic();
    }

    public void quit() {
        // Stops the loop and the music before the MIDlet reports itself destroyed.
        destroyApp(true);
        notifyDestroyed();
    }
}
