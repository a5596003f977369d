/*
 * Stand-in for the game server, which we do not have: the location screen's requests (location hub, goods, creatures, payments; jobs J12-J15).
 * A location is a FormScreen2 opened with formId = the map object's entity id and kind = its World.Location id
 * (or a child kind such as 1001); its entries are World.Location.actions, whose codes are the client's entry codes.
 * Also the RemoteListNode lists a location opens (36884, 36886, 36892, 36985, 37005, 37017, 37018), added to the
 * dispatch in SocialRequests.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import standin.GameServer.Fd;
import standin.GameServer.FdEntry;
import standin.GameServer.FdRecord;
import standin.GameServer.Out;
import standin.GameServer.Request;
import standin.GameServer.Session;
import standin.SocialRequests.ListRequest;

/** Handlers for the location screen's requests. */
public final class LocationRequests {

    /** Kind of the strongbox, a child FormScreen2 opened by entry code 2 (FormScreen2.onCommand). */
    public static final int KIND_STRONGBOX = 1001;
    /** Icon of a location entry: the client's generic icon range, one per entry code. */
    public static final int ENTRY_ICON_BASE = 32960;
    /** Unit details as InventoryPanel reads 62096 and 62211: readRecord(F,F,F,F,F,F,T,F,F,T). */
    public static final Fd UNIT_DETAIL = Fd.of(false, false, false, false, false, false, true, false, false, true);
    /** A recruit as InventoryPanel reads 62001: readRecord(T,T,F,F,F,F,T,F,F,T). */
    public static final Fd RECRUIT = Fd.of(true, true, false, false, false, false, true, false, false, true);
    /** FD entry keys the client looks for: current and maximum health (heal slider), duty. */
    public static final int KEY_CURRENT = 26;
    public static final int KEY_MAX = 5;
    public static final int KEY_DUTY = 37;
    /** Goods categories (61987 side list of the market): food and herbs, arms and armour. */
    public static final int FOOD = 1;
    public static final int ARMS = 2;
    /** Gold per health point healed at the inn; coins per energy point thrown in the well. */
    public static final int HEAL_PRICE = 1;
    public static final int COINS_PER_ENERGY = 5;

    /** Rumours (62352) and standing orders (62356): code -> {title, text}; codes do not overlap. */
    static final Map<Integer, String[]> NOTES = new LinkedHashMap<Integer, String[]>();
    /** Tasks at the inn (62432): code -> {title, text, good id, count, reward}. */
    static final Map<Integer, String[]> TASKS = new LinkedHashMap<Integer, String[]>();
    /** Duties a unit can be given (62129), code = index. */
    static final String[] DUTIES = {"Rest", "Guard the village", "Escort the carts", "Train"};
    /** Patrols of the barracks roster (36892). */
    static final String[] PATROLS = {"Night watch", "Bridge patrol", "Market guard"};
    /** Rooms of the inn (36886): price -> name. */
    static final int[] ROOM_PRICES = {10, 25};
    static final String[] ROOMS = {"Small room", "Best room"};
    /** Wishes at the well (37005). */
    static final String[] WISHES = {"Wish for health", "Wish for strength", "Wish for gold"};

    static {
        NOTES.put(Integer.valueOf(1), new String[] {"Wolves at the pond",
            "Three grey wolves came down to the pond last week. The guard says they are hungry, not mad."});
        NOTES.put(Integer.valueOf(2), new String[] {"Tilda's prices",
            "Tilda buys back goods at half the price she sells them for. She never pays more."});
        NOTES.put(Integer.valueOf(3), new String[] {"The old chest",
            "There is a locked chest in the grass south-west of the village. Nobody has the key."});
        NOTES.put(Integer.valueOf(11), new String[] {"Standing orders",
            "Every unit keeps the duty it was given here. Report wolves to Guard Bertram."});
        NOTES.put(Integer.valueOf(12), new String[] {"Pay",
            "Recruits are paid once, when hired. Dismissed units are not paid back."});
        TASKS.put(Integer.valueOf(1), new String[] {"Bread for the guard",
            "Guard Bertram has not eaten all day. Bring him one loaf of bread.", "1", "1", "8"});
        TASKS.put(Integer.valueOf(2), new String[] {"Herbs for the healer",
            "The healer needs two healing herbs for the wounded.", "2", "2", "30"});
    }

    /** This area's world state, kept beside World so that a new server starts fresh. */
    static final class State {
        /** Character id -> gold in the strongbox; the standing order per character. */
        final Map<Integer, Integer> strongbox = new LinkedHashMap<Integer, Integer>();
        final Map<Integer, Integer> standingOrder = new LinkedHashMap<Integer, Integer>();
        /** Character id -> unit type -> health missing from that squad. */
        final Map<Integer, Map<Integer, Integer>> damage = new LinkedHashMap<Integer, Map<Integer, Integer>>();
        /** "character id:unit code" -> duty index. */
        final Map<String, Integer> duties = new LinkedHashMap<String, Integer>();
        /** Character id -> location form id -> unit type -> count left there. */
        final Map<Integer, Map<Integer, Map<Integer, Integer>>> garrison =
                new LinkedHashMap<Integer, Map<Integer, Map<Integer, Integer>>>();
        /** Location form id -> unit types waiting to be hired. */
        final Map<Integer, List<Integer>> recruits = new LinkedHashMap<Integer, List<Integer>>();
        /** Character id -> room index rented at the inn. */
        final Map<Integer, Integer> rooms = new LinkedHashMap<Integer, Integer>();
        /** Character id -> patrol index. */
        final Map<Integer, Integer> patrols = new LinkedHashMap<Integer, Integer>();
        /** "character:task" of tasks accepted. */
        final List<String> tasks = new ArrayList<String>();
    }

    private static final Map<World, State> STATES = new WeakHashMap<World, State>();
    /** Session -> {form id, kind} of the location it last asked about. */
    private static final Map<Session, int[]> HERE = new WeakHashMap<Session, int[]>();

    private LocationRequests() {
    }

