package jobs;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import harness.Game;
import harness.Phone;
import standin.GameServer;
import standin.GameServer.Packet;
import standin.GameServer.Request;
import unnamed.AccountFormScreen;
import unnamed.AnimatedSprite;
import unnamed.CharacterScreen;
import unnamed.FormScreen2;
import unnamed.ItemBrowser;
import unnamed.LoginScreen;
import unnamed.LookupForm;
import unnamed.MainCanvas;
import unnamed.MenuCommand;
import unnamed.MenuScreen;
import unnamed.MessageScreen;
import unnamed.NumberedEntry;
import unnamed.ProfileEditForm;
import unnamed.RemoteListNode;
import unnamed.RetryScreen;
import unnamed.ServerConnection;
import unnamed.TileMapScreen;
import unnamed.WalkerSprite;

/**
 * The session, the account, the character and the map, through the client as IDR starts it, against
 * the stand-in server; then the rules of the connection: framing, routing of replies by request id.
 */
public class SessionJobsTest extends Game {
    /** The server of setup.ini (parsed, and sent as it is), the challenge, the one world. */
    @Test
    public void connectHandshakeAndChooseTheWorld() throws Exception {
        // startAtMenu() returns only once the main menu is shown, so the handshake, the setup file
        // and the world choice are already done when these checks run.
        MenuScreen menu = startAtMenu();
        ServerConnection c = ServerConnection.session;
        assertEquals("IDR", c.setupVersion);
        assertEquals(1, c.servers.size());
        NumberedEntry entry = (NumberedEntry) c.servers.elementAt(0);
        assertEquals("Local", entry.name);
        assertEquals("Local stand-in server", entry.detail);
        assertEquals("socket://127.0.0.1:" + server.getPort(), entry.label);
        InputStream in = getClass().getResourceAsStream("/setup.ini");
        byte[] file = new byte[in.available()];
        // available() is taken as the whole length; this check fails the test on a short read
        // instead of comparing a cut-off file.
        assertEquals(file.length, in.read(file));
        in.close();
        byte[] sent = server.awaitReceived(61453, 0).payload;
        // The sent payload is one byte longer than setup.ini; copyOf drops that last byte so only
        // the file's own bytes are compared.
        assertArrayEquals(file, Arrays.copyOf(sent, sent.length - 1));
        GameServer.Session s = server.getSessions().get(0);
        assertTrue("61459 check matches the challenge", s.checkOk);
        assertEquals(1, s.worldId);
        // One server and one world: the two "change" entries are pruned.
        assertEquals(7, menu.textLines.length);
        assertEquals(GameServer.CELL_WIDTH, MainCanvas.instance.cellSize);
    }

    /** Registers, then creates a hero: class list 36964, name 36963, hero card 36870, then the game. */
    @Test
    public void registerAnAccountAndCreateAHero() throws Exception {
        // Row 1 of the main menu leads to the new-account form awaited below.
        startAtMenu().selectedSub = 1;
        phone.press(Phone.FIRE);
        phone.waitFor(ProfileEditForm.class, 10000);
        fill("Login", "newbie", "Password", "pass1", "Repeat password", "pass1", "E-mail", "newbie@example.org",
                "Code from the picture", server.getSessions().get(0).captcha);
        phone.command(Command.OK);
        assertEquals(36964, phone.waitFor(RemoteListNode.class, 10000).itemId);
        phone.press('3');
        assertEquals(36963, phone.waitFor(LoginScreen.class, 5000).itemId);
        phone.type("Robin");
        phone.command(Command.OK);
        assertEquals(36870, phone.waitFor(CharacterScreen.class, 10000).itemId);
        phone.press('3');
        // The hero's name is the zero-terminated text that starts 8 bytes into the payload.
        assertEquals("Robin", zAt(server.awaitReceived(25, 5000).payload, 8));
        phone.waitFor(FormScreen2.class, 10000);
        assertEquals("newbie", ServerConnection.session.userName);
    }

