/*
 * Handles key input for three menu screens of the game canvas: an equipment screen, a screen
 * listing one member's items, and an item screen with three tabs. All three read the shared static
 * input through isPressed with bit masks, call resetIdle on every handled key, and leave by
 * calling markCollected and setting nextState to 15. Members come from bagList and are browsed
 * through a window of three that starts at scrollBase, with pendingAction as the offset inside it.
 * menuState selects the sub-step of each screen, and currentList, scrollIndex, focusedButton and
 * visibleRows together keep the cursor inside the visible page.
 */
package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import unnamed.Actor;
import unnamed.Bubble;
import unnamed.Deck;
import unnamed.ObjectList;
import unnamed.ResourceFile;
import unnamed.ScriptData;
import unnamed.ScriptTable;
import unnamed.SpriteAnim;
import unnamed.Util;
import unnamed.KeyState;
import unnamed.BannerView;
import unnamed.Walker;

// 游戏画布
public final class Game extends Canvas implements Runnable {
    public static boolean isRunning;
    public static boolean loaded;
    public static int[] scoreTable;
    private long lastTickTime;
    public static Font font;
    private static String baseUrl;
    public int selectedIndex; // 菜单光标
    /**
     * In the equipment screen this is the slot 0 to 2, used as the index into bonuses, as the
     * category for listItemsByCategory, and as -selectedRow - 1 when a slot is cleared; in the
     * other screens it is the row inside the visible page.
     */
    private int selectedRow; // 光标当前所在行
    /**
     * In equipment state 1 it is the row inside the page, so the chosen entry is scrollIndex +
     * focusedButton; in item state 1 it toggles between 0 and 1, and the value 1 later leads to
     * the quantity branch.
     */
    private int focusedButton; // 当前聚焦的按钮索引
    /**
     * Index into candidateList while a target member is chosen; it wraps at both ends.
     */
    private int cursorIndex; // 对象列表中的光标
    /**
     * In the equipment and list screens, the offset 0 to 2 of the highlighted member inside the
     * three-member window; in the item screen, the tab 0 to 2, where tab 0 uses nameTable rules
     * and the others use itemTable rules.
     */
    public int pendingAction;
    /**
     * Each handler branches on this value and mostly steps it by one, so a screen moves to a
     * neighbouring sub-step rather than jumping.
     */
    public int menuState; // 0选择中 1选择物品中 2选择对象中 3关闭界面
    public static Image backgroundImage2;
    private Image panelImage; // 菜单面板所用图像
    public int anchorY;
    private short[][] tileMap;
    private static int cellWidth;
    private static int cellHeight;
    public static int boxHeight; // 底框高度
    public static short[][] bpData;
    /**
     * Set to true on nearly every key handled by the equipment and item screens.
     */
    private boolean actionPending;
    private boolean confirmed;
    /**
     * Index of the viewed member in the list screen, kept equal to scrollBase + pendingAction
     * after each member change.
     */
    private int listIndex;
    private SpriteAnim animator; // 人物动画
    public static ObjectList bagList;
    /**
     * Index in bagList of the first member of the three-member window; the highlighted member is
     * scrollBase + pendingAction.
     */
    private int scrollBase;
    public static ScriptTable nameTable;
    public static Deck itemTable;
    public static ScriptData itemNames; // 描述信息
    public static ObjectList allTabs;
    public ObjectList currentList; // 当前页面选择
    /**
     * Members the chosen item can go to in item state 2; set to null when the chosen action gets
     * no target list.
     */
    private ObjectList candidateList;
    public static KeyState input; // 键盘事件
    public static Bubble textBox; // 小文本框
    public static BannerView messageBox; // 提示信息显示
    public static int nextState; // 下个状态
    private static int savedBufferWidth;
    private static int savedBufferHeight;
    private Image cursorImage2;
    private int animTimer; // 刷新计时
    public boolean redrawNeeded;
    /**
     * Number of entries per page in the equipment item list, used for scrolling in equipment state
     * 1.
     */
    private int pageRows;
    /**
     * Rows shown at once in the item list; scrollIndex is kept so that scrollIndex + visibleRows
     * does not pass the list end.
     */
    public int visibleRows; // 可见行数
    private boolean closeRequested;
    /**
     * Replaced by a fresh int[7] after every equipment change or exit in equipment state 1.
     */
    private int[] pendingValues;
    private int nextScreen; // 下个要使用的界面
    public boolean needsRedraw; // 是否需要再次清理画面
    /**
     * Item state 2 takes keys in target mode only while this is 2; setting it to 3 ends the target
     * chooser.
     */
    private int animPhase3;
    /**
     * Item state 2 takes keys in quantity mode only while this is 1; setting it to 2 ends the
     * quantity chooser.
     */
    private int pendingTimer;
    /**
     * Number of units in quantity mode, kept from 1 to the smaller of 99 and the entry's count in
     * element [1].
     */
    private int quantity; // 操作数量
    public int scrollIndex;
    private boolean quantityMode;
    /**
     * First visible entry of the member's item list in the list screen; the highlighted entry is
     * cursorSave + selectedRow.
     */
    private int cursorSave;
    private int pageSize;
    public boolean exitRequested;
    /**
     * Set to 6 when the item screen leaves through setScreen after the id 25 level check.
     */
    public static int activeMenu;

