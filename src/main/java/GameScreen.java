import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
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
    public Quest quest;
    public EquipmentSet effects;
    public CutsceneRunner cutscene;
    public Painter painter;
    public static cursorSlot hudSlots[];
    public Actor2 items;
    private static ResourceLoader resourceLoader;
    public TreasureScreen input;
    private Animation[][] animationGrid;
    private Image screenImage;
    private byte imgIndex = 0;
    private CloudLayer petalsFront;
    private CloudLayer petalsMiddle;
    private CloudLayer petalsBack;
    private boolean skip;
    public boolean paused;
    private boolean blocked;
    private int frameCount;
    private int popupGrowDivisor;
    private int fadeLength;
    private byte fadeTargetState;
    private byte fightIndex;
    private byte fadeMode;
    private int delay;
    private int goldPiles;
    private int fightLayer;
    private Image coverImage;
    private Image coverTitleImage;
    private Image coverEffImage;
    private Image cgHillEffImage;
    private Image cgHillManImage;
    private Image titleTextImage;
    private Image cgHillImage;
    private Image cgWomanImage;
    private Image cgWomanBackImage;
    private Image cgWomanNameImage;
    private Image cgManImage;
    private Image cgManBackImage;
    private Image cgManNameImage;
    private Image blackLineImage;
    private int coverIndex;
    private byte menuReturnState = 0;
    private int coverPhase;
    private int blinkTick;
    private int promptBlinkCounter;
    private Image petalImage;
    private Image townBamboo4Image;
    private Image townBamboo3Image;
    private Image cliffCloudImage;
    private Image nearLayer;
    private Image finalImage;
    private Animation tutorialText0;
    private Animation tutorialText1;
    private Animation tutorialText2;
    private Animation tutorialText3;
    private Animation tutorialText4;
    private Animation tutorialText5;
    private Animation tutorialText6;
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
    private boolean showTitles = true;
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
    public boolean itemSelected;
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
    public static int comboCountdown;
    public static int comboShakeFrames;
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
    public byte menuCodes[];
    private String[] messageLines;
    private int arrowPhase;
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
    // zone names
    private String[] zoneNames = {"L\u00e0ng Thi\u00ean L\u1ec7nh", "R\u1eebng s\u00e2u Thi\u00ean L\u1ec7nh",
            "s\u01a1n trang Ng\u1ecdc C\u01b0\u01a1ng", "\u0110o\u1ea1n Thi\u00ean Nhai",
            "Th\u00f4ng Thi\u00ean U C\u1ed1c", "s\u00e0o huy\u1ec7t H\u1eafc Phong"};
    private int itemIndex;
    public int selectedIndex;
    public byte currentZone;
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
    public static int energyWarnTimer;
    private boolean init;
    private boolean active;
    private byte state;
    /**
     * -1 marks "nothing chosen" for these shop indices. A byte caps real indices at 127.
     */
    public byte shopTab = -1;
    public byte shopFocus = -1;
    public byte sellIndex = -1;
    public byte sellPageIndex = -1;
    public boolean hasOkButton = false;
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
        quest = new Quest(this);
        cutscene = new CutsceneRunner(player);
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
        cornerImage = loadImage("res_ui", "else_boardselect1");
        yesNoImage = loadImage("res_menu", "else_yn");
        // Static images, reloaded on each construction. All instances see the most recently loaded
        // pair.
        scrollBarImage = loadImage("res_ui", "else_scroll_bar1");
        scrollThumbImage = loadImage("res_ui", "else_scroll_bar2");
    }

    private ListHandler listHandler;

    private boolean fadeActive;
    private int fadeStep;
    private int animStage;
    private int animStep;
    private int animOffset;
    
    private Image tutorialImage1;
    private Image tutorialImage2;
    private Image tutorialImage3;
    private Image tutorialImage4;

    private Image tutorialImage5;
    private Image tutorialImage6;
    private Animation finalGuide;

    private Image saveTextImage;
    private Image saveButtonImage;
    public Image yesNoImage;
    
    private Image bannerImage;
    private String bannerText;

    private Image systemTextImage;
    private Image systemChooseImage;
    private int systemMenuIndex;
    
    private Image musicButtonImage;
    private Image musicTextImage;

    private Animation aboutGuide;
    private Animation helpGuide;
    private Animation messageBox;
    private int clearFrames;

    private Image clearImage;
    private int countdown;
    public static int comboCount;
    public static int counter;

    public final void render(Graphics canvas) {
        canvas.setColor(0);
        canvas.fillRect(0, 0, Screen.width, Screen.height);

        // paused: only the resume hint is shown
        if (paused) {
            Painter.drawText(canvas, "Tạm dừng, ấn phím 5 để tiếp tục", Screen.screenWidth / 2, (Screen.screenHeight / 2) - (Screen.lineHeight / 2), 0xFFBA00, 17);
            return;
        }

        // Most states draw their own full frame here. The HUD, the save notice and the transition
        // overlay are drawn afterwards, on top of it.
        switch (GameState.currentState) {

            case 1:
                Painter.drawImage(canvas, musicTextImage, Screen.screenWidth / 2 - musicTextImage.getWidth() / 2, Screen.screenHeight / 2 - musicTextImage.getHeight());
                Painter.drawImageRegion(canvas, musicButtonImage, 0, Screen.screenHeight - 19, 0, 0, 37, 19);
                Painter.drawImageRegion(canvas, musicButtonImage, Screen.screenWidth - 37, Screen.screenHeight - 19, 37, 0, 37, 19);
                break;

            case 2:
                paintIntro(canvas);
                break;
            case 3:
                // intro scenes: each one fades in, plays and fades out
                Painter.fillRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
                switch (animStage) {
                    case 0:
                        tutorialText0.draw(canvas);
                        // Alpha runs 255, 192, 129, 66, 3 as animStep goes 0 to 4, so the scene
                        // fades in from black over five frames. Every fade below uses the same
                        // 63-per-step scale, and 63 * 4 = 252 stays within 0..255.
                        fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 255 - 63 * animStep, 0);
                        // On reaching step 4 the stage moves on without drawing another step, so
                        // each fade lasts exactly five frames.
                        if (animStep == 4) {
                            animStep = 0;
                            animStage = 1;
                        } else {
                            animStep++;
                            animOffset++;
                        }
                        break;

                    case 1:
                        tutorialText0.draw(canvas);
                        // Stages 1, 6, 9, 12, 15 and 18 advance no stage here. The change to the
                        // next fade-out stage must come from elsewhere, for example input
                        // handling.
                        break;

                    case 2:
                        tutorialText0.draw(canvas);
                        fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 63 * animStep, 0);
                        if (animStep == 4) {
                            animStep = 0;
                            animOffset = 0;
                            animStage = 3;
                        } else {
                            animStep++;
                        }
                        break;
                    // Stage 3 keeps animStep counting upward. Frames 0-4 draw nothing over the
                    // black fill, then frames 5-7 fade in with alpha 189, 126 and 63. Stage 3 also
                    // sets no next stage here.
                    case 3: {
                        switch (animStep) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                break;
                            case 5:
                                Painter.drawImage(canvas, tutorialImage1, 0, Screen.screenHeight - 140 - tutorialImage1.getHeight() + (animOffset / 2));
                                drawTopBand(canvas, 20);
                                drawBottomBand(canvas, 135);
                                tutorialText1.draw(canvas);
                                fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 189, 0);
                                break;
                            case 6:
                                Painter.drawImage(canvas, tutorialImage1, 0, Screen.screenHeight - 140 - tutorialImage1.getHeight() + (animOffset / 2));
                                drawTopBand(canvas, 20);
                                drawBottomBand(canvas, 135);
                                tutorialText1.draw(canvas);
                                fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 126, 0);
                                break;
                            case 7:
                                Painter.drawImage(canvas, tutorialImage1, 0, Screen.screenHeight - 140 - tutorialImage1.getHeight() + (animOffset / 2));
                                drawTopBand(canvas, 20);
                                drawBottomBand(canvas, 135);
                                tutorialText1.draw(canvas);
                                fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 63, 0);
                                break;
                            default:
                                Painter.drawImage(canvas, tutorialImage1, 0, Screen.screenHeight - 140 - tutorialImage1.getHeight() + (animOffset / 2));
                                drawTopBand(canvas, 20);
                                drawBottomBand(canvas, 135);
                                tutorialText1.draw(canvas);
                                break;
                        }
                        animStep++;
                        animOffset++;
                        // animOffset is capped at 100, which limits the vertical drift of tutorialImage1
                        // to animOffset / 2 = 50 pixels.
                        if (animOffset > 100) {
                            animOffset = 100;
                        }
                        break;
                    }
                    case 4:
                        Painter.drawImage(canvas, tutorialImage1, 0, Screen.screenHeight - 140 - tutorialImage1.getHeight() + (animOffset / 2));
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        tutorialText1.draw(canvas);
                        fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 63 * animStep, 0);
                        if (animStep == 4) {
                            // This is set to -1 because the shared animStep++ below runs on the
                            // switch frame as well, so stage 5 starts at 0.
                            animStep = -1;
                            animOffset = 0;
                            animStage = 5;
                        }
                        animStep++;
                        break;
                    case 5:
                        // The image slides left two pixels per frame, starting at x = -8.
                        Painter.drawImage(canvas, tutorialImage2, -8 - (animOffset << 1), 30);
                        drawTopBand(canvas, 30);
                        drawBottomBand(canvas, 145);
                        tutorialText2.draw(canvas);
                        fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 255 - 63 * animStep, 0);
                        if (animStep == 4) {
                            animStep = 0;
                            animStage = 6;
                        } else {
                            animStep++;
                            animOffset++;
                        }
                        break;
                    case 6:
                        Painter.drawImage(canvas, tutorialImage2, -8 - (animOffset << 1), 30);
                        drawTopBand(canvas, 30);
                        drawBottomBand(canvas, 145);
                        tutorialText2.draw(canvas);
                        // The slide stops at animOffset 52, or x = -8 - 104 = -112.
                        if (animOffset < 52) {
                            animOffset++;
                            animStep++;
                        }
                        break;
                    case 7:
                        Painter.drawImage(canvas, tutorialImage2, -8 - (animOffset << 1), 30);
                        drawTopBand(canvas, 30);
                        drawBottomBand(canvas, 145);
                        tutorialText2.draw(canvas);
                        fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 63 * animStep, 0);
                        if (animStep == 4) {
                            animStep = 0;
                            animOffset = 0;
                            animStage = 8;
                        } else {
                            // This guard only keeps animStep from moving past 4 if stage 7 is
                            // entered with a larger value.
                            if (animStep < 4) {
                                animStep++;
                            }
                        }
                        break;
                    case 8: {
                        Painter.drawImage(canvas, tutorialImage3, 0, 20);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        tutorialText3.draw(canvas);
                        fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 255 - 63 * animStep, 0);
                        if (animStep == 4) {

                            animStep = 0;
                            animStage = 9;
                        } else {
                            animStep++;
                            animOffset++;
                        }
                    }
                    break;
                    case 9:
                        Painter.drawImage(canvas, tutorialImage3, 0, 20);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        tutorialText3.draw(canvas);
                        // The count is capped at 10, and counting stops only once the panel has
                        // finished and the cap is reached.
                        if (!(tutorialText3.isFinished() && animStep == 10)) {
                            animStep++;
                            if (animStep > 10) {
                                animStep = 10;
                            }
                            animOffset++;
                        }
                        break;
                    case 10: {
                        Painter.drawImage(canvas, tutorialImage3, 0, 20);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        tutorialText3.draw(canvas);
                        // This stage fades out to white, and stage 11 fades in from white.
                        fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 63 * animStep, 0xffffff);
                        if (animStep == 4) {
                            animStep = 0;
                            animOffset = 0;
                            animStage = 11;
                            animOffset = 0;
                        } else {
                            animStep++;
                            animOffset++;
                        }
                    }
                    break;
                    case 11:
                        // animOffset % 2 makes tutorialImage4 jitter by one pixel on alternate frames.
                        Painter.drawImage(canvas, tutorialImage4, 0, 30 + (animOffset % 2));
                        drawTopBand(canvas, 30);
                        drawBottomBand(canvas, 145);
                        tutorialText4.draw(canvas);
                        fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 255 - 63 * animStep, 0xffffff);
                        if (animStep == 4) {
                            animStep = 0;
                            animStage = 12;
                        } else {
                            animStep++;
                            animOffset++;
                        }
                        break;
                    case 12:
                        Painter.drawImage(canvas, tutorialImage4, 0, 30 + (animOffset % 2));
                        drawTopBand(canvas, 30);
                        drawBottomBand(canvas, 145);
                        tutorialText4.draw(canvas);
                        // Counting stops once animStep passes 10, at 11.
                        if (animStep <= 10) {
                            animOffset++;
                            animStep++;
                        }
                        break;
                    case 13:
                        Painter.drawImage(canvas, tutorialImage4, 0, 30 + (animOffset % 2));
                        drawTopBand(canvas, 30);
                        drawBottomBand(canvas, 145);
                        tutorialText4.draw(canvas);
                        fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 63 * animStep, 0);
                        if (animStep == 4) {
                            animStep = 0;
                            animOffset = 0;
                            animStage = 14;
                        } else {
                            animOffset++;
                            animStep++;
                        }
                        break;
                    case 14:
                        Painter.drawImage(canvas, tutorialImage5, Screen.screenWidth / 2 - tutorialImage5.getWidth() / 2, 20 - animOffset);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        tutorialText5.draw(canvas);
                        fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 255 - 63 * animStep, 0);
                        if (animStep == 4) {
                            animStep = 0;
                            animStage = 15;
                        } else {
                            animOffset++;
                            animStep++;
                        }
                        break;
                    case 15:
                        Painter.drawImage(canvas, tutorialImage5, Screen.screenWidth / 2 - tutorialImage5.getWidth() / 2, 20 - animOffset);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        tutorialText5.draw(canvas);
                        // The rise of tutorialImage5 is capped at 70 pixels. Both parts of the test are
                        // needed: without the "+ 1 <= 70" check, an unfinished panel would let
                        // animOffset keep growing past 70.
                        if ((!tutorialText5.isFinished() || animOffset != 70) && animOffset + 1 <= 70) {
                            animOffset++;
                            animStep++;
                        }
                        break;
                    case 16:
                        Painter.drawImage(canvas, tutorialImage5, Screen.screenWidth / 2 - tutorialImage5.getWidth() / 2, 20 - animOffset);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        tutorialText5.draw(canvas);
                        fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 63 * animStep, 0);
                        if (animStep == 4) {
                            animStep = 0;
                            animOffset = 0;
                            animStage = 17;
                        } else {
                            animStep++;
                        }
                        break;
                    case 17:
                        Painter.drawImage(canvas, tutorialImage6, Screen.screenWidth / 2 - tutorialImage6.getWidth() / 2, 20 - animOffset);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        tutorialText6.draw(canvas);
                        fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 255 - 63 * animStep, 0);
                        if (animStep == 4) {
                            animStep = 0;
                            animStage = 18;
                        } else {
                            animOffset++;
                            animStep++;
                        }
                        break;
                    case 18:
                        Painter.drawImage(canvas, tutorialImage6, Screen.screenWidth / 2 - tutorialImage6.getWidth() / 2, 20 - animOffset);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        tutorialText6.draw(canvas);
                        // Like stage 15, the count stops at 130. It is also capped at 130 while
                        // tutorialText6 is still running.
                        if ((!tutorialText6.isFinished() || animStep != 130) && (animStep + 1) <= 130) {
                            animOffset++;
                            animStep++;
                        }
                        break;
                    case 19:
                        Painter.drawImage(canvas, tutorialImage6, Screen.screenWidth / 2 - tutorialImage6.getWidth() / 2, 20 - animOffset);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        tutorialText6.draw(canvas);
                        fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 63 * animStep, 0);
                        if (animStep == 4) {
                            animStep = 0;
                            animOffset = 0;
                            // animStage moves to 20, which falls into the default case and draws
                            // nothing. That keeps this release and state change from running a
                            // second time.
                            animStage++;
                            // The intro images are released before state 30 is entered, with 127
                            // queued as the pending state.
                            releaseImages((byte) 3);
                            GameState.mapId = 127;
                            enterState((byte) 30);
                        } else {
                            animStep++;
                        }
                        break;
                    default:
                        break;
                }
                Painter.drawText(canvas, "Ấn phím 0 để tiếp tục", Screen.screenWidth / 2, Screen.screenHeight - Screen.lineHeight, 0xFFFFFF, 17);
                // "Bỏ qua" is shown on the last three of every six frames, so it blinks. The
                // remainder of % 6 is never 6, so case 6 is never taken and blinkTick only grows.
                switch (blinkTick % 6) {
                    case 3:
                    case 4:
                    case 5:
                        Painter.drawText(canvas, "Bỏ qua", Screen.screenWidth, Screen.screenHeight - Screen.lineHeight, 0xFFFFFF, 0, 24);
                        break;
                    case 6:
                        blinkTick = 2;
                        break;
                }
                blinkTick++;

                break;
            case 4:

                drawCoverMenu(canvas);
                break;

            case 5:

                drawPanelFrame(canvas, 0, 0, Screen.screenWidth, 22, true, 0xF8F0D8);
                Painter.drawText(canvas, "Liên quan", Screen.screenWidth / 2, 11 - (Screen.lineHeight / 2), 0xFF0000, 0, 17);

                drawPanelFrame(canvas, 0, 22, Screen.screenWidth, Screen.screenHeight - 22, true, 0xF8F0D8);
                Painter.drawImageRegion(canvas, yesNoImage, Screen.screenWidth - 14 - 4, (Screen.screenHeight - yesNoImage.getHeight()) - 5, 14, 0, 14, 15);
                aboutGuide.draw(canvas);
                break;

            case 6:
                drawPanelFrame(canvas, 0, 0, Screen.screenWidth, 22, true, 0xF8F0D8);
                Painter.drawText(canvas, "Trợ giúp", Screen.screenWidth / 2, 11 - (Screen.lineHeight / 2), 0xFF0000, 0, 17);
                drawPanelFrame(canvas, 0, 22, Screen.screenWidth, Screen.screenHeight - 22, true, 0xF8F0D8);
                Painter.drawImageRegion(canvas, yesNoImage, Screen.screenWidth - 14 - 4, (Screen.screenHeight - yesNoImage.getHeight()) - 5, 14, 0, 14, 15);
                helpGuide.draw(canvas);
                break;

            case 7:
                drawPanelFrame(canvas, 0, 0, Screen.screenWidth, 30, true, 0xF8F0D8);

                Painter.drawText(canvas, "Thiết lập", Screen.screenWidth / 2, 15 - (Screen.lineHeight / 2), 0xFF0000, 0, 17);

                {
                    drawPanelFrame(canvas, 0, 30, Screen.screenWidth, Screen.screenHeight - 30, true, 0xF8F0D8);

                    String musicStr = musicOn ? "Bật" : "Đóng";
                    String honorStr = showTitles ? "Hiển thị" : "Che dấu";
                    String newsStr = showLevels ? "Hiển thị" : "Che dấu";
                    
                    String[] labels = {
                            "Nhạc trò chơi：" + musicStr,
                            "Danh hiệu：" + honorStr,
                            "Tin tức kẻ địch：" + newsStr,
                                    };
                    
                    // the selected option is drawn in red
                    for (int i = 0; i < labels.length; i++) {
                        int labelColor = (optionIndex != i) ? 0xFFFFFF : 0xFF0000;
                        Painter.drawText(canvas, labels[i], Screen.screenWidth / 2, Screen.screenHeight / 2 - Screen.lineHeight / 2 - (labels.length / 2) * Screen.lineHeight + i * Screen.lineHeight, labelColor, 0, 17);

                    }
                    Painter.drawImageRegion(canvas, yesNoImage,Screen.screenWidth - 14 - 4, (Screen.screenHeight - yesNoImage.getHeight()) - 5, 14, 0, 14, 15);
                }
                break;

            case 8:
                Painter.fillRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
                Painter.drawText(canvas, "Đọc tiến độ 1", Screen.screenWidth / 2, Screen.screenHeight / 2 - Screen.lineHeight - Screen.lineHeight / 2, 0xFFFFFF, 17);
                Painter.drawText(canvas, "Đọc tiến độ 2", Screen.screenWidth / 2, Screen.screenHeight / 2 + Screen.lineHeight - Screen.lineHeight / 2, 0xFFFFFF, 17);
                break;

            case 9:
                Painter.drawImage(canvas, saveTextImage, Screen.screenWidth / 2 - saveTextImage.getWidth() / 2, Screen.screenHeight / 2 - saveTextImage.getHeight());
                Painter.drawImageRegion(canvas, saveButtonImage, 0, Screen.screenHeight - 19, 0, 0, saveButtonImage.getWidth() >> 1, 19);
                Painter.drawImageRegion(canvas, saveButtonImage, Screen.screenWidth - (saveButtonImage.getWidth() >> 1), Screen.screenHeight - 19, saveButtonImage.getWidth() >> 1, 0, saveButtonImage.getWidth() >> 1, 19);
                break;

            case 10:
            	updateFrame();
                paintScene(canvas);
                drawMenuList(canvas);
                break;

            case 11:
            	updateFrame();
                paintScene(canvas);
                drawPanelFrame(canvas, 32, 56, 176, 183, true, 0xF8F0D8);
                drawPanelFrame(canvas, 32, 239, 176, 25, true, 0xF8F0D8);
                Painter.drawImageRegion(canvas, yesNoImage, 37, 259 - yesNoImage.getHeight(), 0, 0, 14, 15);
                Painter.drawImageRegion(canvas, yesNoImage, 203 - yesNoImage.getWidth() / 2, 259 - yesNoImage.getHeight(), 14, 0, 14, 15);
                messageBox.draw(canvas);
                // Both key codes scroll in each direction, so two different keys can move the
                // message box down and two can move it up.
                if (Screen.hasKeyEvent(1, 2) || Screen.hasKeyEvent(15, 2)) {
                    messageBox.scrollDown();
                }
                if (!Screen.hasKeyEvent(0, 2) && !Screen.hasKeyEvent(9, 2)) {
                    break;
                }
                messageBox.scrollUp();
                break;

            case 13:
                drawConfirm(canvas);
                break;

            case 20:

                paint(canvas);
                break;

            case 22:
                drawPanelFrame(canvas, 0, 0, Screen.screenWidth, 22, true, 0xF8F0D8);
                Painter.drawText(canvas, "Điểm xếp hạng", Screen.screenWidth / 2, 11 - (Screen.lineHeight / 2), 0xFF0000, 0, 17);
                drawPanelFrame(canvas, 0, 22, Screen.screenWidth, Screen.screenHeight - 22, true, 0xF8F0D8);
                Painter.drawText(canvas, "Xếp hạng", 5, 30, 0, 0);
                Painter.drawText(canvas, "Phân số", 150, 30, 0, 0);
                Painter.drawImageRegion(canvas, yesNoImage, Screen.screenWidth - 14 - 4, (Screen.screenHeight - yesNoImage.getHeight()) - 5, 14, 0, 14, 15);
                break;

            case 30:
                Painter.fillRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
                Painter.drawImage(canvas, bannerImage, 0, 0);
                Painter.drawText(canvas, bannerText, Screen.screenWidth / 2, Screen.screenHeight - Screen.lineHeight, 0xFFFFFF, 17);
                // loadScene runs only once no transition is in progress, so the loading image stays up
                // under the fade.
                if (!loading) {
                    loadScene();
                }
                break;

            case 33:
                updateFrame();
                paintScene(canvas);
                drawPanelFrame(canvas, Screen.screenWidth / 2 - 176 / 2, Screen.screenHeight / 2 - 208 / 2, 176, 208, true, 0xF8F0D8);

                // systemTextImage is split into seven rows of equal height. The cursor systemChooseImage is centred on
                // row systemMenuIndex and shifted down a further systemMenuIndex pixels.
                Painter.drawImage(canvas, systemChooseImage,
                        Screen.screenWidth / 2 - (systemChooseImage.getWidth()) / 2 + (6),
                        Screen.screenHeight / 2 - systemTextImage.getHeight() / 2 +
                                ((systemMenuIndex * systemTextImage.getHeight() / 7)
                                        + (systemTextImage.getHeight() / 7) / 2 - systemChooseImage.getHeight() / 2) +
                                systemMenuIndex);
                // Lớp mờ đè lên
                Painter.drawImageRegion(canvas, systemTextImage, Screen.screenWidth / 2 - systemTextImage.getWidth() / 4, Screen.screenHeight / 2 - systemTextImage.getHeight() / 2,
                    0, 0, systemTextImage.getWidth() / 2, systemTextImage.getHeight() - (systemTextImage.getHeight() / 7));

                // Lớp rõ đè lên
                Painter.drawImageRegion(canvas, systemTextImage, Screen.screenWidth / 2 - systemTextImage.getWidth() / 4, Screen.screenHeight / 2 - systemTextImage.getHeight() / 2 + (systemMenuIndex * systemTextImage.getHeight() / 7),
                    0 + (systemTextImage.getWidth() / 2),
                    0 + (systemMenuIndex * systemTextImage.getHeight() / 7),
                    systemTextImage.getWidth() / 2, systemTextImage.getHeight() / 7);
                Painter.drawImageRegion(canvas, yesNoImage, Screen.screenWidth / 2 - 176 / 2 + 4, Screen.screenHeight / 2 + 208 / 2 - yesNoImage.getHeight() - 5, 0, 0, 14, 15);
                Painter.drawImageRegion(canvas, yesNoImage, Screen.screenWidth / 2 + 176 / 2 - 14 - 4, Screen.screenHeight / 2 + 208 / 2 - yesNoImage.getHeight() - 5, 14, 0, 14, 15);

                break;
            case 35:
            	drawShop(canvas);
                break;
            case 36:
            	updateFrame();
                paintScene(canvas);
            	listHandler.draw(canvas);
                break;

            case 32:
                paintTabContent(canvas);
                break;
            case 31:
            	updateFrame();
                paintScene(canvas);
                player.refresh();
                break;

            case 51:
            	Painter.drawImage(canvas, clearImage, (Screen.screenWidth / 2) - clearImage.getWidth() / 2, (Screen.screenHeight / 2) - clearImage.getHeight() / 2);
                clearFrames++;
                // The clear image stays up for more than 30 frames and until the player is no
                // longer busy. Then state 127 is requested and a transition to state 30 begins.
                if (!(clearFrames <= 30 || player.isBusy())) {
                    player.changeScene((byte) 127, true);
                    startTransition((byte) 30, (byte) 1, 10);
                }
                break;

            case 100:
                input.paint(canvas);
                break;

            case 127:
            	paintScene(canvas);
                drawMessage(canvas);
                break;
            case 126:
                Painter.fillRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
                Painter.drawImage(canvas, finalImage, 0, 0);
                finalGuide.draw(canvas);
                switch (blinkTick % 6) {
                    case 3:
                    case 4:
                    case 5:
                        Painter.drawText(canvas, "Bỏ qua", Screen.screenWidth, Screen.screenHeight - Screen.lineHeight, 0xFFFFFF, 0, 24);
                        break;
                    case 6:
                        blinkTick = 2;
                        break;
                }
                blinkTick++;
                break;
            default:
                break;
        }

        quest.drawHud(canvas);
        
        // "saved" notice
        if (GameState.currentState != 30
                && GameState.currentState != 51
                && GameState.currentState != 100
                && countdown > 0) {
            Painter.fillRect(canvas, 0, 85, Screen.screenWidth, Screen.lineHeight + 2, 0);
            Painter.drawText(canvas, "Đã lưu ", Screen.screenWidth / 2, 86, 0xFFFFFF, 17);
            countdown--;
        }

        // screen transition: once the effect has covered the screen, switch to the target state
        if (loading) {
            switch (fadeMode) {
                case 1:
                    drawFade(canvas);
                    break;
                case 2:
                    drawFade(canvas);
                    break;
            }
            if (fadeActive) {
                // The transition runs in two phases: while fadeActive, once the effect has covered
                // the screen and delay reaches zero, the old state's images are released and the
                // target state entered; afterwards, with fadeActive false, loading clears
                // fadeLength frames later.
                if (fadeStep >= fadeLength) {
                    // The cover test needs the integer wipe width to pass the screen width, not
                    // just fadeStep to reach fadeLength. With a width of 240 and fadeLength 7, 240
                    // / 7 = 34 and 34 * 7 = 238, so it passes at fadeStep 8. With fadeLength 10,
                    // 24 * 10 = 240 is not greater, so it passes only at fadeStep 11. fadeLength
                    // must not be zero, or the division throws.
                    if ((Screen.screenWidth / fadeLength) * fadeStep > Screen.screenWidth) {
                        // delay holds the fully covered screen for that many extra frames before
                        // the switch. fadeStep keeps counting meanwhile, and the test above stays
                        // true.
                        if (delay == 0) {
                            fadeActive = false;
                            // fadeStep restarts at 0 so the second phase counts its own fadeLength
                            // frames before loading is cleared.
                            fadeStep = 0;
                            // Images are released by the state being left, before enterState
                            // changes GameState.currentState.
                            switch (GameState.currentState) {
                                case 30:
                                    releaseImages((byte) 30);
                                    break;
                                case 31:
                                    // Leaving state 31 releases its images only when the pending
                                    // state is 126.
                                    switch (GameState.mapId) {
                                        case 126:
                                            releaseImages((byte) 31);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 32:
                                case 51:
                                    // States 32 and 51 send the player back to state 127 before
                                    // their own images are released.
                                    player.changeScene((byte) 127, true);
                                    releaseImages(GameState.currentState);
                                    break;
                                case 126:
                                    releaseImages((byte) 126);
                                    break;
                            }
                            // A fadeTargetState of 100 performs only the fade and release and enters no
                            // new state here.
                            switch (fadeTargetState) {
                                case 100:
                                    break;
                                default:
                                    enterState(fadeTargetState);
                                    break;
                            }
                        } else {
                            delay--;
                        }
                    }
                }
            } else {
                if (fadeStep >= fadeLength) {
                    loading = false;
                }
            }
            // fadeStep counts frames in both phases, including frames spent waiting on delay.
            fadeStep++;
        }
    }

	private int mainMenuIndex;
	private boolean npcGreetingPlayed;
	public static byte currentMode;
	public static int comboTimer;
	public static int comboDelay;
	public static boolean leftHeld;
	public static boolean rightHeld;
	private int category = 0;
	private int cursorCol = 0;
	private Animation[][] skillTexts;
	public int bookTab;
	public byte cursorState;
	public boolean detailView;
	public byte gridIndex;
	public byte wornTitle;

	/**
	 * Routes one key press by the current GameState.currentState; each screen state reads only the keys
	 * it uses and ignores the rest. While paused, only fire or the 5 key is handled: it
	 * clears paused and resumes music.
	 */
	public final void handleKey(int keyCode) {
		if (paused) {
			switch (keyCode) {
			case -5:
			case 53:
				paused = false;
				resumeMusic();
				break;
			}
			return;
		}
		// Nothing in the state switch runs while loading is set, so key presses made during a load
		// are dropped rather than queued.
		if (!loading) {
			switch (GameState.currentState) {
			case 0:
				return;
			case 1:
				switch (keyCode) {
				// The two soft keys answer the opening prompt. Either one moves on to state 2, and
				// they differ only in the musicOn value they leave behind.
				case -7:
					musicOn = false;
					releaseImages((byte) 1);
					enterState((byte) 2);
					break;
				case -6:
					musicOn = true;
					releaseImages((byte) 1);
					enterState((byte) 2);
					break;
				}
				return;
			case 2:
				// Once the cover sequence has passed phase 5 of its last page (index 4), any key
				// finishes it: firstRun is set and saved first, so later visits can be skipped
				// with the right soft key.
				if (coverIndex == 4 && coverPhase > 5) {
					input.firstRun = true;
					input.saveRecord();
					releaseImages((byte) 2);
					enterState((byte) 4);
					resumeMusic();
					return;
				}

				switch (keyCode) {
				case -7:
					// Before that point the right soft key skips ahead only when firstRun is
					// already saved, meaning the cover has been watched once before.
					if (input.firstRun) {
						releaseImages((byte) 2);
						enterState((byte) 4);
						resumeMusic();
					}
					break;
				}
				return;
			case 3:
				switch (keyCode) {
				case -7:
					releaseImages((byte) 3);
					GameState.mapId = 127;
					enterState((byte) 30);
					break;
				case 48:
					// The 0 key only steps forward from the waiting stages (1, 3, 6, 9, 12, 15,
					// 18). Pressing it during any other stage does nothing. animStep goes back to
					// 0 so the next stage starts from its first frame.
					switch (animStage) {
					case 1:
						animStage++;
						animStep = 0;
						break;
					case 3:
						animStep = -1;
						animStage++;
						animStep = 0;
						break;
					case 6:
						animStep = 0;
						animStage = 7;
						break;
					case 9:
						animStep = 0;
						animStage = 10;
						break;
					case 12:
						animStep = 0;
						animStage = 13;
						break;
					case 15:
						animStep = 0;
						animStage = 16;
						break;
					case 18:
						animStep = 0;
						animStage = 19;
						break;
					default:
					}
					break;
				}
				return;
			case 4:
				switch (keyCode) {
				case -4:
				case 54:
					// The main menu has seven entries, 0 to 6, and the cursor wraps at both ends.
					// For example, pressing right on 6 gives 0, and pressing left on 0 gives 6.
					if (mainMenuIndex + 1 > 6) {
						mainMenuIndex = 0;
					} else {
						mainMenuIndex++;
					}
					break;
				case -3:
				case 52:
					if (mainMenuIndex - 1 < 0) {
						mainMenuIndex = 6;
					} else {
						mainMenuIndex--;
					}
					break;
				case -5:
				case 53:
					switch (mainMenuIndex) {
					case 0:
						// Entry 0 starts a new game directly when no base save store exists.
						// Otherwise it goes to state 9, which asks before clearing the existing
						// save.
						if (!GameState.recordStoreExists("ugame_project7_base")) {
							releaseImages((byte) 4);
							enterState((byte) 3);
							GameState.clearSaveData();
							player.resetGame();
						} else {
							releaseImages((byte) 4);
							enterState((byte) 9);
						}
						break;
					case 1:
						// Entry 1 does nothing at all when there is no base save store, because
						// there is nothing to continue.
						if (!GameState.recordStoreExists("ugame_project7_base")) {
							return;
						}
						releaseImages((byte) 4);
						enterState((byte) 30);
						break;
					case 2:
						GameState.openUrl("http://m.portal.example");
						break;
					case 3:
						enterState((byte) 7);
						break;
					case 4:
						enterState((byte) 6);
						break;
					case 5:
						enterState((byte) 5);
						break;
					case 6:
						// Quitting returns at once, skipping the break, because nothing on this
						// screen should run after the application has been asked to close.
						_Project.instance.quit();
						return;
					default:
						return;
					}
					break;
				}
				return;
			case 5:
				switch (keyCode) {
				case -7:
					releaseImages((byte) 5);
					break;
				case -1:
				case 50:
					aboutGuide.scrollUp();
					break;
				case -2:
				case 56:
					aboutGuide.scrollDown();
					break;
				}
				return;
			case 6:
				switch (keyCode) {
				case -7:
					releaseImages((byte) 6);
					// The help and options screens return to GameState.previousState, so they can
					// be opened from more than one place and still go back to the right one.
					player.setState(GameState.previousState);
					break;
				case -1:
				case 50:
					helpGuide.scrollUp();
					break;
				case -2:
				case 56:
					helpGuide.scrollDown();
					break;
				}
				return;
			case 7:
				switch (keyCode) {
				case -7:
					releaseImages((byte) 7);
					player.setState(GameState.previousState);
					break;
				case -1:
				case 50:
					// The options cursor stays within 0 to 2 and does not wrap.
					if (optionIndex - 1 >= 0) {
						optionIndex--;
					} else {
						return;
					}
					break;
				case -2:
				case 56:
					if (optionIndex + 1 < 3) {
						optionIndex++;
					}
					break;
				case -6:
				case -5:
				case -4:
				case -3:
				case 52:
				case 53:
				case 54:
					// 0: music, 1: sound, 2: level display
					switch (optionIndex) {
					case 0:
						musicOn = !musicOn;
						if (musicOn) {
							resumeMusic();
						} else {
							stopMusicIfPlaying();
						}
						break;
					case 1:
						showTitles = !showTitles;
						break;
					case 2:
						showLevels = !showLevels;
						break;
					}
					break;
				}
				return;
			case 8:
				switch (keyCode) {
				case -7:
					player.setState((byte) 4);
					break;
				}
				return;
			case 9:
				switch (keyCode) {
				case -7:
					enterState((byte) 4);
					break;
				case -6:
					// Confirming overwrite clears the saved data before resetGame and before the
					// state change, so the new game never sees the old record.
					GameState.clearSaveData();
					player.resetGame();
					enterState((byte) 3);
					break;
				}
				return;
			case 10:
				handleServiceMenuKey(keyCode);
				return;
			case 11:
				handleScrollKey(keyCode);
				return;
			case 13:
				handleConfirmKey(keyCode);
				return;
			case 20:
				switch (keyCode) {
				case -7:
					resetCountdown();
					player.changeScene((byte) 127, false);
					releaseImages((byte) 20);
					enterState((byte) 30);
					break;
				case -6:
				case -5:
				case 53:
					// Only cells marked true in visibilityFlags can be chosen. Row 0 has one cell and
					// rows 1 to 5 have five cells each, and cursorCol must stay inside its row.
					if (visibilityFlags[category][cursorCol]) {
						resetCountdown();
						// Cell (0,0) is the hub. Choosing it returns to scene 127 straight away,
						// which makes the case 0 branch below unreachable.
						if (category == 0 && cursorCol == 0) {
							player.changeScene((byte) 127, false);
							releaseImages((byte) 20);
							enterState((byte) 30);
							break;
						}
						// Row and column map to a scene code. Row 1 gives scenes 1 to 5, row 2
						// gives 16 to 20, row 3 gives 21 to 25, row 4 gives 11 to 15, and row 5
						// gives 26 to 30. For example, row 3, column 2 gives scene 23.
						switch (category) {
						case 0:
							switch (cursorCol) {
							case 0:
								player.changeScene((byte) 127, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							}
							break;
						case 1:
							switch (cursorCol) {
							case 0:
								player.changeScene((byte) 1, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 1:
								// This zone needs treasure 3, "open all gates"; without it the
								// store opens on that offer.
								if (!input.isUnlocked((byte) 3)) {
									startTransition((byte) 100, (byte) 0, 10);
									input.openPage((byte) 3);
									break;
								}
								player.changeScene((byte) 2, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 2:
								player.changeScene((byte) 3, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 3:
								player.changeScene((byte) 4, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 4:
								player.changeScene((byte) 5, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							}
							break;
						case 2:
							switch (cursorCol) {
							case 0:
								player.changeScene((byte) 16, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 1:
								player.changeScene((byte) 17, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 2:
								player.changeScene((byte) 18, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 3:
								player.changeScene((byte) 19, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 4:
								player.changeScene((byte) 20, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							}
							break;
						case 3:
							switch (cursorCol) {
							case 0:
								player.changeScene((byte) 21, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 1:
								player.changeScene((byte) 22, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 2:
								player.changeScene((byte) 23, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 3:
								player.changeScene((byte) 24, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 4:
								player.changeScene((byte) 25, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							}
							break;
						case 4:
							switch (cursorCol) {
							case 0:
								player.changeScene((byte) 11, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 1:
								player.changeScene((byte) 12, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 2:
								player.changeScene((byte) 13, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 3:
								player.changeScene((byte) 14, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 4:
								player.changeScene((byte) 15, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							}
							break;
						case 5:
							switch (cursorCol) {
							case 0:
								player.changeScene((byte) 26, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 1:
								player.changeScene((byte) 27, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 2:
								player.changeScene((byte) 28, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 3:
								player.changeScene((byte) 29, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 4:
								player.changeScene((byte) 30, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								return;
							}
							break;
						}
					}
					break;
				case -4:
				case 54:
					// Horizontal and vertical moves follow the drawn map layout rather than a
					// plain grid, so each row allows only the moves listed for it. A key that has
					// no entry for the current cell leaves the cursor where it is.
					switch (category) {
					case 1:
						switch (cursorCol) {
						case 1:
						case 2:
						case 3:
							category = 1;
							cursorCol--;
							break;
						}
						break;
					case 2:
						switch (cursorCol) {
						case 1:
						case 2:
							category = 2;
							cursorCol--;
							break;
						}
						break;
					case 3:
						switch (cursorCol) {
						case 1:
						case 2:
						case 3:
						case 4:
							category = 3;
							cursorCol--;
							break;
						}
						break;
					case 5:
						switch (cursorCol) {
						case 3:
						case 4:
							category = 5;
							cursorCol--;
							break;
						}
						break;
					}
					break;
				// The 4 key raises cursorCol and the 6 key lowers it. That is the opposite of the
				// main menu, because of how the map is laid out.
				case -3:
				case 52:
					switch (category) {
					case 1:
						switch (cursorCol) {
						case 0:
						case 1:
						case 2:
							category = 1;
							cursorCol++;
							break;
						}
						break;
					case 2:
						switch (cursorCol) {
						case 0:
						case 1:
							category = 2;
							cursorCol++;
							break;
						}
						break;
					case 3:
						switch (cursorCol) {
						case 0:
						case 1:
						case 2:
						case 3:
							category = 3;
							cursorCol++;
							break;
						}
						break;
					case 5:
						switch (cursorCol) {
						case 2:
						case 3:
							category = 5;
							cursorCol++;
							break;
						}
						break;
					}
					break;
				// Some up and down presses jump between rows. For example, up from row 2, column 0
				// lands on row 1, column 4, and down from row 4, column 4 lands on row 5, column
				// 0. These links must stay in step with the map drawing.
				case -1:
				case 50:
					switch (category) {
					case 0:
						switch (cursorCol) {
						case 0:
							category = 3;
							cursorCol = 0;
							break;
						}
						break;
					case 1:
						switch (cursorCol) {
						case 0:
							category = 0;
							cursorCol = 0;
							break;
						case 4:
							category = 1;
							cursorCol--;
							break;
						}
						break;
					case 2:
						switch (cursorCol) {
						case 0:
							category = 1;
							cursorCol = 4;
							break;
						case 2:
						case 3:
							category = 2;
							cursorCol++;
							break;
						}
						break;
					case 4:
						switch (cursorCol) {
						case 0:
							category = 1;
							cursorCol = 0;
							break;
						case 1:
						case 2:
						case 3:
						case 4:
							category = 4;
							cursorCol--;
							break;
						}
						break;
					case 5:
						switch (cursorCol) {
						case 0:
							category = 4;
							cursorCol = 4;
							break;
						case 1:
						case 2:
							category = 5;
							cursorCol--;
							break;
						}
					}
					break;
				case -2:
				case 56:
					switch (category) {
					case 0:
						switch (cursorCol) {
						case 0:
							category = 1;
							cursorCol = 0;
							break;
						}
						break;
					case 1:
						switch (cursorCol) {
						case 0:
							category = 4;
							cursorCol = 0;
							break;
						case 3:
							category = 1;
							cursorCol++;
							break;
						case 4:
							category = 2;
							cursorCol = 0;
							break;
						}
						break;
					case 2:
						switch (cursorCol) {
						case 3:
						case 4:
							category = 2;
							cursorCol--;
							break;
						}
						break;
					case 3:
						switch (cursorCol) {
						case 0:
							category = 0;
							cursorCol = 0;
							break;
						}
						break;
					case 4:
						switch (cursorCol) {
						case 4:
							category = 5;
							cursorCol = 0;
							break;
						case 0:
						case 1:
						case 2:
						case 3:
							category = 4;
							cursorCol++;
							break;
						}
						break;
					case 5:
						switch (cursorCol) {
						case 0:
						case 1:
							category = 5;
							cursorCol++;
							break;
						}
						break;
					}
					break;
				}
				return;
			case 22:
				switch (keyCode) {
				case -7:
					player.setState((byte) 4);
					break;
				}
				return;
			case 31:
				// Field input is handled only when the quest is not waiting to advance and no
				// dialogue or summary box is open. Otherwise, control passes to the quest's own
				// key handlers further down.
				if (!quest.canAdvance() && !quest.isDialogOpen() && !quest.isSummaryOpen()) {
					if (!cutscene.isActive()) {
						// keys 7 and 9 use the quick items
						switch (keyCode) {
						case 55:
							// A negative quick item slot means that slot is empty.
							if (quickItem7 >= 0) {
								items.useItem(quickItem7);
							}
							break;
						case 57:
							if (quickItem9 >= 0) {
								items.useItem(quickItem9);
							}
							break;
						}
						// Talking to an NPC is only possible in town, next to that NPC, while the
						// hero can act. A quest dialogue takes priority over the NPC's ordinary
						// lines.
						if (GameState.isTownScene() && player.isNearNpc() && player.hero.isReady()) {
							talk: switch (keyCode) {
							case -5:
							case 53:
								// The quest step's start trigger fires only if the quest is not
								// yet active, the index is still inside the trigger table, and the
								// NPC matches. Type 0 is the only start type handled here.
								if (!quest.active && quest.currentIndex < quest.startTriggers.length
										&& quest.startTriggers[quest.currentIndex][1] == player.getNpcIndex()) {
									switch (quest.startTriggers[quest.currentIndex][0]) {
									case 0:
										player.hero.setAnimation((byte) 0);
										quest.triggerDialogue(player.getNpcIndex());
										break talk;
									}
								} else if (quest.active
										&& (quest.finished || quest.isPlainStep())
										&& quest.currentIndex < quest.endTriggers.length
										&& quest.endTriggers[quest.currentIndex][1] == player.getNpcIndex()) {
									switch (quest.endTriggers[quest.currentIndex][0]) {
									case 2:
										player.hero.setAnimation((byte) 0);
										quest.triggerDialogue(player.getNpcIndex());
										break talk;
									}
								}

								// When no quest trigger fired, the NPC index selects a line set
								// from the town dialogue file.
								switch (player.getNpcIndex()) {
								case 0:
									player.hero.setAnimation((byte) 0);
									showScene("/dialogue/d_town.ugt", (byte) 0, 2);
									break;
								case 1:
									player.hero.setAnimation((byte) 0);
									showScene("/dialogue/d_town.ugt", (byte) 1, 3);
									break;
								case 2:
									player.hero.setAnimation((byte) 0);
									showScene("/dialogue/d_town.ugt", (byte) 2, 4);
									break;
								case 3:
									player.hero.setAnimation((byte) 0);
									showScene("/dialogue/d_town.ugt", (byte) 3, 5);
									break;
								case 4:
									player.hero.setAnimation((byte) 0);
									showScene("/dialogue/d_town.ugt", (byte) 4, 6);
									break;
								}
								break;
							}
						}

						if (!player.hero.busy) {
							switch (keyCode) {
							case -5:
							case 53:
								// Outside town, fire attacks when the hero is free. When the hero
								// is already in action 3 or 4 with more than one step taken, it
								// switches to action 22 instead.
								if (!GameState.isTownScene()) {
									if (player.hero.isReady()) {
										player.hero.setAnimation((byte) 21);
										break;
									}
									switch (player.hero.animation) {
									case 3:
									case 4:
										if (player.hero.stepCount > 1) {
											player.hero.setAnimation((byte) 22);
										}
										break;
									}
								}
								break;
							case -4:
							case 54:
								// The held flags are set here and read by the jump keys, which
								// choose a jump direction from them.
								rightHeld = true;
								if (player.hero.isReady()) {
									if (player.hero.animation != 3) {
										player.hero.turn((byte) 4);
									}
								}
								break;
							case -3:
							case 52:
								leftHeld = true;
								if (player.hero.isReady()) {
									if (player.hero.animation != 3) {
										player.hero.turn((byte) 3);
									}
								}
								break;
							case -2:
							case 56:
								// Opening the map first places the map cursor on the current
								// scene, using the same mapping the map uses to pick scenes.
								if (player.canOpenMap()) {
									switch (GameState.mapId) {
									case 1:
										category = 1;
										cursorCol = 0;
										break;
									case 2:
										category = 1;
										cursorCol = 1;
										break;
									case 3:
										category = 1;
										cursorCol = 2;
										break;
									case 4:
										category = 1;
										cursorCol = 3;
										break;
									case 5:
										category = 1;
										cursorCol = 4;
										break;
									case 11:
										category = 4;
										cursorCol = 0;
										break;
									case 12:
										category = 4;
										cursorCol = 1;
										break;
									case 13:
										category = 4;
										cursorCol = 2;
										break;
									case 14:
										category = 4;
										cursorCol = 3;
										break;
									case 15:
										category = 4;
										cursorCol = 4;
										break;
									case 16:
										category = 2;
										cursorCol = 0;
										break;
									case 17:
										category = 2;
										cursorCol = 1;
										break;
									case 18:
										category = 2;
										cursorCol = 2;
										break;
									case 19:
										category = 2;
										cursorCol = 3;
										break;
									case 20:
										category = 2;
										cursorCol = 4;
										break;
									case 21:
										category = 3;
										cursorCol = 0;
										break;
									case 22:
										category = 3;
										cursorCol = 1;
										break;
									case 23:
										category = 3;
										cursorCol = 2;
										break;
									case 24:
										category = 3;
										cursorCol = 3;
										break;
									case 25:
										category = 3;
										cursorCol = 4;
										break;
									case 26:
										category = 5;
										cursorCol = 0;
										break;
									case 27:
										category = 5;
										cursorCol = 1;
										break;
									case 28:
										category = 5;
										cursorCol = 2;
										break;
									case 29:
										category = 5;
										cursorCol = 3;
										break;
									case 30:
										category = 5;
										cursorCol = 4;
										break;
									// In the hub scene, an active and unfinished quest whose
									// condition type is 1, 4, 5, 6 or 7 points the cursor at the
									// scene the quest targets, which is stored in column 1 of its
									// condition.
									case 127:
										category = 0;
										cursorCol = 0;
										if (quest.active && !quest.finished) {
											switch (quest.conditions[quest.currentIndex][0]) {
											case 1:
											case 4:
											case 5:
											case 6:
											case 7:
												switch (quest.conditions[quest.currentIndex][1]) {
												case 1:
													category = 1;
													cursorCol = 0;
													break;
												case 2:
													category = 1;
													cursorCol = 1;
													break;
												case 3:
													category = 1;
													cursorCol = 2;
													break;
												case 4:
													category = 1;
													cursorCol = 3;
													break;
												case 5:
													category = 1;
													cursorCol = 4;
													break;
												case 11:
													category = 4;
													cursorCol = 0;
													break;
												case 12:
													category = 4;
													cursorCol = 1;
													break;
												case 13:
													category = 4;
													cursorCol = 2;
													break;
												case 14:
													category = 4;
													cursorCol = 3;
													break;
												case 15:
													category = 4;
													cursorCol = 4;
													break;
												case 16:
													category = 2;
													cursorCol = 0;
													break;
												case 17:
													category = 2;
													cursorCol = 1;
													break;
												case 18:
													category = 2;
													cursorCol = 2;
													break;
												case 19:
													category = 2;
													cursorCol = 3;
													break;
												case 20:
													category = 2;
													cursorCol = 4;
													break;
												case 21:
													category = 3;
													cursorCol = 0;
													break;
												case 22:
													category = 3;
													cursorCol = 1;
													break;
												case 23:
													category = 3;
													cursorCol = 2;
													break;
												case 24:
													category = 3;
													cursorCol = 3;
													break;
												case 25:
													category = 3;
													cursorCol = 4;
													break;
												case 26:
													category = 5;
													cursorCol = 0;
													break;
												case 27:
													category = 5;
													cursorCol = 1;
													break;
												case 28:
													category = 5;
													cursorCol = 2;
													break;
												case 29:
													category = 5;
													cursorCol = 3;
													break;
												case 30:
													category = 5;
													cursorCol = 4;
													break;
												}
												break;
											default:
												break;
											}
										}
										break;
									}
									// The countdown is reset and the scene is left before the
									// images are released, so those steps run while the field
									// objects are still valid.
									resetCountdown();
									player.onLeaveScene();
									releaseImages((byte) 31);
									enterState((byte) 20);
									break;
								}
								// This is reached only when the map cannot open. Down then makes
								// the hero crouch, but only from action 0 or 10.
								switch (player.hero.animation) {
								case 0:
									player.hero.crouch();
									break;
								case 10:
									player.hero.crouch();
									break;
								}
								break;
							case -1:
							case 50:
								// If both held flags are set, jump is called twice, first with 0
								// and then with 2.
								if (leftHeld) {
									player.hero.jump((byte) 0);
								}
								if (rightHeld) {
									player.hero.jump((byte) 2);
								}
								if (!leftHeld && !rightHeld) {
									player.hero.jump((byte) 1);
								}
								break;
							case 35:
								// The # and * skills switch on and off. Cancelling is not allowed
								// in scene 126, and neither key does anything while another skill
								// is running.
								if (!GameState.isTownScene() && !player.isSkillActive() && !player.thirdForm.isAlive()) {
									player.activateHashSkill();
									break;
								}
								if (GameState.mapId != 126 && !GameState.isTownScene() && !player.isSkillActive()
										&& player.thirdForm.isAlive()) {
									player.cancelHashSkill();
								}
								break;
							case 42:
								if (!GameState.isTownScene() && !player.isSkillActive() && !player.firstForm.isAlive()) {
									player.activateStarSkill();
									break;
								}
								if (GameState.mapId != 126 && !GameState.isTownScene() && !player.isSkillActive()
										&& player.firstForm.isAlive()) {
									player.cancelStarSkill();
								}
								break;
							case 48:
								if (!GameState.isTownScene() && !player.isSkillActive() && !player.secondForm.isAlive()) {
									player.activateZeroSkill();
								}
								break;
							case 49:
								player.hero.jump((byte) 0);
								break;
							case 51:
								player.hero.jump((byte) 2);
								break;
							}
						} else if ((player.hero.animation == 21 || player.hero.animation == 22
								|| player.hero.animation == 4 || player.hero.animation == 0)
								&& !GameState.isTownScene()) {
							switch (keyCode) {
							case -4:
							case 54:
								if (player.hero.animation == 21) {
									player.hero.setAnimation((byte) 0);
									player.hero.actionTimer = 0;
									rightHeld = true;
									if (player.hero.isReady()) {
										if (player.hero.animation != 3) {
											player.hero.turn((byte) 4);
										}
									}
								}
								break;
							case -3:
							case 52:
								if (player.hero.animation == 21) {
									player.hero.setAnimation((byte) 0);
									player.hero.actionTimer = 0;
									leftHeld = true;
									if (player.hero.isReady()) {
										if (player.hero.animation != 3) {
											player.hero.turn((byte) 3);
										}
									}
								}
								break;
							case -1:
							case 50:
								if (player.hero.animation == 21) {
									player.hero.setAnimation((byte) 0);
									player.hero.actionTimer = 0;
									if (leftHeld) {
										player.hero.jump((byte) 0);
									}
									if (rightHeld) {
										player.hero.jump((byte) 2);
									}
									if (!leftHeld && !rightHeld) {
										player.hero.jump((byte) 1);
									}
								}
								break;
							case 35:
								if (!GameState.isTownScene()) {
									if (!player.isSkillActive()) {
										player.activateHashSkill();
									}
								}
								break;
							case 42:
								if (!GameState.isTownScene()) {
									if (!player.isSkillActive()) {
										player.activateStarSkill();
									}
								}
								break;
							case 48:
								if (!GameState.isTownScene() && !player.isSkillActive() && !player.secondForm.isAlive()) {
									player.activateZeroSkill();
								}
								break;
							case 49:
								if (player.hero.animation == 21) {
									player.hero.setAnimation((byte) 0);
									player.hero.actionTimer = 0;
									player.hero.jump((byte) 0);
								}
								break;
							case 51:
								if (player.hero.animation == 21) {
									player.hero.setAnimation((byte) 0);
									player.hero.actionTimer = 0;
									player.hero.jump((byte) 2);
								}
								break;
							}
						}
						switch (keyCode) {
						case -7:
							// The pause transition to state 32 is blocked in scene 126.
							if (GameState.mapId != 126) {
								startTransition((byte) 32, (byte) 0, 0);
								break;
							}
							break;
						case -6:
							// menuReturnState stores the state to come back to after menu state 33 closes.
							menuReturnState = GameState.currentState;
							enterState((byte) 33);
							break;
						}
					} else {
						cutscene.handleKey(keyCode);
						switch (keyCode) {
						case -6:
							menuReturnState = GameState.currentState;
							enterState((byte) 33);
							break;
						}
					}
					return;
				}
				if (!quest.canAdvance()) {
					if (quest.isDialogOpen()) {
						quest.handleKey(keyCode);
						return;
					} else if (quest.isSummaryOpen()) {
						quest.handleSummaryKey(keyCode);
						return;
					}
				}
				break;
			case 32:
				if (cursorState == 0) {
					switch (keyCode) {
					case -7:
						startTransition((byte) 31, (byte) 0, 0);
						break;
					case -6:
					case -5:
					case 53:
						resetSelection();
						switch (bookTab) {
						case 1:
						case 2:
						case 3:
						case 4:
							// Only tabs 1 to 4 open a sub-view. Tab 0 stays at the top level.
							if (cursorState == 0) {
								cursorState = 1;
							}
							break;
						}
						break;
					case -4:
					case 54:
						resetSelection();
						if (bookTab + 1 <= 4) {
							bookTab++;
						}
						break;
					case -3:
					case 52:
						resetSelection();
						if (bookTab - 1 >= 0) {
							bookTab--;
						}
						break;
					}
				} else {
					switch (bookTab) {
					case 4:
						handleQuestTabKey(keyCode);
						break;
					case 3:
						switch (keyCode) {
						case -7:
							cursorState--;
							gridIndex = 0;
							break;
						case -6:
						case -5:
						case 53:
							// A cell that cannot be selected returns without changing wornTitle.
							if (painter.canSelect(gridIndex)) {
								wornTitle = gridIndex;
							} else {
								return;
							}
							break;
						case -3:
						case 52:
							// The painter grid is 3 columns by 4 rows, cells 0 to 11. Edge cells
							// block any move that would leave the grid. The highlight is switched
							// off on the old cell and on for the new one, so exactly one cell
							// stays lit.
							switch (gridIndex) {
							case 0:
							case 3:
							case 6:
							case 9:
								break;
							default:
								painter.cells[gridIndex].toggleHighlight();
								gridIndex--;
								painter.cells[gridIndex].toggleHighlight();
							}
							break;
						case -4:
						case 54:
							switch (gridIndex) {
							case 2:
							case 5:
							case 8:
							case 11:
								break;
							default:
								painter.cells[gridIndex].toggleHighlight();
								gridIndex++;
								painter.cells[gridIndex].toggleHighlight();
							}
							break;
						case -1:
						case 50:
							switch (gridIndex) {
							case 0:
							case 1:
							case 2:
								break;
							default:
								painter.cells[gridIndex].toggleHighlight();
								gridIndex -= 3;
								painter.cells[gridIndex].toggleHighlight();
							}
							break;
						case -2:
						case 56:
							switch (gridIndex) {
							case 9:
							case 10:
							case 11:
								break;
							default:
								painter.cells[gridIndex].toggleHighlight();
								gridIndex += 3;
								painter.cells[gridIndex].toggleHighlight();
							}
							break;
						case 48:
							painter.handleKey(keyCode);
							break;
						}
						break;
					case 2:
						handleItemTabKey(keyCode);
						break;
					case 1:
						handleSkillTabKey(keyCode);
						break;
					}
				}
				return;
			case 33:
				handleSystemMenuKey(keyCode);
				return;
			case 35:
				handleShopKey(keyCode);
				return;
			case 36:
				handleDialogueKey(keyCode);
				return;
			case 100:
				input.handleKey(keyCode);
				return;
			case 126:
				switch (keyCode) {
				case -7:
					// Leaving state 126 with the right soft key starts a transition back to the
					// field state.
					startTransition((byte) 30, (byte) 1, 10);
					break;
				}
				return;
			case 127:
				handlePopupKey(keyCode);
				return;
			}
		}
	}

    public Image moneyNumberImage;
    private Image coverBackImage;
    private Image coverCmdImage;
    private Image coverArrowImage;
    private int initCount;
    public static int lastComboHits;
    // How often a type-10 quest reward has restarted the quest line; Quest allows two.
    public static int replayCount;
    private byte cursorSteps;
    private int[][][] slotPositions;
    private byte[][] slotArrows;
    private Image jmSkillTextImage;
    private Image bookTabActiveImage;
    private Image bookTabInactiveImage;
    private Image shopTabActiveImage;
    private Image shopTabInactiveImage;
    private Image pageTextImage;
    private Image jmSkillArrowImage;
    private Image jmBackIconImage;
    private Image pageJmBackImage;
    private Image pageBackImage;
    private Image buyArrowImage;
    private Image buyBsImage;
    private Image roleArmLevelImage;
    private Image roleArmTextImage;
    private Image elseNumberRedImage;
    private Image elseNumberGreenImage;
    private Image roleTextImage;
    private Image roleDifficultyImage;
    private int[][][] skillPointerOffsets;
    private int[][][] cellRequirements;
    private int[][] grid;
    private int[] cursor;
    public int firstVisibleRow;
    private int frame;
    private Image itemBackImage;
    private Image itemCmdImage;
    public int activeTab;
    private Image categoryActiveImage;
    private Image categoryInactiveImage;
    private Image itemTextImage;
    private Image itemChooseArrowImage;
    private Image itemArmUplevelImage;
    private Image nameTextImage;
    private static Player activePlayer;

    // 松开方向键时更新角色的移动状态
    public final void handleKeyRelease(int keyCode) {
        // Handles key release. Only state 31 reacts; every other state ignores the release.
        switch (GameState.currentState) {
            case 31:
                switch (keyCode) {
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        // Movement keys are ignored while the quest can advance or a dialogue is
                        // open, so releasing a key then leaves leftHeld and rightHeld unchanged.
                        if (!quest.canAdvance() && !quest.isDialogOpen()) {
                            // Each direction has two codes: -4 and 54 clear rightHeld, -3 and 52
                            // clear leftHeld.
                            switch (keyCode) {
                                case -4:
                                case 54:
                                    rightHeld = false;
                                    break;
                                case -3:
                                case 52:
                                    leftHeld = false;
                                    break;
                                default:
                                    break;
                            }
                            // With no key reported down, both flags are cleared. This covers a
                            // release that arrives for the other key of a pair, or one that is
                            // missed.
                            if (Screen.keyState == 0) {
                                leftHeld = false;
                                rightHeld = false;
                            }
                            // The hero's walk only changes while he is ready, not busy and not
                            // in animation 3 (the jump).
                            if (player.hero.isReady() && !player.hero.busy && player.hero.animation != 3) {
                                // Both directions released means idle (0). Returning here skips the
                                // direction update below.
                                if (!leftHeld && !rightHeld) {
                                    player.hero.setAnimation((byte) 0);
                                    return;
                                }
                                if (!quest.canAdvance()) {
                                    if (player.hero.isReady()) {
                                        // If both flags are still set, the turn to 4 (right) comes
                                        // after 3 (left) and so is the last one applied.
                                        if (leftHeld) {
                                            player.hero.turn((byte) 3);
                                        }
                                        if (rightHeld) {
                                            player.hero.turn((byte) 4);
                                        }
                                        player.hero.setAnimation((byte) 1);
                                        return;
                                    }
                                    if (leftHeld) {
                                        player.hero.setFacingLeft(true);
                                    }
                                    if (rightHeld) {
                                        player.hero.setFacingLeft(false);
                                    }
                                }
                            }
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Resets per-state fields and loads the images, animations and tables a state needs before it
     * is shown. The counter and petal effects are reset before the state-specific loading, and
     * player.enterState runs last, so it sees everything this switch has loaded.
     */
    public final void enterState(byte state) {
        comboCount = 0;
        loadPetalEffects(state);
        DataInputStream dataInputStream;
        switch (state) {
            case 1:
                musicButtonImage = loadImage("res_else", "music_button");
                musicTextImage = loadImage("res_else", "music_text");
                break;
            case 2:
                blinkTick = 0;
                coverIndex = 0;
                coverPhase = 0;
                // The stream is opened once and every image is read from it before it is closed.
                // Each image is loaded from the same open stream, so the stream must stay open
                // until the last image is read.
                dataInputStream = resourceLoader.openStream("res_cg.bmi");
                this.blackLineImage = loadImageFromStream(dataInputStream, "cg_blackline");
                this.coverImage = loadImageFromStream(dataInputStream, "cg_cover");
                this.coverEffImage = loadImageFromStream(dataInputStream, "cg_cover_eff");
                this.cgHillImage = loadImageFromStream(dataInputStream, "cg_hill");
                this.cgHillEffImage = loadImageFromStream(dataInputStream, "cg_hill_eff");
                this.cgHillManImage = loadImageFromStream(dataInputStream, "cg_hill_man");
                // The title image comes from StringUtil, not from the open stream.
                this.titleTextImage = StringUtil.loadImage("si");
                this.cgManImage = loadImageFromStream(dataInputStream, "cg_man");
                this.cgManBackImage = loadImageFromStream(dataInputStream, "cg_man_back");
                this.cgManNameImage = loadImageFromStream(dataInputStream, "cg_man_name");
                this.cgWomanImage = loadImageFromStream(dataInputStream, "cg_woman");
                this.cgWomanBackImage = loadImageFromStream(dataInputStream, "cg_woman_back");
                this.cgWomanNameImage = loadImageFromStream(dataInputStream, "cg_woman_name");
                resourceLoader.closeStream(dataInputStream);
                // Starts the cover track as this state is entered.
                playMidi("/sprite/ani_r_c.sprite");
                break;
            case 3:
                blinkTick = 0;
                animStage = 0;
                animStep = 0;
                // Only the black line is taken from res_cg here. The tutorial images come from
                // their own file below.
                blackLineImage = loadImage("res_cg", "cg_blackline");
                dataInputStream = resourceLoader.openStream("res_cg_tut.bmi");
                tutorialImage1 = loadImageFromStream(dataInputStream, "cg_tut01");
                tutorialImage2 = loadImageFromStream(dataInputStream, "cg_tut02");
                tutorialImage3 = loadImageFromStream(dataInputStream, "cg_tut03");
                tutorialImage4 = loadImageFromStream(dataInputStream, "cg_tut04");
                tutorialImage5 = loadImageFromStream(dataInputStream, "cg_tut05");
                tutorialImage6 = loadImageFromStream(dataInputStream, "cg_tut06");
                resourceLoader.closeStream(dataInputStream);
                // The first panel covers nearly the whole screen (10,10 sized 220x300) with type
                // 1. The six panels after it share one lower box at 10,185 sized 220x110. This
                // matches the six navigation images loaded above.
                tutorialText0 = new Animation((byte) 1, "/info_cg_tut_00.ugt", 10, 10, 220, 300, true);
                tutorialText1 = new Animation((byte) 0, "/info_cg_tut_01.ugt", 10, 185, 220, 110, true);
                tutorialText2 = new Animation((byte) 0, "/info_cg_tut_02.ugt", 10, 185, 220, 110, true);
                tutorialText3 = new Animation((byte) 0, "/info_cg_tut_03.ugt", 10, 185, 220, 110, true);
                tutorialText4 = new Animation((byte) 0, "/info_cg_tut_04.ugt", 10, 185, 220, 110, true);
                tutorialText5 = new Animation((byte) 0, "/info_cg_tut_05.ugt", 10, 185, 220, 110, true);
                tutorialText6 = new Animation((byte) 0, "/info_cg_tut_06.ugt", 10, 185, 220, 110, true);
                break;
            case 4:
                mainMenuIndex = 0;
                // The cursor starts on entry 1 (continue) when a saved game exists.
                if (GameState.recordStoreExists("ugame_project7_base")) {
                    mainMenuIndex = 1;
                }
                dataInputStream = resourceLoader.openStream("res_cg.bmi");
                blackLineImage = loadImageFromStream(dataInputStream, "cg_blackline");
                coverImage = loadImageFromStream(dataInputStream, "cg_cover");
                coverArrowImage = loadImageFromStream(dataInputStream, "cover_arrow");
                coverBackImage = loadImageFromStream(dataInputStream, "cover_back");
                coverCmdImage = loadImageFromStream(dataInputStream, "cover_cmd");
                coverTitleImage = loadImageFromStream(dataInputStream, "cover_title");
                resourceLoader.closeStream(dataInputStream);
                // Each cloud object gets five horizontal bands. Every band is screenHeight/3/3
                // tall, and band k starts at 20 + k*height; the shifts <<1 and <<2 mean *2 and *4.
                // For example, a 320-pixel screen gives a height of 35 (integer division, 320/3 =
                // 106, 106/3 = 35), so the bands start at 20, 55, 90, 125 and 160. The sixth
                // argument is different for each band. The last argument is the same inside each
                // object: 7 front, 6 middle, 4 back.
                petalsFront.setLayer(0, 0, 20, Screen.screenWidth, Screen.screenHeight / 3 / 3, -3, 7);
                petalsFront.setLayer(1, 0, 20 + (Screen.screenHeight / 3 / 3), Screen.screenWidth, Screen.screenHeight / 3 / 3, -1, 7);
                petalsFront.setLayer(2, 0, 20 + ((Screen.screenHeight / 3 / 3) << 1), Screen.screenWidth, Screen.screenHeight / 3 / 3, 1, 7);
                petalsFront.setLayer(3, 0, 20 + ((Screen.screenHeight / 3 / 3) * 3), Screen.screenWidth, Screen.screenHeight / 3 / 3, -2, 7);
                petalsFront.setLayer(4, 0, 20 + ((Screen.screenHeight / 3 / 3) << 2), Screen.screenWidth, Screen.screenHeight / 3 / 3, -4, 7);
                petalsMiddle.setLayer(0, 0, 20, Screen.screenWidth, Screen.screenHeight / 3 / 3, -2, 6);
                petalsMiddle.setLayer(1, 0, 20 + (Screen.screenHeight / 3 / 3), Screen.screenWidth, Screen.screenHeight / 3 / 3, -3, 6);
                petalsMiddle.setLayer(2, 0, 20 + ((Screen.screenHeight / 3 / 3) << 1), Screen.screenWidth, Screen.screenHeight / 3 / 3, -4, 6);
                petalsMiddle.setLayer(3, 0, 20 + ((Screen.screenHeight / 3 / 3) * 3), Screen.screenWidth, Screen.screenHeight / 3 / 3, -5, 6);
                petalsMiddle.setLayer(4, 0, 20 + ((Screen.screenHeight / 3 / 3) << 2), Screen.screenWidth, Screen.screenHeight / 3 / 3, -6, 6);
                petalsBack.setLayer(0, 0, 20, Screen.screenWidth, Screen.screenHeight / 3 / 3, -2, 4);
                petalsBack.setLayer(1, 0, 20 + (Screen.screenHeight / 3 / 3), Screen.screenWidth, Screen.screenHeight / 3 / 3, -2, 4);
                petalsBack.setLayer(2, 0, 20 + ((Screen.screenHeight / 3 / 3) << 1), Screen.screenWidth, Screen.screenHeight / 3 / 3, -4, 4);
                petalsBack.setLayer(3, 0, 20 + ((Screen.screenHeight / 3 / 3) * 3), Screen.screenWidth, Screen.screenHeight / 3 / 3, -3, 4);
                petalsBack.setLayer(4, 0, 20 + ((Screen.screenHeight / 3 / 3) << 2), Screen.screenWidth, Screen.screenHeight / 3 / 3, -2, 4);
                // The cover music is only restarted when battleState is not 2 and no player is
                // active. This keeps a track that is already playing from being started again on
                // return to the cover.
                if (battleState != 2 && activePlayer == null) {
                    playMidi("/sprite/ani_r_c.sprite");
                    resumeMusic();
                }
                break;
            case 5:
                // About and help use the same box (13,33 sized 202x265) and the same type 6, and
                // differ only in their text file.
                this.aboutGuide = new Animation((byte) 6, "/info_about.ugt", 13, 33, 202, 265, true);
                this.pageBackImage = loadImage("res_proper", "page_back");
                break;
            case 6:
                this.helpGuide = new Animation((byte) 6, "/info_help.ugt", 13, 33, 202, 265, true);
                break;
            case 9:
                saveButtonImage = loadImage("res_else", "save_button");
                saveTextImage = loadImage("res_else", "save_text");
                break;
            case 20:
                worldMapReady = false;
                // Six groups of map slots. Group 0 has one slot, and groups 1 to 5 have five slots
                // each. Every slot is an x,y pair.
                slotPositions = new int[6][][];
                slotPositions[0] = new int[1][2];
                slotPositions[0][0] = createPair(174, 69);
                slotPositions[1] = new int[5][2];
                slotPositions[1][0] = createPair(176, 95);
                slotPositions[1][1] = createPair(154, 99);
                slotPositions[1][2] = createPair(143, 116);
                slotPositions[1][3] = createPair(125, 92);
                slotPositions[1][4] = createPair(120, 114);
                slotPositions[2] = new int[5][2];
                slotPositions[2][0] = createPair(121, 163);
                slotPositions[2][1] = createPair(108, 179);
                slotPositions[2][2] = createPair(46, 197);
                slotPositions[2][3] = createPair(41, 175);
                slotPositions[2][4] = createPair(48, 156);
                slotPositions[3] = new int[5][2];
                slotPositions[3][0] = createPair(141, 32);
                slotPositions[3][1] = createPair(121, 36);
                slotPositions[3][2] = createPair(98, 35);
                slotPositions[3][3] = createPair(84, 54);
                slotPositions[3][4] = createPair(64, 44);
                slotPositions[4] = new int[5][2];
                slotPositions[4][0] = createPair(190, 116);
                slotPositions[4][1] = createPair(210, 130);
                slotPositions[4][2] = createPair(192, 150);
                slotPositions[4][3] = createPair(220, 160);
                slotPositions[4][4] = createPair(205, 185);
                slotPositions[5] = new int[5][2];
                slotPositions[5][0] = createPair(198, 217);
                slotPositions[5][1] = createPair(189, 242);
                slotPositions[5][2] = createPair(169, 271);
                slotPositions[5][3] = createPair(138, 270);
                slotPositions[5][4] = createPair(96, 268);
                // slotArrows has the same shape as slotPositions, one byte per slot. The two
                // arrays must keep the same group and slot counts, because entries are matched by
                // index.
                slotArrows = new byte[6][];
                slotArrows[0] = new byte[1];
                slotArrows[0][0] = 4;
                slotArrows[1] = new byte[5];
                slotArrows[1][0] = 9;
                slotArrows[1][1] = 6;
                slotArrows[1][2] = 6;
                slotArrows[1][3] = 7;
                slotArrows[1][4] = 4;
                slotArrows[2] = new byte[5];
                slotArrows[2][0] = 5;
                slotArrows[2][1] = 6;
                slotArrows[2][2] = 10;
                slotArrows[2][3] = 4;
                slotArrows[2][4] = 1;
                slotArrows[3] = new byte[5];
                slotArrows[3][0] = 8;
                slotArrows[3][1] = 6;
                slotArrows[3][2] = 6;
                slotArrows[3][3] = 6;
                slotArrows[3][4] = 3;
                slotArrows[4] = new byte[5];
                slotArrows[4][0] = 4;
                slotArrows[4][1] = 4;
                slotArrows[4][2] = 4;
                slotArrows[4][3] = 4;
                slotArrows[4][4] = 4;
                slotArrows[5] = new byte[5];
                slotArrows[5][0] = 4;
                slotArrows[5][1] = 4;
                slotArrows[5][2] = 5;
                slotArrows[5][3] = 6;
                slotArrows[5][4] = 3;
                worldMapBackImage = loadImage("res_map_world", "worldmap_back");
                worldMapArrowImage = loadImage("res_map_world", "worldmap_arrow");
                worldMapClewImage = loadImage("res_map_world", "worldmap_clew");
                worldMapButtonImage = loadImage("res_map_world", "worldmap_button");
                // Switches to the town track when the world map opens.
                playMidi("/music_town.mid");
                resumeMusic();
                break;
            case 22:
                pageBackImage = loadImage("res_proper", "page_back");
                break;
            case 30:
                initCount = 0;
                bannerImage = loadImage("res_else", "loading");
                // The bannerText is cleared so the loading screen starts without text from an
                // earlier load. initCount restarts at 0.
                bannerText = "";
                break;
            case 31:
                // The field plays the town track; the menu, the tutorial and the field release
                // their player as they are left, so a new one is built here.
                if (activePlayer == null) {
                    playMidi("/music_town.mid");
                }
                // Returning to state 31 resumes the music only if it is enabled and the player is
                // not in state 400, which the Player API defines as STARTED. activePlayer must be
                // non-null whenever musicOn is true, or this dereference fails.
                if (this.musicOn && activePlayer.getState() != Player.STARTED) {
                    resumeMusic();
                }
                break;
            case 32:
                // Three rows of 6, 5 and 6 buttons. cellRequirements and skillPointerOffsets below use the
                // same row lengths, and their entries are matched to these buttons by the same
                // [row][index].
                skillTexts = new Animation[3][];
                skillTexts[0] = new Animation[6];
                skillTexts[1] = new Animation[5];
                skillTexts[2] = new Animation[6];
                String jmData = "";
                // If the text file cannot be read, the error is printed and loading continues, so
                // the buttons are still created.
                try {
                    jmData = ResourceLoader.readText("/info_jm.ugt");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                for (int i = 0; i < skillTexts[0].length; i++) {
                    // The field keys are "[a0]" to "[a5]", "[b0]" to "[b4]" and "[c0]" to "[c5]".
                    // The letter picks the row and the number picks the index, and each field ends
                    // at "&".
                    skillTexts[0][i] = new Animation((byte) 3, StringUtil.extractSection(jmData, "[a" + i + "]", "&", 0), 31, 260, 180, 40, false);
                }
                for (int i = 0; i < skillTexts[1].length; i++) {
                    skillTexts[1][i] = new Animation((byte) 3, StringUtil.extractSection(jmData, "[b" + i + "]", "&", 0), 31, 260, 180, 40, false);
                }
                for (int i = 0; i < skillTexts[2].length; i++) {
                    skillTexts[2][i] = new Animation((byte) 3, StringUtil.extractSection(jmData, "[c" + i + "]", "&", 0), 31, 260, 180, 40, false);
                }
                // Each cell gets five values. The second value is -1 or the index of another cell
                // in the same row, and it is 0, 1, 3 or 4 throughout.
                this.cellRequirements = new int[3][][];
                this.cellRequirements[0] = new int[6][];
                this.cellRequirements[0][0] = createQuintuple(5, -1, 200, 1, 1);
                this.cellRequirements[0][1] = createQuintuple(6, 0, 300, 10, 2);
                this.cellRequirements[0][2] = createQuintuple(15, 1, 5000, 1, 1);
                this.cellRequirements[0][3] = createQuintuple(5, -1, 250, 10, 3);
                this.cellRequirements[0][4] = createQuintuple(10, 3, 500, 10, 4);
                this.cellRequirements[0][5] = createQuintuple(10, 4, 2000, 5, 10);
                this.cellRequirements[1] = new int[5][];
                this.cellRequirements[1][0] = createQuintuple(3, -1, 100, 1, 1);
                this.cellRequirements[1][1] = createQuintuple(4, 0, 200, 10, 2);
                this.cellRequirements[1][2] = createQuintuple(10, 1, 3000, 1, 1);
                this.cellRequirements[1][3] = createQuintuple(15, -1, 500, 10, 1);
                this.cellRequirements[1][4] = createQuintuple(15, 3, 2000, 10, 1);
                this.cellRequirements[2] = new int[6][];
                this.cellRequirements[2][0] = createQuintuple(1, -1, 50, 1, 1);
                this.cellRequirements[2][1] = createQuintuple(2, 0, 300, 10, 2);
                this.cellRequirements[2][2] = createQuintuple(15, 1, 5000, 1, 1);
                this.cellRequirements[2][3] = createQuintuple(12, -1, 1000, 1, 1);
                this.cellRequirements[2][4] = createQuintuple(20, 3, 3000, 10, 2);
                this.cellRequirements[2][5] = createQuintuple(45, 4, 4000, 10, 2);
                // Title and description lines are both set to 175 and 240 before this page is
                // drawn.
                quest.setTitleLines(175, 240);
                quest.setDescriptionLines(175, 240);
                // These images are read in one pass from res_proper before the stream is closed.
                // role_arm_lv is loaded afterwards from res_ui.
                dataInputStream = resourceLoader.openStream("res_proper.bmi");
                elseNumberGreenImage = loadImageFromStream(dataInputStream, "else_number_green");
                elseNumberRedImage = loadImageFromStream(dataInputStream, "else_number_red");
                itemArmUplevelImage = loadImageFromStream(dataInputStream, "item_arm_uplevel");
                itemBackImage = loadImageFromStream(dataInputStream, "item_back");
                categoryActiveImage = loadImageFromStream(dataInputStream, "item_box1_1");
                categoryInactiveImage = loadImageFromStream(dataInputStream, "item_box1_2");
                itemChooseArrowImage = loadImageFromStream(dataInputStream, "item_choose_arrow");
                itemCmdImage = loadImageFromStream(dataInputStream, "item_cmd");
                itemTextImage = loadImageFromStream(dataInputStream, "item_text");
                jmBackIconImage = loadImageFromStream(dataInputStream, "jm_back_icon");
                jmSkillArrowImage = loadImageFromStream(dataInputStream, "jm_skill_arrow");
                jmSkillTextImage = loadImageFromStream(dataInputStream, "jm_skill_text");
                nameTextImage = loadImageFromStream(dataInputStream, "name_text");
                pageBackImage = loadImageFromStream(dataInputStream, "page_back");
                bookTabActiveImage = loadImageFromStream(dataInputStream, "page_box1_1");
                bookTabInactiveImage = loadImageFromStream(dataInputStream, "page_box1_2");
                pageJmBackImage = loadImageFromStream(dataInputStream, "page_jm_back1");
                pageTextImage = loadImageFromStream(dataInputStream, "page_text");
                roleArmTextImage = loadImageFromStream(dataInputStream, "role_arm_text");
                roleDifficultyImage = loadImageFromStream(dataInputStream, "role_difficulty");
                roleTextImage = loadImageFromStream(dataInputStream, "role_text");
                resourceLoader.closeStream(dataInputStream);
                roleArmLevelImage = loadImage("res_ui", "role_arm_lv");
                // Each cell gets an x,y pair and a running number. The third value counts 0 to 16
                // across all 17 cells in row order, so it gives each cell a single flat index.
                this.skillPointerOffsets = new int[3][][];
                this.skillPointerOffsets[0] = new int[6][3];
                this.skillPointerOffsets[0][0] = createTriple(25, 115, 0);
                this.skillPointerOffsets[0][1] = createTriple(30, 141, 1);
                this.skillPointerOffsets[0][2] = createTriple(18, 161, 2);
                this.skillPointerOffsets[0][3] = createTriple(62, 46, 3);
                this.skillPointerOffsets[0][4] = createTriple(68, 64, 4);
                this.skillPointerOffsets[0][5] = createTriple(71, 90, 5);
                this.skillPointerOffsets[1] = new int[5][3];
                this.skillPointerOffsets[1][0] = createTriple(37, 71, 6);
                this.skillPointerOffsets[1][1] = createTriple(38, 103, 7);
                this.skillPointerOffsets[1][2] = createTriple(51, 112, 8);
                this.skillPointerOffsets[1][3] = createTriple(42, 48, 9);
                this.skillPointerOffsets[1][4] = createTriple(45, 7, 10);
                this.skillPointerOffsets[2] = new int[6][3];
                this.skillPointerOffsets[2][0] = createTriple(54, 86, 11);
                this.skillPointerOffsets[2][1] = createTriple(64, 122, 12);
                this.skillPointerOffsets[2][2] = createTriple(52, 174, 13);
                this.skillPointerOffsets[2][3] = createTriple(50, 32, 14);
                this.skillPointerOffsets[2][4] = createTriple(24, 35, 15);
                this.skillPointerOffsets[2][5] = createTriple(10, 70, 16);
                // The grid is 5 rows of 4. The cursor holds two coordinates. Both are rebuilt on
                // every entry, so no selection carries over from an earlier visit.
                this.grid = new int[5][4];
                this.cursor = new int[2];
                // Tab, page, frame and selection all start at 0 each time the page is entered.
                gridIndex = (byte) 0;
                activeTab = 0;
                this.firstVisibleRow = 0;
                frame = 0;
                bookTab = 0;
                break;
            case 33:
                systemMenuIndex = 0;
                systemTextImage = StringUtil.loadImage("system_text");
                systemChooseImage = loadImage("res_menu", "system_choose");
                break;
            case 35:
                // The shop loads its own set of images from res_proper. Several of them are the
                // same images state 32 loads, read into the same fields.
                dataInputStream = resourceLoader.openStream("res_proper.bmi");
                buyArrowImage = loadImageFromStream(dataInputStream, "buy_arrow");
                buyBsImage = loadImageFromStream(dataInputStream, "buy_bs");
                itemBackImage = loadImageFromStream(dataInputStream, "item_back");
                categoryActiveImage = loadImageFromStream(dataInputStream, "item_box1_1");
                categoryInactiveImage = loadImageFromStream(dataInputStream, "item_box1_2");
                itemChooseArrowImage = loadImageFromStream(dataInputStream, "item_choose_arrow");
                itemCmdImage = loadImageFromStream(dataInputStream, "item_cmd");
                itemTextImage = loadImageFromStream(dataInputStream, "item_text");
                jmSkillArrowImage = loadImageFromStream(dataInputStream, "jm_skill_arrow");
                pageBackImage = loadImageFromStream(dataInputStream, "page_back");
                shopTabActiveImage = loadImageFromStream(dataInputStream, "page_box2_1");
                shopTabInactiveImage = loadImageFromStream(dataInputStream, "page_box2_2");
                resourceLoader.closeStream(dataInputStream);
                // The shop resets the same grid and cursor as state 32, plus its own buy index,
                // buy page and cursor steps.
                this.grid = new int[5][4];
                this.cursor = new int[2];
                this.shopTab = (byte) 0;
                this.shopFocus = (byte) 0;
                this.firstVisibleRow = 0;
                frame = 0;
                this.cursorSteps = (byte) 0;
                shopItems = Actor2.SHOP_ITEMS;
                shopEquipment = Actor2.SHOP_EQUIPMENT;
                break;
            case 51:
                clearFrames = 0;
                clearImage = loadImage("res_else", "e_p_1_back");
                break;
            case 126:
                // The final screen uses an image from the tutorial file and a text panel at 10,205
                // sized 220x90.
                this.finalImage = loadImage("res_cg_tut", "cg_final");
                this.finalGuide = new Animation((byte) 0, "/info_cg_final.ugt", 10, 205, 220, 90, true);
                break;
            default:
                break;
        }
        player.enterState(state);
    }

    private Image townSkyImage;
    private Image townBamboo2Image;
    private Image townBamboo1Image;
    private Image townHouse1Image;
    private Image townHouse2Image;
    private Image townWellImage;
    private Image townGrass2Image;
    private Image townGrass1Image;
    private Image flag;
    private Image townMowImage;
    private Image townRailImage;
    private Image townClothesImage;
    private Image treeBackImage;
    private Image treeFrontImage;
    private Image treeFrontTopImage;
    private Image treeGrassImage;
    private Image cliffHillImage;
    private Image farLayer;
    private Image cliffStoneImage;
    private Image cliffTreeImage;
    private Image cliffBackImage;
    private Image cliffStone2Image;
    private Image cliffHill2Image;
    private Image cliffTree2Image;
    private Image precipiceBackImage;
    private Image precipiceHillImage;
    private Image precipiceJossImage;
    private Image strongholdBackImage;
    private Image strongholdTowerImage;
    private Image bossHpImage;
    private Image bossBoxImage;
    private Image bossNameImage;
    private int zoneTitleFrames;
    // Images used by the HUD and popups
    private Image bigNumberImage;
    private Image hitNumberImage;
    private Image criticalNumberImage;
    private Image hitTextImage;
    private Image hitEffectBackImage;
    private Image criticalEffectBackImage;
    private Image background;
    private Image barSprite;
    private Image autoIconImage;
    private Image arrowImage;
    private Image worldMapBackImage;
    public Image questTipsImage;
    private Image worldMapButtonImage;
    private Image worldMapArrowImage;
    private Image worldMapClewImage;
    private Image skillIconImage;
    private Image skillIconBlackImage;
    private Image moneyImage;
    public static Image backdrop;
    public Image elseNumberSystemImage;
    public byte[][][] levels;

    public byte[] ownedItems = new byte[0];
    public byte quickItem9;

    public static boolean isSceneLocked;

    private int cooldownA;
    private int cooldownB;
    private int cooldownC;
    private int cooldownD;

    /**
     * Drops the references held for a screen type so its images can be collected. Types without a
     * case, such as 8, do nothing. Several types reach the same pageBackImage field, so
     * releasing one type clears it for the others as well.
     */
    public final void releaseImages(byte type) {
        switch (type) {
            case 0:
                return;
            case 1:
                musicButtonImage = null;
                musicTextImage = null;
                return;
            case 2:
                blackLineImage = null;
                cgWomanImage = null;
                cgWomanBackImage = null;
                cgWomanNameImage = null;
                cgManImage = null;
                cgManBackImage = null;
                cgManNameImage = null;
                cgHillEffImage = null;
                cgHillManImage = null;
                titleTextImage = null;
                cgHillImage = null;
                coverImage = null;
                coverEffImage = null;
                petalImage = null;
                return;
            case 3:
                blackLineImage = null;
                tutorialImage1 = null;
                tutorialImage2 = null;
                tutorialImage3 = null;
                tutorialImage4 = null;
                tutorialImage5 = null;
                tutorialImage6 = null;

                // Each panel's release() is called before its reference is dropped. This assumes all
                // seven panels were created; a null panel throws before any of the rest are
                // cleared.
                tutorialText0.release();
                tutorialText1.release();
                tutorialText2.release();
                tutorialText3.release();
                tutorialText4.release();
                tutorialText5.release();
                tutorialText6.release();

                tutorialText0 = null;
                tutorialText1 = null;
                tutorialText2 = null;
                tutorialText3 = null;
                tutorialText4 = null;
                tutorialText5 = null;
                tutorialText6 = null;

                // Types 3, 4 and 31 also call releasePlayer() along with their images.
                releasePlayer();
                return;
            case 4:
                blackLineImage = null;
                coverImage = null;
                coverBackImage = null;
                coverCmdImage = null;
                coverTitleImage = null;
                coverArrowImage = null;
                petalImage = null;
                releasePlayer();
                return;
            case 5:
                pageBackImage = null;
                // Type 5 also passes release type 4 on to the player state.
                player.setState((byte) 4);
                return;
            case 6:
                pageBackImage = null;
                return;
            case 7:
                return;
            case 9:
                saveButtonImage = null;
                saveTextImage = null;
                return;
            case 20:
                worldMapBackImage = null;
                worldMapArrowImage = null;
                worldMapClewImage = null;
                worldMapButtonImage = null;
                return;
            case 22:
                pageBackImage = null;
                return;
            case 30:
                bannerImage = null;
                bannerText = null;
                return;
            case 31:
                releasePlayer();
                comboCount = 0;
                autoIconImage = null;
                arrowImage = null;
                questTipsImage = null;
                bossNameImage = null;
                bossHpImage = null;
                bossBoxImage = null;
                backdrop = null;
                barSprite = null;
                background = null;
                fightIconLeft = null;
                fightIconRight = null;
                skillIconImage = null;
                skillIconBlackImage = null;
                townSkyImage = null;
                townBamboo4Image = null;
                townBamboo3Image = null;
                townBamboo2Image = null;
                townBamboo1Image = null;
                townHouse1Image = null;
                townHouse2Image = null;
                townWellImage = null;
                townGrass2Image = null;
                townGrass1Image = null;
                flag = null;
                townMowImage = null;
                townRailImage = null;
                townClothesImage = null;
                treeBackImage = null;
                treeFrontImage = null;
                treeFrontTopImage = null;
                treeGrassImage = null;
                cliffCloudImage = null;
                cliffHillImage = null;
                farLayer = null;
                nearLayer = null;
                cliffStoneImage = null;
                cliffTreeImage = null;
                cliffBackImage = null;
                cliffStone2Image = null;
                cliffHill2Image = null;
                cliffTree2Image = null;

                precipiceJossImage = null;
                precipiceBackImage = null;
                precipiceHillImage = null;
                precipiceJossImage = null;
                strongholdBackImage = null;
                strongholdTowerImage = null;

                // The hero, the three forms and the skill effect each get release() before their
                // reference is nulled. A second type 31 release without a new load would throw on
                // these nulls.
                player.hero.release();
                player.hero = null;
                petalsFront = null;
                petalsBack = null;
                petalsMiddle = null;

                player.firstForm.release();
                player.firstForm = null;

                player.secondForm.release();
                player.secondForm = null;

                player.thirdForm.release();
                player.thirdForm = null;

                player.skillEffect.release();
                player.skillEffect = null;

                criticalEffectBackImage = null;
                hitTextImage = null;
                criticalNumberImage = null;
                bigNumberImage = null;
                hitNumberImage = null;
                moneyNumberImage = null;
                moneyImage = null;

                hitEffectBackImage = null;

                items.release();
                items = null;

                elseNumberSystemImage = null;

                for (int i = 0; i < player.objects.length; i++) {
                    player.objects[i].release();
                    player.objects[i] = null;
                }

                for (int i = 0; i < player.projectiles.length; i++) {
                    player.projectiles[i].release();
                    player.projectiles[i] = null;
                }

                // The orb and drop sprites are walked only when their counts are
                // positive, and only then set to null themselves. The object and projectile arrays keep their
                // length, with every element nulled.
                if (player.orbCount > 0) {
                    for (int i = 0; i < player.orbSprites.length; i++) {
                        player.orbSprites[i].release();
                        player.orbSprites[i] = null;
                    }
                    player.orbSprites = null;
                }

                if (player.dropCount > 0) {
                    for (int i = 0; i < player.dropSprites.length; i++) {
                        player.dropSprites[i].release();
                        player.dropSprites[i] = null;
                    }
                    player.dropSprites = null;
                }

                // The town scene 127 owns the NPCs, and every other scene owns the monsters. Only the
                // array that belongs to the current scene is released.
                switch (GameState.mapId) {
                    case 127:
                        for (int i = 0; i < player.npcs.length; i++) {
                            player.npcs[i].release();
                            player.npcs[i] = null;
                        }
                        break;
                    default:
                        for (int i = 0; i < player.monsters.length; i++) {
                            player.monsters[i].release();
                            player.monsters[i] = null;
                        }
                        break;
                }

                for (int i = 0; i < hudSlots.length; i++) {
                    hudSlots[i].release();
                    hudSlots[i] = null;
                }
                // hudSlots is static, so clearing it here drops the slots for every GameScreen
                // instance.
                hudSlots = null;
                GameState.detachCamera();

                return;
            case 32:
                roleTextImage = null;
                roleDifficultyImage = null;
                pageBackImage = null;
                pageJmBackImage = null;
                jmSkillTextImage = null;
                bookTabActiveImage = null;
                bookTabInactiveImage = null;
                pageTextImage = null;
                jmSkillArrowImage = null;
                jmBackIconImage = null;

                itemCmdImage = null;
                categoryActiveImage = null;
                categoryInactiveImage = null;
                itemTextImage = null;
                nameTextImage = null;
                itemArmUplevelImage = null;
                itemChooseArrowImage = null;

                itemBackImage = null;
                elseNumberGreenImage = null;
                elseNumberRedImage = null;
                roleArmLevelImage = null;
                roleArmTextImage = null;

                // The selection is reset before skillTexts is torn down, while the grid is still
                // filled in.
                resetSelection();

                // Every cell must be non-null. release() is called on each cell before the cell is
                // nulled, and then the whole grid is dropped.
                for (int i = 0; i < skillTexts.length; i++) {
                    for (int j = 0; j < skillTexts[i].length; j++) {
                        skillTexts[i][j].release();
                        skillTexts[i][j] = null;
                    }
                }

                skillTexts = null;
                cellRequirements = null;

                return;
            case 33:
                systemTextImage = null;
                systemChooseImage = null;
                return;
            case 35:
                itemCmdImage = null;
                categoryActiveImage = null;
                categoryInactiveImage = null;
                itemTextImage = null;

                pageBackImage = null;

                shopTabActiveImage = null;
                shopTabInactiveImage = null;
                buyArrowImage = null;
                buyBsImage = null;
                itemChooseArrowImage = null;
                jmSkillArrowImage = null;
                return;
            case 51:
                clearImage = null;
                return;
            case 126:
                finalImage = null;
                // finalGuide must exist here; it is nulled after release(), so a second type 126 release
                // throws.
                finalGuide.release();
                finalGuide = null;
                return;
        }
    }

    private void loadPetalEffects(byte type) {
        switch (type) {
            case 2:
            case 4:
                petalImage = loadImage("res_cg", "pariticle_petal_big");
                petalsFront = new CloudLayer((byte) 6, false);
                petalsFront.setImage(petalImage, 8);
                // The layer's area reaches 50 pixels past every screen edge, so petals can enter
                // and leave out of sight.
                petalsFront.setArea(-50, -50, Screen.width + 100, Screen.height + 100, 0);
                petalsFront.setParticles(100, 15, 1, 1000000, 25, 0, 0, 6463166);
                petalsFront.setRowCount(5);
                // The five rows are each one ninth of the screen height tall and start at 2/9,
                // 3/9, 4/9, 5/9 and 6/9 down the screen. With a height of 320, each row is 35 tall
                // and they start at 70, 105, 140, 175 and 210; the integer division drops the
                // remainder. The second-to-last argument is the row's drift, and it differs from
                // row to row.
                petalsFront.setupRow(0, 0, Screen.height / 3 / 3 << 1, Screen.width, Screen.height / 3 / 3, -3, 7);
                petalsFront.setupRow(1, 0, Screen.height / 3 / 3 * 3, Screen.width, Screen.height / 3 / 3, -1, 7);
                petalsFront.setupRow(2, 0, Screen.height / 3 / 3 << 2, Screen.width, Screen.height / 3 / 3, 1, 7);
                petalsFront.setupRow(3, 0, Screen.height / 3 / 3 * 5, Screen.width, Screen.height / 3 / 3, -2, 7);
                petalsFront.setupRow(4, 0, Screen.height / 3 / 3 * 6, Screen.width, Screen.height / 3 / 3, -4, 7);
                petalsMiddle = new CloudLayer((byte) 7, false);
                petalsMiddle.setImage(petalImage, 8);
                petalsMiddle.setArea(-50, -50, Screen.width + 100, Screen.height + 100, 0);
                petalsMiddle.setParticles(100, 15, 1, 1000000, 25, 0, 0, 6463166);
                petalsMiddle.setRowCount(5);
                petalsMiddle.setupRow(0, 0, Screen.height / 3 / 3 << 1, Screen.width, Screen.height / 3 / 3, -2, 6);
                petalsMiddle.setupRow(1, 0, Screen.height / 3 / 3 * 3, Screen.width, Screen.height / 3 / 3, -3, 6);
                petalsMiddle.setupRow(2, 0, Screen.height / 3 / 3 << 2, Screen.width, Screen.height / 3 / 3, -4, 6);
                petalsMiddle.setupRow(3, 0, Screen.height / 3 / 3 * 5, Screen.width, Screen.height / 3 / 3, -5, 6);
                petalsMiddle.setupRow(4, 0, Screen.height / 3 / 3 * 6, Screen.width, Screen.height / 3 / 3, -6, 6);
                petalsBack = new CloudLayer((byte) 8, false);
                petalsBack.setImage(petalImage, 8);
                petalsBack.setArea(-50, -50, Screen.width + 100, Screen.height + 100, 0);
                petalsBack.setParticles(100, 15, 1, 1000000, 25, 0, 0, 6463166);
                petalsBack.setRowCount(5);
                petalsBack.setupRow(0, 0, Screen.height / 3 / 3 << 1, Screen.width, Screen.height / 3 / 3, -2, 4);
                petalsBack.setupRow(1, 0, Screen.height / 3 / 3 * 3, Screen.width, Screen.height / 3 / 3, -2, 4);
                petalsBack.setupRow(2, 0, Screen.height / 3 / 3 << 2, Screen.width, Screen.height / 3 / 3, -4, 4);
                petalsBack.setupRow(3, 0, Screen.height / 3 / 3 * 5, Screen.width, Screen.height / 3 / 3, -3, 4);
                petalsBack.setupRow(4, 0, Screen.height / 3 / 3 * 6, Screen.width, Screen.height / 3 / 3, -2, 4);

                return;
        }
    }

    private void loadScene() {
        DataInputStream dataInputStream;
        // The first call only counts; the scene is loaded on a later call.
        if (initCount > 0) {
            // No case in loadPetalEffects matches 31, so this call sets up no cloud layers. Those
            // layers are built only for types 2 and 4.
            loadPetalEffects((byte) 31);
            player.defeated = false;

            zoneTitleFrames = 0;

            cutscene.setActive(false);

            items = new Actor2(player);

            autoIconImage = loadImage("res_ui", "ui_auto");
            backdrop = loadImage("res_hero", "hero_head");
            elseNumberSystemImage = loadImage("res_proper", "else_number_system");
            bigNumberImage = loadImage("res_ui", "ui_num_big");
            hitNumberImage = loadImage("res_ui", "ui_num_hit");
            criticalNumberImage = loadImage("res_ui", "ui_num_critical");
            hitTextImage = loadImage("res_ui", "ui_text_hit");
            moneyNumberImage = loadImage("res_ui", "ui_number_money");
            moneyImage = loadImage("res_ui", "ui_money");
            barSprite = loadImage("res_ui", "ui_game_hp");
            background = loadImage("res_ui", "ui_game_hp_number");
            arrowImage = loadImage("res_ui", "npc_dialogue");
            questTipsImage = loadImage("res_ui", "quest_tips");

            fightIconLeft = loadImage("res_ui", "ui_fight_icon_l");
            fightIconRight = loadImage("res_ui", "ui_fight_icon_r");

            skillIconImage = loadImage("res_proper", "jm_skill_icon");
            skillIconBlackImage = loadImage("res_proper", "jm_skill_icon_black");
            hitEffectBackImage = loadImage("res_ui", "eff_hit_back");
            criticalEffectBackImage = loadImage("res_effect", "eff_critical_back");

            player.resetFieldState();
            // Seventy slots are created, and only the indexes listed below are given an id.
            // Release type 31 walks every slot, so each slot must be non-null when that runs.
            hudSlots = new cursorSlot[70];
            for (int i = 0; i < hudSlots.length; i++) {
                hudSlots[i] = new cursorSlot();
            }
            hudSlots[47].load(47);
            hudSlots[6].load(6);
            hudSlots[45].load(45);
            hudSlots[46].load(46);

            hudSlots[4].load(4);
            hudSlots[5].load(5);
            hudSlots[36].load(36);
            hudSlots[50].load(50);
            // Slot 40 is set up only for scene 126.
            switch (GameState.mapId) {
                case 126:
                    hudSlots[40].load(40);
                    break;
            }

            player.loadWorld();
            switch (GameState.mapId) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    treeBackImage = loadImage("res_map_shulin", "map_tree1_back");
                    treeFrontImage = loadImage("res_map_shulin", "map_tree1_front");
                    treeFrontTopImage = loadImage("res_map_shulin", "map_tree1_front_top");
                    treeGrassImage = loadImage("res_map_shulin", "map_tree1_grass1");
                    break;
                // Scene 15 falls through into the 11 to 14 case. It loads the boss HUD images as
                // well as the precipice backdrop.
                case 15:
                    bossHpImage = loadImage("res_role_boss", "boss_hp");
                    bossBoxImage = loadImage("res_role_boss", "boss_box");
                    bossNameImage = loadImage("res_role_boss", "boss_name");
                case 11:
                case 12:
                case 13:
                case 14:
                    precipiceBackImage = loadImage("res_map_duantianya", "map_duantianya_back");
                    precipiceHillImage = loadImage("res_map_yougu", "map_precipice_hill");
                    precipiceJossImage = loadImage("res_map_yougu", "map_precipice_joss");
                    break;
                case 25:
                // Scenes 25 and 126 fall through into case 20, so they also get the boss HUD
                // images on top of the clifftop layers.
                case 126:
                    cliffCloudImage = loadImage("res_map_duantianya", "map_duantianya_cloud");
                    cliffHillImage = loadImage("res_map_duantianya", "map_duantianya_hill");
                    farLayer = loadImage("res_map_duantianya", "map_duantianya_sky1");
                    nearLayer = loadImage("res_map_duantianya", "map_duantianya_sky2");
                    cliffStoneImage = loadImage("res_map_duantianya", "map_duantianya_stone");
                    cliffTreeImage = loadImage("res_map_duantianya", "map_duantianya_tree");
                case 20:
                    bossHpImage = loadImage("res_role_boss", "boss_hp");
                    bossBoxImage = loadImage("res_role_boss", "boss_box");
                    bossNameImage = loadImage("res_role_boss", "boss_name");
                    break;
                case 21:
                case 22:
                case 23:
                case 24:
                    cliffBackImage = loadImage("res_map_duantianya", "map_duantianya_back");
                    treeGrassImage = loadImage("res_map_shulin", "map_tree1_grass1");
                    cliffStoneImage = loadImage("res_map_duantianya", "map_duantianya_stone");
                    cliffStone2Image = loadImage("res_map_duantianya", "map_duantianya_stone2");
                    cliffHill2Image = loadImage("res_map_duantianya", "map_duantianya_hill2");
                    cliffTree2Image = loadImage("res_map_duantianya", "map_duantianya_tree2");
                    break;
                // Scene 30 falls through into the 26 to 29 case. It loads the boss HUD images as
                // well as the stronghold layers.
                case 30:
                    bossHpImage = loadImage("res_role_boss", "boss_hp");
                    bossBoxImage = loadImage("res_role_boss", "boss_box");
                    bossNameImage = loadImage("res_role_boss", "boss_name");
                case 26:
                case 27:
                case 28:
                case 29:
                    strongholdBackImage = loadImage("res_map_shanzhai", "map_shanzhai_back");
                    strongholdTowerImage = loadImage("res_map_shanzhai", "map_shanzhai_tower");
                    break;
                case 127:
                    // The archive stream is opened before the town images are read and handed back
                    // to the loader after them. Every loadImage call for this town must stay
                    // between the open and the close.
                    dataInputStream = resourceLoader.openStream("res_map_cunzhuang.bmi");
                    townBamboo1Image = loadImage("res_map_cunzhuang", "map_town_bamboo1");
                    townBamboo2Image = loadImage("res_map_cunzhuang", "map_town_bamboo2");
                    townBamboo3Image = loadImage("res_map_cunzhuang", "map_town_bamboo3");
                    townBamboo4Image = loadImage("res_map_cunzhuang", "map_town_bamboo4");
                    townClothesImage = loadImage("res_map_cunzhuang", "map_town_clothes");
                    flag = loadImage("res_map_cunzhuang", "map_town_exit");
                    townGrass1Image = loadImage("res_map_cunzhuang", "map_town_gross1");
                    townGrass2Image = loadImage("res_map_cunzhuang", "map_town_gross2");
                    townHouse1Image = loadImage("res_map_cunzhuang", "map_town_house1");
                    townHouse2Image = loadImage("res_map_cunzhuang", "map_town_house2");
                    townMowImage = loadImage("res_map_cunzhuang", "map_town_mow");
                    townRailImage = loadImage("res_map_cunzhuang", "map_town_rall");
                    townSkyImage = loadImage("res_map_cunzhuang", "map_town_sky");
                    townWellImage = loadImage("res_map_cunzhuang", "map_town_well");
                    resourceLoader.closeStream(dataInputStream);
                    player.changeScene((byte) 127, true);
                    break;
                default:
                    break;
            }
            // Once everything is loaded, a ten-step fade of type 31 begins. Type 31 matches the
            // release branch that drops these resources.
            startTransition((byte) 31, (byte) 1, 0);
            return;
        }
        initCount++;
    }

    private void updateFrame() {
        input.requestPurchase();
        // In scene 126, once the cutscene is idle, the hero and the three forms get the left bound
        // 1092 together, and the cutscene's second sequence starts. This happens only when monsters
        // 3 to 7 are all gone, the hero stands at x 1980 or more and is ready, no form is in the
        // scene, and the hero's animation is 0 or 1. The other bounds are taken from the hero.
        if (GameState.mapId == 126 && !cutscene.isActive()) {
            boolean allEquipSlotsFree = true;
            for (int equipSlotIndex = 3; equipSlotIndex < 8; equipSlotIndex++) {
                if (player.monsters[equipSlotIndex].isAlive()) {
                    allEquipSlotsFree = false;
                }
            }
            if (allEquipSlotsFree && player.hero.x >= 1980 && player.hero.isReady() && !player.firstForm.isAlive() && !player.secondForm.isAlive() && !player.thirdForm.isAlive() && (player.hero.animation == 0 || player.hero.animation == 1)) {
                player.hero.resetState();
                player.hero.setBounds(1092, player.hero.boundRight, player.hero.boundTop, player.hero.boundBottom);
                player.firstForm.resetState();
                player.firstForm.setBounds(1092, player.hero.boundRight, player.hero.boundTop, player.hero.boundBottom);
                player.secondForm.resetState();
                player.secondForm.setBounds(1092, player.hero.boundRight, player.hero.boundTop, player.hero.boundBottom);
                player.thirdForm.resetState();
                player.thirdForm.setBounds(1092, player.hero.boundRight, player.hero.boundTop, player.hero.boundBottom);
                cutscene.startSequence(true, 1);
            }
        }
        player.playTime++;
        // The town dialogue plays only once. tipsShown[0] is set before the scene is shown, so later
        // frames skip it.
        if (!player.tipsShown[0] && GameState.mapId == 127) {
            player.tipsShown[0] = true;
            showScene("/dialogue/d_town.ugt", (byte) -1, 7);
        }
        painter.trigger((byte) 9);
        painter.trigger((byte) 10);
        player.updateActors();
        items.update();
        effects.update();
        // The cooldowns tick down and the automatic potion checks run only when the game is
        // neither paused nor busy, so both pause together. The counters stop at 0 and never go below it.
        if (!player.isPaused() && !player.isBusy()) {
            if (cooldownA > 0) {
                --cooldownA;
            }
            if (cooldownB > 0) {
                --cooldownB;
            }
            if (cooldownC > 0) {
                --cooldownC;
            }
            if (cooldownD > 0) {
                --cooldownD;
            }
            {
                player.regenerate();
                if (autoPotion >= 0) {
                    switch (autoPotion) {
                        case 0:
                        case 1:
                        case 2:
                            // Banners 0 to 2 fire when the hero's hp falls under one fifth of
                            // maxHp. For example, with maxHp at 500 the autoPotion fires once hp
                            // drops below 100. Banners 3 to 5 compare mp against maxMp the same way.
                            if (player.hero.hp < player.hero.maxHp / 5) {
                                items.useItem(autoPotion);
                            }
                            break;
                        case 3:
                        case 4:
                        case 5:
                            if (player.hero.mp < player.hero.maxMp / 5) {
                                items.useItem(autoPotion);
                            }
                            break;
                    }
                }
            }
        }
        if (!loading && !player.isBusy()) {
            cutscene.runStep();
        }
        if (GameState.isTownScene()) {
            // On each qualifying frame, every idle NPC has a 3 in 100 chance to get animation 23.
            // Only entry 0 marks npcGreetingPlayed.
            if (StringUtil.random(100) < 3 && player.npcs[1].animation == 0) {
                player.npcs[1].setAnimation((byte) 23);
            }
            if (StringUtil.random(100) < 3 && player.npcs[2].animation == 0) {
                player.npcs[2].setAnimation((byte) 23);
            }

            if (StringUtil.random(100) < 3 && player.npcs[3].animation == 0) {
                player.npcs[3].setAnimation((byte) 23);
            }

            if (StringUtil.random(100) < 3 && player.npcs[4].animation == 0) {
                player.npcs[4].setAnimation((byte) 23);
            }
            if (StringUtil.random(100) < 3 && player.npcs[0].animation == 0) {
                player.npcs[0].setAnimation((byte) 23);
                npcGreetingPlayed = true;
            }
            if (player.isNearNpc()) {
                // Action 24 is taken at most once while the hero is near an NPC. npcGreetingPlayed clears only when
                // the hero walks away. The 100-in-100 roll always passes, so only npcs[1].animation decides.
                if (!npcGreetingPlayed) {
                    switch (player.getNpcIndex()) {
                        case 1:
                            if (StringUtil.random(100) < 100 && player.npcs[1].animation == 0) {
                                player.npcs[1].setAnimation((byte) 24);
                                npcGreetingPlayed = true;
                            }
                            break;
                    }
                }
            } else {
                npcGreetingPlayed = false;
            }
        }

        // The death request is handled once: onDefeat(0) runs, deathPending is cleared, and defeated is set.
        if (player.deathPending) {
            player.onDefeat(0);
            player.deathPending = false;
            player.defeated = true;
        }

    }

    /**
     * Starts a fade. It sets loading, which keeps updateFrame from calling cutscene.runStep() until the fade
     * clears it. fadeStep restarts at 0 on every call, so calling this during a running fade
     * starts that fade over.
     */
    public final void startTransition(byte type, byte mode, int delay) {
        loading = true;
        fadeActive = true;
        this.delay = delay;
        fadeTargetState = type;
        fadeMode = mode;
        fadeStep = 0;
        // Mode 0 is a one-step cut. Modes 1 and 2 both run for ten steps. Any other mode leaves
        // fadeLength as it was.
        switch (mode) {
            case 0:
                fadeLength = 1;
                break;
            case 1:
                fadeLength = 10;
                break;
            case 2:
                fadeLength = 10;
                break;
        }
        return;
    }

    private void drawFade(Graphics graphics) {
        int alpha;
        // Alpha grows with each step while fading in and shrinks while fading out.
        if (fadeActive) {
            // While fading in, alpha climbs by 255 / fadeLength per step; with fadeLength 10 that
            // is 25 per step, so step 0 gives 1 and step 10 gives 251. The integer division means
            // alpha never quite reaches 255.
            alpha = 255 / fadeLength * fadeStep + 1;
        } else {
            // While fading out, the same slope runs backwards: with fadeLength 10, step 0 gives
            // 251 and step 10 gives 1. fadeLength is set only for modes 0, 1 and 2, so any other
            // mode leaves the previous length in place, or 0 on first use, which would divide by
            // zero here.
            alpha = 255 / fadeLength * (fadeLength - fadeStep) + 1;
        }
        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, alpha, 0);
    }

    public boolean isActive = false;
    private int mainSpawnDelay;
    private int secondSpawnDelay;
    private int arrowPulseOffset = 0;
    public static int sceneTick = 0;

    // Intro sequence: coverIndex selects the stage, coverPhase counts frames within it.
    private void paintIntro(Graphics graphics) {
        // Each frame first clears the whole screen to black. The first switch spawns particles for
        // stages 0 to 2 and 4. Stage 3 never spawns, so its layers only show particles that
        // already exist. The second switch draws the current stage and advances coverPhase.
        Painter.fillRect(graphics, 0, 0, Screen.width, Screen.height, 0);
        switch (coverIndex) {
            case 0:
            case 1:
            case 2:
                // The main layer spawns once every five frames: the counter runs 0 to 4 and spawns
                // when it passes 3, then resets.
                if (mainSpawnDelay > 3) {
                    petalsFront.spawn(Screen.width / 2 - 25 + StringUtil.random(100), Screen.height / 4, 25 + StringUtil.random(10));
                    mainSpawnDelay = 0;
                } else {
                    mainSpawnDelay++;
                }
                // With a threshold of 0 the second layer spawns every other frame. The third layer
                // below spawns two particles on every frame.
                if (secondSpawnDelay > 0) {
                    petalsMiddle.spawn(Screen.width / 2 - 100 + StringUtil.random(250), Screen.height / 4 - 10 + StringUtil.random(25), 70 + StringUtil.random(15));
                    secondSpawnDelay = 0;
                } else {
                    secondSpawnDelay++;
                }
                for (int i = 0; i < 2; i++) {
                    petalsBack.spawn(Screen.width / 2 - 100 + StringUtil.random(250), Screen.height / 3 - 10 + StringUtil.random(150), 10 + StringUtil.random(5));
                }
                break;
            // This is the same spawning as stages 0 to 2, but with fixed y bases of 40 and 30 in
            // place of screen fractions. It matches the spawning in drawCoverMenu.
            case 4:
                if (mainSpawnDelay > 3) {
                    petalsFront.spawn(Screen.width / 2 - 25 + StringUtil.random(100), 40, 25 + StringUtil.random(10));
                    mainSpawnDelay = 0;
                } else {
                    mainSpawnDelay++;
                }
                if (secondSpawnDelay > 0) {
                    petalsMiddle.spawn(Screen.width / 2 - 100 + StringUtil.random(250), 30 + StringUtil.random(25), 70 + StringUtil.random(15));
                    secondSpawnDelay = 0;
                } else {
                    secondSpawnDelay++;
                }
                for (int i = 0; i < 2; i++) {
                    petalsBack.spawn(Screen.width / 2 - 100 + StringUtil.random(250), 30 + StringUtil.random(150), 10 + StringUtil.random(5));
                }
                break;
            default:
                break;
        }
        switch (coverIndex) {
            case 0:
                // Music resumes only on the first frame of the intro. Stage 0 then runs 29 frames,
                // phases 0 to 28.
                if (coverPhase == 0) {
                    resumeMusic();
                }
                if (coverPhase == 28) {
                    // This stage and the ones below set coverPhase to -1 because the increment at
                    // the end of the case brings it back to 0 on the next frame.
                    coverPhase = -1;
                    coverIndex = 1;
                }
                drawLayers(graphics);
                coverPhase++;
                break;
            case 1:
                switch (coverPhase) {
                    // Phases 0 to 3 fade to white with alpha 63, 126, 189 and 255 (16777215 is
                    // 0xFFFFFF). Phases 4 to 6 fade back out over the new images.
                    case 0:
                        drawLayers(graphics);
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 63, 16777215);
                        break;
                    case 1:
                        drawLayers(graphics);
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 126, 16777215);
                        break;
                    case 2:
                        drawLayers(graphics);
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 189, 16777215);
                        break;
                    case 3:
                        drawLayers(graphics);
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 255, 16777215);
                        break;
                    case 4:
                        Painter.drawImage(graphics, cgManBackImage, -33, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgManImage, 0, 70);
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 189, 16777215);
                        break;
                    case 5:
                        Painter.drawImage(graphics, cgManBackImage, -33, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgManImage, -5, 70);
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 126, 16777215);
                        break;
                    case 6:
                        Painter.drawImage(graphics, cgManBackImage, -32, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgManImage, -10, 70);
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 63, 16777215);
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // The avatar creeps right 1 px per frame from -31. The arrow moves left 5
                        // px per frame: phase 7 gives -15 and phase 11 gives -35. From phase 12 it
                        // stays fixed at -45.
                        Painter.drawImage(graphics, cgManBackImage, -31 + (coverPhase - 7), 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgManImage, -10 - (coverPhase - 6) * 5, 70);
                        break;
                    case 12:
                        Painter.drawImage(graphics, cgManBackImage, -31 + (coverPhase - 7), 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgManImage, -45, 70);
                        // The button fades in over phases 12 and 13 with alpha 90 and 170. The
                        // default branch then holds it at 255 through phase 32.
                        drawImageAlpha(graphics, cgManNameImage, 171, 88, 90);
                        break;
                    case 13:
                        Painter.drawImage(graphics, cgManBackImage, -31 + (coverPhase - 7), 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgManImage, -45, 70);
                        drawImageAlpha(graphics, cgManNameImage, 171, 88, 170);
                        break;
                    case 33:
                        Painter.drawImage(graphics, cgManBackImage, -31 + (coverPhase - 7), 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgManImage, -45, 70);
                        drawImageAlpha(graphics, cgManNameImage, 171, 88, 255);
                        // Phases 33 to 35 fade to black. Phases 36 to 42 hold solid black. Phase
                        // 43 draws nothing and moves on to stage 2.
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 63, 0);
                        break;
                    case 34:
                        Painter.drawImage(graphics, cgManBackImage, -31 + (coverPhase - 7), 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgManImage, -45, 70);
                        drawImageAlpha(graphics, cgManNameImage, 171, 88, 255);
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 126, 0);
                        break;
                    case 35:
                        Painter.drawImage(graphics, cgManBackImage, -31 + (coverPhase - 7), 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgManImage, -45, 70);
                        drawImageAlpha(graphics, cgManNameImage, 171, 88, 255);
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 189, 0);
                        break;
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 255, 0);
                        break;
                    case 43:
                        coverPhase = -1;
                        coverIndex = 2;
                        break;
                    default:
                        Painter.drawImage(graphics, cgManBackImage, -31 + (coverPhase - 7), 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgManImage, -45, 70);
                        drawImageAlpha(graphics, cgManNameImage, 171, 88, 255);
                        break;
                }
                coverPhase++;
                break;
            case 2:
                switch (coverPhase) {
                    case 0:
                        // The name image slides left 1 px per frame. The frame image slides right
                        // 3 px per frame, reaching +27 at phase 9. From then on the +27 is
                        // hardcoded so the frame stops there.
                        Painter.drawImage(graphics, cgWomanBackImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgWomanImage, Screen.width - cgWomanImage.getWidth() + coverPhase * 3, 70);
                        // Stage 2 opens by fading in from black (189, 126, 63). The text image
                        // fades in during phases 7 to 9.
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 189, 0);
                        break;
                    case 1:
                        Painter.drawImage(graphics, cgWomanBackImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgWomanImage, Screen.width - cgWomanImage.getWidth() + coverPhase * 3, 70);
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 126, 0);
                        break;
                    case 2:
                        Painter.drawImage(graphics, cgWomanBackImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgWomanImage, Screen.width - cgWomanImage.getWidth() + coverPhase * 3, 70);
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 63, 0);
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        Painter.drawImage(graphics, cgWomanBackImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgWomanImage, Screen.width - cgWomanImage.getWidth() + coverPhase * 3, 70);
                        break;
                    case 7:
                        Painter.drawImage(graphics, cgWomanBackImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgWomanImage, Screen.width - cgWomanImage.getWidth() + coverPhase * 3, 70);
                        drawImageAlpha(graphics, cgWomanNameImage, 37, 83, 90);
                        break;
                    case 8:
                        Painter.drawImage(graphics, cgWomanBackImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgWomanImage, Screen.width - cgWomanImage.getWidth() + coverPhase * 3, 70);
                        drawImageAlpha(graphics, cgWomanNameImage, 37, 83, 170);
                        break;
                    case 9:
                        Painter.drawImage(graphics, cgWomanBackImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgWomanImage, Screen.width - cgWomanImage.getWidth() + coverPhase * 3, 70);
                        drawImageAlpha(graphics, cgWomanNameImage, 37, 83, 255);
                        break;
                    case 27:
                        Painter.drawImage(graphics, cgWomanBackImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgWomanImage, Screen.width - cgWomanImage.getWidth() + 27, 70);
                        drawImageAlpha(graphics, cgWomanNameImage, 37, 83, 255);
                        // Phases 27 to 30 fade to white.
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 63, 16777215);
                        break;
                    case 28:
                        Painter.drawImage(graphics, cgWomanBackImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgWomanImage, Screen.width - cgWomanImage.getWidth() + 27, 70);
                        drawImageAlpha(graphics, cgWomanNameImage, 37, 83, 255);
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 126, 16777215);
                        break;
                    case 29:
                        Painter.drawImage(graphics, cgWomanBackImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgWomanImage, Screen.width - cgWomanImage.getWidth() + 27, 70);
                        drawImageAlpha(graphics, cgWomanNameImage, 37, 83, 255);
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 189, 16777215);
                        break;
                    case 30:
                        Painter.drawImage(graphics, cgWomanBackImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgWomanImage, Screen.width - cgWomanImage.getWidth() + 27, 70);
                        drawImageAlpha(graphics, cgWomanNameImage, 37, 83, 255);
                        fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 255, 16777215);
                        // These bands must be drawn here. coverIndex becomes 3 on this same frame,
                        // so the band drawing after the switch, which skips stages 3 and 4, will
                        // not run.
                        drawTopBand(graphics, 70);
                        drawBottomBand(graphics, 103);
                        coverPhase = -1;
                        coverIndex = 3;
                        break;
                    default:
                        Painter.drawImage(graphics, cgWomanBackImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, cgWomanImage, Screen.width - cgWomanImage.getWidth() + 27, 70);
                        drawImageAlpha(graphics, cgWomanNameImage, 37, 83, 255);
                        break;
                }
                coverPhase++;
                break;
            case 3:
                // Stage 3 has two parts. Phases 0 to 97 animate the title reveal. Phases 98 to 121
                // hold a still frame. Phase 122 sets up stage 4.
                if (coverPhase < 98) {
                    switch (coverPhase) {
                        case 0:
                            // The cloud image drifts down 1 px every 4 frames: -40 at phase 0 and
                            // -16 at phase 97. The option image rises 1 px per frame. Both end
                            // exactly where the still frame draws them.
                            Painter.drawImage(graphics, cgHillEffImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, cgHillImage, 0, Screen.height - cgHillImage.getHeight() + 110 - coverPhase);
                            // Phases 0 to 2 finish the white fade begun in stage 2. From phase 3
                            // the top band shrinks 7 px per frame and the bottom band 10 px per
                            // frame, from 70/103 down to 0 at phase 12.
                            fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 189, 16777215);
                            drawTopBand(graphics, 70);
                            drawBottomBand(graphics, 103);
                            break;
                        case 1:
                            Painter.drawImage(graphics, cgHillEffImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, cgHillImage, 0, Screen.height - cgHillImage.getHeight() + 110 - coverPhase);
                            fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 126, 16777215);
                            drawTopBand(graphics, 70);
                            drawBottomBand(graphics, 103);
                            break;
                        case 2:
                            Painter.drawImage(graphics, cgHillEffImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, cgHillImage, 0, Screen.height - cgHillImage.getHeight() + 110 - coverPhase);
                            fillTranslucentRect(graphics, 0, 0, Screen.width, Screen.height, 63, 16777215);
                            drawTopBand(graphics, 70);
                            drawBottomBand(graphics, 103);
                            break;
                        case 3:
                            Painter.drawImage(graphics, cgHillEffImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, cgHillImage, 0, Screen.height - cgHillImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 63);
                            drawBottomBand(graphics, 90);
                            break;
                        case 4:
                            Painter.drawImage(graphics, cgHillEffImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, cgHillImage, 0, Screen.height - cgHillImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 56);
                            drawBottomBand(graphics, 80);
                            break;
                        case 5:
                            Painter.drawImage(graphics, cgHillEffImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, cgHillImage, 0, Screen.height - cgHillImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 49);
                            drawBottomBand(graphics, 70);
                            break;
                        case 6:
                            Painter.drawImage(graphics, cgHillEffImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, cgHillImage, 0, Screen.height - cgHillImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 42);
                            drawBottomBand(graphics, 60);
                            break;
                        case 7:
                            Painter.drawImage(graphics, cgHillEffImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, cgHillImage, 0, Screen.height - cgHillImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 35);
                            drawBottomBand(graphics, 50);
                            break;
                        case 8:
                            Painter.drawImage(graphics, cgHillEffImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, cgHillImage, 0, Screen.height - cgHillImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 28);
                            drawBottomBand(graphics, 40);
                            break;
                        case 9:
                            Painter.drawImage(graphics, cgHillEffImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, cgHillImage, 0, Screen.height - cgHillImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 21);
                            drawBottomBand(graphics, 30);
                            break;
                        case 10:
                            Painter.drawImage(graphics, cgHillEffImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, cgHillImage, 0, Screen.height - cgHillImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 14);
                            drawBottomBand(graphics, 20);
                            break;
                        case 11:
                            Painter.drawImage(graphics, cgHillEffImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, cgHillImage, 0, Screen.height - cgHillImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 7);
                            drawBottomBand(graphics, 10);
                            break;
                        default:
                            Painter.drawImage(graphics, cgHillEffImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, cgHillImage, 0, Screen.height - cgHillImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 0);
                            drawBottomBand(graphics, 0);
                            break;
                    }
                    // The title image is revealed in four quarters of width getWidth()/4, one
                    // quarter every 20 frames, at phases 16, 36, 56 and 76. For a 200 px title
                    // each quarter is 50 px, drawn at x 8, 58, 108 and 158. Each quarter fades in
                    // over two frames with alpha 85 then 170. From the following frame it is drawn
                    // opaque by drawImageRegion.
                    switch (coverPhase) {
                        case 16:
                            drawClippedImage(graphics, titleTextImage, 85, 8 + 0, 8, 0, 0, titleTextImage.getWidth() / 4, titleTextImage.getHeight());
                            break;
                        case 17:
                            drawClippedImage(graphics, titleTextImage, 170, 8 + 0, 8, 0, 0, titleTextImage.getWidth() / 4, titleTextImage.getHeight());
                            break;
                        default:
                            break;
                    }
                    if (coverPhase > 17) {
                        Painter.drawImageRegion(graphics, titleTextImage, 8 + 0, 8, 0, 0, titleTextImage.getWidth() / 4, titleTextImage.getHeight());
                    }
                    switch (coverPhase) {
                        case 36:
                            drawClippedImage(graphics, titleTextImage, 85, 8 + titleTextImage.getWidth() / 4, 8, titleTextImage.getWidth() / 4, 0, titleTextImage.getWidth() / 4,
                                    titleTextImage.getHeight());
                            break;
                        case 37:
                            drawClippedImage(graphics, titleTextImage, 170, 8 + titleTextImage.getWidth() / 4, 8, titleTextImage.getWidth() / 4, 0, titleTextImage.getWidth() / 4,
                                    titleTextImage.getHeight());
                            break;
                        default:
                            break;
                    }
                    if (coverPhase > 37) {
                        Painter.drawImageRegion(graphics, titleTextImage, 8 + titleTextImage.getWidth() / 4, 8, titleTextImage.getWidth() / 4, 0, titleTextImage.getWidth() / 4,
                                titleTextImage.getHeight());
                    }
                    switch (coverPhase) {
                        case 56:
                            drawClippedImage(graphics, titleTextImage, 85, 8 + (titleTextImage.getWidth() / 4 << 1), 8, titleTextImage.getWidth() / 4 << 1, 0,
                                    titleTextImage.getWidth() / 4, titleTextImage.getHeight());
                            break;
                        case 57:
                            drawClippedImage(graphics, titleTextImage, 170, 8 + (titleTextImage.getWidth() / 4 << 1), 8, titleTextImage.getWidth() / 4 << 1, 0,
                                    titleTextImage.getWidth() / 4, titleTextImage.getHeight());
                            break;
                        default:
                            break;
                    }
                    if (coverPhase > 57) {
                        Painter.drawImageRegion(graphics, titleTextImage, 8 + (titleTextImage.getWidth() / 4 << 1), 8, titleTextImage.getWidth() / 4 << 1, 0, titleTextImage.getWidth() / 4,
                                titleTextImage.getHeight());
                    }
                    switch (coverPhase) {
                        case 76:
                            drawClippedImage(graphics, titleTextImage, 85, 8 + titleTextImage.getWidth() / 4 * 3, 8, titleTextImage.getWidth() / 4 * 3, 0, titleTextImage.getWidth() / 4,
                                    titleTextImage.getHeight());
                            break;
                        case 77:
                            drawClippedImage(graphics, titleTextImage, 170, 8 + titleTextImage.getWidth() / 4 * 3, 8, titleTextImage.getWidth() / 4 * 3, 0, titleTextImage.getWidth() / 4,
                                    titleTextImage.getHeight());
                            break;
                        default:
                            break;
                    }
                    if (coverPhase > 77) {
                        Painter.drawImageRegion(graphics, titleTextImage, 8 + titleTextImage.getWidth() / 4 * 3, 8, titleTextImage.getWidth() / 4 * 3, 0, titleTextImage.getWidth() / 4,
                                titleTextImage.getHeight());
                    }
                    // The zero-height bands still draw the black edge lines at the top and bottom
                    // of the screen.
                    drawTopBand(graphics, 0);
                    drawBottomBand(graphics, 0);
                } else {
                    if (coverPhase < 122) {
                        // These positions repeat the final positions of the animation above: phase
                        // 97 gives cloud y -16 and option offset 110 - 97. This keeps the hold
                        // frame from jumping.
                        Painter.drawImage(graphics, cgHillEffImage, 0, -16);
                        Painter.drawImage(graphics, cgHillImage, 0, Screen.height - cgHillImage.getHeight() + 110 - 97);
                        drawImageAlpha(graphics, titleTextImage, 8, 8, 255);
                    } else {
                        // Particle rows are set up for stage 4. Each layer gets five rows starting
                        // at y 20, each screenHeight/3/3 tall. For a 320 px screen that is 35 px,
                        // giving rows at 20, 55, 90, 125 and 160. The last two arguments differ
                        // per row and per layer, so the three layers move differently.
                        Painter.drawImage(graphics, cgHillManImage, 0, 0);
                        coverPhase = -1;
                        coverIndex = 4;
                        petalsFront.setupRow(0, 0, 20, Screen.width, Screen.height / 3 / 3, -3, 7);
                        petalsFront.setupRow(1, 0, 20 + Screen.height / 3 / 3, Screen.width, Screen.height / 3 / 3, -1, 7);
                        petalsFront.setupRow(2, 0, 20 + (Screen.height / 3 / 3 << 1), Screen.width, Screen.height / 3 / 3, 1, 7);
                        petalsFront.setupRow(3, 0, 20 + Screen.height / 3 / 3 * 3, Screen.width, Screen.height / 3 / 3, -2, 7);
                        petalsFront.setupRow(4, 0, 20 + (Screen.height / 3 / 3 << 2), Screen.width, Screen.height / 3 / 3, -4, 7);
                        petalsMiddle.setupRow(0, 0, 20, Screen.width, Screen.height / 3 / 3, -2, 6);
                        petalsMiddle.setupRow(1, 0, 20 + Screen.height / 3 / 3, Screen.width, Screen.height / 3 / 3, -3, 6);
                        petalsMiddle.setupRow(2, 0, 20 + (Screen.height / 3 / 3 << 1), Screen.width, Screen.height / 3 / 3, -4, 6);
                        petalsMiddle.setupRow(3, 0, 20 + Screen.height / 3 / 3 * 3, Screen.width, Screen.height / 3 / 3, -5, 6);
                        petalsMiddle.setupRow(4, 0, 20 + (Screen.height / 3 / 3 << 2), Screen.width, Screen.height / 3 / 3, -6, 6);
                        petalsBack.setupRow(0, 0, 20, Screen.width, Screen.height / 3 / 3, -2, 4);
                        petalsBack.setupRow(1, 0, 20 + Screen.height / 3 / 3, Screen.width, Screen.height / 3 / 3, -2, 4);
                        petalsBack.setupRow(2, 0, 20 + (Screen.height / 3 / 3 << 1), Screen.width, Screen.height / 3 / 3, -4, 4);
                        petalsBack.setupRow(3, 0, 20 + Screen.height / 3 / 3 * 3, Screen.width, Screen.height / 3 / 3, -3, 4);
                        petalsBack.setupRow(4, 0, 20 + (Screen.height / 3 / 3 << 2), Screen.width, Screen.height / 3 / 3, -2, 4);
                    }
                    drawTopBand(graphics, 0);
                    drawBottomBand(graphics, 0);
                }
                // The layers are drawn after the bands here, so particles appear on top of the
                // bands in stage 3.
                drawLayers(graphics);
                coverPhase++;
                break;
            case 4:
                // The very first frame of stage 4 shows the effect image. Every later frame shows
                // the plain cover.
                if (coverPhase == 0) {
                    Painter.drawImage(graphics, coverEffImage, 0, 0);
                } else {
                    Painter.drawImage(graphics, coverImage, 0, 0);
                }
                drawLayers(graphics);
                drawTopBand(graphics, 0);
                drawBottomBand(graphics, 0);
                // The prompt appears only after 5 frames. Within the 6-frame cycle it is visible
                // for frames 0 to 2 and hidden for 3 to 5.
                if (coverPhase > 5) {
                    switch (promptBlinkCounter % 6) {
                        case 0:
                        case 1:
                        case 2:
                            Painter.drawText(graphics, "\u1ea4n ph\u00edm b\u1ea5t k\u00ec \u0111\u1ec3 ti\u1ebfp t\u1ee5c", Screen.width / 2, 265 - Screen.fontHeight / 2, 16777215, 0,
                                    Graphics.HCENTER | Graphics.TOP);
                            break;
                        default:
                            break;
                    }
                    promptBlinkCounter++;
                }
                coverPhase++;
                break;
            default:
                break;
        }
        // Stages 3 and 4 manage their own bands. Every other stage gets the full 70 px top and 103
        // px bottom bands, drawn over everything else.
        if (coverIndex != 3 && coverIndex != 4) {
            drawTopBand(graphics, 70);
            drawBottomBand(graphics, 103);
        }
        // The skip label appears only while input.firstRun is set, and only until the stage-4
        // prompt begins. It blinks on cycle frames 3 to 5 of its own counter, opposite to the
        // prompt's 0 to 2.
        if ((coverIndex != 4 || coverPhase <= 5) && input.firstRun) {
            switch (blinkTick % 6) {
                case 3:
                case 4:
                case 5:
                    Painter.drawText(graphics, "B\u1ecf qua", Screen.width, Screen.height - Screen.fontHeight, 16777215, 0, Graphics.TOP | Graphics.RIGHT);
                    break;
                default:
                    break;
            }
            blinkTick++;
        }
    }

    /**
     * Draw order is back to front: the third layer first, the main layer last on top.
     */
    private void drawLayers(Graphics graphics) {
        petalsBack.draw(graphics);
        petalsMiddle.draw(graphics);
        petalsFront.draw(graphics);
    }

    /**
     * Fills the top height pixels with black and places the edge line just below them. With height
     * 0, only the line is drawn.
     */
    private void drawTopBand(Graphics graphics, int height) {
        Painter.fillRect(graphics, 0, 0, Screen.width, height, 0);
        Painter.drawImage(graphics, blackLineImage, 0, height);
    }

    /**
     * This mirrors drawTopBand at the bottom. The line is drawn with a transform and placed
     * directly above the black fill.
     */
    private void drawBottomBand(Graphics graphics, int height) {
        Painter.fillRect(graphics, 0, Screen.height - height, Screen.width, height, 0);
        Painter.drawImageTransformed(graphics, blackLineImage, 0, Screen.height - height - blackLineImage.getHeight(), (byte) 6);
    }

    /**
     * Spawns particles exactly as intro stage 4 does, then draws the cover screen with a command
     * strip and two arrows.
     */
    private void drawCoverMenu(Graphics graphics) {
        if (mainSpawnDelay > 3) {
            petalsFront.spawn(Screen.width / 2 - 25 + StringUtil.random(100), 40, 25 + StringUtil.random(10));
            mainSpawnDelay = 0;
        } else {
            mainSpawnDelay++;
        }
        if (secondSpawnDelay > 0) {
            petalsMiddle.spawn(Screen.width / 2 - 100 + StringUtil.random(250), 30 + StringUtil.random(25), 70 + StringUtil.random(15));
            secondSpawnDelay = 0;
        } else {
            secondSpawnDelay++;
        }
        for (int i = 0; i < 2; i++) {
            petalsBack.spawn(Screen.width / 2 - 100 + StringUtil.random(250), 30 + StringUtil.random(150), 10 + StringUtil.random(5));
        }
        Painter.drawImage(graphics, coverImage, 0, 0);
        Painter.drawImage(graphics, coverBackImage, 21, 247);
        // coverCmdImage is a vertical strip of 7 equal frames, and mainMenuIndex picks one. For a
        // 140 px strip each frame is 20 px tall, so flag 2 starts at y 40. The flag must stay
        // within 0 to 6.
        Painter.drawImageRegion(graphics, coverCmdImage, 32, 252, 0, 0 + mainMenuIndex * coverCmdImage.getHeight() / 7, coverCmdImage.getWidth(), coverCmdImage.getHeight() / 7);
        // The two arrows flank the command frame and are vertically centred on it. They move
        // outward by arrowPulseOffset, mirroring each other.
        Painter.drawImageTransformed(graphics, coverArrowImage, 31 - coverArrowImage.getWidth() - arrowPulseOffset, 252 + coverCmdImage.getHeight() / 7 / 2 - coverArrowImage.getHeight() + 4, (byte) 4);
        Painter.drawImage(graphics, coverArrowImage, 31 + coverCmdImage.getWidth() + arrowPulseOffset - 2, 252 + coverCmdImage.getHeight() / 7 / 2 - coverArrowImage.getHeight() + 4);
        Painter.drawImage(graphics, coverTitleImage, 90, 42);
        drawLayers(graphics);
        // The offset cycles 0, 1, 2, 3, 0 and so on, so the arrows pulse 3 px.
        arrowPulseOffset++;
        if (arrowPulseOffset > 3) {
            arrowPulseOffset = 0;
        }
        drawTopBand(graphics, 0);
        drawBottomBand(graphics, 0);
    }

    /**
     * The caller gives screen coordinates. The global GameState offsets are added before drawing
     * frame 5 of effects.
     */
    public final void drawCursor(Graphics graphics, int x, int y) {
        effects.paintIcon(graphics, 5, x + GameState.cameraX, y + GameState.cameraY);
    }

    /**
     * Skips drawing when the image lies wholly off screen. The comparisons are inclusive, so an
     * image touching an edge is still drawn.
     */
    private static void drawImageIfVisible(Graphics graphics, Image image, int x, int y) {
        if (x + image.getWidth() >= 0 && x <= Screen.width && y + image.getHeight() >= 0 && y <= Screen.height) {
            Painter.drawImage(graphics, image, x, y);
        }
    }

    /**
     * Uses the same visibility test as drawImageIfVisible, but draws with transform 4.
     */
    private static void drawImageIfVisibleMirrored(Graphics graphics, Image image, int x, int y, byte clipMode) {
        if (x + image.getWidth() >= 0 && x <= Screen.width && y + image.getHeight() >= 0 && y <= Screen.height) {
            Painter.drawImageTransformed(graphics, image, x, y, (byte) 4);
        }
    }

    public boolean enabled;
    private int cloudOffset, farOffset;
    private int flagFrame;
    private static int cooldownNoticeFrames;
    private int questTimer, anchorX, anchorY;
    public static int recoveryTimer, comboFade;
    public byte stateId;
    public byte subStateId;
    public static boolean inputLocked, pendingTransition;

    /**
     * Paints one frame of the map scene, bottom to top: backdrop, tile map, foreground props,
     * effects and items, actors, text overlays, then the HUD. Later calls cover earlier ones, so
     * moving a call changes what ends up on top. Several counters here advance once per call, so
     * their speed follows the frame rate.
     */
    private void paintScene(final Graphics g) {
        // Must run before any drawing so every position read below belongs to the same frame.
        this.player.prepareFrame();
        // Breaking out of this block skips the water strip and the pillars at its end. Only maps
        // 25 and 126 leave the switch below with a plain break and so reach that strip.
        sceneDone:
        {
            // During a transition the scenery is drawn only while its scene is marked visible.
            // Otherwise the else branch blacks out the screen, but actors and HUD are still drawn
            // afterwards.
            if (!this.player.isTransitioning() || this.player.isTransitionSceneVisible()) {
                switch (GameState.mapId) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        Painter.fillRect(g, 0, 0, Screen.width, Screen.height, 0);
                        // Far layer scrolls at one tenth of the view speed for parallax. The +1
                        // covers the leftover part of the width, e.g. a 500 px map with 120 px
                        // tiles gives 500/120 + 1 = 5 tiles, 600 px.
                        for (int i = 0; i < GameState.map.getWidth() / treeBackImage.getWidth() + 1; ++i) {
                            Painter.drawImage(g, treeBackImage, i * treeBackImage.getWidth() - GameState.cameraX / 10, GameState.toScreenY(110));
                        }
                        for (int i = 0; i < GameState.map.getWidth() / treeFrontImage.getWidth() + 1; ++i) {
                            Painter.drawImage(g, treeFrontImage, GameState.toScreenX(0 + i * treeFrontImage.getWidth()), GameState.toScreenY(96));
                        }
                        for (int i = 0; i < GameState.map.getWidth() / treeFrontTopImage.getWidth() + 1; ++i) {
                            Painter.drawImage(g, treeFrontTopImage, GameState.toScreenX(0 + i * treeFrontTopImage.getWidth()), GameState.toScreenY(0));
                            Painter.drawImage(g, treeFrontTopImage, GameState.toScreenX(0 + i * treeFrontTopImage.getWidth()), GameState.toScreenY(48));
                        }
                        break;
                    }

                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15: {
                        drawImageIfVisible(g, precipiceBackImage, 0, 16);
                        switch (GameState.mapId) {
                            case 12: {
                                drawImageIfVisible(g, precipiceHillImage, GameState.toScreenX(448), GameState.toScreenY(64));
                                break;
                            }
                        }
                        break;
                    }

                    case 21:
                    case 22:
                    case 23:
                    case 24: {
                        drawImageIfVisible(g, cliffBackImage, 0, 0);
                        switch (GameState.mapId) {
                            case 21: {
                                drawImageIfVisibleMirrored(g, cliffHill2Image, GameState.toScreenX(GameState.map.getWidth() - cliffHill2Image.getWidth()),
                                        GameState.toScreenY(30), (byte) 4);
                                drawImageIfVisible(g, cliffTree2Image, GameState.toScreenX(150), GameState.toScreenY(105));
                                drawImageIfVisible(g, cliffStone2Image,
                                        GameState.toScreenX(GameState.map.getWidth() - cliffStone2Image.getWidth() - 60),
                                        GameState.toScreenY(60));
                                drawImageIfVisible(g, cliffStone2Image,
                                        GameState.toScreenX(GameState.map.getWidth() - cliffStone2Image.getWidth() + 150),
                                        GameState.toScreenY(60));
                                break;
                            }

                            case 22: {
                                drawImageIfVisibleMirrored(g, cliffHill2Image, GameState.toScreenX(GameState.map.getWidth() - cliffHill2Image.getWidth()),
                                        GameState.toScreenY(94), (byte) 4);
                                drawImageIfVisible(g, cliffTree2Image, GameState.toScreenX(50), GameState.toScreenY(105));
                                drawImageIfVisible(g, cliffStone2Image,
                                        GameState.toScreenX(GameState.map.getWidth() - cliffStone2Image.getWidth() - 60 - 600),
                                        GameState.toScreenY(-4));
                                drawImageIfVisible(g, cliffStone2Image,
                                        GameState.toScreenX(GameState.map.getWidth() - cliffStone2Image.getWidth() - 60 - 400),
                                        GameState.toScreenY(-4));
                                break;
                            }

                            case 23: {
                                drawImageIfVisibleMirrored(g, cliffHill2Image, GameState.toScreenX(GameState.map.getWidth() - cliffHill2Image.getWidth()),
                                        GameState.toScreenY(94), (byte) 4);
                                drawImageIfVisible(g, cliffHill2Image, GameState.toScreenX(120), GameState.toScreenY(30));
                                drawImageIfVisible(g, cliffStone2Image,
                                        GameState.toScreenX(-70),
                                        GameState.toScreenY(-4));
                                drawImageIfVisible(g, cliffTree2Image, GameState.toScreenX(GameState.map.getWidth() / 2 + 420), GameState.toScreenY(105));
                                break;
                            }

                            case 24: {
                                drawImageIfVisible(g, cliffStone2Image, GameState.toScreenX(-70), GameState.toScreenY(60));
                                drawImageIfVisible(g, cliffStone2Image, GameState.toScreenX(-70) + 200, GameState.toScreenY(60));
                                drawImageIfVisible(g, cliffStone2Image, GameState.toScreenX(-70) + 400, GameState.toScreenY(60));
                                drawImageIfVisible(g, cliffStone2Image, GameState.toScreenX(GameState.map.getWidth() - cliffStone2Image.getWidth() + 70) - 200, GameState.toScreenY(60));
                                drawImageIfVisible(g, cliffStone2Image, GameState.toScreenX(GameState.map.getWidth() - cliffStone2Image.getWidth() + 70), GameState.toScreenY(60));
                                drawImageIfVisible(g, cliffTree2Image, GameState.toScreenX(GameState.map.getWidth() / 2 - 200), GameState.toScreenY(41));
                                drawImageIfVisible(g, cliffTree2Image, GameState.toScreenX(GameState.map.getWidth() / 2 + 200), GameState.toScreenY(41));
                                break;
                            }
                        }
                        break;
                    }

                    case 25:
                    case 126: {
                        // two scrolling layers, the near one moves twice as fast
                        for (int i = 0; i < GameState.map.getWidth() / farLayer.getWidth() + 2; ++i) {
                            drawImageIfVisible(g, farLayer,
                                    GameState.toScreenX(i * farLayer.getWidth()) - farOffset,
                                    GameState.toScreenY(0));
                        }
                        for (int i = 0; i < GameState.map.getWidth() / nearLayer.getWidth() + 2; ++i) {
                            drawImageIfVisible(g, nearLayer,
                                    GameState.toScreenX(i * nearLayer.getWidth()) - nearOffset,
                                    GameState.toScreenY(farLayer.getHeight()));
                        }
                        // Offsets wrap at one tile width. Because the tiles repeat, the jump back
                        // to 0 is seamless.
                        ++farOffset;
                        if (farOffset >= farLayer.getWidth()) {
                            farOffset = 0;
                        }
                        nearOffset += 2;
                        if (nearOffset >= nearLayer.getWidth()) {
                            nearOffset = 0;
                        }
                        switch (GameState.mapId) {
                            case 25: {
                                drawImageIfVisibleMirrored(g, cliffHillImage,
                                        GameState.toScreenX(GameState.map.getWidth() - cliffHillImage.getWidth()),
                                        GameState.toScreenY(200 - cliffHillImage.getHeight()), (byte) 4);
                                break;
                            }

                            case 126: {
                                drawImageIfVisibleMirrored(g, cliffHillImage,
                                        GameState.toScreenX(GameState.map.getWidth() - cliffHillImage.getWidth()),
                                        GameState.toScreenY(200 - cliffHillImage.getHeight()), (byte) 4);
                                break;
                            }
                        }
                        // The cliffTreeImage is drawn after the hill for both maps 25 and 126.
                        drawImageIfVisible(g, cliffTreeImage, GameState.toScreenX(380), GameState.toScreenY(204 - cliffTreeImage.getHeight()));
                        break;
                    }

                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30: {
                        Painter.fillRect(g, 0, 0, Screen.width, Screen.height, 11598586);
                        for (int i = 0; i < GameState.map.getWidth() / strongholdBackImage.getWidth() + 1; ++i) {
                            drawImageIfVisible(g, strongholdBackImage, i * strongholdBackImage.getWidth() - GameState.cameraX / 10, GameState.toScreenY(140) - strongholdBackImage.getHeight());
                        }

                        switch (GameState.mapId) {
                            case 26:
                            case 27:
                            case 28:
                            case 29: {
                                final int[] towerXs = {400, 590, 780, 970, 1160, 1350, 1540};
                                // The towers all share the same baseline,
                                // y 140 minus the image height.
                                for (int i = 0; i < towerXs.length; ++i) {
                                    drawImageIfVisible(g, strongholdTowerImage, GameState.toScreenX(towerXs[i]), GameState.toScreenY(140) - strongholdTowerImage.getHeight());
                                }
                                break;
                            }
                        }
                        break;
                    }

                    case 127: {
                        Painter.fillRect(g, 0, 0, Screen.width, Screen.height, 10878106);
                        for (int i = 0; i < GameState.map.getWidth() / townSkyImage.getWidth() + 1; ++i) {
                            // The strip positions use toScreenX(0) plus i widths, so the strip
                            // scrolls with the map, unlike the parallax layers.
                            drawImageIfVisible(g, townSkyImage, GameState.toScreenX(0) + i * townSkyImage.getWidth(), GameState.toScreenY(29));
                        }
                        final int[][] array = {{253, 165}, {419, 105}, {507, 167}, {595, 170}, {809, 139}};
                        for (int j = 0; j < array.length; ++j) {
                            drawImageIfVisible(g, townBamboo4Image, GameState.toScreenX(array[j][0]), GameState.toScreenY(array[j][1]));
                        }
                        // each bamboo clump is drawn twice, the second copy mirrored next to the first
                        final int[][] bamboo3Positions = {{26, 62}, {279, 80}, {360, 84}, {525, 78}, {619, 78}, {535, 79}, {902, 78}, {835, 79}};
                        for (int k = 0; k < bamboo3Positions.length; ++k) {
                            drawImageIfVisible(g, townBamboo3Image, GameState.toScreenX(bamboo3Positions[k][0]), GameState.toScreenY(bamboo3Positions[k][1]));
                            drawImageIfVisibleMirrored(g, townBamboo3Image, GameState.toScreenX(bamboo3Positions[k][0] + townBamboo3Image.getWidth()), GameState.toScreenY(bamboo3Positions[k][1]), (byte) 4);
                        }
                        final int[][] bamboo2Positions = {{-45, 32}, {104, 32}, {183, 32}, {295, 32}, {440, 30}, {515, 32}, {611, 32}, {718, 49}, {890, 32}};
                        for (int k = 0; k < bamboo2Positions.length; ++k) {
                            drawImageIfVisible(g, townBamboo2Image, GameState.toScreenX(bamboo2Positions[k][0]), GameState.toScreenY(bamboo2Positions[k][1]));
                            drawImageIfVisibleMirrored(g, townBamboo2Image, GameState.toScreenX(bamboo2Positions[k][0] + townBamboo2Image.getWidth()), GameState.toScreenY(bamboo2Positions[k][1]), (byte) 4);
                        }
                        break;
                    }
                }
                // The tile map is drawn after the backdrops and before the foreground props below,
                // so props overlap the tiles.
                GameState.map.paint(g);
                switch (GameState.mapId) {
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15: {
                        switch (GameState.mapId) {
                            case 11: {
                                for (int i = 0; i < 4; ++i) {
                                    drawImageIfVisible(g, precipiceJossImage, GameState.toScreenX(16) + i * (this.precipiceJossImage.getWidth() + 27),
                                            GameState.toScreenY(156) - precipiceJossImage.getHeight());
                                }
                                for (int i = 0; i < 5; ++i) {
                                    drawImageIfVisible(g, precipiceJossImage, GameState.toScreenX(632) + i * (this.precipiceJossImage.getWidth() + 64),
                                            GameState.toScreenY(156) - precipiceJossImage.getHeight());
                                }
                                break;
                            }

                            case 12: {
                                for (int i = 0; i < 2; ++i) {
                                    // (i + i) leaves a gap of one slot between the two statues:
                                    // slot 0 and slot 2.
                                    drawImageIfVisible(g, precipiceJossImage, GameState.toScreenX(16) + (i + i) * (this.precipiceJossImage.getWidth() + 27),
                                            GameState.toScreenY(156) - precipiceJossImage.getHeight());
                                }
                                break;
                            }
                        }
                        // Ends the scene here, so these maps get no water strip.
                        break sceneDone;
                    }

                    case 21:
                    case 22:
                    case 23:
                    case 24: {
                        switch (GameState.mapId) {
                            case 21: {
                                drawImageIfVisible(g, this.cliffStoneImage, GameState.toScreenX(340), GameState.toScreenY(170));
                                break;
                            }

                            case 22: {
                                drawImageIfVisible(g, this.cliffStoneImage, GameState.toScreenX(240), GameState.toScreenY(106));
                                break;
                            }

                            case 23: {
                                drawImageIfVisible(g, this.cliffStoneImage, GameState.toScreenX(GameState.map.getWidth() / 2 + 540), GameState.toScreenY(170));
                                break;
                            }

                            case 24: {
                                drawImageIfVisible(g, this.cliffStoneImage,
                                        GameState.toScreenX(GameState.map.getWidth() / 2 - this.cliffStoneImage.getWidth() / 2),
                                        GameState.toScreenY(106));
                                drawImageIfVisible(g, this.cliffStoneImage, GameState.toScreenX(GameState.map.getWidth() / 2 + 600), GameState.toScreenY(170));
                                drawImageIfVisible(g, this.cliffStoneImage, GameState.toScreenX(GameState.map.getWidth() / 2 + 790), GameState.toScreenY(170));
                                break;
                            }
                        }
                        break sceneDone;
                    }

                    // Map 25 adds nothing here and falls through to the water strip after the
                    // switch.
                    case 25:
                        break;

                    // Map 126 draws the onward arrow, then also falls through to the water strip.
                    case 126: {
                        if (!this.cutscene.isActive()) {
                            // point onward once monsters 3..7 are all gone
                            boolean allCleared = true;
                            // Reads monsters 3 to 7 by index, so on this map the monster array
                            // must hold at least 8 entries.
                            for (int monsterIndex = 3; monsterIndex < 8; ++monsterIndex) {
                                if (this.player.monsters[monsterIndex].isAlive()) {
                                    allCleared = false;
                                }
                            }
                            if (allCleared) {
                                this.effects.paintIcon(g, 18, GameState.cameraX + Screen.width - 60, GameState.cameraY + Screen.height / 3);
                            }
                        }
                        break;
                    }

                    case 127: {
                        // Tiles step by three quarters of their width, so each one overlaps the
                        // previous by a quarter. Example: 40 px tiles step 30 px, and a 900 px map
                        // needs 900/30 + 1 = 31 of them.
                        for (int i = 0; i < GameState.map.getWidth() / (townGrass2Image.getWidth() - townGrass2Image.getWidth() / 4) + 1; ++i) {
                            drawImageIfVisible(g, townGrass2Image, GameState.toScreenX(0) + i * (townGrass2Image.getWidth() - townGrass2Image.getWidth() / 4), GameState.toScreenY(200));
                        }
                        for (int i = 0; i < GameState.map.getWidth() / (townGrass1Image.getWidth() - townGrass1Image.getWidth() / 4) + 1; ++i) {
                            drawImageIfVisible(g, townGrass1Image, GameState.toScreenX(0) + i * (townGrass1Image.getWidth() - townGrass1Image.getWidth() / 4), GameState.toScreenY(213));
                        }
                        final int[][] bamboo1Positions = {{-92, 23}, {97, 29}, {132, 28}, {250, 28}, {407, 28}, {509, 28}, {610, 28}, {678, 28}, {819, 28}, {638, 28}};
                        for (int l = 0; l < bamboo1Positions.length; ++l) {
                            drawImageIfVisible(g, townBamboo1Image, GameState.toScreenX(bamboo1Positions[l][0]), GameState.toScreenY(bamboo1Positions[l][1]));
                        }
                        drawImageIfVisible(g, townHouse1Image, GameState.toScreenX(13), GameState.toScreenY(135));
                        drawImageIfVisible(g, townHouse2Image, GameState.toScreenX(383), GameState.toScreenY(145));
                        drawImageIfVisible(g, townWellImage, GameState.toScreenX(622), GameState.toScreenY(187));
                        // The flag shifts 0, 3 or 6 px to the right, moving one step per frame and
                        // repeating every three frames.
                        drawImageIfVisible(g, flag, GameState.toScreenX(907) + flagFrame * 3, GameState.toScreenY(179));
                        ++flagFrame;
                        if (flagFrame > 2) {
                            flagFrame = 0;
                        }
                        drawImageIfVisible(g, townMowImage, GameState.toScreenX(813), GameState.toScreenY(199));
                        drawImageIfVisible(g, townMowImage, GameState.toScreenX(785), GameState.toScreenY(202));
                        drawImageIfVisible(g, townMowImage, GameState.toScreenX(824), GameState.toScreenY(206));
                        drawImageIfVisible(g, townMowImage, GameState.toScreenX(244), GameState.toScreenY(206));
                        drawImageIfVisible(g, townClothesImage, GameState.toScreenX(535), GameState.toScreenY(210));
                        final int[][] railPositions = {{225, 234}, {263, 234}, {301, 234}, {770, 234}, {808, 234}, {846, 234}, {884, 234}};
                        for (int i = 0; i < railPositions.length; ++i) {
                            drawImageIfVisible(g, townRailImage, GameState.toScreenX(railPositions[i][0]), GameState.toScreenY(railPositions[i][1]));
                        }
                        break sceneDone;
                    }

                    default:
                        // Maps not listed above get no props and no water strip, but their tile
                        // map was still drawn.
                        break sceneDone;
                }
                // scrolling water along the bottom of the map (maps 25 and 126)
                for (int i = 0; i < GameState.map.getWidth() / cliffCloudImage.getWidth() + 2; ++i) {
                    drawImageIfVisible(g, cliffCloudImage, GameState.toScreenX(i * cliffCloudImage.getWidth()) - cloudOffset,
                            GameState.toScreenY(GameState.map.getHeight() - cliffCloudImage.getHeight()));
                }
                // Water moves 5 px per frame, faster than the other layers, and wraps at one tile
                // width.
                cloudOffset += 5;
                if (cloudOffset >= cliffCloudImage.getWidth()) {
                    cloudOffset = 0;
                }
                drawImageIfVisible(g, cliffStoneImage, GameState.toScreenX(100),
                        GameState.toScreenY(195 - cliffStoneImage.getHeight()));
                drawImageIfVisible(g, cliffStoneImage, GameState.toScreenX(540),
                        GameState.toScreenY(195 - cliffStoneImage.getHeight()));
            }
            else {
                // Screen is cleared to the fill colour 0 while the scene is hidden during a
                // transition.
                Painter.fillRect(g, 0, 0, Screen.width, Screen.height, 0);
            }
        }
        // The counts only guard the loops. When a count is above zero, every slot of the array is
        // painted and each sprite decides for itself whether it shows.
        if (this.player.orbCount > 0) {
            for (int i = 0; i < this.player.orbSprites.length; ++i) {
                this.player.orbSprites[i].paint(g);
            }
        }
        if (this.player.dropCount > 0) {
            for (int i = 0; i < this.player.dropSprites.length; ++i) {
                this.player.dropSprites[i].paint(g);
            }
        }
        this.effects.paint(g);
        switch (GameState.mapId) {
            case 127: {
                for (int i = 0; i < this.player.npcs.length; ++i) {
                    this.player.npcs[i].paint(g);
                }
                // The guide arrow sits above the nearest talkable NPC's head. nearNpcIndex is
                // called three times, so it has to return the same index within one frame.
                if (this.player.hasNpcToTalk()) {
                    Painter.drawImageTransformed(g, arrowImage, GameState.toScreenX(player.npcs[player.getNpcIndex()].x) + 5, GameState.toScreenY(player.npcs[player.getNpcIndex()].y - this.player.npcs[player.getNpcIndex()].height) - 3, (byte) 4);
                }
                break;
            }

            default: {
                for (int i = 0; i < this.player.monsters.length; ++i) {
                    // The level label and bar are drawn only when the label's anchor lies fully on
                    // screen. They never appear on map 126 or for monsters with hideLabel set.
                    if (this.player.monsters[i].isAlive() && this.showLevels && GameState.mapId != 126 && !this.player.monsters[i].hideLabel && GameState.toScreenX(this.player.monsters[i].x) >= 0 && GameState.toScreenX(this.player.monsters[i].x) <= Screen.width && GameState.toScreenY(this.player.monsters[i].y) - player.monsters[i].height - Screen.fontHeight >= 0 && GameState.toScreenY(this.player.monsters[i].y) - player.monsters[i].height - Screen.fontHeight <= Screen.height) {
                        Painter.drawString(g, "Lv " + String.valueOf(this.player.monsters[i].level), GameState.toScreenX(this.player.monsters[i].x), GameState.toScreenY(this.player.monsters[i].y) - this.player.monsters[i].height - Screen.fontHeight, 0, 16777215, 17);
                        // The bar is 30 px wide at full hp: hp 50 of 200 gives 50*30/200 = 7 px. A
                        // maxHp of 0 would throw a division error here.
                        Painter.fillRect(g, GameState.toScreenX(this.player.monsters[i].x) - 15, GameState.toScreenY(this.player.monsters[i].y) - this.player.monsters[i].height - 5, this.player.monsters[i].hp * 30 / this.player.monsters[i].maxHp, 4, 9895830);
                        Painter.drawRect(g, GameState.toScreenX(this.player.monsters[i].x) - 15, GameState.toScreenY(this.player.monsters[i].y) - this.player.monsters[i].height - 5, 30, 4, 0);
                    }
                    // The monster is painted whether or not its label was drawn.
                    this.player.monsters[i].paint(g);
                }
                break;
            }
        }
        // The hero is painted between the item ring's back and front layers, so its front elements
        // sit above the hero. Companions are painted after both layers and cover them.
        this.items.paintBack(g);
        if (!this.player.isTransitioning()) {
            this.quest.drawTargetMarker(g);
        }
        for (int i = 0; i < this.player.objects.length; ++i) {
            // Only objects of kind 38 are painted at this depth, above monsters and below the
            // hero.
            if (this.player.objects[i].isAlive() && this.player.objects[i].kind == 38) {
                this.player.objects[i].paint(g);
            }
        }
        this.player.skillEffect.paint(g);
        // The worn title (wornTitle, below 0 for none) is drawn above the hero while the title
        // setting is on.
        if (this.showTitles && this.wornTitle >= 0) {
            Painter.drawText(g, this.painter.titles[this.wornTitle], GameState.toScreenX(this.player.hero.x), GameState.toScreenY(this.player.hero.y) - this.player.hero.height - 15 - Screen.fontHeight, 5308240, 0, 17);
        }
        if (this.player.hero.isAlive()) {
            this.player.hero.paint(g);
        }
        this.items.paintFront(g);
        if (this.player.firstForm.isAlive()) {
            this.player.firstForm.paint(g);
        }
        if (this.player.secondForm.isAlive()) {
            this.player.secondForm.paint(g);
        }
        if (this.player.thirdForm.isAlive()) {
            this.player.thirdForm.paint(g);
        }
        if (GameState.mapId != 126) {
            this.quest.drawObjective(g);
        }
        // The zone title shows for 31 frames after zoneTitleFrames is reset. The random 1 px shift each
        // frame makes it shake.
        if (this.zoneTitleFrames <= 30) {
            String s = "";
            switch (GameState.mapId) {
                case 1: {
                    // The zone name is joined with the stage number as text, e.g. zoneNames[1]
                    // followed by "3" for map 3. Maps not listed here draw an empty string.
                    s = this.zoneNames[1] + 1;
                    break;
                }

                case 2: {
                    s = this.zoneNames[1] + 2;
                    break;
                }

                case 3: {
                    s = this.zoneNames[1] + 3;
                    break;
                }

                case 4: {
                    s = this.zoneNames[1] + 4;
                    break;
                }

                case 5: {
                    s = this.zoneNames[1] + 5;
                    break;
                }

                case 11: {
                    s = this.zoneNames[4] + 1;
                    break;
                }

                case 12: {
                    s = this.zoneNames[4] + 2;
                    break;
                }

                case 13: {
                    s = this.zoneNames[4] + 3;
                    break;
                }

                case 14: {
                    s = this.zoneNames[4] + 4;
                    break;
                }

                case 15: {
                    s = this.zoneNames[4] + 5;
                    break;
                }

                case 16: {
                    s = this.zoneNames[2] + 1;
                    break;
                }

                case 17: {
                    s = this.zoneNames[2] + 2;
                    break;
                }

                case 18: {
                    s = this.zoneNames[2] + 3;
                    break;
                }

                case 19: {
                    s = this.zoneNames[2] + 4;
                    break;
                }

                case 20: {
                    s = this.zoneNames[2] + 5;
                    break;
                }

                case 21: {
                    s = this.zoneNames[3] + 1;
                    break;
                }

                case 22: {
                    s = this.zoneNames[3] + 2;
                    break;
                }

                case 23: {
                    s = this.zoneNames[3] + 3;
                    break;
                }

                case 24: {
                    s = this.zoneNames[3] + 4;
                    break;
                }

                case 25: {
                    s = this.zoneNames[3] + 5;
                    break;
                }

                case 26: {
                    s = this.zoneNames[5] + 1;
                    break;
                }

                case 27: {
                    s = this.zoneNames[5] + 2;
                    break;
                }

                case 28: {
                    s = this.zoneNames[5] + 3;
                    break;
                }

                case 29: {
                    s = this.zoneNames[5] + 4;
                    break;
                }

                case 30: {
                    s = this.zoneNames[5] + 5;
                    break;
                }

                case 126: {
                    s = "Đoạn Thiên Nhai";
                    break;
                }

                case 127: {
                    s = this.zoneNames[0];
                    break;
                }
            }
            Painter.drawText(g, s, Screen.width / 2 - 1 + StringUtil.random(2), Screen.height / 4 - Screen.fontHeight / 2 - 1 + StringUtil.random(2), 16751616, 0, 17);
            ++this.zoneTitleFrames;
        }
        this.quest.drawDialog(g);
        this.quest.drawSummary(g);
        this.drawEntities(g);
        this.drawEffects(g);
        // The completion text rises 5 px per frame and switches colour on odd and even frames.
        // With questTimer 15 the offset is 0; at 1 it is (15-1)*5 = 70 px above the anchor.
        if (this.questTimer > 0) {
            int textColor = 0;
            switch (this.questTimer % 2) {
                case 0: {
                    textColor = 16711680;
                    break;
                }

                case 1: {
                    textColor = 16777215;
                    break;
                }
            }
            Painter.drawString(g, "Hoàn thành nhiệm vụ", GameState.toScreenX(this.anchorX), GameState.toScreenY(this.anchorY) - (15 - this.questTimer) * 5, textColor, 0, 17);
            --this.questTimer;
        }
        // The ground strip is drawn after the actors, so it covers their feet on these maps. It is
        // skipped during transitions.
        if (!this.player.isTransitioning()) {
            switch (GameState.mapId) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 21:
                case 22:
                case 23:
                case 24: {
                    for (int i = 0; i < GameState.map.getWidth() / treeGrassImage.getWidth() + 1; ++i) {
                        Painter.drawImage(g, treeGrassImage, GameState.toScreenX(i * treeGrassImage.getWidth()), GameState.toScreenY(250));
                    }
                    break;
                }
            }
        }
        if (GameState.showsQuestGuide()) {
            // The side arrow points toward the NPC of the current dialogue step when the hero is
            // over 50 units away and no dialogue is active. The arrow is on the left if the NPC is
            // to the left.
            if (this.quest.isValidIndex() && !this.quest.active && GameState.distance(this.player.hero, this.player.npcs[this.quest.startTriggers[this.quest.currentIndex][1]]) > 50) {
                if (this.player.hero.x > this.player.npcs[this.quest.startTriggers[this.quest.currentIndex][1]].x) {
                    this.effects.paintIcon(g, 17, GameState.cameraX + 40, GameState.cameraY + Screen.height / 3);
                }
                else {
                    this.effects.paintIcon(g, 18, GameState.cameraX + Screen.width - 60, GameState.cameraY + Screen.height / 3);
                }
            }

            // blinkPhase cycles 0, 1, 2, 3, 4, 5, then back to 0, once per frame.
            if(blinkPhase + 1 <= 5){
                this.blinkPhase++;
            } else{
                this.blinkPhase = 0;
            }
            if (this.quest.active) {
                // A step whose end trigger is type 3 shows the "4" and "6" key hints on either
                // side of the hero.
                switch (this.quest.endTriggers[this.quest.currentIndex][0]) {
                    case 3: {
                        Painter.drawString(g, "4", GameState.toScreenX(this.player.hero.x) - 20, GameState.toScreenY(this.player.hero.y) - 30, 16777215, 0, 24);
                        Painter.drawString(g, "6", GameState.toScreenX(this.player.hero.x) + 20, GameState.toScreenY(this.player.hero.y) - 30, 16777215, 0, 0);
                        break;
                    }
                }

            }
        }
        if (this.player.canLeaveMap()) {
            // The y value works out to 211 + 2*fontHeight - fontHeight/2. Example: with a 16 px
            // font it is 211 + 32 - 8 = 235.
            Painter.drawString(g, "Ấn phím 8 ra khỏi bản đồ", Screen.width / 2, 46 + (Screen.fontHeight << 1) + 149 + 16 - Screen.fontHeight / 2, 16777215, 37119, 17);
        }
        this.cutscene.paintHighlights(g);
        this.cutscene.paint(g);
        // The warning box is sized from the message width plus 10 px padding on each side. Its
        // timer counts down only while the game is not paused, so the message stays up during a
        // pause.
        if (GameScreen.energyWarnTimer > 0) {
            this.drawPanelFrame(g, Screen.width / 2 - Screen.font.stringWidth("Chân khí không đủ") / 2 - 10, Screen.height / 2 - Screen.fontHeight / 2 - 10, Screen.font.stringWidth("Chân khí không đủ") + 20, Screen.fontHeight + 20, true, 16314584);
            Painter.drawString(g, "Chân khí không đủ", Screen.width / 2, Screen.height / 2 - Screen.fontHeight / 2, 0, 17);
            if (!this.player.isPaused()) {
                --GameScreen.energyWarnTimer;
            }
        }
        // Same pause rule as the energy warning: cooldownNoticeFrames also works as a frame countdown for
        // this message.
        if (GameScreen.cooldownNoticeFrames > 0) {
            Painter.drawString(g, "Kỹ năng phục hồi", Screen.width / 2, Screen.height / 2 - Screen.fontHeight / 2, 16711680, 17);
            if (!this.player.isPaused()) {
                --GameScreen.cooldownNoticeFrames;
            }
        }
        // The boss bar and the HUD are drawn only when the menu is not active, so an open menu
        // hides them.
        if (!this.cutscene.isActive()) {
            switch (GameState.mapId) {
                case 15:
                case 20:
                case 25:
                case 30: {
                    Painter.drawImage(g, bossHpImage, 36, 278);
                    Painter.drawImage(g, bossBoxImage, 175, 266);
                    // Boss health uses monster 0 on these maps, with a bar 135 px wide at full hp:
                    // hp 300 of 900 gives 45 px.
                    Painter.fillRect(g, 40, 281, 135 * this.player.monsters[0].hp / this.player.monsters[0].maxHp, 5, 16711680);
                    break;
                }
            }
            switch (GameState.mapId) {
                case 15:
                case 30: {
                    // The name sheet holds rows 13 px high: row 0 is shared by maps 15 and 30, row
                    // 1 is for map 20 and row 2 is for map 25.
                    Painter.drawRegion(g, bossNameImage, 183, 271, 0, 0, 61, 13);
                    break;
                }

                case 20: {
                    Painter.drawRegion(g, bossNameImage, 183, 271, 0, 13, 61, 13);
                    break;
                }

                case 25: {
                    Painter.drawRegion(g, bossNameImage, 183, 271, 0, 26, 61, 13);
                    break;
                }
            }
            this.drawHud(g, 0, 0);
            this.drawPanel(g, 35, Screen.height - 24, true, true);
            Painter.drawImage(g, fightIconLeft, 0, Screen.height - fightIconLeft.getHeight());
            // The right fight icon is left out on map 126, which also has no monster labels and no
            // objective.
            if (GameState.mapId != 126) {
                Painter.drawImage(g, fightIconRight, Screen.width - fightIconRight.getWidth(), Screen.height - fightIconRight.getHeight());
            }

        }
        if (this.player.noticeActive) {
            // The notice stays up for 100 frames, with the timer running 0 to 99. It is then
            // cleared and the timer is reset for the next notice.
            if (this.player.noticeTimer + 1 < 100) {
                ++this.player.noticeTimer;
            }
            else {
                this.player.noticeActive = false;
                this.player.noticeTimer = 0;
            }
        }
    }

    private byte popupMessageId;         // Message id of the popup
    private String[] lines;
    private boolean hasCancelButton;        // Whether the popup has a cancel button
    private String[] names;

    public static int comboHits;    // hits in the running combo
    public int flashTimer;
    public int routeTarget;
    public byte[] dataTable = new byte[0];
    public byte[] extraTable = new byte[0];
    public byte autoPotion;
    public byte clothLevel;

    private void resetCountdown() {
        countdown = 10;
    }

    /**
     * Wraps the text for the given id and starts the popup's grow animation. An unknown id keeps
     * the previous lines.
     */
    public final void showMessage(byte messageId, boolean showCancelButton, boolean showOkButton) {
        popupMessageId = messageId;
        hasCancelButton = showCancelButton;
        hasOkButton = showOkButton;

        switch (messageId) {
            case 0:
                // A width of 166 leaves a 5 pixel margin on each side of the 176 pixel panel.
                lines = TextWrapper.wrap("Bạn bị tấn công. Tổn hại 10% tiền và 10% kinh nghiệm", 166);
                break;
            case 1:
                lines = TextWrapper.wrap("Có quay trở về làng không?", 166);
                break;
            case 2:
                lines = TextWrapper.wrap("Có quay về giao diện chính không?", 166);
                break;
            case 3:
                lines = TextWrapper.wrap("Thoát trò chơi không?", 166);
                break;
            case 4:
                lines = TextWrapper.wrap("Khi kẻ địch chết, quả bong màu tím sẽ nổ lúc đó nhân vật sẽ được tăng kinh nghiệm", 166);
                break;
            case 5:
                lines = TextWrapper.wrap("Khi tấn công liên tiếp kết thúc, quả bong màu cam nổ, có thể hồi phục sinh mạng và khí lực, tấn công liên tiếp càng cao hiệu quả càng rõ ràng.", 166);
                break;
            case 6:
                lines = TextWrapper.wrap("Đạt danh hiệu“" + painter.titles[painter.titleIndex] + "“", 166);
                break;
            case 7:
                lines = TextWrapper.wrap("Đạt vật phẩm nhiệm vụ", 166);
                break;
            case 8:
                lines = TextWrapper.wrap("Đạt vật phẩm nhiệm vụ", 166);
                break;
            case 9:
                lines = TextWrapper.wrap("Vật báu sẽ có tác dụng ngay sau khi đạt được, hiệu quả của chúng có thể kết hợp nhau. Thăng cấp để nâng cao hiệu quả", 166);
                break;
            case 10:
                lines = TextWrapper.wrap("Khống chế để tiêu diệt kẻ địch", 166);
                break;
            default:
                break;
        }
        // 5 is the first divisor of the grow animation in drawMessage. Lowering it shortens the
        // animation; 0 would divide by zero.
        popupGrowDivisor = 5;
        if (GameState.currentState == 35) {
            releaseImages((byte) 35);
        }
        // The state change comes last, after the lines and images are ready for the popup to draw.
        player.setState((byte) 127);
    }

    /**
     * The popup is a panel 176 pixels wide, centred on the screen; the 88 subtracted here is half
     * of that width. It grows over five frames: its width is 176 divided by popupGrowDivisor, so 35, 44,
     * 58, 88 and then 176.
     */
    private void drawMessage(Graphics g) {
        int boxWidth = Screen.width / 2 - 88;
        // Height is one line per wrapped line plus 10 pixels of padding. For example, 3 lines at a
        // line height of 16 give 58, or 78 when a button row is added.
        int boxHeight = (lines.length * Screen.lineHeight) + 10;
        if (hasCancelButton || hasOkButton) {
            boxHeight += 20;
        }

        int boxY = (Screen.height / 2) - (boxHeight / 2);
        drawPanelFrame(g, boxWidth, boxY, 176 / popupGrowDivisor, boxHeight / popupGrowDivisor, true, 16314584);

        // Text and button icons appear only once the panel reaches full size. Until then each call
        // shrinks the divisor by one.
        if (popupGrowDivisor == 1) {
            for (int i = 0; i < lines.length; i++) {
                Painter.drawString(g, lines[i], (boxWidth + 88), ((boxY + 5) + (Screen.lineHeight * i)), 0, 17);
            }

            if (hasCancelButton) {
                Painter.drawRegion(g, yesNoImage, (boxWidth + 5), ((boxY + boxHeight) - 5) - yesNoImage.getHeight(), 0, 0, 14, 15);
            }

            if (hasOkButton) {
                // This icon is taken from the 14x15 cell at x=14 of the same sheet as the left
                // icon.
                Painter.drawRegion(g, yesNoImage, ((boxWidth + 176) - 5) - (yesNoImage.getWidth() / 2), ((boxY + boxHeight) - 5) - yesNoImage.getHeight(), 14, 0, 14, 15);
            }
        } else {
            popupGrowDivisor--;
        }
    }

    private void drawConfirm(Graphics g) {
        Painter.fillRect(g, 0, 0, Screen.width, Screen.height, 0);
        for (int i = 0; i < names.length; i++) {
            Painter.drawString(g, names[i], Screen.width / 2, 30 + (Screen.lineHeight * i), 15856442, 17);
        }
        Painter.drawString(g, "OK", 5, (Screen.height - Screen.lineHeight) - 5, 15856442, 0);
        Painter.drawString(g, "Quay về", (Screen.width - 5), (Screen.height - Screen.lineHeight) - 5, 15856442, 24);
    }

    /**
     * Handles the soft key commands of the confirm screen.
     */
    private void handleConfirmKey(int command) {
        switch (command) {
            // -7 and -6 are the soft key codes handled by this screen.
            case -7:
                for (int i = 0; i < names.length; i++) {
                    names[i] = null;
                }
                names = null;
                player.setState((byte) 4);
                break;

            case -6:
                // Hand the page URL to the platform, then quit
                try {
                _Project.instance.platformRequest("http://portal.example/wap/s.do?j=3channel");
                // Quit runs only after the platform request returns. If the request throws, the
                // error is printed and the game stays running.
                _Project.instance.quit();
                break;
                } catch (Exception e) {
                e.printStackTrace();
            }
                break;
            default:
                break;
        }
    }

    private void showInfo(byte key) {
        // Loads the help text and shows the section for the given key, or the play statistics for key 5
        String raw = "";
        try {
            raw = ResourceLoader.readText("/info_npc.ugt");
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (key) {
            case 0:
                raw = StringUtil.extractSection(raw, "[item]", "!!", 0);
                break;
            case 1:
                raw = StringUtil.extractSection(raw, "[arm]", "!!", 0);
                break;
            case 2:
                raw = StringUtil.extractSection(raw, "[name]", "!!", 0);
                break;
            case 3:
                raw = StringUtil.extractSection(raw, "[hit]", "!!", 0);
                break;
            case 4:
                raw = StringUtil.extractSection(raw, "[skill]", "!!", 0);
                break;
            case 5:
                // result summary
                String result = "" + "Thời gian trò chơi :" + (player.playTime / 600) + " ";
                result += "\nSố lần tấn công liên tiếp lớn nhất:" + player.maxCombo + " ";
                result += "\nTổng số kẻ địch đã bị tiêu diệt:" + player.enemiesKilled + " ";
                result += "\nTổng số đạo cụ đã dùng:" + player.itemsUsed + " ";
                result += "\nĐiểm hiện tại:" + player.getScore() + " ";
                raw = result;
                break;
            case 6:
                raw = StringUtil.extractSection(raw, "[other]", "!!", 0);
                break;
            default:
                break;
        }

        // Position the message box inside the centered panel
        int boxX = Screen.width / 2 - 88 + 6;
        int boxY = Screen.height / 2 - 104 + 6;
        int wrapWidth = 145;
        int wrapHeight = 170;

        messageBox = new Animation((byte) 7, raw, boxX, boxY, wrapWidth, wrapHeight, false);
        // The box is built before the state changes, so it is ready when the new state first
        // draws.
        enterState((byte) 11);
    }

    /**
     * Renders all active monsters and projectiles onto the canvas.
     */
    private void drawEntities(Graphics g) {
        // Draw monster entities (skip hidden ones and those of kind 38)
        for (int i = 0; i < player.monsters.length; i++) {
            // Monsters of kind 38 are skipped even when they are visible.
            if (!player.monsters[i].isVisible() || player.monsters[i].kind == 38) {
                continue;
            }
            player.monsters[i].paint(g);
        }

        // Draw projectiles
        for (int j = 0; j < player.projectiles.length; j++) {
            if (player.projectiles[j].isVisible()) {
                player.projectiles[j].paint(g);
            }
        }
    }

    /**
     * Resets the timer and anchors the layout above the hero.
     */
    public final void resetLayout() {
        questTimer = 15;
        anchorX = player.hero.x;
        anchorY = player.hero.y - player.hero.height - 5 - Screen.lineHeight;
    }

    /**
     * Draws temporary in-game effects (damage numbers, particle effects, etc.)
     * and handles their timing/animation state.
     */
    private void drawEffects(Graphics g) {
        // Animate on-screen effects (player.effectQueue is an array of effect nodes)
        for (int i = 0; i < player.effectQueue.length; i++) {
            if (player.effectQueue[i][0] <= 0) continue;
            switch (player.effectQueue[i][4]) {
                case 0:
                    // Frames 5 down to 2 draw the number and then lift it by 8, 6, 4 and 2 pixels,
                    // so it rises fast and then slows. The final frame, 1, draws it without
                    // moving, then breaks to the decrement after the switch, which leaves the row
                    // idle.
                    switch (player.effectQueue[i][0]) {
                        case 1:
                            Painter.drawNumber(g, hitNumberImage, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 16, 15, 0, false, 1);
                            break;
                        case 2:
                            Painter.drawNumber(g, hitNumberImage, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 16, 15, 0, false, 1);
                            player.effectQueue[i][0]--;
                            player.effectQueue[i][3] -= 2;
                            continue;
                        case 3:
                            Painter.drawNumber(g, hitNumberImage, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 16, 15, 0, false, 1);
                            player.effectQueue[i][0]--;
                            player.effectQueue[i][3] -= 4;
                            continue;
                        case 4:
                            Painter.drawNumber(g, hitNumberImage, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 16, 15, 0, false, 1);
                            player.effectQueue[i][0]--;
                            player.effectQueue[i][3] -= 6;
                            continue;
                        case 5:
                            Painter.drawNumber(g, hitNumberImage, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 16, 15, 0, false, 1);
                            player.effectQueue[i][0]--;
                            player.effectQueue[i][3] -= 8;
                            continue;
                        default:
                            continue;
                    }
                    break;
                case 1:
                    // Same timing as kind 0, but with the critical backdrop and the larger 20x20
                    // digit sprite.
                    switch (player.effectQueue[i][0]) {
                        case 1:
                            Painter.drawImage(g, criticalEffectBackImage, GameState.toScreenX(player.effectQueue[i][2]) - (criticalEffectBackImage.getWidth() / 2), GameState.toScreenY(player.effectQueue[i][3]) - (criticalEffectBackImage.getHeight() / 2));
                            Painter.drawNumber(g, criticalNumberImage, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 20, 20, 0, false, 1);
                            break;
                        case 2:
                            Painter.drawImage(g, criticalEffectBackImage, GameState.toScreenX(player.effectQueue[i][2]) - (criticalEffectBackImage.getWidth() / 2), GameState.toScreenY(player.effectQueue[i][3]) - (criticalEffectBackImage.getHeight() / 2));
                            Painter.drawNumber(g, criticalNumberImage, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 20, 20, 0, false, 1);
                            player.effectQueue[i][0]--;
                            player.effectQueue[i][3] -= 2;
                            continue;
                        case 3:
                            Painter.drawImage(g, criticalEffectBackImage, GameState.toScreenX(player.effectQueue[i][2]) - (criticalEffectBackImage.getWidth() / 2), GameState.toScreenY(player.effectQueue[i][3]) - (criticalEffectBackImage.getHeight() / 2));
                            Painter.drawNumber(g, criticalNumberImage, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 20, 20, 0, false, 1);
                            player.effectQueue[i][0]--;
                            player.effectQueue[i][3] -= 4;
                            continue;
                        case 4:
                            Painter.drawImage(g, criticalEffectBackImage, GameState.toScreenX(player.effectQueue[i][2]) - (criticalEffectBackImage.getWidth() / 2), GameState.toScreenY(player.effectQueue[i][3]) - (criticalEffectBackImage.getHeight() / 2));
                            Painter.drawNumber(g, criticalNumberImage, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 20, 20, 0, false, 1);
                            player.effectQueue[i][0]--;
                            player.effectQueue[i][3] -= 6;
                            continue;
                        case 5:
                            Painter.drawImage(g, criticalEffectBackImage, GameState.toScreenX(player.effectQueue[i][2]) - (criticalEffectBackImage.getWidth() / 2), GameState.toScreenY(player.effectQueue[i][3]) - (criticalEffectBackImage.getHeight() / 2));
                            Painter.drawNumber(g, criticalNumberImage, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 20, 20, 0, false, 1);
                            player.effectQueue[i][0]--;
                            player.effectQueue[i][3] -= 8;
                            continue;
                        default:
                            continue;
                    }
                    break;
                case 2:
                    // Rows of kind 2 that have 7 or more frames left are counted down without
                    // being drawn, which delays their appearance.
                    if (player.effectQueue[i][0] >= 7) break;
                    // Centres the icon plus the number. The width is (digits + 2) glyph widths,
                    // with each glyph one tenth of the sheet width. For example, 3 digits with 8
                    // pixel glyphs give a shift of 20 pixels left.
                    Painter.drawRegion(g, elseNumberSystemImage, GameState.toScreenX(player.effectQueue[i][2]) - (String.valueOf(player.effectQueue[i][1]).length() + 2) * (moneyNumberImage.getWidth() / 10) / 2, GameState.toScreenY(player.effectQueue[i][3]), 117, 0, 9, 10);
                    Painter.drawNumber(g, moneyNumberImage, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), moneyNumberImage.getWidth() / 10, moneyNumberImage.getHeight(), 0, false, 1);
                    player.effectQueue[i][0]--;
                    player.effectQueue[i][3] -= 2;
                    continue;
                default:
                    continue;
            }
            player.effectQueue[i][0]--;
        }

        // HUD / combo line
        // adjust x depending on comboShakeFrames timings
        int hudXOffset = (comboShakeFrames <= 0 ? 0 : (comboShakeFrames < 2 ? 0 : (comboShakeFrames < 3 ? -4 : 0)));

        if (comboHits > 0) {
            if (flashTimer > 0) {
                flashTimer--;
            }

            // Counts down through 17, 16 and 15 to pick the 32 pixel columns 0, 32 and 64 of the
            // backdrop sheet. Any other value draws no backdrop.
            switch (comboCountdown) {
                case 15:
                    Painter.drawRegion(g, hitEffectBackImage, (193 + hudXOffset) - hitEffectBackImage.getWidth() / 3 / 2, 103 - hitEffectBackImage.getHeight() / 2, 64, 0, 32, 32);
                    break;
                case 16:
                    Painter.drawRegion(g, hitEffectBackImage, (193 + hudXOffset) - hitEffectBackImage.getWidth() / 3 / 2, 103 - hitEffectBackImage.getHeight() / 2, 32, 0, 32, 32);
                    break;
                case 17:
                    Painter.drawRegion(g, hitEffectBackImage, 193 - hitEffectBackImage.getWidth() / 3 / 2, 103 - hitEffectBackImage.getHeight() / 2, 0, 0, 32, 32);
                    break;
                default:
                    break;
            }

            // Display attack hit number and hit text
            Painter.drawNumber(g, bigNumberImage, comboHits, hudXOffset + 205, (90 + hitTextImage.getHeight() / 2) - 10, 20, 20, 0, false, 2);
            Painter.drawImage(g, hitTextImage, hudXOffset + 205, 90);

            // The counters freeze while the game is paused or busy, so a combo cannot expire
            // behind a menu.
            if (!player.isPaused() && !player.isBusy()) {
                comboShakeFrames--;
                comboCountdown--;
            }

            // The combo ends when the countdown drops below zero. Rewards, records and the reset
            // of the live count all happen here exactly once.
            if (comboCountdown < 0) {
                // Only combos of 15 or more spawn orbs: five of them, each scattered by up to 15
                // pixels around a point offset from the camera. Each orb's amount is
                // (combo/10)^2/4 in integer maths, so a combo of 15 gives 0, 20 gives 1 and 40
                // gives 4. No orbs spawn on map 126.
                if (comboHits >= 15) {
                    for (int k = 0; k < 5; k++) {
                        if (GameState.mapId != 126) {
                            // The tip flag makes the explanation popup appear only the first time
                            // it triggers.
                            if (!player.tipsShown[3]) {
                                showMessage((byte) 5, true, true);
                                player.tipsShown[3] = true;
                            }
                            player.spawnOrb((comboHits / 10) * (comboHits / 10) / 4, -15 + StringUtil.random(30), -15 + StringUtil.random(30), GameState.cameraX + 218, GameState.cameraY + 100);
                        }
                    }
                }
                quest.onComboEnded(comboHits);
                if (comboHits > player.maxCombo) {
                    player.maxCombo = comboHits;
                }
                painter.trigger((byte) 4);
                painter.trigger((byte) 5);
                // The finished combo is kept before the live count is cleared.
                lastComboHits = comboHits;
                comboHits = 0;
            }
        }
    }

    /**
     * Draws the HUD: health, energy, level, experience, money and items.
     */
    private void drawHud(Graphics g, int xOffset, int yOffset) {
        Painter.drawImage(g, background, 0, 0);
        // The separator glyph is cell 10 of the 5x7 digit strip, placed between the current and
        // maximum values.
        Painter.drawRegion(g, barSprite, 203, 7, 5 * 10, 0, 5, 7);
        Painter.drawNumber(g, barSprite, player.currentHp(), 203 - 1, 7, 5, 7, 0, false, 2);
        Painter.drawNumber(g, barSprite, player.baseMaxHp() + player.bonusMaxHp(), 203 - 1 + 7, 7, 5, 7, 0, false, 0);

        if (player.hero.hp > 0) {
            // The bar is 99 pixels at full value. For example, 50 of 200 gives 24 pixels. The HP
            // bar is skipped when the hero has no HP left.
            fillTranslucentRect(g, 80 + 1, 8, (99 * player.currentHp()) / (player.baseMaxHp() + player.bonusMaxHp()), 5, 125, 16711680);
        }

        Painter.drawRegion(g, barSprite, 203, 7 + 10, 5 * 10, 0, 5, 7);
        Painter.drawNumber(g, barSprite, player.currentMp(), 203 - 1, 7 + 10, 5, 7, 0, false, 2);
        Painter.drawNumber(g, barSprite, player.baseMaxMp() + player.bonusMaxMp(), 203 - 1 + 7, 7 + 10, 5, 7, 0, false, 0);
        fillTranslucentRect(g, 80 + 1, 10 + 8, (99 * player.currentMp()) / (player.baseMaxMp() + player.bonusMaxMp()), 5, 125, 255);

        if (autoPotion >= 0) {
            switch (autoPotion) {
                case 0:
                case 1:
                case 2:
                    Painter.drawImage(g, autoIconImage, 62, 5);
                    break;
                case 3:
                case 4:
                case 5:
                    Painter.drawImage(g, autoIconImage, 62, 5 + 10);
                    break;
                default:
                    break;
            }
        }

        Painter.drawNumber(g, elseNumberSystemImage, player.getLevel(), 80, 36 - (elseNumberSystemImage.getHeight() / 2), elseNumberSystemImage.getWidth() / 15, elseNumberSystemImage.getHeight(), 0, false, 1);
        // The experience bar is 140 pixels wide against a threshold of level*100. For example,
        // level 3 with 150 experience gives 70.
        fillTranslucentRect(g, 97, 31, (140 * player.experience()) / (player.level() * 100), 3, 125, 16711935);
     
        // The sparkle sheet holds 4 frames side by side, and animFrame chooses which one to draw.
        Painter.drawRegion(g, moneyImage, 217 - 1, 45, 0 + animFrame * moneyImage.getWidth() / 4, 0, moneyImage.getWidth() / 4, moneyImage.getHeight());

         
        // While active, the sparkle steps through its 4 frames 3 times, then turns itself off and
        // resets its loop count.
        if (!player.moneyChanged) {
        } else if (animFrame + 1 < 4) {
            animFrame += 1;
        } else {
            animFrame = 0;
            if (player.sparkleLoops + 1 < 3) {
                player.sparkleLoops += 1;
            } else {
                player.moneyChanged = false;
                player.sparkleLoops = 0;
            }
        }
        
        
        Painter.drawNumber(g, moneyNumberImage, player.getMoney(), 213 - 1, 47, moneyNumberImage.getWidth() / 10, moneyNumberImage.getHeight(), 0, false, 2);

        int messageOffset = 0;

        // Items 6 to 10 that are present are stacked upward from y=270 in 36 pixel steps, with no
        // gaps left for absent items.
        for (int i = 0; i < 5; i++) {
            if (items.hasItem((byte) (i + 6))) {
                items.drawItemIcon(g, (byte) (i + 6), 18, (270 - (messageOffset * 36)), false, true, false);
                messageOffset++;
            }
        }
    }

   public static int sceneCounter = 0;
   private byte menuSelection;
   private int unitPrice;
   public byte[] ownedEquipment = new byte[0];
   private byte[] shopItems;
   public byte[] shopEquipment;
   private int cursorFrame;
   public byte quickItem7;

   /**
    * Draws the five-slot skill bar. Slots 0 and 1 get only an empty cell, a border and an optional
    * key hint. Slots 2 to 4 also get a skill icon. Each slot is 33 px wide from x = 35; the icon
    * sits 8 px into the slot and the border 6 px in. For slot 3 that gives 35 + 99 + 8 = 142.
    */
   private void drawPanel(Graphics g, int x, int y, boolean drawBackground, boolean showKeys) {
      if (drawBackground) {
         this.drawPanelFrame(g, 0, y, Screen.width, 25, true, 16314584);
      }

      // Column in elseNumberSystemImage of the key hint shown under each slot
      byte[] keyIcons = new byte[]{7, 9, 11, 0, 12};

      for (int slot = 0; slot < 5; ++slot) {
         Painter.fillRect(g, 35 + slot * 33 + 8, y - 4, 20, 20, 16314584);
         if (slot >= 2) {
            int rowOffset = 0;
            int level = 0;
            switch (slot) {
               case 2:
                  if (this.player.firstForm.isAlive()) {
                     rowOffset = 40;
                     level = 2;
                  } else {
                     rowOffset = 0;
                  }
                  break;
               case 3:
                  if (!this.player.secondForm.isAlive()) {
                     rowOffset = 0;
                  } else {
                     rowOffset = 40;
                     level = 2;
                  }
                  break;
               case 4:
                  if (this.player.thirdForm.isAlive()) {
                     rowOffset = 40;
                     level = 2;
                  } else {
                     rowOffset = 0;
                  }
                  break;
               default:
                  break;
            }

            // levels is indexed by slot - 2, so it needs at least three rows, each with an index 2
            // in its second dimension. A skill whose first entry is 0 is shown as locked, except
            // in state 126, where every skill icon is drawn normally.
            if (this.levels[slot - 2][level][0] > 0 || GameState.mapId == 126) {
               switch (slot) {
                  case 2:
                     if (this.player.getSkillCostA() <= this.player.getMana()) {
                        // Column 20 * (slot - 2) picks this slot's icon in the sheet. The row
                        // picks the active or idle variant. The icon comes from skillIconImage
                        // when current mana covers the cost, otherwise from skillIconBlackImage.
                        Painter.drawRegion(g, this.skillIconImage, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
                     } else {
                        Painter.drawRegion(g, this.skillIconBlackImage, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
                     }

                     if (!this.player.firstForm.isAlive()) {
                        // Cooldown overlay shrinking from the top
                        Painter.drawRegion(g, this.skillIconBlackImage, 35 + slot * 33 + 8, y - 4 + (20 - 20 * this.cooldownA / this.player.getMaxCooldownA()), 0 + 20 * (slot - 2), rowOffset + 0 + (20 - 20 * this.cooldownA / this.player.getMaxCooldownA()), 20, 20 * this.cooldownA / this.player.getMaxCooldownA());
                        Painter.drawLine(g, 35 + slot * 33 + 8, y - 4 + (20 - 20 * this.cooldownA / this.player.getMaxCooldownA()), 35 + slot * 33 + 8 + 20, y - 4 + (20 - 20 * this.cooldownA / this.player.getMaxCooldownA()), 16755234);
                        // The frame where the cooldown reaches 1 flashes the whole cell white for
                        // one draw.
                        if (this.cooldownA == 1) {
                           Painter.fillRect(g, 35 + slot * 33 + 8, y - 4, 20, 20, 16777215);
                        }
                     }
                     break;
                  case 3:
                     // Slot 3 follows two skills: cost C and cooldown C in its primary form, cost
                     // D and cooldown D otherwise. Its cooldown overlay is drawn whatever the
                     // active state, unlike slots 2 and 4.
                     if (!this.player.secondForm.isAlive()) {
                        if (this.player.getSkillCostC() <= this.player.getMana()) {
                           Painter.drawRegion(g, this.skillIconImage, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
                        } else {
                           Painter.drawRegion(g, this.skillIconBlackImage, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
                        }

                        Painter.drawRegion(g, this.skillIconBlackImage, 35 + slot * 33 + 8, y - 4 + (20 - 20 * this.cooldownC / this.player.getMaxCooldownC()), 0 + 20 * (slot - 2), rowOffset + 0 + (20 - 20 * this.cooldownC / this.player.getMaxCooldownC()), 20, 20 * this.cooldownC / this.player.getMaxCooldownC());
                        Painter.drawLine(g, 35 + slot * 33 + 8, y - 4 + (20 - 20 * this.cooldownC / this.player.getMaxCooldownC()), 35 + slot * 33 + 8 + 20, y - 4 + (20 - 20 * this.cooldownC / this.player.getMaxCooldownC()), 16755234);
                        if (this.cooldownC == 1) {
                           Painter.fillRect(g, 35 + slot * 33 + 8, y - 4, 20, 20, 16777215);
                        }
                     } else {
                        if (this.player.getSkillCostD() <= this.player.getMana()) {
                           Painter.drawRegion(g, this.skillIconImage, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
                        } else {
                           Painter.drawRegion(g, this.skillIconBlackImage, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
                        }

                        Painter.drawRegion(g, this.skillIconBlackImage, 35 + slot * 33 + 8, y - 4 + (20 - 20 * this.cooldownD / this.player.getMaxCooldownD()), 0 + 20 * (slot - 2), rowOffset + 0 + (20 - 20 * this.cooldownD / this.player.getMaxCooldownD()), 20, 20 * this.cooldownD / this.player.getMaxCooldownD());
                        Painter.drawLine(g, 35 + slot * 33 + 8, y - 4 + (20 - 20 * this.cooldownD / this.player.getMaxCooldownD()), 35 + slot * 33 + 8 + 20, y - 4 + (20 - 20 * this.cooldownD / this.player.getMaxCooldownD()), 16755234);
                        if (this.cooldownD == 1) {
                           Painter.fillRect(g, 35 + slot * 33 + 8, y - 4, 20, 20, 16777215);
                        }
                     }
                     break;
                  case 4:
                     if (this.player.getSkillCostB() <= this.player.getMana()) {
                        Painter.drawRegion(g, this.skillIconImage, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
                     } else {
                        Painter.drawRegion(g, this.skillIconBlackImage, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
                     }

                     if (!this.player.thirdForm.isAlive()) {
                        Painter.drawRegion(g, this.skillIconBlackImage, 35 + slot * 33 + 8, y - 4 + (20 - 20 * this.cooldownB / this.player.getMaxCooldownB()), 0 + 20 * (slot - 2), rowOffset + 0 + (20 - 20 * this.cooldownB / this.player.getMaxCooldownB()), 20, 20 * this.cooldownB / this.player.getMaxCooldownB());
                        Painter.drawLine(g, 35 + slot * 33 + 8, y - 4 + (20 - 20 * this.cooldownB / this.player.getMaxCooldownB()), 35 + slot * 33 + 8 + 20, y - 4 + (20 - 20 * this.cooldownB / this.player.getMaxCooldownB()), 16755234);
                        if (this.cooldownB == 1) {
                           Painter.fillRect(g, 35 + slot * 33 + 8, y - 4, 20, 20, 16777215);
                        }
                     }
                     break;
                  default:
                     break;
               }
            } else {
               // A locked skill is always drawn from skillIconBlackImage, with no affordability or cooldown
               // overlay.
               Painter.drawRegion(g, this.skillIconBlackImage, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
            }
         }

         Painter.drawImage(g, this.cellBorder, 35 + slot * 33 + 6, y - 6);
         if (showKeys) {
            // Each hint is a 9×10 cell. Its column in elseNumberSystemImage is keyIcons[slot] * 9, so slot 1
            // reads from x = 81.
            Painter.drawRegion(g, this.elseNumberSystemImage, 35 + slot * 33 + 6 + 21, y - 6 + 18, 0 + keyIcons[slot] * 9, 0, 9, 10);
         }
      }

      // -1 means empty. Otherwise these two item icons sit over slots 0 and 1 (x = 53 and 86).
      if (this.quickItem7 != -1) {
         this.items.drawItemIcon(g, this.quickItem7, 53, y - 6 + 12, false, false, false);
      }

      if (this.quickItem9 != -1) {
         this.items.drawItemIcon(g, this.quickItem9, 86, y - 6 + 12, false, false, false);
      }

   }

   /**
    * Sets the popup menu entries for a menu type and opens it. Types 0, 2 and 3 have a menu; any
    * other value leaves menuCodes and menuLabels unchanged and does not change state. The last
    * entry of every list is 3, the return label.
    */
   public final void setMenuType(byte menuType) {
      boolean hasMenu = false;
      switch (menuType) {
         case 0:
            this.menuCodes = new byte[]{5, 6, 7, 8, 9, 10, 3};
            hasMenu = true;
            break;
         case 1:
         default:
            break;
         case 2:
            this.menuCodes = new byte[]{4, 3};
            hasMenu = true;
            break;
         case 3:
            this.menuCodes = new byte[]{1, 3};
            hasMenu = true;
      }

      if (hasMenu) {
         this.menuLabels = new String[this.menuCodes.length];

         for (int index = 0; index < this.menuCodes.length; ++index) {
            // Codes 0 and 9 share a label, and so do 6 and 10. A code with no case would leave a
            // null label.
            switch (this.menuCodes[index]) {
               case 0:
                  this.menuLabels[index] = "Kỹ năng";
                  break;
               case 1:
                  this.menuLabels[index] = "Mua bán";
                  break;
               case 2:
                  this.menuLabels[index] = "Nhiệm vụ";
                  break;
               case 3:
                  this.menuLabels[index] = "Quay về";
                  break;
               case 4:
                  this.menuLabels[index] = "Chiến tích";
                  break;
               case 5:
                  this.menuLabels[index] = "Đạo cụ";
                  break;
               case 6:
                  this.menuLabels[index] = "Vật báu";
                  break;
               default:
                  break;
               case 7:
                  this.menuLabels[index] = "Danh hiệu";
                  break;
               case 8:
                  this.menuLabels[index] = "Tấn công liên tiếp";
                  break;
               case 9:
                  this.menuLabels[index] = "Kỹ năng";
                  break;
               case 10:
                  this.menuLabels[index] = "Vật báu";
            }
         }

         // The highlight always starts on the first entry before state 10 is entered.
         this.menuSelection = 0;
         this.enterState((byte)10);
      }

   }

   private void drawMenuList(Graphics g) {
      // The frame width comes from the width of the return label, so every label is assumed to fit
      // that width. The list is vertically centred on the integer half of its length. For 7
      // entries, 7 / 2 = 3 rows sit above the centre line.
      this.drawPanelFrame(g, Screen.width / 2 - Screen.font.stringWidth("Quay về") / 2 - 10, Screen.height / 2 - Screen.lineHeight / 2 - (this.menuCodes.length / 2 * Screen.lineHeight) - 5, Screen.font.stringWidth("Quay về") + 20, this.menuCodes.length * Screen.lineHeight + 10, true, 16314584);

      for (int index = 0; index < this.menuCodes.length; ++index) {
         if (this.menuSelection == index) {
            // Anchor 17 centres each label horizontally at the screen centre and places it by its
            // top edge. The selected entry is drawn in red, the others in white.
            Painter.drawOutlinedString(g, this.menuLabels[index], Screen.width / 2, Screen.height / 2 - Screen.lineHeight / 2 - this.menuCodes.length / 2 * Screen.lineHeight + index * Screen.lineHeight, 0, 16711680, 17);
         } else {
            Painter.drawOutlinedString(g, this.menuLabels[index], Screen.width / 2, Screen.height / 2 - Screen.lineHeight / 2 - this.menuCodes.length / 2 * Screen.lineHeight + index * Screen.lineHeight, 0, 16777215, 17);
         }
      }

   }

   /**
    * Draws the shop screen. Tab 0 buys and tab 1 sells (shopTab). Each has two categories
    * (activeTab). shopFocus picks where the focus is: 0 on the tabs, 1 on the categories, 2 on
    * the item grid.
    */
   private void drawShop(Graphics g) {
      Painter.fillRect(g, 0, 0, Screen.width, Screen.height, 4204568);
      for (int tab = 0; tab < 2; ++tab) {
         // Inactive tabs are drawn before the panel frame and the active tab after it, so the
         // active tab overlaps the frame.
         if (this.shopTab != tab) {
            Painter.drawImage(g, this.shopTabInactiveImage, 9 + tab * 125, 1);
         }
      }

      this.drawPanelFrame(g, 1, 21, 238, 298, true, 16314584);

      for (int tab = 0; tab < 2; ++tab) {
         if (this.shopTab == tab) {
            Painter.drawImage(g, this.shopTabActiveImage, 9 + tab * 125, 1);
            if (this.shopFocus == 0) {
               Painter.drawImage(g, this.itemChooseArrowImage, 9 + tab * 125 + 2 + this.shopTabActiveImage.getWidth() / 2 - this.itemChooseArrowImage.getWidth() / 2, 4 + this.shopTabActiveImage.getHeight() / 2 - this.itemChooseArrowImage.getHeight() / 2);
            }
         }
      }

      Painter.drawRegion(g, this.buyBsImage, 11 + this.shopTabActiveImage.getWidth() / 2 - 18, 4 + this.shopTabActiveImage.getHeight() / 2 - 6 - 3, 0, 0, 36, 13);
      Painter.drawRegion(g, this.buyBsImage, 136 + this.shopTabActiveImage.getWidth() / 2 - 18, 4 + this.shopTabActiveImage.getHeight() / 2 - 6 - 3, 0, 13, 36, 13);
      Painter.drawImage(g, this.pageBackImage, 6, 26);
      switch (this.shopTab) {
         case 0:
            for (int category = 0; category < 2; ++category) {
               if (this.activeTab != category) {
                  Painter.drawImage(g, this.categoryInactiveImage, 12, 60 + category * 44);
               }
            }

            this.drawPanelFrame(g, 31, 45, 197, 136, true, 16314584);
            this.drawTintedPanelFrame(g, 14, 190, 212, 106, 127, 3286043);

            for (int row = 0; row < 3; ++row) {
               for (int col = 0; col < 4; ++col) {
                  Painter.drawImage(g, this.itemCmdImage, 40 + col * 42, 56 + row * 41);
               }
            }

            // Shows three grid rows starting at firstVisibleRow. grid must have at least firstVisibleRow +
            // 3 rows. The item index is row * 4 + col (row << 2), so a row is assumed to hold at
            // most four columns. Cells past the end of the item list stay empty.
            for (int row = this.firstVisibleRow; row < this.firstVisibleRow + 3; ++row) {
               for (int col = 0; col < this.grid[row].length; ++col) {
                  switch (this.activeTab) {
                     case 0:
                        if ((row << 2) + col < this.shopItems.length) {
                           this.items.drawItemIcon(g, this.shopItems[(row << 2) + col], 40 + col * 42 + 17, 56 + 41 * (row - this.firstVisibleRow) + 17, false, false, false);
                        }
                        break;
                     case 1:
                        if ((row << 2) + col < this.shopEquipment.length) {
                           this.items.drawItemIcon(g, this.shopEquipment[(row << 2) + col], 40 + col * 42 + 17, 56 + 41 * (row - this.firstVisibleRow) + 17, false, false, true);
                        }
                        break;
                     default:
                        break;
                  }

                  if (row == this.cursor[1] && col == this.cursor[0] && this.shopFocus == 2) {
                     // Blinking cursor: two frames, each held for two ticks
                     int frame = 0;
                     switch (this.cursorFrame) {
                        case 0:
                        case 1:
                           frame = 0;
                           break;
                        case 2:
                        case 3:
                           frame = 1;
                           break;
                        default:
                           break;
                     }

                     // The cursor sheet has two 32 px frames side by side. frame << 5 picks x = 0
                     // or 32. The cursor advances only while it is drawn, so it blinks only while
                     // the grid has focus.
                     Painter.drawRegion(g, this.jmSkillArrowImage, col + 40 + col * 41 + 17 - this.jmSkillArrowImage.getWidth() / 4, 56 + 41 * (row - this.firstVisibleRow) + 17 - this.jmSkillArrowImage.getHeight() / 2, 0 + (frame << 5), 0, 32, 32);
                     ++this.cursorFrame;
                     if (this.cursorFrame > 3) {
                        this.cursorFrame = 0;
                     }
                  }
               }
            }

            if (this.shopFocus == 2) {
               switch (this.activeTab) {
                  case 0:
                     if ((this.cursor[1] << 2) + this.cursor[0] < this.shopItems.length) {
                        // cursor[1] is an absolute grid row, like row, not a row relative to the
                        // page.
                        this.items.drawItemDetails(g, this.shopItems[(this.cursor[1] << 2) + this.cursor[0]], this.items.popupX, this.items.popupY, 90);
                     }
                     break;
                  case 1:
                     if ((this.cursor[1] << 2) + this.cursor[0] < this.shopEquipment.length) {
                        this.items.drawItemDetails(g, this.shopEquipment[(this.cursor[1] << 2) + this.cursor[0]], this.items.popupX, this.items.popupY, 90);
                     }
                     break;
                  default:
                     break;
               }
            }

            for (int category = 0; category < 2; ++category) {
               if (this.activeTab == category) {
                  Painter.drawImage(g, this.categoryActiveImage, 12, 60 + category * 44);
                  if (this.shopFocus == 1) {
                     Painter.drawImage(g, this.itemChooseArrowImage, 14 + this.categoryActiveImage.getWidth() / 2 - this.itemChooseArrowImage.getWidth() / 2, 60 + category * 44 + 3 + this.categoryActiveImage.getHeight() / 2 - this.itemChooseArrowImage.getHeight() / 2);
                  }
               }

               // The category labels step 54 px apart while the category buttons step 44.
               Painter.drawRegion(g, this.itemTextImage, 17, 58 + category * 54, 0 + category * 13, 0, 13, 67);
            }

            // The scroll bar has grid.length rows with three visible from firstVisibleRow.
            this.drawPanel(g, 206, 51, 15, 122, this.grid.length, 3, this.firstVisibleRow);
            break;
         case 1:
            for (int category = 0; category < 2; ++category) {
               if (this.activeTab != category) {
                  Painter.drawImage(g, this.categoryInactiveImage, 12, 60 + category * 44);
               }
            }

            this.drawPanelFrame(g, 31, 45, 197, 136, true, 16314584);
            this.drawTintedPanelFrame(g, 14, 190, 212, 106, 127, 3286043);

            for (int row = 0; row < 3; ++row) {
               for (int col = 0; col < 4; ++col) {
                  Painter.drawImage(g, this.itemCmdImage, 40 + col * 42, 56 + row * 41);
               }
            }

            for (int row = this.firstVisibleRow; row < this.firstVisibleRow + 3; ++row) {
               for (int col = 0; col < this.grid[row].length; ++col) {
                  switch (this.activeTab) {
                     case 0:
                        if ((row << 2) + col < this.ownedItems.length) {
                           // In the sell tab, the third icon flag is set for category 0 items,
                           // where the buy tab sets none.
                           this.items.drawItemIcon(g, this.ownedItems[(row << 2) + col], 40 + col * 42 + 17, 56 + 41 * (row - this.firstVisibleRow) + 17, true, false, false);
                        }
                        break;
                     case 1:
                        if ((row << 2) + col < this.ownedEquipment.length) {
                           this.items.drawItemIcon(g, this.ownedEquipment[(row << 2) + col], 40 + col * 42 + 17, 56 + 41 * (row - this.firstVisibleRow) + 17, false, false, true);
                        }
                        break;
                     default:
                        break;
                  }

                  if (row == this.cursor[1] && col == this.cursor[0] && this.shopFocus == 2) {
                     int frame = 0;
                     switch (this.cursorFrame) {
                        case 0:
                        case 1:
                           frame = 0;
                           break;
                        case 2:
                        case 3:
                           frame = 1;
                           break;
                        default:
                           break;
                     }

                     Painter.drawRegion(g, this.jmSkillArrowImage, col + 40 + col * 41 + 17 - this.jmSkillArrowImage.getWidth() / 4, 56 + 41 * (row - this.firstVisibleRow) + 17 - this.jmSkillArrowImage.getHeight() / 2, 0 + (frame << 5), 0, 32, 32);
                     ++this.cursorFrame;
                     if (this.cursorFrame > 3) {
                        this.cursorFrame = 0;
                     }
                  }
               }
            }

            if (this.shopFocus == 2) {
               switch (this.activeTab) {
                  case 0:
                     if ((this.cursor[1] << 2) + this.cursor[0] < this.ownedItems.length) {
                        this.items.drawItemDetails(g, this.ownedItems[(this.cursor[1] << 2) + this.cursor[0]], this.items.popupX, this.items.popupY, 90);
                     }
                     break;
                  case 1:
                     if ((this.cursor[1] << 2) + this.cursor[0] < this.ownedEquipment.length) {
                        this.items.drawItemDetails(g, this.ownedEquipment[(this.cursor[1] << 2) + this.cursor[0]], this.items.popupX, this.items.popupY, 90);
                     }
                     break;
                  default:
                     break;
               }
            }

            for (int category = 0; category < 2; ++category) {
               if (this.activeTab == category) {
                  Painter.drawImage(g, this.categoryActiveImage, 12, 60 + category * 44);
                  if (this.shopFocus == 1) {
                     Painter.drawImage(g, this.itemChooseArrowImage, 14 + this.categoryActiveImage.getWidth() / 2 - this.itemChooseArrowImage.getWidth() / 2, 60 + category * 44 + 3 + this.categoryActiveImage.getHeight() / 2 - this.itemChooseArrowImage.getHeight() / 2);
                  }
               }

               Painter.drawRegion(g, this.itemTextImage, 17, 58 + category * 54, 0 + category * 13, 0, 13, 67);
            }

            this.drawPanel(g, 206, 51, 15, 122, this.grid.length, 3, this.firstVisibleRow);
            break;
         default:
            break;
      }

      // The sparkle sheet holds four frames across. It animates only while moneyChanged is set and
      // clears the flag after a full cycle, so it ends on frame 0.
      Painter.drawRegion(g, this.moneyImage, 220 - this.moneyImage.getWidth() / 4, 35 - this.moneyImage.getHeight() / 2, 0 + this.animFrame * this.moneyImage.getWidth() / 4, 0, this.moneyImage.getWidth() / 4, this.moneyImage.getHeight());
      if (this.player.moneyChanged) {
         if (this.animFrame + 1 < 4) {
            ++this.animFrame;
         } else {
            this.animFrame = 0;
            this.player.moneyChanged = false;
         }
      }

      // The money digits are drawn just left of the sparkle. moneyNumberImage holds ten digit glyphs
      // across its width.
      Painter.drawNumber(g, this.moneyNumberImage, this.player.getMoney(), 220 - this.moneyImage.getWidth() / 4 - 5, 35 - this.moneyNumberImage.getHeight() / 2, this.moneyNumberImage.getWidth() / 10, this.moneyNumberImage.getHeight(), 0, false, 2);
      if (this.itemSelected) {
         switch (this.shopTab) {
            case 0:
               switch (this.activeTab) {
                  case 0:
                     // Unlike the grid, this index is not bounds-checked. itemSelected must only
                     // be set while the cursor is on an existing item.
                     this.drawItemPopup(g, this.shopItems[(this.cursor[1] << 2) + this.cursor[0]]);
                     break;
                  case 1:
                     this.drawItemPopup(g, this.shopEquipment[(this.cursor[1] << 2) + this.cursor[0]]);
                     break;
                  default:
                     break;
               }
               break;
            case 1:
               switch (this.activeTab) {
                  case 0:
                     this.drawItemPopup(g, this.ownedItems[(this.cursor[1] << 2) + this.cursor[0]]);
                     break;
                  case 1:
                     this.drawItemPopup(g, this.ownedEquipment[(this.cursor[1] << 2) + this.cursor[0]]);
                     break;
                  default:
                     break;
               }
               break;
            default:
               break;
         }
      }

      // The message box is drawn last so that it covers the popup.
      if (this.blocked) {
         this.drawPanelFrame(g, Screen.width / 2 - Screen.font.stringWidth("Không đủ tiền") / 2 - 10, Screen.height / 2 - Screen.lineHeight / 2 - 10, Screen.font.stringWidth("Không đủ tiền") + 20, Screen.lineHeight + 20, true, 16314584);
         Painter.drawString(g, "Không đủ tiền", Screen.width / 2, Screen.height / 2 - Screen.lineHeight / 2, 0, 17);
      }
   }

   /**
    * Draws the buy/sell popup for one item: icon, quantity with up/down arrows, total price, and
    * two buttons.
    */
   private void drawItemPopup(Graphics graphics, byte item) {
      int boxX = Screen.width / 2 - 56;
      int boxY = Screen.height / 2 - 53;
      int boxWidth = 112;
      int boxHeight = 107;
      this.drawPanelFrame(graphics, boxX, boxY, boxWidth, boxHeight, true, 16314584);
      Painter.drawImage(graphics, this.itemCmdImage, boxX + 15, boxY + 11);
      this.items.drawItemIcon(graphics, item, boxX + 15 + this.itemCmdImage.getWidth() / 2, boxY + 11 + this.itemCmdImage.getHeight() / 2, false, false, false);
      // elseNumberSystemImage holds 15 equal cells across; the quantity is drawn with its cells.
      Painter.drawNumber(graphics, this.elseNumberSystemImage, this.quantity, boxX + 81, boxY + 22, this.elseNumberSystemImage.getWidth() / 15, this.elseNumberSystemImage.getHeight(), 0, false, 1);
      switch (this.shopTab) {
         case 0:
            if (this.input.isUnlocked((byte)0)) {
               // Discounted price: 70% of the normal cost
               Painter.drawRegion(graphics, this.elseNumberSystemImage, boxX + 60 - (String.valueOf(this.quantity * this.unitPrice * 70 / 100).length() + 2) * 9 / 2 - 2, boxY + 56, 126, 0, 9, 10);
               Painter.drawNumber(graphics, this.moneyNumberImage, this.quantity * this.unitPrice * 70 / 100, boxX + 60, boxY + 56, this.moneyNumberImage.getWidth() / 10, this.moneyNumberImage.getHeight(), 0, false, 1);
               Painter.drawRegion(graphics, this.buyBsImage, boxX + 18, boxY + 76, 0, 0, 36, 13);
            } else {
               Painter.drawRegion(graphics, this.elseNumberSystemImage, boxX + 60 - (String.valueOf(this.quantity * this.unitPrice).length() + 2) * 9 / 2 - 2, boxY + 56, 126, 0, 9, 10);
               Painter.drawNumber(graphics, this.moneyNumberImage, this.quantity * this.unitPrice, boxX + 60, boxY + 56, this.moneyNumberImage.getWidth() / 10, this.moneyNumberImage.getHeight(), 0, false, 1);
               Painter.drawRegion(graphics, this.buyBsImage, boxX + 18, boxY + 76, 0, 0, 36, 13);
            }
            break;
         case 1:
            // Selling returns a fifth of the price
            Painter.drawRegion(graphics, this.elseNumberSystemImage, boxX + 60 - (String.valueOf(this.quantity * this.unitPrice / 5).length() + 2) * 9 / 2 - 2, boxY + 56, 117, 0, 9, 10);
            Painter.drawNumber(graphics, this.moneyNumberImage, this.quantity * this.unitPrice / 5, boxX + 60, boxY + 56, this.moneyNumberImage.getWidth() / 10, this.moneyNumberImage.getHeight(), 0, false, 1);
            Painter.drawRegion(graphics, this.buyBsImage, boxX + 18, boxY + 76, 0, 13, 36, 13);
            break;
         default:
            break;
      }

      int arrowOffset = 0;
      // Six phases, two ticks each, move the arrows 0, 2 and then 4 px apart before snapping back.
      // The phase advances once per draw.
      switch (this.arrowPhase) {
         case 0:
         case 1:
            arrowOffset = 0;
            break;
         case 2:
         case 3:
            arrowOffset = 2;
            break;
         case 4:
         case 5:
            arrowOffset = 4;
            break;
         default:
            break;
      }

      if (this.arrowPhase + 1 <= 5) {
         ++this.arrowPhase;
      } else {
         this.arrowPhase = 0;
      }

      Painter.drawRegion(graphics, this.buyArrowImage, boxX + 77, boxY + 15 - arrowOffset, 0, 0, 8, 5);
      Painter.drawRegion(graphics, this.buyArrowImage, boxX + 77, boxY + 35 + arrowOffset, 0, 5, 8, 5);
      Painter.drawRegion(graphics, this.buyBsImage, boxX + 72, boxY + 76, 0, 26, 36, 13);
   }

    public static byte battleState;
    private int tick;

    // Items are laid out four per row, so the selected slot is row * 4 + column.
    private void handleShopKey(int key) {
        // While a "not enough money" notice is up, any key only dismisses it (and opens page 1
        // when flag 3 is unlocked). The key is not otherwise handled.
        if (!blocked) {
            // With no item picked, shopFocus is the focus depth. 0 is the top bar, 1 picks the
            // tab and 2 moves in the item grid. Keys -7 and 5/fire step out and in.
            if (!itemSelected) {
                switch (shopFocus) {
                    case 0:
                        switch (key) {
                            // Leaving from the top level resets the cursor and tab before
                            // switching state, so the next visit starts at the first slot.
                            case -7:
                                cursor[0] = 0;
                                cursor[1] = 0;
                                activeTab = 0;
                                releaseImages((byte)35);
                                player.setState((byte)31);
                                painter.trigger((byte)2);
                                painter.trigger((byte)7);
                                return;
                            case -6:
                            case -5:
                            case 53:
                                shopFocus = 1;
                                return;
                            // shopTab stays within 0..1. At the bound the cursor and tab keep
                            // their values, but the scroll and step counters are still reset.
                            case -4:
                            case 54:
                                if ((1 + shopTab) < 2) {
                                    shopTab++;
                                    cursor[0] = 0;
                                    cursor[1] = 0;
                                    activeTab = 0;
                                }
                                firstVisibleRow = 0;
                                frame = 0;
                                cursorSteps = 0;
                                items.refresh();
                                return;
                            case -3:
                            case 52:
                                if ((-1 + shopTab) >= 0) {
                                    shopTab--;
                                    cursor[0] = 0;
                                    cursor[1] = 0;
                                    activeTab = 0;
                                }
                                firstVisibleRow = 0;
                                frame = 0;
                                cursorSteps = 0;
                                items.refresh();
                                return;
                        }
                        return;
                    case 1:
                        switch (key) {
                            case -7:
                                shopFocus--;
                                return;
                            case -6:
                            case -5:
                            case 53:
                                shopFocus++;
                                return;
                            // activeTab stays within 0..1. Changing tab restarts the grid at row
                            // 0, column 0, page 0.
                            case -2:
                            case 56:
                                if (1 + activeTab <= 1) {
                                    activeTab++;
                                    frame = 0;
                                    firstVisibleRow = 0;
                                    cursor[0] = 0;
                                    cursor[1] = 0;
                                    cursorSteps = 0;
                                }
                                firstVisibleRow = 0;
                                frame = 0;
                                cursorSteps = 0;
                                return;
                            case -1:
                            case 50:
                                if ((-1 + activeTab) >= 0) {
                                    activeTab--;
                                    frame = 0;
                                    firstVisibleRow = 0;
                                    cursor[0] = 0;
                                    cursor[1] = 0;
                                    cursorSteps = 0;
                                }
                                firstVisibleRow = 0;
                                frame = 0;
                                cursorSteps = 0;
                                return;
                        }
                        return;
                    case 2:
                        switch (key) {
                            default:
                                return;
                            case -7:
                                shopFocus--;
                                return;
                            case -6:
                            case -5:
                            case 53:
                                // The slot index is row * 4 + column, e.g. row 2, column 1 gives
                                // 9. An index past the list's end (an empty slot) is ignored and
                                // the item stays unselected.
                                switch (shopTab) {
                                    case 0:
                                        // Each new selection starts at a quantity of 1. unitPrice
                                        // is cached here and later multiplied by the quantity.
                                        quantity = 1;
                                        switch (activeTab) {
                                            case 0:
                                                if (shopItems.length > (cursor[1] << 2) + cursor[0]) {
                                                    unitPrice = items.getPrice(shopItems[((cursor[1] << 2) + cursor[0])]);
                                                    itemSelected = true;
                                                    return;
                                                }
                                                return;
                                            case 1:
                                                if (shopEquipment.length > (cursor[1] << 2) + cursor[0]) {
                                                    unitPrice = items.getPrice(shopEquipment[((cursor[1] << 2) + cursor[0])]);
                                                    itemSelected = true;
                                                    return;
                                                }
                                                return;
                                        }
                                        return;
                                    case 1:
                                        switch (activeTab) {
                                            case 0:
                                                if ((cursor[1] << 2) + cursor[0] < ownedItems.length) {
                                                    quantity = 1;
                                                    unitPrice = items.getPrice(ownedItems[((cursor[1] << 2) + cursor[0])]);
                                                    itemSelected = true;
                                                    return;
                                                }
                                                return;
                                            case 1:
                                                if (((cursor[1] << 2) + cursor[0]) < ownedEquipment.length) {
                                                    quantity = 1;
                                                    unitPrice = items.getPrice(ownedEquipment[((cursor[1] << 2) + cursor[0])]);
                                                    itemSelected = true;
                                                    return;
                                                }
                                                return;
                                        }
                                        return;
                                }
                                return;
                            // Columns run 0..3. cursorSteps follows the slot index, so it moves by
                            // 1 per column and by 4 per row.
                            case -4:
                            case 54:
                                if (1 + cursor[0] <= 3) {
                                    cursor[0]++;
                                    cursorSteps++;
                                }
                                items.refresh();
                                return;
                            case -3:
                            case 52:
                                if ((-1 + cursor[0]) >= 0) {
                                    cursor[0]--;
                                    cursorSteps--;
                                }
                                items.refresh();
                                return;
                            // frame is the cursor's row inside a window of three visible rows.
                            // firstVisibleRow is the window's first row. Once frame reaches 2, further
                            // down moves scroll the window instead. The window stops at
                            // grid.length - 3, e.g. 5 rows gives a last page index of 2.
                            case -2:
                            case 56:
                                if (1 + frame < 3) {
                                    frame++;
                                    if ((1 + cursor[1]) < grid.length) {
                                        cursor[1]++;
                                        cursorSteps += 4;
                                    }
                                } else {
                                    if ((1 + firstVisibleRow) <= (grid.length - 3)) {
                                        firstVisibleRow++;
                                    }
                                    // The cursor row is capped at grid.length - 1 separately from
                                    // the scroll, so the two can stop at different moments.
                                    if ((1 + cursor[1]) < grid.length) {
                                        cursor[1]++;
                                        cursorSteps += 4;
                                    }
                                }
                                items.refresh();
                                return;
                            // Mirror of the down move: frame first falls to 0, then the window
                            // scrolls back toward page 0.
                            case -1:
                            case 50:
                                if ((-1 + frame) >= 0) {
                                    frame--;
                                    if (cursor[1] > 0) {
                                        cursor[1]--;
                                        cursorSteps -= 4;
                                    }
                                } else {
                                    if ((-1 + firstVisibleRow) >= 0) {
                                        firstVisibleRow--;
                                    }
                                    if (cursor[1] > 0) {
                                        cursor[1]--;
                                        cursorSteps -= 4;
                                    }
                                }
                                items.refresh();
                                return;
                            // Key 0 is passed on to items, and only at the grid level.
                            case 48:
                                if (shopFocus == 2) {
                                    items.handleKey(key);
                                    return;
                                }
                                return;
                        }
                }
                return;
            }
            // From here an item is selected. Keys act on the quantity and confirm or cancel the
            // trade.
            switch (key) {
                case -7:
                    itemSelected = false;
                    return;
                case -6:
                case -5:
                case 53:
                    // shopTab 0 buys and shopTab 1 sells. Selling removes the item and pays
                    // money back.
                    switch (shopTab) {
                        case 0:
                            switch (activeTab) {
                                case 0:
                                    if (((cursor[1] << 2) + cursor[0]) < shopItems.length) {
                                        // With the discount unlocked, items cost 70% of their price.
                                        if (input.isUnlocked((byte)0)) {
                                            // The affordability check uses one unit's price, but
                                            // the charge below uses quantity * unitPrice. The
                                            // quantity keys only raise the quantity while that
                                            // total is affordable. Integer division rounds the
                                            // discounted price down, e.g. price 15 gives 15 * 70 /
                                            // 100 = 10.
                                            if (player.getMoney() >= items.getPrice(shopItems[((cursor[1] << 2) + cursor[0])]) * 70 / 100) {
                                                purchaseItem(0);
                                                // Adding the item comes before the charge, and both
                                                // use the current quantity. purchaseItem clears
                                                // itemSelected.
                                                player.spendMoney(quantity * unitPrice * 70 / 100);
                                                return;
                                            }
                                            // Setting blocked shows the refusal. The next key
                                            // press only clears it.
                                            blocked = true;
                                            return;
                                        }
                                        if (player.getMoney() >= items.getPrice(shopItems[((cursor[1] << 2) + cursor[0])])) {
                                            purchaseItem(0);
                                            player.spendMoney(quantity * unitPrice);
                                            return;
                                        }
                                        blocked = true;
                                        return;
                                    }
                                    return;
                                case 1:
                                    if (((cursor[1] << 2) + cursor[0]) < shopEquipment.length) {
                                        if (input.isUnlocked((byte)0)) {
                                            if (player.getMoney() >= (items.getPrice(shopEquipment[((cursor[1] << 2) + cursor[0])]) * 70 / 100)) {
                                                purchaseItem(1);
                                                player.spendMoney(quantity * unitPrice * 70 / 100);
                                                return;
                                            }
                                            blocked = true;
                                            return;
                                        }
                                        if (player.getMoney() >= items.getPrice(shopEquipment[((cursor[1] << 2) + cursor[0])])) {
                                            purchaseItem(1);
                                            player.spendMoney(quantity * unitPrice);
                                            return;
                                        }
                                        blocked = true;
                                        return;
                                    }
                                    return;
                            }
                            return;
                        case 1:
                            // Selling returns a fifth of the price.
                            switch (activeTab) {
                                case 0:
                                    sellItem(0);
                                    // The sale proceeds round down, e.g. 3 items at 12 give 36 / 5
                                    // = 7.
                                    player.addMoney(quantity * unitPrice / 5);
                                    return;
                                case 1:
                                    sellItem(1);
                                    player.addMoney(quantity * unitPrice / 5);
                                    return;
                            }
                            return;
                    }
                    return;
                // Keys 8/down lower the quantity, never below 1, and only on tab 0. On tab 1 the
                // quantity stays at 1.
                case -2:
                case 56:
                    switch (activeTab) {
                        case 0:
                            if ((-1 + quantity) > 0) {
                                quantity--;
                                return;
                            }
                            return;
                    }
                    return;
                case -1:
                case 50:
                    switch (activeTab) {
                        case 0:
                            switch (shopTab) {
                                case 0:
                                    if (input.isUnlocked((byte)0)) {
                                        // The quantity rises only if the player could pay for one
                                        // more at the current rate. With the discount, 3 items at
                                        // 15 cost 45 * 70 / 100 = 31.
                                        if (player.getMoney() >= (1 + quantity) * items.getPrice(shopItems[((cursor[1] << 2) + cursor[0])]) * 70 / 100) {
                                            quantity++;
                                            return;
                                        }
                                        blocked = true;
                                        return;
                                    }
                                    if (player.getMoney() >= (1 + quantity) * items.getPrice(shopItems[((cursor[1] << 2) + cursor[0])])) {
                                        quantity++;
                                        return;
                                    }
                                    blocked = true;
                                    return;
                                case 1:
                                    // When selling, the quantity cannot pass how many of the item
                                    // are owned.
                                    if ((1 + quantity) <= items.getOwnedCount(ownedItems[((cursor[1] << 2) + cursor[0])])) {
                                        quantity++;
                                        return;
                                    }
                                    return;
                            }
                            return;
                    }
            }
        } else {
            blocked = false;
            if (input.isUnlocked((byte)3)) {
                input.openPage((byte)1);
            }
        }
    }

    /**
     * Records the purchase for the quest before adding it. The record always uses the
     * id of the tab's own item at the slot.
     */
    private void purchaseItem(int kind) {
        switch (kind) {
            case 0:
                quest.addProgress(shopItems[((cursor[1] << 2) + cursor[0])], quantity);
                player.addItem(0, shopItems[((cursor[1] << 2) + cursor[0])], quantity);
                itemSelected = false;
                return;
            case 1:
                quest.addProgress(shopEquipment[((cursor[1] << 2) + cursor[0])], quantity);
                player.addItem(1, shopEquipment[((cursor[1] << 2) + cursor[0])], quantity);
                itemSelected = false;
                return;
        }
    }

    /**
     * Removes a sold item. Kind 0 removes by count. Kind 1 removes the single entry at the slot
     * index, so its quantity is not used.
     */
    private void sellItem(int kind) {
        switch (kind) {
            case 0:
                player.removeItem(0, ownedItems[((cursor[1] << 2) + cursor[0])], quantity);
                itemSelected = false;
                return;
            case 1:
                player.removeEquipment((cursor[1] << 2) + cursor[0], ownedEquipment[((cursor[1] << 2) + cursor[0])]);
                itemSelected = false;
                return;
        }
    }

    // Blinking highlight on the map slot that the current quest step points to.
    private boolean isHighlighted(int row, int col) {
        if (quest.active && tick % 6 < 3) {
            switch (quest.conditions[quest.currentIndex][0]) {
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                    // Step targets map to slots in groups of five. 1–5 are row 1, 16–20 row 2,
                    // 21–25 row 3, 11–15 row 4 and 26–30 row 5. The column is (value - 1) % 5,
                    // e.g. 23 gives row 3, column 2. Other values light nothing.
                    switch (quest.conditions[quest.currentIndex][1]) {
                        default:
                            break;
                        case 1:
                            if (row == 1 && col == 0) {
                                return true;
                            }
                            break;
                        case 2:
                            if (row == 1 && col == 1) {
                                return true;
                            }
                            break;
                        case 3:
                            if (row == 1 && col == 2) {
                                return true;
                            }
                            break;
                        case 4:
                            if (row == 1 && col == 3) {
                                return true;
                            }
                            break;
                        case 5:
                            if (row == 1 && col == 4) {
                                return true;
                            }
                            break;
                        case 11:
                            if (row == 4 && col == 0) {
                                return true;
                            }
                            break;
                        case 12:
                            if (row == 4 && col == 1) {
                                return true;
                            }
                            break;
                        case 13:
                            if (row == 4 && col == 2) {
                                return true;
                            }
                            break;
                        case 14:
                            if (row == 4 && col == 3) {
                                return true;
                            }
                            break;
                        case 15:
                            if (row == 4 && col == 4) {
                                return true;
                            }
                            break;
                        case 16:
                            if (row == 2 && col == 0) {
                                return true;
                            }
                            break;
                        case 17:
                            if (row == 2 && col == 1) {
                                return true;
                            }
                            break;
                        case 18:
                            if (row == 2 && col == 2) {
                                return true;
                            }
                            break;
                        case 19:
                            if (row == 2 && col == 3) {
                                return true;
                            }
                            break;
                        case 20:
                            if (row == 2 && col == 4) {
                                return true;
                            }
                            break;
                        case 21:
                            if (row == 3 && col == 0) {
                                return true;
                            }
                            break;
                        case 22:
                            if (row == 3 && col == 1) {
                                return true;
                            }
                            break;
                        case 23:
                            if (row == 3 && col == 2) {
                                return true;
                            }
                            break;
                        case 24:
                            if (row == 3 && col == 3) {
                                return true;
                            }
                            break;
                        case 25:
                            if (row == 3 && col == 4) {
                                return true;
                            }
                            break;
                        case 26:
                            if (row == 5 && col == 0) {
                                return true;
                            }
                            break;
                        case 27:
                            if (row == 5 && col == 1) {
                                return true;
                            }
                            break;
                        case 28:
                            if (row == 5 && col == 2) {
                                return true;
                            }
                            break;
                        case 29:
                            if (row == 5 && col == 3) {
                                return true;
                            }
                            break;
                        case 30:
                            if (row == 5 && col == 4) {
                                return true;
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Draws the map screen, then advances tick and frameCount once per paint. Those counters drive
     * the blink and arrow timing.
     */
    private void paint(Graphics graphics) {
        Painter.drawImage(graphics, worldMapBackImage, 0, 0);

        // The label box is the text width plus 16 pixels, centred horizontally. Category 0 shows
        // its name alone; other categories append cursorCol + 1, e.g. cursorCol 2 shows "3".
        if (category == 0) {
            drawPanelFrame(graphics, Screen.width / 2 - (16 + Screen.font.stringWidth(zoneNames[category])) / 2, Screen.height - Screen.fontHeight - 10, 16 + Screen.font.stringWidth(zoneNames[category]), 10 + Screen.fontHeight, true, 16314584);

            Painter.drawString(graphics, zoneNames[category], Screen.width / 2, (Screen.height - 5) - Screen.fontHeight, 0, 17);
        } else {
            drawPanelFrame(graphics, Screen.width / 2 - (16 + Screen.font.stringWidth(new StringBuffer(String.valueOf(zoneNames[category])).append(String.valueOf(cursorCol + 1)).toString())) / 2, Screen.height - Screen.fontHeight - 10, 16 + Screen.font.stringWidth(new StringBuffer(String.valueOf(zoneNames[category])).append(String.valueOf(cursorCol + 1)).toString()), 10 + Screen.fontHeight, true, 16314584);

            Painter.drawString(graphics, new StringBuffer(String.valueOf(zoneNames[category])).append(String.valueOf(cursorCol + 1)).toString(), Screen.width / 2, Screen.height - Screen.fontHeight - 5, 0, 17);
        }
        // Row 0 of visibilityFlags has one slot and the other rows have five. A slot whose flag is
        // false gets a marker drawn over it.
        for (int row = 0; row < visibilityFlags.length; row++) {
            for (int col = 0; col < visibilityFlags[row].length; col++) {
                // The last slot of each row uses an 11x11 marker, centred by -5. Other slots use
                // 9x9, centred by -4.
                if (col == visibilityFlags[row].length - 1) {
                    if (!visibilityFlags[row][col]) {
                        Painter.drawRegion(graphics, worldMapArrowImage, slotPositions[row][col][0] - 5, slotPositions[row][col][1] - 5, 17, 0, 11, 11);
                    }
                    if (isHighlighted(row, col)) {
                        // Once the quest is finished, the hint marker is drawn at the village slot
                        // [0][0] instead of the target slot.
                        if (!quest.finished) {
                            Painter.drawImage(graphics, worldMapClewImage, slotPositions[row][col][0] - worldMapClewImage.getWidth() / 2, slotPositions[row][col][1] - worldMapClewImage.getHeight() / 2);
                        } else {
                            Painter.drawImage(graphics, worldMapClewImage, slotPositions[0][0][0] - worldMapClewImage.getWidth() / 2, slotPositions[0][0][1] - worldMapClewImage.getHeight() / 2);
                        }
                    }
                } else {
                    if (!visibilityFlags[row][col]) {
                        Painter.drawRegion(graphics, worldMapArrowImage, slotPositions[row][col][0] - 4, slotPositions[row][col][1] - 4, 28, 0, 9, 9);
                    }
                    if (isHighlighted(row, col)) {
                        if (!quest.finished) {
                            Painter.drawImage(graphics, worldMapClewImage, slotPositions[row][col][0] - worldMapClewImage.getWidth() / 2, slotPositions[row][col][1] - worldMapClewImage.getHeight() / 2);
                        } else {
                            Painter.drawImage(graphics, worldMapClewImage, slotPositions[0][0][0] - worldMapClewImage.getWidth() / 2, slotPositions[0][0][1] - worldMapClewImage.getHeight() / 2);
                        }
                    }
                }
            }
            // The 17x17 cursor frame is centred on the selected slot by -8. It sits inside the row
            // loop, so it is drawn once per row.
            Painter.drawRegion(graphics, worldMapArrowImage, slotPositions[category][cursorCol][0] - 8, slotPositions[category][cursorCol][1] - 8, 0, 0, 17, 17);
        }
        
        tick++;

        // Arrows around the selected slot show where the cursor can move.
        switch (slotArrows[category][cursorCol]) {
            case 1:
                drawArrow(graphics, (byte)1, slotPositions[category][cursorCol][0], 16 + slotPositions[category][cursorCol][1]);
                break;
            case 3:
                drawArrow(graphics, (byte)3, 16 + slotPositions[category][cursorCol][0], slotPositions[category][cursorCol][1]);
                break;
            case 4:
                drawArrow(graphics, (byte)0, slotPositions[category][cursorCol][0], slotPositions[category][cursorCol][1] - 16);
                drawArrow(graphics, (byte)1, slotPositions[category][cursorCol][0], slotPositions[category][cursorCol][1] + 16);
                break;
            case 5:
                drawArrow(graphics, (byte)0, slotPositions[category][cursorCol][0], slotPositions[category][cursorCol][1] - 16);
                drawArrow(graphics, (byte)2, slotPositions[category][cursorCol][0] - 16, slotPositions[category][cursorCol][1]);
                break;
            case 6:
                drawArrow(graphics, (byte)2, slotPositions[category][cursorCol][0] - 16, slotPositions[category][cursorCol][1]);
                drawArrow(graphics, (byte)3, 16 + slotPositions[category][cursorCol][0], slotPositions[category][cursorCol][1]);
                break;
            case 7:
                drawArrow(graphics, (byte)1, slotPositions[category][cursorCol][0], slotPositions[category][cursorCol][1] + 16);
                drawArrow(graphics, (byte)3, 16 + slotPositions[category][cursorCol][0], slotPositions[category][cursorCol][1]);
                break;
            case 8:
                drawArrow(graphics, (byte)2, slotPositions[category][cursorCol][0] - 16, slotPositions[category][cursorCol][1]);
                drawArrow(graphics, (byte)1, slotPositions[category][cursorCol][0], slotPositions[category][cursorCol][1] + 16);
                break;
            case 9:
                drawArrow(graphics, (byte)0, slotPositions[category][cursorCol][0], slotPositions[category][cursorCol][1] - 16);
                drawArrow(graphics, (byte)2, slotPositions[category][cursorCol][0] - 16, slotPositions[category][cursorCol][1]);
                drawArrow(graphics, (byte)1, slotPositions[category][cursorCol][0], slotPositions[category][cursorCol][1] + 16);
                break;
            case 10:
                drawArrow(graphics, (byte)0, slotPositions[category][cursorCol][0], slotPositions[category][cursorCol][1] - 16);
                drawArrow(graphics, (byte)3, 16 + slotPositions[category][cursorCol][0], slotPositions[category][cursorCol][1]);
                break;
            case 2:
            default:
                break;
        }

        frameCount++;

        // The two 50x19 corner pieces come from the left and right halves of worldMapButtonImage.
        Painter.drawRegion(graphics, worldMapButtonImage, 0, Screen.height - 19, 0, 0, 50, 19);
        Painter.drawRegion(graphics, worldMapButtonImage, Screen.width - 50, Screen.height - 19, 50, 0, 50, 19);
    }

    /**
     * Draws one arrow of about 8x7 pixels, centred on (x, y). Directions other than 0 to 3 draw
     * nothing.
     */
    private void drawArrow(Graphics graphics, byte direction, int x, int y) {
        // Arrows bob outward every other pair of frames.
        int offset = 0;
        // The arrow is pushed 3 pixels outward while frameCount % 4 is 0 or 1. This gives a
        // two-frame bob in its own direction.
        switch (frameCount % 4) {
            case 0:
            case 1:
                offset = 3;
                break;
            case 2:
            case 3:
                offset = 0;
                break;
        }
        switch (direction) {
            case 0:
                Painter.drawRegion(graphics, worldMapArrowImage, x - 4, y - 3 - offset, 29, 10, 8, 7);
                return;
            case 1:
                Painter.drawRegionTransformed(graphics, worldMapArrowImage, x - 4, y - 3 + offset, 0, 0, 8, 7, (byte)2);
                return;
            case 2:
                Painter.drawRegionTransformed(graphics, worldMapArrowImage, x - 3 - offset, y - 4, 10, 0, 7, 8, (byte)3);
                return;
            case 3:
                Painter.drawRegionTransformed(graphics, worldMapArrowImage, x - 3 + offset, y - 4, 0, 29, 7, 8, (byte)1);
                return;
        }
    }

    /**
     * Vertical distance between grid rows of the skill tab, in pixels. Cell y = 53 + row * 26,
     * plus 10 for rows 3 and up.
     */
    private static final int							SKILL_ROW_SPACING = 26;
    /**
     * Horizontal spacing of the five tabs across the top. Tab n starts at x = 1 + n * 48.
     */
    private static final int		TAB_ICON_WIDTH = 48;		
    public static int tickCount;
    public static int offsetX;
    public static int offsetY;					 
    private byte selectedCol;							 
    private byte selectedRow;
    private byte pulseFrame;
    private byte pulseCounter;
    public boolean confirming;
    private Animation confirmDialog;
    private byte confirmReason;
    private boolean errorShown;
    /**
     * Paints the whole five-tab menu for the current frame. It also advances per-frame state:
     * pulseFrame/pulseCounter and animFrame change here, so calling it more than once per frame
     * speeds up those animations.
     */
    private void paintTabContent(Graphics graphics) {
        Painter.fillRect(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight, 4204568);
        // Unselected tabs are drawn before the main panel so the panel covers their lower edge.
        // The selected tab is drawn after it, in the second loop, so it sits on top.
        for (int tab = 0; tab < 5; tab++) {
            if (this.bookTab != tab) {
                Painter.drawImage(graphics, this.bookTabInactiveImage, 1 + (tab * TAB_ICON_WIDTH), 1);
                // pageTextImage is a strip of tab labels, each 40x13. The tab index picks the slice:
                // tab 3 reads source x 120..160 and is drawn at x 3 + 3*48 = 147.
                Painter.drawRegion(graphics, this.pageTextImage, 3 + (tab * TAB_ICON_WIDTH), 6, tab * 40, 0, 40, 13);
            }
        }
        drawPanelFrame(graphics, 1, 21, 238, 298, true, 16314584);
        for (int tab = 0; tab < 5; tab++) {
            if (this.bookTab == tab) {
                Painter.drawImage(graphics, this.bookTabActiveImage, 1 + (tab * TAB_ICON_WIDTH), 1);
                if (this.cursorState == 0) {
                    // Centres the check mark on x = 10 + tab*48 + 14 and y = 15. For tab 2 that is
                    // x 120. It shows only while cursorState is 0. The grid cursor is drawn only
                    // when cursorState is non-zero, so the two never appear together.
                    Painter.drawImage(graphics, this.itemChooseArrowImage, 10 + (tab * TAB_ICON_WIDTH) + 12 + 2 - (this.itemChooseArrowImage.getWidth() / 2), 15 - (this.itemChooseArrowImage.getHeight() / 2));
                }
                Painter.drawRegion(graphics, this.pageTextImage, 3 + (tab * TAB_ICON_WIDTH), 6, tab * 40, 0, 40, 13);
            }
        }
        switch (this.bookTab) {
            case 0:
                Painter.drawImage(graphics, this.pageBackImage, 6, 26);
                drawTranslucentRect(graphics, 10, 38, 89, 109, 127, 0);
                drawPanelFrame(graphics, 100, 38, 131, 109, true, 16314584);
                drawPanelFrame(graphics, 10, 159, 220, 94, true, 16314584);
                drawPanelFrame(graphics, 10, 266, 220, 40, true, 16314584);
                Painter.drawRegion(graphics, this.roleTextImage, 104, 45, 0, 0, 55, 11);
                Painter.drawRegion(graphics, this.roleTextImage, 104, 67, 0, 11, 55, 11);
                Painter.drawRegion(graphics, this.roleTextImage, 104, 80, 0, 22, 55, 11);
                Painter.drawRegion(graphics, this.roleTextImage, 104, 102, 0, 33, 55, 11);
                Painter.drawRegion(graphics, this.roleTextImage, 104, 126, 0, 44, 55, 11);
                for (int row = 0; row < 5; row++) {
                    // Source labels are 11 px tall, but on screen the rows are spaced 14 px apart.
                    // Stat labels start at source y 55, after the five header labels at 0..44.
                    Painter.drawRegion(graphics, this.roleTextImage, 16, 171 + (row * 14), 0, 55 + (row * 11), 55, 11);
                }
                drawSeparator(graphics, 123, 60, 104);
                drawSeparator(graphics, 123, 95, 104);
                drawSeparator(graphics, 123, 117, 104);
                Painter.drawImage(graphics, backdrop, 14, 48);
                // elseNumberSystemImage is treated as a strip of 15 equal glyphs, width/15 each. The fixed
                // source offsets 90, 117 and 126 used below assume 9-px glyphs, that is a 135-px
                // strip.
                Painter.drawNumber(graphics, this.elseNumberSystemImage, this.player.getLevel(), 187, 46, this.elseNumberSystemImage.getWidth() / 15, this.elseNumberSystemImage.getHeight(), 0, false, 1);
                Painter.drawNumber(graphics, this.elseNumberSystemImage, this.player.getHp(), 182, 68, this.elseNumberSystemImage.getWidth() / 15, this.elseNumberSystemImage.getHeight(), 0, false, 2);
                // The glyph at source x 90 is drawn at x 183, between the current value ending
                // near 182 and the maximum starting at 193.
                Painter.drawRegion(graphics, this.elseNumberSystemImage, 183, 68, 90, 0, 9, 10);
                // The displayed maximum is base plus bonus, while the current value is shown as
                // returned by getHp.
                Painter.drawNumber(graphics, this.elseNumberSystemImage, this.player.getBaseMaxHp() + this.player.getBonusMaxHp(), 193, 68, this.elseNumberSystemImage.getWidth() / 15, this.elseNumberSystemImage.getHeight(), 0, false, 0);
                Painter.drawNumber(graphics, this.elseNumberSystemImage, this.player.getMp(), 182, 81, this.elseNumberSystemImage.getWidth() / 15, this.elseNumberSystemImage.getHeight(), 0, false, 2);
                Painter.drawRegion(graphics, this.elseNumberSystemImage, 183, 81, 90, 0, 9, 10);
                Painter.drawNumber(graphics, this.elseNumberSystemImage, this.player.getBaseMaxMp() + this.player.getBonusMaxMp(), 193, 81, this.elseNumberSystemImage.getWidth() / 15, this.elseNumberSystemImage.getHeight(), 0, false, 0);
                Painter.drawNumber(graphics, this.elseNumberSystemImage, this.player.getBaseDamage() + this.player.getBonusDamage(), 187, 103, this.elseNumberSystemImage.getWidth() / 15, this.elseNumberSystemImage.getHeight(), 0, false, 1);
                // Money uses moneyNumberImage, a strip of 10 equal digit glyphs, not the 15-glyph
                // elseNumberSystemImage.
                Painter.drawNumber(graphics, this.moneyNumberImage, this.player.getMoney(), 187, 127, this.moneyNumberImage.getWidth() / 10, this.moneyNumberImage.getHeight(), 0, false, 1);
                Painter.drawNumber(graphics, this.elseNumberSystemImage, this.player.getStrength(), 94, 172, this.elseNumberSystemImage.getWidth() / 15, this.elseNumberSystemImage.getHeight(), 0, false, 2);
                if (this.player.getStrengthBonus() != 0) {
                    drawBonusSign(graphics, this.player.getStrengthBonus(), 94, 172);
                    // The bonus value starts one glyph width plus 1 px right of the stat column at
                    // x 94, leaving room for the sign drawn at 94.
                    drawBonusValue(graphics, this.player.getStrengthBonus(), 94 + (this.elseNumberSystemImage.getWidth() / 15) + 1, 172);
                }
                Painter.drawNumber(graphics, this.elseNumberSystemImage, this.player.getAgility(), 94, 186, this.elseNumberSystemImage.getWidth() / 15, this.elseNumberSystemImage.getHeight(), 0, false, 2);
                if (this.player.getAgilityBonus() != 0) {
                    drawBonusSign(graphics, this.player.getAgilityBonus(), 94, 186);
                    drawBonusValue(graphics, this.player.getAgilityBonus(), 94 + (this.elseNumberSystemImage.getWidth() / 15) + 1, 186);
                }
                Painter.drawNumber(graphics, this.elseNumberSystemImage, this.player.getVitality(), 94, 200, this.elseNumberSystemImage.getWidth() / 15, this.elseNumberSystemImage.getHeight(), 0, false, 2);
                if (this.player.getVitalityBonus() != 0) {
                    drawBonusSign(graphics, this.player.getVitalityBonus(), 94, 200);
                    drawBonusValue(graphics, this.player.getVitalityBonus(), 94 + (this.elseNumberSystemImage.getWidth() / 15) + 1, 200);
                }
                Painter.drawNumber(graphics, this.elseNumberSystemImage, this.player.getIntelligence(), 94, 214, this.elseNumberSystemImage.getWidth() / 15, this.elseNumberSystemImage.getHeight(), 0, false, 2);
                if (this.player.getIntelligenceBonus() != 0) {
                    drawBonusSign(graphics, this.player.getIntelligenceBonus(), 94, 214);
                    drawBonusValue(graphics, this.player.getIntelligenceBonus(), 94 + (this.elseNumberSystemImage.getWidth() / 15) + 1, 214);
                }
                Painter.drawNumber(graphics, this.elseNumberSystemImage, this.player.getLuck(), 94, 228, this.elseNumberSystemImage.getWidth() / 15, this.elseNumberSystemImage.getHeight(), 0, false, 2);
                if (this.player.getLuckBonus() != 0) {
                    drawBonusSign(graphics, this.player.getLuckBonus(), 94, 228);
                    drawBonusValue(graphics, this.player.getLuckBonus(), 94 + (this.elseNumberSystemImage.getWidth() / 15) + 1, 228);
                }
                // roleDifficultyImage holds four equal frames side by side. Frame 0 is always drawn. mode
                // 0, 1 and 2 pick frames 1, 2 and 3 (for a 160-px image, source x 40, 80 and 120);
                // any other mode draws nothing here.
                Painter.drawRegion(graphics, this.roleDifficultyImage, 164, 185, 0, 0, this.roleDifficultyImage.getWidth() >> 2, 14);
                switch (mode) {
                    case 0:
                        Painter.drawRegion(graphics, this.roleDifficultyImage, 166, 213, this.roleDifficultyImage.getWidth() >> 2, 0, this.roleDifficultyImage.getWidth() >> 2, 14);
                        break;
                    case 1:
                        Painter.drawRegion(graphics, this.roleDifficultyImage, 166, 213, this.roleDifficultyImage.getWidth() >> 1, 0, this.roleDifficultyImage.getWidth() >> 2, 14);
                        break;
                    case 2:
                        Painter.drawRegion(graphics, this.roleDifficultyImage, 166, 213, (this.roleDifficultyImage.getWidth() >> 2) * 3, 0, this.roleDifficultyImage.getWidth() >> 2, 14);
                        break;
                }
                // The soft-key bar sits at y = screenHeight - 40, so a 320-px screen gives y 280.
                drawPanel(graphics, 35, Screen.height - 24 - 35 + 19, false, false);
                return;
            case 1:
                Painter.drawImage(graphics, this.pageBackImage, 6, 26);
                Painter.drawImage(graphics, this.pageJmBackImage, 15, 47);
                drawPanelFrame(graphics, 105, 45, 126, 207, true, 16314584);
                drawPanelFrame(graphics, 134, 225, 97, 27, true, 16314584);
                Painter.drawImage(graphics, this.jmSkillTextImage, 143, 231);
                Painter.drawNumber(graphics, this.elseNumberSystemImage, this.player.getSkillPoints(), 222, 233, this.elseNumberSystemImage.getWidth() / 15, this.elseNumberSystemImage.getHeight(), 0, false, 2);
                drawTranslucentRect(graphics, 12, 256, 220, 50, 127, 0);
                Painter.fillRect(graphics, 127, 75, 4, 40, 7874576);
                Painter.fillRect(graphics, 166, 75, 4, 40, 7874576);
                Painter.fillRect(graphics, 205, 75, 4, 40, 7874576);
                Painter.fillRect(graphics, 127, 156, 4, 39, 7874576);
                Painter.fillRect(graphics, 166, 156, 4, 20, 7874576);
                Painter.fillRect(graphics, 205, 156, 4, 39, 7874576);
                // Cell origin is x = 117 + col*39 and y = 53 + row*SKILL_ROW_SPACING, plus 10 for rows 3
                // and up. For col 1 row 3 that gives (156, 141). The 20x20 icon is inset 2 px
                // inside the border, and its source tile is at (col*20, row*20).
                for (int col = 0; col < this.levels.length; col++) {
                    for (int row = 0; row < this.levels[col].length; row++) {
                        // Rows below the third are shifted down to leave a gap between the two skill groups
                        int rowGap = row > 2 ? 10 : 0;
                        // A level of 0 draws the locked icon. Any learned level draws the tile
                        // from skillIconImage.
                        if (this.levels[col][row][0] == 0) {
                            Painter.drawRegion(graphics, this.skillIconBlackImage, 117 + (col * 39) + 2, 53 + (row * SKILL_ROW_SPACING) + rowGap + 2, 0 + (col * 20), 0 + (row * 20), 20, 20);
                        } else {
                            Painter.drawRegion(graphics, this.skillIconImage, 117 + (col * 39) + 2, 53 + (row * SKILL_ROW_SPACING) + rowGap + 2, 0 + (col * 20), 0 + (row * 20), 20, 20);
                        }
                        Painter.drawImage(graphics, this.cellBorder, 117 + (col * 39), 53 + (row * SKILL_ROW_SPACING) + rowGap);
                    }
                }
                if (this.cursorState != 0) {
                    int rowGap = this.selectedRow > 2 ? 10 : 0;
                    // skillPointerOffsets[col][row] holds an x,y offset from (7, 40) for the small pointer
                    // icon, one pair per cell.
                    Painter.drawRegion(graphics, this.jmBackIconImage, 7 + this.skillPointerOffsets[this.selectedCol][this.selectedRow][0], 40 + this.skillPointerOffsets[this.selectedCol][this.selectedRow][1], 0, 0, 13, 13);
                    // The pulse cursor is 32x32, centred on the cell centre (origin + 12).
                    // pulseFrame 0 or 1 picks source x 0 or 32.
                    Painter.drawRegion(graphics, this.jmSkillArrowImage, (117 + (this.selectedCol * 39) + 12) - 16, ((53 + (this.selectedRow * SKILL_ROW_SPACING)) + 12) - 16 + rowGap, 0 + (this.pulseFrame << 5), 0, 32, 32);
                    // Highlight colour: green = can learn, yellow = can upgrade, red = blocked, magenta = maxed
                    if (this.player.getSkillPoints() > 0) {
                        if (this.levels[this.selectedCol][this.selectedRow][0] == 0) {
                            if (this.player.getLevel() < this.cellRequirements[this.selectedCol][this.selectedRow][0] || this.player.getMoney() < this.cellRequirements[this.selectedCol][this.selectedRow][2]) {
                                // The 22x22 highlight sits 5 px inside the 32x32 pulse cursor,
                                // which is centred on the 24-px cell. For col 0 row 0 it starts at
                                // (118, 54).
                                drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * SKILL_ROW_SPACING)) + 12) - 16 + 5 + rowGap, 22, 22, 16711680);
                            } else if (this.cellRequirements[this.selectedCol][this.selectedRow][1] == -1) {
                                if (this.levels[this.selectedCol][this.selectedRow][0] == 0) {
                                    drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * SKILL_ROW_SPACING)) + 12) - 16 + 5 + rowGap, 22, 22, 65280);
                                } else {
                                    drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * SKILL_ROW_SPACING)) + 12) - 16 + 5 + rowGap, 22, 22, 16776960);
                                }
                            } else if (this.levels[this.selectedCol][this.cellRequirements[this.selectedCol][this.selectedRow][1]][0] > 0) {
                                if (this.levels[this.selectedCol][this.selectedRow][0] == 0) {
                                    drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * SKILL_ROW_SPACING)) + 12) - 16 + 5 + rowGap, 22, 22, 65280);
                                } else {
                                    drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * SKILL_ROW_SPACING)) + 12) - 16 + 5 + rowGap, 22, 22, 16776960);
                                }
                            } else {
                                drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * SKILL_ROW_SPACING)) + 12) - 16 + 5 + rowGap, 22, 22, 16711680);
                            }
                        } else if (this.levels[this.selectedCol][this.selectedRow][0] < this.cellRequirements[this.selectedCol][this.selectedRow][3]) {
                            drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * SKILL_ROW_SPACING)) + 12) - 16 + 5 + rowGap, 22, 22, 16776960);
                        } else {
                            drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * SKILL_ROW_SPACING)) + 12) - 16 + 5 + rowGap, 22, 22, 16711935);
                        }
                    } else if (this.levels[this.selectedCol][this.selectedRow][0] < this.cellRequirements[this.selectedCol][this.selectedRow][3]) {
                        if (this.levels[this.selectedCol][this.selectedRow][0] == 0) {
                            drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * SKILL_ROW_SPACING)) + 12) - 16 + 5 + rowGap, 22, 22, 16711680);
                        } else {
                            drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * SKILL_ROW_SPACING)) + 12) - 16 + 5 + rowGap, 22, 22, 16776960);
                        }
                    } else {
                        drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * SKILL_ROW_SPACING)) + 12) - 16 + 5 + rowGap, 22, 22, 16711935);
                    }
                    // pulseFrame flips on every third painted frame while the grid cursor is
                    // visible. Its speed therefore follows the paint rate, not a timer.
                    this.pulseCounter++;
                    if (this.pulseCounter > 2) {
                        if (this.pulseFrame == 0) {
                            this.pulseFrame = (byte) 1;
                        } else {
                            this.pulseFrame = (byte) 0;
                        }
                        this.pulseCounter = (byte) 0;
                    }
                    if (this.confirming) {
                        drawPanelFrame(graphics, 32, 56, 176, 34, true, 16314584);
                        Painter.drawRegion(graphics, this.skillIconImage, 32 + 7, 56 + 7, 0 + (20 * this.selectedCol), 0 + (20 * this.selectedRow), 20, 20);
                        Painter.drawImage(graphics, this.cellBorder, 32 + 5, 56 + 5);
                        // Names are chosen by column and row. A pair with no case, such as column
                        // 1 row 5, leaves the empty string and draws no name.
                        String skillName = "";
                        switch (this.selectedCol) {
                            case 0:
                                switch (this.selectedRow) {
                                    case 0:
                                        skillName = "Tiềm Long";
                                        break;
                                    case 1:
                                        skillName = "Hắc Long";
                                        break;
                                    case 2:
                                        skillName = "Xuất Vân";
                                        break;
                                    case 3:
                                        skillName = "Vân Trì";
                                        break;
                                    case 4:
                                        skillName = "Sấm Không";
                                        break;
                                    case 5:
                                        skillName = "Cưu Truyền";
                                        break;
                                }
                                break;
                            case 1:
                                switch (this.selectedRow) {
                                    case 0:
                                        skillName = "Truy Phong";
                                        break;
                                    case 1:
                                        skillName = "Phong Nộ";
                                        break;
                                    case 2:
                                        skillName = "Lưu Pháp";
                                        break;
                                    case 3:
                                        skillName = "Bất lão đơn";
                                        break;
                                    case 4:
                                        skillName = "Hậu Phong";
                                        break;
                                }
                                break;
                            case 2:
                                switch (this.selectedRow) {
                                    case 0:
                                        skillName = "Uyển Long";
                                        break;
                                    case 1:
                                        skillName = "Long Thần";
                                        break;
                                    case 2:
                                        skillName = "Thục Phong";
                                        break;
                                    case 3:
                                        skillName = "Động Địa";
                                        break;
                                    case 4:
                                        skillName = "Công Pháp";
                                        break;
                                    case 5:
                                        skillName = "Hồi Thiên";
                                        break;
                                }
                                break;
                        }
                        // Level colour bands: a level equal to the maximum is orange, 0 is white,
                        // 1-3 green, 4-6 blue and 7-9 a fourth colour. Anything above 9 that is
                        // not the maximum stays white. The maximum is checked first, so a cell
                        // whose maximum is 3 shows orange at 3, not green.
                        int levelColor = 16777215;
                        if (this.levels[this.selectedCol][this.selectedRow][0] == this.cellRequirements[this.selectedCol][this.selectedRow][3]) {
                            levelColor = 16748544;
                        } else if (this.levels[this.selectedCol][this.selectedRow][0] == 0) {
                            levelColor = 16777215;
                        } else if (this.levels[this.selectedCol][this.selectedRow][0] <= 3) {
                            levelColor = 65280;
                        } else if (this.levels[this.selectedCol][this.selectedRow][0] <= 6) {
                            levelColor = 255;
                        } else if (this.levels[this.selectedCol][this.selectedRow][0] <= 9) {
                            levelColor = 14483711;
                        }
                        Painter.drawText(graphics, skillName, 67, 73 - (Screen.fontHeight / 2), 16711680, 0, 0);
                        // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the "level/max" text ends
                        // at x 200 whatever its length.
                        Painter.drawText(graphics, new StringBuffer().append("Đẳng cấp:").append(this.levels[this.selectedCol][this.selectedRow][0]).append("/").append(this.cellRequirements[this.selectedCol][this.selectedRow][3]).toString(), 200, 73 - (Screen.fontHeight / 2), levelColor, 0, 24);
                        drawPanelFrame(graphics, 32, 90, 176, 148, true, 16314584);
                        this.confirmDialog.draw(graphics);
                        drawPanelFrame(graphics, 32, 238, 176, 26, true, 16314584);
                        Painter.drawRegion(graphics, this.yesNoImage, 36, 264 - this.yesNoImage.getHeight() - 5, 0, 0, 14, 15);
                        Painter.drawRegion(graphics, this.yesNoImage, 190, 264 - this.yesNoImage.getHeight() - 5, 14, 0, 14, 15);
                    }
                    // The cell's button animation is drawn after the confirm panel so it stays
                    // visible above it.
                    this.skillTexts[this.selectedCol][this.selectedRow].draw(graphics);
                }
                // moneyImage has four frames side by side, and animFrame (0..3) picks which one
                // is drawn.
                Painter.drawRegion(graphics, this.moneyImage, 220 - (this.moneyImage.getWidth() / 4), 35 - (this.moneyImage.getHeight() / 2), 0 + this.animFrame * this.moneyImage.getWidth() / 4, 0, this.moneyImage.getWidth() / 4, this.moneyImage.getHeight());
                // When money changes, the sparkle plays through its four frames once. It then
                // returns to frame 0 and clears the flag, so it stays still until the next change.
                if (this.player.moneyChanged) {
                    if (this.animFrame + 1 < 4) {
                        this.animFrame++;
                    } else {
                        this.animFrame = 0;
                        this.player.moneyChanged = false;
                    }
                }
                // Money is right of nothing and left of the sparkle, 5 px before its left edge,
                // and is vertically centred on y 35.
                Painter.drawNumber(graphics, this.moneyNumberImage, this.player.getMoney(), 220 - (this.moneyImage.getWidth() / 4) - 5, 35 - (this.moneyNumberImage.getHeight() / 2), this.moneyNumberImage.getWidth() / 10, this.moneyNumberImage.getHeight(), 0, false, 2);
                // The error box is drawn last so it covers the grid and any confirm panel.
                // confirmReason picks the message, and values outside 0..4 show an empty box.
                if (this.errorShown) {
                    String message = "";
                    switch (this.confirmReason) {
                        case 0:
                            message = "Chưa đạt được điều kiện";
                            break;
                        case 1:
                            message = "Điểm kỹ năng không đủ";
                            break;
                        case 2:
                            message = "Không đủ tiền";
                            break;
                        case 3:
                            message = "Cần kỹ năng dự bị";
                            break;
                        case 4:
                            message = "Cấp đã đầy";
                            break;
                    }
                    // The panel pads the message by 10 px on every side and is centred on the
                    // screen. Anchor 17 (TOP | HCENTER) centres the text on the same point.
                    drawPanelFrame(graphics, (Screen.width / 2) - (Screen.font.stringWidth(message) / 2) - 10, (Screen.height / 2) - (Screen.fontHeight / 2) - 10, Screen.font.stringWidth(message) + 20, Screen.fontHeight + 20, true, 16314584);
                    Painter.drawString(graphics, message, Screen.screenWidth / 2, (Screen.screenHeight / 2) - (Screen.fontHeight / 2), 0, 17);
                    return;
                }
                return;
            case 2:
                Painter.drawImage(graphics, this.pageBackImage, 6, 26);
                drawUpgradeView(graphics);
                return;
            case 3:
                Painter.drawImage(graphics, this.pageBackImage, 6, 26);
                drawSlotGrid(graphics);
                return;
            case 4:
                Painter.drawImage(graphics, this.pageBackImage, 6, 26);
                // Tab 4 draws a translucent backing and then hands the content area to
                // quest.
                drawTranslucentRect(graphics, 17, 41, 207, 254, 127, 3286043);
                this.quest.drawDescription(graphics);
                return;
            default:
                return;
        }
    }
    // Draws the plus or minus sign in front of a stat bonus
    private void drawBonusSign(Graphics graphics, int value, int x, int y) {
        if (value >= 0) {
            Painter.drawRegion(graphics, this.elseNumberSystemImage, 94, y, 117, 0, 9, 10);
        } else {
            Painter.drawRegion(graphics, this.elseNumberSystemImage, 94, y, 126, 0, 9, 10);
        }
    }
    // Positive bonuses use the green digits, negative ones the red digits
    private void drawBonusValue(Graphics graphics, int value, int x, int y) {
        if (value >= 0) {
            Painter.drawNumber(graphics, this.elseNumberGreenImage, value, x, y, this.elseNumberGreenImage.getWidth() / 10, this.elseNumberGreenImage.getHeight(), 0, false, 0);
        } else {
            Painter.drawNumber(graphics, this.elseNumberRedImage, value, x, y, this.elseNumberRedImage.getWidth() / 10, this.elseNumberRedImage.getHeight(), 0, false, 0);
        }
    }

    // v selects the current value (0) or the value after the next upgrade (1)
    private String[] describeSkill(int v) {
        switch (selectedCol){
            case 0:
                switch (selectedRow){
                    case 0:
                        return new String[]{"Có thể sử dụng kỹ năng: Tiềm Long"};
                    case 1:
                        switch (v){
                            case 0:
                                return new String[]{"Lực tấn công："+player.firstSkillAttackPercent(0)+"%","Khí lực tiêu hao："+player.firstSkillEnergyCost()};
                            case 1:
                                // The next-level energy cost is the current cost plus 15. The
                                // second skill adds 5 (row 1 of column 1) and the third adds 15.
                                // Keep these steps in sync with the player's cost formulas.
                                return new String[]{"Lực tấn công："+player.firstSkillAttackPercent(1)+"%","Khí lực tiêu hao："+(player.firstSkillEnergyCost()+15)};

                        }
                        break;
                    case 2:
                        return new String[]{"Có thể sử dụng kỹ năng “Xuất Vân”, lực tấn công Tiềm Long 33%",
                                "Khí lực tiêu hao: tiêu hao 3 lần khí lực Tiềm Long"};
                    case 3:
                        switch (v){
                            case 0:
                                return new String[]{"Lực tấn công gia tăng："+player.attackIncrease(0)};
                            case 1:
                                return new String[]{"Lực tấn công gia tăng："+player.attackIncrease(1)};

                        }
                        break;
                    case 4:
                        switch (v){
                            case 0:
                                return new String[]{"Tỉ lệ nhảy damage tăng："+player.critChanceBonus(0)};
                            case 1:
                                return new String[]{"Tỉ lệ nhảy damage tăng："+player.critChanceBonus(1)};

                        }
                        break;
                    case 5:
                        switch (v){
                            case 0:
                                // There is no space around the number, so it is joined directly to
                                // the surrounding words.
                                return new String[]{"Mỗi"+ player.comboHitsPerAttackPoint(0) +"lần gia tăng lực tấn công liên tiếp là 1 điểm"};
                            case 1:
                                return new String[]{"Mỗi"+player.comboHitsPerAttackPoint(1)+"lần gia tăng lực tấn công liên tiếp là 1 điểm"};
                        }
                    // Without this break, row 5 with an unexpected v would fall out of the inner
                    // switch and return null through the outer break anyway. The break keeps that
                    // path explicit.
                    break;
                }
                break;
            case 1:
                switch (selectedRow){
                    case 0:
                        return new String[]{"Có thể sử dụng kỹ năng: “Truy Phong”"};
                    case 1:
                        switch (v){
                            case 0:
                                return new String[]{"Lực tấn công："+player.secondSkillAttackPercent(0)+"%","Khí lực tiêu hao："+player.secondSkillEnergyCost()};
                            case 1:
                                return new String[]{"Lực tấn công："+player.secondSkillAttackPercent(1)+"%","Khí lực tiêu hao："+(player.secondSkillEnergyCost()+5)};

                        }
                        break;
                    case 2:
                        return new String[]{"Có thể sử dụng kỹ năng : Lưu Pháp","Lực tấn công cùng Truy Phong, tiêu hao 2 lần khí lực Truy Phong"};
                    case 3:
                        switch (v){
                            case 0:
                                // The experience bonus is computed here from getLevel(12) shifted
                                // left by one, i.e. 2% per level. Level 3 shows 6%, and the next
                                // level shows 8%.
                                return new String[]{"Tăng tát cả các kinh nghiệm đạt được"+(getLevel((byte) 12) << 1)+"%"};
                            case 1:
                                return new String[]{"Tăng tát cả các kinh nghiệm đạt được"+((getLevel((byte)12)+1) << 1)+"%"};

                        }
                        break;
                    case 4:
                        switch (v){
                            case 0:
                                return new String[]{"Tăng số lượng tiền đạt được"+player.goldBonusPercent(0)+"%"};
                            case 1:
                                return new String[]{"Tăng số lượng tiền đạt được"+player.goldBonusPercent(1)+"%"};

                        }
                        break;
                }
                break;
            case 2:
                switch (selectedRow){
                    case 0:
                        return new String[]{"Có thể sử dụng kỹ năng :"};
                    case 1:
                        switch (v){
                            case 0:
                                return new String[]{"Lực tấn công："+player.thirdSkillAttackPercent(0)+"%","Khí lực tiêu hao："+player.thirdSkillEnergyCost()};
                            case 1:
                                return new String[]{"Lực tấn công："+player.thirdSkillAttackPercent(1)+"%","Khí lực tiêu hao："+(player.thirdSkillEnergyCost()+15)};

                        }
                        break;
                    case 2:
                        return  new String[]{"Có thể sử dụng kỹ năng : Lực tấn công 100%","Khí lực tiêu hao : Khí lực Uyển Long tiêu hao 3 lần "};
                    case 3:
                        // Rows with a fixed text ignore v, so the current and next-level views
                        // show the same lines.
                        return new String[]{"Tiếp tục nhận 3 lần tự động phản công"};
                    case 4:
                        switch (v){
                            case 0:
                                return new String[]{"Tăng giá trị sinh mệnh："+player.hpBonus(0),"Tăng giá trị chân khí："+player.mpBonus(0),"Tăng lực tấn công："+player.attackStatBonus(0),"Tăng lực phòng ngự："+player.defenseBonus(0)};
                            case 1:
                                return new String[]{"Tăng giá trị sinh mệnh："+player.hpBonus(1),"Tăng giá trị chân khí："+player.mpBonus(1),"Tăng lực tấn công："+player.attackStatBonus(1),"Tăng lực phòng ngự："+player.defenseBonus(1)};

                        }
                        break;
                    case 5:
                        switch (v){
                            case 0:
                                return new String[]{"Tăng thời gian hồi sinh:"+player.hpRegenBonus(0)+"/giây","Tăng thời gian hồi phục chân khí:"+player.mpRegenBonus(0)+"/giây"};
                            case 1:
                                return new String[]{"Tăng thời gian hồi sinh:"+player.hpRegenBonus(1)+"/giây","Tăng thời gian hồi phục chân khí:"+player.mpRegenBonus(1)+"/giây"};

                        }
                }
                break;
        }

        return null;
    }

    /**
     * Bonus of the selected cell at its current level: base (index 0) plus level times step (index
     * 4), e.g. base 10, step 5, level 2 gives 20. Once the level reaches the cap in index 3 it
     * returns 0, not the capped bonus.
     */
    private int currentBonus(){
        // Indexes levels and cellRequirements by the selected column and row without bounds
        // checks, so both arrays must cover every selectable cell.
        if (this.levels[selectedCol][selectedRow][0] < cellRequirements[selectedCol][selectedRow][3]){
            return  cellRequirements[selectedCol][selectedRow][0] + this.levels[selectedCol][selectedRow][0]*cellRequirements[selectedCol][selectedRow][4];
        }
        return 0;
    }

    /**
     * Cost of raising the selected cell one level: the unit cost in index 2 times the target
     * level, so level 0 costs the unit, level 2 costs three units. Returns 0 at or above the cap
     * in index 3, so 0 also means no further upgrade.
     */
    private int upgradeCost(){
        if (this.levels[selectedCol][selectedRow][0] < cellRequirements[selectedCol][selectedRow][3]){
            // Level 0 is singled out, but unit times (0 + 1) would give the same value.
            if (this.levels[selectedCol][selectedRow][0] == 0){
                return  cellRequirements[selectedCol][selectedRow][2];
            }
            return cellRequirements[selectedCol][selectedRow][2]*(this.levels[selectedCol][selectedRow][0]+1);
        }
        return 0;
    }

    /**
     * Builds a new two-element array. The assignment inside the parentheses creates the array and
     * sets index 0 in one expression.
     */
    private static int[] createPair(int first, int second) {
        int[] values;
        (values = new int[2])[0] = first;
        values[1] = second;
        return values;
    }

    private static int[] createTriple(int first, int second, int third) {
        int[] values;
        (values = new int[3])[0] = first;
        values[1] = second;
        values[2] = third;
        return values;
    }

    /**
     * Five-element layout matching a cellRequirements entry: index 0 base bonus, 2 unit cost, 3
     * level cap, 4 bonus step per level.
     */
    private static int[] createQuintuple(int first, int second, int third, int fourth, int fifth) {
        int[] values;
        (values = new int[5])[0] = first;
        values[1] = second;
        values[2] = third;
        values[3] = fourth;
        values[4] = fifth;
        return values;
    }

	private byte actionIndex, messageCode;
	private boolean itemActionsOpen, equipmentActionsOpen, busy;
	private Image cornerImage;

	/**
	 * Shows either a paged 4-wide item grid (detailView false) or the upgrade detail card for the
	 * item under the cursor. Both views assume cursor and grid are set, and any message overlay is
	 * drawn last, on top.
	 */
	private void drawUpgradeView(Graphics g) {
		if (!detailView) {
			for (int i = 0; i < 2; i++) {
				if (activeTab != i) {
					Painter.drawImage(g, categoryInactiveImage, 12,
							55 + i * 54);
				}
			}
			drawPanelFrame(g, 31, 45, 197, 136, true, 0xF8F0D8);
			drawTintedPanelFrame(g, 14, 190, 212, 106, 127, 0x32241B);
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 4; j++) {
					Painter.drawImage(g, itemCmdImage, 40 + j * 42,
							56 + i * 41);
				}
			}
			// Shows three grid rows starting at firstVisibleRow; grid must have at least firstVisibleRow+3
			// rows.
			for (int i = firstVisibleRow; i < firstVisibleRow + 3; i++) {
				for (int j = 0; j < grid[i].length; j++) {
					switch (activeTab) {
					case 0:
						// An item's flat index is row*4+column, so row 2, column 1 is
						// ownedItems[9]. Cells past the end of the list stay empty.
						if ((i << 2) + j < ownedItems.length) {
							items.drawItemIcon(g, ownedItems[(i << 2) + j], 40
									+ j * 42 + 17, 56
									+ 41 * (i - firstVisibleRow) + 17, true, false,
									false);

							if (quickItem7 == ownedItems[(i << 2) + j]) {
								drawBevelFrame(g, 40 + j * 42, 56
										+ 41 * (i - firstVisibleRow), 34, 34,
										0xff0000);
							}
							if (quickItem9 == ownedItems[(i << 2) + j]) {
								drawBevelFrame(g, 40 + j * 42, 56
										+ 41 * (i - firstVisibleRow), 34, 34,
										0xff0000);
							}
							if (autoPotion == ownedItems[(i << 2) + j]) {
								drawBevelFrame(g, 40 + j * 42, 56
										+ 41 * (i - firstVisibleRow), 34, 34,
										0x00FF00);
							}
						}
						break;

					case 1:
						if ((i << 2) + j < ownedEquipment.length) {
							items.drawItemIcon(g, ownedEquipment[(i << 2) + j], 40
									+ j * 42 + 17, 56
									+ 41 * (i - firstVisibleRow) + 17, false,
									false, true);
						}
						break;
					}
					// The check animation has two 32px frames, each held for two draws.
					// cursorFrame moves forward only while it is being drawn, so the animation is
					// tied to the paint rate.
					if (i == cursor[1] && j == cursor[0] && cursorState == 2) {
						int arrowFrame = 0;
						switch (cursorFrame) {
						case 0:
						case 1:
							arrowFrame = 0;
							break;

						case 2:
						case 3:
							arrowFrame = 1;
							break;
						}
						Painter.drawImageRegion(g, itemChooseArrowImage, 40 + j * 42 + 17 - 16,
								56 + 41 * (i - firstVisibleRow) + 17 - 16, 0
										+ (arrowFrame << 5), 0, 32, 32);

						cursorFrame++;
						if (cursorFrame > 3) {
							cursorFrame = 0;
						}
					}
				}
			}
			// The info panel shows the item under the cursor, with the same bounds check as the
			// grid.
			if (cursorState == 2) {
				switch (activeTab) {
				case 0:
					if ((cursor[1] << 2) + cursor[0] < ownedItems.length) {
						items.drawItemDetails(g, ownedItems[(cursor[1] << 2) + cursor[0]],
										items.popupX, items.popupY, 90);
					}
					break;

				case 1:
					if ((cursor[1] << 2) + cursor[0] < ownedEquipment.length) {
						items.drawItemDetails(g, ownedEquipment[(cursor[1] << 2) + cursor[0]],
										items.popupX, items.popupY, 90);
					}
					break;
				}

			}
			//draw tab thanh ghi
			for (int i = 0; i < 2; i++) {
				if (activeTab == i) {
					Painter.drawImage(g, categoryActiveImage, 12, 55 + i * 54);
					if (cursorState == 1) {
						Painter.drawImage(
								g,
								jmSkillArrowImage,
								23
										- jmSkillArrowImage.getWidth()
										/ 2,
								65 + 54 * activeTab + 12
										- jmSkillArrowImage.getHeight() / 2);
					}
				}
				Painter.drawImageRegion(g, itemTextImage, 17, 58 + i * 54,
						0 + i * 13, 0, 13, 67);
			}
			// The scroll indicator is given the total row count, three visible rows, and the first
			// visible row.
			drawPanel(g, 206, 51, 15, 122, grid.length, 3, firstVisibleRow);
			if (cursorState == 3) {
				switch (activeTab) {
				case 0:
					if (itemActionsOpen) {
						drawIconColumn(g, new byte[] { 2, 0, 1, 4 }, 40
								+ 42 * cursor[0] + 17,
								56 + 41 * (cursor[1] - firstVisibleRow)
										+ itemCmdImage.getHeight() - 17, actionIndex);
					}
					break;

				case 1:
					if (equipmentActionsOpen) {
						drawIconColumn(g, new byte[] { 3 }, 40
								+ 42 * cursor[0] + 17,
								56 + 41 * (cursor[1] - firstVisibleRow)
										+ itemCmdImage.getHeight() - 17, actionIndex);
					}
					break;
				}
			}
			Painter.drawImageRegion(g, moneyImage, 220 - moneyImage.getWidth() / 4, 35
					- moneyImage.getHeight() / 2, 0
					+ animFrame * moneyImage.getWidth() / 4, 0,
					moneyImage.getWidth() / 4, moneyImage.getHeight());
			// The money sparkle plays four frames, one per draw, and then clears the moneyChanged
			// flag.
			if (player.moneyChanged) {
				if (animFrame + 1 < 4) {
					animFrame++;
				} else {
					animFrame = 0;
					player.moneyChanged = false;
				}
			}
			// moneyNumberImage is read as a strip of ten equal-width digit glyphs.
			Painter.drawNumber(g, moneyNumberImage, player.getMoney(), 220
					- moneyImage.getWidth() / 4 -5, 35
					- moneyNumberImage.getHeight() / 2, (moneyNumberImage.getWidth() / 10),
					moneyNumberImage.getHeight(), 0, false, 0x02);
		} else {
			// Khung
			int x = Screen.width / 2 - 88;
			int y = Screen.height / 2 - 104;
			drawPanelFrame(g, x, y, 88 * 2, 104 * 2, true, 0xF8F0D8);
			// Ten
			drawPanelFrame(g, x, y, 88 * 2, 25 * 2, true, 0xF8F0D8);
			// Icon
			Painter.drawImage(g, itemCmdImage, x + 25 - itemCmdImage.getWidth() / 2, y
					+ 25 - itemCmdImage.getHeight() / 2);
			// Unlike the grid view, this reads ownedEquipment without a bounds check, so the cursor
			// must point at a valid item.
			items.drawItemIcon(g, ownedEquipment[(cursor[1] << 2) + cursor[0]],
					x + 25, y + 25, false, false, false);
			// Ten
			Painter.drawImage(g, roleArmTextImage, x + 50, y + 19);
			// Cap do
			Painter.drawImage(g, roleArmLevelImage, x + 115, y + 12 + 2);
			Painter.drawNumber(g, elseNumberSystemImage, player.getItemLevel(ownedEquipment[(cursor[1] << 2) + cursor[0]]), x + 115 + 33,
					y + 14 + 5, elseNumberSystemImage.getWidth() / 15, elseNumberSystemImage.getHeight(),
					0, false, 1);
			// Exp
			drawPanelFrame(g, x, y + 48, 176, 10, true, 0xF8F0D8);
			
			Painter.fillRect(g, x + 3, y + 51, 168, 3, 0x444444);
			// The bar width is 168*exp/max using integer division; e.g. exp 150 of 300 gives 84px.
			// A max of 0 would throw ArithmeticException.
			Painter.fillRect(g, x + 3, y + 51, 168 * player.getItemExp(ownedEquipment[(cursor[1] << 2) + cursor[0]]) / player.getItemExpMax(ownedEquipment[(cursor[1] << 2) + cursor[0]]), 3, 0xFF00AA);
			// Mo ta
			drawPanelFrame(g, x, y + 56, 176, 70, true, 0xF8F0D8);
			items.drawItemDetails(g, ownedEquipment[(cursor[1] << 2) + cursor[0]],
					x + 4, y + 60, 54);
			Painter.drawBorderedString(g,  "Vòng Ngũ Hành : 1 cái", x + 88, y + 150 - Screen.fontHeight, 0xffffff, 0, 17);
			Painter.drawBorderedString(g,  "Tiền : 1000", x + 88, y + 150, 0xffffff, 0, 17);
			drawPanelFrame(g, x, y + 208 - 35, 176, 35, true, 0xF8F0D8);
			drawPanelFrame(g, x, y + 208 - 23, 40, 23, true, 0xF8F0D8);
			drawPanelFrame(g, x + 176 - 40, y + 208 - 23, 40, 23, true, 0xF8F0D8);
			Painter.drawBorderedString(g,  "Kinh nghiệm", x + 88, y + 52 - Screen.fontHeight / 2, 0xFFFF00, 0, 17);
			Painter.drawImageRegion(g, itemArmUplevelImage, x + 20 - 24, y + 208 - 11
					- 3 - 4, 0 + 14, 0, 48, 13);
			Painter.drawImageRegion(g, itemArmUplevelImage, x + 176 - 20 - 24, y + 208
					- 11 - 3 - 4, 0 + 14, 13, 48, 13);
			// The upgrade prompt only shows below level 10; at level 10 or above the max-level
			// text appears instead.
			if (player.getItemLevel(ownedEquipment[(cursor[1] << 2) + cursor[0]]) < 10) {
				Painter.drawImageRegion(g, itemArmUplevelImage, x + 88 - 38 - 15, y + 208 - 17 - 3 - 4, 0, 26, 76, 13);
				// The value passed starts at 100 and drops by 9 per grade step: grade 0 gives 91
				// and grade 2 gives 73.
				drawSuccessChance(g, 100-9*(items.getLevel(ownedEquipment[(cursor[1] << 2) + cursor[0]])+1),x + 88 + 9 * 2,y + 208 - 17 - 3 - 4);
			} else {
				Painter.drawBorderedString(g,  "Cấp đã đầy", x + 88, y + 208 - 17 - Screen.fontHeight / 2, 0xFF9000, 0, 17);
			}
		}
		// messageCode picks one of six fixed messages; any other code leaves s empty, which still
		// draws an empty 20px-padded box centred on screen.
		if (busy) {
			String s = "";
			switch (messageCode) {

			case 0:
				s = "Thăng cấp thành công, tăng 5% kinh nghiệm";
				break;

			case 1:
				s = "Thăng cấp thất bại, tăng 300 điểm kinh nghiệm cho đạo cụ";
				break;

			case 2:
				s = "Bùa ngũ hành không đủ !";
				break;

			case 3:
				s = "Không đủ tiền";
				break;
			case 4:
				s = "Cấp đã đầy";
				break;
			case 5:
				s = "Vật phẩm này không thể tự động thiết lập";
				break;
			}
			drawPanelFrame(g, Screen.width / 2 - Screen.font.stringWidth(s) / 2 - 10,
					Screen.height / 2 - Screen.fontHeight / 2 - 10,
					Screen.font.stringWidth(s) + 20, Screen.fontHeight + 20, true,
					0xF8F0D8);
			Painter.drawString(g, s, Screen.width / 2, Screen.height / 2
					- Screen.fontHeight / 2, 0, 17);
		}
	}

	/**
	 * Shows the upgrade success chance in percent, left-aligned beside its 13px label.
	 */
	private void drawSuccessChance(Graphics g, int percent, int x, int y) {
		Painter.drawText(g, percent + "%", x, y, 0xFFFF00, 0, 20);
	}

	/**
	 * Pop-up list of actions: each entry is a 13px-high strip of itemBackImage chosen by its
	 * iconTypes value, spaced 15px apart. The cursor marks activeIndex, which should be below
	 * iconTypes.length.
	 */
	private void drawIconColumn(Graphics g, byte iconTypes[], int x, int y,
			int activeIndex) {
		drawPanelFrame(g, x, y, 47, iconTypes.length * 15 + 20, true, 0xF8F0D8);
		Painter.drawImage(g, jmSkillArrowImage, x + 23 - jmSkillArrowImage.getWidth() / 2,
				y + 10 + 6 - jmSkillArrowImage.getHeight() / 2
						+ activeIndex * 15);
		for (int i = 0; i < iconTypes.length; i++) {
			Painter.drawImageRegion(g, itemBackImage, x + 23 - itemBackImage.getWidth()
					/ 2, y + 10 + i * 15, 0,
					0 + iconTypes[i] * 13, 50, 13);
		}
	}

	/**
	 * Twelve slots in a 3-column grid: column step 64px (i % 3 << 6), row step 17px. Slot i uses
	 * the 49px-wide strip i*49 of nameTextImage; the top row of that image is the enabled look and
	 * the row at y 14 is the disabled look.
	 */
	private void drawSlotGrid(Graphics g) {
		// Gem
		drawTintedPanelFrame(g, Screen.width / 2
				- 62, 29,
				125, 21, 255, 0xFACA79);

		// A negative wornTitle hides the header badge; otherwise it selects the 49px-wide strip
		// wornTitle*49.
		if (wornTitle >= 0) {
			Painter.drawImageRegion(g, nameTextImage, Screen.width / 2 - 24, 32, wornTitle * 49, 0,
					49, 14);
		}

		// Hole
		drawTintedPanelFrame(g, 22, 64, 199, 82, 127, 0x32241B);

		for (int i = 0; i < 12; i++) {
			// Grid
			if (i == gridIndex && cursorState == 1) {
				// Highlight box around the selected slot, 2px outside the 49x14 tile; e.g.
				// gridIndex 4 gives x1 = 40+16+64-26 = 94 and y1 = 78+17-8 = 87.
				int x1 = 40 + 16 + (gridIndex % 3 << 6) - 24 - 2;
				int y1 = 78 + gridIndex / 3 * 17 - 6 - 2;
				Painter.drawLine(g, x1, y1, x1 + 54, y1, 0x00FF00);
				Painter.drawLine(g, x1, y1 + 18, x1 + 54, y1 + 18, 0x00FF00);
				Painter.drawLine(g, x1, y1, x1, y1 + 18, 0x00FF00);
				Painter.drawLine(g, x1 + 54, y1, x1 + 54, y1 + 18, 0x00FF00);
			}
			if (painter.canSelect(i)) {
				Painter.drawImageRegion(g, nameTextImage, 57 + (i % 3 << 6) - 24, 78 + i / 3 * 17 - 6,i*49, 0, 49, 14);
			} else {
				Painter.drawImageRegion(g, nameTextImage, 57 + (i % 3 << 6) - 24, 78 + i / 3 * 17 - 6,i*49, 14, 49, 14);
			}
		}
		
		//Props
		drawTintedPanelFrame(g, 22, 165, 199, 129, 127, 0x32241B);
		// The active panel is drawn before the title book is updated, so updates only show up on the
		// next frame.
		painter.panels[painter.panelIndex].draw(g);
		painter.update();
	}
	/**
	 * Only y is used; x and w are ignored, so the divider always spans screen x 123..226.
	 */
	private static void drawDividerLines(Graphics g, int x, int y, int w) {

		// Top
		Painter.fillArea(g, 124, y, 102, 3, 0x782810);
		Painter.fillArea(g, 123, y + 1, 104, 1, 0xF8F8A8);
		Painter.fillArea(g, 123, y + 1, 1, 1, 0x782810);
		Painter.fillArea(g, 124, y + 1, 1, 1, 0xA85040);
		Painter.fillArea(g, 125, y + 1, 1, 1, 0xF8B848);
		Painter.fillArea(g, 224, y + 1, 1, 1, 0xF8B848);
		Painter.fillArea(g, 225, y + 1, 1, 1, 0xA85040);
		Painter.fillArea(g, 226, y + 1, 1, 1, 0x782810);
	}
	
	/**
	 * Nine-slice frame: 5x5 corners come from cornerImage at source x 0, 5, 10, 15 (TL, TR, BL,
	 * BR), and edges are drawn as coloured lines. w and h must be at least 10 or the corners
	 * overlap. The background always fills with 0xF8F0D8; fillBg and bgColor are not read.
	 */
	public final void drawPanelFrame(Graphics g, int x, int y, int w, int h,
			boolean fillBg, int bgColor) {
		// Background
		Painter.fillRect(g, x + 4, y + 4, w - 8, h - 8, 0xF8F0D8);

		// Top left
		Painter.drawImageRegion(g, cornerImage, x, y, 0, 0, 5, 5);

		// Top right
		Painter.drawImageRegion(g, cornerImage, x + w - 5, y, 5, 0, 5, 5);

		// Bottom left
		Painter.drawImageRegion(g, cornerImage, x, y + h - 5, 10, 0, 5, 5);

		// Bottom right
		Painter.drawImageRegion(g, cornerImage, x + w - 5, y + h - 5, 15, 0, 5, 5);

		// Outline
		Painter.drawLine(g, x + 5, y, x + w - 5, y, 0x782810);
		Painter.drawLine(g, x + 5, y + h - 2, x + w - 5, y + h - 2, 0x782810);
		Painter.drawLine(g, x, y + 5, x, y + h - 5, 0x782810);
		Painter.drawLine(g, x + w - 2, y + 5, x + w - 2, y + h - 5, 0x782810);

		Painter.drawLine(g, x + 5, y + h - 1, x + w - 5, y + h - 1, 0x585858);
		Painter.drawLine(g, x + w - 1, y + 5, x + w - 1, y + h - 5, 0x585858);
		Painter.drawLine(g, x + 5, y + 1, x + w - 5, y + 1, 0xF8F8A8);
		Painter.drawLine(g, x + 5, y + h - 3, x + w - 5, y + h - 3, 0xF8F8A8);
		Painter.drawLine(g, x + 1, y + 5, x + 1, y + h - 5, 0xF8F8A8);
		Painter.drawLine(g, x + w - 3, y + 5, x + w - 3, y + h - 5, 0xF8F8A8);

		Painter.drawLine(g, x + 5, y + 2, x + w - 5, y + 2, 0x782810);
		Painter.drawLine(g, x + 5, y + h - 4, x + w - 5, y + h - 4, 0x782810);
		Painter.drawLine(g, x + 2, y + 5, x + 2, y + h - 5, 0x782810);
		Painter.drawLine(g, x + w - 4, y + 5, x + w - 4, y + h - 5, 0x782810);

		Painter.drawLine(g, x + 5, y + 3, x + w - 5, y + 3, 0xC8A898);
		Painter.drawLine(g, x + 5, y + h - 5, x + w - 5, y + h - 5, 0xC8A898);
		Painter.drawLine(g, x + 3, y + 5, x + 3, y + h - 5, 0xC8A898);
		Painter.drawLine(g, x + w - 5, y + 4, x + w - 5, y + h - 5, 0xC8A898);
	}

	/**
	 * Same frame as drawPanelFrame, but the interior is a translucent fill with alpha tintAlpha
	 * (0..255) in tintColor.
	 */
	public final void drawTintedPanelFrame(Graphics g, int x, int y, int w,
			int h, int tintAlpha, int tintColor) {
		// Background
		fillTranslucentRect(g, x + 4, y + 4, w - 8, h - 8, tintAlpha,
				tintColor);

		// Top left
		Painter.drawImageRegion(g, cornerImage, x, y, 0, 0, 5, 5);

		// Top right
		Painter.drawImageRegion(g, cornerImage, x + w - 5, y, 5, 0, 5, 5);

		// Bottom left
		Painter.drawImageRegion(g, cornerImage, x, y + h - 5, 10, 0, 5, 5);

		// Bottom right
		Painter.drawImageRegion(g, cornerImage, x + w - 5, y + h - 5, 15, 0, 5, 5);

		// Outline
		Painter.drawLine(g, x + 5, y, x + w - 5, y, 0x782810);
		Painter.drawLine(g, x + 5, y + h - 2, x + w - 5, y + h - 2, 0x782810);
		Painter.drawLine(g, x, y + 5, x, y + h - 5, 0x782810);
		Painter.drawLine(g, x + w - 2, y + 5, x + w - 2, y + h - 5, 0x782810);

		Painter.drawLine(g, x + 5, y + h - 1, x + w - 5, y + h - 1, 0x585858);
		Painter.drawLine(g, x + w - 1, y + 5, x + w - 1, y + h - 5, 0x585858);
		Painter.drawLine(g, x + 5, y + 1, x + w - 5, y + 1, 0xF8F8A8);
		Painter.drawLine(g, x + 5, y + h - 3, x + w - 5, y + h - 3, 0xF8F8A8);
		Painter.drawLine(g, x + 1, y + 5, x + 1, y + h - 5, 0xF8F8A8);
		Painter.drawLine(g, x + w - 3, y + 5, x + w - 3, y + h - 5, 0xF8F8A8);

		Painter.drawLine(g, x + 5, y + 2, x + w - 5, y + 2, 0x782810);
		Painter.drawLine(g, x + 5, y + h - 4, x + w - 5, y + h - 4, 0x782810);
		Painter.drawLine(g, x + 2, y + 5, x + 2, y + h - 5, 0x782810);
		Painter.drawLine(g, x + w - 4, y + 5, x + w - 4, y + h - 5, 0x782810);

		Painter.drawLine(g, x + 5, y + 3, x + w - 5, y + 3, 0xC8A898);
		Painter.drawLine(g, x + 5, y + h - 5, x + w - 5, y + h - 5, 0xC8A898);
		Painter.drawLine(g, x + 3, y + 5, x + 3, y + h - 5, 0xC8A898);
		Painter.drawLine(g, x + w - 5, y + 4, x + w - 5, y + h - 5, 0xC8A898);
	}

	/**
	 * Draws a red outline two pixels thick; mode and color are not read, so the box is always red.
	 */
	public static void drawSelectionBox(Graphics g, int mode, int x, int y,
			int w, int h, int color) {
		// Red frame, two pixels thick
		Painter.fillRect(g, x, y, 2, h, 0xff0000);
		Painter.fillRect(g, x, y, w, 2, 0xff0000);
		Painter.fillRect(g, x + w - 2, y, 2, h, 0xff0000);
		Painter.fillRect(g, x, y + h - 2, w, 2, 0xff0000);
	}

	// The character book's names for drawBevelFrame, drawDividerLines and fillTranslucentRect.
	private static void drawHighlight(Graphics g, int x, int y, int w, int h, int color) {
		drawBevelFrame(g, x, y, w, h, color);
	}

	private static void drawSeparator(Graphics g, int x, int y, int w) {
		drawDividerLines(g, x, y, w);
	}

	private static void drawTranslucentRect(Graphics g, int x, int y, int w, int h, int alpha, int rgb) {
		fillTranslucentRect(g, x, y, w, h, alpha, rgb);
	}

	/**
	 * Five nested rings drawn over each other: pixels 2-5 in from the edge get one to four layers
	 * of alpha 42, and the outermost pixel ring also gets an alpha 220 layer, so the frame fades
	 * from the edge inward.
	 */
	private static void drawBevelFrame(Graphics g, int x, int y, int w, int h,
			int color) {

		// Stacked translucent borders, densest at the outer edge
		fillTranslucentRect(g, x, y, 5, h, 42, color);
		fillTranslucentRect(g, x, y, w, 5, 42, color);
		fillTranslucentRect(g, x + w - 5, y, 5, h, 42, color);
		fillTranslucentRect(g, x, y + h - 5, w, 5, 42, color);

		fillTranslucentRect(g, x, y, 4, h, 42, color);
		fillTranslucentRect(g, x, y, w, 4, 42, color);
		fillTranslucentRect(g, x + w - 4, y, 4, h, 42, color);
		fillTranslucentRect(g, x, y + h - 4, w, 4, 42, color);

		fillTranslucentRect(g, x, y, 3, h, 42, color);
		fillTranslucentRect(g, x, y, w, 3, 42, color);
		fillTranslucentRect(g, x + w - 3, y, 3, h, 42, color);
		fillTranslucentRect(g, x, y + h - 3, w, 3, 42, color);

		fillTranslucentRect(g, x, y, 2, h, 42, color);
		fillTranslucentRect(g, x, y, w, 2, 42, color);
		fillTranslucentRect(g, x + w - 2, y, 2, h, 42, color);
		fillTranslucentRect(g, x, y + h - 2, w, 2, 42, color);

		fillTranslucentRect(g, x, y, 1, h, 220, color);
		fillTranslucentRect(g, x, y, w, 1, 220, color);
		fillTranslucentRect(g, x + w - 1, y, 1, h, 220, color);
		fillTranslucentRect(g, x, y + h - 1, w, 1, 220, color);
	}

	/**
	 * Blends rgb over the target at the given alpha (0 = invisible, 255 = opaque), clamped to
	 * 0..255. Zero width or height is bumped to 1 so a zero-sized call still paints a pixel;
	 * negative sizes are passed through unchanged.
	 */
	public static void fillTranslucentRect(Graphics g, int x, int y, int w,
			int h, int transparency, int rgb) {

		if (w == 0) {
			w = 1;
		}

		if (h == 0) {
			h = 1;
		}

		if (transparency < 0) {
			transparency = 0;
		} else if (transparency > 255) {
			transparency = 255;
		}

		// Put the alpha value into the top byte of the colour
		rgb |= ((transparency << 24) & 0xFF000000);

		// Fully opaque colours skip the per-pixel buffer and use a plain fill.
		if ((rgb & 0xff000000) == 0xff000000) {
			// Not transparent at all, so just use fillRect:
			g.setColor(rgb);
			g.fillRect(x, y, w, h);
			return;
		}

		if ((rgb & 0xff000000) != 0) // is it not completely transparent?
		{
			// One int per pixel is allocated on every call, so a 200x100 area costs a 20000-int
			// array each frame.
			int[] rgbArray = new int[w * h];
			for (int i = 0; i < rgbArray.length; i++) {
				rgbArray[i] = rgb;
			}
			// Scan length equals w because the buffer is packed row by row with no padding;
			// processAlpha true makes drawRGB honour the top byte.
			g.drawRGB(rgbArray, 0, w, x, y, w, h, true);
		}
	}

    /**
     * Pause-style menu with six entries, 0–5. Up and down wrap around, so 5+1 becomes 0 and 0−1
     * becomes 5.
     */
    private void handleSystemMenuKey(int key) {
        switch (key) {
            case -7:
                releaseImages((byte) 33);
                player.setState(menuReturnState);
                
                break;
                
            case -6:
            case -5:
            case '5':
                switch (systemMenuIndex) {
                    case 0:
                        releaseImages((byte) 33);
                        player.setState(menuReturnState);
                        break;
                    case 1:
                        // Entry 1 closes directly only in run mode 127 or 126. Otherwise it shows
                        // message 1.
                        if (GameState.mapId == 127 || GameState.mapId == 126) {
                            releaseImages((byte) 33);
                            player.setState(menuReturnState);
                        } else {
                            showMessage((byte) 1, true, true);
                        }
                        break;
                    case 2:
                        // Entry 2 does nothing in run mode 126.
                        if (GameState.mapId != 126) {
                            releaseImages((byte) 33);
                            input.openPage((byte) 127);
                        }
                        break;
                    case 3:
                        enterState((byte) 7);
                        break;
                    case 4:
                        enterState((byte) 6);
                        break;
                    case 5:
                        // returnState is set after showMessage, so the message's confirm step
                        // returns to state 31.
                        showMessage((byte) 2, true, true);
                        GameState.returnState = 31;
                        break;
                }
                break;
                
            case -2:
            case '8':
                if (systemMenuIndex + 1 > 5) {
                    systemMenuIndex = 0;
                    break;
                } else {
                    systemMenuIndex++;
                    break;
                }
            case -1:
            case '2':
                if (systemMenuIndex - 1 < 0) {
                    systemMenuIndex = 5;
                    break;
                } else {
                    systemMenuIndex--;
                    break;
                }
        }
    }

    /**
     * Script list input: menuCodes holds one action code per entry, and menuSelection selects one.
     * Codes 4–10 show info pages 5, 0, 1, 2, 3, 4, 6, and code 0 or an unknown code does nothing.
     */
    private void handleServiceMenuKey(int key) {
        switch (key) {
            case -7:
                player.setState((byte) 31);
                break;
            case -6:
            case -5:
            case '5':
                switch (menuCodes[menuSelection]) {
                    case 0:
                        break;
                    case 1:
                        enterState((byte) 35);
                        break;
                    case 2:
                        player.setState((byte) 31);
                        quest.triggerDialogue(player.getNpcIndex());
                        break;
                    case 3:
                        player.setState((byte) 31);
                        break;
                    case 4:
                        showInfo((byte) 5);
                        break;
                    case 5:
                        showInfo((byte) 0);
                        break;
                    case 6:
                        showInfo((byte) 1);
                        break;
                    case 7:
                        showInfo((byte) 2);
                        break;
                    case 8:
                        showInfo((byte) 3);
                        break;
                    case 9:
                        showInfo((byte) 4);
                        break;
                    case 10:
                        showInfo((byte) 6);
                        break;
                }
                break;
            case -2:
            case '8':
                // The pointer is clamped to 0..menuCodes.length-1 and does not wrap, unlike the
                // pause menu.
                if (menuSelection + 1 < menuCodes.length) {
                    menuSelection++;
                }
                break;
            case -1:
            case '2':
                if (menuSelection - 1 >= 0) {
                    menuSelection--;
                }
                break;
        }
    }

    // Checks whether an active skill is learned and off cooldown; using one puts the others on a short cooldown.
    public final boolean canUseSkill(byte type) {
        // Debug run mode 126 skips the learned and cooldown checks, so every skill is always
        // allowed.
        if (GameState.mapId == 126) {
            return true;
        }
        switch (type) {
            case 0: {
                if (levels[0][0][0] > 0) {
                    if (cooldownA != 0) {
                        // A learned skill still on cooldown sets cooldownNoticeFrames to 10 and returns
                        // false. A skill that is not learned returns false and leaves cooldownNoticeFrames
                        // unchanged.
                        cooldownNoticeFrames = 10;
                        break;
                    } else {
                        // The used skill takes its full cooldown from the player. Each other skill
                        // that is still cooling is cut to 2, and one already at 0 stays ready.
                        cooldownA = player.getCooldownForSkill0();
                        if (cooldownB > 0) {
                            cooldownB = 2;
                        }
                        if (cooldownC > 0) {
                            cooldownC = 2;
                        }
                        if (cooldownD > 0) {
                            cooldownD = 2;
                        }
                        return true;
                    }
                }
                break;
            }
            case 6: {
                if (levels[2][0][0] > 0) {
                    if (cooldownB != 0) {
                        cooldownNoticeFrames = 10;
                        break;
                    } else {
                        cooldownB = player.getCooldownForSkill6();
                        if (cooldownA > 0) {
                            cooldownA = 2;
                        }
                        if (cooldownC > 0) {
                            cooldownC = 2;
                        }
                        if (cooldownD > 0) {
                            cooldownD = 2;
                        }
                        return true;
                    }
                }
                break;
            }
            case 3: {
                if (levels[1][0][0] > 0) {
                    if (cooldownC != 0) {
                        cooldownNoticeFrames = 10;
                        break;
                    } else {
                        cooldownC = player.getCooldownForSkill3();
                        if (cooldownA > 0) {
                            cooldownA = 2;
                        }
                        if (cooldownB > 0) {
                            cooldownB = 2;
                        }
                        if (cooldownD > 0) {
                            cooldownD = 2;
                        }
                        return true;
                    }
                }
                break;
            }
            case 5: {
                if (levels[1][2][0] > 0) {
                    if (cooldownD != 0) {
                        cooldownNoticeFrames = 10;
                        break;
                    } else {
                        cooldownD = player.getCooldownForSkill5();
                        if (cooldownA > 0) {
                            cooldownA = 2;
                        }
                        if (cooldownB > 0) {
                            cooldownB = 2;
                        }
                        if (cooldownC > 0) {
                            cooldownC = 2;
                        }
                        return true;
                    }
                }
                break;
            }
            // Skills 2 and 8 need only to be learned. They never start or check a cooldown and
            // never touch the others.
            case 2: {
                if (levels[0][2][0] > 0) {
                    return true;
                }
                break;
            }
            case 8: {
                if (levels[2][2][0] > 0) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Maps skill ids 0–16 to their levels cell, column by column: 0–2 → [0][0..2], 3–5 →
     * [1][0..2], 6–8 → [2][0..2], 9–11 → [0][3..5], 12–13 → [1][3..4], 14–16 → [2][3..5]. An
     * unknown id returns 0, and run mode 126 returns 1 for every id.
     */
    public final int getLevel(byte skillId) {
        if (GameState.mapId == 126) {
            return 1;
        }
        int level = 0;
        switch (skillId) {
            case 0: {
                level = levels[0][0][0];
                break;
            }
            case 1: {
                level = levels[0][1][0];
                break;
            }
            case 2: {
                level = levels[0][2][0];
                break;
            }
            case 3: {
                level = levels[1][0][0];
                break;
            }
            case 4: {
                level = levels[1][1][0];
                break;
            }
            case 5: {
                level = levels[1][2][0];
                break;
            }
            case 6: {
                level = levels[2][0][0];
                break;
            }
            case 7: {
                level = levels[2][1][0];
                break;
            }
            case 8: {
                level = levels[2][2][0];
                break;
            }
            case 9: {
                level = levels[0][3][0];
                break;
            }
            case 10: {
                level = levels[0][4][0];
                break;
            }
            case 11: {
                level = levels[0][5][0];
                break;
            }
            case 12: {
                level = levels[1][3][0];
                break;
            }
            case 13: {
                level = levels[1][4][0];
                break;
            }
            case 14: {
                level = levels[2][3][0];
                break;
            }
            case 15: {
                level = levels[2][4][0];
                break;
            }
            case 16: {
                // This is the last case, so leaving out break does not fall into anything else.
                level = levels[2][5][0];
            }
        }
        return level;
    }

    /**
     * Acts only when popupGrowDivisor is exactly 1. With neither button shown, any key here returns to
     * state 31.
     */
    private void handlePopupKey(int key) {
        if (popupGrowDivisor == 1) {
            if (hasCancelButton || hasOkButton) {
                switch (key) {
                    case -7: {
                        switch (popupMessageId) {
                            case 0: {
                                // Revive restores a third of total HP and MP. For example, base 90
                                // plus extra 30 gives 120 / 3 = 40, rounded down by integer
                                // division.
                                player.revive();
                                player.setHp((player.getBaseHp() + player.getExtraHp()) / 3);
                                player.setMp((player.getBaseMp() + player.getExtraMp()) / 3);
                                player.changeScene((byte) 127, true);
                                releaseImages((byte) 33);
                                releaseImages((byte) 31);
                                releaseImages((byte) 20);
                                enterState((byte) 30);
                                break;
                            }
                            // On key -7, actions 1–3 cancel back to the stored return state. On
                            // key -6 the same actions instead restart, go to state 4 or quit.
                            case 1:
                            case 2:
                            case 3: {
                                releaseImages((byte) 33);
                                releaseImages((byte) 20);
                                player.closeMenu();
                                player.setState(GameState.returnState);
                                break;
                            }
                            case 4:
                            case 5:
                            case 6: {
                                player.closeMenu();
                                player.setState(GameState.returnState);
                                break;
                            }
                            case 9: {
                                enterState((byte) 32);
                                bookTab = 2;
                                cursorState = 2;
                                activeTab = 1;
                                break;
                            }
                        }
                        break;
                    }
                    case -6: {
                        switch (popupMessageId) {
                            case 0: {
                                player.revive();
                                player.setHp((player.getBaseHp() + player.getExtraHp()) / 3);
                                player.setMp((player.getBaseMp() + player.getExtraMp()) / 3);
                                player.changeScene((byte) 127, true);
                                releaseImages((byte) 33);
                                releaseImages((byte) 31);
                                releaseImages((byte) 20);
                                enterState((byte) 30);
                                break;
                            }
                            case 1: {
                                player.changeScene((byte) 127, true);
                                releaseImages((byte) 33);
                                releaseImages((byte) 31);
                                releaseImages((byte) 20);
                                enterState((byte) 30);
                                break;
                            }
                            case 2: {
                                player.closeMenu();
                                releaseImages((byte) 33);
                                releaseImages((byte) 31);
                                releaseImages((byte) 20);
                                enterState((byte) 4);
                                break;
                            }
                            case 3: {
                                _Project.instance.quit();
                                break;
                            }
                            case 4:
                            case 5:
                            case 6: {
                                player.closeMenu();
                                player.setState(GameState.returnState);
                                break;
                            }
                            case 9: {
                                enterState((byte) 32);
                                bookTab = 2;
                                cursorState = 2;
                                activeTab = 1;
                                break;
                            }
                            // Action 10 is handled only on key -6. Key -7 ignores it.
                            case 10: {
                                player.setState(GameState.returnState);
                                cutscene.nextStep();
                                break;
                            }
                        }
                        break;
                    }
                }
            } else {
                player.setState((byte) 31);
            }
        }
    }

    private void handleScrollKey(int key) {
        switch (key) {
            case -7: {
                player.setState((byte) 31);
                break;
            }
            case -6: {
                player.setState((byte) 31);
                break;
            }
            case -2:
            case '8': {
                // Scrolling also requires a second Screen.checkKey test, so a key event alone may
                // not scroll.
                if (Screen.hasKeyEvent(1, 2) || Screen.hasKeyEvent(15, 2)) {
                    messageBox.scrollDown();
                }
                break;
            }
            case -1:
            case '2': {
                if (Screen.checkKey(0, 2) || Screen.checkKey(9, 2)) {
                    messageBox.scrollUp();
                }
                break;
            }
        }
    }

    private void handleDialogueKey(int key) {
        switch (key) {
            case -6:
                // Remembers the state to return to before the menu opens, so closing via
                // handleSystemMenuKey restores it.
                menuReturnState = GameState.previousState;
                enterState((byte) 33);
                break;
            case -5:
            case 53:
                listHandler.handleKey(key);
        }
    }

    private void resetSelection() {
        frame = 0;
        firstVisibleRow = 0;
        cursor[0] = 0;
        cursor[1] = 0;
        activeTab = 0;
        // selectedCol and selectedRow themselves are not reset here; only the animation of the
        // currently selected button is reset.
        skillTexts[selectedCol][selectedRow].reset();
    }

    // Skill tree input: moves between cells, shows a skill's details and confirms its upgrade.
    private void handleSkillTabKey(int key) {
        // The first key after an error message only dismisses it and is otherwise ignored.
        if (errorShown) {
            errorShown = false;
            return;
        }
        if (!confirming) {
            switch (key) {
                case -7: {
                    selectedRow = (selectedCol = 0);
                    cursorState = 0;
                    break;
                }
                case -6:
                case -5:
                case '5': {
                    String detailText = "";
                    String maxLevelHeader = "";
                    
                    // A skill at level 0 shows its requirements plus the level-1 stats. Below the
                    // maximum cellRequirements[..][3], it shows the current and next levels. At
                    // exactly the maximum, it shows only the current stats. Above the maximum, the
                    // text stays empty.
                    if (levels[selectedCol][selectedRow][0] == 0) {
                        String requirements = maxLevelHeader + "<Yêu cầu> ";
                        requirements = requirements + "\nĐẳng cấp nhân vật :" + currentBonus() + "cấp" + " ";
                        requirements = requirements + "\n1 điểm kỹ năng ";
                        requirements = requirements + "\n" + upgradeCost() + "Tiền" + " ";
                        
                        // Index 1 of cellRequirements is the row of a prerequisite cell in the
                        // same column, and -1 means there is none.
                        if (cellRequirements[selectedCol][selectedRow][1] >= 0) {
                            requirements = requirements + "\nCần kỹ năng dự bị ";
                        }
                        requirements = requirements + "\n";
                        String[] nextLevelLines = describeSkill(1);
                        
                        detailText = detailText + requirements + " ";
                        
                        detailText += "<Thuộc tính hạ cấp(1cấp)> " + " ";
                        for (int i = 0; i < nextLevelLines.length; i++) {
                            detailText += "\n" + nextLevelLines[i] + " ";
                        }
                    } else {
                        if (levels[selectedCol][selectedRow][0] < cellRequirements[selectedCol][selectedRow][3]) {
                            String requirements = maxLevelHeader + "<Yêu cầu> ";
                            requirements = requirements + "\nĐẳng cấp nhân vật :" + currentBonus() + "cấp" + " ";
                            requirements = requirements + "\n1 điểm kỹ năng ";
                            requirements = requirements + "\n" + upgradeCost() + "Tiền" + " ";
                            if (cellRequirements[selectedCol][selectedRow][1] >= 0) {
                                requirements = requirements + "\nCần kỹ năng dự bị ";
                            }
                            requirements = requirements + "\n";
                            String[] currentLines = describeSkill(0);
                            String[] nextLevelLines = describeSkill(1);
                            detailText = detailText + maxLevelHeader + requirements;
                            detailText += "<Thuộc tính hiện tại（" + (int)levels[selectedCol][selectedRow][0] + "）>" + " ";
                            for (int i = 0; i < currentLines.length; i++) {
                                detailText += "\n" + currentLines[i] + " ";
                            }
                            detailText += "\n<Thuộc tính hạ cấp（" + (levels[selectedCol][selectedRow][0] + 1) + "）>" + " ";
                            for (int i = 0; i < nextLevelLines.length; i++) {
                                detailText += "\n" + nextLevelLines[i] + " ";
                            }
                        } else {
                            if (levels[selectedCol][selectedRow][0] == cellRequirements[selectedCol][selectedRow][3]) {
                                maxLevelHeader += "<Thuộc tính hiện tại (cấp đầy)：> ";
                                String[] currentLines = describeSkill(0);
                                detailText = detailText + maxLevelHeader;
                                for (int i = 0; i < currentLines.length; i++) {
                                    detailText += "\n" + currentLines[i] + " ";
                                }
                            }
                        }
                    }
                    confirmDialog = new Animation((byte) 7, detailText, 38, 94, 145, 138, false);
                    confirming = true;
                    break;
                }
                case -2:
                case '8': {
                    skillTexts[selectedCol][selectedRow].reset();
                    // Moving down wraps to row 0 after the last row of skillPointerOffsets for this column.
                    if (selectedRow + 1 <= skillPointerOffsets[selectedCol].length - 1) {
                        selectedRow++;
                        break;
                    } else {
                        selectedRow = 0;
                        break;
                    }
                }
                case -4:
                case '6': {
                    skillTexts[selectedCol][selectedRow].reset();
                    // Row 5 only exists in columns 0 and 2, so horizontal moves there jump between
                    // those two columns and skip column 1.
                    if (selectedRow != 5) {
                        if (selectedCol + 1 <= 2) {
                            selectedCol++;
                            break;
                        } else {
                            selectedCol = 0;
                            break;
                        }
                    } else if (selectedCol + 1 < 2) {
                        selectedCol = 2;
                        break;
                    } else {
                        selectedCol = 0;
                        break;
                    }
                }
                case -3:
                case '4': {
                    skillTexts[selectedCol][selectedRow].reset();
                    if (selectedRow != 5) {
                        if (selectedCol - 1 >= 0) {
                            selectedCol--;
                            break;
                        } else {
                            selectedCol = 2;
                            break;
                        }
                    } else if (selectedCol - 1 > 0) {
                        selectedCol = 0;
                        break;
                    } else {
                        selectedCol = 2;
                        break;
                    }
                }
                case -1:
                case '2': {
                    skillTexts[selectedCol][selectedRow].reset();
                    if (selectedRow - 1 >= 0) {
                        selectedRow--;
                        break;
                    } else {
                        // Moving up from row 0 wraps to the last row: row 4 in column 1, which has
                        // no row 5, and row 5 elsewhere.
                        if (selectedCol == 1) {
                            selectedRow = 4;
                        } else {
                            selectedRow = 5;
                        }
                        break;
                    }
                }
            }
        } else {
            switch (key) {
                case -6:
                case -5:
                case '5': {
                    // Checks run in this order, and the first failure sets confirmReason: 0 level
                    // too low, 2 not enough money, 4 already at the maximum, 3 prerequisite not
                    // learned, 1 no skill points left while still upgradable. With 0 skill points
                    // at the maximum, the reason is 4.
                    if (player.getSkillPoints() > 0) {
                        if (player.getLevel() >= currentBonus()) {
                            if (player.getMoney() >= upgradeCost()) {
                                if (levels[selectedCol][selectedRow][0] < cellRequirements[selectedCol][selectedRow][3]) {
                                    if (cellRequirements[selectedCol][selectedRow][1] == -1) {
                                        if (levels[selectedCol][selectedRow][0] < cellRequirements[selectedCol][selectedRow][3]) {
                                            applyUpgrade();
                                        }
                                    } else if (levels[selectedCol][cellRequirements[selectedCol][selectedRow][1]][0] > 0) {
                                        applyUpgrade();
                                    } else {
                                        confirmReason = 3;
                                        errorShown = true;
                                    }
                                } else {
                                    confirmReason = 4;
                                    errorShown = true;
                                }
                            } else {
                                confirmReason = 2;
                                errorShown = true;
                            }
                        } else {
                            confirmReason = 0;
                            errorShown = true;
                        }
                    } else if (levels[selectedCol][selectedRow][0] < cellRequirements[selectedCol][selectedRow][3]) {
                        confirmReason = 1;
                        errorShown = true;
                    } else {
                        confirmReason = 4;
                        errorShown = true;
                    }
                    break;
                }
                case -2:
                case '8': {
                    confirmDialog.scrollDown();
                    break;
                }
                case -1:
                case '2': {
                    confirmDialog.scrollUp();
                    break;
                }
                // Cancelling closes the details box and keeps the current cell selected.
                case -7: {
                    confirming = false;
                    break;
                }
            }
        }
    }

    /**
     * Spends one skill point and the cost, then raises the level by one. upgradeCost() is read
     * before the increment, so the money charged matches the price the details showed for this
     * level.
     */
    private void applyUpgrade() {
        quest.onSkillUpgraded(selectedCol, selectedRow);
        player.useSkillPoint();
        player.spendMoney(upgradeCost());
        levels[selectedCol][selectedRow][0]++;
        player.updateStatus();
        confirming = false;
    }
    

   public byte equipmentSlot;
   private static Image scrollBarImage;
   private static Image scrollThumbImage;

   private void handleItemTabKey(int k) {
      if (this.busy) {
         this.busy = false;
      } else if (this.detailView) {
         switch(k) {
         case -7:
            this.items.refresh();
            this.detailView = false;
            break;
         case -6:
            // The selected cell index is row * 4 + column, so the grid is four cells wide. For
            // example, row 2, column 1 gives index 9.
            if (this.player.getItemLevel(this.ownedEquipment[(this.cursor[1] << 2) + this.cursor[0]]) < 10) {
               if (this.items.itemCounts[16] > 0) {
                  if (this.player.getGold() >= 1000) {
                     this.player.spendGold(1000);
                     // The item is taken only after the gold check passes. It is taken whether the
                     // upgrade then succeeds or fails.
                     this.player.removeItem(0, (byte)16, 1);
                     // The success chance falls as the level rises: 100 - 9 * (level + 1) percent.
                     // Level 0 gives 91, and level 9 gives 10.
                     if (StringUtil.random(100) < 100 - 9 * (this.items.getLevel(this.ownedEquipment[(this.cursor[1] << 2) + this.cursor[0]]) + 1)) {
                        this.items.upgrade(this.ownedEquipment[(this.cursor[1] << 2) + this.cursor[0]]);
                        this.player.addGold(this.player.getGoldBonus() * 5);
                        // While busy is set, the next key press only clears it and is otherwise
                        // ignored. The message chosen by messageCode stays up until then.
                        this.busy = true;
                        this.messageCode = 0;
                     } else {
                        // On failure the count is set to half the cost minus one. For example, a
                        // cost of 20 leaves 9.
                        this.player.setItemExp(this.ownedEquipment[(this.cursor[1] << 2) + this.cursor[0]], this.player.getItemExpMax(this.ownedEquipment[(this.cursor[1] << 2) + this.cursor[0]]) / 2 - 1);
                        this.busy = true;
                        this.messageCode = 1;
                     }
                  } else {
                     this.busy = true;
                     this.messageCode = 3;
                  }
               } else {
                  this.busy = true;
                  this.messageCode = 2;
               }
            } else {
               this.busy = true;
               this.messageCode = 4;
            }
            break;
         case 48:
            this.items.handleKey(k);
         }
      } else {
         switch(k) {
         case -7:
            if (this.cursorState > 0) {
               --this.cursorState;
            }
            break;
         case -6:
         case -5:
         case 53:
            switch(this.cursorState) {
            case 1:
               // This repeats the case test, so the step always moves from 1 to 2.
               if (this.cursorState == 1) {
                  ++this.cursorState;
               }
               break;
            case 2:
               switch(this.activeTab) {
               case 0:
                  // The index is checked against the array length before it is read. A cursor over
                  // an empty trailing cell does nothing. Entries of -1 and 16 cannot be picked
                  // here.
                  if ((this.cursor[1] << 2) + this.cursor[0] < this.ownedItems.length && this.ownedItems[(this.cursor[1] << 2) + this.cursor[0]] != -1 && this.ownedItems[(this.cursor[1] << 2) + this.cursor[0]] != 16) {
                     this.itemActionsOpen = true;
                     this.cursorState = 3;
                  }
                  break;
               case 1:
                  if ((this.cursor[1] << 2) + this.cursor[0] < this.ownedEquipment.length && this.ownedEquipment[(this.cursor[1] << 2) + this.cursor[0]] != -1) {
                     this.equipmentActionsOpen = true;
                     this.cursorState = 3;
                  }
               }
               break;
            case 3:
               switch(this.activeTab) {
               case 0:
                  switch(this.actionIndex) {
                  case 0:
                     this.items.select(this.ownedItems[(this.cursor[1] << 2) + this.cursor[0]]);
                     this.actionIndex = 0;
                     this.cursorState = 2;
                     break;
                  case 1:
                     // The three slots quickItem7, quickItem9 and autoPotion never hold the same
                     // value. Assigning one clears any other slot that had it.
                     this.quickItem7 = this.ownedItems[(this.cursor[1] << 2) + this.cursor[0]];
                     if (this.quickItem9 == this.quickItem7) {
                        this.quickItem9 = -1;
                     }

                     if (this.autoPotion == this.quickItem7) {
                        this.autoPotion = -1;
                     }

                     this.actionIndex = 0;
                     this.cursorState = 2;
                     break;
                  case 2:
                     this.quickItem9 = this.ownedItems[(this.cursor[1] << 2) + this.cursor[0]];
                     if (this.quickItem7 == this.quickItem9) {
                        this.quickItem7 = -1;
                     }

                     if (this.autoPotion == this.quickItem9) {
                        this.autoPotion = -1;
                     }

                     this.actionIndex = 0;
                     this.cursorState = 2;
                     break;
                  case 3:
                     // Only values 0 to 5 may go in the autoPotion slot. Picking the current autoPotion
                     // again clears it. Any other value shows message 5.
                     switch(this.ownedItems[(this.cursor[1] << 2) + this.cursor[0]]) {
                     case 0:
                     case 1:
                     case 2:
                     case 3:
                     case 4:
                     case 5:
                        if (this.autoPotion == this.ownedItems[(this.cursor[1] << 2) + this.cursor[0]]) {
                           this.autoPotion = -1;
                        } else {
                           this.autoPotion = this.ownedItems[(this.cursor[1] << 2) + this.cursor[0]];
                           if (this.quickItem7 == this.autoPotion) {
                              this.quickItem7 = -1;
                           }

                           if (this.quickItem9 == this.autoPotion) {
                              this.quickItem9 = -1;
                           }
                        }
                        break;
                     default:
                        this.busy = true;
                        this.messageCode = 5;
                     }

                     this.actionIndex = 0;
                     this.cursorState = 2;
                  }
                  break;
               case 1:
                  switch(this.actionIndex) {
                  case 0:
                     if (this.ownedEquipment[(this.cursor[1] << 2) + this.cursor[0]] != -1) {
                        this.items.describe(this.ownedEquipment[(this.cursor[1] << 2) + this.cursor[0]]);
                        this.items.refresh();
                        this.detailView = true;
                     }

                     this.actionIndex = 0;
                     this.cursorState = 2;
                     break;
                  case 1:
                     this.equipmentSlot = -1;
                     this.actionIndex = 0;
                     this.cursorState = 2;
                  }
               }
            }
            break;
         case -4:
         case 54:
            switch(this.cursorState) {
            case 2:
               if (this.cursor[0] + 1 <= 3) {
                  ++this.cursor[0];
               }

               this.items.refresh();
            }
            break;
         case -3:
         case 52:
            switch(this.cursorState) {
            case 2:
               if (this.cursor[0] - 1 >= 0) {
                  --this.cursor[0];
               }

               this.items.refresh();
            }
            break;
         case -2:
         case 56:
            switch(this.cursorState) {
            case 1:
               // Changing tab resets the scroll window and the cursor. That way an index from the
               // other tab's array is never reused.
               if (this.activeTab + 1 <= 1) {
                  ++this.activeTab;
                  this.frame = 0;
                  this.firstVisibleRow = 0;
                  this.cursor[0] = 0;
                  this.cursor[1] = 0;
               }
               break;
            case 2:
               // frame is the cursor's row inside a three-row window, with values 0 to 2.
               // firstVisibleRow is the first visible row and never goes past grid.length - 3. Moving
               // past the window scrolls it instead.
               if (this.frame + 1 < 3) {
                  ++this.frame;
                  if (this.cursor[1] + 1 < this.grid.length) {
                     ++this.cursor[1];
                  }
               } else {
                  // If the grid has fewer than three rows, this limit is below zero, so the page
                  // never scrolls.
                  if (this.firstVisibleRow + 1 <= this.grid.length - 3) {
                     ++this.firstVisibleRow;
                  }

                  if (this.cursor[1] + 1 < this.grid.length) {
                     ++this.cursor[1];
                  }
               }

               this.items.refresh();
               break;
            case 3:
               switch(this.activeTab) {
               case 0:
                  if (this.actionIndex + 1 <= 3) {
                     ++this.actionIndex;
                  }
               }
            }
            break;
         case -1:
         case 50:
            switch(this.cursorState) {
            case 1:
               if (this.activeTab - 1 >= 0) {
                  --this.activeTab;
                  this.frame = 0;
                  this.firstVisibleRow = 0;
                  this.cursor[0] = 0;
                  this.cursor[1] = 0;
               }
               break;
            case 2:
               if (this.frame - 1 >= 0) {
                  --this.frame;
                  if (this.cursor[1] > 0) {
                     --this.cursor[1];
                  }
               } else {
                  if (this.firstVisibleRow - 1 >= 0) {
                     --this.firstVisibleRow;
                  }

                  if (this.cursor[1] > 0) {
                     --this.cursor[1];
                  }
               }

               this.items.refresh();
               break;
            case 3:
               switch(this.activeTab) {
               case 0:
                  if (this.actionIndex - 1 >= 0) {
                     --this.actionIndex;
                  }
               }
            }
            break;
         case 48:
            if (this.cursorState == 2) {
               this.items.handleKey(k);
            }
         }
      }

   }

   /**
    * This handler is used for the quest list. Only state 1 scrolls it, and confirm keys do
    * nothing.
    */
   private void handleQuestTabKey(int k) {
      switch(k) {
      case -7:
         if (this.cursorState > 0) {
            --this.cursorState;
         }
         break;
      case -5:
      case 53:
         break;
      case -2:
      case 56:
         switch(this.cursorState) {
         case 1:
            this.quest.scrollDown();
         }
         break;
      case -1:
      case 50:
         switch(this.cursorState) {
         case 1:
            this.quest.scrollUp();
         }
      }

   }

   public static void drawPanel(Graphics g, int x, int y, int w, int h, int maxLen, int len, int offsetLen) {
      Painter.drawLine(g, x, y + 7, x, y + h - 7, 7874576);
      Painter.drawLine(g, x + 1, y + 7, x + 1, y + h - 7, 16316584);
      Painter.drawLine(g, x + 2, y + 7, x + 2, y + h - 7, 11030592);
      Painter.fillRect(g, x + 3, y + 7, 8, h - 14, 12300434);
      Painter.drawLine(g, x + 11, y + 7, x + 11, y + h - 7, 11030592);
      Painter.drawLine(g, x + 12, y + 7, x + 12, y + h - 7, 16300104);
      Painter.drawLine(g, x + 13, y + 7, x + 13, y + h - 7, 5244928);
      Painter.drawLine(g, x + 15 - 1, y + 7, x + 15 - 1, y + h - 7, 9461848);
      // The top and bottom caps are two 15x8 rows of the same edge image.
      Painter.drawRegion(g, scrollBarImage, x, y, 0, 0, 15, 8);
      Painter.drawRegion(g, scrollBarImage, x, y + h - 8, 0, 8, 15, 8);
      // The scrollbar thumb is drawn only when the content is longer than the visible length.
      if (maxLen > len) {
         int trackLength = h - 13;
         // The thumb length is proportional to the visible share, with a minimum of 4 pixels. For
         // example, h = 113, maxLen = 200 and len = 50 give a track of 100 and a thumb of 25.
         int thumbLength = len * trackLength / maxLen;
         if (thumbLength < 4) {
            thumbLength = 4;
         }

         // The thumb offset uses the same scale as its length. An offset of 100 out of 200 on a
         // 100-pixel track moves it down 50.
         int thumbOffset = offsetLen * trackLength / maxLen;
         if (y + thumbOffset + thumbLength > y + h) {
            y = y + h - thumbLength - thumbLength - 13;
         }

         int thumbX = x + 3;
         int i = y + 7 + thumbOffset;
         Painter.drawLine(g, thumbX, i + 1, thumbX, i + thumbLength - 1, 3168448);
         Painter.fillRect(g, thumbX + 1, i + 1, 5, thumbLength - 2, 6850784);
         Painter.drawLine(g, thumbX + 6, i + 1, thumbX + 6, i + thumbLength - 1, 3168448);
         Painter.drawLine(g, thumbX + 7, i + 1, thumbX + 7, i + thumbLength - 1, 2637968);
         Painter.drawRegion(g, scrollThumbImage, thumbX, i, 0, 0, 8, 2);
         Painter.drawRegion(g, scrollThumbImage, thumbX, i + thumbLength - 2, 0, 2, 8, 2);
      }

   }

   public static Image loadImage(String archiveName, String entryName) {
      // The first argument names the .bmi archive and the second the .png entry in it.
      byte[] bytes = resourceLoader.readBytes(archiveName + ".bmi", entryName + ".png");
      return Image.createImage(bytes, 0, bytes.length);
   }

   private static void drawImageAlpha(Graphics g, Image src, int x, int y, int alphavalue) {
      int imgWidth = src.getWidth();
      int imgHeight = src.getHeight();
      int len = imgWidth * imgHeight;
      int[] srcRGB = new int[len];
      int[] newRGB = new int[len];

      try {
         src.getRGB(srcRGB, 0, imgWidth, 0, 0, imgWidth, imgHeight);
      } catch (Exception e) {
         e.printStackTrace();
      }

      for(int i = 0; i < len; ++i) {
         // Fully transparent pixels are copied unchanged. Every other pixel has the alpha value
         // added to its top byte.
         if (srcRGB[i] >> 24 == 0) {
            newRGB[i] = srcRGB[i];
         } else {
            newRGB[i] = srcRGB[i] + (alphavalue << 24);
         }
      }

      g.drawRGB(newRGB, 0, imgWidth, x, y, imgWidth, imgHeight, true);
   }

   private static void drawClippedImage(Graphics g, Image src, int alphavalue, int x, int width, int distance, int y, int clipw, int cliph) {
      // The clip's top is fixed at 8, matching the fixed y used in the draw below. The y parameter
      // is not used. The clip is reset to the full screen afterwards.
      g.setClip(x, 8, clipw, cliph);
      int imgWidth = src.getWidth();
      int imgHeight = src.getHeight();
      int len = imgWidth * imgHeight;
      int[] srcRGB = new int[len];
      int[] newRGB = new int[len];

      try {
         src.getRGB(srcRGB, 0, imgWidth, 0, 0, imgWidth, imgHeight);
      } catch (Exception e) {
         e.printStackTrace();
      }

      for(int i = 0; i < len; ++i) {
         if (srcRGB[i] >> 24 == 0) {
            newRGB[i] = srcRGB[i];
         } else {
            newRGB[i] = srcRGB[i] + (alphavalue << 24);
         }
      }

      g.drawRGB(newRGB, 0, imgWidth, x - distance, 8, imgWidth, imgHeight, true);
      g.setClip(0, 0, Screen.width, Screen.height);
   }

   public final void playMidi(String path) {
      try {
         // Both branches build a player that loops forever after prefetch. Any failure is
         // swallowed and leaves no music.
         if (activePlayer == null) {
            activePlayer = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
            activePlayer.prefetch();
            activePlayer.setLoopCount(-1);
         } else {
            // The old player is closed before the new one takes its place, music on or off.
            activePlayer.close();
            this.releasePlayer();
            activePlayer = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
            activePlayer.prefetch();
            activePlayer.setLoopCount(-1);
         }
      } catch (Exception e) {
      }

   }

   private void resumeMusic() {
      // All music control is skipped unless music is on. Errors, including a null player, are
      // swallowed.
      if (this.musicOn) {
         try {
            // 400 is Player.STARTED
            if (activePlayer.getState() == 400) {
               activePlayer.stop();
            }

            // A playing player is stopped first, so start is always called on a stopped one.
            activePlayer.start();
         } catch (Exception e) {
         }
      }

   }

   public final void pauseMusic() {
      if (this.musicOn) {
         try {
            activePlayer.stop();
         } catch (Exception e) {
         }
      }

   }

   private static void stopMusicIfPlaying() {
      try {
         if (activePlayer.getState() != Player.STARTED) {
            return;
         }

         activePlayer.stop();
      } catch (Exception e) {
      }

   }

   private void releasePlayer() {
      if (this.musicOn && activePlayer != null) {
         activePlayer.close();
         activePlayer = null;
      }

   }

   /**
    * This replaces any earlier list handler and switches the game state to 36.
    */
   public final void showScene(String file, byte listMode, int entry) {
      this.listHandler = new ListHandler(this, file, entry);
      currentMode = listMode;
      this.player.enterState((byte)36);
   }

   private byte[] loadPalette(byte[] target, String key, String variant) {
      byte[] data = this.readResourceEntry("plte.bml", (new StringBuffer(String.valueOf(key))).append("_").append(variant).append(".plt").toString());
      // The palette entry begins with two big-endian ints: the first and last byte positions to
      // overwrite. The replacement bytes follow from offset 8.
      int startIndex = (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
      int endIndex = (data[4] & 255) << 24 | (data[5] & 255) << 16 | (data[6] & 255) << 8 | data[7] & 255;

      // Bytes are copied into target at the same positions, with both ends included. For example,
      // start 41 and end 43 copy data[8..10] to target[41..43].
      for(int i = startIndex; i <= endIndex; ++i) {
         target[i] = data[i - startIndex + 8];
      }

      return target;
   }

   /**
    * The method returns null if the named entry is absent or reading fails. Callers pass the
    * result on without checking.
    */
   private byte[] readResourceEntry(String s, String s2) {
      byte[] data = null;
      InputStream is = this.getClass().getResourceAsStream(s);
      DataInputStream dis = new DataInputStream(is);

      try {
         // header: entry count, byte cipher type and key, ciphered range
         dis.readByte();
         int entryCount = dis.readInt();
         byte type = dis.readByte();
         byte k = dis.readByte();
         int offset = dis.readInt();
         int offset1 = dis.readInt();
         // Each entry name is a fixed 32 chars. Shorter names are padded and then trimmed before
         // comparing.
         char[][] entryName = new char[entryCount][32];
         int[] size = new int[entryCount];
         long[] off = new long[entryCount];

         int l;
         for(l = 0; l < entryCount; ++l) {
            for(int l3 = 0; l3 < entryName[l].length; ++l3) {
               entryName[l][l3] = dis.readChar();
            }

            size[l] = dis.readInt();
            off[l] = dis.readLong();
         }

         // The header size is 1 + 4 + 1 + 1 + 4 + 4 = 15 bytes. Each entry adds 64 bytes of name,
         // a 4-byte size and an 8-byte offset, so 76 bytes. With 3 entries this is 243.
         long headerLen = 15 + 76 * entryCount;
         l = -1;

         for(int i = 0; i < entryCount; ++i) {
            if (new String(entryName[i]).trim().equals(s2)) {
               l = i;
               break;
            }
         }

         if (l != -1) {
            // Stored offsets count from the file start, but the stream is already past the header.
            // So only the difference is skipped.
            dis.skip(off[l] - headerLen);
            data = new byte[size[l]];
            dis.read(data, 0, data.length);
            if (type != 0) {
               int begin = offset;
               int end = offset1;
               // The coded range is clamped to the entry's data, and its end is exclusive. Type 1
               // subtracts k from each byte and type 2 adds it. Other types leave the data as
               // read.
               if (offset < 0) {
                  begin = 0;
               }

               if (offset1 > data.length) {
                  end = data.length;
               }

               for(int l1 = begin; l1 < end; ++l1) {
                  switch(type) {
                  case 1:
                     data[l1] -= k;
                     break;
                  case 2:
                     data[l1] += k;
                  }
               }
            }
         }
         dis.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return data;
   }

   public final Image loadPaletteImage(String key, String variant, String palette) {
      // The image bytes come from the .bmi archive. Palette bytes from plte.bml, named
      // key_variant.plt, are then written over them in place before decoding.
      byte[] b = this.loadPalette(this.readResourceEntry((new StringBuffer(String.valueOf(key))).append(".bmi").toString(), (new StringBuffer(String.valueOf(variant))).append(".png").toString()), variant, palette);
      return Image.createImage(b, 0, b.length);
   }

   private static Image loadImageFromStream(DataInputStream ds, String string) {
      byte[] bytes = resourceLoader.readBytes(ds, (new StringBuffer(String.valueOf(string))).append(".png").toString());
      return Image.createImage(bytes, 0, bytes.length);
   }
}