    public static void register(GameServer server) {
        // J12 the location hub
        server.register(61986, LocationRequests::entries);
        server.register(61987, LocationRequests::title);
        server.register(61988, LocationRequests::leave);
        server.register(61991, LocationRequests::leave);
        server.register(62224, LocationRequests::money);
        server.register(62272, LocationRequests::carts);
        server.register(62273, LocationRequests::travel);
        server.register(62352, LocationRequests::rumours);
        server.register(62356, LocationRequests::orders);
        server.register(62353, LocationRequests::noteText);
        server.register(62354, LocationRequests::askMore);
        server.register(62432, LocationRequests::tasks);
        server.register(62433, LocationRequests::taskText);
        server.register(62434, LocationRequests::acceptTask);
        server.register(62528, LocationRequests::sleep);
        server.register(62337, LocationRequests::help);
        server.register(62624, LocationRequests::searchForm);
        server.register(62579, LocationRequests::search);
        // Back on the map (a new TileMapScreen asks 61980) the session is at no location.
        final GameServer.Handler player = server.handler(61980);
        server.register(61980, r -> {
            synchronized (HERE) {
                HERE.remove(r.session);
            }
            if (player != null) {
                player.handle(r);
            }
        });
        // J13 goods
        server.register(58080, LocationRequests::buyList);
        server.register(62178, LocationRequests::sellList);
        server.register(62180, LocationRequests::exchangeList);
        server.register(62186, LocationRequests::goodText);
        server.register(62187, LocationRequests::goodText);
        server.register(62188, LocationRequests::offerText);
        server.register(62177, LocationRequests::buy);
        server.register(62179, LocationRequests::sell);
        server.register(62181, LocationRequests::exchange);
        // J14 creatures
        server.register(62099, LocationRequests::woundedUnits);
        server.register(62096, LocationRequests::unitHealth);
        server.register(62097, LocationRequests::heal);
        server.register(62000, LocationRequests::recruitIds);
        server.register(62001, LocationRequests::recruit);
        server.register(62002, LocationRequests::hire);
        server.register(62217, LocationRequests::leaveUnit);
        server.register(62218, LocationRequests::takeBack);
        // The hero's units, also for the hero screens (J21; HeroRequests names the squads and
        // reads damage and duties from State).
        server.register(61443, LocationRequests::heroUnits);
        server.register(62209, LocationRequests::placeUnits);
        server.register(62211, LocationRequests::unitDetail);
        server.register(62128, LocationRequests::unitDuty);
        server.register(62129, LocationRequests::dutyList);
        server.register(62130, LocationRequests::assignDuty);
        server.register(62210, LocationRequests::dismiss);
        // J15 amounts
        server.register(62225, LocationRequests::throwCoins);
        server.register(62200, LocationRequests::deposit);
        server.register(62201, LocationRequests::withdraw);
        server.register(62657, LocationRequests::standingOrder);
        // Lists the location opens (RemoteListNode, dispatched by SocialRequests)
        SocialRequests.addList(36884, GUESTS);
        SocialRequests.addList(36886, ROOM_LIST);
        SocialRequests.addList(36892, ROSTER);
        SocialRequests.addList(36985, SEARCH);
        SocialRequests.addList(37005, WISH_LIST);
        SocialRequests.addList(37017, SPARRING);
        SocialRequests.addList(37018, HALL_OF_FAME);
    }

    // ---------------------------------------------------------------- state and look-ups

    /** The area's state of a world (locks the world first, as every handler does). */
    static State state(World world) {
        synchronized (world) {
            return stateOf(world);
        }
    }

    private static State stateOf(World world) {
        synchronized (STATES) {
            State s = STATES.get(world);
            if (s == null) {
                s = new State();
                seed(world, s);
                STATES.put(world, s);
            }
            return s;
        }
    }

    /** Aldric's spearmen are wounded, and he has left an archer in the inn's stable. */
    private static void seed(World world, State s) {
        World.Character aldric = world.findCharacter(1001);
        if (aldric != null) {
            squad(s.damage, aldric.id).put(Integer.valueOf(1), Integer.valueOf(25));
            garrison(s, aldric.id, 5001).put(Integer.valueOf(2), Integer.valueOf(1));
        }
    }

    private static Map<Integer, Integer> squad(Map<Integer, Map<Integer, Integer>> map, int key) {
        Map<Integer, Integer> m = map.get(Integer.valueOf(key));
        if (m == null) {
            m = new LinkedHashMap<Integer, Integer>();
            map.put(Integer.valueOf(key), m);
        }
        return m;
    }

    private static Map<Integer, Integer> garrison(State s, int characterId, int formId) {
        Map<Integer, Map<Integer, Integer>> places = s.garrison.get(Integer.valueOf(characterId));
        if (places == null) {
            places = new LinkedHashMap<Integer, Map<Integer, Integer>>();
            s.garrison.put(Integer.valueOf(characterId), places);
        }
        return squad(places, formId);
    }

    private static int get(Map<Integer, Integer> m, int key) {
        Integer v = m.get(Integer.valueOf(key));
        return v == null ? 0 : v.intValue();
    }

    /** Adds delta to a count, dropping it at 0. */
    private static void add(Map<Integer, Integer> m, int key, int delta) {
        int v = get(m, key) + delta;
        if (v <= 0) {
            m.remove(Integer.valueOf(key));
        } else {
            m.put(Integer.valueOf(key), Integer.valueOf(v));
        }
    }

    /** The character of the session, or null after answering with a message. */
    private static World.Character character(Request r) {
        World.Character c = r.session.character;
        if (c == null) {
            r.session.replyMessage(r, "Choose a character first.");
        }
        return c;
    }

    /** The location a form id (entity id) opens, or null. */
    static World.Location location(World world, int formId) {
        World.Entity e = world.findEntity(formId);
        return e == null ? null : world.locations.get(Integer.valueOf(e.locationId));
    }

    /** The form id the session last asked 61986/61987 about, or -1. */
    static int here(Session s) {
        synchronized (HERE) {
            int[] h = HERE.get(s);
            return h == null ? -1 : h[0];
        }
    }

    private static void setHere(Session s, int formId, int kind) {
        synchronized (HERE) {
            HERE.put(s, new int[] {formId, kind});
        }
    }

    private static String unitName(World.Unit u, int count) {
        return count == 1 ? u.name : u.name + " x" + count;
    }

    /**
     * Units left at a stable have codes of their own, form id x 10 + unit type (the hero's own
     * units are coded by their unit type), so every request about one says where it stands.
     */
    static int garrisonCode(int formId, int type) {
        return formId * 10 + type;
    }

    // ---------------------------------------------------------------- J12 the location hub

    /** The entries of a location and kind: the place's actions, or the strongbox's. */
    static Map<String, Integer> actions(World world, State st, World.Character c, int formId, int kind) {
        Map<String, Integer> list = new LinkedHashMap<String, Integer>();
        if (kind == KIND_STRONGBOX) {
            list.put("Deposit", Integer.valueOf(26));
            list.put("Withdraw", Integer.valueOf(27));
            list.put("Standing order", Integer.valueOf(40));
            return list;
        }
        World.Location place = location(world, formId);
        if (place == null) {
            list.put("Leave", Integer.valueOf(15));
            return list;
        }
        for (Map.Entry<String, Integer> a : place.actions.entrySet()) {
            if (a.getValue().intValue() == 9 && c != null && st.rooms.containsKey(Integer.valueOf(c.id))) {
                list.put("Sleep in your room", Integer.valueOf(14));
            } else {
                list.put(a.getKey(), a.getValue());
            }
        }
        return list;
    }

