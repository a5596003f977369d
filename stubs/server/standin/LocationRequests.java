/*
 * Stand-in for the game server, which we do not have: the location screen's requests (location hub, goods, creatures, payments).
 * A location is a FormScreen2 opened with formId = the map object's entity id and kind = its World.Location id
 * (or a child kind such as 1001); its entries are World.Location.actions, whose codes are the client's entry codes.
 * Also the RemoteListNode lists a location opens, added to the dispatch in SocialRequests.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import standin.GameServer.Fd;
import standin.GameServer.FdEntry;
import standin.GameServer.FdRecord;
import standin.GameServer.Handler;
import standin.GameServer.Out;
import standin.GameServer.Request;
import standin.GameServer.Session;
import standin.SocialRequests.ListRequest;

/** Handlers for the location screen's requests, and the helpers HeroRequests shares. */
public final class LocationRequests {

    /** Kind of the strongbox, a child FormScreen2 opened by entry code 2. */
    static final int KIND_STRONGBOX = 1001;
    /** Icon of a location entry: the client's generic icon range, one per entry code. */
    static final int ENTRY_ICON_BASE = 32960;
    /** Record layouts: entries only (readRecord(F,F,F,F,F,F,T,F,F,T)), and with key icon and alt list. */
    static final Fd DETAIL = Fd.of(false, false, false, false, false, false, true, false, false, true);
    static final Fd TAGGED = Fd.of(true, true, false, false, false, false, true, false, false, true);
    /** Goods categories (61987 side list of the market). */
    static final int FOOD = 1;
    static final int ARMS = 2;
    /** Capacity of the backpack. */
    static final int BAG_SIZE = 20;

    /** Rumours (62352, codes 1-9) and standing orders (62356, codes 11-19): code -> {title, text}. */
    static final Map<Integer, String[]> NOTES = new LinkedHashMap<>();
    /** Tasks at the inn (62432): {title, good id, count, reward gold}, code = index + 1. */
    static final String[][] TASKS = {{"Bread for the guard", "1", "1", "8"}, {"Herbs for the healer", "2", "2", "30"}};
    static final String[] DUTIES = {"Rest", "Guard the village", "Escort the carts", "Train"};
    static final String[] PATROLS = {"Night watch", "Bridge patrol", "Market guard"};
    static final int[] ROOM_PRICES = {10, 25};

    static {
        NOTES.put(1, new String[] {"Wolves at the pond", "Three grey wolves came down to the pond last week."});
        NOTES.put(2, new String[] {"Tilda's prices", "Tilda buys back goods at half the price she sells them for."});
        NOTES.put(11, new String[] {"Standing orders", "Every unit keeps the duty it was given here."});
    }

    /**
     * This area's state per world, as counters: "box C" / "order C" strongbox gold and standing
     * order of character C, "wound C T" health missing from its squad of unit type T, "duty C U"
     * of unit code U, "stable C F T" units left at form F, "hired F T" recruits gone, "room C"
     * and "patrol C" index + 1, "task C N" 1 when done.
     */
    private static final Map<World, Map<String, Integer>> STATES = new WeakHashMap<>();
    /** Session -> form id of the location it last asked about. */
    private static final Map<Session, Integer> HERE = Collections.synchronizedMap(new WeakHashMap<Session, Integer>());

    private LocationRequests() {
    }

    /** A request about the session's character, answered with the world locked. */
    interface Answer {
        /** The reply: an Out, a String shown as a message, or null for none. */
        Object answer(Request r, World w, World.Character c) throws IOException;
    }

    /** The handler that runs an answer for the session's character and sends what it returns. */
    static Handler hero(Answer a) {
        return r -> {
            World w = r.session.server.getWorld();
            World.Character c = r.session.character;
            Object reply = "Choose a character first.";
            if (c != null) {
                synchronized (w) {
                    reply = a.answer(r, w, c);
                }
            }
            if (reply instanceof String) {
                r.session.replyMessage(r, (String) reply);
            } else if (reply != null) {
                r.session.reply(r, (Out) reply);
            }
        };
    }

    /** Registers an answer for packet ids. */
    static void on(GameServer server, Answer a, int... ids) {
        for (int id : ids) {
            server.register(id, hero(a));
        }
    }

