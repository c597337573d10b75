/*
 * Runs the game screen: moving map actors, drawing the scene and world-map chooser, and reading
 * keys, with the next screen chosen by writing the shared static nextState. Movement uses two
 * paths: stepToward follows a computed tile path one fixed-size step per call, while startMove and
 * advanceMove blend an actor from a start point to an end point over a set number of frames.
 * updateScene draws the map, letterbox bars and HUD each frame, then picks the next state once
 * dialogBox reports finished. drawNodes and handleInput2 form the world-map chooser, sharing
 * selectedNode, anchorY, flags and the slide-animation fields. All drawing goes through the static
 * screenGraphics, so it must be set before any draw method runs.
 */
package dream;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Actor2;
import unnamed.BattleContext;
import unnamed.Sprite;
import unnamed.CommandList;
import unnamed.Util;
import unnamed.ActionHandler;
import unnamed.KeyInput;
import unnamed.ScenePanel;
import unnamed.SpriteRenderer;
import unnamed.ScriptRunner;
import unnamed.Npc;
import unnamed.MapScene;
import unnamed.MapRecord;

public final class Game extends Canvas implements Runnable {
   public static boolean isRunning;
   public static boolean loaded;
   public static int[] scoreTable;
   public static int[] frameCounts;
   private boolean ready;
   private boolean active;
   private boolean dirty;
   private long lastTickTime;
   public static Graphics screenGraphics;
   private static DirectGraphics directGraphics;
   private int selectedRow;
   public int pendingAction;
   public int menuState;
   private Image overlayImage;
   /**
    * Node index of the confirmed node on the world map; a second confirm press on this same node
    * enters its map.
    */
   public int anchorY;
   private Image mapBgImage;
   private Image iconSheet;
   private Image dotImage;
   private Image backImage;
   private Image frameImage;
   private Image cursorImage;
   /**
    * Flat x,y pairs, one pair per world-map node, so node i sits at entries 2*i and 2*i+1; its
    * length over two gives the node count.
    */
   private short[] nodeCoords;
   /**
    * Node indices in the order one pair of direction keys steps through them in handleInput2.
    */
   private int[] numberGlyphs;
   /**
    * Node indices in the order the other pair of direction keys steps through them in
    * handleInput2.
    */
   private int[] heights;
   private short[][] iconFrames;
   private short[][] nodeSizes;
   private short[][] lineFrames;
   /**
    * Rows 2 and 3 are frame rectangles used by drawSlide as the end piece and the repeated piece
    * of the sliding bar; entries 2 and 3 of each row serve as its horizontal and vertical extents.
    */
   private short[][] tileMap;
   /**
    * One entry per world-map node; true nodes can be selected and are drawn with dotImage, false
    * ones get backImage plus a cross mark.
    */
   public boolean[] flags;
   private static short[][] buttonRects;
   private static int footRect;
   private static int frameRate;
   public static short[][] layoutTable;
   public static int introY;
   public static int arrowLayoutIndex;
   public static int boxHeight;
   public static int dialogHeight2;
   public static Sprite arrowCursor;
   public static short[][] bpData;
   public static boolean inTransition;
   private boolean actionPending;
   public static int[] cameraPos;
   public static String[] mapDescriptions;
   public CommandList actorList;
   public CommandList actors;
   public BattleContext player;
   public Actor2 cursor;
   public static boolean hardMode;
   public String nameLine1;
   public String currentLevel;
   /**
    * Set by interactNearby to whether the touched NPC's encounterType is -2.
    */
   private static boolean hitFlag;
   public static MapScene gameData;
   public static KeyInput input;
   private static String startScreen;
   private static String resumeScreen;
   private static boolean backgroundLoaded;
   public static ActionHandler dataManager;
   public static ScriptRunner dialogBox;
   public static ScenePanel messageBox;
   /**
    * Screen state to run next; many methods here end a path by writing it.
    */
   public static int nextState;
   public static int prevState;
   private static int fadeStep;
   private Image cursorImage2;
   private Image arrowImage;
   private Image arrowImage2;
   public static boolean gameOver;
   private boolean autoMove;
   private int animTick;
   private byte endStep;
   public boolean hasPending;
   /**
    * Slide animation of the node label: 0 idle, 1 sliding in, 2 holding, 3 sliding out, stepped
    * once per drawNodes call.
    */
   private int animPhase;
   private int animStep;
   /**
    * Node index the cursor is on; it can differ from anchorY until the player confirms.
    */
   private int selectedNode;
   private boolean lineReversed;
   private int animLength;
   private boolean eventPending;
   private boolean chooserShown;
   private boolean dialogActive;
   public boolean hasSpecialItem;
   public SpriteRenderer assets;
   private boolean isFirstLoad;
   public boolean isDirectMode;
   /**
    * Null when setPendingArgs received a first entry of 1001; otherwise the array passed in.
    */
   private int[] heroIds;
   private int[] monsterIds;
   private int barHeight;
   private int barSteps;
   private int barStep;
   /**
    * Letterbox bar phase used by updateScene: 0 slides in, 1 holds, 2 slides out.
    */
   private int barPhase;
   public boolean exitRequested;
   public static String hostName;
   public static int dialogStyle;
   public static int activeMenu;

