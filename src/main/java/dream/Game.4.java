/*
 * A full-screen 176x220 canvas that runs the game's timing loop and draws several screens: the
 * loading bar or loading text, the animated title wheel and its option bar, a skill or item popup,
 * and a page of promotional images with descriptions. run() drives everything. A fixed-step
 * startup phase repeatedly calls hook() until a time budget is spent. After that, an 80 ms tick
 * loop polls input and repaints until keyHeld is cleared. Most drawing goes through the shared
 * static screenGraphics and the Util helpers, and always clips to the whole screen first. Screen
 * changes are requested by writing nextState, and images are loaded lazily and set to null when a
 * screen is left.
 */
package dream;

import com.nokia.mid.ui.DirectGraphics;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.CommandList;
import unnamed.Deck;
import unnamed.GameContext;
import unnamed.Item;
import unnamed.KeyInput;
import unnamed.ScriptData;
import unnamed.ScriptTable;
import unnamed.Sprite;
import unnamed.TextBox;
import unnamed.Util;

public final class Game extends Canvas implements Runnable {

    public static boolean isRunning;
    public static boolean flagSet;

    public static int[] scoreTable;
    public static int[] valueTable;

    /**
     * The main loop in run() keeps ticking only while this is true; menu action 7 clears it, which
     * ends the loop and destroys the MIDlet.
     */
    private boolean keyHeld;
    /**
     * A countdown that the main loop lowers by one each 80 ms tick while it is positive, so a
     * value of n lasts about n ticks.
     */
    private long lastTickTime;

    public static Graphics screenGraphics;
    private static DirectGraphics directGraphics;
    public static Font font;
    public int selectedIndex;

    private int selectedRow;

    public int menuState;

    public static Image backgroundImage2;
    private Image panelImage;
    private Image extraImage;
    public int extraState;
    private Image extraImage2;
    private Image extraImage3;
    private short[][] frameRects;

    private static short[][] buttonRects;
    private static int thirdIconIndex;
    private static int fifthIconIndex;
    private static int fourthIconIndex;

    public static Image uiSheet;

    public static short[][] layoutTable;

    private static int firstIconIndex;
    private static int frameIdxB;

    public static int arrowLayoutIndex;
    public static int boxHeight;
    public static Image faceMiniImage;

    private static short[][] slotLayoutData;

    private boolean confirmed;
    private CommandList actionList;

    public static ScriptTable nameTable;
    public static Deck itemTable;
    public static ScriptData itemNames;

    private CommandList candidateList;

    private static int loadCount;
    private static boolean loadingFlag;
    private static long baseTime;
    private int lastSel;
    private int prevSel;

    public static KeyInput input;
    public static TextBox textBox;
    private static boolean backgroundLoaded;

    public static int nextState;
    /**
     * Loading progress as a percentage; drawLoading scales it to pixels and releases its images
     * once it reaches 100.
     */
    private byte loadProgress;
    private static int defaultScreen;
    private int[] menuItems2;

    private Image bgImage;
    private Image cacheImageB;
    private Image barImage;
    private Image cacheImageD;
    private Image cursorImage2;
    private Image arrowImage;
    private Image arrowImage2;
    private short[][] barFrames;
    private int scrollX;
    private int barIndex;
    private int animPhase2;

    private int wheelTick;
    private int animTick;

    private long idleStart;
    /**
     * Step counter for the drawSkillPopup state machine: 0 lays out, 1 waits one frame, 2 draws
     * every frame, 3 returns to 0; resetIdle also sets it to 0.
     */
    private int animTimer;

    private int popupHeight;
    private int popupY;
    /**
     * Read in pairs by drawSkillPopup: entry idx places an unlock icon and entry idx+1 places its
     * counter, both relative to the popup corner.
     */
    private int[][] iconPositions;

    /**
     * When true, drawLoading shows a centred text page instead of the progress bar; it is cleared
     * once loading reaches 100.
     */
    public boolean keepScene;
    public int loadedCount;
    private boolean textReady;

    private int textHeight;
    private Image cacheImageE;

    private Sprite loadAnim;

    private int slideY;
    private int menuScrollTarget;
    private Image[] ogImages;
    private int selectedOg;