    /** 61986 i32 formId, u16 kind, u8 flag -> i32 formId, u8 mode 0, NCI entries (name, code, icon). */
    static void entries(Request r) throws IOException {
        int formId = r.i32();
        int kind = r.u16();
        r.u8();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        setHere(r.session, formId, kind);
        World world = r.session.server.getWorld();
        Out out = new Out().i32(formId).u8(0);
        synchronized (world) {
            for (Map.Entry<String, Integer> a : actions(world, state(world), c, formId, kind).entrySet()) {
                out.nci(a.getKey(), a.getValue().intValue(), ENTRY_ICON_BASE + a.getValue().intValue());
            }
        }
        r.session.reply(r, out);
    }

    /**
     * 61987 i32 formId, u16 kind -> Z title, u16 sound, i32 counter (strongbox), i32 saved
     * amount (standing order), Z description, u16 0 table rows, NC side list (the goods
     * categories at the market).
     */
    static void title(Request r) throws IOException {
        int formId = r.i32();
        int kind = r.u16();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        Out out = new Out();
        synchronized (world) {
            State st = state(world);
            World.Location place = location(world, formId);
            String title = place == null ? "Nowhere in particular" : place.name;
            String text = place == null ? "There is nothing to do here." : place.description;
            if (kind == KIND_STRONGBOX) {
                title = "Strongbox";
                text = "The innkeeper keeps your gold safe. Use 5 to set the amount and 3 to move it.";
            }
            out.z(title).u16(0).i32(get(st.strongbox, c.id)).i32(get(st.standingOrder, c.id)).z(text).u16(0);
            if (place != null && !place.goodsForSale.isEmpty() && kind != KIND_STRONGBOX) {
                out.nc("Food and herbs", FOOD).nc("Arms and armour", ARMS);
            }
        }
        r.session.reply(r, out);
    }

    /** 61988 / 61991 i32 formId -> empty; the client goes back to the map. */
    static void leave(Request r) throws IOException {
        r.i32();
        synchronized (HERE) {
            HERE.remove(r.session);
        }
        r.session.reply(r, new byte[0]);
    }

    /** 62224 E -> i32 gold of the character. */
    static void money(Request r) throws IOException {
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        synchronized (world) {
            r.session.reply(r, new Out().i32(c.gold));
        }
    }

    /** The cell in front of (below) a building, where travellers arrive. */
    private static int[] doorstep(World.Entity e) {
        return new int[] {e.x + e.width / 2, e.y + e.height};
    }

    /** Fare of the cart from one building to another: 1 gold per 4 cells, at least 2. */
    static int fare(World.Entity from, World.Entity to) {
        int d = Math.abs(from.x - to.x) + Math.abs(from.y - to.y);
        return Math.max(2, d / 4);
    }

    /** 62272 i32 formId -> {Z destination, i32 code (its form id), i32 fare}*. */
    static void carts(Request r) throws IOException {
        int formId = r.i32();
        World world = r.session.server.getWorld();
        Out out = new Out();
        synchronized (world) {
            World.Entity from = world.findEntity(formId);
            for (World.Entity e : world.entities) {
                if (e.locationId > 0 && e.id != formId && from != null) {
                    out.z("To " + e.name).i32(e.id).i32(fare(from, e));
                }
            }
        }
        r.session.reply(r, out);
    }

    /**
     * 62273 i32 destination form id -> i32 form id, u16 kind: the fare is paid, the character
     * stands at the destination's door and its location opens.
     */
    static void travel(Request r) throws IOException {
        int to = r.i32();
        Session s = r.session;
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = s.server.getWorld();
        byte[] record;
        World.Entity dest;
        synchronized (world) {
            dest = world.findEntity(to);
            World.Entity from = world.findEntity(here(s));
            if (dest == null || dest.locationId <= 0 || from == null) {
                s.replyMessage(r, "No cart goes there.");
                return;
            }
            int fare = fare(from, dest);
            if (c.gold < fare) {
                s.replyMessage(r, "The carter wants " + fare + " gold. You have " + c.gold + ".");
                return;
            }
            c.gold -= fare;
            int[] door = doorstep(dest);
            c.x = door[0];
            c.y = door[1];
            c.direction = 0;
            record = MapRequests.entityRecord(c.toEntity());
        }
        setHere(s, dest.id, dest.speed);
        s.reply(r, new Out().i32(dest.id).u16(dest.speed));
        if (s.onMap) {
            s.server.broadcast(s, 61972, record);
        }
    }

    private static void notes(Request r, int first, int last) throws IOException {
        Out out = new Out();
        for (Map.Entry<Integer, String[]> n : NOTES.entrySet()) {
            int code = n.getKey().intValue();
            if (code >= first && code <= last) {
                out.nc(n.getValue()[0], code);
            }
        }
        r.session.reply(r, out);
    }

    /** 62352 i32 formId -> NC rumours told at the inn. */
    static void rumours(Request r) throws IOException {
        r.i32();
        notes(r, 1, 9);
    }

    /** 62356 i32 formId -> NC standing orders posted at the barracks. */
    static void orders(Request r) throws IOException {
        r.i32();
        notes(r, 11, 19);
    }

    /** 62353 i32 code -> i32 code, Z text of a rumour or order. */
    static void noteText(Request r) throws IOException {
        int code = r.i32();
        String[] n = NOTES.get(Integer.valueOf(code));
        r.session.reply(r, new Out().i32(code).z(n == null ? "Nobody knows anything about that." : n[1]));
    }

    /** 62354 i32 formId, i32 code -> Z message: 2 gold buys a round and the rest of the story. */
    static void askMore(Request r) throws IOException {
        r.i32();
        int code = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        String[] n = NOTES.get(Integer.valueOf(code));
        World world = r.session.server.getWorld();
        String text;
        synchronized (world) {
            if (c.gold < 2) {
                text = "Nobody talks to a guest who cannot buy a round.";
            } else {
                c.gold -= 2;
                text = "You buy a round (2 gold). " + (n == null ? "Nobody knows more." : "About \"" + n[0]
                        + "\": ask Guard Bertram, he was there.");
            }
        }
        r.session.reply(r, new Out().z(text));
    }

    /** 62432 i32 formId, u16 kind -> NC tasks offered (those not yet done). */
    static void tasks(Request r) throws IOException {
        r.i32();
        r.u16();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        Out out = new Out();
        synchronized (world) {
            State st = state(world);
            for (Map.Entry<Integer, String[]> t : TASKS.entrySet()) {
                if (!st.tasks.contains(c.id + ":" + t.getKey() + ":done")) {
                    out.nc(t.getValue()[0], t.getKey().intValue());
                }
            }
        }
        r.session.reply(r, out);
    }

