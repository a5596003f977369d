package jobs;

import static harness.Phone.get;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import harness.Game;
import harness.Phone;
import standin.GameServer;
import unnamed.CharacterScreen;
import unnamed.DigitDialScreen;
import unnamed.FormDefinition;
import unnamed.GridLayoutScreen;
import unnamed.InventoryPanel;
import unnamed.ItemBrowser;
import unnamed.ItemEditor;
import unnamed.ItemSlotScreen;
import unnamed.LookupForm;
import unnamed.MainCanvas;
import unnamed.MarketPanel;
import unnamed.MenuCommand;
import unnamed.ProfileScreen;
import unnamed.ReadCursor;
import unnamed.ScreenStack;

/**
 * The hero screen ('*' on the map) and the units of game menu entry 3, through the
 * client as IDR starts it, against the stand-in server; then a refused request. Aldric leads 4
 * spearmen (one squad, code 1) and carries 3 bread and an iron sword.
 */
public class HeroJobsTest extends Game {
    /**
     * Codes as they appear in payloads: the squad code sits at offset 0 of unit requests, and
     * goods codes sit at offset 0 or 4.
     */
    private static final int SPEARMEN = 1, BREAD = 1, SWORD = 3;

    @Test
    public void heroSummaryAndQuest() throws Exception {
        final ItemSlotScreen hero = hero();
        // The hero has a single squad, so there is exactly one slot.
        assertEquals("one slot per squad", 1, ((Object[]) get(hero, "slots")).length);
        assertEquals("Aldric, level 3", ((FormDefinition) get(hero, "header")).label);
        // Two steps right reach the quests tab; its two entries load after the tab opens, hence
        // the wait.
        right(2);
        waitUntil(() -> hero.getItemCount() == 2, "two quests");
        phone.press('3');
        MenuCommand quest = (MenuCommand) phone.waitFor(MenuCommand.class, 5000);
        assertEquals(36903, quest.itemId);
        // 62449 carries the chosen quest's number, and the first quest is 1.
        assertEquals("the first quest", 1, intAt(server.awaitReceived(62449, 1000).payload, 0));
        assertTrue(join(quest.textRows).contains("wolves at the pond"));
    }

    @Test
    public void eatOneBreadFromTheBackpack() throws Exception {
        hero();
        // Seven steps right reach the backpack, item id 36942.
        right(7);
        phone.press('3');
        ItemEditor bag = (ItemEditor) phone.waitFor(ItemEditor.class, 5000);
        assertEquals(36942, bag.itemId);
        assertEquals("bread, the sword", 2, bag.items.size());
        // '#' opens a digit dial on the amount; two DOWN presses lower it from the three breads
        // held to 1, and '3' confirms.
        phone.press('#');
        phone.waitFor(DigitDialScreen.class, 5000);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press('3');
        phone.waitFor(ItemEditor.class, 5000);
        // '3' on the bag sends 62513, with the good at offset 0 and the amount at offset 4.
        phone.press('3');
        byte[] use = server.awaitReceived(62513, 5000).payload;
        assertEquals(BREAD, intAt(use, 0));
        assertEquals("one of three", 1, intAt(use, 4));
        // The bag is reloaded in place; the wait ends once it is shown again and not dismissed.
        waitUntil(() -> phone.screen() == bag && !bag.dismissed, "the bag reloaded");
    }

    @Test
    public void equipAndTakeOffTheSword() throws Exception {
        hero();
        phone.press('3');
        final MarketPanel kit = (MarketPanel) phone.waitFor(MarketPanel.class, 5000);
        // The caption counts the bag's places: 4 of 20 before the sword is worn and 3 of 20 after.
        assertEquals("the bag's caption, not the location's", "4/20", get(kit, "title"));
        right(2);
        phone.press('3');
        // 62082 carries the squad at 0, the good at 4 and the slot as a single byte at 8.
        byte[] wear = server.awaitReceived(62082, 5000).payload;
        assertEquals(SPEARMEN, intAt(wear, 0));
        assertEquals(SWORD, intAt(wear, 4));
        assertEquals("the weapon slot", 11, wear[8]);
        // The reloaded bag strip starts at its blank first place: 3 takes off what the slot wears.
        waitUntil(() -> "3/20".equals(get(kit, "title")) && phone.screen() == kit, "the sword worn");
        phone.press('3');
        // The take-off request 62083 names the sword at offset 4.
        assertEquals(SWORD, intAt(server.awaitReceived(62083, 5000).payload, 4));
    }

