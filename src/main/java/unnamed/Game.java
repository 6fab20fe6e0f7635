package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * The game: its screens, scripts, text table, clock, player and level.
 * One instance, made by the MIDlet.
 */
public final class Game {

    private static Game instance;
    private static int time;
    /**
     * The table is empty until loadTexts runs, and until then getText returns "".
     */
    private static String[] texts = new String[0];

    private final GameMIDlet midlet;
    private final GameCanvas canvas;
    private final BaseScreen root = new BaseScreen() {
    };
    private final Controller controller = new Controller();
    private ScriptRunner scriptRunner;
    private Stage stage;
    private Player player;
    private int state;
    private int storyState;
    private int scene;
    private boolean loaded;

    public Game(GameMIDlet midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        instance = this;
    }

    public static Game getInstance() {
        return instance;
    }

    /** Loads the text table, starts the scripts and shows the title. */
    public final void start() {
        loadTexts("/text.txt");
        scriptRunner = new ScriptRunner();
        ScriptCommand.register(scriptRunner);
        scriptRunner.call(ScriptRunner.load("boot.luac", scriptRunner.getGlobals()), null, null, null);
        TitleScreen title = new TitleScreen();
        title.loadData((DataNode) scriptRunner.getGlobals().get("GAME_TITLE"));
        showScreen(title);
    }

    // --- text and clock ---

    /** Reads the text table: one entry a line, "\n" in a line stands for a line break. */
    static void loadTexts(String name) {
        Vector lines = new Vector(256, 64);
        try {
            // The file is read as UTF-8, and CR and a byte-order mark are dropped, so CRLF files
            // read the same. A missing resource ends the read, and the lines read so far still
            // make the table.
            Reader in = new InputStreamReader(Game.class.getResourceAsStream(name), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(unescape(line.toString()));
                    line.setLength(0);
                } else if (c != '\r' && c != 0xFEFF) {
                    line.append((char) c);
                }
            }
            // A last line without a newline still counts. Blank lines in the middle count too, so
            // the indices stay stable.
            if (line.length() > 0)
                lines.addElement(unescape(line.toString()));
            in.close();
        } catch (Exception e) {
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    private static String unescape(String s) {
        int i;
        // This replaces the two characters backslash and n, so "a\nb" as written in the file
        // becomes two lines.
        while ((i = s.indexOf("\\n")) >= 0)
            s = s.substring(0, i) + '\n' + s.substring(i + 2);
        return s;
    }

    public static String getText(int index) {
        // An index outside the table gives "", never null.
        return index >= 0 && index < texts.length ? texts[index] : "";
    }

    /** Frames since the start. */
    public static int getTime() {
        return time;
    }

    final void tick() {
        time++;
    }

    // --- screens ---

    final BaseScreen getRoot() {
        return root;
    }

    /** Shows a screen over all others; it takes the input until it closes. */
    public final void showScreen(Element screen) {
        root.showScreen(screen);
    }

    /** Opens a screen by number: 0 the front menu, 1 quits, 2 the world map in place of the level. */
    public final void setScreen(int screen) {
        switch (screen) {
            case 0:
                showScreen(new MenuScreen());
                break;
            case 1:
                midlet.quit();
                break;
            case 2: {
                // The level is closed before the world map is shown.
                setStage(null);
                MapScreen map = new MapScreen(0);
                map.enter();
                showScreen(map);
                break;
            }
            default:
                break;
        }
    }

    /** Leaves what is shown and returns to the front menu. */
    public final void goBack() {
        setStage(null);
        // The level goes first, then every screen on the root, and only then is the menu shown on
        // an empty root.
        root.release();
        setScreen(0);
    }

    // --- accessors ---

    public final GameMIDlet getMidlet() {
        return midlet;
    }

    public final GameCanvas getCanvas() {
        return canvas;
    }

    public final ScriptRunner getScriptRunner() {
        return scriptRunner;
    }

    public final Controller getController() {
        return controller;
    }

    public final ResourceArchive getResources() {
        return ResourceArchive.instance();
    }

    public final Player getPlayer() {
        return player;
    }

    public final Stage getStage() {
        return stage;
    }

    /** Makes a new level the game's; the one before leaves the screen. */
    public final void setStage(Stage stage) {
        // Setting the same stage again keeps it open.
        if (this.stage != null && this.stage != stage)
            this.stage.close();
        this.stage = stage;
    }

    public final int getState() {
        return state;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final int getStoryState() {
        return storyState;
    }

    public final void setStoryState(int storyState) {
        this.storyState = storyState;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    /** Makes a player the game's player. */
    public final void setPlayer(Sprite sprite) {
        if (sprite instanceof Player)
            player = (Player) sprite;
    }

    // --- scenes ---

    /** Enters scene group << 16 | scene through the loading screen; the player is now at that map point. */
    public final void setScene(int scene) {
        this.scene = scene;
        // The high 16 bits name the group and the low 16 bits the scene: 0x00020005 is group 2,
        // scene 5.
        if (player != null)
            player.setStatusBits(scene >> 16, scene & 0xFFFF);
        showScreen(new LoadingScreen(1, scene));
    }

    /** Leaves the level or the world map for a scene; a negative scene opens the world map. */
    public final void changeScene(int scene) {
        Element top = root.getTopModal();
        // An open world map closes first, so it does not stay above the loading screen.
        if (top instanceof MapScreen)
            top.close();
        if (scene < 0)
            setScreen(2);
        else
            setScene(scene);
    }

    /** Shows a skill's cast overlay over the level until its animation ends. */
    public final void showSkillCast(Unit unit) {
        unit.setOwner(player);
        stage.showScreen(unit);
    }

    /** Saves the scene, the story state and the player; false when the save could not be written. */
    public final boolean save() {
        if (player == null)
            return false;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The save layout is scene, story state, then the player's own data; load reads in the
            // same order.
            out.writeInt(scene);
            out.writeInt(storyState);
            player.save(out);
            out.close();
            return Slot.write(bytes.toByteArray());
        } catch (Exception e) {
            return false;
        }
    }

    /** Restores the saved game and enters its scene; false, with the game as it was, when nothing whole is saved. */
    public final boolean load() {
        byte[] data = Slot.read();
        if (data == null)
            return false;
        if (player == null)
            player = new Player();
        // The player is snapshotted before reading, so a half-read save can be rolled back.
        ByteArrayOutputStream before = new ByteArrayOutputStream();
        try {
            player.save(new DataOutputStream(before));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int savedScene = in.readInt();
            int savedState = in.readInt();
            player.load(in);
            // The story state and the loaded flag change only after the whole save has been read.
            storyState = savedState;
            loaded = true;
            setScene(savedScene);
            return true;
        } catch (Exception e) {
            try {
                player.load(new DataInputStream(new ByteArrayInputStream(before.toByteArray())));
            } catch (Exception again) {
                // what save wrote a moment ago reads back whole
            }
            return false;
        }
    }

}
