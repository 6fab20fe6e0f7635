package unnamed;

import java.util.Vector;

public final class Monster extends Sprite {

    private short[] itemIds;          // item ids from "data"
    private DataNode startDialog;  // start_dlg
    private DataNode endDialog;    // end_dlg
    private short[] warpData;         // warp target: x, y, scene id (high, low), placement byte
    private Unit listener;
    private byte dialogState;
    private byte dropProb = 0;        // drop_prob, in percent
    private int[] visualData;         // visual[0..3]
    private int attackRange;          // attackrange (<<10)
    private byte attackFreq = 30;     // freq
    private int homeX;                // home position X
    private int homeY;                // home position Y
    private byte idleFrame;
    protected byte startFrame;
    private byte hurtFrame;
    private byte[] moveFrames;
    private byte[] specialFrames;
    private byte stunFrame;
    private byte deathFrame;
    private byte altFrame;
    private int walkRange;            // walkrange (<<10), -1 when unlimited

    public Monster(int kind, int layer) {
        this.walkRange = -1;
        this.idleFrame = 1;
        this.hurtFrame = 2;
        this.stunFrame = 3;
        this.deathFrame = 14;
        this.altFrame = 15;
        this.attackFreq = 30;
        this.moveFrames = new byte[]{4, 5, 6, 7, 8};
        this.specialFrames = new byte[]{9, 10, 11, 12, 13};
        this.startFrame = 0;
        this.dialogState = 0;
        this.dropProb = 0;
        this.kind = (byte)kind;
        this.layer = (byte)layer;
        this.health = 1;
        this.maxHealth = 1;
        this.startDialog = null;
        this.endDialog = null;
        switch (kind) {
            case 1:
                switch (this.layer) {
                    case 0x0:
                    case 0x5: {
                        break;
                    }
                    case 0x4: // Fiend King: left and right halves
                        this.parts = new Animation[2];
                        this.parts[0] = Animation.load("M_FiendKingLeft.xani");
                        this.parts[1] = Animation.load("M_FiendKingRight.xani");
                        break;
                    default:
                        return;
                }
                this.grounded = false;
                break;
            case 5: {
                this.grounded = false;
                this.speedX = 20480;
                return;
            }
            default:
                break;
        }
    }

