/*
 * Runs the chat, mail, trade, clan and guild flows of the client against the test server, then
 * checks chat rules in isolation. Each flow test enters the map, presses phone keys and waits for
 * the next screen by class and item id. Packets the client sent are read back through
 * server.awaitReceived or lastSent, and packets the server sent through awaitSent, with their
 * payloads decoded by intAt and zAt. The rule tests either call client parsing methods directly or
 * push packets from the session and inspect ServerConnection.session.chatLines. The helpers write
 * and chat wrap the chat input and the reading of that shared history.
 */
package jobs;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import harness.Game;
import harness.Phone;
import standin.GameServer;
import unnamed.ByteDataReader;
import unnamed.ChatScreen;
import unnamed.InputForm;
import unnamed.ItemBrowser;
import unnamed.ItemEditor;
import unnamed.ItemListScreen;
import unnamed.ItemListScreen2;
import unnamed.ItemScreen;
import unnamed.ListItem;
import unnamed.LookupForm;
import unnamed.MainCanvas;
import unnamed.MenuCommand;
import unnamed.OptionsScreen;
import unnamed.ReadCursor;
import unnamed.RemoteListNode;
import unnamed.ScreenStack;
import unnamed.ServerConnection;
import unnamed.TextFieldForm;
import unnamed.TileMapScreen;

/**
 * Chat, mail, trade, the clan and the guild, through the client as IDR starts it, against the
 * stand-in server; then the rules of the chat: the address prefixes and the history.
 */
public class SocialJobsTest extends Game {
    @Test
    public void chatALineThatComesBackPushed() throws Exception {
        enterMap();
        phone.press('0');
        phone.waitFor(ChatScreen.class, 5000);
        // Opening the chat is expected to send 62372, and going back to the map with '1' to send
        // 62373 (checked at the end).
        assertNotNull(server.awaitReceived(62372, 5000));
        write("Hello Greenvale");
        assertEquals("Hello Greenvale", zAt(server.awaitReceived(62379, 5000).payload, 0));
        GameServer.Packet line = awaitSent(62376, 0);
        // Request id 0 marks the 62376 line as a push from the server rather than a reply to the
        // client's 62379, and its first int is the author's id, 1001.
        assertEquals("pushed", 0, line.requestId);
        assertEquals(1001, intAt(line.payload, 0));
        // The pushed line arrives on another thread, so the test polls the joined chat text
        // instead of reading it once.
        waitUntil(() -> chat().endsWith("Aldric: Hello Greenvale"), "the line in the chat");
        // Waiting until the chat screen is idle again keeps the '1' press from being lost while
        // the screen is still redrawing.
        settle(phone.waitFor(ChatScreen.class, 5000));
        phone.press('1');
        phone.waitFor(TileMapScreen.class, 5000);
        assertNotNull(server.awaitReceived(62373, 5000));
    }

    @Test
    public void readAndAnswerALetter() throws Exception {
        enterMap();
        phone.press('#');
        assertEquals(2, ((ItemListScreen) phone.waitFor(ItemListScreen.class, 5000)).primaryList.size());
        phone.press('3');
        assertEquals(36913, phone.waitFor(MenuCommand.class, 5000).itemId);
        // The first int of 62386 is the id of the opened letter; the answer sent as 62404 must
        // carry that same id.
        int id = intAt(server.awaitReceived(62386, 5000).payload, 0);
        phone.press(Phone.FIRE);
        assertEquals(37006, phone.waitFor(InputForm.class, 5000).itemId);
        phone.type("Thank you");
        phone.command(Command.OK);
        assertEquals(id, intAt(server.awaitReceived(62404, 5000).payload, 0));
        phone.waitFor(MenuCommand.class, 5000);
    }

    @Test
    public void tradeASwordForAHerb() throws Exception {
        enterMap();
        gameMenu(2);
        final ItemBrowser partners = (ItemBrowser) phone.waitFor(ItemBrowser.class, 5000);
        assertEquals(36910, partners.itemId);
        // The partner list fills in after the screen appears, so the test waits for both entries.
        waitUntil(() -> partners.getItemCount() == 2, "Rowan and Brenna");
        phone.press('3');
        // 2001 is Rowan's id, the same id the chat tests push as the author "Rowan".
        assertEquals(2001, intAt(server.awaitReceived(62305, 5000).payload, 0));
        waitForId(ItemBrowser.class, 36933);
        phone.press('3');
        final ItemEditor goods = (ItemEditor) phone.waitFor(ItemEditor.class, 5000);
        assertEquals(36934, goods.itemId);
        phone.press(Phone.RIGHT);
        phone.press('3');
        assertEquals(3, intAt(server.awaitReceived(62311, 5000).payload, 0));
        // After the offer, the goods list is expected to be fetched a second time (two 62314
        // requests), and the very same ItemEditor object must be shown again.
        waitUntil(() -> received(62314) == 2 && phone.screen() == goods, "the goods again");
        phone.press('1');
        phone.waitFor(ItemBrowser.class, 5000);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press('3');
        phone.waitFor(ItemListScreen2.class, 5000);
        // Showing the offers first fetches the selected good's text (62310).
        waitUntil(() -> lastSent(62310) != null && phone.screen() instanceof ItemListScreen2, "the good's text");
        phone.press('3');
        byte[] agreed = server.awaitReceived(62306, 5000).payload;
        // The agreement payload is 11 bytes long, and its first byte, 1, is checked as the agree
        // flag.
        assertEquals(11, agreed.length);
        assertEquals(1, agreed[0]);
        // The server's summary message (62308) confirms the trade by naming the partner and the
        // item given.
        assertTrue(zAt(awaitSent(62308, 0).payload, 0).startsWith("Trade with Rowan done. You gave Iron sword"));
    }

