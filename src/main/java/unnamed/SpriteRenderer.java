/*
 * Runs one turn-based battle between a party of heroes and up to four enemies, both advancing its
 * logic and drawing each frame. init builds Hero and BattleUnit actors from the supplied data,
 * places them in formation slots, rolls gold and drops and loads the sprites. update then steps a
 * state machine keyed on turnCount (intro wipe, action phase, scripted phase, results, escape,
 * turn starts, confused pass), and paint sorts and draws every actor and effect, the hero cards
 * and the top message bar. Actions run one frame per call through dispatchAction or
 * dispatchEnemyAction, whose routines spawn Effect objects, find them again by targetIndex, kind,
 * phase and skill id, and resolve hits through calcDamage. Public scripting calls drive auto-play
 * through awaitedCommand, and release frees the battle's resources.
 */
package unnamed;

import dream.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is per instance, but effects, actionMenu, messageQueue, several icon images and
 * counters are static, so every instance shares them; init replaces the static lists at the start
 * of each battle.
 */
public final class SpriteRenderer {

    /**
     * The logical screen is 176 by 220 pixels; clip resets, the panel layout in paint and the
     * off-screen limits of projectiles are all derived from these two values.
     */
    private static int screenWidth = 176;
    private static int screenHeight = 220;

    /**
     * Set to true by every public scripting call. While true, hits use the scripted rank through
     * refreshActor instead of calcDamage, loot is skipped and gold zeroed, MP costs are skipped in
     * several routines, and the input handlers accept only the preset choiceIndex.
     */
    public boolean autoPlay = false;
    /**
     * Read only by useItem, where it refuses item 22 in the same way autoPlay does.
     */
    public boolean storyBattle = false;

    /**
     * Evaluated when the renderer is constructed, so Game.font must already exist then; menu rows
     * are spaced by this value and list text is centred with it.
     */
    private int lineHeight = Game.font.getHeight() + 4;

    /**
     * Item table copied from Game.medicineTable in init; it supplies item names, target counts,
     * cured statuses and the effect entries that updateSkillCast applies.
     */
    private ScriptTable medicineTable;

    /**
     * update returns at once while this is set. init clears it, and startBattle and the escape
     * state set it, so once either has run the instance does nothing until init runs again.
     */
    public static boolean inBattle;
    /**
     * Set only at the end of the drop pages, after the items have been granted; the escape state
     * clears it.
     */
    public static boolean battleWon;
    /**
     * Set when item 22 or skill 34 completes in updateSkillCast, and reset by init.
     */
    public static boolean escaped;

    /**
     * State of the update machine: 0 opening wipe, 1 action phase, 2 scripted phase, 3 results, 4
     * escape, 5 player-turn start, 6 enemy-turn start, 7 finish, 8 confused pass. paint also reads
     * it to choose the cursor icons and the menu bar layout.
     */
    public int turnCount;

    /**
     * In turnCount 1, true lets the selected hero take input and false lets the selected enemy
     * act; the player-turn start sets it and the enemy-turn start clears it.
     */
    private boolean playerTurn = true;
    /**
     * Set by init for a formation of three enemies with id 3003; the enemy-turn start then
     * re-rolls their hitPoints bonuses every round.
     */
    private boolean ambushed;
    /**
     * Enables the id 3005 damage rule in calcDamage and the extra skill 32 casts of enemies 3005
     * and 3006.
     */
    private boolean summonBattle;
    /**
     * Set for battles led by enemy 3004; the first enemy action then switches to skill 33, and the
     * flag is cleared after that one use.
     */
    private boolean openingSkillPending;

    public Animation fightBg;

    private int cursorIndex;

    /**
     * Hero actors in formation order; selected is the hero taking input or acting, and heroes
     * whose battleState becomes 11 are removed at the start of every update.
     */
    private CommandList heroes;
    /**
     * Enemy actors; selected is the acting enemy during the enemy side's turn and the cursor when
     * heroes pick a single target.
     */
    private CommandList enemyList;
    /**
     * Every actor and effect to draw. paint insertion-sorts it by depth each frame and first
     * removes entries with battleState 11, so a marked effect stops being drawn on the next frame.
     */
    private static CommandList effects;
    /**
     * Labels shown in the top bar when no timed message is pending; nearly every input change
     * clears it, and the handlers rebuild their hint when it is empty.
     */
    public static CommandList actionMenu;
    /**
     * Timed top messages; while it is non-empty it replaces actionMenu in the bar, only its head
     * is drawn, and messageTimer drops the head every 12 painted frames.
     */
    private static CommandList messageQueue;

    /**
     * Drawn once per frame at arenaTop, below all actors.
     */
    private Image backgroundImage;
    private Image faceImage;
    /**
     * Buff icon sheet used by the three static icon helpers, which can therefore run without an
     * instance.
     */
    private static Image buffIcons;
    /**
     * Ailment icon sheet read by drawUnit with statusIconRects, indexed by ailment minus one.
     */
    public static Image statusIcons;

    // 状态图标在图片中的区域
    private static short[][] statusIconRects = { { 60, 0, 15, 15 }, { 0, 0, 15, 15 }, { 45, 0, 15, 15 }, { 30, 0, 15, 15 },
            { 15, 0, 15, 15 } };

    public static Image shadowImage;
    public boolean finished;
    private Image overlayImage;

    /**
     * Arena layout: the fight area is 176 by 125 pixels starting at y 30, and formationTop is the
     * upper edge of the unit rows, so the slot tables below spread units between y 65 and
     * arenaBottom.
     */
    private int arenaWidth = 176;
    private int arenaHeight = 125;
    private int arenaLeft = 0;
    /**
     * Height of the top bar; paint grows it by 31 per frame on the results screen until it reaches
     * arenaBottom, and release sets it back to arenaTop.
     */
    private int menuBarHeight = 30;
    private int arenaTop = 30;
    /**
     * Computed once from the initial values, 30 + 125 = 155; later changes to arenaTop do not move
     * it.
     */
    private int arenaBottom = arenaTop + arenaHeight;
    private int formationTop = 65;

    private Image commandSheet;
    /**
     * Ten {x, y, w, h} cells of commandSheet: rows 0 to 4 are the 35 by 31 highlighted tiles and
     * rows 5 to 9 the 17 by 17 plain tiles, one pair per arm of the command cross.
     */
    private short[][] commandRects = { { 0, 0, 35, 31 }, { 0, 32, 35, 31 }, { 36, 32, 35, 31 }, { 36, 0, 35, 31 },
            { 0, 64, 35, 31 }, { 18, 96, 17, 17 }, { 36, 82, 17, 17 }, { 0, 96, 17, 17 }, { 36, 64, 17, 17 },
            { 54, 64, 17, 17 } };
    /**
     * Digit sheet for the floating numbers of drawNumber style 1, with glyph rows at source y 0,
     * 11 and 22.
     */
    public Image numberSheet;

    /**
     * Effects created by this instance. Skill routines search it by targetIndex, kind, phase and
     * frameCount (the skill id); markEffect sets battleState 11 on a match, and removeDeadUnits in
     * updateEffects drops those entries.
     */
    private CommandList actorList;

    /**
     * hitAnim and bleedEffect load the same file as separate Animation objects; hitAnim plays on
     * damage hits and bleedEffect on projectile impacts.
     */
    private Animation hitAnim;
    private Animation auxEffect;
    /**
     * effectSprite is played by item and healing casts, castEffect by announceCast, and statusAnim
     * by spawnStatusEffect.
     */
    private Animation effectSprite;
    private Animation statusAnim;
    private Animation castEffect;
    private Animation bleedEffect;

    /**
     * The last enemy built by spawnEnemy.
     */
    private Enemy summonEnemy;

    /**
     * Stats, sprite path and name used to build summoned enemies; init copies them from the first
     * enemy of the 2099/3005/2099 formation, and spawnEnemy refreshes them from game only for
     * caster 3006.
     */
    private short[] summonStats;
    private String summonSpritePath;
    private String summonName;

    /**
     * Static tick count: update adds one per logic tick and phase changes reset it to 0, so the
     * waits in the turn-start and results states count from the last change.
     */
    public static long frameCounter;

    /**
     * Graphics of the current paint call; drawCard draws its highlight lines on this field rather
     * than on its parameter, so it depends on paint having stored it first.
     */
    private Graphics gfx;

    /**
     * Sum of each enemy's random gold, rolled in init and scaled down by the level gap; release
     * zeroes it for auto-play battles.
     */
    public int goldReward;

    /**
     * Merged drops as {itemId, quantity} arrays, one entry per item id. On the results screen
     * selected is the paging cursor that also decides when the items are granted.
     */
    private CommandList dropTable;

    // 己方单位坐标
    private int[][] heroSlots = { { arenaWidth * 5 / 6 - 5, (formationTop + arenaBottom >> 1) + 10 },
            { arenaWidth * 5 / 6 - 5, formationTop + (arenaBottom - formationTop) / 3 + 7, arenaWidth * 6 / 7 + 5,
                    formationTop + (arenaBottom - formationTop) * 3 / 4 + 10 },
            { arenaWidth * 5 / 6 - 5, formationTop + (arenaBottom - formationTop) / 4 + 13, arenaWidth * 7 / 8 + 2,
                    (formationTop + arenaBottom >> 1) + 13, arenaWidth * 5 / 6 - 5,
                    formationTop + (arenaBottom - formationTop) * 7 / 8 } };

    // 敌方单位坐标
    private int[][] monsterSlots = { { arenaWidth / 5 + 5, (formationTop + arenaBottom >> 1) + 10 },
            { arenaWidth / 5 + 4, formationTop + (arenaBottom - formationTop) / 3 + 13, arenaWidth / 5 + 10,
                    formationTop + (arenaBottom - formationTop) * 3 / 4 + 13 },
            { arenaWidth / 5 + 10, formationTop + (arenaBottom - formationTop) / 4 + 13, arenaWidth / 5 - 8,
                    (formationTop + arenaBottom >> 1) + 10, arenaWidth / 5 + 10,
                    formationTop + (arenaBottom - formationTop) * 7 / 8 + 5 },
            { arenaWidth / 6 + 20, formationTop + (arenaBottom - formationTop) / 4 + 13, arenaWidth / 6 - 8,
                    formationTop + arenaBottom >> 1, arenaWidth / 6 + 20, (formationTop + arenaBottom >> 1) + 20,
                    arenaWidth / 6 - 5, formationTop + (arenaBottom - formationTop) * 7 / 8 },
            { arenaWidth / 6 - 8, formationTop + (arenaBottom - formationTop) / 4 + 13, arenaWidth / 6 + 24,
                    (formationTop + arenaBottom >> 1) - 4, arenaWidth / 6 + 14, (formationTop + arenaBottom >> 1) + 24,
                    arenaWidth / 6 - 5, formationTop + (arenaBottom - formationTop) * 7 / 8 } };

    /**
     * Owner used for screen changes, menus, the opening wipe and the boss summon data.
     */
    private Game game;

    /**
     * Names of the first four enemies, captured in init before any enemy is removed.
     */
    private String[] enemyNames;

    /**
     * cursorX is the stage counter of hero skill 5 and is also reset by spawnEnemy when a summon
     * ends.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Current menu or input mode: 0 command cross, 1 enemy target choice, 2 hero target choice, 3
     * choice made, 4 item list, 5 hero selection, 6 skill list. update picks the input handler by
     * it and paint picks the overlay.
     */
    private int actionMode = 5;

    /**
     * In handleCommandMenu this is true while the command cross is open; a confirm clears it, then
     * the next calls reset frame and run the chosen command, which sets it true again.
     */
    private boolean visible = true;
    /**
     * Set when entry 34 is chosen from the skill list; updateSkillCast then skips the item count
     * and shows the escape text box, and Back in the hero target menu returns to the skill list.
     */
    private boolean fleeing;

    /**
     * Vertical lift of hovered units; drawing, icons and target positions subtract it from the
     * unit's y.
     */
    public static int heightOffset = 35;

    private CommandList commandList;

    /**
     * volleyStage runs the three stages of hero skill 24, shotStage the two stages of skill 15,
     * animStep the stages of enemy skill 21, and stageStartFrame is the caster frame when the
     * current skill 21 stage began.
     */
    private int stepCounter;
    private int volleyStage;
    private int shotStage;
    private int animStep;
    private int stageStartFrame;

    private static boolean autoBattle;
    private static boolean forceAutoBattle;

    /**
     * Both are zeroed by endTurn, resetPosition and reset, and by the game-over path in update.
     */
    public static int battleTicks;
    public static int comboCount;

    private boolean switchPending;
	/**
	 * Animation that enemy skill 33 swaps onto its caster near the end of its cast effect; it is
	 * public and is not assigned here, so it must be set from outside before that skill runs.
	 */
	public Animation background;
	private Image backgroundImage2;
	private static Image buffImage;
	/**
	 * Reset by release.
	 */
	private int readyCount = 0;
	/**
	 * General UI sheet: panel and card corners come from fixed offsets in it, and drawNumber
	 * styles 0 and 2 cut digits from it through Game.layoutTable.
	 */
	public Image uiSheet;
	/**
	 * Sprite of the current action, replaced by loadSprite when each action sets up; most effects
	 * of that action play it.
	 */
	private Animation attackSprite;
	/**
	 * Painted-frame countdown for the head of messageQueue; addLabel restarts it at 12 whenever a
	 * top message is queued.
	 */
	private int messageTimer;
	/**
	 * Form countdown of hero 1003: updateDefend sets it to 4, each hero-side pass of
	 * updateStatusEffects lowers it, and at 0 the form ends; -1 marks the form as reverted so
	 * update's check runs once.
	 */
	private int bossEventState;
	/**
	 * Set by reset and cleared by endTurn, so the routines that call reset do so at most once per
	 * action.
	 */
	private static boolean battleOver;
	public boolean ai = false;
	/**
	 * Gray copy of the command sheet built by openMenu; in auto-play the highlighted tile uses it
	 * while it is not the scripted choice.
	 */
	private Image highlightImage;
	private short[] frameData;
	/**
	 * Current particle set: entry 0 is the emitter {x, y, width, height, variant, shape} and each
	 * later entry one particle; paint advances them while a kind -19 effect is drawn.
	 */
	private CommandList particles;
	private int lastDamage;
	private int topIconIndex;
	private boolean disturbance;
    private CommandList vars;
    private int attackTime;
	/**
	 * 0 means no scripted request is pending; the isX queries compare it against 1, 2 and 3.
	 */
	private int awaitedCommand;
	public static Image iconSheet;
	/**
	 * When every hero is down and this is set, the party is revived in place instead of opening
	 * menu 0.
	 */
	public boolean rewardPending;
	/**
	 * Page of the results screen: 1 experience, 2 gold and drops, 3 and 4 upgrade descriptions.
	 */
	private int resultStep;
	/**
	 * Static latch paired with battleOver; resetList clears it and updateMeleeAttack sets it after
	 * its own reset call.
	 */
	private static boolean resetFired;
	/**
	 * Set by selectUnit and useItemOn to tell the scripted phase whether the acting unit is in
	 * heroes or in enemyList.
	 */
	private boolean scriptedActorIsHero;
    /**
     * Wrapper of the particle animation; paint draws particles only while it and particles are
     * both non-null.
     */
    private Sprite particleSprite;
    private int remaining = 0;
    private boolean toggled;

	private ScriptTable scriptTable;


	private int elapsed = 0;

    /**
     * 添加效果
     */
    private int addEffect(Animation sprite, int startX, int startY, int x, int y, boolean relative, boolean looping, int mode, int timer, int driftX, int driftY,
            int mover, int targetIndex, int skillId, int kind, int phase) {
        // Returns the effect's position in actorList. targetIndex is stored in effect.targetIndex
        // and skillId in effect.frameCount, which are the fields markEffect and findEffect match
        // on.
        Effect effect;
        // Kind -20 is a plain rectangle with no sprite: paint fills it using posX and posY as its
        // corner and driftX and driftY as width and height, fading by elapsed over frameIndex, so
        // those drift fields hold a size and paint excludes this kind from drifting.
        if (kind == -20) {
            effect = new Effect(x, y);
            effect.relative = relative;
            effect.drifts = true;
            effect.rendered = true;
            effect.looping = looping;
            effect.kind = kind;
            effect.timer = timer;
            effect.targetIndex = targetIndex;
            effect.phase = phase;
            effect.driftX = driftX;
            effect.driftY = driftY;
            effect.step = 0;
            effect.frameCount = skillId;
            // startX and startY are stored only for relative effects; the constructor position (x,
            // y) is what paint draws and sorts by.
            if (relative) {
                effect.startX = startX;
                effect.startY = startY;
            }
            // The effect goes into both lists: actorList for matching by the skill routines and
            // the static effects list for drawing. The returned index is its position in
            // actorList.
            actorList.add(effect);
            effects.add(effect);
            return actorList.indexOf(effect);
        }
        effect = new Effect(sprite, x, y, (byte) 0);
        effect.relative = relative;
        effect.drifts = true;
        effect.rendered = true;
        effect.looping = looping;
        effect.kind = kind;
        // For sprite effects mode sets the play mode, and timer is handed to changeSequence as the
        // sequence to play rather than as a time.
        effect.setMode((byte) mode);
        effect.changeSequence(timer, (byte) mode);
        effect.targetIndex = targetIndex;
        effect.phase = phase;
        effect.driftX = driftX;
        effect.driftY = driftY;
        effect.step = 0;
        effect.frameCount = skillId;
        if (relative) {
            effect.startX = startX;
            effect.startY = startY;
        }
        // A frameCount of -200 also uses phase as the start delay.
        if (skillId == -200) {
            effect.delay = phase;
        }
        // Only skill 2 changes loopCount here; effects of other skills keep the constructor's
        // value.
        if (skillId == 2) {
            effect.loopCount = -1;
        }
        actorList.add(effect);
        effects.add(effect);
        return actorList.indexOf(effect);
    }

    /**
     * 设置匹配效果的剩余时间
     */
    private void markEffect(int kind, int phase, int targetIndex, int skillId) {
        // Only the first match is marked, so two effects with identical keys need two calls. A
        // marked effect leaves actorList on the next removeDeadUnits pass and stops being drawn on
        // the next paint.
        for (int idx = 0; idx < actorList.size(); idx++) {
            Effect effect = (Effect) actorList.get(idx);
            if (effect.kind == kind && effect.phase == phase && effect.targetIndex == targetIndex && effect.frameCount == skillId) {
                effect.battleState = 11;
                return;
            }
        }
    }

    /**
     * On frame 1 of an action, steps the unit 10 px forward, plays the cast effect on it and shows
     * the skill's name, or the item's when usingItem (the item flag) is set.
     */
    private void announceCast(Actor unit) {
        // Routines call this on every frame, so checking frame 1 makes the step, the effect and
        // the name happen once per action.
        if (unit.frame != 1) {
            return;
        }
        // Heroes are created hidden and stand on the right, so hidden units step 10 px left and
        // enemies 10 px right, toward the opposing side.
        if (unit.hidden) {
            unit.battleX -= 10;
        } else {
            unit.battleX += 10;
        }
        Animation sprite = castEffect;
        int x = unit.battleX;
        // y is the middle of the unit's current sequence above its feet, lifted by heightOffset
        // for hovered units.
        int y = unit.defense - unit.getHeight(unit.getSequence()) / 2 - (unit.hovered ? heightOffset : 0);
        // The effect's kind is the unit's actionKind and its frameCount is -100, so searches by
        // skill id do not find it.
        addEffect(sprite, x, y, unit.battleX, unit.defense + 1, true, false, 2, 0, 0, 0, 0, 0, -100, unit.actionKind, 0);
        if (!unit.usingItem) {
            showSkillName(unit.skillId);
            return;
        }
        // While usingItem is set skillId holds an item id, so the name comes from the medicine
        // table.
        addText(false, medicineTable.getName(unit.skillId), 16777215, 16777215);
    }

    /**
     * 分配经验
     */
    private void distributeExp(BattleUnit defeated) {
        // The expPaid flag makes each defeated unit hand out experience only once.
        if (defeated.expPaid) {
            return;
        }
        defeated.expPaid = true;
        // Worked case: a unit giving 90 experience against three heroes gives 30 to a hero 3
        // levels above it, 15 to one 7 above, and 0 raised to the floor of 1 to one 12 above;
        // doubleExp then doubles each share.
        int expShare = 0;
        int totalLevels = 0;
        for (int i = 0; i < heroes.size(); i++) {
            totalLevels += ((Hero) heroes.get(i)).battler.level;
        }
        // Shares accumulate in expGain and are paid out only on the results screen through
        // gainExp.
        for (int i = 0; i < heroes.size(); i++) {
            Hero hero = (Hero) heroes.get(i);
            if (totalLevels != 0) {
                // Each hero's share is the defeated unit's experience divided by the party size;
                // 90 with three heroes gives 30 each.
                expShare = defeated.stats.getExpReward() / heroes.size();
            }
            if (hero.battler.level - defeated.battler.level > 10) {
                expShare = 0;
            } else if (hero.battler.level - defeated.battler.level > 5) {
                expShare /= 2;
            }
            if (expShare <= 0) {
                expShare = 1;
            }
            // A unit flagged doubleExp gives a double share. The flag is cleared once all heroes
            // are paid.
            if (defeated.doubleExp) {
                expShare += expShare;
            }
            hero.expGain += expShare;
            // When Game.isLocked(6) is false, a level 20 hero's whole accumulated gain is cleared,
            // not only this share.
            if (hero.battler.level == 20 && !Game.isLocked(6)) {
                hero.expGain = 0;
            }
        }
        defeated.doubleExp = false;
    }

    /**
     * Only stores the game; init must run before update or paint, because both read the lists it
     * creates.
     */
    public SpriteRenderer(Game game) {
        this.game = game;
    }

    /**
     * 初始化战斗图
     */
    public final void init(Image bgImage, CommandList heroData, CommandList enemyData) {
        // The static lists are recreated for every battle, which drops anything left over from the
        // previous one.
        effects = new CommandList();
        actionMenu = new CommandList();
        messageQueue = new CommandList();
        dropTable = new CommandList();
        goldReward = 0;

        medicineTable = Game.medicineTable;

        /**
         * 角色
         **/

        this.heroes = new CommandList();
        for (int index = 0; index < heroData.size(); index++) {
            // Each hero wraps its BattleContext and plays the animation of the context's sprite.
            Hero hero = new Hero(((BattleContext) heroData.get(index)).sprite.getAnimation(), (BattleContext) heroData.get(index));
            // hidden = true marks the hero side; the skill routines use it to choose opponents,
            // facing, approach side and who pays MP.
            hero.hidden = true;
            // The unit's own defense value is kept in savedDefense as a byte, so values outside
            // -128..127 wrap. The battler gets a slot number: heroes get 1..n and
            // monsters get index+4, so the numbers stay apart while there are no more than three
            // heroes.
            hero.savedDefense = (byte) hero.battler.defense;
            // A battler status of 2 becomes ailment 2 for the battle; release writes status 2 back
            // for heroes still carrying it.
            if (hero.battler.status == 2) {
                hero.ailment = 2;
            }
            hero.battler.slot = index + 1;
            heroes.add(hero);
        }

        actorList = new CommandList();

        enemyList = new CommandList();
        for (int index = 0; index < enemyData.size(); index++) {
            // Monsters are not hidden; hovered is copied from the enemy's canEscape and makes the
            // unit drawn and targeted heightOffset higher.
            BattleUnit monster = new BattleUnit(((Enemy) enemyData.get(index)).sprite.getAnimation(), (Enemy) enemyData.get(index), this);
            monster.hovered = ((Enemy) enemyData.get(index)).canEscape;
            monster.hidden = false;
            monster.savedDefense = (byte) monster.battler.defense;
            monster.battler.slot = index + 4;
            // Monsters start idle through setBattleState(0); heroes keep the state the Hero
            // constructor gives them.
            monster.setBattleState(0);
            enemyList.add(monster);
        }

        ambushed = false;
        summonBattle = false;

        // Two fixed three-enemy formations are special: three 3003 units form the ambush, and
        // 2099, 3005, 2099 the summon battle.
        if (enemyData.size() == 3) {
            if (((Enemy) enemyData.get(0)).id == 3003 && ((Enemy) enemyData.get(1)).id == 3003 && ((Enemy) enemyData.get(2)).id == 3003) {
                ambushed = true;
                for (int index = 0; index < enemyList.size(); index++) {
                    BattleUnit monster = (BattleUnit) enemyList.get(index);
                    // All three units are shifted 50 px one way and one random unit 50 px the
                    // other; shiftX is applied by code outside this class.
                    monster.shiftX = -50;
                }
                BattleUnit monster = (BattleUnit) enemyList.get(Util.random(0, enemyList.size() - 1));
                monster.shiftX = 50;
            }

            if (((Enemy) enemyData.get(0)).id == 2099 && ((Enemy) enemyData.get(1)).id == 3005 && ((Enemy) enemyData.get(2)).id == 2099) {
                summonBattle = true;
                // The summon data comes from the first 2099 enemy, so spawnEnemy later clones that
                // enemy's stats and sprite.
                summonStats = ((Enemy) enemyData.get(0)).stats;
                summonSpritePath = ((Enemy) enemyData.get(0)).spritePath;
                summonName = ((Enemy) enemyData.get(0)).name;
            }
        }
        // enemyData must hold at least one enemy, since index 0 is read here and again at the end
        // of init without a size check.
        if (((Enemy) enemyData.get(0)).id == 3006 && enemyData.size() == 1) {
            // This gives the lone 3006 a regeneration queue: step[3] 100 with kind 1 makes
            // skillEffects[0] 99 entries of percentOf(50000, 1) = 500, one of which
            // updateStatusEffects heals per turn.
            applySkillLevel(new int[] { 1, 0, 500, 100 }, 1, (Actor) enemyList.get(0), 50000);
            summonBattle = true;
        }

        for (int i = 0; i < heroData.size(); i++) {
            if (((BattleContext) heroData.get(i)).getEquipmentId(2) == 137) {
                // A hero with equipment 137 in slot 2 gets the same 99-turn queue, but with a
                // five-element step each turn's value is a random 1 to 10 percent of max HP, so
                // the 500000 amount does not matter.
                applySkillLevel(new int[] { 1, 1, 1, 100, 10 }, 1, (Actor) this.heroes.get(i), 500000);
            }
        }

        /**
         * 图片
         **/

        backgroundImage = bgImage;

        // Heroes and enemies join the draw list before any effect, so the depth sort in paint
        // starts from formation order.
        addAllToEffects(this.heroes);
        addAllToEffects(enemyList);

        /**
         * 坐标
         **/

        {
            // heroSlots has rows for one to three heroes, indexed by count - 1, each row holding
            // x, y pairs; speed and homeY keep the home spot that resetPosition returns the unit
            // to.
            int count = this.heroes.size();
            if (heroes.size() != 0) {
                for (int i = 0; i < count; i++) {
                    Hero hero = (Hero) heroes.get(i);
                    // battleX and defense receive the slot's x and y; defense is used as the
                    // unit's y coordinate throughout this class.
                    hero.battleX = heroSlots[count - 1][i << 1];
                    hero.defense = heroSlots[count - 1][(i << 1) + 1];
                    hero.speed = hero.battleX;
                    hero.homeY = hero.defense;
                }
            }
        }

        {
            int slot = 0;
            int count;
            // Four enemies use layout 3 or 4 at random, and one to three use row count - 1;
            // monsterSlots has no row with five pairs, so at most four enemies fit.
            if ((count = enemyList.size()) == 4) {
                slot = Util.random(3, 4);
            }
            for (int i = 0; i < count; i++) {
                BattleUnit monster = (BattleUnit) enemyList.get(i);
                if (count == 4) {
                    monster.battleX = monsterSlots[slot][i << 1];
                    monster.defense = monsterSlots[slot][(i << 1) + 1];
                } else {
                    monster.battleX = monsterSlots[count - 1][i << 1];
                    monster.defense = monsterSlots[count - 1][(i << 1) + 1];
                }
                monster.speed = monster.battleX;
                monster.homeY = monster.defense;
            }
        }

        // hitAnim and bleedEffect load the same file into separate instances.
        hitAnim = new Animation("/hero/xiaoguo_002.j10");
        statusAnim = new Animation("/hero/efe_Estate.j10");
        commandSheet = Util.loadImage("/UI/ui_f.png");
        numberSheet = Util.loadImage("/ui_num.png");
        uiSheet = Util.loadImage("/UI/ui_2.png");
        effectSprite = new Animation("/hero/s_4.j10");
        castEffect = new Animation("/hero/skill_effect.j10");
        bleedEffect = new Animation("/hero/xiaoguo_002.j10");
        faceImage = Util.loadImage("/face/image.png");
        statusIcons = Util.loadImage("/estate.png");
        shadowImage = Util.loadImage("/shadow.png");
        buffIcons = Util.loadImage("/UI/fight_buff.png");

        turnCount = 0;
        // frameCounter 0 makes state 0 of update start the opening wipe on its first tick.
        frameCounter = 0L;
        inBattle = false;
        battleWon = false;

        // enemyNames has four slots, and the index check skips any name past them.
        enemyNames = new String[4];
        for (int i = 0; i < enemyList.size(); i++) {
            if (i < enemyNames.length) {
                enemyNames[i] = ((BattleUnit) enemyList.get(i)).battler.name;
            }
        }

        inBattle = false;
        playerTurn = true;

        /**
         * 战利品
         */

        if (!autoPlay) {
            // minLevel is the lowest hero level and stays 0 when there are no heroes.
            int avgLevel = 0, minLevel = 0;
            // minLevel starts from hero 0 and keeps the lowest level seen.
            for (int index = 0; index < heroes.size(); index++)
                if (index == 0) {
                    minLevel = ((Hero) heroes.get(index)).battler.level;
                } else if (minLevel > ((Hero) heroes.get(index)).battler.level) {
                    minLevel = ((Hero) heroes.get(index)).battler.level;
                }
            goldReward = 0;
            for (int index = 0; index < enemyList.size(); index++) {
                BattleUnit monster = (BattleUnit) enemyList.get(index);
                avgLevel += monster.battler.level;
                // Gold is summed before the level scaling below, which can then divide it or clear
                // it.
                int gold = monster.battler.getRandomGold();
                goldReward += gold;
            }
            {
                // avgLevel is the truncated mean: enemy levels 10, 11 and 13 give 11.
                avgLevel = (enemyList.size() > 0) ? avgLevel / enemyList.size() : 0;
            }
            for (int index = 0; index < enemyList.size(); index++) {
                // rollDrops gets the lowest hero level minus the average enemy level, so a
                // stronger party passes a positive gap.
                CommandList drops = ((BattleUnit) enemyList.get(index)).stats.rollDrops(minLevel - avgLevel);
                if (drops.size() != 0) {
                    int[] item;
                    for (int i = 0; i < drops.size(); i++) {
                        item = (int[]) drops.get(i);
                        int itemId = item[0];
                        int quantity = item[1];
                        // Item 177 is never added to the drop table.
                        if (itemId == 177)
                            continue;
                        boolean found = false;
                        // Drops with the same id merge into one entry by adding quantities; the
                        // first array added for an id is kept and updated in place.
                        for (int j = 0; j < dropTable.size(); j++) {
                            int[] entry = (int[]) dropTable.get(j);
                            if (entry[0] == itemId) {
                                entry[1] += quantity;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            dropTable.add(item);
                        }
                    }
                }
            }
            // With a lowest hero level of 20 and an enemy average of 12 the gap is 8, so gold is
            // divided by 10; a gap over 10 gives no gold.
            if (minLevel - avgLevel > 10) {
                goldReward = 0;
            } else if (minLevel - avgLevel > 5) {
                goldReward /= 10;
            }
        }

        /**
         * 最后初始化
         */
        turnCount = 0;
        frameCounter = 0L;
        escaped = false;
        // Enemy 3004 battles open on the enemy-turn start: turnCount 6 skips the wipe and the
        // player-turn start, and the first enemy action becomes skill 33.
        if (((Enemy) enemyData.get(0)).id == 3004) {
            playerTurn = false;
            openingSkillPending = true;
            turnCount = 6;
        }
    }

    /**
     * 增益图标
     */
    public static void drawBuffIcon(Graphics graphics, int x, int y) {
        // Each icon helper resets the clip to the whole screen first, since callers may have left
        // a narrower clip.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Util.drawRegion(graphics, buffIcons, x, y, 119, 0, 16, 16);
    }

    /**
     * 减益图标
     */
    public static void drawDebuffIcon(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Util.drawRegion(graphics, buffIcons, x, y, 21, 0, 20, 14);
    }

    /**
     * 特殊图标
     */
    public static void drawSpecialIcon(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Util.drawRegion(graphics, buffIcons, x, y, 0, 0, 21, 14);
    }

    /**
     * 数值条
     */
    public static void drawBar(Graphics graphics, int x, int y, int width, int fillWidth, int height, int backColor, int fillColor, int edgeColor) {
        // The background rectangle is drawn in backColor and the gauge is drawn 2 px up and left
        // of it with fillColor.
        graphics.setColor(backColor);
        graphics.setClip(x, y, width + 2, height + 2);
        graphics.fillRect(x, y, width, height + 1);
        Util.drawGauge(graphics, fillColor, x - 2, y - 2, width, fillWidth, height, true);
    }

    /**
     * 角色状态图标
     */
    public static void drawUnit(Graphics graphics, Actor unit) {
        // A unit without ailment (7) and without reflectAll gets no icon.
        if (unit.ailment == 7 && !unit.reflectAll) {
            return;
        }
        // Hovered units draw the icon heightOffset higher, and the icon sits 5 px above the top of
        // sequence 0.
        int lift = unit.hovered ? heightOffset : 0;
        int spriteHeight = unit.getHeight(0);
        if (unit.reflectAll) {
            // reflectAll takes priority over any ailment: the icon from the sheet's top-left cell
            // is drawn 10 px further right.
            Util.drawRegion(graphics, statusIcons, 10 + unit.battleX + ((unit.hidden ? -1 : 1) << 3), unit.defense - lift - spriteHeight - 5, 0, 0, 15, 15);
            return;
        }
        // statusIconRects has five entries, so the ailment must be 1..5 here. The icon sits 8 px toward
        // the unit's own side.
        Util.drawRegion(graphics, statusIcons, unit.battleX + ((unit.hidden ? -1 : 1) << 3), unit.defense - lift - spriteHeight - 5, statusIconRects[unit.ailment - 1]);
    }

    /**
     * 角色信息栏，生命与魔法数值条
     */
    private void drawHeroCard(Graphics graphics, int x, int y, int width, int height, Hero hero, boolean selected) {
        // The selected hero's card gets the lighter frame colour and also its portrait card.
        int frameColor;
        if (selected) {
            frameColor = 16774566;
        } else {
            frameColor = 16764270;
        }
        drawBorder(graphics, x, y, width, height, frameColor, 6890006);
        int startY = y + 3;
        int startX = x + 5;
        if (hero != null && !autoPlay) {
            if (selected) {
                // The portrait card runs from the card's top to 14 px above the screen bottom.
                drawCard(graphics, startX - 1, startY, 36, screenHeight - startY - 8 - 6, 53226, 12058095, hero);
            }
            // Both bars sit at the card's right edge in 32 by 12 frames, the MP bar 16 px below
            // the HP bar.
            int barX = x + width - 5 - 32;
            int barY = startY;
            if (selected) {
                drawBorder(graphics, barX, barY, 32, 12, 16762219, 16762219);
            } else {
                drawBorder(graphics, barX, barY, 32, 12, 16293698, 16293698);
            }
            int hp = hero.battler.hp;
            // The two factors of 100 cancel, so the fill is hp*24/max: 50 of 200 gives 6 px.
            // maxHp must not be zero.
            drawBar(graphics, barX + 5, barY + 4, 24, hp * 24 * 100 / (hero.battler.maxHp * 100), 7, 9783631, 32356, 10354438);
            // Style 2 digits come from the small-digit rows of uiSheet through Game.layoutTable.
            drawNumber(graphics, hp, barX + 1, barY - 1, 2, 0);

            int mpBarY = startY + 4 + 12;
            int mp = hero.battler.mp;
            // maxMp must not be zero.
            int mpFill = mp * 24 * 100 / (hero.battler.maxMp * 100);
            if (selected) {
                drawBorder(graphics, barX, mpBarY, 32, 12, 16762219, 16762219);
            } else {
                drawBorder(graphics, barX, mpBarY, 32, 12, 16293698, 16293698);
            }
            drawBar(graphics, barX + 5, mpBarY + 4, 24, mpFill, 7, 9783631, 16731648, 16774656);
            drawNumber(graphics, mp, barX + 1, mpBarY - 1, 2, 0);
        }
    }

    /**
     * 选择列表，窗口随角色计数展开
     */
    private void drawResultList(CommandList list, Graphics graphics) {
        // Page size is forced to 4 on every draw, replacing the 5 set by resetWindow when the list
        // opened.
        list.pageSize = 4;
        // The box is seven reference glyphs plus 10 px wide and six text lines tall.
        int maxWidth = Game.font.stringWidth("单") * 7 + 10;
        int maxHeight = 6 * (lineHeight - 4);
        Hero hero;
        // The hero's step counter under 20 grows by 20 per call. The box scales with it and is
        // capped at maxWidth by maxHeight; rows are drawn, and handleSkillMenu takes keys, once it
        // reaches 20.
        if ((hero = (Hero) heroes.get(heroes.selected)).frame < 20) {
            hero.frame += 20;
        }
        int centerX = screenWidth / 2;
        int centerY = screenHeight / 2 - 10;
        centerY -= 5;
        int width = 5 * hero.frame;
        int height = 8 * hero.frame;
        int boxX = centerX - (width > maxWidth ? maxWidth : width) / 2;
        int boxY = centerY - (height > maxHeight ? maxHeight : height) / 2;
        if (hero.frame >= 20) {
            boxX = centerX - maxWidth / 2;
            boxY = centerY - maxHeight / 2;
        }
        if (hero.frame < 20) {
            drawPanel(graphics, boxX, boxY, width >= maxWidth ? maxWidth : width, height >= maxHeight ? maxHeight : height);
        } else {
            drawPanel(graphics, boxX, boxY, maxWidth, maxHeight);
        }
        int innerWidth = maxWidth - 10;
        int innerHeight = maxHeight - 12;
        int innerX = boxX + 5;
        int innerY = boxY + 6;
        if (hero.frame >= 20) {
            Game.drawScrollList(list, graphics, innerX + innerWidth - 9, innerY, 9, innerHeight - 1, list.firstVisible, list.lastVisible, list.pageSize, 11224357, 16774566);
            // Four empty row frames are drawn first; the selected row's frame is then redrawn
            // highlighted over its slot.
            for (int row = 0; row < 4; row++) {
                drawBorder(graphics, innerX, innerY + row * (innerHeight / 4), innerWidth - 11, innerHeight / 4 - 1 - 1, 16764270, 6890006);
            }
            int rowHeight = innerHeight / 4;
            // Entries from firstVisible to lastVisible inclusive are drawn, and each one must be an
            // int[] of id and count.
            for (int index = list.firstVisible; index <= list.lastVisible; index++) {
                if (index == list.selected) {
                    drawBorder(graphics, innerX, innerY + (index - list.firstVisible) * rowHeight, innerWidth - 11, rowHeight - 1 - 1, 16774566, 6890006);
                }
                int textColor = 16777215;
                // In auto-play every row except the scripted choiceIndex is drawn dimmed.
                if (autoPlay) {
                    if (index != hero.choiceIndex) {
                        textColor = 11184810;
                    } else {
                        textColor = 16777215;
                    }
                }
                int[] item = (int[]) list.get(index);
                int rowY = innerY + (index - list.firstVisible) * rowHeight;
                boolean selected = index == list.selected;
                int rowLineHeight = rowHeight - 1;
                int textWidth = innerWidth - 9;
                int rightX = boxX + innerWidth - 9;
                int textX = innerX + 4;
                int itemId = item[0];
                int count = item[1];
                // The clip is limited to the row, so long names are cut at the row edge.
                graphics.setClip(textX - 2, rowY - 2, textWidth + 4, rowLineHeight + 4);
                int digitsWidth = 0;
                // Mode 6 lists the hero's skills, named from skillTable, and mode 4 the items, named
                // from medicineTable. Other modes draw only the number.
                if (actionMode == 6) {
                    count = Game.getItemCount(itemId, count);
                    String name = Game.skillTable.getName(itemId);
                    graphics.setColor(12677950);
                    if (selected) {
                        Game.drawOutlinedText(name, textX, rowY + (rowLineHeight - lineHeight) / 2, 20, 16759349, textColor);
                    }
                    graphics.drawString(name, textX, rowY + (rowLineHeight - lineHeight) / 2, 20);
                } else if (actionMode == 4) {
                    String name = Game.medicineTable.getName(itemId);
                    graphics.setColor(12677950);
                    if (selected) {
                        Game.drawOutlinedText(name, textX, rowY + (rowLineHeight - lineHeight) / 2, 20, 16759349, textColor);
                    }
                    graphics.drawString(name, textX, rowY + (rowLineHeight - lineHeight) / 2, 20);
                }
                // 数字右对齐：数字 1 较窄
                byte[] digits = Util.toDigits(count);
                for (int k = 0; k < digits.length; k++) {
                    if (digits[k] == 1) {
                        digitsWidth += 5;
                    } else {
                        digitsWidth += 6;
                    }
                }
                // The count is right-aligned: its width adds 5 px for each digit 1 and 6 px for
                // any other, and drawing starts that far left of rightX minus 5.
                drawNumber(graphics, count, rightX - digitsWidth - 5, rowY + (rowLineHeight - 10) / 2, 0, 0);
            }
        }
    }

	/**
	 * Two overlapping fills leave each corner pixel unpainted. When the two colors differ, a copy
	 * shifted by one pixel is drawn first in shadowColor.
	 */
	private static void drawBorder(final Graphics graphics, final int x, final int y, final int width, final int height, final int color, final int shadowColor) {
		// The shadow copy is clipped to the box shifted by one pixel, so after the main fill
		// covers it only its right and bottom edges stay visible.
		if (shadowColor != color) {
			graphics.setClip(x + 1, y + 1, width, height);
			graphics.setColor(shadowColor);
			graphics.fillRect(x + 1, y + 2, width, height - 2);
			graphics.fillRect(x + 2, y + 1, width - 2, height);
		}
		graphics.setClip(x, y, width, height);
		graphics.setColor(color);
		graphics.fillRect(x, y + 1, width, height - 2);
		graphics.fillRect(x + 1, y, width - 2, height);
	}

	/**
	 * Layers in order: two outline passes for the rounded edge, a highlight line, the filled
	 * interior, the optional face with a second line, two dark outlines and four 13 px corner
	 * pieces from uiSheet.
	 */
	private void drawCard(final Graphics graphics, final int x, final int y, final int width, final int height, final int fillColor, final int edgeColor, final Hero hero) {
		graphics.setClip(x, y, width, height);
		drawOutline(graphics, x + 1, y + 3, width - 3, height - 6, 16178044, 0, false, false);
		drawOutline(graphics, x + 3, y + 1, width - 6, height - 3, 15971935, 0, false, false);
		// The highlight lines go through gfx, the field set by paint, not through the graphics
		// parameter.
		gfx.setClip(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight);
		gfx.setColor(16050056);
		gfx.drawLine(x + 3, y + 1, x + width - 6, y + 1);
		drawOutline(graphics, x + 2, y + 2, width - 4, height - 4, fillColor, edgeColor, true, false);
		if (hero != null) {
			// getTier must be at least 1, since it indexes Game.faceBigFrames (the /face/image.png faces) from 0.
			final int face = ((BattleContext) hero.battler).getTier() - 1;
			// The face is cut from 6 px inside its frame's left edge, 12 px narrower than the
			// frame, starting at source y 2 and as tall as the card interior.
			Util.drawRegion(graphics, faceImage, x + 2, y + 2, Game.faceBigFrames[face][0] + 6, 2, Game.faceBigFrames[face][2] - 12, height - 4);
			gfx.setClip(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight);
			gfx.setColor(16180615);
			gfx.drawLine(x + 4, y + 1, x + width - 2, y + 1);
		}
		drawOutline(graphics, x, y + 2, width - 1, height - 5, 9518848, 0, false, false);
		drawOutline(graphics, x + 2, y, width - 5, height - 1, 9518848, 0, false, false);
		Util.drawRegion(graphics, uiSheet, x, y, 0, 30, 13, 13);
		Util.drawRegion(graphics, uiSheet, x, y + height - 13, 0, 44, 13, 13);
		Util.drawRegion(graphics, uiSheet, x + width - 13, y, 14, 30, 13, 13);
		Util.drawRegion(graphics, uiSheet, x + width - 13, y + height - 13, 14, 44, 13, 13);
	}

	/**
	 * Nothing is drawn while the game is paused.
	 */
	private void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
		if (Game.isPaused()) {
			return;
		}
		// The clip extends 6 pixels on each side so the 14-pixel corner pieces drawn at x-5 and
		// x+width-8 fit.
		graphics.setClip(x - 6, y - 6, width + 12, height + 12);
		graphics.setColor(16115896);
		graphics.fillRect(x, y, width, height);
		drawOutline(graphics, x - 2, y - 2, width + 5, height + 5, 6890006, 0, true, false);
		drawOutline(graphics, x, y, width, height, 16504470, 0, false, false);
		drawOutline(graphics, x + 2, y + 2, width - 3, height - 3, 16157468, 0, true, false);
		// Corner pieces are 14 px cells from the top-left of uiSheet, placed 5 px outside the top
		// and left edges and 8 px inside the bottom and right ones.
		Util.drawRegion(graphics, uiSheet, x - 5, y - 5, 0, 0, 14, 14);
		Util.drawRegion(graphics, uiSheet, x - 5, y + height - 8, 0, 15, 14, 14);
		Util.drawRegion(graphics, uiSheet, x + width - 8, y - 5, 15, 0, 14, 14);
		Util.drawRegion(graphics, uiSheet, x + width - 8, y + height - 8, 15, 15, 14, 14);
	}

