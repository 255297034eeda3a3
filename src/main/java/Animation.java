import javax.microedition.lcdui.Graphics;

/**
 * A text panel: the text wrapped to the box (x, y, w, h) and drawn a line per font height, from a
 * first visible line that scrollUp/scrollDown move within the text. The type picks how it shows:
 * types 0 and 1 (tutorial and ending captions) and 3 (skill descriptions) type their text out a
 * few characters a frame and follow it down the box; the others show it whole at once. Captions
 * (0, 1) and the treasure store panels (15, 16) stand on dark ground and are drawn light, the
 * rest on the light panel frames and are drawn dark.
 */
public final class Animation {
    /** Characters a typing panel reveals per frame. */
    private static final int TYPE_SPEED = 2;

    private byte type;
    private int x;
    private int y;
    private String[] lines;
    /** Lines that fit in the box. */
    private int rows;
    private int top;
    /** Characters revealed so far, and in all. */
    private int shown;
    private int total;

    /** isPath: text is a resource path ("/info_help.ugt") whose content is shown. */
    public Animation(byte type, String text, int x, int y, int w, int h, boolean isPath) {
        if (isPath) {
            try {
                text = ResourceLoader.readText(text);
            } catch (Exception e) {
                e.printStackTrace();
                // An unreadable resource gives an empty panel: no lines, nothing to reveal,
                // finished at once.
                text = "";
            }
        }
        this.type = type;
        this.x = x;
        this.y = y;
        lines = TextWrapper.wrap(text, w);
        // A 100-pixel box with 16-pixel lines holds 6 rows; a partial row at the bottom is not
        // used.
        rows = h / Screen.fontHeight;
        for (int i = 0; i < lines.length; i++) {
            total += lines[i].length();
        }
        if (!isTyping()) {
            shown = total;
        }
    }

    private boolean isTyping() {
        return type == 0 || type == 1 || type == 3;
    }

    /** Draws the visible lines and, while typing, reveals the next characters. */
    public void draw(Graphics g) {
        // Finds the line that holds the last character revealed so far.
        int left = shown;
        int last = 0;
        for (int i = 0; i < lines.length && left > 0; i++) {
            last = i;
            left -= lines[i].length();
        }
        if (isTyping() && !isFinished()) {
            // keep the line being typed in view
            if (last >= top + rows) {
                top = last - rows + 1;
            }
            // The new characters are counted before drawing, so they show on this frame.
            shown += TYPE_SPEED;
            if (shown > total) {
                shown = total;
            }
        }
        left = shown;
        for (int i = 0; i < lines.length && left > 0; i++) {
            // The line being typed is drawn only up to its last revealed character.
            String line = lines[i].length() > left ? lines[i].substring(0, left) : lines[i];
            left -= lines[i].length();
            // Lines outside the view are not drawn but still count against the revealed
            // characters.
            if (i >= top && i < top + rows) {
                int lineY = y + (i - top) * Screen.fontHeight;
                switch (type) {
                    case 0:
                    case 1:
                        Painter.drawText(g, line, x, lineY, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 15:
                    case 16:
                        Painter.drawString(g, line, x, lineY, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        Painter.drawString(g, line, x, lineY, 0x402818, Graphics.TOP | Graphics.LEFT);
                        break;
                }
            }
        }
    }

    public void scrollUp() {
        if (top > 0) {
            top--;
        }
    }

    public void scrollDown() {
        // Stops once the last line sits on the bottom row.
        if (top + rows < lines.length) {
            top++;
        }
    }

    /** True once the whole text is revealed (at once for the types that do not type). */
    public boolean isFinished() {
        return shown >= total;
    }

    /** Starts over: back to the first line and, for a typing panel, to no text revealed. */
    public void reset() {
        top = 0;
        if (isTyping()) {
            shown = 0;
        }
    }

    /** Drops the text; called before the panel's last reference is dropped. */
    public void release() {
        lines = null;
    }
}
