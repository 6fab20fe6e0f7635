/*
 * The drawing calls every screen makes, named and ordered as on a MIDP Graphics, plus a few
 * extras: an alpha-blended fill, spans and clip-size queries.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/** The drawing surface every screen paints on; GraphicsPainter draws it on a MIDP Graphics. */
public interface Graphics2 {

    /**
     * Copies a region of the image with a transform to a point fixed by the anchor, with the
     * arguments in the order of MIDP Graphics.drawRegion.
     */
    void drawRegion(Image image, int x, int y, int width, int height, int transform, int destX, int destY, int anchor);

    int getWidth();

    int getHeight();

    void setColor(int color);

    void setFont(Font font);

    void drawImage(Image image, int x, int y, int anchor);

    void drawRect(int x, int y, int w, int h);

    void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight);

    void fillRect(int x, int y, int w, int h);

    void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight);

    void drawString(String text, int x, int y, int anchor);

    void drawLine(int x1, int y1, int x2, int y2);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3);

    void setClip(int x, int y, int w, int h);

    void fillAlphaRect(int x, int y, int w, int h, int color, int alpha);

    void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle);

    void resetClip();

    int getClipWidth();

    int getClipHeight();

    void fillSpan(int x1, int y1, int x2, int y2);
}
