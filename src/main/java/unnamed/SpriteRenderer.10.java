package unnamed;

import dream.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
   private static int sw = 176, sh = 220;
   public boolean auto = false;
   public boolean autoRps = false;
   public static boolean autoBattle;
   private ObjectList hvec;
   private ObjectList vvec;
   private static ObjectList vvec2;
   private static short[][] s3 = new short[][] {
      { 60, 0, 15, 15 }, { 0, 0, 15, 15 }, { 45, 0, 15, 15 }, { 30, 0, 15, 15 }, { 15, 0, 15, 15 }
   };
   private int panelHeight = 30;
   private int panelBottom = panelHeight + panelOffset;
   public Image xx, hhi;
   public static long steps;
   private int turnPhase = 5;
   private int counter;
   private int timer;
   private static boolean autoBattleBackup;
   private static boolean battleFlag;
   private void applySkill(BattleUnit l, int h) {
      int count = Game.skillTable.getCount(h);
      l.targetCount = count;
      l.respawnDelay = h;
      l.hitDone = false;
      l.frame = 0;
      // Enemies get n = 2 and n2 = 1; heroes get the reverse.
      int n = l.isEnemy ? 2 : 1;
      int n2 = l.isEnemy ? 1 : 2;
      l.skillLevel = l.battler.getLevel(h);
      // Only a non-auto enemy is checked against the cost. On failure the text is queued only if
      // vvec2 is empty, and the method returns with targetCount, respawnDelay and frame already
      // changed but turnPhase untouched.
      if (!auto && l.isEnemy && l.battler.hpBar < this.calculateDamage(l.respawnDelay, l.skillLevel)) {
         if (vvec2.size() == 0) {
            this.addText(true, "\u7075\u529b\u4e0d\u8db3", 16711680, 16777215);
         }
         return;
      }
      // Element 3 of the first lookup entry becomes the unit's level, so that array needs at least
      // four elements.
      int[] layerX = (int[]) Game.skillTable.lookup(h, l.skillLevel).get(0);
      switch (Game.skillTable.getKind(h)) {
         case 1:
            this.turnPhase = n2;
            l.counts = 1;
            this.vvec.altRotation = 0;
            break;
         case 2:
            l.counts = 2;
            l.movePos = 0;
            switch (h) {
               case 3: case 20:
                  l.movePos = 1;
                  break;
               case 22:
                  l.movePos = 2;
            }
            this.turnPhase = n2;
            this.vvec.altRotation = 0;
            l.confirmed = false;
            l.stopped = false;
            break;
         case 6: case 3:
            l.counts = Game.skillTable.getKind(h);
            this.turnPhase = n2;
            l.confirmed = false;
            this.vvec.altRotation = 0;
            l.stopped = false;
            break;
         case 4:
            this.turnPhase = n2;
            this.vvec.altRotation = 0;
            l.counts = 4;
            l.confirmed = false;
            l.stopped = false;
            break;
         case 5:
            l.confirmed = false;
            l.stopped = false;
            l.counts = 5;
            this.turnPhase = n;
            break;
         case 7:
            this.turnPhase = n;
            l.counts = 7;
            switch (h) {
               // This id sets phase 3 and returns before the auto and level steps below, leaving
               // level unchanged.
               case -100:
                  this.turnPhase = 3;
                  if (l.isEnemy) {
                     highlightTargets(count, this.vvec);
                  }
                  return;
            }
      }
      // A hero always ends in phase 3, overriding whatever the switch set.
      if (!l.isEnemy) {
         this.turnPhase = 3;
      }
      if (auto) {
         this.turnPhase = 3;
         if (count > 1) {
            // In auto mode, kinds 5 and 7 highlight the opposite list from the one the other kinds
            // use for the same side. Skills with a count of 1 or less highlight nothing here.
            if (l.counts == 5 || l.counts == 7) {
               if (l.isEnemy) {
                  highlightTargets(count, this.hvec);
               } else {
                  highlightTargets(count, this.vvec);
               }
            } else if (!l.isEnemy) {
               highlightTargets(count, this.hvec);
            } else {
               highlightTargets(count, this.vvec);
            }
         }
         l.level = layerX[3];
         return;
      }
      if (Game.skillTable.getKind(h) == 5 || l.counts == 7) {
         l.level = 1;
         if (l.isEnemy) {
            highlightTargets(count, this.hvec);
         } else {
            highlightTargets(count, this.vvec);
         }
      } else {
         l.level = layerX[3];
         if (l.isEnemy) {
            highlightTargets(count, this.vvec);
         }
      }
      l.frame = 0;
   }
   private void rotateRight(ObjectList ov) {
      // ov must not be empty. Flags shift one slot toward the end and the last wraps to index 0.
      // hvec keeps its index in _rotation, other lists in altRotation; with three units, index 2
      // wraps to 0.
      boolean atk = ((BattleUnit)ov.get(ov.size() - 1)).hovered;
      for(int i = ov.size() - 1; i >= 0; i--) {
         if (i == 0) {
            ((BattleUnit)ov.get(i)).hovered = atk;
         } else {
            ((BattleUnit)ov.get(i)).hovered = ((BattleUnit)ov.get(i - 1)).hovered;
         }
      }
      if (ov != this.hvec) {
         ov.altRotation = ++ov.altRotation > ov.size() - 1 ? 0 : ov.altRotation;
      } else {
         ov._rotation = ++ov._rotation > ov.size() - 1 ? 0 : ov._rotation;
      }
   }
   private void rotateLeft(ObjectList ov) {
      // Flags shift toward index 0, and an index of 0 wraps to size - 1.
      boolean atk = ((BattleUnit)ov.get(0)).hovered;
      for(int i = 0; i < ov.size(); i++) {
         if (i == ov.size() - 1) {
            ((BattleUnit)ov.get(i)).hovered = atk;
         } else {
            ((BattleUnit)ov.get(i)).hovered = ((BattleUnit)ov.get(i + 1)).hovered;
         }
      }
      if (ov != this.hvec) {
         ov.altRotation = --ov.altRotation < 0 ? ov.size() - 1 : ov.altRotation;
      } else {
         ov._rotation = --ov._rotation < 0 ? ov.size() - 1 : ov._rotation;
      }
   }
   private static void highlightTargets(int c, ObjectList temp) {
      // With more targets than units, every unit is hovered except those with fadeTimer 8 or
      // respawnCountdown set.
      if (c > temp.size()) {
         int s = temp.size();
         for (int i = 0; i < s; i++) {
            BattleUnit l = (BattleUnit)temp.get(i);
            ((BattleUnit)temp.get(i)).hovered = true;
            if (l.fadeTimer != 8 && !l.respawnCountdown) {
               ((BattleUnit)temp.get(i)).stopped = false;
               ((BattleUnit)temp.get(i)).confirmed = false;
            } else {
               ((BattleUnit)temp.get(i)).hovered = false;
            }
         }
      } else {
         for (int i = 0; i < temp.size(); i++) {
            ((BattleUnit)temp.get(i)).hovered = false;
            ((BattleUnit)temp.get(i)).stopped = false;
            ((BattleUnit)temp.get(i)).confirmed = false;
         }
         // A single target is the unit at altRotation, whichever list is passed. A count of zero
         // or less leaves nothing hovered.
         if (c == 1) {
            for (int i = 0; i < temp.size(); i++) {
               if (i == temp.altRotation) {
                  ((BattleUnit)temp.get(i)).hovered = true;
                  ((BattleUnit)temp.get(i)).stopped = false;
                  ((BattleUnit)temp.get(i)).confirmed = false;
               }
            }
         } else {
            for (int i = 0; i < c; i++) {
               BattleUnit l = (BattleUnit)temp.get(i);
               ((BattleUnit)temp.get(i)).hovered = true;
               if (l.fadeTimer != 8 && !l.respawnCountdown) {
                  ((BattleUnit)temp.get(i)).stopped = false;
                  ((BattleUnit)temp.get(i)).confirmed = false;
               }
            }
         }
      }
   }
   public final void drawNumber(Graphics g, int value, int x, int y, int style, int color) {
      // The clip is saved here and restored at the end, so the caller gets back the clip it had.
      int opacity = g.getClipX();
      int y2 = g.getClipY();
      int w = g.getClipWidth();
      int h = g.getClipHeight();
      byte[] Arrays = Util.loadSequence(value);
      switch (style) {
         case 0: {
            int offset = 0;
            for (int i = 0; i < Arrays.length; i++) {
               byte TemB = Arrays[i];
               Util.drawImage(g, xx, x + offset, y, Game.frames[Game.idxNum + TemB]);
               // Style 0 advances 5 after byte 1, 7 after byte 2 and 8 otherwise; style 2 uses 5
               // and 6.
               if (Arrays[i] == 1) {
                  offset += 5;
               } else if (Arrays[i] == 2) {
                  offset += 7;
               } else {
                  offset += 8;
               }
            }
            break;
         }
         case 1: {
            // Style 1 is centred: three glyphs give xoffset 7*3/2 = 10.
            int xoffset = 7 * Arrays.length / 2;
            int offset2 = 0;
            for (int i = 0; i < Arrays.length; i++) {
               byte c = Arrays[i];
               // Source x in hhi is 0 for byte 0, 8 for byte 1 (5 wide), and 13 + (b-2)*8 for the
               // rest (8 wide), so byte 5 starts at 37.
               int n = c << 3;
               int s = 8;
               if (c == 1) {
                  s = 5;
               }
               if (c > 1) {
                  n = 13 + (c - 2 << 3);
               }
               if (hhi != null) {
                  // Color picks the row (0 gives y 11, 1 gives 22, 2 gives 0). Any other value, or
                  // a null hhi, draws nothing but still advances.
                  switch (color) {
                     case 0:
                        Util.drawRegion(g, hhi, x + offset2 - xoffset, y - 6, n, 11, s, 11);
                        break;
                     case 1:
                        Util.drawRegion(g, hhi, x + offset2 - xoffset, y - 6, n, 22, s, 11);
                        break;
                     case 2:
                        Util.drawRegion(g, hhi, x + offset2 - xoffset, y - 6, n, 0, s, 11);
                        break;
                  }
               }
               if (Arrays[i] == 1) {
                  offset2+=5;
               } else {
                  // Advancing 7 past an 8-wide glyph overlaps neighbours by one pixel.
                  offset2+=7;
               }
            }
            break;
         }
         case 2: {
            int offset = 0;
            for (int i = 0; i < Arrays.length; i++) {
               byte b = Arrays[i];
               Util.drawImage(g, xx, x + offset, y, Game.frames[Game.idxNum2 + b]);
               if (Arrays[i] == 1) {
                  offset += 5;
               } else {
                  offset += 6;
               }
            }
            break;
         }
         default:
            break;
      }
      g.setClip(opacity, y2, w, h);
   }

   private void updateMonster(MonsterUnit mon, int tick) {
      // deathPending is cleared even when handleDeath is skipped for a unit with respawnCountdown,
      // so this runs at most once per death.
      if (mon.fadeTimer == 0 && mon.deathPending) {
         if (!mon.respawnCountdown) {
            this.handleDeath(mon.attacker, mon);
         }
         mon.deathPending = false;
      }
      if (mon.fadeTimer != 6) return;
      mon.holdTimer++;
      // The first held tick resets currV to telHt with a step of -8. Later ticks add the decaying
      // step, moving currV by -8, +7, ..., +1 (net -4), then snap back to telHt once the step
      // reaches 0.
      if (mon.holdTimer == 1) {
         mon.priority = -8;
         mon.currV = mon.telHt;
      } else if (mon.holdTimer > 1) {
         if (mon.priority != 0) {
            mon.currV += mon.priority;
            if (mon.holdTimer % 1 == 0) {
               mon.priority = decayTowardZero(mon.priority, 1);
            }
         } else {
            mon.currV = mon.telHt;
            mon.holdTimer = 0;
            mon.setDirection(0);
            mon.currX2 += mon.damageAnim;
            mon.currX = mon.currX2;
            mon.damageAnim = 0;
            // Only a unit with respawnCountdown set clears vvec2, announces the fall and grants
            // experience, and only after the bounce has ended.
            if (mon.respawnCountdown) {
               vvec2.clear();
               this.addText(true, mon.battler.name + " \u5012\u4e0b\u4e86", 16777215, 16777215);
               this.distributeExp(mon);
            }
         }
      }
   }
   private void updateHero(HeroUnit y, int tick) {
      if (y.fadeTimer == 0 && y.deathPending) {
         this.handleDeath(y.attacker, y);
         y.deathPending = false;
      }
      // Reapplied every call: damage never stays below zero, and direction 8 is set again for as
      // long as it is zero.
      if (y.battler.totalDamage <= 0) {
         y.battler.totalDamage = 0;
         y.setDirection(8);
      }
      if (y.fadeTimer != 6) return;
      y.holdTimer++;
      if (y.holdTimer == 1) {
         // A hero's first step is the caller's tick rather than a fixed -8, so tick sets the
         // bounce size; a tick of 0 ends the bounce on the next call.
         y.priority = tick;
      } else if (y.holdTimer > 1) {
         if (y.priority != 0) {
            y.currV += y.priority;
            if (y.holdTimer % 1 == 0) {
               y.priority = decayTowardZero(y.priority, 1);
            }
         } else {
            resetPosition(y);
            y.holdTimer = 0;
            y.setDirection(0);
            y.currX2 += y.damageAnim;
            y.currX = y.currX2;
            y.damageAnim = 0;
            if (y.respawnCountdown) {
               vvec2.clear();
               this.addText(true, y.battler.name + " \u5012\u4e0b\u4e86", 16777215, 16777215);
            }
         }
      }
   }

   // Shrinks the magnitude by one and flips the sign; the second argument is not used.
   private static int decayTowardZero(int k, int r) {
      // Starting from -8 the values run 7, -6, 5, -4, 3, -2, 1, 0, and zero then stays zero.
      if (1 > Math.abs(k)) return 0;
      if (Math.abs(k) > 0) {
         return k > 0 ? -(k - 1) : -k - 1;
      }
      return 0;
   }

   private static boolean hasTarget(BattleUnit y, BattleUnit y2) {
      if (y2 == null || y == null) {
         return false;
      }
      // A hero with fadeTimer 8 or 11 never counts. Otherwise y qualifies only if one of its
      // skills has info 1 equal to 1.
      if (y2.fadeTimer != 8 && y2.fadeTimer != 11 || y2.isEnemy) {
         if (y.skillCount() <= 0) {
            return false;
         }
         if (y.skillCount() > 0) {
            for (int i = 0; i < y.skillCount(); i++) {
               if (y.skillInfo(i, (byte) 1) == 1) {
                  return true;
               }
            }
         }
         return false;
      } else {
         return false;
      }
   }
}
