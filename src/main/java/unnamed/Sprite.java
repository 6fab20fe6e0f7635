/*
 * Abstract base for game objects. It keeps position and velocity in fixed point with 10 fractional
 * bits, so 1024 units make one pixel, and it also holds combat stats and a floating damage-number
 * or text overlay. Subclasses supply onUpdate, setState, interact and applyProps. Each tick fires
 * the end-of-animation event, runs onUpdate, then advances the animation cursor, while draw
 * renders the frame and steps the overlay once per call. Movement set by setTarget, applyMoveCode,
 * setVelocity or launch is carried out by moveStep, which uses clampStep and the tile map for
 * slopes, floors, ceilings and gravity, and calls handleMode on landing. Combat checks overlap and
 * debounce in canAttack, then rolls damage in performAttack, which ends in the target's interact.
 */
package unnamed;

import java.util.Vector;

// Base game object with combat stats, movement, tile collision and floating damage text.
public abstract class Sprite {

    // --- Identity & transform ---

    protected int posX;
    /**
     * Position fields are fixed point with 10 fractional bits; callers shift right by 10 to get
     * pixels, so 0x14000 is 80 pixels.
     */
    protected int posY;
    /**
     * Targets use the same fixed-point units as the position and are only consulted by hasArrived
     * while mode is 4.
     */
    protected int targetX;                     // movement target X
    protected int targetY;                     // movement target Y
    /**
     * The low nibble holds horizontal facing and the high bits vertical facing; setters mask with
     * 0xF0 or 0x0F to change one axis while keeping the other.
     */
    protected byte flags;                  // facing bits: 4=left, 8=right, 0x10=up, 0x20=down
    protected Animation animation;
    /**
     * frame selects an animation sequence and cursor is the position within it; both are passed
     * together to every Animation query for drawing, bounds and hit boxes.
     */
    protected int frame;
    protected short cursor;
    /**
     * Velocities are added to the position each moveStep in the same fixed-point units, so 1024
     * means one pixel per step.
     */
    protected int velX;
    protected int velY;

    // --- State & behavior ---

    protected int speedX = 0x2800;                 // horizontal movement speed
    /**
     * speedX 0x2800 is 10 pixels per step and speedY 0x8000 is 32; setTarget and applyMoveCode use
     * them as the full speed on the dominant axis.
     */
    protected int speedY = 0x8000;                 // vertical movement speed
    protected byte jumpCount;                 // incremented on each jump
    /**
     * canAttack only lets sprites of kind 1 or Player instances be hit, and a sprite of kind 6 may
     * still attack with no health left.
     */
    protected byte kind;                 // entity type
    protected byte layer;
    /**
     * States 0 and 1 make both tick and draw return early; canAttack also refuses targets in
     * states 12, 17 and 18.
     */
    public byte state;                 // current state ID
    /**
     * Mode 4 marks a setTarget move in progress: draw skips off-screen culling and hasArrived
     * becomes active; handleMode also branches on modes 1, 2, 4 and 5 when landing.
     */
    protected byte mode;
    private String label = "";                     // display name
    protected int exp;

    // --- Combat stats ---

    protected short health;
    protected short maxHealth;
    protected short energy;
    protected short maxEnergy;
    protected byte level;
    protected short critChance;                // double damage chance (per mille)
    protected short fatalChance;               // five-fold damage chance (per mille)
    protected short attack;
    protected short defense;
    protected short physCrit;
    protected short physTough;
    protected short magicAttack;
    protected short magicDefense;
    protected short magicCrit;
    protected short magicTough;

    // --- Extended ---

    protected byte order;
    protected byte hitType;
    protected int timer;
    /**
     * Game time of the last hit taken, stamped by performAttack and compared in canAttack for the
     * debounce interval.
     */
    private int lastTouch;
    /**
     * Starts true from the constructor; while false and state is not 14, moveStep applies raw
     * velocity with no tile checks.
     */
    protected boolean grounded;
    protected Sprite owner;
    /**
     * A non-zero damageValue and a non-null floatingText are the two overlay modes; showNumber
     * clears the text and the show text methods zero the number, so only one is active after any
     * of them.
     */
    private int damageValue;
    private int textX;
    private int textY;
    /**
     * Overlay frame counter, incremented once per draw; text expires after its tenth draw and
     * numbers start rising on their fourth.
     */
    private int animStep;
    private String floatingText;
    /**
     * While set, setFrame ignores requests; tick still advances the cursor regardless.
     */
    private boolean frozen;
    protected short skillPoints;
    /**
     * Created on the first attach with initial capacity 2, and holds at most one Unit per type.
     */
    protected Vector attachments;
    // digit palette base: 10, 20 or 30
    private byte textColor;
    protected Animation[] parts;            // extra animation parts
    private boolean triggered;               // dispatch an event when the animation ends
    /**
     * Zero means no style chosen: draw substitutes the default label style and resets this to zero
     * when the text expires.
     */
    private long textStyle;
    public boolean hidden;             // excluded from hit checks

    /**
     * order starts at -1 and grounded at true, so moveStep treats a new sprite as standing on
     * tiles rather than moving freely.
     */
    public Sprite() {
        this.order = -1;
        this.grounded = true;
        this.textStyle = 0;
    }

    /**
     * Sets the raw fixed-point position and facing directly, with no tile, state or bounds checks.
     */
    public final void placeAt(int x, int y, byte flags) {
        this.posX = x;
        this.posY = y;
        this.flags = flags;
    }

    public final void setOrder(byte order) {
        this.order = order;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String text) {
        this.label = text;
    }

    public final short getHealth() {
        return this.health;
    }

    // Set HP, clamped to [0, maxHealth]
    public final void setHealth(int v) {
        // The int argument is clamped before the short cast, so with maxHealth 100, setHealth(130)
        // stores 100 and setHealth(-5) stores 0 instead of wrapping.
        this.health = (short)(v > this.maxHealth ? this.maxHealth : (v < 0 ? 0 : v));
    }

    public final short getEnergy() {
        return this.energy;
    }

    public final void setEnergy(int v) {
        // Same clamp as setHealth, against maxEnergy.
        this.energy = (short)(v > this.maxEnergy ? this.maxEnergy : (v < 0 ? 0 : v));
    }

    public final short getMaxHealth() {
        return this.maxHealth;
    }