   // Moves the actor one step along its path toward the given tile, computing the path first if needed.
   public static void stepToward(Actor2 actor, int tileX, int tileY, int speed) {
      // A speed of zero ends the move at once, since moving zero pixels per call would never reach
      // the target.
      if(speed == 0) {
         actor.moveStatus = 1;
      } else {
         // With no path, this call only plans the route and aims at its first node; the actor does
         // not move until the next call.
         if(actor.path == null) {
            if(actor.x == MapScene.tileCenterX(tileX) && actor.y == MapScene.tileCenterY(tileY)) {
               actor.moveStatus = 1;
               return;
            }

            // computePath can leave the path null or empty, for example when no route exists, and
            // the actor then stays where it is.
            MapScene.computePath(actor, tileX, tileY, 16);
            if(actor.path == null) {
               return;
            }

            if(actor.path.size() == 0) {
               return;
            }

            // The path is read from its end, so the last element is always the next tile to reach.
            actor.pathNode = (int[])actor.path.get(actor.path.size() - 1);
            actor.targetX = MapScene.tileCenterX(actor.pathNode[0]);
            actor.targetY = MapScene.tileCenterY(actor.pathNode[1]);
            return;
         }

         // Reaching a node drops it from the end and aims at the next one; once the list is empty
         // the move is done and the path is cleared, so a later call starts planning again.
         if(actor.x == actor.targetX && actor.y == actor.targetY) {
            if(actor.path != null && actor.path.size() > 0) {
               actor.path.remove(actor.path.size() - 1);
            }

            if(actor.path != null && actor.path.size() > 0) {
               actor.pathNode = (int[])actor.path.get(actor.path.size() - 1);
               actor.targetX = MapScene.tileCenterX(actor.pathNode[0]);
               actor.targetY = MapScene.tileCenterY(actor.pathNode[1]);
               return;
            } else {
               actor.moveStatus = 1;
               actor.path = null;
            }
         } else if(actor.x == actor.targetX && actor.y != actor.targetY) {
            actor.setState(1);
            if(actor.y < actor.targetY) {
               actor.y += speed;
               actor.direction = 0;
            } else {
               actor.y -= speed;
               actor.direction = 3;
            }
         } else if(actor.x != actor.targetX && actor.y == actor.targetY) {
            actor.setState(1);
            if(actor.x < actor.targetX) {
               actor.x += speed;
               actor.direction = 2;
            } else {
               actor.x -= speed;
               actor.direction = 1;
            }
         } else if(actor.x != actor.targetX && actor.y != actor.targetY) {
            actor.setState(1);
            if(actor.x < actor.targetX) {
               actor.x += speed;
               actor.direction = 2;
            } else {
               actor.x -= speed;
               actor.direction = 1;
            }

            if(actor.y < actor.targetY) {
               actor.y += speed;
               actor.direction = 0;
            } else {
               actor.y -= speed;
               actor.direction = 3;
            }

         }
      }
   }

   /**
    * Faces along the longer axis of the planned move; ties go vertical. From (0,0) to (10,10) the
    * differences are equal, so endY greater than startY gives direction 0.
    */
   public static void faceTarget(Actor2 actor) {
      if(Math.abs(actor.endY - actor.startY) < Math.abs(actor.endX - actor.startX)) {
         if(actor.endX > actor.startX) {
            actor.direction = 2;
         } else {
            actor.direction = 1;
         }
      } else if(actor.endY > actor.startY) {
         actor.direction = 0;
      } else {
         actor.direction = 3;
      }

      actor.setState(1);
   }

