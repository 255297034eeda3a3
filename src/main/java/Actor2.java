import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The items of the game as GameScreen.items sees them: what each costs, how many are owned, the
 * upgrade levels of the equipment, the buff timers of the used items, and the drawing of an item's
 * icon and description. One is built per scene load; the counts and levels it works on are the
 * GameState's record, so they outlive the scene.
 */
public final class Actor2 {

    /** Icon cells in the icon sheets, ICON_COLUMNS to a row, by item id. */
    private static final int ICON_SIZE = 24;
    private static final int SMALL_ICON_SIZE = 16;
    private static final int ICON_COLUMNS = 8;
    /** What the potions 0-5 give back: 0-2 HP, 3-5 MP. */
    private static final int[] POTION = { 100, 300, 1000, 50, 150, 500 };
    /** The attributes the treasures 6-10 raise (GameState.treasureBonus). */
    private static final String[] ATTRIBUTES = { "sức mạnh", "nhanh nhẹn", "thể lực", "trí tuệ", "may mắn" };
    /** The buff timers count in hundredths of a second (3000 is the treasure's 30 seconds). */
    private static final int FRAME_TIME = 7;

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

    /** Owned count per item id: the record's itemCounts. */
    public int[] itemCounts;
    /** Remaining time of the five item buffs; while the first lasts the hero's attack doubles. */
    public int[] effectTimes = new int[5];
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
    /** Where the item description box is drawn: inside the lower box of the book and the shop. */
    public int popupX = 20;
    public int popupY = 196;

    private Image icons;
    private Image smallIcons;
    /** The item whose description describe last built, and the description. */
    private byte described = -1;
    private String description;
    /** The description's first line shown, the lines that fit its box, and its length in lines. */
    private int firstLine;
    private int shownLines = 1;
    private int lineCount;

    public Actor2(GameState game) {
        this.game = game;
        // The GameState's own array, not a copy: a count changed through either side shows in
        // both.
        itemCounts = game.itemCounts;
        icons = GameScreen.loadImage("res_item", "item_icon");
        smallIcons = GameScreen.loadImage("res_item", "item_icon_small");
        // game.screen must already be set, since refresh writes the screen's lists.
        refresh();
    }

    /**
     * Rebuilds the screen's lists of what is owned, in id order: ownedItems the items,
     * ownedEquipment the equipment (each id once). The shop's sell tab and the item tab show them.
     */
    public final void refresh() {
        game.screen.ownedItems = owned(false);
        game.screen.ownedEquipment = owned(true);
        // A count shown in the description may have changed, so the next drawItemDetails builds it
        // anew.
        described = -1;
    }

    private byte[] owned(boolean equipment) {
        // Sized for every id, then cut down to the number found.
        byte[] found = new byte[GameState.ITEM_COUNT];
        int n = 0;
        for (int id = 0; id < GameState.ITEM_COUNT; id++) {
            // Ids 6-15 are equipment; the charm 16 falls with the items.
            if (itemCounts[id] > 0 && (id >= 6 && id <= 15) == equipment) {
                found[n++] = (byte) id;
            }
        }
        byte[] list = new byte[n];
        System.arraycopy(found, 0, list, 0, n);
        return list;
    }

    public final int getPrice(byte item) {
        // Indexed by item id, one price for each of ids 0-16. With the perk item 2 costs 105 (70%
        // of 150), and selling one pays 30.
        return PRICES[item];
    }

    public final int getOwnedCount(byte item) {
        return itemCounts[item];
    }

    public final boolean hasItem(byte item) {
        return itemCounts[item] > 0;
    }

    /** An equipment piece's upgrade level, 0 to 10. */
    public final int getLevel(byte item) {
        return game.itemLevels[item];
    }

    public final void upgrade(byte item) {
        game.itemLevels[item]++;
    }

    /**
     * Uses one of an item: the book's "use", keys 7 and 9, and the automatic potion when HP or MP
     * runs low. A potion gives back its POTION amount of HP (0-2) or MP (3-5), up to the maximum.
     */
    public final void useItem(byte item) {
        if (itemCounts[item] <= 0) {
            return;
        }
        // For ids from 6 up the count is left unchanged.
        if (item >= POTION.length) {
            // Only the potions are used up in play; the buffs come from the treasure store.
            return;
        }
        if (item < 3) {
            // Capped at the maximum: with 250 of 300 HP, item 1 (300) brings the hero to 300, not
            // 550.
            game.setHp(Math.min(game.hero.hp + POTION[item], game.getBaseHp() + game.getExtraHp()));
        } else {
            game.setMp(Math.min(game.hero.mp + POTION[item], game.getBaseMp() + game.getExtraMp()));
        }
        game.itemsUsed++;
        // removeItem refreshes the lists, which also drops the built description.
        game.removeItem(0, item, 1);
    }