    public static void register(GameServer server) {
        // the location hub
        on(server, LocationRequests::entries, 61986);
        on(server, LocationRequests::title, 61987);
        on(server, (r, w, c) -> new Out(), 61988, 61991);
        on(server, (r, w, c) -> new Out().i32(c.gold), 62224);
        on(server, LocationRequests::carts, 62272);
        on(server, LocationRequests::travel, 62273);
        on(server, LocationRequests::notes, 62352, 62356);
        on(server, LocationRequests::noteText, 62353);
        on(server, LocationRequests::askMore, 62354);
        on(server, LocationRequests::tasks, 62432);
        on(server, LocationRequests::taskText, 62433);
        on(server, LocationRequests::handIn, 62434);
        on(server, LocationRequests::sleep, 62528);
        on(server, LocationRequests::help, 62337);
        // The search form (InputForm 36984) starts empty and goes on to the goods found (36985);
        // ServiceRequests answers 62579 while a hero is being named.
        on(server, (r, w, c) -> new Out().z("").u16(0), 62624);
        on(server, (r, w, c) -> new Out(), 62579);
        // goods
        on(server, LocationRequests::goods, 58080, 62178);
        on(server, LocationRequests::exchangeList, 62180);
        on(server, LocationRequests::goodText, 62186, 62187);
        on(server, LocationRequests::offerText, 62188);
        on(server, LocationRequests::trade, 62177, 62179);
        on(server, LocationRequests::exchange, 62181);
        // creatures (61443 / 62099 E -> i32 character id, NCI the squads); the unit lists, duties
        // and dismissing also serve the hero screens.
        on(server, (r, w, c) -> HeroRequests.squadList(new Out().i32(c.id), w, c), 61443, 62099);
        on(server, LocationRequests::unitHealth, 62096);
        on(server, LocationRequests::heal, 62097);
        on(server, LocationRequests::recruitIds, 62000);
        on(server, LocationRequests::recruit, 62001);
        on(server, LocationRequests::hire, 62002);
        on(server, LocationRequests::moveUnit, 62217, 62218);
        on(server, LocationRequests::placeUnits, 62209);
        on(server, LocationRequests::unitDetail, 62211);
        on(server, LocationRequests::unitDuty, 62128);
        on(server, (r, w, c) -> {
            Out out = new Out();
            for (int i = 0; i < DUTIES.length; i++) {
                out.nc(DUTIES[i], i);
            }
            return out;
        }, 62129);
        on(server, LocationRequests::assignDuty, 62130);
        on(server, LocationRequests::dismiss, 62210);
        // amounts
        on(server, LocationRequests::throwCoins, 62225);
        on(server, LocationRequests::strongbox, 62200, 62201);
        on(server, (r, w, c) -> {
            r.i32();
            state(w).put("order " + c.id, Math.max(0, r.i32()));
            return new Out();
        }, 62657);
        // Lists the location opens (RemoteListNode, dispatched by SocialRequests)
        SocialRequests.addList(36884, new People(false));
        SocialRequests.addList(37017, new People(true));
        SocialRequests.addList(36886, ROOMS);
        SocialRequests.addList(36892, ROSTER);
        SocialRequests.addList(36985, SEARCH);
        SocialRequests.addList(37005, WISHES);
        SocialRequests.addList(37018, HALL_OF_FAME);
    }

    // ---------------------------------------------------------------- state and look-ups

    /** The area's counters of a world (use with the world locked). */
    static Map<String, Integer> state(World world) {
        synchronized (STATES) {
            Map<String, Integer> s = STATES.get(world);
            if (s == null) {
                s = new LinkedHashMap<>();
                // Aldric's spearmen are wounded, and he has left an archer in the inn's stable.
                s.put("wound 1001 1", 25);
                s.put("stable 1001 5001 2", 1);
                STATES.put(world, s);
            }
            return s;
        }
    }

    static <K> int get(Map<K, Integer> m, K key) {
        Integer v = m.get(key);
        return v == null ? 0 : v.intValue();
    }

    /** Adds delta to a count, dropping it at 0. */
    static <K> void add(Map<K, Integer> m, K key, int delta) {
        int v = get(m, key) + delta;
        if (v <= 0) {
            m.remove(key);
        } else {
            m.put(key, v);
        }
    }

    static int sum(Map<Integer, Integer> counts) {
        int n = 0;
        for (Integer v : counts.values()) {
            n += v.intValue();
        }
        return n;
    }

    /** Takes gold from the character: null when paid, else the message why not. */
    static String pay(World.Character c, int gold) {
        if (gold > c.gold) {
            return "That costs " + gold + " gold. You have " + c.gold + ".";
        }
        c.gold -= gold;
        return null;
    }

    /** The location a form id (entity id) opens, or null. */
    static World.Location location(World world, int formId) {
        World.Entity e = world.findEntity(formId);
        return e == null ? null : world.locations.get(e.locationId);
    }

    /** The location a screen of this kind shows: a room (child kind) the world holds, else the form id's. */
    static World.Location location(World world, int formId, int kind) {
        World.Location room = world.locations.get(kind);
        return room != null ? room : location(world, formId);
    }