    // Set max HP, clamp HP down if higher
    public final void setMaxHealth(int v) {
        // Negative caps become 0, and current health is lowered to the new cap if above it; health
        // 80 with setMaxHealth(50) leaves 50.
        this.maxHealth = (short)(v < 0 ? 0 : v);
        if (this.health > v) {
            this.health = this.maxHealth;
        }
    }

    public final short getMaxEnergy() {
        return this.maxEnergy;
    }

    // Set max energy, clamp energy down if higher
    public final void setMaxEnergy(int v) {
        // Same as setMaxHealth, but for energy.
        this.maxEnergy = (short)(v < 0 ? 0 : v);
        if (this.energy > v) {
            this.energy = this.maxEnergy;
        }
    }

    public final short getMagicDefense() {
        return this.magicDefense;
    }

    public final void setMagicDefense(short v) {
        // Each combat stat setter floors the value at zero and applies no upper bound.
        this.magicDefense = v < 0 ? 0 : v;
    }

    public final short getMagicAttack() {
        return this.magicAttack;
    }

    public final void setMagicAttack(short v) {
        this.magicAttack = v < 0 ? 0 : v;
    }

    public final short getMagicTough() {
        return this.magicTough;
    }

    public final void setMagicTough(short v) {
        this.magicTough = v < 0 ? 0 : v;
    }

    public final short getMagicCrit() {
        return this.magicCrit;
    }

    public final void setMagicCrit(short v) {
        this.magicCrit = v < 0 ? 0 : v;
    }

    public final short getPhysCrit() {
        return this.physCrit;
    }

    public final void setPhysCrit(short v) {
        this.physCrit = v < 0 ? 0 : v;
    }

    public final short getDefense() {
        return this.defense;
    }

    public final void setDefense(short v) {
        this.defense = v < 0 ? 0 : v;
    }

    public final short getAttack() {
        return this.attack;
    }

    public final void setAttack(short v) {
        this.attack = v < 0 ? 0 : v;
    }

    public final short getPhysTough() {
        return this.physTough;
    }

    public final void setPhysTough(short v) {
        this.physTough = v < 0 ? 0 : v;
    }

    public final short getCritChance() {
        return this.critChance;
    }

    public final void setCritChance(short v) {
        this.critChance = v < 0 ? 0 : v;
    }

    public final short getFatalChance() {
        return this.fatalChance;
    }

    public final void setFatalChance(short v) {
        this.fatalChance = v < 0 ? 0 : v;
    }

    public final byte getKind() {
        return this.kind;
    }

    public final byte getLayer() {
        return this.layer;
    }

    public final void setLayer(byte l) {
        this.layer = l;
    }

    /**
     * Overrides the timestamp that canAttack measures the hit debounce interval from.
     */
    public final void setLastTouch(int v) {
        this.lastTouch = v;
    }

    public final byte getFlags() {
        return this.flags;
    }

    public final byte getLevel() {
        return this.level;
    }

    public final void setFlags(byte f) {
        this.flags = f;
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }

    public final int getFrame() {
        return this.frame;
    }

    public final Animation getAnimation() {
        return this.animation;
    }

    public final void setAnimation(Animation anim) {
        this.animation = anim;
    }

    public final short getCursor() {
        return this.cursor;
    }

    // Pause animation advancement
    public final void freeze() {
        this.frozen = true;
    }

    // Resume animation advancement
    public final void unfreeze() {
        this.frozen = false;
    }

    // Force to a specific frame index
    public final void setFrame(int idx) {
        // When frozen, both frame and cursor stay unchanged; otherwise the cursor restarts from
        // what the animation reports for position 0 of the new sequence.
        if (this.frozen) {
            return;
        }
        this.frame = idx;
        this.cursor = this.animation.getFrame(idx, 0);
    }

    // Get collision AABB in world pixels [minX, minY, maxX, maxY]
    public final int[] getBounds() {
        // Yields null when the animation has no bounds for the current frame, because
        // toWorldBounds passes null through; allTilesMatch, touchesSlope and clampStep test for
        // that.
        return this.toWorldBounds(this.animation.getBounds(this.frame, this.cursor));
    }

    // Convert animation-relative AABB to world pixel coords, mirroring unless facing right
    // Input: [minX, minY, maxX, maxY]
    public final int[] toWorldBounds(int[] src) {
        if (src == null) {
            return null;
        }
        // Offsets are whole pixels, not fixed point; the input array is changed in place and the
        // same array is returned.
        int ox = this.posX >> 10;
        int oy = this.posY >> 10;
        if ((this.flags & 8) != 0) {
            src[0] += ox;
            src[1] += oy;
            src[2] += ox;
            src[3] += oy;
        } else {
            // Mirroring reflects the box about the sprite's x whenever bit 8 is clear: with posX
            // at 100 px and a box from 5 to 20, the result spans 80 to 95, while minY and maxY are
            // only shifted.
            int tmp = src[0];
            src[0] = ox - src[2];
            src[1] += oy;
            src[2] = ox - tmp;
            src[3] += oy;
        }
        return src;
    }

    public final int clampCameraX() {
        // Gives a scroll value that puts the sprite 160 pixels from the left edge, never below
        // zero, back in fixed point; x at 200 px gives 40 px, or 40960.
        int x = this.posX >> 10;
        return (x < 160 ? 0 : x - 160) << 10;
    }

    public final int clampCameraY() {
        // Same with a 180 pixel offset; any y under 180 px gives 0.
        int y = this.posY >> 10;
        return (y < 180 ? 0 : y - 180) << 10;
    }

