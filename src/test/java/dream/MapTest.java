package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.Actor;
import unnamed.MapRecord;
import unnamed.MapScene;
import unnamed.ScenePanel;

/** Jobs J10-J18 on the shipped trial world, in one game played from a new start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    private static Game game;

    @BeforeClass
    public static void newGame() {
        game = GameRun.start();
        GameRun.newGame(game);
        GameRun.toScreen(32, 15000);
    }

    private static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e.toString());
        }
    }

    /** Holds the key for the given number of the game's frames. */
    private static void hold(int key, int frames) {
        GameRun.display().keyPressed(key);
        GameRun.frames(frames);
        GameRun.display().keyReleased(key);
        GameRun.frames(2);
    }

    private static Actor actor(int id) {
        return (Actor) game.actorList.get(game.indexOfUnit(id));
    }

    /** Puts the hero on the tile above the actor, facing it. */
    private static void standAbove(Actor a) {
        game.player.posX = a.posX;
        game.player.posY = a.posY - 14;
        game.player.direction = 0;
        GameRun.frames(2);
    }

    /** Pages a cutscene through with the confirm key until play is back on the map. */
    private static void playThrough() {
        GameRun.pressUntil(GameRun.FIRE, "the cutscene's end", () -> Game.dialogBox.isFinished());
        GameRun.toScreen(10, 5000);
        onMap();
    }

    /** Waits for the map taking keys, where each test here starts. */
    private static void onMap() {
        GameRun.waitFor("the map taking keys", () -> Game.nextState == 10 && !Game.inputLocked
                && !game.waitingForDialog && !(Boolean) GameRun.get(game, "eventPending"), 5000);
    }

    @Test
    public void j10MapShowsLayersArrowsAndTitleAfterOpeningCutscene() {
        playThrough();
        assertEquals("/map/cp01.j11", Game.gameData.mapPath);
        assertEquals("\u6e05\u98ce\u6751", MapScene.mapTitle);
        assertEquals(11, Game.gameData.tileMap.getTile(1, 1, 7)); // arrow up at the north exit
        assertNotEquals(0, Game.gameData.tileMap.getTile(3, 1, 2)); // roof
        assertEquals(1001, game.player.kind); // the hero is the scene's actor 1001
    }

    @Test
    public void j11PushesBoxAhead() {
        onMap();
        Actor box = actor(404);
        int y = box.posY;
        game.player.posX = box.posX;
        game.player.posY = box.posY + 24;
        hold(GameRun.UP, 19);
        assertTrue(box.posY < y - 10);
        assertTrue(game.player.posY > box.posY); // behind the box, not through it
    }

    @Test
    public void j11WalkStopsAtWalls() {
        onMap();
        game.player.posX = 120;
        game.player.posY = 104;
        hold(GameRun.LEFT, 31);
        assertTrue(game.player.posX < 100);
        assertTrue(game.player.posX > 16); // the tree line at column 0
    }

    @Test
    public void j11SlidesRoundTheShorterSideOfAWall() {
        game.player.posX = 100;
        game.player.posY = 40; // beside the house's east wall, near its top
        hold(GameRun.LEFT, 31);
        assertTrue(game.player.posX < 80);
        assertTrue(game.player.posY < 40);
    }

    @Test
    public void j12FlyWithoutPaidFeatureOpensPurchase() {
        onMap();
        assertTrue((Boolean) GameRun.get(null, "hardMode")); // licence given by the scene script
        GameRun.pressFor('9', "the purchase dialog", () -> GameRun.get(game, "exitRequested"));
        assertEquals(5, GameRun.get(null, "activeMenu"));
        assertTrue((Boolean) GameRun.get(game, "exitRequested"));
        assertFalse(Game.freeMove);
        GameRun.waitFor("the dialog taking keys", () -> (Integer) GameRun.get(game, "buttonState") == 2, 5000);
        GameRun.pressFor(GameRun.SOFT_RIGHT, "the dialog's step", () -> GameRun.get(game, "buttonState"));
        assertFalse((Boolean) GameRun.get(game, "exitRequested"));
    }

    @Test
    public void j13NpcsWanderInTheirPatrol() {
        Actor villager = actor(7);
        int x = villager.posX;
        int y = villager.posY;
        GameRun.waitFor("villager 7 to move", () -> villager.posX != x || villager.posY != y, 8000);
        assertTrue(villager.posX >= villager.minX && villager.posX <= villager.maxX);
    }

    @Test
    public void j14TalkShowsSpeakerNamesAndPagesOn() {
        ScenePanel panel = Game.messageBox;
        onMap();
        standAbove(actor(5));
        GameRun.pressUntil(GameRun.FIRE, "the talk", () -> game.waitingForDialog);
        assertTrue((Boolean) GameRun.get(game, "waitingForDialog"));
        assertEquals(3, field(actor(5).sprite, "sequence")); // turned up, to the hero
        assertEquals("\u6751\u6c11", field(panel, "choiceText"));
        GameRun.pressFor(GameRun.FIRE, "the speaker", () -> field(panel, "choiceText"));
        assertEquals("\u54ea\u5412", field(panel, "choiceText")); // the hero's row of hero_des
        for (int i = 0; i < 6 && (Boolean) GameRun.get(game, "waitingForDialog"); i++) {
            GameRun.press(GameRun.FIRE);
        }
        assertFalse((Boolean) GameRun.get(game, "waitingForDialog"));
    }

    @Test
    public void j16ChestGivesItsItemsAndStaysOpen() {
        Actor chest = actor(401);
        onMap();
        standAbove(chest);
        GameRun.pressUntil(GameRun.FIRE, "the chest", () -> chest.frame == 1);
        assertEquals(1, chest.frame); // opened
        assertEquals(1, record().getFlag(401)); // cleared in the map's record
        unnamed.CommandList drops = Game.gameData.dropResults;
        assertTrue(drops.size() > 0);
        GameRun.waitFor("the message", () -> field(Game.messageBox, "textLines") != null, 3000);
        assertTrue(((String) ((unnamed.CommandList) field(Game.messageBox, "textLines")).get(0)).startsWith("\u83b7\u5f97\u4e86"));
        for (int i = 0; i < 8 && (Boolean) GameRun.get(game, "eventPending"); i++) {
            GameRun.press(GameRun.FIRE); // one message per item
        }
        assertFalse((Boolean) GameRun.get(game, "eventPending"));
        for (int i = 0; i < drops.size(); i++) {
            int[] drop = (int[]) drops.get(i); // bonusList for 100-200, the item tabs for 1-99
            assertTrue(Game.getItemCount(drop[0], 0) >= drop[1]);
        }
    }

    private static MapRecord record() {
        for (int i = 0; i < Game.gameData.mapRecords.size(); i++) {
            MapRecord r = (MapRecord) Game.gameData.mapRecords.get(i);
            if (r.mapPath.equals(Game.gameData.mapPath)) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void j17ConditionOnAnActorNotInTheSceneDoesNotHold() {
        onMap();
        assertFalse(Game.dataManager.isActorInAction(999, 0, 1)); // ifNpcAction
        assertFalse(Game.dataManager.isActorTriggered(999)); // ifNpcTrigger
    }

    @Test
    public void j17j18TriggeredTaskPlaysCutsceneThenMapGoesOn() {
        onMap();
        standAbove(actor(1));
        GameRun.pressUntil(GameRun.FIRE, "the cutscene", () -> Game.nextState == 32);
        playThrough();
    }

    /** Runs last: the battle takes the game off the map. */
    @Test
    public void z15RoamingMonsterChasesHeroAndStartsBattle() {
        onMap();
        Actor monster = (Actor) game.actors.get(0);
        game.player.posX = monster.posX - 28;
        game.player.posY = monster.posY;
        GameRun.waitFor("a battle", () -> Game.nextState == 12 || Game.nextState == 11, 8000);
        assertTrue(Math.abs(monster.posX - game.player.posX) < 28); // it came towards the hero
    }
}
