/*
 * Monster is the Sprite used for many roles, chosen by kind and then by layer: kind 1 fights and
 * drops loot, kind 2 covers a thrown arc object and its blast, kind 3 runs dialog-driven
 * interactions, kind 4 plays one-shot visuals, kind 5 damages other sprites on the player's
 * behalf, and kind 6 only deals contact damage. The constructor sets frame indices and per-variant
 * setup, and applyProps then fills stats from DataNode tables scaled by level. onUpdate advances a
 * per-state step machine on each call, and setState changes the state and frame and reports the
 * change to the stage. interact applies incoming hits. The state, order, timer and phase fields
 * are shared by all of these methods, and homeX/homeY anchor return and patrol moves.
 */
package unnamed;

import java.util.Vector;

/**
 * Behaviour depends on the pair (kind, layer) fixed in the constructor, so the same class serves
 * as enemy, projectile, NPC, effect or skill area; most methods switch on these two bytes before
 * doing anything.
 */
public final class Monster extends Sprite {

    /**
     * Serves two roles: loot candidates that dropLoot picks from at random, and, for kind 3 layer
     * 0, the list that getItems turns into Item objects. It stays null when no non-empty "data"
     * table is given.
     */
    private short[] itemIds;          // item ids from "data"
    private DataNode startDialog;  // start_dlg
    private DataNode endDialog;    // end_dlg
    /**
     * Read by the layer 3 branch of updateNpc at indices 0 to 4, so the table must hold at least
     * five entries for a warp to work.
     */
    private short[] warpData;         // warp target: x, y, scene id (high, low), placement byte
    /**
     * Passed as the skill argument when a kind 5 sprite makes the player attack another sprite.
     */
    private Unit skill;
    /**
     * Sub-step counter reused for different things: dialog progress in updateNpc, and multi-leg
     * move sequences in onUpdate for kind 1 layers 3 and 4.
     */
    private byte phase;
    /**
     * Compared against MathUtil.random(100) in dropLoot, so 0 disables drops and 100 or more makes
     * every check succeed.
     */
    private byte dropProb = 0;        // drop_prob, in percent
    /**
     * Null until applyProps reads a "visual" table; getVisualBounds copies it, so the layers that
     * call getVisualBounds need this table configured.
     */
    private int[] visualData;         // visual[0..3]
    /**
     * Kept in the same shifted scale as positions: a configured range of 50 becomes 51200 and is
     * compared directly with differences of posX values.
     */
    private int attackRange;          // attackrange (<<10)
    /**
     * Base cooldown after an action: onUpdate sets timer to attackDelay * health / maxHealth, so a
     * wounded monster waits less; with 30 and health 40 of 100 the timer becomes 12.
     */
    private byte attackDelay = 30;    // freq
    private int homeX;                // home position X
    private int homeY;                // home position Y
    /**
     * Frame shown in state 3; kind 5 layer 0 replaces it with a random value each time it enters
     * state 3.
     */
    private byte idleFrame;
    /**
     * Written by other Monster instances just before activate (a blast gets 1, a hit flash gets
     * the hit type, a spark gets a random value) so that state 2 starts on that frame.
     */
    protected byte startFrame;
    /**
     * The thrower in layer 6 sets this to 0 on its projectile before putting it into state 4.
     */
    private byte moveFrame;
    /**
     * Indexed 0 to 4: interact uses 0 to 2 for flinch frames, and setState uses 2, 3 and 4 for
     * airborne and mode-dependent frames.
     */
    private byte[] hitFrames;
    /**
     * Indexed by order when entering state 9, so order must lie in 0..4 whenever an attack starts.
     */
    private byte[] attackFrames;
    private byte vanishFrame;
    private byte downFrame;
    private byte jumpFrame;
    /**
     * -1 means no patrol limit, 0 means stay near home, and a positive value bounds how far from
     * homeX the patrol may wander before turning back.
     */
    private int walkRange;            // walkrange (<<10), -1 when unlimited

    /**
     * Defaults are set first and the switch then adjusts a few variants. Kind 1 layers 0, 4 and 5
     * are made not grounded, and other kind 1 layers return before that line. Kind 5 gets a fixed
     * horizontal speed.
     */
    public Monster(int kind, int layer) {
        // Stays -1, meaning unlimited, unless applyProps finds a "walkrange" value.
        this.walkRange = -1;
        this.idleFrame = 1;
        this.moveFrame = 2;
        this.vanishFrame = 3;
        this.downFrame = 14;
        this.jumpFrame = 15;
        this.attackDelay = 30;
        this.hitFrames = new byte[]{4, 5, 6, 7, 8};
        this.attackFrames = new byte[]{9, 10, 11, 12, 13};
        this.startFrame = 0;
        this.phase = 0;
        this.dropProb = 0;
        this.kind = (byte)kind;
        this.layer = (byte)layer;
        // Before applyProps sets real values, a maxHealth of 1 keeps the attackDelay * health /
        // maxHealth divisions in onUpdate from dividing by zero.
        this.health = 1;
        this.maxHealth = 1;
        this.startDialog = null;
        this.endDialog = null;
        // Only kinds 1 and 5 change anything here; every other kind keeps the defaults above.
        switch (kind) {
            case 1:
                switch (this.layer) {
                    // Layers 0 and 5 need no extra setup and only reach the grounded change below.
                    case 0x0:
                    case 0x5: {
                        break;
                    }
                    case 0x4: // Fiend King: left and right halves
                        this.parts = new Animation[2];
                        this.parts[0] = Animation.load("M_FiendKingLeft.xani");
                        this.parts[1] = Animation.load("M_FiendKingRight.xani");
                        break;
                    // Kind 1 layers other than 0, 4 and 5 leave the constructor here, so grounded
                    // keeps the value inherited from Sprite.
                    default:
                        return;
                }
                // Reached only by kind 1 layers 0, 4 and 5, which move freely in both axes in
                // onUpdate instead of walking on tiles.
                this.grounded = false;
                break;
            case 5: {
                this.grounded = false;
                // 20480 is 20 in the shifted position scale; kind 5 returns here, so nothing after
                // the switch runs for it.
                this.speedX = 20480;
                return;
            }
            default:
                break;
        }
    }

