package unnamed;

import dream.Game;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
	private static int screenWidth = 176, screenHeight = 220;
	public boolean autoPlay;
	public boolean paused;
	private ScriptTable battleMap;
	public static boolean inBattle, paused2, soundOn;
	public int turnCount;
	private boolean playerTurn = true;
	private boolean ambushed;
	private boolean hasBonusSkill;
	private boolean active;
	public GameContext background;
	private int autoCounter;
	private CommandList heroes;
	private CommandList enemyList;
	private static CommandList effects;
	public static CommandList actionMenu;
	private static CommandList altQueue;
	public static Image iconSheet;
	private static short[][] frameRects = {
					{ 60, 0, 15, 15 }, { 0, 0, 15, 15 },
					{ 45, 0, 15, 15 }, { 30, 0, 15, 15 },
					{ 15, 0, 15, 15 } };
	public static Image cursorImage;
	public boolean rewardPending;
	private int panelWidth = 176, panelHeight = 125, cellWidth = 30, cellHeight = 30, panelOffset = 65;
	public Image cursorImage2;
	private CommandList actorList;
	private Enemy aiData;
	private String battleTitle;
	public static long frameCounter;
	public int goldReward;
	private CommandList dropTable;
	private Game game;
	private int cooldown;
	private int resultStep;
	private int actionMode = 5;
	private boolean visible = true;
	private int cursorX;
	private int bossEventState;
	private int delay;
	private static boolean battleOver;
	private static boolean autoPlay2;
	public static int battleTicks, comboCount;
	private boolean isPlayerTurn;

	/**
	 * Per-frame tick driving the battle state machine on turnCount. States that reset frameCounter
	 * to 0 see 1 on their next tick, because frameCounter is incremented once at the end of every
	 * unlocked tick.
	 */
	public final void update(KeyInput keys) {
		if ((this.paused || this.autoPlay) && !Game.sound.isPlaying()) {
			Game.sound.stop();
		}
		if (inBattle) return;
		Game.screen.flush();
		// Dead units are removed first so that every list index used below points at a live entry.
		removeDeadUnits(this.enemyList);
		removeDeadUnits(this.heroes);
		if (!this.game.sceneLocked && !this.game.inputLocked) {
			Sprite boss;
			// Runs once: bossEventState becomes -1 when the unit found is within the last two
			// frames of its current animation.
			if (this.bossEventState == 0 && (boss = findUnit(-1, 3, 12, 12)) != null
					&& boss.getFrame() >= boss.getFrameCount(boss.frameIndex) - 2) {
				for (int i = 0; i < this.heroes.size(); i++) {
					Hero hero;
					if ((hero = (Hero) this.heroes.get(i)).battler.typeId == 1003) {
						hero.setAnimation(new GameContext("/hero/hf_yangjian.j10"));
						hero.locked = false;
					}
				}
				this.bossEventState = -1;
			}

			switch (this.turnCount) {
			case 0:
				// frameCounter is 0 only on the first tick of the battle, so the event starts
				// once. 220 / 20 gives 11 as the first argument.
				if (frameCounter == 0L) {
					this.game.runEvent(screenHeight / 20, 0, 0, 1);
				}
				if (!this.game.textPending) {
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
				for (int i = 0; i < this.heroes.size() && (lastHero = (Hero) this.heroes.get(i)).hitTimer == 8; i++) {
					if (i == this.heroes.size() - 1) {
						// rewardPending decides between defeat and a full revival. It is cleared
						// after the revival, so a party can be revived only once per flag.
						if (!this.rewardPending) {
							if (battleOver) {
								battleOver = false;
								comboCount = 0;
								battleTicks = 0;
							}
							this.game.onDefeat(0);
						} else {
							for (int j = 0; j < this.heroes.size(); j++) {
								Hero hero;
								(hero = (Hero) this.heroes.get(j)).stats.hp = hero.stats.maxHp;
								hero.stats.mp = hero.stats.maxMp;
								hero.tileY = 0;
								hero.reviving = true;
								// reviving is true only for the positionUnit call.
								positionUnit(hero, j, hero, 0);
								hero.reviving = false;
								hero.hitTimer = 0;
								actionMenu.clear();
								hero.visible = false;
								hero.setDirection(0);
								hero.maxFrames = 7;
								this.actionMode = 5;
								hero.blocked = false;
								hero.maxFrames = 7;
								hero.guarding = false;
								hero.fleeing = false;
								hero.attackBuff = 0;
								hero.speedBuff = 0;
								hero.defenseBuff = 0;
								if (((BattleContext) hero.battler).getEquippedItem(2) == 137) {
									applyEffect(new int[] { 1, 1, 1, 100, 10 }, 1, (Actor) this.heroes.get(i), 500000);
								}
								if (hero.battler.typeId == 1003 && this.bossEventState >= 0) {
									this.bossEventState = -1;
									hero.setAnimation(new GameContext("/hero/hf_yangjian.j10"));
									hero.locked = false;
									lastHero.battler.maxHp -= lastHero.hpBonus;
									lastHero.battler.maxMp -= lastHero.mpBonus;
									lastHero.battler.hp = lastHero.battler.maxHp;
									lastHero.battler.mp = lastHero.battler.maxMp;
								}
							}
							this.playerTurn = true;
							arrangeUnits(this.heroes);
							arrangeUnits(this.enemyList);
							// Every actor is queued again in effects with hitTimer 11.
							for (int j = 0; j < this.actorList.size(); j++) {
								Sprite sprite = (Sprite) this.actorList.get(j);
								sprite.hitTimer = 11;
								effects.add(sprite);
							}
							this.rewardPending = false;
						}
					}
				}

				// enemy side acts
				BattleUnit dispatchTarget;
				if (!this.playerTurn && this.enemyList.size() > 0
						&& (dispatchTarget = (BattleUnit) this.enemyList.get(this.enemyList.index)).pendingDamage == 0) {
					enemyAction: switch (dispatchTarget.phase) {
					case 0:
						if ((this.heroes.size() > 0) && (dispatchTarget.hitTimer == 0)) {
							if (dispatchTarget.visible) {
								dispatchTarget.blocked = true;
								break enemyAction;
							}
							if (dispatchTarget.usable) {
								dispatchTarget.blocked = true;
								dispatchTarget.phase = 1;
								break enemyAction;
							}
							// The enemy waits while any hero without hitTimer 8 is still visible
							// or has tileY above 0.
							boolean heroBusy = false;
							for (int i = 0; i < this.heroes.size(); i++) {
								Hero hero;
								if (((hero = (Hero) this.heroes.get(i)).hitTimer == 8)
										|| (!hero.visible) && (hero.tileY <= 0)) continue;
								heroBusy = true;
								break;
							}

							if (!heroBusy) {
								// The skill chance is 40, and 100 for typeId above 3000. Without a
								// skill, the enemy takes the plain action, mana 1.
								int chance = 40;
								if (dispatchTarget.battler.typeId > 3000) {
									chance = 100;
								}
								if ((Util.randomRange(0, 100) <= chance) && (dispatchTarget.stats.skills.size() > 0)) {
									// The upper bound is size - 1 because the result is used
									// directly as a list index.
									dispatchTarget.stats.skills.index = Util.randomRange(0, dispatchTarget.stats.skills.size() - 1);
									int skillId = ((int[]) dispatchTarget.stats.skills.get(dispatchTarget.stats.skills.index))[0];
									limitActiveUnits(Game.itemTable.getItemPrice(skillId));
									applySkill(dispatchTarget, skillId);
								} else {
									limitActiveUnits(1);
									dispatchTarget.mana = 1;
								}
								// Type 3005 adds skill 32 when fewer than 3 enemies remain. Type
								// 3006 needs fewer than 2 enemies and also a randomRange(0, 3)
								// result of 0.
								if ((dispatchTarget.battler.typeId == 3005) && (this.hasBonusSkill)
										&& (this.enemyList.size() < 3)) {
									applySkill(dispatchTarget, 32);
								}
								if ((dispatchTarget.battler.typeId == 3006) && (this.hasBonusSkill)
										&& (this.enemyList.size() < 2) && (Util.randomRange(0, 3) == 0)) {
									applySkill(dispatchTarget, 32);
								}
								// One-shot flag: skill 33 is used once, then the flag is cleared.
								if (this.active) {
									applySkill(dispatchTarget, 33);
									this.active = false;
								}
								actionMenu.clear();
								dispatchTarget.phase = 2;
								dispatchTarget.frame = 0;
								resetList(this.heroes);
							}
						}
						break;
					case 1:
						// Moves to the first enemy that is neither blocked nor visible. Only when
						// none is left, and no hero has a pending actionDelay, does control pass
						// to the player turn.
						for (int i = 0; i < this.enemyList.size(); i++) {
							BattleUnit battleUnit;
							if (!(battleUnit = (BattleUnit) this.enemyList.get(i)).blocked && !battleUnit.visible) {
								this.enemyList.index = i;
								battleUnit.setDirection(0);
								break enemyAction;
							}
						}

						for (int i = 0; i < this.heroes.size(); i++) {
							if (((Hero) this.heroes.get(i)).actionDelay != 0) {
								break enemyAction;
							}
						}
						actionMenu.clear();
						this.turnCount = 5;
						frameCounter = 0L;
						// Enemies marked usable this round become confirmed and lose usable; all
						// others lose confirmed.
						for (int i = 0; i < this.enemyList.size(); i++) {
							BattleUnit battleUnit;
							if ((battleUnit = (BattleUnit) this.enemyList.get(i)).usable) {
								battleUnit.usable = false;
								battleUnit.confirmed = true;
							} else {
								battleUnit.confirmed = false;
							}
						}
						break;
					case 2:
						handleEvent(dispatchTarget);
						break;
					default:
						break;
					}
				}

				// player side input, paused while any enemy is still dying
				heroInput: {
					if (this.heroes.size() >= 0) {
						// Hero input is suspended for the whole tick while any enemy is at
						// hitTimer 8.
						for (int i = 0; i < this.enemyList.size(); i++) {
							if (((BattleUnit) this.enemyList.get(i)).hitTimer == 8) {
								break heroInput;
							}
						}
						if (this.playerTurn) {
							Hero hero;
							heroPhase: switch ((hero = (Hero) this.heroes.get(this.heroes.index)).phase) {
							case 0:
								switch (this.actionMode) {
								case 0:
									handleCommandMenu(hero, keys);
									break;
								case 1:
									handleAllyInput(hero, keys);
									break;
								case 2:
									handleHeroInput(hero, keys);
									break;
								case 4:
									handleSkillMenu(Game.itemList, hero, keys);
									break;
								case 5:
									handleWaitInput(hero, keys);
									break;
								case 6:
									handleSkillMenu(hero.stats.skills, hero, keys);
									break;
								default:
									break;
								}
								break;
							case 1:
								// Heroes at hitTimer 8 are marked blocked so they are skipped. If
								// no unblocked hero remains, the enemy turn starts (turnCount 6).
								for (int i = 0; i < this.heroes.size(); i++) {
									Actor inputHero;
									if ((inputHero = (Actor) this.heroes.get(i)).hitTimer == 8) {
										inputHero.blocked = true;
									} else if (!inputHero.blocked) {
										this.heroes.index = i;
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
				// Checked after both sides have acted in the same tick, so a kill this tick goes
				// straight to the results.
				if (this.enemyList.size() <= 0) {
					autoPlay2 = false;
					this.turnCount = 3;
					this.resultStep = 1;
					frameCounter = 0L;
					actionMenu.clear();
					altQueue.clear();
					arrangeUnits(this.heroes);
				}
				break;
			}
			case 2:
				for (int i = 0; i < this.heroes.size(); i++) {
					updateHero((Hero) this.heroes.get(i), 6);
				}

				for (int i = 0; i < this.enemyList.size(); i++) {
					updateMonster((BattleUnit) this.enemyList.get(i), -8);
				}

				switch (this.autoCounter) {
				case 1:
					if (this.isPlayerTurn) {
						dispatchAction((Hero) this.heroes.get(this.heroes.index));
					} else {
						handleEvent((BattleUnit) this.enemyList.get(this.enemyList.index));
						if (((BattleUnit) this.enemyList.get(this.enemyList.index)).blocked) {
							this.autoCounter = 0;
						}
					}
					break;
				case 2: {
					boolean finished = true;
					for (int i = 0; i < effects.size(); i++) {
						Actor comboTarget;
						if (!(comboTarget = (Actor) effects.get(i)).rendered && comboTarget.hitTimer == 6) {
							finished = false;
							break;
						}
					}
					if (finished) {
						this.autoCounter = 0;
					}
					break;
				}
				case 3: {
					Hero hero = (Hero) this.heroes.get(this.heroes.index);
					switch (this.actionMode) {
					case 0:
						handleCommandMenu(hero, keys);
						break;
					case 1:
						handleAllyInput(hero, keys);
						break;
					case 2:
						handleHeroInput(hero, keys);
						break;
					case 4:
						handleSkillMenu(Game.itemList, hero, keys);
						break;
					case 5:
						handleWaitInput(hero, keys);
						break;
					case 6:
						handleSkillMenu(hero.stats.skills, hero, keys);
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
					// once. Heroes at hitTimer 8 get 0 experience.
					if (actionMenu.size() == 0) {
						for (int i = 0; i < this.heroes.size(); i++) {
							Hero hero;
							if ((hero = (Hero) this.heroes.get(i)).hitTimer == 8) {
								hero.experience = 0;
							}
							addText(false, new StringBuffer().append(hero.stats.name)
									.append(" \u7ecf\u9a8c + ")
									.append(hero.experience).toString(),
									16777215, 16777215);
						}
					}
					// Result pages advance on key mask 4128 only after frame 4, or on their own
					// after frame 12. A key press at frame 3 is ignored, at frame 5 it advances,
					// and with no key the page moves on at frame 13.
					if ((frameCounter <= 12) && (!keys.isPressed(4128) || (frameCounter <= 4))) {
						break;
					}
					actionMenu.clear();
					for (int i = 0; i < this.heroes.size(); i++) {
						Hero hero;
						(hero = (Hero) this.heroes.get(i)).stats.log.clear();
						CommandList skillTexts;
						if ((skillTexts = hero.stats.getSkillTexts(hero.experience)) != null) {
							for (int j = 0; j < skillTexts.size(); j++) {
								addText(false, (String) skillTexts.get(j), 16777215, 16777215);
							}
						}
					}
					// Skill texts, when present, get their own page (resultStep 3) before the
					// descriptions.
					if (actionMenu.size() > 0) {
						frameCounter = 0L;
						this.resultStep = 3;
						return;
					}
					// resultStep 4 shows descriptions for the first hero that has any, and
					// heroes.index records which hero that is.
					this.heroes.index = 0;
					for (int i = 0; i < this.heroes.size(); i++) {
						Hero hero;
						String[] descriptions;
						if ((descriptions = (hero = (Hero) this.heroes.get(i)).stats.getDescriptions()) != null) {
							for (int j = 0; j < descriptions.length; j++) {
								if (descriptions[j] != null) {
									if (actionMenu.size() == 0) {
										drawLabel(false, hero);
									}
									addText(false, descriptions[j], 16777215, 16777215);
								}
							}
						}
						if (actionMenu.size() > 0) {
							this.heroes.index = i;
							this.resultStep = 4;
							frameCounter = 0L;
							return;
						}
					}
					this.resultStep = 2;
					frameCounter = 0L;
					this.dropTable.index = 0;
					break;
				case 2:
					if (actionMenu.size() == 0) {
						// The gold line appears only on the first drop page.
						if (this.dropTable.index == 0) {
							addText(false, "\u83b7\u5f97\u91d1\u94b1", 16777215, 16777215);
							drawCursor(this.goldReward);
						}
						if (this.dropTable.size() > 0) {
							addText(false, "\u83b7\u5f97\u9053\u5177", 16777215, 16777215);
							// up to four drops per page
							int start;
							// Shows at most four drops per page, and dropTable.index moves past
							// each one so the next page continues from there. With 6 drops, page
							// one shows items 0–3 (index 4) and page two shows 4–5 (index 6, equal
							// to size).
							for (int i = start = this.dropTable.index;
									i < ((start + 4 > this.dropTable.size()) ? this.dropTable.size() : start + 4); i++) {
								int[] item = (int[]) this.dropTable.get(i);
								int color = 16777215;
								switch (Game.itemInfo.getItemRarity(item[0])) {
								case 1:
									color = 2536048;
									break;
								case 2:
									color = 10289325;
									break;
								default:
									break;
								}
								// A count suffix is added only for quantities above 1.
								if (item[1] > 1) {
									addText(false, new StringBuffer()
											.append(Game.getItemName(item[0])).append(" x ")
											.append(item[1]).toString(), color, 16777215);
								} else {
									addText(false, Game.getItemName(item[0]), color, 16777215);
								}
								this.dropTable.index += 1;
							}
						}
					}
					if ((frameCounter <= 12) && ((frameCounter <= 4) || (!keys.isPressed(4128)))) {
						break;
					}
					// Items are granted only once the last drop page has been confirmed, so
					// leaving earlier grants nothing. Heroes still at hitTimer 8 come back with 1
					// hp.
					if (this.dropTable.index >= this.dropTable.size()) {
						for (int i = 0; i < this.heroes.size(); i++) {
							Hero hero;
							(hero = (Hero) this.heroes.get(i)).battler.animState = ((byte) hero.maxFrames);
							if (hero.hitTimer == 8) {
								hero.setDirection(0);
								hero.stats.hp = 1;
							}
						}
						for (int i = 0; i < this.dropTable.size(); i++) {
							Game.addItem(((int[]) this.dropTable.get(i))[0],
									((int[]) this.dropTable.get(i))[1]);
						}
						actionMenu.clear();
						paused2 = true;
						this.turnCount = 7;
						frameCounter = 0L;
						break;
					}
					actionMenu.clear();
					break;
				case 3:
					if ((frameCounter <= 12) && ((frameCounter <= 4) || (!keys.isPressed(4128)))) {
						break;
					}
					actionMenu.clear();
					this.heroes.index = 0;
					for (int i = 0; i < this.heroes.size(); i++) {
						Hero hero;
						String[] descriptions = (hero = (Hero) this.heroes.get(i)).stats.getDescriptions();
						for (int j = 0; j < descriptions.length; j++) {
							if (descriptions[j] != null) {
								if (actionMenu.size() == 0) {
									drawLabel(false, hero);
								}
								addText(false, descriptions[j], 16777215, 16777215);
							}
						}
						if (actionMenu.size() > 0) {
							this.heroes.index = i;
							this.resultStep = 4;
							frameCounter = 0L;
							return;
						}
					}
					this.resultStep = 2;
					frameCounter = 0L;
					this.dropTable.index = 0;
					break;
				case 4:
					if ((frameCounter <= 12) && ((frameCounter <= 4) || (!keys.isPressed(4128)))) {
						break;
					}
					actionMenu.clear();
					this.heroes.index = 0;
					for (int i = 0; i < this.heroes.size(); i++) {
						Hero hero;
						String[] descriptions = (hero = (Hero) this.heroes.get(i)).stats.getDescriptions();
						for (int j = 0; j < descriptions.length; j++) {
							if (descriptions[j] != null) {
								if (actionMenu.size() == 0) {
									drawLabel(false, hero);
								}
								addText(false, descriptions[j], 16777215, 16777215);
							}
						}
						if (actionMenu.size() > 0) {
							this.heroes.index = i;
							this.resultStep = 4;
							frameCounter = 0L;
							return;
						}
					}
					this.resultStep = 2;
					frameCounter = 0L;
					this.dropTable.index = 0;
					break;
				default:
					break;
				}
				break;
			// Setting inBattle stops every later update before it does any work, so this state
			// runs only once.
			case 4:
				reset();
				inBattle = true;
				paused2 = false;
				this.turnCount = 7;
				Game.nextScene = 36;
				keys.reset();
				break;
			case 5: {
				// The player turn start waits 10 frames, or 15 if any hero's maxFrames is not 7.
				int waitFrames = 10;
				boolean hasEffects = false;
				for (int i = 0; i < this.heroes.size(); i++) {
					if (((Hero) this.heroes.get(i)).hitBoxes != null
							|| ((Hero) this.heroes.get(i)).flipped) {
						hasEffects = true;
					}
					if (((Hero) this.heroes.get(i)).maxFrames != 7) {
						waitFrames = 15;
					}
				}
				if (frameCounter == 1L) {
					actionMenu.clear();
					addText(false, "\u6211\u65b9\u884c\u52a8", 16777215, 16777215);
					for (int i = 0; i < this.enemyList.size(); i++) {
						BattleUnit battleUnit;
						(battleUnit = (BattleUnit) this.enemyList.get(i)).phase = 0;
						battleUnit.blocked = false;
					}
					this.actionMode = 5;
					arrangeUnits(this.heroes);
					for (int i = 0; i < this.heroes.size(); i++) {
						startUnitTurn((Actor) this.heroes.get(i));
					}
					refreshUnits();
					break;
				}
				// Exactly at waitFrames, and only if some hero has hitBoxes or is flipped, the
				// turn state is reset once.
				if ((frameCounter == waitFrames) && hasEffects) {
					resetTurnState(this.heroes);
					refreshUnits();
					break;
				}
				if (frameCounter > waitFrames) {
					for (int i = 0; i < this.heroes.size(); i++) {
						Actor comboTarget;
						// If any hero has maxFrames 9, the pass in turnCount 8 runs first, with
						// the player side marked active.
						if ((comboTarget = (Actor) this.heroes.get(i)).maxFrames == 9) {
							this.turnCount = 8;
							frameCounter = 0L;
							this.playerTurn = true;
							comboTarget.phase = 0;
							this.heroes.index = 0;
							return;
						}
					}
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
				// The enemy turn start waits 5 frames, or 20 if any enemy's maxFrames is not 7.
				int waitFrames = 5;
				for (int i = 0; i < this.enemyList.size(); i++) {
					if (((BattleUnit) this.enemyList.get(i)).maxFrames != 7) {
						waitFrames = 20;
						break;
					}
				}
				if (frameCounter == 1L) {
					actionMenu.clear();
					addText(false, "\u654c\u4eba\u884c\u52a8", 16777215, 16777215);
					for (int i = 0; i < this.heroes.size(); i++) {
						Hero hero;
						if ((hero = (Hero) this.heroes.get(i)).hitTimer != 8) {
							hero.blocked = false;
							hero.phase = 0;
							this.actionMode = 5;
							this.heroes.index = 0;
						}
					}
					arrangeUnits(this.enemyList);
					for (int i = 0; i < this.enemyList.size(); i++) {
						startUnitTurn((BattleUnit) this.enemyList.get(i));
					}
					resetTurnState(this.enemyList);
					// When ambushed with several enemies, all get targetWeight -50 and one at
					// random gets 50. A lone enemy gets maxHitPoints 50 and targetWeight 0
					// instead.
					if (this.ambushed) {
						if (this.enemyList.size() > 1) {
							for (int i = 0; i < this.enemyList.size(); i++) {
								((BattleUnit) this.enemyList.get(i)).targetWeight = -50;
							}
							int chosen = Util.randomRange(0, this.enemyList.size() - 1);
							((BattleUnit) this.enemyList.get(chosen)).targetWeight = 50;
							break;
						}
						if (this.enemyList.size() == 1) {
							((BattleUnit) this.enemyList.get(0)).maxHitPoints = 50;
							((BattleUnit) this.enemyList.get(0)).targetWeight = 0;
						}
					}
					break;
				}
				if (frameCounter > waitFrames) {
					this.turnCount = 1;
					frameCounter = 0L;
					this.playerTurn = false;
				}
				break;
			}
			case 7:
				startBattle(10);
				break;
			case 8:
				if (this.playerTurn) {
					if (this.heroes.index < this.heroes.size()) {
						Actor hero = (Actor) this.heroes.get(this.heroes.index);
						switch (hero.phase) {
						case 0: {
							CommandList side;
							// A hidden unit picks from its own side's list, any other from the
							// enemy list.
							if (hero.hidden) {
								side = this.heroes;
							} else {
								side = this.enemyList;
							}
							// a confused unit picks a random living neighbour as its target
							if ((hero.maxFrames == 9) && (hero.hitTimer != 8)) {
								side.selected = side.index;
								if (Util.randomRange(0, 100) < 50) {
									// Steps with wrap-around, skipping units at hitTimer 8.
									// Getting back to its own index means no other living unit
									// exists, and the pass ends.
									side.selected = (--side.selected < 0) ? side.size() - 1 : side.selected;
									while ((side.selected != side.index)
											&& ((Actor) side.get(side.selected)).hitTimer == 8) {
										side.selected = (--side.selected < 0) ? side.size() - 1 : side.selected;
									}
								} else {
									side.selected = (++side.selected > side.size() - 1) ? 0 : side.selected;
									while ((side.selected != side.index)
											&& ((Actor) side.get(side.selected)).hitTimer == 8) {
										side.selected = (++side.selected > side.size() - 1) ? 0 : side.selected;
									}
								}
								if (side.index == side.selected) {
									this.turnCount = 1;
									hero.frame = 0;
									resetList(side);
									break;
								}
								hero.mana = 1;
								actionMenu.clear();
								hero.phase = 2;
								hero.frame = 0;
								resetList(side);
								break;
							}
							// A unit that is not confused only moves the side index forward; the
							// pass ends after the last unit.
							if (side.index < side.size() - 1) {
								side.index += 1;
								break;
							}
							this.turnCount = 1;
							hero.frame = 0;
							resetList(side);
							break;
						}
						case 1:
							if (this.heroes.index < this.heroes.size()) {
								this.heroes.index += 1;
								break;
							}
							this.turnCount = 1;
							this.heroes.index = 0;
							this.actionMode = 5;
							break;
						case 2:
							performPlayerAction(hero);
							break;
						default:
							break;
						}
						break;
					}
					actionMenu.clear();
					this.heroes.index = 0;
					this.turnCount = 1;
					return;
				}
				break;
			default:
				break;
			}

			// This is reached only when no branch returned early. The returns in the results and
			// turnCount 8 paths skip both updateEffects and the frameCounter increment, so the
			// next tick sees frameCounter 0 rather than 1.
			updateEffects();
			frameCounter += 1L;
			return;
		}
		updateEffects();
	}
}
