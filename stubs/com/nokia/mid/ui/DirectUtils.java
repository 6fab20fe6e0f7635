/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no package
 * registry serves. Only the call the game makes is here: it wraps a MIDP
 * Graphics in a DirectGraphics that draws flipped and rotated images.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
