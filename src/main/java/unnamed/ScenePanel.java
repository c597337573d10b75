/*
 * Carries out scene-script commands: camera centring and smooth scrolling, actor lookup and
 * changes, timed text boxes, paged choice dialogs, floating strings, expression icons, colour
 * fades and tints, CG images, and calls into the battle layer during scripted fights. Most
 * commands come as a pair: a start method stores state in fields, and a matching poll method is
 * called once per frame, drawing and advancing that state until it returns true. Actor commands
 * search game.actorList first and then Game.bagList, matching on Actor.kind and acting on the
 * first hit. The camera lives in static MapScene fields shared with the map view. Many poll
 * methods return false while Game.isPaused() holds, so paused frames do not advance them.
 */
package unnamed;

import dream.Game;
import dream.GameConfig;
import javax.microedition.lcdui.Image;

public final class ScenePanel implements ScriptHandler {

    /**
     * Battle map index set by startRealWar and teachInitWar, along with heroIds and enemyIds.
     */
    public int mapId;
    /**
     * CG state set by loadCg and cleared by clearCg; cgX and cgY give the image position and
     * cgTick restarts at 0 on each load.
     */
    public boolean cgShown;
    public int cgX;
    public int cgY;
    Game game;
    // 是否正在滚动镜头
    private boolean scrolling;
    //目标摄像机位置
    private int targetX;
    private int targetY;
    //起始摄像机位置
    private int startX;
    private int startY;
    //滚动总距离
    private int scrollSteps;
    //当前已完成的步数
    private int stepCount;
    //每帧推进步长
    private int scrollSpeed;
    /**
     * Text box phase used by updateTextBox: 0 grows the frame, 1 shows the text, 2 closes and
     * reports done.
     */
    private int boxState;
    /**
     * Frames left before the box closes by itself; it is decremented each shown frame and closes
     * only when it reaches exactly 0, so a start value of 0 or less never closes it by time.
     */
    private int boxTimer;
    /**
     * When 0, the player may close a shown box with a key; any other value leaves closing to the
     * timer.
     */
    private int boxHold;
    private int boxHeight;
    /**
     * Box width is the text clip width plus the horizontal padding from layoutTable[0][2] on each
     * side.
     */
    private int boxWidth
            = Game.textClipWidth + (Game.layoutTable[0][2] << 1);
    /**
     * Number of growth steps; boxStep runs from 0 to boxSteps inclusive, so the opening takes four
     * drawn frames.
     */
    private int boxSteps = 3;
    private int boxStep;
    private boolean boxVisible;
    /**
     * Frames the box has spent fully open; the key-close check needs more than 4.
     */
    private int boxTick;
    /**
     * Becomes true once the first choice page has finished its short intro in state 1; state 0
     * then skips straight to state 2.
     */
    private boolean choiceReady;
    private int choiceIndex;
    private int choiceCursor;
    private int choiceMaxWidth
            = 176 - (Game.layoutTable[0][2] << 1) - 10;
    /**
     * Choice phase: -1 idle, 0 set up paging, 1 intro delay, 2 waiting for key presses, 4
     * finished.
     */
    private int choiceState;
    /**
     * Frames spent in choice state 1 before the page waits for input.
     */
    private int choiceDelay = 2;
    private int choiceTick;
    /**
     * Set on the frame state 1 hands over to state 2 and cleared at the start of the next state-2
     * draw, so a key press on the handover frame does not turn the page.
     */
    private boolean choiceChanged;
    /**
     * Active floating strings; each record is {slot, textId, fromX, fromY, toX, toY, duration,
     * tick}.
     */
    private CommandList paintStrings;
    /**
     * Holds the time argument of startFadeColor; 0 means apply backColor as a tint when the fade
     * ends, and -1 marks that done.
     */
    private int fadeColor;
    public Image cgImage;
    public int cgTick;
    public CommandList actorList;
    private MapScene mapView;
    public int shakeX = 0; //x轴平移初始值
    public int shakeY = 0; //y轴平移初始值
    public int shakeXStep = 30; //x轴平移步长
    public int shakeYStep = 30; //y轴平移步长
    public boolean shaking = false; //平移开始
    /**
     * Queue of expression records; created lazily by showExpression and read by drawExpression.
     */
    public CommandList expressionQueue;
    public Sprite phiz;
    public int[] heroIds;
    public int[] enemyIds;
    /**
     * Reported by isAutoSkip only while a battle is running; startRealWar resets it to false.
     */
    public boolean autoSkip;
    public boolean battleLoaded;
    public boolean flagC;
    /**
     * Armed by teachEndWar and consumed by consumeFlag.
     */
    private boolean pendingFlag;
    /**
     * Pending countdowns as {actorId, ticksLeft}; created by the first addWait.
     */
    private CommandList waitList;
    /**
     * Chooses what the shown box draws: the cached Game.textBox when true, or textLines when
     * false.
     */
    private boolean showPlainText;
    private CommandList textLines;
    /**
     * Three font lines plus 6 pixels; used as the page height when paginating choices and for the
     * choice frame height.
     */
    private int lineHeight
            = 3 * Game.font.getHeight() + 6;
    private Sprite nextButton;//"..."翻页按钮
    private String choiceText;
    private int animStep;//当前文本显示步数
    private int animEnd;//文本总显示步数
    /**
     * Choice frame height: lineHeight plus vertical padding from layoutTable[0][3] above and
     * below.
     */
    private int choiceBoxHeight
            = lineHeight + (Game.layoutTable[0][3] << 1);
    private int choiceX;
    // 按键冷却计数
    private int choiceTimer;
    /**
     * Choice rows: [0] is the text key for the frame label, [1] the row type 0 to 3, [2] the
     * message key paginated into bubbles[1].
     */
    private int[] choices[];
    /**
     * Last tint colour without alpha; setBackColor and startFadeColor write it and paintString
     * uses it for bubble style.
     */
    private int backColor = 0xffffff;
    /**
     * Text bubbles shared by paintString (any slot) and the choice dialog (slot 1).
     */
    public TextBox bubbles[];
    //气泡槽最多容纳数量
    public int slotCount = 2;

