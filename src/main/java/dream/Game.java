/*
 * Game is the main full-screen canvas and the body of the game thread, and most of its state lives
 * in static fields that other classes read. The static initializer fills fixed sprite-sheet layout
 * tables, sets the record-store and billing tables, and reads a raw byte block from the jar. The
 * constructor builds the per-instance frame tables, shows the canvas, reads the MIDlet's
 * application properties, sets up charging, sizes the overwrite-confirmation dialog, starts music
 * and then starts the thread. handleMainInput and closeDialog switch the display away from and
 * back to the canvas, and hideNotify pauses audio and input when the canvas is hidden.
 */
package dream;

import com.nokia.mid.ui.DirectGraphics;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import unnamed.ScriptData;
import unnamed.Actor2;
import unnamed.PngResource;
import unnamed.BattleContext;
import unnamed.Sprite;
import unnamed.CommandList;
import unnamed.Deck;
import unnamed.ActionHandler;
import unnamed.KeyInput;
import unnamed.SmsSender;
import unnamed.ScenePanel;
import unnamed.SpriteRenderer;
import unnamed.ScriptRunner;
import unnamed.MapScene;
import unnamed.ScriptTable;
import unnamed.ProgressManager;
import unnamed.TextBox;

/**
 * Runnable is implemented so that the constructor can hand this same object to a new Thread once
 * all fields and subsystems are ready.
 */
