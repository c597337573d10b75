/*
 * Loads a tile map with its actors and markers, draws it each frame, and answers the movement and
 * collision questions that walking and pushing code asks. loadMap reads the 16-pixel tile grid and
 * sets the shared static camera, view and grid sizes. It also builds a path finder, spawns
 * monsters from layer 1 markers while keeping per-map spawn slots in mapRecords, and collects
 * animated spot markers. render clamps the camera, prunes, updates and y-sorts the actors, draws
 * tile layers and actor passes in a fixed order, runs chasing and target selection, and adds snow,
 * shake, tint, flash and the title box. The static helpers clampColumn, clampRow, isVisible and
 * computePath depend on values loadMap sets, and the collision methods use direction codes 0 for
 * +y, 1 for -x, 2 for +x and 3 for -y.
 */
package unnamed;

import dream.Game;
import javax.microedition.lcdui.Graphics;

public final class MapScene
{
    public static String uiImagePath = "/UI/b1.png";
    /**
     * Reset to 0 at the start of each render sort pass and then raised once for each typeId 13 or
     * 18 actor moved to the head of the list.
     */
    private static int frontCount;
    private static int overlayCount;
    /**
     * While false, the next snowing render allocates the four particle arrays at particleCapacity
     * and seeds the first particleCount entries, then sets it true so seeding happens once per
     * startSnow.
     */
    private static boolean particlesReady;
    private static boolean snowActive;
    /**
     * Number of particles moved and drawn each frame; it starts at 120, startSnow sets it to 50,
     * and it must stay at or below particleCapacity because the arrays are that long.
     */
    private static int particleCount;
    /**
     * Base for each particle's seeded particleVel, which adds Util.random(0, 5) to it.
     */
    private static int particleSpeed;
    /**
     * Particle positions are kept in map pixels and drawing subtracts the camera, so camera
     * movement shifts them on screen until the wrap step folds them back into the view rectangle.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVel;
    /**
     * Reset to flashMinDelay plus Util.random(0, 80) whenever render finds it at 1 or below while
     * snowing, so with flashMinDelay 20 the new value is 20 or more.
     */
    private static int flashTimer;
    private static int flashMinDelay;
    /**
     * Chosen per particle at seeding: kind 0 falls 5 and drifts 3 pixels per frame and is drawn as
     * a 1-pixel diagonal, while any other kind moves 7 and 5 and is drawn as a 7 by 13 streak.
     */
    private static byte[] particleKind;
    private static int particleCapacity;
    /**
     * The layer numbers handed to TileMap.load; layer 1 holds the collision values and markers
     * read below, and render draws layers 2 and 3 separately over the base.
     */
    private static int[] layerIndices;
    /**
     * Top-left corner of the view in map pixels; being static, it is one camera shared by the
     * static helpers and other classes, and render clamps it into the map at the start of each
     * frame.
     */
    public static int cameraX;
    public static int cameraY;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Grid size taken from layer 0 by loadMap; clampColumn and clampRow cap tile indices at these
     * values minus one.
     */
    private static int tileCols;
    private static int tileRows;
    /**
     * Built by loadMap from the row and column counts cast to byte, so grids larger than 127 in
     * either direction do not fit that cast; unload sets it to null.
     */
    private static PathFinder pathFinder;
    public TileMap tileMap;
    /**
     * Created once in the constructor and cleared by neither loadMap nor unload, so its MapRecord
     * entries, one per map path, carry spawn slots and cleared flags across later visits.
     */
    public CommandList mapRecords;
    /**
     * Rows of ints found by element 0 as a spawn id; rollDrops passes element 2 as the first
     * argument of Game.inRange and reads pairs of item and value from index 3 onward.
     */
    public CommandList spawnTable;
    public String mapPath;
    /**
     * Actors of the current map; loadMap rebuilds it from game.actors or from spawn markers, and
     * unload sets it to null.
     */
    public CommandList actors;
    /**
     * Map size in pixels, the tile count times 16; render clamps the camera so the 176 by 220 view
     * stays inside it.
     */
    public int mapPixelHeight;
    public int mapPixelWidth;
    public int mapFlag;
    public static String mapTitle;
    private Game game;
    /**
     * Each entry is an int[4] of sequence, current frame, x and y in map pixels, built from layer
     * 1 values 10 to 17.
     */
    private CommandList animSpots;
    private Sprite spotAnim;
    /**
     * Result of the latest rollDrops call, holding int[2] entries of item and looked-up value.
     */
    public CommandList dropResults;
    public int rewardIndex;
    public int mapIndex;
    /**
     * Shake state: the camera is saved to cameraShakePrevX and cameraShakePrevY on the first
     * shaken frame, jittered by up to cameraShakeX and cameraShakeY pixels, and restored after
     * cameraShakeMax frames counted by cameraShakeTick.
     */
    private int cameraShakeTick;
    private int cameraShakePrevX;
    private int cameraShakePrevY;
    public boolean isCameraBeingRepositioned;
    public boolean isCameraShaking;
    private int cameraShakeX;
    private int cameraShakeY;
    private int cameraShakeMax;
    /**
     * Starts at -1, and any negative value means no flash is pending; render sets it to 2 when a
     * random flash fires, so a second white frame follows two frames later when it reaches 0.
     */
    private int flashCountdown;
    /**
     * Colour and alpha for the full-screen overlay that render draws while showTintOverlay is
     * true.
     */
    public int tintAlpha;
    public int tintColor;
    public boolean showTintOverlay;
    
    static
    {
        MapScene.layerIndices = new int[] { 0, 1, 2, 3 };
        MapScene.snowActive = false;
        MapScene.particleCount = 120;
        MapScene.particleSpeed = 3;
        MapScene.flashMinDelay = 20;
        MapScene.particleCapacity = 120;
    }
    
    /**
     * Sets the overlay defaults and creates the two lists that persist for this scene; actors and
     * the tile map stay unset until loadMap, so render does nothing before then.
     */
    public MapScene(final Game game) {
        this.flashCountdown = -1;
        this.tintAlpha = 191;
        this.tintColor = 13420243;
        this.game = game;
        this.mapRecords = new CommandList();
        this.spawnTable = new CommandList();
    }
    
    /**
     * Appends to the end; the y sort in the next render moves the actor to its draw position.
     */
    private void addActor(final Actor actor) {
        this.actors.add(actor);
    }
    
    /**
     * render calls this while walking the list and steps its index back by one after each removal.
     */
    public final void removeActor(final Actor actor) {
        if (this.actors.size() <= 0) {
            return;
        }
        this.actors.remove(actor);
    }
    
    public static void setCameraX(final int cameraX) {
        MapScene.cameraX = cameraX;
    }
    
    public static void setCameraY(final int cameraY) {
        MapScene.cameraY = cameraY;
    }
    
    /**
     * Converts a pixel x to a tile column, capping only the upper end at the last column. With 20
     * columns, x 400 gives 25 and returns 19; x -20 gives -1, which callers treat as off the map,
     * while -1 to -15 truncate to column 0.
     */
    private static int clampColumn(final int x) {
        if (x / 16 >= MapScene.tileCols - 1) {
            return MapScene.tileCols - 1;
        }
        return x / 16;
    }
    
