package unnamed;

import dream.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {

    private static int SCREEN_W = 176;
    private static int SCREEN_H = 220;

    public boolean autoPlay = false;
    public boolean paused = false;

    /**
     * This runs when the object is built, so Game.font must already be set by then.
     */
    private int lineHeight = Game.font.getHeight() + 4;

    private ScriptTable battleMap;

    public static boolean inBattle;
    public static boolean paused2;
    public static boolean soundOn;

    public int turnCount;

    private boolean playerTurn = true;
    private boolean ambushed;
    private boolean hasBonusSkill;
    private boolean active;

    public ResourceFile fightBg;

    private int cursorIndex;

    private ObjectList heroes;
    private ObjectList enemyList;
    private static ObjectList effects;
    public static ObjectList actionMenu;
    private static ObjectList altQueue;

    private Image backgroundImage;
    private Image heroSprite;
    private static Image highlight;
    public static Image background2;

    // 状态图标在图片中的区域
    private static short[][] frameRects = { { 60, 0, 15, 15 }, { 0, 0, 15, 15 }, { 45, 0, 15, 15 }, { 30, 0, 15, 15 },
            { 15, 0, 15, 15 } };

    public static Image cursorImage;
    public boolean finished;
    private Image overlayImage;

    private int arenaWidth = 176;
    private int arenaHeight = 125;
    private int arenaLeft = 0;
    private int arenaMargin = 30;
    private int arenaTop = 30;
    /**
     * Field initializers run top to bottom, so arenaTop and arenaHeight must stay above this line:
     * 30 + 125 = 155.
     */
    private int arenaBottom = arenaTop + arenaHeight;
    /**
     * The slot tables below read arenaWidth, formationTop and arenaBottom, so these must be
     * declared first. For example, a lone hero sits at (880/6 - 5, (65 + 155 >> 1) + 10) = (141,
     * 120).
     */
    private int formationTop = 65;

    private Image backdrop;
    private short[][] frameRects2 = { { 0, 0, 35, 31 }, { 0, 32, 35, 31 }, { 36, 32, 35, 31 }, { 36, 0, 35, 31 },
            { 0, 64, 35, 31 }, { 18, 96, 17, 17 }, { 36, 82, 17, 17 }, { 0, 96, 17, 17 }, { 36, 64, 17, 17 },
            { 54, 64, 17, 17 } };
    public Image barBg;
    public Image altSheet;

    private ObjectList actorList;

    private ResourceFile heroAnim;
    private ResourceFile auxEffect;
    private ResourceFile effectSprite;
    private ResourceFile deathAnim;
    private ResourceFile poisonEffect;
    private ResourceFile bleedEffect;

    private Enemy aiData;

    private short[] bossIcon;
    private String battleTitle;
    private String bossTitle;

    public static long frameCounter;

    private Graphics gfx;

    public int goldReward;

    private ObjectList dropTable;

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

    private Game game;

    private String[] partyNames;

    private int cursorX;
    private int cursorY;
    private int menuMode = 5;

    private boolean visible = true;
    private boolean fleeing;

    public static int heightOffset = 35;

    private ObjectList commandList;
    private BattleEvent battleEvent;

    private int stepCounter;
    private int actionMode;
    private int lastHitTick;
    private int frameCount;
    private int animStep;
    private int delay;

    private static boolean autoBattle;
    private static boolean forceAutoBattle;

    public static int battleTicks;
    public static int comboCount;

    private boolean switchPending;

    static {
        byte[] byteArrayA = { 0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4,
                -4, 4, -4, 4, -4, 4 };
        byte[] byteArrayB = { 0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4,
                -4, 4, -4, 4, -4, 4 };
    }

    /**
     * 添加效果
     */
    private int addEffect(ResourceFile sprite, int x2, int y2, int x3, int y3, boolean rel, boolean loop, int frame1, int timer, int offset1, int offset2,
            int mover, int speedX, int speedY, int type, int id) {
        // Returns the effect's position in actorList. The speedX argument is stored in
        // effect.speedY and speedY is stored in effect.frameCount, which are the fields markEffect
        // matches on.
        Effect effect;
        // Type -20 builds an effect with no sprite. It skips the frame setup and the -200 and 2
        // special cases below.
        if (type == -20) {
            effect = new Effect(x3, y3);
            effect.relative = rel;
            effect.finished2 = true;
            effect.rendered = true;
            effect.looping = loop;
            effect.type = type;
            effect.timer = timer;
            effect.speedY = speedX;
            effect.arg = id;
            effect.offsetY = offset1;
            effect.width2 = offset2;
            effect.step = 0;
            effect.frameCount = speedY;
            if (rel) {
                effect.startX = x2;
                effect.startY = y2;
            }
            actorList.add(effect);
            effects.add(effect);
            return actorList.indexOf(effect);
        }
        effect = new Effect(sprite, x3, y3, (byte) 0);
        effect.relative = rel;
        effect.finished2 = true;
        effect.rendered = true;
        effect.looping = loop;
        effect.type = type;
        effect.setMode((byte) frame1);
        effect.changeSequence(timer, (byte) frame1);
        effect.speedY = speedX;
        effect.arg = id;
        effect.offsetY = offset1;
        effect.width2 = offset2;
        effect.step = 0;
        effect.frameCount = speedY;
        if (rel) {
            effect.startX = x2;
            effect.startY = y2;
        }
        // A frameCount of -200 also uses id as the start delay.
        if (speedY == -200) {
            effect.delay = id;
        }
        if (speedY == 2) {
            effect.loopCount = -1;
        }
        actorList.add(effect);
        effects.add(effect);
        return actorList.indexOf(effect);
    }

    /**
     * 设置匹配效果的剩余时间
     */
    private void markEffect(int type, int arg, int speedY, int frameCount) {
        // Every entry is cast to Effect, so actorList must hold only effects. Only the first match
        // is refreshed.
        for (int idx = 0; idx < actorList.size(); idx++) {
            Effect effect = (Effect) actorList.get(idx);
            if (effect.type == type && effect.arg == arg && effect.speedY == speedY && effect.frameCount == frameCount) {
                effect.lifeLeft = 11;
                return;
            }
        }
    }

    /**
     * 状态效果逻辑
     */
    private void drawUnitStatus(Actor unit) {
        if (unit.frame != 1) {
            return;
        }
        // This shifts the unit itself 10 px, left for heroes and right for enemies, before the
        // effect is placed at the new spot.
        if (unit.isHero) {
            unit.x -= 10;
        } else {
            unit.x += 10;
        }
        ResourceFile sprite = poisonEffect;
        int x = unit.x;
        // Anchors the effect at half the sprite height above the unit's feet, raised by
        // heightOffset for hovered units.
        int y = unit.y - unit.getSpriteHeight(unit.getCurrentAction()) / 2 - (unit.hovered ? heightOffset : 0);
        addEffect(sprite, x, y, unit.x, unit.y + 1, true, false, 2, 0, 0, 0, 0, 0, -100, unit.mana, 0);
        if (!unit.invincible) {
            showMessage(unit.maxMana);
            return;
        }
        addText(false, battleMap.getName(unit.maxMana), 16777215, 16777215);
    }

    /**
     * 分配经验
     */
    private void distributeExp(BattleUnit a) {
        // The ready flag makes each defeated unit hand out experience only once.
        if (a.ready) {
            return;
        }
        a.ready = true;
        int expShare = 0;
        int totalLevels = 0;
        for (int i = 0; i < heroes.size(); i++) {
            totalLevels += ((Hero) heroes.get(i)).stats.frame;
        }
        for (int i = 0; i < heroes.size(); i++) {
            Hero hero = (Hero) heroes.get(i);
            if (totalLevels != 0) {
                // Each hero's share is the defeated unit's stat total divided by the party size;
                // 90 with three heroes gives 30 each.
                expShare = a.stats.getStatTotal() / heroes.size();
            }
            // A hero more than 10 levels above the defeated unit gets nothing and one more than 5
            // above gets half. The floor below still raises every share to at least 1.
            if (hero.stats.frame - a.stats.frame > 10) {
                expShare = 0;
            } else if (hero.stats.frame - a.stats.frame > 5) {
                expShare /= 2;
            }
            if (expShare <= 0) {
                expShare = 1;
            }
            // A unit flagged dead gives a double share. The flag is cleared once all heroes are
            // paid.
            if (a.dead) {
                expShare += expShare;
            }
            hero.expGain += expShare;
            // This zeroes the hero's whole accumulated gain, not just this share.
            if (hero.heroState.kind == 20 && !Game.hasFlag(6)) {
                hero.expGain = 0;
            }
        }
        a.dead = false;
    }

    public SpriteRenderer(Game game) {
        short[] points = { 57, 103, 15, 112, 59, 123, 21, 136, 59, 147, 31, 163, 29, 144, 51, 100 };
        this.game = game;
    }

    /**
     * 初始化战斗图
     */
    public final void init(Image bgImage, ObjectList heroData, ObjectList enemyData) {
        // These lists are static, so each init discards what the previous battle left in them.
        effects = new ObjectList();
        actionMenu = new ObjectList();
        altQueue = new ObjectList();
        dropTable = new ObjectList();
        goldReward = 0;

        battleMap = Game.scriptTable;

        /**
         * 角色
         **/

        this.heroes = new ObjectList();
        for (int index = 0; index < heroData.size(); index++) {
            Hero hero = new Hero(((Walker) heroData.get(index)).resource.getResource(), (Walker) heroData.get(index));
            hero.isHero = true;
            // The unit's own defense value is kept in savedIndex as a byte, so values outside
            // -128..127 wrap. Defense is then reused as a slot number: heroes get 1..n and
            // monsters get index+4, so the numbers stay apart while there are no more than three
            // heroes.
            hero.savedIndex = (byte) hero.stats.defense;
            if (hero.stats.battler == 2) {
                hero.form = 2;
            }
            hero.stats.defense = index + 1;
            heroes.add(hero);
        }

        actorList = new ObjectList();

        enemyList = new ObjectList();
        for (int index = 0; index < enemyData.size(); index++) {
            BattleUnit monster = new BattleUnit(((Enemy) enemyData.get(index)).resource.getResource(), (Enemy) enemyData.get(index), this);
            monster.hovered = ((Enemy) enemyData.get(index)).canEscape;
            monster.isHero = false;
            monster.savedIndex = (byte) monster.stats.defense;
            monster.stats.defense = index + 4;
            monster.setDirection(0);
            enemyList.add(monster);
        }

        ambushed = false;
        hasBonusSkill = false;

        if (enemyData.size() == 3) {
            if (((Enemy) enemyData.get(0)).id == 3003 && ((Enemy) enemyData.get(1)).id == 3003 && ((Enemy) enemyData.get(2)).id == 3003) {
                ambushed = true;
                for (int index = 0; index < enemyList.size(); index++) {
                    BattleUnit monster = (BattleUnit) enemyList.get(index);
                    // All three are moved 50 px one way, then one picked at random is moved 50 px
                    // the other way.
                    monster.shiftX = -50;
                }
                BattleUnit monster = (BattleUnit) enemyList.get(Util.random(0, enemyList.size() - 1));
                monster.shiftX = 50;
            }

            if (((Enemy) enemyData.get(0)).id == 2099 && ((Enemy) enemyData.get(1)).id == 3005 && ((Enemy) enemyData.get(2)).id == 2099) {
                hasBonusSkill = true;
                bossIcon = ((Enemy) enemyData.get(0)).stats;
                battleTitle = ((Enemy) enemyData.get(0)).battleName;
                bossTitle = ((Enemy) enemyData.get(0)).bossName;
            }
        }
        // enemyData.get(0) is read before the size check, so enemyData must not be empty; the id
        // check at the end of init relies on the same thing.
        if (((Enemy) enemyData.get(0)).id == 3006 && enemyData.size() == 1) {
            addSkill(new int[] { 1, 0, 500, 100 }, 1, (Actor) enemyList.get(0), 50000);
            hasBonusSkill = true;
        }

        // Indexes heroes by the heroData index, which works because the loop above adds one Hero
        // per Walker in the same order.
        for (int i = 0; i < heroData.size(); i++) {
            if (((Walker) heroData.get(i)).getSkillId(2) == 137) {
                addSkill(new int[] { 1, 1, 1, 100, 10 }, 1, (Actor) this.heroes.get(i), 500000);
            }
        }

        /**
         * 图片
         **/

        backgroundImage = bgImage;

        renderList(this.heroes);
        renderList(enemyList);

        /**
         * 坐标
         **/

        {
            // heroSlots has rows only for one to three heroes. Row count-1 holds x,y pairs, so the
            // second of two heroes reads entries 2 and 3 of row 1.
            int count = this.heroes.size();
            if (heroes.size() != 0) {
                for (int i = 0; i < count; i++) {
                    Hero hero = (Hero) heroes.get(i);
                    hero.x = heroSlots[count - 1][i << 1];
                    hero.y = heroSlots[count - 1][(i << 1) + 1];
                    hero.homeX = hero.x;
                    hero.homeY = hero.y;
                }
            }
        }

        {
            int slot = 0;
            int count;
            // Four enemies use row 3 or row 4 at random. Each of those rows holds four positions,
            // so at most four enemies can be placed.
            if ((count = enemyList.size()) == 4) {
                slot = Util.random(3, 4);
            }
            for (int i = 0; i < count; i++) {
                BattleUnit monster = (BattleUnit) enemyList.get(i);
                if (count == 4) {
                    monster.x = monsterSlots[slot][i << 1];
                    monster.y = monsterSlots[slot][(i << 1) + 1];
                } else {
                    monster.x = monsterSlots[count - 1][i << 1];
                    monster.y = monsterSlots[count - 1][(i << 1) + 1];
                }
                monster.homeX = monster.x;
                monster.homeY = monster.y;
            }
        }

        heroAnim = new ResourceFile("/hero/xiaoguo_002.j10");
        deathAnim = new ResourceFile("/hero/efe_Estate.j10");
        backdrop = Util.loadImage("/UI/ui_f.png");
        altSheet = Util.loadImage("/ui_num.png");
        barBg = Util.loadImage("/UI/ui_2.png");
        effectSprite = new ResourceFile("/hero/s_4.j10");
        poisonEffect = new ResourceFile("/hero/skill_effect.j10");
        bleedEffect = new ResourceFile("/hero/xiaoguo_002.j10");
        heroSprite = Util.loadImage("/face/image.png");
        background2 = Util.loadImage("/estate.png");
        cursorImage = Util.loadImage("/shadow.png");
        highlight = Util.loadImage("/UI/fight_buff.png");

        turnCount = 0;
        frameCounter = 0L;
        inBattle = false;
        paused2 = false;

        // Holds up to four enemy names; any further enemies are ignored.
        partyNames = new String[4];
        for (int i = 0; i < enemyList.size(); i++) {
            if (i < partyNames.length) {
                partyNames[i] = ((BattleUnit) enemyList.get(i)).stats.bossName;
            }
        }

        inBattle = false;
        playerTurn = true;

        /**
         * 战利品
         */

        if (!autoPlay) {
            // minFrame is the lowest hero level and stays 0 when there are no heroes.
            int avgFrame = 0, minFrame = 0;
            for (int index = 0; index < heroes.size(); index++)
                if (index == 0) {
                    minFrame = ((Hero) heroes.get(index)).stats.frame;
                } else if (minFrame > ((Hero) heroes.get(index)).stats.frame) {
                    minFrame = ((Hero) heroes.get(index)).stats.frame;
                }
            goldReward = 0;
            for (int index = 0; index < enemyList.size(); index++) {
                BattleUnit stats = (BattleUnit) enemyList.get(index);
                avgFrame += stats.stats.frame;
                int gold = stats.stats.getRandomGold();
                goldReward += gold;
            }
            {
                // Integer average of the enemy levels, or 0 when there are no enemies.
                avgFrame = (enemyList.size() > 0) ? avgFrame / enemyList.size() : 0;
            }
            for (int index = 0; index < enemyList.size(); index++) {
                ObjectList temp4 = ((BattleUnit) enemyList.get(index)).stats.rollDrops(minFrame - avgFrame);
                if (temp4.size() != 0) {
                    int[] item;
                    for (int i = 0; i < temp4.size(); i++) {
                        item = (int[]) temp4.get(i);
                        int sid = item[0];
                        int quantity = item[1];
                        if (sid == 177)
                            continue;
                        // Drops with the same id are merged by adding quantities into the first
                        // stored array, which is changed in place.
                        boolean found = false;
                        for (int j = 0; j < dropTable.size(); j++) {
                            int[] entry = (int[]) dropTable.get(j);
                            if (entry[0] == sid) {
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
            // Uses the same level gap the drops were rolled with. A lowest hero 7 levels above the
            // enemy average cuts 250 gold to 25, and a gap over 10 gives nothing.
            if (minFrame - avgFrame > 10) {
                goldReward = 0;
            } else if (minFrame - avgFrame > 5) {
                goldReward /= 10;
            }
        }

        /**
         * 最后初始化
         */
        turnCount = 0;
        frameCounter = 0L;
        soundOn = false;
        // This enemy acts first, and the turn counter starts at 6.
        if (((Enemy) enemyData.get(0)).id == 3004) {
            playerTurn = false;
            active = true;
            turnCount = 6;
        }
    }

    /**
     * 增益图标
     */
    public static void drawBuffIcon(Graphics graphics, int x, int y) {
        // The clip is reset because drawPanel and other drawing leave a narrowed clip behind.
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        Util.drawRegion(graphics, highlight, x, y, 119, 0, 16, 16);
    }

    /**
     * 减益图标
     */
    public static void drawDebuffIcon(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        Util.drawRegion(graphics, highlight, x, y, 21, 0, 20, 14);
    }

    /**
     * 特殊图标
     */
    public static void drawSpecialIcon(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        Util.drawRegion(graphics, highlight, x, y, 0, 0, 21, 14);
    }

    /**
     * 数值条
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int fillWidth, int height, int backColor, int fillColor, int edgeColor) {
        graphics.setColor(backColor);
        // Leaves the clip set to the bar, so the next drawing must set its own clip.
        graphics.setClip(x, y, width + 2, height + 2);
        graphics.fillRect(x, y, width, height + 1);
        Util.fillBar(graphics, fillColor, x - 2, y - 2, width, fillWidth, height, true);
    }

    /**
     * 角色状态图标
     */
    public static void drawUnit(Graphics graphics, Actor unit) {
        // A form-7 unit that is not alive is not drawn.
        if (unit.form == 7 && !unit.alive) {
            return;
        }
        int lift = unit.hovered ? heightOffset : 0;
        int spriteHeight = unit.getSpriteHeight(0);
        if (unit.alive) {
            Util.drawRegion(graphics, background2, 10 + unit.x + ((unit.isHero ? -1 : 1) << 3), unit.y - lift - spriteHeight - 5, 0, 0, 15, 15);
            return;
        }
        // frameRects has five entries, so form must be 1..5 here. The icon sits 8 px toward the
        // unit's own side.
        Util.drawClip(graphics, background2, unit.x + ((unit.isHero ? -1 : 1) << 3), unit.y - lift - spriteHeight - 5, frameRects[unit.form - 1]);
    }

    /**
     * 角色信息栏，生命与魔法数值条
     */
    private void drawHeroCard(Graphics graphics, int x, int y, int width, int height, Hero hero, boolean selected) {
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
                drawMonsterCard(graphics, startX - 1, startY, 36, SCREEN_H - startY - 8 - 6, 53226, 12058095, hero);
            }
            // The bars sit 5 px inside the card's right edge, and each is 32 px wide.
            int barX = x + width - 5 - 32;
            int barY = startY;
            if (selected) {
                drawBorder(graphics, barX, barY, 32, 12, 16762219, 16762219);
            } else {
                drawBorder(graphics, barX, barY, 32, 12, 16293698, 16293698);
            }
            int value = hero.stats.totalDamage;
            // The two factors of 100 cancel, so the fill is value*24/max: 50 of 200 gives 6 px.
            // maxFrames must not be zero.
            drawPanel(graphics, barX + 5, barY + 4, 24, value * 24 * 100 / (hero.stats.maxFrames * 100), 7, 9783631, 32356, 10354438);
            drawNumber(graphics, value, barX + 1, barY - 1, 2, 0);

            int secondY = startY + 4 + 12;
            int secondValue = hero.stats.lastDamage;
            // maxHitPoints must not be zero.
            int secondFill = secondValue * 24 * 100 / (hero.stats.maxHitPoints * 100);
            if (selected) {
                drawBorder(graphics, barX, secondY, 32, 12, 16762219, 16762219);
            } else {
                drawBorder(graphics, barX, secondY, 32, 12, 16293698, 16293698);
            }
            drawPanel(graphics, barX + 5, secondY + 4, 24, secondFill, 7, 9783631, 16731648, 16774656);
            drawNumber(graphics, secondValue, barX + 1, secondY - 1, 2, 0);
        }
    }

    /**
     * 选择列表，窗口随角色计数展开
     */
    private void drawResultList(ObjectList list, Graphics graphics) {
        list.visibleRows = 4;
        // Wide enough for seven CJK glyphs plus 10 px padding.
        int maxWidth = 0 + Game.font.stringWidth("单") * 7 + 10;
        int maxHeight = 6 * (lineHeight - 4);
        Hero hero;
        // A gauge under 20 grows by 20 per call. The box scales with it and is capped at maxWidth
        // by maxHeight; rows are drawn only once the gauge reaches 20.
        if ((hero = (Hero) heroes.get(heroes.cursor)).gauge < 20) {
            hero.gauge += 20;
        }
        int centerX = SCREEN_W / 2;
        int centerY = SCREEN_H / 2 - 10;
        centerY -= 5;
        int width = 5 * hero.gauge;
        int height = 8 * hero.gauge;
        int boxX = centerX - (width > maxWidth ? maxWidth : width) / 2;
        int boxY = centerY - (height > maxHeight ? maxHeight : height) / 2;
        if (hero.gauge >= 20) {
            boxX = centerX - maxWidth / 2;
            boxY = centerY - maxHeight / 2;
        }
        if (hero.gauge < 20) {
            drawWindow(graphics, boxX, boxY, width >= maxWidth ? maxWidth : width, height >= maxHeight ? maxHeight : height);
        } else {
            drawWindow(graphics, boxX, boxY, maxWidth, maxHeight);
        }
        int innerWidth = maxWidth - 10;
        int innerHeight = maxHeight - 12;
        int innerX = boxX + 5;
        int innerY = boxY + 6;
        if (hero.gauge >= 20) {
            Game.drawScrollBar(list, graphics, innerX + innerWidth - 9, innerY, 9, innerHeight - 1, list.minIndex, list.maxIndex, list.visibleRows, 11224357, 16774566);
            for (int row = 0; row < 4; row++) {
                drawBorder(graphics, innerX, innerY + row * (innerHeight / 4), innerWidth - 11, innerHeight / 4 - 1 - 1, 16764270, 6890006);
            }
            int rowHeight = innerHeight / 4;
            // Entries from minIndex to maxIndex inclusive are drawn, and each one must be an int[]
            // of id and count.
            for (int index = list.minIndex; index <= list.maxIndex; index++) {
                if (index == list.cursor) {
                    drawBorder(graphics, innerX, innerY + (index - list.minIndex) * rowHeight, innerWidth - 11, rowHeight - 1 - 1, 16774566, 6890006);
                }
                int textColor = 16777215;
                if (autoPlay) {
                    if (index != hero.activeIndex) {
                        textColor = 11184810;
                    } else {
                        textColor = 16777215;
                    }
                }
                int[] item = (int[]) list.get(index);
                int rowY = innerY + (index - list.minIndex) * rowHeight;
                boolean selected = index == list.cursor;
                int rowLineHeight = rowHeight - 1;
                int textWidth = innerWidth - 9;
                int rightX = boxX + innerWidth - 9;
                int textX = innerX + 4;
                int itemId = item[0];
                int count = item[1];
                graphics.setClip(textX - 2, rowY - 2, textWidth + 4, rowLineHeight + 4);
                int digitsWidth = 0;
                // Mode 6 lists items with their held count and mode 4 lists names from the script
                // table. Other modes draw only the number.
                if (menuMode == 6) {
                    count = getItemCount(itemId, count);
                    String name = Game.itemTable.nameOf(itemId);
                    graphics.setColor(12677950);
                    if (selected) {
                        Game.drawHighlightText(name, textX, rowY + 0 + (rowLineHeight - lineHeight) / 2, 20, 16759349, textColor);
                    }
                    graphics.drawString(name, textX, rowY + 0 + (rowLineHeight - lineHeight) / 2, 20);
                } else if (menuMode == 4) {
                    String name = Game.scriptTable.getName(itemId);
                    graphics.setColor(12677950);
                    if (selected) {
                        Game.drawHighlightText(name, textX, rowY + 0 + (rowLineHeight - lineHeight) / 2, 20, 16759349, textColor);
                    }
                    graphics.drawString(name, textX, rowY + 0 + (rowLineHeight - lineHeight) / 2, 20);
                }
                // 数字右对齐：数字 1 较窄
                byte[] digits = Util.toDigits(count);
                // Digit 1 counts 5 px and the others 6 px, so 11 needs 10 px and 25 needs 12 px.
                // The number ends 5 px left of rightX.
                for (int k = 0; k < digits.length; k++) {
                    if (digits[k] == 1) {
                        digitsWidth += 5;
                    } else {
                        digitsWidth += 6;
                    }
                }
                drawNumber(graphics, count, rightX - digitsWidth - 5, rowY + (rowLineHeight - 10) / 2, 0, 0);
            }
        }
    }
}