	/**
	 * The clip covers the shape plus one pixel on each side, replacing whatever clip the caller
	 * had.
	 */
	private static void drawOutline(final Graphics graphics, final int x, final int y, final int width, final int height, final int color, final int unusedColor, final boolean fill, final boolean unusedFlag) {
		graphics.setColor(color);
		graphics.setClip(x - 1, y - 1, width + 2, height + 2);
		if (fill) {
			graphics.fillRect(x, y, width, height);
			return;
		}
		graphics.drawRect(x, y, width, height);
	}

	/**
	 * Equals value*percent/100, truncated. For example, percentOf(200,15) is 30. value*percent
	 * must stay under about 21 million, or the product times 100 leaves int range.
	 */
	public static int percentOf(final int value, final int percent) {
		return value * percent * 100 / 10000;
	}

	private void spawnMissile(final Actor actor) {
		// hasTarget makes the miss marker appear at most once per action for this actor; endTurn
		// and resetList clear it.
		if (actor.hasTarget) {
			return;
		}
		actor.hasTarget = true;
		final Effect effect;
		(effect = new Effect(null, actor.speed, actor.homeY + 1, (byte)0)).kind = -18;
		// Kind -18 makes paint draw a fixed text at the effect's position minus its elevation; the
		// marker starts at the actor's home spot, one pixel below homeY. Slot 2 sends it through
		// updateEffects' rising branch, since only slot 0 numbers arc.
		effect.slot = 2;
		if (actor.hidden) {
			effect.posX -= 10;
		}
		effect.height = actor.getFrameCount(0);
		effect.frameHeight = 0;
		effect.offsetX = -12;
		actorList.add(effect);
		SpriteRenderer.effects.add(effect);
	}

	private void spawnDamageText(final Actor actor, final boolean leftward, final int amount, final int slot) {
		final Effect effect;
		(effect = new Effect(null, actor.battleX, arenaBottom + 1, (byte)0)).frameWidth = amount;
		// The y given to the constructor is replaced here: the number starts at the actor's y,
		// raised 14 px per slot, so heal text (slot 1) and MP text (slot 2) appear above damage
		// text (slot 0).
		effect.posY = actor.defense + 1 - slot * 14;
		effect.attached = true;
		// height starts at half the actor's frame width and is the value updateEffects changes
		// each tick.
		effect.height = actor.getFrameCount(0) / 2;
		// Only slot 0 on an active effect gets a random drift, leftward when leftward is set.
		if (effect.active && slot == 0) {
			effect.frameHeight = (leftward ? -1 : 1) * Util.random(3, 5);
			effect.offsetX = -1 * Util.random(5, 8);
		}
		else {
			effect.frameHeight = 0;
			effect.offsetX = -12;
		}
		// Kind -14 is drawn by paint with drawNumber style 1, using the effect's state as the
		// colour row.
		effect.kind = -14;
		effect.slot = slot;
		effect.age = 0;
		actorList.add(effect);
		SpriteRenderer.effects.add(effect);
	}

	/**
	 * A null step sets the actor's reflectAll and puts {1,1} in skillEffects[5]. Otherwise nothing changes
	 * unless step[3] exceeds 1.
	 */
	private static void applySkillLevel(final int[] step, final int kind, final Actor actor, final int amount) {
		if (step == null) {
			actor.reflectAll = true;
			actor.skillEffects[5] = null;
			actor.skillEffects[5] = new int[2];
			for (int i = 0; i < actor.skillEffects[5].length; ++i) {
				actor.skillEffects[5][i] = 1;
			}
			return;
		}
		if (step[3] > 1) {
			int slot = 0;
			// Stat kinds map to skillEffects slots: 1 to 0, 3 to 1, 5 to 2, 6 to 3, 7 to 4, 11 to
			// 5 and 12 to 6; any other kind keeps slot 0.
			switch (kind) {
				case 1: {
					slot = 0;
					break;
				}
				case 3: {
					slot = 1;
					break;
				}
				case 5: {
					slot = 2;
					break;
				}
				case 6: {
					slot = 3;
					break;
				}
				case 7: {
					slot = 4;
					break;
				}
				case 11: {
					slot = 5;
					break;
				}
				case 12: {
					slot = 6;
					break;
				}
			}
			// Kinds 1 and 3 get step[3] - 1 entries, and updateSkillCast pays the first share
			// itself before calling this; other kinds get step[3] entries of the full amount, so
			// kind 5 with step[3] 3 and amount 20 yields {20, 20, 20}.
			if (kind == 1 || kind == 3) {
				actor.skillEffects[slot] = null;
				actor.skillEffects[slot] = new int[step[3] - 1];
				for (int j = 0; j < actor.skillEffects[slot].length; ++j) {
					if (step.length == 4) {
						// Splits amount evenly. With amount 300 and step[3] 4, each entry is 75.
						// Arrays of other lengths leave zeros.
						actor.skillEffects[slot][j] = percentOf(amount, 100 / step[3]);
					}
					else if (step.length == 5) {
						actor.skillEffects[slot][j] = percentOf(actor.battler.maxHp, Util.random(1, 10));
					}
				}
			}
			else {
				actor.skillEffects[slot] = null;
				actor.skillEffects[slot] = new int[step[3]];
				for (int k = 0; k < actor.skillEffects[slot].length; ++k) {
					actor.skillEffects[slot][k] = amount;
				}
			}
		}
	}

	/**
	 * Returns 50 or 100 without rolling when the target is guarding or evading. Otherwise the crit
	 * chance is 5*attacker agility/target agility percent, capped at 50. For example, 40 against
	 * 20 gives 10%. Target agility must be nonzero. A target whose criticalHit flag is already set
	 * gets 150 without a successful roll.
	 */
	private static int calcCritMultiplier(final Actor attacker, final Actor target) {
		// Guarding gives 50, halving the hit, and evading keeps 100; both clear criticalHit first
		// so no crit is shown.
		if (target.guarding) {
			target.criticalHit = false;
			return 50;
		}
		if (target.evading) {
			target.criticalHit = false;
			return 100;
		}
		final int chance = 5 * attacker.battler.agility / target.battler.agility;
		if (Util.random(0, 100) < (chance < 50 ? chance : 50)) {
			target.criticalHit = true;
		}
		if (target.criticalHit) {
			return 150;
		}
		return 100;
	}

	private int calcDamage(final Actor attacker, final Actor target) {
		CommandList skillData = null;
		int[] hitStep = null;
		// The target's y is snapped back to its home row before the hit, cancelling any bounce
		// still running.
		target.defense = target.homeY;
		int power;
		// actionKind 1 uses plain attack; other kinds use skill power, except kind 2, which uses
		// attack but still loads the skill's step table.
		if (attacker.actionKind == 1) {
			power = attacker.getAttack();
		}
		else {
			power = attacker.getSkillPower();
			if (attacker.actionKind == 2) {
				power = attacker.getAttack();
			}
			// buildAnimation returns the skill's step arrays for this level: entry 0 is the damage
			// step and entry 1, when present, the ailment step.
			skillData = Game.skillTable.buildAnimation(attacker.skillId, attacker.skillLevel);
		}
		// In normal play each hit starts with criticalHit cleared; in auto-play the scripted value
		// set by selectUnit is kept.
		if (!autoPlay) {
			target.criticalHit = false;
		}
		if (skillData != null) {
			hitStep = (int[])skillData.get(0);
		}
		// Flipped attackers, boosted by item 24, deal only 30 percent against units with id above
		// 3000: 200 becomes 60.
		if (target.battler.id > 3000 && attacker.flipped) {
			power = power * 3 / 10;
		}
		int damage = 0;
		switch (attacker.actionKind) {
			case 1: {
				// A plain attack takes (power - defense) times the crit multiplier, then halves it.
				// With power 80, defense 20 and crit 150 that is percentOf(60,150)=90, then 45.
				damage = percentOf(percentOf(power - target.getDefense(), calcCritMultiplier(attacker, target)), 50);
				break;
			}
			default: {
				// For a skill hit, defense is reduced by the skill cost as a percent, then scaled
				// by hitStep[2], the crit multiplier and a roll of 90 to 110, and divided by
				// hitStep[3]. With power 100, defense 40, cost 25, hitStep[2] 100, hitStep[3] 1,
				// crit 100 and roll 100, the result is 70. hitStep must be non-null and hitStep[3]
				// nonzero, so any attacker with actionKind other than 1 needs skill data.
				final int afterDefense = power - (target.getDefense() * 100 - target.getDefense() * Game.skillTable.getDefenseIgnored(attacker.skillId)) / 100;
				final int scaled = afterDefense * hitStep[2];
				final int withCrit = scaled * calcCritMultiplier(attacker, target);
				final int perHit = withCrit / 100 / hitStep[3];
				if ((damage = perHit * Util.random(90, 110) / 10000) <= 0) {
					damage = 1;
					break;
				}
				break;
			}
		}
		// A target whose ailment is 3 loses that ailment on every hit, before a new ailment can
		// be rolled.
		if (target.ailment == 3) {
			target.ailment = 7;
			target.ailmentEffects[2] = null;
		}
		// The ailment chance is ailmentStep[2] percent. When ailmentStep[1] is 2, it applies only
		// on a critical hit.
		if (target.hitCount >= attacker.hitLimit - 1) {
			// The ailment roll happens only on the target's last allowed hit; with hitLimit 3 that
			// is when the target's hitCount is 2 or more.
			int applies = 0;
			if (skillData != null && skillData.size() > 1) {
				final int[] ailmentStep = (int[])skillData.get(1);
				if (Util.random(0, 100) < ailmentStep[2]) {
					applies = 1;
					if (ailmentStep[1] == 2 && !target.criticalHit) {
						applies = 0;
					}
				}
				if (applies != 0 && !target.evading) {
					if (!target.visible) {
						target.selected = true;
					}
					final int ailment = ailmentStep[0];
					// status 7 means no ailment
					if (!target.reflectAll && ailment != 7) {
						// duration comes from element 3 of the ailment step and sizes every
						// per-turn queue below; applySkillEffects uses and drops one entry per
						// turn.
						int duration = 0;
						// For actionKind 1 this stays 0, so the ailment arrays below come out empty.
						if (attacker.actionKind != 1) {
							duration = ((int[])Game.skillTable.buildAnimation(attacker.skillId, attacker.skillLevel).get(1))[3];
						}
						switch (ailment) {
							case 1: {
								target.ailmentEffects[0] = null;
								target.ailmentEffects[0] = new int[duration];
								for (int i = 0; i < target.ailmentEffects[0].length; ++i) {
									// Ailment 1 grows each turn: 3, 6 and 9 percent of max HP, so
									// a 200 HP target with duration 3 loses 6, 12 and 18.
									target.ailmentEffects[0][i] = percentOf(target.battler.maxHp, 3 * (i + 1));
								}
								target.ailment = 1;
								break;
							}
							case 2: {
								target.ailmentEffects[1] = null;
								target.ailmentEffects[1] = new int[duration];
								// Ailment 2 keeps an empty queue; applySkillEffects deals 1 damage
								// per turn for it and does not shorten its queue.
								target.ailment = 2;
								break;
							}
							case 3: {
								target.ailmentEffects[2] = null;
								target.ailmentEffects[2] = new int[duration];
								for (int k = 0; k < target.ailmentEffects[2].length; ++k) {
									// Ailment 3 drains 5 percent of max MP per turn, at least 1;
									// applySkillEffects applies the drain only to heroes.
									target.ailmentEffects[2][k] = percentOf(target.battler.maxMp, 5);
									if (target.ailmentEffects[2][k] <= 1) {
										target.ailmentEffects[2][k] = 1;
									}
								}
								target.ailment = 3;
								break;
							}
							case 4: {
								target.ailmentEffects[3] = null;
								target.ailmentEffects[3] = new int[3];
								// Ailment 4 gets three turns whatever the duration: each lowers
								// defense by 30 percent through minX and costs 2 percent of max
								// HP, at least 1.
								target.minX = -percentOf(target.getDefense(), 30);
								for (int l = 0; l < target.ailmentEffects[3].length; ++l) {
									target.ailmentEffects[3][l] = percentOf(target.battler.maxHp, 2);
									if (target.ailmentEffects[3][l] <= 1) {
										target.ailmentEffects[3][l] = 1;
									}
								}
								target.ailment = 4;
								break;
							}
							case 5: {
								target.ailmentEffects[4] = null;
								target.ailmentEffects[4] = new int[duration];
								for (int i = 0; i < target.ailmentEffects[4].length; ++i) {
									// Ailment 5 entries are zeros; the queue only counts the turns
									// in which the unit is skipped.
									target.ailmentEffects[4][i] = 0;
								}
								target.ailment = 5;
								break;
							}
						}
					}
					// ailment 7 means no ailment, so text is shown only when one is active.
					if (target.ailment != 7) {
						// Pending top messages are dropped so the ailment text is shown at once.
						messageQueue.clear();
						final String name = target.battler.name;
						switch (target.ailment) {
							case 1: {
								addText(true, name + " \u6d41\u8840\u4e86", 16711680, 16711680);
								break;
							}
							case 2: {
								addText(true, name + " \u4e2d\u6bd2\u4e86", 6669328, 6669328);
								break;
							}
							case 3: {
								addText(true, name + " \u51bb\u4f24\u4e86", 4091120, 4091120);
								break;
							}
							case 4: {
								addText(true, name + " \u70e7\u4f24\u4e86", 3736586, 3736586);
								break;
							}
							case 5: {
								addText(true, name + " \u9ebb\u75f9\u4e86", 14857530, 14857530);
								break;
							}
						}
					}
				}
			}
		}
		if (target.battler.id == 3002) {
			// Enemy 3002 takes the larger of half the damage and the damage minus 100: 300 becomes
			// 200 and 120 becomes 60.
			damage = ((damage / 2 > damage - 100) ? (damage / 2) : (damage - 100));
		}
		if (summonBattle) {
			if (target.battler.id == 3005) {
				// In the summon battle, 3005 takes 100 percent extra damage once it is the last
				// enemy and no extra while others remain.
				if (enemyList.size() == 1) {
					target.hitPoints = 100;
				}
				else {
					target.hitPoints = 0;
				}
			}
		}
		// hitPoints and damageBonus are percent bonuses. With 120 damage and hitPoints 50, the
		// damage becomes 180.
		if (target.hitPoints != 0) {
			damage += damage * target.hitPoints / 100;
		}
		if (attacker.damageBonus != 0) {
			damage += damage * attacker.damageBonus / 100;
		}
		// Each qualifying hit may scare enemy 3001 when it is neither scared nor confirmed and has
		// visible unset; a scared enemy loses its next action.
		if (target.battler.id == 3001 && !target.scared && !target.confirmed && !target.visible) {
			if (Util.random(0, 100) <= 25) {
				target.scared = true;
				addText(true, "\u4e09\u592a\u5b50\u5bb3\u6015\u4e86\uff01", 16777215, 16777215);
			}
		}
		if (target.battler.id == 3004) {
			// missingPercent is the percent of HP missing, so max HP must be nonzero. With
			// attack 40 and half HP lost, attackBonus is 40*50*3/200 = 30. The floor is 1.
			final int missingPercent = (target.battler.maxHp - target.battler.hp) * 100 / target.battler.maxHp;
			addText(true, "\u9f99\u738b\u66b4\u6012\u4e86\uff01", 16777215, 16777215);
			target.attackBonus = target.battler.attack * missingPercent * 3 / 200;
			target.maxX = target.battler.agility * missingPercent * 3 / 200;
			if (target.attackBonus < 1) {
				target.attackBonus = 1;
			}
			if (target.maxX < 1) {
				target.maxX = 1;
			}
		}
		// These checks run in order. evading beats reflectAll, and reflectAll forces damage to 1.
		if (target.reflectAll) {
			damage = 1;
		}
		if (target.evading) {
			return -999;
		}
		if (damage <= 0) {
			return 1;
		}
		return damage;
	}

	private void spawnStatusEffect(final int status, final Actor actor) {
		// Ailment 7 is the empty state, so nothing is spawned.
		if (status == 7) {
			return;
		}
		final int x = actor.speed;
		// The effect sits at the actor's home x and 10 px below the middle of its current
		// sequence.
		int y = actor.defense - (actor.hovered ? heightOffset : 0) - actor.getFrameCount(actor.getSequence()) / 2;
		y += 10;
		int startFrame = 0;
		int frames = 0;
		// startFrame is passed to addEffect as the play mode and frames as the sequence index;
		// ailment 5 also switches the actor to mode 6.
		switch (status) {
			case 1: {
				startFrame = 2;
				frames = 4;
				break;
			}
			case 2: {
				startFrame = 0;
				frames = 1;
				break;
			}
			case 3: {
				startFrame = 0;
				frames = 0;
				break;
			}
			case 4: {
				startFrame = 0;
				frames = 2;
				break;
			}
			case 5: {
				startFrame = 2;
				frames = 3;
				actor.setMode((byte)6);
				break;
			}
		}
		// Kind -16 with frameCount -200 copies phase 12 into delay, so updateEffects removes the
		// effect when its age reaches 13.
		addEffect(statusAnim, x, y, actor.speed, actor.homeY, true, false, startFrame, frames, 0, 0, 0, effects.indexOf(actor), -200, -16, 12);
	}

	private void spawnHitEffect(final Actor actor, final boolean b) {
		final Effect effect;
		// The two branches differ only in layer, homeY + 1 or homeY + 10, which decides its depth
		// when the effect sorts by layer.
		if (b) {
			final int x = actor.battleX;
			final int y = actor.defense - actor.getFrameCount(0) / 2;
			(effect = new Effect(hitAnim, x, y, (byte)0)).layer = actor.homeY + 1;
			if (actor.hovered) {
				effect.posY -= heightOffset;
			}
			effect.attached = true;
		}
		else {
			final int x = actor.battleX;
			final int y = actor.defense - actor.getFrameCount(0) / 2;
			(effect = new Effect(hitAnim, x, y, (byte)0)).layer = actor.homeY + 10;
			if (actor.hovered) {
				effect.posY -= heightOffset;
			}
			effect.attached = true;
		}
		effect.setMode((byte)2);
		effect.changeSequence(0, (byte)2);
		// Kind -10 is removed by updateEffects on its last frame.
		effect.kind = -10;
		actorList.add(effect);
		SpriteRenderer.effects.add(effect);
	}

	private void updateEffects() {
		// Entries marked on the previous tick are removed before the scan.
		removeDeadUnits(actorList);
		for (int n = 0; n < actorList.size(); ++n) {
			final Effect effect;
			switch ((effect = (Effect)actorList.get(n)).kind) {
				// Kind -11 is a fragment: on age 1 its speeds load from frameHeight and offsetX,
				// then it moves sideways by driftX while its height changes by a driftY that grows
				// by 1 each tick, and it ends after age 9.
				case -11: {
					++effect.age;
					if (effect.age == 1) {
						effect.driftX = effect.frameHeight;
						effect.driftY = effect.offsetX;
						break;
					}
					if (effect.age >= 1) {
						effect.posX += effect.driftX;
						effect.height -= effect.driftY;
						++effect.driftY;
						if (effect.age > 9) {
							effect.battleState = 11;
							break;
						}
						break;
					}
					break;
				}
				case -14:
				case -18: {
					// A slot 0 number on an active effect arcs: on age 1 its speeds load from
					// frameHeight and offsetX, then height falls by driftY, which grows by 2 per
					// tick, so offsetX -6 raises it 6, 4, 2 and 0 before it falls; it ends once
					// height reaches 0.
					if (effect.active && effect.slot == 0) {
						++effect.age;
						if (effect.age == 1) {
							effect.driftX = effect.frameHeight;
							effect.driftY = effect.offsetX;
							break;
						}
						if (effect.age >= 1) {
							effect.posX += effect.driftX;
							effect.height -= effect.driftY;
							effect.driftY += 2;
							if (effect.height <= 0) {
								effect.battleState = 11;
								break;
							}
							break;
						}
						break;
					}
					else {
						// Other numbers and the miss text only rise, by a step applied on even
						// frames, and end after age 10.
						++effect.age;
						if (effect.age == 1) {
							effect.driftY = effect.offsetX;
							break;
						}
						if (effect.age >= 1) {
							if (SpriteRenderer.frameCounter % 2L == 0L) {
								effect.height -= effect.driftY;
								++effect.driftY;
							}
							if (effect.age > 10) {
								effect.battleState = 11;
								break;
							}
							break;
						}
						break;
					}
				}
				case -16: {
					++effect.age;
					// delay is set only for frameCount -200 effects; other -16 effects keep the
					// constructor's value.
					if (effect.age > effect.delay) {
						effect.battleState = 11;
					}
					break;
				}
				case -10: {
					if (effect.isLastFrame()) {
						effect.battleState = 11;
						break;
					}
					break;
				}
			}
		}
	}

	/**
	 * Used by init so heroes and enemies are drawn and sorted along with the effects.
	 */
	private static void addAllToEffects(final CommandList list) {
		for (int n = 0; n < list.size(); ++n) {
			final Actor actor = (Actor)list.get(n);
			SpriteRenderer.effects.add(actor);
		}
	}

	public final void release() {
		// Auto-play battles award no gold.
		if (autoPlay) {
			goldReward = 0;
		}
		if (heroes != null) {
			for (int i = 0; i < heroes.size(); i++) {
				final Hero hero;
				// If the battle ends during hero 1003's form, its bonus HP and MP are removed and
				// both are refilled to the reduced maximums.
				if ((hero = (Hero)heroes.get(i)).battler.id == 1003 && bossEventState > 0) {
					bossEventState = 0;
					hero.battler.maxHp -= hero.bonusHp;
					hero.battler.maxMp -= hero.bonusMp;
					hero.battler.hp = hero.battler.maxHp;
					hero.battler.mp = hero.battler.maxMp;
				}
				// Each hero's battler mode is restored from savedMode.
				hero.battler.mode = hero.savedMode;
				// A hero with ailment 2 keeps status 2 after battle. Every other hero is cleared
				// to 7.
				if (hero.ailment != 2) {
					hero.ailment = 7;
					hero.battler.status = 7;
				}
				else {
					hero.ailment = 7;
					hero.battler.status = 2;
				}
				// After each hero's animation is released the list is cleared and set to null, so
				// update and paint must not run again before init.
				hero.getAnimation().release();
			}
			heroes.clear();
			heroes = null;
		}
		if (enemyList != null) {
			for (int i = 0; i < enemyList.size(); i++) {
				final BattleUnit unit;
				(unit = (BattleUnit)enemyList.get(i)).battler.mode = unit.savedMode;
				// Enemies leave with ailment and status 7.
				unit.ailment = 7;
				unit.battler.status = 7;
				if (unit.getAnimation() != null) {
					unit.getAnimation().release();
				}
			}
			enemyList.clear();
			enemyList = null;
		}
		if (actionMenu != null) {
			actionMenu.clear();
			actionMenu = null;
		}
		backgroundImage = null;
		buffImage = null;
		// The top bar returns to its normal 30 px height for the next battle.
		menuBarHeight = arenaTop;
		readyCount = 0;
		if (dropTable != null) {
			dropTable.clear();
			dropTable = null;
		}
		actionMode = 5;
		// These four sprites are released together, so they must all be set whenever hitAnim is.
		if (hitAnim != null) {
			hitAnim.release();
			statusAnim.release();
			effectSprite.release();
			castEffect.release();
		}
		if (attackSprite != null) {
			attackSprite.release();
			attackSprite = null;
		}
		// The static images statusIcons and shadowImage are cleared too, so drawUnit needs a new
		// init before it can draw.
		bleedEffect = null;
		commandSheet = null;
		uiSheet = null;
		numberSheet = null;
		backgroundImage2 = null;
		statusIcons = null;
		shadowImage = null;
		background = null;
		bossEventState = 0;
	}

