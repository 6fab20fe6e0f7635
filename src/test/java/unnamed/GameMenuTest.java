/*
 * Drives the in-game menu with GameHarness key presses and taps from a fresh game in scene 1. It
 * then checks the player's bag, equipment, stats, gold and skill slots, or reads the top screen's
 * private mode and message lines by reflection. The helpers chain: openCell opens the menu and
 * picks a cell, and act fires on the bag cursor's item and picks an action entry. The cursor stays
 * wherever the last key left it, so the order of keys in each test decides which cell, socket or
 * entry is acted on. Items are written straight into the player's bag array before the menu opens.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The in-game menu from play: its six cells, the status screen, the bag and
 * equipment with their action menus, gem sockets, upgrades, item details,
 * skills, hotkeys and the sixth cell's scroll.
 */
public class GameMenuTest {

    /**
     * Key codes as the canvas receives them in these tests.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    // Entries of the bag's action menus (ConfirmDialog). Equipment: equip, sockets, upgrade, dismantle,
    // move, sort, discard, details; consumable: use, move, sort, discard, details; other: move, sort,
    // discard, details; a worn item: unequip, details.
    private static final int EQUIP = 0, SOCKETS = 1, UPGRADE = 2, DISMANTLE = 3, SORT = 5, DETAILS = 7;
    /**
     * USE, GEM_MOVE and UNEQUIP are all 0 because each is the first entry of its own menu.
     */
    private static final int USE = 0, DISCARD_CONSUMABLE = 3, GEM_MOVE = 0, UNEQUIP = 0;

    private Game game;
    private Stage stage;
    private Player player;

    @Before
    public void playInTheForest() throws Exception {
        GameHarness.newGame();
        game = Game.getInstance();
        // enterScene returns the stage it shows, which later asserts compare by identity with the
        // top screen after backing out of the menu.
        stage = GameHarness.enterScene(1);
        player = game.getPlayer();
    }

    /** A skill's cast locks the input until the skill ends. */
    @After
    public void unlockInput() {
        game.getCanvas().unlockInput();
    }

    private Item[] bag() {
        return player.getItems();
    }

    /** Puts a fresh item (from ITEMS) in a bag cell. */
    private Item put(int cell, int id) {
        bag()[cell] = Item.loadById(id);
        // Returns the bag's own reference, so callers can change its stack size or upgrade it in
        // place.
        return bag()[cell];
    }

    /** Left soft key in play, then the cell (0 shop .. 5 scroll) by the right key, then fire. */
    private static void openCell(int cell) {
        GameHarness.press(LEFT_SOFT);
        // Cell 0 is selected when the menu opens, so cell n takes n right presses.
        for (int i = 0; i < cell; i++)
            GameHarness.press(RIGHT);
        GameHarness.press(FIRE);
    }

    /** Fire on the bag cursor's item, then the action menu's entry. */
    private static void act(int entry) {
        // The first fire opens the item's action menu, the downs move to entry n counted from 0,
        // and the last fire picks it; which action an index means depends on the item's kind, as
        // the constants list.
        GameHarness.press(FIRE);
        for (int i = 0; i < entry; i++)
            GameHarness.press(DOWN);
        GameHarness.press(FIRE);
    }

    private static void press(int key, int times) {
        for (int i = 0; i < times; i++)
            GameHarness.press(key);
    }

    private static int mode(Element screen) throws Exception {
        // mode is a private field of GameScreen, read by reflection; the screen passed in must be
        // a GameScreen or getInt throws.
        Field field = GameScreen.class.getDeclaredField("mode");
        field.setAccessible(true);
        return field.getInt(screen);
    }

    /** The top screen is a message box showing text n. */
    private static void assertShows(int text) throws Exception {
        Element top = GameHarness.top();
        assertTrue(top instanceof DialogBox);
        Field field = DialogBox.class.getDeclaredField("lines");
        field.setAccessible(true);
        // Wraps the expected text to 264 pixels and compares it with the box's private lines, so
        // the check fails if the box shows any other text.
        assertArrayEquals(ScreenLayout.wrapText(Game.getText(text), 264), (String[]) field.get(top));
    }

