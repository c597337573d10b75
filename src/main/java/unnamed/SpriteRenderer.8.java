package unnamed;
import dream.Game;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    public boolean autoPlay = false;
    public boolean paused = false;
    private ScriptTable battleMap;
    public static boolean inBattle = false;
    public static boolean paused2 = false;
    public static boolean soundOn = false;
    public int turnCount;
    private boolean playerTurn = true;
    private boolean hasBonusSkill;
    private boolean active;
    public ResourceFile background;
    private int autoCounter;
    private ObjectList heroes;
    private ObjectList enemyList;
    private static ObjectList effects;
    public static ObjectList actionMenu;
    private static ObjectList altQueue;
    private Image backgroundImage2;
    public static Image background2;
    private static short[][] frameRects = {{60, 0, 15, 15}, {0, 0, 15, 15}, {45, 0, 15, 15}, {30, 0, 15, 15}, {15, 0, 15, 15}};
    public static Image cursorImage;
    private int panelHeight = 125;
    private int remaining = 0;
    private int cellWidth = 30;
    private int cellHeight = 30;
    /**
     * This is fixed at field initialisation as 30 + 125 = 155. Later changes to cellHeight or
     * panelHeight do not update it.
     */
    private int threshold = cellHeight + panelHeight;
    private int barLeft = 65;
    private ObjectList actorList;
    private ResourceFile attackSprite;
    private ResourceFile effectSprite;
    private ResourceFile bleedEffect;
    private Enemy aiData;
    public static long frameCounter;
    private int actionMode = 5;
    private boolean visible = true;
    private boolean fleeing;
    public static int heightOffset = 35;
    private int frameCount;
    private int cursorX;
    private int bossEventState;
    private int lastHitTick;
    private int animStep;
    private int delay;
    private static boolean battleOver;
    private static boolean autoPlay2;
    private boolean toggled;

    private void updateMeleeAttack(Actor actor) {
        Object units = null;
        // While paused the melee update returns before frame++, so the animation holds. The ranged
        // and skill-cast updates have no such check.
        if (Game.isPaused()) {
            return;
        }
        // This is the frame at which the melee turn may end: 39 by default, 35 for skill 9.
        int endFrame = 39;
        if (actor.maxMana == 9) {
            endFrame = 35;
        }
        actor.frame++;
        ObjectList targets;
        if (actor.isPlayerTurn) {
            targets = enemyList;
        } else {
            targets = heroes;
        }
        // frame was already incremented, so this setup runs on the first update after frame was 0.
        if (actor.frame == 1) {
            actor.setMode((byte) 0);
            actor.changeSequence(0, (byte) 0);
            if (Game.skillData.getTargetType(actor.maxMana) == 1) {
                for (int i = 0; i < targets.size(); i++) {
                    Actor target;
                    if ((target = (Actor) targets.get(i)).dirty) {
                        alignToTarget(actor, target);
                        break;
                    }
                }
            } else {
                // Target types other than 1 cast from the middle of the field. With the initial
                // values that is x = 176 / 2 = 88 and y = (30 + 155) / 2 = 92.
                setPosition(actor, screenWidth / 2, (cellHeight + threshold) / 2, false);
            }
        }
        drawUnitStatus(actor);
        int i2;
        // Frame 4 clears the hit flags on the caster and every target before the attack phase
        // begins. Later frames take the else branch, so frame 4 itself spawns nothing.
        if (actor.frame == 4) {
            actor.hasTarget = false;
            actor.hasShield = false;
            for (i2 = 0; i2 < targets.size(); i2++) {
                Actor target;
                (target = (Actor) targets.get(i2)).hasShield = false;
                target.hasTarget = false;
            }
            loadSprite(false, actor);
            actor.setMode((byte) 1);
            actor.setDirection(4);
            if (!autoPlay && actor.isPlayerTurn) {
                // Damage is computed only for a player-side actor outside autoPlay. Otherwise
                // damageValue keeps its previous value. The cast to Hero relies on isPlayerTurn
                // actors being Hero.
                actor.damageValue = calculateDamage(actor.maxMana, actor.turnCount);
                actor.rangeY = actor.damageValue;
                awardExp((Hero) actor);
            }
            resetList(enemyList);
            resetList(heroes);
            if (actor.maxMana == 6) {
                return;
            }
        } else if (actor.frame >= 4) {
            // hasTarget is set, and the frame remembered, once the actor's own animation has a
            // duration entry whose field 1 equals 1. target is the actor itself here.
            if (!actor.hasTarget) {
                Actor target;
                boolean found;
                target = actor;
                label113:
                {
                    if (actor.getCurrentDuration() > 0) {
                        for (i2 = 0; i2 < target.getCurrentDuration(); i2++) {
                            if (target.getDuration(i2, (byte) 1) == 1) {
                                found = true;
                                break label113;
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
            if (actor.hasTarget && ((actor.frame % 3 == 0 ? 1 : 0) & (!actor.hasShield ? 1 : 0)) != 0 && actor.stamina < actor.luck) {
                for (int i = 0; i < targets.size(); i++) {
                    Actor target;
                    if ((target = (Actor) targets.get(i)).dirty) {
                        boolean hit = false;
                        // x is derived from posY and y from posX, and they are passed to addEffect
                        // in the order y, x.
                        int x = actor.posY - actor.getDelay(0) / 2;
                        int y;
                        if (actor.isPlayerTurn) {
                            y = actor.posX - actor.getWidth(0) / 4;
                        } else {
                            y = actor.posX + actor.getWidth(0) / 4;
                        }
                        // Skill 14 launches 10 higher and passes the hit flag as true.
                        if (actor.maxMana == 14) {
                            x -= 10;
                        }
                        if (actor.maxMana == 14) {
                            hit = true;
                        }
                        ResourceFile sprite = attackSprite;
                        int fromX = actor.posX;
                        int fromY = target.posY + 1;
                        // The step sign depends on the side: -24 for the player's side, +24 for
                        // the enemy side.
                        int dx = 24 * (actor.isPlayerTurn ? -1 : 1);
                        int dy = 24 * (actor.isPlayerTurn ? -1 : 1);
                        int targetX = target.posX;
                        // The aim point is half the target's height above its feet, raised a
                        // further heightOffset (35) when the target is hovered.
                        int targetY = target.posY - (target.hovered ? heightOffset : 0) - target.getDelay(0) / 2;
                        int dist;
                        // The slope is (targetY - x) * dy / dist, scaled by 100 before dividing
                        // and then divided by 100 again, with integer truncation at each step. For
                        // example, 30 * -24 * 100 = -72000, divided by a dist of -60 gives 1200,
                        // then 12. A dist of 0 yields 0 so there is no division by zero.
                        addEffect(sprite, y, x, fromX, fromY, true, hit, 0, 0, dx, (dist = targetX - y) == 0 ? 0 : (targetY - x) * dy * 100 / dist / 100, 0, targets.indexOf(target), actor.maxMana, -13, 0);
                    }
                }
                // stamina counts volleys, not hits.
                actor.stamina++;
            }
            int i;
            for (i = 0; i < actorList.size(); i++) {
                Effect effect;
                if ((effect = (Effect) actorList.get(i)).frameCount == actor.maxMana) {
                    effect.frame++;
                    if (effect.offsetY != 0) {
                        effect.offsetY += effect.offsetStep;
                    }
                    // An effect is finished when it reaches its last frame, passes more than its
                    // own width left of 0, or passes screenWidth plus twice its width. Finishing
                    // sets hitTimer 11 and flags the caster.
                    if (effect.isLastFrame() || effect.posX < -effect.getWidth(effect.getSequence()) || effect.posX > screenWidth + 2 * effect.getWidth(effect.getSequence())) {
                        int hitTimerValue = 11;
                        effect.hitTimer = hitTimerValue;
                        actor.hasShield = true;
                    }
                    if (!battleOver && !actor.hasShield && effect.getCurrentDuration() > 0 && !battleOver && actor.maxMana == 17) {
                        reset(0, 1, 6, true);
                    }
                }
            }
            for (i = 0; i < targets.size(); i++) {
                Actor target;
                if ((target = (Actor) targets.get(i)).dirty) {
                    i2 = 0;
                    while (true) {
                        if (i2 >= actorList.size()) {
                            break;
                        }
                        Effect effect;
                        // Effects are matched to the target by comparing speedY with the target's
                        // index in targets.
                        if ((effect = (Effect) actorList.get(i2)).kind == -13 && effect.speedY == i) {
                            if (effect.getCurrentDuration() > 0) {
                                for (int i3 = 0; i3 < effect.getCurrentDuration(); i3++) {
                                    // autoPlay2 makes this reset call fire only once while the
                                    // flag stays set.
                                    if (effect.getDuration(i3, (byte) 1) == 0 && (effect.frameCount == 6 || actor.maxMana == 21) && !battleOver && !autoPlay2) {
                                        reset(0, 1, 12, true);
                                        autoPlay2 = true;
                                    }
                                }
                            }
                            if (isTargetable(effect, target)) {
                                // Skill 14 with stopOnHit spawns an impact at the target and
                                // returns at once. Other targets and the end-of-turn checks are
                                // skipped for this frame.
                                if (effect.frameCount == 14 && effect.stopOnHit) {
                                    addEffect(attackSprite, target.posX, target.posY + 1 - (target.hovered ? heightOffset : 0) - target.getDelay(target.getSequence()) / 2, target.posX, target.posY + 1, true, false, 2, 1, 0, 0, 0, targets.indexOf(target), actor.maxMana, -13, 0);
                                    spawnHitEffect(target, false);
                                    return;
                                }
                                // Each target takes at most luck hits from this attack.
                                // target.stamina counts them, and hasShield is set once the count
                                // equals luck.
                                if (target.stamina < actor.luck) {
                                    Actor hitTarget = target;
                                    Effect source = effect;
                                    SpriteRenderer self = this;
                                    // The bleed effect starts at the projectile's position, one
                                    // depth above the target. It goes into both actorList and the
                                    // static effects list.
                                    Effect newEffect;
                                    (newEffect =
                                            new Effect(
                                                self.bleedEffect, source.posX, source.posY, (byte) 0
                                            )
                                    ).persistent =
                                        true;
                                    newEffect.depth = hitTarget.depth + 1;
                                    newEffect.setMode((byte) 2);
                                    newEffect.changeSequence(0, (byte) 2);
                                    newEffect.kind = -10;
                                    self.actorList.add(newEffect);
                                    effects.add(newEffect);
                                    // Hero attackers go through applyHit and enemy attackers
                                    // through attackTarget.
                                    if (actor.isPlayerTurn) {
                                        applyHit(actor, target, true, true);
                                    } else {
                                        attackTarget(actor, target, true);
                                    }
                                    target.stamina++;
                                    // For every skill except 17 and 44 the projectile stops at its
                                    // first hit: its hitTimer becomes 11 unless the target's
                                    // hitTimer is 8, and its offsetY drift is cleared. Skills 17
                                    // and 44 pass through.
                                    if (actor.maxMana != 17 && actor.maxMana != 44) {
                                        if (target.hitTimer != 8) {
                                            int hitTimerValue = 11;
                                            effect.hitTimer = hitTimerValue;
                                        }
                                        effect.offsetY = 0;
                                    }
                                    if (target.stamina == actor.luck) {
                                        target.hasShield = true;
                                    }
                                }
                            }
                        }
                        i2++;
                    }
                }
            }
            // Before the last volley, actor.hasShield only marks that an effect finished. Here it
            // is recomputed: it is true only when every dirty target has hasShield, and the loop
            // breaks at the first target that does not.
            if (actor.frame > 4) {
                for (i2 = 0; i2 < targets.size(); i2++) {
                    Actor target;
                    if ((target = (Actor) targets.get(i2)).dirty) {
                        if (!target.hasShield) {
                            actor.hasShield = false;
                            break;
                        }
                        actor.hasShield = true;
                    }
                }
                // Once all targets are finished and no effects remain, the frame jumps to endFrame
                // so the turn ends now instead of waiting out the remaining frames.
                if (actor.hasShield && actorList.size() == 0) {
                    actor.frame = endFrame;
                }
            }
            // The turn ends only when both conditions hold: all targets are done and endFrame has
            // been reached.
            if (actor.hasShield && actor.frame >= endFrame) {
                endTurn(actor);
            }
        }
    }

    private void updateRangedAttack(Actor actor) {
        // The turn ends at frame 25, or 35 for skill 26, whether or not every hit has landed.
        int endFrame = 25;
        if (actor.maxMana == 26) {
            endFrame = 35;
        }
        ObjectList targets;
        if (actor.isPlayerTurn) {
            targets = enemyList;
        } else {
            targets = heroes;
        }
        // frame is incremented after the target list is chosen and without a pause check.
        actor.frame++;
        drawUnitStatus(actor);
        if (actor.frame == 4) {
            actor.hasTarget = false;
            loadSprite(false, actor);
            actor.setMode((byte) 1);
            actor.setDirection(4);
            if (actor.isPlayerTurn) {
                actor.damageValue = calculateDamage(actor.maxMana, actor.turnCount);
                actor.rangeY = actor.damageValue;
                awardExp((Hero) actor);
            }
            resetList(targets);
            return;
        }
        if (actor.frame > 4) {
            if (!actor.hasTarget) {
                if (actor.maxMana == 25) {
                    // Skill 25 fires one effect from slot 2, offset 20 right, aimed 100 below.
                    // Target index 99 marks it as hitting every target.
                    int x = (monsterSlots[2][2]) + 20;
                    int y = (monsterSlots[2][3]);
                    addEffect(attackSprite, x, y, x, y + 100, true, false, 2, 0, 0, 0, 0, 99, 25, -13, 0);
                } else {
                    for (int i = 0; i < targets.size(); i++) {
                        Actor target;
                        if ((target = (Actor) targets.get(i)).dirty) {
                            drawAttackEffect(target, i, actor, 0);
                        }
                    }
                }
                // Effects are spawned only once per attack, on the first frame after 4.
                actor.hasTarget = true;
            }
            for (int i = 0; i < actorList.size(); i++) {
                Effect effect;
                if ((effect = (Effect) actorList.get(i)).frameCount == actor.maxMana && !battleOver && !actor.hasShield && !battleOver) {
                    reset(0, 1, 12, false);
                }
                for (int j = 0; j < targets.size(); j++) {
                    Actor target;
                    // An effect matches a target when speedY equals the target's index or is 99.
                    // The lastFrame check limits each effect to one hit per animation frame.
                    if ((target = (Actor) targets.get(j)).dirty && effect.frameCount == actor.maxMana && (effect.speedY == j || effect.speedY == 99) && effect.lastFrame != effect.getFrame() && isTargetable(effect, target)) {
                        // For skill 25 one effect (speedY 99) serves every target. lastFrame is
                        // recorded only at the last target, so every target in the same frame can
                        // still pass the lastFrame check. For other skills the first match records
                        // it.
                        if (actor.maxMana != 25 || j == targets.size() - 1) {
                            effect.lastFrame = effect.getFrame();
                        }
                        if (target.stamina < actor.luck) {
                            applyHit(actor, target, true, true);
                            target.stamina++;
                        }
                    }
                }
            }
            if (actor.frame >= endFrame) {
                endTurn(actor);
            }
        }
    }

    private void updateSkillCast(ObjectList list, Actor actor) {
        // The actor's visible flag is captured before it changes. It selects the item-use path
        // (itemUse) for the rest of the cast.
        boolean visibleFlag = actor.visible;
        actor.frame++;
        drawUnitStatus(actor);
        if (actor.frame == 4) {
            actor.setDirection(4);
            actor.setMode((byte) 1);
            // Using an item consumes one from the selected inventory stack. entry[1] is the count,
            // and the entry is removed when the last one is used. Nothing is consumed while
            // fleeing.
            if (actor.isPlayerTurn && visibleFlag && !fleeing) {
                int[] entry;
                if ((entry = (int[]) Game.inventory.get(Game.inventory.selectedIndex))[1] > 1) {
                    entry[1]--;
                } else {
                    Game.inventory.remove(entry);
                }
            }
        } else if (actor.frame > 4) {
            if (!actor.hasTarget) {
                for (int i = 0; i < list.size(); i++) {
                    Actor target;
                    if ((target = (Actor) list.get(i)).dirty) {
                        drawAttackEffect(target, i, actor, 0);
                        target.offsetX = -1;
                    }
                }
                actor.hasTarget = true;
            }
            for (int i = 0; i < list.size(); i++) {
                Actor target;
                if ((target = (Actor) list.get(i)).dirty) {
                    Effect effect;
                    int level;
                    // per-target stage: -1 wait, 0 spawn effects, 1 wait for effect, 2 apply, 3 finish
                    switch (target.offsetX) {
                        case -1:
                            if (visibleFlag) {
                                target.offsetX = 0;
                            } else {
                                // Without an item, the stage waits until the -13 type-1 effect
                                // reaches its second-to-last frame.
                                if ((effect = findUnit(i, -13, 1, actor.maxMana)).getFrame() >= effect.getFrameCount(effect.frameLimit) - 1) {
                                    target.offsetX = 0;
                                }
                            }
                            // && binds tighter than ||, so the message shows for (visible and
                            // skill 22) or whenever fleeing, on every frame spent in this stage.
                            if (actor.visible && actor.maxMana == 22 || fleeing) {
                                Game.messageBox.show("\u9003\u8dd1\u4e86", 10, true);
                            }
                            break;
                        case 0:
                            addEffect(effectSprite, target.posX, target.posY - target.getDelay(target.frameLimit) / 2, target.posX, target.posY + 1, true, true, 2, 2, 0, 0, 0, i, actor.maxMana, -13, 2);
                            clearTargets();
                            markEffect(-19, 4, i, actor.maxMana);
                            addEffect(effectSprite, target.posX, target.posY - target.getDelay(target.frameLimit) / 2, target.posX, target.posY + 1, true, true, 2, 2, 0, 0, 0, i, actor.maxMana, -19, 5);
                            // The hit-box area is the target's bounds: left is posX minus half the
                            // width, top is posY minus the getDelay value, which serves as the
                            // height.
                            buildHitBoxes(effectSprite, 3, 1, 10, target.posX - target.getWidth(target.frameLimit) / 2, target.posY - target.getDelay(target.frameLimit), target.getWidth(target.frameLimit), target.getDelay(target.frameLimit));
                            target.offsetX = 1;
                            break;
                        case 1:
                            // The stage advances only once no -13 type-2 effect remains for this
                            // target.
                            if ((effect = findUnit(i, -13, 2, actor.maxMana)) == null) {
                                target.offsetX = 2;
                            }
                            break;
                        case 2:
                            Actor targetCopy = target;
                            Actor casterCopy = actor;
                            boolean visibleCopy = visibleFlag;
                            SpriteRenderer self = this;
                            Actor receiver = targetCopy;
                            Actor caster = casterCopy;
                            boolean itemUse = visibleCopy;
                            SpriteRenderer renderer = this;
                            int spent = 0;
                            if (itemUse) {
                                int skillId;
                                if ((skillId = caster.maxMana) == 22) {
                                    // Skills 22 and 34 set turnCount 4, clear the menu, and set hp
                                    // to 1 on every hero whose hitTimer is 8.
                                    renderer.turnCount = 4;
                                    actionMenu.clear();
                                    frameCounter = 0L;
                                    soundOn = true;
                                    for (level = 0; level < renderer.heroes.size(); level++) {
                                        Hero hero;
                                        if ((hero = (Hero) renderer.heroes.get(level)).hitTimer == 8) {
                                            hero.heroStats.hp = 1;
                                            hero.setDirection(0);
                                        }
                                    }
                                } else if (skillId == 23) {
                                    for (level = 0; level < renderer.enemyList.size(); level++) {
                                        BattleUnit unit;
                                        // Each enemy under 3000 hitPoints is killed once. Its
                                        // hasBonusSkill is set to 99999, which stops it matching
                                        // again.
                                        if ((unit = (BattleUnit) renderer.enemyList.get(level)).stats.hitPoints < 3000 && unit.hasBonusSkill == 0) {
                                            unit.hasBonusSkill = 99999;
                                            renderer.spawnDamageText(unit, true, unit.hasBonusSkill, 0);
                                            renderer.spawnHitEffect(unit, true);
                                            unit.killed = true;
                                        }
                                    }
                                } else if (skillId == 24) {
                                    // Both values grow by nine times their base, for example speed
                                    // 20 becomes hpBar + 180. flipped marks the boost, which the
                                    // heal formula below divides back out.
                                    receiver.hpBar += receiver.getSpeed() * 9;
                                    receiver.maxX += receiver.getMaxHealth() * 9;
                                    receiver.flipped = true;
                                } else {
                                    ObjectList list2 = renderer.battleMap.getEffects(skillId);
                                    if ((level = renderer.battleMap.getThirdValue(skillId)) == 8) {
                                        if (receiver.hitTimer == 8) {
                                            receiver.setDirection(0);
                                            receiver.battler.hp = 1;
                                        }
                                    } else if (level == 6 || level == receiver.maxFrames) {
                                        receiver.maxFrames = 7;
                                    }
                                    if (receiver.hitTimer != 8) {
                                        for (int i2 = 0; i2 < list2.size(); i2++) {
                                            int[] entry;
                                            // In the effect entries, [0] is the stat (1 hp, 3 mp,
                                            // 5 and 6 attack with defense, 7 agility), [1] is 0
                                            // for percent of max or otherwise a flat amount, [2]
                                            // is the value, and [3] above 1 spreads it over turns
                                            // through applySkillLevel.
                                            switch ((entry = (int[]) list2.get(i2))[0]) {
                                                case 1:
                                                    if (entry[1] == 0) {
                                                        int value = percentOf(receiver.battler.maxHp, entry[2]);
                                                        receiver.hpDelta = value;
                                                        spent = receiver.hpDelta;
                                                    } else {
                                                        int amount = entry[2];
                                                        receiver.hpDelta = amount;
                                                        spent = receiver.hpDelta;
                                                    }
                                                    break;
                                                case 3:
                                                    if (entry[1] == 0) {
                                                        if (receiver.isPlayerTurn) {
                                                            int value = percentOf(((Hero) receiver).heroStats.maxMp, entry[2]);
                                                            receiver.mpDelta = value;
                                                            spent = receiver.mpDelta;
                                                        }
                                                    } else {
                                                        int amount = entry[2];
                                                        receiver.mpDelta = amount;
                                                        spent = receiver.mpDelta;
                                                    }
                                                    break;
                                                case 5:
                                                case 6:
                                                    receiver.hpBar = percentOf(receiver.battler.attack, entry[2]);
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
                                                        amount = percentOf(((Hero) receiver).heroStats.maxHp, raw);
                                                        break;
                                                    case 3:
                                                        amount = percentOf(((Hero) receiver).heroStats.maxMp, raw);
                                                        break;
                                                    case 5:
                                                        amount = percentOf(((Hero) receiver).heroStats.attack, raw);
                                                        break;
                                                    case 6:
                                                        amount = percentOf(((Hero) receiver).heroStats.defense, raw);
                                                        break;
                                                    case 7:
                                                        amount = percentOf(((Hero) receiver).heroStats.agility, raw);
                                                        break;
                                                }
                                                applySkillLevel(entry, entry[0], receiver, amount);
                                            }
                                            // spent carries over from earlier entries. Only hp (1)
                                            // and mp (3) entries show a number, kind 1 for hp and
                                            // kind 2 for mp.
                                            if (spent > 0) {
                                                if (entry[0] == 3) {
                                                    renderer.spawnDamageText(receiver, false, spent, 2);
                                                } else if (entry[0] == 1) {
                                                    renderer.spawnDamageText(receiver, false, spent, 1);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                int skillId;
                                if ((skillId = caster.maxMana) == 34) {
                                    renderer.turnCount = 4;
                                    actionMenu.clear();
                                    frameCounter = 0L;
                                    soundOn = true;
                                    for (level = 0; level < renderer.heroes.size(); level++) {
                                        Hero hero;
                                        if ((hero = (Hero) renderer.heroes.get(level)).hitTimer == 8) {
                                            hero.heroStats.hp = 1;
                                            hero.setDirection(0);
                                        }
                                    }
                                } else {
                                    // The skill level is field 1 of the caster's currently
                                    // selected skill entry.
                                    level = ((int[]) caster.battler.skills.get(caster.battler.skills.selectedIndex))[1];
                                    ObjectList list2 = Game.skillData.getLevelEffects(skillId, level);
                                    // 使用技能数据表
                                    ScriptData data = Game.skillData;
                                    // The kind column is read directly from the flat table at
                                    // record index * recordSize + colType.
                                    short kind = data.data[data.indexOfRecord(skillId) * data.recordSize + data.colType];
                                    caster.damageValue = renderer.calculateDamage(skillId, level);
                                    caster.rangeY = caster.damageValue;
                                    if (kind == 8) {
                                        if (receiver.hitTimer == 8) {
                                            receiver.setDirection(0);
                                            receiver.battler.hp = 1;
                                        }
                                    } else if (kind == 6 || kind == receiver.maxFrames) {
                                        receiver.maxFrames = 7;
                                    }
                                    for (int j = 0; j < list2.size(); j++) {
                                        int[] entry;
                                        switch ((entry = (int[]) list2.get(j))[0]) {
                                            case 1:
                                                if (entry[1] == 0) {
                                                    if (entry[3] == 1) {
                                                        int value = percentOf(receiver.battler.maxHp, entry[2]);
                                                        receiver.hpDelta = value;
                                                        spent = receiver.hpDelta;
                                                        // Experience for the selected skill is a tenth of
                                                        // the heal, for example 250 hp gives 25.
                                                        if (caster.isPlayerTurn) {
                                                            ((Hero) caster).heroStats.addExperience(((Hero) caster).heroStats.skills.selectedIndex, receiver.hpDelta / 10);
                                                        }
                                                    } else {
                                                        // A spread heal gives 100 / entry[3] percent per
                                                        // turn, for example entry[3] = 3 gives 33. entry[3]
                                                        // must be nonzero, and values above 100 give 0.
                                                        int value = percentOf(percentOf(receiver.battler.maxHp, entry[2]), 100 / entry[3]);
                                                        receiver.hpDelta = value;
                                                        spent = receiver.hpDelta;
                                                        applySkillLevel(entry, 1, receiver, percentOf(((Hero) receiver).heroStats.maxHp, entry[2]));
                                                        if (caster.isPlayerTurn) {
                                                            ((Hero) caster).heroStats.addExperience(((Hero) caster).heroStats.skills.selectedIndex, receiver.hpDelta / 10);
                                                        }
                                                    }
                                                } else if (entry[3] == 1) {
                                                    int baseValue = caster.getMaxHealth();
                                                    // flipped, set by skill 24, removes that boost here.
                                                    // For example, 500 becomes 50, and with entry[2] =
                                                    // 40 the heal is 50 * 40 / 100 = 20.
                                                    if (caster.flipped) {
                                                        baseValue /= 10;
                                                    }
                                                    int amount = baseValue * entry[2] / 100;
                                                    receiver.hpDelta = amount;
                                                    spent = receiver.hpDelta;
                                                    if (caster.isPlayerTurn) {
                                                        ((Hero) caster).heroStats.addExperience(((Hero) caster).heroStats.skills.selectedIndex, percentOf(receiver.battler.maxHp, entry[2]) / 10);
                                                    }
                                                } else {
                                                    int baseValue = caster.getMaxHealth();
                                                    if (caster.flipped) {
                                                        baseValue /= 10;
                                                    }
                                                    int value = percentOf((baseValue * entry[2] / 100), 100 / entry[3]);
                                                    receiver.hpDelta = value;
                                                    spent = receiver.hpDelta;
                                                    applySkillLevel(entry, 1, receiver, percentOf(caster.getMaxHealth(), entry[2]));
                                                    if (caster.isPlayerTurn) {
                                                        ((Hero) caster).heroStats.addExperience(((Hero) caster).heroStats.skills.selectedIndex, receiver.hpDelta / 10);
                                                    }
                                                }
                                                break;
                                        }
                                        if (spent > 0) {
                                            if (entry[0] == 3) {
                                                renderer.spawnDamageText(receiver, false, spent, 2);
                                            } else if (entry[0] == 1) {
                                                renderer.spawnDamageText(receiver, false, spent, 1);
                                            }
                                        }
                                    }
                                }
                            }
                            // The -19 type-5 effect is ended with hitTimer 11. The target then
                            // moves to stage 3.
                            effect = findUnit(i, -19, 5, actor.maxMana);
                            Effect effect2 = effect;
                            int hitTimerValue = 11;
                            Effect effect3 = effect;
                            effect.hitTimer = hitTimerValue;
                            target.offsetX = 3;
                            // Item use skips stage 3. hasShield ends the cast below on this same
                            // frame.
                            if (visibleFlag) {
                                actor.hasShield = true;
                                target.offsetX = 2;
                                markEffect(-19, 5, i, actor.maxMana);
                                clearTargets();
                                Game.messageBox.hide();
                            }
                            break;
                        case 3:
                            markEffect(-13, 1, i, actor.maxMana);
                            addEffect(effectSprite, target.posX, target.posY - target.getDelay(target.frameLimit), target.posX, target.posY - 1, true, true, 2, 4, 0, 0, 0, i, actor.maxMana, -13, 3);
                            markEffect(-19, 5, i, actor.maxMana);
                            clearTargets();
                            actor.hasShield = true;
                            break;
                    }
                }
            }
        }
        // Cleanup runs once hasShield marks the cast as done.
        if (actor.hasShield) {
            actor.lastFrame = 0;
            actor.setDirection(0);
            actor.setMode((byte) 0);
            resetPosition(actor);
            resetList(heroes);
            resetList(enemyList);
            // An item cast of skill 24 returns control with actionMode 0 and does not call
            // tickCounter. Every other cast resets frame and direction, sets actionMode 5 and
            // advances through tickCounter.
            if (actor.maxMana == 24 && actor.visible) {
                actor.direction = 0;
                actor.setDirection(0);
                actor.setMode((byte) 0);
                actor.hasShield = false;
                actionMode = 0;
            } else {
                actor.direction = 1;
                actor.frame = 0;
                actionMode = 5;
                tickCounter(actor);
            }
            // visible is cleared so the next cast does not take the item path unless it is set
            // again.
            actor.visible = false;
            actionMenu.clear();
            if (autoPlay) {
                autoCounter = 0;
            }
        }
    }

    /**
     * Returns the opposing side: enemies for a player-side actor, heroes otherwise.
     */
    private ObjectList getUnitList(Actor actor) {
        if (actor.isPlayerTurn) {
            return enemyList;
        }
        return heroes;
    }
}
