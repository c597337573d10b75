/*
 * Holds one script command entry (id, action, label, count, prerequisites, kind); the static
 * initializer lists the command names in four groups: camera and screen, NPCs and items, battle
 * with its tutorial steps, and windows, text, music and effects.
 */
package unnamed;

/***
 * 指令表
 *
 */
public final class CommandTable
{
  public short id;
  public short action;
  public String label;
  public int count;
  public short[] prerequisites;
  public byte kind;
  
  static
  {
    // Each inner array is one group of command names.
    String[][] groups = {
  
          { "bindCameraWith", "setCamera", "moveCamera", "cameraQuake", "setMapTileLayerColor", "restoreMapTileLayerColor", "flushScreen" },
  
          { "createNpc", "delNpc", "setNpcAction", "setNpcLocation", "setNpcProperty", "moveNpc", "setNpcPopFace", "addItem", "removeItem", "equipItem", "unEquipItem", "addNpcSkill", "addGroup", "removeGroup" },
  
          { "startRealWar", "teachInitWar", "teachEndWar", "teachAttack", "teachBeAttacked", "teachUseItem", "teachDefend", "teachDie", "teachWarSelectBaseAction", "teachWarSelectSkillAction", "teachWarSelectItemAction", "teachWarSetObject" },
  
          { "wait", "openPopWindow", "openDialogWindow", "openSaveWindow", "setFrontColor", "restoreFrontColor", "paintString", "openChargeWindow", "playEnd", "setLoadingTip", "playMusic", "setAppear", "setMosaic", "endMosaic", "playCg", "closeCg" } };
  }
}
