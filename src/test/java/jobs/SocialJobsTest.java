package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Phone;
import standin.GameServer;
import standin.GameServer.Packet;
import standin.SocialRequests;
import standin.World;
import unnamed.BaseScreen;
import unnamed.ChatForm;
import unnamed.ChatScreen;
import unnamed.InputForm;
import unnamed.ItemBrowser;
import unnamed.ItemEditor;
import unnamed.ItemListScreen;
import unnamed.ItemListScreen2;
import unnamed.ItemScreen;
import unnamed.ListItem;
import unnamed.LoginScreen;
import unnamed.LookupForm;
import unnamed.MainCanvas;
import unnamed.MenuCommand;
import unnamed.MenuScreen;
import unnamed.MessageScreen2;
import unnamed.OptionsScreen;
import unnamed.PagedListScreen;
import unnamed.RemoteListNode;
import unnamed.ScreenStack;
import unnamed.ServerConnection;
import unnamed.TextFieldForm;
import unnamed.TileMapScreen;

/**
 * Jobs J26-J30 (chat, mail, trade, clan, guild and events) through the client as IDR starts it,
 * against the stand-in server; then the rules they rest on: the chat address prefixes and the
 * chat history.
 */
public class SocialJobsTest {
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
    public void j26ChatScreenSendsALineThatComesBackPushed() throws Exception {
        enterMap();
        phone.press('0');
        ChatScreen chat = (ChatScreen) phone.waitFor(ChatScreen.class, 5000);
        assertNotNull(server.awaitReceived(62372, 5000));
        write("Hello Greenvale");
        assertEquals("Hello Greenvale", zAt(server.awaitReceived(62379, 5000).payload, 0));
        Packet line = awaitSent(62376, 0);
        assertEquals(0, line.requestId);
        assertEquals(1001, intAt(line.payload, 0));
        waitUntil(() -> chat().endsWith("Aldric: Hello Greenvale"), "the line in the chat");
        phone.waitFor(ChatScreen.class, 5000);
        // SCROLLOFF and SCROLLON stay in the client; a private address is kept for the next line.
        write("scrolloff");
        phone.waitFor(ChatScreen.class, 5000);
        assertTrue(bool(chat, "scrollLocked"));
        write("SCROLLON");
        phone.waitFor(ChatScreen.class, 5000);
        assertFalse(bool(chat, "scrollLocked"));
        assertEquals(1, count(62379));
        write("\"Rowan are you there");
        assertEquals(0, awaitSent(62378, 0).requestId);
        waitUntil(() -> chat().indexOf("Rowan is not online") >= 0, "the system line");
        assertEquals(2, count(62379));
        phone.waitFor(ChatScreen.class, 5000);
        phone.press('3');
        assertEquals("\"Rowan ", field(phone.form()).getString());
        phone.command(Command.BACK);
        phone.waitFor(ChatScreen.class, 5000);
        phone.press('1');
        phone.waitFor(TileMapScreen.class, 5000);
        assertNotNull(server.awaitReceived(62373, 5000));
    }

    @Test
    public void j26ChatFormSendsToTheClan() throws Exception {
        enterMap();
        ServerConnection.session.settings[16] = 1;
        phone.press('0');
        phone.waitFor(ChatForm.class, 5000);
        field(phone.form()).setString("#Guard, to the well");
        phone.command(Command.OK);
        Packet line = awaitSent(SocialRequests.CHAT_CLAN, 0);
        assertEquals(0, line.requestId);
        waitUntil(() -> chat().endsWith("Aldric: Guard, to the well"), "the clan line");
        // The line is shown with the clan prefix of the screen text (line 6).
        waitUntil(() -> ((StringItem) phone.form().get(0)).getText().indexOf("# Aldric: Guard") >= 0, "the log");
    }

    @Test
    public void j26MessageScreen2SendsPrivately() throws Exception {
        enterMap();
        ServerConnection.session.settings[29] = 1;
        phone.press('0');
        phone.waitFor(MessageScreen2.class, 5000);
        // The Form is kept: redrawing the history for the pushed line fails on MicroEmulator, whose
        // ImageItem.getImage returns an immutable copy, and the client then shows its error.
        Form form = phone.form();
        field(form).setString("\"Aldric note to self");
        phone.command(Command.OK);
        Packet line = awaitSent(SocialRequests.CHAT_PRIVATE, 0);
        assertEquals(0, line.requestId);
        waitUntil(() -> chat().endsWith("Aldric > Aldric: note to self"), "the private line");
        assertEquals("\"Aldric ", field(form).getString());
    }

