import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Two things share this class. The static half is the drawing API every screen uses: images,
 * image regions, lines, rectangles, plain and outlined text, bitmap numbers. Colours are 0xRRGGBB
 * and anchors are Graphics anchors. The instance half is the hero's title book
 * (GameScreen.painter).
 */
public final class Painter {

    /**
     * The game's transform codes are a table index: 0 none, 1 rot90, 2 rot180, 3 rot270, 4 mirror,
     * 5 mirror+rot90, 6 mirror+rot180 (a vertical flip), 7 mirror+rot270. Sprite's own TRANS_
     * values are ordered differently (its 4 and 6 swap the axes), hence the table.
     */
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_MIRROR_ROT270 };

    /** The whole image with its top-left corner at (x, y). */
    public static void drawImage(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The whole image, transformed (see TRANSFORMS), with its top-left corner at (x, y). */
    public static void drawImageTransformed(Graphics g, Image img, int x, int y, int transform) {
        drawRegionTransformed(g, img, x, y, 0, 0, img.getWidth(), img.getHeight(), transform);
    }

    /**
     * Copies the w x h source rectangle at (sx, sy) to (dx, dy). It clips a whole-image draw
     * rather than calling Graphics.drawRegion, which throws for a region that is empty or passes
     * the image's edge (a bar drawn at zero length, say); here such parts are simply not drawn.
     */
    public static void drawRegion(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h) {
        // Saves the clip because clipRect can only narrow it. Without the restore, every later
        // draw would stay inside this region.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects the new rectangle with the current clip, so the region also stays
        // within the caller's clip.
        g.clipRect(dx, dy, w, h);
        // Shifts the whole image so that source pixel (sx, sy) lands on (dx, dy). With sx = 32 and
        // dx = 10, the image is drawn at x = -22.
        g.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** = drawRegion, under the name some of the screens use. */
    public static void drawImageRegion(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h) {
        drawRegion(g, img, dx, dy, sx, sy, w, h);
    }

    /** drawRegion with a transform (see TRANSFORMS); the result's top-left corner is at (dx, dy). */
    public static void drawRegionTransformed(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h,
            int transform) {
        // This calls Graphics.drawRegion directly, so the region must lie inside the image and
        // transform must be 0 to 7.
        g.drawRegion(img, sx, sy, w, h, TRANSFORMS[transform], dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int rgb) {
        g.setColor(rgb);
        g.drawLine(x1, y1, x2, y2);
    }

    /** Outline only; like Graphics.drawRect it covers w + 1 by h + 1 pixels. */
    public static void drawRect(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.drawRect(x, y, w, h);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    /** = fillRect, under the name some of the screens use. */
    public static void fillArea(Graphics g, int x, int y, int w, int h, int rgb) {
        fillRect(g, x, y, w, h, rgb);
    }

    /** Plain text in Screen.font, the font every layout measures with. Anchor 0 means TOP|LEFT. */
    public static void drawString(Graphics g, String s, int x, int y, int rgb, int anchor) {
        g.setFont(Screen.font);
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }

    /** Text in rgb with a 1-pixel outline in outlineRgb: four offset copies, then the text. */
    public static void drawText(Graphics g, String s, int x, int y, int rgb, int outlineRgb, int anchor) {
        // The four outline copies are offset left, right, up and down (no diagonals). They come
        // first so the final copy covers their centres.
        drawString(g, s, x - 1, y, outlineRgb, anchor);
        drawString(g, s, x + 1, y, outlineRgb, anchor);
        drawString(g, s, x, y - 1, outlineRgb, anchor);
        drawString(g, s, x, y + 1, outlineRgb, anchor);
        drawString(g, s, x, y, rgb, anchor);
    }

    // The names below are drawString and drawText under the names (and argument counts) some of
    // the screens use.

    public static void drawText(Graphics g, String s, int x, int y, int rgb, int anchor) {
        drawString(g, s, x, y, rgb, anchor);
    }

    public static void drawString(Graphics g, String s, int x, int y, int rgb, int outlineRgb, int anchor) {
        drawText(g, s, x, y, rgb, outlineRgb, anchor);
    }

    public static void drawOutlinedString(Graphics g, String s, int x, int y, int rgb, int outlineRgb, int anchor) {
        drawText(g, s, x, y, rgb, outlineRgb, anchor);
    }

    public static void drawBorderedString(Graphics g, String s, int x, int y, int rgb, int outlineRgb, int anchor) {
        drawText(g, s, x, y, rgb, outlineRgb, anchor);
    }

    /**
     * A number from a horizontal strip of glyphW-wide digit glyphs, glyph n being digit n (strips
     * of 15 glyphs carry symbols after the digits, which callers draw themselves). y is the top;
     * align 0 puts the left edge at x, 1 centres the number on x, 2 puts the right edge at x.
     * flag is not used; every caller passes false.
     */
    public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int glyphW, int glyphH, int gap,
            boolean flag, int align) {
        String s = String.valueOf(value);
        // n digits with n - 1 gaps between them. For "120" with glyphW 8 and gap 1 the width is 3
        // * 9 - 1 = 26, and align 1 moves x left by 13.
        int w = s.length() * (glyphW + gap) - gap;
        if (align == 1) {
            x -= w / 2;
        } else if (align == 2) {
            x -= w;
        }
        for (int i = 0; i < s.length(); i++) {
            // Digit n is read from source x = n * glyphW. With glyphW 8, '7' is read from x = 56.
            drawRegion(g, digits, x + i * (glyphW + gap), y, (s.charAt(i) - '0') * glyphW, 0, glyphW, glyphH);
        }
    }

    // ---- The title book: twelve titles, shown as a 3 x 4 grid on the character book's titles
    // page (tab 3). Quests award some (reward type 5 calls addTitle); trigger awards the others
    // when the record meets their condition. The hero may wear an earned title
    // (GameScreen.wornTitle), which is drawn above him while the "Danh hiệu" setting is on. ----

    /** One cell of the title grid; the key code moves the highlight from cell to cell. */
    public static final class Cell {
        public boolean highlighted;

        public void toggleHighlight() {
            highlighted = !highlighted;
        }
    }

    /** How each title is earned, by title id; the titles page shows it under the grid. */
    private static final String[] CONDITIONS = { "Phần thưởng nhiệm vụ", "Phần thưởng nhiệm vụ",
            "Có 50000 tiền", "Phần thưởng nhiệm vụ", "Liên kích 30 lần", "Liên kích 100 lần", "Phần thưởng nhiệm vụ",
            "Có 5 trang bị", "Phần thưởng nhiệm vụ", "Đạt cấp 20", "Đánh bại 300 kẻ địch", "Phần thưởng nhiệm vụ" };

    private GameState game;
    public Cell[] cells = new Cell[12];
    /** Title names, by title id (= grid cell). */
    public String[] titles = { "Tân thủ", "Hiệp khách", "Phú ông", "Anh hùng", "Liên kích", "Vô song", "Thợ săn",
            "Nhà sưu tầm", "Đại hiệp", "Cao thủ", "Sát thần", "Tông sư" };
    /** The title earned last; the "title earned" message names it. */
    public byte titleIndex;
    /** Description panels, by title id, drawn inside the titles page's lower box. */
    public Animation[] panels = new Animation[12];
    /** The panel the titles page shows: the one of the cell under the cursor. */
    public int panelIndex;

    /** The record of earned titles is the GameState's (titlesEarned). */
    public Painter(GameState game) {
        this.game = game;
        for (int i = 0; i < 12; i++) {
            cells[i] = new Cell();
            // Each panel's text is the title name, a newline, then how the title is earned.
            panels[i] = new Animation((byte) 15, titles[i] + "\n" + CONDITIONS[i], 27, 170, 189, 119, false);
        }
    }

    public void addTitle(int id) {
        game.titlesEarned[id] = true;
        // Title ids are 0 to 11, so the byte cast keeps them.
        titleIndex = (byte) id;
    }

    /** Only an earned title can be picked; the others are drawn greyed out. */
    public boolean canSelect(int id) {
        return game.titlesEarned[id];
    }

    /**
     * Awards title id, with the "title earned" popup, when the record now meets its condition.
     * The field asks every frame (9, 10), after a combo (4, 5) and on leaving the shop (2, 7). A
     * title is awarded in play only, so its popup never cuts into a dialogue or a menu.
     */
    public void trigger(byte id) {
        // The earned check comes first so the popup shows at most once per title.
        if (game.titlesEarned[id] || GameState.currentState != 31 || !conditionMet(id)) {
            return;
        }
        addTitle(id);
        game.screen.showMessage((byte) 6, true, true);
    }

    /** The conditions CONDITIONS names; the other titles come from quests. */
    private boolean conditionMet(int id) {
        switch (id) {
            case 2:
                return game.getMoney() >= 50000;
            case 4:
                return game.maxCombo >= 30;
            case 5:
                return game.maxCombo >= 100;
            case 7:
                // This counts the entries of ownedEquipment, not distinct items.
                return game.screen.ownedEquipment.length >= 5;
            case 9:
                return game.getLevel() >= 20;
            case 10:
                return game.enemiesKilled >= 300;
            // Ids 0, 1, 3, 6, 8 and 11 are the quest titles. They are never met here and only
            // addTitle awards them.
            default:
                return false;
        }
    }

    /** Key '0' on the titles page takes the worn title off. */
    public void handleKey(int keyCode) {
        // Whatever the key code, the worn title becomes -1, which is no title.
        game.screen.wornTitle = -1;
    }

    /** Runs once a frame while the titles page is shown, after the panel is drawn. */
    public void update() {
        // The panel follows the grid cursor. Because this runs after the draw, the panel shown is
        // the one from the previous frame's cursor.
        panelIndex = game.screen.gridIndex;
    }
}
