/*
 * Implements the commands and conditions that a game script calls, plus static helpers that split
 * and parse delimited number strings. Condition methods read the shared `Game` state (level
 * actors, `bagList`, bonus and tab lists, last input) and return booleans. Action methods change
 * that state: they switch maps, load levels, place actors, move spawn entries and toggle flags.
 * Shops and select windows take two calls each: `openShop` or `openSelectWindow` sets up state,
 * then the matching update method is polled until it returns true. The select window sets
 * `choiceMade`, which `isChosen` reads until `clearChoice` resets it.
 */
package unnamed;

import dream.Game;
import dream.GameConfig;

public class ActionHandler
{
    Game game;
    int spacing;
    public int shopStep;
    public CommandList shopList;
    public int animStep;
    public boolean choiceMade;
    int[] animFrames;
    public int animCount;

    public ActionHandler()
    {
    }

    public ActionHandler(final Game game)
    {
        // Only this constructor sets `game`; after the no-argument constructor every instance
        // method that touches `game` throws a NullPointerException.
        spacing = 3 * Game.layoutTable[0][3];
        this.game = game;
    }

    /**
     * `limit` is the number of splits to make, and a negative value means no limit, because
     * decrementing it from -1 does not reach 0. For example, splitLimit("a, b,c", ",", 1) adds
     * "a", drops the limit to 0 and returns {"a", "b,c"}; a null separator or a limit of 0 returns
     * the whole trimmed text as one token.
     */
    public static String[] splitLimit(final String text, final String separator, int limit) {
        if (separator == null || limit == 0) {
            final String[] result = new String[1];
            result[0] = text.trim();
            return result;
        }
        final CommandList tokens = new CommandList();
        int searchFrom = 0;
        int found;
        while ((found = text.indexOf(separator, searchFrom)) != -1) {
            tokens.add(text.substring(searchFrom, found).trim());
            searchFrom = found + 1;
            if (--limit == 0) {
                break;
            }
        }
        // The text after the last split is always added, so n splits give n+1 tokens, with empty
        // strings where separators are adjacent.
        tokens.add(text.substring(searchFrom, text.length()).trim());
        final String[] result = new String[tokens.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (String)tokens.get(i);
        }
        return result;
    }

    // Returns -32768 when the key is not present
    public static int binarySearchShort(final short[] arr, final int key) {
        int low = 0;
        int high = arr.length - 1;
        while (low <= high) {
            // `+` binds tighter than `>>`, so this is (low + high) >> 1. The array must be sorted
            // ascending; with duplicates, any matching index may be returned.
            final int mid = low + high >> 1;
            final int midVal = arr[mid];
            if (key < midVal) {
                high = mid - 1;
            }
            else {
                if (key <= midVal) {
                    return mid;
                }
                low = mid + 1;
            }
        }
        return -32768;
    }

    public static int[] parseIntList(final String text, final String separator) {
        final String[] tokens = splitLimit(text, separator, -1);
        final int[] result = new int[tokens.length];
        for (int i = 0; i < result.length; ++i) {
            // Hex goes through `Long.parseLong` so that values above `Integer.MAX_VALUE` still
            // parse and then wrap: "0xFFFFFFFF" becomes -1. A token that is neither form throws
            // NumberFormatException.
            if (tokens[i].startsWith("0x")) {
                result[i] = (int)Long.parseLong(tokens[i].substring(2).toUpperCase(), 16);
            }
            else {
                result[i] = Integer.parseInt(tokens[i]);
            }
        }
        return result;
    }

    /**
     * Splits rows first and then each row into columns, so rows may differ in length: "1,2;3" with
     * "," and ";" gives {{1,2},{3}}.
     */
    public static int[][] parseIntMatrix(final String text, final String columnSeparator, final String rowSeparator) {
        final String[] rows = splitLimit(text, rowSeparator, -1);
        final int[][] result = new int[rows.length][];
        for (int i = 0; i < result.length; ++i) {
            result[i] = parseIntList(rows[i], columnSeparator);
        }
        return result;
    }

    public boolean isPreviousMap(final String otherMap)
    {
        return game.previousLevel.equals(otherMap);
    }

    public boolean isCellOpen(final int col, final int row)
    {
        return Game.gameData.isWalkable(col, row);
    }

