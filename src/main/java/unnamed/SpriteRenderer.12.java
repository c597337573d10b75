package unnamed;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
    // --- 配置 ---
    private static int screenWidth = 176;
    private static int screenHeight = 220;


    // --- 静态/全局状态 ---

    public boolean autoPlay = false;
    public boolean paused = false;
    public static  boolean  inBattle = false;
    public static  boolean  paused2 = false;
    public static boolean soundOn;
    public int turnCount;
    private  boolean playerTurn = true;
    private boolean active;
    public ResourceFile background;
    private int autoCounter; // 当前等待完成的动作类型 (1, 2, 3)

    private CommandList heroes;
    private CommandList enemyList;
    private static CommandList effects;
    public static CommandList actionMenu;

    private Image backgroundImage2;
    private Image highlightImage;
    private int panelHeight = 125;
    private int elapsed = 0;
    private int cellWidth = 30;
    private int cellHeight = 30;

    private short[][] frameRects2 = {{0, 0, 35, 31}, {0, 32, 35, 31}, {36, 32, 35, 31}, {36, 0, 35, 31}, {0, 64, 35, 31},
            {18, 96, 17, 17}, {36, 82, 17, 17}, {0, 96, 17, 17}, {36, 64, 17, 17}, {54, 64, 17, 17}};
    private ResourceFile attackSprite;
    private Enemy aiData;
    private short[] bossIcon;
    private String battleTitle;
    public static long frameCounter = 0;
    private int cooldown = 0;
    private int actionMode = 5; // 当前行为模式
    private boolean fleeing;
    private int frameCount = 0;
    private int cursorX;
    private int lastHitTick;
    private int animStep;
    private int delay;
    private static boolean battleOver = false;

    private static boolean autoPlay2 = false;

    public static int battleTicks = 0;
    private boolean isPlayerTurn;

    /**
     * mana picks the action category, and for categories 2, 3 and 4 maxMana picks the specific
     * routine. Values with no case do nothing this tick.
     */
    private void handleEvent(BattleUnit unit) {
        switch (unit.mana) {
            case 1:
                this.performBasicAttack(unit);
                break;
            case 2:
                switch (unit.maxMana) {
                    case 14:
                        this.updateRetreat(unit);
                        break;
                    default:
                        this.stepAttack(unit);
                        break;
                }
                break;
            case 3:
                if (unit.maxMana == 32) {
                    // Needs enemyList to be non-empty. Kind 3005 spawns with 0, while 3006 and
                    // every other kind spawn with 2.
                    if (((BattleUnit) this.enemyList.get(0)).battler.kind == 3006) {
                        this.spawnEnemy((Actor) unit, 2);
                    } else if (((BattleUnit) this.enemyList.get(0)).battler.kind == 3005) {
                        this.spawnEnemy((Actor) unit, 0);
                    } else {
                        this.spawnEnemy((Actor) unit, 2);
                    }
                } else if (unit.maxMana == 15) {
                    this.updateAttackPhase(unit);
                } else if (unit.maxMana == 33) {
                    Actor MGRActor = unit;
                    SpriteRenderer $this = this;
                    int skillID2 = unit.maxMana;
                    MGRActor.frame++;
                    short atkFrameInterval = 4;
                    $this.beginPhase(MGRActor, false, atkFrameInterval);
                    // The launch effect is added exactly once, on frame 5 (interval 4 + 1); every
                    // later frame polls for it.
                    if (MGRActor.frame > atkFrameInterval) {
                        if (MGRActor.frame == atkFrameInterval + 1) {
                            $this.addEffect($this.attackSprite, MGRActor.posX, MGRActor.posY, MGRActor.posX, MGRActor.posY + 1, true, false, 2, 0, 0, 0, 0, -1, skillID2, 3, 0);
                        } else {
                            Effect _e;
                            // The resource is applied while the effect shows its second-to-last
                            // frame, which may match on more than one tick.
                            if ((_e = $this.findUnit(-1, 3, 0, skillID2)) != null && _e.currentFrame() == _e.getFrameCount(_e.animation) - 2) {
                                MGRActor.applyResource($this.background);
                            }

                            // hasShield serves as the skill's completion flag; it is set once the
                            // effect is no longer found.
                            if (_e == null) {
                                MGRActor.hasShield = true;
                            }
                        }
                    }

                    if (MGRActor.hasShield) {
                        $this.endTurn(MGRActor);
                    }
                } else if (unit.maxMana == 8 || unit.maxMana == 19) {
                    this.updateSkill(unit);
                } else if (unit.maxMana == 22) {
                    Actor MTDActor = unit;
                    SpriteRenderer $this = this;
                    int skillID13 = unit.maxMana;
                    MTDActor.frame++;
                    short atkFrameInterval2 = 4;
                    CommandList targetList = $this.beginPhase(MTDActor, false, atkFrameInterval2);
                    if (MTDActor.frame > atkFrameInterval2) {
                        if (MTDActor.frame == atkFrameInterval2 + 1) {
                            $this.addEffect($this.attackSprite, MTDActor.posX + MTDActor.getWidth(MTDActor.moveTimer) / 2, MTDActor.posY - MTDActor.getHeight(MTDActor.moveTimer) / 2, MTDActor.posX, MTDActor.posY + 1, true, false, 2, 0, 0, 0, 0, -1, skillID13, 3, 0);
                        } else {
                            int i;
                            for (i = 0; i < targetList.size(); ++i) {
                                Actor targetActor;
                                if ((targetActor = (Actor) targetList.get(i)).dirty) {
                                    Effect _e;
                                    // Only one follow-up effect is spawned per cast, because
                                    // hasTarget blocks the rest; it carries the index of the first
                                    // dirty target reached after the launch effect has finished.
                                    if ((_e = $this.findUnit(-1, 3, 0, skillID13)) == null && !MTDActor.hasTarget) {
                                        MTDActor.hasTarget = true;
                                        $this.addEffect($this.attackSprite, targetActor.posX, targetActor.posY - targetActor.getHeight(targetActor.moveTimer) / 2, targetActor.posX, targetActor.posY + 1, true, false, 2, 1, 0, 0, 0, i, skillID13, 3, 1);
                                    }

                                    Effect _e2;
                                    // Every hit slot whose state is 1 on this frame deals one hit
                                    // and counts one point of caster stamina.
                                    if ((_e2 = $this.findUnit(i, 3, 1, skillID13)) != null && _e2.hitCount() > 0) {
                                        for (int j = 0; j < _e2.hitCount(); ++j) {
                                            if (_e2.hitState(j, (byte) 1) == 1) {
                                                if (MTDActor.hidden) {
                                                    $this.applyHit(MTDActor, targetActor, true, true);
                                                } else {
                                                    $this.attackTarget(MTDActor, targetActor, true);
                                                }

                                                MTDActor.stamina++;
                                            }
                                        }
                                    }

                                    // The skill ends only after the follow-up effect has been
                                    // spawned and then has gone.
                                    if (_e2 == null && MTDActor.hasTarget) {
                                        MTDActor.hasShield = true;
                                    }
                                }
                            }
                        }
                    }

                    if (MTDActor.hasShield) {
                        $this.endTurn(MTDActor);
                    }
                } else {
                    this.updateRangedAttack(unit);
                }
                break;
            case 4:
                switch (unit.maxMana) {
                    case 21: {
                        // 按 animStep 分阶段播放特效，全部结束后对选中的目标结算
                        Actor MFOActor = unit;
                        SpriteRenderer $this = this;
                        int skillID3 = unit.maxMana;
                        ++MFOActor.frame;
                        // Setting animStep to -1 on frame 4 restarts the sequence from its opening
                        // step every cast; the switch below only runs from frame 6, so frame 5
                        // does nothing.
                        if (MFOActor.frame == 4) {
                            $this.animStep = -1;
                        }

                        CommandList targetList = $this.beginPhase(MFOActor, false, 4);
                        if (MFOActor.frame > 5) {
                            Effect _e;
                            switch ($this.animStep) {
                                case -1:
                                    $this.addEffect($this.attackSprite, 0, 0, 0, 221, true, true, 2, 5, screenWidth, screenHeight, 0, -1, skillID3, -20, 0);
                                    $this.addEffect($this.attackSprite, MFOActor.posX + 10, MFOActor.posY - 50, 0, 222, true, false, 2, 0, 0, 0, 0, -1, skillID3, -15, 0);
                                    $this.animStep = 0;
                                    break;
                                case 0:
                                    if ((_e = $this.findUnit(-1, -15, 0, skillID3)) == null) {
                                        $this.addEffect($this.attackSprite, MFOActor.posX + 10, MFOActor.posY - 50, 0, 222, true, false, 2, 1, 0, 0, 0, -1, skillID3, -15, 1);
                                        $this.animStep = 1;
                                    }
                                    break;
                                case 1:
                                    _e = $this.findUnit(-1, -15, 1, skillID3);
                                    _e.shownFrame = _e.currentFrame();
                                    if (_e != null && _e.shownFrame == _e.getFrameCount(_e.animation)) {
                                        $this.addEffect($this.attackSprite, MFOActor.posX + 10, MFOActor.posY - 50, 0, 222, true, false, 0, 2, 0, 0, 0, -1, skillID3, -15, 2);
                                        $this.delay = MFOActor.frame;
                                        $this.animStep = 2;
                                    }
                                    break;
                                case 2:
                                    // Stages 2 and 3 wait until more than 10 frames have passed
                                    // since the previous stage, so each begins on the 11th frame
                                    // after it; stage 5 waits 21.
                                    if (MFOActor.frame - $this.delay > 10) {
                                        $this.addEffect($this.attackSprite, MFOActor.posX + 10 + 10, MFOActor.posY - 50, 1, 222, true, false, 0, 3, 0, 0, 0, -1, skillID3, -15, 3);
                                        $this.delay = MFOActor.frame;
                                        $this.animStep = 3;
                                    }
                                    break;
                                case 3:
                                    if (MFOActor.frame - $this.delay > 10) {
                                        // Stages 2 and 3 are marked before stage 4 is added.
                                        $this.markEffect(-15, 2, -1, skillID3);
                                        $this.markEffect(-15, 3, -1, skillID3);
                                        $this.addEffect($this.attackSprite, MFOActor.posX + 10, MFOActor.posY - 50, 1, 222, true, false, 2, 4, 0, 0, 0, -1, skillID3, -15, 4);
                                        $this.delay = MFOActor.frame;
                                        $this.animStep = 4;
                                    }
                                    break;
                                case 4:
                                    if ((_e = $this.findUnit(-1, -15, 4, skillID3)) == null) {
                                        $this.addEffect($this.attackSprite, MFOActor.posX + 10, MFOActor.posY - 50, 0, 222, true, false, 0, 2, 0, 0, 0, -1, skillID3, -15, 2);
                                        $this.addEffect($this.attackSprite, MFOActor.posX + 10, MFOActor.posY - 50, MFOActor.posX + 10, 223, true, false, 0, 6, MFOActor.posX + 10, MFOActor.posY - 50, 0, -1, skillID3, -21, 6);
                                        $this.delay = MFOActor.frame;
                                        $this.animStep = 5;
                                    }
                                    break;
                                case 5:
                                    if (MFOActor.frame - $this.delay > 20) {
                                        $this.markEffect(-21, 6, -1, skillID3);
                                        $this.markEffect(-15, 2, -1, skillID3);
                                        $this.addEffect($this.attackSprite, MFOActor.posX + 10, MFOActor.posY - 50, 1, 222, true, false, 2, 5, 0, 0, 0, -1, skillID3, -15, 5);
                                        $this.animStep = 6;
                                    }
                                    break;
                                case 6:
                                    if ((_e = $this.findUnit(-1, -15, 5, skillID3)) == null) {
                                        $this.markEffect(-20, 0, -1, skillID3);
                                        $this.addEffect($this.attackSprite, 0, 0, 0, 221, true, false, 2, 5, screenWidth, screenHeight, 0, -1, skillID3, -20, 0);
                                        $this.addEffect($this.attackSprite, MFOActor.posX + 10, MFOActor.posY - 50, 0, 222, true, false, 2, 8, 0, 0, 0, -1, skillID3, -15, 8);
                                        $this.animStep = 7;
                                    }
                                    break;
                                case 7:
                                    if ((_e = $this.findUnit(-1, -15, 8, skillID3)) == null) {
                                        $this.markEffect(-20, 0, -1, skillID3);
                                        MFOActor.hasShield = true;

                                        // Damage is dealt only once the final stage-8 effect has
                                        // gone, and only to targets flagged dirty.
                                        for (int i = 0; i < targetList.size(); ++i) {
                                            Actor targetActor;
                                            if ((targetActor = (Actor) targetList.get(i)).dirty) {
                                                if (MFOActor.hidden) {
                                                    $this.applyHit(MFOActor, targetActor, true, true);
                                                } else {
                                                    $this.attackTarget(MFOActor, targetActor, true);
                                                }

                                                // In this skill the target's stamina is counted, not
                                                // the caster's.
                                                ++targetActor.stamina;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (MFOActor.hasShield) {
                            // animStep is left at 0 after the turn ends, but the next cast sets it
                            // to -1 again on frame 4.
                            $this.animStep = 0;
                            $this.endTurn(MFOActor);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 5:
                this.updateGroupAction(this.enemyList, unit);
                break;
            case 6:
                this.updateSpecialAction(unit);
                break;
            case 7:
                this.updateFinishAction(unit);
                break;
            default:
                break;
        }
    }

    /**
     * Only autoPlayOn is stored; the slot arguments have no effect here. battleOver is set to
     * true.
     */
    private static void reset(int slotA, int slotB, int slotC, boolean autoPlayOn) {
        battleTicks = 0;
        battleOver = true;
        frameCounter = 0;
        autoPlay2 = autoPlayOn;
    }

    private void refreshActor(Actor actor, int mode, boolean flag, boolean flag2) {
        actor.frame = 0;
        spawnDamageText(actor, flag, mode, 0);
        spawnHitEffect(actor, flag2);
        actor.setDirection(6);
    }

    // ---------------------------------------------------------------------
    // 业务交互接口 (对外 API)
    // ---------------------------------------------------------------------

    public final void selectUnit(int fromId, int toId, int slot, int flagA, int flagB, int mode) {
        if (dream.Game.isSuspended()) {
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
                // hidden actors belong to heroes and the rest to enemyList; this decides which
                // side's selection the target index updates.
                if (effectActor.hidden) {
                    this.isPlayerTurn = true;
                    heroes.selectedIndex = heroes.indexOf(effectActor);
                } else {
                    this.isPlayerTurn = false;
                    enemyList.selectedIndex = enemyList.indexOf(effectActor);
                }
                selectedActor = effectActor;
                effectActor.frame = 0;
            }
            // 设置目标
            if (effectActor.battler.id == toId) {
                if (effectActor.hidden) {
                    heroes.selectedIndex = heroes.indexOf(effectActor);

                } else {
                    enemyList.selectedIndex = enemyList.indexOf(effectActor);
                }

                effectActor.frame = 0;

                // Only the value 1 sets these flags; any other value clears them.
                if (flagA == 1) {
                    effectActor.paused = true;
                } else {
                    effectActor.paused = false;
                }

                if (flagB == 1) {
                    effectActor.finished = true;
                } else {
                    effectActor.finished = false;
                }

                effectActor.rank = mode;
            }
        }

        // When fromId matches no unrendered actor, the target flags above stay set but no action
        // is queued.
        if (selectedActor == null) {
            return;
        }

        this.autoPlay = true;
        int skillID;
        int[] decodedSkill;
        // A slot of -1 means a plain attack. mana 1 sends the actor to performBasicAttack in
        // handleEvent, and only the selected unit on the opposing list stays dirty.
        if (slot == -1) {
            if (this.isPlayerTurn) {
                for(i = 0; i < enemyList.size(); ++i) {
                    if (i == enemyList.selectedIndex) {
                        ((BattleUnit)enemyList.get(i)).dirty = true;
                        ((BattleUnit)enemyList.get(i)).rank = mode;
                    } else {
                        ((BattleUnit)enemyList.get(i)).dirty = false;
                    }
                }
            } else {
                for(i = 0; i < heroes.size(); ++i) {
                    if (i == heroes.selectedIndex) {
                        ((Hero)heroes.get(i)).dirty = true;
                        ((Hero)heroes.get(i)).rank = mode;
                    } else {
                        ((Hero)heroes.get(i)).dirty = false;
                    }
                }
            }
            selectedActor.mana = 1;
            selectedActor.luck = 1;
        } else {
            skillID = 0;
            if (selectedActor.battler.skills.size() > 0) {
                // An out-of-range slot is clamped to the last skill. With no skills, skillID stays
                // 0.
                if (slot >= selectedActor.battler.skills.size()) {
                    slot = selectedActor.battler.skills.size() - 1;
                }

                decodedSkill = (int[])((int[])selectedActor.battler.skills.get(slot));
                skillID = decodedSkill[0];
            }

            this.applySkill(selectedActor, skillID);
            // A counter of 1 targets only the selected opposing unit. A larger counter re-ranks
            // the whole opposing list but leaves its dirty flags unchanged.
            if (selectedActor.counter == 1) {
                if (this.isPlayerTurn) {
                    for(i = 0; i < enemyList.size(); ++i) {
                        if (i == enemyList.selectedIndex) {
                            ((BattleUnit)enemyList.get(i)).dirty = true;
                            ((BattleUnit)enemyList.get(i)).rank = mode;
                        } else {
                            ((BattleUnit)enemyList.get(i)).dirty = false;
                        }
                    }
                } else {
                    for(i = 0; i < heroes.size(); ++i) {
                        if (i == heroes.selectedIndex) {
                            ((Hero)heroes.get(i)).dirty = true;
                            ((Hero)heroes.get(i)).rank = mode;
                        } else {
                            ((Hero)heroes.get(i)).dirty = false;
                        }
                    }
                }
            } else if (selectedActor.counter > 1) {
                if (this.isPlayerTurn) {
                    for(i = 0; i < enemyList.size(); ++i) {
                        ((BattleUnit)enemyList.get(i)).rank = mode;
                    }
                } else {
                    for(i = 0; i < heroes.size(); ++i) {
                        ((Hero)heroes.get(i)).rank = mode;
                    }
                }
            }

            selectedActor.blocked = false;
            selectedActor.frame = 0;
        }

        selectedActor.blocked = false;
        selectedActor.frame = 0;
        // autoCounter records the last request: 1 for selectUnit or focusUnit, 2 for
        // startUnitAction, 3 for the menu calls. Each isX query returns false until other code
        // changes it.
        this.autoCounter = 1;
        this.turnCount = 2;
        this.actionMode = 3;
        actionMenu.reset();
    }

    /**
     * Reports false while the game is suspended, the same condition under which selectUnit returns
     * at once.
     */
    public final boolean isBusy() {
        if (dream.Game.isSuspended()) {
            return false;
        } else {
            return this.autoCounter != 1;
        }
    }

    /**
     * Unlike the other lookups, this one does not skip rendered actors. Only the first matching
     * actor is used.
     */
    public final void startUnitAction(int unitId, int mode, int flag) {
        this.autoPlay = true;

        for(int i = 0; i < effects.size(); ++i) {
            Actor actor = (Actor)effects.get(i);
            if (actor.battler.id == unitId) {
                actor.frame = 0;
                actor.rank = mode;
                spawnDamageText(actor, !actor.hidden, mode, 0);
                actor.setDirection(6);
                if (flag != 0) {
                    actor.selected = true;
                    drawStatusIcon(flag, actor);
                }

                // autoCounter changes only when a matching actor is found; otherwise isSelecting
                // keeps its old result.
                this.autoCounter = 2;
                actor.frame = 0;
                return;
            }
        }

    }

    public final boolean isSelecting() {
        if (dream.Game.isSuspended()) {
            return false;
        }
        return this.autoCounter != 2;
    }

    public final void focusUnit(int fromId, int toId, int flag) {
        Actor selectedActor = null;

        int i;
        Actor actor;
        for(i = 0; i < effects.size(); ++i) {
            actor = (Actor)effects.get(i);
            if (actor.rendered) {
                continue;
            }

            if (actor.battler.id == fromId) {
                // A second unrendered actor with fromId aborts the call. Any dirty flags already
                // set during the scan stay set.
                if (selectedActor != null) {
                    return;
                }

                selectedActor = actor;
                if (actor.hidden) {
                    this.isPlayerTurn = true;
                    heroes.selectedIndex = heroes.indexOf(actor);
                } else {
                    this.isPlayerTurn = false;
                    enemyList.selectedIndex = enemyList.indexOf(actor);
                }
            }

            // Every matching target is flagged, and flags are never cleared here.
            if (actor.battler.id == toId) {
                actor.dirty = true;
            }
        }

        if (selectedActor == null) {
            return;
        }

        actionMenu.reset();
        this.useSkill(selectedActor, flag);

        this.fleeing = false;
        selectedActor.direction = 3;
        selectedActor.frame = 0;
        this.autoCounter = 1;
    }

    /**
     * Unlike isBusy, this has no suspension check.
     */
    public final boolean isMoving() {
        return this.autoCounter != 1;
    }

    /**
     * Flips every unrendered actor with this id, not just the first.
     */
    public static void toggleUnitFacing(int unitId) {
        for(int i = 0; i < effects.size(); ++i) {
            Actor actor = (Actor)effects.get(i);
            if (!actor.rendered && actor.battler.id == unitId) {
                actor.inBattle = !actor.inBattle;
            }
        }

    }

    /**
     * Only the first unrendered match is defeated, and only that one triggers the message.
     */
    public final void defeatUnit(int unitId) {
        for(int i = 0; i < effects.size(); ++i) {
            Actor actor = (Actor)effects.get(i);
            if (!actor.rendered && actor.battler.id == unitId) {
                actor.battler.hp = 0;
                actionMenu.reset();
                this.addText(true, actor.battler.name + " 倒下了", 16777215, 16777215);
                return;
            }
        }

    }

    /**
     * An id with no unrendered actor counts as ready; a found actor is ready only when hitTimer is
     * 8.
     */
    public static boolean isUnitReady(int unitId) {
        for(int i = 0; i < effects.size(); ++i) {
            Actor actor = (Actor)effects.get(i);
            if (!actor.rendered && actor.battler.id == unitId) {
                if (actor.hitTimer == 8) {
                    return true;
                }

                return false;
            }
        }

        return true;
    }

    public final void openMenu(int flag, int unitId, int slot) {
        // A slot outside 0..4 leaves all state unchanged.
        if (slot >= 0 && slot <= 4) {
            for(int i = 0; i < heroes.size(); ++i) {
                Hero hero = (Hero)heroes.get(i);
                if (hero.battler.id == unitId) {
                    heroes.selectedIndex = heroes.indexOf(hero);
                    hero.state = 0;
                    hero.choiceIndex = slot;
                    hero.frame = 0;
                    hero.blocked = false;
                    hero.direction = 0;
                }
            }

            this.autoPlay = true;
            Object png = null;

            int grayLevel = 2;

            // The grayscale image is rebuilt on every call.
            png = new PngResource("/UI/ui_f.png", (byte)1);
            ((PngResource)png).applyGrayscale(grayLevel);
            this.highlightImage = ((PngResource)png).toImage();

            this.actionMode = 0;
            this.autoCounter = 3;
            this.showNumber(flag);
        }

    }

    public final boolean isNotInMenu() {
        return this.autoCounter != 3;
    }

    public final void selectItem(int flag, int unitId, int index) {
        for(int i = 0; i < heroes.size(); ++i) {
            Hero hero = (Hero)heroes.get(i);
            if (hero.profile.id == unitId) {
                // With an empty skill list the index clamps to -1.
                if (index >= hero.profile.skills.size()) {
                    index = hero.profile.skills.size() - 1;
                }

                heroes.selectedIndex = heroes.indexOf(hero);
                hero.choiceIndex = index;
                hero.frame = 0;
                hero.blocked = false;
                hero.direction = 0;
                hero.profile.skills.selectedIndex = 0;
            }
        }

        this.autoPlay = true;
        this.actionMode = 6;
        this.autoCounter = 3;
        this.showNumber(flag);
        // If no hero matches unitId, the window opens for whichever hero was already selected.
        this.resetWindow(((Hero)heroes.get(heroes.selectedIndex)).profile.skills, 5);
    }

    public final boolean isNotSelectingItem() {
        return this.autoCounter != 3;
    }

    public final void selectSkill(int flag, int unitId, int skillId) {
        int i;
        int[] skill;
        for(i = 0; i < heroes.size(); ++i) {
            Hero hero = (Hero)heroes.get(i);
            if (hero.profile.id == unitId) {
                hero.choiceIndex = -1;

                // No break here, so the last item whose id matches wins.
                for(int j = 0; j < dream.Game.items.size(); ++j) {
                    skill = (int[])((int[])dream.Game.items.get(j));
                    if (skill[0] == skillId) {
                        hero.choiceIndex = j;
                    }
                }

                // An unknown skill id returns before any mode or counter is changed.
                if (hero.choiceIndex == -1) {
                    return;
                }

                heroes.selectedIndex = heroes.indexOf(hero);
                hero.frame = 0;
                hero.blocked = false;
                hero.direction = 0;
                dream.Game.items.selectedIndex = 0;
                break;
            }
        }

        // These run even when no hero matches unitId.
        this.autoPlay = true;
        this.actionMode = 4;
        this.autoCounter = 3;
        this.showNumber(flag);
        this.resetWindow(dream.Game.items, 5);
    }

    public final boolean isBattleEnded() {
        return this.autoCounter != 3;
    }

    public final void executeCommand(int flag, int targetId) {
        limitActiveUnits(1);
        int i = 0;

        // Acts on the hero already chosen by an earlier call, so heroes.selectedIndex must be
        // valid.
        Hero hero = (Hero)heroes.get(heroes.selectedIndex);
        this.autoPlay = true;
        // -1 targets every enemy and -2 every hero, with counter set to the list size. Any other
        // value targets a single actor, placed by side.
        if (targetId == -1) {
            this.highlightTargets(enemyList.size(), enemyList);
            hero.counter = enemyList.size();
            this.actionMode = 1;
            enemyList.selectedIndex = 0;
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
                        enemyList.selectedIndex = 0;
                        hero.counter = 1;
                        hero.choiceIndex = enemyList.indexOf(actor);
                        this.highlightTargets(hero.counter, enemyList);
                    }
                    break;
                }

                ++i;
            }
        }

        // If targetId matches nothing, actionMode and counter keep their old values but the menu
        // wait still starts.
        this.autoCounter = 3;
        this.showNumber(flag);
    }

    public final boolean isInputAllowed() {
        return this.autoCounter != 3;
    }

}
