import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's state and world: which screen state and which scene are current, the hero and the
 * other actors of the loaded scene, the map and the camera, the hero's record (HP, MP, level,
 * money, skills) and the record stores. One is built by GameScreen (its `player`); the cutscene
 * runner (`host`) and the treasure screen (`game`) hold the same one.
 *
 * State codes are those of GameScreen.render (31 the field, 33 the system menu, 127 a popup...).
 * Scene ids: 127 the village, 1-5 and 11-30 the zones of the world map (15, 20, 25 and 30 the
 * boss maps), 126 the last map. 126 and 127 are both state codes and scene ids.
 */
public final class GameState {

    /** The store of the saved game; its existence is what "continue" checks. */
    private static final String SAVE_STORE = "ugame_project7_base";

    /** The hero's sprite kind, and the kinds of his three forms and of the village NPCs 0-4. */
    private static final int HERO_KIND = 0;
    private static final int FIRST_FORM_KIND = 1;
    private static final int NPC_KIND = 50;

    /** The floor band the actors walk on, as y of their feet. */
    static final int FLOOR_TOP = 215;
    /**
     * SPAWN_Y lies inside this band; place holds every actor between the two lines.
     */
    private static final int FLOOR_BOTTOM = 275;
    /** Where the hero enters a scene. */
    private static final int SPAWN_X = 60;
    private static final int SPAWN_Y = 240;
    /** The village NPCs 0-4 stand along the street, on the hero's floor line. */
    private static final int[] NPC_X = { 150, 300, 460, 620, 780 };
    /** How close the hero must stand to an NPC to talk to it. */
    private static final int TALK_DISTANCE = 40;
    /** The strip at the right end of a map where key 8 leaves it for the world map. */
    private static final int EXIT_WIDTH = 60;
    /** The monster slots of a field scene: cutscenes use 0-2 and 8, the last map 3-7. */
    private static final int MONSTER_SLOTS = 9;
    /** Length of an area change inside a scene (cutscene command 42). */
    private static final int AREA_CHANGE_FRAMES = 10;

    /** What each level gained adds to the base HP and MP (addExp). */
    private static final int LEVEL_HP = 20;
    private static final int LEVEL_MP = 10;
    /** Room for every item id the code uses (the potions 0-5, the treasures 6-10, the charm 16). */
    public static final int ITEM_COUNT = 32;
    /** The equipment pieces 6-10 (the treasures) raise one attribute each; see treasureBonus. */
    private static final int FIRST_TREASURE = 6;
    private static final int TREASURE_STEP = 2;
    /**
     * What the equipment pieces 11-15 add for each upgrade level plus one: the swords 11 and 12
     * to the hero's attack, the armour 13-15 to his defence; see equipmentBonus.
     */
    private static final int[] EQUIPMENT_POWER = { 6, 24, 5, 20, 10 };
    /** The experience an equipment piece's bar holds (the upgrade card); see getItemExpMax. */
    private static final int ITEM_EXP_MAX = 600;
    /** The field runs about 15 frames a second; regeneration is per second. */
    private static final int FRAMES_PER_SECOND = 15;
    /** The titles of the title book (Painter), by id. */
    private static final int TITLE_COUNT = 12;
    /** A skill's cooldown in frames, and how much shorter each level of its strengthening skill makes it. */
    private static final int COOLDOWN = 45;
    /**
     * 45 less 2 a level stays above 0 up to level 22 of the strengthening skill; level 3 gives 39
     * frames.
     */
    private static final int COOLDOWN_STEP = 2;
    /** The energy steps of skills 1, 4 and 7 (the skill book), also their attack steps in percent. */
    private static final int FIRST_STEP = 15;
    private static final int SECOND_STEP = 5;
    private static final int THIRD_STEP = 15;

    /*
     * The spawn table: each zone of the world map (1-5, 11-15, 16-20, 21-25, 26-30; the last map
     * counts with the fifth) has one monster kind, and its boss map (15, 20, 25, 30) a boss.
     */
    private static final int[] MONSTER_KINDS = { 10, 11, 12, 13, 15 };
    /**
     * Indexed by zone. Zone 0 (maps 1-5) holds no boss map, so its entry is never read.
     */
    private static final int[] BOSS_KINDS = { 0, 20, 21, 22, 23 };
    /** Monsters on a map; a boss map has the boss and two others. */
    private static final int MONSTERS_PER_MAP = 4;
    /** The sprite kinds of the skills' effect, the combo's orbs and the items monsters drop. */
    private static final int SKILL_EFFECT_KIND = 9;
    private static final int ORB_KIND = 40;
    private static final int DROP_KIND = 41;
    private static final int ORB_SLOTS = 10;
    private static final int DROP_SLOTS = 6;
    /** Frames an orb flies to the hero before it bursts. */
    private static final int ORB_FRAMES = 12;
    /** Chance in 100 that a monster drops a potion (item 0 or 3), and the pick-up distance. */
    private static final int DROP_CHANCE = 20;
    private static final int PICKUP_DISTANCE = 24;

    /** The frame of an attack on which its blow lands. */
    private static final int HIT_STEP = 3;
    /** How far ahead a blow reaches along the floor, and across it. */
    private static final int HERO_REACH = 50;
    private static final int MONSTER_REACH = 35;
    private static final int DEPTH_REACH = 20;
    /** Monsters come for the hero once he is this close. */
    private static final int SIGHT = 240;
    private static final int MONSTER_ATTACK_PAUSE = 30;
    private static final int KNOCKBACK = 6;
    /** Frames a hit keeps the combo alive; the hit counter counts them down (17-15 its flash). */
    private static final int COMBO_FRAMES = 17;
    /** Frames the skills' refusal texts stay up. */
    private static final int REFUSAL_FRAMES = 10;

    /** Camera modes: 0 pans to the target, 1 follows the attached actor. */
    private static final byte CAMERA_PAN = 0;
    private static final byte CAMERA_FOLLOW = 1;

    // ---------------------------------------------------------------- screen state and scene

    /** The current screen state. TreasureScreen writes it directly to return from its store. */
    public static byte currentState;
    /** The state left by the last state change: help and settings go back there. */
    public static byte previousState;
    /** The state the system menu (33) was opened from; the treasure store returns there. */
    public static byte mainState;
    /** Where a popup (127) returns to: the field, unless a caller sets another state. */
    public static byte returnState = 31;
    /** The result a cutscene leaves with its command 1. */
    public static byte exitCode;
    /** The current scene id. */
    public static byte mapId;
    /** A point that cutscene command 35 sets. */
    public static byte x;
    public static byte y;

    // ---------------------------------------------------------------- map and camera

    public static TileMap map;
    /** The view's top-left corner in world pixels. */
    public static int cameraX;
    public static int cameraY;
    /** Where the camera is heading; a pan ends exactly on it. */
    public static int targetCameraX;
    public static int targetCameraY;
    private static byte cameraMode;
    private static Actor cameraActor;

    // ---------------------------------------------------------------- the scene's actors

    public final GameScreen screen;

    public Actor hero;
    /** The hero's three forms: the skills on *, 0 and # call them in his place. */
    public Actor firstForm;
    public Actor secondForm;
    public Actor thirdForm;
    /** The village NPCs 0-4; empty outside the village. */
    public Actor[] npcs;
    /** The monsters of a field scene, also the cutscenes' actors; empty in the village. */
    public Actor[] monsters;
    public Actor[] objects;
    public Actor[] projectiles;
    public Actor skillEffect;
    /** Effect and item-drop sprites; painted and released only while their count is above 0. */
    public Actor[] orbSprites;
    public int orbCount;
    public Actor[] dropSprites;
    public int dropCount;
    /**
     * Floating numbers, one row each: {frames left, value, world x, world y, kind}; kind 0 a
     * blow, 1 a critical blow, 2 money.
     */
    public int[][] effectQueue = new int[16][5];
    /** The index of the NPC the hero stands next to, -1 for none; fixed once per frame. */
    private int nearNpc = -1;
    /** Frames left of an area change inside a scene; the scene is hidden for the first half. */
    private int transitionTimer;