	public final void paint(Graphics graphics) {
		Actor actor, previous;
		Effect entity;
		if (Game.isPaused()) {
			return;
		}
		gfx = graphics;
		// While the loading flag is set, paint hands control to Game.nextState instead of drawing.
		if (game.isLoadingScreen) {
			game.setScreen(Game.nextState);
			return;
		}
		// The scene is drawn unless an exit is in progress, in which case it is drawn only when
		// redrawNeeded asks for one frame.
		if (!game.exitRequested || game.exitRequested && game.redrawNeeded) {
			if (game.redrawNeeded) {
				game.redrawNeeded = false;
			}
			// Effects marked since the last frame are dropped before sorting, so a marked effect
			// is not drawn again.
			removeDeadUnits(effects);
			gfx.setClip(0, 0, screenWidth, screenHeight);
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			Util.drawImage(gfx, backgroundImage, 0, arenaTop);
			// insertion sort of the actors by their vertical position
			for (int i = 1; i < effects.size(); i++) {
				// The inner loop stops at the first pair already in order, so entries at equal
				// depth keep their current order.
				for (int j = i; j > 0; j--) {
					actor = (Actor)effects.get(j);
					previous = (Actor)effects.get(j - 1);
					// Entries with triggered set compare by layer instead of posY, which lets
					// effects sort in front of or behind units independently of their y.
					boolean before;
					if (actor.triggered && previous.triggered) {
						before = actor.layer < previous.layer;
					} else if (actor.triggered) {
						before = actor.layer < previous.posY;
					} else if (previous.triggered) {
						before = actor.posY < previous.layer;
					} else {
						before = actor.posY < previous.posY;
					}
					if (before) {
						actor = (Actor)effects.get(j);
						effects.set(j, effects.get(j - 1));
						effects.set(j - 1, actor);
						continue;
					}
					break;
				}

			}

			// Drift is applied here, so effect movement happens once per painted frame rather than
			// once per logic tick.
			for (int i = 0; i < effects.size(); i++) {
				actor = (Actor)effects.get(i);
				// Entries flagged rendered are treated as Effects and cast accordingly.
				if (actor.rendered) {
					entity = (Effect)actor;
					// Effects flagged drifts move by (driftX, driftY) each frame. Kinds -20 and -21
					// are excluded because they use those fields as an origin or size.
					if (entity.drifts && entity.kind != -20 && entity.kind != -21) {
						entity.posX += entity.driftX;
						entity.posY += entity.driftY;
					}
				}
				// Negative kinds are drawn by the custom cases below; every other entry uses its
				// own draw plus the turn cursor icons.
				switch (actor.kind) {
				case -21:
					// wave trail drawn back from the head
					entity = (Effect)effects.get(i);
					if (entity != null) {
						entity.changeSequence(6, (byte)3);
						entity.step++;
						entity.posX = entity.driftX + 40 * entity.step;
						entity.posY = entity.driftY;
						if (entity.posX < screenWidth + 20) {
							entity.draw(gfx);
						}
						entity.changeSequence(7, (byte)3);
						int segment = entity.getFrameCount(7);
						entity.posX = entity.driftX + segment;
						entity.posY = entity.driftY;
						entity.draw(gfx);
						// The head advances 40 px per frame, and the trail fills the distance back
						// to driftX with 40 * step / segment copies. For example, step 3 and
						// segment 20 give 6 copies. segment must be positive or the division
						// throws.
						for (int k = 0; k < 40 * entity.step / segment; k++) {
							entity.posX = entity.driftX + 40 * entity.step - k * segment;
							int wave = k % 12;
							if (wave < 3) {
								entity.posY = entity.driftY - (wave << 1);
							} else if (wave < 9 && wave >= 3) {
								entity.posY = entity.driftY - 6 + (wave - 3 << 1);
							} else if (wave < 12 && wave >= 9) {
								entity.posY = entity.driftY + 6 - (wave - 9 << 1);
							}
							if (entity.posX < screenWidth + segment) {
								entity.draw(gfx);
							}
						}
					}
					break;
				case -20:
					{
						// fading rectangle
						entity = (Effect)effects.get(i);
						// Looping effects fade in and the others fade out over frameIndex frames,
						// which must be nonzero: at elapsed 10 of 20 alpha is 127 in and 128 out.
						int alpha;
						if (entity.looping) {
							alpha = 255 * entity.elapsed / entity.frameIndex;
						} else {
							alpha = 255 - 255 * entity.elapsed / entity.frameIndex;
						}
						// Values under 5 snap to 0 and values over 250 to 255.
						if (alpha < 5) {
							alpha = 0;
						}
						if (alpha > 250) {
							alpha = 255;
						}
						Util.fillAlpha(gfx, entity.posX, entity.posY, entity.driftX, entity.driftY, entity.step, alpha);
						entity.elapsed++;
						break;
					}
				case -19:
					// particles; the first entry holds the emitter data
					if (particleSprite != null && particles != null) {
						// This block runs once for each kind -19 entry in the draw list, and each
						// run advances every particle once.
						int[] emitter = (int[])particles.get(0);
						for (int k = 1; k < particles.size(); k++) {
							int[] particle = (int[])particles.get(k);
							particleSprite.drawFrame(gfx, particle[0], particle[1], emitter[4], particle[4]);
							// emitter[5] is the shape: 0 drifts inside the area, 1 and 3 burst
							// from the centre, 2 jitters over an area that grows each frame, and 4
							// pulls particles in to the emitter corner.
							switch (emitter[5]) {
							case 0:
								particle[0] += particle[2];
								particle[1] += particle[3];
								particle[4]++;
								// A shape 0 particle is respawned once it leaves the area or
								// passes its sequence length.
								if (!(particle[0] <= emitter[0] + emitter[2] && particle[0] >= emitter[0] && particle[1] <= emitter[1] + emitter[3]
										&& particle[1] >= emitter[1] && particle[4] <= particleSprite.getAnimation().sequenceLength(emitter[4]))) {
									setSpawnParams(particleSprite.getAnimation(), emitter[4], emitter[5], particle, emitter[0], emitter[1], emitter[2], emitter[3]);
								}
								break;
							case 1:
								particle[0] += particle[2];
								particle[1] += particle[3];
								particle[4]++;
								if (particle[4] > particleSprite.lastFrameIndex(emitter[4]) + 1) {
									setSpawnParams(particleSprite.getAnimation(), emitter[4], emitter[5], particle, emitter[0], emitter[1], emitter[2], emitter[3]);
								}
								break;
							case 2:
								// Shape 2 widens the area by one pixel on each side every frame
								// and uses particle[2] as a life countdown; at 0 every kind -19
								// effect with state 7 or more is blocked.
								emitter[0]--;
								emitter[1]++;
								emitter[2]++;
								emitter[3]++;
								particle[0] = Util.random(emitter[0], emitter[0] + emitter[2]);
								particle[1] = Util.random(emitter[1], emitter[1] + emitter[3]);
								particle[2]--;
								if (particle[2] <= 0) {
									for (int m = 0; m < actorList.size(); m++) {
										Effect effect = (Effect)actorList.get(m);
										if (effect.state >= 7 && effect.kind == -19) {
											effect.blocked = true;
										}
									}
								}
								break;
							case 3:
								// Shape 3 particles are not respawned; once one passes its last
								// frame every kind -19 effect is blocked.
								particle[0] += particle[2];
								particle[1] += particle[3];
								particle[4]++;
								if (particle[4] > particleSprite.lastFrameIndex(emitter[4]) + 1) {
									for (int m = 0; m < actorList.size(); m++) {
										Effect effect = (Effect)actorList.get(m);
										if (effect.kind == -19) {
											effect.blocked = true;
										}
									}
								}
								break;
							case 4:
								// Shape 4 moves each particle from its start (particle[2],
								// particle[3]) to the emitter origin in particle[6] steps: from x
								// 100 toward 40 at step 2 of 5 it is at 100 - 60 * 2 / 5 = 76.
								particle[0] = particle[2] - (particle[2] - emitter[0]) * particle[5] / particle[6];
								particle[1] = particle[3] - (particle[3] - emitter[1]) * particle[5] / particle[6];
								particle[5]++;
								if (particle[5] >= particle[6]) {
									for (int m = 0; m < actorList.size(); m++) {
										Effect effect = (Effect)actorList.get(m);
										if (effect.kind == -19) {
											effect.blocked = true;
										}
									}
								}
								break;
							default:
								break;
							}
						}
					}
					break;
				case -18:
					entity = (Effect)effects.get(i);
					gfx.setColor(0xffffff);
					gfx.setClip(0, 0, screenWidth, screenHeight);
					// Drawn at the effect's posY minus its elevation in a fixed colour, with the
					// clip reset first.
					gfx.drawString("\u95ea\u907f", entity.posX, entity.posY - entity.elevation, 20);
					break;
				case -14:
					entity = (Effect)effects.get(i);
					// The number's colour row is the effect's state, passed as drawNumber's color.
					drawNumber(gfx, entity.frameWidth, entity.posX, entity.posY - entity.elevation, 1, entity.state);
					break;
				case -12:
					entity = (Effect)effects.get(i);
					if (entity != null) {
						// splitStyle is the style playEffect gave the two halves.
						switch (entity.splitStyle) {
						case 1:
							{
								// The effect is always drawn for the first 6 ticks, then only on
								// even frames. driftX keeps only its sign: speed 3 on ticks 2 to
								// 5, otherwise 1, and 0 after tick 6. Position changes only after
								// tick 3.
								if (entity.ticks < 6 || frameCounter % 2L == 0L) {
									entity.drawTransformed(gfx, entity.posX, entity.posY, entity.frameIndex, entity.getFrame(), entity.boundLeft, entity.boundTop, entity.boundRight, entity.boundBottom);
								}
								entity.ticks++;
								if (entity.ticks > 1 && entity.ticks < 6) {
									if (entity.driftX > 0) {
										entity.driftX = 3;
									} else {
										entity.driftX = -3;
									}
								} else if (entity.driftX > 0) {
									entity.driftX = 1;
								} else {
									entity.driftX = -1;
								}
								if (entity.ticks > 6) {
									entity.driftX = 0;
									entity.driftY = 0;
								}
								if (entity.ticks > 3) {
									entity.posX += entity.driftX;
									entity.posY += entity.driftY;
								}
								// move the vertical speed one step towards zero
								int speed = entity.driftY;
								entity.driftY = Math.abs(speed) >= 1 ? speed > 0 ? speed - 1 : speed + 1 : 0;
								if (entity.ticks > 10) {
									entity.phase = 11;
								}
								break;
							}
						case 3:
							// Style 3 halves move only while an enemy remains; the looping copy is
							// not drawn and only counts ticks.
							if (enemyList.size() > 0) {
								entity.ticks += 2;
								if (!entity.looping) {
									entity.drawTransformed(gfx, entity.posX, entity.posY, 0, entity.getFrame(), entity.boundLeft, entity.boundTop, entity.boundRight, entity.boundBottom);
								}
								if (entity.driftX == 0 && !entity.looping) {
									// Random horizontal speed from a roll of 0 to 100: under 10
									// gives -5, over 90 gives 5, 10 to 39 gives -3 or -6, 40 to 49
									// gives 3, 60 to 69 gives 4 and the rest 6; a roll of 55 gives
									// 6.
									int roll = Util.random(0, 100);
									if (roll < 10) {
										entity.driftX = -5;
									} else if (roll > 90) {
										entity.driftX = 5;
									} else if (roll < 20) {
										entity.driftX = -3;
									} else if (roll < 30) {
										entity.driftX = -6;
									} else if (roll < 40) {
										entity.driftX = -3;
									} else if (roll < 50) {
										entity.driftX = 3;
									} else if (roll >= 60 && roll < 70) {
										entity.driftX = 4;
									} else {
										entity.driftX = 6;
									}
								}
								entity.posX += entity.driftX;
								entity.posY += entity.driftY;
								// A half gets phase 11 once it is more than 18 px from originX,
								// and the looping copy once its ticks pass 15.
								if (Math.abs(entity.posX - entity.originX) > 18) {
									entity.phase = 11;
								}
								if (entity.looping && entity.ticks > 15) {
									entity.phase = 11;
								}
							}
							break;
						default:
							break;
						}
					}
					break;
				case -11:
					entity = (Effect)effects.get(i);
					gfx.setColor(0xff0000);
					gfx.setClip(0, 0, screenWidth, screenHeight);
					// Kind -11 is drawn as a two-pixel red line at its lifted position.
					gfx.drawLine(entity.posX, entity.posY - entity.elevation, entity.posX + 1, entity.posY - entity.elevation);
					break;
				default:
					actor.draw(gfx);
					// Cursor icons appear only in the action phase on the player turn and in the
					// scripted phase: mode 1 marks enemies, mode 2 marks heroes, and modes 5 and 6
					// mark the selected hero unless it is blocked.
					if (turnCount == 1) {
						if (playerTurn && turnCount != 3 && turnCount != 4 && turnCount != 0) {
							switch (actionMode) {
							case 1:
								if (enemyList.size() > 0 && actor.marked && !actor.hidden) {
									drawBottomIcon(gfx, actor);
								}
								break;

							case 2:
								if (heroes.size() > 0 && actor.marked && actor.hidden) {
									drawTopIcon(gfx, actor);
								}
								break;

							case 5:
								if (actor == heroes.get(heroes.selected) && !actor.blocked) {
									drawTopIcon(gfx, actor);
								}
								break;

							case 6:
								if (heroes.size() > 0 && !actor.blocked && actor == heroes.get(heroes.selected)) {
									drawTopIcon(gfx, actor);
								}
								break;
							}
						}
					} else {
						if (turnCount == 2) {
							switch (actionMode) {
							case 1:
								if (enemyList.size() > 0 && actor.marked && !actor.hidden) {
									drawBottomIcon(gfx, actor);
								}
								break;

							case 2:
								if (heroes.size() > 0 && actor.marked && actor.hidden) {
									drawTopIcon(gfx, actor);
								}
								break;

							case 5:
								if (actor == heroes.get(heroes.selected) && !actor.blocked) {
									drawTopIcon(gfx, actor);
								}
								break;
							}
						}
					}
					break;
				}
			}

			// Overlays are drawn after every actor so they sit on top.
			if (playerTurn) {
				switch (actionMode) {
				default:
					break;

				case 4:
					drawResultList(Game.allTabs, gfx);
					break;

				case 6:
					drawResultList(((Hero)heroes.get(heroes.selected)).battler.skills, gfx);
					break;

				case 0:
					if (heroes.size() > 0) {
						Hero hero = (Hero)heroes.get(heroes.selected);
						// The cross is drawn only while the hero is still choosing (direction 0).
						if (hero.direction == 0) {
							// Five direction tiles form a cross 18 px apart, centred on the
							// current hero. The tile for hero.command is then drawn again
							// highlighted.
							int crossX = hero.posX - hero.getFrameCount(0) / 2;
							if (hero.battler.id == 1003) {
								crossX += 10;
							}
							int crossY = hero.posY - hero.getHeight(0) / 2;
							drawCommandTile(gfx, commandSheet, crossX, crossY - 18, 2, false);
							drawCommandTile(gfx, commandSheet, crossX - 18, crossY, 3, false);
							drawCommandTile(gfx, commandSheet, crossX + 18, crossY, 1, false);
							drawCommandTile(gfx, commandSheet, crossX, crossY + 18, 4, false);
							drawCommandTile(gfx, commandSheet, crossX, crossY, 0, false);
							Image tiles;
							// In auto-play a highlight that is not the scripted choice uses the
							// gray sheet built by openMenu.
							if (autoPlay && hero.choiceIndex != hero.command) {
								if (highlightImage != null) {
									tiles = highlightImage;
								} else {
									tiles = commandSheet;
								}
							} else {
								tiles = commandSheet;
							}
							switch (hero.command) {
							default:
								break;

							case 0:
								drawCommandTile(gfx, tiles, crossX, crossY, 0, true);
								break;

							case 1:
								drawCommandTile(gfx, tiles, crossX + 18, crossY, 1, true);
								break;

							case 2:
								drawCommandTile(gfx, tiles, crossX, crossY - 18, 2, true);
								break;

							case 3:
								drawCommandTile(gfx, tiles, crossX - 18, crossY, 3, true);
								break;

							case 4:
								drawCommandTile(gfx, tiles, crossX, crossY + 18, 4, true);
								break;
							}
						}
					}
					break;
				}
			}

			// panelHeight is 220 - 125 - 30 = 65. The hero panel therefore starts at y 155, and the
			// cards at y 165 with a height of 44.
			int panelHeight = screenHeight - arenaHeight - arenaTop;
			int cardX = 0;
			drawPanel(gfx, 1, screenHeight - panelHeight, screenWidth - 3, panelHeight - 4);
			// three hero cards, the selected one twice as wide
			for (int card = 0; card < 3; card++) {
				// Cards are laid out left to right: the selected one is (176 - 14) / 2 = 81 px
				// wide and the others 40, each followed by a 2 px gap, and slots up to three
				// without a hero still get a blank card.
				int cardY = screenHeight - panelHeight + 4 + 6;
				int width = screenWidth - 14;
				int height = panelHeight - 11 - 10;
				if (!autoPlay) {
					if (card >= heroes.size()) {
						drawHeroCard(gfx, cardX + 5, cardY, width / 4, height, null, false);
					} else {
						Hero hero = (Hero)heroes.get(card);
						if (card == heroes.selected) {
							drawHeroCard(gfx, cardX + 5, cardY, width / 2, height, hero, true);
						} else {
							drawHeroCard(gfx, cardX + 5, cardY, width / 4, height, hero, false);
						}
					}
				}
				if (card == heroes.selected) {
					cardX += (screenWidth - 14) / 2 + 2;
				} else {
					cardX += (screenWidth - 14) / 4 + 2;
				}
			}
			gfx.setClip(0, 0, screenWidth, screenHeight);

			// queued messages: show each one for a while, then drop the first
			if (messageQueue.size() > 0) {
				// messageTimer counts painted frames, not logic ticks.
				if (messageTimer > 1) {
					messageTimer--;
				} else if (messageTimer == 1) {
					if (messageQueue.size() == 1) {
						messageQueue.clear();
						messageTimer = 0;
					} else {
						for (int l = 0; l < messageQueue.size() - 1; l++) {
							messageQueue.set(l, messageQueue.get(l + 1));
						}

						messageQueue.remove(messageQueue.size() - 1);
						// After the head is dropped the next message gets a fresh 12 frames.
						messageTimer = 12;
					}
				}
			}
			int barCenterX = screenWidth / 2;
			int barCenterY = menuBarHeight / 2;
			int itemX = 0;
			// The top bar is a card the full screen width and menuBarHeight tall.
			drawCard(gfx, barCenterX - screenWidth / 2, barCenterY - menuBarHeight / 2, screenWidth, menuBarHeight, 0xffa335, 0xbf5642, null);
			gfx.setClip(barCenterX - screenWidth / 2, barCenterY - menuBarHeight / 2, screenWidth, menuBarHeight);
			gfx.setColor(0);
			// A pending message replaces the action menu for this frame.
			CommandList menu = messageQueue.size() != 0 ? messageQueue : actionMenu;
			int menuY;
			int rowX;
			// The results state stacks entries vertically around the bar's middle; other states
			// lay them out in a row centred by the sum of their spacing plus 4 px gaps.
			if (turnCount == 3) {
				menuY = barCenterY + lineHeight - 4 - (menu.size() * lineHeight) / 2;
				rowX = 0;
			} else {
				for (int k = 0; k < menu.size(); k++) {
					itemX += ((Effect)menu.get(k)).spacing + 4;
				}

				rowX = (screenWidth - itemX) / 2;
				menuY = menuBarHeight / 2;
				itemX = 0;
			}
			for (int k = 0; k < menu.size(); k++) {
				Effect item = (Effect)menu.get(k);
				if (turnCount == 3) {
					rowX = screenWidth / 2 - item.height / 2;
					// In the vertical layout, nothing is drawn until the bar is tall enough for
					// the list. The bar grows by arenaHeight / 4 = 31 per frame: 30, 61, 92, 123,
					// 154, then it is capped at 155.
					if (menuBarHeight < 60 + lineHeight * menu.size()) {
						break;
					}
					itemX = 0;
				}
				switch (item.kind) {
				case 0:
					gfx.setClip(0, 0, screenWidth, screenHeight);
					// In the results layout each text is outlined and placed on its own row.
					if (turnCount == 3) {
						Game.drawOutlinedText(item.text, rowX + itemX, menuY + k * lineHeight + 1, 68, 0x913f00, item.textColor);
						break;
					}
					// Colours alternate on a 10-frame cycle, with textColor on frames 6 to 9.
					if (frameCounter % 10L > 5L) {
						gfx.setColor(item.textColor);
					} else {
						gfx.setColor(item.altColor);
					}
					if (messageQueue.size() > 0) {
						// Messages are centred on the screen; menu texts are drawn left-aligned at
						// the running x.
						gfx.drawString(item.text, screenWidth / 2, menuY - lineHeight / 2 + 1, 0x10 | 1);
						break;
					}
					gfx.drawString(item.text, rowX + itemX, menuY - lineHeight / 2 + 1, 0x10 | 4);
					break;

				case 1:
					// Kind 1 draws an icon cut from its own sheet at (posX, posY) with the label's
					// width and height.
					Util.drawRegion(gfx, item.icon, rowX + itemX, (menuY + k * lineHeight) - item.height / 2, item.posX, item.posY, item.width, item.height);
					break;

				case 2:
					int numberOffset = 10;
					if (turnCount != 3) {
						numberOffset = -5;
					}
					// Kind 2 draws the number stored in posX, 10 px lower in the results layout
					// and 5 px higher otherwise.
					drawNumber(gfx, item.posX, rowX + itemX, numberOffset + menuY + k * lineHeight - lineHeight + 1, 0, 0);
					break;

				case 3:
					// outlined text: dark copies around, white on top
					// menuY accumulates posY, so this shift also moves every item drawn after it.
					menuY += item.posY;
					Game.drawOutlinedText(item.text, screenWidth / 2, menuY - lineHeight / 2, 0x10 | 1, 0x913f00, 0xffffff);

					break;

				default:
					break;
				}
				itemX += item.spacing + 4;
				// Only the first message is drawn each frame.
				if (messageQueue.size() > 0) {
					break;
				}
			}
			if (turnCount == 3 && menuBarHeight < arenaBottom) {
				menuBarHeight += arenaHeight / 4;
				if (menuBarHeight > arenaBottom) {
					menuBarHeight = arenaBottom;
				}
			}
		}
		// While an exit is in progress only the message dialog updates, and the bounce updates
		// below are skipped.
		if (game.exitRequested) {
			game.updateMessageDialog(Game.activeMenu);
			return;
		}
		// The bounce and fall handling of every unit also runs here on each painted frame, in
		// addition to the calls in update's scripted phase.
		for (int i = 0; i < enemyList.size(); i++) {
			updateMonster((BattleUnit)enemyList.get(i), -8);
		}
		for (int i = 0; i < heroes.size(); i++) {
			updateHero((Hero)heroes.get(i), 8);
		}
	}

	private void showSkillName(int skillId) {
		// Queued in the bar, not as a timed message.
		addText(false, Game.skillTable.getName(skillId), 0xffffff, 0xffffff);
	}

	private void showUnitDetails(Actor actor) {
		actionMenu.clear();
		// The label shows the unit's slot number: heroes 1 to 3 and enemies from 4.
		addNumberLabel(actor.battler.slot);
		addNameLabel(false, actor);
	}

	private void addNameLabel(boolean isLeft, Actor actor) {
		addText(false, actor.battler.name, 0xffffff, 0xffffff);
	}

    private void addNumberLabel(int number) {
        // A kind 2 label: paint draws the number stored in posX, so the text of this label is not
        // drawn.
        addLabel(false, "闪避", 2, this.uiSheet, 16, number, 15, 0, 0, 0, 0);
    }

    private void showNumber(int number) {
        actionMenu.clear();
        String numberText = String.valueOf(number);
        // Kind 3 with posY 3 draws the number as centred outlined text and moves every later label
        // 3 px down.
        addLabel(false, numberText, 3, null, 0, 0, 3, 0, 0, 16777215, 268435455);
    }

    private void addText(boolean isTop, String text, int textColor, int altColor) {
        // anchor and dy both receive the text width in pixels.
        addLabel(isTop, text, 0, null, dream.Game.font.stringWidth(text), 0, 0, 0, dream.Game.font.stringWidth(text), textColor, altColor);
    }

    private void addLabel(boolean isTop, String text, int kind, Image icon, int anchor, int posX, int posY, int dx, int dy, int textColor, int altColor) {
        Effect label = new Effect(null);
        label.kind = kind;
        label.anchor = anchor;
        label.text = text;
        label.posX = posX;
        label.posY = posY;
        label.dx = dx;
        label.dy = dy;
        label.icon = icon;
        label.textColor = textColor;
        label.altColor = altColor;
        // top labels go to the separate queue and start a 12-frame countdown
        if (isTop) {
            // Queuing any top message restarts the countdown for the current head, not only for
            // the new entry.
            messageQueue.add(label);
            this.messageTimer = 12;
        } else {
            actionMenu.add(label);
        }
    }

    /**
     * Adds split-sprite effects for style 1 and 3; any other value adds nothing. Each effect
     * goes to both this instance's actorList and the shared static effects list.
     */
    public final void playEffect(BattleUnit unit, int style, boolean expected) {
        int size;
        switch (style) {
            case 0:
                return;
            case 1:
                // two halves of the unit's sprite, moving in opposite directions
                size = unit.getFrameCount(unit.getSequence());
                int direction = -1;
                for (int i = 0; i < 2; i++) {
                    // Both halves start at the unit's position and frame, so together they show
                    // the unit's sprite split in two.
                    Effect effect = new Effect(unit.getAnimation(), unit.battleX, unit.defense);
                    effect.kind = -12;
                    effect.boundRight = 0;
                    effect.boundBottom = -size / 2;
                    effect.boundLeft = 0;
                    // With size 40, boundBottom is -20 and boundTop is 0, then 20.
                    effect.boundTop = i * size / 2;
                    // Flipped before use, so the first half gets driftX 2 and the second -2.
                    direction = -direction;
                    effect.frameIndex = unit.frameIndex;
                    effect.hovered = unit.hovered;
                    effect.driftX = direction * 2;
                    effect.driftY = 0;
                    effect.splitStyle = style;
                    // targetIndex is the unit's position in the static effects list at the time of
                    // the call.
                    effect.targetIndex = effects.indexOf(unit);
                    this.actorList.add(effect);
                    effects.add(effect);
                }
                return;
            case 2:
                return;
            case 3:
                size = unit.getFrameCount(0);
                int copied = 0;
                for (int t = 0; t < 2; t++) {
                    Effect effect = new Effect(unit.getAnimation(), unit.battleX, unit.defense);
                    effect.kind = -12;
                    effect.boundRight = 0;
                    effect.boundBottom = -size / 2;
                    effect.boundLeft = 0;
                    effect.boundTop = t * size / 2;
                    effect.driftX = 0;
                    effect.driftY = 0;
                    // These assignments override the ones above, so each half ends with
                    // boundBottom size/2 and boundTop 0 or size/2.
                    effect.boundBottom = size / 2;
                    effect.boundTop = t == 0 ? 0 : size / 2;
                    effect.frameIndex = unit.frameIndex;
                    effect.hovered = unit.hovered;
                    effect.splitStyle = style;
                    effect.targetIndex = effects.indexOf(unit);
                    // the first pass adds an extra looping copy of the top half
                    if (copied == 0) {
                        effect.looping = true;
                        copied = 1;
                        // t-- repeats the first pass, so three effects are added: the looping top
                        // copy, the top half and the bottom half.
                        t--;
                    }
                    this.actorList.add(effect);
                    effects.add(effect);
                }
                return;
        }
    }

