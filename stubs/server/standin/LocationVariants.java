/*
 * Stand-in for the game server, which we do not have: the guild hall's variants of the location
 * screen's entries (FormScreen2 codes 16, 23, 28/29, 32, 33, 39, 41, 43-47, 51-59; its rooms,
 * codes 3/4/10/17/25, are World locations whose id is the child kind) and the arena's battle
 * cards (RemoteListNode 37024/37029, GameMenuScreen 62890, wagers 62887-62889).
 */
package standin;

import static standin.LocationRequests.BAG_SIZE;
import static standin.LocationRequests.add;
import static standin.LocationRequests.get;
import static standin.LocationRequests.on;
import static standin.LocationRequests.state;
import static standin.LocationRequests.sum;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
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

/**
 * The hall trades in guild marks, a second currency: goods the guild commissions (39) and units
 * lent to its garrison (56) earn them; its shop (53), recruits (33) and services (55) take them.
 * Each member also has a place in the guild chest (28, 29, 16). Counters live in
 * LocationRequests.state: "marks C", "chest C G", "lent C T", "banner C", "member C", "sign N C",
 * "wager C B"; the notices and the motto in a Board per world.
 */
public final class LocationVariants {

    /** Marks a character has before it earns or spends any. */
    static final int START_MARKS = 12;
    /** Gold it costs to join the guild (62849). */
    static final int FEE = 20;
    /** Table rows of the marks shop (61987, code 53): row code -> goods category. Code 8 opens ItemEditor 37030. */
    static final int[][] SHOP_ROWS = {{9, LocationRequests.FOOD}, {8, LocationRequests.ARMS}};
    static final String[] SHOP_NAMES = {"Food for marks", "Arms for marks"};
    /** Rules (62768), code = index + 1: {title, text}. */
    static final String[][] RULES = {
            {"Marks", "Commissions and units lent earn marks; marks buy goods, recruits and services."},
            {"The chest", "What you store in the guild chest stays yours."},
            {"Wagers", "Gold wagered on a battle is held until the battle ends."}};
    static final String[] BANNERS = {"Green banner", "Red banner", "Blue banner"};
    /** Services (62912), code = index + 1: {name, marks}. */
    static final String[][] SERVICES = {{"Healer: full health", "3"}, {"Cook: full energy", "2"},
            {"Surgeon: heal your units", "4"}};
    /** Codes of the texts 62771 shows: rules from 1, battles from 100, notices from 1000. */
    static final int BATTLES = 100;
    static final int NOTICES = 1000;

    /** The notice board and motto of a world. */
    static final class Board {
        final Map<Integer, String[]> notices = new LinkedHashMap<>();
        int next = NOTICES;
        String motto = "Work and trade together.";
        String mottoBy = "the founders";

        Board() {
            notices.put(next++, new String[] {"Guard Bertram", "Wolves", "Help drive the wolves from the pond."});
        }
    }

    private static final Map<World, Board> BOARDS = new WeakHashMap<>();
    /** Session -> battle whose card it looks at (62882, 62993 kind 1), shown by 62890. */
    private static final Map<Session, Integer> CARD = Collections.synchronizedMap(new WeakHashMap<Session, Integer>());
    /** Session -> true while its goods list is the stock-up list (58082): its 62177 amount is then a total. */
    private static final Map<Session, Boolean> STOCKING =
            Collections.synchronizedMap(new WeakHashMap<Session, Boolean>());

    private LocationVariants() {
    }