    // ---------------------------------------------------------------- the hero's record

    private int level;
    private int experience;
    private int hp;
    private int baseHp;
    private int extraHp;
    private int mp;
    private int baseMp;
    private int extraMp;
    private int money;
    private int skillPoints;
    private int strength;
    private int agility;
    private int vitality;
    private int intelligence;
    private int luck;
    private int score;
    /** Owned count per item id; the scene's Actor2 reads it as isActive. */
    public int[] itemCounts;
    /** Upgrade level per equipment id, 0 to 10; the scene's Actor2 raises it. */
    public int[] itemLevels;
    /** Experience per equipment id, shown by the upgrade card's bar. */
    private int[] itemExp;
    /** The titles earned, by title id. */
    public boolean[] titlesEarned;
    /** Frames since the last second of regeneration. */
    private int regenTimer;

    /** Frames played, counted while the field runs. */
    public int playTime;
    public int maxCombo;
    public int enemiesKilled;
    public int itemsUsed;
    /** Tips shown once: 0 the village's first-visit talk, 3 the orb tip. */
    public boolean[] tipsShown;
    public boolean[] unlocked;
    public boolean noticeActive;
    public int noticeTimer;
    /** Set by every change of money; the HUD clears it once its sparkle has played. */
    public boolean moneyChanged;
    public int sparkleLoops;
    /** The hero has fallen and the defeat popup is still to be shown (next frame). */
    public boolean deathPending;
    /** The defeat popup is up: the world waits until the hero is revived. */
    public boolean defeated;
    /** A scene asked to be entered at the next loading (state 30); 0 for none. */
    private byte pendingScene;

    /** Keeps the screen only: its quest, cutscene and treasure objects do not exist yet. */
    public GameState(GameScreen screen) {
        this.screen = screen;
        // resetGame writes into the screen, so this.screen must be set first. It skips the quest,
        // which is built later.
        resetGame();
    }

    // ---------------------------------------------------------------- state machine

    /**
     * Makes s the current state. GameScreen.enterState calls this last, after loading what s
     * needs; showScene calls it alone for 36. Entering the loading screen (30) settles which
     * scene it loads: from the main menu it is the saved game's, otherwise a scene requested for
     * the next loading, if any, else the one already set.
     */
    public final void enterState(byte s) {
        if (s == 30) {
            // Loading from the main menu (4) reads the saved game, scene id included, before the
            // state changes.
            if (currentState == 4) {
                load();
            } else if (pendingScene != 0) {
                mapId = pendingScene;
            }
            // Cleared on every loading, so a request is used at most once.
            pendingScene = 0;
        }
        if (s == 33) {
            // Taken before setState, while currentState is still the state the menu is opened
            // from.
            mainState = currentState;
        }
        setState(s);
    }

    /** Switches the state without loading anything; used to return to a state still loaded. */
    public final void setState(byte s) {
        // previousState must be taken before currentState is overwritten.
        previousState = currentState;
        currentState = s;
    }

    /**
     * Goes to a scene. From the world map (atNextLoad false) the scene is set at once and the
     * game is saved, before the loading screen. Forced returns to the village (atNextLoad true)
     * only take effect at the next loading, because the screen also requests one when it leaves
     * the character book for the field, where the scene must stay as it is.
     */
    public final void changeScene(byte scene, boolean atNextLoad) {
        if (atNextLoad) {
            // mapId stays as it is until the loading screen is entered.
            pendingScene = scene;
            return;
        }
        mapId = scene;
        pendingScene = 0;
        // Saved after mapId is set, so "continue" resumes in the new scene.
        save();
    }

    /** A popup closes: it took the key releases, so the hero stops walking. */
    public final void closeMenu() {
        hero.stop();
    }

    /** The hero leaves the field for the world map; the game is saved. */
    public final void onLeaveScene() {
        save();
    }

    /**
     * A new game: the village, level 1, full HP and MP, no money, no tips, no unlocked zones, no
     * quick items.
     */
    public final void resetGame() {
        mapId = 127;
        pendingScene = 0;
        level = 1;
        experience = 0;
        baseHp = 100;
        extraHp = 0;
        hp = baseHp;
        baseMp = 50;
        extraMp = 0;
        mp = baseMp;
        money = 0;
        skillPoints = 0;
        strength = 5;
        agility = 5;
        vitality = 5;
        intelligence = 5;
        luck = 5;
        score = 0;
        playTime = 0;
        maxCombo = 0;
        enemiesKilled = 0;
        itemsUsed = 0;
        // load fills these arrays in place, so their lengths fix the save layout: 4 tips, 4
        // unlocks, TITLE_COUNT titles and three ints for each of the ITEM_COUNT ids.
        tipsShown = new boolean[4];
        unlocked = new boolean[4];
        defeated = false;
        deathPending = false;
        itemCounts = new int[ITEM_COUNT];
        itemLevels = new int[ITEM_COUNT];
        itemExp = new int[ITEM_COUNT];
        titlesEarned = new boolean[TITLE_COUNT];
        GameScreen.replayCount = 0;
        // The quest line starts over; at construction the quest is not built yet and starts so.
        if (screen.quest != null) {
            screen.quest.setState(false, false, (byte) 0, 0);
        }
        // The screen keeps the rest of the record: the skill levels (3 columns of 6, 5 and 6
        // skills), the equipment list and the list of owned consumables, the quick items, the
        // automatic potion, the worn title and the equipment slot (-1: none).
        screen.levels = new byte[][][] { new byte[6][1], new byte[5][1], new byte[6][1] };
        screen.ownedItems = new byte[0];
        screen.ownedEquipment = new byte[0];
        screen.quickItem7 = screen.quickItem9 = screen.autoPotion = screen.wornTitle = screen.equipmentSlot = -1;
        // Recomputed from the skill levels just cleared, so the extra HP and MP go back to 0.
        updateStatus();
        // Row 0 is the village, always open; the zones open again through the quests.
        for (int row = 1; row < screen.visibilityFlags.length; row++) {
            for (int col = 0; col < screen.visibilityFlags[row].length; col++) {
                screen.visibilityFlags[row][col] = false;
            }
        }
    }

    /**
     * The defeat popup's answer: the hero loses a tenth of his money and experience (as popup 0
     * says) and gets up again; the caller then sets his HP and MP and sends him to the village.
     */
    public final void revive() {
        // Integer division: 1234 money loses 123 and keeps 1111. Under 10 nothing is lost;
        // experience is cut the same way.
        money -= money / 10;
        experience -= experience / 10;
        moneyChanged = true;
        defeated = false;
    }

    /** Shows the defeat popup (message 0), whose keys call revive. */
    public final void onDefeat(int message) {
        screen.showMessage((byte) message, true, true);
    }

    /** The game is paused for the world while any screen other than the field is up. */
    public final boolean isPaused() {
        // Only state 31 runs the world; the popup (127) and every menu pause it.
        return currentState != 31;
    }

    /**
     * The world waits while the hero's defeat is being handled, and while the screen changes:
     * the stage-clear screen starts its fade once, when it is not busy.
     */
    public final boolean isBusy() {
        return defeated || screen.loading;
    }

    public final boolean isTransitioning() {
        return transitionTimer > 0;
    }

    /** The new area shows in the second half of an area change. */
    public final boolean isTransitionSceneVisible() {
        // The timer runs from 10 down to 1. At 10 to 6 the scene is hidden, and from 5 on the new
        // area shows.
        return transitionTimer <= AREA_CHANGE_FRAMES / 2;
    }

    /** Key 8 leaves a map for the world map at its right end; never on the last map. */
    public final boolean canOpenMap() {
        // On a map 1000 pixels wide the strip starts at x 940. The hero is held at most at the
        // map's width, so the strip can be reached.
        return mapId != 126 && hero.x >= map.getWidth() - EXIT_WIDTH;
    }

    /** The "press 8 to leave the map" prompt asks the same. */
    public final boolean canLeaveMap() {
        return canOpenMap();
    }

