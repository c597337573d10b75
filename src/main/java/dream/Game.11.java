/*
 * Draws a shop quantity dialog and a bag item panel onto the shared static Graphics. It also runs
 * a paged message dialog that can send an SMS and grant rewards, and it writes one BattleContext
 * record to a stream. Both dialogs are driven by frames: each call draws the current phase and
 * reads KeyInput. pendingTimer steps the buy dialog and buttonState steps the message dialog.
 * openMenu must run first to set exitRequested, activeMenu and buttonState; updateMessageDialog is
 * then called every frame and returns true once the dialog has closed.
 */
package dream;

import com.nokia.mid.ui.DirectGraphics;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ScriptData;
import unnamed.BattleContext;
import unnamed.Sprite;
import unnamed.CommandList;
import unnamed.Deck;
import unnamed.Util;
import unnamed.KeyInput;
import unnamed.SpriteRenderer;
import unnamed.ScriptTable;
import unnamed.TextBox;

/**
 * Most state is static and shared by the drawing helpers (screenGraphics, font, input, the layout
 * tables); the phase counters, cursors and page numbers of each dialog are instance fields.
 */
public final class Game extends Canvas implements Runnable {

    public static boolean isRunning;
    public static boolean loaded;
    public static int[] scoreTable;
    public static Graphics screenGraphics;
    public static Image backgroundImage2;
    public static int closeIconIndex;
    public static int buyIconIndex;
    public static short[][] layoutTable;
    public static int frameIndex2;
    public static int itemRow;
    public static int arrowLayoutIndex;
    public static Sprite arrowCursor;
    public static short[][] bpData;
    /**
     * Set when the message dialog loads its text and cleared at its teardown, except in the next
     * states that keep it set.
     */
    public static boolean inputLocked;
    public static CommandList bagList;
    public static ScriptTable nameTable;
    public static Deck itemTable;
    public static ScriptData itemNames;
    public static KeyInput input;
    public static TextBox textBox;
    private static boolean backgroundLoaded;
    /**
     * Used only at message-dialog teardown for menu 6: if set, it makes backgroundLoaded true and
     * then clears itself.
     */
    private static boolean autoReturn;
    public static int nextState;
    private static int defaultScreen;
    private static String signSuffix;
    private static String signPrefix;
    public static int activeMenu;
    /**
     * Read in blocks of four per message index, and the entry at offset 3 of a block is the
     * remaining-send count checked after each successful send; index 2 reads element 11.
     */
    private static byte[] itemCosts;

    private long lastTickTime;
    private static DirectGraphics directGraphics;
    public static Font font;
    private int selectedRow;
    private int focusedButton;
    private int cursorIndex;
    public int pendingAction;
    public int menuState;
    public Image backgroundImage;
    private Image panelImage;
    private Image overlayImage;
    public int anchorY;
    private Image backImage;
    public boolean[] flags;
    private static short[][] buttonRects;
    private static int cellWidth;
    private static int cellHeight;
    private static int attackIcon;
    private static int cellSize;
    private static int cellSize2;
    private static int frameRate;
    private static int rightArrowFrame;
    private static int footerIconIndex;
    public static Image uiSheet;
    private static int[] menuItems;
    private static boolean[] buttonEnabled;
    private static boolean[] arrowEnabled;
    private int scrollBase;
    private int listIndex;

    private int animTick;
    public boolean hasSpecialItem;
    public SpriteRenderer assets;
    public boolean redrawNeeded;
    /**
     * Phase of drawBuyDialog: 0 sets quantity to 1 and moves on, 1 draws every frame, and 2 resets
     * to 0 and steps menuState back.
     */
    private int pendingTimer;
    private int quantity;
    private int itemIndex;
    /**
     * Recomputed on every drawn buy-dialog frame and false while the shortage prompt shows; the
     * message dialog's confirm key also clears it.
     */
    private boolean canAfford;
    private int cursorSave;
    /**
     * Last list index of the visible window; cursorSave 3 with pageSize 5 gives 7.
     */
    private int lastVisibleRow;
    private int pageSize;
    public boolean exitRequested;
    /**
     * Phase of updateMessageDialog: 0 loads text, 1 waits one frame, 2 shows pages and handles
     * keys, and 3 tears down. openMenu resets it to 0.
     */
    private int buttonState;
    /**
     * -1 means no send is queued; a positive value counts down by one per frame, and 0 makes the
     * next frame that reaches the check call sendSms.
     */
    private int timeoutCounter;
    private String errorMessage;
    /**
     * Set after a completed purchase. It hides the cancel label and both overlays, and it makes
     * confirm close the dialog.
     */
    private boolean isBusy;
    public boolean hasPending2;
    /**
     * Page shown, counted from 1 and clamped to the range 1 to helpTotal.
     */
    private int helpScroll;
    private int helpTotal;

