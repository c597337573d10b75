/*
 * Rules under the map jobs, without the emulator: the designed file readers on input they refuse,
 * and the monsters' path search on a real map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dream.Game;
import org.junit.Test;

public class FormatsTest {
    private static int taskCount(ProgressManager tasks) throws Exception {
        java.lang.reflect.Field f = ProgressManager.class.getDeclaredField("tasks");
        f.setAccessible(true);
        return ((Object[]) f.get(tasks)).length;
    }

    @Test
    public void spaThatIsMissingOrNotASpaLeavesNoTasks() throws Exception {
        ProgressManager tasks = new ProgressManager(3);
        tasks.loadScene("/spa/cp01.spa");
        assertTrue(taskCount(tasks) > 0);
        tasks.loadScene("/script/map_des.txt"); // text, not a .spa: reading fails part-way
        assertEquals(0, taskCount(tasks));
        tasks.loadScene("/spa/cp01.spa");
        tasks.loadScene("/spa/none.spa");
        assertEquals(0, taskCount(tasks));
    }

    @Test
    public void gutCutShortRunsNothing() {
        ScriptRunner cutscene = new ScriptRunner();
        cutscene.load("/gut/c01cut.gut"); // c01.gut's first 34 bytes: two commands and part of a third
        cutscene.run();
        assertTrue(cutscene.isFinished());
    }

    @Test
    public void animationThatIsMissingHasNoSequences() {
        Animation none = new Animation("/npc/none.j10", 1); // a real one needs the emulator's images
        assertEquals(-1, none.sequenceLength(0));
        assertEquals(-1, none.sequenceLength(-1));
    }

    @Test
    public void pathGoesAroundTheWallOfBg01() {
        Game.gameData = new MapScene(null);
        Game.gameData.actors = new CommandList();
        TileMap map = Game.gameData.tileMap = new TileMap(176, 220, 16, 16);
        map.load("/map/bg01.j11", new int[] { 0, 1, 2, 3 });
        assertEquals(1, map.getTile(1, 3, 8)); // row 3, columns 7-9: a wall
        PathFinder finder = new PathFinder((byte) map.getRows(1), (byte) map.getCols(1));
        CommandList path = finder.findPath(4, 8, 8, 2, 16); // from below the wall to above it
        assertEquals(6, path.size()); // round an end of the wall, not through it
        assertEquals(8, ((int[]) path.get(0))[0]); // the target first
        assertEquals(2, ((int[]) path.get(0))[1]);
        for (int i = 0; i < path.size(); i++) {
            int[] step = (int[]) path.get(i);
            assertTrue(Game.gameData.isWalkable(step[0], step[1]));
        }
        assertNull(finder.findPath(4, 8, 8, 2, 5)); // out of reach within 5 steps
        assertEquals(1, finder.findPath(4, 8, 8, 3, 16).size()); // a blocked target is still reached
    }
}