    /** 62433 i32 code -> i32 code, Z task text with what it asks and pays. */
    static void taskText(Request r) throws IOException {
        int code = r.i32();
        String[] t = TASKS.get(Integer.valueOf(code));
        World world = r.session.server.getWorld();
        String text = "That task is gone.";
        if (t != null) {
            World.Good g = world.goods.get(Integer.valueOf(Integer.parseInt(t[2])));
            text = t[1] + " Bring " + t[3] + " x " + g.name + ", get " + t[4] + " gold.";
        }
        r.session.reply(r, new Out().i32(code).z(text));
    }

    /**
     * 62434 i32 code -> empty (back to the location) when the task is handed in: the goods are
     * taken and the reward paid; otherwise a message saying what is still missing.
     */
    static void acceptTask(Request r) throws IOException {
        int code = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        String[] t = TASKS.get(Integer.valueOf(code));
        if (t == null) {
            r.session.replyMessage(r, "That task is gone.");
            return;
        }
        World world = r.session.server.getWorld();
        int good = Integer.parseInt(t[2]);
        int count = Integer.parseInt(t[3]);
        synchronized (world) {
            State st = state(world);
            if (get(c.goods, good) < count) {
                String key = c.id + ":" + code;
                if (!st.tasks.contains(key)) {
                    st.tasks.add(key);
                }
                r.session.replyMessage(r, "Task taken: bring " + count + " x " + world.goods.get(Integer.valueOf(good)).name
                        + ". You have " + get(c.goods, good) + ".");
                return;
            }
            add(c.goods, good, -count);
            c.gold += Integer.parseInt(t[4]);
            st.tasks.add(c.id + ":" + code + ":done");
        }
        r.session.reply(r, new byte[0]);
    }

    /** 62528 i32 formId -> message: a night in the rented room restores health (best room: energy too). */
    static void sleep(Request r) throws IOException {
        r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        synchronized (world) {
            Integer room = state(world).rooms.remove(Integer.valueOf(c.id));
            if (room == null) {
                r.session.replyMessage(r, "You have no room here.");
                return;
            }
            c.hp = c.maxHp;
            if (room.intValue() == 1) {
                c.energy = c.maxEnergy;
            }
        }
        r.session.replyMessage(r, "You sleep well. The room is free again.");
    }

    /** 62337 i32 formId, u16 kind -> Z help for the location. */
    static void help(Request r) throws IOException {
        int formId = r.i32();
        int kind = r.u16();
        World world = r.session.server.getWorld();
        World.Location place = location(world, formId);
        String text = "4 and 6 choose what to do, 2 and 8 choose in its list, 3 does it, 5 sets an amount, "
                + "9 watches a fight nearby, 1 leaves.";
        if (kind == KIND_STRONGBOX) {
            text = "Deposit moves gold into the box, Withdraw takes it out. 5 sets the amount. " + text;
        } else if (place != null) {
            text = place.name + ": " + place.description + " " + text;
        }
        r.session.reply(r, new Out().z(text));
    }

    /** 62624 E -> one record (Z text, u16 icon) that prefills the search form (InputForm 36984). */
    static void searchForm(Request r) throws IOException {
        r.session.reply(r, new Out().z("").u16(0));
    }

    /**
     * 62579 Z text typed, Z "" -> empty: the search form (InputForm 36984) goes on to the goods
     * found (RemoteListNode 36985). ServiceRequests answers 62579 while a hero is being named.
     */
    static void search(Request r) throws IOException {
        r.session.reply(r, new byte[0]);
    }

    // ---------------------------------------------------------------- J13 goods

    private static boolean inCategory(World.Good g, int category) {
        boolean food = g.icon == World.ICON_BREAD || g.icon == World.ICON_HERB;
        return category == FOOD ? food : category == ARMS ? !food : true;
    }

    /** Goods sold at a form id's location in a category. */
    private static List<World.Good> forSale(World world, int formId, int category) {
        List<World.Good> list = new ArrayList<World.Good>();
        World.Location place = location(world, formId);
        if (place != null) {
            for (Integer id : place.goodsForSale) {
                World.Good g = world.goods.get(id);
                if (g != null && inCategory(g, category)) {
                    list.add(g);
                }
            }
        }
        return list;
    }

    /** Goods in the character's bag (HeroRequests.BAG_SIZE at most). */
    static int bagLoad(World.Character c) {
        int n = 0;
        for (Integer count : c.goods.values()) {
            n += count.intValue();
        }
        return n;
    }

    /** What the market pays for one: half the price. */
    static int offer(World.Good g) {
        return g.price / 2;
    }

    /**
     * 58080 i32 formId, u16 category -> {Z name, i32 good id, u16 icon, i32 1 (amount to buy),
     * i32 count owned}*.
     */
    static void buyList(Request r) throws IOException {
        int formId = r.i32();
        int category = r.u16();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        Out out = new Out();
        synchronized (world) {
            for (World.Good g : forSale(world, formId, category)) {
                out.z(g.name + " (" + g.price + " gold)").i32(g.id).u16(g.icon).i32(1).i32(get(c.goods, g.id));
            }
        }
        r.session.reply(r, out);
    }

    /**
     * 62178 i32 formId, u16 category -> goods the character owns that the market takes: {Z name,
     * i32 good id, u16 icon, i32 price offered for one, i32 count owned}*.
     */
    static void sellList(Request r) throws IOException {
        int formId = r.i32();
        int category = r.u16();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        Out out = new Out();
        synchronized (world) {
            for (World.Good g : forSale(world, formId, category)) {
                int have = get(c.goods, g.id);
                if (have > 0) {
                    out.z(g.name).i32(g.id).u16(g.icon).i32(offer(g)).i32(have);
                }
            }
        }
        r.session.reply(r, out);
    }

    /**
     * Exchange offers for the goods of a category against those of the other one, worth at least
     * as much: {code (give id x 100 + get id), give id, give count, get id, get count}.
     */
    private static List<int[]> offers(World world, int formId, int category) {
        List<int[]> list = new ArrayList<int[]>();
        for (World.Good give : forSale(world, formId, category)) {
            for (World.Good get : forSale(world, formId, category == FOOD ? ARMS : FOOD)) {
                int[] n = counts(give, get);
                list.add(new int[] {give.id * 100 + get.id, give.id, n[0], get.id, n[1]});
            }
        }
        return list;
    }

    /** How many to give and to get when exchanging one good for another. */
    private static int[] counts(World.Good give, World.Good get) {
        return give.price >= get.price ? new int[] {1, give.price / get.price}
                : new int[] {(get.price + give.price - 1) / give.price, 1};
    }