public final class Game extends Canvas implements Runnable
{
    /**
     * These three static flags begin false in the static initializer and are shared by every Game
     * instance.
     */
    public static boolean isRunning;
    public static boolean isBusy2;
    public static boolean loaded;
    public static int[] valueTableA;
    public static int[] valueTableB;
    private boolean keyHeld;
    /**
     * The guard for closeDialog: only while this is true does closeDialog make the canvas the
     * current Displayable again.
     */
    private boolean dialogOpen;
    private boolean dirty;
    private long lastTickTime;
    public static Graphics screenGraphics;
    private static DirectGraphics directGraphics;
    public static Font font;
    private static String recordStoreName;
    private static String baseUrl;
    public int selectedIndex;
    private int selectedRow;
    private int focusedButton;
    private int cursorIndex;
    public int pendingAction;
    public int lastInput;
    public int menuState;
    private Image[] frameImages;
    public Image backgroundImage;
    public static Image backgroundImage2;
    public static Image arrowIcon;
    private Image panelImage;
    private Image overlayImage;
    public int anchorY;
    private Image mapBgImage;
    private Image iconSheet;
    private Image dotImage;
    private Image backImage;
    private Image frameImage;
    private Image cursorImage;
    private short[] nodeCoords;
    private int[] numberGlyphs;
    private int[] heights;
    private short[][] iconFrames;
    private short[][] nodeSizes;
    private short[][] lineFrames;
    private short[][] tileMap;
    public boolean[] flags;
    /**
     * Holds 21 rows of four shorts. The int constants assigned next to it in the static block
     * (cellWidth through footerIconIndex) have values from 0 to 20, so all of them fall inside
     * this table.
     */
    private static short[][] buttonRects;
    private static int cellWidth;
    private static int cellHeight;
    public static int closeIconIndex;
    public static int buyIconIndex;
    private static int attackIcon;
    private static int cellSize;
    private static int cellSize2;
    private static int footRect;
    private static int frameRate;
    private static int rightArrowFrame;
    private static int footerIconIndex;
    public static Image uiSheet;
    /**
     * Holds 43 rows of four shorts. Row 0's third and fourth values (14 and 14) feed the
     * dialog-size arithmetic, and the int constants frameIndex through arrowLayoutIndex (4 to 42)
     * all fall inside it.
     */
    public static short[][] layoutTable;
    public static int introY;
    public static int frameIndex;
    public static int frameIndex2;
    private static int bodyRect;
    private static int frameIdxB;
    public static int boxIndex;
    public static int rowIndexB;
    public static int barRect;
    public static int itemRow;
    public static int arrowLayoutIndex;
    public static int boxHeight;
    public static int dialogHeight2;
    public static Sprite arrowCursor;
    public static Image mapShadowImage;
    private static PngResource imageLoader;
    private static int[] menuItems;
    private static Image faceBigImage;
    public static short[][] bpData;
    public static Image faceMiniImage;
    private static short[][] slotLayoutData;
    public static boolean inputLocked;
    public static boolean inTransition;
    private boolean actionPending;
    private boolean confirmed;
    private int listIndex;
    /**
     * Assigned 3 in the static block, and that value sizes arrowEnabled and frameStamps. Those
     * arrays keep their length even if this field changes later.
     */
    private static int timerCount;
    private static boolean[] buttonEnabled;
    private static boolean[] arrowEnabled;
    private static int sliceCount;
    private static int[] frameStamps;
    public static short[] heroData;
    public static short[] enemyData;
    public static int[] cameraPos;
    private static String[][] monsterTable;
    public static int[][] colorTable;
    private static String[] itemNames2;
    public static String[] mapDescriptions;
    public static String[] heroDescriptions;
    public static String[] enemyDescriptions;
    private static String[] headDescriptions;
    private static short[][] bpTable;
    private CommandList actionList;
    private CommandList monsterList;
    public CommandList actorList;
    public CommandList actors;
    public short[] bossData;
    public String bossPath;
    public String bossDesc;
    private Sprite animator;
    public static CommandList bagList;
    private int scrollBase;
    private int cardCount;
    public boolean[] flagArray;
    public static ScriptTable nameTable;
    public static Deck itemTable;
    public static ScriptData itemNames;
    public static CommandList allTabs;
    public static CommandList bonusList;
    public CommandList currentList;
    private CommandList candidateList;
    public BattleContext player;
    public Actor2 cursor;
    public static String playerName;
    public static boolean hardMode;
    /**
     * Assigned 3 in the static block. It sizes recordCounts (3 by 5), recordPresent and recordIds,
     * and it bounds the loadRecord loop in initActors.
     */
    private static int loadCount;
    private static boolean loadingFlag;
    private static long baseTime;
    private static long[] heroTimes;
    private static int[][] recordCounts;
    private static boolean[] recordPresent;
    private static int[] recordIds;
    public String nameLine1;
    public String currentLevel;
    private int lastSel;
    private int prevSel;
    private boolean savedFlag;
    private int tier1Limit;
    private int tier1Range;
    private int tier2Limit;
    private int skipCount;
    private int tier2Range;
    private int tier3Limit;
    private int tier3Range;
    private int tier4Range;
    private static boolean hitFlag;
    public static MapScene gameData;
    public static String mapPath;
    public static KeyInput input;
    public static boolean menuLocked;
    public static TextBox textBox;
    private static TextBox firstLine;
    public static TextBox hudPanel;
    public static String fontTitle;
    private static String playerName2;
    private static String startScreen;
    private static String resumeScreen;
    private static boolean backgroundLoaded;
    private static boolean autoReturn;
    public static ProgressManager progressManager;
    public static ActionHandler dataManager;
    public static ScriptRunner dialogBox;
    public static ScenePanel messageBox;
    public static int sceneState;
    public static int lastIndex;
    private static int fadeStep;
    private static int fadeAlpha;
    private byte scrollDirection;
    private byte logoDivisor;
    private byte stepSize;
    private static int defaultScreen;
    private static int colorTitle;
    private static int colorHot;
    private static int colorGlow;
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
    private int barTicks;
    public static boolean skipTransition;
    public static int sceneStep;
    public static boolean gameOverFlag;
    private short[][] buttonFrames;
    private int iconIndex;
    private int activeIcon;
    private int normalFrame;
    private int pressedFrame;
    private int iconFrameA;
    private int hoverFrame;
    private int disabledFrame;
    private int warnIconFrame;
    private boolean isVibrateOn;
    private boolean isLoadingScreen;
    private boolean autoMove;
    private String currentTrack;
    private String pendingMusic;
    private Player player2;
    public static boolean hidden;
    private int animTick;
    private long idleStart;
    public boolean hasList;
    private int animTimer;
    private int popupHeight;
    private int popupY;
    private int[][] iconPositions;
    public boolean keepScene;
    public int loadedCount;
    private boolean inputOpen;
    private int inputTicks;
    private Image cacheImageE;
    private Sprite effectAnimator;
    private int slideY;
    private int menuScrollTarget;
    private int[] slideOffsets;
    private Image[] ogImages;
    private int selectedOg;
    private boolean ogDetailShown;
    private int[] ogOrder;
    private byte endStep;
    private String helpTitle;
    private Image buttonSheet;
    public boolean hasPending;
    private int animPhase;
    private int animStep;
    private int selectedNode;
    private boolean lineReversed;
    private int animLength;
    public boolean waitingForDialog;
    private byte cooldown;
    private boolean eventPending;
    private boolean chooserShown;
    private boolean dialogActive;
    public boolean hasSpecialItem;
    public boolean inTrade;
    public int nextSubMode;
    private Image heroSprite;
    public SpriteRenderer assets;
    private boolean isFirstLoad;
    public boolean isDirectMode;
    private int[] heroIds;
    private int[] monsterIds;
    private CommandList heroParty;
    private boolean hasHeroOnMap;
    public boolean redrawNeeded;
    private int pageStep;
    private int visibleRows;
    public int scrollTarget;
    private boolean closeRequested;
    private static int tweenStep;
    private static int tweenLeft;
    private static int tweenTop;
    private static int tweenRight;
    private static int tweenBottom;
    private boolean busy;
    private int fadeTimer;
    private int idleTicks;
    private int slideOffset;
    private boolean isHudDirty;
    private int barHeight;
    private int barPos;
    private int barSteps;
    private int barStep;
    private int barPhase;
    private int[] pendingValues;
    private int[] skillUnlocks;
    private int nextScreen;
    public boolean needsRedraw;
    private int animPhase3;
    public boolean[] enabledOptions;
    private int pendingTimer;
    private int quantity;
    public int scrollIndex;
    private int itemIndex;
    private boolean canAfford;
    private boolean quantityMode;
    private int cursorSave;
    private int lastVisibleRow;
    private int pageSize;
    private int rowCount2;
    private int animState;
    public int dialogSize;
    private int animTimer2;
    private String dialogTitle;
    private int dialogWidth;
    private int dialogHeight;
    private int colorNormal;
    private int colorLine;
    private int colorLine2;
    private int colorText;
    private int colorBorder;
    public boolean exitRequested;
    private int turnCounter;
    private int buttonState;
    private int timeoutCounter;
    private String errorMessage;
    private boolean isBusy;
    public boolean hasPending2;
    private String[] previewLines;
    private String[] detailLines;
    public static String hostName;
    private static int gameMode;
    private boolean transitionFlag;
    public static int dialogStyle;
    private int helpScroll;
    private int helpLines;
    private int helpTotal;
    public static boolean musicDisabled;
    private static String[] platformUrls;
    private static String deviceCode;
    private static String gameCode;
    private static byte[][] byteTable;
    private static String[][] codeTable;
    public static int startIndex;
    private byte[][] byteRows;
    private static byte[] rawBytes;
    private String resourcePath;
    private String[][] detailTable;
    private int elapsed;
    private int totalLength;
    private int rowCount;
    private int colCount;
    private int cellWidth2;
    private int cellHeight2;
    private int direction;
    public boolean layoutReady;
    private int originX;
    private int reverse;
    private static String[] encodedStrings;
    /**
     * Allocated at 3213 bytes and filled from the /_bb resource at class-initialisation time,
     * before any constructor runs.
     */
    private static byte[] data;
    private int stringIndex = 0;
    private int bufferSize;
    private long endTime;
    private static long elapsedMillis;
    private static MIDlet midlet;
    private Image logoImage;
    private byte magic = 2;
    private final byte[] rc4State = new byte[256];
    private int drawCount;
    private int exitCode;
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int elapsedBase;
    private long byteCount;
    private int bufferLength;
    private byte[] blockBuffer;
    private int[] wordBuffer;
    private static int activeLevel;
    private static int checkValue0 = -1256792633;
    private static long checkValue1 = 162494330;
    private static int checkValue2 = -1882539868;
    private static long checkValue3 = -136150828;
    private static int checkValue4 = 1402502940;
    private static long checkValue5 = -270746416;
    private static int checkValue6 = -93731927;
    private static long expectedChecksumA = -531976851;
    private static int checkValue8 = 1319798952;
    private static long checkValue9 = -282501177;
    private static int checkValue10 = -1671684058;
    private static long checkValue11 = -1480140048;
    private static int checkValue12 = 299178279;
    private static long checkValue13 = -1671684058;
    private static int checkValue14 = -282501177;
    private static long expectedChecksumB = 19546;
    private static int checkValue16 = 19526;
    private static long checkValue17 = 183730398;
    private static int checkValue18 = -1938690742;
    private static long checkValue19 = 1333439271;