    public static void register(GameServer server) {
        // the hall and its rooms
        on(server, (r, w, c) -> LocationRequests.location(w, r.i32()) == null ? "Nobody answers." : new Out(), 61985);
        on(server, LocationVariants::banners, 61992);
        on(server, (r, w, c) -> {
            r.i32();
            state(w).put("banner " + c.id, r.u16());
            return new Out();
        }, 61993);
        on(server, LocationVariants::texts, 62768, 62769, 62770);
        on(server, (r, w, c) -> new Out().z(text(w, r.i32())), 62771);
        on(server, LocationVariants::notice, 62772, 62773, 62774);
        on(server, (r, w, c) -> new Out().z(board(w).motto).z("Motto, set by " + board(w).mottoBy), 62832);
        on(server, (r, w, c) -> {
            board(w).motto = r.z().trim();
            board(w).mottoBy = c.name;
            return new Out();
        }, 62833);
        on(server, (r, w, c) -> new Out().z(member(w, c) ? "You are a member of the guild. 3 leaves it."
                : "You are not a member. 3 joins, for " + FEE + " gold.\nYou have " + marks(w, c) + " marks."), 62848);
        on(server, LocationVariants::join, 62849);
        // the chest (InventoryPanel 36894) and recruits for marks (36981; details 62001)
        on(server, LocationVariants::chestIds, 62256);
        on(server, LocationVariants::chestRecord, 62257);
        on(server, LocationVariants::emptyChest, 62258);
        on(server, LocationRequests::recruitIds, 62003);
        on(server, LocationVariants::hire, 62004);
        on(server, (r, w, c) -> new Out().i32(marks(w, c)), 62960, 62864);
        // goods
        on(server, LocationVariants::bagOrChest, 62194, 62196);
        on(server, LocationVariants::move, 62195, 62197);
        on(server, LocationVariants::commissions, 62640);
        on(server, (r, w, c) -> new Out().z(String.valueOf(marks(w, c))), 62641);
        on(server, LocationVariants::deliver, 62643);
        on(server, LocationRequests::trade, 58081);
        on(server, LocationVariants::stockList, 58082);
        on(server, LocationVariants::buyForMarks, 62865);
        on(server, LocationVariants::detail, 62198, 62199, 62642, 62866, 62881, 62888, 62913, 62980, 62983);
        on(server, LocationVariants::battles, 62880);
        on(server, (r, w, c) -> {
            int id = r.i32();
            CARD.put(r.session, id);
            return w.findBattle(id) == null ? "That battle is over." : new Out();
        }, 62882);
        on(server, LocationVariants::services, 62912);
        on(server, LocationVariants::serve, 62914);
        on(server, LocationVariants::units, 62978, 62979);
        on(server, LocationVariants::lend, 62976, 62977);
        on(server, LocationVariants::roll, 62982);
        // The arena's cards and wagers
        SocialRequests.addList(37024, CARDS);
        SocialRequests.addList(37029, CARDS);
        on(server, LocationVariants::card, 62890);
        on(server, LocationVariants::wagers, 62887);
        on(server, LocationVariants::wager, 62889);
        // The marks shop's rows and the stock-up list change what 58080 lists and 62177 buys.
        final Handler goods = server.handler(58080);
        final Handler shop = LocationRequests.hero(LocationVariants::shop);
        server.register(58080, r -> {
            STOCKING.remove(r.session);
            Request q = copy(r);
            q.i32();
            (row(q.u16()) >= 0 ? shop : goods).handle(r);
        });
        final Handler buy = server.handler(62177);
        server.register(62177, LocationRequests.hero((r, w, c) -> {
            if (STOCKING.containsKey(r.session)) {
                Request q = copy(r);
                int formId = q.i32();
                int id = q.i32();
                r = new Request(r.session, r.requestId, r.packetId,
                        new Out().i32(formId).i32(id).i32(q.i32() - get(c.goods, id)).toBytes());
            }
            buy.handle(r);
            return null;
        }));
    }

    // ---------------------------------------------------------------- state

    static Request copy(Request r) {
        return new Request(r.session, r.requestId, r.packetId, r.payload);
    }

    static Board board(World w) {
        synchronized (BOARDS) {
            Board b = BOARDS.get(w);
            if (b == null) {
                BOARDS.put(w, b = new Board());
            }
            return b;
        }
    }