    /**
     * Caches the game's actor list and map scene, then creates one TextBox per slot sized to the
     * font height.
     */
    public ScenePanel(Game game) {
        this.game = game;
        actorList = this.game.actorList;
        mapView = Game.gameData;
        bubbles = new TextBox[slotCount];
        for (int i = 0; i < slotCount; i++) {
            bubbles[i] = new TextBox(Game.font.getHeight());
        }
    }

    /**
     * Select actor
     */
    public final void selectActor(int sprId) {
        // An actor found by game.indexOfUnit in actorList takes priority; otherwise the first bag
        // actor whose kind matches is used, and nothing happens if neither exists.
        int actorIndex;
        if ((actorIndex = game.indexOfUnit(sprId)) >= 0) {
            mapView.followCamera(
                    (Actor) actorList.get(actorIndex));
            game.cursor = (Actor) actorList.get(actorIndex);
        } else {
            for (int i = 0; i < Game.bagList.size(); i++) {
                if (((Actor) Game.bagList.get(i)).kind == sprId) {
                    mapView.followCamera((Actor) Game.bagList.get(i));
                    game.cursor = (Actor) Game.bagList.get(i);
                    return;
                }
            }
        }
    }

    /**
     * Move view
     */
    public final void centerView(int x, int y) {
        // Puts the point at the centre of a 176 by 220 view (half sizes 88 and 110), then clamps
        // the camera to the map; for x=100 on a 400-pixel-wide map cameraX becomes 12, and for
        // y=50 cameraY is clamped from -60 to 0.
        int cameraX = x - 88, cameraY = y - 110;
        if (cameraX >= mapView.mapPixelWidth - 176) {
            cameraX = mapView.mapPixelWidth - 176;
        }
        // The lower clamps run last, so on a map narrower or shorter than the view the camera sits
        // at 0 on that axis.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY >= mapView.mapPixelHeight - 220) {
            cameraY = mapView.mapPixelHeight - 220;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        MapScene.setCameraX(cameraX);
        MapScene.setCameraY(cameraY);
        // Drops the cursor actor that selectActor set, leaving the camera where it was placed
        // here.
        game.cursor = null;
    }


    /**
     * 平滑滚动镜头到指定位置
     */
    public final void startScroll(int x, int y, int speedNumber) {
        // A scroll already in progress ignores new requests; the cursor is still cleared.
        game.cursor = null;
        if (!scrolling) {
            stepCount = 0;
            // Targets are clamped only when the map is at least as large as the view; on a smaller
            // map the raw centred position is used and may be negative.
            if (mapView.mapPixelWidth >= 176
                    && mapView.mapPixelHeight >= 220) {
                // A point within 88 pixels of the right edge pins the camera to the right edge;
                // one within 88 of the left edge pins it to 0.
                if (x >= mapView.mapPixelWidth - 88) {
                    targetX = mapView.mapPixelWidth - 176;
                } else if (x <= 88) {
                    targetX = 0;
                } else {
                    targetX = x - 88;
                }
                if (y >= mapView.mapPixelHeight - 110) {
                    targetY = mapView.mapPixelHeight - 220;
                } else if (y <= 110) {
                    targetY = 0;
                } else {
                    targetY = y - 110;
                }
            } else {
                targetX = x - 88;
                targetY = y - 110;
            }
            // scrollSteps is the distance Util.distance reports between target and current camera;
            // stepScroll divides it by scrollSpeed to get the frame count, so speedNumber must not
            // be 0.
            scrollSteps = Util.distance(targetX, targetY,
                    MapScene.cameraX, MapScene.cameraY);
            startX = MapScene.cameraX;
            startY = MapScene.cameraY;
            scrolling = true;
            scrollSpeed = speedNumber;
        }
    }

    public final boolean stepScroll() {
        if (Game.isPaused()) {
            return false;
        }
        // Finishes when both axes are within one step of the target or the frame budget is used
        // up; a zero-distance scroll ends here before any division by scrollSteps.
        if ((Math.abs(MapScene.cameraX - targetX)
                <= scrollSpeed
                &&
                Math.abs(MapScene.cameraY - targetY)
                        <= scrollSpeed)
                || stepCount > scrollSteps / scrollSpeed) {
            // Snaps exactly to the target so rounding in the interpolation leaves no offset.
            MapScene.cameraX = targetX;
            MapScene.cameraY = targetY;
            stepCount = 0;
            scrolling = false;
            return true;
        } else {
            // Linear interpolation from the start position: with scrollSteps 100 and speed 5,
            // frame k places the camera k*5/100 of the way along, and the scroll ends by frame 21.
            MapScene.cameraX = startX + (targetX - startX)
                    * stepCount * scrollSpeed / scrollSteps;
            MapScene.cameraY = startY + (targetY - startY)
                    * stepCount * scrollSpeed / scrollSteps;
            stepCount++;
        }
        return false;
    }

    /**
     * Screen shake event
     */
    public final void startShake(int controlFactor,
                                    int playTime, int shakeArg) {
        // Forwards to the map scene, whose isCameraShaking flag isShakeOver reads.
        mapView.startShake(controlFactor, playTime, shakeArg);
    }

    /**
     * Shake finished?
     */
    public final boolean isShakeOver() {
        return !mapView.isCameraShaking;
    }

    /**
     * Set map layer colour
     */
    public final void setLayerColor(int color) {
        if (Game.isPaused()) {
            return;
        }
        // The colour value is stored as Game.effectType and the effect flags are switched on;
        // restoreLayerColor switches them off.
        Game.effectEnabled = true;
        Game.effectType = color;
        Game.effectRunning = true;
    }

