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
        // FIRE picks the hero, attacks and takes the target; the enemies' answer ends the weakened
        // party. No more keys after the revival dialog opens, so none of them lands in it.
        GameRun.pressUntil(GameRun.FIRE, "the revival dialog", () -> game.exitRequested);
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