    public static boolean isTownScene() {
        return mapId == 127;
    }

    public static boolean showsQuestGuide() {
        return isTownScene();
    }

    // ---------------------------------------------------------------- the scene

    /**
     * Clears what the last scene left in the floating numbers and notices; the loader calls it
     * before building the scene.
     */
    public final void resetFieldState() {
        for (int i = 0; i < effectQueue.length; i++) {
            // Only the counters are cleared; a row with 0 frames left counts as free.
            effectQueue[i][0] = 0;
        }
        noticeActive = false;
        noticeTimer = 0;
        transitionTimer = 0;
        nearNpc = -1;
    }

    /**
     * Builds the scene mapId: the map, the hero at the entrance with the record's HP and MP, his
     * forms (off stage), and the village NPCs or the field's monster slots. The camera follows
     * the hero from here.
     */
    public final void loadWorld() {
        // The map goes first, because place reads its width for the actors' bounds.
        map.load(mapId);
        // Every scene builds new actors; their sheets come from Actor's table by kind.
        hero = new Actor(HERO_KIND);
        place(hero, SPAWN_X);
        // The hero takes the record's HP and MP. setHp and setMp write both copies from here on.
        hero.hp = hp;
        hero.maxHp = baseHp + extraHp;
        hero.mp = mp;
        hero.maxMp = baseMp + extraMp;
        hero.level = level;
        firstForm = newForm(0);
        secondForm = newForm(1);
        thirdForm = newForm(2);
        skillEffect = new Actor(SKILL_EFFECT_KIND);
        skillEffect.setVisible(false);
        objects = new Actor[0];
        projectiles = new Actor[0];
        // The orb and drop pools are built on their first use in the scene.
        orbSprites = null;
        orbCount = 0;
        dropSprites = null;
        dropCount = 0;
        if (mapId == 127) {
            npcs = new Actor[NPC_X.length];
            for (int i = 0; i < npcs.length; i++) {
                npcs[i] = new Actor(NPC_KIND + i);
                place(npcs[i], NPC_X[i]);
            }
            monsters = new Actor[0];
        } else {
            npcs = new Actor[0];
            spawnMonsters();
        }
        // The boss maps and the last map open on their scene, whose script is numbered like
        // the map; the last map's second sequence waits for the field (GameScreen.updateFrame).
        switch (mapId) {
            case 15:
            case 20:
            case 25:
            case 30:
            case 126:
                // The script number is the map id.
                screen.cutscene.loadSequence(mapId);
                screen.cutscene.startSequence(true, 0);
                break;
        }
        // On this map slots 0-2 and 8 hold placeholders. They are switched into the scene so the
        // script can move them.
        if (mapId == 126) {
            // The last map's script moves slots 0-2 and 8 and waits on their actions.
            monsters[0].setActive(true);
            monsters[1].setActive(true);
            monsters[2].setActive(true);
            monsters[8].setActive(true);
        }
        // The store's boss-stage offer is looked at once a scene (requestPurchase latches it).
        screen.input.clearBusy();
        // Attached before resetView, which aims at the attached actor, so the first frame shows
        // the hero with no pan.
        attachCamera(CAMERA_FOLLOW, hero);
        resetView();
    }

    /**
     * Fills the monster slots from the spawn table: the zone's monsters at the zone's level (the
     * map's place in the zone order), spread along the map ahead of the entrance. A boss map has
     * its boss in slot 0, where the boss bar reads it; the last map uses slots 3-7, the ones its
     * cutscene waits on. The other slots keep empty placeholders for the cutscenes.
     */
    private void spawnMonsters() {
        monsters = new Actor[MONSTER_SLOTS];
        for (int i = 0; i < monsters.length; i++) {
            monsters[i] = new Actor();
            monsters[i].setActive(false);
        }
        // Map 3 is zone 0 at level 3, map 17 zone 2 at level 12, map 30 zone 4 at level 25, and
        // the last map zone 4 at level 30.
        int zone = mapId <= 5 ? 0 : mapId == 126 ? 4 : (mapId - 6) / 5;
        int level = mapId <= 5 ? mapId : mapId == 126 ? 30 : mapId - 5;
        int first = mapId == 126 ? 3 : 0;
        int count = mapId == 126 ? 5 : MONSTERS_PER_MAP;
        boolean bossMap = isBossMap();
        if (bossMap) {
            // One fewer on a boss map, and its first monster is the boss.
            count--;
        }
        for (int k = 0; k < count; k++) {
            boolean boss = bossMap && k == 0;
            Actor m = new Actor(boss ? BOSS_KINDS[zone] : MONSTER_KINDS[zone]);
            // Spread from x 300: on a map 1000 wide, four monsters stand at 300, 450, 600 and 750.
            place(m, 300 + k * (map.getWidth() - 400) / count);
            // Across the floor in three lines, 215, 240 and 265, repeating; this replaces the y
            // that place set.
            m.y = FLOOR_TOP + k % 3 * 25;
            m.speed = 2;
            m.setFacingLeft(true);
            m.level = level;
            // A level-10 boss has (40 + 200) * 5 = 1200 HP and (4 + 30) * 2 = 68 attack; a plain
            // level-10 monster has 240 and 34.
            m.maxHp = (40 + 20 * level) * (boss ? 5 : 1);
            m.hp = m.maxHp;
            m.attack = (4 + 3 * level) * (boss ? 2 : 1);
            monsters[first + k] = m;
        }
    }

    private Actor newForm(int n) {
        Actor form = new Actor(FIRST_FORM_KIND + n);
        place(form, SPAWN_X);
        // A form waits out of the scene, unpowered, until a skill or a cutscene calls it.
        form.setActive(false);
        return form;
    }

    /** Puts an actor on the floor line at floorX, held inside the map. */
    private static void place(Actor actor, int floorX) {
        actor.x = floorX;
        actor.y = SPAWN_Y;
        // Held between x 0 and the map's width, and inside the floor band.
        actor.setBounds(0, map.getWidth(), FLOOR_TOP, FLOOR_BOTTOM);
        actor.clamped = true;
    }

    /**
     * The field's own step, after it is painted: the hero (or the form that stands in for him)
     * moves and animates, his blows and his forms' land, and the camera follows. It runs in state
     * 31 only, so the hero stands still under the menus. A hero at 0 HP falls; once he is down
     * the defeat popup is due (GameScreen shows it on the next frame).
     */
    public final void refresh() {
        // The bounds hold the hero and his forms while the player steers them; a cutscene walks
        // them past (the last map's closing scene leaves its arena so).
        boolean steered = !screen.cutscene.isActive();
        // Set again every frame, so the bounds come back as soon as a cutscene ends.
        hero.clamped = steered;
        firstForm.clamped = steered;
        secondForm.clamped = steered;
        thirdForm.clamped = steered;
        // Everyone moves first, so the blow tests below read this frame's stepCount.
        step(hero);
        step(firstForm);
        step(secondForm);
        step(thirdForm);
        step(skillEffect);
        if (isBlow(hero)) {
            strike(hero, heroAttack());
        }
        fight(firstForm, firstSkillAttackPercent(0));
        fight(secondForm, secondSkillAttackPercent(0));
        fight(thirdForm, thirdSkillAttackPercent(0));
        // The hero is only let go once no form is in its attack, including the attacks the forms
        // repeat after his.
        if (hero.busy && !isBlowing(firstForm) && !isBlowing(secondForm) && !isBlowing(thirdForm)) {
            hero.busy = false;
        }
        if (skillEffect.animation == 0) {
            // The effect hides once its animation has ended and gone back to idle.
            skillEffect.setVisible(false);
        }
        if (hero.hp <= 0 && !hero.dying) {
            // Runs once, since dying stays set from here on.
            hero.knockDown();
        }
        if (hero.dead && !defeated) {
            // Set on every frame while he is dead and the popup is not yet up.
            deathPending = true;
        }
        if (!steered) {
            // A cutscene swaps the hero for a form; the form hands back to him once it is idle.
            handBack(firstForm);
            handBack(secondForm);
            handBack(thirdForm);
        }
        if (transitionTimer > 0) {
            transitionTimer--;
        }
        updateCamera();
    }