    @Test
    public void j27MailReadAnswerDeleteAndContacts() throws Exception {
        enterMap();
        phone.press('#');
        ItemListScreen mail = (ItemListScreen) phone.waitFor(ItemListScreen.class, 5000);
        assertEquals(2, mail.primaryList.size());
        phone.press('3');
        MenuCommand letter = (MenuCommand) phone.waitFor(MenuCommand.class, 5000);
        assertEquals(36913, letter.itemId);
        int id = intAt(server.awaitReceived(62386, 5000).payload, 0);
        assertTrue(world().findAccount("hero").mail.get(1).read);
        phone.press(Phone.FIRE);
        InputForm answer = (InputForm) phone.waitFor(InputForm.class, 5000);
        assertEquals(37006, answer.itemId);
        phone.type("Thank you");
        phone.command(Command.OK);
        assertEquals(id, intAt(server.awaitReceived(62404, 5000).payload, 0));
        phone.waitFor(MenuCommand.class, 5000);
        phone.press('3');
        assertEquals(id, intAt(server.awaitReceived(62387, 5000).payload, 0));
        phone.waitFor(ItemListScreen.class, 5000);
        waitUntil(() -> mail.primaryList != null && mail.primaryList.size() == 2, "the inbox again");
        // Tab 3 adds a contact, tab 5 writes to one, tab 4 removes one.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press('3');
        phone.waitFor(InputForm.class, 5000);
        phone.type("brenna");
        phone.command(Command.OK);
        assertNotNull(server.awaitReceived(62401, 5000));
        phone.waitFor(ItemListScreen.class, 5000);
        waitUntil(() -> mail.isComplete() && mail.getItemCount() == 2, "two contacts");
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press('3');
        phone.waitFor(InputForm.class, 5000);
        phone.type("Hunt at dawn?");
        phone.command(Command.OK);
        assertEquals("Rowan", zAt(server.awaitReceived(62403, 5000).payload, 0));
        // Rowan has no client: the stand-in answers, and the new letter lights the mail icon.
        assertEquals(0, awaitSent(62399, 1).requestId);
        assertEquals("Aldric", world().findAccount("rowan").mail.get(0).from);
        World.Account hero = world().findAccount("hero");
        assertEquals("Rowan", hero.mail.get(hero.mail.size() - 1).from);
        waitUntil(() -> MainCanvas.instance.showTop, "the mail icon");
        phone.waitFor(ItemListScreen.class, 5000);
        phone.press(Phone.LEFT);
        phone.press('3');
        assertEquals(2001, intAt(server.awaitReceived(62402, 5000).payload, 0));
        waitUntil(() -> mail.isComplete() && mail.getItemCount() == 1, "one contact left");
    }

    @Test
    public void j28TradeASwordForAHerb() throws Exception {
        enterMap();
        gameMenu(2);
        ItemBrowser partners = (ItemBrowser) phone.waitFor(ItemBrowser.class, 5000);
        assertEquals(36910, partners.itemId);
        waitUntil(() -> partners.getItemCount() == 2, "Rowan and Brenna");
        phone.press('3');
        assertEquals(2001, intAt(server.awaitReceived(62305, 5000).payload, 0));
        waitUntil(() -> phone.screen() instanceof ItemBrowser && phone.screen().itemId == 36933, "the trade tabs");
        phone.press('3');
        ItemEditor goods = (ItemEditor) phone.waitFor(ItemEditor.class, 5000);
        assertEquals(36934, goods.itemId);
        phone.press(Phone.RIGHT);
        phone.press('3');
        assertEquals(3, intAt(server.awaitReceived(62311, 5000).payload, 0));
        waitUntil(() -> count(62314) == 2 && phone.screen() == goods, "the goods again");
        phone.press('1');
        phone.waitFor(ItemBrowser.class, 5000);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press('3');
        phone.waitFor(ItemListScreen2.class, 5000);
        assertEquals("Rowan", zAt(lastSent(62189).payload, 0));
        // Showing the offers first fetches the selected good's text (62310).
        waitUntil(() -> lastSent(62310) != null && phone.screen() instanceof ItemListScreen2, "the good's text");
        phone.press('3');
        byte[] agreed = server.awaitReceived(62306, 5000).payload;
        assertEquals(11, agreed.length);
        assertEquals(1, agreed[0]);
        assertTrue(zAt(awaitSent(62308, 0).payload, 0).startsWith("Trade with Rowan done. You gave Iron sword"));
        World.Character aldric = world().findCharacter(1001);
        World.Character rowan = world().findCharacter(2001);
        assertNull(aldric.goods.get(3));
        assertEquals(1, aldric.goods.get(2).intValue());
        assertEquals(1, rowan.goods.get(3).intValue());
        phone.waitFor(ScreenStack.class, 5000);
        phone.press('1');
        phone.waitFor(PagedListScreen.class, 5000);
    }

