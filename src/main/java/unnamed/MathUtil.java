package unnamed;

import java.util.Random;

public final class MathUtil {

    private static final Random random = new Random();

    private MathUtil() {
    }

    /** A random number in [0, n); 0 when n is not positive. */
    public static int random(int n) {
        // The unsigned shift clears the sign bit, so the value is 0..2^31-1 and the remainder can
        // never be negative.
        return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
    }

    /** A random number in [-n, n]. */
    public static int randomSigned(int n) {
        // For n = 3, random(7) gives 0..6, and subtracting 3 gives -3..3.
        return random(2 * n + 1) - n;
    }

    /** Whether two boxes {minX, minY, maxX, maxY} overlap; false when either is null. */
    public static boolean overlaps(int[] a, int[] b) {
        if (a == null || b == null)
            return false;
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** A line of the given colour and width in pixels. */
    public static void drawLine(Graphics2 g, int x1, int y1, int x2, int y2, int rgb, int width) {
        g.setColor(rgb);
        int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
        for (int i = 0; i < width; i++) {
            // Copies are spread across the line's short axis. Width 3 gives offsets -1, 0, 1, and
            // width 4 gives -2..1.
            int offset = i - width / 2;
            if (dx >= dy)
                g.drawLine(x1, y1 + offset, x2, y2 + offset);
            else
                g.drawLine(x1 + offset, y1, x2 + offset, y2);
        }
    }
}
