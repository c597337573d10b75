/*
 * Switches a J2ME canvas game between its map scene and battles, and draws some of its menus. Each
 * of the two loaders does one stage per call, drawing the loading screen every time. Going into a
 * battle, the stages free the map, load the enemy and hero script data, build both fighter lists
 * and hand them to animationRenderer. Coming back, the stages reload the map, its actors and its
 * UI images. Map walking moves the player in 6- or 2-pixel steps after collision probes. Most
 * state is static and shared (gameData, party, the script tables, mg, FONT), and each loader nulls
 * out what the next phase no longer needs.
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
import unnamed.Enemy;
import unnamed.GameContext;
import unnamed.KeyInput;
import unnamed.MapScene;
import unnamed.Npc;
import unnamed.ProgressManager;
import unnamed.ScenePanel;
import unnamed.ScriptData;
import unnamed.ScriptTable;
import unnamed.Sprite;
import unnamed.SpriteRenderer;
import unnamed.TextBox;
import unnamed.Util;

/**
 * The canvas that owns game state, loading stages, map movement and menu drawing; the many static
 * fields are shared with other classes through Game's class name.
 */
public final class Game extends Canvas implements Runnable {
    public static boolean gameActive;
    public static boolean globalFlag;
    public static boolean screenFlag;
    public static int[] valueTable;
    public static int[] auxTable;
    private boolean waitFlag;
    private boolean readyFlag;
    private long lastTime;
    public static Graphics mg;
    public static Font FONT;
    private static String currentText;
    private static String pendingText;
    public int itemBarIndex;
    private int menuCount;
    public int menuOffset;
    public int menuState;
    private Image[] images;
    public Image menuBg;
    public static Image buttonImage;
    public static Image menuLabelImage;
    private Image panelImage;
    private Image smallMenuImage;
    public int counter;
    private Image loadingImage;
    private int[] intBuffer;
    private short[][] shortGrid;
    public boolean[] flags;
    private static short[][] buttonRects;
    private static int menuFrame;
    public static int SCROLL_ARROW_FRAME;
    public static Image uiImage;
    public static int pageIndex;
    public static Sprite arrowSprite;
    public static Image shadowMapImage;
    private static int[] titleMenuItems;
    public static short[][] frameTable;
    private boolean animFlag;
    private static boolean[] rightButtonState;
    private static boolean[] leftButtonState;
    public static short[] recoveryItemList;
    public static short[] enemyData;
    private static String[][] monsterTable;
    public static int[][] tableData;
    private static String[] descTexts;
    public static String[] mapDescriptions;
    public static String[] heroDescriptions;
    public static String[] enemyDescriptions;
    private static String[] headDescriptions;
    private CommandList heroPool;
    private CommandList battleEnemies;
    public CommandList mapActors;
    public CommandList mapNpcs;
    public short[] bossData;
    public String bossImagePath;
    public String bossDescription;
    private Sprite cursorSprite;
    public static CommandList party;
    public static ScriptTable medicineTable;
    public static Deck equipmentDeck;
    public static ScriptData skillData;
    public BattleContext player;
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
    public static MapScene gameData;
    public static String mapPath;
    public static KeyInput keyInput;
    public static TextBox textBox;
    private static boolean IS_SAVED1;
    public static ProgressManager progressManager;
    public static ScenePanel scenePanel;
    public static int GAME_STATUS;
    private static int stepCount;
    /**
     * The current stage of whichever loader is running; each case jumps to two below the next
     * case, and the trailing increment plus one idle call land on that next case.
     */
    private byte loadStep;
    private static int timerValue;
    private Image tileImage;
    private boolean isSettingsOpen;
    private boolean SCREEN_CHANGED;
    private String mapMusic;
    private int frameCounter;
    public boolean IS_SAVED;
    public int loadingMode;
    private Image battleUiImage;
    public SpriteRenderer animationRenderer;
    private boolean IS_LOAD_GAME;
    public boolean IS_LOAD_GAME1;
    /**
     * fixedHeroIds and fixedEnemyIds, when non-null, make the battle use exactly these ids instead
     * of the party order and random encounters.
     */
    private int[] fixedHeroIds;
    private int[] fixedEnemyIds;
    private CommandList battleHeroes;
    /**
     * Set during map loading when the player was found among mapActors, so the player is not added
     * to the map a second time.
     */
    private boolean IS_RETURN_STATION;
    private boolean IS_LEVEL_UP;
    private int moveTimer;
    private int messageTimer;
    private boolean showMessage;
    /**
     * Counts scene loads; its parity gates the status-20 check in runSceneLoadStep, so that check
     * can pass only on loads where the count is even.
     */
    private int IS_BAG_LOCKED;
    public static int pendingEvent;

