/*
 * Stand-in for the game server, which we do not have: chat, mail, trade, group and membership requests (jobs J26-J30).
 * Also the dispatch of the RemoteListNode requests 62992/62993 by the list's item id, which every area adds to
 * with addList. Everything here is invented for local runs and tests.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import standin.GameServer.Handler;
import standin.GameServer.Out;
import standin.GameServer.Request;
import standin.GameServer.Session;

/**
 * Handlers for chat (J26), mail and contacts (J27), trade between players (J28), the clan (J29)
 * and the guild and event pages of the game menu (J30). Players without a client of their own
 * (Rowan and Brenna of World start so) are played by the stand-in: they accept fair trades,
 * answer letters and accept clan invitations.
 */
public final class SocialRequests {

    /** Chat line packets (i32 authorId, Z author, Z text), pushed with request id 0. */
    public static final int CHAT_PUBLIC = 62376;
    public static final int CHAT_PRIVATE = 62377;
    public static final int CHAT_SYSTEM = 62378;
    public static final int CHAT_CLAN = 62380;

    /** Clan ranks. */
    static final int MEMBER = 0;
    static final int OFFICER = 1;
    static final int LEADER = 2;

    /** Clan emblem image (drawn by Assets as a list icon). */
    static final int CLAN_EMBLEM = 41545;

    /** Guilds of the membership page (J30): code, name, least deposit in gold. */
    static final String[] GUILDS = {"Hunters' guild", "Merchants' guild", "Healers' guild"};
    static final int[] GUILD_DEPOSIT = {10, 20, 5};
    /** Guild tasks (RemoteListNode 37001), code = index + 1. */
    static final String[] TASKS = {"Hunt the grey wolf", "Bring 3 healing herbs", "Carry bread to the inn"};
    /** Events (RemoteListNode 37042/37043), code = index + 1. */
    static final String[] EVENTS = {"Wolf hunt at the pond", "Market day", "Archery contest"};

    /**
     * A server-side list shown by the client's RemoteListNode (see its class comment): 62992 asks
     * for the entries, 62993 sends the entry chosen (after the LookupForm, for most ids).
     */
    public interface RemoteList {
        /** Appends the entries for 62992 with {@link SocialRequests#entry}. */
        void entries(ListRequest q, Out out) throws IOException;

        /**
         * Handles 62993 and returns the message shown to the user ("" for none), or null after
         * replying itself (e.g. with {@code q.session.replyMessage(q.request, ...)}).
         */
        String choose(ListRequest q) throws IOException;
    }

    /** A parsed 62992/62993 request. code and kind are those of the chosen entry (62993 only). */
    public static final class ListRequest {
        public final Request request;
        public final Session session;
        /** The text the list was opened with ("" when none). */
        public final String text;
        public final int itemId;
        /** The value the list was opened with (a screen id, an item code, or -1). */
        public final int value;
        public int code = -1;
        public int kind;

        ListRequest(Request r) throws IOException {
            this.request = r;
            this.session = r.session;
            this.text = r.z();
            this.itemId = r.i32();
            this.value = r.i32();
        }
    }

    private static final Map<Integer, RemoteList> LISTS = new ConcurrentHashMap<Integer, RemoteList>();

    // ---------------------------------------------------------------- state

    /** A letter in the sent folder (the inbox is World.Account.mail). */
    static final class Sent {
        final int id;
        final String to;
        final String subject;
        final String text;

        Sent(int id, String to, String subject, String text) {
            this.id = id;
            this.to = to;
            this.subject = subject;
            this.text = text;
        }
    }

    static final class Clan {
        final int id;
        String name;
        String motto;
        /** Character id -> rank, in joining order. */
        final Map<Integer, Integer> members = new LinkedHashMap<Integer, Integer>();
        final List<Integer> applicants = new ArrayList<Integer>();
        /** The weekly fee (group 25 of the 62673 record, set with 62685). */
        int fee;
        int treasury;

        Clan(int id, String name, String motto) {
            this.id = id;
            this.name = name;
            this.motto = motto;
        }

        int rank(World.Character c) {
            Integer r = members.get(Integer.valueOf(c.id));
            return r == null ? -1 : r.intValue();
        }
    }

    /** A trade between two characters: good id -> count offered by each. */
    static final class Trade {
        final World.Character a;
        final World.Character b;
        final Map<Integer, Integer> offerA = new LinkedHashMap<Integer, Integer>();
        final Map<Integer, Integer> offerB = new LinkedHashMap<Integer, Integer>();
        boolean agreedA;
        boolean agreedB;

        Trade(World.Character a, World.Character b) {
            this.a = a;
            this.b = b;
        }

        World.Character partnerOf(World.Character c) {
            return c == a ? b : a;
        }

        Map<Integer, Integer> offerOf(World.Character c) {
            return c == a ? offerA : offerB;
        }

        void agree(World.Character c, boolean on) {
            if (c == a) {
                agreedA = on;
            } else {
                agreedB = on;
            }
        }

        boolean agreed(World.Character c) {
            return c == a ? agreedA : agreedB;
        }
    }

    /** A guild membership (J30): the guild code and the 8 strings of the entry form. */
    static final class Membership {
        final int guild;
        final String[] form;
        int deposit;
        /** Task code taken (0 = none). */
        int task;

        Membership(int guild, String[] form, int deposit) {
            this.guild = guild;
            this.form = form;
            this.deposit = deposit;
        }
    }

    /** The social part of a World. Read and changed under synchronized (world). */
    static final class State {
        /** Character id -> contact character ids. */
        final Map<Integer, Set<Integer>> contacts = new HashMap<Integer, Set<Integer>>();
        /** Account id -> sent letters, newest last. */
        final Map<Integer, List<Sent>> sent = new HashMap<Integer, List<Sent>>();
        final List<Clan> clans = new ArrayList<Clan>();
        final List<Trade> trades = new ArrayList<Trade>();
        /** Character id -> guild membership. */
        final Map<Integer, Membership> guilds = new HashMap<Integer, Membership>();
        /** Character id -> event codes joined. */
        final Map<Integer, Set<Integer>> events = new HashMap<Integer, Set<Integer>>();
        private int nextId = 1000;

        State() {
            contacts(1001).add(Integer.valueOf(2001));
            Clan guard = new Clan(1, "Greenvale Guard", "We keep the roads safe.");
            guard.members.put(Integer.valueOf(1001), Integer.valueOf(LEADER));
            guard.members.put(Integer.valueOf(2001), Integer.valueOf(OFFICER));
            guard.applicants.add(Integer.valueOf(2002));
            guard.fee = 5;
            guard.treasury = 120;
            clans.add(guard);
        }

        int newId() {
            return nextId++;
        }

        Set<Integer> contacts(int characterId) {
            Set<Integer> set = contacts.get(Integer.valueOf(characterId));
            if (set == null) {
                set = new LinkedHashSet<Integer>();
                contacts.put(Integer.valueOf(characterId), set);
            }
            return set;
        }

        List<Sent> sent(World.Account a) {
            List<Sent> list = sent.get(Integer.valueOf(a.id));
            if (list == null) {
                list = new ArrayList<Sent>();
                sent.put(Integer.valueOf(a.id), list);
            }
            return list;
        }

