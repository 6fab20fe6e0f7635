/*
 * Models one skill of a character: the constructor sets its icon and its stats from its kind,
 * tryUpgrade raises its level, and the damage getters scale with that level. Active kinds (0, 1, 2
 * and 10) go through tryAttack, which checks energy and cooldown and, for kinds 0 to 2, opens this
 * screen as a modal cast view. paint then plays the player's animation until a frame finishes and
 * closes the view. spawnProjectile places the skill's sprite near the owner, and save and load
 * store the level and the packed stats in a fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Unit extends BaseScreen implements Element {
    /**
     * Kind passed to the constructor; it also offsets the text indexes in getName and
     * getDescription.
     */
    private byte type;
    /**
     * Starts at 0 and tryUpgrade caps it at 10; it multiplies the packed per-level increments.
     */
    private byte level;
    /**
     * True only for kinds 0, 1, 2 and 10; kinds 3 to 8, and any kind the switch does not list,
     * stay passive.
     */
    private boolean isActive;

    private byte  icon;

    // Packed values: low 20 bits hold the base value, bits 20..27 the per-level increment
    private int cost;
    private int cooldown;
    private int physicalDamage;
    private int magicDamage;
    private int upkeep;

    /**
     * Set only for passive kinds and returned as stored, without unpacking or level scaling.
     */
    private int passiveBonus;
    /**
     * Must be set through setOwner before tryAttack or spawnProjectile, which dereference it
     * without a null check.
     */
    private Sprite owner;
    private Sprite skillSprite;

    /**
     * Starts far in the past so the first cast passes the cooldown test: at time 0 the gap is
     * 10000, which beats any cooldown below that.
     */
    private int lastFireTime = -10000;

    public Unit(int kind) {
        type = (byte) kind;

        // Kinds the switch does not list keep every stat at zero, the icon at zero and isActive
        // false.
        switch (kind) {
            case 0: {
                icon = 8 * 5 + 0;
                cost = 1048572 + 64;
                cooldown = 4194504;
                physicalDamage = 20971560;
                magicDamage = 10485760;
                upkeep = 4194364;
                isActive = true;
            } break;

            case 1 : {
                icon = 8 * 5 + 1;
                cost = 2097252;
                cooldown = 20972120;
                physicalDamage = 10485780;
                magicDamage = 10485780;
                upkeep = 1048582;
                isActive = true;
            } break;

            case 2 : {
                icon = 8 * 5 + 2;
                cost = 5243030;
                cooldown = 10486160;
                physicalDamage = 10485760;
                magicDamage = 20971560;
                upkeep = 1048578;
                isActive = true;
            } break;

            case 3 : {
                passiveBonus = 16818176;
                isActive = false;
                icon = 8 * 4 + 2;
            } break;

            case 4 : {
                passiveBonus = 50364416;
                isActive = false;
                icon = 8 * 4 + 3;
            } break;

            case 5 : {
                passiveBonus = 83906560;
                isActive = false;
                icon = 8 * 4 + 4;
            } break;

            case 6 : {
                passiveBonus = 151007232;
                isActive = false;
                icon = 8 * 4 + 5;
            } break;

            case 7 : {
                passiveBonus = 251666432;
                isActive = false;
                icon = 8 * 4 + 6;
            } break;

            case 8 : {
                passiveBonus = 268439552;
                isActive = false;
                icon = 8 * 4 + 7;
            } break;

            case 10 : {
                icon = 8 * 5 + 3;
                cost = 5242980;
                cooldown = 20971920;
                physicalDamage = 10485820;
                magicDamage = 10485820;
                upkeep = 1048582;
                isActive = true;
            } break;
        }
    }

    public byte getType() {
        return type;
    }

    public byte getLevel() {
        return level;
    }

    public boolean isActive() {
        return isActive;
    }

    public byte getIcon() {
        return icon;
    }

    public String getName() {
        return Game.getText(148 + 21 + type);
    }

    public String getDescription() {
        return Game.getText(148 + 21 + 50 + type);
    }

    public void setOwner(Sprite sprite) {
        owner = sprite;
    }

    public boolean tryUpgrade(Sprite player) {
        // The level cap is checked first, so a maxed skill never spends a skill point.
        if (level == 10 || player.skillPoints == 0) {
            return false;
        }
        player.skillPoints--;
        level++;

        // Passive skills change the player's derived stats, so the main character recomputes them
        // after a level change.
        if (!isActive) {
            Game game = Game.getInstance();
            Player mainCharacter = game.getPlayer();
            if (mainCharacter != null) {
                mainCharacter.recalculateStats();
            }
        }
        return true;
    }

    public int getLastFireTime() {
        return lastFireTime;
    }

    public int getMagicDamage() {
        // Adds the base to the increment times the level: a value of (3 << 20) | 50 at level 2
        // gives 50 + 3 * 2 = 56.
        return (magicDamage & 0x000fffff) + (((magicDamage >> 20) & 0xff) * level);
    }

    public int getCost() {
        // Only the base bits are returned, so cost and cooldown do not grow with level even if
        // increment bits are set.
        return cost & 0x000fffff;
    }

    public int getPhysicalDamage() {
        return (physicalDamage & 0x000fffff) + (((physicalDamage >> 20) & 0xff) * level);
    }

    public int getCooldown() {
        return cooldown & 0x000fffff;
    }

    public int getPassiveBonus() {
        return passiveBonus;
    }

    public boolean tryAttack() {
        Game game = Game.getInstance();
        int time = Game.getTime();
        GameCanvas canvas = game.getCanvas();

        // Only the energy or cooldown failure returns false; kind 10, and any kind without a case,
        // return true even if nothing is spawned.
        switch (type) {
            case 0 :
            case 1 :
            case 2 : {
                // Energy is compared but not spent here.
                if (owner.getEnergy() < (cost & 0x000fffff)) {
                    owner.showText(Game.getText(148 + 40), 0);
                    return false;
                }

                if (time - lastFireTime < (cooldown & 0x000fffff)) {
                    owner.showText(Game.getText(148 + 41), 0);
                    return false;
                }

                // The cooldown clock restarts only after both checks pass.
                lastFireTime = time;

                // The cast view blocks other screens and input until paint closes it.
                setModal(true);
                setVisible(true);

                game.showSkillCast(this);
                canvas.lockInput();
            } break;

            case 10 : {
                Stage stage = game.getStage();
                // Kind 10 skips the energy and cooldown checks and records the fire time only when
                // a free sprite is found.
                Sprite sprite = stage.findSprite(5, 1);

                if (sprite != null) {
                    skillSprite = sprite;
                    ((Monster) skillSprite).setSkill(this);
                    // Positions use units shifted by 10 bits, so 81920 is 80 << 10, placing the
                    // sprite 80 units above the owner.
                    skillSprite.activate(owner.getPosX(), owner.getPosY() - 81920);
                    skillSprite.stop();
                    lastFireTime = time;
                }
            } break;
        }
        return true;
    }

    public void paint(Graphics2 g) {
        Game game = Game.getInstance();
        Player player = game.getPlayer();
        Stage stage = game.getStage();
        Vector sprites = stage.getSprites();

        g.setColor(0);

        g.setClip(0, 0, 320, 240);

        // Walks the list backwards and draws only sprites of kind 1 and players.
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) sprites.elementAt(i);

            if (sprite.getKind() != 1 && (!(sprite instanceof Player))) {
                continue;
            }

            if (sprite instanceof Player) {
                // Only player sprites advance, so the cast view lasts as long as the player's
                // current animation.
                sprite.tick();

                Animation animation = sprite.getAnimation();

                /*Checking if the frame was reached*/
                if (animation.isFrameDone(sprite.getFrame(), sprite.getCursor())) {
                    // Once the checked frame is done the view closes and returns before the
                    // remaining sprites and the player are drawn.
                    close();
                    return;
                }

            }
            sprite.draw(g);
        }

        // Drawn last so the player ends up on top of the other sprites.
        player.render(g);
    }

    public void showEffect() {
        if (type == 0) {
            Effect.trigger(owner, 0, 18);
        }
    }

    public void spawnProjectile() {
        Game   game = Game.getInstance();
        Stage stage = game.getStage();

        switch (type) {
            case 0 : {
                Sprite sprite = stage.findSprite(5, 0);
                if (sprite != null) {
                    skillSprite = sprite;
                    ((Monster) skillSprite).setSkill(this);
                    // Offsets are random values shifted left by 10 bits; the vertical one
                    // subtracts 120 first, so the sprite can land above the owner.
                    int x = owner.getPosX() + (MathUtil.random(100) << 10);
                    int y = owner.getPosY() + ((MathUtil.random(160) - 120) << 10);
                    skillSprite.activate(x, y);
                    skillSprite.setFrame(37);
                }
            } break;

            case 2 : {
                // The low 10 bits of the owner's cursor choose whether the projectile spawns.
                int currentTile = (short) (owner.getCursor() & 0x3FF);
                switch (currentTile) {
                    case 1: 
					case 9: 
					case 14: 
						 {
						Sprite sprite = stage.findSprite(5, 2);

						if (sprite != null) {
						skillSprite = sprite;
						((Monster) skillSprite).setSkill(this);  

						// When flag 4 is set the sprite starts 10 units to the left with move code
						// 4; otherwise it starts to the right with move code 8.
						if ((owner.getFlags() & 4) != 0) {
							skillSprite.activate(owner.getPosX() - 1024 * 10, owner.getPosY());
							skillSprite.applyMoveCode(4);
						} else {
							skillSprite.activate(owner.getPosX() + 1024 * 10, owner.getPosY());
							skillSprite.applyMoveCode(8);
						}

						skillSprite.setFrame(39);
						} 
						} 
						break;

                    case 4: 
					case 12: {
						Sprite sprite = stage.findSprite(5, 2);
						if (sprite != null) {
							skillSprite = sprite;
							((Monster) skillSprite).setSkill(this);

							// These cursor values mirror the case above: flag 4 puts the sprite on
							// the right, moving with code 8.
							if ((owner.getFlags() & 4) != 0) {
								skillSprite.activate(owner.getPosX() + 1024 * 10, owner.getPosY());
								skillSprite.applyMoveCode(8);
							} else {
								skillSprite.activate(owner.getPosX() - 1024 * 10, owner.getPosY());
								skillSprite.applyMoveCode(4);
							}
							skillSprite.setFrame(39);
						} } 
					break;

                    default:
                        break;
                }
            } break;

            default : {

            }
            break;
        }
    }

    /**
     * Writes the level byte and then five raw packed ints, keeping the increment bits; type,
     * passiveBonus and lastFireTime are not written.
     */
    public void save(DataOutputStream out) throws IOException {
        if (out == null) {
            return;
        }
        out.writeByte(level);
        out.writeInt(cost);
        out.writeInt(cooldown);
        out.writeInt(physicalDamage);
        out.writeInt(magicDamage);
        out.writeInt(upkeep);
    }

    /**
     * Reads in the same order as save and overwrites the stats the constructor set, so the Unit
     * should be built with the kind that was saved.
     */
    public void load(DataInputStream in) throws IOException {
        if (in == null) {
            return;
        }
        level = in.readByte();
        cost = in.readInt();
        cooldown = in.readInt();
        physicalDamage = in.readInt();
        magicDamage = in.readInt();
        upkeep = in.readInt();
    }
}
