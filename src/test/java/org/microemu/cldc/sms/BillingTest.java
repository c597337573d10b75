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
        onMap();
        pressUntil(SOFT_LEFT, "the system menu", () -> Game.nextState == 16);
        assertEquals(2, GameConfig.itemTypes[(Integer) get(g, "selectedIndex")]);
        pressFor(FIRE, "the offer", () -> get(g, "exitRequested"));
        for (int i = 0; i < 5 && (Integer) get(g, "helpScroll") != (Integer) get(g, "helpTotal"); i++) {
            pressFor(DOWN, "the offer's page", () -> get(g, "helpScroll"));
        }
        pressUntil(SOFT_LEFT, "the paid answer", () -> (Boolean) get(g, "isBusy"));
        assertTrue(Game.isLocked(2));
        pressFor(SOFT_LEFT, "the dialog's step", () -> get(g, "buttonState"));
        assertFalse((Boolean) get(g, "exitRequested"));
    }
}
