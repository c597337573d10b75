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
    void applyViewport(int controlFactor, int playTime, int shakeArg);
    boolean isViewFree();
    void startEffect(int effectNumber);
    void stopEffect();
    void sendPosition(int mapX, int mapY);
    void applyStatModifier(int actorId, int type, int ratio, int f);
    void removeActor(int actorId);
    void setActorState(int actorId, int mode, int a, int b);
    void setActorBounds(int actorId, int m_x, int m_y);
    void playActorEffect(int sprId, int toX, int toY, int toDir, int effectType);
    boolean isActorReady(int sprId);
    void setFlagSlot(int from, int param, int duration);
    boolean advanceNpcMove(int param);
    void callDreamC(int param, int param2);
    void callDreamD(int param, int param2);
    void sendSignal(int number, int number2);
    void notifyEvent(int param, int param2);
    void notifyEventArg(int number, int number2, int number3);
    void pauseAction(int param);
    void setMode(int param);
    void beginMove(int map, int[] from, int[] to);
    boolean isAutoSkip();
    void beginRest(int map, int[] from, int[] to);
    boolean isFlagB();
    void startSequence();
    boolean consumeFlag();
    void playBattleFx(int index, int dream, int x, int y, int dir, int anim, int f);
    boolean isBusy();
    boolean isReady();
    void setScreenTone(int from, int value);
    boolean isFlagC();
    void triggerSound(int number);
    boolean canDo(int param);
    void setVolume(int volume);
    boolean isSoundPlaying(int param);
    void setTone(int r, int g, int b);
    boolean isEffectDone();
    void setTint(int r, int g, int b);
    boolean isFadeDone();
    void startFade(int param, int param1, int param2, int param3);
    void setFlagRange(int param, int param1, int param2);
    boolean isKeyHeld();
    void setBackColor(int param, int param2);
    boolean isCommandDone();
    void addWait(int param, int param2);
    boolean tickWait(int param);
    void showBanner(int param, int param2, int param3);
    boolean updateTextBox();
    void setChoices(int[][] array);
    boolean updateChoices();
    void clearScene();
    boolean isMenuKeyPressed();
    void setBackColor(int color);
    void resetBackColor();
    void setPair(int item, int itemID, int fromX, int fromY, int toX, int toY);
    boolean updateEffect(int param);
    void startFadeColor(int time, int color, int duration);
    boolean isFadeFinished();
    void waitTicks(int ticks);
    boolean isSceneDone();
    void setTimerRange(int param);
    void playBgm(int id);
    void setFlagSlotValue(int param, int param2);
    void setDimensions(int cameraX, int cameraY, int cycleX, int cycleY, int duration, int t);
    void resetShake();
    void loadCg(int image, int cgx, int cgy);
    void clearCg();
}
