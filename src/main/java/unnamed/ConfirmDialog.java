package unnamed;

/**
 * The action menu GameScreen opens over an item, a socket or a shop cell.
 * Up/down move, fire or the left soft key picks, a tap on an entry picks it:
 * the parent gets onEvent(1, this, new Integer(action)) (GameScreen.onEvent's
 * actions), then the menu closes; the right soft key, clear or a tap outside
 * closes it without a pick. Each entry is labelId << 8 | action, the label
 * being Game.getText(labelId).
 */
public final class ConfirmDialog extends BaseScreen implements Element {

    private int[] entries;
    private int cursor, x, y, width, rowHeight;

    /** kind 3 forge item, 4 set a gem, 5 take a gem out, 6 add a socket, 10 sell, 11 buy. */
    public ConfirmDialog(int kind) {
        this(menu(kind));
    }

    /**
     * A bag item's menu by its category (0 consumable, 1 equipment), or a worn item's.
     * Bag equipment also gets sockets, upgrade and dismantle: the in-game menu has no forge cell (mode 5).
     */
    public ConfirmDialog(int category, boolean equipped) {
        // Worn items use menu 100, consumables 101 and equipment 102; any other category falls to
        // the default menu.
        this(menu(equipped ? 100 : category == 0 ? 101 : category == 1 ? 102 : 103));
    }

    private ConfirmDialog(int[] entries) {
        setModal(true);
        this.entries = entries;
        for (int i = 0; i < entries.length; i++)
            width = Math.max(width, ScreenLayout.font.stringWidth(Game.getText(entries[i] >> 8)) + 24);
        rowHeight = ScreenLayout.lineHeight + 6;
        x = 160 - (width >> 1);
        // Since + binds tighter than >>, this is (rows * rowHeight + 8) / 2, which centres the box
        // on the 320x240 screen's middle at y 120.
        y = 120 - (entries.length * rowHeight + 8 >> 1);
    }

    // Labels: 63-71 actions 1-9 (equip, unequip, use, socket, upgrade, refine, dismantle, move, sort),
    // 136 buy, 137 sell, 138 details, 139 set gem, 140 take gem out, 141 add socket, 142 discard.
    private static int[] menu(int kind) {
        switch (kind) {
            // The action sits in the low 8 bits and must stay below 256: 66 << 8 | 4 = 16900 shows
            // label 66 and sends action 4.
            case 3: return new int[] {66 << 8 | 4, 67 << 8 | 5, 68 << 8 | 6, 69 << 8 | 7, 138 << 8 | 11};
            case 4: return new int[] {139 << 8 | 13};
            case 5: return new int[] {140 << 8 | 14};
            case 6: return new int[] {141 << 8 | 15};
            case 10: return new int[] {137 << 8 | 10, 138 << 8 | 11};
            case 11: return new int[] {136 << 8 | 10, 138 << 8 | 11};
            case 100: return new int[] {64 << 8 | 2, 138 << 8 | 11};
            case 101: return new int[] {65 << 8 | 3, 70 << 8 | 8, 71 << 8 | 9, 142 << 8 | 21, 138 << 8 | 11};
            case 102: return new int[] {63 << 8 | 1, 66 << 8 | 4, 67 << 8 | 5, 69 << 8 | 7, 70 << 8 | 8, 71 << 8 | 9, 142 << 8 | 21, 138 << 8 | 11};
            default: return new int[] {70 << 8 | 8, 71 << 8 | 9, 142 << 8 | 21, 138 << 8 | 11};
        }
    }

    public final void paint(Graphics2 g) {
        int h = entries.length * rowHeight + 8;
        g.setColor(2757896);
        g.fillRoundRect(x, y, width, h, 10, 10);
        g.setColor(11858941);
        g.drawRoundRect(x, y, width, h, 10, 10);
        g.setColor(7357972);
        g.fillRect(x + 4, y + 4 + cursor * rowHeight, width - 7, rowHeight);
        for (int i = 0; i < entries.length; i++)
            ScreenLayout.drawText(g, Game.getText(entries[i] >> 8), 160, y + 7 + i * rowHeight, 0xFFFFFFL, 1);
    }

    public final void handleInput(int key, int type) {
        if (type == 0) {
            // Up and down wrap around the ends of the list.
            if (key == 5)
                cursor = (cursor + entries.length - 1) % entries.length;
            else if (key == 6)
                cursor = (cursor + 1) % entries.length;
            else if (key == 0 || key == 2)
                pick();
            else if (key == 1 || key == 7)
                close();
        } else if (type >= 2) {
            // Pointer input packs x into the high 16 bits and y into the low 16 bits. A press or
            // drag over the list only moves the cursor; a release picks, or closes when it is
            // outside the list.
            int px = key >> 16 & 0xFFFF, py = key & 0xFFFF;
            if (px >= x && px < x + width && py >= y + 4 && py < y + 4 + entries.length * rowHeight) {
                // The row comes from the offset below the 4 px top border; for example, rowHeight
                // 20 and py = y + 4 + 45 give row 2.
                cursor = (py - y - 4) / rowHeight;
                if (type == 3)
                    pick();
            } else if (type == 3) {
                close();
            }
        }
    }

    private void pick() {
        // The parent is told before close, because close clears the parent.
        getParent().onEvent(1, this, new Integer(entries[cursor] & 0xFF));
        close();
    }
}
