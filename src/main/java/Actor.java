import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A character on the 2.5-D floor: the hero, his three forms, the monsters, the town NPCs and the
 * actors of the cutscenes. x runs along the floor, y is the floor line the feet stand on (the
 * head is at y - height), and depth is the height above that line while in the air. The actor
 * plays one animation at a time; advanceFrame is its per-frame tick, which steps the frame and
 * moves the actor as the animation says.
 *
 * Animation ids: 0 idle, 1 walk, 3 jump, 4 fall, 5 hurt, 6 knocked down, 10 crouch, 21 attack,
 * 22 air attack, 23 and 24 the NPCs' idle gestures, 25 a form's entrance, 31 a scripted pose. Idle
 * and walk loop; every other animation plays once and then returns to idle (or to the fall while
 * still in the air). A dying actor instead holds the last frame of its fall and is then dead.
 */
public class Actor {

    /** Size of one frame cell in a sprite sheet. */
    private static final int FRAME_WIDTH = 48;
    private static final int FRAME_HEIGHT = 64;

    /**
     * The animations that have their own row in a sheet, and the frame count of each row. Any
     * other id is drawn from the last row, which has six frames.
     */
    private static final byte[] ROWS = { 0, 1, 3, 4, 10, 21, 22, 23, 24, 25, 31 };
    /**
     * FRAMES holds one count more than ROWS has ids. Its last entry belongs to the fallback row
     * that rowOf returns as ROWS.length, so a new id in ROWS needs its count inserted before that
     * last entry.
     */
    private static final byte[] FRAMES = { 4, 6, 8, 8, 6, 6, 6, 8, 8, 10, 8, 6 };

    /** Upward speed at the start of a jump, and its loss per frame. */
    private static final int JUMP_LIFT = 14;
    /**
     * With these values a jump rises 14, 12, ... 2 pixels a frame to a peak of 56 on its seventh
     * frame. It then sinks by 0, 2, ... 14 and lands after fifteen frames in the air.
     */
    private static final int GRAVITY = 2;

    /**
     * Sheets by kind. Every actor of a kind draws from the same sheet, so a scene with many
     * monsters of one kind decodes the image once.
     */
    private static Hashtable sheets = new Hashtable();

    public int x;
    public int y;
    public int depth;
    public int height;
    public int speed;

    /** 0 is the hero; other kinds are NPCs, monsters and forms. -1 is the placeholder actor. */
    public int kind;

    public byte animation;
    /** Frames the current animation has played; the hero's fire key reads it in the air. */
    public int stepCount;
    /**
     * Frames until the actor may attack again: a monster waits on it between its blows; the
     * hero's keys clear it when they cut an attack short. An orb counts its flight down on it.
     */
    public int actionTimer;
    /** A lock beside isReady(): the skills hold it on the hero while they run. */
    public boolean busy;
    /** A parameter a cutscene hands to the actor's next action. */
    public int actionParam;
    /** Cleared by cutscene command 16 ("hide actor n") as a boss's scene hands it to the fight. */
    public boolean shown = true;

    public int boundLeft;
    public int boundRight = Integer.MAX_VALUE;
    public int boundTop;
    public int boundBottom = Integer.MAX_VALUE;
    /** Only a clamped actor is held inside its bounds. */
    public boolean clamped;

    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int level;
    /** The attack stat of a monster; its defence is its level. */
    public int attack;
    public boolean hideLabel;
    public boolean dead;
    public boolean dying;
    public boolean hurt;

    private int frame;
    private boolean facingLeft;
    private boolean active = true;
    private boolean visible = true;
    private byte mode;
    private byte effect;
    private int lift;
    private int drift;
    private Image sheet;

    /**
     * The placeholder that the cutscene runner creates on every step: it loads nothing and has
     * no kind, so it is cheap and nothing treats it as the hero.
     */
    public Actor() {
        // With no sheet, paint returns at once, so a placeholder is never drawn.
        kind = -1;
        height = FRAME_HEIGHT;
        speed = 4;
        // The HP bars divide by maxHp, also for an empty slot (the boss bar reads slot 0).
        maxHp = 1;
    }

    public Actor(int kind) {
        this();
        this.kind = kind;
        Integer key = new Integer(kind);
        sheet = (Image) sheets.get(key);
        if (sheet == null) {
            sheet = GameScreen.loadImage("res_role", "role_" + kind);
            sheets.put(key, sheet);
        }
    }

    /** Switches the actor into the scene (updated and painted) or out of it. */
    public final void setActive(boolean active) {
        this.active = active;
    }

