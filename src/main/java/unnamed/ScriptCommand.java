/*
 * Implements the script commands that scripts reach through the global "game" table, such as
 * spawning the player and monsters, loading maps and sounds, opening windows, dialogs and screen
 * effects, and driving sprites and the camera. One ScriptCommand object exists per command name,
 * and its index both picks the name it is registered under and the case that runs in invoke.
 * register builds those objects once, stores them in a fresh "game" table, and the script runner
 * later calls invoke with the argument stack. Each case reads its arguments from that stack, works
 * on the Game singleton and its stage, player or canvas, pushes any results back onto the same
 * stack and returns how many it pushed. Coordinates cross the script boundary as whole units and
 * are shifted left by 10 on the way in and right by 10 on the way out.
 */
package unnamed;

// Script commands registered under the global "game" table.
public final class ScriptCommand implements ScriptFunction {

    /**
     * Slot i holds the name of command i, and invoke's case i implements it, so a name and its
     * case must move together. The order of the assignments below does not matter. All 35 slots
     * are filled, so register puts no null key into the table.
     */
    private static final String[] commandNames = new String[35];

    static {
        commandNames[0] = "createPlayer";
        commandNames[10] = "getPlayerInfo";
        commandNames[9] = "addMaps";
        commandNames[1] = "createActor";
        commandNames[2] = "loadMap";
        commandNames[6] = "addComponent";
        commandNames[7] = "dialog";
        commandNames[8] = "lockTransfer";
        commandNames[4] = "loadSound";
        commandNames[3] = "getDeviceInfo";
        commandNames[5] = "enterGame";
        commandNames[11] = "setStoryState";
        commandNames[12] = "getStoryState";
        commandNames[13] = "save";
        commandNames[14] = "addItems";
        commandNames[15] = "addSkills";
        commandNames[16] = "getInfo";
        commandNames[18] = "show";
        commandNames[17] = "hide";
        commandNames[21] = "attack";
        commandNames[19] = "moveTo";
        commandNames[20] = "threw";
        commandNames[22] = "turn";
        commandNames[23] = "jump";
        commandNames[24] = "action";
        commandNames[25] = "setFocus";
        commandNames[26] = "mapLock";
        commandNames[29] = "setWinEffect";
        commandNames[27] = "sceneEffect";
        commandNames[32] = "removeComponent";
        commandNames[30] = "tip";
        commandNames[28] = "setSceneBg";
        commandNames[31] = "setScriptMode";
        commandNames[33] = "key";
        commandNames[34] = "keyChange";
    }

    /**
     * Created lazily by initInstances and shared by every later register call, so each runner's
     * "game" table holds the same command objects.
     */
    private static ScriptCommand[] instances;
    /**
     * Fixed at construction; it selects both the name in commandNames and the switch case in
     * invoke.
     */
    private int index;

    private ScriptCommand(int index) {
        this.index = index;
    }

    // Registers every command in a new "game" table of the runner's globals.
    public static void register(ScriptRunner runner) {
        // Must run before the loop, because the loop reads instances[i] for every name.
        initInstances();
        DataNode gameTable = new ScriptTableImpl();
        // Each call stores a brand-new table under "game", replacing any table the runner already
        // had there.
        runner.getGlobals().put("game", gameTable);
        for (int i = 0; i < commandNames.length; ++i) {
            gameTable.put(commandNames[i], instances[i]);
        }
    }

    /**
     * The lock together with the null check lets only the first caller build the array, so
     * concurrent registrations cannot create two sets of command objects.
     */
    private static synchronized void initInstances() {
        if ( instances == null ) {
            instances = new ScriptCommand[commandNames.length];
            for ( int i = 0; i < instances.length; ++i )
                instances[i] = new ScriptCommand( i );
        }
    }

    /**
     * Yields the script-visible name, for example "game.createPlayer" for index 0.
     */
    public final String toString() {
        if (index < commandNames.length) {
            return new StringBuffer().append("game.").append(commandNames[index]).toString();
        }
        return super.toString();
    }

