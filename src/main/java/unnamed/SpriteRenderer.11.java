package unnamed;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
   private static int screenWidth = 176;
   private static int screenHeight = 220;
   public boolean autoPlay = false;
   public boolean paused = false;
   private int lineHeight = dream.Game.font.getHeight() + 4;
   public static boolean inBattle;
   public static boolean paused2;
   public static boolean soundOn;
   public int turnCount;
   private boolean playerTurn = true;
   private boolean active;
   public GameContext background;
   private CommandList heroes;
   private CommandList enemyList;
   private static CommandList effects;
   public static CommandList actionMenu;
   private Image backgroundImage2;
   public static Image background2;
   private static short[][] frameRects = new short[][] {{60, 0, 15, 15}, {0, 0, 15, 15}, {45, 0, 15, 15}, {30, 0, 15, 15}, {15, 0, 15, 15}};
   public static Image cursorImage;
   private int panelHeight = 125;
   private int elapsed = 0;
   private int cellWidth = 30;
   private int cellHeight = 30;
   private GameContext attackSprite;
   private int cooldown;
   private boolean visible = true;
   private int frameCount;
   private int cursorX;
   private int bossEventState;
   private int lastHitTick;
   private int animStep;
   private int delay;
   private boolean isPlayerTurn;

   // Runs one frame of the hero's current action, chosen by action kind and skill id.
   private void dispatchAction(Hero hero) {
      // hero.mana picks the branch and hero.maxMana the skill within it. Branches that step
      // hero.frame here advance it once per call, so their frame numbers count calls since the
      // action began.
      switch(hero.mana) {
      case 1:
         this.performBasicAttack(hero);
         return;
      case 2:
         if(hero.maxMana == 6) {
            CommandList targets = this.selectTargets(hero);
            ++hero.frame;
            if(hero.frame == 1) {
               this.drawUnitStatus(hero);
            }

            if(hero.frame == 4) {
               this.loadSprite(false, hero);
               // hero.luck holds the hit count for this skill. Target stamina and ammo are zeroed
               // next so each target's hits are counted from zero.
               hero.luck = dream.Game.skills.hitCount(hero.maxMana);
               hero.ammo = -1;

               for(int i = 0; i < targets.size(); ++i) {
                  Actor target = (Actor)targets.get(i);
                  target.stamina = 0;
                  target.ammo = 0;
               }

               resetList(targets);
               // Damage and experience are only computed here when hero.hidden is set. rangeX and
               // rangeY always get the same value.
               if(hero.hidden) {
                  hero.rangeX = this.calculateDamage(hero.maxMana, hero.turnCount);
                  hero.rangeY = hero.rangeX;
                  this.awardExp(hero);
                  hero.setDirection(18);
                  hero.setState((byte)3);
               }
            } else if(hero.frame > 4) {
               // Only the first dirty target is approached, because of the break below.
               if(hero.frame == 5) {
                  for(int i = 0; i < targets.size(); ++i) {
                     Actor target = (Actor)targets.get(i);
                     if(target.dirty) {
                        if(hero.hidden) {
                           this.moveToTarget(hero, target, 0);
                        } else {
                           approachTarget(hero, target);
                        }
                        break;
                     }
                  }

                  hero.hasTarget = true;
                  hero.setDirection(4);
                  hero.setState((byte)1);
               } else {
                  if(hero.frame == 7) {
                     this.addEffect(this.attackSprite, hero.attackPower, hero.defense - 20, hero.attackPower + 1, hero.defense + 1, true, false, 2, 0, 0, 0, 0, -1, hero.maxMana, 1, 1);
                  }

                  if(hero.frame > 7) {
                     for(int i = 0; i < targets.size(); ++i) {
                        Actor target = (Actor)targets.get(i);
                        Effect effect;
                        // Stamping effect.ammo with the effect's current frame count makes the hit
                        // land once per count value, not once per call.
                        if(target.dirty && isTargetable(effect = this.findUnit(-1, 1, 1, hero.maxMana), target) && effect.ammo != effect.frameCount(effect.moveTimer)) {
                           effect.ammo = effect.frameCount(effect.moveTimer);
                           if(hero.hidden) {
                              this.applyHit(hero, target, true, true);
                           } else {
                              this.attackTarget(hero, target, true);
                           }

                           ++target.stamina;
                        }
                     }
                  }

                  // The frame < 100 guard keeps this jump from repeating. After frame becomes 100,
                  // the next calls take it to 101, 102 and 103, and endTurn runs on the third
                  // call.
                  if(hero.frame >= 14 && hero.frame < 100) {
                     hero.hasShield = true;
                     hero.frame = 100;
                  }
               }
            }

            if(hero.hasShield && hero.frame > 102) {
               this.endTurn(hero);
            }

            return;
         }

         if(hero.maxMana == 14) {
            this.updateRetreat(hero);
            return;
         }

         this.stepAttack(hero);
         return;
      case 3:
         if(hero.maxMana == 24) {
            ++hero.frame;
            CommandList targets = this.beginPhase(hero, false, 4);
            if(hero.frame > 4) {
               for(int i = 0; i < targets.size(); ++i) {
                  Actor target;
                  if((target = (Actor)targets.get(i)).dirty) {
                     // lastHitTick is a field, so this stage survives between calls. Stage 0
                     // spawns the lead effect. Stage 1 spawns and tracks parts 1 to 3. Stage 2
                     // finishes the skill and rewinds to 0 for the next use.
                     switch(this.lastHitTick) {
                     case 0:
                        this.addEffect(this.attackSprite, hero.attackPower - hero.frameWidth(hero.moveTimer) / 2 - 5, target.defense - target.frameHeight(target.moveTimer) / 2, hero.attackPower - hero.frameWidth(hero.moveTimer) / 2 - 5, 320, true, true, 2, 0, 0, 0, 0, i, hero.maxMana, -13, 0);
                        ++this.lastHitTick;
                        break;
                     case 1:
                        Effect effect;
                        if((effect = this.findUnit(i, -13, 0, hero.maxMana)) != null && effect.getProgress() > 0 && effect.getFrameData(0, (byte)1) > 0) {
                           // Here -screenWidth / 10 is -17 at the 176 width, using integer
                           // division.
                           this.addEffect(this.attackSprite, hero.attackPower - hero.frameWidth(hero.moveTimer) / 2 - 40, target.defense - target.frameHeight(target.moveTimer) / 2 + Util.random(-10, 10), hero.attackPower - hero.frameWidth(hero.moveTimer) / 2 - 5, target.defense + 1, true, true, 0, 1, -screenWidth / 10, 0, 0, i, hero.maxMana, -13, effect.getFrameData(0, (byte)1));
                        }

                        for(int part = 1; part <= 3; ++part) {
                           Effect projectile;
                           // attackPower and defense serve as x and y in this test. Each box is
                           // centred on x, and the target's box sits above its y.
                           if((projectile = this.findUnit(i, -13, part, hero.maxMana)) != null && projectile.ammo != 100 && Util.intersects(target.attackPower - target.frameWidth(target.moveTimer) / 2, target.defense - target.frameHeight(target.moveTimer), target.frameWidth(target.moveTimer), target.frameHeight(target.moveTimer), projectile.attackPower - projectile.frameWidth(projectile.moveTimer) / 2, projectile.defense - projectile.frameHeight(projectile.moveTimer) / 2, projectile.frameWidth(projectile.moveTimer), projectile.frameHeight(projectile.moveTimer))) {
                              // Setting ammo to 100 marks the projectile as spent, so it cannot
                              // hit again while it keeps flying.
                              projectile.ammo = 100;
                              if(hero.hidden) {
                                 // Every hit but the last passes false as the final flag. With
                                 // luck 3, stamina values 0 and 1 pass false and 2 passes true.
                                 if(hero.stamina < hero.luck - 1) {
                                    this.applyHit(hero, target, true, false);
                                 } else {
                                    this.applyHit(hero, target, true, true);
                                 }
                              } else {
                                 this.attackTarget(hero, target, true);
                              }

                              ++hero.stamina;
                           }

                           // A part is removed once its x passes -60. Only the removal of part 3
                           // moves the stage on.
                           if(projectile != null && projectile.attackPower < -60) {
                              this.markEffect(-13, part, i, hero.maxMana);
                              if(part == 3) {
                                 ++this.lastHitTick;
                              }
                           }
                        }

                        break;
                     case 2:
                        hero.hasShield = true;
                        this.lastHitTick = 0;
                     }
                  }
               }
            }

            if(hero.hasShield) {
               this.endTurn(hero);
            }

            return;
         }

         if(hero.maxMana == 11) {
            ++hero.frame;
            CommandList targets = this.beginPhase(hero, false, 4);
            if(hero.frame > 4) {
               if(hero.frame == 5) {
                  hero.hasTarget = true;
                  hero.setDirection(4);
                  hero.setState((byte)1);
               } else {
                  for(int i = 0; i < targets.size(); ++i) {
                     Actor target;
                     if((target = (Actor)targets.get(i)).dirty) {
                        // The effect is spawned when the hero's animation reaches its last frame.
                        // hero.ammo records the frame count so the spawn happens once per count
                        // value.
                        if(hero.currentFrame() >= hero.frameCount(hero.moveTimer) - 1 && hero.ammo != hero.frameCount(hero.moveTimer)) {
                           hero.ammo = hero.frameCount(hero.moveTimer);
                           this.addEffect(this.attackSprite, hero.attackPower, hero.defense, hero.attackPower + 1, hero.defense + 1, true, false, 2, 0, 0, 0, 0, -1, hero.maxMana, 6, 1);
                        }

                        Effect effect;
                        if((effect = this.findUnit(-1, 6, 1, hero.maxMana)) != null && effect.currentFrame() >= 4) {
                           // This moves the effect from the hero toward the target over its frames
                           // 4 to 7. With hero x 100 and target x 20, frames 4, 5, 6 and 7 give
                           // 80, 60, 40 and 20.
                           effect.attackPower = target.attackPower + (hero.attackPower - target.attackPower) * (7 - effect.currentFrame()) / 4;
                           effect.defense = target.defense + (hero.defense - target.defense) * (7 - effect.currentFrame()) / 4;
                        }

                        // A missing effect after the spawn stamp means it has finished, which ends
                        // the action.
                        if(effect == null && hero.ammo == hero.frameCount(hero.moveTimer)) {
                           hero.hasShield = true;
                        }

                        if(isTargetable(effect, target) && effect.ammo != effect.frameCount(effect.moveTimer)) {
                           effect.ammo = effect.frameCount(effect.moveTimer);
                           if(hero.hidden) {
                              this.applyHit(hero, target, true, true);
                           } else {
                              this.attackTarget(hero, target, true);
                           }

                           ++target.stamina;
                        }
                     }
                  }
               }
            }

            if(hero.hasShield) {
               this.endTurn(hero);
            }

            return;
         }

         if(hero.maxMana == 30) {
            ++hero.frame;
            CommandList side;
            if(hero.hidden) {
               side = this.enemyList;
            } else {
               side = this.heroes;
            }

            // This branch hits every dirty member of the side chosen above, enemyList when
            // hero.hidden is set and heroes otherwise.
            if(hero.frame == 1) {
               hero.setState((byte)0);
               hero.setFrameData(0, (byte)0);
               this.drawUnitStatus(hero);
            }

            if(hero.frame == 4) {
               hero.hasTarget = false;
               hero.hasShield = false;

               // Shield and target flags are cleared on every member of the side, because both
               // flags are reused as per-skill progress markers.
               for(int i = 0; i < side.size(); ++i) {
                  Actor target = (Actor)side.get(i);
                  target.hasShield = false;
                  target.hasTarget = false;
               }

               this.loadSprite(false, hero);
               hero.setState((byte)1);
               hero.setDirection(4);
               // Damage and experience are skipped in autoPlay.
               if(!this.autoPlay && hero.hidden) {
                  hero.rangeX = this.calculateDamage(hero.maxMana, hero.turnCount);
                  hero.rangeY = hero.rangeX;
                  this.awardExp(hero);
               }

               resetList(this.enemyList);
               resetList(this.heroes);
            } else if(hero.frame >= 4) {
               for(int i = 0; i < side.size(); ++i) {
                  Actor target;
                  if((target = (Actor)side.get(i)).dirty) {
                     if(hero.frame == 5) {
                        this.addEffect(this.attackSprite, target.attackPower + 50, target.defense - target.frameHeight(target.moveTimer) - 40, target.attackPower, target.defense + 1, true, false, 2, 0, 0, 0, 0, i, hero.maxMana, -13, 0);
                     }

                     Effect effect;
                     if((effect = this.findUnit(i, -13, 0, hero.maxMana)) != null && effect.currentFrame() == 2) {
                        this.addEffect(this.attackSprite, target.attackPower + 50, target.defense - target.frameHeight(target.moveTimer) - 40, target.attackPower, target.defense + 1, true, false, 2, 1, -30, 30, 0, i, hero.maxMana, -13, 1);
                     }

                     Effect impact;
                     // Once the second effect has progress, both effects are removed. This keeps
                     // the hit from repeating on later calls.
                     if((impact = this.findUnit(i, -13, 1, hero.maxMana)) != null && impact.getProgress() > 0) {
                        hero.hasShield = true;
                        this.markEffect(-13, 0, i, hero.maxMana);
                        this.markEffect(-13, 1, i, hero.maxMana);
                        if(hero.hidden) {
                           this.applyHit(hero, target, true, true);
                        } else {
                           this.attackTarget(hero, target, true);
                        }

                        ++target.stamina;
                     }
                  }
               }
            }

            if(hero.hasShield) {
               this.endTurn(hero);
            }

            return;
         }

         if(hero.maxMana == 31) {
            ++hero.frame;
            CommandList targets = this.beginPhase(hero, false, 4);
            if(hero.frame >= 4) {
               if(hero.frame == 5) {
                  this.addEffect(this.attackSprite, hero.attackPower, hero.defense, hero.attackPower, hero.defense - 1, true, false, 2, 0, 0, 0, 0, -1, hero.maxMana, 3, 0);
               } else {
                  for(int i = 0; i < targets.size(); ++i) {
                     Actor target;
                     if((target = (Actor)targets.get(i)).dirty) {
                        Effect effect;
                        // hasTarget doubles as a "bolt spawned" flag, so the bolt is created only
                        // once.
                        if((effect = this.findUnit(-1, 3, 0, hero.maxMana)) != null && effect.currentFrame() == effect.frameCount(effect.moveTimer) && !hero.hasTarget) {
                           hero.hasTarget = true;
                           this.addEffect(this.attackSprite, (hero.attackPower + target.attackPower) / 2, (hero.defense - 95 + target.defense) / 2, target.attackPower + 1, target.defense + 1, true, false, 2, 1, 0, 0, 0, i, hero.maxMana, 3, 1);
                        }

                        Effect bolt;
                        if((bolt = this.findUnit(i, 3, 1, hero.maxMana)) != null) {
                           if(bolt.currentFrame() >= 1) {
                              // From its frame 1 the bolt is pinned to the target's speed and
                              // experience values, used as its position.
                              bolt.attackPower = target.speed;
                              bolt.defense = target.experience;
                           }

                           // Hits on a target stop once its stamina reaches hero.luck.
                           if(isTargetable(bolt, target) && target.stamina < hero.luck) {
                              if(hero.hidden) {
                                 this.applyHit(hero, target, false, true);
                              } else {
                                 this.attackTarget(hero, target, false);
                              }

                              ++target.stamina;
                           }
                        } else if(hero.hasTarget) {
                           hero.hasShield = true;
                        }
                     }
                  }
               }
            }

            if(hero.hasShield) {
               this.endTurn(hero);
            }

            return;
         }

         // Skills 8 and 19 go to updateSkill. Any other id not matched above goes to
         // updateRangedAttack.
         if(hero.maxMana != 8 && hero.maxMana != 19) {
            if(hero.maxMana == 29) {
               ++hero.frame;
               if(hero.frame == 1) {
                  for(int i = 0; i < this.enemyList.size(); ++i) {
                     Actor enemy;
                     if((enemy = (Actor)this.enemyList.get(i)).dirty) {
                        this.alignToTarget(hero, enemy);
                     }
                  }
               }

               CommandList targets = this.beginPhase(hero, false, 4);
               if(hero.frame > 4) {
                  for(int i = 0; i < targets.size(); ++i) {
                     Actor target;
                     if((target = (Actor)targets.get(i)).dirty) {
                        if(hero.frame == 5) {
                           // The effect starts 176 / 4 = 44 to the left of the hero when it is
                           // hidden and 44 to the right otherwise. It moves by 10 per step in the
                           // same direction.
                           this.addEffect(this.attackSprite, hero.attackPower + (hero.hidden?-1:1) * 176 / 4, (hero.defense + target.defense) / 2 - 20, hero.attackPower, hero.defense + 1, true, false, 1, 0, hero.hidden?-10:10, 0, 0, i, hero.maxMana, -13, 0);
                        } else {
                           Effect effect;
                           // The hit lands once, at frame 7, when the first effect is swapped for
                           // the burst.
                           if((effect = this.findUnit(i, -13, 0, hero.maxMana)) != null && hero.frame == 7) {
                              this.markEffect(-13, 0, i, hero.maxMana);
                              this.addEffect(this.attackSprite, target.attackPower, target.defense - target.frameHeight(target.moveTimer) / 2, target.attackPower, target.defense + 1, true, false, 2, 1, 0, 0, 0, i, hero.maxMana, -19, 1);
                              this.buildHitBoxes(this.attackSprite, 1, 3, 5, target.attackPower - target.frameWidth(target.moveTimer) / 2, target.defense - target.frameHeight(target.moveTimer), target.frameWidth(target.moveTimer), target.frameHeight(target.moveTimer));
                              if(hero.hidden) {
                                 this.applyHit(hero, target, true, true);
                              } else {
                                 this.attackTarget(hero, target, true);
                              }

                              ++target.stamina;
                           }

                           Effect burst;
                           // The action ends only after the burst effect reports done.
                           if((burst = this.findUnit(i, -19, 1, hero.maxMana)) != null && burst.done) {
                              this.markEffect(-19, 1, i, hero.maxMana);
                              hero.hasShield = true;
                           }
                        }
                     }
                  }
               }

               if(hero.hasShield) {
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
         switch(hero.maxMana) {
         case 5:
            ++hero.frame;
            CommandList targets = this.beginPhase(hero, false, 4);
            if(hero.frame > 4) {
               // cursorX is a field that stages this skill from 0 to 7 across calls. It is put
               // back to 0 when the turn ends.
               switch(this.cursorX) {
               case 0:
                  // The hero is centred on screen. With 176 by 220 that gives x 88 and y 110 plus
                  // half the frame height.
                  hero.attackPower = screenWidth / 2;
                  hero.defense = screenHeight / 2 + hero.frameHeight(hero.moveTimer) / 2;
                  this.addEffect(hero.getContext(), hero.attackPower, hero.defense, hero.attackPower - 1, hero.defense - 1, true, false, 1, 0, 0, 0, 0, -1, hero.maxMana, -15, 1);
                  this.addEffect(hero.getContext(), hero.attackPower, hero.defense, hero.attackPower, hero.defense + 1, true, false, 1, 0, 0, 0, 0, -1, hero.maxMana, -15, 2);
                  this.cursorX = 1;
                  break;
               case 1:
                  Effect upper = this.findUnit(-1, -15, 1, hero.maxMana);
                  // The net offsets here are upper y at hero - 10 and lower y at hero + 10, both
                  // with x at hero - 5.
                  upper.attackPower = hero.attackPower - 5;
                  upper.defense = hero.defense - 20;
                  upper.defense += 10;
                  Effect lower = this.findUnit(-1, -15, 2, hero.maxMana);
                  lower.attackPower = hero.attackPower - 5;
                  lower.defense = hero.defense + 20;
                  lower.defense -= 10;
                  ++this.cursorX;
                  break;
               case 2:
                  upper = this.findUnit(-1, -15, 1, hero.maxMana);
                  // Both effects snap back onto the hero before spreading again.
                  upper.attackPower = hero.attackPower;
                  upper.defense = hero.defense;
                  lower = this.findUnit(-1, -15, 2, hero.maxMana);
                  lower.attackPower = hero.attackPower;
                  lower.defense = hero.defense;
                  this.cursorX = 3;
                  break;
               case 3:
                  upper = this.findUnit(-1, -15, 1, hero.maxMana);
                  upper.attackPower = hero.attackPower - 5;
                  upper.defense = hero.defense - 20;
                  upper.defense += 10;
                  lower = this.findUnit(-1, -15, 2, hero.maxMana);
                  lower.attackPower = hero.attackPower - 5;
                  lower.defense = hero.defense + 20;
                  lower.defense -= 10;
                  ++this.cursorX;
                  break;
               case 4:
                  upper = this.findUnit(-1, -15, 1, hero.maxMana);
                  upper.attackPower = hero.attackPower - 5;
                  // The net vertical offset is ±15 here.
                  upper.defense = hero.defense - 25;
                  upper.defense += 10;
                  lower = this.findUnit(-1, -15, 2, hero.maxMana);
                  lower.attackPower = hero.attackPower - 5;
                  lower.defense = hero.defense + 25;
                  lower.defense -= 10;
                  ++this.cursorX;
                  break;
               case 5:
                  upper = this.findUnit(-1, -15, 1, hero.maxMana);
                  upper.attackPower = hero.attackPower - 10;
                  // The net vertical offset is ±25 here, and x moves to hero - 10.
                  upper.defense = hero.defense - 35;
                  upper.defense += 10;
                  lower = this.findUnit(-1, -15, 2, hero.maxMana);
                  lower.attackPower = hero.attackPower - 10;
                  lower.defense = hero.defense + 35;
                  lower.defense -= 10;
                  this.cursorX = 6;
                  break;
               case 6:
                  upper = this.findUnit(-1, -15, 1, hero.maxMana);
                  upper.setFrameData(3, (byte)2);
                  lower = this.findUnit(-1, -15, 2, hero.maxMana);
                  lower.setFrameData(3, (byte)2);
                  hero.setFrameData(3, (byte)1);
                  this.cursorX = 7;
                  break;
               case 7:
                  // Hits are applied while the hero is targetable by itself.
                  if(isTargetable(hero, hero)) {
                     for(int i = 0; i < targets.size(); ++i) {
                        Actor target;
                        if((target = (Actor)targets.get(i)).dirty) {
                           if(hero.hidden) {
                              this.applyHit(hero, target, true, true);
                           } else {
                              this.attackTarget(hero, target, true);
                           }

                           ++target.stamina;
                        }
                     }
                  }

                  // The skill ends when the upper effect is gone.
                  if(this.findUnit(-1, -15, 1, hero.maxMana) == null) {
                     hero.hasShield = true;
                  }
               }
            }

            if(hero.hasShield) {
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
         // The enemy list is used only for skill 23 when the hero is invincible. Every other case
         // uses heroes.
         if(hero.invincible && hero.maxMana == 23) {
            this.updateSkillCast(this.enemyList, hero);
            return;
         }

         this.updateSkillCast(this.heroes, hero);
         return;
      case 6:
         if(hero.maxMana == 15) {
            this.updateAttackPhase(hero);
            return;
         }

         this.updateMeleeAttack(hero);
         break;
      case 7:
         if(hero.maxMana == 12) {
            this.updateDefend(hero);
            return;
         }

         this.showResults(hero);
      }

   }

}