    @Test
    public void moveTheSquadInTheFormation() throws Exception {
        hero();
        // The formation grid is three tabs right.
        right(3);
        phone.press('3');
        GridLayoutScreen grid = (GridLayoutScreen) phone.waitFor(GridLayoutScreen.class, 5000);
        assertEquals(36904, grid.itemId);
        // Key 38 of the first row holds the squad's column, 0 before the move.
        assertEquals("column", 0, ((FormDefinition) grid.items.elementAt(0)).findByKey(38).code);
        // FIRE, RIGHT, FIRE shift the squad one column right, as the saved column 1 shows; '3'
        // saves.
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.press('3');
        byte[] saved = server.awaitReceived(62113, 5000).payload;
        // The save is exactly three ints: squad, column and row.
        assertEquals(12, saved.length);
        assertEquals(SPEARMEN, intAt(saved, 0));
        assertEquals("column", 1, intAt(saved, 4));
        assertEquals("row", 0, intAt(saved, 8));
        phone.waitFor(ScreenStack.class, 5000);
    }

    @Test
    public void spendAStatPoint() throws Exception {
        hero();
        right(1);
        phone.press('3');
        assertEquals(36901, phone.waitFor(CharacterScreen.class, 5000).itemId);
        // DOWN, RIGHT and FIRE spend one point on the second row; the save then holds 2 free
        // points at 4, attribute 16 as a u16 at 10 and the +1 at 12.
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.press('3');
        byte[] saved = server.awaitReceived(62145, 5000).payload;
        assertEquals(SPEARMEN, intAt(saved, 0));
        assertEquals("free points left", 2, intAt(saved, 4));
        assertEquals("strength", 16, u16At(saved, 10));
        assertEquals("+1", 1, intAt(saved, 12));
        // The test ends only after the server has answered 62145.
        awaitSent(62145, 0);
    }

    @Test
    public void sendASpearmanHome() throws Exception {
        hero();
        // Six steps right reach the squads; '3' asks to send one spearman home, and the next '3'
        // confirms.
        right(6);
        phone.press('3');
        phone.waitFor(InventoryPanel.class, 5000);
        phone.press('3');
        LookupForm ask = (LookupForm) phone.waitFor(LookupForm.class, 5000);
        assertTrue(join(ask.textRows).startsWith("Send one of Spearman x4 home?"));
        phone.press('3');
        assertEquals(SPEARMEN, intAt(server.awaitReceived(62210, 5000).payload, 0));
        phone.waitFor(InventoryPanel.class, 5000);
    }

    @Test
    public void gatherHerbsUntilTheSquadComesBack() throws Exception {
        // Game menu entry 3 opens list 36874; '3' opens the first squad's jobs, and 62161 names
        // that squad.
        enterMap();
        gameMenu(3);
        assertEquals(36874, phone.waitFor(ItemBrowser.class, 5000).itemId);
        phone.press('3');
        ItemEditor jobs = (ItemEditor) phone.waitFor(ItemEditor.class, 5000);
        assertEquals(36907, jobs.itemId);
        assertEquals(SPEARMEN, intAt(server.awaitReceived(62161, 1000).payload, 0));
        phone.press('3');
        phone.waitFor(ProfileScreen.class, 5000);
        // 62165 starts job 1 (a u16 at 4) for the squad. The server then sends 61455 with the
        // squad's code and 62175, after which the client is back at the jobs list.
        byte[] start = server.awaitReceived(62165, 5000).payload;
        assertEquals(SPEARMEN, intAt(start, 0));
        assertEquals("gather herbs", 1, u16At(start, 4));
        assertEquals("a count for the squad", SPEARMEN, intAt(awaitSent(61455, 0).payload, 0));
        awaitSent(62175, 0);
        waitUntil(() -> phone.screen() == jobs, "back at the jobs");
    }

    // ---------------------------------------------------------------- rules

