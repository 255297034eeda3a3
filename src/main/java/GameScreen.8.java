import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javay.microedition.lcdui.MIDhack;

/**
 * Screen that draws the HUD, floating damage numbers, the combo counter and pop-up messages, and
 * turns combo results into rewards.
 */
public final class GameScreen {
    public static byte mode;
    public GameState player;
    public Quest background2;
    public EquipmentSet effects;
    public Painter painter;
    public Actor2 dialog;

    private boolean fadeActive;
    private int delay;
    private int countdown;
    private byte actionId;         // Message id of the popup dialog
    private String[] lines;
    private boolean inDialog;      // Draw the left button icon under the popup
    private boolean inShop;        // Draw the right button icon under the popup
    private int fadeFrames;        // Frames left in the popup's grow animation
    private String[] names;

    private Animation messageBox;  // used for info popups
    private int questTimer;
    private int anchorX;
    private int anchorY;

    // Images used by the HUD and popups
    private Image bigNumberImage;
    private Image effectSprite;
    private Image burstSprite;
    private Image hitTextImage;
    private Image hitEffectBackImage;
    private Image criticalEffectBackImage;

    public static int canvasWidth;     // current combo count
    public static int cursorY;         // combo count of the last finished combo
    public static int canvasScale;     // frame counter of the hit counter's background sprite
    public static int canvasOffset;    // drives the hit counter's horizontal offset
    public int flashTimer;

    private Image background;
    private Image barSprite;
    private Image rankBadge;
    public int animFrame = 0;
    public Image loadingImage;
    private Image sparkleImage;
    public Image imageHudA;
    public Image imageHudB;
    public int routeTarget;
    public byte[] dataTable = new byte[0];
    public byte[] extraTable = new byte[0];
    public byte selectedTarget;
    public byte clothLevel;

    private void resetCountdown() {
        countdown = 10;
    }

    /**
     * Wraps the text for the given id and starts the popup's grow animation. An unknown id keeps
     * the previous lines.
     */
    public final void showMessage(byte messageId, boolean showCancelButton, boolean showOkButton) {
        actionId = messageId;
        inDialog = showCancelButton;
        inShop = showOkButton;

        switch (messageId) {
            case 0:
                new TextWrapper();
                // A width of 166 leaves a 5 pixel margin on each side of the 176 pixel panel.
                lines = TextWrapper.wrap("Bạn bị tấn công. Tổn hại 10% tiền và 10% kinh nghiệm", 166);
                break;
            case 1:
                new TextWrapper();
                lines = TextWrapper.wrap("Có quay trở về làng không?", 166);
                break;
            case 2:
                new TextWrapper();
                lines = TextWrapper.wrap("Có quay về giao diện chính không?", 166);
                break;
            case 3:
                new TextWrapper();
                lines = TextWrapper.wrap("Thoát trò chơi không?", 166);
                break;
            case 4:
                new TextWrapper();
                lines = TextWrapper.wrap("Khi kẻ địch chết, quả bong màu tím sẽ nổ lúc đó nhân vật sẽ được tăng kinh nghiệm", 166);
                break;
            case 5:
                new TextWrapper();
                lines = TextWrapper.wrap("Khi tấn công liên tiếp kết thúc, quả bong màu cam nổ, có thể hồi phục sinh mạng và khí lực, tấn công liên tiếp càng cao hiệu quả càng rõ ràng.", 166);
                break;
            case 6:
                new TextWrapper();
                StringBuffer sb = new StringBuffer("Đạt danh hiệu“");
                byte i = painter.titleIndex;
                String[] tempText = TextWrapper.wrap(sb.append(painter.titles[i]).append("“").toString() , 166);
                lines = tempText;
                break;
            case 7:
                new TextWrapper();
                lines = TextWrapper.wrap("Đạt vật phẩm nhiệm vụ", 166);
                break;
            case 8:
                new TextWrapper();
                lines = TextWrapper.wrap("Đạt vật phẩm nhiệm vụ", 166);
                break;
            case 9:
                new TextWrapper();
                lines = TextWrapper.wrap("Vật báu sẽ có tác dụng ngay sau khi đạt được, hiệu quả của chúng có thể kết hợp nhau. Thăng cấp để nâng cao hiệu quả", 166);
                break;
            case 10:
                new TextWrapper();
                lines = TextWrapper.wrap("Khống chế để tiêu diệt kẻ địch", 166);
                break;
            default:
                break;
        }
        // 5 is the first divisor of the grow animation in drawMessage. Lowering it shortens the
        // animation; 0 would divide by zero.
        fadeFrames = 5;
        if (GameState.currentState == 35) {
            releaseImages((byte) 35);
        }
        // The state change comes last, after the lines and images are ready for the popup to draw.
        player.setState((byte) 127);
    }


