import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    public static byte mode;
    public GameState player;
    public Quest background2;
    public EquipmentSet effects;
    public CutsceneRunner menu;
    public Painter painter;
    public static cursorSlot[] hudSlots;
    public Actor2 dialog;
    private static ResourceLoader resourceLoader;

    public TreasureScreen input;


    private Animation[][] buttonGrid;

    private Image backImage;

    private CloudLayer cloudsFront;
    private CloudLayer cloudsMiddle;
    private CloudLayer cloudsBack;

    private boolean autoItemUsed;

    public boolean loading;

    private boolean fadeActive;
    private int fadeStep;
    private int delay;
    private int fadeLength;

    private byte fadeType;
    private byte fadeMode;
    private Image blackLineImage;
    private Image dialogueFrameImage;
    private Image dialogueNameImage;
    private Image dialogueTextImage;
    private Image dialogueArrowImage;
    private Image dialogueAvatarImage;
    private Image dialogueButtonImage;
    private Image cloudImage;
    private Image dialogueShadowImage;
    private Image dialogueTitleImage;
    private Image dialogueOptionImage;
    private Image coverImage;
    private Image coverTitleImage;
    private Image coverEffImage;
    private Image imageA;
    private Image imageB;
    private Image imageC;
    private Image imageD;
    private Image imageE;
    private Image imageF;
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
    private Image bottomBarBackImage;
    private Image bottomBarFrameImage;
    private Image fightIconLeft;
    private Image fightIconRight;
    private int initCount;
    private Image bannerImage;
    private String bannerText;
    private Image imageK;
    private Image imageL;
    private Image imageM;
    private Image imageN;
    private Image skyStrip;
    private Image cloudBig;
    private Image cloudSmall;
    private Image townBamboo2Image;
    private Image bush;
    private Image gate;
    private Image statue;
    private Image signPost;
    private Image grassTile;
    private Image dirtTile;
    private Image flag;
    private Image torch;
    private Image lantern;
    private Image townClothesImage;
    private Image treeBackImage;
    private Image fenceTile;
    private Image rockTile;
    private Image groundTile;
    private Image cloudImage2;
    private Image banner2;
    private Image farLayer;
    private Image nearLayer;
    private Image pillar;
    private Image stump;
    private Image backdrop2;
    private Image rock;
    private Image cliff;
    private Image bird;
    private Image backdropA;
    private Image precipiceHillImage;
    private Image precipiceJossImage;
    private Image hillsBack;
    private Image hillFront;
    private Image clearImage;
    private Image bossHpImage;
    private Image bossBoxImage;
    private Image bossNameImage;
    public static int energyWarnTimer;
    private int cursorTick;
    private Image bigNumberImage;
    private Image effectSprite;
    private Image burstSprite;
    private Image hitTextImage;
    private Image hitEffectBackImage;
    private Image criticalEffectBackImage;
    public static int comboCount;
    public static int cursorY;
    private Image background;
    private Image barSprite;
    private Image rankBadge;
    private Image arrowImage;
    public int animFrame = 0;
    private Image fadeImageA;
    public Image background3;
    private Image fadeImageB;
    private Image fadeImageC;
    private Image fadeImageD;
    public byte cursorState;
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
    private Image affordableFrame;
    private Image lockedIcon;
    private Image extraImageA;
    private Image extraImageB;
    private Image sparkleImage;
    public static Image backdrop;
    public Image cursorImage;
    public Image costImage;
    private Image elseNumberRedImage;
    private Image elseNumberGreenImage;
    private Image extraImageE;
    private Image extraImageF;
    private int[][][] cellRequirements;
    public byte[][][] levels;
    public int jmPageIndex;
    private Image effectImageA;
    private Image effectImageB;
    private Image categoryActiveImage;
    private Image categoryInactiveImage;
    private Image effectImageE;
    private Image checkImage;

    public byte[] costsSectionA = new byte[0];
    public byte rightBadge;
    public byte banner;
    private Image arrowImage2;
    private Image extraImageH;

    public byte dirtyFlag;

    public static boolean isSceneLocked;

    public static boolean downHeld;

    private int cooldownA;
    private int cooldownB;
    private int cooldownC;
    private int cooldownD;


    /**
     * Drops the references held for a screen type so its images can be collected. Types without a
     * case, such as 8, do nothing. Several types reach the same headerBackground field, so
     * releasing one type clears it for the others as well.
     */
    public final void releaseImages(byte type) {
        switch (type) {
            case 0:
                return;
            case 1:
                imageM = null;
                imageN = null;
                return;
            case 2:
                blackLineImage = null;
                dialogueFrameImage = null;
                dialogueNameImage = null;
                dialogueTextImage = null;
                dialogueArrowImage = null;
                dialogueAvatarImage = null;
                dialogueButtonImage = null;
                cloudImage = null;
                dialogueShadowImage = null;
                dialogueTitleImage = null;
                dialogueOptionImage = null;
                coverImage = null;
                coverEffImage = null;
                backImage = null;
                return;
            case 3:
                blackLineImage = null;
                imageA = null;
                imageB = null;
                imageC = null;
                imageD = null;
                imageE = null;
                imageF = null;

                // Each panel's g() is called before its reference is dropped. This assumes all
                // seven panels were created; a null panel throws before any of the rest are
                // cleared.
                menuPanelA.g();
                menuPanelB.g();
                menuPanelC.g();
                menuPanelD.g();
                menuPanelE.g();
                menuPanelF.g();
                menuPanelG.g();

                menuPanelA = null;
                menuPanelB = null;
                menuPanelC = null;
                menuPanelD = null;
                menuPanelE = null;
                menuPanelF = null;
                menuPanelG = null;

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
                backImage = null;
                releasePlayer();
                return;
            case 5:
                headerBackground = null;
                // Type 5 also passes release type 4 on to the player state.
                player.a((byte) 4);
                return;
            case 6:
                headerBackground = null;
                return;
            case 7:
                return;
            case 9:
                bottomBarFrameImage = null;
                bottomBarBackImage = null;
                return;
            case 20:
                fadeImageA = null;
                fadeImageC = null;
                fadeImageD = null;
                fadeImageB = null;
                return;
            case 22:
                headerBackground = null;
                return;
            case 30:
                bannerImage = null;
                bannerText = null;
                return;
            case 31:
                releasePlayer();
                comboCount = 0;
                rankBadge = null;
                arrowImage = null;
                background3 = null;
                bossNameImage = null;
                bossHpImage = null;
                bossBoxImage = null;
                backdrop = null;
                barSprite = null;
                background = null;
                fightIconLeft = null;
                fightIconRight = null;
                affordableFrame = null;
                lockedIcon = null;
                skyStrip = null;
                cloudBig = null;
                cloudSmall = null;
                townBamboo2Image = null;
                bush = null;
                gate = null;
                statue = null;
                signPost = null;
                grassTile = null;
                dirtTile = null;
                flag = null;
                torch = null;
                lantern = null;
                townClothesImage = null;
                treeBackImage = null;
                fenceTile = null;
                rockTile = null;
                groundTile = null;
                cloudImage2 = null;
                banner2 = null;
                farLayer = null;
                nearLayer = null;
                pillar = null;
                stump = null;
                backdrop2 = null;
                rock = null;
                cliff = null;
                bird = null;


                precipiceJossImage = null;
                backdropA = null;
                precipiceHillImage = null;
                precipiceJossImage = null;
                hillsBack = null;
                hillFront = null;


                // Each of the player objects i, j, k_2, l and p_2 has e() called before its
                // reference is nulled. A second type 31 release without a new load would throw on
                // these nulls.
                player.i.e();
                player.i = null;
                cloudsFront = null;
                cloudsBack = null;
                cloudsMiddle = null;


                player.j.e();
                player.j = null;

                player.k_2.e();
                player.k_2 = null;

                player.l.e();
                player.l = null;

                player.p_2.e();
                player.p_2 = null;

                criticalEffectBackImage = null;
                hitTextImage = null;
                burstSprite = null;
                bigNumberImage = null;
                effectSprite = null;
                cursorImage = null;
                sparkleImage = null;

                hitEffectBackImage = null;

                dialog.c();
                dialog = null;

                costImage = null;


                for (int i = 0; i < player.o.length; i++) {
                    player.o[i].e();
                    player.o[i] = null;
                }

                for (int i = 0; i < player.q.length; i++) {
                    player.q[i].e();
                    player.q[i] = null;
                }

                // The r and s arrays are walked only when the matching counts c and d are
                // positive, and only then set to null themselves. The o and q arrays keep their
                // length, with every element nulled.
                if (player.c > 0) {
                    for (int i = 0; i < player.r.length; i++) {
                        player.r[i].e();
                        player.r[i] = null;
                    }
                    player.r = null;
                }

                if (player.d > 0) {
                    for (int i = 0; i < player.s.length; i++) {
                        player.s[i].e();
                        player.s[i] = null;
                    }
                    player.s = null;
                }

                // The town scene 127 owns the m array, and every other scene owns n_2. Only the
                // array that belongs to the current scene is released.
                switch (GameState.h) {
                    case 127:
                        for (int i = 0; i < player.m.length; i++) {
                            player.m[i].e();
                            player.m[i] = null;
                        }
                        break;
                    default:
                        for (int i = 0; i < player.n_2.length; i++) {
                            player.n_2[i].e();
                            player.n_2[i] = null;
                        }
                        break;
                }


                for (int i = 0; i < hudSlots.length; i++) {
                    hudSlots[i].a();
                    hudSlots[i] = null;
                }
                // hudSlots is static, so clearing it here drops the slots for every GameScreen
                // instance.
                hudSlots = null;
                GameState.g.g();

                return;
            case 32:
                extraImageE = null;
                extraImageF = null;
                headerBackground = null;
                iconImageI = null;
                avatarImage = null;
                iconImageB = null;
                iconImageC = null;
                iconImageF = null;
                cursorImage2 = null;
                cursorIcon = null;

                effectImageA = null;
                categoryActiveImage = null;
                categoryInactiveImage = null;
                effectImageE = null;
                extraImageH = null;
                arrowImage2 = null;
                checkImage = null;

                effectImageB = null;
                elseNumberGreenImage = null;
                elseNumberRedImage = null;
                extraImageA = null;
                extraImageB = null;


                // The selection is reset before buttonGrid is torn down, while the grid is still
                // filled in.
                resetSelection();

                // Every cell must be non-null. g() is called on each cell before the cell is
                // nulled, and then the whole grid is dropped.
                for (int i = 0; i < buttonGrid.length; i++) {
                    for (int j = 0; j < buttonGrid[i].length; j++) {
                        buttonGrid[i][j].g();
                        buttonGrid[i][j] = null;
                    }
                }

                buttonGrid = null;
                cellRequirements = null;

                return;
            case 33:
                imageK = null;
                imageL = null;
                return;
            case 35:
                effectImageA = null;
                categoryActiveImage = null;
                categoryInactiveImage = null;
                effectImageE = null;

                headerBackground = null;

                iconImageD = null;
                iconImageE = null;
                arrowImage3 = null;
                buyBsImage = null;
                checkImage = null;
                cursorImage2 = null;
                return;
            case 51:
                clearImage = null;
                return;
            case 126:
                finalImage = null;
                // finalGuide must exist here; it is nulled after g(), so a second type 126 release
                // throws.
                finalGuide.g();
                finalGuide = null;
                return;
        }
    }

    private void loadPetalEffects(byte type) {
        switch (type) {
            case 2:
            case 4:
                backImage = loadImage("res_cg", "pariticle_petal_big");
                cloudsFront = new CloudLayer((byte) 6, false);
                cloudsFront.a(backImage, 8);
                // The layer's area reaches 50 pixels past every screen edge, so petals can enter
                // and leave out of sight.
                cloudsFront.a(-50, -50, Screen.f + 100, Screen.g + 100, 0);
                cloudsFront.a(100, 15, 1, 1000000, 25, 0, 0, 6463166);
                cloudsFront.a(5);
                // The five rows are each one ninth of the screen height tall and start at 2/9,
                // 3/9, 4/9, 5/9 and 6/9 down the screen. With a height of 320, each row is 35 tall
                // and they start at 70, 105, 140, 175 and 210; the integer division drops the
                // remainder. The second-to-last argument is the row's drift, and it differs from
                // row to row.
                cloudsFront.a(0, 0, Screen.g / 3 / 3 << 1, Screen.f, Screen.g / 3 / 3, -3, 7);
                cloudsFront.a(1, 0, Screen.g / 3 / 3 * 3, Screen.f, Screen.g / 3 / 3, -1, 7);
                cloudsFront.a(2, 0, Screen.g / 3 / 3 << 2, Screen.f, Screen.g / 3 / 3, 1, 7);
                cloudsFront.a(3, 0, Screen.g / 3 / 3 * 5, Screen.f, Screen.g / 3 / 3, -2, 7);
                cloudsFront.a(4, 0, Screen.g / 3 / 3 * 6, Screen.f, Screen.g / 3 / 3, -4, 7);
                cloudsMiddle = new CloudLayer((byte) 7, false);
                cloudsMiddle.a(backImage, 8);
                cloudsMiddle.a(-50, -50, Screen.f + 100, Screen.g + 100, 0);
                cloudsMiddle.a(100, 15, 1, 1000000, 25, 0, 0, 6463166);
                cloudsMiddle.a(5);
                cloudsMiddle.a(0, 0, Screen.g / 3 / 3 << 1, Screen.f, Screen.g / 3 / 3, -2, 6);
                cloudsMiddle.a(1, 0, Screen.g / 3 / 3 * 3, Screen.f, Screen.g / 3 / 3, -3, 6);
                cloudsMiddle.a(2, 0, Screen.g / 3 / 3 << 2, Screen.f, Screen.g / 3 / 3, -4, 6);
                cloudsMiddle.a(3, 0, Screen.g / 3 / 3 * 5, Screen.f, Screen.g / 3 / 3, -5, 6);
                cloudsMiddle.a(4, 0, Screen.g / 3 / 3 * 6, Screen.f, Screen.g / 3 / 3, -6, 6);
                cloudsBack = new CloudLayer((byte) 8, false);
                cloudsBack.a(backImage, 8);
                cloudsBack.a(-50, -50, Screen.f + 100, Screen.g + 100, 0);
                cloudsBack.a(100, 15, 1, 1000000, 25, 0, 0, 6463166);
                cloudsBack.a(5);
                cloudsBack.a(0, 0, Screen.g / 3 / 3 << 1, Screen.f, Screen.g / 3 / 3, -2, 4);
                cloudsBack.a(1, 0, Screen.g / 3 / 3 * 3, Screen.f, Screen.g / 3 / 3, -2, 4);
                cloudsBack.a(2, 0, Screen.g / 3 / 3 << 2, Screen.f, Screen.g / 3 / 3, -4, 4);
                cloudsBack.a(3, 0, Screen.g / 3 / 3 * 5, Screen.f, Screen.g / 3 / 3, -3, 4);
                cloudsBack.a(4, 0, Screen.g / 3 / 3 * 6, Screen.f, Screen.g / 3 / 3, -2, 4);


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
            player.A = false;

            levels = new byte[3][][];
            levels[0] = new byte[6][1];
            levels[1] = new byte[5][1];
            levels[2] = new byte[6][1];


            cursorTick = 0;

            menu.a(false);

            dialog = new Actor2(player);

            rankBadge = loadImage("res_ui", "ui_auto");
            backdrop = loadImage("res_hero", "hero_head");
            costImage = loadImage("res_proper", "else_number_system");
            bigNumberImage = loadImage("res_ui", "ui_num_big");
            effectSprite = loadImage("res_ui", "ui_num_hit");
            burstSprite = loadImage("res_ui", "ui_num_critical");
            hitTextImage = loadImage("res_ui", "ui_text_hit");
            cursorImage = loadImage("res_ui", "ui_number_money");
            sparkleImage = loadImage("res_ui", "ui_money");
            barSprite = loadImage("res_ui", "ui_game_hp");
            background = loadImage("res_ui", "ui_game_hp_number");
            arrowImage = loadImage("res_ui", "npc_dialogue");
            background3 = loadImage("res_ui", "quest_tips");


            fightIconLeft = loadImage("res_ui", "ui_fight_icon_l");
            fightIconRight = loadImage("res_ui", "ui_fight_icon_r");

            affordableFrame = loadImage("res_proper", "jm_skill_icon");
            lockedIcon = loadImage("res_proper", "jm_skill_icon_black");
            hitEffectBackImage = loadImage("res_ui", "eff_hit_back");
            criticalEffectBackImage = loadImage("res_effect", "eff_critical_back");

            player.ak();
            // Seventy slots are created, and only the indexes listed below are given an id.
            // Release type 31 walks every slot, so each slot must be non-null when that runs.
            hudSlots = new cursorSlot[70];
            for (int i = 0; i < hudSlots.length; i++) {
                hudSlots[i] = new cursorSlot();
            }
            hudSlots[47].a(47);
            hudSlots[6].a(6);
            hudSlots[45].a(45);
            hudSlots[46].a(46);

            hudSlots[4].a(4);
            hudSlots[5].a(5);
            hudSlots[36].a(36);
            hudSlots[50].a(50);
            // Slot 40 is set up only for scene 126.
            switch (GameState.h) {
                case 126:
                    hudSlots[40].a(40);
                    break;
            }


            player.a();
            switch (GameState.h) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    treeBackImage = loadImage("res_map_shulin", "map_tree1_back");
                    fenceTile = loadImage("res_map_shulin", "map_tree1_front");
                    rockTile = loadImage("res_map_shulin", "map_tree1_front_top");
                    groundTile = loadImage("res_map_shulin", "map_tree1_grass1");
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
                    backdropA = loadImage("res_map_duantianya", "map_duantianya_back");
                    precipiceHillImage = loadImage("res_map_yougu", "map_precipice_hill");
                    precipiceJossImage = loadImage("res_map_yougu", "map_precipice_joss");
                    break;
                case 25:
                // Scenes 25 and 126 fall through into case 20, so they also get the boss HUD
                // images on top of the cliff-top layers.
                case 126:
                    cloudImage2 = loadImage("res_map_duantianya", "map_duantianya_cloud");
                    banner2 = loadImage("res_map_duantianya", "map_duantianya_hill");
                    farLayer = loadImage("res_map_duantianya", "map_duantianya_sky1");
                    nearLayer = loadImage("res_map_duantianya", "map_duantianya_sky2");
                    pillar = loadImage("res_map_duantianya", "map_duantianya_stone");
                    stump = loadImage("res_map_duantianya", "map_duantianya_tree");
                case 20:
                    bossHpImage = loadImage("res_role_boss", "boss_hp");
                    bossBoxImage = loadImage("res_role_boss", "boss_box");
                    bossNameImage = loadImage("res_role_boss", "boss_name");
                    break;
                case 21:
                case 22:
                case 23:
                case 24:
                    backdrop2 = loadImage("res_map_duantianya", "map_duantianya_back");
                    groundTile = loadImage("res_map_shulin", "map_tree1_grass1");
                    pillar = loadImage("res_map_duantianya", "map_duantianya_stone");
                    rock = loadImage("res_map_duantianya", "map_duantianya_stone2");
                    cliff = loadImage("res_map_duantianya", "map_duantianya_hill2");
                    bird = loadImage("res_map_duantianya", "map_duantianya_tree2");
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
                    hillsBack = loadImage("res_map_shanzhai", "map_shanzhai_back");
                    hillFront = loadImage("res_map_shanzhai", "map_shanzhai_tower");
                    break;
                case 127:
                    // The archive stream is opened before the town images are read and handed back
                    // to the loader after them. Every loadImage call for this town must stay
                    // between the open and the close.
                    dataInputStream = resourceLoader.a("res_map_cunzhuang.bmi");
                    bush = loadImage("res_map_cunzhuang", "map_town_bamboo1");
                    townBamboo2Image = loadImage("res_map_cunzhuang", "map_town_bamboo2");
                    cloudSmall = loadImage("res_map_cunzhuang", "map_town_bamboo3");
                    cloudBig = loadImage("res_map_cunzhuang", "map_town_bamboo4");
                    townClothesImage = loadImage("res_map_cunzhuang", "map_town_clothes");
                    flag = loadImage("res_map_cunzhuang", "map_town_exit");
                    dirtTile = loadImage("res_map_cunzhuang", "map_town_gross1");
                    grassTile = loadImage("res_map_cunzhuang", "map_town_gross2");
                    gate = loadImage("res_map_cunzhuang", "map_town_house1");
                    statue = loadImage("res_map_cunzhuang", "map_town_house2");
                    torch = loadImage("res_map_cunzhuang", "map_town_mow");
                    lantern = loadImage("res_map_cunzhuang", "map_town_rall");
                    skyStrip = loadImage("res_map_cunzhuang", "map_town_sky");
                    signPost = loadImage("res_map_cunzhuang", "map_town_well");
                    resourceLoader.a(dataInputStream);
                    player.a((byte) 127, true);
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
        input.f();
        // In scene 126, once the menu is idle, the four objects get their 1092 call together. This
        // happens only when equipment slots 3 to 7 are all free, i.h_3 is at least 1980, i.f()
        // holds, j, k_2 and l all return false from g(), and i.Q is 0 or 1. The call takes its
        // position from player.i.
        if (GameState.h == 126 && !menu.a()) {
            boolean allEquipSlotsFree = true;
            for (int equipSlotIndex = 3; equipSlotIndex < 8; equipSlotIndex++) {
                if (player.n_2[equipSlotIndex].g()) {
                    allEquipSlotsFree = false;
                }
            }
            if (allEquipSlotsFree && player.i.h_3 >= 1980 && player.i.f() && !player.j.g() && !player.k_2.g() && !player.l.g() && (player.i.Q == 0 || player.i.Q == 1)) {
                player.i.a();
                player.i.a(1092, player.i.b, player.i.c, player.i.d);
                player.j.a();
                player.j.a(1092, player.i.b, player.i.c, player.i.d);
                player.k_2.a();
                player.k_2.a(1092, player.i.b, player.i.c, player.i.d);
                player.l.a();
                player.l.a(1092, player.i.b, player.i.c, player.i.d);
                menu.a(true, 1);
            }
        }
        player.L++;
        // The town dialogue plays only once. H[0] is set before the scene is shown, so later
        // frames skip it.
        if (!player.H[0] && GameState.h == 127) {
            player.H[0] = true;
            showScene("/dialogue/d_town.ugt", (byte) -1, 7);
        }
        painter.a((byte) 9);
        painter.a((byte) 10);
        player.b();
        dialog.a();
        effects.a();
        // The cooldowns tick down and the low-value banner checks run only when neither ad() nor
        // af() holds, so both pause together. The counters stop at 0 and never go below it.
        if (!player.ad() && !player.af()) {
            GameScreen gameScreen = this;
            if (gameScreen.cooldownA > 0) {
                --gameScreen.cooldownA;
            }
            if (gameScreen.cooldownB > 0) {
                --gameScreen.cooldownB;
            }
            if (gameScreen.cooldownC > 0) {
                --gameScreen.cooldownC;
            }
            if (gameScreen.cooldownD > 0) {
                --gameScreen.cooldownD;
            }
            {
                player.L();
                if (banner >= 0) {
                    switch (banner) {
                        case 0:
                        case 1:
                        case 2:
                            // Banners 0 to 2 fire when i.j falls under one fifth of i.l. For
                            // example, with l at 500 the banner fires once j drops below 100.
                            // Banners 3 to 5 compare k_3 against m in the same way.
                            if (player.i.j < player.i.l / 5) {
                                dialog.j(banner);
                            }
                            break;
                        case 3:
                        case 4:
                        case 5:
                            if (player.i.k_3 < player.i.m / 5) {
                                dialog.j(banner);
                            }
                            break;
                    }
                }
            }
        }
        if (!loading && !player.af()) {
            menu.d();
        }
        if (GameState.e()) {
            // On each qualifying frame, every idle m entry has a 3 in 100 chance to get action 23.
            // Only entry 0 marks autoItemUsed.
            if (StringUtil.a(100) < 3 && player.m[1].Q == 0) {
                player.m[1].d((byte) 23);
            }
            if (StringUtil.a(100) < 3 && player.m[2].Q == 0) {
                player.m[2].d((byte) 23);
            }

            if (StringUtil.a(100) < 3 && player.m[3].Q == 0) {
                player.m[3].d((byte) 23);
            }

            if (StringUtil.a(100) < 3 && player.m[4].Q == 0) {
                player.m[4].d((byte) 23);
            }
            if (StringUtil.a(100) < 3 && player.m[0].Q == 0) {
                player.m[0].d((byte) 23);
                autoItemUsed = true;
            }
            if (player.R()) {
                // Action 24 is taken at most once while R() holds. autoItemUsed clears only when
                // R() turns false. The 100-in-100 roll always passes, so only m[1].Q decides.
                if (!autoItemUsed) {
                    switch (player.S()) {
                        case 1:
                            if (StringUtil.a(100) < 100 && player.m[1].Q == 0) {
                                player.m[1].d((byte) 24);
                                autoItemUsed = true;
                            }
                            break;
                    }
                }
            } else {
                autoItemUsed = false;
            }
        }


        // The z request is handled once: F(0) runs, z is cleared, and A is set.
        if (player.z) {
            player.F(0);
            player.z = false;
            player.A = true;
        }

    }

    /**
     * Starts a fade. It sets loading, which keeps updateFrame from calling menu.d() until the fade
     * clears it. fadeStep restarts at 0 on every call, so calling this during a running fade
     * starts that fade over.
     */
    public final void startTransition(byte type, byte mode, int delay) {
        loading = true;
        fadeActive = true;
        this.delay = delay;
        fadeType = type;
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
        fillTranslucentRect(graphics, 0, 0, Screen.f, Screen.g, alpha, 0);
    }
}