    @Test
    public void j29ClanAcceptInviteAndRead() throws Exception {
        enterMap();
        gameMenu(9);
        OptionsScreen clan = (OptionsScreen) phone.waitFor(OptionsScreen.class, 5000);
        assertEquals(36987, clan.itemId);
        assertEquals(1, awaitSent(62672, 0).payload[0]);
        phone.press(Phone.RIGHT);
        phone.press('3');
        assertEquals(2002, intAt(server.awaitReceived(62678, 5000).payload, 0));
        phone.waitFor(OptionsScreen.class, 5000);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press('3');
        RemoteListNode invite = (RemoteListNode) phone.waitFor(RemoteListNode.class, 5000);
        assertEquals(36991, invite.itemId);
        waitUntil(() -> invite.getItemCount() > 0, "the players in no clan");
        assertEquals("Mira", invite.getItem(0).name);
        phone.press('3');
        phone.waitFor(LookupForm.class, 5000);
        assertEquals("Invite Mira into the clan?", zAt(awaitSent(62342, 0).payload, 0));
        phone.press('3');
        byte[] choice = server.awaitReceived(62993, 5000).payload;
        assertEquals("Greenvale Guard", zAt(choice, 0));
        assertEquals(36991, intAt(choice, 16));
        assertEquals(1002, intAt(choice, 24));
        assertEquals("Mira accepted and joined Greenvale Guard.", zAt(awaitSent(62993, 0).payload, 0));
        phone.waitFor(ScreenStack.class, 5000);
        phone.press('1');
        phone.waitFor(RemoteListNode.class, 5000);
        phone.press('1');
        phone.waitFor(OptionsScreen.class, 5000);
        phone.press(Phone.LEFT);
        phone.press('3');
        phone.waitFor(MenuCommand.class, 5000);
        assertTrue(zAt(awaitSent(62687, 0).payload, 0).indexOf("Brenna\nMira") > 0);
    }

    @Test
    public void j30GuildCardTaskAndEvents() throws Exception {
        enterMap();
        gameMenu(10);
        phone.waitFor(ItemScreen.class, 5000);
        phone.press('3');
        waitUntil(() -> phone.screen().itemId == 37000, "the guild card");
        phone.press('3');
        RemoteListNode guilds = (RemoteListNode) phone.waitFor(RemoteListNode.class, 5000);
        assertEquals(37003, guilds.itemId);
        phone.press('3');
        phone.waitFor(TextFieldForm.class, 5000);
        assertEquals("10", field(phone.form(), "Deposit").getString());
        phone.command(Command.OK);
        byte[] form = server.awaitReceived(62743, 5000).payload;
        assertEquals(1, intAt(form, 0));
        waitUntil(() -> world().findCharacter(1001).gold == 240, "the deposit paid");
        phone.waitFor(ItemScreen.class, 5000);
        waitUntil(() -> lastSent(62736) != null && intAt(lastSent(62736).payload, 0) == 1, "the card of a member");
        phone.press(Phone.RIGHT);
        phone.press('3');
        phone.waitFor(RemoteListNode.class, 5000);
        phone.press('3');
        phone.waitFor(LookupForm.class, 5000);
        phone.press('3');
        assertEquals("Your task: Hunt the grey wolf.", zAt(awaitSent(62993, 0).payload, 0));
        // Events: join the first in 37042, then 37043 lists it.
        phone.waitFor(ScreenStack.class, 5000);
        phone.press('1');
        phone.waitFor(ItemScreen.class, 5000);
        phone.press('1');
        phone.waitFor(ItemScreen.class, 5000);
        phone.press('1');
        phone.waitFor(PagedListScreen.class, 5000);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        waitUntil(() -> phone.screen().itemId == 37041, "the events page");
        phone.press('3');
        phone.waitFor(RemoteListNode.class, 5000);
        phone.press('3');
        phone.waitFor(LookupForm.class, 5000);
        phone.press('3');
        assertEquals("You joined: Wolf hunt at the pond.", zAt(awaitSent(62993, 1).payload, 0));
        phone.waitFor(ScreenStack.class, 5000);
        phone.press('1');
        phone.waitFor(RemoteListNode.class, 5000);
        phone.press('1');
        phone.waitFor(ItemScreen.class, 5000);
        phone.press(Phone.RIGHT);
        phone.press('3');
        RemoteListNode joined = (RemoteListNode) phone.waitFor(RemoteListNode.class, 5000);
        waitUntil(() -> joined.itemId == 37043 && joined.getItemCount() == 1, "the joined event");
    }

    // ---------------------------------------------------------------- rules

