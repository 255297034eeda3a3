/*
 * Plays scripted cutscenes that are stored as parallel tables of command fields, indexed by
 * sequence row and step. loadSequence fills the tables for a script id, and startSequence picks a
 * row and starts it. Each runStep call then executes or polls the current command and moves on
 * through nextStep, which clears the per-step counters and resolves the actor that the next
 * command targets. Prompt commands (type 38) are never run by runStep: isWaitingForInput opens
 * their bubble, handleKey advances on the matching key and paint draws them. paint also slides the
 * letterbox bars in and out, and paintHighlights draws blinking tile markers placed by
 * refreshTilePositions.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the state of one script at a time. currentSeq and currentStep point into the tables, while
 * repeatCount, visible and dialogueStarted record progress within the current step.
 */
public final class CutsceneRunner {

    /**
     * startSequence and type 17 set slidingIn and type 28 sets slidingOut. While either is set,
     * paint moves letterboxOffset by 10 pixels per call and clears the flag at the limit.
     */
    private boolean slidingIn;
    private boolean slidingOut;

    /**
     * Gates runStep, isWaitingForInput, handleKey and the prompt drawing in paint. Commands 1 and
     * 28 clear it to end a script.
     */
    private boolean active;
    private GameState host;
    /**
     * Makes a type-37 command open its dialogue scene only once per step. nextStep, startSequence
     * and type 17 clear it.
     */
    private boolean dialogueStarted = false;
    /**
     * The actor the current step acts on. findActor re-resolves it from the step's subtype on
     * every step change.
     */
    private Actor currentActor;
    private PromptBubble prompts = new PromptBubble();

    /**
     * One entry per row. runStep does nothing for a row that is not enabled. startSequence and
     * type 17 set the entry, and commands 1 and 28 clear it.
     */
    private boolean sequenceEnabled[];
    /**
     * These six tables are parallel, each indexed [row][step]. Type selects the action, arg its
     * variant or id, subtype the target actor, x and y positions or parameters, and count a repeat
     * or wait length, where -1 and 0 have special meanings in several commands.
     */
    private byte commandTypes[][];
    private byte commandArgs[][];
    private byte commandSubtypes[][];
    private int commandX[][];
    private int commandY[][];
    private int commandCounts[][];
    /**
     * Written only by type 6 when its x is -1, at index count. allocateArrays always gives it
     * length 1, so that index must be 0.
     */
    private boolean flagsSet[];

    /**
     * tileHighlighted marks which rows paintHighlights draws. The [row][tile] tables hold each
     * marker's type, position and visibility.
     */
    private boolean tileHighlighted[];
    private boolean tileVisible[][];
    private int tileTypes[][];
    private int tileX[][];
    private int tileY[][];
    private int currentSeq;
    private int currentStep;
    /**
     * The tile row last passed to refreshTilePositions.
     */
    private int highlightIndex;
    /**
     * The number of runStep calls already spent on the current step by commands that wait a count.
     * nextStep resets it to 0.
     */
    private int repeatCount;

    /**
     * Counts paintHighlights passes over highlighted rows. When it passes 2, the marker colour
     * toggles.
     */
    private int blinkCount;
    /**
     * Intensity of the green, red or blue marker colour. It starts at 100, and the first toggle
     * sets it to 255; after that it alternates between 255 and 150.
     */
    private int highlightColor = 100;
    /**
     * A per-step once flag. It marks a shown prompt, and many runStep commands also set it after
     * their first action so that action is not repeated on later calls. nextStep clears it.
     */
    public boolean visible;

    /**
     * Target bar height at each edge, about 8% of the screen height.
     */
    private int letterboxHeight;
    /**
     * Current bar height. paint grows it toward letterboxHeight or shrinks it toward 0.
     */
    private int letterboxOffset;

    public CutsceneRunner(GameState gameState) {
        active = false;
        host = gameState;
        currentSeq = 0;
        currentStep = 0;
        highlightIndex = 0;
        repeatCount = 0;
        visible = false;
        // Integer arithmetic truncates at each step. A height of 320 gives 51200 / 1000 = 51, and
        // then 51 / 2 = 25 pixels.
        letterboxHeight = (Screen.height * 160) / 1000 / 2; 
        slidingIn = false;
        slidingOut = false;
        letterboxOffset = 0;
    }

