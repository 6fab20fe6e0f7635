package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// Mode-driven menu screen (main menu, shops, character status, bag, equipment,
// hotkeys, item socketing and upgrading, item details, selling). The mode is
// fixed at construction time.
public final class GameScreen extends BaseScreen implements Element {
    /**
     * Maps a main menu cell index to an action code. handleInput opens GameScreen(action + 1) for
     * actions 0 to 7 and the save confirmation for action 8. For example, cursor 3 gives action 5
     * and opens mode 6, and cursor 5 gives action 8, the save dialog.
     */
    private static final byte[] LAYOUT_ORDER = {0, 1, 2, 5, 7, 8}; // Main menu cell -> action
    /**
     * Visible grid height in cells. enter() sets it per mode from the free screen height divided
     * by cellSize. Mode 6 paint recomputes it every frame from a 26-pixel row pitch.
     */
    private byte rows;
    /**
     * Cells per grid row. The grid modes use 11, so a cell index is column + row * 11, and 11
     * cells of 25 pixels span x 16 to 291.
     */
    private byte columns;
    /**
     * Side in pixels of every grid cell, icon slot and selection box. Tap hit tests divide by it
     * and paint multiplies by it, so changing it moves drawing and touch mapping together.
     */
    private byte cellSize = 25;
    /**
     * Vertical offset of the bag grid below the info area in modes 3, 5 and 21. enter() sets it to
     * 90, and paint clips the info text to a window listTop - 10 pixels high.
     */
    private byte listTop;
    /**
     * Main menu icon animations, loaded from the file named in the script table. The other modes
     * leave it null.
     */
    private Animation iconAnim;
    /**
     * For example, normal animation 3, selected animation 4 and frame 7 pack to 0x03040007. Reads
     * use >>> 24, >> 16 & 0xFF and & 0xFFFF.
     */
    private int[] cellStates; // normal anim << 24 | selected anim << 16 | current frame
    /**
     * Centre of each main menu cell, one int per cell. Paint subtracts scrollX from the x part
     * while the menu slides in.
     */
    private int[] cellPositions; // x << 16 | y
    private int mode;
    /**
     * Horizontal offset with two uses. In mode 0 it starts at 320 and paint lowers it by 50 per
     * frame to slide the icons in. In mode 6 it is the x of the scrolling unit description, and it
     * restarts at 305.
     */
    private short scrollX;
    /**
     * Upward offset of the auto-scrolling text in modes 3 and 5. Paint adds 2 per frame, and in
     * mode 3 moveCursor resets it to 0 whenever the selection changes.
     */
    private short textScroll;
    /**
     * Selected cell. Its meaning follows mode and subMode: a bag index, a shop index, an equipment
     * slot 0 to 7, a hotkey or unit cell 0 to 4, a socket, a skill row or a main menu cell. As a
     * byte it stays below 128.
     */
    private byte cursor = 0;
    /**
     * First visible bag cell. In the grid modes it is kept at a multiple of columns, so cursor -
     * scrollIndex gives the on-screen cell. In mode 6 it is the first visible skill row.
     */
    private byte scrollIndex = 0;
    // Remembered cell: the item being moved, the chosen hotkey slot or socket, or the shop cell left for the bag
    private byte markedIndex = -1;
    /**
     * First visible shop cell in modes 1 and 50, stepped by columns. The shop grid and its scroll
     * bar use it the way the bag grid uses scrollIndex.
     */
    private byte shopScroll = 0;
    // Focused part: 0 the bag grid, 1 the upper panel (shop, worn items, skills, sockets), 2 the hotkey slots
    private byte subMode = 0;
    private Animation uiAnim;
    private int[] cornerAnims = {4, 5, 6, 7}; // Corner animations
    private int[] edgeAnims = {8, 9, 10, 11}; // Edge animations: top, bottom, left, right
    /**
     * Current frames of the corner and edge animations. Each drawBorder call advances them once,
     * and the divider lines painted in the same frame reuse them.
     */
    private short cornerFrame;
    private short edgeFrame;
    /**
     * Frame of the main menu icon being drawn in mode 0, and of the cursor arrow animation in mode
     * 6.
     */
    private short iconFrame;
    /**
     * Wrapped text for the current selection: shop bonus lines in modes 1 and 50, stat comparisons
     * in mode 3, and a fixed text in mode 5. drawTooltip adds these lines below the price line.
     */
    private String[] lines;
    /**
     * Player taken when the screen is built. Every bag, equipment and skill read goes through this
     * reference.
     */
    private Player player = Game.getInstance().getPlayer();
    private Monster listener;
    private ModelSprite iconSprite;
    /**
     * Last ConfirmDialog opened. onEvent treats a result whose source is this object as an action
     * code.
     */
    private Element actionMenu;
    /**
     * Last DialogBox opened with a dialog id. onEvent reads results only from this object, so a
     * newer dialog replaces the older one as the expected source.
     */
    private DialogBox dialog;
    /**
     * Scrolling text area for the status screen and the item details screen. Pointer events that
     * no grid uses, and direction keys in modes 2 and 23, are passed to it.
     */
    private ScreenLayout textPanel;
    /**
     * Item the actions apply to. For modes 21, 22 and 23 the parent screen fills it before enter()
     * runs.
     */
    private Item selectedItem;
    /**
     * Items offered in modes 1 and 50, indexed like the shop grid. A null entry draws as an empty
     * cell.
     */
    private Item[] shopItems;
    private Image background;
    /**
     * Number of item 87 to spend on an upgrade in mode 22. It is kept between 0 and maxAmount,
     * which is the count the player holds.
     */
    private int amount;
    private int maxAmount;
    /**
     * Name and tooltip colours indexed by item rarity, so rarity values run from 0 to 5. onEvent
     * refuses action 6 for rarity 5.
     */
    private static int[] rarityColors = {16777215, 13311, 65382, 16711680, 16763904, 13369599};
    /**
     * Active attachments collected by enter() for mode 8. Paint shows up to the first five of them
     * in the unit row.
     */
    private Vector activeSkills;
    // Set by a press (and on entry, and after a menu pick); the next release counts as a tap unless a drag scrolled
    private boolean tapPending;
    /**
     * Press position. After each drag step that scrolls it moves to the current y, so each further
     * 20 pixels scrolls one more row. Mode 22 measures drags against it without moving it.
     */
    private int lastTouchY;
    private int lastTouchX;
    // Index of the last tapped cell (scroll included); tapping it again picks it
    private int tappedIndex;

    /**
     * Only stores the mode and makes the screen modal; nothing is loaded here. Callers set
     * selectedItem, amount or the listener first, then call enter() before showing the screen.
     */
    public GameScreen(int mode) {
        this.mode = mode;
        if (mode == 0) {
            setModal(true);
        } else {
            setModal(true);
        }
    }

    // Loads the resources and layout for the current mode.
    public final void enter() {
        Game game = Game.getInstance();
        switch (mode) {
            // Main menu: a grid of 2 rows and 3 columns. Its icons and animation pairs come from
            // the script function stored in the gameSystem global.
            case 0: {
                rows = 2;
                columns = 3;
                Closure gameSystem = (Closure) game.getScriptRunner().getGlobals().get("gameSystem");
                // The returned table holds icon_file plus one entry per menu cell, indexed from 1.
                // Each entry is a pair of animation numbers: [1] for the normal state and [2] for
                // the selected state.
                DataNode table = (DataNode) game.getScriptRunner().call(gameSystem, this, null, null);
                iconAnim = Animation.load(Values.toStr(table.get("icon_file")));
                // One packed state per table entry; table index i maps to cell i - 1.
                this.cellStates = new int[table.size()];
                for (int i = 1; i <= table.size(); i++) {
                    DataNode entry = (DataNode) table.get(i);
                    int normalAnim = (int) Values.toLong(entry.get(1)).longValue();
                    int selectedAnim = (int) Values.toLong(entry.get(2)).longValue();
                    // The cursor starts at cell 0, so only the first cell begins on its selected
                    // animation. The others start on the first frame of their normal animation.
                    if (i == 1) {
                        // Each animation number keeps 8 bits in the upper two bytes, and the frame
                        // fills the low bits. moveCursor, handleInput and paint later replace
                        // those low bits through & ~0xFFFF.
                        this.cellStates[i - 1] = normalAnim << 24 & ~0xFFFFFF | selectedAnim << 16 & 0xFF0000 | iconAnim.getFrame(selectedAnim, 0);
                    } else {
                        this.cellStates[i - 1] = normalAnim << 24 & ~0xFFFFFF | selectedAnim << 16 & 0xFF0000 | iconAnim.getFrame(normalAnim, 0);
                    }
                }
                cellPositions = new int[this.rows * this.columns];
                // With 3 columns a cell is 320 / 3 = 106 pixels wide. The height splits the screen
                // minus one text line between the 2 rows: with a lineHeight of 16, (240 - 16) / 2
                // = 112.
                int cellWidth = 320 / this.columns;
                int cellHeight = (240 - ScreenLayout.lineHeight) / this.rows;
                for (int i = 0; i < this.cellPositions.length; i++) {
                    // Centre = (position in the row or column + 1) * size - half the size. Cell 4
                    // sits in column 1, row 1, so x = 2 * 106 - 53 = 159 and, with a lineHeight of
                    // 16, y = 2 * 112 - 56 = 168.
                    this.cellPositions[i] = (i % this.columns + 1) * cellWidth - (cellWidth >> 1) << 16
                            | (i / this.columns + 1) * cellHeight - (cellHeight >> 1);
                }
                // The icons start a full screen width to the right. Paint subtracts 50 per frame
                // (270, 220, 170, 120, 70, 20), then clamps to 0, so the slide takes seven frames.
                this.scrollX = 320;
                return;
            }
            // Point shop: the shop grid sits above the divider at y 120 and the bag grid below it.
            // Focus starts in the shop.
            case 1: {
                subMode = 1;
                // Shop cell 0 is the cell restored when the cursor moves up out of the top bag
                // row.
                this.markedIndex = 0;
                DataNode shop;
                // GAME_SHOP is a script list of item ids, indexed from 1. Each id is loaded into
                // an Item, keeping the list order.
                if ((shop = (DataNode) game.getScriptRunner().getGlobals().get("GAME_SHOP")) != null) {
                    this.shopItems = new Item[shop.size()];
                    for (int i = 1; i <= shop.size(); i++) {
                        this.shopItems[i - 1] = Item.loadById((int) Values.toLong(shop.get(i)).longValue());
                    }
                }
                this.columns = 11;
                // Rows that fit between the title band and the divider at y 120. With a lineHeight
                // of 16 this is (120 - 21 - 16) / 25 = 3.
                this.rows = (byte) ((120 - (ScreenLayout.lineHeight + 5) - 16) / cellSize);
                iconSprite = ModelSprite.load("I_Icon.xmod");
                uiAnim = Animation.load("I_System.xani");
                background = ResourceArchive.getImage("I_BackGround.png");
                // Arms the tap state so the first release on this screen can select, even though
                // no press was seen here.
                tapPending = true;
                lines = null;
                // The cursor starts on shop cell 0. That item's bonus text is wrapped to 320
                // pixels for the tooltip.
                this.selectedItem = this.shopItems[cursor];
                if (this.selectedItem != null) {
                    String text;
                    if ((text = this.selectedItem.describeBonuses()) != null) {
                        this.lines = ScreenLayout.wrapText(text, 320);
                    }
                    return;
                }
                break;
            }
            // Status sheet: one text block of label and value lines, using the ScreenLayout \c
            // colour escapes, shown in a scrolling panel.
            case 2: {
                StringBuffer buffer = new StringBuffer();
                buffer.append("\\c0000002a1508");
                buffer.append(Game.getText(13));
                buffer.append("：\\cffff99ff00cc");
                buffer.append(Game.getText(12));
                buffer.append("\n\\c0000002a1508");
                buffer.append(Game.getText(14));
                buffer.append("：");
                buffer.append(this.player.getLevel());
                buffer.append("\n");
                buffer.append(Game.getText(15));
                buffer.append("：");
                buffer.append(this.player.getExp());
                buffer.append("/");
                // Experience needed for the next level is (level + 49) * (level + 1). Level 1
                // needs 50 * 2 = 100, and level 10 needs 59 * 11 = 649.
                buffer.append((this.player.getLevel() + 49) * (this.player.getLevel() + 1));
                buffer.append("\n");
                buffer.append(Game.getText(16));
                buffer.append("：");
                buffer.append(this.player.getHealth());
                buffer.append("/");
                buffer.append(this.player.getMaxHealth());
                buffer.append("\n");
                buffer.append(Game.getText(17));
                buffer.append("：");
                buffer.append(this.player.getEnergy());
                buffer.append("/");
                buffer.append(this.player.getMaxEnergy());
                buffer.append("\n");
                buffer.append(Game.getText(31));
                buffer.append("：");
                buffer.append(this.player.getPoints());
                buffer.append("\n");
                buffer.append(Game.getText(32));
                buffer.append("：");
                buffer.append(this.player.getGold());
                buffer.append("\n");
                buffer.append(Game.getText(20));
                buffer.append("：");
                buffer.append(this.player.getAttack());
                buffer.append("\n");
                buffer.append(Game.getText(21));
                buffer.append("：");
                buffer.append(this.player.getDefense());
                buffer.append("\n");
                buffer.append(Game.getText(22));
                buffer.append("：");
                buffer.append(this.player.getPhysCrit());
                buffer.append("\n");
                buffer.append(Game.getText(23));
                buffer.append("：");
                buffer.append(this.player.getPhysTough());
                buffer.append("\n");
                buffer.append(Game.getText(24));
                buffer.append("：");
                buffer.append(this.player.getMagicAttack());
                buffer.append("\n");
                buffer.append(Game.getText(25));
                buffer.append("：");
                buffer.append(this.player.getMagicDefense());
                buffer.append("\n");
                buffer.append(Game.getText(26));
                buffer.append("：");
                buffer.append(this.player.getMagicCrit());
                buffer.append("\n");
                buffer.append(Game.getText(27));
                buffer.append("：");
                buffer.append(this.player.getMagicTough());
                buffer.append("\n");
                buffer.append(Game.getText(28));
                buffer.append("：");
                buffer.append(this.player.getCritChance());
                buffer.append("\n");
                buffer.append(Game.getText(29));
                buffer.append("：");
                buffer.append(this.player.getFatalChance());
                this.textPanel = new ScreenLayout();
                // The panel sits below the title band. With a lineHeight of 16 its height is 240 -
                // 2 * 28 = 184 pixels, inside the drawn border.
                this.textPanel.setText(buffer.toString(), 20, ScreenLayout.lineHeight + 13, 280, 240 - (ScreenLayout.lineHeight + 12 << 1));
                this.textPanel.setBackground(0, 0, 2757896);
                this.textPanel.setScrollBar(0, new Long(2757896L), 4, 0, new Long(2757896L), 4);
            }
            // Mode 2 has no break above, so it also runs this block to load the shared sprites.
            // Mode 6 then arms the tap and returns, while mode 2 leaves through the break.
            case 6:
                this.uiAnim = Animation.load("I_System.xani");
                this.background = ResourceArchive.getImage("I_BackGround.png");
                this.iconSprite = ModelSprite.load("I_Icon.xmod");
                this.cursor = 0;
                this.scrollIndex = 0;
                // 305 is the start x of the marquee that mode 6 paint uses for long unit
                // descriptions.
                this.scrollX = 305;
                if (this.mode == 6) {
                    this.tapPending = true;
                    return;
                }
                break;
            // Modes 3 and 5 build their info text from bag cell 0, where the cursor starts. They
            // then fall through to set up the bag grid and load the sprites.
            case 3:
            case 5:
                showItemInfo(this.player.getItems()[0]);
            case 21:
                // Of the modes that reach this line, mode 21 starts with focus on the socket row.
                // Modes 3 and 5 keep subMode 0 and start on the bag.
                if (this.mode == 1 || this.mode == 21) {
                    this.subMode = 1;
                }
                this.columns = 11;
                this.listTop = 90;
                // Bag rows that fit between listTop and the bottom border. With a lineHeight of 16
                // this is (240 - 42 - 16 - 90) / 25 = 3.
                this.rows = (byte) ((240 - (ScreenLayout.lineHeight + 5 << 1) - ScreenLayout.lineHeight - this.listTop) / this.cellSize);
                this.tapPending = true;
            // Item details. Modes 3, 5 and 21 also fall through to here to load the shared
            // sprites. The screen that opens the details view attaches its text panel.
            case 23:
                this.iconSprite = ModelSprite.load("I_Icon.xmod");
                this.uiAnim = Animation.load("I_System.xani");
                this.background = ResourceArchive.getImage("I_BackGround.png");
                return;
            // Hotkey screen: focus starts on the hotkey row (subMode 2), with the unit row and the
            // bag grid below it.
            case 8:
                this.subMode = 2;
                this.columns = 11;
                // Rows left after five text lines, the hotkey and unit rows and 30 pixels of
                // spacing. With a lineHeight of 16 this is (240 - 80 - 50 - 30) / 25 = 3.
                this.rows = (byte) ((240 - ScreenLayout.lineHeight * 5 - (cellSize << 1) - 30) / cellSize);
                this.iconSprite = ModelSprite.load("I_Icon.xmod");
                this.uiAnim = Animation.load("I_System.xani");
                this.background = ResourceArchive.getImage("I_BackGround.png");
                // Only attachments whose isActive() is true are offered in the unit row. A player
                // without attachments leaves activeSkills null, and the row draws empty.
                if (player.getAttachments() != null) {
                    this.activeSkills = new Vector(2, 2);
                    for (int i = 0; i < player.getAttachments().size(); i++) {
                        Unit unit;
                        if ((unit = (Unit) player.getAttachments().elementAt(i)).isActive()) {
                            this.activeSkills.addElement(unit);
                        }
                    }
                }
                this.tapPending = true;
                return;
            // Upgrade screen: the parent sets selectedItem, amount and maxAmount before calling
            // enter(), so only sprites are loaded here.
            case 22:
                this.iconSprite = ModelSprite.load("I_Icon.xmod");
                this.uiAnim = Animation.load("I_System.xani");
                this.background = ResourceArchive.getImage("I_BackGround.png");
                this.tapPending = true;
                return;
            // Trader shop with the same layout as mode 1, but the goods are the listener's items.
            // setListener must therefore come before enter().
            case 50:
                this.subMode = 1;
                this.markedIndex = 0;
                this.shopItems = this.listener.getItems();
                this.columns = 11;
                this.rows = (byte) ((120 - (ScreenLayout.lineHeight + 5) - 16) / cellSize);
                this.iconSprite = ModelSprite.load("I_Icon.xmod");
                this.uiAnim = Animation.load("I_System.xani");
                this.background = ResourceArchive.getImage("I_BackGround.png");
                this.tapPending = true;
                return;
            case 51:
                this.columns = 11;
                // Selling screen: the bag fills the whole bordered area. With a lineHeight of 16
                // that is (240 - 42 - 16) / 25 = 7 rows.
                this.rows = (byte) ((240 - (ScreenLayout.lineHeight + 5 << 1) - 16) / cellSize);
                this.iconSprite = ModelSprite.load("I_Icon.xmod");
                this.uiAnim = Animation.load("I_System.xani");
                this.background = ResourceArchive.getImage("I_BackGround.png");
                this.tapPending = true;
                return;
            case 52:
                this.columns = 11;
                // With a lineHeight of 16 this gives (240 - 21 - 16) / 25 = 8 rows.
                this.rows = (byte) ((240 - (ScreenLayout.lineHeight + 5) - 16) / cellSize);
                this.iconSprite = ModelSprite.load("I_Icon.xmod");
                this.uiAnim = Animation.load("I_System.xani");
                this.background = ResourceArchive.getImage("I_BackGround.png");
                this.tapPending = true;
                return;
            // Mode 53 has no grid. It shows the quantity form straight away, and onFormCommand
            // closes the screen when the form ends.
            case 53:
                openForm();
                break;
            default:
                break;
        }
    }

