package unnamed;

import dream.Game;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer
{


	private static int screenWidth = 176;
	private static int screenHeight = 220;


	public boolean autoPlay = false;

	public boolean paused = false;

	private ScriptTable scriptTable;

	private boolean active;
	public static boolean inBattle;
	public static boolean paused2;

	private int autoCounter;

	private ObjectList heroes;
	private ObjectList enemyList;
	private static ObjectList effects;
	public static ObjectList actionMenu;
	private static ObjectList altQueue;

	private Image backgroundImage;
	public static Image background2;

	/**
	 * Five 15×15 cells from one horizontal strip, listed out of strip order.
	 */
	private static short[][] frameRects =
	{
		{ 60, 0, 15, 15 },
		{ 0, 0, 15, 15 },
		{ 45, 0, 15, 15 },
		{ 30, 0, 15, 15 },
		{ 15, 0, 15, 15 }
	};

	public static Image cursorImage;

	private int panelWidth = 176;
	private int panelHeight = 125;


	private int elapsed = 0;


	public int turnCount;

	private int cellWidth = 30;
	private int cellHeight = 30;

	/**
	 * This must stay declared after cellHeight and panelHeight: 30 + 125 = 155.
	 */
	private int baseY = cellHeight + panelHeight;

	private int baseY2 = 65;


	private ObjectList actorList;


	private ResourceFile attackSprite;


	public static boolean soundOn;


	private Enemy aiData;

	private String battleTitle;



	private int actionMode = 5;


	private boolean fleeing;
	private int cursorX;

	private int bossEventState;

	private int lastHitTick;


	private int delay;
	public static int battleTicks;

	public static int comboCount;

	private boolean isPlayerTurn;



	/**
	 * Frame 4 sets up the attack. Later frames first place the actor (hasTarget false) and then
	 * land hits. luck is the most hits one target may take, and stamina counts them.
	 */
	private void stepAttack(Actor actor) {
		ObjectList targets = getUnitList(actor);
		actor.frame++;

		if (actor.frame == 1)
			drawUnitStatus(actor);

		if (actor.frame == 4) {
			loadSprite(false, actor);


			actor.luck = Game.scriptData.getExtra(actor.maxMana);

			actor.lastTick = -1;


			for (int i = 0; i < targets.size(); i++) {
				Actor target = (Actor)targets.get(i);
				// Hit counters restart for every target at the start of each attack.
				target.stamina = 0;
				target.lastTick = 0;
			}

			resetList(targets);

			if (actor.hidden) {
				actor.skillValue = calculateDamage(actor.maxMana, actor.turnCount);
				actor.skillValueMax = actor.skillValue;
				awardExp((Hero)actor);
			}

			// Kinds 0 and 2 start an effect at the actor's home spot (speed, experience) and wait
			// for later frames.
			if ((actor.gold == 0) || (actor.gold == 2)) {
				int startX = actor.speed;
				int startY = actor.experience;
				int endX = actor.speed;
				int endY = actor.experience + 1;

				addEffect(attackSprite, startX, startY, endX, endY, true, false, 2, 0, 0, 0, 0, -1, actor.maxMana, 2, 0);
				if ((actor.hidden) && (actor.gold == 0)) {
					actor.setDirection(18); actor.setMode((byte)3);
				}
				return;
			}
		}
		else if (actor.frame > 4) {
			if (!actor.hasTarget) {
				if (actor.gold == 1) {
					for (int i = 0; i < targets.size(); i++) {
						Actor target = (Actor)targets.get(i);
						if (target.dirty) {
							if (actor.hidden)
								placeBehind(actor, target, 0);
							else {
								placeInFront(actor, target);
							}
							break;
						}
					}
					actor.hasTarget = true;
					actor.setMode((byte)1); actor.setDirection(3);
					if (actor.maxMana == 3)
						actor.changeSequence(3, (byte)1);
				}
				else
				{
					for (int i = 0; i < actorList.size(); i++) {
						Effect effect = (Effect)actorList.get(i);
						if ((effect.frameCount == actor.maxMana) && (effect.isLastFrame())) {
							for (int j = 0; j < targets.size(); j++) {
								Actor target = (Actor)targets.get(j);
								if (target.dirty) {
									if (actor.hidden)
										placeBehind(actor, target, 0);
									else {
										placeInFront(actor, target);
									}
									break;
								}
							}
							actor.hasTarget = true;
							actor.setDirection(3);
							actor.setMode((byte)1);
						}
					}
				}
			}
			else
			{
				if (actor.isLastFrame()) {
					resetPosition(actor);
					actor.setMode((byte)0); actor.setDirection(0);
				}
				for (int i = 0; i < targets.size(); i++) {
					Actor target = (Actor)targets.get(i);

					if (target.dirty) {
						// The lastTick comparison lets one animation tick land at most one hit per
						// target.
						if ((hasTarget(actor, target)) && (target.lastTick != actor.getTick())) {
							target.lastTick = actor.getTick();
							if (actor.gold == 0) {

								if (target.stamina < actor.luck) {
									if (actor.hidden)
										applyHit(actor, target, false, true);
									else {
										attackTarget(actor, target, false);
									}
									target.stamina += 1;
								}
							}
							else if ((actor.gold == 1) || (actor.gold == 2)) {
								int yPos = target.posY - target.getHeight(0) / 2;

								if (actor.maxMana != 3) {
									addEffect(attackSprite, target.posX, yPos, target.posX, baseY + 1, true, false, 2, 1, 0, 0, 0, -1, actor.maxMana, 2, 0);
								}

							}
						}
						for (int i1 = 0; i1 < actorList.size(); i1++) {
							Effect effect = (Effect)actorList.get(i1);
							if ((effect.frameCount == actor.maxMana) && (hasTarget(effect, target)) && (effect.lastTick != effect.getTick()))
							{
								effect.lastTick = effect.getTick();

								if (target.stamina < actor.luck) {
									if (actor.hidden)
										applyHit(actor, target, false, true);
									else {
										attackTarget(actor, target, false);
									}
									target.stamina += 1;
									if (target.stamina == actor.luck) {
										target.hasShield = true;
									}
								}
							}
						}
						// Skill 3 has its own fixed limit of four hits per target instead of luck.
						if ((actor.maxMana == 3) && (hasTarget(actor, target)) && (actor.lastTick != actor.getTick())) {
							actor.lastTick = actor.getTick();

							if (target.stamina < 4) {
								if (actor.hidden)
									applyHit(actor, target, false, true);
								else {
									attackTarget(actor, target, false);
								}
								target.stamina += 1;
								if (target.stamina >= 4) {
									target.hasShield = true;
								}
							}
						}
					}
				}
				// hasShield marks the attack as finished. Frame 26 is a hard stop so the turn
				// always ends.
				if ((actor.hasShield) || (actor.frame > 26))
					endTurn(actor);
			}
		}
	}

	private void performBasicAttack(Actor actor) {
		ObjectList targets;
		Actor target;
		// When turnCount is 8 the sides are swapped, and each side targets its own list.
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
				target = (Actor)targets.get(targets.current);
			}
			else {
				target = (Actor)targets.get(targets.cursor);

				if (target == null)
					target = (Actor)targets.get(targets.cursor);
			}
		}
		else
		{
			if (turnCount == 8) {
				target = (Actor)targets.get(targets.current);
			}
			else {
				target = (Actor)targets.get(targets.cursor);

				if (target == null) {
					target = (Actor)targets.get(targets.cursor);
				}
			}
		}
		// Frame 1 does setup, frame 2 places the actor, the next frame lands one hit and the one
		// after ends the turn.
		actor.frame++;
		if (actor.frame == 1) {
			resetList(targets);

			actor.luck = 1;

			actor.lastTick = -1;

			actor.posX -= 2;

			addText(false, "普通攻击", 16777215, 16777215);

			actor.lastTick = -1;

			if (!autoPlay) {
				// a target of higher level than the attacker may evade the attack
				boolean dodged;
				if (actor != null && target != null && !target.inBattle) {
					int attackerLevel = actor.battler.level;
					int targetLevel = target.battler.level;
					// Dodging needs a target of higher level. chance is the level gap as a percent
					// of the attacker's level, and cap is three per level of gap. For attacker 10
					// and target 14: chance 40, cap 12, and 45 < 12 is false, so limit is 12 and a
					// roll of 0..100 at or below 12 dodges.
					int chance = targetLevel > attackerLevel ? 100 * (targetLevel - attackerLevel) / attackerLevel : 0;
					int cap = targetLevel > attackerLevel ? 3 * (targetLevel - attackerLevel) : 0;
					int limit = chance + 5 < cap ? chance : cap;
					dodged = Util.randomInRange(0, 100) <= limit;
				} else {
					dodged = false;
				}
				target.fleeing = dodged;
				// A target whose maxFrames is 3 never dodges, and this frame ends here.
				if (target.maxFrames == 3) {
					target.fleeing = false;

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
					if ((((Actor2)actor.battler).path != null) && (((Actor2)actor.battler).path.equals("/enemy/dr02.j10"))) {
						alignToTarget(actor, target);
					} else {
						placeInFront(actor, target);
					}
				}
			}

			// Battler 1003 skips this frame's end checks with a limit of two hits.
			if (actor.battler.id == 1003)
			{
				actor.luck = 2;

				return;
			}
		} else if (actor.frame >= 2) {
			if ((actor.battler.id == 1002) || (actor.battler.id == 1004)) {
				if (actor.frame == 3) {
					addEffect(actor.getSprite(), (actor.posX + target.posX) / 2, (actor.posY - 95 + target.posY) / 2, target.posX + 1, target.posY + 1, true, false, 2, 3, 0, 0, 0, targets.current, 0, 1, 1);
				}

				if (actor.frame == 4) {
					Effect effect = findUnit(targets.current, 1, 1, 0);
					effect.posX = target.speed;
					effect.posY = target.experience;
				}
			}
			// hasShield is the "hit already landed" flag. The first pass hits and returns, and the
			// second pass clears it and ends the turn.
			if (!actor.hasShield) {
				if (actor.fleeing) {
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
				actor.hasShield = true;

				return;
			}
			if (turnCount == 8)
				actor.blocked = true;
			actor.hasShield = false;
			endTurn(actor);
		}
	}

	private void applyHit(Actor actor, Actor target, boolean showEffect, boolean critical)
	{
		int yPos;
		if (autoPlay) {
			refreshActor(target, target.rank, true, showEffect);
			return;
		}
		target.frame = 0;

		// -999 from calcDamage means a miss, shown by spawnMissile, with no damage applied.
		if ((yPos = calcDamage(actor, target)) == -999) {
			spawnMissile(target);

			return;
		}

		spawnDamageText(target, actor.hidden, yPos, 0);

		spawnHitEffect(target, showEffect);

		// A critical moves the damage stored in width into tileY, resets width, and then adds this
		// hit too. Otherwise damage builds up in width.
		if (critical) {
			target.tileY += target.width;
			target.width = 0;
			target.tileY += yPos;
			target.setDirection(6);
		}
		else
		{
			target.width += yPos;
		}
	}

	private int attackTarget(Actor attacker, Actor target, boolean showEffect) {
		// A target with hitTimer 8 takes nothing.
		if (target.hitTimer == 8) {
			return 0;
		}
		if (autoPlay) {
			refreshActor(target, target.rank, false, false);
			return target.rank;
		}



		int dmg = calcDamage(attacker, target);

		// While alive is set, all the damage goes back to the attacker at full strength, never
		// below 1.
		if (target.alive) {
			int value = percentOf(dmg, 100);

			if (value <= 0) {
				value = 1;
			}

			attacker.tileY += value;

			spawnDamageText(attacker, false, value, 0);

			spawnHitEffect(attacker, showEffect);

			if (!attacker.fleeing) {
				attacker.setDirection(6);
			}
			return 1;
		}

		if (dmg == -999)
		{
			spawnMissile(target);
		}
		else
		{
			// facingLeft passes 30 percent to the attacker, and the target itself takes nothing.
			if (target.facingLeft) {
				int reflected = percentOf(dmg, 30);

				attacker.tileY += reflected;

				spawnDamageText(attacker, false, reflected, 0);

				spawnHitEffect(attacker, showEffect);

				if (!attacker.fleeing) {
					attacker.setDirection(6);
				}
				return reflected;
			}

			target.tileY += dmg;

			spawnDamageText(target, false, dmg, 0);

			spawnHitEffect(target, showEffect);

			if (!target.fleeing) {
				target.setDirection(6);
			}
		}
		return dmg;
	}

	private static void placeBehind(Actor actor, Actor target, int offset)
	{
		// The actor stands to the right of the target: half the target's width plus a third of its
		// own. A 30-wide target and a 24-wide actor give +23. The offset argument is not read.
		actor.posX = 0 + target.posX + target.getWidth(0) / 2 + actor.getWidth(0) / 3;
		actor.posY = target.posY + 3;
	}

	private static void placeInFront(Actor actor, Actor target) {
		actor.posX = target.posX - target.getWidth(0) / 2 - actor.getWidth(0) / 3;
		actor.posY = target.posY + 3;
	}

	private static void resetPosition(Actor actor) {
		actor.posX = actor.speed;
		actor.posY = actor.experience;
		// Going home also clears the static combo and tick counters that every unit shares.
		comboCount = 0;
		battleTicks = 0;
	}

	/**
	 * Each frameData slot is a queue of per-turn values. The head is used now and then dropped.
	 * When the last one is used, the slot becomes null and maxFrames becomes 7, so later calls
	 * return at once.
	 */
	private void applySkillEffects(Actor actor) {
		int index = 0;
		switch (actor.maxFrames) {
		case 1:
			index = 0;

			if (actor.frameData[0] == null) {
				return;
			}

			actor.tileY += actor.frameData[0][0];
			actor.setDirection(6);
			spawnDamageText(actor, !actor.hidden, actor.frameData[0][0], 0);
			drawStatusIcon(actor.maxFrames, actor);
			break;
		case 2:
			index = 1;

			actor.tileY += 1;
			actor.setDirection(6);
			spawnDamageText(actor, !actor.hidden, 1, 0);
			drawStatusIcon(actor.maxFrames, actor);
			break;
		case 3:
			index = 2;

			if (actor.hidden) {
				actor.skillValue = actor.frameData[2][0];
				actor.skillValueMax = actor.skillValue;
				spawnDamageText(actor, !actor.hidden, actor.skillValue, 2);
			}

			actor.blocked = true;
			actor.direction = 1;
			drawStatusIcon(actor.maxFrames, actor);
			break;
		case 4:
			index = 3;

			actor.minX = -percentOf(actor.getDefense(), 30);
			actor.tileY += actor.frameData[3][0];
			actor.setDirection(6);
			spawnDamageText(actor, !actor.hidden, actor.frameData[3][0], 0);
			drawStatusIcon(actor.maxFrames, actor);
			break;
		case 5:
			index = 4;
			drawStatusIcon(actor.maxFrames, actor);
			actor.blocked = true;
			actor.direction = 1;
			break;
		// Case 9 applies nothing but still drops the head of slot 0.
		case 9:
			break;
		default:
			return;
		}
		if (actor.usable) {
			actor.blocked = true;
			actor.direction = 1;
			actor.confirmed = true;
		}

		// For battlers above 3000 only the last queued value is kept, so the effect runs out this
		// turn.
		if ((actor.battler.id > 3000) && (actor.frameData[index] != null)) {
			int[] value = { actor.frameData[index][(actor.frameData[index].length - 1)] };

			actor.frameData[index] = value;
		}

		// Slot 1 (case 2) is never shortened here.
		if ((actor.maxFrames != 2) && (actor.frameData[index] != null))
			if (actor.frameData[index].length > 1) {
				int[] value = new int[actor.frameData[index].length - 1];
				for (int i = 0; i < value.length; i++)
					value[i] = actor.frameData[index][(i + 1)];
				actor.frameData[index] = value;
			}
			else {
				actor.frameData[index] = null;
				actor.maxFrames = 7;
			}
	}

	private void updateStatusEffects(ObjectList objectList)
	{
		for (int a = 0; a < objectList.size(); a++) {
			Actor actor = (Actor)objectList.get(a);
			if (actor.hasBonusSkill) {
				actor.hasBonusSkill = false;
				// This undoes the bonus skill, which added nine times the battler's bonuses.
				actor.bonusAttack -= actor.battler.attackBonus * 9;
				actor.bonusDefense -= actor.battler.defenseBonus * 9;
			}
			// each slot holds the remaining per-turn values of one status effect
			for (int b = 0; b < actor.hitBoxes.length; b++)
				if (actor.hitBoxes[b] != null) {
					int[] remaining;
					// Units with hitTimer 8 lose all their status slots.
					if (actor.hitTimer == 8) {
						remaining = null;
					} else {
						remaining = null;
						int length;
						if ((length = actor.hitBoxes[b].length) > 0) {
							switch (b) {
							case 0:
								actor.hpChange = actor.hitBoxes[b][0];
								spawnDamageText(actor, false, actor.hpChange, 1);
								break;
							case 1:
								actor.mpChange = actor.hitBoxes[b][0];
								spawnDamageText(actor, false, actor.mpChange, 2);
								break;
							case 2:
								actor.bonusAttack = actor.hitBoxes[b][0];
								break;
							case 3:
								actor.bonusDefense = actor.hitBoxes[b][0];
								break;
							case 4:
								actor.minX = actor.hitBoxes[b][0];
								break;
							case 5:
								if (actor.hitBoxes[b] != null) {
									actor.facingLeft = true;
								}
								break;
							case 6:
								actor.alive = true;
								break;
							default:
								break;
							}
							if (length > 1) {
								remaining = new int[length - 1];
								for (int i = 0; i < remaining.length; i++) {
									remaining[i] = actor.hitBoxes[b][i + 1];
								}
							} else {
								// the effect runs out: clear what it set
								switch (b) {
								case 2:
									actor.bonusAttack = 0;
									break;
								case 3:
									actor.bonusDefense = 0;
									break;
								case 4:
									actor.minX = 0;
									break;
								case 5:
									actor.facingLeft = false;
									break;
								case 6:
									actor.alive = false;
									break;
								default:
									break;
								}
							}
						}
					}
					actor.hitBoxes[b] = remaining;
				}
		}
		// The countdown runs only when the list's first unit is hidden. If hero 1003 has hitTimer
		// 8, the state is forced to 1 so it fires on this pass.
		if (((Actor)objectList.get(0)).hidden) {
			int p;
			for (p = 0; p < heroes.size(); p++) {
				Hero hero = (Hero)heroes.get(p);
				if ((hero.battler.id == 1003) && (hero.hitTimer == 8) && (bossEventState > 0)) {
					bossEventState = 1;
				}
			}

			if ((bossEventState > 0) && (--bossEventState == 0))
				for (p = 0; p < heroes.size(); p++) {
					Hero hero = (Hero)heroes.get(p);
					if (hero.battler.id == 1003)
					{
						bossEventState = 0;

						addEffect(new ResourceFile("/hero/s_32.j10"), hero.posX, hero.posY, hero.posX, hero.posY + 1, true, false, 2, 0, 0, 0, 0, -1, 12, 3, 12);

						hero.locked = true;
						hero.battler.maxHp -= hero.totalDamage;
						hero.battler.maxMp -= hero.lastDamage;

						// hp and mp are scaled to 10/13, so 130 becomes 100, then clamped to the
						// lowered maxima.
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

	private int calculateDamage(int id, int turnCount) {
		Hero hero = (Hero)heroes.get(heroes.cursor);

		int factor = 6;

		// The level of the hero under the heroes cursor scales this, not the caster's. At level
		// 10, basePower is 92: id 12 gives 13, id 10 gives 7, id 7 gives 14 and a flagged id gives
		// 9.
		int basePower = hero.battler.level * factor + 32;

		if (id == 12)
			return basePower * 15 / 100;
		if (id == 10)
			return (basePower << 3) / 100;
		if (id == 7) {
			return (basePower << 4) / 100;
		}
		if (Game.scriptData.isFlagged(id))
			return basePower * 10 / 100;
		ScriptData scriptData = Game.scriptData;
		int base = turnCount;
		int id2 = id;

		ScriptData instance = scriptData;
		// The parameter's value is kept in base, and turnCount is now reused as a multiplier. Each
		// ×20 or ×25 is matched by one later division by 10, so the net factors are 2 and 2.5.
		turnCount = 1;

		int divisions = 0;
		if ((instance.getX(id2) == 0) && (instance.data[(instance.indexOfRecord(id2) * instance.recordSize + instance.colBase)] == 1))
		{
			turnCount *= 20;
			divisions++;
		}
		if (instance.data[(instance.indexOfRecord(id2) * instance.recordSize + instance.colY)] == 5) {
			turnCount *= 25;
			divisions++;
		}

		int baseValue = instance.data[(instance.indexOfRecord(id2) * instance.recordSize + instance.colBase + 1)];
		int powerValue = instance.data[(instance.indexOfRecord(id2) * instance.recordSize + instance.colBase + 2)];

		// Raw damage is (baseValue/2 + powerValue*base/5)*(base+10). For baseValue 20, powerValue
		// 10 and base 5 that is (10+10)*15 = 300. Scaled by 100 and divided by 10000 it gives 3.
		int damage = (baseValue / 2 + powerValue * base / 5) * (base + 10);

		damage *= (100 + instance.getValue(id2));

		damage = damage * turnCount / 10000;

		for (int h = 0; h < divisions; h++) {
			damage /= 10;
		}
		// Damage never drops below 1, even after integer truncation.
		if (damage < 1) {
			damage = 1;
		}

		return damage;
	}

	private void resetTurnState(ObjectList objectList)
	{
		Object value = null;
		if (Game.isSuspended()) {
			return;
		}
		for (int a = 0; a < objectList.size(); a++) {
			Actor actor = (Actor)objectList.get(a);

			if (!autoPlay) {
				actor.inBattle = false;
			}
			resetPosition(actor);

			// Units with hitTimer 8 are not reset to idle and are marked blocked instead.
			if (actor.hitTimer != 8) {
				actor.setDirection(0); actor.setMode((byte)0); actor.direction = 0;
			}
			else {
				actor.blocked = true;
			}
		}
		objectList.cursor = 0;
	}

	private void selectRandomTargets(int count)
	{
		Object value = null;
		if (Game.isLocked()) {
			return;
		}

		ObjectList copy = new ObjectList();
		for (int a = 0; a < heroes.size(); a++) {
			Actor actor = (Actor)heroes.get(a);
			actor.dirty = false;

			if ((actor.hitTimer != 8) && (!actor.visible)) {
				copy.add(actor);
			}
		}

		// Random candidates are dropped until at most count remain. If count is at least the
		// number of candidates, all of them stay.
		while (copy.size() > count) {
			copy.removeAt(Util.randomInRange(0, copy.size() - 1));
		}

		boolean hasTarget = false;
		for (int a = 0; a < copy.size(); a++) {
			Actor actor = (Actor)copy.get(a);
			actor.dirty = true;

			if (!hasTarget) {
				// The cursor goes to the first survivor in heroes order. If there are no
				// candidates, it is left as it was.
				heroes.cursor = heroes.indexOf(actor);
				hasTarget = true;
			}
		}
	}

	private void selectFirstAliveHero() {
		Object value = null;
		if (Game.isLocked()) {
			return;
		}
		// The loop counts down so the last assignment is the lowest qualifying index. If no hero
		// qualifies, the cursor is unchanged.
		for (int a = heroes.size() - 1; a >= 0; a--) {
			Hero actor = (Hero)heroes.get(a);

			if ((actor.hitTimer != 8) && (!actor.blocked)) {
				heroes.cursor = a;
			}
		}
	}

	private static void removeDeadUnits(ObjectList objectList) {
		if (objectList.size() == 0) {
			return;
		}

		for (int a = 0; a < objectList.size(); a++) {
			Actor actor = (Actor)objectList.get(a);

			// a-- checks the element that shifted into this index. Any removal also sends the
			// cursor back to 0.
			if ((actor == null) || (actor.hitTimer == 11)) {
				objectList.removeAt(a);
				objectList.cursor = 0;
				a--;
			}
		}
	}

	private void useSkill(Actor actor, int id)
	{
		int mana = scriptTable.getValueAt(id);

		// These fields are set before the checks below, so a refused skill leaves them set.
		actor.counter = mana;
		actor.maxMana = id;
		actor.invincible = true;
		actor.mana = 5;
		actor.hasShield = false;
		actor.hasTarget = false;
		actor.frame = 0;

		if (actor.maxMana == 22) {
			if ((autoPlay) || (paused)) {
				altQueue.clear();
				addText(true, "现在不能使用", 16777215, 16777215);

				actor.maxMana = -1;

				fleeing = false;

				return;
			}
			for (int a = 0; a < enemyList.size(); a++) {
				BattleUnit unit = (BattleUnit)enemyList.get(a);
				if (unit.stats.id > 3000) {
					altQueue.clear();
					addText(true, "现在不能使用", 16777215, 16777215);
					return;
				}
			}
		}

		// Skills 25 and 26 are always refused here. 24 is refused while its bonus is already
		// active.
		if ((actor.maxMana != 25) && (actor.maxMana != 26)) {
			if ((actor.maxMana == 24) && (actor.hasBonusSkill)) {
				altQueue.clear();
				addText(true, "无法再使用", 16777215, 16777215);
				return;
			}
			// Mode 2 targets heroes, 3 is used under autoPlay, and skill 23 switches to 1 on the
			// enemy list.
			actionMode = 2;

			if (autoPlay) {
				actionMode = 3;
			}
			else {
				highlightTargets(mana, heroes);
			}

			if (actor.maxMana == 23) {
				actionMode = 1;
				highlightTargets(mana, enemyList);
			}

		}
		else
		{
			altQueue.clear();
			addText(true, "战斗时不可用", 16777215, 16777215);
		}
	}
}
