import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Many of the static fields below are shared by every instance, and the constructor overwrites
 * them. Creating a second GameScreen therefore replaces the loader and coin images seen through
 * the first.
 */
public final class GameScreen {
    public boolean loading;
    public static byte mode;
    public GameState player;
    public Quest background2;
    public EquipmentSet effects;
    public CutsceneRunner menu;
    public Painter painter;
    public static cursorSlot hudSlots[];
    public Actor2 dialog;
    private static ResourceLoader resourceLoader;
    public TreasureScreen input;
    private Animation[][] animationGrid;
    private Stage stage;
    private Image screenImage;
    private byte imgIndex = 0;
    private CloudLayer cloudsFront;
    private CloudLayer cloudsMiddle;
    private CloudLayer cloudsBack;
    private boolean skip;
    public boolean autoFight;
    private boolean blocked;
    private int frameCount;
    private int fadeFrames;
    private int fadeLength;
    private byte fadeType;
    private byte fightIndex;
    private int fadeMode;
    private int delay;
    private int goldPiles;
    private int fightLayer;
    private Image coverImage;
    private Image coverTitleImage;
    private Image coverEffImage;
    private Image cloudImage;
    private Image dialogueShadowImage;
    private Image dialogueTitleImage;
    private Image dialogueOptionImage;
    private Image dialogueFrameImage;
    private Image dialogueNameImage;
    private Image dialogueTextImage;
    private Image dialogueArrowImage;
    private Image dialogueAvatarImage;
    private Image dialogueButtonImage;
    private Image blackLineImage;
    private int coverIndex;
    private int lastKey = 0;
    private int coverPhase;
    private int blinkTick;
    private int promptBlinkCounter;
    private Image backImage;
    private Image cloudBig;
    private Image cloudSmall;
    private Image cloudImage2;
    private Image nearLayer;
    private Image finalImage;
    private Animation menuPanelA;
    private Animation menuPanelB;
    private Animation menuPanelC;
    private Animation menuPanelD;
    private Animation menuPanelE;
    private Animation menuPanelF;
    private Animation menuPanelG;
    private Image duel;
    private Animation menuLeft;
    private Image pageFrameImage;
    private Image pageLeftImage;
    private Image pageRightImage;
    private int nearOffset;
    private int menuIndex;
    private Image panelTopImage;
    private Image panelBottomImage;
    private Image fightIconLeft;
    private Image fightIconRight;
    private Image cellBorder;
    private int menuStep;
    private Image statusImage;
    private String vip;
    private Image headerImage;
    private Image footerImage;
    private int menuOffset;
    private Image selectImage;
    private Image selectArrowImage;
    private Animation menuRight;
    private Animation cursorAnimation;
    private boolean musicOn = false;
    private boolean showLevels = true;
    private boolean musicEnabled = true;
    private byte optionIndex;
    private Image hudFrameImage;
    private Image hudBarImage;
    private Image hudBarFillImage;
    private Image hudIconImage;
    private Image hudPortraitImage;
    private Image hudDigitImage;
    private Image hudLevelImage;
    private Image hudExpImage;
    private Image hudGoldImage;
    private Image hudButtonImage;
    private Image hudKeyImage;
    private Image hudArrowImage;
    private Image hudMarkImage;
    private Image hudSlotImage;
    private Image hudSlotFrameImage;
    private Image hudSkillImage;
    private Image hudSkillFrameImage;
    private Image hudItemImage;
    private Image hudItemFrameImage;
    private Image hudMapImage;
    private Image hudMapMarkImage;
    private Image hudBossImage;
    private Image hudBossBarImage;
    private Image hudEffectImage;
    private int hudX;
    private int hudY;
    private int hudFrame;
    private Image shopFrameImage;
    private Image shopTitleImage;
    private Image shopItemImage;
    private Image shopSelectImage;
    private Image shopPriceImage;
    private Image shopCoinImage;
    private Image shopArrowImage;
    private Image shopTabImage;
    private Image shopButtonImage;
    private int shopScroll;
    private int shopCursor;
    private Image mapImage;
    private Image mapFrameImage;
    private Image mapMarkImage;
    private Image mapCursorImage;
    private int mapIndex;
    public static int gameMode;
    private static int world;
    private byte completed;
    private String menuLabels[];
    private boolean itemSelected;
    private boolean confirmed;
    private int menuCount;
    private String[] optionLabels;
    private Animation menuCursor;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private Image questImage;
    private Image questFrameImage;
    private Image questIconImage;
    private Image questArrowImage;
    private Image questDoneImage;
    private Image questNewImage;
    public static int canvasScale;
    public static int canvasOffset;
    public static int bannerY;
    public static int indexSound;
    public int nameIndex;
    private Image talkFrameImage;
    private Image talkNameImage;
    private Image talkArrowImage;
    public int animFrame = 0;
    private Image fightBackgroundImage;
    public Image imageHudE;
    private int effectTimer;
    public byte cellData[];
    private String[] messageLines;
    private byte arrowPhase;
    public byte playerClass;
    public byte playerRank;
    private byte selectedCategory;
    private boolean touchZoneMenu;
    private boolean itemMenu;
    /**
     * Starts at 1 so the first purchase or sale counts a single item rather than zero.
     */
    private int quantity = 1;
    private int blinkPhase;
    private int counter2;
    private Image zoneImage;
    private Image zoneFrameImage;
    private Image zoneMarkImage;
    private Image zoneCursorImage;
    private int zoneOffsetX = 0;
    private int zoneOffsetY = 0;
    private boolean worldMapReady;
    private int[][][] zonePositions;
    private byte[][] zoneLinks;
    /**
     * Ragged table with one row per zone (six rows, matching zoneNames). The first row has a
     * single entry that starts true. Each later row has five entries that start false, so index
     * the inner array by its own length, not by a fixed width.
     */
    public boolean[][] visibilityFlags = {
        { true },
        new boolean[5],
        new boolean[5],
        new boolean[5],
        new boolean[5],
        new boolean[5]
    };
    private int zoneIndex;
    public Image yesNoImage;
    // zone names
    private String[] zoneNames = {"L\u00e0ng Thi\u00ean L\u1ec7nh", "R\u1eebng s\u00e2u Thi\u00ean L\u1ec7nh",
            "s\u01a1n trang Ng\u1ecdc C\u01b0\u01a1ng", "\u0110o\u1ea1n Thi\u00ean Nhai",
            "Th\u00f4ng Thi\u00ean U C\u1ed1c", "s\u00e0o huy\u1ec7t H\u1eafc Phong"};
    private int itemIndex;
    public int selectedIndex;
    public byte currentZone;
    private Image imageBoardSelect;
    private Image boardImage;
    private Image boardTopImage;
    private Image boardBottomImage;
    private Image boardLeftImage;
    private Image boardRightImage;
    private Image boardCornerImage;
    private Image boardTitleImage;
    private Image boardTextImage;
    private Image boardButtonImage;
    private Image boardArrowImage;
    private Image boardIconImage;
    private Image boardShadowImage;
    public static Image bossImage;
    private Image fightFrameImage;
    private Image fightHpImage;
    private Image fightMpImage;
    private Image fightNameImage;
    private Image fightNumberImage;
    public Image imageHudA;
    public Image imageHudB;
    private Image talkAvatarImage;
    private Image talkBoxImage;
    private Image talkOptionImage;
    private Image talkButtonImage;
    private byte selectedAction;
    private byte userAction;
    private int[][][] eventPositions;
    private int[][][] eventAreas;
    public byte[][][] eventMaps;
    private byte npcAction;
    private byte nextNPCAction;
    public boolean eventRunning;
    private boolean questInit;
    private byte talkAction;
    private Animation talkAnimation;
    private int[][] questTargets;
    private int[] questCounts;
    public int questProgress;
    private int countDown;
    private Image energyImage;
    private Image energyBarImage;
    public int energyLevel;
    private Image warnImage;
    private Image warnFrameImage;
    private Image warnIconImage;
    private Image warnTextImage;
    /**
     * These start as empty arrays rather than null, so length checks and loops over them are fine
     * before any data is loaded.
     */
    public byte[] eventData = new byte[0];
    public byte[] eventFlags = new byte[0];
    /**
     * Holds each value from 0 to 16 exactly once, but not in ascending order. Entries are not
     * their own positions, so look values up through this table rather than assuming the identity.
     */
    private byte[] eventOrder = {0, 1, 2, 3, 4, 5, 6, 8, 10, 7, 9, 13, 14, 11, 12, 15, 16};
    public byte[] extraEvents = {18};
    private int energyWarnTimer;
    private boolean init;
    private boolean active;
    private byte state;
    /**
     * -1 marks "nothing chosen" for these shop indices. A byte caps real indices at 127.
     */
    public byte buyIndex = -1;
    public byte buyPageIndex = -1;
    public byte sellIndex = -1;
    public byte sellPageIndex = -1;
    public boolean inShop = false;
    private Image shopBackgroundImage;
    private boolean dialogOpen = false;
    private byte typeEffect;
    private Image effectImage;
    public byte rewardType = 0;
    public byte rewardIndex = -1;
    public static boolean isDemoMode;
    public static boolean isSoundEnabled;
    private int effectIndex;
    private int effectTime;
    private int effectOffsetX;
    private int effectOffsetY;
    private static Image imageCoinA;
    private static Image imageCoinB;
    private static Player musicPlayer;
    public static byte resultIndex;

