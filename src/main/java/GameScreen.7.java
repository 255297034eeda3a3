import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    public boolean enabled;
    public static byte mode;
    public GameState player;
    public Quest background2;
    public EquipmentSet effects;
    public CutsceneRunner menu;
    public Painter painter;
    public Actor2 dialog;
    private CloudLayer secondPanel;
    public boolean loading;
    private boolean fadeActive;
    private int fadeStep, delay;
    private Image fightIconLeft, fightIconRight;
    private boolean showLevels = true, musicEnabled = true;
    private Image skyStrip, cloudBig, cloudSmall, townBamboo2Image, bush, gate, statue, signPost, grassTile, dirtTile, flag, torch, lantern,
            townClothesImage, treeBackImage, fenceTile, rockTile, groundTile, cloudImage2, banner2, farLayer, nearLayer, pillar, stump;
    private int waterOffset, farOffset, nearOffset;
    private Image backdrop2, rock, cliff, bird, backdropA, precipiceHillImage, precipiceJossImage, hillsBack, hillFront;
    private int flagFrame;
    private Image bossHpImage, bossBoxImage, bossNameImage;
    public static int energyWarnTimer;
    private static int errorCode;
    private int cursorTick, questTimer, anchorX, anchorY;
    public static int comboCount, recoveryTimer, comboTimer, comboFade;
    public int animFrame = 0;
    private Image arrowImage;
    public Image background3;
    private int blinkPhase = 0;
    public static Image backdrop;
    public Image cursorImage;
    public byte stateId;
    public byte subStateId;
    public byte playerTagIndex;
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
                            Painter.drawImage(g, treeBackImage, i * treeBackImage.getWidth() - GameState.map.getViewX() / 10, GameState.toScreenY(110));
                        }
                        for (int i = 0; i < GameState.map.getWidth() / fenceTile.getWidth() + 1; ++i) {
                            Painter.drawImage(g, fenceTile, GameState.toScreenX(0 + i * fenceTile.getWidth()), GameState.toScreenY(96));
                        }
                        for (int i = 0; i < GameState.map.getWidth() / rockTile.getWidth() + 1; ++i) {
                            Painter.drawImage(g, rockTile, GameState.toScreenX(0 + i * rockTile.getWidth()), GameState.toScreenY(0));
                            Painter.drawImage(g, rockTile, GameState.toScreenX(0 + i * rockTile.getWidth()), GameState.toScreenY(48));
                        }
                        break;
                    }

                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15: {
                        drawImageIfVisible(g, backdropA, 0, 16);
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
                        drawImageIfVisible(g, backdrop2, 0, 0);
                        switch (GameState.mapId) {
                            case 21: {
                                drawImageIfVisibleClipped(g, cliff, GameState.toScreenX(GameState.map.getWidth() - cliff.getWidth()),
                                        GameState.toScreenY(30), (byte) 4);
                                drawImageIfVisible(g, bird, GameState.toScreenX(150), GameState.toScreenY(105));
                                drawImageIfVisible(g, rock,
                                        GameState.toScreenX(GameState.map.getWidth() - rock.getWidth() - 60),
                                        GameState.toScreenY(60));
                                drawImageIfVisible(g, rock,
                                        GameState.toScreenX(GameState.map.getWidth() - rock.getWidth() + 150),
                                        GameState.toScreenY(60));
                                break;
                            }

                            case 22: {
                                drawImageIfVisibleClipped(g, cliff, GameState.toScreenX(GameState.map.getWidth() - cliff.getWidth()),
                                        GameState.toScreenY(94), (byte) 4);
                                drawImageIfVisible(g, bird, GameState.toScreenX(50), GameState.toScreenY(105));
                                drawImageIfVisible(g, rock,
                                        GameState.toScreenX(GameState.map.getWidth() - rock.getWidth() - 60 - 600),
                                        GameState.toScreenY(-4));
                                drawImageIfVisible(g, rock,
                                        GameState.toScreenX(GameState.map.getWidth() - rock.getWidth() - 60 - 400),
                                        GameState.toScreenY(-4));
                                break;
                            }

                            case 23: {
                                drawImageIfVisibleClipped(g, cliff, GameState.toScreenX(GameState.map.getWidth() - cliff.getWidth()),
                                        GameState.toScreenY(94), (byte) 4);
                                drawImageIfVisible(g, cliff, GameState.toScreenX(120), GameState.toScreenY(30));
                                drawImageIfVisible(g, rock,
                                        GameState.toScreenX(-70),
                                        GameState.toScreenY(-4));
                                drawImageIfVisible(g, bird, GameState.toScreenX(GameState.map.getWidth() / 2 + 420), GameState.toScreenY(105));
                                break;
                            }

                            case 24: {
                                drawImageIfVisible(g, rock, GameState.toScreenX(-70), GameState.toScreenY(60));
                                drawImageIfVisible(g, rock, GameState.toScreenX(-70) + 200, GameState.toScreenY(60));
                                drawImageIfVisible(g, rock, GameState.toScreenX(-70) + 400, GameState.toScreenY(60));
                                drawImageIfVisible(g, rock, GameState.toScreenX(GameState.map.getWidth() - rock.getWidth() + 70) - 200, GameState.toScreenY(60));
                                drawImageIfVisible(g, rock, GameState.toScreenX(GameState.map.getWidth() - rock.getWidth() + 70), GameState.toScreenY(60));
                                drawImageIfVisible(g, bird, GameState.toScreenX(GameState.map.getWidth() / 2 - 200), GameState.toScreenY(41));
                                drawImageIfVisible(g, bird, GameState.toScreenX(GameState.map.getWidth() / 2 + 200), GameState.toScreenY(41));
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
                                drawImageIfVisibleClipped(g, banner2,
                                        GameState.toScreenX(GameState.map.getWidth() - banner2.getWidth()),
                                        GameState.toScreenY(200 - banner2.getHeight()), (byte) 4);
                                break;
                            }

                            case 126: {
                                drawImageIfVisibleClipped(g, banner2,
                                        GameState.toScreenX(GameState.map.getWidth() - banner2.getWidth()),
                                        GameState.toScreenY(200 - banner2.getHeight()), (byte) 4);
                                break;
                            }
                        }
                        // The stump is drawn after the banner for both maps 25 and 126.
                        drawImageIfVisible(g, stump, GameState.toScreenX(380), GameState.toScreenY(204 - stump.getHeight()));
                        break;
                    }

                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30: {
                        Painter.fillRect(g, 0, 0, Screen.width, Screen.height, 11598586);
                        for (int i = 0; i < GameState.map.getWidth() / hillsBack.getWidth() + 1; ++i) {
                            drawImageIfVisible(g, hillsBack, i * hillsBack.getWidth() - GameState.map.getViewX() / 10, GameState.toScreenY(140) - hillsBack.getHeight());
                        }

                        switch (GameState.mapId) {
                            case 26:
                            case 27:
                            case 28:
                            case 29: {
                                final int[] array3 = {400, 590, 780, 970, 1160, 1350, 1540};
                                final int[] array4 = {150, 140, 150, 140, 145};
                                // Only the x list is read; the hills all share the same baseline,
                                // y 140 minus the image height.
                                for (int n2 = 0; n2 < array3.length; ++n2) {
                                    drawImageIfVisible(g, hillFront, GameState.toScreenX(array3[n2]), GameState.toScreenY(140) - hillFront.getHeight());
                                }
                                break;
                            }
                        }
                        break;
                    }

                    case 127: {
                        Painter.fillRect(g, 0, 0, Screen.width, Screen.height, 10878106);
                        for (int i = 0; i < GameState.map.getWidth() / skyStrip.getWidth() + 1; ++i) {
                            // The strip positions use toScreenX(0) plus i widths, so the strip
                            // scrolls with the map, unlike the parallax layers.
                            drawImageIfVisible(g, skyStrip, GameState.toScreenX(0) + i * skyStrip.getWidth(), GameState.toScreenY(29));
                        }
                        final int[][] array = {{253, 165}, {419, 105}, {507, 167}, {595, 170}, {809, 139}};
                        for (int j = 0; j < array.length; ++j) {
                            drawImageIfVisible(g, cloudBig, GameState.toScreenX(array[j][0]), GameState.toScreenY(array[j][1]));
                        }
                        // each cloud is drawn twice, the second copy mirrored next to the first
                        final int[][] array2 = {{26, 62}, {279, 80}, {360, 84}, {525, 78}, {619, 78}, {535, 79}, {902, 78}, {835, 79}};
                        for (int k = 0; k < array2.length; ++k) {
                            drawImageIfVisible(g, cloudSmall, GameState.toScreenX(array2[k][0]), GameState.toScreenY(array2[k][1]));
                            drawImageIfVisibleClipped(g, cloudSmall, GameState.toScreenX(array2[k][0] + cloudSmall.getWidth()), GameState.toScreenY(array2[k][1]), (byte) 4);
                        }
                        final int[][] array7 = {{-45, 32}, {104, 32}, {183, 32}, {295, 32}, {440, 30}, {515, 32}, {611, 32}, {718, 49}, {890, 32}};
                        for (int k = 0; k < array7.length; ++k) {
                            drawImageIfVisible(g, townBamboo2Image, GameState.toScreenX(array7[k][0]), GameState.toScreenY(array7[k][1]));
                            drawImageIfVisibleClipped(g, townBamboo2Image, GameState.toScreenX(array7[k][0] + townBamboo2Image.getWidth()), GameState.toScreenY(array7[k][1]), (byte) 4);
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
                                drawImageIfVisible(g, this.pillar, GameState.toScreenX(340), GameState.toScreenY(170));
                                break;
                            }

                            case 22: {
                                drawImageIfVisible(g, this.pillar, GameState.toScreenX(240), GameState.toScreenY(106));
                                break;
                            }

                            case 23: {
                                drawImageIfVisible(g, this.pillar, GameState.toScreenX(GameState.map.getWidth() / 2 + 540), GameState.toScreenY(170));
                                break;
                            }

                            case 24: {
                                drawImageIfVisible(g, this.pillar,
                                        GameState.toScreenX(GameState.map.getWidth() / 2 - this.pillar.getWidth() / 2),
                                        GameState.toScreenY(106));
                                drawImageIfVisible(g, this.pillar, GameState.toScreenX(GameState.map.getWidth() / 2 + 600), GameState.toScreenY(170));
                                drawImageIfVisible(g, this.pillar, GameState.toScreenX(GameState.map.getWidth() / 2 + 790), GameState.toScreenY(170));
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
                        if (!this.menu.isActive()) {
                            // point onward once monsters 3..7 are all gone
                            boolean allCleared = true;
                            // Reads monsters 3 to 7 by index, so on this map the monster array
                            // must hold at least 8 entries.
                            for (int i2 = 3; i2 < 8; ++i2) {
                                if (this.player.monsters[i2].isAlive()) {
                                    allCleared = false;
                                }
                            }
                            if (allCleared) {
                                this.effects.paintIcon(g, 18, GameState.map.getViewX() + Screen.width - 60, GameState.map.getViewY() + Screen.height / 3);
                            }
                        }
                        break;
                    }

                    case 127: {
                        // Tiles step by three quarters of their width, so each one overlaps the
                        // previous by a quarter. Example: 40 px tiles step 30 px, and a 900 px map
                        // needs 900/30 + 1 = 31 of them.
                        for (int i = 0; i < GameState.map.getWidth() / (grassTile.getWidth() - grassTile.getWidth() / 4) + 1; ++i) {
                            drawImageIfVisible(g, grassTile, GameState.toScreenX(0) + i * (grassTile.getWidth() - grassTile.getWidth() / 4), GameState.toScreenY(200));
                        }
                        for (int i = 0; i < GameState.map.getWidth() / (dirtTile.getWidth() - dirtTile.getWidth() / 4) + 1; ++i) {
                            drawImageIfVisible(g, dirtTile, GameState.toScreenX(0) + i * (dirtTile.getWidth() - dirtTile.getWidth() / 4), GameState.toScreenY(213));
                        }
                        final int[][] array5 = {{-92, 23}, {97, 29}, {132, 28}, {250, 28}, {407, 28}, {509, 28}, {610, 28}, {678, 28}, {819, 28}, {638, 28}};
                        for (int l = 0; l < array5.length; ++l) {
                            drawImageIfVisible(g, bush, GameState.toScreenX(array5[l][0]), GameState.toScreenY(array5[l][1]));
                        }
                        drawImageIfVisible(g, gate, GameState.toScreenX(13), GameState.toScreenY(135));
                        drawImageIfVisible(g, statue, GameState.toScreenX(383), GameState.toScreenY(145));
                        drawImageIfVisible(g, signPost, GameState.toScreenX(622), GameState.toScreenY(187));
                        // The flag shifts 0, 3 or 6 px to the right, moving one step per frame and
                        // repeating every three frames.
                        drawImageIfVisible(g, flag, GameState.toScreenX(907) + flagFrame * 3, GameState.toScreenY(179));
                        ++flagFrame;
                        if (flagFrame > 2) {
                            flagFrame = 0;
                        }
                        drawImageIfVisible(g, torch, GameState.toScreenX(813), GameState.toScreenY(199));
                        drawImageIfVisible(g, torch, GameState.toScreenX(785), GameState.toScreenY(202));
                        drawImageIfVisible(g, torch, GameState.toScreenX(824), GameState.toScreenY(206));
                        drawImageIfVisible(g, torch, GameState.toScreenX(244), GameState.toScreenY(206));
                        drawImageIfVisible(g, townClothesImage, GameState.toScreenX(535), GameState.toScreenY(210));
                        final int[][] array6 = {{225, 234}, {263, 234}, {301, 234}, {770, 234}, {808, 234}, {846, 234}, {884, 234}};
                        for (int n3 = 0; n3 < array6.length; ++n3) {
                            drawImageIfVisible(g, lantern, GameState.toScreenX(array6[n3][0]), GameState.toScreenY(array6[n3][1]));
                        }
                        break sceneDone;
                    }

                    default:
                        // Maps not listed above get no props and no water strip, but their tile
                        // map was still drawn.
                        break sceneDone;
                }
                // scrolling water along the bottom of the map (maps 25 and 126)
                for (int i = 0; i < GameState.map.getWidth() / cloudImage2.getWidth() + 2; ++i) {
                    drawImageIfVisible(g, cloudImage2, GameState.toScreenX(i * cloudImage2.getWidth()) - waterOffset,
                            GameState.toScreenY(GameState.map.getHeight() - cloudImage2.getHeight()));
                }
                // Water moves 5 px per frame, faster than the other layers, and wraps at one tile
                // width.
                waterOffset += 5;
                if (waterOffset >= cloudImage2.getWidth()) {
                    waterOffset = 0;
                }
                drawImageIfVisible(g, pillar, GameState.toScreenX(100),
                        GameState.toScreenY(195 - pillar.getHeight()));
                drawImageIfVisible(g, pillar, GameState.toScreenX(540),
                        GameState.toScreenY(195 - pillar.getHeight()));
            }
            else {
                // Screen is cleared to the fill colour 0 while the scene is hidden during a
                // transition.
                Painter.fillRect(g, 0, 0, Screen.width, Screen.height, 0);
            }
        }
        // The counts only gate the loops. When a count is above zero, every slot of the array is
        // painted and each sprite decides for itself whether it shows.
        if (this.player.effectCount > 0) {
            for (int n4 = 0; n4 < this.player.effectSprites.length; ++n4) {
                this.player.effectSprites[n4].paint(g);
            }
        }
        if (this.player.itemCount > 0) {
            for (int n5 = 0; n5 < this.player.itemSprites.length; ++n5) {
                this.player.itemSprites[n5].paint(g);
            }
        }
        this.effects.paint(g);
        switch (GameState.mapId) {
            case 127: {
                for (int n6 = 0; n6 < this.player.npcs.length; ++n6) {
                    this.player.npcs[n6].paint(g);
                }
                // The guide arrow sits above the nearest talkable NPC's head. nearNpcIndex is
                // called three times, so it has to return the same index within one frame.
                if (this.player.hasNpcToTalk()) {
                    Painter.drawImage(g, arrowImage, GameState.toScreenX(player.npcs[player.nearNpcIndex()].x) + 5, GameState.toScreenY(player.npcs[player.nearNpcIndex()].y - this.player.npcs[player.nearNpcIndex()].height) - 3, (byte) 4);
                }
                break;
            }

            default: {
                for (int n7 = 0; n7 < this.player.monsters.length; ++n7) {
                    // The level label and bar are drawn only when the label's anchor lies fully on
                    // screen. They never appear on map 126 or for monsters with hideLabel set.
                    if (this.player.monsters[n7].isAlive() && this.showLevels && GameState.mapId != 126 && !this.player.monsters[n7].hideLabel && GameState.toScreenX(this.player.monsters[n7].x) >= 0 && GameState.toScreenX(this.player.monsters[n7].x) <= Screen.width && GameState.toScreenY(this.player.monsters[n7].y) - player.monsters[n7].height - Screen.fontHeight >= 0 && GameState.toScreenY(this.player.monsters[n7].y) - player.monsters[n7].height - Screen.fontHeight <= Screen.height) {
                        Painter.drawString(g, "Lv " + String.valueOf(this.player.monsters[n7].level), GameState.toScreenX(this.player.monsters[n7].x), GameState.toScreenY(this.player.monsters[n7].y) - this.player.monsters[n7].height - Screen.fontHeight, 0, 16777215, 17);
                        // The bar is 30 px wide at full hp: hp 50 of 200 gives 50*30/200 = 7 px. A
                        // maxHp of 0 would throw a division error here.
                        Painter.fillRect(g, GameState.toScreenX(this.player.monsters[n7].x) - 15, GameState.toScreenY(this.player.monsters[n7].y) - this.player.monsters[n7].height - 5, this.player.monsters[n7].hp * 30 / this.player.monsters[n7].maxHp, 4, 9895830);
                        Painter.drawRect(g, GameState.toScreenX(this.player.monsters[n7].x) - 15, GameState.toScreenY(this.player.monsters[n7].y) - this.player.monsters[n7].height - 5, 30, 4, 0);
                    }
                    // The monster is painted whether or not its label was drawn.
                    this.player.monsters[n7].paint(g);
                }
                break;
            }
        }
        // The hero is painted between the dialog's back and front layers, so dialog front elements
        // sit above the hero. Companions are painted after both layers and cover them.
        this.dialog.paintBack(g);
        if (!this.player.isTransitioning()) {
            this.background2.drawTargetMarker(g);
        }
        for (int n8 = 0; n8 < this.player.objects.length; ++n8) {
            // Only objects of kind 38 are painted at this depth, above monsters and below the
            // hero.
            if (this.player.objects[n8].isAlive() && this.player.objects[n8].kind == 38) {
                this.player.objects[n8].paint(g);
            }
        }
        this.player.skillEffect.paint(g);
        // playerTagIndex below 0 means no tag. A tag index is used directly as an index into
        // painter.labels.
        if (this.musicEnabled && this.playerTagIndex >= 0) {
            Painter.drawString(g, this.painter.labels[this.playerTagIndex], GameState.toScreenX(this.player.hero.x), GameState.toScreenY(this.player.hero.y) - this.player.hero.height - 15 - Screen.fontHeight, 5308240, 0, 17);
        }
        if (this.player.hero.isAlive()) {
            this.player.hero.paint(g);
        }
        this.dialog.paintFront(g);
        if (this.player.companion.isAlive()) {
            this.player.companion.paint(g);
        }
        if (this.player.secondCompanion.isAlive()) {
            this.player.secondCompanion.paint(g);
        }
        if (this.player.thirdCompanion.isAlive()) {
            this.player.thirdCompanion.paint(g);
        }
        if (GameState.mapId != 126) {
            this.background2.drawObjective(g);
        }
        // The zone title shows for 31 frames after cursorTick is reset. The random 1 px shift each
        // frame makes it shake.
        if (this.cursorTick <= 30) {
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
            Painter.drawString(g, s, Screen.width / 2 - 1 + StringUtil.randomInt(2), Screen.height / 4 - Screen.fontHeight / 2 - 1 + StringUtil.randomInt(2), 16751616, 0, 17);
            ++this.cursorTick;
        }
        this.background2.drawDialog(g);
        this.background2.drawSummary(g);
        this.drawEntities(g);
        this.drawEffects(g);
        // The completion text rises 5 px per frame and switches colour on odd and even frames.
        // With questTimer 15 the offset is 0; at 1 it is (15-1)*5 = 70 px above the anchor.
        if (this.questTimer > 0) {
            int n9 = 0;
            switch (this.questTimer % 2) {
                case 0: {
                    n9 = 16711680;
                    break;
                }

                case 1: {
                    n9 = 16777215;
                    break;
                }
            }
            Painter.drawString(g, "Hoàn thành nhiệm vụ", GameState.toScreenX(this.anchorX), GameState.toScreenY(this.anchorY) - (15 - this.questTimer) * 5, n9, 0, 17);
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
                    for (int n10 = 0; n10 < GameState.map.getWidth() / groundTile.getWidth() + 1; ++n10) {
                        Painter.drawImage(g, groundTile, GameState.toScreenX(n10 * groundTile.getWidth()), GameState.toScreenY(250));
                    }
                    break;
                }
            }
        }
        if (GameState.showsQuestGuide()) {
            // The side arrow points toward the NPC of the current dialogue step when the hero is
            // over 50 units away and no dialogue is active. The arrow is on the left if the NPC is
            // to the left.
            if (this.background2.isValidIndex() && !this.background2.active && GameState.distance(this.player.hero, this.player.npcs[this.background2.dialogueTriggers[this.background2.currentIndex][1]]) > 50) {
                if (this.player.hero.x > this.player.npcs[this.background2.dialogueTriggers[this.background2.currentIndex][1]].x) {
                    this.effects.paintIcon(g, 17, GameState.map.getViewX() + 40, GameState.map.getViewY() + Screen.height / 3);
                }
                else {
                    this.effects.paintIcon(g, 18, GameState.map.getViewX() + Screen.width - 60, GameState.map.getViewY() + Screen.height / 3);
                }
            }

            // blinkPhase cycles 0, 1, 2, 3, 4, 5, then back to 0, once per frame.
            if(blinkPhase + 1 <= 5){
                this.blinkPhase++;
            } else{
                this.blinkPhase = 0;
            }
            if (this.background2.active) {
                // A step whose end trigger is type 3 shows the "4" and "6" key hints on either
                // side of the hero.
                switch (this.background2.endTriggers[this.background2.currentIndex][0]) {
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
        this.menu.paintHighlights(g);
        this.menu.paint(g);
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
        // Same pause rule as the energy warning: errorCode also works as a frame countdown for
        // this message.
        if (GameScreen.errorCode > 0) {
            Painter.drawString(g, "Kỹ năng phục hồi", Screen.width / 2, Screen.height / 2 - Screen.fontHeight / 2, 16711680, 17);
            if (!this.player.isPaused()) {
                --GameScreen.errorCode;
            }
        }
        // The boss bar and the HUD are drawn only when the menu is not active, so an open menu
        // hides them.
        if (!this.menu.isActive()) {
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
}