    private static int area(int x0, int y0, int x1, int y1) {
        // Samples every third column of every second row in [x0, x1) by [y0, y1) and folds the
        // colours with a factor of 31; int overflow does no harm because only equality of two sums
        // is checked.
        int sum = 0;
        for (int y = y0; y < y1; y += 2)
            for (int x = x0; x < x1; x += 3)
                sum = sum * 31 + GameHarness.pixel(x, y);
        return sum;
    }

    /** Answers the quantity form with an amount and OK. */
    private void answer(Form form, String amount) {
        ((TextField) form.get(0)).setString(amount);
        // The form is answered by calling the canvas's commandAction directly with a new OK
        // command; the text field must be item 0 of the form.
        game.getCanvas().commandAction(new Command("OK", Command.OK, 0), form);
    }

    // --- the jobs ---

    @Test
    public void leftSoftKeyOpensTheMenuEachCellOpensAndBackReturnsToPlay() throws Exception {
        GameHarness.press(LEFT_SOFT);
        Element menu = GameHarness.top();
        // Mode 0 is the menu itself; the menu reference is kept so each back press can be checked
        // to return to the same object.
        assertEquals(0, mode(menu));
        // modes[i] is the screen mode that cell i opens; cell 5 opens no such screen but a message
        // box with text 44.
        int[] modes = {1, 2, 3, 6, 8};
        for (int cell = 0; cell < 6; cell++) {
            GameHarness.press(FIRE);
            if (cell < 5)
                assertEquals(modes[cell], mode(GameHarness.top()));
            else
                assertShows(44);
            GameHarness.press(RIGHT_SOFT);
            assertSame(menu, GameHarness.top());
            // RIGHT after backing out moves to the next cell, so the loop visits cells 0 to 5 in
            // order.
            GameHarness.press(RIGHT);
        }
        GameHarness.press(RIGHT_SOFT);
        assertSame(stage, GameHarness.top());

        // The cells lie in 3 columns across 320 pixels and 2 rows above a text line: cellWidth is
        // 106, so cellWidth * 3 / 2 = 159 is the middle column, and the upper row makes it cell 1.
        int cellWidth = 320 / 3, cellHeight = (240 - ScreenLayout.lineHeight) / 2;
        GameHarness.press(LEFT_SOFT);
        GameHarness.tap(cellWidth * 3 / 2, cellHeight / 2 - 10);     // the status cell
        assertEquals(2, mode(GameHarness.top()));
        // The first tap closes the status screen and the second closes the menu.
        GameHarness.tap(300, 230);                                    // the back corner
        GameHarness.tap(300, 230);
        assertSame(stage, GameHarness.top());
    }

    @Test
    public void statusShowsThePlayersFiguresAndScrolls() throws Exception {
        openCell(1);
        // The fingerprint covers the status panel; gold changes while the screen is closed, and
        // FIRE reopens it because the cursor is still on cell 1, so the new figure must change the
        // picture.
        int first = area(22, 32, 298, 200);
        GameHarness.press(RIGHT_SOFT);
        player.setGold(12345);
        GameHarness.press(FIRE);
        int richer = area(22, 32, 298, 200);
        assertTrue(richer != first);
        // Three downs scroll the figures; three ups must return to exactly the first picture.
        press(DOWN, 3);
        assertTrue(area(22, 32, 298, 200) != richer);
        press(UP, 3);
        assertEquals(richer, area(22, 32, 298, 200));
    }