    /**
     * How many units a code stands for. The hero's own units are coded by their unit type; units
     * left at a stable by form id x 10 + type.
     */
    static int count(World w, World.Character c, int code) {
        return code >= 10000 ? get(state(w), stable(c, code)) : get(c.units, code);
    }

    private static void addUnits(World w, World.Character c, int code, int n) {
        if (code >= 10000) {
            add(state(w), stable(c, code), n);
        } else {
            add(c.units, code, n);
        }
    }

    private static String stable(World.Character c, int code) {
        return "stable " + c.id + " " + code / 10 + " " + code % 10;
    }

    /** The duty given to a unit code (62130), 0 when none was. */
    static int duty(World w, World.Character c, int code) {
        return get(state(w), "duty " + c.id + " " + code);
    }

    // ---------------------------------------------------------------- the location hub

    /** 61986 i32 formId, u16 kind, u8 flag -> i32 formId, u8 mode 0, NCI entries (name, code, icon). */
    static Object entries(Request r, World w, World.Character c) throws IOException {
        int formId = r.i32();
        int kind = r.u16();
        HERE.put(r.session, formId);
        Map<String, Integer> list = new LinkedHashMap<>();
        World.Location place = location(w, formId, kind);
        if (kind == KIND_STRONGBOX) {
            list.put("Deposit", 26);
            list.put("Withdraw", 27);
            list.put("Standing order", 40);
        } else if (place == null) {
            list.put("Leave", 15);
        } else {
            list.putAll(place.actions);
        }
        Out out = new Out().i32(formId).u8(0);
        for (Map.Entry<String, Integer> a : list.entrySet()) {
            boolean sleep = a.getValue() == 9 && state(w).containsKey("room " + c.id);
            int code = sleep ? 14 : a.getValue();
            out.nci(sleep ? "Sleep in your room" : a.getKey(), code, ENTRY_ICON_BASE + code);
        }
        return out;
    }

    /**
     * 61987 i32 formId, u16 kind -> Z title, u16 sound, i32 counter (strongbox), i32 saved amount
     * (standing order), Z description, table rows (LocationVariants.table), NC side list (the market's categories).
     */
    static Object title(Request r, World w, World.Character c) throws IOException {
        int formId = r.i32();
        int kind = r.u16();
        World.Location place = location(w, formId, kind);
        boolean box = kind == KIND_STRONGBOX;
        Out out = new Out().z(box ? "Strongbox" : place == null ? "Nowhere" : place.name).u16(0)
                .i32(get(state(w), "box " + c.id)).i32(get(state(w), "order " + c.id))
                .z(box ? "The innkeeper keeps your gold safe." : place == null ? "" : place.description);
        LocationVariants.table(out, box ? null : place);
        if (!box && place != null && !place.goodsForSale.isEmpty()) {
            out.nc("Food and herbs", FOOD).nc("Arms and armour", ARMS);
        }
        return out;
    }

    /** Fare of the cart from one building to another: 1 gold per 4 cells, at least 2. */
    static int fare(World.Entity from, World.Entity to) {
        return Math.max(2, (Math.abs(from.x - to.x) + Math.abs(from.y - to.y)) / 4);
    }

    /** 62272 i32 formId -> {Z destination, i32 its form id, i32 fare}*. */
    static Object carts(Request r, World w, World.Character c) throws IOException {
        World.Entity from = w.findEntity(r.i32());
        Out out = new Out();
        for (World.Entity e : w.entities) {
            if (from != null && e.locationId > 0 && e != from) {
                out.z("To " + e.name).i32(e.id).i32(fare(from, e));
            }
        }
        return out;
    }

    /** 62273 i32 form id -> i32 form id, u16 kind: the fare is paid and the character stands at that door. */
    static Object travel(Request r, World w, World.Character c) throws IOException {
        World.Entity to = w.findEntity(r.i32());
        Integer here = HERE.get(r.session);
        World.Entity from = here == null ? null : w.findEntity(here);
        if (to == null || to.locationId <= 0 || from == null) {
            return "No cart goes there.";
        }
        String unpaid = pay(c, fare(from, to));
        if (unpaid != null) {
            return unpaid;
        }
        c.x = to.x + to.width / 2;
        c.y = to.y + to.height;
        c.direction = 0;
        if (r.session.onMap) {
            r.session.server.broadcast(r.session, 61972, MapRequests.entityRecord(c.toEntity()));
        }
        return new Out().i32(to.id).u16(to.speed);
    }

    /** 62352 (rumours at the inn) / 62356 (orders at the barracks) i32 formId -> NC. */
    static Object notes(Request r, World w, World.Character c) {
        int first = r.packetId == 62352 ? 1 : 11;
        Out out = new Out();
        for (Map.Entry<Integer, String[]> n : NOTES.entrySet()) {
            if (n.getKey() >= first && n.getKey() < first + 9) {
                out.nc(n.getValue()[0], n.getKey());
            }
        }
        return out;
    }

