/*
 * Keeps a fixed pool of ten particles. Each paint draws every active particle whose advance call
 * returns true, then relaunches up to spawnCount idle particles using the current wind. A change
 * of wind deactivates the whole pool, so only particles launched afterwards use the new wind.
 */
package unnamed;

public final class ParticleScreen extends BaseScreen implements Element
{

	private int color, wind, spawnCount;
	private Particle particles[];

	public final void setWind(int style)
	{
		if(wind == style)
			return;
		wind = style;
		for(int k = 0; k < particles.length; k++)
		{
			particles[k].deactivate();
		}

	}

	public final void setColor(int rgb)
	{
		color = rgb;
	}

	public final void setSpawnCount(int count)
	{
		spawnCount = count;
	}

	public ParticleScreen(int width, int height)
	{
		Particle.setScreenSize(320, 240);
		color = 0xffffff;
		wind = 0;
		spawnCount = 1;
		particles = new Particle[10];
		for(int k = 0; k < 10; k++)
			particles[k] = new Particle();
	}

	/**
	 * 渲染所有活动粒子并按需生成新粒子
	 */
	public final void paint(Graphics2 painter)
	{
		painter.setColor(color);
		for(int k = 0; k < particles.length; k++)
		{
			if(particles[k].isActive() && particles[k].advance())
				particles[k].draw(painter);
		}

		// At most spawnCount idle slots are relaunched per paint, and fewer if the pool runs out
		// first; with a count of 0 nothing is launched.
		for(int l = 0; l < spawnCount; l++)
		{
			Particle idle = null;
			for(int slot = 0; slot < particles.length; slot++)
			{
				if(!particles[slot].isActive())
				{
					idle = particles[slot];
					break;
				}
			}
			if(idle == null)
				break;
			idle.launch(wind);
		}

	}
}
