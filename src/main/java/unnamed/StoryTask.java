package unnamed;

/**
 * One task of a .spa file, as ProgressManager reads and runs it. Every field is public and
 * written from outside. This class has no methods and assigns none of its fields.
 */
public final class StoryTask {
    public short id;
    public byte flags;
    public byte conditionCount;
    public byte actionCount;
    public short[][] argCounts;
    public String[][] commandNames;
    public byte[][] commandFlags;
    public short[][] commandParams;
    public short[][] commandOffsets;
    public String[][] commandLabels;
    
    static {
        // 逻辑运算符
        final String[] OPERATORS = {"&&", "!"};
        
        // 条件命令
        final String[] CONDITION_COMMANDS = {
            "ifTaskComplete",
            "ifTaskCompleteInAnotherFile",
            "ifNpcCollidesMap",
            "ifTeamSize",
            "ifNpcInTeam",
            "ifHasItem",
            "ifNpcTrigger",
            "ifSelectWindow",
            "ifLatestTask",
            "ifNpcAction",
            "ifQueryCharge"
        };
        
        // 执行命令
        final String[] EXECUTE_COMMANDS = {
            "readScript",
            "readMap",
            "createNpc",
            "setNpcPatrol",
            "setNpcDialog",
            "playGut",
            "setNpcAction",
            "readText",
            "openSaveWindow",
            "openShopWindow",
            "openSelectWindow",
            "playMusic",
            "openChargeWindow",
            "setLoadingTip",
            "setFlyingLicence",
            "setFightShopList",
            "setAppear",
            "openCity",
            "setKeyForbidden",
            "setKeyReact",
            "setInCity",
            "setBox"
        };
    }
}
