package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation set (.xani): frames cut out of one image, each placed at an
 * offset from the sprite's origin (its feet), and numbered actions that
 * show frames one after another, each for some ticks, with a body box and
 * an optional attack box. The text format is described in README.md.
 *
 * A cursor walks one action: bits 0-9 are the step's index in the action,
 * bits 10-14 the ticks already spent on that step.
 */
public final class Animation {

    /**
     * A cursor is packed as bits 0-9 for the step index and bits 10-14 for the ticks already
     * spent, so an action holds at most 1024 steps.
     */
    private static final int INDEX = 0x3FF;
    /**
     * A step lasts at most 32 ticks, so the ticks spent on it (at most 31) always fit the cursor's
     * 5-bit field.
     */
    private static final int MAX_TICKS = 32;

    /**
     * This cache is keyed by file name and shared by every user; refs counts the loads that
     * dispose has not yet given back.
     */
    private static Hashtable cache = new Hashtable();

    private String name;
    private int refs;
    private Image image;
    private int[][] frames;    // frame id -> {sx, sy, w, h, ox, oy}
    private int[][] stepFrame; // action -> frame id of each step
    private int[][] stepTicks; // action -> ticks of each step
    private int[][][] bodyBox; // action -> step -> {minX, minY, maxX, maxY} or null
    private int[][][] hitBox;  // action -> step -> {minX, minY, maxX, maxY} or null

    private Animation() {
    }

    /** The animation of that file, read once and shared; null when it cannot be read. */
    public static Animation load(String name) {
        if (name == null)
            return null;
        Animation anim = (Animation) cache.get(name);
        if (anim == null) {
            try {
                anim = new Animation();
                anim.read(name);
            } catch (Exception e) {
                System.out.println(new StringBuffer("Animation.load: cannot read ").append(name).append(": ").append(e).toString());
                return null;
            }
            cache.put(name, anim);
        }
        // Every load counts, the first one and each cached one, so each call needs its own
        // dispose.
        anim.refs++;
        return anim;
    }

    /** The animation a script names; null for no name. */
    public static Animation byName(String name) {
        return name == null ? null : load(name);
    }

    private void read(String file) throws Exception {
        name = file;
        Vector frameList = new Vector(16, 16);
        Vector actionList = new Vector(16, 16); // action -> Vector of int[] steps
        Vector steps = null;
        String[] lines = ModelSprite.readRecords(file);
        for (int i = 0; i < lines.length; i++) {
            String[] t = ModelSprite.tokens(lines[i]);
            if (t[0].equals("image")) {
                image = ResourceArchive.getImage(t[1]);
            } else if (t[0].equals("frame")) {
                int id = Integer.parseInt(t[1]);
                int[] f = new int[6];
                for (int k = 0; k < 6; k++)
                    f[k] = Integer.parseInt(t[k + 2]);
                // Frame ids may come in any order and with gaps; gaps stay null, and draw and
                // getBounds skip them.
                if (id >= frameList.size())
                    frameList.setSize(id + 1);
                frameList.setElementAt(f, id);
            } else if (t[0].equals("action")) {
                int id = Integer.parseInt(t[1]);
                if (id >= actionList.size())
                    actionList.setSize(id + 1);
                // Each step line goes to the most recent action; step lines before any action are
                // dropped, and a repeated action id replaces that action's earlier steps.
                steps = new Vector(4, 4);
                actionList.setElementAt(steps, id);
            } else if (t[0].equals("step") && steps != null) {
                // {frame, ticks, hasBody, body x4, hasHit, hit x4}
                int[] s = new int[12];
                s[0] = Integer.parseInt(t[1]);
                s[1] = Integer.parseInt(t[2]);
                // After the frame and the ticks, boxes come in groups of five tokens, a tag and
                // four numbers. A group with an unknown tag is skipped whole, and a short group at
                // the end is ignored. For example, "step 3 4 body -8 -30 8 0" gives {3, 4, 1, -8,
                // -30, 8, 0, 0, 0, 0, 0, 0}.
                for (int k = 3; k + 4 < t.length; k += 5) {
                    int at = t[k].equals("body") ? 2 : t[k].equals("hit") ? 7 : -1;
                    if (at < 0)
                        continue;
                    s[at] = 1;
                    for (int m = 0; m < 4; m++)
                        s[at + 1 + m] = Integer.parseInt(t[k + 1 + m]);
                }
                steps.addElement(s);
            }
        }
        // A file with no image makes load return null, and the animation is not cached.
        if (image == null)
            throw new Exception("no image");
        frames = new int[frameList.size()][];
        frameList.copyInto(frames);
        int count = actionList.size();
        stepFrame = new int[count][];
        stepTicks = new int[count][];
        bodyBox = new int[count][][];
        hitBox = new int[count][][];
        for (int a = 0; a < count; a++) {
            Vector list = (Vector) actionList.elementAt(a);
            // An action id that was never declared has no steps, and every cursor call treats it
            // as empty.
            int n = list == null ? 0 : list.size();
            stepFrame[a] = new int[n];
            stepTicks[a] = new int[n];
            bodyBox[a] = new int[n][];
            hitBox[a] = new int[n][];
            for (int k = 0; k < n; k++) {
                int[] s = (int[]) list.elementAt(k);
                stepFrame[a][k] = s[0];
                // Ticks are clamped to 1..32, so a step of 0 ticks still shows for one tick.
                stepTicks[a][k] = s[1] < 1 ? 1 : s[1] > MAX_TICKS ? MAX_TICKS : s[1];
                if (s[2] != 0)
                    bodyBox[a][k] = new int[] { s[3], s[4], s[5], s[6] };
                if (s[7] != 0)
                    hitBox[a][k] = new int[] { s[8], s[9], s[10], s[11] };
            }
        }
    }