    @Test
    public void bagEquipsAndUnequipsAndTheStatsFollow() {
        put(0, 9);                                   // Wooden Sword, Phys Atk +6
        // Attack is read before the sword is worn, so the difference is the sword's bonus alone.
        int attack = player.getAttack();
        openCell(2);
        act(EQUIP);
        assertEquals(9, player.getEquipment()[0].getId());
        assertNull(bag()[0]);
        assertEquals(attack + 6, player.getAttack());

        GameHarness.press(UP);                       // the worn items, on slot 7
        GameHarness.press(LEFT);                     // slot 3
        press(UP, 3);                                // slot 0
        // Unequipping puts the sword back in the first free cell, here cell 0.
        act(UNEQUIP);
        assertNull(player.getEquipment()[0]);
        assertEquals(9, bag()[0].getId());
        assertEquals(attack, player.getAttack());
    }

    @Test
    public void aConsumableIsUsedOnlyWhenUseItemCheckAllowsIt() throws Exception {
        // Two potions share one cell, so a use shows as the count dropping from 2 to 1.
        put(0, 1).setStackSize((byte) 2);            // Small HP Potion, HP +60
        openCell(2);
        act(USE);                                    // full HP: useItemCheck says no
        assertShows(7);
        assertEquals(2, bag()[0].getStackSize());
        // FIRE closes each message box before the next action.
        GameHarness.press(FIRE);

        player.setHealth(10);
        act(USE);
        assertShows(6);
        // 10 + 60 = 70.
        assertEquals(70, player.getHealth());
        assertEquals(1, bag()[0].getStackSize());
        GameHarness.press(FIRE);
        player.setHealth(10);
        act(USE);                                    // the last one leaves the cell
        assertNull(bag()[0]);
    }

    @Test
    public void itemsMoveAndSortInTheBag() {
        // Bag before: cell 0 holds id 41, 1 holds 9, 2 holds 1, 3 holds 10, 4 holds 9 and 6 holds
        // 1; cell 5 is empty.
        put(0, 41);
        put(1, 9);
        put(2, 1);
        put(3, 10);
        put(4, 9);
        put(6, 1);
        Item gem = bag()[0];
        openCell(2);
        act(GEM_MOVE);                               // a gem's menu: move, sort, discard, details
        // Five rights take the target cursor from cell 0 to the empty cell 5, and the fire drops
        // the gem there.
        press(RIGHT, 5);
        GameHarness.press(FIRE);
        assertSame(gem, bag()[5]);
        assertNull(bag()[0]);

        act(GEM_MOVE);                               // onto a full cell: nothing moves
        // LEFT targets cell 4, which holds item 9.
        GameHarness.press(LEFT);
        GameHarness.press(FIRE);
        assertSame(gem, bag()[5]);

        act(SORT);                                   // equal items together, then by category
        // Expected after the sort: both 9s together, the 10, both potions from cells 2 and 6, then
        // the gem; the gap at cell 0 is closed and cell 6 is left empty.
        int[] sorted = {9, 9, 10, 1, 1, 41};
        for (int i = 0; i < sorted.length; i++)
            assertEquals(sorted[i], bag()[i].getId());
        assertNull(bag()[sorted.length]);
    }

    @Test
    public void dismantleGivesStonesAndDiscardGoesThroughTheQuantityForm() throws Exception {
        put(0, 28);                                  // Flame Blade, rarity 3
        put(1, 1).setStackSize((byte) 5);
        openCell(2);
        act(DISMANTLE);
        assertShows(93);
        // Dismantling removes the blade and yields 1 to 3 stones, counted over ids 87 and 88
        // together.
        assertEquals(0, player.countItem(28));
        int stones = player.countItem(87) + player.countItem(88);
        assertTrue(stones >= 1 && stones <= 3);
        GameHarness.press(FIRE);

        // RIGHT moves the bag cursor to the potion stack in cell 1.
        GameHarness.press(RIGHT);
        act(DISCARD_CONSUMABLE);
        // The discard action shows a Form on the MIDlet's Display rather than a game screen, and
        // the same form object is answered twice.
        Form form = (Form) Display.getDisplay(game.getMidlet()).getCurrent();
        answer(form, "9");                           // more than there are: refused
        // 9 is more than the 5 held, so the stack stays at 5; the answer 2 then leaves 3.
        assertEquals(5, bag()[1].getStackSize());
        answer(form, "2");
        assertEquals(3, bag()[1].getStackSize());
    }

