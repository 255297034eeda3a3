import javax.microedition.lcdui.Graphics;

/**
 * GameScreen.effects: a set of numbered effect frames drawn in the world, such as the cursor
 * (frame 5) and the arrows that point the way (17 left, 18 right), and the effects that run in
 * the field: the spark of a blow, frames 0 to 2.
 */
public final class EquipmentSet {

    /** The spark's frames, and how many sparks can run at once. */
    private static final int SPARK_FRAMES = 3;
    private static final int SPARKS = 8;

    private int set;
    /** The running sparks: {frames left, world x, world y}. */
    private int[][] sparks = new int[SPARKS][3];

    public EquipmentSet(int set) {
        this.set = set;
    }

    /**
     * Draws frame n at world point (x, y) in plain shapes, as the packs hold no image for this
     * set: 0 to 2 the spark of a blow, a ring that grows; 5 the cursor, an arrow pointing down at
     * the point; 17 and 18 the arrows at the screen's edge that point the way to the quest's NPC,
     * left and right.
     */
    public final void paintIcon(Graphics g, int frame, int x, int y) {
        int left = GameState.toScreenX(x);
        int top = GameState.toScreenY(y);
        g.setColor(0xFFD800);
        switch (frame) {
            case 0:
            case 1:
            case 2: {
                // Radius 4, 8 and 12 for frames 0, 1 and 2.
                int r = 4 + frame * 4;
                g.drawArc(left - r, top - r, r * 2, r * 2, 0, 360);
                break;
            }
            case 5:
                // The tip is on the point and the base 10 pixels above it.
                g.fillTriangle(left - 6, top - 10, left + 6, top - 10, left, top);
                break;
            case 17:
                // For 17 and 18 the point is the top-left corner of a 20 by 20 box. 17 has its tip
                // on the left edge, 18 on the right.
                g.fillTriangle(left, top + 10, left + 20, top, left + 20, top + 20);
                break;
            case 18:
                g.fillTriangle(left + 20, top + 10, left, top, left, top + 20);
                break;
        }
    }

    /** Starts a blow's spark at world point (x, y); with all sparks running, none. */
    public final void start(int x, int y) {
        for (int i = 0; i < sparks.length; i++) {
            // A slot is free once its count is down to 0.
            if (sparks[i][0] <= 0) {
                sparks[i][0] = SPARK_FRAMES;
                sparks[i][1] = x;
                sparks[i][2] = y;
                return;
            }
        }
    }

    /** Draws the running effects, in the world layer behind the actors. */
    public final void paint(Graphics g) {
        for (int i = 0; i < sparks.length; i++) {
            if (sparks[i][0] > 0) {
                // A count of 3, 2, 1 draws frame 0, 1, 2, so the ring grows as the spark runs out.
                paintIcon(g, SPARK_FRAMES - sparks[i][0], sparks[i][1], sparks[i][2]);
            }
        }
    }

    /** The per-frame tick of the running effects. */
    public final void update() {
        for (int i = 0; i < sparks.length; i++) {
            if (sparks[i][0] > 0) {
                sparks[i][0]--;
            }
        }
    }
}
