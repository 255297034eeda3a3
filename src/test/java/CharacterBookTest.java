/*
 * Plays one game through the character book (state 32), with the tests run in name order so that
 * each starts from what the one before left. The first test enters the village and raises the
 * hero. Later tests learn skills, use potions, upgrade an item, wear a title and open the quest
 * log, all against the same hero. Keys go in through the base class's press, and the book's values
 * are checked on the live objects. Private fields and StringUtil's shared Random are reached by
 * reflection, so a draw can be fixed by seeding it.
 */
import static org.junit.Assert.*;

import java.util.Random;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The character book (state 32) and its rules, one game played through in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterBookTest extends GameTestBase {

    static GameState hero() {
        return screen().player;
    }

    /**
     * Looks only at fields declared by the owner's own class, so an inherited field throws
     * NoSuchFieldException.
     */
    static void set(Object owner, String name, Object value) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Paints a frame off screen, as the canvas would; an error fails the test. */
    static Image frame() {
        // 240 by 320 off screen; labelPixels reads rows of this same 240 width.
        Image img = Image.createImage(240, 320);
        screen().render(img.getGraphics());
        return img;
    }

    /** Right soft key in the field, then right to the tab; fire enters the tab's page. */
    static void openBook(int tab, boolean enter) throws Exception {
        press(RSK);
        waitState(32);
        for (int i = 0; i < tab; i++) {
            press(RIGHT);
        }
        if (enter) {
            press(FIRE);
        }
    }

    static void closeBook() throws Exception {
        // Backs out of any page or confirmation first; the last right soft key then leaves the
        // book for the field (state 31).
        while (screen().cursorState > 0 || screen().confirming) {
            press(RSK);
        }
        press(RSK);
        waitState(31);
    }

    /** Tab 1: fire shows the selected skill's page, fire again tries to learn it. */
    static void learn(int refusal) throws Exception {
        press(FIRE);
        press(FIRE);
        // A refusal of -1 means the skill should be learned with no error. Otherwise the reason
        // code is checked and two right soft keys back out of the error.
        assertEquals(refusal >= 0, field("errorShown"));
        if (refusal >= 0) {
            assertEquals(refusal, intField("confirmReason"));
            press(RSK);
            press(RSK);
        }
    }

    @Test
    public void a_bookOpensOnTheHerosValuesAndTurnsItsPages() throws Exception {
        enterVillage();
        Thread.sleep(500);
        // Fire is pressed until state 36 is left, then the test waits for the field.
        while (GameState.currentState == 36) {
            press(FIRE);
        }
        waitState(31);
        // 150 experience and 500 money give level 2 with one skill point, as the asserts below
        // expect.
        hero().addExp(150);
        hero().addMoney(500);
        openBook(0, false);
        assertEquals(0, screen().bookTab);
        assertEquals(2, hero().getLevel());
        assertEquals(120, hero().getBaseMaxHp() + hero().getBonusMaxHp());
        assertEquals(6, hero().getStrength());
        assertEquals(16, hero().getBaseDamage() + hero().getBonusDamage());
        assertEquals(1, hero().getSkillPoints());
        frame();
        for (int tab = 1; tab <= 4; tab++) {
            press(RIGHT);
            assertEquals(tab, screen().bookTab);
            frame();
        }
        // A fifth right stays on tab 4; the tabs do not wrap.
        press(RIGHT);
        assertEquals(4, screen().bookTab);
        press(LEFT);
        assertEquals(3, screen().bookTab);
        closeBook();
    }

    @Test
    public void b_learningASkillCostsAPointAndMoneyOrShowsWhyNot() throws Exception {
        // The live array, indexed [column][row][0] for a skill's level, so writes by the book show
        // here and writes here change the hero's formulas.
        byte[][][] levels = screen().levels;
        openBook(1, true);
        press(LEFT);
        press(DOWN);
        learn(3); // Long Thần needs Uyển Long
        press(UP);
        learn(-1); // Uyển Long: level 1, 50 money
        assertEquals(1, levels[2][0][0]);
        assertEquals(0, hero().getSkillPoints());
        assertEquals(450, hero().getMoney());
        learn(4); // its maximum is 1
        press(DOWN);
        learn(1); // no skill point
        hero().addSkillPoint();
        // 450 - 400 leaves 50, below the 300 the next skill needs; the 50 is asserted at the end.
        hero().spendMoney(400);
        learn(2); // 300 needed
        press(RIGHT);
        learn(0); // Hắc Long needs level 6
        assertEquals(0, levels[2][1][0] + levels[0][1][0]);
        assertEquals(50, hero().getMoney());
        closeBook();
    }

    @Test
    public void c_skillFormulasFollowTheSkillLevels() {
        GameState p = hero();
        byte[][][] levels = screen().levels;
        assertArrayEquals(new int[] {100, 115, 15, 100, 105, 5, 100, 115, 15, 0, 12, 0, 0},
                new int[] {p.firstSkillAttackPercent(0), p.firstSkillAttackPercent(1), p.firstSkillEnergyCost(),
                    p.secondSkillAttackPercent(0), p.secondSkillAttackPercent(1), p.secondSkillEnergyCost(),
                    p.thirdSkillAttackPercent(0), p.thirdSkillAttackPercent(1), p.thirdSkillEnergyCost(),
                    p.attackIncrease(0), p.comboHitsPerAttackPoint(0), p.hpBonus(0), p.hpRegenBonus(0)});
        // Raises chosen skills to level 3 or 2, so the second array checks each formula against a
        // known level.
        levels[0][1][0] = levels[1][1][0] = levels[2][1][0] = 3;
        levels[0][3][0] = levels[0][5][0] = levels[2][4][0] = levels[2][5][0] = 3;
        levels[1][3][0] = levels[1][4][0] = 2;
        assertArrayEquals(new int[] {145, 160, 60, 115, 120, 20, 145, 160, 60, 9, 6, 60, 3, 45 - 6},
                new int[] {p.firstSkillAttackPercent(0), p.firstSkillAttackPercent(1), p.firstSkillEnergyCost(),
                    p.secondSkillAttackPercent(0), p.secondSkillAttackPercent(1), p.secondSkillEnergyCost(),
                    p.thirdSkillAttackPercent(0), p.thirdSkillAttackPercent(1), p.thirdSkillEnergyCost(),
                    p.attackIncrease(0), p.comboHitsPerAttackPoint(0), p.hpBonus(0), p.hpRegenBonus(0),
                    p.getMaxCooldownA()});
        int money = p.getMoney();
        int exp = p.experience();
        p.addMoney(100);
        p.addExp(100);
        // At these levels 100 money adds 110 and 100 experience adds 104.
        assertEquals(money + 110, p.getMoney());
        assertEquals(exp + 104, p.experience());
        p.spendMoney(110);
        // Sets each skill but row 0 back to level 0, so Uyển Long (levels[2][0]) stays learned.
        // updateStatus then recomputes the hero from these levels for the tests that follow.
        for (int c = 0; c < 3; c++) {
            for (int r = 1; r < levels[c].length; r++) {
                levels[c][r][0] = 0;
            }
        }
        p.updateStatus();
    }

    @Test
    public void d_potionsAreUsedFromTheBookAndFromAQuickSlot() throws Exception {
        hero().addItem(0, (byte) 0, 2);
        // At 10 hp one potion brings the hero to 110, so a potion heals 100; two are given so one
        // is left for the quick slot.
        hero().setHp(10);
        openBook(2, true);
        press(FIRE);
        press(FIRE);
        press(FIRE); // use
        assertEquals(110, hero().currentHp());
        assertEquals(1, hero().itemCounts[0]);
        press(FIRE);
        press(DOWN);
        press(FIRE); // quick slot 1
        assertEquals(0, screen().quickItem7);
        closeBook();
        hero().setHp(10);
        press('7');
        assertEquals(110, hero().currentHp());
        assertEquals(0, hero().itemCounts[0]);
    }

    @Test
    public void e_anUpgradeSpendsMoneyAndACharmAndSucceedsByItsChance() throws Exception {
        GameState p = hero();
        p.addItem(1, (byte) 6, 1);
        p.addItem(0, (byte) 16, 1);
        // Sets the money to exactly 2000, whatever the earlier tests left.
        p.addMoney(2000 - p.getMoney());
        assertEquals(2, p.getStrengthBonus());
        openBook(2, true);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        press(FIRE); // details
        assertTrue(screen().detailView);
        frame();
        // Finds a seed whose first nextInt(100) is 50. Seeding StringUtil's shared Random with it
        // makes the upgrade's next draw 50.
        int seed = 0;
        while (new Random(seed).nextInt(100) != 50) {
            seed++;
        }
        java.lang.reflect.Field r = StringUtil.class.getDeclaredField("RANDOM");
        r.setAccessible(true);
        Random random = (Random) r.get(null);
        p.itemLevels[6] = 4; // 55%: a draw of 50 succeeds
        random.setSeed(seed);
        // 55% at level 4: 50 passes, giving level 5 and costing 1000 money and the charm (2000 to
        // 1000, 1 charm to 0).
        upgrade(0, 5, 1000, 0);
        upgrade(2, 5, 1000, 0); // no charm
        p.addItem(0, (byte) 16, 1);
        p.spendMoney(1);
        // With 999 money the upgrade is refused with message 3, and the new charm stays.
        upgrade(3, 5, 999, 1); // no money
        p.addMoney(1);
        random.setSeed(seed); // 46% at level 5: a draw of 50 fails
        // After reseeding, 50 fails the 46% chance at level 5: message 1, and the 1000 money and
        // the charm are spent with the level unchanged.
        upgrade(1, 5, 0, 0);
        assertEquals(299, p.getItemExp((byte) 6));
        p.itemLevels[6] = 10;
        // At level 10 message 4 comes back and nothing is spent.
        upgrade(4, 10, 0, 0);
        assertEquals(2 * 11, p.getStrengthBonus());
        closeBook();
    }

    static void upgrade(int message, int level, int money, int charms) throws Exception {
        press(LSK);
        assertEquals(message, intField("messageCode"));
        assertEquals(level, hero().getItemLevel((byte) 6));
        assertEquals(money, hero().getMoney());
        assertEquals(charms, hero().itemCounts[16]);
        press(FIRE);
    }

    @Test
    public void f_anEarnedTitleIsChosenAndWornAboveTheHero() throws Exception {
        // 300 kills earn title 10, which state 127 then shows.
        hero().enemiesKilled = 300;
        waitState(127);
        assertTrue(hero().titlesEarned[10]);
        assertEquals(10, screen().painter.titleIndex);
        Thread.sleep(500);
        press(RSK);
        waitState(31);
        openBook(3, true);
        press(FIRE); // title 0 is not earned
        // Fire on title 0, which is not earned, leaves no title worn.
        assertEquals(-1, screen().wornTitle);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(RIGHT);
        press(FIRE);
        assertEquals(10, screen().wornTitle);
        assertEquals(10, screen().painter.panelIndex);
        // Key '0' takes the worn title off again.
        press('0');
        assertEquals(-1, screen().wornTitle);
        press(FIRE);
        closeBook();
        assertTrue(labelPixels() > 0);
        set(screen(), "showTitles", Boolean.FALSE);
        assertEquals(0, labelPixels());
        set(screen(), "showTitles", Boolean.TRUE);
    }

    /** Pixels of the title's green in the band above the hero's head. */
    static int labelPixels() {
        Actor h = hero().hero;
        int[] rgb = new int[240 * 40];
        // The band is 40 rows tall and starts above the hero's head: screen y, minus the sprite
        // height, 15, one font line and 10.
        int top = GameState.toScreenY(h.y) - h.height - 15 - Screen.fontHeight - 10;
        frame().getRGB(rgb, 0, 240, 0, top, 240, 40);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is masked off, so only the exact colour 0x50FF50 counts.
            n += (rgb[i] & 0xFFFFFF) == 0x50FF50 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void g_theQuestLogShowsTheCurrentQuest() throws Exception {
        screen().quest.setState(true, false, (byte) 0, 0);
        openBook(4, true);
        // allLines is private, so it is read by reflection after setState(true, false, 0, 0).
        java.lang.reflect.Field f = Quest.class.getDeclaredField("allLines");
        f.setAccessible(true);
        String[] lines = (String[]) f.get(screen().quest);
        assertTrue(lines[0].startsWith("Lời nhắn"));
        press(DOWN);
        frame();
        closeBook();
    }
}