    // 装备界面的按键处理
    private void handleMainInput()
    {
        // Equipment screen: state 0 moves between the three slots and the members, and confirming
        // opens state 1 with the entries for that slot; state 1 picks an entry to equip or the
        // removal entry.
        if (menuState == 0)
        {
            // The slot cursor wraps around: stepping back from 0 gives 2, and stepping forward
            // from 2 gives 0.
            if (input.isPressed(16388))
            {
                resetIdle();
                actionPending = true;
                selectedRow--;
                if (selectedRow < 0)
                {
                    selectedRow = 2;
                }
            }
            else if (input.isPressed(131328))
            {
                resetIdle();
                actionPending = true;
                selectedRow++;
                if (selectedRow > 2)
                {
                    selectedRow = 0;
                }
            }
            else if (input.isPressed(0x10 | 0x8000))
            {
                resetIdle();
                actionPending = true;
                // At offset 0 the window slides back by one member, and past the first member it
                // wraps to the last window. With 5 members, scrollBase 0 and offset 0, scrollBase
                // becomes -1, so the offset becomes min(2, 4) = 2 and scrollBase becomes 5 - 3 =
                // 2, which selects member 4. With 2 members the result is offset 1 and scrollBase
                // 0.
                pendingAction--;
                if (pendingAction < 0)
                {
                    pendingAction = 0;
                    scrollBase--;
                    if (scrollBase < 0)
                    {
                        pendingAction = 2 < bagList.size() - 1 ? 2 : bagList.size() - 1;
                        scrollBase = bagList.size() - 3 >= 0 ? bagList.size() - 3 : 0;
                    }
                }
                // The member animation is reloaded for the newly highlighted member from a path
                // built from its id and formatId with width 2, and the slot cursor goes back to 0.
                animator = new SpriteAnim(new ResourceFile("/hero/" + formatId(((Actor)bagList.get(scrollBase + pendingAction)).id, 2) + ".j10"));
                selectedRow = 0;
            }
            else if (input.isPressed(0x40 | 0x10000))
            {
                resetIdle();
                actionPending = true;
                // The offset is capped at 2 or at the last member, the window slides forward, and
                // it wraps to the start after the last window. With 5 members, scrollBase 2 and
                // offset 2: the offset becomes 3, is capped back to 2, scrollBase becomes 3, which
                // is greater than 2, so both reset to 0.
                pendingAction++;
                if (pendingAction > 2 || pendingAction > bagList.size() - 1)
                {
                    pendingAction = 2 < bagList.size() - 1 ? 2 : bagList.size() - 1;
                    scrollBase++;
                    if (scrollBase > bagList.size() - 3)
                    {
                        pendingAction = 0;
                        scrollBase = 0;
                    }
                }
                animator = new SpriteAnim(new ResourceFile("/hero/" + formatId(((Actor)bagList.get(scrollBase + pendingAction)).id, 2) + ".j10"));
                selectedRow = 0;
            }
            else if (input.isPressed(0x1020 | 0x40000))
            {
                resetIdle();
                actionPending = true;
                // Confirming moves to state 1 with currentList rebuilt for this slot and member,
                // and both the list selection and the focus set to the first entry.
                menuState++;
                currentList = listItemsByCategory(selectedRow, (Walker)bagList.get(pendingAction + scrollBase));
                currentList.selected = 0;
                focusedButton = 0;
                // When the slot already holds something (bonuses value above 0), an entry with id
                // -100 is put first; the negative id marks it as the removal entry. Focus moves to
                // entry 1 when real entries follow, so the default is not the removal entry.
                if (((Walker)bagList.get(pendingAction + scrollBase)).bonuses[selectedRow] > 0)
                {
                    // 已装备时在列表首位插入卸下选项
                    currentList.insert(0, new int[]
                    {
                        -100,
                        1
                    });
                    if (currentList.size() > 1)
                    {
                        currentList.selected = 1;
                        focusedButton = 1;
                    }
                }
                scrollIndex = 0;
                // The panel image is loaded only once while the screen is open and is set to null
                // on exit, so the next visit loads it again.
                if (panelImage == null)
                {
                    panelImage = Util.loadImage("/UI/ui_4.png");
                }
                animTimer = 0;
            }
            else if (input.isPressed(8192))
            {
                resetIdle();
                // Exit clears the cursors, the window, the animation and the panel image, so the
                // screen starts fresh on the next visit.
                markCollected(menuState);
                selectedIndex = 0;
                nextState = 15;
                selectedRow = 0;
                listIndex = 0;
                scrollBase = 0;
                pendingAction = 0;
                animator = null;
                panelImage = null;
            }
        }
        else if (menuState == 1)
        {
            // Stepping back from row 0 scrolls the page up by one, and scrolling above the top
            // wraps to the last page with focus on its last row. With 7 entries and pageRows 4,
            // scrollIndex 0 and row 0 give scrollIndex 3 and row 3, which is entry 6. An empty
            // list returns with focus 0.
            if (input.isPressed(4) || input.isPressed(16384))
            {
                resetIdle();
                actionPending = true;
                focusedButton--;
                if (focusedButton < 0)
                {
                    scrollIndex--;
                    focusedButton = 0;
                    if (scrollIndex < 0)
                    {
                        scrollIndex = currentList.size() - pageRows;
                        if (scrollIndex < 0)
                        {
                            scrollIndex = 0;
                        }
                        focusedButton = pageRows - 1;
                        if (focusedButton >= currentList.size())
                        {
                            focusedButton = currentList.size() - 1;
                            if (focusedButton < 0)
                            {
                                focusedButton = 0;
                                return;
                            }
                        }
                    }
                }
            }
            else if (input.isPressed(256) || input.isPressed(131072))
            {
                resetIdle();
                actionPending = true;
                // When the row passes the page, the page scrolls by one; when the page would then
                // run past the end, the cursor wraps to the top. With 7 entries and pageRows 4,
                // scrollIndex 3 and row 3 give scrollIndex 4, and 4 + 4 > 7, so both become 0.
                focusedButton++;
                if (focusedButton >= currentList.size())
                {
                    focusedButton = 0;
                }
                else if (focusedButton >= pageRows)
                {
                    scrollIndex++;
                    focusedButton = pageRows - 1;
                    if (focusedButton >= currentList.size())
                    {
                        focusedButton = currentList.size() - 1;
                    }
                    if (scrollIndex + pageRows > currentList.size())
                    {
                        scrollIndex = 0;
                        focusedButton = 0;
                    }
                }
            }
            else if (input.isPressed(32) || input.isPressed(4096) || input.isPressed(262144))
            {
                resetIdle();
                actionPending = true;
                // With an empty list there is nothing to equip or remove, so the key does nothing
                // more.
                if (currentList.size() == 0)
                {
                    return;
                }
                // For the removal entry, the slot's current id is returned to stock through
                // addBonus with count 1, and assign with -selectedRow - 1 clears that slot on the
                // member. The screen then goes back to state 0.
                if (((int[])currentList.get(scrollIndex + focusedButton))[0] < 0)
                {
                    // 卸下当前装备
                    menuState--;
                    addBonus(((Walker)bagList.get(scrollBase + pendingAction)).bonuses[selectedRow], 1);
                    itemTable.assign(-selectedRow - 1, (Walker)bagList.get(scrollBase + pendingAction));
                    // If the page reaches the end of the list, scrollIndex is pulled back by
                    // visibleRows and floored at 0. The selection is clamped to the list, and the
                    // focus is derived again as selected - scrollIndex.
                    if (scrollIndex + visibleRows >= currentList.size() - 1)
                    {
                        scrollIndex = currentList.size() - visibleRows;
                        if (scrollIndex < 0)
                        {
                            scrollIndex = 0;
                        }
                    }
                    if (currentList.selected >= currentList.size())
                    {
                        currentList.selected = currentList.size() - 1;
                        if (currentList.selected < 0)
                        {
                            currentList.selected = 0;
                        }
                    }
                    focusedButton = currentList.selected - scrollIndex;
                    pendingValues = new int[7];
                    return;
                }
                else if (itemTable.costOf(((int[])currentList.get(scrollIndex + focusedButton))[0]) <= ((Walker)bagList.get(pendingAction + scrollBase)).level)
                {
                    // Equipping needs costOf(id) to be at most the member's level: for example,
                    // cost 5 with level 7 equips, and cost 5 with level 4 shows the message. The
                    // old item goes back to stock first, then assign and consumeBonus take one
                    // unit, and the list is rebuilt to match the new stock.
                    menuState--;
                    if (((Walker)bagList.get(scrollBase + pendingAction)).bonuses[selectedRow] > 0)
                    {
                        addBonus(((Walker)bagList.get(scrollBase + pendingAction)).bonuses[selectedRow], 1);
                    }
                    itemTable.assign(((int[])currentList.get(focusedButton + scrollIndex))[0], (Walker)bagList.get(scrollBase + pendingAction));
                    consumeBonus(((int[])currentList.get(focusedButton + scrollIndex))[0], 1);
                    currentList = listItemsByCategory(selectedRow, (Walker)bagList.get(pendingAction + scrollBase));
                    if (scrollIndex + visibleRows >= currentList.size() - 1)
                    {
                        scrollIndex = currentList.size() - visibleRows;
                        if (scrollIndex < 0)
                        {
                            scrollIndex = 0;
                        }
                    }
                    if (currentList.selected >= currentList.size())
                    {
                        currentList.selected = currentList.size() - 1;
                        if (currentList.selected < 0)
                        {
                            currentList.selected = 0;
                        }
                    }
                    focusedButton = currentList.selected - scrollIndex;
                }
                else
                {
                    // The fixed message is shown through messageBox, and menuState stays 1, so the
                    // player can pick again.
                    messageBox.show("\u7B49\u7EA7\u4E0D\u591F", 10, true);
                }
                pendingValues = new int[7];
                return;
            }
            else if (input.isPressed(8192))
            {
                // Exit from state 1 sets confirmed and nextScreen to 3 without changing menuState.
                resetIdle();
                actionPending = true;
                confirmed = true;
                pendingValues = null;
                nextScreen = 3;
                pendingValues = new int[7];
            }
        }
    }