    /**
     * Restore map layer colour
     */
    public final void restoreLayerColor() {
        if (Game.isPaused()) {
            return;
        }
        Game.effectEnabled = false;
        Game.effectRunning = false;
    }

    /**
     * Create actor
     */
    public final void createActor(int actorId, int code) {
        game.addActor(actorId, code);
    }

    /**
     * Stat modifier
     *
     * @param actorId who to change
     * @param type    which stat
     * @param ratio   0 = percentage, otherwise absolute value
     * @param amount  amount
     */
    public final void applyStatModifier(int actorId, int type,
                                        int ratio, int amount) {
        // Only the first actor with a matching kind is changed; party actors are searched before
        // bag actors and an unknown id changes nothing.
        for (int i = 0; i < actorList.size(); i++) {
            if (((Actor) actorList.get(i)).kind == actorId) {
                applyStatChange(((Actor) actorList.get(i)), type, ratio, amount);
                return;
            }
        }
        for (int j = 0; j < Game.bagList.size(); j++) {
            if (((Actor) Game.bagList.get(j)).kind == actorId) {
                applyStatChange(((Actor) Game.bagList.get(j)), type, ratio, amount);
                return;
            }
        }
    }

    /**
     * Delete actor
     *
     * @param actorId who to delete
     */
    public final void removeActor(int actorId) {
        // Only actorList is searched; bag actors cannot be removed here.
        for (int i = 0; i < actorList.size(); i++) {
            if (((Actor) actorList.get(i)).kind == actorId) {
                Actor actor = ((Actor) actorList.get(i));
                actor.posX = 0;
                actor.posY = 0;
                // Setting kind to -1 stops later id searches from matching this actor; it is taken
                // off the map view before its sprite is dropped.
                actor.kind = -1;
                mapView.removeActor(actor);
                actor.sprite = null;
                actorList.remove(actor);
                System.gc();
                return;
            }
        }
    }

    /**
     * Actor mode and status
     *
     * @param actorId who to change
     * @param mode    action
     * @param a       direction
     * @param b       status
     */
    public final void setActorState(int actorId, int mode,
                                    int a, int b) {
        for (int i = 0; i < game.actorList.size(); i++) {
            if (((Actor) game.actorList.get(i)).kind == actorId) {
                // Status 2 and 3 both become sequence 3, and status 3 also sets rank to 2.
                byte st = (byte) b;
                if (b == 2) {
                    st = 3;
                }
                if (b == 3) {
                    st = 3;
                    ((Actor) game.actorList.get(i)).rank = 2;
                }
                // Party actors with mapId 300..400 inclusive are always given mode 0, whatever the
                // caller asked.
                if (((Actor) game.actorList.get(i)).mapId >= 300
                        && ((Actor) game.actorList.get(i)).mapId <= 400) {
                    mode = 0;
                }
                // An actor without a sprite is left entirely unchanged.
                if (((Actor) game.actorList.get(i)).sprite == null) {
                    return;
                }
                ((Actor) game.actorList.get(i)).sprite.setSequenceAt(mode,
                        a - 1 >= 0 ? a - 1 : a, st);
                ((Actor) game.actorList.get(i)).frame = mode;
                ((Actor) game.actorList.get(i)).mode = st;
                ((Actor) game.actorList.get(i)).moveState = 14;
                return;
            }
        }
        for (int i = 0; i < Game.bagList.size(); i++) {
            if (((Actor) Game.bagList.get(i)).kind == actorId) {
                // Bag actors get the same status mapping except that status 3 passes through
                // unchanged, no rank or mapId rule applies, and the mode field is not written.
                byte st = (byte) b;
                if (b == 2) {
                    st = 3;
                }
                if (((Actor) Game.bagList.get(i)).sprite == null) {
                    return;
                }
                ((Actor) Game.bagList.get(i)).sprite.setSequenceAt(mode,
                        a - 1 >= 0 ? a - 1 : a, st);
                ((Actor) Game.bagList.get(i)).frame = mode;
                ((Actor) Game.bagList.get(i)).moveState = 14;
                return;
            }
        }
    }

    /**
     * Actor location
     */
    public final void setActorPosition(int actorId, int m_x, int m_y) {
        for (int i = 0; i < actorList.size(); i++) {
            if (((Actor) actorList.get(i)).kind == actorId) {
                ((Actor) actorList.get(i)).setPosition(m_x, m_y);
                return;
            }
        }
        for (int i = 0; i < Game.bagList.size(); i++) {
            if (((Actor) Game.bagList.get(i)).kind == actorId) {
                ((Actor) Game.bagList.get(i)).setPosition(m_x, m_y);
                return;
            }
        }
    }

    private static void applyStatChange(Actor actor, int type,
                                        int ratio, int amount) {
        // Ratio 0 means a percentage: hp and mp use their maximum as the base, every other stat
        // its current value; maxHp 200 with amount 25 adds 50 hp, then hp is capped at maxHp.
        switch (type) {
            case 1:
                actor.hp +=
                        ratio == 0 ? actor.maxHp * amount / 100 : amount;
                // Only hp and mp are capped, and only from above; negative amounts can take any
                // stat below zero, and unknown types do nothing.
                actor.hp =
                        actor.hp > actor.maxHp
                                ? actor.maxHp : actor.hp;
                return;

            case 2:
                actor.maxHp +=
                        ratio == 0 ? actor.maxHp * amount / 100 : amount;
                return;

            case 3:
                actor.mp +=
                        ratio == 0 ? actor.maxMp * amount / 100 : amount;
                actor.mp =
                        actor.mp > actor.maxMp ? actor.maxMp : actor.mp;
                return;
            case 4:
                actor.maxMp +=
                        ratio == 0 ? actor.maxMp * amount / 100 : amount;
                return;

            case 5:
                actor.attack +=
                        ratio == 0 ? actor.attack * amount / 100 : amount;
                return;

            case 6:
                actor.defense +=
                        ratio == 0 ? actor.defense * amount / 100 : amount;
                return;

            case 7:
                actor.agility +=
                        ratio == 0 ? actor.agility * amount / 100 : amount;
                return;
        }
    }

