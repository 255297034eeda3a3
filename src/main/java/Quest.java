/*
 * Loads every quest from a text resource into parallel per-quest arrays, then tracks one current
 * quest through three states: not accepted, active and finished. Game events such as NPC triggers,
 * kills, combos, counters, skill upgrades and progress reports test the current quest's condition
 * row and set finished. Confirming the reward summary pays the reward triples through advanceQuest
 * and moves to the next index. The drawing methods render the objective line, NPC markers, the
 * accept dialog, the reward summary and blinking HUD highlights, using the shared tick and
 * animFrame counters. setTitleLines must run before setDescriptionLines, which appends to the
 * lines it builds.
 */
import javax.microedition.lcdui.Graphics;

public final class Quest
{

	/**
	 * Width of one full-width space in the screen font; setTitleLines and setDescriptionLines take
	 * 175 modulo this width to center wrapped text horizontally.
	 */
	private static int indentWidth = Screen.font
			.stringWidth("\u3000"); // "　"的寬度
	/**
	 * Index of the current quest; besides advanceQuest only setState and the replay reset in
	 * handleSummaryKey change it, and values at or past the quest count mean no quest remains (see
	 * isValidIndex).
	 */
	public int currentIndex = 0;
	/**
	 * active means accepted; finished means the condition is met and the quest can be handed in;
	 * both are cleared when the quest advances.
	 */
	public boolean active = false, finished;

	private GameScreen game;

	/**
	 * Per quest a pair {trigger type, NPC index}; the parser always writes type 0 with the NPC
	 * from field 5, and triggerDialogue and drawTargetMarker compare against it.
	 */
	public byte[][] startTriggers;

	/**
	 * Same layout as startTriggers; the parser writes type 2 with the NPC from field 6, while type
	 * 3 (handled in drawTargetMarker and advanceQuest) completes by holding a key instead.
	 */
	public byte[][] endTriggers;

	/**
	 * Per quest, byte 0 is the condition kind and the rest are its parameters, e.g. kind 1 is {1,
	 * map, monster type, count}; row length comes from field 7 of the record.
	 */
	public byte[][] conditions;

	/**
	 * Flat reward triples {reward type, value, amount}; a triple ends at every index i with (i +
	 * 1) % 3 == 0, so the type sits at i - 2 and the value at i - 1.
	 */
	private short[][] rewardData;

	private boolean dialogShown;

	private Animation dialogBox;

	private Animation summaryBox;

	private boolean summaryShown, restartRequested;

	private String[] titles, descriptions, locations, targets, rewards;

	private String[] allLines;

	/**
	 * Index in allLines of the first line shown; scrollUp and scrollDown move it a page of
	 * visibleLines at a time.
	 */
	private int scrollTop;

	private int[] allLineColors;

	private int textOffsetX, textOffsetY;

	private int visibleLines;

	public boolean ready;

	/**
	 * Count toward the current condition's target; the matching event handler raises it and sets
	 * finished when it equals the target.
	 */
	public int progress;

	private int[] lineColors;

	/**
	 * Horizontal margin set by setTitleLines; setDescriptionLines also wraps with it, so it must
	 * be set first.
	 */
	private int textOffset;