	public final void update(KeyInput keys) {
		// Once the battle has ended, every call returns here.
		if (inBattle) return;
		// Removed units leave the lists first, which also resets that list's selected index to 0.
		removeDeadUnits(this.enemyList);
		removeDeadUnits(this.heroes);
		// Nothing advances while an exit is pending or input is locked; only the effects update at
		// the end runs.
		if (!this.game.exitRequested && !Game.inputLocked) {
			Effect boss;
			// Hero 1003's form is reverted when the effect spawned by updateStatusEffects
			// (targetIndex -1, kind 3, phase 12, frameCount 12) is two frames from its end;
			// bossEventState -1 stops this from repeating.
			if (this.bossEventState == 0 && (boss = findEffect(-1, 3, 12, 12)) != null
					&& boss.getFrame() >= boss.getFrameCount(boss.frameIndex) - 2) {
				for (int i = 0; i < this.heroes.size(); i++) {
					Hero hero;
					if ((hero = (Hero) this.heroes.get(i)).battler.id == 1003) {
						hero.setAnimation(new Animation("/hero/hf_yangjian.j10"));
						hero.locked = false;
					}
				}
				this.bossEventState = -1;
			}

			switch (this.turnCount) {
			case 0:
				if (frameCounter == 0L) {
					// The wipe starts on the very first tick, and the state waits until the game
					// reports the animation finished.
					this.game.initWipe(screenHeight / 20, 0, 0, 1);
				}
				if (!this.game.animating) {
					if (this.autoPlay) {
						this.turnCount = 2;
					} else {
						this.turnCount = 5;
					}
				}
				break;
			case 1: {
				Hero lastHero;
				// every hero is down: game over, or revive the whole party
				for (int i = 0; i < this.heroes.size() && (lastHero = (Hero) this.heroes.get(i)).battleState == 8; i++) {
					// The loop runs on only while each hero is down, so reaching the last index
					// means the whole party is down.
					if (i == this.heroes.size() - 1) {
						if (!this.rewardPending) {
							// battleOver and the counters are reset only on the game-over path.
							if (battleOver) {
								battleOver = false;
								comboCount = 0;
								battleTicks = 0;
							}
							this.game.openMenu(0);
						} else {
							for (int j = 0; j < this.heroes.size(); j++) {
								Hero hero;
								(hero = (Hero) this.heroes.get(j)).battler.hp = hero.battler.maxHp;
								// The revival restores full HP and MP, clears pending damage,
								// ailments and buffs, and reapplies the equipment 137
								// regeneration.
								hero.battler.mp = hero.battler.maxMp;
								hero.tileY = 0;
								hero.usingItem = true;
								// usingItem is true only for the drawAttackEffect call.
								drawAttackEffect(hero, j, hero, 0);
								hero.usingItem = false;
								hero.battleState = 0;
								actionMenu.clear();
								hero.visible = false;
								hero.setBattleState(0);
								hero.ailment = 7;
								this.actionMode = 5;
								hero.blocked = false;
								hero.ailment = 7;
								hero.guarding = false;
								hero.dodging = false;
								hero.attackBuff = 0;
								hero.speedBuff = 0;
								hero.defenseBuff = 0;
								if (((BattleContext) hero.battler).getEquipmentId(2) == 137) {
									applySkillLevel(new int[] { 1, 1, 1, 100, 10 }, 1, hero, 500000);
								}
								if (hero.battler.id == 1003 && this.bossEventState >= 0) {
									this.bossEventState = -1;
									hero.setAnimation(new Animation("/hero/hf_yangjian.j10"));
									hero.locked = false;
									lastHero.battler.maxHp -= lastHero.bonusHp;
									lastHero.battler.maxMp -= lastHero.bonusMp;
									lastHero.battler.hp = lastHero.battler.maxHp;
									lastHero.battler.mp = lastHero.battler.maxMp;
								}
							}
							// After the revival one round of status ticks runs for both sides.
							this.playerTurn = true;
							updateStatusEffects(this.heroes);
							updateStatusEffects(this.enemyList);
							// Every actor is queued again in effects with battleState 11.
							for (int j = 0; j < this.actorList.size(); j++) {
								Actor sprite = (Actor) this.actorList.get(j);
								sprite.battleState = 11;
								effects.add(sprite);
							}
							this.rewardPending = false;
						}
					}
				}

				// enemy side acts
				BattleUnit actingEnemy;
				// The acting enemy waits while its pendingDamage is not 0. Its direction drives
				// the phase: 0 chooses an action, 1 moves to the next enemy, 2 runs the action one
				// frame per tick.
				if (!this.playerTurn && this.enemyList.size() > 0
						&& (actingEnemy = (BattleUnit) this.enemyList.get(this.enemyList.selected)).pendingDamage == 0) {
					enemyAction: switch (actingEnemy.direction) {
					case 0:
						if ((this.heroes.size() > 0) && (actingEnemy.battleState == 0)) {
							// Enemies with visible set do not act and are marked done.
							if (actingEnemy.visible) {
								actingEnemy.blocked = true;
								break enemyAction;
							}
							// A scared enemy loses its action and goes straight to choosing the
							// next enemy.
							if (actingEnemy.scared) {
								actingEnemy.blocked = true;
								actingEnemy.direction = 1;
								break enemyAction;
							}
							// The enemy waits while any hero without battleState 8 is still visible
							// or has tileY above 0.
							boolean heroBusy = false;
							for (int i = 0; i < this.heroes.size(); i++) {
								Hero hero;
								if (((hero = (Hero) this.heroes.get(i)).battleState == 8)
										|| (!hero.visible) && (hero.tileY <= 0)) continue;
								heroBusy = true;
								break;
							}

							if (!heroBusy) {
								// The skill chance is 40, and 100 for typeId above 3000. Without a
								// skill, the enemy takes the plain action, actionKind 1.
								int chance = 40;
								if (actingEnemy.battler.id > 3000) {
									chance = 100;
								}
								// The roll passes when the result is at most chance, and only if
								// the enemy knows at least one skill.
								if ((Util.random(0, 100) <= chance) && (actingEnemy.battler.skills.size() > 0)) {
									actingEnemy.battler.skills.selected = Util.random(0, actingEnemy.battler.skills.size() - 1);
									int skillId = ((int[]) actingEnemy.battler.skills.get(actingEnemy.battler.skills.selected))[0];
									// The targets are random living heroes, as many as the skill's
									// target count.
									selectRandomTargets(Game.skillTable.getTargets(skillId));
									applySkill(actingEnemy, skillId);
								} else {
									selectRandomTargets(1);
									actingEnemy.actionKind = 1;
								}
								// Type 3005 adds skill 32 when fewer than 3 enemies remain. Type
								// 3006 needs fewer than 2 enemies and also a Util.random(0, 3)
								// result of 0.
								if ((actingEnemy.battler.id == 3005) && (this.summonBattle)
										&& (this.enemyList.size() < 3)) {
									// Each applySkill call overwrites skillId and, through its
									// action-kind switch, actionKind, so the last call decides the
									// action: a summon by 3005 or 3006, or the opening skill 33,
									// replaces the rolled choice.
									applySkill(actingEnemy, 32);
								}
								if ((actingEnemy.battler.id == 3006) && (this.summonBattle)
										&& (this.enemyList.size() < 2) && (Util.random(0, 3) == 0)) {
									applySkill(actingEnemy, 32);
								}
								if (this.openingSkillPending) {
									applySkill(actingEnemy, 33);
									this.openingSkillPending = false;
								}
								actionMenu.clear();
								actingEnemy.direction = 2;
								actingEnemy.frame = 0;
								// The heroes' hit counters and per-action flags are cleared before
								// the action starts.
								resetList(this.heroes);
							}
						}
						break;
					case 1:
						for (int i = 0; i < this.enemyList.size(); i++) {
							BattleUnit battleUnit;
							// The next enemy that is neither blocked nor visible takes over;
							// blocked enemies have already acted.
							if (!(battleUnit = (BattleUnit) this.enemyList.get(i)).blocked && !battleUnit.visible) {
								this.enemyList.selected = i;
								battleUnit.setBattleState(0);
								break enemyAction;
							}
						}

						for (int i = 0; i < this.heroes.size(); i++) {
							// The player turn waits until no hero has an actionDelay left.
							if (((Hero) this.heroes.get(i)).actionDelay != 0) {
								break enemyAction;
							}
						}
						actionMenu.clear();
						this.turnCount = 5;
						frameCounter = 0L;
						// Enemies marked scared this round become confirmed and lose scared; all
						// others lose confirmed.
						for (int i = 0; i < this.enemyList.size(); i++) {
							BattleUnit battleUnit;
							if ((battleUnit = (BattleUnit) this.enemyList.get(i)).scared) {
								battleUnit.scared = false;
								battleUnit.confirmed = true;
							} else {
								battleUnit.confirmed = false;
							}
						}
						break;
					case 2:
						dispatchEnemyAction(actingEnemy);
						break;
					default:
						break;
					}
				}

				// player side input, paused while any enemy is still dying
				heroInput: {
					if (this.heroes.size() >= 0) {
						// Hero input is suspended for the whole tick while any enemy is at
						// battleState 8.
						for (int i = 0; i < this.enemyList.size(); i++) {
							if (((BattleUnit) this.enemyList.get(i)).battleState == 8) {
								break heroInput;
							}
						}
						if (this.playerTurn) {
							Hero hero;
							// The selected hero's direction works as for enemies: 0 takes menu
							// input by actionMode, 1 picks the next hero, 2 runs its action.
							heroPhase: switch ((hero = (Hero) this.heroes.get(this.heroes.selected)).direction) {
							case 0:
								switch (this.actionMode) {
								case 0:
									handleCommandMenu(hero, keys);
									break;
								case 1:
									handleEnemyTargetInput(hero, keys);
									break;
								case 2:
									handleHeroTargetInput(hero, keys);
									break;
								case 4:
									handleSkillMenu(Game.allTabs, hero, keys);
									break;
								case 5:
									handleWaitInput(hero, keys);
									break;
								case 6:
									handleSkillMenu(hero.battler.skills, hero, keys);
									break;
								default:
									break;
								}
								break;
							case 1:
								// Heroes at battleState 8 are marked blocked so they are skipped. If
								// no unblocked hero remains, the enemy turn starts (turnCount 6).
								for (int i = 0; i < this.heroes.size(); i++) {
									Actor inputHero;
									if ((inputHero = (Actor) this.heroes.get(i)).battleState == 8) {
										inputHero.blocked = true;
									} else if (!inputHero.blocked) {
										this.heroes.selected = i;
										this.actionMode = 5;
										break heroPhase;
									}
								}
								this.turnCount = 6;
								frameCounter = 0L;
								break;
							case 2:
								if (this.enemyList.size() > 0) {
									dispatchAction(hero);
								}
								break;
							default:
								break;
							}
						}
					}
				}
				// When no enemy remains the results start on the experience page, and the heroes
				// get one more status tick.
				if (this.enemyList.size() <= 0) {
					resetFired = false;
					this.turnCount = 3;
					this.resultStep = 1;
					frameCounter = 0L;
					actionMenu.clear();
					messageQueue.clear();
					updateStatusEffects(this.heroes);
				}
				break;
			}
			case 2:
				// The scripted phase runs the bounces here as well, since scripted hits come from
				// refreshActor.
				for (int i = 0; i < this.heroes.size(); i++) {
					updateHero((Hero) this.heroes.get(i), 6);
				}

				for (int i = 0; i < this.enemyList.size(); i++) {
					updateMonster((BattleUnit) this.enemyList.get(i), -8);
				}

				// awaitedCommand 1 runs the scripted actor's action each tick, 2 waits for the
				// bounces to end, 3 forwards keys to the current menu.
				switch (this.awaitedCommand) {
				case 1:
					// For a hero, endTurn clears awaitedCommand in auto-play; for an enemy it is
					// also cleared once the enemy is blocked.
					if (this.scriptedActorIsHero) {
						dispatchAction((Hero) this.heroes.get(this.heroes.selected));
					} else {
						dispatchEnemyAction((BattleUnit) this.enemyList.get(this.enemyList.selected));
						if (((BattleUnit) this.enemyList.get(this.enemyList.selected)).blocked) {
							this.awaitedCommand = 0;
						}
					}
					break;
				case 2: {
					boolean finished = true;
					for (int i = 0; i < effects.size(); i++) {
						Actor unit;
						// Waiting ends when no unit entry is still at battleState 6.
						if (!(unit = (Actor) effects.get(i)).rendered && unit.battleState == 6) {
							finished = false;
							break;
						}
					}
					if (finished) {
						this.awaitedCommand = 0;
					}
					break;
				}
				case 3: {
					Hero hero = (Hero) this.heroes.get(this.heroes.selected);
					switch (this.actionMode) {
					case 0:
						handleCommandMenu(hero, keys);
						break;
					case 1:
						handleEnemyTargetInput(hero, keys);
						break;
					case 2:
						handleHeroTargetInput(hero, keys);
						break;
					case 4:
						handleSkillMenu(Game.allTabs, hero, keys);
						break;
					case 5:
						handleWaitInput(hero, keys);
						break;
					case 6:
						handleSkillMenu(hero.battler.skills, hero, keys);
						break;
					default:
						break;
					}
					break;
				}
				default:
					break;
				}
				break;
			case 3:
				// battle results: experience, level-up texts, then gold and items
				switch (this.resultStep) {
				case 1:
					// Experience lines are added only while the list is empty, so they appear
					// once. Heroes at battleState 8 get 0 experience.
					if (actionMenu.size() == 0) {
						for (int i = 0; i < this.heroes.size(); i++) {
							Hero hero;
							if ((hero = (Hero) this.heroes.get(i)).battleState == 8) {
								hero.expGain = 0;
							}
							addText(false, new StringBuffer().append(hero.battler.name)
									.append(" \u7ecf\u9a8c + ")
									.append(hero.expGain).toString(),
									16777215, 16777215);
						}
					}
					// This page advances after frame 12, or from frame 5 when one of the 4128 keys
					// is pressed.
					if ((frameCounter <= 12) && (!keys.isPressed(4128) || (frameCounter <= 4))) {
						break;
					}
					actionMenu.clear();
					for (int i = 0; i < this.heroes.size(); i++) {
						Hero hero;
						((BattleContext) (hero = (Hero) this.heroes.get(i)).battler).log.clear();
						// Each battler's log is cleared before gainExp, so only this battle's
						// texts remain.
						CommandList skillTexts;
						// gainExp returns the lines to show for this gain, or null when there are
						// none.
						if ((skillTexts = ((BattleContext) hero.battler).gainExp(hero.expGain)) != null) {
							for (int j = 0; j < skillTexts.size(); j++) {
								addText(false, (String) skillTexts.get(j), 16777215, 16777215);
							}
						}
					}
					// Any such lines get their own page (step 3) before the upgrade descriptions.
					if (actionMenu.size() > 0) {
						frameCounter = 0L;
						this.resultStep = 3;
						// Returning here also skips this tick's effects update and frameCounter
						// step, so the next page counts from 0.
						return;
					}
					// resultStep 4 shows descriptions for the first hero that has any, and
					// heroes.selected records which hero that is.
					this.heroes.selected = 0;
					for (int i = 0; i < this.heroes.size(); i++) {
						Hero hero;
						String[] descriptions;
						if ((descriptions = ((BattleContext) (hero = (Hero) this.heroes.get(i)).battler).describeUpgrades()) != null) {
							for (int j = 0; j < descriptions.length; j++) {
								if (descriptions[j] != null) {
									if (actionMenu.size() == 0) {
										addNameLabel(false, hero);
									}
									addText(false, descriptions[j], 16777215, 16777215);
								}
							}
						}
						if (actionMenu.size() > 0) {
							this.heroes.selected = i;
							this.resultStep = 4;
							frameCounter = 0L;
							return;
						}
					}
					// With no lines at all the results go straight to the drop pages.
					this.resultStep = 2;
					frameCounter = 0L;
					// The drop cursor restarts at 0, which also makes the gold line appear on the
					// first page.
					this.dropTable.selected = 0;
					break;
				case 2:
					if (actionMenu.size() == 0) {
						// The gold line appears only while the cursor is still 0, that is on the
						// first drop page.
						if (this.dropTable.selected == 0) {
							addText(false, "\u83b7\u5f97\u91d1\u94b1", 16777215, 16777215);
							addNumberLabel(this.goldReward);
						}
						if (this.dropTable.size() > 0) {
							addText(false, "\u83b7\u5f97\u9053\u5177", 16777215, 16777215);
							// up to four drops per page
							int start;
							// Shows at most four drops per page, and dropTable.selected moves past
							// each one so the next page continues from there. With 6 drops, page
							// one shows items 0–3 (index 4) and page two shows 4–5 (index 6, equal
							// to size).
							for (int i = start = this.dropTable.selected;
									i < ((start + 4 > this.dropTable.size()) ? this.dropTable.size() : start + 4); i++) {
								int[] item = (int[]) this.dropTable.get(i);
								int color = 16777215;
								// Rarity 1 and 2 items get their own text colours; others keep the
								// default.
								switch (Game.itemTable.getRarity(item[0])) {
								case 1:
									color = 2536048;
									break;
								case 2:
									color = 10289325;
									break;
								default:
									break;
								}
								if (item[1] > 1) {
									addText(false, new StringBuffer()
											.append(Game.getLabel(item[0])).append(" x ")
											.append(item[1]).toString(), color, 16777215);
								} else {
									addText(false, Game.getLabel(item[0]), color, 16777215);
								}
								this.dropTable.selected += 1;
							}
						}
					}
					if ((frameCounter <= 12) && ((frameCounter <= 4) || (!keys.isPressed(4128)))) {
						break;
					}
					// Items are granted only once the last drop page has been confirmed, so
					// leaving earlier grants nothing. Heroes still at battleState 8 come back with 1
					// hp.
					if (this.dropTable.selected >= this.dropTable.size()) {
						for (int i = 0; i < this.heroes.size(); i++) {
							Hero hero;
							(hero = (Hero) this.heroes.get(i)).battler.animState = ((byte) hero.ailment);
							// Each hero's remaining ailment is copied into the battler's
							// animState.
							if (hero.battleState == 8) {
								hero.setBattleState(0);
								hero.battler.hp = 1;
							}
						}
						// All drops are granted at once through Game.addBonus, only after the last
						// page.
						for (int i = 0; i < this.dropTable.size(); i++) {
							Game.addBonus(((int[]) this.dropTable.get(i))[0],
									((int[]) this.dropTable.get(i))[1]);
						}
						actionMenu.clear();
						battleWon = true;
						// turnCount 7 calls startBattle, which releases the battle.
						this.turnCount = 7;
						frameCounter = 0L;
						break;
					}
					// Clearing the menu makes the next tick build the following page.
					actionMenu.clear();
					break;
				case 3:
					if ((frameCounter <= 12) && ((frameCounter <= 4) || (!keys.isPressed(4128)))) {
						break;
					}
					actionMenu.clear();
					this.heroes.selected = 0;
					for (int i = 0; i < this.heroes.size(); i++) {
						Hero hero;
						String[] descriptions = ((BattleContext) (hero = (Hero) this.heroes.get(i)).battler).describeUpgrades();
						for (int j = 0; j < descriptions.length; j++) {
							if (descriptions[j] != null) {
								if (actionMenu.size() == 0) {
									addNameLabel(false, hero);
								}
								addText(false, descriptions[j], 16777215, 16777215);
							}
						}
						if (actionMenu.size() > 0) {
							this.heroes.selected = i;
							this.resultStep = 4;
							frameCounter = 0L;
							return;
						}
					}
					this.resultStep = 2;
					frameCounter = 0L;
					this.dropTable.selected = 0;
					break;
				case 4:
					if ((frameCounter <= 12) && ((frameCounter <= 4) || (!keys.isPressed(4128)))) {
						break;
					}
					actionMenu.clear();
					this.heroes.selected = 0;
					for (int i = 0; i < this.heroes.size(); i++) {
						Hero hero;
						String[] descriptions = ((BattleContext) (hero = (Hero) this.heroes.get(i)).battler).describeUpgrades();
						for (int j = 0; j < descriptions.length; j++) {
							if (descriptions[j] != null) {
								if (actionMenu.size() == 0) {
									addNameLabel(false, hero);
								}
								addText(false, descriptions[j], 16777215, 16777215);
							}
						}
						if (actionMenu.size() > 0) {
							this.heroes.selected = i;
							this.resultStep = 4;
							frameCounter = 0L;
							return;
						}
					}
					this.resultStep = 2;
					frameCounter = 0L;
					this.dropTable.selected = 0;
					break;
				default:
					break;
				}
				break;
			case 4:
				// Escape: the battle is released at once and inBattle stops further updates.
				release();
				inBattle = true;
				battleWon = false;
				this.turnCount = 7;
				// Keys are reset so the press that chose the escape does not carry over.
				keys.reset();
				break;
			case 5: {
				// The player turn start waits 10 frames, or 15 if any hero's ailment is not 7.
				int waitFrames = 10;
				// hasEffects is true when any hero has a non-null skillEffects array or is
				// flipped.
				boolean hasEffects = false;
				for (int i = 0; i < this.heroes.size(); i++) {
					if (((Hero) this.heroes.get(i)).skillEffects != null
							|| ((Hero) this.heroes.get(i)).flipped) {
						hasEffects = true;
					}
					if (((Hero) this.heroes.get(i)).ailment != 7) {
						waitFrames = 15;
					}
				}
				// Frame 1 of the player-turn start: the banner text, the enemies' turn flags
				// cleared, the heroes' status ticks and ailment damage, and the first ready hero
				// selected.
				if (frameCounter == 1L) {
					actionMenu.clear();
					addText(false, "\u6211\u65b9\u884c\u52a8", 16777215, 16777215);
					for (int i = 0; i < this.enemyList.size(); i++) {
						BattleUnit battleUnit;
						(battleUnit = (BattleUnit) this.enemyList.get(i)).direction = 0;
						battleUnit.blocked = false;
					}
					this.actionMode = 5;
					updateStatusEffects(this.heroes);
					for (int i = 0; i < this.heroes.size(); i++) {
						applySkillEffects((Actor) this.heroes.get(i));
					}
					selectFirstAliveHero();
					break;
				}
				// Exactly at waitFrames, and only if some hero has skillEffects or is flipped, the
				// turn state is reset once.
				if ((frameCounter == waitFrames) && hasEffects) {
					resetTurnState(this.heroes);
					selectFirstAliveHero();
					break;
				}
				if (frameCounter > waitFrames) {
					for (int i = 0; i < this.heroes.size(); i++) {
						Actor hero;
						// If any hero has ailment 9, the pass in turnCount 8 runs first, with
						// the player side marked active.
						if ((hero = (Actor) this.heroes.get(i)).ailment == 9) {
							this.turnCount = 8;
							frameCounter = 0L;
							this.playerTurn = true;
							hero.direction = 0;
							this.heroes.selected = 0;
							// Returning here skips this tick's effects update and frameCounter
							// step.
							return;
						}
					}
					// Every hero gets one action point and the action phase starts on the player
					// side.
					this.turnCount = 1;
					for (int i = 0; i < this.heroes.size(); i++) {
						((Hero) this.heroes.get(i)).actionPoints = 1;
					}
					this.playerTurn = true;
					frameCounter = 0L;
					actionMenu.clear();
				}
				break;
			}
			case 6: {
				// The enemy turn start waits 5 frames, or 20 if any enemy's ailment is not 7.
				int waitFrames = 5;
				for (int i = 0; i < this.enemyList.size(); i++) {
					if (((BattleUnit) this.enemyList.get(i)).ailment != 7) {
						waitFrames = 20;
						break;
					}
				}
				// Frame 1 of the enemy-turn start: standing heroes are reset for the next round,
				// and the enemies get their status ticks, ailment damage and position reset.
				if (frameCounter == 1L) {
					actionMenu.clear();
					addText(false, "\u654c\u4eba\u884c\u52a8", 16777215, 16777215);
					for (int i = 0; i < this.heroes.size(); i++) {
						Hero hero;
						if ((hero = (Hero) this.heroes.get(i)).battleState != 8) {
							hero.blocked = false;
							hero.direction = 0;
							this.actionMode = 5;
							this.heroes.selected = 0;
						}
					}
					updateStatusEffects(this.enemyList);
					for (int i = 0; i < this.enemyList.size(); i++) {
						applySkillEffects((BattleUnit) this.enemyList.get(i));
					}
					resetTurnState(this.enemyList);
					// When ambushed with several enemies, all get hitPoints -50 and one at
					// random gets 50. A lone enemy gets damageBonus 50 and hitPoints 0
					// instead.
					if (this.ambushed) {
						if (this.enemyList.size() > 1) {
							for (int i = 0; i < this.enemyList.size(); i++) {
								((BattleUnit) this.enemyList.get(i)).hitPoints = -50;
							}
							int chosen = Util.random(0, this.enemyList.size() - 1);
							((BattleUnit) this.enemyList.get(chosen)).hitPoints = 50;
							break;
						}
						if (this.enemyList.size() == 1) {
							((BattleUnit) this.enemyList.get(0)).damageBonus = 50;
							((BattleUnit) this.enemyList.get(0)).hitPoints = 0;
						}
					}
					break;
				}
				// After waitFrames the action phase starts on the enemy side.
				if (frameCounter > waitFrames) {
					this.turnCount = 1;
					frameCounter = 0L;
					this.playerTurn = false;
				}
				break;
			}
			case 7:
				// startBattle releases everything and sets inBattle, ending the battle.
				startBattle(10);
				break;
			case 8:
				if (this.playerTurn) {
					// The confused pass walks the heroes by heroes.selected and returns to the
					// action phase once the index passes the end.
					if (this.heroes.selected < this.heroes.size()) {
						Actor hero = (Actor) this.heroes.get(this.heroes.selected);
						switch (hero.direction) {
						case 0: {
							CommandList side;
							// hidden actors use heroes as their side, so a confused hero picks its
							// random target from its own party.
							if (hero.hidden) {
								side = this.heroes;
							} else {
								side = this.enemyList;
							}
							// a confused unit picks a random living neighbour as its target
							if ((hero.ailment == 9) && (hero.battleState != 8)) {
								side.selected = side.selected;
								if (Util.random(0, 100) < 50) {
									// Steps with wrap-around, skipping units at battleState 8.
									// Getting back to its own index means no other living unit
									// exists, and the pass ends.
									side.selected = (--side.selected < 0) ? side.size() - 1 : side.selected;
									while ((side.selected != side.selected)
											&& ((Actor) side.get(side.selected)).battleState == 8) {
										side.selected = (--side.selected < 0) ? side.size() - 1 : side.selected;
									}
								} else {
									side.selected = (++side.selected > side.size() - 1) ? 0 : side.selected;
									while ((side.selected != side.selected)
											&& ((Actor) side.get(side.selected)).battleState == 8) {
										side.selected = (++side.selected > side.size() - 1) ? 0 : side.selected;
									}
								}
								if (side.selected == side.selected) {
									this.turnCount = 1;
									hero.frame = 0;
									resetList(side);
									break;
								}
								hero.actionKind = 1;
								actionMenu.clear();
								hero.direction = 2;
								hero.frame = 0;
								resetList(side);
								break;
							}
							if (side.selected < side.size() - 1) {
								side.selected += 1;
								break;
							}
							this.turnCount = 1;
							hero.frame = 0;
							resetList(side);
							break;
						}
						// A hero that finished its confused action hands over to the next index.
						case 1:
							if (this.heroes.selected < this.heroes.size()) {
								this.heroes.selected += 1;
								break;
							}
							this.turnCount = 1;
							this.heroes.selected = 0;
							this.actionMode = 5;
							break;
						case 2:
							dispatchAction((Hero) hero);
							break;
						default:
							break;
						}
						break;
					}
					actionMenu.clear();
					this.heroes.selected = 0;
					this.turnCount = 1;
					return;
				}
				break;
			default:
				break;
			}

			// Effects age and the frame counter advances once per logic tick; the locked branch
			// below only ages effects.
			updateEffects();
			frameCounter += 1L;
			return;
		}
		updateEffects();
	}

    public final void startBattle(int battleId) {
        // Ends the battle: update returns at once from now on, and release frees the actors,
        // images and sprites.
        frameCounter = 0L;
        inBattle = true;
        this.release();
    }

    /**
     * commandRects holds {x, y, w, h} rects. idx must be 0..4: selected true (the chosen command)
     * uses rows 0..4 and false rows 5..9. The frame is centred on (x, y); for example, row 0 at
     * 35x31 is drawn from x - 17, y - 15.
     */
    private void drawCommandTile(Graphics g, Image img, int x, int y, int idx, boolean selected) {
        int offset = selected ? 0 : 5;
        Util.drawRegion(g, img, x - this.commandRects[idx + offset][2] / 2, y - this.commandRects[idx + offset][3] / 2, this.commandRects[idx + offset]);
    }

    private void drawTopIcon(Graphics g, Actor actor) {
        if (this.heroes.size() > 0) {
            //图标画在角色头顶上方，并随帧计数上下浮动
            int x = actor.battleX;
            // The icon floats 30 px above the top of sequence 0; heroes 1001 and 1003 get it 20
            // and 5 px lower.
            int y = actor.defense - actor.getHeight(0) - 30;
            if (actor.battler.id == 1001) {
                y += 20;
            } else if (actor.battler.id == 1003) {
                y += 5;
            }

            // frameCounter % 4 of 0, 1, 2 and 3 moves the icon 2, 1, 0 and -1 px down, a four-tick
            // bob.
            y -= (int)(frameCounter % 4L) - 2;
            if (this.commandSheet != null) {
                Util.drawRegion(g, this.commandSheet, x, y, 54, 82, 14, 19);
            }

        }
    }

    private void drawBottomIcon(Graphics g, Actor actor) {
        if (this.enemyList.size() > 0) {
            int x = actor.battleX;
            // Hovered enemies are also lifted by heightOffset.
            int y = actor.defense - actor.getHeight(0) - (actor.hovered ? heightOffset : 0) - 30;
            y -= (int)(frameCounter % 4L) - 2;
            if (this.commandSheet != null) {
                Util.drawRegion(g, this.commandSheet, x, y, 54, 82, 14, 19);
            }

        }
    }

    private static void tickCounter(Actor actor) {
        // animState counts the actions this unit still has this turn: above 1 it is decremented
        // and the unit chooses again, otherwise the unit is blocked until the next turn start.
        if (actor.animState > 1) {
            actor.animState--;
            actor.direction = 0;
        } else {
            actor.blocked = true;
        }
    }

    private static void scrollUp(CommandList list, boolean flag) {
        if (list.size() > 0) {
            // Moving up from 0 wraps to the last entry and shows the last page: with 7 entries and
            // page size 4 the window becomes 3 to 6.
            list.selected = list.selected - 1 < 0 ? list.size() - 1 : --list.selected;
            if (list.selected == list.size() - 1) {
                list.lastVisible = list.size() - 1;
                list.firstVisible = list.lastVisible - list.pageSize + 1 > 0 ? list.lastVisible - list.pageSize + 1 : 0;
            } else if (list.selected < list.firstVisible) {
                list.firstVisible -= 1;
                list.lastVisible -= 1;
            }
        }
    }

    private static void resetWindow(CommandList list, int pageSize) {
        list.pageSize = pageSize;
        list.firstVisible = list.lastVisible = 0;
        // lastVisible is the smaller of pageSize - 1 and size - 1, so an empty list gets -1 and
        // the draw loop shows nothing.
        list.lastVisible += list.pageSize - 1 > list.size() - 1 ? list.size() - 1 : list.pageSize - 1;
        list.selected = 0;
    }

    private void scrollDown(CommandList list, boolean flag) {
        if (Game.isPaused()) {
            return;
        }
        // An empty list is left as it is.
        if (list.size() <= 0) {
            return;
        }
        // Wrapping past the end to 0 resets the window to the first page.
        list.selected = ++list.selected > list.size() - 1 ? 0 : list.selected;
        if (list.selected == 0) {
            resetWindow(list, list.pageSize);
        } else if (list.selected > list.lastVisible) {
            list.lastVisible += 1;
            list.firstVisible += 1;
        }
    }


    private void handleHeroTargetInput(Hero actor, KeyInput input) {
        if (input.isPressed(262176)) {
            if (this.autoPlay) {
                // In auto-play, confirm on a single target advances only once the hero at
                // choiceIndex is marked; it never clears actionMenu.
                if (actor.counter == 1) {
                    if (((Hero)this.heroes.get(actor.choiceIndex)).marked) {
                        this.awaitedCommand = 0;
                        this.actionMode = 3;
                    }
                } else if (actor.counter > 1) {
                    this.awaitedCommand = 0;
                    this.actionMode = 3;
                }

                return;
            }

            // Confirm ends the choice: the hero runs its action from the next update (direction
            // 2).
            actor.frame = 0;
            this.actionMode = 3;
            actor.direction = 2;
            actionMenu.clear();

            return;
        } else if (input.isPressed(16388)) {
            // Target switching is locked for skill 12 when usingItem is not set, and for
            // item 24 when it is set.
            if (actor.skillId == 12 && !actor.usingItem) {
                return;
            }

            if (actor.usingItem && actor.skillId == 24) {
                return;
            }

            rotateLeft(this.heroes);
            if (!this.autoPlay) {
                actionMenu.clear();
            }
        } else if (input.isPressed(131328)) {
            if (actor.skillId == 12 && !actor.usingItem) {
                return;
            }

            if (actor.usingItem && actor.skillId == 24) {
                return;
            }

            rotateRight(this.heroes);
            if (!this.autoPlay) {
                actionMenu.clear();
            }
        } else if (input.isPressed(8192)) {
            if (this.autoPlay) {
                return;
            }

            // Back returns to mode 4, the item list set up by command 3, when the actor is
            // using an item and not fleeing; otherwise it returns to mode 6, the skill list.
            if (actor.usingItem && !this.fleeing) {
                this.actionMode = 4;
            } else {
                this.actionMode = 6;
            }

            actor.frame = 0;
            actionMenu.clear();

            return;
        }

        // With an empty bar a hint is shown: the names of skills 10 and 7, the single marked
        // target's slot and name, or a fixed all-target text.
        if (actionMenu.size() <= 0) {
            if (actor.skillId == 10) {
                this.addText(false, Game.skillTable.getName(10), 16777215, 16777215);

                return;
            }

            if (actor.skillId == 7) {
                this.addText(false, Game.skillTable.getName(7), 16777215, 16777215);

                return;
            }

            if (actor.counter == 1) {
                for (int index = 0; index < this.heroes.size(); ++index) {
                    if (((Hero)this.heroes.get(index)).marked) {
                        this.showUnitDetails((Hero)this.heroes.get(index));

                        return;
                    }
                }
            } else {
                this.addText(false, "全体治疗", 16777215, 16777215);
            }
        }
    }

    private void handleEnemyTargetInput(Hero actor, KeyInput input) {
        int index = 0;
        // The first call after frame is reset only counts, so keys are read from the second call
        // on.
        actor.frame += 1;
        if (actor.frame < 2) {
        } else {
            if (input.isPressed(262176)) {
                if (this.autoPlay) {
                    if (actor.counter == 1) {
                        // In auto-play the confirm counts only when the scripted enemy is marked;
                        // otherwise an error is queued as a top message in a second colour.
                        if (((BattleUnit)this.enemyList.get(actor.choiceIndex)).marked) {
                            this.awaitedCommand = 0;
                            this.actionMode = 3;
                        } else {
                            this.addText(true, "选错了", 16777215, 16711680);
                        }
                    } else if (actor.counter > 1) {
                        this.awaitedCommand = 0;
                        this.actionMode = 3;
                    }

                    return;
                }

                actor.direction = 2;
                actor.frame = 0;
                this.actionMode = 3;
                actionMenu.clear();
            } else {
                if (input.isPressed(16388)) {
                    rotateLeft(this.enemyList);
                    if (!this.autoPlay) {
                        actionMenu.clear();
                    }
                } else if (input.isPressed(131328)) {
                    rotateRight(this.enemyList);
                    if (!this.autoPlay) {
                        actionMenu.clear();
                    }
                } else if (input.isPressed(8192)) {
                    if (this.autoPlay) {
                        return;
                    }

                    // Back returns to the command cross.
                    this.actionMode = 0;
                    actor.frame = 0;
                    actionMenu.clear();

                    return;
                }

                // Each enemy's HP bar mirrors its mark on every call.
                for (int unitIndex = 0; unitIndex < this.enemyList.size(); ++unitIndex) {
                    BattleUnit unit;
                    if ((unit = (BattleUnit)this.enemyList.get(unitIndex)).marked) {
                        unit.showHpBar = true;
                    } else {
                        unit.showHpBar = false;
                    }
                }

                if (actionMenu.size() <= 0) {
                    if (actor.counter == 1) {
                        while (index < this.enemyList.size()) {
                            if (((BattleUnit)this.enemyList.get(index)).marked) {
                                this.showUnitDetails((BattleUnit)this.enemyList.get(index));

                                return;
                            }

                            ++index;
                        }
                    } else {
                        this.addText(false, "对全体攻击", 16777215, 16777215);
                    }
                }
            }
        }
    }


    private void handleSkillMenu(CommandList menu, Hero actor, KeyInput input) {
        // Keys are ignored until drawResultList has raised frame to 20.
        if (actor.frame < 20) {
        } else {
            // Only commands 2 (skills) and 3 (items) take keys here.
            switch(actor.command) {
                case 2:
                case 3:
                    if (input.isPressed(8192)) {
                        if (this.autoPlay) {
                            return;
                        }

                        actor.frame = 0;
                        this.actionMode = 0;
                        actionMenu.clear();

                        return;
                    }

                    if (input.isPressed(131328)) {
                        // Down and up move the cursor together with the paging window.
                        scrollDown(menu, true);
                        if (!this.autoPlay) {
                            actionMenu.clear();
                        }
                    } else if (input.isPressed(16388)) {
                        scrollUp(menu, true);
                        if (!this.autoPlay) {
                            actionMenu.clear();
                        }
                    } else if (input.isPressed(262176)) {
                        // Confirm on an empty list does nothing.
                        if (menu.size() <= 0) {
                            return;
                        }

                        int entryId;
                        // Entry 12 is refused to hero 1003 while its form countdown is running.
                        if ((entryId = ((int[])menu.get(menu.selected))[0]) == 12 && actor.battler.id == 1003){
                            if(this.bossEventState >0 ){
                                actionMenu.clear();
                                addText(false,"无法使用",16777215,16777215);
                                return;
                            }
                        }

                        // Auto-play never casts from here; a matching cursor only resets
                        // awaitedCommand.
                        if (this.autoPlay) {
                            if (menu.selected == actor.choiceIndex) {
                                this.awaitedCommand = 0;
                            }

                            return;
                        }

                        if (this.actionMode == 6) {
                            // Entry 34 in the skill list uses item 22 and sets fleeing, which
                            // makes Back in handleHeroTargetInput return to the skill list.
                            if (entryId == 34) {
                                this.useItem(actor, 22);
                                this.fleeing = true;
                            } else {
                                this.applySkill(actor, entryId);
                                this.fleeing = false;
                            }
                        } else if (this.actionMode == 4) {
                            // Items go through useItem with the selected entry's id; the entry's
                            // count is only lowered when the cast reaches frame 4.
                            this.useItem(actor, entryId);
                            this.fleeing = false;
                        }

                        if (!this.autoPlay) {
                            actionMenu.clear();
                        }

                        return;
                    }
            }

            // With an empty bar the hint is the selected entry's name or a fixed empty-list text.
            if (actionMenu.size() <= 0) {
                if (actor.command == 3) {
                    if (Game.allTabs.size() > 0) {
                        int itemId = ((int[])Game.allTabs.get(Game.allTabs.selected))[0];
                        this.addText(false, this.medicineTable.getName(itemId), 16777215, 16777215);

                        return;
                    } else {
                        this.addText(false, "无可用道具", 16777215, 16777215);

                        return;
                    }
                }

                if (actor.command == 2) {
                    if (actor.battler.skills.size() > 0) {
                        int skillId = ((int[])actor.battler.skills.get(actor.battler.skills.selected))[0];
                        this.addText(false, Game.skillTable.getName(skillId), 16777215, 16777215);

                        return;
                    } else {
                        this.addText(false, "无可用技能", 16777215, 16777215);

                        return;
                    }
                }
            }

        }
    }

    private void handleCommandMenu(Hero actor, KeyInput input) {
        // An actor at battleState 8 is blocked and turned to direction 1 whenever this menu runs.
        if (actor.battleState == 8) {
            actor.blocked = true;
            actor.direction = 1;
        }

        // While the cross is open frame counts up to 6; after a confirm clears visible, the next
        // call resets frame and the one after runs the chosen command once no enemy is animating.
        if (this.visible) {
            if (actor.frame < 6) {
                ++actor.frame;
            }
        } else if (actor.frame > 0) {
            actor.frame = 0;
        } else if (actor.frame == 0) {
            for (int index = 0; index < this.enemyList.size(); ++index) {
                if (((BattleUnit)this.enemyList.get(index)).animating) {
                    return;
                }
            }

            this.visible = true;
            switch(actor.command) {
                case 0:
                    //普通攻击
                    this.actionMode = 1;
                    // Command 0 starts a plain attack on one enemy, pre-marking the first one.
                    actor.actionKind = 1;
                    this.enemyList.selected = 0;
                    actor.targetSide = 1;
                    actor.counter = 1;
                    this.highlightTargets(1, this.enemyList);
                    actionMenu.clear();

                    return;
                case 1:
                    //防御
                    actor.blocked = true;
                    // Command 1 guards: the hero is done for this turn, and outside auto-play
                    // guarding gives incoming hits a crit multiplier of 50 until resetTurnState
                    // clears it.
                    actor.direction = 1;
                    actor.battleState = 0;
                    if (!this.autoPlay) {
                        actor.guarding = true;
                    }
                    break;
                case 2:
                    //法术
                    this.actionMode = 6;
                    // Commands 2 and 3 open the skill or item list at its top with a five-entry
                    // window.
                    resetWindow(actor.battler.skills, 5);
                    break;
                case 3:
                    //道具
                    this.actionMode = 4;
                    resetWindow(Game.allTabs, 5);
                    break;
                // Command 4 opens menu 4 and falls through to the shared cleanup.
                case 4:
                    //游戏商城
                    this.game.openMenu(4);
                default:
                    break;
            }

            actionMenu.clear();
        }

        // Keys are read from frame 3, after the cross has been open for a few frames.
        if (actor.frame < 3) {
        } else {
            if (input.isPressed(262176)) {
                if (this.autoPlay) {
                    // In auto-play, confirm only counts when the highlighted command equals
                    // choiceIndex; it then clears highlightImage and moves to mode 3.
                    if (actor.command == actor.choiceIndex) {
                        actor.blocked = true;
                        this.awaitedCommand = 0;
                        this.highlightImage = null;
                        this.actionMode = 3;
                    }
                } else {
                    this.visible = false;
                }
            } else if (input.isPressed(16388)) {
                // Each direction key moves to one arm of the cross, or back to the centre when
                // pressed from the opposite arm: 16388 gives 2 unless at 4, 131328 gives 4 unless
                // at 2, 32784 gives 3 unless at 1, 65600 gives 1 unless at 3.
                if (actor.command == 4) {
                    actor.command = 0;
                } else {
                    actor.command = 2;
                }

                if (!this.autoPlay) {
                    actionMenu.clear();
                }
            } else if (input.isPressed(131328)) {
                if (actor.command == 2) {
                    actor.command = 0;
                } else {
                    actor.command = 4;
                }

                if (!this.autoPlay) {
                    actionMenu.clear();
                }
            } else if (input.isPressed(32784)) {
                if (actor.command == 1) {
                    actor.command = 0;
                } else {
                    actor.command = 3;
                }

                if (!this.autoPlay) {
                    actionMenu.clear();
                }
            } else if (input.isPressed(65600)) {
                if (actor.command == 3) {
                    actor.command = 0;
                } else {
                    actor.command = 1;
                }

                if (!this.autoPlay) {
                    actionMenu.clear();
                }
            } else if (input.isPressed(8192)) {
                if (this.autoPlay) {
                    return;
                }

                // Back shows the hero's details and returns to hero selection.
                this.showUnitDetails(actor);
                this.actionMode = 5;
                if (!this.autoPlay) {
                    actionMenu.clear();
                }

                return;
            }

            // The hint names the highlighted command; command 4 uses two labels, the second in its
            // own colours.
            if (actionMenu.size() <= 0) {
                switch(actor.command) {
                    case 0:
                        this.addText(false, "发起普通攻击", 16777215, 16777215);

                        return;
                    case 1:
                        this.addText(false, "进行防御", 16777215, 16777215);

                        return;
                    case 2:
                        this.addText(false, "使用法术技能", 16777215, 16777215);
                        break;
                    case 3:
                        this.addText(false, "使用道具", 16777215, 16777215);

                        return;
                    default:
                        break;
                    case 4:
                        this.addText(false, "进入", 16777215, 16777215);
                        this.addText(false, "游戏商城", 15789630, 16327973);
                }
            }

        }
    }

