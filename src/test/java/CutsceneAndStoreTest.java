/*
 * Drives the game through boss and last-map cutscenes, stage clear and the treasure store,
 * pressing keys and polling states from GameTestBase, and reads private fields of CutsceneRunner
 * and TreasureScreen by reflection. Tests a–d play through the running game and e–f call runner
 * and store methods directly under the frame lock. Every test starts from ready(), whose static
 * started flag makes only the first call enter the village. Tests d and f save the store's
 * "cljPay" record first and write it back in finally.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Boss and last-map cutscenes, stage clear and the treasure store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CutsceneAndStoreTest extends GameTestBase {
    /**
     * Key codes as characters: 42 is '*', 48 '0', 51 '3' and 35 '#', used in answer's key-hint
     * table.
     */
    static final int STAR = 42, KEY0 = 48, KEY3 = 51, POUND = 35;
    /**
     * Static because JUnit makes a new instance per test method, so only a static flag survives
     * from one test to the next.
     */
    static boolean started;

    /**
     * getDeclaredField looks only at the object's own runtime class, so a field declared on a
     * superclass throws NoSuchFieldException; setAccessible lets private fields be read.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    /**
     * Any numeric field type (byte, short, int) comes back as int; a non-numeric field throws
     * ClassCastException.
     */
    static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static CutsceneRunner cr() {
        return screen().cutscene;
    }

    /** The command type (or argument) of the runner's current step. */
    static int cmd(CutsceneRunner r, String table) throws Exception {
        // table names a two-dimensional array field, indexed first by currentSeq, then by
        // currentStep; Array.get boxes whatever primitive element it finds.
        Object rows = get(r, table);
        return ((Number) java.lang.reflect.Array.get(java.lang.reflect.Array.get(rows,
                num(r, "currentSeq")), num(r, "currentStep"))).intValue();
    }

    /** One frame drawn off screen under the frame lock: a fault in it fails the test. */
    static void frame() throws Exception {
        // Rendering while holding the lock keeps the game thread from changing state mid-frame.
        synchronized (lock()) {
            screen().render(Image.createImage(240, 320).getGraphics());
        }
    }

    static void until(final String what, Condition c) throws Exception {
        try {
            // waitFor's own AssertionError is swapped for one naming what was awaited, with a
            // 30-second limit.
            waitFor(c, 30000);
        } catch (AssertionError e) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    static boolean idle() {
        try {
            // Condition.holds can't throw checked exceptions, so a reflection failure is rethrown
            // unchecked.
            return !(Boolean) field("loading");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** In the village's field, its greeting read. */
    static void ready() throws Exception {
        if (!started) {
            // Runs only on the first call in this class; later calls just wait for the field.
            enterVillage();
            started = true;
        }
        // Answering while waiting closes the village greeting and any popup, so state 31 can be
        // reached.
        until("the field", new Condition() {
            public boolean holds() {
                try { answer(false); } catch (Exception e) { throw new RuntimeException(e); }
                return GameState.currentState == 31 && idle();
            }
        });
    }

    /** What choosing a map on the world map does: the field is left, the map loads. */
    static void enterMap(int id) throws Exception {
        // Under the lock, so the game loop sees the field's images released, the scene changed and
        // state 30 entered as one step.
        synchronized (lock()) {
            screen().releaseImages((byte) 31);
            screen().player.changeScene((byte) id, false);
            screen().enterState((byte) 30);
        }
    }

    /** Answers the scene as a player does: dialogues, popup 10 and each key hint's key. */
    static void answer(boolean hints) throws Exception {
        // Nothing is pressed while a map loads. Dialogue (36) gets FIRE and a popup (127) gets
        // LSK. A hint (command 38) is answered only when hints is true, by looking up its argument
        // minus 19 in the table: for example, 19 gives RIGHT, 22 FIRE and 27 KEY0. An argument
        // outside 19–27 throws.
        if (!idle()) {
            return;
        }
        int s = GameState.currentState;
        if (s == 36) {
            press(FIRE);
        } else if (s == 127) {
            press(LSK);
        } else if (hints && s == 31 && cr().isActive() && cmd(cr(), "commandTypes") == 38) {
            int[] keys = { RIGHT, KEY3, KEY3, FIRE, FIRE, FIRE, STAR, POUND, KEY0 };
            press(keys[cmd(cr(), "commandArgs") - 19]);
        }
    }

    @Test
    public void a_bossMapPlaysItsSceneThenTheFight() throws Exception {
        ready();
        // Map 15 is a boss map, so the store's offer comes before the scene.
        enterMap(15);
        // a boss stage first offers the store's page 2 (requestPurchase); the right key declines
        waitState(100);
        // Page 2 is the requestPurchase offer; RSK then declines it and the field returns.
        assertEquals(2, num(screen().input, "selected"));
        until("the store idle", new Condition() { public boolean holds() { return idle(); } });
        press(RSK);
        waitState(31);
        assertTrue(cr().isActive());
        // Taken before the walk so the hero can be shown to have moved to 320.
        final int x0 = screen().player.hero.x;
        until("the bars in", new Condition() {
            public boolean holds() {
                // 25 is 8% of the 320-pixel height, rounded down.
                try { return num(cr(), "letterboxOffset") == 25; } catch (Exception e) { throw new RuntimeException(e); }
            }
        });
        waitState(36);
        assertEquals(320, screen().player.hero.x);
        assertTrue(x0 < 320);
        // The walk is step 1 and the dialogue reached at state 36 is step 3.
        assertEquals(3, num(cr(), "currentStep"));
        until("the scene's end", new Condition() {
            public boolean holds() {
                // The scene counts as over only once the runner is inactive and the bars have slid
                // fully out.
                try { answer(false); return !cr().isActive() && num(cr(), "letterboxOffset") == 0; } catch (Exception e) { throw new RuntimeException(e); }
            }
        });
        // the fight: the field with the boss bar, under the player's keys; the boss is drawn and
        // comes to strike the hero
        frame();
        assertEquals(31, GameState.currentState);
        assertEquals(15, GameState.mapId);
        assertTrue(screen().player.monsters[0].isVisible());
        final int hp = screen().player.currentHp();
        until("the boss's blow", new Condition() {
            public boolean holds() {
                // Either a drop in HP or the boss's strike animation (21) shows it came for the
                // hero.
                return screen().player.currentHp() < hp || screen().player.monsters[0].animation == 21;
            }
        });
        // the bar is red exactly as far as the boss's share of HP left
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
        int[] px = new int[1];
        synchronized (lock()) {
            Actor boss = screen().player.monsters[0];
            // At half HP the red part should end mid-bar, so the probes at x 100 and x 160 on row
            // 283 fall on either side; the mask drops alpha.
            boss.hp = boss.maxHp / 2;
            screen().render(img.getGraphics());
        }
        img.getRGB(px, 0, 1, 100, 283, 1, 1); // within the bar's first half
        assertEquals(0xFF0000, px[0] & 0xFFFFFF);
        img.getRGB(px, 0, 1, 160, 283, 1, 1); // past it
        assertFalse((px[0] & 0xFFFFFF) == 0xFF0000);
    }

    @Test
    public void b_lastMapPlaysThroughAndClearReturnsToTheVillage() throws Exception {
        ready();
        enterMap(126);
        // Hints stay unanswered here so the test can press the first two keys itself.
        until("the first key hint", new Condition() {
            public boolean holds() {
                try { answer(false); return cr().isActive() && cmd(cr(), "commandTypes") == 38; } catch (Exception e) { throw new RuntimeException(e); }
            }
        });
        frame();
        // One drawn frame advances the prompt's animation tick.
        assertTrue(num(get(cr(), "prompts"), "tick") > 0);
        // FIRE answers step 3's hint, moving to step 4, whose hint wants RIGHT.
        press(FIRE);
        assertEquals(4, num(cr(), "currentStep"));
        press(RIGHT);
        assertTrue(num(cr(), "currentStep") > 4);
        until("popup 10 and the scene's end", new Condition() {
            public boolean holds() {
                try { answer(true); return !cr().isActive() && GameState.currentState == 31; } catch (Exception e) { throw new RuntimeException(e); }
            }
        });
        // After the first sequence the hero can't go back left of 1092.
        assertEquals(1092, screen().player.hero.boundLeft);
        // the arena's fight won (its monsters 3-7 gone), the hero walks on to its end
        synchronized (lock()) {
            // Deactivating monsters 3–7 stands for the won fight, and x 1940 puts the hero near
            // the end.
            for (int i = 3; i < 8; i++) {
                screen().player.monsters[i].setActive(false);
            }
            screen().player.hero.x = 1940;
        }
        // keyPressed without release keeps the hero walking until the second sequence (index 1)
        // starts.
        _Project.instance.canvas.keyPressed(RIGHT);
        until("the second sequence", new Condition() {
            public boolean holds() {
                try { return cr().isActive() && num(cr(), "currentSeq") == 1; } catch (Exception e) { throw new RuntimeException(e); }
            }
        });
        _Project.instance.canvas.keyReleased(RIGHT);
        until("the stage clear", new Condition() {
            public boolean holds() {
                // State 51 is the stage clear, followed by loading (30) into the village map 127.
                try { answer(true); return GameState.currentState == 51; } catch (Exception e) { throw new RuntimeException(e); }
            }
        });
        waitState(30);
        until("the village", new Condition() {
            public boolean holds() {
                return GameState.mapId == 127 && GameState.currentState != 30;
            }
        });
    }

    static byte[] payRecord() throws Exception {
        // Passing true creates the store if it is missing; record 1 holds the whole purchase
        // state.
        RecordStore rs = RecordStore.openRecordStore("cljPay", true);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    static void restorePayRecord(byte[] b) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("cljPay", true);
        // initStore reloads the live store from the restored bytes, so memory matches the record.
        rs.setRecord(1, b, 0, b.length);
        rs.closeRecordStore();
        screen().input.initStore();
    }

    /** Pause menu, its entry 2: the store's list. */
    static void openStore() throws Exception {
        ready();
        press(LSK);
        waitState(33);
        // Steps down until the cursor is on entry 2, the store.
        while (intField("systemMenuIndex") != 2) {
            press(DOWN);
        }
        press(FIRE);
        waitState(100);
        // State 0 is the store's list.
        assertEquals(0, num(screen().input, "state"));
    }

    @Test
    public void c_storeSendFailsAndGrantsNothing() throws Exception {
        openStore();
        // Entry 1 is chosen. State 1 asks for confirmation, and holding LSK sends (state 2,
        // DownloadTask.status 4). Status 2 is the failed answer.
        int money = screen().player.getMoney();
        press(DOWN);
        press(FIRE);
        assertEquals(1, num(screen().input, "state"));
        _Project.instance.canvas.keyPressed(LSK);
        assertEquals(2, num(screen().input, "state"));
        assertEquals(4, DownloadTask.status); // "in progress"
        _Project.instance.canvas.keyReleased(LSK);
        until("the failed answer", new Condition() { public boolean holds() { return DownloadTask.status == 2; } });
        frame();
        assertEquals(money, screen().player.getMoney());
        // A failed send changes neither money nor entry 1's send count.
        assertEquals(0, ((byte[]) get(screen().input, "sentCounts"))[1]);
        press(FIRE);
        assertEquals(1, num(screen().input, "state"));
        // FIRE returns to confirmation and two RSK presses lead back to the field.
        press(RSK);
        press(RSK);
        waitState(31);
    }

    @Test
    public void d_paidPurchaseIsGrantedAndSaved() throws Exception {
        byte[] saved = payRecord();
        // With this flag set, the send is expected to end in the paid answer (status 1); finally
        // clears the flag and restores the record.
        DownloadTask.payForTest = true;
        try {
            openStore();
            int money = screen().player.getMoney();
            int sent = screen().input.getTotalProgress();
            press(DOWN);
            press(FIRE);
            press(LSK);
            until("the paid answer", new Condition() { public boolean holds() { return DownloadTask.status == 1; } });
            // Entry 1 grants 80000 money.
            assertTrue(screen().player.getMoney() >= money + 80000);
            // the record: first-run flag, 5 send counts, 5 unlocks, version, purchases
            assertEquals(sent + 1, java.nio.ByteBuffer.wrap(payRecord()).getInt(15));
            press(FIRE);
            assertEquals(3, num(screen().input, "state"));
            press(LSK);
            press(RSK);
            waitState(31);
        } finally {
            DownloadTask.payForTest = false;
            restorePayRecord(saved);
        }
    }

    @Test
    public void e_cutsceneStepsWaitAndSlide() throws Exception {
        ready();
        // A fresh runner on the live player plays sequence 15 step by step, apart from the game's
        // own runner.
        synchronized (lock()) {
            GameState p = screen().player;
            int x = p.hero.x;
            CutsceneRunner r = new CutsceneRunner(p);
            r.loadSequence((byte) 15);
            r.startSequence(true, 0);
            // bars: 10 px a frame up to 8% of the height
            javax.microedition.lcdui.Graphics g = Image.createImage(240, 320).getGraphics();
            // Each paint adds 10 up to the 25 cap: 10, 20, 25, 25.
            for (int h : new int[] { 10, 20, 25, 25 }) {
                r.paint(g);
                assertEquals(h, num(r, "letterboxOffset"));
            }
            // command 33 with count 5 holds for 7 ticks, the last moving on
            for (int i = 0; i < 6; i++) {
                // Six ticks stay on step 0 and the seventh advances.
                r.runStep();
                assertEquals(0, num(r, "currentStep"));
            }
            r.runStep();
            assertEquals(1, num(r, "currentStep"));
            // the walk ends only on its mark, the pan only when the view is there
            int ticks = 0;
            // The tick counts carry over between both loops, bounding a stuck walk or pan at 100
            // and 200 ticks.
            while (num(r, "currentStep") == 1) {
                r.runStep();
                p.refresh();
                assertTrue(++ticks < 100);
            }
            assertEquals(320, p.hero.x);
            while (num(r, "currentStep") == 2) {
                r.runStep();
                p.refresh();
                assertTrue(++ticks < 200);
            }
            assertEquals(GameState.targetCameraX, GameState.cameraX);
            assertEquals(37, cmd(r, "commandTypes"));
            // past the dialogue (its end calls nextStep) to command 28: the bars slide out
            for (int i = 0; i < 3; i++) {
                r.nextStep();
            }
            assertEquals(28, cmd(r, "commandTypes"));
            // The runner stops at once while the bars slide out 10 a paint from 25: 15, 5, 0.
            r.runStep();
            assertFalse(r.isActive());
            for (int h : new int[] { 15, 5, 0 }) {
                r.paint(g);
                assertEquals(h, num(r, "letterboxOffset"));
            }
            // a key hint waits for its own key only
            r.loadSequence((byte) 126);
            // Four nextStep calls reach the first hint at step 3, where FIRE is accepted and RIGHT
            // is then needed.
            r.startSequence(true, 0);
            for (int i = 0; i < 4; i++) {
                r.nextStep();
            }
            assertTrue(r.isWaitingForInput());
            r.handleKey(FIRE);
            assertEquals(4, num(r, "currentStep"));
            r.handleKey(RIGHT);
            assertEquals(5, num(r, "currentStep"));
            // Puts the hero and the camera back on the field so the next test starts as before.
            p.hero.x = x;
            GameState.attachCamera((byte) 1, p.hero);
            GameState.resetView();
        }
    }

    @Test
    public void f_treasureAdvanceCountsRewardsAndRecord() throws Exception {
        ready();
        byte[] saved = payRecord();
        try {
            synchronized (lock()) {
                GameState p = screen().player;
                // initStore loads the saved record into this fresh store.
                TreasureScreen ts = new TreasureScreen(screen(), p);
                ts.initStore();
                int sent = ts.getTotalProgress();
                int money = p.getMoney();
                set(ts, "selected", (byte) 1);
                // Entry 1 adds 80000 money but leaves its send count at 0.
                ts.advance();
                assertEquals(money + 80000, p.getMoney());
                assertEquals(0, ((byte[]) get(ts, "sentCounts"))[1]); // may be bought again
                set(ts, "selected", (byte) 0);
                set(ts, "unlocked", new boolean[5]);
                set(ts, "sentCounts", new byte[5]);
                // The cleared arrays make entry 0 a first purchase; its repeat adds no progress,
                // so progress is sent + 2 (entries 1 and 0).
                ts.advance();
                assertTrue(ts.isUnlocked((byte) 0));
                ts.advance(); // bought once for all: a second send counts nothing
                assertEquals(sent + 2, ts.getTotalProgress());
                int t = screen().items.effectTimes[0];
                set(ts, "selected", (byte) 2);
                ts.advance();
                // Entry 2 adds 3000 to the first buff's timer.
                assertEquals(t + 3000, screen().items.effectTimes[0]);
                p.setHp(1);
                set(ts, "selected", (byte) 4);
                ts.advance();
                // Entry 4 refills HP from 1 to base plus extra.
                assertEquals(p.getBaseHp() + p.getExtraHp(), p.getHp());
                // Takes back the 80000 granted so the player's money is unchanged.
                p.spendMoney(80000);
                // the record round trip
                TreasureScreen back = new TreasureScreen(screen(), p);
                back.initStore();
                assertTrue(back.isUnlocked((byte) 0));
                assertFalse(back.isUnlocked((byte) 3));
                // Read back from the record: entry 0 unlocked and four counted sends (entries 1,
                // 0, 2, 4).
                assertEquals(sent + 4, back.getTotalProgress());
            }
        } finally {
            // Puts the record back as it was before the purchases.
            restorePayRecord(saved);
        }
    }
}
