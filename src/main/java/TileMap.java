import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameState.map: the floor of the current scene, sized in world pixels. The screen tiles its
 * scenery strips across getWidth(), and the camera keeps the view inside the map, so every scene
 * id the game can load needs a size here.
 */
public final class TileMap {

    private int width;
    private int height;
    /** The floor tile, laid from the floor line down to the map's bottom. */
    private Image tile;

    /**
     * Sizes the map for a scene id. A zone's maps share one size; the widths leave room for the
     * props the screen places by absolute position (the village exit flag at x 907, the towers of
     * 26-29 up to x 1540, the pillars of 21-25 at half the width plus 790, the cutscene marks of
     * 126 up to x 2624).
     */
    public final void load(byte scene) {
        // The floor tile is loaded once and kept across scenes.
        if (tile == null) {
            tile = GameScreen.loadImage("res_else", "map_tile");
        }
        height = 320;
        // An id not listed keeps the previous scene's width, or 0 before the first load.
        switch (scene) {
            case 127:
                width = 960;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                width = 960;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                width = 1440;
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                width = 1920;
                break;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                width = 1760;
                break;
            case 126:
                width = 2880;
                break;
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * The tile layer between the backdrops and the props: the floor tile laid across the floor
     * over the columns the camera sees.
     */
    public final void paint(Graphics g) {
        // Stops at the map's right edge or the view's, whichever comes first.
        int right = Math.min(width, GameState.cameraX + Screen.width);
        // Starts at the tile column holding cameraX: with 32-pixel tiles and cameraX 100, x starts
        // at 96.
        for (int x = GameState.cameraX / tile.getWidth() * tile.getWidth(); x < right; x += tile.getWidth()) {
            // The last row may hang past height; only the start is kept inside the map.
            for (int y = GameState.FLOOR_TOP; y < height; y += tile.getHeight()) {
                g.drawImage(tile, GameState.toScreenX(x), GameState.toScreenY(y), Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
