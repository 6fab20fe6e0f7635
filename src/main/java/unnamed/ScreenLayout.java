package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text: the game's font and line metrics, drawing text with colour escapes,
 * wrapping it, and a scrolled text box (the widget).
 *
 * A style is a long: bits 0-23 the text colour RRGGBB, bits 24-47 the outline
 * colour RRGGBB (0: no outline); higher bits are ignored. In a text,
 * a backslash, 'c' and 12 hex digits (outline RRGGBB, then text RRGGBB)
 * switch to that style: "\c0099ff000000" is the style 0x0099ff000000L.
 */
public final class ScreenLayout extends BaseScreen implements Element {

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** Height of a text line. */
    public static int lineHeight = font.getHeight() + 2;
    /** How far above a point text is drawn to sit on it. */
    public static int lineOffset = font.getHeight();
    /** Width of one full-width (Chinese) character. */
    public static int wideCharWidth = font.charWidth('\u4e2d');

    private String text;
    private String[] lines;
    private int x, y, width, height;
    private int align, padX, padY;
    private int fillType, fillColor;
    private long textStyle;
    private int barSize, cursorSize;
    private Long barColor, cursorColor;
    private int scroll, lastY;

    public ScreenLayout() {
    }

    // --- text drawing ---

    /** Length of the colour escape at i, or 0 when there is none. */
    private static int escapeAt(String s, int i) {
        // Only a complete escape counts: backslash, 'c' and 12 hex digits make 14 characters. A
        // short or malformed one is drawn as plain text.
        if (i + 14 > s.length() || s.charAt(i) != '\\' || s.charAt(i + 1) != 'c')
            return 0;
        for (int k = i + 2; k < i + 14; k++)
            if (Character.digit(s.charAt(k), 16) < 0)
                return 0;
        return 14;
    }

    private static long escapeStyle(String s, int i) {
        // 12 hex digits are 48 bits, so the value always fits in a long.
        return Long.parseLong(s.substring(i + 2, i + 14), 16);
    }

