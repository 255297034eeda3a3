import _Project.ui.widget.PanelFrame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    public static byte mode;
    public boolean loading;
    public GameState player;
    public System_Actor3 effects;
    public Quest background2;
    public Actor2 dialog;
    public CutsceneRunner menu;
    private ListView listHandler;
    private View primaryView;
    private View secondaryView;

    private boolean fadeActive;
    private int fadeStep;
    private int fadeLength;
    private int delay;
    private byte fadeType;
    private byte fadeMode;

    private int blinkTick;
    private int animStage;
    private int animStep;
    private int animOffset;
    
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

    private Image bottomBarBackImage;
    private Image bottomBarFrameImage;
    public Image loadingImage;
    
    private Image bannerImage;
    private String bannerText;

    private Image imageK;
    private Image imageL;
    private int menuState;
    
    private Image imageM;
    private Image imageN;
    public TreasureScreen input;

    private Animation aboutGuide;
    private Animation helpGuide;
    private Animation messageBox;
    public boolean autoFight;

    private boolean musicOn = false;
    private boolean showLevels = true;
    private boolean musicEnabled = true;
    private byte optionIndex;
    private int e_pIndex;
    public Painter painter;

    private Image clearImage;
    private int countdown;

    public static int energyWarnTimer;
    public static int comboCount;
    public static int counter;

    public final void render(Graphics canvas) {
        canvas.setColor(0);
        canvas.fillRect(0, 0, Screen.clipWidth, Screen.clipHeight);

        // paused: only the resume hint is shown
        if (autoFight) {
            Painter.drawText(canvas, "Tạm dừng, ấn phím 5 để tiếp tục", Screen.screenWidth / 2, (Screen.screenHeight / 2) - (Screen.lineHeight / 2), 0xFFBA00, 17);
            return;
        }

        // Most states draw their own full frame here. The HUD, the save notice and the transition
        // overlay are drawn afterwards, on top of it.
        switch (GameState.currentState) {

            case 1:
                Painter.drawImage(canvas, imageN, Screen.screenWidth / 2 - imageN.getWidth() / 2, Screen.screenHeight / 2 - imageN.getHeight());
                Painter.drawImageRegion(canvas, imageM, 0, Screen.screenHeight - 19, 0, 0, 37, 19);
                Painter.drawImageRegion(canvas, imageM, Screen.screenWidth - 37, Screen.screenHeight - 19, 37, 0, 37, 19);
                break;

            case 2:
                paintIntro(canvas);
                break;
            case 3:
                // intro scenes: each one fades in, plays and fades out
                Painter.fillRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
                switch (animStage) {
                    case 0:
                        menuPanelA.draw(canvas);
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
                        menuPanelA.draw(canvas);
                        // Stages 1, 6, 9, 12, 15 and 18 advance no stage here. The change to the
                        // next fade-out stage must come from elsewhere, for example input
                        // handling.
                        break;

                    case 2:
                        menuPanelA.draw(canvas);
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
                                Painter.drawImage(canvas, imageA, 0, Screen.screenHeight - 140 - imageA.getHeight() + (animOffset / 2));
                                drawTopBand(canvas, 20);
                                drawBottomBand(canvas, 135);
                                menuPanelB.draw(canvas);
                                fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 189, 0);
                                break;
                            case 6:
                                Painter.drawImage(canvas, imageA, 0, Screen.screenHeight - 140 - imageA.getHeight() + (animOffset / 2));
                                drawTopBand(canvas, 20);
                                drawBottomBand(canvas, 135);
                                menuPanelB.draw(canvas);
                                fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 126, 0);
                                break;
                            case 7:
                                Painter.drawImage(canvas, imageA, 0, Screen.screenHeight - 140 - imageA.getHeight() + (animOffset / 2));
                                drawTopBand(canvas, 20);
                                drawBottomBand(canvas, 135);
                                menuPanelB.draw(canvas);
                                fillTranslucentRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 63, 0);
                                break;
                            default:
                                Painter.drawImage(canvas, imageA, 0, Screen.screenHeight - 140 - imageA.getHeight() + (animOffset / 2));
                                drawTopBand(canvas, 20);
                                drawBottomBand(canvas, 135);
                                menuPanelB.draw(canvas);
                                break;
                        }
                        animStep++;
                        animOffset++;
                        // animOffset is capped at 100, which limits the vertical drift of imageA
                        // to animOffset / 2 = 50 pixels.
                        if (animOffset > 100) {
                            animOffset = 100;
                        }
                        break;
                    }
                    case 4:
                        Painter.drawImage(canvas, imageA, 0, Screen.screenHeight - 140 - imageA.getHeight() + (animOffset / 2));
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        menuPanelB.draw(canvas);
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
                        Painter.drawImage(canvas, imageB, -8 - (animOffset << 1), 30);
                        drawTopBand(canvas, 30);
                        drawBottomBand(canvas, 145);
                        menuPanelC.draw(canvas);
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
                        Painter.drawImage(canvas, imageB, -8 - (animOffset << 1), 30);
                        drawTopBand(canvas, 30);
                        drawBottomBand(canvas, 145);
                        menuPanelC.draw(canvas);
                        // The slide stops at animOffset 52, or x = -8 - 104 = -112.
                        if (animOffset < 52) {
                            animOffset++;
                            animStep++;
                        }
                        break;
                    case 7:
                        Painter.drawImage(canvas, imageB, -8 - (animOffset << 1), 30);
                        drawTopBand(canvas, 30);
                        drawBottomBand(canvas, 145);
                        menuPanelC.draw(canvas);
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
                        Painter.drawImage(canvas, imageC, 0, 20);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        menuPanelD.draw(canvas);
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
                        Painter.drawImage(canvas, imageC, 0, 20);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        menuPanelD.draw(canvas);
                        // The count is capped at 10, and counting stops only once the panel has
                        // finished and the cap is reached.
                        if (!(menuPanelD.isFinished() && animStep == 10)) {
                            animStep++;
                            if (animStep > 10) {
                                animStep = 10;
                            }
                            animOffset++;
                        }
                        break;
                    case 10: {
                        Painter.drawImage(canvas, imageC, 0, 20);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        menuPanelD.draw(canvas);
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
                        // animOffset % 2 makes imageD jitter by one pixel on alternate frames.
                        Painter.drawImage(canvas, imageD, 0, 30 + (animOffset % 2));
                        drawTopBand(canvas, 30);
                        drawBottomBand(canvas, 145);
                        menuPanelE.draw(canvas);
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
                        Painter.drawImage(canvas, imageD, 0, 30 + (animOffset % 2));
                        drawTopBand(canvas, 30);
                        drawBottomBand(canvas, 145);
                        menuPanelE.draw(canvas);
                        // Counting stops once animStep passes 10, at 11.
                        if (animStep <= 10) {
                            animOffset++;
                            animStep++;
                        }
                        break;
                    case 13:
                        Painter.drawImage(canvas, imageD, 0, 30 + (animOffset % 2));
                        drawTopBand(canvas, 30);
                        drawBottomBand(canvas, 145);
                        menuPanelE.draw(canvas);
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
                        Painter.drawImage(canvas, imageE, Screen.screenWidth / 2 - imageE.getWidth() / 2, 20 - animOffset);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        menuPanelF.draw(canvas);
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
                        Painter.drawImage(canvas, imageE, Screen.screenWidth / 2 - imageE.getWidth() / 2, 20 - animOffset);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        menuPanelF.draw(canvas);
                        // The rise of imageE is capped at 70 pixels. Both parts of the test are
                        // needed: without the "+ 1 <= 70" check, an unfinished panel would let
                        // animOffset keep growing past 70.
                        if ((!menuPanelF.isFinished() || animOffset != 70) && animOffset + 1 <= 70) {
                            animOffset++;
                            animStep++;
                        }
                        break;
                    case 16:
                        Painter.drawImage(canvas, imageE, Screen.screenWidth / 2 - imageE.getWidth() / 2, 20 - animOffset);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        menuPanelF.draw(canvas);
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
                        Painter.drawImage(canvas, imageF, Screen.screenWidth / 2 - imageF.getWidth() / 2, 20 - animOffset);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        menuPanelG.draw(canvas);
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
                        Painter.drawImage(canvas, imageF, Screen.screenWidth / 2 - imageF.getWidth() / 2, 20 - animOffset);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        menuPanelG.draw(canvas);
                        // Like stage 15, the count stops at 130. It is also capped at 130 while
                        // menuPanelG is still running.
                        if ((!menuPanelG.isFinished() || animStep != 130) && (animStep + 1) <= 130) {
                            animOffset++;
                            animStep++;
                        }
                        break;
                    case 19:
                        Painter.drawImage(canvas, imageF, Screen.screenWidth / 2 - imageF.getWidth() / 2, 20 - animOffset);
                        drawTopBand(canvas, 20);
                        drawBottomBand(canvas, 135);
                        menuPanelG.draw(canvas);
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
                            GameState.pendingState = 127;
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

                paintProgressBar(canvas);
                break;

            case 5:

                drawPanelFrame(canvas, 0, 0, Screen.screenWidth, 22, true, 0xF8F0D8);
                Painter.drawText(canvas, "Liên quan", Screen.screenWidth / 2, 11 - (Screen.lineHeight / 2), 0xFF0000, 0, 17);

                drawPanelFrame(canvas, 0, 22, Screen.screenWidth, Screen.screenHeight - 22, true, 0xF8F0D8);
                Painter.drawImageRegion(canvas, loadingImage, Screen.screenWidth - 14 - 4, (Screen.screenHeight - loadingImage.getHeight()) - 5, 14, 0, 14, 15);
                aboutGuide.draw(canvas);
                break;

            case 6:
                drawPanelFrame(canvas, 0, 0, Screen.screenWidth, 22, true, 0xF8F0D8);
                Painter.drawText(canvas, "Trợ giúp", Screen.screenWidth / 2, 11 - (Screen.lineHeight / 2), 0xFF0000, 0, 17);
                drawPanelFrame(canvas, 0, 22, Screen.screenWidth, Screen.screenHeight - 22, true, 0xF8F0D8);
                Painter.drawImageRegion(canvas, loadingImage, Screen.screenWidth - 14 - 4, (Screen.screenHeight - loadingImage.getHeight()) - 5, 14, 0, 14, 15);
                helpGuide.draw(canvas);
                break;

            case 7:
                drawPanelFrame(canvas, 0, 0, Screen.screenWidth, 30, true, 0xF8F0D8);

                Painter.drawText(canvas, "Thiết lập", Screen.screenWidth / 2, 15 - (Screen.lineHeight / 2), 0xFF0000, 0, 17);

                {
                    drawPanelFrame(canvas, 0, 30, Screen.screenWidth, Screen.screenHeight - 30, true, 0xF8F0D8);

                    String musicStr = musicOn ? "Bật" : "Đóng";
                    String honorStr = musicEnabled ? "Hiển thị" : "Che dấu";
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
                    Painter.drawImageRegion(canvas, loadingImage,Screen.screenWidth - 14 - 4, (Screen.screenHeight - loadingImage.getHeight()) - 5, 14, 0, 14, 15);
                }
                break;

            case 8:
                Painter.fillRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
                Painter.drawText(canvas, "Đọc tiến độ 1", Screen.screenWidth / 2, Screen.screenHeight / 2 - Screen.lineHeight - Screen.lineHeight / 2, 0xFFFFFF, 17);
                Painter.drawText(canvas, "Đọc tiến độ 2", Screen.screenWidth / 2, Screen.screenHeight / 2 + Screen.lineHeight - Screen.lineHeight / 2, 0xFFFFFF, 17);
                break;

            case 9:
                Painter.drawImage(canvas, bottomBarBackImage, Screen.screenWidth / 2 - bottomBarBackImage.getWidth() / 2, Screen.screenHeight / 2 - bottomBarBackImage.getHeight());
                Painter.drawImageRegion(canvas, bottomBarFrameImage, 0, Screen.screenHeight - 19, 0, 0, bottomBarFrameImage.getWidth() >> 1, 19);
                Painter.drawImageRegion(canvas, bottomBarFrameImage, Screen.screenWidth - (bottomBarFrameImage.getWidth() >> 1), Screen.screenHeight - 19, bottomBarFrameImage.getWidth() >> 1, 0, bottomBarFrameImage.getWidth() >> 1, 19);
                break;

            case 10:
            	updateFrame();
                paintScene(canvas);
                drawMenuList(canvas);
                break;

            case 11:
            	updateFrame();
                paintScene(canvas);
                PanelFrame.drawPanel(canvas, 32, 56, 176, 183, true, 0xF8F0D8);
                PanelFrame.drawPanel(canvas, 32, 239, 176, 25, true, 0xF8F0D8);
                Painter.drawImageRegion(canvas, loadingImage, 37, 259 - loadingImage.getHeight(), 0, 0, 14, 15);
                Painter.drawImageRegion(canvas, loadingImage, 203 - loadingImage.getWidth() / 2, 259 - loadingImage.getHeight(), 14, 0, 14, 15);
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
                Painter.drawImageRegion(canvas, loadingImage, Screen.screenWidth - 14 - 4, (Screen.screenHeight - loadingImage.getHeight()) - 5, 14, 0, 14, 15);
                break;

            case 30:
                Painter.fillRect(canvas, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
                Painter.drawImage(canvas, bannerImage, 0, 0);
                Painter.drawText(canvas, bannerText, Screen.screenWidth / 2, Screen.screenHeight - Screen.lineHeight, 0xFFFFFF, 17);
                // finishBanner runs only once no transition is in progress, so the banner stays up
                // under the fade.
                if (!loading) {
                    finishBanner();
                }
                break;

            case 33:
                updateFrame();
                paintScene(canvas);
                drawPanelFrame(canvas, Screen.screenWidth / 2 - 176 / 2, Screen.screenHeight / 2 - 208 / 2, 176, 208, true, 0xF8F0D8);

                // imageK is split into seven rows of equal height. The cursor imageL is centred on
                // row menuState and shifted down a further menuState pixels.
                Painter.drawImage(canvas, imageL,
                        Screen.screenWidth / 2 - (imageL.getWidth()) / 2 + (6),
                        Screen.screenHeight / 2 - imageK.getHeight() / 2 +
                                ((menuState * imageK.getHeight() / 7)
                                        + (imageK.getHeight() / 7) / 2 - imageL.getHeight() / 2) +
                                menuState);
                // Lớp mờ đè lên
                Painter.drawImageRegion(canvas, imageK, Screen.screenWidth / 2 - imageK.getWidth() / 4, Screen.screenHeight / 2 - imageK.getHeight() / 2,
                    0, 0, imageK.getWidth() / 2, imageK.getHeight() - (imageK.getHeight() / 7));

                // Lớp rõ đè lên
                Painter.drawImageRegion(canvas, imageK, Screen.screenWidth / 2 - imageK.getWidth() / 4, Screen.screenHeight / 2 - imageK.getHeight() / 2 + (menuState * imageK.getHeight() / 7),
                    0 + (imageK.getWidth() / 2),
                    0 + (menuState * imageK.getHeight() / 7),
                    imageK.getWidth() / 2, imageK.getHeight() / 7);
                Painter.drawImageRegion(canvas, loadingImage, Screen.screenWidth / 2 - 176 / 2 + 4, Screen.screenHeight / 2 + 208 / 2 - loadingImage.getHeight() - 5, 0, 0, 14, 15);
                Painter.drawImageRegion(canvas, loadingImage, Screen.screenWidth / 2 + 176 / 2 - 14 - 4, Screen.screenHeight / 2 + 208 / 2 - loadingImage.getHeight() - 5, 14, 0, 14, 15);

                break;
            case 35:
            	drawMainMenu(canvas);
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
                e_pIndex++;
                // The clear image stays up for more than 30 frames and until the player is no
                // longer busy. Then state 127 is requested and a transition to state 30 begins.
                if (!(e_pIndex <= 30 || player.isBusy())) {
                    player.requestState((byte) 127, true);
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

        background2.drawHud(canvas);
        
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
                                    switch (GameState.pendingState) {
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
                                    player.requestState((byte) 127, true);
                                    releaseImages(GameState.currentState);
                                    break;
                                case 126:
                                    releaseImages((byte) 126);
                                    break;
                            }
                            // A fadeType of 100 performs only the fade and release and enters no
                            // new state here.
                            switch (fadeType) {
                                case 100:
                                    break;
                                default:
                                    enterState(fadeType);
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
}
