package jobs;

import static harness.Phone.get;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import harness.Game;
import harness.Phone;
import standin.GameServer;
import standin.World;
import unnamed.BattleScreen;
import unnamed.HealthBarSprite;
import unnamed.InfoScreen;
import unnamed.ItemBrowser;
import unnamed.LookupForm;
import unnamed.MainCanvas;
import unnamed.MapScreen;
import unnamed.MenuCommand;

/**
 * Joining a battle, the tactical battle, its result and replay, through the client
 * as IDR starts it, against the stand-in server: Aldric and his spearmen against two wolves at the
 * pond. Every turn checks the step queue rule: the bars show the server's hit points.
 */
public class BattleJobsTest extends Game {
    /**
     * HERO is compared with HealthBarSprite.typeId; POND is the battle id that the join packet
     * carries and that findBattle looks up.
     */
    private static final int HERO = 1001, POND = 1;

    @Test
    public void joinABattleFromTheGameMenu() throws Exception {
        MapScreen battle = joinFromMenu();
        // The first int of packet 62067 must be the pond's battle id; the wait for it lasts at
        // most 1000 ms.
        assertEquals(POND, intAt(server.awaitReceived(62067, 1000).payload, 0));
        assertEquals("Aldric, two wolves and his spearmen", 4, battle.items.size());
        awaitChoice(battle);
        assertNotNull(sprite(battle, HERO));
    }

    @Test
    public void fightATacticalBattle() throws Exception {
        final MapScreen battle = joinFromMenu();
        // The copy holds the same Fighter objects, so each later assertBarsMatch reads whatever hp
        // they hold at that moment.
        List<World.Fighter> fighters = new ArrayList<World.Fighter>(server.getWorld().findBattle(POND).fighters);
        while (awaitChoice(battle)) {
            assertBarsMatch(battle, fighters);
            // The number of 57974 packets received before acting; the wait at the end of the loop
            // compares against it to see that this turn's move reached the server.
            final int moves = received(57974);
            HealthBarSprite me = sprite(battle, HERO);
            HealthBarSprite foe = null;
            for (Object o : battle.items) {
                HealthBarSprite s = (HealthBarSprite) o;
                // A foe is a finished sprite with maxX above 0 at Chebyshev distance 1, so any of
                // the eight surrounding cells: hero at (3,4) and sprite at (4,5) give max(1,1) =
                // 1. The hero's own sprite is at distance 0, and when several match the last one
                // wins.
                if (s.finished && s.maxX > 0 && Math.max(Math.abs(s.startX - me.startX), Math.abs(s.startY - me.startY)) == 1) {
                    foe = s;
                }
            }
            if (foe == null) {
                // With no foe adjacent, '#' is pressed instead; it must still send a 57974, or the
                // wait below times out.
                phone.press('#');
            } else {
                // Moves the selection from the hero to the foe one press per cell: dx +1 presses
                // RIGHT once, dx -1 presses LEFT once, 0 presses nothing. FIRE then confirms.
                step(foe.startX - me.startX, Phone.RIGHT, Phone.LEFT);
                step(foe.startY - me.startY, Phone.DOWN, Phone.UP);
                phone.press(Phone.FIRE);
            }
            // Without this wait, the next awaitChoice could still see this turn's ready state and
            // act a second time.
            waitUntil(() -> received(57974) > moves, "the move sent");
        }
        // awaitChoice returns false only once a 62071 has been sent, so the result is already
        // there when this line runs.
        String result = zAt(awaitSent(62071, 0).payload, 0);
        assertTrue(result, result.startsWith("Victory"));
        // The queue holds steps still to be shown; the bars match the server only after it drains.
        waitUntil(() -> battle.queue.isEmpty(), "the last steps shown");
        for (World.Fighter f : fighters) {
            // Every fighter on side 1 must have its sprite marked outOfFight once the battle is
            // won.
            if (f.side == 1) {
                assertTrue(f.name + " marked by 57985", sprite(battle, f.id).outOfFight);
            }
        }
        assertBarsMatch(battle, fighters);
    }