    @Test
    public void socketsTakeGemsUpgradesSpendStonesAndDetailsOpen() throws Exception {
        Item sword = put(0, 17);                     // Iron Sword, 2 sockets
        put(1, 41);                                  // Ruby, Max HP +30
        // Five stones of id 87 go into a free cell through addItem, ready for the upgrade to
        // spend.
        player.addItem(Item.loadById(87), 5);
        openCell(2);
        act(SOCKETS);
        // Mode 21 is the socket screen opened for the sword.
        assertEquals(21, mode(GameHarness.top()));
        GameHarness.press(DOWN);                     // socket 0, into the bag's gems
        GameHarness.press(RIGHT);
        act(0);                                      // set gem
        // The ruby is now the sword's sub item in socket 0 and its bag cell is empty; sumBonus(1)
        // must add up to the ruby's 30.
        assertEquals(41, sword.getSubItems()[0].getId());
        assertNull(bag()[1]);
        assertEquals(30, sword.sumBonus(1));
        GameHarness.press(RIGHT_SOFT);

        // Gold is set to 1000 so that any cost would show as a drop.
        player.setGold(1000);
        act(UPGRADE);
        assertEquals(22, mode(GameHarness.top()));
        press(UP, 5);                                // 5 stones: 55 %
        GameHarness.press(FIRE);
        // All five stones are spent, and a message box shows the result either way.
        assertEquals(0, player.countItem(87));
        assertEquals(1000, player.getGold());        // +0 costs no gold
        assertTrue(GameHarness.top() instanceof DialogBox);
        GameHarness.press(FIRE);
        GameHarness.press(RIGHT_SOFT);

        // After the upgrade screen closes, the bag cursor is still on the sword, so DETAILS opens
        // its detail screen, mode 23; back returns to the bag, mode 3.
        act(DETAILS);
        assertEquals(23, mode(GameHarness.top()));
        GameHarness.press(RIGHT_SOFT);
        assertEquals(3, mode(GameHarness.top()));

        Item worn = Item.loadById(17);               // a gem taken out of a worn item takes its bonus along
        worn.attachSubItem(Item.loadById(41), 0);
        player.getEquipment()[worn.getSlot()] = worn;
        player.recalculateStats();
        int withGem = player.getMaxHealth();
        // recalculateStats is not called after detachSubItem: the detach itself must lower max
        // health by the gem's 30.
        worn.detachSubItem(0);
        assertEquals(withGem - 30, player.getMaxHealth());
    }

    @Test
    public void skillsListTheUnitsAndSpendSkillPointsOnOne() throws Exception {
        player.attachments = null;                   // no skill yet: the arrows do nothing
        openCell(3);
        GameHarness.press(DOWN);
        // Mode 6 is the skills screen, reached even with no skill to move between.
        assertEquals(6, mode(GameHarness.top()));
        // Two backs return to play before the menu is opened again.
        GameHarness.press(RIGHT_SOFT);
        GameHarness.press(RIGHT_SOFT);

        player.attach(new Unit(0));
        player.attach(new Unit(1));
        Unit twin = player.findAttachment(1);
        int points = player.getSkillPoints();
        openCell(3);
        // DOWN is pressed once for each unit ahead of unit 1 in the attachment list, so the cursor
        // lands on it whatever the list order; RIGHT then spends one skill point to raise it to
        // level 1.
        press(DOWN, player.getAttachments().indexOf(twin));
        GameHarness.press(RIGHT);
        assertEquals(1, twin.getLevel());
        assertEquals(points - 1, player.getSkillPoints());
    }

