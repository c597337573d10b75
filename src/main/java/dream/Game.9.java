/*
 * Draws a unit detail screen on a 176 by 220 canvas and runs the small animations around it. The
 * screen has a tab bar of up to three units, stat rows with gauges, three skill slots, and an item
 * popup that previews how stats would change. Most state is shared through static images and
 * layout tables. The selection comes from listIndex, pendingAction and scrollOffset into bagList,
 * and animTick drives blinking and wiggles. The popup reads currentList, so selectList must run
 * before the popup opens. updateTurnEnd runs separately each frame: it animates a rising number
 * over the player and uses up per-unit charges. tweenRect animates a frame between two rectangles.
 */
package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Actor2;
import unnamed.BattleContext;
import unnamed.Sprite;
import unnamed.CommandList;
import unnamed.Deck;
import unnamed.Util;
import unnamed.ScenePanel;
import unnamed.SpriteRenderer;
import unnamed.MapScene;

public final class Game extends Canvas implements Runnable {
    public static boolean isRunning = false;
    public static boolean loaded = false;
    public static int[] scoreTable;
    public static Graphics screenGraphics = null;
    public static Font font;
    private static String baseUrl;
    private int selectedRow;
    private int focusedButton;
    private int cursorIndex;
    public int pendingAction;
    public int lastInput;
    public int menuState;
    public Image backImage;
    public static Image backgroundImage;
    public static Image arrowIcon;
    private Image panelImage;
    private Image headerImage;
    public int anchorY;
    private Image overlayImage;
    private int[] valueTable;
    private short[][] tileMap;
    /**
     * Each entry is read as a sheet rectangle, with index 2 as width and index 3 as height, and
     * drawn from backgroundImage; the icon_* fields index into it.
     */
    private static short[][] buttonRects;
    private static int cellWidth;
    private static int cellSize;
    public static int iconClose;
    private static int icon_sword;
    private static int icon_sword2;
    private static int icon_sword3;
    private static int icon_coin;
    private static int icon_cleft;
    private static int icon_cright;
    private static int icon_star;
    public static Image buttonSheet;
    /**
     * Rows of sheet rectangles drawn from buttonSheet. Index 2 is width and index 3 is height, and
     * row2, vtable, vtable2 and hptable select rows. The detail panel also reads rows next to
     * these, such as row2 plus the unit's tier and vtable2 plus one.
     */
    public static short[][] layoutTable;
    public static int row2;
    private static int vtable2;
    public static int hptable;
    public static int vtable;
    public static short[][] frameTable;
    private static short[][] slotLayoutData;
    private int listIndex;
    private static boolean[] buttonStates;
    private Sprite animator;
    public static CommandList bagList;
    private int scrollOffset;
    public static Deck itemTable;
    public static CommandList bonusList;
    public static CommandList itemList;
    public CommandList currentList;
    public BattleContext player;
    public static ScenePanel messageBox;
    private static int barColor;
    private static int gauge_pt;
    private static int gauge_mp;
    private short[][] buttonFrames;
    private int activeIcon;
    private int normalFrame;
    private int pressedFrame;
    private int iconFrameA;
    private int hoverFrame;
    private int disabledFrame;
    private int lockedFrame;
    private int animTick;
    public SpriteRenderer assets;
    /**
     * A single static step counter shared by every tweenRect call, so only one tween can run at a
     * time.
     */
    private static int fadeStep;
    private static int tweenX;
    private static int tweenY;
    private static int tweenW;
    private static int tweenH;
    /**
     * Stays true while some unit in state 2 still has charges to spend; while it is false,
     * updateTurnEnd only clears assets.altSheet.
     */
    private boolean busy;
    private int fadeTimer;
    private int slideOffset;
    /**
     * Stat deltas for the focused popup item, read as hp, fatigue, attack, agility, defense at
     * indices 0 to 4. The popup fills it, and the stat rows show it as counters on the next frame.
     */
    private int[] pendingValues;
    /**
     * Stage of the popup: 0 and 1 each pass one frame without drawing, 2 draws the list, and 3
     * closes the popup and resets the menu fields.
     */
    private int nextScreen;
    public int scrollIndex;

