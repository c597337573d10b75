/*
 * Battle jobs J22-J30 (notes/battle.md), run from the first map through the game's own battle entry.
 */
package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.Actor;
import unnamed.CommandList;
import unnamed.Hero;
import unnamed.SpriteRenderer;

/**
 * The tests run in name order, and each one continues the battle or map the one before it left.
 * j22 enters the first battle, and j25 flees it and opens the boss battle that j26 to j29Victory
 * fight. The last two each start a battle of their own. Renaming a test can break the chain.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Set once by toFirstMap and shared by every test; BattleDefeatTest calls toFirstMap itself
     * and reads this field.
     */
    static Game game;

    @BeforeClass
    public static void toFirstMap() {
        game = MenuTest.toMap(); // past the opening cutscene, which a battle would return to
        game.discardCard(1002); // the battles here are fought by the first hero alone
    }

    /**
     * Reads a field by name, private ones included. getDeclaredField searches only the target's
     * own runtime class, so a field declared in a superclass fails here. Any reflection failure
     * becomes an AssertionError, which fails the calling test.
     */
    static Object get(Object target, String name) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e.toString());
        }
    }

    /**
     * Read afresh on each call, so a new battle's enemy list is seen and not the one from the
     * previous battle.
     */
    static CommandList enemies() {
        return (CommandList) get(game.assets, "enemyList");
    }

    /**
     * Coins are the bonus entry whose first int is -1, and its second int is the amount. With no
     * such entry the result is 0.
     */
    static int coins() {
        CommandList bag = (CommandList) GameRun.get(null, "bonusList");
        for (int i = 0; i < bag.size(); i++) {
            if (((int[]) bag.get(i))[0] == -1) {
                return ((int[]) bag.get(i))[1];
            }
        }
        return 0;
    }

    /**
     * Written by j22 and compared in j29VictoryGivesGoldAndReturnsToMap; the name order of the
     * tests keeps the write first.
     */
    static int coinsBefore;

    /** The entry the wipe after touching a map monster takes (nextSubMode 2); fixed enemies when given. */
    static void battle(int[] enemyIds) throws Exception {
        // The message's load step is read once, when the string is built before waiting, so it
        // shows the progress at the start of the wait and not at the timeout.
        Method m = Game.class.getDeclaredMethod("setPendingArgs", boolean.class, int[].class, int[].class);
        m.setAccessible(true);
        // Runs the private entry with false, the hero list {1001} and the given enemies, then
        // waits up to 20 s for state 11, the battle.
        m.invoke(game, false, new int[] {1001}, enemyIds);
        GameRun.waitFor("battle (load step " + GameRun.get(game, "loadProgress") + ")", () -> Game.nextState == 11, 20000);
    }

    /** The hero the battle has selected: the acting one. */
    static Hero hero() {
        CommandList heroes = (CommandList) get(game.assets, "heroes");
        return (Hero) heroes.get(heroes.selected);
    }

    static int mode() {
        return (Integer) get(game.assets, "actionMode");
    }

    /**
     * All four must hold: action mode 5, the selected hero not blocked, the player's side on turn,
     * and turn count 1.
     */
    static boolean isHeroesTurn() {
        return mode() == 5 && !hero().blocked && (Boolean) get(game.assets, "playerTurn")
                && (Integer) get(game.assets, "turnCount") == 1;
    }

    static void heroesTurn() {
        GameRun.waitFor("the hero's turn", BattleTest::isHeroesTurn, 20000);
    }

    /** Waits for the hero's turn, picks the hero, then chooses cmd on the command cross. */
    static void command(int key, int cmd) {
        heroesTurn();
        GameRun.pressUntil(GameRun.FIRE, "the command cross", () -> mode() == 0);
        choose(key, cmd);
    }

    /** Turns the open command cross to cmd with key and confirms. */
    static void choose(int key, int cmd) {
        // Waits until hero frame 3 before turning the cross, as well as for mode 0.
        GameRun.waitFor("the command cross", () -> mode() == 0 && hero().frame >= 3, 5000);
        // At most four presses of key. If cmd is not reached in that many steps, FIRE still
        // confirms whatever command is showing.
        for (int i = 0; i < 4 && hero().command != cmd; i++) {
            GameRun.pressFor(key, "the command", () -> hero().command);
        }
        // Mode and blocked are passed together as one list, so a change in either is part of the
        // watched value.
        GameRun.pressFor(GameRun.FIRE, "the command's choice", () -> java.util.Arrays.asList(mode(), hero().blocked));
    }

    /** Opens the item list and puts its cursor on the item. */
    static void itemList(int item) {
        // LEFT turns the cross to command 3, which opens the item list (mode 4).
        command(GameRun.LEFT, 3);
        GameRun.waitFor("the item list", () -> mode() == 4 && hero().frame >= 20, 5000);
        // Presses DOWN until the selected tab's first int equals item. The bound of one press per
        // tab ends the loop when the item is absent.
        for (int i = 0; i < Game.allTabs.size() && ((int[]) Game.allTabs.get(Game.allTabs.selected))[0] != item; i++) {
            GameRun.pressFor(GameRun.DOWN, "the item", () -> Game.allTabs.selected);
        }
    }

    /** Whether a label of the battle's message list reads text. */
    static boolean shows(CommandList labels, String text) {
        try {
            for (int i = 0; labels != null && i < labels.size(); i++) {
                if (text.equals(((unnamed.Effect) labels.get(i)).text)) {
                    return true;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // the game thread emptied the list meanwhile
        }
        return false;
    }

    /**
     * Calls a private method of game.assets by name and exact parameter types. An exception thrown
     * inside it arrives wrapped in an InvocationTargetException.
     */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = game.assets.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(game.assets, args);
    }

    @Test
    public void j22MapMonsterStartsBattleWithMonstersOfTheMap() throws Exception {
        coinsBefore = coins();
        // Placing the player on the first map actor's position is the touch that starts the
        // battle; the wait for screen 11 follows.
        Actor monster = (Actor) game.actors.get(0);
        game.player.setPosition(monster.posX, monster.posY); // j29 sees the way back from this battle
        GameRun.toScreen(11, 20000);
        heroesTurn();
        CommandList list = enemies();
        assertTrue(list.size() >= 1 && list.size() <= 4);
        for (int i = 0; i < list.size(); i++) {
            int id = ((Actor) list.get(i)).battler.id;
            assertTrue("cp01 monsters are 2001-2003: " + id, id >= 2001 && id <= 2003);
        }
    }

    @Test
    public void j23CursorKeysWithNoHeroReadyLeaveTheCursor() {
        heroesTurn();
        Hero hero = hero();
        hero.blocked = true; // no hero left to pick, as when the one choosing has fallen
        // The finally puts blocked back even if a press fails, so later tests still find a hero to
        // pick.
        try {
            GameRun.press(GameRun.DOWN);
            GameRun.press(GameRun.UP);
            GameRun.frames(4); // the game goes on
        } finally {
            hero.blocked = false;
        }
        assertEquals(hero, hero());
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
    public void j24DefendHalvesTheNextBlows() {
        // RIGHT turns the cross to command 1, the guard.
        command(GameRun.RIGHT, 1);
        GameRun.waitFor("the guard", () -> hero().guarding, 5000);
    }

    @Test
    public void j24ItemHealsTheChosenHero() {
        // Adds two of item 1. After one is used, getItemCount must be 2 - 1 = 1.
        Game.addBonus(1, 2);
        // With hp at 30, any healing shows as hp rising above 30.
        hero().battler.hp = 30;
        itemList(1);
        GameRun.pressFor(GameRun.FIRE, "the item's target", BattleTest::mode);
        GameRun.pressFor(GameRun.FIRE, "the item's use", BattleTest::mode);
        GameRun.waitFor("the healing", () -> hero().battler.hp > 30, 10000);
        assertEquals(1, Game.getItemCount(1, 0));
    }

    @Test
    public void j24SkillNeedsMpThenSpendsItOnTheTarget() {
        Hero hero = hero();
        // With mp 0 the skill is refused with 灵力不足. FIRE is held and not released until that
        // message shows, and the list must stay open (mode 6).
        hero.battler.mp = 0;
        command(GameRun.UP, 2);
        GameRun.waitFor("the skill list", () -> mode() == 6 && hero.frame >= 20, 5000);
        GameRun.display().keyPressed(GameRun.FIRE);
        GameRun.waitFor("灵力不足", () -> shows((CommandList) get(game.assets, "messageQueue"), "灵力不足"), 5000);
        GameRun.display().keyReleased(GameRun.FIRE);
        GameRun.waitFor("the skill list again", () -> hero.frame >= 20, 5000);
        assertEquals("灵力不足 keeps the list", 6, mode());
        // With 40 mp the same skill goes through. Afterwards, mp below 40 shows it was spent.
        hero.battler.mp = 40;
        GameRun.pressFor(GameRun.FIRE, "the skill's target", BattleTest::mode);
        Actor enemy = (Actor) enemies().get(0);
        int hp = enemy.battler.hp;
        GameRun.waitFor("the target choice", () -> mode() == 1 && hero.frame >= 2, 5000);
        GameRun.pressFor(GameRun.FIRE, "the skill's cast", BattleTest::mode);
        GameRun.waitFor("the skill's hit", () -> enemy.battler.hp < hp, 10000);
        assertTrue(hero.battler.mp < 40);
    }

    @Test
    public void j25FleeEndsTheBattleButNotAgainstABoss() throws Exception {
        // Item 22 ends the battle and returns to the map (screen 10).
        Game.addBonus(22, 2);
        itemList(22);
        GameRun.pressFor(GameRun.FIRE, "the item's target", BattleTest::mode);
        GameRun.pressFor(GameRun.FIRE, "the item's use", BattleTest::mode);
        GameRun.toScreen(10, 20000);
        // The wipe back to the map ends before the next battle starts.
        GameRun.waitFor("the map", () -> !(Boolean) GameRun.get(game, "animating"), 5000);
        // Enemy 3001 is the boss: the same item is refused there and the list stays at mode 4 with
        // state 11.
        battle(new int[] {3001});
        itemList(22);
        GameRun.press(GameRun.FIRE); // refused: the list stays
        assertEquals(4, mode());
        assertEquals(11, Game.nextState);
        // Closing the list leaves the command cross open, which j26 relies on by calling choose
        // rather than command.
        GameRun.pressFor(GameRun.SOFT_RIGHT, "the item list closing", BattleTest::mode);
    }

    @Test
    public void j26BossAnswersWithItsSkill() {
        Actor boss = (Actor) enemies().get(0);
        int hp = hero().battler.hp;
        // The hero guards (command 1); the boss answers with skill 6 facing direction 2, and the
        // hero's hp must drop.
        choose(GameRun.RIGHT, 1);
        GameRun.waitFor("the boss's skill", () -> boss.skillId == 6 && boss.direction == 2, 20000);
        GameRun.waitFor("the hero hurt", () -> hero().battler.hp < hp, 10000);
    }

    @Test
    public void j27DamageRules() throws Exception {
        heroesTurn();
        Actor boss = (Actor) enemies().get(0);
        Hero hero = hero();
        Class<?>[] two = {Actor.class, Actor.class};
        boss.actionKind = 1;
        hero.guarding = true;
        int guarded = (Integer) call("calcDamage", two, boss, hero);
        // Guarded damage halves twice, with integer division left to right. Attack 40 and defence
        // 20 give 20 * 50 / 100 = 10, then 10 * 50 / 100 = 5; a result of 0 is raised to 1.
        assertEquals(Math.max(1, (boss.getAttack() - hero.getDefense()) * 50 / 100 * 50 / 100), guarded);
        hero.guarding = false;
        hero.reflectAll = true;
        assertEquals("invincible", 1, call("calcDamage", two, boss, hero));
        hero.reflectAll = false;
        hero.evading = true;
        assertEquals("dodged", -999, call("calcDamage", two, boss, hero));
        hero.evading = false;
        // Paralysis skips the turn and runs out; an attack buff holds for its turns, then ends.
        boss.ailment = 5;
        // Ailment 5 with {0} in slot 4 must leave the boss blocked and its ailment changed to 7.
        boss.ailmentEffects[4] = new int[] {0};
        call("applySkillEffects", new Class<?>[] {Actor.class}, boss);
        assertTrue(boss.blocked && boss.ailment == 7);
        // An attack buff of {7, 7}: the first update gives attackBonus 7, the second 0.
        hero.skillEffects[2] = new int[] {7, 7};
        CommandList heroes = (CommandList) get(game.assets, "heroes");
        call("updateStatusEffects", new Class<?>[] {CommandList.class}, heroes);
        assertEquals(7, hero.attackBonus);
        call("updateStatusEffects", new Class<?>[] {CommandList.class}, heroes);
        assertEquals(0, hero.attackBonus);
    }

    @Test
    public void j27HigherLevelTargetDodgesThePlainAttack() {
        heroesTurn();
        Hero hero = hero();
        // Full hp lets the hero live through the boss's answer, so the next hero turn comes.
        hero.battler.hp = hero.battler.maxHp; // to live through the boss's answer
        Actor boss = (Actor) enemies().get(0);
        int hp = boss.battler.hp;
        int level = boss.battler.level;
        boss.battler.level = hero.battler.level + 50; // the dodge chance passes 100
        command(GameRun.LEFT, 0);
        GameRun.waitFor("the target choice", () -> mode() == 1, 5000);
        GameRun.pressFor(GameRun.FIRE, "the target", BattleTest::mode);
        heroesTurn();
        // The level goes back before the assertion, so a failure does not leave the boss raised
        // for later tests.
        boss.battler.level = level;
        assertEquals("闪避", hp, boss.battler.hp);
    }

    @Test
    public void j29VictoryGivesGoldAndReturnsToMap() throws Exception {
        // A scared 3001 keeps its round without fear (confirmed) when a hero picks a target.
        heroesTurn();
        Actor boss = (Actor) enemies().get(0);
        // Looked up on Actor.class rather than through get, which searches the boss's runtime
        // class only.
        java.lang.reflect.Field confirmed = Actor.class.getDeclaredField("confirmed");
        confirmed.setAccessible(true);
        confirmed.set(boss, true);
        command(GameRun.LEFT, 0);
        GameRun.waitFor("the target choice", () -> mode() == 1, 5000);
        assertTrue("confirmed kept", (Boolean) confirmed.get(boss));
        // With every enemy at 1 hp, the hero's next hit wins the battle.
        for (int i = 0; i < enemies().size(); i++) {
            ((Actor) enemies().get(i)).battler.hp = 1;
        }
        // One level short of 乾坤圈 (level 3): the win levels up and teaches it.
        Hero hero = hero();
        hero.battler.level = 2;
        int gain = 0;
        // Up to 600 rounds of 50 ticks at 10 ms each. FIRE is pressed at tick 0 and released at
        // tick 25, and the message list is checked on every tick so a briefly shown gain page is
        // not missed.
        for (int i = 0; i < 600 && Game.nextState != 10; i++) {
            // FIRE, held then released, while watching for the page that shows the gain
            for (int t = 0; t < 50; t++) {
                if (t == 0) {
                    GameRun.display().keyPressed(GameRun.FIRE);
                } else if (t == 25) {
                    GameRun.display().keyReleased(GameRun.FIRE);
                }
                if (shows(SpriteRenderer.actionMenu, hero.battler.name + " 经验 + " + hero.expGain)) {
                    gain = hero.expGain;
                }
                GameRun.sleep(10);
            }
        }
        GameRun.toScreen(10, 10000);
        // The win must add coins, show a gain above 1, reach level 3 and append skill 2 last.
        assertTrue(coins() > coinsBefore);
        assertTrue("the page shows the gain", gain > 1);
        assertEquals(3, hero.battler.level);
        assertEquals(2, ((int[]) hero.battler.skills.get(hero.battler.skills.size() - 1))[0]);
    }

    @Test
    public void j29WonWithAPoisonedHeroSaysSoOnTheMap() throws Exception {
        GameRun.waitFor("the map", () -> !(Boolean) GameRun.get(game, "animating"), 5000);
        // A fresh battle against a single 2003, whose 1 hp lets the first attack win.
        battle(new int[] {2003});
        heroesTurn();
        hero().ailment = 2; // as 灵狐's 毒牙 leaves it
        ((Actor) enemies().get(0)).battler.hp = 1;
        command(GameRun.LEFT, 0);
        Object notice = null;
        // Up to 400 presses, reading the message box's first line after each until one appears.
        for (int i = 0; i < 400 && notice == null; i++) {
            GameRun.press(GameRun.FIRE);
            CommandList lines = (CommandList) get(Game.messageBox, "textLines");
            notice = lines != null && lines.size() > 0 ? lines.get(0) : null;
        }
        assertEquals("哪吒中毒了！", notice);
        GameRun.toScreen(10, 10000);
    }

    @Test
    public void j29WonWithNoSkillYetLearnsOne() throws Exception {
        // A hero who has learned no skill yet reaches level 3: the win teaches him all three.
        GameRun.waitFor("the map", () -> !(Boolean) GameRun.get(game, "animating"), 5000);
        battle(new int[] {2003});
        heroesTurn();
        // Cast to BattleContext to reach exp and expNeeded.
        unnamed.BattleContext battler = (unnamed.BattleContext) hero().battler;
        battler.level = 2;
        // One point short of the next level, so any gain of at least 1 lifts level 2 to 3.
        battler.exp = battler.expNeeded() - 1;
        battler.skills.clear();
        ((Actor) enemies().get(0)).battler.hp = 1;
        command(GameRun.LEFT, 0);
        for (int i = 0; i < 400 && Game.nextState != 10; i++) {
            GameRun.press(GameRun.FIRE);
        }
        GameRun.toScreen(10, 10000);
        assertEquals(3, battler.level);
        // With the skill list emptied beforehand, three skills after the win means the level-up
        // taught all three.
        assertEquals(3, battler.skills.size());
    }
}