    @Test
    public void acceptAnApplicantIntoTheClan() throws Exception {
        enterMap();
        gameMenu(9);
        assertEquals(36987, phone.waitFor(OptionsScreen.class, 5000).itemId);
        // The first byte of the clan reply the server sent (62672) must be 1.
        assertEquals(1, awaitSent(62672, 0).payload[0]);
        phone.press(Phone.RIGHT);
        phone.press('3');
        assertEquals("Brenna", 2002, intAt(server.awaitReceived(62678, 5000).payload, 0));
        phone.waitFor(OptionsScreen.class, 5000);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press('3');
        phone.waitFor(MenuCommand.class, 5000);
        // The index must be greater than 0, not just non-negative, because "\nBrenna" has to
        // follow earlier text in the clan letter.
        assertTrue(zAt(awaitSent(62687, 0).payload, 0).indexOf("\nBrenna") > 0);
    }

    @Test
    public void joinAGuildWithADeposit() throws Exception {
        enterMap();
        gameMenu(10);
        phone.waitFor(ItemScreen.class, 5000);
        phone.press('3');
        waitForId(ItemScreen.class, 37000);
        phone.press('3');
        assertEquals(37003, phone.waitFor(RemoteListNode.class, 5000).itemId);
        phone.press('3');
        phone.waitFor(TextFieldForm.class, 5000);
        // The guild entry form opens with its Deposit field already filled in with "10", and OK
        // sends it unchanged.
        assertEquals("10", field(phone.form(), "Deposit").getString());
        phone.command(Command.OK);
        assertEquals(1, intAt(server.awaitReceived(62743, 5000).payload, 0));
        phone.waitFor(ItemScreen.class, 5000);
        // Joining is expected to lead to a member card fetch, a 62736 whose first int is 1.
        waitUntil(() -> lastSent(62736) != null && intAt(lastSent(62736).payload, 0) == 1, "the card of a member");
    }

    // ---------------------------------------------------------------- rules

    /** After the clan is handed over, the leader list is refused: the user is back on the clan page, once. */
    @Test
    public void aRefusedListGoesBackWhereItWasOpened() throws Exception {
        enterMap();
        gameMenu(9);
        OptionsScreen clan = (OptionsScreen) phone.waitFor(OptionsScreen.class, 5000);
        settle(clan);
        // Eight presses to the right reach the clan entry whose '3' opens the new-leader list used
        // to hand the clan over.
        right(8);
        phone.press('3');
        settle(phone.waitFor(RemoteListNode.class, 5000));
        phone.press('3');
        final LookupForm ask = (LookupForm) phone.waitFor(LookupForm.class, 5000);
        waitUntil(() -> ask.textRows != null, "the question");
        phone.press('3');
        assertTrue(zAt(awaitSent(62993, 0).payload, 0).endsWith(" now."));
        phone.waitFor(ScreenStack.class, 5000);
        phone.press('1');
        // The second 62992 the server sends is a message rather than a list: once the clan has
        // been handed over, the leader list is refused.
        assertEquals(GameServer.KIND_MESSAGE, awaitSent(62992, 1).kind);
        phone.waitFor(ScreenStack.class, 5000);
        // The refusal returns the user to the same clan screen object that opened the list, not to
        // a new copy of it.
        assertEquals(clan, MainCanvas.instance.getActiveScreen());
        phone.press('1');
        settle(clan);
        // Exactly two 62992 requests mean that settling back on the clan page did not ask for the
        // list a third time.
        assertEquals(2, received(62992));
    }

    /** The address prefix ChatScreen.parseMarker keeps in the input for the next line. */
    @Test
    public void chatKeepsTheAddressPrefixForTheNextLine() {
        // Each pair is an input line and the prefix expected to stay in the input. A name with
        // spaces is written between quotes after the marker, '#' keeps only itself, and a line
        // with no marker keeps "".
        String[][] lines = {{"\"Rowan hi", "\"Rowan "}, {"$Rowan hi there", "$Rowan "},
            {"\"\"Old Tom\" see you", "\"\"Old Tom\" "}, {"#all to the well", "#"}, {"plain words", ""}};
        for (String[] l : lines) {
            // The input line doubles as the assertion message, so a failure names the case that
            // broke.
            assertEquals(l[0], l[1], ChatScreen.parseMarker(l[0]));
        }
    }

