package harness;

import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;

import standin.GameServer;
import standin.GameServer.Packet;
import standin.World;
import unnamed.BaseScreen;
import unnamed.FormScreen2;
import unnamed.ItemBrowser;
import unnamed.LoginScreen;
import unnamed.MenuScreen;
import unnamed.PagedListScreen;
import unnamed.TileMapScreen;

/**
 * Base of the job tests (test code, not part of the client): a fresh stand-in server on the port
 * of /setup.ini before each test, the client and the server stopped after it; between them the
 * paths to the screens the jobs start from, taken with the phone's keys, and look-ups in what the
 * server received and sent. Account "hero"/"secret" plays Aldric (1001) and Mira (1002).
 */
public abstract class Game {
    protected GameServer server;
    protected World.Character aldric;
    protected Phone phone;

    @Before
    public void startServer() throws Exception {
        GameServer.setQuiet(true);
        // Each test gets its own server, so the received and sent counts start at zero.
        server = GameServer.start(GameServer.setupPort());
        // Tests move aldric before the client logs in.
        aldric = server.getWorld().findCharacter(1001);
    }

    @After
    public void stopAll() {
        // phone stays null in a test that never started the client.
        if (phone != null) {
            phone.close();
        }
        GameServer.stop();
    }

    // ---------------------------------------------------------------- paths

    /** Starts the client and waits for MAINMENU. */
    protected MenuScreen startAtMenu() {
        phone = Phone.start();
        return (MenuScreen) phone.waitFor(MenuScreen.class, 15000);
    }

    /** MAINMENU entry 0: logs in as hero and returns the character list once it is filled. */
    protected ItemBrowser logIn() throws Exception {
        startAtMenu();
        // FIRE chooses menu entry 0, the one selected at start.
        phone.press(Phone.FIRE);
        phone.waitFor(LoginScreen.class, 5000);
        // type fills the first empty field, so the user name goes first and the password second.
        phone.type("hero");
        phone.type("secret");
        phone.command(Command.OK);
        final ItemBrowser list = (ItemBrowser) phone.waitFor(ItemBrowser.class, 10000);
        // The browser is shown before its entries arrive.
        waitUntil(() -> list.getItemCount() > 0, "the character list");
        return list;
    }

    /** Logs in as hero and enters the map with Aldric. */
    protected void enterMap() throws Exception {
        logIn();
        phone.press('3');
        phone.waitFor(TileMapScreen.class, 10000);
    }

    /** Enters the map with Aldric at (x, y), below a building, and walks up into it. */
    protected FormScreen2 enter(int x, int y) throws Exception {
        // The position is set before entering the map, so it is the one the server knows at entry.
        aldric.x = x;
        aldric.y = y;
        enterMap();
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        FormScreen2 form = (FormScreen2) phone.waitFor(FormScreen2.class, 10000);
        settle(form);
        return form;
    }

    /** From the map: entry n of the game menu (PagedListScreen 36936). */
    protected void gameMenu(int n) {
        phone.press('9');
        phone.waitFor(PagedListScreen.class, 5000);
        for (int i = 0; i < n; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    /**
     * n times RIGHT on the screen shown. An entry or tab that loads a list shows the loading
     * screen until it comes, and a key pressed meanwhile goes to that screen, so each step waits.
     */
    protected void right(int n) throws Exception {
        BaseScreen s = phone.screen();
        for (int i = 0; i < n; i++) {
            phone.press(Phone.RIGHT);
            // Every step waits on s, the screen shown before the first press.
            settle(s);
        }
    }

    /** Waits until the screen is shown, not waiting for a reply, and stays so for a few frames. */
    protected void settle(final BaseScreen s) throws Exception {
        for (int quiet = 0; quiet < 4; quiet++) {
            // Four checks in a row, 40 ms apart, must find s shown and not waiting.
            waitUntil(() -> phone.screen() == s && !s.dismissed, "the screen idle");
            Thread.sleep(40);
            if (phone.screen() != s) {
                // The value is -1 because the loop's increment brings it back to 0, and the count
                // starts over.
                quiet = -1;
            }
        }
    }

    /** Waits for a screen of this class with this itemId. */
    protected <T extends BaseScreen> T waitForId(final Class<T> type, final int itemId) throws Exception {
        waitUntil(() -> type.isInstance(phone.screen()) && phone.screen().itemId == itemId,
                type.getSimpleName() + " " + itemId);
        return type.cast(phone.screen());
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    protected static void waitUntil(Condition c, String what) throws Exception {
        // Every wait shares one 20 s deadline. A Condition that throws ends the wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    // ---------------------------------------------------------------- look-ups

    /** How many frames with this id the server received. */
    protected int received(int packetId) {
        return count(server.getReceived(), packetId);
    }

    /** How many frames with this id the server sent. */
    protected int sent(int packetId) {
        return count(server.getSent(), packetId);
    }

    private static int count(List<Packet> frames, int packetId) {
        int n = 0;
        for (Packet p : frames) {
            n += p.packetId == packetId ? 1 : 0;
        }
        return n;
    }

    /** The server frame with this id after skip earlier ones, waiting up to 10 s. */
    protected Packet awaitSent(int packetId, int skip) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            int seen = 0;
            for (Packet p : server.getSent()) {
                // The list is scanned again on each pass, so frames sent later are counted too. A
                // skip of 0 returns the first match.
                if (p.packetId == packetId && seen++ == skip) {
                    return p;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the server sent no " + packetId);
    }

    /** The last server frame with this id, or null. */
    protected Packet lastSent(int packetId) {
        Packet last = null;
        for (Packet p : server.getSent()) {
            last = p.packetId == packetId ? p : last;
        }
        return last;
    }

    protected static int intAt(byte[] b, int at) {
        // Big-endian, like the client's records.
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    protected static int u16At(byte[] b, int at) {
        return (b[at] & 0xff) << 8 | (b[at + 1] & 0xff);
    }

    /** The zero-terminated UTF-8 string at this offset. */
    protected static String zAt(byte[] b, int at) throws Exception {
        int end = at;
        // This runs past the end and throws if no zero byte follows.
        while (b[end] != 0) {
            end++;
        }
        return new String(b, at, end - at, "UTF-8");
    }

    /** Fills text fields of the Form on the display: label, text, label, text... */
    protected void fill(String... labelsAndTexts) {
        Form form = phone.form();
        for (int i = 0; i < labelsAndTexts.length; i += 2) {
            // Labels and texts alternate. An odd count throws on the last label.
            field(form, labelsAndTexts[i]).setString(labelsAndTexts[i + 1]);
        }
    }

    /** The text field with this label (null: the first one) of the Form. */
    protected static TextField field(Form f, String label) {
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof TextField && (label == null || label.equals(f.get(i).getLabel()))) {
                return (TextField) f.get(i);
            }
        }
        throw new AssertionError("no text field " + label + " on " + f.getTitle());
    }
}