    private static String offerName(World world, int[] o) {
        return o[2] + " " + world.goods.get(Integer.valueOf(o[1])).name + " for " + o[4] + " "
                + world.goods.get(Integer.valueOf(o[3])).name;
    }

    /** 62180 i32 formId, u16 category -> {Z offer, i32 offer code, u16 icon of the good received}*. */
    static void exchangeList(Request r) throws IOException {
        int formId = r.i32();
        int category = r.u16();
        World world = r.session.server.getWorld();
        Out out = new Out();
        synchronized (world) {
            for (int[] o : offers(world, formId, category)) {
                out.z(offerName(world, o)).i32(o[0]).u16(world.goods.get(Integer.valueOf(o[3])).icon);
            }
        }
        r.session.reply(r, out);
    }

    /** 62186 / 62187 i32 good id -> i32 good id, Z description with prices. */
    static void goodText(Request r) throws IOException {
        int id = r.i32();
        World.Good g = r.session.server.getWorld().goods.get(Integer.valueOf(id));
        String text = g == null ? "Unknown goods." : g.description + " Sold for " + g.price + " gold, bought back for "
                + offer(g) + ".";
        r.session.reply(r, new Out().i32(id).z(text));
    }

    /** 62188 i32 offer code -> i32 offer code, Z description of the exchange. */
    static void offerText(Request r) throws IOException {
        int code = r.i32();
        World world = r.session.server.getWorld();
        World.Good give = world.goods.get(Integer.valueOf(code / 100));
        World.Good get = world.goods.get(Integer.valueOf(code % 100));
        String text = "Unknown offer.";
        if (give != null && get != null) {
            int[] n = counts(give, get);
            text = "You give " + n[0] + " x " + give.name + " (" + give.price + " gold each) and get " + n[1] + " x "
                    + get.name + " (" + get.price + " gold each).";
        }
        r.session.reply(r, new Out().i32(code).z(text));
    }

    /** 62177 i32 formId, i32 good id, i32 amount -> empty (the list reloads) or a message. */
    static void buy(Request r) throws IOException {
        int formId = r.i32();
        int id = r.i32();
        int amount = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        synchronized (world) {
            World.Good g = world.goods.get(Integer.valueOf(id));
            World.Location place = location(world, formId);
            if (g == null || place == null || !place.goodsForSale.contains(Integer.valueOf(id))) {
                r.session.replyMessage(r, "That is not sold here.");
                return;
            }
            if (amount <= 0) {
                r.session.replyMessage(r, "Set how many to buy with #.");
                return;
            }
            if (bagLoad(c) + amount > HeroRequests.BAG_SIZE) {
                r.session.replyMessage(r, "Your bag holds " + HeroRequests.BAG_SIZE + " things and has " + bagLoad(c) + ".");
                return;
            }
            long cost = (long) g.price * amount;
            if (cost > c.gold) {
                r.session.replyMessage(r, amount + " x " + g.name + " cost " + cost + " gold. You have " + c.gold + ".");
                return;
            }
            c.gold -= (int) cost;
            add(c.goods, id, amount);
        }
        r.session.reply(r, new byte[0]);
    }

    /**
     * 62179 i32 formId, i32 good id, i32 amount, i32 price for one -> empty or a message. The
     * market pays the price asked if it is not above its offer.
     */
    static void sell(Request r) throws IOException {
        int formId = r.i32();
        int id = r.i32();
        int amount = r.i32();
        int price = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        synchronized (world) {
            World.Good g = world.goods.get(Integer.valueOf(id));
            World.Location place = location(world, formId);
            if (g == null || place == null || !place.goodsForSale.contains(Integer.valueOf(id))) {
                r.session.replyMessage(r, "Nobody here buys that.");
                return;
            }
            if (amount <= 0 || amount > get(c.goods, id)) {
                r.session.replyMessage(r, "You have " + get(c.goods, id) + " x " + g.name + ".");
                return;
            }
            if (price > offer(g)) {
                r.session.replyMessage(r, "Nobody pays " + price + " gold for one " + g.name + ". The offer is " + offer(g)
                        + ".");
                return;
            }
            add(c.goods, id, -amount);
            c.gold += amount * price;
        }
        r.session.reply(r, new byte[0]);
    }

    /** 62181 i32 formId, i32 offer code -> empty or a message. */
    static void exchange(Request r) throws IOException {
        int formId = r.i32();
        int code = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        synchronized (world) {
            int[] offer = null;
            for (int category = FOOD; category <= ARMS; category++) {
                for (int[] o : offers(world, formId, category)) {
                    if (o[0] == code) {
                        offer = o;
                    }
                }
            }
            if (offer == null) {
                r.session.replyMessage(r, "That offer is gone.");
                return;
            }
            if (get(c.goods, offer[1]) < offer[2]) {
                r.session.replyMessage(r, "You need " + offerName(world, offer).split(" for ")[0] + ".");
                return;
            }
            if (bagLoad(c) - offer[2] + offer[4] > HeroRequests.BAG_SIZE) {
                r.session.replyMessage(r, "Your bag is too full for that.");
                return;
            }
            add(c.goods, offer[1], -offer[2]);
            add(c.goods, offer[3], offer[4]);
        }
        r.session.reply(r, new byte[0]);
    }

    // ---------------------------------------------------------------- J14 creatures

    /** The hero's squads (one entry per unit type) as NCI: name (HeroRequests.squadName), type, icon. */
    private static void heroEntries(Out out, World world, World.Character c) {
        for (Integer type : new ArrayList<Integer>(c.units.keySet())) {
            World.Unit u = world.units.get(type);
            if (u != null && get(c.units, u.id) > 0) {
                out.nci(HeroRequests.squadName(world, c, u.id), u.id, u.icon);
            }
        }
    }

    /** 61443 E -> i32 character id, NCI the hero's units. */
    static void heroUnits(Request r) throws IOException {
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        Out out = new Out().i32(c.id);
        synchronized (world) {
            heroEntries(out, world, c);
        }
        r.session.reply(r, out);
    }

    /** 62099 E -> i32 character id, NCI the hero's units (InventoryPanel 36879, heal). */
    static void woundedUnits(Request r) throws IOException {
        heroUnits(r);
    }

    /** Health of the hero's squad of a unit type: {now, full}. */
    static int[] health(World world, World.Character c, int type) {
        World.Unit u = world.units.get(Integer.valueOf(type));
        int max = u == null ? 0 : u.hp * get(c.units, type);
        return new int[] {Math.max(0, max - get(squad(state(world).damage, c.id), type)), max};
    }

    /** Before one unit leaves the hero's squad: its wounds are capped at what the rest can carry. */
    private static void shrink(World world, World.Character c, int type) {
        Map<Integer, Integer> damage = squad(state(world).damage, c.id);
        World.Unit u = world.units.get(Integer.valueOf(type));
        int rest = u == null ? 0 : u.hp * (get(c.units, type) - 1);
        if (get(damage, type) > rest) {
            add(damage, type, rest - get(damage, type));
        }
    }