    /** The character list after login; deleting Mira, then tab 1 asks for a new hero. */
    @Test
    public void logInDeleteAndCreateACharacter() throws Exception {
        final ItemBrowser list = logIn();
        assertEquals(36891, list.itemId);
        // The list fills from a reply, so the count is polled rather than read once.
        waitUntil(() -> list.getItemCount() == 2, "Aldric and Mira");
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press('3');
        assertEquals(36976, phone.waitFor(LookupForm.class, 5000).itemId);
        phone.press('3');
        // The delete request carries the character id, 1002, as its first int.
        assertEquals(1002, intAt(server.awaitReceived(62050, 5000).payload, 0));
        phone.waitFor(ItemBrowser.class, 5000);
        waitUntil(() -> list.getItemCount() == 1, "Mira gone from the list");
        // Back to the first tab; '3' there asks for a new hero and opens the same class list,
        // 36964, as registering does.
        phone.press(Phone.LEFT);
        phone.press('3');
        assertNotNull(server.awaitReceived(62051, 5000));
        assertEquals(36964, phone.waitFor(RemoteListNode.class, 5000).itemId);
    }

    @Test
    public void changePassword() throws Exception {
        startAtMenu().selectedSub = 5;
        phone.press(Phone.FIRE);
        phone.waitFor(AccountFormScreen.class, 10000);
        fill("Login", "hero", "Old password", "secret", "New password", "better", "Repeat new password", "better");
        phone.command(Command.OK);
        assertNotNull(server.awaitReceived(61698, 5000));
        phone.waitFor(MenuScreen.class, 5000);
        assertEquals("better", server.getWorld().findAccount("hero").password);
    }

    @Test
    public void reconnectsAfterTheServerRestarts() throws Exception {
        enterMap();
        // The port is kept so the restarted server listens where the client reconnects.
        int port = server.getPort();
        GameServer.stop();
        phone.waitFor(RetryScreen.class, 10000);
        // The field is replaced so later waits read the new server's sessions.
        server = GameServer.start(port);
        assertNotNull("63280 after the reconnect", server.awaitReceived(63280, 15000));
        phone.waitFor(TileMapScreen.class, 10000);
        // The new server's first session has Aldric, 1001, chosen again without any key being
        // pressed.
        assertEquals(1001, server.getSessions().get(0).character.id);
    }

    @Test
    public void exitFromTheMainMenu() throws Exception {
        MenuScreen menu = startAtMenu();
        // The last row exits whatever the row count; here it is index 6 of 7.
        menu.selectedSub = menu.textLines.length - 1;
        phone.press(Phone.FIRE);
        waitUntil(() -> !MainCanvas.instance.running, "the canvas loop stopped");
        // Exit stops the connection's loop as well as the canvas loop.
        assertFalse(ServerConnection.session.running);
    }

    @Test
    public void walkOnTheMap() throws Exception {
        enterMap();
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        Packet step = server.awaitReceived(61977, 5000);
        assertNotNull(step);
        assertEquals("one cell east", 11, intAt(step.payload, 0));
    }

    @Test
    public void inspectTheObjectUnderTheCursor() throws Exception {
        // Set before enterMap, so the map opens with Aldric at (14, 10).
        aldric.x = 14;
        aldric.y = 10;
        enterMap();
        phone.press(Phone.UP);
        phone.press('3');
        assertEquals(36950, phone.waitFor(MenuCommand.class, 5000).itemId);
        assertNotNull(server.awaitReceived(61994, 5000));
    }

    @Test
    public void viewTheWorldMap() throws Exception {
        enterMap();
        phone.press('1');
        assertEquals(36960, phone.waitFor(AnimatedSprite.class, 5000).itemId);
        assertNotNull(server.awaitReceived(62544, 5000));
    }

    // ---------------------------------------------------------------- rules

