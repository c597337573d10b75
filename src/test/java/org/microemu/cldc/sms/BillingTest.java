/*
 * The billing stand-in's paid path, switched on here alone: a paid feature becomes active only
 * through the game's own success branch of the charge dialog.
 */
package org.microemu.cldc.sms;

import static dream.GameRun.*;
import static org.junit.Assert.*;

import dream.Game;
import dream.GameConfig;
import dream.MenuTest;
import org.junit.Test;

public class BillingTest {
    @Test
    public void paidSendMakesDoubleExperienceActive() {
        Game g = MenuTest.toMap();
        Connection.sendSucceeds = true;
        assertFalse(Game.isLocked(2));
        press(SOFT_LEFT);
        assertEquals(2, GameConfig.itemTypes[(Integer) get(g, "selectedIndex")]);
        press(FIRE);
        for (int i = 0; i < 5 && (Integer) get(g, "helpScroll") != (Integer) get(g, "helpTotal"); i++) {
            press(DOWN);
        }
        press(SOFT_LEFT);
        waitFor("the paid answer", () -> (Boolean) get(g, "isBusy"), 5000);
        assertTrue(Game.isLocked(2));
        press(SOFT_LEFT);
        assertFalse((Boolean) get(g, "exitRequested"));
    }
}
