import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save and continue. The methods run in name order on one game: no save yet, a game
 * saved at the world map and continued after a restart of the MIDlet, the overwrite prompt, and
 * a record written and read back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameTestBase {

    /**
     * The save's record store. Whether it exists is how these tests tell a save is present.
     */
    static final String STORE = "ugame_project7_base";

    /**
     * Starts the MIDlet again after it quit, as the phone would: the record stores stay, the game
     * is built anew. The cover was watched once, so the right soft key skips it to the menu.
     */
    static void restart() throws Exception {
        final _Project old = _Project.instance;
        // MicroEmulator keeps its Common instance private, so reflection reaches initMIDlet.
        java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        ((org.microemu.app.Common) f.get(null)).initMIDlet(true);
        waitFor(new Condition() {
            public boolean holds() {
                // Waiting for a different instance keeps the old MIDlet's canvas from passing the
                // check.
                return _Project.instance != old && _Project.instance.canvas != null
                        && _Project.instance.canvas.screen != null;
            }
        }, 20000);
        waitState(1);
        press(RSK);
        waitState(2);
        // The cover was watched once, so this second right soft key skips it.
        press(RSK);
        waitState(4);
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore(STORE, false);
        // RMS record ids start at 1. The save is read from record 1.
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void a_withoutSaveContinueDoesNothing() throws Exception {
        reachMainMenu();
        // the treasure store's record 1 was created fresh and rewritten by initStore (19 bytes)
        assertEquals(19, GameState.openRecordStore("cljPay").getRecord(1).length);
        assertFalse(GameState.recordStoreExists(STORE));
        assertEquals(0, intField("mainMenuIndex"));
        FrontEndTest.choose(1);
        // Continue without a save must do nothing. The pause gives it time to act before state is
        // checked still at 4.
        Thread.sleep(300);
        assertEquals(4, GameState.currentState);
        assertFalse(GameState.recordStoreExists(STORE));
    }

    @Test
    public void b_saveAtWorldMapQuitAndContinue() throws Exception {
        FrontEndTest.choose(0);
        waitState(3);
        press(RSK);
        closeGreeting();
        // With the lock held, no frame runs between these changes.
        synchronized (lock()) {
            // a kill's rewards, a bought potion and a quest's equipment piece
            game().addExp(150);
            game().addMoney(700);
            game().addItem(0, (byte) 1, 3);
            game().addItem(1, (byte) 7, 1);
            screen().quest.setState(true, false, (byte) 2, 1);
        }
        int level = game().getLevel();
        int money = game().getMoney();
        // 150 experience takes a new hero from level 1 to 2.
        assertEquals(2, level);
        FieldTest.setHeroX(930);
        // The key stays held until state 20 shows a running countdown. The store is checked once
        // the key is released.
        _Project.instance.canvas.keyPressed('8');
        waitState(20);
        assertTrue(intField("countdown") > 0);
        _Project.instance.canvas.keyReleased('8');
        assertTrue(GameState.recordStoreExists(STORE));
        // zone 1, opened as a quest's reward would, is left to: the save holds its scene
        screen().visibilityFlags[1][0] = true;
        press(DOWN);
        press(FIRE);
        waitField();
        assertEquals(1, GameState.mapId);

        FieldTest.pauseEntry(5);
        FieldTest.answerPopup(LSK);
        waitState(4);
        FrontEndTest.choose(6);
        restart();
        // Before Continue, the new MIDlet holds a fresh game: the village and level 1.
        assertEquals(127, GameState.mapId);
        assertEquals(1, game().getLevel());

        // With a save present, the menu cursor starts on Continue (1), where test a saw 0.
        assertEquals(1, intField("mainMenuIndex"));
        press(FIRE);
        waitField();
        assertEquals(1, GameState.mapId);
        assertEquals(level, game().getLevel());
        assertEquals(money, game().getMoney());
        // addItem(0, 1, 3) gave three of item 1 of kind 0. Both the game's count and the item list
        // must show them.
        assertEquals(3, game().itemCounts[1]);
        assertEquals(3, screen().items.getOwnedCount((byte) 1));
        assertArrayEquals(new byte[] { 7 }, screen().ownedEquipment);
        assertTrue(screen().visibilityFlags[1][0]);
        assertTrue(game().tipsShown[0]);
        assertEquals(2, screen().quest.currentIndex);
        assertTrue(screen().quest.active);
    }

    @Test
    public void c_newGameOverSaveAsksFirst() throws Exception {
        // Goes on from test b: the loaded game in the field.
        FieldTest.pauseEntry(5);
        FieldTest.answerPopup(LSK);
        waitState(4);
        FrontEndTest.choose(0);
        waitState(9);
        // The right soft key declines the prompt and keeps the save. The left one below accepts
        // it.
        press(RSK);
        waitState(4);
        assertTrue(GameState.recordStoreExists(STORE));
        FrontEndTest.choose(0);
        waitState(9);
        press(LSK);
        waitState(3);
        // Accepting deletes the save store before the new game starts.
        assertFalse(GameState.recordStoreExists(STORE));
        assertEquals(1, game().getLevel());
        assertEquals(0, game().getMoney());
        assertEquals(0, screen().quest.currentIndex);
        assertFalse(screen().visibilityFlags[1][0]);
    }

    /** Every field save writes comes back from load: a second save gives the same bytes. */
    @Test
    public void d_saveReadBackGivesSameValues() throws Exception {
        GameState g = game();
        GameScreen s = screen();
        synchronized (lock()) {
            GameState.mapId = 23;
            g.addExp(450);
            g.addMoney(12345);
            g.setHp(77);
            g.setMp(33);
            g.addSkillPoint();
            g.setScore(900);
            g.addItem(0, (byte) 4, 2);
            g.addItem(1, (byte) 9, 1);
            g.itemLevels[9] = 3;
            g.setItemExp((byte) 9, 120);
            g.titlesEarned[5] = true;
            g.tipsShown[3] = true;
            g.unlocked[2] = true;
            g.playTime = 5000;
            g.maxCombo = 31;
            g.enemiesKilled = 44;
            g.itemsUsed = 6;
            s.levels[2][4][0] = 3;
            s.quickItem7 = 4;
            s.quickItem9 = 0;
            s.autoPotion = 2;
            s.wornTitle = 5;
            s.equipmentSlot = 9;
            s.visibilityFlags[4][3] = true;
            GameScreen.replayCount = 1;
            s.quest.setState(false, true, (byte) 12, 7);
            g.save();
            byte[] saved = record();
            // The reset between save and load makes load supply every value, rather than leaving
            // them in memory.
            g.resetGame();
            assertEquals(1, g.getLevel());
            g.load();
            g.save();
            // Equal bytes mean every written value is read back. Any value dropped by load would
            // change the second save.
            assertArrayEquals(saved, record());
            // Removing the save leaves no store behind for later classes, as the last assertion
            // checks.
            GameState.clearSaveData();
        }
        assertEquals(23, GameState.mapId);
        assertEquals(12345, g.getMoney());
        assertEquals(77, g.currentHp());
        assertEquals(3, g.getItemLevel((byte) 9));
        assertEquals(120, g.getItemExp((byte) 9));
        assertEquals(3, s.getLevel((byte) 15));
        assertEquals(5, s.wornTitle);
        assertTrue(s.visibilityFlags[4][3]);
        assertEquals(1, GameScreen.replayCount);
        assertEquals(12, s.quest.currentIndex);
        assertTrue(s.quest.finished);
        assertEquals(7, s.quest.progress);
        assertFalse(GameState.recordStoreExists(STORE));
    }
}
