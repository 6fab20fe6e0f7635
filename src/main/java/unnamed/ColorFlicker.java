package unnamed;

/** Flashes the screen with the colour every `period` frames (a full frame, then a half-faded one); stays until removed. */
public final class ColorFlicker extends BaseScreen implements Element {

    private int width, height, color = 0xFFFFFF, period = 30, tick;

    public ColorFlicker(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setPeriod(int period) {
        this.period = period;
    }

    public final void paint(Graphics2 g) {
        // The period must be positive. Phase 0 fills the screen solid, phase 1 at alpha 50, and
        // other phases draw nothing; with a period of 1 every frame is solid.
        int phase = tick++ % period;
        if (phase == 0) {
            g.setColor(color);
            g.fillRect(0, 0, width, height);
        } else if (phase == 1) {
            g.fillAlphaRect(0, 0, width, height, color, 50);
        }
    }
}
