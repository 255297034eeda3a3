import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Vertical distance between grid rows of the skill tab, in pixels. Cell y = 53 + row * 26,
     * plus 10 for rows 3 and up.
     */
    private static final int							CELL_SIZE = 26;
    /**
     * Horizontal spacing of the five tabs across the top. Tab n starts at x = 1 + n * 48.
     */
    private static final int		TAB_ICON_WIDTH = 48;
    public Image				background3;				 
    public byte buyIndex;							 
    public int jmIndex;								 
    public static Image backdrop;		
    public static int tickCount;
    public static int frameCount;
    public static int offsetX;
    public static int offsetY;
    public byte[] cellData;						 
    public GameState player;				
    public Quest background2;					 
    public CutsceneRunner menu;						 
    public Painter painter;						 
    public int animFrame = 0;					 
    public byte cursorState;					 
    public Image cursorImage;					 
    public Image arrowIcon;					 
    public Image costImage;					 
    public Actor2 dialog;
    private Image avatarImage;					
    private Image iconImageB;					
    private Image iconImageC;				
    private Image iconImageF;				
    private Image extraImageE;				
    private Image extraImageF;				
    private Image cellBorder;					 
    private Image cursorImage2;					 
    private Image elseNumberRedImage;				
    private Image elseNumberGreenImage;			
    private Image checkImage;					
    private Image cursorIcon;					
    private Image iconImageI;					
    private Image headerBackground;		
    private byte selectedCol;							 
    private byte selectedRow;							 
    private Image affordableFrame;				 
    private Image lockedIcon;					
    private Animation[][] buttonGrid;
    private Image sparkleImage;
    private int[][][] cellLimits;
    private int[][][] cellRequirements;
    public byte[][][] levels;
    private byte pulseFrame;
    private byte pulseCounter;
    public boolean confirming;
    private Animation confirmDialog;
    private byte confirmReason;
    private boolean errorShown;
    /**
     * Row 0 has a single cell that starts enabled. Rows 1-5 have five cells each, all starting
     * disabled.
     */
    public boolean[][] enabledCells = new boolean[][]{{true}, new boolean[5], new boolean[5], new boolean[5], new boolean[5], new boolean[5]};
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
            if (this.jmIndex != tab) {
                Painter.drawImage(graphics, this.iconImageC, 1 + (tab * TAB_ICON_WIDTH), 1);
                // iconImageF is a strip of tab labels, each 40x13. The tab index picks the slice:
                // tab 3 reads source x 120..160 and is drawn at x 3 + 3*48 = 147.
                Painter.drawRegion(graphics, this.iconImageF, 3 + (tab * TAB_ICON_WIDTH), 6, tab * 40, 0, 40, 13);
            }
        }
        drawPanel(graphics, 1, 21, 238, 298, true, 16314584);
        for (int tab = 0; tab < 5; tab++) {
            if (this.jmIndex == tab) {
                Painter.drawImage(graphics, this.iconImageB, 1 + (tab * TAB_ICON_WIDTH), 1);
                if (this.cursorState == 0) {
                    // Centres the check mark on x = 10 + tab*48 + 14 and y = 15. For tab 2 that is
                    // x 120. It shows only while cursorState is 0. The grid cursor is drawn only
                    // when cursorState is non-zero, so the two never appear together.
                    Painter.drawImage(graphics, this.checkImage, 10 + (tab * TAB_ICON_WIDTH) + 12 + 2 - (this.checkImage.getWidth() / 2), 15 - (this.checkImage.getHeight() / 2));
                }
                Painter.drawRegion(graphics, this.iconImageF, 3 + (tab * TAB_ICON_WIDTH), 6, tab * 40, 0, 40, 13);
            }
        }
        switch (this.jmIndex) {
            case 0:
                Painter.drawImage(graphics, this.headerBackground, 6, 26);
                drawTranslucentRect(graphics, 10, 38, 89, 109, 127, 0);
                drawPanel(graphics, 100, 38, 131, 109, true, 16314584);
                drawPanel(graphics, 10, 159, 220, 94, true, 16314584);
                drawPanel(graphics, 10, 266, 220, 40, true, 16314584);
                Painter.drawRegion(graphics, this.extraImageE, 104, 45, 0, 0, 55, 11);
                Painter.drawRegion(graphics, this.extraImageE, 104, 67, 0, 11, 55, 11);
                Painter.drawRegion(graphics, this.extraImageE, 104, 80, 0, 22, 55, 11);
                Painter.drawRegion(graphics, this.extraImageE, 104, 102, 0, 33, 55, 11);
                Painter.drawRegion(graphics, this.extraImageE, 104, 126, 0, 44, 55, 11);
                for (int row = 0; row < 5; row++) {
                    // Source labels are 11 px tall, but on screen the rows are spaced 14 px apart.
                    // Stat labels start at source y 55, after the five header labels at 0..44.
                    Painter.drawRegion(graphics, this.extraImageE, 16, 171 + (row * 14), 0, 55 + (row * 11), 55, 11);
                }
                drawSeparator(graphics, 123, 60, 104);
                drawSeparator(graphics, 123, 95, 104);
                drawSeparator(graphics, 123, 117, 104);
                Painter.drawImage(graphics, backdrop, 14, 48);
                // costImage is treated as a strip of 15 equal glyphs, width/15 each. The fixed
                // source offsets 90, 117 and 126 used below assume 9-px glyphs, that is a 135-px
                // strip.
                Painter.drawNumber(graphics, this.costImage, this.player.getLevel(), 187, 46, this.costImage.getWidth() / 15, this.costImage.getHeight(), 0, false, 1);
                Painter.drawNumber(graphics, this.costImage, this.player.getHp(), 182, 68, this.costImage.getWidth() / 15, this.costImage.getHeight(), 0, false, 2);
                // The glyph at source x 90 is drawn at x 183, between the current value ending
                // near 182 and the maximum starting at 193.
                Painter.drawRegion(graphics, this.costImage, 183, 68, 90, 0, 9, 10);
                // The displayed maximum is base plus bonus, while the current value is shown as
                // returned by getHp.
                Painter.drawNumber(graphics, this.costImage, this.player.getBaseMaxHp() + this.player.getBonusMaxHp(), 193, 68, this.costImage.getWidth() / 15, this.costImage.getHeight(), 0, false, 0);
                Painter.drawNumber(graphics, this.costImage, this.player.getMp(), 182, 81, this.costImage.getWidth() / 15, this.costImage.getHeight(), 0, false, 2);
                Painter.drawRegion(graphics, this.costImage, 183, 81, 90, 0, 9, 10);
                Painter.drawNumber(graphics, this.costImage, this.player.getBaseMaxMp() + this.player.getBonusMaxMp(), 193, 81, this.costImage.getWidth() / 15, this.costImage.getHeight(), 0, false, 0);
                Painter.drawNumber(graphics, this.costImage, this.player.getBaseDamage() + this.player.getBonusDamage(), 187, 103, this.costImage.getWidth() / 15, this.costImage.getHeight(), 0, false, 1);
                // Money uses cursorImage, a strip of 10 equal digit glyphs, not the 15-glyph
                // costImage.
                Painter.drawNumber(graphics, this.cursorImage, this.player.getMoney(), 187, 127, this.cursorImage.getWidth() / 10, this.cursorImage.getHeight(), 0, false, 1);
                Painter.drawNumber(graphics, this.costImage, this.player.getStrength(), 94, 172, this.costImage.getWidth() / 15, this.costImage.getHeight(), 0, false, 2);
                if (this.player.getStrengthBonus() != 0) {
                    drawBonusSign(graphics, this.player.getStrengthBonus(), 94, 172);
                    // The bonus value starts one glyph width plus 1 px right of the stat column at
                    // x 94, leaving room for the sign drawn at 94.
                    drawBonusValue(graphics, this.player.getStrengthBonus(), 94 + (this.costImage.getWidth() / 15) + 1, 172);
                }
                Painter.drawNumber(graphics, this.costImage, this.player.getAgility(), 94, 186, this.costImage.getWidth() / 15, this.costImage.getHeight(), 0, false, 2);
                if (this.player.getAgilityBonus() != 0) {
                    drawBonusSign(graphics, this.player.getAgilityBonus(), 94, 186);
                    drawBonusValue(graphics, this.player.getAgilityBonus(), 94 + (this.costImage.getWidth() / 15) + 1, 186);
                }
                Painter.drawNumber(graphics, this.costImage, this.player.getVitality(), 94, 200, this.costImage.getWidth() / 15, this.costImage.getHeight(), 0, false, 2);
                if (this.player.getVitalityBonus() != 0) {
                    drawBonusSign(graphics, this.player.getVitalityBonus(), 94, 200);
                    drawBonusValue(graphics, this.player.getVitalityBonus(), 94 + (this.costImage.getWidth() / 15) + 1, 200);
                }
                Painter.drawNumber(graphics, this.costImage, this.player.getIntelligence(), 94, 214, this.costImage.getWidth() / 15, this.costImage.getHeight(), 0, false, 2);
                if (this.player.getIntelligenceBonus() != 0) {
                    drawBonusSign(graphics, this.player.getIntelligenceBonus(), 94, 214);
                    drawBonusValue(graphics, this.player.getIntelligenceBonus(), 94 + (this.costImage.getWidth() / 15) + 1, 214);
                }
                Painter.drawNumber(graphics, this.costImage, this.player.getLuck(), 94, 228, this.costImage.getWidth() / 15, this.costImage.getHeight(), 0, false, 2);
                if (this.player.getLuckBonus() != 0) {
                    drawBonusSign(graphics, this.player.getLuckBonus(), 94, 228);
                    drawBonusValue(graphics, this.player.getLuckBonus(), 94 + (this.costImage.getWidth() / 15) + 1, 228);
                }
                // extraImageF holds four equal frames side by side. Frame 0 is always drawn. mode
                // 0, 1 and 2 pick frames 1, 2 and 3 (for a 160-px image, source x 40, 80 and 120);
                // any other mode draws nothing here.
                Painter.drawRegion(graphics, this.extraImageF, 164, 185, 0, 0, this.extraImageF.getWidth() >> 2, 14);
                switch (mode) {
                    case 0:
                        Painter.drawRegion(graphics, this.extraImageF, 166, 213, this.extraImageF.getWidth() >> 2, 0, this.extraImageF.getWidth() >> 2, 14);
                        break;
                    case 1:
                        Painter.drawRegion(graphics, this.extraImageF, 166, 213, this.extraImageF.getWidth() >> 1, 0, this.extraImageF.getWidth() >> 2, 14);
                        break;
                    case 2:
                        Painter.drawRegion(graphics, this.extraImageF, 166, 213, (this.extraImageF.getWidth() >> 2) * 3, 0, this.extraImageF.getWidth() >> 2, 14);
                        break;
                }
                // The soft-key bar sits at y = screenHeight - 40, so a 320-px screen gives y 280.
                drawSoftKeys(graphics, 35, Screen.screenHeight - 24 - 35 + 19, false, false);
                return;
            case 1:
                Painter.drawImage(graphics, this.headerBackground, 6, 26);
                Painter.drawImage(graphics, this.iconImageI, 15, 47);
                drawPanel(graphics, 105, 45, 126, 207, true, 16314584);
                drawPanel(graphics, 134, 225, 97, 27, true, 16314584);
                Painter.drawImage(graphics, this.avatarImage, 143, 231);
                Painter.drawNumber(graphics, this.costImage, this.player.getSkillPoints(), 222, 233, this.costImage.getWidth() / 15, this.costImage.getHeight(), 0, false, 2);
                drawTranslucentRect(graphics, 12, 256, 220, 50, 127, 0);
                Painter.fillRect(graphics, 127, 75, 4, 40, 7874576);
                Painter.fillRect(graphics, 166, 75, 4, 40, 7874576);
                Painter.fillRect(graphics, 205, 75, 4, 40, 7874576);
                Painter.fillRect(graphics, 127, 156, 4, 39, 7874576);
                Painter.fillRect(graphics, 166, 156, 4, 20, 7874576);
                Painter.fillRect(graphics, 205, 156, 4, 39, 7874576);
                // Cell origin is x = 117 + col*39 and y = 53 + row*CELL_SIZE, plus 10 for rows 3
                // and up. For col 1 row 3 that gives (156, 141). The 20x20 icon is inset 2 px
                // inside the border, and its source tile is at (col*20, row*20).
                for (int col = 0; col < this.levels.length; col++) {
                    for (int row = 0; row < this.levels[col].length; row++) {
                        // Rows below the third are shifted down to leave a gap between the two skill groups
                        int rowGap = row > 2 ? 10 : 0;
                        // A level of 0 draws the locked icon. Any learned level draws the tile
                        // from affordableFrame.
                        if (this.levels[col][row][0] == 0) {
                            Painter.drawRegion(graphics, this.lockedIcon, 117 + (col * 39) + 2, 53 + (row * CELL_SIZE) + rowGap + 2, 0 + (col * 20), 0 + (row * 20), 20, 20);
                        } else {
                            Painter.drawRegion(graphics, this.affordableFrame, 117 + (col * 39) + 2, 53 + (row * CELL_SIZE) + rowGap + 2, 0 + (col * 20), 0 + (row * 20), 20, 20);
                        }
                        Painter.drawImage(graphics, this.cellBorder, 117 + (col * 39), 53 + (row * CELL_SIZE) + rowGap);
                    }
                }
                if (this.cursorState != 0) {
                    int rowGap = this.selectedRow > 2 ? 10 : 0;
                    // cellLimits[col][row] holds an x,y offset from (7, 40) for the small pointer
                    // icon, one pair per cell.
                    Painter.drawRegion(graphics, this.cursorIcon, 7 + this.cellLimits[this.selectedCol][this.selectedRow][0], 40 + this.cellLimits[this.selectedCol][this.selectedRow][1], 0, 0, 13, 13);
                    // The pulse cursor is 32x32, centred on the cell centre (origin + 12).
                    // pulseFrame 0 or 1 picks source x 0 or 32.
                    Painter.drawRegion(graphics, this.cursorImage2, (117 + (this.selectedCol * 39) + 12) - 16, ((53 + (this.selectedRow * CELL_SIZE)) + 12) - 16 + rowGap, 0 + (this.pulseFrame << 5), 0, 32, 32);
                    // Highlight colour: green = can learn, yellow = can upgrade, red = blocked, magenta = maxed
                    if (this.player.getSkillPoints() > 0) {
                        if (this.levels[this.selectedCol][this.selectedRow][0] == 0) {
                            if (this.player.getLevel() < this.cellRequirements[this.selectedCol][this.selectedRow][0] || this.player.getMoney() < this.cellRequirements[this.selectedCol][this.selectedRow][2]) {
                                // The 22x22 highlight sits 5 px inside the 32x32 pulse cursor,
                                // which is centred on the 24-px cell. For col 0 row 0 it starts at
                                // (118, 54).
                                drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * CELL_SIZE)) + 12) - 16 + 5 + rowGap, 22, 22, 16711680);
                            } else if (this.cellRequirements[this.selectedCol][this.selectedRow][1] == -1) {
                                if (this.levels[this.selectedCol][this.selectedRow][0] == 0) {
                                    drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * CELL_SIZE)) + 12) - 16 + 5 + rowGap, 22, 22, 65280);
                                } else {
                                    drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * CELL_SIZE)) + 12) - 16 + 5 + rowGap, 22, 22, 16776960);
                                }
                            } else if (this.levels[this.selectedCol][this.cellRequirements[this.selectedCol][this.selectedRow][1]][0] > 0) {
                                if (this.levels[this.selectedCol][this.selectedRow][0] == 0) {
                                    drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * CELL_SIZE)) + 12) - 16 + 5 + rowGap, 22, 22, 65280);
                                } else {
                                    drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * CELL_SIZE)) + 12) - 16 + 5 + rowGap, 22, 22, 16776960);
                                }
                            } else {
                                drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * CELL_SIZE)) + 12) - 16 + 5 + rowGap, 22, 22, 16711680);
                            }
                        } else if (this.levels[this.selectedCol][this.selectedRow][0] < this.cellRequirements[this.selectedCol][this.selectedRow][3]) {
                            drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * CELL_SIZE)) + 12) - 16 + 5 + rowGap, 22, 22, 16776960);
                        } else {
                            drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * CELL_SIZE)) + 12) - 16 + 5 + rowGap, 22, 22, 16711935);
                        }
                    } else if (this.levels[this.selectedCol][this.selectedRow][0] < this.cellRequirements[this.selectedCol][this.selectedRow][3]) {
                        if (this.levels[this.selectedCol][this.selectedRow][0] == 0) {
                            drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * CELL_SIZE)) + 12) - 16 + 5 + rowGap, 22, 22, 16711680);
                        } else {
                            drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * CELL_SIZE)) + 12) - 16 + 5 + rowGap, 22, 22, 16776960);
                        }
                    } else {
                        drawHighlight(graphics, (117 + (this.selectedCol * 39) + 12) - 16 + 5, ((53 + (this.selectedRow * CELL_SIZE)) + 12) - 16 + 5 + rowGap, 22, 22, 16711935);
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
                        drawPanel(graphics, 32, 56, 176, 34, true, 16314584);
                        Painter.drawRegion(graphics, this.affordableFrame, 32 + 7, 56 + 7, 0 + (20 * this.selectedCol), 0 + (20 * this.selectedRow), 20, 20);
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
                        drawPanel(graphics, 32, 90, 176, 148, true, 16314584);
                        this.confirmDialog.draw(graphics);
                        drawPanel(graphics, 32, 238, 176, 26, true, 16314584);
                        Painter.drawRegion(graphics, this.arrowIcon, 36, 264 - this.arrowIcon.getHeight() - 5, 0, 0, 14, 15);
                        Painter.drawRegion(graphics, this.arrowIcon, 190, 264 - this.arrowIcon.getHeight() - 5, 14, 0, 14, 15);
                    }
                    // The cell's button animation is drawn after the confirm panel so it stays
                    // visible above it.
                    this.buttonGrid[this.selectedCol][this.selectedRow].draw(graphics);
                }
                // sparkleImage has four frames side by side, and animFrame (0..3) picks which one
                // is drawn.
                Painter.drawRegion(graphics, this.sparkleImage, 220 - (this.sparkleImage.getWidth() / 4), 35 - (this.sparkleImage.getHeight() / 2), 0 + this.animFrame * this.sparkleImage.getWidth() / 4, 0, this.sparkleImage.getWidth() / 4, this.sparkleImage.getHeight());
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
                Painter.drawNumber(graphics, this.cursorImage, this.player.getMoney(), 220 - (this.sparkleImage.getWidth() / 4) - 5, 35 - (this.cursorImage.getHeight() / 2), this.cursorImage.getWidth() / 10, this.cursorImage.getHeight(), 0, false, 2);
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
                    drawPanel(graphics, (Screen.screenWidth / 2) - (Screen.font.stringWidth(message) / 2) - 10, (Screen.screenHeight / 2) - (Screen.fontHeight / 2) - 10, Screen.font.stringWidth(message) + 20, Screen.fontHeight + 20, true, 16314584);
                    Painter.drawString(graphics, message, Screen.screenWidth / 2, (Screen.screenHeight / 2) - (Screen.fontHeight / 2), 0, 17);
                    return;
                }
                return;
            case 2:
                Painter.drawImage(graphics, this.headerBackground, 6, 26);
                paintThirdTab(graphics);
                return;
            case 3:
                Painter.drawImage(graphics, this.headerBackground, 6, 26);
                paintFourthTab(graphics);
                return;
            case 4:
                Painter.drawImage(graphics, this.headerBackground, 6, 26);
                // Tab 4 draws a translucent backing and then hands the content area to
                // background2.
                drawTranslucentRect(graphics, 17, 41, 207, 254, 127, 3286043);
                this.background2.draw(graphics);
                return;
            default:
                return;
        }
    }
    // Draws the plus or minus sign in front of a stat bonus
    private void drawBonusSign(Graphics graphics, int value, int x, int y) {
        if (value >= 0) {
            Painter.drawRegion(graphics, this.costImage, 94, y, 117, 0, 9, 10);
        } else {
            Painter.drawRegion(graphics, this.costImage, 94, y, 126, 0, 9, 10);
        }
    }
    // Positive bonuses use the green digits, negative ones the red digits
    private void drawBonusValue(Graphics graphics, int value, int x, int y) {
        if (value >= 0) {
            Painter.drawNumber(graphics, this.elseNumberGreenImage, value, x, y, this.elseNumberGreenImage.getWidth() / 10, this.elseNumberGreenImage.getHeight(), 0, false, 0);
        } else {
            Painter.drawNumber(graphics, this.elseNumberRedImage, value, x, y, this.elseNumberGreenImage.getWidth() / 10, this.elseNumberRedImage.getHeight(), 0, false, 0);
        }
    }
    /**
     * Static, so the mode that picks the frame at 164,213 is shared by every GameScreen instance.
     */
    public static byte mode;
}
