import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
   public GameState player;
   public Actor2 dialog;
   public TreasureScreen input;
   private Image cellBorder;
   private byte optionIndex;
   public static int energyWarnTimer = 0;
   public static int sceneCounter = 0;
   public int animFrame = 0;
   public byte[] cellData;
   private String[] menuLabels;
   private byte scriptPointer;
   public byte buyIndex;
   public byte buyPageIndex;
   private boolean blocked;
   private boolean itemSelected;
   private int quantity = 1;
   private int unitPrice;
   private int arrowPhase;
   private Image iconImageD;
   private Image iconImageE;
   private Image cursorImage2;
   private Image headerBackground;
   private Image arrowImage3;
   private Image buyBsImage;
   private Image affordableFrame;
   private Image lockedIcon;
   private Image sparkleImage;
   public Image cursorImage;
   public Image costImage;
   public byte[][][] levels;
   private int[][] grid;
   private int[] cursor;
   public int jmPageIndex;
   private Image effectImageA;
   public int activeTab;
   private Image categoryActiveImage;
   private Image categoryInactiveImage;
   private Image effectImageE;
   private Image checkImage;
   public byte[] costsSectionA = new byte[0];
   public byte[] costsSectionB = new byte[0];
   private byte[] primaryItems;
   public byte[] armorItems;
   private int cursorFrame;
   public byte firstSelection;
   public byte rightBadge;
   private int cooldownA;
   private int cooldownB;
   private int cooldownC;
   private int cooldownD;

   /**
    * Draws the five-slot skill bar. Slots 0 and 1 get only an empty cell, a border and an optional
    * key hint. Slots 2 to 4 also get a skill icon. Each slot is 33 px wide from x = 35; the icon
    * sits 8 px into the slot and the border 6 px in. For slot 3 that gives 35 + 99 + 8 = 142.
    */
   private void drawPanel(Graphics g, int x, int y, boolean drawBackground, boolean showKeys) {
      if (drawBackground) {
         this.drawPanelFrame(g, 0, y, Screen.width, 25, true, 16314584);
      }

      // Column in costImage of the key hint shown under each slot
      byte[] keyIcons = new byte[]{7, 9, 11, 0, 12};

      for (int slot = 0; slot < 5; ++slot) {
         Painter.fillRect(g, 35 + slot * 33 + 8, y - 4, 20, 20, 16314584);
         if (slot >= 2) {
            int rowOffset = 0;
            int level = 0;
            switch (slot) {
               case 2:
                  if (this.player.skillSlotA.isActive()) {
                     rowOffset = 40;
                     level = 2;
                  } else {
                     rowOffset = 0;
                  }
                  break;
               case 3:
                  if (this.player.skillSlotC.isPrimaryForm()) {
                     rowOffset = 0;
                  } else {
                     rowOffset = 40;
                     level = 2;
                  }
                  break;
               case 4:
                  if (this.player.skillSlotB.isActive()) {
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
            if (this.levels[slot - 2][level][0] > 0 || GameState.stateId == 126) {
               switch (slot) {
                  case 2:
                     if (this.player.getSkillCostA() <= this.player.getMana()) {
                        // Column 20 * (slot - 2) picks this slot's icon in the sheet. The row
                        // picks the active or idle variant. The icon comes from affordableFrame
                        // when current mana covers the cost, otherwise from lockedIcon.
                        Painter.drawRegion(g, this.affordableFrame, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
                     } else {
                        Painter.drawRegion(g, this.lockedIcon, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
                     }

                     if (!this.player.skillSlotA.isActive()) {
                        // Cooldown overlay shrinking from the top
                        Painter.drawRegion(g, this.lockedIcon, 35 + slot * 33 + 8, y - 4 + (20 - 20 * this.cooldownA / this.player.getMaxCooldownA()), 0 + 20 * (slot - 2), rowOffset + 0 + (20 - 20 * this.cooldownA / this.player.getMaxCooldownA()), 20, 20 * this.cooldownA / this.player.getMaxCooldownA());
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
                     if (this.player.skillSlotC.isPrimaryForm()) {
                        if (this.player.getSkillCostC() <= this.player.getMana()) {
                           Painter.drawRegion(g, this.affordableFrame, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
                        } else {
                           Painter.drawRegion(g, this.lockedIcon, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
                        }

                        Painter.drawRegion(g, this.lockedIcon, 35 + slot * 33 + 8, y - 4 + (20 - 20 * this.cooldownC / this.player.getMaxCooldownC()), 0 + 20 * (slot - 2), rowOffset + 0 + (20 - 20 * this.cooldownC / this.player.getMaxCooldownC()), 20, 20 * this.cooldownC / this.player.getMaxCooldownC());
                        Painter.drawLine(g, 35 + slot * 33 + 8, y - 4 + (20 - 20 * this.cooldownC / this.player.getMaxCooldownC()), 35 + slot * 33 + 8 + 20, y - 4 + (20 - 20 * this.cooldownC / this.player.getMaxCooldownC()), 16755234);
                        if (this.cooldownC == 1) {
                           Painter.fillRect(g, 35 + slot * 33 + 8, y - 4, 20, 20, 16777215);
                        }
                     } else {
                        if (this.player.getSkillCostD() <= this.player.getMana()) {
                           Painter.drawRegion(g, this.affordableFrame, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
                        } else {
                           Painter.drawRegion(g, this.lockedIcon, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
                        }

                        Painter.drawRegion(g, this.lockedIcon, 35 + slot * 33 + 8, y - 4 + (20 - 20 * this.cooldownD / this.player.getMaxCooldownD()), 0 + 20 * (slot - 2), rowOffset + 0 + (20 - 20 * this.cooldownD / this.player.getMaxCooldownD()), 20, 20 * this.cooldownD / this.player.getMaxCooldownD());
                        Painter.drawLine(g, 35 + slot * 33 + 8, y - 4 + (20 - 20 * this.cooldownD / this.player.getMaxCooldownD()), 35 + slot * 33 + 8 + 20, y - 4 + (20 - 20 * this.cooldownD / this.player.getMaxCooldownD()), 16755234);
                        if (this.cooldownD == 1) {
                           Painter.fillRect(g, 35 + slot * 33 + 8, y - 4, 20, 20, 16777215);
                        }
                     }
                     break;
                  case 4:
                     if (this.player.getSkillCostB() <= this.player.getMana()) {
                        Painter.drawRegion(g, this.affordableFrame, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
                     } else {
                        Painter.drawRegion(g, this.lockedIcon, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
                     }

                     if (!this.player.skillSlotB.isActive()) {
                        Painter.drawRegion(g, this.lockedIcon, 35 + slot * 33 + 8, y - 4 + (20 - 20 * this.cooldownB / this.player.getMaxCooldownB()), 0 + 20 * (slot - 2), rowOffset + 0 + (20 - 20 * this.cooldownB / this.player.getMaxCooldownB()), 20, 20 * this.cooldownB / this.player.getMaxCooldownB());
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
               // A locked skill is always drawn from lockedIcon, with no affordability or cooldown
               // overlay.
               Painter.drawRegion(g, this.lockedIcon, 35 + slot * 33 + 8, y - 4, 0 + 20 * (slot - 2), rowOffset + 0, 20, 20);
            }
         }

         Painter.drawImage(g, this.cellBorder, 35 + slot * 33 + 6, y - 6);
         if (showKeys) {
            // Each hint is a 9×10 cell. Its column in costImage is keyIcons[slot] * 9, so slot 1
            // reads from x = 81.
            Painter.drawRegion(g, this.costImage, 35 + slot * 33 + 6 + 21, y - 6 + 18, 0 + keyIcons[slot] * 9, 0, 9, 10);
         }
      }

      // -1 means empty. Otherwise these two item icons sit over slots 0 and 1 (x = 53 and 86).
      if (this.firstSelection != -1) {
         this.dialog.drawItemIcon(g, this.firstSelection, 53, y - 6 + 12, false, false, false);
      }

      if (this.rightBadge != -1) {
         this.dialog.drawItemIcon(g, this.rightBadge, 86, y - 6 + 12, false, false, false);
      }

   }

   /**
    * Sets the popup menu entries for a menu type and opens it. Types 0, 2 and 3 have a menu; any
    * other value leaves cellData and menuLabels unchanged and does not change state. The last
    * entry of every list is 3, the return label.
    */
   public final void setMenuType(byte menuType) {
      boolean hasMenu = false;
      switch (menuType) {
         case 0:
            this.cellData = new byte[]{5, 6, 7, 8, 9, 10, 3};
            hasMenu = true;
            break;
         case 1:
         default:
            break;
         case 2:
            this.cellData = new byte[]{4, 3};
            hasMenu = true;
            break;
         case 3:
            this.cellData = new byte[]{1, 3};
            hasMenu = true;
      }

      if (hasMenu) {
         this.menuLabels = new String[this.cellData.length];

         for (int index = 0; index < this.cellData.length; ++index) {
            // Codes 0 and 9 share a label, and so do 6 and 10. A code with no case would leave a
            // null label.
            switch (this.cellData[index]) {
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
         this.scriptPointer = 0;
         this.enterState((byte)10);
      }

   }

   private void drawMenuList(Graphics g) {
      // The frame width comes from the width of the return label, so every label is assumed to fit
      // that width. The list is vertically centred on the integer half of its length. For 7
      // entries, 7 / 2 = 3 rows sit above the centre line.
      this.drawPanelFrame(g, Screen.width / 2 - Screen.font.stringWidth("Quay về") / 2 - 10, Screen.height / 2 - Screen.lineHeight / 2 - (this.cellData.length / 2 * Screen.lineHeight) - 5, Screen.font.stringWidth("Quay về") + 20, this.cellData.length * Screen.lineHeight + 10, true, 16314584);

      for (int index = 0; index < this.cellData.length; ++index) {
         if (this.scriptPointer == index) {
            // Anchor 17 centres each label horizontally at the screen centre and places it by its
            // top edge. The selected entry is drawn in red, the others in white.
            Painter.drawOutlinedString(g, this.menuLabels[index], Screen.width / 2, Screen.height / 2 - Screen.lineHeight / 2 - this.cellData.length / 2 * Screen.lineHeight + index * Screen.lineHeight, 0, 16711680, 17);
         } else {
            Painter.drawOutlinedString(g, this.menuLabels[index], Screen.width / 2, Screen.height / 2 - Screen.lineHeight / 2 - this.cellData.length / 2 * Screen.lineHeight + index * Screen.lineHeight, 0, 16777215, 17);
         }
      }

   }

   /**
    * Draws the shop screen. Tab 0 buys and tab 1 sells (buyIndex). Each has two categories
    * (activeTab). buyPageIndex picks where the focus is: 0 on the tabs, 1 on the categories, 2 on
    * the item grid.
    */
   private void drawMainMenu(Graphics g) {
      Painter.fillRect(g, 0, 0, Screen.width, Screen.height, 4204568);
      for (int tab = 0; tab < 2; ++tab) {
         // Inactive tabs are drawn before the panel frame and the active tab after it, so the
         // active tab overlaps the frame.
         if (this.buyIndex != tab) {
            Painter.drawImage(g, this.iconImageE, 9 + tab * 125, 1);
         }
      }

      this.drawPanelFrame(g, 1, 21, 238, 298, true, 16314584);

      for (int tab = 0; tab < 2; ++tab) {
         if (this.buyIndex == tab) {
            Painter.drawImage(g, this.iconImageD, 9 + tab * 125, 1);
            if (this.buyPageIndex == 0) {
               Painter.drawImage(g, this.checkImage, 9 + tab * 125 + 2 + this.iconImageD.getWidth() / 2 - this.checkImage.getWidth() / 2, 4 + this.iconImageD.getHeight() / 2 - this.checkImage.getHeight() / 2);
            }
         }
      }

      Painter.drawRegion(g, this.buyBsImage, 11 + this.iconImageD.getWidth() / 2 - 18, 4 + this.iconImageD.getHeight() / 2 - 6 - 3, 0, 0, 36, 13);
      Painter.drawRegion(g, this.buyBsImage, 136 + this.iconImageD.getWidth() / 2 - 18, 4 + this.iconImageD.getHeight() / 2 - 6 - 3, 0, 13, 36, 13);
      Painter.drawImage(g, this.headerBackground, 6, 26);
      switch (this.buyIndex) {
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
                  Painter.drawImage(g, this.effectImageA, 40 + col * 42, 56 + row * 41);
               }
            }

            // Shows three grid rows starting at jmPageIndex. grid must have at least jmPageIndex +
            // 3 rows. The item index is row * 4 + col (row << 2), so a row is assumed to hold at
            // most four columns. Cells past the end of the item list stay empty.
            for (int row = this.jmPageIndex; row < this.jmPageIndex + 3; ++row) {
               for (int col = 0; col < this.grid[row].length; ++col) {
                  switch (this.activeTab) {
                     case 0:
                        if ((row << 2) + col < this.primaryItems.length) {
                           this.dialog.drawItemIcon(g, this.primaryItems[(row << 2) + col], 40 + col * 42 + 17, 56 + 41 * (row - this.jmPageIndex) + 17, false, false, false);
                        }
                        break;
                     case 1:
                        if ((row << 2) + col < this.armorItems.length) {
                           this.dialog.drawItemIcon(g, this.armorItems[(row << 2) + col], 40 + col * 42 + 17, 56 + 41 * (row - this.jmPageIndex) + 17, false, false, true);
                        }
                        break;
                     default:
                        break;
                  }

                  if (row == this.cursor[1] && col == this.cursor[0] && this.buyPageIndex == 2) {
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
                     Painter.drawRegion(g, this.cursorImage2, col + 40 + col * 41 + 17 - this.cursorImage2.getWidth() / 4, 56 + 41 * (row - this.jmPageIndex) + 17 - this.cursorImage2.getHeight() / 2, 0 + (frame << 5), 0, 32, 32);
                     ++this.cursorFrame;
                     if (this.cursorFrame > 3) {
                        this.cursorFrame = 0;
                     }
                  }
               }
            }

            if (this.buyPageIndex == 2) {
               switch (this.activeTab) {
                  case 0:
                     if ((this.cursor[1] << 2) + this.cursor[0] < this.primaryItems.length) {
                        // cursor[1] is an absolute grid row, like row, not a row relative to the
                        // page.
                        this.dialog.drawItemDetails(g, this.primaryItems[(this.cursor[1] << 2) + this.cursor[0]], this.dialog.popupX, this.dialog.popupY, 90);
                     }
                     break;
                  case 1:
                     if ((this.cursor[1] << 2) + this.cursor[0] < this.armorItems.length) {
                        this.dialog.drawItemDetails(g, this.armorItems[(this.cursor[1] << 2) + this.cursor[0]], this.dialog.popupX, this.dialog.popupY, 90);
                     }
                     break;
                  default:
                     break;
               }
            }

            for (int category = 0; category < 2; ++category) {
               if (this.activeTab == category) {
                  Painter.drawImage(g, this.categoryActiveImage, 12, 60 + category * 44);
                  if (this.buyPageIndex == 1) {
                     Painter.drawImage(g, this.checkImage, 14 + this.categoryActiveImage.getWidth() / 2 - this.checkImage.getWidth() / 2, 60 + category * 44 + 3 + this.categoryActiveImage.getHeight() / 2 - this.checkImage.getHeight() / 2);
                  }
               }

               // The category labels step 54 px apart while the category buttons step 44.
               Painter.drawRegion(g, this.effectImageE, 17, 58 + category * 54, 0 + category * 13, 0, 13, 67);
            }

            // The scroll bar has grid.length rows with three visible from jmPageIndex.
            this.drawScrollBar(g, 206, 51, 15, 122, this.grid.length, 3, this.jmPageIndex);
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
                  Painter.drawImage(g, this.effectImageA, 40 + col * 42, 56 + row * 41);
               }
            }

            for (int row = this.jmPageIndex; row < this.jmPageIndex + 3; ++row) {
               for (int col = 0; col < this.grid[row].length; ++col) {
                  switch (this.activeTab) {
                     case 0:
                        if ((row << 2) + col < this.costsSectionA.length) {
                           // In the sell tab, the third icon flag is set for category 0 items,
                           // where the buy tab sets none.
                           this.dialog.drawItemIcon(g, this.costsSectionA[(row << 2) + col], 40 + col * 42 + 17, 56 + 41 * (row - this.jmPageIndex) + 17, true, false, false);
                        }
                        break;
                     case 1:
                        if ((row << 2) + col < this.costsSectionB.length) {
                           this.dialog.drawItemIcon(g, this.costsSectionB[(row << 2) + col], 40 + col * 42 + 17, 56 + 41 * (row - this.jmPageIndex) + 17, false, false, true);
                        }
                        break;
                     default:
                        break;
                  }

                  if (row == this.cursor[1] && col == this.cursor[0] && this.buyPageIndex == 2) {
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

                     Painter.drawRegion(g, this.cursorImage2, col + 40 + col * 41 + 17 - this.cursorImage2.getWidth() / 4, 56 + 41 * (row - this.jmPageIndex) + 17 - this.cursorImage2.getHeight() / 2, 0 + (frame << 5), 0, 32, 32);
                     ++this.cursorFrame;
                     if (this.cursorFrame > 3) {
                        this.cursorFrame = 0;
                     }
                  }
               }
            }

            if (this.buyPageIndex == 2) {
               switch (this.activeTab) {
                  case 0:
                     if ((this.cursor[1] << 2) + this.cursor[0] < this.costsSectionA.length) {
                        this.dialog.drawItemDetails(g, this.costsSectionA[(this.cursor[1] << 2) + this.cursor[0]], this.dialog.popupX, this.dialog.popupY, 90);
                     }
                     break;
                  case 1:
                     if ((this.cursor[1] << 2) + this.cursor[0] < this.costsSectionB.length) {
                        this.dialog.drawItemDetails(g, this.costsSectionB[(this.cursor[1] << 2) + this.cursor[0]], this.dialog.popupX, this.dialog.popupY, 90);
                     }
                     break;
                  default:
                     break;
               }
            }

            for (int category = 0; category < 2; ++category) {
               if (this.activeTab == category) {
                  Painter.drawImage(g, this.categoryActiveImage, 12, 60 + category * 44);
                  if (this.buyPageIndex == 1) {
                     Painter.drawImage(g, this.checkImage, 14 + this.categoryActiveImage.getWidth() / 2 - this.checkImage.getWidth() / 2, 60 + category * 44 + 3 + this.categoryActiveImage.getHeight() / 2 - this.checkImage.getHeight() / 2);
                  }
               }

               Painter.drawRegion(g, this.effectImageE, 17, 58 + category * 54, 0 + category * 13, 0, 13, 67);
            }

            this.drawScrollBar(g, 206, 51, 15, 122, this.grid.length, 3, this.jmPageIndex);
            break;
         default:
            break;
      }

      // The sparkle sheet holds four frames across. It animates only while moneyChanged is set and
      // clears the flag after a full cycle, so it ends on frame 0.
      Painter.drawRegion(g, this.sparkleImage, 220 - this.sparkleImage.getWidth() / 4, 35 - this.sparkleImage.getHeight() / 2, 0 + this.animFrame * this.sparkleImage.getWidth() / 4, 0, this.sparkleImage.getWidth() / 4, this.sparkleImage.getHeight());
      if (this.player.moneyChanged) {
         if (this.animFrame + 1 < 4) {
            ++this.animFrame;
         } else {
            this.animFrame = 0;
            this.player.moneyChanged = false;
         }
      }

      // The money digits are drawn just left of the sparkle. cursorImage holds ten digit glyphs
      // across its width.
      Painter.drawNumber(g, this.cursorImage, this.player.getMoney(), 220 - this.sparkleImage.getWidth() / 4 - 5, 35 - this.cursorImage.getHeight() / 2, this.cursorImage.getWidth() / 10, this.cursorImage.getHeight(), 0, false, 2);
      if (this.itemSelected) {
         switch (this.buyIndex) {
            case 0:
               switch (this.activeTab) {
                  case 0:
                     // Unlike the grid, this index is not bounds-checked. itemSelected must only
                     // be set while the cursor is on an existing item.
                     this.drawItemPopup(g, this.primaryItems[(this.cursor[1] << 2) + this.cursor[0]]);
                     break;
                  case 1:
                     this.drawItemPopup(g, this.armorItems[(this.cursor[1] << 2) + this.cursor[0]]);
                     break;
                  default:
                     break;
               }
               break;
            case 1:
               switch (this.activeTab) {
                  case 0:
                     this.drawItemPopup(g, this.costsSectionA[(this.cursor[1] << 2) + this.cursor[0]]);
                     break;
                  case 1:
                     this.drawItemPopup(g, this.costsSectionB[(this.cursor[1] << 2) + this.cursor[0]]);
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
      Painter.drawImage(graphics, this.effectImageA, boxX + 15, boxY + 11);
      this.dialog.drawItemIcon(graphics, item, boxX + 15 + this.effectImageA.getWidth() / 2, boxY + 11 + this.effectImageA.getHeight() / 2, false, false, false);
      // costImage holds 15 equal cells across; the quantity is drawn with its cells.
      Painter.drawNumber(graphics, this.costImage, this.quantity, boxX + 81, boxY + 22, this.costImage.getWidth() / 15, this.costImage.getHeight(), 0, false, 1);
      switch (this.buyIndex) {
         case 0:
            if (this.input.isUnlocked((byte)0)) {
               // Discounted price: 70% of the normal cost
               Painter.drawRegion(graphics, this.costImage, boxX + 60 - (String.valueOf(this.quantity * this.unitPrice * 70 / 100).length() + 2) * 9 / 2 - 2, boxY + 56, 126, 0, 9, 10);
               Painter.drawNumber(graphics, this.cursorImage, this.quantity * this.unitPrice * 70 / 100, boxX + 60, boxY + 56, this.cursorImage.getWidth() / 10, this.cursorImage.getHeight(), 0, false, 1);
               Painter.drawRegion(graphics, this.buyBsImage, boxX + 18, boxY + 76, 0, 0, 36, 13);
            } else {
               Painter.drawRegion(graphics, this.costImage, boxX + 60 - (String.valueOf(this.quantity * this.unitPrice).length() + 2) * 9 / 2 - 2, boxY + 56, 126, 0, 9, 10);
               Painter.drawNumber(graphics, this.cursorImage, this.quantity * this.unitPrice, boxX + 60, boxY + 56, this.cursorImage.getWidth() / 10, this.cursorImage.getHeight(), 0, false, 1);
               Painter.drawRegion(graphics, this.buyBsImage, boxX + 18, boxY + 76, 0, 0, 36, 13);
            }
            break;
         case 1:
            // Selling returns a fifth of the price
            Painter.drawRegion(graphics, this.costImage, boxX + 60 - (String.valueOf(this.quantity * this.unitPrice / 5).length() + 2) * 9 / 2 - 2, boxY + 56, 117, 0, 9, 10);
            Painter.drawNumber(graphics, this.cursorImage, this.quantity * this.unitPrice / 5, boxX + 60, boxY + 56, this.cursorImage.getWidth() / 10, this.cursorImage.getHeight(), 0, false, 1);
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

      Painter.drawRegion(graphics, this.arrowImage3, boxX + 77, boxY + 15 - arrowOffset, 0, 0, 8, 5);
      Painter.drawRegion(graphics, this.arrowImage3, boxX + 77, boxY + 35 + arrowOffset, 0, 5, 8, 5);
      Painter.drawRegion(graphics, this.buyBsImage, boxX + 72, boxY + 76, 0, 26, 36, 13);
   }
}
