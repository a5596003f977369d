package jobs;

import static org.junit.Assert.*;
import static harness.Phone.get;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import harness.Game;
import harness.Phone;
import standin.GameServer.Packet;
import unnamed.ByteDataReader;
import unnamed.DigitDialScreen;
import unnamed.ItemBrowser;
import unnamed.ItemScreen;
import unnamed.MainCanvas;
import unnamed.MenuCommand;
import unnamed.MenuScreen;
import unnamed.ReadCursor;
import unnamed.ScreenStack;
import unnamed.ServerConnection;
import unnamed.SettingsScreen;
import unnamed.TileMapScreen;

/**
 * SMS payment, server prompts, help pages, settings, keys and the cache, through the client
 * as IDR starts it, against the stand-in server; then the key table and digit dial rules.
 */
public class ServiceJobsTest extends Game {
    @Test
    public void buyGoldBySms() throws Exception {
        File outbox = File.createTempFile("sms-outbox", ".txt");
        outbox.deleteOnExit();
        // The client writes its SMS to the file named by sms.outbox, and the test reads the first
        // line back.
        System.setProperty("sms.outbox", outbox.getPath());
        enterMap();
        gameMenu(8);
        assertEquals(37014, phone.waitFor(ItemScreen.class, 5000).itemId);
        // RIGHT then '3' opens the SMS list 36974.
        phone.press(Phone.RIGHT);
        phone.press('3');
        final ItemBrowser sms = (ItemBrowser) phone.waitFor(ItemBrowser.class, 5000);
        assertEquals(36974, sms.itemId);
        // Country, operator, tariff: '3' moves to the next tab and loads it.
        phone.press('3');
        // 62584 carries the country as a string first.
        assertEquals("tl", zAt(server.awaitReceived(62584, 5000).payload, 0));
        waitUntil(() -> sms.getItemCount() == 2, "the operators");
        phone.press('3');
        assertNotNull(server.awaitReceived(62585, 5000));
        waitUntil(() -> sms.getItemCount() == 2, "the tariffs");
        phone.press('3');
        waitForId(MenuCommand.class, 36968);
        phone.press('3');
        phone.waitFor(MenuScreen.class, 5000);
        // The outbox line is the number, a tab and the text; the profile stores country, operator,
        // number and text joined by ';'.
        assertEquals("7100\tGOLD 100 1001", Files.readAllLines(outbox.toPath()).get(0));
        assertEquals("tl;blue;7100;GOLD 100 1001", ServerConnection.session.profile);
    }

    @Test
    public void answerTheGuardsQuestions() throws Exception {
        // Puts the hero where DOWN then FIRE reach the guard.
        aldric.x = 20;
        aldric.y = 12;
        enterMap();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // dialogs[i] is answered by packet answers[i]; 62436 answers two different dialogs.
        int[] dialogs = {36945, 36944, 37045, 37046, 36990, 36998};
        int[] answers = {62075, 62076, 62436, 62436, 62680, 62722};
        for (int i = 0; i < dialogs.length; i++) {
            waitForId(MenuCommand.class, dialogs[i]);
            // Clearing before each press makes awaitReceived find this answer, not an earlier
            // packet with the same id, such as the repeated 62436.
            server.clearRecords();
            boolean last = i == dialogs.length - 1;
            // '3' sends 1 at byte 4; '1', on the last dialog only, sends 0.
            phone.press(last ? '1' : '3');
            Packet answer = server.awaitReceived(answers[i], 5000);
            assertNotNull("answer to " + dialogs[i], answer);
            assertEquals(last ? 0 : 1, answer.payload[4]);
        }
        ScreenStack notice = (ScreenStack) phone.waitFor(ScreenStack.class, 5000);
        assertEquals("Guard Bertram waves", notice.textRows[0]);
        boolean vibrated = false;
        for (Packet p : server.getSent()) {
            // The push must be a 61452 with requestId 0 among everything sent.
            vibrated |= p.packetId == 61452 && p.requestId == 0;
        }
        assertTrue("61452 pushed", vibrated);
        waitUntil(() -> ServerConnection.session.chatLines.size() > 0, "the guard's chat line");
        phone.press('1');
        phone.waitFor(TileMapScreen.class, 5000);
    }

