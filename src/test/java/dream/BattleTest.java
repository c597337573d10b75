/*
 * Battle jobs J22-J30 (notes/battle.md), run from the first map through the game's own battle entry.
 */
package dream;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.Actor;
import unnamed.CommandList;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static Game game;

    @BeforeClass
    public static void toFirstMap() {
        game = GameRun.start();
        GameRun.toScreen(35, 20000);
        GameRun.press(GameRun.SOFT_RIGHT);
        GameRun.toScreen(2, 5000);
        for (int i = 0; i < 30 && Game.nextState == 2; i++) {
            GameRun.press(GameRun.FIRE);
        }
        GameRun.toScreen(10, 60000);
        GameRun.sleep(3000);
    }

    static Object get(Object target, String name) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e.toString());
        }
    }

    static CommandList enemies() {
        return (CommandList) get(game.assets, "enemyList");
    }

    static int coins() {
        CommandList bag = (CommandList) GameRun.get(null, "bonusList");
        for (int i = 0; i < bag.size(); i++) {
            if (((int[]) bag.get(i))[0] == -1) {
                return ((int[]) bag.get(i))[1];
            }
        }
        return 0;
    }

    static int coinsBefore;

    /** The entry the wipe after touching a map monster takes (nextSubMode 2); fixed enemies when given. */
    static void battle(int[] enemyIds) throws Exception {
        Method m = Game.class.getDeclaredMethod("setPendingArgs", boolean.class, int[].class, int[].class);
        m.setAccessible(true);
        m.invoke(game, false, new int[] {1001}, enemyIds);
        GameRun.waitFor("battle (load step " + GameRun.get(game, "loadProgress") + ")", () -> Game.nextState == 11, 20000);
        GameRun.sleep(2000);
    }

    @Test
    public void j22MapMonsterStartsBattleWithMonstersOfTheMap() throws Exception {
        coinsBefore = coins();
        battle(null);
        CommandList list = enemies();
        assertTrue(list.size() >= 1 && list.size() <= 4);
        for (int i = 0; i < list.size(); i++) {
            int id = ((Actor) list.get(i)).battler.id;
            assertTrue("cp01 monsters are 2001-2003: " + id, id >= 2001 && id <= 2003);
        }
    }

    @Test
    public void j24AttackFromCommandCrossHurtsEnemy() {
        Actor enemy = (Actor) enemies().get(0);
        int hp = enemy.battler.hp;
        // FIRE picks the hero, FIRE on the cross attacks, FIRE confirms the target.
        for (int i = 0; i < 40 && enemy.battler.hp == hp; i++) {
            GameRun.press(GameRun.FIRE);
        }
        assertTrue(enemy.battler.hp < hp);
    }

    @Test
    public void j29VictoryGivesGoldAndReturnsToMap() {
        for (int i = 0; i < enemies().size(); i++) {
            ((Actor) enemies().get(i)).battler.hp = 1;
        }
        for (int i = 0; i < 600 && Game.nextState != 10; i++) {
            GameRun.press(GameRun.FIRE);
        }
        GameRun.toScreen(10, 10000);
        assertTrue(coins() > coinsBefore);
    }
}