    /**
     * Arguments are read from zero-based positions in args, and any results are pushed back onto
     * args; the return value equals the number of values pushed, for example 2 for getDeviceInfo.
     * An index without a case runs the default and returns 0.
     */
    public final int invoke(ScriptArgs args, int argCount) {
        switch (index) {

            // createPlayer
            case 0: {
                // A null table is allowed here; every property then keeps the default set below.
                DataNode props = (DataNode) args.get(0);
                int x = 0;
                int y = 0;
                int direction = 8;
                boolean visible = true;
                byte level = 0;
                DataNode baseProp = null;
                if (props != null) {
                    if (props.get("x") != null) {
                        // x and y are given in whole script units; they are shifted left by 10
                        // only when the player is placed.
                        x = (int) Values.toLong(props.get("x")).longValue();
                    }
                    if (props.get("y") != null) {
                        y = (int) Values.toLong(props.get("y")).longValue();
                    }
                    if (props.get("level") != null) {
                        level = (byte) Values.toLong(props.get("level")).longValue();
                    }
                    if (props.get("direction") != null) {
                        String directionName = Values.toStr(props.get("direction"));
                        if (directionName.toLowerCase().equals("left")) {
                            direction = 4;
                        }
                    }
                    // The key is spelled "visable", and its value is cast to Boolean, so any
                    // non-boolean value throws ClassCastException.
                    if (props.get("visable") != null) {
                        visible = (Boolean) props.get("visable");
                    }
                    baseProp = (DataNode) props.get("base_prop");
                }
                Game game = Game.getInstance();
                Stage stage = game.getStage();
                // An existing player is reused, so calling createPlayer again updates that player
                // instead of creating a second one.
                Sprite player = game.getPlayer();
                if (player == null) {
                    player = new Player();
                }
                // Zero doubles as "not given", so this command cannot set a level of 0.
                if (level != 0) {
                    player.setLevel(level);
                }
                // Only a player sitting exactly at the origin is placed, which keeps an existing
                // player's position; for x=3 and y=2 the player lands at 3072 and 2048.
                if ((player.getPosX() == 0) && (player.getPosY() == 0)) {
                    player.placeAt(x << 10, y << 10, (byte) direction);
                }
                player.state = 1;
                // A player created with visable set to false is not stored in Game and is not
                // stopped, but it is still added to the stage and returned.
                if (visible) {
                    game.setPlayer(player);
                    player.stop();
                }
                if (baseProp != null) {
                    player.applyProps(baseProp, null);
                }
                if (stage != null) {
                    if (stage.getSprites() != null) {
                        // The membership check keeps a repeated createPlayer from adding the same
                        // player to the stage twice.
                        if (stage.getSprites().contains(player) == false) {
                            stage.add(player);
                        }
                    }
                }
                args.push(player);
                return 1;
            }

            // createActor
            case 1: {
                // Unlike createPlayer, props is dereferenced without a null check, so the first
                // argument must be a table.
                DataNode props = (DataNode) args.get(0);
                String aniFile = null;
                int actorClass = 0;
                int subclass = -1;
                int x = 0;
                int y = 0;
                int direction = 8;
                int action = -1;
                boolean visible = true;
                int count = 1;
                String name = null;
                byte level = 1;
                // An optional second argument sets how many identical actors to create, for
                // example 3 creates three.
                if (argCount == 2) {
                    count = (int) Values.toLong(args.get(1)).longValue();
                }
                Game game = Game.getInstance();
                Object value;
                if ((value = props.get("anifile")) != null) {
                    aniFile = Values.toStr(value);
                }
                if ((value = props.get("name")) != null) {
                    name = Values.toStr(value);
                }
                if ((value = props.get("class")) != null) {
                    actorClass = (int) Values.toLong(value).longValue();
                }
                if ((value = props.get("subclass")) != null) {
                    subclass = (int) Values.toLong(value).longValue();
                }
                if ((value = props.get("level")) != null) {
                    level = (byte) Values.toLong(value).longValue();
                }
                // y is read only when x is present, and both are shifted here; x=4 becomes 4096.
                if ((value = props.get("x")) != null) {
                    x = (int) Values.toLong(value).longValue();
                    x <<= 10;
                    y = (int) Values.toLong(props.get("y")).longValue();
                    y <<= 10;
                }
                if (props.get("direction") != null) {
                    String directionName = Values.toStr(props.get("direction"));
                    if (directionName.toLowerCase().equals("left")) {
                        direction = 4;
                    }
                }
                if ((value = props.get("visable")) != null) {
                    visible = (Boolean) value;
                }
                if ((value = props.get("action")) != null) {
                    action = (int) Values.toLong(value).longValue();
                }
                DataNode baseProp = (DataNode) props.get("base_prop");
                DataNode dropItems = (DataNode) props.get("drop_item");
                Stage stage = game.getStage();
                Monster actor = null;
                // Every actor gets the same properties and is added to the stage, but only the
                // last one is pushed. With a count of 0 or less no actor is made and null is
                // pushed.
                for (int n = 0; n < count; ++n) {
                    actor = new Monster(actorClass, subclass);
                    actor.setLevel(level);
                    Animation animation = Animation.byName(aniFile);
                    if (animation != null) {
                        actor.setAnimation(animation);
                    }
                    if (name != null) {
                        actor.setLabel(name);
                    }
                    // The position (0, 0) means "not given", so such an actor is neither placed
                    // nor given a home.
                    if ((x != 0) || (y != 0)) {
                        actor.placeAt(x, y, (byte) direction);
                        actor.setHome(x, y);
                    }
                    // Only visible actors get state 1 and are stopped; invisible ones keep their
                    // construction state.
                    if (visible) {
                        actor.state = 1;
                        actor.stop();
                    }
                    // The default of -1 leaves the actor's frame as the constructor set it.
                    if (action != -1) {
                        actor.setFrame(action);
                    }
                    if (baseProp != null) {
                        // Drop items are applied only together with base_prop; a drop_item table
                        // without base_prop is ignored.
                        actor.applyProps(baseProp, dropItems);
                    }
                    if (stage != null) {
                        stage.add(actor);
                    }
                }
                args.push(actor);
                return 1;
            }

            // loadMap
            case 2: {
                return ScriptCommand.loadMap(args);
            }

            // getDeviceInfo
            case 3: {
                // These are fixed values, and both are pushed, so the command returns 2.
                int deviceWidth = 320;
                int deviceHeight = 240;
                args.push(new Long(deviceWidth));
                args.push(new Long(deviceHeight));
                return 2;
            }

            // loadSound
            case 4: {
                // When there is no controller the music name is read and then dropped without any
                // effect.
                String musicName = Values.toStr(args.get(0));
                Controller controller = Game.getInstance().getController();
                if (controller != null) {
                    controller.playMusic(musicName);
                }
                return 0;
            }

            // enterGame
            case 5: {
                // A negative scene index is ignored and the scene stays as it is.
                int sceneIndex = (int) Values.toLong(args.get(0)).longValue();
                if (sceneIndex >= 0) {
                    Game.getInstance().setScene(sceneIndex);
                }
                return 0;
            }

            // addComponent
            case 6: {
                Element container;
                DataNode windowProps;
                // With one argument the stage is the container and the argument is the window
                // table; with two, the first is the container and the second the table. dialog,
                // sceneEffect, tip and removeComponent follow the same pattern.
                if (argCount == 1) {
                    container = Game.getInstance().getStage();
                    windowProps = (DataNode) args.get(0);
                } else {
                    container = (Element) args.get(0);
                    windowProps = (DataNode) args.get(1);
                }
                if ((container != null) && (windowProps != null)) {
                    Element newWindow = ScriptCommand.createWindow(windowProps);
                    if (newWindow != null) {
                        container.add(newWindow);
                    }
                    // createWindow returns null only for a null table, which was ruled out above,
                    // so a Window is pushed here.
                    args.push(newWindow);
                    return 1;
                }
                return 0;
            }

            // dialog
            case 7: {
                Player player = Game.getInstance().getPlayer();
                // A player at zero or negative health is set back to 1 and stopped before the
                // dialog opens.
                if (player != null && player.getHealth() <= 0) {
                    player.setHealth(1);
                    player.stop();
                }
                Element container;
                DataNode dialogData;
                if (argCount == 1) {
                    container = Game.getInstance().getStage();
                    dialogData = (DataNode) args.get(0);
                } else {
                    container = (Element) args.get(0);
                    dialogData = (DataNode) args.get(1);
                }
                if ((container == null) || (dialogData == null)) {
                    return 0;
                }
                if (player != null) {
                    // Only a player in state 4 is stopped here; players in other states keep
                    // running while the dialog is shown.
                    if (player.state == 4) {
                        player.stop();
                    }
                }
                Element dialog = new ScrollDialog(dialogData);
                // The dialog is shown on the container and nothing is pushed, so scripts get no
                // handle to it.
                container.showScreen(dialog);
                return 0;
            }

            // lockTransfer
            case 8: {
                // The argument must be a Boolean; true or false is passed straight to the stage's
                // pause setting.
                boolean lock = (Boolean) args.get(0);
                Stage stage = Game.getInstance().getStage();
                if (stage != null) {
                    stage.setPaused(lock);
                }
                return 0;
            }

            // addMaps
            case 9: {
                DataNode maps = (DataNode) args.get(0);
                Player player = Game.getInstance().getPlayer();
                if ((maps != null) && (player != null)) {
                    Game game = Game.getInstance();
                    ScriptRunner runner = game.getScriptRunner();
                    // Calls the script global "gameMapGroup" with no arguments and takes position
                    // 1 of the returned table as the list of map entries.
                    Closure mapGroupScript = (Closure) runner.getGlobals().get("gameMapGroup");
                    DataNode result = (DataNode) runner.call(mapGroupScript, null, null, null);
                    DataNode mapGroup = (DataNode) result.get(1);
                    StringBuffer text = new StringBuffer();
                    text.append(Game.getText(200));
                    boolean added = false;
                    int mapCount = maps.size();
                    // Script lists are read from position 1 through size. Maps whose status flag
                    // is already set are skipped and new ones get the flag, so repeating the same
                    // call adds nothing and shows no text.
                    for (int idx = 1; idx <= mapCount; ++idx) {
                        byte mapId = (byte) Values.toLong(maps.get(idx)).longValue();
                        if (player.hasStatusFlag(mapId) == false) {
                            added = true;
                            player.setStatusFlag(mapId);
                            // The entry table is one-based while map ids start at 0, so map id 0
                            // reads entry 1 and map id 5 reads entry 6.
                            DataNode mapEntry = (DataNode) mapGroup.get(mapId + 1);
                            DataNode mapName = (DataNode) mapEntry.get("name");
                            text.append(Values.toStr(mapName.get(1)));
                            // A separator follows each newly added name unless that map sits at
                            // the last position of the input list.
                            if (idx < mapCount) {
                                text.append("\uff0c");
                            }
                        }
                    }
                    // The message appears only when at least one map was new; otherwise the prefix
                    // from Game.getText(200) is discarded.
                    if (added) {
                        player.showText(text.toString(), 1);
                    }
                }
                return 0;
            }

            // getPlayerInfo
            case 10: {
                // The player is used without a null check, so this command needs an existing
                // player.
                Player player = Game.getInstance().getPlayer();
                DataNode info = new ScriptTableImpl();
                info.put("hp", new Long(player.getHealth()));
                info.put("maxHp", new Long(player.getMaxHealth()));
                info.put("mp", new Long(player.getEnergy()));
                info.put("maxMp", new Long(player.getMaxEnergy()));
                // Positions are converted back to whole units by shifting right by 10, so 5120
                // becomes 5.
                info.put("x", new Long(player.getPosX() >> 10));
                info.put("y", new Long(player.getPosY() >> 10));
                args.push(info);
                return 1;
            }

            // setStoryState
            case 11: {
                int storyState = (int) Values.toLong(args.get(0)).longValue();
                Game.getInstance().setStoryState(storyState);
                return 0;
            }

            // getStoryState
            case 12: {
                int state = Game.getInstance().getStoryState();
                args.push(new Long(state));
                return 1;
            }

            // save
            case 13: {
                Game.getInstance().save();
                return 0;
            }

            // addItems
            case 14: {
                return ScriptCommand.addItems(args);
            }

            // addSkills
            case 15: {
                return ScriptCommand.addSkills(args);
            }

            // getInfo
            case 16: {
                // The argument must be a Monster; only its position is reported, in whole units.
                Monster monster = (Monster) args.get(0);
                DataNode info = new ScriptTableImpl();
                info.put("x", new Long(monster.getPosX() >> 10));
                info.put("y", new Long(monster.getPosY() >> 10));
                args.push(info);
                return 1;
            }

            // hide
            case 17: {
                Sprite sprite = (Sprite) args.get(0);
                // Only the state changes; position and frame are untouched.
                sprite.state = 1;
                return 0;
            }

            // show
            case 18: {
                Sprite sprite = (Sprite) args.get(0);
                // The current frame is saved and restored after activate, so show keeps the frame
                // the sprite had before the call.
                int action = sprite.getFrame();
                // With three arguments the sprite is activated at the given whole-unit position;
                // otherwise at its current position, which is already shifted and so is not
                // shifted again.
                if (argCount >= 3) {
                    sprite.activate((int) Values.toLong(args.get(1)).longValue() << 10,
                        (int) Values.toLong(args.get(2)).longValue() << 10);
                } else {
                    sprite.activate(sprite.getPosX(), sprite.getPosY());
                }
                sprite.setFrame(action);
                return 0;
            }

            // moveTo
            case 19: {
                Sprite sprite = (Sprite) args.get(0);
                int targetX = (int) Values.toLong(args.get(1)).longValue() << 10;
                int targetY = sprite.getPosY();
                // A grounded sprite keeps its current Y and only moves horizontally; only a sprite
                // off the ground reads the third argument as its target Y.
                boolean grounded = sprite.isGrounded();
                if (grounded == false) {
                    targetY = (int) Values.toLong(args.get(2)).longValue() << 10;
                }
                sprite.setTarget(targetX, targetY);
                return 0;
            }

            // threw
            case 20: {
                Sprite sprite = (Sprite) args.get(0);
                // The defaults equal 10 and 32 whole units (10 << 10 and 32 << 10); explicit
                // speeds are given as whole units and shifted the same way.
                int speedX = 10240;
                int speedY = 32768;
                if (argCount >= 3) {
                    speedX = (int) Values.toLong(args.get(1)).longValue() << 10;
                    speedY = (int) Values.toLong(args.get(2)).longValue() << 10;
                }
                sprite.launch(speedX, speedY, 3);
                return 0;
            }

            // attack
            case 21: {
                Sprite sprite = (Sprite) args.get(0);
                // Without a second argument, order 0 is set before the attack starts.
                byte order = 0;
                if (argCount >= 2) {
                    order = (byte) Values.toLong(args.get(1)).longValue();
                }
                sprite.setOrder(order);
                sprite.startAttack();
                return 0;
            }

            // turn
            case 22: {
                Sprite sprite = (Sprite) args.get(0);
                // The number is cut to a byte and passed to setFlags as is.
                byte direction = (byte) Values.toLong(args.get(1)).longValue();
                sprite.setFlags(direction);
                return 0;
            }

            // jump
            case 23: {
                Sprite sprite = (Sprite) args.get(0);
                byte moveCode = (byte) Values.toLong(args.get(1)).longValue();
                // The move code is applied before the sprite enters state 7.
                sprite.applyMoveCode(moveCode);
                sprite.setState(7);
                return 0;
            }

            // action
            case 24: {
                Sprite sprite = (Sprite) args.get(0);
                int action = (int) Values.toLong(args.get(1)).longValue();
                // The frame is set first so that trigger runs with the chosen action already in
                // place.
                sprite.setFrame(action);
                sprite.trigger(true);
                return 0;
            }

            // setFocus
            case 25: {
                Sprite sprite = (Sprite) args.get(0);
                // The canvas is used without a null check.
                GameCanvas camera = Game.getInstance().getCanvas();
                camera.focus(sprite);
                return 0;
            }

            // mapLock
            case 26: {
                boolean lock = (Boolean) args.get(0);
                GameCanvas camera = Game.getInstance().getCanvas();
                // true locks the camera and false unlocks it; the argument must be a Boolean.
                if (lock) {
                    camera.lockCamera();
                } else {
                    camera.unlockCamera();
                }
                return 0;
            }

            // sceneEffect
            case 27: {
                Element container;
                DataNode effectProps;
                if (argCount == 1) {
                    container = Game.getInstance().getStage();
                    effectProps = (DataNode) args.get(0);
                } else {
                    container = (Element) args.get(0);
                    effectProps = (DataNode) args.get(1);
                }
                if ((container == null) || (effectProps == null)) {
                    return 0;
                }
                // The effect is added to the container and also pushed, so the script can later
                // remove it.
                Element effect = ScriptCommand.createScreenEffect(effectProps);
                container.add(effect);
                args.push(effect);
                return 1;
            }

            // setSceneBg
            case 28: {
                Stage stage = Game.getInstance().getStage();
                if (stage != null) {
                    String imageName = Values.toStr(args.get(0));
                    // Both arguments are read only when a stage exists, and the second must be a
                    // Boolean.
                    boolean center = ((Boolean) args.get(1)).booleanValue();
                    stage.showImage(imageName, center);
                }
                return 0;
            }

            // setWinEffect
            case 29: {
                // There is no stage fallback here: the first argument must be the container and
                // the second the effect type.
                Element container = (Element) args.get(0);
                byte effectType = (byte) Values.toLong(args.get(1)).longValue();
                Element screen = new ScreenTransition(effectType);
                // Types 21 and 22 need a third table argument with startY, endY, brightTick,
                // darkTick and shadeTick, and they start hidden until the transition shows itself.
                if ((effectType == 22) || (effectType == 21)) {
                    DataNode configProps = (DataNode) args.get(2);
                    int startY = (int) Values.toLong(configProps.get("startY")).longValue();
                    int endY = (int) Values.toLong(configProps.get("endY")).longValue();
                    int brightTick = (int) Values.toLong(configProps.get("brightTick")).longValue();
                    int darkTick = (int) Values.toLong(configProps.get("darkTick")).longValue();
                    int shadeTick = (int) Values.toLong(configProps.get("shadeTick")).longValue();
                    screen.setVisible(false);
                    ((ScreenTransition) screen).configure(startY, endY, brightTick, darkTick, shadeTick);
                }
                container.showScreen(screen);
                return 0;
            }

            // tip
            case 30: {
                Element container;
                DataNode tipData;
                if (argCount == 1) {
                    container = Game.getInstance().getStage();
                    tipData = (DataNode) args.get(0);
                } else {
                    container = (Element) args.get(0);
                    tipData = (DataNode) args.get(1);
                }
                if ((container == null) || (tipData == null)) {
                    return 0;
                }
                // Every key is read without a default, so the tip table must contain x, y, tip,
                // ok, cancel and color.
                int x = (int) Values.toLong(tipData.get("x")).longValue();
                int y = (int) Values.toLong(tipData.get("y")).longValue();
                String tipText = Values.toStr(tipData.get("tip"));
                String confirmText = Values.toStr(tipData.get("ok"));
                String cancelText = Values.toStr(tipData.get("cancel"));
                int color = (int) Values.toLong(tipData.get("color")).longValue();
                DialogBox dialogBox = new DialogBox(x, y, tipText, confirmText, cancelText,
                    color);
                container.showScreen(dialogBox);
                return 0;
            }

            // setScriptMode
            case 31: {
                boolean scriptMode = (Boolean) args.get(0);
                Stage stage = Game.getInstance().getStage();
                if (stage != null) {
                    // true maps to mode 2 and false to mode 0.
                    byte mode = scriptMode ? (byte) 2 : (byte) 0;
                    stage.setMode(mode);
                }
                return 0;
            }

            // removeComponent
            case 32: {
                Element container;
                if (argCount == 1) {
                    container = Game.getInstance().getStage();
                } else {
                    container = (Element) args.get(0);
                }
                if (container != null) {
                    // The element to remove is always the last argument: position 0 with one
                    // argument, position 1 with two.
                    container.remove((Element) args.get(argCount - 1));
                }
                return 0;
            }

            // key
            case 33: {
                byte keyCode = (byte) Values.toLong(args.get(0)).longValue();
                Game game = Game.getInstance();
                Player player = game.getPlayer();
                if (player != null) {
                    // trigger runs before the key code is handed to the player's input handling
                    // with 0 as the second value.
                    player.trigger(true);
                    player.handleInput(keyCode, 0);
                }
                return 0;
            }

            // keyChange
            case 34: {
                byte keyCode = (byte) Values.toLong(args.get(0)).longValue();
                boolean enabled = (Boolean) args.get(1);
                Game game = Game.getInstance();
                Stage stage = game.getStage();
                if (stage != null) {
                    // The code is cut to a byte before it is used as a binding key, and its
                    // enabled flag is set on the stage.
                    stage.keyBindings.set(keyCode, enabled);
                }
                return 0;
            }

            default: {
                return 0;
            }
        }
    }