    /**
     * The address the client keeps in the input for the next line (ChatScreen.parseMarker, used
     * by ChatScreen and MessageScreen2) must make the server send that line to the same player.
     */
    @Test
    public void chatPrefixKeptByTheClientAddressesTheSamePlayer() {
        String[][] lines = {{"\"Rowan hi", "\"Rowan ", "Rowan"}, {"$Rowan hi there", "$Rowan ", "Rowan"},
            {"\"\"Old Tom\" see you", "\"\"Old Tom\" ", "Old Tom"}, {"#all to the well", "#", null},
            {"plain words", "", null}};
        for (String[] l : lines) {
            assertEquals(l[0], l[1], ChatScreen.parseMarker(l[0]));
            SocialRequests.Address first = SocialRequests.address(l[0]);
            SocialRequests.Address next = SocialRequests.address(ChatScreen.parseMarker(l[0]) + "more");
            assertEquals(l[0], l[2], first.name);
            assertEquals(l[0], first.packetId, next.packetId);
            assertEquals(l[0], l[2], next.name);
        }
        assertEquals(SocialRequests.CHAT_CLAN, SocialRequests.address("#x").packetId);
        assertEquals("see you", SocialRequests.address("\"\"Old Tom\" see you").text);
    }

    /** The chat keeps its last 200 lines and wraps long ones, marking how much of a line is the author's. */
    @Test
    public void chatHistoryIsCappedAndWrapped() throws Exception {
        enterMap();
        GameServer.Session s = server.getSessions().get(0);
        for (int i = 0; i < 204; i++) {
            s.push(62376, new GameServer.Out().i32(2001).z("Rowan").z("line " + i).toBytes());
        }
        waitUntil(() -> chat().endsWith("Rowan: line 203"), "the last short line");
        assertEquals(200, ServerConnection.session.chatLines.size());
        assertEquals("Rowan: line 4", ((ListItem) ServerConnection.session.chatLines.elementAt(0)).name);
        s.push(62376, new GameServer.Out().i32(2001).z("Rowan").z("word0 word1 word2 word3 word4 word5 word6 word7").toBytes());
        waitUntil(() -> chat().endsWith("word7"), "the long line");
        int n = ServerConnection.session.chatLines.size();
        ListItem last = (ListItem) ServerConnection.session.chatLines.elementAt(n - 1);
        ListItem first = (ListItem) ServerConnection.session.chatLines.elementAt(n - 1 - last.itemId);
        assertTrue(last.itemId > 0);
        assertEquals(0, first.itemId);
        assertTrue(first.name.startsWith("Rowan: word0"));
        assertEquals(5, first.count);
        assertEquals(-1, last.count);
        assertEquals(199 + last.itemId + 1, n);
        assertTrue(MainCanvas.instance.showBottom);
    }

    // ---------------------------------------------------------------- helpers

    private void enterMap() throws Exception {
        phone = Phone.start();
        phone.waitFor(MenuScreen.class, 15000);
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

    /** Opens entry n of the game menu (PagedListScreen 36936). */
    private void gameMenu(int n) {
        phone.press('9');
        phone.waitFor(PagedListScreen.class, 5000);
        for (int i = 0; i < n; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    /** From a ChatScreen: '3', the text in the input form, OK. */
    private void write(String text) {
        phone.press('3');
        phone.waitFor(InputForm.class, 5000);
        field(phone.form()).setString(text);
        phone.command(Command.OK);
    }

    private static TextField field(Form f) {
        return field(f, null);
    }

    private static TextField field(Form f, String label) {
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof TextField && (label == null || label.equals(f.get(i).getLabel()))) {
                return (TextField) f.get(i);
            }
        }
        throw new AssertionError("no text field " + label + " on " + f.getTitle());
    }

    /** The chat lines joined, each wrapped part after a space. */
    private static String chat() {
        StringBuilder b = new StringBuilder();
        synchronized (ServerConnection.session.chatLines) {
            for (int i = 0; i < ServerConnection.session.chatLines.size(); i++) {
                b.append(i == 0 ? "" : " ").append(((ListItem) ServerConnection.session.chatLines.elementAt(i)).name);
            }
        }
        return b.toString();
    }

    private World world() {
        return server.getWorld();
    }

    private int count(int packetId) {
        int n = 0;
        for (Packet p : server.getReceived()) {
            n += p.packetId == packetId ? 1 : 0;
        }
        return n;
    }

    private Packet lastSent(int packetId) {
        Packet last = null;
        for (Packet p : server.getSent()) {
            last = p.packetId == packetId ? p : last;
        }
        return last;
    }

    /** The server frame with this id after skip earlier ones, waiting up to 5 s. */
    private Packet awaitSent(int packetId, int skip) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            int seen = 0;
            for (Packet p : server.getSent()) {
                if (p.packetId == packetId && seen++ == skip) {
                    return p;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the server sent no " + packetId);
    }

    private static boolean bool(BaseScreen screen, String name) throws Exception {
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getBoolean(screen);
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

    private static String zAt(byte[] b, int at) throws Exception {
        int end = at;
        while (b[end] != 0) {
            end++;
        }
        return new String(b, at, end - at, "UTF-8");
    }
}