    static int marks(World w, World.Character c) {
        Integer m = state(w).get("marks " + c.id);
        return m == null ? START_MARKS : m;
    }

    /** Takes marks (gives them when negative): null when paid, else the message why not. */
    static String payMarks(World w, World.Character c, int n) {
        if (n > marks(w, c)) {
            return "That costs " + n + " marks. You have " + marks(w, c) + ".";
        }
        state(w).put("marks " + c.id, marks(w, c) - n);
        return null;
    }

    static String full(World.Character c) {
        return "Set the amount with #. Your bag holds " + BAG_SIZE + " things and has " + sum(c.goods) + ".";
    }

    /** What a good is worth in marks. */
    static int worth(World.Good g) {
        return Math.max(1, g.price / 10);
    }

    static boolean member(World w, World.Character c) {
        return state(w).containsKey("member " + c.id);
    }

    /** The index of a marks shop row code, or -1. */
    static int row(int code) {
        for (int i = 0; i < SHOP_ROWS.length; i++) {
            if (SHOP_ROWS[i][0] == code) {
                return i;
            }
        }
        return -1;
    }

    /** 61987 table rows {u16 index, Z name, i32 code}: the marks shop's, where a place has one (code 53). */
    static void table(Out out, World.Location place) {
        boolean shop = place != null && place.actions.containsValue(53);
        out.u16(shop ? SHOP_ROWS.length : 0);
        for (int i = 0; shop && i < SHOP_ROWS.length; i++) {
            out.u16(i).z(SHOP_NAMES[i]).i32(SHOP_ROWS[i][0]);
        }
    }

    // ---------------------------------------------------------------- hall, office, notice room

    /** 61992 i32 formId -> NCI banners: Z name, i32 1 for the one chosen, u16 banner id (61993 sends it). */
    static Object banners(Request r, World w, World.Character c) {
        Out out = new Out();
        for (int i = 0; i < BANNERS.length; i++) {
            out.nci(BANNERS[i], get(state(w), "banner " + c.id) == i + 1 ? 1 : 0, i + 1);
        }
        return out;
    }

    /** 62768 E -> NC rules, 62769 E -> NC battles of the chronicle, 62770 E -> NC notices. */
    static Object texts(Request r, World w, World.Character c) {
        Out out = new Out();
        if (r.packetId == 62768) {
            for (int i = 0; i < RULES.length; i++) {
                out.nc(RULES[i][0], i + 1);
            }
        } else if (r.packetId == 62769) {
            for (World.Battle b : w.battles) {
                out.nc(b.name, BATTLES + b.id);
            }
        } else {
            for (Map.Entry<Integer, String[]> n : board(w).notices.entrySet()) {
                out.nc(n.getValue()[1] + " (" + n.getValue()[0] + ")", n.getKey());
            }
        }
        return out;
    }

    /** The text of a rule, battle or notice code (62771). */
    static String text(World w, int code) {
        String[] n = board(w).notices.get(code);
        World.Battle b = w.findBattle(code - BATTLES);
        if (code >= 1 && code <= RULES.length) {
            return RULES[code - 1][1];
        } else if (n != null) {
            long signed = state(w).keySet().stream().filter(k -> k.startsWith("sign " + code + " ")).count();
            return n[1] + ", by " + n[0] + ":\n" + n[2] + "\nSigned by " + signed + ".";
        }
        return b == null ? "Nothing is written about that." : fighters(b);
    }

    static String fighters(World.Battle b) {
        StringBuilder s = new StringBuilder(b.name + ":");
        for (World.Fighter f : b.fighters) {
            s.append('\n').append(f.name).append(' ').append(f.hp).append('/').append(f.maxHp);
        }
        return s.toString();
    }