    /**
     * Steps with wrap-around until it lands on an actor that is neither blocked nor at battleState 8,
     * and returns that index; with none such, it stops after one round.
     */
    private int nextReadyDown(CommandList menu) {
        // scrollDown wraps, so at most size steps visit every entry once.
        for (int n = 0; n < menu.size(); n++) {
            this.scrollDown(menu, true);
            Actor actor;
            if (!(actor = (Actor)menu.get(menu.selected)).blocked) {
                if (actor.battleState != 8) {
                    return menu.selected;
                }
            }
        }
        return menu.selected;
    }

    private int nextReadyUp(CommandList menu) {
        // When paused it returns 0, which the caller stores as heroes.selected.
        if (Game.isPaused()) {
            return 0;
        } else {
            Actor actor;
            int n = 0;
            // Steps up at least once and stops at the first entry that can act, or after size
            // steps.
            do {
                scrollUp(menu, true);
            } while(((actor = (Actor)menu.get(menu.selected)).blocked || actor.battleState == 8) && ++n < menu.size());

            return menu.selected;
        }
    }

    /**
     * Nothing is taken while any enemy is at battleState 8 or 6 or still has damageAmount pending.
     */
    private void handleWaitInput(Hero hero, KeyInput keys) {
        for(int index = 0; index < this.enemyList.size(); ++index) {
            if (((BattleUnit)this.enemyList.get(index)).battleState == 8 || ((BattleUnit)this.enemyList.get(index)).battleState == 6 || ((BattleUnit)this.enemyList.get(index)).damageAmount != 0) {
                return;
            }
        }

        // A downed hero is marked blocked and passed on.
        if (hero.battleState == 8) {
            hero.blocked = true;
            hero.direction = 1;
        }

        // Up and down move to the previous or next hero able to act.
        if (keys.isPressed(16388)) {
            hero.frame = 0;
            this.heroes.selected = this.nextReadyUp(this.heroes);
            actionMenu.clear();
        } else if (keys.isPressed(131328)) {
            hero.frame = 0;
            this.nextReadyDown(this.heroes);
            actionMenu.clear();
        } else if (keys.isPressed(266272)) {
            // The 266272 keys open the command cross on its centre command.
            actionMenu.clear();
            this.actionMode = 0;
            hero.command = 0;
            hero.frame = 0;

            return;
        }

        if (actionMenu.size() <= 0) {
            this.showUnitDetails((Hero)this.heroes.get(this.heroes.selected));
        }

    }


    private void loadSprite(boolean flag, Actor actor) {
        StringBuffer buffer;
        // Skills 3 and 5 keep the actor's own animation as attackSprite.
        if (actor.skillId != 3 && actor.skillId != 5) {
            int variant = 0;
            String path;
            if (variant != 0) {
                path = "/hero/guangxiao005.j10";
            } else if (actor.skillId == 3) {
                path = null;
            } else if (actor.skillId == 19) {
                path = "/hero/s_8.j10";
            } else {
                buffer = new StringBuffer().append("/hero/s_");
                ScriptData data = Game.skillTable;
                // The sprite number sits in the skill table's colFlag column of this skill's
                // record. For example, record index 2, recordSize 6 and colFlag 3 read data[15];
                // if that holds 4, the path is "/hero/s_4.j10".
                int cell = data.indexOfRecord(actor.skillId) * data.recordSize + data.colFlag;
                int spriteId = data.data[cell];
                StringBuffer fullPath = buffer.append(Integer.toString(spriteId)).append(".j10");
                path = fullPath.toString();
            }
            // A new Animation is loaded for every action that reaches this line.
            this.attackSprite = new Animation(path);
        } else {
            this.attackSprite = actor.getAnimation();
        }

    }

    /**
     * Three effect layouts. A caster using an item gets one effect at the caster plus particles the
     * size of the target's current frame, centred on the caster's x. A type 5 skill plays two
     * effects on the target, one at head height and one at the feet, with particles over the
     * target. Anything else plays attackSprite from the target's x.
     */
    private void drawAttackEffect(Actor target, int targetIndex, Actor caster, int direction) {
        boolean centered = false;
        int startY = 0;
        if (caster.usingItem) {
            // The item effect is kind -19 phase 4, which updateSkillCast marks when its stage 0
            // begins.
            addEffect(this.effectSprite, caster.battleX, caster.defense,
                    target.battleX, target.defense + 1, true, true,1,1,
                    0, 0, 0, targetIndex, caster.skillId, -19, 4);
            // Six shape 0 particles drift upward in an area the size of the target's frame,
            // centred on the caster's x.
            this.buildParticles(this.effectSprite, 0, 0, 6, caster.battleX - target.getFrameCount(target.moveTimer) / 2,caster.defense - target.getHeight(target.moveTimer),
                    target.getFrameCount(target.moveTimer),target.getHeight(target.moveTimer));
        } else if(Game.skillTable.getActionKind(caster.skillId) == 5){
            addEffect(this.effectSprite, target.battleX, target.defense - target.getHeight(target.moveTimer),
                    target.battleX, target.defense - 1, true, true,1,1,
                    0, 0, 0,
                    targetIndex, caster.skillId, -13, 1);
            addEffect(this.effectSprite, target.battleX, target.defense,
                    target.battleX, target.defense + 1, true, true,1,1,
                    0, 0, 0,
                    targetIndex, caster.skillId ,-19, 4);
            // The type 5 particles cover the target's own bounds.
            this.buildParticles(this.effectSprite, 0, 0, 6,
                    target.battleX - target.getFrameCount(target.moveTimer) / 2,
                    target.defense - target.getHeight(target.moveTimer),
                    target.getFrameCount(target.moveTimer),
                    target.getHeight(target.moveTimer));

        } else {
            Animation sprite = this.attackSprite;
            int x = target.battleX;
            // Skills 2 and 27 start at the target's vertical middle, half a frame height above
            // defense. Every other skill keeps startY at 0.
            if(caster.skillId ==2 || caster.skillId == 27){
                centered=true;
                // centered and startY reach addEffect as relative and startY; other skills pass
                // relative false, so their start point is not stored.
                startY=target.defense-target.getHeight(target.moveTimer)/2;
            }
            addEffect( sprite,x,startY,target.battleX,
                    target.defense + 1, centered, false, 2, 0,
                    0, 0, 0, targetIndex,
                    caster.skillId, -13, 0);
        }

    }

    /**
     * The user's frame counts the phases. At frame 6 the attack sprite is loaded and per-action
     * flags are reset. After frame 6, marked targets are hit by effects whose frameCount equals
     * the skill id, and the turn ends once actionDone is set.
     */
    private void updateSupportSkill(Actor user) {
        // Hidden actors act on the hero side and others on the enemy side. Only hidden actors get
        // mpLost/pendingMpLoss from calculateMpCost and award experience, so they must be Hero instances.
        CommandList targetList = user.hidden ? this.heroes : this.enemyList;
        // Every call advances frame; this routine sets up on frame 6 rather than 4.
        ++user.frame;
        this.announceCast(user);
        if (user.frame == 6) {
            this.loadSprite(false, user);
            resetList(targetList);
            user.hasTarget = false;
            user.ammo = -1;
            user.setMode((byte)1);
            user.changeSequence(4, user.getMode());
            if (user.hidden) {
                user.mpLost = this.calculateMpCost(user.skillId, user.level);
                user.pendingMpLoss = user.mpLost;
                this.awardExp((Hero)user);
            }
        } else if (user.frame > 6) {
            int index;
            Actor target;
            if (!user.hasTarget) {
                for(index = 0; index < targetList.size(); ++index) {
                    if ((target = (Actor)targetList.get(index)).marked) {
                        // A marked target without reflectAll gets its own effect at its feet, and
                        // the scan still sets hasTarget.
                        if (target.reflectAll) {
                            user.hasTarget = true;
                            user.actionDone = true;
                        } else {
                            addEffect(this.attackSprite, target.battleX,target.defense + 1,
                                    target.battleX,
                                    target.defense + 1,true,false,2,
                                    0, 0, 0, 0, -1, user.skillId,7, 0);
                            user.hasTarget = true;
                        }
                    }
                }
            }

            if (user.hasTarget) {
                for(index = 0; index < this.actorList.size(); ++index) {
                    Effect effect;
                    if ((effect = (Effect)this.actorList.get(index)).frameCount == user.skillId) {
                        for(int targetIndex = 0; targetIndex < targetList.size(); ++targetIndex) {
                            // hitsTarget compares no positions: it is true whenever the effect
                            // shows an active box and the target is not down, so every marked
                            // target is affected on such a frame.
                            if ((target = (Actor)targetList.get(targetIndex)).marked && hitsTarget(effect, target)) {
                                this.applySkillEffect(user, target);
                                user.actionDone = true;
                            }
                        }
                    }
                }
            }

            if (user.actionDone) {
                this.endTurn(user);
            }

        }
    }

    /**
     * Targets at battleState 8 are left untouched. Only skills 7 and 12 change stats.
     */
    private void applySkillEffect(Actor caster, Actor target) {
        // Downed targets are skipped.
        if (target.battleState != 8) {
            switch(caster.skillId) {
                case 7:
                    // Skill 7 sets 10 percent bonuses and queues them for three turns: attack 80
                    // gives attackBonus 8 and skillEffects[2] = {8, 8, 8}.
                    target.attackBonus = this.percentOf(target.battler.attack ,10);
                    target.maxX = this.percentOf(target.battler.agility ,10);
                    target.minX = this.percentOf(target.battler.defense,10);
                    applySkillLevel(new int[]{5, 0, 10, 3}, 5, target, target.attackBonus);
                    applySkillLevel(new int[]{6, 0, 10, 3}, 6, target, target.maxX);
                    applySkillLevel(new int[]{7, 0, 10, 3}, 7, target, target.minX);
                    break;
                case 12:
                    // Skill 12 queues full-attack and full-agility amounts in slots 2 and 3 for 4
                    // and 3 turns, raises base attack and agility by 30 percent, and adds 100 and
                    // 50 to the current bonuses.
                    applySkillLevel(new int[]{5,1,100,4}, 5, target, target.battler.attack);
                    applySkillLevel(new int[]{6,1,50,3}, 6, target, target.battler.agility);
                    // The amount added to attack is kept in totalDamage and the amount added to
                    // agility in lastDamage.
                    target.totalDamage = this.percentOf(target.battler.attack, 30);
                    target.battler.attack=target.battler.attack+target.totalDamage;

                    target.lastDamage = this.percentOf(target.battler.agility , 30);
                    target.battler.agility=target.battler.agility + target.lastDamage;
                    target.attackBonus+=100;
                    target.maxX+=50;
                    break;
                default:
                    return;
            }

        }
    }

    /**
     * This replaces the previous particles and their sprite. Entry 0 holds the area {x, y, width,
     * height, variant, shape}, followed by count spawn arrays of 7 ints for shape 4 and 5 ints
     * otherwise, filled by setSpawnParams.
     */
    private void buildParticles(Animation sprite, int variant, int shape, int count, int x, int y, int width, int height) {
        // Any previous particles are discarded.
        this.particles = new CommandList();
        this.particles.add(new int[]{x, y, width, height, variant, shape});
        for(int i = 0;i<count;i++){//粒子总数
            int[] spawn ;
            if(shape != 4){
                spawn = new int[5];
            }else{
                spawn = new int[7];
            }

           // Each particle array is filled here and again whenever paint respawns it.
           this.setSpawnParams(sprite,variant,shape,spawn,x,y,width,height);
           this.particles.add(spawn);
        }
        // particleSprite wraps the given animation for drawing.
        this.particleSprite = new Sprite(sprite);
    }

    /**
     * out is x, y, dx, dy, a fifth value and, for case 4 only, two more slots, so it needs 7
     * elements there. Any other shape leaves out untouched.
     */
    private static void setSpawnParams(Animation sprite, int variant, int shape, int[] out, int x, int y, int width, int height) {
        switch (shape) {
            case 0:
                // Shape 0 starts at a random point in the area, moving up 1 to 4 px per frame, at
                // a random frame of the sequence.
                out[0] = Util.random(x, x + width);
                out[1] = Util.random(y, y + height);
                out[2] = 0;
                out[3] = 0 - Util.random(1, 4);
                out[4] = Util.random(0, sprite.sequenceLength(variant));
                break;
            case 1:
                // Shapes 1 and 3 start at the area centre with a random nonzero velocity of up to
                // 5 or 15 px per axis; the loop rerolls (0, 0).
                out[0] = x + width / 2;
                out[1] = y + height / 2;
                do {
                    out[2] = Util.random(-5, 5);
                    out[3] = Util.random(-5, 5);
                } while (out[2] == 0 && out[3] == 0);
                out[4] = Util.random(0, sprite.sequenceLength(variant) / 2);
                break;
            case 2:
                // Shape 2 starts at a random point with both components set to 2; paint uses
                // component 2 as a life countdown.
                out[0] = Util.random(x, x + width);
                out[1] = Util.random(y, y + height);
                out[2] = 2;
                out[3] = 2;
                out[4] = 0;
                break;
            case 3:
                out[0] = x + width / 2;
                out[1] = y + height / 2;
                do {
                    out[2] = Util.random(-15, 15);
                    out[3] = Util.random(-15, 15);
                } while (out[2] == 0 && out[3] == 0);
                out[4] = Util.random(0, sprite.sequenceLength(variant) / 2);
                break;
            case 4:
                // Shape 4 starts within half the area around (x, y), keeps that start in slots 2
                // and 3, and begins at step 0 of 5.
                out[0] = Util.random(x - width / 2, x + width / 2);
                out[1] = Util.random(y - height / 2, y + height / 2);
                out[2] = out[0];
                out[3] = out[1];
                out[4] = Util.random(0, 1);
                out[5] = 0;
                out[6] = 5;
                break;
            default:
                break;
        }
    }

    private void clearParticles() {
        // Stops the particle drawing in paint until buildParticles runs again.
        this.particleSprite = null;
        this.particles = null;
    }

    private static int getOffset(int effectPhase, boolean xAxis) {

        // Phases 1 to 3 are the three shots of skill 15 and 4 to 6 the same shots after they touch
        // the target, so they share offsets: phase 1 gives (0, -10), 2 gives (5, -5), 3 gives (15,
        // 5).
        switch (effectPhase) {
            case 3:
            case 6:
                if (xAxis) {
                    return 15;
                } else {
                    return 5;
                }
            case 2:
            case 5:
                if (xAxis) {
                    return 5;
                } else {
                    return -5;
                }
            case 1:
            case 4:
                if (xAxis) {
                    return 0;
                } else {
                    return -10;
                }
            default:
                return 0;

        }
    }

    // interpolates halfway per step; maxT is not used
    private static int lerp(int start, int end, int t, int maxT) {
        return start + (end - start) * t / 2;
    }

