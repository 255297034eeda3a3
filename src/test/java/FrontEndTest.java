import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Launch prompt, cover, main menu and its entries, new game through the tutorial. */
public class FrontEndTest extends GameTestBase {

    /** Moves the main-menu cursor to an entry and chooses it. */
    static void choose(int entry) throws Exception {
        // The loop has no timeout: an entry the cursor never reaches keeps it pressing forever.
        while (intField("mainMenuIndex") != entry) {
            press(RIGHT);
        }
        press(FIRE);
    }

    @Test
    public void frontEndJobs() throws Exception {
        // The listener runs on the emulator's thread while the test polls. Vector's methods are
        // synchronized, so both sides may touch the list.
        final Vector urls = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                urls.addElement(text);
            }
        });
        reachMainMenu();
        assertFalse((Boolean) field("musicOn"));

        // the cursor wraps at both ends of the seven entries
        int start = intField("mainMenuIndex");
        press(LEFT);
        // One step left from the start lands one entry back, modulo 7 (from 0 to 6). The RIGHT
        // after it restores the start for the next choose call.
        assertEquals((start + 6) % 7, intField("mainMenuIndex"));
        press(RIGHT);

        // settings: each row toggles its option, the right soft key returns
        choose(3);
        waitState(7);
        press(FIRE);
        assertTrue((Boolean) field("musicOn"));
        // A second press on the music row toggles it back before the cursor moves on.
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertFalse((Boolean) field("showTitles"));
        press(DOWN);
        // Two steps down pass over the row between the titles and levels options.
        press(DOWN);
        press(FIRE);
        assertFalse((Boolean) field("showLevels"));
        press(RSK);
        waitState(4);

        // help scrolls within its text and closes
        choose(4);
        waitState(6);
        Animation help = (Animation) field("helpGuide");
        press(DOWN);
        assertEquals(1, topLine(help));
        press(UP);
        press(UP);
        assertEquals(0, topLine(help));
        press(RSK);
        waitState(4);

        // about shows its text and closes
        choose(5);
        waitState(5);
        assertNotNull(field("aboutGuide"));
        press(RSK);
        waitState(4);

        // the portal entry hands its address to the platform
        choose(2);
        waitFor(new Condition() {
            public boolean holds() {
                return urls.toString().indexOf("http://m.portal.example") >= 0;
            }
        }, 5000);

        // new game: the tutorial advances on 0 and the right soft key skips to loading
        choose(0);
        waitState(3);
        waitIntField("animStage", 1, 20000);
        press('0');
        assertTrue(intField("animStage") > 1);
        press(RSK);
        // The skip has already set the village's map id, before loading (state 30) is reached.
        assertEquals(127, GameState.mapId);
        waitState(30);
    }

    static int topLine(Animation panel) throws Exception {
        // Animation keeps its first visible line in a private field, read here by reflection.
        java.lang.reflect.Field f = Animation.class.getDeclaredField("top");
        f.setAccessible(true);
        return f.getInt(panel);
    }
}
