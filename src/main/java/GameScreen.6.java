import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    public GameState player;
    public Quest background2;
    public EquipmentSet effects;
    public CutsceneRunner menu;
    public boolean isActive = false;
    public static byte mode;
    public Painter painter;
    public TreasureScreen input;
    private CloudLayer mainPanel;
    private CloudLayer secondPanel;
    private CloudLayer thirdPanel;
    private int mainSpawnDelay;
    private int secondSpawnDelay;
    private int coverIndex;
    private int coverPhase;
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
    private int blinkTick = 0;
    private int promptBlinkCounter = 0;
    private Image coverBackImage;
    private Image coverCmdImage;
    private Image coverArrowImage;
    private int hasBaseFlag = 0;
    private int progressKnobOffset = 0;
    public static int sceneTick = 0;

    // Intro sequence: coverIndex selects the stage, coverPhase counts frames within it.
    private void paintIntro(Graphics graphics) {
        // Each frame first clears the whole screen to black. The first switch spawns particles for
        // stages 0 to 2 and 4. Stage 3 never spawns, so its layers only show particles that
        // already exist. The second switch draws the current stage and advances coverPhase.
        Painter.fillRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        switch (coverIndex) {
            case 0:
            case 1:
            case 2:
                // The main layer spawns once every five frames: the counter runs 0 to 4 and spawns
                // when it passes 3, then resets.
                if (mainSpawnDelay > 3) {
                    mainPanel.spawn(GameCanvas.screenWidth / 2 - 25 + StringUtil.random(100), GameCanvas.screenHeight / 4, 25 + StringUtil.random(10));
                    mainSpawnDelay = 0;
                } else {
                    mainSpawnDelay++;
                }
                // With a threshold of 0 the second layer spawns every other frame. The third layer
                // below spawns two particles on every frame.
                if (secondSpawnDelay > 0) {
                    secondPanel.spawn(GameCanvas.screenWidth / 2 - 100 + StringUtil.random(250), GameCanvas.screenHeight / 4 - 10 + StringUtil.random(25), 70 + StringUtil.random(15));
                    secondSpawnDelay = 0;
                } else {
                    secondSpawnDelay++;
                }
                for (int i = 0; i < 2; i++) {
                    thirdPanel.spawn(GameCanvas.screenWidth / 2 - 100 + StringUtil.random(250), GameCanvas.screenHeight / 3 - 10 + StringUtil.random(150), 10 + StringUtil.random(5));
                }
                break;
            // This is the same spawning as stages 0 to 2, but with fixed y bases of 40 and 30 in
            // place of screen fractions. It matches the spawning in drawProgressBar.
            case 4:
                if (mainSpawnDelay > 3) {
                    mainPanel.spawn(GameCanvas.screenWidth / 2 - 25 + StringUtil.random(100), 40, 25 + StringUtil.random(10));
                    mainSpawnDelay = 0;
                } else {
                    mainSpawnDelay++;
                }
                if (secondSpawnDelay > 0) {
                    secondPanel.spawn(GameCanvas.screenWidth / 2 - 100 + StringUtil.random(250), 30 + StringUtil.random(25), 70 + StringUtil.random(15));
                    secondSpawnDelay = 0;
                } else {
                    secondSpawnDelay++;
                }
                for (int i = 0; i < 2; i++) {
                    thirdPanel.spawn(GameCanvas.screenWidth / 2 - 100 + StringUtil.random(250), 30 + StringUtil.random(150), 10 + StringUtil.random(5));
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
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 63, 16777215);
                        break;
                    case 1:
                        drawLayers(graphics);
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 126, 16777215);
                        break;
                    case 2:
                        drawLayers(graphics);
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 189, 16777215);
                        break;
                    case 3:
                        drawLayers(graphics);
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 255, 16777215);
                        break;
                    case 4:
                        Painter.drawImage(graphics, dialogueAvatarImage, -33, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueArrowImage, 0, 70);
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 189, 16777215);
                        break;
                    case 5:
                        Painter.drawImage(graphics, dialogueAvatarImage, -33, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueArrowImage, -5, 70);
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 126, 16777215);
                        break;
                    case 6:
                        Painter.drawImage(graphics, dialogueAvatarImage, -32, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueArrowImage, -10, 70);
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 63, 16777215);
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // The avatar creeps right 1 px per frame from -31. The arrow moves left 5
                        // px per frame: phase 7 gives -15 and phase 11 gives -35. From phase 12 it
                        // stays fixed at -45.
                        Painter.drawImage(graphics, dialogueAvatarImage, -31 + (coverPhase - 7), 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueArrowImage, -10 - (coverPhase - 6) * 5, 70);
                        break;
                    case 12:
                        Painter.drawImage(graphics, dialogueAvatarImage, -31 + (coverPhase - 7), 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueArrowImage, -45, 70);
                        // The button fades in over phases 12 and 13 with alpha 90 and 170. The
                        // default branch then holds it at 255 through phase 32.
                        drawImageAlpha(graphics, dialogueButtonImage, 171, 88, 90);
                        break;
                    case 13:
                        Painter.drawImage(graphics, dialogueAvatarImage, -31 + (coverPhase - 7), 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueArrowImage, -45, 70);
                        drawImageAlpha(graphics, dialogueButtonImage, 171, 88, 170);
                        break;
                    case 33:
                        Painter.drawImage(graphics, dialogueAvatarImage, -31 + (coverPhase - 7), 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueArrowImage, -45, 70);
                        drawImageAlpha(graphics, dialogueButtonImage, 171, 88, 255);
                        // Phases 33 to 35 fade to black. Phases 36 to 42 hold solid black. Phase
                        // 43 draws nothing and moves on to stage 2.
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 63, 0);
                        break;
                    case 34:
                        Painter.drawImage(graphics, dialogueAvatarImage, -31 + (coverPhase - 7), 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueArrowImage, -45, 70);
                        drawImageAlpha(graphics, dialogueButtonImage, 171, 88, 255);
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 126, 0);
                        break;
                    case 35:
                        Painter.drawImage(graphics, dialogueAvatarImage, -31 + (coverPhase - 7), 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueArrowImage, -45, 70);
                        drawImageAlpha(graphics, dialogueButtonImage, 171, 88, 255);
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 189, 0);
                        break;
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 255, 0);
                        break;
                    case 43:
                        coverPhase = -1;
                        coverIndex = 2;
                        break;
                    default:
                        Painter.drawImage(graphics, dialogueAvatarImage, -31 + (coverPhase - 7), 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueArrowImage, -45, 70);
                        drawImageAlpha(graphics, dialogueButtonImage, 171, 88, 255);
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
                        Painter.drawImage(graphics, dialogueNameImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueFrameImage, GameCanvas.screenWidth - dialogueFrameImage.getWidth() + coverPhase * 3, 70);
                        // Stage 2 opens by fading in from black (189, 126, 63). The text image
                        // fades in during phases 7 to 9.
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 189, 0);
                        break;
                    case 1:
                        Painter.drawImage(graphics, dialogueNameImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueFrameImage, GameCanvas.screenWidth - dialogueFrameImage.getWidth() + coverPhase * 3, 70);
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 126, 0);
                        break;
                    case 2:
                        Painter.drawImage(graphics, dialogueNameImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueFrameImage, GameCanvas.screenWidth - dialogueFrameImage.getWidth() + coverPhase * 3, 70);
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 63, 0);
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        Painter.drawImage(graphics, dialogueNameImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueFrameImage, GameCanvas.screenWidth - dialogueFrameImage.getWidth() + coverPhase * 3, 70);
                        break;
                    case 7:
                        Painter.drawImage(graphics, dialogueNameImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueFrameImage, GameCanvas.screenWidth - dialogueFrameImage.getWidth() + coverPhase * 3, 70);
                        drawImageAlpha(graphics, dialogueTextImage, 37, 83, 90);
                        break;
                    case 8:
                        Painter.drawImage(graphics, dialogueNameImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueFrameImage, GameCanvas.screenWidth - dialogueFrameImage.getWidth() + coverPhase * 3, 70);
                        drawImageAlpha(graphics, dialogueTextImage, 37, 83, 170);
                        break;
                    case 9:
                        Painter.drawImage(graphics, dialogueNameImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueFrameImage, GameCanvas.screenWidth - dialogueFrameImage.getWidth() + coverPhase * 3, 70);
                        drawImageAlpha(graphics, dialogueTextImage, 37, 83, 255);
                        break;
                    case 27:
                        Painter.drawImage(graphics, dialogueNameImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueFrameImage, GameCanvas.screenWidth - dialogueFrameImage.getWidth() + 27, 70);
                        drawImageAlpha(graphics, dialogueTextImage, 37, 83, 255);
                        // Phases 27 to 30 fade to white.
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 63, 16777215);
                        break;
                    case 28:
                        Painter.drawImage(graphics, dialogueNameImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueFrameImage, GameCanvas.screenWidth - dialogueFrameImage.getWidth() + 27, 70);
                        drawImageAlpha(graphics, dialogueTextImage, 37, 83, 255);
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 126, 16777215);
                        break;
                    case 29:
                        Painter.drawImage(graphics, dialogueNameImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueFrameImage, GameCanvas.screenWidth - dialogueFrameImage.getWidth() + 27, 70);
                        drawImageAlpha(graphics, dialogueTextImage, 37, 83, 255);
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 189, 16777215);
                        break;
                    case 30:
                        Painter.drawImage(graphics, dialogueNameImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueFrameImage, GameCanvas.screenWidth - dialogueFrameImage.getWidth() + 27, 70);
                        drawImageAlpha(graphics, dialogueTextImage, 37, 83, 255);
                        fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 255, 16777215);
                        // These bands must be drawn here. coverIndex becomes 3 on this same frame,
                        // so the band drawing after the switch, which skips stages 3 and 4, will
                        // not run.
                        drawTopBand(graphics, 70);
                        drawBottomBand(graphics, 103);
                        coverPhase = -1;
                        coverIndex = 3;
                        break;
                    default:
                        Painter.drawImage(graphics, dialogueNameImage, 0 - coverPhase, 70);
                        drawLayers(graphics);
                        Painter.drawImage(graphics, dialogueFrameImage, GameCanvas.screenWidth - dialogueFrameImage.getWidth() + 27, 70);
                        drawImageAlpha(graphics, dialogueTextImage, 37, 83, 255);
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
                            Painter.drawImage(graphics, cloudImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, dialogueOptionImage, 0, GameCanvas.screenHeight - dialogueOptionImage.getHeight() + 110 - coverPhase);
                            // Phases 0 to 2 finish the white fade begun in stage 2. From phase 3
                            // the top band shrinks 7 px per frame and the bottom band 10 px per
                            // frame, from 70/103 down to 0 at phase 12.
                            fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 189, 16777215);
                            drawTopBand(graphics, 70);
                            drawBottomBand(graphics, 103);
                            break;
                        case 1:
                            Painter.drawImage(graphics, cloudImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, dialogueOptionImage, 0, GameCanvas.screenHeight - dialogueOptionImage.getHeight() + 110 - coverPhase);
                            fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 126, 16777215);
                            drawTopBand(graphics, 70);
                            drawBottomBand(graphics, 103);
                            break;
                        case 2:
                            Painter.drawImage(graphics, cloudImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, dialogueOptionImage, 0, GameCanvas.screenHeight - dialogueOptionImage.getHeight() + 110 - coverPhase);
                            fillTranslucentRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 63, 16777215);
                            drawTopBand(graphics, 70);
                            drawBottomBand(graphics, 103);
                            break;
                        case 3:
                            Painter.drawImage(graphics, cloudImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, dialogueOptionImage, 0, GameCanvas.screenHeight - dialogueOptionImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 63);
                            drawBottomBand(graphics, 90);
                            break;
                        case 4:
                            Painter.drawImage(graphics, cloudImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, dialogueOptionImage, 0, GameCanvas.screenHeight - dialogueOptionImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 56);
                            drawBottomBand(graphics, 80);
                            break;
                        case 5:
                            Painter.drawImage(graphics, cloudImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, dialogueOptionImage, 0, GameCanvas.screenHeight - dialogueOptionImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 49);
                            drawBottomBand(graphics, 70);
                            break;
                        case 6:
                            Painter.drawImage(graphics, cloudImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, dialogueOptionImage, 0, GameCanvas.screenHeight - dialogueOptionImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 42);
                            drawBottomBand(graphics, 60);
                            break;
                        case 7:
                            Painter.drawImage(graphics, cloudImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, dialogueOptionImage, 0, GameCanvas.screenHeight - dialogueOptionImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 35);
                            drawBottomBand(graphics, 50);
                            break;
                        case 8:
                            Painter.drawImage(graphics, cloudImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, dialogueOptionImage, 0, GameCanvas.screenHeight - dialogueOptionImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 28);
                            drawBottomBand(graphics, 40);
                            break;
                        case 9:
                            Painter.drawImage(graphics, cloudImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, dialogueOptionImage, 0, GameCanvas.screenHeight - dialogueOptionImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 21);
                            drawBottomBand(graphics, 30);
                            break;
                        case 10:
                            Painter.drawImage(graphics, cloudImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, dialogueOptionImage, 0, GameCanvas.screenHeight - dialogueOptionImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 14);
                            drawBottomBand(graphics, 20);
                            break;
                        case 11:
                            Painter.drawImage(graphics, cloudImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, dialogueOptionImage, 0, GameCanvas.screenHeight - dialogueOptionImage.getHeight() + 110 - coverPhase);
                            drawTopBand(graphics, 7);
                            drawBottomBand(graphics, 10);
                            break;
                        default:
                            Painter.drawImage(graphics, cloudImage, 0, -40 + coverPhase / 4);
                            Painter.drawImage(graphics, dialogueOptionImage, 0, GameCanvas.screenHeight - dialogueOptionImage.getHeight() + 110 - coverPhase);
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
                            drawClippedImage(graphics, dialogueTitleImage, 85, 8 + 0, 8, 0, 0, dialogueTitleImage.getWidth() / 4, dialogueTitleImage.getHeight());
                            break;
                        case 17:
                            drawClippedImage(graphics, dialogueTitleImage, 170, 8 + 0, 8, 0, 0, dialogueTitleImage.getWidth() / 4, dialogueTitleImage.getHeight());
                            break;
                        default:
                            break;
                    }
                    if (coverPhase > 17) {
                        Painter.drawImageRegion(graphics, dialogueTitleImage, 8 + 0, 8, 0, 0, dialogueTitleImage.getWidth() / 4, dialogueTitleImage.getHeight());
                    }
                    switch (coverPhase) {
                        case 36:
                            drawClippedImage(graphics, dialogueTitleImage, 85, 8 + dialogueTitleImage.getWidth() / 4, 8, dialogueTitleImage.getWidth() / 4, 0, dialogueTitleImage.getWidth() / 4,
                                    dialogueTitleImage.getHeight());
                            break;
                        case 37:
                            drawClippedImage(graphics, dialogueTitleImage, 170, 8 + dialogueTitleImage.getWidth() / 4, 8, dialogueTitleImage.getWidth() / 4, 0, dialogueTitleImage.getWidth() / 4,
                                    dialogueTitleImage.getHeight());
                            break;
                        default:
                            break;
                    }
                    if (coverPhase > 37) {
                        Painter.drawImageRegion(graphics, dialogueTitleImage, 8 + dialogueTitleImage.getWidth() / 4, 8, dialogueTitleImage.getWidth() / 4, 0, dialogueTitleImage.getWidth() / 4,
                                dialogueTitleImage.getHeight());
                    }
                    switch (coverPhase) {
                        case 56:
                            drawClippedImage(graphics, dialogueTitleImage, 85, 8 + (dialogueTitleImage.getWidth() / 4 << 1), 8, dialogueTitleImage.getWidth() / 4 << 1, 0,
                                    dialogueTitleImage.getWidth() / 4, dialogueTitleImage.getHeight());
                            break;
                        case 57:
                            drawClippedImage(graphics, dialogueTitleImage, 170, 8 + (dialogueTitleImage.getWidth() / 4 << 1), 8, dialogueTitleImage.getWidth() / 4 << 1, 0,
                                    dialogueTitleImage.getWidth() / 4, dialogueTitleImage.getHeight());
                            break;
                        default:
                            break;
                    }
                    if (coverPhase > 57) {
                        Painter.drawImageRegion(graphics, dialogueTitleImage, 8 + (dialogueTitleImage.getWidth() / 4 << 1), 8, dialogueTitleImage.getWidth() / 4 << 1, 0, dialogueTitleImage.getWidth() / 4,
                                dialogueTitleImage.getHeight());
                    }
                    switch (coverPhase) {
                        case 76:
                            drawClippedImage(graphics, dialogueTitleImage, 85, 8 + dialogueTitleImage.getWidth() / 4 * 3, 8, dialogueTitleImage.getWidth() / 4 * 3, 0, dialogueTitleImage.getWidth() / 4,
                                    dialogueTitleImage.getHeight());
                            break;
                        case 77:
                            drawClippedImage(graphics, dialogueTitleImage, 170, 8 + dialogueTitleImage.getWidth() / 4 * 3, 8, dialogueTitleImage.getWidth() / 4 * 3, 0, dialogueTitleImage.getWidth() / 4,
                                    dialogueTitleImage.getHeight());
                            break;
                        default:
                            break;
                    }
                    if (coverPhase > 77) {
                        Painter.drawImageRegion(graphics, dialogueTitleImage, 8 + dialogueTitleImage.getWidth() / 4 * 3, 8, dialogueTitleImage.getWidth() / 4 * 3, 0, dialogueTitleImage.getWidth() / 4,
                                dialogueTitleImage.getHeight());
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
                        Painter.drawImage(graphics, cloudImage, 0, -16);
                        Painter.drawImage(graphics, dialogueOptionImage, 0, GameCanvas.screenHeight - dialogueOptionImage.getHeight() + 110 - 97);
                        drawImageAlpha(graphics, dialogueTitleImage, 8, 8, 255);
                    } else {
                        // Particle rows are set up for stage 4. Each layer gets five rows starting
                        // at y 20, each screenHeight/3/3 tall. For a 320 px screen that is 35 px,
                        // giving rows at 20, 55, 90, 125 and 160. The last two arguments differ
                        // per row and per layer, so the three layers move differently.
                        Painter.drawImage(graphics, dialogueShadowImage, 0, 0);
                        coverPhase = -1;
                        coverIndex = 4;
                        mainPanel.setupRow(0, 0, 20, GameCanvas.screenWidth, GameCanvas.screenHeight / 3 / 3, -3, 7);
                        mainPanel.setupRow(1, 0, 20 + GameCanvas.screenHeight / 3 / 3, GameCanvas.screenWidth, GameCanvas.screenHeight / 3 / 3, -1, 7);
                        mainPanel.setupRow(2, 0, 20 + (GameCanvas.screenHeight / 3 / 3 << 1), GameCanvas.screenWidth, GameCanvas.screenHeight / 3 / 3, 1, 7);
                        mainPanel.setupRow(3, 0, 20 + GameCanvas.screenHeight / 3 / 3 * 3, GameCanvas.screenWidth, GameCanvas.screenHeight / 3 / 3, -2, 7);
                        mainPanel.setupRow(4, 0, 20 + (GameCanvas.screenHeight / 3 / 3 << 2), GameCanvas.screenWidth, GameCanvas.screenHeight / 3 / 3, -4, 7);
                        secondPanel.setupRow(0, 0, 20, GameCanvas.screenWidth, GameCanvas.screenHeight / 3 / 3, -2, 6);
                        secondPanel.setupRow(1, 0, 20 + GameCanvas.screenHeight / 3 / 3, GameCanvas.screenWidth, GameCanvas.screenHeight / 3 / 3, -3, 6);
                        secondPanel.setupRow(2, 0, 20 + (GameCanvas.screenHeight / 3 / 3 << 1), GameCanvas.screenWidth, GameCanvas.screenHeight / 3 / 3, -4, 6);
                        secondPanel.setupRow(3, 0, 20 + GameCanvas.screenHeight / 3 / 3 * 3, GameCanvas.screenWidth, GameCanvas.screenHeight / 3 / 3, -5, 6);
                        secondPanel.setupRow(4, 0, 20 + (GameCanvas.screenHeight / 3 / 3 << 2), GameCanvas.screenWidth, GameCanvas.screenHeight / 3 / 3, -6, 6);
                        thirdPanel.setupRow(0, 0, 20, GameCanvas.screenWidth, GameCanvas.screenHeight / 3 / 3, -2, 4);
                        thirdPanel.setupRow(1, 0, 20 + GameCanvas.screenHeight / 3 / 3, GameCanvas.screenWidth, GameCanvas.screenHeight / 3 / 3, -2, 4);
                        thirdPanel.setupRow(2, 0, 20 + (GameCanvas.screenHeight / 3 / 3 << 1), GameCanvas.screenWidth, GameCanvas.screenHeight / 3 / 3, -4, 4);
                        thirdPanel.setupRow(3, 0, 20 + GameCanvas.screenHeight / 3 / 3 * 3, GameCanvas.screenWidth, GameCanvas.screenHeight / 3 / 3, -3, 4);
                        thirdPanel.setupRow(4, 0, 20 + (GameCanvas.screenHeight / 3 / 3 << 2), GameCanvas.screenWidth, GameCanvas.screenHeight / 3 / 3, -2, 4);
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
                    Graphics textGraphics = graphics;
                    GameScreen screen = this;
                    switch (promptBlinkCounter % 6) {
                        case 0:
                        case 1:
                        case 2:
                            Painter.drawOutlinedString(textGraphics, "\u1ea4n ph\u00edm b\u1ea5t k\u00ec \u0111\u1ec3 ti\u1ebfp t\u1ee5c", GameCanvas.screenWidth / 2, 265 - GameCanvas.fontHeight / 2, 16777215, 0,
                                    Graphics.HCENTER | Graphics.TOP);
                            break;
                        default:
                            break;
                    }
                    screen.promptBlinkCounter++;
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
                    Painter.drawOutlinedString(graphics, "B\u1ecf qua", GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.fontHeight, 16777215, 0, Graphics.TOP | Graphics.RIGHT);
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
        thirdPanel.draw(graphics);
        secondPanel.draw(graphics);
        mainPanel.draw(graphics);
    }

    /**
     * Fills the top height pixels with black and places the edge line just below them. With height
     * 0, only the line is drawn.
     */
    private void drawTopBand(Graphics graphics, int height) {
        Painter.fillRect(graphics, 0, 0, GameCanvas.screenWidth, height, 0);
        Painter.drawImage(graphics, blackLineImage, 0, height);
    }

    /**
     * This mirrors drawTopBand at the bottom. The line is drawn with a transform and placed
     * directly above the black fill.
     */
    private void drawBottomBand(Graphics graphics, int height) {
        Painter.fillRect(graphics, 0, GameCanvas.screenHeight - height, GameCanvas.screenWidth, height, 0);
        Painter.drawImageTransformed(graphics, blackLineImage, 0, GameCanvas.screenHeight - height - blackLineImage.getHeight(), (byte) 6);
    }

    /**
     * Spawns particles exactly as intro stage 4 does, then draws the cover screen with a command
     * strip and two arrows.
     */
    private void drawProgressBar(Graphics graphics) {
        if (mainSpawnDelay > 3) {
            mainPanel.spawn(GameCanvas.screenWidth / 2 - 25 + StringUtil.random(100), 40, 25 + StringUtil.random(10));
            mainSpawnDelay = 0;
        } else {
            mainSpawnDelay++;
        }
        if (secondSpawnDelay > 0) {
            secondPanel.spawn(GameCanvas.screenWidth / 2 - 100 + StringUtil.random(250), 30 + StringUtil.random(25), 70 + StringUtil.random(15));
            secondSpawnDelay = 0;
        } else {
            secondSpawnDelay++;
        }
        for (int i = 0; i < 2; i++) {
            thirdPanel.spawn(GameCanvas.screenWidth / 2 - 100 + StringUtil.random(250), 30 + StringUtil.random(150), 10 + StringUtil.random(5));
        }
        Painter.drawImage(graphics, coverImage, 0, 0);
        Painter.drawImage(graphics, coverBackImage, 21, 247);
        // coverCmdImage is a vertical strip of 7 equal frames, and hasBaseFlag picks one. For a
        // 140 px strip each frame is 20 px tall, so flag 2 starts at y 40. The flag must stay
        // within 0 to 6.
        Painter.drawImageRegion(graphics, coverCmdImage, 32, 252, 0, 0 + hasBaseFlag * coverCmdImage.getHeight() / 7, coverCmdImage.getWidth(), coverCmdImage.getHeight() / 7);
        // The two arrows flank the command frame and are vertically centred on it. They move
        // outward by progressKnobOffset, mirroring each other.
        Painter.drawImageTransformed(graphics, coverArrowImage, 31 - coverArrowImage.getWidth() - progressKnobOffset, 252 + coverCmdImage.getHeight() / 7 / 2 - coverArrowImage.getHeight() + 4, (byte) 4);
        Painter.drawImage(graphics, coverArrowImage, 31 + coverCmdImage.getWidth() + progressKnobOffset - 2, 252 + coverCmdImage.getHeight() / 7 / 2 - coverArrowImage.getHeight() + 4);
        Painter.drawImage(graphics, coverTitleImage, 90, 42);
        drawLayers(graphics);
        // The offset cycles 0, 1, 2, 3, 0 and so on, so the arrows pulse 3 px.
        progressKnobOffset++;
        if (progressKnobOffset > 3) {
            progressKnobOffset = 0;
        }
        drawTopBand(graphics, 0);
        drawBottomBand(graphics, 0);
    }

    /**
     * The caller gives screen coordinates. The global GameState offsets are added before drawing
     * frame 5 of effects.
     */
    public final void drawCursor(Graphics graphics, int x, int y) {
        effects.drawFrame(graphics, 5, x + GameState.instance.getOffsetX(), y + GameState.instance.getOffsetY());
    }

    /**
     * Skips drawing when the image lies wholly off screen. The comparisons are inclusive, so an
     * image touching an edge is still drawn.
     */
    private static void drawImageIfVisible(Graphics graphics, Image image, int x, int y) {
        if (x + image.getWidth() >= 0 && x <= GameCanvas.screenWidth && y + image.getHeight() >= 0 && y <= GameCanvas.screenHeight) {
            Painter.drawImage(graphics, image, x, y);
        }
    }

    /**
     * Uses the same visibility test as drawImageIfVisible, but draws with transform 4.
     */
    private static void drawImageIfVisibleClipped(Graphics graphics, Image image, int x, int y, byte clipMode) {
        if (x + image.getWidth() >= 0 && x <= GameCanvas.screenWidth && y + image.getHeight() >= 0 && y <= GameCanvas.screenHeight) {
            Painter.drawImageTransformed(graphics, image, x, y, (byte) 4);
        }
    }
}