    //-------------------------------------- SKILL: ATTACK PHASE --------------------------------------
    private void updateAttackPhase(Actor unit) {

        int j;

        unit.frame++;

        CommandList list;
        // Hidden units target enemyList at its selected index and others heroes; that target must
        // exist.
        if (unit.hidden) {
            list = this.enemyList;
        } else {
            list = this.heroes;
        }
        Actor target = (Actor) list.get(list.selected);

        // ---- SKILL SETUP FRAME ----
        if (unit.frame == 1) {
            unit.setMode((byte) 0);
            unit.changeSequence(0, (byte) 0);
            // setPosition with x 0 puts the attacker at 0 + 176 / 4 = 44 on the target's row.
            setPosition(unit, 0, target.defense - 1, false);
            announceCast(unit);
            loadSprite(false, unit);
            unit.setMode((byte) 1);
            // set attack direction
            unit.setBattleState(4);
        } // end frame 1 setup

        // ---- START EFFECTS FRAME ----
        if (unit.frame == 4) {
            // Frame 4 clears the per-action flags, charges MP and trains the skill for heroes
            // outside auto-play, and clears every unit's counters.
            unit.hasTarget = false;
            unit.actionDone = false;
            target.actionDone = false;
            target.hasTarget = false;

            if (!autoPlay && unit.hidden) {
                unit.mpLost = calculateMpCost(unit.skillId, unit.skillLevel);
                unit.pendingMpLoss = unit.mpLost;
                awardExp((Hero) unit);
            }

            // clear marked targets
            resetList(this.enemyList);
            resetList(heroes);

            this.shotStage = 0;
        } // end attack setup effects

        if (unit.frame >= 4) {
            // ------ ATTACK ANIMATION ------
            Effect attack, other;

            switch (this.shotStage) {
                case 0:
                    // Stage 0 launches three shots from the attacker's head at the three phase
                    // offsets.
                    this.addEffect(this.attackSprite, unit.battleX + getOffset(1, true),
                            unit.defense - unit.getHeight(unit.moveTimer) + getOffset(1, false),
                            unit.battleX, unit.defense + 1, true, false, 1, 0, 0, 0, 0, 0, unit.skillId, -13, 1);
                    this.addEffect(this.attackSprite, unit.battleX + getOffset(2, true),
                            unit.defense - unit.getHeight(unit.moveTimer) + getOffset(2, false),
                            unit.battleX, unit.defense + 1, true, false, 1, 0, 0, 0, 0, 0, unit.skillId, -13, 2);
                    this.addEffect(this.attackSprite, unit.battleX + getOffset(3, true),
                            unit.defense - unit.getHeight(unit.moveTimer) + getOffset(3, false),
                            unit.battleX, unit.defense + 1, true, false, 1, 0, 0, 0, 0, 0, unit.skillId, -13, 3);
                    this.shotStage = 1;
                    break;
                case 1:
                    // Stage 1 scans every effect each tick. A shot that touched (phase 4 to 6)
                    // spawns a kind -19 burst with phase + 3 plus particles, is marked, and starts
                    // the target's bounce; only one such shot is handled per tick.
                    for (int i = 0; i < this.actorList.size(); i++) {
                        attack = (Effect) this.actorList.get(i);
                        if (attack.targetIndex == 0 && attack.kind == -13 && attack.phase >= 4 && attack.phase <= 6) {
                            this.addEffect(this.attackSprite, attack.posX, attack.posY, attack.width, attack.height, true, false, 1, 1, 0, 0, 0, 0, unit.skillId, -19, attack.phase + 3);
                            this.buildParticles(this.attackSprite, 1, 2, 20, attack.posX - 40, attack.posY - 40, 20, 20);
                            this.markEffect(-13, attack.phase, 0, attack.frameCount); // set lock frame on effect
                            target.setBattleState(6);
                            return;
                        }
                        if (attack.targetIndex == 0 && attack.kind == -19 && attack.phase >= 7 && attack.phase <= 9) {
                            // The burst of the third shot (phase 9) lands the damage and ends the
                            // turn; the other bursts make their partner shot loop and are marked.
                            if (attack.hit && attack.phase == 9) {
                                this.markEffect(-19, attack.phase, 0, attack.frameCount); // set lock frame on effect
                                unit.actionDone = true;
                                if (unit.hidden) {
                                    this.applyHit(unit, target, true, true);
                                } else {
                                    this.attackTarget(unit, target, true);
                                }
                                target.hitCount++;
                                this.endTurn(unit);
                                return;
                            }
                            if (attack.hit) {
                                for (j = 0; j < this.actorList.size(); j++) {
                                    other = (Effect) this.actorList.get(j);
                                    if (other.targetIndex == 0 && other.kind == -13 && other.phase == attack.phase - 5) {
                                        other.looping = true;
                                    }
                                }
                                this.markEffect(-19, attack.phase, 0, attack.frameCount); // set lock frame on effect
                            }
                        }
                        // When shot 3 is one frame from its end with a timer of 10 or less, shot 1
                        // starts looping with timer 11.
                        if (attack.targetIndex == 0 && attack.kind == -13 && attack.phase == 3 && attack.getFrame() == attack.lastFrameIndex(attack.sequenceIndex) - 1 && attack.timer <= 10) {
                            for (j = 0; j < this.actorList.size(); j++) {
                                other = (Effect) this.actorList.get(j);
                                if (other.targetIndex == 0 && other.kind == -13 && other.phase == 1) {
                                    other.looping = true;
                                    other.timer = 11;
                                }
                            }
                        }
                        // Looping shots move by lerp toward the target's right edge and 25 px
                        // above its feet; repeat 1 is halfway and repeat 2 arrives, so from x 44
                        // toward 120 they go to 82 and then 120.
                        if (attack.looping) {
                            attack.repeat++;
                            attack.posX = lerp(unit.battleX + getOffset(attack.phase, true), target.battleX + target.getFrameCount(target.moveTimer) / 2, attack.repeat, 2);
                            attack.posY = lerp(unit.defense - unit.getHeight(unit.moveTimer) + getOffset(attack.phase, false), target.defense - 25, attack.repeat, 2);
                        }

                        // A shot touches when its box overlaps the target's, or when it has passed
                        // the target's near edge.
                        boolean intersects = false;

                        // ----- hitbox -----

                        if (Util.rectsOverlap(attack.posX, attack.posY,
                                attack.getFrameCount(attack.moveTimer), attack.getHeight(attack.moveTimer),
                                target.battleX - target.getFrameCount(target.moveTimer) / 2,
                                target.defense - target.getHeight(target.moveTimer),
                                target.getFrameCount(target.moveTimer), target.getHeight(target.moveTimer))) {
                            intersects = true;

                        } else if (target.hidden) {
                            if (attack.battleX >= target.battleX - target.getFrameCount(target.moveTimer) / 2) {
                                intersects = true;
                            }
                        } else if (attack.battleX <= target.battleX + target.getFrameCount(target.moveTimer) / 2) {
                            intersects = true;
                        }

                        // A touching first-phase shot switches to sequence 2 and gains 3 phases,
                        // which the scan picks up on the next tick.
                        if (intersects) {
                            if (attack.phase >= 1 && attack.phase <= 3) {
                                attack.sequenceIndex = 2;

                                attack.setSequenceAt(2, 0, (byte) 1);
                                attack.phase += 3;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // ---- END ATTACK ANIMATION ----
        if (unit.actionDone) {
            this.endTurn(unit);
        }
    }

    /**
     * Returns the first effect matching all four keys, or null. Callers pass a target index or -1
     * as the first key and the acting unit's skillId as the last.
     */
    private Effect findEffect(int targetIndex, int kind, int phase, int skillId) {

        Effect effect;

        for (int i = 0; i < this.actorList.size(); i++) {
            effect = (Effect) this.actorList.get(i);
            if (effect.targetIndex == targetIndex && effect.kind == kind && effect.phase == phase && effect.frameCount == skillId) {
                return effect;
            }
        }
        return null;
    }

    //-------------------------------------- SKILL: RETREAT --------------------------------------
    private void updateRetreat(Actor unit) {

        int i;
        Actor atkTarget;
        Effect skill;
        CommandList targetList;
        // getUnitList returns the opponents: enemyList for hidden units and heroes otherwise.
        targetList = getUnitList(unit);
        unit.frame++;

        if (unit.frame == 4) {
            showSkillName(unit.skillId);
            loadSprite(false, unit);
            // hitLimit comes from the skill table, and every target's hit counter restarts.
            unit.hitLimit = Game.skillTable.getHits(unit.skillId);
            unit.ammo = -1;
            for (i = 0; i < targetList.size(); i++) {
                atkTarget = (Actor) targetList.get(i);
                atkTarget.hitCount = 0;
                atkTarget.ammo = 0;
            }
            resetList(targetList);
            // Heroes also pay MP, train the skill and switch to battle state 18 and mode 3.
            if (unit.hidden) {
                unit.mpLost = calculateMpCost(unit.skillId, unit.skillLevel);
                unit.pendingMpLoss = unit.mpLost;
                awardExp((Hero) unit);
                unit.setBattleState(18);
                unit.setMode((byte) 3);
            }
        } else {
            if (unit.frame > 4) {
                // Frame 5 moves the unit to the first marked target only.
                if (unit.frame == 5) {
                    i = 0;
                    while (i < targetList.size()) {
                        atkTarget = (Actor) targetList.get(i);
                        if (atkTarget.marked) {
                            if (unit.hidden) {
                                this.placeBehind(unit, atkTarget, 0);
                            } else {
                                placeInFront(unit, atkTarget);
                            }
                            break;
                        }
                        i++;
                    }
                    unit.hasTarget = true;
                    unit.setBattleState(3);
                    unit.setMode((byte) 1);
                } else {
                    for (i = 0; i < targetList.size(); i++) {
                        atkTarget = (Actor) targetList.get(i);
                        if (atkTarget.marked) {
                            // Frame 9 fires one effect and applies one hit per marked target.
                            if (unit.frame == 9) {
                                this.addEffect(this.attackSprite, unit.battleX + unit.getFrameCount(unit.moveTimer) / 2 + 2,
                                        unit.defense - unit.getHeight(unit.moveTimer) / 2, unit.battleX + 1,
                                        atkTarget.defense + 100, true, false, 1, 1, 0, 0, 0, i, unit.skillId, -13, 1);

                                if (unit.hidden) {
                                    applyHit(unit, atkTarget, true, true);
                                } else {
                                    attackTarget(unit, atkTarget, true);
                                }
                                atkTarget.hitCount++;
                            }
                            // The impact of each target is found by that target's index, the skill
                            // id, kind -13 and phase 1.
                            skill = findEffect(i, -13, 1, unit.skillId);
                            if (skill != null) {
                                if (skill.getFrame() >= skill.lastFrameIndex(1)) {
                                    this.markEffect(-13, 1, i, unit.skillId);
                                    // The turn ends when any one marked target's effect reaches the
                                    // last frame of sequence 1.
                                    unit.actionDone = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (unit.actionDone) {
            this.endTurn(unit);
        }
    }

    //-------------------------------------- SKILL: DEFEND --------------------------------------
    private void updateDefend(Actor unit) {

        if (Game.isPaused()) {
            return;
        }

        // frame counts the calls since the action began.
        unit.frame++;

        if (unit.frame == 1) {
            announceCast(unit);
        }

        if (unit.frame == 4) {
            unit.hasTarget = false;
            unit.actionDone = false;
            loadSprite(false, unit);
            unit.setMode((byte) 1);
            unit.setBattleState(4);

            if (!autoPlay && unit.hidden) {
                unit.mpLost = calculateMpCost(unit.skillId, unit.skillLevel);
                unit.pendingMpLoss = unit.mpLost;
                awardExp((Hero) unit);
            }
            resetList(this.enemyList);
            resetList(heroes);
        }

        if (unit.frame > 4) {
            if (!unit.hasTarget) {
                // When the unit's own animation reaches its last frame it plays attackSprite
                // sequence 0, and frame jumps to 100.
                if (unit.getFrame() >= unit.lastFrameIndex(unit.moveTimer)) {
                    unit.setAnimation(this.attackSprite);
                    unit.changeSequence(0, (byte) 2);
                    unit.hasTarget = true;
                    unit.frame = 100;
                }
            }
            // From frame 102, when that sequence ends, the unit takes a new animation,
            // bossEventState 4 starts the form countdown, and the skill's effect is applied to the
            // unit itself.
            if (unit.frame > 101) {
                if (unit.hasTarget) {
                    if (unit.getFrame() >= unit.lastFrameIndex(0)) {
                        // A new Animation is built each time this branch runs.
                        unit.setAnimation(new Animation("/hero/hf_tiger.j10"));
                        // idle animation
                        unit.changeSequence(0, (byte) 0);
                        unit.actionDone = true;
                        this.bossEventState = 4;
                        applySkillEffect(unit, unit);
                    }
                }
            }

            // end turn
            if (unit.actionDone) {
                this.endTurn(unit);
            }
        } // end casting
    }

    //-------------------------------------- SUMMON --------------------------------------
    private void spawnEnemy(Actor unit, int slot) {

        unit.frame++;
        // A full side ends the summon at once: three heroes or four enemies.
        if (unit.hidden) {
            if (this.heroes.size() >= 3) {
                unit.actionDone = true;
            }
        } else if (this.enemyList.size() >= 4) {
            unit.actionDone = true;
        }

        beginPhase(unit, false, 4);

        // ----- SUMMON ENEMY -----
        if (unit.frame > 4) {
            if (unit.frame == 5) {
                // The summon effect plays at pair slot of the three-enemy layout, 5 px right of
                // and 10 px above that slot.
                addEffect(
                        this.attackSprite,
                        monsterSlots[2][slot << 1] + 5,
                        monsterSlots[2][(slot << 1) + 1] - 10,
                        monsterSlots[2][slot << 1] + 5,
                        monsterSlots[2][(slot << 1) + 1] - 10,
                        true,
                        false, 2, 0, 0, 0, 0, -1, unit.skillId, 3, 0);
            } else {
                // wait until the summon effect is gone
                Effect spawnEffect;
                // The enemy is built on the first tick after the kind 3 phase 0 effect has been
                // removed.
                if ((spawnEffect = this.findEffect(-1, 3, 0, unit.skillId)) == null) {
                    // Only battler 3006 refreshes the summon data from game. Other ids reuse
                    // whatever these fields already hold.
                    if (unit.battler.id == 3006) {
                        this.summonSpritePath = game.bossImagePath;
                        this.summonStats = game.bossData;
                        this.summonName = game.bossDescription;
                    }

                    // Every summon gets id 2100.
                    this.summonEnemy = new Enemy(2100, summonSpritePath, summonStats, summonName, 2);

                    // create unit directly over the slot position
                    BattleUnit summoned = new BattleUnit(this.summonEnemy.sprite.getAnimation(), this.summonEnemy, this);

                    summoned.battleX = this.monsterSlots[2][slot << 1];
                    summoned.defense = this.monsterSlots[2][(slot << 1) + 1];
                    // speed and homeY copy the slot coordinates just set.
                    summoned.speed = summoned.battleX;
                    summoned.homeY = summoned.defense;

                    summoned.hidden = false;
                    // The summon starts blocked with direction 1, so it does not act in the
                    // current enemy round.
                    summoned.blocked = true;
                    summoned.direction = 1;
                    summoned.setBattleState(0);
                    summoned.locked = false;

                    // Caster 3005 inserts the summon at the given index, keeping the row order;
                    // 3006 appends it.
                    if (unit.battler.id == 3005) {
                        this.enemyList.insert(slot, summoned);
                        effects.add((Actor) this.enemyList.get(slot));
                    } else if (unit.battler.id == 3006) {
                        this.enemyList.add(summoned);
                        effects.add(summoned);
                    }

                    // end active spell
                    unit.actionDone = true;
                }
            }
        }

        // ----- end spell cast and turn -----
        if (unit.actionDone) {
            this.endTurn(unit);
            // cursorX returns to 0 for the next staged skill.
            this.cursorX = 0;
        }

    }

    /**
     * Prepares a unit for a skill and returns the list of its opponents.
     */
    private CommandList beginPhase(Actor unit, boolean ally, int frame) {
        CommandList targetList;
        Actor target;

        if (unit.hidden) {
            targetList = this.enemyList;
        } else {
            targetList = this.heroes;
        }

        // Frame 1 resets the unit to idle and announces the cast.
        if (unit.frame == 1) {
            unit.setMode((byte) 0);
            unit.changeSequence(0, (byte) 0);
            announceCast(unit);
        }

        // At the setup frame the flags of the unit and its opponents are cleared, the sprite is
        // loaded, and heroes outside auto-play pay MP and train the skill.
        if (unit.frame == frame) {
            unit.hasTarget = false;
            unit.actionDone = false;

            // reset targets for all opponents
            for (int i = 0; i < targetList.size(); i++) {
                target = (Actor) targetList.get(i);
                target.actionDone = false;
                target.hasTarget = false;
            }

            loadSprite(false, unit);
            unit.setMode((byte) 1);
            // set attack direction
            unit.setBattleState(4);

            if (!autoPlay && unit.hidden) {
                unit.mpLost = calculateMpCost(unit.skillId, unit.skillLevel);
                unit.pendingMpLoss = unit.mpLost;
                awardExp((Hero) unit);
            }

            // clear marked targets
            resetList(this.enemyList);
            resetList(heroes);
        }

        return targetList;
    }

    /**
     * Applies a skill effect to every selected target of the unit.
     *
     * @param unit the acting unit
     */
    private void updateSkill(Actor unit) {

        int i;
        Actor target;
        CommandList targetList;
        Effect ef;

        unit.frame++;

        // Setup happens at frame 4 through beginPhase.
        targetList = beginPhase(unit, false, 4);

        if (unit.frame > 4) {
            for (i = 0; i < targetList.size(); i++) {
                target = (Actor) targetList.get(i);
                if (target.marked) {
                    // Frame 5 places one effect on each marked target, keyed by its index.
                    if (unit.frame == 5) {
                        this.addEffect(
                                this.attackSprite,
                                target.battleX,
                                target.defense,
                                target.battleX,
                                target.defense + 1,
                                true,
                                false, 1, 0, 0, 0, 0, i, unit.skillId, -13, 0);
                    } else {
                        ef = this.findEffect(i, -13, 0, unit.skillId);
                        if (ef != null) {
                            // When the effect nears its end, frame jumps to 100 and the target
                            // starts bouncing; lastFrame limits this to once per animation frame.
                            if (ef.getFrame() >= (ef.lastFrameIndex(ef.sequenceIndex) - 1)) {
                                if (ef.lastFrame != ef.getFrame()) {
                                    // -- mark lock frame --
                                    ef.lastFrame = ef.getFrame();
                                    unit.frame = 100;
                                    target.setBattleState(6);
                                    if (!target.hidden) {
                                        this.updateMonster((BattleUnit) target, -8);
                                    } else {
                                        this.updateHero((Hero) target, 6);
                                    }
                                }
                            }
                        }
                        // Every marked target is hit in the same call, and each one adds to its
                        // hitCount.
                        if (unit.frame > 105) {
                            this.markEffect(-13, 0, i, unit.skillId); // set lock frame on effect
                            // end skill
                            if (unit.hidden) {
                                applyHit(unit, target, true, true);
                            } else {
                                attackTarget(unit, target, true);
                            }
                            target.hitCount++;
                            unit.actionDone = true;

                        }
                    }
                }

            }
        }

        // ----- end spell cast and turn -----
        if (unit.actionDone) {
            this.endTurn(unit);
        }

    }

    //------------------------------------ CHANGE TURN --------------------------------------
    private void endTurn(Actor unit) {

        // The per-action latches are cleared so the next action can call reset again.
        this.resetFired = false;
        this.battleOver = false;
        this.comboCount = 0;
        battleTicks = 0;

        unit.ammo = -1;
        // The actor and any unit flagged waiting go back home.
        resetPosition(unit);
        for (int j = 0; j < this.enemyList.size(); j++) {
            BattleUnit e = (BattleUnit) this.enemyList.get(j);
            // place back on initial position
            if (e.waiting) {
                resetPosition(e);
            }
        }
        for (int i = 0; i < heroes.size(); i++) {
            Hero h = (Hero) heroes.get(i);
            // place back on initial position
            if (h.waiting) {
                resetPosition(h);
            }
        }

        resetList(enemyList);
        resetList(heroes);

        unit.hasTarget = false;
        unit.actionDone = false;
        unit.setBattleState(0);
        unit.setMode((byte) 0);
        // direction 1 hands over to the next unit; tickCounter may send it back to 0 if it has
        // actions left.
        unit.direction = 1;
        unit.frame = 0;
        unit.waiting = false;
        // skillId served as the key for this unit's effects, and it goes back to 0 after the turn.
        unit.skillId = 0;

        this.actionMode = 5;
        this.tickCounter(unit);

        // -- reset auto --
        if (this.autoPlay) {
            this.awaitedCommand = 0;
        }
        this.actionMenu.clear();
    }

    /**
     * marked is not touched, so target marks survive. Only hitCount, ammo, waiting and hasTarget
     * reset.
     */
    private static void resetList(CommandList list) {

        for (int i = 0; i < list.size(); i++) {
            ((Actor) list.get(i)).hitCount = 0;
            ((Actor) list.get(i)).ammo = -1;
            ((Actor) list.get(i)).waiting = false;
            ((Actor) list.get(i)).hasTarget = false;
        }
        resetFired = false;
    }


    /**
     * Updates the experience earned against the marked enemies.
     *
     * @param unit the hero receiving the experience
     */
    private void awardExp(Hero unit) {

        int expTotal = 0;
        int[] reward = null;
        // The first step array supplies the rate in element 2; it must exist whenever an enemy is
        // marked and the job type is 2, 3, 4 or 6.
        CommandList rewardList = Game.skillTable.buildAnimation(unit.skillId, unit.skillLevel);
        if (rewardList != null) {
            reward = (int[]) rewardList.get(0);
        }
        // Only marked enemies count, and job types other than 2, 3, 4 and 6 earn 0.
        for (int i = 0; i < this.enemyList.size(); i++) {
            BattleUnit enemy = (BattleUnit) this.enemyList.get(i);
            if (enemy.marked) {
                if (unit.jobType == 2) {
                    // Job type 2 earns from plain attack: attack 60 against defense 20 at rate 50
                    // gives percentOf(40, 50) = 20, then 2.
                    expTotal = expTotal + percentOf(unit.getAttack() - enemy.getDefense(), reward[2]) / 10;
                } else if (unit.jobType == 3 || unit.jobType == 4 || unit.jobType == 6) {
                    // Each enemy adds its own share. For example, health 100, defense 10, rate 20
                    // and reward 50 add (100 - 8) * 50 / 1000 = 4.
                    expTotal = expTotal + (unit.getSkillPower() - (enemy.getDefense() * 100 - (enemy.getDefense()
                            * Game.skillTable.getDefenseIgnored(unit.skillId))) / 100) * reward[2] / 1000;
                }
            }
        }
        ((BattleContext) unit.battler).trainSkill(unit.battler.skills.selected, expTotal);
    }

    private static void setPosition(Actor unit, int atkX, int atkY, boolean ally) {

        // ally places the unit a quarter screen (44 px) left of atkX, otherwise 44 px right of it.
        unit.battleX = atkX + (ally ? -1 : 1) * screenWidth / 4;
        unit.defense = atkY;
    }

    /**
     * Places the unit relative to the target's row.
     */
    private void alignToTarget(Actor unit, Actor target) {

        if (Game.isPaused()) {
            return;
        }

        // From the centre 88, a hero target puts the unit at x 44 and an enemy target at 132, on
        // the target's row.
        setPosition(unit, screenWidth / 2, target.defense, target.hidden);

    }

    private void updateMeleeAttack(Actor actor) {
        if (Game.isPaused()) {
            return;
        }
        // The melee routine ends on frame 39, or 35 for skill 9, once all hits are done.
        int endFrame = 39;
        if (actor.skillId == 9) {
            endFrame = 35;
        }
        actor.frame++;
        CommandList targets;
        if (actor.hidden) {
            targets = enemyList;
        } else {
            targets = heroes;
        }
        if (actor.frame == 1) {
            actor.setMode((byte) 0);
            actor.changeSequence(0, (byte) 0);
            // Single-target skills move next to the first marked target; others go to x 132 on the
            // middle row.
            if (Game.skillData.getTargets(actor.skillId) == 1) {
                for (int i = 0; i < targets.size(); i++) {
                    Actor target;
                    if ((target = (Actor) targets.get(i)).marked) {
                        alignToTarget(actor, target);
                        break;
                    }
                }
            } else {
                setPosition(actor, screenWidth / 2, (arenaTop + arenaBottom) / 2, false);
            }
        }
        announceCast(actor);
        int i2;
        if (actor.frame == 4) {
            actor.hasTarget = false;
            actor.actionDone = false;
            for (i2 = 0; i2 < targets.size(); i2++) {
                Actor target;
                (target = (Actor) targets.get(i2)).actionDone = false;
                target.hasTarget = false;
            }
            loadSprite(false, actor);
            actor.setMode((byte) 1);
            actor.setBattleState(4);
            if (!autoPlay && actor.hidden) {
                // The MP cost is computed only for a player-side actor outside autoPlay. Otherwise
                // mpLost keeps its previous value. The cast to Hero relies on hidden
                // actors being Hero.
                actor.mpLost = calculateMpCost(actor.skillId, actor.skillLevel);
                actor.pendingMpLoss = actor.mpLost;
                awardExp((Hero) actor);
            }
            resetList(enemyList);
            resetList(heroes);
            // Skill 6 stops after setup on this frame.
            if (actor.skillId == 6) {
                return;
            }
        } else if (actor.frame >= 4) {
            if (!actor.hasTarget) {
                Actor target;
                boolean found;
                target = actor;
                scan:
                {
                    // The actor's animation reaches its hit frame when one of its boxes has value
                    // 1; from then on volleys can fire.
                    if (actor.getBoxCount() > 0) {
                        for (i2 = 0; i2 < target.getBoxCount(); i2++) {
                            if (target.getBoxValue(i2, (byte) 1) == 1) {
                                found = true;
                                break scan;
                            }
                        }
                    }
                    found = false;
                }
                if (found) {
                    actor.hasTarget = true;
                    actor.lastFrame = actor.getFrame();
                }
            }
            // fire a projectile at each live target every third frame
            if (actor.hasTarget && ((actor.frame % 3 == 0 ? 1 : 0) & (!actor.actionDone ? 1 : 0)) != 0 && actor.hitCount < actor.hitLimit) {
                // A volley fires every third frame while the actor has volleys left, one
                // projectile per marked target.
                for (int i = 0; i < targets.size(); i++) {
                    Actor target;
                    if ((target = (Actor) targets.get(i)).marked) {
                        boolean hit = false;
                        // The projectile starts at (launchX, launchY), a quarter of the sprite's
                        // width toward the other side and half its height above the actor's feet.
                        int launchY = actor.posY - actor.getHeight(0) / 2;
                        int launchX;
                        if (actor.hidden) {
                            launchX = actor.posX - actor.getFrameCount(0) / 4;
                        } else {
                            launchX = actor.posX + actor.getFrameCount(0) / 4;
                        }
                        if (actor.skillId == 14) {
                            launchY -= 10;
                        }
                        if (actor.skillId == 14) {
                            hit = true;
                        }
                        Animation sprite = attackSprite;
                        int fromX = actor.posX;
                        int fromY = target.posY + 1;
                        // Projectiles travel 24 px per frame toward the opposing side.
                        int dx = 24 * (actor.hidden ? -1 : 1);
                        int dy = 24 * (actor.hidden ? -1 : 1);
                        int targetX = target.posX;
                        int targetY = target.posY - (target.hovered ? heightOffset : 0) - target.getHeight(0) / 2;
                        int dist;
                        // The slope is (targetY - launchY) * dy / dist, scaled by 100 before
                        // dividing and then divided by 100 again, with integer truncation at each
                        // step. For example, 30 * -24 * 100 = -72000, divided by a dist of -60
                        // gives 1200, then 12. A dist of 0 yields 0 so there is no division by zero.
                        addEffect(sprite, launchX, launchY, fromX, fromY, true, hit, 0, 0, dx, (dist = targetX - launchX) == 0 ? 0 : (targetY - launchY) * dy * 100 / dist / 100, 0, targets.indexOf(target), actor.skillId, -13, 0);
                    }
                }
                // hitCount counts volleys, not hits.
                actor.hitCount++;
            }
            int i;
            for (i = 0; i < actorList.size(); i++) {
                Effect effect;
                if ((effect = (Effect) actorList.get(i)).frameCount == actor.skillId) {
                    effect.frame++;
                    if (effect.driftX != 0) {
                        effect.driftX += effect.offsetStep;
                    }
                    // An effect is finished when it reaches its last frame, passes more than its
                    // own width left of 0, or passes screenWidth plus twice its width. Finishing
                    // sets battleState 11 and flags the caster.
                    if (effect.isLastFrame() || effect.posX < -effect.getFrameCount(effect.getSequence()) || effect.posX > screenWidth + 2 * effect.getFrameCount(effect.getSequence())) {
                        effect.battleState = 11;
                        actor.actionDone = true;
                    }
                    if (!battleOver && !actor.actionDone && effect.getBoxCount() > 0 && !battleOver && actor.skillId == 17) {
                        reset(0, 1, 6, true);
                    }
                }
            }
            for (i = 0; i < targets.size(); i++) {
                Actor target;
                if ((target = (Actor) targets.get(i)).marked) {
                    i2 = 0;
                    while (true) {
                        if (i2 >= actorList.size()) {
                            break;
                        }
                        Effect effect;
                        // Effects are matched to the target by comparing targetIndex with the
                        // target's index in targets.
                        if ((effect = (Effect) actorList.get(i2)).kind == -13 && effect.targetIndex == i) {
                            if (effect.getBoxCount() > 0) {
                                for (int i3 = 0; i3 < effect.getBoxCount(); i3++) {
                                    // resetFired makes this reset call fire only once while the
                                    // flag stays set.
                                    if (effect.getBoxValue(i3, (byte) 1) == 0 && (effect.frameCount == 6 || actor.skillId == 21) && !battleOver && !resetFired) {
                                        reset(0, 1, 12, true);
                                        resetFired = true;
                                    }
                                }
                            }
                            if (hitsTarget(effect, target)) {
                                if (effect.frameCount == 14 && effect.stopOnHit) {
                                    addEffect(attackSprite, target.posX, target.posY + 1 - (target.hovered ? heightOffset : 0) - target.getHeight(target.getSequence()) / 2, target.posX, target.posY + 1, true, false, 2, 1, 0, 0, 0, targets.indexOf(target), actor.skillId, -13, 0);
                                    spawnHitEffect(target, false);
                                    return;
                                }
                                // Each target takes at most hitLimit hits from this attack.
                                // target.hitCount counts them, and actionDone is set once the count
                                // equals hitLimit.
                                if (target.hitCount < actor.hitLimit) {
                                    Effect newEffect;
                                    (newEffect =
                                            new Effect(
                                                this.bleedEffect, effect.posX, effect.posY, (byte) 0
                                            )
                                    ).persistent =
                                        true;
                                    newEffect.layer = target.layer + 1;
                                    newEffect.setMode((byte) 2);
                                    newEffect.changeSequence(0, (byte) 2);
                                    newEffect.kind = -10;
                                    this.actorList.add(newEffect);
                                    effects.add(newEffect);
                                    if (actor.hidden) {
                                        applyHit(actor, target, true, true);
                                    } else {
                                        attackTarget(actor, target, true);
                                    }
                                    target.hitCount++;
                                    // For every skill except 17 and 44 the projectile stops at its
                                    // first hit: its battleState becomes 11 unless the target's
                                    // battleState is 8, and its driftX is cleared. Skills 17
                                    // and 44 pass through.
                                    if (actor.skillId != 17 && actor.skillId != 44) {
                                        if (target.battleState != 8) {
                                            effect.battleState = 11;
                                        }
                                        effect.driftX = 0;
                                    }
                                    if (target.hitCount == actor.hitLimit) {
                                        target.actionDone = true;
                                    }
                                }
                            }
                        }
                        i2++;
                    }
                }
            }
            // Before the last volley, actor.actionDone only marks that an effect finished. Here it
            // is recomputed: it is true only when every marked target has actionDone, and the loop
            // breaks at the first target that does not.
            if (actor.frame > 4) {
                for (i2 = 0; i2 < targets.size(); i2++) {
                    Actor target;
                    if ((target = (Actor) targets.get(i2)).marked) {
                        if (!target.actionDone) {
                            actor.actionDone = false;
                            break;
                        }
                        actor.actionDone = true;
                    }
                }
                if (actor.actionDone && actorList.size() == 0) {
                    actor.frame = endFrame;
                }
            }
            if (actor.actionDone && actor.frame >= endFrame) {
                endTurn(actor);
            }
        }
    }

    private void updateRangedAttack(Actor actor) {
        int endFrame = 25;
        if (actor.skillId == 26) {
            endFrame = 35;
        }
        CommandList targets;
        if (actor.hidden) {
            targets = enemyList;
        } else {
            targets = heroes;
        }
        actor.frame++;
        announceCast(actor);
        if (actor.frame == 4) {
            actor.hasTarget = false;
            loadSprite(false, actor);
            actor.setMode((byte) 1);
            actor.setBattleState(4);
            if (actor.hidden) {
                actor.mpLost = calculateMpCost(actor.skillId, actor.skillLevel);
                actor.pendingMpLoss = actor.mpLost;
                awardExp((Hero) actor);
            }
            resetList(targets);
            return;
        }
        if (actor.frame > 4) {
            if (!actor.hasTarget) {
                if (actor.skillId == 25) {
                    int x = (monsterSlots[2][2]) + 20;
                    int y = (monsterSlots[2][3]);
                    addEffect(attackSprite, x, y, x, y + 100, true, false, 2, 0, 0, 0, 0, 99, 25, -13, 0);
                } else {
                    for (int i = 0; i < targets.size(); i++) {
                        Actor target;
                        if ((target = (Actor) targets.get(i)).marked) {
                            drawAttackEffect(target, i, actor, 0);
                        }
                    }
                }
                actor.hasTarget = true;
            }
            for (int i = 0; i < actorList.size(); i++) {
                Effect effect;
                if ((effect = (Effect) actorList.get(i)).frameCount == actor.skillId && !battleOver && !actor.actionDone && !battleOver) {
                    reset(0, 1, 12, false);
                }
                for (int j = 0; j < targets.size(); j++) {
                    Actor target;
                    // An effect matches a target when targetIndex is the target's index or 99.
                    // The lastFrame check limits each effect to one hit per animation frame.
                    if ((target = (Actor) targets.get(j)).marked && effect.frameCount == actor.skillId && (effect.targetIndex == j || effect.targetIndex == 99) && effect.lastFrame != effect.getFrame() && hitsTarget(effect, target)) {
                        // For skill 25 one effect (targetIndex 99) serves every target. lastFrame is
                        // recorded only at the last target, so every target in the same frame can
                        // still pass the lastFrame check. For other skills the first match records
                        // it.
                        if (actor.skillId != 25 || j == targets.size() - 1) {
                            effect.lastFrame = effect.getFrame();
                        }
                        if (target.hitCount < actor.hitLimit) {
                            // Hero attackers go through applyHit and enemy attackers through
                            // attackTarget, as in the projectile's hit.
                            if (actor.hidden) {
                                applyHit(actor, target, true, true);
                            } else {
                                attackTarget(actor, target, true);
                            }
                            target.hitCount++;
                        }
                    }
                }
            }
            if (actor.frame >= endFrame) {
                endTurn(actor);
            }
        }
    }

    private void updateSkillCast(CommandList list, Actor actor) {
        // The item flag (usingItem) is captured before it changes. It selects the item-use path
        // (itemUse) for the rest of the cast.
        boolean itemUse = actor.usingItem;
        actor.frame++;
        announceCast(actor);
        if (actor.frame == 4) {
            actor.setBattleState(4);
            actor.setMode((byte) 1);
            if (actor.hidden && itemUse && !fleeing) {
                int[] entry;
                if ((entry = (int[]) Game.allTabs.get(Game.allTabs.selected))[1] > 1) {
                    entry[1]--;
                } else {
                    Game.allTabs.remove(entry);
                }
            }
        } else if (actor.frame > 4) {
            if (!actor.hasTarget) {
                for (int i = 0; i < list.size(); i++) {
                    Actor target;
                    if ((target = (Actor) list.get(i)).marked) {
                        drawAttackEffect(target, i, actor, 0);
                        target.offsetX = -1;
                    }
                }
                actor.hasTarget = true;
            }
            for (int i = 0; i < list.size(); i++) {
                Actor target;
                if ((target = (Actor) list.get(i)).marked) {
                    Effect effect;
                    int level;
                    // per-target stage: -1 wait, 0 spawn effects, 1 wait for effect, 2 apply, 3 finish
                    switch (target.offsetX) {
                        case -1:
                            if (itemUse) {
                                target.offsetX = 0;
                            } else {
                                if ((effect = findEffect(i, -13, 1, actor.skillId)).getFrame() >= effect.getFrameCount(effect.getSequence()) - 1) {
                                    target.offsetX = 0;
                                }
                            }
                            if (actor.usingItem && actor.skillId == 22 || fleeing) {
                                Game.messageBox.showTextBox("\u9003\u8dd1\u4e86", 10, true);
                            }
                            break;
                        case 0:
                            addEffect(effectSprite, target.posX, target.posY - target.getHeight(target.getSequence()) / 2, target.posX, target.posY + 1, true, true, 2, 2, 0, 0, 0, i, actor.skillId, -13, 2);
                            clearParticles();
                            markEffect(-19, 4, i, actor.skillId);
                            addEffect(effectSprite, target.posX, target.posY - target.getHeight(target.getSequence()) / 2, target.posX, target.posY + 1, true, true, 2, 2, 0, 0, 0, i, actor.skillId, -19, 5);
                            // The hit-box area is the target's bounds: left is posX minus half the
                            // width, top is posY minus the getHeight value, which serves as the
                            // height.
                            buildParticles(effectSprite, 3, 1, 10, target.posX - target.getFrameCount(target.getSequence()) / 2, target.posY - target.getHeight(target.getSequence()), target.getFrameCount(target.getSequence()), target.getHeight(target.getSequence()));
                            target.offsetX = 1;
                            break;
                        case 1:
                            if ((effect = findEffect(i, -13, 2, actor.skillId)) == null) {
                                target.offsetX = 2;
                            }
                            break;
                        case 2:
                            Actor receiver = target;
                            Actor caster = actor;
                            int spent = 0;
                            if (itemUse) {
                                int skillId;
                                if ((skillId = caster.skillId) == 22) {
                                    // Skills 22 and 34 set turnCount 4, clear the menu, and set hp
                                    // to 1 on every hero whose battleState is 8.
                                    this.turnCount = 4;
                                    actionMenu.clear();
                                    frameCounter = 0L;
                                    escaped = true;
                                    for (level = 0; level < this.heroes.size(); level++) {
                                        Hero hero;
                                        if ((hero = (Hero) this.heroes.get(level)).battleState == 8) {
                                            hero.battler.hp = 1;
                                            hero.setBattleState(0);
                                        }
                                    }
                                } else if (skillId == 23) {
                                    for (level = 0; level < this.enemyList.size(); level++) {
                                        BattleUnit unit;
                                        // Each enemy under 3000 hitPoints is killed once. Its
                                        // damageAnim is set to 99999, which stops it matching
                                        // again.
                                        if ((unit = (BattleUnit) this.enemyList.get(level)).battler.hitPoints < 3000 && unit.damageAnim == 0) {
                                            unit.damageAnim = 99999;
                                            this.spawnDamageText(unit, true, unit.damageAnim, 0);
                                            this.spawnHitEffect(unit, true);
                                            unit.killed = true;
                                        }
                                    }
                                } else if (skillId == 24) {
                                    // Both values grow by nine times their base, for example speed
                                    // 20 becomes attackBonus + 180. flipped marks the boost, which the
                                    // heal formula below divides back out.
                                    receiver.attackBonus += receiver.getAttack() * 9;
                                    receiver.maxX += receiver.getSkillPower() * 9;
                                    receiver.flipped = true;
                                } else {
                                    CommandList effectList = this.medicineTable.getEffects(skillId);
                                    if ((level = this.medicineTable.getCuredStatus(skillId)) == 8) {
                                        if (receiver.battleState == 8) {
                                            receiver.setBattleState(0);
                                            receiver.battler.hp = 1;
                                        }
                                    } else if (level == 6 || level == receiver.ailment) {
                                        receiver.ailment = 7;
                                    }
                                    if (receiver.battleState != 8) {
                                        for (int i2 = 0; i2 < effectList.size(); i2++) {
                                            int[] entry;
                                            switch ((entry = (int[]) effectList.get(i2))[0]) {
                                                case 1:
                                                    if (entry[1] == 0) {
                                                        int value = percentOf(receiver.battler.maxHp, entry[2]);
                                                        receiver.hpChange = value;
                                                        spent = receiver.hpChange;
                                                    } else {
                                                        int amount = entry[2];
                                                        receiver.hpChange = amount;
                                                        spent = receiver.hpChange;
                                                    }
                                                    break;
                                                case 3:
                                                    if (entry[1] == 0) {
                                                        if (receiver.hidden) {
                                                            int value = percentOf(((Hero) receiver).battler.maxMp, entry[2]);
                                                            receiver.mpChange = value;
                                                            spent = receiver.mpChange;
                                                        }
                                                    } else {
                                                        int amount = entry[2];
                                                        receiver.mpChange = amount;
                                                        spent = receiver.mpChange;
                                                    }
                                                    break;
                                                case 5:
                                                case 6:
                                                    receiver.attackBonus = percentOf(receiver.battler.attack, entry[2]);
                                                    receiver.maxX = percentOf(receiver.battler.defense, entry[2]);
                                                    break;
                                                case 7:
                                                    receiver.minX = percentOf(receiver.battler.agility, entry[2]);
                                                    break;
                                            }
                                            if (entry[3] > 1) {
                                                int amount = 0;
                                                int raw = entry[2];
                                                switch (entry[0]) {
                                                    case 1:
                                                        amount = percentOf(((Hero) receiver).battler.maxHp, raw);
                                                        break;
                                                    case 3:
                                                        amount = percentOf(((Hero) receiver).battler.maxMp, raw);
                                                        break;
                                                    case 5:
                                                        amount = percentOf(((Hero) receiver).battler.attack, raw);
                                                        break;
                                                    case 6:
                                                        amount = percentOf(((Hero) receiver).battler.defense, raw);
                                                        break;
                                                    case 7:
                                                        amount = percentOf(((Hero) receiver).battler.agility, raw);
                                                        break;
                                                }
                                                applySkillLevel(entry, entry[0], receiver, amount);
                                            }
                                            if (spent > 0) {
                                                if (entry[0] == 3) {
                                                    this.spawnDamageText(receiver, false, spent, 2);
                                                } else if (entry[0] == 1) {
                                                    this.spawnDamageText(receiver, false, spent, 1);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                int skillId;
                                if ((skillId = caster.skillId) == 34) {
                                    this.turnCount = 4;
                                    actionMenu.clear();
                                    frameCounter = 0L;
                                    escaped = true;
                                    for (level = 0; level < this.heroes.size(); level++) {
                                        Hero hero;
                                        if ((hero = (Hero) this.heroes.get(level)).battleState == 8) {
                                            hero.battler.hp = 1;
                                            hero.setBattleState(0);
                                        }
                                    }
                                } else {
                                    level = ((int[]) caster.battler.skills.get(caster.battler.skills.selected))[1];
                                    CommandList effectList = Game.skillData.buildAnimation(skillId, level);
                                    // 使用技能数据表
                                    ScriptData data = Game.skillData;
                                    short kind = data.data[data.indexOfRecord(skillId) * data.recordSize + data.colType];
                                    caster.mpLost = this.calculateMpCost(skillId, level);
                                    caster.pendingMpLoss = caster.mpLost;
                                    if (kind == 8) {
                                        if (receiver.battleState == 8) {
                                            receiver.setBattleState(0);
                                            receiver.battler.hp = 1;
                                        }
                                    } else if (kind == 6 || kind == receiver.ailment) {
                                        receiver.ailment = 7;
                                    }
                                    for (int j = 0; j < effectList.size(); j++) {
                                        int[] entry;
                                        switch ((entry = (int[]) effectList.get(j))[0]) {
                                            case 1:
                                                if (entry[1] == 0) {
                                                    if (entry[3] == 1) {
                                                        int value = percentOf(receiver.battler.maxHp, entry[2]);
                                                        receiver.hpChange = value;
                                                        spent = receiver.hpChange;
                                                        if (caster.hidden) {
                                                            ((BattleContext) ((Hero) caster).battler).trainSkill(((Hero) caster).battler.skills.selected, receiver.hpChange / 10);
                                                        }
                                                    } else {
                                                        int value = percentOf(percentOf(receiver.battler.maxHp, entry[2]), 100 / entry[3]);
                                                        receiver.hpChange = value;
                                                        spent = receiver.hpChange;
                                                        applySkillLevel(entry, 1, receiver, percentOf(((Hero) receiver).battler.maxHp, entry[2]));
                                                        if (caster.hidden) {
                                                            ((BattleContext) ((Hero) caster).battler).trainSkill(((Hero) caster).battler.skills.selected, receiver.hpChange / 10);
                                                        }
                                                    }
                                                } else if (entry[3] == 1) {
                                                    int baseValue = caster.getSkillPower();
                                                    if (caster.flipped) {
                                                        baseValue /= 10;
                                                    }
                                                    int amount = baseValue * entry[2] / 100;
                                                    receiver.hpChange = amount;
                                                    spent = receiver.hpChange;
                                                    if (caster.hidden) {
                                                        ((BattleContext) ((Hero) caster).battler).trainSkill(((Hero) caster).battler.skills.selected, percentOf(receiver.battler.maxHp, entry[2]) / 10);
                                                    }
                                                } else {
                                                    int baseValue = caster.getSkillPower();
                                                    if (caster.flipped) {
                                                        baseValue /= 10;
                                                    }
                                                    int value = percentOf((baseValue * entry[2] / 100), 100 / entry[3]);
                                                    receiver.hpChange = value;
                                                    spent = receiver.hpChange;
                                                    applySkillLevel(entry, 1, receiver, percentOf(caster.getSkillPower(), entry[2]));
                                                    if (caster.hidden) {
                                                        ((BattleContext) ((Hero) caster).battler).trainSkill(((Hero) caster).battler.skills.selected, receiver.hpChange / 10);
                                                    }
                                                }
                                                break;
                                        }
                                        if (spent > 0) {
                                            if (entry[0] == 3) {
                                                this.spawnDamageText(receiver, false, spent, 2);
                                            } else if (entry[0] == 1) {
                                                this.spawnDamageText(receiver, false, spent, 1);
                                            }
                                        }
                                    }
                                }
                            }
                            // The -19 type-5 effect is ended with battleState 11. The target then
                            // moves to stage 3.
                            effect = findEffect(i, -19, 5, actor.skillId);
                            effect.battleState = 11;
                            target.offsetX = 3;
                            // Item use skips stage 3. actionDone ends the cast below on this same
                            // frame.
                            if (itemUse) {
                                actor.actionDone = true;
                                target.offsetX = 2;
                                markEffect(-19, 5, i, actor.skillId);
                                clearParticles();
                                Game.messageBox.resetTextBox();
                            }
                            break;
                        case 3:
                            markEffect(-13, 1, i, actor.skillId);
                            addEffect(effectSprite, target.posX, target.posY - target.getHeight(target.getSequence()), target.posX, target.posY - 1, true, true, 2, 4, 0, 0, 0, i, actor.skillId, -13, 3);
                            markEffect(-19, 5, i, actor.skillId);
                            clearParticles();
                            actor.actionDone = true;
                            break;
                    }
                }
            }
        }
        // Cleanup runs once actionDone marks the cast as done.
        if (actor.actionDone) {
            actor.lastFrame = 0;
            actor.setBattleState(0);
            actor.setMode((byte) 0);
            resetPosition(actor);
            resetList(heroes);
            resetList(enemyList);
            if (actor.skillId == 24 && actor.usingItem) {
                actor.direction = 0;
                actor.setBattleState(0);
                actor.setMode((byte) 0);
                actor.actionDone = false;
                actionMode = 0;
            } else {
                actor.direction = 1;
                actor.frame = 0;
                actionMode = 5;
                tickCounter(actor);
            }
            // usingItem is cleared so the next cast does not take the item path unless it is set
            // again.
            actor.usingItem = false;
            actionMenu.clear();
            if (autoPlay) {
                awaitedCommand = 0;
            }
        }
    }

    private CommandList getUnitList(Actor actor) {
        if (actor.hidden) {
            return enemyList;
        }
        return heroes;
    }



	/**
	 * Frame 4 sets up the attack. Later frames first place the actor (hasTarget false) and then
	 * land hits. hitLimit is the most hits one target may take, and hitCount counts them.
	 */
	private void stepAttack(Actor actor) {
		CommandList targets = getUnitList(actor);
		actor.frame++;

		if (actor.frame == 1)
			announceCast(actor);

		if (actor.frame == 4) {
			loadSprite(false, actor);


			actor.hitLimit = Game.skillTable.getHits(actor.skillId);

			actor.lastTick = -1;
			// As in the other attacks, a shield left from a hit taken earlier doesn't end this one.
			actor.actionDone = false;


			for (int i = 0; i < targets.size(); i++) {
				Actor target = (Actor)targets.get(i);
				target.hitCount = 0;
				target.lastTick = 0;
			}

			resetList(targets);

			if (actor.hidden) {
				actor.mpLost = calculateMpCost(actor.skillId, actor.skillLevel);
				actor.pendingMpLoss = actor.mpLost;
				awardExp((Hero)actor);
			}

			// Kinds 0 and 2 start an effect at the actor's home spot (speed, homeY) and wait
			// for later frames.
			if ((actor.gold == 0) || (actor.gold == 2)) {
				int startX = actor.speed;
				int startY = actor.homeY;
				int endX = actor.speed;
				int endY = actor.homeY + 1;

				addEffect(attackSprite, startX, startY, endX, endY, true, false, 2, 0, 0, 0, 0, -1, actor.skillId, 2, 0);
				if ((actor.hidden) && (actor.gold == 0)) {
					actor.setBattleState(18); actor.setMode((byte)3);
				}
				return;
			}
		}
		else if (actor.frame > 4) {
			if (!actor.hasTarget) {
				if (actor.gold == 1) {
					for (int i = 0; i < targets.size(); i++) {
						Actor target = (Actor)targets.get(i);
						if (target.marked) {
							if (actor.hidden)
								placeBehind(actor, target, 0);
							else {
								placeInFront(actor, target);
							}
							break;
						}
					}
					actor.hasTarget = true;
					actor.setMode((byte)1); actor.setBattleState(3);
					if (actor.skillId == 3)
						actor.changeSequence(3, (byte)1);
				}
				else
				{
					for (int i = 0; i < actorList.size(); i++) {
						Effect effect = (Effect)actorList.get(i);
						if ((effect.frameCount == actor.skillId) && (effect.isLastFrame())) {
							for (int j = 0; j < targets.size(); j++) {
								Actor target = (Actor)targets.get(j);
								if (target.marked) {
									if (actor.hidden)
										placeBehind(actor, target, 0);
									else {
										placeInFront(actor, target);
									}
									break;
								}
							}
							actor.hasTarget = true;
							actor.setBattleState(3);
							actor.setMode((byte)1);
						}
					}
				}
			}
			else
			{
				if (actor.isLastFrame()) {
					resetPosition(actor);
					actor.setMode((byte)0); actor.setBattleState(0);
				}
				for (int i = 0; i < targets.size(); i++) {
					Actor target = (Actor)targets.get(i);

					if (target.marked) {
						if ((hitsTarget(actor, target)) && (target.lastTick != actor.getFrame())) {
							target.lastTick = actor.getFrame();
							if (actor.gold == 0) {

								if (target.hitCount < actor.hitLimit) {
									if (actor.hidden)
										applyHit(actor, target, false, true);
									else {
										attackTarget(actor, target, false);
									}
									target.hitCount += 1;
								}
							}
							else if ((actor.gold == 1) || (actor.gold == 2)) {
								int yPos = target.posY - target.getHeight(0) / 2;

								if (actor.skillId != 3) {
									addEffect(attackSprite, target.posX, yPos, target.posX, arenaBottom + 1, true, false, 2, 1, 0, 0, 0, -1, actor.skillId, 2, 0);
								}

							}
						}
						for (int i1 = 0; i1 < actorList.size(); i1++) {
							Effect effect = (Effect)actorList.get(i1);
							if ((effect.frameCount == actor.skillId) && (hitsTarget(effect, target)) && (effect.lastTick != effect.getFrame()))
							{
								effect.lastTick = effect.getFrame();

								if (target.hitCount < actor.hitLimit) {
									if (actor.hidden)
										applyHit(actor, target, false, true);
									else {
										attackTarget(actor, target, false);
									}
									target.hitCount += 1;
									if (target.hitCount == actor.hitLimit) {
										target.actionDone = true;
									}
								}
							}
						}
						// Skill 3 has its own fixed limit of four hits per target instead of hitLimit.
						if ((actor.skillId == 3) && (hitsTarget(actor, target)) && (actor.lastTick != actor.getFrame())) {
							actor.lastTick = actor.getFrame();

							if (target.hitCount < 4) {
								if (actor.hidden)
									applyHit(actor, target, false, true);
								else {
									attackTarget(actor, target, false);
								}
								target.hitCount += 1;
								if (target.hitCount >= 4) {
									target.actionDone = true;
								}
							}
						}
					}
				}
				// actionDone marks the attack as finished. Frame 26 is a hard stop so the turn
				// always ends.
				if ((actor.actionDone) || (actor.frame > 26))
					endTurn(actor);
			}
		}
	}

	private void performBasicAttack(Actor actor) {
		CommandList targets;
		Actor target;
		if (turnCount == 8)
		{
			if (!actor.hidden) {
				targets = enemyList;
			}
			else
			{
				targets = heroes;
			}
		} else {
			if (actor.hidden) {
				targets = enemyList;
			}
			else
			{
				targets = heroes;
			}
		}
		if (!autoPlay) {
			if (turnCount == 8) {
				target = (Actor)targets.get(targets.selected);
			}
			else {
				target = (Actor)targets.get(targets.selected);

				if (target == null)
					target = (Actor)targets.get(targets.selected);
			}
		}
		else
		{
			if (turnCount == 8) {
				target = (Actor)targets.get(targets.selected);
			}
			else {
				target = (Actor)targets.get(targets.selected);

				if (target == null) {
					target = (Actor)targets.get(targets.selected);
				}
			}
		}
		actor.frame++;
		if (actor.frame == 1) {
			resetList(targets);

			actor.hitLimit = 1;

			actor.lastTick = -1;

			actor.posX -= 2;

			addText(false, "普通攻击", 16777215, 16777215);

			actor.lastTick = -1;

			if (!autoPlay) {
				// a target of higher level than the attacker may evade the attack
				boolean dodged;
				if (actor != null && target != null && !target.guarding) {
					int attackerLevel = actor.battler.level;
					int targetLevel = target.battler.level;
					int chance = targetLevel > attackerLevel ? 100 * (targetLevel - attackerLevel) / attackerLevel : 0;
					int cap = targetLevel > attackerLevel ? 3 * (targetLevel - attackerLevel) : 0;
					int limit = chance + 5 < cap ? chance : cap;
					dodged = Util.random(0, 100) <= limit;
				} else {
					dodged = false;
				}
				target.dodging = dodged;
				// A target whose ailment is 3 never dodges, and this frame ends here.
				if (target.ailment == 3) {
					target.dodging = false;

					return;
				}
			}
		}
		else if (actor.frame == 2) {
			if (target != null) {
				if (actor.hidden) {
					if ((actor.battler.id != 1002) && (actor.battler.id != 1004)) {
						placeBehind(actor, target, 0);
					}
				} else {
					if ((actor.battler.path != null) && (actor.battler.path.equals("/enemy/dr02.j10"))) {
						alignToTarget(actor, target);
					} else {
						placeInFront(actor, target);
					}
				}
			}

			if (actor.battler.id == 1003)
			{
				actor.hitLimit = 2;

				return;
			}
		} else if (actor.frame >= 2) {
			if ((actor.battler.id == 1002) || (actor.battler.id == 1004)) {
				if (actor.frame == 3) {
					addEffect(actor.getAnimation(), (actor.posX + target.posX) / 2, (actor.posY - 95 + target.posY) / 2, target.posX + 1, target.posY + 1, true, false, 2, 3, 0, 0, 0, targets.selected, 0, 1, 1);
				}

				if (actor.frame == 4) {
					Effect effect = findEffect(targets.selected, 1, 1, 0);
					effect.posX = target.speed;
					effect.posY = target.homeY;
				}
			}
			// actionDone is the "hit already landed" flag. The first pass hits and returns, and the
			// second pass clears it and ends the turn.
			if (!actor.actionDone) {
				if (target.dodging) {
					spawnMissile(target);
				}
				else
				{
					if (actor.hidden) {
						actor.posX -= 6; applyHit(actor, target, false, true);
					} else {
						actor.posX += 6; attackTarget(actor, target, false);
					}
				}
				actor.actionDone = true;

				return;
			}
			if (turnCount == 8)
				actor.blocked = true;
			actor.actionDone = false;
			endTurn(actor);
		}
	}

	private void applyHit(Actor actor, Actor target, boolean showEffect, boolean critical)
	{
		int damage;
		if (autoPlay) {
			refreshActor(target, target.rank, true, showEffect);
			return;
		}
		target.frame = 0;

		if ((damage = calcDamage(actor, target)) == -999) {
			spawnMissile(target);

			return;
		}

		spawnDamageText(target, actor.hidden, damage, 0);

		spawnHitEffect(target, showEffect);

		if (critical) {
			target.tileY += target.width;
			target.width = 0;
			target.tileY += damage;
			target.setBattleState(6);
		}
		else
		{
			target.width += damage;
		}
	}

	private int attackTarget(Actor attacker, Actor target, boolean showEffect) {
		// A target with battleState 8 takes nothing.
		if (target.battleState == 8) {
			return 0;
		}
		if (autoPlay) {
			refreshActor(target, target.rank, false, false);
			return target.rank;
		}



		int dmg = calcDamage(attacker, target);

		// While reflectAll is set, all the damage goes back to the attacker at full strength, never
		// below 1.
		if (target.reflectAll) {
			int value = percentOf(dmg, 100);

			if (value <= 0) {
				value = 1;
			}

			attacker.tileY += value;

			spawnDamageText(attacker, false, value, 0);

			spawnHitEffect(attacker, showEffect);

			if (!attacker.dodging) {
				attacker.setBattleState(6);
			}
			return 1;
		}

		if (dmg == -999)
		{
			spawnMissile(target);
		}
		else
		{
			// reflectPart passes 30 percent to the attacker, and the target itself takes nothing.
			if (target.reflectPart) {
				int reflected = percentOf(dmg, 30);

				attacker.tileY += reflected;

				spawnDamageText(attacker, false, reflected, 0);

				spawnHitEffect(attacker, showEffect);

				if (!attacker.dodging) {
					attacker.setBattleState(6);
				}
				return reflected;
			}

			target.tileY += dmg;

			spawnDamageText(target, false, dmg, 0);

			spawnHitEffect(target, showEffect);

			if (!target.dodging) {
				target.setBattleState(6);
			}
		}
		return dmg;
	}

	private static void placeBehind(Actor actor, Actor target, int offset)
	{
		actor.posX = target.posX + target.getFrameCount(0) / 2 + actor.getFrameCount(0) / 3;
		actor.posY = target.posY + 3;
	}

	private static void placeInFront(Actor actor, Actor target) {
		actor.posX = target.posX - target.getFrameCount(0) / 2 - actor.getFrameCount(0) / 3;
		actor.posY = target.posY + 3;
	}

	private static void resetPosition(Actor actor) {
		actor.posX = actor.speed;
		actor.posY = actor.homeY;
		comboCount = 0;
		battleTicks = 0;
	}

	/**
	 * Each ailmentEffects slot is a queue of per-turn values. The head is used now and then dropped.
	 * When the last one is used, the slot becomes null and ailment becomes 7, so later calls
	 * return at once.
	 */
	private void applySkillEffects(Actor actor) {
		int index = 0;
		switch (actor.ailment) {
		case 1:
			index = 0;

			if (actor.ailmentEffects[0] == null) {
				return;
			}

			actor.tileY += actor.ailmentEffects[0][0];
			actor.setBattleState(6);
			spawnDamageText(actor, !actor.hidden, actor.ailmentEffects[0][0], 0);
			spawnStatusEffect(actor.ailment, actor);
			break;
		case 2:
			index = 1;

			actor.tileY += 1;
			actor.setBattleState(6);
			spawnDamageText(actor, !actor.hidden, 1, 0);
			spawnStatusEffect(actor.ailment, actor);
			break;
		case 3:
			index = 2;

			if (actor.hidden) {
				actor.mpLost = actor.ailmentEffects[2][0];
				actor.pendingMpLoss = actor.mpLost;
				spawnDamageText(actor, !actor.hidden, actor.mpLost, 2);
			}

			actor.blocked = true;
			actor.direction = 1;
			spawnStatusEffect(actor.ailment, actor);
			break;
		case 4:
			index = 3;

			actor.minX = -percentOf(actor.getDefense(), 30);
			actor.tileY += actor.ailmentEffects[3][0];
			actor.setBattleState(6);
			spawnDamageText(actor, !actor.hidden, actor.ailmentEffects[3][0], 0);
			spawnStatusEffect(actor.ailment, actor);
			break;
		case 5:
			index = 4;
			spawnStatusEffect(actor.ailment, actor);
			actor.blocked = true;
			actor.direction = 1;
			break;
		case 9:
			break;
		default:
			return;
		}
		if (actor.scared) {
			actor.blocked = true;
			actor.direction = 1;
			actor.confirmed = true;
		}

		if ((actor.battler.id > 3000) && (actor.ailmentEffects[index] != null)) {
			int[] value = { actor.ailmentEffects[index][(actor.ailmentEffects[index].length - 1)] };

			actor.ailmentEffects[index] = value;
		}

		if ((actor.ailment != 2) && (actor.ailmentEffects[index] != null))
			if (actor.ailmentEffects[index].length > 1) {
				int[] value = new int[actor.ailmentEffects[index].length - 1];
				for (int i = 0; i < value.length; i++)
					value[i] = actor.ailmentEffects[index][(i + 1)];
				actor.ailmentEffects[index] = value;
			}
			else {
				actor.ailmentEffects[index] = null;
				actor.ailment = 7;
			}
	}

	private void updateStatusEffects(CommandList objectList)
	{
		for (int a = 0; a < objectList.size(); a++) {
			Actor actor = (Actor)objectList.get(a);
			if (actor.flipped) {
				actor.flipped = false;
				actor.attackBonus -= actor.battler.attack * 9;
				actor.maxX -= actor.battler.agility * 9;
			}
			// each slot holds the remaining per-turn values of one status effect
			for (int b = 0; b < actor.skillEffects.length; b++)
				if (actor.skillEffects[b] != null) {
					int[] remaining;
					// Units with battleState 8 lose all their status slots.
					if (actor.battleState == 8) {
						remaining = null;
					} else {
						remaining = null;
						int length;
						if ((length = actor.skillEffects[b].length) > 0) {
							switch (b) {
							case 0:
								actor.hpChange = actor.skillEffects[b][0];
								spawnDamageText(actor, false, actor.hpChange, 1);
								break;
							case 1:
								actor.mpChange = actor.skillEffects[b][0];
								spawnDamageText(actor, false, actor.mpChange, 2);
								break;
							case 2:
								actor.attackBonus = actor.skillEffects[b][0];
								break;
							case 3:
								actor.maxX = actor.skillEffects[b][0];
								break;
							case 4:
								actor.minX = actor.skillEffects[b][0];
								break;
							case 5:
								if (actor.skillEffects[b] != null) {
									actor.reflectPart = true;
								}
								break;
							case 6:
								actor.reflectAll = true;
								break;
							default:
								break;
							}
							if (length > 1) {
								remaining = new int[length - 1];
								for (int i = 0; i < remaining.length; i++) {
									remaining[i] = actor.skillEffects[b][i + 1];
								}
							} else {
								// the effect runs out: clear what it set
								switch (b) {
								case 2:
									actor.attackBonus = 0;
									break;
								case 3:
									actor.maxX = 0;
									break;
								case 4:
									actor.minX = 0;
									break;
								case 5:
									actor.reflectPart = false;
									break;
								case 6:
									actor.reflectAll = false;
									break;
								default:
									break;
								}
							}
						}
					}
					actor.skillEffects[b] = remaining;
				}
		}
		// The countdown runs only when the list's first unit is hidden. If hero 1003 has battleState
		// 8, the state is forced to 1 so it fires on this pass.
		if (((Actor)objectList.get(0)).hidden) {
			int p;
			for (p = 0; p < heroes.size(); p++) {
				Hero hero = (Hero)heroes.get(p);
				if ((hero.battler.id == 1003) && (hero.battleState == 8) && (bossEventState > 0)) {
					bossEventState = 1;
				}
			}

			if ((bossEventState > 0) && (--bossEventState == 0))
				for (p = 0; p < heroes.size(); p++) {
					Hero hero = (Hero)heroes.get(p);
					if (hero.battler.id == 1003)
					{
						bossEventState = 0;

						addEffect(new Animation("/hero/s_32.j10"), hero.posX, hero.posY, hero.posX, hero.posY + 1, true, false, 2, 0, 0, 0, 0, -1, 12, 3, 12);

						hero.locked = true;
						hero.battler.maxHp -= hero.totalDamage;
						hero.battler.maxMp -= hero.lastDamage;

						hero.battler.hp = (hero.battler.hp * (13 - 3) / 13);
						if (hero.battler.hp > hero.battler.maxHp) {
							hero.battler.hp = hero.battler.maxHp;
						}

						hero.battler.mp = (hero.battler.mp * (13 - 3) / 13);
						if (hero.battler.mp > hero.battler.maxMp) {
							hero.battler.mp = hero.battler.maxMp;
						}


						return;
					}
				}
		}
	}

	private int calculateMpCost(int id, int level) {
		Hero hero = (Hero)heroes.get(heroes.selected);

		int factor = 6;

		int basePower = hero.battler.level * factor + 32;

		if (id == 12)
			return basePower * 15 / 100;
		if (id == 10)
			return (basePower << 3) / 100;
		if (id == 7) {
			return (basePower << 4) / 100;
		}
		if (Game.skillTable.isFlagged(id))
			return basePower * 10 / 100;
		ScriptData table = Game.skillTable;

		// Each ×20 or ×25 of multiplier is matched by one later division by 10, so the net factors
		// are 2 and 2.5.
		int multiplier = 1;

		int divisions = 0;
		if ((table.getX(id) == 0) && (table.data[(table.indexOfRecord(id) * table.recordSize + table.colBase)] == 1))
		{
			multiplier *= 20;
			divisions++;
		}
		if (table.data[(table.indexOfRecord(id) * table.recordSize + table.colActionKind)] == 5) {
			multiplier *= 25;
			divisions++;
		}

		int baseValue = table.data[(table.indexOfRecord(id) * table.recordSize + table.colBase + 1)];
		int powerValue = table.data[(table.indexOfRecord(id) * table.recordSize + table.colBase + 2)];

		// Raw cost is (baseValue/2 + powerValue*level/5)*(level+10). For baseValue 20, powerValue
		// 10 and level 5 that is (10+10)*15 = 300. Scaled by 100 and divided by 10000 it gives 3.
		int cost = (baseValue / 2 + powerValue * level / 5) * (level + 10);

		cost *= (100 + table.getValue(id));

		cost = cost * multiplier / 10000;

		for (int h = 0; h < divisions; h++) {
			cost /= 10;
		}
		// The cost never drops below 1, even after integer truncation.
		if (cost < 1) {
			cost = 1;
		}

		return cost;
	}

	private void resetTurnState(CommandList objectList)
	{
		if (Game.isPaused()) {
			return;
		}
		for (int a = 0; a < objectList.size(); a++) {
			Actor actor = (Actor)objectList.get(a);

			if (!autoPlay) {
				actor.guarding = false;
			}
			resetPosition(actor);

			// Units with battleState 8 are not reset to idle and are marked blocked instead.
			if (actor.battleState != 8) {
				actor.setBattleState(0); actor.setMode((byte)0); actor.direction = 0;
			}
			else {
				actor.blocked = true;
			}
		}
		objectList.selected = 0;
	}

	private void selectRandomTargets(int count)
	{
		if (Game.isPaused()) {
			return;
		}

		CommandList candidates = new CommandList();
		for (int a = 0; a < heroes.size(); a++) {
			Actor actor = (Actor)heroes.get(a);
			actor.marked = false;

			if ((actor.battleState != 8) && (!actor.visible)) {
				candidates.add(actor);
			}
		}

		while (candidates.size() > count) {
			candidates.remove(Util.random(0, candidates.size() - 1));
		}

		boolean hasTarget = false;
		for (int a = 0; a < candidates.size(); a++) {
			Actor actor = (Actor)candidates.get(a);
			actor.marked = true;

			if (!hasTarget) {
				heroes.selected = heroes.indexOf(actor);
				hasTarget = true;
			}
		}
	}

	private void selectFirstAliveHero() {
		if (Game.isPaused()) {
			return;
		}
		for (int a = heroes.size() - 1; a >= 0; a--) {
			Hero actor = (Hero)heroes.get(a);

			if ((actor.battleState != 8) && (!actor.blocked)) {
				heroes.selected = a;
			}
		}
	}

	private static void removeDeadUnits(CommandList objectList) {
		if (objectList.size() == 0) {
			return;
		}

		for (int a = 0; a < objectList.size(); a++) {
			Actor actor = (Actor)objectList.get(a);

			if ((actor == null) || (actor.battleState == 11)) {
				objectList.remove(a);
				objectList.selected = 0;
				a--;
			}
		}
	}

	private void useItem(Actor actor, int itemId)
	{
		int targetCount = medicineTable.getTargets(itemId);

		actor.counter = targetCount;
		actor.skillId = itemId;
		actor.usingItem = true;
		actor.actionKind = 5;
		actor.actionDone = false;
		actor.hasTarget = false;
		actor.frame = 0;

		if (actor.skillId == 22) {
			if ((autoPlay) || (storyBattle)) {
				messageQueue.clear();
				addText(true, "现在不能使用", 16777215, 16777215);

				actor.skillId = -1;

				fleeing = false;

				return;
			}
			for (int a = 0; a < enemyList.size(); a++) {
				BattleUnit unit = (BattleUnit)enemyList.get(a);
				if (unit.battler.id > 3000) {
					messageQueue.clear();
					addText(true, "现在不能使用", 16777215, 16777215);
					return;
				}
			}
		}

		if ((actor.skillId != 25) && (actor.skillId != 26)) {
			if ((actor.skillId == 24) && (actor.flipped)) {
				messageQueue.clear();
				addText(true, "无法再使用", 16777215, 16777215);
				return;
			}
			actionMode = 2;

			if (autoPlay) {
				actionMode = 3;
			}
			else {
				highlightTargets(targetCount, heroes);
			}

			if (actor.skillId == 23) {
				actionMode = 1;
				highlightTargets(targetCount, enemyList);
			}

		}
		else
		{
			messageQueue.clear();
			addText(true, "战斗时不可用", 16777215, 16777215);
		}
	}
   private void applySkill(Actor actor, int skillId) {
      int count = Game.skillTable.getTargets(skillId);
      actor.counter = count;
      actor.skillId = skillId;
      actor.hitDone = false;
      actor.frame = 0;
      // Heroes get allyMode = 2 and opponentMode = 1; enemies get the reverse.
      int allyMode = actor.hidden ? 2 : 1;
      int opponentMode = actor.hidden ? 1 : 2;
      actor.skillLevel = actor.battler.getSkillLevel(skillId);
      // Only a non-auto hero is checked against the cost. On failure the text is queued only if
      // no top message is pending, and the method returns with counter, skillId and frame already
      // changed but actionMode untouched.
      if (!autoPlay && actor.hidden && actor.battler.mp < this.calculateMpCost(actor.skillId, actor.skillLevel)) {
         if (messageQueue.size() == 0) {
            this.addText(true, "\u7075\u529b\u4e0d\u8db3", 16711680, 16777215);
         }
         return;
      }
      // Element 3 of the first lookup entry becomes the unit's hitLimit, its hit count, so that array
      // needs at least four elements.
      int[] hitStep = (int[]) Game.skillTable.buildAnimation(skillId, actor.skillLevel).get(0);
      switch (Game.skillTable.getActionKind(skillId)) {
         case 1:
            this.actionMode = opponentMode;
            actor.actionKind = 1;
            this.enemyList.selected = 0;
            break;
         case 2:
            actor.actionKind = 2;
            actor.movePos = 0;
            switch (skillId) {
               case 3: case 20:
                  actor.movePos = 1;
                  break;
               case 22:
                  actor.movePos = 2;
            }
            this.actionMode = opponentMode;
            this.enemyList.selected = 0;
            actor.confirmed = false;
            actor.stopped = false;
            break;
         case 6: case 3:
            actor.actionKind = Game.skillTable.getActionKind(skillId);
            this.actionMode = opponentMode;
            actor.confirmed = false;
            this.enemyList.selected = 0;
            actor.stopped = false;
            break;
         case 4:
            this.actionMode = opponentMode;
            this.enemyList.selected = 0;
            actor.actionKind = 4;
            actor.confirmed = false;
            actor.stopped = false;
            break;
         case 5:
            actor.confirmed = false;
            actor.stopped = false;
            actor.actionKind = 5;
            this.actionMode = allyMode;
            break;
         case 7:
            this.actionMode = allyMode;
            actor.actionKind = 7;
            switch (skillId) {
               case -100:
                  this.actionMode = 3;
                  if (actor.hidden) {
                     highlightTargets(count, this.enemyList);
                  }
                  return;
            }
      }
      if (!actor.hidden) {
         this.actionMode = 3;
      }
      if (autoPlay) {
         this.actionMode = 3;
         if (count > 1) {
            if (actor.actionKind == 5 || actor.actionKind == 7) {
               if (actor.hidden) {
                  highlightTargets(count, this.heroes);
               } else {
                  highlightTargets(count, this.enemyList);
               }
            } else if (!actor.hidden) {
               highlightTargets(count, this.heroes);
            } else {
               highlightTargets(count, this.enemyList);
            }
         }
         actor.hitLimit = hitStep[3];
         return;
      }
      if (Game.skillTable.getActionKind(skillId) == 5 || actor.actionKind == 7) {
         actor.hitLimit = 1;
         if (actor.hidden) {
            highlightTargets(count, this.heroes);
         } else {
            highlightTargets(count, this.enemyList);
         }
      } else {
         actor.hitLimit = hitStep[3];
         if (actor.hidden) {
            highlightTargets(count, this.enemyList);
         }
      }
      actor.frame = 0;
   }
   private void rotateRight(CommandList list) {
      // list must not be empty. Flags shift one slot toward the end and the last wraps to index 0.
      // every list keeps its index in selected; with three units, index 2
      // wraps to 0.
      boolean wrapped = ((Actor)list.get(list.size() - 1)).marked;
      for(int i = list.size() - 1; i >= 0; i--) {
         if (i == 0) {
            ((Actor)list.get(i)).marked = wrapped;
         } else {
            ((Actor)list.get(i)).marked = ((Actor)list.get(i - 1)).marked;
         }
      }
      if (list != this.heroes) {
         list.selected = ++list.selected > list.size() - 1 ? 0 : list.selected;
      } else {
         list.selected = ++list.selected > list.size() - 1 ? 0 : list.selected;
      }
   }
   private void rotateLeft(CommandList list) {
      boolean wrapped = ((Actor)list.get(0)).marked;
      for(int i = 0; i < list.size(); i++) {
         if (i == list.size() - 1) {
            ((Actor)list.get(i)).marked = wrapped;
         } else {
            ((Actor)list.get(i)).marked = ((Actor)list.get(i + 1)).marked;
         }
      }
      if (list != this.heroes) {
         list.selected = --list.selected < 0 ? list.size() - 1 : list.selected;
      } else {
         list.selected = --list.selected < 0 ? list.size() - 1 : list.selected;
      }
   }
   private static void highlightTargets(int count, CommandList units) {
      // With more targets than units, every unit is hovered except those at battleState 8 or
      // with visible set. confirmed, a scared 3001's round without fear, is left to update.
      if (count > units.size()) {
         int size = units.size();
         for (int i = 0; i < size; i++) {
            Actor unit = (Actor)units.get(i);
            ((Actor)units.get(i)).marked = true;
            if (unit.battleState != 8 && !unit.visible) {
               ((Actor)units.get(i)).stopped = false;
            } else {
               ((Actor)units.get(i)).marked = false;
            }
         }
      } else {
         for (int i = 0; i < units.size(); i++) {
            ((Actor)units.get(i)).marked = false;
            ((Actor)units.get(i)).stopped = false;
         }
         // A single target is the unit at selected, whichever list is passed. A count of zero
         // or less leaves nothing hovered.
         if (count == 1) {
            for (int i = 0; i < units.size(); i++) {
               if (i == units.selected) {
                  ((Actor)units.get(i)).marked = true;
                  ((Actor)units.get(i)).stopped = false;
               }
            }
         } else {
            for (int i = 0; i < count; i++) {
               Actor unit = (Actor)units.get(i);
               ((Actor)units.get(i)).marked = true;
               if (unit.battleState != 8 && !unit.visible) {
                  ((Actor)units.get(i)).stopped = false;
               }
            }
         }
      }
   }
   public final void drawNumber(Graphics g, int value, int x, int y, int style, int color) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      byte[] digits = Util.toDigits(value);
      switch (style) {
         case 0: {
            int offset = 0;
            for (int i = 0; i < digits.length; i++) {
               byte digit = digits[i];
               Util.drawRegion(g, uiSheet, x + offset, y, Game.layoutTable[Game.largeDigitsRow + digit]);
               if (digits[i] == 1) {
                  offset += 5;
               } else if (digits[i] == 2) {
                  offset += 7;
               } else {
                  offset += 8;
               }
            }
            break;
         }
         case 1: {
            int xoffset = 7 * digits.length / 2;
            int offset = 0;
            for (int i = 0; i < digits.length; i++) {
               byte digit = digits[i];
               // Source x in numberSheet is 0 for byte 0, 8 for byte 1 (5 wide), and 13 + (digit-2)*8
               // for the rest (8 wide), so byte 5 starts at 37.
               int srcX = digit << 3;
               int glyphWidth = 8;
               if (digit == 1) {
                  glyphWidth = 5;
               }
               if (digit > 1) {
                  srcX = 13 + (digit - 2 << 3);
               }
               if (numberSheet != null) {
                  // Color picks the row (0 gives y 11, 1 gives 22, 2 gives 0). Any other value, or
                  // a null numberSheet, draws nothing but still advances.
                  switch (color) {
                     case 0:
                        Util.drawRegion(g, numberSheet, x + offset - xoffset, y - 6, srcX, 11, glyphWidth, 11);
                        break;
                     case 1:
                        Util.drawRegion(g, numberSheet, x + offset - xoffset, y - 6, srcX, 22, glyphWidth, 11);
                        break;
                     case 2:
                        Util.drawRegion(g, numberSheet, x + offset - xoffset, y - 6, srcX, 0, glyphWidth, 11);
                        break;
                  }
               }
               if (digits[i] == 1) {
                  offset+=5;
               } else {
                  offset+=7;
               }
            }
            break;
         }
         case 2: {
            int offset = 0;
            for (int i = 0; i < digits.length; i++) {
               byte digit = digits[i];
               Util.drawRegion(g, uiSheet, x + offset, y, Game.layoutTable[Game.smallDigitsRow + digit]);
               if (digits[i] == 1) {
                  offset += 5;
               } else {
                  offset += 6;
               }
            }
            break;
         }
         default:
            break;
      }
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   private void updateMonster(BattleUnit mon, int tick) {
      // deathPending is cleared even when spawnStatusEffect is skipped for a unit with visible set,
      // so this runs at most once per death.
      if (mon.battleState == 0 && mon.deathPending) {
         if (!mon.visible) {
            this.spawnStatusEffect(mon.ailment, mon);
         }
         mon.deathPending = false;
      }
      if (mon.battleState != 6) return;
      mon.holdTimer++;
      // The first held tick resets defense to homeY with a step of -8. Later ticks add the
      // decaying step, moving defense by -8, +7, ..., +1 (net -4), then snap back to homeY
      // once the step reaches 0.
      if (mon.holdTimer == 1) {
         mon.bounceStep = -8;
         mon.defense = mon.homeY;
      } else if (mon.holdTimer > 1) {
         if (mon.bounceStep != 0) {
            mon.defense += mon.bounceStep;
            if (mon.holdTimer % 1 == 0) {
               mon.bounceStep = decayTowardZero(mon.bounceStep, 1);
            }
         } else {
            mon.defense = mon.homeY;
            mon.holdTimer = 0;
            mon.setBattleState(0);
            mon.damageAmount = mon.tileY + mon.width;
            mon.tileY = 0;
            mon.width = 0;
            // Only a unit with visible set clears actionMenu, announces the fall and grants
            // experience, and only after the bounce has ended.
            if (mon.visible) {
               actionMenu.clear();
               this.addText(true, mon.battler.name + " \u5012\u4e0b\u4e86", 16777215, 16777215);
               this.distributeExp(mon);
            }
         }
      }
   }
   private void updateHero(Hero hero, int tick) {
      if (hero.battleState == 0 && hero.deathPending) {
         this.spawnStatusEffect(hero.ailment, hero);
         hero.deathPending = false;
      }
      // Reapplied every call: damage never stays below zero, and battle state 8 is set again for as
      // long as it is zero.
      if (hero.battler.hp <= 0) {
         hero.battler.hp = 0;
         hero.setBattleState(8);
      }
      if (hero.battleState != 6) return;
      hero.holdTimer++;
      if (hero.holdTimer == 1) {
         hero.bounceStep = tick;
      } else if (hero.holdTimer > 1) {
         if (hero.bounceStep != 0) {
            hero.defense += hero.bounceStep;
            if (hero.holdTimer % 1 == 0) {
               hero.bounceStep = decayTowardZero(hero.bounceStep, 1);
            }
         } else {
            resetPosition(hero);
            hero.holdTimer = 0;
            hero.setBattleState(0);
            hero.damageAmount = hero.tileY + hero.width;
            hero.tileY = 0;
            hero.width = 0;
            if (hero.visible) {
               actionMenu.clear();
               this.addText(true, hero.battler.name + " \u5012\u4e0b\u4e86", 16777215, 16777215);
            }
         }
      }
   }

   // Shrinks the magnitude by one and flips the sign; the second argument is not used.
   private static int decayTowardZero(int value, int r) {
      if (1 > Math.abs(value)) return 0;
      if (Math.abs(value) > 0) {
         return value > 0 ? -(value - 1) : -value - 1;
      }
      return 0;
   }

   private static boolean hitsTarget(Actor source, Actor target) {
      if (target == null || source == null) {
         return false;
      }
      // An enemy target at battleState 8 or 11 never counts. Otherwise source qualifies only if one of
      // its slots has info 1 equal to 1.
      if (target.battleState != 8 && target.battleState != 11 || target.hidden) {
         if (source.getBoxCount() <= 0) {
            return false;
         }
         if (source.getBoxCount() > 0) {
            for (int i = 0; i < source.getBoxCount(); i++) {
               if (source.getBoxValue(i, (byte) 1) == 1) {
                  return true;
               }
            }
         }
         return false;
      } else {
         return false;
      }
   }

   // Runs one frame of the hero's current action, chosen by action kind and skill id.
   private void dispatchAction(Hero hero) {
      // hero.actionKind picks the branch and hero.skillId the skill within it. Branches that step
      // hero.frame here advance it once per call, so their frame numbers count calls since the
      // action began.
      switch(hero.actionKind) {
      case 1:
         this.performBasicAttack(hero);
         return;
      case 2:
         if(hero.skillId == 6) {
            CommandList targets = this.getUnitList(hero);
            ++hero.frame;
            if(hero.frame == 1) {
               this.announceCast(hero);
            }

            if(hero.frame == 4) {
               this.loadSprite(false, hero);
               // hero.hitLimit holds the hit count for this skill. Target hitCount and ammo are zeroed
               // next so each target's hits are counted from zero.
               hero.hitLimit = dream.Game.skillTable.getHits(hero.skillId);
               hero.ammo = -1;

               for(int i = 0; i < targets.size(); ++i) {
                  Actor target = (Actor)targets.get(i);
                  target.hitCount = 0;
                  target.ammo = 0;
               }

               resetList(targets);
               // The MP cost and experience are only computed here when hero.hidden is set. mpLost
               // and pendingMpLoss always get the same value.
               if(hero.hidden) {
                  hero.mpLost = this.calculateMpCost(hero.skillId, hero.skillLevel);
                  hero.pendingMpLoss = hero.mpLost;
                  this.awardExp(hero);
                  hero.setBattleState(18);
                  hero.setMode((byte)3);
               }
            } else if(hero.frame > 4) {
               // Only the first marked target is approached, because of the break below.
               if(hero.frame == 5) {
                  for(int i = 0; i < targets.size(); ++i) {
                     Actor target = (Actor)targets.get(i);
                     if(target.marked) {
                        if(hero.hidden) {
                           this.placeBehind(hero, target, 0);
                        } else {
                           placeInFront(hero, target);
                        }
                        break;
                     }
                  }

                  hero.hasTarget = true;
                  hero.setBattleState(4);
                  hero.setMode((byte)1);
               } else {
                  if(hero.frame == 7) {
                     this.addEffect(this.attackSprite, hero.battleX, hero.defense - 20, hero.battleX + 1, hero.defense + 1, true, false, 2, 0, 0, 0, 0, -1, hero.skillId, 1, 1);
                  }

                  if(hero.frame > 7) {
                     for(int i = 0; i < targets.size(); ++i) {
                        Actor target = (Actor)targets.get(i);
                        Effect effect;
                        if(target.marked && hitsTarget(effect = this.findEffect(-1, 1, 1, hero.skillId), target) && effect.ammo != effect.lastFrameIndex(effect.moveTimer) + 1) {
                           effect.ammo = effect.lastFrameIndex(effect.moveTimer) + 1;
                           if(hero.hidden) {
                              this.applyHit(hero, target, true, true);
                           } else {
                              this.attackTarget(hero, target, true);
                           }

                           ++target.hitCount;
                        }
                     }
                  }

                  if(hero.frame >= 14 && hero.frame < 100) {
                     hero.actionDone = true;
                     hero.frame = 100;
                  }
               }
            }

            if(hero.actionDone && hero.frame > 102) {
               this.endTurn(hero);
            }

            return;
         }

         if(hero.skillId == 14) {
            this.updateRetreat(hero);
            return;
         }

         this.stepAttack(hero);
         return;
      case 3:
         if(hero.skillId == 24) {
            ++hero.frame;
            CommandList targets = this.beginPhase(hero, false, 4);
            if(hero.frame > 4) {
               for(int i = 0; i < targets.size(); ++i) {
                  Actor target;
                  if((target = (Actor)targets.get(i)).marked) {
                     // volleyStage is a field, so this stage survives between calls. Stage 0
                     // spawns the lead effect. Stage 1 spawns and tracks parts 1 to 3. Stage 2
                     // finishes the skill and rewinds to 0 for the next use.
                     switch(this.volleyStage) {
                     case 0:
                        this.addEffect(this.attackSprite, hero.battleX - hero.getFrameCount(hero.moveTimer) / 2 - 5, target.defense - target.getHeight(target.moveTimer) / 2, hero.battleX - hero.getFrameCount(hero.moveTimer) / 2 - 5, 320, true, true, 2, 0, 0, 0, 0, i, hero.skillId, -13, 0);
                        ++this.volleyStage;
                        break;
                     case 1:
                        Effect effect;
                        if((effect = this.findEffect(i, -13, 0, hero.skillId)) != null && effect.getBoxCount() > 0 && effect.getBoxValue(0, (byte)1) > 0) {
                           this.addEffect(this.attackSprite, hero.battleX - hero.getFrameCount(hero.moveTimer) / 2 - 40, target.defense - target.getHeight(target.moveTimer) / 2 + Util.random(-10, 10), hero.battleX - hero.getFrameCount(hero.moveTimer) / 2 - 5, target.defense + 1, true, true, 0, 1, -screenWidth / 10, 0, 0, i, hero.skillId, -13, effect.getBoxValue(0, (byte)1));
                        }

                        for(int part = 1; part <= 3; ++part) {
                           Effect projectile;
                           // battleX and defense serve as x and y in this test. Each box is
                           // centred on x, and the target's box sits above its y.
                           if((projectile = this.findEffect(i, -13, part, hero.skillId)) != null && projectile.ammo != 100 && Util.rectsOverlap(target.battleX - target.getFrameCount(target.moveTimer) / 2, target.defense - target.getHeight(target.moveTimer), target.getFrameCount(target.moveTimer), target.getHeight(target.moveTimer), projectile.battleX - projectile.getFrameCount(projectile.moveTimer) / 2, projectile.defense - projectile.getHeight(projectile.moveTimer) / 2, projectile.getFrameCount(projectile.moveTimer), projectile.getHeight(projectile.moveTimer))) {
                              projectile.ammo = 100;
                              if(hero.hidden) {
                                 // Every hit but the last passes false as the final flag. With
                                 // hitLimit 3, hitCount values 0 and 1 pass false and 2 passes true.
                                 if(hero.hitCount < hero.hitLimit - 1) {
                                    this.applyHit(hero, target, true, false);
                                 } else {
                                    this.applyHit(hero, target, true, true);
                                 }
                              } else {
                                 this.attackTarget(hero, target, true);
                              }

                              ++hero.hitCount;
                           }

                           if(projectile != null && projectile.battleX < -60) {
                              this.markEffect(-13, part, i, hero.skillId);
                              if(part == 3) {
                                 ++this.volleyStage;
                              }
                           }
                        }

                        break;
                     case 2:
                        hero.actionDone = true;
                        this.volleyStage = 0;
                     }
                  }
               }
            }

            if(hero.actionDone) {
               this.endTurn(hero);
            }

            return;
         }

         if(hero.skillId == 11) {
            ++hero.frame;
            CommandList targets = this.beginPhase(hero, false, 4);
            if(hero.frame > 4) {
               if(hero.frame == 5) {
                  hero.hasTarget = true;
                  hero.setBattleState(4);
                  hero.setMode((byte)1);
               } else {
                  for(int i = 0; i < targets.size(); ++i) {
                     Actor target;
                     if((target = (Actor)targets.get(i)).marked) {
                        if(hero.getFrame() >= hero.lastFrameIndex(hero.moveTimer) + 1 - 1 && hero.ammo != hero.lastFrameIndex(hero.moveTimer) + 1) {
                           hero.ammo = hero.lastFrameIndex(hero.moveTimer) + 1;
                           this.addEffect(this.attackSprite, hero.battleX, hero.defense, hero.battleX + 1, hero.defense + 1, true, false, 2, 0, 0, 0, 0, -1, hero.skillId, 6, 1);
                        }

                        Effect effect;
                        if((effect = this.findEffect(-1, 6, 1, hero.skillId)) != null && effect.getFrame() >= 4) {
                           effect.battleX = target.battleX + (hero.battleX - target.battleX) * (7 - effect.getFrame()) / 4;
                           effect.defense = target.defense + (hero.defense - target.defense) * (7 - effect.getFrame()) / 4;
                        }

                        if(effect == null && hero.ammo == hero.lastFrameIndex(hero.moveTimer) + 1) {
                           hero.actionDone = true;
                        }

                        if(hitsTarget(effect, target) && effect.ammo != effect.lastFrameIndex(effect.moveTimer) + 1) {
                           effect.ammo = effect.lastFrameIndex(effect.moveTimer) + 1;
                           if(hero.hidden) {
                              this.applyHit(hero, target, true, true);
                           } else {
                              this.attackTarget(hero, target, true);
                           }

                           ++target.hitCount;
                        }
                     }
                  }
               }
            }

            if(hero.actionDone) {
               this.endTurn(hero);
            }

            return;
         }

         if(hero.skillId == 30) {
            ++hero.frame;
            CommandList side;
            if(hero.hidden) {
               side = this.enemyList;
            } else {
               side = this.heroes;
            }

            // This branch hits every marked member of the side chosen above, enemyList when
            // hero.hidden is set and heroes otherwise.
            if(hero.frame == 1) {
               hero.setMode((byte)0);
               hero.changeSequence(0, (byte)0);
               this.announceCast(hero);
            }

            if(hero.frame == 4) {
               hero.hasTarget = false;
               hero.actionDone = false;

               for(int i = 0; i < side.size(); ++i) {
                  Actor target = (Actor)side.get(i);
                  target.actionDone = false;
                  target.hasTarget = false;
               }

               this.loadSprite(false, hero);
               hero.setMode((byte)1);
               hero.setBattleState(4);
               // The MP cost and experience are skipped in autoPlay.
               if(!this.autoPlay && hero.hidden) {
                  hero.mpLost = this.calculateMpCost(hero.skillId, hero.skillLevel);
                  hero.pendingMpLoss = hero.mpLost;
                  this.awardExp(hero);
               }

               resetList(this.enemyList);
               resetList(this.heroes);
            } else if(hero.frame >= 4) {
               for(int i = 0; i < side.size(); ++i) {
                  Actor target;
                  if((target = (Actor)side.get(i)).marked) {
                     if(hero.frame == 5) {
                        this.addEffect(this.attackSprite, target.battleX + 50, target.defense - target.getHeight(target.moveTimer) - 40, target.battleX, target.defense + 1, true, false, 2, 0, 0, 0, 0, i, hero.skillId, -13, 0);
                     }

                     Effect effect;
                     if((effect = this.findEffect(i, -13, 0, hero.skillId)) != null && effect.getFrame() == 2) {
                        this.addEffect(this.attackSprite, target.battleX + 50, target.defense - target.getHeight(target.moveTimer) - 40, target.battleX, target.defense + 1, true, false, 2, 1, -30, 30, 0, i, hero.skillId, -13, 1);
                     }

                     Effect impact;
                     if((impact = this.findEffect(i, -13, 1, hero.skillId)) != null && impact.getBoxCount() > 0) {
                        hero.actionDone = true;
                        this.markEffect(-13, 0, i, hero.skillId);
                        this.markEffect(-13, 1, i, hero.skillId);
                        if(hero.hidden) {
                           this.applyHit(hero, target, true, true);
                        } else {
                           this.attackTarget(hero, target, true);
                        }

                        ++target.hitCount;
                     }
                  }
               }
            }

            if(hero.actionDone) {
               this.endTurn(hero);
            }

            return;
         }

         if(hero.skillId == 31) {
            ++hero.frame;
            CommandList targets = this.beginPhase(hero, false, 4);
            if(hero.frame >= 4) {
               if(hero.frame == 5) {
                  this.addEffect(this.attackSprite, hero.battleX, hero.defense, hero.battleX, hero.defense - 1, true, false, 2, 0, 0, 0, 0, -1, hero.skillId, 3, 0);
               } else {
                  for(int i = 0; i < targets.size(); ++i) {
                     Actor target;
                     if((target = (Actor)targets.get(i)).marked) {
                        Effect effect;
                        if((effect = this.findEffect(-1, 3, 0, hero.skillId)) != null && effect.getFrame() == effect.lastFrameIndex(effect.moveTimer) + 1 && !hero.hasTarget) {
                           hero.hasTarget = true;
                           this.addEffect(this.attackSprite, (hero.battleX + target.battleX) / 2, (hero.defense - 95 + target.defense) / 2, target.battleX + 1, target.defense + 1, true, false, 2, 1, 0, 0, 0, i, hero.skillId, 3, 1);
                        }

                        Effect bolt;
                        if((bolt = this.findEffect(i, 3, 1, hero.skillId)) != null) {
                           if(bolt.getFrame() >= 1) {
                              // From its frame 1 the bolt is pinned to the target's speed and
                              // homeY values, used as its position.
                              bolt.battleX = target.speed;
                              bolt.defense = target.homeY;
                           }

                           // Hits on a target stop once its hitCount reaches hero.hitLimit.
                           if(hitsTarget(bolt, target) && target.hitCount < hero.hitLimit) {
                              if(hero.hidden) {
                                 this.applyHit(hero, target, false, true);
                              } else {
                                 this.attackTarget(hero, target, false);
                              }

                              ++target.hitCount;
                           }
                        } else if(hero.hasTarget) {
                           hero.actionDone = true;
                        }
                     }
                  }
               }
            }

            if(hero.actionDone) {
               this.endTurn(hero);
            }

            return;
         }

         if(hero.skillId != 8 && hero.skillId != 19) {
            if(hero.skillId == 29) {
               ++hero.frame;
               if(hero.frame == 1) {
                  for(int i = 0; i < this.enemyList.size(); ++i) {
                     Actor enemy;
                     if((enemy = (Actor)this.enemyList.get(i)).marked) {
                        this.alignToTarget(hero, enemy);
                     }
                  }
               }

               CommandList targets = this.beginPhase(hero, false, 4);
               if(hero.frame > 4) {
                  for(int i = 0; i < targets.size(); ++i) {
                     Actor target;
                     if((target = (Actor)targets.get(i)).marked) {
                        if(hero.frame == 5) {
                           this.addEffect(this.attackSprite, hero.battleX + (hero.hidden?-1:1) * screenWidth / 4, (hero.defense + target.defense) / 2 - 20, hero.battleX, hero.defense + 1, true, false, 1, 0, hero.hidden?-10:10, 0, 0, i, hero.skillId, -13, 0);
                        } else {
                           Effect effect;
                           if((effect = this.findEffect(i, -13, 0, hero.skillId)) != null && hero.frame == 7) {
                              this.markEffect(-13, 0, i, hero.skillId);
                              this.addEffect(this.attackSprite, target.battleX, target.defense - target.getHeight(target.moveTimer) / 2, target.battleX, target.defense + 1, true, false, 2, 1, 0, 0, 0, i, hero.skillId, -19, 1);
                              this.buildParticles(this.attackSprite, 1, 3, 5, target.battleX - target.getFrameCount(target.moveTimer) / 2, target.defense - target.getHeight(target.moveTimer), target.getFrameCount(target.moveTimer), target.getHeight(target.moveTimer));
                              if(hero.hidden) {
                                 this.applyHit(hero, target, true, true);
                              } else {
                                 this.attackTarget(hero, target, true);
                              }

                              ++target.hitCount;
                           }

                           Effect burst;
                           if((burst = this.findEffect(i, -19, 1, hero.skillId)) != null && burst.done) {
                              this.markEffect(-19, 1, i, hero.skillId);
                              hero.actionDone = true;
                           }
                        }
                     }
                  }
               }

               if(hero.actionDone) {
                  this.endTurn(hero);
               }

               return;
            }

            this.updateRangedAttack(hero);
            return;
         }

         this.updateSkill(hero);
         return;
      case 4:
         switch(hero.skillId) {
         case 5:
            ++hero.frame;
            CommandList targets = this.beginPhase(hero, false, 4);
            if(hero.frame > 4) {
               switch(this.cursorX) {
               case 0:
                  hero.battleX = screenWidth / 2;
                  hero.defense = screenHeight / 2 + hero.getHeight(hero.moveTimer) / 2;
                  this.addEffect(hero.getAnimation(), hero.battleX, hero.defense, hero.battleX - 1, hero.defense - 1, true, false, 1, 0, 0, 0, 0, -1, hero.skillId, -15, 1);
                  this.addEffect(hero.getAnimation(), hero.battleX, hero.defense, hero.battleX, hero.defense + 1, true, false, 1, 0, 0, 0, 0, -1, hero.skillId, -15, 2);
                  this.cursorX = 1;
                  break;
               case 1:
                  Effect upper = this.findEffect(-1, -15, 1, hero.skillId);
                  upper.battleX = hero.battleX - 5;
                  upper.defense = hero.defense - 20;
                  upper.defense += 10;
                  Effect lower = this.findEffect(-1, -15, 2, hero.skillId);
                  lower.battleX = hero.battleX - 5;
                  lower.defense = hero.defense + 20;
                  lower.defense -= 10;
                  ++this.cursorX;
                  break;
               case 2:
                  upper = this.findEffect(-1, -15, 1, hero.skillId);
                  upper.battleX = hero.battleX;
                  upper.defense = hero.defense;
                  lower = this.findEffect(-1, -15, 2, hero.skillId);
                  lower.battleX = hero.battleX;
                  lower.defense = hero.defense;
                  this.cursorX = 3;
                  break;
               case 3:
                  upper = this.findEffect(-1, -15, 1, hero.skillId);
                  upper.battleX = hero.battleX - 5;
                  upper.defense = hero.defense - 20;
                  upper.defense += 10;
                  lower = this.findEffect(-1, -15, 2, hero.skillId);
                  lower.battleX = hero.battleX - 5;
                  lower.defense = hero.defense + 20;
                  lower.defense -= 10;
                  ++this.cursorX;
                  break;
               case 4:
                  upper = this.findEffect(-1, -15, 1, hero.skillId);
                  upper.battleX = hero.battleX - 5;
                  upper.defense = hero.defense - 25;
                  upper.defense += 10;
                  lower = this.findEffect(-1, -15, 2, hero.skillId);
                  lower.battleX = hero.battleX - 5;
                  lower.defense = hero.defense + 25;
                  lower.defense -= 10;
                  ++this.cursorX;
                  break;
               case 5:
                  upper = this.findEffect(-1, -15, 1, hero.skillId);
                  upper.battleX = hero.battleX - 10;
                  upper.defense = hero.defense - 35;
                  upper.defense += 10;
                  lower = this.findEffect(-1, -15, 2, hero.skillId);
                  lower.battleX = hero.battleX - 10;
                  lower.defense = hero.defense + 35;
                  lower.defense -= 10;
                  this.cursorX = 6;
                  break;
               case 6:
                  upper = this.findEffect(-1, -15, 1, hero.skillId);
                  upper.changeSequence(3, (byte)2);
                  lower = this.findEffect(-1, -15, 2, hero.skillId);
                  lower.changeSequence(3, (byte)2);
                  hero.changeSequence(3, (byte)1);
                  this.cursorX = 7;
                  break;
               case 7:
                  if(hitsTarget(hero, hero)) {
                     for(int i = 0; i < targets.size(); ++i) {
                        Actor target;
                        if((target = (Actor)targets.get(i)).marked) {
                           if(hero.hidden) {
                              this.applyHit(hero, target, true, true);
                           } else {
                              this.attackTarget(hero, target, true);
                           }

                           ++target.hitCount;
                        }
                     }
                  }

                  if(this.findEffect(-1, -15, 1, hero.skillId) == null) {
                     hero.actionDone = true;
                  }
               }
            }

            if(hero.actionDone) {
               this.endTurn(hero);
               this.cursorX = 0;
            }

            return;
         case 8:
            this.updateSkill(hero);
            return;
         case 12:
            this.updateDefend(hero);
            return;
         default:
            return;
         }
      case 5:
         // The enemy list is used only for item 23 when the hero is using an item. Every other case
         // uses heroes.
         if(hero.usingItem && hero.skillId == 23) {
            this.updateSkillCast(this.enemyList, hero);
            return;
         }

         this.updateSkillCast(this.heroes, hero);
         return;
      case 6:
         if(hero.skillId == 15) {
            this.updateAttackPhase(hero);
            return;
         }

         this.updateMeleeAttack(hero);
         break;
      case 7:
         if(hero.skillId == 12) {
            this.updateDefend(hero);
            return;
         }

         this.updateSupportSkill(hero);
      }

   }

    /**
     * actionKind picks the action category, and for categories 2, 3 and 4 skillId picks the specific
     * routine. Values with no case do nothing this tick.
     */
    private void dispatchEnemyAction(BattleUnit unit) {
        switch (unit.actionKind) {
            case 1:
                this.performBasicAttack(unit);
                break;
            case 2:
                switch (unit.skillId) {
                    case 14:
                        this.updateRetreat(unit);
                        break;
                    default:
                        this.stepAttack(unit);
                        break;
                }
                break;
            case 3:
                if (unit.skillId == 32) {
                    if (((BattleUnit) this.enemyList.get(0)).battler.id == 3006) {
                        this.spawnEnemy(unit, 2);
                    } else if (((BattleUnit) this.enemyList.get(0)).battler.id == 3005) {
                        this.spawnEnemy(unit, 0);
                    } else {
                        this.spawnEnemy(unit, 2);
                    }
                } else if (unit.skillId == 15) {
                    this.updateAttackPhase(unit);
                } else if (unit.skillId == 33) {
                    Actor caster = unit;
                    int skillId = unit.skillId;
                    caster.frame++;
                    short atkFrameInterval = 4;
                    this.beginPhase(caster, false, atkFrameInterval);
                    if (caster.frame > atkFrameInterval) {
                        if (caster.frame == atkFrameInterval + 1) {
                            this.addEffect(this.attackSprite, caster.posX, caster.posY, caster.posX, caster.posY + 1, true, false, 2, 0, 0, 0, 0, -1, skillId, 3, 0);
                        } else {
                            Effect effect;
                            if ((effect = this.findEffect(-1, 3, 0, skillId)) != null && effect.getFrame() == effect.getFrameCount(effect.getSequence()) - 2) {
                                caster.setAnimation(this.background);
                            }

                            // actionDone serves as the skill's completion flag; it is set once the
                            // effect is no longer found.
                            if (effect == null) {
                                caster.actionDone = true;
                            }
                        }
                    }

                    if (caster.actionDone) {
                        this.endTurn(caster);
                    }
                } else if (unit.skillId == 8 || unit.skillId == 19) {
                    this.updateSkill(unit);
                } else if (unit.skillId == 22) {
                    Actor caster = unit;
                    int skillId = unit.skillId;
                    caster.frame++;
                    short atkFrameInterval = 4;
                    CommandList targetList = this.beginPhase(caster, false, atkFrameInterval);
                    if (caster.frame > atkFrameInterval) {
                        if (caster.frame == atkFrameInterval + 1) {
                            this.addEffect(this.attackSprite, caster.posX + caster.getFrameCount(caster.moveTimer) / 2, caster.posY - caster.getHeight(caster.moveTimer) / 2, caster.posX, caster.posY + 1, true, false, 2, 0, 0, 0, 0, -1, skillId, 3, 0);
                        } else {
                            int i;
                            for (i = 0; i < targetList.size(); ++i) {
                                Actor targetActor;
                                if ((targetActor = (Actor) targetList.get(i)).marked) {
                                    Effect effect;
                                    // Only one follow-up effect is spawned per cast, because
                                    // hasTarget blocks the rest; it carries the index of the first
                                    // marked target reached after the launch effect has finished,
                                    // and only that target is handled, below.
                                    if ((effect = this.findEffect(-1, 3, 0, skillId)) == null && !caster.hasTarget) {
                                        caster.hasTarget = true;
                                        this.addEffect(this.attackSprite, targetActor.posX, targetActor.posY - targetActor.getHeight(targetActor.moveTimer) / 2, targetActor.posX, targetActor.posY + 1, true, false, 2, 1, 0, 0, 0, i, skillId, 3, 1);
                                    }

                                    Effect followUp;
                                    // Every hit slot whose state is 1 on this frame deals one hit
                                    // and counts one point of caster hitCount.
                                    if ((followUp = this.findEffect(i, 3, 1, skillId)) != null && followUp.getBoxCount() > 0) {
                                        for (int j = 0; j < followUp.getBoxCount(); ++j) {
                                            if (followUp.getBoxValue(j, (byte) 1) == 1) {
                                                if (caster.hidden) {
                                                    this.applyHit(caster, targetActor, true, true);
                                                } else {
                                                    this.attackTarget(caster, targetActor, true);
                                                }

                                                caster.hitCount++;
                                            }
                                        }
                                    }

                                    if (followUp == null && caster.hasTarget) {
                                        caster.actionDone = true;
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    if (caster.actionDone) {
                        this.endTurn(caster);
                    }
                } else {
                    this.updateRangedAttack(unit);
                }
                break;
            case 4:
                switch (unit.skillId) {
                    case 21: {
                        // 按 animStep 分阶段播放特效，全部结束后对选中的目标结算
                        Actor caster = unit;
                        int skillId = unit.skillId;
                        ++caster.frame;
                        if (caster.frame == 4) {
                            this.animStep = -1;
                        }

                        CommandList targetList = this.beginPhase(caster, false, 4);
                        if (caster.frame > 5) {
                            Effect effect;
                            switch (this.animStep) {
                                case -1:
                                    this.addEffect(this.attackSprite, 0, 0, 0, 221, true, true, 2, 5, screenWidth, screenHeight, 0, -1, skillId, -20, 0);
                                    this.addEffect(this.attackSprite, caster.posX + 10, caster.posY - 50, 0, 222, true, false, 2, 0, 0, 0, 0, -1, skillId, -15, 0);
                                    this.animStep = 0;
                                    break;
                                case 0:
                                    if ((effect = this.findEffect(-1, -15, 0, skillId)) == null) {
                                        this.addEffect(this.attackSprite, caster.posX + 10, caster.posY - 50, 0, 222, true, false, 2, 1, 0, 0, 0, -1, skillId, -15, 1);
                                        this.animStep = 1;
                                    }
                                    break;
                                case 1:
                                    // A stage-1 effect that is already gone has played out, as in
                                    // case 0.
                                    if ((effect = this.findEffect(-1, -15, 1, skillId)) != null) {
                                        effect.shownFrame = effect.getFrame();
                                    }
                                    if (effect == null || effect.shownFrame == effect.getFrameCount(effect.getSequence())) {
                                        this.addEffect(this.attackSprite, caster.posX + 10, caster.posY - 50, 0, 222, true, false, 0, 2, 0, 0, 0, -1, skillId, -15, 2);
                                        this.stageStartFrame = caster.frame;
                                        this.animStep = 2;
                                    }
                                    break;
                                case 2:
                                    if (caster.frame - this.stageStartFrame > 10) {
                                        this.addEffect(this.attackSprite, caster.posX + 10 + 10, caster.posY - 50, 1, 222, true, false, 0, 3, 0, 0, 0, -1, skillId, -15, 3);
                                        this.stageStartFrame = caster.frame;
                                        this.animStep = 3;
                                    }
                                    break;
                                case 3:
                                    if (caster.frame - this.stageStartFrame > 10) {
                                        this.markEffect(-15, 2, -1, skillId);
                                        this.markEffect(-15, 3, -1, skillId);
                                        this.addEffect(this.attackSprite, caster.posX + 10, caster.posY - 50, 1, 222, true, false, 2, 4, 0, 0, 0, -1, skillId, -15, 4);
                                        this.stageStartFrame = caster.frame;
                                        this.animStep = 4;
                                    }
                                    break;
                                case 4:
                                    if ((effect = this.findEffect(-1, -15, 4, skillId)) == null) {
                                        this.addEffect(this.attackSprite, caster.posX + 10, caster.posY - 50, 0, 222, true, false, 0, 2, 0, 0, 0, -1, skillId, -15, 2);
                                        this.addEffect(this.attackSprite, caster.posX + 10, caster.posY - 50, caster.posX + 10, 223, true, false, 0, 6, caster.posX + 10, caster.posY - 50, 0, -1, skillId, -21, 6);
                                        this.stageStartFrame = caster.frame;
                                        this.animStep = 5;
                                    }
                                    break;
                                case 5:
                                    if (caster.frame - this.stageStartFrame > 20) {
                                        this.markEffect(-21, 6, -1, skillId);
                                        this.markEffect(-15, 2, -1, skillId);
                                        this.addEffect(this.attackSprite, caster.posX + 10, caster.posY - 50, 1, 222, true, false, 2, 5, 0, 0, 0, -1, skillId, -15, 5);
                                        this.animStep = 6;
                                    }
                                    break;
                                case 6:
                                    if ((effect = this.findEffect(-1, -15, 5, skillId)) == null) {
                                        this.markEffect(-20, 0, -1, skillId);
                                        this.addEffect(this.attackSprite, 0, 0, 0, 221, true, false, 2, 5, screenWidth, screenHeight, 0, -1, skillId, -20, 0);
                                        this.addEffect(this.attackSprite, caster.posX + 10, caster.posY - 50, 0, 222, true, false, 2, 8, 0, 0, 0, -1, skillId, -15, 8);
                                        this.animStep = 7;
                                    }
                                    break;
                                case 7:
                                    if ((effect = this.findEffect(-1, -15, 8, skillId)) == null) {
                                        this.markEffect(-20, 0, -1, skillId);
                                        caster.actionDone = true;

                                        // Damage is dealt only once the final stage-8 effect has
                                        // gone, and only to marked targets.
                                        for (int i = 0; i < targetList.size(); ++i) {
                                            Actor targetActor;
                                            if ((targetActor = (Actor) targetList.get(i)).marked) {
                                                if (caster.hidden) {
                                                    this.applyHit(caster, targetActor, true, true);
                                                } else {
                                                    this.attackTarget(caster, targetActor, true);
                                                }

                                                // In this skill the target's hitCount is counted, not
                                                // the caster's.
                                                ++targetActor.hitCount;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (caster.actionDone) {
                            this.animStep = 0;
                            this.endTurn(caster);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 5:
                this.updateSkillCast(this.enemyList, unit);
                break;
            case 6:
                if (unit.skillId == 15) {
                    this.updateAttackPhase(unit);
                    break;
                }
                this.updateMeleeAttack(unit);
                break;
            case 7:
                if (unit.skillId == 12) {
                    this.updateDefend(unit);
                    break;
                }
                this.updateSupportSkill(unit);
                break;
            default:
                break;
        }
    }

    /**
     * Only fired is stored; the slot arguments have no effect here. battleOver is set to
     * true.
     */
    private static void reset(int slotA, int slotB, int slotC, boolean fired) {
        battleTicks = 0;
        battleOver = true;
        frameCounter = 0;
        resetFired = fired;
    }

    private void refreshActor(Actor actor, int damage, boolean leftward, boolean flag2) {
        actor.frame = 0;
        spawnDamageText(actor, leftward, damage, 0);
        spawnHitEffect(actor, flag2);
        actor.setBattleState(6);
    }

    // ---------------------------------------------------------------------
    // 业务交互接口 (对外 API)
    // ---------------------------------------------------------------------

    public final void selectUnit(int fromId, int toId, int slot, int flagA, int flagB, int damage) {
        if (dream.Game.isPaused()) {
            return;
        }


        Actor selectedActor = null;
        this.autoPlay = true;

        int i;
        Actor effectActor;
        for(i = 0; i < effects.size(); ++i) {
            effectActor = (Actor)effects.get(i);
            if (effectActor.rendered) {
                continue;
            }
            // 设置选人状态
            if (effectActor.battler.id == fromId) {
                if (effectActor.hidden) {
                    this.scriptedActorIsHero = true;
                    heroes.selected = heroes.indexOf(effectActor);
                } else {
                    this.scriptedActorIsHero = false;
                    enemyList.selected = enemyList.indexOf(effectActor);
                }
                selectedActor = effectActor;
                effectActor.frame = 0;
            }
            // 设置目标
            if (effectActor.battler.id == toId) {
                if (effectActor.hidden) {
                    heroes.selected = heroes.indexOf(effectActor);

                } else {
                    enemyList.selected = enemyList.indexOf(effectActor);
                }

                effectActor.frame = 0;

                if (flagA == 1) {
                    effectActor.evading = true;
                } else {
                    effectActor.evading = false;
                }

                if (flagB == 1) {
                    effectActor.criticalHit = true;
                } else {
                    effectActor.criticalHit = false;
                }

                effectActor.rank = damage;
            }
        }

        if (selectedActor == null) {
            return;
        }

        this.autoPlay = true;
        int skillID;
        int[] decodedSkill;
        // A slot of -1 means a plain attack. actionKind 1 sends the actor to performBasicAttack in
        // dispatchAction or dispatchEnemyAction, and only the selected unit on the opposing list
        // stays marked.
        if (slot == -1) {
            if (this.scriptedActorIsHero) {
                for(i = 0; i < enemyList.size(); ++i) {
                    if (i == enemyList.selected) {
                        ((BattleUnit)enemyList.get(i)).marked = true;
                        ((BattleUnit)enemyList.get(i)).rank = damage;
                    } else {
                        ((BattleUnit)enemyList.get(i)).marked = false;
                    }
                }
            } else {
                for(i = 0; i < heroes.size(); ++i) {
                    if (i == heroes.selected) {
                        ((Hero)heroes.get(i)).marked = true;
                        ((Hero)heroes.get(i)).rank = damage;
                    } else {
                        ((Hero)heroes.get(i)).marked = false;
                    }
                }
            }
            selectedActor.actionKind = 1;
            selectedActor.hitLimit = 1;
        } else {
            skillID = 0;
            if (selectedActor.battler.skills.size() > 0) {
                if (slot >= selectedActor.battler.skills.size()) {
                    slot = selectedActor.battler.skills.size() - 1;
                }

                decodedSkill = (int[])selectedActor.battler.skills.get(slot);
                skillID = decodedSkill[0];
            }

            this.applySkill(selectedActor, skillID);
            // A counter of 1 targets only the selected opposing unit. A larger counter re-ranks
            // the whole opposing list but leaves its marked flags unchanged.
            if (selectedActor.counter == 1) {
                if (this.scriptedActorIsHero) {
                    for(i = 0; i < enemyList.size(); ++i) {
                        if (i == enemyList.selected) {
                            ((BattleUnit)enemyList.get(i)).marked = true;
                            ((BattleUnit)enemyList.get(i)).rank = damage;
                        } else {
                            ((BattleUnit)enemyList.get(i)).marked = false;
                        }
                    }
                } else {
                    for(i = 0; i < heroes.size(); ++i) {
                        if (i == heroes.selected) {
                            ((Hero)heroes.get(i)).marked = true;
                            ((Hero)heroes.get(i)).rank = damage;
                        } else {
                            ((Hero)heroes.get(i)).marked = false;
                        }
                    }
                }
            } else if (selectedActor.counter > 1) {
                if (this.scriptedActorIsHero) {
                    for(i = 0; i < enemyList.size(); ++i) {
                        ((BattleUnit)enemyList.get(i)).rank = damage;
                    }
                } else {
                    for(i = 0; i < heroes.size(); ++i) {
                        ((Hero)heroes.get(i)).rank = damage;
                    }
                }
            }

            selectedActor.blocked = false;
            selectedActor.frame = 0;
        }

        selectedActor.blocked = false;
        selectedActor.frame = 0;
        // awaitedCommand records the last request: 1 for selectUnit or useItemOn, 2 for
        // startUnitAction, 3 for the menu calls. Each isX query returns false until other code
        // changes it.
        this.awaitedCommand = 1;
        this.turnCount = 2;
        this.actionMode = 3;
        actionMenu.clear();
    }

    public final boolean isSelectUnitDone() {
        if (dream.Game.isPaused()) {
            return false;
        } else {
            return this.awaitedCommand != 1;
        }
    }

    public final void startUnitAction(int unitId, int damage, int status) {
        this.autoPlay = true;

        for(int i = 0; i < effects.size(); ++i) {
            Actor actor = (Actor)effects.get(i);
            if (actor.battler.id == unitId) {
                actor.frame = 0;
                actor.rank = damage;
                spawnDamageText(actor, !actor.hidden, damage, 0);
                actor.setBattleState(6);
                if (status != 0) {
                    actor.selected = true;
                    spawnStatusEffect(status, actor);
                }

                // awaitedCommand changes only when a matching actor is found; otherwise
                // isUnitActionDone keeps its old result.
                this.awaitedCommand = 2;
                actor.frame = 0;
                return;
            }
        }

    }

    public final boolean isUnitActionDone() {
        if (dream.Game.isPaused()) {
            return false;
        }
        return this.awaitedCommand != 2;
    }

    public final void useItemOn(int fromId, int toId, int itemId) {
        Actor selectedActor = null;

        int i;
        Actor actor;
        for(i = 0; i < effects.size(); ++i) {
            actor = (Actor)effects.get(i);
            if (actor.rendered) {
                continue;
            }

            if (actor.battler.id == fromId) {
                // A second unrendered actor with fromId aborts the call. Any marked flags already
                // set during the scan stay set.
                if (selectedActor != null) {
                    return;
                }

                selectedActor = actor;
                if (actor.hidden) {
                    this.scriptedActorIsHero = true;
                    heroes.selected = heroes.indexOf(actor);
                } else {
                    this.scriptedActorIsHero = false;
                    enemyList.selected = enemyList.indexOf(actor);
                }
            }

            if (actor.battler.id == toId) {
                actor.marked = true;
            }
        }

        if (selectedActor == null) {
            return;
        }

        actionMenu.clear();
        this.useItem(selectedActor, itemId);

        this.fleeing = false;
        selectedActor.direction = 3;
        selectedActor.frame = 0;
        this.awaitedCommand = 1;
    }

    /**
     * Unlike isSelectUnitDone, this has no suspension check.
     */
    public final boolean isItemUseDone() {
        return this.awaitedCommand != 1;
    }

    public static void toggleDefending(int unitId) {
        for(int i = 0; i < effects.size(); ++i) {
            Actor actor = (Actor)effects.get(i);
            if (!actor.rendered && actor.battler.id == unitId) {
                actor.guarding = !actor.guarding;
            }
        }

    }

    public final void defeatUnit(int unitId) {
        for(int i = 0; i < effects.size(); ++i) {
            Actor actor = (Actor)effects.get(i);
            if (!actor.rendered && actor.battler.id == unitId) {
                actor.battler.hp = 0;
                actionMenu.clear();
                this.addText(true, actor.battler.name + " 倒下了", 16777215, 16777215);
                return;
            }
        }

    }

    /**
     * An id with no unrendered actor counts as ready; a found actor is ready only when battleState is
     * 8.
     */
    public static boolean isUnitReady(int unitId) {
        for(int i = 0; i < effects.size(); ++i) {
            Actor actor = (Actor)effects.get(i);
            if (!actor.rendered && actor.battler.id == unitId) {
                if (actor.battleState == 8) {
                    return true;
                }

                return false;
            }
        }

        return true;
    }

    public final void openMenu(int flag, int unitId, int slot) {
        if (slot >= 0 && slot <= 4) {
            for(int i = 0; i < heroes.size(); ++i) {
                Hero hero = (Hero)heroes.get(i);
                if (hero.battler.id == unitId) {
                    heroes.selected = heroes.indexOf(hero);
                    hero.state = 0;
                    hero.choiceIndex = slot;
                    hero.frame = 0;
                    hero.blocked = false;
                    hero.direction = 0;
                }
            }

            this.autoPlay = true;
            PngResource png = null;

            int grayLevel = 2;

            png = new PngResource("/UI/ui_f.png", (byte)1);
            png.applyGrayscale(grayLevel);
            this.highlightImage = png.toImage();

            this.actionMode = 0;
            this.awaitedCommand = 3;
            this.showNumber(flag);
        }

    }

    public final boolean isNotInMenu() {
        return this.awaitedCommand != 3;
    }

    public final void selectSkill(int flag, int unitId, int index) {
        for(int i = 0; i < heroes.size(); ++i) {
            Hero hero = (Hero)heroes.get(i);
            if (hero.battler.id == unitId) {
                if (index >= hero.battler.skills.size()) {
                    index = hero.battler.skills.size() - 1;
                }

                heroes.selected = heroes.indexOf(hero);
                hero.choiceIndex = index;
                hero.frame = 0;
                hero.blocked = false;
                hero.direction = 0;
                hero.battler.skills.selected = 0;
            }
        }

        this.autoPlay = true;
        this.actionMode = 6;
        this.awaitedCommand = 3;
        this.showNumber(flag);
        this.resetWindow(((Hero)heroes.get(heroes.selected)).battler.skills, 5);
    }

    public final boolean isNotSelectingSkill() {
        return this.awaitedCommand != 3;
    }

    public final void selectItem(int flag, int unitId, int itemId) {
        int i;
        int[] item;
        for(i = 0; i < heroes.size(); ++i) {
            Hero hero = (Hero)heroes.get(i);
            if (hero.battler.id == unitId) {
                hero.choiceIndex = -1;

                for(int j = 0; j < dream.Game.allTabs.size(); ++j) {
                    item = (int[])dream.Game.allTabs.get(j);
                    if (item[0] == itemId) {
                        hero.choiceIndex = j;
                    }
                }

                // An unknown item id returns before any mode or counter is changed.
                if (hero.choiceIndex == -1) {
                    return;
                }

                heroes.selected = heroes.indexOf(hero);
                hero.frame = 0;
                hero.blocked = false;
                hero.direction = 0;
                dream.Game.allTabs.selected = 0;
                break;
            }
        }

        this.autoPlay = true;
        this.actionMode = 4;
        this.awaitedCommand = 3;
        this.showNumber(flag);
        this.resetWindow(dream.Game.allTabs, 5);
    }

    public final boolean isNotSelectingItem() {
        return this.awaitedCommand != 3;
    }

    public final void executeCommand(int flag, int targetId) {
        selectRandomTargets(1);
        int i = 0;

        // Acts on the hero already chosen by an earlier call, so heroes.selected must be
        // valid.
        Hero hero = (Hero)heroes.get(heroes.selected);
        this.autoPlay = true;
        if (targetId == -1) {
            this.highlightTargets(enemyList.size(), enemyList);
            hero.counter = enemyList.size();
            this.actionMode = 1;
            enemyList.selected = 0;
        } else if (targetId == -2) {
            this.highlightTargets(heroes.size(), heroes);
            hero.counter = heroes.size();
            this.actionMode = 2;
        } else {

            while(true) {
                if (i >= effects.size()) {
                    break;
                }

                Actor actor = (Actor)effects.get(i);
                if (!actor.rendered && actor.battler.id == targetId) {
                    if (actor.hidden) {
                        this.actionMode = 2;
                        hero.counter = 1;
                        hero.choiceIndex = heroes.indexOf(actor);
                        this.highlightTargets(hero.counter, heroes);
                    } else {
                        this.actionMode = 1;
                        enemyList.selected = 0;
                        hero.counter = 1;
                        hero.choiceIndex = enemyList.indexOf(actor);
                        this.highlightTargets(hero.counter, enemyList);
                    }
                    break;
                }

                ++i;
            }
        }

        this.awaitedCommand = 3;
        this.showNumber(flag);
    }

    public final boolean isCommandDone() {
        return this.awaitedCommand != 3;
    }
}