    /**
     * The rest of the scene: the NPCs' gestures animate every frame the field is shown, also under
     * the menus and dialogues drawn over it. The monsters, orbs and dropped items wait while the
     * field does not run or the defeat is handled; a running cutscene moves the monsters itself.
     */
    public final void updateActors() {
        for (int i = 0; i < npcs.length; i++) {
            // The NPCs step before the pause test, so their gestures run under the menus.
            step(npcs[i]);
        }
        if (isPaused() || isBusy()) {
            return;
        }
        for (int i = 0; i < monsters.length; i++) {
            Actor m = monsters[i];
            step(m);
            if (m.dead) {
                // The slot keeps its fallen monster, hidden and out of the scene.
                m.setActive(false);
                m.setVisible(false);
            } else if (m.isAlive() && !m.dying && m.maxHp > 0 && !screen.cutscene.isActive()) {
                think(m);
            }
        }
        for (int i = 0; orbSprites != null && i < orbSprites.length; i++) {
            Actor orb = orbSprites[i];
            if (orb.isAlive()) {
                // A quarter of the way to the hero's middle each frame: 80 pixels away it moves
                // 20, then 15.
                orb.x += (hero.x - orb.x) / 4;
                orb.y += (hero.y - hero.height / 2 - orb.y) / 4;
                // After 12 frames the orb bursts wherever it is and restores its amount to both HP
                // and MP.
                if (--orb.actionTimer <= 0) {
                    restore(orb.actionParam, orb.actionParam);
                    hide(orb);
                }
            }
        }
        for (int i = 0; dropSprites != null && i < dropSprites.length; i++) {
            Actor item = dropSprites[i];
            // Within 24 steps (along plus across) the hero picks the item up.
            if (item.isAlive() && distance(hero, item) < PICKUP_DISTANCE) {
                // A drop's parameter is its item id, 0 or 3.
                addItem(0, (byte) item.actionParam, 1);
                hide(item);
            }
        }
    }

    /**
     * A monster comes for the hero once he is in sight, walking along the floor and across it,
     * and when he is within its reach it strikes, then waits before the next blow. Its blow lands
     * on the attack's hit frame if he is still in reach.
     */
    private void think(Actor m) {
        if (m.actionTimer > 0) {
            m.actionTimer--;
        }
        if (!m.isReady()) {
            // While its attack plays, the monster only looks for its blow, which lands once, on
            // the hit frame.
            if (isBlow(m) && !hero.dying && inReach(m, hero, MONSTER_REACH)) {
                hurtHero(m.attack);
            }
            return;
        }
        int dx = hero.x - m.x;
        int dy = hero.y - m.y;
        if (hero.dying || !hero.isAlive() || Math.abs(dx) > SIGHT) {
            m.stop();
            return;
        }
        m.setFacingLeft(dx < 0);
        // The monster stops 5 pixels inside its reach, so it ends up within 30 along the floor.
        if (Math.abs(dx) > MONSTER_REACH - 5) {
            if (m.animation != 1) {
                m.setAnimation((byte) 1);
            }
        } else {
            m.stop();
        }
        if (dy != 0) {
            // Across the floor it closes one pixel a frame.
            m.y += dy > 0 ? 1 : -1;
        }
        // It attacks within 30 along and 10 across, and only with its timer at 0. The 30-frame
        // pause also runs down while the attack plays.
        if (Math.abs(dx) <= MONSTER_REACH - 5 && Math.abs(dy) <= DEPTH_REACH / 2 && m.actionTimer == 0) {
            m.setAnimation((byte) 21);
            m.actionTimer = MONSTER_ATTACK_PAUSE;
        }
    }

    /** The frame of an attack (21 on the floor, 22 in the air) on which its blow lands. */
    private static boolean isBlow(Actor a) {
        // True on a single tick of each attack: stepCount is 3 on its third tick.
        return (a.animation == 21 || a.animation == 22) && a.stepCount == HIT_STEP;
    }

    private static boolean isBlowing(Actor a) {
        return a.isAlive() && a.animation == 21;
    }

    /** Whether target stands ahead of a, within reach along the floor and close across it. */
    private static boolean inReach(Actor a, Actor target, int reach) {
        int ahead = a.isFacingLeft() ? a.x - target.x : target.x - a.x;
        // ahead down to -10 lets a blow reach a target standing a little behind the attacker.
        return ahead >= -10 && ahead <= reach && Math.abs(a.y - target.y) <= DEPTH_REACH;
    }

    /** A blow of the given attack on every monster within the attacker's reach. */
    private void strike(Actor attacker, int attack) {
        for (int i = 0; i < monsters.length; i++) {
            Actor m = monsters[i];
            if (m.isAlive() && !m.dying && m.maxHp > 0 && inReach(attacker, m, HERO_REACH)) {
                hit(m, attacker, attack);
            }
        }
    }

    /**
     * One blow on a monster: the damage floats up (a critical one in the bigger digits), the hit
     * counter counts it and keeps the combo going, and the monster is thrown back and flinches;
     * a boss does not flinch. At 0 HP it falls.
     */
    private void hit(Actor m, Actor attacker, int attack) {
        // At the start luck is 5 and the bonus 0, so 5 blows in 100 are critical.
        boolean critical = StringUtil.random(100) < criticalChance();
        int d = damage(attack, m.level, critical);
        // Held at 0, so the test below sees the kill.
        m.hp = Math.max(0, m.hp - d);
        queueNumber(d, m.x, m.y - m.height, critical ? 1 : 0);
        screen.effects.start(m.x, m.y - m.height / 2);
        GameScreen.comboHits++;
        // Every hit restarts the combo's countdown at 17.
        GameScreen.comboCountdown = COMBO_FRAMES;
        GameScreen.comboShakeFrames = 3;
        if (m.hp == 0) {
            defeat(m);
        } else if (!isBoss(m)) {
            // The throw-back goes the way the attacker faces.
            m.x += attacker.isFacingLeft() ? -KNOCKBACK : KNOCKBACK;
            m.setAnimation((byte) 5);
        }
    }

    /**
     * A monster falls: the hero gains a third of its HP as experience and a sixth as money (the
     * sum floats up), the quest hears of the kill by the monster's type within its map (0 the
     * map's monsters, 1 a boss map's boss) and counts its item where it asks for one, and now and
     * then the monster leaves a potion (item 0 or 3) on the floor.
     */
    private void defeat(Actor m) {
        m.knockDown();
        enemiesKilled++;
        addExp(m.maxHp / 3);
        // A level-10 monster (240 HP) gives 80 experience and 40 money. The floating number shows
        // the 40, before skill 13's bonus.
        int gain = m.maxHp / 6;
        addMoney(gain);
        queueNumber(gain, m.x, m.y - m.height - 10, 2);
        screen.quest.onMonsterKilled((byte) (isBoss(m) ? 1 : 0));
        if (screen.quest.hasCounterStep()) {
            screen.quest.incrementCounter();
        }
        if (StringUtil.random(100) < DROP_CHANCE) {
            if (dropSprites == null) {
                dropSprites = pool(DROP_KIND, DROP_SLOTS);
                dropCount = DROP_SLOTS;
            }
            // random(2) * 3 picks potion 0 or 3.
            show(dropSprites, m.x, m.y, StringUtil.random(2) * 3);
        }
    }

    /** A monster's blow on the hero; the damage floats up over him. */
    private void hurtHero(int attack) {
        // The hero's defence is his vitality, skill 15's 2 a level and his armour.
        int d = damage(attack, getVitality() + defenseBonus(0) + equipmentBonus(false), false);
        // Taken from the record's HP; setHp writes the hero's copy too.
        setHp(Math.max(0, hp - d));
        queueNumber(d, hero.x, hero.y - hero.height, 0);
    }

