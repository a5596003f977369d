/*
 * Stand-in for the game server, which we do not have: payment, server prompts, help and settings requests (jobs J31-J36),
 * and the character creation that follows a new account or "New" in the character list (J3, J5).
 */
package standin;

import java.io.IOException;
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
 * Handlers for payment, server prompts, help and settings requests, and for character creation.
 *
 * <p>Payment: the shop (ItemScreen 37014) shows the character's gold and premium days; its gold
 * tab (RemoteListNode 36972) sells premium days for gold; the SMS tab walks the world's tariff
 * tree (62601 countries, 62584 operators, 62585 tariffs) and the client sends the SMS itself. An
 * SMS is never credited here: there is no billing, so gold bought by SMS never arrives.
 *
 * <p>Prompts: a character that steps onto the crossroads (Guard Bertram's post) is questioned.
 * Each answer (62075, 62076, 62436, 62680, 62722) is checked against the question asked and
 * brings the next question; the last one asks for help against the wolves at the pond (accepted:
 * the character joins that battle as if it had sent 62067), and the talk ends with a chat line
 * (62073) and a notice with vibration (61452).
 */
public final class ServiceRequests {

    /** Guard Bertram's post, where the path north crosses the main path. */
    public static final int POST_X = 20;
    public static final int POST_Y = 13;

    /**
     * The client's key actions in table order (MainCanvas.numericKeyCodes; SettingsScreen tab 4
     * shows one row per action, from screen text 36866 line 21, and row i remaps action i).
     */
    public static final String[] KEY_ACTIONS = {"Left soft key", "Right soft key", "Left", "Right", "Up", "Down",
            "Select", "Menu", "Help", "Chat", "Hero", "Mail", "Clear"};

    /** Premium days sold for gold on the shop's gold tab: {days, price}. */
    static final int[][] PREMIUM_OFFERS = {{7, 50}, {30, 180}};

    // Heroes a new account can start as (RemoteListNode 36964): code, name, portrait icon, sprite,
    // default motto, stat bonuses (strength, agility, stamina), skill bonuses (same order as SKILLS).
    private static final Object[][] HERO_CLASSES = {
            {Integer.valueOf(1), "Knight", Integer.valueOf(World.ICON_KNIGHT), Integer.valueOf(World.SPRITE_KNIGHT),
                    "For Greenvale!", new int[] {3, 0, 2}, new int[] {2, 0, 1}},
            {Integer.valueOf(2), "Ranger", Integer.valueOf(World.ICON_ARCHER), Integer.valueOf(World.SPRITE_RANGER),
                    "Swift and silent.", new int[] {0, 3, 1}, new int[] {0, 2, 1}}};
    private static final String[] STATS = {"Strength", "Agility", "Stamina"};
    private static final String[] SKILLS = {"Swords", "Bows", "Herbs"};
    /** Every new hero starts with this much of each stat; the class adds to it. */
    private static final int BASE_STAT = 3;

    /** The talk at the post: packet pushed, value sent with it, answer packet, question. */
    private static final Object[][] QUESTIONS = {
            {Integer.valueOf(62078), Integer.valueOf(1), Integer.valueOf(62075),
                    "Guard Bertram: Halt, traveller! Will you answer a few questions?"},
            {Integer.valueOf(62079), Integer.valueOf(2), Integer.valueOf(62076),
                    "Guard Bertram: You come from the inn, I suppose?"},
            {Integer.valueOf(62435), Integer.valueOf(1), Integer.valueOf(62436),
                    "Guard Bertram: Do you carry a weapon?"},
            {Integer.valueOf(62435), Integer.valueOf(0), Integer.valueOf(62436),
                    "Guard Bertram: Will you keep it sheathed in the village?"},
            {Integer.valueOf(62679), Integer.valueOf(5), Integer.valueOf(62680),
                    "Guard Bertram: Did you see the wolves by the pond?"},
            {Integer.valueOf(62721), Integer.valueOf(6), Integer.valueOf(62722),
                    "Guard Bertram: They attack everyone who passes. Will you help us drive them off?"}};

    /** Per character: premium days bought with gold. */
    private static final Map<World.Character, int[]> PREMIUM = new WeakHashMap<World.Character, int[]>();
    /** Per session: the question asked at the post (index in QUESTIONS), while one is open. */
    private static final Map<Session, Integer> ASKED = new WeakHashMap<Session, Integer>();
    /** Per session: the hero class chosen for a new character (62578), until it is created. */
    private static final Map<Session, Integer> CREATING = new WeakHashMap<Session, Integer>();
    /** Per session: the battle card chosen in lists 37024 / 37029 (62993), shown by 62890. */
    private static final Map<Session, Integer> CARD = new WeakHashMap<Session, Integer>();

    private ServiceRequests() {
    }

    public static void register(GameServer server) {
        // Shop and SMS tariffs.
        server.register(62596, ServiceRequests::shopSummary);
        server.register(62601, ServiceRequests::smsCountries);
        server.register(62584, ServiceRequests::smsOperators);
        server.register(62585, ServiceRequests::smsTariffs);
        server.register(62784, ServiceRequests::smsPrices);
        SocialRequests.addList(36972, new PremiumList());
        // Settings: screen profiles and the key prompt.
        server.register(62609, ServiceRequests::screenProfiles);
        server.register(62752, ServiceRequests::keyPrompt);
        // Answers to the prompts, and the step that starts them.
        for (Object[] q : QUESTIONS) {
            server.register(((Integer) q[2]).intValue(), ServiceRequests::answer);
        }
        final Handler step = server.handler(61977);
        server.register(61977, r -> {
            World.Character c = r.session.character;
            boolean away = c == null || c.x != POST_X || c.y != POST_Y;
            if (step != null) {
                step.handle(r);
            }
            if (away && c != null && c.x == POST_X && c.y == POST_Y) {
                atPost(r.session);
            }
        });
        // Character creation.
        SocialRequests.addList(36964, new HeroClassList());
        server.register(62578, ServiceRequests::heroTemplate);
        final Handler name = server.handler(62579);
        server.register(62579, r -> {
            if (!checkHeroName(r) && name != null) {
                name.handle(r);
            }
        });
        server.register(62032, ServiceRequests::portraits);
        server.register(15, ServiceRequests::startingPoints);
        server.register(25, ServiceRequests::createHero);
        // Battle cards (RemoteListNode 37024 / 37029, GameMenuScreen 37027 / 37028, ItemEditor 37026).
        SocialRequests.addList(37024, new BattleCardList());
        SocialRequests.addList(37029, new BattleCardList());
        server.register(62890, ServiceRequests::battleCard);
        server.register(62887, ServiceRequests::wagerAmounts);
        server.register(62888, ServiceRequests::wagerDetails);
        server.register(62889, ServiceRequests::wager);
    }

    // ---------------------------------------------------------------- shop

    static int premiumDays(World.Character c) {
        synchronized (PREMIUM) {
            int[] d = PREMIUM.get(c);
            return d == null ? 0 : d[0];
        }
    }

    /** 62596 E -> Z text: what the character has, and what the three tabs offer. */
    static void shopSummary(Request r) throws IOException {
        World.Character c = r.session.character;
        StringBuilder text = new StringBuilder();
        if (c != null) {
            World world = r.session.server.getWorld();
            synchronized (world) {
                text.append(c.name).append(" has ").append(c.gold).append(" gold and ").append(premiumDays(c))
                        .append(" days of premium.\n");
            }
        }
        text.append("Gold: premium days for gold.\nSMS: buy gold by SMS.\nPrices: what an SMS costs.");
        r.session.reply(r, new Out().z(text.toString()));
    }

    /** The gold tab (RemoteListNode 36972): premium days for gold, bought after the LookupForm. */
    static final class PremiumList implements RemoteList {
        public void entries(ListRequest q, Out out) {
            for (int i = 0; i < PREMIUM_OFFERS.length; i++) {
                SocialRequests.entry(out, PREMIUM_OFFERS[i][0] + " days: " + PREMIUM_OFFERS[i][1] + " gold",
                        i, 0);
            }
        }

        public String choose(ListRequest q) {
            World.Character c = q.session.character;
            if (c == null || q.code < 0 || q.code >= PREMIUM_OFFERS.length) {
                q.session.replyMessage(q.request, "There is no such offer.");
                return null;
            }
            int days = PREMIUM_OFFERS[q.code][0];
            int price = PREMIUM_OFFERS[q.code][1];
            World world = q.session.server.getWorld();
            synchronized (world) {
                if (c.gold < price) {
                    return "You need " + price + " gold and have " + c.gold + ".";
                }
                c.gold -= price;
                synchronized (PREMIUM) {
                    int[] d = PREMIUM.get(c);
                    if (d == null) {
                        PREMIUM.put(c, d = new int[1]);
                    }
                    d[0] += days;
                    return "Premium for " + d[0] + " days. " + c.gold + " gold left.";
                }
            }
        }
    }

    // ---------------------------------------------------------------- SMS tariffs

    /** 62601 E -> Z* pairs (country code, name), then the six label strings of the SMS dialog. */
    static void smsCountries(Request r) throws IOException {
        World world = r.session.server.getWorld();
        Out out = new Out();
        synchronized (world) {
            for (World.SmsCountry country : world.smsCountries) {
                out.z(country.code).z(country.name);
            }
            for (String label : world.smsLabels) {
                out.z(label);
            }
        }
        r.session.reply(r, out);
    }

    /** 62584 Z country code -> Z* pairs (operator code, name). */
    static void smsOperators(Request r) throws IOException {
        String code = r.z();
        World world = r.session.server.getWorld();
        Out out = new Out();
        synchronized (world) {
            World.SmsCountry country = country(world, code);
            if (country == null) {
                r.session.replyMessage(r, "No SMS payment in that country.");
                return;
            }
            for (World.SmsOperator op : country.operators) {
                out.z(op.code).z(op.name);
            }
        }
        r.session.reply(r, out);
    }

    /**
     * 62585 Z country code, Z operator code -> Z* triples (tariff name, number, SMS text). The
     * number is bare: the client sends to "sms://" + number. The text names the character that
     * would get the gold.
     */
    static void smsTariffs(Request r) throws IOException {
        String countryCode = r.z();
        String operatorCode = r.z();
        World world = r.session.server.getWorld();
        Out out = new Out();
        synchronized (world) {
            World.SmsCountry country = country(world, countryCode);
            World.SmsOperator op = null;
            if (country != null) {
                for (World.SmsOperator o : country.operators) {
                    if (o.code.equals(operatorCode)) {
                        op = o;
                    }
                }
            }
            if (op == null) {
                r.session.replyMessage(r, "No SMS payment with that operator.");
                return;
            }
            World.Character c = r.session.character;
            for (World.SmsTariff t : op.tariffs) {
                out.z(t.name).z(t.number).z(c == null ? t.text : t.text + " " + c.id);
            }
        }
        r.session.reply(r, out);
    }

    /** 62784 i32 session id -> Z text: every tariff with its price in SMS. */
    static void smsPrices(Request r) throws IOException {
        World world = r.session.server.getWorld();
        StringBuilder text = new StringBuilder("Prices by SMS:");
        synchronized (world) {
            for (World.SmsCountry country : world.smsCountries) {
                for (World.SmsOperator op : country.operators) {
                    for (World.SmsTariff t : op.tariffs) {
                        text.append('\n').append(country.name).append(", ").append(op.name).append(": ").append(t.name)
                                .append(" for one SMS to ").append(t.number);
                    }
                }
            }
        }
        text.append("\nThe operator bills the SMS. Gold arrives once the payment is confirmed.");
        r.session.reply(r, new Out().z(text.toString()));
    }

    private static World.SmsCountry country(World world, String code) {
        for (World.SmsCountry country : world.smsCountries) {
            if (country.code.equals(code)) {
                return country;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- settings

    /**
     * 62609 E -> CNI screen profiles: i32 code = settings[19] | tile size << 8 | row spacing << 16
     * | cell size << 24, Z name, u16 view size / 4 (width low byte, height high byte). The fonts
     * and tiles served here have one size, so the profiles differ in the view only: the whole
     * screen, and a smaller view centred in it.
     */
    static void screenProfiles(Request r) throws IOException {
        Session s = r.session;
        int code = (GameServer.SETTING_19 & 0xff) | (GameServer.TILE_SIZE & 0xff) << 8
                | (GameServer.LINE_HEIGHT & 0xff) << 16 | (GameServer.CELL_WIDTH & 0xff) << 24;
        Out out = new Out();
        int[][] views = {{s.viewWidth, s.viewHeight}, {s.viewWidth * 3 / 4, s.viewHeight * 3 / 4}};
        String[] names = {"Full screen", "Small view"};
        for (int i = 0; i < views.length; i++) {
            int w = Math.min(views[i][0] / 4, 255);
            int h = Math.min(views[i][1] / 4, 255);
            out.cni(code, names[i] + " " + w * 4 + "x" + h * 4, w | h << 8);
        }
        s.reply(r, out);
    }

    /** 62752 i32 row (key action) -> Z text asking for the new key of that action. */
    static void keyPrompt(Request r) throws IOException {
        int row = r.i32();
        String action = row >= 0 && row < KEY_ACTIONS.length ? KEY_ACTIONS[row] : "this action";
        r.session.reply(r, new Out().z("Press the key you want for: " + action + "."));
    }

    // ---------------------------------------------------------------- prompts

    /** The character has just stepped onto the post: Bertram asks his first question. */
    static void atPost(Session s) {
        synchronized (ASKED) {
            if (ASKED.containsKey(s)) {
                return;
            }
        }
        ask(s, 0);
    }

    /** Pushes question i (i32 value, Z text) and remembers it. */
    static void ask(Session s, int i) {
        Object[] q = QUESTIONS[i];
        synchronized (ASKED) {
            ASKED.put(s, Integer.valueOf(i));
        }
        s.push(((Integer) q[0]).intValue(), new Out().i32(((Integer) q[1]).intValue()).z((String) q[3]).toBytes());
    }

    /**
     * 62075 / 62076 / 62436 / 62680 / 62722 i32 value, u8 1 (yes) or 0 (no) -> empty (62722: u8
     * 1 when the character joins the battle, else 0); then the next question or the goodbye.
     */
    static void answer(Request r) throws IOException {
        Session s = r.session;
        int value = r.i32();
        boolean yes = r.u8() == 1;
        Integer asked;
        synchronized (ASKED) {
            asked = ASKED.get(s);
        }
        Object[] q = asked == null ? null : QUESTIONS[asked.intValue()];
        if (q == null || ((Integer) q[2]).intValue() != r.packetId || ((Integer) q[1]).intValue() != value) {
            GameServer.log("#" + s.number + " answer " + r.packetId + " " + value + " to a question not asked");
            s.reply(r, r.packetId == 62722 ? new Out().u8(0).toBytes() : new byte[0]);
            return;
        }
        int i = asked.intValue();
        GameServer.log("#" + s.number + " answered " + (yes ? "yes" : "no") + " to: " + q[3]);
        if (r.packetId == 62722) {
            World.Battle battle = yes ? battleAtPond(s) : null;
            s.reply(r, new Out().u8(battle != null ? 1 : 0));
            endTalk(s, battle == null ? "Guard Bertram: Safe travels, then." : null);
            if (battle != null) {
                // Joins as if the client had asked to (62067 i32 battle id).
                s.server.handler(62067).handle(new Request(s, (byte) 0, 62067, new Out().i32(battle.id).toBytes()));
            }
            return;
        }
        s.reply(r, new byte[0]);
        if (i == 0 && !yes) {
            endTalk(s, "Guard Bertram: Then move along.");
        } else {
            ask(s, i + 1);
        }
    }

    /** The battle with foes that the last question is about, when the server runs battles. */
    private static World.Battle battleAtPond(Session s) {
        if (!s.server.handles(62067)) {
            return null;
        }
        World world = s.server.getWorld();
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
        synchronized (ASKED) {
            ASKED.remove(s);
        }
        if (words != null) {
            s.push(62073, new Out().u8(1).z(words).toBytes());
            s.push(61452, new Out().z("Guard Bertram waves you through.").toBytes());
        }
    }

    // ---------------------------------------------------------------- character creation

    private static Object[] heroClass(int code) {
        for (Object[] h : HERO_CLASSES) {
            if (((Integer) h[0]).intValue() == code) {
                return h;
            }
        }
        return null;
    }

    /** Character creation (RemoteListNode 36964): one entry per hero class, kind = its index. */
    static final class HeroClassList implements RemoteList {
        public void entries(ListRequest q, Out out) {
            for (int i = 0; i < HERO_CLASSES.length; i++) {
                SocialRequests.entry(out, (String) HERO_CLASSES[i][1], ((Integer) HERO_CLASSES[i][0]).intValue(), i);
            }
        }

        public String choose(ListRequest q) {
            return "";
        }
    }

    /**
     * 62578 i32 class code -> FD(T,T,F,F,T,F,T,F,F,T) template: i32 code, u16 portrait, Z name
     * (empty), Z motto, u16 n stat bonuses {u16 index, Z name, i32 value}, u16 m skill bonuses.
     */
    static void heroTemplate(Request r) throws IOException {
        Object[] h = heroClass(r.i32());
        if (h == null) {
            r.session.replyMessage(r, "There is no such hero.");
            return;
        }
        synchronized (CREATING) {
            CREATING.put(r.session, (Integer) h[0]);
        }
        FdRecord t = new FdRecord(((Integer) h[0]).intValue());
        t.tag = ((Integer) h[2]).intValue();
        t.name2 = "";
        t.label = (String) h[4];
        int[] stats = (int[]) h[5];
        int[] skills = (int[]) h[6];
        for (int i = 0; i < STATS.length; i++) {
            t.entries.add(new FdEntry(i + 1, STATS[i], stats[i]));
        }
        for (int i = 0; i < SKILLS.length; i++) {
            t.alt.add(new FdEntry(i + 1, SKILLS[i], skills[i]));
        }
        r.session.reply(r, new Out().fd(Fd.of(true, true, false, false, true, false, true, false, false, true), t));
    }

    /**
     * 62579 Z name, Z motto -> empty, or kind 2 when the name is not right; only while a hero is
     * being created (returns false otherwise, for the other sender of 62579).
     */
    static boolean checkHeroName(Request r) throws IOException {
        synchronized (CREATING) {
            if (!CREATING.containsKey(r.session)) {
                return false;
            }
        }
        String error = nameError(r.session.server.getWorld(), r.z().trim());
        if (error != null) {
            r.session.replyMessage(r, error);
        } else {
            r.session.reply(r, new byte[0]);
        }
        return true;
    }

    private static String nameError(World world, String name) {
        if (name.length() < 3 || name.length() > 16 || !name.matches("[A-Za-z][A-Za-z -]*")) {
            return "A hero's name has 3 to 16 letters.";
        }
        synchronized (world) {
            for (World.Account a : world.accounts) {
                for (World.Character c : a.characters) {
                    if (c.name.equalsIgnoreCase(name)) {
                        return "There is already a hero called " + c.name + ".";
                    }
                }
            }
        }
        return null;
    }

    /** 62032 u16 portrait -> {u16 portrait, u8 kind}*: one portrait per hero class, kind = its index. */
    static void portraits(Request r) throws IOException {
        Out out = new Out();
        for (int i = 0; i < HERO_CLASSES.length; i++) {
            out.u16(((Integer) HERO_CLASSES[i][2]).intValue()).u8(i);
        }
        r.session.reply(r, out);
    }

    /**
     * 15 E -> what every new hero starts with: u16 free stat points (0), u16 n {u16 index, Z
     * name, u8 value, 2 bytes}, u16 free skill points (0), u16 m skills alike.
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
     * {u16 stat, i32 value}, u16 m {u16 skill, i32 value} -> i32 character id, i32 x, i32 y, u16
     * location kind, i32 location entity: the new hero starts in the first location (the inn);
     * the client then enters the game with 62049.
     */
    static void createHero(Request r) throws IOException {
        Session s = r.session;
        Object[] h = heroClass(r.i32());
        r.u8();
        r.u16();
        int portraitKind = r.u8();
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
        if (s.account == null || h == null) {
            s.replyMessage(r, s.account == null ? "Please log in first." : "There is no such hero.");
            return;
        }
        // The values must be what the template and the starting points give.
        int[] bonus = (int[]) h[5];
        for (int i = 0; i < stats.length; i++) {
            if (stats[i] != BASE_STAT + bonus[i]) {
                s.replyMessage(r, "The hero's " + STATS[i].toLowerCase() + " is not right.");
                return;
            }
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
            c.spriteId = portraitKind >= 0 && portraitKind < HERO_CLASSES.length
                    ? ((Integer) HERO_CLASSES[portraitKind][3]).intValue() : ((Integer) h[3]).intValue();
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
        synchronized (CREATING) {
            CREATING.remove(s);
        }
        GameServer.log("#" + s.number + " created " + c.name + " (" + h[1] + ") for " + s.account.login);
        s.reply(r, new Out().i32(c.id).i32(c.x).i32(c.y).u16(start == null ? 0 : start.locationId)
                .i32(start == null ? 0 : start.id));
    }

    // ---------------------------------------------------------------- battle cards

    /**
     * Lists 37024 (for an entry of the list before it) and 37029 (from a card): the battles under
     * way as cards (kind 1), then one wager entry per battle (kind 0, opens ItemEditor 37026).
     */
    static final class BattleCardList implements RemoteList {
        public void entries(ListRequest q, Out out) {
            World world = q.session.server.getWorld();
            synchronized (world) {
                for (World.Battle b : world.battles) {
                    SocialRequests.entry(out, b.name, b.id, 1);
                }
                for (World.Battle b : world.battles) {
                    SocialRequests.entry(out, "Wager on " + b.name, b.id, 0);
                }
            }
        }

        public String choose(ListRequest q) {
            synchronized (CARD) {
                CARD.put(q.session, Integer.valueOf(q.code));
            }
            return "";
        }
    }

    private static World.Battle chosenBattle(Session s) {
        Integer id;
        synchronized (CARD) {
            id = CARD.get(s);
        }
        return id == null ? null : s.server.getWorld().findBattle(id.intValue());
    }

    /**
     * 62890 E -> FD(F,T,F,T,T,T,T,T,T,T) card of the battle chosen last: i32 id, Z description, Z
     * name, u16 0 entries, u16 n fighters {u16 image, Z name, Z hit points, u8 0}, then the
     * figures {u16 key 16-21, Z text, i32 value} to the end.
     */
    static void battleCard(Request r) throws IOException {
        World.Battle b = chosenBattle(r.session);
        if (b == null) {
            r.session.replyMessage(r, "Choose a battle first.");
            return;
        }
        FdRecord card = new FdRecord(b.id);
        int[] figures = new int[6];
        synchronized (r.session.server.getWorld()) {
            card.label = b.name;
            card.name2 = b.name + ", round " + b.round + ".";
            for (World.Fighter f : b.fighters) {
                FdEntry e = new FdEntry(f.imageId, f.name, 0);
                e.label = f.hp + "/" + f.maxHp;
                card.alt.add(e);
                figures[f.side == 0 ? 0 : 1]++;
                figures[f.side == 0 ? 2 : 3] += f.hp;
            }
            figures[4] = b.round;
            figures[5] = b.fighters.size();
        }
        String[] names = {"Heroes", "Foes", "Heroes' health", "Foes' health", "Round", "Fighters"};
        for (int i = 0; i < figures.length; i++) {
            card.groups.add(new FdEntry(16 + i, names[i], figures[i]));
        }
        r.session.reply(r, new Out().fd(Fd.of(false, true, false, true, true, true, true, true, true, true), card));
    }

    /**
     * 62887 i32 battle id -> {Z name, i32 code, u16 icon, i32 amount}: the battle to wager on and
     * the amount the editor starts at (a tenth of the character's gold).
     */
    static void wagerAmounts(Request r) throws IOException {
        int id = r.i32();
        World.Character c = r.session.character;
        World world = r.session.server.getWorld();
        Out out = new Out();
        synchronized (world) {
            World.Battle b = world.findBattle(id);
            if (b != null && c != null) {
                out.z("Gold on " + b.name).i32(b.id).u16(0).i32(c.gold / 10);
            }
        }
        r.session.reply(r, out);
    }

    /** 62888 i32 battle id -> i32 battle id, Z who fights there. */
    static void wagerDetails(Request r) throws IOException {
        int id = r.i32();
        World world = r.session.server.getWorld();
        StringBuilder text = new StringBuilder();
        synchronized (world) {
            World.Battle b = world.findBattle(id);
            if (b != null) {
                for (World.Fighter f : b.fighters) {
                    text.append(text.length() == 0 ? "" : ", ").append(f.name).append(' ').append(f.hp).append('/')
                            .append(f.maxHp);
                }
            }
        }
        r.session.reply(r, new Out().i32(id).z(text.toString()));
    }

    /** 62889 i32 battle id, i32 gold -> empty; the gold is held until the battle ends. */
    static void wager(Request r) throws IOException {
        int id = r.i32();
        int gold = r.i32();
        World.Character c = r.session.character;
        World world = r.session.server.getWorld();
        synchronized (world) {
            if (c == null || world.findBattle(id) == null || gold <= 0 || gold > c.gold) {
                r.session.replyMessage(r, "You cannot wager that much.");
                return;
            }
            c.gold -= gold;
        }
        r.session.reply(r, new byte[0]);
    }
}
