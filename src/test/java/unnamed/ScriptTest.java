package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script runner on LuaJ: the game table, the boot script and values crossing both ways. */
public class ScriptTest {

    private static ScriptRunner runner;

    @BeforeClass
    public static void start() throws Exception {
        runner = GameHarness.start().getScriptRunner();
    }

    @Test
    public void gameTableHoldsEveryCommand() {
        DataNode game = (DataNode) runner.getGlobals().get("game");
        String[] names = { "createPlayer", "createActor", "loadMap", "dialog", "save", "setWinEffect", "keyChange" };
        for (int i = 0; i < names.length; i++)
            assertTrue(names[i], game.get(names[i]) instanceof ScriptCommand);
    }

    @Test
    public void bootScriptDefinesTheTitleAndPreload() {
        DataNode title = (DataNode) runner.getGlobals().get("GAME_TITLE");
        assertEquals("logo.png", ((DataNode) title.get("Logos")).get(1));
        assertEquals(new Long(22), ((DataNode) title.get("CG_Effect")).get("effect"));
        assertTrue(runner.getGlobals().get("gameLoad") instanceof Closure);
        assertTrue(((DataNode) runner.getGlobals().get("GAME_PRELOAD")).size() > 0);
    }

    @Test
    public void valuesCrossAsLongBooleanStringTableAndObject() {
        Object screen = new StartTest.Probe();
        DataNode result = (DataNode) runner.call(ScriptRunner.load("values_test.luac", runner.getGlobals()), screen, null, null);
        assertEquals(new Long(320), result.get(1));
        assertEquals(new Long(240), result.get(2));
        assertEquals(Boolean.TRUE, result.get(3));
        assertEquals("text", result.get(4));
        assertEquals(new Long(7), ((DataNode) result.get(5)).get("x"));
        assertSame(screen, result.get(6));
        assertNull(result.get(7));
    }

    @Test
    public void scriptCommandsGetJavaObjectsBack() throws Exception {
        // gameExit(screen, mode) hands the screen back to game.addComponent, which adds its windows
        GameHarness.toMenu();
        ExitScreen screen = new ExitScreen(0);
        screen.enter();
        Game.getInstance().showScreen(screen);
        GameHarness.frames(1);
        assertEquals(0x2A1508, GameHarness.pixel(50, 110));
        screen.close();
    }
}
