import javax.microedition.lcdui.Graphics;

/**
 * The speech bubble over the hero's head that names the key a cutscene waits for (script
 * command 38). The prompt ids are the ones CutsceneRunner.handleKey accepts: 19 the right key
 * or 6, 20 and 21 key 3, 22 to 24 fire or 5, 25 '*', 26 '#', 27 '0'.
 */
public final class PromptBubble {

    /** Frames since show; the key label blinks with it. */
    private int tick;

    /**
     * Restarts the blink, so a new prompt's label is visible from its first frame.
     */
    public final void show(byte id) {
        tick = 0;
    }

    /** Draws the bubble for prompt id with its top left corner at world point (x, y). */
    public final void draw(Graphics g, byte id, int x, int y) {
        String key;
        switch (id) {
            case 19:
                key = "6";
                break;
            case 20:
            case 21:
                key = "3";
                break;
            case 25:
                key = "*";
                break;
            case 26:
                key = "#";
                break;
            case 27:
                key = "0";
                break;
            // Ids 22 to 24, and any id not listed, show key 5.
            default:
                key = "5";
                break;
        }
        int sx = GameState.toScreenX(x);
        int sy = GameState.toScreenY(y);
        // Six pixels of padding on each side of the label; the height keeps 3 above the text (sy +
        // 3) and 3 below.
        int w = Screen.font.stringWidth(key) + 12;
        int h = Screen.fontHeight + 6;
        Painter.fillRect(g, sx, sy, w, h, 0xFFFFFF);
        Painter.drawRect(g, sx, sy, w, h, 0);
        // the tail points down at the hero's head
        Painter.drawLine(g, sx + w / 2 - 3, sy + h, sx + w / 2, sy + h + 5, 0);
        Painter.drawLine(g, sx + w / 2 + 3, sy + h, sx + w / 2, sy + h + 5, 0);
        // Label shown 6 frames in every 8; at about 66 ms a frame, one blink cycle is about half a
        // second.
        if (tick % 8 < 6) {
            Painter.drawString(g, key, sx + w / 2, sy + 3, 0xFF0000, Graphics.TOP | Graphics.HCENTER);
        }
        tick++;
    }
}
