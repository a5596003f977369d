package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Phone;
import standin.GameServer;
import standin.World;
import unnamed.BattleScreen;
import unnamed.FormScreen2;
import unnamed.HealthBarSprite;
import unnamed.InfoScreen;
import unnamed.ItemBrowser;
import unnamed.LookupForm;
import unnamed.MainCanvas;
import unnamed.MapScreen;
import unnamed.MenuCommand;
import unnamed.MenuScreen;
import unnamed.PagedListScreen;
import unnamed.TileMapScreen;

/**
 * Jobs J23-J25 (battle offers, the tactical battle, its result and replay) and the battle view of a
 * location, through the client as IDR starts it, against the stand-in server.
 */
public class BattleJobsTest {
    private static final int HERO = 1001;
    private static final int POND = 1;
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

    @Test
    public void j23JoinABattleFromTheGameMenu() throws Exception {
        MapScreen battle = joinFromMenu();
        assertEquals(POND, intAt(server.awaitReceived(62067, 1000).payload, 0));
        assertEquals("Aldric, two wolves and his spearmen", 4, battle.items.size());
        awaitChoice(battle);
        assertEquals(HERO, sprite(battle, HERO).typeId);
        assertEquals(POND, server.getWorld().findCharacter(HERO).battleId);
    }

    @Test
    public void j23AnswerABattleOffer() throws Exception {
        World.Character aldric = server.getWorld().findCharacter(HERO);
        aldric.x = 29;
        aldric.y = 10;
        enterMap();
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertNotNull("offer after the step next to the pond", awaitSent(62070, 0, 10000));
        MenuCommand offer = (MenuCommand) phone.waitFor(MenuCommand.class, 5000);
        assertEquals(36951, offer.itemId);
        assertEquals(POND, intAt(server.awaitReceived(62016, 5000).payload, 0));
        waitUntil(() -> offer.items3 != null && offer.items3.length >= 3, "the three fighters listed");
        phone.press('3');
        ItemBrowser answer = (ItemBrowser) phone.waitFor(ItemBrowser.class, 5000);
        assertEquals(36895, answer.itemId);
        phone.press('3');
        GameServer.Packet reply = server.awaitReceived(62072, 5000);
        assertEquals("accept", 1, reply.payload[0]);
        MapScreen battle = (MapScreen) phone.waitFor(MapScreen.class, 5000);
        assertNotNull(awaitSent(57976, 0, 5000));
        awaitChoice(battle);
        assertEquals(4, battle.items.size());
    }

    @Test
    public void j24FightATacticalBattle() throws Exception {
        MapScreen battle = joinFromMenu();
        World.Battle pond = server.getWorld().findBattle(POND);
        List<World.Fighter> fighters = new ArrayList<World.Fighter>(pond.fighters);
        int gold = server.getWorld().findCharacter(HERO).gold;
        while (count(62071) == 0) {
            if (!awaitChoice(battle)) {
                break;
            }
            // The step queue rule at work: every bar shows the server's hit points when a turn starts.
            assertBarsMatch(battle, fighters);
            int moves = count(57974);
            HealthBarSprite me = sprite(battle, HERO);
            HealthBarSprite foe = null;
            for (Object o : battle.items) {
                HealthBarSprite s = (HealthBarSprite) o;
                if (s.finished && s.maxX > 0 && Math.max(Math.abs(s.startX - me.startX), Math.abs(s.startY - me.startY)) == 1) {
                    foe = s;
                }
            }
            if (foe == null) {
                phone.press('#');
            } else {
                step(foe.startX - me.startX, Phone.RIGHT, Phone.LEFT);
                step(foe.startY - me.startY, Phone.DOWN, Phone.UP);
                phone.press(Phone.FIRE);
            }
            waitUntil(() -> count(57974) > moves, "the move sent");
        }
        String result = zAt(awaitSent(62071, 0, 5000).payload);
        assertTrue(result, result.startsWith("Victory"));
        assertNull("the won battle leaves the world", server.getWorld().findBattle(POND));
        assertTrue(server.getWorld().findCharacter(HERO).gold > gold);
        assertEquals(-1, server.getWorld().findCharacter(HERO).battleId);
        waitUntil(() -> battle.queue.isEmpty(), "the last steps shown");
        for (World.Fighter f : fighters) {
            if (f.side == 1) {
                assertEquals(f.name + " fallen", 0, f.hp);
                assertTrue(f.name + " marked by 57985", sprite(battle, f.id).finished2);
            }
        }
        assertBarsMatch(battle, fighters);
    }

