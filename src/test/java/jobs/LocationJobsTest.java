package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Phone;
import standin.GameServer;
import standin.World;
import unnamed.BaseScreen;
import unnamed.DigitDialScreen;
import unnamed.FormScreen2;
import unnamed.InventoryPanel;
import unnamed.ItemBrowser;
import unnamed.ItemData;
import unnamed.ItemEditor;
import unnamed.LookupForm;
import unnamed.MainCanvas;
import unnamed.MenuCommand;
import unnamed.MenuScreen;
import unnamed.RemoteListNode;
import unnamed.ScreenStack;
import unnamed.TileMapScreen;

/**
 * Jobs J12-J15 (a location and its goods, creatures and payments) through the client as IDR starts
 * it, against the stand-in server: the hero stands below a building, walks into it and works the
 * location's entries with the phone's keys.
 */
public class LocationJobsTest {
    private static final int HERO = 1001;
    private static final int INN = 5001, MARKET = 5002, BARRACKS = 5003, WELL = 5004;
    private GameServer server;
    private World.Character aldric;
    private Phone phone;

    @Before
    public void startServer() throws Exception {
        GameServer.setQuiet(true);
        server = GameServer.start(GameServer.setupPort());
        aldric = server.getWorld().findCharacter(HERO);
    }

    @After
    public void stopAll() {
        if (phone != null) {
            phone.close();
        }
        GameServer.stop();
    }

    @Test
    public void j12InteractWithALocation() throws Exception {
        FormScreen2 inn = enter(INN, 15, 10);
        byte[] asked = server.awaitReceived(61986, 1000).payload;
        assertEquals(INN, intAt(asked, 0));
        assertEquals("kind = the inn's location", 1, u16At(asked, 4));
        assertEquals(server.getWorld().locations.get(1).actions.size(), inn.items.size());
        right(2);
        assertEquals("Rumours", 12, code(inn, inn.selectedIndex));
        server.awaitReceived(62352, 5000);
        settle(inn);
        phone.press(Phone.DOWN);
        phone.press('3');
        MenuCommand news = (MenuCommand) phone.waitFor(MenuCommand.class, 5000);
        assertEquals(36893, news.itemId);
        assertEquals("the second rumour", 2, intAt(server.awaitReceived(62353, 5000).payload, 0));
        waitUntil(() -> news.items3 != null, "the rumour");
        phone.press('3');
        assertEquals(2, intAt(server.awaitReceived(62354, 5000).payload, 4));
        okMessage(inn);
        assertEquals("a round paid", 248, aldric.gold);
        phone.press('7');
        MenuCommand help = (MenuCommand) phone.waitFor(MenuCommand.class, 5000);
        assertEquals(36868, help.itemId);
        byte[] h = server.awaitReceived(62337, 5000).payload;
        assertEquals(INN, intAt(h, 0));
        assertEquals(1, u16At(h, 4));
        waitUntil(() -> help.items3 != null && help.items3.length > 0, "the help text");
    }

    @Test
    public void j12TravelByCartOpensTheOtherLocation() throws Exception {
        FormScreen2 well = enter(WELL, 17, 17);
        right(2);
        assertEquals("Carts", 8, code(well, well.selectedIndex));
        server.awaitReceived(62272, 5000);
        waitUntil(() -> well.getItemCount() == 3, "three carts");
        settle(well);
        phone.press(Phone.DOWN);
        phone.press('3');
        assertEquals(MARKET, intAt(server.awaitReceived(62273, 5000).payload, 0));
        waitUntil(() -> phone.screen() instanceof FormScreen2 && phone.screen() != well
                && ((Integer) get(phone.screen(), "screenId")).intValue() == MARKET, "the market opened");
        assertEquals("fare 3", 247, aldric.gold);
        assertEquals("at the stall's door", 24, aldric.x);
        assertEquals(10, aldric.y);
        phone.press('1');
        assertEquals("auto-opened: leaving tells the server", MARKET, intAt(server.awaitReceived(61988, 5000).payload, 0));
        phone.waitFor(TileMapScreen.class, 10000);
    }