    public boolean isTargetInRect(final int actorId, final int minX, final int minY, final int width, final int height)
    {
        // While `nextState` is 32, every rectangle test fails.
        if (Game.nextState == 32) {
            return false;
        }
        // The level's actor list is searched first, then `bagList`. Bounds are inclusive at both
        // ends, so a width of 4 accepts five columns. A type-17 actor only counts while
        // `isPlayerBlocked()` is true.
        final int spriteIndex = Game.indexOfItem(game.actorList, actorId);
        Actor actor;
        if (spriteIndex < 0) {
            final int globalIndex = Game.indexOfItem(Game.bagList, actorId);
            if (globalIndex < 0) {
                return false;
            }
            actor = (Actor)Game.bagList.get(globalIndex);
            if (actor.posX < minX || actor.posX > minX + width || actor.posY < minY || actor.posY > minY + height) {
                return false;
            }
            if (actor.typeId == 17 && !game.isPlayerBlocked()) {
                return false;
            }
        }
        else {
            actor = (Actor)game.actorList.get(spriteIndex);
            if (actor.posX < minX || actor.posX > minX + width || actor.posY < minY || actor.posY > minY + height) {
                return false;
            }
            if (actor.typeId == 17 && !game.isPlayerBlocked()) {
                return false;
            }
        }
        return true;
    }

    public boolean isTeamSizeAtLeast(final int count)
    {
        // A count of zero or less is always met.
        if (Game.bagList.size() >= count) {
            return true;
        }
        return false;
    }

    public boolean isInTeam(final int id)
    {
        for (int i = 0; i < Game.bagList.size(); ++i) {
            // Matches on `mapId`, whereas the other `bagList` lookups in this class match on
            // `kind`.
            if (((Actor)Game.bagList.get(i)).mapId == id) {
                return true;
            }
        }
        return false;
    }