    /**
     * The popup is a panel 176 pixels wide, centred on the screen; the 88 subtracted here is half
     * of that width. It grows over five frames: its width is 176 divided by fadeFrames, so 35, 44,
     * 58, 88 and then 176.
     */
    private void drawMessage(Graphics g) {
        int boxWidth = Screen.width / 2 - 88;
        // Height is one line per wrapped line plus 10 pixels of padding. For example, 3 lines at a
        // line height of 16 give 58, or 78 when a button row is added.
        int boxHeight = (lines.length * Screen.lineHeight) + 10;
        if (inDialog || inShop) {
            boxHeight += 20;
        }

        int boxY = (Screen.height / 2) - (boxHeight / 2);
        drawPanelFrame(g, boxWidth, boxY, 176 / fadeFrames, boxHeight / fadeFrames, true, 16314584);

        // Text and button icons appear only once the panel reaches full size. Until then each call
        // shrinks the divisor by one.
        if (fadeFrames == 1) {
            for (int i = 0; i < lines.length; i++) {
                Painter.drawString(g, lines[i], (boxWidth + 88), ((boxY + 5) + (Screen.lineHeight * i)), 0, 17);
            }

            if (inDialog) {
                Painter.drawRegion(g, loadingImage, (boxWidth + 5), ((boxY + boxHeight) - 5) - loadingImage.getHeight(), 0, 0, 14, 15);
            }

            if (inShop) {
                // This icon is taken from the 14x15 cell at x=14 of the same sheet as the left
                // icon.
                Painter.drawRegion(g, loadingImage, ((boxWidth + 176) - 5) - (loadingImage.getWidth() / 2), ((boxY + boxHeight) - 5) - loadingImage.getHeight(), 14, 0, 14, 15);
            }
        } else {
            fadeFrames--;
        }
    }


    private void drawConfirm(Graphics g) {
        Painter.fillRect(g, 0, 0, Screen.width, Screen.height, 0);
        for (int i = 0; i < ((Object[]) null).length; i++) {
            Painter.drawString(g, null, Screen.width / 2, 30 + (Screen.lineHeight * i), 15856442, 17);
        }
        Painter.drawString(g, "OK", 5, (Screen.height - Screen.lineHeight) - 5, 15856442, 0);
        Painter.drawString(g, "Quay về", (Screen.width - 5), (Screen.height - Screen.lineHeight) - 5, 15856442, 24);
    }