    // Parses nested config tables for monster stats, AI params, loot data.
    public final void applyProps(DataNode baseProp, DataNode dropItems) {
        // Kinds 1, 2 and 6 read combat stats and loot, kind 3 reads dialogs and its data list, and
        // every other kind ignores both arguments. Each stat table is a 1-based pair {base,
        // perLevel} combined as base + level * perLevel, so hp {100, 20} at level 3 gives 160. For
        // that reason level must be set before this call.
        switch (this.kind) {
            case 1:
            case 2:
            case 6: {
                if (baseProp != null) {
                    // The key is looked up exactly as spelled here, so the data must use the same
                    // spelling for experience to load.
                    Object experience = baseProp.get("exprience");
                    if (experience != null) {
                        DataNode experienceTable = (DataNode)experience;
                        // Index 1 holds the base value and index 2 the per-level increment,
                        // because the tables are 1-based.
                        int expBase = (int) Values.toLong(experienceTable.get(1)).longValue();
                        int expPerLevel = (int) Values.toLong(experienceTable.get(2)).longValue();
                        this.exp = expBase + this.level * expPerLevel;
                    }

                    Object base = baseProp.get("base");
                    if (base != null) {
                        DataNode baseTable = (DataNode)base;
                        Object hp = baseTable.get("hp");
                        if (hp != null) {
                            DataNode hpTable = (DataNode)hp;
                            int hpBase = (int) Values.toLong(hpTable.get(1)).longValue();
                            int hpPerLevel = (int) Values.toLong(hpTable.get(2)).longValue();
                            // The sum is narrowed to short, so results above 32767 wrap around
                            // under Java's cast rules.
                            this.health = (short)(hpBase + this.level * hpPerLevel);
                            // maxHealth copies the starting health, so the monster begins at full
                            // health and the cooldown ratio starts at 1.
                            this.maxHealth = this.health;
                        }
                        Object mp = baseTable.get("mp");
                        if (mp != null) {
                            DataNode mpTable = (DataNode)mp;
                            int mpBase = (int) Values.toLong(mpTable.get(1)).longValue();
                            int mpPerLevel = (int) Values.toLong(mpTable.get(2)).longValue();
                            // Energy follows the same base-plus-level rule, and maxEnergy is set
                            // from it just as for health.
                            this.energy = (short)(mpBase + this.level * mpPerLevel);
                            this.maxEnergy = this.energy;
                        }
                        
                        Object phyDmg = baseTable.get("phydmg");
                        if (phyDmg != null) {
                            DataNode phyDmgTable = (DataNode)phyDmg;
                            int phyDmgBase = (int) Values.toLong(phyDmgTable.get(1)).longValue();
                            int phyDmgPerLevel = (int) Values.toLong(phyDmgTable.get(2)).longValue();
                            this.attack = (short)(phyDmgBase + this.level * phyDmgPerLevel);
                        }
                        Object phyDef = baseTable.get("phydef");
                        if (phyDef != null) {
                            DataNode phyDefTable = (DataNode)phyDef;
                            int phyDefBase = (int) Values.toLong(phyDefTable.get(1)).longValue();
                            int phyDefPerLevel = (int) Values.toLong(phyDefTable.get(2)).longValue();
                            this.defense = (short)(phyDefBase + this.level * phyDefPerLevel);
                        }
                        Object phyCrit = baseTable.get("phycrit");
                        if (phyCrit != null) {
                            DataNode phyCritTable = (DataNode)phyCrit;
                            int phyCritBase = (int) Values.toLong(phyCritTable.get(1)).longValue();
                            int phyCritPerLevel = (int) Values.toLong(phyCritTable.get(2)).longValue();
                            this.physCrit = (short)(phyCritBase + this.level * phyCritPerLevel);
                        }
                        Object phyTen = baseTable.get("phyten");
                        if (phyTen != null) {
                            DataNode phyTenTable = (DataNode)phyTen;
                            int phyTenBase = (int) Values.toLong(phyTenTable.get(1)).longValue();
                            int phyTenPerLevel = (int) Values.toLong(phyTenTable.get(2)).longValue();
                            this.physTough = (short)(phyTenBase + this.level * phyTenPerLevel);
                        }
                        
                        Object magicDmg = baseTable.get("magicdmg");
                        if (magicDmg != null) {
                            DataNode magicDmgTable = (DataNode)magicDmg;
                            int magicDmgBase = (int) Values.toLong(magicDmgTable.get(1)).longValue();
                            int magicDmgPerLevel = (int) Values.toLong(magicDmgTable.get(2)).longValue();
                            this.magicAttack = (short)(magicDmgBase + this.level * magicDmgPerLevel);
                        }
                        Object magicDef = baseTable.get("magicdef");
                        if (magicDef != null) {
                            DataNode magicDefTable = (DataNode)magicDef;
                            int magicDefBase = (int) Values.toLong(magicDefTable.get(1)).longValue();
                            int magicDefPerLevel = (int) Values.toLong(magicDefTable.get(2)).longValue();
                            this.magicDefense = (short)(magicDefBase + this.level * magicDefPerLevel);
                        }
                        Object magicCrit = baseTable.get("magiccrit");
                        if (magicCrit != null) {
                            DataNode magicCritTable = (DataNode)magicCrit;
                            int magicCritBase = (int) Values.toLong(magicCritTable.get(1)).longValue();
                            int magicCritPerLevel = (int) Values.toLong(magicCritTable.get(2)).longValue();
                            this.magicCrit = (short)(magicCritBase + this.level * magicCritPerLevel);
                        }
                        Object magicTen = baseTable.get("magicten");
                        if (magicTen != null) {
                            DataNode magicTenTable = (DataNode)magicTen;
                            int magicTenBase = (int) Values.toLong(magicTenTable.get(1)).longValue();
                            int magicTenPerLevel = (int) Values.toLong(magicTenTable.get(2)).longValue();
                            this.magicTough = (short)(magicTenBase + this.level * magicTenPerLevel);
                        }
                        
                        // crit and fatal are single numbers read from baseProp itself rather than
                        // from the base table, yet they are only read when a base table is
                        // present.
                        Object crit = baseProp.get("crit");
                        if (crit != null) {
                            this.critChance = (short) Values.toLong(crit).longValue();
                        }
                        Object fatal = baseProp.get("fatal");
                        if (fatal != null) {
                            this.fatalChance = (short) Values.toLong(fatal).longValue();
                        }
                    }
                    // The attack table holds movement and targeting values rather than
                    // level-scaled stats, so none of these values depend on level.
                    Object attack = baseProp.get("attack");
                    if (attack != null) {
                        DataNode attackTable = (DataNode)attack;
                        Object attackrange = attackTable.get("attackrange");
                        if (attackrange != null) {
                            // Shifted by 10 into position units so that onUpdate can compare it
                            // with posX differences without converting.
                            this.attackRange = (int) Values.toLong(attackrange).longValue();
                            this.attackRange <<= 10;
                        }
                        Object walkrange = attackTable.get("walkrange");
                        if (walkrange != null) {
                            // A value of 0 survives the shift and keeps the monster near home; if
                            // the key is absent, the constructor's -1 stays in place.
                            this.walkRange = (int) Values.toLong(walkrange).longValue();
                            this.walkRange <<= 10;
                        }
                        Object freq = attackTable.get("freq");
                        if (freq != null) {
                            // Narrowed to byte, so usable values lie between -128 and 127.
                            this.attackDelay = (byte) Values.toLong(freq).longValue();
                        }
                        Object hurtmode = attackTable.get("hurtmode");
                        if (hurtmode != null) {
                            // hurtmode becomes the hit type passed to performAttack for contact
                            // damage, unless a layer-specific branch overrides it.
                            this.hitType = (byte) Values.toLong(hurtmode).longValue();
                        }
                        Object visual = attackTable.get("visual");
                        if (visual != null) {
                            DataNode visualTable = (DataNode)visual;
                            // The array is allocated once with four slots, and the loop moves
                            // 1-based table entries into slots 0 and up, so the table must hold no
                            // more than four entries.
                            if (this.visualData == null) this.visualData = new int[4];
                            for (int v = 1; v <= visualTable.size(); v++) {
                                this.visualData[v - 1] = (int) Values.toLong(visualTable.get(v)).longValue();
                            }
                        }
                    }
                    Object velocity = baseProp.get("v");
                    if (velocity != null) {
                        DataNode velocityTable = (DataNode)velocity;
                        // The v table is {horizontal, vertical}, and both are shifted into
                        // position units; the thrown arc of kind 2 layer 0 reads both.
                        this.speedX = (int) Values.toLong(velocityTable.get(1)).longValue();
                        this.speedX <<= 10;
                        this.speedY = (int) Values.toLong(velocityTable.get(2)).longValue();
                        this.speedY <<= 10;
                    }
                }
                // Loot is parsed independently of baseProp, so drops can be configured even when
                // baseProp is null.
                if (dropItems != null) {
                    Object prob = dropItems.get("drop_prob");
                    if (prob != null) {
                        this.dropProb = (byte) Values.toLong(prob).longValue();
                    }
                    // A missing or empty data table breaks out of the switch and leaves itemIds
                    // unchanged, which means null if it was never set.
                    DataNode data = (DataNode)dropItems.get("data");
                    if (data == null || data.size() == 0) break;
                    this.itemIds = new short[data.size()];
                    for (int n = 1; n <= data.size(); ++n) {
                        short itemId = (short) Values.toLong(data.get(n)).longValue();
                        this.itemIds[n - 1] = itemId;
                    }
                }
                break;
            }
            case 3: {
                // Unlike the combat kinds, this branch reads baseProp without a null check, so
                // kind 3 requires a non-null baseProp.
                Object startDlg = baseProp.get("start_dlg");
                if (startDlg != null) {
                    this.startDialog = (DataNode)startDlg;
                }
                Object endDlg = baseProp.get("end_dlg");
                if (endDlg != null) {
                    this.endDialog = (DataNode)endDlg;
                }
                DataNode data = (DataNode)baseProp.get("data");
                if (data == null || data.size() == 0) break;
                // The same data list means item ids for layer 0 and warp coordinates for layer 3;
                // other layers read the dialogs but ignore data.
                switch (this.layer) {
                    case 0: {
                        this.itemIds = new short[data.size()];
                        for (int n = 1; n <= data.size(); ++n) {
                            short itemId = (short) Values.toLong(data.get(n)).longValue();
                            this.itemIds[n - 1] = itemId;
                        }
                        break;
                    }
                    case 3: {
                        this.warpData = new short[data.size()];
                        for (int n = 1; n <= data.size(); ++n) {
                            // Entries are kept as raw shorts; updateNpc shifts them into positions
                            // and a scene id only when the warp runs.
                            this.warpData[n - 1] = (short) Values.toLong(data.get(n)).longValue();
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Requires itemIds to be non-null, meaning a kind 3 layer 0 sprite given a non-empty data
     * list. Each id is resolved through Item.loadById in list order.
     */
    public final Item[] getItems() {
        Item[] items = new Item[this.itemIds.length];
        for (int n = 0; n < this.itemIds.length; ++n) {
            items[n] = Item.loadById(this.itemIds[n]);
        }
        return items;
    }

    // Steps through an NPC's dialog sequence and the action behind it.
    public final void updateNpc(boolean doAction) {
        // Only kind 3 responds, and never in states 0 or 1. Each call advances the layer's phase
        // machine by one step. Dialogs and screens receive this object as their listener, and
        // doAction only matters where a yes/no choice was offered.
        if (this.kind != 3) return;
        // setState lets state 0 move only to state 1, so a sprite in either state is treated as
        // not ready for interaction.
        if (this.state == 1 || this.state == 0) return;
        Game game = Game.getInstance();
        Stage stage = game.getStage();
        Player player = game.getPlayer();
        switch (this.layer) {
            case 0x0: {
                // Phase 0 moves to 1 at once. With a start dialog it returns to wait; without one,
                // control falls into the phase 1 check in the same call.
                if (this.phase == 0) {
                    this.phase = 1;
                    if (this.startDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.startDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        return;
                    }
                }
                if (this.phase == 1) {
                    // Opens screen 50 with this NPC as listener; phase becomes 2, so the next call
                    // shows the end dialog or resets.
                    GameScreen screen = new GameScreen(50);
                    screen.setListener(this);
                    screen.enter();
                    Game.getInstance().showScreen(screen);
                    this.phase = 2;
                    return;
                }
                // Phase 2 shows the end dialog and waits in phase 3, or goes straight back to 0
                // when there is none.
                if (this.phase == 2) {
                    if (this.endDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.endDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        this.phase = 3;
                        return;
                    }
                    this.phase = 0;
                    return;
                } else if (this.phase != 3) return;
                this.phase = 0;
                break;
            }
            // Same sequence as layer 0 but with screen 51.
            case 0x1: {
                if (this.phase == 0) {
                    this.phase = 1;
                    if (this.startDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.startDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        return;
                    }
                }
                if (this.phase == 1) {
                    GameScreen screen = new GameScreen(51);
                    screen.setListener(this);
                    screen.enter();
                    Game.getInstance().showScreen(screen);
                    this.phase = 2;
                    return;
                }
                if (this.phase == 2) {
                    if (this.endDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.endDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        this.phase = 3;
                        return;
                    }
                    this.phase = 0;
                    return;
                } else if (this.phase != 3) return;
                this.phase = 0;
                break;
            }
            case 0x2: { // Charges gold to refill the player's stats
                if (this.phase == 0) {
                    this.phase = 1;
                    if (this.startDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.startDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        return;
                    }
                }
                if (this.phase == 1) {
                    // The price is the missing health plus the missing energy at one gold per
                    // point: max health 100 with health 70 and max energy 50 with energy 40 gives
                    // 30 + 10 = 40.
                    int total = player.getMaxHealth() - player.getHealth() + player.getMaxEnergy() - player.getEnergy();
                    // When nothing is missing, the end dialog is shown and phase becomes 3.
                    // Without an end dialog, phase stays 1, so the next call recomputes the total.
                    if (total <= 0) {
                        if (this.endDialog != null) {
                            ScrollDialog dialog = new ScrollDialog(this.endDialog);
                            dialog.setListener(this);
                            stage.add(dialog);
                            this.phase = 3;
                        }
                    } else {
                        // The prompt text joins texts 190 and 191 around the price and offers
                        // texts 2 and 3 as choices; phase 2 then waits for the answer passed in
                        // doAction.
                        DialogBox dialog = new DialogBox(20, 80, Game.getText(190) + total + Game.getText(191), Game.getText(2), Game.getText(3), 5034997);
                        dialog.setListener(this);
                        stage.add(dialog);
                        this.phase = 2;
                    }
                    return;
                }
                if (this.phase == 2) {
                    if (doAction) {
                        // The total is recomputed at the moment of payment instead of reusing the
                        // quoted value, so a change in health or energy between the calls changes
                        // the charge.
                        int total = player.getMaxHealth() - player.getHealth() + player.getMaxEnergy() - player.getEnergy();
                        if (player.getGold() < total) {
                            // With too little gold a notice is shown through showScreen with no
                            // listener, and the flow still continues to the end dialog below.
                            DialogBox dialog = new DialogBox(20, 80, Game.getText(192), null, Game.getText(4), 5034997);
                            game.showScreen(dialog);
                        } else {
                            // The full total is deducted and both stats are set to their maxima in
                            // one step; no partial refill happens.
                            player.setGold(player.getGold() - total);
                            player.setEnergy(player.getMaxEnergy());
                            player.setHealth(player.getMaxHealth());
                        }
                    }
                    if (this.endDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.endDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        this.phase = 3;
                        return;
                    }
                    this.phase = 0;
                    return;
                } else {
                    if (this.phase != 3) return;
                    this.phase = 0;
                }
                break;
            }
            case 0x3: { // Portal
                if (this.phase == 0) {
                    this.phase = 1;
                    if (this.startDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.startDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        return;
                    }
                }
                if (this.phase == 1) {
                    // Phase 1 asks a yes/no question (text 187) before any warp; the answer
                    // arrives as doAction on the next call.
                    DialogBox dialog = new DialogBox(20, 80, Game.getText(187), Game.getText(2), Game.getText(3), 5034997);
                    dialog.setListener(this);
                    stage.add(dialog);
                    this.phase = 2;
                    return;
                }
                if (this.phase == 2) {
                    // Phase resets before the warp, so a declined or failed warp leaves the NPC
                    // ready for a new interaction.
                    this.phase = 0;
                    if (doAction && this.warpData != null) {
                        // Entries 0 and 1 are shifted into positions, and entry 4 is the placement
                        // byte. The player is placed before the scene change.
                        player.placeAt(this.warpData[0] << 10, this.warpData[1] << 10, (byte) this.warpData[4]);
                        // The scene id joins entries 2 and 3 as high and low 16 bits: 1 and 4 give
                        // 65540.
                        game.changeScene(this.warpData[2] << 16 | this.warpData[3]);
                    }
                    break;
                }
                break;
            }
            // Layer 4 only shows dialogs: start dialog, then end dialog in phase 2, then a reset
            // to 0.
            case 0x4: {
                if (this.phase == 0) {
                    this.phase = 1;
                    if (this.startDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.startDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        return;
                    }
                }
                if (this.phase == 1) {
                    if (this.endDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.endDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        this.phase = 2;
                        return;
                    }
                    this.phase = 0;
                    return;
                } else if (this.phase != 2) return;
                this.phase = 0;
                break;
            }
            case 0x5: {
                if (this.phase == 0) {
                    this.phase = 1;
                    if (this.startDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.startDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        return;
                    }
                }
                // Layer 5 opens screen 53 with no listener and resets phase to 0 straight away, so
                // no later phase waits on that screen.
                if (this.phase != 1) return;
                GameScreen screen = new GameScreen(53);
                game.showScreen(screen);
                screen.enter();
                this.phase = 0;
                break;
            }
        }
    }

    private void dropLoot() {
        // Nothing drops unless a probability and at least one item id are configured.
        if (this.dropProb == 0 || this.itemIds == null || this.itemIds.length == 0) return;
        TileMap map = Game.getInstance().getStage().getMap();
        // The tile one unit above the monster's position is read; if its low six bits are
        // non-zero, the drop is skipped.
        if ((map.tileAt(((this.posY >> 10) - 1) / map.getTileWidth(), (this.posX >> 10) / map.getTileHeight()) & 63) != 0) {
            return;
        }
        // With dropProb 25, a drop happens only when MathUtil.random(100) returns a value below
        // 25; one id is then picked with MathUtil.random over the list length.
        if (MathUtil.random(100) < this.dropProb) {
            int pick = MathUtil.random(this.itemIds.length);
            Item item;
            // An id that Item.loadById cannot resolve ends the drop quietly instead of placing
            // anything.
            if ((item = Item.loadById(this.itemIds[pick])) == null) return;
            item.dropAt(this.posX, this.posY);
        }
    }

    public final void setSkill(Unit skill) {
        this.skill = skill;
    }

    // Switches state, picks the matching animation frame and notifies the stage.
    public synchronized final void setState(int newState) {
        // State 0 can only be left for state 1, so calls asking for any other state are ignored
        // until the sprite has been moved to 1.
        if (this.state == 0 && newState != 1) return;
        // Re-entering the current state is a no-op: the frame is not restarted and no stage event
        // is sent.
        if (this.state == newState) return;
        this.state = (byte)newState;
        switch (newState) {
            case 2: {
                // State 2 starts on startFrame, which spawning code may set beforehand, so one
                // animation can begin at different frames.
                this.setFrame(this.startFrame);
                break;
            }
            case 3: {
                if (this.kind == 5 && this.layer == 0) {
                    // Kind 5 layer 0 picks a new idle frame with MathUtil.random(8) each time it
                    // enters state 3.
                    this.idleFrame = (byte) MathUtil.random(8);
                }
                this.setFrame(this.idleFrame);
                break;
            }
            case 4: 
            case 15: {
                this.setFrame(this.moveFrame);
                break;
            }
            case 5: 
            case 6: {
                // States 5 and 6 use the jump frame in mode 0 and hitFrames[3] in any other mode.
                if (this.mode == 0) {
                    this.setFrame(this.jumpFrame);
                } else {
                    this.setFrame(this.hitFrames[3]);
                }
                break;
            }
            case 7: 
            case 8: {
                this.setFrame(this.jumpFrame);
                break;
            }
            case 9: {
                // The attack frame is chosen by order, so order must already hold the chosen
                // attack (0 to 4) before state 9 is entered.
                this.setFrame(this.attackFrames[this.order]);
                break;
            }
            case 12: {
                this.setFrame(this.vanishFrame);
                break;
            }
            case 14: {
                // Modes 1 and 4 use hitFrames[2] and mode 2 uses hitFrames[4]; in any other mode
                // the current frame is left as it is.
                if (this.mode == 1 || this.mode == 4) {
                    this.setFrame(this.hitFrames[2]);
                    break;
                }
                if (this.mode != 2) break;
                this.setFrame(this.hitFrames[4]);
                break;
            }
            case 16: {
                this.setFrame(this.downFrame);
                break;
            }
        }
        Stage stage;
        // Every real state change is reported to the stage as event 2 with the new state boxed as
        // a Long, but only while a stage exists.
        if ((stage = Game.getInstance().getStage()) != null) {
            stage.dispatchEvent(2, this, new Long(newState));
        }
    }

    // Big per-type behavior dispatch; calls Effect.trigger for ability effects.
    public final void onUpdate() {
        // Shared pattern across the combat layers: state 3 counts timer down and picks an action
        // into order, state 4 walks with moveStep toward a target, state 9 plays the attack, and
        // on finishing sets order to -1 and timer to attackDelay * health / maxHealth. State 12
        // drops loot and calls spawnAt once its animation ends, and state 16 stops if health
        // remains or goes to 12. After the state step, most branches test contact with canAttack
        // and call performAttack.
        switch (this.kind) {
            case 1: {
                switch (this.layer) {
                    case 0: {
                        Game game = Game.getInstance();
                        Stage stage = game.getStage();
                        Player player = game.getPlayer();
                        TileMap map = game.getStage().getMap();
                        switch (this.state) {
                            case 2: {
                                // State 2 has no break, so after stopping it also runs the state
                                // 10 branch, which repeats the same frame-done test.
                                if (this.animation.isFrameDone(this.frame, this.cursor)) {
                                    this.stop();
                                }
                                // falls through
                            }
                            case 10: {
                                if (this.animation.isFrameDone(this.frame, this.cursor)) {
                                    // Finishing state 10 moves 8192 against the facing direction
                                    // (right when flag bit 4 is set, left otherwise) before
                                    // stopping.
                                    this.setVelocityX((this.flags & 4) != 0 ? 8192 : -8192, 0);
                                    this.moveStep();
                                    this.stop();
                                }
                                break;
                            }
                            case 3: {
                                // Stage mode 2 freezes the decision. The post-decrement means a
                                // timer of 3 allows the decision on the fourth call.
                                if (stage.getMode() != 2 && this.timer-- <= 0) {
                                    this.timer = 0;
                                    this.order = 0;
                                    if (this.order == 0) {
                                        this.hitType = 0;
                                        // The target lies attackRange short of the player on the
                                        // monster's side: player at 200000, range 51200, monster
                                        // on the left gives 148800.
                                        this.setTarget(this.posX < player.getPosX() ? player.getPosX() - this.attackRange : player.getPosX() + this.attackRange, player.getPosY());
                                    }
                                }
                                break;
                            }
                            case 4: {
                                this.moveStep();
                                // order -1 marks the move that follows an attack; arriving ends it
                                // and restarts the cooldown.
                                if (this.order == -1) {
                                    if (this.hasArrived()) {
                                        this.timer = this.attackDelay * this.health / this.maxHealth;
                                        this.stop();
                                    }
                                    break;
                                }
                                if (this.order == 0) {
                                    if (this.hasArrived()) {
                                        // On arrival the monster turns to face the player before
                                        // attacking (flag 8 when the player is to its right).
                                        this.setFlags(this.posX < player.getPosX() ? (byte) 8 : (byte) 4);
                                        this.startAttack();
                                    }
                                    break;
                                }
                                if (this.order == 1) {
                                    // In order 1 each map-edge hit reverses the matching velocity
                                    // and counts one bounce in timer; at 7 bounces the cooldown is
                                    // set and the monster stops.
                                    int[] bounds;
                                    if ((bounds = this.getBounds())[0] <= 0 || bounds[2] >= map.getWidth()) {
                                        this.velX = -this.velX;
                                        this.setFlags(this.velX < 0 ? (byte) 4 : (byte) 8);
                                        this.timer++;
                                    }
                                    if (bounds[1] <= 0 || bounds[3] >= map.getHeight()) {
                                        this.velY = -this.velY;
                                        this.timer++;
                                    }
                                    if (this.timer >= 7) {
                                        this.timer = this.attackDelay * this.health / this.maxHealth;
                                        this.stop();
                                    }
                                }
                                break;
                            }
                            case 5: {
                                if (this.health > 0) {
                                    this.stop();
                                    break;
                                }
                                this.setState(12);
                                break;
                            }
                            case 9: {
                                if (this.order == 0 && this.animation.isFrameDone(this.frame, this.cursor)) {
                                    int[] bounds = this.getBounds();
                                    // Because + binds tighter than <<, the whole sum is shifted:
                                    // with bounds 100..160 on an 800-wide map, random(740) plus
                                    // 100 becomes the x target, which keeps the box inside the
                                    // map.
                                    this.targetX = bounds[0] + MathUtil.random(map.getWidth() + bounds[0] - bounds[2]) << 10;
                                    this.targetY = bounds[1] + MathUtil.random(map.getHeight() + bounds[1] - bounds[3]) << 10;
                                    this.setTarget(this.targetX, this.targetY);
                                    // Setting order to -1 makes the next arrival in state 4 take
                                    // the cooldown path.
                                    this.order = -1;
                                }
                                break;
                            }
                            case 12: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                // Loot is dropped before spawnAt, which is given the position
                                // where the monster ended.
                                this.dropLoot();
                                this.spawnAt(this.posX, this.posY);
                                break;
                            }
                            case 14: {
                                this.moveStep();
                                break;
                            }
                            case 16: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                if (this.health > 0) {
                                    this.stop();
                                    break;
                                }
                                this.setState(12);
                                break;
                            }
                        }
                        // Contact damage is checked on every update in every state, using hitType,
                        // which state branches may change.
                        if (this.canAttack(player)) {
                            this.performAttack(player, null, this.hitType);
                        }
                        return;
                    }
                    case 1: {
                        Game game = Game.getInstance();
                        Stage stage = game.getStage();
                        Player player = game.getPlayer();
                        // The sprite list is fetched up front because one level makes this monster
                        // hit any sprite, not only the player.
                        Vector objects = stage.getSprites();
                        switch (this.state) {
                            case 2: {
                                if (this.animation.isFrameDone(this.frame, this.cursor)) {
                                    this.stop();
                                    // Once the entry animation ends, the cooldown starts and order
                                    // is -1, so the first action comes only after timer runs out.
                                    this.timer = this.attackDelay * this.health / this.maxHealth;
                                    this.order = -1;
                                }
                                break;
                            }
                            case 3: {
                                // When every tile tested by allTilesMatch(0) matches, the monster
                                // starts falling and returns without the contact check.
                                if (this.allTilesMatch(0)) {
                                    this.startFall();
                                    return;
                                }
                                if (stage.getMode() != 2 && this.timer-- <= 0) {
                                    this.timer = 0;
                                    // Within attackRange the monster uses MathUtil.random(2) to
                                    // choose order 0 (attack) or order 1 (jump toward the player
                                    // using move code 24 or 20). Out of range, it walks toward the
                                    // player with code 8 or 4.
                                    if (Math.abs(this.posX - player.getPosX()) <= this.attackRange) {
                                        this.order = (byte) MathUtil.random(2);
                                        if (this.order == 0) {
                                            this.startAttack();
                                            break;
                                        }
                                        if (this.order == 1) {
                                            this.applyMoveCode(this.posX < player.getPosX() ? 24 : 20);
                                            this.setState(7);
                                        }
                                        break;
                                    }
                                    this.applyMoveCode(this.posX < player.getPosX() ? 8 : 4);
                                    this.setState(4);
                                }
                                break;
                            }
                            case 4: {
                                this.moveStep();
                                // Walking ends as soon as the player is within attackRange, and
                                // state 3 then chooses the next action.
                                if (stage.getMode() != 2 && Math.abs(this.posX - player.getPosX()) <= this.attackRange) {
                                    this.stop();
                                }
                                break;
                            }
                            // The take-off state 5 hands over to state 6 when its animation ends,
                            // and state 7 likewise hands over to 8; moveStep keeps both moving
                            // meanwhile.
                            case 5: {
                                this.moveStep();
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.setState(6);
                                break;
                            }
                            case 6: 
                            case 8: 
                            case 14: {
                                this.moveStep();
                                break;
                            }
                            case 7: {
                                this.moveStep();
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.setState(8);
                                break;
                            }
                            case 9: {
                                // The effect fires when the low ten bits of cursor reach 6, which
                                // ties it to one point in the attack animation.
                                if ((this.cursor & 1023) == 6) {
                                    Effect.trigger(this);
                                }
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.stop();
                                this.order = -1;
                                this.timer = this.attackDelay * this.health / this.maxHealth;
                                break;
                            }
                            case 10: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.setVelocityX((this.flags & 4) != 0 ? 8192 : -8192, 0);
                                this.moveStep();
                                this.stop();
                                break;
                            }
                            case 12: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.dropLoot();
                                this.spawnAt(this.posX, this.posY);
                                break;
                            }
                            case 16: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                if (this.health > 0) {
                                    this.stop();
                                    break;
                                }
                                this.setState(12);
                                break;
                            }
                        }
                        // On the "level0_1.luac" level the contact check runs against every sprite
                        // in the stage list instead of only the player.
                        if (Stage.currentLevel.equals("level0_1.luac")) {
                            for (int i = 0; i < objects.size(); ++i) {
                                Sprite other = (Sprite)objects.elementAt(i);
                                if (!this.canAttack(other)) continue;
                                // While an action is in progress (order not -1), contact hits use
                                // type 4; after the action, the last hitType is used.
                                if (this.order != -1) {
                                    this.hitType = 4;
                                }
                                this.performAttack(other, null, this.hitType);
                            }
                            return;
                        }
                        if (this.canAttack(player)) {
                            if (this.order != -1) {
                                this.hitType = 4;
                            }
                            this.performAttack(player, null, this.hitType);
                        }
                        return;
                    }
                    case 3: {
                        Game game = Game.getInstance();
                        Stage stage = game.getStage();
                        Player player = game.getPlayer();
                        switch (this.state) {
                            case 2: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.stop();
                                break;
                            }
                            case 3: {
                                if (this.allTilesMatch(0)) {
                                    this.startFall();
                                    return;
                                }
                                if (stage.getMode() != 2) {
                                    // While idle the monster keeps turning toward the player, even
                                    // before its cooldown ends.
                                    this.setFlags(this.posX < player.getPosX() ? (byte) 8 : (byte) 4);
                                    if (this.timer-- <= 0) {
                                        this.phase = 0;
                                        this.timer = 0;
                                        this.order = (byte) MathUtil.random(2);
                                        // The target lies 153600 past the player on the facing
                                        // side, so the move carries the monster through the
                                        // player's position.
                                        this.setTarget((this.flags & 4) != 0 ? player.getPosX() - 153600 : player.getPosX() + 153600, this.posY);
                                    }
                                }
                                break;
                            }
                            case 4: {
                                // Contact hits use type 4 during these moves and go back to 0 when
                                // the sequence ends.
                                this.hitType = 4;
                                this.moveStep();
                                if (!this.hasArrived()) break;
                                this.setFlags(this.posX < player.getPosX() ? (byte) 8 : (byte) 4);
                                // Each arrival advances phase: phase 0 sets a second leg (order 0
                                // closes in to 51200 on the near side, order 1 makes another
                                // pass), and phase 1 attacks for order 0 or passes once more for
                                // order 1.
                                if (this.phase == 0) {
                                    if (this.order == 0) {
                                        this.setTarget((this.flags & 4) != 0 ? player.getPosX() + 51200 : player.getPosX() - 51200, this.posY);
                                    } else {
                                        this.setTarget((this.flags & 4) != 0 ? player.getPosX() - 153600 : player.getPosX() + 153600, this.posY);
                                    }
                                    ++this.phase;
                                    break;
                                }
                                if (this.phase == 1) {
                                    if (this.order == 0) {
                                        this.startAttack();
                                    } else {
                                        this.setTarget((this.flags & 4) != 0 ? player.getPosX() - 153600 : player.getPosX() + 153600, this.posY);
                                    }
                                    ++this.phase;
                                    break;
                                }
                                // Phase 2 ends a pass sequence: cooldown, order -1, hit type 0 and
                                // phase 0; an order 0 sequence instead ends through state 9.
                                if (this.phase != 2) break;
                                this.stop();
                                this.timer = this.attackDelay * this.health / this.maxHealth;
                                this.order = -1;
                                this.hitType = 0;
                                this.phase = 0;
                                break;
                            }
                            case 5: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.setState(6);
                                break;
                            }
                            case 6: 
                            case 8: 
                            case 14: {
                                this.moveStep();
                                break;
                            }
                            case 7: {
                                this.moveStep();
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.setState(8);
                                break;
                            }
                            case 9: {
                                this.hitType = 3;
                                // Contact hits use type 3 during the attack, and the effect fires
                                // when the low ten bits of cursor are 0.
                                if ((this.cursor & 1023) == 0) {
                                    Effect.trigger(this, 0, 5);
                                }
                                if (stage.getMode() != 2) {
                                    this.setFlags(this.posX < player.getPosX() ? (byte) 8 : (byte) 4);
                                }
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.stop();
                                this.timer = this.attackDelay * this.health / this.maxHealth;
                                this.order = -1;
                                this.hitType = 0;
                                this.phase = 0;
                                break;
                            }
                            case 10: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.setVelocityX((this.flags & 4) != 0 ? 8192 : -8192, 0);
                                this.moveStep();
                                this.stop();
                                break;
                            }
                            case 12: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.dropLoot();
                                this.spawnAt(this.posX, this.posY);
                                break;
                            }
                            case 16: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                if (this.health > 0) {
                                    this.stop();
                                    break;
                                }
                                this.setState(12);
                                break;
                            }
                        }
                        // On the "level3_4.luac" level contact hits apply to every sprite in the
                        // stage list.
                        if (Stage.currentLevel.equals("level3_4.luac")) {
                            Vector objects = Game.getInstance().getStage().getSprites();
                            for (int i = 0; i < objects.size(); ++i) {
                                Sprite other;
                                if (!this.canAttack(other = (Sprite)objects.elementAt(i))) continue;
                                this.performAttack(other, null, this.hitType);
                            }
                            return;
                        }
                        if (this.canAttack(player)) {
                            this.performAttack(player, null, this.hitType);
                        }
                        return;
                    }
                    case 4: {
                        Game game = Game.getInstance();
                        Stage stage = game.getStage();
                        Player player = game.getPlayer();
                        switch (this.state) {
                            case 3: {
                                if (stage.getMode() == 2) break;
                                if (this.timer-- <= 0) {
                                    this.timer = 0;
                                    // order is tied to remaining health: with maxHealth 1000,
                                    // above 800 uses random(2), 601 to 800 random(3), 401 to 600
                                    // random(2) + 2, and 400 or less random(3) + 2, so heavier
                                    // attacks unlock as health falls.
                                    if (this.health > (this.maxHealth << 3) / 10) {
                                        this.order = (byte)MathUtil.random(2);
                                    } else if (this.maxHealth * 6 / 10 < this.health && this.health <= (this.maxHealth << 3) / 10) {
                                        this.order = (byte)MathUtil.random(3);
                                    } else if ((this.maxHealth << 2) / 10 < this.health && this.health <= this.maxHealth * 6 / 10) {
                                        this.order = (byte)(MathUtil.random(2) + 2);
                                    } else if (this.health <= (this.maxHealth << 2) / 10) {
                                        this.order = (byte)(MathUtil.random(3) + 2);
                                    }
                                    byte dice;
                                    // A second MathUtil.random(2) roll decides between a
                                    // reposition and an immediate attack with the order just
                                    // chosen.
                                    if ((dice = (byte)MathUtil.random(2)) == 0) {
                                        // The x target is 160 plus random(width - 320), shifted as
                                        // a whole, so it stays at least 160 from either map edge.
                                        this.setTarget(160 + MathUtil.random(game.getStage().getMap().getWidth() - 320) << 10, this.posY);
                                        this.phase = 0;
                                        break;
                                    }
                                    this.startAttack();
                                }
                                break;
                            }
                            case 4: {
                                this.moveStep();
                                if (stage.getMode() == 2) break;
                                if (!this.hasArrived()) break;
                                // Arrivals step through phase: 0 sets a random x target, 1 returns
                                // to homeX, and 2 faces left and stops; phase grows by one after
                                // each.
                                if (this.phase == 0) {
                                    this.setTarget(MathUtil.random(game.getStage().getMap().getWidth()) << 10, this.posY);
                                } else if (this.phase == 1) {
                                    this.setTarget(this.homeX, this.posY);
                                } else if (this.phase == 2) {
                                    this.setFlags((byte)4);
                                    this.stop();
                                }
                                ++this.phase;
                                break;
                            }
                            case 9: {
                                // Each attack fires its effect at a fixed point of its animation:
                                // orders 0 and 1 at cursor 1 with 10, order 2 at cursor 1 with 15,
                                // and orders 3 and 4 at cursor 4 with 10.
                                if ((this.order == 0 && (this.cursor & 1023) == 1) || (this.order == 1 && (this.cursor & 1023) == 1)) {
                                    Effect.trigger(this, 0, 10);
                                }
                                if (this.order == 2 && (this.cursor & 1023) == 1) {
                                    Effect.trigger(this, 0, 15);
                                }
                                if ((this.order == 4 && (this.cursor & 1023) == 4) || (this.order == 3 && (this.cursor & 1023) == 4)) {
                                    Effect.trigger(this, 0, 10);
                                }
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.stop();
                                this.order = -1;
                                this.timer = this.attackDelay * this.health / this.maxHealth;
                                break;
                            }
                            case 12: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.dropLoot();
                                this.spawnAt(this.posX, this.posY);
                                break;
                            }
                            case 16: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                // No revive check here, because interact moves this layer into
                                // state 16 only when health has reached zero.
                                this.setState(12);
                                break;
                            }
                        }
                        if (this.canAttack(player)) {
                            // Contact always uses hit type 3 for this layer, whatever hitType
                            // holds.
                            this.performAttack(player, null, 3);
                        }
                        return;
                    }
                    case 5: {
                        Game game = Game.getInstance();
                        Stage stage = game.getStage();
                        Player player = game.getPlayer();
                        switch (this.state) {
                            case 2: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.stop();
                                break;
                            }
                            case 3: {
                                if (stage.getMode() == 2) break;
                                // This layer has no cooldown check in state 3: it waits only until
                                // the player enters its visual bounds.
                                if (!MathUtil.overlaps(this.getVisualBounds(), player.getBounds())) break;
                                // The target is attackRange short of the player and 61440 above
                                // the player's y position.
                                this.setTarget(this.posX < player.getPosX() ? player.getPosX() - this.attackRange : player.getPosX() + this.attackRange, player.getPosY() - 61440);
                                this.order = 0;
                                break;
                            }
                            case 4: {
                                this.moveStep();
                                if (!this.hasArrived()) break;
                                // On arrival an active action turns into an attack; with order -1
                                // the monster was returning home and just stops.
                                if (stage.getMode() != 2 && this.order != -1) {
                                    this.setFlags(this.posX < player.getPosX() ? (byte) 8 : (byte) 4);
                                    this.startAttack();
                                    break;
                                }
                                this.stop();
                                break;
                            }
                            case 5: {
                                if (this.health > 0) {
                                    this.stop();
                                    break;
                                }
                                this.setState(12);
                                break;
                            }
                            case 9: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                // After attacking, the monster heads back to its home point with
                                // the cooldown set.
                                this.setTarget(this.homeX, this.homeY);
                                this.order = -1;
                                this.timer = this.attackDelay * this.health / this.maxHealth;
                                break;
                            }
                            case 10: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.setVelocityX((this.flags & 4) != 0 ? 8192 : -8192, 0);
                                this.moveStep();
                                // After a flinch it heads home again when knocked away from
                                // homeX/homeY.
                                if (this.posX != this.homeX || this.posY != this.homeY) {
                                    this.setTarget(this.homeX, this.homeY);
                                }
                                this.stop();
                                break;
                            }
                            case 12: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.dropLoot();
                                this.spawnAt(this.posX, this.posY);
                                break;
                            }
                            case 14: {
                                this.moveStep();
                                // In state 14 a living monster keeps re-targeting home; one at
                                // zero health goes to state 12.
                                if (this.health > 0) {
                                    if (this.posX != this.homeX || this.posY != this.homeY) {
                                        this.setTarget(this.homeX, this.homeY);
                                    }
                                    break;
                                }
                                this.setState(12);
                                break;
                            }
                            case 16: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                if (this.health > 0) {
                                    this.stop();
                                    break;
                                }
                                this.setState(12);
                                break;
                            }
                        }
                        if (this.canAttack(player)) {
                            this.performAttack(player, null, this.hitType);
                        }
                        return;
                    }
                    case 6: 
                    case 10: 
                    case 11: 
                    case 12: {
                        Game game = Game.getInstance();
                        Stage stage = game.getStage();
                        Player player = game.getPlayer();
                        switch (this.state) {
                            case 2: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.stop();
                                break;
                            }
                            case 3: {
                                if (this.allTilesMatch(0)) {
                                    this.startFall();
                                    return;
                                }
                                if (stage.getMode() == 2) break;
                                // Nothing is decided until the cooldown has run out.
                                if (this.timer-- > 0) break;
                                // With the player inside the visual bounds, the monster attacks
                                // when closer than attackRange and otherwise walks toward the
                                // player.
                                if (MathUtil.overlaps(this.getVisualBounds(), player.getBounds())) {
                                    if (Math.abs(this.posX - player.getPosX()) < this.attackRange) {
                                        this.order = 0;
                                        this.setFlags(this.posX < player.getPosX() ? (byte) 8 : (byte) 4);
                                        this.startAttack();
                                        return;
                                    }
                                    this.applyMoveCode(this.posX > player.getPosX() ? 4 : 8);
                                    this.setState(4);
                                    break;
                                }
                                // Outside the player's reach, drifting more than walkRange + 5120
                                // from homeX makes it walk back toward home.
                                if (this.walkRange >= 0 && Math.abs(this.posX - this.homeX) > this.walkRange + 5120) {
                                    this.applyMoveCode(this.posX > this.homeX ? 4 : 8);
                                    this.setState(4);
                                    break;
                                }
                                // walkRange 0 keeps it idle at home; any other value resumes
                                // walking in the facing direction held in the low four flag bits.
                                if (this.walkRange == 0) break;
                                this.applyMoveCode(this.flags & 15);
                                this.setState(4);
                                break;
                            }
                            case 4: {
                                // In stage mode 2 it keeps moving but makes no decisions.
                                if (stage.getMode() == 2) {
                                    this.moveStep();
                                    return;
                                }
                                if (MathUtil.overlaps(this.getVisualBounds(), player.getBounds())) {
                                    if (Math.abs(this.posX - player.getPosX()) < this.attackRange) {
                                        this.order = 0;
                                        this.setFlags(this.posX < player.getPosX() ? (byte) 8 : (byte) 4);
                                        this.startAttack();
                                        return;
                                    }
                                    // While chasing, a blocked step (clampStep returns 0) or a
                                    // ledge (not on a slope and able to step down) stops it, with
                                    // a short cooldown of 10.
                                    if (this.clampStep(this.velX, 0) == 0 || !this.touchesSlope(2) && this.canStepDown(0)) {
                                        this.stop();
                                        this.timer = 10;
                                        return;
                                    }
                                } else {
                                    // On patrol it turns around when, on the home row, it has
                                    // passed walkRange on its facing side, or when it is blocked,
                                    // or when it is at a ledge.
                                    if (this.walkRange >= 0 && this.homeY == this.posY && ((this.flags & 4) != 0
                                            && this.homeX - this.posX > this.walkRange || (this.flags & 8) != 0 && this.posX - this.homeX > this.walkRange)
                                            || this.clampStep(this.velX, 0) == 0 || !this.touchesSlope(2) && this.canStepDown(0)) {
                                        this.velX = -this.velX;
                                        this.setFlags(this.velX > 0 ? (byte) 8 : (byte) 4);
                                        // The blocking tests are repeated after the turn; if the
                                        // new direction is blocked too, walkRange becomes -1, so
                                        // the patrol limit stops applying.
                                        if (this.walkRange != -1 && (this.clampStep(this.velX, 0) == 0 || !this.touchesSlope(2) && this.canStepDown(0))) {
                                            this.walkRange = -1;
                                        }
                                        return;
                                    }
                                    // With walkRange 0 the walk home ends once it is within 5120
                                    // of homeX.
                                    if (this.walkRange == 0 && Math.abs(this.posX - this.homeX) < 5120) {
                                        this.stop();
                                        return;
                                    }
                                }
                                this.moveStep();
                                break;
                            }
                            case 5: {
                                this.moveStep();
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.setState(6);
                                break;
                            }
                            case 6: 
                            case 8: 
                            case 14: {
                                this.moveStep();
                                break;
                            }
                            case 7: {
                                this.moveStep();
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.setState(8);
                                break;
                            }
                            case 9: {
                                if (this.animation.isFrameDone(this.frame, this.cursor)) {
                                    Monster bomb;
                                    // Layer 6 throws: it takes the sprite stage.findSprite(2, 0)
                                    // returns, places it 24576 ahead and 36864 up, makes that
                                    // point its home, gives it this monster's facing and starts it
                                    // in state 4, which runs the arc in the kind 2 layer 0 branch.
                                    if (this.layer == 6 && (bomb = (Monster)stage.findSprite(2, 0)) != null) {
                                        bomb.owner = this;
                                        bomb.activate((this.flags & 4) != 0 ? this.posX - 24576 : this.posX + 24576, this.posY - 36864);
                                        // The thrown sprite's arc is measured from homeY, so the
                                        // home must be set to the launch point before state 4
                                        // begins.
                                        bomb.setHome(bomb.getPosX(), bomb.getPosY());
                                        bomb.moveFrame = 0;
                                        bomb.applyMoveCode(this.flags);
                                        bomb.setState(4);
                                    }
                                    this.setFlags(this.posX < player.getPosX() ? (byte) 8 : (byte) 4);
                                    this.stop();
                                    this.timer = this.attackDelay * this.health / this.maxHealth;
                                }
                                break;
                            }
                            case 10: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.setVelocityX((this.flags & 4) != 0 ? 8192 : -8192, 0);
                                this.moveStep();
                                this.stop();
                                break;
                            }
                            case 12: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.dropLoot();
                                this.spawnAt(this.posX, this.posY);
                                break;
                            }
                            case 16: {
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                if (this.health > 0) {
                                    this.stop();
                                    break;
                                }
                                this.setState(12);
                                break;
                            }
                        }
                        if (this.canAttack(player)) {
                            this.performAttack(player, null, this.hitType);
                        }
                        return;
                    }
                    default:
                        return;
                }
            }
            case 2: {
                Game game = Game.getInstance();
                Player player = game.getPlayer();
                switch (this.layer) {
                    case 0: {
                        switch (this.state) {
                            case 4: {
                                // Horizontal speed is 5/4 of speedX in the facing direction.
                                this.posX = (this.flags & 4) != 0 ? this.posX - this.speedX * 5 / 4 : this.posX + this.speedX * 5 / 4;
                                ++this.timer;
                                // Height follows a parabola in ticks: with speedY 12288 the factor
                                // is 9, so t = 1, 2, 3 give heights 7, 10 and 9, and from t = 5 on
                                // the object is below homeY.
                                int delta = (this.speedY * 3 / 4 >> 10) * this.timer - (this.timer * this.timer << 1);
                                this.posY = this.homeY - (delta << 10);
                                // Flight continues while it misses the player and allTilesMatch(0)
                                // holds; otherwise it bursts.
                                if (!MathUtil.overlaps(player.getBounds(), this.getBounds()) && this.allTilesMatch(0)) {
                                    break;
                                }
                                Monster explosion;
                                // The burst takes the sprite stage.findSprite(2, 1) returns,
                                // passes on this object's owner, starts it on frame 1 at the
                                // current position, and then clears and resets this sprite.
                                if ((explosion = (Monster)game.getStage().findSprite(2, 1)) != null) {
                                    explosion.owner = this.owner;
                                    explosion.startFrame = 1;
                                    explosion.activate(this.posX, this.posY);
                                }
                                this.timer = 0;
                                this.reset();
                                break;
                            }
                        }
                        return;
                    }
                    case 0x1: {
                        switch (this.state) {
                            case 2: {
                                // The blast tests contact on every update until its animation ends
                                // and it resets.
                                if (this.canAttack(player)) {
                                    this.performAttack(player, null, this.hitType);
                                }
                                if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                                this.reset();
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                return;
            }
            case 4: {
                // Layer 2 is pinned to the view: 163840 and 122880 added to the canvas scroll
                // offsets, recomputed on each update so it follows scrolling.
                if (this.layer == 2) {
                    GameCanvas canvas = Game.getInstance().getCanvas();
                    this.posX = canvas.getScrollX() + 163840;
                    this.posY = canvas.getScrollY() + 122880;
                }
                switch (this.state) {
                    case 2: {
                        if (!this.animation.isFrameDone(this.frame, this.cursor)) break;
                        this.reset();
                        break;
                    }
                }
                return;
            }
            case 5: {
                Game game = Game.getInstance();
                Player player = game.getPlayer();
                Vector objects = game.getStage().getSprites();
                switch (this.layer) {
                    case 0: {
                        if (this.animation.isFrameDone(this.frame, this.cursor)) {
                            this.reset();
                            return;
                        }
                        // Until its animation ends, each update makes the player attack every
                        // sprite other than the player that this area touches, passing skill and
                        // hit type 4; layer 2 moves and uses type 3.
                        for (int i = objects.size() - 1; i >= 0; --i) {
                            Sprite other;
                            if ((other = (Sprite)objects.elementAt(i)) == player) continue;
                            if (!this.canAttack(other)) continue;
                            player.performAttack(other, this.skill, 4);
                        }
                        return;
                    }
                    case 1: {
                        return;
                    }
                    case 2: {
                        this.moveStep();
                        if (this.animation.isFrameDone(this.frame, this.cursor)) {
                            this.reset();
                            return;
                        }
                        for (int i = objects.size() - 1; i >= 0; --i) {
                            Sprite other;
                            if ((other = (Sprite)objects.elementAt(i)) == player) continue;
                            if (!this.canAttack(other)) continue;
                            player.performAttack(other, this.skill, 3);
                        }
                        break;
                    }
                }
                return;
            }
            case 6: {
                // Kind 6 only checks contact with the player and never changes state.
                Player player = Game.getInstance().getPlayer();
                if (this.canAttack(player)) {
                    this.performAttack(player, null, this.hitType);
                }
                return;
            }
        }
    }

    // Applies a hit: spawns hit effects, subtracts the damage and knocks back or kills.
    public final void interact(Sprite other, int type, int damage, int attackType) {
        Game game = Game.getInstance();
        Stage stage = game.getStage();
        // A hit from anything other than a Monster spawns the flash from stage.findSprite(4, 0),
        // using the hit type as its frame and the attacker's facing.
        if (!(other instanceof Monster)) {
            final Monster flash;
            if ((flash = (Monster) stage.findSprite(4, 0)) != null) {
                flash.startFrame = (byte) type;
                flash.flags = other.flags;
                flash.activate(this.posX, this.posY - 49152);
            }
        }
        Monster spark;
        // A spark with a random start frame is spawned for every hit, whatever the attacker.
        if ((spark = (Monster) stage.findSprite(4, 1)) != null) {
            spark.startFrame = (byte)MathUtil.random(4);
            spark.activate(this.posX, this.posY - 49152);
        }

        // 20% chance of a screen effect on type 4 hits
        if (type == 4 && MathUtil.random(100) < 20) {
            final Monster screenEffect;
            if ((screenEffect = (Monster) stage.findSprite(4, 2)) != null) {
                screenEffect.startFrame = 0;
                final GameCanvas canvas = Game.getInstance().getCanvas();
                screenEffect.activate(canvas.getScrollX() + 163840, canvas.getScrollY() + 122880);
            }
        }

        // Damage is subtracted before any reaction is chosen, so the reactions below see the
        // health left after the hit.
        this.health -= (short) damage;
        // Layer 4 has no flinch or knockback; it only enters state 16 once health reaches zero.
        if (this.layer == 4) {
            if (this.health <= 0) {
                this.setState(16);
            }
        } else if (this.health <= 0) {
            // A killing hit launches the monster away from the attacker at speedX and upward at
            // -32768, and a Player attacker gains this monster's exp.
            this.launch(this.posX < other.getPosX() ? -this.speedX : this.speedX, -32768, 1);
            if (other instanceof Player) {
                ((Player) other).setExp(((Player) other).getExp() + this.exp);
            }
        } else {
            // Clears the low four facing bits while keeping the upper ones, then faces the
            // attacker: an attacker with bit 4 set yields facing 8.
            this.flags &= 240;
            this.flags |= (other.flags & 4) != 0 ? (byte) 8 : 4;
            // Types 0 and 1 play a flinch frame and enter state 10, which in onUpdate nudges the
            // monster and stops it. Types 2 to 6 launch it along their own arcs, and any other
            // type only deals damage.
            if (type == 0) {
                this.setFrame(this.hitFrames[0]);
                this.setState(10);
            } else if (type == 1) {
                this.setFrame(this.hitFrames[1]);
                this.setState(10);
            } else if (type == 2 || type == 3) {
                this.setFrame(this.hitFrames[2]);
                this.launch(this.posX < other.getPosX() ? -3072 : 3072, -28672, 3);
            } else if (type == 4) {
                // Type 4 knocks back at no less than 10240: speedX 6144 becomes 10240, while 20480
                // is kept.
                int speed = this.speedX < 10240 ? 10240 : this.speedX;
                this.launch(this.posX < other.getPosX() ? -speed : speed, 10240, 4);
            } else if (type == 5) {
                this.launch(this.posX < other.getPosX() ? -12288 : 12288, -20480, 3);
            } else if (type == 6) {
                this.launch(this.posX < other.getPosX() ? -4096 : 4096, -36864, 1);
            }
        }
        // The number is shown only for positive damage, so zero-damage hits still trigger effects
        // and reactions but show no number.
        if (damage > 0) {
            this.showNumber(damage, attackType);
        }
    }

    /**
     * Anchor for return and patrol moves; layer 6 also sets it on each thrown object at its launch
     * point.
     */
    public final void setHome(int x, int y) {
        this.homeX = x;
        this.homeY = y;
    }

    /**
     * Requires visualData from applyProps. A copy is passed to toWorldBounds, so the configured
     * values in visualData are not handed over to it.
     */
    private int[] getVisualBounds() {
        int[] bounds = new int[4];
        System.arraycopy(this.visualData, 0, bounds, 0, this.visualData.length);
        return this.toWorldBounds(bounds);
    }

}
