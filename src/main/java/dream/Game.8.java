/*
 * Runs a two-step pick-then-buy menu and holds the drawing helpers for its frames, digits, icons
 * and scroll bars. In step 0, handleInput moves a cursor through currentList, a windowed list
 * whose visible slice starts at scrollIndex. It also cycles pendingAction across three categories,
 * rebuilding the list with filterByCategory from dataManager.itemList. Confirming moves to step 1,
 * where a quantity from 1 to 99 is capped by the coin balance held in bonusList under id -1. The
 * static helpers share screenGraphics, uiSheet and layoutTable, whose rows give a sheet region
 * with width at [2] and height at [3].
 */
package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Actor2;
import unnamed.BattleContext;
import unnamed.CommandList;
import unnamed.Deck;
import unnamed.Util;
import unnamed.ActionHandler;
import unnamed.KeyInput;
import unnamed.ScenePanel;
import unnamed.SpriteRenderer;
import unnamed.Npc;
import unnamed.MapScene;
import unnamed.ScriptTable;

public final class Game extends Canvas implements Runnable {
    public static boolean isRunning;
    public static boolean isBusy2;
    public static boolean loaded;
    public static int[] scoreTable;
    private long lastTickTime;
    public static Graphics screenGraphics;
    public static Font font;
    public int selectedIndex;
    /**
     * Cursor row inside the visible window; the invariant is currentList.index == scrollIndex +
     * selectedRow.
     */
    private int selectedRow;
    /**
     * Current category, always 0 to 2; it selects the filter applied in filterByCategory.
     */
    public int pendingAction;
    /**
     * Menu step: 0 picks an entry, 1 picks a quantity; handleInput only reacts in these two.
     */
    public int menuState;
    private Image[] frameImages;
    public Image backgroundImage;
    public static Image backgroundImage2;
    private Image panelImage;
    private Image overlayImage;
    public int anchorY;
    private short[][] tileMap;
    public boolean[] flags;
    /**
     * Button regions in backgroundImage2, read in pairs by drawButton as index and index + 1.
     */
    private static short[][] buttonRects;
    private static int cellHeight;
    private static int attackIcon;
    private static int cellSize;
    /**
     * Sheet for corners and digits, loaded on first use by drawFrameCorners; drawHeaderBar,
     * drawDigits and drawButton expect it to be set already.
     */
    public static Image uiSheet;
    /**
     * Region rows {x, y, width, height}; the rows at itemRow and barRect begin runs of ten digit
     * glyphs, and barRect + 10 is the separator used by drawPair.
     */
    public static short[][] layoutTable;
    public static int frameIndex;
    public static int barRect;
    public static int itemRow;
    public static int boxHeight;
    private static Image faceBigImage;
    public static short[][] bpData;
    public static Image faceMiniImage;
    private static short[][] slotLayoutData;
    private boolean actionPending;
    private CommandList actionList;
    public CommandList actorList;
    /**
     * Rebuilt by collectSelected as a fresh list each call, so earlier selections are dropped
     * rather than merged.
     */
    public static CommandList bagList;
    public boolean[] flagArray;
    public static ScriptTable nameTable;
    public static Deck itemTable;
    /**
     * Entries are int[]{id, count}; the entry with id -1 is the coin balance read by coinBalance.
     */
    public static CommandList bonusList;
    public CommandList currentList;
    public static MapScene gameData;
    public static KeyInput input;
    public static ActionHandler dataManager;
    public static ScenePanel messageBox;
    public static int nextState;
    private static int fadeStep;
    private static int defaultScreen;
    /**
     * While true, handleActions does nothing, so only one dialog is opened at a time.
     */
    public boolean waitingForDialog;
    public SpriteRenderer assets;
    /**
     * Number of rows the list window shows; handleInput scrolls so the cursor never leaves this
     * many rows.
     */
    public int scrollTarget;
    public boolean needsRedraw;
    /**
     * Three flags, one per category; at least one must be true or the category cycling in
     * handleInput never ends.
     */
    public boolean[] enabledOptions;
    /**
     * Set to 2 whenever step 1 finishes, by cancel or by purchase.
     */
    private int pendingTimer;
    /**
     * Amount being bought in step 1, kept from 1 to 99 and no more than the coin balance allows.
     */
    private int quantity;
    /**
     * Index of the first visible list entry.
     */
    public int scrollIndex;
    private int itemIndex;
    /**
     * When false, step 1 accepts only the cancel and confirm keys and changes no quantity.
     */
    private boolean canAfford;
    /**
     * Once set, handleInput returns at once without clearing input.
     */
    public boolean exitRequested;
    private int buttonState;
    public static int activeMenu;