    /** Width of a line of text, escapes taking none. */
    private static int textWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            int esc = escapeAt(s, i);
            if (esc > 0)
                i += esc - 1;
            else
                w += font.charWidth(s.charAt(i));
        }
        return w;
    }

    /**
     * Draws text in the given style with its top at y; anchor 0 starts it at x,
     * 1 centres it on x. Escapes in the text change the style; a '\n' starts a
     * new line below. Returns the style in force at the end.
     */
    public static long drawText(Graphics2 g, String text, int x, int y, long style, int anchor) {
        if (text == null)
            return style;
        g.setFont(font);
        int start = 0;
        // Every line, including an empty one after a trailing '\n', moves y down by lineHeight.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end);
            // Centring measures the line without its escapes, which matches what is drawn.
            int cx = anchor == 1 ? x - (textWidth(line) >> 1) : x;
            int run = 0;
            // i runs to line.length() inclusive so the last run is drawn. Runs are drawn at each
            // escape and at the end.
            for (int i = 0; i <= line.length(); i++) {
                int esc = i < line.length() ? escapeAt(line, i) : 0;
                if (esc == 0 && i < line.length())
                    continue;
                if (i > run) {
                    String part = line.substring(run, i);
                    // The outline is the text drawn 1 px left, right, up and down, under the text
                    // itself.
                    int outline = (int) (style >> 24 & 0xFFFFFF);
                    if (outline != 0) {
                        g.setColor(outline);
                        g.drawString(part, cx - 1, y, Graphics.TOP | Graphics.LEFT);
                        g.drawString(part, cx + 1, y, Graphics.TOP | Graphics.LEFT);
                        g.drawString(part, cx, y - 1, Graphics.TOP | Graphics.LEFT);
                        g.drawString(part, cx, y + 1, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setColor((int) (style & 0xFFFFFF));
                    g.drawString(part, cx, y, Graphics.TOP | Graphics.LEFT);
                    cx += font.stringWidth(part);
                }
                if (esc > 0) {
                    // An escape replaces the whole style, including the outline.
                    style = escapeStyle(line, i);
                    i += esc - 1;
                    run = i + 1;
                }
            }
            y += lineHeight;
            start = end + 1;
        }
        return style;
    }

    /** The style in force after a text, as drawText would leave it. */
    private static long styleAfter(String text, long style) {
        for (int i = 0; i < text.length(); i++) {
            int esc = escapeAt(text, i);
            if (esc > 0) {
                style = escapeStyle(text, i);
                i += esc - 1;
            }
        }
        return style;
    }

    /**
     * Splits text into lines no wider than width: at '\n', else at the last
     * space that fits, else (Chinese text) before the first character that
     * does not fit. Escapes take no width and stay in the lines.
     */
    public static String[] wrapText(String text, int width) {
        Vector result = new Vector(8, 8);
        // Null text wraps like empty text, so the result always holds at least one line.
        if (text == null)
            text = "";
        int start = 0;      // start of the current line
        int space = -1;     // last space in the current line
        int w = 0;          // width of the current line
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            int esc = escapeAt(text, i);
            if (esc > 0) {
                i += esc - 1;
                continue;
            }
            if (c == '\n') {
                result.addElement(text.substring(start, i));
                start = i + 1;
                space = -1;
                w = 0;
                continue;
            }
            int cw = font.charWidth(c);
            // Breaks happen only before a non-space that would overflow, and only when the line
            // already holds a character. A space never forces a break, and a character wider than
            // width still gets a line of its own.
            if (w + cw > width && i > start && c != ' ') {
                // A space at the line's start would leave an empty line, so that case breaks
                // before the character instead.
                if (space > start) {
                    result.addElement(text.substring(start, space));
                    start = space + 1;
                } else {
                    result.addElement(text.substring(start, i));
                    start = i;
                }
                space = -1;
                // The words carried past the space start the new width. With 10 px characters and
                // width 50, "aaa bbb" breaks at the 'b' after the space into "aaa" and "b", giving
                // w 10, then 20.
                w = textWidth(text.substring(start, i));
            }
            if (c == ' ')
                space = i;
            w += cw;
        }
        // The last piece is always added, so text ending in '\n' ends with an empty line.
        result.addElement(text.substring(start));
        String[] lines = new String[result.size()];
        result.copyInto(lines);
        return lines;
    }

    // --- the text box ---

    /** Shows text in the box (x, y, width, height), scrolled to its top. */
    public final void setText(String text, int x, int y, int width, int height) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Clearing lines makes getLines wrap again. setAlign and setScrollBar also clear it
        // because padding and bar width change the wrap width; colours do not.
        lines = null;
        scroll = 0;
    }

    /** Line alignment (0 left, 1 centred) and the margins between the box and the text. */
    public final void setAlign(int align, int padX, int padY) {
        this.align = align;
        this.padX = padX;
        this.padY = padY;
        lines = null;
    }

    /** Fill type (0 none, 1 filled with fillColor) and the text colour lines start with. */
    public final void setBackground(int fillType, int fillColor, int textColor) {
        this.fillType = fillType;
        this.fillColor = fillColor;
        // Only the text colour is kept, so lines start with no outline.
        this.textStyle = textColor & 0xFFFFFFL;
    }

    /**
     * The scroll bar, shown at the box's right edge when the text is taller
     * than the box. Type 0 (the only type; others show no bar): barColor is the
     * track's colour (a number) and barSize its width. cursorType 0 likewise:
     * cursorColor is the thumb's colour and cursorSize its width.
     */
    public final void setScrollBar(int type, Object barColor, int barSize, int cursorType, Object cursorColor, int cursorSize) {
        this.barColor = type == 0 ? Values.toLong(barColor) : null;
        this.barSize = barSize;
        this.cursorColor = cursorType == 0 ? Values.toLong(cursorColor) : null;
        this.cursorSize = cursorSize;
        lines = null;
    }

    private int barWidth() {
        // The bar's width plus 2 px is taken from the wrap width whenever a bar is set, even if
        // the text fits.
        return barColor == null ? 0 : barSize + 2;
    }

    private String[] getLines() {
        if (lines == null)
            lines = wrapText(text, width - 2 * padX - barWidth());
        return lines;
    }

    private int maxScroll() {
        // For example, 10 lines of 18 px, plus 2 × 4 padding, minus a 120 px box gives 68 px of
        // scroll.
        int over = getLines().length * lineHeight + 2 * padY - height;
        return over > 0 ? over : 0;
    }

    private void scrollBy(int dy) {
        scroll += dy;
        int max = maxScroll();
        // The clamp to max comes first, so text that fits (max 0) always ends at scroll 0.
        if (scroll > max)
            scroll = max;
        if (scroll < 0)
            scroll = 0;
    }

    /** Scrolls: keys up (5) and down (6) by a line; pointer press (2) and drag (4) by the drag. */
    public final void handleInput(int key, int type) {
        if (type == 0) {
            if (key == 5)
                scrollBy(-lineHeight);
            else if (key == 6)
                scrollBy(lineHeight);
        } else if (type == 2) {
            // A press records y; each drag scrolls by the movement since then, so dragging up
            // scrolls down the text.
            lastY = key & 0xFFFF;
        } else if (type == 4) {
            int py = key & 0xFFFF;
            scrollBy(lastY - py);
            lastY = py;
        }
    }

    public final void paint(Graphics2 g) {
        if (fillType != 0) {
            g.setColor(fillColor);
            g.fillRect(x, y, width, height);
        }
        String[] all = getLines();
        // Here - binds before >>, so centred lines sit at the middle of the box less the bar.
        int textX = align == 1 ? x + (width - barWidth() >> 1) : x + padX;
        int lineY = y + padY - scroll;
        long style = textStyle;
        g.setClip(x, y, width, height);
        for (int i = 0; i < all.length; i++, lineY += lineHeight) {
            // Only lines overlapping the box are drawn; the rest still run through styleAfter.
            if (lineY + lineHeight > y && lineY < y + height)
                style = drawText(g, all[i], textX, lineY, style, align == 1 ? 1 : 0);
            else
                style = styleAfter(all[i], style);
        }
        g.resetClip();
        int max = maxScroll();
        if (barColor != null && max > 0)
            paintBar(g, max);
    }

    private void paintBar(Graphics2 g, int max) {
        int bx = x + width - barSize - 1;
        g.setColor((int) barColor.longValue());
        g.drawRect(bx, y, barSize, height - 1);
        if (cursorColor == null)
            return;
        // The thumb is as long as the shown share of the text: height 120 and max 60 give 120 ×
        // 120 / 180 = 80, and it is never under 6.
        int thumb = height * height / (height + max);
        if (thumb < 6)
            thumb = 6;
        int cw = cursorSize > barSize ? barSize : cursorSize;
        g.setColor((int) cursorColor.longValue());
        // The thumb's top runs from y to y + height - thumb as scroll goes from 0 to max. paint
        // calls this only when max > 0. The cursor is at most barSize wide and centred in the bar.
        g.fillRect(bx + (barSize - cw + 1 >> 1), y + (height - thumb) * scroll / max, cw, thumb);
    }
}
