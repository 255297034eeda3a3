import javax.microedition.lcdui.Graphics;

/**
 * The items of the game as GameScreen.dialog sees them: what each costs, how many are owned, the
 * upgrade levels of the equipment, the buff timers of the used items, and the drawing of an item's
 * icon and description. One is built per scene load.
 */
public final class Actor2 {

    /** Room for every item id the code uses (the treasures 6..10, the charm 16). */
    private static final int ITEM_COUNT = 32;
    /** What the potions restore: items 0-2 HP, items 3-5 MP (the automatic potion's ranges). */
    private static final int[] POTIONS = { 100, 300, 1000, 50, 150, 500 };
    /** The buff timers count in hundredths of a second (3000 is the treasure's 30 seconds). */
    private static final int FRAME_TIME = 7;

    private GameState game;

    /** Owned count per item id. */
    public int[] isActive = new int[ITEM_COUNT];
    /** Remaining time of the five item buffs; while the first lasts the hero's attack doubles. */
    public int[] effectTimes = new int[5];
    /** Upgrade level per equipment id, 0 to 10. */
    private int[] levels = new int[ITEM_COUNT];
    // TODO issue 6: the item names; Quest prints them in its reward texts.
    public String[] itemNames = new String[ITEM_COUNT];
    /** Where the item description box is drawn. */
    public int popupX;
    public int popupY;

    public Actor2(GameState game) {
        this.game = game;
    }

    /** Rebuilds the cached lists after the items changed. */
    public final void refresh() {
        // TODO issue 6/7
    }

    public final int getPrice(byte item) {
        // TODO issue 6: the price table
        return 0;
    }

    public final int getOwnedCount(byte item) {
        return isActive[item];
    }

    public final boolean hasItem(byte item) {
        return isActive[item] > 0;
    }

    public final int getLevel(byte item) {
        return levels[item];
    }

    public final void setLevel(byte item, int level) {
        levels[item] = level;
    }

    public final void upgrade(byte item) {
        levels[item]++;
    }

    /**
     * Uses one of an item: keys 7 and 9, and the automatic potion when HP or MP runs low. Only the
     * potions are used in play; an item not owned does nothing.
     */
    public final void useItem(byte item) {
        if (item >= POTIONS.length || isActive[item] <= 0) {
            return;
        }
        isActive[item]--;
        game.itemsUsed++;
        if (item < 3) {
            game.restore(POTIONS[item], 0);
        } else {
            game.restore(0, POTIONS[item]);
        }
    }

    public final void select(byte item) {
        // TODO issue 6/7
    }

    public final void describe(byte item) {
        // TODO issue 6/7
    }

    public final void handleKey(int key) {
        // TODO issue 6/7
    }

    public final void drawItemIcon(Graphics g, byte item, int x, int y, boolean showCount, boolean small, boolean equipment) {
        // TODO issue 6/7: the item icons
    }

    public final void drawItemDetails(Graphics g, byte item, int x, int y, int width) {
        // TODO issue 6/7
    }

    /** The back half of the ring at the hero's feet while a buff lasts. */
    public final void paintBack(Graphics g) {
        paintRing(g, 0);
    }

    /** The front half of the ring, over the hero's feet. */
    public final void paintFront(Graphics g) {
        paintRing(g, 180);
    }

    private void paintRing(Graphics g, int startAngle) {
        for (int i = 0; i < effectTimes.length; i++) {
            if (effectTimes[i] > 0) {
                g.setColor(0xFFC040);
                g.drawArc(GameState.toScreenX(game.hero.x) - 20, GameState.toScreenY(game.hero.y) - 6, 40, 12, startAngle, 180);
                return;
            }
        }
    }

    /** The per-frame tick: the buff timers run down while the field runs. */
    public final void update() {
        if (game.isPaused()) {
            return;
        }
        for (int i = 0; i < effectTimes.length; i++) {
            effectTimes[i] = Math.max(0, effectTimes[i] - FRAME_TIME);
        }
    }

    public final void release() {
        // Nothing is loaded yet. TODO issue 6: drop the icon images here.
    }
}
