package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A window a script places (game.addComponent, the loading screen's loader,
 * the exit screen): a box at (x, y, width, height) and its content.
 *
 * winType 0 shows the content alone; winType 1 fills the box first and
 * frames it with a 1-pixel border. content (the script's win): a number is the
 * box's fill colour (no content); a name ending ".png" is an image, ".xani"
 * an animation playing action id, ".xmod" a model's frame id, each centred
 * in the box; any other text is wrapped in the box (colour escapes allowed),
 * lines left-aligned (align 0) or centred (align 1), the block centred
 * vertically when it fits.
 */
public final class Window extends BaseScreen implements Element {

    private static final int FILL = 0x2A1508;
    private static final int BORDER = 0xF29400;
    private static final long TEXT_STYLE = 0xFFFFFFL;

    private int x, y, width, height;
    private int winType, id, align;
    /**
     * A numeric content replaces this fill; it only shows when winType is 1.
     */
    private int fill = FILL;
    private String text;
    private String[] lines;
    private Image image;
    private Animation animation;
    private ModelSprite model;
    private short frame;

    public Window(int x, int y, int width, int height, int winType, Object content, int id, int align) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.winType = winType;
        this.id = id;
        this.align = align;
        if (content instanceof String) {
            String name = (String) content;
            if (name.endsWith(".png")) {
                image = ResourceArchive.getImage(name);
            } else if (name.endsWith(".xani")) {
                animation = Animation.load(name);
                if (animation != null)
                    frame = animation.getFrame(id, 0);
            } else if (name.endsWith(".xmod")) {
                model = ModelSprite.load(name);
            } else {
                text = name;
            }
        } else if (content != null) {
            fill = (int) Values.toLong(content).longValue();
        }
    }

    public final void paint(Graphics2 g) {
        if (winType == 1) {
            g.setColor(fill);
            g.fillRect(x, y, width, height);
            g.setColor(BORDER);
            g.drawRect(x, y, width - 1, height - 1);
        }
        int cx = x + (width >> 1);
        int cy = y + (height >> 1);
        if (image != null) {
            g.drawImage(image, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
        } else if (animation != null) {
            animation.draw(g, cx, cy, id, frame, 0, false);
            // The animation advances one frame per paint, so its speed follows the paint rate.
            frame = animation.nextFrame(id, frame);
        } else if (model != null) {
            // Flags 3 centre the model frame on both axes.
            model.draw(g, cx, cy, id, 3);
        } else if (text != null) {
            if (lines == null)
                lines = ScreenLayout.wrapText(text, width - 8);
            // The block is centred: a 60 px box with 2 lines of 18 px starts 12 px down. Text
            // taller than the box starts 4 px down and is clipped at the bottom.
            int top = y + (height - lines.length * ScreenLayout.lineHeight >> 1);
            if (top < y + 4)
                top = y + 4;
            g.setClip(x, y, width, height);
            // The style carries from line to line, so an escape also colours the lines after it.
            long style = TEXT_STYLE;
            for (int i = 0; i < lines.length; i++)
                style = ScreenLayout.drawText(g, lines[i], align == 1 ? cx : x + 4,
                        top + i * ScreenLayout.lineHeight, style, align == 1 ? 1 : 0);
            g.resetClip();
        }
        super.paint(g);
    }

    public final void onHide() {
        // Each shared animation and model gets one dispose, matching the one load made for it.
        if (animation != null)
            animation.dispose();
        if (model != null)
            model.dispose();
        animation = null;
        model = null;
        release();
    }
}
