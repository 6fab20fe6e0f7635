package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TitleScreen extends BaseScreen implements Element
{

	private long startTime;

	private static int frameDelay;

	/** 逻辑帧索引 */
	private int frameIndex = -1;

	public TitleScreen()
	{
		frames = new Vector(2, 2);
		delays = new Vector(2, 2);
	}

	/**
	 * 加载标题数据
	 */
	public final void loadData(DataNode node)
	{
		if (node == null)
			return;
		loadFrames((DataNode)node.get("Logos"));
		titleData = (DataNode)node.get("Title");
		DataNode node2 = null;
		if ((node2 = (DataNode)node.get("CG_Effect")) != null)
		{
			byte byte0 = (byte)(int)Values.toLong(node2.get("effect")).longValue();
			int i = (int)Values.toLong(node2.get("startY")).longValue();
			int i2 = (int)Values.toLong(node2.get("endY")).longValue();
			int l2 = (int)Values.toLong(node2.get("brightTick")).longValue();
			int j3 = (int)Values.toLong(node2.get("darkTick")).longValue();
			int l3 = (int)Values.toLong(node2.get("shadeTick")).longValue();
			stopFrame = (int)Values.toLong(node2.get("stopFrame")).longValue();
			cgEffect = new ScreenTransition(byte0);
			((ScreenTransition)cgEffect).configure(i, i2, l2, j3, l3);
		}
		if ((node2 = (DataNode)node.get("Title_Effect")) != null)
			titleEffect = ScriptCommand.createScreenEffect(node2);
	}

	/**
	 * delays 中 -1 表示静态图片，0 表示纯色填充，其余为动画的 动作 << 16 | 帧
	 * （动作 0 的第一帧也是 0：动画按 frames 中的类型识别）
	 */
	private void loadFrames(DataNode dataNode)
	{
		try
		{
			int count = dataNode.size();
			for (int i = 1; i <= count; i++)
			{
				Object obj;
				if ((obj = dataNode.get(i)) instanceof String)
				{
					if (((String)obj).endsWith("png"))
					{
						Image image = ResourceArchive.getImage((String)obj);
						if (image != null)
						{
							frames.addElement(image);
							delays.addElement(new Integer(-1));
						}
					}
				} else
				if (obj instanceof DataNode)
				{
					DataNode group;
					int groupSize = (group = (DataNode)obj).size();
					Vector layers = null;
					Vector layerStates = null;
					int j = 1;
					while (j <= groupSize)
					{
						Object item;
						if (!((item = group.get(j)) instanceof String) || !((String)item).endsWith("xani"))
						{
							if (layers == null && layerStates == null)
							{
								layers = new Vector(2, 2);
								layerStates = new Vector(2, 2);
							}
							if (item instanceof Long)
							{
								layers.addElement(item);
								layerStates.addElement(new Integer(0));
							} else
							if (item instanceof String)
							{
								Image image;
								if (((String)item).endsWith("png") && (image = ResourceArchive.getImage((String)item)) != null)
								{
									layers.addElement(image);
									layerStates.addElement(new Integer(-1));
								}
							} else
							{
								Object name;
								if (item instanceof DataNode && (name = ((DataNode)item).get(1)) instanceof String
										&& ((String)name).endsWith("xani"))
								{
									Animation animationset = Animation.load((String)name);
									if (animationset == null)
									{
										j++;
										continue;
									}
									int action = (int)Values.toLong(((DataNode)item).get(2)).longValue();
									short frame = animationset.getFrame(action, 0);
									layers.addElement(animationset);
									layerStates.addElement(new Integer(action << 16 | frame));
								}
							}
							j++;
							continue;
						}
						// 整组为单个动画
						Animation animationset = Animation.load((String)item);
						if (animationset == null)
							break;
						int action = (int)Values.toLong(group.get(2)).longValue();
						short frame = animationset.getFrame(action, 0);
						frames.addElement(animationset);
						delays.addElement(new Integer(action << 16 | frame));
						break;
					}
					if (layers != null && layerStates != null)
					{
						frames.addElement(layers);
						delays.addElement(layerStates);
					}
				}
			}
			return;
		} catch (Exception e)
		{
			return;
		}
	}

	public final void handleInput(int i, int j)
	{
		if(!menuShown)
			return;
		if(frameIndex < delays.size() - 1)
		{
			if(i == 48)
				frameIndex = delays.size() - 1;
			return;
		}
		switch(j)
		{
		case 0: 
		case 2: // '\002'
			close();
			Game.getInstance().setScreen(0);
			break;

		case 1: // '\001'
		case 3: // '\003'
		default:
			break;
		}
	}

	/**
	 * 渲染标题界面
	 */
	public final void paint(Graphics2 painter)
	{
		super.paint(painter);
		if(frameIndex < 0)
		{
			startTime = System.currentTimeMillis();
			frameIndex++;
		}
		if(frameIndex < delays.size())
		{
			Object obj;
			if((obj = delays.elementAt(frameIndex)) instanceof Integer)
			{
				int i;
				if((i = ((Integer)obj).intValue()) == -1)
				{
					Image image = (Image)frames.elementAt(frameIndex);
					painter.drawImage(image,320 - image.getWidth() >> 1,240 - image.getHeight() >> 1,0);
					if(System.currentTimeMillis() - startTime > (long) frameDelay)
					{
						startTime = System.currentTimeMillis();
						frameIndex++;
					}
				} else
				if(frames.elementAt(frameIndex) instanceof Animation)
				{
					Animation animationset = (Animation)frames.elementAt(frameIndex);
					int m1 = i >> 16 & 0xffff;
					int k = i & 0xffff;
					animationset.draw(painter,160,120,m1,k,0, false);
					short k1 = animationset.nextFrame(m1,k);
					delays.setElementAt(new Integer(m1 << 16 |k1),frameIndex);
					if(animationset.isFrameDone(m1,k1))
						frameIndex++;
				} else
				{
					frameIndex++;
				}
			} else
			{
				Vector vector = (Vector)frames.elementAt(frameIndex);
				Vector vector1 = (Vector)obj;
				for(int l = 0; l < vector1.size(); l++)
				{
					int j;
					if((j = ((Integer)vector1.elementAt(l)).intValue()) == -1)
					{
						Image image1 = (Image)vector.elementAt(l);
						painter.drawImage(image1,320 - image1.getWidth() >> 1,240 - image1.getHeight() >> 1,0);
						doneMask |= 1 << l;
					} else
					if(vector.elementAt(l) instanceof Animation)
					{
						Animation animationset1 = (Animation)vector.elementAt(l);
						int m1 = j >> 16 & 0xffff;
						short l1 = animationset1.nextFrame(m1, j & 0xffff);
						animationset1.draw(painter,160,120, m1, l1, 0, false);
						vector1.setElementAt(new Integer(m1 << 16 |l1), l);
						if(animationset1.isFrameDone(m1, l1))
							doneMask |= 1 << l;
					} else
					if(j == 0)
					{
						painter.setColor((int)(((Long)vector.elementAt(l)).longValue()));
						painter.fillRect(0, 0, 320, 240);
						doneMask |= 1 << l;
					}
				}

				if(menuShown && frameIndex < stopFrame && cgEffect != null)
					cgEffect.paint(painter);
				if(allDone(vector1.size()))
				{
					frameIndex++;
					doneMask = 0;
				}
			}
			if(menuShown)
			{
				if(frameIndex >= delays.size())
					frameIndex = delays.size() - 1;
				if(frameIndex == delays.size() - 1)
				{
					Game.getTime();
					if(titleEffect != null)
						titleEffect.paint(painter);
				}
			} else
			if(frameIndex == delays.size() && menu == null)
			{
				menu = new LoadingScreen(0, 0);
				showScreen(menu);
				menuShown = true;
				Controller controller = Game.getInstance().getController();
				if(controller != null)
					controller.playMusic("title.mid");
			}
		}
	}

	private boolean allDone(int i)
	{
		for(int j = 0;j < i;j++)
			if((doneMask & 1 << j) == 0)
				return false;

		return true;
	}

	private void releaseFrames()
	{
		for(int i = 0;i < delays.size();i++)
		{
			int j;
			Object obj;
			if((obj = delays.elementAt(i)) instanceof Integer)
			{
				if((j = ((Integer)obj).intValue()) == -1)
				{
					ResourceArchive.removeImage(frames.elementAt(i));
				} else
				if(frames.elementAt(i) instanceof Animation)
					((Animation)frames.elementAt(i)).dispose();
			} else
			{
				Vector vector = (Vector)frames.elementAt(i);
				Vector vector1 = (Vector)obj;
				for(int k = 0; k < vector1.size(); k++)
					if((j = ((Integer)vector1.elementAt(k)).intValue()) == -1)
						ResourceArchive.removeImage(vector.elementAt(k));
					else
					if(vector.elementAt(k) instanceof Animation)
						((Animation)vector.elementAt(k)).dispose();

				vector.removeAllElements();
				vector1.removeAllElements();
			}
		}

		delays.removeAllElements();
		frames.removeAllElements();
	}

	public final void onHide()
	{
		releaseFrames();
		delays = null;
		frames = null;
		titleData = null;
		release();
	}

	public final void onEvent(int i, Object obj, Object obj1)
	{
		super.onEvent(i, obj, obj1);
		if(i == 0 && ((Integer)obj1).intValue() == 0)
			if(obj == null)
			{
				menu = new LoadingScreen(0, 0);
				showScreen(menu);
				menuShown = true;
			} else
			if(obj == menu)
				if(titleData == null)
				{
					close();
					Game.getInstance().setScreen(0);
				} else
				{
					releaseFrames();
					loadFrames(titleData);
					frameIndex = 0;
				}
	}

	private Vector frames;

	private Vector delays;
	private LoadingScreen menu;
	private boolean menuShown;
	private DataNode titleData;
	private Element titleEffect;
	private Element cgEffect;
	private int stopFrame;
	private int doneMask;

	static 
	{
		frameDelay = 2000;
	}

	private Slot slot = null;
}