    /**
     * Works like clampColumn for y and rows: with 30 rows, y 500 gives 31 and returns 29.
     */
    private static int clampRow(final int y) {
        if (y / 16 >= MapScene.tileRows - 1) {
            return MapScene.tileRows - 1;
        }
        return y / 16;
    }
    
    /**
     * Takes the map key by dropping the first 5 and last 4 characters of the path, then scans
     * Game.mapDescriptions, a flat array with four entries per map, for a group whose first entry
     * matches, and returns the entry after it. It returns null while the game is paused and a
     * fixed fallback string when no key matches; a path shorter than 9 characters makes substring
     * throw.
     */
    public final String lookupMapName(final String path) {
        if (Game.isPaused()) {
            return null;
        }
        final String substring = path.substring(5, path.length() - 4);
        for (int i = 0; i < Game.mapDescriptions.length / 4; ++i) {
            if (substring.equals(Game.mapDescriptions[i << 2])) {
                return Game.mapDescriptions[(i << 2) + 1];
            }
        }
        return "\u65e0";
    }
    
    /**
     * Uses the same key rule as lookupMapName on mapPath and parses the third entry of the
     * matching group as an int, so that entry must be numeric; 0 means no group matched.
     * Game.mapDescriptions must already be loaded, as loadMap does.
     */
    public final int getMapValue() {
        final String substring = this.mapPath.substring(5, this.mapPath.length() - 4);
        for (int i = 0; i < Game.mapDescriptions.length / 4; ++i) {
            if (substring.equals(Game.mapDescriptions[i << 2])) {
                return Integer.parseInt(Game.mapDescriptions[(i << 2) + 2]);
            }
        }
        return 0;
    }
    
    /**
     * Centre pixel of a 16-pixel tile: tile 3 gives 48 plus 8, which is 56.
     */
    public static int tileToPixelX(final int tile) {
        return (tile << 4) + 8;
    }
    
    public static int tileToPixelY(final int tile) {
        return (tile << 4) + 8;
    }
    
    /**
     * Returns the camera offset that puts focus in the middle of the view, clamped to the range 0
     * to mapSize minus viewSize, and 0 when the map is not larger than the view. With view 176 and
     * map 640, focus 600 passes 552 and returns 464, focus 100 returns 12, and focus 50 gives -38
     * and returns 0.
     */
    private static int scrollStep(final int viewSize, final int mapSize, final int focus) {
        if (viewSize < mapSize) {
            if (mapSize - (viewSize >> 1) <= focus) {
                return mapSize - viewSize;
            }
            final int offset = focus - (viewSize >> 1);
            if (offset < 0) {
                return 0;
            }
            return offset;
        }
        else {
            return 0;
        }
    }
    