    @Test
    public void hotkeysTakeASkillAndAConsumableAndFireThemInPlay() {
        player.attach(new Unit(0));
        player.attach(new Unit(1));
        put(2, 1).setStackSize((byte) 3);
        openCell(4);
        press(RIGHT, 4);                             // slot 4, the '#' key
        GameHarness.press(DOWN);                     // the skills
        GameHarness.press(RIGHT);
        GameHarness.press(FIRE);
        // Slot values pack a number shifted left by 12 with an index: 3 << 12 | 1 = 12289 for unit
        // 1's skill, stored at index 11 for the '#' key; 2 << 12 | 2 = 8194 for the potion in bag
        // cell 2, stored at index 0 for the '0' key.
        assertEquals(3 << 12 | 1, player.getSkillSlots()[11]);
        GameHarness.press(UP);
        press(LEFT, 1);                              // slot 3, the '0' key
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);                     // the consumables
        press(RIGHT, 2);
        GameHarness.press(FIRE);
        assertEquals(2 << 12 | 2, player.getSkillSlots()[0]);
        GameHarness.press(RIGHT_SOFT);
        GameHarness.press(RIGHT_SOFT);
        assertSame(stage, GameHarness.top());

        player.setHealth(10);
        // The '0' key in play uses the potion: health goes from 10 to 70 and the stack from 3 to
        // 2.
        GameHarness.press('0');
        assertEquals(70, player.getHealth());
        assertEquals(2, bag()[2].getStackSize());