    /**
     * Restores the window invariant after the list shrinks. Example: size 5, scrollIndex 2,
     * selectedRow 3 gives 5 >= 5, so scrollIndex becomes 1 and the index becomes 4, the last
     * entry.
     */
    private void clampScroll() {
        if (this.selectedRow + this.scrollIndex >= this.currentList.size() || this.currentList.index >= this.currentList.size()) {
            this.scrollIndex--;
            if (this.scrollIndex < 0) {
                this.scrollIndex = 0;
            }
            // The size > 0 guard stops the loop from running forever on an empty list, which is
            // reset just below instead.
            while (this.selectedRow + this.scrollIndex >= this.currentList.size() && this.currentList.size() > 0) {
                this.selectedRow--;
            }
            if (this.currentList.size() == 0) {
                this.scrollIndex = 0;
                this.selectedRow = 0;
            }
        }
        // Rewrites the list index from the window so the two never drift apart.
        this.currentList.index = this.scrollIndex + this.selectedRow;
    }

    /**
     * Copies, in list order, every actionList entry whose selected flag is set; the entries are
     * shared, not cloned.
     */
    private void collectSelected() {
        bagList = new CommandList();
        for (int i = 0; i < this.actionList.size(); i++) {
            if (((BattleContext) this.actionList.elementAt(i)).selected) {
                bagList.addElement((BattleContext) this.actionList.elementAt(i));
            }
        }
    }

    /**
     * Handles at most one key per call, in the order tested below. input.reset() at the end makes
     * each press count once.
     */
    public final void handleInput() {
        if (this.exitRequested) {
            return;
        }
        if (this.menuState == 0) {
            // Moving back from index 0 wraps to the last entry and scrolls so it sits on the
            // bottom row. Example: size 10, scrollTarget 4 gives index 9, scrollIndex 6 and
            // selectedRow 3.
            if (input.isPressed(16388)) {
                resetIdle();
                this.actionPending = true;
                this.currentList.index--;
                if (this.currentList.index < 0) {
                    this.currentList.index = this.currentList.size() - 1;
                    this.scrollIndex = (this.currentList.index - this.scrollTarget) + 1;
                    if (this.scrollIndex < 0) {
                        this.scrollIndex = 0;
                    }
                }
                // Scrolling up only when the cursor goes above the window keeps the window still
                // for moves inside it.
                if (this.currentList.index < this.scrollIndex) {
                    this.scrollIndex = this.currentList.index;
                }
                this.selectedRow = this.currentList.index - this.scrollIndex;
            } else if (input.isPressed(131328)) {
                resetIdle();
                this.actionPending = true;
                this.currentList.index++;
                if (this.currentList.index > this.currentList.size() - 1) {
                    this.currentList.index = 0;
                    this.scrollIndex = 0;
                }
                if (this.currentList.index > (this.scrollIndex + this.scrollTarget) - 1) {
                    this.scrollIndex = (this.currentList.index - this.scrollTarget) + 1;
                }
                this.selectedRow = this.currentList.index - this.scrollIndex;
            } else if (input.isPressed(32784)) {
                resetIdle();
                this.actionPending = true;
                // The old category is saved so that the list is rebuilt only when the loop really
                // lands on a different enabled one.
                int i = this.pendingAction;
                do {
                    this.pendingAction--;
                    if (this.pendingAction < 0) {
                        this.pendingAction = 2;
                    }
                } while (!this.enabledOptions[this.pendingAction]);
                // With a single enabled category the loop returns to the same value, and the
                // cursor keeps its place.
                if (i != this.pendingAction) {
                    this.selectedRow = 0;
                    this.currentList.index = 0;
                    this.scrollIndex = 0;
                    this.currentList = filterByCategory(this.pendingAction, dataManager.itemList);
                }
            } else if (input.isPressed(65600)) {
                resetIdle();
                this.actionPending = true;
                int i2 = this.pendingAction;
                do {
                    this.pendingAction++;
                    if (this.pendingAction > 2) {
                        this.pendingAction = 0;
                    }
                } while (!this.enabledOptions[this.pendingAction]);
                if (i2 != this.pendingAction) {
                    this.selectedRow = 0;
                    this.currentList.index = 0;
                    this.scrollIndex = 0;
                    this.currentList = filterByCategory(this.pendingAction, dataManager.itemList);
                }
            } else if (input.isPressed(0x1020 | 0x40000)) {
                resetIdle();
                this.actionPending = true;
                this.menuState++;
            } else if (input.isPressed(8192)) {
                resetIdle();
                this.actionPending = true;
                markCollected(this.menuState);
                dataManager.mode = 2;
                this.selectedRow = 0;
                this.currentList.index = 0;
                this.pendingAction = 0;
            }
        } else if (this.menuState == 1) {
            // Without enough coins, the only choices are the 8192 mask, which closes step 1, and
            // confirm, which exits to menu 4.
            if (!this.canAfford) {
                if (input.isPressed(8192)) {
                    markCollected(this.menuState);
                    this.pendingTimer = 2;
                    this.needsRedraw = true;
                } else if (input.isPressed(0x1020 | 0x40000)) {
                    markDestroyed(this.menuState);
                    this.exitRequested = true;
                    activeMenu = 4;
                    setScreen(nextState);
                    this.needsRedraw = true;
                }
            } else if (input.isPressed(16388)) {
                resetIdle();
                // Steps the tens digit, wrapping past 99 by subtracting 100, then drops by tens
                // until the total price fits the balance. Example: quantity 35, unit price 4,
                // balance 150 gives 45 (180, too much), then 35 (140).
                this.quantity += 10;
                if (this.quantity > 99) {
                    this.quantity -= 100;
                }
                while (coinBalance() < itemPrice(this.itemIndex, this.quantity)) {
                    this.quantity -= 10;
                }
                // A tens step that lands on 0 becomes 1 so the amount stays positive.
                if (this.quantity == 0) {
                    this.quantity = 1;
                }
            } else if (input.isPressed(131328)) {
                resetIdle();
                this.quantity -= 10;
                if (this.quantity < 0) {
                    this.quantity += 100;
                }
                while (coinBalance() < itemPrice(this.itemIndex, this.quantity)) {
                    this.quantity -= 10;
                }
                if (this.quantity == 0) {
                    this.quantity = 1;
                }
            } else if (input.isPressed(32784)) {
                // One down from 1 wraps to 99, then falls to the largest amount the balance
                // covers.
                this.quantity--;
                if (this.quantity <= 0) {
                    this.quantity = 99;
                    while (coinBalance() < itemPrice(this.itemIndex, this.quantity)) {
                        this.quantity--;
                    }
                }
            } else if (input.isPressed(65600)) {
                // One up that passes 99 or costs more than the balance wraps back to 1.
                this.quantity++;
                if ((this.quantity > 99) || (coinBalance() < itemPrice(this.itemIndex, this.quantity))) {
                    this.quantity = 1;
                }
            } else if (input.isPressed(8192)) {
                markCollected(this.menuState);
                this.pendingTimer = 2;
                this.needsRedraw = true;
            } else if (input.isPressed(0x1020 | 0x40000)) {
                // Buys the item: the price is charged against id -1, the same coin entry
                // coinBalance reads, and the quantity is then added under the item's id.
                markDestroyed(this.menuState);
                this.needsRedraw = true;
                consumeBonus(-1, itemPrice(this.itemIndex, this.quantity));
                addBonus(this.itemIndex, this.quantity);
                this.pendingTimer = 2;
            }
        }
        input.reset();
    }

