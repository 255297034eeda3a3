import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 2: the left soft key at launch turns music on; the last menu entry quits. */
public class MusicAndQuitTest extends GameTestBase {

    @Test
    public void musicOnThenQuit() throws Exception {
        waitState(1);
        press(LSK);
        waitState(2);
        assertTrue((Boolean) field("musicOn"));
        press(RSK); // the cover cannot be skipped before it has been watched once
        assertEquals(2, GameState.currentState);
        waitForCoverEnd();
        press(FIRE);
        waitState(4);
        FrontEndTest.choose(6);
        assertFalse(_Project.instance.canvas.running);
    }
}