   /**
    * Sets state 12 and faces the player: within 16 pixels horizontally only the vertical relation
    * counts, otherwise left or right. updateControls clears state 12 on tracking actors when free
    * movement starts.
    */
   public final void faceHero(Actor2 actor) {
      actor.state = 12;
      if(Math.abs(player.x - actor.x) < 16) {
         if(player.y < actor.y) {
            actor.direction = 3;
         } else {
            actor.direction = 0;
         }
      } else if(player.x < actor.x) {
         actor.direction = 1;
      } else {
         actor.direction = 2;
      }

   }

   /**
    * Prepares a straight move for advanceMove; speed must be nonzero because the distance is
    * divided by it.
    */
   public static void startMove(Actor2 actor, int targetX, int targetY, int speed, int reserved, int mode) {
      actor.startX = actor.x;
      actor.startY = actor.y;
      actor.endX = targetX;
      actor.endY = targetY;
      actor.moveStep = 0;
      // Frame count is the integer distance over speed: a distance of 30 at speed 4 gives 7
      // frames, and a distance shorter than speed gives 0, which advanceMove finishes on its first
      // call.
      actor.moveSteps = Util.distance(actor.startX, actor.startY, actor.endX, actor.endY) / speed;
      actor.moveMode = mode;
      if(mode == 0) {
         faceTarget(actor);
      }

   }

   /**
    * Returns true once the move started by startMove is over; a moveSteps of -1 marks an actor
    * with no move in progress.
    */
   public static boolean advanceMove(Actor2 actor) {
      if(actor.moveSteps == -1) {
         return true;
      } else {
         ++actor.moveStep;
         // The last frame snaps to the exact end point, so rounding in the blend never leaves the
         // actor short; mode 1 then plays the actor's action animation instead of returning it to
         // state 0.
         if(actor.moveStep >= actor.moveSteps) {
            actor.x = actor.endX;
            actor.y = actor.endY;
            actor.moveSteps = -1;
            if(actor.moveMode == 1) {
               actor.animator.play(actor.actionId, 0, (byte)3);
            } else {
               actor.setState(0);
            }

            return true;
         } else {
            // Multiplying before dividing keeps the blend accurate: from x 0 to 30 over 3 frames,
            // steps 1 and 2 give 10 and 20 and step 3 snaps to 30.
            actor.x = actor.startX + actor.moveStep * (actor.endX - actor.startX) / actor.moveSteps;
            actor.y = actor.startY + actor.moveStep * (actor.endY - actor.startY) / actor.moveSteps;
            return false;
         }
      }
   }

