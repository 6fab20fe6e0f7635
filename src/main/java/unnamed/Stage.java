package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level: its tile map, sprites and ground items, the level script that
 * builds it and hears its events, and the play input.
 */
public final class Stage extends BaseScreen implements Element {

    /** The running level script's name. */
    public static String currentLevel = "";

    /** Keys the level script has switched off (game.keyChange). */
    final KeyBindings keyBindings = new KeyBindings();

    private final Vector sprites = new Vector(16, 8);
    private final Vector items = new Vector(4, 4);
    private final TouchControls touchControls = new TouchControls();
    private TileMap map;
    private byte mode;
    private boolean paused;
    private Image background;
    private boolean backgroundCentred;
    private Closure eventHandler;
    private int[] cameraFocus;
    private Object dialogResult;

    /** Runs scene group << 16 | scene's level script: level<group>_<scene>.luac. */
    public final void prepare(int scene) {
        // The group is in the high 16 bits: 0x00020003 runs "level2_3.luac".
        currentLevel = "level" + (scene >> 16) + "_" + (scene & 0xFFFF) + ".luac";
        ScriptRunner runner = Game.getInstance().getScriptRunner();
        Object handler = runner.call(ScriptRunner.load(currentLevel, runner.getGlobals()), this, null, null);
        // The script's return value is its event handler; anything but a Closure means the level
        // hears no events.
        eventHandler = handler instanceof Closure ? (Closure) handler : null;
    }

    /** Hands a stage event to the level script's handler: id, sprite, value. */
    public final void dispatchEvent(int id, Sprite sprite, Object value) {
        if (eventHandler != null)
            Game.getInstance().getScriptRunner().call(eventHandler, new Long(id), sprite, value);
    }

    /**
     * A dialog over the level reports to the level script when it closes:
     * event 1, with the button pressed (0 ok, 1 cancel) when it had buttons.
     */
    public final void onEvent(int type, Object source, Object value) {
        if (type == 1) {
            // Type 1 stores the pressed button for the close (type 0) that follows. A dialog
            // closed without type 1 reports null, and the result is cleared after each close.
            dialogResult = new Long(((Integer) value).intValue() & 0xFFFF);
        } else if (type == 0 && (source instanceof DialogBox || source instanceof ScrollDialog)) {
            Object result = dialogResult;
            dialogResult = null;
            dispatchEvent(1, null, result);
        }
    }

    /** An element shown hidden (a configured screen effect) plays over the level as an overlay and leaves it running. */
    public final void showScreen(Element child) {
        if (child != null && !child.isVisible()) {
            child.setVisible(true);
            add(child);
        } else
            super.showScreen(child);
    }

    public final TileMap createMap(String name, boolean repeating, int margin, boolean buffered, byte[] frontLayers) {
        // The old map is disposed before the new one loads.
        if (map != null)
            map.dispose();
        map = TileMap.load(name, repeating, margin, buffered, frontLayers);
        return map;
    }

    public final TileMap getMap() {
        return map;
    }

    // --- sprites and ground items ---

    /** Adds a sprite; the view starts on the player where she arrives. */
    public final void add(Sprite sprite) {
        // Adding a sprite twice keeps one entry.
        if (!sprites.contains(sprite))
            sprites.addElement(sprite);
        if (sprite == Game.getInstance().getPlayer())
            setCameraFocus(sprite.getBounds());
    }

    public final void remove(Sprite sprite) {
        sprites.removeElement(sprite);
    }

    public final void add(Item item) {
        if (!items.contains(item))
            items.addElement(item);
    }

    public final void remove(Item item) {
        items.removeElement(item);
    }

    public final Vector getSprites() {
        return sprites;
    }