    /**
     * The inner height is h = height - 2*layoutTable[0][3], and vertical places come from it. With
     * height 100 and margin 10, h is 80, so the arrows sit at y+36, the digits at y+40 and the
     * price at y+60. Nothing in this method moves pendingTimer from 1 to 2, so phase 2 runs only
     * if it is set to 2 elsewhere.
     */
    private void drawBuyDialog(int x, int y, int width, int height, int itemId, boolean isBuy) {
        switch (pendingTimer) {
            case 0:
                pendingTimer++;
                quantity = 1;
                break;
            case 1:
                drawFrame(x, y, width, height);
                // The shortage test uses the price of one unit and applies only when isBuy is
                // false; in buy mode the name and quantity controls always show.
                if (coinBalance() < itemPrice(itemIndex, 1) && !isBuy) {
                    canAfford = false;
                    drawLabel(0xFFFFFF, "金钱不足！",
                            x + (width - font.stringWidth("金钱不足！")) / 2,
                            y + layoutTable[0][3]);
                    drawLabel(0xFFFFFF, "是否兑换金钱？",
                            x + (width - font.stringWidth("是否兑换金钱？")) / 2,
                            y + layoutTable[0][3] + font.getHeight() + 5);
                } else {
                    canAfford = true;
                    screenGraphics.setColor(0xFFFFFF);
                    // Ids from 100 to 200 inclusive take their name from itemTable, coloured by
                    // category: 0 keeps the white set above, 1 and 2 use their own colours, and
                    // any other category draws no name. All other ids take their name from
                    // nameTable.
                    if (itemId >= 100 && itemId <= 200) {
                        switch (itemTable.getCategory(itemId)) {
                            case 0:
                                Util.drawText(screenGraphics,itemTable.getItemName(itemId),
                                        x + (width - font.stringWidth(itemTable.getItemName(itemId))) / 2,
                                        y + layoutTable[0][3], 20);
                                break;
                            case 1:
                                drawLabel(0x26B270, itemTable.getItemName(itemId),
                                        x + (width - font.stringWidth(itemTable.getItemName(itemId))) / 2,
                                        y + layoutTable[0][3]);
                                break;
                            case 2:
                                drawLabel(0x9D00AD, itemTable.getItemName(itemId),
                                        x + (width - font.stringWidth(itemTable.getItemName(itemId))) / 2,
                                        y + layoutTable[0][3]);
                                break;
                        }
                    } else {
                        Util.drawText(screenGraphics,nameTable.getName(itemId),
                                x + (width - font.stringWidth(nameTable.getName(itemId))) / 2,
                                y + layoutTable[0][3], 20);
                    }
                    // The two arrows move in opposite directions over 4 ticks: for animTick%4 of 0
                    // or 1 the left arrow shifts 1 pixel and the right one does not, and for 2 or
                    // 3 the reverse.
                    Util.drawRegion(screenGraphics, backgroundImage2,
                            x + layoutTable[0][2] + 10 + (animTick % 4 >= 2 ? 0 : 1),
                            y + (height - 2 * layoutTable[0][3]) / 4 + layoutTable[0][3] + 6,
                            buttonRects[frameRate]);
                    Util.drawRegion(screenGraphics, backgroundImage2,
                            (x + width) - layoutTable[0][2]
                                    - buttonRects[rightArrowFrame][2] - 10 + (animTick % 4 >= 2 ? 1 : 0),
                            y + (height - 2 * layoutTable[0][3]) / 4 + layoutTable[0][3] + 6,
                            buttonRects[rightArrowFrame]);
                    // The shift binds after the subtraction, so the y offset is half the inner
                    // height: height 100 and margin 10 give (80<<1)/4 = 40.
                    drawDigits(quantity, screenGraphics,
                            x + width / 2 - layoutTable[itemRow][2],
                            y + (height - 2 * layoutTable[0][3] << 1) / 4, 0, 4, 2);
                }
                // Buy mode shows the total divided by 10 with integer division, so a price of 257
                // shows 25; sell mode shows the full total. Each line is centred by measuring the
                // same string it draws.
                if (isBuy) {
                    drawLabel(0xFFFFFF, "价格" + itemPrice(itemIndex, quantity) / 10,
                            x + (width - font.stringWidth("价格" + itemPrice(itemIndex, quantity) / 10)) / 2,
                            y + (height - 2 * layoutTable[0][3]) * 3 / 4);
                } else {
                    drawLabel(0xFFFFFF, "售价" + itemPrice(itemIndex, quantity),
                            x + (width - font.stringWidth("售价" + itemPrice(itemIndex, quantity))) / 2,
                            y + (height - 2 * layoutTable[0][3]) * 3 / 4);
                }
                // The left button's state comes from arrowEnabled and the right one's from
                // buttonEnabled, both indexed by menuState; both are placed using the size of the
                // buyIconIndex rectangle.
                drawButton(screenGraphics, x + layoutTable[0][2],
                        y + height - buttonRects[buyIconIndex][3] - layoutTable[0][3],
                        GameConfig.highlightColor, arrowEnabled[menuState]);
                drawButton(screenGraphics,
                        x + width - buttonRects[buyIconIndex][2] - layoutTable[0][2],
                        y + height - buttonRects[buyIconIndex][3] - layoutTable[0][3],
                        GameConfig.secondaryColor, buttonEnabled[menuState]);
                break;
            case 2:
                // Returns to phase 0, so the next open starts again with quantity 1.
                pendingTimer = 0;
                menuState--;
        }
    }