    @Test
    public void stepQueueRuleEveryTurnFollowsAMarker() throws Exception {
        MapScreen battle = joinFromMenu();
        for (int round = 0; round < 3 && count(62071) == 0; round++) {
            awaitChoice(battle);
            int moves = count(57974);
            phone.press('#');
            waitUntil(() -> count(57974) > moves, "guard sent");
        }
        // Replays what the session was sent; the client drops the last queued step on 57973, so that
        // step must change nothing.
        Map<Integer, int[]> field = new HashMap<Integer, int[]>();
        List<int[]> last = null;
        int turns = 0;
        for (GameServer.Packet p : server.getSent()) {
            if (p.packetId == 57976) {
                last = block(p.payload, 0, true, field);
            } else if (p.packetId == 57972) {
                last = block(p.payload, 1, p.payload[0] == 1, field);
            } else if (p.packetId == 57973) {
                turns++;
                assertNotNull("a block before turn " + turns, last);
                for (int[] r : last) {
                    assertEquals("turn " + turns + " marker keeps the field", r[1], r[5]);
                }
                last = null;
            }
        }
        assertTrue(turns >= 3);
    }

    @Test
    public void aRoundWaitsForEveryPlayerAndTellsTheOthersWhatChanged() throws Exception {
        MapScreen battle = joinFromMenu();
        awaitChoice(battle);
        // Mira joins on a second connection, speaking the protocol by hand.
        java.net.Socket socket = new java.net.Socket("127.0.0.1", server.getPort());
        final java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
        final List<Integer> mira = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    in.readByte();
                    mira.add(in.readUnsignedShort());
                    in.readByte();
                    in.readFully(new byte[in.readInt()]);
                }
            } catch (Exception e) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        java.io.DataOutputStream out = new java.io.DataOutputStream(socket.getOutputStream());
        send(out, 61696, new GameServer.Out().z("hero").z("secret").z("test").toBytes());
        send(out, 62049, new GameServer.Out().i32(1002).toBytes());
        send(out, 62067, new GameServer.Out().i32(POND).toBytes());
        waitUntil(() -> mira.contains(57973), "Mira's turn");
        Thread.sleep(300);
        awaitChoice(battle);
        int turns = count(57973);
        phone.press('#');
        waitUntil(() -> mira.contains(57983), "Mira told of Aldric's move");
        Thread.sleep(300);
        assertEquals("the round waits for Mira", turns, count(57973));
        send(out, 57974, new GameServer.Out().i32(POND).i32(1002).i32(1).u16(65535).u16(65535).toBytes());
        waitUntil(() -> count(57973) >= turns + 2, "the next round for both");
        awaitChoice(battle);
        assertNotNull("Mira on Aldric's field", sprite(battle, 1002));
        socket.close();
    }

    private static void send(java.io.DataOutputStream out, int packetId, byte[] payload) throws Exception {
        out.writeInt(0x00000102);
        out.writeByte(40);
        out.writeShort(packetId);
        out.writeInt(payload.length);
        out.write(payload);
        out.writeByte(0);
        out.flush();
    }

    @Test
    public void j25SeeTheResultAndWatchTheReplay() throws Exception {
        MapScreen battle = joinFromMenu();
        List<World.Fighter> fighters = new ArrayList<World.Fighter>(server.getWorld().findBattle(POND).fighters);
        awaitChoice(battle);
        int moves = count(57974);
        phone.press('#');
        waitUntil(() -> count(57974) > moves, "guard sent");
        awaitChoice(battle);
        phone.press('0');
        LookupForm flee = (LookupForm) phone.waitFor(LookupForm.class, 5000);
        assertEquals(37007, flee.itemId);
        waitUntil(() -> flee.items3 != null, "the question");
        phone.press('3');
        waitUntil(() -> count(57974) > moves + 1, "flight sent");
        assertEquals("flee", 2, lastAction());
        String result = zAt(awaitSent(62071, 0, 5000).payload);
        assertTrue(result, result.startsWith("You left"));
        phone.waitFor(MapScreen.class, 5000);
        waitUntil(() -> battle.queue.isEmpty(), "the last steps shown");
        phone.press('3');
        MenuCommand menu = (MenuCommand) phone.waitFor(MenuCommand.class, 5000);
        assertEquals(36978, menu.itemId);
        phone.press('3');
        InfoScreen replay = (InfoScreen) phone.waitFor(InfoScreen.class, 10000);
        assertEquals(POND, intAt(server.awaitReceived(57971, 1000).payload, 0));
        waitUntil(() -> replay.queue.isEmpty() && !replay.needRefresh, "the replay played");
        assertBarsMatch(replay, fighters);
        assertTrue("Aldric left the field", sprite(replay, HERO).finished2);
    }

    @Test
    public void locationBattleViewShowsTheFightNearby() throws Exception {
        World.Character aldric = server.getWorld().findCharacter(HERO);
        aldric.x = 26;
        aldric.y = 18;
        enterMap();
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitFor(FormScreen2.class, 10000);
        phone.press('9');
        InfoScreen view = (InfoScreen) phone.waitFor(InfoScreen.class, 10000);
        byte[] asked = server.awaitReceived(62289, 1000).payload;
        assertEquals("barracks", 5003, intAt(asked, 0));
        assertEquals("kind", 3, ((asked[4] & 0xff) << 8) | (asked[5] & 0xff));
        assertEquals("Aldric and the wolves at the pond", 3, view.items.size());
        assertTrue(sprite(view, 9001).finished);
    }

    // ---------------------------------------------------------------- helpers

    private void enterMap() {
        phone = Phone.start();
        phone.waitFor(MenuScreen.class, 15000);
        phone.press(Phone.FIRE);
        phone.type("hero");
        phone.type("secret");
        phone.command(Command.OK);
        phone.waitFor(ItemBrowser.class, 10000);
        phone.press('3');
        phone.waitFor(TileMapScreen.class, 10000);
        // The fastest replay speed, as RIGHT sets it while a battle is shown.
        BattleScreen.tickInterval = 200;
    }

    private MapScreen joinFromMenu() throws Exception {
        enterMap();
        phone.press('9');
        phone.waitFor(PagedListScreen.class, 5000);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        ItemBrowser list = (ItemBrowser) phone.waitFor(ItemBrowser.class, 5000);
        assertEquals(36895, list.itemId);
        phone.press('3');
        MapScreen battle = (MapScreen) phone.waitFor(MapScreen.class, 5000);
        assertNotNull(awaitSent(57976, 0, 5000));
        return battle;
    }

    private void step(int delta, int plus, int minus) {
        for (int i = 0; i < Math.abs(delta); i++) {
            phone.press(delta > 0 ? plus : minus);
        }
    }

    /** Waits until the battle screen lets the player choose; false when the battle ended instead. */
    private boolean awaitChoice(MapScreen battle) throws Exception {
        Field group = MapScreen.class.getDeclaredField("groupId");
        Field focus = MapScreen.class.getDeclaredField("focusedEntry");
        group.setAccessible(true);
        focus.setAccessible(true);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (count(62071) > 0) {
                return false;
            }
            if (group.getInt(battle) != -1 && !battle.needRefresh && focus.get(battle) != null
                    && MainCanvas.instance.getActiveScreen() == battle) {
                return true;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no turn");
    }

    private void assertBarsMatch(BattleScreen screen, List<World.Fighter> fighters) {
        for (World.Fighter f : fighters) {
            HealthBarSprite s = sprite(screen, f.id);
            assertNotNull(f.name + " on the field", s);
            assertEquals(f.name + " health", f.hp, s.maxX);
        }
    }

    private static HealthBarSprite sprite(BattleScreen screen, int id) {
        for (Object o : (Vector) screen.items) {
            if (((HealthBarSprite) o).typeId == id) {
                return (HealthBarSprite) o;
            }
        }
        return null;
    }

    private int lastAction() {
        List<GameServer.Packet> moves = new ArrayList<GameServer.Packet>();
        for (GameServer.Packet p : server.getReceived()) {
            if (p.packetId == 57974) {
                moves.add(p);
            }
        }
        return intAt(moves.get(moves.size() - 1).payload, 8);
    }

    private int count(int packetId) {
        int n = 0;
        for (GameServer.Packet p : server.getSent()) {
            n += p.packetId == packetId ? 1 : 0;
        }
        for (GameServer.Packet p : server.getReceived()) {
            n += p.packetId == packetId ? 1 : 0;
        }
        return n;
    }

    private GameServer.Packet awaitSent(int packetId, int skip, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            int n = 0;
            for (GameServer.Packet p : server.getSent()) {
                if (p.packetId == packetId && n++ == skip) {
                    return p;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitUntil(Condition c, String what) throws Exception {
        long end = System.currentTimeMillis() + 20000;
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

    private static String zAt(byte[] b) {
        int end = 0;
        while (b[end] != 0) {
            end++;
        }
        return new String(b, 0, end, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Applies a battle block (BattleScreen.loadBlock layout) to the field (id -> hp, row, col) and
     * returns the records of its last step as {id, old hp/row/col packed, new packed} pairs.
     */
    private static List<int[]> block(byte[] b, int at, boolean header, Map<Integer, int[]> field) {
        int[] pos = {at};
        if (header) {
            pos[0] += 4;
            skipZ(b, pos);
            int n = intAt(b, pos[0]);
            pos[0] += 4;
            field.clear();
            for (int i = 0; i < n; i++) {
                int id = intAt(b, pos[0]);
                pos[0] += 6;
                skipZ(b, pos);
                pos[0] += 1;
                int hp = intAt(b, pos[0]);
                pos[0] += 8;
                field.put(id, new int[] {hp, u16At(b, pos[0]), u16At(b, pos[0] + 2)});
                pos[0] += 4;
            }
        }
        int m = intAt(b, pos[0]);
        pos[0] += 4;
        List<int[]> last = null;
        for (int i = 0; i < m; i++) {
            skipZ(b, pos);
            pos[0] += 5;
            int k = intAt(b, pos[0]);
            pos[0] += 4;
            last = new ArrayList<int[]>();
            for (int j = 0; j < k; j++) {
                int id = intAt(b, pos[0]);
                int[] now = {intAt(b, pos[0] + 4), (short) u16At(b, pos[0] + 8), (short) u16At(b, pos[0] + 10)};
                pos[0] += 13;
                int[] before = field.get(id);
                last.add(new int[] {id, pack(before), 0, 0, 0, pack(now)});
                field.put(id, now);
            }
        }
        return last;
    }

    private static int pack(int[] state) {
        return state == null ? -1 : state[0] * 10000 + state[1] * 100 + state[2];
    }

    private static void skipZ(byte[] b, int[] pos) {
        while (b[pos[0]] != 0) {
            pos[0]++;
        }
        pos[0]++;
    }
}
