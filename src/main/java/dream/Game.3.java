/*
 * Runs the whole game from the canvas's paint callback. Each repaint draws and advances one frame
 * of the screen named by menuState, then ticks the progress manager, then reads keys for whatever
 * screen is current by then, and last blanks the message panel's banner if it asks for that. The
 * screens are the startup splash, two logos, a music question, the title, help text, loading
 * sequences spread over many frames, the in-game map, several menu panels and a game-over
 * sequence. Other code switches screens by writing the static menuState and flags. Drawing goes
 * through the static screenGraphics, which is set only while paint runs.
 */
package dream;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ScriptData;
import unnamed.GameContext;
import unnamed.Actor2;
import unnamed.PngResource;
import unnamed.BattleContext;
import unnamed.Sprite;
import unnamed.CommandList;
import unnamed.Deck;
import unnamed.Util;
import unnamed.ActionHandler;
import unnamed.KeyInput;
import unnamed.ScenePanel;
import unnamed.SpriteRenderer;
import unnamed.ScriptRunner;
import unnamed.Npc;
import unnamed.MapScene;
import unnamed.ScriptTable;
import unnamed.ProgressManager;
import unnamed.TextBox;

/**
 * Extends the MIDP Canvas. The static fields are shared with other classes, which read and set
 * menuState, the loaded data tables, the images and the input and message objects.
 */
