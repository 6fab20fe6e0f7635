package unnamed;

/** Fades the screen to the colour over `frequency` frames and back over as many, again and again; stays until removed. */
public final class ColorFade extends BaseScreen implements Element {

    private int width, height, color, frequency = 30, tick;

    public ColorFade(int width, int height) {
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
        int phase = tick++ % (frequency << 1);
        int alpha = (phase < frequency ? phase : (frequency << 1) - phase) * 100 / frequency;
        if (alpha > 0)
            g.fillAlphaRect(0, 0, width, height, color, alpha);
    }
}