    @Test
    public void readTheHelpPage() throws Exception {
        startAtMenu();
        phone.press('7');
        final MenuCommand help = waitForId(MenuCommand.class, 36868);
        assertNotNull("help overlay text", server.awaitReceived(61460, 5000));
        assertEquals(36865, u16At(server.awaitReceived(62341, 5000).payload, 0));
        waitUntil(() -> help.textRows != null, "the help text");
        assertTrue(zAt(lastSent(62341).payload, 0).startsWith((String) help.textRows[0]));
        // A tap in the upper half of the text area pages up (key 4), one in the lower half down (5).
        int top = MainCanvas.instance.listY, bottom = MainCanvas.instance.hintY;
        phone.tap(10, top + (bottom - top) * 2 / 5);
        assertEquals(4, get(MainCanvas.instance, "keyAction"));
        phone.tap(10, top + (bottom - top) * 3 / 5);
        assertEquals(5, get(MainCanvas.instance, "keyAction"));
    }

    /** And saving again overwrites the type 3 records of IDRSP (one per index), adding none. */
    @Test
    public void settingsHoldAfterARestart() throws Exception {
        settings(startAtMenu());
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.press('3');
        // Three RIGHT steps and FIRE toggle the setting at index 10, which the save 62608 carries
        // at byte 10.
        assertEquals("help panels off", 0, server.awaitReceived(62608, 5000).payload[10]);
        phone.waitFor(MenuScreen.class, 10000);
        // restart returns a new phone, and the old reference is not used after this.
        phone = phone.restart();
        MenuScreen menu = (MenuScreen) phone.waitFor(MenuScreen.class, 15000);
        assertEquals(0, ServerConnection.session.settings[10]);
        // With the help panels off, no 61460 arrives after the restart.
        assertNull("no help overlay asked for", server.awaitReceived(61460, 0));
        settings(menu);
        phone.press('3');
        phone.waitFor(MenuScreen.class, 10000);
        RecordStore store = RecordStore.openRecordStore("IDRSP", false);
        int records = 0;
        // Counts the records whose first byte is type 3; saving twice must still leave exactly one
        // per settings index.
        for (int id = 1; id <= store.getNumRecords(); id++) {
            byte[] r = store.getRecord(id);
            records += r != null && r.length > 0 && r[0] == 3 ? 1 : 0;
        }
        assertEquals(ServerConnection.session.settings.length, records);
    }