    /**
     * Draws the panel for the entry at listIndex: portrait, tier badge, a list of up to pageSize
     * names starting at cursorSave, the selected item's count, a description page, a cost pair,
     * and a close button below. Each item is an int[] of at least three values: [0] a name id, [1]
     * the count shown, and [2] the first value passed to drawPair.
     */
    private void drawItemPanel(int x, int y, int width, int height) {
        drawSlide(x, y, width);
        // The slide header takes the top 20 pixels, so the body is moved down and shortened by
        // that amount.
        y += 20;
        height -= 20;
        // Each box is drawn twice, a dark copy one pixel down and right and then the face on top,
        // which gives a one-pixel shadow.
        drawStyledRect(x + 1, y + 23, width, height - 22, 0x6D3044, 1);
        drawStyledRect(x, y + 22, width, height - 22, 0xFFF5A6, 1);
        drawStyledRect(x + 1, y + 1, width, height, 0x6D3044, 1);
        drawStyledRect(x, y, width, height, 0xFFF5A6, 1);
        lastVisibleRow = cursorSave + pageSize - 1;
        ((BattleContext) bagList.get(listIndex)).items.cursor = selectedRow;
        Util.drawIcon(screenGraphics, 53226, x + 6 + 2, y + 4 + 2,
                layoutTable[frameIndex2][2] - 4, layoutTable[frameIndex2][2] - 4,
                layoutTable[frameIndex2][2] - 3, false);
        drawItemIcon(((BattleContext) bagList.get(listIndex)).id, 1,
                x + 6 + (layoutTable[frameIndex2][2] - 40) / 2 + 1, y + 4 + 2, false);
        drawHeaderBar(x + 6, y + 4, layoutTable[frameIndex2][2], layoutTable[frameIndex2][2]);
        Util.drawRegion(screenGraphics, uiSheet, x + 6,
                y + 4 + layoutTable[frameIndex2 + listIndex][2] + 3,
                layoutTable[frameIndex2 + ((BattleContext) bagList.get(listIndex)).getTier() - 1]);
        drawStyledRect(x + 6 + layoutTable[frameIndex2][2] + 3, y + 4,
                width - 12 - layoutTable[frameIndex2][2] - 3,
                layoutTable[frameIndex2][2] + layoutTable[frameIndex2][3] + 3, 0xFFC56B, 1);
        // Stops at pageSize rows or at the list size, whichever comes first; each row is one font
        // height plus 1 pixel tall.
        for (int row = 0; row < pageSize && row < ((BattleContext) bagList.get(listIndex)).items.size(); row++) {
            screenGraphics.setColor(0x92725A);
            // The selected row gets a highlight box and white text; other rows keep the text
            // colour set just above.
            if (row == selectedRow) {
                drawStyledRect(x + 6 + layoutTable[frameIndex2][2] + 2 + 1,
                        y + 4 + row * (font.getHeight() + 1),
                        width - 12 - layoutTable[frameIndex2][2] - 3 - 4 - 6,
                        font.getHeight() + 4, 0xFF6E76, 1);
                screenGraphics.setColor(0xFFFFFF);
            }
            Util.drawText(screenGraphics, itemNames.getName(((int[]) ((BattleContext) bagList.get(listIndex)).items.get(cursorSave + row))[0]),
                    x + 6 + layoutTable[frameIndex2][2] + 3 + 5,
                    y + 4 + 2 + row * (font.getHeight() + 1), 20);
        }
        drawScrollList(((BattleContext) bagList.get(listIndex)).items,
                screenGraphics,
                x + width - 6 - 6 - 2, y + 4 + 2, 6,
                layoutTable[frameIndex2][2] + layoutTable[frameIndex2][3] + 3 - 4,
                cursorSave, lastVisibleRow, pageSize, 0xAB4525, 0xFFF5A6);
        Util.drawRegion(screenGraphics, uiSheet, x + 6,
                y + 4 + layoutTable[frameIndex2][2] + layoutTable[frameIndex2][3] + 6,
                layoutTable[arrowLayoutIndex]);
        drawStyledRect(x + 6 + layoutTable[arrowLayoutIndex][2] + 3,
                y + 4 + layoutTable[frameIndex2][2] + layoutTable[frameIndex2][3] + 6,
                23, layoutTable[arrowLayoutIndex][3], 0xFFC56B, 1);
        // The count is drawn only when the list at scrollBase + pendingAction is non-null and
        // longer than cursorSave + selectedRow.
        if (((BattleContext) bagList.get(scrollBase + pendingAction)).items != null
                && ((BattleContext) bagList.get(scrollBase + pendingAction)).items.size() > cursorSave + selectedRow) {
            drawNumberRight(((int[]) ((BattleContext) bagList.get(listIndex)).items.get(cursorSave + selectedRow))[1], screenGraphics,
                    x + 6 + layoutTable[arrowLayoutIndex][2] + 3 + 18,
                    y + 4 + layoutTable[frameIndex2][2] + layoutTable[frameIndex2][3] + 6 + 2,
                    1, 8);
        }
        drawStyledRect(x + 6,
                y + 4 + layoutTable[frameIndex2][2] + (layoutTable[frameIndex2][3] << 1) + 9,
                width - 12,
                height - layoutTable[frameIndex2][2] - 3 * layoutTable[frameIndex2][3] - 12 - 8,
                0xFFC56B, 1);
        // The description is page 1 of textBox. It is drawn only when at least one page has been
        // laid out and the selected position is inside the list.
        if (textBox.getPageCount() > 0 && ((BattleContext) bagList.get(listIndex)).items.size() > cursorSave + selectedRow) {
            drawCachedText(textBox, 1, x + 6 + 2,
                    y + 4 + layoutTable[frameIndex2][2]
                            + (layoutTable[frameIndex2][3] << 1) + 9 + 2,
                    1, 0x92725A);
        }
        Util.drawRegion(screenGraphics, backgroundImage2, x + 6,
                y + height - 4 - buttonRects[footerIconIndex][3],
                buttonRects[footerIconIndex]);
        drawStyledRect(x + 6 + layoutTable[frameIndex2][2] + 3,
                y + height - 4 - layoutTable[frameIndex2][3],
                width - 12 - 3 - layoutTable[frameIndex2][2],
                layoutTable[frameIndex2][3], 0xFFC56B, 1);
        if (((BattleContext) bagList.get(scrollBase + pendingAction)).items != null
                && ((BattleContext) bagList.get(scrollBase + pendingAction)).items.size() > cursorSave + selectedRow) {
            int[] is = (int[]) ((BattleContext) bagList.get(listIndex)).items.get(cursorSave + selectedRow);
            // Flagged ids and ids 7, 10 and 12 show a pair of zeros; every other id shows is[2]
            // with a cost worked out from the list position, id and count.
            if (itemNames.isFlagged(is[0])
                    || is[0] == 7 || is[0] == 10 || is[0] == 12) {
                drawPair(0, 0, screenGraphics, x + width - 12,
                        y + height - 4 - layoutTable[frameIndex2][3] + 2, 1, 8);
            } else {
                drawPair(is[2], itemNames.computeTotalCost(cursorSave + selectedRow, is[0], is[1]),
                        screenGraphics, x + width - 12,
                        y + height - 4 - layoutTable[frameIndex2][3] + 2, 1, 8);
            }
        }
        // The close button sits 3 pixels below the panel's bottom edge, 6 pixels in from the
        // right, and its state comes from buttonEnabled[0].
        drawButton(screenGraphics,
                x + width - 6 - buttonRects[closeIconIndex][2], y + height + 3,
                GameConfig.secondaryColor, buttonEnabled[0]);
    }