    /**
     * Damage of one blow: the attack less the defence, at least 1; a critical blow doubles it.
     * A monster's defence is its level, the hero's his vitality, skill 15 and his armour.
     */
    public static int damage(int attack, int defence, boolean critical) {
        // Attack 34 on defence 10 does 24, or 48 when critical. Attack 5 on defence 10 still does
        // 1.
        int d = Math.max(1, attack - defence);
        return critical ? d * 2 : d;
    }

    /** The hero's attack: base plus bonus, doubled while the first item buff lasts. */
    public final int heroAttack() {
        int attack = getBaseDamage() + getBonusDamage();
        return screen.items.effectTimes[0] > 0 ? attack * 2 : attack;
    }

    /** Chance in 100 that a blow of the hero is critical: his luck plus the skill bonus. */
    public final int criticalChance() {
        return getLuck() + critChanceBonus(0);
    }

    /** A boss map's boss stands in monster slot 0, where the boss bar reads it. */
    private boolean isBoss(Actor m) {
        // Compared by identity, so only the actor in slot 0 of a boss map counts.
        return m == monsters[0] && isBossMap();
    }

    private static boolean isBossMap() {
        return mapId == 15 || mapId == 20 || mapId == 25 || mapId == 30;
    }

    /** Puts a number on the first free row of effectQueue; money rises a little later. */
    private void queueNumber(int value, int x, int y, int kind) {
        for (int i = 0; i < effectQueue.length; i++) {
            if (effectQueue[i][0] <= 0) {
                // Money stays up 12 frames and a blow 5. With every row taken, the number is not
                // shown.
                effectQueue[i][0] = kind == 2 ? 12 : 5;
                effectQueue[i][1] = value;
                effectQueue[i][2] = x;
                effectQueue[i][3] = y;
                effectQueue[i][4] = kind;
                return;
            }
        }
    }

    /**
     * A form called by a skill (powered) fights beside the hero: its blow takes the skill's share
     * of his attack. The second form leaves after its one blow; the first and third stay behind
     * him until their key cancels them, and strike again with each of his attacks.
     */
    private void fight(Actor form, int percent) {
        // A form that a cutscene moves (mode 0) is not steered here.
        if (!form.isAlive() || !form.isPowered()) {
            return;
        }
        if (isBlow(form)) {
            strike(form, heroAttack() * percent / 100);
        }
        // Until its attack ends, the form stays where it struck.
        if (!form.isReady()) {
            return;
        }
        if (form == secondForm) {
            dismiss(form);
            return;
        }
        follow(form);
        // stepCount 1 is the first tick of the hero's attack, so the form starts once per attack.
        if ((hero.animation == 21 || hero.animation == 22) && hero.stepCount == 1) {
            form.setAnimation((byte) 21);
        }
    }

    /** A form stands just behind the hero, facing his way. */
    private void follow(Actor form) {
        // 16 pixels behind him, on the side away from where he faces.
        form.x = hero.x + (hero.isFacingLeft() ? 16 : -16);
        form.y = hero.y;
        form.depth = hero.depth;
        form.setFacingLeft(hero.isFacingLeft());
    }

    private static void dismiss(Actor form) {
        form.setActive(false);
        // Mode 0 as well, so a later cutscene finds it unpowered.
        form.setMode((byte) 0);
    }

    /** n hidden sprites of a kind, for the orbs and the dropped items. */
    private static Actor[] pool(int kind, int n) {
        Actor[] pool = new Actor[n];
        for (int i = 0; i < n; i++) {
            pool[i] = new Actor(kind);
            hide(pool[i]);
        }
        return pool;
    }

    /** Shows a free sprite of the pool at (x, y) with its parameter; none when all are out. */
    private static Actor show(Actor[] pool, int x, int y, int param) {
        for (int i = 0; i < pool.length; i++) {
            // An inactive sprite is free.
            if (!pool[i].isAlive()) {
                pool[i].x = x;
                pool[i].y = y;
                pool[i].actionParam = param;
                pool[i].setActive(true);
                pool[i].setVisible(true);
                return pool[i];
            }
        }
        return null;
    }

    private static void hide(Actor sprite) {
        sprite.setActive(false);
        sprite.setVisible(false);
    }

    /**
     * A form stands in for the hero only while its action runs (a cutscene swaps it in, and
     * its next step moves the hero again): back to idle, it leaves and the hero stands where
     * it stood.
     */
    private void handBack(Actor form) {
        // Only an active form back at idle hands back; the hero restarts idle on its spot.
        if (form.isAlive() && form.animation == 0) {
            form.setActive(false);
            hero.x = form.x;
            hero.y = form.y;
            hero.setFacingLeft(form.isFacingLeft());
            hero.setAnimation((byte) 0);
            hero.setActive(true);
        }
    }

    private static void step(Actor actor) {
        if (actor.isAlive()) {
            actor.advanceFrame();
        }
    }

    /**
     * Runs before the scene is painted, so that every read of this frame agrees: it picks the
     * NPC the hero stands next to (the talk arrow asks for it three times).
     */
    public final void prepareFrame() {
        // Cleared every frame; outside the village it stays -1.
        nearNpc = -1;
        if (mapId != 127) {
            return;
        }
        // Starting one above TALK_DISTANCE lets an NPC exactly 40 away count. The nearest wins,
        // and the first on a tie.
        int best = TALK_DISTANCE + 1;
        for (int i = 0; i < npcs.length; i++) {
            int d = distance(hero, npcs[i]);
            if (d < best) {
                best = d;
                nearNpc = i;
            }
        }
    }

    public final boolean isNearNpc() {
        return nearNpc >= 0;
    }

    public final int getNpcIndex() {
        return nearNpc;
    }

    /** The talk arrow and the NPC menu ask the same under these names. */
    public final boolean hasNpcToTalk() {
        return isNearNpc();
    }

    /** Steps apart on the floor: along it plus across it. */
    public static int distance(Actor a, Actor b) {
        // 30 along and 15 across are 45 apart, out of talking distance.
        return Math.abs(a.x - b.x) + Math.abs(a.y - b.y);
    }

    // ---------------------------------------------------------------- camera

    public static int toScreenX(int worldX) {
        return worldX - cameraX;
    }

    public static int toScreenY(int worldY) {
        return worldY - cameraY;
    }

    /** Pans the view to put its corner at (viewX, viewY), kept inside the map. */
    public static void moveCameraTo(int viewX, int viewY) {
        cameraMode = CAMERA_PAN;
        targetCameraX = clampX(viewX);
        targetCameraY = clampY(viewY);
    }

    /** Pans the view to centre the actor. */
    public static void focusCameraOn(Actor actor) {
        cameraMode = CAMERA_PAN;
        aimAt(actor);
    }

    public static void setCameraMode(byte mode) {
        cameraMode = mode;
    }

    /** Makes actor the one the camera follows in mode 1. */
    public static void attachCamera(byte mode, Actor actor) {
        cameraMode = mode;
        cameraActor = actor;
    }

    /** Puts the view straight back on the followed actor, with no pan. */
    public static void resetView() {
        cameraMode = CAMERA_FOLLOW;
        aimAt(cameraActor);
        // No pan: the view is on the actor at once.
        cameraX = targetCameraX;
        cameraY = targetCameraY;
    }

    /** The scene's actors are released: the camera lets go of the one it followed. */
    public static void detachCamera() {
        cameraActor = null;
    }

    /**
     * Following, the view stays centred on the actor; panning, it closes a quarter of the way
     * each frame and snaps the last few pixels, so it lands exactly on the target (a cutscene
     * step waits for that).
     */
    private static void updateCamera() {
        // With no attached actor, the camera pans toward the last target instead.
        if (cameraMode == CAMERA_FOLLOW && cameraActor != null) {
            aimAt(cameraActor);
            cameraX = targetCameraX;
            cameraY = targetCameraY;
            return;
        }
        cameraX = approach(cameraX, targetCameraX);
        cameraY = approach(cameraY, targetCameraY);
    }

    private static int approach(int from, int to) {
        int step = (to - from) / 4;
        // From 0 toward 100 the view goes 25, 43, 57 ... and snaps the last 3 pixels. The division
        // truncates toward 0 both ways, so it also lands when coming from above.
        return step == 0 ? to : from + step;
    }