        Clan clanOf(World.Character c) {
            for (Clan clan : clans) {
                if (clan.members.containsKey(Integer.valueOf(c.id))) {
                    return clan;
                }
            }
            return null;
        }

        Trade tradeOf(World.Character c) {
            for (Trade t : trades) {
                if (t.a == c || t.b == c) {
                    return t;
                }
            }
            return null;
        }

        Set<Integer> events(World.Character c) {
            Set<Integer> set = events.get(Integer.valueOf(c.id));
            if (set == null) {
                set = new LinkedHashSet<Integer>();
                events.put(Integer.valueOf(c.id), set);
            }
            return set;
        }
    }

    private static final Map<World, State> STATES = new WeakHashMap<World, State>();

    /** The social state of a world, made on first use. */
    static State state(World world) {
        synchronized (STATES) {
            State s = STATES.get(world);
            if (s == null) {
                s = new State();
                STATES.put(world, s);
            }
            return s;
        }
    }

    private SocialRequests() {
    }

    /** Serves the RemoteListNode with this item id; call it from a request file's register(). */
    public static void addList(int itemId, RemoteList list) {
        LISTS.put(Integer.valueOf(itemId), list);
    }

    /** One RemoteListNode entry: Z name, i32 code, u16 icon (not drawn), u8 kind. */
    public static Out entry(Out out, String name, int code, int kind) {
        return out.z(name).i32(code).u16(0).u8(kind);
    }

    public static void register(GameServer server) {
        server.register(62992, SocialRequests::listEntries);
        server.register(62993, SocialRequests::listChoice);
        // Chat
        server.register(62372, SocialRequests::chatOpen);
        server.register(62373, SocialRequests::chatOpen);
        server.register(62379, SocialRequests::chatLine);
        // Mail and contacts
        server.register(62384, SocialRequests::inbox);
        server.register(62385, SocialRequests::sentFolder);
        server.register(62386, SocialRequests::readLetter);
        server.register(62387, SocialRequests::deleteLetter);
        server.register(62400, SocialRequests::contactList);
        server.register(62401, SocialRequests::addContact);
        server.register(62402, SocialRequests::removeContact);
        server.register(62403, SocialRequests::writeLetter);
        server.register(62404, SocialRequests::answerLetter);
        server.register(62405, SocialRequests::clearMail);
        server.register(62407, SocialRequests::clearMail);
        // Trade
        server.register(62304, SocialRequests::tradePartners);
        server.register(62305, SocialRequests::startTrade);
        server.register(62314, SocialRequests::ownGoods);
        server.register(62309, SocialRequests::offer);
        server.register(62311, SocialRequests::changeOffer);
        server.register(62312, SocialRequests::changeOffer);
        server.register(62306, SocialRequests::closeTrade);
        // Requests other screens share: kept when another file already answers them.
        if (server.handler(62310) == null) {
            server.register(62310, SocialRequests::goodText);
        }
        if (server.handler(62191) == null) {
            server.register(62191, SocialRequests::detailHint);
        }
        final Handler caption = server.handler(62189);
        server.register(62189, r -> tradeCaption(r, caption));
        final Handler lookup = server.handler(62342);
        server.register(62342, r -> lookupText(r, lookup));
        // Clan
        server.register(62672, SocialRequests::clanVariant);
        server.register(62673, SocialRequests::clanRecord);
        server.register(62675, SocialRequests::applicants);
        server.register(62676, SocialRequests::members);
        server.register(62677, SocialRequests::clanLetter);
        server.register(62678, SocialRequests::acceptApplicant);
        server.register(62682, SocialRequests::expel);
        server.register(62684, SocialRequests::motto);
        server.register(62685, SocialRequests::fee);
        server.register(62681, SocialRequests::leaveClan);
        server.register(62686, SocialRequests::disband);
        server.register(62687, SocialRequests::clanInfo);
        addList(36991, CLAN_INVITE);
        addList(36997, CLAN_OFFICERS);
        addList(36996, CLAN_LEADER);
        // Guild and events
        server.register(62981, SocialRequests::guildNews);
        server.register(62736, SocialRequests::guildCard);
        server.register(62741, SocialRequests::guildValues);
        server.register(62740, SocialRequests::guildForm);
        server.register(62743, SocialRequests::joinGuild);
        server.register(62737, SocialRequests::leaveGuild);
        addList(37003, GUILD_CHOICE);
        addList(37001, GUILD_TASKS);
        addList(37042, EVENTS_OPEN);
        addList(37043, EVENTS_JOINED);
    }

    // ---------------------------------------------------------------- helpers

    private static World world(Request r) {
        return r.session.server.getWorld();
    }

    /** The session's character, or null after a kind 2 reply. */
    private static World.Character me(Request r) {
        World.Character c = r.session.character;
        if (c == null) {
            r.session.replyMessage(r, "Choose a character first.");
        }
        return c;
    }

    /** The character with this name (any case), or null. */
    static World.Character byName(World world, String name) {
        synchronized (world) {
            for (World.Account a : world.accounts) {
                for (World.Character c : a.characters) {
                    if (c.name.equalsIgnoreCase(name.trim())) {
                        return c;
                    }
                }
            }
        }
        return null;
    }

    /** Sessions playing this character. */
    static List<Session> sessionsOf(GameServer server, World.Character c) {
        List<Session> list = new ArrayList<Session>();
        for (Session s : server.getSessions()) {
            if (s.character == c) {
                list.add(s);
            }
        }
        return list;
    }

    static boolean hasClient(GameServer server, World.Character c) {
        return !sessionsOf(server, c).isEmpty();
    }

    private static void pushChat(Session s, int packetId, int authorId, String author, String text) {
        s.push(packetId, new Out().i32(authorId).z(author).z(text).toBytes());
    }

    private static void pushChat(GameServer server, World.Character to, int packetId, World.Character from,
            String author, String text) {
        for (Session s : sessionsOf(server, to)) {
            pushChat(s, packetId, from.id, author, text);
        }
    }

    /** A chat line without author (drawn with the system font). */
    static void systemLine(Session s, String text) {
        pushChat(s, CHAT_SYSTEM, 0, "", text);
    }

    private static String goodName(World world, int id) {
        World.Good g = world.goods.get(Integer.valueOf(id));
        return g == null ? "Good " + id : g.name;
    }

    private static int count(Map<Integer, Integer> map, int id) {
        Integer n = map.get(Integer.valueOf(id));
        return n == null ? 0 : n.intValue();
    }

    private static void add(Map<Integer, Integer> map, int id, int n) {
        int left = count(map, id) + n;
        if (left <= 0) {
            map.remove(Integer.valueOf(id));
        } else {
            map.put(Integer.valueOf(id), Integer.valueOf(left));
        }
    }