    /** 62772 Z title, Z text (a new notice); 62773 (take it down) / 62774 (sign it) i32 code -> empty. */
    static Object notice(Request r, World w, World.Character c) throws IOException {
        Board b = board(w);
        if (r.packetId == 62772) {
            String title = r.z().trim();
            String text = r.z().trim();
            if (title.isEmpty() || text.isEmpty()) {
                return "A notice needs a title and a text.";
            }
            b.notices.put(b.next++, new String[] {c.name, title, text});
            return new Out();
        }
        int code = r.i32();
        if (!b.notices.containsKey(code)) {
            return "That notice is gone.";
        }
        if (r.packetId == 62773) {
            b.notices.remove(code);
        } else if (state(w).put("sign " + code + " " + c.id, 1) != null) {
            return "You have signed it already.";
        }
        return new Out();
    }

    /** 62849 E -> empty: a member leaves, anyone else joins for the fee. */
    static Object join(Request r, World w, World.Character c) {
        String unpaid = member(w, c) ? null : LocationRequests.pay(c, FEE);
        if (unpaid != null) {
            return unpaid;
        }
        if (state(w).remove("member " + c.id) == null) {
            state(w).put("member " + c.id, 1);
        }
        return new Out();
    }

    // ---------------------------------------------------------------- chest and recruits

    static String chest(World.Character c, int good) {
        return "chest " + c.id + " " + good;
    }

    /** 62256 E -> i32 good id for each good in the character's place in the chest. */
    static Object chestIds(Request r, World w, World.Character c) {
        Out out = new Out();
        for (World.Good g : w.goods.values()) {
            if (get(state(w), chest(c, g.id)) > 0) {
                out.i32(g.id);
            }
        }
        return out;
    }

    /** 62257 i32 good id -> FD key, icon, entries {0 stored, 1 worth in marks}, alt {2 in the bag}. */
    static Object chestRecord(Request r, World w, World.Character c) throws IOException {
        World.Good g = w.goods.get(r.i32());
        if (g == null) {
            return "No such goods.";
        }
        FdRecord rec = new FdRecord(g.id);
        rec.tag = g.icon;
        rec.entries.add(new FdEntry(0, g.name + " stored", get(state(w), chest(c, g.id))));
        rec.entries.add(new FdEntry(1, "Worth in marks", worth(g)));
        rec.alt.add(new FdEntry(2, "In your bag", get(c.goods, g.id)));
        return new Out().fd(LocationRequests.TAGGED, rec);
    }

    /** 62258 i32 good id -> i32 character id, i32 good id: all of it goes back to the bag. */
    static Object emptyChest(Request r, World w, World.Character c) throws IOException {
        int id = r.i32();
        String refused = moveGoods(w, c, id, get(state(w), chest(c, id)), false);
        return refused != null ? refused : new Out().i32(c.id).i32(id);
    }

    /** 62004 i32 formId, i32 recruit id -> i32 character id, i32 recruit id: hired for a tenth of its cost in marks. */
    static Object hire(Request r, World w, World.Character c) throws IOException {
        World.Location place = LocationRequests.location(w, r.i32());
        World.Unit u = w.units.get(r.i32());
        if (place == null || u == null || !place.unitsForHire.contains(u.id)) {
            return "That recruit has left.";
        }
        String unpaid = payMarks(w, c, u.cost / 10);
        if (unpaid != null) {
            return unpaid;
        }
        add(c.units, u.id, 1);
        return new Out().i32(c.id).i32(u.id);
    }

    // ---------------------------------------------------------------- goods

    /** Moves n of a good from the bag to the chest (store) or back: null when done, else the message why not. */
    static String moveGoods(World w, World.Character c, int id, int n, boolean store) {
        int from = store ? get(c.goods, id) : get(state(w), chest(c, id));
        if (n <= 0 || n > from) {
            return "Set an amount up to " + from + ".";
        }
        if (!store && sum(c.goods) + n > BAG_SIZE) {
            return full(c);
        }
        add(c.goods, id, store ? -n : n);
        add(state(w), chest(c, id), store ? n : -n);
        return null;
    }

