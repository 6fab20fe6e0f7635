package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The script runner on LuaJ: Java objects cross to a script and back to the game table's commands. */
public class ScriptTest {

    @Test
    public void scriptCommandsGetJavaObjectsBack() throws Exception {
        // gameExit(screen, mode) hands the screen back to game.addComponent, which adds its windows
        GameHarness.toMenu();
        ExitScreen screen = new ExitScreen(0);
        // enter runs the script before the screen is shown.
        screen.enter();
        Game.getInstance().showScreen(screen);
        GameHarness.frames(1);
        // This point lies in a window that the script added. The loader window in TitleTest paints
        // the same colour.
        assertEquals(0x2A1508, GameHarness.pixel(50, 110));
        screen.close();
    }
}
