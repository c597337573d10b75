/*
 * Game is the main canvas and the hub for the shared game state: static images, tables, text boxes
 * and managers that other classes reach through its fields. It registers map actors and battlers
 * in actorList and mirrors each one into the map scene. It hands out rewards bound to actors. It
 * runs the save/load slot menu: call open() once, then call updateFrame() every frame until it
 * returns true; the menu writes the full game state to a RecordStore or starts a load. Static
 * drawing helpers work on the shared Graphics g and on directGraphics, so both must be set before
 * any drawing call.
 */
package dream;

import com.nokia.mid.ui.DirectGraphics;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.ScriptData;
import unnamed.GameContext;
import unnamed.Actor2;
import unnamed.PngResource;
import unnamed.BattleContext;
import unnamed.CommandList;
import unnamed.Deck;
import unnamed.Util;
import unnamed.ActionHandler;
import unnamed.KeyInput;
import unnamed.ScenePanel;
import unnamed.ScriptRunner;
import unnamed.Npc;
import unnamed.MapScene;
import unnamed.MapRecord;
import unnamed.ScriptTable;
import unnamed.ProgressManager;
import unnamed.TextBox;

/**
 * Besides the menu and registry state in its instance fields, many fields are static and shared
 * between instances, so a change made through one Game object is seen by all of them.
 */
public final class Game extends Canvas implements Runnable {
	public static boolean globalFlag;
	public static boolean pendingFlag;

	public static int[] scoreTable;
	public static int[] frameCounts;

	private long lastTick;

	// Shared renderer and font used by the globals, e.g. drawNumberText.
	public static Graphics g;
	private static DirectGraphics directGraphics;
	public static Font font;

	/**
	 * Name passed to RecordStore.openRecordStore when a slot is saved; the store is created if it
	 * does not exist yet.
	 */
	private static String recordStoreName;

	public int counter;
	private int selectedRow;
	public int cursorIndex;
	public int menuState;

	public static Image backgroundImage2;
	public static Image arrowIcon;

	public int anchorY;
	private Image overlayImage;
	private short[][] frameTable;
	public boolean[] flags;

	private static short[][] buttonRects;
	public static int closeIconIndex;
	public static int buyIconIndex;

	// Shared sprite sheets and layout/behavior tables.
	public static Image uiSheet;
	public static short[][] layoutTable;
	public static int boxIndex;
	public static int rowIndexB;
	public static int itemRow;
	public static int panelWidth;
	public static int panelHeight;
	private static PngResource imageLoader;
	public static Image faceMiniImage;
	private static short[][] slotLayoutData;
	public static boolean inputLocked;
	public static boolean inTransition;
	private static boolean[] buttonEnabled;
	private static boolean[] arrowEnabled;

	// Static game data.
	public static short[] heroData;
	public static short[] enemyData;
	private static String[][] monsterTable;
	public static String[] mapDescriptions;
	public static String[] heroDescriptions;
	private static String[] headDescriptions;

	private CommandList actionList;
	public CommandList actorList;
	public CommandList actors;
	public static CommandList bagList;

	private int cardCount;
	public boolean[] flagArray;

	public static ScriptTable nameTable;
	public static Deck itemTable;
	public static ScriptData itemNames;
	public static CommandList allTabs;
	public static CommandList bonusList;
	public CommandList currentList;
	public BattleContext player;

	public static String playerName;
	public static boolean hardMode;

	// Save slot state.
	private static long baseTime;
	/**
	 * The save-slot arrays below are indexed by the slot row (selectedRow): play time, the bag
	 * slot ids shown as icons, whether the slot holds a record, and its record id.
	 */
	private static long[] heroTimes;
	private static int[][] recordCounts;
	private static boolean[] recordPresent;
	private static int[] recordIds;

	public String nameLine1;
	public String currentLevel;

	public static MapScene gameData;
	public static KeyInput input;
	public static TextBox textBox;
	private static TextBox firstLine;
	public static TextBox hudPanel;
	public static ProgressManager progressManager;
	public static ActionHandler dataManager;
	public static ScriptRunner dialogBox;
	public static ScenePanel messageBox;

	public static int screenMode;

	private static int fadeStep;
	private static int fadeAlpha;
	private static int fadeTimer;

