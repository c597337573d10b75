/*
 * Jobs J28, J36, J37 and J42: what cp01's scripts open when the hero talks to the drill guard, the
 * merchant, the save keeper and the guard: the tutorial battle, the shop (buying stays within the
 * coins), saving and the two-choice window.
 */
package dream;

import static dream.GameRun.*;
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.Actor;
import unnamed.CommandList;
import unnamed.Effect;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowTest {
    static Game g;

    @BeforeClass
    public static void newGameOnMap() {
        g = MenuTest.toMap();
    }

    /** Waits for the map with no talk or window up, where each test here starts. */
    static void onMap() {
        waitFor("the map taking keys", () -> Game.nextState == 10 && !Game.inputLocked && !g.waitingForDialog
                && !(Boolean) get(g, "chooserShown") && !(Boolean) get(g, "hasSpecialItem")
                && Game.dataManager.animStep == 0, 5000);
    }

    /** Puts the hero by the NPC at pixel (x, y), talks to it through its lines and waits for its window. */
    static void talkAt(int x, int y, String window, BooleanSupplier open) {
        onMap();
        g.player.setPosition(x, y);
        frames(2);
        pressUntil(FIRE, "the talk", () -> g.waitingForDialog || open.getAsBoolean());
        pressUntil(FIRE, "the talk's end", () -> !g.waitingForDialog);
        waitFor(window, open, 5000);
    }

    /** The item the shop last drew as selected. */
    static Object shopItem() {
        return get(g, "itemIndex");
    }

    /** The shop takes keys and has drawn its list's selected item. */
    static boolean shopReady() {
        CommandList list = (CommandList) get(g, "currentList");
        return Game.dataManager.shopStep == 1 && shopItem().equals(((int[]) list.get(list.selected))[0]);
    }

    @Test
    public void j28TutorialBattleGoesOnOnlyWithTheChoiceItNames() {
        onMap();
        BattleTest.game = g;
        g.player.setPosition(216, 96);
        frames(2);
        pressUntil(FIRE, "the battle", () -> Game.nextState == 11); // his words, then the wipe into the battle
        pressUntil(FIRE, "the command cross", () -> BattleTest.mode() == 0); // the in-battle words name the attack
        waitFor("the command cross", () -> BattleTest.mode() == 0 && BattleTest.hero().frame >= 3, 5000);
        pressFor(RIGHT, "the command", () -> BattleTest.hero().command); // defend instead
        press(FIRE);
        assertEquals(0, BattleTest.mode());
        pressFor(LEFT, "the command", () -> BattleTest.hero().command);
        pressFor(FIRE, "the target choice", () -> BattleTest.mode());
        waitFor("the target choice", () -> BattleTest.mode() == 1, 5000);
        pressUntil(FIRE, "\u9009\u9519\u4e86", () -> { // the left monster; he named the right one
            CommandList shown = (CommandList) BattleTest.get(g.assets, "messageQueue");
            return shown.size() > 0 && "\u9009\u9519\u4e86".equals(((Effect) shown.get(0)).text);
        });
        assertEquals(1, BattleTest.mode());
        pressFor(DOWN, "the target", () -> ((Actor) BattleTest.enemies().get(0)).marked);
        pressFor(FIRE, "the attack", () -> BattleTest.mode());
        for (int i = 0; i < 100 && Game.nextState == 11; i++) {
            if (BattleTest.mode() == 0 && BattleTest.hero().frame >= 3 && BattleTest.hero().command != 1) {
                press(RIGHT); // then he names defend
            }
            press(FIRE);
        }
        pressUntil(FIRE, "the map", () -> Game.nextState == 10); // his last words on the map
    }

    @Test
    public void j36ShopBuysWithinCoinsAndOffersExchange() {
        Game.addBonus(-1, 300);
        talkAt(184, 112, "the shop", () -> (Boolean) get(g, "hasSpecialItem"));
        assertTrue((Boolean) get(g, "hasSpecialItem"));
        waitFor("the shop's list", WindowTest::shopReady, 5000);
        pressFor(RIGHT, "the shop's tab", WindowTest::shopItem);
        pressFor(DOWN, "the shop's row", WindowTest::shopItem);
        assertEquals(101, get(g, "itemIndex"));
        pressFor(FIRE, "the quantity", () -> get(g, "menuState"));
        press(RIGHT);
        press(UP);
        assertEquals("2 or 11 at 200 would pass 300 coins", 1, get(g, "quantity"));
        pressFor(FIRE, "the purchase", () -> MenuTest.coins());
        assertEquals(100, MenuTest.coins());
        waitFor("the shop's list", () -> (Integer) get(g, "menuState") == 0, 5000);
        pressFor(FIRE, "the exchange question", () -> get(g, "canAfford"));
        assertFalse("the exchange question instead of a quantity", (Boolean) get(g, "canAfford"));
        pressFor(FIRE, "the paid exchange dialog", () -> get(g, "exitRequested"));
        assertTrue("the paid exchange dialog", (Boolean) get(g, "exitRequested"));
        waitFor("the dialog taking keys", () -> (Integer) get(g, "buttonState") == 2, 5000);
        pressFor(SOFT_RIGHT, "the dialog's step", () -> get(g, "buttonState"));
        waitFor("cancel back in the shop", () -> !(Boolean) get(g, "exitRequested"), 3000);
        pressFor(SOFT_RIGHT, "the quantity closing", () -> get(g, "menuState"));
        pressFor(SOFT_RIGHT, "the shop's step", () -> Game.dataManager.shopStep);
        waitFor("the shop closing", () -> !(Boolean) get(g, "hasSpecialItem"), 3000);
        assertEquals(100, MenuTest.coins());
    }

    @Test
    public void j37SaveNpcAsksBeforeOverwritingUsedSlot() {
        talkAt(232, 140, "the save window", () -> (Boolean) get(g, "chooserShown"));
        pressFor(FIRE, "the save", GameRun::slot0);
        assertTrue(((boolean[]) get(null, "recordPresent"))[0]);
        pressUntil(SOFT_RIGHT, "the save window closing", () -> !(Boolean) get(g, "chooserShown"));
        talkAt(232, 140, "the save window", () -> (Boolean) get(g, "chooserShown"));
        pressFor(FIRE, "the overwrite question", () -> get(g, "menuState"));
        assertEquals("the overwrite question", 1, get(g, "menuState"));
        pressFor(FIRE, "the save", GameRun::slot0);
        assertEquals(0, get(g, "menuState"));
        pressUntil(SOFT_RIGHT, "the save window closing", () -> !(Boolean) get(g, "chooserShown"));
    }

    @Test
    public void j42SelectWindowSecondChoiceFollows() {
        onMap();
        g.player.setPosition(152, 228);
        frames(2);
        Game.dataManager.animCount = 0; // the count an earlier window left behind
        pressUntil(FIRE, "the window", () -> Game.dataManager.animStep > 0);
        waitFor("the window taking keys", () -> Game.dataManager.animCount > 3, 5000);
        pressFor(DOWN, "the choice", () -> get(g, "selectedIndex"));
        pressFor(FIRE, "the window's step", () -> Game.dataManager.animStep);
        waitFor("the second choice's task", () -> g.loadingTipKey == 2, 3000);
    }
}