    // 队员列表查看界面的按键处理
    private void handleListInput()
    {
        // List screen, state 0 only: two keys move through the viewed member's items one page of
        // pageSize at a time, two keys change the member, and after each move the description
        // bubble is rebuilt for the highlighted item.
        if (menuState == 0)
        {
            if (input.isPressed(16388))
            {
                resetIdle();
                // Stepping back from the top row scrolls the page, and scrolling above the first
                // entry wraps to the last page. With 6 items and pageSize 4, cursorSave 0 and row
                // 0 give cursorSave 2 and row 3, which is item 5. With only 3 items, cursorSave is
                // floored to 0 and the row becomes 2.
                selectedRow--;
                if (selectedRow < 0)
                {
                    selectedRow = 0;
                    cursorSave--;
                    if (cursorSave < 0)
                    {
                        cursorSave = ((Walker)bagList.get(listIndex)).items.size() - pageSize;
                        selectedRow = pageSize - 1;
                        if (cursorSave < 0)
                        {
                            cursorSave = 0;
                            selectedRow = ((Walker)bagList.get(listIndex)).items.size() - 1;
                        }
                    }
                }
                // The bubble is rebuilt only when the member has items. It is sized by the font
                // height, filled with the description from itemNames for element [0] of the
                // highlighted entry, passed through draw with boxHeight - 10, and then set to
                // invisible.
                if (((Walker)bagList.get(scrollBase + pendingAction)).items != null && ((Walker)bagList.get(scrollBase + pendingAction)).items.size() > 0)
                {
                    textBox = new Bubble(font.getHeight());
                    textBox.setText(itemNames.getDescription(((int[])((Walker)bagList.get(scrollBase + pendingAction)).items.get(cursorSave + selectedRow))[0]));
                    textBox.draw(font, 1, boxHeight - 10, 50);
                    textBox.setVisible(false);
                    return;
                }
            }
            else if (input.isPressed(131328))
            {
                resetIdle();
                // Moving forward past the page scrolls it by one, and moving past the last page
                // wraps to the top. With 6 items and pageSize 4, cursorSave 2 becomes 3, and 3 + 4
                // > 6 resets both to 0.
                selectedRow++;
                if (selectedRow >= pageSize)
                {
                    selectedRow = pageSize - 1;
                    cursorSave++;
                    if (cursorSave + pageSize > ((Walker)bagList.get(listIndex)).items.size())
                    {
                        cursorSave = 0;
                        selectedRow = 0;
                    }
                }
                // When the member has fewer items than the page, the row also wraps: with 2 items,
                // row 2 becomes 0.
                if (selectedRow > ((Walker)bagList.get(listIndex)).items.size() - 1)
                {
                    selectedRow = 0;
                }
                if (((Walker)bagList.get(scrollBase + pendingAction)).items != null && ((Walker)bagList.get(scrollBase + pendingAction)).items.size() > 0)
                {
                    textBox = new Bubble(font.getHeight());
                    textBox.setText(itemNames.getDescription(((int[])((Walker)bagList.get(scrollBase + pendingAction)).items.get(cursorSave + selectedRow))[0]));
                    textBox.draw(font, 1, boxHeight - 10, 50);
                    textBox.setVisible(false);
                    return;
                }
            }
            else if (input.isPressed(32784))
            {
                resetIdle();
                // Member changes use the same window wrapping as the equipment screen, and they
                // also reset the item cursor to the first entry.
                pendingAction--;
                if (pendingAction < 0)
                {
                    pendingAction = 0;
                    scrollBase--;
                    if (scrollBase < 0)
                    {
                        pendingAction = 2 < bagList.size() - 1 ? 2 : bagList.size() - 1;
                        scrollBase = bagList.size() - 3 >= 0 ? bagList.size() - 3 : 0;
                    }
                }
                listIndex = scrollBase + pendingAction;
                selectedRow = 0;
                cursorSave = 0;
                if (((Walker)bagList.get(scrollBase + pendingAction)).items != null && ((Walker)bagList.get(scrollBase + pendingAction)).items.size() > 0)
                {
                    textBox = new Bubble(font.getHeight());
                    textBox.setText(itemNames.getDescription(((int[])((Walker)bagList.get(scrollBase + pendingAction)).items.get(cursorSave + selectedRow))[0]));
                    textBox.draw(font, 1, boxHeight - 10, 50);
                    textBox.setVisible(false);
                    return;
                }
            }
            else if (input.isPressed(65600))
            {
                resetIdle();
                pendingAction++;
                if (pendingAction > 2 || pendingAction > bagList.size() - 1)
                {
                    pendingAction = 2 < bagList.size() - 1 ? 2 : bagList.size() - 1;
                    scrollBase++;
                    if (scrollBase > bagList.size() - 3)
                    {
                        pendingAction = 0;
                        scrollBase = 0;
                    }
                    // With fewer than three members the window always starts at member 0.
                    if (bagList.size() < 3)
                    {
                        scrollBase = 0;
                    }
                }
                listIndex = scrollBase + pendingAction;
                selectedRow = 0;
                cursorSave = 0;
                if (((Walker)bagList.get(scrollBase + pendingAction)).items != null && ((Walker)bagList.get(scrollBase + pendingAction)).items.size() > 0)
                {
                    textBox = new Bubble(font.getHeight());
                    textBox.setText(itemNames.getDescription(((int[])((Walker)bagList.get(scrollBase + pendingAction)).items.get(cursorSave + selectedRow))[0]));
                    textBox.draw(font, 1, boxHeight - 10, 50);
                    textBox.setVisible(false);
                    return;
                }
            }
            else if (input.isPressed(8192))
            {
                resetIdle();
                // Exit clears the row and the window, but cursorSave and listIndex keep their
                // values.
                markCollected(menuState);
                nextState = 15;
                selectedRow = 0;
                scrollBase = 0;
                pendingAction = 0;
            }
        }
    }