	private Image bgImage;
	private Image cacheImageB;
	private Image barImage;
	private Image cacheImageD;
	private int barIndex;
	private Image cacheImageE;
	private Image buttonSheet;

	/**
	 * Set by collectReward as soon as a reward is handed out.
	 */
	private boolean rewardTaken;
	private boolean chooserShown;
	/**
	 * Only true allows a used slot to be loaded from the menu; the back key in screen mode 2
	 * clears it.
	 */
	private boolean dialogActive;

	// Animation/scroll state.
	private int rowCount2;
	private int animState;
	private int animTimer2;
	public int dialogSize;
	private String dialogTitle;
	private int dialogWidth;
	private int dialogHeight;
	private int colorNormal;
	private int colorLine;
	private int colorLine2;
	private int colorText;
	private int colorBorder;
	private int buttonState;
	private static int gameMode;
	private boolean transitionFlag;
	public static int textClipWidth;
	private int tickValue;

	/**
	 * Links an actor id to a matching entry and adds it to the actor list.
	 * Codes 0 to 999 use plain actors, codes 1001 to 1999 use the action
	 * list; a new entry is created when none matches.
	 */
	public final void addActor(int actorId, int code) {
		// Codes 1000 and anything outside 0..999 and 1001..1999 match no branch and are ignored.
		if (code >= 0 && code <= 999) {
			for (int i = 0; i < actorList.size(); i++) {
				// An id that is already registered ends the call, so repeated calls for the same
				// actor add nothing.
				if (((Actor2) actorList.get(i)).actorId == actorId) {
					return;
				}
				// A placeholder with the same slot code and actorId -1 is claimed by this id
				// instead of creating a new Npc.
				if (((Actor2) actorList.get(i)).slotId == code && ((Actor2) actorList.get(i)).actorId == -1) {
					((Actor2) actorList.get(i)).actorId = actorId;
					return;
				}
			}
			// The new Npc is appended first and then read back from the end of the list, so the
			// map scene gets the same object that actorList holds.
			actorList.add(new Npc(actorId, code));
			gameData.addNpc((Npc) actorList.get(actorList.size() - 1));
			return;
		}
		if (code >= 1001 && code <= 1999) {
			for (int i = 0; i < actionList.size(); i++) {
				if (((BattleContext) actionList.get(i)).actorId == actorId) {
					// When the player itself already has this code and id, nothing is registered.
					if (player.slotId == code && player.actorId == actorId) {
						return;
					}
					for (int j = 0; j < actorList.size(); j++) {
						// The battler is already in actorList; the nested loop only decides
						// whether it still needs a sprite.
						if (((Actor2) actorList.get(j)).actorId == actorId) {
							// Already listed: only attach it when it has no sprite yet.
							if (((BattleContext) actionList.get(i)).sprite == null) {
								((BattleContext) actionList.get(i)).setState(2);
								actorList.add((BattleContext) actionList.get(i));
								gameData.addBattler((BattleContext) actionList.get(i));
							}
							return;
						}
					}
					((BattleContext) actionList.get(i)).setState(2);
					actorList.add((BattleContext) actionList.get(i));
					gameData.addBattler((BattleContext) actionList.get(i));
					return;
				}
				// An unclaimed battle entry with this slot code gets this actor id and is
				// registered.
				if (((BattleContext) actionList.get(i)).slotId == code && ((BattleContext) actionList.get(i)).actorId == -1) {
					((BattleContext) actionList.get(i)).actorId = actorId;
					((BattleContext) actionList.get(i)).setState(2);
					actorList.add((BattleContext) actionList.get(i));
					gameData.addBattler((BattleContext) actionList.get(i));
					return;
				}
			}
			// No entry matched: a fresh battler is built, initialised, set to state 2 and
			// registered in the same way as the reused ones.
			BattleContext created;
			(created = new BattleContext(code, 0, 0, 0)).init();
			created.setState(2);
			created.actorId = actorId;
			actorList.add(created);
			gameData.addBattler(created);
		}
	}

	public final void setNpcData(int actorId, String name, int[][][] frames) {
		// The actor at the returned index is cast to Npc; if it is a BattleContext the cast throws
		// ClassCastException.
		int index = indexOfActor(actorId);
		((Npc) actorList.get(index)).name = name;
		((Npc) actorList.get(index)).frames = frames;
	}

