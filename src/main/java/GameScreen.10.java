import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    public static byte battleState;
    public GameState player;
    public Quest background2;
    public EquipmentSet effects;
    public CutsceneRunner menu;
    public Painter painter;
    public Actor2 dialog;
    public TreasureScreen input;
    public static int canvasWidth;
    public static int cursorY;
    public byte buyIndex;
    public byte volumeLevel;
    private byte cursorSteps;
    private boolean blocked;
    private boolean itemSelected;
    private int quantity = 1;
    private int unitPrice;
    private Image fadeImageA;
    private Image fadeImageB;
    private Image fadeImageC;
    private Image fadeImageD;
    private int category = 0;
    private int cursorCol = 0;
    private int[][][] slotPositions;
    private byte[][] slotDecorations;
    public boolean[][] visibilityFlags = { { true }, new boolean[5], new boolean[5], new boolean[5], new boolean[5], new boolean[5] };
    private int frameCount;
    private int tick;
    private int[][] grid;
    private int[] cursor;
    public int jmPageIndex;
    private int frame;
    public int activeTab;
    public byte[] costsSectionA = new byte[0];
    public byte[] costsSectionB = new byte[0];
    private byte[] primaryItems;
    public byte[] armorItems;

    // Items are laid out four per row, so the selected slot is row * 4 + column.
    private void handleKey3(int key) {
        // While a "not enough money" notice is up, any key only dismisses it (and opens page 1
        // when flag 3 is unlocked). The key is not otherwise handled.
        if (!blocked) {
            // With no item picked, volumeLevel is the focus depth. 0 is the top bar, 1 picks the
            // tab and 2 moves in the item grid. Keys -7 and 5/fire step out and in.
            if (!itemSelected) {
                switch (volumeLevel) {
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
                                volumeLevel = 1;
                                return;
                            // buyIndex stays within 0..1. At the bound the cursor and tab keep
                            // their values, but the scroll and step counters are still reset.
                            case -4:
                            case 54:
                                if ((1 + buyIndex) < 2) {
                                    buyIndex++;
                                    cursor[0] = 0;
                                    cursor[1] = 0;
                                    activeTab = 0;
                                }
                                jmPageIndex = 0;
                                frame = 0;
                                cursorSteps = 0;
                                dialog.refresh();
                                return;
                            case -3:
                            case 52:
                                if ((-1 + buyIndex) >= 0) {
                                    buyIndex--;
                                    cursor[0] = 0;
                                    cursor[1] = 0;
                                    activeTab = 0;
                                }
                                jmPageIndex = 0;
                                frame = 0;
                                cursorSteps = 0;
                                dialog.refresh();
                                return;
                        }
                        return;
                    case 1:
                        switch (key) {
                            case -7:
                                volumeLevel--;
                                return;
                            case -6:
                            case -5:
                            case 53:
                                volumeLevel++;
                                return;
                            // activeTab stays within 0..1. Changing tab restarts the grid at row
                            // 0, column 0, page 0.
                            case -2:
                            case 56:
                                if (1 + activeTab <= 1) {
                                    activeTab++;
                                    frame = 0;
                                    jmPageIndex = 0;
                                    cursor[0] = 0;
                                    cursor[1] = 0;
                                    cursorSteps = 0;
                                }
                                jmPageIndex = 0;
                                frame = 0;
                                cursorSteps = 0;
                                return;
                            case -1:
                            case 50:
                                if ((-1 + activeTab) >= 0) {
                                    activeTab--;
                                    frame = 0;
                                    jmPageIndex = 0;
                                    cursor[0] = 0;
                                    cursor[1] = 0;
                                    cursorSteps = 0;
                                }
                                jmPageIndex = 0;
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
                                volumeLevel--;
                                return;
                            case -6:
                            case -5:
                            case 53:
                                // The slot index is row * 4 + column, e.g. row 2, column 1 gives
                                // 9. An index past the list's end (an empty slot) is ignored and
                                // the item stays unselected.
                                switch (buyIndex) {
                                    case 0:
                                        // Each new selection starts at a quantity of 1. unitPrice
                                        // is cached here and later multiplied by the quantity.
                                        quantity = 1;
                                        switch (activeTab) {
                                            case 0:
                                                if (primaryItems.length > (cursor[1] << 2) + cursor[0]) {
                                                    unitPrice = dialog.getPrice(primaryItems[((cursor[1] << 2) + cursor[0])]);
                                                    itemSelected = true;
                                                    return;
                                                }
                                                return;
                                            case 1:
                                                if (armorItems.length > (cursor[1] << 2) + cursor[0]) {
                                                    unitPrice = dialog.getPrice(armorItems[((cursor[1] << 2) + cursor[0])]);
                                                    itemSelected = true;
                                                    return;
                                                }
                                                return;
                                        }
                                        return;
                                    case 1:
                                        switch (activeTab) {
                                            case 0:
                                                if ((cursor[1] << 2) + cursor[0] < costsSectionA.length) {
                                                    quantity = 1;
                                                    unitPrice = dialog.getPrice(costsSectionA[((cursor[1] << 2) + cursor[0])]);
                                                    itemSelected = true;
                                                    return;
                                                }
                                                return;
                                            case 1:
                                                if (((cursor[1] << 2) + cursor[0]) < costsSectionB.length) {
                                                    quantity = 1;
                                                    unitPrice = dialog.getPrice(costsSectionB[((cursor[1] << 2) + cursor[0])]);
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
                                dialog.refresh();
                                return;
                            case -3:
                            case 52:
                                if ((-1 + cursor[0]) >= 0) {
                                    cursor[0]--;
                                    cursorSteps--;
                                }
                                dialog.refresh();
                                return;
                            // frame is the cursor's row inside a window of three visible rows.
                            // jmPageIndex is the window's first row. Once frame reaches 2, further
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
                                    if ((1 + jmPageIndex) <= (grid.length - 3)) {
                                        jmPageIndex++;
                                    }
                                    // The cursor row is capped at grid.length - 1 separately from
                                    // the scroll, so the two can stop at different moments.
                                    if ((1 + cursor[1]) < grid.length) {
                                        cursor[1]++;
                                        cursorSteps += 4;
                                    }
                                }
                                dialog.refresh();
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
                                    if ((-1 + jmPageIndex) >= 0) {
                                        jmPageIndex--;
                                    }
                                    if (cursor[1] > 0) {
                                        cursor[1]--;
                                        cursorSteps -= 4;
                                    }
                                }
                                dialog.refresh();
                                return;
                            // Key 0 is passed on to dialog, and only at the grid level.
                            case 48:
                                if (volumeLevel == 2) {
                                    dialog.handleKey(key);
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
                    // buyIndex 0 buys and buyIndex 1 sells. Selling removes the item and pays
                    // money back.
                    switch (buyIndex) {
                        case 0:
                            switch (activeTab) {
                                case 0:
                                    if (((cursor[1] << 2) + cursor[0]) < primaryItems.length) {
                                        // With the discount unlocked, items cost 70% of their price.
                                        if (input.isUnlocked((byte)0)) {
                                            // The affordability check uses one unit's price, but
                                            // the charge below uses quantity * unitPrice. The
                                            // quantity keys only raise the quantity while that
                                            // total is affordable. Integer division rounds the
                                            // discounted price down, e.g. price 15 gives 15 * 70 /
                                            // 100 = 10.
                                            if (player.getMoney() >= dialog.getPrice(primaryItems[((cursor[1] << 2) + cursor[0])]) * 70 / 100) {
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
                                        if (player.getMoney() >= dialog.getPrice(primaryItems[((cursor[1] << 2) + cursor[0])])) {
                                            purchaseItem(0);
                                            player.spendMoney(quantity * unitPrice);
                                            return;
                                        }
                                        blocked = true;
                                        return;
                                    }
                                    return;
                                case 1:
                                    if (((cursor[1] << 2) + cursor[0]) < armorItems.length) {
                                        if (input.isUnlocked((byte)0)) {
                                            if (player.getMoney() >= (dialog.getPrice(armorItems[((cursor[1] << 2) + cursor[0])]) * 70 / 100)) {
                                                purchaseItem(1);
                                                player.spendMoney(quantity * unitPrice * 70 / 100);
                                                return;
                                            }
                                            blocked = true;
                                            return;
                                        }
                                        if (player.getMoney() >= dialog.getPrice(armorItems[((cursor[1] << 2) + cursor[0])])) {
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
                                    equipItem(0);
                                    // The sale proceeds round down, e.g. 3 items at 12 give 36 / 5
                                    // = 7.
                                    player.addMoney(quantity * unitPrice / 5);
                                    return;
                                case 1:
                                    equipItem(1);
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
                            switch (buyIndex) {
                                case 0:
                                    if (input.isUnlocked((byte)0)) {
                                        // The quantity rises only if the player could pay for one
                                        // more at the current rate. With the discount, 3 items at
                                        // 15 cost 45 * 70 / 100 = 31.
                                        if (player.getMoney() >= (1 + quantity) * dialog.getPrice(primaryItems[((cursor[1] << 2) + cursor[0])]) * 70 / 100) {
                                            quantity++;
                                            return;
                                        }
                                        blocked = true;
                                        return;
                                    }
                                    if (player.getMoney() >= (1 + quantity) * dialog.getPrice(primaryItems[((cursor[1] << 2) + cursor[0])])) {
                                        quantity++;
                                        return;
                                    }
                                    blocked = true;
                                    return;
                                case 1:
                                    // When selling, the quantity cannot pass how many of the item
                                    // are owned.
                                    if ((1 + quantity) <= dialog.getOwnedCount(costsSectionA[((cursor[1] << 2) + cursor[0])])) {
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
     * Records the purchase against background2 before adding it. The record always uses the
     * primaryItems entry at the slot, even when kind is 1.
     */
    private void purchaseItem(int kind) {
        background2.recordPurchase(primaryItems[((cursor[1] << 2) + cursor[0])], quantity);
        switch (kind) {
            case 0:
                player.addItem(0, primaryItems[((cursor[1] << 2) + cursor[0])], quantity);
                itemSelected = false;
                return;
            case 1:
                player.addItem(1, armorItems[((cursor[1] << 2) + cursor[0])], quantity);
                itemSelected = false;
                return;
        }
    }

    /**
     * Removes a sold item. Kind 0 removes by count. Kind 1 removes the single entry at the slot
     * index, so its quantity is not used.
     */
    private void equipItem(int kind) {
        switch (kind) {
            case 0:
                player.removeItem(0, costsSectionA[((cursor[1] << 2) + cursor[0])], quantity);
                itemSelected = false;
                return;
            case 1:
                player.removeEquipment((cursor[1] << 2) + cursor[0], costsSectionB[((cursor[1] << 2) + cursor[0])]);
                itemSelected = false;
                return;
        }
    }

    // Blinking highlight on the map slot that the current quest step points to.
    private boolean isHighlighted(int row, int col) {
        if (background2.showHint && tick % 6 < 3) {
            switch (background2.steps[background2.currentIndex][0]) {
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                    // Step targets map to slots in groups of five. 1–5 are row 1, 16–20 row 2,
                    // 21–25 row 3, 11–15 row 4 and 26–30 row 5. The column is (value - 1) % 5,
                    // e.g. 23 gives row 3, column 2. Other values light nothing.
                    switch (background2.steps[background2.currentIndex][1]) {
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
        Painter.drawImage(graphics, fadeImageA, 0, 0);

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
                        Painter.drawRegion(graphics, fadeImageC, slotPositions[row][col][0] - 5, slotPositions[row][col][1] - 5, 17, 0, 11, 11);
                    }
                    if (isHighlighted(row, col)) {
                        // When background2 is at its origin, the hint marker is drawn at slot
                        // [0][0] instead of the target slot.
                        if (!background2.atOrigin) {
                            Painter.drawImage(graphics, fadeImageD, slotPositions[row][col][0] - fadeImageD.getWidth() / 2, slotPositions[row][col][1] - fadeImageD.getHeight() / 2);
                        } else {
                            Painter.drawImage(graphics, fadeImageD, slotPositions[0][0][0] - fadeImageD.getWidth() / 2, slotPositions[0][0][1] - fadeImageD.getHeight() / 2);
                        }
                    }
                } else {
                    if (!visibilityFlags[row][col]) {
                        Painter.drawRegion(graphics, fadeImageC, slotPositions[row][col][0] - 4, slotPositions[row][col][1] - 4, 28, 0, 9, 9);
                    }
                    if (isHighlighted(row, col)) {
                        if (!background2.atOrigin) {
                            Painter.drawImage(graphics, fadeImageD, slotPositions[row][col][0] - fadeImageD.getWidth() / 2, slotPositions[row][col][1] - fadeImageD.getHeight() / 2);
                        } else {
                            Painter.drawImage(graphics, fadeImageD, slotPositions[0][0][0] - fadeImageD.getWidth() / 2, slotPositions[0][0][1] - fadeImageD.getHeight() / 2);
                        }
                    }
                }
            }
            // The 17x17 cursor frame is centred on the selected slot by -8. It sits inside the row
            // loop, so it is drawn once per row.
            Painter.drawRegion(graphics, fadeImageC, slotPositions[category][cursorCol][0] - 8, slotPositions[category][cursorCol][1] - 8, 0, 0, 17, 17);
        }
        
        tick++;

        // Arrows around the selected slot show where the cursor can move.
        switch (slotDecorations[category][cursorCol]) {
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

        // The two 50x19 corner pieces come from the left and right halves of fadeImageB.
        Painter.drawRegion(graphics, fadeImageB, 0, Screen.height - 19, 0, 0, 50, 19);
        Painter.drawRegion(graphics, fadeImageB, Screen.width - 50, Screen.height - 19, 50, 0, 50, 19);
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
                Painter.drawRegion(graphics, fadeImageC, x - 4, y - 3 - offset, 29, 10, 8, 7);
                return;
            case 1:
                Painter.drawRegionTransformed(graphics, fadeImageC, x - 4, y - 3 + offset, 0, 0, 8, 7, (byte)2);
                return;
            case 2:
                Painter.drawRegionTransformed(graphics, fadeImageC, x - 3 - offset, y - 4, 10, 0, 7, 8, (byte)3);
                return;
            case 3:
                Painter.drawRegionTransformed(graphics, fadeImageC, x - 3 + offset, y - 4, 0, 29, 7, 8, (byte)1);
                return;
        }
    }

}