    private static void aimAt(Actor actor) {
        // Centres on the actor's feet, kept inside the map.
        targetCameraX = clampX(actor.x - Screen.width / 2);
        targetCameraY = clampY(actor.y - Screen.height / 2);
    }

    /** A map narrower or lower than the screen is shown from its corner. */
    private static int clampX(int viewX) {
        // The max comes last, so a map narrower than the screen gives 0.
        return Math.max(0, Math.min(viewX, map.getWidth() - Screen.width));
    }

    private static int clampY(int viewY) {
        return Math.max(0, Math.min(viewY, map.getHeight() - Screen.height));
    }

    // ---------------------------------------------------------------- cutscene commands

    /**
     * Command 41, the last map's end: nothing is left to settle here, because the stage-clear
     * screen it opens next releases the scene and the runner is reset with the next one.
     */
    public final void finishCutscene() {
    }

    /**
     * Command 42: the cutscene moves the scene on to another area of the map. Every map of this
     * game is a single area, so the change is the fade alone.
     */
    public final void loadArea(int area) {
        transitionTimer = AREA_CHANGE_FRAMES;
    }

    /** Command 42 then puts the hero at a spawn point; a map has one, its entrance. */
    public final void setSpawnPoint(int point) {
        place(hero, SPAWN_X);
    }

    public final void setScore(int score) {
        this.score = score;
    }

    /** The statistics page shows it. */
    public final int getScore() {
        return score;
    }

    /**
     * Command 40 calls this every other tick: the view jumps by strength pixels for a frame, and
     * the camera's own step brings it back.
     */
    public final void shakeScreen(int strength) {
        // In follow mode the next camera step puts the view straight back; in pan mode it closes
        // back a quarter at a time.
        cameraY += strength;
    }

    // ---------------------------------------------------------------- HP, MP, level

    /** The field keeps the hero's copy; the record here outlives the scene. */
    public final int currentHp() {
        return hp;
    }

    public final void setHp(int hp) {
        // The record and the hero's copy are written together; before the first scene there is no
        // hero.
        this.hp = hp;
        if (hero != null) {
            hero.hp = hp;
        }
    }

    public final int getBaseHp() {
        return baseHp;
    }

    public final int getExtraHp() {
        return extraHp;
    }

    public final int getMana() {
        return mp;
    }

    public final void setMp(int mp) {
        this.mp = mp;
        if (hero != null) {
            hero.mp = mp;
        }
    }

    public final int getBaseMp() {
        return baseMp;
    }

    public final int getExtraMp() {
        return extraMp;
    }

    /*
     * Other names the HUD and the status page use for the same figures.
     */

    public final int getHp() {
        return currentHp();
    }

    public final int getMp() {
        return getMana();
    }

    public final int currentMp() {
        return getMana();
    }

    public final int baseMaxHp() {
        return getBaseHp();
    }

    public final int getBaseMaxHp() {
        return getBaseHp();
    }

    public final int bonusMaxHp() {
        return getExtraHp();
    }

    public final int getBonusMaxHp() {
        return getExtraHp();
    }

    public final int baseMaxMp() {
        return getBaseMp();
    }

    public final int getBaseMaxMp() {
        return getBaseMp();
    }

    public final int bonusMaxMp() {
        return getExtraMp();
    }

    public final int getBonusMaxMp() {
        return getExtraMp();
    }

    public final int level() {
        return getLevel();
    }

    public final int getLevel() {
        return level;
    }

    /** Experience within the level; the next level needs level * 100 (the HUD's bar). */
    public final int experience() {
        return experience;
    }

    /**
     * Adds experience, raised by skill 12's bonus (2% a level, as its page in the skill book
     * says). Every level gained adds LEVEL_HP to the base HP, LEVEL_MP to the base MP, a point to
     * each attribute and a skill point.
     */
    public final void addExp(int amount) {
        // << 1 doubles the level: skill 12 at level 3 adds 6%, so 100 becomes 106.
        experience += amount + amount * (screen.getLevel((byte) 12) << 1) / 100;
        // One gain can raise several levels, each needing level * 100 at the level being left. 250
        // at level 1 pays 100, reaches level 2 with 150 and stops there.
        while (experience >= level * 100) {
            experience -= level * 100;
            level++;
            baseHp += LEVEL_HP;
            baseMp += LEVEL_MP;
            strength++;
            agility++;
            vitality++;
            intelligence++;
            luck++;
            skillPoints++;
        }
        // The maxima follow the new base HP and MP; the current HP is not topped up.
        updateStatus();
    }

    /**
     * Recomputes what the skills add to the maximum HP and MP (skill 15) and gives the hero the
     * new maxima. The attack and attribute bonuses are worked out when they are read.
     */
    public final void updateStatus() {
        extraHp = hpBonus(0);
        extraMp = mpBonus(0);
        if (hero != null) {
            hero.maxHp = baseHp + extraHp;
            hero.maxMp = baseMp + extraMp;
            hero.level = level;
        }
    }

    /** The treasure screen's name for updateStatus. */
    public final void refreshStatus() {
        updateStatus();
    }

    /**
     * Runs every frame of play: once a second the hero gets back skill 16's HP and MP per
     * second, up to his maxima. It starts from the hero's own figures, which the fights lower.
     */
    public final void regenerate() {
        // Counts calls: every fifteenth one gives the amounts once.
        if (++regenTimer < FRAMES_PER_SECOND) {
            return;
        }
        regenTimer = 0;
        // From the hero's own HP, capped at base plus extra.
        setHp(Math.min(hero.hp + hpRegenBonus(0), baseHp + extraHp));
        setMp(Math.min(hero.mp + mpRegenBonus(0), baseMp + extraMp));
    }

    public final int getBaseDamage() {
        return 10 + strength;
    }

    /** Skills 9 and 15, the strength a treasure adds and the swords owned. */
    public final int getBonusDamage() {
        return attackIncrease(0) + attackStatBonus(0) + getStrengthBonus() + equipmentBonus(true);
    }

    public final int getStrength() {
        return strength;
    }

    public final int getAgility() {
        return agility;
    }

    public final int getVitality() {
        return vitality;
    }

    public final int getIntelligence() {
        return intelligence;
    }

    public final int getLuck() {
        return luck;
    }

    public final int getStrengthBonus() {
        return treasureBonus(0);
    }

    public final int getAgilityBonus() {
        return treasureBonus(1);
    }

    public final int getVitalityBonus() {
        return treasureBonus(2);
    }

    public final int getIntelligenceBonus() {
        return treasureBonus(3);
    }

    public final int getLuckBonus() {
        return treasureBonus(4);
    }

    /**
     * Treasure 6 + n, once owned (it is an equipment piece), raises attribute n (0 strength, 1
     * agility, 2 vitality, 3 intelligence, 4 luck) by TREASURE_STEP for each upgrade level plus
     * one: upgrading a treasure strengthens it, as the treasure notice (message 9) says.
     */
    private int treasureBonus(int n) {
        int id = FIRST_TREASURE + n;
        // Owned at level 0 it adds 2, at level 10 it adds 22; not owned, nothing.
        return itemCounts[id] > 0 ? TREASURE_STEP * (itemLevels[id] + 1) : 0;
    }

    /** The owned swords' share of the attack (weapons), or the owned armour's of the defence. */
    private int equipmentBonus(boolean weapons) {
        int bonus = 0;
        for (int id = 11; id <= 15; id++) {
            if (itemCounts[id] > 0 && (id <= 12) == weapons) {
                // Indexed by id - 11: ids 11 and 12 are weapons, 13-15 armour. Sword 12 at level 2
                // adds 24 * 3 = 72 attack; armour 13 at level 4 adds 25 defence.
                bonus += EQUIPMENT_POWER[id - 11] * (itemLevels[id] + 1);
            }
        }
        return bonus;
    }

    // ---------------------------------------------------------------- money and items

    public final int getMoney() {
        return money;
    }

