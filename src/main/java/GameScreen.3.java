import javax.microedition.lcdui.Image;

public final class GameScreen {
	private int coverIndex;
	private int coverPhase;
	private boolean fadeActive;
	private int fadeLength;
	private byte fadeType;
	private byte fadeMode;
	private int animStage;
	private int animStep;
	private int hasBaseFlag;
	private Animation aboutGuide;
	private Animation helpGuide;
	public boolean autoFight;
	private boolean autoItemUsed;
	public static byte currentMode;
	private byte lastKey = 0;
	public boolean loading;
	private boolean musicOn = false;
	private boolean musicEnabled = true;
	private byte optionIndex;
	private boolean showLevels = true;
	public static int energyWarnTimer;
	public static int comboCount;
	public static int comboTimer;
	public static int comboDelay;
	public static boolean upHeld;
	public static boolean downHeld;
	private int category = 0;
	private int cursorCol = 0;
	public static byte mode;
	private static ResourceLoader resourceLoader;
	private Animation[][] buttonGrid;
	public boolean[][] enabledCells = { { true }, new boolean[5], new boolean[5], new boolean[5],
			new boolean[5], new boolean[5] };
	public Quest background2;
	public GameState player;
	private Image backImage;
	private ListHandler listHandler;
	public EquipmentSet effects;
	public TreasureScreen input;
	public Actor2 dialog;
	public CutsceneRunner menu;
	public byte quickItemLeft;
	public byte quickItemRight;
	public Painter painter;
	public int jmIndex;
	public byte cursorState;
	public boolean detailView;
	public byte gridIndex;
	public byte dirtyFlag;

