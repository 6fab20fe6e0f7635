/*
 * Plays a fresh game in the forest scene with only the player on the stage, and moves her by
 * setting her position, holding keys or touching the pad. It then checks her position in whole
 * pixels and the canvas scroll. Positions and scroll values are fixed point with 10 fraction bits:
 * the helpers shift right by 10 to read pixels, and the tests shift left by 10 to set them. Each
 * move is followed by GameHarness frames so the stage has run its physics before the check.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** A new game enters its scene; the player walks, jumps, lands and is stopped by the map; the view follows. */
public class LevelTest {

    private static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

    private Game game;
    private Player player;

    @Before
    public void enterForest() throws Exception {
        GameHarness.newGame();
        game = Game.getInstance();
        GameHarness.enterScene(1);
        player = game.getPlayer();
        // the tile rules alone: the forest's monsters leave
        game.getStage().getSprites().removeAllElements();
        game.getStage().add(player);
    }

    private void dropAt(int x, int y) {
        // placeAt takes fixed-point coordinates; startFall makes her fall from there, and 30
        // frames leave time to land.
        player.placeAt(x << 10, y << 10, (byte) 8);
        player.startFall();
        GameHarness.frames(30);
    }

    private void hold(int key, int frames) {
        // The key is held across the frames so movement runs on each one; the frame after the
        // release lets the stop take effect.
        game.getCanvas().keyPressed(key);
        GameHarness.frames(frames);
        game.getCanvas().keyReleased(key);
        GameHarness.frames(1);
    }

    private int x() {
        return player.getPosX() >> 10;
    }

    private int y() {
        return player.getPosY() >> 10;
    }

    @Test
    public void newGameEntersTheFirstSceneThenTheNext() throws Exception {
        // newGame runs a second time here and replaces the stage set up before; hero is the player
        // of this new game.
        Stage first = GameHarness.newGame();
        assertEquals("level0_0.luac", Stage.currentLevel);
        assertEquals(1, game.getState());
        assertSame(first, GameHarness.top());
        Player hero = game.getPlayer();
        assertTrue(first.getSprites().contains(hero));
        assertEquals(100 + 12, hero.getMaxHealth());   // base_prop hp {100, 12} at level 1
        assertEquals(640, first.getMap().getWidth());

        Stage next = GameHarness.enterScene(1);
        assertEquals("level0_1.luac", Stage.currentLevel);
        assertSame(hero, game.getPlayer());
        assertTrue(next.getSprites().contains(hero));
        assertEquals(1280, next.getMap().getWidth());
        assertTrue(first.getParent() == null);          // the old level left the screen
    }

    @Test
    public void fallsAndLandsOnTheGroundAndOnAPlatform() {
        dropAt(56, 100);
        // The ground is at y 176 under x 56; at x 130 a platform at y 128 catches her first.
        assertEquals(176, y());
        dropAt(130, 60);
        assertEquals(128, y());                          // platform A, row 8
    }

    @Test
    public void dropsThroughAOneWayPlatformWithDownTwice() {
        dropAt(130, 60);
        // Two DOWN presses drop her through the platform at 128 to the ground at 176.
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);
        GameHarness.frames(30);
        assertEquals(176, y());
    }

    @Test
    public void walksUpASlopeAndIsStoppedByAWall() {
        dropAt(200, 150);
        // Six frames walking right from x 200 reach the ramp: she is past x 224 and between the
        // ground and platform heights.
        hold(RIGHT, 6);
        assertTrue(x() > 224 && x() < 272);
        assertTrue("on the ramp: " + y(), y() < 176 && y() > 128);
        dropAt(500, 150);
        // From x 500, twenty frames to the right end at a step between x 520 and 544, with her
        // still on the ground.
        hold(RIGHT, 20);
        assertTrue("stopped by the step: " + x(), x() < 544 && x() > 520);
        assertEquals(176, y());
    }

    @Test
    public void jumpsUpAndComesDown() {
        dropAt(56, 150);
        // UP jumps; after 3 frames she is above 170, and 40 more frames bring her back to 176.
        GameHarness.press(UP);
        GameHarness.frames(3);
        assertTrue(y() < 170);
        GameHarness.frames(40);
        assertEquals(176, y());
        GameHarness.press('3');                          // a jump to the right
        GameHarness.frames(40);
        assertTrue(x() > 56);
    }

    @Test
    public void viewFollowsThePlayerInsideTheMap() {
        dropAt(56, 150);
        // At x 56 the view stays at the map's left edge.
        assertEquals(0, game.getCanvas().getScrollX());
        dropAt(700, 100);
        GameHarness.frames(2);
        // The view centres her on the 320-pixel screen: 700 - 160 = 540 pixels, in fixed point.
        assertEquals((700 - 160) << 10, game.getCanvas().getScrollX());
        dropAt(1250, 100);
        GameHarness.frames(2);
        // 1250 - 160 = 1090 would pass the right edge, so the scroll clamps at 1280 - 320 = 960.
        assertEquals((1280 - 320) << 10, game.getCanvas().getScrollX());
        player.setHealth(0);                             // no living focus: the map alone moves the view
        GameHarness.enterScene(0);                       // a narrower map
        // With no living player, the narrower 640-pixel map alone bounds the scroll at 320.
        assertTrue(game.getCanvas().getScrollX() <= (640 - 320) << 10);

        player.setHealth(10);
        player.placeAt(580 << 10, 176 << 10, (byte) 8);  // a portal put her at the far end
        game.getCanvas().scrollTo(0, 0);
        GameHarness.enterScene(0);
        GameHarness.frames(1);
        // 580 - 160 = 420 is clamped to 320 once a frame has run after the scene change, even
        // though the scroll was reset to 0.
        assertEquals((640 - 320) << 10, game.getCanvas().getScrollX());
    }

    @Test
    public void touchPadWalksAndTheHudIsPainted() {
        dropAt(56, 150);
        int before = x();
        // A press 40 pixels right of x 45 on the pad, held for 5 frames, walks her right.
        game.getCanvas().pointerPressed(45 + 40, 180);   // right side of the pad
        GameHarness.frames(5);
        game.getCanvas().pointerReleased(45 + 40, 180);
        GameHarness.frames(1);
        assertTrue(x() > before);
        // Pixel (40, 5) must be pure red, part of the HP bar.
        assertEquals(0xFF0000, GameHarness.pixel(40, 5)); // the HP bar
    }
}
