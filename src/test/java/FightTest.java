import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Fights in a forest map (monsters come, blows, combo, death of a monster, experience,
 * money, level), the skills and their refusals, quick items and the automatic potion, the combo's
 * orbs, the hero's death and revival, the boss bar, equipment bought and upgraded;
 * then the rules. The methods run in name order, each going on from where the last one left the
 * game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest extends GameTestBase {

    /** Walks to the map's exit, opens the world map, moves its cursor by keys and enters. */
    static void enterZone(int row, int col, int[] keys) throws Exception {
        synchronized (lock()) {
            screen().visibilityFlags[row][col] = true; // a quest's reward opens the zone
            // Placing the hero 30 px inside the right edge puts it at the exit, so '8' opens the
            // world map.
            game().hero.x = GameState.map.getWidth() - 30;
        }
        press('8');
        waitState(20);
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
        press(FIRE);
        waitField();
    }

    /** Waits until the monster has come for the hero, within a blow's reach. */
    static void comesNear(final Actor m) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                // The difference is signed, so a monster to the hero's left also passes.
                return m.x - game().hero.x < 40;
            }
        }, 15000);
    }

    /** Walks up to a monster and strikes until it is gone, as a player does. */
    static void defeat(final Actor m) throws Exception {
        Actor hero = game().hero;
        long end = System.currentTimeMillis() + 30000;
        while (m.isAlive() && System.currentTimeMillis() < end) {
            int dx = m.x - hero.x;
            // The hero steps only when too far away or facing the wrong way; otherwise it strikes.
            if (Math.abs(dx) > 40 || (dx < 0) != hero.isFacingLeft()) {
                int key = dx < 0 ? LEFT : RIGHT;
                _Project.instance.canvas.keyPressed(key);
                // A 100 ms hold walks the hero closer; a 10 ms tap only turns it.
                Thread.sleep(Math.abs(dx) > 40 ? 100 : 10);
                _Project.instance.canvas.keyReleased(key);
            } else {
                press(FIRE);
            }
        }
        // After 30 s the loop gives up, and this fails the test.
        assertFalse(m.isAlive());
    }

    @Test
    public void a_forestMonstersComeAndFall() throws Exception {
        enterVillage();
        // FIRE goes on until the dialogue is closed and the first tip has been shown.
        while (GameState.currentState == 36 || !game().tipsShown[0]) {
            press(FIRE); // the first visit's greeting
        }
        waitField();
        // -1 means no quick item or automatic potion has been chosen yet.
        assertEquals(-1, screen().quickItem7);
        assertEquals(-1, screen().quickItem9);
        assertEquals(-1, screen().autoPotion);
        enterZone(1, 0, new int[] {DOWN});
        assertEquals(1, GameState.mapId);
        final Actor m = game().monsters[0];
        assertEquals(1, m.level);
        assertEquals(60, m.maxHp);
        comesNear(m);
        // fire hits it: its HP bar falls, the hit counter counts, the damage floats up
        for (int i = 0; m.hp == m.maxHp; i++) {
            assertTrue(i < 500);
            // FIRE is tapped every 30th 20 ms poll (every 600 ms), and the attempt fails after 500
            // polls (10 s).
            if (i % 30 == 0) {
                _Project.instance.canvas.keyPressed(FIRE);
                _Project.instance.canvas.keyReleased(FIRE);
            }
            Thread.sleep(20);
        }
        assertTrue(GameScreen.comboHits > 0);
        boolean number = false;
        for (int i = 0; i < game().effectQueue.length; i++) {
            // Any queue entry with a positive first value is a floating damage number.
            number |= game().effectQueue[i][0] > 0;
        }
        assertTrue(number);
        defeat(m);
        assertEquals(1, game().enemiesKilled);
        assertEquals(20, game().experience());
        assertEquals(10, game().getMoney());
        // enough experience raises the level (threshold level x 100); the others wait far off
        synchronized (lock()) {
            // The other monsters are sent far off, so only monster 1 takes part.
            game().monsters[2].x = 950;
            game().monsters[3].x = 950;
        }
        // 20 + 70 = 90 experience; monster 1's 20 more makes 110, so the player reaches level 2
        // with 10 left over.
        game().addExp(70);
        defeat(game().monsters[1]);
        assertEquals(2, game().getLevel());
        assertEquals(10, game().experience());
        assertEquals(20, game().getMoney());
    }

    @Test
    public void b_skillsWithMpAndCooldown() throws Exception {
        synchronized (lock()) {
            screen().levels[0][0][0] = 1; // the three skills learned in the book
            screen().levels[1][0][0] = 1;
            screen().levels[2][0][0] = 1;
            game().setMp(50);
        }
        int mp = 50 - game().getSkillCostA();
        press('*');
        assertTrue(game().firstForm.isAlive());
        assertEquals(mp, game().getMana());
        assertTrue(intField("cooldownA") > 30); // of 45 frames
        waitFor(new Condition() {
            public boolean holds() {
                return !game().isSkillActive();
            }
        }, 5000);
        press('*'); // cancels
        assertFalse(game().firstForm.isAlive());
        press('*'); // still cooling down: refused with "Kỹ năng phục hồi"
        assertFalse(game().firstForm.isAlive());
        assertTrue(intField("cooldownNoticeFrames") > 0);
        assertEquals(mp, game().getMana());
        // '0' calls the second form for one blow; it leaves by itself
        press('0');
        assertTrue(game().secondForm.isAlive());
        assertEquals(mp - game().getSkillCostC(), game().getMana());
        waitFor(new Condition() {
            public boolean holds() {
                return !game().secondForm.isAlive();
            }
        }, 5000);
        // without the energy '#' is refused with "Chân khí không đủ"
        mp = game().getSkillCostB() - 1;
        synchronized (lock()) {
            game().setMp(mp);
        }
        press('#');
        assertFalse(game().thirdForm.isAlive());
        assertTrue(GameScreen.energyWarnTimer > 0);
        assertEquals(mp, game().getMana());
    }

    @Test
    public void c_quickItemsAutoPotionAndOrbs() throws Exception {
        final Actor2 items = screen().items;
        synchronized (lock()) {
            items.itemCounts[0] = 2;
            items.itemCounts[3] = 1;
            screen().quickItem7 = 0; // set in the book's item tab
            screen().quickItem9 = 3;
            game().setHp(30);
            game().setMp(0);
        }
        int used = game().itemsUsed;
        final int maxHp = game().getBaseHp() + game().getExtraHp();
        press('7');
        // Potion 0 restores up to 100 HP and never past the maximum: 30 + 100 = 130 at most.
        assertEquals(Math.min(maxHp, 130), game().currentHp());
        assertEquals(1, items.itemCounts[0]);
        press('9');
        // Potion 3 restores up to 50 MP from 0.
        assertEquals(Math.min(game().getBaseMp() + game().getExtraMp(), 50), game().getMana());
        assertEquals(0, items.itemCounts[3]);
        assertEquals(used + 2, game().itemsUsed);
        // under a fifth of HP the automatic potion is drunk
        synchronized (lock()) {
            screen().autoPotion = 0;
            // One HP under the fifth makes the game drink potion 0 by itself. That uses the last
            // potion 0, and HP comes to maxHp / 5 - 1 + 100.
            game().setHp(maxHp / 5 - 1);
        }
        waitFor(new Condition() {
            public boolean holds() {
                return items.itemCounts[0] == 0;
            }
        }, 3000);
        assertEquals(Math.min(maxHp, maxHp / 5 + 99), game().currentHp());
        // a combo of 20 ends: its tip, then five orbs that restore (20/10)^2/4 HP and MP each
        synchronized (lock()) {
            game().setHp(50);
            GameScreen.comboHits = 20;
            // A zero countdown ends the combo at the next frame.
            GameScreen.comboCountdown = 0;
        }
        waitPopup();
        assertEquals(10, game().orbCount);
        press(RSK);
        waitField();
        waitFor(new Condition() {
            public boolean holds() {
                // Each orb gives (20/10)^2/4 = 1 HP, so five orbs bring 50 up to 55.
                return game().currentHp() == 55;
            }
        }, 5000);
        assertEquals(20, game().maxCombo);
        // the first buff doubles the attack while its timer runs down
        int attack;
        synchronized (lock()) {
            items.effectTimes[0] = 0;
            // Both attack values are read in one locked block, so only the buff timer differs
            // between them.
            attack = game().heroAttack();
            items.effectTimes[0] = 3000;
            assertEquals(2 * attack, game().heroAttack());
        }
        Thread.sleep(500);
        assertTrue(items.effectTimes[0] > 0 && items.effectTimes[0] < 3000);
    }

    @Test
    public void d_deathPopupAndRevival() throws Exception {
        final Actor m = game().monsters[2];
        int money = game().getMoney();
        int exp = game().experience();
        synchronized (lock()) {
            game().setHp(1);
            // With HP 1, a monster 25 px away on the same line kills the hero with its next blow.
            m.x = game().hero.x + 25;
            m.y = game().hero.y;
        }
        waitPopup();
        assertEquals(0, intField("popupMessageId"));
        press(LSK);
        waitField();
        assertEquals(127, GameState.mapId);
        // Integer division: under 10 money nothing is lost, and 95 loses 9.
        assertEquals(money - money / 10, game().getMoney());
        assertEquals(exp - exp / 10, game().experience());
        // Revival restores a third of the maximum HP and MP, rounded down.
        assertEquals((game().getBaseHp() + game().getExtraHp()) / 3, game().currentHp());
        assertEquals((game().getBaseMp() + game().getExtraMp()) / 3, game().getMana());
    }

    @Test
    public void e_aSwordBoughtAndUpgradedRaisesTheAttackAndTheBlow() throws Exception {
        final GameState p = game();
        synchronized (lock()) {
            // This sets the money to exactly 3300, so the 300 sword leaves 3000.
            p.addMoney(300 + 3000 - p.getMoney());
        }
        int attack = p.getBaseDamage() + p.getBonusDamage(); // the book's figure
        // quest 3 asks for 5 herbs, the item on the sword's slot in the other tab
        Quest q = screen().quest;
        q.setState(true, false, (byte) 3, 0);
        // the merchant's equipment tab: the first piece, Trường kiếm (300)
        VillageServicesTest.walkTo(3);
        press(FIRE);
        VillageServicesTest.read();
        press(FIRE);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals(1, p.itemCounts[11]);
        assertEquals(3000, p.getMoney());
        // The sword is not the quest's herb, so the quest's progress stays at 0.
        assertEquals(0, q.progress);
        press(RSK);
        press(RSK);
        press(RSK);
        waitField();
        assertEquals(attack + 6, p.getBaseDamage() + p.getBonusDamage());
        // upgraded in the book (a charm and 1000 each try) it adds its power once more
        CharacterBookTest.openBook(2, true);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        // Each try gets a fresh charm, and tries go on until the sword's level rises.
        while (p.itemLevels[11] == 0) {
            p.addItem(0, (byte) 16, 1);
            press(LSK);
            press(FIRE);
        }
        CharacterBookTest.closeBook();
        assertEquals(attack + 12, p.getBaseDamage() + p.getBonusDamage());
        // and a blow in the forest strikes that much harder
        enterZone(1, 0, new int[] {DOWN});
        final Actor m = p.monsters[0];
        comesNear(m);
        while (m.hp == m.maxHp) {
            press(FIRE);
        }
        int a = p.heroAttack();
        int d = m.maxHp - m.hp;
        // The blow may or may not be critical, so either value passes.
        assertTrue(d == GameState.damage(a, m.level, false) || d == GameState.damage(a, m.level, true));
    }

    @Test
    public void f_rules() throws Exception {
        // damage: attack less defence, at least 1; a critical blow doubles it
        assertEquals(14, GameState.damage(15, 1, false));
        // At level 1 the defence is 1: 15 - 1 = 14, and a critical blow doubles it to 28. 3
        // against level 10 is raised to the floor of 1.
        assertEquals(28, GameState.damage(15, 1, true));
        assertEquals(1, GameState.damage(3, 10, false));
        synchronized (lock()) {
            GameState g = game();
            assertEquals(g.getLuck() + g.critChanceBonus(0), g.criticalChance());
            // the next level needs level x 100
            int level = g.getLevel();
            // One point short of level x 100 keeps the level; the next point raises it with 0 left
            // over.
            g.addExp(level * 100 - g.experience() - 1);
            assertEquals(level, g.getLevel());
            g.addExp(1);
            assertEquals(level + 1, g.getLevel());
            assertEquals(0, g.experience());
            // (level + 1) x 100 + 50 raises the level once more and leaves 50.
            g.addExp((level + 1) * 100 + 50);
            assertEquals(level + 2, g.getLevel());
            assertEquals(50, g.experience());
            // the defeat costs a tenth of money and experience
            g.addMoney(95 - g.getMoney());
            g.revive();
            // 95 - 95/10 = 86 money, and 50 - 50/10 = 45 experience.
            assertEquals(86, g.getMoney());
            assertEquals(45, g.experience());
        }
    }
}
