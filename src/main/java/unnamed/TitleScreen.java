/*
 * Plays a title sequence built from a data node: static images, animations, or layered groups of
 * images, fills and animations. frames and frameStates are parallel vectors, and both are filled
 * together by loadFrames. paint advances frameIndex through the sequence, and after the last frame
 * it shows a LoadingScreen and starts title music. Once loading is shown, the last frame repeats
 * with titleEffect drawn over it, and input on that frame leaves for screen 0. When the loading
 * screen reports completion, onEvent swaps the logo frames for the "Title" frames.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TitleScreen extends BaseScreen implements Element
{

	private long startTime;

	/**
	 * Time in milliseconds that a static image frame stays up before paint advances; the static
	 * block sets it to 2000.
	 */
	private static int frameDelay;

	/** 逻辑帧索引 */
	private int frameIndex = -1;

	public TitleScreen()
	{
		frames = new Vector(2, 2);
		frameStates = new Vector(2, 2);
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
		DataNode effectNode = null;
		// Each CG_Effect field goes through Values.toLong; stopFrame is the frame index below
		// which cgEffect is painted.
		if ((effectNode = (DataNode)node.get("CG_Effect")) != null)
		{
			byte effectType = (byte)Values.toLong(effectNode.get("effect")).longValue();
			int startY = (int)Values.toLong(effectNode.get("startY")).longValue();
			int endY = (int)Values.toLong(effectNode.get("endY")).longValue();
			int brightTick = (int)Values.toLong(effectNode.get("brightTick")).longValue();
			int darkTick = (int)Values.toLong(effectNode.get("darkTick")).longValue();
			int shadeTick = (int)Values.toLong(effectNode.get("shadeTick")).longValue();
			stopFrame = (int)Values.toLong(effectNode.get("stopFrame")).longValue();
			cgEffect = new ScreenTransition(effectType);
			((ScreenTransition)cgEffect).configure(startY, endY, brightTick, darkTick, shadeTick);
		}
		if ((effectNode = (DataNode)node.get("Title_Effect")) != null)
			titleEffect = ScriptCommand.createScreenEffect(effectNode);
	}

	/**
	 * frameStates 中 -1 表示静态图片，0 表示纯色填充，其余为动画的 动作 << 16 | 帧
	 * （动作 0 的第一帧也是 0：动画按 frames 中的类型识别）
	 */
	private void loadFrames(DataNode dataNode)
	{
		try
		{
			int count = dataNode.size();
			// Entries are read 1-based, from 1 to size inclusive.
			for (int i = 1; i <= count; i++)
			{
				Object entry;
				if ((entry = dataNode.get(i)) instanceof String)
				{
					if (((String)entry).endsWith("png"))
					{
						Image image = ResourceArchive.getImage((String)entry);
						if (image != null)
						{
							frames.addElement(image);
							frameStates.addElement(new Integer(-1));
						}
					}
				} else
				if (entry instanceof DataNode)
				{
					DataNode group = (DataNode)entry;
					int groupSize = group.size();
					Vector layers = null;
					Vector layerStates = null;
					int j = 1;
					while (j <= groupSize)
					{
						Object item;
						// Items that are not xani strings become layers. The first xani string
						// turns the group into a single animation frame, with its action read from
						// index 2. For ["a.png","b.xani",3], the animation frame is added first
						// and the layer group holding a.png is added after it.
						if (!((item = group.get(j)) instanceof String) || !((String)item).endsWith("xani"))
						{
							if (layers == null && layerStates == null)
							{
								layers = new Vector(2, 2);
								layerStates = new Vector(2, 2);
							}
							// A Long item is a fill colour and gets state 0.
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
									Animation animation = Animation.load((String)name);
									if (animation == null)
									{
										j++;
										continue;
									}
									int action = (int)Values.toLong(((DataNode)item).get(2)).longValue();
									short frame = animation.getFrame(action, 0);
									layers.addElement(animation);
									// The state packs the action into the high 16 bits and the
									// frame into the low 16 bits; action 2 with frame 5 gives
									// 0x00020005.
									layerStates.addElement(new Integer(action << 16 | frame));
								}
							}
							j++;
							continue;
						}
						// 整组为单个动画
						Animation animation = Animation.load((String)item);
						if (animation == null)
							break;
						int action = (int)Values.toLong(group.get(2)).longValue();
						short frame = animation.getFrame(action, 0);
						frames.addElement(animation);
						frameStates.addElement(new Integer(action << 16 | frame));
						break;
					}
					if (layers != null && layerStates != null)
					{
						frames.addElement(layers);
						frameStates.addElement(layerStates);
					}
				}
			}
			return;
		} catch (Exception e)
		{
			return;
		}
	}

	public final void handleInput(int key, int type)
	{
		// Input is ignored until the loading screen has been shown.
		if(!loadingShown)
			return;
		// Before the last frame, only key 48 jumps to the last frame; other keys do nothing.
		if(frameIndex < frameStates.size() - 1)
		{
			if(key == 48)
				frameIndex = frameStates.size() - 1;
			return;
		}
		switch(type)
		{
		case 0: 
		case 2:
			close();
			Game.getInstance().setScreen(0);
			break;

		case 1:
		case 3:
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
		if(frameIndex < frameStates.size())
		{
			Object entry;
			if((entry = frameStates.elementAt(frameIndex)) instanceof Integer)
			{
				int state;
				if((state = ((Integer)entry).intValue()) == -1)
				{
					Image image = (Image)frames.elementAt(frameIndex);
					// The shift binds after the subtraction, so the image is centred in 320x240: a
					// width of 100 gives an x of 110.
					painter.drawImage(image,320 - image.getWidth() >> 1,240 - image.getHeight() >> 1,0);
					if(System.currentTimeMillis() - startTime > (long) frameDelay)
					{
						startTime = System.currentTimeMillis();
						frameIndex++;
					}
				} else
				if(frames.elementAt(frameIndex) instanceof Animation)
				{
					Animation animation = (Animation)frames.elementAt(frameIndex);
					int action = state >> 16 & 0xffff;
					int frame = state & 0xffff;
					animation.draw(painter,160,120,action,frame,0, false);
					short next = animation.nextFrame(action,frame);
					frameStates.setElementAt(new Integer(action << 16 |next),frameIndex);
					if(animation.isFrameDone(action,next))
						frameIndex++;
				} else
				{
					frameIndex++;
				}
			} else
			{
				// Each layer that finishes sets bit l in doneMask. Images and fills finish on the
				// first draw, while animations finish when isFrameDone reports true. The group
				// advances only after every layer bit is set.
				Vector layers = (Vector)frames.elementAt(frameIndex);
				Vector layerStates = (Vector)entry;
				for(int l = 0; l < layerStates.size(); l++)
				{
					int state;
					if((state = ((Integer)layerStates.elementAt(l)).intValue()) == -1)
					{
						Image image = (Image)layers.elementAt(l);
						painter.drawImage(image,320 - image.getWidth() >> 1,240 - image.getHeight() >> 1,0);
						doneMask |= 1 << l;
					} else
					if(layers.elementAt(l) instanceof Animation)
					{
						Animation animation = (Animation)layers.elementAt(l);
						int action = state >> 16 & 0xffff;
						// Unlike a single-animation frame, a layer steps to its next frame before
						// drawing.
						short next = animation.nextFrame(action, state & 0xffff);
						animation.draw(painter,160,120, action, next, 0, false);
						layerStates.setElementAt(new Integer(action << 16 |next), l);
						if(animation.isFrameDone(action, next))
							doneMask |= 1 << l;
					} else
					if(state == 0)
					{
						painter.setColor((int)(((Long)layers.elementAt(l)).longValue()));
						painter.fillRect(0, 0, 320, 240);
						doneMask |= 1 << l;
					}
				}

				// cgEffect paints only after loading is shown and while frameIndex is below
				// stopFrame.
				if(loadingShown && frameIndex < stopFrame && cgEffect != null)
					cgEffect.paint(painter);
				if(allDone(layerStates.size()))
				{
					frameIndex++;
					doneMask = 0;
				}
			}
			if(loadingShown)
			{
				// Clamps the index so the final frame keeps repeating once the sequence ends.
				if(frameIndex >= frameStates.size())
					frameIndex = frameStates.size() - 1;
				if(frameIndex == frameStates.size() - 1)
				{
					Game.getTime();
					if(titleEffect != null)
						titleEffect.paint(painter);
				}
			} else
			if(frameIndex == frameStates.size() && loading == null)
			{
				loading = new LoadingScreen(0, 0);
				showScreen(loading);
				loadingShown = true;
				Controller controller = Game.getInstance().getController();
				if(controller != null)
					controller.playMusic("title.mid");
			}
		}
	}

	/**
	 * Returns true when the lowest count bits of doneMask are all set; a count of 0 gives true.
	 */
	private boolean allDone(int count)
	{
		for(int j = 0;j < count;j++)
			if((doneMask & 1 << j) == 0)
				return false;

		return true;
	}

	/**
	 * Images are removed from ResourceArchive and animations are disposed, while fill colours just
	 * drop. The emptied vectors can be refilled by loadFrames.
	 */
	private void releaseFrames()
	{
		for(int i = 0;i < frameStates.size();i++)
		{
			Object entry;
			if((entry = frameStates.elementAt(i)) instanceof Integer)
			{
				if(((Integer)entry).intValue() == -1)
				{
					ResourceArchive.removeImage(frames.elementAt(i));
				} else
				if(frames.elementAt(i) instanceof Animation)
					((Animation)frames.elementAt(i)).dispose();
			} else
			{
				Vector layers = (Vector)frames.elementAt(i);
				Vector layerStates = (Vector)entry;
				for(int k = 0; k < layerStates.size(); k++)
					if(((Integer)layerStates.elementAt(k)).intValue() == -1)
						ResourceArchive.removeImage(layers.elementAt(k));
					else
					if(layers.elementAt(k) instanceof Animation)
						((Animation)layers.elementAt(k)).dispose();

				layers.removeAllElements();
				layerStates.removeAllElements();
			}
		}

		frameStates.removeAllElements();
		frames.removeAllElements();
	}

	public final void onHide()
	{
		releaseFrames();
		// The frames must be released before these references are cleared, because releaseFrames
		// reads both vectors.
		frameStates = null;
		frames = null;
		titleData = null;
		release();
	}

	public final void onEvent(int type, Object source, Object value)
	{
		super.onEvent(type, source, value);
		// Only event type 0 with value 0 is handled, and value must be an Integer. A null source
		// opens the loading screen directly. When the loading screen finishes, the title frames
		// replace the logos, or with no Title data the screen leaves for screen 0.
		if(type == 0 && ((Integer)value).intValue() == 0)
			if(source == null)
			{
				loading = new LoadingScreen(0, 0);
				showScreen(loading);
				loadingShown = true;
			} else
			if(source == loading)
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

	private Vector frameStates;
	private LoadingScreen loading;
	private boolean loadingShown;
	private DataNode titleData;
	private Element titleEffect;
	private Element cgEffect;
	private int stopFrame;
	/**
	 * Holds one bit per layer of the current group, and is reset to 0 when that group advances.
	 */
	private int doneMask;

	static 
	{
		frameDelay = 2000;
	}

	private Slot slot = null;
}
