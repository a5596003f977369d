/*
 * Stand-in for the game server, which we do not have: payment, server prompts and settings requests,
 * and the character creation that follows a new account or "New" in the character list.
 */
package standin;

import java.io.IOException;
import java.util.Collections;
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
import standin.SocialRequests.RemoteList;

/**
 * Payment: the shop (ItemScreen 37014) sells premium days for gold (list 36972) and walks the
 * world's SMS tariff tree; an SMS is never credited, as there is no billing. Prompts: a character
 * stepping onto Guard Bertram's post is asked the questions below in turn; the last asks for help
 * against the wolves (yes joins that battle as 62067 would). Creation: hero classes, template,
 * name check, portraits, starting points and the new character.
 */
public final class ServiceRequests {

    /** Guard Bertram's post, where the path north crosses the main path. */
    private static final int POST_X = 20;
    private static final int POST_Y = 13;

    /** The client's key actions in table order (MainCanvas.numericKeyCodes; SettingsScreen tab 4). */
    public static final String[] KEY_ACTIONS = {"Left soft key", "Right soft key", "Left", "Right", "Up", "Down",
            "Select", "Menu", "Help", "Chat", "Hero", "Mail", "Clear"};

    /** Premium days sold for gold: {days, price}. */
    private static final int[][] PREMIUM_OFFERS = {{7, 50}, {30, 180}};

    /** Hero classes (code = index + 1; entry kind and portrait kind = index). */
    private static final String[] CLASSES = {"Knight", "Ranger"};
    private static final int[] CLASS_ICONS = {World.ICON_KNIGHT, World.ICON_ARCHER};
    private static final int[] CLASS_SPRITES = {World.SPRITE_KNIGHT, World.SPRITE_RANGER};
    private static final String[] MOTTOS = {"For Greenvale!", "Swift and silent."};
    /** Bonuses to STATS and to SKILLS per class. */
    private static final int[][] STAT_BONUS = {{3, 0, 2}, {0, 3, 1}};
    private static final int[][] SKILL_BONUS = {{2, 0, 1}, {0, 2, 1}};
    private static final String[] STATS = {"Strength", "Agility", "Stamina"};
    private static final String[] SKILLS = {"Swords", "Bows", "Herbs"};
    /** Every new hero starts with this much of each stat; the class adds to it. */
    private static final int BASE_STAT = 3;

    /** The talk at the post: packet pushed, value sent with it (and back), answer packet, question. */
    private static final int[] ASK = {62078, 62079, 62435, 62435, 62679, 62721};
    private static final int[] VALUE = {1, 2, 1, 0, 5, 6};
    private static final int[] ANSWER = {62075, 62076, 62436, 62436, 62680, 62722};
    private static final String[] QUESTIONS = {"Halt, traveller! Will you answer a few questions?",
            "You come from the inn, I suppose?", "Do you carry a weapon?", "Will you keep it sheathed in the village?",
            "Did you see the wolves by the pond?", "They attack everyone who passes. Will you help us drive them off?"};

    /** Per character: premium days bought. */
    private static final Map<World.Character, Integer> PREMIUM = sync();
    /** Per session: the index of the question asked at the post, while one is open. */
    private static final Map<Session, Integer> ASKED = sync();
    /** Per session: the hero class chosen (62578), until the hero is created. */
    private static final Map<Session, Integer> CREATING = sync();

    private ServiceRequests() {
    }

    private static <K> Map<K, Integer> sync() {
        return Collections.synchronizedMap(new WeakHashMap<K, Integer>());
    }

    public static void register(GameServer server) {
        server.register(62596, ServiceRequests::shopSummary);
        server.register(62601, ServiceRequests::smsCountries);
        server.register(62584, ServiceRequests::smsOperators);
        server.register(62585, ServiceRequests::smsTariffs);
        server.register(62784, ServiceRequests::smsPrices);
        SocialRequests.addList(36972, PREMIUM_LIST);
        server.register(62609, ServiceRequests::screenProfiles);
        server.register(62752, ServiceRequests::keyPrompt);
        for (int id : ANSWER) {
            server.register(id, ServiceRequests::answer);
        }
        final Handler step = server.handler(61977);
        server.register(61977, r -> {
            World.Character c = r.session.character;
            boolean away = c == null || c.x != POST_X || c.y != POST_Y;
            step.handle(r);
            if (away && c != null && c.x == POST_X && c.y == POST_Y && !ASKED.containsKey(r.session)) {
                ask(r.session, 0);
            }
        });
        SocialRequests.addList(36964, HERO_CLASSES);
        server.register(62578, ServiceRequests::heroTemplate);
        final Handler search = server.handler(62579);
        server.register(62579, r -> {
            if (CREATING.containsKey(r.session)) {
                String error = nameError(r.session.server.getWorld(), r.z().trim());
                if (error == null) {
                    r.session.reply(r, new byte[0]);
                } else {
                    r.session.replyMessage(r, error);
                }
            } else {
                search.handle(r);
            }
        });
        server.register(62032, ServiceRequests::portraits);
        server.register(15, ServiceRequests::startingPoints);
        server.register(25, ServiceRequests::createHero);
    }