    private boolean ogDetailShown;
    /**
     * Indices into ogImages, and into platformUrls, in the order the entries are listed; with a
     * single entry the screen opens directly in detail mode.
     */
    private int[] ogOrder;

    private String helpTitle;
    private Image buttonSheet;
    private boolean chooserShown;
    private boolean dialogActive;

    public boolean hasSpecialItem;
    private int[] skillUnlocks;

    private static int gameMode;

    private int helpScroll;
    private int helpLines;
    private int helpTotal;

    private static String[] platformUrls;

    /**
     * Length in milliseconds of one startup frame; each frame adds exactly this to elapsedMillis,
     * however long it took to draw.
     */
    private int bufferSize;

    private long endTime;
    /**
     * Logical time spent in the startup phase, compared against endTime to decide when to start
     * the game.
     */
    private static long elapsedMillis;

    private byte loaderStage = 2;
    private int loaderState;
    private int loaderStep;
    private int loaderCount;

    /**
     * Below 1, run() performs the timed startup phase and returns; otherwise it runs the main tick
     * loop.
     */
    private static int activeLevel;

    /**
     * The anchor 20 combines the MIDP Graphics TOP and LEFT flags, so (x, y) is the text's
     * top-left corner.
     */
    private static void drawLabel(int color, String text, int x, int y) {
        screenGraphics.setColor(color);
        Util.drawText(screenGraphics, text, x, y, 20);
    }

    private static void clipScreen() {
        screenGraphics.setClip(0, 0, 176, 220);
    }

    /**
     * Both phases call repaint() followed by serviceRepaints(), so paint has finished before the
     * frame's timing is measured.
     */
    public final void run() {
        // Timed startup loop first, then the main game loop
        if (activeLevel < 1) {
            // Example: with bufferSize 50, a 20 ms frame sleeps 30 ms and a 70 ms frame does not
            // sleep, yet both add 50 to elapsedMillis, so the phase always lasts the same number
            // of frames.
            while (elapsedMillis < endTime) {
                // While the canvas is hidden, no frame is drawn and elapsedMillis does not
                // advance, so the startup budget is only used up while it is visible.
                if (!isShown()) {
                    continue;
                }
                long now = System.currentTimeMillis();
                hook();
                repaint();
                serviceRepaints();
                int delta = (int) (System.currentTimeMillis() - now);
                if (delta < bufferSize) {
                    try {
                        Thread.sleep(bufferSize - delta);
                    } catch (Exception ignored) { }
                    elapsedMillis += bufferSize;
                } else {
                    elapsedMillis += bufferSize;
                }
            }
            // Once the budget is spent, this bumps the counter and starts the game; any exception
            // from the start is swallowed and this thread ends.
            incrementActive();
            try {
                startGame();
            } catch (Exception ignored) { }
            return;
        }

        Thread.yield();
        while (keyHeld) {
            long start = System.currentTimeMillis();
            if (lastTickTime > 0L) {
                lastTickTime--;
            }
            input.update();
            repaint();
            serviceRepaints();
            // Yields until at least 80 ms have passed since the tick began, which keeps the main
            // loop at about 12 ticks per second at most.
            while (System.currentTimeMillis() - start < 80L) {
                Thread.yield();
            }
            animTick++;
        }
        // Reached only after keyHeld turns false, so leaving the loop always closes the
        // application.
        MainMidlet.mid.destroyApp(true);
    }

    /**
     * Restarts the one-second idle window and also sends the skill popup back to its layout step.
     */
    public final void resetIdle() {
        animTimer = 0;
        idleStart = currentMillis();
    }

    public final boolean idleExpired() {
        return currentMillis() - idleStart > 1000L;
    }

