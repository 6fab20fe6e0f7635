/*
 * Checks how screens nest. A screen shown over another is modal: it alone gets input, and closing
 * it sends its parent an event and hides its whole subtree, including children added with add. A
 * modal element added as a plain child is also shown modal. Recorder screens log each input, event
 * and hide as text, so a test can check who got what and in which order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The screen tree: modal children take the input, report their close and are torn down. */
public class ScreensTest {

    /**
     * Logs in arrival order, and key input is logged after mapping: fire (-5) arrives as 2.
     */
    static final class Recorder extends BaseScreen {
        final Vector log = new Vector();

        public void handleInput(int key, int type) {
            log.addElement("input " + key);
        }

        public void onEvent(int type, Object source, Object value) {
            log.addElement("event " + type + " " + value);
        }

        public void onHide() {
            log.addElement("hide");
            release();
        }
    }

    @Test
    public void modalChildTakesInputThenReportsItsClose() throws Exception {
        Game game = GameHarness.start();
        Recorder parent = new Recorder();
        Recorder child = new Recorder();
        Recorder grandchild = new Recorder();
        game.showScreen(parent);
        parent.showScreen(child);
        child.add(grandchild);

        GameHarness.press(-5);
        // The parent's log stays empty because the modal child took the key.
        assertEquals(0, parent.log.size());
        assertEquals("input 2", child.log.elementAt(0));

        child.close();
        // The close reaches the parent as event type 0 with value 0, and the parent logs it before
        // any later input.
        assertEquals("event 0 0", parent.log.elementAt(0));
        assertTrue(child.log.contains("hide"));
        assertTrue(grandchild.log.contains("hide"));
        assertSame(parent, GameHarness.top());
        GameHarness.press(-5);
        // Index 1 because the close event took index 0.
        assertEquals("input 2", parent.log.elementAt(1));
        parent.close();
    }

    @Test
    public void aModalElementAddedAsAChildIsShownModal() throws Exception {
        GameHarness.start();
        Recorder parent = new Recorder();
        DialogBox dialog = new DialogBox(20, 80, "text", null, null, 0);
        Game.getInstance().showScreen(parent);
        parent.add(dialog);
        // Adding a DialogBox as a child makes it the top screen, as showScreen would.
        assertSame(dialog, GameHarness.top());
        GameHarness.press(-5);
        // Fire closes the dialog and hands the top back to the parent.
        assertSame(parent, GameHarness.top());
        parent.close();
    }
}