	/**
	 * Marks only the actor at the given index as selected; -1 clears all.
	 */
	public final void selectOnly(int index) {
		// Passing -1, or any index outside the list, leaves every actor unselected.
		for (int i = 0; i < actorList.size(); i++) {
			if (i == index) {
				((Actor2) actorList.get(i)).selected = true;
			} else {
				((Actor2) actorList.get(i)).selected = false;
			}
		}
	}

	/**
	 * Hands out the reward bound to an actor and shows the message for it.
	 */
	private void collectReward(int actorId) {
		// An actor with status 1 gets nothing.
		if (getActor(actorId).status == 1) {
			return;
		}
		// A negative result from findReward means this actor has no reward, and the call does
		// nothing.
		if (gameData.findReward(actorId) >= 0) {
			rewardTaken = true;
			gameData.takeReward(actorId);
			// The index is reset so the first item of rewardItems is the one shown and added to
			// the bag.
			gameData.rewardIndex = 0;
			int[] item = (int[]) gameData.rewardItems.get(gameData.rewardIndex);
			String tag = "";
			// Grades 1 and 2 wrap the item name in a colour tag on both sides; any other grade
			// shows the name without a tag.
			switch (itemTable.getGrade(item[0])) {
				case 1:
					tag = "<g>";
					break;
				case 2:
					tag = "<p>";
					break;
				default:
					break;
			}
			// The message is the fixed prefix text, the tagged item name, a multiplication sign
			// and the count; for example item count 3 ends the line with ×3.
			messageBox.showMessage(new StringBuffer().append("\u83b7\u5f97\u4e86").append(tag).append(itemName(item[0])).append(tag)
					.append("\u00d7").append(item[1]).toString(), 6, true);
			addItem(item[0], item[1]);
			messageBox.showIcon(actorId, 1, 1, 0);
			// The actor is marked inactive in every map record whose name equals the current map's
			// name.
			for (int i = 0; i < gameData.mapRecords.size(); i++) {
				MapRecord record;
				if ((record = (MapRecord) gameData.mapRecords.get(i)).mapName.equals(gameData.mapName)) {
					record.setActive(actorId, false);
				}
			}
		}
	}

	/**
	 * Resets the save menu and loads the images it needs.
	 */
	public final void open() {
		// gameMode 0 makes the next updateFrame start at its entry step, and chooserShown puts the
		// menu into save mode.
		selectedRow = 0;
		gameMode = 0;
		chooserShown = true;
		// Images are loaded only when the static is null; updateFrame clears faceMiniImage on
		// exit, so it is loaded again the next time the menu opens.
		if (faceMiniImage == null) {
			faceMiniImage = Util.loadImage("/face/face_mini.png");
		}
		if (backgroundImage2 == null) {
			backgroundImage2 = Util.loadImage("/UI/ui_1.png");
		}
		// In screen mode 2 the UI sheet is decoded again with one colour replaced before it is
		// turned into an image.
		if (screenMode == 2) {
			(imageLoader = new PngResource("/UI/ui_2.png", (byte) 1)).replaceColors(new int[]{0x92494c}, new int[]{0x869e});
			uiSheet = imageLoader.toImage();
		}
	}

