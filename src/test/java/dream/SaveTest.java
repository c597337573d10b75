/*
 * Rules under the menus: nothing is paid on a fresh charge store, and a slot written by the save
 * window is found again by the game's own slot reader with its party, and comes back whole through
 * the title's Continue (J37's round trip: party, level, coins, bag, position); a save that the store
 * refuses is not shown as made.
 */
package dream;

import static dream.GameRun.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static Game g;

    @Test
    public void freshStoreNothingPaidAndSlotReadsBack() throws Exception {
        g = MenuTest.toMap();
        for (int i = 0; i < 11; i++) {
            assertFalse("feature " + i, Game.isLocked(i));
        }
        g.selectOnly(-1); // what talking to an NPC leaves behind
        saveFirstSlot(g);
        int[][] counts = (int[][]) get(null, "slotPartyIds");
        counts[0] = new int[5];
        ((boolean[]) get(null, "recordPresent"))[0] = false;
        java.lang.reflect.Field f = Game.class.getDeclaredField("scanningSlots");
        f.setAccessible(true);
        f.set(null, true);
        Method load = Game.class.getDeclaredMethod("loadRecord", int.class);
        load.setAccessible(true);
        load.invoke(g, 0);
        assertTrue(((boolean[]) get(null, "recordPresent"))[0]);
        assertEquals(1001, counts[0][0]);
        assertEquals(Game.bagList.size() > 1 ? 1002 : 0, counts[0][1]);
    }

    @Test
    public void j37SavedGameComesBackWhole() {
        int coins = MenuTest.coins(), x = g.player.posX, level = ((unnamed.BattleContext) Game.bagList.get(0)).level;
        Game.addBonus(-1, 1000);
        Game.addBonus(3, 1);
        StartTest.g = g;
        StartTest.exitToTitle();
        StartTest.choose(1);
        waitFor("the slot list", () -> (Boolean) get(g, "dialogActive"), 3000);
        pressUntil(FIRE, "the saved game", () -> Game.nextState != 2);
        toScreen(10, 20000);
        frames(25);
        assertEquals(coins, MenuTest.coins());
        assertEquals("[1001, 1002]", "[" + ((unnamed.BattleContext) Game.bagList.get(0)).id + ", " + ((unnamed.BattleContext) Game.bagList.get(1)).id + "]");
        assertEquals(level, ((unnamed.BattleContext) Game.bagList.get(0)).level);
        assertEquals(x, g.player.posX);
        assertEquals(0, ((unnamed.CommandList) get(null, "allTabs")).size());
    }

    @Test
    public void saveTheStoreRefusesLeavesTheSlotAndTheQuestion() {
        onMap();
        int[] ids = (int[]) get(null, "recordIds");
        int id = ids[0];
        Object time = slot0();
        ids[0] = 99; // slot 0's record is gone from the store
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        java.io.PrintStream was = System.err;
        System.setErr(new java.io.PrintStream(err, true));
        try {
            g.openSaveMenu();
            pressUntil(FIRE, "the overwrite question", () -> g.menuState == 1);
            pressUntil(FIRE, "the refused save", () -> err.toString().contains("InvalidRecordIDException"));
        } finally {
            System.setErr(was);
            ids[0] = id;
        }
        assertEquals("the question stays open", 1, g.menuState);
        assertEquals("the slot shows what it holds", time, slot0());
    }
}
