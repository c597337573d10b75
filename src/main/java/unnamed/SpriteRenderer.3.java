package unnamed;

import dream.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {

	private static int screenWidth = 176;
	private static int screenHeight = 220;
	public boolean autoPlay = false;
	public boolean ai = false;
	private int lineHeight = Game.font.getHeight() + 4;
	private ScriptTable battleMap;
	public static boolean inBattle;
	public static boolean paused2;
	public static boolean battleOver;
	public int turnCount;
	private boolean playerTurn = true;
	public ResourceFile background;
	private ObjectList heroes;
	private ObjectList enemyList;
	private static ObjectList actorList;
	public static ObjectList actionMenu;
	private static ObjectList altQueue;
	private Image backgroundImage;
	private static short[][] iconRects = {{60, 0, 15, 15}, {0, 0, 15, 15}, {45, 0, 15, 15}, {30, 0, 15, 15}, {15, 0, 15, 15}};
	public static Image cursorImage;
	private Image highlightImage;
	private int panelHeight = 125;
	private int cellWidth = 30;
	private int baseY = 30;
	private int maxCellWidth = baseY + panelHeight;
	private int cellHeight = 65;
	private Image backdrop;
	public Image cursorImage2;
	private ObjectList effectList;
	private ResourceFile aiData;
	private BattleData battleData;
	private short[] frameData;
	public static long frameCounter;
	private Graphics gfx;
	private Game game;
	private int cooldown;
	private int delay;
	private int actionMode = 5;
	private ObjectList particles;
	private ParticleSprite particleSprite;
	private int cursorX;
	private int cursorY;
	private int lastDamage;
	private int topIconIndex;
	private boolean disturbance;

	public final void paint(Graphics graphics) {
		Actor actor, actor2;
		Effect entity;
		// Nothing is drawn while paused. While loading, the state change replaces the frame.
		if (Game.isPaused()) {
			return;
		}
		gfx = graphics;
		if (game.loading) {
			game.changeState(Game.nextState);
			return;
		}
		// A full redraw runs every frame without an overlay. With an overlay it runs only once per
		// redraw request.
		if (!game.overlay || game.overlay && game.redraw) {
			if (game.redraw) {
				game.redraw = false;
			}
			removeDeadUnits(actorList);
			gfx.setClip(0, 0, screenWidth, screenHeight);
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			Tools.drawImage(gfx, backgroundImage, 0, baseY);
			// insertion sort of the actors by their vertical position
			for (int i = 1; i < actorList.size(); i++) {
				// Triggered actors sort by height, and all others by posY. The strict comparison
				// keeps equal keys in their order. Actors later in the list are drawn on top.
				for (int i2 = i; i2 > 0; i2--) {
					actor = (Actor)actorList.get(i2);
					actor2 = (Actor)actorList.get(i2 - 1);
					boolean flag2;
					if (actor.triggered && actor2.triggered) {
						flag2 = actor.height < actor2.height;
					} else if (actor.triggered) {
						flag2 = actor.height < actor2.posY;
					} else if (actor2.triggered) {
						flag2 = actor.posY < actor2.height;
					} else {
						flag2 = actor.posY < actor2.posY;
					}
					if (flag2) {
						actor = (Actor)actorList.get(i2);
						actorList.set(i2, actorList.get(i2 - 1));
						actorList.set(i2 - 1, actor);
						continue;
					}
					break;
				}

			}

			for (int i = 0; i < actorList.size(); i++) {
				actor = (Actor)actorList.get(i);
				if (actor.rendered) {
					entity = (Effect)actor;
					// Finished effects drift by (offsetY, width2) each frame. Kinds -20 and -21
					// are excluded because they use those fields as an origin or size.
					if (entity.finished2 && entity.kind != -20 && entity.kind != -21) {
						entity.posX += entity.offsetY;
						entity.posY += entity.width2;
					}
				}
				switch (actor.kind) {
				case -21:
					// wave trail drawn back from the head
					entity = (Effect)actorList.get(i);
					if (entity != null) {
						entity.setAnimation(6, (byte)3);
						entity.step++;
						entity.posX = entity.offsetY + 40 * entity.step;
						entity.posY = entity.width2;
						if (entity.posX < screenWidth + 20) {
							entity.draw(gfx);
						}
						entity.setAnimation(7, (byte)3);
						int segment = entity.getWidth(7);
						entity.posX = entity.offsetY + segment;
						entity.posY = entity.width2;
						entity.draw(gfx);
						// The head advances 40 px per frame, and the trail fills the distance back
						// to offsetY with 40 * step / segment copies. For example, step 3 and
						// segment 20 give 6 copies. segment must be positive or the division
						// throws.
						for (int k = 0; k < 40 * entity.step / segment; k++) {
							entity.posX = entity.offsetY + 40 * entity.step - k * segment;
							// The trail follows a triangle wave with a 12-segment period and
							// amplitude 6. Offsets run 0, -2, -4, then -6 up to 4, then 6, 4, 2.
							int wave = k % 12;
							if (wave < 3) {
								entity.posY = entity.width2 - (wave << 1);
							} else if (wave < 9 && wave >= 3) {
								entity.posY = entity.width2 - 6 + (wave - 3 << 1);
							} else if (wave < 12 && wave >= 9) {
								entity.posY = entity.width2 + 6 - (wave - 9 << 1);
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
						entity = (Effect)actorList.get(i);
						int alpha;
						if (entity.inverted) {
							// Alpha scales elapsed/duration to 0..255, and duration must be
							// nonzero. For example, elapsed 10 of 40 gives 63 when fading in and
							// 192 when fading out. Once elapsed passes duration, the clamps below
							// hold alpha at 0 or 255.
							alpha = 255 * entity.elapsed / entity.duration;
						} else {
							alpha = 255 - 255 * entity.elapsed / entity.duration;
						}
						if (alpha < 5) {
							alpha = 0;
						}
						if (alpha > 250) {
							alpha = 255;
						}
						Tools.fillAlphaRect(gfx, entity.posX, entity.posY, entity.offsetY, entity.width2, entity.step, alpha);
						entity.elapsed++;
						break;
					}
				case -19:
					// particles; the first entry holds the emitter data
					if (particleSprite != null && particles != null) {
						// Entry 0 of particles is the emitter {x, y, w, h, sprite, mode}. Every
						// later entry is one particle whose fields depend on the mode.
						int[] emitter = (int[])particles.get(0);
						for (int k = 1; k < particles.size(); k++) {
							int[] particle = (int[])particles.get(k);
							particleSprite.drawFrame(gfx, particle[0], particle[1], emitter[4], particle[4]);
							switch (emitter[5]) {
							case 0:
								particle[0] += particle[2];
								particle[1] += particle[3];
								particle[4]++;
								if (!(particle[0] <= emitter[0] + emitter[2] && particle[0] >= emitter[0] && particle[1] <= emitter[1] + emitter[3]
										&& particle[1] >= emitter[1] && particle[4] <= aiData.getValue(emitter[4]))) {
									resetParticle(particleSprite.getSource(), emitter[4], emitter[5], particle, emitter[0], emitter[1], emitter[2], emitter[3]);
								}
								break;
							case 1:
								particle[0] += particle[2];
								particle[1] += particle[3];
								particle[4]++;
								if (particle[4] > particleSprite.frameCount(emitter[4])) {
									resetParticle(particleSprite.getSource(), emitter[4], emitter[5], particle, emitter[0], emitter[1], emitter[2], emitter[3]);
								}
								break;
							case 2:
								// This runs once per particle per frame, so the emitter rectangle
								// changes as many times as there are particles.
								emitter[0]--;
								emitter[1]++;
								emitter[2]++;
								emitter[3]++;
								particle[0] = Tools.random(emitter[0], emitter[0] + emitter[2]);
								particle[1] = Tools.random(emitter[1], emitter[1] + emitter[3]);
								particle[2]--;
								if (particle[2] <= 0) {
									for (int m = 0; m < effectList.size(); m++) {
										Effect effect = (Effect)effectList.get(m);
										if (effect.state >= 7 && effect.kind == -19) {
											effect.blocked = true;
										}
									}
								}
								break;
							case 3:
								particle[0] += particle[2];
								particle[1] += particle[3];
								particle[4]++;
								if (particle[4] > particleSprite.frameCount(emitter[4])) {
									for (int m = 0; m < effectList.size(); m++) {
										Effect effect = (Effect)effectList.get(m);
										if (effect.kind == -19) {
											effect.blocked = true;
										}
									}
								}
								break;
							case 4:
								// Mode 4 moves each particle in a straight line from its start
								// (particle[2], particle[3]) to the emitter origin over
								// particle[6] steps, with particle[5] as progress. For example,
								// start 100, target 20, 8 steps, progress 2 gives 100 - 80 * 2 / 8
								// = 80. particle[6] must be nonzero.
								particle[0] = particle[2] - (particle[2] - emitter[0]) * particle[5] / particle[6];
								particle[1] = particle[3] - (particle[3] - emitter[1]) * particle[5] / particle[6];
								particle[5]++;
								if (particle[5] >= particle[6]) {
									for (int m = 0; m < effectList.size(); m++) {
										Effect effect = (Effect)effectList.get(m);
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
					entity = (Effect)actorList.get(i);
					gfx.setColor(0xffffff);
					gfx.setClip(0, 0, screenWidth, screenHeight);
					gfx.drawString("\u95ea\u907f", entity.posX, entity.posY - entity.elevation, 20);
					break;
				case -14:
					entity = (Effect)actorList.get(i);
					drawNumber(gfx, entity.frameWidth, entity.posX, entity.posY - entity.elevation, 1, entity.state);
					break;
				case -12:
					entity = (Effect)actorList.get(i);
					if (entity != null) {
						switch (entity.effectType) {
						case 1:
							{
								// The effect is always drawn for the first 6 ticks, then only on
								// even frames. offsetY keeps only its sign: speed 3 on ticks 2 to
								// 5, otherwise 1, and 0 after tick 6. Position changes only after
								// tick 3.
								if (entity.ticks < 6 || frameCounter % 2L == 0L) {
									entity.drawFrame(gfx, entity.posX, entity.posY, entity.duration, entity.currentFrame(), entity.clipX, entity.clipY, entity.clipWidth, entity.clipHeight);
								}
								entity.ticks++;
								if (entity.ticks > 1 && entity.ticks < 6) {
									if (entity.offsetY > 0) {
										entity.offsetY = 3;
									} else {
										entity.offsetY = -3;
									}
								} else if (entity.offsetY > 0) {
									entity.offsetY = 1;
								} else {
									entity.offsetY = -1;
								}
								if (entity.ticks > 6) {
									entity.offsetY = 0;
									entity.width2 = 0;
								}
								if (entity.ticks > 3) {
									entity.posX += entity.offsetY;
									entity.posY += entity.width2;
								}
								// move the vertical speed one step towards zero
								int speed = entity.width2;
								// For example, a vertical speed of 3 becomes 2, 1, then 0, and 0
								// stays 0.
								entity.width2 = Math.abs(speed) >= 1 ? speed > 0 ? speed - 1 : speed + 1 : 0;
								if (entity.ticks > 10) {
									entity.phase = 11;
								}
								break;
							}
						case 3:
							if (enemyList.size() > 0) {
								entity.ticks += 2;
								if (!entity.inverted) {
									entity.drawFrame(gfx, entity.posX, entity.posY, 0, entity.currentFrame(), entity.clipX, entity.clipY, entity.clipWidth, entity.clipHeight);
								}
								if (entity.offsetY == 0 && !entity.inverted) {
									int roll = Tools.random(0, 100);
									if (roll < 10) {
										entity.offsetY = -5;
									} else if (roll > 90) {
										// The checks run in order. Rolls not caught by an earlier
										// branch, including 50 to 59, fall through to 6.
										entity.offsetY = 5;
									} else if (roll < 20) {
										entity.offsetY = -3;
									} else if (roll < 30) {
										entity.offsetY = -6;
									} else if (roll < 40) {
										entity.offsetY = -3;
									} else if (roll < 50) {
										entity.offsetY = 3;
									} else if (roll >= 60 && roll < 70) {
										entity.offsetY = 4;
									} else {
										entity.offsetY = 6;
									}
								}
								entity.posX += entity.offsetY;
								entity.posY += entity.width2;
								// The effect ends once it drifts more than 18 px from originX.
								// When inverted, it ends after 15 ticks, which is 8 frames since
								// ticks grows by 2.
								if (Math.abs(entity.posX - entity.originX) > 18) {
									entity.phase = 11;
								}
								if (entity.inverted && entity.ticks > 15) {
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
					entity = (Effect)actorList.get(i);
					gfx.setColor(0xff0000);
					gfx.setClip(0, 0, screenWidth, screenHeight);
					gfx.drawLine(entity.posX, entity.posY - entity.elevation, entity.posX + 1, entity.posY - entity.elevation);
					break;
				default:
					actor.draw(gfx);
					if (turnCount == 1) {
						if (playerTurn && turnCount != 3 && turnCount != 4 && turnCount != 0) {
							switch (actionMode) {
							case 1:
								if (enemyList.size() > 0 && actor.dirty && !actor.hidden) {
									drawEnemyMarker(gfx, actor);
								}
								break;

							case 2:
								if (heroes.size() > 0 && actor.dirty && actor.hidden) {
									drawTopIcon(gfx, actor);
								}
								break;

							case 5:
								if (actor == heroes.get(heroes.current) && !actor.blocked) {
									drawTopIcon(gfx, actor);
								}
								break;

							case 6:
								if (heroes.size() > 0 && !actor.blocked && actor == heroes.get(heroes.current)) {
									drawTopIcon(gfx, actor);
								}
								break;
							}
						}
					} else {
						if (turnCount == 2) {
							switch (actionMode) {
							case 1:
								if (enemyList.size() > 0 && actor.dirty && !actor.hidden) {
									drawEnemyMarker(gfx, actor);
								}
								break;

							case 2:
								if (heroes.size() > 0 && actor.dirty && actor.hidden) {
									drawTopIcon(gfx, actor);
								}
								break;

							case 5:
								if (actor == heroes.get(heroes.current) && !actor.blocked) {
									drawTopIcon(gfx, actor);
								}
								break;
							}
						}
					}
					break;
				}
			}

			if (playerTurn) {
				switch (actionMode) {
				default:
					break;

				case 4:
					drawResultList(Game.resultList, gfx);
					break;

				case 6:
					drawResultList(((Hero)heroes.get(heroes.current)).profile.portrait, gfx);
					break;

				case 0:
					if (heroes.size() > 0) {
						Hero hero = (Hero)heroes.get(heroes.current);
						if (hero.idle == 0) {
							// Five direction tiles form a cross 18 px apart, centred on the
							// current hero. The tile for hero.direction is then drawn again
							// highlighted.
							int j3 = hero.posX - hero.getWidth(0) / 2;
							if (hero.battler.id == 1003) {
								j3 += 10;
							}
							int k3 = hero.posY - hero.getHeight(0) / 2;
							drawSprite(gfx, backdrop, j3, k3 - 18, 2, false);
							drawSprite(gfx, backdrop, j3 - 18, k3, 3, false);
							drawSprite(gfx, backdrop, j3 + 18, k3, 1, false);
							drawSprite(gfx, backdrop, j3, k3 + 18, 4, false);
							drawSprite(gfx, backdrop, j3, k3, 0, false);
							Image buffer1;
							// The alternate image marks a direction that differs from the facing
							// under autoPlay. It falls back to the normal tiles when that image is
							// not loaded.
							if (autoPlay && hero.facing != hero.direction) {
								if (highlightImage != null) {
									buffer1 = highlightImage;
								} else {
									buffer1 = backdrop;
								}
							} else {
								buffer1 = backdrop;
							}
							switch (hero.direction) {
							default:
								break;

							case 0:
								drawSprite(gfx, buffer1, j3, k3, 0, true);
								break;

							case 1:
								drawSprite(gfx, buffer1, j3 + 18, k3, 1, true);
								break;

							case 2:
								drawSprite(gfx, buffer1, j3, k3 - 18, 2, true);
								break;

							case 3:
								drawSprite(gfx, buffer1, j3 - 18, k3, 3, true);
								break;

							case 4:
								drawSprite(gfx, buffer1, j3, k3 + 18, 4, true);
								break;
							}
						}
					}
					break;
				}
			}

			// top1 is 220 - 125 - 30 = 65. The hero panel therefore starts at y 155, and the cards
			// at y 165 with a height of 44.
			int top1 = screenHeight - panelHeight - baseY;
			int j1 = 0;
			drawPanel(gfx, 1, screenHeight - top1, screenWidth - 3, top1 - 4);
			// three hero cards, the selected one twice as wide
			for (int i1 = 0; i1 < 3; i1++) {
				int y2 = screenHeight - top1 + 4 + 6;
				int width = screenWidth - 14;
				int height = top1 - 11 - 10;
				if (!autoPlay) {
					if (i1 >= heroes.size()) {
						drawHeroCard(gfx, j1 + 5, y2, width / 4, height, null, false);
					} else {
						Hero hero = (Hero)heroes.get(i1);
						if (i1 == heroes.current) {
							drawHeroCard(gfx, j1 + 5, y2, width / 2, height, hero, true);
						} else {
							drawHeroCard(gfx, j1 + 5, y2, width / 4, height, hero, false);
						}
					}
				}
				// The selected card is (176 - 14) / 2 = 81 wide and the others 40, plus a 2 px
				// gap. The offset advances even under autoPlay, when no cards are drawn.
				if (i1 == heroes.current) {
					j1 += (screenWidth - 14) / 2 + 2;
				} else {
					j1 += (screenWidth - 14) / 4 + 2;
				}
			}
			gfx.setClip(0, 0, screenWidth, screenHeight);

			// queued messages: show each one for a while, then drop the first
			if (altQueue.size() > 0) {
				if (cooldown > 1) {
					cooldown--;
				} else if (cooldown == 1) {
					if (altQueue.size() == 1) {
						altQueue.clear();
						cooldown = 0;
					} else {
						for (int l = 0; l < altQueue.size() - 1; l++) {
							altQueue.set(l, altQueue.get(l + 1));
						}

						altQueue.remove(altQueue.size() - 1);
						cooldown = 12;
					}
				}
			}
			int j2 = screenWidth / 2;
			int l2 = 0 + cellWidth / 2;
			int l1 = 0;
			drawPanel(gfx, j2 - screenWidth / 2, l2 - cellWidth / 2, screenWidth, cellWidth, 0xffa335, 0xbf5642, null);
			Graphics g1 = gfx;
			g1.setClip(j2 - screenWidth / 2, l2 - cellWidth / 2, screenWidth, cellWidth);
			g1.setColor(0);
			ObjectList menu = altQueue.size() != 0 ? altQueue : actionMenu;
			int menuY;
			int lineY;
			if (turnCount == 3) {
				menuY = l2 + lineHeight - 4 - (menu.size() * lineHeight) / 2;
				lineY = 0;
			} else {
				for (int k1 = 0; k1 < menu.size(); k1++) {
					l1 += ((Actor)menu.get(k1)).spacing + 4;
				}

				// The horizontal row is centred on the summed widths. For example, two items of
				// spacing 40 total 88, so the row starts at (176 - 88) / 2 = 44.
				lineY = (screenWidth - l1) / 2;
				menuY = 0 + cellWidth / 2;
				l1 = 0;
			}
			for (int k1 = 0; k1 < menu.size(); k1++) {
				Effect entity2 = (Effect)menu.get(k1);
				if (turnCount == 3) {
					lineY = screenWidth / 2 - entity2.height / 2;
					// In the vertical layout, nothing is drawn until the bar is tall enough for
					// the list. The bar grows by panelHeight / 4 = 31 per frame: 30, 61, 92, 123,
					// 154, then it is capped at 155.
					if (cellWidth < 60 + lineHeight * menu.size()) {
						break;
					}
					l1 = 0;
				}
				switch (entity2.kind) {
				case 0:
					g1.setClip(0, 0, screenWidth, screenHeight);
					if (turnCount == 3) {
						Game.drawOutlined(entity2.text, lineY + l1, menuY + k1 * lineHeight + 1, 68, 0x913f00, entity2.fontColor);
						break;
					}
					// Colours alternate on a 10-frame cycle, with fontColor on frames 6 to 9.
					if (frameCounter % 10L > 5L) {
						g1.setColor(entity2.fontColor);
					} else {
						g1.setColor(entity2.highlightColor);
					}
					if (altQueue.size() > 0) {
						g1.drawString(entity2.text, screenWidth / 2, menuY + 0 - lineHeight / 2 + 1, 0x10 | 1);
						break;
					}
					g1.drawString(entity2.text, lineY + l1, menuY + 0 - lineHeight / 2 + 1, 0x10 | 4);
					break;

				case 1:
					Tools.drawRegion(g1, entity2.icon, lineY + l1, (menuY + k1 * lineHeight) - entity2.height / 2, entity2.posX, entity2.posY, entity2.width, entity2.height);
					break;

				case 2:
					int p1 = 10;
					if (turnCount != 3) {
						p1 = -5;
					}
					drawNumber(g1, entity2.posX, lineY + l1, p1 + menuY + k1 * lineHeight - lineHeight + 1, 0, 0);
					break;

				case 3:
					// outlined text: dark copies around, white on top
					int col = Game.outlineFont.color;
					// menuY accumulates posY, so this shift also moves every item drawn after it.
					menuY += entity2.posY;
					Game.outlineFont.color = 0x913f00;
					Game.outlineFont.drawText(g1, 1, -1, (menuY - lineHeight / 2), 4);
					Game.outlineFont.drawText(g1, 1, 1, (menuY - lineHeight / 2), 4);
					Game.outlineFont.drawText(g1, 1, 0, (menuY - 1 - lineHeight / 2), 4);
					Game.outlineFont.drawText(g1, 1, 0, (menuY + 1 - lineHeight / 2), 4);
					Game.outlineFont.drawText(g1, 1, -1, (menuY - 1 - lineHeight / 2), 4);
					Game.outlineFont.drawText(g1, 1, 1, (menuY - 1 - lineHeight / 2), 4);
					Game.outlineFont.drawText(g1, 1, 1, (menuY + 1 - lineHeight / 2), 4);
					Game.outlineFont.drawText(g1, 1, -1, (menuY + 1 - lineHeight / 2), 4);
					Game.outlineFont.color = 0xffffff;
					Game.outlineFont.drawText(g1, 1, 0, (menuY - lineHeight / 2), 4);
					Game.outlineFont.color = col;

					break;

				default:
					break;
				}
				l1 += entity2.spacing + 4;
				// While messages are queued, only the first one is drawn.
				if (altQueue.size() > 0) {
					break;
				}
			}
			if (turnCount == 3 && cellWidth < maxCellWidth) {
				cellWidth += panelHeight / 4;
				if (cellWidth > maxCellWidth) {
					cellWidth = maxCellWidth;
				}
			}
		}
		// With an overlay, units are not advanced, so the battle stands still behind it.
		if (game.overlay) {
			Game.nextState = 4;
			Game.canvas.refresh();
			return;
		}
		// Units advance only after the frame is drawn: enemies with -8, heroes with 8.
		for (int i = 0; i < enemyList.size(); i++) {
			updateMonster((BattleUnit)enemyList.get(i), -8);
		}
		for (int i = 0; i < heroes.size(); i++) {
			updateHero((Hero)heroes.get(i), 8);
		}
	}

	private void showMessage(int msg) {
		addText(false, Game.texts.get(msg), 0xffffff, 0xffffff);
	}

	private void showUnitDetails(Actor actor) {
		// The details replace whatever the action menu held.
		actionMenu.clear();
		addLabel(false, null, 1, cursorImage2, Game.panelRects[Game.screenMode][2], Game.panelRects[Game.screenMode][0], Game.panelRects[Game.screenMode][1], Game.panelRects[Game.screenMode][2], Game.panelRects[Game.screenMode][3], 0, 0);
		drawCursor(actor.battler.slot);
		drawLabel(false, actor);
	}

	private void drawLabel(boolean isLeft, Actor actor) {
		addText(false, actor.battler.text, 0xffffff, 0xffffff);
	}
}