	/**
	 * Routes one key press by the current GameState.state; each screen state reads only the keys
	 * it uses and ignores the rest. While autoFight is on, only fire or the 5 key is handled: it
	 * turns autoFight off and resumes music.
	 */
	public final void handleKey(int keyCode) {
		if (autoFight) {
			switch (keyCode) {
			case -5:
			case 53:
				autoFight = false;
				resumeMusic();
				break;
			}
			return;
		}
		// Nothing in the state switch runs while loading is set, so key presses made during a load
		// are dropped rather than queued.
		if (!loading) {
			switch (GameState.state) {
			case 0:
				return;
			case 1:
				switch (keyCode) {
				// The two soft keys answer the opening prompt. Either one moves on to state 2, and
				// they differ only in the musicOn value they leave behind.
				case -7:
					musicOn = false;
					releaseImages((byte) 1);
					enterState((byte) 2);
					break;
				case -6:
					musicOn = true;
					releaseImages((byte) 1);
					enterState((byte) 2);
					break;
				}
				return;
			case 2:
				// Once the cover sequence has passed phase 5 of its last page (index 4), any key
				// finishes it: firstRun is set and saved first, so later visits can be skipped
				// with the right soft key.
				if (coverIndex == 4 && coverPhase > 5) {
					input.firstRun = true;
					input.saveRecord();
					releaseImages((byte) 2);
					enterState((byte) 4);
					resumeMusic();
					return;
				}

				switch (keyCode) {
				case -7:
					// Before that point the right soft key skips ahead only when firstRun is
					// already saved, meaning the cover has been watched once before.
					if (input.firstRun) {
						releaseImages((byte) 2);
						enterState((byte) 4);
						resumeMusic();
					}
					break;
				}
				return;
			case 3:
				switch (keyCode) {
				case -7:
					releaseImages((byte) 3);
					GameState.sceneCode = 127;
					enterState((byte) 30);
					break;
				case 48:
					// The 0 key only steps forward from the waiting stages (1, 3, 6, 9, 12, 15,
					// 18). Pressing it during any other stage does nothing. animStep goes back to
					// 0 so the next stage starts from its first frame.
					switch (animStage) {
					case 1:
						animStage++;
						animStep = 0;
						break;
					case 3:
						animStep = -1;
						animStage++;
						animStep = 0;
						break;
					case 6:
						animStep = 0;
						animStage = 7;
						break;
					case 9:
						animStep = 0;
						animStage = 10;
						break;
					case 12:
						animStep = 0;
						animStage = 13;
						break;
					case 15:
						animStep = 0;
						animStage = 16;
						break;
					case 18:
						animStep = 0;
						animStage = 19;
						break;
					default:
					}
					break;
				}
				return;
			case 4:
				switch (keyCode) {
				case -4:
				case 54:
					// The main menu has seven entries, 0 to 6, and the cursor wraps at both ends.
					// For example, pressing right on 6 gives 0, and pressing left on 0 gives 6.
					if (hasBaseFlag + 1 > 6) {
						hasBaseFlag = 0;
					} else {
						hasBaseFlag++;
					}
					break;
				case -3:
				case 52:
					if (hasBaseFlag - 1 < 0) {
						hasBaseFlag = 6;
					} else {
						hasBaseFlag--;
					}
					break;
				case -5:
				case 53:
					switch (hasBaseFlag) {
					case 0:
						// Entry 0 starts a new game directly when no base save store exists.
						// Otherwise it goes to state 9, which asks before clearing the existing
						// save.
						if (!GameState.recordStoreExists("ugame_project7_base")) {
							releaseImages((byte) 4);
							enterState((byte) 3);
							GameState.clearSaveData();
							player.resetGame();
						} else {
							releaseImages((byte) 4);
							enterState((byte) 9);
						}
						break;
					case 1:
						// Entry 1 does nothing at all when there is no base save store, because
						// there is nothing to continue.
						if (!GameState.recordStoreExists("ugame_project7_base")) {
							return;
						}
						releaseImages((byte) 4);
						enterState((byte) 30);
						break;
					case 2:
						GameState.openUrl("http://m.portal.example");
						break;
					case 3:
						enterState((byte) 7);
						break;
					case 4:
						enterState((byte) 6);
						break;
					case 5:
						enterState((byte) 5);
						break;
					case 6:
						// Quitting returns at once, skipping the break, because nothing on this
						// screen should run after the application has been asked to close.
						_Project.instance.quit();
						return;
					default:
						return;
					}
					break;
				}
				return;
			case 5:
				switch (keyCode) {
				case -7:
					releaseImages((byte) 5);
					break;
				case -1:
				case 50:
					aboutGuide.scrollUp();
					break;
				case -2:
				case 56:
					aboutGuide.scrollDown();
					break;
				}
				return;
			case 6:
				switch (keyCode) {
				case -7:
					releaseImages((byte) 6);
					// The help and options screens return to GameState.previousState, so they can
					// be opened from more than one place and still go back to the right one.
					player.setState(GameState.previousState);
					break;
				case -1:
				case 50:
					helpGuide.scrollUp();
					break;
				case -2:
				case 56:
					helpGuide.scrollDown();
					break;
				}
				return;
			case 7:
				switch (keyCode) {
				case -7:
					releaseImages((byte) 7);
					player.setState(GameState.previousState);
					break;
				case -1:
				case 50:
					// The options cursor stays within 0 to 2 and does not wrap.
					if (optionIndex - 1 >= 0) {
						optionIndex--;
					} else {
						return;
					}
					break;
				case -2:
				case 56:
					if (optionIndex + 1 < 3) {
						optionIndex++;
					}
					break;
				case -6:
				case -5:
				case -4:
				case -3:
				case 52:
				case 53:
				case 54:
					// 0: music, 1: sound, 2: level display
					switch (optionIndex) {
					case 0:
						musicOn = !musicOn;
						if (musicOn) {
							resumeMusic();
						} else {
							stopMusicIfPlaying();
						}
						break;
					case 1:
						musicEnabled = !musicEnabled;
						break;
					case 2:
						showLevels = !showLevels;
						break;
					}
					break;
				}
				return;
			case 8:
				switch (keyCode) {
				case -7:
					player.setState((byte) 4);
					break;
				}
				return;
			case 9:
				switch (keyCode) {
				case -7:
					enterState((byte) 4);
					break;
				case -6:
					// Confirming overwrite clears the saved data before resetGame and before the
					// state change, so the new game never sees the old record.
					GameState.clearSaveData();
					player.resetGame();
					enterState((byte) 3);
					break;
				}
				return;
			case 10:
				handleKeyState10(keyCode);
				return;
			case 11:
				handleKeyState11(keyCode);
				return;
			case 13:
				handleKeyState13(keyCode);
				return;
			case 20:
				switch (keyCode) {
				case -7:
					resetCountdown();
					player.changeScene((byte) 127, false);
					enterState((byte) 30);
					break;
				case -6:
				case -5:
				case 53:
					// Only cells marked true in enabledCells can be chosen. Row 0 has one cell and
					// rows 1 to 5 have five cells each, and cursorCol must stay inside its row.
					if (enabledCells[category][cursorCol]) {
						resetCountdown();
						// Cell (0,0) is the hub. Choosing it returns to scene 127 straight away,
						// which makes the case 0 branch below unreachable.
						if (category == 0 && cursorCol == 0) {
							player.changeScene((byte) 127, false);
							releaseImages((byte) 20);
							enterState((byte) 30);
							break;
						}
						// Row and column map to a scene code. Row 1 gives scenes 1 to 5, row 2
						// gives 16 to 20, row 3 gives 21 to 25, row 4 gives 11 to 15, and row 5
						// gives 26 to 30. For example, row 3, column 2 gives scene 23.
						switch (category) {
						case 0:
							switch (cursorCol) {
							case 0:
								player.changeScene((byte) 127, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							}
							break;
						case 1:
							switch (cursorCol) {
							case 0:
								player.changeScene((byte) 1, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 1:
								// show tip 3 once before entering this scene
								if (!_Project.instance.canvas.screen.input.isTipSeen((byte) 3)) {
									_Project.instance.canvas.screen.startTransition((byte) 100, (byte) 0, 10);
									_Project.instance.canvas.screen.input.markTipSeen((byte) 3);
									break;
								}
								player.changeScene((byte) 2, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 2:
								player.changeScene((byte) 3, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 3:
								player.changeScene((byte) 4, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 4:
								player.changeScene((byte) 5, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							}
							break;
						case 2:
							switch (cursorCol) {
							case 0:
								player.changeScene((byte) 16, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 1:
								player.changeScene((byte) 17, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 2:
								player.changeScene((byte) 18, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 3:
								player.changeScene((byte) 19, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 4:
								player.changeScene((byte) 20, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							}
							break;
						case 3:
							switch (cursorCol) {
							case 0:
								player.changeScene((byte) 21, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 1:
								player.changeScene((byte) 22, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 2:
								player.changeScene((byte) 23, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 3:
								player.changeScene((byte) 24, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 4:
								player.changeScene((byte) 25, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							}
							break;
						case 4:
							switch (cursorCol) {
							case 0:
								player.changeScene((byte) 11, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 1:
								player.changeScene((byte) 12, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 2:
								player.changeScene((byte) 13, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 3:
								player.changeScene((byte) 14, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 4:
								player.changeScene((byte) 15, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							}
							break;
						case 5:
							switch (cursorCol) {
							case 0:
								player.changeScene((byte) 26, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 1:
								player.changeScene((byte) 27, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 2:
								player.changeScene((byte) 28, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 3:
								player.changeScene((byte) 29, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								break;
							case 4:
								player.changeScene((byte) 30, false);
								releaseImages((byte) 20);
								enterState((byte) 30);
								return;
							}
							break;
						}
					}
					break;
				case -4:
				case 54:
					// Horizontal and vertical moves follow the drawn map layout rather than a
					// plain grid, so each row allows only the moves listed for it. A key that has
					// no entry for the current cell leaves the cursor where it is.
					switch (category) {
					case 1:
						switch (cursorCol) {
						case 1:
						case 2:
						case 3:
							category = 1;
							cursorCol--;
							break;
						}
						break;
					case 2:
						switch (cursorCol) {
						case 1:
						case 2:
							category = 2;
							cursorCol--;
							break;
						}
						break;
					case 3:
						switch (cursorCol) {
						case 1:
						case 2:
						case 3:
						case 4:
							category = 3;
							cursorCol--;
							break;
						}
						break;
					case 5:
						switch (cursorCol) {
						case 3:
						case 4:
							category = 5;
							cursorCol--;
							break;
						}
						break;
					}
					break;
				// The 4 key raises cursorCol and the 6 key lowers it. That is the opposite of the
				// main menu, because of how the map is laid out.
				case -3:
				case 52:
					switch (category) {
					case 1:
						switch (cursorCol) {
						case 0:
						case 1:
						case 2:
							category = 1;
							cursorCol++;
							break;
						}
						break;
					case 2:
						switch (cursorCol) {
						case 0:
						case 1:
							category = 2;
							cursorCol++;
							break;
						}
						break;
					case 3:
						switch (cursorCol) {
						case 0:
						case 1:
						case 2:
						case 3:
							category = 3;
							cursorCol++;
							break;
						}
						break;
					case 5:
						switch (cursorCol) {
						case 2:
						case 3:
							category = 5;
							cursorCol++;
							break;
						}
						break;
					}
					break;
				// Some up and down presses jump between rows. For example, up from row 2, column 0
				// lands on row 1, column 4, and down from row 4, column 4 lands on row 5, column
				// 0. These links must stay in step with the map drawing.
				case -1:
				case 50:
					switch (category) {
					case 0:
						switch (cursorCol) {
						case 0:
							category = 3;
							cursorCol = 0;
							break;
						}
						break;
					case 1:
						switch (cursorCol) {
						case 0:
							category = 0;
							cursorCol = 0;
							break;
						case 4:
							category = 1;
							cursorCol--;
							break;
						}
						break;
					case 2:
						switch (cursorCol) {
						case 0:
							category = 1;
							cursorCol = 4;
							break;
						case 2:
						case 3:
							category = 2;
							cursorCol++;
							break;
						}
						break;
					case 4:
						switch (cursorCol) {
						case 0:
							category = 1;
							cursorCol = 0;
							break;
						case 1:
						case 2:
						case 3:
						case 4:
							category = 4;
							cursorCol--;
							break;
						}
						break;
					case 5:
						switch (cursorCol) {
						case 0:
							category = 4;
							cursorCol = 4;
							break;
						case 1:
						case 2:
							category = 5;
							cursorCol--;
							break;
						}
					}
					break;
				case -2:
				case 56:
					switch (category) {
					case 0:
						switch (cursorCol) {
						case 0:
							category = 1;
							cursorCol = 0;
							break;
						}
						break;
					case 1:
						switch (cursorCol) {
						case 0:
							category = 4;
							cursorCol = 0;
							break;
						case 3:
							category = 1;
							cursorCol++;
							break;
						case 4:
							category = 2;
							cursorCol = 0;
							break;
						}
						break;
					case 2:
						switch (cursorCol) {
						case 3:
						case 4:
							category = 2;
							cursorCol--;
							break;
						}
						break;
					case 3:
						switch (cursorCol) {
						case 0:
							category = 0;
							cursorCol = 0;
							break;
						}
						break;
					case 4:
						switch (cursorCol) {
						case 4:
							category = 5;
							cursorCol = 0;
							break;
						case 0:
						case 1:
						case 2:
						case 3:
							category = 4;
							cursorCol++;
							break;
						}
						break;
					case 5:
						switch (cursorCol) {
						case 0:
						case 1:
							category = 5;
							cursorCol++;
							break;
						}
						break;
					}
					break;
				}
				return;
			case 22:
				switch (keyCode) {
				case -7:
					player.setState((byte) 4);
					break;
				}
				return;
			case 31:
				// Field input is handled only when the quest is not waiting to advance and no
				// dialogue or summary box is open. Otherwise, control passes to the quest's own
				// key handlers further down.
				if (!background2.canAdvance() && !background2.isDialogOpen() && !background2.isSummaryOpen()) {
					if (!menu.isActive()) {
						// keys 7 and 9 use the quick items
						switch (keyCode) {
						case 55:
							// A negative quick item slot means that slot is empty.
							if (quickItemLeft >= 0) {
								dialog.useItem(quickItemLeft);
							}
							break;
						case 57:
							if (quickItemRight >= 0) {
								dialog.useItem(quickItemRight);
							}
							break;
						}
						// Talking to an NPC is only possible in town, next to that NPC, while the
						// hero can act. A quest dialogue takes priority over the NPC's ordinary
						// lines.
						if (GameState.isTownScene() && player.isNearNpc() && player.hero.canAct()) {
							talk: switch (keyCode) {
							case -5:
							case 53:
								// The quest step's start trigger fires only if the quest is not
								// yet active, the index is still inside the trigger table, and the
								// NPC matches. Type 0 is the only start type handled here.
								if (!background2.active && background2.currentIndex < background2.dialogueTriggers.length
										&& background2.dialogueTriggers[background2.currentIndex][1] == player.getNpcIndex()) {
									switch (background2.dialogueTriggers[background2.currentIndex][0]) {
									case 0:
										player.hero.setAction((byte) 0);
										background2.triggerDialogue(player.getNpcIndex());
										break talk;
									}
								} else if (background2.active
										&& (background2.finished || background2.isPlainStep())
										&& background2.currentIndex < background2.endTriggers.length
										&& background2.endTriggers[background2.currentIndex][1] == player.getNpcIndex()) {
									switch (background2.endTriggers[background2.currentIndex][0]) {
									case 2:
										player.hero.setAction((byte) 0);
										background2.triggerDialogue(player.getNpcIndex());
										break talk;
									}
								}

								// When no quest trigger fired, the NPC index selects a line set
								// from the town dialogue file.
								switch (player.getNpcIndex()) {
								case 0:
									player.hero.setAction((byte) 0);
									showScene("/dialogue/d_town.ugt", (byte) 0, 2);
									break;
								case 1:
									player.hero.setAction((byte) 0);
									showScene("/dialogue/d_town.ugt", (byte) 1, 3);
									break;
								case 2:
									player.hero.setAction((byte) 0);
									showScene("/dialogue/d_town.ugt", (byte) 2, 4);
									break;
								case 3:
									player.hero.setAction((byte) 0);
									showScene("/dialogue/d_town.ugt", (byte) 3, 5);
									break;
								case 4:
									player.hero.setAction((byte) 0);
									showScene("/dialogue/d_town.ugt", (byte) 4, 6);
									break;
								}
								break;
							}
						}

						if (!player.hero.actionLocked) {
							switch (keyCode) {
							case -5:
							case 53:
								// Outside town, fire attacks when the hero is free. When the hero
								// is already in action 3 or 4 with more than one step taken, it
								// switches to action 22 instead.
								if (!GameState.isTownScene()) {
									if (player.hero.canAct()) {
										player.hero.setAction((byte) 21);
										break;
									}
									switch (player.hero.action) {
									case 3:
									case 4:
										if (player.hero.stepCount > 1) {
											player.hero.setAction((byte) 22);
										}
										break;
									}
								}
								break;
							case -4:
							case 54:
								// The held flags are set here and read by the jump keys, which
								// choose a jump direction from them.
								downHeld = true;
								if (player.hero.canAct()) {
									if (player.hero.action != 3) {
										player.hero.turn((byte) 4);
									}
								}
								break;
							case -3:
							case 52:
								upHeld = true;
								if (player.hero.canAct()) {
									if (player.hero.action != 3) {
										player.hero.turn((byte) 3);
									}
								}
								break;
							case -2:
							case 56:
								// Opening the map first places the map cursor on the current
								// scene, using the same mapping the map uses to pick scenes.
								if (player.canOpenMap()) {
									switch (GameState.sceneCode) {
									case 1:
										category = 1;
										cursorCol = 0;
										break;
									case 2:
										category = 1;
										cursorCol = 1;
										break;
									case 3:
										category = 1;
										cursorCol = 2;
										break;
									case 4:
										category = 1;
										cursorCol = 3;
										break;
									case 5:
										category = 1;
										cursorCol = 4;
										break;
									case 11:
										category = 4;
										cursorCol = 0;
										break;
									case 12:
										category = 4;
										cursorCol = 1;
										break;
									case 13:
										category = 4;
										cursorCol = 2;
										break;
									case 14:
										category = 4;
										cursorCol = 3;
										break;
									case 15:
										category = 4;
										cursorCol = 4;
										break;
									case 16:
										category = 2;
										cursorCol = 0;
										break;
									case 17:
										category = 2;
										cursorCol = 1;
										break;
									case 18:
										category = 2;
										cursorCol = 2;
										break;
									case 19:
										category = 2;
										cursorCol = 3;
										break;
									case 20:
										category = 2;
										cursorCol = 4;
										break;
									case 21:
										category = 3;
										cursorCol = 0;
										break;
									case 22:
										category = 3;
										cursorCol = 1;
										break;
									case 23:
										category = 3;
										cursorCol = 2;
										break;
									case 24:
										category = 3;
										cursorCol = 3;
										break;
									case 25:
										category = 3;
										cursorCol = 4;
										break;
									case 26:
										category = 5;
										cursorCol = 0;
										break;
									case 27:
										category = 5;
										cursorCol = 1;
										break;
									case 28:
										category = 5;
										cursorCol = 2;
										break;
									case 29:
										category = 5;
										cursorCol = 3;
										break;
									case 30:
										category = 5;
										cursorCol = 4;
										break;
									// In the hub scene, an active and unfinished quest whose
									// condition type is 1, 4, 5, 6 or 7 points the cursor at the
									// scene the quest targets, which is stored in column 1 of its
									// condition.
									case 127:
										category = 0;
										cursorCol = 0;
										if (background2.active && !background2.finished) {
											switch (background2.conditions[background2.currentIndex][0]) {
											case 1:
											case 4:
											case 5:
											case 6:
											case 7:
												switch (background2.conditions[background2.currentIndex][1]) {
												case 1:
													category = 1;
													cursorCol = 0;
													break;
												case 2:
													category = 1;
													cursorCol = 1;
													break;
												case 3:
													category = 1;
													cursorCol = 2;
													break;
												case 4:
													category = 1;
													cursorCol = 3;
													break;
												case 5:
													category = 1;
													cursorCol = 4;
													break;
												case 11:
													category = 4;
													cursorCol = 0;
													break;
												case 12:
													category = 4;
													cursorCol = 1;
													break;
												case 13:
													category = 4;
													cursorCol = 2;
													break;
												case 14:
													category = 4;
													cursorCol = 3;
													break;
												case 15:
													category = 4;
													cursorCol = 4;
													break;
												case 16:
													category = 2;
													cursorCol = 0;
													break;
												case 17:
													category = 2;
													cursorCol = 1;
													break;
												case 18:
													category = 2;
													cursorCol = 2;
													break;
												case 19:
													category = 2;
													cursorCol = 3;
													break;
												case 20:
													category = 2;
													cursorCol = 4;
													break;
												case 21:
													category = 3;
													cursorCol = 0;
													break;
												case 22:
													category = 3;
													cursorCol = 1;
													break;
												case 23:
													category = 3;
													cursorCol = 2;
													break;
												case 24:
													category = 3;
													cursorCol = 3;
													break;
												case 25:
													category = 3;
													cursorCol = 4;
													break;
												case 26:
													category = 5;
													cursorCol = 0;
													break;
												case 27:
													category = 5;
													cursorCol = 1;
													break;
												case 28:
													category = 5;
													cursorCol = 2;
													break;
												case 29:
													category = 5;
													cursorCol = 3;
													break;
												case 30:
													category = 5;
													cursorCol = 4;
													break;
												}
												break;
											default:
												break;
											}
										}
										break;
									}
									// The countdown is reset and the scene is left before the
									// images are released, so those steps run while the field
									// objects are still valid.
									resetCountdown();
									player.onLeaveScene();
									releaseImages((byte) 31);
									enterState((byte) 20);
									break;
								}
								// This is reached only when the map cannot open. Down then makes
								// the hero crouch, but only from action 0 or 10.
								switch (player.hero.action) {
								case 0:
									player.hero.crouch();
									break;
								case 10:
									player.hero.crouch();
									break;
								}
								break;
							case -1:
							case 50:
								// If both held flags are set, jump is called twice, first with 0
								// and then with 2.
								if (upHeld) {
									player.hero.jump((byte) 0);
								}
								if (downHeld) {
									player.hero.jump((byte) 2);
								}
								if (!upHeld && !downHeld) {
									player.hero.jump((byte) 1);
								}
								break;
							case 35:
								// The # and * skills switch on and off. Cancelling is not allowed
								// in scene 126, and neither key does anything while another skill
								// is running.
								if (!GameState.isTownScene() && !player.isSkillActive() && !player.hashSkill.isActive()) {
									player.activateHashSkill();
									break;
								}
								if (GameState.sceneCode != 126 && !GameState.isTownScene() && !player.isSkillActive()
										&& player.hashSkill.isActive()) {
									player.cancelHashSkill();
								}
								break;
							case 42:
								if (!GameState.isTownScene() && !player.isSkillActive() && !player.starSkill.isActive()) {
									player.activateStarSkill();
									break;
								}
								if (GameState.sceneCode != 126 && !GameState.isTownScene() && !player.isSkillActive()
										&& player.starSkill.isActive()) {
									player.cancelStarSkill();
								}
								break;
							case 48:
								if (!GameState.isTownScene() && !player.isSkillActive() && !player.zeroSkill.isActive()) {
									player.activateZeroSkill();
								}
								break;
							case 49:
								player.hero.jump((byte) 0);
								break;
							case 51:
								player.hero.jump((byte) 2);
								break;
							}
						} else if ((player.hero.action == 21 || player.hero.action == 22
								|| player.hero.action == 4 || player.hero.action == 0)
								&& !GameState.isTownScene()) {
							switch (keyCode) {
							case -4:
							case 54:
								if (player.hero.action == 21) {
									player.hero.setAction((byte) 0);
									player.hero.actionTimer = 0;
									downHeld = true;
									if (player.hero.canAct()) {
										if (player.hero.action != 3) {
											player.hero.turn((byte) 4);
										}
									}
								}
								break;
							case -3:
							case 52:
								if (player.hero.action == 21) {
									player.hero.setAction((byte) 0);
									player.hero.actionTimer = 0;
									upHeld = true;
									if (player.hero.canAct()) {
										if (player.hero.action != 3) {
											player.hero.turn((byte) 3);
										}
									}
								}
								break;
							case -1:
							case 50:
								if (player.hero.action == 21) {
									player.hero.setAction((byte) 0);
									player.hero.actionTimer = 0;
									if (upHeld) {
										player.hero.jump((byte) 0);
									}
									if (downHeld) {
										player.hero.jump((byte) 2);
									}
									if (!upHeld && !downHeld) {
										player.hero.jump((byte) 1);
									}
								}
								break;
							case 35:
								if (!GameState.isTownScene()) {
									if (!player.isSkillActive()) {
										player.activateHashSkill();
									}
								}
								break;
							case 42:
								if (!GameState.isTownScene()) {
									if (!player.isSkillActive()) {
										player.activateStarSkill();
									}
								}
								break;
							case 48:
								if (!GameState.isTownScene() && !player.isSkillActive() && !player.zeroSkill.isActive()) {
									player.activateZeroSkill();
								}
								break;
							case 49:
								if (player.hero.action == 21) {
									player.hero.setAction((byte) 0);
									player.hero.actionTimer = 0;
									player.hero.jump((byte) 0);
								}
								break;
							case 51:
								if (player.hero.action == 21) {
									player.hero.setAction((byte) 0);
									player.hero.actionTimer = 0;
									player.hero.jump((byte) 2);
								}
								break;
							}
						}
						switch (keyCode) {
						case -7:
							// The pause transition to state 32 is blocked in scene 126.
							if (GameState.sceneCode != 126) {
								startTransition((byte) 32, (byte) 0, 0);
								break;
							}
							break;
						case -6:
							// lastKey stores the state to come back to after menu state 33 closes.
							lastKey = GameState.state;
							enterState((byte) 33);
							break;
						}
					} else {
						menu.handleKey(keyCode);
						switch (keyCode) {
						case -6:
							lastKey = GameState.state;
							enterState((byte) 33);
							break;
						}
					}
					return;
				}
				if (!background2.canAdvance()) {
					if (background2.isDialogOpen()) {
						background2.handleKey(keyCode);
						return;
					} else if (background2.isSummaryOpen()) {
						background2.handleSummaryKey(keyCode);
						return;
					}
				}
				break;
			case 32:
				if (cursorState == 0) {
					switch (keyCode) {
					case -7:
						startTransition((byte) 31, (byte) 0, 0);
						break;
					case -6:
					case -5:
					case 53:
						resetSelection();
						switch (jmIndex) {
						case 1:
						case 2:
						case 3:
						case 4:
							// Only tabs 1 to 4 open a sub-view. Tab 0 stays at the top level.
							if (cursorState == 0) {
								cursorState = 1;
							}
							break;
						}
						break;
					case -4:
					case 54:
						resetSelection();
						if (jmIndex + 1 <= 4) {
							jmIndex++;
						}
						break;
					case -3:
					case 52:
						resetSelection();
						if (jmIndex - 1 >= 0) {
							jmIndex--;
						}
						break;
					}
				} else {
					switch (jmIndex) {
					case 4:
						onSecondaryKey(keyCode);
						break;
					case 3:
						switch (keyCode) {
						case -7:
							cursorState--;
							gridIndex = 0;
							break;
						case -6:
						case -5:
						case 53:
							// A cell that cannot be selected returns without changing dirtyFlag.
							if (painter.canSelect(gridIndex)) {
								dirtyFlag = gridIndex;
							} else {
								return;
							}
							break;
						case -3:
						case 52:
							// The painter grid is 3 columns by 4 rows, cells 0 to 11. Edge cells
							// block any move that would leave the grid. The highlight is switched
							// off on the old cell and on for the new one, so exactly one cell
							// stays lit.
							switch (gridIndex) {
							case 0:
							case 3:
							case 6:
							case 9:
								break;
							default:
								painter.cells[gridIndex].toggleHighlight();
								gridIndex--;
								painter.cells[gridIndex].toggleHighlight();
							}
							break;
						case -4:
						case 54:
							switch (gridIndex) {
							case 2:
							case 5:
							case 8:
							case 11:
								break;
							default:
								painter.cells[gridIndex].toggleHighlight();
								gridIndex++;
								painter.cells[gridIndex].toggleHighlight();
							}
							break;
						case -1:
						case 50:
							switch (gridIndex) {
							case 0:
							case 1:
							case 2:
								break;
							default:
								painter.cells[gridIndex].toggleHighlight();
								gridIndex -= 3;
								painter.cells[gridIndex].toggleHighlight();
							}
							break;
						case -2:
						case 56:
							switch (gridIndex) {
							case 9:
							case 10:
							case 11:
								break;
							default:
								painter.cells[gridIndex].toggleHighlight();
								gridIndex += 3;
								painter.cells[gridIndex].toggleHighlight();
							}
							break;
						case 48:
							painter.handleKey(keyCode);
							break;
						}
						break;
					case 2:
						handleSecondTabKey(keyCode);
						break;
					case 1:
						handleMenuInput(keyCode);
						break;
					}
				}
				return;
			case 33:
				handlePauseMenuKey(keyCode);
				return;
			case 35:
				handleKeyState35(keyCode);
				return;
			case 36:
				handleKeyState36(keyCode);
				return;
			case 100:
				input.handleKey(keyCode);
				return;
			case 126:
				switch (keyCode) {
				case -7:
					// Leaving state 126 with the right soft key starts a transition back to the
					// field state.
					startTransition((byte) 30, (byte) 1, 10);
					break;
				}
				return;
			case 127:
				handleKeyState127(keyCode);
				return;
			}
		}
	}
}