    /** Goods as "Bread x2, Healing herb", or "nothing". */
    private static String describe(World world, Map<Integer, Integer> goods) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : goods.entrySet()) {
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append(goodName(world, e.getKey().intValue()));
            if (e.getValue().intValue() > 1) {
                b.append(" x").append(e.getValue());
            }
        }
        return b.length() == 0 ? "nothing" : b.toString();
    }

    private static int value(World world, Map<Integer, Integer> goods) {
        int sum = 0;
        for (Map.Entry<Integer, Integer> e : goods.entrySet()) {
            World.Good g = world.goods.get(e.getKey());
            sum += (g == null ? 0 : g.price) * e.getValue().intValue();
        }
        return sum;
    }

    // ---------------------------------------------------------------- RemoteListNode

    /** 62992 Z text, i32 itemId, i32 value, u8 0 -> {Z name, i32 code, u16 icon, u8 kind}*. */
    static void listEntries(Request r) throws IOException {
        ListRequest q = new ListRequest(r);
        RemoteList list = LISTS.get(Integer.valueOf(q.itemId));
        Out out = new Out();
        if (list == null) {
            GameServer.log("#" + r.session.number + " no list written for RemoteListNode " + q.itemId + ", sent an empty one");
        } else {
            list.entries(q, out);
        }
        r.session.reply(r, out);
    }

    /** 62993 Z text, i32 itemId, i32 value, i32 code, u8 kind -> Z message (may be empty), or kind 2. */
    static void listChoice(Request r) throws IOException {
        ListRequest q = new ListRequest(r);
        q.code = r.i32();
        q.kind = (byte) r.u8();
        RemoteList list = LISTS.get(Integer.valueOf(q.itemId));
        if (list == null) {
            r.session.replyMessage(r, "Nothing can be done here yet.");
            return;
        }
        String message = list.choose(q);
        if (message != null) {
            r.session.reply(r, new Out().z(message));
        }
    }

    // ---------------------------------------------------------------- chat (J26)

    /** Where a chat line goes, read from its prefix as the client keeps it (ChatScreen.parseMarker). */
    public static final class Address {
        /** CHAT_PUBLIC, CHAT_PRIVATE or CHAT_CLAN. */
        public final int packetId;
        /** Recipient name of a private line, else null. */
        public final String name;
        public final String text;

        Address(int packetId, String name, String text) {
            this.packetId = packetId;
            this.name = name;
            this.text = text;
        }
    }

    /**
     * Reads a typed line: "#text" goes to the clan; "\"name text", "$name text" and
     * "\"\"long name\" text" go to one player; anything else to everyone.
     */
    public static Address address(String line) {
        if (line.startsWith("#")) {
            return new Address(CHAT_CLAN, null, line.substring(1).trim());
        }
        if (line.startsWith("\"\"")) {
            int close = line.indexOf("\" ", 2);
            if (close != -1) {
                return new Address(CHAT_PRIVATE, line.substring(2, close), line.substring(close + 2).trim());
            }
            if (line.length() > 2 && line.endsWith("\"")) {
                return new Address(CHAT_PRIVATE, line.substring(2, line.length() - 1), "");
            }
        } else if (line.startsWith("\"") || line.startsWith("$")) {
            int space = line.indexOf(' ');
            if (space == -1) {
                return new Address(CHAT_PRIVATE, line.substring(1), "");
            }
            return new Address(CHAT_PRIVATE, line.substring(1, space), line.substring(space + 1).trim());
        }
        return new Address(CHAT_PUBLIC, null, line.trim());
    }

    /** 62372 open / 62373 close E -> no reply (lines are pushed whether the chat is open or not). */
    static void chatOpen(Request r) throws IOException {
    }

    /**
     * 62379 Z line -> empty reply (closes the client's input form); the line is then pushed with
     * request id 0 to everyone it is for, the writer included.
     */
    static void chatLine(Request r) throws IOException {
        String line = r.z();
        Session s = r.session;
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        s.reply(r, new byte[0]);
        Address a = address(line);
        GameServer server = s.server;
        World world = server.getWorld();
        if (a.text.length() == 0) {
            if (a.packetId != CHAT_PUBLIC) {
                systemLine(s, "Write the message after the address.");
            }
            return;
        }
        if (a.packetId == CHAT_PUBLIC) {
            for (Session other : server.getSessions()) {
                if (other.character != null) {
                    pushChat(other, CHAT_PUBLIC, me.id, me.name, a.text);
                }
            }
        } else if (a.packetId == CHAT_PRIVATE) {
            World.Character to = byName(world, a.name);
            if (to == null) {
                systemLine(s, "There is no player called " + a.name + ".");
            } else if (!hasClient(server, to)) {
                systemLine(s, to.name + " is not online. Send a letter instead.");
            } else {
                if (to != me) {
                    pushChat(server, to, CHAT_PRIVATE, me, me.name, a.text);
                }
                pushChat(server, me, CHAT_PRIVATE, me, me.name + " > " + to.name, a.text);
            }
        } else {
            Clan clan;
            List<World.Character> members = new ArrayList<World.Character>();
            synchronized (world) {
                clan = state(world).clanOf(me);
                if (clan != null) {
                    for (Integer id : clan.members.keySet()) {
                        members.add(world.findCharacter(id.intValue()));
                    }
                }
            }
            if (clan == null) {
                systemLine(s, "You are not in a clan.");
                return;
            }
            for (World.Character m : members) {
                pushChat(server, m, CHAT_CLAN, me, me.name, a.text);
            }
        }
    }

    // ---------------------------------------------------------------- mail and contacts (J27)

    private static String subject(String text) {
        String t = text.trim().replace('\n', ' ');
        return t.length() <= 24 ? t : t.substring(0, 21) + "...";
    }

    /**
     * Puts a letter in the inbox of the character's account, lights the mail icon of its
     * sessions (62399) and, when answered is set, lets a player without a client answer it.
     */
    static void deliver(GameServer server, World.Character from, World.Character to, String text, boolean answered) {
        World world = server.getWorld();
        String answer = null;
        synchronized (world) {
            State st = state(world);
            to.owner.mail.add(new World.Letter(st.newId(), from.name, subject(text), text));
            st.sent(from.owner).add(new Sent(st.newId(), to.name, subject(text), text));
            if (answered && from.owner != to.owner && !hasClient(server, to)) {
                answer = "Re: " + subject(text) + "\nThank you for your letter, " + from.name + ". I will answer when I am back. "
                        + to.name;
            }
        }
        for (Session s : server.getSessions()) {
            if (s.account == to.owner) {
                s.push(62399, new byte[0]);
            }
        }
        if (answer != null) {
            deliver(server, to, from, answer, false);
        }
    }

    /** 62384 E -> inbox {Z "from: subject", i32 id, Z from, u8 read (0 = new)}*, newest first. */
    static void inbox(Request r) throws IOException {
        World.Account a = r.session.account;
        if (a == null) {
            r.session.replyMessage(r, "Please log in first.");
            return;
        }
        Out out = new Out();
        synchronized (world(r)) {
            for (int i = a.mail.size() - 1; i >= 0; i--) {
                World.Letter l = a.mail.get(i);
                out.z(l.from + ": " + l.subject).i32(l.id).z(l.from).u8(l.read ? 1 : 0);
            }
        }
        r.session.reply(r, out);
    }

    /** 62385 E -> sent letters {Z "to: subject", i32 id, Z to, u8 1}*, newest first. */
    static void sentFolder(Request r) throws IOException {
        World.Account a = r.session.account;
        if (a == null) {
            r.session.replyMessage(r, "Please log in first.");
            return;
        }
        Out out = new Out();
        World world = world(r);
        synchronized (world) {
            List<Sent> list = state(world).sent(a);
            for (int i = list.size() - 1; i >= 0; i--) {
                Sent l = list.get(i);
                out.z("To " + l.to + ": " + l.subject).i32(l.id).z(l.to).u8(1);
            }
        }
        r.session.reply(r, out);
    }

    private static World.Letter letter(World.Account a, int id) {
        for (World.Letter l : a.mail) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    private static Sent sentLetter(State st, World.Account a, int id) {
        for (Sent l : st.sent(a)) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    /** 62386 i32 letter id -> i32 id, Z text; the letter counts as read. */
    static void readLetter(Request r) throws IOException {
        int id = r.i32();
        World.Account a = r.session.account;
        World world = world(r);
        String text = null;
        synchronized (world) {
            World.Letter l = a == null ? null : letter(a, id);
            if (l != null) {
                l.read = true;
                text = "From: " + l.from + "\n" + l.text;
            } else if (a != null) {
                Sent sent = sentLetter(state(world), a, id);
                if (sent != null) {
                    text = "To: " + sent.to + "\n" + sent.text;
                }
            }
        }
        if (text == null) {
            r.session.replyMessage(r, "This letter is gone.");
            return;
        }
        r.session.reply(r, new Out().i32(id).z(text));
    }

    /** 62387 i32 letter id -> empty; removes it from the inbox or the sent letters. */
    static void deleteLetter(Request r) throws IOException {
        int id = r.i32();
        World.Account a = r.session.account;
        World world = world(r);
        synchronized (world) {
            if (a != null && !a.mail.remove(letter(a, id))) {
                state(world).sent(a).remove(sentLetter(state(world), a, id));
            }
        }
        r.session.reply(r, new byte[0]);
    }

    /** 62400 E -> contacts {Z name, i32 character id}*. */
    static void contactList(Request r) throws IOException {
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        Out out = new Out();
        World world = world(r);
        synchronized (world) {
            for (Integer id : state(world).contacts(me.id)) {
                World.Character c = world.findCharacter(id.intValue());
                if (c != null) {
                    out.nc(c.name + (hasClient(r.session.server, c) ? " (online)" : ""), c.id);
                }
            }
        }
        r.session.reply(r, out);
    }

    /** 62401 Z name -> empty, or kind 2 when there is no such player. */
    static void addContact(Request r) throws IOException {
        String name = r.z();
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        World world = world(r);
        World.Character c = byName(world, name);
        if (c == null || c == me) {
            r.session.replyMessage(r, c == null ? "There is no player called " + name.trim() + "." : "That is you.");
            return;
        }
        synchronized (world) {
            state(world).contacts(me.id).add(Integer.valueOf(c.id));
        }
        r.session.reply(r, new byte[0]);
    }

    /** 62402 i32 character id -> i32 character id (removed). */
    static void removeContact(Request r) throws IOException {
        int id = r.i32();
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        World world = world(r);
        synchronized (world) {
            state(world).contacts(me.id).remove(Integer.valueOf(id));
        }
        r.session.reply(r, new Out().i32(id));
    }

    /** 62403 Z contact name, Z text -> empty, or kind 2. */
    static void writeLetter(Request r) throws IOException {
        String name = r.z();
        String text = r.z();
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        // The contact list shows online players with a note after the name.
        int note = name.indexOf(" (");
        World.Character to = byName(world(r), note == -1 ? name : name.substring(0, note));
        if (to == null) {
            r.session.replyMessage(r, "There is no player called " + name + ".");
            return;
        }
        r.session.reply(r, new byte[0]);
        deliver(r.session.server, me, to, text, true);
    }

    /** 62404 i32 letter id, Z text -> empty; answers the writer (or, for a sent letter, its reader). */
    static void answerLetter(Request r) throws IOException {
        int id = r.i32();
        String text = r.z();
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        World world = world(r);
        String name = null;
        synchronized (world) {
            World.Letter l = letter(me.owner, id);
            if (l != null) {
                name = l.from;
            } else {
                Sent sent = sentLetter(state(world), me.owner, id);
                if (sent != null) {
                    name = sent.to;
                }
            }
        }
        World.Character to = name == null ? null : byName(world, name);
        if (to == null) {
            r.session.replyMessage(r, name == null ? "This letter is gone." : name + " cannot get letters.");
            return;
        }
        r.session.reply(r, new byte[0]);
        deliver(r.session.server, me, to, text, true);
    }

    /** 62405 E clears the inbox and the sent letters, 62407 E only the inbox -> empty. */
    static void clearMail(Request r) throws IOException {
        World.Account a = r.session.account;
        World world = world(r);
        synchronized (world) {
            if (a != null) {
                a.mail.clear();
                if (r.packetId == 62405) {
                    state(world).sent(a).clear();
                }
            }
        }
        r.session.reply(r, new byte[0]);
    }

    // ---------------------------------------------------------------- trade (J28)

    /** 62304 E -> characters of other accounts {Z name, i32 id}*. */
    static void tradePartners(Request r) throws IOException {
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        Out out = new Out();
        World world = world(r);
        synchronized (world) {
            for (World.Account a : world.accounts) {
                if (a == me.owner) {
                    continue;
                }
                for (World.Character c : a.characters) {
                    out.nc(c.name + " (level " + c.level + ")", c.id);
                }
            }
        }
        r.session.reply(r, out);
    }

    /**
     * 62305 i32 partner id -> empty (the client opens the trade tabs), or kind 2. A partner with a
     * client gets 62307 (Z text, Z name, i32 id); one without puts a good of theirs on offer.
     */
    static void startTrade(Request r) throws IOException {
        int id = r.i32();
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        GameServer server = r.session.server;
        World world = server.getWorld();
        World.Character partner = world.findCharacter(id);
        boolean withClient = partner != null && hasClient(server, partner);
        synchronized (world) {
            State st = state(world);
            if (partner == null || partner.owner == me.owner) {
                r.session.replyMessage(r, "You cannot trade with that player.");
                return;
            }
            Trade other = st.tradeOf(partner);
            if (other != null && other.partnerOf(partner) != me) {
                r.session.replyMessage(r, partner.name + " is trading with someone else.");
                return;
            }
            Trade t = st.tradeOf(me);
            if (t != null && t.partnerOf(me) == partner) {
                r.session.reply(r, new byte[0]);
                return;
            }
            st.trades.remove(t);
            t = new Trade(me, partner);
            if (!withClient && !partner.goods.isEmpty()) {
                add(t.offerB, partner.goods.keySet().iterator().next().intValue(), 1);
            }
            st.trades.add(t);
        }
        r.session.reply(r, new byte[0]);
        for (Session s : sessionsOf(server, partner)) {
            s.push(62307, new Out().z(me.name + " wants to trade with you.").z(me.name).i32(me.id).toBytes());
        }
    }

    private static void entries(Out out, World world, Map<Integer, Integer> goods) {
        for (Map.Entry<Integer, Integer> e : goods.entrySet()) {
            World.Good g = world.goods.get(e.getKey());
            String name = goodName(world, e.getKey().intValue());
            out.z(e.getValue().intValue() > 1 ? name + " x" + e.getValue() : name).i32(e.getKey().intValue())
                    .u16(g == null ? World.NONE : g.icon);
        }
    }

    /** 62314 E -> own goods not on offer {Z name, i32 good id, u16 icon}*. */
    static void ownGoods(Request r) throws IOException {
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        Out out = new Out();
        World world = world(r);
        synchronized (world) {
            Trade t = state(world).tradeOf(me);
            Map<Integer, Integer> left = new LinkedHashMap<Integer, Integer>(me.goods);
            if (t != null) {
                for (Map.Entry<Integer, Integer> e : t.offerOf(me).entrySet()) {
                    add(left, e.getKey().intValue(), -e.getValue().intValue());
                }
            }
            entries(out, world, left);
        }
        r.session.reply(r, out);
    }

    /** 62309 i32 character id -> i32 id, that side's offer {Z name, i32 good id, u16 icon}*. */
    static void offer(Request r) throws IOException {
        int id = r.i32();
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        Out out = new Out().i32(id);
        World world = world(r);
        synchronized (world) {
            Trade t = state(world).tradeOf(me);
            if (t != null && (id == t.a.id || id == t.b.id)) {
                entries(out, world, t.offerOf(id == t.a.id ? t.a : t.b));
            }
        }
        r.session.reply(r, out);
    }

    /**
     * 62311 (put on offer) / 62312 (take back) i32 good id -> empty; one piece at a time. Both
     * sides must agree again, and the partner's client is told with 62313.
     */
    static void changeOffer(Request r) throws IOException {
        int good = r.i32();
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        World.Character partner;
        synchronized (world(r)) {
            Trade t = state(world(r)).tradeOf(me);
            if (t == null) {
                r.session.replyMessage(r, "You are not trading with anyone.");
                return;
            }
            Map<Integer, Integer> offer = t.offerOf(me);
            if (r.packetId == 62311) {
                if (count(offer, good) >= count(me.goods, good)) {
                    r.session.replyMessage(r, "You have no more of that.");
                    return;
                }
                add(offer, good, 1);
            } else {
                add(offer, good, -1);
            }
            t.agreedA = false;
            t.agreedB = false;
            partner = t.partnerOf(me);
        }
        r.session.reply(r, new byte[0]);
        for (Session s : sessionsOf(r.session.server, partner)) {
            s.push(62313, new byte[0]);
        }
    }

    /** Whether the codes of one side of a 62306 list are exactly the goods of an offer. */
    private static boolean sameGoods(Set<Integer> seen, Map<Integer, Integer> offer) {
        return seen.equals(offer.keySet());
    }

    /**
     * 62306 u8 0 -> the trade is cancelled (62308 to the partner); u8 1, {i32 good id, u8 side
     * (0 own, 1 partner)}* -> agree to the offers as shown. When they changed: kind 2 and 62313.
     * When both agreed (a player without a client agrees when they get at least the value they
     * give): the goods change hands and both get 62308 Z text. Else kind 2 "waiting".
     */
    static void closeTrade(Request r) throws IOException {
        int flag = r.u8();
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        GameServer server = r.session.server;
        World world = server.getWorld();
        World.Character partner;
        String mine;
        String theirs = null;
        synchronized (world) {
            State st = state(world);
            Trade t = st.tradeOf(me);
            if (t == null) {
                if (flag != 0) {
                    r.session.replyMessage(r, "The trade is over.");
                }
                return;
            }
            partner = t.partnerOf(me);
            if (flag == 0) {
                st.trades.remove(t);
                mine = null;
                theirs = me.name + " cancelled the trade.";
            } else {
                Set<Integer> own = new LinkedHashSet<Integer>();
                Set<Integer> other = new LinkedHashSet<Integer>();
                while (r.remaining() >= 5) {
                    int good = r.i32();
                    (r.u8() == 0 ? own : other).add(Integer.valueOf(good));
                }
                if (!sameGoods(own, t.offerOf(me)) || !sameGoods(other, t.offerOf(partner))) {
                    r.session.replyMessage(r, "The offers have changed. Look at them again.");
                    r.session.push(62313, new byte[0]);
                    return;
                }
                t.agree(me, true);
                if (!hasClient(server, partner)) {
                    if (value(world, t.offerOf(me)) < value(world, t.offerOf(partner))) {
                        t.agree(me, false);
                        r.session.replyMessage(r, partner.name + " wants at least as much as they give.");
                        return;
                    }
                    t.agree(partner, true);
                }
                if (!t.agreed(partner)) {
                    r.session.replyMessage(r, "Waiting for " + partner.name + " to agree.");
                    return;
                }
                st.trades.remove(t);
                Map<Integer, Integer> give = t.offerOf(me);
                Map<Integer, Integer> get = t.offerOf(partner);
                for (Map.Entry<Integer, Integer> e : give.entrySet()) {
                    add(me.goods, e.getKey().intValue(), -e.getValue().intValue());
                    add(partner.goods, e.getKey().intValue(), e.getValue().intValue());
                }
                for (Map.Entry<Integer, Integer> e : get.entrySet()) {
                    add(partner.goods, e.getKey().intValue(), -e.getValue().intValue());
                    add(me.goods, e.getKey().intValue(), e.getValue().intValue());
                }
                mine = "Trade with " + partner.name + " done. You gave " + describe(world, give) + " and got "
                        + describe(world, get) + ".";
                theirs = "Trade with " + me.name + " done. You gave " + describe(world, get) + " and got "
                        + describe(world, give) + ".";
            }
        }
        if (mine != null) {
            r.session.push(62308, new Out().z(mine).toBytes());
        }
        for (Session s : sessionsOf(server, partner)) {
            s.push(62308, new Out().z(theirs).toBytes());
        }
    }

    /** 62310 i32 good id -> i32 id, Z description. */
    static void goodText(Request r) throws IOException {
        int id = r.i32();
        World.Good g = world(r).goods.get(Integer.valueOf(id));
        r.session.reply(r, new Out().i32(id).z(g == null ? "Nothing is known about it." : g.name + ", worth " + g.price
                + " gold. " + g.description));
    }

    /** 62191 E -> Z text shown under a list whose entry has no details loaded. */
    static void detailHint(Request r) throws IOException {
        r.session.reply(r, new Out().z("Press * to read about the chosen item."));
    }

    /** 62189 E -> Z caption: the trade partner's name while trading, else what the earlier handler answers. */
    static void tradeCaption(Request r, Handler earlier) throws IOException {
        World.Character me = r.session.character;
        World.Character partner = null;
        if (me != null) {
            synchronized (world(r)) {
                Trade t = state(world(r)).tradeOf(me);
                partner = t == null ? null : t.partnerOf(me);
            }
        }
        if (partner == null && earlier != null) {
            earlier.handle(r);
            return;
        }
        r.session.reply(r, new Out().z(partner == null ? "" : partner.name));
    }

    // ---------------------------------------------------------------- confirmation texts

    /** 62342 i32 form item id, Z key -> Z text for the LookupForms of these jobs, else the earlier handler's. */
    static void lookupText(Request r, Handler earlier) throws IOException {
        byte[] p = r.payload;
        int itemId = p.length < 4 ? -1
                : ((p[0] & 0xff) << 24) | ((p[1] & 0xff) << 16) | ((p[2] & 0xff) << 8) | (p[3] & 0xff);
        String format;
        switch (itemId) {
            case 36993:
                format = "Leave the clan %s?";
                break;
            case 36994:
                format = "Expel %s from the clan?";
                break;
            case 36995:
                format = "Disband %s? Every member will be free to go.";
                break;
            case 36991:
                format = "Invite %s into the clan?";
                break;
            case 36996:
                format = "Hand the clan over to %s? You stay an officer.";
                break;
            case 36997:
                format = "Change the rank of %s?";
                break;
            case 37002:
                format = "Leave your guild?%s Your deposit is paid back.";
                break;
            case 37001:
                format = "Take the task: %s?";
                break;
            case 37042:
                format = "Join the event: %s?";
                break;
            case 37043:
                format = "Leave the event: %s?";
                break;
            default:
                if (earlier != null) {
                    earlier.handle(r);
                } else {
                    r.i32();
                    r.session.reply(r, new Out().z(r.z()));
                }
                return;
        }
        r.i32();
        r.session.reply(r, new Out().z(String.format(format, r.z())));
    }

    // ---------------------------------------------------------------- clan (J29)

    /** The clan of the session's character and its rank in it; null after a kind 2 reply. */
    private static Clan myClan(Request r, World.Character me, int least) {
        World world = world(r);
        Clan clan = state(world).clanOf(me);
        if (clan == null) {
            r.session.replyMessage(r, "You are not in a clan.");
            return null;
        }
        if (clan.rank(me) < least) {
            r.session.replyMessage(r, least == LEADER ? "Only the clan leader can do that." : "Only officers can do that.");
            return null;
        }
        return clan;
    }

    /** 62672 E -> u8 1 (the leader's screen 36987) or 0, u8 tab flags (4 applicants, 8 expel, 1 invite/motto, 2 fee/ranks). */
    static void clanVariant(Request r) throws IOException {
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        int variant;
        int flags;
        synchronized (world(r)) {
            Clan clan = myClan(r, me, MEMBER);
            if (clan == null) {
                return;
            }
            int rank = clan.rank(me);
            variant = rank == LEADER ? 1 : 0;
            flags = rank >= OFFICER ? 4 | 8 | 1 | 2 : 0;
        }
        r.session.reply(r, new Out().u8(variant).u8(flags));
    }

    private static final GameServer.Fd CLAN_RECORD = GameServer.Fd.of(true, true, false, false, true, false, true,
            false, false, true);

    /**
     * 62673 E -> Z description, FD(T,T,F,F,T,F,T,F,F,T) clan record (key = clan id, tag = emblem,
     * names = name and motto, groups 5 members, 61 applicants, 62 treasury, 59 officers, 25 fee),
     * Z short text for small screens.
     */
    static void clanRecord(Request r) throws IOException {
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        World world = world(r);
        Out out = new Out();
        synchronized (world) {
            Clan clan = myClan(r, me, MEMBER);
            if (clan == null) {
                return;
            }
            int officers = 0;
            String leader = "";
            for (Map.Entry<Integer, Integer> e : clan.members.entrySet()) {
                if (e.getValue().intValue() == OFFICER) {
                    officers++;
                } else if (e.getValue().intValue() == LEADER) {
                    leader = world.findCharacter(e.getKey().intValue()).name;
                }
            }
            GameServer.FdRecord rec = new GameServer.FdRecord(clan.id);
            rec.tag = CLAN_EMBLEM;
            rec.name2 = clan.name;
            rec.label = clan.motto;
            rec.entries.add(new GameServer.FdEntry(5, "Members", clan.members.size()));
            rec.entries.add(new GameServer.FdEntry(61, "Applicants", clan.applicants.size()));
            rec.entries.add(new GameServer.FdEntry(62, "Treasury", clan.treasury));
            rec.entries.add(new GameServer.FdEntry(59, "Officers", officers));
            rec.entries.add(new GameServer.FdEntry(25, "Weekly fee", clan.fee));
            out.z("Led by " + leader + ". " + clan.members.size() + " members pay " + clan.fee + " gold a week.");
            out.fd(CLAN_RECORD, rec);
            out.z(clan.name + "\n" + clan.motto + "\nMembers: " + clan.members.size() + "\nFee: " + clan.fee);
        }
        r.session.reply(r, out);
    }

    /** 62675 E -> applicants {i32 character id, Z name}*. */
    static void applicants(Request r) throws IOException {
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        World world = world(r);
        Out out = new Out();
        synchronized (world) {
            Clan clan = myClan(r, me, MEMBER);
            if (clan == null) {
                return;
            }
            for (Integer id : clan.applicants) {
                World.Character c = world.findCharacter(id.intValue());
                out.cn(c.id, c.name + " (level " + c.level + ")");
            }
        }
        r.session.reply(r, out);
    }

    /** 62676 E -> members {Z name, i32 character id, u8 0 when online (drawn marked)}*. */
    static void members(Request r) throws IOException {
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        World world = world(r);
        Out out = new Out();
        synchronized (world) {
            Clan clan = myClan(r, me, MEMBER);
            if (clan == null) {
                return;
            }
            for (Map.Entry<Integer, Integer> e : clan.members.entrySet()) {
                World.Character c = world.findCharacter(e.getKey().intValue());
                int rank = e.getValue().intValue();
                out.z(c.name + (rank == LEADER ? " (leader)" : rank == OFFICER ? " (officer)" : "")).i32(c.id)
                        .u8(hasClient(r.session.server, c) ? 0 : 1);
            }
        }
        r.session.reply(r, out);
    }

    /** 62677 Z text -> empty; a letter to every other member. */
    static void clanLetter(Request r) throws IOException {
        String text = r.z();
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        World world = world(r);
        List<World.Character> to = new ArrayList<World.Character>();
        synchronized (world) {
            Clan clan = myClan(r, me, MEMBER);
            if (clan == null) {
                return;
            }
            for (Integer id : clan.members.keySet()) {
                if (id.intValue() != me.id) {
                    to.add(world.findCharacter(id.intValue()));
                }
            }
        }
        r.session.reply(r, new byte[0]);
        for (World.Character c : to) {
            deliver(r.session.server, me, c, text, false);
        }
    }

    /** 62678 i32 applicant id -> empty; the applicant becomes a member. */
    static void acceptApplicant(Request r) throws IOException {
        Integer id = Integer.valueOf(r.i32());
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        synchronized (world(r)) {
            Clan clan = myClan(r, me, OFFICER);
            if (clan == null) {
                return;
            }
            if (!clan.applicants.remove(id)) {
                r.session.replyMessage(r, "That application is gone.");
                return;
            }
            clan.members.put(id, Integer.valueOf(MEMBER));
        }
        r.session.reply(r, new byte[0]);
    }

    /** 62682 i32 member id -> empty (the client drops the row), or kind 2. */
    static void expel(Request r) throws IOException {
        Integer id = Integer.valueOf(r.i32());
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        synchronized (world(r)) {
            Clan clan = myClan(r, me, OFFICER);
            if (clan == null) {
                return;
            }
            Integer rank = clan.members.get(id);
            if (rank == null || id.intValue() == me.id || rank.intValue() >= clan.rank(me)) {
                r.session.replyMessage(r, rank == null ? "That player is not in the clan." : "You cannot expel that member.");
                return;
            }
            clan.members.remove(id);
        }
        r.session.reply(r, new byte[0]);
    }

    /** 62684 Z motto -> empty. */
    static void motto(Request r) throws IOException {
        String text = r.z().trim();
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        synchronized (world(r)) {
            Clan clan = myClan(r, me, OFFICER);
            if (clan == null) {
                return;
            }
            clan.motto = text;
        }
        r.session.reply(r, new byte[0]);
    }

    /** 62685 i32 weekly fee -> empty, or kind 2 outside 0-1000. */
    static void fee(Request r) throws IOException {
        int fee = r.i32();
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        synchronized (world(r)) {
            Clan clan = myClan(r, me, OFFICER);
            if (clan == null) {
                return;
            }
            if (fee < 0 || fee > 1000) {
                r.session.replyMessage(r, "The fee must be between 0 and 1000 gold.");
                return;
            }
            clan.fee = fee;
        }
        r.session.reply(r, new byte[0]);
    }

    /** 62681 E -> empty; leaves the clan (not the leader). */
    static void leaveClan(Request r) throws IOException {
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        synchronized (world(r)) {
            Clan clan = myClan(r, me, MEMBER);
            if (clan == null) {
                return;
            }
            if (clan.rank(me) == LEADER) {
                r.session.replyMessage(r, "Hand the clan over to another member first.");
                return;
            }
            clan.members.remove(Integer.valueOf(me.id));
        }
        r.session.reply(r, new byte[0]);
    }

    /** 62686 E -> empty; the leader disbands the clan. */
    static void disband(Request r) throws IOException {
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        synchronized (world(r)) {
            Clan clan = myClan(r, me, LEADER);
            if (clan == null) {
                return;
            }
            state(world(r)).clans.remove(clan);
        }
        r.session.reply(r, new byte[0]);
    }

    /** 62687 i32 player id -> Z text about the clan. */
    static void clanInfo(Request r) throws IOException {
        r.i32();
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        World world = world(r);
        StringBuilder b = new StringBuilder();
        synchronized (world) {
            Clan clan = myClan(r, me, MEMBER);
            if (clan == null) {
                return;
            }
            b.append(clan.name).append(": ").append(clan.motto).append("\nMembers:");
            for (Map.Entry<Integer, Integer> e : clan.members.entrySet()) {
                int rank = e.getValue().intValue();
                b.append("\n").append(world.findCharacter(e.getKey().intValue()).name)
                        .append(rank == LEADER ? ", leader" : rank == OFFICER ? ", officer" : "");
            }
            b.append("\nTreasury: ").append(clan.treasury).append(" gold. Weekly fee: ").append(clan.fee).append(" gold.");
        }
        r.session.reply(r, new Out().z(b.toString()));
    }

    /** Base of the clan lists: the asker's clan with the least rank, or kind 2 (for 62993). */
    private abstract static class ClanList implements RemoteList {
        private final int least;

        ClanList(int least) {
            this.least = least;
        }

        public void entries(ListRequest q, Out out) throws IOException {
            World world = q.session.server.getWorld();
            World.Character me = q.session.character;
            synchronized (world) {
                Clan clan = me == null ? null : state(world).clanOf(me);
                if (clan != null && clan.rank(me) >= least) {
                    entries(world, clan, me, out);
                }
            }
        }

        public String choose(ListRequest q) throws IOException {
            World world = q.session.server.getWorld();
            World.Character me = me(q.request);
            if (me == null) {
                return null;
            }
            synchronized (world) {
                Clan clan = myClan(q.request, me, least);
                if (clan == null) {
                    return null;
                }
                World.Character c = world.findCharacter(q.code);
                if (c == null) {
                    q.session.replyMessage(q.request, "There is no such player.");
                    return null;
                }
                return choose(world, clan, me, c, q);
            }
        }

        abstract void entries(World world, Clan clan, World.Character me, Out out);

        abstract String choose(World world, Clan clan, World.Character me, World.Character c, ListRequest q);
    }

    /** 36991 (opened with the clan name): players in no clan; the stand-in accepts for them. */
    static final RemoteList CLAN_INVITE = new ClanList(OFFICER) {
        void entries(World world, Clan clan, World.Character me, Out out) {
            for (World.Account a : world.accounts) {
                for (World.Character c : a.characters) {
                    if (state(world).clanOf(c) == null) {
                        entry(out, c.name, c.id, 0);
                    }
                }
            }
        }

        String choose(World world, Clan clan, World.Character me, World.Character c, ListRequest q) {
            if (state(world).clanOf(c) != null) {
                q.session.replyMessage(q.request, c.name + " is already in a clan.");
                return null;
            }
            clan.applicants.remove(Integer.valueOf(c.id));
            clan.members.put(Integer.valueOf(c.id), Integer.valueOf(MEMBER));
            return c.name + " accepted and joined " + clan.name + ".";
        }
    };

    /** 36997: members other than the leader; choosing one makes a member an officer or back. */
    static final RemoteList CLAN_OFFICERS = new ClanList(OFFICER) {
        void entries(World world, Clan clan, World.Character me, Out out) {
            for (Map.Entry<Integer, Integer> e : clan.members.entrySet()) {
                int rank = e.getValue().intValue();
                if (rank != LEADER) {
                    entry(out, world.findCharacter(e.getKey().intValue()).name + (rank == OFFICER ? " - officer" : " - member"),
                            e.getKey().intValue(), rank);
                }
            }
        }

        String choose(World world, Clan clan, World.Character me, World.Character c, ListRequest q) {
            int rank = clan.rank(c);
            if (rank < 0 || rank == LEADER) {
                q.session.replyMessage(q.request, "You cannot change the rank of " + c.name + ".");
                return null;
            }
            clan.members.put(Integer.valueOf(c.id), Integer.valueOf(rank == OFFICER ? MEMBER : OFFICER));
            return rank == OFFICER ? c.name + " is a member again." : c.name + " is now an officer.";
        }
    };

    /** 36996 (leader only): members who can take over; the old leader stays an officer. */
    static final RemoteList CLAN_LEADER = new ClanList(LEADER) {
        void entries(World world, Clan clan, World.Character me, Out out) {
            for (Integer id : clan.members.keySet()) {
                if (id.intValue() != me.id) {
                    entry(out, world.findCharacter(id.intValue()).name, id.intValue(), 0);
                }
            }
        }

        String choose(World world, Clan clan, World.Character me, World.Character c, ListRequest q) {
            if (clan.rank(c) < 0 || c == me) {
                q.session.replyMessage(q.request, c.name + " is not a member.");
                return null;
            }
            clan.members.put(Integer.valueOf(c.id), Integer.valueOf(LEADER));
            clan.members.put(Integer.valueOf(me.id), Integer.valueOf(OFFICER));
            return c.name + " leads " + clan.name + " now.";
        }
    };

    // ---------------------------------------------------------------- guild and events (J30)

    /** 62981 E -> Z guild news (MenuCommand 37033). */
    static void guildNews(Request r) throws IOException {
        World world = world(r);
        int[] members = new int[GUILDS.length];
        synchronized (world) {
            for (Membership m : state(world).guilds.values()) {
                members[m.guild - 1]++;
            }
        }
        StringBuilder b = new StringBuilder("Guild news of Greenvale.");
        for (int i = 0; i < GUILDS.length; i++) {
            b.append("\n").append(GUILDS[i]).append(": ").append(members[i]).append(members[i] == 1 ? " member" : " members")
                    .append(", deposit ").append(GUILD_DEPOSIT[i]).append(" gold.");
        }
        r.session.reply(r, new Out().z(b.toString()));
    }

    /** 62736 E -> i32 guild code (-1 = none), Z text of the guild card. */
    static void guildCard(Request r) throws IOException {
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        World world = world(r);
        Out out = new Out();
        synchronized (world) {
            Membership m = state(world).guilds.get(Integer.valueOf(me.id));
            if (m == null) {
                out.i32(-1).z("You belong to no guild. Press 3 to choose one and fill in the entry form.");
            } else {
                String task = m.task == 0 ? "none" : TASKS[m.task - 1];
                out.i32(m.guild).z("Member of the " + GUILDS[m.guild - 1] + ". Deposit: " + m.deposit + " gold. Task: "
                        + task + ". About you: " + m.form[7]);
            }
        }
        r.session.reply(r, out);
    }

    /**
     * 62741 E -> Z header lines of the guild card. The client asks once per card (only the text of
     * 62736 is asked again), so these lines say nothing that the card's actions change.
     */
    static void guildValues(Request r) throws IOException {
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        r.session.reply(r, new Out().z(me.name + ", level " + me.level + "\nGuild hall of Greenvale"));
    }

    /** 62740 E -> Z* the 8 fields of the entry form (7 numbers, then a text), filled in from the hero. */
    static void guildForm(Request r) throws IOException {
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        int units = 0;
        synchronized (world(r)) {
            for (Integer n : me.units.values()) {
                units += n.intValue();
            }
        }
        Out out = new Out();
        out.z(String.valueOf(me.level)).z(String.valueOf(units)).z("2").z("3").z(String.valueOf(GUILD_DEPOSIT[0])).z("0")
                .z("0").z("");
        r.session.reply(r, out);
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 62743 i32 guild code, 8 Z (level, units, hours a day, days a week, deposit, battles won,
     * referrer id, about you) -> empty, or kind 2. The deposit is taken from the hero's gold.
     */
    static void joinGuild(Request r) throws IOException {
        int guild = r.i32();
        String[] form = new String[8];
        for (int i = 0; i < 8; i++) {
            form[i] = r.z();
        }
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        int hours = number(form[2]);
        int days = number(form[3]);
        int deposit = number(form[4]);
        String error = null;
        synchronized (world(r)) {
            State st = state(world(r));
            if (guild < 1 || guild > GUILDS.length) {
                error = "Choose a guild first.";
            } else if (st.guilds.containsKey(Integer.valueOf(me.id))) {
                error = "You already belong to a guild.";
            } else if (number(form[0]) != me.level) {
                error = "Your level is " + me.level + ".";
            } else if (hours < 1 || hours > 24 || days < 1 || days > 7) {
                error = "Give 1 to 24 hours a day and 1 to 7 days a week.";
            } else if (deposit < GUILD_DEPOSIT[guild - 1]) {
                error = "The " + GUILDS[guild - 1] + " asks a deposit of at least " + GUILD_DEPOSIT[guild - 1] + " gold.";
            } else if (deposit > me.gold) {
                error = "You have only " + me.gold + " gold.";
            } else {
                me.gold -= deposit;
                st.guilds.put(Integer.valueOf(me.id), new Membership(guild, form, deposit));
            }
        }
        if (error != null) {
            r.session.replyMessage(r, error);
            return;
        }
        r.session.reply(r, new byte[0]);
    }

    /** 62737 i32 guild code -> empty; leaves the guild and pays the deposit back. */
    static void leaveGuild(Request r) throws IOException {
        r.i32();
        World.Character me = me(r);
        if (me == null) {
            return;
        }
        synchronized (world(r)) {
            Membership m = state(world(r)).guilds.remove(Integer.valueOf(me.id));
            if (m != null) {
                me.gold += m.deposit;
            }
        }
        r.session.reply(r, new byte[0]);
    }

    /** 37003: the guilds (entry kind = 0); the client then opens the entry form itself. */
    static final RemoteList GUILD_CHOICE = new RemoteList() {
        public void entries(ListRequest q, Out out) {
            for (int i = 0; i < GUILDS.length; i++) {
                entry(out, GUILDS[i] + " (" + GUILD_DEPOSIT[i] + " gold)", i + 1, 0);
            }
        }

        public String choose(ListRequest q) {
            q.session.replyMessage(q.request, "Fill in the entry form.");
            return null;
        }
    };

    /** 37001: guild tasks; members take one at a time. */
    static final RemoteList GUILD_TASKS = new RemoteList() {
        public void entries(ListRequest q, Out out) {
            World world = q.session.server.getWorld();
            Membership m = null;
            synchronized (world) {
                if (q.session.character != null) {
                    m = state(world).guilds.get(Integer.valueOf(q.session.character.id));
                }
            }
            for (int i = 0; i < TASKS.length; i++) {
                entry(out, TASKS[i] + (m != null && m.task == i + 1 ? " (yours)" : ""), i + 1, 0);
            }
        }

        public String choose(ListRequest q) {
            World world = q.session.server.getWorld();
            World.Character me = me(q.request);
            if (me == null) {
                return null;
            }
            synchronized (world) {
                Membership m = state(world).guilds.get(Integer.valueOf(me.id));
                if (m == null) {
                    q.session.replyMessage(q.request, "Join a guild first.");
                    return null;
                }
                if (q.code < 1 || q.code > TASKS.length) {
                    q.session.replyMessage(q.request, "There is no such task.");
                    return null;
                }
                m.task = q.code;
            }
            return "Your task: " + TASKS[q.code - 1] + ".";
        }
    };

    /** 37042 (join, the events not joined) and 37043 (leave, the events joined). */
    private static final class EventList implements RemoteList {
        private final boolean joined;

        EventList(boolean joined) {
            this.joined = joined;
        }

        public void entries(ListRequest q, Out out) {
            World world = q.session.server.getWorld();
            if (q.session.character == null) {
                return;
            }
            synchronized (world) {
                Set<Integer> mine = state(world).events(q.session.character);
                for (int i = 0; i < EVENTS.length; i++) {
                    if (mine.contains(Integer.valueOf(i + 1)) == joined) {
                        entry(out, EVENTS[i], i + 1, 0);
                    }
                }
            }
        }

        public String choose(ListRequest q) {
            World world = q.session.server.getWorld();
            World.Character me = me(q.request);
            if (me == null) {
                return null;
            }
            if (q.code < 1 || q.code > EVENTS.length) {
                q.session.replyMessage(q.request, "There is no such event.");
                return null;
            }
            synchronized (world) {
                Set<Integer> mine = state(world).events(me);
                if (joined ? !mine.remove(Integer.valueOf(q.code)) : !mine.add(Integer.valueOf(q.code))) {
                    q.session.replyMessage(q.request, joined ? "You are not in that event." : "You are in that event already.");
                    return null;
                }
            }
            return (joined ? "You left: " : "You joined: ") + EVENTS[q.code - 1] + ".";
        }
    }

    static final RemoteList EVENTS_OPEN = new EventList(false);
    static final RemoteList EVENTS_JOINED = new EventList(true);
}
