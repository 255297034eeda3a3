import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas. It owns the GameScreen, runs the frame loop and keeps the key state.
 * The static size and font fields are set in the constructor before the GameScreen is built,
 * because Quest and CutsceneRunner read them while it is being built.
 */
public final class Screen extends Canvas implements Runnable {
    public static int width;
    public static int height;
    public static Font font;
    public static int fontHeight;
    /** = width, height and fontHeight, under the names some of the screens use. */
    public static int screenWidth, screenHeight, lineHeight;
    /** Keys held now, one bit per key index (see keyIndex); 0 when no key is down. */
    public static int keyState;
    /** Keys pressed since the last frame, same bits; cleared once each frame is drawn. */
    private static int keyEdges;

    /** About 15 frames a second. */
    private static final int FRAME_MS = 66;

    public GameScreen screen;
    /** Cleared by _Project.destroyApp, which ends the frame loop. */
    public volatile boolean running = true;
    /**
     * Guards the game's state between a frame and a key: paint and the key handlers take it, so
     * a key delivered from any thread is never handled in the middle of a frame.
     */
    private final Object lock = new Object();

    public Screen() {
        // Full screen is set first, so width and height are read at the full-screen size.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        screenWidth = width;
        screenHeight = height;
        lineHeight = fontHeight;
        screen = new GameScreen();
        // The frame loop starts only after screen exists, since paint renders it.
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // serviceRepaints waits for paint to finish, so frames never queue up behind a slow
            // one.
            repaint();
            serviceRepaints();
            // The rest of the 66 ms frame: a 50 ms frame sleeps 16 ms; an overrun still sleeps 1
            // ms, since sleep rejects a negative time.
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            screen.render(g);
            // Cleared under the lock right after render, so a press between two frames is seen as
            // an edge by exactly one frame.
            keyEdges = 0;
        }
    }

    protected void keyPressed(int keyCode) {
        // Unknown codes give bit 31, the int's sign bit; all of them share it.
        int bit = 1 << keyIndex(keyCode);
        synchronized (lock) {
            keyState |= bit;
            keyEdges |= bit;
            screen.handleKey(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (lock) {
            keyState &= ~(1 << keyIndex(keyCode));
            screen.handleKeyRelease(keyCode);
        }
    }

    /** Leaving the screen (a call, another application) pauses the game and its music. */
    protected void hideNotify() {
        screen.paused = true;
        screen.pauseMusic();
    }

    /**
     * mode 0: the key is held now; mode 2: it was pressed since the last frame.
     * Key indexes: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft key, 6 right soft key,
     * 7 + n digit n, 17 '*', 18 '#'.
     */
    public static boolean isKey(int index, int mode) {
        // Any mode other than 0 reads the edges, so mode 2 and every other nonzero mode behave
        // alike.
        return ((mode == 0 ? keyState : keyEdges) & (1 << index)) != 0;
    }

    /** = isKey, under the names some of the screens use. */
    public static boolean hasKeyEvent(int index, int mode) {
        return isKey(index, mode);
    }

    public static boolean checkKey(int index, int mode) {
        return isKey(index, mode);
    }

    /** Index of a key code, as isKey numbers the keys. Unknown codes share index 31. */
    private static int keyIndex(int keyCode) {
        switch (keyCode) {
            case -1:
                return 0;
            case -2:
                return 1;
            case -3:
                return 2;
            case -4:
                return 3;
            case -5:
                return 4;
            case -6:
                return 5;
            case -7:
                return 6;
            case KEY_STAR:
                return 17;
            case KEY_POUND:
                return 18;
            default:
                if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                    // The digit codes are consecutive: digit 7 gives index 14.
                    return 7 + keyCode - KEY_NUM0;
                }
                // isKey(31, mode) is true for any unknown key.
                return 31;
        }
    }
}