    /**
     * Returns the unit price times the count, with ids 0 to 99 priced from nameTable and all
     * others from itemTable. Example: a unit price of 12 and a count of 3 give 36.
     */
    private static int itemPrice(int i, int i2) {
        return i <= 99 && i >= 0 ? nameTable.priceOf(i) * i2 : itemTable.priceOf(i) * i2;
    }

    /**
     * Draws a scroll bar track in the given box and, when the list has more than i7 entries, a
     * thumb from unit i5 to unit i6. Each fill is two overlapping rectangles, which leaves the
     * corner pixels bare.
     */
    public static void drawScrollList(CommandList commandList, Graphics graphics, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9) {
        graphics.setClip(i, i2, i3, i4);
        graphics.setColor(i8);
        graphics.fillRect(i, i2 + 1, i3, i4 - 2);
        graphics.fillRect(i + 1, i2, i3 - 2, i4);
        // The unit count is one less than the size, capped at the box height. Example: height 40
        // and 9 entries give 8 units of 5 pixels each, so units 2 to 5 make a thumb at top + 10
        // that is 15 pixels high.
        int i10 = commandList.size() - 1 > i4 ? i4 : commandList.size() - 1;
        if (commandList.size() > i7) {
            int i11 = i4 / i10;
            int i12 = i2 + (i5 * i11);
            int i13 = (i6 * i11) - (i5 * i11);
            graphics.setColor(i9);
            // When the thumb reaches the last unit, an extra block is drawn at the bottom and the
            // thumb is shifted by the division remainder, so the height lost to integer division
            // is still covered.
            if (i6 == i10) {
                graphics.fillRect(i, (i2 + i4) - i11 + 1, i3, i11 - 2);
                graphics.fillRect(i + 1, (i2 + i4) - i11, i3 - 2, i11);
                graphics.fillRect(i, i12 + 1 + (i4 % i10), i3, i13 - 2);
                graphics.fillRect(i + 1, i12 + (i4 % i10), i3 - 2, i13);
                return;
            }
            graphics.fillRect(i, i12 + 1, i3, i13 - 2);
            graphics.fillRect(i + 1, i12, i3 - 2, i13);
        }
    }

