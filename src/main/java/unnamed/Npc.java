/*
 * Drives one map actor frame by frame. The constructor or loadSprite picks a sprite from kind and
 * mapId, update advances timers and movement, setState turns the movement state into an animation
 * frame, and draw paints it relative to the camera. Actors on map 0 wander tile by tile, and those
 * of kind -1 or -2 can, after pause, hide for a countdown, reappear at a random spot and blink.
 * Other actors walk straight paths between random points inside their bounds. The paused flag is
 * shared by the hide, blink and draw logic, and actors with typeId 20 get no sprite and skip
 * update, draw and setState.
 */
package unnamed;

import dream.Game;
import javax.microedition.lcdui.Graphics;

/** Map actor with simple idle movement. */
public final class Npc extends Actor {
    /**
     * Updates left before a standing actor picks a new target; it starts at 0, so a new actor can
     * begin walking on its first update.
     */
    private int idleTimer;
    /**
     * Number of visibility toggles during the current blinking; it ends once this passes 5.
     */
    private int blinkCount;
    /**
     * Set by pause and toggled during blinking; while true, draw paints nothing and update does no
     * movement.
     */
    public boolean paused;
    /**
     * True from reappearance until the seventh flip of paused ends the blink.
     */
    public boolean blinking;
    public boolean visible;
    /**
     * When set, reappearing keeps the current kind instead of rolling a new one.
     */
    public boolean fled;
    public boolean inEncounter;
    /** Dialog file and its dialogs (rows of {speaker, type, textId}), set by Game.setNpcData. */
    public String name;
    public int[][][] dialogs;
    /**
     * Shared countdown: first the hidden delay that pause sets to 250, then the blink interval
     * reset to 2.
     */
    private int timer;

    public Npc() {
    }

    /**
     * For mapId 0 it builds a wandering actor with a random start frame and returns early;
     * otherwise it reads typeId and, for kinds 401 to 500, the per-map flag that becomes the
     * starting frame.
     */
    public Npc(int kind, int mapId) {
        this.kind = kind;
        if (mapId == 0) {
            this.mapId = 0;
            if (this.kind == -2) {
                sprite = new Sprite(new Animation("/npc/chr_map_guaisp.j10"));
            } else {
                sprite = new Sprite(new Animation("/npc/chr_map_guaiwu.j10"));
            }
            sprite.setFrame(Util.random(0, sprite.getFrameCount(sprite.getSequence())));
            mode = 15;
            speed = 3;
            return;
        }
        if (mapId > 0) {
            mode = 15;
        }
        typeId = Game.kindOfId(mapId);
        // Kinds 401 to 500 take their frame from the MapRecord of the current map, and ct01_1 and
        // ct02_1 use the records of ct01 and ct02. A flag of -1 becomes frame 0 and is then
        // recorded as set. The loop does not stop at a match, so with several matching records the
        // last one decides the frame.
        if (kind >= 401 && kind <= 500) {
            boolean found = false;
            for (int i = 0; i < Game.gameData.mapRecords.size(); i++) {
                MapRecord rec = (MapRecord) Game.gameData.mapRecords.get(i);
                if (rec.mapPath.equals(Game.gameData.mapPath)
                        || (rec.mapPath.equals("/map/ct01.j11") && Game.gameData.mapPath.equals("/map/ct01_1.j11"))
                        || (rec.mapPath.equals("/map/ct02.j11") && Game.gameData.mapPath.equals("/map/ct02_1.j11"))) {
                    found = true;
                    frame = rec.getFlag(kind);
                    if (frame == -1) {
                        frame = 0;
                        rec.setFlag(kind, true);
                    }
                }
            }
            // With no record for this map a new one is added with the flag set, and frame keeps
            // its current value.
            if (!found) {
                MapRecord rec = new MapRecord(Game.gameData.mapPath);
                rec.setFlag(kind, true);
                Game.gameData.mapRecords.add(rec);
            }
        }
        moveState = 0;
        posX = 0;
        posY = 0;
        this.mapId = mapId;
        // Kinds 481 to 500 share the hint sprite; typeId 20 gets no sprite at all, which is why
        // update, draw and setState return early for it.
        if (kind >= 481 && kind <= 500) {
            sprite = new Sprite(new Animation("/npc/hint.j10"));
            sprite.setSequenceAt(frame, 1, (byte) 0);
        } else if (typeId != 20) {
            sprite = new Sprite(new Animation("/npc/" + Game.lookupText(this.mapId, 2) + ".j10"));
            sprite.setSequenceAt(frame, 1, (byte) 0);
        }
    }