    public boolean hasEnoughOfItem(final int id, final int need) {
        int count = 0;
        // For ids 100–200 and -1, the stored bonus amount and every equipped copy across the team
        // are added together. For example, bonus entry {105, 2}, need 3 and one member equipping
        // 105 gives 2 + 1 = 3, so the result is true. If several bonus entries share the id, the
        // last one's amount is kept.
        if ((id >= 100 && id <= 200) || id == -1) {
            for (int j = 0; j < Game.bonusList.size(); ++j) {
                if (((int[])Game.bonusList.get(j))[0] == id) {
                    if (((int[])Game.bonusList.get(j))[1] >= need) {
                        return true;
                    }
                    count = ((int[])Game.bonusList.get(j))[1];
                }
            }
            for (int j = 0; j < Game.bagList.size(); ++j) {
                for (int k = 0; k < ((BattleContext)Game.bagList.get(j)).equipmentIds.length; ++k) {
                    if (((BattleContext)Game.bagList.get(j)).getEquipmentId(k) == id) {
                        ++count;
                    }
                }
            }
            if (count >= need) {
                return true;
            }
            return false;
        }
        else if (id >= 0 && id <= 99) {
            for (int j = 0; j < Game.allTabs.size(); ++j) {
                if (((int[])Game.allTabs.get(j))[0] == id) {
                    if (((int[])Game.allTabs.get(j))[1] >= need) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    public boolean isActorTriggered(final int id)
    {
        final int index = game.indexOfUnit(id);
        // False when the unit is not in the current level, so party-only actors never count.
        return index >= 0 && ((Actor)game.actorList.get(index)).selected;
    }

    public void clearSelection()
    {
        game.selectOnly(-1);
    }

    public boolean isChosen(final int action) {
        // Stays true after a select window finishes until `clearChoice` runs, so repeated checks
        // in one script keep succeeding.
        if (game.lastInput == action && choiceMade) {
            return true;
        }
        return false;
    }

    public void clearChoice()
    {
        choiceMade = false;
        game.resetSelection();
    }

    public boolean isActorInAction(final int id, final int col, final int row) {
        if (Game.isPaused()) {
            return false;
        }
        final int spriteIndex = game.indexOfUnit(id);
        Actor actor = null;
        // When several global actors share the spawn id, the last one wins; if none match, the
        // actor is not there and so not at the position.
        if (spriteIndex < 0) {
            for (int i = 0; i < Game.bagList.size(); ++i) {
                if (((Actor)Game.bagList.get(i)).kind == id) {
                    actor = (Actor)Game.bagList.get(i);
                }
            }
        }
        else {
            actor = (Actor)game.actorList.get(spriteIndex);
        }
        if (actor == null) {
            return false;
        }
        // The column is compared with the sprite's sequence and the row, minus one, with its
        // frame: row 3 matches frame 2.
        if (actor.sprite.getSequence() == col && actor.sprite.getFrame() == row - 1) {
            return true;
        }
        return false;
    }

    public void enterMap(final String mapName)
    {
        game.inTrade = true;
        // "map" is never stored as the previous level, so `isPreviousMap` compares against the
        // last real level entered.
        if (!game.currentLevel.equals("map")) {
            game.previousLevel = game.currentLevel;
        }
        game.currentLevel = mapName;
        game.startWipe(0, 0, 0, false);
        game.nextSubMode = 0;
        game.mapReady = true;
        Game.nextState = 10;
        // Music is refreshed only when flagged dirty, and the flag is cleared so the next map
        // change skips it.
        if (Game.musicDirty) {
            game.updateMusic();
            Game.musicDirty = false;
        }
    }

    public void loadLevel(final String name) {
        if (Game.isPaused()) {
            return;
        }
        // The spawn table is replaced before loading, so spawn entries recorded by `transferItem`
        // for the old map are not carried over.
        Game.gameData.spawnTable = new CommandList();
        Game.gameData.loadMap(name, 176, 220);
        Game.gameData.mapPath = name;
        MapScene.uiImagePath = Game.getIconPath();
        Game.gameData.mapFlag = Game.gameData.getMapValue();
        // A map value of 0 stops snow, 1 starts it at 50, and any other value leaves the current
        // snow state unchanged.
        switch (Game.gameData.mapFlag) {
            case 0: {
                MapScene.stopSnow();
                break;
            }
            case 1: {
                MapScene.startSnow(50);
                break;
            }
        }
        Game.mapDescriptions = null;
        // The map descriptions are dropped before the hint to collect, so their memory can be
        // reclaimed.
        System.gc();
    }

    /** readText: the .dlg file the following dialogs and cutscene texts are read from. */
    public void loadDialog(final String name) {
        Game.messageText = name;
    }

    public void createActor(final int dx, final int dy)
    {
        game.addActor(dx, dy);
    }

    /**
     * Corners may be given in either order; the range is normalised. For example, from (5,2) to
     * (3,2) gives minX 3, maxX 5 and position (5,2). A single cell sets `moveMode` 0 and any
     * larger area sets 3. A party actor is found by `kind`, with the last match winning.
     */
    public void setActorBounds(final int id, final int fromCol, final int fromRow, final int toCol, final int toRow) {
        CommandList list = game.actorList;
        int index;
        if ((index = game.indexOfUnit(id)) < 0) {
            for (int i = 0; i < Game.bagList.size(); ++i) {
                if (((Actor)Game.bagList.get(i)).kind == id) {
                    index = i;
                    list = Game.bagList;
                }
            }
            if (index < 0) {
                return;
            }
        }
        final Actor actor = (Actor)list.get(index);
        actor.minX = ((fromCol <= toCol) ? fromCol : toCol);
        actor.minY = ((fromRow <= toRow) ? fromRow : toRow);
        actor.maxX = ((fromCol >= toCol) ? fromCol : toCol);
        actor.maxY = ((fromRow >= toRow) ? fromRow : toRow);
        actor.posX = fromCol;
        actor.posY = fromRow;
        if (fromCol == toCol && fromRow == toRow) {
            actor.moveMode = 0;
        }
        else {
            actor.moveMode = 3;
        }
    }

    public void setActorDialog(final int actorId, final int[][][] dialogs) {
        // The dialogs are tied to whatever file name `loadDialog` last stored, so `loadDialog` has
        // to be called before this.
        game.setNpcData(actorId, Game.messageText, dialogs);
    }

    public void playCutscene(final String text)
    {
        Game.progressManager.tick();
        game.playCutscene(text);
    }

    public void setActorState(final int cellId, final int x, final int y, final int mode)
    {
        if (Game.isPaused()) {
            return;
        }
        Game.messageBox.setActorState(cellId, x, y, mode);
    }

    public void openSaveWindow() {
        game.scriptRunning = true;
        Game.messageBox.openSaveWindow();
    }

    public boolean isSaveWindowClosed()
    {
        // Meant to be polled after `openSaveWindow`: `scriptRunning` tracks whether the window is
        // still open, and true is returned once it closes.
        game.scriptRunning = !Game.messageBox.isSaveWindowClosed();
        return !game.scriptRunning;
    }

    public void openShop(final String imagePath)
    {
        shopStep = 0;
        game.scriptRunning = true;
        // The argument is parsed as an integer shop id; non-numeric text throws
        // NumberFormatException.
        shopList = Game.loadShopStock(Integer.parseInt(imagePath));
        game.setScreen(Game.nextState);
        game.enabledOptions = new boolean[] { false, false, false };
        int u = 0;
        for (int j = 0; j < 3; ++j) {
            if (Game.filterByCategory(j, shopList).size() != 0) {
                game.enabledOptions[j] = true;
            }
        }
        // Select the first non-empty tab
        for (int j = 0; j < 3; ++j) {
            if (game.enabledOptions[j] && u == 0) {
                game.currentList = Game.filterByCategory(j, shopList);
                u = 1;
                game.tabIndex = j;
            }
        }
        // These two images are loaded only when missing. The shop's closing step clears
        // `sharedImage` and the menu sheets but keeps `uiSheet`.
        if (Game.sharedImage == null) {
            Game.sharedImage = Util.loadImage("/UI/shop_name.png");
        }
        if (Game.uiSheet == null) {
            Game.uiSheet = Util.loadImage("/UI/ui_2.png");
        }
        game.menuIconSheet = Util.loadImage("/UI/ui_3.png");
        game.hasSpecialItem = true;
        Game.menuLocked = true;
        Game.menuButtonSheet = Util.loadImage("/UI/ui_1.png");
        game.scrollIndex = 0;
        game.currentList.selected = 0;
    }

    public boolean updateShop()
    {
        // Returns true right away when no shop is active, because `hasSpecialItem` is set only by
        // `openShop` and cleared when it closes.
        if (!game.hasSpecialItem) {
            return true;
        }
        // Step 0 resets the idle timer once. Step 1 draws and takes input every call. Once
        // `shopStep` reaches 2, the shop releases its images, unlocks the menu and reports done.
        switch (shopStep) {
            case 0: {
                ++shopStep;
                game.resetIdle();
                break;
            }
            case 1: {
                if (game.idleExpired()) {
                    game.showPopup = true;
                }
                else {
                    game.showPopup = false;
                }
                // The frame is redrawn whenever `needsRedraw` is set. At menuState 0 without it,
                // the frame is skipped only while the idle popup shows over a non-empty list.
                if ((game.menuState == 0 || game.needsRedraw) && (!game.showPopup || game.menuState != 0 || game.currentList == null || game.currentList.size() == 0 || game.needsRedraw)) {
                    // Centres the panel on the 176×220 screen; a panelWidth of 150 gives x = 13.
                    game.drawFrame((176 - Game.panelWidth) / 2, (220 - Game.panelHeight) / 2, Game.panelWidth, Game.panelHeight);
                }
                game.drawItemPanel((176 - Game.panelWidth) / 2 + Game.layoutTable[0][2], (220 - Game.panelHeight + 2 * Game.layoutTable[0][3]) / 2, Game.panelWidth - 2 * Game.layoutTable[0][2], Game.panelHeight - 2 * Game.layoutTable[0][3] - Game.layoutTable[Game.confirmButtonRow][3], game.listRows, game.currentList);
                break;
            }
            case 2: {
                Game.sharedImage = null;
                game.menuIconSheet = null;
                game.hasSpecialItem = false;
                Game.menuLocked = false;
                Game.menuButtonSheet = null;
                game.scriptRunning = false;
                return true;
            }
        }
        // Input is read after drawing and only during step 1, so steps 0 and 2 never react to
        // keys.
        if (shopStep == 1) {
            game.handleInput();
        }
        return false;
    }

    public void openSelectWindow(final int[] args)
    {
        if (Game.isPaused()) {
            return;
        }
        this.animFrames = args;
        game.scriptRunning = true;
        this.animStep = 0;
        this.animCount = 0;
        // Presetting `lastInput` to 1 defines which action `isChosen(1)` will see if the window
        // closes without another input.
        game.lastInput = 1;
        game.animTick = 0;
    }

    /**
     * Five-step sequence: play, draw panel, animate until done, one idle frame, then set
     * choiceMade and restart; returns true from the final step on.
     */
    public boolean updateSelectWindow()
    {
        switch (animStep) {
            case 0: {
                ++animStep;
                game.showCardDetails(animFrames);
                break;
            }
            case 1: {
                ++animStep;
                animCount = 0;
                game.drawFrame((176 - Game.panelWidth) / 2, (220 - Game.panelHeight) / 2, Game.panelWidth, Game.panelHeight);
                break;
            }
            case 2: {
                game.drawFrame((176 - Game.panelWidth) / 2, (220 - Game.panelHeight) / 2, Game.panelWidth, Game.panelHeight);
                // Step 2 repeats every call until `drawCardPanel` reports true; `animCount`, reset
                // in step 1, counts those calls, including the finishing one.
                if (game.drawCardPanel((176 - Game.panelWidth + 2 * Game.layoutTable[0][2]) / 2, (220 - Game.panelHeight + 2 * Game.layoutTable[0][3]) / 2, Game.panelWidth - 2 * Game.layoutTable[0][2], Game.panelHeight - 2 * Game.layoutTable[0][3])) {
                    ++animStep;
                }
                ++animCount;
                break;
            }
            case 3: {
                ++animStep;
                break;
            }
            case 4: {
                choiceMade = true;
                game.scriptRunning = false;
                // Going back to step 0 means a caller that keeps polling after true replays the
                // whole window from `showCardDetails`.
                animStep = 0;
                break;
            }
        }
        // This runs inside ProgressManager.tick's poll, which walks the tasks again itself once
        // the window has closed; a tick from here would poll this window again without end.
        return choiceMade;
    }

    public void playTrackByNumber(final int number)
    {
        // Builds the resource path from the number: 3 plays "/music/sg3.mid", looping because of
        // the true argument.
        game.playMusic("/music/sg" + number + ".mid", true);
        game.updateMusic();
    }

    public void onKeyAction(final int key)
    {
        // Keys 9 and 8 also raise `hasPending2` before the menu opens.
        if (key == 9 || key == 8) {
            game.hasPending2 = true;
        }
        game.openMenu(key);
    }

    public boolean canExit()
    {
        return Game.isLocked(Game.activeMenu);
    }

    public void setLoadingTip(final int key) {
        if (Game.isPaused()) {
            return;
        }
        game.loadingTipKey = key;
        game.showLoadingTip = true;
    }

    public void openCity(final int index)
    {
        // `index` goes straight into `flagArray` with no range check.
        game.flagArray[index] = true;
    }

    public void enableInput()
    {
        Game.menuLocked = false;
    }

    public void disableInput()
    {
        Game.menuLocked = true;
    }

    public void setPhase(final int value)
    {
        game.phase = value;
    }

    public void applySoundOption(final String option)
    {
        // Only the exact string "true" turns hard mode on and adds type 8 to `itemTypes`; any
        // other text turns it off. A null option throws.
        if (option.equals("true")) {
            Game.hardMode = true;
            GameConfig.itemTypes = new byte[] { 2, 3, 4, 8, 6, 7 };
        }
        else {
            Game.hardMode = false;
            GameConfig.itemTypes = new byte[] { 2, 3, 4, 6, 7 };
        }
    }

    public void setLanguageCode(final String code) {
        if (Game.isPaused()) {
            return;
        }
        Game.languageCode = code;
    }

    public void setFlag(final int buttonIndex, final int state) {
        // `buttonIndex` is 1-based: 1 sets `nodeUnlocked[0]`, and 0 throws
        // ArrayIndexOutOfBoundsException.
        game.nodeUnlocked[buttonIndex - 1] = (state != 0);
    }

    /**
     * `item[0]` is the object id and `item[1]` the mode. Mode 0 records the array only while the
     * object's quantity is 0. Mode 1 always records it, empties the object and sets sprite
     * sequence 0 to 1. Any other mode does nothing. Removing an existing entry first keeps one
     * spawn entry per id, and the caller's array is stored as given.
     */
    public void transferItem(final int[] item) {
        final Actor actor = game.findObjectById(item[0]);
        if (actor == null) {
            return;
        }
        if (item[1] == 0) {
            if (actor.quantity == 0) {
                final int index = Game.gameData.indexOfSpawn(item[0]);
                if (index >= 0) {
                    Game.gameData.spawnTable.remove(index);
                }
                Game.gameData.spawnTable.add(item);
            }
        }
        else if (item[1] == 1) {
            final int index = Game.gameData.indexOfSpawn(item[0]);
            if (index >= 0) {
                Game.gameData.spawnTable.remove(index);
            }
            Game.gameData.spawnTable.add(item);
            actor.quantity = 0;
            if (actor.sprite != null) {
                actor.sprite.setSequenceAt(0, 1, (byte)0);
            }
        }
    }
}