    /** 62353 i32 code -> i32 code, Z text of a rumour or order. */
    static Object noteText(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        String[] n = NOTES.get(code);
        return new Out().i32(code).z(n == null ? "Nobody knows anything about that." : n[1]);
    }

    /** 62354 i32 formId, i32 code -> Z message: 2 gold buys a round and the rest of the story. */
    static Object askMore(Request r, World w, World.Character c) throws IOException {
        r.i32();
        String[] n = NOTES.get(r.i32());
        String unpaid = pay(c, 2);
        return unpaid != null ? unpaid : new Out().z("You buy a round (2 gold). "
                + (n == null ? "Nobody knows more." : "About \"" + n[0] + "\": ask Guard Bertram, he was there."));
    }

    /** 62432 i32 formId, u16 kind -> NC tasks not yet done. */
    static Object tasks(Request r, World w, World.Character c) {
        Out out = new Out();
        for (int i = 0; i < TASKS.length; i++) {
            if (!state(w).containsKey("task " + c.id + " " + (i + 1))) {
                out.nc(TASKS[i][0], i + 1);
            }
        }
        return out;
    }

    private static String[] task(int code) {
        return code >= 1 && code <= TASKS.length ? TASKS[code - 1] : null;
    }

    /** 62433 i32 code -> i32 code, Z what the task asks and pays. */
    static Object taskText(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        String[] t = task(code);
        return new Out().i32(code).z(t == null ? "That task is gone."
                : "Bring " + t[2] + " x " + w.goods.get(Integer.valueOf(t[1])).name + ", get " + t[3] + " gold.");
    }

    /** 62434 i32 code -> empty when the goods are handed in and the reward paid, else a message. */
    static Object handIn(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        String[] t = task(code);
        if (t == null) {
            return "That task is gone.";
        }
        int good = Integer.parseInt(t[1]);
        int count = Integer.parseInt(t[2]);
        if (get(c.goods, good) < count) {
            return "Bring " + count + " x " + w.goods.get(good).name + ". You have " + get(c.goods, good) + ".";
        }
        add(c.goods, good, -count);
        c.gold += Integer.parseInt(t[3]);
        state(w).put("task " + c.id + " " + code, 1);
        return new Out();
    }

    /** 62528 i32 formId -> message: a night in the rented room restores health (best room: energy too). */
    static Object sleep(Request r, World w, World.Character c) {
        Integer room = state(w).remove("room " + c.id);
        if (room == null) {
            return "You have no room here.";
        }
        c.hp = c.maxHp;
        if (room == 2) {
            c.energy = c.maxEnergy;
        }
        return "You sleep well. The room is free again.";
    }

    /** 62337 i32 formId, u16 kind -> Z help for the location. */
    static Object help(Request r, World w, World.Character c) throws IOException {
        World.Location place = location(w, r.i32());
        return new Out().z((place == null ? "" : place.name + ": " + place.description + " ")
                + "4 and 6 choose what to do, 2 and 8 choose in its list, 3 does it, 5 sets an amount, 1 leaves.");
    }

    // ---------------------------------------------------------------- goods

    /** Goods sold at a form id's location in a category (0: all). */
    static List<World.Good> forSale(World world, int formId, int category) {
        List<World.Good> list = new ArrayList<>();
        World.Location place = location(world, formId);
        for (Integer id : place == null ? Collections.<Integer>emptyList() : place.goodsForSale) {
            World.Good g = world.goods.get(id);
            if (inCategory(g, category)) {
                list.add(g);
            }
        }
        return list;
    }

    /** Whether a good is in a goods category (0: all; any but FOOD: arms). */
    static boolean inCategory(World.Good g, int category) {
        boolean food = g.icon == World.ICON_BREAD || g.icon == World.ICON_HERB;
        return category == 0 || food == (category == FOOD);
    }

    /** What the market pays for one: half the price. */
    static int offer(World.Good g) {
        return g.price / 2;
    }

    /**
     * 58080 (buy) / 62178 (sell) i32 formId, u16 category -> {Z name, i32 good id, u16 icon, i32
     * amount to buy (1) or price offered for one, i32 count owned}*; selling lists owned goods only.
     */
    static Object goods(Request r, World w, World.Character c) throws IOException {
        boolean buy = r.packetId == 58080;
        Out out = new Out();
        for (World.Good g : forSale(w, r.i32(), r.u16())) {
            int have = get(c.goods, g.id);
            if (buy || have > 0) {
                out.z(buy ? g.name + " (" + g.price + " gold)" : g.name).i32(g.id).u16(g.icon).i32(buy ? 1 : offer(g)).i32(have);
            }
        }
        return out;
    }

