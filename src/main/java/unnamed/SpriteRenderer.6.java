package unnamed;

import dream.Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer{
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    public static boolean inBattle;
    public static boolean paused2;
    public static boolean soundOn;
    public int turnCount;
    public boolean autoPlay = false;
    public boolean paused = false;
    private ItemTable battleMap;
    private boolean active;
    private int autoCounter;
    private ObjectList heroes;
    private ObjectList enemyList;
   public static ObjectList actionMenu;
    private static short[][] frameRects = new short[][]{{60,0,15,15},{0,0,15,15},{45,0,15,15},{30,0,15,15},{15,0,15,15}};
    private Image highlightImage;
    private int panelHeight = 125;
    private int cellHeight = 30;
    private Image backdrop;
    private short[][] frameRects2 = new short[][]{
            {0,0,35,31},
            {0,32,35,31},
            {36,32,35,31},
            {36,0,35,31},
            {0,64,35,31},
            {18,96,17,17},
            {36,82,17,17},
            {0,96,17,17},
            {36,64,17,17},
            {54,64,17,17}};
    private ObjectList actorList;
    private ResourceFile attackSprite;
    private ResourceFile effectSprite;
    private Enemy aiData;
    public static long frameCounter;
    /**
     * Values set here: 0 back to command choice, 1 choosing an enemy target, 3 once an action is
     * confirmed, 4 item list, 5 unit details, 6 skill list.
     */
    private int actionMode = 5;
    private boolean visible = true;
    private boolean fleeing;
    public static int heightOffset = 35;
    private ObjectList hitBoxList;
    private SpriteAnim effectPlayer;
    private int frameCount;
    private int cursorX;
    private int bossEventState;
    private int delay;
    private static boolean autoPlay2;

    public final void startBattle(int battleId) {
        // frameCounter restarts at 0, so counter-driven effects such as the icon bob start from
        // the same phase in each battle.
        frameCounter = 0L;
        inBattle = true;
        Game.battleId = battleId;
        this.reset();
    }

    /**
     * frameRects2 holds {x, y, w, h} rects. idx must be 0..4: team true uses rows 0..4 and the
     * other side rows 5..9. The frame is centred on (x, y); for example, row 0 at 35x31 is drawn
     * from x - 17, y - 15.
     */
    private void drawSprite(Graphics g, Image img, int x, int y, int idx, boolean team) {
        int offset = team ? 0 : 5;
        Util.drawFrame(g, img, x - this.frameRects2[idx + offset][2] / 2, y - this.frameRects2[idx + offset][3] / 2, this.frameRects2[idx + offset]);
    }

    private void drawTopIcon(Graphics g, Actor actor) {
        if (this.heroes.size() > 0) {
            //图标画在角色头顶上方，并随帧计数上下浮动
            int x = actor.attackPower;
            int y = actor.defense - actor.getFrameHeight(0) - 30;
            if (actor.battler.typeId == 1001) {
                y += 20;
            } else if (actor.battler.typeId == 1003) {
                y += 5;
            }

            // frameCounter % 4 of 0, 1, 2, 3 moves the icon by +2, +1, 0 and -1 px, a four-frame
            // bob.
            y -= (int)(frameCounter % 4L) - 2;
            if (this.backdrop != null) {
                Util.drawRegion(g, this.backdrop, x, y, 54, 82, 14, 19);
            }

        }
    }

    private void drawBottomIcon(Graphics g, Actor actor) {
        if (this.enemyList.size() > 0) {
            int x = actor.attackPower;
            // Hovered actors are drawn heightOffset higher, so the icon is raised by the same
            // amount.
            int y = actor.defense - actor.getFrameHeight(0) - (actor.hovered ? heightOffset : 0) - 30;
            y -= (int)(frameCounter % 4L) - 2;
            if (this.backdrop != null) {
                Util.drawRegion(g, this.backdrop, x, y, 54, 82, 14, 19);
            }

        }
    }

    /**
     * Counts animState down to 1 and resets direction on each step; once animState is 1 or less
     * the actor is blocked.
     */
    private static void tickCounter(Actor actor) {
        if (actor.animState > 1) {
            actor.animState--;
            actor.direction = 0;
        } else {
            actor.blocked = true;
        }
    }

    private static void scrollUp(ObjectList list, boolean flag) {
        if (list.size() > 0) {
            // Moving above the first entry wraps to the last entry, and the window then shows the
            // last pageSize entries, starting no lower than 0. For example, size 8 and pageSize 5
            // show 3..7, while size 3 shows 0..2.
            list.cursor = list.cursor - 1 < 0 ? list.size() - 1 : --list.cursor;
            if (list.cursor == list.size() - 1) {
                list.lastVisible = list.size() - 1;
                list.firstVisible = list.lastVisible - list.pageSize + 1 > 0 ? list.lastVisible - list.pageSize + 1 : 0;
            } else if (list.cursor < list.firstVisible) {
                list.firstVisible -= 1;
                list.lastVisible -= 1;
            }
        }
    }

    private static void resetWindow(ObjectList list, int pageSize) {
        list.pageSize = pageSize;
        list.firstVisible = list.lastVisible = 0;
        // lastVisible becomes min(pageSize - 1, size - 1). For example, pageSize 5 on 3 entries
        // gives 0..2, and an empty list gives lastVisible -1.
        list.lastVisible += list.pageSize - 1 > list.size() - 1 ? list.size() - 1 : list.pageSize - 1;
        list.cursor = 0;
    }

    private void scrollDown(ObjectList list, boolean flag) {
        Object unused = null;
        if (Game.isInputLocked()) {
            return;
        }
        if (list.size() <= 0) {
            return;
        }
        // Moving past the last entry wraps to 0 and resets the window to the top; otherwise the
        // window slides by one once the cursor leaves it.
        list.cursor = ++list.cursor > list.size() - 1 ? 0 : list.cursor;
        if (list.cursor == 0) {
            resetWindow(list, list.pageSize);
        } else if (list.cursor > list.lastVisible) {
            list.lastVisible += 1;
            list.firstVisible += 1;
        }
    }


    private void handleHeroInput(Hero actor, KeyInput input) {
        if (input.isPressed(262176)) {
            if (this.autoPlay) {
                // In auto-play, confirm on a single target advances only once the hero at
                // autoChoice is marked dirty; it never clears actionMenu.
                if (actor.targetCount == 1) {
                    if (((Hero)this.heroes.get(actor.autoChoice)).dirty) {
                        this.autoCounter = 0;
                        this.actionMode = 3;
                    }
                } else if (actor.targetCount > 1) {
                    this.autoCounter = 0;
                    this.actionMode = 3;
                }

                return;
            }

            actor.frame = 0;
            this.actionMode = 3;
            actor.direction = 2;
            actionMenu.clear();

            return;
        } else if (input.isPressed(16388)) {
            // Target switching is locked for skill 12 on a target that is not invincible, and for
            // skill 24 on an invincible one.
            if (actor.maxMana == 12 && !actor.invincible) {
                return;
            }

            if (actor.invincible && actor.maxMana == 24) {
                return;
            }

            rotateLeft(this.heroes);
            if (!this.autoPlay) {
                actionMenu.clear();
            }
        } else if (input.isPressed(131328)) {
            if (actor.maxMana == 12 && !actor.invincible) {
                return;
            }

            if (actor.invincible && actor.maxMana == 24) {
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
            // invincible and not fleeing; otherwise it returns to mode 6, the skill list.
            if (actor.invincible && !this.fleeing) {
                this.actionMode = 4;
            } else {
                this.actionMode = 6;
            }

            actor.frame = 0;
            actionMenu.clear();

            return;
        }

        // Every navigation key clears actionMenu, so the prompt is rebuilt only after a change and
        // is not appended again on every call.
        if (actionMenu.size() <= 0) {
            if (actor.maxMana == 10) {
                this.addText(false, Game.skillTable.getName(10), 16777215, 16777215);

                return;
            }

            if (actor.maxMana == 7) {
                this.addText(false, Game.skillTable.getName(7), 16777215, 16777215);

                return;
            }

            if (actor.targetCount == 1) {
                for (int index = 0; index < this.heroes.size(); ++index) {
                    if (((Hero)this.heroes.get(index)).dirty) {
                        this.showUnitDetails((Hero)this.heroes.get(index));

                        return;
                    }
                }
            } else {
                this.addText(false, "全体治疗", 16777215, 16777215);
            }
        }
    }

    private void handleAllyInput(Hero actor, KeyInput input) {
        int index = 0;
        // frame is raised before the check, so the first call after frame is reset to 0 ignores
        // all keys.
        actor.frame += 1;
        if (actor.frame < 2) {
        } else {
            if (input.isPressed(262176)) {
                if (this.autoPlay) {
                    if (actor.targetCount == 1) {
                        if (((BattleUnit)this.enemyList.get(actor.autoChoice)).dirty) {
                            this.autoCounter = 0;
                            this.actionMode = 3;
                        } else {
                            this.addText(true, "选错了", 16777215, 16711680);
                        }
                    } else if (actor.targetCount > 1) {
                        this.autoCounter = 0;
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

                    this.actionMode = 0;
                    actor.frame = 0;
                    actionMenu.clear();

                    return;
                }

                // Each enemy's damage display mirrors its dirty mark on every call.
                for (int unitIndex = 0; unitIndex < this.enemyList.size(); ++unitIndex) {
                    BattleUnit unit;
                    if ((unit = (BattleUnit)this.enemyList.get(unitIndex)).dirty) {
                        unit.showDamage = true;
                    } else {
                        unit.showDamage = false;
                    }
                }

                if (actionMenu.size() <= 0) {
                    if (actor.targetCount == 1) {
                        while (index < this.enemyList.size()) {
                            if (((BattleUnit)this.enemyList.get(index)).dirty) {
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


    private void handleSkillMenu(ObjectList menu, Hero actor, KeyInput input) {
        // Keys are ignored until frame reaches 20, and this method never raises frame itself.
        if (actor.frame < 20) {
        } else {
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
                        if (menu.size() <= 0) {
                            return;
                        }

                        int entryId;
                        // Entry 12 is refused for battler type 1003 while bossEventState is above
                        // 0.
                        if ((entryId = ((int[])menu.get(menu.cursor))[0]) == 12 && actor.battler.typeId == 1003){
                            if(this.bossEventState >0 ){
                                actionMenu.clear();
                                addText(false,"无法使用",16777215,16777215);
                                return;
                            }
                        }

                        // Auto-play never casts from here; a matching cursor only resets
                        // autoCounter.
                        if (this.autoPlay) {
                            if (menu.cursor == actor.autoChoice) {
                                this.autoCounter = 0;
                            }

                            return;
                        }

                        if (this.actionMode == 6) {
                            // Entry 34 in the skill list uses item 22 and sets fleeing, which
                            // makes Back in handleHeroInput return to the skill list.
                            if (entryId == 34) {
                                this.useItem(actor, 22);
                                this.fleeing = true;
                            } else {
                                this.castSkill(actor, entryId);
                                this.fleeing = false;
                            }
                        } else if (this.actionMode == 4) {
                            this.useItem(actor, entryId);
                            this.fleeing = false;
                        }

                        if (!this.autoPlay) {
                            actionMenu.clear();
                        }

                        return;
                    }
            }

            if (actionMenu.size() <= 0) {
                if (actor.command == 3) {
                    if (Game.itemList.size() > 0) {
                        // Item and skill entries are int arrays whose first element is the id,
                        // read at the list's cursor.
                        int itemId = ((int[])Game.itemList.get(Game.itemList.cursor))[0];
                        this.addText(false, this.battleMap.getItemName(itemId), 16777215, 16777215);

                        return;
                    } else {
                        this.addText(false, "无可用道具", 16777215, 16777215);

                        return;
                    }
                }

                if (actor.command == 2) {
                    if (actor.skillBook.skillList.size() > 0) {
                        int skillId = ((int[])actor.skillBook.skillList.get(actor.skillBook.skillList.cursor))[0];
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
        // An actor at hitTimer 8 is blocked and turned to direction 1 whenever this menu runs.
        if (actor.hitTimer == 8) {
            actor.blocked = true;
            actor.direction = 1;
        }

        // Confirm runs in two calls. Confirm clears visible, the next call drops frame to 0, and
        // the call after that waits until no enemy is animating before it runs the chosen command.
        // The menu fades in by counting frame up to 6.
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
                    actor.actionType = 1;
                    this.enemyList.cursor = 0;
                    actor.targetSide = 1;
                    actor.targetCount = 1;
                    this.highlightTargets(1, this.enemyList);
                    actionMenu.clear();

                    return;
                case 1:
                    //防御
                    actor.blocked = true;
                    actor.direction = 1;
                    actor.hitTimer = 0;
                    if (!this.autoPlay) {
                        actor.defending = true;
                    }
                    break;
                case 2:
                    //法术
                    this.actionMode = 6;
                    // The skill and item lists open with a five-row window and the cursor on the
                    // first entry.
                    resetWindow(actor.skillBook.skillList, 5);
                    break;
                case 3:
                    //道具
                    this.actionMode = 4;
                    resetWindow(Game.itemList, 5);
                    break;
                case 4:
                    //游戏商城
                    Game.canvas.showScreen(Game.shopScreen);
                default:
                    break;
            }

            actionMenu.clear();
        }

        // Keys are ignored until frame reaches 3, so a command just executed with frame 0 cannot
        // take a key in the same call.
        if (actor.frame < 3) {
        } else {
            if (input.isPressed(262176)) {
                if (this.autoPlay) {
                    // In auto-play, confirm only counts when the highlighted command equals
                    // autoChoice; it then clears highlightImage and moves to mode 3.
                    if (actor.command == actor.autoChoice) {
                        actor.blocked = true;
                        this.autoCounter = 0;
                        this.highlightImage = null;
                        this.actionMode = 3;
                    }
                } else {
                    this.visible = false;
                }
            } else if (input.isPressed(16388)) {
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
            } else if (input.isPressed(65552)) {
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

                this.showUnitDetails(actor);
                this.actionMode = 5;
                if (!this.autoPlay) {
                    actionMenu.clear();
                }

                return;
            }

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
     * Steps with wrap-around until it lands on an actor that is neither blocked nor at hitTimer 8,
     * and returns that index.
     */
    private int nextReadyDown(ObjectList menu) {
        while(true) {
            this.scrollDown(menu, true);
            Actor actor;
            if (!(actor = (Actor)menu.get(menu.cursor)).blocked) {
                if (actor.hitTimer != 8) {
                    return menu.cursor;
                }
            }
        }
    }

    private int nextReadyUp(ObjectList menu) {
        Object unused = null;
        // While input is locked this returns 0, and the caller stores that as the hero cursor.
        if (Game.isInputLocked()) {
            return 0;
        } else {
            Actor actor;
            do {
                scrollUp(menu, true);
            } while((actor = (Actor)menu.get(menu.cursor)).blocked || actor.hitTimer == 8);

            return menu.cursor;
        }
    }

    /**
     * Nothing is taken while any enemy is at hitTimer 8 or 6 or still has damageAmount pending.
     */
    private void handleWaitInput(Hero hero, KeyInput hero2) {
        for(int index = 0; index < this.enemyList.size(); ++index) {
            if (((BattleUnit)this.enemyList.get(index)).hitTimer == 8 || ((BattleUnit)this.enemyList.get(index)).hitTimer == 6 || ((BattleUnit)this.enemyList.get(index)).damageAmount != 0) {
                return;
            }
        }

        if (hero.hitTimer == 8) {
            hero.blocked = true;
            hero.direction = 1;
        }

        if (hero2.isPressed(16388)) {
            hero.frame = 0;
            this.heroes.cursor = this.nextReadyUp(this.heroes);
            actionMenu.clear();
        } else if (hero2.isPressed(131328)) {
            hero.frame = 0;
            this.nextReadyDown(this.heroes);
            actionMenu.clear();
        } else if (hero2.isPressed(266272)) {
            // Starts command selection from command 0 with the menu animation restarted.
            actionMenu.clear();
            this.actionMode = 0;
            hero.command = 0;
            hero.frame = 0;

            return;
        }

        if (actionMenu.size() <= 0) {
            this.showUnitDetails((Hero)this.heroes.get(this.heroes.cursor));
        }

    }


    private void loadSprite(boolean flag, Actor actor) {
        StringBuffer buffer;
        // Skills 3 and 5 reuse the actor's own sprite and skill 19 always loads s_8; every other
        // skill builds a file path from the skill table.
        if (actor.maxMana != 3 && actor.maxMana != 5) {
            int variant = 0;
            String path;
            if (variant != 0) {
                path = "/hero/guangxiao005.j10";
            } else if (actor.maxMana == 3) {
                path = null;
            } else if (actor.maxMana == 19) {
                path = "/hero/s_8.j10";
            } else {
                buffer = new StringBuffer().append("/hero/s_");
                ScriptTable data = Game.skillTable;
                // The sprite number sits in the skill table's colFlag column of this skill's
                // record. For example, record index 2, recordSize 6 and colFlag 3 read values[15];
                // if that holds 4, the path is "/hero/s_4.j10".
                int cell = data.indexOfRecord(actor.maxMana) * data.recordSize + data.colFlag;
                int spriteId = data.values[cell];
                StringBuffer fullPath = buffer.append(Integer.toString(spriteId)).append(".j10");
                path = fullPath.toString();
            }
            this.attackSprite = new ResourceFile(path);
        } else {
            this.attackSprite = actor.getSprite();
        }

    }

    /**
     * Three effect layouts. An invincible target gets one effect at the target plus hit boxes the
     * size of the user's current frame, centred on the target's x. A type 5 skill plays two
     * effects on the user, one at head height and one at the feet, with hit boxes over the user.
     * Anything else plays attackSprite from the user's x.
     */
    private void drawAttackEffect(Actor user, int skillId, Actor target, int direction) {
        boolean centered = false;
        int startY = 0;
        if (target.invincible) {
            addEffect(this.effectSprite, target.attackPower, target.defense,
                    user.attackPower, user.defense + 1, true, true,1,1,
                    0, 0, 0, skillId, target.maxMana, -19, 4);
            this.buildHitBoxes(this.effectSprite, 0, 0, 6, target.attackPower - user.getFrameWidth(user.moveTimer) / 2,target.defense - user.getFrameHeight(user.moveTimer),
                    user.getFrameWidth(user.moveTimer),user.getFrameHeight(user.moveTimer));
        } else if(Game.skillTable.getType(target.maxMana) == 5){
            addEffect(this.effectSprite, user.attackPower, user.defense - user.getFrameHeight(user.moveTimer),
                    user.attackPower, user.defense - 1, true, true,1,1,
                    0, 0, 0,
                    skillId, target.maxMana, -13, 1);
            addEffect(this.effectSprite, user.attackPower, user.defense,
                    user.attackPower, user.defense + 1, true, true,1,1,
                    0, 0, 0,
                    skillId, target.maxMana ,-19, 4);
            this.buildHitBoxes(this.effectSprite, 0, 0, 6,
                    user.attackPower - user.getFrameWidth(user.moveTimer) / 2,
                    user.defense - user.getFrameHeight(user.moveTimer),
                    user.getFrameWidth(user.moveTimer),
                    user.getFrameHeight(user.moveTimer));

        } else {
            ResourceFile sprite = this.attackSprite;
            int x = user.attackPower;
            // Skills 2 and 27 start at the user's vertical middle, half a frame height above
            // defense. Every other skill keeps startY at 0.
            if(target.maxMana ==2 || target.maxMana == 27){
                centered=true;
                startY=user.defense-user.getFrameHeight(user.moveTimer)/2;
            }
            addEffect( sprite,x,startY,user.attackPower,
                    user.defense + 1, centered, false, 2, 0,
                    0, 0, 0, skillId,
                    target.maxMana, -13, 0);
        }

    }

    /**
     * The user's frame counts the phases. At frame 6 the attack sprite is loaded and per-action
     * flags are reset. After frame 6, marked targets are hit by effects whose frameCount equals
     * the skill id, and the turn ends once hasShield is set.
     */
    private void showResults(Actor user) {
        // Hidden actors act on the hero side and others on the enemy side. Only hidden actors get
        // rangeX/rangeY from calculateDamage and award experience, so they must be Hero instances.
        ObjectList targetList = user.hidden ? this.heroes : this.enemyList;
        ++user.frame;
        this.drawUnitStatus(user);
        if (user.frame == 6) {
            this.loadSprite(false, user);
            resetList(targetList);
            user.hasTarget = false;
            user.ammo = -1;
            user.setAction((byte)1);
            user.setAnimation(4);
            if (user.hidden) {
                user.rangeX = this.calculateDamage(user.maxMana, user.level);
                user.rangeY = user.rangeX;
                this.awardExp((Hero)user);
            }
        } else if (user.frame > 6) {
            int index;
            Actor target;
            if (!user.hasTarget) {
                for(index = 0; index < targetList.size(); ++index) {
                    if ((target = (Actor)targetList.get(index)).dirty) {
                        // A marked target that is not alive gets its own effect at its feet, and
                        // the scan still sets hasTarget.
                        if (target.alive) {
                            user.hasTarget = true;
                            user.hasShield = true;
                        } else {
                            addEffect(this.attackSprite, target.attackPower,target.defense + 1,
                                    target.attackPower,
                                    target.defense + 1,true,false,2,
                                    0, 0, 0, 0, -1, user.maxMana,7, 0);
                            user.hasTarget = true;
                        }
                    }
                }
            }

            if (user.hasTarget) {
                for(index = 0; index < this.actorList.size(); ++index) {
                    Effect effect;
                    if ((effect = (Effect)this.actorList.get(index)).frameCount == user.maxMana) {
                        for(int targetIndex = 0; targetIndex < targetList.size(); ++targetIndex) {
                            if ((target = (Actor)targetList.get(targetIndex)).dirty && isTargetable(effect, target)) {
                                this.applySkillEffect(user, target);
                                user.hasShield = true;
                            }
                        }
                    }
                }
            }

            if (user.hasShield) {
                this.endTurn(user);
            }

        }
    }

    /**
     * Targets at hitTimer 8 are left untouched. Only skills 7 and 12 change stats, and recordUse
     * counts each application.
     */
    private void applySkillEffect(Actor caster, Actor target) {
        if (target.hitTimer != 8) {
            Game.skillTable.recordUse(caster.maxMana, 1);
            int[] scratch;
            switch(caster.maxMana) {
                case 7:
                    applySkillLevel(scratch = new int[]{5, 0, 10, 3}, 5, target, target.battler.physicalResist);
                    applySkillLevel(scratch = new int[]{6, 0, 10, 3}, 6, target, target.battler.magicResist);
                    applySkillLevel(scratch = new int[]{7, 0, 10, 3}, 7, target, target.battler.speedStat);
                    target.hpBar = this.percentOf(target.battler.physicalResist ,10);
                    target.maxX = this.percentOf(target.battler.magicResist ,10);
                    target.minX = this.percentOf(target.battler.speedStat,10);
                    break;
                case 12:
                    applySkillLevel(scratch= new int[]{5,1,100,4}, 5, target, target.battler.physicalResist);
                    applySkillLevel(scratch= new int[]{6,1,50,3}, 6, target, target.battler.magicResist);
                    // The amount added to attack is kept in totalDamage and the amount added to
                    // magic in lastDamage. attackRate and magicRate are replaced by
                    // percentOf(rate, 130).
                    target.totalDamage = this.percentOf(target.battler.attack, 30);
                    target.battler.attack=target.battler.attack+target.totalDamage;
                    target.battler.attackRate = this.percentOf(target.battler.attackRate,130);

                    target.lastDamage = this.percentOf(target.battler.magic , 30);
                    target.battler.magic=target.battler.magic + target.lastDamage;
                    target.battler.magicRate = this.percentOf(target.battler.magicRate,130);
                    target.hpBar+=100;
                    target.maxX+=50;
                    break;
                default:
                    return;
            }

        }
    }

    /**
     * This replaces the previous hit box list and player. Entry 0 holds the area {x, y, width,
     * height, variant, shape}, followed by count spawn arrays of 7 ints for shape 4 and 5 ints
     * otherwise, filled by setSpawnParams.
     */
    private void buildHitBoxes(ResourceFile sprite, int variant, int shape, int count, int x, int y, int width, int height) {
        this.hitBoxList = new ObjectList();
        this.hitBoxList.add(new int[]{x, y, width, height, variant, shape});
        for(int i = 0;i<count;i++){//hit box总数
            int[] spawn ;
            if(shape != 4){
                spawn = new int[5];
            }else{
                spawn = new int[7];
            }

           this.setSpawnParams(sprite,variant,shape,spawn,x,y,width,height);
           this.hitBoxList.add(spawn);
        }
        this.effectPlayer = new SpriteAnim(sprite);
    }

}
