/*
 * Checks that Continue restores a saved game, that the script command addMaps unlocks world-map
 * points that can then be travelled to while locked points cannot, and that Continue with no save
 * only shows a message. Before each test a fresh game is made and its player is kept in shared
 * fields. The tests drive the game through the harness with raw key codes and taps, and read its
 * state back through the player, the stage and the script globals.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The saved game, Continue, and the world map's unlocking and travel. */
public class SaveMapTest {

    /**
     * Replaced before each test, so no test sees another's game.
     */
    private Game game;
    private Player player;

    @Before
    public void newGame() throws Exception {
        GameHarness.newGame();
        game = Game.getInstance();
        player = game.getPlayer();
    }

    @Test
    public void continueRestoresTheSavedSceneAndPlayer() {
        // Slot.read() must return a save right after arrival, before any explicit save.
        GameHarness.enterScene(1 << 16);               // the village saves on arrival
        assertNotNull(Slot.read());
        int x = player.getPosX();
        int gold = player.getGold();
        player.addItem(Item.loadById(1), 3);
        game.save();

        // Each value changed after the save differs from the saved one, so the checks below pass
        // only if Continue loads the save rather than keeping the live state.
        player.setGold(gold + 500);
        player.removeItemById(1, 3);
        player.placeAt(300 << 10, 176 << 10, (byte) 8);
        GameHarness.enterScene(1);
        game.goBack();                                 // back to the front menu
        GameHarness.press(-2);                         // Continue
        GameHarness.press(-5);
        // Continue is asynchronous, so frames are run until a Stage is the top screen.
        GameHarness.framesUntilTop(Stage.class, 30);

        // The saved village level is expected, not the scene entered after saving.
        assertEquals("level1_0.luac", Stage.currentLevel);
        assertEquals(gold, player.getGold());
        assertEquals(3, player.countItem(1));
        assertEquals(x, player.getPosX());
        // Restoring the player is not enough: it must also be back among the stage's sprites.
        assertTrue(game.getStage().getSprites().contains(player));
    }

    @Test
    public void unlockedPointsTravelAndLockedOnesDoNot() {
        // Flag 1 starts clear, so the check after addMaps shows that the command set it.
        assertFalse(player.hasStatusFlag(1));
        // A script table {[1]=0, [2]=1} passed as the one argument of addMaps, called the way a
        // script would call it. Its values 0 and 1 come back as status flags 0 and 1.
        DataNode maps = new ScriptTableImpl();
        maps.put(1, new Long(0));
        maps.put(2, new Long(1));
        ScriptArgs args = new ScriptArgs(org.luaj.vm2.LuaValue.varargsOf(new org.luaj.vm2.LuaValue[] { ((ScriptTableImpl) maps).table }));
        ((ScriptCommand) ((DataNode) game.getScriptRunner().getGlobals().get("game")).get("addMaps")).invoke(args, 1);
        assertTrue(player.hasStatusFlag(0) && player.hasStatusFlag(1));

        game.changeScene(-1);                          // a road to the world map
        assertTrue(GameHarness.top() instanceof MapScreen);
        // While the world map is shown there is no stage.
        assertNull(game.getStage());

        DataNode points = (DataNode) game.getScriptRunner().getGlobals().get("MAP_POINTS");
        // The loop starts at the second point and compares it with the one before, so with fewer
        // than two points it checks nothing.
        for (int i = 2; i <= points.size(); i++) {      // Left and Up step to the next id: it lies west and north
            DataNode a = (DataNode) points.get(i - 1), b = (DataNode) points.get(i);
            assertTrue(Values.toLong(b.get("x")).longValue() < Values.toLong(a.get("x")).longValue());
            assertTrue(Values.toLong(b.get("y")).longValue() < Values.toLong(a.get("y")).longValue());
        }
        GameHarness.press(-3);                          // from the new point 1 to point 2, still locked
        // Fire on a locked point does nothing: the map stays on top.
        GameHarness.press(-5);
        assertTrue(GameHarness.top() instanceof MapScreen);
        GameHarness.press(-4);                          // back to point 1
        GameHarness.press(-5);
        GameHarness.framesUntilTop(Stage.class, 30);
        assertEquals("level1_0.luac", Stage.currentLevel);
        assertEquals(1, player.getStatusBytes()[0]);
    }

    @Test
    public void continueWithoutASaveSaysSoAndStays() throws Exception {
        game.goBack();
        MenuScreen menu = (MenuScreen) GameHarness.top();
        // Deleting the store guarantees there is no save, and a store that is already absent is
        // the wanted state, so that exception is ignored.
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("unnamed_save");
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
        }
        // The tap lands at y 85 (54 + 26 + 5).
        GameHarness.tap(160, 54 + 26 + 5);              // Continue: the tap's release leaves the message
        assertTrue(GameHarness.top() instanceof DialogBox);
        GameHarness.tap(160, 200);                      // the next tap closes it
        // The very same menu instance is on top, so closing the message did not rebuild the menu.
        assertSame(menu, GameHarness.top());
    }
}
