package unnamed;

/** Flashes the screen with the colour every `frequency` frames (a full frame, then a half-faded one); stays until removed. */
public final class ColorFlicker extends BaseScreen implements Element {

    private int width, height, color = 0xFFFFFF, frequency = 30, tick;

    public ColorFlicker(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public final void paint(Graphics2 g) {
        int phase = tick++ % frequency;
        if (phase == 0) {
            g.setColor(color);
            g.fillRect(0, 0, width, height);
        } else if (phase == 1) {
            g.fillAlphaRect(0, 0, width, height, color, 50);
        }
    }
}