    @Test
    public void fleeThenSeeTheResultAndTheReplay() throws Exception {
        MapScreen battle = joinFromMenu();
        List<World.Fighter> fighters = new ArrayList<World.Fighter>(server.getWorld().findBattle(POND).fighters);
        awaitChoice(battle);
        // '0' opens the flee question, a LookupForm with item id 37007, whose text arrives after
        // the form itself.
        phone.press('0');
        final LookupForm flee = (LookupForm) phone.waitFor(LookupForm.class, 5000);
        assertEquals(37007, flee.itemId);
        waitUntil(() -> flee.textRows != null, "the question");
        phone.press('3');
        GameServer.Packet move = server.awaitReceived(57974, 5000);
        // The move's int at offset 8 is 2 when fleeing.
        assertEquals("flee", 2, intAt(move.payload, 8));
        String result = zAt(awaitSent(62071, 0).payload, 0);
        assertTrue(result, result.startsWith("You left"));
        phone.waitFor(MapScreen.class, 5000);
        waitUntil(() -> battle.queue.isEmpty(), "the last steps shown");
        // Once the battle screen is back and idle, '3' opens menu 36978, and '3' again opens the
        // replay.
        phone.press('3');
        assertEquals(36978, phone.waitFor(MenuCommand.class, 5000).itemId);
        phone.press('3');
        final InfoScreen replay = (InfoScreen) phone.waitFor(InfoScreen.class, 10000);
        // The replay request 57971 names the pond first.
        assertEquals(POND, intAt(server.awaitReceived(57971, 1000).payload, 0));
        // Both conditions are needed: the queue can be empty while needRefresh is still set.
        waitUntil(() -> replay.queue.isEmpty() && !replay.needRefresh, "the replay played");
        assertBarsMatch(replay, fighters);
        assertTrue("Aldric left the field", sprite(replay, HERO).outOfFight);
    }

    /** Game menu entry 1, '3' on the first battle offered (the pond), at the fastest replay speed. */
    private MapScreen joinFromMenu() throws Exception {
        enterMap();
        // tickInterval is static, so it applies to every BattleScreen in the run, including the
        // replay.
        BattleScreen.tickInterval = 200;
        gameMenu(1);
        assertEquals(36895, phone.waitFor(ItemBrowser.class, 5000).itemId);
        phone.press('3');
        MapScreen battle = (MapScreen) phone.waitFor(MapScreen.class, 5000);
        // The join counts as complete only once the server has sent 57976.
        awaitSent(57976, 0);
        return battle;
    }

    /**
     * Presses plus |delta| times when delta is positive and minus |delta| times when it is
     * negative; for example, -2 presses LEFT twice.
     */
    private void step(int delta, int plus, int minus) {
        for (int i = 0; i < Math.abs(delta); i++) {
            phone.press(delta > 0 ? plus : minus);
        }
    }

    /** Waits until the battle screen lets the player choose; false when the battle ended instead. */
    private boolean awaitChoice(MapScreen battle) throws Exception {
        // Polls every 20 ms for up to 20 s. The 62071 check comes first, so a finished battle
        // returns false even while the screen still looks ready.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (sent(62071) > 0) {
                return false;
            }
            // Ready means a group is chosen (groupId is not -1), no refresh is pending, an entry
            // has focus and the battle screen is the one active on MainCanvas.
            if ((Integer) get(battle, "groupId") != -1 && !battle.needRefresh && get(battle, "focusedEntry") != null
                    && MainCanvas.instance.getActiveScreen() == battle) {
                return true;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no turn");
    }

    /**
     * Fails on the first fighter that has no sprite, or whose sprite's maxX differs from its hp.
     */
    private static void assertBarsMatch(BattleScreen screen, List<World.Fighter> fighters) {
        for (World.Fighter f : fighters) {
            HealthBarSprite s = sprite(screen, f.id);
            assertNotNull(f.name + " on the field", s);
            assertEquals(f.name + " health", f.hp, s.maxX);
        }
    }

    /**
     * Linear search by typeId, returning null when nothing matches; assertBarsMatch reports that
     * as the fighter missing from the field.
     */
    private static HealthBarSprite sprite(BattleScreen screen, int id) {
        for (Object o : screen.items) {
            if (((HealthBarSprite) o).typeId == id) {
                return (HealthBarSprite) o;
            }
        }
        return null;
    }
}
