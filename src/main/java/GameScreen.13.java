import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import _Project.ui.menu.GameContext;

public final class GameScreen {

	public Painter painter;

	public GameState player;

	public Actor2 dialog;

	public static byte mode;

	public static int cursorY, comboTimer;
	public byte cursorState,
			gridIndex,
			firstSelection,
			rightBadge,
			banner;
	private byte optionIndex,
			actionStep,
			messageCode;
	private int cursor[];
	private int grid[][];
	public int jmPageIndex;
	public byte costsSectionA[] = new byte[0];
	public byte costsSectionB[] = new byte[0];
	public int animFrame = 0;
	private int cursorFrame;
	private boolean pickingSpell, itemReady, busy;
	private Image categoryActiveImage, categoryInactiveImage, checkImage,
			sparkleImage, effectImageA, effectImageE, arrowImage2,
			effectImageB, extraImageA, extraImageB, extraImageH,
			cornerImage;
	public Image costImage, cursorImage;
	public int activeTab;
	public byte dirtyFlag;
	public boolean detailView;
	private Image cursorImage2;

	/**
	 * Shows either a paged 4-wide item grid (detailView false) or the upgrade detail card for the
	 * item under the cursor. Both views assume cursor and grid are set, and any message overlay is
	 * drawn last, on top.
	 */
	private void drawUpgradeView(Graphics g) {
		if (!detailView) {
			for (int i = 0; i < 2; i++) {
				if (activeTab != i) {
					Painter.drawImage(g, categoryInactiveImage, 12,
							55 + i * 54);
				}
			}
			drawPanelFrame(g, 31, 45, 197, 136, true, 0xF8F0D8);
			drawTintedPanelFrame(g, 14, 190, 212, 106, 127, 0x32241B);
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 4; j++) {
					Painter.drawImage(g, effectImageA, 40 + j * 42,
							56 + i * 41);
				}
			}
			// Shows three grid rows starting at jmPageIndex; grid must have at least jmPageIndex+3
			// rows.
			for (int i = jmPageIndex; i < jmPageIndex + 3; i++) {
				for (int j = 0; j < grid[i].length; j++) {
					switch (activeTab) {
					case 0:
						// An item's flat index is row*4+column, so row 2, column 1 is
						// costsSectionA[9]. Cells past the end of the list stay empty.
						if ((i << 2) + j < costsSectionA.length) {
							dialog.drawItem(g, costsSectionA[(i << 2) + j], 40
									+ j * 42 + 17, 56
									+ 41 * (i - jmPageIndex) + 17, true, false,
									false);

							if (firstSelection == costsSectionA[(i << 2) + j]) {
								drawBevelFrame(g, 40 + j * 42, 56
										+ 41 * (i - jmPageIndex), 34, 34,
										0xff0000);
							}
							if (rightBadge == costsSectionA[(i << 2) + j]) {
								drawBevelFrame(g, 40 + j * 42, 56
										+ 41 * (i - jmPageIndex), 34, 34,
										0xff0000);
							}
							if (banner == costsSectionA[(i << 2) + j]) {
								drawBevelFrame(g, 40 + j * 42, 56
										+ 41 * (i - jmPageIndex), 34, 34,
										0x00FF00);
							}
						}
						break;

					case 1:
						if ((i << 2) + j < costsSectionB.length) {
							dialog.drawItem(g, costsSectionB[(i << 2) + j], 40
									+ j * 42 + 17, 56
									+ 41 * (i - jmPageIndex) + 17, false,
									false, true);
						}
						break;
					}
					// The check animation has two 32px frames, each held for two draws.
					// cursorFrame moves forward only while it is being drawn, so the animation is
					// tied to the paint rate.
					if (i == cursor[1] && j == cursor[0] && cursorState == 2) {
						int frameTime = 0;
						switch (cursorFrame) {
						case 0:
						case 1:
							frameTime = 0;
							break;

						case 2:
						case 3:
							frameTime = 1;
							break;
						}
						Painter.drawImageRegion(g, checkImage, 40 + j * 42 + 17 - 16,
								56 + 41 * (i - jmPageIndex) + 17 - 16, 0
										+ (frameTime << 5), 0, 32, 32);

						cursorFrame++;
						if (cursorFrame > 3) {
							cursorFrame = 0;
						}
					}
				}
			}
			// The info panel shows the item under the cursor, with the same bounds check as the
			// grid.
			if (cursorState == 2) {
				switch (activeTab) {
				case 0:
					if ((cursor[1] << 2) + cursor[0] < costsSectionA.length) {
						dialog.drawItemInfo(g, costsSectionA[(cursor[1] << 2) + cursor[0]],
										dialog.infoX, dialog.infoY, 90);
					}
					break;

				case 1:
					if ((cursor[1] << 2) + cursor[0] < costsSectionB.length) {
						dialog.drawItemInfo(g, costsSectionB[(cursor[1] << 2) + cursor[0]],
										dialog.infoX, dialog.infoY, 90);
					}
					break;
				}

			}
			//draw tab thanh ghi
			for (int i = 0; i < 2; i++) {
				if (activeTab == i) {
					Painter.drawImage(g, categoryActiveImage, 12, 55 + i * 54);
					if (cursorState == 1) {
						Painter.drawImage(
								g,
								cursorImage2,
								23
										- cursorImage2.getWidth()
										/ 2,
								65 + 54 * activeTab + 12
										- cursorImage2.getHeight() / 2);
					}
				}
				Painter.drawImageRegion(g, effectImageE, 17, 58 + i * 54,
						0 + i * 13, 0, 13, 67);
			}
			// The scroll indicator is given the total row count, three visible rows, and the first
			// visible row.
			drawPanel(g, 206, 51, 15, 122, grid.length, 3, jmPageIndex);
			if (cursorState == 3) {
				switch (activeTab) {
				case 0:
					if (pickingSpell) {
						drawIconColumn(g, new byte[] { 2, 0, 1, 4 }, 40
								+ 42 * cursor[0] + 17,
								56 + 41 * (cursor[1] - jmPageIndex)
										+ effectImageA.getHeight() - 17, actionStep);
					}
					break;

				case 1:
					if (itemReady) {
						drawIconColumn(g, new byte[] { 3 }, 40
								+ 42 * cursor[0] + 17,
								56 + 41 * (cursor[1] - jmPageIndex)
										+ effectImageA.getHeight() - 17, actionStep);
					}
					break;
				}
			}
			Painter.drawImageRegion(g, sparkleImage, 220 - sparkleImage.getWidth() / 4, 35
					- sparkleImage.getHeight() / 2, 0
					+ animFrame * sparkleImage.getWidth() / 4, 0,
					sparkleImage.getWidth() / 4, sparkleImage.getHeight());
			// The money sparkle plays four frames, one per draw, and then clears the sparkleActive
			// flag.
			if (player.sparkleActive) {
				if (animFrame + 1 < 4) {
					animFrame++;
				} else {
					animFrame = 0;
					player.sparkleActive = false;
				}
			}
			// cursorImage is read as a strip of ten equal-width digit glyphs.
			Painter.drawNumber(g, cursorImage, player.getMoney(), 220
					- sparkleImage.getWidth() / 4 -5, 35
					- cursorImage.getHeight() / 2, (cursorImage.getWidth() / 10),
					cursorImage.getHeight(), 0, false, 0x02);
		} else {
			// Khung
			int x = Screen.width / 2 - 88;
			int y = Screen.height / 2 - 104;
			drawPanelFrame(g, x, y, 88 * 2, 104 * 2, true, 0xF8F0D8);
			// Ten
			drawPanelFrame(g, x, y, 88 * 2, 25 * 2, true, 0xF8F0D8);
			// Icon
			Painter.drawImage(g, effectImageA, x + 25 - effectImageA.getWidth() / 2, y
					+ 25 - effectImageA.getHeight() / 2);
			// Unlike the grid view, this reads costsSectionB without a bounds check, so the cursor
			// must point at a valid item.
			dialog.drawItem(g, costsSectionB[(cursor[1] << 2) + cursor[0]],
					x + 25, y + 25, false, false, false);
			// Ten
			Painter.drawImage(g, extraImageB, x + 50, y + 19);
			// Cap do
			Painter.drawImage(g, extraImageA, x + 115, y + 12 + 2);
			Painter.drawNumber(g, costImage, player.getItemLevel(costsSectionB[(cursor[1] << 2) + cursor[0]]), x + 115 + 33,
					y + 14 + 5, costImage.getWidth() / 15, costImage.getHeight(),
					0, false, 1);
			// Exp
			drawPanelFrame(g, x, y + 48, 176, 10, true, 0xF8F0D8);
			
			Painter.fillRect(g, x + 3, y + 51, 168, 3, 0x444444);
			// The bar width is 168*exp/max using integer division; e.g. exp 150 of 300 gives 84px.
			// A max of 0 would throw ArithmeticException.
			Painter.fillRect(g, x + 3, y + 51, 168 * player.getItemExp(costsSectionB[(cursor[1] << 2) + cursor[0]]) / player.getItemExpMax(costsSectionB[(cursor[1] << 2) + cursor[0]]), 3, 0xFF00AA);
			// Mo ta
			drawPanelFrame(g, x, y + 56, 176, 70, true, 0xF8F0D8);
			dialog.drawItemInfo(g, costsSectionB[(cursor[1] << 2) + cursor[0]],
					x + 4, y + 60, 54);
			Painter.drawBorderedString(g,  "Vòng Ngũ Hành : 1 cái", x + 88, y + 150 - Screen.fontHeight, 0xffffff, 0, 17);
			Painter.drawBorderedString(g,  "Tiền : 1000", x + 88, y + 150, 0xffffff, 0, 17);
			drawPanelFrame(g, x, y + 208 - 35, 176, 35, true, 0xF8F0D8);
			drawPanelFrame(g, x, y + 208 - 23, 40, 23, true, 0xF8F0D8);
			drawPanelFrame(g, x + 176 - 40, y + 208 - 23, 40, 23, true, 0xF8F0D8);
			Painter.drawBorderedString(g,  "Kinh nghiệm", x + 88, y + 52 - Screen.fontHeight / 2, 0xFFFF00, 0, 17);
			Painter.drawImageRegion(g, arrowImage2, x + 20 - 24, y + 208 - 11
					- 3 - 4, 0 + 14, 0, 48, 13);
			Painter.drawImageRegion(g, arrowImage2, x + 176 - 20 - 24, y + 208
					- 11 - 3 - 4, 0 + 14, 13, 48, 13);
			// The upgrade prompt only shows below level 10; at level 10 or above the max-level
			// text appears instead.
			if (player.getItemLevel(costsSectionB[(cursor[1] << 2) + cursor[0]]) < 10) {
				Painter.drawImageRegion(g, arrowImage2, x + 88 - 38 - 15, y + 208 - 17 - 3 - 4, 0, 26, 76, 13);
				// The value passed starts at 100 and drops by 9 per grade step: grade 0 gives 91
				// and grade 2 gives 73.
				drawValueBar(g, 100-9*(dialog.getItemGrade(costsSectionB[(cursor[1] << 2) + cursor[0]])+1),x + 88 + 9 * 2,y + 208 - 17 - 3 - 4);
			} else {
				Painter.drawBorderedString(g,  "Cấp đã đầy", x + 88, y + 208 - 17 - Screen.fontHeight / 2, 0xFF9000, 0, 17);
			}
		}
		// messageCode picks one of six fixed messages; any other code leaves s empty, which still
		// draws an empty 20px-padded box centred on screen.
		if (busy) {
			String s = "";
			switch (messageCode) {

			case 0:
				s = "Thăng cấp thành công, tăng 5% kinh nghiệm";
				break;

			case 1:
				s = "Thăng cấp thất bại, tăng 300 điểm kinh nghiệm cho đạo cụ";
				break;

			case 2:
				s = "Bùa ngũ hành không đủ !";
				break;

			case 3:
				s = "Không đủ tiền";
				break;
			case 4:
				s = "Cấp đã đầy";
				break;
			case 5:
				s = "Vật phẩm này không thể tự động thiết lập";
				break;
			}
			drawPanelFrame(g, Screen.width / 2 - Screen.font.stringWidth(s) / 2 - 10,
					Screen.height / 2 - Screen.fontHeight / 2 - 10,
					Screen.font.stringWidth(s) + 20, Screen.fontHeight + 20, true,
					0xF8F0D8);
			Painter.drawString(g, s, Screen.width / 2, Screen.height / 2
					- Screen.fontHeight / 2, 0, 17);
		}
	}

	/**
	 * Pop-up list of actions: each entry is a 13px-high strip of effectImageB chosen by its
	 * iconTypes value, spaced 15px apart. The cursor marks activeIndex, which should be below
	 * iconTypes.length.
	 */
	private void drawIconColumn(Graphics g, byte iconTypes[], int x, int y,
			int activeIndex) {
		drawPanelFrame(g, x, y, 47, iconTypes.length * 15 + 20, true, 0xF8F0D8);
		Painter.drawImage(g, cursorImage2, x + 23 - cursorImage2.getWidth() / 2,
				y + 10 + 6 - cursorImage2.getHeight() / 2
						+ activeIndex * 15);
		for (int i = 0; i < iconTypes.length; i++) {
			Painter.drawImageRegion(g, effectImageB, x + 23 - effectImageB.getWidth()
					/ 2, y + 10 + i * 15, 0,
					0 + iconTypes[i] * 13, 50, 13);
		}
	}

	/**
	 * Twelve slots in a 3-column grid: column step 64px (i % 3 << 6), row step 17px. Slot i uses
	 * the 49px-wide strip i*49 of extraImageH; the top row of that image is the enabled look and
	 * the row at y 14 is the disabled look.
	 */
	private void drawSlotGrid(Graphics g) {
		// Gem
		drawTintedPanelFrame(g, Screen.width / 2
				- 62, 29,
				125, 21, 255, 0xFACA79);

		// A negative dirtyFlag hides the header badge; otherwise it selects the 49px-wide strip
		// dirtyFlag*49.
		if (dirtyFlag >= 0) {
			Painter.drawImageRegion(g, extraImageH, Screen.width / 2 - 24, 32, dirtyFlag * 49, 0,
					49, 14);
		}

		// Hole
		drawTintedPanelFrame(g, 22, 64, 199, 82, 127, 0x32241B);

		for (int i = 0; i < 12; i++) {
			// Grid
			if (i == gridIndex && cursorState == 1) {
				// Highlight box around the selected slot, 2px outside the 49x14 tile; e.g.
				// gridIndex 4 gives x1 = 40+16+64-26 = 94 and y1 = 78+17-8 = 87.
				int x1 = 40 + 16 + (gridIndex % 3 << 6) - 24 - 2;
				int y1 = 78 + gridIndex / 3 * 17 - 6 - 2;
				Painter.drawLine(g, x1, y1, x1 + 54, y1, 0x00FF00);
				Painter.drawLine(g, x1, y1 + 18, x1 + 54, y1 + 18, 0x00FF00);
				Painter.drawLine(g, x1, y1, x1, y1 + 18, 0x00FF00);
				Painter.drawLine(g, x1 + 54, y1, x1 + 54, y1 + 18, 0x00FF00);
			}
			if (painter.isSlotEnabled(i)) {
				Painter.drawImageRegion(g, extraImageH, 57 + (i % 3 << 6) - 24, 78 + i / 3 * 17 - 6,i*49, 0, 49, 14);
			} else {
				Painter.drawImageRegion(g, extraImageH, 57 + (i % 3 << 6) - 24, 78 + i / 3 * 17 - 6,i*49, 14, 49, 14);
			}
		}
		
		//Props
		drawTintedPanelFrame(g, 22, 165, 199, 129, 127, 0x32241B);
		// The active panel is drawn before GameContext is updated, so updates only show up on the
		// next frame.
		painter.panels[GameContext.panelIndex].draw(g);
		GameContext.instance.update();
	}
	/**
	 * Only y is used; x and w are ignored, so the divider always spans screen x 123..226.
	 */
	private static void drawDividerLines(Graphics g, int x, int y, int w) {

		// Top
		Painter.fillArea(g, 124, y, 102, 3, 0x782810);
		Painter.fillArea(g, 123, y + 1, 104, 1, 0xF8F8A8);
		Painter.fillArea(g, 123, y + 1, 1, 1, 0x782810);
		Painter.fillArea(g, 124, y + 1, 1, 1, 0xA85040);
		Painter.fillArea(g, 125, y + 1, 1, 1, 0xF8B848);
		Painter.fillArea(g, 224, y + 1, 1, 1, 0xF8B848);
		Painter.fillArea(g, 225, y + 1, 1, 1, 0xA85040);
		Painter.fillArea(g, 226, y + 1, 1, 1, 0x782810);
	}
	
	/**
	 * Nine-slice frame: 5x5 corners come from cornerImage at source x 0, 5, 10, 15 (TL, TR, BL,
	 * BR), and edges are drawn as coloured lines. w and h must be at least 10 or the corners
	 * overlap. The background always fills with 0xF8F0D8; fillBg and bgColor are not read.
	 */
	public final void drawPanelFrame(Graphics g, int x, int y, int w, int h,
			boolean fillBg, int bgColor) {
		// Background
		Painter.fillRect(g, x + 4, y + 4, w - 8, h - 8, 0xF8F0D8);

		// Top left
		Painter.drawImageRegion(g, cornerImage, x, y, 0, 0, 5, 5);

		// Top right
		Painter.drawImageRegion(g, cornerImage, x + w - 5, y, 5, 0, 5, 5);

		// Bottom left
		Painter.drawImageRegion(g, cornerImage, x, y + h - 5, 10, 0, 5, 5);

		// Bottom right
		Painter.drawImageRegion(g, cornerImage, x + w - 5, y + h - 5, 15, 0, 5, 5);

		// Outline
		Painter.drawLine(g, x + 5, y, x + w - 5, y, 0x782810);
		Painter.drawLine(g, x + 5, y + h - 2, x + w - 5, y + h - 2, 0x782810);
		Painter.drawLine(g, x, y + 5, x, y + h - 5, 0x782810);
		Painter.drawLine(g, x + w - 2, y + 5, x + w - 2, y + h - 5, 0x782810);

		Painter.drawLine(g, x + 5, y + h - 1, x + w - 5, y + h - 1, 0x585858);
		Painter.drawLine(g, x + w - 1, y + 5, x + w - 1, y + h - 5, 0x585858);
		Painter.drawLine(g, x + 5, y + 1, x + w - 5, y + 1, 0xF8F8A8);
		Painter.drawLine(g, x + 5, y + h - 3, x + w - 5, y + h - 3, 0xF8F8A8);
		Painter.drawLine(g, x + 1, y + 5, x + 1, y + h - 5, 0xF8F8A8);
		Painter.drawLine(g, x + w - 3, y + 5, x + w - 3, y + h - 5, 0xF8F8A8);

		Painter.drawLine(g, x + 5, y + 2, x + w - 5, y + 2, 0x782810);
		Painter.drawLine(g, x + 5, y + h - 4, x + w - 5, y + h - 4, 0x782810);
		Painter.drawLine(g, x + 2, y + 5, x + 2, y + h - 5, 0x782810);
		Painter.drawLine(g, x + w - 4, y + 5, x + w - 4, y + h - 5, 0x782810);

		Painter.drawLine(g, x + 5, y + 3, x + w - 5, y + 3, 0xC8A898);
		Painter.drawLine(g, x + 5, y + h - 5, x + w - 5, y + h - 5, 0xC8A898);
		Painter.drawLine(g, x + 3, y + 5, x + 3, y + h - 5, 0xC8A898);
		Painter.drawLine(g, x + w - 5, y + 4, x + w - 5, y + h - 5, 0xC8A898);
	}

	/**
	 * Same frame as drawPanelFrame, but the interior is a translucent fill with alpha tintAlpha
	 * (0..255) in tintColor.
	 */
	public final void drawTintedPanelFrame(Graphics g, int x, int y, int w,
			int h, int tintAlpha, int tintColor) {
		// Background
		fillTranslucentRect(g, x + 4, y + 4, w - 8, h - 8, tintAlpha,
				tintColor);

		// Top left
		Painter.drawImageRegion(g, cornerImage, x, y, 0, 0, 5, 5);

		// Top right
		Painter.drawImageRegion(g, cornerImage, x + w - 5, y, 5, 0, 5, 5);

		// Bottom left
		Painter.drawImageRegion(g, cornerImage, x, y + h - 5, 10, 0, 5, 5);

		// Bottom right
		Painter.drawImageRegion(g, cornerImage, x + w - 5, y + h - 5, 15, 0, 5, 5);

		// Outline
		Painter.drawLine(g, x + 5, y, x + w - 5, y, 0x782810);
		Painter.drawLine(g, x + 5, y + h - 2, x + w - 5, y + h - 2, 0x782810);
		Painter.drawLine(g, x, y + 5, x, y + h - 5, 0x782810);
		Painter.drawLine(g, x + w - 2, y + 5, x + w - 2, y + h - 5, 0x782810);

		Painter.drawLine(g, x + 5, y + h - 1, x + w - 5, y + h - 1, 0x585858);
		Painter.drawLine(g, x + w - 1, y + 5, x + w - 1, y + h - 5, 0x585858);
		Painter.drawLine(g, x + 5, y + 1, x + w - 5, y + 1, 0xF8F8A8);
		Painter.drawLine(g, x + 5, y + h - 3, x + w - 5, y + h - 3, 0xF8F8A8);
		Painter.drawLine(g, x + 1, y + 5, x + 1, y + h - 5, 0xF8F8A8);
		Painter.drawLine(g, x + w - 3, y + 5, x + w - 3, y + h - 5, 0xF8F8A8);

		Painter.drawLine(g, x + 5, y + 2, x + w - 5, y + 2, 0x782810);
		Painter.drawLine(g, x + 5, y + h - 4, x + w - 5, y + h - 4, 0x782810);
		Painter.drawLine(g, x + 2, y + 5, x + 2, y + h - 5, 0x782810);
		Painter.drawLine(g, x + w - 4, y + 5, x + w - 4, y + h - 5, 0x782810);

		Painter.drawLine(g, x + 5, y + 3, x + w - 5, y + 3, 0xC8A898);
		Painter.drawLine(g, x + 5, y + h - 5, x + w - 5, y + h - 5, 0xC8A898);
		Painter.drawLine(g, x + 3, y + 5, x + 3, y + h - 5, 0xC8A898);
		Painter.drawLine(g, x + w - 5, y + 4, x + w - 5, y + h - 5, 0xC8A898);
	}

	/**
	 * Draws a red outline two pixels thick; mode and color are not read, so the box is always red.
	 */
	public static void drawSelectionBox(Graphics g, int mode, int x, int y,
			int w, int h, int color) {
		// Red frame, two pixels thick
		Painter.fillRect(g, x, y, 2, h, 0xff0000);
		Painter.fillRect(g, x, y, w, 2, 0xff0000);
		Painter.fillRect(g, x + w - 2, y, 2, h, 0xff0000);
		Painter.fillRect(g, x, y + h - 2, w, 2, 0xff0000);
	}

	/**
	 * Five nested rings drawn over each other: pixels 2-5 in from the edge get one to four layers
	 * of alpha 42, and the outermost pixel ring also gets an alpha 220 layer, so the frame fades
	 * from the edge inward.
	 */
	private static void drawBevelFrame(Graphics g, int x, int y, int w, int h,
			int color) {

		// Stacked translucent borders, densest at the outer edge
		fillTranslucentRect(g, x, y, 5, h, 42, color);
		fillTranslucentRect(g, x, y, w, 5, 42, color);
		fillTranslucentRect(g, x + w - 5, y, 5, h, 42, color);
		fillTranslucentRect(g, x, y + h - 5, w, 5, 42, color);

		fillTranslucentRect(g, x, y, 4, h, 42, color);
		fillTranslucentRect(g, x, y, w, 4, 42, color);
		fillTranslucentRect(g, x + w - 4, y, 4, h, 42, color);
		fillTranslucentRect(g, x, y + h - 4, w, 4, 42, color);

		fillTranslucentRect(g, x, y, 3, h, 42, color);
		fillTranslucentRect(g, x, y, w, 3, 42, color);
		fillTranslucentRect(g, x + w - 3, y, 3, h, 42, color);
		fillTranslucentRect(g, x, y + h - 3, w, 3, 42, color);

		fillTranslucentRect(g, x, y, 2, h, 42, color);
		fillTranslucentRect(g, x, y, w, 2, 42, color);
		fillTranslucentRect(g, x + w - 2, y, 2, h, 42, color);
		fillTranslucentRect(g, x, y + h - 2, w, 2, 42, color);

		fillTranslucentRect(g, x, y, 1, h, 220, color);
		fillTranslucentRect(g, x, y, w, 1, 220, color);
		fillTranslucentRect(g, x + w - 1, y, 1, h, 220, color);
		fillTranslucentRect(g, x, y + h - 1, w, 1, 220, color);
	}

	/**
	 * Blends rgb over the target at the given alpha (0 = invisible, 255 = opaque), clamped to
	 * 0..255. Zero width or height is bumped to 1 so a zero-sized call still paints a pixel;
	 * negative sizes are passed through unchanged.
	 */
	public static void fillTranslucentRect(Graphics g, int x, int y, int w,
			int h, int transparency, int rgb) {

		if (w == 0) {
			w = 1;
		}

		if (h == 0) {
			h = 1;
		}

		if (transparency < 0) {
			transparency = 0;
		} else if (transparency > 255) {
			transparency = 255;
		}

		// Put the alpha value into the top byte of the colour
		rgb |= ((transparency << 24) & 0xFF000000);

		// Fully opaque colours skip the per-pixel buffer and use a plain fill.
		if ((rgb & 0xff000000) == 0xff000000) {
			// Not transparent at all, so just use fillRect:
			g.setColor(rgb);
			g.fillRect(x, y, w, h);
			return;
		}

		if ((rgb & 0xff000000) != 0) // is it not completely transparent?
		{
			// One int per pixel is allocated on every call, so a 200x100 area costs a 20000-int
			// array each frame.
			int[] rgbArray = new int[w * h];
			for (int i = 0; i < rgbArray.length; i++) {
				rgbArray[i] = rgb;
			}
			// Scan length equals w because the buffer is packed row by row with no padding;
			// processAlpha true makes drawRGB honour the top byte.
			g.drawRGB(rgbArray, 0, w, x, y, w, h, true);
		}
	}
}