    /**
     * Handles the soft key commands of the confirm screen.
     */
    private void handleCommand(int command) {
        switch (command) {
            // -7 and -6 are the soft key codes handled by this screen.
            case -7:
                for (int i = 0; i < ((Object[]) null).length; i++) {
                    ((Object[]) null)[i] = null;
                }
                names = null;
                player.setState((byte) 4);
                break;

            case -6:
                // Hand the page URL to the platform, then quit
                try {
                ((MIDhack) _Project.instance).platformRequest("http://portal.example/wap/s.do?j=3channel");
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
            raw = ResourceLoader.loadText("/info_npc.ugt");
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
                result += "\nĐiểm hiện tại:" + player.maxCombo + " ";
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
        // Draw monster entities (skip inactive ones and those in state 38)
        for (int i = 0; i < player.monsters.length; i++) {
            // Monsters in state 38 are skipped even when they are visible.
            if (!player.monsters[i].isVisible() || player.monsters[i].state == 38) {
                continue;
            }
            player.monsters[i].draw(g);
        }

        // Draw projectiles
        for (int j = 0; j < player.projectiles.length; j++) {
            if (player.projectiles[j].isVisible()) {
                player.projectiles[j].draw(g);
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
                            Painter.drawNumber(g, effectSprite, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 16, 15, 0, false, 1);
                            break;
                        case 2:
                            Painter.drawNumber(g, effectSprite, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 16, 15, 0, false, 1);
                            player.effectQueue[i][0]--;
                            player.effectQueue[i][3] -= 2;
                            continue;
                        case 3:
                            Painter.drawNumber(g, effectSprite, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 16, 15, 0, false, 1);
                            player.effectQueue[i][0]--;
                            player.effectQueue[i][3] -= 4;
                            continue;
                        case 4:
                            Painter.drawNumber(g, effectSprite, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 16, 15, 0, false, 1);
                            player.effectQueue[i][0]--;
                            player.effectQueue[i][3] -= 6;
                            continue;
                        case 5:
                            Painter.drawNumber(g, effectSprite, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 16, 15, 0, false, 1);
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
                            Painter.drawNumber(g, burstSprite, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 20, 20, 0, false, 1);
                            break;
                        case 2:
                            Painter.drawImage(g, criticalEffectBackImage, GameState.toScreenX(player.effectQueue[i][2]) - (criticalEffectBackImage.getWidth() / 2), GameState.toScreenY(player.effectQueue[i][3]) - (criticalEffectBackImage.getHeight() / 2));
                            Painter.drawNumber(g, burstSprite, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 20, 20, 0, false, 1);
                            player.effectQueue[i][0]--;
                            player.effectQueue[i][3] -= 2;
                            continue;
                        case 3:
                            Painter.drawImage(g, criticalEffectBackImage, GameState.toScreenX(player.effectQueue[i][2]) - (criticalEffectBackImage.getWidth() / 2), GameState.toScreenY(player.effectQueue[i][3]) - (criticalEffectBackImage.getHeight() / 2));
                            Painter.drawNumber(g, burstSprite, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 20, 20, 0, false, 1);
                            player.effectQueue[i][0]--;
                            player.effectQueue[i][3] -= 4;
                            continue;
                        case 4:
                            Painter.drawImage(g, criticalEffectBackImage, GameState.toScreenX(player.effectQueue[i][2]) - (criticalEffectBackImage.getWidth() / 2), GameState.toScreenY(player.effectQueue[i][3]) - (criticalEffectBackImage.getHeight() / 2));
                            Painter.drawNumber(g, burstSprite, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 20, 20, 0, false, 1);
                            player.effectQueue[i][0]--;
                            player.effectQueue[i][3] -= 6;
                            continue;
                        case 5:
                            Painter.drawImage(g, criticalEffectBackImage, GameState.toScreenX(player.effectQueue[i][2]) - (criticalEffectBackImage.getWidth() / 2), GameState.toScreenY(player.effectQueue[i][3]) - (criticalEffectBackImage.getHeight() / 2));
                            Painter.drawNumber(g, burstSprite, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), 20, 20, 0, false, 1);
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
                    Painter.drawRegion(g, imageHudB, GameState.toScreenX(player.effectQueue[i][2]) - (String.valueOf(player.effectQueue[i][1]).length() + 2) * (imageHudA.getWidth() / 10) / 2, GameState.toScreenY(player.effectQueue[i][3]), 117, 0, 9, 10);
                    Painter.drawNumber(g, imageHudA, player.effectQueue[i][1], GameState.toScreenX(player.effectQueue[i][2]), GameState.toScreenY(player.effectQueue[i][3]), imageHudA.getWidth() / 10, imageHudA.getHeight(), 0, false, 1);
                    player.effectQueue[i][0]--;
                    player.effectQueue[i][3] -= 2;
                    continue;
                default:
                    continue;
            }
            player.effectQueue[i][0]--;
        }

        // HUD / combo line
        // adjust x depending on canvasOffset timings
        int hudXOffset = (canvasOffset <= 0 ? 0 : (canvasOffset < 2 ? 0 : (canvasOffset < 3 ? -4 : 0)));

        if (GameState.getHitCount() > 0) {
            if (flashTimer > 0) {
                flashTimer--;
            }

            // Counts down through 17, 16 and 15 to pick the 32 pixel columns 0, 32 and 64 of the
            // backdrop sheet. Any other value draws no backdrop.
            switch (canvasScale) {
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
            Painter.drawNumber(g, bigNumberImage, GameState.getHitCount(), hudXOffset + 205, (90 + hitTextImage.getHeight() / 2) - 10, 20, 20, 0, false, 2);
            Painter.drawImage(g, hitTextImage, hudXOffset + 205, 90);

            // The counters freeze while the game is paused or busy, so a combo cannot expire
            // behind a menu.
            if (!player.isPaused() && !player.isBusy()) {
                canvasOffset--;
                canvasScale--;
            }

            // The combo ends when the countdown drops below zero. Rewards, records and the reset
            // of the live count all happen here exactly once.
            if (canvasScale < 0) {
                // Only combos of 15 or more spawn orbs: five of them, each scattered by up to 15
                // pixels around a point offset from the camera. Each orb's amount is
                // (combo/10)^2/4 in integer maths, so a combo of 15 gives 0, 20 gives 1 and 40
                // gives 4. No orbs spawn on map 126.
                if (canvasWidth >= 15) {
                    for (int k = 0; k < 5; k++) {
                        if (GameState.mapId != 126) {
                            // The tip flag makes the explanation popup appear only the first time
                            // it triggers.
                            if (!player.tipsShown[3]) {
                                showMessage((byte) 5, true, true);
                                player.tipsShown[3] = true;
                            }
                            player.spawnOrb((canvasWidth / 10) * (canvasWidth / 10) / 4, -15 + StringUtil.random(30), -15 + StringUtil.random(30), GameState.camera.getX() + 218, GameState.camera.getY() + 100);
                        }
                    }
                }
                background2.recordCombo(canvasWidth);
                if (canvasWidth > player.maxCombo) {
                    player.maxCombo = canvasWidth;
                }
                painter.updateRecord((byte) 4);
                painter.updateRecord((byte) 5);
                // The finished combo is kept before the live count is cleared.
                cursorY = canvasWidth;
                canvasWidth = 0;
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

        if (selectedTarget >= 0) {
            switch (selectedTarget) {
                case 0:
                case 1:
                case 2:
                    Painter.drawImage(g, rankBadge, 62, 5);
                    break;
                case 3:
                case 4:
                case 5:
                    Painter.drawImage(g, rankBadge, 62, 5 + 10);
                    break;
                default:
                    break;
            }
        }

        Painter.drawNumber(g, imageHudB, player.level(), 80, 36 - (imageHudB.getHeight() / 2), imageHudB.getWidth() / 15, imageHudB.getHeight(), 0, false, 1);
        // The experience bar is 140 pixels wide against a threshold of level*100. For example,
        // level 3 with 150 experience gives 70.
        fillTranslucentRect(g, 97, 31, (140 * player.experience()) / (player.level() * 100), 3, 125, 16711935);
     
        // The sparkle sheet holds 4 frames side by side, and animFrame chooses which one to draw.
        Painter.drawRegion(g, sparkleImage, 217 - 1, 45, 0 + animFrame * sparkleImage.getWidth() / 4, 0, sparkleImage.getWidth() / 4, sparkleImage.getHeight());

         
        // While active, the sparkle steps through its 4 frames 3 times, then turns itself off and
        // resets its loop count.
        if (!player.sparkleActive) {
        } else if (animFrame + 1 < 4) {
            animFrame += 1;
        } else {
            animFrame = 0;
            if (player.sparkleLoops + 1 < 3) {
                player.sparkleLoops += 1;
            } else {
                player.sparkleActive = false;
                player.sparkleLoops = 0;
            }
        }
        
        
        Painter.drawNumber(g, imageHudA, player.getMoney(), 213 - 1, 47, imageHudA.getWidth() / 10, imageHudA.getHeight(), 0, false, 2);

        int messageOffset = 0;

        // Items 6 to 10 that are present are stacked upward from y=270 in 36 pixel steps, with no
        // gaps left for absent items.
        for (int i = 0; i < 5; i++) {
            if (dialog.hasItem((byte) (i + 6))) {
                dialog.drawItem(g, (byte) (i + 6), 18, (270 - (messageOffset * 36)), false, true, false);
                messageOffset++;
            }
        }
    }

}