	public Quest(GameScreen game)
	{
		this.game = game;
		// Any failure while reading or parsing is only printed, leaving the arrays filled as far
		// as parsing got, or null if the count itself failed.
		try
		{
			String file = ResourceLoader.readText("/data_quest.dat");

			// The quest count sits between [n] and [/n]; each quest i then lives between [i] and
			// [/i].
			int count = Integer.parseInt(StringUtil.extractSection(file, "[n]", "[/n]", 0));

			titles = new String[count];
			descriptions = new String[count];
			locations = new String[count];
			targets = new String[count];
			rewards = new String[count];
			// Text fields start empty because the parser appends characters one at a time.
			for (int loop = 0; loop < count; loop++)
			{
				titles[loop] = new String();
				descriptions[loop] = new String();
				locations[loop] = new String();
				targets[loop] = new String();
				rewards[loop] = new String();
			}
			startTriggers = new byte[count][2];
			endTriggers = new byte[count][2];
			conditions = new byte[count][];
			// Placeholder row of three zeros, replaced when the record's reward count field is
			// read.
			rewardData = new short[count][3];
			for (int loop0 = 0; loop0 < count; loop0++)
			{
				String record = StringUtil.extractSection(file, "[" + loop0 + "]",
						"[/" + loop0 + "]", 0);
				// field counts the '|' separators seen; numeric text from field 5 on collects in
				// buffer and is parsed at the next '|', so every field, the last included, must
				// end with '|'.
				int field = 0, conditionIndex = 0, rewardIndex = 0, rewardCount = 0;
				int conditionCount = 0;
				String buffer = "";
				// Worked record: "T|D|L|G|R|3|1|2|4|5|1|2|500|0|" gives start NPC 3, end NPC 1,
				// two conditions {4, 5} and one reward triple {2, 500, 0}; field 10 is the reward
				// count because conditionCount is 2.
				for (int loop1 = 0; loop1 < record.length(); loop1++)
				{
					if (record.substring(loop1, loop1 + 1).equals("|"))
					{
						switch (field) {
						case 5:
							startTriggers[loop0][0] = 0;
							startTriggers[loop0][1] = (byte) Integer.parseInt(buffer);
							break;

						case 6:
							 endTriggers[loop0][0] = 2;
							 endTriggers[loop0][1] = (byte) Integer.parseInt(buffer);
							break;

						case 7:
							 // conditionCount must be parsed before any condition field, because the
							 // bounds checks below depend on it. While it is 0, field 8 is read as
							 // the reward count.
							 conditionCount = Integer.parseInt(buffer);
							 conditions[loop0] = new byte[conditionCount];
							break;
						}
						// Fields 8 through 7 + conditionCount fill the condition row in order.
						if (field > 7 && field <= conditionCount + 7)
						{
							conditions[loop0][conditionIndex] = (byte) Integer
									.parseInt(buffer);
							conditionIndex++;
						}
						if (field == conditionCount + 8)
						{
							rewardCount = Integer.parseInt(buffer) * 3;
							rewardData[loop0] = new short[rewardCount];
						}
						// rewardCount already holds the number of triples times three, so this
						// range takes exactly that many shorts.
						if (field > conditionCount + 8
								&& field <= conditionCount + 8 + rewardCount)
						{
							rewardData[loop0][rewardIndex] = (short) Integer
									.parseInt(buffer);
							rewardIndex++;
						}
						buffer = "";
						field++;
					} else if (record.substring(loop1, loop1 + 1).equals("&"))
						; // '&' is skipped
					else
					{
						switch (field) {
						case 0:
							titles[loop0] += record.substring(loop1, loop1 + 1);
							break;

						case 1:
							descriptions[loop0] += record.substring(loop1,
									loop1 + 1);
							break;

						case 2:
							locations[loop0] += record.substring(loop1,
									loop1 + 1);
							break;

						case 3:
							targets[loop0] += record.substring(loop1, loop1 + 1);
							break;

						case 4:
							rewards[loop0] += record.substring(loop1, loop1 + 1);
							break;

						// Fields 5 and above gather characters here for parsing; fields 0 to 4
						// append straight into their strings.
						default:
							buffer += record.substring(loop1, loop1 + 1);
							break;
						}
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void setTitleLines(int x, int y)
	{
		textOffset = (175 % indentWidth / 2);
		String[] strings;
		if (currentIndex >= 0 && isValidIndex())
		{
			strings = new TextWrapper().wrap(titles[currentIndex], 175 - (textOffset << 1));
		} else strings = new String[]{"Không"};
		lines = new String[strings.length];
		lineColors = new int[strings.length];
		for (int loop = 0; loop < strings.length; loop++)
		{
			lineColors[loop] = 16711680;
			lines[loop] = strings[loop];
		}
	}

	/**
	 * Builds the scrollable page from the title lines of setTitleLines followed by description
	 * lines in a second colour, then resets scrolling to the top. The page is 240 pixels tall:
	 * with fontHeight 18, visibleLines is 13 and textOffsetY is 240 % 18 / 2 = 3, centering the
	 * leftover rows.
	 */
	public final void setDescriptionLines(int x, int y)
	{
		visibleLines = (240 / Screen.fontHeight);
		textOffsetX = (175 % indentWidth / 2);
		textOffsetY = (240 % Screen.fontHeight / 2);
		String[] strings;
		if (currentIndex >= 0 && isValidIndex())
		{
			// Reads lines, so setTitleLines must already have run for the current quest.
			String[] descLines = new TextWrapper().wrap(descriptions[currentIndex], 175 - (textOffset << 1));
			strings = new String[descLines.length + lines.length];
			allLineColors = new int[descLines.length + lines.length];
			for (int loop = 0; loop < lines.length; loop++)
			{
				strings[loop] = lines[loop];
				allLineColors[loop] = 16711680;
			}
			for (int loop0 = 0; loop0 < descLines.length; loop0++)
			{
				allLineColors[loop0 + lines.length] = 15919310;
				strings[loop0 + lines.length] = descLines[loop0];
			}
		} else strings = new String[]{"Không"};
		allLines = new String[strings.length];
		for (int loop = 0; loop < strings.length; loop++)
			allLines[loop] = strings[loop];
		scrollTop = 0;
	}

	/**
	 * Top-left corner of the description page before the centering offsets.
	 */
	private int textX = 24, textY = 43;

	/**
	 * Draws up to visibleLines lines starting at scrollTop, each fontHeight below the last; the
	 * bounds check stops early on a short last page. An accepted quest shows its page, otherwise a
	 * fixed notice appears in red; nothing is drawn past the last quest.
	 */
	public final void drawDescription(Graphics g)
	{
		if (isValidIndex())
			if (active)
				for (int loop0 = 0; loop0 < visibleLines; loop0++)
				{
					if (loop0 + scrollTop < allLines.length)
						Painter.drawText(g, allLines[loop0 + scrollTop], textX
								+ textOffsetX, textY + textOffsetY
								+ loop0 * Screen.fontHeight, allLineColors[loop0
								+ scrollTop], 0, 0);
				}
			else
				Painter.drawText(g, "Không tiếp nhận nhiệm vụ", textX + textOffsetX,
						textY + textOffsetY, 16711680, 0, 0);
	}

	/**
	 * Moves one page up, clamping at 0.
	 */
	public final void scrollUp()
	{
		if (scrollTop - visibleLines >= 0)
		{
			scrollTop -= visibleLines;
		} else scrollTop = 0;
	}

	/**
	 * Moves one page down but never past the last full page: with 20 lines and 15 visible,
	 * scrollTop goes from 0 to 5, not 15. Does nothing when everything fits.
	 */
	public final void scrollDown()
	{
		if (allLines.length > visibleLines)
		{
			if (scrollTop + visibleLines < allLines.length - visibleLines)
			{
				scrollTop += visibleLines;
			} else scrollTop = allLines.length - visibleLines;
		}
	}

	/**
	 * Draws the one-line objective at y 46 while a quest is active. Before it is finished this is
	 * the location, target and reward text, with the target overdrawn in red at the location's
	 * width; once finished it names the NPC to report to. In town the text blinks, drawn on five
	 * of every six tick values.
	 */
	public final void drawObjective(Graphics g)
	{
		if (active && currentIndex >= 0)
		{
			String stage = "";
			// Kinds 1 and 4 append progress over conditions[3], e.g. "（2/5）"; other kinds add
			// nothing.
			switch (conditions[currentIndex][0]) {
			case 1:
			case 4:
				stage = "（" + progress + "/"
						+ conditions[currentIndex][3] + "）";
				break;

			}
			if (!finished)
				if (GameState.isTownScene())
					switch (tick % 6) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
						Painter
								.drawText(g, locations[currentIndex]
										+ targets[currentIndex]
										+ rewards[currentIndex] + stage, 2, 46,
										16777215, 37119, 0);
						Painter
								.drawText(
										g,
										targets[currentIndex],
										2
												+ Screen.font.stringWidth(locations[currentIndex]),
										46, 16711680, 5263440, 0);
						break;

					}
				else
				{
					Painter
							.drawText(g, locations[currentIndex]
									+ targets[currentIndex]
									+ rewards[currentIndex] + stage, 2, 46,
									16777215, 37119, 0);
					Painter
							.drawText(
									g,
									targets[currentIndex],
									2
											+ Screen.font.stringWidth(locations[currentIndex]),
									46, 16711680, 5263440, 0);
				}
			else
			{
				String location = "";
				// Maps the end NPC index to its name; indexes outside 0 to 3 leave the name empty.
				switch (endTriggers[currentIndex][1]) {
				case 0:
					location = "Kim Yến Tử";
					break;

				case 1:
					location = "Trưởng thôn";
					break;

				case 2:
					location = "Lỗ Yến";
					break;

				case 3:
					location = "Thím Lưu";
					break;

				}
				if (GameState.isTownScene())
					switch (tick % 6) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
						Painter
								.drawText(g, "Đến " + location + "để giao nhiệm vụ", 2,
										46, 16777215, 37119, 0);
						Painter.drawText(g, location,
								2 + Screen.font.stringWidth("Đến "), 46, 16711680,
								5263440, 0);
						break;

					}
				else
				{
					Painter.drawText(g, "Đến " + location + "để giao nhiệm vụ", 2, 46,
							16777215, 37119, 0);
					Painter.drawText(g, location, 2 + Screen.font.stringWidth("Đến "), 46,
							16711680, 5263440, 0);
				}
			}
			// Outside town a finished quest also shows a centered hint two lines below the
			// objective.
			if (finished && !GameState.isTownScene())
				Painter
						.drawText(
								g,
								"Nhiệm vụ đã hoàn thành, ấn phím trái để quay về làng",
								Screen.width / 2, 46 + (Screen.fontHeight << 1), 16777215,
								43263, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Called when the player interacts with NPC triggerType. Scenes come in pairs per quest:
	 * (currentIndex << 1) + 1 is the offer and + 2 the turn-in, so quest 3 uses scenes 7 and 8. A
	 * finished quest opens its turn-in scene whichever NPC was triggered, an unfinished active one
	 * only at its type-2 end NPC, and an unaccepted one only at its type-0 start NPC.
	 */
	public final void triggerDialogue(int triggerType)
	{
		if (active)
		{
			if (finished)
				game.showScene(
						"/dialogue/d_quest.ugt", (byte) 7,
						(currentIndex << 1) + 2);
			else
			{
				if (currentIndex < endTriggers.length)
					if (endTriggers[currentIndex][1] == triggerType)
					{
						switch (endTriggers[currentIndex][0]) {
						case 2:
							game.showScene(
									"/dialogue/d_quest.ugt", (byte) 7,
									(currentIndex << 1) + 2);
							break;

						}
					}
			}
		} else if (currentIndex < startTriggers.length)
			if (startTriggers[currentIndex][1] == triggerType)
				switch (startTriggers[currentIndex][0]) {
				case 0:
					game.showScene(
							"/dialogue/d_quest.ugt", (byte) 6,
							(currentIndex << 1) + 1);
					break;

				}
	}

	/**
	 * Pays the current quest's rewards when its end trigger is type 2 or 3, then moves to the next
	 * quest as unaccepted and unfinished, unless that quest's start type is 1, which makes it
	 * active at once. Reward type 10 only raises restartRequested for handleSummaryKey to act on.
	 */
	private void advanceQuest()
	{
		// Clears the key-hold counter so a type-3 wait for the next quest starts from zero.
		waitCounter = 0;
		game.resetLayout();
		switch (endTriggers[currentIndex][0]) {
		case 2:
		case 3:
			// Each triple ends at i; e.g. {1, 5, 2} at indices 0 to 2 calls addItem(0, 5, 2) when
			// i is 2.
			for (int i = 0; i < rewardData[currentIndex].length; i++)
				if ((i + 1) % 3 == 0)
					switch (rewardData[currentIndex][i - 2]) {
					case 0:
						game.player.grantBonus(rewardData[currentIndex][i - 1]);
						break;

					case 1:
						game.player.addItem(0, (byte) rewardData[currentIndex][i - 1],
								rewardData[currentIndex][i]);
						break;

					case 2:
						// Money from quest 15 onward is halved with integer division, e.g. 500
						// becomes 250; buildRewardText shows the same halved value.
						if (currentIndex < 15) game.player
								.addMoney(rewardData[currentIndex][i - 1]);
						else game.player
								.addMoney(rewardData[currentIndex][i - 1] / 2);
						break;

					case 3:
						game.player
								.addExp(rewardData[currentIndex][i - 1]);
						break;

					case 4:
						for (int skillPoint = 0; skillPoint < rewardData[currentIndex][i - 1]; skillPoint++)
							game.player.addSkillPoint();
						break;

					case 5:
						game.painter.addTitle(rewardData[currentIndex][i - 1]);
						// A title reward is also worn if none is worn yet (-1); the equipment
						// reward below likewise fills an empty slot.
						if (game.wornTitle == -1) game.wornTitle = (byte) rewardData[currentIndex][i - 1];
						break;

					case 6:
						game.player.addItem(1, (byte) rewardData[currentIndex][i - 1],
								rewardData[currentIndex][i]);
						if (game.equipmentSlot == -1) game.equipmentSlot = (byte) rewardData[currentIndex][i - 1];
						// The first equipment reward also unlocks entry 1 and shows message 9,
						// only once.
						if (!game.player.unlocked[1])
						{
							game.showMessage((byte) 9, true, true);
							game.player.unlocked[1] = true;
						}
						break;

					case 8:
						game.startTransition((byte) 126, (byte) 1, 10);
						break;

					case 9:
						game.player.unlocked[rewardData[currentIndex][i - 1]] = true;
						break;

					case 10:
						restartRequested = true;
						break;

					}
			break;

		}
		// After the increment currentIndex may equal the quest count; later calls then depend on
		// isValidIndex or length checks.
		currentIndex++;
		active = false;
		finished = false;
		if (currentIndex < startTriggers.length)
			switch (startTriggers[currentIndex][0]) {
			case 1:
				active = true;
				break;

			}
	}

	public final boolean canAdvance()
	{
		return false;
	}

	/**
	 * Frame 0 to 5 of the marker bob; drawTargetMarker maps pairs of frames to raise offsets of 0,
	 * 2 and 4 pixels.
	 */
	private int animFrame;

	/**
	 * Consecutive frames the completion key has been held for a type-3 end trigger.
	 */
	private int waitCounter = 0;

	/**
	 * In town, draws a 24×29 marker from questTipsImage centered above the relevant NPC: source x
	 * 0 above the start NPC of an unaccepted quest, 24 above the end NPC of an active one, and 48
	 * once it is finished. It also steps the bob animation and polls the hold-to-complete input.
	 */
	public final void drawTargetMarker(Graphics g)
	{
		if (GameState.isTownScene())
		{
			int offset = 0;
			switch (animFrame) {
			case 0:
			case 1:
				offset = 0;
				break;

			case 2:
			case 3:
				offset = 2;
				break;

			case 4:
			case 5:
				offset = 4;
				break;

			}
			if (!active)
			{
				if (currentIndex < startTriggers.length)
					switch (startTriggers[currentIndex][0]) {
					case 0:
						Painter
								.drawRegion(
										g,
										game.questTipsImage,
										GameState
												.toScreenX(game.player.npcs[startTriggers[currentIndex][1]].x)
												- 12,
										GameState
												.toScreenY(game.player.npcs[startTriggers[currentIndex][1]].y)
												- game.player.npcs[startTriggers[currentIndex][1]].height
												- 29 - 5 - offset, 0, 0, 24, 29);
						break;

					}
			} else if (currentIndex < endTriggers.length) switch (endTriggers[currentIndex][0]) {
				case 2:
					if (finished)
						Painter.drawRegion(g, game.questTipsImage, GameState.toScreenX(game.player.npcs[endTriggers[currentIndex][1]].x) - 12, GameState.toScreenY(game.player.npcs[endTriggers[currentIndex][1]].y) - game.player.npcs[endTriggers[currentIndex][1]].height - 29 - 5 - offset, 48, 0, 24, 29);
					else Painter.drawRegion(g, game.questTipsImage, GameState.toScreenX(game.player.npcs[endTriggers[currentIndex][1]].x) - 12, GameState.toScreenY(game.player.npcs[endTriggers[currentIndex][1]].y) - game.player.npcs[endTriggers[currentIndex][1]].height - 29 - 5 - offset, 24, 0, 24, 29);
					break;

				}
			// The else binds to the inner if, so frames wrap from 5 to 0 and the animation freezes
			// while in state 36.
			if (GameState.currentState != 36) if (animFrame + 1 <= 5) animFrame++;
			else animFrame = 0;
			// A type-3 end trigger completes after five consecutive frames of key 11, or of key 13
			// while the hero plays animation 1; it calls advanceQuest directly, without the reward
			// summary.
			if (active)
			{
				switch (endTriggers[currentIndex][0]) {
				case 3:
					if (Screen.isKey(11, 0)
							|| (Screen.isKey(13, 0) && game.player.hero.animation == 1))
						waitCounter++;
					else waitCounter = 0;
					if (waitCounter == 5)
					{
						advanceQuest();
						return;
					}
				default:
					break;

				}
			}
		}
	}

	/**
	 * Overwrites the quest state directly, with none of the checks or rewards that accepting or
	 * handing in runs.
	 */
	public final void setState(boolean active, boolean finished, byte index,
									   int progress)
	{
		this.active = active;
		this.finished = finished;
		currentIndex = index;
		this.progress = progress;
	}

	/**
	 * Resets the hero to animation 0 and builds the scrolling accept box from the title and
	 * indented description; drawDialog and handleKey take over until a key closes it.
	 */
	public final void openDialog()
	{
		game.player.hero.setAnimation((byte) 0);
		dialogBox = new Animation(
				(byte) 10,
				titles[currentIndex] + "： " + '\n' + "　　"
						+ descriptions[currentIndex] + " ", 36, 60, 147, 174,
				false);
		dialogShown = true;
	}

	public final boolean isDialogOpen()
	{
		return dialogShown;
	}

	/**
	 * Draws the box frames and two 14×15 icons from adjacent cells of yesNoImage at the bottom
	 * corners, and scrolls down on keys 1 or 15 and up on keys 0 or 9 as Screen.isKey reports them
	 * with mode 2.
	 */
	public final void drawDialog(Graphics g)
	{
		if (dialogShown)
		{
			game.drawPanelFrame(g, 32, 56, 176, 183, true, 0xf8f0d8);
			game.drawPanelFrame(g, 32, 239, 176, 25, true, 0xf8f0d8);
			Painter
					.drawRegion(g, game.yesNoImage, 36,
							264 - game.yesNoImage.getHeight()
									- 5, 0, 0, 14, 15);
			Painter
					.drawRegion(g, game.yesNoImage, 190,
							264 - game.yesNoImage.getHeight()
									- 5, 14, 0, 14, 15);
			if (Screen.isKey(1, 2) || Screen.isKey(15, 2))
				dialogBox.scrollDown();
			if (Screen.isKey(0, 2) || Screen.isKey(9, 2))
				dialogBox.scrollUp();
			dialogBox.draw(g);
		}
	}

	/**
	 * Key handler while the accept dialog is open. -7 closes it without accepting; -6 accepts,
	 * making the quest active with progress 0, and a condition that is already met finishes it at
	 * once.
	 */
	public final void handleKey(int i)
	{
		switch (i) {
		case 56:
		case -2:
			if (Screen.isKey(1, 2) || Screen.isKey(15, 2))
				dialogBox.scrollDown();
			break;

		case 50:
		case -1:
			if (Screen.isKey(0, 2) || Screen.isKey(9, 2))
				dialogBox.scrollUp();
			break;

		case -7:
			dialogShown = false;
			break;

		case -6:
			active = true;
			progress = 0;
			finished = false;
			dialogShown = false;
			// Kind 0 needs no action and finishes on acceptance; kind 2 finishes if game.levels
			// already holds the target.
			if (currentIndex < conditions.length)
				switch (conditions[currentIndex][0]) {
				case 0:
					finished = true;
					break;

				case 2:
					// This reads conditions[1..4], so a type-2 row needs at least 5 bytes.
					// onSkillUpgraded uses only indices 1 and 2 of that same type.
					if (game.levels[conditions[currentIndex][1]][conditions[currentIndex][2]][conditions[currentIndex][3]] >= conditions[currentIndex][4])
						finished = true;
					break;

				}
			// Reward type 7 is applied on acceptance rather than in advanceQuest: value and amount
			// both 0 set every visibility flag, otherwise only flag [value][amount] is set.
			for (int reward = 0; reward < rewardData[currentIndex].length; reward++)
				if ((reward + 1) % 3 == 0)
					switch (rewardData[currentIndex][reward - 2]) {
					case 7:
						if (rewardData[currentIndex][reward - 1] == 0
								&& rewardData[currentIndex][reward] == 0)
						{
							for (int row = 0; row < game.visibilityFlags.length; row++)
								for (int col = 0; col < game.visibilityFlags[row].length; col++)
									game.visibilityFlags[row][col] = true;
						} else game.visibilityFlags[rewardData[currentIndex][reward - 1]][rewardData[currentIndex][reward]] = true;
						break;

					}
			game.player.updateStatus();
			break;

		}
	}

	/**
	 * Kind 5 finishes when a combo on map conditions[1] reaches at least conditions[2].
	 */
	public final void onComboEnded(int level)
	{
		if (!isValidIndex()) return;
		switch (conditions[currentIndex][0]) {
		case 5:
			if (GameState.mapId == conditions[currentIndex][1] && level >= conditions[currentIndex][2]) finished = true;
			break;

		}
	}

	/**
	 * True only for kind 6, the counter kind that incrementCounter advances.
	 */
	public final boolean hasCounterStep()
	{
		if (isValidIndex())
			switch (conditions[currentIndex][0]) {
			case 6:
				return true;

			}
		return false;
	}

	/**
	 * Kind 6 on map conditions[1]: each call adds one up to conditions[2], shows message 8 and
	 * finishes at the target; calls past the target change nothing.
	 */
	public final void incrementCounter()
	{
		if (!isValidIndex()) return;
		switch (conditions[currentIndex][0]) {
		case 6:
			if (GameState.mapId == conditions[currentIndex][1])
				if (progress + 1 <= conditions[currentIndex][2])
				{
					progress++;
					game.showMessage((byte) 8, false,
							false);
					if (progress == conditions[currentIndex][2]) finished = true;
				}
			break;

		}
	}

	/**
	 * The fight calls this for each monster defeated, with the monster's type within its map
	 * (0 the map's first kind): kinds 1 and 4 count that type on their map (data_quest.dat's
	 * "action" byte), kind 7 waits for the map to be cleared.
	 */
	public final void onMonsterKilled(byte actionType)
	{
		if (!isValidIndex()) return;
		switch (conditions[currentIndex][0]) {
		// e.g. {1, map, type 2, count 3}: the third matching kill makes progress 3 and finishes
		// the quest; later kills fail the progress + 1 <= 3 test.
		case 1:
			if (GameState.mapId == conditions[currentIndex][1] && actionType == conditions[currentIndex][2]
					&& progress + 1 <= conditions[currentIndex][3])
			{
				progress++;
				if (progress == conditions[currentIndex][3]) finished = true;
			}
			break;

		case 4:
			if (GameState.mapId == conditions[currentIndex][1] && actionType == conditions[currentIndex][2]
					&& progress + 1 <= conditions[currentIndex][3])
			{
				// Kind 4 counts a matching kill only when StringUtil.random(100) < 50, a 50%
				// chance, and shows message 7 when it does.
				if (StringUtil.random(100) < 50)
				{
					progress++;
					game.showMessage((byte) 7, false,
							false);
				}
				if (progress == conditions[currentIndex][3]) finished = true;
			}
			break;

		case 7:
			if (GameState.mapId == conditions[currentIndex][1])
			{
				// The map counts as cleared when no monster is both alive and above 0 hp.
				boolean allClear = true;
				for (int loop = 0; loop < game.player.monsters.length; loop++)
					if (game.player.monsters[loop].isAlive()
							&& game.player.monsters[loop].hp > 0)
						allClear = false;
				if (allClear) finished = true;
			}
			break;

		}
	}

	/**
	 * Kind 2 finishes when the upgraded skill's position equals conditions[1] and conditions[2];
	 * handleKey checks the same kind's level target at acceptance.
	 */
	public final void onSkillUpgraded(int posX, int posY)
	{
		if (currentIndex >= conditions.length) return;
		switch (conditions[currentIndex][0]) {
		case 2:
			if (posX == conditions[currentIndex][1] && posY == conditions[currentIndex][2])
				finished = true;
			break;

		}
	}

	/**
	 * Kind 3 adds amount when questId matches conditions[1] and clamps any overshoot: with target
	 * 10, progress 8 and amount 5 it sets progress to 10 and finishes.
	 */
	public final void addProgress(int questId, int amount)
	{
		if (currentIndex >= conditions.length) return;
		switch (conditions[currentIndex][0]) {
		case 3:
			if (questId == conditions[currentIndex][1])
				if (progress + amount <= conditions[currentIndex][2])
				{
					progress += amount;
					if (progress == conditions[currentIndex][2]) finished = true;
				} else
				{
					progress = conditions[currentIndex][2];
					finished = true;
				}
			break;

		}
	}

	/**
	 * Has no bounds check, so currentIndex must be below the quest count.
	 */
	public final boolean isPlainStep()
	{
		if (conditions[currentIndex][0] == 0) return true;
		return false;
	}

	/**
	 * Marks the summary shown and lists reward types 1 to 6 one per line; other types add no line.
	 * Money uses the same halving from quest 15 as advanceQuest.
	 */
	public final void buildRewardText()
	{
		summaryShown = true;
		String rewardSummary = "";
		if (rewardData[currentIndex].length > 0)
			for (int loop = 0; loop < rewardData[currentIndex].length; loop++)
				if ((loop + 1) % 3 == 0)
					switch (rewardData[currentIndex][loop - 2]) {
					case 1:
						rewardSummary += ("\nĐạt được đạo cụ："
								+ game.items.itemNames[rewardData[currentIndex][loop - 1]] + "："
								+ rewardData[currentIndex][loop]);
						break;

					case 2:
						if (currentIndex < 15) rewardSummary += ("\nĐạt được tiền："
								+ rewardData[currentIndex][loop - 1] + " ");
						else rewardSummary += ("\nĐạt được tiền："
								+ rewardData[currentIndex][loop - 1] / 2 + " ");
						break;

					case 3:
						rewardSummary += ("\nĐạt được kinh nghiệm："
								+ rewardData[currentIndex][loop - 1] + " ");
						break;

					case 4:
						rewardSummary += ("\nĐạt được điểm kỹ năng："
								+ rewardData[currentIndex][loop - 1] + " ");
						break;

					case 5:
						rewardSummary += ("\nĐạt được danh hiệu："
								+ game.painter.titles[rewardData[currentIndex][loop - 1]] + " ");
						break;

					case 6:
						rewardSummary += ("\nĐạt được vật báu："
								+ game.items.itemNames[rewardData[currentIndex][loop - 1]] + " ");
						break;

					}
		summaryBox = new Animation(
				(byte) 10,
				titles[currentIndex] + "： " + '\n' + "　　" + rewardSummary
						+ " ", 36, 60, 147, 174, false);
	}

	public final boolean isSummaryOpen()
	{
		return summaryShown;
	}

	/**
	 * Same layout and scrolling as drawDialog, applied to the summary box.
	 */
	public final void drawSummary(Graphics g)
	{
		if (summaryShown)
		{
			game.drawPanelFrame(g, 32, 56, 176, 183, true, 0xf8f0d8);
			game.drawPanelFrame(g, 32, 239, 176, 25, true, 0xf8f0d8);
			Painter
					.drawRegion(g, game.yesNoImage, 36,
							264 - game.yesNoImage.getHeight()
									- 5, 0, 0, 14, 15);
			Painter
					.drawRegion(g, game.yesNoImage, 190,
							264 - game.yesNoImage.getHeight()
									- 5, 14, 0, 14, 15);
			if (Screen.isKey(1, 2) || Screen.isKey(15, 2))
				summaryBox.scrollDown();
			if (Screen.isKey(0, 2) || Screen.isKey(9, 2))
				summaryBox.scrollUp();
			summaryBox.draw(g);
		}
	}

	/**
	 * -7 hides the summary and leaves the quest finished; -6 hands it in.
	 */
	public final void handleSummaryKey(int i)
	{
		switch (i) {
		case 56:
		case -2:
			if (Screen.isKey(1, 2) || Screen.isKey(15, 2))
				summaryBox.scrollDown();
			break;

		case 50:
		case -1:
			if (Screen.isKey(0, 2) || Screen.isKey(9, 2))
				summaryBox.scrollUp();
			break;

		case -7:
			summaryShown = false;
			break;

		case -6:
			summaryShown = false;
			// Cleared before advanceQuest so that only a type-10 reward of this quest can request
			// the replay.
			restartRequested = false;
			advanceQuest();
			game.player.updateStatus();
			// A replay runs while replayCount is below 2. It jumps to quest 6 with progress 6,
			// unaccepted, clears every unlock and then sets entries 0 to 3, clears the visibility
			// flags outside row 0, and enters state 30.
			if (restartRequested && GameScreen.replayCount + 1 <= 2)
			{
				GameScreen.replayCount++;
				currentIndex = 6;
				active = false;
				finished = false;
				progress = 6;
				for (int flag = 0; flag < game.player.unlocked.length; flag++)
					game.player.unlocked[flag] = false;
				for (int loop0 = 0; loop0 < game.visibilityFlags.length; loop0++)
				{
					for (int loop1 = 0; loop1 < game.visibilityFlags[loop0].length; loop1++)
						if (loop0 != 0) game.visibilityFlags[loop0][loop1] = false;
				}
				game.player.unlocked[0] = true;
				game.player.unlocked[1] = true;
				game.player.unlocked[3] = true;
				game.player.unlocked[2] = true;
				game.player.updateStatus();
				game.releaseImages((byte) 31);
				game.enterState((byte) 30);
			}
			// Checked after advancing, so it fires when the quest just handed in was index 3.
			if (currentIndex == 4) game.input.checkUnlocks();
			break;

		}
	}

	/**
	 * Checks only the upper bound; a negative index passes.
	 */
	public final boolean isValidIndex()
	{
		if (currentIndex < titles.length) return true;
		return false;
	}

	/**
	 * Frame counter advanced once per drawHud call with a valid index; drawHud and drawObjective
	 * both blink from it.
	 */
	private int tick;

	private String[] lines;

	/**
	 * Draws blinking red guide boxes over the UI steps of quests 2 and 3 while they are active and
	 * unfinished, chosen by game state, cursor, tab and focus. Boxes appear when tick % 4 is 0 or
	 * 1, so on half the frames.
	 */
	public final void drawHud(Graphics g)
	{
		if (isValidIndex())
		{
			hud: switch (currentIndex) {
			case 2:
				if (active && !finished)
					switch (GameState.currentState) {
					case 31:
						switch (tick % 4) {
						case 0:
						case 1:
							GameScreen
									.drawSelectionBox(g, 2, Screen.width - 24, Screen.height - 24, 24, 24, 0xff0000);
							break;

						}
						break;

					case 32:
						switch (game.cursorState) {
						case 0:
							switch (game.bookTab) {
							case 1:
								break;

							default:
								switch (tick % 4) {
								case 0:
								case 1:
									GameScreen
											.drawSelectionBox(g, 2, 52, 4, 39, 17, 0xff0000);
									break;

								}
								break;

							}
							break;

						case 1:
							break;

						default:
							// Leaves the whole hud switch for any other cursor state; tick++ below
							// still runs.
							break hud;

						}
						switch (game.bookTab) {
						case 1:
							if (!game.confirming) switch (tick % 4) {
							case 0:
							case 1:
								GameScreen.drawSelectionBox(g, 2, 197, 55, 20, 20, 16711680);
								break;

							}
							break;

						}
						break;

					}
				break;

			case 3:
				if (active && !finished) switch (GameState.currentState) {
				case 10:
					if (game.menuCodes[0] == 1) switch (tick % 4) {
					case 0:
					case 1:
						// The box wraps the menu label, 12 pixels wider than its text, and its top
						// comes from the menu's vertical centering by menuCodes.length.
						GameScreen
								.drawSelectionBox(
										g,
										2,
										Screen.width
												/ 2
												- Screen.font
														.stringWidth("Mua bán")
												/ 2
												- 6,
										Screen.height / 2 - Screen.fontHeight / 2
												- game.menuCodes.length / 2
												* Screen.fontHeight - 2,
										Screen.font
												.stringWidth("Mua bán") + 12,
										Screen.fontHeight + 4, 0xff0000);
						break;

					}
					break;

				case 35:
					switch (game.shopFocus) {
					case 0:
						switch (game.shopTab) {
						case 0:
							break;

						default:
							switch (tick % 4) {
							case 0:
							case 1:
								GameScreen.drawSelectionBox(g, 2, 12, 4, 92, 18, 0xff0000);
								break;

							}
							break;

						}
						break;

					case 1:
					case 2:
						break;

					default:
						break hud;

					}
					switch (game.shopTab) {
					case 0:
						switch (game.activeTab) {
						case 0:
							if (!game.itemSelected
									&& game.firstVisibleRow <= 0) switch (tick % 4) {
							case 0:
							case 1:
								GameScreen.drawSelectionBox(g, 2, 40, 56, 34, 34, 0xff0000);
								break;

							}
							break;

						}
						break;

					}
					break;

				}
				break;

			}
			// Runs after every case, including the break hud exits, as long as the index is valid.
			tick++;
		}
	}

}
