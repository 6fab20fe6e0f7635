package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.luaj.vm2.Globals;

/**
 * The opening cutscene of a new game, its dialogs and events back to the level
 * script, and the script commands it is made of: components, screen effects,
 * script mode and the sprite commands' argument forms.
 */
public class CutsceneTest {

    /**
     * RIGHT_SOFT is the right soft key; on a tip it picks button 1, the "No" or cancel.
     */
    private static final int RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    private Game game;
    private Player player;

    @Before
    public void start() throws Exception {
        GameHarness.start();
        game = Game.getInstance();
    }

    /** Runs Lua source as a level script does: the stage is `...`, the result comes back. */
    private Object lua(String code) {
        // Reaches the LuaJ Globals behind the script table. The stage goes in as the chunk's
        // `...`, and the chunk's return value is converted back to Java.
        Globals globals = (Globals) ((ScriptTableImpl) game.getScriptRunner().getGlobals()).table;
        return ScriptRunner.toJava(globals.load(code, "test").call(ScriptRunner.toLua(game.getStage())));
    }

    /** A new game up to its opening's first dialog: the elder's own. */
    private Stage toElder() throws Exception {
        Stage stage = GameHarness.newGame();
        player = game.getPlayer();
        // The opening walks her to the elder first; the dialog is up within 60 frames.
        assertTrue(GameHarness.framesUntilTop(ScrollDialog.class, 60));
        return stage;
    }

    /** The village again after the opening: scene 0 at story state 1, in play. */
    private Stage village() throws Exception {
        GameHarness.newGame();
        // Story state 1 skips the opening, so the scene starts in play (mode 0).
        game.setStoryState(1);
        Stage stage = GameHarness.enterScene(0);
        player = game.getPlayer();
        return stage;
    }

    private void hold(int key, int frames) {
        game.getCanvas().keyPressed(key);
        GameHarness.frames(frames);
        game.getCanvas().keyReleased(key);
        // One more frame after the release, so the release is seen before the caller asserts.
        GameHarness.frames(1);
    }

    private void dropAt(Sprite sprite, int x, int y) {
        sprite.placeAt(x << 10, y << 10, (byte) 8);
        // Starts a fall, so the sprite drops to the ground from y.
        sprite.startFall();
    }

    private static int x(Sprite s) {
        return s.getPosX() >> 10;
    }

    private static int y(Sprite s) {
        return s.getPosY() >> 10;
    }

