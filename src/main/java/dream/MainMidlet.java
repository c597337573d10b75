/*
 * Connects the MIDP lifecycle to the game: the first startApp builds a Game and starts its thread,
 * later calls resume it, pauseApp pauses it, and destroyApp shuts it down before telling the
 * platform it is done.
 */
package dream;

import javax.microedition.midlet.MIDlet;

/**
 * 主类,程序入口
 */
public class MainMidlet
  extends MIDlet
{
  public static MainMidlet mid;
  public static Game theGame;
  public static int launchCount = 0;
  
  public MainMidlet() {}
  
  /**
   * 开始程序
   */
  public void startApp()
  {
    // launchCount tells the very first start apart from a return after pauseApp.
    if (launchCount == 0) {
      new Game(this).startThread();
      launchCount++;
    } else {
      resumeGame();
    }
  }
  
  /**
   * 开始暂停程序
   */
  public void pauseApp()
  {
    theGame.pause();
  }
  
  /**
   * 销毁程序
   */
  public void destroyApp(boolean unconditional)
  {
    Game.shutdown();
    notifyDestroyed();
  }
  
  /**
   * 创建游戏
   */
  public void createGame()
  {
    mid = this;
    theGame = new Game();
  }
  
  /**
   * 恢复游戏
   */
  public void resumeGame()
  {
    theGame.resume();
  }
  
  /**
   * 初始化游戏
   */
  public void initGame() {
    createGame();
  }
  
  /**
   * 恢复游戏
   */
  public void restoreGame() {
    resumeGame();
  }
}
