import javax.microedition.lcdui.Graphics;

/**
 * The items of the game as GameScreen.dialog sees them: what each costs, how many are owned, the
 * upgrade levels of the equipment, the buff timers of the used items, and the drawing of an item's
 * icon and description. One is built per scene load.
 */
public final class Actor2 {

    /** Room for every item id the code uses (the treasures 6..10, the charm 16). */
    static final int ITEM_COUNT = 32;

    /**
     * The shop's goods: its items tab and its equipment tab. A purchase is recorded for the
     * quest under the items tab's entry at the cursor on either tab, so the equipment list must
     * not be the longer one.
     */
    static final byte[] SHOP_ITEMS = { 0, 1, 2, 3, 4, 5, 16 };
    static final byte[] SHOP_EQUIPMENT = { 11, 12, 13, 14, 15 };

    /** Unit prices by item id; the shop takes 70% of them with the "Vận khí" perk and pays 1/5. */
    private static final int[] PRICES = { 20, 60, 150, 30, 80, 200, 2000, 2000, 2000, 2000, 2000,
            300, 1200, 250, 1000, 500, 500 };

    private GameState game;

    /** Owned count per item id: the record's GameState.itemCounts, which outlives the scene. */
    public int[] isActive;
    /** Remaining time of the five item buffs. */
    public int[] effectTimes = new int[5];
    /** Upgrade level per equipment id, 0 to 10. */
    private int[] levels = new int[ITEM_COUNT];
    /**
     * Item names by id, also in Quest's reward texts. 0-2 restore HP and 3-5 MP (the automatic
     * potion takes only these), 6-10 are the treasures the HUD shows, 11-15 the equipment, 16
     * the charm that the equipment upgrade uses up. 0-5 and 16 are kind 0 (consumables) of
     * GameState.addItem, 6-15 kind 1 (equipment).
     */
    public String[] itemNames = { "Thảo dược", "Kim sang dược", "Đại hoàn đan", "Linh chi",
            "Nhân sâm", "Tuyết liên", "Ngọc bội", "Kim thoa", "Hộ tâm kính", "Long văn bội",
            "Phượng hoàng lệnh", "Trường kiếm", "Bảo kiếm", "Giáp da", "Giáp sắt", "Hộ uyển",
            "Bùa ngũ hành" };
    /** Where the item description box is drawn. */
    public int popupX;
    public int popupY;

    public Actor2(GameState game) {
        this.game = game;
        isActive = game.itemCounts;
        refresh();
    }

    /**
     * Rebuilds the screen's lists of what is owned, in id order: costsSectionA the items,
     * costsSectionB the equipment (each id once). The shop's sell tab and the item tab show them.
     */
    public final void refresh() {
        game.screen.costsSectionA = owned(false);
        game.screen.costsSectionB = owned(true);
    }

    private byte[] owned(boolean equipment) {
        byte[] found = new byte[ITEM_COUNT];
        int n = 0;
        for (int id = 0; id < ITEM_COUNT; id++) {
            if (isActive[id] > 0 && (id >= 6 && id <= 15) == equipment) {
                found[n++] = (byte) id;
            }
        }
        byte[] list = new byte[n];
        System.arraycopy(found, 0, list, 0, n);
        return list;
    }

    public final int getPrice(byte item) {
        return PRICES[item];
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
