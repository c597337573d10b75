/*
 * Battle job J30 in a JVM of its own: the first battle of a new game, lost.
 */
package dream;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import unnamed.Actor;
import unnamed.CommandList;

public class BattleDefeatTest {
    @Test
    public void j30DefeatOffersRevivalThenUnpaidGameOverToTitle() throws Exception {
        BattleTest.toFirstMap();
        Game game = BattleTest.game;
        BattleTest.battle(null);
        CommandList heroes = (CommandList) BattleTest.get(game.assets, "heroes");
        for (int i = 0; i < heroes.size(); i++) {
            ((Actor) heroes.get(i)).battler.hp = 1;
        }
        // The hero attacks on each of his turns; the enemies' answer ends the weakened party. No
        // key is pressed outside the hero's turn, so none of them lands in the revival dialog.
        for (int round = 0; !game.exitRequested; round++) {
            assertTrue("ten rounds without the revival dialog", round < 10);
            GameRun.waitFor("the hero's turn or the revival dialog", () -> game.exitRequested || BattleTest.isHeroesTurn(), 20000);
            if (!game.exitRequested) {
                BattleTest.command(GameRun.LEFT, 0);
                GameRun.waitFor("the target choice", () -> BattleTest.mode() == 1, 5000);
                GameRun.pressFor(GameRun.FIRE, "the target", BattleTest::mode);
            }
        }
        assertTrue(Game.activeMenu == 0 && Game.nextState == 11);
        // Unpaid: cancel gives up, the end script (screen 32) runs, then "游戏失败" (36) leads to the title.
        GameRun.waitFor("the revival dialog", () -> (Integer) GameRun.get(game, "buttonState") == 2, 5000);
        GameRun.pressFor(GameRun.SOFT_RIGHT, "the dialog's step", () -> GameRun.get(game, "buttonState"));
        GameRun.toScreen(32, 10000);
        for (int i = 0; i < 100 && Game.nextState != 2; i++) {
            GameRun.press(GameRun.FIRE);
        }
        GameRun.toScreen(2, 5000);
    }
}
