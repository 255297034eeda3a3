import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The field as a user plays it (village, walking, jumps, NPC arrow, world map, pause
 * menu and popups), then the rules of the camera. The methods run in name order, each going on
 * from where the last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest extends GameTestBase {

    static void hold(int key, long millis) throws Exception {
        _Project.instance.canvas.keyPressed(key);
        Thread.sleep(millis);
        _Project.instance.canvas.keyReleased(key);
        Thread.sleep(150);
    }

    /** Waits until the hero has landed from a jump. */
    static void waitLanded() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                // Landed means both back at animation 0 and at depth 0, so a jump's last frame at
                // rest does not count.
                return game().hero.animation == 0 && game().hero.depth == 0;
            }
        }, 5000);
    }

    static void setHeroX(int x) throws Exception {
        synchronized (lock()) {
            // Set under the lock, so the game loop does not move the hero in the same frame.
            game().hero.x = x;
        }
    }

    /** Presses key until the pause menu's cursor is on entry n, then fire. */
    static void pauseEntry(int n) throws Exception {
        press(LSK);
        waitState(33);
        while (intField("systemMenuIndex") != n) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Answers an open popup (state 127) once its box has grown. */
    static void answerPopup(int key) throws Exception {
        // A key sent before the box has grown could be missed, so it waits for the popup first.
        waitPopup();
        press(key);
    }

    static void assertCell(int row, int col) throws Exception {
        // Row and column are compared as one string, so a failure shows both.
        assertEquals(row + "," + col, intField("category") + "," + intField("cursorCol"));
    }

    @Test
    public void a_villageWalkJumpCrouchAndNpcArrow() throws Exception {
        enterVillage();
        Actor hero = game().hero;
        assertEquals(127, GameState.mapId);
        assertEquals(60, hero.x);
        assertEquals(0, hero.animation);
        assertEquals(5, game().npcs.length);

        // up jumps on the spot, 3 to the right, 1 to the left
        press(UP);
        // Either of the two jump animations may be showing when this is read.
        assertTrue(hero.animation == 3 || hero.animation == 4);
        waitLanded();
        assertEquals(60, hero.x);
        press('3');
        waitLanded();
        assertTrue(hero.x > 60 && !hero.isFacingLeft());
        int x = hero.x;
        press('1');
        waitLanded();
        assertTrue(hero.x < x && hero.isFacingLeft());

        // down crouches away from the exit
        _Project.instance.canvas.keyPressed(DOWN);
        assertEquals(10, hero.animation);
        _Project.instance.canvas.keyReleased(DOWN);
        // Crouching at the village's start does not take the exit; the field stays in state 31.
        assertEquals(31, GameState.currentState);
        waitLanded();

        // right walks up to NPC 0, whose talk arrow shows; releasing stops
        _Project.instance.canvas.keyPressed(RIGHT);
        waitFor(new Condition() {
            public boolean holds() {
                return game().hasNpcToTalk();
            }
        }, 10000);
        _Project.instance.canvas.keyReleased(RIGHT);
        // The hero must stand still both at release and 300 ms later.
        Thread.sleep(150);
        assertEquals(0, hero.animation);
        x = hero.x;
        Thread.sleep(300);
        assertEquals(x, hero.x);
        assertEquals(0, game().getNpcIndex());
        assertTrue(game().isNearNpc());

        // walking on, the view keeps the hero centred within the map; at the end it stops at
        // the map's edge and the exit prompt shows
        _Project.instance.canvas.keyPressed(RIGHT);
        while (hero.x < 960) {
            synchronized (lock()) {
                // The 240-wide view centres the hero but stays inside the 960-wide map. At x 500
                // it is 380; at x 900 it is 720.
                assertEquals(Math.max(0, Math.min(hero.x - 120, 960 - 240)), GameState.cameraX);
            }
            Thread.sleep(100);
            assertEquals(1, hero.animation);
        }
        _Project.instance.canvas.keyReleased(RIGHT);
        Thread.sleep(150);
        assertEquals(720, GameState.cameraX);
        assertTrue(game().canLeaveMap());
    }

    @Test
    public void b_worldMapLinksLockedCellsAndZone() throws Exception {
        Player before = (Player) field("activePlayer");
        press('8');
        // '8' opens the world map only where the map can be left, as the last method ended at its
        // edge.
        waitState(20);
        // the world map's track replaces the one before it, whose player is closed
        assertEquals(Player.CLOSED, before.getState());
        assertCell(0, 0);
        // the arrows follow the drawn links; a key with no link leaves the cursor
        press(UP);
        assertCell(3, 0);
        press(DOWN);
        assertCell(0, 0);
        press(RIGHT);
        assertCell(0, 0);
        press(DOWN);
        assertCell(1, 0);
        press(LEFT);
        assertCell(1, 1);
        press(RIGHT);
        assertCell(1, 0);
        press(DOWN);
        assertCell(4, 0);
        press(UP);
        assertCell(1, 0);

        // a locked zone cannot be chosen
        press(FIRE);
        Thread.sleep(300);
        assertEquals(20, GameState.currentState);

        // once open (a quest's reward 7 sets the flag), fire loads it through state 30
        screen().visibilityFlags[1][0] = true;
        press(FIRE);
        // Fire sets the map id and state 30 at once; the field follows when loading ends.
        assertEquals(30, GameState.currentState);
        assertEquals(1, GameState.mapId);
        waitField();
        assertEquals(1, GameState.mapId);
        assertEquals(60, game().hero.x);
        assertEquals(960, GameState.map.getWidth());
        assertEquals(0, GameState.cameraX);
        assertEquals(0, game().npcs.length);
    }

    @Test
    public void c_pauseMenuAndPopups() throws Exception {
        // 0 resumes
        pauseEntry(0);
        waitField();
        // 2 opens the treasure store, which returns to the field
        pauseEntry(2);
        waitState(100);
        press(RSK);
        waitField();
        // 3 settings and 4 help return to the menu
        pauseEntry(3);
        waitState(7);
        press(RSK);
        waitState(33);
        press(RSK);
        waitField();
        pauseEntry(4);
        waitState(6);
        press(RSK);
        waitState(33);
        press(RSK);
        waitField();
        // 1 and 5 ask first; the right soft key says no
        pauseEntry(1);
        answerPopup(RSK);
        waitField();
        pauseEntry(5);
        answerPopup(RSK);
        waitField();
        assertEquals(1, GameState.mapId);
        // popup 1's yes loads the village
        pauseEntry(1);
        answerPopup(LSK);
        waitState(30);
        waitField();
        assertEquals(127, GameState.mapId);
        // in the village entry 1 only closes the menu
        pauseEntry(1);
        waitField();
        // popup 2's yes goes to the main menu
        pauseEntry(5);
        answerPopup(LSK);
        waitState(4);
    }

    @Test
    public void d_worldMapBackToVillageAndLockedGate() throws Exception {
        // a new game from the main menu, into the village (b saved at the world map: overwrite)
        newGame();
        // Placing the hero at x 930 puts it at the exit, so '8' opens the world map.
        setHeroX(930);
        press('8');
        waitState(20);
        // the right soft key goes back to the village
        press(RSK);
        waitState(30);
        waitField();
        assertEquals(127, GameState.mapId);

        // cell (1,1) needs treasure 3: the store opens on its offer and nothing is granted
        setHeroX(930);
        press('8');
        waitState(20);
        screen().visibilityFlags[1][1] = true;
        press(DOWN);
        press(LEFT);
        assertCell(1, 1);
        press(FIRE);
        waitState(100);
        // The pause shows the store stays open and no map loads on its own.
        Thread.sleep(500);
        assertEquals(100, GameState.currentState);
        assertEquals(127, GameState.mapId);
        assertFalse(screen().input.isUnlocked((byte) 3));
    }

    /** The view stays inside every map, whether it follows an actor or pans to a point. */
    @Test
    public void e_cameraClampsAtMapEdges() throws Exception {
        synchronized (lock()) {
            byte[] scenes = { 127, 1, 11, 16, 21, 26, 126 };
            Actor a = new Actor();
            for (int i = 0; i < scenes.length; i++) {
                GameState.map.load(scenes[i]);
                int w = GameState.map.getWidth();
                // A bare actor lets the camera be tested on every map without moving the hero.
                GameState.attachCamera((byte) 1, a);
                a.x = 10;
                GameState.resetView();
                assertEquals(0, GameState.cameraX);
                a.x = w / 2;
                GameState.resetView();
                // Centred means half the 240-wide view to its left: on a 960-wide map, 480 - 120 =
                // 360.
                assertEquals(w / 2 - 120, GameState.cameraX);
                a.x = w - 10;
                GameState.resetView();
                assertEquals(w - 240, GameState.cameraX);
                assertEquals(0, GameState.cameraY);
                // Targets are clamped the same way: -50 gives 0, and the map's width gives w - 240
                // (720 for 960).
                GameState.moveCameraTo(-50, 0);
                assertEquals(0, GameState.targetCameraX);
                GameState.moveCameraTo(w, 0);
                assertEquals(w - 240, GameState.targetCameraX);
            }
            // The current map is loaded again and the camera detached, so the game goes on as
            // before.
            GameState.map.load(GameState.mapId);
            GameState.detachCamera();
        }
    }
}