    /**
     * Build order matters. The state object comes first because the quest, cutscene, painter and
     * treasure screen all receive it, and the treasure screen also takes this screen. Fields
     * passed in before they are assigned would be seen as null.
     */
    public GameScreen() {
        // The loader is static and is replaced on every construction, before any image is loaded
        // here.
        resourceLoader = new ResourceLoader();
        player = new GameState(this);
        effects = new EquipmentSet(0);
        background2 = new Quest(this);
        menu = new CutsceneRunner(player);
        painter = new Painter(player);
        input = new TreasureScreen(this, player);
        // Runs only after input exists, and before the resource load and state entry that follow.
        input.initStore();
        GameState.loadResources();
        // These three icons are assigned before the state switch, so code run on entering state 1
        // can already see them.
        this.fightIconLeft = loadImage("res_ui", "ui_fight_icon_l");
        this.fightIconRight = loadImage("res_ui", "ui_fight_icon_r");
        this.cellBorder = loadImage("res_ui", "ui_fight_icon_skill");
        // Entered before the board, yes/no and scroll bar images below are assigned. Anything
        // state 1 does on entry finds those fields still null.
        enterState((byte) 1);
        imageBoardSelect = loadImage("res_ui", "else_boardselect1");
        yesNoImage = loadImage("res_menu", "else_yn");
        // Static images, reloaded on each construction. All instances see the most recently loaded
        // pair.
        imageCoinA = loadImage("res_ui", "else_scroll_bar1");
        imageCoinB = loadImage("res_ui", "else_scroll_bar2");
    }
}
