/*
 * Gathers shared constants: panel colours, button row and rect indexes copied from Game, and the
 * music paths, menu labels and item types that the static initializer fills in.
 */
package dream;

/***
 * 游戏配置类
 *
 */
public final class GameConfig
{
  /**
   * 面板颜色
   */
  public static final int[] panelColors = { 14731170, 15918271, 16381910 };
  /**
   * 确认按钮,layoutTable 中的行,画在 uiSheet 上
   */
  public static final int confirmButtonRow = Game.confirmButtonRow;
  /**
   * 取消按钮,layoutTable 中的行,画在 uiSheet 上
   */
  public static final int cancelButtonRow = Game.cancelButtonRow;
  /**
   * 关闭(取消)按钮,buttonRects 中的区域
   */
  public static final int cancelButtonRect = Game.cancelButtonRect;
  /**
   * 确认按钮,buttonRects 中的区域
   */
  public static final int confirmButtonRect = Game.confirmButtonRect;
  
  public static final String[] musicPaths;
  
  public static final String[] menuLabels;
  
  public static byte[] itemTypes;
  
  static
  {
    musicPaths = new String[] { "/music/sg1.mid", "/music/sg2.mid", "/music/sg3.mid", "/music/sg4.mid" };
    

    // Ten labels, each kept at a fixed index in this order.
    menuLabels = new String[] { "开启关卡", "增值套餐", "双倍经验", "四倍掉率", "即时存档", "读取进度", "游戏音乐", "退出游戏", "开启飞行", "兑换金钱" };
    

    // Unlike the other tables this one is not final, so other code may replace the array.
    itemTypes = new byte[] { 2, 3, 4, 8, 6, 7 };
  }
}