    static {
        // Arrays here are allocated before any table is built from them, so later entries such as
        // arrowEnabled and frameStamps can use the timerCount value assigned just above them.
        encodedStrings = new String[20];
        
        data = new byte[3213];
        activeLevel = 0;
        isRunning = false;
        isBusy2 = false;
        loaded = false;
        // Font.getFont(0, 0, 8) requests the system face, plain style and small size. Every text
        // measurement in the constructor uses this shared font.
        font = Font.getFont(0, 0, 8);
        // recordStoreName and baseUrl are separate storage names. baseUrl is the one passed to
        // initCharging by the constructor.
        recordStoreName = "apo_char_save";
        baseUrl = "apo_charge_save";
        // The index constants that follow (values 0 to 20) are plain ints rather than table
        // lookups, so adding or reordering rows here shifts what each of them refers to.
        buttonRects = new short[][]{{0, 70, 48, 22}, {0, 93, 48, 22}, {0, 116, 48, 22}, {50, 70, 48, 22}, {50, 93, 48, 22}, {50, 116, 48, 22}, {0, 35, 39, 34}, {40, 35, 39, 34}, {0, 0, 39, 34}, {40, 0, 39, 34}, {0, 163, 50, 12}, {0, 139, 49, 11}, {0, 176, 50, 12}, {0, 151, 49, 11}, {80, 13, 20, 12}, {80, 0, 20, 12}, {80, 26, 20, 12}, {83, 39, 17, 12}, {54, 175, 18, 12}, {73, 175, 18, 12}, {55, 162, 43, 12}};
        cellWidth = 0;
        cellHeight = 6;
        closeIconIndex = 10;
        buyIconIndex = 12;
        attackIcon = 15;
        cellSize = 14;
        cellSize2 = 16;
        footRect = 17;
        frameRate = 18;
        rightArrowFrame = 19;
        footerIconIndex = 20;
        // Row 16 (34, 12) is the one boxIndex points at. The constructor uses it to size the
        // confirmation dialog's buttons.
        layoutTable = new short[][]{{0, 0, 14, 14}, {0, 15, 14, 14}, {15, 0, 14, 14}, {15, 15, 14, 14}, {0, 30, 13, 13}, {0, 44, 13, 13}, {14, 30, 13, 13}, {14, 44, 13, 13}, {30, 0, 45, 12}, {30, 26, 45, 12}, {30, 13, 45, 12}, {76, 0, 45, 12}, {76, 26, 44, 12}, {76, 13, 45, 12}, {69, 84, 20, 12}, {90, 84, 20, 12}, {0, 72, 34, 12}, {70, 72, 33, 11}, {35, 72, 34, 12}, {0, 85, 33, 11}, {97, 39, 8, 8}, {28, 39, 6, 8}, {34, 39, 7, 8}, {41, 39, 8, 8}, {49, 39, 8, 8}, {57, 39, 8, 8}, {65, 39, 8, 8}, {73, 39, 8, 8}, {81, 39, 8, 8}, {89, 39, 8, 8}, {105, 39, 5, 8}, {89, 48, 7, 10}, {28, 48, 5, 10}, {33, 48, 7, 10}, {40, 48, 7, 10}, {47, 48, 7, 10}, {54, 48, 7, 10}, {61, 48, 7, 10}, {68, 48, 7, 10}, {75, 48, 7, 10}, {82, 48, 7, 10}, {96, 48, 5, 10}, {34, 84, 34, 12}};
        introY = 0;
        frameIndex = 4;
        frameIndex2 = 8;
        bodyRect = 14;
        frameIdxB = 15;
        boxIndex = 16;
        rowIndexB = 18;
        barRect = 20;
        itemRow = 31;
        arrowLayoutIndex = 42;
        boxHeight = 176;
        dialogHeight2 = 208;
        menuItems = new int[]{0, 1, 2};
        bpData = new short[][]{{0, 0, 42, 42}, {43, 0, 42, 42}, {86, 0, 42, 42}};
        slotLayoutData = new short[][]{{0, 0, 22, 22}, {22, 0, 22, 22}, {46, 0, 22, 22}, {70, 0, 18, 22}};
        timerCount = 3;
        buttonEnabled = new boolean[3];
        arrowEnabled = new boolean[timerCount];
        sliceCount = 2;
        frameStamps = new int[timerCount];
        playerName = "1";
        hardMode = true;
        loadCount = 3;
        heroTimes = new long[3];
        recordCounts = new int[loadCount][5];
        recordPresent = new boolean[loadCount];
        recordIds = new int[loadCount];
        menuLocked = false;
        fontTitle = "/gut/cp.dlg";
        playerName2 = "/spa/cp01.spa";
        startScreen = "/gut/35.gut";
        resumeScreen = "/gut/33.gut";
        sceneState = 0;
        lastIndex = 14;
        defaultScreen = 32356;
        colorTitle = 10354438;
        colorHot = 16731648;
        colorGlow = 16774656;
        hostName = "";
        // Computed from the layout table rather than written as a literal: 176 - 2 * 14 - 20 =
        // 128. This runs after layoutTable is assigned, so the line must stay below it.
        dialogStyle = 176 - 2 * layoutTable[0][3] - 20;
        musicDisabled = false;
        platformUrls = new String[3];
        String[] _platforms = new String[]{"T", "O", "M", "S", "I", "Z"};
        // Eleven rows of five bytes. byteTable and codeTable are handed together to initCharging
        // by the constructor.
        byteTable = new byte[][]{{5, 0, 20, 1, 2}, {1, -1, 20, 1, 9}, {1, -1, 20, 1, 13}, {1, -1, 20, 1, 14}, {4, 0, 20, 1, 6}, {1, -1, 20, 1, 17}, {1, -1, 20, 1, 11}, {1, -1, 20, 1, 17}, {2, -1, 20, 2, 1}, {1, -1, 60, 1, 17}, {1, -1, 20, 2, 17}};
        String[] _numbers = new String[]{"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19"};
        // Has fourteen rows: thirteen CHARGE pairs and one final CHECK pair.
        codeTable = new String[][]{{"CHARGE_POINT_ID", "CHARGE_CODE"}, {"CHARGE_POINT_ID", "CHARGE_CODE"}, {"CHARGE_POINT_ID", "CHARGE_CODE"}, {"CHARGE_POINT_ID", "CHARGE_CODE"}, {"CHARGE_POINT_ID", "CHARGE_CODE"}, {"CHARGE_POINT_ID", "CHARGE_CODE"}, {"CHARGE_POINT_ID", "CHARGE_CODE"}, {"CHARGE_POINT_ID", "CHARGE_CODE"}, {"CHARGE_POINT_ID", "CHARGE_CODE"}, {"CHARGE_POINT_ID", "CHARGE_CODE"}, {"CHARGE_POINT_ID", "CHARGE_CODE"}, {"CHARGE_POINT_ID", "CHARGE_CODE"}, {"CHARGE_POINT_ID", "CHARGE_CODE"}, {"CHECK_POINT_ID", "CHECK_CODE"}};
        startIndex = 0;
        Object obj = null;
        byte[] unusedBuffer = new byte[3213];
        // Raw data block shipped as the /_bb resource
        try {
            // "".getClass() is the String class, and the leading slash makes the path absolute
            // from the jar root. A missing resource or a read failure lands in the empty catch, so
            // class loading still completes.
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(data);
            in.close();
        }
        catch (Exception ex) {
        }
    }
    
