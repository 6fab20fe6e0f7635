package unnamed;

public final class ParticleScreen extends BaseScreen implements Element
{

	private int backColor, currentStyle, spawnCount;
	private Particle particles[];

	public final void setStyle(int i)
	{
		if(currentStyle == i)
			return;
		currentStyle = i;
		Particle aparticle[] = particles;
		int j = aparticle.length;
		for(int k = 0; k < j; k++)
		{
			aparticle[k].deactivate();
		}

	}

	public final void setBackColor(int i)
	{
		backColor = i;
	}

	public final void setSpawnCount(int setValue)
	{
		spawnCount = setValue;
	}

	public ParticleScreen(int i, int j)
	{
		Particle.setScreenSize(320, 240);
		backColor = 0xffffff;
		currentStyle = 0;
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
		painter.setColor(backColor);
		Particle aparticle[];
		int j = (aparticle = particles).length;
		for(int k = 0; k < j; k++)
		{
			Particle particle;
			if((particle = aparticle[k]).isActive() && particle.advance())
				particle.draw(painter);
		}

		for(int l = 0; l < spawnCount; l++)
		{
			Particle particle;
			int k1;
			int l1;
			Particle particle1;
			k1 = (aparticle = particles).length;
			l1 = 0;
			particle1 = null;
			do
			{
				if(l1 >= k1)
					break;
				Particle particle2;
				if(!(particle2 = aparticle[l1]).isActive())
				{
					particle1 = particle2;
					break;
				}
				l1++;
			} while(true);
			if((particle = particle1) == null)
				break;
			particle.launch(currentStyle);
		}

	}
}