	/**
	 * Runs one step of the save menu: draws the slots and the confirmation
	 * dialog and handles input. Returns true when the menu is closed.
	 */
	public final boolean updateFrame() {
		// gameMode moves 0 → 1 → 2: set-up, draw and input while open, then tear-down, where true
		// is returned.
		switch (gameMode) {
			case 0:
				// The input lock is taken only if nobody holds it yet; transitionFlag records that
				// this menu took it, so case 2 releases only a lock it took itself.
				if (!inputLocked && !transitionFlag) {
					transitionFlag = true;
					inputLocked = true;
				}
				gameMode++;
				break;

			case 1:
				int bx;
				int by;
				if (screenMode != 2) {
					// The panel is centred on the 176 by 220 area; for example a panelWidth of 160
					// gives bx = (176 - 160) / 2 = 8.
					bx = (176 - panelWidth) / 2;
					by = (220 - panelHeight) / 2;
					drawFrame(bx, by, panelWidth, panelHeight);
				}
				// Inner area of the panel, one row per save slot.
				bx = (176 - panelWidth + (layoutTable[0][2] << 1)) / 2;
				by = (220 - panelHeight + (layoutTable[0][3] << 1)) / 2;
				// Inner size is the panel size minus the border from layoutTable row 0 on both
				// sides.
				int dialogWidth2 = panelWidth - (layoutTable[0][2] << 1);
				int dialogHeight3 = panelHeight - (layoutTable[0][3] << 1);
				int buttonWidth = dialogWidth2;
				int btnMargin = 2;
				// The divisor is always 3, whatever rowCount2 is. Example: inner height 150, box
				// height 20, three rows gives (150 - 20 - 1 - 4) / 3 = 41.
				int buttonHeight = (dialogHeight3
						- layoutTable[boxIndex][3] - 1
						- ((rowCount2 - 1) << 1)) / 3;
				if (screenMode == 2) {
					btnMargin = 6;
					by -= 10;
				}
				for (int i = 0; i < rowCount2; i++) {
					// The selected row gets the brighter colour set; each screen mode has its own
					// pair of sets.
					if (i == selectedRow) {
						if (screenMode == 2) {
							colorNormal = 0xffffff;
							colorBorder = 0xa2a3a3;
							colorLine = 0xa8f1f7;
							colorLine2 = 0xa8f1f7;
							colorText = 0x34b2cb;
						} else {
							colorNormal = 0xfff5a6;
							colorBorder = 0x692216;
							colorLine = 0xffc56b;
							colorLine2 = 0xffc56b;
							colorText = 0xe9864a;
						}
					} else if (screenMode == 2) {
						colorNormal = 0x34b2cb;
						colorBorder = 0xa2a3a3;
						colorLine = 0x869e;
						colorLine2 = 0x869e;
						colorText = 0x869e;
					} else {
						colorNormal = 0xffcd6e;
						colorBorder = 0x692216;
						colorLine = 0xe9864a;
						colorLine2 = 0xe9864a;
						colorText = 0xad4747;
					}
					// In screen mode 2 the selected row gets a rounded highlight behind it;
					// otherwise every row gets a shadow box offset by one pixel.
					if (screenMode == 2 && i == selectedRow) {
						drawRoundedRect(bx + 1 - 2,
								by + 1 + i * (buttonHeight + btnMargin) - 2,
								buttonWidth + 2, buttonHeight + 4, 0xa6bb);
					} else {
						drawStyledRect(bx + 1 + 1,
								by + 1 + i * (buttonHeight + btnMargin) + 1,
								buttonWidth - 2, buttonHeight, colorBorder, 1);
					}
					drawStyledRect(bx + 1,
							by + 1 + i * (buttonHeight + btnMargin),
							buttonWidth - 2, buttonHeight, colorNormal, 1);
					// Slots are shown numbered from 1.
					drawNumberRight(i + 1, g, bx + 5,
							by + 1 + i * (buttonHeight + btnMargin)
							+ (buttonHeight
							- layoutTable[itemRow][3]) / 2, 0, 4);
					g.setColor(colorLine);
					g.setClip(0, 0, 176, 220);
					g.drawLine(bx + 15,
							by + 1 + i * (buttonHeight + btnMargin) + 1,
							bx + 15,
							by + 1 + i * (buttonHeight + btnMargin)
							+ buttonHeight - 2);
					// One cell is drawn per card; an icon is drawn only where the slot stored a
					// non-zero id within its recordCounts row.
					for (int j = 0; j < cardCount; j++) {
						drawStyledRect(bx + 1 + 2 + slotLayoutData[0][3]
						+ j * slotLayoutData[0][3] + 1,
								by + 1 + i * (buttonHeight + btnMargin)
								+ btnMargin + 2, slotLayoutData[0][2] - 2,
								slotLayoutData[0][3] - 2, colorLine2, 1);
						if (j < recordCounts[i].length && recordCounts[i][j] != 0) {
							drawItemIcon(recordCounts[i][j], 2,
									bx + 1 + 2 + (j + 1) * slotLayoutData[0][2],
									by + 1 + i * (buttonHeight + btnMargin)
									+ btnMargin, false);
						}
					}
					// Total play time as hours:minutes.
					long ms = heroTimes[i];
					g.setColor(0xffffff);
					drawLabel(colorText, "\u603b\u6e38\u620f\u65f6\u95f4",
							bx + 1 + 30 - 15 + 3,
							by + 1 + i * (buttonHeight + btnMargin)
							+ buttonHeight - font.getHeight() / 2 - 10);
					// drawDigits returns the x where the hour digits end; the colon and the
					// minutes are placed after it. Example: 5,400,000 ms gives 5400 s, so hours 1
					// and minutes 5400 % 3600 / 60 = 30.
					int hoursEnd = drawDigits((int) (ms / 1000L / 3600L), g,
							bx + 1 + 30 + font.stringWidth("\u603b\u6e38\u620f\u65f6\u95f4") + 2 - 7,
							by + 1 + i * (buttonHeight + btnMargin)
							+ buttonHeight
							- font.getHeight() - 1 + (font.getHeight()
							- layoutTable[itemRow][3]) / 2, 0, 4, 2);
					g.setColor(0xffffff);
					drawLabel(colorText, ":",
							hoursEnd + 2, by + 1 + i * (buttonHeight + btnMargin)
							+ buttonHeight - font.getHeight() / 2 - 10 - 1);
					drawDigits((int) (ms / 1000L % 3600L / 60L), g,
							hoursEnd + font.stringWidth(":") + 3,
							by + 1 + i * (buttonHeight + btnMargin)
							+ buttonHeight
							- font.getHeight() - 1 + (font.getHeight()
							- layoutTable[itemRow][3]) / 2, 0, 4, 2);
				}
				// Soft-key buttons.
				if (screenMode == 2) {
					drawBackButton(g, 5, by + dialogHeight3 + 5);
					drawNextButton(g, 159, by + dialogHeight3 + 5);
				} else {
					drawButton(g, bx + 1,
							by + dialogHeight3 - buttonRects[buyIconIndex][3] + 2,
							GameConfig.highlightColor, arrowEnabled[0]);
					drawButton(g, bx + buttonWidth - 1 - buttonRects[closeIconIndex][2],
							by + dialogHeight3 - buttonRects[closeIconIndex][3] + 2,
							GameConfig.secondaryColor, buttonEnabled[0]);
				}
				// Overwrite confirmation dialog.
				if (menuState == 1) {
					switch (animState) {
						// Expand.
						case 0:
							// tweenRect returns true when the tween has finished, and only then
							// does the dialog move to its next state.
							if (tweenRect(0, animTimer2,
									(176 - dialogSize) / 2,
									(220 - dialogSize) / 2, dialogSize,
									dialogSize, (176 - dialogWidth) / 2,
									(220 - dialogHeight) / 2, dialogWidth,
									dialogHeight) != false) {
								animState++;
							}
							break;

						// Redraw the confirmation dialog.
						case 1:
							drawFrame((176 - dialogWidth) / 2,
									(220 - dialogHeight) / 2, dialogWidth,
									dialogHeight);
							g.setClip(0, 0, 176, 220);
							g.setColor(0xffffff);
							g.drawString(dialogTitle,
									(176 - dialogWidth)
									/ 2 + (dialogWidth
									- font.stringWidth(dialogTitle)) / 2,
									(220 - dialogHeight) / 2 + layoutTable[0][3],
									20);
							drawButton(g, (176 - dialogWidth) / 2 + layoutTable[0][2],
									(220 - dialogHeight) / 2 + dialogHeight
									- layoutTable[0][3]
									- layoutTable[boxIndex][3] + 2,
									GameConfig.accentColor, arrowEnabled[1]);
							drawButton(g, (176 - dialogWidth) / 2 + dialogWidth - layoutTable[0][2]
									- layoutTable[rowIndexB][2],
									(220 - dialogHeight) / 2 + dialogHeight
									- layoutTable[0][3]
									- layoutTable[rowIndexB][3] + 2,
									GameConfig.primaryColor, buttonEnabled[1]);
							break;

						// Collapse.
						case 2:
							if (tweenRect(0, animTimer2, (176 - dialogWidth) / 2,
									(220 - dialogHeight) / 2, dialogWidth, dialogHeight,
									(176 - dialogSize) / 2, (220 - dialogSize) / 2,
									dialogSize, dialogSize) != false) {
								animState++;
							}
							break;

						// Back to the slot list.
						case 3:
							// Returns to the slot list with the animation reset, so the next
							// dialog starts by expanding again.
							menuState--;
							animState = 0;
							break;

						default:
							break;
					}
				}
				break;

			// Tear-down: drops the face image, releases the input lock if this menu took it,
			// clears actor selection and reports the menu closed.
			case 2:
				selectedRow = 0;
				faceMiniImage = null;
				if (transitionFlag && inputLocked) {
					inputLocked = false;
					transitionFlag = false;
				}
				chooserShown = false;
				selectOnly(-1);
				return true;

			default:
				break;
		}
		// Handle input.
		if (input.keyPressed(4) || input.keyPressed(16384)) {
			if (menuState == 0) {
				selectedRow--;
				if (selectedRow < 0) {
					selectedRow = rowCount2 - 1;
				}
			}
			input.reset();
		} else if (input.keyPressed(256) || input.keyPressed(131072)) {
			if (menuState == 0) {
				selectedRow++;
				if (selectedRow >= rowCount2) {
					selectedRow = 0;
				}
			}
			input.reset();
		} else if (input.keyPressed(4096) || input.keyPressed(32) || input.keyPressed(262144)) {
			markDestroyed(menuState);
			if (chooserShown) {
				// A used slot asks before it is overwritten.
				if (menuState == 0 && recordPresent[selectedRow]) {
					menuState++;
				} else {
					try {
						int key = selectedRow;
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						DataOutputStream stream = new DataOutputStream(out);
						// Clears the first five slot ids before they are refilled from the bag.
						for (int i = 0; i < 5; i++) {
							recordCounts[key][i] = 0;
						}
						// Record layout: slot byte, bag size byte and slot ids, play time, the two
						// strings each with a byte length, battler records, rewards, bonuses,
						// cards, player name, mode and flags, position, anchor. A reader must
						// consume the fields in this same order.
						stream.writeByte(key);
						stream.writeByte(bagList.size());
						for (int i = 0; i < bagList.size(); i++) {
							stream.writeInt(((BattleContext) bagList.get(i)).slotId);
							recordCounts[key][i] = ((BattleContext) bagList.get(i)).slotId;
						}
						// Stored play time is the time since baseTime and is also shown in the
						// slot at once.
						heroTimes[key] = now() - baseTime;
						stream.writeLong(heroTimes[key]);
						stream.writeByte(nameLine1.length());
						// writeChars writes two bytes per character, so the byte written before it
						// counts characters, not bytes.
						stream.writeChars(nameLine1);
						stream.writeByte(currentLevel.length());
						stream.writeChars(currentLevel);
						for (int i = 0; i < actionList.size(); i++) {
							writeRecord((BattleContext) actionList.get(i), stream);
						}
						writeRewards(stream);
						writeBonuses(stream);
						writeCardList(stream);
						// The player name is written with no length in front of it, unlike the two
						// strings above.
						stream.writeChars(playerName);
						stream.writeBoolean(hardMode);
						for (int i = 0; i < flagArray.length; i++) {
							stream.writeBoolean(flagArray[i]);
						}
						stream.writeInt(player.tileX);
						stream.writeInt(player.tileY);
						stream.writeBoolean(inTransition);
						for (int i = 0; i < flags.length; i++) {
							stream.writeBoolean(flags[i]);
						}
						stream.writeByte(anchorY);
						stream.close();
						byte[] value = out.toByteArray();
						try {
							RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
							// A first save to this slot adds a new record and takes
							// getNumRecords() as its id; later saves overwrite that id.
							if (!recordPresent[key]) {
								recordStore.addRecord(value, 0, value.length);
								recordIds[key] = recordStore.getNumRecords();
								recordPresent[key] = true;
							} else {
								recordStore.setRecord(recordIds[key], value, 0, value.length);
							}
							recordStore.closeRecordStore();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// markSaved receives the slot number counted from 1.
						progressManager.markSaved(selectedRow + 1);
						if (menuState == 1) {
							menuState--;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (dialogActive && recordPresent[selectedRow]) {
				// Only a used save slot can be loaded.
				cacheImageD = null;
				bgImage = null;
				cacheImageB = null;
				barImage = null;
				barIndex = 0;
				buttonSheet = null;
				cacheImageE = null;
				// In screen mode 16 all game objects and tables are released and collected before
				// the switch to screen mode 1; the message bubbles get new text boxes before
				// messageBox itself is cleared.
				if (screenMode == 16) {
					GameContext.release();
					actorList = null;
					actionList = null;
					actors = null;
					System.gc();
					TextBox.clearAll();
					textBox = null;
					firstLine = null;
					hudPanel = null;
					for (int i = 0; i < messageBox.slotCount; i++) {
						messageBox.bubbles[i] = new TextBox(font.getHeight());
					}
					gameData.unload();
					gameData = null;
					mapDescriptions = null;
					heroDescriptions = null;
					heroData = null;
					enemyData = null;
					headDescriptions = null;
					monsterTable = null;
					nameTable = null;
					itemTable = null;
					itemNames = null;
					dialogBox = null;
					messageBox = null;
					progressManager = null;
					dataManager = null;
					bagList = null;
					actionList = null;
					allTabs = null;
					bonusList = null;
					currentList = null;
					player = null;
					System.gc();
				}
				screenMode = 1;
			}
			input.reset();
		} else if (input.keyPressed(8192)) {
			markDestroyed(menuState);
			selectedRow = 0;
			if (screenMode == 2) {
				dialogActive = false;
				gameMode = 0;
			} else if (menuState == 1) {
				animState = 2;
			} else {
				gameMode = 2;
			}
			input.reset();
		}
		// False means the menu is still open and needs another call.
		return false;
	}

	/**
	 * Draws the region sw×sh at (sx, sy) of image at (tx, ty) with a DirectGraphics transform, by
	 * moving the whole image so that the chosen region falls inside a clip at the target.
	 */
	private static void drawRotatedImage(Image image, int sx, int sy, int sw, int sh, int tx, int ty, int transform) {
		// A null image draws nothing.
		if (image == null) {
			return;
		}
		// For a flip the region is mirrored inside the image; for example with width 64, sx 0 and
		// sw 16, the flip gives sx = 48.
		if (transform == 8192) {
			sx = image.getWidth() - sx - sw;
		} else if (transform == 16384) {
			sy = image.getHeight() - sy - sh;
		} else if (transform == 180) {
			sx = image.getWidth() - sx - sw;
			sy = image.getHeight() - sy - sh;
		} else if (transform == 270) {
			// For the quarter turns the region's origin is remapped in the rotated image, and its
			// width and height swap.
			int oldX = sx;
			sx = image.getHeight() - sh - sy;
			sy = oldX;
			int temp = sw;
			sw = sh;
			sh = temp;
		} else if (transform == 90) {
			int oldY = sy;
			sy = image.getWidth() - sw - sx;
			sx = oldY;
			int temp = sw;
			sw = sh;
			sh = temp;
		}

		// The clip uses the size after any swap, so only the chosen region appears on screen.
		g.setClip(tx, ty, sw, sh);
		// Transforms 0 and -1 draw through the plain Graphics with the top-left anchor (0x14); all
		// others go through DirectGraphics.
		if (transform == 0 || transform == -1) {
			g.drawImage(image, tx - sx, ty - sy, 0x14);
			return;
		}
		directGraphics.drawImage(image, tx - sx, ty - sy, 0x14, transform);
	}

	/**
	 * Sets the value text in the shared text box and lays it out.
	 *
	 * @param value the number to show
	 *
	 * @return the height of the text box
	 */
	public static int drawNumberText(String prefix, int labelY, int value, int x, int y) {
		// The shared text box is created on first use and reused on later calls.
		if (textBox == null) {
			textBox = new TextBox(font.getHeight());
		}
		textBox.setText(prefix, labelY, Integer.toString(value));
		textBox.layout(font, 0, x, y);
		return textBox.getHeight();
	}

	public static int drawNumberTextCached(String prefix, TextBox textBox1, int ignored, int value, int x, int y) {
		// A box created here for a null argument exists only inside this call.
		if (textBox1 == null) {
			textBox1 = new TextBox(font.getHeight());
		}
		textBox1.setText(prefix, 3, Integer.toString(value));
		textBox1.layout(font, 1, x, y);
		return textBox1.getWidth();
	}

	public static void drawCachedText(TextBox textBox, int rowStride, int x, int y, int lineOffset, int color) {
		// Output is clipped to textClipWidth across and to the box height.
		g.setClip(x, y, textClipWidth, textBox.getHeight());
		g.setColor(color);
		textBox.draw(g, rowStride, x, y, lineOffset);
	}
}