    // Chooses which list the item popup shows.
    private void selectList(int mode) {
        // Mode 0 reuses the shared bonus list. Modes 1 and 2 build a new list on every call.
        // Entries are int arrays whose first element is an item id. Any other mode leaves
        // currentList unchanged.
        switch (mode) {
            case 0:
                currentList = bonusList;
                return;
            case 1:
                currentList = buildItemList(0, (BattleContext) null);
                return;
            case 2:
                {
                    int upperKind = 2;
                    int lowerKind = 1;
                    CommandList filtered = new CommandList();
                    // Keeps only entries whose item category is 1 or 2. itemList itself is not
                    // modified, so the filter is rebuilt each time mode 2 is chosen.
                    for (int i = 0; i < itemList.size(); i++) {
                        if (itemTable.getCategory(((int[]) itemList.get(i))[0]) == 1 || itemTable.getCategory(((int[]) itemList.get(i))[0]) == 2) {
                            filtered.add((int[]) itemList.get(i));
                        }
                    }
                    currentList = filtered;
                    break;
                }
            default:
                break;
        }
    }

    private void drawDetailPanel(int x, int y, int w, int h) {
        // The tab bar is drawn above the panel body, which starts 22 pixels lower.
        drawTabBar(x, y, w);

        // The dark rectangle is drawn one pixel right and down first, so the light body drawn over
        // it leaves a one-pixel shadow on two edges.
        drawStyledRect(x + 1, y + 23, w, h - 22, 0x6D3044, 1);
        drawStyledRect(x, y + 22, w, h - 22, 0xFFF5A6, 1);

        // Clips everything up to the pet sprite to the panel, so long names or icons cannot spill
        // outside it.
        screenGraphics.setClip(x, y, w, h);
        Util.drawGauge(screenGraphics, 0xCFEA, x + 5 + 1, y + 25 + 2, layoutTable[row2][2] - 3, layoutTable[row2][2] - 3, layoutTable[row2][2] - 3, false);
        // Centres the 40-pixel item icon inside the portrait square. For example, with a square
        // width of 60, the icon is offset by (60 - 40) / 2 = 10.
        drawItemIcon(((BattleContext) bagList.get(listIndex)).unitType, 1, x + 5 + (layoutTable[row2][2] - 40) / 2 + 1, y + 25 + 2, false);

        drawHeaderBar(x + 5 - 1, y + 25 - 1, layoutTable[row2][2] + 2, layoutTable[row2][2] + 1);
        // The tier picks a neighbouring layoutTable row, and its height also pushes the badge
        // further down, so the tier must keep row2 + tier inside the table.
        Util.drawSheetPart(screenGraphics, buttonSheet, x + 5, y + 25 + layoutTable[row2 + ((BattleContext) bagList.get(listIndex)).getTier()][2] + 4 - 1, layoutTable[row2 + ((BattleContext) bagList.get(listIndex)).getTier() - 1]);
        screenGraphics.setColor(0xD48472);

        Util.drawSheetPart(screenGraphics, buttonSheet, x + 5 + layoutTable[row2][2] + 3, y + 25, layoutTable[vtable]);
        drawStyledRect(x + 5 + layoutTable[row2][2] + layoutTable[vtable][2] + 6, y + 25, layoutTable[vtable][2], layoutTable[vtable][3], 0xFFC56B, 1);

        // The value is right-aligned 35 pixels from the panel's right edge, next to the first
        // label row.
        drawDigits(((BattleContext) bagList.get(listIndex)).statusType, screenGraphics, x + w - 35, y + 25 + 3, 1, 8);

        Util.drawSheetPart(screenGraphics, backgroundImage, x + 5 + layoutTable[row2][2] + 3, y + 25 + buttonRects[icon_star][3] + 4, buttonRects[icon_star]);
        drawStyledRect(x + 5 + layoutTable[row2][2] + buttonRects[icon_star][2] + 6, y + 25 + layoutTable[vtable][3] + 4, w - (5 + layoutTable[row2][2] + buttonRects[icon_star][2] + 6) - 5, buttonRects[icon_star][3], 0xFFC56B, 1);
        // When statusType is 20 and flag 6 is not locked, the row shows 0 instead of the remaining
        // experience, expNeeded() minus exp.
        if (((BattleContext) bagList.get(listIndex)).statusType == 20 && !isLocked(6)) {
            drawDigits(0, screenGraphics, x + w - 10, y + 25 + layoutTable[vtable][3] + 4 + 3, 1, 8);
        } else {
            drawDigits(((BattleContext) bagList.get(listIndex)).expNeeded() - ((BattleContext) bagList.get(listIndex)).exp, screenGraphics, x + w - 10, y + 25 + layoutTable[vtable][3] + 4 + 3, 1, 8);
        }

        // Because + binds tighter than <<, (layoutTable[vtable][3] + 4 << 1) is twice the row
        // pitch. Rows sit at pitch times 1, 2, 3 and 4 below y + 25.
        Util.drawSheetPart(screenGraphics, buttonSheet, x + 5 + layoutTable[row2][2] + 3, y + 25 + (layoutTable[vtable][3] + 4 << 1), layoutTable[vtable2]);
        drawStyledRect(x + 5 + layoutTable[row2][2] + layoutTable[vtable2][2] + 6, y + 25 + (layoutTable[vtable][3] + 4 << 1), w - (5 + layoutTable[row2][2] + layoutTable[vtable2][2] + 6) - 5, layoutTable[vtable2][3], 0xFFC56B, 1);
        // The dark 60-pixel trough is bottom-aligned in the row by the height difference between
        // the label and gauge rows. The gauge is then drawn over it.
        fillRect(x + w - 70, y + 25 + (layoutTable[vtable][3] + 4 << 1) + (layoutTable[vtable2][3] - layoutTable[hptable][3]), 60, layoutTable[hptable][3], 0x95494F);
        // The fill width is hp * 60 / maxHp in integer maths; for example, hp 30 of maxHp 120
        // fills 15 pixels. maxHp must not be zero.
        Util.drawGauge(screenGraphics, gauge_pt, x + w - 70 - 2, y + 25 + (layoutTable[vtable][3] + 4 << 1) + (layoutTable[vtable2][3] - layoutTable[hptable][3]) - 3, 60, ((BattleContext) bagList.get(listIndex)).hp * 60 / ((BattleContext) bagList.get(listIndex)).maxHp, layoutTable[hptable][3], true);
        // drawPair returns a coordinate that is then used to place the pending hp change right
        // after the hp text.
        int dy2 = drawPair(((BattleContext) bagList.get(listIndex)).hp, ((BattleContext) bagList.get(listIndex)).maxHp, screenGraphics, x + w - 75, y + 25 + (layoutTable[vtable][3] + 4 << 1), 1, 4);
        if (menuState >= 1 && pendingValues != null) {
            drawCounter(pendingValues[0], dy2, y + 25 + (layoutTable[vtable][3] + 4 << 1), 4);
        }

        Util.drawSheetPart(screenGraphics, buttonSheet, x + 5 + layoutTable[row2][2] + 3, y + 25 + (layoutTable[vtable][3] + 4) * 3, layoutTable[vtable2 + 1]);
        drawStyledRect(x + 5 + layoutTable[row2][2] + layoutTable[vtable2 + 1][2] + 6, y + 25 + (layoutTable[vtable][3] + 4) * 3, w - (5 + layoutTable[row2][2] + layoutTable[vtable2 + 1][2] + 6) - 5, layoutTable[vtable2 + 1][3], 0xFFC56B, 1);
        fillRect(x + w - 70, y + 25 + (layoutTable[vtable][3] + 4) * 3 + (layoutTable[vtable2][3] - layoutTable[hptable][3]), 60, layoutTable[hptable][3], 0x95494F);
        // The fatigue gauge works like the hp one: the fill is fatigue * 60 / maxFatigue, so
        // maxFatigue must not be zero.
        Util.drawGauge(screenGraphics, gauge_mp, x + w - 70 - 2, y + 25 + (layoutTable[vtable][3] + 4) * 3 + (layoutTable[vtable2][3] - layoutTable[hptable][3]) - 3, 60, ((BattleContext) bagList.get(listIndex)).fatigue * 60 / ((BattleContext) bagList.get(listIndex)).maxFatigue, layoutTable[hptable][3], true);
        int dy3 = drawPair(((BattleContext) bagList.get(listIndex)).fatigue, ((BattleContext) bagList.get(listIndex)).maxFatigue, screenGraphics, x + w - 75, y + 25 + (layoutTable[vtable][3] + 4) * 3, 1, 4);
        if (menuState >= 1 && pendingValues != null) {
            drawCounter(pendingValues[1], dy3, y + 25 + (layoutTable[vtable][3] + 4) * 3, 4);
        }

        Util.drawSheetPart(screenGraphics, backgroundImage, x + 5 - 1, y + 25 + (layoutTable[vtable][3] + 4 << 2), buttonRects[icon_sword]);
        // Attack, defense and agility share one row. Each value box is half of what remains after
        // the margins, two icon widths and the portrait width, so widening the portrait shrinks
        // all three.
        drawStyledRect(x + 5 + buttonRects[icon_sword][2] + 3 - 1, y + 25 + (layoutTable[vtable][3] + 4 << 2), (w - 10 - 12 - 2 * buttonRects[icon_sword][2] - layoutTable[row2][2]) / 2, buttonRects[icon_sword][3], 0xFFC56B, 1);
        drawDigits(((BattleContext) bagList.get(listIndex)).attack, screenGraphics, x + 5 + buttonRects[icon_sword][2] + 3 + ((w - 10 - 12 - 2 * buttonRects[icon_sword][2] - layoutTable[row2][2]) / 2) - 3 - 1, y + 25 + (layoutTable[vtable][3] + 4 << 2) + 2, 1, 8);
        if (menuState >= 1 && pendingValues != null) {
            // The counter sits 7 pixels above the digits and one pixel to the right, so the
            // preview appears over the stat it changes.
            drawCounter(pendingValues[2], x + 5 + buttonRects[icon_sword][2] + 3 + ((w - 10 - 12 - 2 * buttonRects[icon_sword][2] - layoutTable[row2][2]) / 2) - 3 - 1 + 1, y + 25 + (layoutTable[vtable][3] + 4 << 2) + 2 - 7, 8);
        }
        Util.drawSheetPart(screenGraphics, backgroundImage, x + 5 + layoutTable[row2][2] + 3, y + 25 + (layoutTable[vtable][3] + 4 << 2), buttonRects[icon_sword2]);
        drawStyledRect(x + 5 + layoutTable[row2][2] + buttonRects[icon_sword][2] + 6, y + 25 + (layoutTable[vtable][3] + 4 << 2), (w - 10 - 12 - 2 * buttonRects[icon_sword][2] - layoutTable[row2][2]) / 2, buttonRects[icon_sword][3], 0xFFC56B, 1);
        drawDigits(((BattleContext) bagList.get(listIndex)).defense, screenGraphics, x + w - 5 - 6 - buttonRects[icon_sword][2] - ((w - 10 - 12 - 2 * buttonRects[icon_sword][2] - layoutTable[row2][2]) / 2) - 3, y + 25 + (layoutTable[vtable][3] + 4 << 2) + 2, 1, 8);
        if (menuState >= 1 && pendingValues != null) {
            // The defense preview uses pendingValues[4] and the agility preview below uses
            // pendingValues[3]; the indices do not follow the on-screen order.
            drawCounter(pendingValues[4], x + w - 5 - 6 - buttonRects[icon_sword][2] - ((w - 10 - 12 - 2 * buttonRects[icon_sword][2] - layoutTable[row2][2]) / 2) - 3 + 1, y + 25 + (layoutTable[vtable][3] + 4 << 2) + 2 - 7, 8);
        }

        Util.drawSheetPart(screenGraphics, backgroundImage, x + w - 5 - 3 - (w - 10 - 12 - layoutTable[row2][2]) / 2, y + 25 + (layoutTable[vtable][3] + 4 << 2), buttonRects[icon_sword3]);
        drawStyledRect(x + w - 5 - ((w - 10 - 12 - 2 * buttonRects[icon_sword][2] - layoutTable[row2][2]) / 2), y + 25 + (layoutTable[vtable][3] + 4 << 2), (w - 10 - 12 - 2 * buttonRects[icon_sword][2] - layoutTable[row2][2]) / 2, buttonRects[icon_sword2][3], 0xFFC56B, 1);
        drawDigits(((BattleContext) bagList.get(listIndex)).agility, screenGraphics, x + w - 5 - 2, y + 25 + (layoutTable[vtable][3] + 4 << 2) + 2, 1, 8);
        if (menuState >= 1 && pendingValues != null) {
            drawCounter(pendingValues[3], x + w - 5 - 2 + 1, y + 25 + (layoutTable[vtable][3] + 4 << 2) + 2 - 7, 8);
        }

        // The skill slots start below five label-row heights plus 20 pixels of padding.
        int y2 = y + 25 + 20 + 5 * layoutTable[vtable][3];
        // Slot squares are the active icon width plus 4. Rows are one pixel further apart, so the
        // slots stack with a one-pixel gap.
        int dimension = buttonFrames[activeIcon][2] + 4;

        for (int i = 0; i < 3; i++) {
            drawStyledRect(x + 5, y2 + (dimension + 1) * i, dimension, dimension, 0xFFC56B, 1);
            if (i == selectedRow) {
                // The selected skill row gets a wider 110-pixel highlight drawn over its square.
                drawStyledRect(x + 5, y2 + (dimension + 1) * i, 110, dimension, 0xFF6E76, 1);
            }
        }

        //顯示圖示與文字
        int skill1 = (((BattleContext) bagList.get(listIndex)).getSkillId(0));
        // The first slot's icon depends on the unit type. Only types 1001, 1002 and 1003 get one;
        // any other type leaves the slot empty.
        switch (((BattleContext) bagList.get(listIndex)).unitType) {
            case 1001:
                Util.drawSheetPart(screenGraphics, backImage, x + 5 + 2, y2 + 2, buttonFrames[iconFrameA]);
                break;
            case 1002:
                Util.drawSheetPart(screenGraphics, backImage, x + 5 + 2, y2 + 2, buttonFrames[hoverFrame]);
                break;
            case 1003:
                Util.drawSheetPart(screenGraphics, backImage, x + 5 + 2, y2 + 2, buttonFrames[disabledFrame]);
                break;
            default:
                break;
        }

        screenGraphics.setColor(0x92725A);
        // Unselected skill names use the brown text colour and the selected row uses white; each
        // skill row below repeats this.
        if (selectedRow == 0) {
            screenGraphics.setColor(0xFFFFFF);
        }

        Util.drawText(screenGraphics, itemTable.getName(skill1), x + 5 + 25, y2 + 2 + (buttonFrames[activeIcon][3] - font.getHeight()) / 2, 20);

        // For rarity 1 or 2, drawLabel draws the name again in green or purple over the plain
        // text. Other rarities keep the plain colour.
        switch (itemTable.getRarity(skill1)) {
            case 1:
                drawLabel(0x26B270, itemTable.getName(skill1), x + 5 + 25, y2 + 2 + (buttonFrames[activeIcon][3] - font.getHeight()) / 2);

                break;
            case 2:
                drawLabel(0x9D00AD, itemTable.getName(skill1), x + 5 + 25, y2 + 2 + (buttonFrames[activeIcon][3] - font.getHeight()) / 2);

                break;
            default:
                break;
        }

        Util.drawSheetPart(screenGraphics, backImage, x + 5 + 2, y2 + 2 + dimension + 1, buttonFrames[normalFrame]);

        int skill2 = (((BattleContext) bagList.get(listIndex)).getSkillId(1));
        screenGraphics.setColor(0x92725A);
        if (selectedRow == 1) {
            screenGraphics.setColor(0xFFFFFF);
        }
        Util.drawText(screenGraphics, itemTable.getName(skill2), x + 5 + 25, y2 + dimension + 2 + 1 + (buttonFrames[normalFrame][3] - font.getHeight()) / 2, 20);

        switch (itemTable.getRarity(skill2)) {
            case 1:
                drawLabel(0x26B270, itemTable.getName(skill2), x + 5 + 25, y2 + dimension + 2 + 1 + (buttonFrames[normalFrame][3] - font.getHeight()) / 2);
                break;
            case 2:
                drawLabel(0x9D00AD, itemTable.getName(skill2), x + 5 + 25, y2 + dimension + 2 + 1 + (buttonFrames[normalFrame][3] - font.getHeight()) / 2);
                break;
            default:
                break;
        }

        Util.drawSheetPart(screenGraphics, backImage, x + 5 + 2, y2 + 2 + (dimension + 1 << 1), buttonFrames[pressedFrame]);

        int skill3 = (((BattleContext) bagList.get(listIndex)).getSkillId(2));

        screenGraphics.setColor(0x92725A);
        if (selectedRow == 2) {
            screenGraphics.setColor(0xFFFFFF);
        }
        // This row takes its text height from buttonFrames[0], while the first two rows use their
        // own frames.
        Util.drawText(screenGraphics, itemTable.getName(skill3), x + 5 + 25, y2 + 2 + (dimension + 1 << 1) + (buttonFrames[0][3] - font.getHeight()) / 2, 20);

        switch (itemTable.getRarity(skill3)) {
            case 1:
                drawLabel(0x26B270, itemTable.getName(skill3), x + 5 + 25, y2 + 2 + (dimension + 1 << 1) + (buttonFrames[0][3] - font.getHeight()) / 2);
                break;
            case 2:
                drawLabel(0x9D00AD, itemTable.getName(skill3), x + 5 + 25, y2 + 2 + (dimension + 1 << 1) + (buttonFrames[0][3] - font.getHeight()) / 2);
                break;
            default:
                break;
        }

        if (((BattleContext) bagList.get(listIndex)).state == 2) {
            // The image is loaded only once, the first time a unit in state 2 is shown, and kept
            // in a static field on SpriteRenderer for later frames.
            if (SpriteRenderer.background2 == null) {
                SpriteRenderer.background2 = Util.loadImage("/estate.png");
            }
            // Blinks the marker: it is visible for 6 of every 12 ticks, when animTick % 12 is 6 to
            // 11.
            if (animTick % 12 > 5) {
                Util.drawImageRegion(screenGraphics, SpriteRenderer.background2, x + w - 25, y + h - 65, 0, 0, 15, 15);
            }
        }
        // Resets the clip to the full screen, because the pet, coin row and close button are drawn
        // below y + h, outside the panel clip.
        screenGraphics.setClip(0, 0, 176, 220);

        screenGraphics.setColor(0x795F4B);
        screenGraphics.fillArc(x + w - 30, y + h - 20 + 2, 22, 10, 0, 360);
        // Cycles through animation 4 from frame 0 up to its last frame, looping as animTick grows;
        // the ellipse drawn above is its ground shadow.
        animator.drawFrame(screenGraphics, x + w - 18, y + h - 15, 4, animTick % (animator.lastFrameOf(4) + 1));

        Util.drawSheetPart(screenGraphics, backgroundImage, x + 5, y + h + 4, buttonRects[icon_coin]);
        drawStyledRect(x + 5 + buttonRects[icon_coin][2] + 3, y + h + 4, layoutTable[hptable][2] * 7, buttonRects[icon_coin][3], 0xAB4525, 1);
        // The coin box is seven hptable widths wide, and the balance is right-aligned 5 pixels
        // inside it.
        drawDigits(coinBalance(), screenGraphics, x + 5 + buttonRects[icon_coin][2] + 3 + layoutTable[hptable][2] * 7 - 5, y + h + 4 + 2, 1, 8);

        // 繪製關閉按鈕
        drawCloseButton(screenGraphics, x + w - 5 - buttonRects[iconClose][2], y + h + 4, GameMIDlet.closeState, buttonStates[0]);

        if (menuState >= 1) {
            int boxWidth = 110;
            // The popup body is split into fifths, with item rows in fifths 1 to 3. For example, a
            // font height of 12 and a layoutTable[0][3] of 10 give 36 + 20 + 2 = 58, with rows at
            // offsets 11, 23 and 34, each 11 pixels tall.
            int boxHeight = font.getHeight() * 3 + (layoutTable[0][3] << 1) + 2;
            int boxX = 38;
            int boxY = y2;

            int listIdx = listIndex;

            int listX = boxX + 10;
            int listWidth = boxWidth - 30;

            // Stages 0 and 1 each advance by one per frame, so the list is drawn from the third
            // frame after the popup opens.
            switch (nextScreen) {
                case 0:
                    nextScreen++;
                    break;

                case 1:
                    nextScreen++;
                    break;

                case 2:
                    drawFrame(boxX, boxY, boxWidth, boxHeight);

                    for (int i = 0; i < 3; i++) {
                        int fColor;
                        if (i == focusedButton) {
                            drawStyledRect(listX, boxY + (i + 1) * boxHeight / 5, listWidth, boxHeight / 5, 0xFFF5A6, 1);
                            fColor = 0xC87E4F;
                            if (currentList.size() > 0 && i < currentList.size()) {
                                // A skill id of 0 in the selected slot is passed as -1 when stat
                                // deltas are requested for the focused item.
                                if (((BattleContext) bagList.get(listIdx)).skillIds[selectedRow] == 0) {
                                    pendingValues = itemTable.getValues(((int[]) currentList.get(i + scrollIndex))[0], -1);
                                } else {
                                    pendingValues = itemTable.getValues(((int[]) currentList.get(i + scrollIndex))[0], ((BattleContext) bagList.get(listIdx)).skillIds[selectedRow]);
                                }
                            }
                        } else {
                            drawStyledRect(listX, boxY + (i + 1) * boxHeight / 5, listWidth, boxHeight / 5, 0xFFC56B, 1);
                            fColor = 0x92725A;
                        }
                        if (i < currentList.size()) {
                            String selItem = itemTable.getName(((int[]) currentList.get(i + scrollIndex))[0]);
                            // The row label starts in the focus or plain colour; rarity 1 or 2
                            // then overrides it with green or purple.
                            switch (itemTable.getRarity(((int[]) currentList.get(i + scrollIndex))[0])) {
                                case 1:
                                    fColor = 0x26B270;
                                    break;
                                case 2:
                                    fColor = 0x9D00AD;
                                    break;
                                default:
                                    break;
                            }
                            drawLabel(fColor, selItem, listX + (listWidth - font.stringWidth(selItem)) / 2, boxY + (i + 1) * boxHeight / 5 + (boxHeight / 5 - font.getHeight()) / 2);
                            // The item gets the locked overlay when its price is higher than the
                            // statusType of the unit picked in the tab bar, pendingAction +
                            // scrollOffset. That unit can differ from the one whose details are
                            // shown.
                            if (itemTable.getPrice(((int[]) currentList.get(i + scrollIndex))[0]) > ((BattleContext) bagList.get(pendingAction + scrollOffset)).statusType) {
                                Util.drawSheetPart(screenGraphics, backImage, listX, boxY + (i + 1) * boxHeight / 5, buttonFrames[lockedFrame]);
                            }
                        } else {
                            drawLabel(fColor, "\u65e0", listX + (listWidth - font.stringWidth("\u65e0")) / 2, boxY + (i + 1) * boxHeight / 5 + (boxHeight / 5 - font.getHeight()) / 2);
                        }
                    }

                    // The index of the last visible row, since three rows are shown starting at
                    // scrollIndex.
                    int itemsRemaining = scrollIndex + 3 - 1;

                    // Keeps the list's selection on the focused entry so the scroll bar can mark
                    // it.
                    currentList.selectedIndex = scrollIndex + focusedButton;

                    drawScrollList(currentList, screenGraphics, boxX + boxWidth - 15, boxY + boxHeight / 5, 6, boxHeight * 3 / 5, scrollIndex, itemsRemaining, 3, 0xAB4525, 0xFFF5A6);
                    break;

                case 3:
                    // Stage 3 closes the popup and resets its stage, menuState and focus, so the
                    // next opening starts again from stage 0.
                    nextScreen = 0;
                    menuState = 0;
                    focusedButton = 0;
                    break;

                default:
                    break;
            }
            // The message box is updated on every frame while the popup is open, whatever stage it
            // is in.
            messageBox.updateTextBox();
        }
    }