    /**
     * Pairs with handleMainInput. repaint is requested on every call, even when no dialog was
     * open.
     */
    public final void closeDialog() {
        if (this.dialogOpen) {
            this.dialogOpen = false;
            // The Display is fetched through MainMidlet.mid, so that MIDlet must already be set
            // before this is called.
            Display.getDisplay(MainMidlet.mid).setCurrent(this);
        }
        this.repaint();
    }
    
    /**
     * Passing null to setCurrent requests that the application be put into the background, so
     * nothing of this canvas stays on screen.
     */
    public static void clearDisplay() {
        Display.getDisplay(MainMidlet.mid).setCurrent(null);
    }
    
    /**
     * Only marks a dialog as open and does not change the display. closeDialog later uses this
     * mark to restore the canvas.
     */
    public final void handleMainInput() {
        this.dialogOpen = true;
    }
    
    /**
     * Called by the platform when the canvas leaves the screen.
     */
    public final void hideNotify() {
        // activeLevel starts at 0, and nothing here sets it to 1. If something else does, the
        // first hide while it equals 1 only raises it to 2 and returns early, skipping the audio
        // stop and the input reset for that one notification.
        if (Game.activeLevel == 1) {
            ++Game.activeLevel;
            return;
        }
        if (this.player2 != null) {
            try {
                // A MediaException from stop is printed, and the method still goes on to reset
                // input and raise the hidden flag.
                this.player2.stop();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
        // Resetting input drops any key state held from before the hide, so keys are not read as
        // still pressed when the canvas returns.
        Game.input.reset();
        Game.hidden = true;
    }
    
    /**
     * Left empty, so playback is not restarted here when the canvas becomes visible again.
     * Game.hidden is also not cleared here.
     */
    public final void showNotify() {
    }
    
    /**
     * Precondition: actionList, bagList and bonusList must already be non-null. The player is
     * taken from index 0 of actionList, so that list should be empty on entry for 1001 to become
     * the player.
     */
    private void initActors() {
        // Creates the three party contexts 1001, 1002 and 1003, each with arguments (id, 0, 0, 3).
        // recalculateStats runs on each one before any other use.
        for (int i = 1001; i <= 1003; ++i) {
            final BattleContext battleContext;
            (battleContext = new BattleContext(i, 0, 0, 3)).recalculateStats();
            // Here only 1001 gets animation 2 and the selected flag. If the constructor also set
            // selected on another id, that context would join bagList as well.
            if (i == 1001) {
                battleContext.loadAnimation(2);
                battleContext.selected = true;
            }
            if (battleContext.selected) {
                Game.bagList.add(battleContext);
            }
            this.actionList.add(battleContext);
        }
        // With an empty list on entry, index 0 is context 1001, and its sprite becomes the
        // animator used for this canvas.
        this.player = (BattleContext)this.actionList.get(0);
        this.animator = this.player.sprite;
        this.actorList = new CommandList();
        // Seeds bonusList with the pair {-1, 0}.
        Game.bonusList.add(new int[] { -1, 0 });
        // Reads each of the loadCount (3) save slots in order. An IOException on one slot is
        // printed and the loop moves on to the next slot.
        for (int i = 0; i < Game.loadCount; ++i) {
            try {
                this.loadRecord(i);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * The panel must be bound to dialogBox before any script runs. dataManager is assigned inside
     * the same expression, just before it is registered, so both statics point at the same
     * ActionHandler.
     */
    private void initDialogs() {
        Game.dialogBox = new ScriptRunner();
        Game.messageBox = new ScenePanel(this);
        Game.dialogBox.setPanel(Game.messageBox);
        (Game.progressManager = new ProgressManager(3)).addHandler(Game.dataManager = new ActionHandler(this));
    }
    
    /**
     * Resolves a display string by id range. For ids 1001 to 1999, heroDescriptions is read as
     * rows of four strings, so id 1002 with column 1 gives index ((1002 - 1001) << 2) + 1 = 5.
     */
    public static String lookupText(int id, final int column) {
        if (id >= 1001 && id <= 1999) {
            return Game.heroDescriptions[(id - 1001 << 2) + column];
        }
        // Ids 0 to 999 are looked up by value, not by position. The loop scans rows of four for
        // one whose second field parses to the id, then returns that row's column entry.
        if (id >= 0 && id <= 999) {
            final String[] heroDescriptions = Game.heroDescriptions;
            final int key = id;
            int row = -1;
            for (int i = 0; i < Game.heroDescriptions.length / 4; ++i) {
                if (Integer.parseInt(Game.heroDescriptions[(i << 2) + 1]) == key) {
                    row = i;
                    break;
                }
            }
            // row is shifted left by two to turn a row number into the index of its first field,
            // matching the layout used by the 1001 to 1999 branch.
            id = row;
            id <<= 2;
            return heroDescriptions[id + column];
        }
        // Both enemy ranges scan enemyDescriptions as rows of three and return the third field of
        // the row whose first field parses to the id. column is not used in these branches.
        if (id >= 2000 && id <= 2999) {
            for (int i = 0; i < Game.enemyDescriptions.length / 3; ++i) {
                if (Integer.parseInt(Game.enemyDescriptions[i * 3]) == id) {
                    return Game.enemyDescriptions[i * 3 + 2];
                }
            }
        }
        else if (id >= 3001 && id < 3500) {
            for (int i = 0; i < Game.enemyDescriptions.length / 3; ++i) {
                if (Integer.parseInt(Game.enemyDescriptions[i * 3]) == id) {
                    return Game.enemyDescriptions[i * 3 + 2];
                }
            }
        }
        // Reached for ids such as 1000, 3000 or 3500 and above, for negative ids, and for enemy
        // ids that no row matches.
        return null;
    }
    
    /**
     * Scans headDescriptions as rows of three and returns the second field of the first row whose
     * first field equals the id. column is never read, and null comes back when no row matches.
     */
    public static String lookupLabel(final int id, final int column) {
        for (int i = 0; i < Game.headDescriptions.length / 3; ++i) {
            if (id == Integer.parseInt(Game.headDescriptions[i * 3])) {
                return Game.headDescriptions[i * 3 + 1];
            }
        }
        return null;
    }
    
    /**
     * Field tables are filled before setFullScreenMode, the Display switch and the thread start,
     * so the thread never sees them unset.
     */
    public Game() {
        this.keyHeld = true;
        this.dirty = false;
        this.anchorY = 3;
        // numberGlyphs and heights are both orderings of 0 to 6. They have seven entries, like the
        // rows of nodeSizes and lineFrames and the flags array, so their values can index any of
        // those.
        this.nodeCoords = new short[] { 69, 73, 8, 101, 124, 65, 12, 22, 101, 131, 126, 6, 54, 155 };
        this.numberGlyphs = new int[] { 5, 3, 2, 0, 1, 4, 6 };
        this.heights = new int[] { 1, 3, 6, 0, 4, 2, 5 };
        this.iconFrames = new short[][] { { 0, 0, 10, 17 }, { 0, 17, 9, 9 }, { 5, 26, 4, 4 }, { 0, 26, 5, 5 }, { 10, 0, 15, 15 }, { 10, 16, 15, 15 }, { 0, 31, 24, 18 }, { 0, 49, 22, 21 } };
        this.nodeSizes = new short[][] { { 0, 0, 41, 39 }, { 42, 0, 38, 43 }, { 81, 0, 39, 38 }, { 122, 0, 49, 39 }, { 172, 0, 40, 46 }, { 213, 0, 43, 40 }, { 257, 0, 38, 45 } };
        this.lineFrames = new short[][] { { 383, 0, 61, 16 }, { 80, 0, 80, 16 }, { 220, 0, 42, 16 }, { 322, 0, 61, 16 }, { 160, 0, 60, 16 }, { 262, 0, 60, 16 }, { 0, 0, 80, 16 } };
        this.tileMap = new short[][] { { 0, 0, 8, 32 }, { 9, 0, 22, 32 }, { 1, 33, 11, 11 }, { 13, 38, 18, 6 } };
        this.flags = new boolean[] { false, false, false, false, false, false, false };
        this.listIndex = 0;
        this.cardCount = 3;
        // cardCount is assigned on the line above because it sizes this array. Swapping the two
        // lines would size the array from the default 0.
        this.flagArray = new boolean[this.cardCount];
        this.nameLine1 = Game.playerName2;
        this.currentLevel = Game.playerName2;
        this.lastSel = -1;
        this.prevSel = -1;
        this.savedFlag = false;
        this.tier1Limit = 75;
        this.tier1Range = 25;
        this.tier2Limit = 60;
        this.skipCount = 40;
        this.tier2Range = 0;
        this.tier3Limit = 0;
        this.tier3Range = 50;
        this.tier4Range = 50;
        this.logoDivisor = 15;
        this.menuItems2 = new int[] { 0, 1, 3, 4, 5, 7 };
        this.barFrames = new short[][] { { 0, 0, 60, 18 }, { 0, 18, 60, 18 }, { 0, 54, 60, 18 }, { 0, 72, 60, 18 }, { 0, 90, 43, 18 }, { 0, 126, 60, 18 } };
        this.animPhase2 = 0;
        this.buttonFrames = new short[][] { { 0, 0, 17, 17 }, { 18, 0, 17, 17 }, { 18, 18, 17, 17 }, { 90, 0, 17, 17 }, { 0, 18, 17, 17 }, { 18, 36, 17, 17 }, { 0, 36, 17, 17 }, { 18, 54, 17, 17 }, { 0, 54, 9, 9 } };
        this.iconIndex = 0;
        this.activeIcon = 1;
        this.normalFrame = 2;
        this.pressedFrame = 4;
        this.iconFrameA = 5;
        this.hoverFrame = 6;
        this.disabledFrame = 7;
        this.warnIconFrame = 8;
        this.isVibrateOn = false;
        this.isLoadingScreen = false;
        new SmsSender();
        this.iconPositions = new int[][] { { 6, 42 }, { 28, 44 }, { 65, 42 }, { 86, 44 }, { 6, 55 }, { 28, 57 }, { 65, 55 }, { 86, 57 }, { 6, 68 }, { 28, 70 } };
        // An eight-step cycle that rises to +2, falls to -2 and sums to zero, so stepping through
        // it returns to the start position after each lap.
        this.slideOffsets = new int[] { 0, 1, 2, 1, 0, -1, -2, -1 };
        this.ogOrder = new int[] { 2 };
        this.endStep = 0;
        this.hasPending = true;
        this.animLength = 3;
        this.cooldown = 0;
        this.assets = new SpriteRenderer(this);
        this.heroParty = new CommandList();
        this.visibleRows = 3;
        this.scrollTarget = 6;
        this.slideOffset = 100;
        this.barHeight = 16;
        this.barPos = 0;
        this.barSteps = 5;
        this.pageSize = 3;
        this.rowCount2 = 3;
        // 3 * layoutTable[0][3] = 3 * 14 = 42.
        this.dialogSize = 3 * Game.layoutTable[0][3];
        this.animTimer2 = 3;
        this.dialogTitle = "\u662f\u5426\u8986\u76d6\uff1f";
        this.timeoutCounter = -1;
        // Full-screen mode is requested before the canvas is made current, so it is shown without
        // the title and softkey area.
        this.setFullScreenMode(true);
        Game.input = new KeyInput();
        Display.getDisplay(MainMidlet.mid).setCurrent(this);
        // getAppProperty returns null when the descriptor or manifest lacks the attribute, so
        // deviceCode and gameCode can be null.
        Game.deviceCode = MainMidlet.mid.getAppProperty("Device_code");
        Game.gameCode = MainMidlet.mid.getAppProperty("Game_code");
        final Game game = this;
        Font.getDefaultFont().getHeight();
        // Charging setup gets the charge storage name, both billing tables and the 176 by 220
        // screen size. It runs after the app properties are read.
        initCharging(Game.baseUrl, Game.byteTable, Game.codeTable, 176, 220);
        // The confirmation box must fit its title and two buttons side by side
        game.dialogWidth = 2 * Game.layoutTable[0][2] + Game.font.stringWidth(game.dialogTitle);
        // Worked numbers: layoutTable[0][2] is 14 and layoutTable[16][2] is 34, so the first width
        // is 28 plus the title's pixel width. If the title measures under 2 * 34 + 5 = 73 pixels,
        // the width becomes 28 + 73 = 101, which leaves room for both buttons.
        if (Game.font.stringWidth(game.dialogTitle) < 2 * Game.layoutTable[Game.boxIndex][2] + 5) {
            game.dialogWidth = 2 * Game.layoutTable[0][2] + 2 * Game.layoutTable[Game.boxIndex][2] + 5;
        }
        // Height is the two 14-pixel frame edges, one font line for the title and the 12-pixel
        // button row from layoutTable[16], so 40 plus the font height.
        game.dialogHeight = 2 * Game.layoutTable[0][3] + Game.font.getHeight() + Game.layoutTable[Game.boxIndex][3];
        // Plays the path at index 3 of GameConfig.musicPaths with the true flag, then calls
        // updateMusic so the request takes effect right away.
        game.playMusic(GameConfig.musicPaths[3], true);
        game.updateMusic();
        // The shared TextBox is sized to one font line and must exist before the thread starts,
        // because the thread's run loop may draw through it.
        Game.textBox = new TextBox(Game.font.getHeight(), 0);
        // Thread.start happens-before every action in the new thread, so fields set above it are
        // visible to run. loadingFlag is raised only after the start call.
        new Thread(this).start();
        Game.loadingFlag = true;
    }
}
