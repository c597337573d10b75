/*
 * Jobs J31-J39: the party menu, status, skills, bag, system menu and a paid feature's dialog,
 * played by keys from a new game on the first map.
 */
package dream;

import static dream.GameRun.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.CommandList;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static Game g;

    @BeforeClass
    public static void newGameOnMap() {
        g = toMap();
    }

    /** Starts a new game and presses on through the opening scene until the map takes keys. */
    public static Game toMap() {
        Game game = start();
        newGame(game);
        waitFor("the map taking keys", () -> {
            if (Game.nextState != 10 || (Boolean) get(game, "scriptRunning") || (Boolean) get(game, "inputLocked")) {
                press(FIRE);
                return false;
            }
            frames(36);
            return Game.nextState == 10 && !(Boolean) get(game, "inputLocked");
        }, 120000);
        frames(12);
        return game;
    }

    /** What the menus' keys change: the screen, the menu's step, its cursors, its list and its dialog. */
    static Object menu() {
        CommandList list = (CommandList) get(g, "currentList");
        return java.util.Arrays.asList(Game.nextState, get(g, "menuState"), get(g, "selectedIndex"), get(g, "listIndex"),
                get(g, "selectedRow"), get(g, "focusedButton"), get(g, "cursorIndex"), get(g, "tabIndex"),
                get(g, "buyDialogPhase"), get(g, "quantity"), list, list == null ? null : list.selected,
                get(g, "exitRequested"), get(g, "musicOn"), get(g, "helpScroll"), Game.activeMenu);
    }

    /** Presses the key until the menu has taken it. */
    static void key(int k) {
        pressFor(k, "the menu", MenuTest::menu);
    }

    @Test
    public void j31PartyMenuOpensAndCloses() {
        onMap();
        key(SOFT_RIGHT);
        assertEquals(15, Game.nextState);
        key(DOWN);
        assertEquals(1, get(g, "selectedIndex"));
        key(SOFT_RIGHT);
        assertEquals(10, Game.nextState);
    }

    @Test
    public void j32StatusSwitchesMembers() {
        onMap();
        key(SOFT_RIGHT);
        key(FIRE);
        assertEquals(17, Game.nextState);
        assertEquals(0, get(g, "listIndex"));
        key(RIGHT);
        assertEquals(1, get(g, "listIndex"));
        key(LEFT);
        key(SOFT_RIGHT);
        assertEquals(15, Game.nextState);
    }

    @Test
    public void j33EquipWithPreviewRefusedBelowLevelAndUnequip() {
        unnamed.BattleContext m = (unnamed.BattleContext) Game.bagList.get(0);
        Game.addBonus(110, 1);
        Game.addBonus(111, 1);
        int maxHp = m.maxHp;
        waitFor("the party menu", () -> Game.nextState == 15, 5000);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        key(DOWN);
        frames(3); // the preview is drawn with the list
        assertArrayEquals(new int[] {40, 0, 0, 8, 0}, (int[]) get(g, "pendingValues"));
        press(FIRE); // refused: nothing in the menu changes
        assertEquals(-2, m.equipmentIds[1]);
        key(UP);
        key(FIRE);
        assertEquals(110, m.equipmentIds[1]);
        assertEquals(maxHp + 20, m.maxHp);
        key(FIRE);
        key(UP);
        key(FIRE);
        assertEquals(-2, m.equipmentIds[1]);
        assertEquals(maxHp, m.maxHp);
        key(SOFT_RIGHT);
        assertEquals(15, Game.nextState);
    }

    @Test
    public void j34SkillsView() {
        waitFor("the party menu", () -> Game.nextState == 15, 5000);
        key(DOWN);
        key(FIRE);
        assertEquals(18, Game.nextState);
        key(SOFT_RIGHT);
        assertEquals(15, Game.nextState);
    }

    @Test
    public void j35BagOpensOnConsumables() {
        waitFor("the party menu", () -> Game.nextState == 15, 5000);
        key(DOWN);
        key(FIRE);
        assertEquals(19, Game.nextState);
        assertSame(get(null, "allTabs"), get(g, "currentList"));
        key(RIGHT);
        assertSame(CommandList.class, get(g, "currentList").getClass());
        key(SOFT_RIGHT);
        assertEquals(15, Game.nextState);
        key(SOFT_RIGHT);
        assertEquals(10, Game.nextState);
    }

    /** The coin balance as the game reads it. */
    static int coins() {
        try {
            java.lang.reflect.Method m = Game.class.getDeclaredMethod("coinBalance");
            m.setAccessible(true);
            return (Integer) m.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e.toString());
        }
    }

    @Test
    public void j35BagPopupSellsUsesAndEquips() {
        unnamed.BattleContext m = (unnamed.BattleContext) Game.bagList.get(1);
        Game.addBonus(1, 1);
        Game.addBonus(2, 3);
        m.hp = 10;
        int coins = coins();
        onMap();
        key(SOFT_RIGHT);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor("a second without keys", g::idleExpired, 2000); // the popup of the selected entry follows
        frames(3);
        assertTrue(g.idleExpired());
        assertEquals(2, get(g, "skillPopupStep"));
        key(DOWN);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        assertEquals("2 sold at 80 coins a tenth each", coins + 16, coins());
        key(UP);
        key(FIRE);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        waitFor("the potion", () -> m.hp != 10, 3000);
        assertEquals(60, m.hp);
        key(RIGHT);
        key(RIGHT);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        waitFor("the equipping", () -> ((unnamed.BattleContext) Game.bagList.get(0)).equipmentIds[1] != -2, 3000);
        assertEquals(110, ((unnamed.BattleContext) Game.bagList.get(0)).equipmentIds[1]);
        pressUntil(SOFT_RIGHT, "the map", () -> Game.nextState == 10);
        assertEquals(10, Game.nextState);
    }

    @Test
    public void j35ScriptEquipsAMemberOffTheMap() {
        unnamed.BattleContext m = (unnamed.BattleContext) Game.bagList.get(1);
        assertEquals(-1, Game.indexOfItem(g.actorList, m.id)); // in the party, not on the map
        Game.addBonus(110, 1);
        g.useCard(m.id, 110); // a script's equipItem
        assertEquals(110, m.equipmentIds[1]);
    }

    @Test
    public void j38SystemMenuTogglesMusic() {
        onMap();
        key(SOFT_LEFT);
        assertEquals(16, Game.nextState);
        boolean music = (Boolean) get(g, "musicOn");
        for (int i = 0; i < 9 && (Integer) get(g, "selectedIndex") != GameConfig.itemTypes.length - 2; i++) {
            key(DOWN);
        }
        int shown = pixels(0xFFC56B, 100, 98, 60, 11); // the music row's 已开启 or 已关闭
        key(FIRE);
        assertEquals(!music, get(g, "musicOn"));
        waitFor("the row's new state", () -> pixels(0xFFC56B, 100, 98, 60, 11) != shown, 2000);
        key(DOWN);
        key(DOWN);
    }

    @Test
    public void j39PaidDialogAnswersUnpaid() {
        assertEquals(2, GameConfig.itemTypes[(Integer) get(g, "selectedIndex")]);
        key(FIRE);
        assertTrue((Boolean) get(g, "exitRequested"));
        assertEquals(2, get(null, "activeMenu"));
        // the buttons under the offer, drawn after the offer's text clipped to itself
        waitFor("the dialog's buttons", () -> pixels(0, 0, 186, 176, 34) < 176 * 34, 2000);
        for (int i = 0; i < 5 && (Integer) get(g, "helpScroll") != (Integer) get(g, "helpTotal"); i++) {
            key(DOWN);
        }
        pressFor(SOFT_LEFT, "the offer's text", () -> new String(((unnamed.TextBox) get(g, "textBox")).getChars()));
        waitFor("the failure text", () -> (Integer) get(g, "timeoutCounter") < 0, 5000);
        assertFalse(Game.isLocked(2));
        assertFalse((Boolean) get(g, "isBusy"));
        key(SOFT_RIGHT);
        assertFalse((Boolean) get(g, "exitRequested"));
        assertEquals(16, Game.nextState);
    }

    @Test
    public void j40LevelTwentyCapsAndTheUnlockIsOffered() {
        waitFor("the system menu", () -> Game.nextState == 16 && !(Boolean) get(g, "exitRequested"), 5000);
        key(SOFT_RIGHT);
        waitFor("the map", () -> Game.nextState == 10 && !Game.inputLocked, 5000);
        unnamed.BattleContext m = (unnamed.BattleContext) Game.bagList.get(0);
        while (m.level < 20) {
            m.gainExp(m.expNeeded());
        }
        m.gainExp(m.expNeeded());
        assertEquals(20, m.level);
        assertEquals(0, m.exp);
        Game.addBonus(25, 1);
        key(SOFT_RIGHT);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        CommandList bag = (CommandList) get(g, "currentList");
        while (((int[]) bag.get(bag.selected))[0] != 25) {
            key(DOWN);
        }
        key(FIRE);
        key(FIRE);
        assertEquals(6, get(null, "activeMenu"));
        assertTrue((Boolean) get(g, "exitRequested"));
        waitFor("the dialog taking keys", () -> (Integer) get(g, "buttonState") == 2, 5000);
        key(SOFT_RIGHT);
        waitFor("the dialog closing", () -> !(Boolean) get(g, "exitRequested"), 5000);
        assertFalse(Game.isLocked(6));
        assertEquals(19, Game.nextState);
        pressUntil(SOFT_RIGHT, "the map", () -> Game.nextState == 10);
        unnamed.Actor monster = (unnamed.Actor) g.actors.get(0);
        g.player.setPosition(monster.posX, monster.posY);
        toScreen(11, 20000);
        BattleTest.game = g;
        BattleTest.command(LEFT, 0);
        for (int i = 0; i < BattleTest.enemies().size(); i++) {
            ((unnamed.Actor) BattleTest.enemies().get(i)).battler.hp = 1;
        }
        for (int i = 0; i < 600 && Game.nextState != 10; i++) {
            press(FIRE);
        }
        waitFor("the offer on the map, on its own", () -> Game.nextState == 10 && (Boolean) get(g, "exitRequested")
                && (Integer) get(null, "activeMenu") == 6, 5000);
        waitFor("the offer taking keys", () -> (Integer) get(g, "buttonState") == 2, 5000);
        key(SOFT_RIGHT);
        waitFor("the offer closing", () -> !(Boolean) get(g, "exitRequested"), 5000);
    }

    @Test
    public void j41ChapterGateCancelledReturnsToTitle() {
        onMap();
        Game.dataManager.onKeyAction(8); // a script's openChargeWindow 8
        waitFor("the dialog taking keys", () -> (Integer) get(g, "buttonState") == 2, 5000);
        assertEquals(8, get(null, "activeMenu"));
        key(SOFT_RIGHT);
        toScreen(2, 5000);
        assertFalse(Game.isLocked(8));
    }
}
