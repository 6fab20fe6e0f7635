package unnamed;

/** Fades the screen to the colour over `duration` frames and back over as many, again and again; stays until removed. */
public final class ColorFade extends BaseScreen implements Element {

    private int width, height, color, duration = 30, tick;

    public ColorFade(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setDuration(int duration) {
        this.duration = duration;
    }

    public final void paint(Graphics2 g) {
        // The duration must be positive. With 30, tick 15 gives alpha 50, tick 30 gives 100, and
        // tick 45 gives (60-45)*100/30 = 50.
        int phase = tick++ % (duration << 1);
        int alpha = (phase < duration ? phase : (duration << 1) - phase) * 100 / duration;
        if (alpha > 0)
            g.fillAlphaRect(0, 0, width, height, color, alpha);
    }
}