    /** The book's first action on a consumable: use it. */
    public final void select(byte item) {
        useItem(item);
    }

    /** Builds an item's description: its name, what it does, how many are owned, its level. */
    public final void describe(byte item) {
        // A null name starts the text empty. The trim below then drops the newline in front of the
        // next line.
        StringBuffer text = new StringBuffer(itemNames[item] == null ? "" : itemNames[item]);
        if (item < POTION.length) {
            text.append("\nHồi phục ").append(POTION[item]).append(item < 3 ? " sinh mệnh" : " khí lực");
        } else if (item < 11) {
            // Only ids 6-10 reach here, so item - 6 indexes ATTRIBUTES 0-4.
            text.append("\nTăng ").append(ATTRIBUTES[item - 6]).append(", thăng cấp để tăng thêm");
        } else if (item == 16) {
            text.append("\nDùng để thăng cấp trang bị");
        }
        if (itemCounts[item] > 0) {
            text.append("\nSố lượng: ").append(itemCounts[item]);
        }
        if (game.itemLevels[item] > 0) {
            text.append("\nCấp: ").append(game.itemLevels[item]);
        }
        description = text.toString().trim();
        described = item;
        firstLine = 0;
    }

    /**
     * Key 0 on an item of the shop's or the book's grid: the next lines of its description, when
     * it is longer than its box, and from the start again after the last.
     */
    public final void handleKey(int key) {
        // The page size and the length come from the last drawItemDetails. With 7 lines and 3
        // shown, the first line goes 0, 3, 6 and back to 0.
        firstLine += shownLines;
        if (firstLine >= lineCount) {
            firstLine = 0;
        }
    }

    /**
     * The item's icon centred on (x, y), from the icon sheet (small: the small one). showCount adds
     * the owned count at its lower right, equipment the upgrade level at its upper right.
     */
    public final void drawItemIcon(Graphics g, byte item, int x, int y, boolean showCount, boolean small, boolean equipment) {
        Image sheet = small ? smallIcons : icons;
        int size = small ? SMALL_ICON_SIZE : ICON_SIZE;
        // The cell of item n is column n % 8, row n / 8: item 11 at size 24 is the cell at (72,
        // 24).
        Painter.drawRegion(g, sheet, x - size / 2, y - size / 2, item % ICON_COLUMNS * size, item / ICON_COLUMNS * size,
                size, size);
        if (showCount) {
            // The offsets are 16 pixels at either size, so the numbers sit at the corners of the
            // large icon.
            Painter.drawText(g, String.valueOf(itemCounts[item]), x + 16, y + 16 - Screen.fontHeight, 0xFFFFFF, 0,
                    Graphics.TOP | Graphics.RIGHT);
        }
        if (equipment && game.itemLevels[item] > 0) {
            Painter.drawText(g, "+" + game.itemLevels[item], x + 16, y - 16, 0xFFFF00, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * The item's description from (x, y), as many lines as fit in height, across the screen less
     * a margin of x on each side (the lower box of the item pages, the upgrade card's box).
     */
    public final void drawItemDetails(Graphics g, byte item, int x, int y, int height) {
        if (item != described) {
            describe(item);
        }
        // The text is wrapped again on every draw, to the width between the two margins.
        String[] lines = TextWrapper.wrap(description, Screen.width - 2 * x);
        lineCount = lines.length;
        // At least one line, so a page step always moves on, even when the box is lower than a
        // line.
        shownLines = Math.max(1, height / Screen.fontHeight);
        // Stops at the end of the text or at the first line that would cross the box's lower edge.
        for (int i = 0; firstLine + i < lines.length && (i + 1) * Screen.fontHeight <= height; i++) {
            Painter.drawText(g, lines[firstLine + i], x, y + i * Screen.fontHeight, 0xFFFFFF, 0,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The back half of the ring at the hero's feet while a buff lasts. */
    public final void paintBack(Graphics g) {
        // drawArc counts angles anticlockwise from three o'clock. So 0 to 180 is the upper half of
        // the ellipse, behind the feet, and 180 to 360 the lower half, in front.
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
                // An ellipse 40 by 12 centred on the hero's feet.
                g.drawArc(GameState.toScreenX(game.hero.x) - 20, GameState.toScreenY(game.hero.y) - 6, 40, 12, startAngle, 180);
                // One ring, however many buffs are running.
                return;
            }
        }
    }

    /** The per-frame tick: the buff timers run down while the field runs. */
    public final void update() {
        // The timers hold while any screen other than the field is up.
        if (game.isPaused()) {
            return;
        }
        for (int i = 0; i < effectTimes.length; i++) {
            // Never below 0. At 7 a frame the treasure's 3000 runs out after 429 frames.
            effectTimes[i] = Math.max(0, effectTimes[i] - FRAME_TIME);
        }
    }

    public final void release() {
        icons = null;
        smallIcons = null;
    }
}
