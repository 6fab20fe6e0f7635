/*
 * Paints text, windows, animations and model sprites on a throwaway screen shown for one frame,
 * then reads pixels back through GameHarness to check what was drawn. Other tests call
 * ScreenLayout and Animation directly and check the lines, cursors and boxes they return.
 * GameHarness.start runs once for the whole class.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text with colour escapes, wrapping, animation cursors and boxes, windows and models on screen. */
public class RenderingTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    /** Paints a test element alone over everything. */
    static final class Canvas extends BaseScreen {
        /**
         * Set by show before the screen appears; paint throws if it is null.
         */
        Element content;

        public void paint(Graphics2 g) {
            // A black fill first, so any pixel the content leaves unpainted reads 0, which several
            // asserts rely on.
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            content.paint(g);
        }
    }

    private static void show(Element content) {
        Canvas canvas = new Canvas();
        canvas.content = content;
        Game.getInstance().showScreen(canvas);
        // One frame runs so paint has drawn before the screen closes; the pixel checks that follow
        // read that frame.
        GameHarness.frames(1);
        canvas.close();
    }

    @Test
    public void drawTextFollowsEscapesAndReturnsTheStyleAtTheEnd() {
        // The anonymous screen's paint writes into this array because a local variable cannot be
        // assigned from the inner class.
        final long[] result = new long[2];
        show(new BaseScreen() {
            public void paint(Graphics2 g) {
                result[0] = ScreenLayout.drawText(g, "WW\\c000000ff0000WWWW", 10, 10, 0x00FF00L, 0);
                result[1] = ScreenLayout.drawText(g, "plain", 10, 40, 0x0000FFL, 0);
            }
        });
        // After the escape the text is drawn red, and drawText returns the style it ends with; the
        // plain text returns its starting blue unchanged.
        assertEquals(0xFF0000L, result[0]);
        assertEquals(0x0000FFL, result[1]);
        boolean red = false, green = false;
        // The first line must hold both the green of the first two letters and the red after the
        // escape.
        for (int x = 10; x < 120; x++)
            for (int y = 10; y < 10 + ScreenLayout.lineHeight; y++) {
                red |= GameHarness.pixel(x, y) == 0xFF0000;
                green |= GameHarness.pixel(x, y) == 0x00FF00;
            }
        assertTrue(green && red);
    }

    @Test
    public void wrapTextBreaksAtNewlinesSpacesAndAnywhereInChinese() {
        String[] lines = ScreenLayout.wrapText("one two\nthree", 1000);
        assertArrayEquals(new String[] { "one two", "three" }, lines);

        int w = ScreenLayout.font.stringWidth("one two");
        // The width fits "one two" exactly, so the space before "three" is where the line breaks.
        lines = ScreenLayout.wrapText("one two three", w);
        assertArrayEquals(new String[] { "one two", "three" }, lines);

        // escapes take no width
        lines = ScreenLayout.wrapText("\\c000000ff0000one two", w);
        // With the escape taking no width, the visible text is "one two", which fits in w.
        assertEquals(1, lines.length);

        String chinese = "\u4e2d\u4e2d\u4e2d\u4e2d";
        // Chinese has no spaces, so lines break between characters, two to a line at a width of
        // two characters.
        lines = ScreenLayout.wrapText(chinese, ScreenLayout.font.stringWidth("\u4e2d\u4e2d"));
        assertArrayEquals(new String[] { "\u4e2d\u4e2d", "\u4e2d\u4e2d" }, lines);
    }

    @Test
    public void cursorStartsAdvancesByTicksAndEndsOnTheLastTick() {
        Animation anim = Animation.load("test_steps.xani");
        short cursor = anim.getFrame(1, 0);
        // The low 10 bits of the cursor hold the step index.
        assertEquals(0, cursor & 0x3FF);
        cursor = anim.nextFrame(1, cursor);
        assertEquals(0, cursor & 0x3FF);           // step 0 lasts 2 ticks
        cursor = anim.nextFrame(1, cursor);
        assertEquals(1, cursor & 0x3FF);
        cursor = anim.nextFrame(1, cursor);
        assertEquals(2, cursor & 0x3FF);
        assertFalse(anim.isFrameDone(1, cursor));
        // Two more ticks reach the last tick of step 2, the last step; one tick further wraps the
        // step back to 0.
        cursor = anim.nextFrame(1, anim.nextFrame(1, cursor));
        assertTrue(anim.isFrameDone(1, cursor));  // the last tick of the last step
        assertEquals(0, anim.nextFrame(1, cursor) & 0x3FF);
        assertTrue(anim.isFrameDone(7, 0));        // an action without steps
    }

    @Test
    public void boxesAreFreshAndMirrorWithTheSpritesFacing() {
        Animation anim = Animation.load("test_steps.xani");
        int[] box = anim.getBounds(1, 0);
        // Writing into the returned array does not change the next result, so getBounds gives a
        // new array on each call.
        box[0] = 99;
        assertArrayEquals(new int[] { -5, -30, 15, 0 }, anim.getBounds(1, 0));
        assertNull(anim.getHitBox(1, 0));
        assertArrayEquals(new int[] { 10, -20, 40, -10 }, anim.getHitBox(1, 1));

        Monster sprite = new Monster(1, 1);
        sprite.setAnimation(anim);
        sprite.setFrame(1);
        sprite.placeAt(100 << 10, 50 << 10, (byte) 8);
        // The box offsets -5, -30, 15, 0 added to the position (100, 50) give 95, 20, 115, 50.
        assertArrayEquals(new int[] { 95, 20, 115, 50 }, sprite.getBounds());
        sprite.setFlags((byte) 4);
        // With flag 4 the x offsets mirror to -15 and 5, giving 85 to 105; y is unchanged.
        assertArrayEquals(new int[] { 85, 20, 105, 50 }, sprite.getBounds());
    }

    @Test
    public void windowModelAndAnimationShowOnScreen() {
        show(new Window(20, 20, 100, 60, 1, new Long(0x123456), 0, 0));
        // (70, 50) lies inside the 100 by 60 window placed at (20, 20), so it shows the window's
        // fill colour.
        assertEquals(0x123456, GameHarness.pixel(70, 50));

        final ModelSprite digits = Game.getInstance().getResources().getDigitSprite();
        final Animation anim = Animation.load("test_steps.xani");
        show(new BaseScreen() {
            public void paint(Graphics2 g) {
                anim.draw(g, 100, 100, 1, 0, 0, false);
                anim.draw(g, 200, 100, 1, 0, 0, true);
                digits.draw(g, 10, 150, 18, 0);
            }
        });
        int logo = 0xE0E0E0;
        assertEquals(logo, GameHarness.pixel(112, 80));  // facing right: x 95..114
        assertEquals(0, GameHarness.pixel(90, 80));
        assertEquals(logo, GameHarness.pixel(188, 80));  // mirrored: x 185..204
        assertEquals(0, GameHarness.pixel(210, 80));
        boolean digit = false;                            // a damage digit, 12x20
        for (int x = 10; x < 22; x++)
            for (int y = 150; y < 170; y++)
                digit |= GameHarness.pixel(x, y) != 0;
        assertTrue(digit);
    }

    @Test
    public void textBoxScrollsWithKeysAndDrag() {
        ScreenLayout box = new ScreenLayout();
        // Twelve one-letter lines in a box three lines high leave text to scroll.
        box.setText("a\nb\nc\nd\ne\nf\ng\nh\ni\nj\nk\nl", 0, 0, 100, ScreenLayout.lineHeight * 3);
        box.setBackground(1, 0x000080, 0xFFFFFF);
        int[] before = rowOfText(box);
        // Input 6 moves the text, and input 5 brings back the first picture.
        box.handleInput(6, 0);
        int[] after = rowOfText(box);
        assertTrue(after[0] != before[0] || after[1] != before[1]);
        box.handleInput(5, 0);
        assertArrayEquals(before, rowOfText(box));
        // A pointer at (50, 40), then at (50, 10), each packed as x << 16 | y; dragging up 30
        // pixels must move the text.
        box.handleInput(50 << 16 | 40, 2);
        box.handleInput(50 << 16 | 10, 4);
        assertTrue(!java.util.Arrays.equals(before, rowOfText(box)));
    }

    /** A fingerprint of the painted box's first line. */
    private static int[] rowOfText(ScreenLayout box) {
        show(box);
        int[] row = new int[2];
        // Sums x * 31 + y over the white pixels in the first 40 columns of the first line; row[1]
        // is that sum mod 7.
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < ScreenLayout.lineHeight; y++)
                if (GameHarness.pixel(x, y) == 0xFFFFFF)
                    row[0] += x * 31 + y;
        row[1] = row[0] % 7;
        return row;
    }
}
