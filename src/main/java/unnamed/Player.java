/*
 * Models the player character: base and derived stats, a 48-slot inventory, 8 equipment slots, 12
 * packed hotkey slots, status bits, input handling, the per-frame state machine and the HUD.
 * handleInput turns key codes, or packed touch positions, into moves, attacks or useSkillSlot
 * calls. setState picks the animation frame for each state and tells the stage when the state
 * changes. onUpdate then advances each state, chaining queued combo hits through pendingAttack and
 * ending skills. recalculateStats rebuilds stats from the encoded base/per-level values, equipment
 * and passive attachments, and setExp calls it on level-up. save and load walk the same fields in
 * the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Player extends Sprite {

	/**
	 * The low 20 bits are single flags set through setStatusFlag. Bits 20-31 hold two 6-bit values
	 * written by setStatusBits. The whole int goes into save data.
	 */
	private int statusBits = 0;
	/**
	 * Bit most recently newly set by setStatusFlag, or -1. It is not saved, and clearLastStatusBit
	 * and resetForNewGame set it back to -1.
	 */
	private byte lastStatusBit = -1;

	// Frame indices used to tag sprite animations during gameplay
	private byte landFrame = 8;
	private byte idleFrame = 0;
	private byte walkFrame = 3;
	private byte jumpFrame = 4;
	private byte riseFrame = 5;
	private byte apexFrame = 6;
	private byte fallFrame = 7;

	// Grouped frame indices
	private byte[] attackFrames = { 14, 15, 16, 17, 18, 23, 25, 28 };
	/**
	 * Index 0 is used for hit types 0 and 2, 1 for hit type 1, and 2 for launches and state 14.
	 * Index 3 is used in state 5 when mode is 1.
	 */
	private byte[] hitFrames = { 9, 10, 11, 12, 13 };

	private byte guardFrame = 29;
	private byte knockdownFrame = 33;
	/**
	 * In each of the air-combo arrays, element 0 is chosen when order is 4 and element 1
	 * otherwise, and only while mode is 5.
	 */
	private byte[] airComboJumpFrames = { 18, 23 };
	private byte[] airComboRiseFrames = { 19, 24 };
	private byte[] airComboApexFrames = { 20, 25 };
	private byte[] airComboFallFrames = { 21, 26 };
	private byte[] airComboLandFrames = { 22, 27 };

	// Queued follow-up attack for the combo
	private boolean pendingAttack = false;

	/**
	 * Counts presses of key 6 or '8' made in mode 5 or while idle. In onUpdate, a single press
	 * that outlives DOUBLE_TAP_WINDOW becomes a guard (state 13), and two or more presses trigger
	 * hotkey slot 8.
	 */
	private byte downPresses;
	/**
	 * Game.getTime() at the first counted press, used by onUpdate to time the double-press window.
	 */
	private int firstDownPressTime;

	// Encoded stats (base value in the low byte, per-level gain in the high byte)
	private short hpEncoded, mpEncoded, physDamageEncoded, physDefEncoded, critEncoded, physTenEncoded, magicDmgEncoded,
			magicDefEncoded, magicCritEncoded, magicTenEncoded;

	// Secondary rates
	private short critRate, fatalRate;

	/**
	 * A null entry is an empty slot. Type-2 hotkeys store an index into this array, so moving an
	 * item between slots changes what its hotkey uses.
	 */
	private Item[] items; // Inventory
	/**
	 * Read by recalculateStats, which applies every non-null entry and its sub-items.
	 */
	private Item[] equipment; // Equipped items

	/**
	 * Each entry packs a type in the top 4 bits and a value in the low 12 bits, and 0 means empty.
	 * Type 1 values are move codes, type 2 values are inventory indices, and type 3 values are
	 * attachment ids.
	 */
	private short[] skillSlots;

	/**
	 * render draws it with a frame index equal to the digit value, both for the level number and
	 * for stack counts.
	 */
	private ModelSprite systemSprite; // UI

	/**
	 * Drawn with the icon index from an Item or a Unit in the HUD slots.
	 */
	private ModelSprite iconSprite; // Skill icons
	/**
	 * Supplies the HUD background sequences 0, 1, 2, 3 and 37 drawn in render.
	 */
	private Animation systemAnim;

	/**
	 * Both gold and points start at 100 and 10, in the constructor and again in resetForNewGame.
	 */
	private int gold = 0;
	private int points = 0;
	/**
	 * Added to skillPoints once for every level gained in setExp. It is loaded from the "skill"
	 * node.
	 */
	private byte skillLevelStep;

	/**
	 * Non-null from a successful type-3 hotkey use until the skill ends. While set, no other skill
	 * can start, and key '5' only queues an attack.
	 */
	private Unit activeSkill;

	// Saved fields (written to save data)
	private boolean facingRight = true;
	/**
	 * Written as the first byte of save data and read back by load.
	 */
	private byte saveVersion = 0;

	/**
	 * skillSlots must be allocated before initSkillSlots and setSkillSlot write into it. The
	 * defaults are move codes 16, 4, 8 and 32 in slots 2, 4, 6 and 8, plus attachment ids 0, 1 and
	 * 2 as type-3 skills in slots 7, 9 and 10.
	 */
	public Player() {
		items = new Item[48];
		equipment = new Item[8];

		skillSlots = new short[12];

		// The boolean argument does not change what initSkillSlots writes.
		initSkillSlots(true);

		iconSprite = ModelSprite.load("I_Icon.xmod");
		systemSprite = ModelSprite.load("I_System.xmod");
		systemAnim = Animation.load("I_System.xani");

		parts = new Animation[2];
		parts[0] = Animation.load("E_NinjaGirlLight.xani");
		parts[1] = Animation.load("E_NinjaGirlLight2.xani");

		setSkillSlot(7, 3, 0);
		setSkillSlot(9, 3, 1);
		setSkillSlot(10, 3, 2);

		gold = 100;
		points = 10;

		animation = Animation.load("A_NinjaGirl.xani");
	}

	/** Resets all gameplay state to default (new game). */
	public final void resetForNewGame() {
		// Clear inventory
		for (int i = 0; i < items.length; i++)
			items[i] = null;
		for (int i = 0; i < equipment.length; i++)
			equipment[i] = null;
		// Every slot is zeroed first, so only the defaults written below remain afterwards.
		for (int i = 0; i < skillSlots.length; i++)
			skillSlots[i] = 0;
		// attachments may still be null here, for example after load finds no units.
		if (attachments != null)
			attachments.removeAllElements();

		initSkillSlots(true);
		setSkillSlot(7, 3, 0);
		setSkillSlot(9, 3, 1);
		setSkillSlot(10, 3, 2);

		gold = 100;
		points = 10;

		// Only position and status bits are reset here. Level, exp, health and stats keep their
		// current values.
		posX = 0;
		posY = 0;

		statusBits = 0;
		lastStatusBit = -1;
	}

	/** Applies base stats from a configuration data node. */
	public final void applyProps(DataNode data, DataNode other) {
		// Each stat node is a list with the base at index 1 and the per-level gain at index 2. The
		// pair is stored as base | perLevel << 8 so recalculateStats can rebuild the stat later,
		// and the current value becomes base + level * perLevel. For example, base 40, gain 5 and
		// level 3 encode as 1320 and give 55. recalculateStats reads each half with & 0xff, so
		// only values 0-255 rebuild the same way.
		Object nodeObj;
		DataNode node;
		int base, perLevel;

		// Example: base 2, level 1 and per-level 10 give exp (2 + 1) * 10 = 30.
		if ((nodeObj = data.get("exprience")) != null) {
			node = (DataNode) nodeObj;
			base = (int) Values.toLong(node.get(1)).longValue();
			perLevel = (int) Values.toLong(node.get(2)).longValue();
			exp = (base + level) * perLevel;
		}

		if ((nodeObj = data.get("base")) != null) {
			DataNode statsNode = (DataNode) nodeObj;

			if ((nodeObj = statsNode.get("hp")) != null) {
				node = (DataNode) nodeObj;
				base = (int) Values.toLong(node.get(1)).longValue();
				perLevel = (int) Values.toLong(node.get(2)).longValue();
				// For hp and mp, the current value is also filled up to the new maximum.
				hpEncoded = (short) (base | perLevel << 8);
				maxHealth = (short) (base + level * perLevel);
				health = maxHealth;
			}

			if ((nodeObj = statsNode.get("mp")) != null) {
				node = (DataNode) nodeObj;
				base = (int) Values.toLong(node.get(1)).longValue();
				perLevel = (int) Values.toLong(node.get(2)).longValue();
				mpEncoded = (short) (base | perLevel << 8);
				maxEnergy = (short) (base + level * perLevel);
				energy = maxEnergy;
			}

			if ((nodeObj = statsNode.get("phydmg")) != null) {
				node = (DataNode) nodeObj;
				base = (int) Values.toLong(node.get(1)).longValue();
				perLevel = (int) Values.toLong(node.get(2)).longValue();
				physDamageEncoded = (short) (base | perLevel << 8);
				attack = (short) (base + level * perLevel);
			}

			if ((nodeObj = statsNode.get("phydef")) != null) {
				node = (DataNode) nodeObj;
				base = (int) Values.toLong(node.get(1)).longValue();
				perLevel = (int) Values.toLong(node.get(2)).longValue();
				physDefEncoded = (short) (base | perLevel << 8);
				defense = (short) (base + level * perLevel);
			}

			if ((nodeObj = statsNode.get("phycrit")) != null) {
				node = (DataNode) nodeObj;
				base = (int) Values.toLong(node.get(1)).longValue();
				perLevel = (int) Values.toLong(node.get(2)).longValue();
				critEncoded = (short) (base | perLevel << 8);
				physCrit = (short) (base + level * perLevel);
			}

			if ((nodeObj = statsNode.get("phyten")) != null) {
				node = (DataNode) nodeObj;
				base = (int) Values.toLong(node.get(1)).longValue();
				perLevel = (int) Values.toLong(node.get(2)).longValue();
				physTenEncoded = (short) (base | perLevel << 8);
				physTough = (short) (base + level * perLevel);
			}

			if ((nodeObj = statsNode.get("magicdmg")) != null) {
				node = (DataNode) nodeObj;
				base = (int) Values.toLong(node.get(1)).longValue();
				perLevel = (int) Values.toLong(node.get(2)).longValue();
				magicDmgEncoded = (short) (base | perLevel << 8);
				magicAttack = (short) (base + level * perLevel);
			}

			if ((nodeObj = statsNode.get("magicdef")) != null) {
				node = (DataNode) nodeObj;
				base = (int) Values.toLong(node.get(1)).longValue();
				perLevel = (int) Values.toLong(node.get(2)).longValue();
				magicDefEncoded = (short) (base | perLevel << 8);
				magicDefense = (short) (base + level * perLevel);
			}

			if ((nodeObj = statsNode.get("magiccrit")) != null) {
				node = (DataNode) nodeObj;
				base = (int) Values.toLong(node.get(1)).longValue();
				perLevel = (int) Values.toLong(node.get(2)).longValue();
				magicCritEncoded = (short) (base | perLevel << 8);
				magicCrit = (short) (base + level * perLevel);
			}

			if ((nodeObj = statsNode.get("magicten")) != null) {
				node = (DataNode) nodeObj;
				base = (int) Values.toLong(node.get(1)).longValue();
				perLevel = (int) Values.toLong(node.get(2)).longValue();
				magicTenEncoded = (short) (base | perLevel << 8);
				magicTough = (short) (base + level * perLevel);
			}

			// crit and fatal are looked up on the top-level node, not on statsNode, but only when
			// a "base" node is present.
			if ((nodeObj = data.get("crit")) != null) {
				critRate = (short) Values.toLong(nodeObj).longValue();
				critChance = critRate;
			}

			if ((nodeObj = data.get("fatal")) != null) {
				fatalRate = (short) Values.toLong(nodeObj).longValue();
				fatalChance = fatalRate;
			}
		}

		// Sets the starting skillPoints and the per-level skillLevelStep.
		if ((nodeObj = data.get("skill")) != null) {
			node = (DataNode) nodeObj;
			skillPoints = (short) Values.toLong(node.get(1)).longValue();
			skillLevelStep = (byte) Values.toLong(node.get(2)).longValue();
		}

		if ((nodeObj = data.get("v")) != null) {
			node = (DataNode) nodeObj;
			speedX = (int) Values.toLong(node.get(1)).longValue();
			// Shifting left by 10 multiplies by 1024, the fixed-point scale used for velocities,
			// so a configured 4 becomes 4096.
			speedX <<= 10;
			speedY = (int) Values.toLong(node.get(2)).longValue();
			speedY <<= 10;
		}
	}

	/** Serializes player state to a data output stream. */
	public final void save(DataOutputStream out) throws IOException {
		// A null stream writes nothing and reports no error.
		if (out == null)
			return;

		// load reads these fields back in exactly this order and with the same widths. A field
		// added here must be added at the same position there, or every later read shifts.
		out.writeByte(saveVersion);
		out.writeBoolean(facingRight);
		out.writeInt(posX);
		out.writeInt(posY);
		out.writeByte(flags);
		out.writeInt(exp);
		out.writeShort(health);
		out.writeShort(maxHealth);
		out.writeShort(energy);
		out.writeShort(maxEnergy);
		out.writeByte(level);
		out.writeShort(critRate);
		out.writeShort(fatalRate);
		out.writeShort(critChance);
		out.writeShort(fatalChance);
		out.writeShort(attack);
		out.writeShort(defense);
		out.writeShort(physCrit);
		out.writeShort(physTough);
		out.writeShort(magicAttack);
		out.writeShort(magicDefense);
		out.writeShort(magicCrit);
		out.writeShort(magicTough);
		out.writeShort(physDamageEncoded);
		out.writeShort(physDefEncoded);
		out.writeShort(critEncoded);
		out.writeShort(physTenEncoded);
		out.writeShort(magicDmgEncoded);
		out.writeShort(magicDefEncoded);
		out.writeShort(magicCritEncoded);
		out.writeShort(magicTenEncoded);
		out.writeShort(mpEncoded);
		out.writeShort(hpEncoded);
		// Both the flags and the packed values are stored in one int. lastStatusBit is not stored.
		out.writeInt(statusBits);
		out.writeShort(skillPoints);
		out.writeByte(skillLevelStep);
		out.writeInt(gold);
		out.writeInt(points);

		// The slot count is written as one byte, so load rebuilds the array at whatever size was
		// saved.
		out.writeByte(skillSlots.length);
		for (int i = 0; i < skillSlots.length; i++)
			out.writeShort(skillSlots[i]);

		// Each unit is written as a type byte followed by its own data. load passes that byte to
		// the Unit constructor before calling unit.load.
		if (attachments == null) {
			out.writeByte(0);
		} else {
			out.writeByte(attachments.size());
			for (int i = 0; i < attachments.size(); i++) {
				Unit unit = (Unit) attachments.elementAt(i);
				out.writeByte(unit.getType());
				unit.save(out);
			}
		}

		// Each slot is written as an item id short, followed by the item's own data, or as -1 for
		// an empty slot.
		out.writeByte(items.length);
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				out.writeShort(items[i].getId());
				items[i].write(out);
			} else {
				out.writeShort(-1);
			}
		}

		out.writeByte(equipment.length);
		for (int i = 0; i < equipment.length; i++) {
			if (equipment[i] != null) {
				out.writeShort(equipment[i].getId());
				equipment[i].write(out);
			} else {
				out.writeShort(-1);
			}
		}
	}

	/** Deserializes player state from a data input stream. */
	public final void load(DataInputStream in) throws IOException {
		// A null stream leaves all fields unchanged.
		if (in == null)
			return;

		saveVersion = in.readByte();
		facingRight = in.readBoolean();
		posX = in.readInt();
		posY = in.readInt();
		flags = in.readByte();
		exp = in.readInt();
		health = in.readShort();
		maxHealth = in.readShort();
		energy = in.readShort();
		maxEnergy = in.readShort();
		level = in.readByte();
		critRate = in.readShort();
		fatalRate = in.readShort();
		critChance = in.readShort();
		fatalChance = in.readShort();
		attack = in.readShort();
		defense = in.readShort();
		physCrit = in.readShort();
		physTough = in.readShort();
		magicAttack = in.readShort();
		magicDefense = in.readShort();
		magicCrit = in.readShort();
		magicTough = in.readShort();
		physDamageEncoded = in.readShort();
		physDefEncoded = in.readShort();
		critEncoded = in.readShort();
		physTenEncoded = in.readShort();
		magicDmgEncoded = in.readShort();
		magicDefEncoded = in.readShort();
		magicCritEncoded = in.readShort();
		magicTenEncoded = in.readShort();
		mpEncoded = in.readShort();
		hpEncoded = in.readShort();
		statusBits = in.readInt();
		skillPoints = in.readShort();
		skillLevelStep = in.readByte();
		gold = in.readInt();
		points = in.readInt();

		// Array sizes come from signed bytes in the stream, so saved lengths must stay below 128.
		// Derived stats are taken from the stream as stored, and recalculateStats is not called.
		skillSlots = new short[in.readByte()];
		for (int i = 0; i < skillSlots.length; i++)
			skillSlots[i] = in.readShort();

		byte unitCount = in.readByte();
		// Any previous units are dropped, and each loaded unit is added back through attach.
		attachments = null;

		for (int i = 0; i < unitCount; i++) {
			Unit unit = new Unit(in.readByte());
			unit.load(in);
			attach(unit);
		}

		items = new Item[in.readByte()];
		for (int i = 0; i < items.length; i++) {
			short itemId = in.readShort();
			if (itemId != -1) {
				// A fresh instance is built from the id, and then its saved state is read over it.
				Item item = Item.loadById(itemId);
				item.read(in);
				items[i] = item;
			}
		}

		equipment = new Item[in.readByte()];
		for (int i = 0; i < equipment.length; i++) {
			short itemId = in.readShort();
			if (itemId != -1) {
				Item item = Item.loadById(itemId);
				item.read(in);
				equipment[i] = item;
			}
		}
	}

	public final ModelSprite getSystemSprite() {
		return systemSprite;
	}
	
	/**
	 * Writes the four default type-1 hotkeys. Code 16 starts a jump in useSkillSlot, and codes 4
	 * and 8 start walking.
	 */
	private void initSkillSlots(boolean resetWeapon) {
		setSkillSlot(2, 1, 16);
		setSkillSlot(4, 1, 4);
		setSkillSlot(6, 1, 8);
		setSkillSlot(8, 1, 32);
	}

	// Skill points
	public final int getPoints() { return points; }
	
	public final void setPoints(int v) { points = v; }

	// Gold
	public final int getGold() { return gold; }
	
	public final void setGold(int v) { gold = v; }

	// Inventory helpers
	/** Counts the total stack size of a given item ID across inventory. */
	public final int countItem(int itemId) {
		int total = 0;
		for (int i = 0; i < items.length; i++)
			if (items[i] != null && items[i].getId() == itemId)
				total += items[i].getStackSize();
		return total;
	}
	
	/** Calculates remaining slot capacity for a given item type. */
	public final int freeSpaceFor(Item item) {
		int free, slot;
		free = 0;

		if (item.getMaxStack() == 1) {
			for (slot = 0; slot < items.length; slot++) {
				if (items[slot] == null)
					free++;
			}
		} else {
			for (slot = 0; slot < items.length; slot++) {
				if (items[slot] == null) {
					free += item.getMaxStack();
				} else if (items[slot].getId() == item.getId()) {
					free += (item.getMaxStack() - items[slot].getStackSize());
				}
			}
		}
		return free;
	}

	/**
	 * The passed item only supplies the id and the stack limit. Every slot that gets filled
	 * receives a new instance from Item.loadById. Quantity beyond the available room is not added
	 * and nothing reports it, so freeSpaceFor tells how much fits.
	 */
	public final void addItem(Item item, int quantity) {
		int free;

		if (item == null) {
			return;
		}

		if (item.getMaxStack() == 1) {
			for (int i = 0; i < items.length; i++) {
				if (quantity <= 0) {
					break;
				}
				if (items[i] == null) {
					Item copy = Item.loadById(item.getId());
					items[i] = copy;
					quantity--;
				}
			}
		} else {
			// Existing stacks are topped up first. Example: a stack at 7/10 with quantity 5 is
			// filled to 10, and the remaining 2 go on to the empty-slot pass.
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null && items[i].getId() == item.getId()) {
					free = (items[i].getMaxStack() - items[i].getStackSize());
					if (free != 0) {
						if (free >= quantity) {
							// Stack sizes are stored through a byte cast.
							items[i].setStackSize((byte) (items[i].getStackSize() + quantity));
							return;
						} else {
							items[i].setStackSize(items[i].getMaxStack());
							quantity -= free;
							if (quantity == 0)
								return;
						}
					}

				}
			}

			for (int j = 0; j < items.length; j++) {
				if (items[j] == null) {
					Item copyItem = Item.loadById(item.getId());

					// A remainder that fits finishes in this slot. Otherwise the slot gets a full
					// stack and the search for empty slots continues.
					if (quantity <= item.getMaxStack()) {
						copyItem.setStackSize((byte) quantity);
						items[j] = copyItem;
						return;
					} else {
						copyItem.setStackSize(copyItem.getMaxStack());
						quantity -= copyItem.getMaxStack();
						items[j] = copyItem;
					}
				}
			}
		}
	}

	/**
	 * Matches by reference, not by id, and clears only the first slot that holds this instance.
	 */
	public final void clearItemSlot(Item item) {
		for (int i = 0; i < items.length; i++) {
			if (items[i] == item) {
				items[i] = null;
				return;
			}
		}
	}

	/** Removes a specific item instance by decrementing its stack. */
	public final void removeItem(Item target, int quantity) {
		// Matches by reference. A quantity at or above the stack size empties the slot.
		if (target == null) {
			return;
		}

		for (int i = 0; i < items.length; i++) {
			if (items[i] == target) {
				if (items[i].getStackSize() <= quantity) {
					items[i] = null;
				} else {
					items[i].setStackSize((byte) (items[i].getStackSize() - quantity));
				}
				return;
			}
		}
	}

	/** Removes a quantity of items by item ID across inventory slots. */
	public final void removeItemById(int itemId, int amount) {
		// Takes from matching slots in inventory order. Example: stacks of 3 and 5 with amount 4
		// clear the first slot and leave 4 in the second. When fewer exist than requested, every
		// matching slot is cleared.
		if (amount <= 0) {
			return;
		}

		for (int i = 0; i < items.length; i++) {
			Item current = items[i];
			if (current == null || current.getId() != itemId) {
				continue;
			}

			if (current.getStackSize() > amount) {
				current.setStackSize((byte) (current.getStackSize() - amount));
				return;
			} else {
				amount -= current.getStackSize();
				items[i] = null;
				if (amount == 0) {
					return;
				}
			}
		}
	}

	/**
	 * Returns the live array, so changes made by callers change the player's inventory directly.
	 */
	public final Item[] getItems() {
		return items;
	}

	/**
	 * Returns the live array. Callers that change it need recalculateStats for the stats to
	 * follow.
	 */
	public final Item[] getEquipment() {
		return equipment;
	}

	public final void setSkillSlot(int index, int type, int id) {
		// Example: type 3 with id 2 packs to 0x3002. The type is cut to 4 bits and the id to 12
		// bits.
		skillSlots[index] = (short) (type << 12 & 0xf000 | id & 0xfff);
	}

	public final short[] getSkillSlots() {
		return skillSlots;
	}

	/** Activates a hotkey bar slot (move, item or skill). */
	private void useSkillSlot(int slotIdx) {
		// Packed value 0 marks an empty slot.
		if (skillSlots[slotIdx] == 0) {
			return;
		}

		int slotType = (skillSlots[slotIdx] & 0xf000) >> 12;
		int slotValue = skillSlots[slotIdx] & 0xfff;
		Item slotItem;

		switch (slotType) {
		case 1: 
			// Move code bit 16 jumps, but not in mode 5 or after two jumps. Bits 4 and 8 walk only
			// from idle (3) or state 17. Other codes reach applyMoveCode without changing state.
			if ((slotValue & 16) != 0) { 
				if (mode == 5 || jumpCount >= 2) {
					return;
				}
				setState(7);
			} else if ((slotValue & 4) != 0 || (slotValue & 8) != 0) {
				if (state != 3 && state != 17) {
					return;
				}
				setState(4);
			}
			applyMoveCode(slotValue);
			return;

		case 2: { 
			// The value must be a valid inventory index below items.length. Only category-0 items
			// are used, and the shown text reports success (6) or failure (7).
			slotItem = items[slotValue];
			if (slotItem != null && slotItem.getCategory() == 0) {
				if (slotItem.use()) {
					showText(Game.getText(6), 0);
				} else {
					showText(Game.getText(7), 0);
				}
				return;
			}
			break;
		}

		case 3: { 
			// The same check that makes an idle player fall in onUpdate also prevents starting a
			// skill.
			if (allTilesMatch(0)) {
				return;
			}
			Unit skill = findAttachment(slotValue);
			// A skill starts only when none is active and tryAttack succeeds, and then its cost is
			// subtracted from energy. Type-1 skills run for 60 updates with the player hidden and
			// speeds raised. onUpdate counts the timer down and divides the speeds back.
			if (activeSkill == null && skill != null
					&& skill.tryAttack()) {
				activeSkill = skill;
				energy -= activeSkill.getCost();
				if (activeSkill.getType() == 1) { 
					timer = 60;
					hidden = true; 
					speedX = speedX * 5 / 4; 
					speedY = speedY * 3 / 2; 
				}
				setState(18);
			} else {
				return;
			}
			return;
		}
		default:
			return;
		}
	}

	/** Applies an item's stat bonuses to the player, scaled by its enhance level. */
	private void applyItemBonus(Item item, int enhanceLevel) {
		// Each bonus packs a value above bit 8 and a stat tag in the low byte, and unknown tags
		// add nothing. An enhance level L above 0 scales the value by (100 + (L + 1)^2) / 100.
		// Example: value 20 at L = 2 gives 20 * 109 / 100 = 21.
		if (item == null) {
			return;
		}
		
		int[] bonuses = item.getBonuses();

		for (int i = 0; i < bonuses.length; i++) {
			int bonusValue = bonuses[i] >> 8;
			if (enhanceLevel > 0) {
				bonusValue = bonusValue * (100 + (enhanceLevel + 1) * (enhanceLevel + 1)) / 100;
			}

			switch (bonuses[i] & 0xff) { // Stat type tag
			case 1: // Max HP
				maxHealth += bonusValue;
				break;
			case 3: // Max MP
				maxEnergy += bonusValue;
				break;
			case 5: // Physical Damage
				attack += bonusValue;
				break;
			case 6: // Physical Defense
				defense += bonusValue;
				break;
			case 7: // Bonus Crit Rate
				physCrit += bonusValue;
				break;
			case 8: // Physical Toughness
				physTough += bonusValue;
				break;
			case 9: // Magic Damage
				magicAttack += bonusValue;
				break;
			case 10: // Magic Defense
				magicDefense += bonusValue;
				break;
			case 11: // Magic Critical
				magicCrit += bonusValue;
				break;
			case 12: // Magic Toughness
				magicTough += bonusValue;
				break;
			case 15: // Crit bonus
				critChance += bonusValue;
				break;
			case 16: // Fatal bonus
				fatalChance += bonusValue;
				break;
			}
		}
	}

	public final int getExp() {
		return exp;
	}

	/** Sets the player's experience and processes level-ups. */
	public final void setExp(int newExp) {
		// exp holds progress within the current level, and the next level needs (level + 49) *
		// (level + 1). Example: at level 1 the threshold is 100. setExp(250) subtracts 100,
		// reaches level 2 with 150, and stops because level 2 needs 153. Negative input clamps to
		// 0.
		boolean leveledUp = false;

		exp = newExp;

		if (exp < 0)
			exp = 0;

		int expNeeded = (level + 49) * (level + 1);

		while (exp >= expNeeded) {
			exp -= expNeeded;
			level++;
			skillPoints += skillLevelStep;
			expNeeded = (level + 49) * (level + 1);
			leveledUp = true;
		}

		// Stats are rebuilt, HP and MP are refilled, and text 41 is shown once, however many
		// levels were gained.
		if (leveledUp) {
			recalculateStats();
			health = maxHealth;
			energy = maxEnergy;

			showText(Game.getText(41), 0);
		}
	}

	// Two 6-bit values packed into bits 20-31 of the status bits
	public final void setStatusBits(int group, int scene) {
		// Example: group 5 and scene 2 store 0x500000 | 0x8000000 = 0x8500000 in the upper bits.
		// The low 20 flag bits are kept.
		statusBits &= 0xfffff; // clear high bits (bits 20-31)
		statusBits |= (group & 63) << 20; // bits 20-25
		statusBits |= (scene & 63) << 26; // bits 26-31
	}

	// Returns the two 6-bit values stored in bits 20-31.
	public final byte[] getStatusBytes() {
		byte[] result = new byte[2];
		// Masking after the shift keeps each result in 0-63, even when bit 31 is set and the shift
		// brings in sign bits.
		result[0] = (byte) (statusBits >> 20 & 63);
		result[1] = (byte) (statusBits >> 26 & 63);
		return result;
	}

	/** Sets a status flag bit and remembers it as the latest one. */
	public final void setStatusFlag(int bit) {
		// Setting a bit that is already set does not move lastStatusBit. Bits 20 and up overlap
		// the values packed by setStatusBits.
		if (hasStatusFlag(bit)) {
			return;
		} else {
			statusBits |= 1 << bit;
			lastStatusBit = (byte) bit;
			return;
		}
	}

	/** Returns true if a status flag bit is set. */
	public final boolean hasStatusFlag(int bit) {
		return (statusBits & 1 << bit) != 0;
	}

	/** Returns the last set status bit, or -1 if a higher
	 * status bit (0-19) is set. */
	public final int getLastStatusBit() {
		// Finds the highest set flag among bits 0-19, or uses 0 when none is set. It returns -1 if
		// that flag is above lastStatusBit, and lastStatusBit otherwise. Example: with flags 3 and
		// 7 set, the result is 7 if 7 was the last bit set, and -1 if 3 was.
		int highestSet = 0;

		for (int bit = 19; bit >= 0; bit--) {
			if (hasStatusFlag(bit)) {
				highestSet = bit;
				break;
			}
		}

		if (highestSet > lastStatusBit) {
			return -1;
		}
		return lastStatusBit;
	}

	// Clears the last status bit tracker.
	
	public final void clearLastStatusBit(int ignored) {
		// Afterwards getLastStatusBit returns -1 until setStatusFlag sets a new bit.
		lastStatusBit = -1;
	}
	
	/** Transitions player to a new state, setting the animation frame
	 * for that state. Notifies the stage on change. */
	public final synchronized void setState(int stateId) {
		int prevState;
		byte frameIdx;

		// While the state is 0, every call returns without changing the state.
		if (state == 0) {
			return;
		}

		prevState = state;
		boolean stateChanged = (prevState != stateId);
		// The frame is set again even when the state is unchanged. States without a case keep
		// their current frame, which is why interact calls setFrame before setState(10).
		state = (byte) stateId;

		switch (stateId) {
		case 2:
			frameIdx = landFrame;
			if (mode == 5) {
				if (order == 4) {
					frameIdx = airComboLandFrames[0];
				} else {
					frameIdx = airComboLandFrames[1];
				}
			}
			setFrame(frameIdx);
			break;

		case 3: // Idle
			setFrame(idleFrame);
			break;

		case 4:
			setFrame(walkFrame);
			break;

		case 5:
			if (mode != 1 && stateId != 2) {
				frameIdx = apexFrame;
				if (mode == 5) {
					if (order == 4) {
						frameIdx = airComboApexFrames[0];
					} else {
						frameIdx = airComboApexFrames[1];
					}
				}
				setFrame(frameIdx);
			} else {
				// Used when mode is 1.
				setFrame(hitFrames[3]);
			}
			break;

		case 6:
			if (mode == 0) {
				setFrame(fallFrame);
			} else if (mode == 5) {
				if (order == 4) {
					frameIdx = airComboFallFrames[0];
				} else {
					frameIdx = airComboFallFrames[1];
				}
				setFrame(frameIdx);
			}
			break;

		case 7:
			// A second jump (jumpCount 2) uses the apex frame instead of the jump frame.
			if (jumpCount == 2) {
				setFrame(apexFrame);
			} else {
				frameIdx = jumpFrame;
				if (mode == 5) {
					if (order == 4) {
						frameIdx = airComboJumpFrames[0];
					} else {
						frameIdx = airComboJumpFrames[1];
					}
				}
				setFrame(frameIdx);
			}
			break;

		case 8:
			frameIdx = riseFrame;
			if (mode == 5) {
				if (order == 4) {
					frameIdx = airComboRiseFrames[0];
				} else {
					frameIdx = airComboRiseFrames[1];
				}
			}
			setFrame(frameIdx);
			break;

		case 9: // Attack combo
			// order must be 0-7 here to index attackFrames.
			setFrame(attackFrames[order]);
			break;

		case 13:
			setFrame(guardFrame);
			break;

		case 14:
			setFrame(hitFrames[2]);
			break;

		case 16:
			setFrame(knockdownFrame);
			break;

		case 17: // Skill active
			// States 17 and 18 read activeSkill, so it must be set before entering them.
			setFrame(activeSkill.getType() + 33);
			break;

		case 18: // Skill start
			setFrame(activeSkill.getType() + 30);
			break;
		}

		// The stage gets event 2, carrying the new state id, only on a real change.
		if (stateChanged) {
			Stage stage = Game.getInstance().getStage();
			if (stage != null) {
				stage.dispatchEvent(2, this, new Long(stateId));
			}
		}
	}

	/** Processes action input originating from the controller. */
	public final void handleInput(int key, int eventType) {
		int screenX, screenY;

		// Input is ignored while health is zero or below.
		if (health <= 0) {
			return;
		}

		// Key events of type 1 or 3 in state 13 stop the player
		if (state == 13 && (eventType == 1 || eventType == 3)) {
			stop();
		}

		// Ignore input in states 10 and 13 and during actions 1-3
		if (state != 10 && state != 13 && mode != 1 && mode != 2 && mode != 3) {
			// Outside mode 5, event types 1 and 3 only end a walk, and nothing else is processed.
			if (mode != 5 && (eventType == 1 || eventType == 3)) {
				if (state == 4) {
					stop();
				}
				return;
			}

			// On-screen touch button mapping
			if (eventType == 2) {
				// Touch events pack x into the high 16 bits and y into the low 16. Example:
				// 0x008C00DC is x 140, y 220, which falls in the second band and becomes '9'. The
				// five bands line up with the hotkey icons render draws at x 80, 114, 149, 182 and
				// 216.
				screenX = key >> 16 & 0xffff;
				screenY = key & 0xffff;

				if (screenY > 210) {
					if (82 <= screenX && screenX <= 107) {
						key = 55; // '7'
					} else if (116 <= screenX && screenX <= 141) {
						key = 57; // '9'
					} else if (150 <= screenX && screenX <= 175) {
						key = 42; // '*'
					} else if (184 <= screenX && screenX <= 209) {
						key = 48; // '0'
					} else if (218 <= screenX && screenX <= 243) {
						key = 35; // '#'
					}
				}
			}

			switch (key) {
			case 6:
			case 56: // '8': press counter read by onUpdate
				// Presses in other states are dropped.
				if (mode == 5 || state == 3) {
					downPresses++;

					if (downPresses == 1) {
						firstDownPressTime = Game.getTime();
					}
					return;
				}
				return;

			case 3: {
				// The move code is applied in every state, but the walk state starts only from
				// idle or state 17.
				applyMoveCode(4);

				if (state == 3 || state == 17) {
					setState(4);
					return;
				}
				return;
			}

			// The digit keys '0', '2', '4', '6', '7' and '9' use the slot with the same number,
			// '*' uses slot 10 and '#' slot 11. Slot 8 is reached only by a double press of the
			// down key.
			case 35: // '#'
				useSkillSlot(11);
				return;

			case 42: // '*'
				useSkillSlot(10);
				return;

			case 2:
			case 53: // '5': interact with an overlapping kind-3 sprite, otherwise attack
				// The first stage sprite of kind 3 that overlaps the player is cast to Monster and
				// updated instead of being attacked. While a skill runs or mode is 5, the press
				// only queues a combo hit.
				if (activeSkill == null && mode != 5) {
					Stage stage = Game.getInstance().getStage();

					if (stage != null) {
						Vector spriteList = stage.getSprites();

						for (int i = 0; i < spriteList.size(); i++) {
							Sprite sprite = (Sprite) spriteList.elementAt(i);

							if (sprite.getKind() == 3
									&& MathUtil.overlaps(sprite.getBounds(), getBounds())) {
								((Monster) sprite).updateNpc(true);
								return;
							}
						}
					}
					startAttack();
					return;
				}
				pendingAttack = true;
				return;

			case 4: {
				applyMoveCode(8);

				if (state == 3 || state == 17) {
					setState(4);
					return;
				}
				return;
			}

			case 5:
				// Jumps start only outside mode 5 and while fewer than two jumps have been used.
				// Keys 5, '1' and '3' differ only in the move code sent.
				if (mode != 5 && jumpCount < 2) {
					applyMoveCode(16);
					setState(7);
					return;
				}
				return;

			case 49: // '1'
				if (mode != 5 && jumpCount < 2) {
					applyMoveCode(20);
					setState(7);
					return;
				}
				return;

			case 50: // '2'
				useSkillSlot(2);
				return;

			case 51: // '3'
				if (mode != 5 && jumpCount < 2) {
					applyMoveCode(24);
					setState(7);
				}
				return;

			case 52: // '4'
				useSkillSlot(4);
				return;

			case 54: // '6'
				useSkillSlot(6);
				return;

			case 48: // '0'
				useSkillSlot(0);
				return;

			case 55: // '7'
				useSkillSlot(7);
				return;

			case 57: // '9'
				useSkillSlot(9);
				return;

			default:
				return;
			}
		}
	}

	/** Interrupts any ongoing movement or attack animation, returning to idle. */
	public final void stop() {
		// Clears both velocities and the jump count before choosing between chaining and idling.
		velX = 0;
		velY = 0;
		jumpCount = 0;

		// If a swing was queued during combo, automatically chain into the next one
		if (pendingAttack && order == 4) {
			order = 5;
			setVelocity((flags & 4) != 0 ? -speedX : speedX, -40960);
			setState(7);
			return;
		}

		// Mode, order and the queued hit are reset only on the path to idle.
		mode = 0;
		setState(3); // → Idle
		order = 0;
		pendingAttack = false;
	}

	/** Switches to state 5, setting the movement speed for the current sub-state. */
	public final void startFall() {
		// The mode-5, order-5 hit turns into order 6 with a fast drop of 10240.
		if (mode == 5 && order == 5) {
			velY = 10240;
			order = 6;
		} else if (order == 2 || order == 3) {
			velX = 0;
			velY = 1024;
			// Writing the state directly makes the following setState(5) see no change, so it sets
			// the frame without a stage event.
			state = 5;
		} else {
			velY = 1024;
		}
		// During an attack, the fall changes only the velocity and the combo animation keeps
		// running.
		if (state != 9) {
			setState(5);
		}
	}

	/** Starts the attack combo, or queues the next hit while one is running. */
	public final void startAttack() {
		// When allTilesMatch(0) holds, the attack uses order 7, which moves in onUpdate and hits
		// as order 3. A repeat while already at order 7 does nothing.
		if (allTilesMatch(0)) {
			if (order == 7) { 
				return;
			}
			order = 7;
		} else if (state == 9) { 
			// During a combo, the press queues the next hit and nudges 4096 in the facing
			// direction.
			pendingAttack = true; 
			setVelocity((flags & 4) != 0 ? -4096 : 4096, 0);
			return;
		} else {
			order = 0; 
		}
		setState(9);
	}
	
	public final void tick() {
		super.tick();
		GameCanvas canvas = Game.getInstance().getCanvas();
		
		// The camera updates every tick except when order is 2, mode is not 6, and the low 10 bits
		// of cursor are non-zero.
		if (mode == 6 || order == 2 && (short) (cursor & 1023) == 0 || order == 3 && (short) (cursor & 1023) == 1 || order != 2) {
			canvas.updateCamera();
		}
	}

	/**
	 * Applies performAttack to every stage sprite that passes canAttack, using order as the attack
	 * index except that order 7 is sent as 3.
	 */
	private void attackNearby() {
		Stage stage;
		Vector spriteList;

		stage = Game.getInstance().getStage();
		spriteList = stage.getSprites();

		for (int i = 0; i < spriteList.size(); i++) {
			Sprite sprite = (Sprite) spriteList.elementAt(i);

			if (canAttack(sprite)) {
				performAttack(sprite, null, order == 7 ? 3 : order);
			}
		}
	}

	// Time window for a second press of the hold key
	private static final int DOUBLE_TAP_WINDOW = 2;

	/** Per-frame state machine: input buffering, combo chaining, attack transitions,
	 * and animation frame sync. */
	public final void onUpdate() {
		// Example: after a lone press at time 10, the guard starts at the first update after time
		// 12. A second press before then leads to slot 8 on the next update.
		if (downPresses == 1) { 
			if (firstDownPressTime + DOUBLE_TAP_WINDOW < Game.getTime()) { 
				if (state == 4 || state == 3) {
					velX = 0; 
					setState(13);
				}

				downPresses = 0; 
			}
		} else if (downPresses > 1) {
			useSkillSlot(8);
			downPresses = 0;
		}

		// Timed type-1 skill: counts down, then restores speed
		if (activeSkill != null && activeSkill.getType() == 1) {
			Game game = Game.getInstance();
			Stage stage = game.getStage();
			int phase = stage.getMode();

			// Stage mode 2 ends the skill now, because the timer drops to -1 below.
			if (phase == 2) {
				timer = 0;
			}

			attackNearby();
			timer--;

			if (timer <= 0) {
				timer = 0;
				// Divides the speeds by the 5/4 and 3/2 factors applied in useSkillSlot.
				speedX = (speedX << 2) / 5;
				speedY = (speedY << 1) / 3;
				activeSkill = null;
				hidden = false;
				releaseSkill();
				stop();
				return;
			}
		}

		switch (state) {
		// Landing keeps hitting during mode 5 and goes back to idle when its animation ends.
		case 2:
			if (mode == 5) {
				attackNearby();
			}
			if (animation.isFrameDone(frame, cursor)) {
				stop();
				return;
			}
			return;

		case 3: {
			// An idle player starts falling when allTilesMatch(0) holds.
			if (allTilesMatch(0)) {
				startFall();
			}
			return;
		}

		case 4:
		case 6:
		case 14:
			moveStep();
			return;
			
		// Falling and jumping hand over to states 6 and 8 once their start animations finish.
		case 5:
			moveStep();
			if (animation.isFrameDone(frame, cursor)) {
				setState(6);
			}
			return;
			
		case 7: {
			moveStep();
			if (animation.isFrameDone(frame, cursor)) {
				setState(8);
			}
			return;
		}
			
		case 8:
			// The chained order-5 hit deals damage while rising.
			if (mode == 5 && order == 5) {
				attackNearby(); 
			}

			moveStep();
			return;
			
		case 9: // Attack combo
			if (order == 7) {
				moveStep();
			}
			// Knockback pushes are tied to specific cursor frames of orders 1, 2 and 3, with the
			// direction argument flipped by flag 4. The push on frame 2 of order 2 uses the
			// opposite direction from its other frames.
			if (order == 1 && (short) (cursor & 1023) == 3) {
				applyKnockback((flags & 4) != 0 ? 2 : 1, 10240, 0);
			}

			if (order == 2) {
				if ((short) (cursor & 1023) == 0) {

					applyKnockback((flags & 4) != 0 ? 1 : 2, 3072, 0);

				} else if ((short) (cursor & 1023) == 1) {

					applyKnockback((flags & 4) != 0 ? 1 : 2, 11264, 0);

				} else if ((short) (cursor & 1023) == 2) {

					applyKnockback((flags & 4) != 0 ? 2 : 1, 24576, 0);

				} else if ((short) (cursor & 1023) == 4) {
					applyKnockback((flags & 4) != 0 ? 1 : 2, 3072, 0);
				}
			} else if (order == 3 && (short) (cursor & 1023) == 0) {
				applyKnockback((flags & 4) != 0 ? 2 : 1, 11264, 0);
			}

			// Combo animation ended:
			// chain a queued attack or restore idle/move state
			if (animation.isFrameDone(frame, cursor)) {

				if (pendingAttack) {

					pendingAttack = false;
					order++;

					// The fourth hit jumps at half speed in mode 5. Its landing and stop() then
					// continue the chain to order 5.
					if (order == 4) {
						// Fourth hit switches to action 5 with a jump
						mode = 5;
						setVelocity(
								(flags & 4) != 0 ? -speedX >> 1 : speedX >> 1,
								-speedY >> 1);
						setState(7);
						return;
					}
					moveStep();

					// An order outside 0-7 shows the first attack frame, and order itself is left
					// unchanged.
					if (order > 7 || order < 0) {
						setFrame(attackFrames[0]);
					} else {
						setFrame(attackFrames[order]);
					}
				} else { // Nothing queued: resume movement or return to idle
					// With nothing queued, the sign of velY chooses idle, falling (6) or rising
					// (8).
					if (velY == 0) {
						stop();
					} else if (velY > 0) {
						setState(6);
					} else if (velY < 0) {
						setState(8);
					}
				}
			}
			// Also runs on the frame the combo ended, unless the order-4 jump already returned.
			attackNearby();
			return;

		case 10: // Hit reaction
			if (animation.isFrameDone(frame, cursor)) {
				// The push is opposite to the facing implied by flag 4: 8192 when the flag is set,
				// -8192 otherwise.
				setVelocityX((flags & 4) != 0 ? 8192 : -8192, 0);
				moveStep();

				if (allTilesMatch(0)) {
					startFall();
					return;
				}

				stop();
				return;
			}
			return;

		// The guard waits here until handleInput sees event type 1 or 3 and calls stop.
		case 13:
			return;

		case 16:
			if (animation.isFrameDone(frame, cursor)) {
				order = 0;
				stop();
				// A dead player shows text 168 and sends the stage event 0 after the knockdown
				// finishes.
				if (health <= 0) {
					showText(Game.getText(168), 1);
					Game.getInstance().getStage().dispatchEvent(0, this, null);
				}
			}
			return;
						
		case 17: // Skill active
			// A projectile is spawned on every update of this state.
			activeSkill.spawnProjectile();

			if (animation.isFrameDone(frame, cursor)) {
				// Non-type-1 skills end with their animation. Type-1 skills stay active until
				// their timer runs out.
				if (activeSkill.getType() != 1) {
					stop();
					activeSkill = null;
				}
			} else {
				return;
			}

			break;
			
		case 18: // Skill start
			// Once the start animation ends, the skill enters state 17 in mode 6 and shows its
			// effect. Type-1 skills switch at once to the order-2 attack and reach the input
			// unlock below. Other skills keep input locked until state 17 ends.
			if (animation.isFrameDone(frame, cursor)) {
				setState(17);
				mode = 6;
				activeSkill.showEffect();

				if (activeSkill.getType() == 1) {
					order = 2;
					setState(9);
					break;
				}
			}
			return;

		default:
			return;
		}

		// Reached only through the breaks in states 17 and 18.
		GameCanvas canvas = Game.getInstance().getCanvas();
		canvas.unlockInput();
	}

	// Draws the HUD: HP/MP/EXP bars, level and skill slots.
	public final void render(Graphics2 painter) {
		int tensDigit, hpEndX, expEndX, mpEndX, offsetX;
		int baseX = 0;

		systemAnim.draw(painter, 0, 0, 2, systemAnim.getFrame(2, 0), 0, false);

		// HP Bar
		hpEndX = 39 + health * 58 / maxHealth;
		painter.setColor(16711680);
		painter.drawLine(39, 5, hpEndX, 5);
		painter.setColor(16763337);
		painter.drawLine(39, 6, hpEndX, 6);
		painter.setColor(16711680);
		painter.drawLine(39, 7, hpEndX, 7);

		// MP Bar
		mpEndX = 39 + energy * 50 / maxEnergy;
		painter.setColor(2105599);
		painter.drawLine(39, 11, mpEndX, 11);
		painter.setColor(12500735);
		painter.drawLine(39, 12, mpEndX, 12);
		painter.setColor(2105599);
		painter.drawLine(39, 13, mpEndX, 13);

		// EXP Bar
		expEndX = 39 + exp * 40 / ((level + 49) * (level + 1));
		painter.setColor(5292062);
		painter.drawLine(39, 17, expEndX, 17);
		painter.setColor(11860373);
		painter.drawLine(39, 18, expEndX, 18);
		painter.setColor(5292062);
		painter.drawLine(39, 19, expEndX, 19);

		// Level
		systemAnim.draw(painter, 160, 240, 3, systemAnim.getFrame(3, 0), 0, false);
		offsetX = 15;

		// The tens digit is drawn only when non-zero, and the ones digit is drawn 5 pixels to the
		// right.
		if ((tensDigit = level / 10) != 0) {
			systemSprite.draw(painter, offsetX, 8, tensDigit, 0);
		}

		offsetX += 5;
		systemSprite.draw(painter, offsetX, 8, level % 10, 0);

		// Skill Slots
		for (int slotIdx = 0; slotIdx < 5; slotIdx++) {
			short slotCode = 0;

			switch (slotIdx) {
			case 0:
				slotCode = skillSlots[7];
				baseX = 80;
				break;
			case 1:
				slotCode = skillSlots[9];
				baseX = 114;
				break;
			case 2:
				slotCode = skillSlots[10];
				baseX = 149;
				break;
			case 3:
				slotCode = skillSlots[0];
				baseX = 182;
				break;
			case 4:
				slotCode = skillSlots[11];
				baseX = 216;
				break;
			default:
				slotCode = 0;
			}

			int slotType = (slotCode & 0xf000) >> 12;
			int slotValue = slotCode & 4095;

			// Draw skill/item icons based on slotType
			switch (slotType) {
			case 2: // Item slot
				if (items[slotValue] != null) {
					short iconId = items[slotValue].getIcon();
					if (iconId != -1) {
						iconSprite.draw(painter, baseX, 212, iconId, 0);

						// A count is drawn only for stackable items.
						if (items[slotValue].getMaxStack() > 1) {
							tensDigit = items[slotValue].getStackSize() / 10;
							if (tensDigit != 0) {
								systemSprite.draw(painter, baseX + 6, 225, tensDigit, 0);
							}
							systemSprite.draw(painter, baseX + 11, 225, items[slotValue].getStackSize() % 10, 0);
						}
					}
				}
				break;

			case 3: // Skill / unit slot
				Unit unit = findAttachment(slotValue);
				if (unit != null) {
					byte unitIcon = unit.getIcon();
					if (unitIcon != -1) {
						iconSprite.draw(painter, baseX, 212, unitIcon, 0);
					}
					// Cooldown overlay
					int elapsed = Game.getTime()
							- unit.getLastFireTime();
					// The shade covers the part of the icon below fillH. Example: a cooldown of 60
					// with 15 elapsed gives fillH 6, so 18 of the 24 rows are shaded, and the
					// shade shrinks as the cooldown runs.
					if (elapsed < unit.getCooldown()) {
						int fillH = elapsed * 24 / unit.getCooldown();
						painter.fillAlphaRect(baseX, 212 + fillH, 24, 24 - fillH, 0,
								50);
					}
				}
				break;
			}
		}

		// These overlays are drawn last so they sit on top of the bars and icons.
		systemAnim.draw(painter, 160, 240, 37, systemAnim.getFrame(37, 0), 0, false);
		systemAnim.draw(painter, 320, 0, 1, systemAnim.getFrame(1, 0), 0, false);
		systemAnim.draw(painter, 280, 0, 0, systemAnim.getFrame(0, 0), 0, false);
	}

	/** Recalculates all derived stats from level base values, equipped items,
	 * their sub-items, and active unit effects. Called after leveling or equipping. */
	public final void recalculateStats() {
		// Compute base stats from [base | perLevel × level] encoding.
		maxHealth = (short) ((hpEncoded & 0xff) + level * (hpEncoded >> 8 & 0xff));
		// Example: mpEncoded 1320 gives base 40 and gain 5, so level 4 yields 40 + 4 * 5 = 60.
		maxEnergy = (short) ((mpEncoded & 0xff) + level * (mpEncoded >> 8 & 0xff));
		attack = (short) ((physDamageEncoded & 0xff) + level * (physDamageEncoded >> 8 & 0xff));
		defense = (short) ((physDefEncoded & 0xff) + level * (physDefEncoded >> 8 & 0xff));
		physCrit = (short) ((critEncoded & 0xff) + level * (critEncoded >> 8 & 0xff));
		physTough = (short) ((physTenEncoded & 0xff) + level * (physTenEncoded >> 8 & 0xff));
		magicAttack = (short) ((magicDmgEncoded & 0xff) + level * (magicDmgEncoded >> 8 & 0xff));
		magicDefense = (short) ((magicDefEncoded & 0xff) + level * (magicDefEncoded >> 8 & 0xff));
		magicCrit = (short) ((magicCritEncoded & 0xff) + level * (magicCritEncoded >> 8 & 0xff));
		magicTough = (short) ((magicTenEncoded & 0xff) + level * (magicTenEncoded >> 8 & 0xff));
		// The rates are reset before bonuses are added, so repeated calls do not stack bonuses.
		// Current health and energy are left as they are.
		critChance = critRate;
		fatalChance = fatalRate;

		for (int eqSlot = 0; eqSlot < equipment.length; eqSlot++) {
			Item gear = equipment[eqSlot];
			if (gear != null) {
				// Sub-items are scaled by their parent's enhance level, not by their own.
				byte enhanceLvl = gear.getUpgradeLevel();
				applyItemBonus(gear, enhanceLvl);
				Item[] subItems = gear.getSubItems();
				if (subItems != null) {
					for (int si = 0; si < subItems.length; si++) {
						Item sub = subItems[si];
						if (sub != null) {
							applyItemBonus(sub, enhanceLvl);
						}
					}
				}
			}
		}

		if (attachments != null) {
			for (int effIdx = 0; effIdx < attachments.size(); effIdx++) {
				Unit eff = (Unit) attachments.elementAt(effIdx);
				// Only units whose isActive() is false add a bonus. The stat tag is the top 8 bits
				// and the per-level amount is bits 12-19, multiplied by the unit's level. Example:
				// tag 5 with amount 3 at level 4 adds 12 to attack.
				if (!eff.isActive()) {
					int effect = eff.getPassiveBonus();
					int stat = effect >>> 24;
					int perLevel = effect >> 12 & 255;

					// Apply per-level scaling to mapped player stat.
					switch (stat) {
					case 1: // Max HP
						maxHealth += perLevel * eff.getLevel();
						break;
					case 3: // Max MP
						maxEnergy += perLevel * eff.getLevel();
						break;
					case 5: // Physical Damage
						attack += perLevel * eff.getLevel();
						break;
					case 9: // Magic Damage
						magicAttack += perLevel * eff.getLevel();
						break;
					case 15: // Crit bonus
						critChance += perLevel * eff.getLevel();
						break;
					case 16: // Fatal bonus
						fatalChance += perLevel * eff.getLevel();
						break;
					}
				}
			}
		}

		// Apply computed stats to animated player sprite
		setMaxHealth(maxHealth);
		setMaxEnergy(maxEnergy);
		setDefense(defense);
		setPhysCrit(physCrit);
		setPhysTough(physTough);
		setAttack(attack);
		setMagicCrit(magicCrit);
		setMagicDefense(magicDefense);
		setMagicAttack(magicAttack);
		setMagicTough(magicTough);
		setCritChance(critChance);
		setFatalChance(fatalChance);
	}
	
	/** Ends the skill in use: its cast overlay over the level, if one is shown, and its active state. */
	private void releaseSkill() {
		// Closes the stage's top modal only when it is a Unit, and stops the player only in state
		// 17.
		Element overlay = Game.getInstance().getStage().getTopModal();
		if (overlay instanceof Unit)
			overlay.close();
		if (state == 17)
			stop();
		activeSkill = null;
	}

	// Takes a hit from another sprite: hit type, damage amount, and a value
	// passed on with the damage number.
	public final void interact(Sprite other, int hitType, int damage,
			int attackType) {
		// Mode is cleared, input is unlocked and any skill is ended before the hit is applied.
		Monster monster;
		Game game = Game.getInstance();
		Stage stage = game.getStage();
		GameCanvas canvas = game.getCanvas();

		mode = 0;
		canvas.unlockInput();
		releaseSkill();

		// Look up a kind-4 sprite and move it above the player
		if ((monster = (Monster) stage.findSprite(4, 1)) != null) {
			monster.startFrame = (byte) MathUtil.random(4);
			// 49152 is 48 * 1024 in the fixed-point position scale.
			monster.activate(posX, posY - 49152);
		}

		if (state == 13) {
			// While guarding, damage is kept only when the attacker is behind the player. With
			// flag 4 meaning negative X, as in the velocity code, an attacker in front or at the
			// same x deals 0.
			flags = (flags & 4) != 0 ? (byte) 4 : (byte) 8;
			if (!(other.getPosX() < posX && flags == 8 || other.getPosX() > posX
					&& flags == 4)) {
				damage = 0;
			}
		}
		health -= damage;

		// At zero HP, the player is launched away from the attacker with -32768 vertical speed.
		if (health <= 0) {
			health = 0;
			launch((posX < other.getPosX()) ? -speedX : speedX, -32768, 1);
		} else {
			// The high flag bits are kept, and bit 4 or 8 is set opposite to the attacker's
			// facing. Kind-2 sprites use their owner's facing.
			flags = (byte) (flags & 240);
			if (other.getKind() == 2) {
				flags = (byte) (flags | (((other.owner.flags & 4) != 0) ? 8 : 4));
			} else {
				flags = (byte) (flags | (((other.flags & 4) != 0) ? 8 : 4));
			}
			// A blocked hit with 0 damage skips the hit reaction. Hit types 0 and 2 use hit frame
			// 0, type 1 uses frame 1, and any other type launches the player at a third of speedX.
			if (damage != 0) {
				switch (hitType) {
				case 0:
				case 2:
					setFrame(hitFrames[0]);
					setState(10);
					break;
				case 1:
					setFrame(hitFrames[1]);
					setState(10);
					break;
				default:
					setFrame(hitFrames[2]);
					launch((posX < other.getPosX()) ? -speedX / 3 : speedX / 3,
							-10922, 3);
					break;
				}
			}
		}

		// Only positive damage shows a number, together with the passed attack type.
		if (damage > 0) {
			showNumber(damage, attackType);
		}
	}
}