    // ---------------------------------------------------------------- shop and SMS

    private static int premiumDays(World.Character c) {
        Integer d = PREMIUM.get(c);
        return d == null ? 0 : d.intValue();
    }

    /** 62596 E -> Z text: what the character has, and what the three tabs offer. */
    static void shopSummary(Request r) throws IOException {
        World.Character c = r.session.character;
        String has = c == null ? "" : c.name + " has " + c.gold + " gold and " + premiumDays(c) + " days of premium.\n";
        r.session.reply(r, new Out().z(has + "Gold: premium days for gold.\nSMS: buy gold by SMS.\nPrices: what an SMS costs."));
    }

    /** The gold tab (RemoteListNode 36972): premium days for gold, bought after the LookupForm. */
    static final RemoteList PREMIUM_LIST = new RemoteList() {
        public void entries(ListRequest q, Out out) {
            for (int i = 0; i < PREMIUM_OFFERS.length; i++) {
                SocialRequests.entry(out, PREMIUM_OFFERS[i][0] + " days: " + PREMIUM_OFFERS[i][1] + " gold", i, 0);
            }
        }

        public String choose(ListRequest q) {
            World.Character c = q.session.character;
            if (c == null || q.code < 0 || q.code >= PREMIUM_OFFERS.length) {
                q.session.replyMessage(q.request, "There is no such offer.");
                return null;
            }
            int price = PREMIUM_OFFERS[q.code][1];
            synchronized (q.session.server.getWorld()) {
                if (c.gold < price) {
                    return "You need " + price + " gold and have " + c.gold + ".";
                }
                c.gold -= price;
                PREMIUM.put(c, Integer.valueOf(premiumDays(c) + PREMIUM_OFFERS[q.code][0]));
                return "Premium for " + premiumDays(c) + " days. " + c.gold + " gold left.";
            }
        }
    };

    /** 62601 E -> Z* pairs (country code, name), then the six label strings of the SMS dialog. */
    static void smsCountries(Request r) throws IOException {
        World world = r.session.server.getWorld();
        Out out = new Out();
        for (World.SmsCountry country : world.smsCountries) {
            out.z(country.code).z(country.name);
        }
        for (String label : world.smsLabels) {
            out.z(label);
        }
        r.session.reply(r, out);
    }

    private static World.SmsCountry country(Request r) throws IOException {
        String code = r.z();
        for (World.SmsCountry country : r.session.server.getWorld().smsCountries) {
            if (country.code.equals(code)) {
                return country;
            }
        }
        return null;
    }

    /** 62584 Z country code -> Z* pairs (operator code, name). */
    static void smsOperators(Request r) throws IOException {
        World.SmsCountry country = country(r);
        if (country == null) {
            r.session.replyMessage(r, "No SMS payment in that country.");
            return;
        }
        Out out = new Out();
        for (World.SmsOperator op : country.operators) {
            out.z(op.code).z(op.name);
        }
        r.session.reply(r, out);
    }

    /**
     * 62585 Z country code, Z operator code -> Z* triples (tariff name, number, SMS text). The
     * client sends to "sms://" + number; the text names the character that would get the gold.
     */
    static void smsTariffs(Request r) throws IOException {
        World.SmsCountry country = country(r);
        String code = r.z();
        World.SmsOperator op = null;
        for (int i = 0; country != null && i < country.operators.size(); i++) {
            op = country.operators.get(i).code.equals(code) ? country.operators.get(i) : op;
        }
        if (op == null) {
            r.session.replyMessage(r, "No SMS payment with that operator.");
            return;
        }
        World.Character c = r.session.character;
        Out out = new Out();
        for (World.SmsTariff t : op.tariffs) {
            out.z(t.name).z(t.number).z(c == null ? t.text : t.text + " " + c.id);
        }
        r.session.reply(r, out);
    }

    /** 62784 i32 session id -> Z text: every tariff with its price in SMS. */
    static void smsPrices(Request r) throws IOException {
        StringBuilder text = new StringBuilder("Prices by SMS:");
        for (World.SmsCountry country : r.session.server.getWorld().smsCountries) {
            for (World.SmsOperator op : country.operators) {
                for (World.SmsTariff t : op.tariffs) {
                    text.append('\n').append(country.name).append(", ").append(op.name).append(": ").append(t.name)
                            .append(" for one SMS to ").append(t.number);
                }
            }
        }
        r.session.reply(r, new Out().z(text.toString()));
    }

