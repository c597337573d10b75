package unnamed;

import dream.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
	private static int screenWidth = 176;
	private static int screenHeight = 220;
	public boolean autoPlay = false;
	public boolean paused = false;
	private ScriptTable battleMap;
	public static boolean inBattle;
	public static boolean paused2;
	public static boolean soundOn;
	public int turnCount;
	private boolean ambushed;
	private boolean hasBonusSkill;
	public GameContext background;
	private CommandList heroes;
	private CommandList enemyList;
	private static CommandList effects;
	public static CommandList actionMenu;
	private static CommandList altQueue;
	private Image backgroundImage;
	private Image backgroundImage2;
	private static Image buffImage;
	public static Image background2;
	public static Image cursorImage;
	private int readyCount = 0;
	private int cellWidth = 30;
	private int cellHeight = 30;
	private int baseY = cellHeight + panelHeight;
	private Image backdrop;
	private short[][] frameRects2 = {{0, 0, 35, 31}, {0, 32, 35, 31}, {36, 32, 35, 31}, {36, 0, 35, 31}, {0, 64, 35, 31},
			{18, 96, 17, 17}, {36, 82, 17, 17}, {0, 96, 17, 17}, {36, 64, 17, 17}, {54, 64, 17, 17}};
	public Image cursorImage2;
	public Image altSheet;
	private CommandList actorList;
	private GameContext heroAnim;
	private GameContext attackSprite;
	private GameContext effectSprite;
	private GameContext deathAnim;
	private GameContext poisonEffect;
	private GameContext bleedEffect;
	private Enemy aiData;
	public static long frameCounter;
	private Graphics gfx;
	public int goldReward;
	private CommandList dropTable;
	private int cooldown;
	private int actionMode = 5;
	private boolean fleeing;
	public static int heightOffset = 35;
	private int frameCount;
	private int cursorX;
	private int bossEventState;
	private int animStep;
	private int delay;
	private static boolean battleOver;

	/**
	 * Two overlapping fills leave each corner pixel unpainted. When the two colors differ, a copy
	 * shifted by one pixel is drawn first in n6.
	 */
	private static void drawBorder(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		if (n6 != n5) {
			graphics.setClip(n + 1, n2 + 1, n3, n4);
			graphics.setColor(n6);
			graphics.fillRect(n + 1, n2 + 2, n3, n4 - 2);
			graphics.fillRect(n + 2, n2 + 1, n3 - 2, n4);
		}
		graphics.setClip(n, n2, n3, n4);
		graphics.setColor(n5);
		graphics.fillRect(n, n2 + 1, n3, n4 - 2);
		graphics.fillRect(n + 1, n2, n3 - 2, n4);
	}

	private void drawMonsterCard(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final Hero hero) {
		graphics.setClip(n, n2, n3, n4);
		drawOutline(graphics, n + 1, n2 + 3, n3 - 3, n4 - 6, 16178044, 0, false, false);
		drawOutline(graphics, n + 3, n2 + 1, n3 - 6, n4 - 3, 15971935, 0, false, false);
		// drawOutline leaves the clip narrowed, so it is reset to the full screen before the line.
		gfx.setClip(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight);
		gfx.setColor(16050056);
		gfx.drawLine(n + 3, n2 + 1, n + n3 - 6, n2 + 1);
		drawOutline(graphics, n + 2, n2 + 2, n3 - 4, n4 - 4, n5, n6, true, false);
		if (hero != null) {
			// getAnimation must be at least 1, since it indexes Game.frameRects from 0.
			final int n7 = hero.stats.getAnimation() - 1;
			Util.drawRegion(graphics, backgroundImage2, n + 2, n2 + 2, Game.frameRects[n7][0] + 6, 2, Game.frameRects[n7][2] - 12, n4 - 4);
			gfx.setClip(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight);
			gfx.setColor(16180615);
			gfx.drawLine(n + 4, n2 + 1, n + n3 - 2, n2 + 1);
		}
		drawOutline(graphics, n, n2 + 2, n3 - 1, n4 - 5, 9518848, 0, false, false);
		drawOutline(graphics, n + 2, n2, n3 - 5, n4 - 1, 9518848, 0, false, false);
		Util.drawRegion(graphics, cursorImage2, n, n2, 0, 30, 13, 13);
		Util.drawRegion(graphics, cursorImage2, n, n2 + n4 - 13, 0, 44, 13, 13);
		Util.drawRegion(graphics, cursorImage2, n + n3 - 13, n2, 14, 30, 13, 13);
		Util.drawRegion(graphics, cursorImage2, n + n3 - 13, n2 + n4 - 13, 14, 44, 13, 13);
	}

	private void drawPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		Object o = null;
		if (Game.isSceneHidden()) {
			return;
		}
		// The clip extends 6 pixels on each side so the 14-pixel corner pieces drawn at n-5 and
		// n+n3-8 fit.
		graphics.setClip(n - 6, n2 - 6, n3 + 12, n4 + 12);
		graphics.setColor(16115896);
		graphics.fillRect(n, n2, n3, n4);
		drawOutline(graphics, n - 2, n2 - 2, n3 + 5, n4 + 5, 6890006, 0, true, false);
		drawOutline(graphics, n, n2, n3, n4, 16504470, 0, false, false);
		drawOutline(graphics, n + 2, n2 + 2, n3 - 3, n4 - 3, 16157468, 0, true, false);
		Util.drawRegion(graphics, cursorImage2, n - 5, n2 - 5, 0, 0, 14, 14);
		Util.drawRegion(graphics, cursorImage2, n - 5, n2 + n4 - 8, 0, 15, 14, 14);
		Util.drawRegion(graphics, cursorImage2, n + n3 - 8, n2 - 5, 15, 0, 14, 14);
		Util.drawRegion(graphics, cursorImage2, n + n3 - 8, n2 + n4 - 8, 15, 15, 14, 14);
	}

	private static void drawOutline(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b, final boolean b2) {
		graphics.setColor(n5);
		// The clip is one pixel larger because drawRect covers width+1 by height+1 pixels. The
		// clip stays narrowed afterwards.
		graphics.setClip(n - 1, n2 - 1, n3 + 2, n4 + 2);
		if (b) {
			graphics.fillRect(n, n2, n3, n4);
			return;
		}
		graphics.drawRect(n, n2, n3, n4);
	}

	/**
	 * Equals n*n2/100, truncated. For example, percentOf(200,15) is 30. n*n2 must stay under about
	 * 21 million, or the product times 100 leaves int range.
	 */
	public static int percentOf(final int n, final int n2) {
		return n * n2 * 100 / 10000;
	}

	private void spawnMissile(final Actor actor) {
		// hasTarget allows one missile per actor until it is cleared.
		if (actor.hasTarget) {
			return;
		}
		actor.hasTarget = true;
		final Effect effect;
		(effect = new Effect(null, actor.speed, actor.experience + 1, (byte)0)).kind = -18;
		effect.slot = 2;
		if (actor.hidden) {
			final Effect effect2 = effect;
			effect2.posX -= 10;
		}
		effect.height = actor.getWidth(0);
		effect.frameHeight = 0;
		effect.offsetX = -12;
		actorList.add(effect);
		SpriteRenderer.effects.add(effect);
	}

	private void spawnDamageText(final Actor actor, final boolean b, final int frameWidth, final int slot) {
		final Effect effect;
		(effect = new Effect(null, actor.attackPower, baseY + 1, (byte)0)).frameWidth = frameWidth;
		// Each slot stacks the text 14 pixels higher.
		effect.posY = actor.defense + 1 - slot * 14;
		effect.attached = true;
		effect.height = actor.getWidth(0) / 2;
		// Only slot 0 on an active effect gets a random drift, with its direction set by b.
		if (effect.active && slot == 0) {
			effect.frameHeight = (b ? -1 : 1) * Util.random(3, 5);
			effect.offsetX = -1 * Util.random(5, 8);
		}
		else {
			effect.frameHeight = 0;
			effect.offsetX = -12;
		}
		effect.kind = -14;
		effect.slot = slot;
		effect.age = 0;
		actorList.add(effect);
		SpriteRenderer.effects.add(effect);
	}

	/**
	 * A null array marks the actor alive and sets hitBoxes[5] to {1,1}. Otherwise nothing changes
	 * unless array[3] exceeds 1.
	 */
	private static void applySkillLevel(final int[] array, final int n, final Actor actor, final int n2) {
		if (array == null) {
			actor.alive = true;
			actor.hitBoxes[5] = null;
			actor.hitBoxes[5] = new int[2];
			for (int i = 0; i < actor.hitBoxes[5].length; ++i) {
				actor.hitBoxes[5][i] = 1;
			}
			return;
		}
		if (array[3] > 1) {
			int n3 = 0;
			switch (n) {
				case 1: {
					n3 = 0;
					break;
				}
				case 3: {
					n3 = 1;
					break;
				}
				case 5: {
					n3 = 2;
					break;
				}
				case 6: {
					n3 = 3;
					break;
				}
				case 7: {
					n3 = 4;
					break;
				}
				case 11: {
					n3 = 5;
					break;
				}
				case 12: {
					n3 = 6;
					break;
				}
			}
			if (n == 1 || n == 3) {
				actor.hitBoxes[n3] = null;
				actor.hitBoxes[n3] = new int[array[3] - 1];
				for (int j = 0; j < actor.hitBoxes[n3].length; ++j) {
					if (array.length == 4) {
						// Splits n2 evenly. With n2 300 and array[3] 4, each entry is 75. Arrays
						// of other lengths leave zeros.
						actor.hitBoxes[n3][j] = percentOf(n2, 100 / array[3]);
					}
					else if (array.length == 5) {
						actor.hitBoxes[n3][j] = percentOf(actor.battler.maxHp, Util.random(1, 10));
					}
				}
			}
			else {
				actor.hitBoxes[n3] = null;
				actor.hitBoxes[n3] = new int[array[3]];
				for (int k = 0; k < actor.hitBoxes[n3].length; ++k) {
					actor.hitBoxes[n3][k] = n2;
				}
			}
		}
	}

	/**
	 * Returns 50 or 100 without rolling when the target is inBattle or paused. Otherwise the crit
	 * chance is 5*attacker agility/target agility percent, capped at 50. For example, 40 against
	 * 20 gives 10%. Target agility must be nonzero. A target whose finished flag is already set
	 * gets 150 without a successful roll.
	 */
	private static int calcCritMultiplier(final Actor actor, final Actor actor2) {
		if (actor2.inBattle) {
			actor2.finished = false;
			return 50;
		}
		if (actor2.paused) {
			actor2.finished = false;
			return 100;
		}
		final int n;
		final int n2 = 5 * actor.battler.agility / actor2.battler.agility;
		if (Util.random(0, 100) < ((n = n2) < 50 ? n : 50)) {
			actor2.finished = true;
		}
		if (actor2.finished) {
			return 150;
		}
		return 100;
	}

	private int calcDamage(final Actor actor, final Actor actor2) {
		CommandList skillData = null;
		int[] array = null;
		actor2.defense = actor2.experience;
		int n;
		if (actor.mana == 1) {
			n = actor.getSpeed();
		}
		else {
			n = actor.getMaxHealth();
			if (actor.mana == 2) {
				n = actor.getSpeed();
			}
			skillData = Game.skillTable.getSkillData(actor.maxMana, actor.turnCount);
		}
		if (!autoPlay) {
			actor2.finished = false;
		}
		if (skillData != null) {
			array = (int[])skillData.get(0);
		}
		if (actor2.battler.id > 3000 && actor.flipped) {
			n = n * 3 / 10;
		}
		int n3 = 0;
		switch (actor.mana) {
			case 1: {
				// A plain attack takes (n - defense) times the crit multiplier, then halves it.
				// With n 80, defense 20 and crit 150 that is percentOf(60,150)=90, then 45.
				n3 = percentOf(percentOf(n - actor2.getDefense(), calcCritMultiplier(actor, actor2)), 50);
				break;
			}
			default: {
				// For a skill hit, defense is reduced by the skill cost as a percent, then scaled
				// by array[2], the crit multiplier and a roll of 90 to 110, and divided by
				// array[3]. With n 100, defense 40, cost 25, array[2] 100, array[3] 1, crit 100
				// and roll 100, the result is 70. array must be non-null and array[3] nonzero, so
				// any actor with mana other than 1 needs skill data.
				final int n6 = n - (actor2.getDefense() * 100 - actor2.getDefense() * Game.skillTable.getSkillCost(actor.maxMana)) / 100;
				final int n7 = n6 * array[2];
				final int n8 = n7 * calcCritMultiplier(actor, actor2);
				final int n9 = n8 / 100 / array[3];
				final int n2;
				if ((n3 = (n2 = n9 * Util.random(90, 110) / 10000)) <= 0) {
					n3 = 1;
					break;
				}
				break;
			}
		}
		// A target whose maxFrames is 3 loses that ailment on every hit, before a new ailment can
		// be rolled.
		if (actor2.maxFrames == 3) {
			actor2.maxFrames = 7;
			actor2.frameData[2] = null;
		}
		// The ailment chance is array2[2] percent. When array2[1] is 2, it applies only on a
		// critical hit.
		if (actor2.stamina >= actor.luck - 1) {
			int n4 = 0;
			if (skillData != null && skillData.size() > 1) {
				final int[] array2 = (int[])skillData.get(1);
				if (Util.random(0, 100) < array2[2]) {
					n4 = 1;
					if (array2[1] == 2 && !actor2.finished) {
						n4 = 0;
					}
				}
				if (n4 != 0 && !actor2.paused) {
					if (!actor2.visible) {
						actor2.selected = true;
					}
					final int n5 = array2[0];
					// status 7 means no ailment
					if (!actor2.alive && n5 != 7) {
						int n10 = 0;
						// For mana 1 this stays 0, so the ailment arrays below come out empty.
						if (actor.mana != 1) {
							n10 = ((int[])Game.skillTable.getSkillData(actor.maxMana, actor.turnCount).get(1))[3];
						}
						switch (n5) {
							case 1: {
								actor2.frameData[0] = null;
								actor2.frameData[0] = new int[n10];
								for (int i = 0; i < actor2.frameData[0].length; ++i) {
									// Entry i is 3*(i+1) percent of max HP. With max HP 200 and
									// three entries, the values are 6, 12 and 18.
									actor2.frameData[0][i] = percentOf(actor2.battler.maxHp, 3 * (i + 1));
								}
								actor2.maxFrames = 1;
								break;
							}
							case 2: {
								actor2.frameData[1] = null;
								actor2.frameData[1] = new int[n10];
								actor2.maxFrames = 2;
								break;
							}
							case 3: {
								actor2.frameData[2] = null;
								actor2.frameData[2] = new int[n10];
								for (int k = 0; k < actor2.frameData[2].length; ++k) {
									actor2.frameData[2][k] = percentOf(actor2.battler.maxMp, 5);
									if (actor2.frameData[2][k] <= 1) {
										actor2.frameData[2][k] = 1;
									}
								}
								actor2.maxFrames = 3;
								break;
							}
							case 4: {
								actor2.frameData[3] = null;
								// This ailment always gets exactly three entries, whatever the
								// skill's count.
								actor2.frameData[3] = new int[3];
								actor2.minX = -percentOf(actor2.getDefense(), 30);
								for (int l = 0; l < actor2.frameData[3].length; ++l) {
									actor2.frameData[3][l] = percentOf(actor2.battler.maxHp, 2);
									if (actor2.frameData[3][l] <= 1) {
										actor2.frameData[3][l] = 1;
									}
								}
								actor2.maxFrames = 4;
								break;
							}
							case 5: {
								actor2.frameData[4] = null;
								actor2.frameData[4] = new int[n10];
								for (int n11 = 0; n11 < actor2.frameData[4].length; ++n11) {
									actor2.frameData[4][n11] = 0;
								}
								actor2.maxFrames = 5;
								break;
							}
						}
					}
					// maxFrames 7 means no ailment, so text is shown only when one is active.
					if (actor2.maxFrames != 7) {
						altQueue.clear();
						final Actor actor3 = actor2;
						final SpriteRenderer spriteRenderer = this;
						final String name = actor3.battler.name;
						switch (actor3.maxFrames) {
							case 1: {
								spriteRenderer.addText(true, name + " \u6d41\u8840\u4e86", 16711680, 16711680);
								break;
							}
							case 2: {
								spriteRenderer.addText(true, name + " \u4e2d\u6bd2\u4e86", 6669328, 6669328);
								break;
							}
							case 3: {
								spriteRenderer.addText(true, name + " \u51bb\u4f24\u4e86", 4091120, 4091120);
								break;
							}
							case 4: {
								spriteRenderer.addText(true, name + " \u70e7\u4f24\u4e86", 3736586, 3736586);
								break;
							}
							case 5: {
								spriteRenderer.addText(true, name + " \u9ebb\u75f9\u4e86", 14857530, 14857530);
								break;
							}
						}
					}
				}
			}
		}
		if (actor2.battler.id == 3002) {
			// Keeps the larger of half the damage and damage minus 100. 300 becomes 200, and 150
			// becomes 75.
			n3 = ((n3 / 2 > n3 - 100) ? (n3 / 2) : (n3 - 100));
		}
		if (hasBonusSkill) {
			if (actor2.battler.id == 3005) {
				if (enemyList.size() == 1) {
					actor2.hitPoints = 100;
				}
				else {
					actor2.hitPoints = 0;
				}
			}
		}
		// hitPoints and maxHitPoints are percent bonuses. With 120 damage and hitPoints 50, the
		// damage becomes 180.
		if (actor2.hitPoints != 0) {
			n3 += n3 * actor2.hitPoints / 100;
		}
		if (actor.maxHitPoints != 0) {
			n3 += n3 * actor.maxHitPoints / 100;
		}
		if (actor2.battler.id == 3001 && !actor2.usable && !actor2.confirmed && !actor2.visible) {
			if (Util.random(0, 100) <= 25) {
				actor2.usable = true;
				addText(true, "\u4e09\u592a\u5b50\u5bb3\u6015\u4e86\uff01", 16777215, 16777215);
			}
		}
		if (actor2.battler.id == 3004) {
			// n12 is the percent of HP missing, so max HP must be nonzero. With baseAttack 40 and
			// half HP lost, hpBar is 40*50*3/200 = 30. The floor is 1.
			final int n12 = (actor2.battler.maxHp - actor2.battler.currentHp) * 100 / actor2.battler.maxHp;
			addText(true, "\u9f99\u738b\u66b4\u6012\u4e86\uff01", 16777215, 16777215);
			actor2.hpBar = actor2.battler.baseAttack * n12 * 3 / 200;
			actor2.maxX = actor2.battler.baseDefense * n12 * 3 / 200;
			if (actor2.hpBar < 1) {
				actor2.hpBar = 1;
			}
			if (actor2.maxX < 1) {
				actor2.maxX = 1;
			}
		}
		// These checks run in order. Paused beats alive, and alive forces damage to 1.
		if (actor2.alive) {
			n3 = 1;
		}
		if (actor2.paused) {
			// -999 is returned in place of damage and bypasses the floor of 1 below.
			return -999;
		}
		if (n3 <= 0) {
			return 1;
		}
		return n3;
	}

	private void spawnStatusEffect(final int status, final Actor actor) {
		if (status == 7) {
			return;
		}
		final int x = actor.speed;
		// Sits half a sprite above the actor, raised by heightOffset when elevated, then lowered
		// by 10.
		int y = actor.defense - (actor.elevated ? heightOffset : 0) - actor.getWidth(actor.getState()) / 2;
		y += 10;
		int startFrame = 0;
		int frames = 0;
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
				actor.setState(6);
				break;
			}
		}
		addEffect(deathAnim, x, y, actor.speed, actor.experience, true, false, startFrame, frames, 0, 0, 0, effects.indexOf(actor), -200, -16, 12);
	}

	private void spawnHitEffect(final Actor actor, final boolean b) {
		final Effect effect;
		if (b) {
			final int x = actor.attackPower;
			final int y = actor.defense - actor.getWidth(0) / 2;
			(effect = new Effect(heroAnim, x, y, (byte)0)).layer = actor.experience + 1;
			if (actor.elevated) {
				effect.posY -= heightOffset;
			}
			effect.attached = true;
		}
		else {
			final int x = actor.attackPower;
			final int y = actor.defense - actor.getWidth(0) / 2;
			(effect = new Effect(heroAnim, x, y, (byte)0)).layer = actor.experience + 10;
			if (actor.elevated) {
				effect.posY -= heightOffset;
			}
			effect.attached = true;
		}
		effect.setMode((byte)2);
		effect.setAnimation(0, (byte)2);
		effect.kind = -10;
		actorList.add(effect);
		SpriteRenderer.effects.add(effect);
	}

	private void updateEffects() {
		removeDeadUnits(actorList);
		for (int n = 0; n < actorList.size(); ++n) {
			final Effect effect;
			switch ((effect = (Effect)actorList.get(n)).kind) {
				case -11: {
					final Effect effect2;
					++(effect2 = effect).age;
					if (effect2.age == 1) {
						effect2.offsetY = effect2.frameHeight;
						effect2.width2 = effect2.offsetX;
						break;
					}
					if (effect2.age >= 1) {
						effect2.posX += effect2.offsetY;
						effect2.height -= effect2.width2;
						++effect2.width2;
						if (effect2.age > 9) {
							effect2.stage = 11;
							break;
						}
						break;
					}
					break;
				}
				case -14:
				case -18: {
					final Effect effect3 = effect;
					if (effect.active && effect3.slot == 0) {
						++effect3.age;
						if (effect3.age == 1) {
							effect3.offsetY = effect3.frameHeight;
							effect3.width2 = effect3.offsetX;
							break;
						}
						if (effect3.age >= 1) {
							effect3.posX += effect3.offsetY;
							effect3.height -= effect3.width2;
							effect3.width2 += 2;
							if (effect3.height <= 0) {
								effect3.stage = 11;
								break;
							}
							break;
						}
						break;
					}
					else {
						++effect3.age;
						if (effect3.age == 1) {
							effect3.width2 = effect3.offsetX;
							break;
						}
						if (effect3.age >= 1) {
							// Outside slot 0, the height changes only on even frames and the
							// effect ends after age 10.
							if (SpriteRenderer.frameCounter % 2L == 0L) {
								effect3.height -= effect3.width2;
								++effect3.width2;
							}
							if (effect3.age > 10) {
								effect3.stage = 11;
								break;
							}
							break;
						}
						break;
					}
				}
				case -16: {
					final Effect effect4;
					++(effect4 = effect).age;
					if (effect4.age > effect4.delay) {
						final int stage = 11;
						final Effect effect5 = effect4;
						effect4.stage = stage;
					}
					break;
				}
				case -10: {
					if (effect.isLastFrame()) {
						effect.stage = 11;
						break;
					}
					break;
				}
			}
		}
	}

	/**
	 * Adds every entry of list to effects. Nothing is removed.
	 */
	private static void removeFromSprites(final CommandList list) {
		for (int n = 0; n < list.size(); ++n) {
			final Actor actor = (Actor)list.get(n);
			SpriteRenderer.effects.add(actor);
		}
	}

	public final void reset() {
		if (autoPlay) {
			goldReward = 0;
		}
		// Only the first hero with id 1003 gets its bonus HP and MP removed, because
		// bossEventState is zeroed at that point. HP and MP are then refilled to max.
		if (heroes != null) {
			for (int i = 0; i < heroes.size(); i++) {
				final Hero hero;
				if ((hero = (Hero)heroes.get(i)).battler.id == 1003 && bossEventState > 0) {
					bossEventState = 0;
					hero.battler.maxHp -= hero.bonusHp;
					hero.battler.maxMp -= hero.bonusMp;
					hero.battler.currentHp = hero.battler.maxHp;
					hero.battler.currentMp = hero.battler.maxMp;
				}
				hero.stats.mode = hero.savedMode;
				// A hero with maxFrames 2 keeps status 2 after battle. Every other hero is cleared
				// to 7.
				if (hero.maxFrames != 2) {
					hero.maxFrames = 7;
					hero.battler.status = 7;
				}
				else {
					hero.maxFrames = 7;
					hero.battler.status = 2;
				}
				hero.getSprite().release();
			}
			heroes.clear();
			heroes = null;
		}
		if (enemyList != null) {
			for (int i = 0; i < enemyList.size(); i++) {
				final EnemyUnit unit;
				(unit = (EnemyUnit)enemyList.get(i)).stats.mode = unit.savedMode;
				unit.maxFrames = 7;
				unit.battler.status = 7;
				if (unit.getSprite() != null) {
					unit.getSprite().release();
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
		cellWidth = cellHeight;
		readyCount = 0;
		if (dropTable != null) {
			dropTable.clear();
			dropTable = null;
		}
		actionMode = 5;
		// These four sprites are released together, so they must all be set whenever heroAnim is.
		if (heroAnim != null) {
			heroAnim.release();
			deathAnim.release();
			effectSprite.release();
			poisonEffect.release();
		}
		if (attackSprite != null) {
			attackSprite.release();
			attackSprite = null;
		}
		bleedEffect = null;
		backdrop = null;
		cursorImage2 = null;
		altSheet = null;
		backgroundImage2 = null;
		background2 = null;
		cursorImage = null;
		background = null;
		bossEventState = 0;
	}
}
