package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A level's tile map: the tile layers TileLayer draws and the attribute layer
 * (a MapData) that the sprites' movement reads through tileAt. Loaded from a
 * text resource (see the README, "Map format"):
 *
 *   tile W H            tile size in pixels
 *   size COLS ROWS      map size in tiles
 *   layer IMAGE         a tile layer: then ROWS x COLS tile numbers
 *   attr                the attribute layer: then ROWS x COLS attributes
 *
 * Numbers are separated by commas or white space; '#' starts a comment.
 */
public final class TileMap {

    private final MapData attributes = new MapData();
    private TileLayer[] layers;
    private boolean[] front;

    private boolean repeating;
    private int margin;
    private boolean buffered;

    // The off-screen buffer the back layers share in buffered mode.
    private Image buffer;
    private GraphicsPainter bufferGraphics;
    private int bufferRows, bufferCols;
    private boolean viewSet;
    private int lastX, lastY;

    private TileMap() {
    }

    /**
     * Loads the map resource name.
     * repeating: the layers draw the map over and over (isRepeating);
     * margin: the scroll margin in tiles of buffered layers (getScrollMargin);
     * buffered: the back layers draw into an off-screen buffer that scrolls with the view;
     * frontLayers: indices of the layers drawn in front of the sprites (null: none).
     */
    public static TileMap load(String name, boolean repeating, int margin, boolean buffered, byte[] frontLayers) {
        byte[] text = ResourceArchive.instance().readBytes(name);
        if (text == null)
            throw new IllegalArgumentException("no map " + name);
        TileMap map = new TileMap();
        map.repeating = repeating;
        map.margin = margin < 0 ? 0 : margin;
        map.buffered = buffered;
        map.parse(name, text);
        map.front = new boolean[map.layers.length];
        if (frontLayers != null) {
            for (int i = 0; i < frontLayers.length; i++) {
                if (frontLayers[i] >= 0 && frontLayers[i] < map.layers.length)
                    map.front[frontLayers[i]] = true;
            }
        }
        for (int i = 0; i < map.layers.length; i++)
            map.layers[i].wrap = buffered && !map.front[i];
        return map;
    }

    // --- the text format ---

    private void parse(String name, byte[] text) {
        int[] at = new int[1];
        int tileW = 0, tileH = 0, cols = 0, rows = 0;
        Vector found = new Vector(4, 4);
        byte[][] attr = null;
        String key;
        while ((key = word(text, at)) != null) {
            if (key.equals("tile")) {
                tileW = number(name, text, at);
                tileH = number(name, text, at);
            } else if (key.equals("size")) {
                cols = number(name, text, at);
                rows = number(name, text, at);
            } else if (key.equals("layer") || key.equals("attr")) {
                if (tileW <= 0 || tileH <= 0 || cols <= 0 || rows <= 0)
                    throw new IllegalArgumentException(name + ": tile and size must come first");
                if (key.equals("attr")) {
                    attr = new byte[rows][cols];
                    for (int r = 0; r < rows; r++)
                        for (int c = 0; c < cols; c++)
                            attr[r][c] = (byte) number(name, text, at);
                } else {
                    String image = word(text, at);
                    if (image == null)
                        throw new IllegalArgumentException(name + ": layer without an image");
                    TileLayer layer = new TileLayer();
                    layer.tiles = new short[rows][cols];
                    for (int r = 0; r < rows; r++) {
                        for (int c = 0; c < cols; c++) {
                            int v = number(name, text, at);
                            layer.tiles[r][c] = (short) (v < 0 ? -1 : v);
                        }
                    }
                    layer.mapRows = (short) rows;
                    layer.mapCols = (short) cols;
                    layer.tileWidth = (short) tileW;
                    layer.tileHeight = (short) tileH;
                    layer.tileImage = ResourceArchive.getImage(image);
                    layer.mapSource = this;
                    found.addElement(layer);
                }
            } else {
                throw new IllegalArgumentException(name + ": unknown keyword " + key);
            }
        }
        if (cols <= 0 || rows <= 0 || tileW <= 0 || tileH <= 0)
            throw new IllegalArgumentException(name + ": no tile or size line");
        attributes.tiles = attr != null ? attr : new byte[rows][cols];
        attributes.mapRows = (short) rows;
        attributes.mapCols = (short) cols;
        attributes.tileWidth = (short) tileW;
        attributes.tileHeight = (short) tileH;
        layers = new TileLayer[found.size()];
        found.copyInto(layers);
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == ',' || c == '\t' || c == '\r' || c == '\n';
    }

    /** Skips separators and comments; returns the position of the next token's first byte. */
    private static int skip(byte[] text, int i) {
        while (i < text.length) {
            if (text[i] == '#') {
                while (i < text.length && text[i] != '\n')
                    i++;
            } else if (isSpace(text[i])) {
                i++;
            } else {
                break;
            }
        }
        return i;
    }

    /** The next token, or null at the end of the text. */
    private static String word(byte[] text, int[] at) {
        int start = skip(text, at[0]);
        int i = start;
        while (i < text.length && !isSpace(text[i]) && text[i] != '#')
            i++;
        at[0] = i;
        return i == start ? null : new String(text, start, i - start);
    }