    @Test
    public void j13BuyGoodsChangesTheMoneyReported() throws Exception {
        enter(MARKET, 23, 10);
        phone.press('3');
        ItemEditor buy = (ItemEditor) phone.waitFor(ItemEditor.class, 5000);
        assertEquals(36876, buy.itemId);
        byte[] list = server.awaitReceived(58080, 1000).payload;
        assertEquals(MARKET, intAt(list, 0));
        assertEquals("food and herbs", 1, u16At(list, 4));
        assertEquals("250", get(buy, "firstLabel"));
        phone.press('#');
        turn((DigitDialScreen) phone.waitFor(DigitDialScreen.class, 5000), 3);
        phone.press('3');
        phone.waitFor(ItemEditor.class, 5000);
        phone.press('3');
        byte[] deal = server.awaitReceived(62177, 5000).payload;
        assertEquals(1, intAt(deal, 4));
        assertEquals("amount", 3, intAt(deal, 8));
        waitUntil(() -> "235".equals(get(buy, "firstLabel")), "the money reported again");
        assertEquals(6, aldric.goods.get(1).intValue());
    }

    @Test
    public void j14HireAtTheBarracks() throws Exception {
        enter(BARRACKS, 26, 18);
        phone.press('3');
        InventoryPanel hire = (InventoryPanel) phone.waitFor(InventoryPanel.class, 5000);
        assertEquals(36881, hire.itemId);
        assertEquals(BARRACKS, intAt(server.awaitReceived(62000, 1000).payload, 0));
        assertEquals("three recruits", 3, hire.items.size());
        phone.press('3');
        byte[] asked = server.awaitReceived(62002, 5000).payload;
        assertEquals(BARRACKS, intAt(asked, 0));
        assertEquals("the spearman", 1, intAt(asked, 4));
        waitUntil(() -> hire.items.size() == 2 && !hire.dismissed, "the recruit gone from the list");
        assertEquals(5, aldric.units.get(1).intValue());
        assertEquals(200, aldric.gold);
    }

    @Test
    public void j14StoreAUnitAndTakeAnotherBack() throws Exception {
        enter(INN, 15, 10);
        right(5);
        phone.press('3');
        ItemBrowser stable = (ItemBrowser) phone.waitFor(ItemBrowser.class, 5000);
        assertEquals(36890, stable.itemId);
        phone.press('3');
        InventoryPanel leave = (InventoryPanel) phone.waitFor(InventoryPanel.class, 5000);
        assertEquals(36932, leave.itemId);
        phone.press('3');
        byte[] left = server.awaitReceived(62217, 5000).payload;
        assertEquals("a spearman", 1, intAt(left, 0));
        assertEquals(INN, intAt(left, 4));
        waitUntil(() -> aldric.units.get(1).intValue() == 3 && leave.items.size() == 1, "the list reloaded");
        phone.press('1');
        phone.waitFor(ItemBrowser.class, 5000);
        phone.press(Phone.RIGHT);
        phone.press('3');
        InventoryPanel back = (InventoryPanel) phone.waitFor(InventoryPanel.class, 5000);
        assertEquals(36931, back.itemId);
        assertEquals(INN, intAt(server.awaitReceived(62209, 1000).payload, 0));
        assertEquals("the archer left before, the spearman now", 2, back.items.size());
        phone.press('3');
        assertEquals(INN, intAt(server.awaitReceived(62218, 5000).payload, 4));
        waitUntil(() -> aldric.units.containsKey(2) && back.items.size() == 1, "the archer back with the hero");
    }

