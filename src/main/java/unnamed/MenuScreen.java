/*
 * Handles the front menu. Keys move a wrapping selection over six rows and confirm it, and a tap
 * picks the row under it. pick() acts on the chosen row: it starts a new story, loads a save or
 * shows a message, or shows a help, about or exit screen. paint draws the rows from consecutive
 * text ids starting at FIRST_LABEL and highlights the selected row.
 */
package unnamed;

/** The front menu: New Game, Continue, Help, About, More Games and Exit. */
public final class MenuScreen extends BaseScreen implements Element {

    private static final int FIRST_LABEL = 230;
    private static final int ITEMS = 6;
    private static final int TOP = 54;
    private static final int ROW = 26;

    private int selected;

    public final void handleInput(int key, int type) {
        if (type == 2) {
            int y = key & 0xFFFF;
            // A tap's y is in the low 16 bits. With TOP 54 and ROW 26, y 110 gives (110 - 54) / 26
            // = 2, the third row. The y >= TOP test is needed because division truncates toward
            // zero, so y 40 would also give row 0.
            int row = (y - TOP) / ROW;
            if (y >= TOP && row < ITEMS) {
                selected = row;
                pick();
            }
        } else if (type == 0) {
            // Adding ITEMS - 1 keeps the remainder non-negative, so moving up from row 0 wraps to
            // row 5.
            if (key == 5 || key == '2')
                selected = (selected + ITEMS - 1) % ITEMS;
            else if (key == 6 || key == '8')
                selected = (selected + 1) % ITEMS;
            else if (key == 2 || key == 0 || key == '5')
                pick();
        }
    }

    private void pick() {
        Game game = Game.getInstance();
        switch (selected) {
            case 0: {
                Player player = game.getPlayer();
                if (player != null)
                    player.resetForNewGame();
                // A new game resets the player, if one exists, and the story state before
                // switching to scene 0.
                game.setStoryState(0);
                close();
                game.setScene(0);
                break;
            }
            case 1:
                if (game.load()) {
                    close();
                } else {
                    showScreen(new DialogBox(20, 80, Game.getText(236), null, null, 5034997));
                }
                break;
            case 2:
            case 3: {
                // selected - 2 passes 0 for Help and 1 for About.
                HelpAboutScreen screen = new HelpAboutScreen(selected - 2);
                screen.enter();
                showScreen(screen);
                break;
            }
            case 4:
            case 5: {
                // Row 4 passes 1 and row 5 passes 0.
                ExitScreen screen = new ExitScreen(selected == 4 ? 1 : 0);
                screen.enter();
                showScreen(screen);
                break;
            }
            default:
                break;
        }
    }

    public final void paint(Graphics2 g) {
        g.setColor(0x102040);
        g.fillRect(0, 0, 320, 240);
        for (int i = 0; i < ITEMS; i++) {
            int y = TOP + i * ROW;
            if (i == selected) {
                g.setColor(0x3060A0);
                g.fillRect(90, y, 140, ROW - 4);
            }
            // The label is centred vertically in the bar, which is ROW - 4 = 22 pixels tall.
            ScreenLayout.drawText(g, Game.getText(FIRST_LABEL + i), 160, y + (ROW - 4 - ScreenLayout.lineHeight) / 2,
                    i == selected ? 0xFFFF00L : 0xFFFFFFL, 1);
        }
        super.paint(g);
    }
}
