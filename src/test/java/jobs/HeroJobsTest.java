package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Phone;
import standin.GameServer;
import standin.HeroRequests;
import standin.World;
import unnamed.BaseScreen;
import unnamed.CharacterScreen;
import unnamed.DigitDialScreen;
import unnamed.FormDefinition;
import unnamed.FormScreen2;
import unnamed.GridLayoutScreen;
import unnamed.InputForm;
import unnamed.InventoryPanel;
import unnamed.ItemBrowser;
import unnamed.ItemEditor;
import unnamed.ItemSlotScreen;
import unnamed.LookupForm;
import unnamed.MarketPanel;
import unnamed.MenuCommand;
import unnamed.MenuScreen;
import unnamed.PagedListScreen;
import unnamed.ProfileScreen;
import unnamed.ScreenStack;
import unnamed.TileMapScreen;

/**
 * Jobs J16-J22 (the hero screen, '*' on the map, and the units browser, game menu entry 3) through
 * the client as IDR starts it, against the stand-in server. Aldric leads 4 spearmen (one squad,
 * code 1) and carries 3 bread and an iron sword.
 */
public class HeroJobsTest {
    private static final int HERO = 1001, SPEARMEN = 1, BARRACKS = 5003;
    private static final int BREAD = 1, HERB = 2, SWORD = 3;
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
    public void j16HeroSummaryAndQuest() throws Exception {
        ItemSlotScreen hero = hero();
        assertEquals("one slot per squad", 1, ((Object[]) get(hero, "slots")).length);
        assertEquals("Aldric, level 3", ((FormDefinition) get(hero, "header")).label);
        right(2);
        waitUntil(() -> hero.getItemCount() == 2, "two quests");
        phone.press('3');
        MenuCommand quest = (MenuCommand) phone.waitFor(MenuCommand.class, 5000);
        assertEquals(36903, quest.itemId);
        assertEquals("the first quest", 1, intAt(server.awaitReceived(62449, 1000).payload, 0));
        assertTrue(join(quest.items3).contains("wolves at the pond"));
    }

    @Test
    public void j17EatOneBreadFromTheBackpack() throws Exception {
        hero();
        right(7);
        phone.press('3');
        ItemEditor bag = (ItemEditor) phone.waitFor(ItemEditor.class, 5000);
        assertEquals(36942, bag.itemId);
        assertEquals("bread, the sword", 2, bag.items.size());
        phone.press('#');
        phone.waitFor(DigitDialScreen.class, 5000);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press('3');
        phone.waitFor(ItemEditor.class, 5000);
        phone.press('3');
        byte[] use = server.awaitReceived(62513, 5000).payload;
        assertEquals(BREAD, intAt(use, 0));
        assertEquals("one of three", 1, intAt(use, 4));
        waitUntil(() -> count(BREAD) == 2, "two bread left");
        assertEquals("12 + 5 energy", 17, aldric.energy);
    }

    @Test
    public void j18EquipAndTakeOffTheSword() throws Exception {
        hero();
        phone.press('3');
        MarketPanel kit = (MarketPanel) phone.waitFor(MarketPanel.class, 5000);
        assertEquals("the bag's caption, not the location's", "4/20", get(kit, "title"));
        right(2);
        phone.press('3');
        byte[] wear = server.awaitReceived(62082, 5000).payload;
        assertEquals(SPEARMEN, intAt(wear, 0));
        assertEquals(SWORD, intAt(wear, 4));
        assertEquals("the weapon slot", 11, wear[8]);
        // The reloaded bag strip starts at its blank first place: 3 takes off what the slot wears.
        waitUntil(() -> "3/20".equals(get(kit, "title")) && phone.screen() == kit, "the sword worn");
        phone.press('3');
        assertEquals(SWORD, intAt(server.awaitReceived(62083, 5000).payload, 4));
        waitUntil(() -> count(SWORD) == 1, "the sword back in the bag");
    }

    @Test
    public void j18WrongSlotIsRefusedAndTheBreadStays() throws Exception {
        hero();
        phone.press('3');
        BaseScreen kit = phone.waitFor(MarketPanel.class, 5000);
        phone.press(Phone.RIGHT);
        phone.press('3');
        assertEquals(BREAD, intAt(server.awaitReceived(62082, 5000).payload, 4));
        assertEquals(GameServer.KIND_MESSAGE, awaitSent(62082).kind);
        phone.waitFor(ScreenStack.class, 5000);
        assertEquals(3, count(BREAD));
        assertEquals(kit, unnamed.MainCanvas.instance.getActiveScreen());
    }