    // ---------------------------------------------------------------- settings

    /**
     * 62609 E -> CNI screen profiles: i32 settings[19] | tile size << 8 | row spacing << 16 | cell
     * size << 24, Z name, u16 view size / 4 (width low byte, height high byte): the whole screen,
     * and a smaller view centred in it.
     */
    static void screenProfiles(Request r) throws IOException {
        Out out = new Out();
        for (int profile = GameServer.FULL_SCREEN; profile <= GameServer.SMALL_VIEW; profile++) {
            int[] view = profileView(r.session, profile);
            int code = profile | (GameServer.TILE_SIZE & 0xff) << 8 | (GameServer.LINE_HEIGHT & 0xff) << 16
                    | (GameServer.CELL_WIDTH & 0xff) << 24;
            out.cni(code, (profile == GameServer.FULL_SCREEN ? "Full " : "Small ") + view[0] * 4 + "x"
                    + view[1] * 4, view[0] | view[1] << 8);
        }
        r.session.reply(r, out);
    }

    /** {width, height} / 4 of the view of a profile on the session's screen. */
    static int[] profileView(Session s, int profile) {
        int quarters = profile == GameServer.SMALL_VIEW ? 3 : 4;
        return new int[] {Math.min(s.viewWidth * quarters / 16, 255), Math.min(s.viewHeight * quarters / 16, 255)};
    }

    /** 62752 i32 row (key action) -> Z text asking for the new key of that action. */
    static void keyPrompt(Request r) throws IOException {
        int row = r.i32();
        String action = row >= 0 && row < KEY_ACTIONS.length ? KEY_ACTIONS[row] : "this action";
        r.session.reply(r, new Out().z("Press the key you want for: " + action + "."));
    }

    // ---------------------------------------------------------------- prompts

    /** Pushes question i (i32 value, Z text) and remembers it. */
    private static void ask(Session s, int i) {
        ASKED.put(s, Integer.valueOf(i));
        s.push(ASK[i], new Out().i32(VALUE[i]).z("Guard Bertram: " + QUESTIONS[i]).toBytes());
    }

    /**
     * 62075 / 62076 / 62436 / 62680 / 62722 i32 value, u8 1 (yes) or 0 (no) -> empty (62722: u8
     * 1 when the character joins the battle, else 0); then the next question or the goodbye.
     */
    static void answer(Request r) throws IOException {
        Session s = r.session;
        int value = r.i32();
        boolean yes = r.u8() == 1;
        Integer asked = ASKED.get(s);
        int i = asked == null ? -1 : asked.intValue();
        boolean last = r.packetId == ANSWER[ANSWER.length - 1];
        if (i < 0 || ANSWER[i] != r.packetId || VALUE[i] != value) {
            s.reply(r, new byte[last ? 1 : 0]);
        } else if (!last) {
            s.reply(r, new byte[0]);
            if (i == 0 && !yes) {
                endTalk(s, "Then move along.");
            } else {
                ask(s, i + 1);
            }
        } else {
            World.Battle battle = yes ? battleAtPond(s.server.getWorld()) : null;
            s.reply(r, new Out().u8(battle != null ? 1 : 0));
            if (battle == null) {
                endTalk(s, "Safe travels, then.");
            } else {
                ASKED.remove(s);
                s.server.handler(62067).handle(new Request(s, (byte) 0, 62067, new Out().i32(battle.id).toBytes()));
            }
        }
    }

    /** The battle with foes still standing, which the last question is about. */
    private static World.Battle battleAtPond(World world) {
        synchronized (world) {
            for (World.Battle b : world.battles) {
                for (World.Fighter f : b.fighters) {
                    if (f.side == 1 && f.hp > 0) {
                        return b;
                    }
                }
            }
        }
        return null;
    }

    /** Ends the talk: a chat line (62073 mode 1) and a notice with vibration (61452). */
    private static void endTalk(Session s, String words) {
        ASKED.remove(s);
        s.push(62073, new Out().u8(1).z("Guard Bertram: " + words).toBytes());
        s.push(61452, new Out().z("Guard Bertram waves you through.").toBytes());
    }

    // ---------------------------------------------------------------- character creation

    /** Character creation (RemoteListNode 36964): one entry per hero class, kind = its index. */
    static final RemoteList HERO_CLASSES = new RemoteList() {
        public void entries(ListRequest q, Out out) {
            for (int i = 0; i < CLASSES.length; i++) {
                SocialRequests.entry(out, CLASSES[i], i + 1, i);
            }
        }

        public String choose(ListRequest q) {
            return "";
        }
    };

