/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics (not served by any
 * package registry): drawImage with Nokia's manipulation flags, drawn
 * through MIDP 2.0 Graphics.drawRegion. Rotations are counter-clockwise
 * and are applied before the flips, as GraphicsPainter's table expects.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    // MIDP Sprite transforms 0..7 as matrices {a, b, c, d}: (x, y) -> (ax + by, cx + dy), y down.
    private static final int[][] TRANSFORMS = {
        {1, 0, 0, 1}, {1, 0, 0, -1}, {-1, 0, 0, 1}, {-1, 0, 0, -1},
        {0, 1, 1, 0}, {0, -1, 1, 0}, {0, 1, -1, 0}, {0, -1, -1, 0}
    };

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                toTransform(manipulation), x, y, anchor);
    }

    /** The MIDP transform that draws what Nokia's manipulation flags describe. */
    static int toTransform(int manipulation) {
        int[] m;
        switch (manipulation & 0x1FFF) {
            case ROTATE_90:  m = TRANSFORMS[6]; break;
            case ROTATE_180: m = TRANSFORMS[3]; break;
            case ROTATE_270: m = TRANSFORMS[5]; break;
            default:         m = TRANSFORMS[0]; break;
        }
        int a = m[0], b = m[1], c = m[2], d = m[3];
        if ((manipulation & FLIP_HORIZONTAL) != 0) { a = -a; b = -b; }
        if ((manipulation & FLIP_VERTICAL) != 0)   { c = -c; d = -d; }
        for (int t = 0; t < TRANSFORMS.length; t++) {
            int[] n = TRANSFORMS[t];
            if (n[0] == a && n[1] == b && n[2] == c && n[3] == d)
                return t;
        }
        return 0;
    }
}
