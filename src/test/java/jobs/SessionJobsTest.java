package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Phone;
import standin.GameServer;
import standin.GameServer.Out;
import standin.GameServer.Packet;
import standin.GameServer.Request;
import standin.World;
import unnamed.AccountFormScreen;
import unnamed.AnimatedSprite;
import unnamed.BaseScreen;
import unnamed.CharacterScreen;
import unnamed.FormScreen2;
import unnamed.ItemBrowser;
import unnamed.LoginScreen;
import unnamed.LookupForm;
import unnamed.MainCanvas;
import unnamed.MenuCommand;
import unnamed.MenuScreen;
import unnamed.NumberedEntry;
import unnamed.ProfileEditForm;
import unnamed.RemoteListNode;
import unnamed.RetryScreen;
import unnamed.ServerConnection;
import unnamed.TileMapScreen;

/**
 * Jobs J1-J11 (session, account, character and the first map jobs) through the client as IDR
 * starts it, against the stand-in server; then the rules they rest on: framing, routing of
 * replies by request id, setup.ini.
 */
public class SessionJobsTest {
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
    public void j1ConnectsToTheServerOfSetupIni() throws Exception {
        phone = Phone.start();
        phone.waitFor(MenuScreen.class, 15000);
        assertEquals(1, server.getSessions().size());
        assertEquals(server.getPort(), server.getSessions().get(0).server.getPort());
    }

    @Test
    public void j2HandshakeAndWorldChoice() throws Exception {
        phone = Phone.start();
        MenuScreen menu = (MenuScreen) phone.waitFor(MenuScreen.class, 15000);
        GameServer.Session s = server.getSessions().get(0);
        assertTrue("61459 check matches the challenge", s.checkOk);
        assertEquals(1, s.worldId);
        assertNotNull(server.awaitReceived(63250, 0));
        // Single server and single world: the two "change" entries are pruned.
        assertEquals(7, menu.textLines.length);
        assertEquals(GameServer.CELL_WIDTH, MainCanvas.instance.cellSize);
    }

    @Test
    public void j3RegisterAnAccountAndCreateAHero() throws Exception {
        MenuScreen menu = startAtMenu();
        menu.selectedSub = 1;
        phone.press(Phone.FIRE);
        phone.waitFor(ProfileEditForm.class, 10000);
        Form form = phone.form();
        set(form, "Login", "newbie");
        set(form, "Password", "pass1");
        set(form, "Repeat password", "pass1");
        set(form, "E-mail", "newbie@example.org");
        set(form, "Code from the picture", server.getSessions().get(0).captcha);
        phone.command(Command.OK);
        RemoteListNode classes = (RemoteListNode) phone.waitFor(RemoteListNode.class, 10000);
        assertEquals(36964, classes.itemId);
        assertEquals(2, classes.getItemCount());
        createHero("Robin");
        World.Account a = server.getWorld().findAccount("newbie");
        assertEquals("newbie", ServerConnection.session.userName);
        assertEquals("Robin", a.characters.get(0).name);
        assertEquals(World.SPRITE_KNIGHT, a.characters.get(0).spriteId);
        assertEquals(a.characters.get(0).id, ServerConnection.session.sessionId);
    }

    @Test
    public void j4LogIn() throws Exception {
        ItemBrowser list = logIn("hero", "secret");
        assertEquals(36891, list.itemId);
        waitUntil(() -> list.getItemCount() == 2, "two characters");
        assertEquals(1, server.getWorld().findAccount("hero").id);
    }

    @Test
    public void j5CreateAndDeleteACharacter() throws Exception {
        ItemBrowser list = logIn("hero", "secret");
        waitUntil(() -> list.getItemCount() == 2, "two characters");
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press('3');
        assertEquals(36976, phone.waitFor(LookupForm.class, 5000).itemId);
        phone.press('3');
        assertEquals(1002, intAt(server.awaitReceived(62050, 5000).payload, 0));
        phone.waitFor(ItemBrowser.class, 5000);
        waitUntil(() -> list.getItemCount() == 1, "Mira gone from the list");
        assertEquals(1, server.getWorld().findAccount("hero").characters.size());
        phone.press(Phone.LEFT);
        phone.press('3');
        assertNotNull(server.awaitReceived(62051, 5000));
        phone.waitFor(RemoteListNode.class, 5000);
        phone.press(Phone.DOWN);
        createHero("Wren");
        World.Character wren = server.getWorld().findAccount("hero").characters.get(1);
        assertEquals("Wren", wren.name);
        assertEquals(World.SPRITE_RANGER, wren.spriteId);
    }

    @Test
    public void j6ChangePassword() throws Exception {
        MenuScreen menu = startAtMenu();
        menu.selectedSub = 5;
        phone.press(Phone.FIRE);
        phone.waitFor(AccountFormScreen.class, 10000);
        Form form = phone.form();
        set(form, "Login", "hero");
        set(form, "Old password", "secret");
        set(form, "New password", "better");
        set(form, "Repeat new password", "better");
        phone.command(Command.OK);
        assertNotNull(server.awaitReceived(61698, 5000));
        phone.waitFor(MenuScreen.class, 5000);
        assertEquals("better", server.getWorld().findAccount("hero").password);
    }

    @Test
    public void j7ReconnectsAfterTheServerRestarts() throws Exception {
        enterMap();
        int port = server.getPort();
        GameServer.stop();
        phone.waitFor(RetryScreen.class, 10000);
        server = GameServer.start(port);
        Packet p = server.awaitReceived(63280, 15000);
        assertNotNull("63280 after the reconnect", p);
        phone.waitFor(TileMapScreen.class, 10000);
        assertEquals(1001, server.getSessions().get(0).character.id);
    }

