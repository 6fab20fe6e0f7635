package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: runs the loop (input, update, paint at a steady rate),
 * and keeps the view over the level (10-bit fixed-point scroll position).
 */
public final class GameCanvas extends Canvas implements CommandListener, Runnable {

    /** Milliseconds a frame. */
    static final int FRAME_TIME = 60;

    private final GameMIDlet midlet;
    private final GraphicsPainter painter = new GraphicsPainter(320, 240);
    private final KeyBuffer keys = new KeyBuffer();
    /**
     * Set from other threads by stop and start, so it is volatile.
     */
    private volatile boolean running;
    /** The loop's thread: one that a quick stop and start has replaced ends at its next turn. */
    private volatile Thread loop;
    private boolean inputLocked;

    private int scrollX, scrollY;
    private Sprite focus;
    private TileMap map;
    private boolean cameraLocked;

    private GameScreen formScreen;
    private Form form;

    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public final GameMIDlet getMidlet() {
        return midlet;
    }

    public final void start() {
        if (running)
            return;
        running = true;
        // Each start makes a new thread; a previous loop sees that loop changed and exits.
        loop = new Thread(this);
        loop.start();
    }

    public final void stop() {
        running = false;
    }

    public final void run() {
        while (running && loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            step();
            repaint();
            // The paint runs before the wait is measured, so painting counts toward the 60 ms
            // frame.
            serviceRepaints();
            // For example, a 40 ms frame sleeps 20 ms, and a 70 ms frame still sleeps 5 ms.
            long wait = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame of logic: the clock, buffered keys, then the screens' updates. */
    final void step() {
        Game game = Game.getInstance();
        game.tick();
        char key;
        // Every buffered key is read each frame (0xFFFF means none are left). Keys that come in
        // while input is locked are dropped, not held back.
        while ((key = keys.readKey()) != 0xFFFF) {
            if (!inputLocked)
                game.getRoot().dispatchInput(key, keys.getLastType());
        }
        // Updates run after input, so a key takes effect in the same frame.
        game.getRoot().updateTree();
    }

    protected final void paint(Graphics g) {
        painter.setGraphics(g);
        painter.resetClip();
        painter.setColor(0);
        // The whole screen is cleared to black before the screens paint.
        painter.fillRect(0, 0, 320, 240);
        Game.getInstance().getRoot().paintTree(painter);
    }

    protected final void keyPressed(int keyCode) {
        keys.pressKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        keys.releaseKey(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        pointer(x, y, 2);
    }

    protected final void pointerReleased(int x, int y) {
        pointer(x, y, 3);
    }

    protected final void pointerDragged(int x, int y) {
        pointer(x, y, 4);
    }

    private void pointer(int x, int y, int type) {
        if (!inputLocked)
            Game.getInstance().getRoot().dispatchInput(x << 16 | y & 0xFFFF, type);
    }

    public final void lockInput() {
        inputLocked = true;
    }

    public final void unlockInput() {
        inputLocked = false;
    }

    // --- the view ---

    public final int getScrollX() {
        return scrollX;
    }

    public final int getScrollY() {
        return scrollY;
    }

    public final void focus(Sprite sprite) {
        focus = sprite;
        updateCamera();
    }

    /** Keeps the view on the focused sprite, or on the stage's focus bounds, inside the map. */
    public final void updateCamera() {
        if (cameraLocked)
            return;
        if (focus != null) {
            scrollTo(focus.clampCameraX(), focus.clampCameraY());
            return;
        }
        Stage stage = Game.getInstance().getStage();
        int[] bounds = stage == null ? null : stage.getCameraFocus();
        if (bounds != null)
            scrollTo(((bounds[0] + bounds[2]) / 2 - 160) << 10, (bounds[3] - 180) << 10);
    }

    /** Puts the view at x, y (fixed point), clamped to the map. */
    public final void scrollTo(int x, int y) {
        if (map != null) {
            // The map's far edge limits the view first, and the 0 floor comes after, so a map
            // smaller than the screen pins the view at 0.
            int maxX = (map.getWidth() - 320) << 10;
            int maxY = (map.getHeight() - 240) << 10;
            x = x > maxX ? maxX : x;
            y = y > maxY ? maxY : y;
        }
        scrollX = x < 0 ? 0 : x;
        scrollY = y < 0 ? 0 : y;
    }

    /** A new map: the view is clamped to it at once, then follows its focus. */
    public final void setMap(TileMap map) {
        this.map = map;
        // The old position is clamped to the new map even while the camera is locked.
        scrollTo(scrollX, scrollY);
        updateCamera();
    }

    public final void lockCamera() {
        cameraLocked = true;
    }

    public final void unlockCamera() {
        cameraLocked = false;
    }

    public final boolean isCameraLocked() {
        return cameraLocked;
    }

    // --- the quantity forms ---

    public final void setReturnScreen(GameScreen screen, Form form) {
        this.formScreen = screen;
        this.form = form;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable != form || formScreen == null)
            return;
        // A rejected OK keeps the form shown with its screen still waiting.
        if (command.getCommandType() == Command.OK && !formScreen.validateForm(form))
            return;
        midlet.setCurrent(this);
        formScreen.onFormCommand(form, command.getCommandType());
        // Clearing these makes a second command on the same form do nothing.
        formScreen = null;
        form = null;
    }
}
