package unnamed;

import java.util.Vector;

/**
 * Paged speech at the foot of the screen. data is a script list of strings,
 * { "text", "text", ... }: each string is one speech (it may carry \c colour
 * escapes, e.g. for the speaker's name), wrapped and split over as many pages
 * of LINES lines as it needs; the next string starts a new page. Any key press
 * or a tap turns the page; after the last page the dialog closes (close() tells
 * the parent: onEvent(0, this, 0)) and an NPC listener gets updateNpc(true).
 */
public final class ScrollDialog extends BaseScreen implements Element {

    private static final int LINES = 3;
    private Vector lines = new Vector(8, 8);
    private int page;
    private Monster listener;

    public ScrollDialog(DataNode data) {
        setModal(true);
        for (int i = 1; i <= data.size(); i++) {
            String[] wrapped = ScreenLayout.wrapText(Values.toStr(data.get(i)), 296);
            for (int k = 0; k < wrapped.length; k++)
                lines.addElement(wrapped[k]);
            while (lines.size() % LINES != 0)
                lines.addElement("");
        }
    }

    public final void setListener(Monster listener) {
        this.listener = listener;
    }

    public final void paint(Graphics2 g) {
        int h = LINES * ScreenLayout.lineHeight + 12;
        int top = 236 - h;
        g.setColor(2757896);
        g.fillRoundRect(4, top, 312, h, 10, 10);
        g.setColor(11858941);
        g.drawRoundRect(4, top, 312, h, 10, 10);
        long style = 0xFFFFFFL;
        for (int i = 0; i < LINES && page * LINES + i < lines.size(); i++)
            style = ScreenLayout.drawText(g, (String) lines.elementAt(page * LINES + i), 12, top + 6 + i * ScreenLayout.lineHeight, style, 0);
        if ((Game.getTime() & 4) != 0)
            g.fillTriangle(300, top + h - 10, 310, top + h - 10, 305, top + h - 4);
    }

    public final void handleInput(int key, int type) {
        if (type != 0 && type != 3)
            return;
        if (++page * LINES < lines.size())
            return;
        close();
        if (listener != null)
            listener.updateNpc(true);
    }
}
