/*
 * Checks start-up and the main loop. The MIDlet puts the game's canvas on the display, each frame
 * advances the game clock and paints the top screen, and key and pointer events reach that screen
 * with their codes mapped. Pausing and resuming within one frame must leave a single loop thread,
 * and input given while the canvas is locked is dropped. One game, started once, is shared by all
 * tests, so each test closes the Probe screen it shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: the MIDlet makes the game and its canvas, and the loop runs, paints and hands on input. */
public class StartTest {

    /**
     * Started once for the class, so later tests run on the same game and loop.
     */
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameHarness.start();
    }

    /** Records the input it gets and paints itself red. */
    static final class Probe extends BaseScreen {
        /**
         * Each entry is "key/type"; a key press adds two entries, type 0 then type 1.
         */
        final Vector input = new Vector();

        public void handleInput(int key, int type) {
            input.addElement(key + "/" + type);
        }

        public void paint(Graphics2 g) {
            g.setColor(0xFF0000);
            g.fillRect(0, 0, 320, 240);
        }
    }

    @Test
    public void midletShowsTheGameCanvas() {
        assertSame(game.getCanvas(), Display.getDisplay(game.getMidlet()).getCurrent());
        assertTrue(game.getRoot().getTopModal() != null);
    }

    @Test
    public void loopAdvancesTheClockAndPaintsTheTopScreen() {
        Probe probe = new Probe();
        game.showScreen(probe);
        int before = Game.getTime();
        GameHarness.frames(5);
        // The clock counts frames: 5 frames from a time t give t + 5.
        assertEquals(before + 5, Game.getTime());
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(320, 240);
        game.getCanvas().paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 100, 100, 1, 1);
        // The Probe fills the whole 320x240 area red, so the pixel at (100, 100) reads 0xFF0000
        // once alpha is masked off.
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
        probe.close();
    }

    @Test
    public void keysAndPointerReachTheTopScreen() {
        Probe probe = new Probe();
        game.showScreen(probe);
        GameHarness.press(-5);
        GameHarness.press('7');
        GameHarness.press(-1);
        game.getCanvas().pointerPressed(10, 20);
        game.getCanvas().pointerDragged(12, 22);
        game.getCanvas().pointerReleased(12, 22);
        // Keys are mapped: -5 to 2, '7' to 55 and -1 to 5. Indexes 3 and 5 are the releases of '7'
        // and -1.
        assertEquals("2/0", probe.input.elementAt(0));
        assertEquals("2/1", probe.input.elementAt(1));
        assertEquals("55/0", probe.input.elementAt(2));
        assertEquals("5/0", probe.input.elementAt(4));
        // A pointer position is packed as x << 16 | y: (10, 20) gives 655380 with type 2, and (12,
        // 22) gives 786454, with type 4 for the drag and type 3 for the release.
        assertEquals((10 << 16 | 20) + "/2", probe.input.elementAt(6));
        assertEquals((12 << 16 | 22) + "/4", probe.input.elementAt(7));
        assertEquals((12 << 16 | 22) + "/3", probe.input.elementAt(8));
        probe.close();
    }

    @Test
    public void pauseAndResumeWithinAFrameLeaveOneLoop() throws Exception {
        GameMIDlet midlet = game.getMidlet();
        midlet.startApp();
        Thread.sleep(GameCanvas.FRAME_TIME);
        midlet.pauseApp();
        midlet.startApp();
        Thread.sleep(5 * GameCanvas.FRAME_TIME);          // the old loop wakes and ends
        int loops = 0;
        // Counts stack frames in GameCanvas.run across all live threads, which is one per running
        // loop.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement call : stack)
                if (call.getClassName().equals(GameCanvas.class.getName()) && call.getMethodName().equals("run"))
                    loops++;
        // The pause and the wait come before the assertion, so the loop started here is stopped
        // even when the count is wrong.
        midlet.pauseApp();
        Thread.sleep(3 * GameCanvas.FRAME_TIME);
        assertEquals(1, loops);
    }

    @Test
    public void lockedInputIsDropped() {
        Probe probe = new Probe();
        game.showScreen(probe);
        game.getCanvas().lockInput();
        GameHarness.press(-5);
        game.getCanvas().unlockInput();
        GameHarness.press(-5);
        // The locked press left no entry. The press after unlocking gives two entries, its press
        // and its release.
        assertEquals(2, probe.input.size());
        probe.close();
    }
}