    /**
     * Menu 8 is refused while isLocked reports it; exitRequested stays false, so
     * updateMessageDialog returns true at once. Otherwise it records the menu, switches to the
     * screen for nextState, restarts the dialog at phase 0, and loads the UI sheet on the first
     * open only.
     */
    public final void openMenu(int menu) {
        if (menu == 8 && isLocked(menu)) {
            exitRequested = false;
        } else {
            exitRequested = true;
            activeMenu = menu;
            setScreen(nextState);
            buttonState = 0;
            if (uiSheet == null) {
                uiSheet = Util.loadImage("/UI/ui_2.png");
            }
        }
    }

    /**
     * Returns true when no dialog is open or on the frame that runs teardown, and false on every
     * other frame. The switch does the drawing; the key handling after it applies only in phase 2,
     * so phases 0 and 1 take one frame each before keys are read.
     */
    public final boolean updateMessageDialog(int wordId) {

        if (!exitRequested) {
            return true;
        }
        switch (buttonState) {
            case 0 -> {
                (textBox = new TextBox(Game.font.getHeight()))
                        .load("/dword.txt", 8, Integer.toString(wordId));
                textBox.layout(font, 1, 156, 180);
                helpScroll = 1;
                helpTotal = textBox.getPageCount();
                textBox.setActive(false);
                // Input is locked for the whole life of the dialog, and an errorMessage left from
                // an earlier open is cleared.
                inputLocked = true;
                errorMessage = null;
                buttonState++;
            }
            case 1 -> buttonState++;
            case 2 -> {
                // The dialog clears a fixed 176-by-220 area and centres against it; the up and
                // down triangles show only when an earlier or later page exists.
                fillRect(0, 0, 176, 220, 0);
                drawCachedText(textBox, helpScroll, 10, 15, 2, 0xFFFFFF);
                if (helpScroll != 1) {
                    screenGraphics.fillTriangle(88, 5, 83, 10, 93, 10);
                }
                if (helpScroll != helpTotal) {
                    screenGraphics.fillTriangle(88, 197, 83, 192, 93, 192);
                }
                // A non-negative timeoutCounter means a send is queued, so the sending overlay
                // replaces any error overlay; neither shows once isBusy is set.
                if (timeoutCounter >= 0 && !isBusy) {
                    // The box is the text width plus 10 wide and two font lines high, centred;
                    // text 100 pixels wide gives x = (176-110)/2 = 33.
                    fillRect((176 - font.stringWidth("正在发送，请稍候")
                            - 10) / 2, (220 - (font.getHeight() << 1)) / 2,
                            font.stringWidth("正在发送，请稍候") + 10,
                            font.getHeight() << 1, 0);
                    drawOutline((176 - font.stringWidth("正在发送，请稍候")
                            - 10) / 2, (220 - (font.getHeight() << 1)) / 2,
                            font.stringWidth("正在发送，请稍候") + 10,
                            font.getHeight() << 1, 0x6EB0FF, false);
                    screenGraphics.setColor(0xFFFFFF);
                    Util.drawText(screenGraphics,"正在发送，请稍候",
                            (176 - font.stringWidth("正在发送，请稍候")) / 2,
                            (220 - font.getHeight()) / 2, 20);
                } else if (errorMessage != null && !isBusy) {
                    fillRect((176 - font.stringWidth(errorMessage)
                            - 10) / 2, (220 - (font.getHeight() << 1)) / 2,
                            font.stringWidth(errorMessage) + 10,
                            font.getHeight() << 1, 0);
                    drawOutline((176 - font.stringWidth(errorMessage)
                            - 10) / 2, (220 - (font.getHeight() << 1)) / 2,
                            font.stringWidth(errorMessage) + 10,
                            font.getHeight() << 1, 0x6EB0FF, false);
                    screenGraphics.setColor(0xFFFFFF);
                    Util.drawText(screenGraphics,errorMessage,
                            (176 - font.stringWidth(errorMessage)) / 2,
                            (220 - font.getHeight()) / 2, 20);
                }
                // The left label reads "next page" before the last page and "confirm" on it; the
                // cancel label is hidden while busy.
                if (helpScroll != helpTotal) {
                    drawLabel(0xFFFFFF, "下一页", 10,
                            210 - font.getHeight());
                } else {
                    drawLabel(0xFFFFFF, "确定", 10,
                            210 - font.getHeight());
                }
                if (!isBusy) {
                    drawLabel(0xFFFFFF, "取消", 176
                            - font.stringWidth("取消") - 10, 210 - font.getHeight());
                }
            }
            case 3 -> {
                // Setting timeoutCounter to -1 stops a later open from sending on its first frame.
                buttonState = 0;
                timeoutCounter = -1;
                restoreScreen();
                exitRequested = false;
                // For menu 0, turnCount is set to 4 and the frame counter and action menu are
                // reset, unless rewardPending is set; a successful send for index 0 sets it.
                if (activeMenu == 0 && !assets.rewardPending) {
                    assets.turnCount = 4;
                    SpriteRenderer.frameCounter = 0L;
                    SpriteRenderer.actionMenu.reset();
                }
                inputLocked = false;
                // State 16 keeps input locked, and so do states 10 and 11 when the menu is 4 and
                // hasSpecialItem is true; those cases and state 19 also request a redraw.
                if (nextState == 16) {
                    inputLocked = true;
                    redrawNeeded = true;
                }
                if (nextState == 19) {
                    redrawNeeded = true;
                }

                if ((nextState == 11 || nextState == 10) && activeMenu == 4 && hasSpecialItem) {
                    inputLocked = true;
                    redrawNeeded = true;
                }
                // Menu 6 is cleared to -1, and a pending autoReturn turns into backgroundLoaded.
                if (activeMenu == 6) {
                    activeMenu = -1;
                    if (autoReturn) {
                        backgroundLoaded = true;
                        autoReturn = false;
                    }
                }
                hasPending2 = false;
                return true;
            }
        }
        int requestId = wordId;
        Game self;
        // Before the last page, the advance mask or the 4096 key moves forward and 16388 moves
        // back, each clamped; going back from page 1 stays on page 1.
        if ((self = this).buttonState == 2 && self.helpScroll != self.helpTotal) {
            if (!input.isPressed(0x100 | 0x20000) && !input.isPressed(4096)) {
                if (input.isPressed(16388)) {
                    self.helpScroll = self.helpScroll - 1 < 1 ? 1 : self.helpScroll - 1;
                }
            } else {
                self.helpScroll = self.helpScroll + 1 > self.helpTotal ? self.helpTotal : self.helpScroll + 1;
            }
        } else if (self.buttonState == 2) {
            // On the last page a queued send counts down first, and keys are ignored until the
            // count reaches 0. A confirm sets the counter to 1, so the sending overlay has already
            // been drawn before the frame that calls sendSms.
            if (self.timeoutCounter > 0) {
                self.timeoutCounter--;
            } else {
                if (self.timeoutCounter == 0) {
                    self.timeoutCounter = -1;
                    int index = requestId;
                    Game sender = self;
                    // Only targets[1] is used as the destination.
                    String[] targets = {"", "106000000"};
                    // channel code appended to the outgoing message for the requested entry
                    String channelCode = "";
                    // Maps ids 0 to 8 to a two-digit code, which goes between signPrefix and
                    // signSuffix in the message.
                    switch (index) {
                        case 0:
                            channelCode = "04";
                            break;
                        case 1:
                            channelCode = "99";
                            break;
                        case 2:
                            channelCode = "07";
                            break;
                        case 3:
                            channelCode = "08";
                            break;
                        case 4:
                            channelCode = "01";
                            break;
                        case 5:
                            channelCode = "02";
                            break;
                        case 6:
                            channelCode = "05";
                            break;
                        case 7:
                            channelCode = "06";
                            break;
                        case 8:
                            channelCode = "03";
                    }

                    String message;
                    // On success, decrementRecord is called for the index, and the remaining count
                    // at itemCosts[index*4+3] decides the outcome: zero or less grants the reward
                    // and loads the text keyed by 9, while anything higher reports how many sends
                    // remain. On failure the text keyed by 10 is loaded and isBusy stays false, so
                    // confirm can queue another send.
                    if ((!sendSms(message = "J APP_ID" + signPrefix + channelCode + signSuffix, targets[1]) ? 0 : 1) != 0) {
                        sender.decrementRecord(index);
                        if (itemCosts[(index << 2) + 3] <= 0) {
                            // Index 0 also sets rewardPending, which makes teardown skip the
                            // menu-0 turn reset; indexes 0 and 4 pass 1500 and 5000 to addBonus.
                            switch (index) {
                                case 0:
                                    sender.assets.rewardPending = true;
                                    addBonus(-1, 1500);
                                    break;
                                case 4:
                                    addBonus(-1, 5000);
                                    break;
                            }
                            textBox.load("/dword.txt", 9, Integer.toString(index));
                            // Switches the dialog to its finished mode: overlays and cancel are
                            // hidden, and confirm now closes it.
                            sender.isBusy = true;
                            sender.helpTotal = textBox.getTotal();
                            textBox.setActive(false);
                        } else {
                            sender.errorMessage = "还需发送"
                                    + itemCosts[(index << 2) + 3] + "条";
                        }
                    } else {
                        textBox.load("/dword.txt", 10);
                        sender.isBusy = false;
                        textBox.setActive(false);
                        sender.helpTotal = textBox.getTotal();
                    }
                    // Whatever text was loaded is laid out again, and viewing restarts at page 1
                    // with the new page count.
                    textBox.layout(font, 1, 156, 180);
                    sender.helpScroll = 1;
                    sender.helpTotal = textBox.getPageCount();
                }
                if (input.isPressed(0x100 | 0x20000)) {
                    self.helpScroll = self.helpScroll + 1 > self.helpTotal ? self.helpTotal : self.helpScroll + 1;
                } else if (input.isPressed(16388)) {
                    self.helpScroll = self.helpScroll - 1 < 1 ? 1 : self.helpScroll - 1;
                } else if (input.isPressed(4096)) {
                    input.reset();
                    self.canAfford = false;
                    // Confirm queues a send only when the menu is not locked and no purchase has
                    // finished; otherwise it closes the dialog.
                    if (!isLocked(activeMenu) && !self.isBusy) {
                        if (self.timeoutCounter < 0) {
                            self.timeoutCounter = 1;
                        }
                    } else {
                        self.buttonState = 3;
                        self.isBusy = false;
                    }
                    input.reset();
                } else if (input.isPressed(8192)) {
                    if (!self.isBusy) {
                        self.buttonState = 3;
                        self.isBusy = false;
                        if (self.hasPending2) {
                            backgroundLoaded = false;
                            nextState = 2;
                            self.loadTitleImages();
                        }
                        input.reset();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes one BattleContext in a fixed order, and a reader must follow the same order: twelve
     * ints, three skill ids, the item count, the selected flag, then three ints per item. At 4
     * bytes per int and 1 per boolean, a record with 2 items takes 48 + 12 + 4 + 1 + 24 = 89
     * bytes. items must be non-null, and every element must be an int[] of at least three values.
     */
    private static void writeRecord(BattleContext context, DataOutputStream stream) {
		try {
			stream.writeInt(context.id);
			stream.writeInt(context.count);
			stream.writeInt(context.slot);
			stream.writeInt(context.kind);
			stream.writeInt(context.exp);
			stream.writeInt(context.stateCode);
			stream.writeInt(context.valueA);
			stream.writeInt(context.valueB);
			stream.writeInt(context.valueC);
			stream.writeInt(context.valueD);
			stream.writeInt(context.valueE);
			stream.writeInt(context.valueF);

			// Exactly three skill ids are written, whatever the array's length.
			for (int index = 0; index < 3; index++) {
				stream.writeInt(context.skillIds[index]);
			}

			// The count is written ahead of the item triples, so a reader knows how many triples
			// to read.
			stream.writeInt(context.items.size());
			stream.writeBoolean(context.selected);

			for (int index = 0; index < context.items.size(); index++) {
				for (int sub = 0; sub < 3; sub++) {
					stream.writeInt(((int[]) context.items.get(index))[sub]);
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
}