    /**
     * Handles only the first triggered actor on each call, according to its kind; the kinds match
     * those kindOfId returns.
     */
    private void handleActions() {
        if (this.waitingForDialog) {
            return;
        }
        for (int i = 0; i < this.actorList.size(); i++) {
            if (((Actor2) this.actorList.elementAt(i)).triggered) {
                switch (((Actor2) this.actorList.elementAt(i)).kind) {
                    case 15:
                        // An actor of kind 15 that has dialog must be an Npc, since its first
                        // message is read through that cast; it then blocks further actions until
                        // the dialog ends.
                        if (((Actor2) this.actorList.elementAt(i)).dialog != null) {
                            messageBox.showMessage(((Npc) this.actorList.elementAt(i)).messages[0]);
                            this.waitingForDialog = true;
                            return;
                        }
                        selectOnly(i);
                        return;
                    case 21:
                        selectOnly(i);
                        collectItem(((Actor2) this.actorList.elementAt(i)).id);
                        return;
                    case 22:
                        // Kind 22 exits to menu 7 when isLocked(7) is false. Otherwise it behaves
                        // like kind 21.
                        if (!isLocked(7)) {
                            this.exitRequested = true;
                            activeMenu = 7;
                            setScreen(nextState);
                            return;
                        }
                        selectOnly(i);
                        collectItem(((Actor2) this.actorList.elementAt(i)).id);
                        return;
                    default:
                        selectOnly(i);
                        return;
                }
            }
        }
    }

    /**
     * Linear search that returns the first actor with the id, or null when none has it.
     */
    public final Actor2 findObjectById(int i) {
        for (int i2 = 0; i2 < this.actorList.size(); i2++) {
            Actor2 actor2 = (Actor2) this.actorList.elementAt(i2);
            if (i == actor2.id) {
                return actor2;
            }
        }
        return null;
    }

    /**
     * Maps an id to an actor kind. The order of the tests matters: ids 9 and 10 lie inside 1 to
     * 400 but are caught first and give 21 and 22. Likewise the 90x cases sit inside 501 to 999
     * but take their switch value, so 901 gives 18, not 15. Unlisted ids give -1.
     */
    public static short kindOfId(int i) {
        if (i == -1) {
            return 15;
        }
        if (i == 9) {
            return 21;
        }
        if (i == 10) {
            return 22;
        }
        if ((i >= 1 && i <= 400) || (i >= 1001 && i <= 1999)) {
            return 15;
        }
        switch (i) {
            case 901:
                return 18;
            case 902:
                return 17;
            case 903:
                return 13;
            case 904:
                return 16;
            case 905:
                return 19;
            case 909:
                return 20;
            default:
                return (i <= 999 && i >= 501) ? (short) 15 : (short) -1;
        }
    }

    /**
     * Codes -8, -10 and -11 are ignored on press but not on release, so releasing them still
     * clears their mapped action.
     */
    public final void keyPressed(int i) {
        if (i == -8 || i == -10 || i == -11) {
            return;
        }
        input.holdKey(KeyInput.keyCodeToAction(i));
    }

    public final void keyReleased(int i) {
        input.clearPendingKey(KeyInput.keyCodeToAction(i));
    }

    /**
     * A nested frame with one inner fill color, then the sheet corners drawn over its edges.
     */
    public final void drawFrame(int i, int i2, int i3, int i4) {
        drawNestedFrame(i, i2, i3, i4, new int[]{16157468});
        drawFrameCorners(i, i2, i3, i4);
    }

    /**
     * Always spans x 0 with width 176. The label bar sits 7 pixels inside the top edge and is one
     * font height plus 2 tall.
     */
    public final void drawLabeledFrame(int i, int i2, int i3, int i4, int[] iArr, String str) {
        drawNestedFrame(0, i2, 176, i4, iArr);
        if (str != null) {
            fillRect(7, i2 + 7, 162, font.getHeight() + 2, 16680989);
            screenGraphics.setColor(16777215);
            Util.drawString(screenGraphics, "[ " + str + " ]", 15, i2 + 8, 20);
        }
        drawFrameCorners(0, i2, 176, i4);
    }

