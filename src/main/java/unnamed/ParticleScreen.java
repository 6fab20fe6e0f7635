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
		int count = particles.length;
		for(int k = 0; k < count; k++)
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
		int count = particles.length;
		for(int k = 0; k < count; k++)
		{
			Particle particle;
			if((particle = particles[k]).isActive() && particle.advance())
				particle.draw(painter);
		}

		for(int l = 0; l < spawnCount; l++)
		{
			Particle particle;
			int slotCount;
			int slot;
			Particle idle;
			slotCount = particles.length;
			slot = 0;
			idle = null;
			do
			{
				if(slot >= slotCount)
					break;
				Particle candidate;
				if(!(candidate = particles[slot]).isActive())
				{
					idle = candidate;
					break;
				}
				slot++;
			} while(true);
			if((particle = idle) == null)
				break;
			particle.launch(wind);
		}

	}
}