    // Parses nested config tables for monster stats, AI params, loot data.
    public final void onCollision(DataNode col, DataNode info2) {
        switch (this.kind) {
            case 1:
            case 2:
            case 6: {
                if (col != null) {
                    Object exprience = col.get("exprience");
                    if (exprience != null) {
                        DataNode exprience2 = (DataNode)exprience;
                        int exp_base = (int) Values.toLong(exprience2.get(1)).longValue();
                        int exp_rate = (int) Values.toLong(exprience2.get(2)).longValue();
                        this.spare = exp_base + this.priority * exp_rate;
                    }

                    Object base = col.get("base");
                    if (base != null) {
                        DataNode base2 = (DataNode)base;
                        Object hp = base2.get("hp");
                        if (hp != null) {
                            DataNode hp2 = (DataNode)hp;
                            int hp_base = (int) Values.toLong(hp2.get(1)).longValue();
                            int hp_rate = (int) Values.toLong(hp2.get(2)).longValue();
                            this.health = (short)(hp_base + this.priority * hp_rate);
                            this.maxHealth = this.health;
                        }
                        Object mp = base2.get("mp");
                        if (mp != null) {
                            DataNode mp2 = (DataNode)mp;
                            int mp_start_time = (int) Values.toLong(mp2.get(1)).longValue();
                            int mp_end_time = (int) Values.toLong(mp2.get(2)).longValue();
                            this.energy = (short)(mp_start_time + this.priority * mp_end_time);
                            this.maxEnergy = this.energy;
                        }
                        
                        Object physical_attack = base2.get("phydmg");
                        if (physical_attack != null) {
                            DataNode physical_attack2 = (DataNode)physical_attack;
                            int physical_attack_start_time = (int) Values.toLong(physical_attack2.get(1)).longValue();
                            int physical_attack_end_time = (int) Values.toLong(physical_attack2.get(2)).longValue();
                            this.attack = (short)(physical_attack_start_time + this.priority * physical_attack_end_time);
                        }
                        Object physical_defense = base2.get("phydef");
                        if (physical_defense != null) {
                            DataNode physical_defense2 = (DataNode)physical_defense;
                            int physical_defense_start_time = (int) Values.toLong(physical_defense2.get(1)).longValue();
                            int physical_defense_end_time = (int) Values.toLong(physical_defense2.get(2)).longValue();
                            this.defense = (short)(physical_defense_start_time + this.priority * physical_defense_end_time);
                        }
                        Object physical_evasion = base2.get("phycrit");
                        if (physical_evasion != null) {
                            DataNode physical_evasion2 = (DataNode)physical_evasion;
                            int physical_evasion_start_time = (int) Values.toLong(physical_evasion2.get(1)).longValue();
                            int physical_evasion_end_time = (int) Values.toLong(physical_evasion2.get(2)).longValue();
                            this.evasion = (short)(physical_evasion_start_time + this.priority * physical_evasion_end_time);
                        }
                        Object physical_accuracy = base2.get("phyten");
                        if (physical_accuracy != null) {
                            DataNode physical_accuracy2 = (DataNode)physical_accuracy;
                            int physical_accuracy_start_time = (int) Values.toLong(physical_accuracy2.get(1)).longValue();
                            int physical_accuracy_end_time = (int) Values.toLong(physical_accuracy2.get(2)).longValue();
                            this.accuracy = (short)(physical_accuracy_start_time + this.priority * physical_accuracy_end_time);
                        }
                        
                        Object magical_attack = base2.get("magicdmg");
                        if (magical_attack != null) {
                            DataNode magical_attack2 = (DataNode)magical_attack;
                            int magical_attack_start_time = (int) Values.toLong(magical_attack2.get(1)).longValue();
                            int magical_attack_end_time = (int) Values.toLong(magical_attack2.get(2)).longValue();
                            this.magicAttack = (short)(magical_attack_start_time + this.priority * magical_attack_end_time);
                        }
                        Object magical_defense = base2.get("magicdef");
                        if (magical_defense != null) {
                            DataNode magical_defense2 = (DataNode)magical_defense;
                            int magical_defense_start_time = (int) Values.toLong(magical_defense2.get(1)).longValue();
                            int magical_defense_end_time = (int) Values.toLong(magical_defense2.get(2)).longValue();
                            this.magicDefense = (short)(magical_defense_start_time + this.priority * magical_defense_end_time);
                        }
                        Object magical_evasion = base2.get("magiccrit");
                        if (magical_evasion != null) {
                            DataNode magical_evasion2 = (DataNode)magical_evasion;
                            int magical_evasion_start_time = (int) Values.toLong(magical_evasion2.get(1)).longValue();
                            int magical_evasion_end_time = (int) Values.toLong(magical_evasion2.get(2)).longValue();
                            this.spirit = (short)(magical_evasion_start_time + this.priority * magical_evasion_end_time);
                        }
                        Object magical_accuracy = base2.get("magicten");
                        if (magical_accuracy != null) {
                            DataNode magical_accuracy2 = (DataNode)magical_accuracy;
                            int magical_accuracy_start_time = (int) Values.toLong(magical_accuracy2.get(1)).longValue();
                            int magical_accuracy_end_time = (int) Values.toLong(magical_accuracy2.get(2)).longValue();
                            this.luck = (short)(magical_accuracy_start_time + this.priority * magical_accuracy_end_time);
                        }
                        
                        Object crit = col.get("crit");
                        if (crit != null) {
                            this.lowChance = (short) Values.toLong(crit).longValue();
                        }
                        Object fatal = col.get("fatal");
                        if (fatal != null) {
                            this.highChance = (short) Values.toLong(fatal).longValue();
                        }
                    }
                    Object attack = col.get("attack");
                    if (attack != null) {
                        DataNode attack2 = (DataNode)attack;
                        Object attackrange = attack2.get("attackrange");
                        if (attackrange != null) {
                            this.attackRange = (int) Values.toLong(attackrange).longValue();
                            this.attackRange <<= 10;
                        }
                        Object walkrange = attack2.get("walkrange");
                        if (walkrange != null) {
                            this.walkRange = (int) Values.toLong(walkrange).longValue();
                            this.walkRange <<= 10;
                        }
                        Object freq = attack2.get("freq");
                        if (freq != null) {
                            this.attackFreq = (byte) Values.toLong(freq).longValue();
                        }
                        Object hurtmode = attack2.get("hurtmode");
                        if (hurtmode != null) {
                            this.extraByte = (byte) Values.toLong(hurtmode).longValue();
                        }
                        Object visual = attack2.get("visual");
                        if (visual != null) {
                            DataNode visual2 = (DataNode)visual;
                            if (this.visualData == null) this.visualData = new int[4];
                            for (int v = 1; v <= visual2.size(); v++) {
                                this.visualData[v - 1] = (int) Values.toLong(visual2.get(v)).longValue();
                            }
                        }
                    }
                    Object v = col.get("v");
                    if (v != null) {
                        DataNode v2 = (DataNode)v;
                        this.speedX = (int) Values.toLong(v2.get(1)).longValue();
                        this.speedX <<= 10;
                        this.speedY = (int) Values.toLong(v2.get(2)).longValue();
                        this.speedY <<= 10;
                    }
                }
                if (info2 != null) {
                    Object drop_prob = info2.get("drop_prob");
                    if (drop_prob != null) {
                        this.dropProb = (byte) Values.toLong(drop_prob).longValue();
                    }
                    DataNode data = (DataNode)info2.get("data");
                    if (data == null || data.size() == 0) break;
                    this.itemIds = new short[data.size()];
                    for (int n = 1; n <= data.size(); ++n) {
                        short item_id = (short) Values.toLong(data.get(n)).longValue();
                        this.itemIds[n - 1] = item_id;
                    }
                }
                break;
            }
            case 3: {
                Object start_dlg = col.get("start_dlg");
                if (start_dlg != null) {
                    this.startDialog = (DataNode)start_dlg;
                }
                Object end_dlg = col.get("end_dlg");
                if (end_dlg != null) {
                    this.endDialog = (DataNode)end_dlg;
                }
                DataNode data = (DataNode)col.get("data");
                if (data == null || data.size() == 0) break;
                switch (this.layer) {
                    case 0: {
                        this.itemIds = new short[data.size()];
                        for (int n = 1; n <= data.size(); ++n) {
                            short item_id = (short) Values.toLong(data.get(n)).longValue();
                            this.itemIds[n - 1] = item_id;
                        }
                        break;
                    }
                    case 3: {
                        this.warpData = new short[data.size()];
                        for (int n = 1; n <= data.size(); ++n) {
                            this.warpData[n - 1] = (short) Values.toLong(data.get(n)).longValue();
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    public final Item[] getItems() {
        Item[] items = new Item[this.itemIds.length];
        for (int n = 0; n < this.itemIds.length; ++n) {
            items[n] = Item.loadById(this.itemIds[n]);
        }
        return items;
    }

    // Steps through an NPC's dialog sequence and the action behind it.
    public final void updateNpc(boolean doAction) {
        if (this.kind != 3) return;
        if (this.state == 1 || this.state == 0) return;
        Game game = Game.getInstance();
        Stage stage = game.getStage();
        Player player = game.getPlayer();
        switch (this.layer) {
            case 0x0: {
                if (this.dialogState == 0) {
                    this.dialogState = 1;
                    if (this.startDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.startDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        return;
                    }
                }
                if (this.dialogState == 1) {
                    GameScreen screen = new GameScreen(50);
                    screen.setListener(this);
                    screen.enter();
                    Game.getInstance().showScreen(screen);
                    this.dialogState = 2;
                    return;
                }
                if (this.dialogState == 2) {
                    if (this.endDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.endDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        this.dialogState = 3;
                        return;
                    }
                    this.dialogState = 0;
                    return;
                } else if (this.dialogState != 3) return;
                this.dialogState = 0;
                break;
            }
            case 0x1: {
                if (this.dialogState == 0) {
                    this.dialogState = 1;
                    if (this.startDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.startDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        return;
                    }
                }
                if (this.dialogState == 1) {
                    GameScreen screen = new GameScreen(51);
                    screen.setListener(this);
                    screen.enter();
                    Game.getInstance().showScreen(screen);
                    this.dialogState = 2;
                    return;
                }
                if (this.dialogState == 2) {
                    if (this.endDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.endDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        this.dialogState = 3;
                        return;
                    }
                    this.dialogState = 0;
                    return;
                } else if (this.dialogState != 3) return;
                this.dialogState = 0;
                break;
            }
            case 0x2: { // Charges gold to refill the player's stats
                if (this.dialogState == 0) {
                    this.dialogState = 1;
                    if (this.startDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.startDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        return;
                    }
                }
                if (this.dialogState == 1) {
                    int total = player.getMaxHealth() - player.getHealth() + player.getMaxEnergy() - player.getEnergy();
                    if (total <= 0) {
                        if (this.endDialog != null) {
                            ScrollDialog dialog = new ScrollDialog(this.endDialog);
                            dialog.setListener(this);
                            stage.add(dialog);
                            this.dialogState = 3;
                        }
                    } else {
                        DialogBox dialog = new DialogBox(20, 80, Game.getText(190) + total + Game.getText(191), Game.getText(2), Game.getText(3), 5034997);
                        dialog.setListener(this);
                        stage.add(dialog);
                        this.dialogState = 2;
                    }
                    return;
                }
                if (this.dialogState == 2) {
                    if (doAction) {
                        int total = player.getMaxHealth() - player.getHealth() + player.getMaxEnergy() - player.getEnergy();
                        if (player.getGold() < total) {
                            DialogBox dialog = new DialogBox(20, 80, Game.getText(192), null, Game.getText(4), 5034997);
                            game.showScreen(dialog);
                        } else {
                            player.setGold(player.getGold() - total);
                            player.setEnergy((int) player.getMaxEnergy());
                            player.setHealth((int) player.getMaxHealth());
                        }
                    }
                    if (this.endDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.endDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        this.dialogState = 3;
                        return;
                    }
                    this.dialogState = 0;
                    return;
                } else {
                    if (this.dialogState != 3) return;
                    this.dialogState = 0;
                }
                break;
            }
            case 0x3: { // Portal
                if (this.dialogState == 0) {
                    this.dialogState = 1;
                    if (this.startDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.startDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        return;
                    }
                }
                if (this.dialogState == 1) {
                    DialogBox dialog = new DialogBox(20, 80, Game.getText(187), Game.getText(2), Game.getText(3), 5034997);
                    dialog.setListener(this);
                    stage.add(dialog);
                    this.dialogState = 2;
                    return;
                }
                if (this.dialogState == 2) {
                    this.dialogState = 0;
                    if (doAction && this.warpData != null) {
                        player.placeAt(this.warpData[0] << 10, this.warpData[1] << 10, (byte) this.warpData[4]);
                        game.changeScene(this.warpData[2] << 16 | this.warpData[3]);
                    }
                    break;
                }
                break;
            }
            case 0x4: {
                if (this.dialogState == 0) {
                    this.dialogState = 1;
                    if (this.startDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.startDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        return;
                    }
                }
                if (this.dialogState == 1) {
                    if (this.endDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.endDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        this.dialogState = 2;
                        return;
                    }
                    this.dialogState = 0;
                    return;
                } else if (this.dialogState != 2) return;
                this.dialogState = 0;
                break;
            }
            case 0x5: {
                if (this.dialogState == 0) {
                    this.dialogState = 1;
                    if (this.startDialog != null) {
                        ScrollDialog dialog = new ScrollDialog(this.startDialog);
                        dialog.setListener(this);
                        stage.add(dialog);
                        return;
                    }
                }
                if (this.dialogState != 1) return;
                GameScreen screen = new GameScreen(53);
                game.showScreen(screen);
                screen.enter();
                this.dialogState = 0;
                break;
            }
        }
    }

    private void handleMode() {
        if (this.dropProb == 0 || this.itemIds == null || this.itemIds.length == 0) return;
        int tile;
        TileMap map = Game.getInstance().getStage().getMap();
        if ((tile = map.tileAt(((this.posY >> 10) - 1) / map.getTileWidth(), (this.posX >> 10) / map.getTileHeight()) & 63) != 0) {
            return;
        }
        if (MathUtil.random(100) < this.dropProb) {
            int pick = MathUtil.random(this.itemIds.length);
            Item it;
            if ((it = Item.loadById(this.itemIds[pick])) == null) return;
            it.setPosition(this.posX, this.posY);
        }
    }

    public final void setListener(Unit listener) {
        this.listener = listener;
    }

    // Switches state, picks the matching animation frame and notifies the stage.
    public synchronized final void setState(int new_state) {
        if (this.state == 0 && new_state != 1) return;
        if (this.state == new_state) return;
        this.state = (byte)new_state;
        switch (new_state) {
            case 2: {
                this.setFrame(this.startFrame);
                break;
            }
            case 3: {
                if (this.kind == 5 && this.layer == 0) {
                    this.idleFrame = (byte) MathUtil.random(8);
                }
                this.setFrame(this.idleFrame);
                break;
            }
            case 4: 
            case 15: {
                this.setFrame(this.hurtFrame);
                break;
            }
            case 5: 
            case 6: {
                if (this.mode == 0) {
                    this.setFrame(this.altFrame);
                } else {
                    this.setFrame(this.moveFrames[3]);
                }
                break;
            }
            case 7: 
            case 8: {
                this.setFrame(this.altFrame);
                break;
            }
            case 9: {
                this.setFrame(this.specialFrames[this.order]);
                break;
            }
            case 12: {
                this.setFrame(this.stunFrame);
                break;
            }
            case 14: {
                if (this.mode == 1 || this.mode == 4) {
                    this.setFrame(this.moveFrames[2]);
                    break;
                }
                if (this.mode != 2) break;
                this.setFrame(this.moveFrames[4]);
                break;
            }
            case 16: {
                this.setFrame(this.deathFrame);
                break;
            }
        }
        Stage stage;
        if ((stage = Game.getInstance().getStage()) != null) {
            stage.dispatchEvent(2, this, new Long(new_state));
        }
    }

    // Big per-type behavior dispatch; calls Effect.trigger for ability effects.
    public final void onUpdate() {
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
                                if (this.animation.isFrameDone(this.frame, this.tile)) {
                                    this.stop();
                                }
                                // falls through
                            }
                            case 10: {
                                if (this.animation.isFrameDone(this.frame, this.tile)) {
                                    this.setVelocityX((this.flags & 4) != 0 ? 8192 : -8192, 0);
                                    this.moveStep();
                                    this.stop();
                                }
                                break;
                            }
                            case 3: {
                                if (stage.getMode() != 2 && this.timer-- <= 0) {
                                    this.timer = 0;
                                    this.order = 0;
                                    if (this.order == 0) {
                                        this.extraByte = 0;
                                        this.setTarget(this.posX < player.getPosX() ? player.getPosX() - this.attackRange : player.getPosX() + this.attackRange, player.getPosY());
                                    }
                                }
                                break;
                            }
                            case 4: {
                                this.moveStep();
                                if (this.order == -1) {
                                    if (this.hasArrived()) {
                                        this.timer = this.attackFreq * this.health / this.maxHealth;
                                        this.stop();
                                    }
                                    break;
                                }
                                if (this.order == 0) {
                                    if (this.hasArrived()) {
                                        this.setFlags(this.posX < player.getPosX() ? (byte) 8 : (byte) 4);
                                        this.flinch();
                                    }
                                    break;
                                }
                                if (this.order == 1) {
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
                                        this.timer = this.attackFreq * this.health / this.maxHealth;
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
                                if (this.order == 0 && this.animation.isFrameDone(this.frame, this.tile)) {
                                    int[] bounds = this.getBounds();
                                    this.targetX = bounds[0] + MathUtil.random(map.getWidth() + bounds[0] - bounds[2]) << 10;
                                    this.targetY = bounds[1] + MathUtil.random(map.getHeight() + bounds[1] - bounds[3]) << 10;
                                    this.setTarget(this.targetX, this.targetY);
                                    this.order = -1;
                                }
                                break;
                            }
                            case 12: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.handleMode();
                                this.spawnAt(this.posX, this.posY);
                                break;
                            }
                            case 14: {
                                this.moveStep();
                                break;
                            }
                            case 16: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                if (this.health > 0) {
                                    this.stop();
                                    break;
                                }
                                this.setState(12);
                                break;
                            }
                        }
                        if (this.canAttack(player)) {
                            this.performAttack(player, null, this.extraByte);
                        }
                        return;
                    }
                    case 1: {
                        Game game = Game.getInstance();
                        Stage stage = game.getStage();
                        Player player = game.getPlayer();
                        Vector objects = stage.getSprites();
                        switch (this.state) {
                            case 2: {
                                if (this.animation.isFrameDone(this.frame, this.tile)) {
                                    this.stop();
                                    this.timer = this.attackFreq * this.health / this.maxHealth;
                                    this.order = -1;
                                }
                                break;
                            }
                            case 3: {
                                if (this.allTilesMatch(0)) {
                                    this.bounce();
                                    return;
                                }
                                if (stage.getMode() != 2 && this.timer-- <= 0) {
                                    this.timer = 0;
                                    if (Math.abs(this.posX - player.getPosX()) <= this.attackRange) {
                                        this.order = (byte) MathUtil.random(2);
                                        if (this.order == 0) {
                                            this.flinch();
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
                                if (stage.getMode() != 2 && Math.abs(this.posX - player.getPosX()) <= this.attackRange) {
                                    this.stop();
                                }
                                break;
                            }
                            case 5: {
                                this.moveStep();
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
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
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.setState(8);
                                break;
                            }
                            case 9: {
                                if ((this.tile & 1023) == 6) {
                                    Effect.trigger(this);
                                }
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.stop();
                                this.order = -1;
                                this.timer = this.attackFreq * this.health / this.maxHealth;
                                break;
                            }
                            case 10: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.setVelocityX((this.flags & 4) != 0 ? 8192 : -8192, 0);
                                this.moveStep();
                                this.stop();
                                break;
                            }
                            case 12: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.handleMode();
                                this.spawnAt(this.posX, this.posY);
                                break;
                            }
                            case 16: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                if (this.health > 0) {
                                    this.stop();
                                    break;
                                }
                                this.setState(12);
                                break;
                            }
                        }
                        if (Stage.currentLevel.equals("level0_1.luac")) {
                            for (int i = 0; i < objects.size(); ++i) {
                                Sprite other = (Sprite)objects.elementAt(i);
                                if (!this.canAttack(other)) continue;
                                if (this.order != -1) {
                                    this.extraByte = 4;
                                }
                                this.performAttack(other, null, this.extraByte);
                            }
                            return;
                        }
                        if (this.canAttack(player)) {
                            if (this.order != -1) {
                                this.extraByte = 4;
                            }
                            this.performAttack(player, null, this.extraByte);
                        }
                        return;
                    }
                    case 3: {
                        Game game;
                        Stage stage = (game = Game.getInstance()).getStage();
                        Player player = game.getPlayer();
                        switch (this.state) {
                            case 2: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.stop();
                                break;
                            }
                            case 3: {
                                if (this.allTilesMatch(0)) {
                                    this.bounce();
                                    return;
                                }
                                if (stage.getMode() != 2) {
                                    this.setFlags(this.posX < player.getPosX() ? (byte) 8 : (byte) 4);
                                    if (this.timer-- <= 0) {
                                        this.dialogState = 0;
                                        this.timer = 0;
                                        this.order = (byte) MathUtil.random(2);
                                        this.setTarget((this.flags & 4) != 0 ? player.getPosX() - 153600 : player.getPosX() + 153600, this.posY);
                                    }
                                }
                                break;
                            }
                            case 4: {
                                this.extraByte = 4;
                                this.moveStep();
                                if (!this.hasArrived()) break;
                                this.setFlags(this.posX < player.getPosX() ? (byte) 8 : (byte) 4);
                                if (this.dialogState == 0) {
                                    if (this.order == 0) {
                                        this.setTarget((this.flags & 4) != 0 ? player.getPosX() + 51200 : player.getPosX() - 51200, this.posY);
                                    } else {
                                        this.setTarget((this.flags & 4) != 0 ? player.getPosX() - 153600 : player.getPosX() + 153600, this.posY);
                                    }
                                    ++this.dialogState;
                                    break;
                                }
                                if (this.dialogState == 1) {
                                    if (this.order == 0) {
                                        this.flinch();
                                    } else {
                                        this.setTarget((this.flags & 4) != 0 ? player.getPosX() - 153600 : player.getPosX() + 153600, this.posY);
                                    }
                                    ++this.dialogState;
                                    break;
                                }
                                if (this.dialogState != 2) break;
                                this.stop();
                                this.timer = this.attackFreq * this.health / this.maxHealth;
                                this.order = -1;
                                this.extraByte = 0;
                                this.dialogState = 0;
                                break;
                            }
                            case 5: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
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
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.setState(8);
                                break;
                            }
                            case 9: {
                                this.extraByte = 3;
                                if ((this.tile & 1023) == 0) {
                                    Effect.trigger(this, 0, 5);
                                }
                                if (stage.getMode() != 2) {
                                    this.setFlags(this.posX < player.getPosX() ? (byte) 8 : (byte) 4);
                                }
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.stop();
                                this.timer = this.attackFreq * this.health / this.maxHealth;
                                this.order = -1;
                                this.extraByte = 0;
                                this.dialogState = 0;
                                break;
                            }
                            case 10: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.setVelocityX((this.flags & 4) != 0 ? 8192 : -8192, 0);
                                this.moveStep();
                                this.stop();
                                break;
                            }
                            case 12: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.handleMode();
                                this.spawnAt(this.posX, this.posY);
                                break;
                            }
                            case 16: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                if (this.health > 0) {
                                    this.stop();
                                    break;
                                }
                                this.setState(12);
                                break;
                            }
                        }
                        if (Stage.currentLevel.equals("level3_4.luac")) {
                            Vector objects = Game.getInstance().getStage().getSprites();
                            for (int i = 0; i < objects.size(); ++i) {
                                Sprite other;
                                if (!this.canAttack(other = (Sprite)objects.elementAt(i))) continue;
                                this.performAttack(other, null, this.extraByte);
                            }
                            return;
                        }
                        if (this.canAttack(player)) {
                            this.performAttack(player, null, this.extraByte);
                        }
                        return;
                    }
                    case 4: {
                        Game game;
                        Stage stage = (game = Game.getInstance()).getStage();
                        Player player = game.getPlayer();
                        switch (this.state) {
                            case 3: {
                                if (stage.getMode() == 2) break;
                                if (this.timer-- <= 0) {
                                    this.timer = 0;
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
                                    if ((dice = (byte)MathUtil.random(2)) == 0) {
                                        this.setTarget(160 + MathUtil.random(game.getStage().getMap().getWidth() - 320) << 10, this.posY);
                                        this.dialogState = 0;
                                        break;
                                    }
                                    this.flinch();
                                }
                                break;
                            }
                            case 4: {
                                this.moveStep();
                                if (stage.getMode() == 2) break;
                                if (!this.hasArrived()) break;
                                if (this.dialogState == 0) {
                                    TileMap m;
                                    this.setTarget(MathUtil.random((m = game.getStage().getMap()).getWidth()) << 10, this.posY);
                                } else if (this.dialogState == 1) {
                                    this.setTarget(this.homeX, this.posY);
                                } else if (this.dialogState == 2) {
                                    this.setFlags((byte)4);
                                    this.stop();
                                }
                                ++this.dialogState;
                                break;
                            }
                            case 9: {
                                if ((this.order == 0 && (this.tile & 1023) == 1) || (this.order == 1 && (this.tile & 1023) == 1)) {
                                    Effect.trigger(this, 0, 10);
                                }
                                if (this.order == 2 && (this.tile & 1023) == 1) {
                                    Effect.trigger(this, 0, 15);
                                }
                                if ((this.order == 4 && (this.tile & 1023) == 4) || (this.order == 3 && (this.tile & 1023) == 4)) {
                                    Effect.trigger(this, 0, 10);
                                }
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.stop();
                                this.order = -1;
                                this.timer = this.attackFreq * this.health / this.maxHealth;
                                break;
                            }
                            case 12: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.handleMode();
                                this.spawnAt(this.posX, this.posY);
                                break;
                            }
                            case 16: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.setState(12);
                                break;
                            }
                        }
                        if (this.canAttack(player)) {
                            this.performAttack(player, null, 3);
                        }
                        return;
                    }
                    case 5: {
                        Game game;
                        Stage stage = (game = Game.getInstance()).getStage();
                        Player player = game.getPlayer();
                        switch (this.state) {
                            case 2: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.stop();
                                break;
                            }
                            case 3: {
                                if (stage.getMode() == 2) break;
                                if (!MathUtil.overlaps(this.getVisualBounds(), player.getBounds())) break;
                                this.setTarget(this.posX < player.getPosX() ? player.getPosX() - this.attackRange : player.getPosX() + this.attackRange, player.getPosY() - 61440);
                                this.order = 0;
                                break;
                            }
                            case 4: {
                                this.moveStep();
                                if (!this.hasArrived()) break;
                                if (stage.getMode() != 2 && this.order != -1) {
                                    this.setFlags(this.posX < player.getPosX() ? (byte) 8 : (byte) 4);
                                    this.flinch();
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
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.setTarget(this.homeX, this.homeY);
                                this.order = -1;
                                this.timer = this.attackFreq * this.health / this.maxHealth;
                                break;
                            }
                            case 10: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.setVelocityX((this.flags & 4) != 0 ? 8192 : -8192, 0);
                                this.moveStep();
                                if (this.posX != this.homeX || this.posY != this.homeY) {
                                    this.setTarget(this.homeX, this.homeY);
                                }
                                this.stop();
                                break;
                            }
                            case 12: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.handleMode();
                                this.spawnAt(this.posX, this.posY);
                                break;
                            }
                            case 14: {
                                this.moveStep();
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
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                if (this.health > 0) {
                                    this.stop();
                                    break;
                                }
                                this.setState(12);
                                break;
                            }
                        }
                        if (this.canAttack(player)) {
                            this.performAttack(player, null, this.extraByte);
                        }
                        return;
                    }
                    case 6: 
                    case 10: 
                    case 11: 
                    case 12: {
                        Game game;
                        Stage stage = (game = Game.getInstance()).getStage();
                        Player player = game.getPlayer();
                        switch (this.state) {
                            case 2: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.stop();
                                break;
                            }
                            case 3: {
                                if (this.allTilesMatch(0)) {
                                    this.bounce();
                                    return;
                                }
                                if (stage.getMode() == 2) break;
                                if (this.timer-- > 0) break;
                                if (MathUtil.overlaps(this.getVisualBounds(), player.getBounds())) {
                                    if (Math.abs(this.posX - player.getPosX()) < this.attackRange) {
                                        this.order = 0;
                                        this.setFlags(this.posX < player.getPosX() ? (byte) 8 : (byte) 4);
                                        this.flinch();
                                        return;
                                    }
                                    this.applyMoveCode(this.posX > player.getPosX() ? 4 : 8);
                                    this.setState(4);
                                    break;
                                }
                                if (this.walkRange >= 0 && Math.abs(this.posX - this.homeX) > this.walkRange + 5120) {
                                    this.applyMoveCode(this.posX > this.homeX ? 4 : 8);
                                    this.setState(4);
                                    break;
                                }
                                if (this.walkRange == 0) break;
                                this.applyMoveCode(this.flags & 15);
                                this.setState(4);
                                break;
                            }
                            case 4: {
                                if (stage.getMode() == 2) {
                                    this.moveStep();
                                    return;
                                }
                                if (MathUtil.overlaps(this.getVisualBounds(), player.getBounds())) {
                                    if (Math.abs(this.posX - player.getPosX()) < this.attackRange) {
                                        this.order = 0;
                                        this.setFlags(this.posX < player.getPosX() ? (byte) 8 : (byte) 4);
                                        this.flinch();
                                        return;
                                    }
                                    if (this.clampStep(this.velX, 0) == 0 || !this.touchesHazard(2) && this.canStepDown(0)) {
                                        this.stop();
                                        this.timer = 10;
                                        return;
                                    }
                                } else {
                                    if (this.walkRange >= 0 && this.homeY == this.posY && ((this.flags & 4) != 0
                                            && this.homeX - this.posX > this.walkRange || (this.flags & 8) != 0 && this.posX - this.homeX > this.walkRange)
                                            || this.clampStep(this.velX, 0) == 0 || !this.touchesHazard(2) && this.canStepDown(0)) {
                                        this.velX = -this.velX;
                                        this.setFlags(this.velX > 0 ? (byte) 8 : (byte) 4);
                                        if (this.walkRange != -1 && (this.clampStep(this.velX, 0) == 0 || !this.touchesHazard(2) && this.canStepDown(0))) {
                                            this.walkRange = -1;
                                        }
                                        return;
                                    }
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
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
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
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.setState(8);
                                break;
                            }
                            case 9: {
                                if (this.animation.isFrameDone(this.frame, this.tile)) {
                                    Monster g;
                                    if (this.layer == 6 && (g = (Monster)stage.findSprite(2, 0)) != null) {
                                        g.owner = this;
                                        g.activate((this.flags & 4) != 0 ? this.posX - 24576 : this.posX + 24576, this.posY - 36864);
                                        g.setHome(g.getPosX(), g.getPosY());
                                        g.hurtFrame = 0;
                                        g.applyMoveCode((int)this.flags);
                                        g.setState(4);
                                    }
                                    this.setFlags(this.posX < player.getPosX() ? (byte) 8 : (byte) 4);
                                    this.stop();
                                    this.timer = this.attackFreq * this.health / this.maxHealth;
                                }
                                break;
                            }
                            case 10: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.setVelocityX((this.flags & 4) != 0 ? 8192 : -8192, 0);
                                this.moveStep();
                                this.stop();
                                break;
                            }
                            case 12: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                this.handleMode();
                                this.spawnAt(this.posX, this.posY);
                                break;
                            }
                            case 16: {
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
                                if (this.health > 0) {
                                    this.stop();
                                    break;
                                }
                                this.setState(12);
                                break;
                            }
                        }
                        if (this.canAttack(player)) {
                            this.performAttack(player, null, this.extraByte);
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
                                this.posX = (this.flags & 4) != 0 ? this.posX - this.speedX * 5 / 4 : this.posX + this.speedX * 5 / 4;
                                ++this.timer;
                                int delta = (this.speedY * 3 / 4 >> 10) * this.timer - (this.timer * this.timer << 1);
                                this.posY = this.homeY - (delta << 10);
                                if (!MathUtil.overlaps(player.getBounds(), this.getBounds()) && this.allTilesMatch(0)) {
                                    break;
                                }
                                Monster h;
                                if ((h = (Monster)game.getStage().findSprite(2, 1)) != null) {
                                    h.owner = this.owner;
                                    h.startFrame = 1;
                                    h.activate(this.posX, this.posY);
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
                                if (this.canAttack(player)) {
                                    this.performAttack(player, null, this.extraByte);
                                }
                                if (!this.animation.isFrameDone(this.frame, this.tile)) break;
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
                if (this.layer == 2) {
                    GameCanvas canvas = Game.getInstance().getCanvas();
                    this.posX = canvas.getScrollX() + 163840;
                    this.posY = canvas.getScrollY() + 122880;
                }
                switch (this.state) {
                    case 2: {
                        if (!this.animation.isFrameDone(this.frame, this.tile)) break;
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
                        if (this.animation.isFrameDone(this.frame, this.tile)) {
                            this.reset();
                            return;
                        }
                        for (int i = objects.size() - 1; i >= 0; --i) {
                            Sprite other;
                            if ((other = (Sprite)objects.elementAt(i)) == player) continue;
                            if (!this.canAttack(other)) continue;
                            player.performAttack(other, this.listener, 4);
                        }
                        return;
                    }
                    case 1: {
                        return;
                    }
                    case 2: {
                        this.moveStep();
                        if (this.animation.isFrameDone(this.frame, this.tile)) {
                            this.reset();
                            return;
                        }
                        for (int i = objects.size() - 1; i >= 0; --i) {
                            Sprite other;
                            if ((other = (Sprite)objects.elementAt(i)) == player) continue;
                            if (!this.canAttack(other)) continue;
                            player.performAttack(other, this.listener, 3);
                        }
                        break;
                    }
                }
                return;
            }
            case 6: {
                Player player = Game.getInstance().getPlayer();
                if (this.canAttack(player)) {
                    this.performAttack(player, null, this.extraByte);
                }
                return;
            }
        }
    }

    // Applies a hit: spawns hit effects, subtracts the damage and knocks back or kills.
    public final void interact(Sprite other, int type, int value, int value2) {
        Game game = Game.getInstance();
        Stage stage = game.getStage();
        if (!(other instanceof Monster)) {
            final Monster m;
            if ((m = (Monster) stage.findSprite(4, 0)) != null) {
                m.startFrame = (byte) type;
                m.flags = other.flags;
                m.activate(this.posX, this.posY - 49152);
            }
        }
        Monster fx0;
        if ((fx0 = (Monster) stage.findSprite(4, 1)) != null) {
            fx0.startFrame = (byte)MathUtil.random(4);
            fx0.activate(this.posX, this.posY - 49152);
        }

        // 20% chance of a screen effect on type 4 hits
        if (type == 4 && MathUtil.random(100) < 20) {
            final Monster fx2;
            if ((fx2 = (Monster) stage.findSprite(4, 2)) != null) {
                fx2.startFrame = 0;
                final GameCanvas canvas = Game.getInstance().getCanvas();
                fx2.activate(canvas.getScrollX() + 163840, canvas.getScrollY() + 122880);
            }
        }

        this.health -= (short) value;
        if (this.layer == 4) {
            if (this.health <= 0) {
                this.setState(16);
            }
        } else if (this.health <= 0) {
            this.launch(this.posX < other.getPosX() ? -this.speedX : this.speedX, -32768, 1);
            if (other instanceof Player) {
                ((Player) other).setExp(((Player) other).getExp2() + this.spare);
            }
        } else {
            this.flags &= 240;
            this.flags |= (other.flags & 4) != 0 ? (byte) 8 : 4;
            if (type == 0) {
                this.setFrame(this.moveFrames[0]);
                this.setState(10);
            } else if (type == 1) {
                this.setFrame(this.moveFrames[1]);
                this.setState(10);
            } else if (type == 2 || type == 3) {
                this.setFrame(this.moveFrames[2]);
                this.launch(this.posX < other.getPosX() ? -3072 : 3072, -28672, 3);
            } else if (type == 4) {
                int speed = this.speedX < 10240 ? 10240 : this.speedX;
                this.launch(this.posX < other.getPosX() ? -speed : speed, 10240, 4);
            } else if (type == 5) {
                this.launch(this.posX < other.getPosX() ? -12288 : 12288, -20480, 3);
            } else if (type == 6) {
                this.launch(this.posX < other.getPosX() ? -4096 : 4096, -36864, 1);
            }
        }
        if (value > 0) {
            this.showNumber(value, value2);
        }
    }

    public final void setHome(int x, int y) {
        this.homeX = x;
        this.homeY = y;
    }

    private int[] getVisualBounds() {
        int[] b = new int[4];
        System.arraycopy(this.visualData, 0, b, 0, this.visualData.length);
        return this.toScreenBounds(b);
    }

}