    /**
     * Move actor
     */
    public final void moveActor(int sprId, int toX, int toY,
                                      int toDir, int effectType) {
        // Movement is handed to Game.startMove with 1 as its fifth argument; stepActorMove
        // advances it each frame.
        for (int i = 0; i < actorList.size(); i++) {
            if (((Actor) actorList.get(i)).kind == sprId) {
                Game.startMove(((Actor) actorList.get(i)),
                        toX, toY, toDir, 1, effectType);
                return;
            }
        }
        for (int i = 0; i < Game.bagList.size(); i++) {
            if (((Actor) Game.bagList.get(i)).kind == sprId) {
                Game.startMove(((Actor) Game.bagList.get(i)),
                        toX, toY, toDir, 1, effectType);
                return;
            }
        }
    }

    /**
     * Actor move finished?
     */
    public final boolean stepActorMove(int sprId) {
        for (int i = 0; i < actorList.size(); i++) {
            if (((Actor) actorList.get(i)).kind == sprId) {
                return Game.advanceMove(((Actor) actorList.get(i)));
            }
        }
        for (int i = 0; i < Game.bagList.size(); i++) {
            if (((Actor) Game.bagList.get(i)).kind == sprId) {
                return Game.advanceMove(((Actor) Game.bagList.get(i)));
            }
        }
        // An actor that cannot be found counts as finished, so a script waiting on it moves on.
        return true;
    }

    /**
     * 在角色头顶显示表情
     *
     * @param from     actor id
     * @param param    expression index
     * @param duration ticks to show
     */
    public final void showExpression(int from, int param, int duration) {
        // The queue and the shared expression sprite are created on first use.
        if (expressionQueue == null || phiz == null) {
            expressionQueue = new CommandList();
            if (phiz == null) {
                phiz = new Sprite
                        (new Animation("/npc/phiz.j10"));
            }
            phiz.setMode((byte) 0);
        }
        int[] action;
        // {actorId, expression, duration, tick, actorIndex, inNpcList}
        if ((action = new int[]{from, param, duration, 0,
                game.indexOfUnit(from), 0})[4] == -1) {
            // For an actor only in the bag, the last matching index is kept and the record is
            // flagged as a bag actor; an actor found in neither list queues nothing.
            for (int i = 0; i < Game.bagList.size(); i++) {
                if (((Actor) Game.bagList.get(i)).kind == from) {
                    action[4] = i;
                    action[5] = 1;
                }
            }
            if (action[4] == -1) {
                return;
            }
        }
        expressionQueue.add(action);
    }