    /** The phone-form chat (settings[16]) sends no empty line: OK on the empty input, then on a line. */
    @Test
    public void thePhoneFormChatSendsNoEmptyLine() throws Exception {
        enterMap();
        // The flag is set after entering the map and before '0', so this chat opens as a phone
        // form.
        ServerConnection.session.settings[16] = 1;
        phone.press('0');
        phone.form();
        // OK on the empty input is expected to send nothing, so the first 62379 read below must
        // already carry "Hi all".
        phone.command(Command.OK);
        phone.type("Hi all");
        phone.command(Command.OK);
        assertEquals("Hi all", zAt(server.awaitReceived(62379, 5000).payload, 0));
    }

    /** A folder reply whose last text lacks its terminator ends the list instead of reading it for ever. */
    @Test(timeout = 5000)
    public void aFolderWithoutItsLastTerminatorEnds() {
        // The bytes end without a terminator. The test's 5 second timeout catches an endless read,
        // and a size of 1 shows the unterminated text is still kept as one record.
        assertEquals(1, ByteDataReader.readTrimmedRecords("Rowan: hi".getBytes(), new ReadCursor(0), -1, false, false, false, false).size());
    }

    /** The chat keeps its last 200 lines and wraps long ones, marking how much of a line is the author's. */
    @Test
    public void chatHistoryIsCappedAndWrapped() throws Exception {
        enterMap();
        GameServer.Session s = server.getSessions().get(0);
        for (int i = 0; i < 204; i++) {
            // The payload layout is the author id as a 32-bit int, then the name and the text as
            // terminated strings, which is the same layout the push test reads with intAt(payload,
            // 0).
            s.push(62376, new GameServer.Out().i32(2001).z("Rowan").z("line " + i).toBytes());
        }
        waitUntil(() -> chat().endsWith("Rowan: line 203"), "the last short line");
        assertEquals(200, ServerConnection.session.chatLines.size());
        assertEquals("Rowan: line 4", ((ListItem) ServerConnection.session.chatLines.elementAt(0)).name);
        s.push(62376, new GameServer.Out().i32(2001).z("Rowan").z("word0 word1 word2 word3 word4 word5 word6 word7").toBytes());
        waitUntil(() -> chat().endsWith("word7"), "the long line");
        int n = ServerConnection.session.chatLines.size();
        ListItem last = (ListItem) ServerConnection.session.chatLines.elementAt(n - 1);
        // On the last wrapped part, itemId is its index within the message, so stepping back that
        // many entries reaches the message's first part, whose itemId is 0.
        ListItem first = (ListItem) ServerConnection.session.chatLines.elementAt(n - 1 - last.itemId);
        assertTrue(last.itemId > 0);
        assertEquals(0, first.itemId);
        assertTrue(first.name.startsWith("Rowan: word0"));
        // Count 5 is the length of "Rowan", which is the author's part of the first piece;
        // continuation parts carry -1.
        assertEquals("the author's part", 5, first.count);
        assertEquals(-1, last.count);
        // The history held 200 lines before this push. With k = last.itemId + 1 parts, n = 199 + k
        // means only one old line was dropped for the whole wrapped message; for example, 3 parts
        // give 202 entries.
        assertEquals(199 + last.itemId + 1, n);
        assertTrue("the new-line icon", MainCanvas.instance.showBottom);
    }

    /** On the ChatScreen, once it is idle: '3', the text in the input form, OK. */
    private void write(String text) throws Exception {
        // '3' is pressed only once the chat screen is idle; the text goes straight into the form's
        // field before OK.
        settle(phone.waitFor(ChatScreen.class, 5000));
        phone.press('3');
        phone.waitFor(InputForm.class, 5000);
        field(phone.form(), null).setString(text);
        phone.command(Command.OK);
    }

    /** The chat lines joined, each wrapped part after a space. */
    private static String chat() {
        StringBuilder b = new StringBuilder();
        // The vector's lock is held while iterating, so lines appended or dropped by another
        // thread cannot change the list between size() and elementAt(i).
        synchronized (ServerConnection.session.chatLines) {
            for (int i = 0; i < ServerConnection.session.chatLines.size(); i++) {
                // Parts are joined with single spaces, so endsWith checks also match the tail of a
                // line that was wrapped into several entries.
                b.append(i == 0 ? "" : " ").append(((ListItem) ServerConnection.session.chatLines.elementAt(i)).name);
            }
        }
        return b.toString();
    }
}
