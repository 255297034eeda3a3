import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once per test class in MicroEmulator's headless runner and drives it
 * through the canvas, as a user's key presses would.
 */
public abstract class GameTestBase {
    /**
     * The d-pad, fire and soft keys go in as these negative key codes. Number keys go in as their
     * character codes ('0', '8').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    @BeforeClass
    public static void startGame() throws Exception {
        // Test classes share one JVM. A MIDlet started by an earlier class is reused, so the game
        // carries on from where that class left it.
        if (_Project.instance == null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                            "--resizableDevice", "240", "320", "_Project"});
                }
            });
            // As a daemon, the emulator's thread does not keep the JVM alive once the tests end.
            t.setDaemon(true);
            t.start();
        }
        // press and field reach through instance, canvas and screen, so all three must exist
        // before any test step runs.
        waitFor(new Condition() {
            public boolean holds() {
                return _Project.instance != null && _Project.instance.canvas != null
                        && _Project.instance.canvas.screen != null;
            }
        }, 20000);
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls every 20 ms. The deadline is looked at only after a failed check. Failing throws
     * AssertionError, so JUnit reports it as a test failure.
     */
    static void waitFor(Condition c, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static GameScreen screen() {
        return _Project.instance.canvas.screen;
    }

    /** Presses and releases a key, leaving the game a few frames to react. */
    static void press(int key) throws InterruptedException {
        _Project.instance.canvas.keyPressed(key);
        // Spacing press and release lets the game's frames see the key held and then let go.
        Thread.sleep(150);
        _Project.instance.canvas.keyReleased(key);
        Thread.sleep(150);
    }

    /** A private field of the screen, read as a user sees its effect (cursor, toggles). */
    static Object field(String name) throws Exception {
        // A renamed field of GameScreen shows up here as NoSuchFieldException.
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen());
    }

    static int intField(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    /** Launch with music off, watch the cover to its end and press a key: the main menu. */
    static void reachMainMenu() throws Exception {
        waitState(1);
        // The right soft key at the launch prompt leaves music off.
        press(RSK);
        waitState(2);
        waitForCoverEnd();
        press(FIRE);
        waitState(4);
    }

    /** The cover story runs to its last page, where any key leads on. */
    static void waitForCoverEnd() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                try {
                    // holds cannot throw checked exceptions, so reflection errors are rethrown
                    // unchecked.
                    return intField("coverIndex") == 4 && intField("coverPhase") > 5;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, 60000);
    }

    /**
     * From launch to the village: main menu, new game, tutorial skipped, loading, and the first
     * visit's greeting read to its end. Music stays off (the headless host has no sound line).
     */
    static void enterVillage() throws Exception {
        reachMainMenu();
        newGame();
    }

    /** From the main menu: new game (over a save if there is one), tutorial skipped, village. */
    static void newGame() throws Exception {
        while (intField("mainMenuIndex") != 0) {
            press(RIGHT);
        }
        press(FIRE);
        // State 9 is the overwrite prompt, shown only when a save exists. The left soft key
        // confirms the new game.
        if (GameState.currentState == 9) {
            press(LSK);
        }
        waitState(3);
        // The right soft key skips the tutorial.
        press(RSK);
        closeGreeting();
    }

    static GameState game() {
        return screen().player;
    }

    /** The canvas's lock: held, no frame and no key runs, so the test may set the world. */
    static Object lock() throws Exception {
        // The lock belongs to Screen, the canvas's class, not to GameScreen.
        java.lang.reflect.Field f = Screen.class.getDeclaredField("lock");
        f.setAccessible(true);
        return f.get(_Project.instance.canvas);
    }

    /** The field runs and takes keys: state 31, no fade, no dialogue. */
    static void waitField() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                try {
                    return GameState.currentState == 31 && !(Boolean) field("loading");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, 20000);
    }

    /**
     * The village's first-visit greeting opens on the first field frame, which may come after
     * enterVillage saw state 31: read it to its end, then the field takes the keys.
     */
    static void closeGreeting() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return game().tipsShown[0];
            }
        }, 20000);
        // Taking the lock waits out the frame that set the flag, which also opens the greeting.
        // Without it, state may still read 31 and the loop below would be skipped.
        synchronized (lock()) {
            // the frame that set the flag has opened the greeting (state 36)
        }
        while (GameState.currentState == 36) {
            press(FIRE);
        }
        waitField();
    }

    /** A popup (state 127) has grown to full size and takes keys. */
    static void waitPopup() throws Exception {
        waitState(127);
        // The divisor reaching 1 marks the popup at full size. Keys sent earlier may be lost.
        waitIntField("popupGrowDivisor", 1, 5000);
    }

    /** Waits until a field of the screen holds value (a counter or stage reaching its mark). */
    static void waitIntField(final String name, final int value, long millis) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                try {
                    return intField(name) == value;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, millis);
    }

    static void waitState(final int state) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return GameState.currentState == state;
            }
        }, 20000);
    }
}