    @Test
    public void j8ExitFromTheMainMenu() throws Exception {
        MenuScreen menu = startAtMenu();
        menu.selectedSub = menu.textLines.length - 1;
        phone.press(Phone.FIRE);
        waitUntil(() -> !MainCanvas.instance.running, "the canvas loop stopped");
        assertFalse(ServerConnection.session.running);
    }

    @Test
    public void j9WalkOnTheMap() throws Exception {
        enterMap();
        World.Character aldric = server.getWorld().findCharacter(1001);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        Packet step = server.awaitReceived(61977, 5000);
        assertNotNull(step);
        assertEquals(11, intAt(step.payload, 0));
        waitUntil(() -> aldric.x == 11, "Aldric one cell east");
    }

    @Test
    public void j10InspectTheObjectUnderTheCursor() throws Exception {
        World.Character aldric = server.getWorld().findCharacter(1001);
        aldric.x = 14;
        aldric.y = 10;
        enterMap();
        phone.press(Phone.UP);
        phone.press('3');
        MenuCommand info = (MenuCommand) phone.waitFor(MenuCommand.class, 5000);
        assertEquals(36950, info.itemId);
        assertNotNull(server.awaitReceived(61994, 5000));
    }

    @Test
    public void j11ViewTheWorldMap() throws Exception {
        enterMap();
        phone.press('1');
        assertEquals(36960, phone.waitFor(AnimatedSprite.class, 5000).itemId);
        assertNotNull(server.awaitReceived(62544, 5000));
    }

    // ---------------------------------------------------------------- rules

    /** Every client frame: payload parity in the trailer's low bit, the counter one up each time. */
    @Test
    public void framesCarryParityAndACountingTrailer() throws Exception {
        logIn("hero", "secret");
        int last = -1;
        for (Packet p : server.getReceived()) {
            assertTrue("parity of " + p, p.parityOk);
            if (last >= 0) {
                assertEquals("counter after " + last, (last + 1) & 127, p.trailer >> 1);
            }
            last = p.trailer >> 1;
        }
        assertTrue(server.getReceived().size() > 20);
    }

    /**
     * A reply goes to the screen whose request id it carries, even when another screen is shown
     * by then; a push (request id 0) with the same packet id does not reach that screen.
     */
    @Test
    public void repliesAreRoutedByRequestId() throws Exception {
        final Request[] held = new Request[1];
        server.register(61956, r -> held[0] = r);
        MenuScreen menu = startAtMenu();
        menu.selectedSub = 1;
        phone.press(Phone.FIRE);
        waitUntil(() -> held[0] != null, "the new account request");
        assertTrue(held[0].requestId < 0 || held[0].requestId >= 32);
        phone.press('7');
        assertEquals(36868, phone.waitFor(MenuCommand.class, 5000).itemId);
        held[0].session.push(61956, new byte[0]);
        Thread.sleep(500);
        assertTrue(phone.screen() instanceof MenuCommand);
        held[0].session.reply(held[0], new byte[0]);
        phone.waitFor(ProfileEditForm.class, 5000);
    }

    /** setup.ini: client name, server count, then quoted name, quoted description and address. */
    @Test
    public void setupIniIsParsedAndSentAsItIs() throws Exception {
        startAtMenu();
        InputStream in = getClass().getResourceAsStream("/setup.ini");
        byte[] file = new byte[in.available()];
        assertEquals(file.length, in.read(file));
        in.close();
        ServerConnection c = ServerConnection.session;
        assertEquals("IDR", c.setupVersion);
        assertEquals(1, c.servers.size());
        NumberedEntry entry = (NumberedEntry) c.servers.elementAt(0);
        assertEquals("Local", entry.name);
        assertEquals("Local stand-in server", entry.detail);
        assertEquals("socket://127.0.0.1:" + server.getPort(), entry.label);
        byte[] sent = server.awaitReceived(61453, 0).payload;
        assertArrayEquals(new String(file, "UTF-8").getBytes("UTF-8"), java.util.Arrays.copyOf(sent, sent.length - 1));
    }

    // ---------------------------------------------------------------- helpers

    private MenuScreen startAtMenu() {
        phone = Phone.start();
        return (MenuScreen) phone.waitFor(MenuScreen.class, 15000);
    }

    private ItemBrowser logIn(String login, String password) {
        startAtMenu();
        phone.press(Phone.FIRE);
        phone.waitFor(LoginScreen.class, 5000);
        phone.type(login);
        phone.type(password);
        phone.command(Command.OK);
        return (ItemBrowser) phone.waitFor(ItemBrowser.class, 10000);
    }

    private void enterMap() throws Exception {
        ItemBrowser list = logIn("hero", "secret");
        waitUntil(() -> list.getItemCount() > 0, "the character list");
        phone.press('3');
        phone.waitFor(TileMapScreen.class, 10000);
    }

    /** From the hero list (RemoteListNode 36964, entry selected): name form, hero card, create. */
    private void createHero(String name) throws Exception {
        phone.press('3');
        LoginScreen naming = (LoginScreen) phone.waitFor(LoginScreen.class, 5000);
        assertEquals(36963, naming.itemId);
        phone.type(name);
        phone.command(Command.OK);
        CharacterScreen card = (CharacterScreen) phone.waitFor(CharacterScreen.class, 10000);
        assertEquals(36870, card.itemId);
        phone.press('3');
        assertEquals(name, zAt(server.awaitReceived(25, 5000).payload, 8));
        assertNotNull(server.awaitReceived(62049, 5000));
        phone.waitFor(FormScreen2.class, 10000);
    }

    private static void set(Form form, String label, String text) {
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel())) {
                ((TextField) form.get(i)).setString(text);
                return;
            }
        }
        throw new AssertionError("no field " + label);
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
