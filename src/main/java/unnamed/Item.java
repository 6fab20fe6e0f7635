/*
 * Represents a game item whose fixed data is loaded by id from the script global table "ITEMS",
 * plus per-copy state: stack size, upgrade level, socketed sub-items, packed bonuses and an
 * optional gem. use() asks the script function "useItemCheck" for permission and then applies
 * bonuses to the player. sumBonus() and describeBonuses() scale bonuses by upgrade level, and
 * sumBonus() recurses into sub-items. The upgrade, socket and bonus methods change the item and
 * call recalculateStats when it sits in its equipment slot. dropAt() must run before render(),
 * because it loads the animation model that render() and getWorldBounds() dereference; write() and
 * read() save and restore only the per-copy state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Item
  {
  /**
   * Matched against column 1 of each ITEMS entry, and used as the key when sub-items are saved and
   * reloaded.
   */
  private short id;

  /**
   * Category 1 is discarded by use() without applying bonuses; category 100 adds points instead of
   * entering the inventory when picked up in render().
   */
  private byte category;
  private String name;
  /**
   * Loaded from column 4 and narrowed to a byte, then widened again by getPrice().
   */
  private byte price;

  /**
   * Selects the animation inside the model for drawing, frames and the hit box, and is also
   * returned by getIcon().
   */
  private byte modelId;
  private int weight;
  private byte maxStack;
  /**
   * Starts at 1 in loadById, is lowered by each successful use(), and is saved by write().
   */
  private byte stackSize;
  /**
   * Index into the player's equipment array; comparing that entry with this item decides whether
   * stats need recalculating.
   */
  private byte slot;

  /**
   * Kept within 0..9 by tryUpgrade; a level L above 0 scales bonuses by (100 + (L+1)^2) / 100.
   */
  private byte upgradeLevel;
  private byte rarity;
  /**
   * Array length is the socket count, and null entries are empty sockets; expandSockets grows it
   * to at most 5.
   */
  private Item[] subItems;

  // each entry: amount in the upper bits, bonus type in the low byte
  private int[] bonuses;
  // gem item id in the upper 12 bits, gem quality in the low 4 bits
  private short socketedGem;
  /**
   * Filled by loadById from column 14.
   */
  private short[] requirements;

  private short frame;
  /**
   * Loaded by dropAt only when null; render and getWorldBounds dereference it.
   */
  private Animation model;
  /**
   * Fixed point with 10 fractional bits, so shifting right by 10 gives pixels.
   */
  private int worldX, worldY;
  /**
   * Counts render calls without a pickup; the item leaves the stage at 100.
   */
  private int idleTicks;


  public final short getId()
    {
    return id;
    }


  public final byte getSlot()
    {
    return slot;
    }


  public final short getPrice()
    {
    return price;
    }


  public final String getName()
    {
    return name;
    }


  public final byte getCategory()
    {
    return category;
    }


  public final byte getMaxStack()
    {
    return maxStack;
    }


  public final byte getStackSize()
    {
    return stackSize;
    }


  public final void setStackSize(final byte value)
    {
    stackSize = value;
    }


  public final byte getRarity()
    {
    return rarity;
    }


  public final byte getIcon()
    {
    return modelId;
    }


  public final boolean isSocketed()
    {
    return socketedGem != 0;
    }


  public final byte getUpgradeLevel()
    {
    return upgradeLevel;
    }


  /**
   * The first entry counts as the base bonus and is excluded, so 3 entries give 2; addRandomBonus
   * prices its cost from this count.
   */
  public final int getBonusCount()
    {
    return (bonuses == null || bonuses.length == 0) ? 0 : bonuses.length - 1;
    }


  public final int[] getBonuses()
    {
    return bonuses;
    }


  public final int getWeight()
    {
    return weight;
    }


  /**
   * Returns false when the script refuses, or when a non-category-1 item has no bonuses; each
   * other path returns true.
   */
  public final boolean use()
    {
    final Game game = Game.getInstance();
    final Player player = game.getPlayer();
    final ScriptRunner scripts = Game.getInstance().getScriptRunner();

    final Closure checkScript = (Closure)scripts.getGlobals().get("useItemCheck");

    // The item id is passed to the script boxed as a Long, and the result is unboxed as a Boolean.
    if((Boolean)scripts.call(checkScript, new Long(id), null, null))
      {
      if(category == 1)
        {
        player.clearItemSlot(this);
        }

      else
        {
        if(bonuses != null && bonuses.length != 0)
          {
          for(int i=0; i < bonuses.length; i++)
            {
            // The arithmetic shift keeps the sign, so the entry 0xFFFFFB02 gives amount -5 for
            // type 2 and lowers energy.
            final int amount = bonuses[i] >> 8;

            // Types not listed here, such as 5 to 12, leave the player unchanged.
            switch(bonuses[i] & 0xff)
              {
              case 0: player.setHealth(player.getHealth() + amount); break;
              case 1: player.setMaxHealth(player.getMaxHealth() + amount); break;
              case 2: player.setEnergy(player.getEnergy() + amount); break;
              case 3: player.setMaxEnergy(player.getMaxEnergy() + amount); break;
              case 4: player.setExp(player.getExp() + amount); break;

              case 13: player.setSkillPoints((short)(player.getSkillPoints() + amount)); break;
              case 15: player.setPoints((short)(player.getPoints() + amount)); break;
              case 16: player.setGold((short)(player.getGold() + amount)); break;
              }
            }

          // One unit of the stack is consumed per use, however many bonus entries were applied.
          --stackSize;

          if(stackSize <= 0)
            {
            player.clearItemSlot(this);
            }
          }

        else
          {
          return false;
          }
        }

      return true;
      }

    return false;
    }


  /**
   * Adds the amounts of every entry of the given type, scales the total once by this item's
   * upgrade level, then adds each sub-item's own scaled sum. For example, amounts 10 and 5 at
   * level 2 give 15 * 109 / 100 = 16 after integer truncation.
   */
  public final int sumBonus(final int bonusId)
    {
    int value = 0;

    if(bonuses != null)
      {
      for(int i=0; i < bonuses.length; i++)
        {
        if((bonuses[i] & 0xff) == bonusId)
          {
          value += bonuses[i] >> 8;
          }
        }
      }

    if(upgradeLevel > 0)
      {
      value = value * (100 + (upgradeLevel + 1) * (upgradeLevel + 1)) / 100;
      }

    if(subItems != null)
      {
      for(int i=0; i < subItems.length; i++)
        {
        if(subItems[i] != null)
          {
          // Sub-item totals are not scaled by this item's level, only by their own.
          value += subItems[i].sumBonus(bonusId);
          }
        }
      }

    return value;
    }


  public final Item[] getSubItems()
    {
    return subItems;
    }


  /**
   * Does nothing when the socket index is past the end or the socket is occupied. Once stored, the
   * sub-item stays attached even when no player exists, and one copy of its id is then taken from
   * the inventory.
   */
  public final void attachSubItem(final Item item, final int socket)
    {
    if(socket >= subItems.length)
      {
      return;
      }

    if(subItems[socket] != null)
      {
      return;
      }

    subItems[socket] = item;

    final Game game = Game.getInstance();
    final Player player = game.getPlayer();

    if(player == null)
      {
      return;
      }

    // Stats are recalculated only when this item is the one currently equipped in its slot.
    if(player.getEquipment()[this.slot] == this)
      {
      player.recalculateStats();
      }

    player.removeItemById(item.id, 1);
    }


  /**
   * Empties a socket without returning the removed item to the inventory; stats are recalculated
   * only if a sub-item was present and this item is equipped.
   */
  public final void detachSubItem(final int socket)
    {
    if(socket >= subItems.length)
      {
      return;
      }

    final Item item = subItems[socket];

    final Game game = Game.getInstance();
    final Player player = game.getPlayer();

    subItems[socket] = null;

    if(item != null)
      {
      if(player.getEquipment()[this.slot] == this)
        {
        player.recalculateStats();
        }
      }
    }


  /**
   * Adds one empty socket at the end, keeping existing sub-items, by consuming one extension item.
   * It returns false at 5 sockets, when there is no player, or when no extension is held.
   */
  public final boolean expandSockets()
    {
    if(subItems.length >= 5)
      {
      return false;
      }

    final Game game = Game.getInstance();
    final Player player = game.getPlayer();

    if(player == null)
      {
      return false;
      }

    Item socketExt = null;
    // the extension item needed depends on the current socket count
    final int itemId = 82 + subItems.length;

    for(int i=0; i < player.getItems().length; i++)
      {
      if((socketExt = player.getItems()[i]) != null)
        {
        if(socketExt.id == itemId)
          {
          break;
          }
        }

      // Reached only when the slot did not match, so after the loop socketExt is non-null only if
      // the break was taken.
      socketExt = null;
      }

    if(socketExt == null)
      {
      return false;
      }

    final Item[] newItems = new Item[subItems.length + 1];

    System.arraycopy(subItems, 0, newItems, 0, subItems.length);

    subItems = newItems;

    player.removeItemById(itemId, 1);

    return true;
    }


  /**
   * Success needs successRate greater than MathUtil.random(100). For example, level 3 with bonus
   * 10 gives 50 - 15 + 10 = 45; the rate is capped at 100.
   */
  public final boolean tryUpgrade(final int chanceBonus)
    {
    final int chance = (50 - (upgradeLevel * 5)) + chanceBonus;
    int successRate = chance > 100 ? 100 : chance;
    boolean success = false;

    final Game game = Game.getInstance();
    final Player player = game.getPlayer();

    if(successRate > MathUtil.random(100))
      {
      ++upgradeLevel;

      if(upgradeLevel > 9)
        {
        upgradeLevel = 9;
        }

      success = true;
      }

    else
      {
      // Checked only after a failed attempt; at level 3 it is 5 * 8 = 40, and a lost roll drops
      // the level by one, never below 0.
      final int downgradeChance = 5 * (upgradeLevel + 5);

      if(downgradeChance > MathUtil.random(100))
        {
        --upgradeLevel;

        if(upgradeLevel < 0)
          {
          upgradeLevel = 0;
          }
        }
      }

    if(player.getEquipment()[slot] == this)
      {
      player.recalculateStats();
      }

    return success;
    }


  /**
   * Appends a copy of a randomly chosen existing entry, with the same type and amount, so items
   * with no bonuses cannot gain one.
   */
  public final boolean addRandomBonus()
    {
    if(bonuses == null || bonuses.length == 0)
      {
      return false;
      }

    final Game game = Game.getInstance();
    final Player player = game.getPlayer();
    final int costMul = getBonusCount() + 1;

    // costs 20 of item 88 per existing extra bonus
    if((costMul * 20) > player.countItem(88))
      {
      return false;
      }

    player.removeItemById(88, costMul * 20);

    final int index = MathUtil.random(bonuses.length);
    final int[] newBonuses = new int[bonuses.length + 1];

    System.arraycopy(bonuses, 0, newBonuses, 0, bonuses.length);
    newBonuses[bonuses.length] = bonuses[index];

    bonuses = newBonuses;

    if(player.getEquipment()[slot] == this)
      {
      player.recalculateStats();
      }

    return true;
    }


  /**
   * Puts this item into the inventory at index, overwriting that entry, and empties its equipment
   * slot, then recalculates stats.
   */
  public final void placeInSlot(final int index)
    {
    final Game game = Game.getInstance();
    final Player player = game.getPlayer();

    if(player == null)
      {
      return;
      }

    player.getItems()[index] = this;
    player.getEquipment()[slot] = null;

    player.recalculateStats();
    }


  /**
   * Scans the 1-based ITEMS table linearly and builds a new Item from the first entry whose column
   * 1 equals id. It returns null when the table is missing or no entry matches. Columns 2 to 14
   * hold category, name, price, model, weight, max stack, slot, rarity, upgrade, socket count,
   * bonus list, gem pair and requirements.
   */
  public static Item loadById(final int id)
    {
    final DataNode globals = Game.getInstance().getScriptRunner().getGlobals();

    final DataNode itemData = (DataNode)globals.get("ITEMS");

    if(itemData == null)
      {
      return null;
      }

    final int size = itemData.size();

    int i = 1;

    while(i <= size)
      {
      final DataNode entry = (DataNode)itemData.get(i);

      // Compared after narrowing to short, so id must fit in a short to match.
      final short itemId = (short)Values.toLong(entry.get(1)).longValue();

      if(id == itemId)
        {
        final Item item = new Item();

        item.stackSize = 1;

        item.id = (short)id;
        item.category = (byte)Values.toLong(entry.get(2)).longValue();
        item.name = Values.toStr(entry.get(3));
        item.price = (byte)Values.toLong(entry.get(4)).longValue();
        item.modelId = (byte)Values.toLong(entry.get(5)).longValue();
        item.weight = (int)Values.toLong(entry.get(6)).longValue();
        item.maxStack = (byte)Values.toLong(entry.get(7)).longValue();
        item.slot = (byte)Values.toLong(entry.get(8)).longValue();
        item.rarity = (byte)Values.toLong(entry.get(9)).longValue();
        item.upgradeLevel = (byte)Values.toLong(entry.get(10)).longValue();
        // Column 11 gives the number of empty sockets a fresh item has.
        item.subItems = new Item[(byte)Values.toLong(entry.get(11)).longValue()];

        final DataNode bonusData = (DataNode)entry.get(12);

        int count;

        if(bonusData != null)
          {
          if((count = bonusData.size()) > 0)
            {
            item.bonuses = new int[count];

            for(int j=1; j <= count; j++)
              {
              final DataNode bonus = (DataNode)bonusData.get(j);

              int bonusType = (int)Values.toLong(bonus.get(1)).longValue();
              int bonusAmount = (int)Values.toLong(bonus.get(2)).longValue();

              // The amount fills the upper 24 bits and the type the low byte; type 2 with amount
              // -5 packs to 0xFFFFFB02.
              item.bonuses[j - 1] = (bonusAmount << 8) & 0xffffff00 | (bonusType & 0xff);
              }
            }
          }

        final DataNode socketData = (DataNode)entry.get(13);

        if(socketData != null)
          {
          if(socketData.size() > 0)
            {
            // The gem id keeps 12 bits shifted up by 4, and the quality keeps 4 bits; describe()
            // reverses this with >> 4 & 0xfff and & 0xf.
            final short gemId = (short)((int)Values.toLong(socketData.get(1)).longValue() << 4 & 0xfff0);
            final short gemQual = (short)((int)Values.toLong(socketData.get(2)).longValue() & 0xf);

            item.socketedGem = (short)(gemId | gemQual);
            }
          }

        final DataNode reqData = (DataNode)entry.get(14);

        if(reqData != null)
          {
          if((count = reqData.size()) > 0)
            {
            item.requirements = new short[count];

            for(int j=1; j <= count; j++)
              {
              item.requirements[j - 1] = (short)Values.toLong(reqData.get(j)).longValue();
              }
            }
          }

        return item;
        }

      ++i;
      }

    return null;
    }


  /**
   * Builds a text block of bonus count, upgrade level and socket count, followed by this item's
   * bonuses, each sub-item's bonuses at its own upgrade level, and the gem name with its quality.
   */
  public final String describe()
    {
    final StringBuffer buffer = new StringBuffer();

    buffer.append(Game.getText(193));
    buffer.append(getBonusCount());
    buffer.append(Game.getText(194));
    buffer.append(upgradeLevel);
    buffer.append(Game.getText(195));
    buffer.append(subItems.length);

    if(bonuses != null && bonuses.length != 0)
      {
      buffer.append(describeBonuses());
      }

    if(subItems != null && subItems.length > 0)
      {
      buffer.append(Game.getText(196));

      for(int i=0; i < subItems.length; i++)
        {
        Item sub;

        String descr;

        if((sub = subItems[i]) != null)
          {
          if((descr = sub.describeBonuses()) != null)
            {
            buffer.append(descr);
            }
          }
        }
      }

    Item gem;

    // The gem's name comes from a fresh loadById of the unpacked id; when that id is not in ITEMS,
    // the gem line is omitted.
    if(socketedGem != 0 && (gem = Item.loadById((socketedGem >> 4) & 0xfff)) != null)
      {
      buffer.append(Game.getText(197));
      buffer.append(gem.name);
      buffer.append(socketedGem & 0xf);
      buffer.append(Game.getText(198));
      }

    return buffer.toString();
    }


  /**
   * Returns null when there are no bonuses, so callers can skip the item. Otherwise each entry
   * becomes a new line of label, full-width colon and scaled amount, with "+" only for positive
   * values. Types without a case, such as 14, add nothing.
   */
  public final String describeBonuses()
    {
    if(bonuses == null || bonuses.length == 0)
      {
      return null;
      }

    final StringBuffer buffer = new StringBuffer();

    for(int i=0; i < bonuses.length; i++)
      {
      int amount = bonuses[i] >> 8;

      if(upgradeLevel > 0)
        {
        // Uses the same scaling as sumBonus, but per entry, so rounding can differ from the summed
        // total.
        amount = amount * (100 + (upgradeLevel + 1) * (upgradeLevel + 1)) / 100;
        }

      switch(bonuses[i] & 0xff)
        {
        case 0:
          buffer.append("\n");
          buffer.append(Game.getText(16));
          buffer.append("： ");
          if(amount > 0)
            {
            buffer.append("+");
            }
          buffer.append(amount);
          break;

        case 1:
          buffer.append("\n");
          buffer.append(Game.getText(18));
          buffer.append("： ");
          if(amount > 0)
            {
            buffer.append("+");
            }
          buffer.append(amount);
          break;

        case 2:
          buffer.append("\n");
          buffer.append(Game.getText(17));
          buffer.append("： ");
          if(amount > 0)
            {
            buffer.append("+");
            }
          buffer.append(amount);
          break;

        case 3:
          buffer.append("\n");
          buffer.append(Game.getText(19));
          buffer.append("： ");
          if(amount > 0)
            {
            buffer.append("+");
            }
          buffer.append(amount);
          break;

        case 4:
          buffer.append("\n");
          buffer.append(Game.getText(15));
          buffer.append("： ");
          if(amount > 0)
            {
            buffer.append("+");
            }
          buffer.append(amount);
          break;

        case 5:
          buffer.append("\n");
          buffer.append(Game.getText(20));
          buffer.append("： ");
          if(amount > 0)
            {
            buffer.append("+");
            }
          buffer.append(amount);
          break;

        case 6:
          buffer.append("\n");
          buffer.append(Game.getText(21));
          buffer.append("： ");
          if(amount > 0)
            {
            buffer.append("+");
            }
          buffer.append(amount);
          break;

        case 7:
          buffer.append("\n");
          buffer.append(Game.getText(22));
          buffer.append("： ");
          if(amount > 0)
            {
            buffer.append("+");
            }
          buffer.append(amount);
          break;

        case 8:
          buffer.append("\n");
          buffer.append(Game.getText(23));
          buffer.append("： ");
          if(amount > 0)
            {
            buffer.append("+");
            }
          buffer.append(amount);
          break;

        case 9:
          buffer.append("\n");
          buffer.append(Game.getText(24));
          buffer.append("： ");
          if(amount > 0)
            {
            buffer.append("+");
            }
          buffer.append(amount);
          break;

        case 10:
          buffer.append("\n");
          buffer.append(Game.getText(25));
          buffer.append("： ");
          if(amount > 0)
            {
            buffer.append("+");
            }
          buffer.append(amount);
          break;

        case 11:
          buffer.append("\n");
          buffer.append(Game.getText(26));
          buffer.append("： ");
          if(amount > 0)
            {
            buffer.append("+");
            }
          buffer.append(amount);
          break;

        case 12:
          buffer.append("\n");
          buffer.append(Game.getText(27));
          buffer.append("： ");
          if(amount > 0)
            {
            buffer.append("+");
            }
          buffer.append(amount);
          break;

        case 13:
          buffer.append("\n");
          buffer.append(Game.getText(30));
          buffer.append("： ");
          if(amount > 0)
            {
            buffer.append("+");
            }
          buffer.append(amount);
          break;

        case 15:
          buffer.append("\n");
          buffer.append(Game.getText(28));
          buffer.append("： ");
          if(amount > 0)
            {
            buffer.append("+");
            }
          buffer.append(amount);
          break;

        case 16:
          buffer.append("\n");
          buffer.append(Game.getText(29));
          buffer.append("： ");
          if(amount > 0)
            {
            buffer.append("+");
            }
          buffer.append(amount);
          break;
        }
      }

    return buffer.toString();
    }


  /**
   * Called once per frame while the item is on the stage. It moves the item down when nothing
   * solid lies under it, draws it relative to the camera and advances its frame. It then picks the
   * item up when it overlaps the player, or removes it after 100 frames without a pickup.
   */
  public final void render(final Graphics2 g)
    {
    final int[] hitBox = getWorldBounds();

    boolean clear = true;

    if(hitBox != null)
      {
      final TileMap map = Game.getInstance().getStage().getMap();

      // Hit box indices 0, 2 and 3 are left, right and bottom in pixels, so the tile row checked
      // is the one holding the bottom edge.
      final int sx = hitBox[0] / map.getTileWidth();
      final int ex = hitBox[2] / map.getTileWidth();
      final int ey = hitBox[3] / map.getTileHeight();

      for(int x=sx; x <= ex; x++)
        {
        // A tile whose low 6 bits are nonzero stops the fall; a null hit box skips this check, so
        // the item keeps falling.
        if((map.tileAt(ey, x) & 0x3f) != 0x0)
          {
          clear = false;
          break;
          }
        }
      }

    // nothing solid below: let the item fall
    if(clear)
      {
      // 6144 >> 10 is 6, so the item falls 6 pixels per frame.
      worldY += 6144;
      }

    final GameCanvas camera = Game.getInstance().getCanvas();

    final int renderX = (worldX - camera.getScrollX()) >> 10;
    final int renderY = (worldY - camera.getScrollY()) >> 10;

    frame = model.nextFrame(modelId, frame);

    model.draw(g, renderX, renderY, modelId, frame, 0x0, false);

    final Game game = Game.getInstance();
    final Player player = game.getPlayer();
    final Stage stage = game.getStage();

    // Bounds are recomputed here because worldY and frame may have changed above.
    if(MathUtil.overlaps(player.getBounds(), getWorldBounds()))
      {
      if(category == 100)
        {
        // Pickups of category 100 grant the sum of their type-100 bonuses as points instead of
        // entering the inventory.
        final int points = sumBonus(100);

        player.setPoints(player.getPoints() + points);
        }

      else
        {
        player.addItem(this, 1);
        }

      final StringBuffer buffer = new StringBuffer();

      buffer.append(Game.getText(199));
      buffer.append("[");
      buffer.append(name);
      buffer.append("]");

      player.showText(buffer.toString(), 0x0);

      stage.remove(this);
      }

    else
      {
      ++idleTicks;

      // The counter also runs while the item is falling.
      if(idleTicks >= 100)
        {
        stage.remove(this);
        }
      }
    }


  /**
   * Puts the item into the stage at the given fixed-point position, resets its animation to the
   * first frame and restarts the idle counter; the model file is loaded only on the first drop.
   */
  public final void dropAt(final int x, final int y)
    {
    if(model == null)
      {
      model = Animation.load("I_Item.xani");
      }

    frame = model.getFrame(modelId, 0);

    final Game game = Game.getInstance();
    final Stage stage = game.getStage();

    stage.add(this);

    worldX = x;
    worldY = y;
    idleTicks = 0;
    }


  /**
   * Offsets the model's hit box for the current frame by the pixel position and returns [left,
   * top, right, bottom]; it returns null when the model has no hit box.
   */
  private int[] getWorldBounds()
    {
    final int x = worldX >> 10;
    final int y = worldY >> 10;

    int[] hitBox;

    if((hitBox = model.getHitBox(modelId, frame)) == null)
      {
      return null;
      }

    hitBox[0] += x;
    hitBox[1] += y;
    hitBox[2] += x;
    hitBox[3] += y;

    return hitBox;
    }


  /**
   * Writes the stack size, upgrade level and socket count as bytes, then for each socket either
   * the sub-item id as a short followed by that sub-item's own record, or -1 when empty. Id and
   * static data are not written; read() restores them through loadById.
   */
  public final void write(DataOutputStream dos) throws IOException
    {
    if(dos == null)
      {
      return;
      }

    dos.writeByte(stackSize);

    dos.writeByte(upgradeLevel);
    dos.writeByte(subItems.length);

    for(int i=0; i < subItems.length; i++)
      {
      if(subItems[i] != null)
        {
        dos.writeShort(subItems[i].id);

        subItems[i].write(dos);
        }

      else
        {
        dos.writeShort(-1);
        }
      }
    }


  /**
   * Mirrors write(): it replaces the socket array with one of the stored length, and rebuilds each
   * sub-item from ITEMS before reading its saved state. ITEMS must therefore be loaded before
   * calling it.
   */
  public final void read(DataInputStream dis) throws IOException
    {
    if(dis == null)
      {
      return;
      }

    stackSize = dis.readByte();

    upgradeLevel = dis.readByte();

    final int numSubItems = dis.readByte();

    subItems = new Item[numSubItems];

    short subId;

    for(int i=0; i < numSubItems; i++)
      {
      if((subId = dis.readShort()) != -1)
        {
        subItems[i] = loadById(subId);

        subItems[i].read(dis);
        }
      }
    }


  }
