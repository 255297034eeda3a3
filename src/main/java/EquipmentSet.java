import javax.microedition.lcdui.Graphics;

/**
 * GameScreen.effects: a set of numbered effect frames drawn in the world, such as the cursor
 * (frame 5) and the arrows that point the way (17 left, 18 right), and the effects that run in
 * the field.
 */
public final class EquipmentSet {

    private int set;

    public EquipmentSet(int set) {
        this.set = set;
    }

    /**
     * Draws frame n at world point (x, y). 17 and 18 are the arrows at the screen's edge that
     * point the way to the quest's NPC, left and right: plain triangles, as the packs hold no
     * image for this set.
     */
    public final void paintIcon(Graphics g, int frame, int x, int y) {
        int left = GameState.toScreenX(x);
        int top = GameState.toScreenY(y);
        g.setColor(0xFFD800);
        switch (frame) {
            case 17:
                g.fillTriangle(left, top + 10, left + 20, top, left + 20, top + 20);
                break;
            case 18:
                g.fillTriangle(left + 20, top + 10, left, top, left, top + 20);
                break;
        }
    }

    /** Draws the running effects, in the world layer behind the actors. */
    public final void paint(Graphics g) {
        // TODO issue 4
    }

    /** The per-frame tick of the running effects. */
    public final void update() {
        // TODO issue 4
    }
}