    // Owner whose items are sold in mode 50; notified when the screen is closed.
    public final void setListener(Monster monster) {
        // Used for mode 50's goods, and for the updateNpc(true) call made when key 1 closes the
        // screen.
        this.listener = monster;
    }

    // Type 0 is a key press; types 2 to 4 are pointer events with key = x << 16 | y.
    public final void handleInput(int key, int type) {
        // Type 1 events are ignored before any state changes.
        if (type == 1) {
            return;
        }
        // Leaving this block with break touch keeps tapPending as it is. A plain break out of the
        // type switch instead reaches the line that disarms the tap.
        touch:
        {
            switch (type) {
                case 2: {
                    // Pointer coordinates arrive packed in the key argument: x in the upper 16
                    // bits and y in the lower 16.
                    int x = key >> 16 & 0xFFFF;
                    int y = key & 0xFFFF;
                    // The bottom-right corner works as the back soft key and closes the screen at
                    // once.
                    if (x > 280 && y > 200) {
                        close();
                        return;
                    }
                    // The bottom-left corner becomes a select key press, which the key code below
                    // then handles.
                    if (x < 40 && y > 200) {
                        type = 0;
                        key = 53;
                        break touch;
                    }
                    this.lastTouchY = y;
                    this.lastTouchX = x;
                    // In the main menu a press is the whole gesture. A press within 20 pixels of a
                    // cell centre selects that cell and becomes a select key press; the centre is
                    // taken 10 pixels above the stored one.
                    if (this.mode == 0) {
                        for (int i = 0; i < this.cellPositions.length; i++) {
                            int cellX = this.cellPositions[i] >> 16 & 0xFFFF;
                            int cellY = (this.cellPositions[i] & 0xFFFF) - 10;
                            if (Math.abs(x - cellX) <= 20 && Math.abs(y - cellY) <= 20) {
                                if (i != this.cursor) {
                                    // The old cell restarts on the first frame of its normal
                                    // animation and the new cell on the first frame of its
                                    // selected animation, the same as moveCursor does for keys.
                                    this.cellStates[this.cursor] = this.cellStates[this.cursor] & ~0xFFFF | this.iconAnim.getFrame(this.cellStates[this.cursor] >>> 24, 0);
                                    this.cellStates[i] = this.cellStates[i] & ~0xFFFF | this.iconAnim.getFrame(this.cellStates[i] >> 16 & 0xFF, 0);
                                }
                                cursor = (byte) i;
                                key = 53;
                                type = 0;
                                // Leaves only the cell loop. type is now 0, so once the tap is
                                // armed the key code opens the chosen entry.
                                break;
                            }
                        }
                    }
                    // A press arms the tap; the matching release acts only if no drag step
                    // disarmed it.
                    this.tapPending = true;
                    break touch;
                }
                case 3:
                    // Release: the tapped grid cell is found from the position. A first tap on a
                    // cell only moves the cursor there, and a tap on the cell already stored in
                    // tappedIndex runs the select action.
                    if (this.tapPending) {
                        int x = key >> 16 & 0xFFFF;
                        int y = key & 0xFFFF;
                        switch (this.mode) {
                            case 1:
                            case 50:
                                // Both shop modes show the shop grid at the top and the bag grid
                                // from y 130. Each grid is 11 columns wide and starts at x 16.
                                if (16 < x && x <= 16 + this.columns * this.cellSize) {
                                    int top;
                                    if ((top = ScreenLayout.lineHeight + 16) <= y && y <= top + this.rows * this.cellSize) {
                                        // Cell index within the visible window. For example, x 70
                                        // and y 30 pixels below the grid top give 54 / 25 = 2 and
                                        // 30 / 25 = 1, so index 2 + 11 = 13. shopScroll is then
                                        // added to make it absolute.
                                        int index = (x - 16) / this.cellSize + (y - top) / this.cellSize * this.columns;
                                        // A repeated tap on the shop cell already chosen opens
                                        // that item's action menu, ConfirmDialog 11. cursor still
                                        // holds that cell from the previous tap.
                                        if (this.subMode == 1 && index + shopScroll == tappedIndex) {
                                            if (this.shopItems == null || this.shopItems.length <= this.cursor) {
                                                return;
                                            }
                                            this.selectedItem = this.shopItems[cursor];
                                            if (this.selectedItem != null) {
                                                this.actionMenu = new ConfirmDialog(11);
                                                showScreen(this.actionMenu);
                                            }
                                        }
                                        // Any tap on the shop grid moves focus there. The cursor
                                        // follows only when the index lies within the shop list,
                                        // so a tap on a cell past the end keeps the old cursor.
                                        this.subMode = 1;
                                        this.tappedIndex = index + shopScroll;
                                        if (this.tappedIndex < this.shopItems.length) {
                                            this.cursor = (byte) tappedIndex;
                                        }
                                        this.selectedItem = this.shopItems[cursor];
                                        String text;
                                        if (this.selectedItem != null && (text = this.selectedItem.describeBonuses()) != null) {
                                            // Bonus lines for the new shop item are wrapped to 240
                                            // pixels here, narrower than the 320 used when keys
                                            // move the cursor.
                                            this.lines = ScreenLayout.wrapText(text, 240);
                                        }
                                        break;
                                    }
                                    // The bag grid below the divider uses the same row and column
                                    // counts as the shop grid.
                                    if (130 <= y && y <= 130 + this.rows * this.cellSize) {
                                        int index = (x - 16) / this.cellSize + (y - 130) / this.cellSize * this.columns;
                                        // A repeated tap on the chosen bag cell opens the bag
                                        // item's action menu. It is built from the item's
                                        // category, with false marking a bag item.
                                        if (this.subMode == 0 && index + scrollIndex == tappedIndex) {
                                            this.selectedItem = this.player.getItems()[cursor];
                                            if (this.selectedItem != null) {
                                                this.actionMenu = new ConfirmDialog(this.selectedItem.getCategory(), false);
                                                showScreen(this.actionMenu);
                                            }
                                        }
                                        this.subMode = 0;
                                        this.tappedIndex = index + this.scrollIndex;
                                        if (this.tappedIndex < this.player.getItems().length) {
                                            this.cursor = (byte) this.tappedIndex;
                                        }
                                    }
                                }
                                break;
                            // Equipment view: taps at or above y 120 hit the eight worn-item
                            // slots, two columns of two on each side of the player sprite. Lower
                            // taps hit the bag grid.
                            case 3: {
                                if (y <= 120) {
                                    int top = ScreenLayout.lineHeight + 23;
                                    int left = this.cellSize - 5;
                                    // The right-hand slots start where paint draws slots 4 and 5.
                                    // That position is measured from a panel sized to the attack
                                    // label plus the sample text 9999 +999.
                                    int right = 283 - this.cellSize - (ScreenLayout.font.stringWidth(new StringBuffer()
                                            .append(Game.getText(20)).append("9999 +999").toString()) + 8);
                                    if (x - left > 0 && y - top > 0 && (x >= left && x <= left + (this.cellSize << 1) + 10
                                            || x >= right && x <= right + (this.cellSize << 1) + 10)) {
                                        int slot;
                                        if (x >= right) {
                                            // Slots are 35 pixels apart (cellSize + 10) in both
                                            // directions, and the slot is the column times 2 plus
                                            // the row. For example, x 60 and y 40 pixels below top
                                            // on the left give (40 / 35 << 1) + 40 / 35 = 3; the
                                            // right side adds 4.
                                            slot = ((x - right) / (this.cellSize + 10) << 1) + (y - top) / (this.cellSize + 10) + 4;
                                        } else {
                                            slot = ((x - left) / (this.cellSize + 10) << 1) + (y - top) / (this.cellSize + 10);
                                        }
                                        // A tap below the second slot row can give a number above
                                        // 7, which matches no slot.
                                        if (slot > 7) {
                                            return;
                                        }
                                        // A repeated tap on the chosen slot opens the worn item's
                                        // action menu, passing true for an equipped item. An empty
                                        // slot does nothing.
                                        if (this.subMode == 1 && slot == tappedIndex) {
                                            if ((this.selectedItem = this.player.getEquipment()[cursor]) == null) {
                                                return;
                                            }
                                            this.actionMenu = new ConfirmDialog(this.selectedItem.getCategory(), true);
                                            showScreen(this.actionMenu);
                                        }
                                        this.subMode = 1;
                                        this.tappedIndex = slot;
                                        this.cursor = (byte) tappedIndex;
                                    }
                                    break;
                                }
                                int top;
                                // The bag grid starts 17 pixels below listTop plus one text line,
                                // matching where paint draws it.
                                if (16 <= x && x <= 16 + this.cellSize * this.columns
                                        && ((top = ScreenLayout.lineHeight + this.listTop + 17) <= y && y <= top + this.rows * this.cellSize)) {
                                    int index = (x - 16) / this.cellSize + (y - top) / this.cellSize * this.columns;
                                    if (this.subMode == 0) {
                                        // With no move pending, a repeated tap opens the bag
                                        // item's menu. With a move pending, the tap drops the
                                        // marked item into the tapped cell if that cell is empty,
                                        // and the mark is cleared either way.
                                        if (this.markedIndex == -1) {
                                            if (this.scrollIndex + index == this.tappedIndex) {
                                                if ((this.selectedItem = this.player.getItems()[this.cursor]) == null) {
                                                    return;
                                                }
                                                this.actionMenu = new ConfirmDialog(this.selectedItem.getCategory(), false);
                                                showScreen(this.actionMenu);
                                            }
                                        } else {
                                            this.cursor = (byte) (index + this.scrollIndex);
                                            if (this.player.getItems()[this.cursor] == null) {
                                                this.player.getItems()[this.cursor] = this.player.getItems()[this.markedIndex];
                                                this.player.getItems()[this.markedIndex] = null;
                                            }
                                            this.markedIndex = -1;
                                        }
                                    }
                                    // The tapped cell, counted with scrollIndex, becomes the
                                    // reference for the next tap.
                                    this.subMode = 0;
                                    this.tappedIndex = index + this.scrollIndex;
                                    if (this.tappedIndex < this.player.getItems().length) {
                                        this.cursor = (byte) this.tappedIndex;
                                    }
                                }
                                break;
                            }
                            // Skill list: the row is y minus the title, the header line and half
                            // the gap between cell and line height, divided by cellSize.
                            case 6: {
                                int row;
                                if ((row = (y - (ScreenLayout.lineHeight << 1) - 20 - (this.cellSize - ScreenLayout.lineHeight >> 1)) / this.cellSize) >= 0 && row < this.rows) {
                                    // A repeated tap on the chosen row, inside the band from 320 -
                                    // 3 * cellSize to 320 - cellSize where the arrow is drawn,
                                    // calls tryUpgrade on that unit, like the right key does.
                                    if (row + this.scrollIndex == this.tappedIndex && 320 - this.cellSize * 3 <= x && x <= 320 - this.cellSize) {
                                        if (this.player.getAttachments() == null) {
                                            return;
                                        }
                                        Unit unit;
                                        if ((unit = (Unit) this.player.getAttachments().elementAt(this.cursor)) == null) {
                                            return;
                                        }
                                        unit.tryUpgrade(this.player);
                                    }
                                    this.tappedIndex = row + this.scrollIndex;
                                    this.cursor = (byte) tappedIndex;
                                }
                                break;
                            }
                            // Hotkey screen: three bands from top to bottom, found from the y
                            // position: the five hotkey slots, the five unit cells and the bag
                            // grid.
                            case 8: {
                                int slotTop = (ScreenLayout.lineHeight << 1) + 14;
                                int unitTop = ScreenLayout.lineHeight * 3 + 22 + this.cellSize;
                                int gridTop = unitTop + this.cellSize + 4 + ScreenLayout.lineHeight;
                                if (slotTop <= y && y <= slotTop + this.cellSize) {
                                    if (15 <= x && x <= 15 + this.cellSize * 5) {
                                        // A tap on a hotkey slot focuses that row and remembers
                                        // the slot in markedIndex as the target of the next
                                        // binding.
                                        int index = (x - 15) / cellSize;
                                        this.subMode = 2;
                                        this.tappedIndex = index + this.scrollIndex;
                                        this.cursor = (byte) tappedIndex;
                                        this.markedIndex = (byte) index;
                                    }
                                    break;
                                }
                                if (unitTop <= y && y <= unitTop + this.cellSize) {
                                    if (15 <= x && x <= 15 + this.cellSize * 5) {
                                        int index = (x - 15) / cellSize;
                                        Unit unit;
                                        // A repeated tap on a unit cell binds that attachment to
                                        // the remembered hotkey. Hotkeys 0 to 4 map to skill slot
                                        // indices 7, 9, 10, 0 and 11, and kind 3 marks a unit.
                                        if (this.subMode == 1 && index == tappedIndex && (unit = this.player.findAttachment(cursor)) != null && unit.isActive()) {
                                            switch (this.markedIndex) {
                                                case 0:
                                                    this.player.setSkillSlot(7, 3, cursor);
                                                    break;
                                                case 1:
                                                    this.player.setSkillSlot(9, 3, cursor);
                                                    break;
                                                case 2:
                                                    this.player.setSkillSlot(10, 3, cursor);
                                                    break;
                                                case 3:
                                                    this.player.setSkillSlot(0, 3, cursor);
                                                    break;
                                                case 4:
                                                    this.player.setSkillSlot(11, 3, cursor);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        this.subMode = 1;
                                        this.tappedIndex = index + this.scrollIndex;
                                        this.cursor = (byte) tappedIndex;
                                    }
                                    break;
                                }
                                if (gridTop <= y && y <= gridTop + this.rows * this.cellSize) {
                                    int index = (x - 15) / this.cellSize + (y - gridTop) / this.cellSize * this.columns;
                                    // A repeated tap on a bag cell binds a category 0 item to the
                                    // remembered hotkey as kind 2, using the same slot mapping as
                                    // units.
                                    if (this.subMode == 0 && index == this.tappedIndex) {
                                        this.selectedItem = this.player.getItems()[cursor];
                                        if (this.selectedItem != null && this.selectedItem.getCategory() == 0) {
                                            switch (this.markedIndex) {
                                                case 0:
                                                    this.player.setSkillSlot(7, 2, cursor);
                                                    break;
                                                case 1:
                                                    this.player.setSkillSlot(9, 2, cursor);
                                                    break;
                                                case 2:
                                                    this.player.setSkillSlot(10, 2, cursor);
                                                    break;
                                                case 3:
                                                    this.player.setSkillSlot(0, 2, cursor);
                                                    break;
                                                case 4:
                                                    this.player.setSkillSlot(11, 2, cursor);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    this.subMode = 0;
                                    this.tappedIndex = index + this.scrollIndex;
                                    if (this.tappedIndex < this.player.getItems().length) {
                                        this.cursor = (byte) this.tappedIndex;
                                    }
                                }
                                break;
                            }
                            // Socket screen: the chosen item's socket row sits under its icon, and
                            // the bag grid starts 8 pixels lower than in mode 3.
                            case 21: {
                                int slotTop = ScreenLayout.lineHeight * 3 + 13 + this.cellSize;
                                int gridTop = ScreenLayout.lineHeight + listTop + 17 + 8;
                                if (slotTop <= y && y <= slotTop + this.cellSize) {
                                    if (x >= 16 && x <= 16 + 5 * this.cellSize) {
                                        int index = (x - 15) / this.cellSize;
                                        if (this.subMode == 1 && index == tappedIndex) {
                                            // A repeated tap on a socket remembers it in
                                            // markedIndex as the target for the next insert.
                                            this.markedIndex = (byte) index;
                                        }
                                        this.subMode = 1;
                                        this.tappedIndex = index + this.scrollIndex;
                                        this.cursor = (byte) tappedIndex;
                                    }
                                    break;
                                }
                                if (gridTop <= y && y <= gridTop + this.rows * this.cellSize) {
                                    int index = (x - 16) / this.cellSize + (y - gridTop) / this.cellSize * this.columns;
                                    // A repeated tap on a bag item goes on only for category 3
                                    // items. Then a missing target socket, a target past the
                                    // item's socket count, or an occupied target each show a
                                    // message (45, 46, 47). Otherwise ConfirmDialog 4 asks to
                                    // insert the item.
                                    if (this.subMode == 0 && index + this.scrollIndex == this.tappedIndex) {
                                        if (this.subMode == 0) {
                                            if (this.player.getItems()[this.cursor] == null || this.player.getItems()[cursor].getCategory() != 3) {
                                                return;
                                            }
                                            if (this.markedIndex == -1) {
                                                showScreen(new DialogBox(20, 80, Game.getText(45), null, null, 5034997));
                                            } else if (this.markedIndex >= this.selectedItem.getSubItems().length) {
                                                showScreen(new DialogBox(20, 80, Game.getText(46), null, null, 5034997));
                                            } else if (this.selectedItem.getSubItems()[markedIndex] != null) {
                                                showScreen(new DialogBox(20, 80, Game.getText(47), null, null, 5034997));
                                            } else {
                                                this.actionMenu = new ConfirmDialog(4);
                                                showScreen(this.actionMenu);
                                            }
                                        } else {
                                            int length = this.selectedItem.getSubItems().length;
                                            if (cursor == length) {
                                                this.actionMenu = new ConfirmDialog(6);
                                                showScreen(this.actionMenu);
                                            } else if (cursor < length && this.selectedItem.getSubItems()[cursor] != null) {
                                                this.actionMenu = new ConfirmDialog(5);
                                                showScreen(this.actionMenu);
                                            }
                                        }
                                    }
                                    this.subMode = 0;
                                    this.tappedIndex = index + this.scrollIndex;
                                    if (this.tappedIndex < this.player.getItems().length) {
                                        this.cursor = (byte) this.tappedIndex;
                                    }
                                }
                                break;
                            }
                            // Selling screen: a repeated tap on a bag item opens ConfirmDialog 10,
                            // whose result opens the quantity form.
                            case 51: {
                                int top;
                                if (16 <= x && x <= 16 + this.cellSize * this.columns && (top = ScreenLayout.lineHeight + 16) <= y
                                        && y <= top + this.rows * this.cellSize) {
                                    int index = (x - 16) / this.cellSize + (y - top) / this.cellSize * this.columns;
                                    if (this.subMode == 0 && scrollIndex + index == tappedIndex) {
                                        this.selectedItem = this.player.getItems()[cursor];
                                        if (this.selectedItem != null) {
                                            this.actionMenu = new ConfirmDialog(10);
                                            showScreen(this.actionMenu);
                                        }
                                    }
                                    this.subMode = 0;
                                    this.tappedIndex = index + this.scrollIndex;
                                    if (this.tappedIndex < this.player.getItems().length) {
                                        this.cursor = (byte) tappedIndex;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                // Drag: once the finger has moved past a threshold, the matching list scrolls one
                // step and the tap is disarmed. Smaller moves leave the tap armed.
                case 4: {
                    int y = key & 0xFFFF;
                    int x = key >> 16 & 0xFFFF;
                    switch (this.mode) {
                        case 1:
                        case 50:
                            // In the shop modes, a drag that began above the divider at y 120
                            // scrolls the shop grid, and one that began below scrolls the bag.
                            if (this.lastTouchY < 120) {
                                if (y - this.lastTouchY > 20) {
                                    // Dragging down moves back one row, or to the top when at most
                                    // one row is above. shopScroll 22 becomes 11, and 11 becomes
                                    // 0.
                                    if (this.shopScroll > this.columns) {
                                        this.shopScroll -= this.columns;
                                    } else {
                                        this.shopScroll = 0;
                                    }
                                    // Moving the reference to the current y makes the next step
                                    // need another 20 pixels.
                                    this.lastTouchY = y;
                                    break;
                                }
                                if (this.lastTouchY - y > 20) {
                                    // Scrolls forward only while rows remain below the window.
                                    // Total rows are (count + 10) / 11, so 40 items make 4; with 3
                                    // visible rows, shopScroll 0 can step to 11 but no further.
                                    if (this.shopScroll / this.columns + this.rows < (this.shopItems.length + (this.columns - 1)) / this.columns) {
                                        this.shopScroll += this.columns;
                                    }
                                    this.lastTouchY = y;
                                    break;
                                }
                                // Moves of 20 pixels or less end here and leave the tap armed.
                                break touch;
                            }
                            if (y - this.lastTouchY > 20) {
                                if (this.scrollIndex > this.columns) {
                                    this.scrollIndex -= this.columns;
                                } else {
                                    this.scrollIndex = 0;
                                }
                                this.lastTouchY = y;
                                break;
                            }
                            if (this.lastTouchY - y > 20) {
                                Game game = Game.getInstance();
                                if (this.scrollIndex / this.columns + this.rows < (game.getPlayer().getItems().length + (this.columns - 1)) / this.columns) {
                                    this.scrollIndex += this.columns;
                                }
                                this.lastTouchY = y;
                                break;
                            }
                            break touch;
                        case 3:
                        case 8:
                        case 21:
                            // In these views only drags that began below y 120 scroll the bag;
                            // dragging the upper panel scrolls nothing.
                            if (this.lastTouchY > 120) {
                                if (y - this.lastTouchY > 20) {
                                    if (this.scrollIndex > this.columns) {
                                        this.scrollIndex -= this.columns;
                                    } else {
                                        this.scrollIndex = 0;
                                    }
                                    this.lastTouchY = y;
                                    break;
                                }
                                if (this.lastTouchY - y > 20) {
                                    Game game = Game.getInstance();
                                    if (this.scrollIndex / this.columns + this.rows < (game.getPlayer().getItems().length + (this.columns - 1)) / this.columns) {
                                        this.scrollIndex += this.columns;
                                    }
                                    this.lastTouchY = y;
                                    break;
                                }
                            }
                            break touch;
                        case 6:
                            // The skill list scrolls one row per 25 pixels, and forward only while
                            // scrollIndex + rows is at most 8.
                            if (y - this.lastTouchY > 25) {
                                if (this.scrollIndex > 0) {
                                    --this.scrollIndex;
                                }
                                this.lastTouchY = y;
                                break;
                            }
                            if (this.lastTouchY - y > 25) {
                                if (this.scrollIndex + this.rows <= 8) {
                                    ++this.scrollIndex;
                                }
                                this.lastTouchY = y;
                                break;
                            }
                            break touch;
                        case 22:
                            // Mode 22 reads drags as steps. A move of 21 to 25 pixels up or right
                            // adds one item to the amount, and a move down or left removes one.
                            // The reference point is not moved, and the tap stays armed.
                            if (this.lastTouchY - y > 20 && this.lastTouchY - y <= 25 || x - this.lastTouchX > 20 && x - this.lastTouchX <= 25) {
                                ++this.amount;
                                // Going past the amount held clamps to it and shows message 51.
                                if (this.amount > this.maxAmount) {
                                    this.amount = this.maxAmount;
                                    showScreen(new DialogBox(20, 80, Game.getText(51), null, null, 5034997));
                                }
                                break touch;
                            }
                            if (y - this.lastTouchY > 20 && y - this.lastTouchY <= 25 || this.lastTouchX - x > 20 && this.lastTouchX - x <= 25) {
                                --this.amount;
                                if (this.amount < 0) {
                                    this.amount = 0;
                                }
                            }
                            break touch;
                        default:
                            // Other modes pass drags to their text panel, if they have one.
                            if (this.textPanel != null) {
                                this.textPanel.handleInput(key, type);
                            }
                            break touch;
                    }
                    break;
                }
                default:
                    break touch;
            }
            // Reached after a release, or after a drag step that scrolled, so the next release
            // needs a new press before it counts.
            this.tapPending = false;
        }
        // Pointer events that were not turned into a key press end here, after being passed to the
        // text panel if there is one.
        if (type != 0) {
            if (this.textPanel != null) {
                this.textPanel.handleInput(key, type);
            }
            return;
        }
        keys:
        switch (key) {
            // Keys 0, 2 and 53 are the select keys. What they do depends on the mode and on which
            // part has focus.
            case 0:
            case 2:
            case 53:
                switch (this.mode) {
                    case 0: {
                        byte action;
                        switch (action = LAYOUT_ORDER[cursor]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7: {
                                // The child screen runs enter() before it is shown, following the
                                // order the constructor needs.
                                GameScreen screen = new GameScreen(action + 1);
                                screen.enter();
                                showScreen(screen);
                                break keys;
                            }
                            case 8:
                                // Save confirmation; id 100 is how onEvent recognises its answer.
                                this.dialog = new DialogBox(20, 80, Game.getText(44), Game.getText(2), Game.getText(3), 5034997);
                                this.dialog.setDialogId(100);
                                showScreen(this.dialog);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    case 1:
                    case 50:
                        // Only the shop grid has a select action here; with the bag focused the
                        // key does nothing.
                        if (this.subMode == 1) {
                            if (this.shopItems == null || this.shopItems.length <= cursor) {
                                return;
                            }
                            this.selectedItem = this.shopItems[cursor];
                            if (this.selectedItem != null) {
                                this.actionMenu = new ConfirmDialog(11);
                                showScreen(this.actionMenu);
                                return;
                            }
                        }
                        break;
                    case 3:
                        // With no move pending, select opens the action menu for the bag item or
                        // the worn item, depending on focus. An empty cell does nothing.
                        if (this.markedIndex == -1) {
                            if (this.subMode == 0) {
                                if ((this.selectedItem = this.player.getItems()[this.cursor]) == null) {
                                    return;
                                }
                                this.actionMenu = new ConfirmDialog(this.selectedItem.getCategory(), false);
                            } else {
                                if ((this.selectedItem = this.player.getEquipment()[this.cursor]) == null) {
                                    return;
                                }
                                this.actionMenu = new ConfirmDialog(this.selectedItem.getCategory(), true);
                            }
                            showScreen(this.actionMenu);
                            return;
                        }
                        // With a move pending, select drops the marked item into the cursor cell
                        // only if that cell is empty. The mark is cleared in both cases.
                        if (this.player.getItems()[this.cursor] == null) {
                            this.player.getItems()[this.cursor] = this.player.getItems()[this.markedIndex];
                            this.player.getItems()[this.markedIndex] = null;
                        }
                        this.markedIndex = -1;
                        return;
                    case 5:
                        this.selectedItem = this.player.getItems()[this.cursor];
                        // Only category 1 items have an action here, ConfirmDialog 3.
                        if (this.selectedItem != null && this.selectedItem.getCategory() == 1) {
                            this.actionMenu = new ConfirmDialog(3);
                            showScreen(this.actionMenu);
                            return;
                        }
                        break;
                    case 8:
                        // Unit row focused: an active attachment at the cursor is bound to the
                        // hotkey remembered in markedIndex. Without a remembered slot nothing
                        // happens.
                        if (this.subMode == 1) {
                            Unit unit;
                            if ((unit = this.player.findAttachment(cursor)) != null && unit.isActive()) {
                                switch (this.markedIndex) {
                                    case 0:
                                        this.player.setSkillSlot(7, 3, cursor);
                                        return;
                                    case 1:
                                        this.player.setSkillSlot(9, 3, cursor);
                                        return;
                                    case 2:
                                        this.player.setSkillSlot(10, 3, cursor);
                                        return;
                                    case 3:
                                        this.player.setSkillSlot(0, 3, cursor);
                                        return;
                                    case 4:
                                        this.player.setSkillSlot(11, 3, cursor);
                                        return;
                                    default:
                                        break;
                                }
                            }
                            return;
                        }
                        // Bag focused: a category 0 item is bound the same way, as kind 2. The
                        // hotkey row itself (subMode 2) has no select action.
                        if (this.subMode == 0) {
                            this.selectedItem = this.player.getItems()[this.cursor];
                            if (this.selectedItem != null && this.selectedItem.getCategory() == 0) {
                                switch (this.markedIndex) {
                                    case 0:
                                        this.player.setSkillSlot(7, 2, cursor);
                                        return;
                                    case 1:
                                        this.player.setSkillSlot(9, 2, cursor);
                                        return;
                                    case 2:
                                        this.player.setSkillSlot(10, 2, cursor);
                                        return;
                                    case 3:
                                        this.player.setSkillSlot(0, 2, cursor);
                                        return;
                                    case 4:
                                        this.player.setSkillSlot(11, 2, cursor);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        }
                        break;
                    case 21: {
                        // Bag focused: the same checks as the tap path, in the same order, run
                        // before ConfirmDialog 4 offers to insert the item into the remembered
                        // socket.
                        if (this.subMode == 0) {
                            if (this.player.getItems()[this.cursor] != null && this.player.getItems()[cursor].getCategory() == 3) {
                                if (this.markedIndex == -1) {
                                    showScreen(new DialogBox(20, 80, Game.getText(45), null, null, 5034997));
                                    break;
                                }
                                if (this.markedIndex >= this.selectedItem.getSubItems().length) {
                                    showScreen(new DialogBox(20, 80, Game.getText(46), null, null, 5034997));
                                    break;
                                }
                                if (this.selectedItem.getSubItems()[markedIndex] != null) {
                                    showScreen(new DialogBox(20, 80, Game.getText(47), null, null, 5034997));
                                    break;
                                }
                                this.actionMenu = new ConfirmDialog(4);
                                showScreen(this.actionMenu);
                                return;
                            }
                            return;
                        }
                        // Socket row focused: the cell just past the last socket opens
                        // ConfirmDialog 6, and an occupied socket opens ConfirmDialog 5. An empty
                        // socket does nothing.
                        int length = this.selectedItem.getSubItems().length;
                        if (cursor == length) {
                            this.actionMenu = new ConfirmDialog(6);
                            showScreen(this.actionMenu);
                            break;
                        }
                        if (cursor < length && this.selectedItem.getSubItems()[cursor] != null) {
                            this.actionMenu = new ConfirmDialog(5);
                            showScreen(this.actionMenu);
                        }
                        return;
                    }
                    case 22:
                        // Upgrades stop at level 9 (message 40). The gold cost is the current
                        // level times 100, with message 48 when the player is short; for example,
                        // a level 3 item costs 300 gold.
                        if (this.selectedItem.getUpgradeLevel() >= 9) {
                            showScreen(new DialogBox(20, 80, Game.getText(40), null, null, 5034997));
                            return;
                        }
                        if (this.player.getGold() < this.selectedItem.getUpgradeLevel() * 100) {
                            showScreen(new DialogBox(20, 80, Game.getText(48), null, null, 5034997));
                            return;
                        }
                        // The items and the gold are taken before tryUpgrade runs, so they are
                        // spent whether the upgrade succeeds or not. maxAmount is then read again
                        // from the bag, and amount starts again at 0.
                        this.player.removeItemById(87, this.amount);
                        this.player.setGold(this.player.getGold() - this.selectedItem.getUpgradeLevel() * 100);
                        this.maxAmount = this.player.countItem(87);
                        showScreen(this.selectedItem.tryUpgrade(this.amount) ? new DialogBox(20, 80, Game.getText(49), null, null, 5034997) : new DialogBox(20, 80, Game.getText(50), null, null, 5034997));
                        this.amount = 0;
                        return;
                    case 51:
                        // The bag item at the cursor opens ConfirmDialog 10, which leads to the
                        // quantity form.
                        this.selectedItem = this.player.getItems()[this.cursor];
                        if (this.selectedItem != null) {
                            this.actionMenu = new ConfirmDialog(10);
                            showScreen(this.actionMenu);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // Back key: closes the screen and, when a trader is set, calls updateNpc(true) on
                // it.
                close();
                if (this.listener != null) {
                    this.listener.updateNpc(true);
                    return;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 50:
            case 52:
            case 54:
            case 56:
                // Each direction has two key codes; moveCursor handles both.
                moveCursor(key);
                return;
            default:
                break;
        }
    }

    // Moves the selection for direction keys (left 3/52, right 4/54, up 5/50, down 6/56).
    private void moveCursor(int key) {
        switch (this.mode) {
            // Main menu: left and right step by one and are clamped to the cells that exist. Up
            // and down wrap around the grid: with 3 columns and 2 rows, cell 1 goes up to (1 - 3 +
            // 6) % 6 = 4, and cell 4 goes down to (4 + 3) % 6 = 1.
            case 0: {
                byte before = this.cursor;
                switch (key) {
                    case 3:
                    case 52:
                        --this.cursor;
                        break;
                    case 4:
                    case 54:
                        ++this.cursor;
                        break;
                    case 5:
                    case 50:
                        this.cursor = (byte) ((this.cursor - this.columns + this.columns * this.rows) % (this.columns * this.rows));
                        break;
                    case 6:
                    case 56:
                        this.cursor = (byte) ((this.cursor + this.columns) % (this.columns * this.rows));
                        break;
                    default:
                        break;
                }
                if (this.cursor < 0) {
                    this.cursor = 0;
                } else if (this.cursor >= this.cellStates.length) {
                    this.cursor = (byte) (this.cellStates.length - 1);
                }
                // Keeps the cursor inside the visible window by moving the window one row at a
                // time.
                if (this.scrollIndex > this.cursor) {
                    this.scrollIndex -= this.columns;
                } else if (this.scrollIndex + this.rows * this.columns <= this.cursor) {
                    this.scrollIndex += this.columns;
                }
                // Restarts the animations of the old and the new cell, as the touch path does.
                if (before != this.cursor) {
                    this.cellStates[before] = this.cellStates[before] & ~0xFFFF | this.iconAnim.getFrame(this.cellStates[before] >>> 24, 0);
                    this.cellStates[this.cursor] = this.cellStates[this.cursor] & ~0xFFFF | this.iconAnim.getFrame(this.cellStates[this.cursor] >> 16 & 0xFF, 0);
                }
                return;
            }
            // Shop modes: focus switches between the shop grid (subMode 1, scrolled by shopScroll)
            // and the bag grid (subMode 0, scrolled by scrollIndex) at the grid edges.
            case 1:
            case 50:
                switch (key) {
                    case 3:
                    case 52:
                        --this.cursor;
                        if (this.subMode == 0) {
                            if (this.cursor < 0) {
                                this.cursor = 0;
                                this.scrollIndex = 0;
                                break;
                            }
                            // Scrolling back aligns the window to the cursor's row: cursor 21 with
                            // 11 columns gives 21 / 11 * 11 = 11.
                            if (this.scrollIndex > this.cursor) {
                                this.scrollIndex = (byte) (this.cursor / this.columns * this.columns);
                            }
                            break;
                        }
                        if (this.cursor < 0) {
                            this.cursor = 0;
                            this.shopScroll = 0;
                            break;
                        }
                        if (this.shopScroll > this.cursor) {
                            this.shopScroll = (byte) (this.cursor / this.columns * this.columns);
                        }
                        break;
                    case 4:
                    case 54:
                        if (this.subMode == 0) {
                            // Right stops at the last cell of the bag. The window moves down one
                            // row when the cursor leaves it.
                            if (this.cursor + 1 < this.player.getItems().length) {
                                ++this.cursor;
                            }
                            if (this.cursor >= this.scrollIndex + this.columns * this.rows) {
                                this.scrollIndex += this.columns;
                            }
                            break;
                        }
                        if (this.cursor + 1 < this.shopItems.length) {
                            ++this.cursor;
                        }
                        if (this.cursor >= this.shopScroll + this.columns * this.rows) {
                            this.shopScroll += this.columns;
                        }
                        break;
                    case 5:
                    case 50:
                        if (this.subMode == 0) {
                            // Up from the top bag row returns to the shop, at the cell remembered
                            // when the shop was left.
                            if (this.cursor - this.columns < 0) {
                                this.subMode = 1;
                                this.cursor = this.markedIndex;
                                break;
                            }
                            this.cursor -= this.columns;
                            if (this.scrollIndex > this.cursor) {
                                this.scrollIndex = (byte) (this.cursor / this.columns * this.columns);
                            }
                            break;
                        }
                        if (this.cursor >= this.columns) {
                            this.cursor -= this.columns;
                            if (this.shopScroll > this.cursor) {
                                this.shopScroll = (byte) (this.cursor / this.columns * this.columns);
                            }
                        }
                        break;
                    case 6:
                    case 56:
                        if (this.subMode == 0) {
                            if (this.cursor + this.columns < this.player.getItems().length) {
                                this.cursor += this.columns;
                            }
                            if (this.cursor >= this.scrollIndex + this.columns * this.rows) {
                                this.scrollIndex += this.columns;
                            }
                            break;
                        }
                        // Down past the last shop row remembers the shop cell in markedIndex and
                        // moves to bag cell 0.
                        if (this.cursor + this.columns < this.shopItems.length) {
                            this.cursor += this.columns;
                            if (this.cursor >= this.shopScroll + this.columns * this.rows) {
                                this.shopScroll += this.columns;
                            }
                            break;
                        }
                        this.markedIndex = this.cursor;
                        this.subMode = 0;
                        this.cursor = 0;
                        break;
                    default:
                        break;
                }
                // Bonus lines are cleared after each move and rebuilt only for a shop item, so the
                // bag tooltip shows the price line alone.
                this.lines = null;
                if (this.subMode == 1) {
                    this.selectedItem = this.shopItems[this.cursor];
                    if (this.selectedItem != null) {
                        String text;
                        if ((text = this.selectedItem.describeBonuses()) != null) {
                            this.lines = ScreenLayout.wrapText(text, 320);
                        }
                        return;
                    }
                }
                break;
            case 2:
            case 23:
                // The status and details screens pass direction keys to their text panel as key
                // events.
                if (this.textPanel != null) {
                    this.textPanel.handleInput(key, 0);
                    return;
                }
                break;
            case 3:
                // Restarts the scrolling info text at the top for the new selection.
                this.textScroll = 0;
                switch (key) {
                    case 3:
                    case 52:
                        if (this.subMode == 0) {
                            --this.cursor;
                            if (this.cursor < 0) {
                                this.cursor = 0;
                                this.scrollIndex = 0;
                                break;
                            }
                            if (this.scrollIndex > this.cursor) {
                                this.scrollIndex = (byte) (this.cursor / this.columns * this.columns);
                            }
                            break;
                        }
                        // Worn slots 0 to 3 are on the left and 4 to 7 on the right. Left and
                        // right therefore jump by 4, and the cursor stays put on the outer side.
                        this.cursor = (byte) (this.cursor > 3 ? this.cursor - 4 : this.cursor);
                        break;
                    case 4:
                    case 54:
                        if (this.subMode == 0) {
                            if (this.cursor + 1 < this.player.getItems().length) {
                                ++this.cursor;
                            }
                            if (this.cursor >= this.scrollIndex + this.columns * this.rows) {
                                this.scrollIndex += this.columns;
                            }
                            break;
                        }
                        this.cursor = (byte) (this.cursor < 4 ? this.cursor + 4 : this.cursor);
                        break;
                    case 5:
                    case 50:
                        if (this.subMode == 0) {
                            if (this.cursor - this.columns < 0) {
                                // Up from the top bag row enters the worn slots at slot 7, unless
                                // a bag move is pending; then the cursor stays in the bag.
                                if (this.markedIndex == -1) {
                                    this.subMode = 1;
                                    this.cursor = 7;
                                    this.scrollIndex = 0;
                                }
                                break;
                            }
                            this.cursor -= this.columns;
                            if (this.scrollIndex > this.cursor) {
                                this.scrollIndex = (byte) (this.cursor / this.columns * this.columns);
                            }
                            break;
                        }
                        // Up and down step through a side's slots in index order, and slots 0 and
                        // 4 are the top. Down from slot 3 or 7 returns to bag cell 0.
                        if (this.cursor != 0 && this.cursor != 4) {
                            --this.cursor;
                        }
                        break;
                    case 6:
                    case 56:
                        if (this.subMode == 0) {
                            if (this.cursor + this.columns < this.player.getItems().length) {
                                this.cursor += this.columns;
                            }
                            if (this.cursor >= this.scrollIndex + this.columns * this.rows) {
                                this.scrollIndex += this.columns;
                            }
                            break;
                        }
                        if (this.cursor != 3 && this.cursor != 7) {
                            ++this.cursor;
                            break;
                        }
                        this.scrollIndex = 0;
                        this.cursor = 0;
                        this.subMode = 0;
                        break;
                    default:
                        break;
                }
                // The info text is rebuilt after every key: a bag item is compared with what is
                // worn, while a worn slot shows the plain stats.
                if (this.subMode == 0) {
                    showItemInfo(this.player.getItems()[this.cursor]);
                    return;
                }
                showItemInfo(null);
                return;
            // Skill list: right calls tryUpgrade on the unit at the cursor, and up and down move
            // through the list.
            case 6:
                switch (key) {
                    case 4:
                    case 54: {
                        if (this.player.getAttachments() == null) {
                            return;
                        }
                        Unit unit;
                        if ((unit = (Unit) this.player.getAttachments().elementAt(this.cursor)) == null) {
                            return;
                        }
                        unit.tryUpgrade(this.player);
                        break;
                    }
                    case 5:
                    case 50:
                        if (this.cursor == 0) {
                            return;
                        }
                        --this.cursor;
                        if (this.cursor < this.scrollIndex) {
                            this.scrollIndex = this.cursor;
                        }
                        // Restarts the description marquee for the newly chosen unit.
                        this.scrollX = 305;
                        return;
                    case 6:
                    case 56:
                        // Down stops at the last attachment. The window then moves so the cursor
                        // is its last row: with 4 rows, cursor 4 gives scrollIndex 1.
                        if (this.player.getAttachments() == null || this.cursor == this.player.getAttachments().size() - 1) {
                            return;
                        }
                        ++this.cursor;
                        if (this.cursor - this.scrollIndex >= this.rows) {
                            this.scrollIndex = (byte) (this.cursor - this.rows + 1);
                        }
                        this.scrollX = 305;
                        return;
                    default:
                        break;
                }
                return;
            // Hotkey screen: the three rows are linked, with hotkeys (subMode 2) above units (1)
            // above the bag (0).
            case 8:
                switch (key) {
                    case 3:
                    case 52:
                        if (this.subMode == 0) {
                            --this.cursor;
                            if (this.cursor < 0) {
                                this.cursor = 0;
                                this.scrollIndex = 0;
                            } else if (this.scrollIndex > this.cursor) {
                                this.scrollIndex = (byte) (this.cursor / this.columns * this.columns);
                            }
                            break;
                        }
                        --this.cursor;
                        if (this.cursor < 0) {
                            this.cursor = 0;
                        }
                        break;
                    case 4:
                    case 54:
                        if (this.subMode == 0) {
                            if (this.cursor + 1 < this.player.getItems().length) {
                                ++this.cursor;
                            }
                            if (this.cursor >= this.scrollIndex + this.columns * this.rows) {
                                this.scrollIndex += this.columns;
                            }
                            break;
                        }
                        ++this.cursor;
                        // The hotkey and unit rows have five cells, numbered 0 to 4.
                        if (this.cursor > 4) {
                            this.cursor = 4;
                        }
                        break;
                    case 5:
                    case 50:
                        if (this.subMode == 0) {
                            // Up from the top bag row goes to the unit row, cell 0.
                            this.cursor -= this.columns;
                            if (this.cursor < 0) {
                                this.subMode = 1;
                                this.cursor = 0;
                            } else if (this.scrollIndex > this.cursor) {
                                this.scrollIndex = (byte) (this.cursor / this.columns * this.columns);
                            }
                            break;
                        }
                        // Up from the unit row returns to the hotkey row at the remembered slot
                        // and clears the mark.
                        if (this.subMode == 1) {
                            this.subMode = 2;
                            this.cursor = this.markedIndex;
                            this.scrollIndex = 0;
                            this.markedIndex = -1;
                        }
                        break;
                    case 6:
                    case 56:
                        if (this.subMode == 0) {
                            if (this.cursor + this.columns < this.player.getItems().length) {
                                this.cursor += this.columns;
                            }
                            if (this.cursor >= this.scrollIndex + this.columns * this.rows) {
                                this.scrollIndex += this.columns;
                            }
                            break;
                        }
                        // Down from the unit row goes to bag cell 0. Down from the hotkey row
                        // remembers the slot in markedIndex and goes to unit cell 0.
                        if (this.subMode == 1) {
                            this.scrollIndex = 0;
                            this.cursor = 0;
                            this.subMode = 0;
                            break;
                        }
                        this.scrollIndex = 0;
                        this.markedIndex = this.cursor;
                        this.cursor = 0;
                        this.subMode = 1;
                        break;
                    default:
                        break;
                }
                return;
            // Socket screen: down from the socket row remembers the socket in markedIndex and goes
            // to bag cell 0. Up from the top bag row returns to socket 0 and clears the mark.
            case 21:
                switch (key) {
                    case 3:
                    case 52:
                        if (this.subMode == 0) {
                            --this.cursor;
                            if (this.cursor < 0) {
                                this.cursor = 0;
                                this.scrollIndex = 0;
                            } else if (this.scrollIndex > this.cursor) {
                                this.scrollIndex = (byte) (this.cursor / this.columns * this.columns);
                            }
                            break;
                        }
                        --this.cursor;
                        if (this.cursor < 0) {
                            this.cursor = 0;
                        }
                        break;
                    case 4:
                    case 54:
                        if (this.subMode == 0) {
                            if (this.cursor + 1 < this.player.getItems().length) {
                                ++this.cursor;
                            }
                            if (this.cursor >= this.scrollIndex + this.columns * this.rows) {
                                this.scrollIndex += this.columns;
                            }
                            break;
                        }
                        ++this.cursor;
                        if (this.cursor > 4) {
                            this.cursor = 4;
                        }
                        break;
                    case 5:
                    case 50:
                        if (this.subMode == 0) {
                            this.cursor -= this.columns;
                            if (this.cursor < 0) {
                                this.subMode = 1;
                                this.cursor = 0;
                                this.scrollIndex = 0;
                                this.markedIndex = -1;
                            } else if (this.scrollIndex > this.cursor) {
                                this.scrollIndex = (byte) (this.cursor / this.columns * this.columns);
                            }
                        }
                        break;
                    case 6:
                    case 56:
                        if (this.subMode == 0) {
                            if (this.cursor + this.columns < this.player.getItems().length) {
                                this.cursor += this.columns;
                            }
                            if (this.cursor >= this.scrollIndex + this.columns * this.rows) {
                                this.scrollIndex += this.columns;
                            }
                            break;
                        }
                        this.scrollIndex = 0;
                        this.markedIndex = this.cursor;
                        this.cursor = 0;
                        this.subMode = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Upgrade screen: up and left add one item to spend, and down and right remove one,
            // keeping the amount between 0 and the count held.
            case 22:
                switch (key) {
                    case 3:
                    case 5:
                    case 50:
                    case 52:
                        ++this.amount;
                        if (this.amount > this.maxAmount) {
                            this.amount = this.maxAmount;
                            showScreen(new DialogBox(20, 80, Game.getText(51), null, null, 5034997));
                        }
                        break;
                    case 4:
                    case 6:
                    case 54:
                    case 56:
                        --this.amount;
                        if (this.amount < 0) {
                            this.amount = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Selling screen: plain bag grid movement, with the same scroll rules as the other bag
            // grids.
            case 51:
                switch (key) {
                    case 3:
                    case 52:
                        --this.cursor;
                        if (this.cursor < 0) {
                            this.cursor = 0;
                            this.scrollIndex = 0;
                            return;
                        }
                        if (this.scrollIndex > this.cursor) {
                            this.scrollIndex = (byte) (this.cursor / this.columns * this.columns);
                            return;
                        }
                        break;
                    case 4:
                    case 54:
                        if (this.cursor + 1 < this.player.getItems().length) {
                            ++this.cursor;
                        }
                        if (this.cursor >= this.scrollIndex + this.columns * this.rows) {
                            this.scrollIndex += this.columns;
                        }
                        break;
                    case 5:
                    case 50:
                        if (this.cursor >= this.columns) {
                            this.cursor -= this.columns;
                            if (this.scrollIndex > this.cursor) {
                                this.scrollIndex = (byte) (this.cursor / this.columns * this.columns);
                                return;
                            }
                        }
                        break;
                    case 6:
                    case 56:
                        if (this.cursor + this.columns < this.player.getItems().length) {
                            this.cursor += this.columns;
                        }
                        if (this.cursor >= this.scrollIndex + this.columns * this.rows) {
                            this.scrollIndex += this.columns;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // Draws the current mode.
    public final void paint(Graphics2 g) {
        // The shared background is drawn first in every mode that loaded it; mode 0 loads none.
        if (this.background != null) {
            g.drawImage(this.background, 0, 0, 0);
        }
        switch (this.mode) {
            case 0:
                // Covers the whole 320 by 240 screen through fillAlphaRect before the menu icons
                // are drawn.
                g.fillAlphaRect(0, 0, 320, 240, 0, 80);
                // Slide-in step: x positions are shifted left by scrollX, which reaches 0 and
                // stays there.
                this.scrollX -= 50;
                if (this.scrollX < 0) {
                    this.scrollX = 0;
                }
                for (int i = 0; i < this.cellStates.length; i++) {
                    int cellX = (this.cellPositions[i] >> 16 & 0xFFFF) - this.scrollX;
                    int cellY = this.cellPositions[i] & 0xFFFF;
                    int anim;
                    // The cursor cell plays its selected animation, and the others play their
                    // normal one.
                    if (i + this.scrollIndex == this.cursor) {
                        anim = this.cellStates[i + this.scrollIndex] >> 16 & 0xFF;
                    } else {
                        anim = this.cellStates[i + this.scrollIndex] >>> 24;
                    }
                    // nextFrame continues from the frame stored in the low 16 bits, and the result
                    // is written back, so each cell's animation carries on from frame to frame.
                    this.iconFrame = this.iconAnim.nextFrame(anim, this.cellStates[i + this.scrollIndex] & 0xFFFF);
                    this.iconAnim.draw(g, cellX, cellY, anim, this.iconFrame, 0, false);
                    this.cellStates[i + this.scrollIndex] = this.cellStates[i + this.scrollIndex] & ~0xFFFF | this.iconFrame;
                }
                drawSoftKeys(g, Game.getText(2), Game.getText(4));
                return;
            case 1:
            case 50:
                // Divider across y 120 between the shop and the bag: 39 edge tiles 8 pixels apart
                // from x 2 to 306, plus one at 310.
                for (int i = 0; i < 39; i++) {
                    this.uiAnim.draw(g, 2 + (i << 3), 120, this.edgeAnims[0], this.edgeFrame, 0, false);
                }
                this.uiAnim.draw(g, 310, 120, this.edgeAnims[0], this.edgeFrame, 0, false);
                drawBorder(g);
                if (this.mode == 1) {
                    ScreenLayout.drawText(g, Game.getText(60), 160, 4, 661408186368L, 1);
                } else {
                    ScreenLayout.drawText(g, Game.getText(61), 160, 4, 661408186368L, 1);
                }
                // The focused grid is drawn last so that its tooltip lies over the other grid.
                if (this.subMode == 1) {
                    drawCellGrid(g, 16, 130, -1, 0);
                    if (this.mode == 1) {
                        // Tooltip type 1 prices in points (price / 100) for mode 1; type 2 prices
                        // in gold (the full price) for mode 50.
                        drawItemGrid(g, 16, ScreenLayout.lineHeight + 16, this.shopItems, 1);
                    } else {
                        drawItemGrid(g, 16, ScreenLayout.lineHeight + 16, this.shopItems, 2);
                    }
                } else {
                    if (this.mode == 1) {
                        drawItemGrid(g, 16, ScreenLayout.lineHeight + 16, this.shopItems, 1);
                    } else {
                        drawItemGrid(g, 16, ScreenLayout.lineHeight + 16, this.shopItems, 2);
                    }
                    drawCellGrid(g, 16, 130, -1, 0);
                }
                drawSoftKeys(g, null, Game.getText(4));
                return;
            case 2:
                ScreenLayout.drawText(g, Game.getText(52), 160, 4, 661408186368L, 1);
                if (this.textPanel != null) {
                    this.textPanel.paint(g);
                }
                // The border is drawn after the panel, so it frames the text.
                drawBorder(g);
                drawSoftKeys(g, null, Game.getText(4));
                return;
            case 3: {
                for (int i = 0; i < 39; i++) {
                    this.uiAnim.draw(g, 2 + (i << 3), ScreenLayout.lineHeight + 5 + this.listTop, this.edgeAnims[0], this.edgeFrame, 0, false);
                }
                this.uiAnim.draw(g, 310, ScreenLayout.lineHeight + 5 + this.listTop, this.edgeAnims[0], this.edgeFrame, 0, false);
                drawBorder(g);
                ScreenLayout.drawText(g, Game.getText(53), 160, 4, 661408186368L, 1);
                // Width of the stat text panel: the attack label plus the sample 9999 +999, plus 8
                // pixels. The worn slots and the player sprite are placed from it.
                int panelWidth = ScreenLayout.font.stringWidth(new StringBuffer().append(Game.getText(20)).append("9999 +999").toString()) + 8;
                this.player.getAnimation().draw(g, (320 - panelWidth - 8 >> 1) + 8, this.listTop + ScreenLayout.lineHeight, this.player.getFrame(), this.player.getCursor(), 0, false);
                for (int i = 0; i < 8; i++) {
                    // Slots alternate rows with i % 2. Slots 0 to 3 fill two columns on the left,
                    // and 4 to 7 fill two columns just left of the text panel.
                    int slotY = ScreenLayout.lineHeight + 23 + (cellSize + 10) * (i % 2);
                    int slotX;
                    if (i < 4) {
                        slotX = i < 2 ? cellSize - 5 : (cellSize - 5 << 1) + 15;
                    } else {
                        slotX = i < 6 ? 320 - panelWidth - 37 - cellSize : 320 - panelWidth - 27;
                    }
                    Item item;
                    if ((item = this.player.getEquipment()[i]) != null) {
                        this.iconSprite.draw(g, slotX + 1, slotY + 1, item.getIcon(), 0);
                    } else {
                        g.setColor(16771213);
                        g.fillRect(slotX, slotY, cellSize, cellSize);
                    }
                    g.setColor(11762468);
                    g.drawRect(slotX, slotY, cellSize, cellSize);
                    if (this.subMode == 1 && this.cursor == i) {
                        drawSelectionBox(g, slotX, slotY, false);
                    }
                }
                // The stat lines scroll inside a clip listTop - 10 pixels high at the right edge.
                g.setClip(320 - panelWidth + 4, ScreenLayout.lineHeight + 13, panelWidth - 12, this.listTop - 10);
                long color = 2757896L;
                // lines is already filled by the first paint, because enter() calls showItemInfo
                // for mode 3.
                for (int i = 0; i < this.lines.length; i++) {
                    color = ScreenLayout.drawText(g, this.lines[i], 320 - panelWidth + 4, ScreenLayout.lineHeight * (i + 1) + 13 - textScroll, color, 0);
                }
                // Scrolls 2 pixels per frame. Once the last line has passed, the offset restarts
                // at 10 - listTop, which brings the text back in from below the clip area.
                textScroll += 2;
                if (this.textScroll >= ScreenLayout.lineHeight * this.lines.length) {
                    this.textScroll = (short) (10 - this.listTop);
                }
                g.resetClip();
                drawCellGrid(g, 16, ScreenLayout.lineHeight + this.listTop + 17, -1, 0);
                drawSoftKeys(g, Game.getText(2), Game.getText(4));
                return;
            }
            case 5: {
                for (int i = 0; i < 39; i++) {
                    this.uiAnim.draw(g, 2 + (i << 3), ScreenLayout.lineHeight + 5 + this.listTop, this.edgeAnims[0], this.edgeFrame, 0, false);
                }
                this.uiAnim.draw(g, 310, ScreenLayout.lineHeight + 5 + this.listTop, this.edgeAnims[0], this.edgeFrame, 0, false);
                drawBorder(g);
                ScreenLayout.drawText(g, Game.getText(54), 160, 4, 661408186368L, 1);
                g.setClip(10, ScreenLayout.lineHeight + 13, 300, this.listTop - 10);
                long color = 0L;
                for (int i = 0; i < this.lines.length; i++) {
                    color = ScreenLayout.drawText(g, this.lines[i], 10, ScreenLayout.lineHeight * (i + 1) + 13 - this.textScroll, color, 0);
                }
                // Mode 5 scrolls only when its text is taller than the window of listTop - 10
                // pixels.
                if (this.lines.length * ScreenLayout.lineHeight > this.listTop - 10) {
                    this.textScroll += 2;
                    if (this.textScroll >= ScreenLayout.lineHeight * this.lines.length) {
                        this.textScroll = (short) (10 - this.listTop);
                    }
                }
                g.resetClip();
                // Category 1 filter: other items draw as empty cells and get no tooltip.
                drawCellGrid(g, 16, ScreenLayout.lineHeight + this.listTop + 17, 1, 0);
                drawSoftKeys(g, Game.getText(2), Game.getText(4));
                return;
            }
            case 6: {
                for (int i = 0; i < 39; i++) {
                    this.uiAnim.draw(g, 2 + (i << 3), (ScreenLayout.lineHeight << 1) + 12, this.edgeAnims[0], this.edgeFrame, 0, false);
                }
                this.uiAnim.draw(g, 310, (ScreenLayout.lineHeight << 1) + 12, this.edgeAnims[0], this.edgeFrame, 0, false);
                // Column positions come from the width of text 73: icons at half of it, names at
                // four times it and levels at eight times it.
                int labelWidth = ScreenLayout.font.stringWidth(Game.getText(73));
                this.iconFrame = this.uiAnim.nextFrame(14, this.iconFrame);
                int y = ScreenLayout.lineHeight;
                ScreenLayout.drawText(g, Game.getText(55), 160, 4, 661408186368L, 1);
                y += 12;
                g.setColor(2757896);
                g.drawString(new StringBuffer().append(Game.getText(74)).append(this.player.getLabel()).toString(), 12, y, 0);
                g.drawString(new StringBuffer().append(Game.getText(74)).append(this.player.getLabel()).toString(), labelWidth >> 1, y, 0);
                Vector units;
                if ((units = this.player.getAttachments()) != null) {
                    int top = y + (ScreenLayout.lineHeight + 8);
                    // Visible rows, 26 pixels each, between the list top and four text lines at
                    // the bottom. With a lineHeight of 16, top is 52 and rows = (240 - 52 - 64 -
                    // 5) / 26 = 4.
                    this.rows = (byte) ((240 - top - (ScreenLayout.lineHeight << 2) - 5) / 26);
                    // The highlight bar is drawn before the rows, so icons and text lie on top of
                    // it.
                    if (cursor - this.scrollIndex >= 0 && cursor - this.scrollIndex < this.rows) {
                        g.setColor(15897600);
                        g.fillRoundRect((labelWidth >> 1) - 4, top + 26 * (cursor - this.scrollIndex) + 2 - 3, 320 - cellSize, 27, 8, 8);
                    }
                    int size = units.size();
                    for (int j = 0; j < size; j++) {
                        if (j < this.scrollIndex) {
                            continue;
                        }
                        if (j - this.scrollIndex >= this.rows) {
                            break;
                        }
                        Unit unit = (Unit) units.elementAt(j);
                        g.setColor(2757896);
                        this.iconSprite.draw(g, labelWidth >> 1, top + (j - this.scrollIndex) * 26 + (26 - ScreenLayout.lineHeight >> 1), unit.getIcon(), 0);
                        g.drawString(unit.getName(), labelWidth << 2, top + (j - this.scrollIndex) * 26 + (26 - ScreenLayout.lineHeight >> 1), 0);
                        g.drawString(String.valueOf(unit.getLevel()), labelWidth << 3, top + (j - this.scrollIndex) * 26 + (26 - ScreenLayout.lineHeight >> 1), 0);
                    }
                    // Pages are size / rows, rounded up, and the bar moves through size - rows
                    // scroll positions.
                    int pages = size / this.rows;
                    if (size % this.rows != 0) {
                        pages++;
                    }
                    int maxScroll = size - this.rows;
                    if (pages > 1) {
                        drawScrollBar(g, 308, top + (26 - ScreenLayout.lineHeight >> 1), 4, this.rows * 26 - 13, pages, maxScroll, this.scrollIndex);
                    }
                    if (cursor - this.scrollIndex >= 0 && cursor - this.scrollIndex < this.rows) {
                        this.uiAnim.draw(g, 280, top + 26 * (cursor - this.scrollIndex) + 13, 13, this.iconFrame, 0, false);
                    }
                    g.setColor(15897600);
                    // Description of the unit at the cursor, shown below the list.
                    String text = ((Unit) units.elementAt(cursor)).getDescription();
                    int textWidth = ScreenLayout.font.stringWidth(text);
                    ScreenLayout.drawText(g, Game.getText(163), labelWidth >> 1, top + this.rows * 26 + (26 - ScreenLayout.lineHeight >> 1), 46269832795136L, 0);
                    g.setColor(2757896);
                    // Text wider than 290 pixels runs as a marquee. It starts at x 305, moves 2
                    // pixels left per frame, and restarts once its end has passed x 15.
                    if (textWidth > 290) {
                        g.setClip(15, top + ScreenLayout.lineHeight + this.rows * 26 + (26 - ScreenLayout.lineHeight >> 1), 290, ScreenLayout.lineHeight);
                        g.drawString(text, this.scrollX, top + ScreenLayout.lineHeight + this.rows * 26 + (26 - ScreenLayout.lineHeight >> 1), 0);
                        this.scrollX -= 2;
                        if (15 - this.scrollX >= textWidth) {
                            this.scrollX = 305;
                        }
                    } else {
                        g.drawString(text, 15, top + ScreenLayout.lineHeight + this.rows * 26 + (26 - ScreenLayout.lineHeight >> 1), 0);
                    }
                }
                drawBorder(g);
                drawSoftKeys(g, null, Game.getText(4));
                return;
            }
            case 8: {
                int y = ScreenLayout.lineHeight;
                ScreenLayout.drawText(g, Game.getText(56), 160, 4, 661408186368L, 1);
                int slotTop = y + (ScreenLayout.lineHeight + 10);
                for (int slot = 0; slot < 5; slot++) {
                    // Each hotkey is a skill slot entry. Hotkeys 0 to 4 read entries 7, 9, 10, 0
                    // and 11, the same order the binding code writes.
                    short slotCode = 0;
                    short icon = -1;
                    switch (slot) {
                        case 0:
                            slotCode = this.player.getSkillSlots()[7];
                            break;
                        case 1:
                            slotCode = this.player.getSkillSlots()[9];
                            break;
                        case 2:
                            slotCode = this.player.getSkillSlots()[10];
                            break;
                        case 3:
                            slotCode = this.player.getSkillSlots()[0];
                            break;
                        case 4:
                            slotCode = this.player.getSkillSlots()[11];
                            break;
                        default:
                            break;
                    }
                    // The upper 4 bits give the kind and the lower 12 bits the index. Kind 2 is a
                    // bag cell and kind 3 an attachment, so 0x2005 shows the icon of bag cell 5;
                    // any other kind draws an empty slot.
                    int slotType = (slotCode & 0xF000) >> 12;
                    int index = slotCode & 0xFFF;
                    switch (slotType) {
                        case 2:
                            if (this.player.getItems()[index] != null) {
                                icon = this.player.getItems()[index].getIcon();
                            }
                            break;
                        case 3: {
                            Unit unit;
                            if ((unit = this.player.findAttachment(index)) != null) {
                                icon = unit.getIcon();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    if (icon != -1) {
                        this.iconSprite.draw(g, 15 + slot * cellSize + 1, slotTop + 1, icon, 0);
                    } else {
                        g.setColor(2757896);
                        g.fillRect(15 + slot * cellSize, slotTop, cellSize, cellSize);
                    }
                    g.setColor(8580351);
                    g.drawRect(15 + slot * cellSize, slotTop, cellSize, cellSize);
                    g.setColor(16711680);
                    g.drawString(Game.getText(35), 15, slotTop - ScreenLayout.lineHeight, 0);
                }
                // When the hotkey row has focus, a steady box marks the cursor. Otherwise a
                // remembered hotkey blinks.
                if (this.subMode != 2) {
                    if (this.markedIndex != -1) {
                        drawSelectionBox(g, 15 + this.markedIndex * cellSize, slotTop, true);
                    }
                } else {
                    drawSelectionBox(g, 15 + this.cursor * cellSize, slotTop, false);
                }
                int lineY = slotTop + (cellSize + 4);
                for (int j = 0; j < 39; j++) {
                    this.uiAnim.draw(g, 2 + (j << 3), lineY, this.edgeAnims[0], this.edgeFrame, 0, false);
                }
                this.uiAnim.draw(g, 310, lineY, this.edgeAnims[0], this.edgeFrame, 0, false);
                lineY += 4;
                g.setColor(2757896);
                g.drawString(Game.getText(73), 15, lineY, 0);
                int unitTop = lineY + ScreenLayout.lineHeight;
                for (int slot = 0; slot < 5; slot++) {
                    Unit unit;
                    // The unit row shows up to the first five active attachments collected in
                    // enter().
                    if (this.activeSkills != null && slot < this.activeSkills.size() && (unit = (Unit) this.activeSkills.elementAt(slot)) != null) {
                        this.iconSprite.draw(g, 15 + slot * cellSize + 1, unitTop + 1, unit.getIcon(), 0);
                    } else {
                        g.setColor(2757896);
                        g.fillRect(15 + slot * cellSize, unitTop, cellSize, cellSize);
                    }
                    g.setColor(8580351);
                    g.drawRect(15 + slot * cellSize, unitTop, cellSize, cellSize);
                }
                if (this.subMode == 1) {
                    drawSelectionBox(g, 15 + this.cursor * cellSize, unitTop, false);
                }
                int gridLabelY = unitTop + (cellSize + 4);
                g.setColor(2757896);
                g.drawString(Game.getText(72), 15, gridLabelY, 0);
                drawCellGrid(g, 15, gridLabelY + ScreenLayout.lineHeight, 0, 0);
                drawBorder(g);
                drawSoftKeys(g, Game.getText(2), Game.getText(4));
                return;
            }
            case 21:
                for (int i = 0; i < 39; i++) {
                    this.uiAnim.draw(g, 2 + (i << 3), ScreenLayout.lineHeight + 13 + this.listTop, this.edgeAnims[0], this.edgeFrame, 0, false);
                }
                this.uiAnim.draw(g, 310, ScreenLayout.lineHeight + 13 + this.listTop, this.edgeAnims[0], this.edgeFrame, 0, false);
                drawBorder(g);
                ScreenLayout.drawText(g, Game.getText(57), 160, 4, 661408186368L, 1);
                if (this.selectedItem != null) {
                    g.setColor(rarityColors[this.selectedItem.getRarity()]);
                    g.drawString(this.selectedItem.getName(), 19, ScreenLayout.lineHeight + 13, 0);
                    this.iconSprite.draw(g, 19, (ScreenLayout.lineHeight << 1) + 14, this.selectedItem.getIcon(), 0);
                    g.setColor(15897600);
                    g.drawString(Game.getText(75), 18, (ScreenLayout.lineHeight << 1) + 13 + cellSize, 0);
                    int socketTop = ScreenLayout.lineHeight * 3 + 13 + cellSize;
                    for (int slot = 0; slot < 5; slot++) {
                        // Five cells are always drawn. Cells past the item's socket count, or with
                        // nothing in the socket, draw as empty.
                        if (slot < this.selectedItem.getSubItems().length && this.selectedItem.getSubItems()[slot] != null) {
                            this.iconSprite.draw(g, 18 + slot * cellSize + 1, socketTop + 1, this.selectedItem.getSubItems()[slot].getIcon(), 0);
                        } else {
                            g.setColor(2757896);
                            g.fillRect(18 + slot * cellSize, socketTop, cellSize, cellSize);
                        }
                        g.setColor(8580351);
                        g.drawRect(18 + slot * cellSize, socketTop, cellSize, cellSize);
                    }
                    // While the bag has focus a remembered socket blinks; on the socket row the
                    // cursor has a steady box.
                    if (this.subMode == 0) {
                        if (markedIndex != -1) {
                            drawSelectionBox(g, 18 + markedIndex * cellSize, socketTop, true);
                        }
                    } else {
                        drawSelectionBox(g, 18 + this.cursor * cellSize, socketTop, false);
                    }
                }
                // Category 3 filter: only those items show in the bag grid and get a tooltip.
                drawCellGrid(g, 16, ScreenLayout.lineHeight + this.listTop + 17 + 8, 3, 0);
                drawSoftKeys(g, Game.getText(2), Game.getText(4));
                return;
            case 22:
                drawBorder(g);
                ScreenLayout.drawText(g, Game.getText(58), 160, 4, 661408186368L, 1);
                if (this.selectedItem != null) {
                    this.iconSprite.draw(g, 10, ScreenLayout.lineHeight + 14, this.selectedItem.getIcon(), 0);
                    g.setColor(rarityColors[this.selectedItem.getRarity()]);
                    g.drawString(this.selectedItem.getName(), 11 + cellSize, ScreenLayout.lineHeight + 13, 0);
                    g.setColor(2757896);
                    // Shows the level the item would reach: its current level plus one.
                    g.drawString(new StringBuffer().append(Game.getText(77)).append(this.selectedItem.getUpgradeLevel() + 1).toString(), 10, cellSize + ScreenLayout.lineHeight + 13, 0);
                    g.drawString(Game.getText(78), 10, cellSize + (ScreenLayout.lineHeight << 1) + 13, 0);
                    g.setColor(16711680);
                    g.drawString(String.valueOf(this.amount), 15, cellSize + ScreenLayout.lineHeight * 3 + 13, 0);
                    int chance;
                    // The displayed success chance is 50, minus 5 per level, plus one per item
                    // spent, capped at 100. For example, level 2 with 10 items gives 50 - 10 + 10
                    // = 50%.
                    if ((chance = 50 - this.selectedItem.getUpgradeLevel() * 5 + this.amount) > 100) {
                        chance = 100;
                    }
                    g.setColor(2757896);
                    g.drawString(new StringBuffer().append(Game.getText(80)).append(chance).append("%").toString(), 10, cellSize + (ScreenLayout.lineHeight << 2) + 13, 0);
                    g.drawString(new StringBuffer().append(Game.getText(81)).append(this.selectedItem.getUpgradeLevel() * 100).toString(), 10, cellSize + ScreenLayout.lineHeight * 5 + 13, 0);
                    g.drawString(new StringBuffer().append(Game.getText(83)).append(this.player.getGold()).toString(), 10, cellSize + ScreenLayout.lineHeight * 6 + 13, 0);
                }
                drawSoftKeys(g, Game.getText(135), Game.getText(4));
                return;
            case 23:
                drawBorder(g);
                ScreenLayout.drawText(g, Game.getText(59), 160, 4, 661408186368L, 1);
                if (this.selectedItem != null) {
                    this.iconSprite.draw(g, 10, ScreenLayout.lineHeight + 14, this.selectedItem.getIcon(), 0);
                    g.setColor(rarityColors[this.selectedItem.getRarity()]);
                    g.drawString(this.selectedItem.getName(), 11 + cellSize, ScreenLayout.lineHeight + 13, 0);
                    // The base class paint runs only when an item is set; the opener added the
                    // details panel to this screen through add().
                    super.paint(g);
                }
                drawSoftKeys(g, null, Game.getText(4));
                return;
            case 51:
                drawBorder(g);
                ScreenLayout.drawText(g, Game.getText(62), 160, 4, 661408186368L, 1);
                // Sell prices use tooltip type 3, a fifth of the item price.
                drawCellGrid(g, 16, ScreenLayout.lineHeight + 16, -1, 3);
                drawSoftKeys(g, null, Game.getText(4));
                break;
            default:
                break;
        }
    }

    // Draws the left and right soft key labels.
    private static void drawSoftKeys(Graphics2 g, String leftLabel, String rightLabel) {
        if (leftLabel != null) {
            // The left label sits at x 8 and the right label ends 8 pixels from the edge, with
            // room for two wide characters. Both are drawn on the bottom text line.
            ScreenLayout.drawText(g, leftLabel, 8, 240 - ScreenLayout.lineHeight + 2, 661408186368L, 0);
        }
        if (rightLabel != null) {
            ScreenLayout.drawText(g, rightLabel, 320 - (ScreenLayout.wideCharWidth << 1) - 8, 240 - ScreenLayout.lineHeight + 2, 661408186368L, 0);
        }
    }

    // Draws a scrolling grid of the given items with a tooltip for the selected one.
    private void drawItemGrid(Graphics2 g, int x, int y, Item[] items, int tooltipType) {
        if (items != null && items.length != 0) {
            // Draws the visible window starting at shopScroll and stops at the end of the list.
            // Columns come from i % columns and rows from i / columns.
            for (int i = 0; i < this.rows * this.columns && i + this.shopScroll < items.length; i++) {
                int cellX = 16 + i % this.columns * cellSize;
                int cellY = y + i / this.columns * cellSize;
                Item item;
                if ((item = items[i + this.shopScroll]) != null) {
                    this.iconSprite.draw(g, cellX + 1, cellY + 1, item.getIcon(), 0);
                } else {
                    g.setColor(2757896);
                    g.fillRect(cellX, cellY, cellSize, cellSize);
                }
                g.setColor(8580351);
                g.drawRect(cellX, cellY, cellSize, cellSize);
            }
            int selX = 16 + (this.cursor - this.shopScroll) % this.columns * cellSize;
            int selY = y + (this.cursor - this.shopScroll) / this.columns * cellSize;
            // The selection box and tooltip appear only while the shop grid has focus and the
            // cursor is inside the window.
            if (this.cursor - this.shopScroll >= 0 && this.cursor - this.shopScroll < this.rows * this.columns && this.subMode == 1) {
                drawSelectionBox(g, selX, selY, false);
                Item item;
                if ((item = items[this.cursor]) != null) {
                    drawTooltip(item, g, selX, selY, tooltipType);
                }
            }
            // Pages and the scroll range in rows decide the scroll bar. 40 items with 11 columns
            // and 3 rows give 2 pages and a range of 40 / 11 - 3 + 1 = 1, while 30 items fit on
            // one page and show no bar.
            int pages = items.length / (this.columns * this.rows);
            if (items.length % (this.columns * this.rows) != 0) {
                pages++;
            }
            int maxScroll = items.length / this.columns - this.rows;
            if (items.length % this.columns != 0) {
                maxScroll++;
            }
            if (pages > 1) {
                drawScrollBar(g, 308, y, 4, this.rows * cellSize, pages, maxScroll, this.shopScroll / this.columns);
            }
        }
    }

    // Draws the player's inventory grid; category -1 shows every item.
    private void drawCellGrid(Graphics2 g, int x, int y, int category, int tooltipType) {
        // Visible cells run from scrollIndex and stop at the end of the bag.
        for (int i = 0; i < this.columns * this.rows && i + this.scrollIndex < this.player.getItems().length; i++) {
            int cellX = x + i % this.columns * cellSize;
            int cellY = y + i / this.columns * cellSize;
            Item item;
            // Items outside the category filter draw as empty cells, the same as empty bag cells.
            if ((item = this.player.getItems()[i + this.scrollIndex]) != null && (category == -1 || category != -1 && item.getCategory() == category)) {
                this.iconSprite.draw(g, cellX + 1, cellY + 1, item.getIcon(), 0);
                // Stackable items show their count with digit frames. A count of 27 draws a 2 at x
                // + 6 and a 7 at x + 11, and counts below 10 draw only the ones digit.
                if (item.getMaxStack() > 1) {
                    // Stack count digits
                    ModelSprite digits = ModelSprite.load("I_System.xmod");
                    int tens;
                    if ((tens = item.getStackSize() / 10) != 0) {
                        digits.draw(g, cellX + 6, cellY + 11, tens, 0);
                    }
                    digits.draw(g, cellX + 11, cellY + 11, item.getStackSize() % 10, 0);
                }
            } else {
                g.setColor(0);
                g.fillRect(cellX, cellY, cellSize, cellSize);
            }
            g.setColor(4031684);
            g.drawRect(cellX, cellY, cellSize, cellSize);
        }
        int selX = x + (this.cursor - this.scrollIndex) % this.columns * cellSize;
        int selY = y + (this.cursor - this.scrollIndex) / this.columns * cellSize;
        // The steady box and the tooltip are shown only while the bag has focus and the cursor is
        // inside the window.
        if (this.cursor - this.scrollIndex >= 0 && this.cursor - this.scrollIndex < this.rows * this.columns && this.subMode == 0) {
            drawSelectionBox(g, selX, selY, false);
            Item item;
            if ((item = this.player.getItems()[this.cursor]) != null && (category == -1 || category != -1 && item.getCategory() == category)) {
                drawTooltip(item, g, selX, selY, tooltipType);
            }
        }
        // In mode 3, a bag item waiting to be moved blinks when its cell is visible.
        if (this.mode == 3 && this.markedIndex != -1 && this.markedIndex >= this.scrollIndex
                && this.markedIndex - this.scrollIndex < this.columns * this.rows) {
            drawSelectionBox(g, x + (this.markedIndex - this.scrollIndex) % this.columns * cellSize,
                    y + (this.markedIndex - this.scrollIndex) / this.columns * cellSize, true);
        }
        // The same page and scroll range rules as drawItemGrid, using the bag size and
        // scrollIndex.
        int pages = this.player.getItems().length / (this.columns * this.rows);
        if (this.player.getItems().length % (this.columns * this.rows) != 0) {
            pages++;
        }
        int maxScroll = this.player.getItems().length / this.columns - this.rows;
        if (this.player.getItems().length % this.columns != 0) {
            maxScroll++;
        }
        if (pages > 1) {
            drawScrollBar(g, 308, y, 4, this.rows * cellSize, pages, maxScroll, this.scrollIndex / this.columns);
        }
    }

    // Draws the animated frame around the screen.
    private void drawBorder(Graphics2 g) {
        // Advances the corner and edge animations one step per call. Dividers painted earlier in
        // the same frame use the previous edge frame.
        this.cornerFrame = this.uiAnim.nextFrame(this.cornerAnims[0], this.cornerFrame);
        this.edgeFrame = this.uiAnim.nextFrame(this.edgeAnims[0], this.edgeFrame);
        // Top and bottom edges: 37 tiles 8 pixels apart from x 10 to 298, plus one at 302 to close
        // the gap before the corner.
        for (int i = 0; i < 37; i++) {
            this.uiAnim.draw(g, 10 + (i << 3), ScreenLayout.lineHeight + 5, this.edgeAnims[0], this.edgeFrame, 0, false);
            this.uiAnim.draw(g, 10 + (i << 3), 240 - (ScreenLayout.lineHeight + 5), this.edgeAnims[1], this.edgeFrame, 0, false);
        }
        this.uiAnim.draw(g, 302, ScreenLayout.lineHeight + 5, this.edgeAnims[0], this.edgeFrame, 0, false);
        this.uiAnim.draw(g, 302, 240 - (ScreenLayout.lineHeight + 5), this.edgeAnims[1], this.edgeFrame, 0, false);
        // Side tiles fill the height between the top and bottom edges. With a lineHeight of 16
        // that is (240 - 42 - 16) >> 3 = 22 tiles per side, plus one closing tile.
        int count = (240 - (ScreenLayout.lineHeight + 5 << 1) - 16) >> 3;
        for (int i = 0; i < count; i++) {
            this.uiAnim.draw(g, 2, ScreenLayout.lineHeight + 13 + (i << 3), this.edgeAnims[2], this.edgeFrame, 0, false);
            this.uiAnim.draw(g, 318, ScreenLayout.lineHeight + 13 + (i << 3), this.edgeAnims[3], this.edgeFrame, 0, false);
        }
        this.uiAnim.draw(g, 2, 240 - ScreenLayout.lineHeight - 21, this.edgeAnims[2], this.edgeFrame, 0, false);
        this.uiAnim.draw(g, 318, 240 - ScreenLayout.lineHeight - 21, this.edgeAnims[3], this.edgeFrame, 0, false);
        this.uiAnim.draw(g, 2, ScreenLayout.lineHeight + 5, this.cornerAnims[0], this.cornerFrame, 0, false);
        this.uiAnim.draw(g, 318, ScreenLayout.lineHeight + 5, this.cornerAnims[1], this.cornerFrame, 0, false);
        this.uiAnim.draw(g, 2, 240 - (ScreenLayout.lineHeight + 5), this.cornerAnims[2], this.cornerFrame, 0, false);
        this.uiAnim.draw(g, 318, 240 - (ScreenLayout.lineHeight + 5), this.cornerAnims[3], this.cornerFrame, 0, false);
    }

    /**
     * Draws a thumb height / pages tall inside a frame. At the last position the thumb sits at the
     * bottom; otherwise it moves (height - thumb) / maxScroll pixels per position. For example,
     * height 75 with 2 pages gives a 37-pixel thumb, at y for position 0 and at y + 38 for
     * position 1.
     */
    private static void drawScrollBar(Graphics2 g, int x, int y, int width, int height,
                                      int pages, int maxScroll, int position) {
        int thumb = height / pages;
        int thumbY;
        if (position == maxScroll) {
            thumbY = y + height - thumb;
        } else {
            thumbY = y + (height - thumb) / maxScroll * position;
        }
        g.setColor(15897600);
        g.fillRect(308, thumbY, 4, thumb);
        g.drawRect(308, y, 4, height);
    }

    // Builds the text lines shown for the selected item.
    private void showItemInfo(Item item) {
        // Mode 3: one line per stat with the player's current value. For a category 1 item, the
        // difference its bonuses would make compared with the item worn in the same slot is added
        // to the line.
        if (this.mode == 3) {
            Item equipped = null;
            if (item != null && item.getCategory() == 1) {
                // The item worn in the slot the candidate would take. An empty slot leaves this
                // null, and the candidate's bonus counts in full.
                equipped = this.player.getEquipment()[item.getSlot()];
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append(Game.getText(16));
            buffer.append(" ");
            buffer.append(this.player.getHealth());
            if (item != null && item.getCategory() == 1) {
                // Difference = candidate bonus - worn bonus. A positive difference is shown with a
                // + in one colour escape, a negative one in another, and zero adds nothing. For
                // example, attack 40 with a candidate giving 12 over a worn 8 reads 40+4.
                int diff = item.sumBonus(0);
                if (equipped != null) {
                    diff -= equipped.sumBonus(0);
                }
                if (diff > 0) {
                    buffer.append("\\c000000008000");
                    buffer.append("+");
                    buffer.append(diff);
                } else if (diff < 0) {
                    buffer.append("\\c000000FF0000");
                    buffer.append(diff);
                }
            }
            // Each later line starts with the same label colour escape the status screen uses, so
            // a difference colour does not carry into the next label.
            buffer.append("\n\\c0000002a1508");
            buffer.append(Game.getText(17));
            buffer.append(" ");
            buffer.append(this.player.getEnergy());
            if (item != null && item.getCategory() == 1) {
                int diff = item.sumBonus(2);
                if (equipped != null) {
                    diff -= equipped.sumBonus(2);
                }
                if (diff > 0) {
                    buffer.append("\\c000000008000");
                    buffer.append("+");
                    buffer.append(diff);
                } else if (diff < 0) {
                    buffer.append("\\c000000FF0000");
                    buffer.append(diff);
                }
            }
            buffer.append("\n\\c0000002a1508");
            buffer.append(Game.getText(18));
            buffer.append(" ");
            buffer.append(this.player.getMaxHealth());
            if (item != null && item.getCategory() == 1) {
                // Bonus indices used per stat, in line order: 0, 2, 1, 3, 5, 6, 7, 8, 9, 10, 11,
                // 12, 15 and 16.
                int diff = item.sumBonus(1);
                if (equipped != null) {
                    diff -= equipped.sumBonus(1);
                }
                if (diff > 0) {
                    buffer.append("\\c000000008000");
                    buffer.append("+");
                    buffer.append(diff);
                } else if (diff < 0) {
                    buffer.append("\\c000000FF0000");
                    buffer.append(diff);
                }
            }
            buffer.append("\n\\c0000002a1508");
            buffer.append(Game.getText(19));
            buffer.append(" ");
            buffer.append(this.player.getMaxEnergy());
            if (item != null && item.getCategory() == 1) {
                int diff = item.sumBonus(3);
                if (equipped != null) {
                    diff -= equipped.sumBonus(3);
                }
                if (diff > 0) {
                    buffer.append("\\c000000008000");
                    buffer.append("+");
                    buffer.append(diff);
                } else if (diff < 0) {
                    buffer.append("\\c000000FF0000");
                    buffer.append(diff);
                }
            }
            buffer.append("\n\\c0000002a1508");
            buffer.append(Game.getText(20));
            buffer.append(" ");
            buffer.append(this.player.getAttack());
            if (item != null && item.getCategory() == 1) {
                int diff = item.sumBonus(5);
                if (equipped != null) {
                    diff -= equipped.sumBonus(5);
                }
                if (diff > 0) {
                    buffer.append("\\c000000008000");
                    buffer.append("+");
                    buffer.append(diff);
                } else if (diff < 0) {
                    buffer.append("\\c000000FF0000");
                    buffer.append(diff);
                }
            }
            buffer.append("\n\\c0000002a1508");
            buffer.append(Game.getText(21));
            buffer.append(" ");
            buffer.append(this.player.getDefense());
            if (item != null && item.getCategory() == 1) {
                int diff = item.sumBonus(6);
                if (equipped != null) {
                    diff -= equipped.sumBonus(6);
                }
                if (diff > 0) {
                    buffer.append("\\c000000008000");
                    buffer.append("+");
                    buffer.append(diff);
                } else if (diff < 0) {
                    buffer.append("\\c000000FF0000");
                    buffer.append(diff);
                }
            }
            buffer.append("\n\\c0000002a1508");
            buffer.append(Game.getText(22));
            buffer.append(" ");
            buffer.append(this.player.getPhysCrit());
            if (item != null && item.getCategory() == 1) {
                int diff = item.sumBonus(7);
                if (equipped != null) {
                    diff -= equipped.sumBonus(7);
                }
                if (diff > 0) {
                    buffer.append("\\c000000008000");
                    buffer.append("+");
                    buffer.append(diff);
                } else if (diff < 0) {
                    buffer.append("\\c000000FF0000");
                    buffer.append(diff);
                }
            }
            buffer.append("\n\\c0000002a1508");
            buffer.append(Game.getText(23));
            buffer.append(" ");
            buffer.append(this.player.getPhysTough());
            if (item != null && item.getCategory() == 1) {
                int diff = item.sumBonus(8);
                if (equipped != null) {
                    diff -= equipped.sumBonus(8);
                }
                if (diff > 0) {
                    buffer.append("\\c000000008000");
                    buffer.append("+");
                    buffer.append(diff);
                } else if (diff < 0) {
                    buffer.append("\\c000000FF0000");
                    buffer.append(diff);
                }
            }
            buffer.append("\n\\c0000002a1508");
            buffer.append(Game.getText(24));
            buffer.append(" ");
            buffer.append(this.player.getMagicAttack());
            if (item != null && item.getCategory() == 1) {
                int diff = item.sumBonus(9);
                if (equipped != null) {
                    diff -= equipped.sumBonus(9);
                }
                if (diff > 0) {
                    buffer.append("\\c000000008000");
                    buffer.append("+");
                    buffer.append(diff);
                } else if (diff < 0) {
                    buffer.append("\\c000000FF0000");
                    buffer.append(diff);
                }
            }
            buffer.append("\n\\c0000002a1508");
            buffer.append(Game.getText(25));
            buffer.append(" ");
            buffer.append(this.player.getMagicDefense());
            if (item != null && item.getCategory() == 1) {
                int diff = item.sumBonus(10);
                if (equipped != null) {
                    diff -= equipped.sumBonus(10);
                }
                if (diff > 0) {
                    buffer.append("\\c000000008000");
                    buffer.append("+");
                    buffer.append(diff);
                } else if (diff < 0) {
                    buffer.append("\\c000000FF0000");
                    buffer.append(diff);
                }
            }
            buffer.append("\n\\c0000002a1508");
            buffer.append(Game.getText(26));
            buffer.append(" ");
            buffer.append(this.player.getMagicCrit());
            if (item != null && item.getCategory() == 1) {
                int diff = item.sumBonus(11);
                if (equipped != null) {
                    diff -= equipped.sumBonus(11);
                }
                if (diff > 0) {
                    buffer.append("\\c000000008000");
                    buffer.append("+");
                    buffer.append(diff);
                } else if (diff < 0) {
                    buffer.append("\\c000000FF0000");
                    buffer.append(diff);
                }
            }
            buffer.append("\n\\c0000002a1508");
            buffer.append(Game.getText(27));
            buffer.append(" ");
            buffer.append(this.player.getMagicTough());
            if (item != null && item.getCategory() == 1) {
                int diff = item.sumBonus(12);
                if (equipped != null) {
                    diff -= equipped.sumBonus(12);
                }
                if (diff > 0) {
                    buffer.append("\\c000000008000");
                    buffer.append("+");
                    buffer.append(diff);
                } else if (diff < 0) {
                    buffer.append("\\c000000FF0000");
                    buffer.append(diff);
                }
            }
            buffer.append("\n\\c0000002a1508");
            buffer.append(Game.getText(28));
            buffer.append(" ");
            buffer.append(this.player.getCritChance());
            if (item != null && item.getCategory() == 1) {
                int diff = item.sumBonus(15);
                if (equipped != null) {
                    diff -= equipped.sumBonus(15);
                }
                if (diff > 0) {
                    buffer.append("\\c000000008000");
                    buffer.append("+");
                    buffer.append(diff);
                } else if (diff < 0) {
                    buffer.append("\\c000000FF0000");
                    buffer.append(diff);
                }
            }
            buffer.append("\n\\c0000002a1508");
            buffer.append(Game.getText(29));
            buffer.append(" ");
            buffer.append(this.player.getFatalChance());
            if (item != null && item.getCategory() == 1) {
                int diff = item.sumBonus(16);
                if (equipped != null) {
                    diff -= equipped.sumBonus(16);
                }
                if (diff > 0) {
                    buffer.append("\\c000000008000");
                    buffer.append("+");
                    buffer.append(diff);
                } else if (diff < 0) {
                    buffer.append("\\c000000FF0000");
                    buffer.append(diff);
                }
            }
            // The wrap width fits the attack label followed by 9999 +9999.
            int width = ScreenLayout.font.stringWidth(new StringBuffer().append(Game.getText(20)).append("9999 +9999").toString());
            this.lines = ScreenLayout.wrapText(buffer.toString(), width);
            return;
        }
        // Mode 5 shows the same four texts whatever item is passed, wrapped to 300 pixels.
        if (mode == 5) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(Game.getText(85));
            buffer.append(Game.getText(86));
            buffer.append(Game.getText(87));
            buffer.append(Game.getText(88));
            this.lines = ScreenLayout.wrapText(buffer.toString(), 300);
        }
    }

    // Handles the results of dialogs opened by this screen.
    public final void onEvent(int type, Object source, Object value) {
        // The base class handles the event first.
        super.onEvent(type, source, value);
        if (type == 1) {
            // Action codes from the last ConfirmDialog. The tap is re-armed so the next release on
            // this screen can select.
            if (source == this.actionMenu) {
                this.tapPending = true;
                int action;
                switch (action = ((Integer) value).intValue()) {
                    // Equip: the item worn in the target slot is read first. If use() succeeds,
                    // that item is passed to placeInSlot with the cursor index, the new item is
                    // stored in the slot, and stats are recalculated.
                    case 1:
                        if (this.selectedItem != null) {
                            Item current = this.player.getEquipment()[this.selectedItem.getSlot()];
                            if (this.selectedItem.use()) {
                                if (current != null) {
                                    current.placeInSlot(this.cursor);
                                }
                                this.player.getEquipment()[this.selectedItem.getSlot()] = this.selectedItem;
                                this.player.recalculateStats();
                            }
                        }
                        break;
                    // Take off: finds the first empty bag cell and passes its index to
                    // placeInSlot. A full bag shows message 89 instead.
                    case 2: {
                        if (this.selectedItem == null) {
                            return;
                        }
                        int freeSlot = -1;
                        for (int i = 0; i < this.player.getItems().length; i++) {
                            if (this.player.getItems()[i] == null) {
                                freeSlot = i;
                                break;
                            }
                        }
                        if (freeSlot == -1) {
                            showScreen(new DialogBox(20, 80, Game.getText(89), null, null, 5034997));
                            break;
                        }
                        this.selectedItem.placeInSlot(freeSlot);
                        break;
                    }
                    // Use: message 6 when use() succeeds, 7 when it fails.
                    case 3:
                        if (this.selectedItem != null) {
                            DialogBox dialogBox;
                            if (this.selectedItem.use()) {
                                dialogBox = new DialogBox(20, 80, Game.getText(6), null, null, 5034997);
                            } else {
                                dialogBox = new DialogBox(20, 80, Game.getText(7), null, null, 5034997);
                            }
                            showScreen(dialogBox);
                        }
                        break;
                    // Socketing: the child screen needs selectedItem set before enter().
                    case 4: {
                        GameScreen screen = new GameScreen(21);
                        screen.selectedItem = this.selectedItem;
                        screen.enter();
                        showScreen(screen);
                        break;
                    }
                    case 5: {
                        GameScreen screen = new GameScreen(22);
                        screen.selectedItem = this.selectedItem;
                        screen.amount = 0;
                        // The upgrade screen's limit is the number of item 87 in the bag.
                        screen.maxAmount = this.player.countItem(87);
                        screen.enter();
                        showScreen(screen);
                        break;
                    }
                    case 6: {
                        // Rarity 5 is refused with message 42. Otherwise a confirmation shows the
                        // item's name in its rarity colour and the value 20 * (rarity + 1), so
                        // rarity 2 shows 60; its id 6 sends the answer to the dialog branch below.
                        if (this.selectedItem.getRarity() == 5) {
                            showScreen(new DialogBox(20, 80, Game.getText(42), null, null, 5034997));
                            break;
                        }
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(Game.getText(90));
                        buffer.append("\\c000000");
                        buffer.append(toHex(rarityColors[this.selectedItem.getRarity()]));
                        buffer.append(" ");
                        buffer.append(this.selectedItem.getName());
                        buffer.append(Game.getText(91));
                        buffer.append(20 * (this.selectedItem.getRarity() + 1));
                        buffer.append(Game.getText(92));
                        this.dialog = new DialogBox(20, 80, buffer.toString(), Game.getText(2), Game.getText(3), 5034997);
                        this.dialog.setDialogId(action);
                        showScreen(this.dialog);
                        break;
                    }
                    case 7:
                        if (this.selectedItem != null) {
                            Item item = this.selectedItem;
                            Player owner = Game.getInstance().getPlayer();
                            // The item leaves the bag before the reward is added.
                            owner.clearItemSlot(item);
                            // Dismantling yields item 87, item 88 or both
                            int reward;
                            // A random result of 0 is raised to 1, so the reward kind is 1, 2 or
                            // 3.
                            if ((reward = MathUtil.random(4)) == 0) {
                                reward++;
                            }
                            // Rarity 0 gives 1 piece; higher rarity gives random(rarity) + 1
                            // pieces.
                            int count = 1;
                            if (item.getRarity() > 0) {
                                count = MathUtil.random(item.getRarity()) + 1;
                            }
                            if (reward == 1) {
                                owner.addItem(Item.loadById(87), count);
                            } else if (reward == 2) {
                                owner.addItem(Item.loadById(88), count);
                            } else if (reward == 3) {
                                // Kind 3 splits the count: first pieces of item 87 and the rest as
                                // item 88. For example, count 3 with first 2 gives two of item 87
                                // and one of item 88.
                                int first = MathUtil.random(count) + 1;
                                owner.addItem(Item.loadById(87), first);
                                if (count - first > 0) {
                                    owner.addItem(Item.loadById(88), count - first);
                                }
                            }
                            showScreen(new DialogBox(20, 80, Game.getText(93), null, null, 5034997));
                        }
                        break;
                    case 8:
                        // Starts a move in mode 3: the next select or tap on the bag drops the
                        // item into an empty cell.
                        this.markedIndex = this.cursor;
                        break;
                    case 9: {
                        // Sort the bag: group equal items, then group by category
                        int length = this.player.getItems().length;
                        // First pass: empties the bag into a list where each item goes right after
                        // the last one with the same id, keeping first-seen order. For example,
                        // [A, B, A] becomes [A, A, B].
                        Vector grouped = new Vector(length);
                        for (int i = 0; i < length; i++) {
                            if (this.player.getItems()[i] != null) {
                                boolean inserted = false;
                                if (!grouped.isEmpty()) {
                                    for (int k = grouped.size() - 1; k >= 0; k--) {
                                        if (((Item) grouped.elementAt(k)).getId() == this.player.getItems()[i].getId()) {
                                            grouped.insertElementAt(this.player.getItems()[i], k + 1);
                                            inserted = true;
                                            break;
                                        }
                                    }
                                    if (!inserted) {
                                        grouped.addElement(this.player.getItems()[i]);
                                    }
                                } else {
                                    grouped.addElement(this.player.getItems()[i]);
                                }
                                this.player.getItems()[i] = null;
                            }
                        }
                        // Second pass: each item goes right after the last one with the same
                        // category. With A and C in one category and B in another, [A, B, C]
                        // becomes [A, C, B].
                        Vector sorted = new Vector(grouped.size());
                        for (int i = 0; i < grouped.size(); i++) {
                            boolean inserted = false;
                            Item item = (Item) grouped.elementAt(i);
                            if (!sorted.isEmpty()) {
                                for (int k = sorted.size() - 1; k >= 0; k--) {
                                    if (((Item) sorted.elementAt(k)).getCategory() == item.getCategory()) {
                                        sorted.insertElementAt(item, k + 1);
                                        inserted = true;
                                        break;
                                    }
                                }
                                if (!inserted) {
                                    sorted.addElement(item);
                                }
                            } else {
                                sorted.addElement(item);
                            }
                        }
                        // Writes the sorted items to the front of the bag. The cells after them
                        // stay null, because the first pass cleared them.
                        sorted.copyInto(this.player.getItems());
                        break;
                    }
                    // Sell: opens the quantity form for mode 51.
                    case 10:
                        openForm();
                        break;
                    case 11:
                    // Details: a mode 23 child with a text panel holding describe(), placed below
                    // the icon and name row. The panel is added to the child as well as stored in
                    // its textPanel, which receives its key events.
                    case 23: {
                        if (this.selectedItem == null) {
                            return;
                        }
                        GameScreen screen = new GameScreen(23);
                        screen.selectedItem = this.selectedItem;
                        screen.enter();
                        ScreenLayout panel = new ScreenLayout();
                        panel.setText(screen.selectedItem.describe(), 10, ScreenLayout.lineHeight + 14 + cellSize, 295, 240 - ScreenLayout.lineHeight * 3 - 26);
                        panel.setBackground(0, 0, 2757896);
                        panel.setScrollBar(0, new Long(15897600L), 4, 0, new Long(15897600L), 4);
                        screen.textPanel = panel;
                        screen.add(panel);
                        showScreen(screen);
                        break;
                    }
                    case 13:
                        // Passes the bag item at the cursor and the socket remembered in
                        // markedIndex to attachSubItem, then forgets the socket.
                        if (this.selectedItem != null) {
                            this.selectedItem.attachSubItem(this.player.getItems()[this.cursor], this.markedIndex);
                        }
                        this.markedIndex = -1;
                        break;
                    case 14:
                        // Asks for confirmation; the answer comes back with dialog id 14.
                        this.dialog = new DialogBox(20, 80, Game.getText(95), Game.getText(2), Game.getText(3), 5034997);
                        this.dialog.setDialogId(action);
                        showScreen(this.dialog);
                        break;
                    case 15:
                        // When expandSockets() returns false, message 97 offers the shop through
                        // dialog id 1; otherwise message 98 is shown.
                        if (this.selectedItem != null && !this.selectedItem.expandSockets()) {
                            this.dialog = new DialogBox(20, 80, Game.getText(97), Game.getText(2), Game.getText(3), 5034997);
                            this.dialog.setDialogId(1);
                        } else {
                            this.dialog = new DialogBox(20, 80, Game.getText(98), null, null, 5034997);
                        }
                        showScreen(this.dialog);
                        break;
                    // Quantity form for the current mode.
                    case 21:
                    case 22:
                        openForm();
                        break;
                    default:
                        break;
                }
            } else if (source == this.dialog) {
                // The dialog result packs the dialog id in the upper 16 bits and the button in the
                // lower 16, with 0 being the confirm button. For example, 0x00640000 is a confirm
                // on dialog 100.
                int result = ((Integer) value).intValue();
                int dialogId = result >> 16 & 0xFFFF;
                if ((result & 0xFFFF) == 0) {
                    // Id 1 opens the point shop.
                    if (dialogId == 1) {
                        GameScreen screen = new GameScreen(1);
                        screen.enter();
                        showScreen(screen);
                    } else if (dialogId == 6) {
                        if (this.selectedItem != null) {
                            // An item where isSocketed() is true gets message 99. Otherwise
                            // message 100 offers the shop through id 1.
                            if (this.selectedItem.isSocketed()) {
                                this.dialog = new DialogBox(20, 80, Game.getText(99), null, null, 5034997);
                            } else {
                                this.dialog = new DialogBox(20, 80, Game.getText(100), Game.getText(2), Game.getText(3), 5034997);
                                this.dialog.setDialogId(1);
                            }
                            showScreen(this.dialog);
                        }
                    } else if (dialogId == 14) {
                        // Removing from a socket costs one item 81, and without one, message 96
                        // offers the shop. Otherwise the socket at the cursor index is passed to
                        // detachSubItem.
                        int count = this.player.countItem(81);
                        this.dialog = null;
                        if (count <= 0) {
                            this.dialog = new DialogBox(20, 80, Game.getText(96), Game.getText(2), Game.getText(3), 5034997);
                            this.dialog.setDialogId(1);
                        } else if (this.selectedItem != null) {
                            this.player.removeItemById(81, 1);
                            this.selectedItem.detachSubItem(this.cursor);
                            this.dialog = new DialogBox(20, 80, Game.getText(94), null, null, 5034997);
                        }
                        if (this.dialog != null) {
                            showScreen(this.dialog);
                        }
                    } else if (dialogId == 100) {
                        int count;
                        // Saving costs one item 80, taken before the save. If save() fails, the
                        // item is given back and message 104 is shown.
                        if ((count = this.player.countItem(80)) <= 0) {
                            this.dialog = new DialogBox(20, 80, Game.getText(101), Game.getText(2), Game.getText(3), 5034997);
                            this.dialog.setDialogId(1);
                        } else {
                            this.player.removeItemById(80, 1);
                            if (Game.getInstance().save()) {
                                this.dialog = new DialogBox(20, 80, Game.getText(102), null, null, 5034997);
                            } else {
                                this.player.addItem(Item.loadById(80), 1);
                                this.dialog = new DialogBox(20, 80, Game.getText(104), null, null, 5034997);
                            }
                        }
                        showScreen(this.dialog);
                    }
                }
            }
        }
        // After any event, mode 3 rebuilds its info text so that changes made by an action show at
        // once.
        if (this.mode == 3) {
            if (this.subMode == 0) {
                showItemInfo(this.player.getItems()[this.cursor]);
                return;
            }
            showItemInfo(null);
        }
    }

    // Draws the name box (type 0) or the price box with bonus lines next to an item cell.
    private void drawTooltip(Item item, Graphics2 g, int x, int y, int type) {
        if (item == null) {
            return;
        }
        // Type 0: a name box above the cell with a pointer down to its corner.
        if (type == 0) {
            int width = ScreenLayout.font.stringWidth(item.getName()) + 5;
            int boxY = y - ScreenLayout.lineHeight - 15;
            int boxX = x;
            int tipX = x + cellSize;
            int tipEndX = tipX + 10;
            // Cells in the right half of the grid (column 5 or more of 11) flip the box to end at
            // the cell's right edge, with the pointer turned left.
            if (this.cursor % this.columns >= this.columns >> 1) {
                boxX = x - width + cellSize;
                tipX = x;
                tipEndX = x - 10;
            }
            g.setColor(2757896);
            g.fillRoundRect(boxX, boxY, width, ScreenLayout.lineHeight + 5, 10, 10);
            g.fillTriangle(tipX, y, tipX, y - 10, tipEndX, y - 10);
            g.setColor(11858941);
            g.drawRoundRect(boxX, boxY, width, ScreenLayout.lineHeight + 5, 10, 10);
            g.drawLine(tipX, y, tipX, y - 10);
            g.drawLine(tipX, y, tipEndX, y - 10);
            g.setColor(2757896);
            g.drawLine(tipX, y - 10, tipEndX, y - 10);
            g.setColor(rarityColors[item.getRarity()]);
            g.drawString(item.getName(), boxX + 3, boxY + 3, 0);
            return;
        }
        // Other types: a box below the cell with the name and a price, followed by the current
        // bonus lines.
        StringBuffer buffer = new StringBuffer();
        buffer.append(item.getName());
        if (type == 1) {
            buffer.append("（");
            buffer.append(Game.getText(31));
            buffer.append(": ");
            // The type 1 price in points is price / 100; type 2 is the full price in gold; type 3
            // is price / 5.
            buffer.append(item.getPrice() / 100);
        } else if (type == 2) {
            buffer.append("（");
            buffer.append(Game.getText(32));
            buffer.append(": ");
            buffer.append(item.getPrice());
        } else if (type == 3) {
            buffer.append("（");
            buffer.append(Game.getText(32));
            buffer.append(": ");
            buffer.append(item.getPrice() / 5);
        }
        buffer.append("）");
        int width = ScreenLayout.font.stringWidth(buffer.toString());
        int height = ScreenLayout.lineHeight + 5;
        // The box widens to the longest bonus line and grows one line height per extra line.
        if (this.lines != null) {
            for (int i = 0; i < this.lines.length; i++) {
                int lineWidth;
                if ((lineWidth = ScreenLayout.font.stringWidth(this.lines[i])) > width) {
                    width = lineWidth;
                }
            }
            height += (this.lines.length - 1) * ScreenLayout.lineHeight;
        }
        int boxY = y + cellSize + 10;
        int boxX = x;
        // Keeps the box's right edge at x 305. A flipped box is kept from starting left of x 10.
        if (x + width > 305) {
            boxX = 305 - width;
        }
        int tipX = x + cellSize;
        int tipEndX = tipX + 10;
        if (this.cursor % this.columns >= this.columns >> 1) {
            if ((boxX = x - width + cellSize) < 10) {
                boxX = 10;
            }
            tipX = x;
            tipEndX = x - 10;
        }
        g.setColor(2757896);
        g.fillRoundRect(boxX, boxY, width, height, 10, 10);
        g.fillTriangle(tipX, y + cellSize, tipX, boxY, tipEndX, boxY);
        g.setColor(11858941);
        g.drawRoundRect(boxX, boxY, width, height, 10, 10);
        g.drawLine(tipX, y + cellSize, tipX, boxY);
        g.drawLine(tipX, y + cellSize, tipEndX, boxY);
        g.setColor(2757896);
        g.drawLine(tipX, boxY, tipEndX, boxY);
        g.setColor(rarityColors[item.getRarity()]);
        g.drawString(buffer.toString(), boxX + 3, boxY + 3, 0);
        if (this.lines != null) {
            for (int i = 0; i < this.lines.length; i++) {
                g.drawString(this.lines[i], boxX + 3, boxY + 3 + ScreenLayout.lineHeight * i, 0);
            }
        }
    }

    // Draws the selection frame; a blinking frame skips every fifth tick.
    private void drawSelectionBox(Graphics2 g, int x, int y, boolean blink) {
        if (blink && Game.getTime() % 5 == 0) {
            return;
        }
        // Two frames, drawn 2 pixels and 1 pixel outside the cell.
        g.setColor(1653629);
        g.drawRect(x - 2, y - 2, cellSize + 4, cellSize + 4);
        g.setColor(16777215);
        g.drawRect(x - 1, y - 1, cellSize + 2, cellSize + 2);
    }

    /**
     * Disposes the sprites, the background and the shop list, then calls release(). enter() does
     * not restore cornerAnims and edgeAnims, which are set only at construction, so drawing after
     * onHide needs a new instance.
     */
    public final void onHide() {
        if (this.iconAnim != null) {
            this.iconAnim.dispose();
            this.iconAnim = null;
        }
        if (this.uiAnim != null) {
            this.uiAnim.dispose();
            this.uiAnim = null;
        }
        if (this.background != null) {
            ResourceArchive.removeImage(this.background);
            this.background = null;
        }
        if (this.shopItems != null) {
            for (int i = 0; i < this.shopItems.length; i++) {
                this.shopItems[i] = null;
            }
            this.shopItems = null;
        }
        if (this.iconSprite != null) {
            this.iconSprite.dispose();
            this.iconSprite = null;
        }
        this.cornerAnims = null;
        this.edgeAnims = null;
        this.lines = null;
        release();
    }

    /**
     * Lower-case hex, padded with zeros to six digits, for a colour escape. 4095 becomes 000fff,
     * and values needing more than six digits are returned unpadded.
     */
    private static String toHex(int colorValue) {
        String hexString = Integer.toHexString(colorValue);
        int paddingNeeded = 6 - hexString.length();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < paddingNeeded; i++) {
            sb.append(0);
        }
        sb.append(hexString);
        return sb.toString();
    }

    // Shows the quantity form for buying, selling or exchanging.
    private void openForm() {
        // Builds a MIDP Form. In modes 1, 3, 50, 51 and 53 the quantity field is its first item,
        // which validateForm and onFormCommand read as form.get(0).
        GameCanvas canvas = Game.getInstance().getCanvas();
        String title;
        // Title text chosen per mode: the shops, selling, discarding, exchange and a default.
        if (mode == 1 || mode == 50) {
            title = Game.getText(105);
        } else if (mode == 51) {
            title = Game.getText(106);
        } else if (mode == 3) {
            title = Game.getText(107);
        } else if (mode == 53) {
            title = Game.getText(108);
        } else {
            title = Game.getText(109);
        }
        Form form = new Form(title);
        Command okCommand = new Command(Game.getText(2), Command.OK, 0);
        Command cancelCommand = new Command(Game.getText(3), Command.CANCEL, 1);
        switch (mode) {
            case 1:
                // The quantity is limited to 2 digits, at most 99. The form also shows the item,
                // its point price, the points held and the free space for the item.
                form.append(new TextField(Game.getText(110), "1", 2, TextField.DECIMAL));
                form.append(new StringItem(Game.getText(111), selectedItem.getName()));
                form.append(new StringItem(Game.getText(112), String.valueOf(selectedItem.getPrice() / 100)));
                form.append(new StringItem(Game.getText(119), String.valueOf(player.getPoints())));
                form.append(new StringItem(Game.getText(121), String.valueOf(player.freeSpaceFor(selectedItem))));
                break;
            case 3:
                form.append(new TextField(Game.getText(110), "1", 2, TextField.DECIMAL));
                form.append(new StringItem(Game.getText(115), String.valueOf(selectedItem.getStackSize())));
                break;
            case 50:
                form.append(new TextField(Game.getText(110), "1", 2, TextField.DECIMAL));
                form.append(new StringItem(Game.getText(111), selectedItem.getName()));
                form.append(new StringItem(Game.getText(113), String.valueOf(selectedItem.getPrice())));
                form.append(new StringItem(Game.getText(120), String.valueOf(player.getGold())));
                form.append(new StringItem(Game.getText(121), String.valueOf(player.freeSpaceFor(selectedItem))));
                break;
            case 51:
                form.append(new TextField(Game.getText(110), "1", 2, TextField.DECIMAL));
                form.append(new StringItem(Game.getText(111), selectedItem.getName()));
                form.append(new StringItem(Game.getText(117), String.valueOf(selectedItem.getPrice() / 5)));
                form.append(new StringItem(Game.getText(118), String.valueOf(selectedItem.getStackSize())));
                form.append(new StringItem(Game.getText(120), String.valueOf(player.getGold())));
                break;
            case 53:
                // Exchange: up to 4 digits, each unit costing 100 gold.
                form.append(new TextField(Game.getText(110), "1", 4, TextField.DECIMAL));
                form.append(new StringItem(Game.getText(122), Game.getText(123)));
                form.append(new StringItem(Game.getText(120), String.valueOf(player.getGold())));
                form.append(new StringItem(Game.getText(119), String.valueOf(player.getPoints())));
                break;
            default:
                break;
        }
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        // The canvas receives the form's commands, and setReturnScreen is given this screen and
        // the form before the midlet's setCurrent shows it.
        form.setCommandListener(canvas);
        canvas.setReturnScreen(this, form);
        canvas.getMidlet().setCurrent(form);
    }

    /**
     * Returns false and shows an alert over the form when the quantity is not a whole number, is
     * not positive, or is not affordable or available for the mode. Otherwise it returns true.
     */
    public final boolean validateForm(Form form) {
        GameCanvas canvas = Game.getInstance().getCanvas();
        TextField textField = (TextField) form.get(0);
        int count;
        try {
            count = Integer.parseInt(textField.getString());
        } catch (Exception e) {
            canvas.getMidlet().alert(Game.getText(5), Game.getText(124), 2000, form);
            return false;
        }
        if (count <= 0) {
            canvas.getMidlet().alert(Game.getText(5), Game.getText(125), 2000, form);
            return false;
        }
        switch (mode) {
            case 1:
                // The point cost is price * count / 100, so price 300 and count 2 need 6 points.
                // Free space comes from freeSpaceFor.
                if (selectedItem.getPrice() * count / 100 > player.getPoints()) {
                    canvas.getMidlet()
                            .alert(Game.getText(5), Game.getText(126), 2000, form);
                    return false;
                }
                if (player.freeSpaceFor(selectedItem) < count) {
                    canvas.getMidlet()
                            .alert(Game.getText(5), Game.getText(128), 2000, form);
                    return false;
                }
                break;
            case 3:
            case 51:
                // Discarding or selling cannot take more than the selected stack holds.
                if (selectedItem.getStackSize() < count) {
                    canvas.getMidlet()
                            .alert(Game.getText(5), Game.getText(129), 2000, form);
                    return false;
                }
                break;
            case 50:
                if (selectedItem.getPrice() * count > player.getGold()) {
                    canvas.getMidlet()
                            .alert(Game.getText(5), Game.getText(127), 2000, form);
                    return false;
                }
                if (player.freeSpaceFor(selectedItem) < count) {
                    canvas.getMidlet()
                            .alert(Game.getText(5), Game.getText(128), 2000, form);
                    return false;
                }
                break;
            case 53:
                // Exchange needs 100 gold per point.
                if (count * 100 > player.getGold()) {
                    canvas.getMidlet()
                            .alert(Game.getText(5), Game.getText(127), 2000, form);
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * On OK, applies the quantity for the mode. On cancel only mode 53 closes, since it has no
     * grid of its own to return to.
     */
    public final void onFormCommand(Form form, int commandType) {
        if (commandType == Command.OK) {
            int count = Integer.parseInt(((TextField) form.get(0)).getString());
            switch (mode) {
                case 1:
                    player.addItem(selectedItem, count);
                    // The points charged are price / 100 per item, times count: price 300 bought 3
                    // times costs 3 * 3 = 9.
                    player.setPoints(player.getPoints() - selectedItem.getPrice() / 100 * count);
                    return;
                case 3:
                    // Removes count from the selected stack without payment.
                    player.removeItem(selectedItem, count);
                    return;
                case 50:
                    player.addItem(selectedItem, count);
                    player.setGold(player.getGold() - selectedItem.getPrice() * count);
                    return;
                case 51:
                    player.removeItem(selectedItem, count);
                    // Pays a fifth of the price per item: price 120 sold 3 times gives 3 * 24 = 72
                    // gold.
                    player.setGold(count * (selectedItem.getPrice() / 5) + player.getGold());
                    return;
                case 53: {
                    // Turns count * 100 gold into count points, confirms with message 103 and
                    // closes the screen.
                    player.setGold(player.getGold() - count * 100);
                    player.setPoints(player.getPoints() + count);
                    DialogBox dialogBox = new DialogBox(20, 80, Game.getText(103), null, null, 5034997);
                    Game.getInstance().showScreen(dialogBox);
                    close();
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if (mode == 53) {
            close();
        }
    }
}
