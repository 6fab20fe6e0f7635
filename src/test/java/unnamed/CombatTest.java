/*
 * Drives combat in the first forest scene through GameHarness. Each test starts a new game, trims
 * the level's live sprite list down to the monsters it needs, places the player, and then runs
 * frames, key presses or direct attack calls. Afterwards it checks states, health, experience,
 * energy, items or screen pixels. The helpers read the fields enterForest sets, so they only work
 * after it has run. Positions are fixed point with 10 fraction bits, hence every shift by 10, and
 * state 0 marks a sprite back in its pool, the test Stage.findSprite uses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * Combat on the forest road (level0_1): the combo, each monster, drops, experience,
 * skills, the player hurt and dead; then the damage, reaction, loot, level and skill rules.
 */
public class CombatTest {

    /**
     * FIRE, DOWN and the other negative codes below are key codes passed to GameHarness.press or
     * the canvas; DIGIT is the pixel colour digitsShown looks for.
     */
    private static final int FIRE = -5, DOWN = -2, DIGIT = 0xFFD040;

    private Game game;
    private Stage stage;
    private Player player;

    /**
     * A fresh game before every test, so no health, experience, cooldown or removed sprite carries
     * over from one test to the next.
     */
    @Before
    public void enterForest() throws Exception {
        GameHarness.newGame();
        game = Game.getInstance();
        // Scene 1 is group 0, scene 1, which Stage.prepare turns into the script level0_1.luac.
        stage = GameHarness.enterScene(1);
        player = game.getPlayer();
    }

    // --- helpers ---