    /** The next token as a decimal integer (an optional '-', then digits). */
    private static int number(String name, byte[] text, int[] at) {
        int i = skip(text, at[0]);
        boolean negative = i < text.length && text[i] == '-';
        if (negative)
            i++;
        int start = i, value = 0;
        while (i < text.length && text[i] >= '0' && text[i] <= '9')
            value = value * 10 + (text[i++] - '0');
        if (i == start || i < text.length && !isSpace(text[i]) && text[i] != '#')
            throw new IllegalArgumentException(name + ": a number expected at byte " + start);
        at[0] = i;
        return negative ? -value : value;
    }

    // --- tiles ---

    /**
     * The attribute of a tile: &63 is its kind (0 air, 1 one-way platform, 2 slope, 5 solid),
     * &192 a slope's direction (0 rises to the right, 64 falls to the right).
     * Above the map is air; left, right and below it is solid.
     */
    public final int tileAt(int row, int col) {
        if (row < 0)
            return 0;
        if (col < 0 || col >= attributes.mapCols || row >= attributes.mapRows)
            return 5;
        return attributes.tiles[row][col] & 0xFF;
    }

    public final int getTileWidth() {
        return attributes.tileWidth;
    }

    public final int getTileHeight() {
        return attributes.tileHeight;
    }

    /** The map's width in pixels. */
    public final int getWidth() {
        return attributes.mapCols * attributes.tileWidth;
    }

    /** The map's height in pixels. */
    public final int getHeight() {
        return attributes.mapRows * attributes.tileHeight;
    }

    // --- drawing ---

    /**
     * Draws the back layers (front false) or the front layers (front true)
     * for a view whose top left is at viewX, viewY (pixels) on the map.
     */
    public final void paint(Graphics2 g, int viewX, int viewY, boolean front) {
        if (layers == null)
            return;
        if (buffered && !front) {
            paintBuffered(g, viewX, viewY);
            return;
        }
        for (int i = 0; i < layers.length; i++) {
            if (this.front[i] == front) {
                layers[i].setView(viewX, viewY);
                layers[i].paint(g);
            }
        }
    }

    // The back layers draw in order into the one buffer: a view that moved a tile
    // or less scrolls it (a new column or row), a longer move redraws it all.
    private void paintBuffered(Graphics2 g, int x, int y) {
        TileLayer first = null;
        boolean redraw = !viewSet || buffer == null
            || Math.abs(x - lastX) > attributes.tileWidth || Math.abs(y - lastY) > attributes.tileHeight;
        for (int i = 0; i < layers.length; i++) {
            if (front[i])
                continue;
            if (buffer == null)
                createBuffer(g.getWidth(), g.getHeight());
            if (redraw)
                layers[i].setView(x, y);
            else
                layers[i].scrollTo(x, y);
            if (first == null)
                first = layers[i];
        }
        if (first != null)
            first.paint(g);
        lastX = x;
        lastY = y;
        viewSet = true;
    }

    // The view's size plus the margin and two tiles each way; a map no bigger
    // than that (and not repeating) is buffered whole.
    private void createBuffer(int viewW, int viewH) {
        int tileW = attributes.tileWidth, tileH = attributes.tileHeight;
        int viewCols = (viewW + tileW - 1) / tileW;
        int viewRows = (viewH + tileH - 1) / tileH;
        bufferCols = viewCols + margin + 2;
        bufferRows = viewRows + margin + 2;
        if (!repeating) {
            if (attributes.mapCols < bufferCols && attributes.mapCols >= viewCols)
                bufferCols = attributes.mapCols;
            if (attributes.mapRows < bufferRows && attributes.mapRows >= viewRows)
                bufferRows = attributes.mapRows;
        }
        buffer = Image.createImage(bufferCols * tileW, bufferRows * tileH);
        bufferGraphics = new GraphicsPainter(bufferCols * tileW, bufferRows * tileH);
        bufferGraphics.setGraphics(buffer.getGraphics());
    }

    final Graphics2 getBufferGraphics() {
        return bufferGraphics;
    }

    final Image getBufferImage() {
        return buffer;
    }

    final int getBufferWidth() {
        return bufferCols * attributes.tileWidth;
    }

    final int getBufferHeight() {
        return bufferRows * attributes.tileHeight;
    }

    final int getBufferRows() {
        return bufferRows;
    }

    final int getBufferColumns() {
        return bufferCols;
    }

    /** How many tiles the view may run ahead of the buffer's edge before it scrolls. */
    final int getScrollMargin() {
        return margin;
    }

    final boolean isRepeating() {
        return repeating;
    }

    /** Releases the tile images and the buffer; the map draws nothing afterwards. */
    public final void dispose() {
        if (layers != null) {
            for (int i = 0; i < layers.length; i++) {
                if (layers[i].tileImage != null)
                    ResourceArchive.removeImage(layers[i].tileImage);
                layers[i].tileImage = null;
            }
        }
        layers = null;
        buffer = null;
        bufferGraphics = null;
    }
}