    /**
     * Draw expression, true when finished
     */
    public final boolean drawExpression(int param) {
        // Requires showExpression to have been called at least once, since expressionQueue starts null.
        if (expressionQueue.size() == 0) {
            return true;
        }
        int[] action;
        int x, y;
        int i;
        // Each record for this actor is drawn above its sprite, offset right by the expression's
        // frame count minus 2 and up by the actor's current frame height.
        for (i = 0; i < expressionQueue.size(); i++) {
            if (((int[]) expressionQueue.get(i))[0] == param) {
                if ((action = (int[]) expressionQueue.get(i))[5] == 0) {
                    x = ((Actor) actorList.get(action[4])).posX
                            + phiz.getFrameCount(action[1]) - 2;
                    y = ((Actor) actorList.get(action[4])).posY
                            - ((Actor) actorList.get(action[4])).sprite.getHeight
                            (((Actor) actorList.get(action[4])).frame);
                } else {
                    x = ((Actor) Game.bagList.get(action[4])).posX
                            + phiz.getFrameCount(action[1]) - 2;
                    y = ((Actor) Game.bagList.get(action[4])).posY
                            - ((Actor) Game.bagList.get(action[4])).sprite.getHeight
                            (((Actor) Game.bagList.get(action[4])).frame);
                }
                // The animation frame cycles with the tick: with lastFrameIndex 3, tick 6 shows
                // frame 2.
                phiz.drawFrame(Game.screenGraphics, x - MapScene.cameraX,
                        y - MapScene.cameraY, action[1],
                        action[3] % (phiz.lastFrameIndex(action[1]) + 1));
                action[3]++;
                // A duration of 30 removes the record on the 30th draw, and that call returns
                // true; otherwise true comes only from an empty queue.
                if (action[3] >= action[2]) {
                    action[3] = 0;
                    expressionQueue.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    public final void addItem(int param, int param2) {
        // Item and card commands below pass their arguments straight to Game, so their meaning is
        // defined there.
        Game.addBonus(param, param2);
    }

    public final void removeItem(int param, int param2) {
        Game.consumeBonus(param, param2);
    }

    /**
     * Equip item
     */
    public final void equipItem(int number, int number2) {
        game.useCard(number, number2);
    }

    /**
     * Unequip item
     */
    public final void unequipItem(int param, int param2) {
        game.unequipCard(param, param2);
    }

    public final void addActorSkill(int number, int number2,
                                     int number3) {
        if (Game.isPaused()) {
            return;
        }
        game.applyCardEffect(number, number2, number3);
    }

    public final void addGroup(int param) {
        game.playCard(param);
    }

    public final void removeGroup(int param) {
        game.discardCard(param);
    }

    /**
     * Start a real battle
     *
     * @param map map index
     */
    public final void startRealWar(int map, int[] heroes, int[] enemies) {
        // Mode 3 puts the battle renderer in scripted mode and sets the transition flag;
        // teachInitWar uses mode 4 and sets neither.
        game.startWipe(0, 0, 0, false);
        // Turns on automatic play in the battle layer and direct mode in the game before the wipe
        // finishes.
        game.nextSubMode = 3;
        this.mapId = map;
        this.heroIds = heroes;
        this.enemyIds = enemies;
        game.assets.autoPlay = true;
        game.isDirectMode = true;
        autoSkip = false;
    }

    /**
     * Get auto skip setting
     */
    public final boolean isAutoSkip() {
        // True only during a battle and only if autoSkip was set after startRealWar cleared it.
        return SpriteRenderer.inBattle && autoSkip;
    }

    public final void
    teachInitWar(int map, int[] heroes, int[] enemies) {
        game.startWipe(0, 0, 0, false);
        // Sub-mode 4 is the tutorial battle; battleLoaded stays false until set elsewhere, and
        // isBattleLoaded reports it.
        game.nextSubMode = 4;
        mapId = map;
        this.heroIds = heroes;
        this.enemyIds = enemies;
        battleLoaded = false;
    }

    public final boolean isBattleLoaded() {
        return battleLoaded;
    }

    public final void teachEndWar() {
        // Restarts the battle layer on Game.battleId, marks the battle won, switches automatic
        // play off and arms pendingFlag for consumeFlag.
        game.assets.startBattle(Game.battleId);
        flagC = false;
        pendingFlag = true;
        SpriteRenderer.battleWon = true;
        game.assets.autoPlay = false;
    }

    public final boolean consumeFlag() {
        // True once per teachEndWar, and only after flagC has been set elsewhere.
        if (flagC && pendingFlag) {
            pendingFlag = false;
            return true;
        }
        return false;
    }

    public final void teachAttack(int index, int dream, int x, int y,
                                   int dir, int anim, int f) {
        if (Game.isPaused()) {
            return;
        }
        // Does nothing while paused; the last argument is not forwarded.
        game.assets.selectUnit(index, dream, x, y, dir, anim);
    }

    public final boolean isBusy() {
        // Each is* method below is a poll that reports what the battle layer says about the action
        // its paired teach* method started.
        return game.assets.isSelectUnitDone();
    }

    public final boolean isReady() {
        return game.assets.isUnitActionDone();
    }

    public final void teachUseItem(int from, int value) {
        game.assets.useItemOn(value, from, value);
    }

    public final boolean isTeachUseItemDone() {
        return game.assets.isItemUseDone();
    }

    public final void teachDefend(int number) {
        SpriteRenderer.toggleDefending(number);
    }

    public final boolean canDo(int param) {
        // Every action is allowed, whatever the argument.
        return true;
    }

    public final void teachDie(int unitId) {
        game.assets.defeatUnit(unitId);
    }

    public final boolean isTeachDieDone(int param) {
        if (Game.isPaused()) {
            return false;
        }
        // Paused frames never report done.
        return SpriteRenderer.isUnitReady(param);
    }

    public final void teachWarSelectBaseAction(int flag, int unitId, int slot) {
        game.assets.openMenu(flag, unitId, slot);
    }

    public final boolean isSelectBaseActionDone() {
        return game.assets.isNotInMenu();
    }

    public final void teachWarSelectSkillAction(int flag, int unitId, int index) {
        game.assets.selectSkill(flag, unitId, index);
    }

    public final boolean isSelectSkillActionDone() {
        return game.assets.isNotSelectingSkill();
    }

    public final void teachBeAttacked(int param, int param1, int param2, int param3) {
        if (Game.isPaused()) {
            return;
        }
        // param2 is not forwarded to the battle layer.
        game.assets.startUnitAction(param, param1, param3);
    }

    public final void teachWarSelectItemAction(int param, int param1, int param2) {
        game.assets.selectItem(param, param1, param2);
    }

    public final boolean isSelectItemActionDone() {
        return game.assets.isNotSelectingItem();
    }

    public final void teachWarSetObject(int param, int param2) {
        game.assets.executeCommand(param, param2);
    }

    public final boolean isSetObjectDone() {
        return game.assets.isCommandDone();
    }

    public final void addWait(int param, int param2) {
        if (waitList == null) {
            waitList = new CommandList();
        }
        // Adds a new countdown without replacing an existing one for the same id; tickWait uses
        // the first match.
        waitList.add(new int[]{param, param2});
    }

    /**
     * Count down an actor's wait, true when complete
     */
    public final boolean tickWait(int param) {
        int[] action;
        // addWait must run first, since waitList starts null.
        for (int i = 0; i < waitList.size(); i++) {
            if ((action = (int[]) waitList.get(i))[0] == param) {
                // Post-decrement: a wait of 3 returns false on the first two calls (3 to 2, 2 to
                // 1) and true on the third, removing the entry; an id with no entry returns false.
                if (action[1]-- <= 1) {
                    waitList.remove(i);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public final void showBanner(int param, int param2, int param3) {
        // Shows the message text as group 3 with the given key, laid out across the full 220-pixel
        // height.
        showText(Game.messageText, 3, param, Game.textClipWidth, 220, param2, param3);
    }

    public final void showText(String text, int group, int key,
                               int width, int height, int timer,
                               int hold) {
        // Height is the measured text plus vertical padding on both sides, but never less than
        // three padding units.
        boxHeight =
                Game.measureText(text, group, key, width, height)
                        + (Game.layoutTable[0][3] << 1);
        if (boxHeight < 3 * Game.layoutTable[0][3]) {
            boxHeight = 3 * Game.layoutTable[0][3];
        }
        boxWidth = Game.textClipWidth + (Game.layoutTable[0][2] << 1);
        boxTimer = timer;
        boxHold = hold;
        Game.textBox.setVisible(false);
        showPlainText = true;
        boxVisible = true;
    }

    public final void showLines(CommandList lines, int timer,
                                int hold) {
        textLines = lines;
        // Each line is one font height with a 1-pixel gap between lines: three lines of 12-pixel
        // font give 36+2 plus padding.
        boxHeight = Game.font.getHeight() * lines.size() + (lines.size() - 1)
                + (Game.layoutTable[0][3] << 1);
        // Width comes from the first line only.
        boxWidth = Game.font
                .stringWidth((String) lines.get(0)) + (Game.layoutTable[0][2] << 1);
        // When the first line has markup after its first character, twice the width of "<p>" is
        // taken off to allow for the tag characters that are not drawn.
        if (((String) lines.get(0)).indexOf("<") > 0) {
            boxWidth = boxWidth - (Game.font.stringWidth("<p>") << 1);
        }
        if (boxHeight < 3 * Game.layoutTable[0][3]) {
            boxHeight = 3 * Game.layoutTable[0][3];
        }
        boxTimer = timer;
        boxHold = hold;
        showPlainText = false;
        boxVisible = true;
    }

    public final void showTextBox(String text, int param, boolean param2) {
        CommandList list = new CommandList();
        list.add(text);
        // Timer comes from param and hold is 0, so the box can be closed with a key; param2 is not
        // used.
        showLines(list, param, 0);
    }

    public final boolean updateTextBox() {
        if (Game.isPaused()) {
            return false;
        }
        // With nothing to show the poll reports done at once, so script flow does not stall.
        if (!boxVisible) {
            return true;
        }
        if (textLines == null && !showPlainText) {
            return true;
        }
        switch (boxState) {
            case 0: // expand box animation
                // The frame grows from 3 horizontal and 2 vertical padding units to full size:
                // with padding 8, boxWidth 150 and 3 steps, widths are 24, 66, 108 and 150.
                int displayWidth = (Game.layoutTable[0][2] * 3) + boxStep
                        * (boxWidth - (Game.layoutTable[0][2] * 3)) / boxSteps;
                int displayHeight = (Game.layoutTable[0][3] << 1) + boxStep
                        * (boxHeight - (Game.layoutTable[0][3] << 1)) / boxSteps;
                game
                        .drawFrame((176 - displayWidth) / 2,
                                (220 - displayHeight) / 2,
                                displayWidth,
                                displayHeight);
                // State changes on the frame drawn at full size; boxStep is then one past boxSteps
                // until the box closes.
                if (boxStep == boxSteps) {
                    boxState++;
                }
                boxStep++;
                boxTick = 0;
                break;

            case 1: // Box displayed, waiting for user or timer
                game.drawFrame((176 - boxWidth) / 2,
                        (220 - boxHeight) / 2,
                        boxWidth,
                        boxHeight);
                if (showPlainText) {
                    // Plain text is drawn from the cached Game.textBox at the inner top-left of
                    // the frame.
                    Game.drawCachedText(Game.textBox,
                            1,
                            (176 - boxWidth) / 2
                                    + Game.layoutTable[0][2],
                            (220 - boxHeight) / 2
                                    + Game.layoutTable[0][3],
                            4, 0xffffff);
                } else {
                    int yOff = 0;
                    int xOff = 0;
                    for (int i = 0; i < textLines.size(); i++) {
                        String lineText = (String) textLines.get(i);
                        xOff = (176 - boxWidth) / 2
                                + Game.layoutTable[0][2];
                        yOff = (220 - boxHeight) / 2
                                + Game.layoutTable[0][3]
                                + i * (Game.font.getHeight() + 1);
                        // Inline colour markup is recognised only when '<' is not the first
                        // character and a '>' exists at least five characters after it.
                        int idx1 = lineText.indexOf("<");
                        int idx2 = 0;
                        if (idx1 > 0) {
                            idx2 = lineText.indexOf(">", idx1 + 5);
                        }
                        if (idx1 > 0 && idx2 > 0) {
                            Game.screenGraphics.setColor(0xffffff);
                            Util.drawText(Game.screenGraphics,
                                    lineText.substring(0, idx1),
                                    xOff,
                                    yOff,
                                    20
                            );
                            // The character after '<' picks the colour: 'p' gives one colour and
                            // any other character a second.
                            String colorCode = lineText.substring(idx1 + 1,
                                    idx1 + 2);
                            if (colorCode.equals("p")) {
                                Game.screenGraphics.setColor(10289325);
                            } else {
                                Game.screenGraphics.setColor(2536048);
                            }
                            // The coloured run starts three characters after '<' and ends two
                            // before the closing '>': "ab<p>cd</>ef" draws "ab" white, "cd"
                            // coloured and "ef" white.
                            Util.drawText(Game.screenGraphics,
                                    lineText.substring(idx1 + 3, idx2 - 2),
                                    xOff
                                            + Game.font.stringWidth(
                                            lineText.substring(0, idx1)
                                    ),
                                    yOff,
                                    20
                            );
                            Game.screenGraphics.setColor(0xffffff);
                            Util.drawText(Game.screenGraphics,
                                    lineText.substring(idx2 + 1, lineText.length()),
                                    xOff
                                            + Game.font.stringWidth(
                                            lineText.substring(0, idx1)
                                    )
                                            + Game.font.stringWidth(
                                            lineText.substring(idx1 + 3, idx2 - 2)
                                    ),
                                    yOff,
                                    20
                            );
                        } else {
                            Game.screenGraphics.setColor(0xffffff);
                            Util.drawText(Game.screenGraphics,
                                    lineText,
                                    xOff,
                                    yOff,
                                    20
                            );
                        }
                    }
                }
                // The timer counts shown frames whether or not a key closes the box.
                boxTimer--;
                if (boxTimer == 0) {
                    boxState++;
                }
                boxTick++;
                break;

            case 2: // Closing
                // Closing resets growth, timer and lines so the next showText or showLines starts
                // fresh.
                boxStep = 0;
                boxTimer = 0;
                boxState = 0;
                textLines = null;
                boxVisible = false;
                return true;

            default:
                break;
        }
        // 无限时对话框按键关闭
        if (boxHold == 0 && boxState == 1 && boxTick > 4) {
            if (Game.input.isPressed(32)
                    || Game.input.isPressed(4096)
                    || Game.input.isPressed(8192)) {
                boxState = 2;
            }
        }
        // Input is reset on every non-paused frame while a box is in use, so presses made then are
        // not left for other handlers.
        Game.input.reset();
        return false;
    }

    public final void resetTextBox() {
        // Closes the box at once, without the done frame updateTextBox would give.
        boxStep = 0;
        boxTimer = 0;
        boxState = 0;
        textLines = null;
        boxVisible = false;
    }

    public final void setChoices(int[][] array) {
        choices = array;

        // A first row of type 2 or 3 leaves the dialog idle at -1; types 0 and 1 start paging at
        // state 0 from the first row.
        if (array[0][1] == 3 || array[0][1] == 2) {
            choiceState = -1;
            choiceCursor = 0;
        } else if (array[0][1] == 1
                || array[0][1] == 0) {
            choiceState = 0;
            choiceCursor = 0;
            choiceIndex = 0;
        }
        // The frame label comes from the first row's text key; bubbles[1] is hidden and a fresh
        // page button sprite is loaded on each call.
        choiceText = Game.lookupText(array[0][0], 0);
        layoutChoice();
        bubbles[1].setVisible(false);
        nextButton = new Sprite(new Animation("/UI/buttom.j10"));
    }


    public final boolean updateChoices() {
        // State 4 is reached one frame after the last row is passed; this reset is the only path
        // that returns true.
        if (choiceState == 4) {
            choiceState = -1;
            choiceCursor = 0;
            choiceIndex = 0;
            choiceReady = false;
            nextButton = null;
            return true;
        }
        switch (choiceState) {
            case 0: // animation start
                if (choiceReady) {
                    choiceState = 2;
                } else {
                    choiceTick = 0;
                    choiceState = 1;
                }
                // Pages the current row's message into bubbles[1] within the choice area; the
                // returned value is the last animStep, and display restarts from page 1.
                animEnd = Game.paginate(Game.messageText,
                        bubbles[1],
                        3,
                        choices[choiceIndex][2],
                        choiceMaxWidth,
                        lineHeight);
                animStep = 1;
                choiceText = Game.lookupText(choices[choiceCursor][0], 0);
                break;

            case 1: // animating
                choiceTick++;
                // After choiceDelay frames (2 by default) the page is marked ready and waits for
                // input.
                if (choiceTick == choiceDelay) {
                    choiceState++;
                    choiceReady = true;
                    choiceChanged = true;
                }
                game.drawLabeledFrame(0,
                        220 - choiceBoxHeight,
                        176,
                        choiceBoxHeight,
                        GameConfig.panelColors,
                        choiceText);
                Game.drawCachedText(bubbles[1],
                        animStep,
                        choiceX,
                        220 - choiceBoxHeight
                                + Game.layoutTable[0][3]
                                + Game.font.getHeight(),
                        1,
                        9597530);
                break;

            case 2: // done, waiting for next
                if (choiceChanged) {
                    choiceChanged = false;
                }
                game.drawLabeledFrame(0,
                        220 - choiceBoxHeight,
                        176,
                        choiceBoxHeight,
                        GameConfig.panelColors,
                        choiceText);
                Game.drawCachedText(bubbles[1],
                        animStep,
                        choiceX,
                        220 - choiceBoxHeight
                                + Game.layoutTable[0][3]
                                + Game.font.getHeight(),
                        1,
                        9597530);
                // The page button shows in the bottom-right corner only while the key cooldown has
                // run out.
                if (choiceTimer < 0) {
                    nextButton.drawAt(Game.screenGraphics,
                            176 - Game.layoutTable[0][2] - (nextButton.getFrameCount(0) / 2),//锚定在右下角
                            220 - Game.layoutTable[0][3]);
                    nextButton.advance();
                }

                break;

            case 4:
                choiceTick = 0;
                break;

            default:
                break;
        }

        choiceTimer--;
        // A key press turns to the next page while pages remain; on the last page it moves to the
        // next row, and past the last row it sets state 4.
        if (choiceState == 2 && choiceTimer < 0) {
            if (Game.input.isPressed(32)
                    || Game.input.isPressed(4096)
                    || Game.input.isPressed(8192)) {
                choiceTimer = 5;
                if (animStep < animEnd) {
                    if (!choiceChanged) {
                        animStep++;
                    }
                } else {
                    choiceCursor++;
                    if (choiceCursor >= choices.length) {
                        choiceCursor = 0;
                        choiceState = 4;
                    } else {   //选项表序列内容未播放结束时，再切换
                        choiceText = Game.lookupText(choices[choiceCursor][0], 0);
                        // Rows of type 0 or 1 repaginate through state 0; rows of type 2 or 3
                        // change only the label and keep the current pages.
                        if (choices[choiceCursor][1] == 1
                                || choices[choiceCursor][1] == 0) {
                            choiceIndex = choiceCursor;
                            choiceState = 0;
                            choiceReady = false;
                        }
                        layoutChoice();
                    }
                }
                // Input is reset only after an accepted press.
                Game.input.reset();
            }
        }
        return false;
    }

    /**
     * Both branches give the same result: choiceX is always the left padding, whatever the row
     * type.
     */
    private void layoutChoice() {
        if (choices[choiceCursor][1] == 3
                || choices[choiceCursor][1] == 1) {
            choiceX = Game.layoutTable[0][2];
        } else {
            choiceX = Game.layoutTable[0][2];
        }
    }

    public final void openSaveWindow() {
        game.openSaveMenu();
    }

    public final boolean isSaveWindowClosed() {
        if (game.updateSaveMenu()) {
            // When the save menu reports closed, the active menu is cleared to -1 before returning
            // true.
            Game.activeMenu = -1;
            return true;
        }
        return false;
    }

    public final void setBackColor(int color) {
        // Accepts only fully opaque (alpha 0xFF) or alpha-0 colours and ignores others; 0xFF336699
        // gives tint 0x336699 with alpha 255.
        if ((color & 0xFF000000) != 0xFF000000
                && (color & 0xFF000000) != 0x00000000) {
            return;
        }
        mapView.showTintOverlay = true;
        mapView.tintColor = color & 0xFFFFFF;
        // The mask drops the sign extension that >> gives for opaque colours.
        mapView.tintAlpha = (color >> 24) & 0xFF;
        backColor = color & 0xFFFFFF;
    }

    public final void resetBackColor() {
        // backColor is left as is, so isFadeFinished can still apply it afterwards.
        mapView.showTintOverlay = false;
        mapView.tintColor = 0xFFFFFF;
        mapView.tintAlpha = 0;
    }

    public final void paintString(int textId, int fromX, int fromY,
                              int toX, int toY, int duration) {
        // A zero or negative duration adds nothing, so updatePaintString would never see this
        // text.
        if (duration <= 0) {
            return;
        }
        if (paintStrings == null) {
            paintStrings = new CommandList();
            // The message text is prepared once, when the first string is added.
            TextBox.prepare(Game.messageText);
        }
        int bubbleId = 0;
        if (paintStrings.size() != 0) {
            //寻找可用槽给特效，全部占用时使用0号槽
            boolean isInUse = false;
            // Picks the lowest slot no active record uses; if every slot is busy, slot 0 is
            // shared.
            for (int i = 0; i < slotCount; i++) {
                isInUse = false;
                for (int j = 0; j < paintStrings.size(); j++) {
                    if (i == ((int[]) paintStrings.get(j))[0]) {
                        isInUse = true;
                    }
                }
                if (!isInUse) {
                    bubbleId = i;
                    break;
                }
            }
        }
        if (bubbleId == -1) {
            return;
        }
        // Record layout: {slot, textId, fromX, fromY, toX, toY, duration, tick}.
        int[] anim = {bubbleId, textId, fromX,
                fromY, toX, toY, duration, 0};
        paintStrings.add(anim);
        // The message is paged into the chosen bubble using the whole 176 by 220 screen as its
        // area.
        Game.paginate(Game.messageText,
                bubbles[bubbleId], 3, anim[1], 176, 220);
        // (duration << 1) / 10 is duration / 5; a value of 50 gives 10.
        bubbles[bubbleId].setStyle(backColor, duration, (duration << 1) / 10);
        bubbles[bubbleId].setVisible(true);
    }

    public final boolean updatePaintString(int param) {
        int[] animData;
        // Only the first record with this textId advances each call; paintString must have been
        // called first, since the list starts null.
        for (int i = 0; i < paintStrings.size(); i++) {
            if (((int[]) paintStrings.get(i))[1] == param) {
                animData = (int[]) paintStrings.get(i);
                animData[7]++;
                // The record expires on the call where tick passes duration, hiding its bubble and
                // returning true.
                if (animData[7] > animData[6]) {
                    bubbles[animData[0]].setVisible(false);
                    paintStrings.remove(i);
                    return true;
                }
                // Position is interpolated from start to end: from (0,100) to (100,0) over 50
                // ticks, tick 10 draws at (20,80).
                bubbles[animData[0]].draw(Game.screenGraphics,
                        1,
                        animData[2] + (animData[4] - animData[2])
                                * animData[7] / animData[6],
                        animData[3] + (animData[5] - animData[3])
                                * animData[7] / animData[6]);
                return false;
            }
        }
        return false;
    }

    public final void startFadeColor(int time, int color, int duration) {
        // Clears any tint, starts a wipe in colour mode and switches to sub-mode 5; the colour is
        // kept for isFadeFinished.
        resetBackColor();
        game.startWipe(duration, color, time, true);
        game.nextSubMode = 5;
        backColor = color;
        fadeColor = time;
    }

    public final boolean isFadeFinished() {
        if (Game.isPaused()) {
            return false;
        }
        // When the fade was started with time 0, the stored colour is applied as a tint once the
        // fade ends, and only once: setBackColor keeps the colour without its alpha in backColor,
        // so a second call would clear the tint.
        if (!game.animating && fadeColor == 0) {
            setBackColor(backColor);
            fadeColor = -1;
        }
        return !game.animating;
    }

    public final void waitTicks(int ticks) {
        // The wait is delegated to game.openMenu with the tick count.
        game.openMenu(ticks);
    }

    public final boolean isSceneDone() {
        // Reports true while the game has no exit request pending.
        return !game.exitRequested;
    }

    public final void setLoadingTip(int param) {
        if (Game.isPaused()) {
            return;
        }
        game.loadingTipKey = param;
        game.showLoadingTip = true;
    }

    public final void playBgm(int id) {
        // The track id builds the resource path, so id 3 loads "/music/sg3.mid".
        String path = "/music/sg" + id + ".mid";
        game.playMusic(path, true);
        game.updateMusic();
    }

    public final void setFlag(int param, int param2) {
        // param is 1-based: 1 sets nodeUnlocked[0], and any nonzero param2 sets it true.
        game.nodeUnlocked[param - 1] = param2 != 0;
    }

    /**
     * Continuous pan adjustment
     */
    public final void setMosaic(int cameraX, int cameraY,
                                    int cycleX, int cycleY,
                                    int duration, int t) {
        // Only the pan origin and step sizes are stored and panning switched on; duration and t
        // are not used.
        shakeX = cameraX;
        shakeY = cameraY;
        shakeXStep = cycleX;
        shakeYStep = cycleY;
        shaking = true;
    }

    public final void endMosaic() {
        shaking = false;
    }

    /**
     * Show illustration
     *
     * @param image illustration number
     * @param cgx   x position
     * @param cgy   y position
     */
    public final void loadCg(int image, int cgx, int cgy) {
        cgShown = true;
        // The image number builds the path, so 5 loads "/cg5.png"; the display tick restarts at 0.
        cgImage = Util.loadImage("/cg" + Integer.toString(image) + ".png");
        cgX = cgx;
        cgY = cgy;
        cgTick = 0;
    }

    /**
     * Clear illustration
     */
    public final void clearCg() {
        cgShown = false;
        // Dropping the image reference lets its memory be reclaimed once nothing else holds it.
        cgImage = null;
    }
}