    /**
     * Exchange offers of a category's goods for the other category's, worth at least as much:
     * {code (give id x 100 + get id), give id, give count, get id, get count}.
     */
    private static List<int[]> offers(World world, int formId, int category) {
        List<int[]> list = new ArrayList<>();
        for (World.Good give : forSale(world, formId, category)) {
            for (World.Good get : forSale(world, formId, FOOD + ARMS - category)) {
                list.add(exchangeOf(give, get));
            }
        }
        return list;
    }

    private static int[] exchangeOf(World.Good give, World.Good get) {
        return give.price >= get.price ? new int[] {give.id * 100 + get.id, give.id, 1, get.id, give.price / get.price}
                : new int[] {give.id * 100 + get.id, give.id, (get.price + give.price - 1) / give.price, get.id, 1};
    }

    private static String offerName(World world, int[] o) {
        return o[2] + " x " + world.goods.get(o[1]).name + " for " + o[4] + " x " + world.goods.get(o[3]).name;
    }

    /** 62180 i32 formId, u16 category -> {Z offer, i32 offer code, u16 icon of the good received}*. */
    static Object exchangeList(Request r, World w, World.Character c) throws IOException {
        Out out = new Out();
        for (int[] o : offers(w, r.i32(), r.u16())) {
            out.z(offerName(w, o)).i32(o[0]).u16(w.goods.get(o[3]).icon);
        }
        return out;
    }

    /** 62186 / 62187 i32 good id -> i32 good id, Z description with prices. */
    static Object goodText(Request r, World w, World.Character c) throws IOException {
        int id = r.i32();
        World.Good g = w.goods.get(id);
        return new Out().i32(id).z(g == null ? "Unknown goods."
                : g.description + " Sold for " + g.price + " gold, bought back for " + offer(g) + ".");
    }

    /** 62188 i32 offer code -> i32 offer code, Z the exchange. */
    static Object offerText(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        World.Good give = w.goods.get(code / 100);
        World.Good get = w.goods.get(code % 100);
        return new Out().i32(code).z(give == null || get == null ? "Unknown offer."
                : "You give " + offerName(w, exchangeOf(give, get)) + ".");
    }

    /**
     * 62177 i32 formId, i32 good id, i32 amount (buy); 62179 the same and i32 price for one (sell)
     * -> empty (the list reloads) or a message. The market pays the price asked up to its offer.
     */
    static Object trade(Request r, World w, World.Character c) throws IOException {
        boolean buy = r.packetId == 62177;
        World.Location place = location(w, r.i32());
        int id = r.i32();
        int amount = r.i32();
        int price = buy ? 0 : r.i32();
        World.Good g = w.goods.get(id);
        int have = get(c.goods, id);
        if (g == null || place == null || !place.goodsForSale.contains(id)) {
            return "That is not traded here.";
        }
        if (amount <= 0 || !buy && amount > have) {
            return "Set the amount with #. You have " + have + " x " + g.name + ".";
        }
        if (!buy && price > offer(g)) {
            return "Nobody pays " + price + " gold for one " + g.name + ". The offer is " + offer(g) + ".";
        }
        if (buy && sum(c.goods) + amount > BAG_SIZE) {
            return "Your bag holds " + BAG_SIZE + " things and has " + sum(c.goods) + ".";
        }
        String unpaid = buy ? pay(c, g.price * amount) : null;
        if (unpaid != null) {
            return unpaid;
        }
        c.gold += buy ? 0 : amount * price;
        add(c.goods, id, buy ? amount : -amount);
        return new Out();
    }

    /** 62181 i32 formId, i32 offer code -> empty or a message. */
    static Object exchange(Request r, World w, World.Character c) throws IOException {
        int formId = r.i32();
        int code = r.i32();
        for (int category = FOOD; category <= ARMS; category++) {
            for (int[] o : offers(w, formId, category)) {
                if (o[0] != code) {
                    continue;
                }
                if (get(c.goods, o[1]) < o[2]) {
                    return "You need " + o[2] + " x " + w.goods.get(o[1]).name + ".";
                }
                if (sum(c.goods) - o[2] + o[4] > BAG_SIZE) {
                    return "Your bag is too full for that.";
                }
                add(c.goods, o[1], -o[2]);
                add(c.goods, o[3], o[4]);
                return new Out();
            }
        }
        return "That offer is gone.";
    }

    // ---------------------------------------------------------------- creatures

    /** Health of the hero's squad of a unit type: {now, full}. */
    static int[] health(World world, World.Character c, int type) {
        int max = world.units.get(type).hp * get(c.units, type);
        return new int[] {Math.max(0, max - get(state(world), "wound " + c.id + " " + type)), max};
    }