    /**
     * 62194 u16 category (goods in the bag) / 62196 i32 formId, u16 category (goods in the chest)
     * -> {Z name, i32 good id, u16 icon, i32 amount (all of it)}*.
     */
    static Object bagOrChest(Request r, World w, World.Character c) throws IOException {
        boolean bag = r.packetId == 62194;
        if (!bag) {
            r.i32();
        }
        int category = r.u16();
        Out out = new Out();
        for (World.Good g : w.goods.values()) {
            int n = bag ? get(c.goods, g.id) : get(state(w), chest(c, g.id));
            if (n > 0 && LocationRequests.inCategory(g, category)) {
                out.z(g.name).i32(g.id).u16(g.icon).i32(n);
            }
        }
        return out;
    }

    /** 62195 (store) / 62197 (take) i32 formId, i32 good id, i32 amount -> empty. */
    static Object move(Request r, World w, World.Character c) throws IOException {
        r.i32();
        String refused = moveGoods(w, c, r.i32(), r.i32(), r.packetId == 62195);
        return refused != null ? refused : new Out();
    }

    /** 62640 i32 formId, u16 category -> {Z name, i32 good id, u16 icon, u8 1 when the hero carries one}*. */
    static Object commissions(Request r, World w, World.Character c) throws IOException {
        Out out = new Out();
        for (World.Good g : LocationRequests.forSale(w, r.i32(), r.u16())) {
            out.z(g.name + " (" + worth(g) + " marks)").i32(g.id).u16(g.icon).u8(get(c.goods, g.id) > 0 ? 1 : 0);
        }
        return out;
    }

    /** 62643 i32 formId, i32 good id -> empty: one is handed over for its worth in marks. */
    static Object deliver(Request r, World w, World.Character c) throws IOException {
        r.i32();
        World.Good g = w.goods.get(r.i32());
        if (g == null || get(c.goods, g.id) == 0) {
            return "You carry none of that.";
        }
        add(c.goods, g.id, -1);
        payMarks(w, c, -worth(g));
        return new Out();
    }

    /** 58080 i32 formId, u16 marks shop row -> {Z name, i32 good id, u16 icon, i32 amount 1, i32 count owned}*. */
    static Object shop(Request r, World w, World.Character c) throws IOException {
        int formId = r.i32();
        Out out = new Out();
        for (World.Good g : LocationRequests.forSale(w, formId, SHOP_ROWS[row(r.u16())][1])) {
            out.z(g.name + " (" + worth(g) + " marks)").i32(g.id).u16(g.icon).i32(1).i32(get(c.goods, g.id));
        }
        return out;
    }

    /** 58082 u16 category -> the same for every good of the category; 62177 then names the total wanted. */
    static Object stockList(Request r, World w, World.Character c) throws IOException {
        int category = r.u16();
        STOCKING.put(r.session, Boolean.TRUE);
        Out out = new Out();
        for (World.Good g : w.goods.values()) {
            if (LocationRequests.inCategory(g, category)) {
                out.z(g.name + " (" + g.price + " gold)").i32(g.id).u16(g.icon).i32(1).i32(get(c.goods, g.id));
            }
        }
        return out;
    }

    /** 62865 i32 formId, i32 good id, i32 amount -> empty: bought with marks. */
    static Object buyForMarks(Request r, World w, World.Character c) throws IOException {
        World.Location place = LocationRequests.location(w, r.i32());
        World.Good g = w.goods.get(r.i32());
        int n = r.i32();
        if (g == null || place == null || !place.goodsForSale.contains(g.id)) {
            return "That is not sold here.";
        }
        if (n <= 0 || sum(c.goods) + n > BAG_SIZE) {
            return full(c);
        }
        String unpaid = payMarks(w, c, worth(g) * n);
        if (unpaid != null) {
            return unpaid;
        }
        add(c.goods, g.id, n);
        return new Out();
    }