    @Test
    public void j15MoveGoldIntoAndOutOfTheStrongbox() throws Exception {
        FormScreen2 inn = enter(INN, 15, 10);
        right(6);
        phone.press('3');
        waitUntil(() -> phone.screen() instanceof FormScreen2 && phone.screen().parent == inn, "the strongbox");
        FormScreen2 box = (FormScreen2) phone.screen();
        assertEquals("the strongbox kind", 1001, lastKind());
        dial(12);
        phone.press('3');
        assertEquals(12, intAt(server.awaitReceived(62200, 5000).payload, 0));
        waitUntil(() -> ((Integer) get(box, "counter")).intValue() == 12, "12 in the box");
        assertEquals(238, ((Integer) get(box, "selection")).intValue());
        settle(box);
        right(1);
        dial(5);
        phone.press('3');
        assertEquals(5, intAt(server.awaitReceived(62201, 5000).payload, 0));
        waitUntil(() -> ((Integer) get(box, "counter")).intValue() == 7, "7 left in the box");
        assertEquals(243, aldric.gold);
        settle(box);
        right(1);
        dial(20);
        phone.press('3');
        byte[] order = server.awaitReceived(62657, 5000).payload;
        assertEquals(INN, intAt(order, 0));
        assertEquals(20, intAt(order, 4));
        waitUntil(() -> ((Integer) get(box, "savedPosition")).intValue() == 20, "the standing order kept");
    }

    // ---------------------------------------------------------------- rules

    /** An amount refused with a message leaves everything as it was and the location usable. */
    @Test
    public void refusedPaymentLeavesMoneyAndScreen() throws Exception {
        FormScreen2 well = enter(WELL, 17, 17);
        dial(300);
        phone.press('3');
        assertEquals(300, intAt(server.awaitReceived(62225, 5000).payload, 4));
        okMessage(well);
        waitUntil(() -> !well.dismissed && ((Integer) get(well, "selection")).intValue() == 250, "the money asked anew");
        assertEquals(250, aldric.gold);
        dial(10);
        phone.press('3');
        waitUntil(() -> ((Integer) get(well, "selection")).intValue() == 240, "ten coins thrown");
        assertEquals("two energy back", 14, aldric.energy);
    }

    /** The market pays at most its offer; a higher price asked sells nothing. */
    @Test
    public void sellingAboveTheOfferIsRefused() throws Exception {
        enter(MARKET, 23, 10);
        phone.press(Phone.RIGHT);
        phone.press('3');
        ItemEditor sell = (ItemEditor) phone.waitFor(ItemEditor.class, 5000);
        assertEquals(36877, sell.itemId);
        phone.press('#');
        turn((DigitDialScreen) phone.waitFor(DigitDialScreen.class, 5000), 3);
        phone.press('3');
        phone.waitFor(ItemEditor.class, 5000);
        phone.press('3');
        assertEquals("price 3 > offer 2", 3, intAt(server.awaitReceived(62179, 5000).payload, 12));
        okMessage(sell);
        assertFalse("the editor usable again", sell.dismissed);
        assertEquals(3, aldric.goods.get(1).intValue());
        assertEquals(250, aldric.gold);
    }

    /** Healing stops at full health, and the points healed are what is paid. */
    @Test
    public void healingIsCappedAtFullHealth() throws Exception {
        enter(INN, 15, 10);
        phone.press('3');
        InventoryPanel rest = (InventoryPanel) phone.waitFor(InventoryPanel.class, 5000);
        assertEquals(36879, rest.itemId);
        phone.press(Phone.FIRE);
        DigitDialScreen dial = (DigitDialScreen) phone.waitFor(DigitDialScreen.class, 5000);
        assertEquals("to full health", 5, ((int[]) get(dial, "digits"))[0]);
        turn(dial, 30);
        phone.press('3');
        phone.waitFor(InventoryPanel.class, 5000);
        phone.press('3');
        assertEquals("55 now + 30 asked", 85, intAt(server.awaitReceived(62097, 5000).payload, 4));
        waitUntil(() -> aldric.gold == 225 && !rest.dismissed, "25 points paid");
        assertEquals("full health", 80, intAt(awaitSent(62097).payload, 4));
    }

