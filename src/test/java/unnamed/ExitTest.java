/*
 * Opens the exit screen from the front menu and checks both corner taps: back returns to the same
 * menu, and OK ends the MIDlet, seen as its MicroEmulator context turning null.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the front menu: back returns, OK quits the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksAndQuitsOnOk() throws Exception {
        MenuScreen menu = GameHarness.toMenu();
        // Five presses of -2 move the selection to the entry that FIRE (-5) opens as the exit
        // screen.
        for (int i = 0; i < 5; i++)
            GameHarness.press(-2);
        GameHarness.press(-5);
        assertTrue(GameHarness.top() instanceof ExitScreen);
        GameHarness.tap(300, 230);      // back
        assertSame(menu, GameHarness.top());

        GameHarness.press(-5);
        assertTrue(GameHarness.top() instanceof ExitScreen);
        assertNotNull(MIDletBridge.getMIDletContext(Game.getInstance().getMidlet()));
        GameHarness.tap(20, 230);       // OK
        assertNull(MIDletBridge.getMIDletContext(Game.getInstance().getMidlet()));
    }
}
