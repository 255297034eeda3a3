import javax.microedition.lcdui.Graphics;

/**
 * The items of the game as GameScreen.dialog sees them: what each costs, how many are owned, the
 * upgrade levels of the equipment, the buff timers of the used items, and the drawing of an item's
 * icon and description. One is built per scene load.
 */
public final class Actor2 {

    /** Room for every item id the code uses (the treasures 6..10, the charm 16). */
    private static final int ITEM_COUNT = 32;

    private GameState game;

    /** Owned count per item id. */
    public int[] isActive = new int[ITEM_COUNT];
    /** Remaining time of the five item buffs. */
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

    /** Uses one of an item: keys 7 and 9, and the automatic potion when HP or MP runs low. */
    public final void useItem(byte item) {
        // TODO issue 4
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

    /** The buff effects drawn behind the hero. */
    public final void paintBack(Graphics g) {
        // TODO issue 4
    }

    /** The buff effects drawn in front of the hero. */
    public final void paintFront(Graphics g) {
        // TODO issue 4
    }

    /** The per-frame tick: the buff timers run down. */
    public final void update() {
        // TODO issue 4
    }

    public final void release() {
        // Nothing is loaded yet. TODO issue 4/6: drop the icon images here.
    }
}