    /** Money gained, raised by skill 13's gold bonus. */
    public final void addMoney(int amount) {
        // With skill 13 at level 2 (10%), 40 becomes 44.
        money += amount + amount * goldBonusPercent(0) / 100;
        moneyChanged = true;
    }

    public final void spendMoney(int amount) {
        money -= amount;
        moneyChanged = true;
    }

    /* The equipment upgrade's names for the money calls. */

    public final int getGold() {
        return getMoney();
    }

    public final void addGold(int amount) {
        addMoney(amount);
    }

    public final void spendGold(int amount) {
        spendMoney(amount);
    }

    /** Quest reward type 0: points to the score. */
    public final void grantBonus(int amount) {
        score += amount;
    }

    /**
     * kind 0 a consumable, 1 an equipment piece; the id alone tells which (Actor2), so both
     * count in itemCounts. The screen's lists of owned things follow at once, so a sold-out item
     * leaves the sell tab before it can be sold again.
     */
    public final void addItem(int kind, byte id, int quantity) {
        itemCounts[id] += quantity;
        refreshItems();
    }

    /** Takes quantity of item id. */
    public final void removeItem(int kind, byte id, int quantity) {
        itemCounts[id] -= quantity;
        refreshItems();
    }

    /** The scene's item lists follow the record; outside a scene there are none. */
    private void refreshItems() {
        if (screen.items != null) {
            screen.items.refresh();
        }
    }

    /** The piece at slot of the equipment list, which holds each owned id once. */
    public final void removeEquipment(int slot, byte id) {
        removeItem(1, id, 1);
    }

    public final int getItemLevel(byte id) {
        return itemLevels[id];
    }

    public final int getItemExp(byte id) {
        return itemExp[id];
    }

    /** Never 0: the experience bar divides by it. */
    public final int getItemExpMax(byte id) {
        return ITEM_EXP_MAX;
    }

    /** Sets an equipment piece's experience. */
    public final void setItemExp(byte id, int count) {
        itemExp[id] = count;
    }

    /** A successful upgrade pays getGoldBonus() * 5 money: the gold bonus of skill 13. */
    public final int getGoldBonus() {
        return goldBonusPercent(0);
    }

    /**
     * Leaves an orb of the given amount near (atX, atY), scattered by (dx, dy): it flies to the
     * hero and bursts, restoring that much HP and MP (the combo's reward, popup 5).
     */
    public final void spawnOrb(int amount, int dx, int dy, int atX, int atY) {
        if (orbSprites == null) {
            orbSprites = pool(ORB_KIND, ORB_SLOTS);
            orbCount = ORB_SLOTS;
        }
        Actor orb = show(orbSprites, atX + dx, atY + dy, amount);
        if (orb != null) {
            // Only a shown orb gets its timer; with all 10 out, no orb appears.
            orb.actionTimer = ORB_FRAMES;
        }
    }

    /** Adds HP and MP up to their maximum: the orbs and the potions. */
    public final void restore(int hpGain, int mpGain) {
        // Both are capped at their maxima.
        setHp(Math.min(baseHp + extraHp, hp + hpGain));
        setMp(Math.min(baseMp + extraMp, mp + mpGain));
    }

    // ---------------------------------------------------------------- skills

    public final int getSkillPoints() {
        return skillPoints;
    }

    public final void useSkillPoint() {
        skillPoints--;
    }

    public final void addSkillPoint() {
        skillPoints++;
    }

    /** A skill's action is running (it holds the hero); no other skill key works meanwhile. */
    public final boolean isSkillActive() {
        return hero.busy;
    }

    /** The * key: the first form (skill 0, Tiềm Long). */
    public final void activateStarSkill() {
        callForm(firstForm, (byte) 0, getSkillCostA());
    }

    public final void cancelStarSkill() {
        dismiss(firstForm);
    }

    /** The 0 key: the second form (skill 3, Truy Phong). */
    public final void activateZeroSkill() {
        callForm(secondForm, (byte) 3, getSkillCostC());
    }

    /** The # key: the third form (skill 6). */
    public final void activateHashSkill() {
        callForm(thirdForm, (byte) 6, getSkillCostB());
    }

    public final void cancelHashSkill() {
        dismiss(thirdForm);
    }

    /**
     * A skill calls its form: without the energy it costs, "Chân khí không đủ" shows; a skill not
     * learned or still cooling down is refused by GameScreen.canUseSkill (the latter with "Kỹ năng
     * phục hồi"), which otherwise starts its cooldown. The form then appears beside the hero and
     * strikes, with the skill's effect ahead of it, and holds the hero until its blow is over.
     */
    private void callForm(Actor form, byte skill, int cost) {
        // Tested before canUseSkill, which starts the cooldown, so a refusal for energy costs no
        // cooldown.
        if (mp < cost) {
            GameScreen.energyWarnTimer = REFUSAL_FRAMES;
            return;
        }
        if (!screen.canUseSkill(skill)) {
            return;
        }
        // The energy is only spent once both tests pass.
        setMp(mp - cost);
        // Clears what the form's last action left, then places it behind the hero.
        form.resetState();
        follow(form);
        form.setMode((byte) 1);
        form.setActive(true);
        form.setAnimation((byte) 21);
        hero.busy = true;
        // The effect stands 25 pixels ahead of the form.
        skillEffect.x = form.x + (form.isFacingLeft() ? -HERO_REACH / 2 : HERO_REACH / 2);
        skillEffect.y = form.y;
        skillEffect.setFacingLeft(form.isFacingLeft());
        skillEffect.setAnimation((byte) 21);
        skillEffect.setVisible(true);
    }

    /*
     * Cooldowns in frames. The HUD draws cooldown / max, so each max is never 0 and equals the
     * cooldown a use starts.
     */

    public final int getCooldownForSkill0() {
        return getMaxCooldownA();
    }

    public final int getCooldownForSkill6() {
        return getMaxCooldownB();
    }

    public final int getCooldownForSkill3() {
        return getMaxCooldownC();
    }

    public final int getCooldownForSkill5() {
        return getMaxCooldownD();
    }

    /*
     * Each skill's cooldown is COOLDOWN frames, COOLDOWN_STEP shorter for each level of the skill
     * that strengthens it: A (Tiềm Long) skill 1, B (Uyển Long) skill 7, C (Truy Phong) and D (Lưu
     * Pháp, "the attack of Truy Phong") skill 4.
     */

    public final int getMaxCooldownA() {
        // At level 3 of skill 1 the cooldown is 45 - 6 = 39 frames.
        return COOLDOWN - COOLDOWN_STEP * skill(1);
    }

    public final int getMaxCooldownB() {
        return COOLDOWN - COOLDOWN_STEP * skill(7);
    }

    public final int getMaxCooldownC() {
        return COOLDOWN - COOLDOWN_STEP * skill(4);
    }

    public final int getMaxCooldownD() {
        return getMaxCooldownC();
    }

    /** Energy the HUD's skill slots cost: A the first skill, C and D the second, B the third. */
    public final int getSkillCostA() {
        return firstSkillEnergyCost();
    }

    public final int getSkillCostB() {
        return thirdSkillEnergyCost();
    }

    public final int getSkillCostC() {
        return secondSkillEnergyCost();
    }

    public final int getSkillCostD() {
        // Twice the second skill's cost: 10 at level 0 of skill 4.
        return 2 * secondSkillEnergyCost();
    }

    /*
     * The skill book's figures, from the skill levels (GameScreen.getLevel: skill ids 0-16 by
     * column); v is 0 for the current level and 1 for the next. The book gives two steps: each
     * level of skills 1, 4 and 7 costs 15, 5 and 15 more energy, and skill 12 adds 2% experience a
     * level (addExp). The other steps are the game's own, one step per level: the three attacks
     * rise by their energy step in percent, skill 9 adds 3 attack, skill 10 2% critical chance,
     * skill 11 takes 2 hits off the 12 a combo needs per attack point, skill 13 adds 5% money,
     * skill 15 20 HP, 10 MP, 2 attack and 2 defence, and skill 16 gives back 1 HP and 1 MP a
     * second.
     */