        // Energy is raised to 500 first so the unit's cost fits; the cast must take exactly that
        // cost.
        player.setMaxEnergy(500);
        player.setEnergy(500);
        GameHarness.press('#');
        assertEquals(500 - player.findAttachment(1).getCost(), player.getEnergy());
    }

    @Test
    public void theSixthCellSpendsAScrollOrOffersTheShop() throws Exception {
        openCell(5);
        GameHarness.press(FIRE);                     // OK without a scroll
        assertShows(101);
        GameHarness.press(FIRE);                     // to the shop
        assertEquals(1, mode(GameHarness.top()));
        // Back from the shop leaves the menu on cell 5, so FIRE opens it again, now with two
        // scrolls of id 80; confirming spends exactly one.
        GameHarness.press(RIGHT_SOFT);

        player.addItem(Item.loadById(80), 2);
        GameHarness.press(FIRE);
        assertShows(44);
        GameHarness.press(FIRE);
        assertShows(102);
        assertEquals(1, player.countItem(80));
    }

    // --- the rules under them ---

    @Test
    public void stacksFillToTheirMaximumAndRemovalTakesFromThem() {
        Item stone = Item.loadById(87);              // stacks to 99
        // 150 stones fill cell 0 to 99 and put the other 51 in cell 1.
        player.addItem(stone, 150);
        assertEquals(99, bag()[0].getStackSize());
        assertEquals(51, bag()[1].getStackSize());
        // freeSpaceFor counts the room left across the bag: 48 cells of 99 minus the 150 held,
        // which is 4602.
        assertEquals(48 * 99 - 150, player.freeSpaceFor(stone));
        // The next 50 first top up cell 1 from 51 to 99, and the 2 left over start cell 2.
        player.addItem(stone, 50);
        assertEquals(99, bag()[1].getStackSize());
        assertEquals(2, bag()[2].getStackSize());

        // Removal by id takes all 99 from cell 0, emptying it, then 1 from cell 1, leaving 98.
        player.removeItemById(87, 100);              // the first stack and one more
        assertNull(bag()[0]);
        assertEquals(98, bag()[1].getStackSize());
        player.removeItem(bag()[2], 5);              // more than the stack: the cell empties
        assertNull(bag()[2]);

        Item sword = Item.loadById(9);               // does not stack: a cell each
        // Cells 0 and 2 are the free ones, since cell 1 holds the 98 stones, so the two swords go
        // there, each a separate object from the one passed in.
        player.addItem(sword, 2);
        assertEquals(9, bag()[0].getId());
        assertEquals(9, bag()[2].getId());
        assertTrue(bag()[0] != sword && bag()[0] != bag()[2]);
    }

    @Test
    public void equippingOverAWornItemPutsItInTheFreedCell() {
        put(0, 9);
        put(3, 17);                                  // Iron Sword, Phys Atk +15, Phys Crit +5
        int attack = player.getAttack(), crit = player.getPhysCrit();
        openCell(2);
        // The first EQUIP wears the Wooden Sword from cell 0; three rights move to the Iron Sword
        // in cell 3, and equipping it swaps the worn Wooden Sword into cell 3.
        act(EQUIP);
        press(RIGHT, 3);
        act(EQUIP);
        assertEquals(17, player.getEquipment()[0].getId());
        assertEquals(9, bag()[3].getId());
        // Against the unarmed start, only the Iron Sword's +15 attack and +5 crit remain.
        assertEquals(attack + 15, player.getAttack());
        assertEquals(crit + 5, player.getPhysCrit());
    }

    @Test
    public void upgradesStopAtTheTopLevelAndNeedGoldAndStones() throws Exception {
        Item top = put(0, 9);
        // Twelve sure upgrades from +0 stop at +9, the top level.
        for (int i = 0; i < 12; i++)
            top.tryUpgrade(100);                     // a sure success each time
        assertEquals(9, top.getUpgradeLevel());
        Item third = put(1, 10);
        for (int i = 0; i < 3; i++)
            third.tryUpgrade(100);
        // Two stones and 200 gold are too few for a 3-stone choice and for the 300-gold cost.
        player.addItem(Item.loadById(87), 2);
        player.setGold(200);

        openCell(2);
        act(UPGRADE);
        // FIRE on the top-level item's upgrade screen shows text 40 instead of upgrading.
        GameHarness.press(FIRE);
        assertShows(40);                             // already at the top
        GameHarness.press(FIRE);
        GameHarness.press(RIGHT_SOFT);

        GameHarness.press(RIGHT);
        act(UPGRADE);
        press(UP, 3);                                // only 2 stones
        assertShows(51);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);                     // +3 costs 300 gold
        assertShows(48);
        // Both refusals spend nothing: gold, stones and level all stay as they were.
        assertEquals(200, player.getGold());
        assertEquals(2, player.countItem(87));
        assertEquals(3, third.getUpgradeLevel());
    }

    @Test
    public void aGemNeedsAnOpenEmptySocketAndASocketNeedsItsDrill() throws Exception {
        Item sword = put(0, 17);                     // 2 sockets
        put(1, 41);
        put(2, 42);
        openCell(2);
        act(SOCKETS);
        press(RIGHT, 2);                             // socket 2 is not open
        GameHarness.press(DOWN);
        GameHarness.press(RIGHT);
        GameHarness.press(FIRE);
        // Text 46 refuses a gem for a socket that is not open.
        assertShows(46);
        GameHarness.press(FIRE);

        GameHarness.press(UP);
        GameHarness.press(DOWN);                     // socket 0
        GameHarness.press(RIGHT);
        // Entry 0 sets the gem, putting the ruby in socket 0.
        act(0);
        GameHarness.press(UP);
        GameHarness.press(DOWN);                     // socket 0 again
        // Two rights reach the sapphire, still in cell 2; trying it on the full socket 0 gives
        // text 47 and leaves it in the bag.
        press(RIGHT, 2);
        GameHarness.press(FIRE);
        assertShows(47);                             // it holds the ruby
        GameHarness.press(FIRE);
        assertEquals(42, bag()[2].getId());

        GameHarness.press(UP);
        press(RIGHT, 2);                             // past the open sockets: add one
        act(0);
        assertShows(97);                             // Socket Drill III (82 + 2) missing
        GameHarness.press(RIGHT_SOFT);
        // With one Socket Drill III in the bag, the same action adds a third socket and uses up
        // the drill.
        player.addItem(Item.loadById(84), 1);
        act(0);
        assertShows(98);
        assertEquals(3, sword.getSubItems().length);
        assertEquals(0, player.countItem(84));
    }
}
