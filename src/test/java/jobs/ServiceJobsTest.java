package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Phone;
import standin.Assets;
import standin.GameServer;
import standin.GameServer.Packet;
import standin.World;
import unnamed.BaseScreen;
import unnamed.ByteDataReader;
import unnamed.ItemBrowser;
import unnamed.ItemScreen;
import unnamed.LoginScreen;
import unnamed.MainCanvas;
import unnamed.MenuCommand;
import unnamed.MenuScreen;
import unnamed.PagedListScreen;
import unnamed.ScreenStack;
import unnamed.ServerConnection;
import unnamed.SettingsScreen;
import unnamed.TileMapScreen;

/**
 * Jobs J31-J36 (SMS payment, server prompts, help pages, settings, keys, cache) through the client
 * as IDR starts it, against the stand-in server; then the record store and key table rules.
 */
public class ServiceJobsTest {
    private GameServer server;
    private Phone phone;

    @Before
    public void startServer() throws Exception {
        GameServer.setQuiet(true);
        server = GameServer.start(GameServer.setupPort());
    }

    @After
    public void stopAll() {
        if (phone != null) {
            phone.close();
        }
        GameServer.stop();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void j31BuyGoldBySms() throws Exception {
        File outbox = File.createTempFile("sms-outbox", ".txt");
        outbox.deleteOnExit();
        System.setProperty("sms.outbox", outbox.getPath());
        enterMap();
        phone.press('9');
        phone.waitFor(PagedListScreen.class, 5000).selectedSub = 8;
        phone.press(Phone.FIRE);
        ItemScreen shop = (ItemScreen) phone.waitFor(ItemScreen.class, 5000);
        assertEquals(37014, shop.itemId);
        phone.press(Phone.RIGHT);
        phone.press('3');
        ItemBrowser sms = (ItemBrowser) phone.waitFor(ItemBrowser.class, 5000);
        assertEquals(36974, sms.itemId);
        // Country, operator, tariff: '3' moves to the next tab and loads it.
        phone.press('3');
        assertEquals("tl", zAt(server.awaitReceived(62584, 5000).payload, 0));
        waitUntil(() -> sms.getItemCount() == 2, "the operators");
        phone.press('3');
        assertNotNull(server.awaitReceived(62585, 5000));
        waitUntil(() -> sms.getItemCount() == 2, "the tariffs");
        phone.press('3');
        assertEquals(36968, waitForId(MenuCommand.class, 36968).itemId);
        phone.press('3');
        phone.waitFor(MenuScreen.class, 5000);
        List<String> sent = Files.readAllLines(outbox.toPath());
        assertEquals("7100\tGOLD 100 1001", sent.get(0));
        assertEquals("tl;blue;7100;GOLD 100 1001", ServerConnection.session.profile);
        assertEquals("nothing is credited", 250, server.getWorld().findCharacter(1001).gold);
    }

    @Test
    public void j32AnswerTheGuardsQuestions() throws Exception {
        World.Character aldric = server.getWorld().findCharacter(1001);
        aldric.x = 20;
        aldric.y = 12;
        enterMap();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        int[] dialogs = {36945, 36944, 37045, 37046, 36990, 36998};
        int[] answers = {62075, 62076, 62436, 62436, 62680, 62722};
        for (int i = 0; i < dialogs.length; i++) {
            waitForId(MenuCommand.class, dialogs[i]);
            server.clearRecords();
            phone.press(i == dialogs.length - 1 ? '1' : '3');
            Packet answer = server.awaitReceived(answers[i], 5000);
            assertNotNull("answer to " + dialogs[i], answer);
            assertEquals(i == dialogs.length - 1 ? 0 : 1, answer.payload[4]);
        }
        ScreenStack notice = (ScreenStack) phone.waitFor(ScreenStack.class, 5000);
        assertEquals("Guard Bertram waves", notice.items3[0]);
        boolean vibrated = false;
        for (Packet p : server.getSent()) {
            vibrated |= p.packetId == 61452 && p.requestId == 0;
        }
        assertTrue("61452 pushed", vibrated);
        waitUntil(() -> ServerConnection.session.chatLines.size() > 0, "the guard's chat line");
        phone.press('1');
        phone.waitFor(TileMapScreen.class, 5000);
    }

    @Test
    public void j33ReadHelpAndInfoPages() throws Exception {
        MenuScreen menu = startAtMenu();
        phone.press('7');
        MenuCommand help = waitForId(MenuCommand.class, 36868);
        assertNotNull("help overlay text", server.awaitReceived(61460, 5000));
        assertEquals(36865, u16At(server.awaitReceived(62341, 5000).payload, 0));
        waitUntil(() -> help.items3 != null, "the help text");
        assertEquals(Assets.contextHelp(36865).substring(0, 10), ((String) help.items3[0]).substring(0, 10));
        int[][] pages = {{2, 36946, 62340}, {3, 36868, 62339}};
        for (int[] page : pages) {
            phone.press('1');
            phone.waitFor(MenuScreen.class, 5000);
            menu.selectedSub = page[0];
            phone.press(Phone.FIRE);
            MenuCommand text = waitForId(MenuCommand.class, page[1]);
            assertNotNull(server.awaitReceived(page[2], 5000));
            waitUntil(() -> text.items3 != null, "page " + page[2]);
        }
    }

    @Test
    public void j34SettingsHoldAfterARestart() throws Exception {
        openSettings();
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.press('3');
        assertEquals("help panels off", 0, server.awaitReceived(62608, 5000).payload[10]);
        phone.waitFor(MenuScreen.class, 10000);
        phone = phone.restart();
        phone.waitFor(MenuScreen.class, 15000);
        assertEquals(0, ServerConnection.session.settings[10]);
        assertNull("no help overlay asked for", server.awaitReceived(61460, 0));
        assertNotNull(server.getSessions().get(0));
    }

    @Test
    public void j35RemapAKey() throws Exception {
        openSettings();
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.screen().selectedSub = 9;
        phone.press(Phone.FIRE);
        waitForId(MenuCommand.class, 37008);
        assertEquals(9, intAt(server.awaitReceived(62752, 5000).payload, 0));
        phone.press('#');
        phone.waitFor(SettingsScreen.class, 5000);
        assertEquals('#', MainCanvas.instance.numericKeyCodes[9]);
        phone = phone.restart();
        phone.waitFor(MenuScreen.class, 15000);
        assertEquals('#', MainCanvas.instance.numericKeyCodes[9]);
        phone.press('#');
        ScreenStack counters = (ScreenStack) phone.waitFor(ScreenStack.class, 5000);
        assertEquals(2, counters.items3.length);
    }

    @Test
    public void j36ClearTheCacheAndSeeTheCounters() throws Exception {
        startAtMenu();
        assertNotNull("the menu text is cached", ServerConnection.session.readRecords((byte) 4, 36865));
        phone.press('0');
        ScreenStack counters = (ScreenStack) phone.waitFor(ScreenStack.class, 5000);
        // Bytes sent and received so far.
        assertTrue(Integer.parseInt((String) counters.items3[0]) <= MainCanvas.instance.scrollPosition);
        assertTrue(Integer.parseInt((String) counters.items3[1]) > 1000);
        assertNull("and gone", ServerConnection.session.readRecords((byte) 4, 36865));
        phone.press('1');
        phone.waitFor(MenuScreen.class, 5000);
    }

    // ---------------------------------------------------------------- rules

    /** Saving the settings twice leaves one type 3 record per index in IDRSP, not two. */
    @Test
    public void savedSettingsOverwriteTheirRecords() throws Exception {
        for (int round = 0; round < 2; round++) {
            if (round == 0) {
                openSettings();
            } else {
                phone.waitFor(MenuScreen.class, 10000).selectedSub = 4;
                phone.press(Phone.FIRE);
                phone.waitFor(SettingsScreen.class, 5000);
            }
            phone.press('3');
        }
        phone.waitFor(MenuScreen.class, 10000);
        RecordStore store = RecordStore.openRecordStore("IDRSP", false);
        int settings = 0;
        for (int id = 1; id <= store.getNumRecords(); id++) {
            byte[] r = store.getRecord(id);
            if (r != null && r.length > 0 && r[0] == 3) {
                settings++;
            }
        }
        assertEquals(ServerConnection.session.settings.length, settings);
    }

    /** The key table: type 9 holds every code as a big-endian int; a record of another size is ignored. */
    @Test
    public void keyTableLoadsOnlyAWholeRecord() throws Exception {
        startAtMenu();
        int[] codes = MainCanvas.instance.numericKeyCodes;
        int[] before = codes.clone();
        byte[] record = new byte[1 + codes.length * 4];
        record[4] = 51;
        ByteDataReader.loadValues(record, 2);
        assertArrayEquals(before, MainCanvas.instance.numericKeyCodes);
        ByteDataReader.loadValues(record, 1);
        assertEquals(51, MainCanvas.instance.numericKeyCodes[0]);
        assertEquals(0, MainCanvas.instance.numericKeyCodes[1]);
        System.arraycopy(before, 0, MainCanvas.instance.numericKeyCodes, 0, before.length);
        // With '3' (51) in two rows the first row wins: '3' acts as the left soft key ('1').
        MainCanvas.instance.numericKeyCodes[0] = 51;
        MainCanvas.instance.numericKeyCodes[8] = 49;
        phone.press('3');
        phone.waitFor(MenuScreen.class, 5000);
        phone.press('1');
        assertEquals(36868, waitForId(MenuCommand.class, 36868).itemId);
    }

    // ---------------------------------------------------------------- helpers

    private MenuScreen startAtMenu() {
        phone = Phone.start();
        return (MenuScreen) phone.waitFor(MenuScreen.class, 15000);
    }

    private void openSettings() {
        startAtMenu().selectedSub = 4;
        phone.press(Phone.FIRE);
        SettingsScreen settings = (SettingsScreen) phone.waitFor(SettingsScreen.class, 5000);
        assertNotNull(settings);
    }

    private void enterMap() throws Exception {
        startAtMenu();
        phone.press(Phone.FIRE);
        phone.waitFor(LoginScreen.class, 5000);
        phone.type("hero");
        phone.type("secret");
        phone.command(Command.OK);
        ItemBrowser list = (ItemBrowser) phone.waitFor(ItemBrowser.class, 10000);
        waitUntil(() -> list.getItemCount() > 0, "the character list");
        phone.press('3');
        phone.waitFor(TileMapScreen.class, 10000);
    }

    private <T extends BaseScreen> T waitForId(Class<T> type, int itemId) throws Exception {
        waitUntil(() -> type.isInstance(phone.screen()) && phone.screen().itemId == itemId, type.getSimpleName() + " "
                + itemId);
        return type.cast(phone.screen());
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitUntil(Condition c, String what) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private static int intAt(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    private static int u16At(byte[] b, int at) {
        return (b[at] & 0xff) << 8 | (b[at + 1] & 0xff);
    }

    private static String zAt(byte[] b, int at) throws Exception {
        int end = at;
        while (b[end] != 0) {
            end++;
        }
        return new String(b, at, end - at, "UTF-8");
    }
}