    /** Leaves only the given monsters on the road: the others and the trap go. */
    private void alone(Monster a, Monster b) {
        // getSprites returns the level's own Vector, so removing from it takes the sprites out of
        // Stage.update and paint; walking backwards keeps the remaining indices valid while
        // elements are removed.
        Vector sprites = stage.getSprites();
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Sprite s = (Sprite) sprites.elementAt(i);
            // Only kinds 1 and 6 are removed; other kinds, such as the flashes, effects and bombs
            // some tests look for, stay in the level.
            if ((s.getKind() == 1 || s.getKind() == 6) && s != a && s != b)
                sprites.removeElementAt(i);
        }
    }

    private Monster alone(int kind, int layer) {
        Monster m = active(kind, layer);
        // Passing the one monster in both slots keeps it alone on the road.
        alone(m, m);
        return m;
    }

    /** The first sprite of the kind and layer that is in play (not in its pool). */
    private Monster active(int kind, int layer) {
        Vector sprites = stage.getSprites();
        for (int i = 0; i < sprites.size(); i++) {
            Sprite s = (Sprite) sprites.elementAt(i);
            // state != 0 skips the pooled copies, so only a sprite currently in play is returned.
            if (s.getKind() == kind && s.getLayer() == layer && s.state != 0)
                return (Monster) s;
        }
        return null;
    }

    private void stand(int x) {
        // x is given in pixels and shifted into placeAt's fixed point; y 176 is the ground line
        // every test stands her on.
        player.placeAt(x << 10, 176 << 10, (byte) 8);
        player.stop();
    }

    private static String floatingText(Sprite s) throws Exception {
        // The field is private, so it is read by reflection and compared with Game.getText
        // strings.
        Field f = Sprite.class.getDeclaredField("floatingText");
        f.setAccessible(true);
        return (String) f.get(s);
    }

    private static boolean digitsShown() {
        // Checks every second pixel both ways across a 320 by 240 frame, a quarter of the pixels.
        for (int y = 0; y < 240; y += 2)
            for (int x = 0; x < 320; x += 2)
                if (GameHarness.pixel(x, y) == DIGIT)
                    return true;
        return false;
    }

    /** Runs frames until the player is hurt (at most n); the monster's states on the way, ",a,b,". */
    private String fightUntilHurt(Monster m, int n) {
        // States are kept as ",a,b," with commas on both sides so indexOf(",9,") matches whole
        // states only, never 19 or 90; a state is appended only when it differs from the last one
        // recorded, so a run of equal states shows once.
        StringBuffer states = new StringBuffer(",");
        int hp = player.getHealth();
        // Stops on the first frame her health changes; if n frames pass unhurt, the assertion
        // below fails and names the states seen.
        for (int i = 0; i < n && player.getHealth() == hp; i++) {
            GameHarness.frames(1);
            if (!states.toString().endsWith("," + m.state + ","))
                states.append(m.state).append(',');
        }
        assertTrue("hurt by " + states, player.getHealth() < hp);
        return states.toString();
    }

    /** Deals the monster a killing hit and runs frames until it is back in its pool (state 0). */
    private String kill(Monster m) {
        // With health 1 any hit that lands kills, so a single performAttack starts the death; the
        // loop then follows it to state 0, capped at 200 frames.
        m.setHealth(1);
        player.performAttack(m, null, 0);
        StringBuffer states = new StringBuffer(",");
        for (int i = 0; i < 200 && m.state != 0; i++) {
            GameHarness.frames(1);
            if (!states.toString().endsWith("," + m.state + ","))
                states.append(m.state).append(',');
        }
        assertEquals(0, m.state);
        return states.toString();
    }

    /**
     * Builds the table applyProps reads: drop_prob and a data list with the item id at index 1; in
     * these tests 0 yields no drop and 100 a drop.
     */
    private DataNode drops(int prob, int item) {
        DataNode data = new ScriptTableImpl();
        data.put(1, new Long(item));
        DataNode drop = new ScriptTableImpl();
        drop.put("drop_prob", new Long(prob));
        drop.put("data", data);
        return drop;
    }

    // --- the jobs ---

    @Test
    public void fireChainsTheComboIntoTheAirComboWhoseLandingSlams() {
        Monster brawler = alone(1, 1);
        // A large timer holds this monster back; flyerAndBrawlerCloseInAndStrike sets it to 0 when
        // the brawler must strike.
        brawler.timer = 10000;
        brawler.setMaxHealth(2000);
        brawler.setHealth(2000);
        stand(150);
        boolean digits = false, airCombo = false, slam = false;
        int maxOrder = 0;
        // FIRE each frame for at most 60 frames, recording the highest combo order and whether
        // mode 5 came up; it ends once, in mode 5 state 2, a kind 4 layer 2 sprite is in play.
        for (int i = 0; i < 60 && !slam; i++) {
            GameHarness.press(FIRE);
            GameHarness.frames(1);
            // Digits count only after the brawler has lost health, so that colour on screen before
            // the first hit cannot pass the check.
            digits |= brawler.getHealth() < 2000 && digitsShown();
            maxOrder = Math.max(maxOrder, player.order);
            airCombo |= player.mode == 5;
            slam = player.mode == 5 && player.state == 2 && active(4, 2) != null;
        }
        assertTrue(brawler.getHealth() < 2000);
        assertTrue("damage digits", digits);
        assertTrue("hits 1-4: " + maxOrder, maxOrder >= 4);
        assertTrue(airCombo);
        assertTrue("the slam's effect on landing", slam);
    }

    @Test
    public void flyerAndBrawlerCloseInAndStrike() {
        Monster flyer = active(1, 0), brawler = active(1, 1);
        alone(flyer, brawler);
        brawler.timer = 10000;
        stand(420);
        // The flyer must pass through state 9 before she is hurt.
        assertTrue(fightUntilHurt(flyer, 300).indexOf(",9,") >= 0);
        // reset takes the flyer out of the fight so only the brawler can hurt her next.
        flyer.reset();
        GameHarness.frames(20);                                     // past the 15 ticks a hurt player is spared
        brawler.timer = 0;
        stand(165);                                                 // in reach of the smash and the leap
        String states = fightUntilHurt(brawler, 300);
        assertTrue(states, states.indexOf(",9,") >= 0 || states.indexOf(",7,") >= 0);
    }

    @Test
    public void dasherHurtsWithItsDash() {
        Monster dasher = alone(1, 3);
        stand(620);
        // The dasher must be in state 4 when the hit lands.
        assertTrue(fightUntilHurt(dasher, 300).indexOf(",4,") >= 0);
        assertEquals(14, player.state);                             // the dash (hit type 4) launches her
    }

    @Test
    public void ambusherDropsOnThePlayerAndFliesHome() {
        Monster ambusher = alone(1, 5);
        stand(500);
        assertTrue(fightUntilHurt(ambusher, 200).indexOf(",9,") >= 0);
        // Moving her far off sends the ambusher home; it must reach state 3 within 200 frames, at
        // 520, 96 pixels.
        stand(120);
        for (int i = 0; i < 200 && ambusher.state != 3; i++)
            GameHarness.frames(1);
        assertEquals(520 << 10, ambusher.getPosX());
        assertEquals(96 << 10, ambusher.getPosY());
    }

    @Test
    public void patrollersKeepToTheirRangeAndStrike() {
        Monster patroller = alone(1, 10);
        stand(700);
        int min = 2000, max = 0;
        for (int i = 0; i < 200; i++) {
            GameHarness.frames(1);
            min = Math.min(min, patroller.getPosX() >> 10);
            max = Math.max(max, patroller.getPosX() >> 10);
        }
        // min < max proves it moved, and both ends must lie within 50 pixels of 1090.
        assertTrue(min + ".." + max, min < max && min >= 1090 - 50 && max <= 1090 + 50);
        // 40 pixels to its left, inside its strike reach.
        stand((patroller.getPosX() >> 10) - 40);
        assertTrue(fightUntilHurt(patroller, 300).indexOf(",9,") >= 0);
    }

    @Test
    public void throwerLobsABombThatExplodesOnThePlayer() {
        alone(1, 6);
        stand(790);
        boolean exploded = false;
        int hp = player.getHealth();
        for (int i = 0; i < 300 && player.getHealth() == hp; i++) {
            GameHarness.frames(1);
            // A kind 2 layer 1 sprite in play at any frame of the wait counts as the explosion.
            exploded |= active(2, 1) != null;
        }
        assertTrue(player.getHealth() < hp);
        assertTrue(exploded);
        assertNull(active(2, 0));                                   // the bomb went back to its pool
    }

    @Test
    public void fiendKingClawsAndDiesWithoutExperience() {
        game.changeScene(-1);                                       // the crossroads' world map:
        GameHarness.press(FIRE);                                    // the point revealed last, the old mine
        assertTrue(GameHarness.framesUntilTop(Stage.class, 30));
        assertEquals("level2_0.luac", Stage.currentLevel);          // his arena
        stage = game.getStage();
        // The boss arena has its own sprite list, so the monster is looked up again after the
        // scene change.
        Monster boss = alone(1, 4);
        stand(360);
        boss.stop();
        boss.setOrder((byte) 0);                                    // the front claw's thrust
        boss.startAttack();
        assertTrue(fightUntilHurt(boss, 20).indexOf(",9,") >= 0);
        int exp = player.getExp();
        // After the killing hit the boss goes through states 16 and 12 to its pool, and her
        // experience is unchanged.
        assertEquals(",16,12,0,", kill(boss));
        assertEquals(exp, player.getExp());
    }

    @Test
    public void trapHurtsOnContactAndTakesNoHits() {
        Monster trap = alone(6, 0);
        stand(432);
        fightUntilHurt(trap, 30);
        // The trap hurts her, yet canAttack refuses it as a target.
        assertFalse(player.canAttack(trap));
    }

    @Test
    public void deadMonsterDropsAnItemThatFallsAndIsPickedUp() throws Exception {
        Monster flyer = alone(1, 0);
        // drop_prob 100 with item 9, so this kill always drops.
        flyer.applyProps(null, drops(100, 9));
        flyer.timer = 10000;
        flyer.placeAt(60 << 10, 60 << 10, (byte) 4);
        stand(100);
        int exp = player.getExp();
        assertEquals(",14,5,12,0,", kill(flyer));                   // launched, falling: vanishes
        assertEquals(exp + 15 + 5, player.getExp());               // exprience {15, 5} at level 1
        stand(flyer.getPosX() >> 10);
        // Up to 30 frames for the dropped item to reach her and be picked up.
        for (int i = 0; i < 30 && player.countItem(9) == 0; i++)
            GameHarness.frames(1);                                  // it falls to her
        assertEquals(1, player.countItem(9));
        assertTrue(floatingText(player).startsWith(Game.getText(199)));
    }

    @Test
    public void dropNotPickedUpVanishesAfterAHundredTicks() {
        Monster flyer = alone(1, 0);
        flyer.applyProps(null, drops(100, 9));
        flyer.timer = 10000;
        flyer.placeAt(60 << 10, 60 << 10, (byte) 4);
        stand(200);
        kill(flyer);
        // 100 frames with her 100 pixels away from the drop, then 30 frames standing where it
        // fell: nothing is picked up.
        GameHarness.frames(100);
        stand(flyer.getPosX() >> 10);
        GameHarness.frames(30);
        assertEquals(0, player.countItem(9));
    }

    @Test
    public void killsGiveExperienceAndLevelTheHeroineUp() throws Exception {
        Monster brawler = alone(1, 1);
        brawler.timer = 10000;
        // Level 1 needs (1 + 49) * (1 + 1) = 100; 90 plus the kill's 20 + 5 gives 115, so she
        // reaches level 2 with 15 left.
        player.setExp(90);
        stand(60);
        brawler.setHealth(1);
        player.performAttack(brawler, null, 0);                     // + 20 + 5
        assertEquals(2, player.getLevel());
        assertEquals(15, player.getExp());
        assertEquals(100 + 2 * 12, player.getMaxHealth());
        assertEquals(player.getMaxHealth(), player.getHealth());
        assertEquals(Game.getText(41), floatingText(player));
    }

    @Test
    public void hotkeysCastTheThreeActiveSkills() {
        Monster dasher = alone(1, 3);
        dasher.timer = 10000;
        dasher.placeAt(680 << 10, 176 << 10, (byte) 4);
        player.setMaxEnergy(1000);
        player.setEnergy(1000);
        stand(620);
        // Skill 0 costs 60 energy at once; the cast overlay (a Unit) is on top until the stage
        // returns.
        GameHarness.press('7');                                     // meteors, behind the cast overlay
        assertTrue(GameHarness.top() instanceof Unit);
        assertEquals(1000 - 60, player.getEnergy());
        assertTrue(GameHarness.framesUntilTop(Stage.class, 20));
        boolean meteor = false;
        for (int i = 0; i < 30; i++) {
            GameHarness.frames(1);
            // Kind 5 layer 0 in play at any of 30 frames counts as a meteor.
            meteor |= active(5, 0) != null;
        }
        assertTrue(meteor);

        dasher.setMaxHealth(5000);
        dasher.setHealth(5000);
        dasher.placeAt(680 << 10, 176 << 10, (byte) 4);             // back in the waves' way
        dasher.stop();
        GameHarness.press('*');                                     // waves both ways
        GameHarness.framesUntilTop(Stage.class, 20);
        GameHarness.frames(4);
        Monster wave = active(5, 2);
        assertNotNull(wave);
        int x = wave.getPosX();
        GameHarness.frames(1);
        // The wave moves exactly 20 pixels in one frame.
        assertEquals(20 << 10, Math.abs(wave.getPosX() - x));
        GameHarness.frames(20);
        assertTrue(dasher.getHealth() < 5000);

        int speed = player.speedX;
        GameHarness.press('9');                                     // the dash
        GameHarness.framesUntilTop(Stage.class, 20);
        GameHarness.frames(2);
        assertEquals(9, player.state);
        assertTrue(player.hidden);
        // The dash raises her horizontal speed by a quarter while she is hidden; 70 frames later
        // both are back.
        assertEquals(speed * 5 / 4, player.speedX);
        GameHarness.frames(70);
        assertFalse(player.hidden);
        assertEquals(speed, player.speedX);
        // 60 for the meteors, 150 for the waves and 100 for the dash.
        assertEquals(1000 - 60 - 150 - 100, player.getEnergy());
    }

    @Test
    public void passiveSkillsRaiseStatsAsTheyAreUpgraded() {
        int hp = player.getMaxHealth(), mp = player.getMaxEnergy(), attack = player.getAttack();
        int points = player.getSkillPoints();
        // Attachments 3 to 5 each cost one skill point and add 10 health, 8 energy and 5 attack;
        // three succeed and the fourth is refused, so she starts with exactly 3 points.
        assertTrue(player.findAttachment(3).tryUpgrade(player));
        assertTrue(player.findAttachment(4).tryUpgrade(player));
        assertTrue(player.findAttachment(5).tryUpgrade(player));
        assertEquals(hp + 10, player.getMaxHealth());
        assertEquals(mp + 8, player.getMaxEnergy());
        assertEquals(attack + 5, player.getAttack());
        assertEquals(points - 3, player.getSkillPoints());
        assertFalse(player.findAttachment(6).tryUpgrade(player));   // no skill points left
    }

    @Test
    public void hitStunsAndKnocksTheHeroineBack() {
        Monster brawler = alone(1, 1);
        brawler.timer = 10000;
        brawler.placeAt(120 << 10, 176 << 10, (byte) 4);
        stand(100);
        brawler.performAttack(player, null, 0);
        // State 10 is the stun; FIRE during it leaves the state unchanged.
        assertEquals(10, player.state);
        GameHarness.press(FIRE);                                    // stunned: no attack
        assertEquals(10, player.state);
        GameHarness.frames(10);
        // Ten frames later she is in state 3, knocked 8 pixels back from 100.
        assertEquals(3, player.state);
        assertEquals(100 - 8, player.getPosX() >> 10);
        brawler.performAttack(player, null, 3);                     // type 3 launches
        assertEquals(14, player.state);
    }

    @Test
    public void guardBlocksFrontHitsOnly() {
        Monster brawler = alone(1, 1);
        brawler.timer = 10000;
        stand(150);
        // DOWN is held through the canvas, not press, so it stays down for the 5 frames she needs
        // to reach guard state 13.
        game.getCanvas().keyPressed(DOWN);
        GameHarness.frames(5);
        assertEquals(13, player.state);
        int hp = player.getHealth();
        brawler.placeAt(170 << 10, 176 << 10, (byte) 4);
        // At 170 the brawler stands on the side she guards, and the hit costs nothing.
        brawler.performAttack(player, null, 0);
        assertEquals(hp, player.getHealth());
        assertEquals(13, player.state);
        brawler.placeAt(130 << 10, 176 << 10, (byte) 8);
        // Called directly with 20 damage from the brawler's new place at 130: exactly 20 comes
        // off.
        player.interact(brawler, 0, 20, 1);                         // from behind: it lands, once
        assertEquals(hp - 20, player.getHealth());
        game.getCanvas().keyReleased(DOWN);
    }

    @Test
    public void deathAfterTheFallTellsTheLevelScriptWhichRevivesTheHeroine() throws Exception {
        Monster brawler = alone(1, 1);
        brawler.timer = 10000;
        brawler.placeAt(720 << 10, 176 << 10, (byte) 4);
        stand(700);
        // A step with key -4 so the view scrolls with her; the scroll check after revival then
        // shows it went back to 0.
        GameHarness.press(-4);                                           // a step: the view follows her there
        player.setHealth(1);
        int potions = player.countItem(3);
        brawler.performAttack(player, null, 0);
        assertEquals(0, player.getHealth());
        assertEquals(14, player.state);
        // The death reaches the level script as event 0; the script's ScrollDialog reaching the
        // top proves the handler ran.
        assertTrue(GameHarness.framesUntilTop(ScrollDialog.class, 100));  // event 0: the script's dialog
        assertEquals(1, player.getHealth());
        assertEquals(96, player.getPosX() >> 10);                       // back at the road's start
        assertEquals(potions + 1, player.countItem(3));                 // with an HP Potion
        assertEquals(0, game.getCanvas().getScrollX());                  // the view went with her
        // FIRE closes the dialog, which Stage.onEvent reports to the script as event 1, and the
        // stage is back on top.
        GameHarness.press(FIRE);
        assertSame(stage, GameHarness.top());
    }

    // --- the rules ---

    @Test
    public void damageIsAttackLessDefenseEachFlooredAtZeroPlusUpToFour() {
        Monster brawler = alone(1, 1);
        brawler.timer = 10000;
        brawler.setMaxHealth(5000);
        // Both chances 0, so no multiplier applies and the loss lies in base to base + 4.
        player.setCritChance((short) 0);
        player.setFatalChance((short) 0);
        int base = player.getAttack() - brawler.getDefense() + player.getMagicAttack() - brawler.getMagicDefense();
        int lost = hit(brawler, 0);
        assertTrue(lost + " from " + base, lost >= base && lost <= base + 4);
        // Defenses of 500 bring both differences to zero, leaving only the random 0 to 4.
        brawler.setDefense((short) 500);
        brawler.setMagicDefense((short) 500);
        lost = hit(brawler, 0);
        assertTrue(lost >= 0 && lost <= 4);
    }

    @Test
    public void critChanceDoublesAndFatalChanceMultipliesByFive() {
        Monster brawler = alone(1, 1);
        brawler.timer = 10000;
        brawler.setMaxHealth(5000);
        int base = player.getAttack() - brawler.getDefense() + player.getMagicAttack() - brawler.getMagicDefense();
        player.setFatalChance((short) 0);
        // A crit chance of 1000 makes every hit in this test a crit, doubling the base.
        player.setCritChance((short) 1000);
        int lost = hit(brawler, 0);
        assertTrue(lost >= 2 * base && lost <= 2 * base + 4);
        // With fatal also at 1000 the hit is five times the base, not ten, so fatal does not stack
        // on crit here.
        player.setFatalChance((short) 1000);
        lost = hit(brawler, 0);
        assertTrue(lost >= 5 * base && lost <= 5 * base + 4);
    }

    /**
     * Refills and stops the monster before each hit, so the returned loss comes from this hit
     * alone.
     */
    private int hit(Monster m, int type) {
        m.setHealth(m.getMaxHealth());
        m.stop();
        player.performAttack(m, null, type);
        return m.getMaxHealth() - m.getHealth();
    }

    @Test
    public void monstersReactByHitTypeWithTheMatchingFlash() {
        Monster brawler = active(1, 1);
        brawler.timer = 10000;
        brawler.setMaxHealth(5000);
        // Expected state, frame and mode for hit types 0 to 6; a frame of -1 is not checked.
        int[] states = { 10, 10, 14, 14, 14, 14, 14 };
        int[] frames = { 4, 5, 6, 6, -1, -1, 6 };
        int[] modes = { 0, 0, 3, 3, 4, 3, 1 };
        for (int type = 0; type <= 6; type++) {
            hit(brawler, type);
            assertEquals("type " + type, states[type], brawler.state);
            assertEquals("type " + type, modes[type], brawler.mode);
            if (frames[type] >= 0)
                assertEquals("type " + type, frames[type], brawler.getFrame());
            Monster flash = active(4, 0);
            // The flash sprite, kind 4 layer 0, shows the frame equal to the hit type; reset
            // returns it for the next type.
            assertEquals(type, flash.getFrame());
            flash.reset();
        }
        // 2 << 16 is group 2, scene 0: level2_0.luac, the boss arena.
        stage = GameHarness.enterScene(2 << 16);
        Monster boss = alone(1, 4);
        boss.timer = 10000;
        int state = boss.state;
        hit(boss, 2);
        assertEquals(state, boss.state);                            // the boss takes hits standing
    }

    @Test
    public void lootRollFollowsDropProbAndNeedsOpenAir() {
        Monster flyer = alone(1, 0);
        flyer.timer = 10000;
        flyer.applyProps(null, drops(0, 9));
        // drop_prob 0: no item reaches her where the flyer vanished.
        vanishAt(flyer, 60, 100);
        stand(60);
        GameHarness.frames(20);
        assertEquals(0, player.countItem(9));
        flyer.applyProps(null, drops(100, 9));
        // y 208 is below the ground line of 176, so even drop_prob 100 yields nothing there.
        vanishAt(flyer, 100, 208);                                  // inside the ground
        stand(100);
        GameHarness.frames(20);
        assertEquals(0, player.countItem(9));
        vanishAt(flyer, 60, 100);
        stand(60);
        GameHarness.frames(20);
        assertEquals(1, player.countItem(9));
    }

    private void vanishAt(Monster m, int x, int y) {
        // setState(12) starts the vanish; the loop waits up to 20 frames for state 0.
        m.state = 3;
        m.placeAt(x << 10, y << 10, (byte) 4);
        m.setState(12);
        for (int i = 0; i < 20 && m.state != 0; i++)
            GameHarness.frames(1);
        assertEquals(0, m.state);
        // State 1 puts the flyer back in play so it can vanish again and active still finds it.
        m.state = 1;
        m.stop();
    }

    @Test
    public void levelNeedsLevelPlus49TimesLevelPlus1Experience() {
        // Levels need (L + 49) * (L + 1): 100 for level 1, 153 for 2, 208 for 3.
        player.setExp(99);
        assertEquals(1, player.getLevel());
        player.setExp(100);
        assertEquals(2, player.getLevel());
        assertEquals(0, player.getExp());
        // 153 + 208 + 5 passes two thresholds in one call, leaving level 4 with 5.
        player.setExp(153 + 208 + 5);                               // levels 2 and 3 at once
        assertEquals(4, player.getLevel());
        assertEquals(5, player.getExp());
        // Negative experience is clamped to 0.
        player.setExp(-5);
        assertEquals(0, player.getExp());
    }

    @Test
    public void skillsAreRefusedWithoutMpDuringCooldownAndInTheAir() throws Exception {
        alone(1, 3).timer = 10000;
        stand(80);
        player.setEnergy(50);                                       // below skill 0's 60
        GameHarness.press('7');
        assertEquals(50, player.getEnergy());
        // Text 188 shows, energy stays at 50 and no cast overlay opens.
        assertEquals(Game.getText(188), floatingText(player));
        assertSame(stage, GameHarness.top());

        player.setMaxEnergy(1000);
        player.setEnergy(1000);
        GameHarness.press('7');
        GameHarness.frames(60);
        // 60 frames after the first cast, inside its 200-tick cooldown: refused with text 189 and
        // no energy spent.
        GameHarness.press('7');                                     // 200 ticks of cooldown
        assertEquals(940, player.getEnergy());
        assertEquals(Game.getText(189), floatingText(player));

        GameHarness.press(-1);                                      // up: a jump
        // Pressed right after the jump, while she is in the air: refused, energy unchanged, no
        // overlay.
        GameHarness.press('*');
        assertEquals(940, player.getEnergy());
        assertSame(stage, GameHarness.top());
    }

    @Test
    public void aHitDuringACastEndsTheSkill() {
        Monster brawler = alone(1, 1);
        brawler.timer = 10000;
        brawler.placeAt(650 << 10, 176 << 10, (byte) 4);
        player.setMaxEnergy(1000);
        player.setEnergy(1000);
        stand(620);
        GameHarness.press('7');
        GameHarness.framesUntilTop(Stage.class, 20);
        GameHarness.frames(2);
        // State 17 is the cast; the hit ends it, so 20 frames later FIRE starts an attack in state
        // 9.
        assertEquals(17, player.state);
        brawler.performAttack(player, null, 0);
        GameHarness.frames(20);
        GameHarness.press(FIRE);
        assertEquals(9, player.state);                              // she can attack again
    }
}