    /** Code 9 drops the entry list, so a room rented in the list shows as a new entry on return. */
    @Test
    public void rentingARoomChangesTheInnsEntries() throws Exception {
        FormScreen2 inn = enter(INN, 15, 10);
        right(1);
        phone.press('3');
        RemoteListNode rooms = (RemoteListNode) phone.waitFor(RemoteListNode.class, 5000);
        assertEquals(36886, rooms.itemId);
        phone.press('3');
        phone.waitFor(LookupForm.class, 5000);
        phone.press('3');
        server.awaitReceived(62993, 5000);
        okMessage(rooms);
        waitUntil(() -> rooms.items != null, "the list again");
        assertEquals(240, aldric.gold);
        phone.press('1');
        waitUntil(() -> MainCanvas.instance.getActiveScreen() == inn && inn.items != null && code(inn, 1) == 14,
                "the inn asked again");
        assertEquals(2, count(61986));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in with the hero standing at (x, y) and walks up into the building. */
    private FormScreen2 enter(int formId, int x, int y) throws Exception {
        aldric.x = x;
        aldric.y = y;
        phone = Phone.start();
        phone.waitFor(MenuScreen.class, 15000);
        phone.press(Phone.FIRE);
        phone.type("hero");
        phone.type("secret");
        phone.command(Command.OK);
        phone.waitFor(ItemBrowser.class, 10000);
        phone.press('3');
        phone.waitFor(TileMapScreen.class, 10000);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        FormScreen2 form = (FormScreen2) phone.waitFor(FormScreen2.class, 10000);
        assertEquals(formId, ((Integer) get(form, "screenId")).intValue());
        settle(form);
        return form;
    }

    /** Waits for the server's message over a screen, closes it and waits for the screen. */
    private void okMessage(BaseScreen back) throws Exception {
        phone.waitFor(ScreenStack.class, 5000);
        assertEquals(back, MainCanvas.instance.getActiveScreen());
        phone.press('1');
        settle(back);
    }

    /**
     * Moves to the n-th next entry. An entry with a side list shows the loading screen until
     * the list comes, and a key pressed meanwhile goes to that screen, so each step waits.
     */
    private void right(int n) throws Exception {
        BaseScreen form = phone.screen();
        for (int i = 0; i < n; i++) {
            phone.press(Phone.RIGHT);
            settle(form);
        }
    }

    /** Waits until the screen is shown and idle for a few frames. */
    private void settle(BaseScreen s) throws Exception {
        for (int quiet = 0; quiet < 4; quiet++) {
            waitUntil(() -> phone.screen() == s && !s.dismissed, "the screen idle");
            Thread.sleep(40);
            if (phone.screen() != s) {
                quiet = -1;
            }
        }
    }

    /** FIRE opens the digit dial over the selected entry; sets the value and confirms. */
    private void dial(int value) throws Exception {
        phone.press(Phone.FIRE);
        turn((DigitDialScreen) phone.waitFor(DigitDialScreen.class, 5000), value);
        phone.press('3');
        settle(phone.waitFor(FormScreen2.class, 5000));
    }

    /** Turns the dial's digits (it starts at the value it was opened with) to the value. */
    private void turn(DigitDialScreen dial, int value) {
        int[] digits = (int[]) get(dial, "digits");
        for (int i = 0; i < digits.length; i++, value /= 10) {
            for (int n = (value % 10 - digits[i] + 10) % 10; n > 0; n--) {
                phone.press(Phone.UP);
            }
            phone.press(Phone.LEFT);
        }
    }

    private int lastKind() {
        GameServer.Packet last = null;
        for (GameServer.Packet p : server.getReceived()) {
            if (p.packetId == 61987) {
                last = p;
            }
        }
        return u16At(last.payload, 4);
    }

    private static int code(BaseScreen s, int index) {
        return ((ItemData) s.items.elementAt(index)).code;
    }

    private int count(int packetId) {
        int n = 0;
        for (GameServer.Packet p : server.getReceived()) {
            n += p.packetId == packetId ? 1 : 0;
        }
        return n;
    }

    private GameServer.Packet awaitSent(int packetId) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            for (GameServer.Packet p : server.getSent()) {
                if (p.packetId == packetId) {
                    return p;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + packetId + " sent");
    }

    private static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitUntil(Condition c, String what) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private static int intAt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    private static int u16At(byte[] b, int at) {
        return ((b[at] & 0xff) << 8) | (b[at + 1] & 0xff);
    }
}