    /** The index of a class code, or -1. */
    private static int heroClass(int code) {
        return code >= 1 && code <= CLASSES.length ? code - 1 : -1;
    }

    /**
     * 62578 i32 class code -> FD(T,T,F,F,T,F,T,F,F,T) template: i32 code, u16 portrait, Z name
     * (empty), Z motto, u16 n stat bonuses {u16 index, Z name, i32 value}, u16 m skill bonuses.
     */
    static void heroTemplate(Request r) throws IOException {
        int h = heroClass(r.i32());
        if (h < 0) {
            r.session.replyMessage(r, "There is no such hero.");
            return;
        }
        CREATING.put(r.session, Integer.valueOf(h));
        FdRecord t = new FdRecord(h + 1);
        t.tag = CLASS_ICONS[h];
        t.label = MOTTOS[h];
        for (int i = 0; i < STATS.length; i++) {
            t.entries.add(new FdEntry(i + 1, STATS[i], STAT_BONUS[h][i]));
            t.alt.add(new FdEntry(i + 1, SKILLS[i], SKILL_BONUS[h][i]));
        }
        r.session.reply(r, new Out().fd(Fd.of(true, true, false, false, true, false, true, false, false, true), t));
    }

    /** Why a new hero may not have this name, or null. */
    private static String nameError(World world, String name) {
        if (name.length() < 3 || name.length() > 16 || !name.matches("[A-Za-z][A-Za-z -]*")) {
            return "A hero's name has 3 to 16 letters.";
        }
        World.Character c = SocialRequests.byName(world, name);
        return c == null ? null : "There is already a hero called " + c.name + ".";
    }

    /** 62032 u16 portrait -> {u16 portrait, u8 kind}*: one portrait per hero class, kind = its index. */
    static void portraits(Request r) throws IOException {
        Out out = new Out();
        for (int i = 0; i < CLASSES.length; i++) {
            out.u16(CLASS_ICONS[i]).u8(i);
        }
        r.session.reply(r, out);
    }

    /**
     * 15 E -> u16 free stat points (0), u16 n {u16 index, Z name, u8 value, 2 bytes}, u16 free
     * skill points (0), u16 m skills alike.
     */
    static void startingPoints(Request r) throws IOException {
        Out out = new Out().u16(0).u16(STATS.length);
        for (int i = 0; i < STATS.length; i++) {
            out.u16(i + 1).z(STATS[i]).u8(BASE_STAT).u16(0);
        }
        out.u16(0).u16(SKILLS.length);
        for (int i = 0; i < SKILLS.length; i++) {
            out.u16(i + 1).z(SKILLS[i]).u8(0).u16(0);
        }
        r.session.reply(r, out);
    }

    /**
     * 25 i32 class code, u8 class kind, u16 portrait, u8 portrait kind, Z name, Z motto, u16 n
     * {u16 stat, i32 value}, u16 m skills alike -> i32 character id, i32 x, i32 y, u16 location
     * kind, i32 location entity (the first location's); the client then enters with 62049.
     */
    static void createHero(Request r) throws IOException {
        Session s = r.session;
        int h = heroClass(r.i32());
        r.u8();
        r.u16();
        int portrait = r.u8();
        String name = r.z().trim();
        r.z();
        int[] stats = new int[STATS.length];
        for (int n = r.u16(); n > 0; n--) {
            int index = r.u16();
            int value = r.i32();
            if (index >= 1 && index <= stats.length) {
                stats[index - 1] = value;
            }
        }
        if (s.account == null || h < 0) {
            s.replyMessage(r, s.account == null ? "Please log in first." : "There is no such hero.");
            return;
        }
        World world = s.server.getWorld();
        World.Character c;
        World.Entity start = null;
        synchronized (world) {
            String error = nameError(world, name);
            if (error != null) {
                s.replyMessage(r, error);
                return;
            }
            c = world.createCharacter(s.account, name);
            c.spriteId = CLASS_SPRITES[portrait < CLASSES.length ? portrait : h];
            c.hp = c.maxHp = 10 + 2 * stats[2];
            c.energy = c.maxEnergy = 10 + 2 * stats[1];
            for (World.Location l : world.locations.values()) {
                for (World.Entity e : world.entities) {
                    if (start == null && e.locationId == l.id) {
                        start = e;
                    }
                }
            }
        }
        CREATING.remove(s);
        s.reply(r, new Out().i32(c.id).i32(c.x).i32(c.y).u16(start == null ? 0 : start.locationId)
                .i32(start == null ? 0 : start.id));
    }
}
