/*
 * The start behind the activation check, for tests and tries. It does what the activation shell's
 * thread does once the publisher's /_bb has passed and the splash time is spent, and nothing else:
 * it raises the activation level as Game.incrementActive does, then calls initGame() and
 * restoreGame(). Later starts resume the game as MainMidlet does.
 */
package dream;

import java.lang.reflect.Field;

public class BehindCheckMidlet extends MainMidlet {
    public void startApp() {
        if (launchCount > 0) {
            resumeGame();
            return;
        }
        launchCount++;
        try {
            Field level = Game.class.getDeclaredField("activeLevel");
            level.setAccessible(true);
            level.setInt(null, level.getInt(null) + 1);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
        initGame();
        restoreGame();
    }
}
