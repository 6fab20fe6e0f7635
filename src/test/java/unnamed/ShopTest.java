package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** The village's NPCs: the shops, the buyer, the healer, the portal, the talker and the exchange. */
public class ShopTest {

    private static final int FIRE = -5, RIGHT_SOFT = -7;

    private Game game;
    private Player player;

    @Before
    public void village() throws Exception {
        GameHarness.newGame();
        game = Game.getInstance();
        GameHarness.enterScene(1 << 16);
        player = game.getPlayer();
        player.setGold(1000);
    }

    /** Stands by the NPC at x and presses fire. */
    private void talkAt(int x) {
        // x is in pixels and shifted to 1/1024 units, and y 176 is the row the NPCs stand on. stop
        // and one frame let the stage see the still player before fire.
        player.placeAt(x << 10, 176 << 10, (byte) 8);
        player.stop();
        GameHarness.frames(1);
        GameHarness.press(FIRE);
    }

    /** The form on the display, which MicroEmulator shows a moment after it is set. */
    private Form form() {
        Displayable shown = null;
        // This polls up to 50 times, 20 ms apart, which is about a second.
        for (int i = 0; i < 50 && !((shown = Display.getDisplay(game.getMidlet()).getCurrent()) instanceof Form); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        assertTrue("a form is shown: " + shown, shown instanceof Form);
        return (Form) shown;
    }

    /** Types the quantity into the shown form and presses its OK (or cancel) command. */
    private Form answer(String quantity, boolean ok) {
        return answer(form(), quantity, ok);
    }

    private Form answer(Form form, String quantity, boolean ok) {
        ((TextField) form.get(0)).setString(quantity);
        // The command's label is empty, so the canvas must tell OK from cancel by the command
        // type.
        game.getCanvas().commandAction(new Command("", ok ? Command.OK : Command.CANCEL, 0), form);
        GameHarness.frames(1);
        return form;
    }

    @Test
    public void smithSellsHisItemsForGold() {
        talkAt(130);
        assertTrue(GameHarness.top() instanceof ScrollDialog);
        GameHarness.press(FIRE);                     // his greeting ends: the shop opens
        assertTrue(GameHarness.top() instanceof GameScreen);
        GameHarness.press(FIRE);                     // the first item: buy
        GameHarness.press(FIRE);
        answer("2", true);
        Item sword = Item.loadById(9);
        // Two swords cost twice the price of item 9.
        assertEquals(1000 - 2 * sword.getPrice(), player.getGold());
        assertEquals(2, player.countItem(9));
        GameHarness.press(RIGHT_SOFT);               // leave the shop: his goodbye
        assertTrue(GameHarness.top() instanceof ScrollDialog);
        GameHarness.press(FIRE);
        assertSame(game.getStage(), GameHarness.top());
    }

    @Test
    public void theSystemShopSellsForPointsAndItsFormRefusesABadQuantity() {
        GameHarness.press(-6);                       // the in-game menu; its first cell is the shop
        GameHarness.press(FIRE);
        assertTrue(GameHarness.top() instanceof GameScreen);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        int points = player.getPoints();
        // An empty quantity brings up an Alert. The same form is then reused for the zero and
        // too-large quantities.
        Form form = answer("", true);                 // no number, none, more than her points: refused
        assertTrue(Display.getDisplay(game.getMidlet()).getCurrent() instanceof Alert);
        answer(form, "0", true);
        answer(form, "99", true);
        assertEquals(points, player.getPoints());
        answer(form, "2", true);
        int id = ((Long) ((DataNode) game.getScriptRunner().getGlobals().get("GAME_SHOP")).get(1)).intValue();
        // Each item costs price / 100 points, rounded down. For example, a price of 250 costs 2
        // points each, or 4 for two.
        assertEquals(points - 2 * (Item.loadById(id).getPrice() / 100), player.getPoints());
        assertEquals(2, player.countItem(id));
    }

    @Test
    public void theTraderBuysAtAFifthOfThePrice() {
        player.addItem(Item.loadById(9), 1);
        talkAt(210);
        GameHarness.press(FIRE);                     // greeting: the bag to sell from
        assertTrue(GameHarness.top() instanceof GameScreen);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        answer("1", true);
        // The trader pays price / 5, rounded down. For example, a price of 120 brings 24 gold.
        assertEquals(1000 + Item.loadById(9).getPrice() / 5, player.getGold());
        assertEquals(0, player.countItem(9));
    }

    @Test
    public void theHealerQuotesRefillsAndRefusesWithoutGold() {
        // With nothing to refill she makes no quote and takes no gold.
        talkAt(290);                                 // full HP and MP: the greeting, then her goodbye
        GameHarness.press(FIRE);
        assertTrue(GameHarness.top() instanceof ScrollDialog);
        GameHarness.press(FIRE);
        assertSame(game.getStage(), GameHarness.top());
        assertEquals(1000, player.getGold());

        player.setHealth(player.getMaxHealth() - 30);
        player.setEnergy(player.getMaxEnergy() - 10);
        talkAt(290);
        // 30 missing HP and 10 missing MP give the 40-gold quote: 1000 - 40 = 960.
        GameHarness.press(FIRE);                     // greeting, then the quote: 40 gold
        assertTrue(GameHarness.top() instanceof DialogBox);
        GameHarness.press(-6);                       // OK
        assertEquals(960, player.getGold());
        assertEquals(player.getMaxHealth(), player.getHealth());
        assertEquals(player.getMaxEnergy(), player.getEnergy());

        // 5 gold is below the 30-gold quote for the missing HP.
        player.setGold(5);
        player.setHealth(player.getMaxHealth() - 30);
        GameHarness.frames(1);
        // The player still stands by her, so fire starts the talk again.
        GameHarness.press(FIRE);                     // talk again
        GameHarness.press(FIRE);
        GameHarness.press(-6);
        assertTrue(GameHarness.top() instanceof DialogBox); // not enough gold
        assertEquals(5, player.getGold());
        assertEquals(player.getMaxHealth() - 30, player.getHealth());
    }

    @Test
    public void theRoadAsksThenLeadsToItsTarget() {
        talkAt(600);
        assertTrue(GameHarness.top() instanceof DialogBox);
        GameHarness.press(RIGHT_SOFT);               // no: stays
        assertSame(game.getStage(), GameHarness.top());
        // After no, fire asks again.
        GameHarness.press(FIRE);
        GameHarness.press(-6);                       // yes: the road's target is the world map
        assertTrue(GameHarness.top() instanceof MapScreen);
    }

    @Test
    public void theElderTalksAndTheSageTradesGoldForSkillPoints() {
        talkAt(370);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);                     // his two pages
        GameHarness.press(FIRE);                     // his goodbye
        assertSame(game.getStage(), GameHarness.top());

        int points = player.getPoints();
        talkAt(450);
        GameHarness.press(FIRE);                     // greeting: the exchange form
        answer("3", true);
        // 3 points at 100 gold each: 1000 - 300 = 700.
        assertEquals(700, player.getGold());
        assertEquals(points + 3, player.getPoints());
        assertTrue(GameHarness.top() instanceof DialogBox);
    }
}