   private void updateScene() {
      // While a CG image is shown, nothing else is drawn and each branch returns, so the sequence
      // takes one stage per frame.
      if(messageBox.cgShown) {
         fillRect(0, 0, 176, 220, 0);
         if(messageBox.cgTick == 0) {
            messageBox.cgX -= 8;
            Util.drawImage(screenGraphics, messageBox.cgImage, messageBox.cgX, messageBox.cgY);
            // The image slides left 8 pixels a frame and stops once its left edge passes 8 pixels
            // beyond where its right edge would meet the 176-wide area.
            if(messageBox.cgX < 176 - messageBox.cgImage.getWidth() + 8) {
               messageBox.cgTick = 1;
            }

            return;
         }

         // Stage 1 fills the area once, then stage 2 keeps redrawing the image centred
         // horizontally.
         if(messageBox.cgTick == 1) {
            fillRect(0, 0, 176, 220, 16777215);
            messageBox.cgTick = 2;
            return;
         }

         if(messageBox.cgTick == 2) {
            Util.drawImage(screenGraphics, messageBox.cgImage, (176 - messageBox.cgImage.getWidth()) / 2, messageBox.cgY);
         }
      } else {
         // The map is drawn and the camera follows only when no chooser, special item, dialog,
         // exit menu, end sequence or load is active; those screens draw over whatever is already
         // in the buffer.
         if(!this.chooserShown && !this.hasSpecialItem && !this.dialogActive && !this.exitRequested && this.endStep == 0 && dataManager.loadingState == 0) {
            if(this.cursor != null) {
               gameData.followCamera(this.cursor);
            }

            gameData.render(screenGraphics);
         }

         // letterbox bars: slide in, hold, slide out
         switch(this.barPhase) {
         case 0:
            ++this.barStep;
            // Bar height grows in proportion to barStep: with barHeight 30 and barSteps 10, step 5
            // draws 15 pixels at top and bottom.
            fillRect(0, 0, 176, this.barHeight * this.barStep / this.barSteps, 0);
            fillRect(0, 220 - this.barHeight * this.barStep / this.barSteps, 176, 220, 0);
            if(this.barStep >= this.barSteps) {
               ++this.barPhase;
            }
            break;
         case 1:
            fillRect(0, 0, 176, this.barHeight, 0);
            fillRect(0, 220 - this.barHeight, 176, this.barHeight, 0);
            break;
         case 2:
            --this.barStep;
            fillRect(0, 0, 176, this.barHeight * this.barStep / this.barSteps, 0);
            fillRect(0, 220 - this.barHeight * this.barStep / this.barSteps, 176, 220, 0);
            // Sliding out ends when barStep drops below zero, which resets the phase and raises
            // hasPending for the finished-dialog branch below.
            if(this.barStep < 0) {
               this.barPhase = 0;
               this.hasPending = true;
            }
         }

         if(this.endStep != 1) {
            gameData.drawHud();
         }

         showCardDetails(gameData.tintEnabled);
         if(this.exitRequested) {
            this.updateMessageDialog(activeMenu);
         }

         this.advancePhase();
         // Scene transitions happen only after the dialog finishes; during the end sequence the
         // dialog is run here instead of the rest of the frame.
         if(!dialogBox.isFinished()) {
            if(this.endStep == 1) {
               dialogBox.run();
               return;
            }
         } else {
            backgroundLoaded = false;
            if(this.barPhase == 1) {
               this.barPhase = 2;
            }

            // A host name equal to either title entry returns to the title: level text and
            // resources are dropped, title images load and state 0 is chosen.
            if(hostName != null && (hostName.equals(startScreen) || hostName.equals(resumeScreen))) {
               this.currentLevel = null;
               this.nameLine1 = null;
               this.unloadResources();
               this.loadTitleImages();
               nextState = 0;
               hostName = "";
               this.autoMove = false;
               this.updateMusic();
               this.barPhase = 0;
               return;
            }

            if(this.endStep == 1) {
               nextState = 36;
               return;
            }

            // After the bars have slid out, each NPC is moved to the midpoint of its min/max range
            // before state 10 runs.
            if(this.hasPending) {
               for(int i = 0; i < this.actors.size(); ++i) {
                  ((Npc)this.actors.get(i)).x = (((Npc)this.actors.get(i)).minX + ((Npc)this.actors.get(i)).maxX) / 2;
                  ((Npc)this.actors.get(i)).y = (((Npc)this.actors.get(i)).minY + ((Npc)this.actors.get(i)).maxY) / 2;
               }

               nextState = 10;
               backgroundLoaded = true;
               return;
            }
         }

      }
   }

   /**
    * Draws a bar sliding in from the left or right edge; offset is how far it has come, width
    * times step over steps, so width 100 at step 2 of 4 gives 50.
    */
   private void drawSlide(int width, boolean reversed, int step, int steps) {
      int offset = width * step / steps;
      int left = 176 - offset;
      int top = 195 - this.tileMap[2][3];
      int transform;
      // Reversed bars are anchored at the right edge and drawn untransformed; others start at the
      // left and use transform 8192 with the end piece placed at offset.
      if(reversed) {
         transform = 0;
      } else {
         left = 0;
         transform = 8192;
      }

      drawRectImage(this.frameImage, this.tileMap[2], reversed?left:offset - this.tileMap[2][2], top, transform);

      // Enough repeated pieces are drawn to fill offset minus the end piece, plus one more so a
      // partial remainder is still covered.
      for(int segment = 0; segment < (offset - this.tileMap[2][2]) / this.tileMap[3][2] + 1; ++segment) {
         Util.drawFrame(screenGraphics, this.frameImage, reversed?left + this.tileMap[2][2] + segment * this.tileMap[3][2]:offset - this.tileMap[2][2] - (segment + 1) * this.tileMap[3][2], top + (this.tileMap[2][3] - this.tileMap[3][3]), this.tileMap[3]);
      }

      // The label moves down by one frame height over the animation, from two heights above the
      // bar top at step 0 to one height above it at the last step.
      Util.drawFrame(screenGraphics, this.cursorImage, reversed?176 - width + this.tileMap[2][2] + 5:10, top - 2 * this.lineFrames[this.selectedNode][3] + this.lineFrames[this.selectedNode][3] * step / steps + 5, this.lineFrames[this.selectedNode]);
   }

