package dream;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J1: without the publisher's genuine /_bb the activation shell ends the MIDlet; no game is made. */
public class ActivationTest {
    @Test
    public void j01LaunchStopsAtActivationCheck() {
        GameRun.launch("dream.MainMidlet");
        GameRun.sleep(4000);
        assertNull(MainMidlet.theGame);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
    }
}
