package dream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import unnamed.MapScene;

/** J19 in a game of its own: MapTest ends in a battle on cp01. */
public class SceneChangeTest {
    @Test
    public void j19SouthExitLoadsRainyBg01ThroughItsSetUp() throws Exception {
        Game game = GameRun.start();
        GameRun.toScreen(35, 15000);
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.press(GameRun.FIRE);
        GameRun.sleep(2000);
        GameRun.press(GameRun.FIRE);
        GameRun.toScreen(32, 15000);
        for (int i = 0; i < 40 && Game.nextState != 10; i++) {
            GameRun.press(GameRun.FIRE);
        }
        GameRun.toScreen(10, 5000);
        game.player.posX = 120;
        game.player.posY = 280; // cp01's south exit
        GameRun.waitFor("bg01", () -> "/map/bg01.j11".equals(Game.gameData.mapPath), 10000);
        for (int i = 0; i < 40 && Game.nextState != 10; i++) {
            GameRun.press(GameRun.FIRE); // bg01's first visit opens with a cutscene
        }
        GameRun.toScreen(10, 5000);
        assertEquals(88, game.player.posX); // bg01's set-up placed the hero
        java.lang.reflect.Field rain = MapScene.class.getDeclaredField("snowActive");
        rain.setAccessible(true);
        assertEquals(Boolean.TRUE, rain.get(null)); // map_des: bg01 has rain
    }
}