   /**
    * Starts the label slide for selectedNode and picks its side from the node's centre; 88 and 110
    * are half of the 176 and 220 extents used by the fills.
    */
   private void startAnimation() {
      this.animPhase = 1;
      this.animStep = 0;
      // A node centred at (110, 60) is right of 88 and above 110, so lineReversed is true and the
      // bar comes from the right edge.
      this.lineReversed = this.nodeCoords[2 * this.selectedNode] + this.nodeSizes[this.selectedNode][2] / 2 >= 88 && this.nodeCoords[2 * this.selectedNode + 1] + this.nodeSizes[this.selectedNode][3] / 2 <= 110 || this.nodeCoords[2 * this.selectedNode] + this.nodeSizes[this.selectedNode][2] / 2 <= 88 && this.nodeCoords[2 * this.selectedNode + 1] + this.nodeSizes[this.selectedNode][3] / 2 >= 110;
   }

   /**
    * Draws the world map shifted 6 pixels down, then blacks out 6-pixel strips at top and bottom
    * after undoing the shift.
    */
   private void drawNodes() {
      screenGraphics.translate(0, 6);
      screenGraphics.drawImage(this.mapBgImage, 0, 0, 20);

      for(int index = 0; index < this.nodeCoords.length / 2; ++index) {
         if(this.flags[index]) {
            Util.drawFrame(screenGraphics, this.dotImage, this.nodeCoords[index * 2], this.nodeCoords[index * 2 + 1], this.nodeSizes[index]);
         } else {
            Util.drawFrame(screenGraphics, this.backImage, this.nodeCoords[index * 2], this.nodeCoords[index * 2 + 1], this.nodeSizes[index]);
            int left = this.nodeCoords[index * 2] + 3;
            short top = this.nodeCoords[index * 2 + 1];

            // crossed-out mark over a locked node
            for(int step = 0; step < 6; ++step) {
               drawRectImage(this.iconSheet, this.iconFrames[1], left + step * 6, top + step * 6, 0);
               drawRectImage(this.iconSheet, this.iconFrames[1], left + step * 6, top + (6 - step) * 6 - 4, 90);
            }

            Util.drawFrame(screenGraphics, this.iconSheet, left + 15, top + 15, this.iconFrames[0]);
         }
      }

      // The anchor marker is built from frame 4 drawn unrotated, at 270 and at 180 around frame 5,
      // with frame 6 on top.
      drawRectImage(this.iconSheet, this.iconFrames[4], this.nodeCoords[this.anchorY << 1] + 25, this.nodeCoords[(this.anchorY << 1) + 1] - 15, 0);
      drawRectImage(this.iconSheet, this.iconFrames[5], this.nodeCoords[this.anchorY << 1] + 25, this.nodeCoords[(this.anchorY << 1) + 1] - 15 + this.iconFrames[4][3], 0);
      drawRectImage(this.iconSheet, this.iconFrames[4], this.nodeCoords[this.anchorY << 1] + 25 + this.iconFrames[4][2], this.nodeCoords[(this.anchorY << 1) + 1] - 15, 270);
      drawRectImage(this.iconSheet, this.iconFrames[4], this.nodeCoords[this.anchorY << 1] + 25 + this.iconFrames[4][2], this.nodeCoords[(this.anchorY << 1) + 1] - 15 + this.iconFrames[4][3], 180);
      Util.drawFrame(screenGraphics, this.iconSheet, this.nodeCoords[this.anchorY << 1] + 28, this.nodeCoords[(this.anchorY << 1) + 1] - 8, this.iconFrames[6]);
      // The selection marker jitters by animTick mod 3, so it shifts 0 to 2 pixels on both axes.
      Util.drawFrame(screenGraphics, this.iconSheet, this.nodeCoords[this.selectedNode << 1] + this.nodeSizes[this.selectedNode][2] / 2 + this.animTick % 3, this.nodeCoords[(this.selectedNode << 1) + 1] + this.nodeSizes[this.selectedNode][3] / 2 + this.animTick % 3, this.iconFrames[7]);
      switch(this.animPhase) {
      case 1:
         this.drawSlide(this.lineFrames[this.selectedNode][2] + (this.tileMap[2][2] << 1) + 10, this.lineReversed, this.animStep, this.animLength);
         // The comparison uses animStep before the increment, so with animLength 4 steps 0 to 4
         // are drawn, then the step is clamped to 4 and the hold phase begins.
         if(this.animStep++ > this.animLength - 1) {
            this.animStep = this.animLength;
            ++this.animPhase;
         }
         break;
      case 2:
         this.drawSlide(this.lineFrames[this.selectedNode][2] + (this.tileMap[2][2] << 1) + 10, this.lineReversed, this.animStep, this.animLength);
         break;
      case 3:
         this.drawSlide(this.lineFrames[this.selectedNode][2] + (this.tileMap[2][2] << 1) + 10, this.lineReversed, this.animStep, this.animLength);
         // Sliding out also tests the value before the decrement, so step 0 is still drawn before
         // the phase goes back to idle.
         if(this.animStep-- < 1) {
            this.animPhase = 0;
         }
      }

      screenGraphics.translate(0, -6);
      fillRect(0, 0, 176, 6, 0);
      fillRect(0, 214, 176, 6, 0);
   }