    /**
     * Draws nothing when the box is smaller than twice the corner size. Otherwise each color in
     * iArr is inset one more pixel from 7. Example: width 176 with two colors gives fills 162 wide
     * at x + 7 and 160 wide at x + 8.
     */
    private static void drawNestedFrame(int i, int i2, int i3, int i4, int[] iArr) {
        if (i3 < 2 * layoutTable[0][2] || i4 < 2 * layoutTable[0][3]) {
            return;
        }
        fillRect(i + 3, i2 + 3, i3 - 6, i4 - 6, 6890006);
        screenGraphics.setColor(16115592);
        screenGraphics.drawRect(i + 5, i2 + 5, (i3 - 10) - 1, (i4 - 10) - 1);
        for (int i5 = 0; i5 < iArr.length; i5++) {
            fillRect(i + 7 + i5, i2 + 7 + i5, i3 - (2 * (i5 + 7)), i4 - (2 * (i5 + 7)), iArr[i5]);
        }
    }

    /**
     * Loads the sheet from assets first and from the resource file only when assets has none. The
     * sheet is then cached in the static field for every later frame.
     */
    private void drawFrameCorners(int i, int i2, int i3, int i4) {
        if (uiSheet == null) {
            if (this.assets.cursorImage2 != null) {
                uiSheet = this.assets.cursorImage2;
            } else {
                uiSheet = Util.loadImage("/UI/ui_2.png");
            }
        }
        screenGraphics.setClip(i, i2, i3, i4);
        // Corners come from rows 0 to 3. The top-right is placed using row 1's width and the
        // bottom-left using row 2's height, so these rows are taken to match in size.
        Util.drawRegion(screenGraphics, uiSheet, i, i2, layoutTable[0]);
        Util.drawRegion(screenGraphics, uiSheet, (i + i3) - layoutTable[1][2], i2, layoutTable[2]);
        Util.drawRegion(screenGraphics, uiSheet, i, (i2 + i4) - layoutTable[2][3], layoutTable[1]);
        Util.drawRegion(screenGraphics, uiSheet, (i + i3) - layoutTable[3][2], (i2 + i4) - layoutTable[3][3], layoutTable[3]);
    }

    /**
     * Like drawFrameCorners, but uses the corner set starting at frameIndex and first draws
     * 3-pixel edges with a highlight line. Each pair of edges is drawn only when the box is longer
     * than twice the corner size on that axis.
     */
    public static void drawHeaderBar(int i, int i2, int i3, int i4) {
        screenGraphics.setClip(i, i2, i3, i4);
        if (i3 > 2 * layoutTable[frameIndex][2]) {
            screenGraphics.setColor(9518848);
            screenGraphics.fillRect(i + layoutTable[frameIndex][2], i2, i3 - (2 * layoutTable[frameIndex][2]), 3);
            screenGraphics.setColor(16180872);
            screenGraphics.drawLine(i + layoutTable[frameIndex][2], i2 + 1, (i + i3) - layoutTable[frameIndex][2], i2 + 1);
            screenGraphics.setColor(9518848);
            screenGraphics.fillRect(i + layoutTable[frameIndex][2], (i2 + i4) - 3, i3 - (2 * layoutTable[frameIndex][2]), 3);
            screenGraphics.setColor(15971935);
            screenGraphics.drawLine(i + layoutTable[frameIndex][2], (i2 + i4) - 2, (i + i3) - layoutTable[frameIndex][2], (i2 + i4) - 2);
        }
        if (i4 > 2 * layoutTable[frameIndex][3]) {
            screenGraphics.setColor(9518848);
            screenGraphics.fillRect(i, i2 + layoutTable[frameIndex][3], 3, i4 - (2 * layoutTable[frameIndex][3]));
            screenGraphics.setColor(16109171);
            screenGraphics.drawLine(i + 1, i2 + layoutTable[frameIndex][3], i + 1, (i2 + i4) - layoutTable[frameIndex][3]);
            screenGraphics.setColor(9518848);
            screenGraphics.fillRect((i + i3) - 3, i2 + layoutTable[frameIndex][3], 3, i4 - (2 * layoutTable[frameIndex][3]));
            screenGraphics.setColor(16109171);
            screenGraphics.drawLine((i + i3) - 2, i2 + layoutTable[frameIndex][3], (i + i3) - 2, (i2 + i4) - layoutTable[frameIndex][3]);
        }
        screenGraphics.setClip(i, i2, i3, i4);
        Util.drawRegion(screenGraphics, uiSheet, i, i2, layoutTable[frameIndex]);
        Util.drawRegion(screenGraphics, uiSheet, (i + i3) - layoutTable[frameIndex + 1][2], i2, layoutTable[frameIndex + 2]);
        Util.drawRegion(screenGraphics, uiSheet, i, (i2 + i4) - layoutTable[frameIndex + 2][3], layoutTable[frameIndex + 1]);
        Util.drawRegion(screenGraphics, uiSheet, (i + i3) - layoutTable[frameIndex + 3][2], (i2 + i4) - layoutTable[frameIndex + 3][3], layoutTable[frameIndex + 3]);
    }