    /** 62880 E -> {Z name, i32 battle id, u16 icon}*: the battles under way. */
    static Object battles(Request r, World w, World.Character c) {
        Out out = new Out();
        for (World.Battle b : w.battles) {
            out.z(b.name).i32(b.id).u16(World.ICON_SWORD);
        }
        return out;
    }

    /** 62912 i32 formId -> {Z name, i32 code, u16 icon}*: the services. */
    static Object services(Request r, World w, World.Character c) {
        Out out = new Out();
        int[] icons = {World.ICON_HP, World.ICON_ENERGY, World.ICON_HERB};
        for (int i = 0; i < SERVICES.length; i++) {
            out.z(SERVICES[i][0]).i32(i + 1).u16(icons[i]);
        }
        return out;
    }

    /** 62914 i32 service code -> empty: paid in marks and done. */
    static Object serve(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        if (code < 1 || code > SERVICES.length) {
            return "No such service.";
        }
        String unpaid = payMarks(w, c, Integer.parseInt(SERVICES[code - 1][1]));
        if (unpaid != null) {
            return unpaid;
        }
        if (code == 1) {
            c.hp = c.maxHp;
        } else if (code == 2) {
            c.energy = c.maxEnergy;
        } else {
            state(w).keySet().removeIf(k -> k.startsWith("wound " + c.id + " "));
        }
        return new Out();
    }

    /** 62978 E -> the hero's units, 62979 E -> those it lent the garrison: {Z name, i32 unit type, u16 icon}*. */
    static Object units(Request r, World w, World.Character c) {
        Out out = new Out();
        for (World.Unit u : w.units.values()) {
            int n = r.packetId == 62978 ? get(c.units, u.id) : get(state(w), "lent " + c.id + " " + u.id);
            if (n > 0) {
                out.z(u.name + " x" + n).i32(u.id).u16(u.icon);
            }
        }
        return out;
    }

    /** 62976 (lend one, earns a mark) / 62977 (take one back, returns it) i32 unit type -> empty. */
    static Object lend(Request r, World w, World.Character c) throws IOException {
        int type = r.i32();
        boolean lend = r.packetId == 62976;
        String lent = "lent " + c.id + " " + type;
        if ((lend ? get(c.units, type) : get(state(w), lent)) == 0) {
            return "There is no such unit.";
        }
        String unpaid = payMarks(w, c, lend ? -1 : 1);
        if (unpaid != null) {
            return unpaid;
        }
        add(c.units, type, lend ? -1 : 1);
        add(state(w), lent, lend ? 1 : -1);
        return new Out();
    }

    /** 62982 E -> {Z name, i32 character id, u16 icon}*: every character. */
    static Object roll(Request r, World w, World.Character c) {
        Out out = new Out();
        for (World.Account a : w.accounts) {
            for (World.Character e : a.characters) {
                out.z(e.name).i32(e.id).u16(World.ICON_KNIGHT);
            }
        }
        return out;
    }

    /** Detail requests of the editors: i32 code -> i32 code, Z text. */
    static Object detail(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        World.Good g = w.goods.get(code);
        World.Unit u = w.units.get(code);
        World.Battle b = w.findBattle(code);
        World.Character e = w.findCharacter(code);
        String text = "Nothing is known about that.";
        if (r.packetId == 62881 || r.packetId == 62888) {
            text = b == null ? text
                    : fighters(b) + "\nYou wagered " + get(state(w), "wager " + c.id + " " + code) + " gold.";
        } else if (r.packetId == 62913) {
            text = code < 1 || code > SERVICES.length ? text : SERVICES[code - 1][0] + " for " + SERVICES[code - 1][1]
                    + " marks. You have " + marks(w, c) + " marks, health " + c.hp + "/" + c.maxHp + ", energy "
                    + c.energy + "/" + c.maxEnergy + ".";
        } else if (r.packetId == 62980) {
            text = u == null ? text : u.name + ": health " + u.hp + ", attack " + u.attack + ". You lead "
                    + get(c.units, code) + "; lent " + get(state(w), "lent " + c.id + " " + code) + " for a mark each.";
        } else if (r.packetId == 62983) {
            text = e == null ? text : e.name + ", level " + e.level + ", " + marks(w, e) + " marks, "
                    + (member(w, e) ? "a member" : "not a member") + ".";
        } else if (g != null) {
            text = g.description + " Worth " + worth(g) + " marks. In your bag " + get(c.goods, code)
                    + ", in the chest " + get(state(w), chest(c, code)) + ".";
        }
        return new Out().i32(code).z(text);
    }

