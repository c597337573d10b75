/*
 * Jobs J28, J36, J37 and J42: what cp01's scripts open when the hero talks to the drill guard, the
 * merchant, the save keeper and the guard: the tutorial battle, the shop (buying stays within the
 * coins), saving and the two-choice window.
 */
package dream;

import static dream.GameRun.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.CommandList;
import unnamed.Effect;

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
    public void j28TutorialBattleGoesOnOnlyWithTheChoiceItNames() {
        BattleTest.game = g;
        g.player.setPosition(216, 96);
        sleep(500);
        for (int i = 0; i < 20 && Game.nextState != 11; i++) {
            press(FIRE); // his words, then the wipe into the battle
        }
        toScreen(11, 10000);
        for (int i = 0; i < 20 && BattleTest.mode() != 0; i++) {
            press(FIRE); // the in-battle words name the attack
            sleep(500);
        }
        waitFor("the command cross", () -> BattleTest.mode() == 0 && BattleTest.hero().frame >= 3, 5000);
        press(RIGHT); // defend instead
        press(FIRE);
        sleep(500);
        assertEquals(0, BattleTest.mode());
        press(LEFT);
        press(FIRE);
        waitFor("the target choice", () -> BattleTest.mode() == 1, 5000);
        display().keyPressed(FIRE); // the left monster; he named the right one
        waitFor("\u9009\u9519\u4e86", () -> {
            CommandList shown = (CommandList) BattleTest.get(g.assets, "altQueue");
            return shown.size() > 0 && "\u9009\u9519\u4e86".equals(((Effect) shown.get(0)).text);
        }, 2000);
        display().keyReleased(FIRE);
        assertEquals(1, BattleTest.mode());
        press(DOWN);
        press(FIRE);
        waitFor("the attack", () -> BattleTest.mode() != 1, 5000);
        for (int i = 0; i < 60 && Game.nextState == 11; i++) {
            if (BattleTest.mode() == 0 && BattleTest.hero().frame >= 3 && BattleTest.hero().command != 1) {
                press(RIGHT); // then he names defend
            }
            press(FIRE);
        }
        for (int i = 0; i < 20 && Game.nextState != 10; i++) {
            press(FIRE); // his last words on the map
        }
        toScreen(10, 10000);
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