   /**
    * One pair of direction keys moves to the previous selectable node in heights or numberGlyphs,
    * the opposite pair to the next; the scan skips nodes whose flag is false and leaves the
    * selection unchanged if none is found.
    */
   private void handleInput2() {
      int index;
      if(input.isHeld(16) || input.isHeld(32768)) {
         for(index = 1; index < this.heights.length; ++index) {
            if(this.selectedNode == this.heights[index]) {
               // Walks back from the current position to index 0 past locked nodes; the test after
               // it accepts the result only if that node is selectable.
               for(index += -1; index > 0 && !this.flags[this.heights[index]]; --index) {
                  ;
               }

               if(index >= 0 && this.flags[this.heights[index]]) {
                  this.selectedNode = this.heights[index];
                  this.startAnimation();
               }
               break;
            }
         }
      } else if(!input.isHeld(64) && !input.isHeld(65536)) {
         if(input.isHeld(4) || input.isHeld(16384)) {
            for(index = 1; index < this.numberGlyphs.length; ++index) {
               if(this.selectedNode == this.numberGlyphs[index]) {
                  for(index += -1; index > 0 && !this.flags[this.numberGlyphs[index]]; --index) {
                     ;
                  }

                  if(index >= 0 && this.flags[this.numberGlyphs[index]]) {
                     this.selectedNode = this.numberGlyphs[index];
                     this.startAnimation();
                  }
                  break;
               }
            }
         } else if(!input.isHeld(256) && !input.isHeld(131072)) {
            if(input.isPressed(32) || input.isPressed(262144)) {
               // Confirm on the anchored node frees the world-map images and enters that node's
               // map; on any other selectable node it only moves the anchor, so entering takes two
               // presses.
               if(this.selectedNode == this.anchorY) {
                  this.dotImage = null;
                  this.mapBgImage = null;
                  this.iconSheet = null;
                  this.cursorImage = null;
                  this.frameImage = null;
                  this.backImage = null;
                  switch(this.selectedNode) {
                  case 0:
                     dataManager.enterMap("/spa/ct01.spa");
                     break;
                  case 1:
                     dataManager.enterMap("/spa/hg00.spa");
                     break;
                  case 2:
                     dataManager.enterMap("/spa/lo01.spa");
                     break;
                  case 3:
                     dataManager.enterMap("/spa/qy01.spa");
                     break;
                  case 4:
                     dataManager.enterMap("/spa/cp01.spa");
                     break;
                  case 5:
                     dataManager.enterMap("/spa/bg01.spa");
                     break;
                  case 6:
                     dataManager.enterMap("/spa/ju01.spa");
                  }

                  gameOver = true;
               } else if(this.selectedNode != this.anchorY && this.flags[this.selectedNode]) {
                  this.anchorY = this.selectedNode;
               }
            }
         } else {
            // Forward scan: the loops stop at the last entry, so the final node is checked only by
            // the test after the loop.
            for(index = 0; index < this.numberGlyphs.length - 1; ++index) {
               if(this.selectedNode == this.numberGlyphs[index]) {
                  for(index = index + 1; index < this.numberGlyphs.length - 1 && !this.flags[this.numberGlyphs[index]]; ++index) {
                     ;
                  }

                  if(index < this.numberGlyphs.length && this.flags[this.numberGlyphs[index]]) {
                     this.selectedNode = this.numberGlyphs[index];
                     this.startAnimation();
                  }
                  break;
               }
            }
         }
      } else {
         for(index = 0; index < this.heights.length - 1; ++index) {
            if(this.selectedNode == this.heights[index]) {
               for(index = index + 1; index < this.heights.length - 1 && !this.flags[this.heights[index]]; ++index) {
                  ;
               }

               if(index < this.heights.length && this.flags[this.heights[index]]) {
                  this.selectedNode = this.heights[index];
                  this.startAnimation();
               }
               break;
            }
         }
      }

      // The input state is reset every call, so a held key moves only one node per call.
      input.reset();
   }

