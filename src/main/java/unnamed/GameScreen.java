/*
 * Gives scripts one object to drive the map camera, actors, messages, dialogue, floating text,
 * flashes, overlays, shake and full-screen pictures (cg images), mostly by forwarding to the
 * shared Game and MapCamera state. Actors are found by id, first in game.sprites and then in
 * Game.extraActors. Many features come as a start call that stores state and a per-frame call that
 * draws, advances and returns true once the work is finished: startScroll/stepScroll,
 * queueWalk/stepWalk, queueDelay/tickDelay, showTextBox or showMessageList/updateMessage,
 * setScript/updateScene, spawnEffect/updateEffect and startFlash/isFlashDone. Layout assumes a 176
 * by 208 pixel view, and 88 and 104 are its half sizes.
 */
package unnamed;

import dream.Game;
import dream.Theme;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {

    /**
     * The same list object as game.sprites, so removing an actor here also removes it from the
     * game.
     */
    public ObjectList sprites;
    private MapCamera camera;
    public int effectCount = 2;
    /**
     * Two text effect slots: slot 1 holds the paged text of the script dialogue, and spawnEffect
     * hands out whichever slot is free.
     */
    public SpriteEffect[] effects = new SpriteEffect[this.effectCount];
    /**
     * Page shown by the script dialogue, counted from 1 up to frameCount, the page total that
     * Game.layoutPages returned.
     */
    private int frameIndex;
    private int frameCount;
    Game game;
    /**
     * While true, startScroll ignores new targets until stepScroll reaches the current one.
     */
    private boolean scrolling;
    private int scrollTargetX;
    private int scrollTargetY;
    private int scrollStartX;
    private int scrollStartY;
    /**
     * Scroll length from GraphicsUtil.distance; stepScroll divides it by scrollSpeed to get the
     * number of frames.
     */
    private int scrollSteps;
    private int scrollStep;
    private int scrollSpeed;
    /**
     * Pending walk entries, each an int[6] laid out as described in queueWalk.
     */
    public ObjectList walkQueue;
    public AnimatedSprite npcAnimation;
    public int sceneId;
    public int[] heroIds;
    public int[] enemyIds;
    public boolean autoPlay;
    public boolean sceneDone;
    public boolean readyToRun;
    private boolean started;
    /**
     * Pending {id, frames left} pairs counted down by tickDelay.
     */
    private ObjectList delayedEvents;
    /**
     * Message box state: 0 while the box grows open, 1 while it shows text, 2 for one last frame
     * that resets it.
     */
    private int state;
    /**
     * Frames left before the box closes by itself; updateMessage only closes it when this reaches
     * exactly 0.
     */
    private int timer;
    /**
     * Only close mode 0 lets a key press close the message box.
     */
    private int closeMode;
    private int boxHeight;
    private int boxWidth = Game.textWidth + 2 * Game.borderSizes[0][2];
    /**
     * Number of growth steps in the opening animation; updateMessage draws stepCount + 1 frames
     * before the full box.
     */
    private int stepCount = 3;
    private int stepIndex;
    private boolean usesImage;
    private boolean messageActive;
    /**
     * Frames the box has been fully open; keys are ignored until it exceeds 4.
     */
    private int frameTicks;
    private ObjectList messageLines;
    private boolean choiceReady;
    private int selectedIndex;
    /**
     * Dialogue rows: row[0] picks the text and face (1 to 3 have a face), row[1] picks the face
     * side and whether a new page layout starts, and row[2] is passed to Game.layoutPages.
     */
    private int[][] scriptTable;
    private int portraitX;
    /**
     * Three text lines plus 6 pixels; with a 12 pixel font this is 42.
     */
    private int bottomBarHeight = 3 * Game.font.getHeight() + 6;
    private int choiceWidth = 176 - (Game.borderSizes[0][2] << 1) - 10;
    /**
     * Height of the dialogue panel at the bottom of the view: the bar plus the top and bottom
     * border.
     */
    private int choiceAreaHeight = (Game.borderSizes[0][3] << 1) + this.bottomBarHeight;
    private Image faceImage;
    private AnimatedSprite buttonSprite;
    private String dialogText;
    private int scriptIndex;
    /**
     * Dialogue phase: -1 idle, 0 lay out pages, 1 appear delay, 2 wait for keys, 4 finished.
     */
    private int phase;
    private int displayFrames = 2;
    /**
     * Frames spent in phase 1; phase 2 starts when it equals displayFrames.
     */
    private int phaseTicks;
    private int faceX;
    private int faceY;
    private boolean typing;
    /**
     * Key cooldown for the dialogue; set to 5 after each accepted press and lowered by one per
     * frame, and keys and the button arrow count only when it is below 0.
     */
    private int idleTicks;
    private int faceFrame;
    /**
     * White; used as the fade colour of spawned text and set by setOverlayColor and startFlash.
     */
    private int fadeColor = 16777215;
    /**
     * Entries of spawned moving text, each {slot, id, startX, startY, endX, endY, duration,
     * elapsed}.
     */
    private ObjectList effectQueue;
    private int fadeMode;
    public int shakeStrengthX = 0;
    public int shakeStrengthY = 0;
    public int shakeLengthA = 30;
    public int shakeLengthB = 30;
    public boolean shaking = false;
    public boolean cgVisible;
    public Image cgImage;
    public int cgX;
    public int cgY;
    public int cgFrame;

    /**
     * Shares the game's sprite list and the static camera, and builds each effect slot sized to
     * the font height.
     */
    public GameScreen(Game game) {
        this.game = game;
        this.sprites = this.game.sprites;
        this.camera = Game.camera;

        for (int i = 0; i < this.effectCount; ++i) {
            this.effects[i] = new SpriteEffect(Game.font.getHeight());
        }

    }


    /**
     * An id found by game.indexOfActor is followed from game.sprites; otherwise the first matching
     * extra actor is followed, and an unknown id changes nothing.
     */
    public final void focusSprite(int id) {
        int index;
        if ((index = this.game.indexOfActor(id)) < 0) {
            for (int i = 0; i < Game.extraActors.size(); ++i) {
                if (((Actor) Game.extraActors.get(i)).id == id) {
                    this.camera.follow((Actor) Game.extraActors.get(i));
                    this.game.focusedActor = (Actor) Game.extraActors.get(i);
                    return;
                }
            }

        } else {
            this.camera.follow((Actor) this.sprites.get(index));
            this.game.focusedActor = (Actor) this.sprites.get(index);
        }
    }

    /**
     * Puts (x, y) in the middle of the view and clamps so the view stays on the map; with mapWidth
     * 400, x = 50 gives 0 and x = 380 gives 380 - 88 = 292, clamped to 224.
     */
    public final void centerCameraOn(int x, int y) {
        x -= 88;
        y -= 104;
        if (x >= this.camera.mapWidth - 176) {
            x = this.camera.mapWidth - 176;
        }

        // The lower clamp runs last, so a map narrower than the view ends at 0.
        if (x < 0) {
            x = 0;
        }

        if (y >= this.camera.mapHeight - 208) {
            y = this.camera.mapHeight - 208;
        }

        if (y < 0) {
            y = 0;
        }

        MapCamera.setX(x);
        MapCamera.setY(y);
        // Clearing the focused actor keeps the camera from following an actor away from this
        // position.
        this.game.focusedActor = null;
    }

    /**
     * Plans a smooth scroll that centres (x, y); the camera moves only in later stepScroll calls.
     */
    public final void startScroll(int x, int y, int speed) {
        this.game.focusedActor = null;
        if (!this.scrolling) {
            this.scrollStep = 0;
            // Targets are clamped to the map edges only when the map is at least as large as the
            // view; a smaller map takes the raw centred offset, which can be negative.
            if (this.camera.mapWidth >= 176 && this.camera.mapHeight >= 208) {
                if (x >= this.camera.mapWidth - 88) {
                    this.scrollTargetX = this.camera.mapWidth - 176;
                } else if (x <= 88) {
                    this.scrollTargetX = 0;
                } else {
                    this.scrollTargetX = x - 88;
                }

                if (y >= this.camera.mapHeight - 104) {
                    this.scrollTargetY =
                            this.camera.mapHeight - 208;
                } else if (y <= 104) {
                    this.scrollTargetY = 0;
                } else {
                    this.scrollTargetY = y - 104;
                }

            } else {
                this.scrollTargetX = x - 88;
                this.scrollTargetY = y - 104;
            }

            // Start position is captured here, so stepScroll interpolates from where the camera
            // was when the scroll began.
            this.scrollSteps = GraphicsUtil.distance(this.scrollTargetX, this.scrollTargetY, MapCamera.x, MapCamera.y);
            this.scrollStartX = MapCamera.x;
            this.scrollStartY = MapCamera.y;
            this.scrolling = true;
            this.scrollSpeed = speed;
        }
    }

    /**
     * Moves the camera one frame along the scroll and returns true on the frame it lands on the
     * target.
     */
    public final boolean stepScroll() {
        // Ends when both axes are within one step of the target or the frame count passed
        // scrollSteps / scrollSpeed; if the camera is already at the target it ends here, before
        // any division by scrollSteps.
        if (Math.abs(MapCamera.x - this.scrollTargetX) <= this.scrollSpeed
                && Math.abs(MapCamera.y
                - this.scrollTargetY) <= this.scrollSpeed
                || this.scrollStep > this.scrollSteps
                / this.scrollSpeed) {
            MapCamera.x = this.scrollTargetX;
            MapCamera.y = this.scrollTargetY;
            this.scrollStep = 0;
            this.scrolling = false;
            return true;
        } else {
            // Linear interpolation: with start 0, target 100, scrollSteps 100 and speed 4, step 10
            // puts the camera at 0 + 100 * 10 * 4 / 100 = 40.
            MapCamera.x = this.scrollStartX + (this.scrollTargetX
                    - this.scrollStartX)
                    * this.scrollStep * this.scrollSpeed
                    / this.scrollSteps;
            MapCamera.y = this.scrollStartY + (this.scrollTargetY
                    - this.scrollStartY)
                    * this.scrollStep * this.scrollSpeed
                    / this.scrollSteps;
            ++this.scrollStep;
            return false;
        }
    }

    public final void setMapTint(int red, int green, int blue) {
        this.camera.setTint(red, green, blue);
    }

    /**
     * True once the camera has cleared its busy flag.
     */
    public final boolean isMapReady() {
        if (!this.camera.busy) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Marks the overlay dirty so the game redraws it with the new colour.
     */
    public final void showOverlay(int color) {
        Game.overlayVisible = true;
        Game.overlayColor = color;
        Game.overlayDirty = true;
    }

    public final void hideOverlay() {
        Game.overlayVisible = false;
        Game.overlayDirty = false;
    }

    public final void moveGameTo(int x, int y) {
        this.game.moveViewTo(x, y);
    }

    /**
     * Only game.sprites is searched; the first actor with the id is blanked, detached from the
     * camera and dropped, and an unknown id does nothing.
     */
    public final void removeSprite(int id) {
        for (int i = 0; i < this.sprites.size(); ++i) {
            if (((Actor) this.sprites.get(i)).id == id) {
                Actor actor;
                (actor = (Actor) this.sprites.get(i)).x = 0;
                actor.y = 0;
                // An id of -1 keeps later id lookups from matching this actor through any other
                // reference to it.
                actor.id = -1;
                this.camera.remove(actor);
                actor.animation = null;
                this.sprites.remove(actor);
                System.gc();
                return;
            }
        }

    }

    /**
     * Sets an actor's animation action, where x is the action index, y - 1 the direction (0 stays
     * 0) and action the mode, and starts a 14 frame action timer.
     */
    public final void setSpriteAction(int spriteId, int x, int y, int action) {
        for (int i = 0; i < game.sprites.size(); ++i) {
            if (((Actor) game.sprites.get(i)).id == spriteId) {
                byte mode = (byte) action;
                // Actions 2 and 3 both play as mode 3, and action 3 also sets pose 2.
                if (action == 2) {
                    mode = 3;
                }

                if (action == 3) {
                    mode = 3;
                    ((Actor) game.sprites.get(i)).pose = 2;
                }

                // Actors with typeId 300 to 400 always get action index 0.
                if (((Actor) game.sprites.get(i)).typeId >= 300
                        && ((Actor) game.sprites
                        .get(i)).typeId <= 400) {
                    x = 0;
                }

                // An actor without an animation is left unchanged.
                if (((Actor) game.sprites.get(i)).animation == null) {
                    return;
                }

                ((Actor) game.sprites.get(i)).animation.setAction(x, y - 1 >= 0 ? y - 1 : y, mode);
                ((Actor) game.sprites.get(i)).action = x;
                ((Actor) game.sprites.get(i)).actionMode = mode;
                ((Actor) game.sprites.get(i)).actionTimer = 14;
                return;
            }
        }

        // Extra actors take the same mode mapping for action 2, but get no pose change, no typeId
        // rule and no stored actionMode.
        for (int i = 0; i < Game.extraActors.size(); ++i) {
            if (((Actor) Game.extraActors.get(i)).id == spriteId) {
                byte mode = (byte) action;
                if (action == 2) {
                    mode = 3;
                }

                if (((Actor) Game.extraActors.get(i)).animation == null) {
                    return;
                }
                ((Actor) Game.extraActors.get(i)).animation.setAction(x, y - 1 >= 0 ? y - 1 : y, mode);
                ((Actor) Game.extraActors.get(i)).action = x;
                ((Actor) Game.extraActors.get(i)).actionTimer = 14;
                return;
            }
        }

    }

    /**
     * Moves the first actor with the id, looking in game.sprites before Game.extraActors.
     */
    public final void moveSprite(int id, int x, int y) {
        for (int i = 0; i < this.sprites.size(); ++i) {
            if (((Actor) this.sprites.get(i)).id == id) {
                ((Actor) this.sprites.get(i)).moveTo(x, y);
                return;
            }
        }

        for (int i = 0; i < Game.extraActors.size(); ++i) {
            if (((Actor) Game.extraActors.get(i)).id == id) {
                ((Actor) Game.extraActors.get(i)).moveTo(x, y);
                return;
            }
        }

    }

    /**
     * Looks up the actor as moveSprite does and hands it to applyStat; an unknown id does nothing.
     */
    public final void applyStatChange(int id,
                                      int stat, int mode, int amount) {
        for (int i = 0; i < this.sprites.size(); ++i) {
            if (((Actor) this.sprites.get(i)).id == id) {
                GameScreen.applyStat((Actor) this.sprites.get(i), stat, mode, amount);
                return;
            }
        }

        for (int i = 0; i < Game.extraActors.size(); ++i) {
            if (((Actor) Game.extraActors.get(i)).id == id) {
                GameScreen.applyStat((Actor) Game.extraActors.get(i),
                        stat, mode, amount);
                return;
            }
        }
    }

    // mode 0 adds a percentage of the stat, any other mode adds the amount itself
    private static void applyStat(Actor actor, int stat, int mode, int amount) {
        switch (stat) {

            case 1:
                // With maxHp 200, mode 0 and amount 25 hp rises by 200 * 25 / 100 = 50; integer
                // division drops fractions.
                actor.hp += mode == 0 ? actor.maxHp * amount / 100 : amount;
                actor.hp = actor.hp > actor.maxHp ? actor.maxHp : actor.hp;
                // hp <= maxHp
                return;
            case 2:
                actor.maxHp += mode == 0 ? actor.maxHp * amount / 100 : amount;
                return;
            case 3:
                actor.sp += mode == 0 ? actor.maxSp * amount / 100 : amount;
                actor.sp = actor.sp > actor.maxSp ? actor.maxSp : actor.sp;
                // sp <= maxSp
                return;
            case 4:
                actor.maxSp += mode == 0 ? actor.maxSp * amount / 100 : amount;
                return;
            case 5:
                actor.attack += mode == 0 ? actor.attack * amount / 100 : amount;
                return;
            case 6:
                actor.defense += mode == 0 ? actor.defense * amount / 100 : amount;
                return;
            case 7:
                actor.speed += mode == 0 ? actor.speed * amount / 100 : amount;
                return;
            default:
        }
    }

    /**
     * Plays an effect on the first actor with the id, always passing 1 as the fifth argument of
     * Game.playEffect.
     */
    public final void playSpriteEffect(int id, int effect, int x, int y, int duration) {
        for (int i = 0; i < this.sprites.size(); ++i) {
            if (((Actor) this.sprites.get(i)).id == id) {
                Game.playEffect((Actor) this.sprites.get(i),
                        effect, x, y, 1, duration);
                return;
            }
        }

        for (int i = 0; i < Game.extraActors.size(); ++i) {
            if (((Actor) Game.extraActors.get(i)).id == id) {
                Game.playEffect((Actor) Game.extraActors.get(i),
                        effect, x, y, 1, duration);
                return;
            }
        }

    }

    /**
     * Reports Game.isActorIdle for the actor; an id found in neither list counts as ready, so a
     * wait on it ends at once.
     */
    public final boolean isSpriteReady(int id) {
        for (int i = 0; i < this.sprites.size(); ++i) {
            if (((Actor) this.sprites.get(i)).id == id) {
                return Game.isActorIdle((Actor) this.sprites.get(i));
            }
        }

        for (int i = 0; i < Game.extraActors.size(); ++i) {
            if (((Actor) Game.extraActors.get(i)).id == id) {
                return Game
                        .isActorIdle((Actor) Game.extraActors.get(i));
            }
        }

        return true;
    }

    /**
     * Queues a bubble animation of steps frames over an actor; the shared animation and the queue
     * are created on first use.
     */
    public final void queueWalk(int id,
                                int direction, int steps) {
        if (this.walkQueue == null || this.npcAnimation == null) {
            this.walkQueue = new ObjectList();
            if (this.npcAnimation == null) {
                this.npcAnimation =
                        new AnimatedSprite(new ResourcePath("/npc/phiz.j10"));
            }

            // The animation is created once and then kept, so later calls skip this block and keep
            // the existing queue.
            this.npcAnimation.setMode((byte) 0);
        }

        // {id, direction, steps, current step, actor index, 1 if the actor is in the extra list}
        int[] walkData = new int[]{id, direction, steps, 0,
                this.game.indexOfActor(id), 0};
        // The actor's list index, not its id, is stored, so the lists must keep their order while
        // the entry waits; if several extra actors share the id the last one is used.
        if (walkData[4] == -1) {
            for (int i = 0; i < Game.extraActors.size(); ++i) {
                if (((Actor) Game.extraActors.get(i)).id == id) {
                    walkData[4] = i;
                    walkData[5] = 1;
                }
            }

            // An id in neither list queues nothing.
            if (walkData[4] == -1) {
                return;
            }
        }

        this.walkQueue.add(walkData);
    }

    /**
     * Draws one frame of the walk entry for the id and returns true on the frame its step count is
     * reached; queueWalk must have run first so walkQueue exists.
     */
    public final boolean stepWalk(int id) {
        int x;
        int y;
        // Paused frames draw nothing and do not advance the step.
        if (Game.isPaused()) {
            return false;
        } else if (this.walkQueue.size() == 0) {
            return true;
        } else {
            for (int i = 0; i < this.walkQueue.size(); ++i) {
                if (((int[]) this.walkQueue.get(i))[0] == id) {
                    int[] stepData = (int[]) this.walkQueue.get(i);
                    if (stepData[5] == 0) {
                        // Bubble placement: right of the actor by the width of the chosen
                        // animation minus 2, and above it by the height of the actor's current
                        // action frame.
                        x = ((Actor) this.sprites
                                .get(stepData[4])).x + this.npcAnimation.getWidth(stepData[1]) - 2;
                        y = ((Actor) this.sprites
                                .get(stepData[4])).y
                                - ((Actor) this.sprites
                                .get(stepData[4])).animation.getHeight(
                                ((Actor) this.sprites
                                        .get(stepData[4])).action);
                    } else {
                        x = ((Actor) Game.extraActors
                                .get(stepData[4])).x + this.npcAnimation.getWidth(stepData[1]) - 2;
                        y = ((Actor) Game.extraActors
                                .get(stepData[4])).y
                                - ((Actor) Game.extraActors
                                .get(stepData[4])).animation
                                .getHeight(((Actor) Game.extraActors.get(stepData[4])).action);
                    }

                    // The entry's direction selects the animation action, and the step wraps over
                    // frameCount + 1 frames; with 3 frames, step 5 draws frame 5 % 4 = 1.
                    this.npcAnimation.drawFrame(Game.graphics, x - MapCamera.x, y - MapCamera.y, stepData[1],
                            stepData[3]
                                    % (this.npcAnimation.getFrameCount(stepData[1]) + 1));
                    ++stepData[3];
                    if (stepData[3] >= stepData[2]) {
                        stepData[3] = 0;
                        this.walkQueue.removeAt(i);
                        return true;
                    }
                }
            }

            return false;
        }
    }

    public final void setGlobalFlag(int flag, int value) {
        Game.setGlobalFlag(flag, value);
    }

    public final void clearGlobalFlag(int flag, int value) {
        Game.clearGlobalFlag(flag, value);
    }

    public final void setGameValue(int key, int value) {
        this.game.setVariable(key, value);
    }

    public final void setGameState(int key,
                                   int value) {
        this.game.setState(key, value);
    }

    public final void setGameFlag(int mode, int key, int value) {
        this.game.setFlag(mode, key, value);
    }

    public final void stopAmbient(int volume) {
        this.game.stopAmbient(volume);
    }

    public final void loadMap(int mapId) {
        this.game.loadMap(mapId);
    }

    /**
     * Fades to black, switches the game to scene mode 3 and enables the scene right away;
     * startDialogScene differs by using mode 4 and leaving the scene flags alone.
     */
    public final void startScene(int sceneId,
                                 int[] heroes, int[] enemies) {
        this.game.startFade(0, 0, 0, false);
        this.game.sceneMode = 3;
        this.sceneId = sceneId;
        this.heroIds = heroes;
        this.enemyIds = enemies;
        this.game.scene.enabled = true;
        this.game.sceneStarted = true;
    }

    public final boolean isAutoPlayActive() {
        if (KeyState.active && this.autoPlay) {
            return true;
        } else {
            return false;
        }
    }

    public final void startDialogScene(int sceneId,
                                       int[] heroes, int[] enemies) {
        this.game.startFade(0, 0, 0, false);
        this.game.sceneMode = 4;
        this.sceneId = sceneId;
        this.heroIds = heroes;
        this.enemyIds = enemies;
        // The scene code outside this class is expected to set sceneDone, which isSceneDone
        // reports.
        this.sceneDone = false;
    }

    public final boolean isSceneDone() {
        return this.sceneDone;
    }

    /**
     * Starts the scene from Game.sceneSource and arms consumeStartSignal by setting started and
     * clearing readyToRun.
     */
    public final void startTransition() {
        this.game.scene.start(Game.sceneSource);
        this.readyToRun = false;
        this.started = true;
        KeyState.ready = true;
        this.game.scene.blocked = false;
    }

    /**
     * True only once per startTransition: it needs readyToRun set again after startTransition,
     * then clears started so later calls give false.
     */
    public final boolean consumeStartSignal() {
        if (this.readyToRun && this.started) {
            this.started = false;
            return true;
        } else {
            return false;
        }
    }

    public final void setCameraPath(int pathX1, int pathY1,
                                    int pathX2, int pathY2, int pathX3, int pathY3,
                                    int duration) {
        this.game.scene.setCameraPath(pathX1, pathY1, pathX2, pathY2, pathX3, pathY3);
    }

    public final boolean isTransitionDone() {
        return this.game.scene.isCameraPathDone();
    }

    public final boolean isFadeDone() {
        return this.game.scene.isFadeDone();
    }

    public final void setFadeColor(int color, int intensity) {
        this.game.scene.setFilter(intensity, color, intensity);
    }

    public final boolean isEffectDone() {
        return this.game.scene.isEffectDone();
    }

    /**
     * Events are not run while the game is paused.
     */
    public final void runEvent(int event) {
        if (Game.isPaused()) {
            return;
        } else {
            KeyState.runEvent(event);
            return;
        }
    }

    public final boolean isAvailable(int id) {
        return true;
    }

    public final void setAudioLayer(int layer) {
        this.game.scene.setAudioLayer(layer);
    }

    public final boolean hasEvent(int key) {
        return KeyState.hasEvent(key);
    }

    public final void setAudioRange(int channel, int from, int to) {
        this.game.scene.setAudioRange(channel, from, to);
    }

    public final boolean isAudioReady() {
        return this.game.scene.isAudioReady();
    }

    public final void setAudioParams(int channel,
                                     int value, int extra) {
        this.game.scene.setAudioParams(channel, value, extra);
    }

    public final boolean isAudioPlaying() {
        return this.game.scene.isAudioPlaying();
    }

    public final void setAudioVolume(int channel, int volume,
                                     int extra, int fadeRate) {
        this.game.scene.setAudioVolume(channel, volume, fadeRate);
    }

    public final void setAudioFade(int channel, int start, int end) {
        this.game.scene.setAudioFade(channel, start, end);
    }

    public final boolean isAudioFinished() {
        return this.game.scene.isAudioFinished();
    }

    public final void setAudioPan(int channel, int pan) {
        this.game.scene.setAudioPan(channel, pan);
    }

    public final boolean isAudioPaused() {
        return this.game.scene.isAudioPaused();
    }

    /**
     * Entries with the same id form a queue; tickDelay counts down only the earliest one.
     */
    public final void queueDelay(int id, int delay) {
        if (this.delayedEvents == null) {
            this.delayedEvents = new ObjectList();
        }
        this.delayedEvents.add(new int[]{id, delay});
    }

    /**
     * Counts the first entry for the id down by one and returns true on the call where the value
     * was 1 or less before that; a delay of 3 gives false, false, true, and 0 gives true at once.
     * An id with no entry returns false; queueDelay must have run first so the list exists.
     */
    public final boolean tickDelay(int id) {
        for (int i = 0; i < this.delayedEvents.size(); ++i) {
            int[] delay;
            if ((delay =
                    (int[]) this.delayedEvents.get(i))[0] == id) {
                if (delay[1]-- <= 1) {
                    this.delayedEvents.removeAt(i);
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Shows Game.messageText as an image text box; y becomes the box duration and key becomes the
     * close mode.
     */
    public final void showPromptAt(int x, int y, int key) {
        this.showTextBox(Game.messageText, 3, x, Game.textWidth, 208,
                y, key);
    }

    /**
     * Draws the current message box for one frame and returns true once it has closed, or at once
     * if no box is active.
     */
    public final boolean updateMessage() {
        boolean usesImage = this.usesImage;
        GameScreen screen = this;
        if (!this.messageActive) {
            return true;
        } else if (screen.messageLines == null && !usesImage) {
            return true;
        } else {
            switch (screen.state) {
                // Size grows linearly from 3 border widths and 2 border heights; with border 4,
                // boxWidth 100 and stepCount 3 the widths are 12, 41, 70 and 100, and the state
                // moves on after the full size frame.
                case 0:
                    // box grows open over stepCount frames
                    int animationFrame = 3 * Game.borderSizes[0][2] + screen.stepIndex * (screen.boxWidth
                            - 3 * Game.borderSizes[0][2]) / screen.stepCount;
                    int animationFrameLimit = 2 * Game.borderSizes[0][3] + screen.stepIndex * (screen.boxHeight - 2 * Game.borderSizes[0][3]) / screen.stepCount;
                    // Both the growing and the full box are centred in the 176 by 208 view.
                    screen.game.drawBox((176 - animationFrame) / 2, (208 - animationFrameLimit) / 2, animationFrame, animationFrameLimit);
                    if (screen.stepIndex == screen.stepCount) {
                        ++screen.state;
                    }

                    ++screen.stepIndex;
                    screen.frameTicks = 0;
                    break;
                case 1:
                    screen.game.drawBox((176 - screen.boxWidth) / 2, (208 - screen.boxHeight) / 2, screen.boxWidth, screen.boxHeight);
                    if (usesImage) {
                        Game.drawTextView(Game.textView, 1, (176 - screen.boxWidth) / 2 + Game.borderSizes[0][2], (208 - screen.boxHeight) / 2 + Game.borderSizes[0][3], 4, 16777215);
                    } else {
                        for (int q = 0; q < screen.messageLines.size(); ++q) {
                            String dlgText = (String) screen.messageLines.get(q);
                            int x = (176 - screen.boxWidth) / 2 + Game.borderSizes[0][2];
                            // Lines are font height + 1 apart, the same spacing showMessageList
                            // uses to size the box.
                            int y = (208 - screen.boxHeight) / 2 + Game.borderSizes[0][3] + q * (Game.font.getHeight() + 1);
                            int dlgIndex = dlgText.indexOf("<");
                            int dlgEnd = 0;
                            // A tag only counts after the first character, and its closing '>' is
                            // searched from five characters past '<'.
                            if (dlgIndex > 0) {
                                dlgEnd = dlgText.indexOf(">", dlgIndex + 5);
                            }

                            // a "<p>...</p>"-style tagged part is drawn in its own colour
                            if (dlgIndex > 0 && dlgEnd > 0) {
                                Game.graphics.setColor(16777215);
                                GraphicsUtil.drawString(Game.graphics, dlgText.substring(0, dlgIndex), x, y, 20);
                                if (dlgText.substring(dlgIndex + 1, dlgIndex + 2).equals("p")) {
                                    Game.graphics.setColor(10289325);
                                } else {
                                    Game.graphics.setColor(2536048);
                                }

                                x += Game.font.stringWidth(dlgText.substring(0, dlgIndex));
                                GraphicsUtil.drawString(Game.graphics, dlgText.substring(dlgIndex + 3, dlgEnd - 2), x, y, 20);
                                Game.graphics.setColor(16777215);
                                x += Game.font.stringWidth(dlgText.substring(dlgIndex + 3, dlgEnd - 2));
                                GraphicsUtil.drawString(Game.graphics, dlgText.substring(dlgEnd + 1, dlgText.length()), x, y, 20);
                            } else {
                                Game.graphics.setColor(16777215);
                                GraphicsUtil.drawString(Game.graphics, dlgText, x, y, 20);
                            }
                        }
                    }

                    // Counts down only while the box is open; a duration of 0 or less never hits 0
                    // here, so such a box closes only by key in close mode 0.
                    --screen.timer;
                    if (screen.timer == 0) {
                        ++screen.state;
                    }

                    ++screen.frameTicks;
                    break;
                case 2:
                    screen.stepIndex = 0;
                    screen.timer = 0;
                    screen.state = 0;
                    screen.messageLines = null;
                    screen.messageActive = false;
                    return true;
                default:
                    break;
            }

            // A key closes the box only in close mode 0, while text shows and after at least 5
            // open frames; state 2 then resets on the next call.
            if (screen.closeMode == 0 && screen.state == 1 && screen.frameTicks > 4 && (Game.input.isPressed(32) || Game.input.isPressed(4096) || Game.input.isPressed(8192))) {
                screen.state = 2;
            }

            // Game.input is cleared on every frame the box is active, even when no key was used.
            Game.input.clear();
            return false;
        }
    }

    /**
     * Opens a box that draws Game.textView; the height comes from Game.layoutText plus top and
     * bottom borders, and textAlignX is stored as the close mode.
     */
    public final void showTextBox(String mainText,
                                  int paddingFlags, int maxWidth, int letterSpacing, int paddingRight,
                                  int duration, int textAlignX) {
        this.boxHeight = Game.layoutText(mainText,
                paddingFlags, maxWidth, letterSpacing,
                paddingRight) + 2 * Game.borderSizes[0][3];
        // Smallest box is three border heights tall.
        if (this.boxHeight < 3 * Game.borderSizes[0][3]) {
            this.boxHeight = 3 * Game.borderSizes[0][3];
        }

        this.boxWidth = Game.textWidth + 2
                * Game.borderSizes[0][2];
        this.timer = duration;
        this.closeMode = textAlignX;
        // Marks the text view unfinished so it is drawn from its start for this box.
        Game.textView.setComplete(false);
        this.usesImage = true;
        this.messageActive = true;
    }

    /**
     * Opens a box drawing the given lines; the list must hold at least one line, since the width
     * is taken from the first line only.
     */
    public final void showMessageList(ObjectList messageList,
                                      int duration, int textAlignX) {
        this.messageLines = messageList;
        // Height is line heights plus one pixel between lines plus borders: 3 lines of a 12 pixel
        // font with border 4 give 36 + 2 + 8 = 46.
        this.boxHeight = Game.font.getHeight()
                * messageList.size() + (messageList.size() - 1) + 2
                * Game.borderSizes[0][3];
        this.boxWidth = Game.font
                .stringWidth((String) messageList.get(0)) + 2
                * Game.borderSizes[0][2];
        // Tags are not drawn, so the width of "<p>" twice is taken off when the first line has a
        // tag.
        if (((String) messageList.get(0)).indexOf("<") > 0) {
            this.boxWidth -= Game.font
                    .stringWidth("<p>") << 1;
        }

        if (this.boxHeight < 3 * Game.borderSizes[0][3]) {
            this.boxHeight = 3 * Game.borderSizes[0][3];
        }

        this.timer = duration;
        this.closeMode = textAlignX;
        this.usesImage = false;
        this.messageActive = true;
    }

    /**
     * Wraps one string in a list and uses close mode 0, so a key can close it.
     */
    public final void showMessage(String text, int duration,
                                  boolean x) {
        ObjectList singleLine;
        (singleLine = new ObjectList()).add(text);
        this.showMessageList(singleLine, duration, 0);
    }

    /**
     * Closes any message box at once, with the same reset updateMessage does in state 2.
     */
    public final void resetMessage() {
        this.stepIndex = 0;
        this.timer = 0;
        this.state = 0;
        this.messageLines = null;
        this.messageActive = false;
    }

    /**
     * Loads a dialogue script; row 0 decides the start: row[1] of 2 or 3 sets phase -1, which
     * updateScene treats as idle, 0 or 1 sets phase 0 with index and selection at row 0, and any
     * other value keeps the current phase.
     */
    public final void setScript(int[][] script) {
        this.scriptTable = script;
        if (script[0][1] != 3 && script[0][1] != 2) {
            if (script[0][1] == 1
                    || script[0][1] == 0) {
                this.phase = 0;
                this.scriptIndex = 0;
                this.selectedIndex = 0;
            }
        } else {
            this.phase = -1;
            this.scriptIndex = 0;
        }

        this.dialogText = Game.getText(script[0][0],
                1);
        this.updatePortraitX();
        this.effects[1].setVisible(false);
        // Button and face images are loaded for each script and dropped again when updateScene
        // reaches phase 4.
        this.buttonSprite = new AnimatedSprite(new ResourcePath("/UI/buttom.j10"));
        this.faceImage = GraphicsUtil.loadImage("/face/image.png");
    }

    /**
     * Runs one frame of the dialogue and returns true only on the frame after the last row is
     * finished, when all dialogue state is reset.
     */
    public final boolean updateScene() {
        if (Game.isPaused()) {
            return false;
        } else if (this.phase == 4) {
            this.phase = -1;
            this.scriptIndex = 0;
            this.selectedIndex = 0;
            this.choiceReady = false;
            this.faceImage = null;
            this.buttonSprite = null;
            this.faceImage = null;
            return true;
        } else {
            switch (this.phase) {
                case 0:
                    // Once a page set has been shown, phase 0 skips the appear delay and goes
                    // straight to phase 2.
                    if (this.choiceReady) {
                        this.phase = 2;
                    } else {
                        this.phaseTicks = 0;
                        this.phase = 1;
                    }

                    // Lays out Game.messageText into effect slot 1 using row[2] of the selected
                    // row, fitted to the panel width and bar height, and starts from page 1.
                    this.frameCount = Game.layoutPages(Game.messageText,
                            this.effects[1], 3,
                            scriptTable[selectedIndex][2],
                            this.choiceWidth, this.bottomBarHeight);
                    this.frameIndex = 1;
                    // Rows with row[0] of 1 to 3 have a face; faceFrames is indexed by row[0] - 1.
                    if (this.scriptTable[this.scriptIndex][0] <= 3
                            && this.scriptTable[this.scriptIndex][0] >= 1) {
                        this.faceFrame = Game.faceFrames[this.scriptTable[this.scriptIndex][0] - 1][0];
                        if (this.scriptTable[this.scriptIndex][1] != 3 && this.scriptTable[this.scriptIndex][1] != 1) {
                            // Faces sit at the left edge when row[1] is 1 or 3 and at the right
                            // edge otherwise, placed by subtracting the face width from 176.
                            this.faceX = 176 - Game.faceFrames[this.scriptTable[this.scriptIndex][0] - 1][2];
                        } else {
                            this.faceX = 0;
                        }

                        // Face bottom sits half a border height inside the top of the dialogue
                        // panel.
                        this.faceY = 208 - this.choiceAreaHeight - this.faceImage.getHeight() + Game.borderSizes[0][3] / 2;
                    }

                    this.dialogText = Game.getText(this.scriptTable[this.scriptIndex][0], 1);
                    break;
                case 1:
                    // Phase 1 draws the panel for displayFrames frames, then sets choiceReady and
                    // typing and moves to phase 2.
                    ++this.phaseTicks;
                    if (this.phaseTicks == this.displayFrames) {
                        ++this.phase;
                        this.choiceReady = true;
                        this.typing = true;
                    }

                    if (this.scriptTable[this.scriptIndex][0] <= 3
                            && this.scriptTable[this.scriptIndex][0] >= 1) {
                        GraphicsUtil.drawRegion(Game.graphics, this.faceImage,
                                this.faceX, this.faceY,
                                this.faceFrame, 0,
                                Game.faceFrames[this.scriptTable[this.scriptIndex][0] - 1][2], this.faceImage.getHeight());
                    }

                    this.game.drawDialog(0, 208 - this.choiceAreaHeight, 176, this.choiceAreaHeight,
                            Theme.dialogStyle,
                            this.dialogText);
                    Game.drawEffectText(this.effects[1], this.frameIndex,
                            this.portraitX, 208 - this.choiceAreaHeight + Game.borderSizes[0][3] + Game.font.getHeight(),
                            1, 9597530);
                    break;
                case 2:
                    // Typing lasts only the first phase 2 frame, so a key on that frame does not
                    // turn the page.
                    if (this.typing) {
                        this.typing = false;
                    }

                    if (this.scriptTable[this.scriptIndex][0] <= 3
                            && this.scriptTable[this.scriptIndex][0] >= 1) {
                        GraphicsUtil.drawRegion(Game.graphics, this.faceImage,
                                this.faceX, this.faceY,
                                this.faceFrame, 0, Game.faceFrames[this.scriptTable[this.scriptIndex][0] - 1][2], this.faceImage.getHeight());
                    }

                    this.game.drawDialog(0, 208 - this.choiceAreaHeight, 176, this.choiceAreaHeight,
                            Theme.dialogStyle,
                            this.dialogText);
                    Game.drawEffectText(this.effects[1], this.frameIndex,
                            this.portraitX, 208 - this.choiceAreaHeight + Game.borderSizes[0][3] + Game.font.getHeight(),
                            1, 9597530);
                    // The arrow shows and animates only while keys are accepted.
                    if (this.idleTicks < 0) {
                        this.buttonSprite.draw(Game.graphics, 176 - Game.borderSizes[0][2] - this.buttonSprite.getWidth(0) / 2, 208 - Game.borderSizes[0][3]);
                        this.buttonSprite.nextFrame();
                    }

                    break;
                case 4:
                    this.phaseTicks = 0;
                    break;
                default:
                    break;
            }

            --this.idleTicks;
            // Each accepted key turns to the next page; past the last page it moves to the next
            // row, and past the last row it sets phase 4.
            if (this.phase == 2 && this.idleTicks < 0 && (Game.input.isPressed(32) || Game.input.isPressed(4096) || Game.input.isPressed(8192))) {
                this.idleTicks = 5;
                if (this.frameIndex < this.frameCount) {
                    if (!this.typing) {
                        ++this.frameIndex;
                    }
                } else {
                    // advance to the next script line, or finish after the last one
                    ++this.scriptIndex;
                    if (this.scriptIndex >= this.scriptTable.length) {
                        this.scriptIndex = 0;
                        this.phase = 4;
                    } else {
                        if (this.scriptTable[this.scriptIndex][0] <= 3
                                && this.scriptTable[this.scriptIndex][0] >= 1) {
                            this.faceFrame = Game.faceFrames[this.scriptTable[this.scriptIndex][0] - 1][0];
                        }

                        this.dialogText = Game.getText(this.scriptTable[this.scriptIndex][0], 1);
                        // Rows with row[1] of 0 or 1 start a new page layout from that row; other
                        // rows only swap the text and face and keep the current pages.
                        if (this.scriptTable[this.scriptIndex][1] == 1 || this.scriptTable[this.scriptIndex][1] == 0) {
                            this.selectedIndex = this.scriptIndex;
                            this.phase = 0;
                            this.choiceReady = false;
                        }

                        this.updatePortraitX();
                    }
                }

                // Input is cleared only after an accepted key press.
                Game.input.clear();
            }

            return false;
        }
    }

    /**
     * Both branches give the left border width, so the dialogue text always starts at that x.
     */
    private void updatePortraitX() {
        if (this.scriptTable[this.scriptIndex][1] != 3 && this.scriptTable[this.scriptIndex][1] != 1) {
            this.portraitX = Game.borderSizes[0][2];
        } else {
            this.portraitX = Game.borderSizes[0][2];
        }

    }

    public final void flushScreen() {
        this.game.refresh();
    }

    /**
     * When the game reports the dialog done, the pending dialog is cleared before returning true.
     */
    public final boolean isDialogClosed() {
        if (this.game.isDialogDone()) {
            Game.pendingDialog = null;
            return true;
        } else {
            return false;
        }
    }

    // 8-bit alpha + 24-bit rgb; only alpha 0xff or 0 is accepted
    public final void setOverlayColor(int color) {
        // Colours with a partial alpha are ignored: 0xFF123456 gives alpha 255 and colour
        // 0x123456, and alpha 0 is also accepted; the colour also becomes the fade colour for
        // later spawned text.
        if ((color & -16777216) != -16777216 && (color & -16777216) != 0) {
            return;
        } else {
            this.camera.overlayEnabled = true;
            this.camera.overlayColor = color & 16777215;
            this.camera.overlayAlpha = color >> 24 & 255;
            this.fadeColor = color & 16777215;
        }
    }

    /**
     * Leaves fadeColor as it is, so spawned text keeps the last overlay or flash colour.
     */
    public final void clearOverlayColor() {
        this.camera.overlayEnabled = false;
        this.camera.overlayColor = 16777215;
        this.camera.overlayAlpha = 0;
    }

    /**
     * Starts moving text from (startX, startY) to (endX, endY) over duration frames; baseY is both
     * the layout argument and the id updateEffect looks for.
     */
    public final void spawnEffect(int baseY,
                                  int startX, int startY, int endX, int endY,
                                  int duration) {
        // A duration of 0 or less is rejected, which also keeps updateEffect from dividing by
        // zero.
        if (duration <= 0) {
            return;
        } else {
            if (this.effectQueue == null) {
                this.effectQueue = new ObjectList();
                // Preparation runs once, when the first effect creates the queue.
                SpriteEffect.prepare(Game.messageText);
            }

            GameScreen screen = this;
            int slot;
            findSlot:
            {
                // Takes the lowest slot no queued entry uses; an empty queue gives slot 0, and
                // when every slot is taken the search falls through to slot 0, which is then
                // shared.
                if (this.effectQueue.size() != 0) {
                    for (int candidate = 0; candidate < screen.effectCount;
                         ++candidate) {
                        boolean used = false;
                        for (int j = 0; j < screen.effectQueue.size(); ++j) {
                            if (candidate == ((int[]) screen.effectQueue.get(j))[0]) {
                                used = true;
                            }
                        }

                        if (!used) {
                            slot = candidate;
                            break findSlot;
                        }
                    }
                }
                slot = 0;
            }

            int index = slot;
            if (slot == -1) {
                return;
            } else {
                int[] effectData =
                        new int[]{index, baseY, startX, startY, endX,
                                endY, duration, 0};
                screen.effectQueue.add(effectData);
                Game.layoutPages(Game.messageText, screen.effects[index], 3, effectData[1], 176, 208);
                // Fades over duration frames with a second value of duration * 2 / 10; a duration
                // of 50 gives 10.
                screen.effects[index].setFade(screen.fadeColor,
                        duration, (duration << 1) / 10);
                screen.effects[index].setVisible(true);
            }
        }
    }

    /**
     * Advances the first entry whose id matches and draws it at its interpolated place, returning
     * true on the frame it passes its duration; spawnEffect must have created the queue first.
     */
    public final boolean updateEffect(int id) {
        if (Game.isPaused()) {
            return false;
        } else {
            for (int i = 0; i < this.effectQueue.size(); ++i) {
                if (((int[]) this.effectQueue.get(i))[1] == id) {
                    int[] effectData = (int[]) this.effectQueue.get(
                            i);
                    ++effectData[7];
                    if (effectData[7] > effectData[6]) {
                        this.effects[effectData[0]].setVisible(false);
                        this.effectQueue.removeAt(i);
                        return true;
                    }

                    // With start 0, end 100, duration 50 and elapsed 25, the text is drawn at 0 +
                    // 100 * 25 / 50 = 50.
                    this.effects[effectData[0]].draw(
                            Game.graphics, 1,
                            effectData[2]
                                    + (effectData[4] - effectData[2])
                                    * effectData[7] / effectData[6],
                            effectData[3]
                                    + (effectData[5] - effectData[3])
                                    * effectData[7] / effectData[6]);
                    return false;
                }
            }

            return false;
        }
    }

    /**
     * Clears any overlay, starts the game fade with this colour and switches to scene mode 5; the
     * mode decides what isFlashDone does when the fade ends.
     */
    public final void startFlash(int mode, int color, int intensity) {
        this.clearOverlayColor();
        this.game.startFade(intensity, color, mode, true);
        this.game.sceneMode = 5;
        this.fadeColor = color;
        this.fadeMode = mode;
    }

    public final boolean isFlashDone() {
        // With mode 0, the end of the fade leaves the colour as a map overlay, so it must carry
        // alpha 0xFF or 0 to be accepted; this is applied again on every call after the fade.
        if (!this.game.fading && this.fadeMode == 0) {
            this.setOverlayColor(
                    this.fadeColor);
        }

        if (!this.game.fading) {
            return true;
        } else {
            return false;
        }
    }

    public final void setBackground(int background) {
        this.game.setBackground(background);
    }

    public final boolean isBackgroundLoaded() {
        return this.game.isBackgroundLoaded(Game.backgroundId);
    }

    public final void setTextSpeed(int speed) {
        this.game.textSpeed = speed;
        this.game.textSpeedChanged = true;
    }

    /**
     * Track 5 plays "/music/sg5.mid".
     */
    public final void playMusic(int track) {
        this.game.playMusic(
                "/music/sg" + track + ".mid", true);
        this.game.startMusic();
    }

    public final void setPlayerFlag(int flag, int value) {
        // Flags are numbered from 1, so flag 1 is index 0 and flag 0 would fall outside the array.
        this.game.playerFlags[flag - 1] = value != 0;
    }

    /**
     * Stores the strength and lengths in the public shake fields and turns shaking on.
     */
    public final void setShake(int strengthX, int strengthY, int lengthA,
                               int lengthB, int curveA, int curveB) {
        this.shakeStrengthX = strengthX;
        this.shakeStrengthY = strengthY;
        this.shakeLengthA = lengthA;
        this.shakeLengthB = lengthB;
        this.shaking = true;
    }

    public final void stopShake() {
        this.shaking = false;
    }

    /**
     * Ignored while paused; id 3 loads "/cg3.png" and restarts the picture at frame 0.
     */
    public final void showCg(int cgID, int posX, int posY) {
        if (Game.isPaused()) {
            return;
        } else {
            this.cgVisible = true;
            this.cgImage = GraphicsUtil.loadImage(
                    "/cg" + Integer.toString(cgID) + ".png");
            this.cgX = posX;
            this.cgY = posY;
            this.cgFrame = 0;
        }
    }

    public final void hideCg() {
        this.cgVisible = false;
        // Dropping the image reference lets its memory be reclaimed.
        this.cgImage = null;
    }
}
