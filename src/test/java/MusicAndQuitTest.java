import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.Test;

/**
 * The left soft key at launch turns music on, and the music plays on into the
 * field, out to a zone and back; the last menu entry quits.
 */
public class MusicAndQuitTest extends GameTestBase {

    static void assertPlaying() throws Exception {
        // STARTED is the Player state for playing media.
        assertEquals(Player.STARTED, ((Player) field("activePlayer")).getState());
    }

    @Test
    public void musicOnPlaysInTheFieldThenQuit() throws Exception {
        waitState(1);
        press(LSK);
        waitState(2);
        assertTrue((Boolean) field("musicOn"));
        // Pressed before the cover's first full run, the key changes nothing, so state stays 2.
        press(RSK); // the cover cannot be skipped before it has been watched once
        assertEquals(2, GameState.currentState);
        waitForCoverEnd();
        press(FIRE);
        waitState(4);
        newGame();
        assertPlaying();
        FightTest.enterZone(1, 0, new int[] {DOWN});
        assertEquals(1, GameState.mapId);
        assertPlaying();
        FieldTest.pauseEntry(1);
        FieldTest.answerPopup(LSK);
        waitState(30);
        waitField();
        assertEquals(127, GameState.mapId);
        assertPlaying();
        // Pause entry 5, confirmed with the left soft key, leaves to the main menu (state 4).
        FieldTest.pauseEntry(5);
        FieldTest.answerPopup(LSK);
        waitState(4);
        FrontEndTest.choose(6);
        // Choosing the last entry, 6, stops the canvas loop.
        assertFalse(_Project.instance.canvas.running);
    }
}
