package jobs;

import static harness.Phone.get;
import static org.junit.Assert.*;

import org.junit.Test;

import harness.Game;
import harness.Phone;
import unnamed.DigitDialScreen;
import unnamed.FormScreen2;
import unnamed.InventoryPanel;
import unnamed.ItemData;
import unnamed.ItemEditor;
import unnamed.MenuCommand;
import unnamed.RemoteListNode;
import unnamed.ScreenStack;

/**
 * The location jobs through the client as IDR starts it, against the stand-in server: Aldric stands
 * below a building, walks into it and works the location's entries with the phone's keys.
 */
public class LocationJobsTest extends Game {
    /**
     * Building ids; each location request's first int must match one of them.
     */
    private static final int INN = 5001, MARKET = 5002, BARRACKS = 5003;

    @Test
    public void hearARumourAtTheInn() throws Exception {
        final FormScreen2 inn = enter(15, 10);
        // 61986 asks for the inn's entries, with the building id at 0 and kind 1 as a u16 at 4.
        byte[] asked = server.awaitReceived(61986, 1000).payload;
        assertEquals(INN, intAt(asked, 0));
        assertEquals("kind", 1, u16At(asked, 4));
        right(2);
        // After two steps right, the selected entry has code 12.
        assertEquals("Rumours", 12, ((ItemData) inn.items.elementAt(inn.selectedIndex)).code);
        server.awaitReceived(62352, 5000);
        settle(inn);
        // DOWN selects the second rumour, as 62353 then shows.
        phone.press(Phone.DOWN);
        phone.press('3');
        final MenuCommand news = (MenuCommand) phone.waitFor(MenuCommand.class, 5000);
        assertEquals(36893, news.itemId);
        assertEquals("the second rumour", 2, intAt(server.awaitReceived(62353, 5000).payload, 0));
        waitUntil(() -> news.textRows != null, "the rumour");
        phone.press('3');
        // '3' on the rumour sends 62354, whose int at 4 names rumour 2 again.
        assertEquals(2, intAt(server.awaitReceived(62354, 5000).payload, 4));
        phone.waitFor(ScreenStack.class, 5000);
    }

    @Test
    public void buyFoodAtTheMarket() throws Exception {
        enter(23, 10);
        phone.press('3');
        final ItemEditor buy = (ItemEditor) phone.waitFor(ItemEditor.class, 5000);
        assertEquals(36876, buy.itemId);
        assertEquals(MARKET, intAt(server.awaitReceived(58080, 1000).payload, 0));
        // firstLabel shows the gold: 250 before buying and 235 after, so three items cost 15.
        assertEquals("250", get(buy, "firstLabel"));
        phone.press('#');
        dial(3);
        phone.waitFor(ItemEditor.class, 5000);
        phone.press('3');
        assertEquals("amount", 3, intAt(server.awaitReceived(62177, 5000).payload, 8));
        waitUntil(() -> "235".equals(get(buy, "firstLabel")), "the money reported again");
    }

    @Test
    public void hireASpearmanAtTheBarracks() throws Exception {
        enter(26, 18);
        phone.press('3');
        final InventoryPanel hire = (InventoryPanel) phone.waitFor(InventoryPanel.class, 5000);
        assertEquals(36881, hire.itemId);
        assertEquals(BARRACKS, intAt(server.awaitReceived(62000, 1000).payload, 0));
        // Three recruits are listed, and hiring one must leave two.
        assertEquals("three recruits", 3, hire.items.size());
        phone.press('3');
        byte[] asked = server.awaitReceived(62002, 5000).payload;
        assertEquals(BARRACKS, intAt(asked, 0));
        assertEquals("the spearman", 1, intAt(asked, 4));
        waitUntil(() -> hire.items.size() == 2 && !hire.dismissed, "the recruit gone from the list");
    }

    @Test
    public void putGoldInTheStrongbox() throws Exception {
        final FormScreen2 inn = enter(15, 10);
        // Six steps right reach the strongbox, a FormScreen2 whose parent is the inn.
        right(6);
        phone.press('3');
        waitUntil(() -> phone.screen() instanceof FormScreen2 && phone.screen().parent == inn, "the strongbox");
        final FormScreen2 box = (FormScreen2) phone.screen();
        // FIRE opens the dial; 12 goes into the box and 250 - 12 = 238 gold stays.
        phone.press(Phone.FIRE);
        dial(12);
        settle(box);
        phone.press('3');
        assertEquals(12, intAt(server.awaitReceived(62200, 5000).payload, 0));
        waitUntil(() -> ((Integer) get(box, "counter")).intValue() == 12, "12 in the box");
        assertEquals("gold left", 238, ((Integer) get(box, "selection")).intValue());
    }

    @Test
    public void wagerFromTheGuildArena() throws Exception {
        final FormScreen2 hall = enter(9, 18);
        right(2);
        phone.press('3');
        waitUntil(() -> phone.screen() instanceof FormScreen2 && phone.screen().parent == hall, "the arena");
        // Each settle waits for the screen before the next key is pressed.
        settle(phone.screen());
        phone.press('3');
        settle(waitForId(ItemEditor.class, 37023));
        phone.press('3');
        assertEquals("the battle", 1, intAt(server.awaitReceived(62882, 5000).payload, 0));
        final RemoteListNode cards = waitForId(RemoteListNode.class, 37024);
        waitUntil(() -> cards.getItemCount() == 2, "the card and the wager");
        phone.press(Phone.DOWN);
        phone.press('3');
        settle(waitForId(ItemEditor.class, 37026));
        phone.press('3');
        // The wager is a tenth of 250 gold, 25, which leaves 225.
        assertEquals("a tenth of the gold", 25, intAt(server.awaitReceived(62889, 5000).payload, 4));
        waitForId(RemoteListNode.class, 37024);
        assertEquals(225, aldric.gold);
    }

    /** On the digit dial just opened: turns each digit (UP, then LEFT to the next) to the value, and '3'. */
    private void dial(int value) throws Exception {
        // digits[0] is the lowest digit, so value % 10 is matched first and value /= 10 moves on
        // to the next digit.
        int[] digits = (int[]) get(phone.waitFor(DigitDialScreen.class, 5000), "digits");
        for (int i = 0; i < digits.length; i++, value /= 10) {
            // UP presses needed, wrapping modulo 10: dialing 3 over a 7 takes (3 - 7 + 10) % 10 =
            // 6 presses.
            for (int n = (value % 10 - digits[i] + 10) % 10; n > 0; n--) {
                phone.press(Phone.UP);
            }
            // LEFT moves to the next higher digit, once per digit including the last.
            phone.press(Phone.LEFT);
        }
        phone.press('3');
    }
}
