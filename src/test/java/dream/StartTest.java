package dream;

import static dream.GameRun.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import unnamed.TextBox;

/** J2-J9 from behind the activation check, one game run: each test goes on from the previous one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static Game g;

    @BeforeClass
    public static void startGame() {
        g = start();
    }

    static int intOf(String field) {
        return ((Integer) get(g, field)).intValue();
    }

    /** The option bar has stopped moving and takes keys. */
    static boolean barReady() {
        return intOf("titlePhase") == 1 && intOf("optionBarWidth") > ((short[][]) get(g, "optionFrames"))[intOf("optionIndex")][2];
    }

    /** Moves the title's option bar to the entry and confirms it. */
    static void choose(int bar) {
        for (int i = 0; i < 6 && intOf("optionIndex") != bar; i++) {
            pressFor(RIGHT, "the option", () -> intOf("optionIndex"));
        }
        assertEquals(bar, intOf("optionIndex"));
        pressUntil(FIRE, "the option's screen", () -> Game.nextState != 2 || (Boolean) get(g, "dialogActive"));
    }

    /** From the map: the system menu's last entry, "退出游戏", leads back to the title's option bar. */
    static void exitToTitle() {
        onMap();
        pressUntil(SOFT_LEFT, "the system menu", () -> Game.nextState == 16);
        pressFor(UP, "the entry", () -> get(g, "selectedIndex"));
        pressFor(FIRE, "the screen", () -> Game.nextState);
        toScreen(2, 15000);
        waitFor("the title prompt", () -> intOf("scrollX") >= 1, 5000);
        pressUntil(FIRE, "the option bar", () -> intOf("titlePhase") == 1);
    }

    @Test
    public void j02MusicQuestionLeadsToTitle() {
        toScreen(0, 3000);
        toScreen(35, 10000);
        pressUntil(SOFT_LEFT, "the title", () -> Game.nextState == 2);
        assertEquals(Boolean.TRUE, get(g, "musicOn"));
    }

    /** The RGB of the image's pixel at x, y. */
    static int rgb(Object image, int x, int y) {
        int[] p = new int[1];
        ((javax.microedition.lcdui.Image) image).getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    @Test
    public void j03TitleOptionBarCyclesWithWrap() {
        waitFor("the title prompt", () -> intOf("scrollX") >= 1, 5000);
        // the logo is drawn after the wheel's strips, each of which clips to itself
        int logo = rgb(get(g, "titleImage"), 64, 28);
        waitFor("the logo", () -> pixels(logo, 40, 60, 96, 100) > 0, 2000);
        pressUntil(FIRE, "the option bar", () -> intOf("titlePhase") == 1);
        waitFor("the option bar taking keys", StartTest::barReady, 3000);
        // the selected option's label is drawn after the bar's ends, each of which clips to itself
        short[] label = ((short[][]) get(g, "optionFrames"))[intOf("optionIndex")];
        int color = rgb(get(g, "optionImage"), label[0] + label[2] / 2, label[1] + label[3] / 2);
        waitFor("the option's label", () -> pixels(color, 60, 40, 56, 110) > 0, 2000);
        pressFor(LEFT, "the option", () -> intOf("optionIndex"));
        assertEquals(5, intOf("optionIndex"));
        pressFor(RIGHT, "the option", () -> intOf("optionIndex"));
        assertEquals(0, intOf("optionIndex"));
    }

    @Test
    public void j04NewGameReachesFirstMapWithPartyAndNoMoney() throws Exception {
        choose(0);
        waitFor("the first map", () -> Game.nextState == 10 || Game.nextState == 32, 20000);
        assertEquals("/spa/cp01.spa", get(g, "currentLevel"));
        assertEquals(3, ((unnamed.CommandList) get(g, "actionList")).size());
        Method coins = Game.class.getDeclaredMethod("coinBalance");
        coins.setAccessible(true);
        assertEquals(0, coins.invoke(null));
        // the story's opening scene plays; its dialogs go on with 5
        for (int i = 0; i < 100 && (i < 4 || Game.nextState != 10); i++) {
            press(FIRE);
        }
        assertEquals(10, Game.nextState);
    }

    @Test
    public void j05ContinueListsSavedSlots() {
        saveFirstSlot(g); // what a save point's openSaveWindow does
        assertTrue(((boolean[]) get(null, "recordPresent"))[0]);
        exitToTitle();
        choose(1);
        waitFor("the slot list", () -> (Boolean) get(g, "dialogActive"), 3000);
        assertTrue(((long[]) get(null, "slotPlayTimes"))[0] > 0);
        // "总游戏时间" on the selected slot's white, drawn after the slot's cells clipped
        waitFor("the play time's label", () -> pixels(0xFFFFFF, 32, 44, 40, 18) < 40 * 18, 2000);
        assertEquals(1001, ((int[][]) get(null, "slotPartyIds"))[0][0]);
        pressFor(DOWN, "the slot", () -> get(g, "selectedRow"));
        press(FIRE); // an empty slot: nothing changes
        assertEquals(2, Game.nextState);
        pressFor(SOFT_RIGHT, "the slot list", () -> get(g, "dialogActive"));
        assertEquals(Boolean.FALSE, get(g, "dialogActive"));
        choose(1);
        waitFor("the slot list", () -> (Boolean) get(g, "dialogActive"), 3000);
        pressUntil(FIRE, "the saved game", () -> Game.nextState != 2); // slot 0 loads
        toScreen(10, 20000);
        frames(12);
        assertEquals(1001, g.player.mapId);
        assertTrue(g.indexOfUnit(1001) >= 0 && g.indexOfUnit(1) >= 0); // the scene set itself up again
        exitToTitle();
    }

    @Test
    public void j06HelpScrollsAndReturns() {
        choose(3);
        toScreen(4, 3000);
        int total = intOf("helpTotal"), lines = intOf("helpLines");
        assertTrue(total + " lines, " + lines + " shown", total > lines);
        pressFor(DOWN, "the help's line", () -> intOf("helpScroll"));
        assertEquals(1, intOf("helpScroll"));
        pressFor(UP, "the help's line", () -> intOf("helpScroll"));
        pressFor(UP, "the help's line", () -> intOf("helpScroll"));
        assertEquals(total - lines, intOf("helpScroll"));
        pressUntil(FIRE, "the title", () -> Game.nextState == 2);
        choose(4);
        toScreen(5, 3000);
        pressUntil(SOFT_RIGHT, "the title", () -> Game.nextState == 2);
    }

    @Test
    public void j06TextPagingWrapsHelpToWidth() {
        TextBox box = new TextBox(Game.font.getHeight());
        box.loadText("/script/word.txt", 0);
        String text = new String(box.getChars());
        box.layout(Game.font, 1, 102, 3 * (Game.font.getHeight() + 1) - 1);
        assertTrue(box.getLineCount() > 3);
        assertTrue(box.getWidth() <= 102 && box.getWidth() > 102 - 2 * Game.font.charWidth('中'));
        assertEquals((box.getLineCount() + 2) / 3, box.getPageCount());
        assertEquals(3 * (Game.font.getHeight() + 1) - 1, box.getTextHeight());
        box.setText(text + "\n\n" + text);
        box.layout(Game.font, 1, 102, 10000);
        assertEquals(1, box.getPageCount());
    }

    @Test
    public void j07MusicSettingTogglesAtOnce() {
        choose(2);
        toScreen(23, 3000);
        pressFor(FIRE, "the music", () -> get(g, "musicOn"));
        assertEquals(Boolean.FALSE, get(g, "musicOn"));
        pressFor(FIRE, "the music", () -> get(g, "musicOn"));
        assertEquals(Boolean.TRUE, get(g, "musicOn"));
        pressUntil(SOFT_RIGHT, "the title", () -> Game.nextState == 2);
    }

    @Test
    public void j09HideAndShowWaitsForFive() throws Exception {
        // The start behind the check has no shell canvas whose hide, when the game shows, raises
        // activeLevel past 1 (Game.hideNotify); the first pause stands in for it.
        MIDletBridge.getMIDletAccess(MainMidlet.mid).pauseApp();
        MIDletBridge.getMIDletAccess(MainMidlet.mid).pauseApp();
        assertTrue(Game.isPaused());
        int tick = intOf("wheelTick");
        sleep(1000);
        assertEquals(tick, intOf("wheelTick"));
        MIDletBridge.getMIDletAccess(MainMidlet.mid).startApp();
        sleep(1000);
        assertTrue(Game.isPaused());
        pressUntil('5', "the game going on", () -> !Game.isPaused());
        assertFalse(Game.isPaused());
        sleep(500);
        assertTrue(intOf("wheelTick") > tick);
    }

    /** Runs last: it ends the program. */
    @Test
    public void x08ExitFromTitleClosesProgram() {
        for (int i = 0; i < 6 && intOf("optionIndex") != 5; i++) {
            pressFor(RIGHT, "the option", () -> intOf("optionIndex"));
        }
        waitFor("the option bar taking keys", StartTest::barReady, 3000);
        display().keyPressed(FIRE); // no release: the display goes with the MIDlet
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet), 3000);
    }
}
