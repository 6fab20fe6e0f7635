package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.luaj.vm2.Globals;

/** The title: logos in turn, the loading screen that preloads, the title frames, then the menu. */
public class TitleTest {

    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameHarness.start();
    }

    private static boolean waitForTop(Class type) throws InterruptedException {
        // This waits at most 400 frames with 20 ms sleeps, about eight seconds.
        for (int i = 0; i < 400 && !type.isInstance(GameHarness.top()); i++) {
            GameHarness.frames(1);
            Thread.sleep(20);
        }
        return type.isInstance(GameHarness.top());
    }

    @Test
    public void titlePlaysThroughToTheMenu() throws Exception {
        GameHarness.frames(1);
        assertTrue(GameHarness.top() instanceof TitleScreen);
        assertEquals(0x2060A0, GameHarness.pixel(160, 120)); // the first logo

        assertTrue(waitForTop(LoadingScreen.class));
        // Before preloading, gameHelp is not defined yet.
        assertTrue(game.getScriptRunner().getGlobals().get("gameHelp") == null);
        GameHarness.frames(2);
        assertEquals(0x2A1508, GameHarness.pixel(70, 100)); // the loader window
        assertEquals(0xFFCC00, GameHarness.pixel(41, 181)); // the progress bar

        assertTrue(waitForTop(TitleScreen.class));
        // every GAME_PRELOAD entry ran: a script file and a global function
        assertTrue(game.getScriptRunner().getGlobals().get("gameHelp") instanceof Closure);
        assertTrue(game.getScriptRunner().getGlobals().get("ITEMS") instanceof DataNode);

        GameHarness.frames(1);
        assertEquals(0, GameHarness.pixel(160, 10)); // the CG effect's band over the first frame
        GameHarness.press(-5);
        assertTrue(GameHarness.top() instanceof TitleScreen); // not on the last frame yet

        GameHarness.press('0'); // skips to the last frame
        GameHarness.frames(1);
        assertEquals(0xC08020, GameHarness.pixel(60, 100));
        GameHarness.press(-5);
        assertTrue(GameHarness.top() instanceof MenuScreen);
    }

    /** An animation's action 0 starts at cursor 0, as a whole logo and as a layer over a colour. */
    @Test
    public void logosPlayAnAnimationsAction0() {
        // The raw LuaJ Globals are needed to compile a Logos table inside the test.
        Globals globals = (Globals) ((ScriptTableImpl) game.getScriptRunner().getGlobals()).table;
        // A logo is either an animation and its action, or a background colour with such an
        // animation as a layer over it.
        String[] logos = { "{ 'M_Bomb.xani', 0 }", "{ 0x102040, { 'M_Bomb.xani', 0 } }" };
        Image screen = Image.createImage(320, 240);
        GraphicsPainter painter = new GraphicsPainter(320, 240);
        painter.setGraphics(screen.getGraphics());
        int[] rgb = new int[1];
        for (int i = 0; i < logos.length; i++) {
            TitleScreen title = new TitleScreen();
            title.loadData((DataNode) ScriptRunner.toJava(globals.load("return { Logos = { " + logos[i] + " } }", "test").call()));
            title.paint(painter);
            // The point (160, 112) falls inside the bomb's first frame.
            screen.getRGB(rgb, 0, 1, 160, 112, 1, 1);
            assertEquals(logos[i], 0x303030, rgb[0] & 0xFFFFFF); // the bomb's first frame
            // onHide lets each title go before the next one is made.
            title.onHide();
        }
    }
}