    /**
     * Only the field initialisers run here. host stays null and letterboxHeight stays 0, so the
     * bars never gain height.
     */
    public CutsceneRunner() {
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Drops every previous script and rebuilds the tables for seq. Unknown ids, and 127, leave
     * zero sequences, so a following startSequence would fail on sequenceEnabled.
     */
    public final void loadSequence(byte seq) {

        // Every table is replaced, so rows of the previously loaded script can no longer be
        // started.
        sequenceEnabled = null;
        commandTypes = null;
        commandArgs = null;
        commandSubtypes = null;
        commandX = null;
        commandY = null;
        commandCounts = null;
        flagsSet = null;

        tileHighlighted = null;
        tileTypes = null;
        tileX = null;
        tileY = null;

        // Gives zero rows for unknown ids. Each script case calls allocateArrays again with its
        // own row count.
        allocateArrays(0, 0, 0);

        // The tile tables always end up with zero rows, because no script case adds any.
        // paintHighlights therefore draws nothing after a load.
        tileHighlighted = new boolean[0];
        for (int i = 0; i < tileHighlighted.length; i++) {
            tileHighlighted[i] = false;
        }

        tileTypes = new int[0][1];
        tileX = new int[0][1];
        tileY = new int[0][1];
        tileVisible = new boolean[0][1];

        // Maps the script id to its commands. setCommand takes its arguments in the order type,
        // arg, x, y, count, subtype.
        switch (seq) {

            // Script 15 runs as follows: wait, walk the hero in, pan the camera, open dialogue 15,
            // refocus the camera on the hero, hide monsters[0], then end with the bars sliding
            // out.
            case 15: {
                allocateArrays(1, 0, 0);
                // 0x72 gives 114 slots, more than the seven commands set here. The unset slots
                // stay zero, which reads as type 0, arg 0, subtype 0.
                allocateRow(0, 0x72);
                // Type 33 with count 5 is a pure wait. repeatCount climbs from 0 to 6, so the step
                // advances on the seventh runStep call.
                setCommand(0, 0, (byte) 33, (byte) 0, 1, 1, 5, (byte) -1);
                // Walks the hero (subtype 0) toward x 320. This command does not read y. With
                // count 0, it stops once the hero is within 8 pixels of the target.
                setCommand(0, 1, (byte) 2, (byte) 1, 320, 240, 0, (byte) 0);
                // Moves the camera to (290, 0). y is used as given because it is not -1.
                setCommand(0, 2, (byte) 0, (byte) 0, 290, 0, 0, (byte) 0);
                // Opens dialogue file d_process_15 with parameter 1. Type 37 never advances on its
                // own.
                setCommand(0, 3, (byte) 37, (byte) 15, 1, 0, 0, (byte) -1);
                // Focuses the camera on the hero. When the camera arrives, arg 2 switches the
                // camera to mode 1.
                setCommand(0, 4, (byte) 0, (byte) 2, 0, 0, 0, (byte) 0);
                // count 0 selects host.monsters[0], which is hidden.
                setCommand(0, 5, (byte) 16, (byte) 0, 0, 0, 0, (byte) 0);
                setCommand(0, 6, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
            }
            break;
            
            // Same shape as script 15, with a different walk target, camera x and dialogue id.
            case 20: {
                allocateArrays(1, 0, 0);
                allocateRow(0, 0x72);
                setCommand(0, 0, (byte) 33, (byte) 0, 1, 1, 5, (byte) -1);
                setCommand(0, 1, (byte) 2, (byte) 1, 210, 262, 0, (byte) 0);
                setCommand(0, 2, (byte) 0, (byte) 0, 190, 0, 0, (byte) 0);
                setCommand(0, 3, (byte) 37, (byte) 20, 1, 0, 0, (byte) -1);
                setCommand(0, 4, (byte) 0, (byte) 2, 0, 0, 0, (byte) 0);
                setCommand(0, 5, (byte) 16, (byte) 0, 0, 0, 0, (byte) 0);
                setCommand(0, 6, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
            } 
            break;
            
            // Same shape as script 15, with a different walk target, camera x and dialogue id.
            case 25: {
                allocateArrays(1, 0, 0);
                allocateRow(0, 0x72);
                setCommand(0, 0, (byte) 33, (byte) 0, 1, 1, 5, (byte) -1);
                setCommand(0, 1, (byte) 2, (byte) 1, 300, 262, 0, (byte) 0);
                setCommand(0, 2, (byte) 0, (byte) 0, 280, 0, 0, (byte) 0);
                setCommand(0, 3, (byte) 37, (byte) 25, 1, 0, 0, (byte) -1);
                setCommand(0, 4, (byte) 0, (byte) 2, 0, 0, 0, (byte) 0);
                setCommand(0, 5, (byte) 16, (byte) 0, 0, 0, 0, (byte) 0);
                setCommand(0, 6, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
            } 
            break;
            
            // Same shape as script 15, with a different walk target, camera x and dialogue id.
            case 30: {
                allocateArrays(1, 0, 0);
                allocateRow(0, 0x72);
                setCommand(0, 0, (byte) 33, (byte) 0, 1, 1, 5, (byte) -1);
                setCommand(0, 1, (byte) 2, (byte) 1, 230, 272, 0, (byte) 0);
                setCommand(0, 2, (byte) 0, (byte) 0, 210, 0, 0, (byte) 0);
                setCommand(0, 3, (byte) 37, (byte) 30, 1, 0, 0, (byte) -1);
                setCommand(0, 4, (byte) 0, (byte) 2, 0, 0, 0, (byte) 0);
                setCommand(0, 5, (byte) 16, (byte) 0, 0, 0, 0, (byte) 0);
                setCommand(0, 6, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
            } 
            break;

            // Script 126 has two rows: row 0 holds 58 commands and row 1 holds 36. Neither row
            // contains a type-17 jump, so row 1 runs only when it is started as row 1 directly.
            case 126: {
                allocateArrays(2, 0, 0);
                allocateRow(0, 0x72);
                setCommand(0, 0, (byte) 33, (byte) 0, 1, 1, 5, (byte) -1);
                // Type 42 loads area 50, places the hero at spawn point 0 and attaches camera 0 to
                // the hero.
                setCommand(0, 1, (byte) 42, (byte) 0, 50, 0, 0, (byte) -1);
                // Type 53 sets the score to 100000.
                setCommand(0, 2, (byte) 53, (byte) 0, 100000, 0, 0, (byte) -1);
                setCommand(0, 3, (byte) 37, (byte) 126, 1, 0, 0, (byte) -1);
                // A prompt step. runStep ignores it, and handleKey advances it on key code -4 or
                // KEY_NUM6 for arg 19.
                setCommand(0, 4, (byte) 38, (byte) 19, 0, 0, 0, (byte) -1);
                setCommand(0, 5, (byte) 2, (byte) 1, 150, 0, 0, (byte) 0);
                setCommand(0, 6, (byte) 38, (byte) 20, 0, 0, 0, (byte) -1);
                // The hero plays action 2. The step ends when the animation returns to 0, or at
                // the latest on the eighth call for count 6.
                setCommand(0, 7, (byte) 2, (byte) 3, 2, 0, 6, (byte) 0);
                setCommand(0, 8, (byte) 38, (byte) 21, 0, 0, 0, (byte) -1);
                setCommand(0, 9, (byte) 2, (byte) 3, 2, 0, 0, (byte) 0);
                setCommand(0, 10, (byte) 0, (byte) 0, 300, 0, 0, (byte) 0);
                setCommand(0, 11, (byte) 37, (byte) 126, 2, 0, 0, (byte) -1);
                // monsters[0] (subtype 2) starts animation 21 once. With count 0, the step
                // advances on the second call.
                setCommand(0, 12, (byte) 2, (byte) 21, 0, 0, 0, (byte) 2);
                setCommand(0, 13, (byte) 37, (byte) 126, 3, 0, 0, (byte) -1);
                setCommand(0, 14, (byte) 2, (byte) 0, 0, 0, 0, (byte) 2);
                // Count -1 starts the walk and advances at once. Steps 15 to 17 therefore set
                // monsters[0], [1] and [2] walking toward 360, 470 and 500 at the same time.
                setCommand(0, 15, (byte) 2, (byte) 1, 360, 0, -1, (byte) 2);
                setCommand(0, 16, (byte) 2, (byte) 1, 470, 0, -1, (byte) 3);
                setCommand(0, 17, (byte) 2, (byte) 1, 500, 0, -1, (byte) 4);
                setCommand(0, 18, (byte) 33, (byte) 0, 1, 1, 1, (byte) -1);
                setCommand(0, 19, (byte) 2, (byte) 0, 0, 0, 0, (byte) 3);
                setCommand(0, 20, (byte) 2, (byte) 0, 0, 0, 0, (byte) 4);
                setCommand(0, 21, (byte) 33, (byte) 0, 1, 1, 2, (byte) -1);
                setCommand(0, 22, (byte) 2, (byte) 0, 0, 0, 0, (byte) 2);
                setCommand(0, 23, (byte) 37, (byte) 126, 4, 0, 0, (byte) -1);
                setCommand(0, 24, (byte) 38, (byte) 22, 0, 0, 0, (byte) -1);
                setCommand(0, 25, (byte) 2, (byte) 21, 2, 0, -1, (byte) 0);
                setCommand(0, 26, (byte) 38, (byte) 23, 0, 0, 0, (byte) -1);
                setCommand(0, 27, (byte) 2, (byte) 21, 2, 0, -1, (byte) 0);
                setCommand(0, 28, (byte) 38, (byte) 24, 0, 0, 0, (byte) -1);
                setCommand(0, 29, (byte) 2, (byte) 21, 2, 0, 0, (byte) 0);
                // Type 50 sets animation 21 on monsters[1] and [2]. With count -1, the check 0 >
                // -1 advances on the first call.
                setCommand(0, 30, (byte) 50, (byte) 0, 0, 0, -1, (byte) -1);
                setCommand(0, 31, (byte) 0, (byte) 2, 0, 0, 0, (byte) 0);
                setCommand(0, 32, (byte) 38, (byte) 25, 0, 0, 0, (byte) -1);
                setCommand(0, 33, (byte) 2, (byte) 23, 2, 0, 10, (byte) 0);
                setCommand(0, 34, (byte) 2, (byte) 1, 585, 0, 0, (byte) 0);
                setCommand(0, 35, (byte) 38, (byte) 27, 0, 0, 0, (byte) -1);
                setCommand(0, 36, (byte) 2, (byte) 25, 0, 0, 6, (byte) 0);
                setCommand(0, 37, (byte) 38, (byte) 26, 0, 0, 0, (byte) -1);
                setCommand(0, 38, (byte) 2, (byte) 24, 2, 0, -1, (byte) 0);
                setCommand(0, 39, (byte) 33, (byte) 0, 1, 1, 27, (byte) -1);
                setCommand(0, 40, (byte) 2, (byte) 1, 1110, 0, 0, (byte) 0);
                setCommand(0, 41, (byte) 33, (byte) 0, 1, 1, 3, (byte) -1);
                setCommand(0, 42, (byte) 0, (byte) 0, 1080, 0, 0, (byte) 0);
                setCommand(0, 43, (byte) 37, (byte) 126, 5, 0, 0, (byte) -1);
                // Bounds the hero horizontally to the range 1092 to 2070, keeping its vertical
                // bounds.
                setCommand(0, 44, (byte) 6, (byte) 0, 1092, 2070, 0, (byte) 0);
                // Copies the hero's bounds to monsters[3] through [7] and to the three forms.
                setCommand(0, 45, (byte) 51, (byte) 0, 0, 0, 0, (byte) -1);
                setCommand(0, 46, (byte) 0, (byte) 2, 0, 0, 0, (byte) 0);
                // Shows popup 10 without advancing the step.
                setCommand(0, 47, (byte) 52, (byte) 0, 0, 0, 0, (byte) -1);
                setCommand(0, 48, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                setCommand(0, 49, (byte) 37, (byte) 126, 3, 0, 0, (byte) -1);
                setCommand(0, 50, (byte) 2, (byte) 23, 2, 0, 1, (byte) 1);
                setCommand(0, 51, (byte) 37, (byte) 126, 4, 0, 0, (byte) -1);
                setCommand(0, 52, (byte) 33, (byte) 0, 1, 1, 25, (byte) -1);
                setCommand(0, 53, (byte) 2, (byte) 24, 2, 0, -1, (byte) 1);
                setCommand(0, 54, (byte) 33, (byte) 0, 1, 1, 2, (byte) -1);
                setCommand(0, 55, (byte) 42, (byte) 0, 1, 0, 0, (byte) -1);
                // finishCutscene plus a transition. Type 41 does not advance to step 57 by itself.
                setCommand(0, 56, (byte) 41, (byte) 0, 0, 0, 0, (byte) -1);
                setCommand(0, 57, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);
                // Row 1 has 100 slots.
                allocateRow(1, 100);
                setCommand(1, 0, (byte) 37, (byte) 126, 6, 0, 0, (byte) -1);
                setCommand(1, 1, (byte) 2, (byte) 1, 2320, 0, 0, (byte) 0);
                setCommand(1, 2, (byte) 2, (byte) 3, 2, 0, 5, (byte) 0);
                setCommand(1, 3, (byte) 2, (byte) 3, 2, 0, 10, (byte) 0);
                setCommand(1, 4, (byte) 2, (byte) 3, 2, 0, 10, (byte) 0);
                setCommand(1, 5, (byte) 2, (byte) 1, 2624, 0, 0, (byte) 0);
                setCommand(1, 6, (byte) 33, (byte) 0, 1, 1, 3, (byte) -1);
                setCommand(1, 7, (byte) 0, (byte) 0, 2608, 0, 4, (byte) 0);
                setCommand(1, 8, (byte) 37, (byte) 126, 7, 0, 0, (byte) -1);
                setCommand(1, 9, (byte) 2, (byte) 3, 2, 0, 4, (byte) 0);
                // Subtype 1 is monsters[8]. Count -1 sets it walking toward x 0 and moves on
                // immediately.
                setCommand(1, 10, (byte) 2, (byte) 1, 0, 0, -1, (byte) 1);
                setCommand(1, 11, (byte) 2, (byte) 3, 2, 0, 2, (byte) 0);
                setCommand(1, 12, (byte) 2, (byte) 23, 1, 0, 0, (byte) 1);
                setCommand(1, 13, (byte) 2, (byte) 25, 0, 0, 3, (byte) 0);
                setCommand(1, 14, (byte) 2, (byte) 24, 1, 0, 4, (byte) 1);
                // Type 8 with arg 0 turns the current actor to face left.
                setCommand(1, 15, (byte) 8, (byte) 0, 0, 0, 0, (byte) 0);
                setCommand(1, 16, (byte) 0, (byte) 2, 0, 0, -1, (byte) 0);
                setCommand(1, 17, (byte) 2, (byte) 3, 1, 0, 3, (byte) 0);
                setCommand(1, 18, (byte) 2, (byte) 23, 1, 0, 1, (byte) 0);
                setCommand(1, 19, (byte) 2, (byte) 25, 1, 0, 6, (byte) 0);
                setCommand(1, 20, (byte) 2, (byte) 3, 1, 0, 2, (byte) 0);
                setCommand(1, 21, (byte) 2, (byte) 24, 1, 0, 4, (byte) 0);
                setCommand(1, 22, (byte) 2, (byte) 24, 1, 0, -1, (byte) 0);
                setCommand(1, 23, (byte) 33, (byte) 0, 1, 1, 13, (byte) -1);
                setCommand(1, 24, (byte) 2, (byte) 3, 2, 0, 2, (byte) 0);
                setCommand(1, 25, (byte) 8, (byte) 0, 0, 0, 0, (byte) 0);
                setCommand(1, 26, (byte) 2, (byte) 0, 1, 0, 2, (byte) 1);
                setCommand(1, 27, (byte) 2, (byte) 23, 1, 0, 0, (byte) 1);
                setCommand(1, 28, (byte) 37, (byte) 126, 8, 0, 0, (byte) -1);
                setCommand(1, 29, (byte) 33, (byte) 0, 1, 1, 21, (byte) -1);
                setCommand(1, 30, (byte) 2, (byte) 24, 2, 0, -1, (byte) 1);
                setCommand(1, 31, (byte) 33, (byte) 0, 1, 1, 2, (byte) -1);
                setCommand(1, 32, (byte) 42, (byte) 0, 1, 0, 0, (byte) -1);
                setCommand(1, 33, (byte) 53, (byte) 0, 0, 0, 0, (byte) -1);
                setCommand(1, 34, (byte) 41, (byte) 0, 0, 0, 0, (byte) -1);
                setCommand(1, 35, (byte) 28, (byte) 0, 0, 0, 0, (byte) -1);

            } 
            break;

            // 127 and unknown ids leave zero rows.
            case 127:
            default:
                break;
        }
    }

    /**
     * Maps the step's subtype to an actor: 0 is the hero, 1 is monsters[8], and 2 to 4 are
     * monsters[0] to monsters[2].
     */
    private Actor findActor(int seq, int step) {
        // Any other subtype, including the -1 used by non-actor commands, returns this new Actor
        // rather than the hero.
        Actor actorFound = new Actor();

        switch (commandSubtypes[seq][step]) {

            case 0:
                actorFound = host.hero;
                break;

            case 1:
                actorFound = host.monsters[8];
                break;

            case 2:
                actorFound = host.monsters[0];
                break;

            case 3:
                actorFound = host.monsters[1];
                break;

            case 4:
                actorFound = host.monsters[2];
                break;

            default:
                break;
        }

        // Only a null monsters slot falls back to the hero.
        if (actorFound == null) {
            actorFound = host.hero;
        }

        return actorFound;
    }

    /**
     * Creates numSequences rows, each with a one-slot placeholder that allocateRow replaces.
     * numCommands and numFlags are not read.
     */
    private void allocateArrays(int numSequences, int numCommands, int numFlags) {
        sequenceEnabled = new boolean[numSequences];
        commandTypes = new byte[numSequences][1];
        commandArgs = new byte[numSequences][1];
        commandSubtypes = new byte[numSequences][1];
        commandX = new int[numSequences][1];
        commandY = new int[numSequences][1];
        commandCounts = new int[numSequences][1];

        // flagCount is fixed at 0, so the else branch always runs.
        int flagCount = 0;
        if (flagCount > 0) {
            flagsSet = new boolean[flagCount];
        } else {
            flagsSet = new boolean[1];
        }

    }

    /**
     * Gives row index size zero-filled slots in all six tables. setCommand steps for that row must
     * stay below size.
     */
    private void allocateRow(int index, int size) {
        commandTypes[index] = new byte[size];
        commandArgs[index] = new byte[size];
        commandSubtypes[index] = new byte[size];
        commandX[index] = new int[size];
        commandY[index] = new int[size];
        commandCounts[index] = new int[size];
    }

    /**
     * The parameter order differs from the table order: count comes before subtype, which is last.
     */
    private void setCommand(int seq, int step, byte type, byte arg, int x, int y, int count, byte subtype) {
        commandTypes[seq][step] = type;
        commandArgs[seq][step] = arg;
        commandSubtypes[seq][step] = subtype;
        commandX[seq][step] = x;
        commandY[seq][step] = y;
        commandCounts[seq][step] = count;
    }

    /**
     * forceLoad is ignored. The sequence must already have been loaded by loadSequence, or
     * sequenceEnabled[seq] fails.
     */
    public final void startSequence(boolean forceLoad, int seq) {
        // seq is a row index within the loaded script, not the script id given to loadSequence.
        currentSeq = seq;
        currentStep = 0;
        sequenceEnabled[currentSeq] = true;
        // Resets the hero to animation 0 when a script starts.
        host.hero.setAnimation((byte) 0);
        dialogueStarted = false;
        visible = false;
        // The bars slide in from the current offset, one paint call at a time.
        slidingIn = true;
        slidingOut = false;
        // Resolves the actor for step 0 so the first runStep already acts on it.
        currentActor = findActor(currentSeq, currentStep);
        active = true;
        return;
    }

    /**
     * Repositions every visible tile of row index around the hero by its type, then marks the row
     * highlighted. The row must exist in the tile tables, which loadSequence leaves with zero
     * rows.
     */
    private void refreshTilePositions(int index) {
        highlightIndex = index;
        int moveX = 0;
        // When the hero faces left, every computed x shifts 6 pixels further left.
        if (host.hero.isFacingLeft()) {
            moveX = 6;
        }
        for (int i = 0; i < tileTypes[index].length; i++) {
            if (tileVisible[index][i]) {
                int movedTileX = tileX[index][i];
                int movedTileY = tileY[index][i];
                switch (tileTypes[index][i]) {
                    // Types 1 and 4 sit left of the hero at hero.x - 26 - moveX. With the hero at
                    // 100 facing left, that gives 100 - 26 - 6 = 68. Types 1 and 3 sit 50 pixels
                    // up, types 4 and 6 sit 40 pixels up.
                    case 1: {
                        movedTileX = host.hero.x - 22 - 7 + 3 - moveX;
                        movedTileY = host.hero.y - 50;
                    }
                    break;
                    // Types 3 and 6 sit right of the hero at hero.x + 18 - moveX.
                    case 3: {
                        movedTileX = host.hero.x + 22 - 7 + 3 - moveX;
                        movedTileY = host.hero.y - 50;
                    }
                    break;
                    case 4: {
                        movedTileX = host.hero.x - 22 - 7 + 3 - moveX;
                        movedTileY = host.hero.y - 40;
                    }
                    break;
                    case 6: {
                        movedTileX = host.hero.x + 22 - 7 + 3 - moveX;
                        movedTileY = host.hero.y - 40;
                    }
                    break;
                    // These types sit above the head, at hero.x - 4 - moveX and hero.height + 21
                    // pixels above hero.y.
                    case 0:
                    case 2:
                    case 5:
                    case 7:
                    case 8:
                    case 9: {
                        movedTileX = host.hero.x - 7 + 3 - moveX;
                        movedTileY = host.hero.y - host.hero.height - 15 - 6;
                    }
                    break;
                }
                // Tiles of other types keep their stored position. Hidden tiles are not touched.
                tileX[index][i] = movedTileX;
                tileY[index][i] = movedTileY;
            }
        }

        // paintHighlights draws this row until a type-13 command clears it.
        tileHighlighted[highlightIndex] = true;
    }

    /**
     * Returns true whenever the runner is active and the step is type 38, so the caller can hold
     * the script there. On the first poll of a prompt with arg 19 to 27, it also opens the bubble.
     * Other args, such as the 11 that handleKey accepts, show no bubble but still return true.
     */
    public final boolean isWaitingForInput() {
        // !visible limits the bubble to one show per step, because nextStep clears visible again.
        if (active && !visible && commandTypes[currentSeq][currentStep] == 38) {
            switch (commandArgs[currentSeq][currentStep]) {
                // ---------- Text boxes using bubble ----------
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:

                    // ---------- Show the prompt once ----------
                    prompts.show(commandArgs[currentSeq][currentStep]);
                    visible = true;
                    break;

                default:
                    break;
            }
        }

        // Amounts to active && type == 38.
        return (active) ? ((commandTypes[currentSeq][currentStep] == 38) ? true : false) : false;
    }

    /**
     * Every command advances through here, so each step starts with repeatCount 0 and visible and
     * dialogueStarted false. findActor then reads the new step's subtype.
     */
    public final void nextStep() {
        repeatCount = 0;
        visible = false;
        dialogueStarted = false;
        currentStep++;
        currentActor = findActor(currentSeq, currentStep);
    }

    /**
     * Executes one tick of the current command. Instant commands advance in the same call. Waiting
     * commands with count c increment repeatCount for c + 1 calls and advance on the next, so c =
     * 5 advances on the seventh call. The kind-based defaults of arg 23, 24 and 25 compare with >=
     * and so advance one call sooner.
     */
    public final void runStep() {

        // After commands 1 or 28 clear active, calls stop here until a new start.
        if (currentSeq < 0 || !active || !sequenceEnabled[currentSeq]) {
            return;
        }

        // ------------- EXECUTE SEQUENCE COMMANDS -------------
        switch (commandTypes[currentSeq][currentStep]) {
            // Places the markers of tile row x around the hero and advances.
            case 12: {
                refreshTilePositions(commandX[currentSeq][currentStep]);

                nextStep();
            }
            break;

            // Commands 14 and 22 (and 39 below) only advance.
            case 14:
            case 22: {
                nextStep();
            }
            break;

            // Hides the markers of tile row x.
            case 13: {
                tileHighlighted[commandX[currentSeq][currentStep]] = false;
                nextStep();
            }
            break;

            // Places the actor at x without changing y, resets its state and sets animation arg.
            case 5: {

                currentActor.x = commandX[currentSeq][currentStep];

                currentActor.resetState();
                // Count 0 faces left and 1 faces right. Any other value keeps the current facing.
                switch (commandCounts[currentSeq][currentStep]) {
                    case 0: {
                        currentActor.setFacingLeft(true);
                    }
                    break;

                    case 1: {
                        currentActor.setFacingLeft(false);
                    }
                    break;
                }
                currentActor.setAnimation(commandArgs[currentSeq][currentStep]);
                nextStep();
            }
            break;

            // Pure wait: the step advances on call count + 2.
            case 33:

                if (repeatCount > commandCounts[currentSeq][currentStep]) {
                    nextStep();
                } else {
                    repeatCount++;
                }
                break;

            // Jumps to row x of the same script, restarting at step 0 with the bars sliding in
            // again.
            case 17: {

                int targetSeq = commandX[currentSeq][currentStep];
                int actorFlag = commandSubtypes[currentSeq][currentStep];

                // ---------- Start sequence ----------
                currentSeq = targetSeq;
                currentStep = 0;
                sequenceEnabled[currentSeq] = true;

                // ---------- -1 leaves the player's animation as it is
                if (actorFlag != -1) {
                    host.hero.setAnimation((byte) 0);
                }
                dialogueStarted = false;
                visible = false;
                slidingIn = true;
                slidingOut = false;
                
                currentActor = findActor(currentSeq, currentStep);
                active = true;
            }
            break;

            case 9: {
                // x -1 means the hero's current x.
                if (commandX[currentSeq][currentStep] == -1) {
                    // The value is written back into the table, so this step keeps the resolved x
                    // if the row runs again before the next loadSequence.
                    commandX[currentSeq][currentStep] = host.hero.x;
                }
                // Unlike type 5, this also sets y and activates the actor.
                currentActor.x = commandX[currentSeq][currentStep];
                currentActor.y = commandY[currentSeq][currentStep];
                currentActor.resetState();
                switch (commandCounts[currentSeq][currentStep]) {
                    case 0: {
                        currentActor.setFacingLeft(true);
                    }
                    break;

                    case 1: {
                        currentActor.setFacingLeft(false);
                    }
                    break;
                }
                currentActor.setAnimation(commandArgs[currentSeq][currentStep]);
                currentActor.setActive(true);
                nextStep();
            }
            break;

            // Arg 0 faces left and 1 faces right. Other values only advance.
            case 8: {
                switch (commandArgs[currentSeq][currentStep]) {
                    case 0: {
                        currentActor.setFacingLeft(true);
                    }
                    break;

                    case 1: {
                        currentActor.setFacingLeft(false);
                    }
                    break;
                }
                nextStep();
            }
            break;

            // Stops the current actor.
            case 7:
                currentActor.stop();
                nextStep();
                break;

            // Stores x as the actor's actionParam.
            case 31: {
                currentActor.actionParam = commandX[currentSeq][currentStep];
                nextStep();
            }
            break;

            // Deactivates the current actor.
            case 34: {
                currentActor.setActive(false);
                nextStep();
            }
            break;

            // Resets the view.
            case 36:
                GameState.resetView();
                nextStep();
                break;

            // Waits here after opening the scene. The step changes only when something calls
            // nextStep, because this branch never does.
            case 37:
                if (!dialogueStarted) {
                    // append(byte) writes the signed decimal value, so arg 126 builds
                    // /dialogue/d_process_126.ugt. Mode 5 and x are passed along with the path.
                    host.screen.showScene((new StringBuffer("/dialogue/d_process_")).append(commandArgs[currentSeq][currentStep]).append(".ugt").toString(), (byte) 5, commandX[currentSeq][currentStep]);
                    dialogueStarted = true;
                }
                break;

            case 39:
                nextStep();
                break;

            // Sets GameState.x and y from x and y, cast to byte.
            case 35:
                // The cast keeps the low 8 bits, so 300 becomes 44.
                GameState.x = (byte) commandX[currentSeq][currentStep];
                GameState.y = (byte) commandY[currentSeq][currentStep];
                nextStep();
                break;

            // Advances the actor's frame. With count c > 0, it advances c + 1 frames and moves on
            // on the next call. A count of 0 or less advances one frame and moves on at once.
            case 10: {
                if (commandCounts[currentSeq][currentStep] > 0) {
                    if (repeatCount > commandCounts[currentSeq][currentStep]) {
                        nextStep();
                    } else {
                        currentActor.advanceFrame();
                        repeatCount++;
                    }
                } else {
                    currentActor.advanceFrame();
                    nextStep();
                }
            }
            break;

            // Ends the script immediately with no slide-out, because letterboxOffset drops to 0.
            case 1: {
                // ---------- Ends the script and stores its result ----------
                GameState.exitCode = commandArgs[currentSeq][currentStep];
                // The row index resets to 0 along with the step.
                sequenceEnabled[currentSeq] = false;
                currentSeq = 0;
                currentStep = 0;
                active = false;
                slidingIn = false;
                slidingOut = false;
                letterboxOffset = 0;
            }
            break;

            // Ends the script but keeps letterboxOffset and sets slidingOut. paint keeps shrinking
            // the bars while the runner is inactive.
            case 28: {

                sequenceEnabled[currentSeq] = false;
                currentSeq = 0;
                currentStep = 0;
                active = false;
                slidingIn = false;
                slidingOut = true;
            }
            break;

            case 16:
                // count selects the monsters slot to hide.
                host.monsters[commandCounts[currentSeq][currentStep]].shown = false;
                nextStep();
                break;

            // Shakes the screen on even repeatCount values. Count 0 shakes once and advances.
            // Count 4 shakes at 0, 2 and 4, then advances on the sixth call without a shake,
            // because 5 is odd.
            case 40: {
                if (repeatCount % 2 == 0) {
                    host.shakeScreen(1);
                }
                if (commandCounts[currentSeq][currentStep] == 0) {
                    nextStep();
                } else if (repeatCount > commandCounts[currentSeq][currentStep]) {
                    nextStep();
                } else {
                    repeatCount++;
                }
            }
            break;

            // Does not call nextStep, so while the runner stays active on this step, each runStep
            // repeats both calls.
            case 41:
                host.finishCutscene();
                host.screen.startTransition((byte) 51, (byte) 1, 10);
                break;
            case 42:
                // Loads area x, uses spawn point 0 and attaches camera 0 to the hero.
                host.loadArea(commandX[currentSeq][currentStep]);
                host.setSpawnPoint(0);
                GameState.attachCamera((byte) 0, host.hero);

                nextStep();
                break;

            case 51: {
                // Indices 3 to 7 cover monsters[3] to monsters[7]. Each one gets the hero's four
                // bounds and is marked clamped.
                for (int i = 3; i < 8; i++) {
                    host.monsters[i].setBounds(host.hero.boundLeft, host.hero.boundRight, host.hero.boundTop, host.hero.boundBottom);
                    host.monsters[i].clamped = true;
                }
                host.firstForm.setBounds(host.hero.boundLeft, host.hero.boundRight, host.hero.boundTop, host.hero.boundBottom);
                host.secondForm.setBounds(host.hero.boundLeft, host.hero.boundRight, host.hero.boundTop, host.hero.boundBottom);
                host.thirdForm.setBounds(host.hero.boundLeft, host.hero.boundRight, host.hero.boundTop, host.hero.boundBottom);
                nextStep();
            }
            break;

            // Does not advance. Repeated runStep calls show the message again.
            case 52:
                // Popup 10 holds the script; its key resumes it with nextStep.
                host.screen.showMessage((byte) 10, true, false);
                break;

            // Sets the score to x.
            case 53:
                host.setScore(commandX[currentSeq][currentStep]);
                nextStep();
                break;

            // Camera command. Arg 0 moves to a point, args 1 and 2 follow the current actor, and
            // the step advances only when the camera has reached its target.
            case 0: {
                int viewX = commandX[currentSeq][currentStep];
                int viewY = commandY[currentSeq][currentStep];

                switch (commandArgs[currentSeq][currentStep]) {
                    case 0: {
                        if (commandX[currentSeq][currentStep] == -1) {
                            // With x -1, the view derives from the hero: hero x 500 and screen
                            // width 240 give 500 + 10 - 240 = 270.
                            viewX = host.hero.x + 10 - Screen.width;
                        }
                        if (commandY[currentSeq][currentStep] == -1) {
                            // With y -1, the current camera y is kept.
                            viewY = GameState.cameraY;
                        }
                        GameState.moveCameraTo(viewX, viewY);
                    }
                    break;

                    case 1:
                    case 2: {
                        GameState.focusCameraOn(currentActor);
                    }
                    break;
                }

                // Other arg values move nothing and only wait for any movement already under way
                // to finish. Arg 2 switches the camera to mode 1 once it arrives.
                if (GameState.cameraX == GameState.targetCameraX && GameState.cameraY == GameState.targetCameraY) {
                    if (commandArgs[currentSeq][currentStep] == 2) {
                        GameState.setCameraMode((byte) 1);
                    }
                    nextStep();
                    return;
                }
            }
            break;

            // x and y become the actor's left and right bounds. The top and bottom bounds are
            // kept.
            case 6: {
                int boundLeft = commandX[currentSeq][currentStep];
                int boundRight = commandY[currentSeq][currentStep];

                // -1 bounds the actor to the current view
                if (commandX[currentSeq][currentStep] == -1) {
                    // With x -1, the bounds are the visible strip from cameraX to cameraX +
                    // Screen.width.
                    boundLeft = GameState.cameraX;
                    boundRight = GameState.cameraX + Screen.width;
                    // count is the flag index, which must be 0 because flagsSet has length 1.
                    flagsSet[commandCounts[currentSeq][currentStep]] = true;
                }

                currentActor.setBounds(boundLeft, boundRight, currentActor.boundTop, currentActor.boundBottom);

                nextStep();
            }
            break;

            // Sets animation 21 on monsters[1] and [2] once per step, using visible as the once
            // flag. Count -1 advances on the first call, because 0 > -1.
            case 50: {
                if (!visible) {
                    host.monsters[1].setAnimation((byte) 21);
                    host.monsters[2].setAnimation((byte) 21);
                    visible = true;
                }
                if (commandCounts[currentSeq][currentStep] == 0) {
                    nextStep();
                } else if (repeatCount > commandCounts[currentSeq][currentStep]) {
                    nextStep();
                } else {
                    repeatCount++;
                }
            }
            break;

            // arg selects the sub-action, which mostly mirrors the animation id it sets.
            case 2: {

                switch (commandArgs[currentSeq][currentStep]) {
                    case 0: {
                        // arg is 0 in this branch, so this resets the actor to animation 0 on
                        // every call until the count runs out.
                        currentActor.setAnimation(commandArgs[currentSeq][currentStep]);
                        if (commandCounts[currentSeq][currentStep] == 0) {
                            nextStep();
                        } else {
                            if (repeatCount > commandCounts[currentSeq][currentStep]) {
                                nextStep();
                            } else {
                                repeatCount++;
                            }
                        }
                    }
                    break;

                    // Walk toward x. Facing and the walk animation are applied only when the actor
                    // is ready, not busy and not already walking. The command never reads y.
                    case 1: {
                        // ---------- Set direction ----------
                        if (currentActor.animation != commandArgs[currentSeq][currentStep] && currentActor.isReady() && !currentActor.busy) {
                            // The actor faces left when it stands right of the target.
                            if (currentActor.x > commandX[currentSeq][currentStep]) {
                                currentActor.setFacingLeft(true);
                            } else {
                                currentActor.setFacingLeft(false);
                            }
                            currentActor.setAnimation(commandArgs[currentSeq][currentStep]);
                        }

                        // ---------- Nimber of times
                        if (commandCounts[currentSeq][currentStep] == -1) {
                            // Count -1 only starts the walk and moves on, which lets several walks
                            // overlap.
                            nextStep();
                        } else if (commandCounts[currentSeq][currentStep] == 0) {
                            // Count 0 walks until arrival. When one speed step would reach or pass
                            // the target, x snaps onto it.
                            if (currentActor.x < commandX[currentSeq][currentStep]) {
                                if (currentActor.x + currentActor.speed >= commandX[currentSeq][currentStep]) {
                                    currentActor.x = commandX[currentSeq][currentStep];
                                }
                            } else if (currentActor.x > commandX[currentSeq][currentStep]) {
                                if (currentActor.x - currentActor.speed <= commandX[currentSeq][currentStep]) {
                                    currentActor.x = commandX[currentSeq][currentStep];
                                }
                            } else if (currentActor.x == commandX[currentSeq][currentStep]) {
                                currentActor.setAnimation((byte) 0);
                                nextStep();
                            }

                            // The ±8 window usually ends the walk. With target 320 and the actor
                            // at 313, the check 313 > 312 && 313 < 328 stops it there, unless a
                            // speed of at least 7 has already snapped it to 320.
                            if (currentActor.x > commandX[currentSeq][currentStep] - 8 && currentActor.x < commandX[currentSeq][currentStep] + 8) {
                                currentActor.setAnimation((byte) 0);
                                nextStep();
                            }

                        } else if (repeatCount > commandCounts[currentSeq][currentStep]) {
                            // Count c > 0 ends the walk after c + 1 calls, wherever the actor
                            // stands.
                            currentActor.setAnimation((byte) 0);
                            nextStep();
                        } else {
                            repeatCount++;
                        }

                    }
                    break;

                    // Plays action x once. The step ends when the animation is back to 0, or with
                    // count c > 0 after c + 1 calls.
                    case 3: {

                        if (!visible) {
                            currentActor.playAction((byte) commandX[currentSeq][currentStep]);
                            visible = true;
                        }

                        if (currentActor.animation == 0 && visible) {
                            nextStep();
                        }

                        if (commandCounts[currentSeq][currentStep] > 0) {
                            if (repeatCount > commandCounts[currentSeq][currentStep]) {
                                // The actor is reset to animation 0 only if it is ready. The step
                                // advances either way.
                                if (currentActor.isReady()) {
                                    currentActor.setAnimation((byte) 0);
                                }
                                nextStep();
                            } else {
                                repeatCount++;
                            }
                        }
                    }
                    break;

                    // Starts animation 21 once, when the actor is ready and not busy.
                    case 21: {
                        if (!visible && currentActor.animation != commandArgs[currentSeq][currentStep] && currentActor.isReady() && !currentActor.busy) {
                            currentActor.setAnimation(commandArgs[currentSeq][currentStep]);
                            visible = true;
                        }

                        // Any count other than -1 waits c + 1 calls. Count 0 advances on the
                        // second call.
                        if (commandCounts[currentSeq][currentStep] != -1) {
                            if (repeatCount > commandCounts[currentSeq][currentStep]) {
                                nextStep();
                            } else {
                                repeatCount++;
                            }
                        } else {
                            // With count -1, only an actor of kind 0 advances here, once its
                            // animation is 0.
                            if (currentActor.animation == 0) {
                                switch (currentActor.kind) {
                                    case 0: {
                                        nextStep();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    break;

                    // Like arg 3, but it sets animation 22 directly, and a timeout forces
                    // animation 0.
                    case 22: {
                        if (!visible) {
                            currentActor.setAnimation((byte) 22);
                            visible = true;
                        }

                        if (currentActor.animation == 0 && visible) {
                            nextStep();
                        }

                        if (commandCounts[currentSeq][currentStep] > 0) {
                            if (repeatCount > commandCounts[currentSeq][currentStep]) {
                                currentActor.setAnimation((byte) 0);
                                nextStep();
                            } else {
                                repeatCount++;
                            }
                        }
                    }
                    break;

                    // The behaviour depends on the current actor's kind.
                    case 23: {
                        switch (currentActor.kind) {
                            case 14: {
                                // Kind 14 starts animation 23 once.
                                if (!visible && currentActor.animation != commandArgs[currentSeq][currentStep] && currentActor.isReady() && !currentActor.busy) {
                                    currentActor.setAnimation(commandArgs[currentSeq][currentStep]);
                                    // x 1 also skips five frames at the start. Row 1's step 12 (x
                                    // 1, count 0) does this for monsters[8] and advances on the
                                    // second call.
                                    if (commandX[currentSeq][currentStep] == 1) {
                                        currentActor.advanceFrame();
                                        currentActor.advanceFrame();
                                        currentActor.advanceFrame();
                                        currentActor.advanceFrame();
                                        currentActor.advanceFrame();
                                    }
                                    visible = true;
                                }

                                if (commandCounts[currentSeq][currentStep] == -1) {
                                    if (currentActor.animation == 0) {
                                        switch (currentActor.kind) {
                                            case 0: {
                                                nextStep();
                                            }
                                            break;
                                        }
                                    }
                                } else if (repeatCount > commandCounts[currentSeq][currentStep]) {
                                    nextStep();
                                } else {
                                    repeatCount++;
                                }
                            }
                            break;

                            case 0: {
                                // Kind 0 hands over to host.firstForm. It takes the actor's depth,
                                // position and facing, starts at animation 0 in mode 0, and
                                // becomes the only active one of the actor and the three forms.
                                if (!visible) {
                                    host.firstForm.setMode((byte) 0);
                                    host.firstForm.depth = currentActor.depth;
                                    host.firstForm.x = currentActor.x;
                                    host.firstForm.y = currentActor.y;
                                    host.firstForm.setFacingLeft(currentActor.isFacingLeft());
                                    host.firstForm.resetState();
                                    host.firstForm.setAnimation((byte) 0);
                                    currentActor.busy = false;
                                    currentActor.setActive(false);
                                    host.secondForm.setActive(false);
                                    host.thirdForm.setActive(false);
                                    host.firstForm.setActive(true);
                                    visible = true;
                                }

                                if (commandCounts[currentSeq][currentStep] == -1) {
                                    if (currentActor.animation == 0) {
                                        switch (currentActor.kind) {
                                            case 0: {
                                                nextStep();
                                            }
                                            break;
                                        }
                                    }
                                } else if (repeatCount > commandCounts[currentSeq][currentStep]) {
                                    nextStep();
                                } else {
                                    repeatCount++;
                                }

                            }
                            break;

                            default: {
                                // ---------- Wait for animation
                                if (!visible && currentActor.animation != commandArgs[currentSeq][currentStep] && currentActor.isReady() && !currentActor.busy) {
                                    // Other kinds start the animation once when the actor is ready
                                    // and not busy.
                                    currentActor.setAnimation(commandArgs[currentSeq][currentStep]);
                                    visible = true;
                                }

                                // ---------- Nimber of times
                                if (commandCounts[currentSeq][currentStep] == -1) {
                                    if (currentActor.animation == 0) {
                                        nextStep();
                                    }
                                } else if (repeatCount >= commandCounts[currentSeq][currentStep]) {
                                    // With >=, count 2 advances on the third call, one sooner than
                                    // the > checks elsewhere.
                                    nextStep();
                                } else {
                                    repeatCount++;
                                }
                            }
                            break;
                        }
                    }
                    break;

                    case 24: {
                        switch (currentActor.kind) {
                            // Kind 0 hands over to host.secondForm. It starts at animation 25 when
                            // already powered and at 0 otherwise.
                            case 0: {
                                if (!visible) {

                                    // While the host is paused or busy, neither hand-over happens.
                                    // visible is still set, so this step does not retry.
                                    if (!host.isPaused() && !host.isBusy() && !host.secondForm.isPowered()) {
                                        host.secondForm.depth = currentActor.depth;
                                        host.secondForm.x = currentActor.x;
                                        host.secondForm.y = currentActor.y;
                                        host.secondForm.setFacingLeft(currentActor.isFacingLeft());
                                        host.secondForm.resetState();
                                        host.secondForm.setAnimation((byte) 0);
                                        currentActor.busy = false;
                                        currentActor.setActive(false);
                                        currentActor.setActive(false);
                                        host.firstForm.setActive(false);
                                        host.thirdForm.setActive(false);
                                        host.secondForm.setActive(true);
                                    } else if (!host.isPaused() && !host.isBusy() && host.secondForm.isPowered()) {
                                        host.secondForm.depth = currentActor.depth;
                                        host.secondForm.x = currentActor.x;
                                        host.secondForm.y = currentActor.y;
                                        host.secondForm.setFacingLeft(currentActor.isFacingLeft());
                                        host.secondForm.resetState();
                                        host.secondForm.setAnimation((byte) 25);
                                        currentActor.busy = false;
                                        currentActor.setActive(false);
                                        currentActor.setActive(false);
                                        host.firstForm.setActive(false);
                                        host.thirdForm.setActive(false);
                                        host.secondForm.setActive(true);
                                    }
                                    visible = true;
                                }
                            }
                            break;

                            // Other kinds set animation arg once, with no readiness check.
                            default: {
                                if (!visible) {
                                    currentActor.setAnimation(commandArgs[currentSeq][currentStep]);
                                    visible = true;
                                }

                                if (commandCounts[currentSeq][currentStep] == -1) {
                                    if (currentActor.animation == 0) {
                                        nextStep();
                                    }
                                } else if (repeatCount >= commandCounts[currentSeq][currentStep]) {
                                    nextStep();
                                } else {
                                    repeatCount++;
                                }
                            }
                            break;
                        }

                        // This check runs for every kind after its branch. For non-zero kinds it
                        // follows the branch's own check in the same call.
                        if (commandCounts[currentSeq][currentStep] == -1) {
                            if (currentActor.animation == 0) {
                                nextStep();
                            }
                        } else if (repeatCount > commandCounts[currentSeq][currentStep]) {
                            nextStep();
                        } else {
                            repeatCount++;
                        }

                    }
                    break;

                    case 25: {
                        // Kind 0 hands over to host.thirdForm, taking the actor's depth, position
                        // and facing.
                        switch (currentActor.kind) {
                            case 0: {
                                if (!visible) {
                                    host.thirdForm.depth = currentActor.depth;
                                    host.thirdForm.x = currentActor.x;
                                    host.thirdForm.y = currentActor.y;
                                    host.thirdForm.setFacingLeft(currentActor.isFacingLeft());
                                    host.thirdForm.resetState();
                                    // Animation 25 is used only when the hero is ready, otherwise
                                    // 0.
                                    if (host.hero.isReady()) {
                                        host.thirdForm.setAnimation((byte) 25);
                                    } else {
                                        host.thirdForm.setAnimation((byte) 0);
                                    }
                                    // Here busy and the deactivations apply to thirdForm itself
                                    // before it is activated. Unlike 23 and 24, currentActor is
                                    // left active.
                                    host.thirdForm.busy = false;
                                    host.thirdForm.setActive(false);
                                    host.thirdForm.setActive(false);
                                    host.firstForm.setActive(false);
                                    host.secondForm.setActive(false);
                                    host.thirdForm.setActive(true);
                                    visible = true;
                                }
                            }
                            break;

                            default: {
                                if (!visible && currentActor.animation != commandArgs[currentSeq][currentStep] && currentActor.isReady() && !currentActor.busy) {
                                    currentActor.setAnimation(commandArgs[currentSeq][currentStep]);
                                    visible = true;
                                }

                                if (commandCounts[currentSeq][currentStep] == -1) {
                                    if (currentActor.animation == 0) {
                                        nextStep();
                                    }
                                } else if (repeatCount >= commandCounts[currentSeq][currentStep]) {
                                    nextStep();
                                } else {
                                    repeatCount++;
                                }
                            }
                            break;
                        }

                        // Runs for every kind after the branch above, as in arg 24.
                        if (commandCounts[currentSeq][currentStep] == -1) {
                            if (currentActor.animation == 0) {
                                nextStep();
                            }
                        } else if (repeatCount > commandCounts[currentSeq][currentStep]) {
                            nextStep();
                        } else {
                            repeatCount++;
                        }
                    }
                    break;

                    // Waits for the actor to leave its ready state and then return to animation 0.
                    case 30: {
                        // This advance check comes first, so the call that first sets visible
                        // cannot also advance.
                        if (currentActor.animation == 0 && visible) {
                            nextStep();
                        }

                        // The first call where the actor is not ready only records that fact.
                        if (!visible && !currentActor.isReady()) {
                            visible = true;
                            return;
                        }

                    }
                    break;

                    case 31: {
                        // Sets animation 31 when the actor is ready, not busy and not already in
                        // it. Count 0 advances on the first call.
                        if (currentActor.animation != commandArgs[currentSeq][currentStep] && currentActor.isReady() && !currentActor.busy) {
                            currentActor.setAnimation((byte) 31);
                        }
                        if (commandCounts[currentSeq][currentStep] == 0) {
                            nextStep();
                        } else if (repeatCount > commandCounts[currentSeq][currentStep]) {
                            nextStep();
                        } else {
                            repeatCount++;
                        }
                    }
                    break;
                }
            }
            break;
            
        }

    }

    /**
     * Runs while active or while a slide is still running, so the bars finish closing after type
     * 28 has deactivated the runner.
     */
    public final void paint(Graphics g) {
        if (active || slidingIn || slidingOut) {
            // Black bars of height letterboxOffset are drawn at the top and bottom edges.
            g.setColor(0);
            g.fillRect(0, 0, Screen.width, letterboxOffset);
            g.fillRect(0, Screen.height - letterboxOffset, Screen.width, letterboxOffset);
            // A grey line marks the inner edge of each bar.
            g.setColor(0xADADAD);
            g.drawLine(0, letterboxOffset, Screen.width, letterboxOffset);
            g.drawLine(0, Screen.height - letterboxOffset, Screen.width, Screen.height - letterboxOffset);
            if (slidingIn) {
                // Growth is 10 pixels per call, clamped to the target. With a target of 25, the
                // offsets go 0, 10, 20 and then 25, where sliding stops.
                if (letterboxOffset + 10 <= letterboxHeight) letterboxOffset += 10;
                else {
                    letterboxOffset = letterboxHeight;
                    slidingIn = false;
                }
            }
            if (slidingOut) {
                // Shrinking goes 25, 15, 5 and then 0, where slidingOut clears.
                if (letterboxOffset - 10 >= 0) letterboxOffset -= 10;
                else {
                    letterboxOffset = 0;
                    slidingOut = false;
                }
            }
             
            // When no script is running, currentSeq and currentStep are 0, so this tests row 0's
            // first command.
            if (commandTypes[currentSeq][currentStep] == 38) {
                // The bubble is anchored 10 pixels left of the hero and 30 pixels above its head.
                prompts.draw(g, commandArgs[currentSeq][currentStep], host.hero.x - 10, host.hero.y - host.hero.height - 30);
            }
            
        }
    }

    /**
     * Draws a 10 by 8 marker for every non-negative tile of each highlighted row, coloured by
     * type, and drives the blink of highlightColor.
     */
    public final void paintHighlights(Graphics g) {
        if (tileHighlighted == null) {
            return;
        }

        boolean highlightsExist = false;
        for (int i = 0; i < tileHighlighted.length; i++) {
            if (tileHighlighted[i]) {
                highlightsExist = true;
                break;
            }
        }

        if (highlightsExist) {
            for (int i = 0; i < tileHighlighted.length; i++) {
                if (tileHighlighted[i]) {
                    for (int j = 0; j < tileTypes[i].length; j++) {
                        // Negative types are skipped. Types not listed in the switch keep the
                        // colour set for the previous marker.
                        if (tileTypes[i][j] >= 0) {
                            switch (tileTypes[i][j]) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 6: {
                                    g.setColor(0, highlightColor, 0);
                                }
                                break;

                                case 5:
                                case 7:
                                case 9: {
                                    g.setColor(highlightColor, 0, 0);
                                }
                                break;

                                case 0:
                                case 11: {
                                    g.setColor(0, 0, highlightColor);
                                }
                                break;
                            }
                            // Positions convert from world to screen coordinates and are offset by
                            // 2. tileVisible is not checked when drawing.
                            g.fillRect(GameState.toScreenX(tileX[i][j]) + 2, GameState.toScreenY(tileY[i][j]) + 2, 10, 8);
                        }
                    }

                    // Every third pass after the fourth, the colour toggles. The counter advances
                    // once per highlighted row, not once per paint call.
                    if (blinkCount > 2) {
                        if (highlightColor == 255) {
                            highlightColor = 150;
                        } else {
                            highlightColor = 255;
                        }
                        blinkCount = 0;
                    }

                    blinkCount++;
                }
            }
        }
    }

    /**
     * Advances a type-38 prompt when its key arrives. Args 22, 23 and 24 take -5 or KEY_NUM5, 11
     * and 19 take -4 or KEY_NUM6, 20 and 21 take KEY_NUM3, 25 takes KEY_STAR, 26 takes KEY_POUND
     * and 27 takes KEY_NUM0. All other keys are ignored.
     */
    public final void handleKey(int keyCode) {
        if (active && commandTypes[currentSeq][currentStep] == 38) {
            switch (commandArgs[currentSeq][currentStep]) {
                case 26: {
                    switch (keyCode) {
                        case Canvas.KEY_POUND: {
                            nextStep();
                        }
                        break;
                    }
                }
                break;

                case 24: {
                    switch (keyCode) {
                        case -5:
                        case Canvas.KEY_NUM5: {
                            nextStep();
                        }
                        break;
                    }
                }
                break;

                case 22: {
                    switch (keyCode) {
                        case -5:
                        case Canvas.KEY_NUM5: {
                            nextStep();
                        }
                        break;
                    }
                }
                break;

                case 27: {
                    switch (keyCode) {
                        case Canvas.KEY_NUM0: {
                            nextStep();
                        }
                        break;
                    }
                }
                break;

                case 25: {
                    switch (keyCode) {
                        case Canvas.KEY_STAR: {
                            nextStep();
                        }
                        break;
                    }
                }
                break;

                // Arg 11 is accepted here, but isWaitingForInput opens no bubble for it.
                case 11:
                case 19: {
                    switch (keyCode) {
                        case -4:
                        case Canvas.KEY_NUM6: {
                            nextStep();
                        }
                        break;
                    }
                }
                break;

                case 20:
                case 21: {
                    switch (keyCode) {
                        case Canvas.KEY_NUM3: {
                            nextStep();
                        }
                        break;
                    }
                }
                break;

                case 23: {
                    switch (keyCode) {
                        case -5:
                        case Canvas.KEY_NUM5: {
                            nextStep();
                        }
                        break;
                    }
                }
                break;

            }
        }
    }

}
