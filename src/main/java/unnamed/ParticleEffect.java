package unnamed;

/**
 * `density` specks in the colour drifting down the screen (snow, ash): each is a
 * Camera, which falls 2-6 pixels a frame, sways with the wind it is given and
 * wraps round the screen; stays until removed.
 */
public final class ParticleEffect extends BaseScreen implements Element {

    private int width, height, color = 0xFFFFFF;
    private Camera[] particles;

    public ParticleEffect(int width, int height) {
        this.width = width;
        this.height = height;
        Camera.setLimits(width, height);
        setDensity(20);
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setDensity(int density) {
        particles = new Camera[density];
        for (int i = 0; i < density; i++)
            particles[i] = new Camera(MathUtil.random(width), MathUtil.random(height));
    }

    public final void paint(Graphics2 g) {
        g.setColor(color);
        for (int i = 0; i < particles.length; i++) {
            particles[i].update(MathUtil.randomSigned(1), 0);
            particles[i].drawIfVisible(g, 0, 0, width, height);
        }
    }
}
