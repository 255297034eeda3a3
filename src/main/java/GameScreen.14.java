public final class GameScreen {

    private Animation messageBox;
    public Actor2 dialog;
    public Painter painter;
    public GameState player;
    public Quest background2;
    public CutsceneRunner menu;
    public EquipmentSet effects;
    public TreasureScreen input;
    public static byte mode;
    
    public static int cursorY;
    public static int energyWarnTimer;
    public static int comboCount;
    public byte cursorState;
    public int jmIndex;
    public byte[] cellData;
    public byte buyIndex;
    public byte[][][] levels;

    private Animation[][] buttonGrid;
    private int[][][] cellRequirements;
    private boolean inDialog, inShop;
    private byte selectedCol, selectedRow;
    private byte scriptPointer;
    private ListHandler listHandler;
    private byte actionId;
    private int[] cursor;
    private int[][][] cellLimits;
    private int cooldownA;
    private int cooldownB;
    private int cooldownC;
    private int cooldownD;
    private int menuState;
    private int fadeFrames;
    private byte confirmReason;
    private byte lastKey = 0;
    public boolean confirming;
    private boolean errorShown;
    private Animation confirmDialog;
    private static int errorCode;
    private int frame;
    public int jmPageIndex;
    
    public int activeTab;

    /**
     * Pause-style menu with six entries, 0–5. Up and down wrap around, so 5+1 becomes 0 and 0−1
     * becomes 5.
     */
    private void handleKey4(int key) {
        switch (key) {
            case -7:
                releaseImages((byte) 33);
                player.setState(lastKey);
                
                break;
                
            case -6:
            case -5:
            case '5':
                switch (menuState) {
                    case 0:
                        releaseImages((byte) 33);
                        player.setState(lastKey);
                        break;
                    case 1:
                        // Entry 1 closes directly only in run mode 127 or 126. Otherwise it shows
                        // message 1.
                        if (GameState.runMode == 127 || GameState.runMode == 126) {
                            releaseImages((byte) 33);
                            player.setState(lastKey);
                        } else {
                            showMessage((byte) 1, true, true);
                        }
                        break;
                    case 2:
                        // Entry 2 does nothing in run mode 126.
                        if (GameState.runMode != 126) {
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
                if (menuState + 1 > 5) {
                    menuState = 0;
                    break;
                } else {
                    menuState++;
                    break;
                }
            case -1:
            case '2':
                if (menuState - 1 < 0) {
                    menuState = 5;
                    break;
                } else {
                    menuState--;
                    break;
                }
        }
    }

    /**
     * Script list input: cellData holds one action code per entry, and scriptPointer selects one.
     * Codes 4–10 show info pages 5, 0, 1, 2, 3, 4, 6, and code 0 or an unknown code does nothing.
     */
    private void runScriptKey(int key) {
        switch (key) {
            case -7:
                player.setState((byte) 31);
                break;
            case -6:
            case -5:
            case '5':
                switch (cellData[scriptPointer]) {
                    case 0:
                        break;
                    case 1:
                        enterState((byte) 35);
                        break;
                    case 2:
                        player.setState((byte) 31);
                        background2.triggerDialogue(player.getDialogueId());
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
                // The pointer is clamped to 0..cellData.length-1 and does not wrap, unlike the
                // pause menu.
                if (scriptPointer + 1 < cellData.length) {
                    scriptPointer++;
                }
                break;
            case -1:
            case '2':
                if (scriptPointer - 1 >= 0) {
                    scriptPointer--;
                }
                break;
        }
    }

    // Checks whether an active skill is learned and off cooldown; using one puts the others on a short cooldown.
    public final boolean canAfford(byte type) {
        // Debug run mode 126 skips the learned and cooldown checks, so every skill is always
        // allowed.
        if (GameState.runMode == 126) {
            return true;
        }
        switch (type) {
            case 0: {
                if (levels[0][0][0] > 0) {
                    if (cooldownA != 0) {
                        // A learned skill still on cooldown sets errorCode to 10 and returns
                        // false. A skill that is not learned returns false and leaves errorCode
                        // unchanged.
                        errorCode = 10;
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
                        errorCode = 10;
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
                        errorCode = 10;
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
                        errorCode = 10;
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
        if (GameState.runMode == 126) {
            return 1;
        }
        int levels2 = 0;
        switch (skillId) {
            case 0: {
                levels2 = levels[0][0][0];
                break;
            }
            case 1: {
                levels2 = levels[0][1][0];
                break;
            }
            case 2: {
                levels2 = levels[0][2][0];
                break;
            }
            case 3: {
                levels2 = levels[1][0][0];
                break;
            }
            case 4: {
                levels2 = levels[1][1][0];
                break;
            }
            case 5: {
                levels2 = levels[1][2][0];
                break;
            }
            case 6: {
                levels2 = levels[2][0][0];
                break;
            }
            case 7: {
                levels2 = levels[2][1][0];
                break;
            }
            case 8: {
                levels2 = levels[2][2][0];
                break;
            }
            case 9: {
                levels2 = levels[0][3][0];
                break;
            }
            case 10: {
                levels2 = levels[0][4][0];
                break;
            }
            case 11: {
                levels2 = levels[0][5][0];
                break;
            }
            case 12: {
                levels2 = levels[1][3][0];
                break;
            }
            case 13: {
                levels2 = levels[1][4][0];
                break;
            }
            case 14: {
                levels2 = levels[2][3][0];
                break;
            }
            case 15: {
                levels2 = levels[2][4][0];
                break;
            }
            case 16: {
                // This is the last case, so leaving out break does not fall into anything else.
                levels2 = levels[2][5][0];
            }
        }
        return levels2;
    }

    /**
     * Acts only when fadeFrames is exactly 1. Outside a dialog or shop, any key here returns to
     * state 31.
     */
    private void handleCommand2(int key) {
        if (fadeFrames == 1) {
            if (inDialog || inShop) {
                switch (key) {
                    case -7: {
                        switch (actionId) {
                            case 0: {
                                // Revive restores a third of total HP and MP. For example, base 90
                                // plus extra 30 gives 120 / 3 = 40, rounded down by integer
                                // division.
                                player.revive();
                                player.setHp((player.getBaseHp() + player.getExtraHp()) / 3);
                                player.setMp((player.getBaseMp() + player.getExtraMp()) / 3);
                                player.changeState((byte) 127, true);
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
                                jmIndex = 2;
                                cursorState = 2;
                                activeTab = 1;
                                break;
                            }
                        }
                        break;
                    }
                    case -6: {
                        switch (actionId) {
                            case 0: {
                                player.revive();
                                player.setHp((player.getBaseHp() + player.getExtraHp()) / 3);
                                player.setMp((player.getBaseMp() + player.getExtraMp()) / 3);
                                player.changeState((byte) 127, true);
                                releaseImages((byte) 33);
                                releaseImages((byte) 31);
                                releaseImages((byte) 20);
                                enterState((byte) 30);
                                break;
                            }
                            case 1: {
                                player.changeState((byte) 127, true);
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
                                jmIndex = 2;
                                cursorState = 2;
                                activeTab = 1;
                                break;
                            }
                            // Action 10 is handled only on key -6. Key -7 ignores it.
                            case 10: {
                                player.setState(GameState.returnState);
                                menu.start();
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
                if (Screen.checkKey(1, 2) || Screen.checkKey(15, 2)) {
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

    private void handleMenuKey(int key) {
        switch (key) {
            case -6:
                // Remembers the state to return to before the menu opens, so closing via
                // handleKey4 restores it.
                lastKey = GameState.previousState;
                enterState((byte) 33);
                break;
            case -5:
            case 53:
                listHandler.handleKey(key);
        }
    }

    private void resetSelection() {
        frame = 0;
        jmPageIndex = 0;
        cursor[0] = 0;
        cursor[1] = 0;
        activeTab = 0;
        // selectedCol and selectedRow themselves are not reset here; only the animation of the
        // currently selected button is reset.
        buttonGrid[selectedCol][selectedRow].reset();
    }

    // Skill tree input: moves between cells, shows a skill's details and confirms its upgrade.
    private void handleMenuInput(int key) {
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
                    String string = "";
                    String string2 = "";
                    String string3 = "";
                    
                    // A skill at level 0 shows its requirements plus the level-1 stats. Below the
                    // maximum cellRequirements[..][3], it shows the current and next levels. At
                    // exactly the maximum, it shows only the current stats. Above the maximum, the
                    // text stays empty.
                    if (levels[selectedCol][selectedRow][0] == 0) {
                        String string4 = string3 + "<Yêu cầu> ";
                        string4 = string4 + "\nĐẳng cấp nhân vật :" + (int)currentBonus() + "cấp" + " ";
                        string4 = string4 + "\n1 điểm kỹ năng ";
                        string4 = string4 + "\n" + (int)upgradeCost() + "Tiền" + " ";
                        
                        // Index 1 of cellRequirements is the row of a prerequisite cell in the
                        // same column, and -1 means there is none.
                        if (cellRequirements[selectedCol][selectedRow][1] >= 0) {
                            string4 = string4 + "\nCần kỹ năng dự bị ";
                        }
                        string4 = string4 + "\n";
                        String[] arrayString2 = describeSkill(1);
                        
                        string2 = string2 + string4 + " ";
                        
                        string2 += "<Thuộc tính hạ cấp(1cấp)> " + " ";
                        for (int i3 = 0; i3 < arrayString2.length; i3++) {
                            string2 += "\n" + arrayString2[i3] + " ";
                        }
                    } else {
                        if (levels[selectedCol][selectedRow][0] < cellRequirements[selectedCol][selectedRow][3]) {
                            String string5 = string3 + "<Yêu cầu> ";
                            string5 = string5 + "\nĐẳng cấp nhân vật :" + (int)currentBonus() + "cấp" + " ";
                            string5 = string5 + "\n1 điểm kỹ năng ";
                            string5 = string5 + "\n" + (int)upgradeCost() + "Tiền" + " ";
                            if (cellRequirements[selectedCol][selectedRow][1] >= 0) {
                                string5 = string5 + "\nCần kỹ năng dự bị ";
                            }
                            string5 = string5 + "\n";
                            String[] arrayString3 = describeSkill(0);
                            String[] arrayString4 = describeSkill(1);
                            string2 = string2 + string3 + string5;
                            string2 += "<Thuộc tính hiện tại（" + (int)levels[selectedCol][selectedRow][0] + "）>" + " ";
                            for (int i4 = 0; i4 < arrayString3.length; i4++) {
                                string2 += "\n" + arrayString3[i4] + " ";
                            }
                            string2 += "\n<Thuộc tính hạ cấp（" + (int)(levels[selectedCol][selectedRow][0] + 1) + "）>" + " ";
                            for (int i5 = 0; i5 < arrayString4.length; i5++) {
                                string2 += "\n" + arrayString4[i5] + " ";
                            }
                        } else {
                            if (levels[selectedCol][selectedRow][0] == cellRequirements[selectedCol][selectedRow][3]) {
                                string3 += "<Thuộc tính hiện tại (cấp đầy)：> ";
                                String[] arrayString3 = describeSkill(0);
                                string2 = string2 + string + string3;
                                for (int i6 = 0; i6 < arrayString3.length; i6++) {
                                    string2 += "\n" + arrayString3[i6] + " ";
                                }
                            }
                        }
                    }
                    confirmDialog = new Animation((byte) 7, string2, 38, 94, 145, 138, false);
                    confirming = true;
                    break;
                }
                case -2:
                case '8': {
                    buttonGrid[selectedCol][selectedRow].reset();
                    // Moving down wraps to row 0 after the last row of cellLimits for this column.
                    if (selectedRow + 1 <= cellLimits[selectedCol].length - 1) {
                        selectedRow++;
                        break;
                    } else {
                        selectedRow = 0;
                        break;
                    }
                }
                case -4:
                case '6': {
                    buttonGrid[selectedCol][selectedRow].reset();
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
                    buttonGrid[selectedCol][selectedRow].reset();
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
                    buttonGrid[selectedCol][selectedRow].reset();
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
                // Cancelling closes the details dialog and keeps the current cell selected.
                case -7: {
                    confirming = false;
                    break;
                }
            }
        }
    }

    /**
     * Spends one skill point and the cost, then raises the level by one. upgradeCost() is read
     * before the increment, so the money charged matches the price the dialog showed for this
     * level.
     */
    private void applyUpgrade() {
        background2.onPositionReached((int)selectedCol, (int) selectedRow);
        player.useSkillPoint();
        player.spendMoney(upgradeCost());
        levels[selectedCol][selectedRow][0]++;
        confirming = false;
    }
    
}