    @Test
    public void j19MoveTheSquadInTheFormation() throws Exception {
        hero();
        right(3);
        phone.press('3');
        GridLayoutScreen grid = (GridLayoutScreen) phone.waitFor(GridLayoutScreen.class, 5000);
        assertEquals(36904, grid.itemId);
        assertEquals("column", 0, ((FormDefinition) grid.items.elementAt(0)).findByKey(38).code);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.press('3');
        byte[] saved = server.awaitReceived(62113, 5000).payload;
        assertEquals(12, saved.length);
        assertEquals(SPEARMEN, intAt(saved, 0));
        assertEquals("column", 1, intAt(saved, 4));
        assertEquals("row", 0, intAt(saved, 8));
        phone.waitFor(ScreenStack.class, 5000);
        phone.press('1');
        phone.waitFor(GridLayoutScreen.class, 5000);
        phone.press('1');
        phone.waitFor(ItemSlotScreen.class, 5000);
        phone.press('3');
        GridLayoutScreen again = (GridLayoutScreen) phone.waitFor(GridLayoutScreen.class, 5000);
        assertTrue(again != grid);
        assertEquals("kept", 1, ((FormDefinition) again.items.elementAt(0)).findByKey(38).code);
    }

    @Test
    public void j19FormationAtTheBarracks() throws Exception {
        barracks(8);
        GridLayoutScreen grid = (GridLayoutScreen) phone.waitFor(GridLayoutScreen.class, 5000);
        assertEquals(36930, grid.itemId);
        assertEquals(BARRACKS, intAt(server.awaitReceived(62209, 1000).payload, 0));
        phone.press(Phone.FIRE);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.press('3');
        byte[] saved = server.awaitReceived(62213, 5000).payload;
        assertEquals("row", 1, intAt(saved, 8));
        phone.waitFor(ScreenStack.class, 5000);
    }

    @Test
    public void j20SpendAPointAndSavingTwiceAddsItOnce() throws Exception {
        CharacterScreen skills = skills();
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.press('3');
        byte[] first = server.awaitReceived(62145, 5000).payload;
        assertEquals(SPEARMEN, intAt(first, 0));
        assertEquals("free points left", 2, intAt(first, 4));
        assertEquals("strength", 16, u16At(first, 10));
        assertEquals("+1", 1, intAt(first, 12));
        awaitSent(62145);
        waitUntil(() -> phone.screen() == skills && !skills.dismissed, "the saved form");
        // The form keeps its numbers after a save, so a second save sends the same +1 again.
        phone.press('3');
        waitUntil(() -> received(62145).size() == 2, "the second save");
        Thread.sleep(300);
        settle(skills);
        phone.press('1');
        phone.waitFor(ItemSlotScreen.class, 5000);
        phone.press('3');
        CharacterScreen again = (CharacterScreen) phone.waitFor(CharacterScreen.class, 5000);
        assertTrue(again != skills);
        assertEquals("4 + 1", 5, ((FormDefinition) again.items.elementAt(0)).findByKey(16).code);
        assertEquals(2, ((FormDefinition) again.items.elementAt(0)).columnCount);
    }

    @Test
    public void j20RetrainAtTheBarracks() throws Exception {
        barracks(9);
        CharacterScreen trainer = (CharacterScreen) phone.waitFor(CharacterScreen.class, 5000);
        assertEquals(37016, trainer.itemId);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press('3');
        byte[] back = server.awaitReceived(62151, 5000).payload;
        assertEquals("strength -1", -1, intAt(back, 12));
        waitUntil(() -> aldric.gold == 245, "5 gold paid");
        waitUntil(() -> trainer.items.size() == 1
                && ((FormDefinition) trainer.items.elementAt(0)).findByKey(16).code == 3, "the form reloaded");
    }

    @Test
    public void j21DutyDismissAndRename() throws Exception {
        hero();
        right(4);
        phone.press('3');
        InventoryPanel duties = (InventoryPanel) phone.waitFor(InventoryPanel.class, 5000);
        assertEquals(36905, duties.itemId);
        phone.press(Phone.DOWN);
        phone.press('3');
        assertEquals("Guard the village", 1, intAt(server.awaitReceived(62130, 5000).payload, 4));
        awaitSent(62130);
        settle(duties);
        phone.press('1');
        phone.waitFor(ItemSlotScreen.class, 5000);
        right(2);
        phone.press('3');
        phone.waitFor(InventoryPanel.class, 5000);
        phone.press('3');
        LookupForm ask = (LookupForm) phone.waitFor(LookupForm.class, 5000);
        assertTrue(join(ask.items3), join(ask.items3).startsWith("Send one of Spearman x4 home?"));
        phone.press('3');
        assertEquals(SPEARMEN, intAt(server.awaitReceived(62210, 5000).payload, 0));
        waitUntil(() -> aldric.units.get(SPEARMEN) == 3, "one spearman sent home");
        phone.waitFor(InventoryPanel.class, 5000);
        phone.press('1');
        phone.waitFor(ItemSlotScreen.class, 5000);
        right(2);
        phone.press('3');
        phone.waitFor(InventoryPanel.class, 5000);
        phone.press('3');
        phone.waitFor(InputForm.class, 5000);
        Form form = phone.form();
        assertEquals("the list's name", "Spearman x3", ((TextField) form.get(0)).getString());
        ((TextField) form.get(0)).setString("Iron Guard");
        phone.command(Command.OK);
        byte[] name = server.awaitReceived(62148, 5000).payload;
        assertEquals(SPEARMEN, intAt(name, 0));
        phone.waitFor(InventoryPanel.class, 5000);
        assertEquals("Iron Guard x3", HeroRequests.squadName(server.getWorld(), aldric, SPEARMEN));
    }