    /**
     * Rebuilds the sprite with the constructor's rules after kind changes; update calls it when a
     * wanderer reappears. For kind -1 or -2 on map 0 it picks the same file as the constructor and
     * draws a new random frame.
     */
    public final void loadSprite() {
        if (kind >= 481 && kind <= 500) {
            sprite = new Sprite(new Animation("/npc/hint.j10"));
            sprite.setSequenceAt(frame, 1, (byte) 0);
        } else if (mapId == 0) {
            if (kind == -1) {
                sprite = new Sprite(new Animation("/npc/chr_map_guaiwu.j10"));
            } else {
                sprite = new Sprite(new Animation("/npc/chr_map_guaisp.j10"));
            }
            sprite.setFrame(Util.random(0, sprite.getFrameCount(sprite.getSequence())));
        } else if (typeId != 20) {
            sprite = new Sprite(new Animation("/npc/" + Game.lookupText(mapId, 2) + ".j10"));
        }
    }

    /**
     * Hides the actor and starts the 250-update countdown that update runs before the actor
     * reappears and blinks.
     */
    public final void pause() {
        paused = true;
        timer = 250;
    }

    public final void update() {
        if (typeId == 20) {
            return;
        }
        // While dialogOpen or nextState 32 holds, this increment cancels the decrement below, so
        // the countdown stands still.
        if (paused && !blinking) {
            if (Game.dialogOpen || Game.nextState == 32) {
                timer++;
            }
            // timer-- compares the old value, so from 250 the test first passes on the 252nd call,
            // when the old value is -1. Only kinds -1 and -2 ever leave this branch; other kinds
            // stay hidden.
            if (timer-- < 0 && (kind == -1 || kind == -2)) {
                paused = false;
                blinking = true;
                timer = 2;
                posX = Util.random(minX, maxX);
                posY = Util.random(minY, maxY);
                if (!fled) {
                    // Only a roll of 1 turns the actor into kind -2, any other roll makes it kind
                    // -1, and either way loadSprite swaps in the matching sprite.
                    int roll = Util.random(1, 100);
                    if (roll <= 1) {
                        kind = -2;
                        loadSprite();
                    } else {
                        kind = -1;
                        loadSprite();
                    }
                }
            }
            return;
        }
        if (blinking) {
            // The visibility toggles every 3 frames and the blinking stops after about 7 toggles, so
            // the actor blinks at its new position.
            if (timer-- < 0) {
                paused = !paused;
                timer = 2;
                if (blinkCount++ > 5) {
                    blinkCount = 0;
                    blinking = false;
                    paused = false;
                }
            }
            // In the hidden half of a blink the actor neither moves nor animates.
            if (paused) {
                return;
            }
        }
        if (!Game.dialogOpen) {
            if (mode == 15 && mapId != 0 && mapId != 9 && mapId != 10) {
                // On maps 301 to 400 the state is forced back to 0 each update, so case 1 never
                // runs and these actors do not walk, although case 0 can still pick a path.
                if (mapId >= 301 && mapId <= 400) {
                    moveState = 0;
                }
                switch (moveState) {
                    case 0:
                        idleTimer--;
                        if (idleTimer <= 0 && moveMode != 0) {
                            startX = posX;
                            startY = posY;
                            endX = Util.random(minX, maxX);
                            endY = Util.random(minY, maxY);
                            // The step count is the distance divided by the patrol speed that
                            // setNpcPatrol put in moveMode (checked above to be nonzero). For
                            // example, a distance of 90 at speed 3 gives 30 steps.
                            moveSteps = Util.distance(startX, startY, endX, endY) / moveMode;
                            moveStep = 0;
                            moveState = 1;
                            moveStatus = 0;
                            Game.faceTarget(this);
                        }
                        break;
                    case 1:
                        // Once advanceMove returns true the walk ends, and the actor waits a
                        // random 1 to 30 updates before the next one.
                        if (Game.advanceMove(this)) {
                            moveState = 0;
                            idleTimer = Util.random(1, 30);
                        }
                        break;
                    case 12:
                        setState(12);
                        break;
                }
                // Called every update so the frame follows the current state and direction.
                setState(moveState);
            }
            if (mode == 15 && mapId == 0) {
                switch (moveState) {
                    case 0:
                        idleTimer--;
                        if (idleTimer <= 0 && speed != 0) {
                            // Pick a random walkable tile other than the current one.
                            do {
                                // Positions are divided by 16 to get tiles, so x 100 lands in tile
                                // 6. The loop needs at least one walkable tile inside the bounds
                                // other than the current one, or it never ends.
                                tileX = Util.random(minX, maxX) / 16;
                                tileY = Util.random(minY, maxY) / 16;
                            } while (!Game.gameData.isWalkable(tileX, tileY)
                                    || (tileX == posX / 16 && tileY == posY / 16));
                            moveStep = 0;
                            moveState = 1;
                            moveStatus = 0;
                        }
                        break;
                    case 1:
                        // Wandering uses a step argument of 1; once moveStatus reads 1 the walk
                        // ends and a new random wait begins.
                        Game.stepToward(this, tileX, tileY, 1);
                        if (moveStatus == 1) {
                            moveState = 0;
                            idleTimer = Util.random(0, 30);
                        }
                        break;
                    case 15:
                        // State 15 keeps calling stepToward with 3 and is never left from this
                        // switch.
                        Game.stepToward(this, tileX, tileY, 3);
                        break;
                }
                setState(moveState);
            }
            // The sprite only advances while no dialog is open, so a dialog freezes this actor's
            // animation.
            if (sprite != null) {
                sprite.advance();
            }
        }
    }