    /** 62096 i32 unit type -> FD {26 health now, 5 full health} of the hero's squad. */
    static Object unitHealth(Request r, World w, World.Character c) throws IOException {
        int type = r.i32();
        if (get(c.units, type) == 0) {
            return "You have no such unit.";
        }
        int[] h = health(w, c, type);
        FdRecord rec = new FdRecord(type);
        rec.entries.add(new FdEntry(26, "Health", h[0]));
        rec.entries.add(new FdEntry(5, "Full health", h[1]));
        return new Out().fd(DETAIL, rec);
    }

    /** 62097 i32 unit type, i32 health wanted -> i32 unit type, i32 health now: 1 gold a point, up to full. */
    static Object heal(Request r, World w, World.Character c) throws IOException {
        int type = r.i32();
        int wanted = r.i32();
        if (get(c.units, type) == 0) {
            return "You have no such unit.";
        }
        int[] h = health(w, c, type);
        int now = Math.min(wanted, h[1]);
        if (now > h[0]) {
            String unpaid = pay(c, now - h[0]);
            if (unpaid != null) {
                return unpaid;
            }
            state(w).put("wound " + c.id + " " + type, h[1] - now);
        }
        return new Out().i32(type).i32(Math.max(now, h[0]));
    }

    /** The recruits waiting at a place: those not hired yet, or a new batch when all were. */
    private static List<Integer> recruits(World w, int formId) {
        World.Location place = location(w, formId);
        List<Integer> list = new ArrayList<>();
        for (Integer type : place == null ? Collections.<Integer>emptyList() : place.unitsForHire) {
            if (!state(w).containsKey("hired " + formId + " " + type)) {
                list.add(type);
            }
        }
        if (list.isEmpty() && place != null) {
            for (Integer type : place.unitsForHire) {
                state(w).remove("hired " + formId + " " + type);
            }
            list.addAll(place.unitsForHire);
        }
        return list;
    }

    /** 62000 i32 formId -> i32 recruit id (= unit type) for each recruit waiting there. */
    static Object recruitIds(Request r, World w, World.Character c) throws IOException {
        Out out = new Out();
        for (Integer id : recruits(w, r.i32())) {
            out.i32(id);
        }
        return out;
    }

    /** 62001 i32 recruit id -> FD: key, icon, entries {0 cost, 1 health, 2 attack}, alt {3 how many the hero has}. */
    static Object recruit(Request r, World w, World.Character c) throws IOException {
        int id = r.i32();
        World.Unit u = w.units.get(id);
        if (u == null) {
            return "That recruit has left.";
        }
        FdRecord rec = new FdRecord(id);
        rec.tag = u.icon;
        rec.entries.add(new FdEntry(0, u.name + ", costs", u.cost));
        rec.entries.add(new FdEntry(1, "Health", u.hp));
        rec.entries.add(new FdEntry(2, "Attack", u.attack));
        rec.alt.add(new FdEntry(3, "You have", get(c.units, id)));
        return new Out().fd(TAGGED, rec);
    }

    /** 62002 i32 formId, i32 recruit id -> i32 character id, i32 recruit id (leaves the list). */
    static Object hire(Request r, World w, World.Character c) throws IOException {
        int formId = r.i32();
        int id = r.i32();
        if (!recruits(w, formId).contains(id)) {
            return "That recruit has left.";
        }
        String unpaid = pay(c, w.units.get(id).cost);
        if (unpaid != null) {
            return unpaid;
        }
        add(c.units, id, 1);
        state(w).put("hired " + formId + " " + id, 1);
        return new Out().i32(c.id).i32(id);
    }

    private static boolean hasStable(World world, int formId) {
        World.Location place = location(world, formId);
        return place != null && place.actions.containsValue(11);
    }

