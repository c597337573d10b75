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
        toScreen(35, 20000);
        pressUntil(SOFT_LEFT, "the title", () -> Game.nextState == 2);
        waitFor("the title prompt", () -> (Integer) get(game, "scrollX") >= 1, 5000);
        pressUntil(FIRE, "the option bar", () -> (Integer) get(game, "titlePhase") == 1);
        pressUntil(FIRE, "the new game", () -> Game.nextState != 2);
        waitFor("the map taking keys", () -> {
            if (Game.nextState != 10 || (Boolean) get(game, "scriptRunning") || (Boolean) get(game, "inputLocked")) {
                press(FIRE);
                return false;
            }
            sleep(3000);
            return Game.nextState == 10 && !(Boolean) get(game, "inputLocked");
        }, 120000);
        sleep(1000);
        return game;
    }

    static void key(int k) {
        press(k);
        sleep(300);
    }

    @Test
    public void j31PartyMenuOpensAndCloses() {
        key(SOFT_RIGHT);
        assertEquals(15, Game.nextState);
        key(DOWN);
        assertEquals(1, get(g, "selectedIndex"));
        key(SOFT_RIGHT);
        assertEquals(10, Game.nextState);
    }

    @Test
    public void j32StatusSwitchesMembers() {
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
        key(FIRE);
        key(DOWN);
        key(FIRE);
        key(DOWN);
        sleep(1000);
        assertArrayEquals(new int[] {40, 0, 0, 8, 0}, (int[]) get(g, "pendingValues"));
        key(FIRE);
        sleep(1200);
        assertEquals(-2, m.skillIds[1]);
        key(UP);
        key(FIRE);
        assertEquals(110, m.skillIds[1]);
        assertEquals(maxHp + 20, m.maxHp);
        key(FIRE);
        key(UP);
        key(FIRE);
        assertEquals(-2, m.skillIds[1]);
        assertEquals(maxHp, m.maxHp);
        key(SOFT_RIGHT);
        assertEquals(15, Game.nextState);
    }

    @Test
    public void j34SkillsView() {
        key(DOWN);
        key(FIRE);
        assertEquals(18, Game.nextState);
        key(SOFT_RIGHT);
        assertEquals(15, Game.nextState);
    }

    @Test
    public void j35BagOpensOnConsumables() {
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
        key(SOFT_RIGHT);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        sleep(1500);
        assertTrue(g.idleExpired());
        assertEquals(2, get(g, "animTimer"));
        key(DOWN);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        sleep(1000);
        key(RIGHT);
        key(FIRE);
        sleep(1000);
        assertEquals("2 sold at 80 coins a tenth each", coins + 16, coins());
        key(UP);
        key(FIRE);
        key(FIRE);
        sleep(1000);
        key(DOWN);
        key(FIRE);
        sleep(1000);
        assertEquals(60, m.hp);
        key(RIGHT);
        key(RIGHT);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        sleep(1000);
        key(FIRE);
        sleep(1000);
        assertEquals(110, ((unnamed.BattleContext) Game.bagList.get(0)).skillIds[1]);
        for (int i = 0; i < 5 && Game.nextState != 10; i++) {
            key(SOFT_RIGHT);
        }
        assertEquals(10, Game.nextState);
    }

    @Test
    public void j38SystemMenuTogglesMusic() {
        key(SOFT_LEFT);
        assertEquals(16, Game.nextState);
        boolean music = (Boolean) get(g, "musicOn");
        for (int i = 0; i < 9 && (Integer) get(g, "selectedIndex") != GameConfig.itemTypes.length - 2; i++) {
            key(DOWN);
        }
        key(FIRE);
        assertEquals(!music, get(g, "musicOn"));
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
        key(SOFT_LEFT);
        waitFor("the failure text", () -> (Integer) get(g, "timeoutCounter") < 0, 5000);
        assertFalse(Game.isLocked(2));
        assertFalse((Boolean) get(g, "isBusy"));
        key(SOFT_RIGHT);
        assertFalse((Boolean) get(g, "exitRequested"));
        assertEquals(16, Game.nextState);
    }

    @Test
    public void j40LevelTwentyCapsAndTheUnlockIsOffered() {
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
        sleep(1000);
        key(SOFT_RIGHT);
        waitFor("the dialog closing", () -> !(Boolean) get(g, "exitRequested"), 5000);
        assertFalse(Game.isLocked(6));
        assertEquals(19, Game.nextState);
    }

    @Test
    public void j41ChapterGateCancelledReturnsToTitle() {
        for (int i = 0; i < 5 && Game.nextState != 10; i++) {
            key(SOFT_RIGHT);
        }
        Game.dataManager.onKeyAction(8); // a script's openChargeWindow 8
        sleep(1000);
        assertEquals(8, get(null, "activeMenu"));
        key(SOFT_RIGHT);
        toScreen(2, 5000);
        assertFalse(Game.isLocked(8));
    }
}
