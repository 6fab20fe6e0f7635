package unnamed;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, stops its loop,
 * and lets a test run frames, press keys and touch the screen by itself.
 */
final class GameHarness {

    private static Game game;
    private static Image screen;
    /** The harness paints with its own painter: MicroEmulator may paint the canvas meanwhile. */
    private static final GraphicsPainter painter = new GraphicsPainter(320, 240);
    private static boolean titlePassed;

    private GameHarness() {
    }

    static synchronized Game start() throws InterruptedException {
        if (game == null) {
            Headless.main(new String[] { "--appclassloader", "system", "unnamed.GameMIDlet" });
            game = Game.getInstance();
            game.getCanvas().stop();
            Thread.sleep(3 * GameCanvas.FRAME_TIME);
            screen = Image.createImage(320, 240);
        }
        return game;
    }

    /** Plays the title through (logos, loading, title frames) to the front menu; later, goes back to it. */
    static MenuScreen toMenu() throws InterruptedException {
        start();
        if (titlePassed) {
            game.goBack();
            return (MenuScreen) top();
        }
        titlePassed = true;
        for (int i = 0; i < 500 && !(top() instanceof MenuScreen); i++) {
            frames(1);
            Thread.sleep(15);
            if (top() instanceof TitleScreen) {
                press('0');
                press(-5);
            }
        }
        return (MenuScreen) top();
    }

    /** Starts a new game from the front menu and plays until its first scene is shown. */
    static Stage newGame() throws InterruptedException {
        toMenu();
        press(-5);
        framesUntilTop(Stage.class, 30);
        return game.getStage();
    }

    /** Enters a scene (group << 16 | scene) as the game does, through the loading screen. */
    static Stage enterScene(int scene) {
        game.setScene(scene);
        frames(1);
        framesUntilTop(Stage.class, 30);
        return game.getStage();
    }

    /** Runs frames: logic, then painting, as the loop does. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.getCanvas().step();
            painter.setGraphics(screen.getGraphics());
            painter.resetClip();
            painter.setColor(0);
            painter.fillRect(0, 0, 320, 240);
            game.getRoot().paintTree(painter);
        }
    }

    /** A key press and release, each followed by a frame. */
    static void press(int keyCode) {
        game.getCanvas().keyPressed(keyCode);
        frames(1);
        game.getCanvas().keyReleased(keyCode);
        frames(1);
    }

    static void tap(int x, int y) {
        game.getCanvas().pointerPressed(x, y);
        frames(1);
        game.getCanvas().pointerReleased(x, y);
        frames(1);
    }

    /** The colour of a pixel of the last painted frame. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The topmost screen that takes input. */
    static Element top() {
        Element top = game.getRoot();
        while (top instanceof BaseScreen && ((BaseScreen) top).getTopModal() != null)
            top = ((BaseScreen) top).getTopModal();
        return top;
    }

    /** Runs frames until the top screen is of the class, at most count frames. */
    static boolean framesUntilTop(Class type, int count) {
        for (int i = 0; i < count && !type.isInstance(top()); i++)
            frames(1);
        return type.isInstance(top());
    }
}