    /**
     * A 1-pixel outline made of two cut-corner fills, the second inset by one pixel on every side.
     */
    private static void bevelFrame(int i, int i2, int i3, int i4) {
        fillCutCornerRect(i, i2, i3, i4, 6890006, 1);
        fillCutCornerRect(i + 1, i2 + 1, i3 - 2, i4 - 2, 16774566, 1);
    }

    /**
     * Two overlapping fills cover everything but the four corner pixels; the clip stays set to the
     * box afterwards.
     */
    private static void fillCutCornerRect(int i, int i2, int i3, int i4, int i5, int i6) {
        screenGraphics.setClip(i, i2, i3, i4);
        screenGraphics.setColor(i5);
        screenGraphics.fillRect(i + 1, i2, i3 - 2, i4);
        screenGraphics.fillRect(i, i2 + 1, i3, i4 - 2);
    }

    /**
     * When z is true, a second rounded fill inset by 2 pixels is drawn inside the first.
     */
    private static void drawBox(int i, int i2, int i3, int i4, int i5, boolean z) {
        screenGraphics.setClip(i, i2, i3, i4);
        screenGraphics.setColor(i5);
        drawRoundedRect(i, i2, i3, i4, i5);
        if (z) {
            screenGraphics.setColor(16777215);
            drawRoundedRect(i + 2, i2 + 2, i3 - 4, i4 - 4, 16777215);
        }
    }

    /**
     * Three fills give each corner a two-step cut: the outer row is inset 2 pixels and the next
     * row 1 pixel.
     */
    private static void drawRoundedRect(int i, int i2, int i3, int i4, int i5) {
        screenGraphics.setClip(i, i2, i3, i4);
        screenGraphics.setColor(i5);
        screenGraphics.fillRect(i, i2 + 2, i3, i4 - 4);
        screenGraphics.fillRect(i + 1, i2 + 1, i3 - 2, i4 - 2);
        screenGraphics.fillRect(i + 2, i2, i3 - 4, i4);
    }

    /**
     * Leaves the clip set to this rectangle, so later drawing must set its own clip.
     */
    public static void fillRect(int i, int i2, int i3, int i4, int i5) {
        screenGraphics.setClip(i, i2, i3, i4);
        screenGraphics.setColor(i5);
        screenGraphics.fillRect(i, i2, i3, i4);
    }

    /**
     * Passes a minimum of one digit, so nothing is padded; the alignment still comes from i5.
     */
    private int drawNumberRight(int i, Graphics graphics, int i2, int i3, int i4, int i5) {
        return drawDigits(i, graphics, i2, i3, i4, i5, 1);
    }

    /**
     * Draws a number with sheet glyphs, padded with leading zeros to at least i6 digits; negative
     * values draw nothing and return the start x. i4 picks the glyph run (0 itemRow, 1 barRect,
     * else row 0), and i5 follows Graphics.LEFT (4) or Graphics.RIGHT (8). Each glyph advances its
     * width minus one, so neighbours overlap by a pixel. Example: 7 with i6 = 3 draws 0, 0, 7.
     */
    private static int drawDigits(int i, Graphics graphics, int i2, int i3, int i4, int i5, int i6) {
        if (i < 0) {
            return i2;
        }
        byte[] digits = Util.toDigits(i);
        int length = digits.length;
        if (length < i6) {
            // Left-pad with zeros up to the minimum digit count
            byte[] bArr = new byte[i6];
            for (int i7 = 0; i7 < i6; i7++) {
                if (i7 < i6 - length) {
                    bArr[i7] = 0;
                } else {
                    bArr[i7] = digits[i7 - (i6 - length)];
                }
            }
            digits = bArr;
        }
        int i8 = 0;
        switch (i4) {
            case 0:
                i8 = itemRow;
                break;
            case 1:
                i8 = barRect;
                break;
        }
        // The return is the x after the last glyph when left-aligned, or the left edge reached
        // when right-aligned; any other alignment returns the start.
        int i9 = i2;
        if (i5 == 4) {
            for (int i10 = 0; i10 < digits.length; i10++) {
                Util.drawRegion(graphics, uiSheet, i9, i3, layoutTable[i8 + digits[i10]]);
                i9 += layoutTable[i8 + digits[i10]][2] - 1;
            }
        } else if (i5 == 8) {
            for (int length2 = digits.length - 1; length2 > -1; length2--) {
                i9 -= layoutTable[i8 + digits[length2]][2] - 1;
                Util.drawRegion(graphics, uiSheet, i9, i3, layoutTable[i8 + digits[length2]]);
            }
        }
        return i9;
    }