    /** A request refused with a message shows it over the screen and changes nothing. */
    @Test
    public void aRefusedRequestShowsTheMessageAndChangesNothing() throws Exception {
        hero();
        phone.press('3');
        MarketPanel kit = (MarketPanel) phone.waitFor(MarketPanel.class, 5000);
        // A single RIGHT selects the bread instead of the sword, so the request asks to wear
        // bread.
        phone.press(Phone.RIGHT);
        phone.press('3');
        assertEquals("bread into the weapon slot", BREAD, intAt(server.awaitReceived(62082, 5000).payload, 4));
        // The server answers 62082 with a message packet instead of a result.
        assertEquals(GameServer.KIND_MESSAGE, awaitSent(62082, 0).kind);
        phone.waitFor(ScreenStack.class, 5000);
        // The kit stays the active screen under the message; '1' dismisses the message.
        assertEquals(kit, MainCanvas.instance.getActiveScreen());
        phone.press('1');
        settle(kit);
    }

    /** Using the last piece of the last good shortens the bag: the amount is then the good now selected. */
    @Test
    public void usingTheLastPieceSelectsTheGoodBeforeItWithItsAmount() throws Exception {
        // One sword and one bread: using the only bread removes the last good and leaves a bag of
        // one entry.
        aldric.goods.clear();
        aldric.goods.put(SWORD, 1);
        aldric.goods.put(BREAD, 1);
        hero();
        right(7);
        phone.press('3');
        final ItemEditor bag = (ItemEditor) phone.waitFor(ItemEditor.class, 5000);
        settle(bag);
        // RIGHT moves from the sword to the bread, and '3' uses its single piece.
        phone.press(Phone.RIGHT);
        phone.press('3');
        assertEquals(BREAD, intAt(server.awaitReceived(62513, 5000).payload, 0));
        waitUntil(() -> bag.items != null && bag.items.size() == 1 && phone.screen() == bag && !bag.dismissed, "the bag without bread");
        // upperBound's pos is the selected good's amount, here the sword's 1.
        assertEquals("the sword's amount", 1, ((ReadCursor) get(bag, "upperBound")).pos);
    }

    /** Logs in and opens the hero screen with '*' on the map. */
    /** FIRE turns the kit to the next squad; the selection follows, so the first squad's sword is no longer chosen. */
    @Test
    public void theNextSquadsKitDropsTheFormerSelection() throws Exception {
        // Adds a second squad, code 2 with 3 units, so FIRE has another kit to turn to.
        aldric.units.put(2, 3);
        hero();
        phone.press('3');
        final MarketPanel kit = (MarketPanel) phone.waitFor(MarketPanel.class, 5000);
        right(2);
        phone.press('3');
        // After the sword is worn, the title drops from 4/20 to 3/20 and the sword stays selected.
        waitUntil(() -> "3/20".equals(get(kit, "title")) && phone.screen() == kit && get(kit, "selected") != null, "the sword worn");
        phone.press(Phone.FIRE);
        // Element 1 of perItemLists is the second squad's kit; once it has loaded, selected must
        // be null.
        waitUntil(() -> phone.screen() == kit && ((Vector) get(kit, "perItemLists")).elementAt(1) != null, "the archers' kit");
        assertNull(get(kit, "selected"));
    }

    /** A row whose key the hero record lacks is left out, as one whose image has not loaded. */
    @Test
    public void aRowWithoutItsKeyIsLeftOut() throws Exception {
        ItemSlotScreen hero = hero();
        // Row key 99 is not in the hero record, so drawItemRow returns the same 7 it was given and
        // draws nothing.
        assertEquals(7, hero.drawItemRow(null, (Integer) get(hero, "iconInfo"), 99, (FormDefinition) get(hero, "header"), 7, 0));
    }

    private ItemSlotScreen hero() throws Exception {
        enterMap();
        phone.press('*');
        // The 10 s wait covers login and entering the map.
        return (ItemSlotScreen) phone.waitFor(ItemSlotScreen.class, 10000);
    }

    /** The lines of a text screen, joined with spaces. */
    private static String join(Object[] lines) {
        StringBuilder b = new StringBuilder();
        for (Object line : lines) {
            // A space goes only between lines, so one line comes back unchanged and an empty array
            // gives an empty string.
            b.append(b.length() > 0 ? " " : "").append(line);
        }
        return b.toString();
    }
}