    /**
     * Expects five arguments in order: name, repeating flag, margin, buffered flag and an optional
     * list of front layers. The one-based list is copied into a zero-based byte array, so {3, 5}
     * becomes [3, 5]; a null list leaves frontLayers null. The new map is put on the canvas and
     * pushed.
     */
    private static int loadMap(ScriptArgs args) {
        // The stage is used without a null check, so a stage must exist before loadMap is called.
        Stage stage = Game.getInstance().getStage();
        String mapName = Values.toStr(args.get(0));
        boolean repeating = (Boolean) args.get(1);
        int margin = (int) Values.toLong(args.get(2)).longValue();
        boolean buffered = (Boolean) args.get(3);
        DataNode frontLayersNode = (DataNode) args.get(4);
        byte[] frontLayers = null;
        if (frontLayersNode != null) {
            frontLayers = new byte[frontLayersNode.size()];
            for (int idx = 1; idx <= frontLayersNode.size(); ++idx) {
                frontLayers[(idx - 1)] = (byte) Values.toLong(frontLayersNode.get(idx)).longValue();
            }
        }
        TileMap newMap = stage.createMap(mapName, repeating, margin, buffered,
            frontLayers);
        Game.getInstance().getCanvas().setMap(newMap);
        args.push(newMap);
        return 1;
    }