    /** Whether the actor is in the scene; setActive switches it. */
    public final boolean isAlive() {
        return active;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setFacingLeft(boolean facingLeft) {
        this.facingLeft = facingLeft;
    }

    public final boolean isFacingLeft() {
        return facingLeft;
    }

    /** Starts animation id from its first frame. */
    public final void setAnimation(byte id) {
        animation = id;
        // stepCount restarts with the animation. An attack's blow lands when stepCount reaches
        // GameState's hit step, so restarting an attack restarts its timing.
        frame = 0;
        stepCount = 0;
    }

    /**
     * True while the actor stands, walks or crouches, i.e. a new animation may replace the
     * current one. Jumps, attacks and gestures run to their end first.
     */
    public final boolean isReady() {
        return animation == 0 || animation == 1 || animation == 10;
    }

    /** Faces direction 3 (left) or 4 (right) and walks that way. */
    public final void turn(byte direction) {
        facingLeft = direction == 3;
        // Walking again while already walking keeps the frame, so a held key does not freeze the
        // walk on its first frame.
        if (animation != 1) {
            setAnimation((byte) 1);
        }
    }

    /**
     * Jumps from the floor: direction 0 to the left, 1 straight up, 2 to the right. A jump in
     * the air is ignored.
     */
    public final void jump(byte direction) {
        if (!isReady()) {
            return;
        }
        // A straight-up jump must not keep the drift of an earlier one.
        drift = 0;
        if (direction == 0) {
            facingLeft = true;
            drift = -speed;
        } else if (direction == 2) {
            facingLeft = false;
            drift = speed;
        }
        lift = JUMP_LIFT;
        setAnimation((byte) 3);
    }

    public final void crouch() {
        setAnimation((byte) 10);
    }

    /** Halts the walk and any sideways drift of a jump. */
    public final void stop() {
        drift = 0;
        // Only the walk gives way to idle; a jump, an attack or a fall keeps playing.
        if (animation == 1) {
            setAnimation((byte) 0);
        }
    }

    /** A scripted move n is the animation of the same number. */
    public final void playAction(byte n) {
        setAnimation(n);
    }

    /** Clears what the current action left behind before the actor is moved or swapped. */
    public final void resetState() {
        // depth and the animation are kept. An actor reset in the air still comes down, because
        // advanceFrame's air step also runs on depth alone.
        frame = 0;
        stepCount = 0;
        actionTimer = 0;
        lift = 0;
        drift = 0;
    }

    public final void setBounds(int left, int right, int top, int bottom) {
        boundLeft = left;
        boundRight = right;
        boundTop = top;
        boundBottom = bottom;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * A form called by a skill fights on its own beside the hero (mode 1); a cutscene sets mode 0
     * when it makes the form the player's body.
     */
    public final boolean isPowered() {
        return mode == 1;
    }

    public final void setLife(int hp) {
        this.hp = hp;
    }

    /** A status effect; 0 is none, the only one the game sets (the treasure's full heal). */
    public final void setEffect(byte effect) {
        this.effect = effect;
    }

    /** Falls to the floor at 0 HP; once the fall has played the actor is dead. */
    public final void knockDown() {
        dying = true;
        drift = 0;
        // Knocked down in the air, the actor keeps falling and the knock-down starts over on
        // landing. Only its end on the floor makes the actor dead.
        setAnimation((byte) 6);
    }

    /**
     * The per-frame tick: steps the frame and moves the actor. Walking moves speed pixels a frame
     * the way the actor faces. In the air the actor rises by lift, which gravity turns into a
     * fall; touching the floor ends the jump.
     */
    public final void advanceFrame() {
        frame++;
        stepCount++;
        int row = rowOf(animation);
        if (animation == 1) {
            x += facingLeft ? -speed : speed;
        }
        // depth > 0 keeps the air step going on the frame where lift has reached 0 at the top of
        // the jump.
        if (lift != 0 || depth > 0) {
            x += drift;
            depth += lift;
            lift -= GRAVITY;
            // Only the jump turns into the fall. An air attack keeps its animation and holds its
            // last frame until the landing.
            if (lift <= 0 && animation == 3) {
                setAnimation((byte) 4);
            }
            if (depth <= 0) {
                depth = 0;
                lift = 0;
                drift = 0;
                // Landing ends whatever was playing: the actor stands or, when dying, starts the
                // knock-down on the floor.
                setAnimation(dying ? (byte) 6 : (byte) 0);
            }
        } else if (frame >= FRAMES[row]) {
            if (animation == 0 || animation == 1) {
                frame = 0;
            } else if (dying) {
                // dead stays set from here on, and the clamp below holds the frame on the last
                // one, so the fallen pose keeps being drawn.
                dead = true;
            } else {
                setAnimation((byte) 0);
            }
        }
        // In the air the last frame is held until the landing.
        if (frame >= FRAMES[rowOf(animation)]) {
            frame = FRAMES[rowOf(animation)] - 1;
        }
        if (clamped) {
            // Only x and y are held; depth is left alone.
            x = Math.max(boundLeft, Math.min(boundRight, x));
            y = Math.max(boundTop, Math.min(boundBottom, y));
        }
    }

    /**
     * Draws the current frame with its feet on (x, y - depth); the sheets face right and are
     * mirrored for the left.
     */
    public final void paint(Graphics g) {
        if (!visible || sheet == null) {
            return;
        }
        // The cell of frame f in row r starts at (f * 48, r * 64): frame 2 of the walk (row 1) is
        // the cell at (96, 64). BOTTOM | HCENTER puts the middle of the cell's lower edge on the
        // feet.
        g.drawRegion(sheet, frame * FRAME_WIDTH, rowOf(animation) * FRAME_HEIGHT, FRAME_WIDTH, FRAME_HEIGHT,
                facingLeft ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                GameState.toScreenX(x), GameState.toScreenY(y) - depth, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /** Drops the sheet; the actor is not painted again. */
    public final void release() {
        // Only this actor's reference goes; the sheet stays in the shared table for the next actor
        // of its kind.
        sheet = null;
    }

    private static int rowOf(byte id) {
        for (int i = 0; i < ROWS.length; i++) {
            if (ROWS[i] == id) {
                return i;
            }
        }
        // Ids not in ROWS, such as 5 (hurt) and 6 (knocked down), share this last row.
        return ROWS.length;
    }
}