    private int skill(int id) {
        return screen.getLevel((byte) id);
    }

    public final int firstSkillEnergyCost() {
        // At level 2 of skill 1 the skill costs 45 energy and strikes at 130% (v 0), or 145% at
        // the next level (v 1).
        return FIRST_STEP * (skill(1) + 1);
    }

    public final int secondSkillEnergyCost() {
        return SECOND_STEP * (skill(4) + 1);
    }

    public final int thirdSkillEnergyCost() {
        return THIRD_STEP * (skill(7) + 1);
    }

    public final int firstSkillAttackPercent(int v) {
        return 100 + FIRST_STEP * (skill(1) + v);
    }

    public final int secondSkillAttackPercent(int v) {
        return 100 + SECOND_STEP * (skill(4) + v);
    }

    public final int thirdSkillAttackPercent(int v) {
        return 100 + THIRD_STEP * (skill(7) + v);
    }

    public final int attackIncrease(int v) {
        return 3 * (skill(9) + v);
    }

    public final int critChanceBonus(int v) {
        return 2 * (skill(10) + v);
    }

    public final int comboHitsPerAttackPoint(int v) {
        // At level 2 of skill 11 a combo needs 8 hits per attack point.
        return 12 - 2 * (skill(11) + v);
    }

    public final int goldBonusPercent(int v) {
        return 5 * (skill(13) + v);
    }

    public final int hpBonus(int v) {
        return 20 * (skill(15) + v);
    }

    public final int mpBonus(int v) {
        return 10 * (skill(15) + v);
    }

    public final int attackStatBonus(int v) {
        return 2 * (skill(15) + v);
    }

    public final int defenseBonus(int v) {
        return 2 * (skill(15) + v);
    }

    public final int hpRegenBonus(int v) {
        return skill(16) + v;
    }

    public final int mpRegenBonus(int v) {
        return skill(16) + v;
    }

    // ---------------------------------------------------------------- stores and platform

    /**
     * Writes the game to record 1 of SAVE_STORE, as the treasure screen writes its own record:
     * the scene, the hero's record, the items and equipment, the titles, tips, unlocks and
     * statistics, then what the screen and the quest keep of it (skill levels, equipment list,
     * quick items and automatic potion, worn title, equipment slot, open zones, quest line).
     * load reads the same fields in the same order.
     */
    public final void save() {
        RecordStore store = openRecordStore(SAVE_STORE);
        if (store == null) {
            return;
        }
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        try {
            // Layout: the scene byte, the 18 ints below, three ints per item id, the title, tip
            // and unlock flags, one byte per skill, the five screen bytes, the zone flags, the
            // replay count and the quest's four fields. load must read each in the same place.
            out.writeByte(mapId);
            int[] figures = { level, experience, hp, baseHp, mp, baseMp, money, skillPoints, strength,
                    agility, vitality, intelligence, luck, score, playTime, maxCombo, enemiesKilled, itemsUsed };
            for (int i = 0; i < figures.length; i++) {
                out.writeInt(figures[i]);
            }
            for (int i = 0; i < ITEM_COUNT; i++) {
                out.writeInt(itemCounts[i]);
                out.writeInt(itemLevels[i]);
                out.writeInt(itemExp[i]);
            }
            boolean[][] flags = { titlesEarned, tipsShown, unlocked };
            for (int i = 0; i < flags.length; i++) {
                for (int j = 0; j < flags[i].length; j++) {
                    out.writeBoolean(flags[i][j]);
                }
            }
            // 6 + 5 + 6 = 17 skills, ids 0-16 by column.
            for (int c = 0; c < screen.levels.length; c++) {
                for (int r = 0; r < screen.levels[c].length; r++) {
                    // Each level is a one-byte array, so this writes one byte per skill.
                    out.write(screen.levels[c][r]);
                }
            }
            out.writeByte(screen.quickItem7);
            out.writeByte(screen.quickItem9);
            out.writeByte(screen.autoPotion);
            out.writeByte(screen.wornTitle);
            out.writeByte(screen.equipmentSlot);
            for (int row = 0; row < screen.visibilityFlags.length; row++) {
                for (int col = 0; col < screen.visibilityFlags[row].length; col++) {
                    out.writeBoolean(screen.visibilityFlags[row][col]);
                }
            }
            out.writeInt(GameScreen.replayCount);
            Quest quest = screen.quest;
            out.writeBoolean(quest.active);
            out.writeBoolean(quest.finished);
            out.writeByte(quest.currentIndex);
            out.writeInt(quest.progress);
            // Closed before the bytes are taken, so everything written is in them.
            out.close();
            byte[] data = byteOut.toByteArray();
            // Record 1 exists, because openRecordStore adds it to a new store.
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Restores the saved game, scene included ("continue"): the fields save wrote, in its order.
     * The arrays are filled in place. Without a saved game nothing changes (the store is not
     * created).
     */
    public final void load() {
        try {
            // false: with no saved game this throws before any field is touched.
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            mapId = in.readByte();
            level = in.readInt();
            experience = in.readInt();
            hp = in.readInt();
            baseHp = in.readInt();
            mp = in.readInt();
            baseMp = in.readInt();
            money = in.readInt();
            skillPoints = in.readInt();
            strength = in.readInt();
            agility = in.readInt();
            vitality = in.readInt();
            intelligence = in.readInt();
            luck = in.readInt();
            score = in.readInt();
            playTime = in.readInt();
            maxCombo = in.readInt();
            enemiesKilled = in.readInt();
            itemsUsed = in.readInt();
            for (int i = 0; i < ITEM_COUNT; i++) {
                itemCounts[i] = in.readInt();
                itemLevels[i] = in.readInt();
                itemExp[i] = in.readInt();
            }
            boolean[][] flags = { titlesEarned, tipsShown, unlocked };
            for (int i = 0; i < flags.length; i++) {
                for (int j = 0; j < flags[i].length; j++) {
                    flags[i][j] = in.readBoolean();
                }
            }
            for (int c = 0; c < screen.levels.length; c++) {
                for (int r = 0; r < screen.levels[c].length; r++) {
                    // One byte into each skill's array, as save wrote them.
                    in.readFully(screen.levels[c][r]);
                }
            }
            screen.quickItem7 = in.readByte();
            screen.quickItem9 = in.readByte();
            screen.autoPotion = in.readByte();
            screen.wornTitle = in.readByte();
            screen.equipmentSlot = in.readByte();
            for (int row = 0; row < screen.visibilityFlags.length; row++) {
                for (int col = 0; col < screen.visibilityFlags[row].length; col++) {
                    screen.visibilityFlags[row][col] = in.readBoolean();
                }
            }
            GameScreen.replayCount = in.readInt();
            boolean active = in.readBoolean();
            boolean finished = in.readBoolean();
            byte index = in.readByte();
            // The arguments are read in save's order, the progress int last.
            screen.quest.setState(active, finished, index, in.readInt());
            in.close();
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // Runs also without a save, rebuilding the maxima from the skill levels.
        updateStatus();
    }

    /**
     * Opens a store, creating it when missing. A new store gets record 1 holding the single byte
     * -1, which the treasure screen's initStore reads as "fresh" and replaces with its defaults.
     * null when the store cannot be opened.
     */
    public static RecordStore openRecordStore(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                // Without it a new store would have no record 1 for setRecord.
                store.addRecord(new byte[] { -1 }, 0, 1);
            }
            return store;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static boolean recordStoreExists(String name) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when the suite has no store.
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Deletes the saved game; there may be none. */
    public static void clearSaveData() {
        try {
            // Deleting a store that does not exist throws; that case is ignored.
            RecordStore.deleteRecordStore(SAVE_STORE);
        } catch (RecordStoreException e) {
        }
    }

    /** Builds what the scenes share, once, before the first state is entered. */
    public static void loadResources() {
        map = new TileMap();
    }

    /** Hands a web address to the phone; the game goes on whether it opens or not. */
    public static void openUrl(String url) {
        try {
            _Project.instance.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }
}
