/*
 * Implements the game's Graphics2 drawing interface on top of an LCDUI Graphics, which setGraphics
 * must supply before any drawing call. drawRegion draws a transformed sub-image: it clips to the
 * destination rectangle and draws the whole image offset so that the wanted region lands inside
 * the clip. For non-identity transforms it uses DirectGraphics flips and rotations, then restores
 * the full-screen clip. drawImage resolves anchors itself, and fillAlphaRect builds a translucent
 * RGB image on every call.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsPainter implements Graphics2 {
    /**
     * Screen size; resetClip uses it to restore the full clip after drawRegion.
     */
    private int width;
    private int height;
    private Graphics graphics;

    public GraphicsPainter(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setGraphics(Graphics graphics) { this.graphics = graphics; }

    // 按变换方式把图像中的一块区域绘制到目标位置
    public final void drawRegion(Image image, int x, int y, int width, int height, int transform, int destX, int destY, int anchor) {
        int clipDx = 0, clipDy = 0, imageDx = 0, imageDy = 0, clipW = 0, clipH = 0;
        switch (transform) {
            case 0:
                imageDx = -x;
                imageDy = -y;
                clipW = width;
                clipH = height;
                break;
            case 1:
                imageDx = -x;
                imageDy = y;
                clipW = width;
                clipH = height;
                clipDy = -height;
                break;
            case 2:
                imageDx = x;
                imageDy = -y;
                clipW = width;
                clipH = height;
                clipDx = -width;
                break;
            case 3:
                imageDx = x;
                imageDy = y;
                clipW = width;
                clipH = height;
                clipDx = -width;
                clipDy = -height;
                break;
            case 4:
                imageDx = -y;
                imageDy = -x;
                clipW = height;
                clipH = width;
                break;
            case 5:
                imageDx = y;
                imageDy = -x;
                clipW = height;
                clipH = width;
                clipDx = -height;
                break;
            case 6:
                imageDx = -y;
                imageDy = x;
                clipW = height;
                clipH = width;
                clipDy = -width;
                break;
            case 7:
                imageDx = y;
                imageDy = x;
                clipW = height;
                clipH = width;
                clipDx = -height;
                clipDy = -width;
        }

        // A code outside 0 to 7 leaves every offset at 0, so the clip is empty and nothing is
        // drawn.
        this.graphics.setClip(destX + clipDx, destY + clipDy, clipW, clipH);
        // The identity transform needs no DirectGraphics, so the plain drawImage path is used.
        if(transform == 0) {
            this.graphics.drawImage(image, destX + imageDx, destY + imageDy, anchor);
        }
        else {
            // 对应 DirectGraphics 的翻转/旋转标志
            int manipulation = 0;
            switch (transform) {
                case 1:
                    manipulation = DirectGraphics.FLIP_VERTICAL;
                    break;
                case 2:
                    manipulation = DirectGraphics.FLIP_HORIZONTAL;
                    break;
                case 3:
                    manipulation = DirectGraphics.ROTATE_180;
                    break;
                case 4:
                    // Codes 4 and 7 combine a flip with a quarter turn, while 5 and 6 are pure
                    // quarter turns.
                    manipulation = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
                    break;
                case 5:
                    manipulation = DirectGraphics.ROTATE_270;
                    break;
                case 6:
                    manipulation = DirectGraphics.ROTATE_90;
                    break;
                case 7:
                    manipulation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
            }

            DirectUtils.getDirectGraphics(this.graphics).drawImage(image, destX + imageDx, destY + imageDy, anchor, manipulation);
        }

        // Resets to the whole screen, so any clip the caller set before drawRegion is lost.
        this.resetClip();
    }

    public final int getWidth() { return this.width; }
    public final int getHeight() { return this.height; }
    public final void setColor(int color) { this.graphics.setColor(color); }
    public final void setFont(Font font) { this.graphics.setFont(font); }

    /**
     * Turns the anchor into a top-left position and passes anchor 0 to the platform. For example,
     * a 40x20 image drawn with HCENTER|BOTTOM at (100, 50) lands at (80, 30). If both bits are
     * set, RIGHT wins over HCENTER and BOTTOM over VCENTER.
     */
    public final void drawImage(Image image, int x, int y, int anchor) {
        int drawX = x;
        int drawY = y;
        if((anchor & Graphics.RIGHT) != 0) {
             drawX = x - image.getWidth();
        }
        else if((anchor & Graphics.HCENTER) != 0) {
             drawX = x - (image.getWidth() >> 1);
        }

        if((anchor & Graphics.BOTTOM) != 0) {
             drawY = y - image.getHeight();
        }
        else if((anchor & Graphics.VCENTER) != 0) {
             drawY = y - (image.getHeight() >> 1);
        }

        this.graphics.drawImage(image, drawX, drawY, 0);
    }

    public final void drawRect(int x, int y, int w, int h) { this.graphics.drawRect(x, y, w, h); }
    public final void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) { this.graphics.drawRoundRect(x, y, w, h, arcWidth, arcHeight); }
    public final void fillRect(int x, int y, int w, int h) { this.graphics.fillRect(x, y, w, h); }
    public final void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) { this.graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight); }
    public final void drawString(String text, int x, int y, int anchor) { this.graphics.drawString(text, x, y, anchor); }
    public final void drawLine(int x1, int y1, int x2, int y2) { this.graphics.drawLine(x1, y1, x2, y2); }
    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { this.graphics.fillTriangle(x1, y1, x2, y2, x3, y3); }
    public final void setClip(int x, int y, int w, int h) { this.graphics.setClip(x, y, w, h); }

    /**
     * alpha is a percentage, capped at 100. w or h of zero or less makes createRGBImage throw
     * IllegalArgumentException.
     */
    public final void fillAlphaRect(int x, int y, int w, int h, int color, int alpha) {
        if(alpha > 100) {
            alpha = 100;
        }

        int[] pixels = new int[w * h];
        int length = pixels.length;

        for(int i = 0; i < length; ++i) {
            // The percentage becomes the top byte of ARGB, ORed with the colour's low 24 RGB bits;
            // for example, 50 gives 50*255/100 = 127.
            pixels[i] = color & 16777215 | alpha * 255 / 100 << 24;
        }

        // A new image is built on every call, so a 320x240 fill allocates 76,800 ints each time.
        this.graphics.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) { this.graphics.fillArc(x, y, w, h, startAngle, arcAngle); }
    public final void resetClip() { this.graphics.setClip(0, 0, this.width, this.height); }
    public final int getClipWidth() { return this.graphics.getClipWidth(); }
    public final int getClipHeight() { return this.graphics.getClipHeight(); }

    // A streak from (x1, y1) to (x2, y2), two pixels wide, in the current colour.
    public final void fillSpan(int x1, int y1, int x2, int y2) {
        // The second line is one pixel to the right, so a horizontal streak only gains one pixel
        // of length.
        this.graphics.drawLine(x1, y1, x2, y2);
        this.graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
    }

    /**
     * Returns the anchor corner that drawRegion's clip offsets assume for each transform code.
     * Codes 0, 4 and any unknown code fall back to TOP|LEFT.
     */
    public static int anchorForTransform(int transform) {
        int anchor;
        switch (transform) {
            case 0:
            case 4:
            default:
                anchor = Graphics.TOP | Graphics.LEFT;
                break;
            case 1:
            case 6:
                anchor = Graphics.BOTTOM | Graphics.LEFT;
                break;
            case 2:
            case 5:
                anchor = Graphics.TOP | Graphics.RIGHT;
                break;
            case 3:
            case 7:
                anchor = Graphics.BOTTOM | Graphics.RIGHT;
        }

        return anchor;
    }
}