    private void drawTabBar(int x, int y, int w) {

        int[] mid = new int[3];

        // Three slots of width s are centred on the panel with 7-pixel gaps between them. For
        // example, with x 8, w 160 and s 30, the centre is 88 and the slots start at 36, 73 and
        // 110.
        mid[0] = x + w / 2 - slotLayoutData[0][2] / 2 - 7 - slotLayoutData[0][2];
        mid[1] = x + w / 2 - slotLayoutData[0][2] / 2;
        mid[2] = x + w / 2 + slotLayoutData[0][2] / 2 + 7;

        for (int i = 0; i < 3; i++) {
            // Only the slot at pendingAction gets the raised light frame; the others get a smaller
            // darker inset.
            if (i == pendingAction) {
                drawStyledRect(mid[i] - 2, y + 1, slotLayoutData[0][2] + 4, slotLayoutData[0][3] + 4, 0xFFF5A6, 1);
                drawStyledRect(mid[i], y + 3, slotLayoutData[0][2], slotLayoutData[0][3] - 2, 0xFFBA78, 1);
            } else {
                drawStyledRect(mid[i] + 1, y + 3, slotLayoutData[0][2] - 2, slotLayoutData[0][3] - 3, 0xBB6026, 1);
            }
            if (bagList.size() > i) {
                // Icons are taken from scrollOffset onward, so the tab bar can show a window of
                // bagList.
                drawItemIcon(((Actor2) bagList.get(i + scrollOffset)).unitType, 2, mid[i], y, false);
            }
        }
        // The left arrow ends 7 pixels before the first slot, and the right arrow starts 7 pixels
        // after the third slot ends.
        int x1 = mid[0] - 7 - buttonRects[icon_cleft][2];
        int x2 = mid[2] + 7 + slotLayoutData[0][2];
        // Arrows wiggle while there is more than one entry to switch to
        if (bagList.size() > 1 && animTick % 4 >= 2) {
            // Moves each arrow one pixel outward during two of every four ticks.
            x1--;
            x2++;
        }
        Util.drawSheetPart(screenGraphics, backgroundImage, x1, y + 5, buttonRects[icon_cleft]);

        Util.drawSheetPart(screenGraphics, backgroundImage, x2, y + 5, buttonRects[icon_cright]);

    }