    /** How many pixels of the last frame have the colour. */
    private static int count(int color) {
        int n = 0;
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 320; x++)
                if (GameHarness.pixel(x, y) == color)
                    n++;
        return n;
    }

    /** The middle of a tip's button row: the tip at y with its text in `lines` lines. */
    private static int tipButtonRow(int y, int lines) {
        // Tip top, plus the text lines, plus a 16 pixel gap, plus half a line to reach the middle
        // of the buttons.
        return y + lines * ScreenLayout.lineHeight + 16 + ScreenLayout.lineHeight / 2;
    }

    // --- the jobs ---

    @Test
    public void newGamePlaysTheOpeningThroughToTheForestRoad() throws Exception {
        Stage village = GameHarness.newGame();
        assertEquals(2, village.getMode());                      // script mode from the start
        int presses = 0;
        // FIRE is pressed only when a dialog or tip is on top; other frames just run. At most 400
        // steps.
        for (int i = 0; i < 400 && Stage.currentLevel.equals("level0_0.luac"); i++) {
            Element top = GameHarness.top();
            if (top instanceof ScrollDialog || top instanceof DialogBox) {
                GameHarness.press(FIRE);
                presses++;
            } else {
                GameHarness.frames(1);
            }
        }
        assertTrue(GameHarness.framesUntilTop(Stage.class, 30));
        assertEquals("level0_1.luac", Stage.currentLevel);
        assertEquals(6, presses);                                // 2 + 2 dialog pages, 2 tips
        assertEquals(96, x(game.getPlayer()));
        assertEquals(1, game.getStoryState());
        assertFalse(game.getCanvas().isCameraLocked());
    }

    @Test
    public void dialogPagesStepByKeyOrTapAndItsCloseReachesTheScript() throws Exception {
        toElder();
        Element dialog = GameHarness.top();
        GameHarness.press(FIRE);                                 // page 2 of 2
        assertSame(dialog, GameHarness.top());
        game.getCanvas().pointerPressed(160, 200);               // a press alone turns no page
        GameHarness.frames(1);
        assertSame(dialog, GameHarness.top());
        game.getCanvas().pointerReleased(160, 200);              // the release closes the last page
        GameHarness.frames(1);
        assertTrue(GameHarness.top() instanceof DialogBox);      // the script heard event 1: its question
    }

    @Test
    public void tipButtonsReachTheScript() throws Exception {
        Stage stage = toElder();
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        Element tip = GameHarness.top();
        GameHarness.press('7');                                  // not a button key
        GameHarness.tap(160, 20);                                // off the button row
        assertSame(tip, GameHarness.top());
        GameHarness.press(RIGHT_SOFT);                           // "No": button 1
        assertTrue(GameHarness.top() instanceof ScrollDialog);   // the elder insists...
        GameHarness.press(FIRE);
        assertTrue(GameHarness.top() instanceof DialogBox);      // ...and asks again
        GameHarness.tap(60, tipButtonRow(70, 1));                // "Yes": button 0
        assertTrue(GameHarness.top() instanceof ScreenTransition);
        // The bandit is the last sprite added, and it is shown once "Yes" is picked.
        Sprite bandit = (Sprite) stage.getSprites().lastElement();
        assertEquals("Bandit", bandit.getLabel());
        assertTrue(bandit.state != 0);                           // shown
    }

    @Test
    public void leavingTheOpeningHalfwayFreesTheView() throws Exception {
        toElder();
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);                                 // "Yes": the bandit comes
        for (int i = 0; i < 60 && !game.getCanvas().isCameraLocked(); i++)
            GameHarness.frames(1);
        assertTrue(game.getCanvas().isCameraLocked());           // the fight's fixed view
        GameHarness.enterScene(0);                               // the village again, in play
        dropAt(player, 400, 150);
        GameHarness.frames(30);
        // The view keeps her at the middle of the 320 pixel screen: 400 - 160 = 240.
        assertEquals((400 - 160) << 10, game.getCanvas().getScrollX());
    }

    @Test
    public void anNpcDialogReportsItsButtonToTheNpc() throws Exception {
        Stage stage = village();
        assertEquals(0, stage.getMode());                        // no opening the second time
        dropAt(player, 600, 150);                                // at the gate
        GameHarness.frames(20);
        GameHarness.press(FIRE);
        assertTrue(GameHarness.top() instanceof DialogBox);
        GameHarness.press(RIGHT_SOFT);                           // cancel: the gate stays shut
        GameHarness.frames(5);
        assertSame(stage, GameHarness.top());
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);                                 // ok: through the gate
        assertTrue(GameHarness.top() instanceof LoadingScreen);
        GameHarness.framesUntilTop(Stage.class, 30);
        assertEquals("level0_1.luac", Stage.currentLevel);
    }

    @Test
    public void componentsComeAndGoAndLockTransferHoldsTheLevel() throws Exception {
        Stage stage = village();
        // The inner component's coordinates are screen coordinates: 14..24 lies inside the outer
        // component's 10..50.
        lua("win = game.addComponent({ x = 10, y = 50, width = 40, height = 30, win_type = 1, win = 0xFF00FF })"
            + " inner = game.addComponent(win, { x = 14, y = 54, width = 10, height = 10, win_type = 1, win = 0x00FF00 })");
        GameHarness.frames(1);
        assertEquals(0xFF00FF, GameHarness.pixel(40, 70));
        assertEquals(0x00FF00, GameHarness.pixel(18, 58));       // inside its container
        lua("game.removeComponent(win, inner)");                 // from the container, not the container itself
        GameHarness.frames(1);
        assertEquals(0xFF00FF, GameHarness.pixel(18, 58));
        lua("game.removeComponent(win)");
        GameHarness.frames(1);
        assertTrue(GameHarness.pixel(40, 70) != 0xFF00FF);

        // While the level is locked she hangs at y 100; once it is unlocked she falls to 176.
        lua("game.lockTransfer(true)");
        dropAt(player, 300, 100);
        GameHarness.frames(20);
        assertEquals(100, y(player));                            // the level stands still
        assertSame(stage, GameHarness.top());
        lua("game.lockTransfer(false)");
        GameHarness.frames(20);
        assertEquals(176, y(player));
    }

    @Test
    public void transitionsEndAndTheConfiguredOnesStayOverTheRunningLevel() throws Exception {
        Stage stage = village();
        // Types 0 to 20 each end on their own within 18 frames; 21 and 22 stay.
        for (int type = 0; type <= 20; type++) {
            lua("game.setWinEffect(..., " + type + ")");
            GameHarness.frames(8);
            assertTrue("type " + type, GameHarness.top() instanceof ScreenTransition);
            assertTrue("type " + type, GameHarness.framesUntilTop(Stage.class, 10));
        }
        lua("game.setWinEffect(..., 21, { startY = 30, endY = 200, brightTick = 5, darkTick = 5, shadeTick = 5 })"
            + " game.setWinEffect(..., 22, { startY = 20, endY = 210, brightTick = 5, darkTick = 5, shadeTick = 5 })");
        dropAt(player, 300, 100);
        GameHarness.frames(100);
        assertSame(stage, GameHarness.top());                    // they stay, and the level runs under them
        assertEquals(176, y(player));
        assertEquals(0, GameHarness.pixel(160, 25));             // 21's top band below 22's
        assertEquals(0, GameHarness.pixel(160, 205));
    }

    @Test
    public void sceneEffectsStayUntilRemoved() throws Exception {
        village();
        String[] effects = {
            "{ effect = 0, color = 0xFF00FF, frequence = 3 }",
            "{ effect = 1, color = 0xFF00FF, frequence = 10 }",
            "{ effect = 2, color = 0xFF00FF, frequence = 10 }",
            "{ effect = 3, color = 0xFF00FF, frequence = 40 }",
            "{ effect = 4, animation = 'E_Skill.xani', count = 20, actions = { 3 }, up = true }" };
        int[] colors = { 0xFF00FF, 0xFF00FF, 0xFF00FF, 0xFF00FF, 0xC0E0FF };
        for (int i = 0; i < effects.length; i++) {
            lua("fx = game.sceneEffect(" + effects[i] + ")");
            GameHarness.frames(71);                              // the flash and the fade at their full colour
            assertTrue("effect " + i, count(colors[i]) > 0);
            lua("game.removeComponent(..., fx)");
            GameHarness.frames(1);
            assertEquals("effect " + i, 0, count(colors[i]));
        }
    }

    @Test
    public void aSwarmTakesOnlyItsPatternsActions() throws Exception {
        village();
        Object swarm = lua("fx = game.sceneEffect({ effect = 4, animation = 'E_Skill.xani', count = 20, actions = { 2, 9 }, up = true }) return fx");
        java.lang.reflect.Field field = SpriteSwarm.class.getDeclaredField("states");
        field.setAccessible(true);
        int[] states = (int[]) field.get(swarm);
        // Each entry carries its action in the high 16 bits.
        for (int i = 0; i < states.length; i++)
            assertTrue(states[i] >> 16 == 2 || states[i] >> 16 == 9);
        lua("game.removeComponent(..., fx)");
    }

    @Test
    public void scriptModePausesInputAndAiButTheScriptStillDrives() throws Exception {
        village();
        dropAt(player, 300, 150);
        Monster foe = (Monster) lua("foe = game.createActor({ anifile = 'M_Brawler.xani', class = 1, subclass = 1,"
            + " x = 380, y = 176, direction = 'left', base_prop = { base = { hp = { 100, 0 } }, attack = { attackrange = 32 } } }) return foe");
        // From here on the foe's AI and her keys wait until script mode is turned off.
        lua("game.setScriptMode(true)");
        GameHarness.frames(20);
        hold(RIGHT, 10);
        assertEquals(300, x(player));                            // the keys do not reach the player
        assertEquals(3, foe.state);                              // the foe waits
        // game.key drives her as a key would, even in script mode.
        lua("game.key(3)");                                      // the script walks her left
        GameHarness.frames(5);
        assertTrue(x(player) < 300);

        // Script key 4 is the one RIGHT drives. Switching it off is tested below, after she is set
        // down again.
        lua("game.setScriptMode(false) game.keyChange(4, false)");
        GameHarness.frames(2);
        assertTrue(foe.state != 3);                              // the foe's AI goes on
        // Hidden so the foe cannot reach her during the key checks below.
        lua("game.hide(foe)");
        player.stop();
        dropAt(player, 100, 150);
        GameHarness.frames(20);
        hold(RIGHT, 5);
        assertEquals(100, x(player));                            // a switched-off key
        lua("game.keyChange(4, true)");
        hold(RIGHT, 5);
        assertTrue(x(player) > 100);
    }

    @Test
    public void movesAndActionsEndingReachTheScript() throws Exception {
        GameHarness.newGame();
        player = game.getPlayer();
        // The third sprite of the opening; the label check guards that index.
        Sprite elder = (Sprite) game.getStage().getSprites().elementAt(2);
        assertEquals("Elder", elder.getLabel());
        for (int i = 0; i < 40 && player.state != 3; i++)
            GameHarness.frames(1);
        assertEquals(116, x(player));                            // arrived: event 7
        assertEquals(2, elder.getFrame());                       // the script answered it at once
        GameHarness.frames(2);
        assertTrue(GameHarness.top() instanceof Stage);          // the elder's action still plays
        GameHarness.frames(2);
        assertTrue(GameHarness.top() instanceof ScrollDialog);   // its end, event 11, went on
    }

    // --- the commands' argument forms ---

    @Test
    public void showThrewAndAttackTakeTheirOptionalArguments() throws Exception {
        village();
        Monster foe = (Monster) lua("game.setScriptMode(true) return game.createActor({ anifile = 'M_Brawler.xani',"
            + " class = 1, subclass = 1, x = 300, y = 176, visable = false })");
        call("show", foe, "");                                   // show(sprite): where it is
        assertEquals(300, x(foe));
        assertTrue(foe.state != 0);
        call("show", foe, ", 400, 120");                         // show(sprite, x, y): there
        assertEquals(400, x(foe));
        GameHarness.frames(20);
        assertEquals(176, y(foe));                               // and falls to the ground

        call("threw", foe, ", 0, -30");                          // threw(sprite, vx, vy): up
        GameHarness.frames(1);
        assertTrue(y(foe) < 176);
        GameHarness.frames(20);
        call("threw", foe, "");                                  // threw(sprite): the default speeds, down
        GameHarness.frames(1);
        assertEquals(176, y(foe));
        // State 2 is landed. threw without speeds throws downward, so she lands within the first
        // frame.
        assertEquals(2, foe.state);                              // landed at once

        GameHarness.frames(20);
        call("attack", foe, "");
        assertEquals(9, foe.getFrame());                         // order 0
        // 40 frames lets the first attack end before the second begins.
        GameHarness.frames(40);
        call("attack", foe, ", 2");
        assertEquals(11, foe.getFrame());
    }

    @Test
    public void moveToTakesYOnlyForFlyers() throws Exception {
        village();
        Monster walker = (Monster) lua("game.setScriptMode(true) return game.createActor({ anifile = 'M_Brawler.xani',"
            + " class = 1, subclass = 1, x = 300, y = 176 })");
        Monster flyer = (Monster) lua("return game.createActor({ anifile = 'M_Flyer.xani', class = 1, subclass = 0,"
            + " x = 300, y = 100, base_prop = { base = { hp = { 10, 0 } } } })");
        call("moveTo", walker, ", 380, 60");
        call("moveTo", flyer, ", 360, 60");
        GameHarness.frames(30);
        assertEquals(380, x(walker));
        assertEquals(176, y(walker));                            // a walker keeps to the ground
        assertEquals(360, x(flyer));
        assertEquals(60, y(flyer));
    }

    /**
     * The Java sprite goes into Lua as the global `target`. `more` is either empty or starts with
     * ", " and supplies the remaining arguments.
     */
    private void call(String command, Sprite sprite, String more) {
        game.getScriptRunner().getGlobals().put("target", sprite);
        lua("game." + command + "(target" + more + ")");
    }
}
