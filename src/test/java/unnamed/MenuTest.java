/*
 * Starts each test from the front menu given by GameHarness.toMenu, drives it with key presses and
 * taps, and checks which screen is on top. Rows are chosen with DOWN presses from the first row
 * followed by FIRE. A pixel fingerprint of the help text shows that it scrolls.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The front menu and what it leads to: New Game, Help, About, More Games and Exit. */
public class MenuTest {

    private static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private MenuScreen menu;

    @Before
    public void toMenu() throws Exception {
        menu = GameHarness.toMenu();
    }

    private static void pick(int row) {
        // The cursor starts on the first row, so row n needs n DOWN presses.
        for (int i = 0; i < row; i++)
            GameHarness.press(DOWN);
        GameHarness.press(FIRE);
    }

    /** A fingerprint of the help text's area. */
    private static int textArea() {
        int sum = 0;
        // Takes every row and every third column of the text area, folded with a factor of 31;
        // only a change is checked.
        for (int y = 16; y < 100; y++)
            for (int x = 16; x < 200; x += 3)
                sum = sum * 31 + GameHarness.pixel(x, y);
        return sum;
    }

    @Test
    public void newGameLeavesTheMenuForTheFirstScene() {
        GameHarness.press(UP);      // wraps to Exit
        GameHarness.press(DOWN);    // back on New Game
        GameHarness.press(FIRE);
        assertTrue(GameHarness.top() instanceof LoadingScreen);
        assertTrue(!(menu.getParent() instanceof BaseScreen));
    }

    @Test
    public void helpScrollsAndClosesWithTheRightSoftKeyOrACornerTap() {
        pick(2);
        assertTrue(GameHarness.top() instanceof HelpAboutScreen);
        int before = textArea();
        GameHarness.press(DOWN);
        assertTrue(textArea() != before);
        GameHarness.press(RIGHT_SOFT);
        assertSame(menu, GameHarness.top());

        // 54 + 3 * 26 + 5 is y 137, the tap point for the About row.
        GameHarness.tap(160, 54 + 3 * 26 + 5); // About
        assertTrue(GameHarness.top() instanceof HelpAboutScreen);
        // (300, 230) is the corner tap that closes the screen, like the right soft key before it.
        GameHarness.tap(300, 230);
        assertSame(menu, GameHarness.top());
    }

    @Test
    public void moreGamesAsksThenGoesBackToTheMenu() {
        pick(4);
        assertTrue(GameHarness.top() instanceof ExitScreen);
        GameHarness.press(RIGHT_SOFT);
        assertTrue(GameHarness.top() instanceof MenuScreen);

        pick(4);
        GameHarness.press(LEFT_SOFT);   // opens the site, then back to the menu
        assertTrue(GameHarness.top() instanceof MenuScreen);
    }
}