    /**
     * Direction codes are 0 for +Y, 1 for -X, 2 for +X and 3 for -Y, and every call uses up one
     * tick of moveTimer. A free 6-pixel path is tried first, then a 2-pixel one. If both fail and
     * something blocks within 6 pixels, canTurn may allow a 2-pixel sidestep, which sets state 16.
     * Otherwise the player only turns to face the direction.
     */
    private void moveInDirection(int direction) {
        moveTimer--;
        player.direction = direction;
        boolean alltStarted = false;
        // The step size in pixels; it stays 6 unless only the 2-pixel probe succeeds.
        int cstationary = 6;

        // 先检查能否移动6像素
        if (gameData.canMove(player, 6, player.direction, 12, 5)) {
            alltStarted = true;
        }
        // 不能则检查能否移动2像素
        else if (gameData.canMove(player, 2, player.direction, 12, 5)) {
            alltStarted = true;
            cstationary = 2;
        }

        if (alltStarted) {
            switch (direction) {
                case 0:
                    player.pixelY += cstationary;
                    break;
                case 1:
                    player.pixelX -= cstationary;
                    break;
                case 2:
                    player.pixelX += cstationary;
                    break;
                case 3:
                    player.pixelY -= cstationary;
                    break;
                default:
                    break;
            }
            // State 1 with the action restarted at frame 0 plays the walk animation for a step
            // that succeeded.
            player.setState(1);
            player.sprite.setAction(player.animSeq, (byte) 0);
        } else {
            int alltState;
            // A positive result from findBlockingObject identifies what stands within 6 pixels,
            // and canTurn then checks that object for a 2-pixel move.
            if ((alltState = gameData.findBlockingObject(player, player.direction, 6)) > 0) {
                if (gameData.canTurn(player, alltState, 2)) {
                    switch (direction) {
                        case 0:
                            player.pixelY += 2;
                            break;
                        case 1:
                            player.pixelX -= 2;
                            break;
                        case 2:
                            player.pixelX += 2;
                            break;
                        case 3:
                            player.pixelY -= 2;
                            break;
                        default:
                            break;
                    }
                    // State 16 marks the sidestep, as opposed to the ordinary state 1 walk.
                    player.setState(16);
                } else {
                    // When nothing can be stepped around, setFacing only turns the player and the
                    // position is left unchanged.
                    gameData.setFacing(player, 4, direction);
                    player.setState(1);
                }
            } else {
                gameData.setFacing(player, 4, direction);
                player.setState(1);
            }
        }
    }

    /**
     * Converts pixel coordinates to 16-pixel tile coordinates by integer division, so pixelX 40
     * and pixelY 70 check tile (2, 4).
     */
    public final boolean canPlayerStand() {
        return gameData.isWalkable(player.pixelX / 16, player.pixelY / 16);
    }