    private boolean tweenRect(int slot, int maxStep, int x1, int y1, int x2, int y2, int x1d, int y1d, int x2d, int y2d) {
        // interpolate between p1 and p2
        tweenX = x1 + (x1d - x1) * fadeStep / maxStep;
        tweenY = y1 + (y1d - y1) * fadeStep / maxStep;
        // x2 and y2 are used as the start width and height passed to drawFrame, not as corner
        // coordinates.
        tweenW = x2 + (x2d - x2) * fadeStep / maxStep;
        tweenH = y2 + (y2d - y2) * fadeStep / maxStep;

        // draw the tweened rectangle
        drawFrame(tweenX, tweenY, tweenW, tweenH);

        // The shared step counter is reset to 0 when the tween ends, so the next tween starts at
        // its first rectangle.
        if (++fadeStep >= maxStep) {
            fadeStep = 0;
            return true;
        }
        return false;
    }

    private void updateTurnEnd() {

        if (!busy) {
            // While nothing is pending, clears the alternate sheet on assets and draws nothing.
            assets.altSheet = null;
            return;
        }

        if (player != null && slideOffset < 20) {
            // Draws a number above the player's sprite, adjusted for the current frame's offset
            // and the camera. It rises 2 pixels per call until slideOffset reaches 20.
            assets.drawNumber(screenGraphics, 1,
                    player.posX - MapScene.cameraX,
                    player.posY - player.sprite.getDelay(player.frame)
                            - slideOffset - MapScene.cameraY,
                    1, 0);

            slideOffset += 2;
        }

        // After a reset sets slideOffset to -6, the next two calls raise it to -4 and -2, provided
        // a player exists. Those two frames draw a full-screen rectangle, and the rise then starts
        // again from just below its base.
        if (slideOffset == -(2 << 1) || slideOffset == -2) {
            Util.drawRect(screenGraphics, 0, 0, 176, 220, 0xFF00, 0x90);
        }

        // Runs once fadeTimer is zero or less, then re-arms it to 12.
        if (fadeTimer <= 0) {
            fadeTimer = 12;
            // busy is cleared first and set again only if some unit in state 2 still has more than
            // one charge. A unit in state 2 with one charge or fewer moves to state 7 instead. The
            // cycle ends when no unit is left in state 2 with spare charges.
            busy = false;

            slideOffset = -(2 + 2 + 2);

            for (int i = 0; i < bagList.size(); i++) {
                if (((Actor2) bagList.get(i)).state == 2) {
                    if (((Actor2) bagList.get(i)).charges > 1) {
                        busy = true;
                        ((Actor2) bagList.get(i)).charges--;
                    } else {
                        ((Actor2) bagList.get(i)).state = 7;
                    }
                }
            }
        }
    }
}
