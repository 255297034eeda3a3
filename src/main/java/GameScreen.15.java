import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen {
   public boolean isActive;
   public static byte battleState;
   public GameState player;
   public Quest background2;
   public Painter painter;
   public Actor2 dialog;
   private static ResourceLoader sharedBuffer;
   private ListHandler storage;
   private boolean isDirty = false;
   private byte optionIndex;
   public static int energyWarnTimer;
   private int cursorTick;
   public static int cursorY;
   public static int comboTimer;
   public Image background3;
   public byte buyIndex;
   public byte cursorState;
   private int[][] grid;
   private int[] cursor;
   public int jmPageIndex;
   private int frame;
   public int activeTab;
   public byte[] costsSectionA = new byte[0];
   public byte[] costsSectionB = new byte[0];
   private boolean itemReady;
   private boolean pickingSpell;
   private byte actionStep;
   public byte firstSelection;
   public byte rightBadge;
   public byte banner;
   public byte slotD;
   public boolean detailView;
   private boolean busy;
   private byte messageCode;
   private static Image edgeTopImage;
   private static Image tabImage;
   private static Player activePlayer;
   public static byte currentMode;

   private void onKey(int k) {
      if (this.busy) {
         this.busy = false;
      } else if (this.detailView) {
         switch(k) {
         case -7:
            this.dialog.refresh();
            this.detailView = false;
            break;
         case -6:
            // The selected cell index is row * 4 + column, so the grid is four cells wide. For
            // example, row 2, column 1 gives index 9.
            if (this.player.getLevel(this.costsSectionB[(this.cursor[1] << 2) + this.cursor[0]]) < 10) {
               if (this.dialog.isActive[16] > 0) {
                  if (this.player.getGold() >= 1000) {
                     this.player.spendGold(1000);
                     // The item is taken only after the gold check passes. It is taken whether the
                     // upgrade then succeeds or fails.
                     this.player.addStock(0, (byte)16, 1);
                     // The success chance falls as the level rises: 100 - 9 * (level + 1) percent.
                     // Level 0 gives 91, and level 9 gives 10.
                     if (StringUtil.random(100) < 100 - 9 * (this.dialog.getLevel(this.costsSectionB[(this.cursor[1] << 2) + this.cursor[0]]) + 1)) {
                        this.dialog.upgrade(this.costsSectionB[(this.cursor[1] << 2) + this.cursor[0]]);
                        this.player.addGold(this.player.getBonus() * 5);
                        // While busy is set, the next key press only clears it and is otherwise
                        // ignored. The message chosen by messageCode stays up until then.
                        this.busy = true;
                        this.messageCode = 0;
                     } else {
                        // On failure the count is set to half the cost minus one. For example, a
                        // cost of 20 leaves 9.
                        this.player.setCount(this.costsSectionB[(this.cursor[1] << 2) + this.cursor[0]], this.player.getCost(this.costsSectionB[(this.cursor[1] << 2) + this.cursor[0]]) / 2 - 1);
                        this.busy = true;
                        this.messageCode = 1;
                     }
                  } else {
                     this.busy = true;
                     this.messageCode = 3;
                  }
               } else {
                  this.busy = true;
                  this.messageCode = 2;
               }
            } else {
               this.busy = true;
               this.messageCode = 4;
            }

            // This check runs after every outcome, including the refusal messages. So a slot
            // already at level 10 is always cleared in the dialog.
            if (this.player.getLevel(this.costsSectionB[(this.cursor[1] << 2) + this.cursor[0]]) == 10) {
               this.dialog.setLevel(this.costsSectionB[(this.cursor[1] << 2) + this.cursor[0]], 0);
            }
            break;
         case 48:
            this.dialog.handleKey(k);
         }
      } else {
         switch(k) {
         case -7:
            if (this.cursorState > 0) {
               --this.cursorState;
            }
            break;
         case -6:
         case -5:
         case 53:
            switch(this.cursorState) {
            case 1:
               // This repeats the case test, so the step always moves from 1 to 2.
               if (this.cursorState == 1) {
                  ++this.cursorState;
               }
               break;
            case 2:
               switch(this.activeTab) {
               case 0:
                  // The index is checked against the array length before it is read. A cursor over
                  // an empty trailing cell does nothing. Entries of -1 and 16 cannot be picked
                  // here.
                  if ((this.cursor[1] << 2) + this.cursor[0] < this.costsSectionA.length && this.costsSectionA[(this.cursor[1] << 2) + this.cursor[0]] != -1 && this.costsSectionA[(this.cursor[1] << 2) + this.cursor[0]] != 16) {
                     this.pickingSpell = true;
                     this.cursorState = 3;
                  }
                  break;
               case 1:
                  if ((this.cursor[1] << 2) + this.cursor[0] < this.costsSectionB.length && this.costsSectionB[(this.cursor[1] << 2) + this.cursor[0]] != -1) {
                     this.itemReady = true;
                     this.cursorState = 3;
                  }
               }
               break;
            case 3:
               switch(this.activeTab) {
               case 0:
                  switch(this.actionStep) {
                  case 0:
                     this.dialog.select(this.costsSectionA[(this.cursor[1] << 2) + this.cursor[0]]);
                     this.actionStep = 0;
                     this.cursorState = 2;
                     break;
                  case 1:
                     // The three slots firstSelection, rightBadge and banner never hold the same
                     // value. Assigning one clears any other slot that had it.
                     this.firstSelection = this.costsSectionA[(this.cursor[1] << 2) + this.cursor[0]];
                     if (this.rightBadge == this.firstSelection) {
                        this.rightBadge = -1;
                     }

                     if (this.banner == this.firstSelection) {
                        this.banner = -1;
                     }

                     this.actionStep = 0;
                     this.cursorState = 2;
                     break;
                  case 2:
                     this.rightBadge = this.costsSectionA[(this.cursor[1] << 2) + this.cursor[0]];
                     if (this.firstSelection == this.rightBadge) {
                        this.firstSelection = -1;
                     }

                     if (this.banner == this.rightBadge) {
                        this.banner = -1;
                     }

                     this.actionStep = 0;
                     this.cursorState = 2;
                     break;
                  case 3:
                     // Only values 0 to 5 may go in the banner slot. Picking the current banner
                     // again clears it. Any other value shows message 5.
                     switch(this.costsSectionA[(this.cursor[1] << 2) + this.cursor[0]]) {
                     case 0:
                     case 1:
                     case 2:
                     case 3:
                     case 4:
                     case 5:
                        if (this.banner == this.costsSectionA[(this.cursor[1] << 2) + this.cursor[0]]) {
                           this.banner = -1;
                        } else {
                           this.banner = this.costsSectionA[(this.cursor[1] << 2) + this.cursor[0]];
                           if (this.firstSelection == this.banner) {
                              this.firstSelection = -1;
                           }

                           if (this.rightBadge == this.banner) {
                              this.rightBadge = -1;
                           }
                        }
                        break;
                     default:
                        this.busy = true;
                        this.messageCode = 5;
                     }

                     this.actionStep = 0;
                     this.cursorState = 2;
                  }
                  break;
               case 1:
                  switch(this.actionStep) {
                  case 0:
                     if (this.costsSectionB[(this.cursor[1] << 2) + this.cursor[0]] != -1) {
                        this.dialog.describe(this.costsSectionB[(this.cursor[1] << 2) + this.cursor[0]]);
                        this.dialog.refresh();
                        this.detailView = true;
                     }

                     this.actionStep = 0;
                     this.cursorState = 2;
                     break;
                  case 1:
                     this.slotD = -1;
                     this.actionStep = 0;
                     this.cursorState = 2;
                  }
               }
            }
            break;
         case -4:
         case 54:
            switch(this.cursorState) {
            case 2:
               if (this.cursor[0] + 1 <= 3) {
                  ++this.cursor[0];
               }

               this.dialog.refresh();
            }
            break;
         case -3:
         case 52:
            switch(this.cursorState) {
            case 2:
               if (this.cursor[0] - 1 >= 0) {
                  --this.cursor[0];
               }

               this.dialog.refresh();
            }
            break;
         case -2:
         case 56:
            switch(this.cursorState) {
            case 1:
               // Changing tab resets the scroll window and the cursor. That way an index from the
               // other tab's array is never reused.
               if (this.activeTab + 1 <= 1) {
                  ++this.activeTab;
                  this.frame = 0;
                  this.jmPageIndex = 0;
                  this.cursor[0] = 0;
                  this.cursor[1] = 0;
               }
               break;
            case 2:
               // frame is the cursor's row inside a three-row window, with values 0 to 2.
               // jmPageIndex is the first visible row and never goes past grid.length - 3. Moving
               // past the window scrolls it instead.
               if (this.frame + 1 < 3) {
                  ++this.frame;
                  if (this.cursor[1] + 1 < this.grid.length) {
                     ++this.cursor[1];
                  }
               } else {
                  // If the grid has fewer than three rows, this limit is below zero, so the page
                  // never scrolls.
                  if (this.jmPageIndex + 1 <= this.grid.length - 3) {
                     ++this.jmPageIndex;
                  }

                  if (this.cursor[1] + 1 < this.grid.length) {
                     ++this.cursor[1];
                  }
               }

               this.dialog.refresh();
               break;
            case 3:
               switch(this.activeTab) {
               case 0:
                  if (this.actionStep + 1 <= 3) {
                     ++this.actionStep;
                  }
               }
            }
            break;
         case -1:
         case 50:
            switch(this.cursorState) {
            case 1:
               if (this.activeTab - 1 >= 0) {
                  --this.activeTab;
                  this.frame = 0;
                  this.jmPageIndex = 0;
                  this.cursor[0] = 0;
                  this.cursor[1] = 0;
               }
               break;
            case 2:
               if (this.frame - 1 >= 0) {
                  --this.frame;
                  if (this.cursor[1] > 0) {
                     --this.cursor[1];
                  }
               } else {
                  if (this.jmPageIndex - 1 >= 0) {
                     --this.jmPageIndex;
                  }

                  if (this.cursor[1] > 0) {
                     --this.cursor[1];
                  }
               }

               this.dialog.refresh();
               break;
            case 3:
               switch(this.activeTab) {
               case 0:
                  if (this.actionStep - 1 >= 0) {
                     --this.actionStep;
                  }
               }
            }
            break;
         case 48:
            if (this.cursorState == 2) {
               this.dialog.handleKey(k);
            }
         }
      }

   }

   /**
    * This handler is used for the quest list. Only state 1 scrolls it, and confirm keys do
    * nothing.
    */
   private void onSecondaryKey(int k) {
      switch(k) {
      case -7:
         if (this.cursorState > 0) {
            --this.cursorState;
         }
         break;
      case -5:
      case 53:
         break;
      case -2:
      case 56:
         switch(this.cursorState) {
         case 1:
            this.background2.scrollDown();
         }
         break;
      case -1:
      case 50:
         switch(this.cursorState) {
         case 1:
            this.background2.scrollUp();
         }
      }

   }

   public static void drawPanel(Graphics g, int x, int y, int w, int h, int maxLen, int len, int offsetLen) {
      Painter.drawLine(g, x, y + 7, x, y + h - 7, 7874576);
      Painter.drawLine(g, x + 1, y + 7, x + 1, y + h - 7, 16316584);
      Painter.drawLine(g, x + 2, y + 7, x + 2, y + h - 7, 11030592);
      Painter.fillRect(g, x + 3, y + 7, 8, h - 14, 12300434);
      Painter.drawLine(g, x + 11, y + 7, x + 11, y + h - 7, 11030592);
      Painter.drawLine(g, x + 12, y + 7, x + 12, y + h - 7, 16300104);
      Painter.drawLine(g, x + 13, y + 7, x + 13, y + h - 7, 5244928);
      Painter.drawLine(g, x + 15 - 1, y + 7, x + 15 - 1, y + h - 7, 9461848);
      // The top and bottom caps are two 15x8 rows of the same edge image.
      Painter.drawRegion(g, edgeTopImage, x, y, 0, 0, 15, 8);
      Painter.drawRegion(g, edgeTopImage, x, y + h - 8, 0, 8, 15, 8);
      // The scrollbar thumb is drawn only when the content is longer than the visible length.
      if (maxLen > len) {
         int drawLen = h - 13;
         // The thumb length is proportional to the visible share, with a minimum of 4 pixels. For
         // example, h = 113, maxLen = 200 and len = 50 give a track of 100 and a thumb of 25.
         int newLen = len * drawLen / maxLen;
         if (newLen < 4) {
            newLen = 4;
         }

         // The thumb offset uses the same scale as its length. An offset of 100 out of 200 on a
         // 100-pixel track moves it down 50.
         int offsetLen2 = offsetLen * drawLen / maxLen;
         if (y + offsetLen2 + newLen > y + h) {
            y = y + h - newLen - newLen - 13;
         }

         int newX = x + 3;
         int i = y + 7 + offsetLen2;
         Graphics g2 = g;
         Painter.drawLine(g, newX, i + 1, newX, i + newLen - 1, 3168448);
         Painter.fillRect(g2, newX + 1, i + 1, 5, newLen - 2, 6850784);
         Painter.drawLine(g2, newX + 6, i + 1, newX + 6, i + newLen - 1, 3168448);
         Painter.drawLine(g2, newX + 7, i + 1, newX + 7, i + newLen - 1, 2637968);
         Painter.drawRegion(g2, tabImage, newX, i, 0, 0, 8, 2);
         Painter.drawRegion(g2, tabImage, newX, i + newLen - 2, 0, 2, 8, 2);
      }

   }

   public static Image loadImage(String path, String packName) {
      // The first argument names the .bmi archive and the second the .png entry in it.
      byte[] bytes = sharedBuffer.readBytes((new StringBuffer(String.valueOf(path))).append(".bmi").toString(), (new StringBuffer(String.valueOf(packName))).append(".png").toString());
      return Image.createImage(bytes, 0, bytes.length);
   }

   private static void drawImageAlpha(Graphics g, Image src, int plne, int width, int alphavalue) {
      int alpha = src.getWidth();
      int imgHeight = src.getHeight();
      int len = alpha * imgHeight;
      int[] srcRGB = new int[len];
      int[] newRGB = new int[len];

      try {
         src.getRGB(srcRGB, 0, alpha, 0, 0, alpha, imgHeight);
      } catch (Exception e) {
         Exception e2 = e;
         e.printStackTrace();
      }

      for(int i = 0; i < len; ++i) {
         // Fully transparent pixels are copied unchanged. Every other pixel has the alpha value
         // added to its top byte.
         if (srcRGB[i] >> 24 == 0) {
            newRGB[i] = srcRGB[i];
         } else {
            newRGB[i] = srcRGB[i] + (alphavalue << 24);
         }
      }

      g.drawRGB(newRGB, 0, alpha, plne, width, alpha, imgHeight, true);
   }

   private static void drawClippedImage(Graphics g, Image src, int alphavalue, int plne, int width, int distance, int y, int clipw, int cliph) {
      // The clip's top is fixed at 8, matching the fixed y used in the draw below. The y parameter
      // is not used. The clip is reset to the full screen afterwards.
      g.setClip(plne, 8, clipw, cliph);
      int alpha = src.getWidth();
      int imgHeight = src.getHeight();
      int len = alpha * imgHeight;
      int[] srcRGB = new int[len];
      int[] newRGB = new int[len];

      try {
         src.getRGB(srcRGB, 0, alpha, 0, 0, alpha, imgHeight);
      } catch (Exception e) {
         Exception e2 = e;
         e.printStackTrace();
      }

      for(int i = 0; i < len; ++i) {
         if (srcRGB[i] >> 24 == 0) {
            newRGB[i] = srcRGB[i];
         } else {
            newRGB[i] = srcRGB[i] + (alphavalue << 24);
         }
      }

      g.drawRGB(newRGB, 0, alpha, plne - distance, 8, alpha, imgHeight, true);
      g.setClip(0, 0, Screen.width, Screen.height);
   }

   public final void playMidi(String s) {
      try {
         // Both branches build a player that loops forever after prefetch. Any failure is
         // swallowed and leaves no music.
         if (activePlayer == null) {
            activePlayer = Manager.createPlayer(this.getClass().getResourceAsStream(s), "audio/midi");
            activePlayer.prefetch();
            activePlayer.setLoopCount(-1);
         } else {
            // The old player is closed only while isDirty is set. Otherwise the reference is
            // simply replaced.
            this.releasePlayer();
            activePlayer = Manager.createPlayer(this.getClass().getResourceAsStream(s), "audio/midi");
            activePlayer.prefetch();
            activePlayer.setLoopCount(-1);
         }
      } catch (Exception e) {
      }

   }

   private void resumeMusic() {
      // All music control is skipped unless isDirty is set. Errors, including a null player, are
      // swallowed.
      if (this.isDirty) {
         try {
            // 400 is Player.STARTED
            if (activePlayer.getState() == 400) {
               activePlayer.stop();
            }

            // A playing player is stopped first, so start is always called on a stopped one.
            activePlayer.start();
         } catch (Exception e) {
         }
      }

   }

   public final void pauseMusic() {
      if (this.isDirty) {
         try {
            activePlayer.stop();
         } catch (Exception e) {
         }
      }

   }

   private static void stopMusicIfPlaying() {
      try {
         if (activePlayer.getState() != 400) {
            return;
         }

         activePlayer.stop();
      } catch (Exception e) {
      }

   }

   private void releasePlayer() {
      if (this.isDirty && activePlayer != null) {
         activePlayer.close();
         activePlayer = null;
      }

   }

   /**
    * This replaces any earlier list handler and switches the game state to 36.
    */
   public final void showScene(String s0, byte b, int buyIndex) {
      this.storage = new ListHandler(this, s0, buyIndex);
      currentMode = (byte)b;
      this.player.enterState((byte)36);
   }

   private byte[] loadPalette(byte[] target, String key, String variant) {
      byte[] data = this.readResourceEntry("plte.bml", (new StringBuffer(String.valueOf(key))).append("_").append(variant).append(".plt").toString());
      // The palette entry begins with two big-endian ints: the first and last byte positions to
      // overwrite. The replacement bytes follow from offset 8.
      int startIndex = (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
      int endIndex = (data[4] & 255) << 24 | (data[5] & 255) << 16 | (data[6] & 255) << 8 | data[7] & 255;

      // Bytes are copied into target at the same positions, with both ends included. For example,
      // start 41 and end 43 copy data[8..10] to target[41..43].
      for(int i = startIndex; i <= endIndex; ++i) {
         target[i] = data[i - startIndex + 8];
      }

      return target;
   }

   /**
    * The method returns null if the named entry is absent or reading fails. Callers pass the
    * result on without checking.
    */
   private byte[] readResourceEntry(String s, String s2) {
      byte[] data = null;
      InputStream is = this.getClass().getResourceAsStream(s);
      DataInputStream dis = new DataInputStream(is);

      try {
         // header: entry count, byte cipher type and key, ciphered range
         dis.readByte();
         int entryCount = dis.readInt();
         byte type = dis.readByte();
         byte k = dis.readByte();
         int offset = dis.readInt();
         int offset1 = dis.readInt();
         // Each entry name is a fixed 32 chars. Shorter names are padded and then trimmed before
         // comparing.
         char[][] entryName = new char[entryCount][32];
         int[] size = new int[entryCount];
         long[] off = new long[entryCount];

         int l;
         for(l = 0; l < entryCount; ++l) {
            for(int l3 = 0; l3 < entryName[l].length; ++l3) {
               entryName[l][l3] = dis.readChar();
            }

            size[l] = dis.readInt();
            off[l] = dis.readLong();
         }

         // The header size is 1 + 4 + 1 + 1 + 4 + 4 = 15 bytes. Each entry adds 64 bytes of name,
         // a 4-byte size and an 8-byte offset, so 76 bytes. With 3 entries this is 243.
         long headerLen = (long)(15 + 76 * entryCount);
         l = -1;

         for(int i = 0; i < entryCount; ++i) {
            String s1;
            if ((s1 = (new String(entryName[i])).trim()).equals(s2)) {
               l = i;
               break;
            }
         }

         if (l != -1) {
            // Stored offsets count from the file start, but the stream is already past the header.
            // So only the difference is skipped.
            dis.skip(off[l] - headerLen);
            data = new byte[size[l]];
            dis.read(data, 0, data.length);
            if (type != 0) {
               int begin = offset;
               int end = offset1;
               // The coded range is clamped to the entry's data, and its end is exclusive. Type 1
               // subtracts k from each byte and type 2 adds it. Other types leave the data as
               // read.
               if (offset < 0) {
                  begin = 0;
               }

               if (offset1 > data.length) {
                  end = data.length;
               }

               for(int l1 = begin; l1 < end; ++l1) {
                  switch(type) {
                  case 1:
                     data[l1] -= k;
                     break;
                  case 2:
                     data[l1] += k;
                  }
               }
            }
         }
      } catch (Exception e) {
         Exception e2 = e;
         e.printStackTrace();
      }

      return data;
   }

   public final Image loadPaletteImage(String key, String variant, String palette) {
      // The image bytes come from the .bmi archive. Palette bytes from plte.bml, named
      // key_variant.plt, are then written over them in place before decoding.
      byte[] b = this.loadPalette(this.readResourceEntry((new StringBuffer(String.valueOf(key))).append(".bmi").toString(), (new StringBuffer(String.valueOf(variant))).append(".png").toString()), variant, palette);
      return Image.createImage(b, 0, b.length);
   }

   private static Image loadImageFromStream(DataInputStream ds, String string) {
      byte[] bytes = sharedBuffer.readBytes(ds, (new StringBuffer(String.valueOf(string))).append(".png").toString());
      return Image.createImage(bytes, 0, bytes.length);
   }
}