    /**
     * Builds a battle one stage per call: 1 starts the screen change, 10 frees map data, 20 loads
     * the enemy tables, 40 builds the enemy list, 60 the hero list, 80 the battle UI, and 100
     * starts the fight. Example: case 1 sets loadStep to 8, the trailing increment makes it 9, the
     * next call falls to default and makes it 10. Case 100 resets to 0, which the increment turns
     * into 1, ready for the next load.
     */
    private void runLoadStep() {
        drawLoading();
        switch (loadStep) {
            case 1:
                SCREEN_CHANGED = true;
                updateMusic();
                loadStep = 8;
                break;
            case 10:
                // Map images and sprites are released before the enemy tables load, which lowers
                // peak memory.
                unloadResources();
                /* 释放相关数据和资源 */
                scenePanel.leftPortrait = null;
                scenePanel.rightPortrait = null;
                loadStep = 18;
                medicineTable = null;
                equipmentDeck = null;
                skillData = null;
                recoveryItemList = null;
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
                loadStep = 38;
                break;
            case 40: {
                // 如果携带怪物ID数据不为空
                if (fixedEnemyIds != null) {
                    battleEnemies = new CommandList();
                    // 加载怪物
                    for (int index = 0; index < fixedEnemyIds.length; index++) {
                        Enemy monster = new Enemy(fixedEnemyIds[index]);
                        // Monster id 3004 needs an extra animation, which is loaded into
                        // animationRenderer.specialAnimation.
                        if (monster.id == 3004) {
                            animationRenderer.specialAnimation = new GameContext("/" + "enemy" +
                                    "/mon_long." + "j10");
                        }
                        battleEnemies.add(monster);
                    }
                    // 首个怪物为3006时读取2100的数据
                    if (fixedEnemyIds[0] == 3006) {
                        // Copies the record whose id is 2100 into bossData. The scan does not stop
                        // at a match, so if two records share that id the later one wins.
                        for (int index2 = 0; index2 < enemyData.length / Enemy.THRESHOLD; index2++) {
                            if (enemyData[index2 * Enemy.THRESHOLD] == 2100) {
                                bossData = new short[Enemy.THRESHOLD];
                                for (int index3 = 0; index3 < Enemy.THRESHOLD; index3++) {
                                    bossData[index3] = enemyData[index2 * Enemy.THRESHOLD + index3];
                                }
                            }
                        }

                        // 图集路径
                        bossImagePath = new StringBuffer().append("/").append("enemy")
                                .append("/").append(lookupName(2100, 3)).append(".").append("j10").toString();

                        // enemyDescriptions is read in groups of three lines with the id first,
                        // and the second line of the group is taken as the description.
                        for (int index4 = 0; index4 < enemyDescriptions.length / 3; index4++) {
                            if (Integer.parseInt(enemyDescriptions[index4 * 3]) == 2100) {
                                bossDescription = enemyDescriptions[index4 * 3 + 1];
                            }
                        }
                    }
                }
                // 携带怪物ID数据为空
                else {
                    // 登场敌人数量
                    int rlevel = 1;
                    int rate = Util.random(0, 100);
                    // A special encounter fields one enemy more than the party size, capped at 4.
                    if (specialEncounter) {
                        if (party.size() == 1) {
                            rlevel = 2;
                        } else if (party.size() == 2) {
                            rlevel = 3;
                        } else if (party.size() >= 3) {
                            rlevel = 4;
                        }
                    } else {
                        // 队伍人数 == 1
                        if (party.size() == 1) {
                            if (rate <= oneHeroRate) {
                                rlevel = 1;
                            } else if (rate <= oneHeroRate + oneHeroExtraRate) {
                                rlevel = 2;
                            }
                        }
                        // 队伍人数 == 2
                        else if (party.size() == 2) {
                            if (rate <= twoHeroRate) {
                                rlevel = 2;
                            } else if (rate <= twoHeroRate + twoHeroExtraRate) {
                                rlevel = 3;
                            } else if (rate <= twoHeroRate + twoHeroExtraRate) {
                                rlevel = 4;
                            }
                        }
                        // 队伍人数 > 2
                        else {
                            // With three or more heroes, only a roll of exactly 0 gives 2. After
                            // that the thresholds are threeHeroRate for 3 and the sum of both
                            // three-hero rates for 4.
                            if (rate <= 0) {
                                rlevel = 2;
                            } else if (rate <= 0 + threeHeroRate) {
                                rlevel = 3;
                            } else if (rate <= 0 + threeHeroRate + threeHeroExtraRate) {
                                rlevel = 4;
                            }
                        }
                    }

                    // 灌输怪物数据
                    buildMonsterList(mapPath.substring(5,
                            mapPath.length() - 4), specialEncounter, rlevel);
                }

                // The enemy tables are freed only after the list is built, because
                // buildMonsterList and isSpecialMonster read them.
                enemyData = null;
                monsterTable = null;
                enemyDescriptions = null;
                System.gc();
                loadStep = 58;
                break;
            }
            case 60: {
                // "medicien" is passed to ScriptTable exactly as spelled here.
                medicineTable = new ScriptTable("medicien");
                // 加载各种数据
                heroDescriptions = Util.loadLines("/script/hero_des.txt");
                headDescriptions = Util.loadLines("/script/head_des.txt");

                if (recoveryItemList == null) {
                    recoveryItemList = Util.loadShorts("/script/" + "hero");
                }
                battleHeroes = new CommandList();

                // 默认队员为1008
                if (fixedHeroIds != null && fixedHeroIds[0] == 1008) {
                    // 队员实例
                    BattleContext actor = new BattleContext(1008, 0, 0, 0);
                    actor.init();
                    actor.loadAnimation(3);
                    battleHeroes.add(actor);
                }
                // 存在其他默认队员
                else if (fixedHeroIds != null) {
                    // Heroes are looked up in heroPool by heroId, in the order of fixedHeroIds; an
                    // id with no match in the pool adds nothing.
                    for (int index = 0; index < fixedHeroIds.length; index++) {
                        // 查找队员实例
                        for (int index2 = 0; index2 < heroPool.size(); index2++) {
                            if (((BattleContext) heroPool.get(index2)).heroId == fixedHeroIds[index]) {
                                battleHeroes.add((BattleContext) heroPool.get(index2));
                                ((BattleContext) battleHeroes.get(index)).loadAnimation(3);
                            }
                        }
                    }
                }
                // 不存在默认队员
                else {
                    // 队伍成员加入战斗列表
                    if (party.size() > 2) {
                        battleHeroes.add(party.get(1));
                        battleHeroes.add(party.get(0));
                        battleHeroes.add(party.get(2));
                    } else {
                        for (int index3 = 0; index3 < party.size(); index3++) {
                            battleHeroes.add(party.get(index3));
                        }
                    }
                    // Animation set 3 is the battle form; the map loader uses set 2 for the same
                    // actors.
                    for (int index4 = 0; index4 < battleHeroes.size(); index4++) {
                        BattleContext actor2 = (BattleContext) battleHeroes.get(index4);
                        actor2.loadAnimation(3);
                    }
                }

                // The hero table is loaded here only if it is null and is released again once the
                // heroes are set up.
                recoveryItemList = null;
                loadStep = 78;
                break;
            }
            case 80:
                // The battle UI image and a new TextBox sized to FONT's line height are created
                // here; the map loader drops textBox again.
                battleUiImage = Util.loadImage(MapScene.uiImagePath);
                textBox = new TextBox(FONT.getHeight(), 0);
                mapDescriptions = null;
                loadStep = 99;
                break;
            case 100:
                loadStep = 0;
                animationRenderer.loadGame = IS_LOAD_GAME;
                animationRenderer.loadGameAlt = IS_LOAD_GAME1;
                // The renderer receives the lists, and the local references are cleared right
                // after so only the renderer keeps them.
                animationRenderer.startBattle(battleUiImage, battleHeroes, battleEnemies);
                battleEnemies = null;
                battleHeroes = null;
                System.gc();
                // Equipment and skill data load after the renderer starts, each followed by a
                // collection, which keeps them out of memory while the fighter lists are built.
                equipmentDeck = new Deck("equipment");// 装备
                skillData = new ScriptData("skill");// 技能
                System.gc();

                GAME_STATUS = 11;
                // Resetting the keys after GAME_STATUS changes means no key left over from loading
                // acts in the new status.
                keyInput.reset(); // 清空键码
                // Loading modes 2, 3 and 4 loop musicPaths[1], and mode 4 also turns on the panel
                // face; every other mode keeps the current music.
                switch (loadingMode) {
                    case 2:
                        playMusic(API.musicPaths[1], true);
                        break;
                    case 3:
                        playMusic(API.musicPaths[1], true);
                        break;
                    case 4:
                        playMusic(API.musicPaths[1], true);
                        scenePanel.faceVisible = true;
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
        loadStep++;
    }

    /**
     * Returns from battle to the map with the same stage spacing as runLoadStep: 1 starts the
     * screen change, 10 clears battle data and posts status messages, 30 loads the map and its UI
     * images, 60 places actors and NPCs, and 100 hands control back to the map.
     */
    private void runSceneLoadStep() {
        drawLoading();
        switch (loadStep) {
            case 1:
                SCREEN_CHANGED = true;
                updateMusic();
                // textBox belongs to the battle phase and is created again by runLoadStep's case
                // 80.
                textBox = null;
                loadStep = 8;
                break;
            case 10: {
                enemyDescriptions = null;
                battleUiImage = null;
                tableData = null;
                descTexts = null;
                GameContext.clearCache();
                // 队员状态为2时提示中毒
                CommandList infoList = new CommandList();
                for (int index = 0; index < party.size(); index++) {
                    if (((Actor2) party.get(index)).statusKind == 2) { // 状态：中毒
                        infoList.add(new StringBuffer().append(((BattleContext) party.get(index)).name)
                                .append("中毒了！").toString());
                    }
                    // A member with status 20 raises pendingEvent 6 only when lock 6 is not set,
                    // the load count is even and IS_SAVED is true.
                    if (((BattleContext) party.get(index)).status == 20 &&
                            !isLocked(6) && IS_BAG_LOCKED % 2 == 0 && IS_SAVED) {
                        pendingEvent = 6;
                        IS_SAVED1 = true;
                    }
                }
                // The count goes up once per load, after the loop, so every member in the same
                // load sees the same parity.
                IS_BAG_LOCKED++;
                // The number image is loaded only when there are messages to show; messageTimer 3
                // and showMessage keep them on screen.
                if (infoList.size() > 0) {
                    animationRenderer.numberImage = Util.loadImage("/ui_num." + "png");
                    IS_LEVEL_UP = true;
                    messageTimer = 3;
                    showMessage = true;
                    scenePanel.showLines(infoList, 10, 0);
                }
                // The reward goes into updateGold only when the battle did not come from a loaded
                // game.
                if (!animationRenderer.loadGame) {
                    updateGold(-1, animationRenderer.rewardValue);
                }
                // Both load flags are cleared so the next battle starts without them unless they
                // are set again.
                IS_LOAD_GAME = false;
                IS_LOAD_GAME1 = false;
                bossData = null;
                bossImagePath = null;
                bossDescription = null;
                System.gc();
                loadStep = 28;
                break;
            }
            case 30:
                if (mapDescriptions == null) {
                    mapDescriptions = Util.loadLines("/script/" + "map_des.txt");
                }
                // 加载地图元素
                gameData.loadMap(mapPath, 176, 220);
                arrowSprite = new Sprite(new GameContext("/" + "UI" + "/arrow." + "j10"));
                shadowMapImage = Util.loadImage("/" + "UI" + "/shadow_map." + "png");
                uiImage = Util.loadImage("/" + "UI" + "/ui_2." + "png");
                smallMenuImage = Util.loadImage("/" + "UI" + "/s_menu." + "png");
                // 释放内存
                mapDescriptions = null;
                loadStep = 58;
                break;
            case 60:
                if (recoveryItemList == null) {
                    recoveryItemList = Util.loadShorts("/script/" + "hero");
                }
                // 角色和怪物加入地图
                gameData.renderList = new CommandList();
                for (int index = 0; index < mapActors.size(); index++) {
                    // Ids from 1001 to 1999 are treated as BattleContext walkers and every other
                    // id as an Npc, so each list entry must really be of the class its id range
                    // implies or the cast fails.
                    if (((Actor2) mapActors.get(index)).id >= 1001 && ((Actor2) mapActors.get(index)).id <= 1999) {
                        // 加载地图中角色形象
                        ((BattleContext) mapActors.get(index)).loadAnimation(2);
                        // 加入地图渲染器
                        gameData.addWalker((BattleContext) mapActors.get(index));
                        // Finding the player's heroId in the list means the player is already on
                        // the map.
                        if (((BattleContext) mapActors.get(index)).heroId == player.heroId) {
                            IS_RETURN_STATION = true;
                        }
                        // 设置状态
                        ((BattleContext) mapActors.get(index)).setState(
                                ((BattleContext) mapActors.get(index)).stateId);
                        ((BattleContext) mapActors.get(index)).sprite.setAnimation(
                                ((BattleContext) mapActors.get(index)).animSeq, 0,
                                ((BattleContext) mapActors.get(index)).startFrame);
                    } else {
                        // 加载地图中其他形象
                        ((Npc) mapActors.get(index)).loadSprite();
                        // 加入地图渲染器
                        gameData.addProjectile((Npc) mapActors.get(index));
                        // loadSprite may leave sprite null; state and animation are restored only
                        // when a sprite exists.
                        if (((Npc) mapActors.get(index)).sprite != null) {
                            // 设置状态
                            ((Npc) mapActors.get(index)).setState(
                                    ((Npc) mapActors.get(index)).stateId);
                            ((Npc) mapActors.get(index)).sprite.setAnimation(
                                    ((Npc) mapActors.get(index)).animSeq, 0,
                                    ((Npc) mapActors.get(index)).startFrame);
                        }
                    }
                }

                // 主角不在列表中时单独加入地图
                if (!IS_RETURN_STATION) {
                    player.loadAnimation(2);
                    gameData.addWalker(player);
                }
                // Cleared so the next scene load starts its search again.
                IS_RETURN_STATION = false;

                // 导入sprite文件
                for (int index2 = 0; index2 < mapNpcs.size(); index2++) {
                    ((Npc) mapNpcs.get(index2)).loadSprite();
                    gameData.addProjectile((Npc) mapNpcs.get(index2));
                }
                loadStep = 98;
                break;
            case 100:
                // A saved game switches straight to status 10, and otherwise setScreen(32) is
                // called.
                if (IS_SAVED) {
                    GAME_STATUS = 10;
                } else {
                    setScreen(32);
                }
                progressManager.refresh();
                loadStep = 0;
                initView(0, 0, 1, false);
                SCREEN_CHANGED = false;
                playMusic(mapMusic, true);
                updateMusic();
                loadingMode = 1;
                break;
            default:
                break;
        }
        loadStep++;
    }

    // 释放图片资源
    private void unloadResources() {
        // Dropping these references lets the System.gc() at the end reclaim the images;
        // runSceneLoadStep loads the map UI images again in case 30.
        menuBg = null;
        buttonImage = null;
        uiImage = null;
        arrowSprite = null;
        shadowMapImage = null;
        smallMenuImage = null;
        gameData.releaseResources();
        // 释放动画
        for (int index = 0; index < mapActors.size(); index++) {
            ((Actor2) mapActors.get(index)).sprite = null;
        }
        // 释放动画
        for (int index = 0; index < mapNpcs.size(); index++) {
            ((Actor2) mapNpcs.get(index)).sprite = null;
        }
        player.sprite = null;
        cursorSprite = null;
        GameContext.clearCache();
        System.gc();
    }

    /**
     * Fills battleEnemies with rlevel random monsters taken from the monsterTable row whose first
     * column equals section, then reorders the list.
     */
    private void buildMonsterList(String section, boolean hasP, int rlevel) {
        int count = rlevel; // 剩余需生成的怪物数量

        battleEnemies = new CommandList();
        int regIndex = 0; // 游戏怪物配置文件（mons.txt）项目索引值
        // 查找游戏怪物配置文件（mons.txt）项目id
        for (int index2 = 0; index2 < monsterTable.length; index2++) {
            if (section.equals(monsterTable[index2][0])) {
                regIndex = index2;
            }
        }

        // 如果需要，则先生成一个特殊怪物实例
        if (hasP) {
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
        for (int index2 = 0; index2 < count; index2++) {
            int index;
            do {
                // The other monsters are redrawn until they are not special, so the row needs at
                // least one such id when count is above 0.
                index = Util.random(1, monsterTable[regIndex].length - 1);
            } while (isSpecialMonster(Integer.parseInt(monsterTable[regIndex][index])));

            Enemy monster = new Enemy(Integer.parseInt(monsterTable[regIndex][index]));
            battleEnemies.add(monster);
        }

        // moveTargets is indexed by list size minus one and covers sizes 1 to 4, the range rlevel
        // takes.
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
        for (int index2 = 0; index2 < last; index2++) {
            // 如果是能逃跑的怪物，则与尾部怪对换
            if (((Enemy) battleEnemies.get(index2)).canEscape) {
                battleEnemies.swap(index2, last);
                last--;
            }
        }

        // The monster at last is then swapped with each target for the list size. Four enemies
        // with last 3: swap(3, 3) does nothing, and swap(3, 0) turns [E0, E1, E2, E3] into [E3,
        // E1, E2, E0].
        for (int index2 = 0; index2 < moveTargets[battleEnemies.size() - 1].length; index2++) {
            battleEnemies.swap(last, moveTargets[battleEnemies.size() - 1][index2]);
        }
    }

    /**
     * Finds the first enemyData record with id mid and reports whether its type field at
     * Enemy.TYPE_INDEX is 2. Unknown ids give false, and enemyData must already be loaded.
     */
    private static boolean isSpecialMonster(int mid) {
        for (int index = 0; index < enemyData.length / Enemy.THRESHOLD; index++) {
            if (enemyData[index * Enemy.THRESHOLD] == mid) {
                // 类型为2时返回真
                if (enemyData[index * Enemy.THRESHOLD + Enemy.TYPE_INDEX] == 2) {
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
     * 160 gives inner 154, LabelW 616/7 = 88 and W 462/7 = 66. Rows are barHeight + 1 apart, and
     * the row at itemBarIndex gets the 0x5BBAD4 fill.
     */
    private void drawOptionsPanel(int x, int y, int w, int h) {
        int barHeight;
        int LabelW;
        int W;

        // The dark rectangle is drawn one pixel down and right, then the light one on top, so the
        // dark one shows as an edge.
        drawStyledRect(x + 1, y + 1, w,
                h - buttonRects[SCROLL_ARROW_FRAME][3], 0x692216, 1);

        drawStyledRect(x, y, w, h - buttonRects[SCROLL_ARROW_FRAME][3],
                0xFFF5A6, 1);

        LabelW = ((w - 2 * 2 - 2) << 2) / 7;
        W = (w - 2 * 2 - 2) * 3 / 7;
        barHeight = FONT.getHeight() + 5;

        for (int index = 0; index < API.itemTypes.length; index++) {
            if (index == itemBarIndex) {
                fillRect(x + 2 + 2, y + 2 + 2 + index * (barHeight + 1) + 2, LabelW - 2 * 2,
                        barHeight - 2 * 2, 0x5BBAD4);
            } else {
                fillRect(x + 2 + 2, y + 2 + 2 + index * (barHeight + 1) + 2, LabelW - 2 * 2,
                        barHeight - 2 * 2, 0xFFC56B);
            }

            drawHeaderBar(x + 2, y + 2 + 2 + index * (barHeight + 1), LabelW, barHeight);
            if (API.itemTypes[index] == 0 || API.itemTypes[index] == 1) {
                // For item types 0 and 1 the two colours change places every 4 frames of
                // frameCounter, and since the text is drawn in the first colour it blinks.
                if (frameCounter % 8 >= 4) {
                    drawStyledText(
                            x + 2 + LabelW / 2,
                            y + 2 + 2 + index * (barHeight + 1) + barHeight / 2,
                            API.menuLabels[API.itemTypes[index]],
                            2, 0xF0EE3E, 0xF92525);
                } else {
                    drawStyledText(
                            x + 2 + LabelW / 2,
                            y + 2 + 2 + index * (barHeight + 1) + barHeight / 2,
                            API.menuLabels[API.itemTypes[index]],
                            2, 0xF92525, 0xF0EE3E);
                }
            } else {
                drawText(
                        x + 2 + LabelW / 2,
                        y + 2 + 2 + index * (barHeight + 1) + barHeight / 2,
                        API.menuLabels[API.itemTypes[index]], 2);
            }

            String status = null;

            // Each item type shows the state of a different isLocked flag, type 6 shows
            // isSettingsOpen, and types with no case get no status box.
            switch (API.itemTypes[index]) {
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
                    if (isSettingsOpen) {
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
                drawStyledRect(x + w - 2 - W, y + 2 + 2 + index * (barHeight + 1) + 2,
                        W, barHeight - 2 * 2, 0xFFC56B, 1);
                drawText(x + w - 2 - W / 2,
                        y + 2 + 2 + index * (barHeight + 1) + barHeight / 2, status, 2);
            }
        }

        // The left button sits at the panel's left edge and the right one ends at its right edge;
        // the state arrays choose each button's pressed look.
        drawButton(mg, x, y + h - buttonRects[SCROLL_ARROW_FRAME][3] + 2,
                API.secondaryColor, leftButtonState[0]);
        drawButton(mg, x + w - buttonRects[SCROLL_ARROW_FRAME][2], y + h -
                buttonRects[SCROLL_ARROW_FRAME][3] + 2,
                API.highlightColor, rightButtonState[0]);
    }

    /**
     * Centers str on (x, y) using FONT metrics and draws it one pixel down and right. Example: a
     * 20-pixel-wide string at x 88 starts at 78 + 1.
     */
    private static void drawCenteredText(int x, int y, String str, int color) {
        int centerX = x - FONT.stringWidth(str) / 2;
        int centerY = y - FONT.getHeight() / 2;

        mg.setColor(color);
        Util.drawString(mg, str, centerX + 1, centerY + 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Styles 1 and 2 both draw the text centred in C1, and any other style draws nothing.
     */
    private void drawStyledText(int x, int y, String str, int style, int C1, int C2) {
        switch (style) {
            case 1:
                drawCenteredText(x, y, str, C1);
                break;
            case 2:
                drawCenteredText(x, y, str, C1);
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
        gameData.draw(mg);
        for (int index = 0; index < titleMenuItems.length; index++) {
            // Each button is a left cap, a label and a right cap. x centers them on the 176-pixel
            // width, using buttonRects[0][2] as the label width.
            int x = (176 - buttonRects[0][2] - 2 * buttonRects[menuFrame][2]) / 2;
            // Stacks the buttons down the 220-pixel height with 2-pixel gaps; (index - 1 << 1)
            // parses as (index - 1) << 1. Example: 4 buttons 20 pixels high give base 67, so index
            // 0 is at y 65 and index 1 at y 87.
            int y = (220 - titleMenuItems.length * buttonRects[menuFrame][3] - (titleMenuItems.length - 1 << 1)) / 2
                    + (index * buttonRects[menuFrame][3] + (index - 1 << 1));
            boolean selected = itemBarIndex == index;
            // Item 3 always uses the highlighted caps around menuLabelImage, centred vertically,
            // whether or not it is selected.
            if (index == 3) {
                Util.drawRegion(mg, buttonImage, x, y, buttonRects[menuFrame + 2]);
                Util.drawImage(mg, menuLabelImage, x + buttonRects[menuFrame + 2][2],
                        y + (buttonRects[menuFrame + 2][3] - menuLabelImage.getHeight()) / 2);
                Util.drawRegion(mg, buttonImage, x + buttonRects[menuFrame + 2][2] + menuLabelImage.getWidth(), y,
                        buttonRects[menuFrame + 1 + 2]);
            } else if (selected) {
                Util.drawRegion(mg, buttonImage, x, y, buttonRects[menuFrame + 2]);
                Util.drawRegion(mg, buttonImage, x + buttonRects[menuFrame + 2][2],
                        y + (buttonRects[menuFrame + 2][3] - buttonRects[index + 3][3]) / 2, buttonRects[index + 3]);
                Util.drawRegion(mg, buttonImage, x + buttonRects[menuFrame + 2][2] + buttonRects[index + 3][2], y,
                        buttonRects[menuFrame + 1 + 2]);
            } else {
                Util.drawRegion(mg, buttonImage, x, y, buttonRects[menuFrame]);
                Util.drawRegion(mg, buttonImage, x + buttonRects[menuFrame][2],
                        y + (buttonRects[menuFrame][3] - buttonRects[index][3]) / 2, buttonRects[index]);
                Util.drawRegion(mg, buttonImage, x + buttonRects[menuFrame][2] + buttonRects[index][2], y,
                        buttonRects[menuFrame + 1]);
            }
        }
    }
}
