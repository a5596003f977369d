/*
 * Stand-in for the game server, which we do not have: chat, mail, trade, clan and guild requests.
 * Also the dispatch of the RemoteListNode requests 62992/62993 by the list's item id, which every area adds to
 * with addList.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import standin.GameServer.FdEntry;
import standin.GameServer.FdRecord;
import standin.GameServer.Handler;
import standin.GameServer.Out;
import standin.GameServer.Request;
import standin.GameServer.Session;

/**
 * Chat, mail and contacts, trade between players, the clan and the guild
 * and event pages. Players without a client of their own (Rowan and Brenna of World start
 * so) are played by the stand-in: they accept fair trades and answer letters.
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

    static final int CLAN_EMBLEM = 41545;

    /** Guilds (code = index + 1) and their least deposit in gold. */
    static final String[] GUILDS = {"Hunters' guild", "Merchants' guild", "Healers' guild"};
    static final int[] GUILD_DEPOSIT = {10, 20, 5};
    /** Guild tasks (RemoteListNode 37001) and events (37042/37043), code = index + 1. */
    static final String[] TASKS = {"Hunt the grey wolf", "Bring 3 healing herbs", "Carry bread to the inn"};
    static final String[] EVENTS = {"Wolf hunt at the pond", "Market day", "Archery contest"};

    /** Confirmation texts (62342) of the LookupForms of these jobs by form item id; %s is the entry. */
    private static final Map<Integer, String> CONFIRM = new HashMap<Integer, String>();

    static {
        Object[] texts = {36993, "Leave the clan %s?", 36994, "Expel %s from the clan?", 36995,
            "Disband %s? Every member will be free to go.", 36991, "Invite %s into the clan?", 36996,
            "Hand the clan over to %s? You stay an officer.", 36997, "Change the rank of %s?", 37002,
            "Leave your guild?%s Your deposit is paid back.", 37001, "Take the task: %s?", 37042,
            "Join the event: %s?", 37043, "Leave the event: %s?"};
        for (int i = 0; i < texts.length; i += 2) {
            CONFIRM.put((Integer) texts[i], (String) texts[i + 1]);
        }
    }

    /**
     * A server-side list shown by the client's RemoteListNode (see its class comment): 62992 asks
     * for the entries, 62993 sends the entry chosen (after the LookupForm, for most ids).
     */
    public interface RemoteList {
        /** Appends the entries for 62992 with {@link SocialRequests#entry}. */
        void entries(ListRequest q, Out out) throws IOException;

        /** Handles 62993: the message to show ("" for none), or null after replying itself. */
        String choose(ListRequest q) throws IOException;
    }

    /** A parsed 62992/62993 request; code is the chosen entry's (62993 only). */
    public static final class ListRequest {
        public final Request request;
        public final Session session;
        /** The text the list was opened with ("" when none). */
        public final String text;
        public final int itemId;
        /** The value the list was opened with (a screen id, an item code, or -1). */
        public final int value;
        public final int code;

        ListRequest(Request r) throws IOException {
            this.request = r;
            this.session = r.session;
            this.text = r.z();
            this.itemId = r.i32();
            this.value = r.i32();
            this.code = r.packetId == 62993 ? r.i32() : -1;
        }
    }

    private static final Map<Integer, RemoteList> LISTS = new ConcurrentHashMap<Integer, RemoteList>();

    /** A refusal: the handler wrappers send its text as a kind 2 message. */
    static final class No extends RuntimeException {
        private static final long serialVersionUID = 1L;

        No(String message) {
            super(message, null, false, false);
        }
    }

    /** A request of the session's character, run under the world's lock by {@link #act}. */
    interface Act {
        /** The reply: null for an empty one, DONE for none (or one sent already). */
        Out run(Request r, World world, World.Character me) throws IOException;
    }

    static final Out DONE = new Out();

    /** The parts of a list made by {@link #list}, run under the world's lock. */
    interface Entries {
        void add(ListRequest q, World world, World.Character me, Out out);
    }

    interface Choice {
        String choose(ListRequest q, World world, World.Character me);
    }

    // ---------------------------------------------------------------- state

    static final class Clan {
        final int id;
        String name;
        String motto;
        /** Character id -> rank, in joining order. */
        final Map<Integer, Integer> members = new LinkedHashMap<Integer, Integer>();
        final List<Integer> applicants = new ArrayList<Integer>();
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

    /** A trade between two characters: good id -> count offered by each side. */
    static final class Trade {
        final World.Character a;
        final World.Character b;
        final Map<Integer, Integer> offerA = new LinkedHashMap<Integer, Integer>();
        final Map<Integer, Integer> offerB = new LinkedHashMap<Integer, Integer>();
        final Set<World.Character> agreed = new HashSet<World.Character>();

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
    }

    /** A guild membership: the guild code, the deposit and the last field of the entry form. */
    static final class Membership {
        final int guild;
        final int deposit;
        final String about;
        /** Task code taken (0 = none). */
        int task;

        Membership(int guild, int deposit, String about) {
            this.guild = guild;
            this.deposit = deposit;
            this.about = about;
        }
    }

    /** The social part of a World. Read and changed under synchronized (world). */
    static final class State {
        /** Character id -> contact character ids. */
        final Map<Integer, Set<Integer>> contacts = new HashMap<Integer, Set<Integer>>();
        /** Account id -> sent letters, newest last; a sent letter's from holds whom it went to. */
        final Map<Integer, List<World.Letter>> sent = new HashMap<Integer, List<World.Letter>>();
        final List<Clan> clans = new ArrayList<Clan>();
        final List<Trade> trades = new ArrayList<Trade>();
        /** Character id -> guild membership. */
        final Map<Integer, Membership> guilds = new HashMap<Integer, Membership>();
        /** Character id -> event codes joined. */
        final Map<Integer, Set<Integer>> events = new HashMap<Integer, Set<Integer>>();
        int nextId = 1000;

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

        Set<Integer> contacts(int characterId) {
            return contacts.computeIfAbsent(Integer.valueOf(characterId), k -> new LinkedHashSet<Integer>());
        }

        List<World.Letter> sent(World.Account a) {
            return sent.computeIfAbsent(Integer.valueOf(a.id), k -> new ArrayList<World.Letter>());
        }

        Set<Integer> events(World.Character c) {
            return events.computeIfAbsent(Integer.valueOf(c.id), k -> new LinkedHashSet<Integer>());
        }

        Clan clanOf(World.Character c) {
            for (Clan clan : clans) {
                if (clan.rank(c) >= 0) {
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
    }

    private static final Map<World, State> STATES = new WeakHashMap<World, State>();

    /** The social state of a world, made on first use. */
    static State state(World world) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(world, w -> new State());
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
        return out.nci(name, code, 0).u8(kind);
    }

    public static void register(GameServer server) {
        server.register(62992, SocialRequests::list);
        server.register(62993, SocialRequests::list);
        // Chat: lines are pushed whether the chat is open (62372) or closed (62373).
        for (int id : new int[] {62372, 62373}) {
            server.register(id, r -> { });
        }
        server.register(62379, act(SocialRequests::chatLine));
        // Mail and contacts
        server.register(62384, act(SocialRequests::folder));
        server.register(62385, act(SocialRequests::folder));
        server.register(62386, act(SocialRequests::readLetter));
        server.register(62387, act(SocialRequests::deleteLetter));
        server.register(62403, act(SocialRequests::writeLetter));
        server.register(62404, act(SocialRequests::writeLetter));
        server.register(62405, act(SocialRequests::clearMail));
        server.register(62407, act(SocialRequests::clearMail));
        server.register(62400, act(SocialRequests::contactList));
        server.register(62401, act(SocialRequests::addContact));
        server.register(62402, act(SocialRequests::removeContact));
        // Trade
        server.register(62304, act(SocialRequests::tradePartners));
        server.register(62305, act(SocialRequests::startTrade));
        server.register(62314, act(SocialRequests::ownGoods));
        server.register(62309, act(SocialRequests::offer));
        server.register(62311, act(SocialRequests::changeOffer));
        server.register(62312, act(SocialRequests::changeOffer));
        server.register(62306, act(SocialRequests::closeTrade));
        server.register(62310, SocialRequests::goodText);
        // Requests other screens share: the trade partner's name, the confirmation texts.
        final Handler caption = server.handler(62189);
        server.register(62189, r -> {
            World.Character me = r.session.character;
            Trade t;
            synchronized (r.session.server.getWorld()) {
                t = state(r.session.server.getWorld()).tradeOf(me);
            }
            if (t == null) {
                caption.handle(r);
            } else {
                r.session.reply(r, new Out().z(t.partnerOf(me).name));
            }
        });
        final Handler lookup = server.handler(62342);
        server.register(62342, r -> {
            String format = CONFIRM.get(Integer.valueOf(r.i32()));
            if (format == null) {
                lookup.handle(new Request(r.session, r.requestId, r.packetId, r.payload));
            } else {
                r.session.reply(r, new Out().z(String.format(format, r.z())));
            }
        });
        // Clan
        server.register(62672, act(SocialRequests::clanVariant));
        server.register(62673, act(SocialRequests::clanRecord));
        server.register(62675, act(SocialRequests::applicants));
        server.register(62676, act(SocialRequests::members));
        server.register(62677, act(SocialRequests::clanLetter));
        server.register(62687, act(SocialRequests::clanInfo));
        for (int id : new int[] {62678, 62682, 62684, 62685, 62681, 62686}) {
            server.register(id, act(SocialRequests::changeClan));
        }
        addList(36991, CLAN_INVITE);
        addList(36997, CLAN_OFFICERS);
        addList(36996, CLAN_LEADER);
        // Guild and events
        server.register(62981, act(SocialRequests::guildNews));
        server.register(62736, act(SocialRequests::guildCard));
        server.register(62741, act(SocialRequests::guildValues));
        server.register(62740, act(SocialRequests::guildForm));
        server.register(62743, act(SocialRequests::joinGuild));
        server.register(62737, act(SocialRequests::leaveGuild));
        addList(37003, GUILD_CHOICE);
        addList(37001, GUILD_TASKS);
        addList(37042, events(false));
        addList(37043, events(true));
    }

    // ---------------------------------------------------------------- helpers

    /** The handler for a request of the character in the game; a refusal is sent as kind 2. */
    private static Handler act(final Act a) {
        return r -> {
            World world = r.session.server.getWorld();
            Out out;
            try {
                synchronized (world) {
                    out = a.run(r, world, me(r.session));
                }
            } catch (No e) {
                r.session.replyMessage(r, e.getMessage());
                return;
            }
            if (out != DONE) {
                r.session.reply(r, out == null ? new Out() : out);
            }
        };
    }

    private static World.Character me(Session s) {
        if (s.character == null) {
            throw new No("Choose a character first.");
        }
        return s.character;
    }

    /** A list whose parts run under the world's lock for the session's character. */
    private static RemoteList list(final Entries entries, final Choice choice) {
        return new RemoteList() {
            public void entries(ListRequest q, Out out) {
                World world = q.session.server.getWorld();
                synchronized (world) {
                    entries.add(q, world, me(q.session), out);
                }
            }

            public String choose(ListRequest q) {
                World world = q.session.server.getWorld();
                synchronized (world) {
                    return choice.choose(q, world, me(q.session));
                }
            }
        };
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

    private static World.Character player(World world, int id) {
        World.Character c = world.findCharacter(id);
        if (c == null) {
            throw new No("There is no such player.");
        }
        return c;
    }

    /** Sessions playing this character. */
    private static List<Session> sessionsOf(GameServer server, World.Character c) {
        List<Session> list = new ArrayList<Session>();
        for (Session s : server.getSessions()) {
            if (s.character == c) {
                list.add(s);
            }
        }
        return list;
    }

    private static boolean hasClient(GameServer server, World.Character c) {
        return !sessionsOf(server, c).isEmpty();
    }

    private static void push(List<Session> to, int packetId, int authorId, String author, String text) {
        for (Session s : to) {
            s.push(packetId, new Out().i32(authorId).z(author).z(text).toBytes());
        }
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

    /** "Bread" or "Bread x2". */
    private static String label(World world, int id, int n) {
        World.Good g = world.goods.get(Integer.valueOf(id));
        return (g == null ? "Good " + id : g.name) + (n > 1 ? " x" + n : "");
    }

    // ---------------------------------------------------------------- RemoteListNode

    /**
     * 62992 Z text, i32 itemId, i32 value, u8 0 -> {Z name, i32 code, u16 icon, u8 kind}*;
     * 62993 Z text, i32 itemId, i32 value, i32 code, u8 kind -> Z message (may be empty), or kind 2.
     */
    static void list(Request r) throws IOException {
        ListRequest q = new ListRequest(r);
        RemoteList list = LISTS.get(Integer.valueOf(q.itemId));
        try {
            if (r.packetId == 62992) {
                Out out = new Out();
                if (list != null) {
                    list.entries(q, out);
                }
                r.session.reply(r, out);
            } else if (list == null) {
                r.session.replyMessage(r, "Nothing can be done here yet.");
            } else {
                String message = list.choose(q);
                if (message != null) {
                    r.session.reply(r, new Out().z(message));
                }
            }
        } catch (No e) {
            r.session.replyMessage(r, e.getMessage());
        }
    }

    // ---------------------------------------------------------------- chat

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

    /**
     * 62379 Z line -> empty reply (closes the client's input form); the line is pushed to everyone
     * it is for, the writer included, or a system line tells the writer why not.
     */
    static Out chatLine(Request r, World world, World.Character me) throws IOException {
        Address a = address(r.z());
        GameServer server = r.session.server;
        List<Session> to = new ArrayList<Session>();
        String author = me.name;
        String problem = null;
        if (a.text.length() == 0) {
            problem = a.packetId == CHAT_PUBLIC ? null : "Write the message after the address.";
        } else if (a.packetId == CHAT_PUBLIC) {
            for (Session s : server.getSessions()) {
                if (s.character != null) {
                    to.add(s);
                }
            }
        } else if (a.packetId == CHAT_PRIVATE) {
            World.Character c = byName(world, a.name);
            if (c == null) {
                problem = "There is no player called " + a.name + ".";
            } else if (!hasClient(server, c)) {
                problem = c.name + " is not online. Send a letter instead.";
            } else {
                if (c != me) {
                    push(sessionsOf(server, c), CHAT_PRIVATE, me.id, me.name, a.text);
                }
                to = sessionsOf(server, me);
                author = me.name + " > " + c.name;
            }
        } else if (state(world).clanOf(me) == null) {
            problem = "You are not in a clan.";
        } else {
            for (Integer id : state(world).clanOf(me).members.keySet()) {
                to.addAll(sessionsOf(server, world.findCharacter(id.intValue())));
            }
        }
        push(to, a.packetId, me.id, author, a.text);
        if (problem != null) {
            r.session.push(CHAT_SYSTEM, new Out().i32(0).z("").z(problem).toBytes());
        }
        return null;
    }

    // ---------------------------------------------------------------- mail and contacts

    /**
     * Puts a letter in the inbox of the character's account and in the writer's sent letters,
     * lights the mail icon of its sessions (62399) and, when answered is set, lets a player
     * without a client answer it.
     */
    private static void deliver(GameServer server, World.Character from, World.Character to, String text, boolean answered) {
        State st = state(server.getWorld());
        String t = text.trim().replace('\n', ' ');
        String subject = t.length() <= 24 ? t : t.substring(0, 21) + "...";
        to.owner.mail.add(new World.Letter(st.nextId++, from.name, subject, text));
        st.sent(from.owner).add(new World.Letter(st.nextId++, to.name, subject, text));
        for (Session s : server.getSessions()) {
            if (s.account == to.owner) {
                s.push(62399, new byte[0]);
            }
        }
        if (answered && from.owner != to.owner && !hasClient(server, to)) {
            deliver(server, to, from, "Re: " + subject + "\nThank you for your letter, " + from.name
                    + ". I will answer when I am back. " + to.name, false);
        }
    }

    /**
     * 62384 E -> inbox {Z "from: subject", i32 id, Z from, u8 read (0 = new)}*; 62385 E -> sent
     * letters {Z "To to: subject", i32 id, Z to, u8 1}*; newest first.
     */
    static Out folder(Request r, World world, World.Character me) {
        boolean sent = r.packetId == 62385;
        List<World.Letter> list = sent ? state(world).sent(me.owner) : me.owner.mail;
        Out out = new Out();
        for (int i = list.size() - 1; i >= 0; i--) {
            World.Letter l = list.get(i);
            out.z((sent ? "To " : "") + l.from + ": " + l.subject).i32(l.id).z(l.from).u8(sent || l.read ? 1 : 0);
        }
        return out;
    }

    /** The letter with this id in the inbox or the sent letters. */
    private static World.Letter letter(World world, World.Account a, int id) {
        List<World.Letter> all = new ArrayList<World.Letter>(a.mail);
        all.addAll(state(world).sent(a));
        for (World.Letter l : all) {
            if (l.id == id) {
                return l;
            }
        }
        throw new No("This letter is gone.");
    }

    /** 62386 i32 letter id -> i32 id, Z text; the letter counts as read. */
    static Out readLetter(Request r, World world, World.Character me) throws IOException {
        World.Letter l = letter(world, me.owner, r.i32());
        boolean inbox = me.owner.mail.contains(l);
        l.read |= inbox;
        return new Out().i32(l.id).z((inbox ? "From: " : "To: ") + l.from + "\n" + l.text);
    }

    /** 62387 i32 letter id -> empty; removes it from the inbox or the sent letters. */
    static Out deleteLetter(Request r, World world, World.Character me) throws IOException {
        int id = r.i32();
        me.owner.mail.removeIf(l -> l.id == id);
        state(world).sent(me.owner).removeIf(l -> l.id == id);
        return null;
    }

    /**
     * 62403 Z name, Z text (to a contact) / 62404 i32 letter id, Z text (an answer to its writer
     * or, for a sent letter, its reader) -> empty, or kind 2.
     */
    static Out writeLetter(Request r, World world, World.Character me) throws IOException {
        String name = r.packetId == 62403 ? r.z() : letter(world, me.owner, r.i32()).from;
        World.Character to = byName(world, name);
        if (to == null) {
            throw new No(r.packetId == 62403 ? "There is no player called " + name + "." : name + " cannot get letters.");
        }
        deliver(r.session.server, me, to, r.z(), true);
        return null;
    }

    /** 62405 E clears the inbox and the sent letters, 62407 E only the inbox -> empty. */
    static Out clearMail(Request r, World world, World.Character me) {
        me.owner.mail.clear();
        if (r.packetId == 62405) {
            state(world).sent(me.owner).clear();
        }
        return null;
    }

    /** 62400 E -> contacts {Z name, i32 character id}*. */
    static Out contactList(Request r, World world, World.Character me) {
        Out out = new Out();
        for (Integer id : state(world).contacts(me.id)) {
            World.Character c = world.findCharacter(id.intValue());
            if (c != null) {
                out.nc(c.name, c.id);
            }
        }
        return out;
    }

    /** 62401 Z name -> empty, or kind 2 when there is no such player. */
    static Out addContact(Request r, World world, World.Character me) throws IOException {
        String name = r.z();
        World.Character c = byName(world, name);
        if (c == null || c == me) {
            throw new No(c == null ? "There is no player called " + name.trim() + "." : "That is you.");
        }
        state(world).contacts(me.id).add(Integer.valueOf(c.id));
        return null;
    }

    /** 62402 i32 character id -> i32 character id (removed). */
    static Out removeContact(Request r, World world, World.Character me) throws IOException {
        int id = r.i32();
        state(world).contacts(me.id).remove(Integer.valueOf(id));
        return new Out().i32(id);
    }

    // ---------------------------------------------------------------- trade

    /** 62304 E -> characters of other accounts {Z name, i32 id}*. */
    static Out tradePartners(Request r, World world, World.Character me) {
        Out out = new Out();
        for (World.Account a : world.accounts) {
            for (int i = 0; a != me.owner && i < a.characters.size(); i++) {
                out.nc(a.characters.get(i).name, a.characters.get(i).id);
            }
        }
        return out;
    }

    /**
     * 62305 i32 partner id -> empty (the client opens the trade tabs), or kind 2. A partner with a
     * client gets 62307 (Z text, Z name, i32 id); one without puts a good of theirs on offer.
     */
    static Out startTrade(Request r, World world, World.Character me) throws IOException {
        World.Character partner = world.findCharacter(r.i32());
        if (partner == null || partner.owner == me.owner) {
            throw new No("You cannot trade with that player.");
        }
        State st = state(world);
        Trade other = st.tradeOf(partner);
        if (other != null) {
            if (other.partnerOf(partner) != me) {
                throw new No(partner.name + " is trading with someone else.");
            }
            return null;
        }
        st.trades.remove(st.tradeOf(me));
        Trade t = new Trade(me, partner);
        st.trades.add(t);
        List<Session> sessions = sessionsOf(r.session.server, partner);
        if (sessions.isEmpty() && !partner.goods.isEmpty()) {
            add(t.offerB, partner.goods.keySet().iterator().next().intValue(), 1);
        }
        for (Session s : sessions) {
            s.push(62307, new Out().z(me.name + " wants to trade with you.").z(me.name).i32(me.id).toBytes());
        }
        return null;
    }

    /** Goods as {Z name, i32 good id, u16 icon}*. */
    private static Out goods(Out out, World world, Map<Integer, Integer> goods) {
        for (Map.Entry<Integer, Integer> e : goods.entrySet()) {
            World.Good g = world.goods.get(e.getKey());
            out.nci(label(world, e.getKey().intValue(), e.getValue().intValue()), e.getKey().intValue(),
                    g == null ? World.NONE : g.icon);
        }
        return out;
    }

    /** 62314 E -> own goods not on offer {Z name, i32 good id, u16 icon}*. */
    static Out ownGoods(Request r, World world, World.Character me) {
        Trade t = state(world).tradeOf(me);
        Map<Integer, Integer> left = new LinkedHashMap<Integer, Integer>(me.goods);
        if (t != null) {
            for (Map.Entry<Integer, Integer> e : t.offerOf(me).entrySet()) {
                add(left, e.getKey().intValue(), -e.getValue().intValue());
            }
        }
        return goods(new Out(), world, left);
    }

    /** 62309 i32 character id -> i32 id, that side's offer {Z name, i32 good id, u16 icon}*. */
    static Out offer(Request r, World world, World.Character me) throws IOException {
        int id = r.i32();
        Trade t = state(world).tradeOf(me);
        Out out = new Out().i32(id);
        return t == null || id != t.a.id && id != t.b.id ? out : goods(out, world, id == t.a.id ? t.offerA : t.offerB);
    }

    /**
     * 62311 (put on offer) / 62312 (take back) i32 good id -> empty; one piece at a time. Both
     * sides must agree again, and the partner's client is told with 62313.
     */
    static Out changeOffer(Request r, World world, World.Character me) throws IOException {
        int good = r.i32();
        Trade t = state(world).tradeOf(me);
        if (t == null) {
            throw new No("You are not trading with anyone.");
        }
        Map<Integer, Integer> offer = t.offerOf(me);
        if (r.packetId == 62311 && count(offer, good) >= count(me.goods, good)) {
            throw new No("You have no more of that.");
        }
        add(offer, good, r.packetId == 62311 ? 1 : -1);
        t.agreed.clear();
        for (Session s : sessionsOf(r.session.server, t.partnerOf(me))) {
            s.push(62313, new byte[0]);
        }
        return null;
    }

    private static int value(World world, Map<Integer, Integer> goods) {
        int sum = 0;
        for (Map.Entry<Integer, Integer> e : goods.entrySet()) {
            World.Good g = world.goods.get(e.getKey());
            sum += (g == null ? 0 : g.price) * e.getValue().intValue();
        }
        return sum;
    }

    /** Moves the goods of an offer from one character to the other; returns them as text. */
    private static String move(World world, Map<Integer, Integer> offer, World.Character from, World.Character to) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : offer.entrySet()) {
            add(from.goods, e.getKey().intValue(), -e.getValue().intValue());
            add(to.goods, e.getKey().intValue(), e.getValue().intValue());
            b.append(b.length() == 0 ? "" : ", ").append(label(world, e.getKey().intValue(), e.getValue().intValue()));
        }
        return b.length() == 0 ? "nothing" : b.toString();
    }

    /**
     * 62306 u8 0 -> the trade is cancelled (62308 to the partner); u8 1, {i32 good id, u8 side
     * (0 own, 1 partner)}* -> agree to the offers as shown. When they changed: kind 2 and 62313.
     * When both agreed (a player without a client agrees when they get at least the value they
     * give): the goods change hands and both get 62308 Z text. Else kind 2 "waiting".
     */
    static Out closeTrade(Request r, World world, World.Character me) throws IOException {
        int flag = r.u8();
        State st = state(world);
        Trade t = st.tradeOf(me);
        if (t == null && flag != 0) {
            throw new No("The trade is over.");
        }
        if (t == null) {
            return DONE;
        }
        World.Character partner = t.partnerOf(me);
        List<Session> theirs = sessionsOf(r.session.server, partner);
        if (flag == 0) {
            st.trades.remove(t);
            push(theirs, 62308, me.name + " cancelled the trade.");
            return DONE;
        }
        Set<Integer> own = new LinkedHashSet<Integer>();
        Set<Integer> other = new LinkedHashSet<Integer>();
        while (r.remaining() >= 5) {
            int good = r.i32();
            (r.u8() == 0 ? own : other).add(Integer.valueOf(good));
        }
        if (!own.equals(t.offerOf(me).keySet()) || !other.equals(t.offerOf(partner).keySet())) {
            r.session.replyMessage(r, "The offers have changed. Look at them again.");
            r.session.push(62313, new byte[0]);
            return DONE;
        }
        if (theirs.isEmpty() && value(world, t.offerOf(me)) < value(world, t.offerOf(partner))) {
            throw new No(partner.name + " wants at least as much as they give.");
        }
        t.agreed.add(me);
        if (theirs.isEmpty()) {
            t.agreed.add(partner);
        } else if (!t.agreed.contains(partner)) {
            throw new No("Waiting for " + partner.name + " to agree.");
        }
        st.trades.remove(t);
        String give = move(world, t.offerOf(me), me, partner);
        String get = move(world, t.offerOf(partner), partner, me);
        r.session.push(62308, new Out().z("Trade with " + partner.name + " done. You gave " + give + " and got " + get
                + ".").toBytes());
        push(theirs, 62308, "Trade with " + me.name + " done. You gave " + get + " and got " + give + ".");
        return DONE;
    }

    private static void push(List<Session> to, int packetId, String text) {
        for (Session s : to) {
            s.push(packetId, new Out().z(text).toBytes());
        }
    }

    /** 62310 i32 good id -> i32 id, Z description. */
    static void goodText(Request r) throws IOException {
        int id = r.i32();
        World.Good g = r.session.server.getWorld().goods.get(Integer.valueOf(id));
        r.session.reply(r, new Out().i32(id).z(g == null ? "Nothing is known about it." : g.name + ", worth " + g.price
                + " gold. " + g.description));
    }

    // ---------------------------------------------------------------- clan

    /** The character's clan, where it has at least this rank. */
    private static Clan clan(World world, World.Character me, int least) {
        Clan clan = state(world).clanOf(me);
        if (clan == null) {
            throw new No("You are not in a clan.");
        }
        if (clan.rank(me) < least) {
            throw new No(least == LEADER ? "Only the clan leader can do that." : "Only officers can do that.");
        }
        return clan;
    }

    private static String name(World world, Integer id) {
        return world.findCharacter(id.intValue()).name;
    }

    /** 62672 E -> u8 1 (the leader's screen 36987) or 0, u8 tab flags (officers: all four). */
    static Out clanVariant(Request r, World world, World.Character me) {
        int rank = clan(world, me, MEMBER).rank(me);
        return new Out().u8(rank == LEADER ? 1 : 0).u8(rank >= OFFICER ? 4 | 8 | 1 | 2 : 0);
    }

    /**
     * 62673 E -> Z description, FD(T,T,F,F,T,F,T,F,F,T) clan record (key = clan id, tag = emblem,
     * names = name and motto, groups 5 members, 61 applicants, 62 treasury, 59 officers, 25 fee),
     * Z short text for small screens.
     */
    static Out clanRecord(Request r, World world, World.Character me) {
        Clan clan = clan(world, me, MEMBER);
        int officers = 0;
        String leader = "";
        for (Map.Entry<Integer, Integer> e : clan.members.entrySet()) {
            officers += e.getValue().intValue() == OFFICER ? 1 : 0;
            leader = e.getValue().intValue() == LEADER ? name(world, e.getKey()) : leader;
        }
        FdRecord rec = new FdRecord(clan.id);
        rec.tag = CLAN_EMBLEM;
        rec.title = clan.name;
        rec.label = clan.motto;
        rec.entries.add(new FdEntry(5, "Members", clan.members.size()));
        rec.entries.add(new FdEntry(61, "Applicants", clan.applicants.size()));
        rec.entries.add(new FdEntry(62, "Treasury", clan.treasury));
        rec.entries.add(new FdEntry(59, "Officers", officers));
        rec.entries.add(new FdEntry(25, "Weekly fee", clan.fee));
        return new Out().z("Led by " + leader + ". " + clan.members.size() + " members pay " + clan.fee + " gold a week.")
                .fd(GameServer.Fd.of(true, true, false, false, true, false, true, false, false, true), rec)
                .z(clan.name + "\n" + clan.motto + "\nMembers: " + clan.members.size() + "\nFee: " + clan.fee);
    }

    /** 62675 E -> applicants {i32 character id, Z name}*. */
    static Out applicants(Request r, World world, World.Character me) {
        Out out = new Out();
        for (Integer id : clan(world, me, MEMBER).applicants) {
            out.cn(id.intValue(), name(world, id));
        }
        return out;
    }

    private static String rank(int rank, String leader, String officer) {
        return rank == LEADER ? leader : rank == OFFICER ? officer : "";
    }

    /** 62676 E -> members {Z name, i32 character id, u8 0 when online (drawn marked)}*. */
    static Out members(Request r, World world, World.Character me) {
        Out out = new Out();
        for (Map.Entry<Integer, Integer> e : clan(world, me, MEMBER).members.entrySet()) {
            World.Character c = world.findCharacter(e.getKey().intValue());
            out.z(c.name + rank(e.getValue().intValue(), " (leader)", " (officer)")).i32(c.id)
                    .u8(hasClient(r.session.server, c) ? 0 : 1);
        }
        return out;
    }

    /** 62677 Z text -> empty; a letter to every other member. */
    static Out clanLetter(Request r, World world, World.Character me) throws IOException {
        String text = r.z();
        for (Integer id : clan(world, me, MEMBER).members.keySet()) {
            if (id.intValue() != me.id) {
                deliver(r.session.server, me, world.findCharacter(id.intValue()), text, false);
            }
        }
        return null;
    }

    /**
     * Clan changes -> empty, or kind 2: 62678 i32 applicant (accept), 62682 i32 member (expel),
     * 62684 Z motto, 62685 i32 weekly fee (0-1000) by officers; 62681 E leave (not the leader);
     * 62686 E disband (the leader).
     */
    static Out changeClan(Request r, World world, World.Character me) throws IOException {
        Clan clan = clan(world, me, r.packetId == 62681 ? MEMBER : r.packetId == 62686 ? LEADER : OFFICER);
        if (r.packetId == 62678) {
            Integer id = Integer.valueOf(r.i32());
            if (!clan.applicants.remove(id)) {
                throw new No("That application is gone.");
            }
            clan.members.put(id, Integer.valueOf(MEMBER));
        } else if (r.packetId == 62682) {
            Integer id = Integer.valueOf(r.i32());
            Integer rank = clan.members.get(id);
            if (rank == null || rank.intValue() >= clan.rank(me)) {
                throw new No(rank == null ? "That player is not in the clan." : "You cannot expel that member.");
            }
            clan.members.remove(id);
        } else if (r.packetId == 62684) {
            clan.motto = r.z().trim();
        } else if (r.packetId == 62685) {
            int fee = r.i32();
            if (fee < 0 || fee > 1000) {
                throw new No("The fee must be between 0 and 1000 gold.");
            }
            clan.fee = fee;
        } else if (r.packetId == 62681) {
            if (clan.rank(me) == LEADER) {
                throw new No("Hand the clan over to another member first.");
            }
            clan.members.remove(Integer.valueOf(me.id));
        } else {
            state(world).clans.remove(clan);
        }
        return null;
    }

    /** 62687 i32 player id -> Z text about the clan. */
    static Out clanInfo(Request r, World world, World.Character me) {
        Clan clan = clan(world, me, MEMBER);
        StringBuilder b = new StringBuilder(clan.name).append(": ").append(clan.motto).append("\nMembers:");
        for (Map.Entry<Integer, Integer> e : clan.members.entrySet()) {
            b.append("\n").append(name(world, e.getKey())).append(rank(e.getValue().intValue(), ", leader", ", officer"));
        }
        b.append("\nTreasury: ").append(clan.treasury).append(" gold. Weekly fee: ").append(clan.fee).append(" gold.");
        return new Out().z(b.toString());
    }

    /** 36991 (opened with the clan name): players in no clan, who join when chosen. */
    static final RemoteList CLAN_INVITE = list((q, world, me, out) -> {
        clan(world, me, OFFICER);
        for (World.Account a : world.accounts) {
            for (World.Character c : a.characters) {
                if (state(world).clanOf(c) == null) {
                    entry(out, c.name, c.id, 0);
                }
            }
        }
    }, (q, world, me) -> {
        Clan clan = clan(world, me, OFFICER);
        World.Character c = player(world, q.code);
        if (state(world).clanOf(c) != null) {
            throw new No(c.name + " is already in a clan.");
        }
        clan.applicants.remove(Integer.valueOf(c.id));
        clan.members.put(Integer.valueOf(c.id), Integer.valueOf(MEMBER));
        return c.name + " accepted and joined " + clan.name + ".";
    });

    /** 36997: members other than the leader; choosing one makes a member an officer or back. */
    static final RemoteList CLAN_OFFICERS = list((q, world, me, out) -> {
        for (Map.Entry<Integer, Integer> e : clan(world, me, OFFICER).members.entrySet()) {
            int rank = e.getValue().intValue();
            if (rank != LEADER) {
                entry(out, name(world, e.getKey()) + (rank == OFFICER ? " - officer" : " - member"), e.getKey(), rank);
            }
        }
    }, (q, world, me) -> {
        Clan clan = clan(world, me, OFFICER);
        World.Character c = player(world, q.code);
        int rank = clan.rank(c);
        if (rank < 0 || rank == LEADER) {
            throw new No("You cannot change the rank of " + c.name + ".");
        }
        clan.members.put(Integer.valueOf(c.id), Integer.valueOf(rank == OFFICER ? MEMBER : OFFICER));
        return rank == OFFICER ? c.name + " is a member again." : c.name + " is now an officer.";
    });

    /** 36996 (leader only): members who can take over; the old leader stays an officer. */
    static final RemoteList CLAN_LEADER = list((q, world, me, out) -> {
        for (Integer id : clan(world, me, LEADER).members.keySet()) {
            if (id.intValue() != me.id) {
                entry(out, name(world, id), id.intValue(), 0);
            }
        }
    }, (q, world, me) -> {
        Clan clan = clan(world, me, LEADER);
        World.Character c = player(world, q.code);
        if (clan.rank(c) < 0 || c == me) {
            throw new No(c.name + " is not a member.");
        }
        clan.members.put(Integer.valueOf(c.id), Integer.valueOf(LEADER));
        clan.members.put(Integer.valueOf(me.id), Integer.valueOf(OFFICER));
        return c.name + " leads " + clan.name + " now.";
    });

    // ---------------------------------------------------------------- guild and events

    /** 62981 E -> Z guild news (MenuCommand 37033). */
    static Out guildNews(Request r, World world, World.Character me) {
        int[] members = new int[GUILDS.length];
        for (Membership m : state(world).guilds.values()) {
            members[m.guild - 1]++;
        }
        StringBuilder b = new StringBuilder("Guild news of Greenvale.");
        for (int i = 0; i < GUILDS.length; i++) {
            b.append("\n").append(GUILDS[i]).append(": ").append(members[i]).append(members[i] == 1 ? " member" : " members")
                    .append(", deposit ").append(GUILD_DEPOSIT[i]).append(" gold.");
        }
        return new Out().z(b.toString());
    }

    /** 62736 E -> i32 guild code (-1 = none), Z text of the guild card. */
    static Out guildCard(Request r, World world, World.Character me) {
        Membership m = state(world).guilds.get(Integer.valueOf(me.id));
        if (m == null) {
            return new Out().i32(-1).z("You belong to no guild. Press 3 to choose one and fill in the entry form.");
        }
        return new Out().i32(m.guild).z("Member of the " + GUILDS[m.guild - 1] + ". Deposit: " + m.deposit
                + " gold. Task: " + (m.task == 0 ? "none" : TASKS[m.task - 1]) + ". About you: " + m.about);
    }

    /** 62741 E -> Z header lines of the guild card (asked once per card). */
    static Out guildValues(Request r, World world, World.Character me) {
        return new Out().z(me.name + ", level " + me.level + "\nGuild hall of Greenvale");
    }

    /** 62740 E -> Z* the 8 fields of the entry form (7 numbers, then a text), filled in from the hero. */
    static Out guildForm(Request r, World world, World.Character me) {
        int units = 0;
        for (Integer n : me.units.values()) {
            units += n.intValue();
        }
        return new Out().z(String.valueOf(me.level)).z(String.valueOf(units)).z("2").z("3")
                .z(String.valueOf(GUILD_DEPOSIT[0])).z("0").z("0").z("");
    }

    /**
     * 62743 i32 guild code, 8 Z (level, units, hours a day, days a week, deposit, battles won,
     * referrer id, about you) -> empty, or kind 2. The deposit is taken from the hero's gold.
     */
    static Out joinGuild(Request r, World world, World.Character me) throws IOException {
        int guild = r.i32();
        String[] form = new String[8];
        for (int i = 0; i < form.length; i++) {
            form[i] = r.z();
        }
        int deposit;
        try {
            deposit = Integer.parseInt(form[4].trim());
        } catch (NumberFormatException e) {
            deposit = -1;
        }
        if (guild < 1 || guild > GUILDS.length) {
            throw new No("Choose a guild first.");
        } else if (state(world).guilds.containsKey(Integer.valueOf(me.id))) {
            throw new No("You already belong to a guild.");
        } else if (deposit < GUILD_DEPOSIT[guild - 1]) {
            throw new No("The " + GUILDS[guild - 1] + " asks a deposit of at least " + GUILD_DEPOSIT[guild - 1] + " gold.");
        } else if (deposit > me.gold) {
            throw new No("You have only " + me.gold + " gold.");
        }
        me.gold -= deposit;
        state(world).guilds.put(Integer.valueOf(me.id), new Membership(guild, deposit, form[7]));
        return null;
    }

    /** 62737 i32 guild code -> empty; leaves the guild and pays the deposit back. */
    static Out leaveGuild(Request r, World world, World.Character me) {
        Membership m = state(world).guilds.remove(Integer.valueOf(me.id));
        me.gold += m == null ? 0 : m.deposit;
        return null;
    }

    /** 37003: the guilds; the client opens the entry form itself. */
    static final RemoteList GUILD_CHOICE = list((q, world, me, out) -> {
        for (int i = 0; i < GUILDS.length; i++) {
            entry(out, GUILDS[i] + " (" + GUILD_DEPOSIT[i] + " gold)", i + 1, 0);
        }
    }, (q, world, me) -> "");

    /** 37001: guild tasks; members take one at a time. */
    static final RemoteList GUILD_TASKS = list((q, world, me, out) -> {
        Membership m = state(world).guilds.get(Integer.valueOf(me.id));
        for (int i = 0; i < TASKS.length; i++) {
            entry(out, TASKS[i] + (m != null && m.task == i + 1 ? " (yours)" : ""), i + 1, 0);
        }
    }, (q, world, me) -> {
        Membership m = state(world).guilds.get(Integer.valueOf(me.id));
        if (m == null || q.code < 1 || q.code > TASKS.length) {
            throw new No(m == null ? "Join a guild first." : "There is no such task.");
        }
        m.task = q.code;
        return "Your task: " + TASKS[q.code - 1] + ".";
    });

    /** 37042 (join, the events not joined) and 37043 (leave, the events joined). */
    private static RemoteList events(final boolean joined) {
        return list((q, world, me, out) -> {
            Set<Integer> mine = state(world).events(me);
            for (int i = 0; i < EVENTS.length; i++) {
                if (mine.contains(Integer.valueOf(i + 1)) == joined) {
                    entry(out, EVENTS[i], i + 1, 0);
                }
            }
        }, (q, world, me) -> {
            Set<Integer> mine = state(world).events(me);
            Integer code = Integer.valueOf(q.code);
            if (q.code < 1 || q.code > EVENTS.length || (joined ? !mine.remove(code) : !mine.add(code))) {
                throw new No(joined ? "You are not in that event." : "You cannot join that event.");
            }
            return (joined ? "You left: " : "You joined: ") + EVENTS[q.code - 1] + ".";
        });
    }
}
