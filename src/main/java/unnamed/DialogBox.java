package unnamed;

/**
 * A message box with up to two buttons: ok (left soft key or fire) and cancel
 * (right soft key or clear; fire too when there is no ok); a tap on the button
 * row presses the button under it. With no buttons any key or tap closes it; a tap
 * counts only when it was pressed on the box (not the tap that opened it).
 * The result goes to the parent as onEvent(1, this, new Integer(dialogId << 16 | button)),
 * button 0 ok, 1 cancel (GameScreen.onEvent splits it), then the box closes and
 * an NPC listener gets updateNpc(button == 0).
 */
public final class DialogBox extends BaseScreen implements Element {

    private int x, y, width, height, color, dialogId;
    private String[] lines;
    private String okText, cancelText;
    private Monster listener;
    private boolean pressed;

    public DialogBox(int x, int y, String text, String okText, String cancelText, int color) {
        setModal(true);
        this.x = x;
        this.y = y;
        this.okText = okText;
        this.cancelText = cancelText;
        this.color = color;
        width = 320 - (x << 1);
        lines = ScreenLayout.wrapText(text, width - 16);
        height = lines.length * ScreenLayout.lineHeight + 16;
        if (okText != null || cancelText != null)
            height += ScreenLayout.lineHeight + 8;
    }

    public final void setDialogId(int dialogId) {
        this.dialogId = dialogId;
    }

    public final void setListener(Monster listener) {
        this.listener = listener;
    }

    public final void paint(Graphics2 g) {
        g.setColor(2757896);
        g.fillRoundRect(x, y, width, height, 10, 10);
        g.setColor(color);
        g.drawRoundRect(x, y, width, height, 10, 10);
        long style = 0xFFFFFFL;
        for (int i = 0; i < lines.length; i++)
            style = ScreenLayout.drawText(g, lines[i], x + 8, y + 8 + i * ScreenLayout.lineHeight, style, 0);
        int buttonY = y + height - ScreenLayout.lineHeight - 8;
        if (okText != null)
            ScreenLayout.drawText(g, okText, x + 8, buttonY, color, 0);
        if (cancelText != null)
            ScreenLayout.drawText(g, cancelText, x + width - 8 - ScreenLayout.font.stringWidth(cancelText), buttonY, color, 0);
    }

    public final void handleInput(int key, int type) {
        boolean buttons = okText != null || cancelText != null;
        int button;
        if (type == 0) {
            if (!buttons || (key == 0 || key == 2) && okText != null)
                button = 0;
            else if ((key == 1 || key == 7 || key == 2) && cancelText != null)
                button = 1;
            else
                return;
        } else if (type == 2) {
            pressed = true;
            return;
        } else if (type == 3 && pressed) {
            int px = key >> 16 & 0xFFFF, py = key & 0xFFFF;
            if (!buttons)
                button = 0;
            else if (px < x || px > x + width || py < y + height - ScreenLayout.lineHeight - 12 || py > y + height)
                return;
            else
                button = okText == null || cancelText != null && px >= x + (width >> 1) ? 1 : 0;
        } else {
            return;
        }
        getParent().onEvent(1, this, new Integer(dialogId << 16 | button));
        close();
        if (listener != null)
            listener.updateNpc(button == 0);
    }
}
