package unnamed;

import dream.Game;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {

    private static int screenWidth = 176;
    private static int screenHeight = 220;
    public boolean autoPlay = false;
    public boolean paused = false;
    /**
     * Reads Game.lineImage while the object is built, so that image must be loaded first.
     */
    private int lineHeight = Game.lineImage.getHeight() + 4;

    public static boolean inBattle = false;
    public static boolean paused2 = false;
    public static boolean soundOn = false;
    public int turnCount;
    private boolean active = false;
    public GameContext background;
    private int autoCounter = 0;
    private CommandList heroes;
    private CommandList enemyList;
    private static CommandList effects;
    public static CommandList actionMenu;

    private Image backgroundImage2;

    public static Image background2;
    /**
     * Each row is x, y, width, height of a 15x15 cell, with the cells laid side by side across one
     * strip.
     */
    private static short[][] frameRects = {{60, 0, 15, 15}, {0, 0, 15, 15}, {45, 0, 15, 15}, {30, 0, 15, 15}, {15, 0, 15, 15}};

    public static Image cursorImage;
    private int panelWidth = 176;
    private int cellHeight = 30;
    private int baseY = cellHeight + panelHeight;
    private CommandList actorList;
    private GameContext attackSprite;
    private Enemy aiData;
    private short[] bossIcon;
    private String battleTitle;
    private String bossTitle;
    private Game game;
    /**
     * 5 is also the value endTurn restores.
     */
    private int actionMode = 5;
    private CommandList hitBoxList;

    private Sprite effectPlayer;
    private int frameCount;
    private int cursorX;

    private int bossEventState;
    private int delay;

    private static boolean battleOver;
    private static boolean autoPlay2;
    public static int battleTicks;
    public static int comboCount;
    private boolean isPlayerTurn;

    /**
     * out is x, y, dx, dy, a fifth value and, for case 4 only, two more slots, so it needs 7
     * elements there. Any other bossCase leaves out untouched.
     */
    private static void setSpawnParams(GameContext spawn, int monsterId, int bossCase, int[] out, int x, int y, int width, int height) {
        switch (bossCase) {
            case 0:
                out[0] = Util.randomBetween(x, x + width);
                out[1] = Util.randomBetween(y, y + height);
                out[2] = 0;
                out[3] = 0 - Util.randomBetween(1, 4);
                out[4] = Util.randomBetween(0, spawn.getRange(monsterId));
                break;
            case 1:
                out[0] = x + width / 2;
                out[1] = y + height / 2;
                // Retries until the velocity is non-zero, so every particle in this case moves
                // away from the centre.
                do {
                    out[2] = Util.randomBetween(-5, 5);
                    out[3] = Util.randomBetween(-5, 5);
                } while (out[2] == 0 && out[3] == 0);
                out[4] = Util.randomBetween(0, spawn.getRange(monsterId) / 2);
                break;
            case 2:
                out[0] = Util.randomBetween(x, x + width);
                out[1] = Util.randomBetween(y, y + height);
                out[2] = 2;
                out[3] = 2;
                out[4] = 0;
                break;
            case 3:
                out[0] = x + width / 2;
                out[1] = y + height / 2;
                do {
                    out[2] = Util.randomBetween(-15, 15);
                    out[3] = Util.randomBetween(-15, 15);
                } while (out[2] == 0 && out[3] == 0);
                out[4] = Util.randomBetween(0, spawn.getRange(monsterId) / 2);
                break;
            case 4:
                // The point is drawn from a box centred on x,y rather than starting at it. dx,dy
                // keep a copy of that start point.
                out[0] = Util.randomBetween(x - width / 2, x + width / 2);
                out[1] = Util.randomBetween(y - height / 2, y + height / 2);
                out[2] = out[0];
                out[3] = out[1];
                out[4] = Util.randomBetween(0, 1);
                out[5] = 0;
                out[6] = 5;
                break;
            default:
                break;
        }
    }

    private void clearTargets() {
        this.effectPlayer = null;
        this.hitBoxList = null;
    }

    /**
     * Phases n and n+3 share an offset so a promoted effect keeps its lane. Phase 3 gives x+15,
     * y+5; phase 2 gives x+5, y-5; phase 1 gives x+0, y-10.
     */
    private static int getOffset(int effectPhase, boolean xAxis) {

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
        // t is divided after multiplying. For start 10 and end 30, t=1 gives 20, t=2 gives 30 and
        // t=3 gives 40.
        return start + (end - start) * t / 2;
    }

    //-------------------------------------- SKILL: ATTACK PHASE --------------------------------------
    private void updateAttackPhase(Actor unit) {

        int j;

        unit.frame++;

        CommandList list;
        if (unit.hidden) {
            list = this.enemyList;
        } else {
            list = this.heroes;
        }
        // The target list must be non-empty, with cursor inside it.
        Actor target = (Actor) list.get(list.cursor);

        // ---- SKILL SETUP FRAME ----
        if (unit.frame == 1) {
            unit.setMode((byte) 0);
            unit.setSequence(0, (byte) 0);
            // With ally false the unit stands at x=44 (176/4) and one pixel above the target's
            // row.
            setPosition(unit, 0, target.defense - 1, false);
            drawUnitStatus(unit);
            loadSprite(false, unit);
            unit.setMode((byte) 1);
            // set attack direction
            unit.setDirection(4);
        } // end frame 1 setup

        // ---- START EFFECTS FRAME ----
        if (unit.frame == 4) {
            unit.hasTarget = false;
            unit.hasShield = false;
            target.hasShield = false;
            target.hasTarget = false;

            if (!autoPlay && unit.hidden) {
                unit.rangeX = calculateDamage(unit.maxMana, unit.turnCount);
                unit.rangeY = unit.rangeX;
                awardExp((Hero) unit);
            }

            // clear marked targets
            resetList(this.enemyList);
            resetList(heroes);

            this.frameCount = 0;
        } // end attack setup effects

        if (unit.frame >= 4) {
            // ------ ATTACK ANIMATION ------
            Effect attack, effect2;

            // Case 0 runs once and spawns the three shots, phases 1 to 3. Case 1 then steps them
            // on every later frame.
            switch (this.frameCount) {
                case 0:
                    this.addEffect(this.attackSprite, unit.attackPower + getOffset(1, true),
                            unit.defense - unit.getHeight(unit.moveTimer) + getOffset(1, false),
                            unit.attackPower, unit.defense + 1, true, false, 1, 0, 0, 0, 0, 0, unit.maxMana, -13, 1);
                    this.addEffect(this.attackSprite, unit.attackPower - getOffset(2, true),
                            unit.defense - unit.getHeight(unit.moveTimer) - getOffset(1, false),
                            unit.attackPower, unit.defense + 1, true, false, 1, 0, 0, 0, 0, 0, unit.maxMana, -13, 2);
                    this.addEffect(this.attackSprite, unit.attackPower + getOffset(3, true),
                            unit.defense - unit.getHeight(unit.moveTimer) + getOffset(3, false),
                            unit.attackPower, unit.defense + 1, true, false, 1, 0, 0, 0, 0, 0, unit.maxMana, -13, 3);
                    this.frameCount = 1;
                    break;
                case 1:
                    for (int i = 0; i < this.actorList.size(); i++) {
                        attack = (Effect) this.actorList.get(i);
                        // A -13 effect in phase 4 to 6 has hit. It spawns its -19 follow-up in
                        // phase 7 to 9 and returns at once, so at most one follow-up starts per
                        // frame.
                        if (attack.speedY == 0 && attack.type == -13 && attack.phase >= 4 && attack.phase <= 6) {
                            this.addEffect(this.attackSprite, attack.x, attack.y, attack.width, attack.height, true, false, 1, 1, 0, 0, 0, 0, unit.maxMana, -19, attack.phase + 3);
                            this.buildHitBoxes(this.attackSprite, 1, 2, 20, attack.x - 40, attack.y - 40, 20, 20);
                            this.markEffect(-13, attack.phase, 0, attack.frameCount); // set lock frame on effect
                            target.setDirection(6);
                            return;
                        }
                        if (attack.speedY == 0 && attack.type == -19 && attack.phase >= 7 && attack.phase <= 9) {
                            // Phase 9 comes from the third shot (3, then 6, then 9). Only that one
                            // resolves damage and ends the turn.
                            if (attack.hit && attack.phase == 9) {
                                this.markEffect(-19, attack.phase, 0, attack.frameCount); // set lock frame on effect
                                unit.hasShield = true;
                                if (unit.hidden) {
                                    this.applyHit(unit, target, true, true);
                                } else {
                                    this.attackTarget(unit, target, true);
                                }
                                target.stamina++;
                                this.endTurn(unit);
                                return;
                            }
                            if (attack.hit) {
                                for (j = 0; j < this.actorList.size(); j++) {
                                    effect2 = (Effect) this.actorList.get(j);
                                    // A -19 effect re-arms its source shot: phase 7 loops the -13
                                    // shot in phase 2, and phase 8 loops phase 3.
                                    if (effect2.speedY == 0 && effect2.type == -13 && effect2.phase == attack.phase - 5) {
                                        effect2.looping = true;
                                    }
                                }
                                this.markEffect(-19, attack.phase, 0, attack.frameCount); // set lock frame on effect
                            }
                        }
                        // When shot 3 is near its end and its timer is at most 10, shot 1 starts
                        // travelling with timer 11.
                        if (attack.speedY == 0 && attack.type == -13 && attack.phase == 3 && attack.getFrame() == attack.lastFrameOf(attack.sequenceIndex) - 1 && attack.timer <= 10) {
                            for (j = 0; j < this.actorList.size(); j++) {
                                effect2 = (Effect) this.actorList.get(j);
                                if (effect2.speedY == 0 && effect2.type == -13 && effect2.phase == 1) {
                                    effect2.looping = true;
                                    effect2.timer = 11;
                                }
                            }
                        }
                        if (attack.looping) {
                            effect2 = attack;
                            effect2.repeat++;
                            // repeat 1 puts the effect halfway to the target centre and repeat 2
                            // puts it on the centre. Larger values go past it.
                            effect2.x = lerp(unit.attackPower + getOffset(attack.phase, true), target.attackPower + target.getWidth(target.moveTimer) / 2, effect2.repeat, 2);
                            effect2.y = lerp(unit.defense - unit.getHeight(unit.moveTimer) + getOffset(attack.phase, false), target.defense - 25, effect2.repeat, 2);
                        }

                        boolean intersects = false;

                        Actor target2 = target;
                        Actor shot = attack;

                        // ----- hitbox -----

                        if (Util.rectsOverlap(attack.x, shot.defense,
                                shot.getWidth(shot.moveTimer), shot.getHeight(shot.moveTimer),
                                target2.attackPower - target2.getWidth(target2.moveTimer) / 2,
                                target2.defense - target2.getHeight(target2.moveTimer),
                                target2.getWidth(target2.moveTimer), target2.getHeight(target2.moveTimer))) {
                            intersects = true;

                        } else if (target2.hidden) {
                            if (shot.attackPower >= target2.attackPower - target2.getWidth(target2.moveTimer) / 2) {
                                intersects = true;
                            }
                        } else if (shot.attackPower <= target2.attackPower + target2.getWidth(target2.moveTimer) / 2) {
                            intersects = true;
                        }

                        if (intersects) {
                            // Only phases 1 to 3 advance, and they move up by 3. Each shot is
                            // promoted once, and getOffset gives phase n and n+3 the same offset.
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
        if (unit.hasShield) {
            this.endTurn(unit);
        }
    }

    /**
     * Returns the first effect matching all four keys, or null. Callers pass a target index or -1
     * as the first key and the acting unit's maxMana as the last.
     */
    private Effect findUnit(int param, int priestAttack, int param3, int unitParam) {

        Effect error;

        for (int i = 0; i < this.actorList.size(); i++) {
            error = (Effect) this.actorList.get(i);
            if (error.speedY == param && error.type == priestAttack && error.phase == param3 && error.frameCount == unitParam) {
                return error;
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
        targetList = getUnitList(unit);
        unit.frame++;

        if (unit.frame == 4) {
            showMessage(unit.maxMana);
            loadSprite(false, unit);
            unit.luck = Game.mapData.getLuck(unit.maxMana);
            unit.ammo = -1;
            for (i = 0; i < targetList.size(); i++) {
                atkTarget = (Actor) targetList.get(i);
                atkTarget.stamina = 0;
                atkTarget.ammo = 0;
            }
            resetList(targetList);
            if (unit.hidden) {
                unit.rangeX = calculateDamage(unit.maxMana, unit.turnCount);
                unit.rangeY = unit.rangeX;
                awardExp((Hero) unit);
                unit.setDirection(18);
                unit.setMode((byte) 3);
            }
        } else {
            if (unit.frame > 4) {
                // Frame 5 moves the unit to the first dirty target only.
                if (unit.frame == 5) {
                    i = 0;
                    while (i < targetList.size()) {
                        atkTarget = (Actor) targetList.get(i);
                        if (atkTarget.dirty) {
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
                    unit.setDirection(3);
                    unit.setMode((byte) 1);
                } else {
                    for (i = 0; i < targetList.size(); i++) {
                        atkTarget = (Actor) targetList.get(i);
                        if (atkTarget.dirty) {
                            // Frame 9 fires one effect and applies one hit per dirty target.
                            if (unit.frame == 9) {
                                this.addEffect(this.attackSprite, unit.attackPower + unit.getWidth(unit.moveTimer) / 2 + 2,
                                        unit.defense - unit.getHeight(unit.moveTimer) / 2, unit.attackPower + 1,
                                        atkTarget.defense + 100, true, false, 1, 1, 0, 0, 0, i, unit.maxMana, -13, 1);

                                if (unit.hidden) {
                                    applyHit(unit, atkTarget, true, true);
                                } else {
                                    attackTarget(unit, atkTarget, true);
                                }
                                atkTarget.stamina++;
                            }
                            // The key i matches the index passed to addEffect above, so each
                            // target's effect is found separately.
                            skill = findUnit(i, -13, 1, unit.maxMana);
                            if (skill != null) {
                                if (skill.getFrame() >= skill.lastFrameOf(1)) {
                                    this.markEffect(-13, 1, i, unit.maxMana);
                                    // The turn ends when any one dirty target's effect reaches the
                                    // last frame of sequence 1.
                                    unit.hasShield = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (unit.hasShield) {
            this.endTurn(unit);
        }
    }

    //-------------------------------------- SKILL: DEFEND --------------------------------------
    private void updateDefend(Actor unit) {

        // Returns before the counter advances, so paused time does not count toward the animation
        // frames.
        if (Game.isPaused()) {
            return;
        }

        unit.frame++;

        if (unit.frame == 1) {
            drawUnitStatus(unit);
        }

        if (unit.frame == 4) {
            unit.hasTarget = false;
            unit.hasShield = false;
            loadSprite(false, unit);
            unit.setMode((byte) 1);
            unit.setDirection(4);

            if (!autoPlay && unit.hidden) {
                unit.rangeX = calculateDamage(unit.maxMana, unit.turnCount);
                unit.rangeY = unit.rangeX;
                awardExp((Hero) unit);
            }
            resetList(this.enemyList);
            resetList(heroes);
        }

        if (unit.frame > 4) {
            if (!unit.hasTarget) {
                if (unit.getFrame() >= unit.lastFrameOf(unit.moveTimer)) {
                    unit.setSprite(this.attackSprite);
                    unit.setSequence(0, (byte) 2);
                    unit.hasTarget = true;
                    // Setting frame to 100 means the finish check below first passes two calls
                    // later, at 102.
                    unit.frame = 100;
                }
            }
            if (unit.frame > 101) {
                if (unit.hasTarget) {
                    if (unit.getFrame() >= unit.lastFrameOf(0)) {
                        // A new GameContext is built each time this branch runs.
                        unit.setSprite(new GameContext("/hero/hf_tiger.j10"));
                        // idle animation
                        unit.setSequence(0, (byte) 0);
                        unit.hasShield = true;
                        this.bossEventState = 4;
                        applySkillEffect(unit, unit);
                    }
                }
            }

            // end turn
            if (unit.hasShield) {
                this.endTurn(unit);
            }
        } // end casting
    }

    //-------------------------------------- SUMMON --------------------------------------
    private void spawnEnemy(Actor unit, int idx) {

        unit.frame++;
        // Hidden units stop at 3 heroes and others at 4 enemies. A full side ends the turn without
        // summoning.
        if (unit.hidden) {
            if (this.heroes.size() >= 3) {
                unit.hasShield = true;
            }
        } else if (this.enemyList.size() >= 4) {
            unit.hasShield = true;
        }

        beginPhase(unit, false, 4);

        // ----- SUMMON ENEMY -----
        if (unit.frame > 4) {
            if (unit.frame == 5) {
                addEffect(
                        this.attackSprite,
                        monsterSlots[2][idx << 1] + 5,
                        monsterSlots[2][(idx << 1) + 1] - 10,
                        monsterSlots[2][idx << 1] + 5,
                        monsterSlots[2][(idx << 1) + 1] - 10,
                        true,
                        false, 2, 0, 0, 0, 0, -1, unit.maxMana, 3, 0);
            } else {
                // wait until the summon effect is gone
                Effect spawnEffect;
                // The -1 key matches the -1 passed to addEffect above. The summon waits until that
                // effect is gone.
                if ((spawnEffect = this.findUnit(-1, 3, 0, unit.maxMana)) == null) {
                    // Only battler 3006 refreshes the title data from game. Other ids reuse
                    // whatever these fields already hold.
                    if (unit.battler.id == 3006) {
                        this.battleTitle = game.titleText;
                        this.bossIcon = game.iconData;
                        this.bossTitle = game.bossName;
                    }

                    this.aiData = new Enemy(2100, battleTitle, bossIcon, bossTitle, 2);

                    // create unit directly over the slot position
                    BattleUnit demoticus = new BattleUnit(this.aiData.info.getId(), this.aiData, this);

                    int slotIndex = idx;
                    BattleUnit teleport = demoticus;
                    SpriteRenderer scene = this;

                    teleport.attackPower = scene.monsterSlots[2][slotIndex << 1];
                    teleport.defense = scene.monsterSlots[2][(slotIndex << 1) + 1];
                    // speed and experience copy the slot coordinates just set.
                    teleport.speed = teleport.attackPower;
                    teleport.experience = teleport.defense;

                    demoticus.hidden = false;
                    demoticus.blocked = true;
                    demoticus.direction = 1;
                    demoticus.setDirection(0);
                    demoticus.locked = false;

                    // 3005 inserts at the slot index and 3006 appends. Any other id builds the
                    // unit, adds it nowhere, and still ends the turn.
                    if (unit.battler.id == 3005) {
                        this.enemyList.insert(idx, demoticus);
                        effects.add((Actor) this.enemyList.get(idx));
                    } else if (unit.battler.id == 3006) {
                        this.enemyList.add(demoticus);
                        effects.add(demoticus);
                    }

                    // end active spell
                    unit.hasShield = true;
                }
            }
        }

        // ----- end spell cast and turn -----
        if (unit.hasShield) {
            this.endTurn(unit);
            this.cursorX = 0;
        }

    }

    /**
     * Prepares a unit for a skill and returns the list of its opponents.
     */
    private CommandList beginPhase(Actor unit, boolean ally, int frame) {
        CommandList targetList;
        Actor target;

        // Units with hidden set pick targets from enemyList, others from heroes. The same rule
        // picks the list in updateAttackPhase.
        if (unit.hidden) {
            targetList = this.enemyList;
        } else {
            targetList = this.heroes;
        }

        // frame is the call on which setup runs. The caller must have advanced unit.frame already.
        if (unit.frame == 1) {
            unit.setMode((byte) 0);
            unit.setSequence(0, (byte) 0);
            drawUnitStatus(unit);
        }

        if (unit.frame == frame) {
            unit.hasTarget = false;
            unit.hasShield = false;

            // reset targets for all opponents
            for (int i = 0; i < targetList.size(); i++) {
                target = (Actor) targetList.get(i);
                target.hasShield = false;
                target.hasTarget = false;
            }

            loadSprite(false, unit);
            unit.setMode((byte) 1);
            // set attack direction
            unit.setDirection(4);

            // Units with hidden set are cast to Hero here, so hidden units must be Hero instances.
            if (!autoPlay && unit.hidden) {
                unit.rangeX = calculateDamage(unit.maxMana, unit.turnCount);
                unit.rangeY = unit.rangeX;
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
        Actor addTarget;
        CommandList targetList;
        Effect ef;

        unit.frame++;

        targetList = beginPhase(unit, false, 4);

        if (unit.frame > 4) {
            for (i = 0; i < targetList.size(); i++) {
                addTarget = (Actor) targetList.get(i);
                if (addTarget.dirty) {
                    if (unit.frame == 5) {
                        this.addEffect(
                                this.attackSprite,
                                addTarget.attackPower,
                                addTarget.defense,
                                addTarget.attackPower,
                                addTarget.defense + 1,
                                true,
                                false, 1, 0, 0, 0, 0, i, unit.maxMana, -13, 0);
                    } else {
                        ef = this.findUnit(i, -13, 0, unit.maxMana);
                        if (ef != null) {
                            // Reacts once the effect reaches its second-to-last frame. The
                            // lastFrame check stops the reaction repeating while the frame number
                            // stays the same.
                            if (ef.getFrame() >= (ef.lastFrameOf(ef.sequenceIndex) - 1)) {
                                if (ef.lastFrame != ef.getFrame()) {
                                    // -- mark lock frame --
                                    ef.lastFrame = ef.getFrame();
                                    // Jumping to 100 keeps the frame-5 and frame-4 branches from
                                    // running again. The hit lands once frame passes 105, six
                                    // calls later.
                                    unit.frame = 100;
                                    addTarget.setDirection(6);
                                    if (!addTarget.hidden) {
                                        this.updateMonster((BattleUnit) addTarget, -8);
                                    } else {
                                        this.updateHero((Hero) addTarget, 6);
                                    }
                                }
                            }
                        }
                        // Every dirty target is hit in the same call, and each one adds to its
                        // stamina.
                        if (unit.frame > 105) {
                            this.markEffect(-13, 0, i, unit.maxMana); // set lock frame on effect
                            // end skill
                            if (unit.hidden) {
                                applyHit(unit, addTarget, true, true);
                            } else {
                                attackTarget(unit, addTarget, true);
                            }
                            addTarget.stamina++;
                            unit.hasShield = true;

                        }
                    }
                }

            }
        }

        // ----- end spell cast and turn -----
        if (unit.hasShield) {
            this.endTurn(unit);
        }

    }

    //------------------------------------ CHANGE TURN --------------------------------------
    private void endTurn(Actor unit) {

        // These statics are shared by all instances, so ending any turn resets them for every
        // renderer.
        this.autoPlay2 = false;
        this.battleOver = false;
        this.comboCount = 0;
        battleTicks = 0;

        unit.ammo = -1;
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
        unit.hasShield = false;
        unit.setDirection(0);
        unit.setMode((byte) 0);
        unit.direction = 1;
        unit.frame = 0;
        unit.waiting = false;
        // maxMana served as the key for this unit's effects, and it goes back to 0 after the turn.
        unit.maxMana = 0;

        this.actionMode = 5;
        this.tickCounter(unit);

        // -- reset auto --
        if (this.autoPlay) {
            this.autoCounter = 0;
        }
        this.actionMenu.clear();
    }

    /**
     * dirty is not touched, so target marks survive. Only stamina, ammo, waiting and hasTarget
     * reset.
     */
    private static void resetList(CommandList quit) {

        for (int i = 0; i < quit.size(); i++) {
            ((Actor) quit.get(i)).stamina = 0;
            ((Actor) quit.get(i)).ammo = -1;
            ((Actor) quit.get(i)).waiting = false;
            ((Actor) quit.get(i)).hasTarget = false;
        }
        // Clears the shared static flag on every call.
        autoPlay2 = false;
    }


    /**
     * Updates the experience earned against the marked enemies.
     *
     * @param unit the hero receiving the experience
     */
    private void awardExp(Hero unit) {

        int expTotal = 0;
        int[] reward = null;
        CommandList rewardList = Game.mapData.getRewardTable(unit.maxMana, unit.turnCount);
        if (rewardList != null) {
            reward = (int[]) rewardList.get(0);
        }
        // Only dirty enemies count, and job types other than 2, 3, 4 and 6 earn 0.
        for (int i = 0; i < this.enemyList.size(); i++) {
            BattleUnit enemy = (BattleUnit) this.enemyList.get(i);
            if (enemy.dirty) {
                if (unit.jobType == 2) {
                    expTotal = expTotal + percentOf(unit.getSpeed() - enemy.getDefense(), reward[2]) / 10;
                } else if (unit.jobType == 3 || unit.jobType == 4 || unit.jobType == 6) {
                    // The whole running total is divided by 1000 on each enemy. For example,
                    // health 100, defense 10, rate 20 and reward 50 give (0 + (100 - 8) * 50) /
                    // 1000 = 4.
                    expTotal = (expTotal + (unit.getMaxHealth() - (enemy.getDefense() * 100 - (enemy.getDefense()
                            * Game.mapData.getRate(unit.maxMana))) / 100) * reward[2]) / 1000;
                }
            }
        }
        // The amount is stored against the party menu's selected index.
        unit.party.setExp(unit.party.menu.selectedIndex, expTotal);
    }

    private static void setPosition(Actor unit, int atkX, int atkY, boolean ally) {

        // The shift is a quarter screen: (-1 * 176) / 4 = -44 for allies and +44 otherwise.
        unit.attackPower = atkX + (ally ? -1 : 1) * screenWidth / 4;
        unit.defense = atkY;
    }

    /**
     * Places the unit relative to the target's row.
     */
    private void alignToTarget(Actor unit, Actor addTarget) {

        if (Game.isPaused()) {
            return;
        }

        // Starting from the screen centre 88, this gives 44 when the target is hidden and 132
        // otherwise.
        setPosition(unit, screenWidth / 2, addTarget.defense, addTarget.hidden);

    }
}