    public final void loadMap(final String mapName, final int startX, final int startY) {
        // The descriptions are read once and kept in Game, so later loads and getMapValue reuse
        // them.
        if (Game.mapDescriptions == null) {
            Game.mapDescriptions = Util.loadLines("/script/map_des.txt");
        }
        for (int i = 0; i < Game.mapDescriptions.length / 4; ++i) {
            if (mapName.indexOf(Game.mapDescriptions[i << 2]) > 0) {
                break;
            }
        }
        // The view is fixed at 176 by 220 pixels, the same size that render clamps against and
        // that the tint and flash fill.
        final int viewHeight = 220;
        final int viewWidth = 176;
        this.animSpots = new CommandList();
        this.mapPath = mapName;
        this.actors = new CommandList();
        this.tileMap = new TileMap(viewWidth, viewHeight, 16, 16);
        this.tileMap.load(mapName, MapScene.layerIndices);
        MapScene.viewWidth = viewWidth;
        MapScene.viewHeight = viewHeight;
        // Layer 0 sets the grid used for camera bounds, pixel size and the path finder; layer 1
        // sizes are read separately for the marker scans.
        MapScene.tileCols = this.tileMap.getCols(0);
        MapScene.tileRows = this.tileMap.getRows(0);
        this.mapPixelHeight = MapScene.tileRows << 4;
        this.mapPixelWidth = MapScene.tileCols << 4;
        // Stored statically so drawHud can size and draw the title box from it.
        MapScene.mapTitle = this.lookupMapName(this.mapPath);
        MapScene.pathFinder = new PathFinder((byte)MapScene.tileRows, (byte)MapScene.tileCols);
        // When game.actors already has entries, they are copied in and the spawn markers are not
        // read again; markers are read only while game.actors is empty, and each monster made
        // there goes into both lists.
        if (this.game.actors.size() != 0) {
            for (int j = 0; j < this.game.actors.size(); ++j) {
                this.actors.add(this.game.actors.get(j));
            }
        }
        else {
            final int rows = this.tileMap.getRows(1);
            final int cols = this.tileMap.getCols(1);
            for (int row = 0; row < rows; ++row) {
                for (int col = 0; col < cols; ++col) {
                    int tile;
                    // Layer 1 values above 30 are spawn markers. Value 32 is looked up in
                    // mapRecords and becomes 31 when its slot is marked cleared; both 31 and 32
                    // then make an Npc whose first argument is 30 minus the value, so -1 for a
                    // cleared spot and -2 otherwise.
                    if ((tile = this.tileMap.getTile(1, row, col)) > 30) {
                        if (tile == 32) {
                            int found = 0;
                            // The loop has no break, so every record whose mapPath matches is
                            // checked and updated.
                            for (int l = 0; l < this.mapRecords.size(); l++) {
                                MapRecord record;
                                if ((record = (MapRecord)this.mapRecords.get(l)).mapPath.equals(this.mapPath)) {
                                    found = 1;
                                    int known = 0;
                                    // spawnTiles holds pairs of col and row, and slot k uses
                                    // indices 2k and 2k+1. A pair of -1 and -1 marks a free slot.
                                    for (int slot = 0; slot < record.spawnTiles.length / 2; ++slot) {
                                        if (record.spawnTiles[slot << 1] == col && record.spawnTiles[(slot << 1) + 1] == row) {
                                            known = 1;
                                            if (record.cleared[slot]) {
                                                tile = 31;
                                            }
                                        }
                                    }
                                    // An unseen spot takes the first free slot; when every slot is
                                    // taken it is not recorded, but it is still spawned below.
                                    if (known == 0) {
                                        for (int slot = 0; slot < record.spawnTiles.length / 2; ++slot) {
                                            if (record.spawnTiles[slot << 1] == -1 && record.spawnTiles[(slot << 1) + 1] == -1) {
                                                record.spawnTiles[slot << 1] = col;
                                                record.spawnTiles[(slot << 1) + 1] = row;
                                                record.cleared[slot] = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // On the first visit to this map, a new record starts with this spot
                            // in slot 0, and later 32 tiles in the same scan find this record and
                            // fill its free slots.
                            if (found == 0) {
                                final MapRecord newRecord;
                                (newRecord = new MapRecord(this.mapPath)).spawnTiles[0] = col;
                                newRecord.spawnTiles[1] = row;
                                newRecord.cleared[0] = false;
                                this.mapRecords.add(newRecord);
                            }
                        }
                        if (tile == 31 || tile == 32) {
                            final Npc monster;
                            (monster = new Npc(30 - tile, 0)).minX = col - 2 << 4;
                            monster.maxX = col + 2 << 4;
                            monster.minY = row - 2 << 4;
                            monster.maxY = row + 2 << 4;
                            monster.posX = col << 4;
                            monster.posY = row << 4;
                            this.game.actors.add(monster);
                            this.actors.add(monster);
                        }
                    }
                }
            }
        }
        // The spot sprite is loaded once per scene and reused across maps until unload clears it.
        if (this.spotAnim == null) {
            this.spotAnim = new Sprite(new Animation("/npc/map_direct.j10"));
        }
        if (this.animSpots == null) {
            this.animSpots = new CommandList();
        }
        final int rows = this.tileMap.getRows(1);
        final int cols = this.tileMap.getCols(1);
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                int tile;
                // Values 10 to 17 add a spot at frame 0. Sequence 0 comes from 10 and 14, 1 from
                // 13 and 17, 2 from 12 and 15, and 3 from 11 and 16. Values 10 to 13 sit at the
                // tile centre, 14 and 17 on the left edge, and 15 and 16 on the top edge; values
                // 18 to 20 match no case and add nothing.
                if ((tile = this.tileMap.getTile(1, row, col)) >= 10 && tile <= 20) {
                    switch (tile) {
                        case 10: {
                            this.animSpots.add(new int[] { 0, 0, (col << 4) + 8, (row << 4) + 8 });
                            break;
                        }
                        case 11: {
                            this.animSpots.add(new int[] { 3, 0, (col << 4) + 8, (row << 4) + 8 });
                            break;
                        }
                        case 12: {
                            this.animSpots.add(new int[] { 2, 0, (col << 4) + 8, (row << 4) + 8 });
                            break;
                        }
                        case 13: {
                            this.animSpots.add(new int[] { 1, 0, (col << 4) + 8, (row << 4) + 8 });
                            break;
                        }
                        case 14: {
                            this.animSpots.add(new int[] { 0, 0, col << 4, (row << 4) + 8 });
                            break;
                        }
                        case 15: {
                            this.animSpots.add(new int[] { 2, 0, (col << 4) + 8, row << 4 });
                            break;
                        }
                        case 16: {
                            this.animSpots.add(new int[] { 3, 0, (col << 4) + 8, row << 4 });
                            break;
                        }
                        case 17: {
                            this.animSpots.add(new int[] { 1, 0, col << 4, (row << 4) + 8 });
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Drops per-map state, so render returns early and computePath needs the next loadMap;
     * animSpots is left as an empty list, and mapRecords and spawnTable are kept.
     */
    public final void unload() {
        this.actors = null;
        this.animSpots = null;
        if (this.tileMap != null) {
            this.tileMap.release();
        }
        MapScene.pathFinder = null;
        this.spotAnim = null;
        this.animSpots = new CommandList();
        System.gc();
    }
    
    /**
     * Linear scan returning the position of the first row whose element 0 equals spawnId, or -1.
     */
    public final int indexOfSpawn(final int spawnId) {
        for (int i = 0; i < this.spawnTable.size(); ++i) {
            if (((int[])this.spawnTable.get(i))[0] == spawnId) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Removes the row for spawnId and rolls once with Util.random(0, 100), keeping each pair i
     * that Game.inRange accepts for element 2, i and the roll. A row of length 7 has two pairs: i
     * 1 reads elements 3 and 4, and i 2 reads 5 and 6. The spawnId must be present, and because
     * the row is removed, a second call with the same id does not find it.
     */
    public final void rollDrops(final int spawnId) {
        this.dropResults = new CommandList();
        final int[] array = (int[])this.spawnTable.get(this.indexOfSpawn(spawnId));
        this.spawnTable.remove(this.indexOfSpawn(spawnId));
        final int randomInt = Util.random(0, 100);
        for (int i = 1; i <= (array.length - 3) / 2; ++i) {
            if (Game.inRange(array[2], i, randomInt)) {
                this.dropResults.add(new int[] { array[1 + i * 2], Game.lookupValue(array[2 + i * 2]) });
            }
        }
    }
    
    public final void addNpc(final Npc npc) {
        this.addActor(npc);
    }
    
    public final void addWalker(final Actor walker) {
        this.addActor(walker);
    }
    
    /**
     * Centres the view on the actor horizontally and places it three quarters of the way down.
     * With viewHeight 220 the focus is posY minus 55, so an unclamped camera is posY minus 165 and
     * the actor shows at screen y 165.
     */
    public final void followCamera(final Actor actor) {
        MapScene.cameraX = scrollStep(MapScene.viewWidth, this.mapPixelWidth, actor.posX);
        MapScene.cameraY = scrollStep(MapScene.viewHeight, this.mapPixelHeight, actor.posY - MapScene.viewHeight / 4);
    }
    
    public final void render(final Graphics graphics) {
        // Before loadMap or after unload there is nothing to draw.
        if (this.actors == null) {
            return;
        }
        // The right and bottom clamps run before the left and top ones, so on a map narrower than
        // 176 the camera ends at 0: width 160 first gives -16, then 0.
        if (MapScene.cameraX + 176 > this.mapPixelWidth) {
            MapScene.cameraX = this.mapPixelWidth - 176;
        }
        if (MapScene.cameraY + 220 > this.mapPixelHeight) {
            MapScene.cameraY = this.mapPixelHeight - 220;
        }
        if (MapScene.cameraX < 0) {
            MapScene.cameraX = 0;
        }
        if (MapScene.cameraY < 0) {
            MapScene.cameraY = 0;
        }
        // Actors whose moveState is 11 are dropped, and the index steps back so the actor shifted
        // into slot i is not skipped.
        for (int i = 0; i < this.actors.size(); i++) {
            Actor actor;
            if ((actor = (Actor) this.actors.get(i)).moveState == 11) {
                this.removeActor(actor);
                i--;
            }
        }
        // Updates run before sorting, so the draw order uses this frame's positions.
        for (int i = 0; i < this.actors.size(); i++) {
            ((Actor) this.actors.get(i)).update();
        }

        final CommandList list = this.actors;
        // insertion sort by y so lower actors are drawn later; type 507 gets a 15 pixel offset
        for (int i = 1; i < list.size(); ++i) {
            for (int j = i; j > 0; --j) {
                final Actor current = (Actor) list.get(j);
                final Actor previous = (Actor) list.get(j - 1);
                int inFront;
                // For example, a 507 actor at y 100 that follows a plain actor at y 110 compares
                // 115 with 110 and stays after it in the list, so it is drawn later.
                if (current.typeId == 507 && previous.typeId != 507) {
                    inFront = ((current.posY + 15 < previous.posY) ? 1 : 0);
                }
                else if (previous.typeId == 507 && current.typeId != 507) {
                    inFront = ((current.posY < previous.posY + 15) ? 1 : 0);
                }
                else {
                    inFront = ((current.posY < previous.posY) ? 1 : 0);
                }
                if (inFront == 0) {
                    break;
                }
                final Actor swapped = (Actor)list.get(j);
                list.set(j, list.get(j - 1));
                list.set(j - 1, swapped);
            }
        }
        MapScene.frontCount = 0;
        MapScene.overlayCount = 0;
        // Actors with typeId 13 or 18 are moved to the head of the list, and frontCount records
        // how many were moved. The later loops that start at frontCount skip them.
        for (int i = 0; i < list.size(); ++i) {
            final Actor actor = (Actor)list.get(i);
            switch (actor.typeId) {
                case 13:
                case 18: {
                    // After slot i is removed and the actor is inserted at 0, the actors before i
                    // shift up by one and those after i stay put, so the loop neither skips nor
                    // revisits one. The moved actors end up in the reverse of their sorted order.
                    list.remove(actor);
                    list.insert(0, actor);
                    ++MapScene.frontCount;
                    break;
                }
                case 19: {
                    ++MapScene.overlayCount;
                    break;
                }
            }
        }

        // The order of the draw passes sets what overlaps what. First the base layers, then the
        // front actors, the markers, layer 2, the animated spots, an optional fill, the actors,
        // layer 3, and finally the typeId 19 actors.
        this.tileMap.drawBase(graphics, MapScene.cameraX, MapScene.cameraY);
        for (int i = 0; i < this.actors.size(); ++i) {
            final Actor trigger;
            // An overlapping typeId 17 actor that is not on exactly the same spot changes nothing
            // and the scan goes on, while a non-overlapping candidate met before a hit sets the
            // sequence to 0 first.
            if ((trigger = (Actor)this.actors.get(i)).typeId == 18) {
                for (int j = 0; j < this.actors.size(); ++j) {
                    final Actor other;
                    // A typeId 18 actor fires event 1 when a 15, 16 or 17 actor overlaps its
                    // 16x16 box. A 17 actor only triggers it when standing at exactly the same
                    // position, and is then changed to 16. An actor that does not overlap sends
                    // event 0. The break stops the scan at the first hit.
                    if ((other = (Actor)this.actors.get(j)).typeId == 16 || other.typeId == 17 || other.typeId == 15 || (other.mapId == 1001 && !Game.freeMove)) {
                        if (Util.rectsOverlap(trigger.posX - 8, trigger.posY - 16, 16, 16, other.posX - 6, other.posY - 5, 12, 5)) {
                            if (other.typeId != 17) {
                                trigger.sprite.setSequenceAt(1, 0, (byte)0);
                                break;
                            }
                            if (trigger.posX == other.posX && trigger.posY == other.posY) {
                                other.typeId = 16;
                                trigger.sprite.setSequenceAt(1, 0, (byte)0);
                                break;
                            }
                        }
                        else {
                            trigger.sprite.setSequenceAt(0, 0, (byte)0);
                        }
                    }
                }
            }
        }

        // The head-of-list actors from the move above are drawn before the clip below is set,
        // beneath every later layer.
        for (int i = 0; i < MapScene.frontCount; ++i) {
            final Actor actor;
            if (isVisible((actor = (Actor)this.actors.get(i)).posX, actor.posY, 0, 0)) {
                actor.draw(graphics);
            }
        }
        graphics.setClip(0, 0, MapScene.viewWidth, MapScene.viewHeight);
        // Shadows are centred on each visible actor, 2 pixels above its posY. The condition skips
        // typeId 19, the hero while freeMove is set, mapIds 0, 15, 20, 21, 22, 44 and 900 to 1000,
        // and kinds 481 to 500.
        for (int i = MapScene.frontCount; i < this.actors.size(); ++i) {
            final Actor actor;
            if (isVisible((actor = (Actor)this.actors.get(i)).posX, actor.posY, 0, 0) && actor.typeId != 19 && (actor.mapId != 1001 || !Game.freeMove) && actor.mapId != 22 && actor.mapId != 21 && actor.mapId != 20 && actor.mapId != 902 && actor.mapId != 0 && (actor.mapId < 900 || actor.mapId > 1000) && actor.mapId != 44 && actor.mapId != 15 && (actor.kind > 500 || actor.kind < 481)) {
                Util.drawImage(graphics, Game.mapShadowImage, actor.posX - Game.mapShadowImage.getWidth() / 2 - MapScene.cameraX, actor.posY - Game.mapShadowImage.getHeight() / 2 - MapScene.cameraY - 2);
            }
        }

        // A monster in game.actors that is within 32 pixels of the player, and less than 64 pixels
        // from the centre of its roaming box, takes moveState 15 and steps toward the player's
        // tile. A chaser that fails the test returns to state 0, so the box centre, which loadMap
        // puts on the spawn tile, acts as a leash.
        if (!Game.freeMove) {
            for (int i = 0; i < this.game.actors.size(); ++i) {
                final Actor object;
                if (Util.distance((object = (Actor)this.game.actors.get(i)).posX, object.posY, this.game.player.posX, this.game.player.posY) <= 32 && Util.distance(object.posX, object.posY, (object.minX + object.maxX) / 2, (object.minY + object.maxY) / 2) < 64) {
                    object.moveState = 15;
                    object.tileX = this.game.player.posX / 16;
                    object.tileY = this.game.player.posY / 16;
                    object.path = null;
                    Game.stepToward(object, object.tileX, object.tileY, 3);
                }
                else if (object.moveState == 15) {
                    object.setState(0);
                }
            }
        }
        this.tileMap.drawLayer(graphics, 2, 0, 0, MapScene.cameraX, MapScene.cameraY, MapScene.viewWidth, MapScene.viewHeight);
        if (this.animSpots != null) {
            for (int i = 0; i < this.animSpots.size(); ++i) {
                // Spots are drawn only within 32 pixels outside the 176 by 220 view, and a frame
                // advances only while its spot is drawn, so an off-screen spot resumes where it
                // stopped.
                if (((int[])this.animSpots.get(i))[2] - MapScene.cameraX > -32 && ((int[])this.animSpots.get(i))[2] - MapScene.cameraX <= 208 && ((int[])this.animSpots.get(i))[3] - MapScene.cameraY >= -32 && ((int[])this.animSpots.get(i))[3] - MapScene.cameraY <= 252) {
                    this.spotAnim.drawFrame(graphics, ((int[])this.animSpots.get(i))[2] - MapScene.cameraX, ((int[])this.animSpots.get(i))[3] - MapScene.cameraY, ((int[])this.animSpots.get(i))[0], ((int[])this.animSpots.get(i))[1]);
                    ((int[])this.animSpots.get(i))[1]++;
                    // The frame wraps to 0 once it passes the sequence's frame count.
                    if (((int[])this.animSpots.get(i))[1] > this.spotAnim.getFrameCount(((int[])this.animSpots.get(i))[0])) {
                        ((int[])this.animSpots.get(i))[1] = 0;
                    }
                }
            }
        }
        // The fill uses Game.effectType as its colour and covers every layer drawn so far; layer 3
        // is skipped below while the effect is on.
        if (Game.effectEnabled) {
            graphics.setClip(0, 0, MapScene.viewWidth, MapScene.viewHeight);
            graphics.setColor(Game.effectType);
            graphics.fillRect(0, 0, MapScene.viewWidth, MapScene.viewHeight);
        }
        for (int i = MapScene.frontCount; i < this.actors.size(); ++i) {
            final Actor actor;
            // Actors with kind between 480 and 500 are drawn in this pass only when nextState
            // is 10. The general pass below excludes them, so they stay hidden in other phases.
            if ((actor = (Actor)this.actors.get(i)).kind >= 480 && actor.kind <= 500 && Game.nextState == 10 && isVisible(actor.posX, actor.posY, 0, 0) && actor.typeId != 19) {
                actor.draw(graphics);
            }
        }
        // This general pass leaves out typeId 19, kinds 480 to 500 and the hero in freeMove, which
        // each have their own pass.
        for (int i = MapScene.frontCount; i < this.actors.size(); ++i) {
            final Actor actor;
            if (isVisible((actor = (Actor)this.actors.get(i)).posX, actor.posY, 0, 0) && actor.typeId != 19 && (actor.mapId != 1001 || !Game.freeMove) && (actor.kind < 480 || actor.kind > 500)) {
                actor.draw(graphics);
            }
        }
        if (!Game.effectEnabled) {
            this.tileMap.drawLayer(graphics, 3, 0, 0, MapScene.cameraX, MapScene.cameraY, MapScene.viewWidth, MapScene.viewHeight);
        }
        // typeId 19 actors are drawn last of the actor passes, above layer 3.
        for (int i = MapScene.frontCount; i < this.actors.size(); ++i) {
            final Actor actor;
            if (isVisible((actor = (Actor)this.actors.get(i)).posX, actor.posY, 0, 0) && actor.typeId == 19) {
                ((Actor)this.actors.get(i)).draw(graphics);
            }
        }

        // pick the nearest actor within 32 pixels of the hero as the current target
        if (Game.nextState != 32 && this.game.actorList != null && !this.game.waitingForDialog && !Game.freeMove) {
            // Targeting picks the closest eligible actor within 32 pixels of the hero. Each closer
            // candidate calls setTarget as the list is walked, so setTarget may run several times
            // in one frame. Actors with typeId 21 only count within 16 pixels and are not
            // passed to setTarget here.
            int nearestDistance = 32;
            int nearestIndex = -1;
            for (int i = 0; i < this.game.actorList.size(); ++i) {
                // Eligible mapIds are 0 to 899 and 1002 to 1999, since 1001 is left out, and the
                // next condition drops 15, 20 and 21.
                if ((((Actor)this.game.actorList.get(i)).mapId <= 899 && ((Actor)this.game.actorList.get(i)).mapId >= 0) || (((Actor)this.game.actorList.get(i)).mapId <= 1999 && ((Actor)this.game.actorList.get(i)).mapId >= 1001 && ((Actor)this.game.actorList.get(i)).mapId != 1001)) {
                    if (((Actor)this.game.actorList.get(i)).mapId != 15 && ((Actor)this.game.actorList.get(i)).mapId != 904 && ((Actor)this.game.actorList.get(i)).mapId != 20 && ((Actor)this.game.actorList.get(i)).mapId != 21) {
                        // A candidate must be strictly closer than the current best, which starts
                        // at 32. With distances 30, 20 and 25 in list order, the first and second
                        // each become the target and are turned to the hero, and the third is
                        // passed over.
                        if (nearestDistance > distance((Actor)this.game.actorList.get(i), this.game.player)) {
                            if (((Actor)this.game.actorList.get(i)).typeId != 21 && ((Actor)this.game.actorList.get(i)).typeId != 21) {
                                nearestDistance = distance((Actor)this.game.actorList.get(i), this.game.player);
                                nearestIndex = i;
                                // Each candidate taken here is cast to Npc, so eligible entries of
                                // game.actorList must be Npc instances, and each one gets
                                // moveState 0 and blocked set even if a closer one replaces it
                                // later.
                                this.game.faceHero((Actor)this.game.actorList.get(i));
                                ((Npc)this.game.actorList.get(i)).moveState = 0;
                                ((Npc)this.game.actorList.get(i)).blocked = true;
                            }
                            else if (distance((Actor)this.game.actorList.get(i), this.game.player) < 16) {
                                nearestDistance = distance((Actor)this.game.actorList.get(i), this.game.player);
                                nearestIndex = i;
                            }
                        }
                    }
                }
            }
            // The arrow sits 2 pixels above the top of the target's current frame, and targets of
            // kind 480 to 500 get no arrow.
            if (nearestIndex != -1) {
                if (((Actor)this.game.actorList.get(nearestIndex)).kind < 480 || ((Actor)this.game.actorList.get(nearestIndex)).kind > 500) {
                    Game.arrowCursor.drawAt(graphics, ((Actor)this.game.actorList.get(nearestIndex)).posX - MapScene.cameraX, ((Actor)this.game.actorList.get(nearestIndex)).posY - MapScene.cameraY - ((Actor)this.game.actorList.get(nearestIndex)).sprite.getHeight(((Actor)this.game.actorList.get(nearestIndex)).frame) - 2);
                    Game.arrowCursor.advance();
                }
                // triggered is cleared on every actor before it is set on the chosen one, so at
                // most one actor has it set.
                for (int i = 0; i < this.game.actorList.size(); ++i) {
                    ((Actor)this.game.actorList.get(i)).triggered = false;
                }
                ((Actor)this.game.actorList.get(nearestIndex)).triggered = true;
                // A target with rank 0 switches to moveState 12 and faces the hero.
                if (((Actor)this.game.actorList.get(nearestIndex)).rank == 0) {
                    ((Actor)this.game.actorList.get(nearestIndex)).moveState = 12;
                    this.game.faceHero((Actor)this.game.actorList.get(nearestIndex));
                }
            }
            else {
                // With no target, triggered is cleared everywhere and any actor in state 12
                // returns to 0, so state 12 lasts only while an actor stays the target.
                for (int i = 0; i < this.game.actorList.size(); ++i) {
                    ((Actor)this.game.actorList.get(i)).triggered = false;
                    if (((Actor)this.game.actorList.get(i)).moveState == 12) {
                        ((Actor)this.game.actorList.get(i)).moveState = 0;
                    }
                }
            }
        }
        // In freeMove the hero is skipped by the shadow and general passes and is drawn here with
        // its shadow, after layer 3 and the typeId 19 actors.
        if (this.game.player.mapId == 1001 && Game.freeMove) {
            Util.drawImage(graphics, Game.mapShadowImage, this.game.player.posX - Game.mapShadowImage.getWidth() / 2 - MapScene.cameraX, this.game.player.posY - Game.mapShadowImage.getHeight() / 2 - MapScene.cameraY);
            this.game.player.draw(graphics);
        }

        if (MapScene.snowActive) {
            final int width = MapScene.viewWidth;
            final int height = MapScene.viewHeight;
            final int camX = MapScene.cameraX;
            final int camY = MapScene.cameraY;
            if (!MapScene.particlesReady) {
                MapScene.particleX = new int[MapScene.particleCapacity];
                MapScene.particleY = new int[MapScene.particleCapacity];
                MapScene.particleVel = new int[MapScene.particleCapacity];
                MapScene.particleKind = new byte[MapScene.particleCapacity];
                for (int i = 0; i < MapScene.particleCount; ++i) {
                    // Seeding sets x to 8 pixels per index without the camera offset, so with 50
                    // particles it runs from 0 to 392, and the first wrap folds it into the view;
                    // y starts at a random height inside the view.
                    MapScene.particleX[i] = i << 3;
                    MapScene.particleY[i] = Util.random(0, 100) * height / 100 + camY;
                    MapScene.particleVel[i] = Math.abs(MapScene.particleSpeed + Util.random(0, 5));
                    MapScene.particleKind[i] = (byte)Util.random(0, 6);
                }
                MapScene.particlesReady = true;
            }
            graphics.setColor(14803425);
            graphics.setClip(0, 0, width, height);
            if (MapScene.snowActive && MapScene.flashTimer <= 1) {
                MapScene.flashTimer = MapScene.flashMinDelay + Util.random(0, 80);
                final int abs = Math.abs(Util.random(0, 5));
            }
            for (int i = 0; i < MapScene.particleCount; ++i) {
                if (MapScene.snowActive) {
                    if (MapScene.particleKind[i] == 0) {
                        MapScene.particleY[i] += 5;
                        MapScene.particleX[i] -= 3;
                    }
                    else {
                        MapScene.particleY[i] += 7;
                        MapScene.particleX[i] -= 5;
                    }
                    // wrap particles around the visible area
                    MapScene.particleY[i] = (MapScene.particleY[i] - camY + height) % height + camY;
                    MapScene.particleX[i] = (MapScene.particleX[i] - camX + width) % width + camX;
                    final int roll;
                    // A roll above 8 raises particleVel and one below 2 lowers it, and the two
                    // bounds below keep it between 0 and 5.
                    if ((roll = Util.random(0, 10)) > 8) {
                        ++MapScene.particleVel[i];
                    }
                    if (roll < 2) {
                        --MapScene.particleVel[i];
                    }
                    if (MapScene.particleVel[i] < 0) {
                        MapScene.particleVel[i] = 0;
                    }
                    if (MapScene.particleVel[i] > 5) {
                        MapScene.particleVel[i] = 4;
                    }
                }
                if (MapScene.particleKind[i] == 0) {
                    graphics.drawLine(MapScene.particleX[i] - camX, MapScene.particleY[i] - camY, MapScene.particleX[i] - camX - 1, MapScene.particleY[i] - camY + 1);
                }
                else {
                    graphics.drawLine(MapScene.particleX[i] - camX, MapScene.particleY[i] - camY, MapScene.particleX[i] - camX - 7, MapScene.particleY[i] - camY + 13);
                }
            }
        }
        // The shaken camera is written after this frame's drawing, so it takes effect on the next
        // frame, after the clamps at the top of render, which also cover the upper edges that this
        // block does not clamp. With cameraShakeMax 0 the first frame restores the saved camera at
        // once.
        if (this.isCameraShaking) {
            if (!this.isCameraBeingRepositioned) {
                this.cameraShakePrevX = MapScene.cameraX;
                this.cameraShakePrevY = MapScene.cameraY;
                this.isCameraBeingRepositioned = true;
            }
            if (this.cameraShakeTick == this.cameraShakeMax) {
                this.cameraShakeTick = 0;
                this.isCameraShaking = false;
                this.isCameraBeingRepositioned = false;
                MapScene.cameraX = this.cameraShakePrevX;
                MapScene.cameraY = this.cameraShakePrevY;
            }
            else {
                if (this.cameraShakeX != 0) {
                    MapScene.cameraX = this.cameraShakePrevX + Util.random(- this.cameraShakeX, this.cameraShakeX);
                    if (MapScene.cameraX < 0) {
                        MapScene.cameraX = 0;
                    }
                }
                if (this.cameraShakeY != 0) {
                    MapScene.cameraY = this.cameraShakePrevY + Util.random(- this.cameraShakeY, this.cameraShakeY);
                    if (MapScene.cameraY < 0) {
                        MapScene.cameraY = 0;
                    }
                }
                ++this.cameraShakeTick;
            }
        }
        // The tint covers the whole 176 by 220 screen, over the map, the actors and the snow.
        if (this.showTintOverlay) {
            Util.fillAlpha(graphics, 0, 0, 176, 220, this.tintColor, this.tintAlpha);
        }
        // Because && binds tighter than ||, each snowing frame has a small random chance of a full
        // white frame, and flashCountdown 0 forces the second one. A flash at -1 sets the count to
        // 2 and decrements it to 1, the next frame leaves 0, and the frame after that draws white
        // again and ends at -1.
        if (MapScene.snowActive && Util.random(0, 1000) < 5 || this.flashCountdown == 0) {
            Util.fillAlpha(graphics, 0, 0, 176, 220, 16777215, 255);
            if (this.flashCountdown < 0) {
                this.flashCountdown = 2;
            }
        }
        --this.flashCountdown;
        // The title box is drawn last, above every effect.
        drawHud();
    }

    /**
     * The box width is the title's pixel width, plus twice the padding from layoutTable for the
     * current frameIndex, plus 2 pixels per character; mapTitle must be non-null.
     */
    public final void drawHud() {
        Game.fillRect(4, 4, Game.font.stringWidth(MapScene.mapTitle) + (Game.layoutTable[Game.frameIndex][2] << 1) + (MapScene.mapTitle.length() << 1) - 4, Game.font.getHeight() + 2, 16773558);
        game.drawText(Game.font.stringWidth(MapScene.mapTitle) / 2 + Game.layoutTable[Game.frameIndex][2] + MapScene.mapTitle.length() + 1, Game.font.getHeight() / 2 + 4, MapScene.mapTitle, 1);
        Game.drawHeaderBar(2, 2, Game.font.stringWidth(MapScene.mapTitle) + (Game.layoutTable[Game.frameIndex][2] << 1) + (MapScene.mapTitle.length() << 1), Game.font.getHeight() + 4 + 2);
    }
    
    private static int distance(final Actor actor, final Actor other) {
        return Util.distance(actor.posX, actor.posY, other.posX, other.posY);
    }
    
    /**
     * Point test with a 15-pixel margin on each side of the view; every call here passes 0 for
     * width and height. With cameraX 100 and viewWidth 176, x from 85 to 291 counts as visible.
     */
    private static boolean isVisible(final int x, final int y, final int width, final int height) {
        boolean visible = true;
        if (x + width < MapScene.cameraX - 15 || x > MapScene.cameraX + MapScene.viewWidth + width + 15 || y + height < MapScene.cameraY - 15 || y > MapScene.viewHeight + MapScene.cameraY + height + 15) {
            visible = false;
        }
        return visible;
    }
    
    /**
     * Runs only when snow is off. It sets 50 particles and clears the arrays, so the next render
     * reallocates them at particleCapacity and seeds them.
     */
    public static void startSnow(final int particleSpeed) {
        if (!MapScene.snowActive) {
            MapScene.snowActive = true;
            MapScene.particlesReady = false;
            MapScene.particleX = null;
            MapScene.particleY = null;
            MapScene.particleVel = null;
            MapScene.particleKind = null;
            MapScene.particleCount = 50;
        }
    }

    /**
     * particlesReady is left true with null arrays; render touches the arrays only while
     * snowActive is set, and startSnow sets particlesReady back to false before snow resumes.
     */
    public static void stopSnow() {
        MapScene.snowActive = false;
        MapScene.particlesReady = true;
        MapScene.particleX = null;
        MapScene.particleY = null;
        MapScene.particleVel = null;
        MapScene.particleKind = null;
    }

    /**
     * The tick is not reset here, because render resets it when a shake ends. Calling this during
     * a shake keeps the camera saved at its start and changes only the amplitude and length.
     */
    public final void startShake(final int cameraShakeX, final int cameraShakeY, final int cameraShakeMax) {
        this.isCameraShaking = true;
        this.cameraShakeX = cameraShakeX;
        this.cameraShakeY = cameraShakeY;
        this.cameraShakeMax = cameraShakeMax;
    }
    
    /**
     * Converts the actor's pixel position to a clamped row and column and asks the finder for a
     * path to the target; pathFinder comes from loadMap, so this needs a loaded map.
     */
    public static void computePath(final Actor actor, final int targetCol, final int targetRow, final int mode) {
        actor.path = MapScene.pathFinder.findPath(clampRow(actor.posY), clampColumn(actor.posX), targetCol, targetRow, 16);
    }
    
    /**
     * The probe point is the tile centre, col times 16 plus 8, so col 3 and row 2 give (56, 40).
     * Out-of-range tiles and tiles with value 1 on layer 1 are not walkable.
     */
    public final boolean isWalkable(final int col, final int row) {
        if (col >= 0 && row >= 0 && row < this.tileMap.getRows(1) && col < this.tileMap.getCols(1)) {
            if (this.tileMap.getTile(1, row, col) == 1) {
                return false;
            }
            for (int i = 0; i < this.actors.size(); ++i) {
                final Actor actor;
                // Only actors passing the one-sided distance check are examined. An actor with no
                // sprite ends the scan with true.
                if (isVisible((actor = (Actor)this.actors.get(i)).posX, actor.posY, 0, 0) && (col << 4) + 8 - actor.posX <= 12 && (row << 4) + 8 - actor.posY <= 5) {
                    // A typeId 20 actor blocks any tile whose centre lies within 16 pixels of it
                    // on both axes.
                    if (actor.typeId == 20 && Math.abs((col << 4) + 8 - actor.posX) < 16 && Math.abs((row << 4) + 8 - actor.posY) < 16) {
                        return false;
                    }
                    if (actor.sprite == null) {
                        return true;
                    }
                    // Sprite boxes whose element 1 is 10 act as solid. Elements 2 to 5 give their
                    // x and y offsets from the actor and their width and height, tested against a
                    // 12 by 5 box at the tile centre.
                    if (actor.sprite.getBoxCount() > 0) {
                        for (int j = 0; j < actor.sprite.getBoxCount(); ++j) {
                            if (actor.sprite.getBoxValue(j, (byte)1) == 10 && Util.rectsOverlap((col << 4) + 8, (row << 4) + 8, 12, 5, actor.posX + actor.sprite.getBoxValue(j, (byte)2), actor.posY + actor.sprite.getBoxValue(j, (byte)3), actor.sprite.getBoxValue(j, (byte)4), actor.sprite.getBoxValue(j, (byte)5))) {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }
    
    // counts steps in the given direction until a free tile is reached (at most 21)
    private int countFreeTiles(final int x, final int y, final int step, final int direction) {
        int count = 0;
        int currentX = x;
        int currentY = y;
        int row = clampRow(y);
        int col = clampColumn(x);
        // Tile value 0 is the only value that ends the walk, so a start that is already free
        // returns 0, and so does a start with a negative row or column. Steps are in pixels, so
        // with step 4 one blocked 16-pixel tile costs about four steps.
        if (row >= 0 && col >= 0) {
            while (this.tileMap.getTile(1, row, col) != 0) {
                switch (direction) {
                    case 0: {
                        currentY += step;
                        break;
                    }
                    case 1: {
                        currentX -= step;
                        break;
                    }
                    case 2: {
                        currentX += step;
                        break;
                    }
                    case 3: {
                        currentY -= step;
                        break;
                    }
                }
                ++count;
                row = clampRow(currentY);
                col = clampColumn(currentX);
                if (row < 0 || col < 0 || count > 20) {
                    break;
                }
            }
            return count;
        }
        return 0;
    }
    
    /**
     * When blocked in a direction, this compares the runs of blocked tiles on the two
     * perpendicular sides (countFreeTiles counts the steps to a free tile) and turns toward the
     * shorter one. Ties go to 0 for directions 1 and 2, to 2 for 0 and to 1 for 3.
     * The move of 4 pixels only happens if canMove and findBlockingObject allow it, but the facing
     * is updated either way.
     */
    public final void tryTurn(final Actor actor, final int step, final int direction) {
        int newDirection = -100;
        switch (direction) {
            case 0: {
                // The probes start 6 pixels to each side of the foot centre and 4 pixels below it.
                // With counts of 3 to the left and 5 to the right, the result is 1, a turn to the
                // left.
                final int first = this.countFreeTiles(actor.posX - 6, actor.posY + 4, 4, 1);
                final int second = this.countFreeTiles(actor.posX + 6, actor.posY + 4, 4, 2);
                if (first >= second) {
                    newDirection = 2;
                    break;
                }
                if (first < second) {
                    newDirection = 1;
                }
                break;
            }
            case 1: {
                // The probes start 10 pixels left of centre, one at foot level scanning down and
                // one 5 pixels higher scanning up.
                final int first = this.countFreeTiles(actor.posX - 6 - 4, actor.posY, 4, 0);
                final int second = this.countFreeTiles(actor.posX - 6 - 4, actor.posY - 5, 4, 3);
                if (first > second) {
                    newDirection = 3;
                    break;
                }
                if (first <= second) {
                    newDirection = 0;
                }
                break;
            }
            case 2: {
                final int first = this.countFreeTiles(actor.posX + 6 + 4, actor.posY - 5, 4, 3);
                final int second = this.countFreeTiles(actor.posX + 6 + 4, actor.posY, 4, 0);
                if (first >= second) {
                    newDirection = 0;
                    break;
                }
                if (first < second) {
                    newDirection = 3;
                }
                break;
            }
            case 3: {
                final int first = this.countFreeTiles(actor.posX - 6, actor.posY - 5 - 4, 4, 1);
                final int second = this.countFreeTiles(actor.posX + 6, actor.posY - 5 - 4, 4, 2);
                if (first > second) {
                    newDirection = 2;
                    break;
                }
                if (first <= second) {
                    newDirection = 1;
                }
                break;
            }
        }
        if (newDirection != -100) {
            // The step and box match a 12 by 5 foot box moving 4 pixels, and findBlockingObject
            // must also report no box in the way.
            if (this.canMove(actor, 4, newDirection, 12, 5) && this.findBlockingObject(actor, newDirection, 6) < 0) {
                switch (newDirection) {
                    case 0: {
                        actor.posY += 4;
                        break;
                    }
                    case 1: {
                        actor.posX -= 4;
                        break;
                    }
                    case 2: {
                        actor.posX += 4;
                        break;
                    }
                    case 3: {
                        actor.posY -= 4;
                        break;
                    }
                }
            }
            actor.facing = newDirection;
        }
    }
    
    /**
     * Checks whether a width x height foot box can move step pixels in the given direction. Two
     * corner tiles are tested against solid tile 1, and then actors with typeId 16 and 20, boxes
     * (17) other than the mover, plus 21 and 22 with kind 401-479, are checked for overlap. Any
     * index below 0 means blocked.
     */
    public final boolean canMove(final Actor actor, final int step, final int direction, final int width, final int height) {
        int x = 0;
        int y = 0;
        int row1 = 0;
        int col1 = 0;
        int row2 = 0;
        int col2 = 0;
        switch (direction) {
            case 0: {
                // Moving down or up tests the two bottom or two top corners of the shifted box on
                // one row, while moving left or right tests the top and bottom of the leading edge
                // in one column. For a box at posY 32 moving left, y 32 is row 2, but a typeId 17
                // mover uses 31, which is row 1.
                x = actor.posX - width / 2;
                y = actor.posY + step;
                if (actor.typeId == 17) {
                    --y;
                }
                row1 = clampRow(y);
                col1 = clampColumn(x);
                row2 = clampRow(y);
                col2 = clampColumn(x + width);
                break;
            }
            case 1: {
                x = actor.posX - width / 2 - step;
                y = actor.posY;
                if (actor.typeId == 17) {
                    --y;
                }
                row1 = clampRow(y);
                col1 = clampColumn(x);
                row2 = clampRow(y - height);
                col2 = clampColumn(x);
                break;
            }
            case 2: {
                x = actor.posX + width / 2 + step;
                y = actor.posY;
                if (actor.typeId == 17) {
                    --y;
                }
                row1 = clampRow(y);
                col1 = clampColumn(x);
                row2 = clampRow(y - height);
                col2 = clampColumn(x);
                break;
            }
            case 3: {
                x = actor.posX - width / 2;
                y = actor.posY - height - step;
                row1 = clampRow(y);
                col1 = clampColumn(x);
                row2 = clampRow(y);
                col2 = clampColumn(x + width);
                break;
            }
        }
        // A negative row or column blocks the move, while past the bottom or right edge the clamps
        // test the last tile instead.
        if (col1 >= 0 && col2 >= 0 && row1 >= 0 && row2 >= 0) {
            if (this.tileMap.getTile(1, row1, col1) != 1 && this.tileMap.getTile(1, row2, col2) != 1) {
                int checkY = y;
                int checkX = x;
                for (int i = 0; i < this.actors.size(); ++i) {
                    final Actor other;
                    // Blockers are tested as 16 by 17 boxes whose bottom edge lies just below
                    // their position, and a typeId 17 actor of the same kind as the mover is
                    // passed over.
                    if (((other = (Actor)this.actors.get(i)).typeId == 16 || other.typeId == 20 || other.typeId == 17 && other.kind != actor.kind) && Util.rectsOverlap(checkX, checkY, width, height, other.posX - 8, other.posY - 16, 16, 17)) {
                        return false;
                    }
                    // These shifts change checkX and checkY themselves, so actors later in the
                    // loop are tested against the shifted box too.
                    if ((other.typeId == 21 || other.typeId == 22) && other.kind < 480 && other.kind >= 401) {
                        if (actor.facing == 1 || actor.facing == 2) {
                            checkY -= height / 2;
                        }
                        if (actor.facing == 2) {
                            checkX -= width / 2;
                        }
                        if (Util.rectsOverlap(checkX, checkY, width, height, other.posX - 7, other.posY - 8, 14, 8)) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Returns the index of the first typeId 17 actor, within the kind range, whose box meets
     * the mover's 12x5 foot box shifted 6 pixels in the given direction. It returns -1 when there
     * is none. The reach parameter is not used.
     */
    public final int findBlockingObject(final Actor actor, final int direction, final int reach) {
        for (int i = 0; i < this.game.actorList.size(); ++i) {
            final Actor other;
            // Candidates come from game.actorList, and an actor sharing the mover's mapId is
            // passed over. For example, moving right from (100, 50) gives a 12 by 5 box at (100,
            // 45).
            if ((other = (Actor)this.game.actorList.get(i)).typeId == 17 && other.mapId != actor.mapId && other.kind < 480 && other.kind >= 401 && Util.rectsOverlap(originX(actor, direction, 6, 12), originY(actor, direction, 6, 5), 12, 5, other.posX - 8, other.posY - 16, 16, 16)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Left edge of a width-wide foot box centred on posX, shifted by offset for left and right
     * moves: posX 100, width 12 and offset 6 give 88 for left and 100 for right. Unknown
     * directions give -1.
     */
    private static int originX(final Actor actor, final int direction, final int offset, final int width) {
        switch (direction) {
            case 0:
            case 3: {
                return actor.posX - width / 2;
            }
            case 1: {
                return actor.posX - width / 2 - offset;
            }
            case 2: {
                return actor.posX - width / 2 + offset;
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Top edge of a height-tall box ending at posY, shifted down or up by offset: posY 50, height
     * 5 and offset 6 give 51 for down, 45 for left and right, and 39 for up.
     */
    private static int originY(final Actor actor, final int direction, final int offset, final int height) {
        switch (direction) {
            case 0: {
                return actor.posY - height + offset;
            }
            case 1:
            case 2: {
                return actor.posY - height;
            }
            case 3: {
                return actor.posY - height - offset;
            }
            default: {
                return -1;
            }
        }
    }
    
    // pushes the actor at the given index away from the walker if there is room
    public final boolean tryStep(final Actor walker, final int index, final int option) {
        final Actor pushed = (Actor)this.game.actorList.get(index);
        // The pushed actor's 14 by 11 box, shifted 2 pixels in the walker's facing, is the space
        // that must be clear of other actors.
        final int checkX = originX(pushed, walker.facing, 2, 14);
        final int checkY = originY(pushed, walker.facing, 2, 11);
        final int range = 4;
        // The ternary is 0 only when both axis gaps exceed 4 pixels, so a push needs the walker
        // within 4 pixels on at least one axis, and canMove must clear a 2-pixel move of a 14 by
        // 11 box.
        if ((Math.abs(pushed.posX - walker.posX) > range && Math.abs(pushed.posY - walker.posY) > range ? 0 : 1) != 0 && this.canMove(pushed, 2, walker.facing, 14, 11)) {
            int blocked = 0;
            for (int i = 0; i < this.game.actorList.size(); ++i) {
                final Actor other;
                // Other actors of a different kind block the push unless they have typeId 18 or
                // mapId 1001.
                if ((other = (Actor)this.game.actorList.get(i)).kind != pushed.kind && other.typeId != 18 && other.mapId != 1001 && Util.rectsOverlap(checkX, checkY, 14, 11, other.posX - 7, other.posY - 11, 14, 11)) {
                    blocked = 1;
                    break;
                }
            }
            if (blocked == 0) {
                // The 2-pixel move happens only when the pushed actor is on the far side of the
                // walker. With facing 2, walker x 100 and pushed x 98, nothing moves, but the
                // method still returns true.
                switch (walker.facing) {
                    case 0: {
                        if (pushed.posY > walker.posY) {
                            pushed.posY += 2;
                        }
                        break;
                    }
                    case 1: {
                        if (pushed.posX < walker.posX) {
                            pushed.posX -= 2;
                        }
                        break;
                    }
                    case 2: {
                        if (pushed.posX > walker.posX) {
                            pushed.posX += 2;
                        }
                        break;
                    }
                    case 3: {
                        if (pushed.posY < walker.posY) {
                            pushed.posY -= 2;
                        }
                        break;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }
}
