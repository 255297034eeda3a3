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

    /** Draws frame n at world point (x, y). */
    public final void paintIcon(Graphics g, int frame, int x, int y) {
        // TODO issue 6/8: the frames' image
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
