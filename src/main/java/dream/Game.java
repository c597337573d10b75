/*
 * Game is the main full-screen canvas and the body of the game thread, and most of its state lives
 * in static fields that other classes read. The static initializer fills fixed sprite-sheet layout
 * tables, sets the record-store and billing tables, and reads a raw byte block from the jar. The
 * constructor builds the per-instance frame tables, shows the canvas, reads the MIDlet's
 * application properties, sets up charging, sizes the overwrite-confirmation dialog, starts music
 * and then starts the thread. openDialog and closeDialog switch the display away from and
 * back to the canvas, and hideNotify pauses audio and input when the canvas is hidden.
 */
package dream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import unnamed.ActionHandler;
import unnamed.Actor;
import unnamed.BattleContext;
import unnamed.CommandList;
import unnamed.Deck;
import unnamed.Enemy;
import unnamed.Animation;
import unnamed.KeyInput;
import unnamed.MapRecord;
import unnamed.MapScene;
import unnamed.Npc;
import unnamed.PngResource;
import unnamed.ProgressManager;
import unnamed.ScenePanel;
import unnamed.ScriptData;
import unnamed.ScriptRunner;
import unnamed.ScriptTable;
import unnamed.SmsSender;
import unnamed.Sprite;
import unnamed.SpriteRenderer;
import unnamed.TextBox;
import unnamed.Util;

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

    /**
     * The main loop in run() keeps ticking only while this is true; menu action 7 clears it, which
     * ends the loop and destroys the MIDlet.
     */
    private boolean running;
    /**
     * The guard for closeDialog: only while this is true does closeDialog make the canvas the
     * current Displayable again.
     */
    public static boolean dialogOpen;
	/**
	 * Set while paint is drawing a frame. A paint call that finds it set returns at once, so one
	 * frame never starts inside another.
	 */
    private boolean painting;
    /**
     * A countdown that the main loop lowers by one each 80 ms tick while it is positive, so a
     * value of n lasts about n ticks.
     */
    private long tickCountdown;

	// Shared renderer and font used by the globals, e.g. layoutText.
	/**
	 * The Graphics of the frame being painted. Paint sets it on entry and nulls it on every exit
	 * past the splash, so it is valid only during paint.
	 */
    public static Graphics screenGraphics;
    private static DirectGraphics directGraphics;
    public static Font font;

	/**
	 * Name passed to RecordStore.openRecordStore when a slot is saved; the store is created if it
	 * does not exist yet.
	 */
    private static String recordStoreName;
    private static String baseUrl;
    public int selectedIndex; // 菜单光标
    /**
     * In the equipment screen this is the slot 0 to 2, used as the index into bonuses, as the
     * category for listItemsByCategory, and as -selectedRow - 1 when a slot is cleared; in the
     * other screens it is the row inside the visible page.
     * Cursor row inside the visible window; the invariant is currentList.index == scrollIndex +
     * selectedRow.
     */
    private int selectedRow; // 光标当前所在行
    /**
     * In equipment state 1 it is the row inside the page, so the chosen entry is scrollIndex +
     * focusedButton; in item state 1 it toggles between 0 and 1, and the value 1 later leads to
     * the quantity branch.
     */
    private int focusedButton; // 当前聚焦的按钮索引
    /**
     * Index into candidateList while a target member is chosen; it wraps at both ends.
     */
    private int cursorIndex; // 对象列表中的光标
    /**
     * In the equipment and list screens, the offset 0 to 2 of the highlighted member inside the
     * three-member window; in the item screen, the tab 0 to 2, where tab 0 uses medicineTable rules
     * and the others use itemTable rules.
     * Current category, always 0 to 2; it selects the filter applied in filterByCategory.
	 * Selected tab, 0 to 2. It also picks the name source for each row: 0 reads names from
	 * medicineTable, 1 and 2 read them from itemTable.
	 */
    public int tabIndex;
    public int lastInput;
    /**
     * Each handler branches on this value and mostly steps it by one, so a screen moves to a
     * neighbouring sub-step rather than jumping.
     * Menu step: 0 picks an entry, 1 picks a quantity; handleInput only reacts in these two.
	 * Panel mode read by drawItemPanel. 0 shows the list, 1 the option popup or buy dialog, 2 the
	 * centered dialog, and 3 the message box. Dialog phase 3 steps it back by one.
	 */
    public int menuState; // 0选择中 1选择物品中 2选择对象中 3关闭界面
    private Image[] frameImages;
    public Image menuIconSheet;
    public static Image menuButtonSheet;
    public static Image arrowIcon;
    private Image panelImage; // 菜单面板所用图像
    private Image softMenuImage;
   /**
    * Node index of the confirmed node on the world map; a second confirm press on this same node
    * enters its map.
    */
    public int anchorNode;
    private Image mapBgImage;
    private Image iconSheet;
    private Image dotImage;
    private Image backImage;
    private Image frameImage;
    private Image cursorImage;
   /**
    * Flat x,y pairs, one pair per world-map node, so node i sits at entries 2*i and 2*i+1; its
    * length over two gives the node count.
    */
    private short[] nodeCoords;
   /**
    * Node indices from top to bottom, the order the up and down keys step through them in
    * handleWorldMapInput.
    */
    private int[] nodesByY;
   /**
    * Node indices from left to right, the order the left and right keys step through them in
    * handleWorldMapInput.
    */
    private int[] nodesByX;
    private static short[][] iconFrames;
    private short[][] nodeSizes;
    private short[][] lineFrames;
   /**
    * Rows 2 and 3 are frame rectangles used by drawSlide as the end piece and the repeated piece
    * of the sliding bar; entries 2 and 3 of each row serve as its horizontal and vertical extents.
    */
    private short[][] slideFrames;
   /**
    * One entry per world-map node; true nodes can be selected and are drawn with dotImage, false
    * ones get backImage plus a cross mark.
    */
    public boolean[] nodeUnlocked;
    /**
     * Holds 21 rows of four shorts. The int constants assigned next to it in the static block
     * (cellWidth through expLabelRect) have values from 0 to 20, so all of them fall inside
     * this table.
     * Button regions in menuButtonSheet, read in pairs by drawButton as index and index + 1.
     * Each entry is read as a sheet rectangle, with index 2 as width and index 3 as height, and
     * drawn from menuButtonSheet; the icon_* fields index into it.
     */
    private static short[][] buttonRects;
    private static int cellWidth;
    private static int menuCapRect;
    public static int cancelButtonRect;
    public static int confirmButtonRect;
    private static int attackIcon;
    private static int cellSize;
    private static int cellSize2;
    private static int coinIconRect;
    private static int leftArrowRect;
    private static int rightArrowRect;
    private static int expLabelRect;

	// Shared sprite sheets and layout/behavior tables.
    /**
     * Sheet for corners and digits, loaded on first use by drawFrameCorners; drawHeaderBar,
     * drawDigits and drawButton expect it to be set already.
     */
    public static Image uiSheet;
    /**
     * Holds 43 rows of four shorts. Row 0's third and fourth values (14 and 14) feed the
     * dialog-size arithmetic, and the int constants frameIndex through levelLabelRow (4 to 42)
     * all fall inside it.
     * Region rows {x, y, width, height}; the rows at largeDigitsRow and smallDigitsRow begin runs of
     * ten digit glyphs, and smallDigitsRow + 10 is the separator used by drawPair.
     * Rows of sheet rectangles drawn from uiSheet. Index 2 is width and index 3 is height, and
     * tierBadgeRow, levelLabelRow, hpLabelRow and smallDigitsRow select rows. The detail panel also
     * reads rows next to these, such as tierBadgeRow plus the unit's tier and hpLabelRow plus one.
     */
    public static short[][] layoutTable;
    public static int introY;
    public static int frameIndex;
    public static int tierBadgeRow;
    private static int hpLabelRow;
    private static int mpLabelRow;
    public static int confirmButtonRow;
    public static int cancelButtonRow;
    public static int smallDigitsRow;
    public static int largeDigitsRow;
    public static int levelLabelRow;
    public static int panelWidth; // 底框高度
    public static int panelHeight;
    public static Sprite arrowCursor;
    public static Image mapShadowImage;
    private static PngResource imageLoader;
    private static int[] menuItems;
    private static Image faceBigImage;
    public static short[][] faceBigFrames;
    public static Image faceMiniImage;
    private static short[][] faceMiniFrames;
    /**
     * Set when the message dialog loads its text and cleared at its teardown, except in the next
     * states that keep it set.
     */
    public static boolean inputLocked;
    public static boolean freeMove;
    /**
     * Set to true on nearly every key handled by the equipment and item screens; the next draw of
     * a screen that checks it repaints the background once and clears it.
     */
    private boolean redrawBackground;
	/**
	 * One-shot flag that forces the list rows to be repainted on the next draw; drawItemPanel
	 * clears it after use.
	 */
    private boolean repaintRequested;
    /**
     * Index of the viewed member in the list screen, kept equal to scrollBase + tabIndex
     * after each member change.
     */
    private int listIndex;
    /**
     * Assigned 3 in the static block, and that value sizes leftPressed, rightPressed and
     * pressCountdowns. Those arrays keep their length even if this field changes later.
     */
    private static int timerCount;
    private static boolean[] rightPressed;
    private static boolean[] leftPressed;
    private static int pressFrames;
    /**
     * One stamp per index is shared by markLeftPressed and markRightPressed, so whichever runs last
     * for an index sets its frame.
	 * Countdowns in frames, one per button. Paint decrements each positive entry once per frame;
	 * on reaching zero it clears that button's leftPressed and rightPressed flags.
	 */
    private static int[] pressCountdowns;

	// Static game data.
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
    private static short[][] bpTable; // 概率奖励表
    private CommandList actionList;
    private CommandList monsterList;
    public CommandList actorList;
    public CommandList actors;
    public short[] bossData;
    public String bossPath;
    public String bossDesc;
    private Sprite animator; // 人物动画

    /**
     * Rebuilt by collectSelected as a fresh list each call, so earlier selections are dropped
     * rather than merged.
     */
    public static CommandList bagList;
    /**
     * Index in bagList of the first member of the three-member window; the highlighted member is
     * scrollBase + tabIndex.
     */
    private int scrollBase;
    private int cardCount;
    public boolean[] flagArray;
    public static ScriptTable medicineTable;
    public static Deck itemTable; //物品名称
    public static ScriptData skillTable; // 描述信息
    public static CommandList allTabs;
    /**
     * Entries are int[]{id, count}; the entry with id -1 is the coin balance read by coinBalance.
     */
    public static CommandList bonusList;
    public CommandList currentList; // 当前页面选择
    /**
     * Members the chosen item can go to in item state 2; set to null when the chosen action gets
     * no target list.
     */
    private CommandList candidateList;
    public BattleContext player;
    public Actor cursor;
    public static String playerName;
    public static boolean hardMode;
    /**
     * Assigned 3 in the static block. It sizes slotPartyIds (3 by 5), recordPresent and recordIds,
     * and it bounds the loadRecord loop in initActors.
     */
    private static int saveSlotCount;
	/**
	 * Picks the loadRecord mode. When true, records are read by position and only the header is
	 * kept, registering the slot. When false, a slot is read through recordIds and the full state
	 * is restored.
	 */
    private static boolean scanningSlots;

	// Save slot state.
    private static long playStart;
	/**
	 * Play time saved for each slot, in milliseconds, indexed by the zero-based slot row. Loading
	 * a slot backdates playStart by this amount.
	 * The save-slot arrays below are indexed by the slot row (selectedRow): play time, the bag
	 * slot ids shown as icons, whether the slot holds a record, and its record id.
	 */
    private static long[] slotPlayTimes;
    private static int[][] slotPartyIds;
    private static boolean[] recordPresent;
	/**
	 * Maps slot number to RecordStore record id; filled by loadRecord in scan mode, so a scan must
	 * precede a full load of that slot.
	 */
    private static int[] recordIds;
    public String previousLevel;
    public String currentLevel;
	/**
	 * Tile position to give the player when a load ends. A -1 in either coordinate means the
	 * scene's own position is kept.
	 */
    private int savedTileX;
    private int savedTileY;
    private boolean savedFreeMove;
    private int tier1Limit;
    private int tier1Range;
    private int tier2Limit;
    private int skipCount;
    private int tier2Range;
    private int tier3Limit;
    private int tier3Range;
    private int tier4Range;
   /**
    * Set by interactNearby to whether the touched NPC's kind is -2.
    */
    private static boolean hitFlag;
    public static MapScene gameData;
    public static String mapPath;
    public static KeyInput input; // 键盘事件
    public static boolean menuLocked;
    public static TextBox textBox; // 小文本框
    private static TextBox firstOptionBox;
    public static TextBox secondOptionBox;
    public static String choiceDialogPath;
    private static String startLevel;
    private static String startScreen;
    private static String resumeScreen;
    private static boolean backgroundLoaded;
    /**
     * Used only at message-dialog teardown for menu 6: if set, it makes backgroundLoaded true and
     * then clears itself.
     */
    private static boolean autoReturn;
    public static ProgressManager progressManager;
    public static ActionHandler dataManager;
    public static ScriptRunner dialogBox;
    public static ScenePanel messageBox; // 提示信息显示
	/**
	 * Number of the current screen. Paint switches on it twice per frame: once to draw and update,
	 * once to read keys.
    * Screen state to run next; many methods here end a path by writing it.
	 * nextState, fadeStep and olderScreen form a three-deep screen history (current, previous, the
	 * one before); -1 marks an empty entry.
	 */
    public static int nextState; // 下个状态
    public static int lastIndex;
    /**
     * A single static step counter shared by every tweenRect call, so only one tween can run at a
     * time.
     */
    private static int fadeStep;
    private static int olderScreen;
    private byte scrollDirection;
	/**
	 * The logo frame index is logoTimer / logoDivisor, so logoDivisor must be nonzero and sets how
	 * many frames each logo stays up.
	 */
    private byte logoDivisor;
    private byte stepSize;
    private static int defaultScreen;
    private static int colorTitle;
    private static int colorHot;
    private static int colorGlow;
    private int[] titleOptions;
    private Image titleBgImage;
    private Image titleGtsImage;
    private Image optionImage;
    private Image titleImage;
    private Image reelImage;
    private Image titleSideImage;
    private Image titleArrowImage;
    private short[][] optionFrames;
    private int scrollX;
    private int optionIndex;
    private int titlePhase;
    private int wheelTick;
    private int barTicks;
    public static boolean skipTransition;
    public static int sceneStep;
    public static boolean gameOverFlag;
    private short[][] itemIconFrames;
    private int iconIndex;
    private int activeIcon;
    private int slot1Icon;
    private int slot2Icon;
    private int slot0IconA;
    private int slot0IconB;
    private int slot0IconC;
    private int lockedIcon;
    private boolean musicOn;
    public boolean isLoadingScreen;
    private boolean musicReady;
    private String currentTrack;                            // 正在播放的曲目
    private String pendingMusic;                            // 上一首曲目
    private Player musicPlayer;
	/**
	 * While set, paint shows only the continue prompt; all screen logic and the progress tick are
	 * skipped.
	 */
    public static boolean continuePrompt;
    /**
     * When set, KeyInput reads key 5 as the keypad bit instead of fire.
     */
    public static boolean usesKeypad;
    public int animTick;
    private long idleStart;
    public boolean showPopup;
    /**
     * Step counter for the drawSkillPopup state machine: 0 lays out, 1 waits one frame, 2 draws
     * every frame, 3 returns to 0; resetIdle also sets it to 0.
     */
    private int skillPopupStep; // 刷新计时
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
    public boolean showLoadingTip;
    public int loadingTipKey;
    private boolean inputOpen;
    private int inputTicks;
    private Image loadingBarImage;
    private Sprite effectAnimator;
    private int slideY;
    private int optionBarWidth;
    private int[] slideOffsets;
    private Image[] ogImages;
    private int selectedOg;
    private boolean ogDetailShown;
    /**
     * Indices into ogImages, and into platformUrls, in the order the entries are listed; with a
     * single entry the screen opens directly in detail mode.
     */
    private int[] ogOrder;
	/**
	 * Frame counter of the game-over sequence; 0 means the end script has not been started yet.
	 */
    private byte endStep;
    private String helpTitle;
    private Image buttonSheet;
    public boolean hasPending;
   /**
    * Slide animation of the node label: 0 idle, 1 sliding in, 2 holding, 3 sliding out, stepped
    * once per drawNodes call.
    */
    private int animPhase;
    private int animStep;
   /**
    * Node index the cursor is on; it can differ from anchorNode until the player confirms.
    */
    private int selectedNode;
    private boolean lineReversed;
    private int animLength;
    /**
     * While true, handleActions does nothing, so only one dialog is opened at a time.
     */
    public boolean waitingForDialog;
	/**
	 * Frames left before map controls respond again. Set to 4 when a walk ends; counted down by
	 * the key handling of state 10.
	 */
    private byte cooldown;
    private boolean eventPending;
    private boolean chooserShown;
	/**
	 * Only true allows a used slot to be loaded from the menu; the back key in screen mode 2
	 * clears it.
	 */
    private boolean dialogActive;
    public boolean hasSpecialItem;
    public boolean inTrade;
    // Set by the .spa/.gut commands (ActionHandler, ScenePanel): readScript marks the map ready;
    // musicDirty restarts the music on the next readScript; setInCity and setFightShopList store
    // their values; setMapTileLayerColor fills the map with effectType while effectEnabled;
    // battleId is the battle startBattle last began.
    public boolean mapReady;
    public static boolean musicDirty;
    public int phase;
    public static String languageCode;
    public static boolean effectEnabled, effectRunning;
    public static int effectType;
    public static int battleId;

    /** True while the player stands still, e.g. after pushing a box onto its place. */
    public final boolean isPlayerBlocked() {
        return player.moveState == 0;
    }
    public int nextSubMode;
    private Image heroSprite;
    public SpriteRenderer assets;
    public boolean isDirectMode;
    private CommandList heroParty;
    private boolean hasHeroOnMap;
    public boolean redrawNeeded;
    private int pageStep;
    /**
     * Rows shown at once in the item list; scrollIndex is kept so that scrollIndex + visibleRows
     * does not pass the list end.
     */
    private int visibleRows; // 可见行数
    /**
     * Number of rows the list window shows; handleInput scrolls so the cursor never leaves this
     * many rows.
     */
    public int listRows;
    private boolean closeRequested;
    private static int tweenStep;
    private static int tweenLeft;
    private static int tweenTop;
    private static int tweenRight;
    private static int tweenBottom;
    /**
     * Stays true while some poisoned unit (status 2) still has HP to lose; while it is false,
     * updatePoison only clears assets.numberSheet.
     */
    private boolean poisonActive;
    private static int fadeTimer;
    private int idleTicks;
    private int slideOffset;
    private boolean isHudDirty;
    private int barHeight;
    private int barPos;
    private int barSteps;
    private int barStep;
   /**
    * Letterbox bar phase used by updateScene: 0 slides in, 1 holds, 2 slides out.
    */
    private int barPhase;
    /**
     * Replaced by a fresh int[7] after every equipment change or exit in equipment state 1.
     * Stat deltas for the focused popup item, read as hp, fatigue, attack, agility, defense at
     * indices 0 to 4. The popup fills it, and the stat rows show it as counters on the next frame.
     */
    private int[] pendingValues;
    private int[] skillUnlocks;
    /**
     * Stage of the popup: 0 and 1 each pass one frame without drawing, 2 draws the list, and 3
     * closes the popup and resets the menu fields.
     */
    private int popupStage; // 下个要使用的界面

	/**
	 * One-shot flag that forces the tabs, box and rows to be repainted even outside menuState 0;
	 * cleared at the end of the draw that used it.
	 */
    public boolean needsRedraw; // 是否需要再次清理画面
    /**
     * Item state 2 takes keys in target mode only while this is 2; setting it to 3 ends the target
     * chooser.
	 * Frame counter for the menuState 2 dialog, running 0 to 3. Only phase 2 draws anything, and
	 * phase 3 closes the dialog.
	 */
    private int dialogPhase;
    /**
     * Three flags, one per category; at least one must be true or the category cycling in
     * handleInput never ends.
	 * Per-tab flags consulted only when hasSpecialItem is set. A disabled tab keeps its box but
	 * gets no icon, and the arrows bob only if at least two tabs are enabled.
	 */
    public boolean[] enabledOptions;
    /**
     * Item state 2 takes keys in quantity mode only while this is 1; setting it to 2 ends the
     * quantity chooser.
     * Set to 2 whenever step 1 finishes, by cancel or by purchase.
     * Phase of drawBuyDialog: 0 sets quantity to 1 and moves on, 1 draws every frame, and 2 resets
     * to 0 and steps menuState back.
     */
    private int buyDialogPhase;
    /**
     * Number of units in quantity mode, kept from 1 to the smaller of 99 and the entry's count in
     * element [1].
     * Amount being bought in step 1, kept from 1 to 99 and no more than the coin balance allows.
     */
    private int quantity; // 操作数量

    /**
     * Index of the first visible list entry.
	 * Index of the first list row shown; rows scrollIndex to scrollIndex + visibleRows - 1 are
	 * drawn.
	 */
    public int scrollIndex;
    private int itemIndex;
    /**
     * When false, step 1 accepts only the cancel and confirm keys and changes no quantity.
     * Recomputed on every drawn buy-dialog frame and false while the shortage prompt shows; the
     * message dialog's confirm key also clears it.
     */
    private boolean canAfford;
	/**
	 * Set while menuState 2 shows the quantity (buy) dialog and cleared when it shows the
	 * confirmation or recipient dialog.
	 */
    private boolean quantityMode;
    /**
     * First visible entry of the member's item list in the list screen; the highlighted entry is
     * skillScroll + selectedRow.
     */
    private int skillScroll;
    /**
     * Last list index of the visible window; skillScroll 3 with pageSize 5 gives 7.
     */
    private int lastVisibleRow;
    private int pageSize;

	// Animation/scroll state.
    private int slotRows;
    private int animState;
    public int dialogSize;
    private int dialogTweenSteps;
    private String dialogTitle;
    private int dialogWidth;
    private int dialogHeight;
    private int rowFillColor;
    private int dividerColor;
    private int cardCellColor;
    private int labelColor;
    private int rowShadowColor;
    /**
     * Once set, handleInput returns at once without clearing input.
     */
    public boolean exitRequested;
    private int turnCounter;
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
    private String[] previewLines;
    private String[] detailLines;
    public static String cutscenePath;
    private static int saveMenuStep;
    private boolean tookInputLock;
    public static int textClipWidth;
	/**
	 * First visible help line. helpLines is how many lines fit in the box and helpTotal how many
	 * exist; all three drive both the text offset and the scroll bar.
     * Page shown, counted from 1 and clamped to the range 1 to helpTotal.
     */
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
    private int wipeCellWidth;
    private int wipeCellHeight;
    private int direction;
    public boolean layoutReady;
    private int wipeColor;
    private int reverse;
	/**
	 * Strings transformed in place by xorShiftChars, one per splash frame; stringIndex counts how
	 * many are done, up to 20.
	 */
    private static String[] encodedStrings;
    /**
     * Allocated at 3213 bytes and filled from the /_bb resource at class-initialisation time,
     * before any constructor runs.
     */
    private static byte[] data;
    private int stringIndex = 0;

    /**
     * Length in milliseconds of one startup frame; each frame adds exactly this to elapsedMillis,
     * however long it took to draw.
     */
    private int bufferLength;
    private long endTime;
    /**
     * Logical time spent in the startup phase, compared against endTime to decide when to start
     * the game.
     */
    private static long elapsedMillis;
    private static MIDlet midlet;
    private Image logoImage;
    private byte magic = 2;

	/**
	 * RC4 permutation; drawCount and exitCode keep its i and j indices between rc4Crypt calls.
	 */
    private final byte[] rc4State = new byte[256];
    private int drawCount;
    private int exitCode;

	/**
	 * hashA to hashD and elapsedBase are the five SHA-1 chaining words; byteCount counts processed
	 * bits, 512 per block.
	 */
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int elapsedBase;
    private long byteCount;
    private byte[] blockBuffer;
    private int[] wordBuffer;
	/**
	 * While below 1, paint shows only the startup splash.
	 */


    /**
     * Below 1, run() performs the timed startup phase and returns; otherwise it runs the main tick
     * loop.
     */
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
        // leftPressed and pressCountdowns can use the timerCount value assigned just above them.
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
        // loadRecords by the constructor.
        recordStoreName = "apo_char_save";
        baseUrl = "apo_charge_save";
        // The index constants that follow (values 0 to 20) are plain ints rather than table
        // lookups, so adding or reordering rows here shifts what each of them refers to.
        buttonRects = new short[][]{{0, 70, 48, 22}, {0, 93, 48, 22}, {0, 116, 48, 22}, {50, 70, 48, 22}, {50, 93, 48, 22}, {50, 116, 48, 22}, {0, 35, 39, 34}, {40, 35, 39, 34}, {0, 0, 39, 34}, {40, 0, 39, 34}, {0, 163, 50, 12}, {0, 139, 49, 11}, {0, 176, 50, 12}, {0, 151, 49, 11}, {80, 13, 20, 12}, {80, 0, 20, 12}, {80, 26, 20, 12}, {83, 39, 17, 12}, {54, 175, 18, 12}, {73, 175, 18, 12}, {55, 162, 43, 12}};
        cellWidth = 0;
        menuCapRect = 6;
        cancelButtonRect = 10;
        confirmButtonRect = 12;
        attackIcon = 15;
        cellSize = 14;
        cellSize2 = 16;
        coinIconRect = 17;
        leftArrowRect = 18;
        rightArrowRect = 19;
        expLabelRect = 20;
        // Row 16 (34, 12) is the one confirmButtonRow points at. The constructor uses it to size the
        // confirmation dialog's buttons.
        layoutTable = new short[][]{{0, 0, 14, 14}, {0, 15, 14, 14}, {15, 0, 14, 14}, {15, 15, 14, 14}, {0, 30, 13, 13}, {0, 44, 13, 13}, {14, 30, 13, 13}, {14, 44, 13, 13}, {30, 0, 45, 12}, {30, 26, 45, 12}, {30, 13, 45, 12}, {76, 0, 45, 12}, {76, 26, 44, 12}, {76, 13, 45, 12}, {69, 84, 20, 12}, {90, 84, 20, 12}, {0, 72, 34, 12}, {70, 72, 33, 11}, {35, 72, 34, 12}, {0, 85, 33, 11}, {97, 39, 8, 8}, {28, 39, 6, 8}, {34, 39, 7, 8}, {41, 39, 8, 8}, {49, 39, 8, 8}, {57, 39, 8, 8}, {65, 39, 8, 8}, {73, 39, 8, 8}, {81, 39, 8, 8}, {89, 39, 8, 8}, {105, 39, 5, 8}, {89, 48, 7, 10}, {28, 48, 5, 10}, {33, 48, 7, 10}, {40, 48, 7, 10}, {47, 48, 7, 10}, {54, 48, 7, 10}, {61, 48, 7, 10}, {68, 48, 7, 10}, {75, 48, 7, 10}, {82, 48, 7, 10}, {96, 48, 5, 10}, {34, 84, 34, 12}};
        introY = 0;
        frameIndex = 4;
        tierBadgeRow = 8;
        hpLabelRow = 14;
        mpLabelRow = 15;
        confirmButtonRow = 16;
        cancelButtonRow = 18;
        smallDigitsRow = 20;
        largeDigitsRow = 31;
        levelLabelRow = 42;
        panelWidth = 176;
        panelHeight = 208;
        menuItems = new int[]{0, 1, 2};
        faceBigFrames = new short[][]{{0, 0, 42, 42}, {43, 0, 42, 42}, {86, 0, 42, 42}};
        faceMiniFrames = new short[][]{{0, 0, 22, 22}, {22, 0, 22, 22}, {46, 0, 22, 22}, {70, 0, 18, 22}};
        timerCount = 3;
        rightPressed = new boolean[timerCount];
        leftPressed = new boolean[timerCount];
        pressFrames = 2;
        pressCountdowns = new int[timerCount];
        playerName = "1";
        hardMode = true;
        saveSlotCount = 3;
        slotPlayTimes = new long[3];
        slotPartyIds = new int[saveSlotCount][5];
        recordPresent = new boolean[saveSlotCount];
        recordIds = new int[saveSlotCount];
        menuLocked = false;
        choiceDialogPath = "/gut/cp.dlg";
        startLevel = "/spa/cp01.spa";
        startScreen = "/gut/35.gut";
        resumeScreen = "/gut/33.gut";
        nextState = 0;
        lastIndex = 14;
        defaultScreen = 32356;
        colorTitle = 10354438;
        colorHot = 16731648;
        colorGlow = 16774656;
        cutscenePath = "";
        // Computed from the layout table rather than written as a literal: 176 - 2 * 14 - 20 =
        // 128. This runs after layoutTable is assigned, so the line must stay below it.
        textClipWidth = 176 - 2 * layoutTable[0][3] - 20;
        musicDisabled = false;
        platformUrls = new String[3];
        String[] _platforms = new String[]{"T", "O", "M", "S", "I", "Z"};
        // Eleven rows of five bytes. byteTable and codeTable are handed together to loadRecords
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
     * Pairs with openDialog. repaint is requested on every call, even when no dialog was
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
    public final void openDialog() {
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
        if (this.musicPlayer != null) {
            try {
                // A MediaException from stop is printed, and the method still goes on to reset
                // input and raise the hidden flag.
                this.musicPlayer.stop();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
        // Resetting input drops any key state held from before the hide, so keys are not read as
        // still pressed when the canvas returns.
        Game.input.reset();
        Game.continuePrompt = true;
    }
    
    /**
     * Left empty, so playback is not restarted here when the canvas becomes visible again.
     * Game.continuePrompt is also not cleared here.
     */
    public final void showNotify() {
    }

    /**
     * The MIDlet's pauseApp: the same as the canvas being hidden.
     */
    public final void pause() {
        hideNotify();
    }

    /**
     * The MIDlet's restart, and its first start too: shows the canvas again. The continuePrompt
     * that a pause raised holds the game until 5 is pressed.
     */
    public final void resume() {
        Display.getDisplay(MainMidlet.mid).setCurrent(this);
    }

    /**
     * The MIDlet's destroyApp: stops the music and ends the game loop.
     */
    public static void shutdown() {
        Game game = MainMidlet.theGame;
        if (game != null) {
            game.running = false;
            if (game.musicPlayer != null) {
                game.musicPlayer.close();
            }
        }
    }

    /**
     * True while the game is paused: set when the canvas is hidden, cleared by the "continue"
     * prompt. Nothing is drawn or updated meanwhile.
     */
    public static boolean isPaused() {
        return continuePrompt;
    }
    
    /**
     * Precondition: actionList, bagList and bonusList must already be non-null. The player is
     * taken from index 0 of actionList, so that list should be empty on entry for 1001 to become
     * the player.
     */
    private void initActors() {
        // Creates the three party contexts 1001, 1002 and 1003, each with arguments (id, 0, 0, 3).
        // recalculateStats and unlockSkills run on each one before any other use, as for members
        // who join later.
        for (int i = 1001; i <= 1003; ++i) {
            final BattleContext battleContext;
            (battleContext = new BattleContext(i, 0, 0, 3)).recalculateStats();
            battleContext.unlockSkills();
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
        // Reads each of the saveSlotCount (3) save slots in order. An IOException on one slot is
        // printed and the loop moves on to the next slot.
        for (int i = 0; i < Game.saveSlotCount; ++i) {
            try {
                if (false) {
                    throw (IOException) null;
                }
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
        Game.dialogBox.setHandler(Game.messageBox);
        (Game.progressManager = new ProgressManager(3)).addHandler(Game.dataManager = new ActionHandler(this));
    }
    
    /** The .dlg file that dialog and cutscene texts are read from (ActionHandler.loadDialog). */
    public static String messageText;
    /** Set while an Enemy loads its data. */
    public static boolean loadingEnemy;
    /** Set to draw hero 1001 5 pixels higher on the map (BattleContext.draw). */
    public static boolean liftLeader;

    /**
     * Loads text key of group from path into box, wraps it width wide in pages height high and
     * returns the page count.
     */
    public static int paginate(String path, TextBox box, int group, int key, int width, int height) {
        box.loadText(path, group, Integer.toString(key));
        box.layout(font, 1, width, height);
        return box.getPageCount();
    }

    /** Like paginate, into textBox, and returns the height of the laid-out text. */
    public static int measureText(String path, int group, int key, int width, int height) {
        paginate(path, textBox, group, key, width, height);
        return textBox.getTextHeight();
    }

    /** Held count of item id (allTabs for 1 to 99, bonusList otherwise), or count when none is held. */
    public static int getItemCount(int id, int count) {
        CommandList list = id > 99 || id <= 0 ? bonusList : allTabs;
        for (int i = 0; i < list.size(); i++) {
            if (((int[]) list.get(i))[0] == id) {
                return ((int[]) list.get(i))[1];
            }
        }
        return count;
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
            int row = -1;
            for (int i = 0; i < Game.heroDescriptions.length / 4; ++i) {
                if (Integer.parseInt(Game.heroDescriptions[(i << 2) + 1]) == id) {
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
        this.running = true;
        this.painting = false;
        this.anchorNode = 3;
        // nodesByY and nodesByX are both orderings of 0 to 6. They have seven entries, like the
        // rows of nodeSizes and lineFrames and the nodeUnlocked array, so their values can index any of
        // those.
        this.nodeCoords = new short[] { 69, 73, 8, 101, 124, 65, 12, 22, 101, 131, 126, 6, 54, 155 };
        this.nodesByY = new int[] { 5, 3, 2, 0, 1, 4, 6 };
        this.nodesByX = new int[] { 1, 3, 6, 0, 4, 2, 5 };
        this.iconFrames = new short[][] { { 0, 0, 10, 17 }, { 0, 17, 9, 9 }, { 5, 26, 4, 4 }, { 0, 26, 5, 5 }, { 10, 0, 15, 15 }, { 10, 16, 15, 15 }, { 0, 31, 24, 18 }, { 0, 49, 22, 21 } };
        this.nodeSizes = new short[][] { { 0, 0, 41, 39 }, { 42, 0, 38, 43 }, { 81, 0, 39, 38 }, { 122, 0, 49, 39 }, { 172, 0, 40, 46 }, { 213, 0, 43, 40 }, { 257, 0, 38, 45 } };
        this.lineFrames = new short[][] { { 383, 0, 61, 16 }, { 80, 0, 80, 16 }, { 220, 0, 42, 16 }, { 322, 0, 61, 16 }, { 160, 0, 60, 16 }, { 262, 0, 60, 16 }, { 0, 0, 80, 16 } };
        this.slideFrames = new short[][] { { 0, 0, 8, 32 }, { 9, 0, 22, 32 }, { 1, 33, 11, 11 }, { 13, 38, 18, 6 } };
        this.nodeUnlocked = new boolean[] { false, false, false, false, false, false, false };
        this.listIndex = 0;
        this.cardCount = 3;
        // cardCount is assigned on the line above because it sizes this array. Swapping the two
        // lines would size the array from the default 0.
        this.flagArray = new boolean[this.cardCount];
        this.previousLevel = Game.startLevel;
        this.currentLevel = Game.startLevel;
        this.savedTileX = -1;
        this.savedTileY = -1;
        this.savedFreeMove = false;
        this.tier1Limit = 75;
        this.tier1Range = 25;
        this.tier2Limit = 60;
        this.skipCount = 40;
        this.tier2Range = 0;
        this.tier3Limit = 0;
        this.tier3Range = 50;
        this.tier4Range = 50;
        this.logoDivisor = 15;
        this.titleOptions = new int[] { 0, 1, 3, 4, 5, 7 };
        this.optionFrames = new short[][] { { 0, 0, 60, 18 }, { 0, 18, 60, 18 }, { 0, 54, 60, 18 }, { 0, 72, 60, 18 }, { 0, 90, 43, 18 }, { 0, 126, 60, 18 } };
        this.titlePhase = 0;
        this.itemIconFrames = new short[][] { { 0, 0, 17, 17 }, { 18, 0, 17, 17 }, { 18, 18, 17, 17 }, { 90, 0, 17, 17 }, { 0, 18, 17, 17 }, { 18, 36, 17, 17 }, { 0, 36, 17, 17 }, { 18, 54, 17, 17 }, { 0, 54, 9, 9 } };
        this.iconIndex = 0;
        this.activeIcon = 1;
        this.slot1Icon = 2;
        this.slot2Icon = 4;
        this.slot0IconA = 5;
        this.slot0IconB = 6;
        this.slot0IconC = 7;
        this.lockedIcon = 8;
        this.musicOn = false;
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
        this.listRows = 6;
        this.slideOffset = 100;
        this.barHeight = 16;
        this.barPos = 0;
        this.barSteps = 5;
        this.pageSize = 3;
        this.slotRows = 3;
        // 3 * layoutTable[0][3] = 3 * 14 = 42.
        this.dialogSize = 3 * Game.layoutTable[0][3];
        this.dialogTweenSteps = 3;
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
        Font.getDefaultFont().getHeight();
        // Charging setup gets the charge storage name, both billing tables and the 176 by 220
        // screen size. It runs after the app properties are read.
        loadRecords(Game.baseUrl, Game.byteTable, Game.codeTable, 176, 220);
        // The confirmation box must fit its title and two buttons side by side
        this.dialogWidth = 2 * Game.layoutTable[0][2] + Game.font.stringWidth(this.dialogTitle);
        // Worked numbers: layoutTable[0][2] is 14 and layoutTable[16][2] is 34, so the first width
        // is 28 plus the title's pixel width. If the title measures under 2 * 34 + 5 = 73 pixels,
        // the width becomes 28 + 73 = 101, which leaves room for both buttons.
        if (Game.font.stringWidth(this.dialogTitle) < 2 * Game.layoutTable[Game.confirmButtonRow][2] + 5) {
            this.dialogWidth = 2 * Game.layoutTable[0][2] + 2 * Game.layoutTable[Game.confirmButtonRow][2] + 5;
        }
        // Height is the two 14-pixel frame edges, one font line for the title and the 12-pixel
        // button row from layoutTable[16], so 40 plus the font height.
        this.dialogHeight = 2 * Game.layoutTable[0][3] + Game.font.getHeight() + Game.layoutTable[Game.confirmButtonRow][3];
        // Plays the path at index 3 of GameConfig.musicPaths with the true flag, then calls
        // updateMusic so the request takes effect right away.
        this.playMusic(GameConfig.musicPaths[3], true);
        this.updateMusic();
        // The shared TextBox is sized to one font line and must exist before the thread starts,
        // because the thread's run loop may draw through it.
        Game.textBox = new TextBox(Game.font.getHeight(), 0);
        // Thread.start happens-before every action in the new thread, so fields set above it are
        // visible to run. scanningSlots is raised only after the start call.
        new Thread(this).start();
        Game.scanningSlots = true;
    }


    /*
     * Game canvas helpers that look up table-driven reward values, map them to display labels, record
     * per-index flags with the frame they were set on, and manage one looping MIDI player. lookupValue
     * and inRange both read rows of bpTable whose first column is the type key. playMusic creates and
     * prefetches the player, and updateMusic later starts or stops it based on the vibrate,
     * loading-screen and musicReady flags.
     */

    public static int[] scoreTable;

    /**
     * Each bpTable row holds the type in column 0, then min/max pairs numbered from 1. For pair=2
     * the bounds are columns 3 and 4, and value must fall inclusively between them.
     */
    public static boolean inRange(int type, int pair, int value) {
        boolean status = false;
        for (int i = 0; i < bpTable.length; i++) {
            if (bpTable[i][0] == type
                    && value >= bpTable[i][1 + (pair - 1) * 2]
                    && value <= bpTable[i][1 + (pair - 1) * 2 + 1]) {
                status = true;
                break;
            }
        }
        return status;
    }

    /**
     * For types 101 to 199, the odd columns are ascending thresholds, and the value after the
     * first threshold above the roll is returned. For example, row {150,30,7,80,9} with a roll of
     * 50 skips 30, passes 80 and returns 9. Types above 200 return a random value between columns
     * 1 and 2.
     */
    public static int lookupValue(int probabilityType) {
        for (int i = 0; i < bpTable.length; i++) {
            if (bpTable[i][0] == probabilityType) {
                if (probabilityType > 100 && probabilityType < 200) {
                    // 概率转化为0-100
                    int luck = Util.random(0, 100);
                    for (int j = 0; j < (bpTable[i].length - 1) / 2; j++) {
                        if (luck < bpTable[i][1 + j * 2]) {
                            return bpTable[i][1 + j * 2 + 1];
                        }
                    }
                } else if (probabilityType > 200) {
                    return Util.random(bpTable[i][1], bpTable[i][2]);
                }
            }
        }
        // This is reached when no row matches, when the type is 200 or lies in 0 to 100, or when
        // the roll is not below any threshold.
        return -1;
    }

    /**
     * -1 gives the money label, 0 to 99 names come from medicineTable, 100 to 200 come from itemTable,
     * and any other value yields null.
     */
    public static String getLabel(int value) {
        if (value == -1) {
            return "金钱";
        } else if (value >= 0 && value <= 99) {
            return medicineTable.getName(value);
        } else if (value >= 100 && value <= 200) {
            return itemTable.getName(value);
        }
        return null;
    }


    private static void markLeftPressed(int index) {
        leftPressed[index] = true;
        pressCountdowns[index] = pressFrames;
    }

    private static void markRightPressed(int index) {
        rightPressed[index] = true;
        pressCountdowns[index] = pressFrames;
    }

    // 播放音频
    public final void playMusic(String resource, boolean repeat) {
        // Only these four tracks get a player, and any other resource leaves musicPlayer null so
        // updateMusic does nothing.
        if(resource.equals("/music/sg1.mid") ||
                resource.equals("/music/sg2.mid") ||
                resource.equals("/music/sg3.mid") ||
                    resource.equals("/music/sg4.mid")
        ) {
                try {
                    // The previous player is closed before it is replaced, so two players are
                    // never held at once.
                    if (musicPlayer != null) musicPlayer.close();

                    pendingMusic = currentTrack;
                    currentTrack = resource;
                    // 读取资源文件
                    InputStream inputStream = openResource(this.getClass(), resource);
                    musicPlayer = Manager.createPlayer(inputStream, "audio/midi");
                    // 分配资源
                    musicPlayer.realize();
                    // 预先加载
                    musicPlayer.prefetch();
                    // 循环次数 -1 为无限循环
                    musicPlayer.setLoopCount(-1);
                    // musicReady tells updateMusic it may start this player.
                    musicReady = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // On failure the player is dropped, so later updateMusic calls return
                    // immediately.
                    musicReady = false;
                    musicPlayer = null;
                }
        }else {
            this.musicReady = false;
            if (musicPlayer != null) musicPlayer.close();
            this.musicPlayer = null;
        }
    }

    public final void updateMusic() {
        if (musicPlayer == null) return;

        // Playback runs only while musicOn is set, no loading screen is shown and musicReady is
        // true. Every other combination stops the player.
        if (!musicOn) {
            try {
                musicPlayer.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        } else if (!isLoadingScreen && musicReady) {
            try {
                musicPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            try {
                musicPlayer.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }



    /*
     * Runs the whole game from the canvas's paint callback. Each repaint draws and advances one frame
     * of the screen named by menuState, then ticks the progress manager, then reads keys for whatever
     * screen is current by then, and last blanks the message panel's banner if it asks for that. The
     * screens are the startup splash, two logos, a music question, the title, help text, loading
     * sequences spread over many frames, the in-game map, several menu panels and a game-over
     * sequence. Other code switches screens by writing the static menuState and flags. Drawing goes
     * through the static screenGraphics, which is set only while paint runs.
     */

    /*
     * Extends the MIDP Canvas. The static fields are shared with other classes, which read and set
     * menuState, the loaded data tables, the images and the input and message objects.
     */

	public static int[] valueTable;
	public static int[] offsetTable;
	private long startTime;
	private static String pendingText;
	public static Image popupImage;
	private Image listFrameImage;
	private short[][] tileFrames;
	public static short[][] dataTable;
	public static int[] expTable;
	private int auxCounter;
	private static boolean sceneActive;
	private static boolean gameOver;
	public static int pendingState;
	private byte logoTimer;
	/**
	 * Step counter for the loading screens. Paint adds one every frame, and a step runs only on
	 * the frame when the counter equals that step's number.
     * Loading progress as a percentage; drawLoading scales it to pixels and releases its images
     * once it reaches 100.
     */
	private byte loadProgress;
	private static int tickCount;
	public static boolean keepTransition;
	public static boolean hideHud;
	public boolean scriptRunning;
    /**
     * Set to 6 when the item screen leaves through setScreen after the id 25 level check, or when
     * the return from a battle finds a member at level 20.
     */
	public static int activeMenu;
	public boolean animating;

	/**
	 * Called by the platform for each repaint. Because the draw switch may change menuState, the
	 * key switch further down reads the state the draw switch left, not the one the frame began
	 * with.
	 */
	protected final void paint(Graphics g)
	{
		// Startup stage: decode one pending string per frame while the splash image shows
		if (activeLevel < 1)
		{
			// Transforms at most one of the 20 entries per call, so the work is spread across
			// splash frames. After the twentieth, splash frames only redraw.
			if (stringIndex < 20)
			{
				encodedStrings[stringIndex] = xorShiftChars(encodedStrings[stringIndex]);
				stringIndex++;
			}
			// Unlike the later screens, which assume a 176 by 220 area, the splash fills the
			// canvas at its real size.
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(16777215);
			// While logoImage is null only the black screen shows. Anchor 3 (HCENTER|VCENTER) puts
			// the logo's center on the screen's center.
			if (logoImage != null)
			{
				g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
			}
			return;
		}

		// Re-entrance guard: a frame already in progress makes this call do nothing.
		if (painting)
		{
			return;
		}
		painting = true;
		screenGraphics = g;
		g.setFont(font);
		// Rebuilt from this frame's Graphics, so direct drawing never goes through an earlier
		// frame's context.
		directGraphics = DirectUtils.getDirectGraphics(screenGraphics);

		// 具体菜单项中箭头按钮生存时间控制
		for (int i = 0; i < timerCount; i++)
		{
			// Only positive stamps count down, so a button whose stamp is already zero keeps
			// whatever flags other code gave it.
			if (pressCountdowns[i] > 0)
			{
				pressCountdowns[i]--;
				if (pressCountdowns[i] == 0)
				{
					leftPressed[i] = false;
					rightPressed[i] = false;
				}
			}
		}

		// The prompt takes over the whole frame. It blacks out the screen, centers the text
		// horizontally and vertically from the font metrics, and waits for either of two key
		// masks.
		if (continuePrompt)
		{
			fillRect(0, 0, 176, 220, 0);
			screenGraphics.setColor(16777215);
			Util.drawText(screenGraphics, "按5键继续", (176 - font.stringWidth("按5键继续")) / 2,
					(220 - font.getHeight()) / 2, 20);
			// On resume the redraw and pending-action flags make the current screen repaint its
			// backgrounds in full. Music is updated, and input.reset() is called before the early
			// return.
			if (input.isPressed(32) || input.isPressed(262144))
			{
				continuePrompt = false;
				needsRedraw = true;
				redrawNeeded = true;
				redrawBackground = true;
				repaintRequested = true;
				updateMusic();
				input.reset();
			}
			// This early return must still null screenGraphics and reset painting; otherwise every
			// later paint would stop at the guard.
			screenGraphics = null;
			painting = false;
			return;
		}

		drawScreen: switch (nextState)
		{
		case 0:
		{
			// Both logos are loaded on the first logo frame only and kept until the sequence ends.
			if (frameImages == null)
			{
				this.frameImages = new Image[2];
				this.frameImages[0] = Util.loadImage("/logoa.png");
				this.frameImages[1] = Util.loadImage("/logob.png");
			}
			// Example with a divisor of 10: ticks 0 to 9 show logoa, ticks 10 to 19 show logob,
			// and tick 20 gives 2. That frees both images, moves to the music question (state 35)
			// and resets the timer.
			if (this.logoTimer / this.logoDivisor == 2)
			{
				this.frameImages = null;
				System.gc();
				nextState = 35;
				this.logoTimer = 0;
				break;
			}
			int frame = this.logoTimer / this.logoDivisor;
			screenGraphics.setColor(16777215);
			// White backdrop. Each logo is centered by halving the spare width and height with a
			// shift.
			screenGraphics.fillRect(0, 0, 176, 220);
			screenGraphics.drawImage(this.frameImages[this.logoTimer / this.logoDivisor],
					(176 - this.frameImages[this.logoTimer / this.logoDivisor].getWidth()) >> 1,
					(220 - this.frameImages[this.logoTimer / this.logoDivisor].getHeight()) >> 1, 20);
			this.logoTimer++;
			break;
		}
		case 1:
		{
			// The loading picture is drawn on every frame of this sequence; the inner switch runs
			// a block only when loadProgress matches it.
			drawLoading();

			// Each block sets loadProgress to two below the next block's number, and the +1 at the
			// end adds one, so one idle frame separates blocks. Example: block 1 sets 38, which
			// becomes 39; the next frame matches nothing and becomes 40; then block 40 runs. Block
			// 100 sets 0, leaving the counter at 1 for the next load.
			switch (this.loadProgress)
			{
			case 1:
				// The loading flag is set before updateMusic here and cleared before it in block
				// 100, so music is updated at both ends of the load.
				this.isLoadingScreen = true;
				this.updateMusic();
				this.actors = new CommandList();
				mapDescriptions = Util.loadLines("/script/map_des.txt");

				// The scene object is created and map cp01 loaded at 176 by 220 before any save
				// data is read. The static UI images shared with other code are loaded here too.
				gameData = new MapScene(this);
				mapPath = "/map/cp01.j11";
				gameData.loadMap(mapPath, 176, 220);

				arrowCursor = new Sprite(new Animation("/UI/arrow.j10"));
				mapShadowImage = Util.loadImage("/UI/shadow_map.png");
				uiSheet = Util.loadImage("/UI/ui_2.png");
				this.softMenuImage = Util.loadImage("/UI/s_menu.png");

				this.loadProgress = 38;
				break;
			case 40:
			{
				// Garbage collection runs before and after the data tables are read, so that
				// memory freed by earlier steps is collected around the largest allocations.
				System.gc();
				medicineTable = new ScriptTable("medicien");
				itemTable = new Deck("equipment");
				skillTable = new ScriptData("skill");
				heroData = Util.loadShorts("/script/hero");
				heroDescriptions = Util.loadLines("/script/hero_des.txt");
				headDescriptions = Util.loadLines("/script/head_des.txt");
				bpTable = Util.readShortTable("/script/bp.txt");
				expTable = Util.readInts("/script/exp");
				System.gc();
				bagList = new CommandList(3);
				this.actionList = new CommandList(3);
				allTabs = new CommandList();
				bonusList = new CommandList();
				this.currentList = new CommandList();
				// dialogActive here means a save slot was chosen. selectedRow is the zero-based
				// slot, while progressManager.loadSlot is given selectedRow + 1.
				if (this.dialogActive)
				{
					try
					{
						if (false)
						{
							throw (IOException) null;
						}
						// loadRecord fills actionList. Its first entry becomes the player, whose
						// sprite animation becomes the animator.
						this.loadRecord(this.selectedRow);
						this.player = (BattleContext) this.actionList.get(0);
						this.animator = this.player.sprite;
						this.actorList = new CommandList();
						this.initDialogs();
						progressManager.loadSlot(this.selectedRow + 1);
						this.dialogActive = false;
						// Backdates playStart so play time carries on from the slot. With 60000 ms
						// saved, playStart lands one minute before now.
						playStart = System.currentTimeMillis() - slotPlayTimes[this.selectedRow];
						// The pause-menu entry codes depend on difficulty: hard mode adds entry 8
						// between entries 4 and 6. The key handling of state 16 acts on these
						// codes.
						if (hardMode)
						{
							GameConfig.itemTypes = new byte[] { 2, 3, 4, 8, 6, 7 };
						}
						else
						{
							GameConfig.itemTypes = new byte[] { 2, 3, 4, 6, 7 };
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// A new game sets both the current and the previous level to startLevel. Block
					// 100 compares against startLevel to detect a new game.
					this.initActors();
					this.initDialogs();
					this.currentLevel = startLevel;
					this.previousLevel = startLevel;
				}
				this.loadProgress = 98;
				break;
			}
			case 100:
				this.loadProgress = 0;
				freeMove = false;
				nextState = 10;
				// The last block opens the loaded level's scene, hands the screen to the map
				// (state 10) and releases the input lock.
				progressManager.loadScene(this.currentLevel);
				sceneActive = true;
				inputLocked = false;
				// A new game's scene gets five progress ticks at once, on top of the one every
				// frame gets after the draw switch.
				if (this.currentLevel.equals(startLevel)) // 新游戏
				{
					progressManager.tick();
					progressManager.tick();
					progressManager.tick();
					progressManager.tick();
					progressManager.tick();
				}
				// Map descriptions are only needed while loading, so they are dropped once the
				// scene exists.
				mapDescriptions = null;
				System.gc();
				this.isLoadingScreen = false;
				this.updateMusic();
				// Restores the saved tile position and free movement only when both coordinates
				// were recorded, that is, neither is -1.
				if ((this.savedTileX != -1) && (this.savedTileY != -1))
				{
					this.player.targetX = this.savedTileX;
					this.player.targetY = this.savedTileY;
					freeMove = this.savedFreeMove;
				}
				break;
			default:
				break;
			}
			this.loadProgress += 1;
			break;
		}
		case 2:
		{
			// scrollX counts title frames; it drives both the background pan and the blinking
			// prompt.
			this.scrollX += 1;
			if (this.titleImage == null)
			{
				this.titleImage = Util.loadImage("/title/title_title.png");
			}
			// With dialogActive set, the title runs the slot menu through updateSaveMenu until it
			// reports done. redrawBackground forces one full background draw first.
			if (this.dialogActive)
			{
				if (this.redrawBackground)
				{
					this.redrawBackground = false;
					this.drawTitleBackground();
				}
				if (this.updateSaveMenu())
				{
					this.dialogActive = false;
				}
			}
			else
			{
				switch (this.titlePhase)
				{
				case 0:
					// Pans the background at half speed: the source x is scrollX / 2, clamped at
					// width - 176 so the 176-pixel window never runs past the image. A
					// 300-pixel-wide image stops at x 124 from frame 248 on.
					Util.drawRegion(screenGraphics, this.titleBgImage, 0, (220 - this.titleBgImage.getHeight()) / 2,
							this.scrollX / 2 < this.titleBgImage.getWidth() - 176 ? this.scrollX / 2
									: this.titleBgImage.getWidth() - 176,
							0, 176, this.titleBgImage.getHeight());
					this.drawTitleWheel(3);
					Util.drawImage(screenGraphics, this.titleImage, (176 - this.titleImage.getWidth()) / 2,
							(220 - this.titleImage.getHeight()) / 2);
					Util.drawImage(screenGraphics, this.titleGtsImage, (176 - this.titleGtsImage.getWidth()) / 2,
							(220 + this.titleImage.getHeight()) / 2 - this.titleGtsImage.getHeight() - 6);
					// The prompt appears after 25 frames and then on 3 of every 5 frames (scrollX
					// % 5 of 2, 3 or 4), which makes it blink.
					if ((this.scrollX >= 25) && ((this.scrollX % 5) >= 2))
					{
						drawOutlinedText("按5键继续", 88,
								(220 + this.titleImage.getHeight()) / 2 + this.titleGtsImage.getHeight() + 10, 65,
								3575733, 16777215);
					}
					break;
				case 1:
				{
					this.drawTitleBackground();
					// Draws a bar optionBarWidth wide, centered on x 88 and starting at slideY. It is
					// made of two lines, two light strips and a fill, with reelImage as its
					// right end and the same image rotated 180 degrees as its left end.
					int top = this.slideY;
					int slideW = this.optionBarWidth;
					int rowY = top;
					int rowX = 88;
					int left = 88 - slideW / 2;
					screenGraphics.setClip(0, 0, 176, 220);
					screenGraphics.setColor(5786695);
					screenGraphics.drawLine(left + 3, rowY + 3, left + slideW - 6, rowY + 3);
					screenGraphics.drawLine(left + 3, rowY + this.reelImage.getHeight() - 4, left + slideW - 6,
							rowY + this.reelImage.getHeight() - 4);
					fillRect(left + 3, rowY + 4, slideW - 6, 3, 13680289);
					fillRect(left + 3, rowY + this.reelImage.getHeight() - 7, slideW - 6, 3, 13680289);
					fillRect(left + 3, rowY + 7, slideW - 6, this.reelImage.getHeight() - 14, 16711152);
					drawRotatedImage(this.reelImage, 0, 0, this.reelImage.getWidth(),
							this.reelImage.getHeight(), left + slideW - this.reelImage.getWidth(), rowY, 0);
					drawRotatedImage(this.reelImage, 0, 0, this.reelImage.getWidth(),
							this.reelImage.getHeight(), left, rowY, 180);
					// Columns 2 and 3 of optionFrames[optionIndex] serve as the label's width and height
					// when centering. Until optionBarWidth exceeds the label width, it is set to that
					// width plus four end-image widths, so the label and arrows first show on the
					// next frame.
					if (this.optionBarWidth > this.optionFrames[this.optionIndex][2])
					{
						Util.drawRegion(screenGraphics, this.optionImage, (176 - this.optionFrames[this.optionIndex][2]) / 2,
								this.slideY + (this.reelImage.getHeight() - this.optionFrames[this.optionIndex][3])
										/ 2,
								this.optionFrames[this.optionIndex]);
						// The arrows sit 22 and 30 pixels outside the label and shift one pixel
						// outward on odd animTick values. After drawing, slideY moves by
						// slideOffsets, taking the next entry every two frames and wrapping at the
						// array's end.
						drawRotatedImage(this.titleArrowImage, 0, 0, this.titleArrowImage.getWidth(),
								this.titleArrowImage.getHeight(),
								(176 + this.optionFrames[this.optionIndex][2]) / 2 + 22 + this.animTick % 2,
								this.slideY + (this.reelImage.getHeight() - this.titleArrowImage.getHeight()) / 2,
								0);
						drawRotatedImage(this.titleArrowImage, 0, 0, this.titleArrowImage.getWidth(),
								this.titleArrowImage.getHeight(),
								(176 - this.optionFrames[this.optionIndex][2]) / 2 - 30 - this.animTick % 2,
								this.slideY + (this.reelImage.getHeight() - this.titleArrowImage.getHeight()) / 2,
								180);
						this.barTicks += 1;
						this.slideY += this.slideOffsets[this.barTicks / 2 % this.slideOffsets.length];
					}
					else
					{
						this.optionBarWidth = this.optionFrames[this.optionIndex][2] + 4 * this.reelImage.getWidth();
					}
					break;
				}
				default:
					break;
				}
			}
			break;
		}
		case 4:
		case 5:
		{
			if (redrawBackground)
			{
				this.redrawBackground = false;
				this.drawTitleBackground();
			}
			// Help screen: two nested boxes, back and next buttons, and the helpTitle centered
			// within the first font line of the inner area.
			drawBox(22, 12, 132, 165, 42683, false);
			drawBox(24, 14, 128, 161, 11071991, true);
			this.drawBackButton(screenGraphics, 27, 182);
			this.drawNextButton(screenGraphics, 134, 182);
			drawCenteredText(88, 17 + font.getHeight() / 2, this.helpTitle, 3452617);
			TextBox box = textBox;
			int scroll = this.helpScroll;
			int topY = 17 + font.getHeight();
			int boxH = 145 - font.getHeight();
			int color = 3452617;
			// The text is clipped to the box and drawn higher by helpScroll lines, each one font
			// height plus 3 pixels tall.
			screenGraphics.setClip(30, topY, 122, boxH);
			screenGraphics.setColor(color);
			box.draw(screenGraphics, 1, 30,
					topY - scroll * (font.getHeight() + 3), 30, topY, 122, boxH);
			int lines = this.helpLines;
			int total = this.helpTotal;
			int barY = 17 + font.getHeight();
			int barH = 145 - font.getHeight();
			int thumbColor = 11071991;
			int trackColor = 42683;
			// The track is always drawn; a thumb appears only when the text overflows. Example
			// with 20 lines, 8 visible and a 130-pixel track: at scroll 5 the thumb starts 32
			// pixels down and is 52 tall. At scroll 12, where 12 + 8 reaches the end, it fills the
			// remaining 52 pixels.
			fillCutCornerRect(144, barY, 3, barH, trackColor, 1);
			if (lines < total)
			{
				if (scroll + lines >= total)
				{
					fillCutCornerRect(144, barY + scroll * barH / total, 3,
							barH - scroll * barH / total, thumbColor, 1);
				}
				else
				{
					fillCutCornerRect(144, barY + scroll * barH / total, 3,
							lines * barH / total, thumbColor, 1);
				}
			}
			// The clip is narrowed to titleGtsImage's own rectangle at y 201 before it is drawn,
			// because the previous clip was the text box.
			screenGraphics.setClip(88 - this.titleGtsImage.getWidth() / 2, 201, this.titleGtsImage.getWidth(),
					this.titleGtsImage.getHeight());
			drawRotatedImage(this.titleGtsImage, 0, 0, this.titleGtsImage.getWidth(),
					this.titleGtsImage.getHeight(), 88 - this.titleGtsImage.getWidth() / 2, 201, 0);
			// The first key set returns to the title. The second scrolls forward and wraps to the
			// top when the last page would pass the end. The third scrolls back and wraps from the
			// top to the last full page, helpTotal - helpLines. Scrolling does nothing when all
			// lines fit.
			if (input.isPressed(0x1020 | 0x40000 | 0x2000))
			{
				nextState = 2;
				input.reset();
			}
			else if (input.isPressed(0x100 | 0x20000))
			{
				if (this.helpLines < this.helpTotal)
				{
					this.helpScroll += 1;
					if (this.helpScroll + this.helpLines > this.helpTotal)
					{
						this.helpScroll = 0;
					}
				}
			}
			else if (input.isPressed(16388))
			{
				if (this.helpLines < this.helpTotal)
				{
					this.helpScroll -= 1;
					if (this.helpScroll < 0)
					{
						this.helpScroll = this.helpTotal - this.helpLines;
					}
				}
			}
			break;
		}
		case 10:
		{
			// When activeMenu is 6, gameOver is set, input is not locked and the last battle was
			// begun on the map, the message dialog opens by itself.
			if ((activeMenu == 6) && gameOver && !inputLocked && this.IS_SAVED)
			{
				this.exitRequested = true;
				this.setScreen(nextState);
			}
			// While an exit dialog is requested, the dialog replaces the rest of this screen's
			// drawing and updating. The key handling after the switch still runs, and so does the
			// progress tick unless a story task's window is open.
			if (this.exitRequested)
			{
				this.updateMessageDialog(activeMenu);
				break;
			}
			// The map is drawn in full only when no chooser, script, dialog, exit request or
			// dataManager state 2 is active. During a script it is drawn only when redrawNeeded
			// asks.
			if (!this.chooserShown && !this.scriptRunning && !this.dialogActive && !this.exitRequested
					&& dataManager.animCount != 2)
			{
				gameData.followCamera(this.player);
				gameData.render(screenGraphics);
			}
			// A script's redraw request is used up here and passed on as needsRedraw, so the
			// panels repaint after the map.
			if (this.scriptRunning && this.redrawNeeded)
			{
				gameData.render(screenGraphics);
				this.redrawNeeded = false;
				this.needsRedraw = true;
			}
			messageBox.updateTextBox();
			drawBackdrop(gameData.showTintOverlay);
			// Walk playback waits until messageBox is ready, then advances each moving actor one
			// trail step per frame.
			if (this.waitingForDialog)
			{
				if (!messageBox.updateChoices())
				{
					break;
				}
				for (int i = 0; i < this.actorList.size(); i++)
				{
					if (((Actor) this.actorList.get(i)).moving)
					{
						// When an actor reaches its last dialog (counter, apart from the sprite's
						// frame), counter resets to 0,
						// it becomes the only selected actor, the wait ends, and controls stay
						// blocked for 4 frames. The trail lookup casts the actor to Npc, so moving
						// actors here must be Npc instances.
						if (((Actor) this.actorList.get(i)).counter + 1 >= ((Npc) this.actorList.get(i)).dialogs.length)
						{
							((Actor) this.actorList.get(i)).counter = 0;
							this.selectOnly(i);
							((Actor) this.actorList.get(i)).moving = false;
							this.waitingForDialog = false;
							this.cooldown = 4;
						}
						else
						{
							((Actor) this.actorList.get(i)).counter += 1;
							messageBox.setChoices(((Npc) this.actorList.get(i)).dialogs[((Actor) this.actorList.get(i)).counter]);
						}
					}
				}
			}
			// Shows drop results one message at a time. Each time messageBox.update reports true,
			// gameData.rewardIndex moves to the next entry of dropResults, which is shown and added with
			// addBonus. If rewardIndex is 0 with three results, entries 1 and 2 follow and then
			// eventPending clears.
			if (this.eventPending)
			{
				if (!this.eventPending || !messageBox.updateTextBox())
				{
					break;
				}
				if (gameData.rewardIndex < gameData.dropResults.size() - 1)
				{
					gameData.rewardIndex += 1;
					int[] drop = (int[]) gameData.dropResults.get(gameData.rewardIndex);
					String suffix = "";
					// Quality 1 or 2 wraps the item name in <g> or <p> markers on both sides;
					// other qualities add no marker. The message reads 获得了 ("obtained"), the name,
					// ×, and the count.
					switch (itemTable.getRarity(drop[0]))
					{
					case 1:
						suffix = "<g>";
						break;
					case 2:
						suffix = "<p>";
						break;
					default:
						break;
					}
					messageBox.showTextBox((("获得了" + suffix) + getLabel(drop[0])) + suffix + "×" + drop[1], 6, true);
					this.addBonus(drop[0], drop[1]);
					break;
				}
				this.eventPending = false;
				break;
			}
			if (this.chooserShown)
			{
				// While the chooser is shown, each frame waits on updateSaveMenu, and the rest of
				// the screen runs only after it reports done.
				if (!this.updateSaveMenu())
				{
					break;
				}
				this.chooserShown = false;
			}
			// A story task's window (shop, save, choice) is stepped here, over the map that holds
			// still under it, and not by the tick after the draw switch.
			if (this.scriptRunning)
			{
				progressManager.tick();
			}
			// idleTicks drops by one each frame, except when exitRequested is set at this point,
			// where the increment cancels the drop.
			this.idleTicks -= 1;
			if (this.exitRequested)
			{
				this.idleTicks += 1;
			}
			if (this.isHudDirty)
			{
				if (messageBox.updateTextBox())
				{
					this.isHudDirty = false;
				}
			}
			this.updatePoison();
			// The soft-key tabs in the two bottom corners are drawn only when no transition,
			// hidden HUD, trade, menu lock, script or cooldown is active and the level is not
			// /spa/hg03.spa. The left tab takes softMenuImage's strip at y 13, the right one the
			// strip at y 0, each 31 by 13.
			if (!keepTransition && !hideHud && (!this.currentLevel.equals("/spa/hg03.spa")) && !this.inTrade
					&& !menuLocked && !this.scriptRunning && this.cooldown <= 0)
			{
				Util.drawGauge(screenGraphics, 16773558, 0, 202, 48, 48, 18, true);
				bevelFrame(-15, 202, 65, 25);
				Util.drawRegion(screenGraphics, this.softMenuImage, 3, 206, 0, 13, 31, 13);
				Util.drawGauge(screenGraphics, 16773558, 128, 202, 50, 50, 18, true);
				bevelFrame(126, 202, 65, 25);
				Util.drawRegion(screenGraphics, this.softMenuImage, 140, 206, 0, 0, 31, 13);
			}
			// advancePhase runs on every frame that reaches the end of this screen, after the HUD.
			this.advancePhase();
			break;
		}
		case 11:
			updateBattle();
			break;
		case 12:
			runLoadStep();
			break;
		case 14:
			runSceneLoadStep();
			break;
		case 15:
			drawMenuButtons();
			break;
		case 16:
			// Pause menu. A pending redraw request repaints the map under the panel once.
			if (redrawNeeded)
			{
				gameData.render(screenGraphics);
				redrawNeeded = false;
			}
			if (!chooserShown && !dialogActive)
			{
				if (exitRequested)
				{
					updateMessageDialog(activeMenu);
					break;
				}
				// pageStep paces the menu. Step 0 waits one frame. Step 1 draws the panel, with
				// the options inset by the border sizes in columns 2 and 3 of
				// layoutTable[frameIndex]. Step 2 closes the menu and returns to the map, leaving
				// the scene paused when nextSubMode is 6.
				switch (pageStep)
				{
				case 0:
					pageStep += 1;
					break;
				case 1:
					drawFrame((176 - panelWidth) / 2, (220 - panelHeight) / 2, panelWidth, panelHeight);
					drawOptionsPanel((176 - panelWidth) / 2 + layoutTable[frameIndex][2],
						(220 - panelHeight) / 2 + layoutTable[frameIndex][3],
						panelWidth - 2 * layoutTable[frameIndex][2],
						panelHeight - 2 * layoutTable[frameIndex][3]);
					break;
				case 2:
					pageStep = 0;
					menuButtonSheet = null;
					sceneActive = true;
					nextState = 10;
					if (nextSubMode == 6)
					{
						sceneActive = false;
					}
					break;
				default:
					break;
				}
			}
			else
			{
				// While a chooser or dialog is open, the frame animation runs in place of the
				// menu; when updateSaveMenu reports done, both close.
				if (updateSaveMenu())
				{
					chooserShown = false;
					dialogActive = false;
				}
				break;
			}
			break;
		case 17:
		{
			if (redrawBackground && this.repaintRequested)
			{
				gameData.render(screenGraphics);
				this.redrawBackground = false;
			}
			// Panels are centered on the 176 by 220 screen, so a dialogWidth of 150 puts x at 13.
			// Content is inset 10 pixels and leaves room at the bottom for
			// layoutTable[confirmButtonRow][3] plus 3.
			int x = (176 - panelWidth) / 2;
			int y = (220 - panelHeight) / 2;
			this.drawFrame(x, y, panelWidth, panelHeight);
			// listIndex is the absolute row: the scroll offset plus the row within the visible
			// page.
			this.listIndex = this.scrollBase + this.tabIndex;
			this.drawDetailPanel(x + 10, y + 10, panelWidth - 20, panelHeight - 20 - layoutTable[confirmButtonRow][3] - 3);
			break;
		}
		case 18:
		{
			if (redrawNeeded)
			{
				gameData.render(screenGraphics);
			}
			int x = (176 - panelWidth) / 2;
			int y = (220 - panelHeight) / 2;
			this.drawFrame(x, y, panelWidth, panelHeight);
			this.drawItemPanel(x + 10, y + 10, panelWidth - 20, panelHeight - 20 - layoutTable[confirmButtonRow][3] - 3);
			break;
		}
		case 19:
		{
			if (redrawNeeded)
			{
				gameData.render(screenGraphics);
				this.redrawNeeded = false;
			}
			if (this.exitRequested)
			{
				this.updateMessageDialog(activeMenu);
				break;
			}
			// showPopup follows idleExpired on every frame and decides, below, whether the panel
			// frame is repainted.
			if (this.idleExpired())
			{
				this.showPopup = true;
			}
			else
			{
				this.showPopup = false;
			}
			CommandList list = this.currentList;
			int x = (176 - panelWidth) / 2;
			int y = (220 - panelHeight) / 2;
			// With needsRedraw set, the frame is always repainted. Without it, the frame is
			// repainted only on tab 0 and only when no selection is active or the list is null or
			// empty; the list panel is always drawn.
			if (((this.menuState == 0) || this.needsRedraw) && (!this.showPopup || (this.menuState != 0)
					|| (list == null) || (list.size() == 0) || this.needsRedraw))
			{
				this.drawFrame(x, y, panelWidth, panelHeight);
			}
			this.drawItemPanel(x + 10, y + 10, panelWidth - 20, panelHeight - 20 - layoutTable[confirmButtonRow][3] - 10,
					this.listRows, list);
			break;
		}
		case 23:
		{
			if (redrawBackground)
			{
				this.redrawBackground = false;
				this.drawTitleBackground();
			}
			font.stringWidth("游戏音乐已开启");
			int rowH = 3 * font.getHeight() / 2;
			// Music setting screen: one row whose height is one and a half font lines, with the
			// label on the left and the current state in an inner box on the right.
			drawBox(13, (220 - rowH) / 2 - 15, 150, rowH, 42683, true);
			drawBox(92, ((220 - rowH) / 2) - 15 + 4, 67, rowH - 8, 11071991, false);
			drawOutlinedText("游戏音乐", 19, ((220 - rowH) / 2) - 15 + 6, 20, 3575733, 16777215);
			if (this.musicOn)
			{
				drawOutlinedText("已开启", 98, ((220 - rowH) / 2) - 15 + 6, 20, 3575733, 16777215);
			}
			else
			{
				drawOutlinedText("已关闭", 98, ((220 - rowH) / 2) - 15 + 6, 20, 3575733, 16777215);
			}
			this.drawBackButton(screenGraphics, 18, (220 - rowH) / 2 + rowH - 5);
			this.drawNextButton(screenGraphics, 143, (220 - rowH) / 2 + rowH - 5);
			// One key set flips the music flag and applies it at once; the other returns to the
			// title.
			if (input.isPressed(0x1020 | 0x40000))
			{
				this.musicOn = !this.musicOn;
				this.updateMusic();
			}
			else if (input.isPressed(8192))
			{
				nextState = 2;
			}
			break;
		}
		case 32:
			updateScene();
			break;
		case 33:
		{
			// Level-change loading. It uses the same counter pattern as the first load, with
			// blocks at 1, 10, 20, 40, 60 and 100, each followed by one idle frame.
			drawLoading();
			switch (this.loadProgress)
			{
			case 1:
				// With showLoadingTip set, the loading flag and its music updates are skipped at both
				// ends.
				if (!this.showLoadingTip)
				{
					this.isLoadingScreen = true;
					this.updateMusic();
				}
				this.loadProgress = 8;
				break;
			case 10:
				Animation.clearCache();
				// A fresh actor list is shared with messageBox. Every party member in actionList
				// loses its script id and target, so nothing carries over from the old scene and the
				// new scene's createNpc claims it again.
				this.actorList = new CommandList();
				messageBox.actorList = this.actorList;
				if (this.actionList != null)
				{
					for (int i = 0; i < this.actionList.size(); i++)
					{
						((Actor) this.actionList.get(i)).kind = -1;
						((Actor) this.actionList.get(i)).targetX = 0;
						((Actor) this.actionList.get(i)).targetY = 0;
					}
				}
				this.actors = new CommandList();
				System.gc();
				this.loadProgress = 18;
				break;
			case 20:
				// Message bubbles are rebuilt for messageBox.slotCount slots at the current font
				// height, and the sprite renderer is released before a new one replaces it.
				TextBox.clearAll();
				for (int i = 0; i < messageBox.slotCount; i++)
				{
					messageBox.bubbles[i] = new TextBox(font.getHeight());
				}
				this.assets.release();
				this.assets = null;
				this.assets = new SpriteRenderer(this);
				this.loadProgress = 38;
				break;
			case 40:
				// The scene is cleared before the new map's title and data are built from mapPath;
				// map descriptions are reloaded for this step.
				gameData.unload();
				mapDescriptions = Util.loadLines("/script/map_des.txt");
				MapScene.mapTitle = gameData.lookupMapName(gameData.mapPath);
				gameData.mapFlag = gameData.getMapValue();
				this.loadProgress = 58;
				break;
			case 60:
				// A level named map loads the world-map images. A second copy of map_city is built
				// through PngResource with replaceColors given colour 0 and 3159892, and kept as
				// backImage (drawn for locked nodes); the loader is dropped right after. Any other
				// level opens its scene instead.
				if (this.currentLevel.equals("map"))
				{
					this.dotImage = Util.loadImage("/UI/map_city.png");
					this.mapBgImage = Util.loadImage("/UI/map_bg.png");
					this.iconSheet = Util.loadImage("/UI/map_event.png");
					this.cursorImage = Util.loadImage("/UI/map_name.png");
					this.frameImage = Util.loadImage("/UI/map_ui.png");
					uiSheet = Util.loadImage("/UI/ui_2.png");
					(imageLoader = new PngResource("/UI/map_city.png", (byte) 1)).tintUnlisted(new int[] { 0 }, 3159892);
					this.backImage = imageLoader.toImage();
					imageLoader = null;
					messageBox.resetTextBox();
				}
				else
				{
					progressManager.loadScene(this.currentLevel);
				}
				this.loadProgress = 98;
				break;
			case 100:
				this.loadProgress = 0;
				// Both kinds start a transition in the last block. The world map moves to state 42
				// and starts its animation; a normal level returns to the map screen with three
				// extra progress ticks.
				this.startWipe(0, 0, 1, false);
				if (this.currentLevel.equals("map"))
				{
					this.nextSubMode = 7;
					nextState = 42;
					this.startAnimation();
				}
				else
				{
					this.nextSubMode = 1;
					this.inTrade = false;
					nextState = 10;
					progressManager.tick();
					progressManager.tick();
					progressManager.tick();
					mapDescriptions = null;
					System.gc();
				}
				if (!this.showLoadingTip)
				{
					this.isLoadingScreen = false;
					this.updateMusic();
				}
				break;
			default:
				break;
			}
			this.loadProgress += 1;
			break;
		}
		case 34:
		{
			drawLoading();
			// Return to the title. Block 1 sets 24, so block 25 runs on the very next frame, then
			// 50, then 100, with no idle frames between. Resources are unloaded before the title
			// images load.
			switch (this.loadProgress)
			{
			case 1:
				this.loadProgress = 24;
				break;
			case 25:
				this.unloadResources();
				this.loadProgress = 49;
				break;
			case 50:
				this.loadTitleImages();
				this.loadProgress = 99;
				break;
			case 100:
				this.loadProgress = 0;
				nextState = 2;
				break;
			default:
				break;
			}
			this.loadProgress += 1;
			break;
		}
		case 35:
		{
			// Music question on a white screen. One key set turns music on and starts it; the
			// other leaves it off. Both load the title images and go to the title.
			screenGraphics.setClip(0, 0, 176, 220);
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(0, 0, 176, 220);
			drawOutlinedText("是否打开游戏音乐", 88, 110, 65, 3575733, 16777215);
			drawOutlinedText("开启", 10, 210, 36, 3575733, 16777215);
			drawOutlinedText("关闭", 166, 210, 40, 3575733, 16777215);
			if (input.isPressed(4096))
			{
				this.musicOn = true;
				nextState = 2;
				this.loadTitleImages();
				this.updateMusic();
			}
			else if (input.isPressed(8192))
			{
				this.musicOn = false;
				nextState = 2;
				this.loadTitleImages();
			}
			break;
		}
		case 36:
		{
			int charW = font.stringWidth("单") + 2;
			// Centers four characters with a one-character gap between each. A 14-pixel charW
			// gives (176 - 56 - 42) / 2 = 39, and the characters land at 39, 67, 95 and 123, each
			// 2 × charW apart.
			int startX = ((176 - charW * "游戏失败".length()) - ((charW) * ("游戏失败".length() - 1))) / 2;
			switch (this.endStep)
			{
			case 0:
				// Step 0 loads the end script and dialog and hands the screen to state 32. The
				// labeled break skips the increment, so endStep stays at 1.
				dialogBox.load("/gut/end.gut");
				dataManager.loadDialog("/gut/end.dlg");
				nextState = 32;
				this.endStep = 1;
				break drawScreen;
			case 1:
				// Step 1 blacks the screen and draws the first character. Characters 2 to 4 are
				// added at steps 10, 20 and 30, and the frames between draw nothing.
				fillRect(0, 0, 176, 220, 0);
				drawOutlinedText("游戏失败".substring(0, 1), startX, 110, 68, 3575733, 16777215);
				break;
			case 10:
				drawOutlinedText("游戏失败".substring(1, 2), startX + charW + charW, 110, 68, 3575733, 16777215);
				break;
			case 20:
				drawOutlinedText("游戏失败".substring(2, 3), startX + (charW << 1) + (charW << 1), 110, 68, 3575733, 16777215);
				break;
			case 30:
				drawOutlinedText("游戏失败".substring(3, 4), startX + (charW * 3 + charW * 3), 110, 68, 3575733, 16777215);
				break;
			case 40:
				// Step 40 returns to the title and resets endStep, skipping the increment through
				// the labeled break.
				nextState = 2;
				this.loadTitleImages();
				this.endStep = 0;
				break drawScreen;
			default:
				break;
			}
			this.endStep++;
			break;
		}
		case 42:
			drawNodes();
			break;
		case 43:
			drawOgScreen();
			break;
		default:
			break;
		}

		// Progress advances once per frame only while a scene is active, input is not locked, no
		// scene is loading (state 33 gives its own ticks when done) and no story task's window is
		// open (screen 10 steps it). It runs after drawing and before this frame's keys.
		if ((progressManager != null) && sceneActive && !inputLocked && nextState != 33 && !scriptRunning)
		{
			progressManager.tick();
		}
		// Input handling for the current state
		switch (nextState)
		{
		case 2:
			this.handleMenuInput();
			break;
		case 10:
		{
			// The cooldown counts down even while the conditions below block the controls.
			if (this.cooldown > 0)
			{
				this.cooldown -= 1;
			}
			// Controls respond only when no animation, chooser, walk, script, exit dialog, trade
			// or menu lock is active and the cooldown has run out.
			if ((!this.animating && !this.chooserShown && !this.waitingForDialog && !this.scriptRunning
					&& !this.exitRequested && !this.inTrade && !menuLocked && (this.cooldown <= 0)))
			{
				this.updateControls();
				// The key masks are tested in order, so one press triggers at most one action.
				// Both menus set inputLocked, which also stops the progress tick while they are
				// open.
				if (input.isPressed(262176))
				{
					this.handleActions();
				}
				else if (input.isPressed(4096))
				{
					nextState = 16;
					this.selectedIndex = 0;
					inputLocked = true;
					menuButtonSheet = Util.loadImage("/UI/ui_1.png");
				}
				else if (input.isPressed(8192))
				{
					nextState = 15;
					this.selectedIndex = 0;
					inputLocked = true;
					menuButtonSheet = Util.loadImage("/UI/ui_1.png");
					// The three-entry menu loads the face images, ui_3 and the player's animator.
					// The cancel branch of state 15 releases these images.
					faceBigImage = Util.loadImage("/face/image.png");
					faceMiniImage = Util.loadImage("/face/face_mini.png");
					this.menuIconSheet = Util.loadImage("/UI/ui_3.png");
					this.animator = this.player.sprite;
				}
				else if (this.interactNearby())
				{
					this.nextSubMode = 2;
					this.startWipe(0, 0, 0, false);
				}
			}
			break;
		}
		case 15:
		{
			// The selection wraps over three entries: below 0 goes to 2, and above 2 goes to 0.
			if (input.isPressed(16388))
			{
				this.selectedIndex --;
				if (this.selectedIndex < 0)
				{
					this.selectedIndex = 2;
				}
			}
			else if (input.isPressed(131328))
			{
				this.selectedIndex ++;
				if (this.selectedIndex > 2)
				{
					this.selectedIndex = 0;
				}
			}
			else if (input.isPressed(0x1020 | 0x40000))
			{
				switch (this.selectedIndex)
				{
				case 0:
					this.selectedRow = 0;
					nextState = 17;
					this.animator = this.player.sprite;
					break;
				case 1:
					nextState = 18;
					this.scrollBase = 0;
					this.listIndex = 0;
					this.tabIndex = 0;
					this.selectedRow = 0;
					bagList.selected = 0;
					this.skillScroll = 0;
					// The description box is set up only when the first bag entry has item slots.
					// The TextBox is created once and reused, laid out to dialogWidth - 10 pixels.
					if ((((BattleContext) bagList.get(0)).skills != null)
							&& (((BattleContext) bagList.get(0)).skills.size() != 0))
					{
						if (textBox == null)
						{
							textBox = new TextBox(font.getHeight());
						}
						textBox.setText(skillTable.getDescription(((int[]) ((BattleContext) bagList.get(0)).skills.get(0))[0]));
						textBox.layout(font, 1, panelWidth - 10, 50);
					}
					break;
				case 2:
					nextState = 19;
					this.currentList = allTabs;
					faceMiniImage = Util.loadImage("/face/face_mini.png");
					this.listFrameImage = Util.loadImage("/UI/ui_4.png");
					this.scrollIndex = 0;
					this.selectedRow = 0;
					this.currentList.selected = 0;
					break;
				default:
					break;
				}
				// resetIdle runs after every confirm, whichever entry was chosen.
				this.resetIdle();
			}
			else if (input.isPressed(8192))
			{
				this.selectedIndex = 0;
				this.menuIconSheet = null;
				faceBigImage = null;
				faceMiniImage = null;
				SpriteRenderer.statusIcons = null;
				inputLocked = false;
				nextState = 10;
				menuButtonSheet = null;
			}
			break;
		}
		case 16:
		{
			// Keys are read only on step 1, while the panel is shown, and never while an exit
			// dialog is up.
			if (!this.exitRequested && (this.pageStep == 1))
			{
				if (input.isPressed(16388))
				{
					this.selectedIndex --;
					if (this.selectedIndex < 0)
					{
						this.selectedIndex = GameConfig.itemTypes.length - 1;
					}
				}
				else if (input.isPressed(0x100 | 0x20000))
				{
					this.selectedIndex ++;
					if (this.selectedIndex >= GameConfig.itemTypes.length)
					{
						this.selectedIndex = 0;
					}
				}
				else if (input.isPressed(0x1020 | 0x40000))
				{
					// The entry's byte value, not its position, picks the action, so one handler
					// serves both the normal and the hard-mode lists. Codes 0, 1, 2, 3, 4, 8 and 9
					// open the exit dialog with activeMenu 9, 10, 2, 3, 1, 5 and 4 unless isLocked
					// blocks them. Codes 2, 3 and 4 also need 10 to be unlocked.
					markLeftPressed(0);
					if (GameConfig.itemTypes[this.selectedIndex] == 0)
					{
						if (!isLocked(9))
						{
							this.exitRequested = true;
							activeMenu = 9;
							this.setScreen(nextState);
						}
					}
					else if (GameConfig.itemTypes[this.selectedIndex] == 1)
					{
						if (!isLocked(10))
						{
							this.exitRequested = true;
							activeMenu = 10;
							this.setScreen(nextState);
						}
					}
					else if (GameConfig.itemTypes[this.selectedIndex] == 2)
					{
						if (!isLocked(2) && !isLocked(10))
						{
							this.exitRequested = true;
							activeMenu = 2;
							this.setScreen(nextState);
						}
					}
					else if (GameConfig.itemTypes[this.selectedIndex] == 3)
					{
						if (!isLocked(3) && !isLocked(10))
						{
							this.exitRequested = true;
							activeMenu = 3;
							this.setScreen(nextState);
						}
					}
					else if (GameConfig.itemTypes[this.selectedIndex] == 4)
					{
						if (!isLocked(1) && !isLocked(10))
						{
							this.exitRequested = true;
							activeMenu = 1;
							this.setScreen(nextState);
						}
						else
						{
							// When code 4 is blocked, the chooser opens on row 0 in its place.
							this.selectedRow = 0;
							this.openSaveMenu();
							this.chooserShown = true;
							this.nextSubMode = -1;
						}
					}
					else if (GameConfig.itemTypes[this.selectedIndex] == 6)
					{
						this.musicOn = !this.musicOn;
						this.updateMusic();
					}
					else if (GameConfig.itemTypes[this.selectedIndex] == 5)
					{
						// Code 5 opens the slot dialog instead of the chooser and pauses the
						// scene.
						this.selectedRow = 0;
						this.openSaveMenu();
						this.chooserShown = false;
						this.dialogActive = true;
						scanningSlots = false;
						sceneActive = false;
					}
					else if (GameConfig.itemTypes[this.selectedIndex] == 8)
					{
						if (!isLocked(5))
						{
							this.exitRequested = true;
							activeMenu = 5;
							this.setScreen(nextState);
						}
					}
					else if (GameConfig.itemTypes[this.selectedIndex] == 7)
					{
						// Code 7 leaves through a transition with nextSubMode 6. pageStep 2 makes
						// the next draw pass return to state 10 with the scene left paused.
						this.nextSubMode = 6;
						this.startWipe(0, 0, 0, false);
						this.pageStep = 2;
						inputLocked = false;
						sceneActive = false;
					}
					else if (GameConfig.itemTypes[this.selectedIndex] == 9)
					{
						this.exitRequested = true;
						activeMenu = 4;
						this.setScreen(nextState);
					}
				}
				else if (input.isPressed(8192))
				{
					// Cancel closes through pageStep 2 with no follow-up mode, and releases the
					// input lock.
					markRightPressed(0);
					this.pageStep = 2;
					inputLocked = false;
					this.nextSubMode = -1;
				}
			}
			break;
		}
		case 17:
			this.handleEquipInput();
			break;
		case 18:
			this.handleListInput();
			break;
		case 19:
			this.handleItemInput();
			break;
		case 42:
			this.handleWorldMapInput();
			break;
		default:
			break;
		}

		// Ends the frame: the Graphics is no longer usable, and the next paint may run.
		screenGraphics = null;
		painting = false;
	}



    /*
     * A full-screen 176x220 canvas that runs the game's timing loop and draws several screens: the
     * loading bar or loading text, the animated title wheel and its option bar, a skill or item popup,
     * and a page of promotional images with descriptions. run() drives everything. A fixed-step
     * startup phase repeatedly calls hook() until a time budget is spent. After that, an 80 ms tick
     * loop polls input and repaints until running is cleared. Most drawing goes through the shared
     * static screenGraphics and the Util helpers, and always clips to the whole screen first. Screen
     * changes are requested by writing nextState, and images are loaded lazily and set to null when a
     * screen is left.
     */

    public static boolean flagSet;
    private Image extraImage;
    public int extraState;
    private Image extraImage2;
    private Image extraImage3;
    private short[][] frameRects;
    private static int thirdIconIndex;
    private static int fifthIconIndex;
    private static int fourthIconIndex;

    private static int firstIconIndex;
    private boolean textReady;

    private int textHeight;

    private Sprite loadAnim;

    private byte loaderStage = 2;
    private int loaderState;
    private int loaderStep;
    private int loaderCount;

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
            // Example: with bufferLength 50, a 20 ms frame sleeps 30 ms and a 70 ms frame does not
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
                if (delta < bufferLength) {
                    try {
                        Thread.sleep(bufferLength - delta);
                    } catch (Exception ignored) { }
                    elapsedMillis += bufferLength;
                } else {
                    elapsedMillis += bufferLength;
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
        while (running) {
            long start = System.currentTimeMillis();
            if (tickCountdown > 0L) {
                tickCountdown--;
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
        // Reached only after running turns false, so leaving the loop always closes the
        // application.
        MainMidlet.mid.destroyApp(true);
    }

    /**
     * Restarts the one-second idle window and also sends the skill popup back to its layout step.
     */
    public final void resetIdle() {
        skillPopupStep = 0;
        idleStart = currentMillis();
    }

    public final boolean idleExpired() {
        return currentMillis() - idleStart > 1000L;
    }

    /**
     * Called every frame with the same arguments. The first call does the layout, which fills
     * candidateList, skillUnlocks, popupHeight and popupY. Later calls draw from those fields, so
     * changing the skill needs a reset of skillPopupStep first. A skillId of -100 draws nothing.
     */
    private void drawSkillPopup(int skillId, int px, int py, int extra, boolean showDetail) {
        final int boxWidth = 120;

        if (skillId == -100) {
            return;
        }

        switch (skillPopupStep) {
            case 0:
                popupY = py;
                repaintRequested = false;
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
                        if (itemTable.canEquip(skillId, (BattleContext) actionList.get(i))) {
                            candidateList.add((BattleContext) actionList.get(i));
                        }
                    }
                    if (skillId <= 200 && skillId >= 100) {
                        skillUnlocks = itemTable.getBonuses(skillId);
                    } else {
                        // Ids below 100 are no equipment and unlock nothing.
                        skillUnlocks = new int[0];
                    }
                    // Height is the face image plus three text rows plus 14 px of padding.
                    // Example: a face 20 px high and rows 10 px high give 64; a skill count above
                    // 1 adds 10, and more than two nonzero unlocks add 15, giving 89.
                    popupHeight = faceMiniImage.getHeight() + layoutTable[levelLabelRow][3] * 3 + 14;
                    if (itemTable.getTaughtSkill(skillId) > 1) {
                        popupHeight += layoutTable[levelLabelRow][3];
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
                        popupHeight += layoutTable[levelLabelRow][3] + 5;
                    }
                } else {
                    // A large temporary height gives the text box an unbounded area to lay out in;
                    // the real height is then taken from the laid-out text plus 6 px.
                    popupHeight = 1000;
                    String text;
                    if (skillId >= 100 && skillId <= 200) {
                        text = itemTable.getName(skillId);
                    } else if (skillId >= 0 && skillId <= 99) {
                        text = medicineTable.getDescription(skillId);
                    } else {
                        // Fallback text for ids outside both known ranges.
                        text = "无";
                    }
                    textBox = new TextBox(font.getHeight());
                    textBox.setVisible(false);
                    textBox.setText(text);
                    textBox.layout(font, 1, 116, popupHeight - 4);
                    popupHeight = textBox.getTextHeight() + 6;
                }
                // For lower rows in these states, the popup is moved up by its own height plus one
                // text line so that it opens above the anchor.
                if (selectedRow >= 3 && (nextState == 19 || nextState == 11 || hasSpecialItem)) {
                    popupY -= popupHeight + font.getHeight();
                }
                skillPopupStep++;
                break;
            case 1:
                // Step 1 only sets repaintRequested and waits one frame before drawing
                // starts.
                repaintRequested = true;
                skillPopupStep++;
                break;
            case 2:
                // Step 2 redraws every frame and never advances by itself; it stays here until
                // skillPopupStep is reset from outside.
                repaintRequested = true;
                if (showDetail && skillId >= 0 && skillId <= 200) {
                    drawFrame(px, popupY, boxWidth, popupHeight);
                    // Draws the faces of the members who can equip the item
                    for (int i = 0; i < candidateList.size(); i++) {
                        // Icons are spaced horizontally by the width held in faceMiniFrames[0][2].
                        drawFace(((BattleContext) candidateList.get(i)).id, 2, px + 6 + i * faceMiniFrames[0][2], popupY + 1, true);
                    }
                    screenGraphics.setColor(0xFFC56B);
                    // Clipping to the popup keeps the separator line, the icons and the number
                    // from being drawn outside the panel.
                    screenGraphics.setClip(px, popupY, boxWidth, popupHeight);
                    screenGraphics.drawLine(px + 2, popupY + 25, px + boxWidth - 3, popupY + 25);
                    Util.drawRegion(screenGraphics, uiSheet, px + 6, popupY + faceMiniFrames[0][3] + 6, layoutTable[levelLabelRow]);
                    drawNumberRight(itemTable.getRequiredLevel(skillId), screenGraphics,
                            px + 6 + layoutTable[levelLabelRow][2] + 7,
                            popupY + faceMiniFrames[0][3] + 6 + (layoutTable[levelLabelRow][3] - panelImage.getHeight() / 2) / 2,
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
                                            layoutTable[mpLabelRow]);
                                    drawCounter(skillUnlocks[i], px + iconPositions[idx + 1][0],
                                            popupY + iconPositions[idx + 1][1], 4);
                                    break;
                                case 2:
                                    Util.drawRegion(screenGraphics, menuButtonSheet,
                                            px + iconPositions[idx][0], popupY + iconPositions[idx][1],
                                            buttonRects[thirdIconIndex]);
                                    drawCounter(skillUnlocks[i], px + iconPositions[idx + 1][0],
                                            popupY + iconPositions[idx + 1][1], 4);
                                    break;
                                case 3:
                                    Util.drawRegion(screenGraphics, menuButtonSheet,
                                            px + iconPositions[idx][0], popupY + iconPositions[idx][1],
                                            buttonRects[fourthIconIndex]);
                                    drawCounter(skillUnlocks[i], px + iconPositions[idx + 1][0],
                                            popupY + iconPositions[idx + 1][1], 4);
                                    break;
                                case 4:
                                    Util.drawRegion(screenGraphics, menuButtonSheet,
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
                    if (itemTable.getTaughtSkill(skillId) > 1) {
                        // Both skill labels sit on the last line of the panel, one font height
                        // plus 2 px above its bottom edge.
                        drawLabel(0x92725A,
                                "技能:" + skillTable.getName(itemTable.getTaughtSkill(skillId)),
                                px + 6, popupY + popupHeight - (font.getHeight() + 2));
                    }
                    if (skillId == 137) {
                        drawLabel(0x92725A, "技能:自动恢复", px + 6, popupY + popupHeight - (font.getHeight() + 2));
                    }
                } else {
                    drawFrame(px, popupY, boxWidth, popupHeight);
                    textBox.setVisible(false);
                    // The non-detail popup draws only the text laid out in step 0, inset 2 px
                    // inside the panel.
                    drawCachedText(textBox, 1, px + 2, popupY + 2, 1, 0xB60000);
                }
                return;
            case 3:
                skillPopupStep = 0;
                return;
        }
    }

    /**
     * Draws one loading frame, either as a bar with a moving sprite or as a centred text page,
     * depending on showLoadingTip.
     */
    private void drawLoading() {
        if (!showLoadingTip) {
            // Assets are loaded while progress is 0 or 1, which covers the first frames of a new
            // load.
            if (loadProgress <= 1) {
                titleSideImage = Util.loadImage("/title/title_side.png");
                titleImage = Util.loadImage("/title/title_title.png");
                loadingBarImage = Util.loadImage("/title/loading_font.png");
                loadAnim = new Sprite(new Animation("/hero/chr_map_nezha.j10"));
                loadAnim.changeSequence(15, (byte) 0);
            }
            clipScreen();
            screenGraphics.setColor(0x000);
            screenGraphics.fillRect(0, 0, 176, 220);
            // Percentage to pixels across the 176-px width. Example: 50% gives 88 px; with a 16-px
            // tile that is 5 whole tiles plus an 8-px partial tile drawn through Util.drawRegion.
            int progress = (loadProgress * 176) / 100;
            int barHeight = loadingBarImage.getHeight();
            int barWidth = loadingBarImage.getWidth();
            int offsetY = 220 - (barHeight << 1);
            int full = progress / barWidth;
            for (int i = 0; i < full; i++) {
                Util.drawImage(screenGraphics, loadingBarImage, i * barWidth, offsetY);
            }
            if (progress % barWidth != 0) {
                Util.drawRegion(screenGraphics, loadingBarImage, full * barWidth, offsetY,
                        0, 0, progress % barWidth, loadingBarImage.getHeight());
            }
            // The sprite's x equals the progress in pixels, so it moves along with the front of
            // the bar.
            loadAnim.drawAt(screenGraphics, progress, offsetY + loadAnim.getHeight(loadAnim.getSequence()));
            loadAnim.advance();
        } else {
            // textReady makes sure the text is loaded and laid out only once per load; the page is
            // then centred vertically using the measured height.
            if (!textReady) {
                textReady = true;
                textBox.loadText("/script/word.txt", 7, Integer.toString(loadingTipKey));
                textBox.layout(font, 4, 166, 220);
                textBox.setVisible(false);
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
            loadingBarImage = null;
            titleSideImage = null;
            loadAnim = null;
            titleImage = null;
            showLoadingTip = false;
            textReady = false;
        }
    }

    /**
     * Loads the title screen images, resets the option bar's animation to its start, and starts
     * the first music track on loop.
     */
    private void loadTitleImages() {
        titleGtsImage = Util.loadImage("/title/title_gts.png");
        titleBgImage = Util.loadImage("/title/title_bg.png");
        optionImage = Util.loadImage("/title/title_option.png");
        titleImage = Util.loadImage("/title/title_title.png");
        reelImage = Util.loadImage("/title/title_reel.png");
        titleArrowImage = Util.loadImage("/title/title_arrow.png");
        titleSideImage = Util.loadImage("/title/title_side.png");
        // slideY places the reel image above the four stacked wheel rows, which are each half the
        // side image's height apart, plus 5 px.
        slideY = 220 - (titleSideImage.getHeight() << 2) - reelImage.getHeight() + 5;
        titlePhase = 0;
        scrollX = 0;
        playMusic(GameConfig.musicPaths[0], true);
        updateMusic();
        savedTileX = -1;
        savedTileY = -1;
    }

    /**
     * The logo is centred horizontally and placed three side-image heights above the bottom edge,
     * plus 5 px.
     */
    private void drawTitleBackground() {
        Util.drawImage(screenGraphics, titleBgImage, 0, (220 - titleBgImage.getHeight()) / 2);
        drawTitleWheel(3);
        Util.drawImage(screenGraphics, titleGtsImage, (176 - titleGtsImage.getWidth()) / 2,
                220 - titleSideImage.getHeight() * 3 + 5);
    }

    /**
     * Draws four strips stacked from the bottom edge upward and four mirrored strips from the top
     * edge, flipped by 180. wheelTick advances once per call, so rows move at a quarter, a half,
     * three quarters and a whole pixel per frame, wrapping every 40 px. Rows 0 and 2 scroll in the
     * opposite direction because their offset is 40 minus the value.
     */
    private void drawTitleWheel(int param) {
        if (titleSideImage == null) {
            titleSideImage = Util.loadImage("/title/title_side.png");
        }
        wheelTick++;
        drawWheelRow(220 - titleSideImage.getHeight() * 5 / 2, 40 - wheelTick / 4 % 40, 216, 0, false);
        drawWheelRow(220 - (titleSideImage.getHeight() << 1), (wheelTick / 2 % 40), 216, 1, false);
        drawWheelRow(220 - titleSideImage.getHeight() * 3 / 2, 40 - wheelTick * 3 / 4 % 40, 216, 2, false);
        drawWheelRow(220 - titleSideImage.getHeight(), (wheelTick % 40), 216, 3, false);
        drawWheelRow(titleSideImage.getHeight() * 3 / 2, 40 - wheelTick / 4 % 40, 216, 0, true);
        drawWheelRow(titleSideImage.getHeight(), (wheelTick / 2 % 40), 216, 1, true);
        drawWheelRow(titleSideImage.getHeight() / 2, 40 - wheelTick * 3 / 4 % 40, 216, 2, true);
        drawWheelRow(0, (wheelTick % 40), 216, 3, true);
    }

    /**
     * Fills one strip with 40x22 cells taken from column row*40 of the side image, using a step of
     * a quarter of the image width. Example: with a step of 40 it draws cells 0 to 5, starting at
     * x = -offset, which covers the screen for any offset from 0 to 39.
     */
    private void drawWheelRow(int y, int offset, int width, int row, boolean flip) {
        int step = titleSideImage.getWidth() / 4;
        for (int i = 0; i <= 216 / step; i++) {
            drawRotatedImage(titleSideImage, row * 40, 0, 40, 22, i * step - offset, y, flip ? 180 : 0);
        }
    }

    private void handleMenuInput() {
        // While a dialog opened from this menu is active, the title menu ignores all input.
        if (dialogActive) {
            return;
        }
        // Phase 0 waits, once scrollX has moved, for a single confirming key and then enters the
        // option-bar phase.
        if (titlePhase == 0 && scrollX >= 1) {
            if (input.isPressed(32)) {
                titlePhase++;
                input.reset();
            }
            return;
        }
        // Input is accepted only after optionBarWidth has passed the width of the current bar
        // frame, so key presses are ignored while the bar is still moving.
        if (titlePhase == 1 && optionBarWidth > optionFrames[optionIndex][2]) {
            if (input.isPressed(16) || input.isPressed(32768)) {
                // Moving left wraps from the first option to the last; moving right wraps from the
                // last to the first. Both set the bar width to twice the reel width.
                optionIndex = optionIndex - 1 < 0 ? titleOptions.length - 1 : optionIndex - 1;
                optionBarWidth = 2 * reelImage.getWidth();
                input.reset();
                return;
            }
            if (input.isPressed(64) || input.isPressed(65536)) {
                optionIndex = optionIndex + 1 >= titleOptions.length ? 0 : optionIndex + 1;
                optionBarWidth = 2 * reelImage.getWidth();
                input.reset();
                return;
            }
            if (input.isPressed(32) || input.isPressed(262144) || input.isPressed(4096)) {
                // Actions are chosen through titleOptions, so the bar positions can be mapped to any
                // order of actions.
                switch (titleOptions[optionIndex]) {
                    case 0:
                        // Releases the title images, switches to state 1, and records playStart for
                        // the load that follows.
                        titleBgImage = null;
                        titleGtsImage = null;
                        optionImage = null;
                        titleArrowImage = null;
                        titleSideImage = null;
                        reelImage = null;
                        optionIndex = 0;
                        scrollX = 0;
                        nextState = 1;
                        scanningSlots = true;
                        titleImage = null;
                        playStart = currentMillis();
                        titleBgImage = null;
                        titleGtsImage = null;
                        break;
                    case 1:
                        uiSheet = Util.loadImage("/UI/ui_2.png");
                        faceMiniImage = Util.loadImage("/face/face_mini.png");
                        // Loads each of the saveSlotCount records with scanningSlots set, and clears the
                        // flag when all are done.
                        for (int i = 0; i < saveSlotCount; i++) {
                            try {
                                scanningSlots = true;
                                // Keeps the IOException handler reachable
                                if (false) {
                                    throw (IOException) null;
                                }
                                loadRecord(i);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        scanningSlots = false;
                        openSaveMenu();
                        saveMenuStep = 1;
                        selectedIndex = 0;
                        // Setting dialogActive blocks this handler until something else clears it.
                        dialogActive = true;
                        chooserShown = false;
                        backgroundLoaded = false;
                        // The background is shifted by half of scrollX but is limited so that its
                        // right edge never goes past the screen. Example: a 300-px image with
                        // scrollX 400 gives min(200, 124) = 124.
                        Util.drawRegion(screenGraphics, titleBgImage, 0, (220 - titleBgImage.getHeight()) / 2,
                                scrollX / 2 < titleBgImage.getWidth() - 176 ? scrollX / 2 : titleBgImage.getWidth() - 176,
                                0, 176, titleBgImage.getHeight());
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
                        Util.drawRegion(screenGraphics, titleBgImage, 0, (220 - titleBgImage.getHeight()) / 2,
                                scrollX / 2 < titleBgImage.getWidth() - 176 ? scrollX / 2 : titleBgImage.getWidth() - 176,
                                0, 176, titleBgImage.getHeight());
                        drawTitleWheel(3);
                        break;
                    case 4:
                        nextState = 4;
                        textBox.clear();
                        textBox.loadText("/script/word.txt", 0);
                        textBox.layout(font, 1, 102, 10000);
                        textBox.setVisible(false);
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
                        textBox.setVisible(false);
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
                        running = false;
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
        textBox.layout(font, 1, 156, 180);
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
        Util.drawRegion(g, buttonSheet, x, y, 0, 0, 17, 14);
    }

    /**
     * The next button is the 12x14 region starting 18 px into the same sheet.
     */
    private void drawNextButton(Graphics g, int x, int y) {
        if (buttonSheet == null) {
            buttonSheet = Util.loadImage("/title_button2.png");
        }
        Util.drawRegion(g, buttonSheet, x, y, 18, 0, 12, 14);
    }

    /**
     * rect holds the source x, y, width and height within img; the last argument is passed through
     * unchanged to drawRotatedImage.
     */
    private static void drawRectImage(Image img, short[] rect, int x, int y, int anchor) {
        drawRotatedImage(img, rect[0], rect[1], rect[2], rect[3], x, y, anchor);
    }


    /*
     * Runs the game screen: moving map actors, drawing the scene and world-map chooser, and reading
     * keys, with the next screen chosen by writing the shared static nextState. Movement uses two
     * paths: stepToward follows a computed tile path one fixed-size step per call, while startMove and
     * advanceMove blend an actor from a start point to an end point over a set number of frames.
     * updateScene draws the map, letterbox bars and HUD each frame, then picks the next state once
     * dialogBox reports finished. drawNodes and handleWorldMapInput form the world-map chooser, sharing
     * selectedNode, anchorNode, nodeUnlocked and the slide-animation fields. All drawing goes through the static
     * screenGraphics, so it must be set before any draw method runs.
     */

   public static int[] frameCounts;
   private boolean ready;
   private boolean active;
   public static int prevState;

   // Moves the actor one step along its path toward the given tile, computing the path first if needed.
   public static void stepToward(Actor actor, int tileX, int tileY, int speed) {
      // A speed of zero ends the move at once, since moving zero pixels per call would never reach
      // the target.
      if(speed == 0) {
         actor.moveStatus = 1;
      } else {
         // With no path, this call only plans the route and aims at its first node; the actor does
         // not move until the next call.
         if(actor.path == null) {
            if(actor.posX == MapScene.tileToPixelX(tileX) && actor.posY == MapScene.tileToPixelY(tileY)) {
               actor.moveStatus = 1;
               return;
            }

            // computePath can leave the path null or empty, for example when no route exists, and
            // the actor then stays where it is.
            MapScene.computePath(actor, tileX, tileY, 16);
            if(actor.path == null) {
               return;
            }

            if(actor.path.size() == 0) {
               return;
            }

            // The path is read from its end, so the last element is always the next tile to reach.
            actor.pathNode = (int[])actor.path.get(actor.path.size() - 1);
            actor.targetX = MapScene.tileToPixelX(actor.pathNode[0]);
            actor.targetY = MapScene.tileToPixelY(actor.pathNode[1]);
            return;
         }

         // Reaching a node drops it from the end and aims at the next one; once the list is empty
         // the move is done and the path is cleared, so a later call starts planning again.
         if(actor.posX == actor.targetX && actor.posY == actor.targetY) {
            if(actor.path != null && actor.path.size() > 0) {
               actor.path.remove(actor.path.size() - 1);
            }

            if(actor.path != null && actor.path.size() > 0) {
               actor.pathNode = (int[])actor.path.get(actor.path.size() - 1);
               actor.targetX = MapScene.tileToPixelX(actor.pathNode[0]);
               actor.targetY = MapScene.tileToPixelY(actor.pathNode[1]);
               return;
            } else {
               actor.moveStatus = 1;
               actor.path = null;
            }
         } else if(actor.posX == actor.targetX && actor.posY != actor.targetY) {
            actor.setState(1);
            if(actor.posY < actor.targetY) {
               actor.posY += speed;
               actor.direction = 0;
            } else {
               actor.posY -= speed;
               actor.direction = 3;
            }
         } else if(actor.posX != actor.targetX && actor.posY == actor.targetY) {
            actor.setState(1);
            if(actor.posX < actor.targetX) {
               actor.posX += speed;
               actor.direction = 2;
            } else {
               actor.posX -= speed;
               actor.direction = 1;
            }
         } else if(actor.posX != actor.targetX && actor.posY != actor.targetY) {
            actor.setState(1);
            if(actor.posX < actor.targetX) {
               actor.posX += speed;
               actor.direction = 2;
            } else {
               actor.posX -= speed;
               actor.direction = 1;
            }

            if(actor.posY < actor.targetY) {
               actor.posY += speed;
               actor.direction = 0;
            } else {
               actor.posY -= speed;
               actor.direction = 3;
            }

         }
      }
   }

   /**
    * Faces along the longer axis of the planned move; ties go vertical. From (0,0) to (10,10) the
    * differences are equal, so endY greater than startY gives direction 0.
    */
   public static void faceTarget(Actor actor) {
      if(Math.abs(actor.endY - actor.startY) < Math.abs(actor.endX - actor.startX)) {
         if(actor.endX > actor.startX) {
            actor.direction = 2;
         } else {
            actor.direction = 1;
         }
      } else if(actor.endY > actor.startY) {
         actor.direction = 0;
      } else {
         actor.direction = 3;
      }

      actor.setState(1);
   }

   /**
    * Sets state 12 and faces the player: within 16 pixels horizontally only the vertical relation
    * counts, otherwise left or right. updateControls clears state 12 on tracking actors when free
    * movement starts.
    */
   public final void faceHero(Actor actor) {
      actor.state = 12;
      if(Math.abs(player.posX - actor.posX) < 16) {
         if(player.posY < actor.posY) {
            actor.direction = 3;
         } else {
            actor.direction = 0;
         }
      } else if(player.posX < actor.posX) {
         actor.direction = 1;
      } else {
         actor.direction = 2;
      }

   }

   /**
    * Prepares a straight move for advanceMove; speed must be nonzero because the distance is
    * divided by it.
    */
   public static void startMove(Actor actor, int targetX, int targetY, int speed, int reserved, int mode) {
      actor.startX = actor.posX;
      actor.startY = actor.posY;
      actor.endX = targetX;
      actor.endY = targetY;
      actor.moveStep = 0;
      // Frame count is the integer distance over speed: a distance of 30 at speed 4 gives 7
      // frames, and a distance shorter than speed gives 0, which advanceMove finishes on its first
      // call.
      actor.moveSteps = Util.distance(actor.startX, actor.startY, actor.endX, actor.endY) / speed;
      actor.moveMode = mode;
      if(mode == 0) {
         faceTarget(actor);
      }

   }

   /**
    * Returns true once the move started by startMove is over; a moveSteps of -1 marks an actor
    * with no move in progress.
    */
   public static boolean advanceMove(Actor actor) {
      if(actor.moveSteps == -1) {
         return true;
      } else {
         ++actor.moveStep;
         // The last frame snaps to the exact end point, so rounding in the blend never leaves the
         // actor short; mode 1 then plays the actor's action animation instead of returning it to
         // state 0.
         if(actor.moveStep >= actor.moveSteps) {
            actor.posX = actor.endX;
            actor.posY = actor.endY;
            actor.moveSteps = -1;
            if(actor.moveMode == 1) {
               actor.animator.setSequenceAt(actor.actionId, 0, (byte)3);
            } else {
               actor.setState(0);
            }

            return true;
         } else {
            // Multiplying before dividing keeps the blend accurate: from x 0 to 30 over 3 frames,
            // steps 1 and 2 give 10 and 20 and step 3 snaps to 30.
            actor.posX = actor.startX + actor.moveStep * (actor.endX - actor.startX) / actor.moveSteps;
            actor.posY = actor.startY + actor.moveStep * (actor.endY - actor.startY) / actor.moveSteps;
            return false;
         }
      }
   }

   private void updateScene() {
      // While a CG image is shown, nothing else is drawn and each branch returns, so the sequence
      // takes one stage per frame.
      if(messageBox.cgShown) {
         fillRect(0, 0, 176, 220, 0);
         if(messageBox.cgTick == 0) {
            messageBox.cgX -= 8;
            Util.drawImage(screenGraphics, messageBox.cgImage, messageBox.cgX, messageBox.cgY);
            // The image slides left 8 pixels a frame and stops once its left edge passes 8 pixels
            // beyond where its right edge would meet the 176-wide area.
            if(messageBox.cgX < 176 - messageBox.cgImage.getWidth() + 8) {
               messageBox.cgTick = 1;
            }

            return;
         }

         // Stage 1 fills the area once, then stage 2 keeps redrawing the image centred
         // horizontally while the cutscene runs on (until its closeCg).
         if(messageBox.cgTick == 1) {
            fillRect(0, 0, 176, 220, 16777215);
            messageBox.cgTick = 2;
            return;
         }

         if(messageBox.cgTick == 2) {
            Util.drawImage(screenGraphics, messageBox.cgImage, (176 - messageBox.cgImage.getWidth()) / 2, messageBox.cgY);
            dialogBox.run();
         }
      } else {
         // The map is drawn and the camera follows only when no chooser, special item, dialog,
         // exit menu, end sequence or load is active; those screens draw over whatever is already
         // in the buffer.
         if(!this.chooserShown && !this.hasSpecialItem && !this.dialogActive && !this.exitRequested && this.endStep == 0 && dataManager.animStep == 0) {
            if(this.cursor != null) {
               gameData.followCamera(this.cursor);
            }

            gameData.render(screenGraphics);
         }

         // letterbox bars: slide in, hold, slide out
         switch(this.barPhase) {
         case 0:
            ++this.barStep;
            // Bar height grows in proportion to barStep: with barHeight 30 and barSteps 10, step 5
            // draws 15 pixels at top and bottom.
            fillRect(0, 0, 176, this.barHeight * this.barStep / this.barSteps, 0);
            fillRect(0, 220 - this.barHeight * this.barStep / this.barSteps, 176, 220, 0);
            if(this.barStep >= this.barSteps) {
               ++this.barPhase;
            }
            break;
         case 1:
            fillRect(0, 0, 176, this.barHeight, 0);
            fillRect(0, 220 - this.barHeight, 176, this.barHeight, 0);
            break;
         case 2:
            --this.barStep;
            fillRect(0, 0, 176, this.barHeight * this.barStep / this.barSteps, 0);
            fillRect(0, 220 - this.barHeight * this.barStep / this.barSteps, 176, 220, 0);
            // Sliding out ends when barStep drops below zero, which resets the phase and raises
            // hasPending for the finished-dialog branch below.
            if(this.barStep < 0) {
               this.barPhase = 0;
               this.hasPending = true;
            }
         }

         if(this.endStep != 1) {
            gameData.drawHud();
         }

         drawBackdrop(gameData.showTintOverlay);
         if(this.exitRequested) {
            this.updateMessageDialog(activeMenu);
         }

         this.advancePhase();
         // Scene transitions happen only after the dialog finishes; the dialog runs once a frame,
         // and during the end sequence nothing else of the frame runs.
         if(!dialogBox.isFinished()) {
            dialogBox.run();
            if(this.endStep == 1) {
               return;
            }
         } else {
            backgroundLoaded = false;
            if(this.barPhase == 1) {
               this.barPhase = 2;
            }

            // A cutscenePath equal to either title entry returns to the title: level text and
            // resources are dropped, title images load and state 0 is chosen.
            if(cutscenePath != null && (cutscenePath.equals(startScreen) || cutscenePath.equals(resumeScreen))) {
               this.currentLevel = null;
               this.previousLevel = null;
               this.unloadResources();
               this.loadTitleImages();
               nextState = 0;
               cutscenePath = "";
               this.musicReady = false;
               this.updateMusic();
               this.barPhase = 0;
               return;
            }

            if(this.endStep == 1) {
               nextState = 36;
               return;
            }

            // After the bars have slid out, each NPC is moved to the midpoint of its min/max range
            // before state 10 runs.
            if(this.hasPending) {
               for(int i = 0; i < this.actors.size(); ++i) {
                  ((Npc)this.actors.get(i)).posX = (((Npc)this.actors.get(i)).minX + ((Npc)this.actors.get(i)).maxX) / 2;
                  ((Npc)this.actors.get(i)).posY = (((Npc)this.actors.get(i)).minY + ((Npc)this.actors.get(i)).maxY) / 2;
               }

               nextState = 10;
               backgroundLoaded = true;
               return;
            }
         }

      }
   }

   /**
    * Draws a bar sliding in from the left or right edge; offset is how far it has come, width
    * times step over steps, so width 100 at step 2 of 4 gives 50.
    */
   private void drawSlide(int width, boolean reversed, int step, int steps) {
      int offset = width * step / steps;
      int left = 176 - offset;
      int top = 195 - this.slideFrames[2][3];
      int transform;
      // Reversed bars are anchored at the right edge and drawn untransformed; others start at the
      // left and use transform 8192 with the end piece placed at offset.
      if(reversed) {
         transform = 0;
      } else {
         left = 0;
         transform = 8192;
      }

      drawRectImage(this.frameImage, this.slideFrames[2], reversed?left:offset - this.slideFrames[2][2], top, transform);

      // Enough repeated pieces are drawn to fill offset minus the end piece, plus one more so a
      // partial remainder is still covered.
      for(int segment = 0; segment < (offset - this.slideFrames[2][2]) / this.slideFrames[3][2] + 1; ++segment) {
         Util.drawRegion(screenGraphics, this.frameImage, reversed?left + this.slideFrames[2][2] + segment * this.slideFrames[3][2]:offset - this.slideFrames[2][2] - (segment + 1) * this.slideFrames[3][2], top + (this.slideFrames[2][3] - this.slideFrames[3][3]), this.slideFrames[3]);
      }

      // The label moves down by one frame height over the animation, from two heights above the
      // bar top at step 0 to one height above it at the last step.
      Util.drawRegion(screenGraphics, this.cursorImage, reversed?176 - width + this.slideFrames[2][2] + 5:10, top - 2 * this.lineFrames[this.selectedNode][3] + this.lineFrames[this.selectedNode][3] * step / steps + 5, this.lineFrames[this.selectedNode]);
   }

   /**
    * Starts the label slide for selectedNode and picks its side from the node's centre; 88 and 110
    * are half of the 176 and 220 extents used by the fills.
    */
   private void startAnimation() {
      this.animPhase = 1;
      this.animStep = 0;
      // A node centred at (110, 60) is right of 88 and above 110, so lineReversed is true and the
      // bar comes from the right edge.
      this.lineReversed = this.nodeCoords[2 * this.selectedNode] + this.nodeSizes[this.selectedNode][2] / 2 >= 88 && this.nodeCoords[2 * this.selectedNode + 1] + this.nodeSizes[this.selectedNode][3] / 2 <= 110 || this.nodeCoords[2 * this.selectedNode] + this.nodeSizes[this.selectedNode][2] / 2 <= 88 && this.nodeCoords[2 * this.selectedNode + 1] + this.nodeSizes[this.selectedNode][3] / 2 >= 110;
   }

   /**
    * Draws the world map shifted 6 pixels down, then blacks out 6-pixel strips at top and bottom
    * after undoing the shift.
    */
   private void drawNodes() {
      screenGraphics.translate(0, 6);
      screenGraphics.drawImage(this.mapBgImage, 0, 0, 20);

      for(int index = 0; index < this.nodeCoords.length / 2; ++index) {
         if(this.nodeUnlocked[index]) {
            Util.drawRegion(screenGraphics, this.dotImage, this.nodeCoords[index * 2], this.nodeCoords[index * 2 + 1], this.nodeSizes[index]);
         } else {
            Util.drawRegion(screenGraphics, this.backImage, this.nodeCoords[index * 2], this.nodeCoords[index * 2 + 1], this.nodeSizes[index]);
            int left = this.nodeCoords[index * 2] + 3;
            short top = this.nodeCoords[index * 2 + 1];

            // crossed-out mark over a locked node
            for(int step = 0; step < 6; ++step) {
               drawRectImage(this.iconSheet, this.iconFrames[1], left + step * 6, top + step * 6, 0);
               drawRectImage(this.iconSheet, this.iconFrames[1], left + step * 6, top + (6 - step) * 6 - 4, 90);
            }

            Util.drawRegion(screenGraphics, this.iconSheet, left + 15, top + 15, this.iconFrames[0]);
         }
      }

      // The anchor marker is built from frame 4 drawn unrotated, at 270 and at 180 around frame 5,
      // with frame 6 on top.
      drawRectImage(this.iconSheet, this.iconFrames[4], this.nodeCoords[this.anchorNode << 1] + 25, this.nodeCoords[(this.anchorNode << 1) + 1] - 15, 0);
      drawRectImage(this.iconSheet, this.iconFrames[5], this.nodeCoords[this.anchorNode << 1] + 25, this.nodeCoords[(this.anchorNode << 1) + 1] - 15 + this.iconFrames[4][3], 0);
      drawRectImage(this.iconSheet, this.iconFrames[4], this.nodeCoords[this.anchorNode << 1] + 25 + this.iconFrames[4][2], this.nodeCoords[(this.anchorNode << 1) + 1] - 15, 270);
      drawRectImage(this.iconSheet, this.iconFrames[4], this.nodeCoords[this.anchorNode << 1] + 25 + this.iconFrames[4][2], this.nodeCoords[(this.anchorNode << 1) + 1] - 15 + this.iconFrames[4][3], 180);
      Util.drawRegion(screenGraphics, this.iconSheet, this.nodeCoords[this.anchorNode << 1] + 28, this.nodeCoords[(this.anchorNode << 1) + 1] - 8, this.iconFrames[6]);
      // The selection marker jitters by animTick mod 3, so it shifts 0 to 2 pixels on both axes.
      Util.drawRegion(screenGraphics, this.iconSheet, this.nodeCoords[this.selectedNode << 1] + this.nodeSizes[this.selectedNode][2] / 2 + this.animTick % 3, this.nodeCoords[(this.selectedNode << 1) + 1] + this.nodeSizes[this.selectedNode][3] / 2 + this.animTick % 3, this.iconFrames[7]);
      switch(this.animPhase) {
      case 1:
         this.drawSlide(this.lineFrames[this.selectedNode][2] + (this.slideFrames[2][2] << 1) + 10, this.lineReversed, this.animStep, this.animLength);
         // The comparison uses animStep before the increment, so with animLength 4 steps 0 to 4
         // are drawn, then the step is clamped to 4 and the hold phase begins.
         if(this.animStep++ > this.animLength - 1) {
            this.animStep = this.animLength;
            ++this.animPhase;
         }
         break;
      case 2:
         this.drawSlide(this.lineFrames[this.selectedNode][2] + (this.slideFrames[2][2] << 1) + 10, this.lineReversed, this.animStep, this.animLength);
         break;
      case 3:
         this.drawSlide(this.lineFrames[this.selectedNode][2] + (this.slideFrames[2][2] << 1) + 10, this.lineReversed, this.animStep, this.animLength);
         // Sliding out also tests the value before the decrement, so step 0 is still drawn before
         // the phase goes back to idle.
         if(this.animStep-- < 1) {
            this.animPhase = 0;
         }
      }

      screenGraphics.translate(0, -6);
      fillRect(0, 0, 176, 6, 0);
      fillRect(0, 214, 176, 6, 0);
   }

   /**
    * One pair of direction keys moves to the previous selectable node in nodesByX or nodesByY,
    * the opposite pair to the next; the scan skips nodes whose flag is false and leaves the
    * selection unchanged if none is found.
    */
   private void handleWorldMapInput() {
      int index;
      if(input.isHeld(16) || input.isHeld(32768)) {
         for(index = 1; index < this.nodesByX.length; ++index) {
            if(this.selectedNode == this.nodesByX[index]) {
               // Walks back from the current position to index 0 past locked nodes; the test after
               // it accepts the result only if that node is selectable.
               for(index += -1; index > 0 && !this.nodeUnlocked[this.nodesByX[index]]; --index) {
                  ;
               }

               if(index >= 0 && this.nodeUnlocked[this.nodesByX[index]]) {
                  this.selectedNode = this.nodesByX[index];
                  this.startAnimation();
               }
               break;
            }
         }
      } else if(!input.isHeld(64) && !input.isHeld(65536)) {
         if(input.isHeld(4) || input.isHeld(16384)) {
            for(index = 1; index < this.nodesByY.length; ++index) {
               if(this.selectedNode == this.nodesByY[index]) {
                  for(index += -1; index > 0 && !this.nodeUnlocked[this.nodesByY[index]]; --index) {
                     ;
                  }

                  if(index >= 0 && this.nodeUnlocked[this.nodesByY[index]]) {
                     this.selectedNode = this.nodesByY[index];
                     this.startAnimation();
                  }
                  break;
               }
            }
         } else if(!input.isHeld(256) && !input.isHeld(131072)) {
            if(input.isPressed(32) || input.isPressed(262144)) {
               // Confirm on the anchored node frees the world-map images and enters that node's
               // map; on any other selectable node it only moves the anchor, so entering takes two
               // presses.
               if(this.selectedNode == this.anchorNode) {
                  this.dotImage = null;
                  this.mapBgImage = null;
                  this.iconSheet = null;
                  this.cursorImage = null;
                  this.frameImage = null;
                  this.backImage = null;
                  switch(this.selectedNode) {
                  case 0:
                     dataManager.enterMap("/spa/ct01.spa");
                     break;
                  case 1:
                     dataManager.enterMap("/spa/hg00.spa");
                     break;
                  case 2:
                     dataManager.enterMap("/spa/lo01.spa");
                     break;
                  case 3:
                     dataManager.enterMap("/spa/qy01.spa");
                     break;
                  case 4:
                     dataManager.enterMap("/spa/cp01.spa");
                     break;
                  case 5:
                     dataManager.enterMap("/spa/bg01.spa");
                     break;
                  case 6:
                     dataManager.enterMap("/spa/ju01.spa");
                  }

                  gameOver = true;
               } else if(this.selectedNode != this.anchorNode && this.nodeUnlocked[this.selectedNode]) {
                  this.anchorNode = this.selectedNode;
               }
            }
         } else {
            // Forward scan: the loops stop at the last entry, so the final node is checked only by
            // the test after the loop.
            for(index = 0; index < this.nodesByY.length - 1; ++index) {
               if(this.selectedNode == this.nodesByY[index]) {
                  for(index = index + 1; index < this.nodesByY.length - 1 && !this.nodeUnlocked[this.nodesByY[index]]; ++index) {
                     ;
                  }

                  if(index < this.nodesByY.length && this.nodeUnlocked[this.nodesByY[index]]) {
                     this.selectedNode = this.nodesByY[index];
                     this.startAnimation();
                  }
                  break;
               }
            }
         }
      } else {
         for(index = 0; index < this.nodesByX.length - 1; ++index) {
            if(this.selectedNode == this.nodesByX[index]) {
               for(index = index + 1; index < this.nodesByX.length - 1 && !this.nodeUnlocked[this.nodesByX[index]]; ++index) {
                  ;
               }

               if(index < this.nodesByX.length && this.nodeUnlocked[this.nodesByX[index]]) {
                  this.selectedNode = this.nodesByX[index];
                  this.startAnimation();
               }
               break;
            }
         }
      }

      // The input state is reset every call, so a held key moves only one node per call.
      input.reset();
   }

   /**
    * Stores the arguments for state 12, which this sets next; assets.storyBattle copies isDirectMode.
    */
   private void setPendingArgs(boolean tutorial, int[] heroes, int[] monsters) {
      this.tutorialBattle = tutorial;
      if(heroes[0] == 1001) {
         this.fixedHeroIds = null;
      } else {
         this.fixedHeroIds = heroes;
      }

      this.fixedEnemyIds = monsters;
      nextState = 12;
      this.assets.storyBattle = this.isDirectMode;
   }

   public static String getIconPath() {
      // Drops the first 5 and last 4 characters of the map path; a path shaped like /spa/ct01.spa
      // gives ct01.
      String mapName = gameData.mapPath.substring(5, gameData.mapPath.length() - 4);

      try {
         // mapDescriptions holds records of four strings: entry 0 is matched against the map name
         // and entry 3 names the icon image under /UI/. With no match, or if an exception is
         // caught, null is returned.
         for(int index = 0; index < mapDescriptions.length / 4; ++index) {
            if(mapName.equals(mapDescriptions[index << 2])) {
               return "/UI/" + mapDescriptions[(index << 2) + 3] + ".png";
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * Starts contact with the first active, non-busy NPC within 14 units of the player; only one
    * NPC is handled per call, and nothing happens during free movement or while a chooser, special
    * item or event is pending.
    */
   private boolean interactNearby() {
      if(this.actors != null && !freeMove && !this.hasSpecialItem && !this.chooserShown && !this.eventPending) {
         for(int i = 0; i < this.actors.size(); ++i) {
            if(!((Npc)this.actors.get(i)).paused && !((Npc)this.actors.get(i)).blinking && Util.distance(player.posX, player.posY, ((Actor)this.actors.get(i)).posX, ((Actor)this.actors.get(i)).posY) <= 14) {
               ((Npc)this.actors.get(i)).pause();
               ((Npc)this.actors.get(i)).inEncounter = true;
               if(((Npc)this.actors.get(i)).kind == -2) {
                  hitFlag = true;
               } else {
                  hitFlag = false;
               }

               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Draws and updates the battle renderer each frame; once inBattle is set, it picks the next
    * state from the renderer's flags.
    */
   private void updateBattle() {
      this.assets.paint(screenGraphics);
      this.assets.update(input);
      this.updateWipe();
      // A tutorial battle is driven by the cutscene that started it.
      if(this.assets.autoPlay) {
         dialogBox.run();
      }
      // battleWon clears every NPC's encounter and marks its spawn cleared, escaped clears the
      // encounter but marks the NPC fled and leaves the spawn, and neither flag leads to state 36.
      if(SpriteRenderer.inBattle) {
         player.loadAnimation(2);
         if(SpriteRenderer.battleWon) {
            nextState = 14;

            for(int i = 0; i < this.actors.size(); ++i) {
               Npc npc;
               if((npc = (Npc)this.actors.get(i)).inEncounter) {
                  npc.inEncounter = false;
                  npc.fled = false;

                  // mark the spawn tile of this encounter as cleared on the current map
                  for(int recordIndex = 0; recordIndex < gameData.mapRecords.size(); ++recordIndex) {
                     MapRecord record;
                     if((record = (MapRecord)gameData.mapRecords.get(recordIndex)).mapPath.equals(gameData.mapPath)) {
                        for(int tileIndex = 0; tileIndex < record.spawnTiles.length / 2; ++tileIndex) {
                           // (maxX + minX) / 32 is the midpoint of the NPC's range divided by 16;
                           // a range from 32 to 64 gives 3, which must equal the record's x entry
                           // for that spawn pair.
                           if(!record.cleared[tileIndex] && (npc.maxX + npc.minX) / 32 == record.spawnTiles[tileIndex << 1] && (npc.maxY + npc.minY) / 32 == record.spawnTiles[(tileIndex << 1) + 1]) {
                              record.cleared[tileIndex] = true;
                           }
                        }
                     }
                  }
               }
            }

         } else if(SpriteRenderer.escaped) {
            nextState = 14;

            for(int i = 0; i < this.actors.size(); ++i) {
               if(((Npc)this.actors.get(i)).inEncounter) {
                  ((Npc)this.actors.get(i)).inEncounter = false;
                  ((Npc)this.actors.get(i)).fled = true;
               }
            }

         } else {
            nextState = 36;
         }
      }
   }

   /**
    * The clip is widened to the full 176 by 220 area first, because earlier draws may have
    * narrowed it; MIDP drawRect outlines width plus one by height plus one pixels.
    */
   private static void drawOutline(int x, int y, int width, int height, int color, boolean flag) {
      screenGraphics.setClip(0, 0, 176, 220);
      screenGraphics.setColor(color);
      screenGraphics.drawRect(x, y, width, height);
   }

   /**
    * Handles the 512 key and per-frame movement: outside hard mode it may only show a text box; in
    * hard mode it opens the menu or switches free movement on and off.
    */
   private void updateControls() {
      if(input.isPressed(512)) {
         if(!hardMode) {
            if(isLocked(5)) {
               messageBox.showText("/dword.txt", 8, 115, textClipWidth, 1000, 30, 1);
            }

            return;
         }

         if(!freeMove) {
            // When isLocked(5) is false the key opens menu 5 instead; only when it is true does
            // free movement start.
            if(!isLocked(5)) {
               this.exitRequested = true;
               activeMenu = 5;
               this.setScreen(nextState);
               return;
            }

            // Free movement puts the player in state 17 and stops every actor tracking; actors
            // turned by faceHero (state 12) go back to state 0.
            freeMove = true;
            player.setState(17);

            for(int i = 0; i < this.actorList.size(); ++i) {
               ((Actor)this.actorList.get(i)).tracking = false;
               if(((Actor)this.actorList.get(i)).state == 12) {
                  ((Actor)this.actorList.get(i)).state = 0;
               }
            }
         } else if(this.canPlayerStand()) {
            freeMove = false;
            player.setState(0);
         }
      }

      if(freeMove) {
         // 131328 is 256 plus 131072 and 16388 is 4 plus 16384, the same pairs checked one by one
         // in the normal branch below.
         if(input.isHeld(131328)) {
            player.direction = 0;
            // Free movement goes 8 pixels a frame, clamped to the map: with mapPixelHeight 320 and
            // y 315 the player stops at 320 instead of 323.
            if(player.posY + 8 >= gameData.mapPixelHeight) {
               player.posY = gameData.mapPixelHeight;
            } else {
               player.posY += 8;
            }
         } else if(input.isHeld(16388)) {
            player.direction = 3;
            // The top limit allows for the frame height: with height 30 and y 5 the test gives
            // -28, at most -18, so y becomes 12.
            if(player.posY - player.animator.getHeight(3) - 8 + 5 <= -18) {
               player.posY = player.animator.getHeight(3) - 18;
            } else {
               player.posY -= 8;
            }
         } else if(input.isHeld(16) || input.isHeld(32768)) {
            player.direction = 1;
            if(player.posX - player.animator.getFrameCount(1) / 2 - 8 <= 0) {
               player.posX = player.animator.getFrameCount(1) / 2;
            } else {
               player.posX -= 8;
            }
         } else if(input.isHeld(64) || input.isHeld(65536)) {
            player.direction = 2;
            if(player.posX + player.animator.getFrameCount(2) / 2 + 8 >= gameData.mapPixelWidth) {
               player.posX = gameData.mapPixelWidth - player.animator.getFrameCount(2) / 2;
            } else {
               player.posX += 8;
            }
         }

         // State 17 is set again every frame so movement cannot leave the player in a walking
         // state while moving freely.
         player.setState(17);
      } else if(!input.isHeld(256) && !input.isHeld(131072)) {
         if(!input.isHeld(4) && !input.isHeld(16384)) {
            if(!input.isHeld(16) && !input.isHeld(32768)) {
               if(!input.isHeld(64) && !input.isHeld(65536)) {
                  if(player.state != 14) {
                     player.setState(0);
                  }

               } else {
                  this.moveInDirection(2);
               }
            } else {
               this.moveInDirection(1);
            }
         } else {
            this.moveInDirection(3);
         }
      } else {
         this.moveInDirection(0);
      }
   }



    /*
     * Switches a J2ME canvas game between its map scene and battles, and draws some of its menus. Each
     * of the two loaders does one stage per call, drawing the loading screen every time. Going into a
     * battle, the stages free the map, load the enemy and hero script data, build both fighter lists
     * and hand them to assets. Coming back, the stages reload the map, its actors and its
     * UI images. Map walking moves the player in 6- or 2-pixel steps after collision probes. Most
     * state is static and shared (gameData, party, the script tables, screenGraphics, font), and
     * each loader nulls out what the next phase no longer needs.
     */

    /*
     * The canvas that owns game state, loading stages, map movement and menu drawing; the many static
     * fields are shared with other classes through Game's class name.
     */

    public static boolean gameActive;
    public static boolean globalFlag;
    public static boolean screenFlag;
    public static int[] auxTable;
    private boolean waitFlag;
    private boolean readyFlag;
    private long lastTime;
    private static String currentText;
    private int menuCount;
    public int menuOffset;
    private Image[] images;
    public static Image menuLabelImage;
    public int counter;
    private Image loadingImage;
    private int[] intBuffer;
    private short[][] shortGrid;
    public static int SCROLL_ARROW_FRAME;
    public static int pageIndex;
    public static short[][] frameTable;
    private boolean animFlag;
    public static short[] heroTable;
    public static int[][] tableData;
    private static String[] descTexts;
    private CommandList heroPool;
    private CommandList battleEnemies;
    public String bossImagePath;
    public String bossDescription;
    public static Deck equipmentDeck;
    public static ScriptData skillData;
    /**
     * The six rate fields are percentage thresholds that the random encounter code in runLoadStep
     * compares against a roll from Util.random(0, 100); each *ExtraRate is added to its base rate
     * to form a second, cumulative threshold.
     */
    private int oneHeroRate;
    private int oneHeroExtraRate;
    private int twoHeroRate;
    private int twoHeroExtraRate;
    private int threeHeroRate;
    private int threeHeroExtraRate;
    /**
     * When set, the enemy count comes from party size instead of a roll, and buildMonsterList
     * first spawns one monster whose type is 2.
     */
    private static boolean specialEncounter;
    public static ScenePanel scenePanel;
    private static int stepCount;
    private static int timerValue;
    private Image tileImage;
    private boolean SCREEN_CHANGED;
    private int frameCounter;
    public boolean IS_SAVED;
    public int loadingMode;
    private Image battleUiImage;
    private boolean tutorialBattle;
    /**
     * fixedHeroIds and fixedEnemyIds, when non-null, make the battle use exactly these ids instead
     * of the party order and random encounters.
     */
    private int[] fixedHeroIds;
    private int[] fixedEnemyIds;
    private CommandList battleHeroes;
    /**
     * Set during map loading when the player was found among actorList, so the player is not added
     * to the map a second time.
     */
    private boolean playerOnMap;
    private boolean IS_LEVEL_UP;
    private int moveTimer;
    private int messageTimer;
    private boolean showMessage;
    /**
     * Counts scene loads; its parity gates the status-20 check in runSceneLoadStep, so that check
     * can pass only on loads where the count is even.
     */
    private int IS_BAG_LOCKED;

    /**
     * Direction codes are 0 for +Y, 1 for -X, 2 for +X and 3 for -Y, and every call uses up one
     * tick of moveTimer. A free 6-pixel path is tried first, then a 2-pixel one. If both fail and
     * something blocks within 6 pixels, tryStep may allow a 2-pixel sidestep, which sets state 16.
     * Otherwise the player only turns to face the direction.
     */
    private void moveInDirection(int direction) {
        moveTimer--;
        player.facing = direction;
        boolean canStep = false;
        // The step size in pixels; it stays 6 unless only the 2-pixel probe succeeds.
        int step = 6;

        // 先检查能否移动6像素
        if (gameData.canMove(player, 6, player.facing, 12, 5)) {
            canStep = true;
        }
        // 不能则检查能否移动2像素
        else if (gameData.canMove(player, 2, player.facing, 12, 5)) {
            canStep = true;
            step = 2;
        }

        if (canStep) {
            switch (direction) {
                case 0:
                    player.posY += step;
                    break;
                case 1:
                    player.posX -= step;
                    break;
                case 2:
                    player.posX += step;
                    break;
                case 3:
                    player.posY -= step;
                    break;
                default:
                    break;
            }
            // State 1 with the action restarted at frame 0 plays the walk animation for a step
            // that succeeded.
            player.setState(1);
            player.sprite.changeSequence(player.sequenceIndex, (byte) 0);
        } else {
            int blocker;
            // An index from findBlockingObject identifies what stands within 6 pixels, and
            // tryStep then checks that object for a 2-pixel move.
            if ((blocker = gameData.findBlockingObject(player, player.facing, 6)) >= 0) {
                if (gameData.tryStep(player, blocker, 2)) {
                    switch (direction) {
                        case 0:
                            player.posY += 2;
                            break;
                        case 1:
                            player.posX -= 2;
                            break;
                        case 2:
                            player.posX += 2;
                            break;
                        case 3:
                            player.posY -= 2;
                            break;
                        default:
                            break;
                    }
                    // State 16 marks the sidestep, as opposed to the ordinary state 1 walk.
                    player.setState(16);
                } else {
                    // When nothing can be stepped around, tryTurn only turns the player and the
                    // position is left unchanged.
                    gameData.tryTurn(player, 4, direction);
                    player.setState(1);
                }
            } else {
                gameData.tryTurn(player, 4, direction);
                player.setState(1);
            }
        }
    }

    /**
     * Converts pixel coordinates to 16-pixel tile coordinates by integer division, so posX 40
     * and posY 70 check tile (2, 4).
     */
    public final boolean canPlayerStand() {
        return gameData.isWalkable(player.posX / 16, player.posY / 16);
    }

    /**
     * Builds a battle one stage per call: 1 starts the screen change, 10 frees map data, 20 loads
     * the enemy tables, 40 builds the enemy list, 60 the hero list, 80 the battle UI, and 100
     * starts the fight. Example: case 1 sets loadProgress to 8, the trailing increment makes it 9, the
     * next call falls to default and makes it 10. Case 100 resets to 0, which the increment turns
     * into 1, ready for the next load.
     */
    private void runLoadStep() {
        drawLoading();
        switch (loadProgress) {
            case 1:
                SCREEN_CHANGED = true;
                updateMusic();
                loadProgress = 8;
                break;
            case 10:
                // Map images and sprites are released before the enemy tables load, which lowers
                // peak memory.
                unloadResources();
                /* 释放相关数据和资源 */
                loadProgress = 18;
                medicineTable = null;
                equipmentDeck = null;
                skillData = null;
                heroTable = null;
                heroDescriptions = null;
                mapDescriptions = null;
                System.gc();
                break;
            case 20:
                // enemyData is a flat array of records, each Enemy.THRESHOLD shorts long, with the
                // monster id as the first short.
                enemyData = Util.loadShorts("/script/" + "enemy");
                enemyDescriptions = Util.loadLines("/script/enemy_des.txt");
                monsterTable = Util.loadTable("/script/mons.txt");
                loadProgress = 38;
                break;
            case 40: {
                // 如果携带怪物ID数据不为空
                if (fixedEnemyIds != null) {
                    battleEnemies = new CommandList();
                    // 加载怪物
                    for (int index = 0; index < fixedEnemyIds.length; index++) {
                        Enemy monster = new Enemy(fixedEnemyIds[index]);
                        // Monster id 3004 needs an extra animation, which is loaded into
                        // assets.background.
                        if (monster.id == 3004) {
                            assets.background = new Animation("/" + "enemy" +
                                    "/mon_long." + "j10");
                        }
                        battleEnemies.add(monster);
                    }
                    // 首个怪物为3006时读取2100的数据
                    if (fixedEnemyIds[0] == 3006) {
                        // Copies the record whose id is 2100 into bossData. The scan does not stop
                        // at a match, so if two records share that id the later one wins.
                        for (int record = 0; record < enemyData.length / Enemy.RECORD_SIZE; record++) {
                            if (enemyData[record * Enemy.RECORD_SIZE] == 2100) {
                                bossData = new short[Enemy.RECORD_SIZE];
                                for (int k = 0; k < Enemy.RECORD_SIZE; k++) {
                                    bossData[k] = enemyData[record * Enemy.RECORD_SIZE + k];
                                }
                            }
                        }

                        // 图集路径
                        bossImagePath = new StringBuffer().append("/").append("enemy")
                                .append("/").append(lookupText(2100, 3)).append(".").append("j10").toString();

                        // enemyDescriptions is read in groups of three lines with the id first,
                        // and the second line of the group is taken as the description.
                        for (int row = 0; row < enemyDescriptions.length / 3; row++) {
                            if (Integer.parseInt(enemyDescriptions[row * 3]) == 2100) {
                                bossDescription = enemyDescriptions[row * 3 + 1];
                            }
                        }
                    }
                }
                // 携带怪物ID数据为空
                else {
                    // 登场敌人数量
                    int monsterCount = 1;
                    int rate = Util.random(0, 100);
                    // A special encounter fields one enemy more than the party size, capped at 4.
                    if (specialEncounter) {
                        if (bagList.size() == 1) {
                            monsterCount = 2;
                        } else if (bagList.size() == 2) {
                            monsterCount = 3;
                        } else if (bagList.size() >= 3) {
                            monsterCount = 4;
                        }
                    } else {
                        // 队伍人数 == 1
                        if (bagList.size() == 1) {
                            if (rate <= oneHeroRate) {
                                monsterCount = 1;
                            } else if (rate <= oneHeroRate + oneHeroExtraRate) {
                                monsterCount = 2;
                            }
                        }
                        // 队伍人数 == 2
                        else if (bagList.size() == 2) {
                            if (rate <= twoHeroRate) {
                                monsterCount = 2;
                            } else if (rate <= twoHeroRate + twoHeroExtraRate) {
                                monsterCount = 3;
                            } else if (rate <= twoHeroRate + twoHeroExtraRate) {
                                monsterCount = 4;
                            }
                        }
                        // 队伍人数 > 2
                        else {
                            // With three or more heroes, only a roll of exactly 0 gives 2. After
                            // that the thresholds are threeHeroRate for 3 and the sum of both
                            // three-hero rates for 4.
                            if (rate <= 0) {
                                monsterCount = 2;
                            } else if (rate <= 0 + threeHeroRate) {
                                monsterCount = 3;
                            } else if (rate <= 0 + threeHeroRate + threeHeroExtraRate) {
                                monsterCount = 4;
                            }
                        }
                    }

                    // 灌输怪物数据
                    buildMonsterList(gameData.mapPath.substring(5,
                            gameData.mapPath.length() - 4), specialEncounter, monsterCount);
                }

                // The enemy tables are freed only after the list is built, because
                // buildMonsterList and isSpecialMonster read them.
                enemyData = null;
                monsterTable = null;
                enemyDescriptions = null;
                System.gc();
                loadProgress = 58;
                break;
            }
            case 60: {
                // "medicien" is passed to ScriptTable exactly as spelled here.
                medicineTable = new ScriptTable("medicien");
                // 加载各种数据
                heroDescriptions = Util.loadLines("/script/hero_des.txt");
                headDescriptions = Util.loadLines("/script/head_des.txt");

                if (heroTable == null) {
                    heroTable = Util.loadShorts("/script/" + "hero");
                }
                battleHeroes = new CommandList();

                // 默认队员为1008
                if (fixedHeroIds != null && fixedHeroIds[0] == 1008) {
                    // 队员实例
                    BattleContext actor = new BattleContext(1008, 0, 0, 0);
                    actor.recalculateStats();
                        actor.unlockSkills();
                    actor.loadAnimation(3);
                    battleHeroes.add(actor);
                }
                // 存在其他默认队员
                else if (fixedHeroIds != null) {
                    // Heroes are looked up in heroPool by id, in the order of fixedHeroIds; an
                    // id with no match in the pool adds nothing.
                    for (int index = 0; index < fixedHeroIds.length; index++) {
                        // 查找队员实例
                        for (int poolIndex = 0; poolIndex < heroPool.size(); poolIndex++) {
                            if (((BattleContext) heroPool.get(poolIndex)).id == fixedHeroIds[index]) {
                                battleHeroes.add((BattleContext) heroPool.get(poolIndex));
                                ((BattleContext) battleHeroes.get(index)).loadAnimation(3);
                            }
                        }
                    }
                }
                // 不存在默认队员
                else {
                    // 队伍成员加入战斗列表
                    if (bagList.size() > 2) {
                        battleHeroes.add(bagList.get(1));
                        battleHeroes.add(bagList.get(0));
                        battleHeroes.add(bagList.get(2));
                    } else {
                        for (int index = 0; index < bagList.size(); index++) {
                            battleHeroes.add(bagList.get(index));
                        }
                    }
                    // Animation set 3 is the battle form; the map loader uses set 2 for the same
                    // actors.
                    for (int index = 0; index < battleHeroes.size(); index++) {
                        BattleContext hero = (BattleContext) battleHeroes.get(index);
                        hero.loadAnimation(3);
                    }
                }

                // The hero table is loaded here only if it is null and is released again once the
                // heroes are set up.
                heroTable = null;
                loadProgress = 78;
                break;
            }
            case 80:
                // The battle UI image and a new TextBox sized to font's line height are created
                // here; the map loader drops textBox again.
                battleUiImage = Util.loadImage(MapScene.uiImagePath);
                textBox = new TextBox(font.getHeight(), 0);
                mapDescriptions = null;
                loadProgress = 99;
                break;
            case 100:
                loadProgress = 0;
                assets.autoPlay = tutorialBattle;
                assets.storyBattle = isDirectMode;
                // The renderer receives the lists, and the local references are cleared right
                // after so only the renderer keeps them.
                assets.init(battleUiImage, battleHeroes, battleEnemies);
                messageBox.battleLoaded = true;
                battleEnemies = null;
                battleHeroes = null;
                System.gc();
                // Equipment and skill data load after the renderer starts, each followed by a
                // collection, which keeps them out of memory while the fighter lists are built.
                equipmentDeck = new Deck("equipment");// 装备
                skillData = new ScriptData("skill");// 技能
                System.gc();

                nextState = 11;
                // Resetting the keys after nextState changes means no key left over from loading
                // acts in the new status.
                input.reset(); // 清空键码
                // Loading modes 2, 3 and 4 loop musicPaths[1], and mode 4 also turns on the panel
                // face; every other mode keeps the current music.
                switch (loadingMode) {
                    case 2:
                        playMusic(GameConfig.musicPaths[1], true);
                        break;
                    case 3:
                        playMusic(GameConfig.musicPaths[1], true);
                        break;
                    case 4:
                        playMusic(GameConfig.musicPaths[1], true);
                        break;
                    default:
                        break;
                }
                SCREEN_CHANGED = false;
                updateMusic();
                break;
            default:
                break;
        }
        loadProgress++;
    }

    /**
     * Returns from battle to the map with the same stage spacing as runLoadStep: 1 starts the
     * screen change, 10 clears battle data and posts status messages, 30 loads the map and its UI
     * images, 60 places actors and NPCs, and 100 hands control back to the map.
     */
    private void runSceneLoadStep() {
        drawLoading();
        switch (loadProgress) {
            case 1:
                SCREEN_CHANGED = true;
                updateMusic();
                // textBox stays: the next load's drawLoading lays its page out before case 80.
                loadProgress = 8;
                break;
            case 10: {
                enemyDescriptions = null;
                battleUiImage = null;
                tableData = null;
                descTexts = null;
                Animation.clearCache();
                // 队员状态为2时提示中毒
                CommandList infoList = new CommandList();
                for (int index = 0; index < bagList.size(); index++) {
                    if (((Actor) bagList.get(index)).status == 2) { // 状态：中毒
                        infoList.add(new StringBuffer().append(((BattleContext) bagList.get(index)).name)
                                .append("中毒了！").toString());
                    }
                    // A member at level 20 raises menu 6 for the map only when lock 6 is not set,
                    // the load count is even and IS_SAVED is true.
                    if (((BattleContext) bagList.get(index)).level == 20 &&
                            !isLocked(6) && IS_BAG_LOCKED % 2 == 0 && IS_SAVED) {
                        activeMenu = 6;
                        gameOver = true;
                    }
                }
                // The count goes up once per load, after the loop, so every member in the same
                // load sees the same parity.
                IS_BAG_LOCKED++;
                // The number image is loaded only when there are messages to show; messageTimer 3
                // and showMessage keep them on screen.
                if (infoList.size() > 0) {
                    assets.numberSheet = Util.loadImage("/ui_num." + "png");
                    IS_LEVEL_UP = true;
                    messageTimer = 3;
                    showMessage = true;
                    messageBox.showLines(infoList, 10, 0);
                }
                // The gold reward goes to the coins (id -1) only when the battle was not a tutorial
                // played by its cutscene.
                if (!assets.autoPlay) {
                    addBonus(-1, assets.goldReward);
                }
                // Both load flags are cleared so the next battle starts without them unless they
                // are set again.
                tutorialBattle = false;
                isDirectMode = false;
                bossData = null;
                bossImagePath = null;
                bossDescription = null;
                System.gc();
                loadProgress = 28;
                break;
            }
            case 30:
                if (mapDescriptions == null) {
                    mapDescriptions = Util.loadLines("/script/" + "map_des.txt");
                }
                // 加载地图元素
                gameData.loadMap(gameData.mapPath, 176, 220);
                arrowCursor = new Sprite(new Animation("/" + "UI" + "/arrow." + "j10"));
                mapShadowImage = Util.loadImage("/" + "UI" + "/shadow_map." + "png");
                uiSheet = Util.loadImage("/" + "UI" + "/ui_2." + "png");
                softMenuImage = Util.loadImage("/" + "UI" + "/s_menu." + "png");
                // 释放内存
                mapDescriptions = null;
                loadProgress = 58;
                break;
            case 60:
                if (heroTable == null) {
                    heroTable = Util.loadShorts("/script/" + "hero");
                }
                // 角色和怪物加入地图
                gameData.actors = new CommandList();
                for (int index = 0; index < actorList.size(); index++) {
                    // Ids from 1001 to 1999 are treated as BattleContext walkers and every other
                    // id as an Npc, so each list entry must really be of the class its id range
                    // implies or the cast fails.
                    if (((Actor) actorList.get(index)).id >= 1001 && ((Actor) actorList.get(index)).id <= 1999) {
                        // 加载地图中角色形象
                        ((BattleContext) actorList.get(index)).loadAnimation(2);
                        // 加入地图渲染器
                        gameData.addWalker((BattleContext) actorList.get(index));
                        // Finding the player's id in the list means the player is already on
                        // the map.
                        if (((BattleContext) actorList.get(index)).id == player.id) {
                            playerOnMap = true;
                        }
                        // 设置状态
                        ((BattleContext) actorList.get(index)).setState(
                                ((BattleContext) actorList.get(index)).state);
                        ((BattleContext) actorList.get(index)).sprite.setSequenceAt(
                                ((BattleContext) actorList.get(index)).sequenceIndex, 0,
                                ((BattleContext) actorList.get(index)).sprite.getMode());
                    } else {
                        // 加载地图中其他形象
                        ((Npc) actorList.get(index)).loadSprite();
                        // 加入地图渲染器
                        gameData.addNpc((Npc) actorList.get(index));
                        // loadSprite may leave sprite null; state and animation are restored only
                        // when a sprite exists.
                        if (((Npc) actorList.get(index)).sprite != null) {
                            // 设置状态
                            ((Npc) actorList.get(index)).setState(
                                    ((Npc) actorList.get(index)).moveState);
                            ((Npc) actorList.get(index)).sprite.setSequenceAt(
                                    ((Npc) actorList.get(index)).frame, 0,
                                    ((Npc) actorList.get(index)).sprite.getMode());
                        }
                    }
                }

                // 主角不在列表中时单独加入地图
                if (!playerOnMap) {
                    player.loadAnimation(2);
                    gameData.addWalker(player);
                }
                // Cleared so the next scene load starts its search again.
                playerOnMap = false;

                // 导入sprite文件
                for (int index = 0; index < actors.size(); index++) {
                    ((Npc) actors.get(index)).loadSprite();
                    gameData.addNpc((Npc) actors.get(index));
                }
                loadProgress = 98;
                break;
            case 100:
                // A battle begun on the map switches straight to status 10; one begun by a
                // cutscene goes back to it through setScreen(32).
                if (IS_SAVED) {
                    nextState = 10;
                } else {
                    setScreen(32);
                }
                progressManager.refresh();
                loadProgress = 0;
                // The wipe back to the map ends like a level load's, which lets a battle script go on.
                nextSubMode = 1;
                startWipe(0, 0, 1, false);
                SCREEN_CHANGED = false;
                playMusic(currentTrack, true);
                updateMusic();
                loadingMode = 1;
                break;
            default:
                break;
        }
        loadProgress++;
    }

    // 释放图片资源
    private void unloadResources() {
        // Dropping these references lets the System.gc() at the end reclaim the images;
        // runSceneLoadStep loads the map UI images again in case 30.
        menuIconSheet = null;
        menuButtonSheet = null;
        uiSheet = null;
        arrowCursor = null;
        mapShadowImage = null;
        softMenuImage = null;
        gameData.unload();
        // 释放动画
        for (int index = 0; index < actorList.size(); index++) {
            ((Actor) actorList.get(index)).sprite = null;
        }
        // 释放动画
        for (int index = 0; index < actors.size(); index++) {
            ((Actor) actors.get(index)).sprite = null;
        }
        player.sprite = null;
        animator = null;
        Animation.clearCache();
        System.gc();
    }

    /**
     * Fills battleEnemies with monsterCount random monsters taken from the monsterTable row whose
     * first column equals section, then reorders the list.
     */
    private void buildMonsterList(String section, boolean withSpecial, int monsterCount) {
        int count = monsterCount; // 剩余需生成的怪物数量

        battleEnemies = new CommandList();
        int regIndex = 0; // 游戏怪物配置文件（mons.txt）项目索引值
        // 查找游戏怪物配置文件（mons.txt）项目id
        for (int i = 0; i < monsterTable.length; i++) {
            if (section.equals(monsterTable[i][0])) {
                regIndex = i;
            }
        }

        // 如果需要，则先生成一个特殊怪物实例
        if (withSpecial) {
            int index;
            do {
                // Column 0 holds the section name, so ids are drawn from index 1 up. The draw
                // repeats until the id is special, so the row must contain at least one type-2 id
                // for the loop to end.
                index = Util.random(1, monsterTable[regIndex].length - 1);
            } while (!isSpecialMonster(Integer.parseInt(monsterTable[regIndex][index])));

            Enemy monster = new Enemy(Integer.parseInt(monsterTable[regIndex][index]));
            battleEnemies.add(monster);

            count--;
        }

        // 生成剩余怪物
        for (int i = 0; i < count; i++) {
            int index;
            do {
                // The other monsters are redrawn until they are not special, so the row needs at
                // least one such id when count is above 0.
                index = Util.random(1, monsterTable[regIndex].length - 1);
            } while (isSpecialMonster(Integer.parseInt(monsterTable[regIndex][index])));

            Enemy monster = new Enemy(Integer.parseInt(monsterTable[regIndex][index]));
            battleEnemies.add(monster);
        }

        // moveTargets is indexed by list size minus one and covers sizes 1 to 4, the range
        // monsterCount takes.
        int last = battleEnemies.size() - 1;
        // 按怪物数量决定的额外换位目标
        int[][] moveTargets = {new int[0], new int[0], {
                2
        }, {
                3,
                0
        }
        };
        // Each monster that can escape is swapped to the tail and last moves back by one. Example:
        // [E0 escapes, E1, E2] becomes [E2, E1, E0] with last 1, and the loop ends.
        for (int i = 0; i < last; i++) {
            // 如果是能逃跑的怪物，则与尾部怪对换
            if (((Enemy) battleEnemies.get(i)).canEscape) {
                battleEnemies.swap(i, last);
                last--;
            }
        }

        // The monster at last is then swapped with each target for the list size. Four enemies
        // with last 3: swap(3, 3) does nothing, and swap(3, 0) turns [E0, E1, E2, E3] into [E3,
        // E1, E2, E0].
        for (int i = 0; i < moveTargets[battleEnemies.size() - 1].length; i++) {
            battleEnemies.swap(last, moveTargets[battleEnemies.size() - 1][i]);
        }
    }

    /**
     * Finds the first enemyData record with id mid and reports whether its type field at
     * Enemy.TYPE_INDEX is 2. Unknown ids give false, and enemyData must already be loaded.
     */
    private static boolean isSpecialMonster(int mid) {
        for (int index = 0; index < enemyData.length / Enemy.RECORD_SIZE; index++) {
            if (enemyData[index * Enemy.RECORD_SIZE] == mid) {
                // 类型为2时返回真
                if (enemyData[index * Enemy.RECORD_SIZE + Enemy.IDX_TYPE] == 2) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Draws a list panel whose height leaves room for the button row at the bottom. Each row has a
     * label box taking 4/7 of the inner width and an optional status box taking 3/7. Example: w
     * 160 gives inner 154, labelWidth 616/7 = 88 and statusWidth 462/7 = 66. Rows are rowHeight + 1
     * apart, and the row at selectedIndex gets the 0x5BBAD4 fill.
     */
    private void drawOptionsPanel(int x, int y, int w, int h) {
        int rowHeight;
        int labelWidth;
        int statusWidth;

        // The dark rectangle is drawn one pixel down and right, then the light one on top, so the
        // dark one shows as an edge.
        fillCutCornerRect(x + 1, y + 1, w,
                h - buttonRects[SCROLL_ARROW_FRAME][3], 0x692216, 1);

        fillCutCornerRect(x, y, w, h - buttonRects[SCROLL_ARROW_FRAME][3],
                0xFFF5A6, 1);

        labelWidth = ((w - 2 * 2 - 2) << 2) / 7;
        statusWidth = (w - 2 * 2 - 2) * 3 / 7;
        rowHeight = font.getHeight() + 5;

        for (int index = 0; index < GameConfig.itemTypes.length; index++) {
            if (index == selectedIndex) {
                fillRect(x + 2 + 2, y + 2 + 2 + index * (rowHeight + 1) + 2, labelWidth - 2 * 2,
                        rowHeight - 2 * 2, 0x5BBAD4);
            } else {
                fillRect(x + 2 + 2, y + 2 + 2 + index * (rowHeight + 1) + 2, labelWidth - 2 * 2,
                        rowHeight - 2 * 2, 0xFFC56B);
            }

            drawHeaderBar(x + 2, y + 2 + 2 + index * (rowHeight + 1), labelWidth, rowHeight);
            if (GameConfig.itemTypes[index] == 0 || GameConfig.itemTypes[index] == 1) {
                // For item types 0 and 1 the two colours change places every 4 frames of
                // frameCounter, and since the text is drawn in the first colour it blinks.
                if (frameCounter % 8 >= 4) {
                    drawStyledText(
                            x + 2 + labelWidth / 2,
                            y + 2 + 2 + index * (rowHeight + 1) + rowHeight / 2,
                            GameConfig.menuLabels[GameConfig.itemTypes[index]],
                            2, 0xF0EE3E, 0xF92525);
                } else {
                    drawStyledText(
                            x + 2 + labelWidth / 2,
                            y + 2 + 2 + index * (rowHeight + 1) + rowHeight / 2,
                            GameConfig.menuLabels[GameConfig.itemTypes[index]],
                            2, 0xF92525, 0xF0EE3E);
                }
            } else {
                drawText(
                        x + 2 + labelWidth / 2,
                        y + 2 + 2 + index * (rowHeight + 1) + rowHeight / 2,
                        GameConfig.menuLabels[GameConfig.itemTypes[index]], 2);
            }

            String status = null;

            // Each item type shows the state of a different isLocked flag, type 6 shows
            // musicOn, and types with no case get no status box.
            switch (GameConfig.itemTypes[index]) {
                case 0:
                    if (isLocked(9)) {
                        status = "已开启";
                    } else {
                        status = "未开启";
                    }
                    break;
                case 1:
                    if (isLocked(10)) {
                        status = "已开启";
                    } else {
                        status = "未开启";
                    }
                    break;
                case 2:
                    if (isLocked(2)) {
                        status = "已开启";
                    } else {
                        status = "未开启";
                    }
                    break;
                case 3:
                    if (isLocked(3)) {
                        status = "已开启";
                    } else {
                        status = "未开启";
                    }
                    break;
                case 4:
                    if (isLocked(1)) {
                        status = "已开启";
                    } else {
                        status = "未开启";
                    }
                    break;
                case 6:
                    if (musicOn) {
                        status = "已开启";
                    } else {
                        status = "已关闭";
                    }
                    break;
                case 8:
                    if (isLocked(5)) {
                        status = "已开启";
                    } else {
                        status = "未开启";
                    }
                    break;
                default:
                    break;
            }

            if (status != null) {
                fillCutCornerRect(x + w - 2 - statusWidth, y + 2 + 2 + index * (rowHeight + 1) + 2,
                        statusWidth, rowHeight - 2 * 2, 0xFFC56B, 1);
                drawText(x + w - 2 - statusWidth / 2,
                        y + 2 + 2 + index * (rowHeight + 1) + rowHeight / 2, status, 2);
            }
        }

        // The left button sits at the panel's left edge and the right one ends at its right edge;
        // the state arrays choose each button's pressed look.
        drawButton(screenGraphics, x, y + h - buttonRects[SCROLL_ARROW_FRAME][3] + 2,
                GameConfig.cancelButtonRect, leftPressed[0]);
        drawButton(screenGraphics, x + w - buttonRects[SCROLL_ARROW_FRAME][2], y + h -
                buttonRects[SCROLL_ARROW_FRAME][3] + 2,
                GameConfig.confirmButtonRect, rightPressed[0]);
    }

    /**
     * Centers str on (x, y) using font metrics and draws it one pixel down and right. Example: a
     * 20-pixel-wide string at x 88 starts at 78 + 1.
     */
    private static void drawCenteredText(int x, int y, String str, int color) {
        int centerX = x - font.stringWidth(str) / 2;
        int centerY = y - font.getHeight() / 2;

        screenGraphics.setColor(color);
        Util.drawText(screenGraphics, str, centerX + 1, centerY + 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Styles 1 and 2 both draw the text centred in color, and any other style draws nothing.
     */
    private void drawStyledText(int x, int y, String str, int style, int color, int secondColor) {
        switch (style) {
            case 1:
                drawCenteredText(x, y, str, color);
                break;
            case 2:
                drawCenteredText(x, y, str, color);
                break;
            default:
                break;
        }
    }

    public final void drawText(int x, int y, String str, int style) {
        // Uses the panel's dark red as the text colour with white as the second colour.
        drawStyledText(x, y, str, style, 0x692216, 0xFFFFFF);
    }

    // 绘制标题菜单按钮
    private void drawMenuButtons() {
        // The map scene is drawn first so the buttons appear over it.
        gameData.render(screenGraphics);
        for (int index = 0; index < menuItems.length; index++) {
            // Each button is a left cap, a label and a right cap. x centers them on the 176-pixel
            // width, using buttonRects[0][2] as the label width.
            int x = (176 - buttonRects[0][2] - 2 * buttonRects[menuCapRect][2]) / 2;
            // Stacks the buttons down the 220-pixel height with 2-pixel gaps; (index - 1 << 1)
            // parses as (index - 1) << 1. Example: 4 buttons 20 pixels high give base 67, so index
            // 0 is at y 65 and index 1 at y 87.
            int y = (220 - menuItems.length * buttonRects[menuCapRect][3] - (menuItems.length - 1 << 1)) / 2
                    + (index * buttonRects[menuCapRect][3] + (index - 1 << 1));
            boolean selected = selectedIndex == index;
            // Item 3 always uses the highlighted caps around menuLabelImage, centred vertically,
            // whether or not it is selected.
            if (index == 3) {
                Util.drawRegion(screenGraphics, menuButtonSheet, x, y, buttonRects[menuCapRect + 2]);
                Util.drawImage(screenGraphics, menuLabelImage, x + buttonRects[menuCapRect + 2][2],
                        y + (buttonRects[menuCapRect + 2][3] - menuLabelImage.getHeight()) / 2);
                Util.drawRegion(screenGraphics, menuButtonSheet, x + buttonRects[menuCapRect + 2][2] + menuLabelImage.getWidth(), y,
                        buttonRects[menuCapRect + 1 + 2]);
            } else if (selected) {
                Util.drawRegion(screenGraphics, menuButtonSheet, x, y, buttonRects[menuCapRect + 2]);
                Util.drawRegion(screenGraphics, menuButtonSheet, x + buttonRects[menuCapRect + 2][2],
                        y + (buttonRects[menuCapRect + 2][3] - buttonRects[index + 3][3]) / 2, buttonRects[index + 3]);
                Util.drawRegion(screenGraphics, menuButtonSheet, x + buttonRects[menuCapRect + 2][2] + buttonRects[index + 3][2], y,
                        buttonRects[menuCapRect + 1 + 2]);
            } else {
                Util.drawRegion(screenGraphics, menuButtonSheet, x, y, buttonRects[menuCapRect]);
                Util.drawRegion(screenGraphics, menuButtonSheet, x + buttonRects[menuCapRect][2],
                        y + (buttonRects[menuCapRect][3] - buttonRects[index][3]) / 2, buttonRects[index]);
                Util.drawRegion(screenGraphics, menuButtonSheet, x + buttonRects[menuCapRect][2] + buttonRects[index][2], y,
                        buttonRects[menuCapRect + 1]);
            }
        }
    }


    /*
     * Handles key input for three menu screens of the game canvas: an equipment screen, a screen
     * listing one member's items, and an item screen with three tabs. All three read the shared static
     * input through isPressed with bit masks, call resetIdle on every handled key, and leave by
     * calling markRightPressed and setting nextState to 15. Members come from bagList and are browsed
     * through a window of three that starts at scrollBase, with tabIndex as the offset inside it.
     * menuState selects the sub-step of each screen, and currentList, scrollIndex, focusedButton and
     * visibleRows together keep the cursor inside the visible page.
     */

    // 游戏画布
    private static int savedBufferWidth;
    private static int savedBufferHeight;

    // 装备界面的按键处理
    private void handleEquipInput()
    {
        // Equipment screen: state 0 moves between the three slots and the members, and confirming
        // opens state 1 with the entries for that slot; state 1 picks an entry to equip or the
        // removal entry.
        if (menuState == 0)
        {
            // The slot cursor wraps around: stepping back from 0 gives 2, and stepping forward
            // from 2 gives 0.
            if (input.isPressed(16388))
            {
                resetIdle();
                redrawBackground = true;
                selectedRow--;
                if (selectedRow < 0)
                {
                    selectedRow = 2;
                }
            }
            else if (input.isPressed(131328))
            {
                resetIdle();
                redrawBackground = true;
                selectedRow++;
                if (selectedRow > 2)
                {
                    selectedRow = 0;
                }
            }
            else if (input.isPressed(0x10 | 0x8000))
            {
                resetIdle();
                redrawBackground = true;
                // At offset 0 the window slides back by one member, and past the first member it
                // wraps to the last window. With 5 members, scrollBase 0 and offset 0, scrollBase
                // becomes -1, so the offset becomes min(2, 4) = 2 and scrollBase becomes 5 - 3 =
                // 2, which selects member 4. With 2 members the result is offset 1 and scrollBase
                // 0.
                tabIndex--;
                if (tabIndex < 0)
                {
                    tabIndex = 0;
                    scrollBase--;
                    if (scrollBase < 0)
                    {
                        tabIndex = 2 < bagList.size() - 1 ? 2 : bagList.size() - 1;
                        scrollBase = bagList.size() - 3 >= 0 ? bagList.size() - 3 : 0;
                    }
                }
                // The member animation is reloaded for the newly highlighted member from a path
                // built from lookupText of its id, column 2, and the slot cursor goes back to 0.
                animator = new Sprite(new Animation("/hero/" + lookupText(((BattleContext)bagList.get(scrollBase + tabIndex)).id, 2) + ".j10"));
                selectedRow = 0;
            }
            else if (input.isPressed(0x40 | 0x10000))
            {
                resetIdle();
                redrawBackground = true;
                // The offset is capped at 2 or at the last member, the window slides forward, and
                // it wraps to the start after the last window. With 5 members, scrollBase 2 and
                // offset 2: the offset becomes 3, is capped back to 2, scrollBase becomes 3, which
                // is greater than 2, so both reset to 0.
                tabIndex++;
                if (tabIndex > 2 || tabIndex > bagList.size() - 1)
                {
                    tabIndex = 2 < bagList.size() - 1 ? 2 : bagList.size() - 1;
                    scrollBase++;
                    if (scrollBase > bagList.size() - 3)
                    {
                        tabIndex = 0;
                        scrollBase = 0;
                    }
                }
                animator = new Sprite(new Animation("/hero/" + lookupText(((BattleContext)bagList.get(scrollBase + tabIndex)).id, 2) + ".j10"));
                selectedRow = 0;
            }
            else if (input.isPressed(0x1020 | 0x40000))
            {
                resetIdle();
                redrawBackground = true;
                // Confirming moves to state 1 with currentList rebuilt for this slot and member,
                // and both the list selection and the focus set to the first entry.
                menuState++;
                currentList = listItemsByCategory(selectedRow, (BattleContext)bagList.get(tabIndex + scrollBase));
                currentList.selected = 0;
                focusedButton = 0;
                // When the slot already holds something (bonuses value above 0), an entry with id
                // -100 is put first; the negative id marks it as the removal entry. Focus moves to
                // entry 1 when real entries follow, so the default is not the removal entry.
                if (((BattleContext)bagList.get(tabIndex + scrollBase)).equipmentIds[selectedRow] > 0)
                {
                    // 已装备时在列表首位插入卸下选项
                    currentList.insert(0, new int[]
                    {
                        -100,
                        1
                    });
                    if (currentList.size() > 1)
                    {
                        currentList.selected = 1;
                        focusedButton = 1;
                    }
                }
                scrollIndex = 0;
                // The panel image is loaded only once while the screen is open and is set to null
                // on exit, so the next visit loads it again.
                if (panelImage == null)
                {
                    panelImage = Util.loadImage("/UI/ui_4.png");
                }
                skillPopupStep = 0;
            }
            else if (input.isPressed(8192))
            {
                resetIdle();
                // Exit clears the cursors, the window, the animation and the panel image, so the
                // screen starts fresh on the next visit.
                markRightPressed(menuState);
                selectedIndex = 0;
                nextState = 15;
                selectedRow = 0;
                listIndex = 0;
                scrollBase = 0;
                tabIndex = 0;
                animator = null;
                panelImage = null;
            }
        }
        else if (menuState == 1)
        {
            // Stepping back from row 0 scrolls the page up by one, and scrolling above the top
            // wraps to the last page with focus on its last row. With 7 entries and visibleRows 4,
            // scrollIndex 0 and row 0 give scrollIndex 3 and row 3, which is entry 6. An empty
            // list returns with focus 0.
            if (input.isPressed(4) || input.isPressed(16384))
            {
                resetIdle();
                redrawBackground = true;
                focusedButton--;
                if (focusedButton < 0)
                {
                    scrollIndex--;
                    focusedButton = 0;
                    if (scrollIndex < 0)
                    {
                        scrollIndex = currentList.size() - visibleRows;
                        if (scrollIndex < 0)
                        {
                            scrollIndex = 0;
                        }
                        focusedButton = visibleRows - 1;
                        if (focusedButton >= currentList.size())
                        {
                            focusedButton = currentList.size() - 1;
                            if (focusedButton < 0)
                            {
                                focusedButton = 0;
                                return;
                            }
                        }
                    }
                }
            }
            else if (input.isPressed(256) || input.isPressed(131072))
            {
                resetIdle();
                redrawBackground = true;
                // When the row passes the page, the page scrolls by one; when the page would then
                // run past the end, the cursor wraps to the top. With 7 entries and visibleRows 4,
                // scrollIndex 3 and row 3 give scrollIndex 4, and 4 + 4 > 7, so both become 0.
                focusedButton++;
                if (focusedButton >= currentList.size())
                {
                    focusedButton = 0;
                }
                else if (focusedButton >= visibleRows)
                {
                    scrollIndex++;
                    focusedButton = visibleRows - 1;
                    if (focusedButton >= currentList.size())
                    {
                        focusedButton = currentList.size() - 1;
                    }
                    if (scrollIndex + visibleRows > currentList.size())
                    {
                        scrollIndex = 0;
                        focusedButton = 0;
                    }
                }
            }
            else if (input.isPressed(32) || input.isPressed(4096) || input.isPressed(262144))
            {
                resetIdle();
                redrawBackground = true;
                // With an empty list there is nothing to equip or remove, so the key does nothing
                // more.
                if (currentList.size() == 0)
                {
                    return;
                }
                // For the removal entry, the slot's current id is returned to stock through
                // addBonus with count 1, and assign with -selectedRow - 1 clears that slot on the
                // member. The screen then goes back to state 0.
                if (((int[])currentList.get(scrollIndex + focusedButton))[0] < 0)
                {
                    // 卸下当前装备
                    menuState--;
                    addBonus(((BattleContext)bagList.get(scrollBase + tabIndex)).equipmentIds[selectedRow], 1);
                    itemTable.equip(-selectedRow - 1, (BattleContext)bagList.get(scrollBase + tabIndex));
                    // If the page reaches the end of the list, scrollIndex is pulled back by
                    // visibleRows and floored at 0. The selection is clamped to the list, and the
                    // focus is derived again as selected - scrollIndex.
                    if (scrollIndex + visibleRows >= currentList.size() - 1)
                    {
                        scrollIndex = currentList.size() - visibleRows;
                        if (scrollIndex < 0)
                        {
                            scrollIndex = 0;
                        }
                    }
                    if (currentList.selected >= currentList.size())
                    {
                        currentList.selected = currentList.size() - 1;
                        if (currentList.selected < 0)
                        {
                            currentList.selected = 0;
                        }
                    }
                    focusedButton = currentList.selected - scrollIndex;
                    pendingValues = new int[7];
                    return;
                }
                else if (itemTable.getRequiredLevel(((int[])currentList.get(scrollIndex + focusedButton))[0]) <= ((BattleContext)bagList.get(tabIndex + scrollBase)).level)
                {
                    // Equipping needs getPrice(id) to be at most the member's level: for example,
                    // cost 5 with level 7 equips, and cost 5 with level 4 shows the message. The
                    // old item goes back to stock first, then assign and consumeBonus take one
                    // unit, and the list is rebuilt to match the new stock.
                    menuState--;
                    if (((BattleContext)bagList.get(scrollBase + tabIndex)).equipmentIds[selectedRow] > 0)
                    {
                        addBonus(((BattleContext)bagList.get(scrollBase + tabIndex)).equipmentIds[selectedRow], 1);
                    }
                    itemTable.equip(((int[])currentList.get(focusedButton + scrollIndex))[0], (BattleContext)bagList.get(scrollBase + tabIndex));
                    consumeBonus(((int[])currentList.get(focusedButton + scrollIndex))[0], 1);
                    currentList = listItemsByCategory(selectedRow, (BattleContext)bagList.get(tabIndex + scrollBase));
                    if (scrollIndex + visibleRows >= currentList.size() - 1)
                    {
                        scrollIndex = currentList.size() - visibleRows;
                        if (scrollIndex < 0)
                        {
                            scrollIndex = 0;
                        }
                    }
                    if (currentList.selected >= currentList.size())
                    {
                        currentList.selected = currentList.size() - 1;
                        if (currentList.selected < 0)
                        {
                            currentList.selected = 0;
                        }
                    }
                    focusedButton = currentList.selected - scrollIndex;
                }
                else
                {
                    // The fixed message is shown through messageBox, and menuState stays 1, so the
                    // player can pick again.
                    messageBox.showTextBox("\u7B49\u7EA7\u4E0D\u591F", 10, true);
                }
                pendingValues = new int[7];
                return;
            }
            else if (input.isPressed(8192))
            {
                // Exit from state 1 sets repaintRequested and popupStage to 3 without changing menuState.
                resetIdle();
                redrawBackground = true;
                repaintRequested = true;
                pendingValues = null;
                popupStage = 3;
                pendingValues = new int[7];
            }
        }
    }

    // 队员列表查看界面的按键处理
    private void handleListInput()
    {
        // List screen, state 0 only: two keys move through the viewed member's items one page of
        // pageSize at a time, two keys change the member, and after each move the description
        // bubble is rebuilt for the highlighted item.
        if (menuState == 0)
        {
            if (input.isPressed(16388))
            {
                resetIdle();
                // Stepping back from the top row scrolls the page, and scrolling above the first
                // entry wraps to the last page. With 6 items and pageSize 4, skillScroll 0 and row
                // 0 give skillScroll 2 and row 3, which is item 5. With only 3 items, skillScroll is
                // floored to 0 and the row becomes 2.
                selectedRow--;
                if (selectedRow < 0)
                {
                    selectedRow = 0;
                    skillScroll--;
                    if (skillScroll < 0)
                    {
                        skillScroll = ((BattleContext)bagList.get(listIndex)).skills.size() - pageSize;
                        selectedRow = pageSize - 1;
                        if (skillScroll < 0)
                        {
                            skillScroll = 0;
                            selectedRow = ((BattleContext)bagList.get(listIndex)).skills.size() - 1;
                        }
                    }
                }
                // The bubble is rebuilt only when the member has items. It is sized by the font
                // height, filled with the description from skillTable for element [0] of the
                // highlighted entry, passed through draw with boxHeight - 10, and then set to
                // invisible.
                if (((BattleContext)bagList.get(scrollBase + tabIndex)).skills != null && ((BattleContext)bagList.get(scrollBase + tabIndex)).skills.size() > 0)
                {
                    textBox = new TextBox(font.getHeight());
                    textBox.setText(skillTable.getDescription(((int[])((BattleContext)bagList.get(scrollBase + tabIndex)).skills.get(skillScroll + selectedRow))[0]));
                    textBox.layout(font, 1, panelWidth - 10, 50);
                    textBox.setVisible(false);
                    return;
                }
            }
            else if (input.isPressed(131328))
            {
                resetIdle();
                // Moving forward past the page scrolls it by one, and moving past the last page
                // wraps to the top. With 6 items and pageSize 4, skillScroll 2 becomes 3, and 3 + 4
                // > 6 resets both to 0.
                selectedRow++;
                if (selectedRow >= pageSize)
                {
                    selectedRow = pageSize - 1;
                    skillScroll++;
                    if (skillScroll + pageSize > ((BattleContext)bagList.get(listIndex)).skills.size())
                    {
                        skillScroll = 0;
                        selectedRow = 0;
                    }
                }
                // When the member has fewer items than the page, the row also wraps: with 2 items,
                // row 2 becomes 0.
                if (selectedRow > ((BattleContext)bagList.get(listIndex)).skills.size() - 1)
                {
                    selectedRow = 0;
                }
                if (((BattleContext)bagList.get(scrollBase + tabIndex)).skills != null && ((BattleContext)bagList.get(scrollBase + tabIndex)).skills.size() > 0)
                {
                    textBox = new TextBox(font.getHeight());
                    textBox.setText(skillTable.getDescription(((int[])((BattleContext)bagList.get(scrollBase + tabIndex)).skills.get(skillScroll + selectedRow))[0]));
                    textBox.layout(font, 1, panelWidth - 10, 50);
                    textBox.setVisible(false);
                    return;
                }
            }
            else if (input.isPressed(32784))
            {
                resetIdle();
                // Member changes use the same window wrapping as the equipment screen, and they
                // also reset the item cursor to the first entry.
                tabIndex--;
                if (tabIndex < 0)
                {
                    tabIndex = 0;
                    scrollBase--;
                    if (scrollBase < 0)
                    {
                        tabIndex = 2 < bagList.size() - 1 ? 2 : bagList.size() - 1;
                        scrollBase = bagList.size() - 3 >= 0 ? bagList.size() - 3 : 0;
                    }
                }
                listIndex = scrollBase + tabIndex;
                selectedRow = 0;
                skillScroll = 0;
                if (((BattleContext)bagList.get(scrollBase + tabIndex)).skills != null && ((BattleContext)bagList.get(scrollBase + tabIndex)).skills.size() > 0)
                {
                    textBox = new TextBox(font.getHeight());
                    textBox.setText(skillTable.getDescription(((int[])((BattleContext)bagList.get(scrollBase + tabIndex)).skills.get(skillScroll + selectedRow))[0]));
                    textBox.layout(font, 1, panelWidth - 10, 50);
                    textBox.setVisible(false);
                    return;
                }
            }
            else if (input.isPressed(65600))
            {
                resetIdle();
                tabIndex++;
                if (tabIndex > 2 || tabIndex > bagList.size() - 1)
                {
                    tabIndex = 2 < bagList.size() - 1 ? 2 : bagList.size() - 1;
                    scrollBase++;
                    if (scrollBase > bagList.size() - 3)
                    {
                        tabIndex = 0;
                        scrollBase = 0;
                    }
                    // With fewer than three members the window always starts at member 0.
                    if (bagList.size() < 3)
                    {
                        scrollBase = 0;
                    }
                }
                listIndex = scrollBase + tabIndex;
                selectedRow = 0;
                skillScroll = 0;
                if (((BattleContext)bagList.get(scrollBase + tabIndex)).skills != null && ((BattleContext)bagList.get(scrollBase + tabIndex)).skills.size() > 0)
                {
                    textBox = new TextBox(font.getHeight());
                    textBox.setText(skillTable.getDescription(((int[])((BattleContext)bagList.get(scrollBase + tabIndex)).skills.get(skillScroll + selectedRow))[0]));
                    textBox.layout(font, 1, panelWidth - 10, 50);
                    textBox.setVisible(false);
                    return;
                }
            }
            else if (input.isPressed(8192))
            {
                resetIdle();
                // Exit clears the row and the window, but skillScroll and listIndex keep their
                // values.
                markRightPressed(menuState);
                nextState = 15;
                selectedRow = 0;
                scrollBase = 0;
                tabIndex = 0;
            }
        }
    }

    // 物品界面的按键处理
    private void handleItemInput()
    {
        // Item screen: state 0 browses three tabs and their list; state 1 chooses between buttons
        // 0 and 1; state 2 chooses a target member or a quantity; state 3 waits for a confirm or
        // exit key and then goes back to state 2.
        if (menuState == 0)
        {
            if (input.isPressed(4) || input.isPressed(16384))
            {
                resetIdle();
                redrawBackground = true;
                // All list movement is skipped when the tab is empty, because every step reads
                // currentList.selected.
                if (currentList.size() > 0)
                {
                    // Stepping back from the first entry wraps to the last one and scrolls it to
                    // the bottom row. With 10 entries and visibleRows 4, this gives selected 9,
                    // scrollIndex 6 and selectedRow 3.
                    currentList.selected--;
                    if (currentList.selected < 0)
                    {
                        currentList.selected = currentList.size() - 1;
                        scrollIndex = currentList.selected - visibleRows + 1;
                    }
                    if (scrollIndex < 0)
                    {
                        scrollIndex = 0;
                    }
                    if (currentList.selected < scrollIndex)
                    {
                        scrollIndex = currentList.selected;
                    }
                    selectedRow = currentList.selected - scrollIndex;
                }
            }
            else if (input.isPressed(256) || input.isPressed(131072))
            {
                resetIdle();
                redrawBackground = true;
                if (currentList.size() > 0)
                {
                    // Stepping forward past the bottom row scrolls so that the selection becomes
                    // the new bottom row. With visibleRows 4, selected 4 and scrollIndex 0 give
                    // scrollIndex 1 and selectedRow 3. Passing the end wraps to the top.
                    currentList.selected++;
                    if (currentList.selected > currentList.size() - 1)
                    {
                        currentList.selected = 0;
                        scrollIndex = 0;
                    }
                    if (currentList.selected > scrollIndex + visibleRows - 1)
                    {
                        scrollIndex = currentList.selected - visibleRows + 1;
                    }
                    selectedRow = currentList.selected - scrollIndex;
                }
            }
            else if (input.isPressed(16) || input.isPressed(32768))
            {
                resetIdle();
                redrawBackground = true;
                // Tabs cycle through 0 to 2. The cursors are reset before selectList is called with
                // the new tab, and needsRedraw forces the screen to be cleared again.
                tabIndex--;
                if (tabIndex < 0)
                {
                    tabIndex = 2;
                }
                selectedRow = 0;
                currentList.selected = 0;
                scrollIndex = 0;
                needsRedraw = true;
                selectList(tabIndex);
            }
            else if (input.isPressed(64) || input.isPressed(65536))
            {
                resetIdle();
                redrawBackground = true;
                tabIndex++;
                if (tabIndex > 2)
                {
                    tabIndex = 0;
                }
                selectedRow = 0;
                currentList.selected = 0;
                scrollIndex = 0;
                needsRedraw = true;
                selectList(tabIndex);
            }
            else if (input.isPressed(32) || input.isPressed(4096) || input.isPressed(262144))
            {
                resetIdle();
                redrawBackground = true;
                // On an empty tab the input is cleared and the screen stays in state 0; otherwise
                // button 0 gets focus and state 1 opens.
                markLeftPressed(menuState);
                if (currentList.size() == 0)
                {
                    input.reset();
                    return;
                }
                focusedButton = 0;
                needsRedraw = true;
                menuState++;
            }
            else if (input.isPressed(8192))
            {
                resetIdle();
                redrawBackground = true;
                // Exit resets the tab selection, the cursors and the scroll, and releases the
                // panel image.
                markRightPressed(menuState);
                nextState = 15;
                selectedRow = 0;
                allTabs.selected = 0;
                tabIndex = 0;
                scrollIndex = 0;
                panelImage = null;
            }
        }
        else if (menuState == 1)
        {
            // Only two buttons exist here, so focusedButton wraps between 0 and 1 in both
            // directions.
            if (input.isPressed(4) || input.isPressed(16384))
            {
                resetIdle();
                focusedButton--;
                if (focusedButton < 0)
                {
                    focusedButton = 1;
                }
            }
            else if (input.isPressed(256) || input.isPressed(131072))
            {
                focusedButton++;
                if (focusedButton > 1)
                {
                    focusedButton = 0;
                }
                resetIdle();
            }
            else if (input.isPressed(8192))
            {
                // Exit goes back to state 0 with button 0 focused and forces both redraw flags.
                markRightPressed(menuState);
                resetIdle();
                needsRedraw = true;
                redrawNeeded = true;
                menuState--;
                focusedButton = 0;
            }
            else if (input.isPressed(4096) || input.isPressed(32) || input.isPressed(262144))
            {
                // Confirming moves to state 2 and builds candidateList, unless the branches below
                // send the screen back to state 1 or lower.
                markLeftPressed(menuState);
                needsRedraw = true;
                redrawNeeded = true;
                if (currentList.size() == 0)
                {
                    input.reset();
                    return;
                }
                menuState++;
                cursorIndex = 0;
                // On tab 0 every member is a candidate. For button 0 with ids 15 to 24,
                // candidateList is cleared and the state goes back to 1.
                if (tabIndex == 0)
                {
                    candidateList = bagList;
                    if (focusedButton == 0)
                    {
                        if (((int[])currentList.get(currentList.selected))[0] >= 15 && ((int[])currentList.get(currentList.selected))[0] <= 24)
                        {
                            candidateList = null;
                            menuState--;
                        }
                        // For id 25, if any member is at level 20 and isLocked(6) is false, the
                        // screen leaves through setScreen(nextState) with activeMenu 6; otherwise
                        // the effects of 25 are applied to every member and one unit is consumed.
                        if (((int[])currentList.get(currentList.selected))[0] == 25)
                        {
                            int levelTwentyFound = 0;
                            for (int i = 0; i < bagList.size(); i++)
                            {
                                if (((BattleContext)bagList.get(i)).level == 20)
                                {
                                    levelTwentyFound = 1;
                                }
                            }
                            if (levelTwentyFound != 0 && !isLocked(6))
                            {
                                activeMenu = 6;
                                exitRequested = true;
                                menuState--;
                                setScreen(nextState);
                            }
                            else
                            {
                                // 对全队使用
                                ScriptTable table = medicineTable;
                                CommandList list = bagList;
                                int itemId = 25;
                                for (int n = 0; n < list.size(); n++)
                                {
                                    table.applyEffects(25, (BattleContext)list.get(n));
                                }
                                menuState--;
                                consumeBonus(itemId, 1);
                                // If consuming the unit removed the entry, selected now points
                                // past the end, so both the scroll and the selection step back by
                                // one.
                                if (currentList.size() <= currentList.selected)
                                {
                                    scrollIndex = currentList.size() - visibleRows;
                                    if (scrollIndex < 0)
                                    {
                                        scrollIndex = 0;
                                    }
                                    currentList.selected = currentList.selected == 0 ? 0 : currentList.selected - 1;
                                }
                                // The second decrement returns the screen to state 0 when the
                                // selected entry is no longer 25 or the tab is empty; while units
                                // of 25 remain, it stays in state 1.
                                if (currentList != null && currentList.size() > 0 && ((int[])currentList.get(currentList.selected))[0] != 25)
                                {
                                    scrollIndex = currentList.size() - visibleRows;
                                    if (scrollIndex < 0)
                                    {
                                        scrollIndex = 0;
                                    }
                                    menuState--;
                                }
                                if (currentList != null && currentList.size() == 0)
                                {
                                    menuState--;
                                }
                            }
                        }
                    }
                    else if (focusedButton == 1 && medicineTable.getPrice(((int[])currentList.get(currentList.selected))[0]) < 0)
                    {
                        candidateList = null;
                        menuState--;
                    }
                }
                else
                {
                    // On the other tabs, only members for which itemTable.canEquip accepts the
                    // selected id become candidates, so the list can be empty.
                    candidateList = new CommandList();
                    for (int i = 0; i < bagList.size(); i++)
                    {
                        if (itemTable.canEquip(((int[])currentList.get(currentList.selected))[0], (BattleContext)bagList.get(i)))
                        {
                            candidateList.add((BattleContext)bagList.get(i));
                        }
                    }
                    // Button 1 with a negative getPrice value clears the candidates and goes back
                    // to state 1.
                    if (focusedButton != 0 && focusedButton == 1 && itemTable.getPrice(((int[])currentList.get(currentList.selected))[0]) < 0)
                    {
                        candidateList = null;
                        menuState--;
                    }
                }
            }
            else if (input.isPressed(256) || input.isPressed(131072))
            {
            }
        }
        else if (menuState == 2)
        {
            // State 2 ignores and clears keys until its chooser is ready: in target mode
            // dialogPhase must be 2, and in quantity mode buyDialogPhase must be 1.
            if (dialogPhase != 2 && !quantityMode || quantityMode && buyDialogPhase != 1)
            {
                input.reset();
                return;
            }
            if (input.isPressed(4) || input.isPressed(16384))
            {
                resetIdle();
                if (quantityMode)
                {
                    // In quantity mode this key adds 10, wrapping to 1 when the sum passes the
                    // count or 99; at exactly the count it drops to the ones digit. With a count
                    // of 35: 7 becomes 17, then 27, then 37 is too high so it becomes 1, and 35
                    // becomes 5.
                    if (quantity == ((int[])currentList.get(currentList.selected))[1])
                    {
                        quantity %= 10;
                    }
                    else
                    {
                        quantity += 10;
                        if (quantity > ((int[])currentList.get(currentList.selected))[1] || quantity > 99)
                        {
                            quantity = 1;
                        }
                    }
                    // A result of 0 becomes 1. For example, with a count of 30, 30 drops to 0 and
                    // then becomes 1.
                    if (quantity == 0)
                    {
                        quantity = 1;
                    }
                }
                else
                {
                    // In target mode the member cursor wraps over candidateList.
                    cursorIndex--;
                    if (cursorIndex < 0)
                    {
                        cursorIndex = candidateList.size() - 1;
                    }
                }
            }
            else if (input.isPressed(256) || input.isPressed(131072))
            {
                resetIdle();
                if (quantityMode)
                {
                    // Below 10, the quantity jumps to the full count capped at 99; otherwise it
                    // drops by 10. With a count of 35, 7 becomes 35 and 35 becomes 25; with a
                    // count of 120, 7 becomes 99.
                    if (quantity < 10)
                    {
                        quantity = ((int[])currentList.get(currentList.selected))[1];
                        if (quantity > 99)
                        {
                            quantity = 99;
                        }
                    }
                    else
                    {
                        quantity -= 10;
                    }
                    if (quantity == 0)
                    {
                        quantity = 1;
                    }
                }
                else
                {
                    cursorIndex++;
                    if (cursorIndex >= candidateList.size())
                    {
                        cursorIndex = 0;
                    }
                }
            }
            else if (input.isPressed(16) || input.isPressed(32768))
            {
                resetIdle();
                if (quantityMode)
                {
                    // Minus one wraps from 1 to the smaller of 99 and the count. This key and the
                    // next do nothing in target mode.
                    quantity--;
                    if (quantity <= 0)
                    {
                        quantity = 99;
                        if (quantity > ((int[])currentList.get(currentList.selected))[1])
                        {
                            quantity = ((int[])currentList.get(currentList.selected))[1];
                        }
                    }
                }
            }
            else if (input.isPressed(64) || input.isPressed(65536))
            {
                resetIdle();
                if (quantityMode)
                {
                    // Plus one wraps to 1 after passing the smaller of 99 and the count.
                    quantity++;
                    if (quantity > 99 || quantity > ((int[])currentList.get(currentList.selected))[1])
                    {
                        quantity = 1;
                    }
                }
            }
            else if (input.isPressed(8192))
            {
                // Exit ends whichever chooser is active through its own flag and leaves menuState
                // unchanged.
                markRightPressed(menuState);
                resetIdle();
                cursorIndex = 0;
                if (!quantityMode)
                {
                    dialogPhase = 3;
                }
                else
                {
                    buyDialogPhase = 2;
                }
                needsRedraw = true;
            }
            else if (input.isPressed(4096) || input.isPressed(32) || input.isPressed(262144))
            {
                // Confirming also ends the active chooser, then acts according to which button was
                // chosen in state 1.
                resetIdle();
                if (quantityMode)
                {
                    buyDialogPhase = 2;
                }
                else
                {
                    dialogPhase = 3;
                }
                closeRequested = true;
                markLeftPressed(menuState);
                // Button 1 acts only when the entry's value is positive (its price in
                // medicineTable on tab 0, in itemTable otherwise). It adds quantity * value / 10
                // with integer division through addBonus(-1, ...), then consumes quantity units. For example, quantity 3 and
                // value 25 add 75 / 10 = 7.
                if (focusedButton == 1)
                {
                    if (tabIndex != 0 && itemTable.getPrice(((int[])currentList.get(currentList.selected))[0]) > 0
                            || tabIndex == 0 && medicineTable.getPrice(((int[])currentList.get(currentList.selected))[0]) > 0)
                    {
                        if (tabIndex == 0)
                        {
                            addBonus(-1, quantity * medicineTable.getPrice(((int[])currentList.get(currentList.selected))[0]) / 10);
                            consumeBonus(((int[])currentList.get(currentList.selected))[0], quantity);
                        }
                        else
                        {
                            addBonus(-1, quantity * itemTable.getPrice(((int[])currentList.get(currentList.selected))[0]) / 10);
                            consumeBonus(((int[])currentList.get(currentList.selected))[0], quantity);
                        }
                        // After the trade the tab is rebuilt, the screen returns to state 0, the
                        // scroll is clamped, and the input is cleared before returning.
                        selectList(tabIndex);
                        buyDialogPhase = 0;
                        menuState = 0;
                        clampScroll();
                        if (scrollIndex + visibleRows > currentList.size())
                        {
                            scrollIndex = currentList.size() - visibleRows;
                            if (scrollIndex < 0)
                            {
                                scrollIndex = 0;
                            }
                        }
                        input.reset();
                        return;
                    }
                }
                else
                {
                    // With no candidates the target chooser just ends, without using the item.
                    if (candidateList.size() <= 0)
                    {
                        cursorIndex = 0;
                        dialogPhase = 3;
                        return;
                    }
                    if (tabIndex == 0)
                    {
                        // Id 26 is used only if the target holds an entry whose [1] is below 10
                        // and whose id is below 24 and is not 7, 10 or 12. Otherwise nothing is
                        // applied or consumed. All other ids on tab 0 always apply.
                        int nothingToRaise = 1;
                        if (((int[])currentList.get(currentList.selected))[0] == 26)
                        {
                            for (int i = 0; i < ((BattleContext)candidateList.get(cursorIndex)).skills.size(); i++)
                            {
                                if (((int[])((BattleContext)candidateList.get(cursorIndex)).skills.get(i))[1] < 10)
                                {
                                    if (((int[])((BattleContext)candidateList.get(cursorIndex)).skills.get(i))[0] != 7 && ((int[])((BattleContext)candidateList.get(cursorIndex)).skills.get(i))[0] != 10 && ((int[])((BattleContext)candidateList.get(cursorIndex)).skills.get(i))[0] != 12 && ((int[])((BattleContext)candidateList.get(cursorIndex)).skills.get(i))[0] < 24)
                                    {
                                        nothingToRaise = 0;
                                    }
                                }
                            }
                        }
                        if (((int[])currentList.get(currentList.selected))[0] == 26 && nothingToRaise == 0 || ((int[])currentList.get(currentList.selected))[0] != 26)
                        {
                            // The effects go to the chosen member and one unit is consumed. If the
                            // whole list now fits on one page, the selection returns to the top.
                            medicineTable.applyEffects(((int[])currentList.get(currentList.selected))[0], (BattleContext)candidateList.get(cursorIndex));
                            consumeBonus(((int[])currentList.get(currentList.selected))[0], 1);
                            selectList(tabIndex);
                            if (scrollIndex + visibleRows > currentList.size())
                            {
                                scrollIndex = currentList.size() - visibleRows;
                                if (scrollIndex < 0)
                                {
                                    currentList.selected = 0;
                                    scrollIndex = 0;
                                }
                            }
                        }
                    }
                    else if (itemTable.getRequiredLevel(((int[])currentList.get(currentList.selected))[0]) <= ((BattleContext)candidateList.get(cursorIndex)).level)
                    {
                        // On the other tabs the member's level must be at least getPrice(id). The
                        // current skill id for that item's skill is read before assign replaces
                        // it, and afterwards, if it lies from 100 to 200, one unit of it goes back
                        // to stock; for example, 130 is returned and 0 is not.
                        int oldSkill = ((BattleContext)candidateList.get(cursorIndex)).getEquipmentId(itemTable.slotOf(((int[])currentList.get(currentList.selected))[0]));
                        itemTable.equip(((int[])currentList.get(currentList.selected))[0], (BattleContext)candidateList.get(cursorIndex));
                        consumeBonus(((int[])currentList.get(currentList.selected))[0], 1);
                        if (oldSkill >= 100 && oldSkill <= 200)
                        {
                            addBonus(oldSkill, 1);
                        }
                        selectList(tabIndex);
                    }
                    else
                    {
                        // On a failed level check the message is shown and the screen moves to
                        // state 3 until a confirm or exit key is pressed.
                        messageBox.showTextBox("\u7B49\u7EA7\u4E0D\u591F", 10, true);
                        menuState++;
                    }
                }
                clampScroll();
            }
        }
        else if (menuState == 3)
        {
            // Any of these keys closes the message wait and goes back to state 2.
            if (input.isPressed(4096) || input.isPressed(32) || input.isPressed(262144) || input.isPressed(8192))
            {
                resetIdle();
                redrawBackground = true;
                menuState--;
            }
        }
        // Clearing the key state at the end means one press is handled in only one pass.
        input.reset();
    }



    /*
     * Runs a two-step pick-then-buy menu and holds the drawing helpers for its frames, digits, icons
     * and scroll bars. In step 0, handleInput moves a cursor through currentList, a windowed list
     * whose visible slice starts at scrollIndex. It also cycles tabIndex across three categories,
     * rebuilding the list with filterByCategory from dataManager.itemList. Confirming moves to step 1,
     * where a quantity from 1 to 99 is capped by the coin balance held in bonusList under id -1. The
     * static helpers share screenGraphics, uiSheet and layoutTable, whose rows give a sheet region
     * with width at [2] and height at [3].
     */


    /**
     * Restores the window invariant after the list shrinks. Example: size 5, scrollIndex 2,
     * selectedRow 3 gives 5 >= 5, so scrollIndex becomes 1 and the index becomes 4, the last
     * entry.
     */
    private void clampScroll() {
        if (this.selectedRow + this.scrollIndex >= this.currentList.size() || this.currentList.selected >= this.currentList.size()) {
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
        this.currentList.selected = this.scrollIndex + this.selectedRow;
    }

    /**
     * Copies, in list order, every actionList entry whose selected flag is set; the entries are
     * shared, not cloned.
     */
    private void collectSelected() {
        bagList = new CommandList();
        for (int i = 0; i < this.actionList.size(); i++) {
            if (((BattleContext) this.actionList.get(i)).selected) {
                bagList.add((BattleContext) this.actionList.get(i));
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
            // bottom row. Example: size 10, listRows 4 gives index 9, scrollIndex 6 and
            // selectedRow 3.
            if (input.isPressed(16388)) {
                resetIdle();
                this.redrawBackground = true;
                this.currentList.selected--;
                if (this.currentList.selected < 0) {
                    this.currentList.selected = this.currentList.size() - 1;
                    this.scrollIndex = (this.currentList.selected - this.listRows) + 1;
                    if (this.scrollIndex < 0) {
                        this.scrollIndex = 0;
                    }
                }
                // Scrolling up only when the cursor goes above the window keeps the window still
                // for moves inside it.
                if (this.currentList.selected < this.scrollIndex) {
                    this.scrollIndex = this.currentList.selected;
                }
                this.selectedRow = this.currentList.selected - this.scrollIndex;
            } else if (input.isPressed(131328)) {
                resetIdle();
                this.redrawBackground = true;
                this.currentList.selected++;
                if (this.currentList.selected > this.currentList.size() - 1) {
                    this.currentList.selected = 0;
                    this.scrollIndex = 0;
                }
                if (this.currentList.selected > (this.scrollIndex + this.listRows) - 1) {
                    this.scrollIndex = (this.currentList.selected - this.listRows) + 1;
                }
                this.selectedRow = this.currentList.selected - this.scrollIndex;
            } else if (input.isPressed(32784)) {
                resetIdle();
                this.redrawBackground = true;
                // The old category is saved so that the list is rebuilt only when the loop really
                // lands on a different enabled one.
                int oldCategory = this.tabIndex;
                do {
                    this.tabIndex--;
                    if (this.tabIndex < 0) {
                        this.tabIndex = 2;
                    }
                } while (!this.enabledOptions[this.tabIndex]);
                // With a single enabled category the loop returns to the same value, and the
                // cursor keeps its place.
                if (oldCategory != this.tabIndex) {
                    this.selectedRow = 0;
                    this.currentList.selected = 0;
                    this.scrollIndex = 0;
                    this.currentList = filterByCategory(this.tabIndex, dataManager.shopList);
                }
            } else if (input.isPressed(65600)) {
                resetIdle();
                this.redrawBackground = true;
                int oldCategory = this.tabIndex;
                do {
                    this.tabIndex++;
                    if (this.tabIndex > 2) {
                        this.tabIndex = 0;
                    }
                } while (!this.enabledOptions[this.tabIndex]);
                if (oldCategory != this.tabIndex) {
                    this.selectedRow = 0;
                    this.currentList.selected = 0;
                    this.scrollIndex = 0;
                    this.currentList = filterByCategory(this.tabIndex, dataManager.shopList);
                }
            } else if (input.isPressed(0x1020 | 0x40000)) {
                resetIdle();
                this.redrawBackground = true;
                this.menuState++;
            } else if (input.isPressed(8192)) {
                resetIdle();
                this.redrawBackground = true;
                markRightPressed(this.menuState);
                dataManager.shopStep = 2;
                this.selectedRow = 0;
                this.currentList.selected = 0;
                this.tabIndex = 0;
            }
        } else if (this.menuState == 1) {
            // Without enough coins, the only choices are the 8192 mask, which closes step 1, and
            // confirm, which exits to menu 4.
            if (!this.canAfford) {
                if (input.isPressed(8192)) {
                    markRightPressed(this.menuState);
                    this.buyDialogPhase = 2;
                    this.needsRedraw = true;
                } else if (input.isPressed(0x1020 | 0x40000)) {
                    markLeftPressed(this.menuState);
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
                markRightPressed(this.menuState);
                this.buyDialogPhase = 2;
                this.needsRedraw = true;
            } else if (input.isPressed(0x1020 | 0x40000)) {
                // Buys the item: the price is charged against id -1, the same coin entry
                // coinBalance reads, and the quantity is then added under the item's id.
                markLeftPressed(this.menuState);
                this.needsRedraw = true;
                consumeBonus(-1, itemPrice(this.itemIndex, this.quantity));
                addBonus(this.itemIndex, this.quantity);
                this.buyDialogPhase = 2;
            }
        }
        input.reset();
    }

    /**
     * Returns the unit price times the count, with ids 0 to 99 priced from medicineTable and all
     * others from itemTable. Example: a unit price of 12 and a count of 3 give 36.
     */
    private static int itemPrice(int id, int count) {
        return id <= 99 && id >= 0 ? medicineTable.getPrice(id) * count : itemTable.getPrice(id) * count;
    }

    /**
     * Draws a scroll bar track in the given box and, when the list has more than visible entries, a
     * thumb from unit first to unit last. Each fill is two overlapping rectangles, which leaves the
     * corner pixels bare.
     */
    public static void drawScrollList(CommandList commandList, Graphics graphics, int x, int y, int width, int height, int first, int last, int visible, int trackColor, int thumbColor) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(trackColor);
        graphics.fillRect(x, y + 1, width, height - 2);
        graphics.fillRect(x + 1, y, width - 2, height);
        // The unit count is one less than the size, capped at the box height. Example: height 40
        // and 9 entries give 8 units of 5 pixels each, so units 2 to 5 make a thumb at top + 10
        // that is 15 pixels high.
        int units = commandList.size() - 1 > height ? height : commandList.size() - 1;
        if (commandList.size() > visible) {
            int unitHeight = height / units;
            int thumbY = y + (first * unitHeight);
            int thumbHeight = (last * unitHeight) - (first * unitHeight);
            graphics.setColor(thumbColor);
            // When the thumb reaches the last unit, an extra block is drawn at the bottom and the
            // thumb is shifted by the division remainder, so the height lost to integer division
            // is still covered.
            if (last == units) {
                graphics.fillRect(x, (y + height) - unitHeight + 1, width, unitHeight - 2);
                graphics.fillRect(x + 1, (y + height) - unitHeight, width - 2, unitHeight);
                graphics.fillRect(x, thumbY + 1 + (height % units), width, thumbHeight - 2);
                graphics.fillRect(x + 1, thumbY + (height % units), width - 2, thumbHeight);
                return;
            }
            graphics.fillRect(x, thumbY + 1, width, thumbHeight - 2);
            graphics.fillRect(x + 1, thumbY, width - 2, thumbHeight);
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
            if (((Actor) this.actorList.get(i)).triggered) {
                switch (((Actor) this.actorList.get(i)).typeId) {
                    case 15:
                        // An actor of kind 15 that has dialog must be an Npc, since its first
                        // message is read through that cast; it then blocks further actions until
                        // the dialog ends.
                        if (((Npc) this.actorList.get(i)).dialogs != null) {
                            messageBox.setChoices(((Npc) this.actorList.get(i)).dialogs[0]);
                            ((Actor) this.actorList.get(i)).moving = true;
                            this.waitingForDialog = true;
                            return;
                        }
                        selectOnly(i);
                        return;
                    case 21:
                        selectOnly(i);
                        collectReward(((Actor) this.actorList.get(i)).kind);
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
                        collectReward(((Actor) this.actorList.get(i)).kind);
                        return;
                    default:
                        selectOnly(i);
                        return;
                }
            }
        }
    }

    /**
     * Linear search that returns the first actor whose kind is id, or null when none has it.
     */
    public final Actor findObjectById(int id) {
        for (int index = 0; index < this.actorList.size(); index++) {
            Actor actor = (Actor) this.actorList.get(index);
            if (id == actor.kind) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Maps an id to an actor kind. The order of the tests matters: ids 9 and 10 lie inside 1 to
     * 400 but are caught first and give 21 and 22. Likewise the 90x cases sit inside 501 to 999
     * but take their switch value, so 901 gives 18, not 15. Unlisted ids give -1.
     */
    public static short kindOfId(int id) {
        if (id == -1) {
            return 15;
        }
        if (id == 9) {
            return 21;
        }
        if (id == 10) {
            return 22;
        }
        if ((id >= 1 && id <= 400) || (id >= 1001 && id <= 1999)) {
            return 15;
        }
        switch (id) {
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
                return (id <= 999 && id >= 501) ? (short) 15 : (short) -1;
        }
    }

    /**
     * Codes -8, -10 and -11 are ignored on press but not on release, so releasing them still
     * clears their mapped action.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -8 || keyCode == -10 || keyCode == -11) {
            return;
        }
        input.holdKey(KeyInput.keyCodeToAction(keyCode));
    }

    public final void keyReleased(int keyCode) {
        input.clearPendingKey(KeyInput.keyCodeToAction(keyCode));
    }

    /**
     * A nested frame with one inner fill color, then the sheet corners drawn over its edges.
     */
    public final void drawFrame(int x, int y, int width, int height) {
        drawNestedFrame(x, y, width, height, new int[]{16157468});
        drawFrameCorners(x, y, width, height);
    }

    /**
     * Always spans x 0 with width 176. The label bar sits 7 pixels inside the top edge and is one
     * font height plus 2 tall.
     */
    public final void drawLabeledFrame(int x, int y, int width, int height, int[] colors, String title) {
        drawNestedFrame(0, y, 176, height, colors);
        if (title != null) {
            fillRect(7, y + 7, 162, font.getHeight() + 2, 16680989);
            screenGraphics.setColor(16777215);
            Util.drawText(screenGraphics, "[ " + title + " ]", 15, y + 8, 20);
        }
        drawFrameCorners(0, y, 176, height);
    }

    /**
     * Draws nothing when the box is smaller than twice the corner size. Otherwise each color in
     * colors is inset one more pixel from 7. Example: width 176 with two colors gives fills 162 wide
     * at x + 7 and 160 wide at x + 8.
     */
    private static void drawNestedFrame(int x, int y, int width, int height, int[] colors) {
        if (width < 2 * layoutTable[0][2] || height < 2 * layoutTable[0][3]) {
            return;
        }
        fillRect(x + 3, y + 3, width - 6, height - 6, 6890006);
        screenGraphics.setColor(16115592);
        screenGraphics.drawRect(x + 5, y + 5, (width - 10) - 1, (height - 10) - 1);
        for (int k = 0; k < colors.length; k++) {
            fillRect(x + 7 + k, y + 7 + k, width - (2 * (k + 7)), height - (2 * (k + 7)), colors[k]);
        }
    }

    /**
     * Loads the sheet from assets first and from the resource file only when assets has none. The
     * sheet is then cached in the static field for every later frame.
     */
    private void drawFrameCorners(int x, int y, int width, int height) {
        if (uiSheet == null) {
            if (this.assets.uiSheet != null) {
                uiSheet = this.assets.uiSheet;
            } else {
                uiSheet = Util.loadImage("/UI/ui_2.png");
            }
        }
        screenGraphics.setClip(x, y, width, height);
        // Corners come from rows 0 to 3. The top-right is placed using row 1's width and the
        // bottom-left using row 2's height, so these rows are taken to match in size.
        Util.drawRegion(screenGraphics, uiSheet, x, y, layoutTable[0]);
        Util.drawRegion(screenGraphics, uiSheet, (x + width) - layoutTable[1][2], y, layoutTable[2]);
        Util.drawRegion(screenGraphics, uiSheet, x, (y + height) - layoutTable[2][3], layoutTable[1]);
        Util.drawRegion(screenGraphics, uiSheet, (x + width) - layoutTable[3][2], (y + height) - layoutTable[3][3], layoutTable[3]);
    }

    /**
     * Like drawFrameCorners, but uses the corner set starting at frameIndex and first draws
     * 3-pixel edges with a highlight line. Each pair of edges is drawn only when the box is longer
     * than twice the corner size on that axis.
     */
    public static void drawHeaderBar(int x, int y, int width, int height) {
        screenGraphics.setClip(x, y, width, height);
        if (width > 2 * layoutTable[frameIndex][2]) {
            screenGraphics.setColor(9518848);
            screenGraphics.fillRect(x + layoutTable[frameIndex][2], y, width - (2 * layoutTable[frameIndex][2]), 3);
            screenGraphics.setColor(16180872);
            screenGraphics.drawLine(x + layoutTable[frameIndex][2], y + 1, (x + width) - layoutTable[frameIndex][2], y + 1);
            screenGraphics.setColor(9518848);
            screenGraphics.fillRect(x + layoutTable[frameIndex][2], (y + height) - 3, width - (2 * layoutTable[frameIndex][2]), 3);
            screenGraphics.setColor(15971935);
            screenGraphics.drawLine(x + layoutTable[frameIndex][2], (y + height) - 2, (x + width) - layoutTable[frameIndex][2], (y + height) - 2);
        }
        if (height > 2 * layoutTable[frameIndex][3]) {
            screenGraphics.setColor(9518848);
            screenGraphics.fillRect(x, y + layoutTable[frameIndex][3], 3, height - (2 * layoutTable[frameIndex][3]));
            screenGraphics.setColor(16109171);
            screenGraphics.drawLine(x + 1, y + layoutTable[frameIndex][3], x + 1, (y + height) - layoutTable[frameIndex][3]);
            screenGraphics.setColor(9518848);
            screenGraphics.fillRect((x + width) - 3, y + layoutTable[frameIndex][3], 3, height - (2 * layoutTable[frameIndex][3]));
            screenGraphics.setColor(16109171);
            screenGraphics.drawLine((x + width) - 2, y + layoutTable[frameIndex][3], (x + width) - 2, (y + height) - layoutTable[frameIndex][3]);
        }
        screenGraphics.setClip(x, y, width, height);
        Util.drawRegion(screenGraphics, uiSheet, x, y, layoutTable[frameIndex]);
        Util.drawRegion(screenGraphics, uiSheet, (x + width) - layoutTable[frameIndex + 1][2], y, layoutTable[frameIndex + 2]);
        Util.drawRegion(screenGraphics, uiSheet, x, (y + height) - layoutTable[frameIndex + 2][3], layoutTable[frameIndex + 1]);
        Util.drawRegion(screenGraphics, uiSheet, (x + width) - layoutTable[frameIndex + 3][2], (y + height) - layoutTable[frameIndex + 3][3], layoutTable[frameIndex + 3]);
    }

    /**
     * A 1-pixel outline made of two cut-corner fills, the second inset by one pixel on every side.
     */
    private static void bevelFrame(int x, int y, int width, int height) {
        fillCutCornerRect(x, y, width, height, 6890006, 1);
        fillCutCornerRect(x + 1, y + 1, width - 2, height - 2, 16774566, 1);
    }

    /**
     * Two overlapping fills cover everything but the four corner pixels; the clip stays set to the
     * box afterwards.
     */
    private static void fillCutCornerRect(int x, int y, int width, int height, int color, int ignored) {
        screenGraphics.setClip(x, y, width, height);
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x + 1, y, width - 2, height);
        screenGraphics.fillRect(x, y + 1, width, height - 2);
    }

    /**
     * When inner is true, a second rounded fill inset by 2 pixels is drawn inside the first.
     */
    private static void drawBox(int x, int y, int width, int height, int color, boolean inner) {
        screenGraphics.setClip(x, y, width, height);
        screenGraphics.setColor(color);
        drawRoundedRect(x, y, width, height, color);
        if (inner) {
            screenGraphics.setColor(16777215);
            drawRoundedRect(x + 2, y + 2, width - 4, height - 4, 16777215);
        }
    }

    /**
     * Three fills give each corner a two-step cut: the outer row is inset 2 pixels and the next
     * row 1 pixel.
     */
    private static void drawRoundedRect(int x, int y, int width, int height, int color) {
        screenGraphics.setClip(x, y, width, height);
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y + 2, width, height - 4);
        screenGraphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        screenGraphics.fillRect(x + 2, y, width - 4, height);
    }

    /**
     * Leaves the clip set to this rectangle, so later drawing must set its own clip.
     */
    public static void fillRect(int x, int y, int width, int height, int color) {
        screenGraphics.setClip(x, y, width, height);
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, width, height);
    }

    /**
     * Passes a minimum of one digit, so nothing is padded; the alignment still comes from align.
     */
    private int drawNumberRight(int value, Graphics graphics, int x, int y, int glyphSet, int align) {
        return drawDigits(value, graphics, x, y, glyphSet, align, 1);
    }

    /**
     * Draws a number with sheet glyphs, padded with leading zeros to at least minDigits digits;
     * negative values draw nothing and return the start x. glyphSet picks the glyph run (0
     * largeDigitsRow, 1 smallDigitsRow, else row 0), and align follows Graphics.LEFT (4) or
     * Graphics.RIGHT (8). Each glyph advances its width minus one, so neighbours overlap by a
     * pixel. Example: 7 with minDigits = 3 draws 0, 0, 7.
     */
    private static int drawDigits(int value, Graphics graphics, int x, int y, int glyphSet, int align, int minDigits) {
        if (value < 0) {
            return x;
        }
        byte[] digits = Util.toDigits(value);
        int length = digits.length;
        if (length < minDigits) {
            // Left-pad with zeros up to the minimum digit count
            byte[] padded = new byte[minDigits];
            for (int k = 0; k < minDigits; k++) {
                if (k < minDigits - length) {
                    padded[k] = 0;
                } else {
                    padded[k] = digits[k - (minDigits - length)];
                }
            }
            digits = padded;
        }
        int firstRow = 0;
        switch (glyphSet) {
            case 0:
                firstRow = largeDigitsRow;
                break;
            case 1:
                firstRow = smallDigitsRow;
                break;
        }
        // The return is the x after the last glyph when left-aligned, or the left edge reached
        // when right-aligned; any other alignment returns the start.
        int penX = x;
        if (align == 4) {
            for (int k = 0; k < digits.length; k++) {
                Util.drawRegion(graphics, uiSheet, penX, y, layoutTable[firstRow + digits[k]]);
                penX += layoutTable[firstRow + digits[k]][2] - 1;
            }
        } else if (align == 8) {
            for (int k = digits.length - 1; k > -1; k--) {
                penX -= layoutTable[firstRow + digits[k]][2] - 1;
                Util.drawRegion(graphics, uiSheet, penX, y, layoutTable[firstRow + digits[k]]);
            }
        }
        return penX;
    }

    /**
     * Draws "left sep right" with smallDigitsRow glyphs and returns the far x. Left alignment draws
     * them in reading order from x; right alignment draws right first from the anchor, then the
     * separator, then left to its left; any other alignment draws nothing and returns 0.
     */
    private int drawPair(int left, int right, Graphics graphics, int x, int y, int glyphSet, int align) {
        int firstRow = smallDigitsRow;
        if (align == 4) {
            int end = drawNumberRight(left, graphics, x, y, 1, align);
            Util.drawRegion(graphics, uiSheet, end, y, layoutTable[firstRow + 10]);
            return drawNumberRight(right, graphics, end + layoutTable[firstRow + 10][2] - 1, y, 1, align);
        }
        if (align == 8) {
            int start = drawNumberRight(right, graphics, x, y, 1, align);
            Util.drawRegion(graphics, uiSheet, (start - layoutTable[firstRow + 10][2]) + 1, y, layoutTable[firstRow + 10]);
            return drawNumberRight(left, graphics, (start - layoutTable[firstRow + 10][2]) + 1, y, 1, align);
        }
        return 0;
    }

    /**
     * Zero draws nothing. Otherwise an 8x8 prefix glyph from panelImage goes before the digits,
     * and negative values use glyphs 8 pixels lower in the sheet. Right alignment builds leftward
     * from x + 1, placing the prefix last.
     */
    private void drawCounter(int value, int x, int y, int align) {
        if (value == 0) {
            return;
        }
        int startX = x + 1;
        byte[] digits = Util.toDigits(Math.abs(value));
        // Negative values are drawn from the row 8 pixels lower in the sheet
        int rowOffset = 0;
        if (value < 0) {
            rowOffset += 8;
        }
        int leftX = startX;
        if (align == 8) {
            for (int k = 0; k < digits.length; k++) {
                short[] digitSprite = digitSprite(digits[(digits.length - 1) - k]);
                leftX -= digitSprite[2];
                Util.drawRegion(screenGraphics, panelImage, leftX, y, digitSprite[0], digitSprite[1] + rowOffset, digitSprite[2], digitSprite[3]);
            }
            Util.drawRegion(screenGraphics, panelImage, leftX - 8, y, 0, rowOffset, 8, 8);
            return;
        }
        if (align == 4) {
            Util.drawRegion(screenGraphics, panelImage, startX, y, 0, rowOffset, 8, 8);
            int rightX = startX + 8;
            for (int k = 0; k < digits.length; k++) {
                short[] digitSprite = digitSprite(digits[k]);
                Util.drawRegion(screenGraphics, panelImage, rightX, y, digitSprite[0], digitSprite[1] + rowOffset, digitSprite[2], digitSprite[3]);
                rightX += digitSprite[2];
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
     * face, or the slot 3 image when markLocked is set and the id's flag is false; other modes draw
     * nothing.
     */
    private void drawFace(int id, int mode, int x, int y, boolean markLocked) {
        int index = id - 1001;
        switch (mode) {
            case 0:
                return;
            case 1:
                Util.drawRegion(screenGraphics, faceBigImage, x, y, faceBigFrames[index]);
                return;
            case 2:
                if (!this.flagArray[index] && markLocked) {
                    Util.drawRegion(screenGraphics, faceMiniImage, x, y, faceMiniFrames[3]);
                    return;
                } else {
                    Util.drawRegion(screenGraphics, faceMiniImage, x, y, faceMiniFrames[index]);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Fills the whole 176 x 220 screen with the scene's tint colour at its tint alpha, and only
     * when show is true.
     */
    private static void drawBackdrop(boolean show) {
        if (show) {
            Util.fillAlpha(screenGraphics, 0, 0, 176, 220, gameData.tintColor, gameData.tintAlpha);
        }
    }

    /**
     * Draws region + 1 offset by one pixel, then region on top unless pressed is set. uiSheet and
     * layoutTable are used for confirmButtonRow and cancelButtonRow; every other index uses
     * menuButtonSheet and buttonRects.
     */
    private static void drawButton(Graphics graphics, int x, int y, int region, boolean pressed) {
        if (region == GameConfig.confirmButtonRow || region == GameConfig.cancelButtonRow) {
            Util.drawRegion(graphics, uiSheet, x + 1, y + 1, layoutTable[region + 1]);
            if (pressed) {
                return;
            }
            Util.drawRegion(graphics, uiSheet, x, y, layoutTable[region]);
            return;
        }
        Util.drawRegion(graphics, menuButtonSheet, x + 1, y + 1, buttonRects[region + 1]);
        if (pressed) {
            return;
        }
        Util.drawRegion(graphics, menuButtonSheet, x, y, buttonRects[region]);
    }

    /**
     * Returns bonusList entries of item category category. With a non-null battleContext the
     * item must also be usable by it, while null skips that check. The entries are shared with
     * bonusList.
     */
    private static CommandList listItemsByCategory(int category, BattleContext battleContext) {
        CommandList result = new CommandList();
        for (int index = 0; index < bonusList.size(); index++) {
            if (itemTable.slotOf(((int[]) bonusList.get(index))[0]) == category && ((battleContext != null && itemTable.canEquip(((int[]) bonusList.get(index))[0], battleContext)) || battleContext == null)) {
                result.add((int[]) bonusList.get(index));
            }
        }
        return result;
    }

    /**
     * Returns the count of the id -1 entry, or -1 when bonusList has none; callers then compare
     * prices against -1.
     */
    private static int coinBalance() {
        for (int i = 0; i < bonusList.size(); i++) {
            if (((int[]) bonusList.get(i))[0] == -1) {
                return ((int[]) bonusList.get(i))[1];
            }
        }
        return -1;
    }

    /**
     * Reads the shop table on every call. The first row whose first value is shopId supplies the
     * stock, and each further value becomes an entry {id, 1}. Returns null when no row matches.
     */
    public static CommandList loadShopStock(int shopId) {
        short[][] table = Util.readShortTable("/script/shop.txt");
        CommandList stock = new CommandList();
        for (int row = 0; row < table.length; row++) {
            if (table[row][0] == shopId) {
                for (int k = 0; k < table[row].length - 1; k++) {
                    stock.add(new int[]{table[row][k + 1], 1});
                }
                return stock;
            }
        }
        return null;
    }

    /**
     * Category 0 keeps ids 0 to 99, 1 keeps itemTable category 0, and 2 keeps categories 1 and 2;
     * any other value yields an empty list and null input yields null. The kept entries are the
     * same arrays as in the source.
     */
    public static CommandList filterByCategory(int category, CommandList commandList) {
        if (commandList == null) {
            return null;
        }
        CommandList result = new CommandList();
        switch (category) {
            case 0:
                for (int index = 0; index < commandList.size(); index++) {
                    if (((int[]) commandList.get(index))[0] >= 0 && ((int[]) commandList.get(index))[0] <= 99) {
                        result.add((int[]) commandList.get(index));
                    }
                }
                break;
            case 1:
                for (int index = 0; index < commandList.size(); index++) {
                    if (itemTable.slotOf(((int[]) commandList.get(index))[0]) == 0) {
                        result.add((int[]) commandList.get(index));
                    }
                }
                break;
            case 2:
                for (int index = 0; index < commandList.size(); index++) {
                    if (itemTable.slotOf(((int[]) commandList.get(index))[0]) == 1 || itemTable.slotOf(((int[]) commandList.get(index))[0]) == 2) {
                        result.add((int[]) commandList.get(index));
                    }
                }
                break;
        }
        return result;
    }


    /*
     * Draws a unit detail screen on a 176 by 220 canvas and runs the small animations around it. The
     * screen has a tab bar of up to three units, stat rows with gauges, three skill slots, and an item
     * popup that previews how stats would change. Most state is shared through static images and
     * layout tables. The selection comes from listIndex, tabIndex and scrollBase into bagList,
     * and animTick drives blinking and wiggles. The popup reads currentList, so selectList must run
     * before the popup opens. updatePoison runs separately each frame: it animates a rising number
     * over the player and takes HP from poisoned units. tweenRect animates a frame between two rectangles.
     */

    private Image headerImage;
    private static int icon_sword;
    private static int icon_sword2;
    private static int icon_sword3;
    public static CommandList itemList;
    private static int barColor;
    private static int hpGaugeColor;
    private static int mpGaugeColor;
    private static int tweenX;
    private static int tweenY;
    private static int tweenW;
    private static int tweenH;

    // Chooses which list the item popup shows.
    private void selectList(int mode) {
        // Mode 0 reuses the shared consumables list. Modes 1 and 2 build a new list on every call.
        // Entries are int arrays whose first element is an item id. Any other mode leaves
        // currentList unchanged.
        switch (mode) {
            case 0:
                currentList = allTabs;
                return;
            case 1:
                currentList = listItemsByCategory(0, null);
                return;
            case 2:
                {
                    CommandList filtered = new CommandList();
                    // Keeps only entries whose item category is 1 or 2. bonusList itself is not
                    // modified, so the filter is rebuilt each time mode 2 is chosen.
                    for (int i = 0; i < bonusList.size(); i++) {
                        if (itemTable.slotOf(((int[]) bonusList.get(i))[0]) == 1 || itemTable.slotOf(((int[]) bonusList.get(i))[0]) == 2) {
                            filtered.add((int[]) bonusList.get(i));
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
        fillCutCornerRect(x + 1, y + 23, w, h - 22, 0x6D3044, 1);
        fillCutCornerRect(x, y + 22, w, h - 22, 0xFFF5A6, 1);

        // Clips everything up to the pet sprite to the panel, so long names or icons cannot spill
        // outside it.
        screenGraphics.setClip(x, y, w, h);
        Util.drawGauge(screenGraphics, 0xCFEA, x + 5 + 1, y + 25 + 2, layoutTable[tierBadgeRow][2] - 3, layoutTable[tierBadgeRow][2] - 3, layoutTable[tierBadgeRow][2] - 3, false);
        // Centres the 40-pixel big face inside the portrait square. For example, with a square
        // width of 60, the icon is offset by (60 - 40) / 2 = 10.
        drawFace(((BattleContext) bagList.get(listIndex)).id, 1, x + 5 + (layoutTable[tierBadgeRow][2] - 40) / 2 + 1, y + 25 + 2, false);

        drawHeaderBar(x + 5 - 1, y + 25 - 1, layoutTable[tierBadgeRow][2] + 2, layoutTable[tierBadgeRow][2] + 1);
        // The tier picks a neighbouring layoutTable row, and its height also pushes the badge
        // further down, so the tier must keep tierBadgeRow + tier inside the table.
        Util.drawRegion(screenGraphics, uiSheet, x + 5, y + 25 + layoutTable[tierBadgeRow + ((BattleContext) bagList.get(listIndex)).getTier()][2] + 4 - 1, layoutTable[tierBadgeRow + ((BattleContext) bagList.get(listIndex)).getTier() - 1]);
        screenGraphics.setColor(0xD48472);

        Util.drawRegion(screenGraphics, uiSheet, x + 5 + layoutTable[tierBadgeRow][2] + 3, y + 25, layoutTable[levelLabelRow]);
        fillCutCornerRect(x + 5 + layoutTable[tierBadgeRow][2] + layoutTable[levelLabelRow][2] + 6, y + 25, layoutTable[levelLabelRow][2], layoutTable[levelLabelRow][3], 0xFFC56B, 1);

        // The value is right-aligned 35 pixels from the panel's right edge, next to the first
        // label row.
        drawNumberRight(((BattleContext) bagList.get(listIndex)).level, screenGraphics, x + w - 35, y + 25 + 3, 1, 8);

        Util.drawRegion(screenGraphics, menuButtonSheet, x + 5 + layoutTable[tierBadgeRow][2] + 3, y + 25 + buttonRects[expLabelRect][3] + 4, buttonRects[expLabelRect]);
        fillCutCornerRect(x + 5 + layoutTable[tierBadgeRow][2] + buttonRects[expLabelRect][2] + 6, y + 25 + layoutTable[levelLabelRow][3] + 4, w - (5 + layoutTable[tierBadgeRow][2] + buttonRects[expLabelRect][2] + 6) - 5, buttonRects[expLabelRect][3], 0xFFC56B, 1);
        // When level is 20 and flag 6 is not locked, the row shows 0 instead of the remaining
        // experience, expNeeded() minus exp.
        if (((BattleContext) bagList.get(listIndex)).level == 20 && !isLocked(6)) {
            drawNumberRight(0, screenGraphics, x + w - 10, y + 25 + layoutTable[levelLabelRow][3] + 4 + 3, 1, 8);
        } else {
            drawNumberRight(((BattleContext) bagList.get(listIndex)).expNeeded() - ((BattleContext) bagList.get(listIndex)).exp, screenGraphics, x + w - 10, y + 25 + layoutTable[levelLabelRow][3] + 4 + 3, 1, 8);
        }

        // Because + binds tighter than <<, (layoutTable[levelLabelRow][3] + 4 << 1) is twice the row
        // pitch. Rows sit at pitch times 1, 2, 3 and 4 below y + 25.
        Util.drawRegion(screenGraphics, uiSheet, x + 5 + layoutTable[tierBadgeRow][2] + 3, y + 25 + (layoutTable[levelLabelRow][3] + 4 << 1), layoutTable[hpLabelRow]);
        fillCutCornerRect(x + 5 + layoutTable[tierBadgeRow][2] + layoutTable[hpLabelRow][2] + 6, y + 25 + (layoutTable[levelLabelRow][3] + 4 << 1), w - (5 + layoutTable[tierBadgeRow][2] + layoutTable[hpLabelRow][2] + 6) - 5, layoutTable[hpLabelRow][3], 0xFFC56B, 1);
        // The dark 60-pixel trough is bottom-aligned in the row by the height difference between
        // the label and gauge rows. The gauge is then drawn over it.
        fillRect(x + w - 70, y + 25 + (layoutTable[levelLabelRow][3] + 4 << 1) + (layoutTable[hpLabelRow][3] - layoutTable[smallDigitsRow][3]), 60, layoutTable[smallDigitsRow][3], 0x95494F);
        // The fill width is hp * 60 / maxHp in integer maths; for example, hp 30 of maxHp 120
        // fills 15 pixels. maxHp must not be zero.
        Util.drawGauge(screenGraphics, hpGaugeColor, x + w - 70 - 2, y + 25 + (layoutTable[levelLabelRow][3] + 4 << 1) + (layoutTable[hpLabelRow][3] - layoutTable[smallDigitsRow][3]) - 3, 60, ((BattleContext) bagList.get(listIndex)).hp * 60 / ((BattleContext) bagList.get(listIndex)).maxHp, layoutTable[smallDigitsRow][3], true);
        // drawPair returns a coordinate that is then used to place the pending hp change right
        // after the hp text.
        int hpEndX = drawPair(((BattleContext) bagList.get(listIndex)).hp, ((BattleContext) bagList.get(listIndex)).maxHp, screenGraphics, x + w - 75, y + 25 + (layoutTable[levelLabelRow][3] + 4 << 1), 1, 4);
        if (menuState >= 1 && pendingValues != null) {
            drawCounter(pendingValues[0], hpEndX, y + 25 + (layoutTable[levelLabelRow][3] + 4 << 1), 4);
        }

        Util.drawRegion(screenGraphics, uiSheet, x + 5 + layoutTable[tierBadgeRow][2] + 3, y + 25 + (layoutTable[levelLabelRow][3] + 4) * 3, layoutTable[hpLabelRow + 1]);
        fillCutCornerRect(x + 5 + layoutTable[tierBadgeRow][2] + layoutTable[hpLabelRow + 1][2] + 6, y + 25 + (layoutTable[levelLabelRow][3] + 4) * 3, w - (5 + layoutTable[tierBadgeRow][2] + layoutTable[hpLabelRow + 1][2] + 6) - 5, layoutTable[hpLabelRow + 1][3], 0xFFC56B, 1);
        fillRect(x + w - 70, y + 25 + (layoutTable[levelLabelRow][3] + 4) * 3 + (layoutTable[hpLabelRow][3] - layoutTable[smallDigitsRow][3]), 60, layoutTable[smallDigitsRow][3], 0x95494F);
        // The fatigue gauge works like the hp one: the fill is mp * 60 / maxMp, so
        // maxMp must not be zero.
        Util.drawGauge(screenGraphics, mpGaugeColor, x + w - 70 - 2, y + 25 + (layoutTable[levelLabelRow][3] + 4) * 3 + (layoutTable[hpLabelRow][3] - layoutTable[smallDigitsRow][3]) - 3, 60, ((BattleContext) bagList.get(listIndex)).mp * 60 / ((BattleContext) bagList.get(listIndex)).maxMp, layoutTable[smallDigitsRow][3], true);
        int mpEndX = drawPair(((BattleContext) bagList.get(listIndex)).mp, ((BattleContext) bagList.get(listIndex)).maxMp, screenGraphics, x + w - 75, y + 25 + (layoutTable[levelLabelRow][3] + 4) * 3, 1, 4);
        if (menuState >= 1 && pendingValues != null) {
            drawCounter(pendingValues[1], mpEndX, y + 25 + (layoutTable[levelLabelRow][3] + 4) * 3, 4);
        }

        Util.drawRegion(screenGraphics, menuButtonSheet, x + 5 - 1, y + 25 + (layoutTable[levelLabelRow][3] + 4 << 2), buttonRects[icon_sword]);
        // Attack, defense and agility share one row. Each value box is half of what remains after
        // the margins, two icon widths and the portrait width, so widening the portrait shrinks
        // all three.
        fillCutCornerRect(x + 5 + buttonRects[icon_sword][2] + 3 - 1, y + 25 + (layoutTable[levelLabelRow][3] + 4 << 2), (w - 10 - 12 - 2 * buttonRects[icon_sword][2] - layoutTable[tierBadgeRow][2]) / 2, buttonRects[icon_sword][3], 0xFFC56B, 1);
        drawNumberRight(((BattleContext) bagList.get(listIndex)).attack, screenGraphics, x + 5 + buttonRects[icon_sword][2] + 3 + ((w - 10 - 12 - 2 * buttonRects[icon_sword][2] - layoutTable[tierBadgeRow][2]) / 2) - 3 - 1, y + 25 + (layoutTable[levelLabelRow][3] + 4 << 2) + 2, 1, 8);
        if (menuState >= 1 && pendingValues != null) {
            // The counter sits 7 pixels above the digits and one pixel to the right, so the
            // preview appears over the stat it changes.
            drawCounter(pendingValues[2], x + 5 + buttonRects[icon_sword][2] + 3 + ((w - 10 - 12 - 2 * buttonRects[icon_sword][2] - layoutTable[tierBadgeRow][2]) / 2) - 3 - 1 + 1, y + 25 + (layoutTable[levelLabelRow][3] + 4 << 2) + 2 - 7, 8);
        }
        Util.drawRegion(screenGraphics, menuButtonSheet, x + 5 + layoutTable[tierBadgeRow][2] + 3, y + 25 + (layoutTable[levelLabelRow][3] + 4 << 2), buttonRects[icon_sword2]);
        fillCutCornerRect(x + 5 + layoutTable[tierBadgeRow][2] + buttonRects[icon_sword][2] + 6, y + 25 + (layoutTable[levelLabelRow][3] + 4 << 2), (w - 10 - 12 - 2 * buttonRects[icon_sword][2] - layoutTable[tierBadgeRow][2]) / 2, buttonRects[icon_sword][3], 0xFFC56B, 1);
        drawNumberRight(((BattleContext) bagList.get(listIndex)).defense, screenGraphics, x + w - 5 - 6 - buttonRects[icon_sword][2] - ((w - 10 - 12 - 2 * buttonRects[icon_sword][2] - layoutTable[tierBadgeRow][2]) / 2) - 3, y + 25 + (layoutTable[levelLabelRow][3] + 4 << 2) + 2, 1, 8);
        if (menuState >= 1 && pendingValues != null) {
            drawCounter(pendingValues[3], x + w - 5 - 6 - buttonRects[icon_sword][2] - ((w - 10 - 12 - 2 * buttonRects[icon_sword][2] - layoutTable[tierBadgeRow][2]) / 2) - 3 + 1, y + 25 + (layoutTable[levelLabelRow][3] + 4 << 2) + 2 - 7, 8);
        }

        Util.drawRegion(screenGraphics, menuButtonSheet, x + w - 5 - 3 - (w - 10 - 12 - layoutTable[tierBadgeRow][2]) / 2, y + 25 + (layoutTable[levelLabelRow][3] + 4 << 2), buttonRects[icon_sword3]);
        fillCutCornerRect(x + w - 5 - ((w - 10 - 12 - 2 * buttonRects[icon_sword][2] - layoutTable[tierBadgeRow][2]) / 2), y + 25 + (layoutTable[levelLabelRow][3] + 4 << 2), (w - 10 - 12 - 2 * buttonRects[icon_sword][2] - layoutTable[tierBadgeRow][2]) / 2, buttonRects[icon_sword2][3], 0xFFC56B, 1);
        drawNumberRight(((BattleContext) bagList.get(listIndex)).agility, screenGraphics, x + w - 5 - 2, y + 25 + (layoutTable[levelLabelRow][3] + 4 << 2) + 2, 1, 8);
        if (menuState >= 1 && pendingValues != null) {
            drawCounter(pendingValues[4], x + w - 5 - 2 + 1, y + 25 + (layoutTable[levelLabelRow][3] + 4 << 2) + 2 - 7, 8);
        }

        // The skill slots start below five label-row heights plus 20 pixels of padding.
        int slotsY = y + 25 + 20 + 5 * layoutTable[levelLabelRow][3];
        // Slot squares are the active icon width plus 4. Rows are one pixel further apart, so the
        // slots stack with a one-pixel gap.
        int dimension = itemIconFrames[activeIcon][2] + 4;

        for (int i = 0; i < 3; i++) {
            fillCutCornerRect(x + 5, slotsY + (dimension + 1) * i, dimension, dimension, 0xFFC56B, 1);
            if (i == selectedRow) {
                // The selected skill row gets a wider 110-pixel highlight drawn over its square.
                fillCutCornerRect(x + 5, slotsY + (dimension + 1) * i, 110, dimension, 0xFF6E76, 1);
            }
        }

        //顯示圖示與文字
        int skill1 = (((BattleContext) bagList.get(listIndex)).getEquipmentId(0));
        // The first slot's icon depends on the unit type. Only types 1001, 1002 and 1003 get one;
        // any other type leaves the slot empty.
        switch (((BattleContext) bagList.get(listIndex)).id) {
            case 1001:
                Util.drawRegion(screenGraphics, menuIconSheet, x + 5 + 2, slotsY + 2, itemIconFrames[slot0IconA]);
                break;
            case 1002:
                Util.drawRegion(screenGraphics, menuIconSheet, x + 5 + 2, slotsY + 2, itemIconFrames[slot0IconB]);
                break;
            case 1003:
                Util.drawRegion(screenGraphics, menuIconSheet, x + 5 + 2, slotsY + 2, itemIconFrames[slot0IconC]);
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

        Util.drawText(screenGraphics, itemTable.getName(skill1), x + 5 + 25, slotsY + 2 + (itemIconFrames[activeIcon][3] - font.getHeight()) / 2, 20);

        // For rarity 1 or 2, drawLabel draws the name again in green or purple over the plain
        // text. Other rarities keep the plain colour.
        switch (itemTable.getRarity(skill1)) {
            case 1:
                drawLabel(0x26B270, itemTable.getName(skill1), x + 5 + 25, slotsY + 2 + (itemIconFrames[activeIcon][3] - font.getHeight()) / 2);

                break;
            case 2:
                drawLabel(0x9D00AD, itemTable.getName(skill1), x + 5 + 25, slotsY + 2 + (itemIconFrames[activeIcon][3] - font.getHeight()) / 2);

                break;
            default:
                break;
        }

        Util.drawRegion(screenGraphics, menuIconSheet, x + 5 + 2, slotsY + 2 + dimension + 1, itemIconFrames[slot1Icon]);

        int skill2 = (((BattleContext) bagList.get(listIndex)).getEquipmentId(1));
        screenGraphics.setColor(0x92725A);
        if (selectedRow == 1) {
            screenGraphics.setColor(0xFFFFFF);
        }
        Util.drawText(screenGraphics, itemTable.getName(skill2), x + 5 + 25, slotsY + dimension + 2 + 1 + (itemIconFrames[slot1Icon][3] - font.getHeight()) / 2, 20);

        switch (itemTable.getRarity(skill2)) {
            case 1:
                drawLabel(0x26B270, itemTable.getName(skill2), x + 5 + 25, slotsY + dimension + 2 + 1 + (itemIconFrames[slot1Icon][3] - font.getHeight()) / 2);
                break;
            case 2:
                drawLabel(0x9D00AD, itemTable.getName(skill2), x + 5 + 25, slotsY + dimension + 2 + 1 + (itemIconFrames[slot1Icon][3] - font.getHeight()) / 2);
                break;
            default:
                break;
        }

        Util.drawRegion(screenGraphics, menuIconSheet, x + 5 + 2, slotsY + 2 + (dimension + 1 << 1), itemIconFrames[slot2Icon]);

        int skill3 = (((BattleContext) bagList.get(listIndex)).getEquipmentId(2));

        screenGraphics.setColor(0x92725A);
        if (selectedRow == 2) {
            screenGraphics.setColor(0xFFFFFF);
        }
        // This row takes its text height from itemIconFrames[0], while the first two rows use their
        // own frames.
        Util.drawText(screenGraphics, itemTable.getName(skill3), x + 5 + 25, slotsY + 2 + (dimension + 1 << 1) + (itemIconFrames[0][3] - font.getHeight()) / 2, 20);

        switch (itemTable.getRarity(skill3)) {
            case 1:
                drawLabel(0x26B270, itemTable.getName(skill3), x + 5 + 25, slotsY + 2 + (dimension + 1 << 1) + (itemIconFrames[0][3] - font.getHeight()) / 2);
                break;
            case 2:
                drawLabel(0x9D00AD, itemTable.getName(skill3), x + 5 + 25, slotsY + 2 + (dimension + 1 << 1) + (itemIconFrames[0][3] - font.getHeight()) / 2);
                break;
            default:
                break;
        }

        if (((BattleContext) bagList.get(listIndex)).state == 2) {
            // The image is loaded only once, the first time a unit in state 2 is shown, and kept
            // in a static field on SpriteRenderer for later frames.
            if (SpriteRenderer.statusIcons == null) {
                SpriteRenderer.statusIcons = Util.loadImage("/estate.png");
            }
            // Blinks the marker: it is visible for 6 of every 12 ticks, when animTick % 12 is 6 to
            // 11.
            if (animTick % 12 > 5) {
                Util.drawRegion(screenGraphics, SpriteRenderer.statusIcons, x + w - 25, y + h - 65, 0, 0, 15, 15);
            }
        }
        // Resets the clip to the full screen, because the pet, coin row and close button are drawn
        // below y + h, outside the panel clip.
        screenGraphics.setClip(0, 0, 176, 220);

        screenGraphics.setColor(0x795F4B);
        screenGraphics.fillArc(x + w - 30, y + h - 20 + 2, 22, 10, 0, 360);
        // Cycles through animation 4 from frame 0 up to its last frame, looping as animTick grows;
        // the ellipse drawn above is its ground shadow.
        animator.drawFrame(screenGraphics, x + w - 18, y + h - 15, 4, animTick % (animator.lastFrameIndex(4) + 1));

        Util.drawRegion(screenGraphics, menuButtonSheet, x + 5, y + h + 4, buttonRects[coinIconRect]);
        fillCutCornerRect(x + 5 + buttonRects[coinIconRect][2] + 3, y + h + 4, layoutTable[smallDigitsRow][2] * 7, buttonRects[coinIconRect][3], 0xAB4525, 1);
        // The coin box is seven smallDigitsRow widths wide, and the balance is right-aligned 5 pixels
        // inside it.
        drawNumberRight(coinBalance(), screenGraphics, x + 5 + buttonRects[coinIconRect][2] + 3 + layoutTable[smallDigitsRow][2] * 7 - 5, y + h + 4 + 2, 1, 8);

        // 繪製關閉按鈕
        drawButton(screenGraphics, x + w - 5 - buttonRects[cancelButtonRect][2], y + h + 4, cancelButtonRect, rightPressed[0]);

        if (menuState >= 1) {
            int boxWidth = 110;
            // The popup body is split into fifths, with item rows in fifths 1 to 3. For example, a
            // font height of 12 and a layoutTable[0][3] of 10 give 36 + 20 + 2 = 58, with rows at
            // offsets 11, 23 and 34, each 11 pixels tall.
            int boxHeight = font.getHeight() * 3 + (layoutTable[0][3] << 1) + 2;
            int boxX = 38;
            int boxY = slotsY;

            int listX = boxX + 10;
            int listWidth = boxWidth - 30;

            // Stages 0 and 1 each advance by one per frame, so the list is drawn from the third
            // frame after the popup opens.
            switch (popupStage) {
                case 0:
                    popupStage++;
                    break;

                case 1:
                    popupStage++;
                    break;

                case 2:
                    drawFrame(boxX, boxY, boxWidth, boxHeight);

                    for (int i = 0; i < 3; i++) {
                        int fColor;
                        if (i == focusedButton) {
                            fillCutCornerRect(listX, boxY + (i + 1) * boxHeight / 5, listWidth, boxHeight / 5, 0xFFF5A6, 1);
                            fColor = 0xC87E4F;
                            if (currentList.size() > 0 && i < currentList.size()) {
                                // A skill id of 0 in the selected slot is passed as -1 when stat
                                // deltas are requested for the focused item.
                                if (((BattleContext) bagList.get(listIndex)).equipmentIds[selectedRow] == 0) {
                                    pendingValues = itemTable.getBonusChange(((int[]) currentList.get(i + scrollIndex))[0], -1);
                                } else {
                                    pendingValues = itemTable.getBonusChange(((int[]) currentList.get(i + scrollIndex))[0], ((BattleContext) bagList.get(listIndex)).equipmentIds[selectedRow]);
                                }
                            }
                        } else {
                            fillCutCornerRect(listX, boxY + (i + 1) * boxHeight / 5, listWidth, boxHeight / 5, 0xFFC56B, 1);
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
                            // level of the unit picked in the tab bar, tabIndex +
                            // scrollBase. That unit can differ from the one whose details are
                            // shown.
                            if (itemTable.getPrice(((int[]) currentList.get(i + scrollIndex))[0]) > ((BattleContext) bagList.get(tabIndex + scrollBase)).level) {
                                Util.drawRegion(screenGraphics, menuIconSheet, listX, boxY + (i + 1) * boxHeight / 5, itemIconFrames[lockedIcon]);
                            }
                        } else {
                            drawLabel(fColor, "\u65e0", listX + (listWidth - font.stringWidth("\u65e0")) / 2, boxY + (i + 1) * boxHeight / 5 + (boxHeight / 5 - font.getHeight()) / 2);
                        }
                    }

                    // The index of the last visible row, since three rows are shown starting at
                    // scrollIndex.
                    int lastShown = scrollIndex + 3 - 1;

                    // Keeps the list's selection on the focused entry so the scroll bar can mark
                    // it.
                    currentList.selected = scrollIndex + focusedButton;

                    drawScrollList(currentList, screenGraphics, boxX + boxWidth - 15, boxY + boxHeight / 5, 6, boxHeight * 3 / 5, scrollIndex, lastShown, 3, 0xAB4525, 0xFFF5A6);
                    break;

                case 3:
                    // Stage 3 closes the popup and resets its stage, menuState and focus, so the
                    // next opening starts again from stage 0.
                    popupStage = 0;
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

        int[] slotX = new int[3];

        // Three slots of width s are centred on the panel with 7-pixel gaps between them. For
        // example, with x 8, w 160 and s 30, the centre is 88 and the slots start at 36, 73 and
        // 110.
        slotX[0] = x + w / 2 - faceMiniFrames[0][2] / 2 - 7 - faceMiniFrames[0][2];
        slotX[1] = x + w / 2 - faceMiniFrames[0][2] / 2;
        slotX[2] = x + w / 2 + faceMiniFrames[0][2] / 2 + 7;

        for (int i = 0; i < 3; i++) {
            // Only the slot at tabIndex gets the raised light frame; the others get a smaller
            // darker inset.
            if (i == tabIndex) {
                fillCutCornerRect(slotX[i] - 2, y + 1, faceMiniFrames[0][2] + 4, faceMiniFrames[0][3] + 4, 0xFFF5A6, 1);
                fillCutCornerRect(slotX[i], y + 3, faceMiniFrames[0][2], faceMiniFrames[0][3] - 2, 0xFFBA78, 1);
            } else {
                fillCutCornerRect(slotX[i] + 1, y + 3, faceMiniFrames[0][2] - 2, faceMiniFrames[0][3] - 3, 0xBB6026, 1);
            }
            if (bagList.size() > i) {
                // Icons are taken from scrollBase onward, so the tab bar can show a window of
                // bagList.
                drawFace(((Actor) bagList.get(i + scrollBase)).id, 2, slotX[i], y, false);
            }
        }
        // The left arrow ends 7 pixels before the first slot, and the right arrow starts 7 pixels
        // after the third slot ends.
        int leftArrowX = slotX[0] - 7 - buttonRects[leftArrowRect][2];
        int rightArrowX = slotX[2] + 7 + faceMiniFrames[0][2];
        // Arrows wiggle while there is more than one entry to switch to
        if (bagList.size() > 1 && animTick % 4 >= 2) {
            // Moves each arrow one pixel outward during two of every four ticks.
            leftArrowX--;
            rightArrowX++;
        }
        Util.drawRegion(screenGraphics, menuButtonSheet, leftArrowX, y + 5, buttonRects[leftArrowRect]);

        Util.drawRegion(screenGraphics, menuButtonSheet, rightArrowX, y + 5, buttonRects[rightArrowRect]);

    }

    private boolean tweenRect(int slot, int maxStep, int fromX, int fromY, int fromWidth, int fromHeight, int toX, int toY, int toWidth, int toHeight) {
        // interpolate between p1 and p2
        tweenX = fromX + (toX - fromX) * fadeStep / maxStep;
        tweenY = fromY + (toY - fromY) * fadeStep / maxStep;
        tweenW = fromWidth + (toWidth - fromWidth) * fadeStep / maxStep;
        tweenH = fromHeight + (toHeight - fromHeight) * fadeStep / maxStep;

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

    private void updatePoison() {

        if (!poisonActive) {
            // While nothing is pending, clears the alternate sheet on assets and draws nothing.
            assets.numberSheet = null;
            return;
        }

        if (player != null && slideOffset < 20) {
            // Draws a number above the player's sprite, adjusted for the current frame's offset
            // and the camera. It rises 2 pixels per call until slideOffset reaches 20.
            assets.drawNumber(screenGraphics, 1,
                    player.posX - MapScene.cameraX,
                    player.posY - player.sprite.getHeight(player.frame)
                            - slideOffset - MapScene.cameraY,
                    1, 0);

            slideOffset += 2;
        }

        // After a reset sets slideOffset to -6, the next two calls raise it to -4 and -2, provided
        // a player exists. Those two frames draw a full-screen rectangle, and the rise then starts
        // again from just below its base.
        if (slideOffset == -(2 << 1) || slideOffset == -2) {
            Util.fillAlpha(screenGraphics, 0, 0, 176, 220, 0xFF00, 0x90);
        }

        // Runs once fadeTimer is zero or less, then re-arms it to 12.
        if (fadeTimer <= 0) {
            fadeTimer = 12;
            // poisonActive is cleared first and set again only if some poisoned (status 2) unit
            // still has more than 1 HP, which it loses. A poisoned unit at 1 HP or less is cured (status 7)
            // instead. The cycle ends when no poisoned unit has HP to spare.
            poisonActive = false;

            slideOffset = -(2 + 2 + 2);

            for (int i = 0; i < bagList.size(); i++) {
                if (((Actor) bagList.get(i)).status == 2) {
                    if (((Actor) bagList.get(i)).hp > 1) {
                        poisonActive = true;
                        ((Actor) bagList.get(i)).hp--;
                    } else {
                        ((Actor) bagList.get(i)).status = 7;
                    }
                }
            }
        }
    }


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

    /*
     * Canvas that also runs as a Runnable; the panel drawing below reads its static layout rectangles,
     * images and fonts and its per-instance menu state.
     */

	public static Image sharedImage;
	private Image cachedImage;
	public int auxState;

	/**
	 * The list parameter supplies the drawn rows, while menuState 1 and 2 read the chosen entry
	 * from currentList. Each list entry is an int array whose element 0 is the item id.
	 */
	public final void drawItemPanel(int x, int y, int width, int height, int visibleRows, CommandList list) {
		int centerX = x + width / 2;
		// The three tab positions sit around the panel center. For x 0 and width 176, centerX is
		// 88 and the tabs land at 56, 80 and 103.
		int[] tabX = new int[]{centerX - 8 - 7 - 17, centerX - 8, centerX + 8 + 7};

		// The left arrow is placed its own width plus 7 pixels left of the first tab. The right
		// arrow is 24 pixels right of the third tab's x, which is 127 in the example above.
		int prevX = tabX[0] - 7 - buttonRects[leftArrowRect][2];
		int nextX = tabX[2] + 7 + 17;
		if (menuState == 0 && !showPopup || showPopup && menuState == 0 && list != null && list.size() == 0
				|| needsRedraw) {
			// tab icons
			for (int tab = 0; tab < 3; tab++) {
				// The selected tab gets an extra outer box drawn first, so its inner box appears
				// framed. Other tabs get only the inner box in a different color.
				if (tab == tabIndex) {
					fillCutCornerRect(tabX[tab] - 3, y + 1, 23, 20, 16774566, 1);
					fillCutCornerRect(tabX[tab] - 1, y + 3, 19, 16, 16759416, 1);
				} else {
					fillCutCornerRect(tabX[tab] - 1, y + 3, 19, 16, 12279846, 1);
					// The continue skips the icon draw, so a disabled tab shows an empty box.
					if (hasSpecialItem && !enabledOptions[tab]) {
						continue;
					}
				}
				Util.drawRegion(screenGraphics, menuIconSheet, tabX[tab], y + 3,
						itemIconFrames[tab]);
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

			Util.drawRegion(screenGraphics, menuButtonSheet, prevX, y + 5,
					buttonRects[leftArrowRect]);
			Util.drawRegion(screenGraphics, menuButtonSheet, nextX, y + 5,
					buttonRects[rightArrowRect]);
		}

		// The rest of the panel starts below the 20-pixel tab strip.
		y += 20;
		height -= 20;

		if (menuState == 0 && !showPopup || needsRedraw
				|| menuState == 0 && showPopup && (list == null || list.size() == 0)) {
			// The box is drawn twice, offset by one pixel with a darker color underneath, giving a
			// drop edge.
			fillCutCornerRect(x + 1, y + 1, width, height, 6890006, 1);
			fillCutCornerRect(x, y, width, height, 16774566, 1);
		}
		// Row height is the active icon frame's height plus 4, and rows are spaced one pixel
		// apart. A 16-pixel frame gives rows at y+8, y+29, y+50 and so on.
		int rowHeight = itemIconFrames[activeIcon][3] + 4;

		if (menuState == 0 || needsRedraw) {
			if (menuState == 0 && !showPopup || needsRedraw || repaintRequested
					|| menuState == 0 && showPopup && (list == null || list.size() == 0)) {
				// The loop stops at the end of the list, so a short list leaves the remaining
				// visible slots empty.
				for (int row = scrollIndex; row < scrollIndex + visibleRows && list != null && row < list.size(); row++) {
					if (list.selected == row) {
						fillCutCornerRect(x + 8, y + 8 + (row - scrollIndex) * (rowHeight + 1), rowHeight,
								rowHeight, 16739958, 1);
						fillCutCornerRect(x + 8 + rowHeight + 1, y + 8 + (row - scrollIndex) * (rowHeight + 1),
								width - 16 - 16 - 14, rowHeight, 16739958, 1);

						screenGraphics.setColor(16777215);
						// Besides painting the highlight, drawing the selected row records its
						// item id in itemIndex.
						itemIndex = ((int[]) list.get(row))[0];
					} else {
						fillCutCornerRect(x + 8, y + 8 + (row - scrollIndex) * (rowHeight + 1), rowHeight,
								rowHeight, 16762219, 1);
						fillCutCornerRect(x + 8 + rowHeight + 1, y + 8 + (row - scrollIndex) * (rowHeight + 1),
								width - 16 - 16 - 14, rowHeight, 16762219, 1);

						screenGraphics.setColor(9597530);
					}

					int itemId = ((int[]) list.get(row))[0];
					int iconY = y + 8 + (row - scrollIndex) * (rowHeight + 1) + 2;
					int iconX = x + 8 + 2;
					// item icon by kind
					if (itemId < 100) {
						Util.drawRegion(screenGraphics, menuIconSheet, iconX, iconY,
								itemIconFrames[0]);
					} else {
						switch (itemTable.slotOf(itemId)) {
							case 0:
								switch (itemTable.getOwnerTier(itemId)) {
									case 1:
										Util.drawRegion(screenGraphics, menuIconSheet, iconX, iconY,
												itemIconFrames[slot0IconA]);
										break;
									case 2:
										Util.drawRegion(screenGraphics, menuIconSheet, iconX, iconY,
												itemIconFrames[slot0IconB]);
										break;
									case 3:
										Util.drawRegion(screenGraphics, menuIconSheet, iconX, iconY,
												itemIconFrames[slot0IconC]);
										break;
									default:
										break;
								}
								break;
							case 1:
								Util.drawRegion(screenGraphics, menuIconSheet, iconX, iconY,
										itemIconFrames[slot1Icon]);
								break;
							case 2:
								Util.drawRegion(screenGraphics, menuIconSheet, iconX, iconY,
										itemIconFrames[slot2Icon]);
								break;
							default:
								break;
						}
					}

					switch (tabIndex) {
						case 0:
							Util.drawText(screenGraphics, medicineTable.getName(((int[]) list
									.get(row))[0]), x + 8 + rowHeight + 2 + 2, y + 8 + (row -
									scrollIndex) * (rowHeight + 1) + 1, 20);

							break;
						case 1:
						case 2:
							// itemTable categories 1 and 2 are drawn through drawLabel with their
							// own colors; any other category uses plain text in the color already
							// set for the row.
							switch (itemTable.getRarity(((int[]) list.get(row))[0])) {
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
					// centered in the row using layoutTable[largeDigitsRow]'s height.
					if (hasSpecialItem)
						drawNumberRight(itemPrice(((int[]) list.get(row))[0], 1), screenGraphics, x + width - 8 - 8 - 3,
								y + 8 +
										(row - scrollIndex) * (rowHeight + 1) +
										(rowHeight - layoutTable[largeDigitsRow][3]) / 2, 0, 8);
					else
						drawNumberRight(((int[]) list.get(row))[1], screenGraphics, x + width - 8 - 8 - 3, y + 8 + (row - scrollIndex) *
								(rowHeight + 1) + (rowHeight - layoutTable[largeDigitsRow][3]) / 2, 0, 8);
				}

				// Clamps the last visible index for the scroll bar. With scrollIndex 3, 5 visible
				// rows and 6 items, lastRow goes from 7 to 5.
				int lastRow = scrollIndex + visibleRows - 1;
				if (lastRow >= list.size())
					lastRow = list.size() - 1;
				drawScrollList(list, screenGraphics, x + width - 8 - 7, y + 8, 8, visibleRows * (rowHeight + 1) - 1, scrollIndex, lastRow, visibleRows, 11224357, 16762219);
				Util.drawRegion(screenGraphics, menuButtonSheet, x + 8, y + height + 5,
						buttonRects[coinIconRect]);
				fillCutCornerRect(x + 8 + buttonRects[coinIconRect][2] + 5, y + height + 5,
						layoutTable[smallDigitsRow][2] * 7, buttonRects[coinIconRect][3], 11224357, 1);

				// The coin balance is right-aligned inside a footer bar whose width is seven times
				// layoutTable[smallDigitsRow]'s width.
				drawNumberRight(coinBalance(), screenGraphics, x + 8 + buttonRects[coinIconRect][2] + 5 +
						layoutTable[smallDigitsRow][2] * 7 - 5, y + height + 5 + 3, 1, 8);

				drawButton(screenGraphics, x + width - 8 - buttonRects[cancelButtonRect][2], y + height + 5,
						GameConfig.cancelButtonRect, rightPressed[0]);
			}

			// The detail popup for the selected entry is drawn only over a non-empty list and not
			// during a forced redraw. Its last argument is true for tabs other than 0.
			if ((showPopup) && (menuState == 0) && (list != null) &&
					(list.size() != 0) && (!needsRedraw)) {
				if (tabIndex == 0) {
					drawSkillPopup(((int[]) list.get(list.selected))[0], x +
							8 + 10, y + 8 + selectedRow * (rowHeight + 1) + 15, 120,
							false);
				} else {
					drawSkillPopup(((int[]) list.get(list.selected))[0], x +
							8 + 10, y + 8 + selectedRow * (rowHeight + 1) + 15, 120,
							true);
				}
			}
		}

		// Both flags are cleared here so that the forced repaint happens for one frame only.
		if (needsRedraw)
			needsRedraw = false;
		if (repaintRequested) {
			repaintRequested = false;
		}
		// The popup's y follows currentList's selection relative to scrollIndex, 10 pixels below
		// the top of that row.
		int menuY = y + 8 + (currentList.selected - scrollIndex) * (rowHeight + 1) + 10;

		if (menuState == 1)
			if (hasSpecialItem) {
				// The buy dialog is sized from two frame borders plus two buy icons and four text
				// lines. It is centered in a 176 by 220 area, so a width of 100 gives x = 38.
				int dialogWidth = (layoutTable[0][2] << 1) +
						(buttonRects[confirmButtonRect][2] << 1) + 5;
				int dialogHeight = (layoutTable[0][3] << 1) +
						(font.getHeight() << 2) + 10;
				drawBuyDialog((176 - dialogWidth) / 2, (220 - dialogHeight) / 2, dialogWidth, dialogHeight,
						((int[]) currentList.get(currentList.selected))[0], false);
			} else {
				String itemName;
				if (tabIndex == 0) {
					itemName = "使用";
				} else {
					itemName = "装备";
				}
				// Two-option popup: the frame is twice the label width and as tall as two lines
				// plus 8. The highlight moves down by font height + 2 per focusedButton step.
				int menuHeight = 8 + (font.getHeight() << 1);
				bevelFrame(x + 8 + 20, menuY, font.stringWidth(itemName) << 1, menuHeight);

				fillCutCornerRect(x + 8 + 20 + 3, menuY + 2 +
						(font.getHeight() + 2) * focusedButton, font.stringWidth(itemName) *
						3 / 2, font.getHeight(), 16739958, 1);
				clipScreen();

				screenGraphics.setColor(focusedButton == 0 ? 16777215 : 9597530);

				// On tab 0, a selected id from 15 to 24 draws the first option in the warning
				// color that the method also uses for blocked choices.
				if ((tabIndex == 0) && (currentList != null) &&
						(currentList.size() > 0) &&
						(((int[]) currentList.get(currentList.selected))[0] >= 15) && (((int[]) currentList.get(currentList.selected))[0] <= 24))
					screenGraphics.setColor(16711680);
				Util.drawText(screenGraphics, itemName, x + 8 + 20 + 5, menuY + 2, 20);

				screenGraphics.setColor(focusedButton == 1 ? 16777215 : 9597530);

				// The second option turns the warning color when the selected item's price is
				// negative.
				if (tabIndex == 0) {
					if ((currentList != null) && (currentList.size() > 0) &&
							(medicineTable
									.getPrice(((int[]) currentList.get(currentList.selected))[0]) < 0))
						screenGraphics.setColor(16711680);
				} else if (itemTable
						.getPrice(((int[]) currentList.get(currentList.selected))[0]) < 0) {
					screenGraphics.setColor(16711680);
				}
				Util.drawText(screenGraphics, "卖出", x + 8 + 20 + 5, menuY + 2 + (font.getHeight() + 2),
						20);
			}
		// A sale (focusedButton 1) of an item with a positive price opens the quantity dialog.
		// Every other case opens the confirmation or recipient dialog.
		if (menuState == 2)
			if (((tabIndex == 0) && (focusedButton == 1) && (medicineTable
					.getPrice(((int[]) currentList.get(currentList.selected))[0]) > 0)) ||
					(tabIndex != 0) && (focusedButton == 1) && (itemTable
							.getPrice(((int[]) currentList.get(currentList.selected))[0]) > 0)) {
				quantityMode = true;
				int dialogWidth = (layoutTable[0][2] << 1) +
						(buttonRects[confirmButtonRect][2] << 1) + 5;
				int dialogHeight = (layoutTable[0][3] << 1) +
						(font.getHeight() << 2) + 10;
				drawBuyDialog((176 - dialogWidth) / 2, (220 - dialogHeight) / 2, dialogWidth, dialogHeight,
						((int[]) currentList.get(currentList.selected))[0], true);
			} else {
				quantityMode = false;

				int dialogWidth = (layoutTable[0][2] << 1) + (layoutTable[confirmButtonRow][2] << 1);
				// The height adds one text line per bagList entry, 2 pixels per candidate, the two
				// frame borders, a button box and one more line.
				int dialogHeight = (font.getHeight() + 2) * bagList.size() + 2 * candidateList.size()
						+ (layoutTable[0][3] << 1) + layoutTable[confirmButtonRow][3] + font.getHeight() + 2;
				int dialogX = (176 - dialogWidth) / 2;
				int dialogY = (220 - dialogHeight) / 2;
				int lineHeight = font.getHeight() + 2;
				// Phases 0 and 1 only advance the counter, so the dialog first appears on the
				// third call after entering this state.
				switch (dialogPhase) {
					case 0:
						dialogPhase++;
						break;
					case 1:
						dialogPhase++;
						break;
					case 2:
						drawFrame(dialogX, dialogY, dialogWidth, dialogHeight);

						if (focusedButton == 1) {
							// sale confirmation
							if (tabIndex != 0 && itemTable.getPrice(((int[]) currentList.get(currentList.selected))[0]) > 0) {
								drawLabel(16777215, "确定卖出",
										dialogX + dialogWidth / 2 - font.stringWidth("确定卖出") / 2,
										dialogY + layoutTable[0][3]);
								// The shown sale price is the item price divided by 10 with
								// integer division; a price of 255 shows 25.
								drawLabel(16777215,
										"售价" + (itemTable.getPrice(((int[]) currentList.get(currentList.selected))[0]) / 10),
										dialogX + dialogWidth / 2 - font.stringWidth("售价"
												+ (itemTable.getPrice(((int[]) currentList.get(currentList.selected))[0]) / 10)) / 2,
										dialogY + layoutTable[0][3] + font.getHeight() + 1);
							}
						} else {
							// party members that can receive the item
							for (int i = 0; i < candidateList.size(); i++) {
								if (cursorIndex == i) {
									fillCutCornerRect(dialogX + layoutTable[0][2], dialogY +
											layoutTable[0][3] + (lineHeight + 1) * i, dialogWidth - 2 *
											layoutTable[0][2], font.getHeight() + 2,
											16774566, 1);

									screenGraphics.setColor(13139535);
									// A candidate below the item's required level is drawn in the
									// warning color.
									if (((BattleContext) candidateList.get(i)).level < itemTable.getRequiredLevel(((int[]) currentList.get(currentList.selected))[0])) {
										screenGraphics.setColor(16711680);
									}
									// For id 26, a candidate is blocked when no skill has element
									// 1 below 10 and element 0 below 24, excluding 7, 10 and 12.
									// An empty skill list also blocks the candidate.
									if (((int[]) currentList.get(currentList.selected))[0] == 26) {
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
									fillCutCornerRect(dialogX + layoutTable[0][2], dialogY +
											layoutTable[0][3] + (lineHeight + 1) * i, dialogWidth - 2 *
											layoutTable[0][2], font.getHeight() + 2,
											16762219, 1);

									screenGraphics.setColor(9597530);
									if (((BattleContext) candidateList.get(i)).level < itemTable.getRequiredLevel(((int[]) currentList.get(currentList.selected))[0])) {
										screenGraphics.setColor(16711680);
									}
									if (((int[]) currentList.get(currentList.selected))[0] == 26) {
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
								// into SpriteRenderer.statusIcons and shown while animTick % 12 is
								// above 5, which makes it blink.
								if (((BattleContext) candidateList.get(i)).kind == 2) {
									if (SpriteRenderer.statusIcons == null) {
										SpriteRenderer.statusIcons =
												Util.loadImage("/estate.png");
									}
									if (animTick % 12 > 5) {
										Util.drawRegion(screenGraphics,
												SpriteRenderer.statusIcons, dialogX + 15, dialogY +
														layoutTable[0][3] + (lineHeight + 1) *
														i, 0, 0, 15, 15);
									}
								}
							}
						}
						// On tab 0, a sale of a positive-price item leaves the switch here without
						// drawing the confirm and cancel buttons.
						if ((tabIndex == 0) && (focusedButton == 1) && (medicineTable
								.getPrice(((int[]) currentList.get(currentList.selected))[0]) > 0))
							break;
						drawButton(screenGraphics,
								dialogX + layoutTable[0][2], dialogY + dialogHeight -
										layoutTable[0][3] - layoutTable[confirmButtonRow][3], GameConfig.confirmButtonRow,
								leftPressed[2]);

						drawButton(
								screenGraphics,
								dialogX + dialogWidth - layoutTable[0][2] -
										layoutTable[cancelButtonRow][2],
								dialogY + dialogHeight - layoutTable[0][3] - layoutTable[cancelButtonRow][3],
								GameConfig.cancelButtonRow, rightPressed[2]);

						break;
					// Closing phase: menuState drops by one, back to the popup, unless
					// closeRequested sends it straight to the list.
					case 3:
						dialogPhase = 0;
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
			messageBox.updateTextBox();
		}
	}


    /*
     * Draws a shop quantity dialog and a bag item panel onto the shared static Graphics. It also runs
     * a paged message dialog that can send an SMS and grant rewards, and it writes one BattleContext
     * record to a stream. Both dialogs are driven by frames: each call draws the current phase and
     * reads KeyInput. buyDialogPhase steps the buy dialog and buttonState steps the message dialog.
     * openMenu must run first to set exitRequested, activeMenu and buttonState; updateMessageDialog is
     * then called every frame and returns true once the dialog has closed.
     */

    /*
     * Most state is static and shared by the drawing helpers (screenGraphics, font, input, the layout
     * tables); the phase counters, cursors and page numbers of each dialog are instance fields.
     */


    /**
     * Sends text as an SMS to target; true when it went, false on any failure.
     */
    private static boolean sendSms(String text, String target) {
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + target);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setAddress("sms://" + target);
            message.setPayloadText(text);
            connection.send(message);
            connection.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Read in blocks of four per message index, and the entry at offset 3 of a block is the
     * remaining-send count checked after each successful send; index 2 reads element 11.
     */
    private static byte[] itemCosts;

    /**
     * The inner height is h = height - 2*layoutTable[0][3], and vertical places come from it. With
     * height 100 and margin 10, h is 80, so the arrows sit at y+36, the digits at y+40 and the
     * price at y+60. Nothing in this method moves buyDialogPhase from 1 to 2, so phase 2 runs only
     * if it is set to 2 elsewhere.
     */
    private void drawBuyDialog(int x, int y, int width, int height, int itemId, boolean isBuy) {
        switch (buyDialogPhase) {
            case 0:
                buyDialogPhase++;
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
                    // medicineTable.
                    if (itemId >= 100 && itemId <= 200) {
                        switch (itemTable.getRarity(itemId)) {
                            case 0:
                                Util.drawText(screenGraphics,itemTable.getName(itemId),
                                        x + (width - font.stringWidth(itemTable.getName(itemId))) / 2,
                                        y + layoutTable[0][3], 20);
                                break;
                            case 1:
                                drawLabel(0x26B270, itemTable.getName(itemId),
                                        x + (width - font.stringWidth(itemTable.getName(itemId))) / 2,
                                        y + layoutTable[0][3]);
                                break;
                            case 2:
                                drawLabel(0x9D00AD, itemTable.getName(itemId),
                                        x + (width - font.stringWidth(itemTable.getName(itemId))) / 2,
                                        y + layoutTable[0][3]);
                                break;
                        }
                    } else {
                        Util.drawText(screenGraphics,medicineTable.getName(itemId),
                                x + (width - font.stringWidth(medicineTable.getName(itemId))) / 2,
                                y + layoutTable[0][3], 20);
                    }
                    // The two arrows move in opposite directions over 4 ticks: for animTick%4 of 0
                    // or 1 the left arrow shifts 1 pixel and the right one does not, and for 2 or
                    // 3 the reverse.
                    Util.drawRegion(screenGraphics, menuButtonSheet,
                            x + layoutTable[0][2] + 10 + (animTick % 4 >= 2 ? 0 : 1),
                            y + (height - 2 * layoutTable[0][3]) / 4 + layoutTable[0][3] + 6,
                            buttonRects[leftArrowRect]);
                    Util.drawRegion(screenGraphics, menuButtonSheet,
                            (x + width) - layoutTable[0][2]
                                    - buttonRects[rightArrowRect][2] - 10 + (animTick % 4 >= 2 ? 1 : 0),
                            y + (height - 2 * layoutTable[0][3]) / 4 + layoutTable[0][3] + 6,
                            buttonRects[rightArrowRect]);
                    // The shift binds after the subtraction, so the y offset is half the inner
                    // height: height 100 and margin 10 give (80<<1)/4 = 40.
                    drawDigits(quantity, screenGraphics,
                            x + width / 2 - layoutTable[largeDigitsRow][2],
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
                // The left button's state comes from leftPressed and the right one's from
                // rightPressed, both indexed by menuState; both are placed using the size of the
                // confirmButtonRect rectangle.
                drawButton(screenGraphics, x + layoutTable[0][2],
                        y + height - buttonRects[confirmButtonRect][3] - layoutTable[0][3],
                        GameConfig.confirmButtonRect, leftPressed[menuState]);
                drawButton(screenGraphics,
                        x + width - buttonRects[confirmButtonRect][2] - layoutTable[0][2],
                        y + height - buttonRects[confirmButtonRect][3] - layoutTable[0][3],
                        GameConfig.cancelButtonRect, rightPressed[menuState]);
                break;
            case 2:
                // Returns to phase 0, so the next open starts again with quantity 1.
                buyDialogPhase = 0;
                menuState--;
        }
    }

    /**
     * Draws the panel for the entry at listIndex: portrait, tier badge, a list of up to pageSize
     * names starting at skillScroll, the selected item's count, a description page, a cost pair,
     * and a close button below. Each item is an int[] of at least three values: [0] a name id, [1]
     * the count shown, and [2] the first value passed to drawPair.
     */
    private void drawItemPanel(int x, int y, int width, int height) {
        drawTabBar(x, y, width);
        // The slide header takes the top 20 pixels, so the body is moved down and shortened by
        // that amount.
        y += 20;
        height -= 20;
        // Each box is drawn twice, a dark copy one pixel down and right and then the face on top,
        // which gives a one-pixel shadow.
        fillCutCornerRect(x + 1, y + 23, width, height - 22, 0x6D3044, 1);
        fillCutCornerRect(x, y + 22, width, height - 22, 0xFFF5A6, 1);
        fillCutCornerRect(x + 1, y + 1, width, height, 0x6D3044, 1);
        fillCutCornerRect(x, y, width, height, 0xFFF5A6, 1);
        lastVisibleRow = skillScroll + pageSize - 1;
        ((BattleContext) bagList.get(listIndex)).skills.selected = selectedRow;
        Util.drawGauge(screenGraphics, 53226, x + 6 + 2, y + 4 + 2,
                layoutTable[tierBadgeRow][2] - 4, layoutTable[tierBadgeRow][2] - 4,
                layoutTable[tierBadgeRow][2] - 3, false);
        drawFace(((BattleContext) bagList.get(listIndex)).id, 1,
                x + 6 + (layoutTable[tierBadgeRow][2] - 40) / 2 + 1, y + 4 + 2, false);
        drawHeaderBar(x + 6, y + 4, layoutTable[tierBadgeRow][2], layoutTable[tierBadgeRow][2]);
        Util.drawRegion(screenGraphics, uiSheet, x + 6,
                y + 4 + layoutTable[tierBadgeRow][2] + 3,
                layoutTable[tierBadgeRow + ((BattleContext) bagList.get(listIndex)).getTier() - 1]);
        fillCutCornerRect(x + 6 + layoutTable[tierBadgeRow][2] + 3, y + 4,
                width - 12 - layoutTable[tierBadgeRow][2] - 3,
                layoutTable[tierBadgeRow][2] + layoutTable[tierBadgeRow][3] + 3, 0xFFC56B, 1);
        // Stops at pageSize rows or at the list size, whichever comes first; each row is one font
        // height plus 1 pixel tall.
        for (int row = 0; row < pageSize && skillScroll + row < ((BattleContext) bagList.get(listIndex)).skills.size(); row++) {
            screenGraphics.setColor(0x92725A);
            // The selected row gets a highlight box and white text; other rows keep the text
            // colour set just above.
            if (row == selectedRow) {
                fillCutCornerRect(x + 6 + layoutTable[tierBadgeRow][2] + 2 + 1,
                        y + 4 + row * (font.getHeight() + 1),
                        width - 12 - layoutTable[tierBadgeRow][2] - 3 - 4 - 6,
                        font.getHeight() + 4, 0xFF6E76, 1);
                screenGraphics.setColor(0xFFFFFF);
            }
            Util.drawText(screenGraphics, skillTable.getName(((int[]) ((BattleContext) bagList.get(listIndex)).skills.get(skillScroll + row))[0]),
                    x + 6 + layoutTable[tierBadgeRow][2] + 3 + 5,
                    y + 4 + 2 + row * (font.getHeight() + 1), 20);
        }
        drawScrollList(((BattleContext) bagList.get(listIndex)).skills,
                screenGraphics,
                x + width - 6 - 6 - 2, y + 4 + 2, 6,
                layoutTable[tierBadgeRow][2] + layoutTable[tierBadgeRow][3] + 3 - 4,
                skillScroll, lastVisibleRow, pageSize, 0xAB4525, 0xFFF5A6);
        Util.drawRegion(screenGraphics, uiSheet, x + 6,
                y + 4 + layoutTable[tierBadgeRow][2] + layoutTable[tierBadgeRow][3] + 6,
                layoutTable[levelLabelRow]);
        fillCutCornerRect(x + 6 + layoutTable[levelLabelRow][2] + 3,
                y + 4 + layoutTable[tierBadgeRow][2] + layoutTable[tierBadgeRow][3] + 6,
                23, layoutTable[levelLabelRow][3], 0xFFC56B, 1);
        // The count is drawn only when the list at scrollBase + tabIndex is non-null and
        // longer than skillScroll + selectedRow.
        if (((BattleContext) bagList.get(scrollBase + tabIndex)).skills != null
                && ((BattleContext) bagList.get(scrollBase + tabIndex)).skills.size() > skillScroll + selectedRow) {
            drawNumberRight(((int[]) ((BattleContext) bagList.get(listIndex)).skills.get(skillScroll + selectedRow))[1], screenGraphics,
                    x + 6 + layoutTable[levelLabelRow][2] + 3 + 18,
                    y + 4 + layoutTable[tierBadgeRow][2] + layoutTable[tierBadgeRow][3] + 6 + 2,
                    1, 8);
        }
        fillCutCornerRect(x + 6,
                y + 4 + layoutTable[tierBadgeRow][2] + (layoutTable[tierBadgeRow][3] << 1) + 9,
                width - 12,
                height - layoutTable[tierBadgeRow][2] - 3 * layoutTable[tierBadgeRow][3] - 12 - 8,
                0xFFC56B, 1);
        // The description is page 1 of textBox. It is drawn only when at least one page has been
        // laid out and the selected position is inside the list.
        if (textBox.getPageCount() > 0 && ((BattleContext) bagList.get(listIndex)).skills.size() > skillScroll + selectedRow) {
            drawCachedText(textBox, 1, x + 6 + 2,
                    y + 4 + layoutTable[tierBadgeRow][2]
                            + (layoutTable[tierBadgeRow][3] << 1) + 9 + 2,
                    1, 0x92725A);
        }
        Util.drawRegion(screenGraphics, menuButtonSheet, x + 6,
                y + height - 4 - buttonRects[expLabelRect][3],
                buttonRects[expLabelRect]);
        fillCutCornerRect(x + 6 + layoutTable[tierBadgeRow][2] + 3,
                y + height - 4 - layoutTable[tierBadgeRow][3],
                width - 12 - 3 - layoutTable[tierBadgeRow][2],
                layoutTable[tierBadgeRow][3], 0xFFC56B, 1);
        if (((BattleContext) bagList.get(scrollBase + tabIndex)).skills != null
                && ((BattleContext) bagList.get(scrollBase + tabIndex)).skills.size() > skillScroll + selectedRow) {
            int[] skill = (int[]) ((BattleContext) bagList.get(listIndex)).skills.get(skillScroll + selectedRow);
            // Flagged ids and ids 7, 10 and 12 show a pair of zeros; every other id shows skill[2]
            // with a cost worked out from the list position, id and count.
            if (skillTable.isFlagged(skill[0])
                    || skill[0] == 7 || skill[0] == 10 || skill[0] == 12) {
                drawPair(0, 0, screenGraphics, x + width - 12,
                        y + height - 4 - layoutTable[tierBadgeRow][3] + 2, 1, 8);
            } else {
                drawPair(skill[2], skillTable.computeTotalCost(skillScroll + selectedRow, skill[0], skill[1]),
                        screenGraphics, x + width - 12,
                        y + height - 4 - layoutTable[tierBadgeRow][3] + 2, 1, 8);
            }
        }
        // The close button sits 3 pixels below the panel's bottom edge, 6 pixels in from the
        // right, and its state comes from rightPressed[0].
        drawButton(screenGraphics,
                x + width - 6 - buttonRects[cancelButtonRect][2], y + height + 3,
                GameConfig.cancelButtonRect, rightPressed[0]);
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
                        .loadText("/dword.txt", 8, Integer.toString(wordId));
                textBox.layout(font, 1, 156, 180);
                helpScroll = 1;
                helpTotal = textBox.getPageCount();
                textBox.setVisible(false);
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
                clipScreen();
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
                    SpriteRenderer.actionMenu.clear();
                }
                inputLocked = false;
                // State 16 keeps input locked; states 10 and 11 keep the shop's menu lock when the
                // menu is 4 and hasSpecialItem is true, so the progress tick drives the shop again;
                // those cases and state 19 also request a redraw.
                if (nextState == 16) {
                    inputLocked = true;
                    redrawNeeded = true;
                }
                if (nextState == 19) {
                    redrawNeeded = true;
                }

                if ((nextState == 11 || nextState == 10) && activeMenu == 4 && hasSpecialItem) {
                    menuLocked = true;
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
                    // Maps ids 0 to 8 to a two-digit code, which goes between deviceCode and
                    // gameCode in the message.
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
                    if ((!sendSms(message = "J APP_ID" + deviceCode + channelCode + gameCode, targets[1]) ? 0 : 1) != 0) {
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
                            textBox.loadText("/dword.txt", 9, Integer.toString(index));
                            // Switches the dialog to its finished mode: overlays and cancel are
                            // hidden, and confirm now closes it.
                            sender.isBusy = true;
                            sender.helpTotal = textBox.getPageCount();
                            textBox.setVisible(false);
                        } else {
                            sender.errorMessage = "还需发送"
                                    + itemCosts[(index << 2) + 3] + "条";
                        }
                    } else {
                        textBox.loadText("/dword.txt", 10);
                        sender.isBusy = false;
                        textBox.setVisible(false);
                        sender.helpTotal = textBox.getPageCount();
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
     * ints, three skill ids, the item count, the party flag, then three ints per item. At 4
     * bytes per int and 1 per boolean, a record with 2 items takes 48 + 12 + 4 + 1 + 24 = 89
     * bytes. items must be non-null, and every element must be an int[] of at least three values.
     */
    private static void writeRecord(BattleContext context, DataOutputStream stream) {
		try {
			stream.writeInt(context.id);
			stream.writeInt(context.posX);
			stream.writeInt(context.posY);
			stream.writeInt(context.level);
			stream.writeInt(context.exp);
			stream.writeInt(context.maxHp);
			stream.writeInt(context.hp);
			stream.writeInt(context.maxMp);
			stream.writeInt(context.mp);
			stream.writeInt(context.attack);
			stream.writeInt(context.defense);
			stream.writeInt(context.agility);

			// Exactly three skill ids are written, whatever the array's length.
			for (int index = 0; index < 3; index++) {
				stream.writeInt(context.equipmentIds[index]);
			}

			// The count is written ahead of the item triples, so a reader knows how many triples
			// to read.
			stream.writeInt(context.skills.size());
			// Party membership, which readCard turns back into bagList; the actor's selected flag
			// also marks the NPC last talked to (selectOnly), so it cannot be written here.
			stream.writeBoolean(bagList.indexOf(context) >= 0);

			for (int index = 0; index < context.skills.size(); index++) {
				for (int sub = 0; sub < 3; sub++) {
					stream.writeInt(((int[]) context.skills.get(index))[sub]);
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}


    /*
     * Game is the game's Canvas. Its static fields hold shared state: the inventory lists, the card
     * lists, screen history and layout tables. loadRecord reads a save record from the RecordStore; it
     * can either register which slot the record holds or rebuild the whole party. Cards go through
     * readCard, consumable and bonus pairs through readConsumables and readBonuses, and map
     * records through readMapRecords; the write helpers produce the matching layouts. Inventory
     * entries are [id, amount] pairs that addBonus and consumeBonus keep, while equip changes go
     * through itemTable.
     * showCardDetails fills the text arrays that drawCardPanel then draws each frame until a choice is
     * confirmed.
     */

	public static int screenWidth = 176, screenHeight = 220;
	/**
	 * Returns false only in scan mode when no record exists at position index; a caller can step
	 * index upward until false. The read order below must mirror the writer byte for byte.
	 */
	private boolean loadRecord(int index) {
		try {
			byte[] bytes = null;
			try {
				RecordStore store = RecordStore.openRecordStore(recordStoreName, true);


				if (scanningSlots) {

					// RecordStore ids start at 1, so index 0 reads record 1; a store of 3 records
					// stops at index 3.
					if (store.getNumRecords() < index + 1) {
						store.closeRecordStore();
						return false;
					}
					bytes = store.getRecord(index + 1);
				} else {

					bytes = store.getRecord(recordIds[index]);
				}
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			DataInputStream reader = new DataInputStream(stream);

			// The slot comes from the record itself, not from index, so record 1 may hold slot 2.
			byte slot = reader.readByte();
			if (scanningSlots) {
				recordPresent[slot] = true;
				recordIds[slot] = index + 1;
			}

			// The party ids are length-prefixed: a leading byte gives how many ints follow into
			// slotPartyIds[slot].
			byte partySize = reader.readByte();
			for (int i = 0; i < partySize; i++)  {
				slotPartyIds[slot][i] = reader.readInt();
			}
			slotPlayTimes[slot] = reader.readLong();

			if (!scanningSlots) {

				byte previousLength = reader.readByte();
				String previousName = "";
				for (int i = 0; i < previousLength; i++)  {
					previousName +=  reader.readChar();
				}
				previousLevel = previousName;

				byte currentLength = reader.readByte();
				String currentName = "";
				for (int i = 0; i < currentLength; i++)  {
					currentName +=  reader.readChar();
				}
				currentLevel = currentName;

				// Text lines are stored as a length byte followed by that many chars; the map
				// title is looked up again from mapPath rather than read.
				MapScene.mapTitle = gameData.lookupMapName(gameData.mapPath);

				// cardCount is not stored in the record; it must already equal the number of cards
				// written, or every later field is read out of alignment.
				for (int i = 0; i < cardCount; i++)  {
					readCard(reader);
				}

				readConsumables(reader);

				readBonuses(reader);

				readMapRecords(reader);
				playerName = "" + reader.readChar();
				hardMode = reader.readBoolean();

				// flagArray and nodeUnlocked take their lengths from the arrays, not from the stream, so
				// both must be sized as they were when saved.
				for (int i = 0; i < flagArray.length; i++) 
					flagArray[i] = reader.readBoolean();
				savedTileX = reader.readInt();
				savedTileY = reader.readInt();
				savedFreeMove = reader.readBoolean();
				for (int i = 0; i < nodeUnlocked.length; i++) 
					nodeUnlocked[i] = reader.readBoolean();
				anchorNode = reader.readByte();
			}

			reader.close();
			

			return true;
		} catch (Throwable t) { throw rethrow(t); } 
	}

	/**
	 * Reads 16 ints: values 0..2 build the card, 3..11 are level, experience, HP, MP and the
	 * combat stats, 12..14 are the three skill slots, and 15 is the effect count. Then come the
	 * selected flag and three ints per effect. Example: values[15] = 2 gives 6 ints, and (6 + 1) /
	 * 3 = 2 effects.
	 */
	private BattleContext readCard(DataInputStream stream) {
		try {
			int[] values = new int[16];
			for (int i = 0;  i < values.length; i++)  {
				values[i] = stream.readInt();
			}
			boolean selected = stream.readBoolean();

			int[] effects = new int[values[values.length - 1] * 3];
			for (int i = 0; i < effects.length; i++)  {
				effects[i] = stream.readInt();
			}

			BattleContext card = new BattleContext(values[0], values[1], values[2], 0);
			card.level = values[3];
			card.exp = values[4];
			card.maxHp = values[5];
			card.hp = values[6];
			card.maxMp = values[7];
			card.mp = values[8];
			card.attack = values[9];
			card.defense = values[10];
			card.agility = values[11];
			for (int i = 0; i < 3; i++)  {
				card.equipmentIds[i] = values[i + 12];
			}
			card.selected = selected;

			for (int i = 0; i < (effects.length + 1) / 3; i++)  {
				int[] effect = new int[3];
				for (int j = 0; j < 3; j++)  {
					effect[j] = effects[i * 3 + j];
				}
				card.skills.add(effect);
			}

			// Every loaded card joins actionList; only selected cards also join bagList and load
			// animation 2.
			actionList.add(card);
			
			if (selected) {
				bagList.add(card);
				card.loadAnimation(2);
			}
			return card;
		}  catch (Throwable t) { throw rethrow(t); } 
	}

	/**
	 * Layout: an int count, then id and amount as two ints per entry; readConsumables reads the
	 * same shape.
	 */
	private static void writeConsumables(DataOutputStream stream) {
		try {
			stream.writeInt(allTabs.size());
			for (int i = 0;  i < allTabs.size(); i++)  {
				stream.writeInt(((int[])allTabs.get(i))[0]);
				stream.writeInt(((int[])allTabs.get(i))[1]);
			}
		}  catch (Throwable t) { throw rethrow(t); } 
	}

	/**
	 * Appends to allTabs without clearing it, so entries already present stay alongside the loaded
	 * ones.
	 */
	private static void readConsumables(DataInputStream stream) {
			try {
			int count = stream.readInt();
			for (int i = 0;  i < count; i++)  {
				int[] pair = new int[2];
				pair[0] = stream.readInt();
				pair[1] = stream.readInt();
				allTabs.add(pair);
			}
		}  catch (Throwable t) { throw rethrow(t); } 
	}

	private static void writeBonuses(DataOutputStream stream) {
		try {
			stream.writeInt(bonusList.size());
			for (int i = 0; i < bonusList.size(); i++) {
				stream.writeInt(((int[])bonusList.get(i))[0]);
				stream.writeInt(((int[])bonusList.get(i))[1]);
			}
		}  catch (Throwable t) { throw rethrow(t); } 
	}

	/**
	 * Appends to bonusList; the same pair layout as writeBonuses.
	 */
	private static void readBonuses(DataInputStream stream) {
		try {
			int count = stream.readInt();
			for (int i = 0; i < count; i++) {
				int[] pair = new int[2];
				pair[0] = stream.readInt();
				pair[1] = stream.readInt();
				bonusList.add(pair);
			}
		}  catch (Throwable t) { throw rethrow(t); } 
	}

	/**
	 * The count is written as one byte, so only its low 8 bits survive; readMapRecords reads it back
	 * as a signed byte.
	 */
	private static void writeMapRecords(DataOutputStream stream) {
		try {
			stream.writeByte(gameData.mapRecords.size());
			for (int i = 0; i < gameData.mapRecords.size(); i++) { 
				((MapRecord)gameData.mapRecords.get(i)).write(stream);
			}
		}  catch (Throwable t) { throw rethrow(t); } 
	}

	private static void readMapRecords(DataInputStream stream) {
		try {
			// Replaces mapRecords outright, unlike the consumable and bonus readers, which append.
			gameData.mapRecords = new CommandList();
			byte count = stream.readByte();
			for (int i = 0; i < count; i++)  {
				String name = "";
				byte nameLength = stream.readByte();
				for (int j = 0; j < nameLength; j++)  {
					name += stream.readChar();
				}
				MapRecord record = new MapRecord(name);
				record.read(stream);
				gameData.mapRecords.add(record);
			}
		}  catch (Throwable t) { throw rethrow(t); } 
	}

	/**
	 * Linear search of actorList for the actor whose kind is unitId; -1 when absent.
	 */
	public final int indexOfUnit(int unitId) {
	for (int i = 0; i < actorList.size(); i++) { 
			if (((Actor)actorList.get(i)).kind == unitId) { 
				return i;
			}
		}
		return -1;
	}
	/**
	 * Builds the text for drawCardPanel: values[0] becomes up to three wrapped preview lines, and
	 * values[1] and values[2] become the two option labels in detailLines 1 and 2. It must run
	 * before drawCardPanel draws.
	 */
	public final void showCardDetails(int[] values) 
	{
		if (textBox == null) 
			textBox = new TextBox(font.getHeight());

		layoutTextIn(choiceDialogPath, textBox, 3, values[0], screenWidth - (3 * layoutTable[frameIndex][2]), 
			((screenHeight - layoutTable[confirmButtonRow][3] - 2 - (6)) / 2) - (2 * layoutTable[frameIndex][3]));
		
		textBox.setVisible(false);
		char[] chars = textBox.getChars();


		previewLines = new String[3]; 
		previewLines[0] = "";
		int line = 0;

		// Wrap the text into lines that fit the panel width
		for (int i = 0; i < chars.length; i++) {
			previewLines[line] += chars[i];

			// The break test comes after the char is appended, so the char that crosses the limit
			// stays on the current line. Width is font width plus 3 px per char plus 3 px per gap,
			// against screenWidth - 3*L + 10 with L = layoutTable[frameIndex][2]. Example:
			// screenWidth 176 and L 8 give 162; a 10-char run of font width 50 measures 50 + 30 +
			// 27 = 107, so it has no break yet.
			if (font.stringWidth(previewLines[line]) 
				+ previewLines[line].length() * 3 
				+ (previewLines[line].length() - 1) * 3
				> screenWidth - (3
				* layoutTable[frameIndex][2]) - 10 + 10 * 2) {
					line++;
					// Only three preview lines are kept; the rest of the text is dropped.
					if (line == 3) break;
					previewLines[line] = "";
			}
		}


		// firstOptionBox and secondOptionBox are rebuilt on every call, while textBox is created
		// once and reused.
		firstOptionBox = new TextBox(font.getHeight());
		secondOptionBox = new TextBox(font.getHeight());

		layoutTextIn(choiceDialogPath, firstOptionBox, 3, values[1], screenWidth 
			- (3 * layoutTable[frameIndex][2]), 
			(screenHeight - layoutTable[confirmButtonRow][3] - 2 - (6)) / 4);

		firstOptionBox.setVisible(false);
		char[] firstChars = firstOptionBox.getChars();

		detailLines= new String[3]; 
		detailLines[1] = "";

		for (int i = 0; i < firstChars.length; i++) 
			detailLines[1] += firstChars[i];

		layoutTextIn(choiceDialogPath, secondOptionBox, 3, values[2], screenWidth 
			- (3 * layoutTable[frameIndex][2]) , 
			(screenHeight - layoutTable[confirmButtonRow][3] - 2 - (6)) / 4);
		secondOptionBox.setVisible(false);
		char[] secondChars = secondOptionBox.getChars();

		detailLines[2] = "";

		for (int i = 0; i < secondChars.length; i++) 
			detailLines[2] += secondChars[i];
	}

	/**
	 * Draws the preview box and two option rows and handles input. It returns true once the player
	 * confirms, leaving the choice in lastInput.
	 */
	public final boolean drawCardPanel(int x, int y, int width, int height) {


		// The area above the button strip, minus 8 px, is split into four rows: two for the
		// preview and one per option. Example: height 200 with a strip height of 20 gives (200 -
		// 20 - 8) / 4 = 43.
		int rowH = (height - layoutTable[confirmButtonRow][3] - 2 - (6)) / 4;

		// Three rectangles, each offset by 1 px, give the preview box a layered border.
		fillCutCornerRect(x + 2, y + 2, width - 4, rowH * 2 - 1, 13801315, 1);
		fillCutCornerRect(x + 2 + 1, y + 2 + 1, width - 4, rowH * 2 - 1, 15581324, 1);
		fillCutCornerRect(x + 2 + 2, y + 2 + 2, width - 4 - 2, rowH * 2 - 1 - 2, 16773558, 1);

		for (int i = 0; i < previewLines.length; i++) {

			if (previewLines[i] != null) 
				drawLabel(10052423, previewLines[i], x + 2
					+ layoutTable[frameIndex][2] + previewLines[i].length() / 2, 
					y + 2 + layoutTable[frameIndex][3]
						+ i * (font.getHeight() + 2)
						+ (font.getHeight()  / 2));
		
		}

		// The selected option row gets colour 16774566 and the other gets 16764270; the two are
		// swapped when selectedIndex is 1.
		if (selectedIndex == 0) {

			fillCutCornerRect(x + 2 + 2, y + 2 + rowH * 2 + 2 + 2, width - 4 - 4, rowH - 4, 16774566, 1);
			fillCutCornerRect(x + 2 + 2, y + 2 + rowH * 3 + 4 + 2, width - 4 - 4, rowH - 4, 16764270, 1);

		} else {

			fillCutCornerRect(x + 2 + 2, y + 2 + rowH * 2 + 2 + 2, width - 4 - 4, rowH - 4, 16764270, 1);
			fillCutCornerRect(x + 2 + 2, y + 2 + rowH * 3 + 4 + 2, width - 4 - 4, rowH - 4, 16774566, 1);
		}

		// Labels are centred on a fixed 176 px width, not on the width argument.
		clipScreen();
		drawLabel(10052423, detailLines[1], ((176 - 
			font.stringWidth(detailLines[1])) / 2) + 2, 
			y + 2 + rowH * 2 + 2 + ((rowH  - font.getHeight()) / 2));

		drawLabel(10052423, detailLines[2], ((176 - 
			font.stringWidth(detailLines[2])) / 2) + 2, 
			y + 2 + rowH * 3 + 4 + ((rowH - font.getHeight())  / 2));

		// The frame moves down by rowH + 2 per selectedIndex, so it sits on row 3 or row 4.
		int cursorY = y + 2 + rowH * 2 + 2 - 2 + selectedIndex * (rowH + 2) + 1;
		int borderWidth = 2;
		int borderColor = 16776306;
		int innerH = rowH + 4 - 2;
		int innerW = width - 4 + 4 - 2;
		
		int clipY = cursorY;
		int clipX = x + 2 - 2 + 1;
		
		screenGraphics.setClip(clipX, clipY, innerW, innerH);
		
		
		screenGraphics.setColor(borderColor);
		
		// Frame around the selected option, with rounded corners
		screenGraphics.fillRect(clipX + 1, clipY, innerW - 2, borderWidth); 
		screenGraphics.fillRect(clipX + 1, clipY + innerH - borderWidth, innerW - 2, borderWidth); 
		screenGraphics.fillRect(clipX, clipY + 1, borderWidth, innerH - 2); 
		screenGraphics.fillRect(clipX + innerW - borderWidth, clipY + 1, borderWidth, innerH - 2); 
		

		// Small squares just inside the corners round the frame's inner edge.
		screenGraphics.fillRect(clipX + 1 , clipY + 1 , 2, 2); 
		screenGraphics.fillRect(clipX + innerW - 1 - 2, clipY + innerH - 1 - 2, 2, 2); 
		screenGraphics.fillRect(clipX + innerW - 1 - 2, clipY + 1 , 2, 2); 
		screenGraphics.fillRect(clipX + 1 , clipY + innerH - 1 - 2, 2, 2); 
		
		
		drawButton(screenGraphics, x + 2, y + height
			- layoutTable[confirmButtonRow][3], GameConfig.confirmButtonRow, 
			leftPressed[0]);

		// A confirm key counts only while dataManager.animCount is above 3. lastInput becomes 1 or 2,
		// leaving 0 (see resetSelection) to mean no choice yet, and the text arrays are dropped so
		// the next panel must call showCardDetails again.
		if ((input.isPressed(4096) || input.isPressed(32) 
			|| input.isPressed(262144)) 
			&& dataManager.animCount > 3) {

			markLeftPressed(0); 
			lastInput = selectedIndex + 1;
			firstOptionBox = null;
			secondOptionBox = null;
			previewLines = null;
			detailLines = null;
			
			return true; 
		}

		// With only two options, moving either way toggles between 0 and 1.
		if (input.isPressed(0x4104 | 0x20000)) { 

			if (selectedIndex - 1 < 0) { 
				selectedIndex = 1;
			} else {
				selectedIndex = 0;
			}
		}

		// Pressed keys are cleared on every frame that does not confirm.
		input.reset(); 
		return false;
	}
	public final void resetSelection()  { 
		lastInput = 0;
	}
	// Keeps the two previous screens so restoreScreen can go back
	public final void setScreen(int screen) {
		// Example: after setScreen(A), setScreen(B) and setScreen(C), olderScreen = A, fadeStep = B
		// and nextState = C.
		olderScreen = fadeStep;
		fadeStep = nextState;
		nextState = screen; 
		
		if (screen == 32) {

			hasPending = false;
		}
	}
	public static void restoreScreen() { 
		// An empty history falls back to screen 10. Otherwise it shifts back one step: from the
		// example above nextState becomes B, fadeStep becomes A and olderScreen becomes -1.
		if (fadeStep == -1) { 
			nextState = 10; 
		} else {
			nextState = fadeStep; 
			fadeStep = olderScreen; 
			olderScreen = -1; 
		}
	}
	public static int indexOfItem(CommandList list, int id) {
		for (int i = 0; i < list.size(); i++) {
			if (((Actor) list.get(i)).id == id) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Only cards in bagList are affected. The card is reset to full HP and MP with status 7, and
	 * the items in its three skill slots go back to inventory before the slots are cleared.
	 */
	public final void discardCard(int cardId) {

		int index;
		if ((index = indexOfItem(bagList, cardId)) == -1) { 
			return;
		}

		BattleContext card = (BattleContext) bagList.get(index);
		card.selected = false; 
		card.status = 7; 
		card.hp = card.maxHp;  
		card.mp = card.maxMp; 

		addBonus(card.getEquipmentId(0), 1); 
		addBonus(card.getEquipmentId(1), 1);
		addBonus(card.getEquipmentId(2), 1);

		// Negative ids -1..-3 address skill slots 0..2, the same mapping unequipCard uses.
		itemTable.equip(-1, card);
		itemTable.equip(-2, card);
		itemTable.equip(-3, card);


		collectSelected(); 
	}
	/**
	 * A card already in actionList is only marked selected. One found in actorList with kind 1004
	 * is first merged with actionList entry 1. The merge keeps the higher level and adds effects
	 * it lacks, then the merged card replaces that entry in place through remove followed by
	 * insert. Any other kind gives sourceIndex -1 and skips the merge.
	 */
	public final void playCard(int cardId) {
		for (int i = 0; i < actionList.size(); i++) { 
			if (((BattleContext) actionList.get(i)).id == cardId) {
				((BattleContext) actionList.get(i)).selected = true;
				collectSelected();
				return;
			}
		}

		for (int i = 0; i < actorList.size(); i++) { 
			if (((Actor) actorList.get(i)).id == cardId) {

				BattleContext card = ((BattleContext) actorList.get(i));

				int kind;

				int sourceIndex;
				if ((sourceIndex = (kind = card.kind) > 1003 && kind == 1004 ? 
						1 : -1) > 0) {

					BattleContext other = ((BattleContext)actionList.get(sourceIndex));
					if (other.level > card.level) card.level = other.level;
					
					for(int skill = 0; skill < other.skills.size(); skill++) {
						boolean found = false;

						for(int j = 0; j < card.skills.size(); j++) {
							if (((int[])other.skills.get(skill))[0]  
									== ((int[])card.skills.get(j))[0]) {

								if( ((int[])other.skills.get(skill))[1] 
										> ((int[])card.skills.get(j))[1] ) {

									((int[])card.skills.get(j))[1] = 
										((int[])other.skills.get(skill))[1] ;

									((int[])card.skills.get(j))[2] = 
										((int[])other.skills.get(skill))[2] ;
								}
							found = true;
						}
					}

					if (!found) {
						int[] copy = new int[] {
							((int[])other.skills.get(skill))[0],
							((int[])other.skills.get(skill))[1],
							((int[])other.skills.get(skill))[2]
						};
						
						card.skills.add(copy);
					}
				}
		
				if (other.skills.size() > card.skills.size()) {

					for(int k = card.skills.size(); k < other.skills.size(); k++)
							card.skills.add((int[]) other.skills.get(k));
					}

					actionList.remove(sourceIndex);
					actionList.insert(sourceIndex, card);
				}
				card.selected = true;

				collectSelected();
				if (sourceIndex < 0) {
					return;
				}
				return;
			}
		}
	}

		/**
		 * Prefers the copy in actorList and falls back to actionList; the effect is always added
		 * with third value 0.
		 */
		public final void applyCardEffect(int cardId, int skillId, int level) {
		int index;
		if ((index = indexOfItem(actorList, cardId)) < 0) {
			int slot = indexOfItem(actionList, cardId);
				((BattleContext) actionList.get(slot)).addSkill(skillId, level, 0);
		} else {
			((BattleContext)actorList.get(index)).addSkill(skillId, level, 0); 
		}
	}
	public final void unequipCard(int cardId, int slot) {

		int index = indexOfItem(actorList, cardId);
		int itemSlot = -1;
		
		// slotOf gives the slot 0..2 the item occupies, mapped to -1..-3. Example: slot 1 gives
		// -2, and -(-2) - 1 checks skills[1].
		switch (itemTable.slotOf(slot)) {
		 	case 0:

				itemSlot = -1; 
				break;
				
			case 1:

				itemSlot = -2;
			break;
			case 2:

				itemSlot = -3;
			break;
			default:
				break;
		}

		// The slot is cleared only if the card actually holds this item there.
		if (((BattleContext)actorList.get(index)).equipmentIds[-itemSlot -1] 
				== slot) {

			itemTable.equip(itemSlot,  
			(BattleContext) actorList.get(index));
		}
	}
		/**
		 * Equips an item only if bonusList holds it, the card can take it and the card's level
		 * meets the requirement. The item already in that slot goes back to inventory and one unit
		 * of the new item is consumed.
		 */
		public final void useCard(int cardId, int itemId) {
		int found = 0;
		int index;
		// index is read from the list the card was found in: actorList, else bagList.
		CommandList cards = actorList;

		if ((index = indexOfItem(actorList, cardId)) < 0) { 
			cards = bagList;
			index = indexOfItem(bagList, cardId);
		}
			
		int i = 0; 
		do {
			if (((int[])bonusList.get(i))[0] == itemId) {
				found = 1;
			}
			i++; 
		} while (i < bonusList.size() && found == 0); 
	
		if (found == 0) {
			return;
		}
						
		if (itemTable.canEquip(itemId,
				(BattleContext) cards.get(index))) {

			if (((BattleContext)cards.get(index)).level >= itemTable.getRequiredLevel(itemId)) {
				int skill;

				addBonus(skill = ((BattleContext)cards.get(index)).getEquipmentId((itemTable.slotOf(itemId))), 1); 

				itemTable.equip(itemId, (BattleContext) cards.get(index));
				consumeBonus(itemId, 1); 
			}
		}
	}
	/**
	 * Takes amount of id from the inventory; ids outside -1..200 and negative amounts are ignored.
	 * Ids above 99, 0 and -1 come from bonusList, where addBonus keeps them; ids 1..99 come from the
	 * first matching allTabs entry.
	 */
	public static void consumeBonus(int id, int amount) {
		if (amount < 0 || id < -1  || id > 200) {
			return;
		}
	
		if (id > 99 || id <= 0) { 
			int remaining = amount;
			for (int i = 0; i < bonusList.size(); i++) {
				if (((int[])bonusList.get(i))[0] == id) {

					// remaining tracks the shortfall. Example: amount 3 with 1 held leaves
					// remaining 2, and the entry drops to -2 and is removed unless id is -1.
					remaining -= ((int[])bonusList.get(i))[1] ;
					((int[])bonusList.get(i))[1] -= amount;
					if (((int[])bonusList.get(i))[1] <= 0 && id != -1) {
						bonusList.remove(i);
					}	
				}
			}

			if (remaining <= 0) { 
				return;
			}

			// Any shortfall is taken from equipped copies: each matching skill slot on a bagList
			// card is cleared and counts as one unit.
			for (int i = 0; i < bagList.size(); i++) {
				for (int j = 0; j < ((BattleContext)bagList.get(i)).equipmentIds.length; j++)	{

					if (((BattleContext)bagList.get(i)).getEquipmentId(j) == id) {

						itemTable.equip(-1 - j, 
								(BattleContext) bagList.get(i));

						if (--remaining <= 0) {
							return;
						}
					}
				}
			}

		} else { 
			for (int i = 0; i < allTabs.size(); i++) {
				if (((int[])allTabs.get(i))[0] == id) {
					((int[])allTabs.get(i))[1] 
							-= amount;
					if (((int[])allTabs.get(i))[1] <= 0) {
						allTabs.remove(i);
					}
					return; 
				}
			}
		} 
	}
	/**
	 * Adds to an existing [id, amount] entry or appends a new one. Ids 1..99 go to allTabs and all
	 * others, including 0 and -1, to bonusList. A zero amount is kept only for id -1.
	 */
	public static void addBonus(int id, int amount) {
		if (amount < 0 || (amount == 0 && id != -1) || id < -1  || id > 200) {
			return;
		}
		CommandList list = new CommandList();
		if (id > 99 || id <= 0) { 
			list = bonusList;
		} else { 
			list = allTabs;
		}
		for (int i = 0; i < list.size(); i++) {
			if (((int[])list.get(i))[0] == id) {
				((int[])list.get(i))[1] += amount;
				return;
			}
		}
		list.add(new int[] {id, amount });
	}
	public final void playCutscene(String name) {
		cutscenePath = name;
		// setScreen(32) below also clears hasPending. A player in action 17 is returned to action
		// 0 and free movement is dropped.
		dialogBox.load(name);

		setScreen(32);
		if (player.state == 17) {
			player.setState(0);
			freeMove = false;
		}
	}
	


    /*
     * Game is the main canvas and the hub for the shared game state: static images, tables, text boxes
     * and managers that other classes reach through its fields. It registers map actors and battlers
     * in actorList and mirrors each one into the map scene. It hands out rewards bound to actors. It
     * runs the save/load slot menu: call openSaveMenu() once, then call updateSaveMenu() every frame
     * until it returns true; the menu writes the full game state to a RecordStore or starts a load.
     * Static drawing helpers work on the shared screenGraphics and on directGraphics, so both must
     * be set before any drawing call.
     */

    /*
     * Besides the menu and registry state in its instance fields, many fields are static and shared
     * between instances, so a change made through one Game object is seen by all of them.
     */

	public static boolean pendingFlag;

	private long lastTick;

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
				if (((Actor) actorList.get(i)).kind == actorId) {
					return;
				}
				// A placeholder with the same slot code and actorId -1 is claimed by this id
				// instead of creating a new Npc.
				if (((Actor) actorList.get(i)).mapId == code && ((Actor) actorList.get(i)).kind == -1) {
					((Actor) actorList.get(i)).kind = actorId;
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
				if (((BattleContext) actionList.get(i)).kind == actorId) {
					// When the player itself already has this code and id, nothing is registered.
					if (player.mapId == code && player.kind == actorId) {
						return;
					}
					for (int j = 0; j < actorList.size(); j++) {
						// The battler is already in actorList; the nested loop only decides
						// whether it still needs a sprite.
						if (((Actor) actorList.get(j)).kind == actorId) {
							// Already listed: only attach it when it has no sprite yet.
							if (((BattleContext) actionList.get(i)).sprite == null) {
								((BattleContext) actionList.get(i)).loadAnimation(2);
								actorList.add((BattleContext) actionList.get(i));
								gameData.addWalker((BattleContext) actionList.get(i));
							}
							return;
						}
					}
					((BattleContext) actionList.get(i)).loadAnimation(2);
					actorList.add((BattleContext) actionList.get(i));
					gameData.addWalker((BattleContext) actionList.get(i));
					return;
				}
				// An unclaimed battle entry with this slot code gets this actor id and is
				// registered.
				if (((BattleContext) actionList.get(i)).mapId == code && ((BattleContext) actionList.get(i)).kind == -1) {
					((BattleContext) actionList.get(i)).kind = actorId;
					((BattleContext) actionList.get(i)).loadAnimation(2);
					actorList.add((BattleContext) actionList.get(i));
					gameData.addWalker((BattleContext) actionList.get(i));
					return;
				}
			}
			// No entry matched: a fresh battler is built, initialised, given its map sprite and
			// registered in the same way as the reused ones.
			BattleContext created;
			(created = new BattleContext(code, 0, 0, 0)).recalculateStats();
		created.unlockSkills();
			created.loadAnimation(2);
			created.kind = actorId;
			actorList.add(created);
			gameData.addWalker(created);
		}
	}

	public final void setNpcData(int actorId, String name, int[][][] dialogs) {
		// The actor at the returned index is cast to Npc; if it is a BattleContext the cast throws
		// ClassCastException.
		int index = indexOfUnit(actorId);
		((Npc) actorList.get(index)).name = name;
		((Npc) actorList.get(index)).dialogs = dialogs;
	}

	/**
	 * Marks only the actor at the given index as selected; -1 clears all.
	 */
	public final void selectOnly(int index) {
		// Passing -1, or any index outside the list, leaves every actor unselected.
		for (int i = 0; i < actorList.size(); i++) {
			if (i == index) {
				((Actor) actorList.get(i)).selected = true;
			} else {
				((Actor) actorList.get(i)).selected = false;
			}
		}
	}

	/**
	 * Hands out the reward bound to an actor and shows the message for it.
	 */
	private void collectReward(int actorId) {
		// An actor with status 1 gets nothing.
		if (findObjectById(actorId).status == 1) {
			return;
		}
		// A negative result from gameData.indexOfSpawn means this actor has no reward, and the call does
		// nothing.
		if (gameData.indexOfSpawn(actorId) >= 0) {
			// eventPending shows the further drops one message at a time (see paint, state 10).
			eventPending = true;
			gameData.rollDrops(actorId);
			// The index is reset so the first item of gameData.dropResults is the one shown and added to
			// the bag.
			gameData.rewardIndex = 0;
			int[] item = (int[]) gameData.dropResults.get(gameData.rewardIndex);
			String tag = "";
			// Grades 1 and 2 wrap the item name in a colour tag on both sides; any other grade
			// shows the name without a tag.
			switch (itemTable.getRarity(item[0])) {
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
			messageBox.showTextBox(new StringBuffer().append("\u83b7\u5f97\u4e86").append(tag).append(getLabel(item[0])).append(tag)
					.append("\u00d7").append(item[1]).toString(), 6, true);
			addBonus(item[0], item[1]);
			messageBox.setActorState(actorId, 1, 1, 0);
			// The actor is marked inactive in every map record whose name equals the current map's
			// name.
			for (int i = 0; i < gameData.mapRecords.size(); i++) {
				MapRecord record;
				if ((record = (MapRecord) gameData.mapRecords.get(i)).mapPath.equals(gameData.mapPath)) {
					record.setFlag(actorId, false);
				}
			}
		}
	}

	/**
	 * Resets the save menu and loads the images it needs.
	 */
	public final void openSaveMenu() {
		// saveMenuStep 0 makes the next updateSaveMenu start at its entry step, and chooserShown
		// puts the menu into save mode.
		selectedRow = 0;
		saveMenuStep = 0;
		chooserShown = true;
		// Images are loaded only when the static is null; updateSaveMenu clears faceMiniImage on
		// exit, so it is loaded again the next time the menu opens.
		if (faceMiniImage == null) {
			faceMiniImage = Util.loadImage("/face/face_mini.png");
		}
		if (menuButtonSheet == null) {
			menuButtonSheet = Util.loadImage("/UI/ui_1.png");
		}
		// In screen mode 2 the UI sheet is decoded again with one colour replaced before it is
		// turned into an image.
		if (nextState == 2) {
			(imageLoader = new PngResource("/UI/ui_2.png", (byte) 1)).replaceColors(new int[]{0x92494c}, new int[]{0x869e});
			uiSheet = imageLoader.toImage();
		}
	}

	/**
	 * Runs one step of the save menu: draws the slots and the confirmation
	 * dialog and handles input. Returns true when the menu is closed.
	 */
	public final boolean updateSaveMenu() {
		// saveMenuStep moves 0 → 1 → 2: set-up, draw and input while open, then tear-down, where
		// true is returned.
		switch (saveMenuStep) {
			case 0:
				// The input lock is taken only if nobody holds it yet; tookInputLock records that
				// this menu took it, so case 2 releases only a lock it took itself.
				if (!inputLocked && !tookInputLock) {
					tookInputLock = true;
					inputLocked = true;
				}
				saveMenuStep++;
				break;

			case 1:
				int bx;
				int by;
				if (nextState != 2) {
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
				int buttonWidth = panelWidth - (layoutTable[0][2] << 1);
				int innerHeight = panelHeight - (layoutTable[0][3] << 1);
				int btnMargin = 2;
				// The divisor is always 3, whatever slotRows is. Example: inner height 150, box
				// height 20, three rows gives (150 - 20 - 1 - 4) / 3 = 41.
				int buttonHeight = (innerHeight
						- layoutTable[confirmButtonRow][3] - 1
						- ((slotRows - 1) << 1)) / 3;
				if (nextState == 2) {
					btnMargin = 6;
					by -= 10;
				}
				for (int i = 0; i < slotRows; i++) {
					// The selected row gets the brighter colour set; each screen mode has its own
					// pair of sets.
					if (i == selectedRow) {
						if (nextState == 2) {
							rowFillColor = 0xffffff;
							rowShadowColor = 0xa2a3a3;
							dividerColor = 0xa8f1f7;
							cardCellColor = 0xa8f1f7;
							labelColor = 0x34b2cb;
						} else {
							rowFillColor = 0xfff5a6;
							rowShadowColor = 0x692216;
							dividerColor = 0xffc56b;
							cardCellColor = 0xffc56b;
							labelColor = 0xe9864a;
						}
					} else if (nextState == 2) {
						rowFillColor = 0x34b2cb;
						rowShadowColor = 0xa2a3a3;
						dividerColor = 0x869e;
						cardCellColor = 0x869e;
						labelColor = 0x869e;
					} else {
						rowFillColor = 0xffcd6e;
						rowShadowColor = 0x692216;
						dividerColor = 0xe9864a;
						cardCellColor = 0xe9864a;
						labelColor = 0xad4747;
					}
					// In screen mode 2 the selected row gets a rounded highlight behind it;
					// otherwise every row gets a shadow box offset by one pixel.
					if (nextState == 2 && i == selectedRow) {
						drawRoundedRect(bx + 1 - 2,
								by + 1 + i * (buttonHeight + btnMargin) - 2,
								buttonWidth + 2, buttonHeight + 4, 0xa6bb);
					} else {
						fillCutCornerRect(bx + 1 + 1,
								by + 1 + i * (buttonHeight + btnMargin) + 1,
								buttonWidth - 2, buttonHeight, rowShadowColor, 1);
					}
					fillCutCornerRect(bx + 1,
							by + 1 + i * (buttonHeight + btnMargin),
							buttonWidth - 2, buttonHeight, rowFillColor, 1);
					// Slots are shown numbered from 1.
					drawNumberRight(i + 1, screenGraphics, bx + 5,
							by + 1 + i * (buttonHeight + btnMargin)
							+ (buttonHeight
							- layoutTable[largeDigitsRow][3]) / 2, 0, 4);
					screenGraphics.setColor(dividerColor);
					screenGraphics.setClip(0, 0, 176, 220);
					screenGraphics.drawLine(bx + 15,
							by + 1 + i * (buttonHeight + btnMargin) + 1,
							bx + 15,
							by + 1 + i * (buttonHeight + btnMargin)
							+ buttonHeight - 2);
					// One cell is drawn per card; an icon is drawn only where the slot stored a
					// non-zero id within its slotPartyIds row.
					for (int j = 0; j < cardCount; j++) {
						fillCutCornerRect(bx + 1 + 2 + faceMiniFrames[0][2]
						+ j * faceMiniFrames[0][2] + 1,
								by + 1 + i * (buttonHeight + btnMargin)
								+ btnMargin + 2, faceMiniFrames[0][2] - 2,
								faceMiniFrames[0][3] - 2, cardCellColor, 1);
						if (j < slotPartyIds[i].length && slotPartyIds[i][j] != 0) {
							drawFace(slotPartyIds[i][j], 2,
									bx + 1 + 2 + (j + 1) * faceMiniFrames[0][2],
									by + 1 + i * (buttonHeight + btnMargin)
									+ btnMargin, false);
						}
					}
					// Total play time as hours:minutes.
					long ms = slotPlayTimes[i];
					clipScreen();
					screenGraphics.setColor(0xffffff);
					drawLabel(labelColor, "\u603b\u6e38\u620f\u65f6\u95f4",
							bx + 1 + 30 - 15 + 3,
							by + 1 + i * (buttonHeight + btnMargin)
							+ buttonHeight - font.getHeight() / 2 - 10);
					// drawDigits returns the x where the hour digits end; the colon and the
					// minutes are placed after it. Example: 5,400,000 ms gives 5400 s, so hours 1
					// and minutes 5400 % 3600 / 60 = 30.
					int hoursEnd = drawDigits((int) (ms / 1000L / 3600L), screenGraphics,
							bx + 1 + 30 + font.stringWidth("\u603b\u6e38\u620f\u65f6\u95f4") + 2 - 7,
							by + 1 + i * (buttonHeight + btnMargin)
							+ buttonHeight
							- font.getHeight() - 1 + (font.getHeight()
							- layoutTable[largeDigitsRow][3]) / 2, 0, 4, 2);
					screenGraphics.setColor(0xffffff);
					drawLabel(labelColor, ":",
							hoursEnd + 2, by + 1 + i * (buttonHeight + btnMargin)
							+ buttonHeight - font.getHeight() / 2 - 10 - 1);
					drawDigits((int) (ms / 1000L % 3600L / 60L), screenGraphics,
							hoursEnd + font.stringWidth(":") + 3,
							by + 1 + i * (buttonHeight + btnMargin)
							+ buttonHeight
							- font.getHeight() - 1 + (font.getHeight()
							- layoutTable[largeDigitsRow][3]) / 2, 0, 4, 2);
				}
				// Soft-key buttons.
				if (nextState == 2) {
					drawBackButton(screenGraphics, 5, by + innerHeight + 5);
					drawNextButton(screenGraphics, 159, by + innerHeight + 5);
				} else {
					drawButton(screenGraphics, bx + 1,
							by + innerHeight - buttonRects[confirmButtonRect][3] + 2,
							GameConfig.confirmButtonRect, leftPressed[0]);
					drawButton(screenGraphics, bx + buttonWidth - 1 - buttonRects[cancelButtonRect][2],
							by + innerHeight - buttonRects[cancelButtonRect][3] + 2,
							GameConfig.cancelButtonRect, rightPressed[0]);
				}
				// Overwrite confirmation dialog.
				if (menuState == 1) {
					switch (animState) {
						// Expand.
						case 0:
							// tweenRect returns true when the tween has finished, and only then
							// does the dialog move to its next state.
							if (tweenRect(0, dialogTweenSteps,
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
							screenGraphics.setClip(0, 0, 176, 220);
							screenGraphics.setColor(0xffffff);
							screenGraphics.drawString(dialogTitle,
									(176 - dialogWidth)
									/ 2 + (dialogWidth
									- font.stringWidth(dialogTitle)) / 2,
									(220 - dialogHeight) / 2 + layoutTable[0][3],
									20);
							drawButton(screenGraphics, (176 - dialogWidth) / 2 + layoutTable[0][2],
									(220 - dialogHeight) / 2 + dialogHeight
									- layoutTable[0][3]
									- layoutTable[confirmButtonRow][3] + 2,
									GameConfig.confirmButtonRow, leftPressed[1]);
							drawButton(screenGraphics, (176 - dialogWidth) / 2 + dialogWidth - layoutTable[0][2]
									- layoutTable[cancelButtonRow][2],
									(220 - dialogHeight) / 2 + dialogHeight
									- layoutTable[0][3]
									- layoutTable[cancelButtonRow][3] + 2,
									GameConfig.cancelButtonRow, rightPressed[1]);
							break;

						// Collapse.
						case 2:
							if (tweenRect(0, dialogTweenSteps, (176 - dialogWidth) / 2,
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
				if (tookInputLock && inputLocked) {
					inputLocked = false;
					tookInputLock = false;
				}
				chooserShown = false;
				selectOnly(-1);
				return true;

			default:
				break;
		}
		// Handle input.
		if (input.isPressed(4) || input.isPressed(16384)) {
			if (menuState == 0) {
				selectedRow--;
				if (selectedRow < 0) {
					selectedRow = slotRows - 1;
				}
			}
			input.reset();
		} else if (input.isPressed(256) || input.isPressed(131072)) {
			if (menuState == 0) {
				selectedRow++;
				if (selectedRow >= slotRows) {
					selectedRow = 0;
				}
			}
			input.reset();
		} else if (input.isPressed(4096) || input.isPressed(32) || input.isPressed(262144)) {
			markLeftPressed(menuState);
			if (chooserShown) {
				// A used slot asks before it is overwritten.
				if (menuState == 0 && recordPresent[selectedRow]) {
					menuState++;
				} else {
					try {
						int slot = selectedRow;
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						DataOutputStream stream = new DataOutputStream(out);
						// The slot's ids and play time as they were, put back if the store refuses
						// the record.
						int[] keptPartyIds = new int[5];
						System.arraycopy(slotPartyIds[slot], 0, keptPartyIds, 0, 5);
						long keptTime = slotPlayTimes[slot];
						// Clears the first five slot ids before they are refilled from the bag.
						for (int i = 0; i < 5; i++) {
							slotPartyIds[slot][i] = 0;
						}
						// Record layout: slot byte, bag size byte and slot ids, play time, the two
						// strings each with a byte length, battler records, rewards, bonuses,
						// cards, player name, mode and flags, position, anchor. A reader must
						// consume the fields in this same order.
						stream.writeByte(slot);
						stream.writeByte(bagList.size());
						for (int i = 0; i < bagList.size(); i++) {
							stream.writeInt(((BattleContext) bagList.get(i)).mapId);
							slotPartyIds[slot][i] = ((BattleContext) bagList.get(i)).mapId;
						}
						// Stored play time is the time since playStart and is also shown in the
						// slot at once.
						slotPlayTimes[slot] = currentMillis() - playStart;
						stream.writeLong(slotPlayTimes[slot]);
						stream.writeByte(previousLevel.length());
						// writeChars writes two bytes per character, so the byte written before it
						// counts characters, not bytes.
						stream.writeChars(previousLevel);
						stream.writeByte(currentLevel.length());
						stream.writeChars(currentLevel);
						for (int i = 0; i < actionList.size(); i++) {
							writeRecord((BattleContext) actionList.get(i), stream);
						}
						writeConsumables(stream);
						writeBonuses(stream);
						writeMapRecords(stream);
						// The player name is written with no length in front of it, unlike the two
						// strings above.
						stream.writeChars(playerName);
						stream.writeBoolean(hardMode);
						for (int i = 0; i < flagArray.length; i++) {
							stream.writeBoolean(flagArray[i]);
						}
						stream.writeInt(player.targetX);
						stream.writeInt(player.targetY);
						stream.writeBoolean(freeMove);
						for (int i = 0; i < nodeUnlocked.length; i++) {
							stream.writeBoolean(nodeUnlocked[i]);
						}
						stream.writeByte(anchorNode);
						stream.close();
						byte[] value = out.toByteArray();
						RecordStore recordStore = null;
						try {
							recordStore = RecordStore.openRecordStore(recordStoreName, true);
							// A first save to this slot adds a new record and takes
							// getNumRecords() as its id; later saves overwrite that id.
							if (!recordPresent[slot]) {
								recordStore.addRecord(value, 0, value.length);
								recordIds[slot] = recordStore.getNumRecords();
								recordPresent[slot] = true;
							} else {
								recordStore.setRecord(recordIds[slot], value, 0, value.length);
							}
							recordStore.closeRecordStore();
							// markSaved receives the slot number counted from 1.
							progressManager.markSaved(selectedRow + 1);
							if (menuState == 1) {
								menuState--;
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Nothing was stored: the slot shows what it holds, and the question
							// stays open.
							slotPartyIds[slot] = keptPartyIds;
							slotPlayTimes[slot] = keptTime;
							if (recordStore != null) {
								recordStore.closeRecordStore();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (dialogActive && recordPresent[selectedRow]) {
				// Only a used save slot can be loaded.
				titleImage = null;
				titleBgImage = null;
				titleGtsImage = null;
				optionImage = null;
				optionIndex = 0;
				buttonSheet = null;
				loadingBarImage = null;
				// In screen mode 16 all game objects and tables are released and collected before
				// the switch to screen mode 1; the message bubbles get new text boxes before
				// messageBox itself is cleared.
				if (nextState == 16) {
					Animation.clearCache();
					actorList = null;
					actionList = null;
					actors = null;
					System.gc();
					TextBox.clearAll();
					textBox = null;
					firstOptionBox = null;
					secondOptionBox = null;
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
					medicineTable = null;
					itemTable = null;
					skillTable = null;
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
				nextState = 1;
			}
			input.reset();
		} else if (input.isPressed(8192)) {
			markLeftPressed(menuState);
			selectedRow = 0;
			if (nextState == 2) {
				dialogActive = false;
				saveMenuStep = 0;
			} else if (menuState == 1) {
				animState = 2;
			} else {
				saveMenuStep = 2;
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
		screenGraphics.setClip(tx, ty, sw, sh);
		// Transforms 0 and -1 draw through the plain Graphics with the top-left anchor (0x14); all
		// others go through DirectGraphics.
		if (transform == 0 || transform == -1) {
			screenGraphics.drawImage(image, tx - sx, ty - sy, 0x14);
			return;
		}
		directGraphics.drawImage(image, tx - sx, ty - sy, 0x14, transform);
	}

	/**
	 * Sets the text key of group from path in the shared text box and lays it out width wide
	 * in pages height high.
	 *
	 * @param key the id of the text to show
	 *
	 * @return the height of the text box
	 */
	public static int layoutText(String path, int group, int key, int width, int height) {
		// The shared text box is created on first use and reused on later calls.
		if (textBox == null) {
			textBox = new TextBox(font.getHeight());
		}
		textBox.loadText(path, group, Integer.toString(key));
		textBox.layout(font, 0, width, height);
		return textBox.getTextHeight();
	}

	public static int layoutTextIn(String path, TextBox box, int ignored, int key, int width, int height) {
		// A box created here for a null argument exists only inside this call.
		if (box == null) {
			box = new TextBox(font.getHeight());
		}
		box.loadText(path, 3, Integer.toString(key));
		box.layout(font, 1, width, height);
		return box.getWidth();
	}

	public static void drawCachedText(TextBox box, int page, int x, int y, int gap, int color) {
		// Output is clipped to textClipWidth across and to the box height.
		screenGraphics.setClip(x, y, textClipWidth, box.getTextHeight());
		screenGraphics.setColor(color);
		box.draw(screenGraphics, page, x, y, gap);
	}


    /*
     * Game is a full-screen canvas that decrypts a bundled resource blob into a table of decimal
     * number strings and a logo image. It stores per-item lock state and timestamps in a record store,
     * and it animates tiled wipe transitions that choose the next screen when they end. Decryption
     * runs SHA-1 key derivation, then an RC4 keystream, then a SHA-1 integrity check, and these share
     * the digest and keystream fields, so each digest pass must start with resetDigest. Clock reads,
     * resource loads and currentDisplayable return 0 or null until incrementActive has raised
     * activeLevel.
     */


	public static boolean board;
	private int bpHeight;
	
	public static boolean pressTwice;
	public int currentState;
	public int menuIndex;

	private static int selectedCard;

	/**
	 * On the first run (empty store) records are added in a fixed order: 1 the item state array, 2
	 * a five-byte day stamp with a counter, 3 and 4 millisecond strings, 5 the current day number,
	 * 6 the text count, then text pairs from 7 onward. Later runs read records 1, 2, 3, 6 and 7
	 * onward by these numbers, so that order must be kept.
	 */
	private void loadRecords(String s, byte[][] records, String[][] texts, int p5, int p6) {
		recordTable = records;
		textTable = texts;
		RecordStore store = null;
		long now = currentMillis();
		long current = now;
		// currentMillis returns 0 before activation, so the day number is then 0.
		int hours = (int)(now/1000/60/60/24);// 自纪元起的天数
		byte[] cur = new byte[5];
		try {
			store = RecordStore.openRecordStore(baseUrl, true);
			int numRecords = store.getNumRecords();
			if (numRecords <= 0) {
				// Stored big-endian in bytes 0 to 3 of record 2, and isLocked reads it back as the
				// reference day; for example day 19000 gives 15999.
				int localNum = hours - 3000 - 1;
				// Item信息、对应【进入时间】、方案描述
				itemCosts = new byte[recordTable.length<<2];
				// Each item takes four bytes: offset 0 is copied and later tested by isLocked,
				// offset 1 is the lock value starting at 0, offset 2 is copied, and offset 3 is
				// the count that decrementRecord lowers.
				for (int i = 0; i < recordTable.length; i++) {
					itemCosts[(i<<2)] = recordTable[i][0];
					itemCosts[(i<<2) + 1] = 0;
					itemCosts[(i<<2) + 2] = recordTable[i][2];
					itemCosts[(i<<2) + 3] = recordTable[i][3];//数量
					
				}
				store.addRecord(itemCosts, 0, itemCosts.length);
				// 本机防篡改
				cur[4] = 0;
				cur[3] = (byte) localNum;
				cur[2] = (byte) (localNum >> 8);
				cur[1] = (byte) (localNum >> 16);
				cur[0] = (byte) (localNum >>> 24);
				store.addRecord(cur, 0, cur.length);
				
				//历史游戏快照时间
				timeStamp = "" + current;
				byte bTimeStr[] = timeStamp.getBytes();
				store.addRecord(bTimeStr, 0, bTimeStr.length);
				String timeStr2 = null;
				// 记录最后一次的时间
				current = currentMillis();
				timeStr2 = "" + current;
				byte today[] = timeStr2.getBytes();
				store.addRecord(today, 0, today.length);
				hours = (int)(current/1000/60/60/24);// 自纪元起的天数
				byte timeBytes[] = new byte[4];
				timeBytes[3] = (byte) hours;
				timeBytes[2] = (byte) (hours >> 8);
				timeBytes[1] = (byte) (hours >> 16);
				timeBytes[0] = (byte) (hours >>> 24);
				store.addRecord(timeBytes, 0, timeBytes.length);
				
				// 说明文字
				byte[] nums = new byte[2];
				// The count is kept in a single byte, and the else branch reads it back from
				// record 6.
				nums[0] = (byte) textTable.length;
				nums[1] = 0;
				store.addRecord(nums, 0, nums.length);
				
				// Text i goes to records 7+2i and 8+2i; for example i=1 uses records 9 and 10.
				for (int i=0;i<textTable.length;i++) {
					
					byte[] beforeName = textTable[i][0].getBytes();
					store.addRecord(beforeName, 0, beforeName.length);
					
					beforeName = textTable[i][1].getBytes();
					store.addRecord(beforeName, 0, beforeName.length);
				}
				
			} else {
				itemCosts = store.getRecord(1);
				
				// Only the counter byte changes below, so the stored day in bytes 0 to 3 is
				// written back unchanged.
				cur = store.getRecord(2);
				// 计数不超过 3000 时递增
				if (cur[4]<=3000){
					cur[4]++;
					store.setRecord(2, cur, 0, cur.length);
				}
				
				byte[] tArr = store.getRecord(3);//上次进入游戏时间
				timeStamp = new String(tArr);
				timeStamp = timeStamp.substring(0, tArr.length);
				
				int txtLen = (store.getRecord(6))[0];// 记录文件中说明文字的个数
				this.textTable = new String[txtLen][2];
				byte[] nArr = null;
				for (int i=0;i<textTable.length;i++) {
					nArr = store.getRecord(7+(i<<1));//item名字
					String itemName = "";
					itemName = new String(nArr);
					itemName = itemName.substring(0, nArr.length);
					this.textTable[i][0] = itemName;
					
					nArr = store.getRecord(7+(i<<1)+1);
					itemName = "";
					itemName = new String(nArr);
					itemName = itemName.substring(0, nArr.length);
					this.textTable[i][1] = itemName;
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Item p2's state starts at offset p2*4. A zero flag byte means a time lock: the item stays
	 * locked while fewer days than the offset+1 byte have passed since the day in record 2, or
	 * always when that byte is -1. Otherwise any nonzero offset+1 byte locks it. Example: stored
	 * day 100, today 103, byte 5 gives 3 < 5, so the item is locked.
	 */
	public static boolean isLocked(int p2) {
		if(itemCosts[(p2<<2)] == 0) {
			RecordStore store = null;
			byte[] cur = null;
			try {
				store = RecordStore.openRecordStore(baseUrl, true);
				cur = store.getRecord(2);// 记录的天数
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Masking the top byte with 0x7f keeps the rebuilt day non-negative.
			int theInTime = ((cur[0] << 24) & 0x7f000000) + ((cur[1] << 16) &	0xff0000) + ((cur[2] << 8) & 0xff00) + (cur[3] & 0xff);

			if(itemCosts[(p2<<2) + 1] == -1) {// -1 表示一直锁定
				return true;
			}
			int curDay = (int)(currentMillis()/1000/60/60/24);// 自纪元起的天数
			if(curDay-theInTime < (int)itemCosts[(p2<<2) + 1]) {
				return true;
			}
			return false;
		}else {
			if(itemCosts[(p2<<2) + 1]!=0){
				return true;
			}
			return false;
		}
	}

	/**
	 * Lowers the item's count byte. When it reaches zero or below, offset 1 becomes -1 (permanent
	 * lock) if recordTable gives -1; otherwise the table value is added to it. Example: count 1,
	 * table value 3, lock 0 gives count 0 and lock 3. The whole array is then written back to
	 * record 1, so the change survives a restart.
	 */
	private void decrementRecord(int idx) {
		
		itemCosts[(idx<<2) + 3]--;
		
		if(itemCosts[(idx<<2) + 3] <= 0) {// 最后一条了，更改存活时间
			if(recordTable[idx][1] == -1) {
				itemCosts[(idx<<2) + 1] = (byte) recordTable[idx][1];
			}else {
				itemCosts[(idx<<2) + 1] += recordTable[idx][1];
			}
		}
		
		try {
			RecordStore store = null;
			store = RecordStore.openRecordStore(baseUrl, true);
			store.setRecord(1, itemCosts, 0, itemCosts.length);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private static boolean isValidPair(String code, String value) {
		return true;
	}
	
	/**
	 * Walks the bytes from last to first, multiplying by 147 and XORing each sign-extended byte.
	 * The int overflow wraps silently. The checksum methods compare this result.
	 */
	private static final int hashString(String p1) {
		byte[] data = p1.getBytes();
		int hash = 147;
		try {
			int n = data.length-1;
			while(n>=0) {
				hash = (hash*147)^(data[n]);
				n--;
			}
			return hash;
		} catch (Exception e) {
			return hash;
		}
	}
	
	/**
	 * Always uses a cell size of 22 and records the backgroundLoaded flag for advancePhase.
	 */
	public final void startWipe(int pattern, int color, int reversed, boolean backgroundReady) {
		initWipe(22,pattern,color,reversed);
		backgroundLoaded = backgroundReady;
	}

	/**
	 * cellPixels is the cell size (0 becomes 22), pattern picks the pattern (1 columns, 2 rows, 3
	 * grid, and 0 or less picks at random), color is handed to fillRect, and a nonzero reversed
	 * reverses the wipe. Example: cellPixels=22 with the grid pattern gives 220/22=10 rows and
	 * 176/22=8 columns.
	 */
	public final void initWipe(int cellPixels, int pattern, int color, int reversed) {
		if(cellPixels == 0 ) {
			cellPixels = 22;
		}
		elapsed = 0;
		totalLength = cellPixels;
		animating = true;
		wipeColor = color;

		reverse = reversed;

		direction = pattern - 1;
		if (direction < 0) {
			direction = Util.random(0, 2);
		}

		switch (direction) {
			case 0 :
				rowCount = 1;
				colCount = (176/cellPixels);
				wipeCellWidth = cellPixels; 
				wipeCellHeight = 220;
				break;

			case 1 :
				rowCount = (220/cellPixels);
				colCount = 1;
				wipeCellWidth = 176;
				wipeCellHeight = cellPixels;
				break;

			case 2 :
				rowCount = (220/cellPixels);
				colCount = (176/cellPixels);
				wipeCellWidth = cellPixels;
				wipeCellHeight = cellPixels;
				break;
		}

	}

	/**
	 * Each call grows elapsed by 4, so a 22-pixel wipe finishes on the sixth call (24 >= 22). The
	 * loops run to <= count, so one extra row or column covers any remainder left by the integer
	 * division.
	 */
	private void updateWipe() {
		if (animating == false) {
			return;
		}

		elapsed += 4;

		switch (direction) {

			case 0 :

				for (int j = 0; j <= colCount; j++) {

					for (int k = 0; k <= rowCount; k++) {

						// Forward fills a strip that grows from the start of each cell; reverse
						// fills the shrinking rest of the cell after elapsed.
						if (reverse == 0) {

							fillRect(j*wipeCellWidth, k*wipeCellHeight, elapsed, wipeCellHeight, wipeColor);

						} else {

							fillRect((j*wipeCellWidth) + elapsed, k*wipeCellHeight, (totalLength - elapsed), wipeCellHeight, wipeColor);

						}

					}

				}

				break;

			case 1 :

				for (int j = 0; j <= colCount; j++) {

					for (int k = 0; k <= rowCount; k++) {

						if (reverse == 0) {

							fillRect(j*wipeCellWidth, k*wipeCellHeight, wipeCellWidth, elapsed, wipeColor);

						} else {

							fillRect(j*wipeCellWidth, (k*wipeCellHeight) + elapsed, wipeCellWidth, (totalLength - elapsed), wipeColor);

						}

					}

				}

				break;

			case 2 :

				for (int j = 0; j <= colCount; j++) {

					for (int k = 0; k <= rowCount; k++) {

						if (reverse == 0) {

							fillRect(j*wipeCellWidth, k*wipeCellHeight, elapsed, elapsed, wipeColor);

						} else {

							fillRect((j*wipeCellWidth) + elapsed, (k*wipeCellHeight) + elapsed, (totalLength - elapsed), (totalLength - elapsed), wipeColor);

						}

					}

				}

				break;

		}

		if (elapsed >= totalLength) {

			animating = false;
			// gameOver is cleared on finish unless keepTransition asks to hold it.
			if(!keepTransition)
			{
				gameOver = false;
			}

		}

		// Key presses made during the wipe are discarded.
		input.reset();

	}


	/**
	 * Advances the wipe one step. Only on the call where it finishes does it act on nextSubMode:
	 * 0, 6 and 7 set a fixed nextState; 1 flags messageBox and, when autoReturn is set, switches
	 * screens at once; 2 to 4 pass exit data to setPendingArgs, and only 4 passes true.
	 */
	private void advancePhase() {

		if (animating) {

			updateWipe();

			if (!animating) {

				switch (nextSubMode) {

					case 0 :
						nextState = 33;
						break;

					case 1 :

						backgroundLoaded = true;
						messageBox.flagC = true;
						messageBox.autoSkip = true;

						if (autoReturn) {

							backgroundLoaded = false;
							setScreen(nextState);

						}

						break;

					case 2 :
						setPendingArgs(false, new int[]{1001}, null);
						IS_SAVED = true;
						break;

					case 3 :
						setPendingArgs(false, messageBox.heroIds, messageBox.enemyIds);
						IS_SAVED = false;
						break;

					case 4 :
						setPendingArgs(true, messageBox.heroIds, messageBox.enemyIds);
						IS_SAVED = false;
						break;

					case 6 :
						nextState = 34;
						break;
					case 7:
						nextState = 42;
						break;
					default :
						break;

				}

			}

			input.reset();

		}

	}

	/**
	 * RC4 key scheduling with the key bytes repeated cyclically. Signed bytes still give the right
	 * index because the sum is masked with 0xff. The stream indices are reset to zero.
	 */
	private void initKeyStream(byte[] key) {
		int k, n, x;
		// 设置用户密钥
		for (n = 0; n < 256; n++) {
			rc4State[n] = (byte) n;
		}

		x = 0;
		for (k = 0; k < 256; k++) {
			x = (x + rc4State[k] + key[k % key.length]) & 0xff;
			byte temp = rc4State[k];
			rc4State[k] = rc4State[x];
			rc4State[x] = temp;
		}

		drawCount = 0;
		exitCode = 0;
	}

	/**
	 * XORs len bytes with the continuing keystream, so the same call both encrypts and decrypts.
	 * Splitting one input across calls gives the same result as a single call.
	 */
	private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset,
			int len) {

		int x, y;
		byte z;

		x = drawCount;
		y = exitCode;

		for (int k = 0; k < len; k++) {
			x = (x + 1) & 0xff;
			y = (y + rc4State[x]) & 0xff;
			z = rc4State[x];
			rc4State[x] = rc4State[y];
			rc4State[y] = z;
			out[outOffset + k] = (byte) (in[inOffset + k] ^ rc4State[(rc4State[x] + rc4State[y]) & 0xff]);
		}

		drawCount = x;
		exitCode = y;

	}

	private int bufferedCount;

	/**
	 * The second assignment to elapsedBase supplies the fifth SHA-1 starting word. The buffers are
	 * allocated again because finishDigest drops them.
	 */
	private void resetDigest() {
		hashA = 0x67452301;
		hashB = 0xefcdab89;
		hashC = 0x98badcfe;
		hashD = 0x10325476;
		elapsedBase = 0x00000000;
		byteCount = 0;
		bufferedCount = 0;
		elapsedBase = 0xc3d2e1f0;
		blockBuffer = new byte[0x40];
		wordBuffer = new int[80];
	}

	private static void writeIntBE(byte[] out, int offset, int val) {
		out[offset] = (byte) (val >>> 24);
		out[offset + 1] = (byte) (val >>> 16);
		out[offset + 2] = (byte) (val >>> 8);
		out[offset + 3] = (byte) val;
	}

	/**
	 * Reads 64 bytes as 16 big-endian words, expands them to 80 with a one-bit left rotation, then
	 * runs four 20-round stages. Adding (A<<5) and (A>>>27) equals a rotation because their bits
	 * never overlap. Subtracting 0x70e44324 and 0x359d3e2a equals adding 0x8f1bbcdc and 0xca62c1d6
	 * in 32-bit arithmetic.
	 */
	private void processBlock(byte[] in, int inOffset) {
		int[] x = wordBuffer;

		for (int k = 0; k < 16; k++) {
			x[k] = ((in[inOffset++] << 24) | ((in[inOffset++] & 0xff) << 16)
					| ((in[inOffset++] & 0xff) << 8) | (in[inOffset++] & 0xff));
		}

		for (int k = 16; k < 80; k++) {
			int temp = x[k - 3] ^ x[k - 8] ^ x[k - 14] ^ x[k - 16];
			x[k] = ((temp << 1) | (temp >>> 31));
		}

		int A = hashA;
		int B = hashB;
		int C = hashC;
		int D = hashD;
		int E = elapsedBase;
		int n = 0;

		for (; n < 20; n++) {
			int t = ((A << 5) | (A >>> 27)) + ((B & C) | ((~B) & D)) + E
					+ x[n] + 0x5a827999;
			E = D;
			D = C;
			C = (B << 30) | (B >>> 2);
			B = A;
			A = t;
		}

		for (; n < 40; n++) {
			int t = ((A << 5) | (A >>> 27)) + ((B ^ C) ^ D) + E + x[n]
					+ 0x6ed9eba1;
			E = D;
			D = C;
			C = (B << 30) | (B >>> 2);
			B = A;
			A = t;
		}

		for (; n < 60; n++) {
			int t = (A << 5) + (A >>> 27) + ((B & C) | (B & D) | (C & D))
					+ E + x[n] - (int) 0x70e44324;
			E = D;
			D = C;
			C = (B << 30) | (B >>> 2);
			B = A;
			A = t;
		}

		for (; n < 80; n++) {
			int t = (A << 5) + (A >>> 27) + ((B ^ C) ^ D) + E + x[n]
					- 0x359d3e2a;
			E = D;
			D = C;
			C = (B << 30) | (B >>> 2);
			B = A;
			A = t;
		}

		hashA += A;
		hashB += B;
		hashC += C;
		hashD += D;
		elapsedBase += E;
		byteCount += 512;
	}

	/**
	 * Appends 0x80, zero padding and the 64-bit message bit length. Example: 60 buffered bytes
	 * puts 0x80 at 60; since 61 > 56, that block is zero-filled and processed, and a second block
	 * holds the zeros and the length. Nulling the buffers makes a repeated call only rewrite the
	 * hash.
	 */
	private void finishDigest(byte[] out, int outOffset) {
		byte[] block = blockBuffer;

		if (block != null) {
			int n = bufferedCount;

			long bitLen = byteCount + (n << 3);
			block[n++] = (byte) 0x80;

			if (n > 0x38) {

				while (n < 0x40) {
					block[n++] = 0;
				}

				processBlock(block, 0);
				n = 0;
			}

			while (n < 0x38) {
				block[n++] = 0;
			}

			writeIntBE(block, 0x38, (int) (bitLen >> 32));
			writeIntBE(block, 0x3c, (int) (bitLen));
			processBlock(block, 0);
			blockBuffer = null;
			wordBuffer = null;
		}

		writeIntBE(out, outOffset, hashA);
		writeIntBE(out, outOffset + 4, hashB);
		writeIntBE(out, outOffset + 8, hashC);
		writeIntBE(out, outOffset + 12, hashD);
		writeIntBE(out, outOffset + 16, elapsedBase);
	}

	private final byte[] digestResult() {
		byte[] out = new byte[0x14];
		finishDigest(out, 0);
		return out;
	}

	/**
	 * Example: 60 bytes buffered and len 10 means 4 bytes complete and process the block, and the
	 * remaining 6 stay buffered. If the buffer cannot be filled, the input is only appended.
	 */
	private final void updateDigest(byte[] in, int inOffset, int len) {
		int bufFree;

		int remLen = len;
		int remOff = inOffset;

		// 先把上次遗留的数据填满
		if (bufferedCount > 0 && remLen >= (bufFree = 0x40 - bufferedCount)) {
			System.arraycopy(in, remOff, blockBuffer, bufferedCount, bufFree);
			processBlock(blockBuffer, 0);
			bufferedCount = 0;
			remOff += bufFree;
			remLen -= bufFree;
		}

		// 处理剩余的数据
		while (remLen >= 64) {
			processBlock(in, remOff);
			remOff += 0x40;
			remLen -= 0x40;
		}

		System.arraycopy(in, remOff, blockBuffer, bufferedCount, remLen);
		bufferedCount += remLen;
	}

	/**
	 * Returns null until activation, even when a screen is showing.
	 */
	public static Displayable currentDisplayable(){
		return Display.getDisplay(midlet).getCurrent() == null ? null :
			activeLevel < 1 ? null :
			Display.getDisplay(midlet).getCurrent();
	}
	
	private void incrementActive() {
		activeLevel++;
	}

	private static int readIntBE(byte[] buf, int offset) {
		return ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16)
				| ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
	}

	/**
	 * Byte 0 must equal magic, and bytes 1 to 7 are salted with the key to form the RC4 key. The
	 * decrypted rest holds a 4-byte length, a 4-byte -1 marker, the payload and a 20-byte SHA-1 of
	 * the header plus everything before it. Example: len 100 gives chunk 92, a hash over 72 bytes,
	 * the trailer at 72 to 91 and 64 payload bytes. 36 is the smallest layout: 8 header, 8 prefix
	 * and 20 hash bytes.
	 */
	private byte[] decryptResource(byte[] key, byte[] encrypted) {

		final int len = encrypted.length;
		if (len < 36 || encrypted[0] != magic) {
			throw new IllegalArgumentException();
		}

		// 取得随机密钥 randomKey = SHA-1(头部第 1~7 字节|key)
		resetDigest();
		updateDigest(encrypted, 1, 7);
		updateDigest(key, 0, key.length);
		byte[] randomKey = digestResult();

		byte[] chunk = new byte[len - 8];
		initKeyStream(randomKey); // 使用随机密钥
		rc4Crypt(encrypted, 8, chunk, 0, len - 8);

		// 计算头部与解密内容的 SHA1，并验证
		resetDigest();
		updateDigest(encrypted, 0, 8); // 头部 8 字节
		updateDigest(chunk, 0, len - 28);
		byte[] sha1 = digestResult();

		for (int k = 0; k < 0x14; k++) {
			if (sha1[k] != chunk[len - 28 + k])
				throw new IllegalArgumentException();
		}

		int resLen = readIntBE(chunk, 0);
		int check = readIntBE(chunk, 4);
		byte[] res = new byte[resLen];
		if (check != -1) {
			throw new IllegalArgumentException();
		}

		System.arraycopy(chunk, 8, res, 0, len - 36);

		return res; // 返回实际的资源内容

	}

	/**
	 * The 16-byte key is the first 8 bytes of each of two transformed strings. Any failure returns
	 * null, which makes initResources destroy the midlet.
	 */
	private byte[] loadEncryptedData() {
		try {
			// 16 字节解密密钥
			byte[] seedKey = new byte[0x10];
			System.arraycopy(xorShiftChars("1ehc6dae").getBytes(), 0, seedKey, 0, 0x8);
			System.arraycopy(xorShiftChars("g56674d2").getBytes(), 0, seedKey, 8, 0x8);
			return decryptResource(seedKey, data);
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Each character is lowered by one and XORed with its position.
	 */
	private String xorShiftChars(String s) {
		char[] chars = new char[s.length()];
		s.getChars(0, s.length(), chars, 0);
		char k = (char) 0;
		for (int n = 0; n < chars.length; n++) {
			chars[n] = (char) ((chars[n] - 1) ^ k++);
		}
		return new String(chars);
	}
	private void hook() {
	}

	/**
	 * Every 4 bytes at the front of the payload become one entry of encodedStrings as a decimal
	 * string, and the image is decoded from byte 80 to the end. The decrypted buffer is dropped
	 * afterwards, and any failure ends the midlet.
	 */
	private void initResources() {
		try {
			data = loadEncryptedData();
			int off = 0;
			for (int n = 0; n < encodedStrings.length; n++) {
				// 从Big Endian取出整数
				encodedStrings[n] = ""
						+ (((data[off] & 0xff) << 24)
								| ((data[off + 1] & 0xff) << 16)
								| ((data[off + 2] & 0xff) << 8) | (data[off + 3] & 0xff));
				off += 4;
			}

			logoImage = Image.createImage(data, 80, data.length - 80); // 跳过前 80 字节

			data = null;
			if (logoImage == null) {
				midlet.notifyDestroyed();
			}

		} catch (Exception ex) {
			data = null;
			midlet.notifyDestroyed();
		}

	}

	/**
	 * Draws the text in black offset one pixel up, left, right and down, then in white on top,
	 * which gives a black outline.
	 */
	private static final void DrawEffect(Graphics g,String str,int x,int y){
		g.setColor(0x000000);
		g.drawString(str,x,y-1,Graphics.LEFT|Graphics.TOP);
		g.drawString(str,x-1,y,Graphics.LEFT|Graphics.TOP);
		g.drawString(str,x+1,y,Graphics.LEFT|Graphics.TOP);
		g.drawString(str,x+0,y+1,Graphics.LEFT|Graphics.TOP);
		g.setColor(0xffffff);
		g.drawString(str,x+0,y+0,Graphics.LEFT|Graphics.TOP);

	}
	public void startGame() throws Exception {
		((MainMidlet)midlet).initGame();
		((MainMidlet)midlet).restoreGame();
	}

	/**
	 * initResources fills encodedStrings here, so the checksum methods depend on the constructor
	 * having run.
	 */
	public Game(MIDlet midlet) {

		bufferLength = 64;
		endTime = 2048;
		elapsedMillis = 0;
		Game.midlet = midlet;
		initResources();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void startThread() {
		new Thread(this).start();
	}

	/**
	 * Lets a checked exception leave a method that declares none; the caller writes
	 * "throw rethrow(t)".
	 */
	private static RuntimeException rethrow(Throwable t) {
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		return new RuntimeException(t.toString());
	}

	/**
	 * True when hashing entry 15 minus elapsedMillis does not match the stored value;
	 * checkChecksumA and verifyChecksumA do the same with entry 7.
	 */
	public static boolean checkChecksumB() {
		return expectedChecksumB != (hashString(encodedStrings[13+2]) - elapsedMillis);
	}

	public static boolean checkChecksumA() {
		return expectedChecksumA != (hashString(encodedStrings[5+2]) - elapsedMillis);
	}

	public static boolean verifyChecksumA() {
		return expectedChecksumA != (hashString(encodedStrings[5+2]) - elapsedMillis);
	}
	public static long currentMillis() {
		if (activeLevel < 1) {
			// 这个调用没有通过激活时间检测
			return 0;
		}
		return System.currentTimeMillis();
	}

	/**
	 * Returns null before activation. Without a class, the path is made absolute and resolved
	 * through String's class.
	 */
	public static InputStream openResource(Class clazz, String resPath){
		if (activeLevel < 1) {
			// 这个调用没有通过激活时间检测
			return null;
		}
		if(clazz!=null){
			return clazz.getResourceAsStream(resPath);
		}else{
			if(!resPath.startsWith("/")){
				resPath="/"+resPath;
			}
			return "".getClass().getResourceAsStream(resPath);
		}
	}
	private String timeStamp;
	private byte[][] recordTable;
	private String[][] textTable;

}
