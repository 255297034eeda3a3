import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One layer of drifting particles (the cover's falling petals). Particles are spawned at a point
 * with a lifetime in frames. Each frame they fall, are pushed sideways by the wind of the row
 * (horizontal band) they are in, step through the frames of the particle image, and disappear
 * when their life runs out or they leave the layer's area. The cover builds three layers, back
 * to front, and draws them in that order.
 */
public final class CloudLayer {
    private Image image;
    private int frames;
    private int areaX;
    private int areaY;
    private int areaW;
    private int areaH;
    private int maxCount;
    /** Fall speed outside every row, pixels per frame. */
    private int fallSpeed;
    /** Rows: band top, height, sideways drift and fall speed, pixels per frame. */
    private int[] rowY;
    private int[] rowH;
    private int[] rowDrift;
    private int[] rowFall;
    /** Live particles: position, frames left, image frame; count of them. */
    private int[] px;
    private int[] py;
    private int[] life;
    private int[] frame;
    private int count;

    /**
     * type names the layer (6 front, 7 middle, 8 back) and flag is false at every call; neither
     * changes how a layer behaves.
     */
    public CloudLayer(byte type, boolean flag) {
    }

    /** The particle image: a horizontal strip of frames equal frames. */
    public void setImage(Image image, int frames) {
        this.image = image;
        this.frames = frames;
    }

    /** Particles leaving this area are dropped. unused is 0 at every call. */
    public void setArea(int x, int y, int w, int h, int unused) {
        areaX = x;
        areaY = y;
        areaW = w;
        areaH = h;
    }

    /**
     * maxCount: most live particles (further spawns are ignored); fallSpeed: fall outside the
     * rows. Every call passes (100, 15, 1, 1000000, 25, 0, 0, 0x629EBE); the other values are
     * not used.
     */
    public void setParticles(int maxCount, int p2, int fallSpeed, int p4, int p5, int p6, int p7, int rgb) {
        this.maxCount = maxCount;
        this.fallSpeed = fallSpeed;
        // New arrays each time: calling it again drops every live particle.
        px = new int[maxCount];
        py = new int[maxCount];
        life = new int[maxCount];
        frame = new int[maxCount];
        count = 0;
    }

    /**
     * Must run before draw, which walks the rows; setupRow fills them by index.
     */
    public void setRowCount(int rows) {
        rowY = new int[rows];
        rowH = new int[rows];
        rowDrift = new int[rows];
        rowFall = new int[rows];
    }

    /** Row row spans y .. y + h across the layer (x and w are always 0 and the screen width). */
    public void setupRow(int row, int x, int y, int w, int h, int drift, int fall) {
        rowY[row] = y;
        rowH[row] = h;
        rowDrift[row] = drift;
        rowFall[row] = fall;
    }

    /** = setupRow, under the name the screen uses. */
    public void setLayer(int row, int x, int y, int w, int h, int drift, int fall) {
        setupRow(row, x, y, w, h, drift, fall);
    }

    /** A particle at (x, y) living life frames. */
    public void spawn(int x, int y, int life) {
        // A full layer ignores the spawn; no live particle is pushed out.
        if (count < maxCount) {
            px[count] = x;
            py[count] = y;
            this.life[count] = life;
            frame[count] = 0;
            count++;
        }
    }

    /** Moves every particle one frame on, drops the spent ones and draws the rest. */
    public void draw(Graphics g) {
        // setImage must have come first, with frames above 0: the frame width and the frame step
        // divide by it.
        int frameW = image.getWidth() / frames;
        int i = 0;
        while (i < count) {
            int dx = 0;
            int dy = fallSpeed;
            // The first row that contains the particle sets its motion, so where rows overlap the
            // lower index wins.
            for (int r = 0; r < rowY.length; r++) {
                if (py[i] >= rowY[r] && py[i] < rowY[r] + rowH[r]) {
                    dx = rowDrift[r];
                    dy = rowFall[r];
                    break;
                }
            }
            px[i] += dx;
            py[i] += dy;
            life[i]--;
            frame[i] = (frame[i] + 1) % frames;
            // Tested after the move. A particle spawned outside the area, or with a life of 1, is
            // dropped before it is ever drawn.
            if (life[i] <= 0 || px[i] < areaX || px[i] >= areaX + areaW || py[i] < areaY || py[i] >= areaY + areaH) {
                // the last particle takes the spent one's place
                count--;
                px[i] = px[count];
                py[i] = py[count];
                life[i] = life[count];
                frame[i] = frame[count];
                // i stays where it is, so the moved particle is stepped and drawn this same frame;
                // the order of the particles is not kept.
                continue;
            }
            // The frame is centred on the particle's point.
            Painter.drawRegion(g, image, px[i] - frameW / 2, py[i] - image.getHeight() / 2, frame[i] * frameW, 0, frameW,
                    image.getHeight());
            i++;
        }
    }
}