    /**
     * Draws "i sep i2" with barRect glyphs and returns the far x. Right alignment draws i2 first
     * from the anchor, then the separator, then i to its left; any other alignment draws nothing
     * and returns 0.
     */
    private int drawPair(int i, int i2, Graphics graphics, int i3, int i4, int i5, int i6) {
        int i7 = 0;
        int i8 = barRect;
        if (i6 == 4) {
            int drawNumberRight = drawNumberRight(i, graphics, i3, i4, 1, i6);
            Util.drawRegion(graphics, uiSheet, drawNumberRight, i4, layoutTable[i8 + 10]);
            return drawNumberRight(i2, graphics, drawNumberRight + layoutTable[i8 + 10][2] - 1, i4, 1, i6);
        }
        if (i6 == 8) {
            int drawNumberRight2 = drawNumberRight(i2, graphics, i3, i4, 1, i6);
            Util.drawRegion(graphics, uiSheet, (drawNumberRight2 - layoutTable[i8 + 10][2]) + 1, i4, layoutTable[i8 + 10]);
            return drawNumberRight(i, graphics, (drawNumberRight2 - layoutTable[i8 + 10][2]) + 1, i4, 1, i6);
        }
        return 0;
    }

    /**
     * Zero draws nothing. Otherwise an 8x8 prefix glyph from panelImage goes before the digits,
     * and negative values use glyphs 8 pixels lower in the sheet. Right alignment builds leftward
     * from i2 + 1, placing the prefix last.
     */
    private void drawCounter(int i, int i2, int i3, int i4) {
        if (i == 0) {
            return;
        }
        int i5 = i2 + 1;
        byte[] digits = Util.toDigits(Math.abs(i));
        // Negative values are drawn from the row 8 pixels lower in the sheet
        int i6 = 0;
        if (i < 0) {
            i6 += 8;
        }
        int i7 = i5;
        if (i4 == 8) {
            for (int i8 = 0; i8 < digits.length; i8++) {
                short[] digitSprite = digitSprite(digits[(digits.length - 1) - i8]);
                i7 -= digitSprite[2];
                Util.drawImagePart(screenGraphics, panelImage, i7, i3, digitSprite[0], digitSprite[1] + i6, digitSprite[2], digitSprite[3]);
            }
            Util.drawImagePart(screenGraphics, panelImage, i7 - 8, i3, 0, i6, 8, 8);
            return;
        }
        if (i4 == 4) {
            Util.drawImagePart(screenGraphics, panelImage, i5, i3, 0, i6, 8, 8);
            int i9 = i5 + 8;
            for (int i10 = 0; i10 < digits.length; i10++) {
                short[] digitSprite2 = digitSprite(digits[i10]);
                Util.drawImagePart(screenGraphics, panelImage, i9, i3, digitSprite2[0], digitSprite2[1] + i6, digitSprite2[2], digitSprite2[3]);
                i9 += digitSprite2[2];
            }
        }
    }

    /**
     * Source rects in panelImage with widths 6 for 1, 7 for 2 and 8 otherwise. Digits 3 to 9 start
     * at x 21 in 8-pixel steps (5 gives 37, 9 gives 69), and 0 sits right after them at 77.
     */
    private static short[] digitSprite(byte b) {
        switch (b) {
            case 0:
                return new short[]{77, 0, 8, 8};
            case 1:
                return new short[]{8, 0, 6, 8};
            case 2:
                return new short[]{14, 0, 7, 8};
            default:
                return new short[]{(short) (((b - 3) << 3) + 21), 0, 8, 8};
        }
    }

