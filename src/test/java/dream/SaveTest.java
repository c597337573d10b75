/*
 * Rules under the menus: nothing is paid on a fresh charge store, and a slot written by the save
 * window is found again by the game's own slot reader with its party.
 */
package dream;

import static dream.GameRun.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Test;

public class SaveTest {
    @Test
    public void freshStoreNothingPaidAndSlotReadsBack() throws Exception {
        Game g = MenuTest.toMap();
        for (int i = 0; i < 11; i++) {
            assertFalse("feature " + i, Game.isLocked(i));
        }
        g.open();
        sleep(500);
        press(FIRE);
        press(SOFT_RIGHT);
        waitFor("the save window closing", () -> !(Boolean) get(g, "chooserShown"), 5000);
        int[][] counts = (int[][]) get(null, "recordCounts");
        counts[0] = new int[5];
        ((boolean[]) get(null, "recordPresent"))[0] = false;
        java.lang.reflect.Field f = Game.class.getDeclaredField("loadingFlag");
        f.setAccessible(true);
        f.set(null, true);
        Method load = Game.class.getDeclaredMethod("loadRecord", int.class);
        load.setAccessible(true);
        load.invoke(g, 0);
        assertTrue(((boolean[]) get(null, "recordPresent"))[0]);
        assertEquals(1001, counts[0][0]);
        assertEquals(Game.bagList.size() > 1 ? 1002 : 0, counts[0][1]);
    }
}
