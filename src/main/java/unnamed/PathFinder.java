package unnamed;

import dream.Game;

/**
 * Breadth-first search over the map's walkable tiles (MapScene.isWalkable), four directions.
 */
public final class PathFinder {
    private int rows;
    private int cols;

    public PathFinder(byte rows, byte cols) {
        this.rows = rows;
        this.cols = cols;
    }

    /**
     * Returns the steps from the start tile to the target as int[]{col, row}, the next step last
     * and the target first; null when the target is not reached within depth steps. The target
     * tile itself need not be walkable (it may hold the hero).
     */
    public final CommandList findPath(int row, int col, int targetCol, int targetRow, int depth) {
        int[] from = new int[rows * cols];
        int[] steps = new int[rows * cols];
        int[] queue = new int[rows * cols];
        for (int i = 0; i < from.length; i++) {
            from[i] = -1;
        }
        int start = row * cols + col;
        int target = targetRow * cols + targetCol;
        from[start] = start;
        queue[0] = start;
        int head = 0;
        int tail = 1;
        while (head < tail && from[target] == -1) {
            int node = queue[head++];
            if (steps[node] >= depth) {
                continue;
            }
            for (int d = 0; d < 4; d++) {
                int c = node % cols + (d == 1 ? -1 : d == 2 ? 1 : 0);
                int r = node / cols + (d == 0 ? 1 : d == 3 ? -1 : 0);
                if (c < 0 || r < 0 || c >= cols || r >= rows || from[r * cols + c] != -1) {
                    continue;
                }
                if (r * cols + c != target && !Game.gameData.isWalkable(c, r)) {
                    continue;
                }
                from[r * cols + c] = node;
                steps[r * cols + c] = steps[node] + 1;
                queue[tail++] = r * cols + c;
            }
        }
        if (from[target] == -1) {
            return null;
        }
        CommandList path = new CommandList();
        for (int node = target; node != start; node = from[node]) {
            path.add(new int[] { node % cols, node / cols });
        }
        return path;
    }
}
