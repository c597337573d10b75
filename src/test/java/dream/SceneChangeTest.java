package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.Actor;
import unnamed.CommandList;
import unnamed.MapRecord;
import unnamed.MapScene;

/** J19 in a game of its own: MapTest ends in a battle on cp01. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneChangeTest {
    private static Game game;

    @BeforeClass
    public static void newGame() {
        game = GameRun.start();
        GameRun.newGame(game);
        GameRun.toScreen(32, 15000);
        GameRun.pressUntil(GameRun.FIRE, "the cutscene's end", () -> Game.dialogBox.isFinished());
        GameRun.toScreen(10, 5000);
    }

    @Test
    public void j19aSouthExitLoadsRainyBg01ThroughItsSetUp() throws Exception {
        game.player.posX = 120;
        game.player.posY = 280; // cp01's south exit
        GameRun.waitFor("bg01", () -> "/map/bg01.j11".equals(Game.gameData.mapPath), 10000);
        GameRun.toScreen(32, 3000); // bg01's first visit opens with a cutscene
        GameRun.pressUntil(GameRun.FIRE, "the cutscene's end", () -> Game.dialogBox.isFinished());
        GameRun.toScreen(10, 5000);
        assertEquals(88, game.player.posX); // bg01's set-up placed the hero
        assertTrue(game.indexOfUnit(1001) >= 0); // and put him among the scene's actors
        java.lang.reflect.Field rain = MapScene.class.getDeclaredField("snowActive");
        rain.setAccessible(true);
        assertEquals(Boolean.TRUE, rain.get(null)); // map_des: bg01 has rain
    }

    @Test
    public void j19bNorthExitOfBg01ReturnsToCp01sSouthEnd() {
        game.player.posX = 88;
        game.player.posY = 8;
        GameRun.waitFor("cp01", () -> "/map/cp01.j11".equals(Game.gameData.mapPath) && Game.nextState == 10, 10000);
        GameRun.frames(6);
        assertEquals(120, game.player.posX); // cp01's task for arrivals from bg01
        assertEquals(248, game.player.posY);
        assertTrue(game.indexOfUnit(1001) >= 0 && game.indexOfUnit(1) >= 0); // hero and villagers
    }

    @Test
    public void j20WorldMapNodeLoadsItsScene() {
        game.player.posX = 120;
        game.player.posY = 8; // cp01's north exit asks where to go
        GameRun.waitFor("the question", () -> Game.dataManager.animStep == 2 && Game.dataManager.animCount > 3, 5000);
        GameRun.pressFor(GameRun.FIRE, "the window's step", () -> Game.dataManager.animStep); // the first answer: the world map
        GameRun.toScreen(42, 10000);
        for (int i = 0; i < 20 && (Integer) GameRun.get(game, "selectedNode") != 5; i++) {
            GameRun.display().keyPressed(GameRun.RIGHT); // to bg01's node; held for one frame, as the
            GameRun.display().keyReleased(GameRun.RIGHT); // world map moves on each frame a key is held
            GameRun.frames(3);
        }
        GameRun.pressFor(GameRun.FIRE, "the anchor", () -> GameRun.get(game, "anchorNode")); // the anchor moves there
        GameRun.pressFor(GameRun.FIRE, "the way in", () -> GameRun.get(null, "gameOver")); // and the second confirm enters it
        GameRun.waitFor("bg01", () -> "/map/bg01.j11".equals(Game.gameData.mapPath), 10000);
        assertEquals("/spa/bg01.spa", game.currentLevel);
        assertEquals(5, GameRun.get(game, "anchorNode"));
    }

    /** Goes on in bg01 from j20: the chest opened there is still open after cp01 and in a saved slot. */
    @Test
    public void j21OpenedChestStaysOpenAcrossScenesAndInTheSave() throws Exception {
        GameRun.waitFor("bg01's actors", () -> Game.nextState == 10 && game.indexOfUnit(405) >= 0, 10000);
        GameRun.frames(12);
        Actor chest = (Actor) game.actorList.get(game.indexOfUnit(405));
        game.player.posX = chest.posX;
        game.player.posY = chest.posY - 14;
        game.player.direction = 0;
        GameRun.frames(2);
        GameRun.pressUntil(GameRun.FIRE, "the chest", () -> chest.frame == 1);
        for (int i = 0; i < 8 && (Boolean) GameRun.get(game, "eventPending"); i++) {
            GameRun.press(GameRun.FIRE);
        }
        game.player.posX = 88;
        game.player.posY = 8; // to cp01
        GameRun.waitFor("cp01", () -> "/map/cp01.j11".equals(Game.gameData.mapPath) && Game.nextState == 10, 10000);
        game.player.posX = 120;
        game.player.posY = 280; // and back
        GameRun.waitFor("bg01", () -> "/map/bg01.j11".equals(Game.gameData.mapPath) && Game.nextState == 10, 10000);
        GameRun.frames(6);
        assertEquals(1, ((Actor) game.actorList.get(game.indexOfUnit(405))).frame);
        GameRun.saveFirstSlot(game);
        Game.gameData.mapRecords = new CommandList();
        java.lang.reflect.Field scan = Game.class.getDeclaredField("scanningSlots");
        scan.setAccessible(true);
        scan.set(null, false); // as the load menu leaves it
        Game.mapDescriptions = unnamed.Util.loadLines("/script/map_des.txt"); // as loading has it
        java.lang.reflect.Method load = Game.class.getDeclaredMethod("loadRecord", int.class);
        load.setAccessible(true);
        load.invoke(game, 0); // as Continue reads it back
        MapRecord bg01 = null;
        for (int i = 0; i < Game.gameData.mapRecords.size(); i++) {
            MapRecord r = (MapRecord) Game.gameData.mapRecords.get(i);
            bg01 = r.mapPath.equals("/map/bg01.j11") ? r : bg01;
        }
        assertEquals(1, bg01.getFlag(405));
    }

    /** Goes on in bg01 from j21: the wipe back from a battle won there loads bg01, not cp01. */
    @Test
    public void j22BattleWonInBg01ReturnsToBg01() throws Exception {
        Actor monster = (Actor) game.actors.get(0);
        game.player.setPosition(monster.posX, monster.posY);
        GameRun.toScreen(11, 20000);
        int x = game.player.posX;
        int y = game.player.posY; // where the battle began
        BattleTest.game = game;
        BattleTest.heroesTurn();
        for (int i = 0; i < BattleTest.enemies().size(); i++) {
            ((Actor) BattleTest.enemies().get(i)).battler.hp = 1;
        }
        BattleTest.command(GameRun.LEFT, 0);
        for (int i = 0; i < 400 && Game.nextState != 10; i++) {
            GameRun.press(GameRun.FIRE);
        }
        assertEquals("/map/bg01.j11", Game.gameData.mapPath);
        assertEquals("后山", MapScene.mapTitle);
        assertEquals(x, game.player.posX);
        assertEquals(y, game.player.posY);
    }
}