    // 物品界面的按键处理
    private void handleSelectInput()
    {
        // Item screen: state 0 browses three tabs and their list; state 1 chooses between buttons
        // 0 and 1; state 2 chooses a target member or a quantity; state 3 waits for a confirm or
        // exit key and then goes back to state 2.
        if (menuState == 0)
        {
            if (input.isPressed(4) || input.isPressed(16384))
            {
                resetIdle();
                actionPending = true;
                // All list movement is skipped when the tab is empty, because every step reads
                // currentList.selected.
                if (currentList.size() > 0)
                {
                    // Stepping back from the first entry wraps to the last one and scrolls it to
                    // the bottom row. With 10 entries and visibleRows 4, this gives selected 9,
                    // scrollIndex 6 and selectedRow 3.
                    currentList.selected--;
                    if (currentList.selected < 0)
                    {
                        currentList.selected = currentList.size() - 1;
                        scrollIndex = currentList.selected - visibleRows + 1;
                    }
                    if (scrollIndex < 0)
                    {
                        scrollIndex = 0;
                    }
                    if (currentList.selected < scrollIndex)
                    {
                        scrollIndex = currentList.selected;
                    }
                    selectedRow = currentList.selected - scrollIndex;
                }
            }
            else if (input.isPressed(256) || input.isPressed(131072))
            {
                resetIdle();
                actionPending = true;
                if (currentList.size() > 0)
                {
                    // Stepping forward past the bottom row scrolls so that the selection becomes
                    // the new bottom row. With visibleRows 4, selected 4 and scrollIndex 0 give
                    // scrollIndex 1 and selectedRow 3. Passing the end wraps to the top.
                    currentList.selected++;
                    if (currentList.selected > currentList.size() - 1)
                    {
                        currentList.selected = 0;
                        scrollIndex = 0;
                    }
                    if (currentList.selected > scrollIndex + visibleRows - 1)
                    {
                        scrollIndex = currentList.selected - visibleRows + 1;
                    }
                    selectedRow = currentList.selected - scrollIndex;
                }
            }
            else if (input.isPressed(16) || input.isPressed(32768))
            {
                resetIdle();
                actionPending = true;
                // Tabs cycle through 0 to 2. The cursors are reset before selectTab is called with
                // the new tab, and needsRedraw forces the screen to be cleared again.
                pendingAction--;
                if (pendingAction < 0)
                {
                    pendingAction = 2;
                }
                selectedRow = 0;
                currentList.selected = 0;
                scrollIndex = 0;
                needsRedraw = true;
                selectTab(pendingAction);
            }
            else if (input.isPressed(64) || input.isPressed(65536))
            {
                resetIdle();
                actionPending = true;
                pendingAction++;
                if (pendingAction > 2)
                {
                    pendingAction = 0;
                }
                selectedRow = 0;
                currentList.selected = 0;
                scrollIndex = 0;
                needsRedraw = true;
                selectTab(pendingAction);
            }
            else if (input.isPressed(32) || input.isPressed(4096) || input.isPressed(262144))
            {
                resetIdle();
                actionPending = true;
                // On an empty tab the input is cleared and the screen stays in state 0; otherwise
                // button 0 gets focus and state 1 opens.
                markDestroyed(menuState);
                if (currentList.size() == 0)
                {
                    input.clear();
                    return;
                }
                focusedButton = 0;
                needsRedraw = true;
                menuState++;
            }
            else if (input.isPressed(8192))
            {
                resetIdle();
                actionPending = true;
                // Exit resets the tab selection, the cursors and the scroll, and releases the
                // panel image.
                markCollected(menuState);
                nextState = 15;
                selectedRow = 0;
                allTabs.selected = 0;
                pendingAction = 0;
                scrollIndex = 0;
                panelImage = null;
            }
        }
        else if (menuState == 1)
        {
            // Only two buttons exist here, so focusedButton wraps between 0 and 1 in both
            // directions.
            if (input.isPressed(4) || input.isPressed(16384))
            {
                resetIdle();
                focusedButton--;
                if (focusedButton < 0)
                {
                    focusedButton = 1;
                }
            }
            else if (input.isPressed(256) || input.isPressed(131072))
            {
                focusedButton++;
                if (focusedButton > 1)
                {
                    focusedButton = 0;
                }
                resetIdle();
            }
            else if (input.isPressed(8192))
            {
                // Exit goes back to state 0 with button 0 focused and forces both redraw flags.
                markCollected(menuState);
                resetIdle();
                needsRedraw = true;
                redrawNeeded = true;
                menuState--;
                focusedButton = 0;
            }
            else if (input.isPressed(4096) || input.isPressed(32) || input.isPressed(262144))
            {
                // Confirming moves to state 2 and builds candidateList, unless the branches below
                // send the screen back to state 1 or lower.
                markDestroyed(menuState);
                needsRedraw = true;
                redrawNeeded = true;
                if (currentList.size() == 0)
                {
                    input.clear();
                    return;
                }
                menuState++;
                cursorIndex = 0;
                // On tab 0 every member is a candidate. For button 0 with ids 15 to 24,
                // candidateList is cleared and the state goes back to 1.
                if (pendingAction == 0)
                {
                    candidateList = bagList;
                    if (focusedButton == 0)
                    {
                        if (((int[])currentList.get(currentList.selected))[0] >= 15 && ((int[])currentList.get(currentList.selected))[0] <= 24)
                        {
                            candidateList = null;
                            menuState--;
                        }
                        // For id 25, if any member is at level 20 and isLocked(6) is false, the
                        // screen leaves through setScreen(nextState) with activeMenu 6; otherwise
                        // the effects of 25 are applied to every member and one unit is consumed.
                        if (((int[])currentList.get(currentList.selected))[0] == 25)
                        {
                            int levelTwentyFound = 0;
                            for (int i = 0; i < bagList.size(); i++)
                            {
                                if (((Walker)bagList.get(i)).level == 20)
                                {
                                    levelTwentyFound = 1;
                                }
                            }
                            if (levelTwentyFound != 0 && !isLocked(6))
                            {
                                activeMenu = 6;
                                exitRequested = true;
                                menuState--;
                                setScreen(nextState);
                            }
                            else
                            {
                                // 对全队使用
                                ScriptTable table = nameTable;
                                ObjectList list = bagList;
                                int itemId = 25;
                                ScriptTable tableRef = table;
                                for (int n = 0; n < list.size(); n++)
                                {
                                    tableRef.applyEffects(25, (Walker)list.get(n));
                                }
                                menuState--;
                                consumeBonus(itemId, 1);
                                // If consuming the unit removed the entry, selected now points
                                // past the end, so both the scroll and the selection step back by
                                // one.
                                if (currentList.size() <= currentList.selected)
                                {
                                    scrollIndex = currentList.size() - visibleRows;
                                    if (scrollIndex < 0)
                                    {
                                        scrollIndex = 0;
                                    }
                                    currentList.selected = currentList.selected == 0 ? 0 : currentList.selected - 1;
                                }
                                // The second decrement returns the screen to state 0 when the
                                // selected entry is no longer 25 or the tab is empty; while units
                                // of 25 remain, it stays in state 1.
                                if (currentList != null && currentList.size() > 0 && ((int[])currentList.get(currentList.selected))[0] != 25)
                                {
                                    scrollIndex = currentList.size() - visibleRows;
                                    if (scrollIndex < 0)
                                    {
                                        scrollIndex = 0;
                                    }
                                    menuState--;
                                }
                                if (currentList != null && currentList.size() == 0)
                                {
                                    menuState--;
                                }
                            }
                        }
                    }
                    else if (focusedButton == 0 && nameTable.getSecondValue(((int[])currentList.get(currentList.selected))[0]) < 0)
                    {
                        candidateList = null;
                        menuState--;
                    }
                }
                else
                {
                    // On the other tabs, only members for which itemTable.canUse accepts the
                    // selected id become candidates, so the list can be empty.
                    candidateList = new ObjectList();
                    for (int i = 0; i < bagList.size(); i++)
                    {
                        if (itemTable.canUse(((int[])currentList.get(currentList.selected))[0], (Walker)bagList.get(i)))
                        {
                            candidateList.add((Walker)bagList.get(i));
                        }
                    }
                    // Button 1 with a negative bonusOf value clears the candidates and goes back
                    // to state 1.
                    if (focusedButton != 0 && focusedButton == 1 && itemTable.bonusOf(((int[])currentList.get(currentList.selected))[0]) < 0)
                    {
                        candidateList = null;
                        menuState--;
                    }
                }
            }
            else if (input.isPressed(256) || input.isPressed(131072))
            {
            }
        }
        else if (menuState == 2)
        {
            // State 2 ignores and clears keys until its chooser is ready: in target mode
            // animPhase3 must be 2, and in quantity mode pendingTimer must be 1.
            if (animPhase3 != 2 && !quantityMode || quantityMode && pendingTimer != 1)
            {
                input.clear();
                return;
            }
            if (input.isPressed(4) || input.isPressed(16384))
            {
                resetIdle();
                if (quantityMode)
                {
                    // In quantity mode this key adds 10, wrapping to 1 when the sum passes the
                    // count or 99; at exactly the count it drops to the ones digit. With a count
                    // of 35: 7 becomes 17, then 27, then 37 is too high so it becomes 1, and 35
                    // becomes 5.
                    if (quantity == ((int[])currentList.get(currentList.selected))[1])
                    {
                        quantity %= 10;
                    }
                    else
                    {
                        quantity += 10;
                        if (quantity > ((int[])currentList.get(currentList.selected))[1] || quantity > 99)
                        {
                            quantity = 1;
                        }
                    }
                    // A result of 0 becomes 1. For example, with a count of 30, 30 drops to 0 and
                    // then becomes 1.
                    if (quantity == 0)
                    {
                        quantity = 1;
                    }
                }
                else
                {
                    // In target mode the member cursor wraps over candidateList.
                    cursorIndex--;
                    if (cursorIndex < 0)
                    {
                        cursorIndex = candidateList.size() - 1;
                    }
                }
            }
            else if (input.isPressed(256) || input.isPressed(131072))
            {
                resetIdle();
                if (quantityMode)
                {
                    // Below 10, the quantity jumps to the full count capped at 99; otherwise it
                    // drops by 10. With a count of 35, 7 becomes 35 and 35 becomes 25; with a
                    // count of 120, 7 becomes 99.
                    if (quantity < 10)
                    {
                        quantity = ((int[])currentList.get(currentList.selected))[1];
                        if (quantity > 99)
                        {
                            quantity = 99;
                        }
                    }
                    else
                    {
                        quantity -= 10;
                    }
                    if (quantity == 0)
                    {
                        quantity = 1;
                    }
                }
                else
                {
                    cursorIndex++;
                    if (cursorIndex >= candidateList.size())
                    {
                        cursorIndex = 0;
                    }
                }
            }
            else if (input.isPressed(16) || input.isPressed(32768))
            {
                resetIdle();
                if (quantityMode)
                {
                    // Minus one wraps from 1 to the smaller of 99 and the count. This key and the
                    // next do nothing in target mode.
                    quantity--;
                    if (quantity <= 0)
                    {
                        quantity = 99;
                        if (quantity > ((int[])currentList.get(currentList.selected))[1])
                        {
                            quantity = ((int[])currentList.get(currentList.selected))[1];
                        }
                    }
                }
            }
            else if (input.isPressed(64) || input.isPressed(65536))
            {
                resetIdle();
                if (quantityMode)
                {
                    // Plus one wraps to 1 after passing the smaller of 99 and the count.
                    quantity++;
                    if (quantity > 99 || quantity > ((int[])currentList.get(currentList.selected))[1])
                    {
                        quantity = 1;
                    }
                }
            }
            else if (input.isPressed(8192))
            {
                // Exit ends whichever chooser is active through its own flag and leaves menuState
                // unchanged.
                markCollected(menuState);
                resetIdle();
                cursorIndex = 0;
                if (!quantityMode)
                {
                    animPhase3 = 3;
                }
                else
                {
                    pendingTimer = 2;
                }
                needsRedraw = true;
            }
            else if (input.isPressed(4096) || input.isPressed(32) || input.isPressed(262144))
            {
                // Confirming also ends the active chooser, then acts according to which button was
                // chosen in state 1.
                resetIdle();
                if (quantityMode)
                {
                    pendingTimer = 2;
                }
                else
                {
                    animPhase3 = 3;
                }
                closeRequested = true;
                markDestroyed(menuState);
                // Button 1 acts only when the entry's value is positive (getSecondValue on tab 0,
                // bonusOf otherwise). It adds quantity * value / 10 with integer division through
                // addBonus(-1, ...), then consumes quantity units. For example, quantity 3 and
                // value 25 add 75 / 10 = 7.
                if (focusedButton == 1)
                {
                    if (pendingAction != 0 && itemTable.bonusOf(((int[])currentList.get(currentList.selected))[0]) > 0
                            || pendingAction == 0 && nameTable.getSecondValue(((int[])currentList.get(currentList.selected))[0]) > 0)
                    {
                        if (pendingAction == 0)
                        {
                            addBonus(-1, quantity * nameTable.getSecondValue(((int[])currentList.get(currentList.selected))[0]) / 10);
                            consumeBonus(((int[])currentList.get(currentList.selected))[0], quantity);
                        }
                        else
                        {
                            addBonus(-1, quantity * itemTable.bonusOf(((int[])currentList.get(currentList.selected))[0]) / 10);
                            consumeBonus(((int[])currentList.get(currentList.selected))[0], quantity);
                        }
                        // After the trade the tab is rebuilt, the screen returns to state 0, the
                        // scroll is clamped, and the input is cleared before returning.
                        selectTab(pendingAction);
                        pendingTimer = 0;
                        menuState = 0;
                        clampScroll();
                        if (scrollIndex + visibleRows > currentList.size())
                        {
                            scrollIndex = currentList.size() - visibleRows;
                            if (scrollIndex < 0)
                            {
                                scrollIndex = 0;
                            }
                        }
                        input.clear();
                        return;
                    }
                }
                else
                {
                    // With no candidates the target chooser just ends, without using the item.
                    if (candidateList.size() <= 0)
                    {
                        cursorIndex = 0;
                        animPhase3 = 3;
                        return;
                    }
                    if (pendingAction == 0)
                    {
                        // Id 26 is used only if the target holds an entry whose [1] is below 10
                        // and whose id is below 24 and is not 7, 10 or 12. Otherwise nothing is
                        // applied or consumed. All other ids on tab 0 always apply.
                        int nothingToRaise = 1;
                        if (((int[])currentList.get(currentList.selected))[0] == 26)
                        {
                            for (int i = 0; i < ((Walker)candidateList.get(cursorIndex)).items.size(); i++)
                            {
                                if (((int[])((Walker)candidateList.get(cursorIndex)).items.get(i))[1] < 10)
                                {
                                    if (((int[])((Walker)candidateList.get(cursorIndex)).items.get(i))[0] != 7 && ((int[])((Walker)candidateList.get(cursorIndex)).items.get(i))[0] != 10 && ((int[])((Walker)candidateList.get(cursorIndex)).items.get(i))[0] != 12 && ((int[])((Walker)candidateList.get(cursorIndex)).items.get(i))[0] < 24)
                                    {
                                        nothingToRaise = 0;
                                    }
                                }
                            }
                        }
                        if (((int[])currentList.get(currentList.selected))[0] == 26 && nothingToRaise == 0 || ((int[])currentList.get(currentList.selected))[0] != 26)
                        {
                            // The effects go to the chosen member and one unit is consumed. If the
                            // whole list now fits on one page, the selection returns to the top.
                            nameTable.applyEffects(((int[])currentList.get(currentList.selected))[0], (Walker)candidateList.get(cursorIndex));
                            consumeBonus(((int[])currentList.get(currentList.selected))[0], 1);
                            selectTab(pendingAction);
                            if (scrollIndex + visibleRows > currentList.size())
                            {
                                scrollIndex = currentList.size() - visibleRows;
                                if (scrollIndex < 0)
                                {
                                    currentList.selected = 0;
                                    scrollIndex = 0;
                                }
                            }
                        }
                    }
                    else if (itemTable.costOf(((int[])currentList.get(currentList.selected))[0]) <= ((Walker)candidateList.get(cursorIndex)).level)
                    {
                        // On the other tabs the member's level must be at least costOf(id). The
                        // current skill id for that item's skill is read before assign replaces
                        // it, and afterwards, if it lies from 100 to 200, one unit of it goes back
                        // to stock; for example, 130 is returned and 0 is not.
                        int oldSkill = ((Walker)candidateList.get(cursorIndex)).getSkillId(itemTable.skillOf(((int[])currentList.get(currentList.selected))[0]));
                        itemTable.assign(((int[])currentList.get(currentList.selected))[0], (Walker)candidateList.get(cursorIndex));
                        consumeBonus(((int[])currentList.get(currentList.selected))[0], 1);
                        if (oldSkill >= 100 && oldSkill <= 200)
                        {
                            addBonus(oldSkill, 1);
                        }
                        selectTab(pendingAction);
                    }
                    else
                    {
                        // On a failed level check the message is shown and the screen moves to
                        // state 3 until a confirm or exit key is pressed.
                        messageBox.show("\u7B49\u7EA7\u4E0D\u591F", 10, true);
                        menuState++;
                    }
                }
                clampScroll();
            }
        }
        else if (menuState == 3)
        {
            // Any of these keys closes the message wait and goes back to state 2.
            if (input.isPressed(4096) || input.isPressed(32) || input.isPressed(262144) || input.isPressed(8192))
            {
                resetIdle();
                actionPending = true;
                menuState--;
            }
        }
        // Clearing the key state at the end means one press is handled in only one pass.
        input.clear();
    }

}