    /** 62096 i32 unit type -> FD {26 "Health" now, 5 "Full health"} of the hero's squad. */
    static void unitHealth(Request r) throws IOException {
        int type = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        FdRecord rec = new FdRecord(type);
        synchronized (world) {
            int[] h = health(world, c, type);
            rec.entries.add(new FdEntry(KEY_CURRENT, "Health", h[0]));
            rec.entries.add(new FdEntry(KEY_MAX, "Full health", h[1]));
        }
        r.session.reply(r, new Out().fd(UNIT_DETAIL, rec));
    }

    /**
     * 62097 i32 unit type, i32 health wanted -> i32 unit type, i32 health now. Each point costs
     * HEAL_PRICE gold; the health wanted is capped at full health.
     */
    static void heal(Request r) throws IOException {
        int type = r.i32();
        int wanted = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        int now;
        synchronized (world) {
            int[] h = health(world, c, type);
            now = h[0];
            int points = Math.min(wanted, h[1]) - now;
            if (points > 0) {
                if (points * HEAL_PRICE > c.gold) {
                    r.session.replyMessage(r, "Healing " + points + " points costs " + points * HEAL_PRICE + " gold. You have "
                            + c.gold + ".");
                    return;
                }
                c.gold -= points * HEAL_PRICE;
                add(squad(state(world).damage, c.id), type, -points);
                now += points;
            }
        }
        r.session.reply(r, new Out().i32(type).i32(now));
    }

    /** The recruits waiting at a place; a place with none gets a new batch of its unitsForHire. */
    private static List<Integer> recruits(World world, State st, int formId) {
        List<Integer> list = st.recruits.get(Integer.valueOf(formId));
        if (list == null || list.isEmpty()) {
            list = new ArrayList<Integer>();
            World.Location place = location(world, formId);
            if (place != null) {
                list.addAll(place.unitsForHire);
            }
            st.recruits.put(Integer.valueOf(formId), list);
        }
        return list;
    }

    /** 62000 i32 formId -> i32 recruit id (= unit type) for each recruit waiting there. */
    static void recruitIds(Request r) throws IOException {
        int formId = r.i32();
        World world = r.session.server.getWorld();
        Out out = new Out();
        synchronized (world) {
            for (Integer id : recruits(world, state(world), formId)) {
                out.i32(id.intValue());
            }
        }
        r.session.reply(r, out);
    }

    /**
     * 62001 i32 recruit id -> FD(T,T,...): key, icon, entries {0 cost, 1 health, 2 attack}, alt
     * {3 how many the hero has}.
     */
    static void recruit(Request r) throws IOException {
        int id = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        FdRecord rec = new FdRecord(id);
        synchronized (world) {
            World.Unit u = world.units.get(Integer.valueOf(id));
            if (u == null) {
                r.session.replyMessage(r, "That recruit has left.");
                return;
            }
            rec.tag = u.icon;
            rec.entries.add(new FdEntry(0, u.name + ", costs", u.cost));
            rec.entries.add(new FdEntry(1, "Health", u.hp));
            rec.entries.add(new FdEntry(2, "Attack", u.attack));
            rec.alt.add(new FdEntry(3, "You have", get(c.units, id)));
        }
        r.session.reply(r, new Out().fd(RECRUIT, rec));
    }

    /** 62002 i32 formId, i32 recruit id -> i32 character id, i32 recruit id (leaves the list). */
    static void hire(Request r) throws IOException {
        int formId = r.i32();
        int id = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        synchronized (world) {
            List<Integer> list = recruits(world, state(world), formId);
            World.Unit u = world.units.get(Integer.valueOf(id));
            if (u == null || !list.contains(Integer.valueOf(id))) {
                r.session.replyMessage(r, "That recruit has left.");
                return;
            }
            if (u.cost > c.gold) {
                r.session.replyMessage(r, "A " + u.name + " costs " + u.cost + " gold. You have " + c.gold + ".");
                return;
            }
            c.gold -= u.cost;
            add(c.units, id, 1);
            list.remove(Integer.valueOf(id));
        }
        r.session.reply(r, new Out().i32(c.id).i32(id));
    }

    /** Whether a form id's location keeps units (entry code 11, a stable). */
    private static boolean hasStable(World world, int formId) {
        World.Location place = location(world, formId);
        return place != null && place.actions.containsValue(Integer.valueOf(11));
    }

    /**
     * 62209 i32 formId -> NCI: at a stable the units left there (codes from garrisonCode), at
     * any other place the hero's own units.
     */
    static void placeUnits(Request r) throws IOException {
        int formId = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        Out out = new Out();
        synchronized (world) {
            if (!hasStable(world, formId)) {
                heroEntries(out, world, c);
            } else {
                for (Map.Entry<Integer, Integer> u : garrison(state(world), c.id, formId).entrySet()) {
                    World.Unit unit = world.units.get(u.getKey());
                    if (unit != null) {
                        out.nci(unitName(unit, u.getValue().intValue()), garrisonCode(formId, unit.id), unit.icon);
                    }
                }
            }
        }
        r.session.reply(r, out);
    }

    /**
     * Where a unit code points: {form id of the stable, or -1 for the hero; unit type}, and the
     * counts there.
     */
    private static int[] decode(int code) {
        return code >= 10000 ? new int[] {code / 10, code % 10} : new int[] {-1, code};
    }

    private static Map<Integer, Integer> unitsAt(World world, World.Character c, int formId) {
        return formId < 0 ? c.units : garrison(state(world), c.id, formId);
    }

    /** 62211 i32 unit code -> FD {0 health, 1 attack, 2 count}. */
    static void unitDetail(Request r) throws IOException {
        int code = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        FdRecord rec = new FdRecord(code);
        synchronized (world) {
            int[] at = decode(code);
            World.Unit u = world.units.get(Integer.valueOf(at[1]));
            if (u == null) {
                r.session.replyMessage(r, "No such unit.");
                return;
            }
            int count = get(unitsAt(world, c, at[0]), at[1]);
            rec.entries.add(new FdEntry(0, "Health", at[0] < 0 ? health(world, c, u.id)[0] : u.hp * count));
            rec.entries.add(new FdEntry(1, "Attack", u.attack));
            rec.entries.add(new FdEntry(2, "Count", count));
        }
        r.session.reply(r, new Out().fd(UNIT_DETAIL, rec));
    }

    /** 62217 i32 unit type, i32 formId -> empty: one of the hero's units stays at the stable. */
    static void leaveUnit(Request r) throws IOException {
        moveUnit(r, true);
    }

