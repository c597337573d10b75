/*
 * Draws an item panel on the game canvas: a row of three tabs with two side arrows, a scrolling
 * list of item rows with icons, names and a right-aligned number, a scroll bar, a footer showing
 * the coin balance, and a close button. Which parts are drawn depends on menuState. 0 is the plain
 * list, 1 adds a small option popup or a buy dialog, 2 adds a centered confirmation or recipient
 * dialog, and 3 hands drawing to the shared message box. The static layout tables, frame images
 * and the instance flags are shared by all of these steps. Some state changes across frames while
 * drawing: the one-shot redraw flags are cleared and the dialog phase counter advances, so the
 * method is meant to be called once per frame.
 */
package dream;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.BannerView;
import unnamed.BattleContext;
import unnamed.Deck;
import unnamed.ObjectList;
import unnamed.ScriptTable;
import unnamed.SoundPlayer;
import unnamed.Util;

/**
 * Canvas that also runs as a Runnable; the panel drawing below reads its static layout rectangles,
 * images and fonts and its per-instance menu state.
 */
public final class Game extends Canvas
		implements Runnable {
	public static boolean isRunning;
	public static boolean loaded;
	public static int[] scoreTable;
	private long lastTickTime;
	public static Graphics screenGraphics;
	private static DirectGraphics directGraphics;
	public static Font font;
	private int selectedRow;
	private int focusedButton;
	private int cursorIndex;
	/**
	 * Selected tab, 0 to 2. It also picks the name source for each row: 0 reads names from
	 * nameTable, 1 and 2 read them from itemTable.
	 */
	public int pendingAction;
	/**
	 * Panel mode read by drawItemPanel. 0 shows the list, 1 the option popup or buy dialog, 2 the
	 * centered dialog, and 3 the message box. Dialog phase 3 steps it back by one.
	 */
	public int menuState;
	public Image backgroundImage;
	public static Image backgroundImage2;
	public static Image sharedImage;
	private Image cachedImage;
	public int auxState;
	private short[][] tileMap;
	private static short[][] buttonRects;
	public static int closeIconIndex;
	public static int buyIconIndex;
	private static int footRect;
	private static int frameRate;
	private static int rightArrowFrame;
	public static short[][] layoutTable;
	public static int boxIndex;
	public static int rowIndexB;
	public static int barRect;
	public static int itemRow;
	/**
	 * One-shot flag that forces the list rows to be repainted on the next draw; drawItemPanel
	 * clears it after use.
	 */
	private boolean confirmed;
	private static boolean[] buttonEnabled;
	private static boolean[] arrowEnabled;
	public static ObjectList bagList;
	public static ScriptTable nameTable;
	public static Deck itemTable;
	public ObjectList currentList;
	private ObjectList candidateList;
	public static BannerView messageBox;
	private static int defaultScreen;
	private short[][] buttonFrames;
	private int activeIcon;
	private int normalFrame;
	private int pressedFrame;
	private int iconFrameA;
	private int hoverFrame;
	private int disabledFrame;
	private int animTick;
	public boolean hasList;
	public boolean hasSpecialItem;
	private boolean closeRequested;
	/**
	 * One-shot flag that forces the tabs, box and rows to be repainted even outside menuState 0;
	 * cleared at the end of the draw that used it.
	 */
	public boolean needsRedraw;
	/**
	 * Frame counter for the menuState 2 dialog, running 0 to 3. Only phase 2 draws anything, and
	 * phase 3 closes the dialog.
	 */
	private int animPhase3;
	/**
	 * Per-tab flags consulted only when hasSpecialItem is set. A disabled tab keeps its box but
	 * gets no icon, and the arrows bob only if at least two tabs are enabled.
	 */
	public boolean[] enabledOptions;
	/**
	 * Index of the first list row shown; rows scrollIndex to scrollIndex + visibleRows - 1 are
	 * drawn.
	 */
	public int scrollIndex;
	private int itemIndex;
	/**
	 * Set while menuState 2 shows the quantity (buy) dialog and cleared when it shows the
	 * confirmation or recipient dialog.
	 */
	private boolean quantityMode;

	/**
	 * The list parameter supplies the drawn rows, while menuState 1 and 2 read the chosen entry
	 * from currentList. Each list entry is an int array whose element 0 is the item id.
	 */
	public final void drawItemPanel(int x, int y, int width, int height, int visibleRows, ObjectList list) {
		int centerX = x + width / 2;
		// The three tab positions sit around the panel center. For x 0 and width 176, centerX is
		// 88 and the tabs land at 56, 80 and 103.
		int[] tabX = new int[]{centerX - 8 - 7 - 17, centerX - 8, centerX + 8 + 7};

		// The left arrow is placed its own width plus 7 pixels left of the first tab. The right
		// arrow is 24 pixels right of the third tab's x, which is 127 in the example above.
		int prevX = tabX[0] - 7 - buttonRects[frameRate][2];
		int nextX = tabX[2] + 7 + 17;
		if (menuState == 0 && !hasList || hasList && menuState == 0 && list != null && list.size() == 0
				|| needsRedraw) {
			// tab icons
			for (int tab = 0; tab < 3; tab++) {
				// The selected tab gets an extra outer box drawn first, so its inner box appears
				// framed. Other tabs get only the inner box in a different color.
				if (tab == pendingAction) {
					drawStyledRect(tabX[tab] - 3, y + 1, 23, 20, 16774566, 1);
					drawStyledRect(tabX[tab] - 1, y + 3, 19, 16, 16759416, 1);
				} else {
					drawStyledRect(tabX[tab] - 1, y + 3, 19, 16, 12279846, 1);
					// The continue skips the icon draw, so a disabled tab shows an empty box.
					if (hasSpecialItem && !enabledOptions[tab]) {
						continue;
					}
				}
				Util.drawFrameImage(screenGraphics, backgroundImage, tabX[tab], y + 3,
						buttonFrames[tab]);
			}

			// For two of every four animTick values the arrows shift one pixel outward, which
			// makes them bob.
			if (animTick % 4 >= 2) {
				if (hasSpecialItem) {
					// the arrows only move when more than one tab can be chosen
					int remaining = 1;
					for (int tab = 0; tab < enabledOptions.length; tab++) {
						if (enabledOptions[tab]) {
							remaining--;
						}
					}
					// remaining starts at 1 and drops by one per enabled tab. It goes negative
					// only with two or more enabled tabs; for example, two enabled gives -1 and
					// the arrows move.
					if (remaining < 0) {
						prevX--;
						nextX++;
					}
				} else {
					prevX--;
					nextX++;
				}
			}

			Util.drawFrameImage(screenGraphics, backgroundImage2, prevX, y + 5,
					buttonRects[frameRate]);
			Util.drawFrameImage(screenGraphics, backgroundImage2, nextX, y + 5,
					buttonRects[rightArrowFrame]);
		}

		// The rest of the panel starts below the 20-pixel tab strip.
		y += 20;
		height -= 20;

		if (menuState == 0 && !hasList || needsRedraw
				|| menuState == 0 && hasList && (list == null || list.size() == 0)) {
			// The box is drawn twice, offset by one pixel with a darker color underneath, giving a
			// drop edge.
			drawStyledRect(x + 1, y + 1, width, height, 6890006, 1);
			drawStyledRect(x, y, width, height, 16774566, 1);
		}
		// Row height is the active icon frame's height plus 4, and rows are spaced one pixel
		// apart. A 16-pixel frame gives rows at y+8, y+29, y+50 and so on.
		int rowHeight = buttonFrames[activeIcon][3] + 4;

		if (menuState == 0 || needsRedraw) {
			if (menuState == 0 && !hasList || needsRedraw || confirmed
					|| menuState == 0 && hasList && (list == null || list.size() == 0)) {
				// The loop stops at the end of the list, so a short list leaves the remaining
				// visible slots empty.
				for (int row = scrollIndex; row < scrollIndex + visibleRows && row < list.size(); row++) {
					if (list.selectedIndex == row) {
						drawStyledRect(x + 8, y + 8 + (row - scrollIndex) * (rowHeight + 1), rowHeight,
								rowHeight, 16739958, 1);
						drawStyledRect(x + 8 + rowHeight + 1, y + 8 + (row - scrollIndex) * (rowHeight + 1),
								width - 16 - 16 - 14, rowHeight, 16739958, 1);

						screenGraphics.setColor(16777215);
						// Besides painting the highlight, drawing the selected row records its
						// item id in itemIndex.
						itemIndex = ((int[]) list.get(row))[0];
					} else {
						drawStyledRect(x + 8, y + 8 + (row - scrollIndex) * (rowHeight + 1), rowHeight,
								rowHeight, 16762219, 1);
						drawStyledRect(x + 8 + rowHeight + 1, y + 8 + (row - scrollIndex) * (rowHeight + 1),
								width - 16 - 16 - 14, rowHeight, 16762219, 1);

						screenGraphics.setColor(9597530);
					}

					int itemId = ((int[]) list.get(row))[0];
					int iconY = y + 8 + (row - scrollIndex) * (rowHeight + 1) + 2;
					int iconX = x + 8 + 2;
					// item icon by kind
					if (itemId < 100) {
						Util.drawFrameImage(screenGraphics, backgroundImage, iconX, iconY,
								buttonFrames[0]);
					} else {
						switch (itemTable.getKind(itemId)) {
							case 0:
								switch (itemTable.getSubtype(itemId)) {
									case 1:
										Util.drawFrameImage(screenGraphics, backgroundImage, iconX, iconY,
												buttonFrames[iconFrameA]);
										break;
									case 2:
										Util.drawFrameImage(screenGraphics, backgroundImage, iconX, iconY,
												buttonFrames[hoverFrame]);
										break;
									case 3:
										Util.drawFrameImage(screenGraphics, backgroundImage, iconX, iconY,
												buttonFrames[disabledFrame]);
										break;
									default:
										break;
								}
								break;
							case 1:
								Util.drawFrameImage(screenGraphics, backgroundImage, iconX, iconY,
										buttonFrames[normalFrame]);
								break;
							case 2:
								Util.drawFrameImage(screenGraphics, backgroundImage, iconX, iconY,
										buttonFrames[pressedFrame]);
								break;
							default:
								break;
						}
					}

					switch (pendingAction) {
						case 0:
							Util.drawText(screenGraphics, nameTable.getName(((int[]) list
									.get(row))[0]), x + 8 + rowHeight + 2 + 2, y + 8 + (row -
									scrollIndex) * (rowHeight + 1) + 1, 20);

							break;
						case 1:
						case 2:
							// itemTable categories 1 and 2 are drawn through drawLabel with their
							// own colors; any other category uses plain text in the color already
							// set for the row.
							switch (itemTable.getCategory(((int[]) list.get(row))[0])) {
								case 1:
									drawLabel(2536048,
											itemTable.getName(((int[]) list.get(row))[0]), x + 8 + rowHeight + 2 + 2, y + 8 +
													(row - scrollIndex) * (rowHeight + 1) + 1);

									break;
								case 2:
									drawLabel(10289325,
											itemTable.getName(((int[]) list.get(row))[0]), x + 8 + rowHeight + 2 + 2, y + 8 +
													(row - scrollIndex) * (rowHeight + 1) + 1);

									break;
								default:
									Util.drawText(screenGraphics, itemTable.getName(((int[]) list.get(row))[0]), x + 8 + rowHeight + 2 + 2, y + 8 +
											(row - scrollIndex) * (rowHeight + 1) + 1, 20);
									break;
							}
							break;
						default:
							break;
					}

					// In the special mode the right column shows itemPrice for the id. Otherwise
					// it shows element 1 of the row array. In both cases the number is vertically
					// centered in the row using layoutTable[itemRow]'s height.
					if (hasSpecialItem)
						drawNumberRight(itemPrice(((int[]) list.get(row))[0], 1), screenGraphics, x + width - 8 - 8 - 3,
								y + 8 +
										(row - scrollIndex) * (rowHeight + 1) +
										(rowHeight - layoutTable[itemRow][3]) / 2, 0, 8);
					else
						drawNumberRight(((int[]) list.get(row))[1], screenGraphics, x + width - 8 - 8 - 3, y + 8 + (row - scrollIndex) *
								(rowHeight + 1) + (rowHeight - layoutTable[itemRow][3]) / 2, 0, 8);
				}

				// Clamps the last visible index for the scroll bar. With scrollIndex 3, 5 visible
				// rows and 6 items, lastRow goes from 7 to 5.
				int lastRow = scrollIndex + visibleRows - 1;
				if (lastRow >= list.size())
					lastRow = list.size() - 1;
				drawScrollList(list, screenGraphics, x + width - 8 - 7, y + 8, 8, visibleRows * (rowHeight + 1) - 1, scrollIndex, lastRow, visibleRows, 11224357, 16762219);
				Util.drawFrameImage(screenGraphics, backgroundImage2, x + 8, y + height + 5,
						buttonRects[footRect]);
				drawStyledRect(x + 8 + buttonRects[footRect][2] + 5, y + height + 5,
						layoutTable[barRect][2] * 7, buttonRects[footRect][3], 11224357, 1);

				// The coin balance is right-aligned inside a footer bar whose width is seven times
				// layoutTable[barRect]'s width.
				drawNumberRight(coinBalance(), screenGraphics, x + 8 + buttonRects[footRect][2] + 5 +
						layoutTable[barRect][2] * 7 - 5, y + height + 5 + 3, 1, 8);

				drawButton(screenGraphics, x + width - 8 - buttonRects[closeIconIndex][2], y + height + 5,
						GameConfig.secondaryColor, buttonEnabled[0]);
			}

			// The detail popup for the selected entry is drawn only over a non-empty list and not
			// during a forced redraw. Its last argument is true for tabs other than 0.
			if ((hasList) && (menuState == 0) && (list != null) &&
					(list.size() != 0) && (!needsRedraw)) {
				if (pendingAction == 0) {
					drawSkillPopup(((int[]) list.get(list.selectedIndex))[0], x +
							8 + 10, y + 8 + selectedRow * (rowHeight + 1) + 15, 120,
							false);
				} else {
					drawSkillPopup(((int[]) list.get(list.selectedIndex))[0], x +
							8 + 10, y + 8 + selectedRow * (rowHeight + 1) + 15, 120,
							true);
				}
			}
		}

		// Both flags are cleared here so that the forced repaint happens for one frame only.
		if (needsRedraw)
			needsRedraw = false;
		if (confirmed) {
			confirmed = false;
		}
		// The popup's y follows currentList's selection relative to scrollIndex, 10 pixels below
		// the top of that row.
		int menuY = y + 8 + (currentList.selectedIndex - scrollIndex) * (rowHeight + 1) + 10;

		if (menuState == 1)
			if (hasSpecialItem) {
				// The buy dialog is sized from two frame borders plus two buy icons and four text
				// lines. It is centered in a 176 by 220 area, so a width of 100 gives x = 38.
				int dialogWidth = (layoutTable[0][2] << 1) +
						(buttonRects[buyIconIndex][2] << 1) + 5;
				int dialogHeight = (layoutTable[0][3] << 1) +
						(font.getHeight() << 2) + 10;
				drawBuyDialog((176 - dialogWidth) / 2, (220 - dialogHeight) / 2, dialogWidth, dialogHeight,
						((int[]) list.get(list.selectedIndex))[0], false);
			} else {
				String itemName;
				if (pendingAction == 0) {
					itemName = "使用";
				} else {
					itemName = "装备";
				}
				// Two-option popup: the frame is twice the label width and as tall as two lines
				// plus 8. The highlight moves down by font height + 2 per focusedButton step.
				int menuHeight = 8 + (font.getHeight() << 1);
				drawBevelFrame(x + 8 + 20, menuY, font.stringWidth(itemName) << 1, menuHeight);

				drawStyledRect(x + 8 + 20 + 3, menuY + 2 +
						(font.getHeight() + 2) * focusedButton, font.stringWidth(itemName) *
						3 / 2, font.getHeight(), 16739958, 1);

				screenGraphics.setColor(focusedButton == 0 ? 16777215 : 9597530);

				// On tab 0, a selected id from 15 to 24 draws the first option in the warning
				// color that the method also uses for blocked choices.
				if ((pendingAction == 0) && (currentList != null) &&
						(currentList.size() > 0) &&
						(((int[]) currentList.get(currentList.selectedIndex))[0] >= 15) && (((int[]) currentList.get(currentList.selectedIndex))[0] <= 24))
					screenGraphics.setColor(16711680);
				Util.drawText(screenGraphics, itemName, x + 8 + 20 + 5, menuY + 2, 20);

				screenGraphics.setColor(focusedButton == 1 ? 16777215 : 9597530);

				// The second option turns the warning color when the selected item's price is
				// negative.
				if (pendingAction == 0) {
					if ((currentList != null) && (currentList.size() > 0) &&
							(nameTable
									.getPrice(((int[]) currentList.get(currentList.selectedIndex))[0]) < 0))
						screenGraphics.setColor(16711680);
				} else if (itemTable
						.getPrice(((int[]) currentList.get(currentList.selectedIndex))[0]) < 0) {
					screenGraphics.setColor(16711680);
				}
				Util.drawText(screenGraphics, "卖出", x + 8 + 20 + 5, menuY + 2 + (font.getHeight() + 2),
						20);
			}
		// A sale (focusedButton 1) of an item with a positive price opens the quantity dialog.
		// Every other case opens the confirmation or recipient dialog.
		if (menuState == 2)
			if (((pendingAction == 0) && (focusedButton == 1) && (nameTable
					.getPrice(((int[]) currentList.get(currentList.selectedIndex))[0]) > 0)) ||
					(pendingAction != 0) && (focusedButton == 1) && (itemTable
							.getPrice(((int[]) currentList.get(currentList.selectedIndex))[0]) > 0)) {
				quantityMode = true;
				int dialogWidth = (layoutTable[0][2] << 1) +
						(buttonRects[buyIconIndex][2] << 1) + 5;
				int dialogHeight = (layoutTable[0][3] << 1) +
						(font.getHeight() << 2) + 10;
				drawBuyDialog((176 - dialogWidth) / 2, (220 - dialogHeight) / 2, dialogWidth, dialogHeight,
						((int[]) currentList.get(currentList.selectedIndex))[0], true);
			} else {
				quantityMode = false;

				int dialogWidth = (layoutTable[0][2] << 1) + (layoutTable[boxIndex][2] << 1);
				// The height adds one text line per bagList entry, 2 pixels per candidate, the two
				// frame borders, a button box and one more line.
				int dialogHeight = (font.getHeight() + 2) * bagList.size() + 2 * candidateList.size()
						+ (layoutTable[0][3] << 1) + layoutTable[boxIndex][3] + font.getHeight() + 2;
				int dialogX = (176 - dialogWidth) / 2;
				int dialogY = (220 - dialogHeight) / 2;
				int lineHeight = font.getHeight() + 2;
				// Phases 0 and 1 only advance the counter, so the dialog first appears on the
				// third call after entering this state.
				switch (animPhase3) {
					case 0:
						animPhase3++;
						break;
					case 1:
						animPhase3++;
						break;
					case 2:
						drawFrame(dialogX, dialogY, dialogWidth, dialogHeight);

						if (focusedButton == 1) {
							// sale confirmation
							if (pendingAction != 0 && itemTable.getPrice(((int[]) currentList.get(currentList.selectedIndex))[0]) > 0) {
								drawLabel(16777215, "确定卖出",
										dialogX + dialogWidth / 2 - font.stringWidth("确定卖出") / 2,
										dialogY + layoutTable[0][3]);
								// The shown sale price is the item price divided by 10 with
								// integer division; a price of 255 shows 25.
								drawLabel(16777215,
										"售价" + (itemTable.getPrice(((int[]) currentList.get(currentList.selectedIndex))[0]) / 10),
										dialogX + dialogWidth / 2 - font.stringWidth("售价"
												+ (itemTable.getPrice(((int[]) currentList.get(currentList.selectedIndex))[0]) / 10)) / 2,
										dialogY + layoutTable[0][3] + font.getHeight() + 1);
							}
						} else {
							// party members that can receive the item
							for (int i = 0; i < candidateList.size(); i++) {
								if (cursorIndex == i) {
									drawStyledRect(dialogX + layoutTable[0][2], dialogY +
											layoutTable[0][3] + (lineHeight + 1) * i, dialogWidth - 2 *
											layoutTable[0][2], font.getHeight() + 2,
											16774566, 1);

									screenGraphics.setColor(13139535);
									// A candidate below the item's required level is drawn in the
									// warning color.
									if (((BattleContext) candidateList.get(i)).level < itemTable.getRequiredLevel(((int[]) currentList.get(currentList.selectedIndex))[0])) {
										screenGraphics.setColor(16711680);
									}
									// For id 26, a candidate is blocked when no skill has element
									// 1 below 10 and element 0 below 24, excluding 7, 10 and 12.
									// An empty skill list also blocks the candidate.
									if (((int[]) currentList.get(currentList.selectedIndex))[0] == 26) {
										int noSkillFits = 1;
										for (int skill = 0; skill < ((BattleContext) candidateList.get(i)).skills.size(); skill++) {
											if (((int[]) ((BattleContext) candidateList.get(i)).skills.get(skill))[1] < 10
													&& ((int[]) ((BattleContext) candidateList.get(i)).skills.get(skill))[0] != 7
													&& ((int[]) ((BattleContext) candidateList.get(i)).skills.get(skill))[0] != 10
													&& ((int[]) ((BattleContext) candidateList.get(i)).skills.get(skill))[0] != 12
													&& ((int[]) ((BattleContext) candidateList.get(i)).skills.get(skill))[0] < 24) {
												noSkillFits = 0;
											}
										}
										if (noSkillFits != 0) {
											screenGraphics.setColor(16711680);
										}
										if (((BattleContext) candidateList.get(i)).skills.size() == 0) {
											screenGraphics.setColor(16711680);
										}
									}
									Util.drawText(
											screenGraphics,
											((BattleContext) candidateList.get(i)).name,
											dialogX + dialogWidth / 2 -
													font.stringWidth(((BattleContext) candidateList
															.get(i)).name) /
													2, dialogY + layoutTable[0][3] +
															(lineHeight + 1) * i + 1, 20);
								} else {
									drawStyledRect(dialogX + layoutTable[0][2], dialogY +
											layoutTable[0][3] + (lineHeight + 1) * i, dialogWidth - 2 *
											layoutTable[0][2], font.getHeight() + 2,
											16762219, 1);

									screenGraphics.setColor(9597530);
									if (((BattleContext) candidateList.get(i)).level < itemTable.getRequiredLevel(((int[]) currentList.get(currentList.selectedIndex))[0])) {
										screenGraphics.setColor(16711680);
									}
									if (((int[]) currentList.get(currentList.selectedIndex))[0] == 26) {
										int noSkillFits = 1;
										for (int skill = 0; skill < ((BattleContext) candidateList.get(i)).skills.size(); skill++) {
											if (((int[]) ((BattleContext) candidateList.get(i)).skills.get(skill))[1] < 10
													&& ((int[]) ((BattleContext) candidateList.get(i)).skills.get(skill))[0] != 7
													&& ((int[]) ((BattleContext) candidateList.get(i)).skills.get(skill))[0] != 10
													&& ((int[]) ((BattleContext) candidateList.get(i)).skills.get(skill))[0] != 12
													&& ((int[]) ((BattleContext) candidateList.get(i)).skills.get(skill))[0] < 24) {
												noSkillFits = 0;
											}
										}
										if (noSkillFits != 0) {
											screenGraphics.setColor(16711680);
										}
										if (((BattleContext) candidateList.get(i)).skills.size() == 0) {
											screenGraphics.setColor(16711680);
										}
									}
									Util.drawText(
											screenGraphics,
											((BattleContext) candidateList.get(i)).name,
											dialogX + dialogWidth / 2 -
													font.stringWidth(((BattleContext) candidateList
															.get(i)).name) /
													2, dialogY + layoutTable[0][3] +
															(lineHeight + 1) * i + 1, 20);
								}
								// Kind 2 candidates get a 15 by 15 badge. The image is loaded once
								// into SoundPlayer.estateImage and shown while animTick % 12 is
								// above 5, which makes it blink.
								if (((BattleContext) candidateList.get(i)).kind == 2) {
									if (SoundPlayer.estateImage == null) {
										SoundPlayer.estateImage =
												Util.loadImage("/estate.png");
									}
									if (animTick % 12 > 5) {
										Util.drawImageRegion(screenGraphics,
												SoundPlayer.estateImage, dialogX + 15, dialogY +
														layoutTable[0][3] + (lineHeight + 1) *
														i, 0, 0, 15, 15);
									}
								}
							}
						}
						// On tab 0, a sale of a positive-price item leaves the switch here without
						// drawing the confirm and cancel buttons.
						if ((pendingAction == 0) && (focusedButton == 1) && (nameTable
								.getPrice(((int[]) currentList.get(currentList.selectedIndex))[0]) > 0))
							break;
						drawButton(screenGraphics,
								dialogX + layoutTable[0][2], dialogY + dialogHeight -
										layoutTable[0][3] - layoutTable[boxIndex][3], GameConfig.confirmKey,
								arrowEnabled[2]);

						drawButton(
								screenGraphics,
								dialogX + dialogWidth - layoutTable[0][2] -
										layoutTable[rowIndexB][2],
								dialogY + dialogHeight - layoutTable[0][3] - layoutTable[rowIndexB][3],
								GameConfig.cancelKey, buttonEnabled[2]);

						break;
					// Closing phase: menuState drops by one, back to the popup, unless
					// closeRequested sends it straight to the list.
					case 3:
						animPhase3 = 0;
						menuState -= 1;
						if (closeRequested) {
							menuState = 0;
						}
						break;
					default:
						break;
				}
			}
		// In state 3 the message box draws itself, on top of whatever the earlier branches
		// painted.
		if (menuState == 3) {
			messageBox.refresh();
		}
	}
}