    /** 62209 i32 formId -> NCI: at a stable the units left there (first left first), elsewhere the hero's own. */
    static Object placeUnits(Request r, World w, World.Character c) throws IOException {
        int formId = r.i32();
        if (!hasStable(w, formId)) {
            return HeroRequests.squadList(new Out(), w, c);
        }
        Out out = new Out();
        String prefix = "stable " + c.id + " " + formId + " ";
        for (Map.Entry<String, Integer> e : state(w).entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                World.Unit u = w.units.get(Integer.valueOf(e.getKey().substring(prefix.length())));
                out.nci(e.getValue() == 1 ? u.name : u.name + " x" + e.getValue(), formId * 10 + u.id, u.icon);
            }
        }
        return out;
    }

    /** 62211 i32 unit code -> FD {0 health, 1 attack, 2 count}. */
    static Object unitDetail(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        World.Unit u = w.units.get(code % 10);
        if (u == null || count(w, c, code) == 0) {
            return "No such unit.";
        }
        FdRecord rec = new FdRecord(code);
        rec.entries.add(new FdEntry(0, "Health", code < 10000 ? health(w, c, code)[0] : u.hp * count(w, c, code)));
        rec.entries.add(new FdEntry(1, "Attack", u.attack));
        rec.entries.add(new FdEntry(2, "Count", count(w, c, code)));
        return new Out().fd(DETAIL, rec);
    }

    /**
     * 62217 i32 unit type, i32 formId (one of the hero's units stays at the stable); 62218 i32
     * stabled unit code, i32 formId (one rejoins the hero) -> empty.
     */
    static Object moveUnit(Request r, World w, World.Character c) throws IOException {
        int type = r.i32() % 10;
        int formId = r.i32();
        int from = r.packetId == 62217 ? type : formId * 10 + type;
        if (!hasStable(w, formId)) {
            return "There is no stable here.";
        }
        if (count(w, c, from) <= 0) {
            return "There is no such unit.";
        }
        addUnits(w, c, from, -1);
        addUnits(w, c, r.packetId == 62217 ? formId * 10 + type : type, 1);
        return new Out();
    }

    /** 62128 i32 unit code -> FD {37 duty index, 0 count}. */
    static Object unitDuty(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        FdRecord rec = new FdRecord(code);
        rec.entries.add(new FdEntry(37, "Duty", duty(w, c, code)));
        rec.entries.add(new FdEntry(0, "Count", count(w, c, code)));
        return new Out().fd(DETAIL, rec);
    }

    /** 62130 i32 unit code, i32 duty -> i32 unit code, i32 duty. */
    static Object assignDuty(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        int duty = r.i32();
        if (duty < 0 || duty >= DUTIES.length) {
            return "No such duty.";
        }
        state(w).put("duty " + c.id + " " + code, duty);
        return new Out().i32(code).i32(duty);
    }

    /** 62210 i32 unit code -> i32 unit code: one unit of that kind is sent home (the list reloads). */
    static Object dismiss(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        if (count(w, c, code) <= 0) {
            return "There is no such unit.";
        }
        addUnits(w, c, code, -1);
        return new Out().i32(code);
    }

    // ---------------------------------------------------------------- amounts

    /** 62225 i32 formId, i32 coins -> i32 character id, i32 gold: each 5 coins in the well give 1 energy. */
    static Object throwCoins(Request r, World w, World.Character c) throws IOException {
        r.i32();
        int coins = r.i32();
        if (coins <= 0 || coins > c.gold) {
            return "You have " + c.gold + " gold. Set the coins with 5.";
        }
        c.gold -= coins;
        c.energy = Math.min(c.maxEnergy, c.energy + coins / 5);
        return new Out().i32(c.id).i32(c.gold);
    }

    /** 62200 (in) / 62201 (out) i32 amount -> i32 character id, i32 gold, i32 strongbox. */
    static Object strongbox(Request r, World w, World.Character c) throws IOException {
        int amount = r.i32();
        boolean in = r.packetId == 62200;
        String box = "box " + c.id;
        if (amount <= 0 || amount > (in ? c.gold : get(state(w), box))) {
            return in ? "You have " + c.gold + " gold." : "The box holds " + get(state(w), box) + " gold.";
        }
        c.gold += in ? -amount : amount;
        add(state(w), box, in ? amount : -amount);
        return new Out().i32(c.id).i32(c.gold).i32(get(state(w), box));
    }

    // ---------------------------------------------------------------- lists the location opens

    /**
     * A RemoteListNode list of a location, run with the world locked. By default its entries are
     * the names given, code = index, kind 1 marking the one mark() returns.
     */
    private abstract static class Place implements SocialRequests.RemoteList {
        final String[] names;

        Place(String... names) {
            this.names = names;
        }

        public void entries(ListRequest q, Out out) {
            World w = q.session.server.getWorld();
            synchronized (w) {
                list(q, w, q.session.character, out);
            }
        }

        void list(ListRequest q, World w, World.Character c, Out out) {
            for (int i = 0; i < names.length; i++) {
                SocialRequests.entry(out, names[i], i, c != null && i == mark(w, c) ? 1 : 0);
            }
        }

        int mark(World w, World.Character c) {
            return -1;
        }

        public String choose(ListRequest q) {
            World w = q.session.server.getWorld();
            World.Character c = q.session.character;
            if (c == null || names.length > 0 && (q.code < 0 || q.code >= names.length)) {
                return "Nothing like that is here.";
            }
            synchronized (w) {
                return choose(q, w, c);
            }
        }

        abstract String choose(ListRequest q, World w, World.Character c);
    }

    /** 36884 guests at the inn (a drink costs 2 gold) / 37017 sparring partners (the higher level wins). */
    static final class People extends Place {
        final boolean spar;

        People(boolean spar) {
            this.spar = spar;
        }

        void list(ListRequest q, World w, World.Character c, Out out) {
            for (World.Entity e : w.entitiesIn(0, 0, w.map.width, w.map.height, new int[] {1, 2}, c)) {
                if (e.id != (c == null ? 0 : c.id) && !e.name.startsWith("Grey wolf")) {
                    SocialRequests.entry(out, spar ? e.name + " (level " + e.digit + ")" : e.name, e.id, 0);
                }
            }
        }

        String choose(ListRequest q, World w, World.Character c) {
            World.Entity e = w.findEntity(q.code);
            if (e == null) {
                return "Nobody by that name is here.";
            }
            int mine = c.level % 10;
            if (spar) {
                return mine > e.digit ? "You win the bout against " + e.name + "."
                        : mine == e.digit ? "A draw against " + e.name + "." : e.name + " wins the bout.";
            }
            String unpaid = pay(c, 2);
            return unpaid != null ? unpaid : "You buy " + e.name + " a drink (2 gold). " + (e.info == null ? "" : e.info);
        }
    }

    /** 36886 rooms of the inn; the inn then offers "Sleep in your room". */
    static final Place ROOMS = new Place("Small room (10 gold)", "Best room (25 gold)") {
        String choose(ListRequest q, World w, World.Character c) {
            if (state(w).containsKey("room " + c.id)) {
                return "You already have a room.";
            }
            String unpaid = pay(c, ROOM_PRICES[q.code]);
            if (unpaid == null) {
                state(w).put("room " + c.id, q.code + 1);
            }
            return unpaid != null ? unpaid : "The room is yours for the night.";
        }
    };

    /** 36892 the barracks roster: kind 1 marks the patrol the hero is on. */
    static final Place ROSTER = new Place(PATROLS) {
        int mark(World w, World.Character c) {
            return get(state(w), "patrol " + c.id) - 1;
        }

        String choose(ListRequest q, World w, World.Character c) {
            state(w).put("patrol " + c.id, q.code + 1);
            return "You are on the " + PATROLS[q.code].toLowerCase() + " now.";
        }
    };

    /** 36985 goods of the market here whose names hold the text typed; choosing buys one. */
    static final Place SEARCH = new Place() {
        void list(ListRequest q, World w, World.Character c, Out out) {
            Integer here = HERE.get(q.session);
            for (World.Good g : forSale(w, q.value > 0 ? q.value : here == null ? -1 : here, 0)) {
                if (g.name.toLowerCase().contains(q.text.trim().toLowerCase())) {
                    SocialRequests.entry(out, g.name + " (" + g.price + " gold)", g.id, 0);
                }
            }
        }

        String choose(ListRequest q, World w, World.Character c) {
            World.Good g = w.goods.get(q.code);
            if (g == null) {
                return "That is not sold here.";
            }
            String unpaid = sum(c.goods) >= BAG_SIZE ? "Your bag is full." : pay(c, g.price);
            if (unpaid == null) {
                add(c.goods, g.id, 1);
            }
            return unpaid != null ? unpaid : "You buy one " + g.name + " for " + g.price + " gold.";
        }
    };

    /** 37005 wishes at the well; a wish costs one coin. */
    static final Place WISHES = new Place("Wish for health", "Wish for strength", "Wish for gold") {
        String choose(ListRequest q, World w, World.Character c) {
            String unpaid = pay(c, 1);
            if (unpaid != null) {
                return unpaid;
            }
            if (q.code == 0) {
                c.hp = Math.min(c.maxHp, c.hp + 5);
            } else if (q.code == 1) {
                c.energy = Math.min(c.maxEnergy, c.energy + 1);
            }
            return "The coin sinks. Health " + c.hp + ", energy " + c.energy + ".";
        }
    };

    /** 37018 hall of fame: every character by level. */
    static final Place HALL_OF_FAME = new Place() {
        void list(ListRequest q, World w, World.Character c, Out out) {
            List<World.Character> all = new ArrayList<>();
            for (World.Account a : w.accounts) {
                all.addAll(a.characters);
            }
            all.sort((a, b) -> b.level - a.level);
            for (World.Character e : all) {
                SocialRequests.entry(out, e.name + " (level " + e.level + ")", e.id, 0);
            }
        }

        String choose(ListRequest q, World w, World.Character c) {
            World.Character e = w.findCharacter(q.code);
            return e == null ? "Nobody by that name." : e.name + ", level " + e.level + ", leads " + sum(e.units) + " units.";
        }
    };
}
