package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A model (.xmod): numbered frames cut out of one image, drawn without
 * animation (icons, digits, touch buttons, map points). The text format is
 * described in README.md ("The .xani and .xmod formats").
 */
public final class ModelSprite {

    /**
     * Models are keyed by file name and shared; refs counts the loads still holding one.
     */
    private static Hashtable cache = new Hashtable();

    private String name;
    private int refs;
    private Image image;
    private int[][] frames; // frame id -> {sx, sy, w, h}, null where no frame

    private ModelSprite() {
    }

    /** The model of that file, read once and shared; null when it cannot be read. */
    public static ModelSprite load(String name) {
        if (name == null)
            return null;
        // Each successful load adds one ref and must be matched by exactly one dispose.
        ModelSprite model = (ModelSprite) cache.get(name);
        if (model == null) {
            try {
                model = new ModelSprite();
                model.read(name);
            } catch (Exception e) {
                System.out.println(new StringBuffer("ModelSprite.load: cannot read ").append(name).append(": ").append(e).toString());
                return null;
            }
            // Only a model whose read succeeded is cached, so a failed file is tried again on the
            // next load.
            cache.put(name, model);
        }
        model.refs++;
        return model;
    }

    private void read(String file) throws Exception {
        name = file;
        Vector list = new Vector(16, 16);
        String[] lines = readRecords(file);
        for (int i = 0; i < lines.length; i++) {
            String[] t = tokens(lines[i]);
            // Records are trimmed and never blank, so t always has a first word. A "frame" record
            // with fewer than 6 words, or a bad number, throws and load returns null.
            if (t[0].equals("image")) {
                image = ResourceArchive.getImage(t[1]);
            } else if (t[0].equals("frame")) {
                // Frame ids may be sparse, with null in the gaps; a later record for the same id
                // replaces the earlier one.
                int id = Integer.parseInt(t[1]);
                if (id >= list.size())
                    list.setSize(id + 1);
                list.setElementAt(new int[] { Integer.parseInt(t[2]), Integer.parseInt(t[3]),
                        Integer.parseInt(t[4]), Integer.parseInt(t[5]) }, id);
            }
        }
        // A model needs an image, but it may have no frames.
        if (image == null)
            throw new Exception("no image");
        frames = new int[list.size()][];
        list.copyInto(frames);
    }

    /**
     * Draws a frame with its top-left at (x, y); flags 1 centres it on x,
     * flags 2 centres it on y (3: on both). A frame the file lacks draws nothing.
     */
    public final void draw(Graphics2 g, int x, int y, int frame, int flags) {
        if (frame < 0 || frame >= frames.length || frames[frame] == null)
            return;
        int[] f = frames[frame];
        // Centring subtracts half the frame: a frame 30 wide starts 15 px left of x.
        if ((flags & 1) != 0)
            x -= f[2] >> 1;
        if ((flags & 2) != 0)
            y -= f[3] >> 1;
        g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Gives up one load: the last one drops the model and its image from the caches. */
    public final void dispose() {
        if (refs > 0)
            refs--;
        if (refs == 0) {
            // The entry is removed only while it is still this instance, so disposing an older
            // instance cannot drop a newer one cached under the same name.
            if (cache.get(name) == this)
                cache.remove(name);
            ResourceArchive.removeImage(image);
        }
    }

    // --- the text records both formats share ---

    /** The records of a UTF-8 text resource: trimmed lines, without blank lines and '#' comments. */
    static String[] readRecords(String name) throws Exception {
        byte[] data = ResourceArchive.instance().readBytes(name);
        if (data == null)
            throw new Exception("no file");
        String text = new String(data, "UTF-8");
        // A leading UTF-8 byte order mark is dropped so the first record's keyword compares equal.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF')
            text = text.substring(1);
        Vector lines = new Vector(32, 32);
        int start = 0;
        // The <= also reads a last line with no '\n'. Text ending in '\n' yields an empty piece
        // that is dropped as blank, and trim removes a '\r' before '\n'.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end).trim();
            if (line.length() > 0 && line.charAt(0) != '#')
                lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The words of a record, split at spaces and tabs. */
    static String[] tokens(String line) {
        Vector words = new Vector(8, 8);
        int i = 0;
        int n = line.length();
        while (i < n) {
            // Runs of spaces and tabs are skipped whole, so no empty words appear.
            while (i < n && (line.charAt(i) == ' ' || line.charAt(i) == '\t'))
                i++;
            int start = i;
            while (i < n && line.charAt(i) != ' ' && line.charAt(i) != '\t')
                i++;
            if (i > start)
                words.addElement(line.substring(start, i));
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }
}