    /**
     * Called every frame with the same arguments. The first call does the layout, which fills
     * candidateList, skillUnlocks, popupHeight and popupY. Later calls draw from those fields, so
     * changing the skill needs a reset of animTimer first. A skillId of -100 draws nothing.
     */
    private void drawSkillPopup(int skillId, int px, int py, int extra, boolean showDetail) {
        final int boxWidth = 120;

        if (skillId == -100) {
            return;
        }

        switch (animTimer) {
            case 0:
                popupY = py;
                confirmed = false;
                // Detailed layout applies only to ids 0 to 200 when showDetail is set; any other
                // case becomes a single text box.
                if (showDetail && skillId >= 0 && skillId <= 200) {
                    if (faceMiniImage == null) {
                        faceMiniImage = Util.loadImage("/face/face_mini.png");
                    }
                    if (panelImage == null) {
                        panelImage = Util.loadImage("/UI/ui_4.png");
                    }
                    candidateList = new CommandList();
                    // Keeps only the listed items that itemTable accepts for this skill; they are
                    // drawn later as one row of icons.
                    for (int i = 0; i < actionList.size(); i++) {
                        if (itemTable.accepts(skillId, (Item) actionList.get(i))) {
                            candidateList.add((Item) actionList.get(i));
                        }
                    }
                    if (skillId <= 200 && skillId >= 100) {
                        skillUnlocks = itemTable.getSkillUnlocks(skillId);
                    }
                    // Height is the face image plus three text rows plus 14 px of padding.
                    // Example: a face 20 px high and rows 10 px high give 64; a skill count above
                    // 1 adds 10, and more than two nonzero unlocks add 15, giving 89.
                    popupHeight = faceMiniImage.getHeight() + layoutTable[arrowLayoutIndex][3] * 3 + 14;
                    if (itemTable.getSkillCount(skillId) > 1) {
                        popupHeight += layoutTable[arrowLayoutIndex][3];
                    }
                    if (skillId == 137) {
                        popupHeight += 6;
                    }
                    int count = 0;
                    for (int i = 0; i < skillUnlocks.length; i++) {
                        if (skillUnlocks[i] != 0) {
                            count++;
                        }
                    }
                    if (count > 2) {
                        popupHeight += layoutTable[arrowLayoutIndex][3] + 5;
                    }
                } else {
                    // A large temporary height gives the text box an unbounded area to lay out in;
                    // the real height is then taken from the laid-out text plus 6 px.
                    popupHeight = 1000;
                    String text;
                    if (skillId >= 100 && skillId <= 200) {
                        text = itemTable.getName(skillId);
                    } else if (skillId >= 0 && skillId <= 99) {
                        text = nameTable.getDescription(skillId);
                    } else {
                        // Fallback text for ids outside both known ranges.
                        text = "无";
                    }
                    textBox = new TextBox(font.getHeight());
                    textBox.setWrap(false);
                    textBox.setText(text);
                    textBox.layout(font, 1, 116, popupHeight - 4);
                    popupHeight = textBox.getTextHeight() + 6;
                }
                // For lower rows in these states, the popup is moved up by its own height plus one
                // text line so that it opens above the anchor.
                if (selectedRow >= 3 && (nextState == 19 || nextState == 11 || hasSpecialItem)) {
                    popupY -= popupHeight + font.getHeight();
                }
                animTimer++;
                break;
            case 1:
                // Step 1 only marks the popup as confirmed and waits one frame before drawing
                // starts.
                confirmed = true;
                animTimer++;
                break;
            case 2:
                // Step 2 redraws every frame and never advances by itself; it stays here until
                // animTimer is reset from outside.
                confirmed = true;
                if (showDetail && skillId >= 0 && skillId <= 200) {
                    drawPanel(px, popupY, boxWidth, popupHeight);
                    // Draw equipment icons inside popup
                    for (int i = 0; i < candidateList.size(); i++) {
                        // Icons are spaced horizontally by the width held in slotLayoutData[0][2].
                        drawItemIcon(((Item) candidateList.get(i)).id, 2, px + 6 + i * slotLayoutData[0][2], popupY + 1, true);
                    }
                    screenGraphics.setColor(0xFFC56B);
                    // Clipping to the popup keeps the separator line, the icons and the number
                    // from being drawn outside the panel.
                    screenGraphics.setClip(px, popupY, boxWidth, popupHeight);
                    screenGraphics.drawLine(px + 2, popupY + 25, px + boxWidth - 3, popupY + 25);
                    Util.drawRegion(screenGraphics, uiSheet, px + 6, popupY + slotLayoutData[0][3] + 6, layoutTable[arrowLayoutIndex]);
                    drawNumberRight(itemTable.getIconIndex(skillId), screenGraphics,
                            px + 6 + layoutTable[arrowLayoutIndex][2] + 7,
                            popupY + slotLayoutData[0][2] + 6 + (layoutTable[arrowLayoutIndex][3] - panelImage.getHeight() / 2) / 2,
                            0, 4);
                    int idx = 0;
                    // The position in skillUnlocks selects which icon to draw, from the UI sheet
                    // for 0 and 1 and from the background sheet for 2 to 4. Only nonzero entries
                    // use up an iconPositions pair, so zero entries leave no gap.
                    for (int i = 0; i < skillUnlocks.length; i++) {
                        if (skillUnlocks[i] != 0) {
                            switch (i) {
                                case 0:
                                    Util.drawRegion(screenGraphics, uiSheet,
                                            px + iconPositions[idx][0], popupY + iconPositions[idx][1],
                                            layoutTable[firstIconIndex]);
                                    drawCounter(skillUnlocks[i], px + iconPositions[idx + 1][0],
                                            popupY + iconPositions[idx + 1][1], 4);
                                    break;
                                case 1:
                                    Util.drawRegion(screenGraphics, uiSheet,
                                            px + iconPositions[idx][0], popupY + iconPositions[idx][1],
                                            layoutTable[frameIdxB]);
                                    drawCounter(skillUnlocks[i], px + iconPositions[idx + 1][0],
                                            popupY + iconPositions[idx + 1][1], 4);
                                    break;
                                case 2:
                                    Util.drawRegion(screenGraphics, backgroundImage2,
                                            px + iconPositions[idx][0], popupY + iconPositions[idx][1],
                                            buttonRects[thirdIconIndex]);
                                    drawCounter(skillUnlocks[i], px + iconPositions[idx + 1][0],
                                            popupY + iconPositions[idx + 1][1], 4);
                                    break;
                                case 3:
                                    Util.drawRegion(screenGraphics, backgroundImage2,
                                            px + iconPositions[idx][0], popupY + iconPositions[idx][1],
                                            buttonRects[fourthIconIndex]);
                                    drawCounter(skillUnlocks[i], px + iconPositions[idx + 1][0],
                                            popupY + iconPositions[idx + 1][1], 4);
                                    break;
                                case 4:
                                    Util.drawRegion(screenGraphics, backgroundImage2,
                                            px + iconPositions[idx][0], popupY + iconPositions[idx][1],
                                            buttonRects[fifthIconIndex]);
                                    drawCounter(skillUnlocks[i], px + iconPositions[idx + 1][0],
                                            popupY + iconPositions[idx + 1][1], 4);
                                    break;
                                default:
                                    break;
                            }
                            // Each drawn unlock uses two position entries, one for the icon and
                            // one for the counter.
                            idx += 2;
                        }
                    }
                    if (itemTable.getSkillCount(skillId) > 1) {
                        // Both skill labels sit on the last line of the panel, one font height
                        // plus 2 px above its bottom edge.
                        drawLabel(0x92725A,
                                "技能:" + itemNames.getName(itemTable.getSkillCount(skillId)),
                                px + 6, popupY + popupHeight - (font.getHeight() + 2));
                    }
                    if (skillId == 137) {
                        drawLabel(0x92725A, "技能:自动恢复", px + 6, popupY + popupHeight - (font.getHeight() + 2));
                    }
                } else {
                    drawPanel(px, popupY, boxWidth, popupHeight);
                    textBox.setWrap(false);
                    // The non-detail popup draws only the text laid out in step 0, inset 2 px
                    // inside the panel.
                    drawCachedText(textBox, 1, px + 2, popupY + 2, 1, 0xB60000);
                }
                return;
            case 3:
                animTimer = 0;
                return;
        }
    }