    // Render this sprite + any active floating text/numbers on the given graphics
    public final void draw(Graphics2 g) {
        // States 0 and 1 hide the sprite entirely, including any pending overlay, which then also
        // stops advancing.
        if (this.state == 0 || this.state == 1) {
            return;
        }

        GameCanvas canvas = Game.getInstance().getCanvas();
        int cx = canvas.getScrollX();
        int cy = canvas.getScrollY();
        // Subtraction binds tighter than the shift, so the scroll is removed in fixed point before
        // converting to pixels.
        int sx = this.posX - cx >> 10;
        int sy = this.posY - cy >> 10;

        // Cull objects far off-screen (mode 4 = always draw)
        if (this.mode != 4 && (sx < -160 || sx > 480 || sy < -160 || sy > 400)) {
            return;
        }

        // Bit 4 selects mirrored drawing; extra parts reuse the same frame, cursor, origin and
        // flip so they stay aligned with the main animation.
        boolean flipped = (this.flags & 4) != 0;
        this.animation.draw(g, sx, sy, this.frame, this.cursor, 0, flipped);

        // Draw extra animation parts (multi-part sprites)
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                this.parts[i].draw(g, sx, sy, this.frame, this.cursor, 0, flipped);
            }
        }

        // Only show label on non-character sprites
        if (!(this instanceof Player)) {
            // The label is drawn 2 px below the sprite's screen origin with a fixed style constant
            // shared with the default text style.
            if (this.label != null) {
                ScreenLayout.drawText(g, this.label, sx, sy + 2, 17494363886038057L, 1);
            }
        }

        // --- Floating number / text overlay ---
        byte digitPal = this.textColor;
        // The chosen palette applies only while animStep is 1: the first draw after showNumber and
        // every draw from the third use base palette 10, so the color shows for a single frame.
        if (this.animStep == 0 || this.animStep >= 2) {
            digitPal = 10;  // base colorset
        }

        // Text message mode
        if (this.floatingText != null) {
            // The scroll is read again here; textX and textY are world fixed-point values captured
            // when the text was shown.
            cx = Game.getInstance().getCanvas().getScrollX();
            cy = Game.getInstance().getCanvas().getScrollY();
            int px = this.textX - cx >> 10;
            int py = this.textY - cy >> 10;
            // The shared line offset lifts the text so it sits above its anchor point.
            py -= ScreenLayout.lineOffset;

            // A zero style falls back to the same default constant the label uses.
            if (this.textStyle == 0) {
                this.textStyle = 17494363886038057L;
            }
            ScreenLayout.drawText(g, this.floatingText, px, py, this.textStyle, 1);

            // 6144 units is 6 pixels upward per draw, so text rises from its very first frame.
            this.textY -= 6144;  // float upward
            // The check runs before the increment, so text is drawn for animStep 0 through 9, ten
            // draws in all, and cleared on the last.
            if (this.animStep > 8) {
                this.textStyle = 0;
                this.floatingText = null;
            }
            this.animStep++;
            return;

        } else {
            if (this.damageValue != 0) {
                // Draw digit-by-digit from thousands → ones
                ModelSprite digitSet = Game.getInstance().getResources().getDigitSprite();

                // Digit spacing depends on colorset
                int spacing = 14;
                // Palette 10 spaces digits 14 px apart, 20 uses 19 px and 30 uses 22 px; since
                // digitPal reverts to 10 outside step 1, the spacing changes along with it.
                if (digitPal == 30) {
                    spacing = 22;
                } else if (digitPal == 20) {
                    spacing = 19;
                }

                // Horizontal offsets for each digit position (index 0 = ones)
                byte[] positions;
                // Offsets centre the number on textX, with index 0 as the ones digit: four digits
                // at spacing 14 sit at +14, 0, -14 and -28, and three digits at +7, -7 and -21,
                // since the shifts act on the negated values.
                if (this.damageValue >= 1000) {
                    positions = new byte[]{(byte)spacing, 0,
                                          (byte)(-spacing), (byte)(-spacing << 1)};
                } else if (this.damageValue >= 100) {
                    positions = new byte[]{(byte)(spacing >> 1),
                                          (byte)(-spacing >> 1),
                                          (byte)(-(spacing * 3) >> 1)};
                } else if (this.damageValue >= 10) {
                    // Two digits sit at 0 and -spacing, centred half a spacing left of the anchor,
                    // and a single digit sits at -spacing/2.
                    positions = new byte[]{0, (byte)(-spacing)};
                } else {
                    positions = new byte[]{(byte)(-spacing >> 1)};
                }

                int screenBase = this.textX - canvas.getScrollX() >> 10;
                int screenYPos = this.textY - canvas.getScrollY() >> 10;
                // Once a higher digit is drawn, lower zeros are drawn too, so 1005 shows all four
                // digits while 5 shows one.
                int leading = 0;  // leading-zero suppression flag

                // Thousands, capped at 9
                int digit = this.damageValue / 1000;
                if (digit > 9) digit = 9;
                if (digit != 0) {
                    // The sprite index is the palette base plus the digit, so palette 20 with
                    // digit 7 draws index 27.
                    digitSet.draw(g, screenBase + positions[3], screenYPos,
                        digitPal + digit, 0);
                    leading = 1;
                }
                // Hundreds
                digit = this.damageValue / 100 % 10;
                if (digit != 0 || leading != 0) {
                    digitSet.draw(g, screenBase + positions[2], screenYPos,
                        digitPal + digit, 0);
                    leading = 1;
                }
                // Tens
                digit = this.damageValue / 10 % 10;
                if (digit != 0 || leading != 0) {
                    digitSet.draw(g, screenBase + positions[1], screenYPos,
                        digitPal + digit, 0);
                }
                // Ones — always drawn
                digit = this.damageValue % 10;
                digitSet.draw(g, screenBase + positions[0], screenYPos,
                    digitPal + digit, 0);

                // animStep is incremented before the checks, so a number stays put for three
                // draws, rises 6 px on each draw from the fourth, and is cleared at the end of the
                // ninth.
                this.animStep++;
                if (this.animStep > 3) {
                    this.textY -= 6144;  // float upward
                    if (this.animStep > 8) {
                        this.damageValue = 0;
                    }
                }
            }
        }
    }

    /**
     * Starts a number overlay 80 pixels above the current position: colorType 2 picks palette 30,
     * 1 picks 20 and anything else 10. A value of 0 shows nothing, because draw only renders a
     * non-zero damageValue.
     */
    public final void showNumber(int value, int colorType) {
        this.floatingText = null;
        this.damageValue = value;

        if (colorType == 2) {
            this.textColor = 30;
        } else {
            if (colorType == 1) {
                this.textColor = 20;
            } else {
                this.textColor = 10;
            }
        }

        this.animStep = 0;
        this.textX = this.posX;
        this.textY = this.posY - 0x14000;  // start above sprite
    }

    public final void showText(String text, int colorType) {
        // Null, empty or whitespace-only text is ignored and leaves any current overlay running.
        if (text != null && !text.trim().equals("")) {
            this.floatingText = text;
            this.damageValue = 0;
            this.animStep = 0;
            if (colorType == 1) {
                // colorType 1 anchors the text at 160 px (0x28000) right of the scroll position at
                // call time, instead of above the sprite; draw still subtracts the current scroll
                // each frame.
                this.textX = Game.getInstance().getCanvas().getScrollX() + 0x28000;
            } else {
                this.textX = this.posX;
            }
            this.textY = this.posY - 0x14000;
        }
    }

    /**
     * Like showText, but always anchored above the sprite and with an explicit style; a style of 0
     * falls back to the default inside draw.
     */
    public final void showTextColored(String text, int colorType, long styleValue) {
        if (text != null && !text.trim().equals("")) {
            this.floatingText = text;
            this.damageValue = 0;
            this.animStep = 0;
            this.textX = this.posX;
            this.textY = this.posY - 0x14000;
            this.textStyle = styleValue;
        }
    }

    /**
     * Skipped in states 0 and 1; otherwise the end-of-animation event fires first, then the
     * subclass onUpdate, then the cursor advances, so onUpdate sees the cursor from before this
     * tick's advance.
     */
    public void tick() {
        if (this.state == 0 || this.state == 1) {
            return;
        }
        // Fire end-of-animation event for anim-driven sprites
        if (this.triggered && this.animation.isFrameDone(this.frame, this.cursor)) {
            Stage stage = Game.getInstance().getStage();
            // Event 11 carries the frame index boxed as a Long; triggered is cleared after one
            // firing except while Stage.currentLevel is level0_0.luac, where it fires on every
            // tick the animation reports done.
            stage.dispatchEvent(11, this, new Long(this.frame));
            if (!Stage.currentLevel.equals("level0_0.luac")) {
                this.triggered = false;
            }
        }
        this.onUpdate();
        this.cursor = this.animation.nextFrame(this.frame, this.cursor);
    }

    // Place at world position, refill stats and set state 0
    public final void spawnAt(int x, int y) {
        // Leaves flags, velocity and mode untouched and assigns state directly instead of calling
        // setState, so no subclass state handling runs.
        this.posX = x;
        this.posY = y;
        this.health = this.maxHealth;
        this.energy = this.maxEnergy;
        this.state = 0;
    }

    // Move to origin, refill stats and set state 0
    public final void reset() {
        // Same as spawnAt at the origin, again bypassing setState.
        this.posX = 0;
        this.posY = 0;
        this.health = this.maxHealth;
        this.energy = this.maxEnergy;
        this.state = 0;
    }

    // Check if entity has reached its movement target
    public final boolean hasArrived() {
        // Answers only for mode 4 moves. Besides answering, it can shorten velX or velY so the
        // next step ends exactly on the target; moveStep calls it after each move while the stage
        // is in mode 2.
        if (this.mode != 4) {
            return false;
        }
        if (Math.abs(this.velX) > Math.abs(this.velY)) {
            // Horizontal movement dominant
            if (this.grounded && this.clampStep(this.velX, this.velY) == 0) {
                // A grounded sprite whose horizontal step is clamped to nothing, by a wall or a
                // locked camera, counts as arrived.
                return true;
            }
            if (this.velX > 0) {
                if (this.posX >= this.targetX) {
                    return true;
                }
                // Example: posX 100000, targetX 105000 and velX 10240; the 5000 gap is under one
                // step, so velX becomes 5000 and the move ends exactly on the target.
                if (this.targetX - this.posX >= this.velX) {
                    return false;
                }
                // Clamp velocity to reach target in one step
                this.velX = this.targetX - this.posX;
                // Grounded sprites keep their vertical velocity; airborne ones fall through to the
                // shared tail, which also sets velY to the remaining vertical gap.
                if (this.grounded) {
                    return false;
                }
            } else {
                if (this.posX <= this.targetX) {
                    return true;
                }
                if (this.posX - this.targetX >= -this.velX) {
                    return false;
                }
                this.velX = this.targetX - this.posX;
                if (this.grounded) {
                    return false;
                }
            }
        } else {
            // Vertical movement dominant
            if (this.grounded && this.velY == 0) {
                // Grounded with no vertical velocity leaves vertical-dominant travel nothing to
                // do.
                return true;
            }
            if (this.velY > 0) {
                if (this.posY >= this.targetY) {
                    return true;
                }
                // Last vertical step: velY shrinks to the remaining gap, and an airborne sprite
                // also takes the remaining horizontal gap so both axes arrive together.
                if (this.targetY - this.posY < this.velY) {
                    if (!this.grounded) {
                        this.velX = this.targetX - this.posX;
                    }
                    this.velY = this.targetY - this.posY;
                }
                return false;
            } else {
                if (this.posY <= this.targetY) {
                    return true;
                }
                if (this.posY - this.targetY >= -this.velY) {
                    return false;
                }
                if (!this.grounded) {
                    this.velX = this.targetX - this.posX;
                }
            }
        }
        // Shared tail for the clamped cases, where vertical velocity becomes the exact remaining
        // vertical gap.
        this.velY = this.targetY - this.posY;
        return false;
    }

    // Set movement target, compute velocity and direction flags
    public final void setTarget(int tx, int ty) {
        this.targetX = tx;
        this.targetY = ty;

        // A zero-distance target still enters mode 4 and state 4, with a velX of only one unit,
        // less than a pixel, pointing the way the sprite currently faces.
        if (tx == this.posX && ty == this.posY) {
            // Already at target — face current direction
            this.velX = (this.flags & 4) != 0 ? -1 : 1;
            this.mode = 4;
            this.setState(4);
            return;
        }

        // Calculate velocity proportional to distance ratio
        if (Math.abs(tx - this.posX) > Math.abs(ty - this.posY)) {
            // Horizontal dominant
            this.velX = tx < this.posX ? -this.speedX : this.speedX;
            // The dominant axis moves at full speed and the other is scaled by the distance ratio:
            // a target 20480 right and 10240 down gives velX 10240 and velY 10240 * 10240 / 20480
            // = 5120; the long cast keeps the product from overflowing an int.
            this.velY = (int)(((long)this.speedX * (ty - this.posY))
                / Math.abs(tx - this.posX));
        } else {
            // Vertical dominant
            this.velY = ty < this.posY ? -this.speedY : this.speedY;
            // Same scaling with speedY as the full vertical speed, so dx is multiplied by 32768
            // before dividing.
            this.velX = (int)(((long)this.speedY * (tx - this.posX))
                / Math.abs(ty - this.posY));
        }

        // Set facing direction
        this.flags = (byte)(this.velX < 0 ? 4 : 8);
        this.flags |= (this.velY <= 0 ? 0x10 : 0x20);

        this.mode = 4;
        this.setState(4);
    }

    // Switch movement based on dir: 4=left 8=right 16=up 0x14=diag-left
    // 0x18=diag-right 0x20=drop through
    public final void applyMoveCode(int dir) {
        switch (dir) {
            case 4:  // left
                // Horizontal codes keep the vertical facing bits and leave velY unchanged.
                this.flags = (byte)(this.flags & 0xF0 | 4);
                this.velX = -this.speedX;
                return;
            case 8:  // right
                this.flags = (byte)(this.flags & 0xF0 | 8);
                this.velX = this.speedX;
                return;
            case 16:  // jump
                // An upward jump keeps horizontal facing, zeroes velX, sets velY to -speedY (32 px
                // up per step) and counts the jump.
                this.flags = (byte)(this.flags & 0x0F | 16);
                this.jumpCount++;
                this.velX = 0;
                this.velY = -this.speedY;
                return;
            case 20:  // diagonal left
                // Diagonal codes replace the whole flags byte: 0x14 is up plus left and 0x18 is up
                // plus right.
                this.flags = 0x14;
                this.velX = -this.speedX;
                this.velY = -this.speedY;
                this.jumpCount++;
                return;
            case 24:  // diagonal right
                this.flags = 0x18;
                this.jumpCount++;
                this.velX = this.speedX;
                this.velY = -this.speedY;
                return;
            case 32:  // drop down one tile if standing only on type 1 tiles
                // Drops only when every tile under the box bottom is type 1; the sprite moves down
                // one tile height in fixed point and starts falling, so landing checks begin below
                // the tile it stood on. Codes not listed are ignored.
                if (this.allTilesMatch(1)) {
                    TileMap map = Game.getInstance().getStage().getMap();
                    this.posY += map.getTileHeight() << 10;
                    this.startFall();
                }
                break;
        }
    }

    // Apply knockback: dir=1 rightward at speed, dir=2 leftward at speed
    public final void applyKnockback(int dir, int speed, int mode) {
        // Any other dir keeps the current velocity; moveStep runs at once, so the push is applied
        // within this call.
        if (dir == 2) {
            this.velX = -speed;
            this.velY = 0;
        } else if (dir == 1) {
            this.velX = speed;
            this.velY = 0;
        }
        this.moveStep();
    }

    public final void setVelocity(int vx, int vy) {
        this.velX = vx;
        this.velY = vy;
        // A zero component leaves that axis's facing bits as they were.
        if (vx < 0) {
            this.flags = (byte)(this.flags & 0xF0 | 4);  // face left
        } else if (vx > 0) {
            this.flags = (byte)(this.flags & 0xF0 | 8);  // face right
        }
        if (vy < 0) {
            this.flags = (byte)(this.flags & 0x0F | 16);  // face up
        } else if (vy > 0) {
            this.flags = (byte)(this.flags & 0x0F | 32);  // face down
        }
    }

    // Set horizontal velocity only (vy locked to zero)
    public final void setVelocityX(int v, int dir) {
        // Clears vertical velocity; unlike setVelocity, the facing bits are left as they were.
        this.velX = v;
        this.velY = 0;
    }

    /**
     * State 14 makes moveStep use the tile-colliding paths even when grounded is false.
     */
    public final void launch(int vx, int vy, int newMode) {
        this.velX = vx;
        this.velY = vy;
        this.mode = (byte)newMode;
        this.setState(14);
    }

    // Start falling: small downward velocity, state 5 unless in state 9
    public void startFall() {
        // 1024 is one pixel per step downward, enough to send moveStep into its airborne path,
        // where gravity then adds 10 px per step; state 9, which startAttack sets, is kept.
        this.velY = 1024;
        if (this.state != 9) {
            this.setState(5);
            return;
        }
    }

    // Place at given world position in state 1 and react to the current movement mode
    public final void activate(int x, int y) {
        // State 1 is assigned directly, which hides the sprite from tick and draw until handleMode
        // moves it to state 14, 16 or 2 depending on mode.
        this.state = 1;
        this.placeAt(x, y, this.flags);
        this.handleMode();
    }

    // Stop all movement, reset jump counter, go to state 3
    public void stop() {
        // Mode 0 also ends any setTarget move, so hasArrived answers false afterwards.
        this.velX = 0;
        this.velY = 0;
        this.jumpCount = 0;
        this.mode = 0;
        this.setState(3);
    }

    // Called on landing: react according to the current movement mode
    private void handleMode() {
        // Mode 1 bounces 16 px per step upward and keeps velX, and mode 4 hops straight up at 32
        // px per step; both switch to mode 2, so the next landing goes to state 16. Mode 5 plays
        // an effect and, like all other modes, ends in state 2.
        switch (this.mode) {
            case 1:
                this.launch(this.velX, -16384, 2);
                return;
            case 2:
                this.setState(16);
                return;
            case 4:
                this.launch(0, -32768, 2);
                return;
            case 5:
                Effect.playFor(this);
                break;
            default:
                break;
        }
        this.setState(2);
    }

    /**
     * performAttack passes the attacker, hit type, final damage, and attackType 1 for a normal hit
     * or 2 for a multiplied one.
     */
    public abstract void interact(Sprite other, int hitType, int damage, int attackType);

    public void startAttack() {
        this.setState(9);
    }

    // Check whether this sprite's hit box currently hits other
    public final boolean canAttack(Sprite other) {
        // Nothing can hit itself or a target with no health left, and a sprite with no health can
        // only attack if its kind is 6.
        if (this == other || other.health <= 0 || (this.health <= 0 && this.kind != 6)) {
            return false;
        }

        // Only kind 1 sprites or characters can be hit
        if (other.kind != 1 && !(other instanceof Player)) {
            return false;
        }

        // Debounce: 15 ticks for characters, 2 for others
        int now = Game.getTime();
        // Debounce uses the lastTouch that performAttack stamps: a Player can be hit again after
        // 15 units of Game.getTime, and anything else after 2.
        int interval = (other instanceof Player) ? 15 : 2;
        if (now - other.lastTouch < interval) {
            return false;
        }

        // Skip if other is in a non-attackable state
        if (other.state == 12) return false;
        if (other.state == 0) return false;
        if (other.state == 1) return false;
        if (other.state == 18) return false;
        if (other.state == 17) return false;

        if (other.hidden) {
            return false;
        }

        // Collision test: other's bounds vs our hit-box
        int[] otherBounds = other.getBounds();
        // Our hit box comes from the animation's hit-box data and is mirrored by facing in the
        // same way as the bounds.
        int[] myHitbox = this.toWorldBounds(
            this.animation.getHitBox(this.frame, this.cursor));

        if (MathUtil.overlaps(otherBounds, myHitbox)) {
            return true;
        }

        // Test if other overlaps with any of our extra animation parts
        if (this.parts != null) {
            // One overlapping part is enough; parts use the same frame and cursor as the main
            // animation, and the target's bounds are fetched again for each part.
            for (int i = 0; i < this.parts.length; i++) {
                if (MathUtil.overlaps(other.getBounds(),
                    this.toWorldBounds(this.parts[i].getHitBox(this.frame, this.cursor)))) {
                    return true;
                }
            }
        }

        return false;
    }

    // Damage calculation + interact call. Five-fold damage: fatalChance, double damage: critChance
    public final void performAttack(Sprite target, Unit skill, int hitType) {
        // The target's lastTouch is stamped before anything else, so canAttack's debounce starts
        // whatever interact does with the hit.
        target.lastTouch = Game.getTime();

        // Physical and magical parts are each attack minus defence plus the skill bonus, floored
        // at 0 separately; attack 30, defence 12 and a skill bonus of 5 give phys 23.
        int phys = this.attack - target.defense
            + (skill != null ? skill.getPhysicalDamage() : 0);
        if (phys < 0) phys = 0;

        int mag = this.magicAttack - target.magicDefense
            + (skill != null ? skill.getMagicDamage() : 0);
        if (mag < 0) mag = 0;

        int attackType = 1;  // regular attack

        // Fatal is rolled first and crit only if fatal fails, so with rolls spanning 0 to 999 as
        // the per-mille fields imply, fatalChance 50 and critChance 100 give 5% five-fold hits and
        // 9.5% double hits.
        int roll = MathUtil.random(1000);
        if (roll < this.fatalChance) {
            phys *= 5;
            mag *= 5;
            attackType = 2;
        } else {
            roll = MathUtil.random(1000);
            if (roll < this.critChance) {
                phys <<= 1;           // double damage
                mag <<= 1;
                attackType = 2;
            }
        }

        int total = phys + mag;
        // A small random amount from MathUtil.random(5) is added after the multipliers, so even a
        // computed total of 0 may deal some damage.
        int variance = MathUtil.random(5);
        target.interact(this, hitType, total + variance, attackType);
    }

    // Enable the trigger-on-animation-end flag; the argument is ignored
    public final void trigger(boolean t) {
        this.triggered = true;
    }

    /**
     * Gives the first Unit of the given type, or null when nothing is attached; attach keeps types
     * unique, so at most one can match.
     */
    public final Unit findAttachment(int type) {
        if (this.attachments == null) return null;
        for (int i = 0; i < this.attachments.size(); i++) {
            Unit u = (Unit)this.attachments.elementAt(i);
            if (u.getType() == type) return u;
        }
        return null;
    }

    public final void attach(Unit unit) {
        if (this.attachments == null) {
            this.attachments = new Vector(2, 2);
        }
        for (int i = 0; i < this.attachments.size(); i++) {
            Unit u = (Unit)this.attachments.elementAt(i);
            // A second unit of an already present type is dropped without error and is not given
            // this sprite as its owner.
            if (u.getType() == unit.getType()) return;  // duplicate
        }
        unit.setOwner(this);
        this.attachments.addElement(unit);
    }

    public final short getSkillPoints() {
        return this.skillPoints;
    }

    public final void setSkillPoints(short e) {
        this.skillPoints = e;
    }

    /**
     * Returns the live Vector, or null before the first attach.
     */
    public final Vector getAttachments() {
        return this.attachments;
    }

    public final void setLevel(byte p) {
        this.level = p;
    }

    public abstract void onUpdate();

    public abstract void setState(int stateId);

    public abstract void applyProps(DataNode a, DataNode b);

    public final boolean isGrounded() {
        return this.grounded;
    }

    // Core movement integration: walking with slopes, airborne tile collision and gravity
    public final void moveStep() {
        // With both velocities zero nothing happens, not even the arrival check or camera update
        // below.
        if (this.velX == 0 && this.velY == 0) return;

        // The labeled block lets each collision case break straight to the post-movement updates,
        // skipping the gravity step.
        move: {
            if (!this.grounded && this.state != 14) {
                // Free movement — raw velocity without tile checks
                this.posX += this.velX;
                this.posY += this.velY;
            } else if (this.velY == 0) {
                // Walking: step horizontally and follow slope tiles
                int step = this.clampStep(this.velX, 0);
                if (step != 0) {
                    // clampStep already dropped the sub-pixel part of velX, so walking always
                    // moves whole pixels and dx is that step in pixels.
                    int dx = step >> 10;
                    int[] bb = this.getBounds();
                    TileMap map = Game.getInstance().getStage().getMap();
                    int oldPosY = this.posY >> 10;

                    // Pick the foot corner that touches the slope
                    int[] foot;
                    // Foot selection: moving right uses the leading right corner unless the tile
                    // ahead is empty or a type 2 tile with its 192 bits set, in which case the
                    // trailing left corner is used; moving left mirrors this with the 192 bits
                    // clear.
                    if (this.velX > 0) {
                        int t = map.tileAt(bb[3] / map.getTileHeight(), (bb[2] + dx) / map.getTileWidth());
                        if ((t & 63) == 2 && (t & 192) != 0 || (t & 63) == 0) {
                            foot = new int[]{bb[0] + dx, bb[3]};
                        } else {
                            foot = new int[]{bb[2] + dx, bb[3]};
                        }
                    } else {
                        int t = map.tileAt(bb[3] / map.getTileHeight(), (bb[0] + dx) / map.getTileWidth());
                        if ((t & 63) == 2 && (t & 192) == 0 || (t & 63) == 0) {
                            foot = new int[]{bb[2] + dx, bb[3]};
                        } else {
                            foot = new int[]{bb[0] + dx, bb[3]};
                        }
                    }
                    int row = foot[1] / map.getTileHeight();
                    int col = foot[0] / map.getTileWidth();
                    this.posX += dx << 10;

                    // Type 2 tiles are looked for in the row above the foot, then the foot's row,
                    // then the row below, so one step can climb or descend one tile. The new y
                    // keeps the foot's offset from posY: with 16 px tiles, the foot at x offset 4,
                    // and a tile in row 9 whose 192 bits are set, the foot lands at 160 - (16 - 4)
                    // = 148.
                    int above = map.tileAt(row - 1, col);
                    if ((above & 63) == 2) {
                        if ((above & 192) != 0) {
                            this.posY = oldPosY - foot[1] + (row * map.getTileHeight()
                                - (map.getTileWidth() - foot[0] % map.getTileWidth()));
                        } else {
                            this.posY = oldPosY - foot[1] + (row * map.getTileHeight()
                                - 1 - foot[0] % map.getTileWidth());
                        }
                        // The formula works in pixels, and the result is converted back to fixed
                        // point only at this point.
                        this.posY <<= 10;
                    } else {
                        int here = map.tileAt(row, col);
                        if ((here & 63) == 2) {
                            if ((here & 192) != 0) {
                                this.posY = oldPosY - foot[1] + ((row + 1) * map.getTileHeight()
                                    - (map.getTileWidth() - foot[0] % map.getTileWidth()));
                            } else {
                                this.posY = oldPosY - foot[1] + ((row + 1) * map.getTileHeight()
                                    - 1 - foot[0] % map.getTileWidth());
                            }
                            this.posY <<= 10;
                        } else if ((here & 63) == 0) {
                            int below = map.tileAt(row + 1, col);
                            if ((below & 63) == 2) {
                                if ((below & 192) != 0) {
                                    this.posY = oldPosY - foot[1] + ((row + 2) * map.getTileHeight()
                                        - (map.getTileWidth() - foot[0] % map.getTileWidth()));
                                } else {
                                    this.posY = oldPosY - foot[1] + ((row + 2) * map.getTileHeight()
                                        - 1 - foot[0] % map.getTileWidth());
                                }
                                this.posY <<= 10;
                            } else {
                                // An empty foot tile with no type 2 tile below places posY on the
                                // boundary under the foot's row; a foot tile of any other type
                                // leaves y unchanged.
                                this.posY = (row + 1) * map.getTileHeight() << 10;
                            }
                        }
                    }
                }
                // Nothing underfoot — start falling
                if (this.allTilesMatch(0)) {
                    // Falling starts only when every column under the box bottom is type 0, so a
                    // single non-empty tile keeps the sprite standing.
                    this.startFall();
                }
            } else {
                // Airborne: horizontal step, vertical tile collision, gravity
                int startVelY = this.velY;

                TileMap map = Game.getInstance().getStage().getMap();
                // velY is passed so the sideways blocking test uses the vertical span the box will
                // occupy after this step.
                int step = this.clampStep(this.velX, this.velY);
                this.posX += step;

                int oldPosY = this.posY >> 10;
                int dy = this.velY >> 10;

                int[] bb = this.getBounds();
                int leftCol = bb[0] / map.getTileWidth();
                int rightCol = bb[2] / map.getTileWidth();

                // A velY smaller than one pixel in size gives dy 0 and goes through the ceiling
                // branch, which then only tests the head's own row.
                if (dy > 0) {
                    // Falling downward — check for landing
                    int firstRow = bb[3] / map.getTileHeight();
                    // Rows from the current bottom to where the bottom will be after the step are
                    // scanned top-down, so the first floor in the path wins even at the 32 px
                    // terminal speed.
                    int lastRow = (bb[3] + dy) / map.getTileHeight();
                    for (int row = firstRow; row <= lastRow; row++) {
                        for (int col = leftCol; col <= rightCol; col++) {
                            int tileValue = map.tileAt(row, col);
                            int tileFlags = tileValue & 63;
                            // Tiles of type 5 and type 1 both land the sprite, and posY snaps to
                            // the top edge of that row.
                            if (tileFlags == 5 || tileFlags == 1) {
                                this.posY = row * map.getTileHeight() << 10;
                                this.handleMode();
                                break move;
                            }
                            // Slope
                            if (tileFlags == 2) {
                                // Landing on a type 2 tile uses the same diagonal formulas as
                                // walking, measured from the box's left or right edge instead of a
                                // chosen foot corner.
                                if ((tileValue & 192) != 0) {
                                    this.posY = oldPosY - bb[3]
                                        + ((row + 1) * map.getTileHeight()
                                        - (map.getTileWidth() - bb[0] % map.getTileWidth()));
                                    this.posY <<= 10;
                                } else {
                                    this.posY = oldPosY - bb[3]
                                        + ((row + 1) * map.getTileHeight() - 1 - bb[2] % map.getTileWidth());
                                    this.posY <<= 10;
                                }
                                // Landing hands over to handleMode, which picks the next state
                                // from the current mode.
                                this.handleMode();
                                break move;
                            }
                        }
                    }
                } else {
                    // Rising upward — check ceiling
                    int firstRow = bb[1] / map.getTileHeight();
                    int lastRow = (bb[1] + dy) / map.getTileHeight();
                    for (int row = firstRow; row >= lastRow; row--) {
                        for (int col = leftCol; col <= rightCol; col++) {
                            int t = map.tileAt(row, col) & 63;
                            // Only empty and type 1 tiles let the sprite rise through, so type 1
                            // tiles can be jumped through from below but are landed on from above.
                            if (t != 0 && t != 1) {
                                // overlap compares the head with the bottom edge of the blocking
                                // row; with 16 px tiles, a head at y 85 and a block in row 4 give
                                // 85 - 80 = 5, so y becomes oldPosY - 5, and any sub-pixel part is
                                // dropped.
                                int overlap = bb[1] - (row + 1) * map.getTileHeight();
                                this.posY = (overlap > 0 ? oldPosY - overlap : oldPosY) << 10;
                                this.startFall();
                                break move;
                            }
                        }
                    }
                }

                // No collision — apply full velocity
                this.posY += this.velY;

                // Apply gravity: +10240 per tick, terminal velocity 32768
                this.velY += 10240;
                // Gravity adds 10 px per step up to 32 px; a jump at -32768 reaches -22528, -12288
                // and -2048, then 8192 on the fourth step.
                this.velY = this.velY > 32768 ? 32768 : this.velY;

                // When this step turned velY from negative to non-negative, startFall resets it to
                // 1024 and switches to state 5 unless the sprite is in state 9.
                if (startVelY < 0 && this.velY >= 0) {
                    this.startFall();
                }
            }
        }

        // --- Post-movement updates ---
        Stage stage = Game.getInstance().getStage();
        if (stage != null) {
            // In stage mode 2 each move is followed by an arrival check; on arrival the sprite
            // stops and event 7 is sent with no argument.
            if (stage.getMode() == 2) {
                if (this.hasArrived()) {
                    this.stop();
                    stage.dispatchEvent(7, this, null);
                }
            }
            // Living characters: let the stage follow their bounds
            if (this instanceof Player && this.health > 0) {
                stage.setCameraFocus(this.getBounds());
            }
        }
    }

    // Compute largest X step that doesn't pass into solid tiles (type 5) or beyond a locked camera
    protected final int clampStep(int velX, int velY) {
        // The result is whole pixels in fixed point; because >> rounds down, a velX of 1 gives no
        // step while -1 gives a step of one pixel left.
        if (velX == 0) {
            return 0;
        }
        int step = velX >> 10;
        // dy shifts the tested rows to where the box will be after the vertical move.
        int dy = velY >> 10;
        GameCanvas canvas = Game.getInstance().getCanvas();
        TileMap map = Game.getInstance().getStage().getMap();
        int camX = canvas.getScrollX() >> 10;
        int[] bounds = this.getBounds();
        if (bounds != null) {
            if (step > 0) {
                // Moving right — check right edge
                if (blockedAt(bounds[2] + step, bounds[1] + dy, bounds[3] + dy - 1)) {
                    int tileW = map.getTileWidth();
                    // Blocked on the right, the step stops one pixel before the solid tile: with
                    // 16 px tiles, right edge 30 and step 10, 40 / 16 * 16 = 32, so the step
                    // becomes 32 - 30 - 1 = 1.
                    step = (bounds[2] + step) / tileW * tileW - bounds[2] - 1;
                }
                // A locked camera also keeps the right edge within the 320 pixels that start at
                // camX.
                if (canvas.isCameraLocked() && bounds[2] + step >= camX + 320) {
                    step = camX + 320 - bounds[2];
                }
            } else {
                // Moving left — check left edge
                if (blockedAt(bounds[0] + step, bounds[1] + dy, bounds[3] + dy - 1)) {
                    // Negative x counts as blocked, so moving past the map's left edge stops at x
                    // 0.
                    if (bounds[0] + step <= 0) {
                        step = -bounds[0];
                    } else {
                        int tileW = map.getTileWidth();
                        // With 16 px tiles, left edge 35 and step -10, 25 / 16 = 1, so the step
                        // becomes 2 * 16 - 35 = -3, stopping at x 32 flush with the solid tile's
                        // right side.
                        step = ((bounds[0] + step) / tileW + 1) * tileW - bounds[0];
                    }
                }
                if (canvas.isCameraLocked() && bounds[0] + step <= camX) {
                    step = camX - bounds[0];
                }
            }
        }
        return step << 10;
    }

    // Check if any tile in column x between pixel rows y and yend is solid
    private static boolean blockedAt(int x, int y, int yend) {
        // Any column left of x 0 counts as solid.
        if (x < 0) {
            return true;
        }
        TileMap map = Game.getInstance().getStage().getMap();
        int col = x / map.getTileWidth();
        int row = y / map.getTileHeight();
        // The scan ends at pixel yend - 1, and clampStep already passes bottom + dy - 1, so a box
        // whose bottom sits in the top pixel or two of a solid row does not treat that row as a
        // wall.
        int rowEnd = (yend - 1) / map.getTileHeight();

        for (int r = row; r <= rowEnd; r++) {
            int t = map.tileAt(r, col) & 63;
            // Only type 5 blocks sideways movement; type 1 and type 2 tiles can be crossed
            // horizontally.
            if (t == 5) return true;  // solid only
        }
        return false;
    }

    // Check if all bottom tiles match given type
    protected final boolean allTilesMatch(int type) {
        // Scans the tile row holding the box bottom across every column the box spans; it answers
        // true when bounds are null.
        int[] bounds = this.getBounds();
        if (bounds != null) {
            TileMap map = Game.getInstance().getStage().getMap();
            int tileW = map.getTileWidth();
            int colStart = bounds[0] / tileW;
            int colEnd = bounds[2] / tileW;
            int bottomRow = bounds[3] / map.getTileHeight();

            for (int col = colStart; col <= colEnd; col++) {
                int t = map.tileAt(bottomRow, col) & 63;
                if (t != type) {
                    return false;
                }
            }
        }
        return true;
    }

    // Check if any bottom tile is of type 2
    protected final boolean touchesSlope(int tileType) {
        // Returns true as soon as one column under the box bottom holds type 2, and false when
        // bounds are null.
        int[] bounds = this.getBounds();
        if (bounds != null) {
            TileMap map = Game.getInstance().getStage().getMap();
            int tileW = map.getTileWidth();
            int leftCol = bounds[0] / tileW;
            int rightCol = bounds[2] / tileW;
            int row = bounds[3] / map.getTileHeight();

            for (int col = leftCol; col <= rightCol; col++) {
                int t = map.tileAt(row, col) & 63;
                if (t == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    // Peek ahead one step: return true if every bottom tile is of type 0
    protected final boolean canStepDown(int tileType) {
        // Moves by one full velocity step with no clamping or collision, tests that the ground
        // there is all type 0, then restores the position exactly.
        this.posX += this.velX;
        this.posY += this.velY;
        boolean result = this.allTilesMatch(0);
        this.posX -= this.velX;
        this.posY -= this.velY;
        return result;
    }
}
