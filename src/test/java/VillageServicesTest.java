import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Talking to the village NPCs, their service menus, the info pages, quests and
 * the shop, played in one village visit (the tests run in name order and go on from each other),
 * the rules behind them, then the last quest to the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageServicesTest extends GameTestBase {

    @BeforeClass
    public static void village() throws Exception {
        enterVillage();
        Thread.sleep(500);
        read(); // the greeting may open just after the field first shows
    }

    /** Holds left or right, as a user walks, until the hero stands by NPC n. */
    static void walkTo(final int n) throws Exception {
        final GameState p = screen().player;
        // The direction is picked once from the positions. If the hero never matches n while
        // walking, the wait times out.
        int key = p.npcs[n].x > p.hero.x ? RIGHT : LEFT;
        _Project.instance.canvas.keyPressed(key);
        // The key is held, not tapped, so the hero walks on until the NPC is reached.
        waitFor(() -> p.getNpcIndex() == n, 20000);
        _Project.instance.canvas.keyReleased(key);
        Thread.sleep(150);
    }

    /** A scene is loaded: the field shows, and takes keys once its fade-in is over. */
    static void arrive() throws Exception {
        waitState(31);
        // A fixed second for the fade-in. Unlike waitField, it does not check the loading flag.
        Thread.sleep(1000);
    }

    /** Fire through the open dialogue to its end. */
    static void read() throws Exception {
        // No timeout: each FIRE must move the dialogue on.
        while (GameState.currentState == 36) {
            press(FIRE);
        }
    }

    static Object get(Object o, String name) throws Exception {
        // getClass gives the runtime class, so only fields declared there are found, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String text(Animation a) throws Exception {
        // Wrapped lines are rejoined, so a phrase split across lines still matches contains.
        return String.join(" ", (String[]) get(a, "lines"));
    }

    static int top(Animation a) throws Exception {
        return (Integer) get(a, "top");
    }

    @Test
    public void a_infoPagesOpenFromTheServiceMenuAndScroll() throws Exception {
        walkTo(0);
        press(FIRE);
        read();
        assertEquals(10, GameState.currentState);
        assertArrayEquals(new byte[] {5, 6, 7, 8, 9, 10, 3}, screen().menuCodes);
        press(FIRE); // "Đạo cụ"
        assertEquals(11, GameState.currentState);
        Animation page = (Animation) field("messageBox");
        assertTrue(text(page).startsWith("Đạo cụ"));
        press(DOWN);
        assertTrue(top(page) > 0);
        press(UP);
        press(UP);
        assertEquals(0, top(page));
        press(RSK);
        assertEquals(31, GameState.currentState);

        walkTo(2);
        press(FIRE);
        read();
        assertArrayEquals(new byte[] {4, 3}, screen().menuCodes);
        press(FIRE); // "Chiến tích"
        assertEquals(11, GameState.currentState);
        assertTrue(text((Animation) field("messageBox")).contains("Tổng số kẻ địch đã bị tiêu diệt"));
        // This page closes with the left soft key too, back to the field.
        press(LSK);
        assertEquals(31, GameState.currentState);
    }

    @Test
    public void b_dialogueAdvancesThenTheMerchantOpensTheShopAndOthersTheField() throws Exception {
        walkTo(3);
        press(FIRE);
        assertEquals(36, GameState.currentState);
        ListHandler talk = (ListHandler) field("listHandler");
        assertEquals(0, get(talk, "page"));
        press(FIRE);
        assertEquals(1, get(talk, "page"));
        // After the merchant's last page comes the service menu (10), not the field.
        press(FIRE);
        assertEquals(10, GameState.currentState);
        assertEquals("Mua bán", ((String[]) field("menuLabels"))[0]);
        press(FIRE);
        assertEquals(35, GameState.currentState);
        press(RSK);
        assertEquals(31, GameState.currentState);

        walkTo(4);
        press(FIRE);
        assertEquals(36, GameState.currentState);
        read();
        assertEquals(31, GameState.currentState);
    }

    @Test
    public void c_questIsAcceptedFulfilledAndHandedIn() throws Exception {
        GameScreen s = screen();
        GameState p = s.player;
        Quest q = s.quest;
        // quest 0: the chief's message, to hand in to Kim Yến Tử; its marker is over the chief
        assertEquals(1, q.startTriggers[0][1]);
        walkTo(1);
        press(FIRE);
        read();
        assertTrue(q.isDialogOpen());
        press(LSK);
        // Accepting quest 0 finishes it at once. Only the hand-in remains.
        assertTrue(q.active && q.finished);
        // the log in the character book shows it
        press(RSK);
        waitState(32);
        assertEquals("Lời nhắn của trưởng thôn", ((String[]) get(q, "allLines"))[0]);
        press(RSK);
        waitState(31);

        int money = p.getMoney();
        walkTo(0);
        press(FIRE);
        read();
        assertTrue(q.isSummaryOpen());
        // The summary shows the reward before the left soft key grants it.
        assertTrue(text((Animation) get(q, "summaryBox")).contains("Đạt được tiền：100"));
        press(LSK);
        assertEquals(money + 100, p.getMoney());
        assertEquals(1, q.currentIndex);
        // quest 1 is offered by the same NPC: kill three wolves on map 1
        assertFalse(q.active);
        // Trigger 0 is the NPC the hero already stands by, so FIRE opens the offer without
        // walking.
        assertEquals(0, q.startTriggers[1][1]);
        press(FIRE);
        read();
        press(LSK);
        assertTrue(q.active && !q.finished);
        // Accepting opens zone 1 on the world map.
        assertTrue(s.visibilityFlags[1][0]);

        // out of the village at its right end, over the world map to map 1
        _Project.instance.canvas.keyPressed(RIGHT);
        waitFor(() -> p.canOpenMap(), 20000);
        _Project.instance.canvas.keyReleased(RIGHT);
        press(DOWN);
        waitState(20);
        press(FIRE);
        arrive();
        assertEquals(1, GameState.mapId);
        // the wolves felled with the fire key count, and the third finishes the quest
        for (int i = 0; !q.finished; i++) {
            FightTest.defeat(p.monsters[i]);
        }
        assertEquals(3, q.progress);

        // back to the village by the pause menu
        press(LSK);
        press(DOWN);
        press(FIRE);
        while (GameState.currentState == 127) {
            press(LSK);
        }
        arrive();
        assertEquals(127, GameState.mapId);
        int herbs = p.itemCounts[0];
        walkTo(1);
        press(FIRE);
        read();
        assertTrue(text((Animation) get(q, "summaryBox")).contains("Đạt được đạo cụ：Thảo dược：2"));
        press(LSK);
        assertEquals(herbs + 2, p.itemCounts[0]);
        assertEquals(2, q.currentIndex);
        assertEquals(0, s.ownedItems[0]);
    }

    @Test
    public void d_shopBuysSellsAndRefusesWithoutMoney() throws Exception {
        GameState p = screen().player;
        walkTo(3);
        press(FIRE);
        read();
        press(FIRE);
        assertEquals(35, GameState.currentState);
        press(FIRE); // the buy tab's categories
        press(FIRE); // the items grid: Thảo dược first
        int money = p.getMoney();
        int herbs = p.itemCounts[0];
        // Two FIREs select and confirm the herb at 20.
        press(FIRE);
        press(FIRE);
        assertEquals(money - 20, p.getMoney());
        assertEquals(herbs + 1, p.itemCounts[0]);

        // Đại hoàn đan costs 150: refused with its message
        money = p.getMoney();
        // Two steps right reach the third entry, item 2, which must stay unbought.
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertTrue((Boolean) field("blocked"));
        assertEquals(money, p.getMoney());
        assertEquals(0, p.itemCounts[2]);
        press(DOWN); // any key closes the message
        assertFalse((Boolean) field("blocked"));
        press(RSK);

        // with the "Vận khí" perk the same herb costs 70%
        boolean[] perks = (boolean[]) get(screen().input, "unlocked");
        // The perk is set only around this one purchase, so later prices are the plain ones: 20 *
        // 70 / 100 = 14.
        perks[0] = true;
        press(LEFT);
        press(LEFT);
        press(FIRE);
        press(FIRE);
        perks[0] = false;
        assertEquals(money - 20 * 70 / 100, p.getMoney());

        // sell tab: a herb goes for a fifth of its price
        money = p.getMoney();
        herbs = p.itemCounts[0];
        press(RSK);
        press(RSK);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        // The sell price is 20 / 5 = 4.
        assertEquals(money + 20 / 5, p.getMoney());
        assertEquals(herbs - 1, p.itemCounts[0]);
        press(RSK);
        press(RSK);
        press(RSK);
        assertEquals(31, GameState.currentState);
    }

    @Test
    public void e_dialogueEntriesAndEndRoutingByMode() throws Exception {
        ListHandler entry = new ListHandler(screen(), "/dialogue/d_town.ugt", 7);
        String[] pages = (String[]) get(entry, "pages");
        assertEquals(3, pages.length);
        assertTrue(pages[0].startsWith("Trưởng thôn: Cháu về rồi à."));
        // modes 0, 2 and 3 open a service menu; 1, 4 and -1 return to the field
        byte[][] menus = {{5, 6, 7, 8, 9, 10, 3}, null, {4, 3}, {1, 3}, null};
        for (int mode = -1; mode <= 4; mode++) {
            screen().showScene("/dialogue/d_town.ugt", (byte) mode, 2);
            read();
            if (mode >= 0 && menus[mode] != null) {
                assertEquals(10, GameState.currentState);
                assertArrayEquals(menus[mode], screen().menuCodes);
                press(RSK);
            }
            assertEquals(31, GameState.currentState);
        }
        // 6 and 7 hand back to the quest: its offer, its reward summary
        Quest q = screen().quest;
        screen().showScene("/dialogue/d_quest.ugt", (byte) 6, 5);
        read();
        assertTrue(q.isDialogOpen());
        // The right soft key closes the offer without accepting.
        press(RSK);
        screen().showScene("/dialogue/d_quest.ugt", (byte) 7, 4);
        read();
        assertTrue(q.isSummaryOpen());
        press(RSK);
        assertFalse(q.isDialogOpen() || q.isSummaryOpen());
    }

    @Test
    public void f_questConditionsAndRewards() throws Exception {
        GameScreen s = screen();
        GameState p = s.player;
        // A separate Quest, so the screen's own quest keeps its place in the story.
        Quest q = new Quest(s);
        // collect (kind 3): 5 herbs, counted as bought, capped at the target
        q.setState(true, false, (byte) 3, 0);
        // Item 1 is not the target, so it adds nothing.
        q.addProgress(1, 5);
        assertEquals(0, q.progress);
        q.addProgress(0, 3);
        assertFalse(q.finished);
        // 3 + 5 = 8 herbs, capped at the target of 5.
        q.addProgress(0, 5);
        assertEquals(5, q.progress);
        assertTrue(q.finished);
        // kill (kind 1) counts on its own map only: here is the village
        q.setState(true, false, (byte) 1, 0);
        q.onMonsterKilled((byte) 0);
        assertEquals(0, q.progress);
        // reach a level (kind 2): checked when accepted
        q.setState(false, false, (byte) 2, 0);
        // The level is checked on acceptance. The first try fails, and the raised level is reset
        // right after the second.
        q.handleKey(LSK);
        assertFalse(q.finished);
        s.levels[0][0][0] = 1;
        q.handleKey(LSK);
        s.levels[0][0][0] = 0;
        assertTrue(q.finished);
        // its rewards: a skill point and title 0, shown and granted
        int points = p.getSkillPoints();
        q.buildRewardText();
        assertTrue(text((Animation) get(q, "summaryBox")).contains("Đạt được danh hiệu：" + s.painter.titles[0]));
        q.handleSummaryKey(LSK);
        assertEquals(points + 1, p.getSkillPoints());
        assertTrue(s.painter.canSelect(0));
        // Handing in quest 2 moves the index to 3 and leaves the next one not accepted.
        assertEquals(3, q.currentIndex);
        assertFalse(q.active);
        // each quest's line in the HUD fits the screen, with its count
        for (int i = 0; i < q.conditions.length; i++) {
            // Kill (1) and kind 4 quests add a count. Each line needs 2 pixels of margin within
            // the screen width.
            String line = ((String[]) get(q, "locations"))[i] + ((String[]) get(q, "targets"))[i]
                    + ((String[]) get(q, "rewards"))[i] + (q.conditions[i][0] == 1 || q.conditions[i][0] == 4 ? "（0/3）" : "");
            assertTrue(line, 2 + Screen.font.stringWidth(line) <= Screen.width);
        }
    }

    @Test
    public void g_pricesAndOwnedLists() {
        Actor2 items = screen().items;
        assertEquals(20, items.getPrice((byte) 0));
        assertEquals(1200, items.getPrice((byte) 12));
        GameState p = screen().player;
        p.addItem(1, (byte) 12, 1);
        assertTrue(items.hasItem((byte) 12));
        assertArrayEquals(new byte[] {12}, screen().ownedEquipment);
        p.removeEquipment(0, (byte) 12);
        // Removing the only piece empties the owned equipment list.
        assertEquals(0, screen().ownedEquipment.length);
    }

    @Test
    public void h_theLastQuestIsPlayedToTheEnding() throws Exception {
        GameScreen s = screen();
        Quest q = s.quest;
        // map 2 lies behind the store's "open all gates" (treasure 3): bought
        ((boolean[]) get(s.input, "unlocked"))[3] = true;
        // Quest 4 is set as offered, not accepted. NPC 3 gives it.
        q.setState(false, false, (byte) 4, 0);
        walkTo(3);
        press(FIRE);
        read();
        press(LSK);
        assertTrue(q.active);
        FightTest.enterZone(1, 1, new int[0]); // the cursor stands on map 2 already
        assertEquals(2, GameState.mapId);
        // each monster felled gives up a piece of the treasure, with its notice
        for (int i = 0; !q.finished; i++) {
            FightTest.defeat(s.player.monsters[i]);
            // Each kill's notice takes the keys, so the field must be back before the next kill.
            waitField();
        }
        assertEquals(3, q.progress);
        FieldTest.pauseEntry(1);
        FieldTest.answerPopup(LSK);
        waitState(30);
        waitField();
        walkTo(1);
        press(FIRE);
        read();
        press(LSK);
        // State 126 runs until idle. The right soft key then returns to the village, with the
        // index past the last quest.
        waitState(126);
        waitFor(CutsceneAndStoreTest::idle, 30000);
        press(RSK);
        waitState(30);
        waitField();
        assertEquals(5, q.currentIndex);
    }
}