   /**
    * Stores the arguments for state 12, which this sets next; assets.paused copies isDirectMode.
    */
   private void setPendingArgs(boolean firstLoad, int[] heroes, int[] monsters) {
      this.isFirstLoad = firstLoad;
      if(heroes[0] == 1001) {
         this.heroIds = null;
      } else {
         this.heroIds = heroes;
      }

      this.monsterIds = monsters;
      nextState = 12;
      this.assets.paused = this.isDirectMode;
   }

   public static String getIconPath() {
      // Drops the first 5 and last 4 characters of the map path; a path shaped like /spa/ct01.spa
      // gives ct01.
      String mapName = gameData.mapPath.substring(5, gameData.mapPath.length() - 4);

      try {
         // mapDescriptions holds records of four strings: entry 0 is matched against the map name
         // and entry 3 names the icon image under /UI/. With no match, or if an exception is
         // caught, null is returned.
         for(int index = 0; index < mapDescriptions.length / 4; ++index) {
            if(mapName.equals(mapDescriptions[index << 2])) {
               return "/UI/" + mapDescriptions[(index << 2) + 3] + ".png";
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * Starts contact with the first active, non-busy NPC within 14 units of the player; only one
    * NPC is handled per call, and nothing happens during free movement or while a chooser, special
    * item or event is pending.
    */
   private boolean interactNearby() {
      if(this.actors != null && !inTransition && !this.hasSpecialItem && !this.chooserShown && !this.eventPending) {
         for(int i = 0; i < this.actors.size(); ++i) {
            if(!((Npc)this.actors.get(i)).inactive && !((Npc)this.actors.get(i)).busy && Util.distance(player.x, player.y, ((Actor2)this.actors.get(i)).x, ((Actor2)this.actors.get(i)).y) <= 14) {
               ((Npc)this.actors.get(i)).onContact();
               ((Npc)this.actors.get(i)).inEncounter = true;
               if(((Npc)this.actors.get(i)).encounterType == -2) {
                  hitFlag = true;
               } else {
                  hitFlag = false;
               }

               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Draws and updates the battle renderer each frame; once inBattle is set, it picks the next
    * state from the renderer's flags.
    */
   private void handleMenuEvents() {
      this.assets.paint(screenGraphics);
      this.assets.update(input);
      this.updateWipe();
      // paused2 clears every NPC's encounter and marks its spawn cleared, soundOn clears the
      // encounter but marks the NPC fled and leaves the spawn, and neither flag leads to state 36.
      if(SpriteRenderer.inBattle) {
         player.loadAnimation(2);
         if(SpriteRenderer.paused2) {
            nextState = 14;

            for(int i = 0; i < this.actors.size(); ++i) {
               Npc npc;
               if((npc = (Npc)this.actors.get(i)).inEncounter) {
                  npc.inEncounter = false;
                  npc.fled = false;

                  // mark the spawn tile of this encounter as cleared on the current map
                  for(int recordIndex = 0; recordIndex < gameData.mapRecords.size(); ++recordIndex) {
                     MapRecord record;
                     if((record = (MapRecord)gameData.mapRecords.get(recordIndex)).mapPath.equals(gameData.mapPath)) {
                        for(int tileIndex = 0; tileIndex < record.spawnTiles.length / 2; ++tileIndex) {
                           // (maxX + minX) / 32 is the midpoint of the NPC's range divided by 16;
                           // a range from 32 to 64 gives 3, which must equal the record's x entry
                           // for that spawn pair.
                           if(!record.cleared[tileIndex] && (npc.maxX + npc.minX) / 32 == record.spawnTiles[tileIndex << 1] && (npc.maxY + npc.minY) / 32 == record.spawnTiles[(tileIndex << 1) + 1]) {
                              record.cleared[tileIndex] = true;
                           }
                        }
                     }
                  }
               }
            }

         } else if(SpriteRenderer.soundOn) {
            nextState = 14;

            for(int i = 0; i < this.actors.size(); ++i) {
               if(((Npc)this.actors.get(i)).inEncounter) {
                  ((Npc)this.actors.get(i)).inEncounter = false;
                  ((Npc)this.actors.get(i)).fled = true;
               }
            }

         } else {
            nextState = 36;
         }
      }
   }

   /**
    * The clip is widened to the full 176 by 220 area first, because earlier draws may have
    * narrowed it; MIDP drawRect outlines width plus one by height plus one pixels.
    */
   private static void drawOutline(int x, int y, int width, int height, int color, boolean flag) {
      screenGraphics.setClip(0, 0, 176, 220);
      screenGraphics.setColor(color);
      screenGraphics.drawRect(x, y, width, height);
   }

   /**
    * Handles the 512 key and per-frame movement: outside hard mode it may only show a text box; in
    * hard mode it opens the menu or switches free movement on and off.
    */
   private void updateControls() {
      if(input.isPressed(512)) {
         if(!hardMode) {
            if(isLocked(5)) {
               messageBox.showTextBox("/dword.txt", 8, 115, dialogStyle, 1000, 30, 1);
            }

            return;
         }

         if(!inTransition) {
            // When isLocked(5) is false the key opens menu 5 instead; only when it is true does
            // free movement start.
            if(!isLocked(5)) {
               this.exitRequested = true;
               activeMenu = 5;
               this.setScreen(nextState);
               return;
            }

            // Free movement puts the player in state 17 and stops every actor tracking; actors
            // turned by faceHero (state 12) go back to state 0.
            inTransition = true;
            player.setState(17);

            for(int i = 0; i < this.actorList.size(); ++i) {
               ((Actor2)this.actorList.get(i)).tracking = false;
               if(((Actor2)this.actorList.get(i)).state == 12) {
                  ((Actor2)this.actorList.get(i)).state = 0;
               }
            }
         } else if(this.canPlayerStand()) {
            inTransition = false;
            player.setState(0);
         }
      }

      if(inTransition) {
         // 131328 is 256 plus 131072 and 16388 is 4 plus 16384, the same pairs checked one by one
         // in the normal branch below.
         if(input.isHeld(131328)) {
            player.direction = 0;
            // Free movement goes 8 pixels a frame, clamped to the map: with mapPixelHeight 320 and
            // y 315 the player stops at 320 instead of 323.
            if(player.y + 8 >= gameData.mapPixelHeight) {
               player.y = gameData.mapPixelHeight;
            } else {
               player.y += 8;
            }
         } else if(input.isHeld(16388)) {
            player.direction = 3;
            // The top limit allows for the frame height: with height 30 and y 5 the test gives
            // -28, at most -18, so y becomes 12.
            if(player.y - player.animator.frameHeight(3) - 8 + 5 <= -18) {
               player.y = player.animator.frameHeight(3) - 18;
            } else {
               player.y -= 8;
            }
         } else if(input.isHeld(16) || input.isHeld(32768)) {
            player.direction = 1;
            if(player.x - player.animator.frameWidth(1) / 2 - 8 <= 0) {
               player.x = player.animator.frameWidth(1) / 2;
            } else {
               player.x -= 8;
            }
         } else if(input.isHeld(64) || input.isHeld(65536)) {
            player.direction = 2;
            if(player.x + player.animator.frameWidth(2) / 2 + 8 >= gameData.mapPixelWidth) {
               player.x = gameData.mapPixelWidth - player.animator.frameWidth(2) / 2;
            } else {
               player.x += 8;
            }
         }

         // State 17 is set again every frame so movement cannot leave the player in a walking
         // state while moving freely.
         player.setState(17);
      } else if(!input.isHeld(256) && !input.isHeld(131072)) {
         if(!input.isHeld(4) && !input.isHeld(16384)) {
            if(!input.isHeld(16) && !input.isHeld(32768)) {
               if(!input.isHeld(64) && !input.isHeld(65536)) {
                  if(player.state != 14) {
                     player.setState(0);
                  }

               } else {
                  this.moveInDirection(2);
               }
            } else {
               this.moveInDirection(1);
            }
         } else {
            this.moveInDirection(3);
         }
      } else {
         this.moveInDirection(0);
      }
   }

}