    /** With one server and two worlds, "Change world" is row 6 and the last row, 7, still exits. */
    @Test
    public void theLastMenuRowExitsBesideTheWorldRow() throws Exception {
        startAtMenu();
        // A new MenuScreen is built after the worlds are set, so its rows are counted again with
        // two worlds.
        ServerConnection.session.worlds = new Vector(Arrays.asList(new Object[] {"world 1", "world 2"}));
        final MenuScreen menu = new MenuScreen(null);
        MainCanvas.instance.setScreen(menu);
        settle(menu);
        // Only "Change server" is pruned now, which leaves 8 rows with the exit at index 7.
        assertEquals(8, menu.textLines.length);
        menu.selectedSub = 7;
        phone.press(Phone.FIRE);
        waitUntil(() -> !MainCanvas.instance.running, "the canvas loop stopped");
    }

    /** With no server listening, the message names the failure before the server's description. */
    @Test
    public void aFailedConnectionNamesTheFailure() throws Exception {
        // The server is stopped before the phone starts, so the very first connect fails.
        GameServer.stop();
        phone = Phone.start();
        Object[] lines = (Object[]) Phone.get(phone.waitFor(MessageScreen.class, 15000), "lines");
        assertEquals("Cannot open connection to server: Local stand-in server", String.join(" ", (String[]) lines));
    }

    /** A walker record later in a reply (31 bytes each) takes its own state byte, not the first record's. */
    @Test
    public void aWalkerReadsItsOwnRecordsState() throws Exception {
        startAtMenu();
        byte[] two = new byte[62];
        // Byte 20 is 1 in both records; byte 30 is 0 in the first record and 1 in the second
        // (index 31 + 30 = 61). Reading the first record's byte would give mode 0.
        two[20] = two[31 + 20] = 1;
        two[31 + 30] = 1;
        assertEquals(1, ((Byte) Phone.get(new WalkerSprite(two, 31), "mode")).byteValue());
    }

    /** Every client frame: payload parity in the trailer's low bit, the counter one up each time. */
    @Test
    public void framesCarryParityAndACountingTrailer() throws Exception {
        logIn();
        int last = -1;
        for (Packet p : server.getReceived()) {
            assertTrue("parity of " + p, p.parityOk);
            if (last >= 0) {
                // The counter sits above the parity bit and has 7 bits, so it wraps: 127 is
                // followed by 0.
                assertEquals("counter after " + last, (last + 1) & 127, p.trailer >> 1);
            }
            last = p.trailer >> 1;
        }
        // The login must give more than 20 frames, so the counter is seen to advance many times.
        assertTrue(server.getReceived().size() > 20);
    }

    /**
     * A reply goes to the screen whose request id it carries, even when another screen is shown
     * by then; a push (request id 0) with the same packet id does not reach that screen.
     */
    @Test
    public void repliesAreRoutedByRequestId() throws Exception {
        final Request[] held = new Request[1];
        // The handler only keeps the request, so it stays unanswered until the test replies.
        server.register(61956, r -> held[0] = r);
        startAtMenu().selectedSub = 1;
        phone.press(Phone.FIRE);
        waitUntil(() -> held[0] != null, "the new account request");
        assertTrue(held[0].requestId < 0 || held[0].requestId >= 32);
        // '7' opens help, 36868, so a different screen is showing when the reply comes.
        phone.press('7');
        assertEquals(36868, phone.waitFor(MenuCommand.class, 5000).itemId);
        held[0].session.push(61956, new byte[0]);
        // This gives the push time to arrive; the screen must still be the help.
        Thread.sleep(500);
        assertTrue(phone.screen() instanceof MenuCommand);
        // The reply carries the held request id and brings back the form, even from the help
        // screen.
        held[0].session.reply(held[0], new byte[0]);
        phone.waitFor(ProfileEditForm.class, 5000);
    }
}