    /**
     * Draws nothing for typeId 20 or while paused. During state 32, map-0 actors of negative kind
     * are hidden except in the cutscene /gut/04.gut, and the screen position is the map position
     * minus the camera offset.
     */
    public final void draw(Graphics graphics) {
        if (typeId == 20) {
            return;
        }
        if (paused) {
            return;
        }
        if (Game.nextState != 32 || Game.cutscenePath.equals("/gut/04.gut") || kind >= 0 || mapId != 0) {
            sprite.drawAt(graphics, posX - MapScene.cameraX, posY - MapScene.cameraY);
        }
    }

    /**
     * Maps 9 and 10 and kinds 400 to 500 keep their frame. Other actors use their direction for idle
     * and direction+4 for walking, except on the listed maps, which always use frame 0.
     */
    public final void setState(int state) {
        if (typeId == 20) {
            return;
        }
        if (mapId == 9 || mapId == 10 || (kind >= 400 && kind <= 500)) {
            return;
        }
        this.moveState = state;
        switch (state) {
            case 0:
                frame = 0 + direction;
                break;
            case 1:
                frame = 4 + direction;
                break;
            case 12:
                frame = 0 + direction;
                break;
        }
        if (mapId == 0) {
            frame = 0;
        }
        if ((mapId >= 301 && mapId <= 400)
                || mapId == 22
                || mapId == 21
                || mapId == 20
                || mapId == 904
                || mapId == 19) {
            frame = 0;
        }
        // State 14 stores moveState but keeps the current sequence; states other than 0, 1 and 12
        // leave frame at its previous value.
        if (state != 14 && sprite != null) {
            sprite.changeSequence(frame, (byte) 0);
        }
    }
}
