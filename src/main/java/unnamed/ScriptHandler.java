/*
 * Declares the operations a cutscene script drives on the scene: camera scroll and shake, layer
 * and back colours, actors with their moves, stats and expressions, items, skills and groups,
 * scripted and tutorial battles, text, choices, the save window, fades, mosaic, CG images, music
 * and flags. Many effects come as a void call that starts them plus a boolean method on the same
 * subject, such as startScroll and stepScroll, startFadeColor and isFadeFinished, or teachDie and
 * isTeachDieDone. A caller can start an effect through the first and then ask through the second
 * until it reports done. The interface keeps no state of its own.
 */
package unnamed;

/**
 * What ScriptRunner calls to carry out the .gut cutscene commands (CommandTable names them:
 * camera, NPC, battle tutorial, general); ScenePanel implements it.
 */
public interface ScriptHandler {
    void selectActor(int sprId);
    void centerView(int x, int y);
    void startScroll(int x, int y, int speedNumber);
    boolean stepScroll();
    void startShake(int controlFactor, int playTime, int shakeArg);
    boolean isShakeOver();
    void setLayerColor(int color);
    void restoreLayerColor();
    void createActor(int actorId, int code);
    void applyStatModifier(int actorId, int type, int ratio, int amount);
    void removeActor(int actorId);
    void setActorState(int actorId, int mode, int a, int b);
    void setActorPosition(int actorId, int m_x, int m_y);
    void moveActor(int sprId, int toX, int toY, int toDir, int effectType);
    boolean stepActorMove(int sprId);
    void showExpression(int from, int param, int duration);
    boolean drawExpression(int param);
    void addItem(int param, int param2);
    void removeItem(int param, int param2);
    void equipItem(int number, int number2);
    void unequipItem(int param, int param2);
    void addActorSkill(int number, int number2, int number3);
    void addGroup(int param);
    void removeGroup(int param);
    /**
     * Both battle entries, startRealWar and teachInitWar, take a map number and two arrays of ids:
     * one for the heroes' side and one for the enemies'.
     */
    void startRealWar(int map, int[] heroes, int[] enemies);
    boolean isAutoSkip();
    void teachInitWar(int map, int[] heroes, int[] enemies);
    boolean isBattleLoaded();
    void teachEndWar();
    boolean consumeFlag();
    void teachAttack(int index, int dream, int x, int y, int dir, int anim, int f);
    boolean isBusy();
    boolean isReady();
    void teachUseItem(int from, int value);
    boolean isTeachUseItemDone();
    void teachDefend(int number);
    boolean canDo(int param);
    void teachDie(int unitId);
    boolean isTeachDieDone(int param);
    void teachWarSelectBaseAction(int flag, int unitId, int slot);
    boolean isSelectBaseActionDone();
    void teachWarSelectSkillAction(int flag, int unitId, int index);
    boolean isSelectSkillActionDone();
    void teachBeAttacked(int param, int param1, int param2, int param3);
    void teachWarSelectItemAction(int param, int param1, int param2);
    boolean isSelectItemActionDone();
    void teachWarSetObject(int param, int param2);
    boolean isSetObjectDone();
    void addWait(int param, int param2);
    boolean tickWait(int param);
    void showBanner(int param, int param2, int param3);
    boolean updateTextBox();
    void setChoices(int[][] array);
    boolean updateChoices();
    void openSaveWindow();
    boolean isSaveWindowClosed();
    void setBackColor(int color);
    void resetBackColor();
    void paintString(int textId, int fromX, int fromY, int toX, int toY, int duration);
    boolean updatePaintString(int param);
    void startFadeColor(int time, int color, int duration);
    boolean isFadeFinished();
    void waitTicks(int ticks);
    boolean isSceneDone();
    void setLoadingTip(int param);
    void playBgm(int id);
    void setFlag(int param, int param2);
    /**
     * Takes a camera position, a cycle on each axis, a duration and t. endMosaic takes no
     * argument, so it ends whatever mosaic this call set.
     */
    void setMosaic(int cameraX, int cameraY, int cycleX, int cycleY, int duration, int t);
    void endMosaic();
    void loadCg(int image, int cgx, int cgy);
    void clearCg();
}