    /**
     * Builds a Window from a table. x, y, width, height and win_type are read without defaults,
     * align and id fall back to 0, and the "win" value is passed through as is. A null table gives
     * null.
     */
    public static Element createWindow(DataNode props) {
        if (props == null) {
            return null;
        }
        int align = 0;
        int id = 0;
        int x = (int) Values.toLong(props.get("x")).longValue();
        int y = (int) Values.toLong(props.get("y")).longValue();
        int width = (int) Values.toLong(props.get("width")).longValue();
        int height = (int) Values.toLong(props.get("height")).longValue();
        int winType = (int) Values.toLong(props.get("win_type")).longValue();
        Object value = props.get("align");
        if (value != null) {
            align = (int) Values.toLong(value).longValue();
        }
        Object win = props.get("win");
        value = props.get("id");
        if (value != null) {
            id = (int) Values.toLong(value).longValue();
        }
        return new Window(x, y, width, height, winType, win, id, align);
    }

    /**
     * The "effect" key picks the kind. Types 0 to 3 build a 320 by 240 effect with optional color
     * and "frequence" values, type 4 builds a sprite swarm, and any other type returns null.
     */
    public static Element createScreenEffect(DataNode props) {
        if (props == null) {
            return null;
        }
        int effectType = (int) Values.toLong(props.get("effect")).longValue();
        BaseScreen effect = null;
        Object value;
        switch (effectType) {
            case 0:
                effect = new ParticleScreen(320, 240);
                value = props.get("wind");
                if (value != null) {
                    ((ParticleScreen) effect).setWind((int) Values.toLong(value).longValue());
                }
                value = props.get("color");
                if (value != null) {
                    ((ParticleScreen) effect).setColor((int) Values.toLong(value).longValue());
                }
                // "frequence" means something different for each type: spawn count here, period
                // for type 1, duration for type 2 and density for type 3. When the key is missing,
                // that value is simply not set.
                value = props.get("frequence");
                if (value == null) {
                    break;
                }
                ((ParticleScreen) effect).setSpawnCount((int) Values.toLong(value).longValue());
                break;
            case 1:
                effect = new ColorFlicker(320, 240);
                value = props.get("color");
                if (value != null) {
                    ((ColorFlicker) effect).setColor((int) Values.toLong(value).longValue());
                }
                value = props.get("frequence");
                if (value == null) {
                    break;
                }
                ((ColorFlicker) effect).setPeriod((int) Values.toLong(value).longValue());
                break;
            case 2:
                effect = new ColorFade(320, 240);
                value = props.get("color");
                if (value != null) {
                    ((ColorFade) effect).setColor((int) Values.toLong(value).longValue());
                }
                value = props.get("frequence");
                if (value == null) {
                    break;
                }
                ((ColorFade) effect).setDuration((int) Values.toLong(value).longValue());
                break;
            case 3:
                effect = new ParticleEffect(320, 240);
                value = props.get("color");
                if (value != null) {
                    ((ParticleEffect) effect).setColor((int) Values.toLong(value).longValue());
                }
                value = props.get("frequence");
                if (value == null) {
                    break;
                }
                ((ParticleEffect) effect).setDensity((int) Values.toLong(value).longValue());
                break;
            case 4:
                // Type 4 reads every key without defaults, so animation, count, up and actions
                // must all be present.
                String animation = Values.toStr(props.get("animation"));
                int count = (int) Values.toLong(props.get("count")).longValue();
                boolean up = (Boolean) props.get("up");
                DataNode actionsNode = (DataNode) props.get("actions");
                // The one-based actions list is copied into a zero-based byte array, the same way
                // loadMap copies its layers.
                byte[] actions = new byte[actionsNode.size()];
                for (int idx = 1; idx <= actionsNode.size(); ++idx) {
                    actions[(idx - 1)] = (byte) Values.toLong(actionsNode.get(idx)).longValue();
                }
                effect = new SpriteSwarm(animation, count, actions, up);
                break;
            default:
                break;
        }
        return effect;
    }