    @Test
    public void remapAKey() throws Exception {
        settings(startAtMenu());
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.RIGHT);
        }
        // selectedSub is set directly to pick key row 9.
        phone.screen().selectedSub = 9;
        phone.press(Phone.FIRE);
        waitForId(MenuCommand.class, 37008);
        assertEquals(9, intAt(server.awaitReceived(62752, 5000).payload, 0));
        // '#' pressed on the dialog becomes row 9's code, and it must outlast the restart.
        phone.press('#');
        phone.waitFor(SettingsScreen.class, 5000);
        assertEquals('#', MainCanvas.instance.numericKeyCodes[9]);
        phone = phone.restart();
        phone.waitFor(MenuScreen.class, 15000);
        assertEquals('#', MainCanvas.instance.numericKeyCodes[9]);
        phone.press('#');
        // Row 9 is '0''s action, so '#' now opens the two-row counters screen.
        assertEquals("'#' now acts as '0': the counters", 2, ((ScreenStack) phone.waitFor(ScreenStack.class, 5000)).textRows.length);
    }

    @Test
    public void clearTheCacheAndSeeTheCounters() throws Exception {
        startAtMenu();
        // The type 4 record under 36865 must exist before '0' clears it.
        assertNotNull("the menu text is cached", ServerConnection.session.readRecords((byte) 4, 36865));
        phone.press('0');
        ScreenStack counters = (ScreenStack) phone.waitFor(ScreenStack.class, 5000);
        // Bytes sent and received so far.
        assertTrue(Integer.parseInt((String) counters.textRows[0]) <= MainCanvas.instance.bytesSent);
        assertTrue(Integer.parseInt((String) counters.textRows[1]) > 1000);
        assertNull("and gone", ServerConnection.session.readRecords((byte) 4, 36865));
    }

    // ---------------------------------------------------------------- rules

    /** The key table: type 9 holds every code as a big-endian int; a record of another size is ignored. */
    @Test
    public void keyTableLoadsOnlyAWholeRecord() throws Exception {
        startAtMenu();
        int[] codes = MainCanvas.instance.numericKeyCodes;
        int[] before = codes.clone();
        // One type byte, then a big-endian int per code; byte 4 is the low byte of the first code,
        // making it 51, '3'.
        byte[] record = new byte[1 + codes.length * 4];
        record[4] = 51;
        // Loading with 2 leaves the table unchanged; loading with 1 sets code 0 to 51 and code 1,
        // all zero bytes, to 0.
        ByteDataReader.loadKeyCodes(record, 2);
        assertArrayEquals(before, MainCanvas.instance.numericKeyCodes);
        ByteDataReader.loadKeyCodes(record, 1);
        assertEquals(51, MainCanvas.instance.numericKeyCodes[0]);
        assertEquals(0, MainCanvas.instance.numericKeyCodes[1]);
        // Restores the table before the key press test.
        System.arraycopy(before, 0, MainCanvas.instance.numericKeyCodes, 0, before.length);
        // With '3' (51) in two rows the first row wins: '3' acts as the left soft key ('1').
        MainCanvas.instance.numericKeyCodes[0] = 51;
        MainCanvas.instance.numericKeyCodes[8] = 49;
        phone.press('3');
        phone.waitFor(MenuScreen.class, 5000);
        phone.press('1');
        waitForId(MenuCommand.class, 36868);
    }

    /** The dial keeps eight digits (higher ones are lost), wraps digits and selection, and writes back on '3'. */
    @Test
    public void digitDialWrapsAndWritesTheValueBack() throws Exception {
        MenuScreen menu = startAtMenu();
        // A nine-digit value: the dial keeps the lowest eight, lowest first.
        ReadCursor value = new ReadCursor(123456789);
        DigitDialScreen dial = new DigitDialScreen(menu, value);
        assertArrayEquals(new int[] {9, 8, 7, 6, 5, 4, 3, 2}, (int[]) get(dial, "digits"));
        MainCanvas.instance.setScreen(dial);
        phone.waitFor(DigitDialScreen.class, 5000);
        // UP turns the lowest digit 9 to 0, RIGHT wraps the selection to the highest digit 2, and
        // DOWN turns it to 1.
        phone.press(Phone.UP);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        // A tap on the arrow drawn above the selected digit, left of its right edge.
        int cell = MainCanvas.instance.cellSize + 2;
        // x is centerX less three cells and half a cell; y is 1.5 row spacings above centerY.
        phone.tap(MainCanvas.instance.centerX + 4 * cell - 7 * cell - MainCanvas.instance.cellSize / 2,
                MainCanvas.instance.centerY - MainCanvas.instance.rowSpacing * 3 / 2);
        assertEquals("not yet", 123456789, value.pos);
        phone.press('3');
        phone.waitFor(MenuScreen.class, 5000);
        // Digits 0,8,7,6,5,4,3,2, with the top turned 2 to 1 and back to 2, read 23456780; the
        // ninth digit's 1 is gone.
        assertEquals("9 up to 0, then the highest digit 2 down to 1 and tapped up to 2", 23456780, value.pos);
    }

    /** The SMS profile's four ';' fields: missing ones stay null, an empty first one stays empty. */
    @Test
    public void theStoredProfileSplitsIntoItsOwnFields() throws Exception {
        startAtMenu();
        ServerConnection.session.profile = "Greenvale;Post";
        assertArrayEquals(new String[] {"Greenvale", "Post", null, null}, ServerConnection.session.splitProfile());
        ServerConnection.session.profile = ";Post;7100;GOLD";
        assertArrayEquals(new String[] {"", "Post", "7100", "GOLD"}, ServerConnection.session.splitProfile());
    }

    /** MAINMENU entry 4. */
    private void settings(MenuScreen menu) {
        // Picks entry index 4 directly; FIRE opens it.
        menu.selectedSub = 4;
        phone.press(Phone.FIRE);
        phone.waitFor(SettingsScreen.class, 5000);
    }
}
