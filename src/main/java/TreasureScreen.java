/*
 * Runs a screen of five paid offers as a small state machine kept in state: a three-entry menu
 * (0), one offer's detail page (1), a wait on a background DownloadTask (2) and a result message
 * (3). A -6 key on the detail page starts a DownloadTask thread with that offer's text and number,
 * and state 2 then reads DownloadTask.status on each key. advance() counts one completed send,
 * grants the offer's reward once the count reaches its threshold, and saves. Progress lives in
 * record 1 of the "cljPay" store as a boolean, five bytes, five booleans and two ints; saveRecord,
 * loadRecord and initStore must keep that layout in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class TreasureScreen {
	/**
	 * Screen that supplies the panel drawing, the item effect timers and the exits used when
	 * leaving this screen.
	 */
	private GameScreen host;

	private GameState game;

	/**
	 * Text handed to DownloadTask.smsText for each offer index 0-4.
	 */
	private String[] serverCodes = {
			"MJC VKFVANKHI",
			"MJC VKFVANG",
			"MJC VKFPHUCTHE",
			"MJC VKFKICHHOAT",
			"MJC VKFHOISINH" };

	/**
	 * Number handed to DownloadTask.smsNumber for each offer index, matched by position with
	 * serverCodes.
	 */
	private String[] serverPorts = {
			"8576",
			"8676",
			"8576",
			"8776",
			"8576" };

	/**
	 * Divisor applied to maxCounts and step added to pendingTasks; at 1, each threshold equals its
	 * maxCounts entry.
	 */
	private static byte CROSS = 1;

	private int[] maxCounts = { 1, 1, 1, 1, 1};

	/**
	 * Sends counted per offer and saved; offers 1, 2 and 4 are reset to 0 after their reward, so
	 * only 0 and 3 stay at their threshold.
	 */
	private byte[] sentCounts = new byte[5];

	/**
	 * Set by advance only for offers 0 and 3; saved and restored with the record.
	 */
	private boolean[] unlocked = new boolean[5];

	private int versionCode = 1;

	/**
	 * Total of CROSS added on each counted advance, saved and returned by getTotalProgress.
	 */
	private int pendingTasks = 0;

	/**
	 * Shared slot that each store method opens, uses and sets back to null, so nothing keeps it
	 * open between calls.
	 */
	private static RecordStore recordStore;

	public boolean firstRun;

	private byte previousState;

	/**
	 * 0 menu, 1 detail page, 2 waiting on the send, 3 result message; -1 after openPage with an
	 * unknown page, which paint and handleKey then ignore.
	 */
	private byte state;

	/**
	 * Offer index used to pick arrays and rewards; the menu only moves it over 0-2, openPage can
	 * set 0-4.
	 */
	private byte selected;

	/**
	 * When true, leaving the detail page returns to the menu instead of leaving this screen.
	 */
	private boolean exitRequested;

	/**
	 * Blocks repeated requestPurchase calls until clearBusy runs.
	 */
	private boolean busy;

	private Animation[] treasureItems;

	private Animation[] packages;

	private String[] lines;

	/**
	 * Set by advance when a threshold is reached, cleared before each new send; state 2 uses it to
	 * detect rewards whose count was reset to 0.
	 */
	private boolean completed;

	public TreasureScreen(GameScreen host, GameState gameState) {
		this.host = host;
		this.game = gameState;
		initItems();
	}

	/**
	 * Worked example with maxCounts 1 and CROSS 1: count 0 passes 0+1<=1, becomes 1, meets the
	 * threshold and the reward runs; offers 0 and 3 then stay at 1, so 1+1<=1 fails and later
	 * calls change nothing.
	 */
	public final void advance() {
		if (sentCounts[selected] + 1 <= maxCounts[selected] / CROSS) {
			pendingTasks += CROSS;
			byte sel = selected;

			sentCounts[sel]++;
			if (sentCounts[sel] == maxCounts[sel] / CROSS) {
				completed = true;
				switch (sel) {
				case 0:
					unlocked[sel] = true;
					break;
				case 1: // money
					game.addMoney(80000);
					game.addItem(0, (byte) 16, 4);
					// Resetting to 0 lets this offer be bought again.
					sentCounts[sel] = 0;
					break;
				case 2:
					// Adds 3000 to effect timers 0, 1, 3 and 4 of the host, leaving timer 2
					// unchanged.
					for (int i = 0; i < 5; i++) {
						if (i != 2) {
							host.items.effectTimes[i] += 3000;
						}
					}
					sentCounts[sel] = 0;
					break;
				case 3:
					unlocked[sel] = true;
					break;
				case 4:
					// Brings the hero back from a dead or dying state with full life and restores
					// HP and MP to base plus extra.
					game.hero.setAnimation((byte) 0);
					game.hero.setLife(game.hero.maxHp);
					game.hero.setEffect((byte) 0);
					game.hero.setVisible(true);
					game.hero.dead = false;
					game.hero.dying = false;
					game.hero.hurt = false;
					game.setHp(game.getBaseHp() + game.getExtraHp());
					game.setMp(game.getBaseMp() + game.getExtraMp());
					sentCounts[sel] = 0;
					break;
				}
			}

			// Saving after each counted send keeps the stored counts and flags in step with the
			// reward just applied.
			saveRecord();
			game.refreshStatus();
		}
	}

	public final int getTotalProgress() {
		return pendingTasks;
	}

	/**
	 * Must run before the stored values are relied on; it ends in loadRecord, so the fields
	 * afterwards hold whatever record 1 contains.
	 */
	public final void initStore() {
		recordStore = GameState.openRecordStore("cljPay");
		if (recordStore != null) {
			try {
				byte[] data = recordStore.getRecord(1);
				// writeBoolean only writes 0 or 1, so a first byte of -1 marks a record not
				// written by saveRecord; it is replaced with the current in-memory values and a
				// false first flag.
				if (data[0] == -1) {
					// reset the record with the first-run flag cleared
					recordStore = GameState.openRecordStore("cljPay");
					if (recordStore != null) {
						ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
						DataOutputStream dataOut = new DataOutputStream(byteOut);
						try {
							dataOut.writeBoolean(false);
							for (int i = 0; i < sentCounts.length; i++) {
								dataOut.writeByte(sentCounts[i]);
							}
							for (int i = 0; i < unlocked.length; i++) {
								dataOut.writeBoolean(unlocked[i]);
							}
							dataOut.writeInt(versionCode);
							dataOut.writeInt(pendingTasks);
							dataOut.close();
							byte[] bytes = byteOut.toByteArray();
							recordStore.setRecord(1, bytes, 0, bytes.length);
							recordStore.closeRecordStore();
						} catch (Exception eException) {
						}
					}
					// Dropped here so loadRecord opens its own handle; any read or write failure
					// above is swallowed and loading still runs.
					recordStore = null;
				}
			} catch (Exception eException) {
			}
		}

		loadRecord();
	}

	/**
	 * Any exception is swallowed, leaving the stored record as it was before the call.
	 */
	public final void saveRecord() {
		recordStore = GameState.openRecordStore("cljPay");
		if (recordStore != null) {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			try {
				// Field order here must match the reads in loadRecord exactly.
				dataOut.writeBoolean(firstRun);
				for (int i = 0; i < sentCounts.length; i++) {
					dataOut.writeByte(sentCounts[i]);
				}
				for (int i = 0; i < unlocked.length; i++) {
					dataOut.writeBoolean(unlocked[i]);
				}
				dataOut.writeInt(versionCode);
				dataOut.writeInt(pendingTasks);
				dataOut.close();
				byte[] data = byteOut.toByteArray();
				recordStore.setRecord(1, data, 0, data.length);
				recordStore.closeRecordStore();
			} catch (Exception eException) {
			}
		}
		recordStore = null;
	}

	/**
	 * Fields are overwritten as they are read, so a failure part way leaves earlier ones loaded
	 * and later ones unchanged.
	 */
	private void loadRecord() {
		recordStore = GameState.openRecordStore("cljPay");
		if (recordStore != null) {
			try {
				byte[] data = recordStore.getRecord(1);
				DataInputStream dataIn = new DataInputStream(
						new ByteArrayInputStream(data));
				firstRun = dataIn.readBoolean();
				for (int i = 0; i < sentCounts.length; i++) {
					sentCounts[i] = dataIn.readByte();
				}
				for (int i = 0; i < unlocked.length; i++) {
					unlocked[i] = dataIn.readBoolean();
				}
				versionCode = dataIn.readInt();
				pendingTasks = dataIn.readInt();
				dataIn.close();
				recordStore.closeRecordStore();
			} catch (Exception eException) {
			}
		}
		recordStore = null;
	}

	public final void clearBusy() {
		busy = false;
	}

	/**
	 * State 33 is replaced by GameState.mainState so leaving later does not return to 33. Pages
	 * 0-4 open that offer's detail page with Back leaving the screen, while page 127 opens the
	 * menu at entry 0.
	 */
	public final void openPage(byte page) {
		previousState = GameState.currentState;
		if (previousState == 33) {
			previousState = GameState.mainState;
		}
		// Hands control to this screen through game state 100 before the page is chosen.
		game.setState((byte) 100);
		state = -1;
		selected = -1;
		exitRequested = false;
		switch (page) {
		case (byte) 0:
			state = 1;
			selected = 0;
			break;
		case (byte) 1:
			state = 1;
			selected = 1;
			break;
		case (byte) 2:
			state = 1;
			selected = 2;
			break;
		case 3:
			state = 1;
			selected = 3;
			break;
		case 4:
			state = 1;
			selected = 4;
			break;
		case 127:
			state = 0;
			selected = 0;
			// Opened from the menu page, so the detail page's Back returns to the menu.
			exitRequested = true;
			break;
		}
		// Recreating the panels discards the old instances and any scroll state they held.
		initItems();
		return;
	}

	public final boolean isUnlocked(byte item) {
		return unlocked[item];
	}

	/**
	 * busy is set even on maps that open nothing, so every later call is ignored until clearBusy.
	 */
	public final void requestPurchase() {
		if (!busy) {
			busy = true;
			switch (GameState.mapId) {
			case 15:
			case 20:
			case 25:
			case 30:
				openPage((byte) 2);
				break;
			}
		}
	}

	/**
	 * Opens offer 0 once offer 3 is unlocked and offer 0 is not.
	 */
	public final void checkUnlocks() {
		if (!unlocked[0]) {
			if (unlocked[3]) {
				openPage((byte) 0);
			}
		}
	}

	/**
	 * Builds a menu panel (style 15) and a detail panel (style 16) for each of the five offers;
	 * both arrays are indexed by offer number.
	 */
	private void initItems() {
		this.treasureItems = new Animation[ 5];
		this.treasureItems[0] = new Animation( (byte) 15,
				"T\u1ea5t c\u1ea3 c\u00e1c v\u1eadt ph\u1ea9m \u0111\u1ec1u gi\u1ea3m gi\u00e1 30%, v\u00e0 t\u0103ng g\u1ea5p 3 l\u1ea7n t\u1ec9 l\u1ec7 r\u01a1i v\u1eadt b\u00e1u.",
				14, 154, 211, 121, false);
		this.treasureItems[ 1] = new Animation((byte) 15,
				"Sau khi mua s\u1ebd \u0111\u1ea1t \u0111\u01b0\u1ee3c 8 v\u1ea1n ti\u1ec1n m\u1eb7t , 4 b\u00f9a ng\u0169 h\u00e0nh",
				14, 154, 211, 121, false);
		this.treasureItems[4] = new Animation((byte) 15,
				"Mua ngay , s\u1ebd l\u1eadp t\u1ee9c ph\u1ee5c h\u1ed3i \u0111\u1ea7y \u0111\u1ee7 m\u00e1u v\u00e0 ma ph\u00e1p ",
				14, 154, 211, 121, false);
		this.treasureItems[ 3] = new Animation((byte) 15,
				"M\u1edf t\u1ea5t c\u1ea3 c\u00e1c c\u1eeda !", 14,
				154, 211, 121, false);
		this.treasureItems[2] = new Animation((byte) 15,
				"L\u1eadp t\u1ee9c \u0111\u1ea1t \u0111\u01b0\u1ee3c Th\u1ea7n l\u00e2m kim \u0111\u01a1n (t\u1ea5n c\u00f4ng t\u0103ng g\u1ea5p \u0111\u00f4i), T\u1eed s\u01b0\u01a1ng v\u00e2n chi , hi\u1ec7u qu\u1ea3 phong v\u0169 k\u00e9o d\u00e0i 30 gi\u00e2y", 
				14, 154, 211, 121, false);
		this.packages = new Animation[5];
		this.packages[3] = new Animation((byte) 16,
				"Ch\u1ec9 v\u1edbi 15 000 VND \u0111\u1ec3 tr\u1ea3i nghi\u1ec7m to\u00e0n b\u1ed9 c\u00e2u chuy\u1ec7n b\u00ed \u1ea9n trong Vua kungfu. Chi\u1ebfn \u0111\u1ea5u v\u1edbi nh\u1eefng \u0111\u1ed1i th\u1ee7 s\u1eebng s\u1ecf, k\u1ef9 n\u0103ng t\u1ea5n c\u00f4ng \u0111\u1eb7c s\u1eafc, tr\u1ea3i nghi\u1ec7m c\u00e1c m\u1ed1i y\u00eau h\u1eadn t\u00ecnh th\u00f9 trong giang h\u1ed3 !", 14, 44, 193, 160, false);
		this.packages[4] = new Animation((byte) 16,
				"Ch\u1ec9 v\u1edbi 5 000 VND \u0111\u1ec3 b\u1ea1n ti\u1ebfp cu\u1ed9c h\u00e0nh tr\u00ecnh \u0111\u1ea7y b\u00ed \u1ea9n.",
				14, 44, 193, 160, false);
		this.packages[0] = new Animation((byte) 16,
				"Ch\u1ec9 v\u1edbi 5 000 VND b\u1ea1n s\u1ebd \u0111\u1ea1t \u0111\u01b0\u1ee3c La Ph\u00fac Tinh, gi\u1ea3m 30% c\u00e1c v\u1eadt ph\u1ea9m c\u1eeda h\u00e0ng v\u00e0 t\u0103ng 3 l\u1ea7n t\u1ec9 l\u1ec7 r\u01a1i b\u00e1u v\u1eadt",
				14, 44, 193, 160, false);
		this.packages[1] = new Animation(
				(byte) 16,
				"Ch\u1ec9 m\u1ea5t 10 000VN\u0110 b\u1ea1n s\u1ebd c\u00f3 \u0111\u01b0\u1ee3c 8 v\u1ea1n ti\u1ec1n m\u1eb7t, 4 b\u00f9a ng\u0169 h\u00e0nh.",
				14, 44, 193, 160, false);
		this.packages[2] = new Animation(
				(byte) 16,
				"Ch\u1ec9 m\u1ea5t 5 000VN\u0110 b\u1ea1n s\u1ebd t\u0103ng t\u1ea5n c\u00f4ng v\u00e0 ph\u00f2ng ng\u1ef1 g\u1ea5p \u0111\u00f4i.",
				14, 44, 193, 160, false);
		return;
	}

	/**
	 * Draws only the current state; paint changes nothing, so handleKey and loadMessage decide
	 * what appears.
	 */
	public final void paint(Graphics g) {
		switch (this.state) {
		case 0: {
			Painter.fillRect(g, 0, 0, Screen.width, Screen.height, 0);
			this.host.drawPanelFrame(g, 0, 0, Screen.width, Screen.height, true,
					16314584);
			this.host.drawTintedPanelFrame(g, 10, 10, 220, 24, 127, 0);
			Painter.drawOutlinedString(g, "Kho b\u00e1u l\u1ed9 thi\u00ean", 120,
					22 - Screen.fontHeight / 2, 16755200, 0,
					17);
			this.host.drawTintedPanelFrame(g, 10, 40, 220, 104, 127, 0);
			// Only three entries, matching the menu's limit of selected below 3 in handleKey.
			String[] items = { "V\u1eadn kh\u00ed", "Ti\u1ec1n t\u00e0i",
					"Ph\u1ee5c th\u1ec3" };
			if (this.unlocked[0]) {
				items[0] = new StringBuffer(String.valueOf(items[0]))
						.append("(\u0110\u00e3 b\u1eadt)").toString();
			}
			for (int i = 0; i < items.length; i++) {
				// Each entry is drawn one pixel down and right, then again in colour on top,
				// giving a shadow. With 3 entries and fontHeight 16 the first row sits at 93 -
				// 48/2 = 69.
				Painter.drawString(g, items[i],
						Screen.width / 2 + 1, 94 - items.length
								* Screen.fontHeight / 2 + i
								* Screen.fontHeight, 0, 17);
				if (i == this.selected) {
					Painter.drawString(
							g,
							items[i],
							Screen.width / 2,
							93 - items.length * Screen.fontHeight / 2 + i
									* Screen.fontHeight, 16711680,
							17);
				} else {
					Painter.drawString(
							g,
							items[i],
							Screen.width / 2,
							93 - items.length * Screen.fontHeight / 2 + i
									* Screen.fontHeight, 16777215,
							17);
				}
			}
			this.host.drawTintedPanelFrame(g, 10, 150, 220, 130, 127, 0);
			// Shows the description panel for the highlighted entry.
			this.treasureItems[this.selected].draw(g);
			this.host.drawTintedPanelFrame(g, 10, Screen.height - 24 - 10, 220, 24, 127,
					0);
			Painter.drawOutlinedString(g, "OK", 15, 310 - Screen.fontHeight, 16711680, 0, 0);
			Painter.drawOutlinedString(g, "Quay v\u1ec1", Screen.width - 15, 310 - Screen.fontHeight, 16777215, 0, 24);
			break;
		}
		case 1:
			Painter.fillRect(g, 0, 0, Screen.width, Screen.height, 0);
			this.host.drawPanelFrame(g, 0, 0, Screen.width, Screen.height, true, 16314584);
			this.host.drawTintedPanelFrame(g, 10, 10, 220, 24, 127, 0);
			switch (this.selected) {
				case 0:
					Painter.drawOutlinedString(g, "V\u1eadn kh\u00ed", 120, 22 - Screen.fontHeight / 2, 0, 16777215, 17);
					break;
				case 1:
					Painter.drawOutlinedString(g, "Ti\u1ec1n t\u00e0i", 120, 22 - Screen.fontHeight / 2, 0, 16777215, 17);
					break;
				case 2:
					Painter.drawOutlinedString(g, "Chi\u1ebfn th\u1ea7n ph\u1ee5c th\u1ec3", 120, 22 - Screen.fontHeight / 2, 0, 16777215,
							17);
					break;
				case 3:
					Painter.drawOutlinedString(g, "M\u1edf t\u1ea5t c\u1ea3 c\u00e1c c\u1eeda", 120, 22 - Screen.fontHeight / 2, 0, 16777215,
							17);
					break;
				case 4:
					Painter.drawOutlinedString(g, "Mua ph\u1ee5c h\u1ed3i", 120, 22 - Screen.fontHeight / 2, 0, 16777215, 17);
					break;
			}
			this.host.drawTintedPanelFrame(g, 10, 40, 220, 168, 127, 0);
			this.packages[this.selected].draw(g);
			this.host.drawTintedPanelFrame(g, 10, 208, 220, 104, 127, 0);
			// The label and count are drawn with the same shadow offset as the menu.
			Painter.drawString(g, new StringBuffer("\u0110\u00e3 g\u1eedi ").append(
					this.sentCounts[this.selected]).toString(), 19,
					211, 0, 0);
			Painter.drawString(g, new StringBuffer("\u0110\u00e3 g\u1eedi ").append(
					this.sentCounts[this.selected]).toString(), 18,
					210, 16777215, 0);
			// Redraws only the number in red, placed after the label's pixel width so it overlays
			// the count just drawn.
			Painter.drawString(
					g,
					String.valueOf(this.sentCounts[this.selected]),
					18 + Screen.font.stringWidth("\u0110\u00e3 g\u1eedi "), 210,
					16711680, 0);
			// Shows the send threshold, maxCounts divided by CROSS, the same value advance
			// compares against.
			Painter.drawString(g, new StringBuffer("C\u1ea7n g\u1eedi").append(
					this.maxCounts[this.selected] / CROSS).toString(), 19,
					211 + Screen.fontHeight, 0, 0);
			Painter.drawString(g, new StringBuffer("C\u1ea7n g\u1eedi").append(
					this.maxCounts[this.selected] / CROSS).toString(), 18,
					210 + Screen.fontHeight, 16777215, 0);
			Painter.drawString(
					g,
					String.valueOf(this.maxCounts[this.selected] / CROSS),
					18 + Screen.font.stringWidth("C\u1ea7n g\u1eedi"), 210 + Screen.fontHeight,
					16711680, 0);
			Painter.drawOutlinedString(g, "OK", 15, 310 - Screen.fontHeight, 16711680, 0, 0);
			Painter.drawOutlinedString(g, "Quay v\u1ec1", Screen.width - 15, 310 - Screen.fontHeight, 16777215, 0,
					24);
			break;
		case 2:
			Painter.fillRect(g, 0, 0, Screen.width, Screen.height, 0);
			this.host.drawPanelFrame(g, 0, 0, Screen.width, Screen.height, true, 16314584);
			this.host.drawTintedPanelFrame(g, 10, 10, 220, 300, 127, 0);
			// Status 1, 2 or 3 and 4 each get their own text; any other status draws only the
			// empty panel.
			switch (DownloadTask.status) {
			case 1:
				Painter.drawString(g, "Thao t\u00e1c th\u00e0nh c\u00f4ng", Screen.width / 2 + 1,
						(Screen.height - Screen.fontHeight) / 2
								+ 1, 0,
						17);
				Painter.drawString(g, "Thao t\u00e1c th\u00e0nh c\u00f4ng",
						Screen.width / 2, (Screen.height - Screen.fontHeight) / 2,
						16777215, 17);
				break;
			case 2:
			case 3:
				Painter.drawString(g, "Thao t\u00e1c th\u1ea5t b\u1ea1i", Screen.width / 2 + 1,
						(Screen.height - Screen.fontHeight) / 2
								+ 1, 0,
						17);
				Painter.drawString(g, "Thao t\u00e1c th\u1ea5t b\u1ea1i", Screen.width / 2,
						(Screen.height - Screen.fontHeight) / 2, 16777215,
						17);
				break;
			case 4:
				Painter.drawString(
						g,
						"\u0110ang ti\u1ebfn h\u00e0nh, ch\u1edd trong gi\u00e2y l\u00e1t",
						Screen.width / 2 + 1, (Screen.height - Screen.fontHeight) / 2
								+ 1, 0, 17);
				Painter.drawString(
						g,
						"\u0110ang ti\u1ebfn h\u00e0nh, ch\u1edd trong gi\u00e2y l\u00e1t",
						Screen.width / 2, (Screen.height - Screen.fontHeight) / 2,
						16777215, 17);
				break;
			}
			break;
		case 3:
			paintMessage(g);
			break;
		}
		return;
	}

	/**
	 * Wraps the result text for the offer to 210 pixels and switches to the message state.
	 */
	private void loadMessage(byte type) {
		switch (type) {
		case (byte) 0:
			lines = new TextWrapper().wrap(
					"T\u1ea5t c\u1ea3 c\u00e1c v\u1eadt ph\u1ea9m trong c\u1eeda hang gi\u1ea3m 30%, t\u1ec9 l\u1ec7 r\u01a1i v\u1eadt b\u00e1u t\u0103ng g\u1ea5p 3 l\u1ea7n",
					210);
			break;
		case (byte) 1:
			lines = new TextWrapper().wrap(
					"\u0110\u00e3 \u0111\u1ea1t \u0111\u01b0\u1ee3c 8 v\u1ea1n ti\u1ec1n, 4 b\u00f9a ng\u0169 h\u00e0nh",
					210);
			break;
		case (byte) 2:
			lines = new TextWrapper().wrap(
					"Th\u1eddi gian hi\u1ec7u l\u1ef1c c\u1ee7a \u0111\u1ea1o c\u1ee5 \u0111\u01b0\u1ee3c t\u0103ng them 5 ph\u00fat",
					210);
			break;
		case 3:
			lines = new TextWrapper()
					.wrap("\u0110\u00e3 m\u1edf \u0111\u01b0\u1ee3c t\u1ea5t c\u1ea3 c\u00e1c c\u1eeda",
							210);
			break;
		case (byte) 4:
			lines = TextWrapper
					.wrap("\u0110\u00e3 \u0111\u1ea1t \u0111\u01b0\u1ee3c tr\u1ea1ng th\u00e1i ph\u1ee5c h\u1ed3i  \u0111\u1ea7y \u0111\u1ee7 m\u00e1u v\u00e0 ma ph\u00e1p ",
							210);
			break;
		}
		state = 3;
	}

	private void paintMessage(Graphics g) {
		Painter.fillRect(g, 0, 0, Screen.width, Screen.height, 0);
		this.host.drawPanelFrame(g, 0, 0, Screen.width, Screen.height, true, 16314584);
		this.host.drawTintedPanelFrame(g, 10, 10, 220, 300, 127, 0);
		// Each wrapped line is drawn as a black shadow then white text, one fontHeight apart.
		for (int i = 0; i < lines.length; i++) {
			Painter.drawString(g, lines[i], 16, 16 + i
					* Screen.fontHeight, 0, 0);
			Painter.drawString(g, lines[i], 15, 15 + i
					* Screen.fontHeight, 16777215, 0);
		}
		// Offers 3 and 4 get no left label, matching handleKey where the -6 key does nothing for
		// them.
		if (selected != 3 && selected != 4) {
			Painter.drawOutlinedString(g, "N\u01a1i c\u1ea5t kho b\u00e1u", 15, 305 - Screen.fontHeight,
					16711680, 0, 0);
		}
		Painter.drawOutlinedString(g,
				"Quay v\u1ec1 tr\u00f2 ch\u01a1i",
				Screen.width - 15, 305 - Screen.fontHeight, 16777215, 0, 24);
	}

	/**
	 * Keys 50, 56 and 53 are the MIDP Canvas codes for the digits 2, 8 and 5.
	 */
	public final void handleKey(int key) {
		switch (state) {
		case 0:
			switch (key) {
			case -6:
			case -5:
			case 53:
				switch (selected) {
				// Offer 0 already unlocked keeps the menu open; otherwise this case falls through
				// to open the detail page.
				case 0:
					if (unlocked[0]) {
						return;
					}
				default:
					state = 1;
					exitRequested = true;
					break;
				}
				break;
			case -1:
			// Moving the highlight rebuilds the panels even when it is already at the top.
			case 50:
				if (selected - 1 >= 0) {
					selected -= 1;
				}
				initItems();
				break;
			case -2:
			case 56:
				// Stops at entry 2, the last of the three menu entries.
				if (selected + 1 < 3) {
					selected += 1;
				}
				initItems();
				break;
			// Leaves this screen for the state saved by openPage.
			case -7:
				GameState.currentState = previousState;
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (key) {
			case -6:
				// Cleared first so state 2 only sees a completed flag set by this send.
				completed = false;
				// send the purchase message on a background thread
				DownloadTask.smsText = serverCodes[selected];
				DownloadTask.smsNumber = serverPorts[selected];
				DownloadTask task = new DownloadTask();
				new Thread(task).start();
				state = 2;
				break;
			case -1:
			case 50:
				packages[selected].scrollUp();
				break;
			case -2:
			case 56:
				packages[selected].scrollDown();
				break;
			// Offer 3 moves the host to state 4, and offer 4 sets HP and MP to a ninth of their
			// full value, e.g. 900 becomes 100, before a host message.
			case -7:
				if (exitRequested) {
					state = 0;
				} else if (selected == 3) {
					host.enterState((byte) 4);
				} else if (selected == 4) {
					game.setHp((game.getBaseHp() + game.getExtraHp()) / 9);
					game.setMp((game.getBaseMp() + game.getExtraMp()) / 9);
					host.showMessage((byte) 1, true, true);
				} else {
					GameState.currentState = previousState;
				}
				break;
			}
			break;
		case 2:
			// Checked on any key: status 4 keeps waiting, 1 moves on, any other status returns to
			// the detail page.
			switch (DownloadTask.status) {
			case 1:
				// For offer 1, advance resets the count to 0, so 0 differs from 1 and completed
				// decides; for offer 0 the count stays at 1 and the message shows directly.
				if (sentCounts[selected] != maxCounts[selected] / CROSS) {
					if (!completed) {
						state = 1;
					} else {
						loadMessage(selected);
					}
				} else {
					loadMessage(selected);
				}
				break;
			case 4:
				return;
			default:
				state = 1;
			 break;
			}
			break;
		case 3:
			switch (key) {
			// For offers other than 3 and 4 this returns to the menu; those two only respond to
			// the -7 key, which leaves the screen.
			case -6:
				switch (selected) {
				case 3:
				case 4:
					return;
				}
				state = 0;
				initItems();
				break;
			case -7:
				switch (selected) {
				case 3:
				case 4:
					GameState.currentState = previousState;
					break;
				}
				break;
			}
			break;
		}
		return;
	}
}