    /**
     * Each id in the one-based list loads an Item, adds one of it to the player and appends its
     * name in brackets after the prefix from Game.getText(199). For ids {3, 7} the text is the
     * prefix, then "[name of 3]", a separator and "[name of 7]". The message is shown whenever
     * both the list and the player exist, even when the list is empty.
     */
    private static int addItems(ScriptArgs args) {
        DataNode items = (DataNode) args.get(0);
        Player player = Game.getInstance().getPlayer();
        if ((items != null) && (player != null)) {
            int count = items.size();
            StringBuffer text = new StringBuffer();
            text.append(Game.getText(199));
            for (int idx = 1; idx <= count; ++idx) {
                int itemId = (int) Values.toLong(items.get(idx)).longValue();
                Item item = Item.loadById(itemId);
                player.addItem(item, 1);
                text.append("[");
                text.append(item.getName());
                text.append("]");
                if (idx < count) {
                    text.append("\uff0c");
                }
            }
            player.showTextColored(text.toString(), 0,
                16711680L);
        }
        return 0;
    }

    private static int addSkills(ScriptArgs args) {
        DataNode skills = (DataNode) args.get(0);
        Player player = Game.getInstance().getPlayer();
        if ((skills != null) && (player != null)) {
            int count = skills.size();
            for (int idx = 1; idx <= count; ++idx) {
                int skillId = (int) Values.toLong(skills.get(idx)).longValue();
                // Ids above 8 are skipped, while smaller ids, including negative ones, pass
                // through.
                if (skillId > 8) continue;
                // A new Unit is made for each accepted id, so a repeated id attaches a second
                // unit.
                Unit unit = new Unit(skillId);
                player.attach(unit);
            }
        }
        return 0;
    }
}