    /**
     * Ids start at 1001, so 1002 uses entry 1. Mode 1 draws the big face. Mode 2 draws the mini
     * face, or the slot 3 image when z is set and the id's flag is false; other modes draw
     * nothing.
     */
    private void drawItemIcon(int i, int i2, int i3, int i4, boolean z) {
        int i5 = i - 1001;
        switch (i2) {
            case 0:
                return;
            case 1:
                Util.drawRegion(screenGraphics, faceBigImage, i3, i4, bpData[i5]);
                return;
            case 2:
                if (!this.flagArray[i5] && z) {
                    Util.drawRegion(screenGraphics, faceMiniImage, i3, i4, slotLayoutData[3]);
                    return;
                } else {
                    Util.drawRegion(screenGraphics, faceMiniImage, i3, i4, slotLayoutData[i5]);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Fills the whole 176 x 220 screen from the scene's backdropStart to backdropEnd, and only
     * when z is true.
     */
    private static void drawBackdrop(boolean z) {
        if (z) {
            Util.fillBackdrop(screenGraphics, 0, 0, 176, 220, gameData.backdropStart, gameData.backdropEnd);
        }
    }

    /**
     * Draws region i3 + 1 offset by one pixel, then region i3 on top unless z is set. Sheet and
     * layoutTable are used for the two GameConfig colors; every other index uses backgroundImage2
     * and buttonRects.
     */
    private static void drawButton(Graphics graphics, int i, int i2, int i3, boolean z) {
        if (i3 == GameConfig.accentColor || i3 == GameConfig.primaryColor) {
            Util.drawRegion(graphics, uiSheet, i + 1, i2 + 1, layoutTable[i3 + 1]);
            if (z) {
                return;
            }
            Util.drawRegion(graphics, uiSheet, i, i2, layoutTable[i3]);
            return;
        }
        Util.drawRegion(graphics, backgroundImage2, i + 1, i2 + 1, buttonRects[i3 + 1]);
        if (z) {
            return;
        }
        Util.drawRegion(graphics, backgroundImage2, i, i2, buttonRects[i3]);
    }

    /**
     * Returns bonusList entries whose item category equals i. With a non-null battleContext the
     * item must also be usable by it, while null skips that check. The entries are shared with
     * bonusList.
     */
    private static CommandList listItemsByCategory(int i, BattleContext battleContext) {
        CommandList commandList = new CommandList();
        for (int i2 = 0; i2 < bonusList.size(); i2++) {
            if (itemTable.categoryOf(((int[]) bonusList.elementAt(i2))[0]) == i && ((battleContext != null && itemTable.isUsableBy(((int[]) bonusList.elementAt(i2))[0], battleContext)) || battleContext == null)) {
                commandList.addElement((int[]) bonusList.elementAt(i2));
            }
        }
        return commandList;
    }

    /**
     * Returns the count of the id -1 entry, or -1 when bonusList has none; callers then compare
     * prices against -1.
     */
    private static int coinBalance() {
        for (int i = 0; i < bonusList.size(); i++) {
            if (((int[]) bonusList.elementAt(i))[0] == -1) {
                return ((int[]) bonusList.elementAt(i))[1];
            }
        }
        return -1;
    }

    /**
     * Reads the shop table on every call. The first row whose first value equals i supplies the
     * stock, and each further value becomes an entry {id, 1}. Returns null when no row matches.
     */
    public static CommandList loadShopStock(int i) {
        short[][] table = Util.loadTable("/script/shop.txt");
        CommandList commandList = new CommandList();
        for (int i2 = 0; i2 < table.length; i2++) {
            if (table[i2][0] == i) {
                for (int i3 = 0; i3 < table[i2].length - 1; i3++) {
                    commandList.addElement(new int[]{table[i2][i3 + 1], 1});
                }
                return commandList;
            }
        }
        return null;
    }

    /**
     * Category 0 keeps ids 0 to 99, 1 keeps itemTable category 0, and 2 keeps categories 1 and 2;
     * any other value yields an empty list and null input yields null. The kept entries are the
     * same arrays as in the source.
     */
    public static CommandList filterByCategory(int i, CommandList commandList) {
        if (commandList == null) {
            return null;
        }
        CommandList commandList2 = new CommandList();
        switch (i) {
            case 0:
                for (int i2 = 0; i2 < commandList.size(); i2++) {
                    if (((int[]) commandList.elementAt(i2))[0] >= 0 && ((int[]) commandList.elementAt(i2))[0] <= 99) {
                        commandList2.addElement((int[]) commandList.elementAt(i2));
                    }
                }
                break;
            case 1:
                for (int i3 = 0; i3 < commandList.size(); i3++) {
                    if (itemTable.categoryOf(((int[]) commandList.elementAt(i3))[0]) == 0) {
                        commandList2.addElement((int[]) commandList.elementAt(i3));
                    }
                }
                break;
            case 2:
                for (int i4 = 0; i4 < commandList.size(); i4++) {
                    if (itemTable.categoryOf(((int[]) commandList.elementAt(i4))[0]) == 1 || itemTable.categoryOf(((int[]) commandList.elementAt(i4))[0]) == 2) {
                        commandList2.addElement((int[]) commandList.elementAt(i4));
                    }
                }
                break;
        }
        return commandList2;
    }
}