    private int stepCount(int action) {
        return action < 0 || action >= stepFrame.length ? 0 : stepFrame[action].length;
    }

    /** The step a cursor stands on, or -1 when the action has no steps. */
    private int stepOf(int action, int cursor) {
        int n = stepCount(action);
        // The modulo keeps a stale cursor on a real step: index 5 in a 3-step action stands on
        // step 2.
        return n == 0 ? -1 : (cursor & INDEX) % n;
    }

    /** The cursor on step index of the action: getFrame(action, 0) starts it. */
    public final short getFrame(int action, int index) {
        int n = stepCount(action);
        // An index outside the action gives cursor 0, which is the first step with no ticks spent.
        return (short) (index < 0 || index >= n ? 0 : index);
    }

    /** The cursor one tick later: the next step once this one's ticks are spent, the first after the last. */
    public final short nextFrame(int action, int cursor) {
        int n = stepCount(action);
        int index = cursor & INDEX;
        // A cursor past the action's end starts it over.
        if (n == 0 || index >= n)
            return 0;
        // For a 3-tick step at index 0, the cursor goes 0, then 1 << 10, then 2 << 10, and then
        // moves to index 1.
        int spent = (cursor >> 10 & 0x1F) + 1;
        if (spent < stepTicks[action][index])
            return (short) (index | spent << 10);
        return (short) (index + 1 < n ? index + 1 : 0);
    }

    /** True on the last tick of the action's last step (the next tick starts it over). */
    public final boolean isFrameDone(int action, int cursor) {
        int n = stepCount(action);
        int index = cursor & INDEX;
        if (n == 0 || index >= n)
            return true;
        // This is true exactly when the next nextFrame call would wrap to 0.
        return index == n - 1 && (cursor >> 10 & 0x1F) + 1 >= stepTicks[action][index];
    }

    /**
     * Draws the cursor's frame with the origin at (x, y); flipX mirrors it
     * about the origin's vertical line.
     */
    public final void draw(Graphics2 g, int x, int y, int action, int cursor, int unused, boolean flipX) {
        int step = stepOf(action, cursor);
        if (step < 0)
            return;
        int id = stepFrame[action][step];
        if (id < 0 || id >= frames.length || frames[id] == null)
            return;
        int[] f = frames[id];
        // Transform 2 mirrors the region. Anchoring its right edge at x - ox puts the frame over
        // x-ox-w..x-ox, the mirror image of x+ox..x+ox+w.
        if (flipX)
            g.drawRegion(image, f[0], f[1], f[2], f[3], 2, x - f[4], y + f[5], Graphics.TOP | Graphics.RIGHT);
        else
            g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The body box of the cursor's step, a new {minX, minY, maxX, maxY}
     * relative to the origin, art facing right; without a body box in the
     * file, the frame's own rectangle. Null when the action has no steps.
     */
    public final int[] getBounds(int action, int cursor) {
        int step = stepOf(action, cursor);
        if (step < 0)
            return null;
        int[] box = bodyBox[action][step];
        if (box != null)
            return new int[] { box[0], box[1], box[2], box[3] };
        int id = stepFrame[action][step];
        // A step whose frame is missing gets an empty box at the origin.
        if (id < 0 || id >= frames.length || frames[id] == null)
            return new int[4];
        int[] f = frames[id];
        // For example, w 16, h 32, ox -8 and oy -32 give {-8, -32, 8, 0}.
        return new int[] { f[4], f[5], f[4] + f[2], f[5] + f[3] };
    }

    /** The attack box of the cursor's step, a new {minX, minY, maxX, maxY}; null when the step does not attack. */
    public final int[] getHitBox(int action, int cursor) {
        int step = stepOf(action, cursor);
        if (step < 0 || hitBox[action][step] == null)
            return null;
        int[] box = hitBox[action][step];
        return new int[] { box[0], box[1], box[2], box[3] };
    }

    /** Gives up one load: the last one drops the animation and its image from the caches. */
    public final void dispose() {
        // refs never goes below 0, so extra dispose calls only repeat the cleanup.
        if (refs > 0)
            refs--;
        if (refs == 0) {
            // An animation read again under the same name after this one was dropped stays cached.
            if (cache.get(name) == this)
                cache.remove(name);
            ResourceArchive.removeImage(image);
        }
    }
}
