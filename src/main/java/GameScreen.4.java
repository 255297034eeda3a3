import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen {
    public static byte mode;
    public GameState player;
    public Quest background2;
    public MiNiGameEngine engine;
    public Painter painter;
    private static ResourceLoader resourceLoader;
    private Animation[][] buttonGrid;
    private CloudLayer cloudsFront;
    private CloudLayer cloudsMiddle;
    private CloudLayer cloudsBack;
    private int coverIndex;
    private int coverPhase;
    private Image blackLineImage;
    private Image optionImage;
    private Image optionBackImage;
    private Image optionTextImage;
    private Image cursorImage;
    private Image cursorBackImage;
    private Image cursorTextImage;
    private Image backgroundImage;
    private Image cloudImage;
    private Image dialogueTitleImage;
    private Image hillManImage;
    private Image coverImage;
    private Image coverTitleImage;
    private Image coverEffImage;
    private int blinkTick;
    private int animStage;
    private int animStep;
    /**
     * 游戏操作导航图片（共六张）
     */
    private Image imageA;
    private Image imageB;
    private Image imageC;
    private Image imageD;
    private Image imageE;
    private Image imageF;
    /**
     * 游戏操作讲解互动动画（共七张）
     */
    private Animation menuPanelA;
    private Animation menuPanelB;
    private Animation menuPanelC;
    private Animation menuPanelD;
    private Animation menuPanelE;
    private Animation menuPanelF;
    private Animation menuPanelG;
    private Image finalImage;
    private Animation finalGuide;
    private Image coverBackImage;
    private Image coverCmdImage;
    private Image coverArrowImage;
    private int hasBaseFlag;
    private Image bottomBarBackImage;
    private Image bottomBarFrameImage;
    private int initCount;
    private Image bannerImage;
    private String bannerText;
    private Image systemTextImage;
    private Image systemChooseImage;
    private int menuState;
    private Image soundButtonImage; //音乐按钮
    private Image soundtextImage; //音乐文字
    private Animation aboutGuide;
    private Animation helpGuide;
    private boolean musicOn = false;
    private int e_pIndex;
    private Image clearImage;
    public static int comboCount;
    public static int cursorY;
    public byte buyIndex;
    public byte buyPageIndex;
    private byte cursorSteps;
    private Image worldMapBackImage;
    private Image worldMapButtonImage;
    private Image worldMapArrowImage;
    private Image worldMapClewImage;
    private boolean worldMapReady;
    private int[][][] slotPositions;
    private byte[][] slotDecorations;
    public int jmIndex;
    private Image avatarImage;
    private Image iconImageB;
    private Image iconImageC;
    private Image iconImageD;
    private Image iconImageE;
    private Image iconImageF;
    private Image cursorImage2;
    private Image cursorIcon;
    private Image iconImageI;
    private Image headerBackground;
    private Image arrowImage3;
    private Image buyBsImage;
    private Image extraImageA;
    private Image extraImageB;
    private Image elseNumberRedImage;
    private Image elseNumberGreenImage;
    private Image extraImageE;
    private Image extraImageF;
    private int[][][] cellLimits;
    private int[][][] cellRequirements;
    private int[][] grid;
    private int[] cursor;
    public int jmPageIndex;
    private int frame;
    private Image effectImageB;
    private Image effectImageA;
    public int activeTab;
    private Image categoryActiveImage;
    private Image categoryInactiveImage;
    private Image effectImageE;
    private Image checkImage;
    private Image arrowImage2;
    private Image extraImageH;
    public byte gridIndex;
    public static boolean upHeld;
    public static boolean downHeld;
    private static Player activePlayer;

    // 松开方向键时更新角色的移动状态
    public final void handleKey2(int keyCode) {
        // Handles key release. Only state 31 reacts; every other state ignores the release.
        switch (GameState.currentState) {
            case 31:
                switch (keyCode) {
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        // Movement keys are ignored while the quest can advance or a dialog is
                        // open, so releasing a key then leaves upHeld and downHeld unchanged.
                        if (!background2.canAdvance() && !background2.isDialogOpen()) {
                            // Each direction has two codes: -4 and 54 clear downHeld, -3 and 52
                            // clear upHeld.
                            switch (keyCode) {
                                case -4:
                                case 54:
                                    downHeld = false;
                                    break;
                                case -3:
                                case 52:
                                    upHeld = false;
                                    break;
                                default:
                                    break;
                            }
                            // With no key reported down, both flags are cleared. This covers a
                            // release that arrives for the other key of a pair, or one that is
                            // missed.
                            if (Screen.keyState == 0) {
                                upHeld = false;
                                downHeld = false;
                            }
                            // The movement phase is only changed when the dialog is ready, not
                            // locked and not in phase 3.
                            if (player.dialog.isReady() && !player.dialog.locked && player.dialog.phase != 3) {
                                // Both directions released means phase 0. Returning here skips the
                                // direction update below.
                                if (!upHeld && !downHeld) {
                                    player.dialog.setPhase((byte) 0);
                                    return;
                                }
                                if (!background2.canAdvance()) {
                                    if (player.dialog.isReady()) {
                                        // If both flags are still set, key 4 is set after key 3
                                        // and so is the last one applied.
                                        if (upHeld) {
                                            player.dialog.setKey((byte) 3);
                                        }
                                        if (downHeld) {
                                            player.dialog.setKey((byte) 4);
                                        }
                                        player.dialog.setPhase((byte) 1);
                                        return;
                                    }
                                    if (upHeld) {
                                        player.dialog.setFacing(true);
                                    }
                                    if (downHeld) {
                                        player.dialog.setFacing(false);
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
                soundButtonImage = loadImage("res_else", "music_button");
                soundtextImage = loadImage("res_else", "music_text");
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
                this.backgroundImage = loadImageFromStream(dataInputStream, "cg_hill");
                this.cloudImage = loadImageFromStream(dataInputStream, "cg_hill_eff");
                this.hillManImage = loadImageFromStream(dataInputStream, "cg_hill_man");
                // The title image comes from StringUtil, not from the open stream.
                this.dialogueTitleImage = StringUtil.loadImage("si");
                this.optionImage = loadImageFromStream(dataInputStream, "cg_man");
                this.optionBackImage = loadImageFromStream(dataInputStream, "cg_man_back");
                this.optionTextImage = loadImageFromStream(dataInputStream, "cg_man_name");
                this.cursorImage = loadImageFromStream(dataInputStream, "cg_woman");
                this.cursorBackImage = loadImageFromStream(dataInputStream, "cg_woman_back");
                this.cursorTextImage = loadImageFromStream(dataInputStream, "cg_woman_name");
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
                imageA = loadImageFromStream(dataInputStream, "cg_tut01");
                imageB = loadImageFromStream(dataInputStream, "cg_tut02");
                imageC = loadImageFromStream(dataInputStream, "cg_tut03");
                imageD = loadImageFromStream(dataInputStream, "cg_tut04");
                imageE = loadImageFromStream(dataInputStream, "cg_tut05");
                imageF = loadImageFromStream(dataInputStream, "cg_tut06");
                resourceLoader.closeStream(dataInputStream);
                // The first panel covers nearly the whole screen (10,10 sized 220x300) with type
                // 1. The six panels after it share one lower box at 10,185 sized 220x110. This
                // matches the six navigation images loaded above.
                menuPanelA = new Animation((byte) 1, "/info_cg_tut_00.ugt", 10, 10, 220, 300, true);
                menuPanelB = new Animation((byte) 0, "/info_cg_tut_01.ugt", 10, 185, 220, 110, true);
                menuPanelC = new Animation((byte) 0, "/info_cg_tut_02.ugt", 10, 185, 220, 110, true);
                menuPanelD = new Animation((byte) 0, "/info_cg_tut_03.ugt", 10, 185, 220, 110, true);
                menuPanelE = new Animation((byte) 0, "/info_cg_tut_04.ugt", 10, 185, 220, 110, true);
                menuPanelF = new Animation((byte) 0, "/info_cg_tut_05.ugt", 10, 185, 220, 110, true);
                menuPanelG = new Animation((byte) 0, "/info_cg_tut_06.ugt", 10, 185, 220, 110, true);
                break;
            case 4:
                hasBaseFlag = 0;
                // hasBaseFlag is 0 or 1 and depends on whether the feature is present.
                if (GameState.hasFeature("ugame_project7_base")) {
                    hasBaseFlag = 1;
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
                cloudsFront.setLayer(0, 0, 20, Screen.screenWidth, Screen.screenHeight / 3 / 3, -3, 7);
                cloudsFront.setLayer(1, 0, 20 + (Screen.screenHeight / 3 / 3), Screen.screenWidth, Screen.screenHeight / 3 / 3, -1, 7);
                cloudsFront.setLayer(2, 0, 20 + ((Screen.screenHeight / 3 / 3) << 1), Screen.screenWidth, Screen.screenHeight / 3 / 3, 1, 7);
                cloudsFront.setLayer(3, 0, 20 + ((Screen.screenHeight / 3 / 3) * 3), Screen.screenWidth, Screen.screenHeight / 3 / 3, -2, 7);
                cloudsFront.setLayer(4, 0, 20 + ((Screen.screenHeight / 3 / 3) << 2), Screen.screenWidth, Screen.screenHeight / 3 / 3, -4, 7);
                cloudsMiddle.setLayer(0, 0, 20, Screen.screenWidth, Screen.screenHeight / 3 / 3, -2, 6);
                cloudsMiddle.setLayer(1, 0, 20 + (Screen.screenHeight / 3 / 3), Screen.screenWidth, Screen.screenHeight / 3 / 3, -3, 6);
                cloudsMiddle.setLayer(2, 0, 20 + ((Screen.screenHeight / 3 / 3) << 1), Screen.screenWidth, Screen.screenHeight / 3 / 3, -4, 6);
                cloudsMiddle.setLayer(3, 0, 20 + ((Screen.screenHeight / 3 / 3) * 3), Screen.screenWidth, Screen.screenHeight / 3 / 3, -5, 6);
                cloudsMiddle.setLayer(4, 0, 20 + ((Screen.screenHeight / 3 / 3) << 2), Screen.screenWidth, Screen.screenHeight / 3 / 3, -6, 6);
                cloudsBack.setLayer(0, 0, 20, Screen.screenWidth, Screen.screenHeight / 3 / 3, -2, 4);
                cloudsBack.setLayer(1, 0, 20 + (Screen.screenHeight / 3 / 3), Screen.screenWidth, Screen.screenHeight / 3 / 3, -2, 4);
                cloudsBack.setLayer(2, 0, 20 + ((Screen.screenHeight / 3 / 3) << 1), Screen.screenWidth, Screen.screenHeight / 3 / 3, -4, 4);
                cloudsBack.setLayer(3, 0, 20 + ((Screen.screenHeight / 3 / 3) * 3), Screen.screenWidth, Screen.screenHeight / 3 / 3, -3, 4);
                cloudsBack.setLayer(4, 0, 20 + ((Screen.screenHeight / 3 / 3) << 2), Screen.screenWidth, Screen.screenHeight / 3 / 3, -2, 4);
                // The cover music is only restarted when battleState is not 2 and no player is
                // active. This keeps a track that is already playing from being started again on
                // return to the cover.
                if (GameState.battleState != 2 && activePlayer == null) {
                    playMidi("/sprite/ani_r_c.sprite");
                    resumeMusic();
                }
                break;
            case 5:
                // About and help use the same box (13,33 sized 202x265) and the same type 6, and
                // differ only in their text file.
                this.aboutGuide = new Animation((byte) 6, "/info_about.ugt", 13, 33, 202, 265, true);
                this.headerBackground = loadImage("res_proper", "page_back");
                break;
            case 6:
                this.helpGuide = new Animation((byte) 6, "/info_help.ugt", 13, 33, 202, 265, true);
                break;
            case 9:
                bottomBarFrameImage = loadImage("res_else", "save_button");
                bottomBarBackImage = loadImage("res_else", "save_text");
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
                // slotDecorations has the same shape as slotPositions, one byte per slot. The two
                // arrays must keep the same group and slot counts, because entries are matched by
                // index.
                slotDecorations = new byte[6][];
                slotDecorations[0] = new byte[1];
                slotDecorations[0][0] = 4;
                slotDecorations[1] = new byte[5];
                slotDecorations[1][0] = 9;
                slotDecorations[1][1] = 6;
                slotDecorations[1][2] = 6;
                slotDecorations[1][3] = 7;
                slotDecorations[1][4] = 4;
                slotDecorations[2] = new byte[5];
                slotDecorations[2][0] = 5;
                slotDecorations[2][1] = 6;
                slotDecorations[2][2] = 10;
                slotDecorations[2][3] = 4;
                slotDecorations[2][4] = 1;
                slotDecorations[3] = new byte[5];
                slotDecorations[3][0] = 8;
                slotDecorations[3][1] = 6;
                slotDecorations[3][2] = 6;
                slotDecorations[3][3] = 6;
                slotDecorations[3][4] = 3;
                slotDecorations[4] = new byte[5];
                slotDecorations[4][0] = 4;
                slotDecorations[4][1] = 4;
                slotDecorations[4][2] = 4;
                slotDecorations[4][3] = 4;
                slotDecorations[4][4] = 4;
                slotDecorations[5] = new byte[5];
                slotDecorations[5][0] = 4;
                slotDecorations[5][1] = 4;
                slotDecorations[5][2] = 5;
                slotDecorations[5][3] = 6;
                slotDecorations[5][4] = 3;
                worldMapBackImage = loadImage("res_map_world", "worldmap_back");
                worldMapArrowImage = loadImage("res_map_world", "worldmap_arrow");
                worldMapClewImage = loadImage("res_map_world", "worldmap_clew");
                worldMapButtonImage = loadImage("res_map_world", "worldmap_button");
                // Switches to the town track when the world map opens.
                playMidi("/music_town.mid");
                resumeMusic();
                break;
            case 22:
                headerBackground = loadImage("res_proper", "page_back");
                break;
            case 30:
                initCount = 0;
                bannerImage = loadImage("res_else", "loading");
                // The banner text is cleared so the loading screen starts without text from an
                // earlier load. initCount restarts at 0.
                bannerText = "";
                break;
            case 31:
                // Returning to state 31 resumes the music only if it is enabled and the player is
                // not in state 400, which the Player API defines as STARTED. activePlayer must be
                // non-null whenever musicOn is true, or this dereference fails.
                if (this.musicOn && activePlayer.getState() != 400) {
                    resumeMusic();
                }
                break;
            case 32:
                // Three rows of 6, 5 and 6 buttons. cellRequirements and cellLimits below use the
                // same row lengths, and their entries are matched to these buttons by the same
                // [row][index].
                buttonGrid = new Animation[3][];
                buttonGrid[0] = new Animation[6];
                buttonGrid[1] = new Animation[5];
                buttonGrid[2] = new Animation[6];
                String jmData = "";
                // If the text file cannot be read, the error is printed and loading continues, so
                // the buttons are still created.
                try {
                    jmData = ResourceLoader.readText("/info_jm.ugt");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                for (int i = 0; i < buttonGrid[0].length; i++) {
                    // The field keys are "[a0]" to "[a5]", "[b0]" to "[b4]" and "[c0]" to "[c5]".
                    // The letter picks the row and the number picks the index, and each field ends
                    // at "&".
                    buttonGrid[0][i] = new Animation((byte) 3, StringUtil.findField(jmData, "[a" + i + "]", "&", 0), 31, 260, 180, 40, false);
                }
                for (int i = 0; i < buttonGrid[1].length; i++) {
                    buttonGrid[1][i] = new Animation((byte) 3, StringUtil.findField(jmData, "[b" + i + "]", "&", 0), 31, 260, 180, 40, false);
                }
                for (int i = 0; i < buttonGrid[2].length; i++) {
                    buttonGrid[2][i] = new Animation((byte) 3, StringUtil.findField(jmData, "[c" + i + "]", "&", 0), 31, 260, 180, 40, false);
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
                background2.setTitleLines(175, 240);
                background2.setDescriptionLines(175, 240);
                // These images are read in one pass from res_proper before the stream is closed.
                // role_arm_lv is loaded afterwards from res_ui.
                dataInputStream = resourceLoader.openStream("res_proper.bmi");
                elseNumberGreenImage = loadImageFromStream(dataInputStream, "else_number_green");
                elseNumberRedImage = loadImageFromStream(dataInputStream, "else_number_red");
                arrowImage2 = loadImageFromStream(dataInputStream, "item_arm_uplevel");
                effectImageB = loadImageFromStream(dataInputStream, "item_back");
                categoryActiveImage = loadImageFromStream(dataInputStream, "item_box1_1");
                categoryInactiveImage = loadImageFromStream(dataInputStream, "item_box1_2");
                checkImage = loadImageFromStream(dataInputStream, "item_choose_arrow");
                effectImageA = loadImageFromStream(dataInputStream, "item_cmd");
                effectImageE = loadImageFromStream(dataInputStream, "item_text");
                cursorIcon = loadImageFromStream(dataInputStream, "jm_back_icon");
                cursorImage2 = loadImageFromStream(dataInputStream, "jm_skill_arrow");
                avatarImage = loadImageFromStream(dataInputStream, "jm_skill_text");
                extraImageH = loadImageFromStream(dataInputStream, "name_text");
                headerBackground = loadImageFromStream(dataInputStream, "page_back");
                iconImageB = loadImageFromStream(dataInputStream, "page_box1_1");
                iconImageC = loadImageFromStream(dataInputStream, "page_box1_2");
                iconImageI = loadImageFromStream(dataInputStream, "page_jm_back1");
                iconImageF = loadImageFromStream(dataInputStream, "page_text");
                extraImageB = loadImageFromStream(dataInputStream, "role_arm_text");
                extraImageF = loadImageFromStream(dataInputStream, "role_difficulty");
                extraImageE = loadImageFromStream(dataInputStream, "role_text");
                resourceLoader.closeStream(dataInputStream);
                extraImageA = loadImage("res_ui", "role_arm_lv");
                // Each cell gets an x,y pair and a running number. The third value counts 0 to 16
                // across all 17 cells in row order, so it gives each cell a single flat index.
                this.cellLimits = new int[3][][];
                this.cellLimits[0] = new int[6][3];
                this.cellLimits[0][0] = createTriple(25, 115, 0);
                this.cellLimits[0][1] = createTriple(30, 141, 1);
                this.cellLimits[0][2] = createTriple(18, 161, 2);
                this.cellLimits[0][3] = createTriple(62, 46, 3);
                this.cellLimits[0][4] = createTriple(68, 64, 4);
                this.cellLimits[0][5] = createTriple(71, 90, 5);
                this.cellLimits[1] = new int[5][3];
                this.cellLimits[1][0] = createTriple(37, 71, 6);
                this.cellLimits[1][1] = createTriple(38, 103, 7);
                this.cellLimits[1][2] = createTriple(51, 112, 8);
                this.cellLimits[1][3] = createTriple(42, 48, 9);
                this.cellLimits[1][4] = createTriple(45, 7, 10);
                this.cellLimits[2] = new int[6][3];
                this.cellLimits[2][0] = createTriple(54, 86, 11);
                this.cellLimits[2][1] = createTriple(64, 122, 12);
                this.cellLimits[2][2] = createTriple(52, 174, 13);
                this.cellLimits[2][3] = createTriple(50, 32, 14);
                this.cellLimits[2][4] = createTriple(24, 35, 15);
                this.cellLimits[2][5] = createTriple(10, 70, 16);
                // The grid is 5 rows of 4. The cursor holds two coordinates. Both are rebuilt on
                // every entry, so no selection carries over from an earlier visit.
                this.grid = new int[5][4];
                this.cursor = new int[2];
                // Tab, page, frame and selection all start at 0 each time the page is entered.
                gridIndex = (byte) 0;
                activeTab = 0;
                this.jmPageIndex = 0;
                frame = 0;
                jmIndex = 0;
                break;
            case 33:
                menuState = 0;
                systemTextImage = StringUtil.loadImage("system_text");
                systemChooseImage = loadImage("res_menu", "system_choose");
                break;
            case 35:
                // The shop loads its own set of images from res_proper. Several of them are the
                // same images state 32 loads, read into the same fields.
                dataInputStream = resourceLoader.openStream("res_proper.bmi");
                arrowImage3 = loadImageFromStream(dataInputStream, "buy_arrow");
                buyBsImage = loadImageFromStream(dataInputStream, "buy_bs");
                effectImageB = loadImageFromStream(dataInputStream, "item_back");
                categoryActiveImage = loadImageFromStream(dataInputStream, "item_box1_1");
                categoryInactiveImage = loadImageFromStream(dataInputStream, "item_box1_2");
                checkImage = loadImageFromStream(dataInputStream, "item_choose_arrow");
                effectImageE = loadImageFromStream(dataInputStream, "item_text");
                cursorImage2 = loadImageFromStream(dataInputStream, "jm_skill_arrow");
                headerBackground = loadImageFromStream(dataInputStream, "page_back");
                iconImageD = loadImageFromStream(dataInputStream, "page_box2_1");
                iconImageE = loadImageFromStream(dataInputStream, "page_box2_2");
                resourceLoader.closeStream(dataInputStream);
                // The shop resets the same grid and cursor as state 32, plus its own buy index,
                // buy page and cursor steps.
                this.grid = new int[5][4];
                this.cursor = new int[2];
                this.buyIndex = (byte) 0;
                this.buyPageIndex = (byte) 0;
                this.jmPageIndex = 0;
                frame = 0;
                this.cursorSteps = (byte) 0;
                break;
            case 51:
                e_pIndex = 0;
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
}