    /** 62218 i32 stabled unit code, i32 formId -> empty: one unit left there rejoins the hero. */
    static void takeBack(Request r) throws IOException {
        moveUnit(r, false);
    }

    private static void moveUnit(Request r, boolean leave) throws IOException {
        int code = r.i32();
        int formId = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        synchronized (world) {
            int type = decode(code)[1];
            if (!hasStable(world, formId)) {
                r.session.replyMessage(r, "There is no stable here.");
                return;
            }
            Map<Integer, Integer> from = leave ? c.units : garrison(state(world), c.id, formId);
            Map<Integer, Integer> to = leave ? garrison(state(world), c.id, formId) : c.units;
            if (get(from, type) <= 0) {
                r.session.replyMessage(r, "There is no such unit.");
                return;
            }
            if (leave) {
                shrink(world, c, type);
            }
            add(from, type, -1);
            add(to, type, 1);
        }
        r.session.reply(r, new byte[0]);
    }

    /** 62128 i32 unit code -> FD {37 duty index, 0 count}. */
    static void unitDuty(Request r) throws IOException {
        int code = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        FdRecord rec = new FdRecord(code);
        synchronized (world) {
            Integer duty = state(world).duties.get(c.id + ":" + code);
            int[] at = decode(code);
            rec.entries.add(new FdEntry(KEY_DUTY, "Duty", duty == null ? 0 : duty.intValue()));
            rec.entries.add(new FdEntry(0, "Count", get(unitsAt(world, c, at[0]), at[1])));
        }
        r.session.reply(r, new Out().fd(UNIT_DETAIL, rec));
    }

    /** 62129 E -> NC the duties (code = index). */
    static void dutyList(Request r) throws IOException {
        Out out = new Out();
        for (int i = 0; i < DUTIES.length; i++) {
            out.nc(DUTIES[i], i);
        }
        r.session.reply(r, out);
    }

    /** 62130 i32 unit code, i32 duty -> i32 unit code, i32 duty. */
    static void assignDuty(Request r) throws IOException {
        int code = r.i32();
        int duty = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        if (duty < 0 || duty >= DUTIES.length) {
            r.session.replyMessage(r, "No such duty.");
            return;
        }
        World world = r.session.server.getWorld();
        synchronized (world) {
            state(world).duties.put(c.id + ":" + code, Integer.valueOf(duty));
        }
        r.session.reply(r, new Out().i32(code).i32(duty));
    }

    /** 62210 i32 unit code -> i32 unit code: one unit of that kind is sent home (the list reloads). */
    static void dismiss(Request r) throws IOException {
        int code = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        synchronized (world) {
            int[] at = decode(code);
            Map<Integer, Integer> units = unitsAt(world, c, at[0]);
            if (get(units, at[1]) <= 0) {
                r.session.replyMessage(r, "There is no such unit.");
                return;
            }
            if (at[0] < 0) {
                shrink(world, c, at[1]);
            }
            add(units, at[1], -1);
        }
        r.session.reply(r, new Out().i32(code));
    }

    // ---------------------------------------------------------------- J15 amounts

    /** 62225 i32 formId, i32 coins -> i32 character id, i32 gold: coins thrown into the well. */
    static void throwCoins(Request r) throws IOException {
        r.i32();
        int coins = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        synchronized (world) {
            if (coins <= 0 || coins > c.gold) {
                r.session.replyMessage(r, "You have " + c.gold + " gold. Set the coins with 5.");
                return;
            }
            c.gold -= coins;
            c.energy = Math.min(c.maxEnergy, c.energy + coins / COINS_PER_ENERGY);
            r.session.reply(r, new Out().i32(c.id).i32(c.gold));
        }
    }

    /** 62200 i32 amount -> i32 character id, i32 gold, i32 strongbox: gold into the strongbox. */
    static void deposit(Request r) throws IOException {
        strongbox(r, true);
    }

    /** 62201 i32 amount -> i32 character id, i32 gold, i32 strongbox: gold out of the strongbox. */
    static void withdraw(Request r) throws IOException {
        strongbox(r, false);
    }

    private static void strongbox(Request r, boolean in) throws IOException {
        int amount = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        synchronized (world) {
            Map<Integer, Integer> box = state(world).strongbox;
            int inBox = get(box, c.id);
            int most = in ? c.gold : inBox;
            if (amount <= 0 || amount > most) {
                r.session.replyMessage(r, in ? "You have " + c.gold + " gold." : "The box holds " + inBox + " gold.");
                return;
            }
            c.gold += in ? -amount : amount;
            add(box, c.id, in ? amount : -amount);
            r.session.reply(r, new Out().i32(c.id).i32(c.gold).i32(get(box, c.id)));
        }
    }

    /** 62657 i32 formId, i32 amount -> empty: the standing order (61987 sends it back). */
    static void standingOrder(Request r) throws IOException {
        r.i32();
        int amount = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        synchronized (world) {
            state(world).standingOrder.put(Integer.valueOf(c.id), Integer.valueOf(Math.max(0, amount)));
        }
        r.session.reply(r, new byte[0]);
    }

    // ---------------------------------------------------------------- lists the location opens

    /** The location a list belongs to: its value, or (value -1) where the session is. */
    private static int formOf(ListRequest q) {
        return q.value > 0 ? q.value : here(q.session);
    }

    /** Pays gold; false (and a message reply) when the character has too little. */
    private static boolean pay(ListRequest q, World.Character c, int gold) {
        if (c.gold < gold) {
            q.session.replyMessage(q.request, "That costs " + gold + " gold. You have " + c.gold + ".");
            return false;
        }
        c.gold -= gold;
        return true;
    }

    /** Other people around: the map's walkers and the other characters online. */
    private static List<World.Entity> people(World world, World.Character me) {
        List<World.Entity> list = new ArrayList<World.Entity>();
        for (World.Entity e : world.entitiesIn(0, 0, world.map.width, world.map.height, new int[] {1, 2}, me)) {
            if (e.id != (me == null ? 0 : me.id) && !e.name.startsWith("Grey wolf")) {
                list.add(e);
            }
        }
        return list;
    }

    /** 36884 guests at the inn (value = form id): buying one a drink costs 2 gold. */
    static final SocialRequests.RemoteList GUESTS = new SocialRequests.RemoteList() {
        public void entries(ListRequest q, Out out) {
            World world = q.session.server.getWorld();
            synchronized (world) {
                for (World.Entity e : people(world, q.session.character)) {
                    SocialRequests.entry(out, e.name, e.id, 0);
                }
            }
        }

        public String choose(ListRequest q) {
            World world = q.session.server.getWorld();
            World.Character c = q.session.character;
            synchronized (world) {
                World.Entity e = world.findEntity(q.code);
                if (c == null || e == null) {
                    return "Nobody by that name is here.";
                }
                if (!pay(q, c, 2)) {
                    return null;
                }
                return "You buy " + e.name + " a drink (2 gold). " + (e.info == null ? "" : e.info);
            }
        }
    };

