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
        press(SOFT_LEFT);
        waitFor("title", () -> Game.nextState == 2, 5000);
        sleep(3000);
        press(FIRE);
        sleep(1500);
        press(FIRE);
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
}