public final class Game extends Canvas
		implements Runnable
{

	public static boolean isRunning;
	public static boolean loaded;
	public static int[] valueTable;
	public static int[] offsetTable;
	private boolean keyHeld;
	private boolean dialogOpen;
	/**
	 * Set while paint is drawing a frame. A paint call that finds it set returns at once, so one
	 * frame never starts inside another.
	 */
	private boolean dirty;
	private long startTime;
	/**
	 * The Graphics of the frame being painted. Paint sets it on entry and nulls it on every exit
	 * past the splash, so it is valid only during paint.
	 */
	public static Graphics screenGraphics;
	private static DirectGraphics directGraphics;
	public static Font font;
	private static String pendingText;
	public int selectedIndex;
	private int selectedRow;
	private int focusedButton;
	private int cursorIndex;
	public int pendingAction;
	public int lastInput;
	public int tabIndex;
	private Image[] frameImages;
	public Image backgroundImage;
	public static Image backgroundImage2;
	public static Image popupImage;
	private Image listFrameImage;
	private Image softMenuImage;
	public int anchorY;
	private Image mapBackground;
	private Image mapEventImage;
	private Image mapCityImage;
	private Image mapCityTintImage;
	private Image mapUiImage;
	private Image mapNameImage;
	private short[] nodeCoords;
	private int[] numberGlyphs;
	private int[] heights;
	private short[][] tileFrames;
	private static short[][] iconFrames;
	private static int cellWidth;
	public static int closeIconIndex;
	private static int cellSize;
	private static int cellSize2;
	private static int frameRate;
	public static Image uiSheet;
	public static short[][] panelFrames;
	public static int frameIndex;
	public static int boxIndex;
	public static int boxHeight;
	public static int dialogWidth;
	public static int dialogHeight;
	public static Sprite arrowCursor;
	public static Image mapShadowImage;
	private static PngResource imageLoader;
	private static Image faceBigImage;
	public static short[][] dataTable;
	public static Image faceMiniImage;
	public static boolean inputLocked;
	public static boolean inTransition;
	private boolean actionPending;
	private boolean confirmed;
	private int listIndex;
	private static int buttonCount;
	private static boolean[] buttonEnabled;
	private static boolean[] arrowEnabled;
	/**
	 * Countdowns in frames, one per button. Paint decrements each positive entry once per frame;
	 * on reaching zero it clears that button's arrowEnabled and buttonEnabled flags.
	 */
	private static int[] frameStamps;
	public static short[] heroData;
	public static int[] expTable;
	public static String[] mapDescriptions;
	public static String[] heroDescriptions;
	private static String[] headDescriptions;
	private static short[][] bpTable;
	private CommandList actionList;
	public CommandList actorList;
	public CommandList actors;
	private Sprite animator;
	public static CommandList bagList;
	private int scrollBase;
	public static ScriptTable medicineTable;
	public static Deck itemTable;
	public static ScriptData skillTable;
	public static CommandList allTabs;
	public static CommandList bonusList;
	public CommandList currentList;
	public BattleContext player;
	public static boolean hardMode;
	private static boolean loadingFlag;
	private static long playStart;
	/**
	 * Play time saved for each slot, in milliseconds, indexed by the zero-based slot row. Loading
	 * a slot backdates playStart by this amount.
	 */
	private static long[] slotPlayTimes;
	public String previousLevel;
	public String currentLevel;
	/**
	 * Tile position to give the player when a load ends. A -1 in either coordinate means the
	 * scene's own position is kept.
	 */
	private int savedTileX;
	private int savedTileY;
	private boolean savedFlag;
	private int auxCounter;
	public static MapScene gameData;
	public static String mapPath;
	public static KeyInput input;
	public static boolean menuLocked;
	public static TextBox textBox;
	private static String startLevel;
	private static boolean sceneActive;
	private static boolean gameOver;
	public static ProgressManager progressManager;
	public static ActionHandler dialogHandler;
	public static ScriptRunner scriptRunner;
	public static ScenePanel messageBox;
	/**
	 * Number of the current screen. Paint switches on it twice per frame: once to draw and update,
	 * once to read keys.
	 */
	public static int menuState;
	public static int pendingState;
	private static int fadeStep;
	private static int fadeAlpha;
	private byte logoTimer;
	/**
	 * The logo frame index is logoTimer / logoDivisor, so logoDivisor must be nonzero and sets how
	 * many frames each logo stays up.
	 */
	private byte logoDivisor;
	/**
	 * Step counter for the loading screens. Paint adds one every frame, and a step runs only on
	 * the frame when the counter equals that step's number.
	 */
	private byte loadProgress;
	private static int tickCount;
	private Image bgImage;
	private Image cacheImageB;
	private Image menuLabels;
	private Image cacheImageD;
	private Image overlayImage;
	private Image extraImage;
	private Image arrowImage;
	private short[][] barFrames;
	private int scrollX;
	private int barIndex;
	private int titlePhase;
	private int barTicks;
	public static boolean keepTransition;
	public static boolean hideHud;
	private boolean musicOn;
	private boolean isLoadingScreen;
	/**
	 * While set, paint shows only the continue prompt; all screen logic and the progress tick are
	 * skipped.
	 */
	public static boolean continuePrompt;
	private int animTick;
	public boolean hasList;
	public boolean keepScene;
	private int slideY;
	private int slideWidth;
	private int[] slideOffsets;
	/**
	 * Frame counter of the game-over sequence; 0 means the end script has not been started yet.
	 */
	private byte endStep;
	private String helpTitle;
	public boolean hintsEnabled;
	public boolean waitingForDialog;
	/**
	 * Frames left before map controls respond again. Set to 4 when a walk ends; counted down by
	 * the key handling of state 10.
	 */
	private byte cooldown;
	private boolean eventPending;
	private boolean chooserShown;
	private boolean dialogActive;
	public boolean scriptRunning;
	public boolean inTrade;
	public int nextSubMode;
	public SpriteRenderer assets;
	public boolean redrawNeeded;
	private int pageStep;
	public int scrollTarget;
	private int idleTicks;
	private boolean isHudDirty;
	public boolean needsRedraw;
	public int scrollIndex;
	private int cursorSave;
	public boolean exitRequested;
	/**
	 * First visible help line. helpLines is how many lines fit in the box and helpTotal how many
	 * exist; all three drive both the text offset and the scroll bar.
	 */
	private int helpScroll;
	private int helpLines;
	private int helpTotal;
	public static int menuCode;
	public boolean animating;
	/**
	 * Strings transformed in place by xorShiftChars, one per splash frame; stringIndex counts how
	 * many are done, up to 20.
	 */
	private static String[] encodedStrings;
	private int stringIndex = 0;
	private Image logoImage;
	private long byteCount;
	/**
	 * While below 1, paint shows only the startup splash.
	 */
	private static int activeLevel;

	/**
	 * Called by the platform for each repaint. Because the draw switch may change menuState, the
	 * key switch further down reads the state the draw switch left, not the one the frame began
	 * with.
	 */
	protected final void paint(Graphics g1)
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
			g1.setColor(0);
			g1.fillRect(0, 0, getWidth(), getHeight());
			g1.setColor(16777215);
			// While logoImage is null only the black screen shows. Anchor 3 (HCENTER|VCENTER) puts
			// the logo's center on the screen's center.
			if (logoImage != null)
			{
				g1.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
			}
			return;
		}

		// Re-entrance guard: a frame already in progress makes this call do nothing.
		if (dirty)
		{
			return;
		}
		dirty = true;
		screenGraphics = g1;
		g1.setFont(font);
		// Rebuilt from this frame's Graphics, so direct drawing never goes through an earlier
		// frame's context.
		directGraphics = DirectUtils.getDirectGraphics(screenGraphics);

		// 具体菜单项中箭头按钮生存时间控制
		for (int i = 0; i < buttonCount; i++)
		{
			// Only positive stamps count down, so a button whose stamp is already zero keeps
			// whatever flags other code gave it.
			if (frameStamps[i] > 0)
			{
				frameStamps[i]--;
				if (frameStamps[i] == 0)
				{
					arrowEnabled[i] = false;
					buttonEnabled[i] = false;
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
			Util.drawString(screenGraphics, "按5键继续", (176 - font.stringWidth("按5键继续")) / 2,
					(220 - font.getHeight()) / 2, 20);
			// On resume the redraw and pending-action flags make the current screen repaint its
			// backgrounds in full. Music is updated, and input.clear() is called before the early
			// return.
			if (input.isPressed(32) || input.isPressed(262144))
			{
				continuePrompt = false;
				needsRedraw = true;
				redrawNeeded = true;
				actionPending = true;
				confirmed = true;
				updateMusic();
				input.clear();
			}
			// This early return must still null screenGraphics and reset dirty; otherwise every
			// later paint would stop at the guard.
			screenGraphics = null;
			dirty = false;
			return;
		}

		l1: switch (menuState)
		{
		case 0:
		{
			Game self = this;
			// Both logos are loaded on the first logo frame only and kept until the sequence ends.
			if (frameImages == null)
			{
				self.frameImages = new Image[2];
				self.frameImages[0] = Util.loadImage("/logoa.png");
				self.frameImages[1] = Util.loadImage("/logob.png");
			}
			// Example with a divisor of 10: ticks 0 to 9 show logoa, ticks 10 to 19 show logob,
			// and tick 20 gives 2. That frees both images, moves to the music question (state 35)
			// and resets the timer.
			if (self.logoTimer / self.logoDivisor == 2)
			{
				self.frameImages = null;
				System.gc();
				menuState = 35;
				self.logoTimer = 0;
				break;
			}
			int frame = self.logoTimer / self.logoDivisor;
			screenGraphics.setColor(16777215);
			// White backdrop. Each logo is centered by halving the spare width and height with a
			// shift.
			screenGraphics.fillRect(0, 0, 176, 220);
			screenGraphics.drawImage(self.frameImages[self.logoTimer / self.logoDivisor],
					(176 - self.frameImages[self.logoTimer / self.logoDivisor].getWidth()) >> 1,
					(220 - self.frameImages[self.logoTimer / self.logoDivisor].getHeight()) >> 1, 20);
			self.logoTimer++;
			break;
		}
		case 1:
		{
			Game self = this;
			// The loading picture is drawn on every frame of this sequence; the inner switch runs
			// a block only when loadProgress matches it.
			drawLoading();

			// Each block sets loadProgress to two below the next block's number, and the +1 at the
			// end adds one, so one idle frame separates blocks. Example: block 1 sets 38, which
			// becomes 39; the next frame matches nothing and becomes 40; then block 40 runs. Block
			// 100 sets 0, leaving the counter at 1 for the next load.
			switch (self.loadProgress)
			{
			case 1:
				// The loading flag is set before updateMusic here and cleared before it in block
				// 100, so music is updated at both ends of the load.
				self.isLoadingScreen = true;
				self.updateMusic();
				self.actors = new CommandList();
				mapDescriptions = Util.readLines("/script/map_des.txt");

				// The scene object is created and map cp01 loaded at 176 by 220 before any save
				// data is read. The static UI images shared with other code are loaded here too.
				gameData = new MapScene(self);
				mapPath = "/map/cp01.j11";
				gameData.load(mapPath, 176, 220);

				arrowCursor = new Sprite(new GameContext("/UI/arrow.j10"));
				mapShadowImage = Util.loadImage("/UI/shadow_map.png");
				uiSheet = Util.loadImage("/UI/ui_2.png");
				self.softMenuImage = Util.loadImage("/UI/s_menu.png");

				self.loadProgress = 38;
				break;
			case 40:
			{
				Game second = self;
				// Garbage collection runs before and after the data tables are read, so that
				// memory freed by earlier steps is collected around the largest allocations.
				System.gc();
				medicineTable = new ScriptTable("medicien");
				itemTable = new Deck("equipment");
				skillTable = new ScriptData("skill");
				heroData = Util.readShorts("/script/hero");
				heroDescriptions = Util.readLines("/script/hero_des.txt");
				headDescriptions = Util.readLines("/script/head_des.txt");
				bpTable = Util.readShortTable("/script/bp.txt");
				expTable = Util.readInts("/script/exp");
				System.gc();
				bagList = new CommandList(3);
				second.actionList = new CommandList(3);
				allTabs = new CommandList();
				bonusList = new CommandList();
				second.currentList = new CommandList();
				// dialogActive here means a save slot was chosen. selectedRow is the zero-based
				// slot, while progressManager.loadSlot is given selectedRow + 1.
				if (self.dialogActive)
				{
					try
					{
						if (false)
						{
							throw (IOException) null;
						}
						// loadRecord fills actionList. Its first entry becomes the player, whose
						// sprite animation becomes the animator.
						self.loadRecord(self.selectedRow);
						Game third = self;
						self.player = (BattleContext) third.actionList.get(0);
						third.animator = third.player.spriteAnim;
						third.actorList = new CommandList();
						self.loadProgressCheck();
						progressManager.loadSlot(self.selectedRow + 1);
						self.dialogActive = false;
						// Backdates playStart so play time carries on from the slot. With 60000 ms
						// saved, playStart lands one minute before now.
						playStart = System.currentTimeMillis() - slotPlayTimes[self.selectedRow];
						// The pause-menu entry codes depend on difficulty: hard mode adds entry 8
						// between entries 4 and 6. The key handling of state 16 acts on these
						// codes.
						if (hardMode)
						{
							SoundPlayer.mainMenuItems = new byte[] { 2, 3, 4, 8, 6, 7 };
						}
						else
						{
							SoundPlayer.mainMenuItems = new byte[] { 2, 3, 4, 6, 7 };
						}
					}
					catch (IOException e)
					{
						IOException ex = e;
						e.printStackTrace();
					}
				}
				else
				{
					// A new game sets both the current and the previous level to startLevel. Block
					// 100 compares against startLevel to detect a new game.
					self.initNewGame();
					self.loadProgressCheck();
					self.currentLevel = startLevel;
					self.previousLevel = startLevel;
				}
				self.loadProgress = 98;
				break;
			}
			case 100:
				self.loadProgress = 0;
				inTransition = false;
				menuState = 10;
				// The last block opens the loaded level's scene, hands the screen to the map
				// (state 10) and releases the input lock.
				progressManager.loadScene(self.currentLevel);
				sceneActive = true;
				inputLocked = false;
				// A new game's scene gets five progress ticks at once, on top of the one every
				// frame gets after the draw switch.
				if (self.currentLevel.equals(startLevel)) // 新游戏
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
				self.isLoadingScreen = false;
				self.updateMusic();
				// Restores the saved tile position and transition flag only when both coordinates
				// were recorded, that is, neither is -1.
				if ((self.savedTileX != -1) && (self.savedTileY != -1))
				{
					self.player.targetX = self.savedTileX;
					self.player.targetY = self.savedTileY;
					inTransition = self.savedFlag;
				}
				break;
			default:
				break;
			}
			self.loadProgress += 1;
			break;
		}
		case 2:
		{
			Game second = this;
			// scrollX counts title frames; it drives both the background pan and the blinking
			// prompt.
			second.scrollX += 1;
			if (second.cacheImageD == null)
			{
				second.cacheImageD = Util.loadImage("/title/title_title.png");
			}
			// With dialogActive set, the title plays the frame animation from updateFrame until it
			// reports done. actionPending forces one full background draw first.
			if (second.dialogActive)
			{
				if (second.actionPending)
				{
					second.actionPending = false;
					second.drawTitleBackground();
				}
				if (second.updateFrame())
				{
					second.dialogActive = false;
				}
			}
			else
			{
				switch (second.titlePhase)
				{
				case 0:
					// Pans the background at half speed: the source x is scrollX / 2, clamped at
					// width - 176 so the 176-pixel window never runs past the image. A
					// 300-pixel-wide image stops at x 124 from frame 248 on.
					Util.drawRegion(screenGraphics, second.bgImage, 0, (220 - second.bgImage.getHeight()) / 2,
							second.scrollX / 2 < second.bgImage.getWidth() - 176 ? second.scrollX / 2
									: second.bgImage.getWidth() - 176,
							0, 176, second.bgImage.getHeight());
					second.drawTabBar(3);
					Util.drawImage(screenGraphics, second.cacheImageD, (176 - second.cacheImageD.getWidth()) / 2,
							(220 - second.cacheImageD.getHeight()) / 2);
					Util.drawImage(screenGraphics, second.cacheImageB, (176 - second.cacheImageB.getWidth()) / 2,
							(220 + second.cacheImageD.getHeight()) / 2 - second.cacheImageB.getHeight() - 6);
					// The prompt appears after 25 frames and then on 3 of every 5 frames (scrollX
					// % 5 of 2, 3 or 4), which makes it blink.
					if ((second.scrollX >= 25) && ((second.scrollX % 5) >= 2))
					{
						drawOutlinedText("按5键继续", 88,
								(220 + second.cacheImageD.getHeight()) / 2 + second.cacheImageB.getHeight() + 10, 65,
								3575733, 16777215);
					}
					break;
				case 1:
				{
					second.drawTitleBackground();
					// Draws a bar slideWidth wide, centered on x 88 and starting at slideY. It is
					// made of two lines, two light strips and a fill, with overlayImage as its
					// right end and the same image rotated 180 degrees as its left end.
					int top = second.slideY;
					int slideW = second.slideWidth;
					int rowY = top;
					int rowX = 88;
					Game other = second;
					int left = 88 - slideW / 2;
					screenGraphics.setClip(0, 0, 176, 220);
					screenGraphics.setColor(5786695);
					screenGraphics.drawLine(left + 3, rowY + 3, left + slideW - 6, rowY + 3);
					screenGraphics.drawLine(left + 3, rowY + other.overlayImage.getHeight() - 4, left + slideW - 6,
							rowY + other.overlayImage.getHeight() - 4);
					fillRect(left + 3, rowY + 4, slideW - 6, 3, 13680289);
					fillRect(left + 3, rowY + other.overlayImage.getHeight() - 7, slideW - 6, 3, 13680289);
					fillRect(left + 3, rowY + 7, slideW - 6, other.overlayImage.getHeight() - 14, 16711152);
					drawRotatedImage(other.overlayImage, 0, 0, other.overlayImage.getWidth(),
							other.overlayImage.getHeight(), left + slideW - other.overlayImage.getWidth(), rowY, 0);
					drawRotatedImage(other.overlayImage, 0, 0, other.overlayImage.getWidth(),
							other.overlayImage.getHeight(), left, rowY, 180);
					// Columns 2 and 3 of barFrames[barIndex] serve as the label's width and height
					// when centering. Until slideWidth exceeds the label width, it is set to that
					// width plus four end-image widths, so the label and arrows first show on the
					// next frame.
					if (second.slideWidth > second.barFrames[second.barIndex][2])
					{
						Util.drawFrame(screenGraphics, second.menuLabels, (176 - second.barFrames[second.barIndex][2]) / 2,
								second.slideY + (second.overlayImage.getHeight() - second.barFrames[second.barIndex][3])
										/ 2,
								second.barFrames[second.barIndex]);
						// The arrows sit 22 and 30 pixels outside the label and shift one pixel
						// outward on odd animTick values. After drawing, slideY moves by
						// slideOffsets, taking the next entry every two frames and wrapping at the
						// array's end.
						drawRotatedImage(second.arrowImage, 0, 0, second.arrowImage.getWidth(),
								second.arrowImage.getHeight(),
								(176 + second.barFrames[second.barIndex][2]) / 2 + 22 + second.animTick % 2,
								second.slideY + (second.overlayImage.getHeight() - second.arrowImage.getHeight()) / 2,
								0);
						drawRotatedImage(second.arrowImage, 0, 0, second.arrowImage.getWidth(),
								second.arrowImage.getHeight(),
								(176 - second.barFrames[second.barIndex][2]) / 2 - 30 - second.animTick % 2,
								second.slideY + (second.overlayImage.getHeight() - second.arrowImage.getHeight()) / 2,
								180);
						second.barTicks += 1;
						second.slideY += second.slideOffsets[second.barTicks / 2 % second.slideOffsets.length];
					}
					else
					{
						second.slideWidth = second.barFrames[second.barIndex][2] + 4 * second.overlayImage.getWidth();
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
			Game second = this;
			if (actionPending)
			{
				second.actionPending = false;
				second.drawTitleBackground();
			}
			// Help screen: two nested boxes, back and next buttons, and the helpTitle centered
			// within the first font line of the inner area.
			drawBox(22, 12, 132, 165, 42683, false);
			drawBox(24, 14, 128, 161, 11071991, true);
			second.drawBackButton(screenGraphics, 27, 182);
			second.drawNextButton(screenGraphics, 134, 182);
			drawCenteredText(88, 17 + font.getHeight() / 2, second.helpTitle, 3452617);
			TextBox box = textBox;
			int scroll = second.helpScroll;
			int topY = 17 + font.getHeight();
			int boxH = 145 - font.getHeight();
			int color = 3452617;
			int heightVal = boxH;
			int rowH = 122;
			int startY = topY;
			int startX = 30;
			int offset = scroll;
			TextBox localBox = box;
			// The text is clipped to the box and drawn higher by helpScroll lines, each one font
			// height plus 3 pixels tall.
			screenGraphics.setClip(30, startY, 122, heightVal);
			screenGraphics.setColor(color);
			localBox.draw(screenGraphics, 1, 30,
					startY - offset * (font.getHeight() + 3), 30, startY, 122, heightVal);
			int scrollVal = second.helpScroll;
			int lines = second.helpLines;
			int total = second.helpTotal;
			int barY = 17 + font.getHeight();
			int barH = 145 - font.getHeight();
			int trackColor = 11071991;
			int fillColor = 42683;
			int trackH = barH;
			int barW = 3;
			int barTop = barY;
			int barX = 144;
			int totalVal = total;
			int linesVal = lines;
			int scrollNow = scrollVal;
			// The track is always drawn; a thumb appears only when the text overflows. Example
			// with 20 lines, 8 visible and a 130-pixel track: at scroll 5 the thumb starts 32
			// pixels down and is 52 tall. At scroll 12, where 12 + 8 reaches the end, it fills the
			// remaining 52 pixels.
			drawStyledRect(144, barTop, 3, trackH, fillColor, 1);
			if (linesVal < totalVal)
			{
				if (scrollNow + linesVal >= totalVal)
				{
					drawStyledRect(144, barTop + scrollNow * trackH / totalVal, 3,
							trackH - scrollNow * trackH / totalVal, trackColor, 1);
				}
				else
				{
					drawStyledRect(144, barTop + scrollNow * trackH / totalVal, 3,
							linesVal * trackH / totalVal, trackColor, 1);
				}
			}
			// The clip is narrowed to cacheImageB's own rectangle at y 201 before it is drawn,
			// because the previous clip was the text box.
			screenGraphics.setClip(88 - second.cacheImageB.getWidth() / 2, 201, second.cacheImageB.getWidth(),
					second.cacheImageB.getHeight());
			drawRotatedImage(second.cacheImageB, 0, 0, second.cacheImageB.getWidth(),
					second.cacheImageB.getHeight(), 88 - second.cacheImageB.getWidth() / 2, 201, 0);
			// The first key set returns to the title. The second scrolls forward and wraps to the
			// top when the last page would pass the end. The third scrolls back and wraps from the
			// top to the last full page, helpTotal - helpLines. Scrolling does nothing when all
			// lines fit.
			if (input.isPressed(0x1020 | 0x40000 | 0x2000))
			{
				menuState = 2;
			}
			else if (input.isPressed(0x100 | 0x20000))
			{
				if (second.helpLines < second.helpTotal)
				{
					second.helpScroll += 1;
					if (second.helpScroll + second.helpLines > second.helpTotal)
					{
						second.helpScroll = 0;
					}
				}
			}
			else if (input.isPressed(16388))
			{
				if (second.helpLines < second.helpTotal)
				{
					second.helpScroll -= 1;
					if (second.helpScroll < 0)
					{
						second.helpScroll = second.helpTotal - second.helpLines;
					}
				}
			}
			break;
		}
		case 10:
		{
			Game second = this;
			// When menuCode is 6, gameOver is set, input is not locked and hints are on, the
			// message dialog opens by itself.
			if ((menuCode == 6) && gameOver && !inputLocked && second.hintsEnabled)
			{
				second.exitRequested = true;
				second.setScreen(menuState);
			}
			// While an exit dialog is requested, the dialog replaces the rest of this screen's
			// drawing and updating. The progress tick and key handling after the switch still run.
			if (second.exitRequested)
			{
				second.updateMessageDialog(menuCode);
				break;
			}
			// The map is drawn in full only when no chooser, script, dialog, exit request or
			// dialogHandler state 2 is active. During a script it is drawn only when redrawNeeded
			// asks.
			if (!second.chooserShown && !second.scriptRunning && !second.dialogActive && !second.exitRequested
					&& dialogHandler.state != 2)
			{
				gameData.updateCamera(second.player);
				gameData.draw(screenGraphics);
			}
			// A script's redraw request is used up here and passed on as needsRedraw, so the
			// panels repaint after the map.
			if (second.scriptRunning && second.redrawNeeded)
			{
				gameData.draw(screenGraphics);
				second.redrawNeeded = false;
				second.needsRedraw = true;
			}
			messageBox.update();
			drawBackdrop(gameData.tintEnabled);
			// Walk playback waits until messageBox is ready, then advances each moving actor one
			// trail step per frame.
			if (second.waitingForDialog)
			{
				if (!messageBox.isReady())
				{
					break;
				}
				for (int i = 0; i < second.actorList.size(); i++)
				{
					if (((Actor2) second.actorList.get(i)).moving)
					{
						// When an actor reaches its last pathSteps entry, its frame resets to 0,
						// it becomes the only selected actor, the wait ends, and controls stay
						// blocked for 4 frames. The trail lookup casts the actor to Npc, so moving
						// actors here must be Npc instances.
						if (((Actor2) second.actorList.get(i)).frame + 1 >= ((Actor2) second.actorList.get(i)).pathSteps.length)
						{
							((Actor2) second.actorList.get(i)).frame = 0;
							second.selectOnly(i);
							second.waitingForDialog = false;
							second.cooldown = 4;
						}
						else
						{
							((Actor2) second.actorList.get(i)).frame += 1;
							messageBox.showStep(((Npc) second.actorList.get(i)).trail[((Actor2) second.actorList.get(i)).frame]);
						}
					}
				}
			}
			// Shows drop results one message at a time. Each time messageBox.update reports true,
			// activeCount moves to the next entry of dropResults, which is shown and added with
			// addBonus. If activeCount is 0 with three results, entries 1 and 2 follow and then
			// eventPending clears.
			if (second.eventPending)
			{
				Game other = second;
				if (!second.eventPending || !messageBox.update())
				{
					break;
				}
				if (gameData.activeCount < gameData.dropResults.size() - 1)
				{
					gameData.activeCount += 1;
					int[] drop = (int[]) gameData.dropResults.get(gameData.activeCount);
					String suffix = "";
					// Quality 1 or 2 wraps the item name in <g> or <p> markers on both sides;
					// other qualities add no marker. The message reads 获得了 ("obtained"), the name,
					// ×, and the count.
					switch (itemTable.getQuality(drop[0]))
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
					messageBox.showMessage((("获得了" + suffix) + getLabel(drop[0])) + suffix + "×" + drop[1], 6, true);
					second.addBonus(drop[0], drop[1]);
					break;
				}
				other.eventPending = false;
				break;
			}
			if (second.chooserShown)
			{
				// While the chooser is shown, each frame waits on updateFrame, and the rest of the
				// screen runs only after it reports done.
				if (!second.updateFrame())
				{
					break;
				}
				second.chooserShown = false;
			}
			if (second.scriptRunning)
			{
				dialogHandler.step();
			}
			Game other = second;
			// idleTicks drops by one each frame, except when exitRequested is set at this point,
			// where the increment cancels the drop.
			second.idleTicks -= 1;
			if (other.exitRequested)
			{
				other.idleTicks += 1;
			}
			if (other.isHudDirty)
			{
				if (messageBox.update())
				{
					other.isHudDirty = false;
				}
			}
			second.updateTurnEnd();
			// The soft-key tabs in the two bottom corners are drawn only when no transition,
			// hidden HUD, trade, menu lock, script or cooldown is active and the level is not
			// /spa/hg03.spa. The left tab takes softMenuImage's strip at y 13, the right one the
			// strip at y 0, each 31 by 13.
			if (!keepTransition && !hideHud && (!second.currentLevel.equals("/spa/hg03.spa")) && !second.inTrade
					&& !menuLocked && !second.scriptRunning && second.cooldown <= 0)
			{
				Game third = second;
				Util.fillRoundShape(screenGraphics, 16773558, 0, 202, 48, 48, 18, true);
				drawHudTab(-15, 202, 65, 25);
				Util.drawRegion(screenGraphics, third.softMenuImage, 3, 206, 0, 13, 31, 13);
				Util.fillRoundShape(screenGraphics, 16773558, 128, 202, 50, 50, 18, true);
				drawHudTab(126, 202, 65, 25);
				Util.drawRegion(screenGraphics, third.softMenuImage, 140, 206, 0, 0, 31, 13);
			}
			// advancePhase runs on every frame that reaches the end of this screen, after the HUD.
			second.advancePhase();
			break;
		}
		case 11:
			handleMenuEvents();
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
				gameData.draw(screenGraphics);
				redrawNeeded = false;
			}
			if (!chooserShown && !dialogActive)
			{
				if (exitRequested)
				{
					updateMessageDialog(menuCode);
					break;
				}
				// pageStep paces the menu. Step 0 waits one frame. Step 1 draws the panel, with
				// the options inset by the border sizes in columns 2 and 3 of
				// panelFrames[frameIndex]. Step 2 closes the menu and returns to the map, leaving
				// the scene paused when nextSubMode is 6.
				switch (pageStep)
				{
				case 0:
					pageStep += 1;
					break;
				case 1:
					drawPanel((176 - dialogWidth) / 2, (220 - dialogHeight) / 2, dialogWidth, dialogHeight);
					drawOptionsPanel((176 - dialogWidth) / 2 + panelFrames[frameIndex][2],
						(220 - dialogHeight) / 2 + panelFrames[frameIndex][3],
						dialogWidth - 2 * panelFrames[frameIndex][2],
						dialogHeight - 2 * panelFrames[frameIndex][3]);
					break;
				case 2:
					pageStep = 0;
					backgroundImage2 = null;
					sceneActive = true;
					menuState = 10;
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
				// menu; when updateFrame reports done, both close.
				if (updateFrame())
				{
					chooserShown = false;
					dialogActive = false;
				}
				break;
			}
			break;
		case 17:
		{
			Game second = this;
			if (actionPending && second.confirmed)
			{
				gameData.draw(screenGraphics);
				second.actionPending = false;
			}
			// Panels are centered on the 176 by 220 screen, so a dialogWidth of 150 puts x at 13.
			// Content is inset 10 pixels and leaves room at the bottom for
			// panelFrames[boxIndex][3] plus 3.
			int x = (176 - dialogWidth) / 2;
			int y = (220 - dialogHeight) / 2;
			second.drawPanel(x, y, dialogWidth, dialogHeight);
			// listIndex is the absolute row: the scroll offset plus the row within the visible
			// page.
			second.listIndex = second.scrollBase + second.pendingAction;
			second.drawDetailPanel(x + 10, y + 10, dialogWidth - 20, dialogHeight - 20 - panelFrames[boxIndex][3] - 3);
			break;
		}
		case 18:
		{
			Game second = this;
			if (redrawNeeded)
			{
				gameData.draw(screenGraphics);
			}
			int x = (176 - dialogWidth) / 2;
			int y = (220 - dialogHeight) / 2;
			second.drawPanel(x, y, dialogWidth, dialogHeight);
			second.drawItemPanel(x + 10, y + 10, dialogWidth - 20, dialogHeight - 20 - panelFrames[boxIndex][3] - 3);
			break;
		}
		case 19:
		{
			Game second = this;
			if (redrawNeeded)
			{
				gameData.draw(screenGraphics);
				second.redrawNeeded = false;
			}
			if (second.exitRequested)
			{
				second.updateMessageDialog(menuCode);
				break;
			}
			// hasList follows isSelecting on every frame and decides, below, whether the panel
			// frame is repainted.
			if (second.isSelecting())
			{
				second.hasList = true;
			}
			else
			{
				second.hasList = false;
			}
			int scrollTargetVal = second.scrollTarget;
			CommandList list = second.currentList;
			int scrollCopy = scrollTargetVal;
			Game other = second;
			int x = (176 - dialogWidth) / 2;
			int y = (220 - dialogHeight) / 2;
			// With needsRedraw set, the frame is always repainted. Without it, the frame is
			// repainted only on tab 0 and only when no selection is active or the list is null or
			// empty; the list panel is always drawn.
			if (((other.tabIndex == 0) || other.needsRedraw) && (!other.hasList || (other.tabIndex != 0)
					|| (list == null) || (list.size() == 0) || other.needsRedraw))
			{
				other.drawPanel(x, y, dialogWidth, dialogHeight);
			}
			other.drawListPanel(x + 10, y + 10, dialogWidth - 20, dialogHeight - 20 - panelFrames[boxIndex][3] - 10,
					scrollCopy, list);
			break;
		}
		case 23:
		{
			Game second = this;
			if (actionPending)
			{
				second.actionPending = false;
				second.drawTitleBackground();
			}
			font.stringWidth("游戏音乐已开启");
			int rowH = 3 * font.getHeight() / 2;
			// Music setting screen: one row whose height is one and a half font lines, with the
			// label on the left and the current state in an inner box on the right.
			drawBox(13, (220 - rowH) / 2 - 15, 150, rowH, 42683, true);
			drawBox(92, ((220 - rowH) / 2) - 15 + 4, 67, rowH - 8, 11071991, false);
			drawOutlinedText("游戏音乐", 19, ((220 - rowH) / 2) - 15 + 6, 20, 3575733, 16777215);
			if (second.musicOn)
			{
				drawOutlinedText("已开启", 98, ((220 - rowH) / 2) - 15 + 6, 20, 3575733, 16777215);
			}
			else
			{
				drawOutlinedText("已关闭", 98, ((220 - rowH) / 2) - 15 + 6, 20, 3575733, 16777215);
			}
			second.drawBackButton(screenGraphics, 18, (220 - rowH) / 2 + rowH - 5);
			second.drawNextButton(screenGraphics, 143, (220 - rowH) / 2 + rowH - 5);
			// One key set flips the music flag and applies it at once; the other returns to the
			// title.
			if (input.isPressed(0x1020 | 0x40000))
			{
				second.musicOn = !second.musicOn;
				second.updateMusic();
			}
			else if (input.isPressed(8192))
			{
				menuState = 2;
			}
			break;
		}
		case 32:
			updateScene();
			break;
		case 33:
		{
			Game second = this;
			// Level-change loading. It uses the same counter pattern as the first load, with
			// blocks at 1, 10, 20, 40, 60 and 100, each followed by one idle frame.
			drawLoading();
			switch (second.loadProgress)
			{
			case 1:
				// With keepScene set, the loading flag and its music updates are skipped at both
				// ends.
				if (!second.keepScene)
				{
					second.isLoadingScreen = true;
					second.updateMusic();
				}
				second.loadProgress = 8;
				break;
			case 10:
				GameContext.reset();
				// A fresh actor list is shared with messageBox. Every party member in actionList
				// loses its facing and target, so nothing carries over from the old scene.
				second.actorList = new CommandList();
				messageBox.actorList = second.actorList;
				if (second.actionList != null)
				{
					for (int i = 0; i < second.actionList.size(); i++)
					{
						((Actor2) second.actionList.get(i)).facing = -1;
						((Actor2) second.actionList.get(i)).targetX = 0;
						((Actor2) second.actionList.get(i)).targetY = 0;
					}
				}
				second.actors = new CommandList();
				System.gc();
				second.loadProgress = 18;
				break;
			case 20:
				// Message bubbles are rebuilt for messageBox.slotCount slots at the current font
				// height, and the sprite renderer is released before a new one replaces it.
				TextBox.reset();
				for (int i = 0; i < messageBox.slotCount; i++)
				{
					messageBox.bubbles[i] = new TextBox(font.getHeight());
				}
				second.assets.release();
				second.assets = null;
				second.assets = new SpriteRenderer(second);
				second.loadProgress = 38;
				break;
			case 40:
				// The scene is cleared before the new map's title and data are built from mapPath;
				// map descriptions are reloaded for this step.
				gameData.clear();
				mapDescriptions = Util.readLines("/script/map_des.txt");
				MapScene.mapTitle = gameData.loadTitle(mapPath);
				gameData.mapData = gameData.createMapData();
				second.loadProgress = 58;
				break;
			case 60:
				// A level named map loads the world-map images. A second copy of map_city is built
				// through PngResource with replaceColors given colour 0 and 3159892, and kept as
				// mapCityTintImage; the loader is dropped right after. Any other level opens its
				// scene instead.
				if (second.currentLevel.equals("map"))
				{
					Game other = second;
					second.mapCityImage = Util.loadImage("/UI/map_city.png");
					other.mapBackground = Util.loadImage("/UI/map_bg.png");
					other.mapEventImage = Util.loadImage("/UI/map_event.png");
					other.mapNameImage = Util.loadImage("/UI/map_name.png");
					other.mapUiImage = Util.loadImage("/UI/map_ui.png");
					uiSheet = Util.loadImage("/UI/ui_2.png");
					(imageLoader = new PngResource("/UI/map_city.png", (byte) 1)).replaceColors(new int[] { 0 }, 3159892);
					other.mapCityTintImage = imageLoader.toImage();
					imageLoader = null;
					messageBox.resetMessages();
				}
				else
				{
					progressManager.loadScene(second.currentLevel);
				}
				second.loadProgress = 98;
				break;
			case 100:
				second.loadProgress = 0;
				// Both kinds start a transition in the last block. The world map moves to state 42
				// and starts its animation; a normal level returns to the map screen with three
				// extra progress ticks.
				second.beginTransition(0, 0, 1, false);
				if (second.currentLevel.equals("map"))
				{
					second.nextSubMode = 7;
					menuState = 42;
					second.startAnimation();
				}
				else
				{
					second.nextSubMode = 1;
					second.inTrade = false;
					menuState = 10;
					progressManager.tick();
					progressManager.tick();
					progressManager.tick();
					mapDescriptions = null;
					System.gc();
				}
				if (!second.keepScene)
				{
					second.isLoadingScreen = false;
					second.updateMusic();
				}
				break;
			default:
				break;
			}
			second.loadProgress += 1;
			break;
		}
		case 34:
		{
			Game second = this;
			drawLoading();
			// Return to the title. Block 1 sets 24, so block 25 runs on the very next frame, then
			// 50, then 100, with no idle frames between. Resources are unloaded before the title
			// images load.
			switch (second.loadProgress)
			{
			case 1:
				second.loadProgress = 24;
				break;
			case 25:
				second.unloadResources();
				second.loadProgress = 49;
				break;
			case 50:
				second.loadTitleImages();
				second.loadProgress = 99;
				break;
			case 100:
				second.loadProgress = 0;
				menuState = 2;
				break;
			default:
				break;
			}
			second.loadProgress += 1;
			break;
		}
		case 35:
		{
			Game second = this;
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
				second.musicOn = true;
				menuState = 2;
				second.loadTitleImages();
				second.updateMusic();
			}
			else if (input.isPressed(8192))
			{
				second.musicOn = false;
				menuState = 2;
				second.loadTitleImages();
			}
			break;
		}
		case 36:
		{
			Game second = this;
			int charW = font.stringWidth("单") + 2;
			// Centers four characters with a one-character gap between each. A 14-pixel charW
			// gives (176 - 56 - 42) / 2 = 39, and the characters land at 39, 67, 95 and 123, each
			// 2 × charW apart.
			int startX = ((176 - charW * "游戏失败".length()) - ((charW) * ("游戏失败".length() - 1))) / 2;
			switch (second.endStep)
			{
			case 0:
				// Step 0 loads the end script and dialog and hands the screen to state 32. The
				// labeled break skips the increment, so endStep stays at 1.
				scriptRunner.load("/gut/end.gut");
				dialogHandler.loadDialog("/gut/end.dlg");
				menuState = 32;
				second.endStep = 1;
				break l1;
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
				menuState = 2;
				second.loadTitleImages();
				second.endStep = 0;
				break l1;
			default:
				break;
			}
			second.endStep++;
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

		// Progress advances once per frame only while a scene is active and input is not locked.
		// It runs after drawing and before this frame's keys.
		if ((progressManager != null) && sceneActive && !inputLocked)
		{
			progressManager.tick();
		}
		// Input handling for the current state
		Game self = this;
		switch (menuState)
		{
		case 2:
			self.handleMenuInput();
			break;
		case 10:
		{
			Game other = self;
			// The cooldown counts down even while the conditions below block the controls.
			if (self.cooldown > 0)
			{
				other.cooldown -= 1;
			}
			// Controls respond only when no animation, chooser, walk, script, exit dialog, trade
			// or menu lock is active and the cooldown has run out.
			if ((!other.animating && !other.chooserShown && !other.waitingForDialog && !other.scriptRunning
					&& !other.exitRequested && !other.inTrade && !menuLocked && (other.cooldown <= 0)))
			{
				other.updateControls();
				// The key masks are tested in order, so one press triggers at most one action.
				// Both menus set inputLocked, which also stops the progress tick while they are
				// open.
				if (input.isPressed(262176))
				{
					other.handleActions();
				}
				else if (input.isPressed(4096))
				{
					menuState = 16;
					other.selectedIndex = 0;
					inputLocked = true;
					backgroundImage2 = Util.loadImage("/UI/ui_1.png");
				}
				else if (input.isPressed(8192))
				{
					menuState = 15;
					other.selectedIndex = 0;
					inputLocked = true;
					backgroundImage2 = Util.loadImage("/UI/ui_1.png");
					Game third = other;
					// The three-entry menu loads the face images, ui_3 and the player's animator.
					// The cancel branch of state 15 releases these images.
					faceBigImage = Util.loadImage("/face/image.png");
					faceMiniImage = Util.loadImage("/face/face_mini.png");
					third.backgroundImage = Util.loadImage("/UI/ui_3.png");
					third.animator = third.player.spriteAnim;
				}
				else if (other.interactNearby())
				{
					other.nextSubMode = 2;
					other.beginTransition(0, 0, 0, false);
				}
			}
			break;
		}
		case 15:
		{
			Game other = self;
			// The selection wraps over three entries: below 0 goes to 2, and above 2 goes to 0.
			if (input.isPressed(16388))
			{
				other.selectedIndex --;
				if (other.selectedIndex < 0)
				{
					other.selectedIndex = 2;
				}
			}
			else if (input.isPressed(131328))
			{
				other.selectedIndex ++;
				if (other.selectedIndex > 2)
				{
					other.selectedIndex = 0;
				}
			}
			else if (input.isPressed(0x1020 | 0x40000))
			{
				switch (other.selectedIndex)
				{
				case 0:
					other.selectedRow = 0;
					menuState = 17;
					other.animator = other.player.spriteAnim;
					break;
				case 1:
					menuState = 18;
					other.scrollBase = 0;
					other.listIndex = 0;
					other.pendingAction = 0;
					other.selectedRow = 0;
					bagList.cursor = 0;
					other.cursorSave = 0;
					// The description box is set up only when the first bag entry has item slots.
					// The TextBox is created once and reused, laid out to dialogWidth - 10 pixels.
					if ((((BattleContext) bagList.get(0)).itemSlots != null)
							&& (((BattleContext) bagList.get(0)).itemSlots.size() != 0))
					{
						if (textBox == null)
						{
							textBox = new TextBox(font.getHeight());
						}
						textBox.setText(skillTable.getDescription(((int[]) ((BattleContext) bagList.get(0)).itemSlots.get(0))[0]));
						textBox.layout(font, 1, dialogWidth - 10, 50);
					}
					break;
				case 2:
					menuState = 19;
					other.currentList = allTabs;
					faceMiniImage = Util.loadImage("/face/face_mini.png");
					other.listFrameImage = Util.loadImage("/UI/ui_4.png");
					other.scrollIndex = 0;
					other.selectedRow = 0;
					other.currentList.cursor = 0;
					break;
				default:
					break;
				}
				// updateSelection runs after every confirm, whichever entry was chosen.
				other.updateSelection();
			}
			else if (input.isPressed(8192))
			{
				other.selectedIndex = 0;
				other.backgroundImage = null;
				faceBigImage = null;
				faceMiniImage = null;
				SpriteRenderer.portrait = null;
				inputLocked = false;
				menuState = 10;
				backgroundImage2 = null;
			}
			break;
		}
		case 16:
		{
			Game other = self;
			// Keys are read only on step 1, while the panel is shown, and never while an exit
			// dialog is up.
			if (!self.exitRequested && (other.pageStep == 1))
			{
				if (input.isPressed(16388))
				{
					other.selectedIndex --;
					if (other.selectedIndex < 0)
					{
						other.selectedIndex = SoundPlayer.mainMenuItems.length - 1;
					}
				}
				else if (input.isPressed(0x100 | 0x20000))
				{
					other.selectedIndex ++;
					if (other.selectedIndex >= SoundPlayer.mainMenuItems.length)
					{
						other.selectedIndex = 0;
					}
				}
				else if (input.isPressed(0x1020 | 0x40000))
				{
					// The entry's byte value, not its position, picks the action, so one handler
					// serves both the normal and the hard-mode lists. Codes 0, 1, 2, 3, 4, 8 and 9
					// open the exit dialog with menuCode 9, 10, 2, 3, 1, 5 and 4 unless isLocked
					// blocks them. Codes 2, 3 and 4 also need 10 to be unlocked.
					markDestroyed(0);
					if (SoundPlayer.mainMenuItems[other.selectedIndex] == 0)
					{
						if (!isLocked(9))
						{
							other.exitRequested = true;
							menuCode = 9;
							other.setScreen(menuState);
						}
					}
					else if (SoundPlayer.mainMenuItems[other.selectedIndex] == 1)
					{
						if (!isLocked(10))
						{
							other.exitRequested = true;
							menuCode = 10;
							other.setScreen(menuState);
						}
					}
					else if (SoundPlayer.mainMenuItems[other.selectedIndex] == 2)
					{
						if (!isLocked(2) && !isLocked(10))
						{
							other.exitRequested = true;
							menuCode = 2;
							other.setScreen(menuState);
						}
					}
					else if (SoundPlayer.mainMenuItems[other.selectedIndex] == 3)
					{
						if (!isLocked(3) && !isLocked(10))
						{
							other.exitRequested = true;
							menuCode = 3;
							other.setScreen(menuState);
						}
					}
					else if (SoundPlayer.mainMenuItems[other.selectedIndex] == 4)
					{
						if (!isLocked(1) && !isLocked(10))
						{
							other.exitRequested = true;
							menuCode = 1;
							other.setScreen(menuState);
						}
						else
						{
							// When code 4 is blocked, the chooser opens on row 0 in its place.
							other.selectedRow = 0;
							other.loadImages();
							other.chooserShown = true;
							other.nextSubMode = -1;
						}
					}
					else if (SoundPlayer.mainMenuItems[other.selectedIndex] == 6)
					{
						other.musicOn = !other.musicOn;
						other.updateMusic();
					}
					else if (SoundPlayer.mainMenuItems[other.selectedIndex] == 5)
					{
						// Code 5 opens the slot dialog instead of the chooser and pauses the
						// scene.
						other.selectedRow = 0;
						other.loadImages();
						other.chooserShown = false;
						other.dialogActive = true;
						loadingFlag = false;
						sceneActive = false;
					}
					else if (SoundPlayer.mainMenuItems[other.selectedIndex] == 8)
					{
						if (!isLocked(5))
						{
							other.exitRequested = true;
							menuCode = 5;
							other.setScreen(menuState);
						}
					}
					else if (SoundPlayer.mainMenuItems[other.selectedIndex] == 7)
					{
						// Code 7 leaves through a transition with nextSubMode 6. pageStep 2 makes
						// the next draw pass return to state 10 with the scene left paused.
						other.nextSubMode = 6;
						other.beginTransition(0, 0, 0, false);
						other.pageStep = 2;
						inputLocked = false;
						sceneActive = false;
					}
					else if (SoundPlayer.mainMenuItems[other.selectedIndex] == 9)
					{
						other.exitRequested = true;
						menuCode = 4;
						other.setScreen(menuState);
					}
				}
				else if (input.isPressed(8192))
				{
					// Cancel closes through pageStep 2 with no follow-up mode, and releases the
					// input lock.
					cancelMenu(0);
					other.pageStep = 2;
					inputLocked = false;
					other.nextSubMode = -1;
				}
			}
			break;
		}
		case 17:
			self.handleMainInput();
			break;
		case 18:
			self.handleListInput();
			break;
		case 19:
			self.handleSelectInput();
			break;
		case 42:
			self.handleInput2();
			break;
		default:
			break;
		}

		// Covers the message panel's area when it asks for it
		if ((messageBox != null) && messageBox.clearBanner)
		{
			fillRect(messageBox.bannerLeft, messageBox.bannerTop, messageBox.bannerWidth, messageBox.bannerHeight, 0);
		}
		// Ends the frame: the Graphics is no longer usable, and the next paint may run.
		screenGraphics = null;
		dirty = false;
	}

}
