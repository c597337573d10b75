/*
 * Jobs J36, J37 and J42: the windows cp01's scripts open when the hero talks to the merchant, the
 * save keeper and the guard: the shop (buying stays within the coins), saving and the two-choice window.
 */
package dream;

import static dream.GameRun.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowTest {
    static Game g;

    @BeforeClass
    public static void newGameOnMap() {
        g = MenuTest.toMap();
    }

    /** Puts the hero by the NPC at pixel (x, y) and talks to it through its lines. */
    static void talkAt(int x, int y) {
        g.player.setPosition(x, y);
        sleep(500);
        press(FIRE);
        sleep(1500);
        while (g.waitingForDialog) {
            press(FIRE);
            sleep(500);
        }
        sleep(1000);
    }

    @Test
    public void j36ShopBuysWithinCoinsAndOffersExchange() {
        Game.addBonus(-1, 300);
        talkAt(184, 112);
        assertTrue((Boolean) get(g, "hasSpecialItem"));
        MenuTest.key(RIGHT);
        MenuTest.key(DOWN);
        assertEquals(101, get(g, "itemIndex"));
        MenuTest.key(FIRE);
        MenuTest.key(RIGHT);
        MenuTest.key(UP);
        assertEquals("2 or 11 at 200 would pass 300 coins", 1, get(g, "quantity"));
        MenuTest.key(FIRE);
        sleep(500);
        assertEquals(100, MenuTest.coins());
        MenuTest.key(FIRE);
        assertFalse("the exchange question instead of a quantity", (Boolean) get(g, "canAfford"));
        MenuTest.key(FIRE);
        assertTrue("the paid exchange dialog", (Boolean) get(g, "exitRequested"));
        sleep(1000);
        MenuTest.key(SOFT_RIGHT);
        waitFor("cancel back in the shop", () -> !(Boolean) get(g, "exitRequested"), 3000);
        MenuTest.key(SOFT_RIGHT);
        MenuTest.key(SOFT_RIGHT);
        waitFor("the shop closing", () -> !(Boolean) get(g, "hasSpecialItem"), 3000);
        assertEquals(100, MenuTest.coins());
    }

    @Test
    public void j37SaveNpcAsksBeforeOverwritingUsedSlot() {
        talkAt(232, 140);
        MenuTest.key(FIRE);
        sleep(1000);
        assertTrue(((boolean[]) get(null, "recordPresent"))[0]);
        MenuTest.key(SOFT_RIGHT);
        waitFor("the save window closing", () -> !(Boolean) get(g, "chooserShown"), 3000);
        talkAt(232, 140);
        MenuTest.key(FIRE);
        sleep(1000);
        assertEquals("the overwrite question", 1, get(g, "menuState"));
        MenuTest.key(FIRE);
        sleep(1000);
        assertEquals(0, get(g, "menuState"));
        MenuTest.key(SOFT_RIGHT);
        waitFor("the save window closing", () -> !(Boolean) get(g, "chooserShown"), 3000);
    }

    @Test
    public void j42SelectWindowSecondChoiceFollows() {
        g.player.setPosition(152, 228);
        Game.dataManager.animCount = 0; // the count an earlier window left behind
        // On a busy machine the last window may still be closing: ask the guard again if need be.
        for (int i = 0; i < 5 && Game.dataManager.animCount <= 3; i++) {
            sleep(500);
            press(FIRE);
            sleep(4000);
        }
        waitFor("the window", () -> Game.dataManager.animCount > 3, 5000);
        sleep(1000); // the window opens before it takes keys
        MenuTest.key(DOWN);
        MenuTest.key(FIRE);
        waitFor("the second choice's task", () -> g.loadedCount == 2, 3000);
    }
}