    /** 36886 rooms of the inn (value = form id); the inn then offers "Sleep in your room". */
    static final SocialRequests.RemoteList ROOM_LIST = new SocialRequests.RemoteList() {
        public void entries(ListRequest q, Out out) {
            for (int i = 0; i < ROOMS.length; i++) {
                SocialRequests.entry(out, ROOMS[i] + " (" + ROOM_PRICES[i] + " gold)", i, 0);
            }
        }

        public String choose(ListRequest q) {
            World world = q.session.server.getWorld();
            World.Character c = q.session.character;
            if (c == null || q.code < 0 || q.code >= ROOMS.length) {
                return "No such room.";
            }
            synchronized (world) {
                if (state(world).rooms.containsKey(Integer.valueOf(c.id))) {
                    return "You already have a room.";
                }
                if (!pay(q, c, ROOM_PRICES[q.code])) {
                    return null;
                }
                state(world).rooms.put(Integer.valueOf(c.id), Integer.valueOf(q.code));
            }
            return "The " + ROOMS[q.code].toLowerCase() + " is yours for the night.";
        }
    };

    /** 36892 the barracks roster (value = form id): kind 1 marks the patrol the hero is on. */
    static final SocialRequests.RemoteList ROSTER = new SocialRequests.RemoteList() {
        public void entries(ListRequest q, Out out) {
            World world = q.session.server.getWorld();
            World.Character c = q.session.character;
            synchronized (world) {
                Integer mine = c == null ? null : state(world).patrols.get(Integer.valueOf(c.id));
                for (int i = 0; i < PATROLS.length; i++) {
                    SocialRequests.entry(out, PATROLS[i], i, mine != null && mine.intValue() == i ? 1 : 0);
                }
            }
        }

        public String choose(ListRequest q) {
            World world = q.session.server.getWorld();
            World.Character c = q.session.character;
            if (c == null || q.code < 0 || q.code >= PATROLS.length) {
                return "No such patrol.";
            }
            synchronized (world) {
                state(world).patrols.put(Integer.valueOf(c.id), Integer.valueOf(q.code));
            }
            return "You are on the " + PATROLS[q.code].toLowerCase() + " now.";
        }
    };

    /** 36985 goods found by name (text = what was typed, value = form id); choosing buys one. */
    static final SocialRequests.RemoteList SEARCH = new SocialRequests.RemoteList() {
        public void entries(ListRequest q, Out out) {
            World world = q.session.server.getWorld();
            String want = q.text.trim().toLowerCase();
            synchronized (world) {
                for (World.Good g : forSale(world, formOf(q), 0)) {
                    if (g.name.toLowerCase().contains(want)) {
                        SocialRequests.entry(out, g.name + " (" + g.price + " gold)", g.id, 0);
                    }
                }
            }
        }

        public String choose(ListRequest q) {
            World world = q.session.server.getWorld();
            World.Character c = q.session.character;
            synchronized (world) {
                World.Good g = world.goods.get(Integer.valueOf(q.code));
                if (c == null || g == null) {
                    return "That is not sold here.";
                }
                if (bagLoad(c) >= HeroRequests.BAG_SIZE) {
                    return "Your bag is full.";
                }
                if (!pay(q, c, g.price)) {
                    return null;
                }
                add(c.goods, g.id, 1);
                return "You buy one " + g.name + " for " + g.price + " gold.";
            }
        }
    };

    /** 37005 wishes at the well (value -1: the well the session is at); a wish costs one coin. */
    static final SocialRequests.RemoteList WISH_LIST = new SocialRequests.RemoteList() {
        public void entries(ListRequest q, Out out) {
            for (int i = 0; i < WISHES.length; i++) {
                SocialRequests.entry(out, WISHES[i], i, 0);
            }
        }

        public String choose(ListRequest q) {
            World world = q.session.server.getWorld();
            World.Character c = q.session.character;
            if (c == null || q.code < 0 || q.code >= WISHES.length) {
                return "The water is silent.";
            }
            synchronized (world) {
                if (!pay(q, c, 1)) {
                    return null;
                }
                if (q.code == 0) {
                    c.hp = Math.min(c.maxHp, c.hp + 5);
                    return "The coin sinks. You feel better (health " + c.hp + ").";
                }
                if (q.code == 1) {
                    c.energy = Math.min(c.maxEnergy, c.energy + 1);
                    return "The coin sinks. You feel stronger (energy " + c.energy + ").";
                }
                return "The coin sinks. The well keeps it.";
            }
        }
    };

    /** 37017 sparring partners (value -1): the bout is won by the higher level. */
    static final SocialRequests.RemoteList SPARRING = new SocialRequests.RemoteList() {
        public void entries(ListRequest q, Out out) {
            World world = q.session.server.getWorld();
            synchronized (world) {
                for (World.Entity e : people(world, q.session.character)) {
                    SocialRequests.entry(out, e.name + " (level " + e.digit + ")", e.id, 0);
                }
            }
        }

        public String choose(ListRequest q) {
            World world = q.session.server.getWorld();
            World.Character c = q.session.character;
            World.Entity e = world.findEntity(q.code);
            if (c == null || e == null) {
                return "Nobody by that name is here.";
            }
            int mine = c.level % 10;
            return mine > e.digit ? "You win the bout against " + e.name + "."
                    : mine == e.digit ? "A draw against " + e.name + "." : e.name + " wins the bout.";
        }
    };

    /** 37018 hall of fame (value -1): every character by level. */
    static final SocialRequests.RemoteList HALL_OF_FAME = new SocialRequests.RemoteList() {
        public void entries(ListRequest q, Out out) {
            World world = q.session.server.getWorld();
            List<World.Character> all = new ArrayList<World.Character>();
            synchronized (world) {
                for (World.Account a : world.accounts) {
                    all.addAll(a.characters);
                }
            }
            Collections.sort(all, new Comparator<World.Character>() {
                public int compare(World.Character a, World.Character b) {
                    return b.level - a.level;
                }
            });
            for (World.Character c : all) {
                SocialRequests.entry(out, c.name + " (level " + c.level + ")", c.id, 0);
            }
        }

        public String choose(ListRequest q) {
            World world = q.session.server.getWorld();
            World.Character c = world.findCharacter(q.code);
            if (c == null) {
                return "Nobody by that name.";
            }
            synchronized (world) {
                int units = 0;
                for (Integer n : c.units.values()) {
                    units += n.intValue();
                }
                return c.name + ", level " + c.level + ", leads " + units + " units.";
            }
        }
    };
}
