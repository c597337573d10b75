package unnamed;

/***
 * 基础属性
 *
 */
public abstract class BaseStats {
  /**
   * Starts at zero until assigned.
   */
  public int level = 0;//等级
}
