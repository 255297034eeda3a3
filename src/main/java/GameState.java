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
    private static final int FLOOR_TOP = 215;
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
    /** Cutscene command 35 writes these; no script of this game uses it and nothing reads them. */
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
    public Actor[] effectSprites;
    public int effectCount;
    public Actor[] itemSprites;
    public int itemCount;
    /** Floating numbers, one row each: {frames left, value, world x, world y, kind}. */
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
            if (currentState == 4) {
                load();
            } else if (pendingScene != 0) {
                mapId = pendingScene;
            }
            pendingScene = 0;
        }
        if (s == 33) {
            mainState = currentState;
        }
        setState(s);
    }

    /** Switches the state without loading anything; used to return to a state still loaded. */
    public final void setState(byte s) {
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
            pendingScene = scene;
            return;
        }
        mapId = scene;
        pendingScene = 0;
        save();
    }

    /** The name the popups and the fade use for a return to the village (always true). */
    public final void changeState(byte scene, boolean atNextLoad) {
        changeScene(scene, atNextLoad);
    }

    /** A popup closes: it took the key releases, so the hero stops walking. */
    public final void closeMenu() {
        hero.stop();
    }

    /** The hero leaves the field for the world map; the game is saved. */
    public final void onLeaveScene() {
        save();
    }

    /** A new game: the village, level 1, full HP and MP, no money, no tips, no unlocked zones. */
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
        tipsShown = new boolean[4];
        unlocked = new boolean[4];
        defeated = false;
        deathPending = false;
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
        return transitionTimer <= AREA_CHANGE_FRAMES / 2;
    }

    /** Key 8 leaves a map for the world map at its right end; never on the last map. */
    public final boolean canOpenMap() {
        return mapId != 126 && hero.x >= map.getWidth() - EXIT_WIDTH;
    }

    /** The "press 8 to leave the map" prompt asks the same. */
    public final boolean canLeaveMap() {
        return canOpenMap();
    }

    public static boolean isTownScene() {
        return mapId == 127;
    }

    /* The quest's markers and the guide arrow show in the village only. */

    public static boolean isRunning() {
        return isTownScene();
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
        map.load(mapId);
        hero = new Actor(HERO_KIND);
        place(hero, SPAWN_X);
        hero.hp = hp;
        hero.maxHp = baseHp + extraHp;
        hero.mp = mp;
        hero.maxMp = baseMp + extraMp;
        hero.level = level;
        firstForm = newForm(0);
        secondForm = newForm(1);
        thirdForm = newForm(2);
        skillEffect = new Actor();
        objects = new Actor[0];
        projectiles = new Actor[0];
        effectSprites = null;
        effectCount = 0;
        itemSprites = null;
        itemCount = 0;
        if (mapId == 127) {
            npcs = new Actor[NPC_X.length];
            for (int i = 0; i < npcs.length; i++) {
                npcs[i] = new Actor(NPC_KIND + i);
                place(npcs[i], NPC_X[i]);
            }
            monsters = new Actor[0];
        } else {
            npcs = new Actor[0];
            // TODO issue 4: the scene's monsters (the boss in slot 0 on 15, 20, 25 and 30); the
            // slots stay empty until then.
            monsters = new Actor[MONSTER_SLOTS];
            for (int i = 0; i < monsters.length; i++) {
                monsters[i] = new Actor();
                monsters[i].setActive(false);
            }
        }
        // The boss maps and the last map open on their scene, whose script is numbered like
        // the map; the last map's second sequence waits for the field (GameScreen.updateFrame).
        switch (mapId) {
            case 15:
            case 20:
            case 25:
            case 30:
            case 126:
                screen.menu.loadSequence(mapId);
                screen.menu.startSequence(true, 0);
                break;
        }
        if (mapId == 126) {
            // The last map's script moves slots 0-2 and 8 and waits on their actions.
            monsters[0].setActive(true);
            monsters[1].setActive(true);
            monsters[2].setActive(true);
            monsters[8].setActive(true);
        }
        // The store's boss-stage offer is looked at once a scene (requestPurchase latches it).
        screen.input.clearBusy();
        attachCamera(CAMERA_FOLLOW, hero);
        resetView();
    }

    private Actor newForm(int n) {
        Actor form = new Actor(FIRST_FORM_KIND + n);
        place(form, SPAWN_X);
        form.setActive(false);
        return form;
    }

    /** Puts an actor on the floor line at floorX, held inside the map. */
    private static void place(Actor actor, int floorX) {
        actor.x = floorX;
        actor.y = SPAWN_Y;
        actor.setBounds(0, map.getWidth(), FLOOR_TOP, FLOOR_BOTTOM);
        actor.clamped = true;
    }

    /**
     * The field's own step, after it is painted: the hero (or the form that stands in for him)
     * moves and animates, and the camera follows. It runs in state 31 only, so the hero stands
     * still under the menus.
     */
    public final void refresh() {
        // The bounds hold the hero and his forms while the player steers them; a cutscene walks
        // them past (the last map's closing scene leaves its arena so).
        boolean steered = !screen.menu.isActive();
        hero.clamped = steered;
        firstForm.clamped = steered;
        secondForm.clamped = steered;
        thirdForm.clamped = steered;
        step(hero);
        step(firstForm);
        step(secondForm);
        step(thirdForm);
        handBack(firstForm);
        handBack(secondForm);
        handBack(thirdForm);
        // TODO issue 4: a hero at 0 HP falls and sets deathPending.
        if (transitionTimer > 0) {
            transitionTimer--;
        }
        updateCamera();
    }

    /**
     * The rest of the scene animates every frame the field is shown, also under the menus and
     * dialogues drawn over it: the NPCs' gestures, the monsters.
     */
    public final void updateActors() {
        for (int i = 0; i < npcs.length; i++) {
            step(npcs[i]);
        }
        for (int i = 0; i < monsters.length; i++) {
            step(monsters[i]);
        }
        // TODO issue 4: the monsters' moves, the objects, projectiles and effects.
    }

    /**
     * A form stands in for the hero only while its action runs (a cutscene swaps it in, and
     * its next step moves the hero again): back to idle, it leaves and the hero stands where
     * it stood.
     */
    private void handBack(Actor form) {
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
        nearNpc = -1;
        if (mapId != 127) {
            return;
        }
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

    public final int getDialogueId() {
        return getNpcIndex();
    }

    /** Steps apart on the floor: along it plus across it. */
    public static int distance(Actor a, Actor b) {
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
        return step == 0 ? to : from + step;
    }

    private static void aimAt(Actor actor) {
        targetCameraX = clampX(actor.x - Screen.width / 2);
        targetCameraY = clampY(actor.y - Screen.height / 2);
    }

    /** A map narrower or lower than the screen is shown from its corner. */
    private static int clampX(int viewX) {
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

    /**
     * Command 40 calls this every other tick: the view jumps by strength pixels for a frame, and
     * the camera's own step brings it back.
     */
    public final void shakeScreen(int strength) {
        cameraY += strength;
    }

    // ---------------------------------------------------------------- HP, MP, level

    /** The field keeps the hero's copy; the record here outlives the scene. */
    public final int currentHp() {
        return hp;
    }

    public final void setHp(int hp) {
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

    public final void addExp(int amount) {
        experience += amount;
        while (experience >= level * 100) {
            experience -= level * 100;
            level++;
        }
        // TODO issue 7: the level-up's gains and the experience bonus of skill 12.
    }

    /** Recomputes what the items, treasures and titles add to the record. */
    public final void updateStatus() {
        // TODO issue 7: the bonuses from equipment, treasures and titles.
    }

    /** The treasure screen's name for updateStatus. */
    public final void refreshStatus() {
        updateStatus();
    }

    /** Per-frame regeneration while the field runs. */
    public final void regenerate() {
        // TODO issue 7: hpRegenBonus / mpRegenBonus per second.
    }

    public final int getBaseDamage() {
        return 10 + strength;
    }

    public final int getBonusDamage() {
        // TODO issue 7
        return 0;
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
        // TODO issue 7
        return 0;
    }

    public final int getAgilityBonus() {
        // TODO issue 7
        return 0;
    }

    public final int getVitalityBonus() {
        // TODO issue 7
        return 0;
    }

    public final int getIntelligenceBonus() {
        // TODO issue 7
        return 0;
    }

    public final int getLuckBonus() {
        // TODO issue 7
        return 0;
    }

    // ---------------------------------------------------------------- money and items

    public final int getMoney() {
        return money;
    }

    public final void addMoney(int amount) {
        money += amount;
        moneyChanged = true;
        // TODO issue 7: goldBonusPercent.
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

    /** Quest reward type 0. */
    public final void grantBonus(int amount) {
        // TODO issue 6
    }

    /** kind 0 a consumable, 1 an equipment piece. */
    public final void addItem(int kind, byte id, int quantity) {
        // TODO issue 6
    }

    public final void removeItem(int kind, byte id, int quantity) {
        // TODO issue 6
    }

    /** The equipment upgrade takes its charm with this name. */
    public final void addStock(int kind, byte id, int quantity) {
        removeItem(kind, id, quantity);
    }

    public final void removeEquipment(int slot, byte id) {
        // TODO issue 6
    }

    public final int getItemLevel(byte id) {
        // TODO issue 7
        return 0;
    }

    public final int getLevel(byte id) {
        return getItemLevel(id);
    }

    public final int getItemExp(byte id) {
        // TODO issue 7
        return 0;
    }

    /** Never 0: the experience bar divides by it. */
    public final int getItemExpMax(byte id) {
        // TODO issue 7
        return 100;
    }

    public final int getCost(byte id) {
        // TODO issue 7
        return 0;
    }

    public final void setCount(byte id, int count) {
        // TODO issue 7
    }

    public final int getBonus() {
        // TODO issue 7
        return 0;
    }

    /** Leaves a pick-up orb of the given amount near (atX, atY), scattered by (dx, dy). */
    public final void spawnOrb(int amount, int dx, int dy, int atX, int atY) {
        // TODO issue 4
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

    /** A skill's action is running; no other skill key works meanwhile. */
    public final boolean isSkillActive() {
        // TODO issue 4
        return false;
    }

    /** The * key: the first form. */
    public final void activateStarSkill() {
        // TODO issue 4
    }

    public final void cancelStarSkill() {
        // TODO issue 4
    }

    /** The 0 key: the second form. */
    public final void activateZeroSkill() {
        // TODO issue 4
    }

    /** The # key: the third form. */
    public final void activateHashSkill() {
        // TODO issue 4
    }

    public final void cancelHashSkill() {
        // TODO issue 4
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

    public final int getMaxCooldownA() {
        // TODO issue 7: shorter with the skill levels.
        return 45;
    }

    public final int getMaxCooldownB() {
        // TODO issue 7
        return 45;
    }

    public final int getMaxCooldownC() {
        // TODO issue 7
        return 45;
    }

    public final int getMaxCooldownD() {
        // TODO issue 7
        return 45;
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
        return 2 * secondSkillEnergyCost();
    }

    /*
     * The skill book's figures; v is 0 for the current level and 1 for the next. The book shows
     * the next level's energy as +15, +5 and +15.
     */

    public final int firstSkillEnergyCost() {
        // TODO issue 7
        return 15;
    }

    public final int secondSkillEnergyCost() {
        // TODO issue 7
        return 5;
    }

    public final int thirdSkillEnergyCost() {
        // TODO issue 7
        return 15;
    }

    public final int firstSkillAttackPercent(int v) {
        // TODO issue 7
        return 0;
    }

    public final int secondSkillAttackPercent(int v) {
        // TODO issue 7
        return 0;
    }

    public final int thirdSkillAttackPercent(int v) {
        // TODO issue 7
        return 0;
    }

    public final int attackIncrease(int v) {
        // TODO issue 7
        return 0;
    }

    public final int critChanceBonus(int v) {
        // TODO issue 7
        return 0;
    }

    public final int comboHitsPerAttackPoint(int v) {
        // TODO issue 7
        return 0;
    }

    public final int goldBonusPercent(int v) {
        // TODO issue 7
        return 0;
    }

    public final int hpBonus(int v) {
        // TODO issue 7
        return 0;
    }

    public final int mpBonus(int v) {
        // TODO issue 7
        return 0;
    }

    public final int attackStatBonus(int v) {
        // TODO issue 7
        return 0;
    }

    public final int defenseBonus(int v) {
        // TODO issue 7
        return 0;
    }

    public final int hpRegenBonus(int v) {
        // TODO issue 7
        return 0;
    }

    public final int mpRegenBonus(int v) {
        // TODO issue 7
        return 0;
    }

    // ---------------------------------------------------------------- stores and platform

    /** The record and layout of the saved game. */
    public final void save() {
        // TODO issue 5: write the record to SAVE_STORE.
    }

    /** Restores the saved game, scene included ("continue"). */
    public final void load() {
        // TODO issue 5: read SAVE_STORE.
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
                store.addRecord(new byte[] { -1 }, 0, 1);
            }
            return store;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static boolean recordStoreExists(String name) {
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasFeature(String name) {
        return recordStoreExists(name);
    }

    /** Deletes the saved game; there may be none. */
    public static void clearSaveData() {
        try {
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