    /**
     * Draws one loading frame, either as a bar with a moving sprite or as a centred text page,
     * depending on keepScene.
     */
    private void drawLoading() {
        if (!keepScene) {
            // Assets are loaded while progress is 0 or 1, which covers the first frames of a new
            // load.
            if (loadProgress <= 1) {
                arrowImage = Util.loadImage("/title/title_side.png");
                cacheImageD = Util.loadImage("/title/title_title.png");
                cacheImageE = Util.loadImage("/title/loading_font.png");
                loadAnim = new Sprite(new GameContext("/hero/chr_map_nezha.j10"));
                loadAnim.changeSequence(15, (byte) 0);
            }
            clipScreen();
            screenGraphics.setColor(0x000);
            screenGraphics.fillRect(0, 0, 176, 220);
            // Percentage to pixels across the 176-px width. Example: 50% gives 88 px; with a 16-px
            // tile that is 5 whole tiles plus an 8-px partial tile drawn through drawImageRegion.
            int progress = (loadProgress * 176) / 100;
            int barHeight = cacheImageE.getHeight();
            int barWidth = cacheImageE.getWidth();
            int offsetY = 220 - (barHeight << 1);
            int full = progress / barWidth;
            for (int i = 0; i < full; i++) {
                Util.drawImage(screenGraphics, cacheImageE, i * barWidth, offsetY);
            }
            if (progress % barWidth != 0) {
                Util.drawImageRegion(screenGraphics, cacheImageE, full * barWidth, offsetY,
                        0, 0, progress % barWidth, cacheImageE.getHeight());
            }
            // The sprite's x equals the progress in pixels, so it moves along with the front of
            // the bar.
            loadAnim.drawAt(screenGraphics, progress, offsetY + loadAnim.getDelay(loadAnim.getSequence()));
            loadAnim.advance();
        } else {
            // textReady makes sure the text is loaded and laid out only once per load; the page is
            // then centred vertically using the measured height.
            if (!textReady) {
                textReady = true;
                textBox.loadText("/script/word.txt", 7, Integer.toString(loadedCount));
                textBox.layout(font, 4, 166, 220);
                textBox.setWrap(false);
                textHeight = textBox.getTextHeight();
            }
            clipScreen();
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 220);
            drawCachedText(textBox, 1, 0, (220 - textHeight) / 2, 4, 0x00FFFFFF);
        }
        // At 100% the loading images are released and both flags are cleared, so the next load
        // starts from a clean state.
        if (loadProgress >= 100) {
            cacheImageE = null;
            arrowImage = null;
            loadAnim = null;
            cacheImageD = null;
            keepScene = false;
            textReady = false;
        }
    }

    /**
     * Loads the title screen images, resets the option bar's animation to its start, and starts
     * the first music track on loop.
     */
    private void loadTitleImages() {
        cacheImageB = Util.loadImage("/title/title_gts.png");
        bgImage = Util.loadImage("/title/title_bg.png");
        barImage = Util.loadImage("/title/title_option.png");
        cacheImageD = Util.loadImage("/title/title_title.png");
        cursorImage2 = Util.loadImage("/title/title_reel.png");
        arrowImage2 = Util.loadImage("/title/title_arrow.png");
        arrowImage = Util.loadImage("/title/title_side.png");
        // slideY places the reel image above the four stacked wheel rows, which are each half the
        // side image's height apart, plus 5 px.
        slideY = 220 - (arrowImage.getHeight() << 2) - cursorImage2.getHeight() + 5;
        animPhase2 = 0;
        scrollX = 0;
        playMusic(GameConfig.musicPaths[0], true);
        updateMusic();
        lastSel = -1;
        prevSel = -1;
    }

    /**
     * The logo is centred horizontally and placed three side-image heights above the bottom edge,
     * plus 5 px.
     */
    private void drawTitleBackground() {
        Util.drawImage(screenGraphics, bgImage, 0, (220 - bgImage.getHeight()) / 2);
        drawTitleWheel(3);
        Util.drawImage(screenGraphics, cacheImageB, (176 - cacheImageB.getWidth()) / 2,
                220 - arrowImage.getHeight() * 3 + 5);
    }

    /**
     * Draws four strips stacked from the bottom edge upward and four mirrored strips from the top
     * edge, flipped by 180. wheelTick advances once per call, so rows move at a quarter, a half,
     * three quarters and a whole pixel per frame, wrapping every 40 px. Rows 0 and 2 scroll in the
     * opposite direction because their offset is 40 minus the value.
     */
    private void drawTitleWheel(int param) {
        if (arrowImage == null) {
            arrowImage = Util.loadImage("/title/title_side.png");
        }
        wheelTick++;
        drawWheelRow(220 - arrowImage.getHeight() * 5 / 2, 40 - wheelTick / 4 % 40, 216, 0, false);
        drawWheelRow(220 - (arrowImage.getHeight() << 1), (wheelTick / 2 % 40), 216, 1, false);
        drawWheelRow(220 - arrowImage.getHeight() * 3 / 2, 40 - wheelTick * 3 / 4 % 40, 216, 2, false);
        drawWheelRow(220 - arrowImage.getHeight(), (wheelTick % 40), 216, 3, false);
        drawWheelRow(arrowImage.getHeight() * 3 / 2, 40 - wheelTick / 4 % 40, 216, 0, true);
        drawWheelRow(arrowImage.getHeight(), (wheelTick / 2 % 40), 216, 1, true);
        drawWheelRow(arrowImage.getHeight() / 2, 40 - wheelTick * 3 / 4 % 40, 216, 2, true);
        drawWheelRow(0, (wheelTick % 40), 216, 3, true);
    }

    /**
     * Fills one strip with 40x22 cells taken from column row*40 of the side image, using a step of
     * a quarter of the image width. Example: with a step of 40 it draws cells 0 to 5, starting at
     * x = -offset, which covers the screen for any offset from 0 to 39.
     */
    private void drawWheelRow(int y, int offset, int width, int row, boolean flip) {
        int step = arrowImage.getWidth() / 4;
        for (int i = 0; i <= 216 / step; i++) {
            drawRotatedImage(arrowImage, row * 40, 0, 40, 22, i * step - offset, y, flip ? 180 : 0);
        }
    }

    private void handleMenuInput() {
        // While a dialog opened from this menu is active, the title menu ignores all input.
        if (dialogActive) {
            return;
        }
        // Phase 0 waits, once scrollX has moved, for a single confirming key and then enters the
        // option-bar phase.
        if (animPhase2 == 0 && scrollX >= 1) {
            if (input.isPressed(32)) {
                animPhase2++;
                input.reset();
            }
            return;
        }
        // Input is accepted only after menuScrollTarget has passed the width of the current bar
        // frame, so key presses are ignored while the bar is still moving.
        if (animPhase2 == 1 && menuScrollTarget > barFrames[barIndex][2]) {
            if (input.isPressed(16) || input.isPressed(32768)) {
                // Moving left wraps from the first option to the last; moving right wraps from the
                // last to the first. Both set the scroll target to twice the reel width.
                barIndex = barIndex - 1 < 0 ? menuItems2.length - 1 : barIndex - 1;
                menuScrollTarget = 2 * cursorImage2.getWidth();
                input.reset();
                return;
            }
            if (input.isPressed(64) || input.isPressed(65536)) {
                barIndex = barIndex + 1 >= menuItems2.length ? 0 : barIndex + 1;
                menuScrollTarget = 2 * cursorImage2.getWidth();
                input.reset();
                return;
            }
            if (input.isPressed(32) || input.isPressed(262144) || input.isPressed(4096)) {
                // Actions are chosen through menuItems2, so the bar positions can be mapped to any
                // order of actions.
                switch (menuItems2[barIndex]) {
                    case 0:
                        // Releases the title images, switches to state 1, and records baseTime for
                        // the load that follows.
                        bgImage = null;
                        cacheImageB = null;
                        barImage = null;
                        arrowImage2 = null;
                        arrowImage = null;
                        cursorImage2 = null;
                        barIndex = 0;
                        scrollX = 0;
                        nextState = 1;
                        loadingFlag = true;
                        cacheImageD = null;
                        baseTime = currentMillis();
                        bgImage = null;
                        cacheImageB = null;
                        break;
                    case 1:
                        uiSheet = Util.loadImage("/UI/ui_2.png");
                        faceMiniImage = Util.loadImage("/face/face_mini.png");
                        // Loads each of the loadCount records with loadingFlag set, and clears the
                        // flag when all are done.
                        for (int i = 0; i < loadCount; i++) {
                            try {
                                loadingFlag = true;
                                // Keeps the IOException handler reachable
                                if (false) {
                                    throw (IOException) null;
                                }
                                loadRecord(i);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        loadingFlag = false;
                        loadImages();
                        gameMode = 1;
                        selectedIndex = 0;
                        // Setting dialogActive blocks this handler until something else clears it.
                        dialogActive = true;
                        chooserShown = false;
                        backgroundLoaded = false;
                        // The background is shifted by half of scrollX but is limited so that its
                        // right edge never goes past the screen. Example: a 300-px image with
                        // scrollX 400 gives min(200, 124) = 124.
                        Util.drawImageRegion(screenGraphics, bgImage, 0, (220 - bgImage.getHeight()) / 2,
                                scrollX / 2 < bgImage.getWidth() - 176 ? scrollX / 2 : bgImage.getWidth() - 176,
                                0, 176, bgImage.getHeight());
                        drawTitleWheel(3);
                        break;
                    case 2:
                        try {
                            MainMidlet.mid.platformRequest(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        nextState = 23;
                        Util.drawImageRegion(screenGraphics, bgImage, 0, (220 - bgImage.getHeight()) / 2,
                                scrollX / 2 < bgImage.getWidth() - 176 ? scrollX / 2 : bgImage.getWidth() - 176,
                                0, 176, bgImage.getHeight());
                        drawTitleWheel(3);
                        break;
                    case 4:
                        nextState = 4;
                        textBox.clear();
                        textBox.loadText("/script/word.txt", 0);
                        textBox.layout(font, 1, 102, 10000);
                        textBox.setWrap(false);
                        helpScroll = 0;
                        // Number of 3-px-spaced text lines that fit in 145 px; a 12-px font gives
                        // 9, and helpTotal is used as the limit for scrolling.
                        helpLines = 145 / (font.getHeight() + 3);
                        helpTotal = textBox.getLineCount();
                        helpTitle = "帮助";
                        break;
                    case 5:
                        nextState = 5;
                        textBox.clear();
                        textBox.loadText("/script/word.txt", 1);
                        textBox.layout(font, 4, 102, 10000);
                        textBox.setWrap(false);
                        helpScroll = 0;
                        helpLines = 145 / (font.getHeight() + 3);
                        helpTotal = textBox.getLineCount();
                        helpTitle = "关于";
                        break;
                    case 6:
                        try {
                            MainMidlet.mid.platformRequest(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 7:
                        keyHeld = false;
                        break;
                }
                // Clearing input after an action makes each press act only once.
                input.reset();
            }
        }
    }

    /**
     * Loads the description for the selected entry into the shared textBox; entries 0 to 2 pass
     * 108 to 110 as the text parameter, and any other entry passes 0.
     */
    private void showOgDescription() {
        textBox.clear();
        int id = 0;
        switch (ogOrder[selectedOg]) {
            case 0: id = 108; break;
            case 1: id = 109; break;
            case 2: id = 110; break;
        }
        textBox.loadText("/script/word.txt", 3, id + "");
        textBox.layout(font, 1, 0, 20, 156, 180);
    }

    /**
     * Lists all entries or shows one in detail, and handles that mode's keys in the same frame.
     * Sizes come from the first image, so all three are laid out as the same size.
     */
    private void drawOgScreen() {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 220);
        if (ogImages == null) {
            ogImages = new Image[3];
            ogImages[0] = Util.loadImage("/og_1.png");
            ogImages[1] = Util.loadImage("/og_2.png");
            ogImages[2] = Util.loadImage("/og_3.png");
        }
        int imgW = ogImages[0].getWidth();
        int imgH = ogImages[0].getHeight();
        int x = (176 - imgW) / 2;
        // Detail mode is used when the player picked an entry or when there is only one entry to
        // show.
        if (ogDetailShown || ogOrder.length == 1) {
            Util.drawImage(screenGraphics, ogImages[ogOrder[selectedOg]], x, 20);
            screenGraphics.setClip(0, 0, 176, 220);
            textBox.draw(screenGraphics, 1, 10, 20 + imgH + 10);
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(0xFFFFFF);
            Util.drawText(screenGraphics, "返回", 171, 215, 40);
            Util.drawText(screenGraphics, "免费下载", 5, 215, 36);
            if (ogOrder.length > 1) {
                Util.drawText(screenGraphics, "下一页", 93, 215, 33);
            }
            if (input.isPressed(393504)) {
                // Pre-increment followed by the check wraps the selection from the last entry back
                // to 0, and the new entry's description is reloaded.
                selectedOg = ++selectedOg > ogOrder.length - 1 ? 0 : selectedOg;
                showOgDescription();
            } else if (input.isPressed(8192)) {
                ogDetailShown = false;
                // With only one entry there is no list to go back to, so this key leaves the
                // screen for state 2 and frees the images to be reloaded later.
                if (ogOrder.length == 1) {
                    input.reset();
                    nextState = 2;
                    ogImages = null;
                    return;
                }
            } else if (input.isPressed(4096)) {
                try {
                    MainMidlet.mid.platformRequest(platformUrls[ogOrder[selectedOg]]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Centres the column of images with 10-px gaps. Example: 3 images 50 px high take 170
            // px, so startY is 25.
            int startY = (220 - (ogOrder.length * imgH + (ogOrder.length - 1) * 10)) / 2;
            for (int i = 0; i < ogOrder.length; i++) {
                if (selectedOg == i) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(0x71FEBD);
                    // The selected entry gets a 3-px highlight border drawn behind its image.
                    screenGraphics.fillRect(x - 3, startY + i * (imgH + 10) - 3, imgW + 6, imgH + 6);
                }
                Util.drawImage(screenGraphics, ogImages[ogOrder[i]], x, startY + i * (imgH + 10));
            }
            drawNextButton(screenGraphics, 161, 205);
            drawBackButton(screenGraphics, 2, 205);
            if (input.isPressed(4) || input.isPressed(16384)) {
                // Moves the selection up or down with wrap-around; the combined key mask opens
                // detail mode and reloads the text before showing it.
                selectedOg = --selectedOg < 0 ? ogOrder.length - 1 : selectedOg;
            } else if (input.isPressed(256) || input.isPressed(131072)) {
                selectedOg = ++selectedOg > ogOrder.length - 1 ? 0 : selectedOg;
            } else if (input.isPressed(4128)) {
                showOgDescription();
                ogDetailShown = true;
            } else if (input.isPressed(8192)) {
                input.reset();
                nextState = 2;
                ogImages = null;
                return;
            }
        }
    }

    /**
     * Draws the text eight times, offset by one pixel in every direction including the diagonals,
     * to form the outline, then draws the fill colour on top; the clip is reset to the full screen
     * first.
     */
    public static void drawOutlinedText(String text, int x, int y, int anchor, int outlineColor, int fillColor) {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(outlineColor);
        screenGraphics.drawString(text, x - 1, y, anchor);
        screenGraphics.drawString(text, x + 1, y, anchor);
        screenGraphics.drawString(text, x, y - 1, anchor);
        screenGraphics.drawString(text, x, y + 1, anchor);
        screenGraphics.drawString(text, x - 1, y + 1, anchor);
        screenGraphics.drawString(text, x - 1, y - 1, anchor);
        screenGraphics.drawString(text, x + 1, y - 1, anchor);
        screenGraphics.drawString(text, x + 1, y + 1, anchor);
        screenGraphics.setColor(fillColor);
        screenGraphics.drawString(text, x, y, anchor);
    }

    /**
     * Shares the lazily loaded button sheet with drawNextButton; this button is the 17x14 region
     * at the sheet's origin.
     */
    private void drawBackButton(Graphics g, int x, int y) {
        if (buttonSheet == null) {
            buttonSheet = Util.loadImage("/title_button2.png");
        }
        Util.drawImageRegion(g, buttonSheet, x, y, 0, 0, 17, 14);
    }

    /**
     * The next button is the 12x14 region starting 18 px into the same sheet.
     */
    private void drawNextButton(Graphics g, int x, int y) {
        if (buttonSheet == null) {
            buttonSheet = Util.loadImage("/title_button2.png");
        }
        Util.drawImageRegion(g, buttonSheet, x, y, 18, 0, 12, 14);
    }

    /**
     * rect holds the source x, y, width and height within img; the last argument is passed through
     * unchanged to drawRotatedImage.
     */
    private static void drawRectImage(Image img, short[] rect, int x, int y, int anchor) {
        drawRotatedImage(img, rect[0], rect[1], rect[2], rect[3], x, y, anchor);
    }
}
