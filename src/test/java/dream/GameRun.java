/*
 * Test helper: starts the game behind the activation check (BehindCheckMidlet) in MicroEmulator's
 * headless host, once per test JVM, and sends keys to the displayed canvas.
 */
package dream;

import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

public final class GameRun {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private GameRun() {
    }

    /** Starts the given MIDlet class headless and waits until the game object exists. */
    public static void launch(String midletClass) {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", midletClass});
    }

    public static Game start() {
        launch("dream.BehindCheckMidlet");
        waitFor("the game", () -> MainMidlet.theGame != null, 10000);
        return MainMidlet.theGame;
    }

    /** From the music question, music on, through the title's option bar into a new game. */
    public static void newGame(Game game) {
        toScreen(35, 20000);
        pressUntil(SOFT_LEFT, "the title", () -> Game.nextState == 2);
        waitFor("the title prompt", () -> (Integer) get(game, "scrollX") >= 1, 5000);
        pressUntil(FIRE, "the option bar", () -> (Integer) get(game, "titlePhase") == 1);
        pressUntil(FIRE, "the new game", () -> Game.nextState != 2);
    }

    /** Opens the save window, as a save point does, saves into its first slot and closes it. */
    public static void saveFirstSlot(Game game) {
        game.openSaveMenu();
        pressFor(FIRE, "the save", GameRun::slot0);
        pressUntil(SOFT_RIGHT, "the save window closing", () -> !(Boolean) get(game, "chooserShown"));
    }

    /** The play time that the last save wrote into slot 0. */
    static Object slot0() {
        return ((long[]) get(null, "slotPlayTimes"))[0];
    }

    /** Waits for the map taking keys, where the tests that open a menu start. */
    public static void onMap() {
        waitFor("the map taking keys", () -> Game.nextState == 10 && !Game.inputLocked, 5000);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MainMidlet.mid).getDisplayAccess();
    }

    /** The game's frame count: it goes on with each frame the game loop runs, however long it takes. */
    public static int frame() {
        return MainMidlet.theGame.animTick;
    }

    /** Waits until cond holds or the game has run n more frames; a window's start sets the count to 0. */
    public static void frames(int n, BooleanSupplier cond) {
        int[] seen = {frame(), 0};
        waitFor(n + " frames", () -> {
            int f = frame();
            seen[1] += f < seen[0] ? 1 : f - seen[0];
            seen[0] = f;
            return seen[1] >= n || cond.getAsBoolean();
        }, 10000);
    }

    public static void frames(int n) {
        frames(n, () -> false);
    }

    /**
     * Presses and releases a key, holding it for two of the game's frames. The game reads keys at a
     * frame's start and clears them once handled, so two frames after the release it has taken the
     * key or dropped it.
     */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        frames(2);
        display().keyReleased(keyCode);
        frames(2);
    }

    /** Presses the key until cond holds: a press after which cond does not come was dropped. */
    public static void pressUntil(int keyCode, String what, BooleanSupplier cond) {
        for (int i = 0; !cond.getAsBoolean(); i++) {
            if (i == 100) {
                throw new AssertionError("100 presses of " + keyCode + " without " + what);
            }
            press(keyCode);
            frames(2, cond);
        }
    }

    /** Presses the key once: until the state that it changes has changed. */
    public static void pressFor(int keyCode, String what, Supplier<Object> state) {
        Object before = state.get();
        pressUntil(keyCode, what + " to change from " + before, () -> !before.equals(state.get()));
    }

    public static void toScreen(int screen, long ms) {
        waitFor("screen " + screen + " (now " + Game.nextState + ")", () -> Game.nextState == screen, ms);
    }

    /** Waits up to three times ms: frames stretch when the machine is busy. */
    public static void waitFor(String what, BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + 3 * ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    /** Reads a field of the game's state, private ones too; static fields take a null target. */
    public static Object get(Object target, String name) {
        try {
            java.lang.reflect.Field f = Game.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e.toString());
        }
    }

    /** How many pixels of the canvas's rectangle x, y, w, h the host last painted in the RGB colour. */
    public static int pixels(int color, int x, int y, int w, int h) {
        try {
            Object device = DeviceFactory.getDevice().getDeviceDisplay();
            java.lang.reflect.Field f = J2SEDeviceDisplay.class.getDeclaredField("context");
            f.setAccessible(true);
            BufferedImage screen = (BufferedImage) ((J2SEMutableImage) ((EmulatorContext) f.get(device))
                    .getDisplayComponent().getDisplayImage()).getImage();
            int n = 0;
            for (int j = y; j < y + h; j++) {
                for (int i = x; i < x + w; i++) {
                    if ((screen.getRGB(i, j) & 0xFFFFFF) == color) {
                        n++;
                    }
                }
            }
            return n;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e.toString());
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