    /** A free pooled sprite (state 0) of the given kind and layer, or null. */
    public final Sprite findSprite(int kind, int layer) {
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            if (sprite.state == 0 && sprite.getKind() == kind && sprite.getLayer() == layer)
                return sprite;
        }
        return null;
    }

    // --- modes ---

    /** 0 play; 2 script mode: the player's input and the monsters' AI wait. */
    public final byte getMode() {
        return mode;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    /** While paused the level stands still. */
    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Shows an image behind the map, centred or at the top left. */
    public final void showImage(String name, boolean centred) {
        if (background != null)
            ResourceArchive.removeImage(background);
        background = name == null ? null : ResourceArchive.getImage(name);
        backgroundCentred = centred;
    }

    /** The bounds the view follows when no sprite is focused. */
    public final void setCameraFocus(int[] bounds) {
        cameraFocus = bounds;
    }

    final int[] getCameraFocus() {
        return cameraFocus;
    }

    // --- the frame ---

    /** Whether the level plays: nothing is shown over it and it is not paused. */
    private boolean isRunning() {
        // The level runs only while it is the root's top modal and has no modal of its own.
        return !paused && getTopModal() == null && Game.getInstance().getRoot().getTopModal() == this;
    }

    public final void update() {
        if (isRunning()) {
            // The size is read on every pass, so sprites added during a tick are ticked in the
            // same frame.
            for (int i = 0; i < sprites.size(); i++)
                ((Sprite) sprites.elementAt(i)).tick();
        }
        // Children update even while the level stands still, so dialogs and overlays keep working.
        updateChildren();
    }

    public final void paint(Graphics2 g) {
        GameCanvas canvas = Game.getInstance().getCanvas();
        // Scroll positions carry 10 fraction bits: 5120 is 5 px.
        int viewX = canvas.getScrollX() >> 10;
        int viewY = canvas.getScrollY() >> 10;
        if (background != null) {
            if (backgroundCentred)
                g.drawImage(background, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
            else
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (map != null)
            map.paint(g, viewX, viewY, false);
        Player player = Game.getInstance().getPlayer();
        // Drawing order: the back map layers, other sprites, the player over them, items, then the
        // front map layers. The HUD and touch controls draw only in play mode with the player
        // present.
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            if (sprite != player)
                sprite.draw(g);
        }
        if (player != null && sprites.contains(player))
            player.draw(g);
        for (int i = items.size() - 1; i >= 0; i--)
            ((Item) items.elementAt(i)).render(g);
        if (map != null)
            map.paint(g, viewX, viewY, true);
        if (player != null && sprites.contains(player) && mode != 2) {
            player.render(g);
            touchControls.paint(g);
        }
        super.paint(g);
    }

    /** Play input: keys to the player, touches through the touch controls and the HUD. */
    public final void handleInput(int key, int type) {
        Player player = Game.getInstance().getPlayer();
        // Key 0 opens the game menu on press and swallows its release. It is checked before mode
        // and bindings, so scripts cannot switch it off.
        if (type <= 1 && key == 0) {
            if (type == 0) {
                GameScreen menu = new GameScreen(0);
                menu.enter();
                showScreen(menu);
            }
            return;
        }
        // Script mode drops all play input. Bindings apply only to keys (types 0 and 1), not to
        // touches.
        if (player == null || mode == 2 || (type <= 1 && !keyBindings.isEnabled(key)))
            return;
        if (type >= 2) {
            int touched = touchControls.classifyTouch(key, type);
            // A drag (type 3) always goes to the player unchanged. A touch on a control becomes
            // that control's key press, and 0xFFFF means no control was hit.
            if (type == 3)
                player.handleInput(key, 3);
            else if (touched != 0xFFFF)
                player.handleInput(touched, 0);
            else if (type == 2)
                player.handleInput(key, 2);
            return;
        }
        player.handleInput(key, type);
    }

    /**
     * Leaving the level frees its map and background, forgets its sprites, items and script
     * handler, and frees the camera.
     */
    public final void onHide() {
        if (map != null)
            map.dispose();
        map = null;
        showImage(null, false);
        sprites.removeAllElements();
        items.removeAllElements();
        eventHandler = null;
        GameCanvas canvas = Game.getInstance().getCanvas();
        canvas.unlockCamera();
        canvas.focus(null);
        release();
    }

    /** Which keys the player may use. */
    static final class KeyBindings {

        private final Vector disabled = new Vector(2, 2);

        final void set(int key, boolean enabled) {
            // Removing first keeps at most one entry per key; Integer compares by value.
            Integer boxedKey = new Integer(key);
            disabled.removeElement(boxedKey);
            if (!enabled)
                disabled.addElement(boxedKey);
        }

        final boolean isEnabled(int key) {
            return !disabled.contains(new Integer(key));
        }
    }
}