    @Test
    public void j22GatherHerbsUntilTheSquadComesBack() throws Exception {
        ItemEditor jobs = jobs();
        phone.press('3');
        phone.waitFor(ProfileScreen.class, 5000);
        byte[] start = server.awaitReceived(62165, 5000).payload;
        assertEquals(SPEARMEN, intAt(start, 0));
        assertEquals("gather herbs", 1, u16At(start, 4));
        assertEquals("a count for the squad", SPEARMEN, intAt(awaitSent(61455).payload, 0));
        awaitSent(62175);
        waitUntil(() -> phone.screen() == jobs, "back at the jobs");
        assertEquals("one herb a tick, three ticks", 3, count(HERB));
    }

    @Test
    public void j22CallingTheSquadBackKeepsWhatItBrought() throws Exception {
        jobs();
        phone.press('3');
        phone.waitFor(ProfileScreen.class, 5000);
        awaitSent(61455);
        phone.press('1');
        assertEquals(SPEARMEN, intAt(server.awaitReceived(62168, 5000).payload, 0));
        Thread.sleep(2500);
        assertEquals(1, count(HERB));
        assertEquals("no more ticks", 1, sent(61455));
        assertEquals(0, sent(62175));
    }

    // ---------------------------------------------------------------- paths

    private void login() {
        phone = Phone.start();
        phone.waitFor(MenuScreen.class, 15000);
        phone.press(Phone.FIRE);
        phone.type("hero");
        phone.type("secret");
        phone.command(Command.OK);
        phone.waitFor(ItemBrowser.class, 10000);
        phone.press('3');
        phone.waitFor(TileMapScreen.class, 10000);
    }

    /** Logs in and opens the hero screen with '*' on the map. */
    private ItemSlotScreen hero() {
        login();
        phone.press('*');
        return (ItemSlotScreen) phone.waitFor(ItemSlotScreen.class, 10000);
    }

    private CharacterScreen skills() {
        hero();
        right(1);
        phone.press('3');
        CharacterScreen s = (CharacterScreen) phone.waitFor(CharacterScreen.class, 5000);
        assertEquals(36901, s.itemId);
        return s;
    }

    /** Walks into the barracks from below and opens its entry n. */
    private void barracks(int entry) throws Exception {
        aldric.x = 26;
        aldric.y = 18;
        login();
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        FormScreen2 form = (FormScreen2) phone.waitFor(FormScreen2.class, 10000);
        assertEquals(BARRACKS, ((Integer) get(form, "screenId")).intValue());
        // Some entries load a side list when chosen (a loading screen takes the next key).
        for (int i = 1; i <= entry; i++) {
            phone.press(Phone.RIGHT);
            int at = i;
            waitUntil(() -> form.selectedIndex == at, "entry " + at);
            settle(form);
        }
        phone.press('3');
    }

    /** Game menu entry 3 (units) and its first tab (jobs) for the spearmen. */
    private ItemEditor jobs() throws Exception {
        login();
        phone.press('9');
        phone.waitFor(PagedListScreen.class, 5000);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        ItemBrowser units = (ItemBrowser) phone.waitFor(ItemBrowser.class, 5000);
        assertEquals(36874, units.itemId);
        phone.press('3');
        ItemEditor jobs = (ItemEditor) phone.waitFor(ItemEditor.class, 5000);
        assertEquals(36907, jobs.itemId);
        assertEquals(SPEARMEN, intAt(server.awaitReceived(62161, 1000).payload, 0));
        return jobs;
    }

    /** Waits until the screen is shown and not waiting for a reply. */
    private void settle(BaseScreen s) throws Exception {
        Thread.sleep(150);
        waitUntil(() -> phone.screen() == s && !s.dismissed, "the screen back");
    }

    private void right(int n) {
        for (int i = 0; i < n; i++) {
            phone.press(Phone.RIGHT);
        }
    }

    // ---------------------------------------------------------------- look-ups

    private int count(int good) {
        synchronized (server.getWorld()) {
            Integer n = aldric.goods.get(good);
            return n == null ? 0 : n.intValue();
        }
    }

    private List<GameServer.Packet> received(int packetId) {
        Vector<GameServer.Packet> list = new Vector<GameServer.Packet>();
        for (GameServer.Packet p : server.getReceived()) {
            if (p.packetId == packetId) {
                list.add(p);
            }
        }
        return list;
    }

    private int sent(int packetId) {
        int n = 0;
        for (GameServer.Packet p : server.getSent()) {
            n += p.packetId == packetId ? 1 : 0;
        }
        return n;
    }

    private GameServer.Packet awaitSent(int packetId) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (GameServer.Packet p : server.getSent()) {
                if (p.packetId == packetId) {
                    return p;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + packetId + " sent");
    }

    private static String join(Object[] lines) {
        StringBuilder b = new StringBuilder();
        for (Object line : lines) {
            b.append(b.length() > 0 ? " " : "").append(line);
        }
        return b.toString();
    }

    private static Object get(Object o, String name) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("no field " + name);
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