    // ---------------------------------------------------------------- the arena's cards and wagers

    /**
     * Lists 37024 (value = the battle chosen in ItemEditor 37023) and 37029 (value -1: every
     * battle): per battle its card (kind 1, opens GameMenuScreen) and a wager (kind 0, ItemEditor 37026).
     */
    static final SocialRequests.RemoteList CARDS = new SocialRequests.RemoteList() {
        public void entries(ListRequest q, Out out) {
            for (World.Battle b : q.session.server.getWorld().battles) {
                if (q.value == -1 || q.value == b.id) {
                    SocialRequests.entry(out, b.name, b.id, 1);
                    SocialRequests.entry(out, "Wager on " + b.name, b.id, 0);
                }
            }
        }

        public String choose(ListRequest q) {
            CARD.put(q.session, q.code);
            return "";
        }
    };

    /**
     * 62890 E -> FD(F,T,F,T,T,T,T,T,T,T) card of the chosen battle: i32 id, Z text, Z name, u16 0
     * entries, u16 n fighters {u16 image, Z name, Z health, u8 0}, then figures {u16 key 16-21, Z name, i32 value}.
     */
    static Object card(Request r, World w, World.Character c) {
        Integer id = CARD.get(r.session);
        World.Battle b = id == null ? null : w.findBattle(id);
        if (b == null) {
            return "Choose a battle first.";
        }
        FdRecord card = new FdRecord(b.id);
        card.title = fighters(b);
        card.label = b.name;
        int[] figures = new int[6];
        for (World.Fighter f : b.fighters) {
            FdEntry e = new FdEntry(f.imageId, f.name, 0);
            e.label = f.hp + "/" + f.maxHp;
            card.alt.add(e);
            figures[f.side == 0 ? 0 : 1]++;
            figures[f.side == 0 ? 2 : 3] += f.hp;
        }
        figures[4] = get(state(w), "wager " + c.id + " " + b.id);
        figures[5] = b.fighters.size();
        String[] names = {"Heroes", "Foes", "Heroes' health", "Foes' health", "Your wager", "Fighters"};
        for (int i = 0; i < figures.length; i++) {
            card.groups.add(new FdEntry(16 + i, names[i], figures[i]));
        }
        return new Out().fd(Fd.of(false, true, false, true, true, true, true, true, true, true), card);
    }

    /** 62887 i32 battle id -> {Z name, i32 battle id, u16 icon, i32 amount (a tenth of the gold)}. */
    static Object wagers(Request r, World w, World.Character c) throws IOException {
        World.Battle b = w.findBattle(r.i32());
        return b == null ? new Out()
                : new Out().z("Gold on " + b.name).i32(b.id).u16(World.ICON_SWORD).i32(c.gold / 10);
    }

    /** 62889 i32 battle id, i32 gold -> empty: the gold is held until the battle ends. */
    static Object wager(Request r, World w, World.Character c) throws IOException {
        int id = r.i32();
        int gold = r.i32();
        if (w.findBattle(id) == null || gold <= 0 || gold > c.gold) {
            return "You can wager 1 to " + c.gold + " gold.";
        }
        c.gold -= gold;
        add(state(w), "wager " + c.id + " " + id, gold);
        return new Out();
    }
}
