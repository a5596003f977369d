/*
 * Stand-in for the game server, which we do not have: the hero screen's requests (hero summary, backpack, equipment, formation, level-up, units, activities; jobs J16-J22).
 * The hero's units are squads, one per unit type of the character's World.units counts, with
 * the codes LocationRequests gives them (the unit type; units left at a place: form id x 10 +
 * type). Kept here per squad: a given name, level, stats, abilities, equipment, place in the
 * formation and the job it is doing. Everything is invented for local runs and tests.
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import standin.GameServer.Fd;
import standin.GameServer.FdEntry;
import standin.GameServer.FdRecord;
import standin.GameServer.Handler;
import standin.GameServer.Out;
import standin.GameServer.Packet;
import standin.GameServer.Request;
import standin.GameServer.Session;

/**
 * Handlers for the hero screen's requests (ItemSlotScreen 36873 and the screens it opens, and the
 * game menu's units browser ItemBrowser 36874). The unit lists (61443, 62209), unit details
 * (62211), duties (62128-62130) and dismissing (62210) are LocationRequests', which names the
 * squads with squadName and keeps their wounds and duties.
 *
 * <p>Wire formats, as the client reads them: the summary 62019 {@code i32 n, n squad
 * FD(T,T,F,F,F,F,T,F,F,T), hero FD(T,T,F,F,T,F,T,F,F,T)}; formation details 62112 / 62212
 * FD(F,F,F,F,F,F,T,F,F,T) (entries to the end); a squad's level-up form 62149
 * FD(F,T,T,T,T,T,x,F,F,T) (62153 without the ability flags); squads 62150 NCI; bag 62084
 * {@code {Z name, i32 good, u16 icon, i32 count}*}; equipped 62081 {@code i32 squad, {i32 good, Z
 * name, u16 icon, u8 slot}*}; activities 62161 {@code {Z, i32, u16}*}, 62162 / 62163 {@code {Z,
 * i32, u16, i32 amount}*}.
 */
public final class HeroRequests {

    // ---------------------------------------------------------------- images
    /** Activity animation: four frames side by side (ProfileScreen getSprite(id, 4, 1)). */
    public static final int IMG_WORK = 41570;
    /** The hero's portrait beside the squads' health bars. */
    public static final int IMG_PORTRAIT = 41571;
    /** Screen backgrounds (drawn view-sized at the view centre): equipment, formation. */
    static final int IMG_EQUIPMENT = 6;
    static final int IMG_FORMATION = 7;
    /** Equipment: cursor on the two upper slots. Formation: a squad's cell. */
    static final int IMG_SLOT_CURSOR = 41234;
    static final int IMG_BLOCK = 40969;
    /** Bar frame and fill the client uses on several screens (drawBar). */
    public static final int IMG_BAR_FRAME = 41256;
    public static final int IMG_BAR_FILL = 41257;
    /** ItemSlotScreen: value box, squad health bar, the row icons of the summary. */
    static final int IMG_VALUE = 41360;
    static final int IMG_UNIT_BAR = 41358;
    static final int IMG_HP_FILL = 41357;
    static final int IMG_ENERGY = 41354;
    static final int IMG_GOLD = 41352;
    static final int IMG_TROOPS = 41353;
    static final int IMG_ATTACK = 41355;
    static final int IMG_DEFENCE = 41465;
    /** CharacterScreen: row icons, exp fill, value box, and the six stat icons 41338-41343. */
    static final int IMG_HP_ROW = 41336;
    static final int IMG_EXP_ROW = 41337;
    static final int IMG_EXP_FILL = 41356;
    static final int IMG_COUNTER = 41361;
    static final int IMG_STAT_FIRST = 41338;

    // ---------------------------------------------------------------- record keys
    static final int KEY_LEVEL = 6;
    static final int KEY_HP = 26;
    static final int KEY_MAX_HP = 5;
    static final int KEY_ATTACK = 18;
    static final int KEY_EXP = 28;
    static final int KEY_EXP_NEXT = 64;
    static final int KEY_EXP_BASE = 65;
    /** Formation record: the squad's duty (named by the 62129 list), column, row. */
    static final int KEY_DUTY = 37;
    static final int KEY_COLUMN = 38;
    static final int KEY_ROW = 39;
    /** Hero summary keys (ItemSlotScreen.onShow). */
    static final int KEY_HERO_LEVEL = 33;
    static final int KEY_HERO_HP = 17;
    static final int KEY_HERO_MAX_HP = 21;
    static final int KEY_HERO_ENERGY = 5;
    static final int KEY_HERO_GOLD = 61;
    static final int KEY_HERO_TROOPS = 62;
    static final int KEY_HERO_ATTACK = 59;
    static final int KEY_HERO_DEFENCE = 66;

    /** The six stats, keys 16-21 (CharacterScreen draws these keys on its first tab). */
    static final int STAT_FIRST_KEY = 16;
    static final String[] STATS = {"Strength", "Agility", "Toughness", "Wits", "Courage", "Luck"};
    static final int STRENGTH = 0;
    static final int STAMINA = 2;

    /** Abilities: index, name, level needed, what it does. */
    static final int[] ABILITY_IDS = {1, 2, 3, 4, 5};
    static final String[] ABILITY_NAMES = {"Shield wall", "Charge", "First aid", "Keen eye", "Rally"};
    static final int[] ABILITY_LEVELS = {1, 2, 2, 3, 4};
    static final String[] ABILITY_TEXTS = {"Holds the line: +2 defence while standing still.",
            "Runs at the first foe in reach and strikes twice as hard.",
            "Binds a neighbour's wounds: 5 health once a battle.",
            "Sees hidden foes and hits archers more often.",
            "Lifts the spirits of the units beside it: +1 attack to each."};

    /** Equipment slot kinds, in the client's slot order (ListItem.TYPE_CODES {11, 14, 13, 9, 10}). */
    static final int SLOT_WEAPON = 11;
    static final int SLOT_ARMOUR = 13;
    /** Capacity of the backpack shown in the equipment caption. */
    static final int BAG_SIZE = 20;

    /** Retraining prices (CharacterScreen 37016): gold per stat point and per ability. */
    static final int RETRAIN_POINT = 5;
    static final int RETRAIN_ABILITY = 20;

    /** Activities of the units browser: tab 0 jobs (timed), tab 1 training, tab 2 work. */
    static final int[] JOB_IDS = {1, 2};
    static final String[] JOB_NAMES = {"Gather herbs", "Bake bread"};
    static final int[] JOB_GOODS = {2, 1};
    static final int[] JOB_ICONS = {World.ICON_HERB, World.ICON_BREAD};
    /** A job yields one good per tick and ends after JOB_TICKS ticks. */
    static final int JOB_TICKS = 3;
    static final long TICK_MILLIS = 1000;
    static final int[] DRILL_IDS = {11, 12};
    static final String[] DRILL_NAMES = {"Drill", "Sparring"};
    static final int[] DRILL_PRICES = {5, 10};
    static final int[] DRILL_EXP = {20, 45};
    static final int[] DRILL_ICONS = {World.ICON_SWORD, World.ICON_ARMOUR};
    static final int[] WORK_IDS = {21, 22};
    static final String[] WORK_NAMES = {"Guard the gate", "Help at the market"};
    static final int[] WORK_WAGES = {3, 2};
    static final int[] WORK_ICONS = {World.ICON_SPEARMAN, World.ICON_PLACE};
    /** Most sessions or hours one order may ask for. */
    static final int MAX_AMOUNT = 10;

    /** The hero screens' list requests; 62189 / 62191 right after one of them are about the hero. */
    private static final int[] HERO_LISTS = {62084, 62161, 62162, 62163};

    private static final Fd SLOT_RECORD = Fd.of(true, true, false, false, false, false, true, false, false, true);
    private static final Fd HERO_RECORD = Fd.of(true, true, false, false, true, false, true, false, false, true);
    private static final Fd DETAIL_RECORD = Fd.of(false, false, false, false, false, false, true, false, false, true);
    private static final Fd LEVEL_RECORD = Fd.of(false, true, true, true, true, true, true, false, false, true);
    private static final Fd RETRAIN_RECORD = Fd.of(false, true, true, false, true, true, true, false, false, true);

    private static final ScheduledExecutorService TICKER = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "standin-hero-ticker");
                    t.setDaemon(true);
                    return t;
                }
            });

    // ---------------------------------------------------------------- state

    /** What is kept about one squad (all the units of one type the hero leads). */
    public static final class Squad {
        public final World.Unit type;
        /** The name the player gave it, or null. */
        public String name;
        public int level = 1;
        public int exp;
        public int points;
        public int picks;
        public final int[] stats = new int[STATS.length];
        public final Set<Integer> abilities = new LinkedHashSet<Integer>();
        /** Slot kind -> good id. */
        public final Map<Integer, Integer> gear = new LinkedHashMap<Integer, Integer>();
        public int column;
        public int row;
        /** What 62149 last showed (62145 sends additions to it). */
        int[] shownStats;
        int shownPoints;
        Set<Integer> shownAbilities;
        int shownBudget;
        /** The running job, or null. */
        Job job;

        Squad(World.Unit type) {
            this.type = type;
        }

        public int attack() {
            return stats[STRENGTH] + bonus(gear, true);
        }

        public int defence() {
            return level + stats[STAMINA] / 2 + bonus(gear, false);
        }
    }

    /** A job in progress (ProfileScreen's live counter). */
    static final class Job {
        final int id;
        final Session session;
        int count;
        ScheduledFuture<?> future;

        Job(int id, Session session) {
            this.id = id;
            this.session = session;
        }
    }

    /** The squads of one character and the formations kept for places (36930). */
    static final class Army {
        /** Unit type -> squad. */
        final Map<Integer, Squad> squads = new LinkedHashMap<Integer, Squad>();
        /** Form id -> unit code -> {column, row}. */
        final Map<Integer, Map<Integer, int[]>> placeLayouts = new HashMap<Integer, Map<Integer, int[]>>();
    }

    private static final Map<World.Character, Army> ARMIES = new WeakHashMap<World.Character, Army>();
    /** The squad a session last opened an activity list for (62173 and 61454 carry none). */
    private static final Map<Session, Integer> CURRENT_SQUAD = new WeakHashMap<Session, Integer>();

    private HeroRequests() {
    }

    public static void register(GameServer server) {
        // J16 hero summary and lists
        server.register(62019, HeroRequests::summary);
        server.register(62448, HeroRequests::quests);
        server.register(62449, HeroRequests::questText);
        server.register(62464, HeroRequests::deeds);
        server.register(62465, HeroRequests::deedText);
        // J17 backpack, J18 equipment
        server.register(62084, HeroRequests::bag);
        server.register(62513, HeroRequests::useItem);
        server.register(62081, HeroRequests::equipped);
        server.register(62082, HeroRequests::equip);
        server.register(62083, HeroRequests::unequip);
        // J19 formation
        server.register(62112, HeroRequests::formationDetail);
        server.register(62212, HeroRequests::formationDetail);
        server.register(62113, HeroRequests::saveFormation);
        server.register(62213, HeroRequests::saveFormation);
        // J20 level up and retrain
        server.register(62150, HeroRequests::squadList);
        server.register(62149, HeroRequests::levelForm);
        server.register(62153, HeroRequests::levelForm);
        server.register(62147, HeroRequests::abilityDetail);
        server.register(62420, HeroRequests::abilityText);
        server.register(62145, HeroRequests::levelUp);
        server.register(62152, HeroRequests::retrainPrices);
        server.register(62151, HeroRequests::retrain);
        // J21 rename (the rest of J21 is LocationRequests')
        server.register(62148, HeroRequests::rename);
        // J22 activities
        server.register(62161, HeroRequests::activities);
        server.register(62162, HeroRequests::activities);
        server.register(62163, HeroRequests::activities);
        server.register(62173, HeroRequests::activityCaption);
        server.register(62169, HeroRequests::activityText);
        server.register(62170, HeroRequests::activityText);
        server.register(62171, HeroRequests::activityText);
        server.register(62166, HeroRequests::train);
        server.register(62167, HeroRequests::work);
        server.register(61454, HeroRequests::jobCounts);
        server.register(62160, HeroRequests::jobAnimation);
        server.register(62165, HeroRequests::startJob);
        server.register(62168, HeroRequests::stopJob);
        // The short screens' summary (62016) unless another file answers it; BattleRequests
        // extends it for battle offers.
        if (!server.handles(62016)) {
            server.register(62016, HeroRequests::summaryLines);
        }
        // Captions other screens ask too, without saying which screen asks: answered here right
        // after a hero screen's list, else by the file that answered them before.
        for (final int id : new int[] {62189, 62191}) {
            final Handler earlier = server.handler(id);
            server.register(id, r -> {
                if (afterHeroList(r) || earlier == null) {
                    caption(r);
                } else {
                    earlier.handle(r);
                }
            });
        }
        // The dismiss question (LookupForm 36979) is a lookup text.
        final Handler lookup = server.handler(62342);
        server.register(62342, r -> {
            if (!dismissQuestion(r) && lookup != null) {
                lookup.handle(r);
            }
        });
    }

    /** Whether one of the session's two requests before this one was a hero screen's list. */
    private static boolean afterHeroList(Request r) {
        List<Packet> all = r.session.server.getReceived();
        int seen = 0;
        for (int i = all.size() - 1; i >= 0 && seen < 3; i--) {
            Packet p = all.get(i);
            if (p.session != r.session.number) {
                continue;
            }
            if (seen > 0 && indexOf(HERO_LISTS, p.packetId) >= 0) {
                return true;
            }
            seen++;
        }
        return false;
    }

    // ---------------------------------------------------------------- army

    /**
     * The character's squads, matched to its World.units counts: a new unit type gets a squad, a
     * squad whose units are all gone leaves, its equipment going back to the bag.
     */
    static Army army(World world, World.Character c) {
        Army army;
        synchronized (ARMIES) {
            army = ARMIES.get(c);
            if (army == null) {
                army = new Army();
                ARMIES.put(c, army);
            }
        }
        for (Map.Entry<Integer, Integer> e : c.units.entrySet()) {
            World.Unit type = world.units.get(e.getKey());
            if (type != null && e.getValue().intValue() > 0 && !army.squads.containsKey(e.getKey())) {
                army.squads.put(e.getKey(), raise(army, type));
            }
        }
        for (Squad s : new ArrayList<Squad>(army.squads.values())) {
            if (count(c, s.type.id) <= 0) {
                army.squads.remove(Integer.valueOf(s.type.id));
                for (Integer good : s.gear.values()) {
                    addGood(c, good.intValue(), 1);
                }
                stop(s);
            }
        }
        return army;
    }

    private static Squad raise(Army army, World.Unit type) {
        Squad s = new Squad(type);
        s.stats[STRENGTH] = type.attack;
        s.stats[1] = 2;
        s.stats[STAMINA] = 2;
        s.stats[3] = 1;
        s.stats[4] = 1;
        s.stats[5] = 1;
        // The first free cell, front row first.
        for (int cell = 0; cell < 12; cell++) {
            if (squadAt(army, cell % 6, cell / 6) == null) {
                s.column = cell % 6;
                s.row = cell / 6;
                break;
            }
        }
        if (army.squads.isEmpty()) {
            // The hero's first squad are veterans, ready to level up.
            s.level = 2;
            s.exp = 130;
            s.points = 3;
            s.picks = 1;
            s.abilities.add(Integer.valueOf(1));
        }
        return s;
    }

    private static Squad squadAt(Army army, int column, int row) {
        for (Squad s : army.squads.values()) {
            if (s.column == column && s.row == row) {
                return s;
            }
        }
        return null;
    }

    static int count(World.Character c, int type) {
        Integer n = c.units.get(Integer.valueOf(type));
        return n == null ? 0 : n.intValue();
    }

    /** The name shown for a squad: the one given, or the unit type with the count. */
    public static String squadName(World world, World.Character c, int type) {
        synchronized (world) {
            World.Unit u = world.units.get(Integer.valueOf(type));
            Squad s = u == null ? null : army(world, c).squads.get(Integer.valueOf(type));
            int n = count(c, type);
            String base = s != null && s.name != null ? s.name : u == null ? "?" : u.name;
            return n == 1 ? base : base + " x" + n;
        }
    }

    /** Health of a squad: its units' health less the wounds LocationRequests keeps. */
    static int health(World world, World.Character c, Squad s) {
        Map<Integer, Integer> wounds = LocationRequests.state(world).damage.get(Integer.valueOf(c.id));
        Integer missing = wounds == null ? null : wounds.get(Integer.valueOf(s.type.id));
        return Math.max(0, maxHealth(c, s) - (missing == null ? 0 : missing.intValue()));
    }

    static int maxHealth(World.Character c, Squad s) {
        return s.type.hp * count(c, s.type.id);
    }

    /** The duty LocationRequests keeps for a unit code (62128-62130), 0 when none was given. */
    static int duty(World world, World.Character c, int code) {
        Integer d = LocationRequests.state(world).duties.get(c.id + ":" + code);
        return d == null ? 0 : d.intValue();
    }

    static int bonus(Map<Integer, Integer> gear, boolean attack) {
        int n = 0;
        for (Integer good : gear.values()) {
            if (attack && good.intValue() == 3) {
                n += 4;
            } else if (!attack && good.intValue() == 4) {
                n += 3;
            }
        }
        return n;
    }

    /** The equipment slot a good fits, or 0. */
    static int slotOf(int good) {
        switch (good) {
            case 3:
                return SLOT_WEAPON;
            case 4:
                return SLOT_ARMOUR;
            default:
                return 0;
        }
    }

    /** Experience needed for a level: 0, 100, 300, 600, ... */
    static int expFor(int level) {
        return 100 * (level - 1) * level / 2;
    }

    /** Adds experience; every level gives 3 stat points and an ability pick. */
    static void gainExp(Squad s, int exp) {
        s.exp += exp;
        while (s.exp >= expFor(s.level + 1)) {
            s.level++;
            s.points += 3;
            s.picks++;
        }
    }

    static void addGood(World.Character c, int good, int n) {
        int left = goodCount(c, good) + n;
        if (left > 0) {
            c.goods.put(Integer.valueOf(good), Integer.valueOf(left));
        } else {
            c.goods.remove(Integer.valueOf(good));
        }
    }

    static int goodCount(World.Character c, int good) {
        Integer have = c.goods.get(Integer.valueOf(good));
        return have == null ? 0 : have.intValue();
    }

    private static int bagLoad(World.Character c) {
        int n = 0;
        for (Integer count : c.goods.values()) {
            n += count.intValue();
        }
        return n;
    }

    private static int unitTotal(World.Character c) {
        int n = 0;
        for (Integer count : c.units.values()) {
            n += count.intValue();
        }
        return n;
    }

    private static int indexOf(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- request helpers

    private static World.Character character(Request r) {
        World.Character c = r.session.character;
        if (c == null) {
            r.session.replyMessage(r, "Choose a character first.");
        }
        return c;
    }

    private static World world(Request r) {
        return r.session.server.getWorld();
    }

    /** The squad of the session's character with this code (unit type), or null after a message. */
    private static Squad squad(Request r, World.Character c, int code) {
        Squad s = army(world(r), c).squads.get(Integer.valueOf(code));
        if (s == null) {
            r.session.replyMessage(r, "You have no such unit.");
        }
        return s;
    }

    // ---------------------------------------------------------------- J16 summary and lists

    /**
     * 62019 E -> i32 n, n squad records (key unit type, tag walker sprite, entries 26 health, 5
     * full health), then the hero record (key -1 = no badge, tag sprite, Z about, Z title,
     * entries: 33 level, 17/21 health, 5 energy, 61 gold, 62 units, 59 attack, 66 defence).
     */
    static void summary(Request r) throws IOException {
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        Out out = new Out();
        synchronized (world) {
            Army army = army(world, c);
            out.i32(army.squads.size());
            for (Squad s : army.squads.values()) {
                FdRecord rec = new FdRecord(s.type.id);
                rec.tag = spriteOf(s.type);
                rec.entries.add(new FdEntry(KEY_HP, "Health", health(world, c, s)));
                rec.entries.add(new FdEntry(KEY_MAX_HP, "Full health", maxHealth(c, s)));
                out.fd(SLOT_RECORD, rec);
            }
            FdRecord hero = new FdRecord(-1);
            hero.tag = IMG_PORTRAIT;
            hero.name2 = c.name + " of Greenvale";
            hero.label = c.name + ", level " + c.level;
            hero.entries.addAll(heroEntries(c));
            out.fd(HERO_RECORD, hero);
        }
        r.session.reply(r, out);
    }

    /** The hero's numbers; a sword and armour in the bag count for the hero. */
    private static List<FdEntry> heroEntries(World.Character c) {
        Map<Integer, Integer> gear = new HashMap<Integer, Integer>();
        for (int good : new int[] {3, 4}) {
            if (goodCount(c, good) > 0) {
                gear.put(Integer.valueOf(slotOf(good)), Integer.valueOf(good));
            }
        }
        List<FdEntry> e = new ArrayList<FdEntry>();
        e.add(new FdEntry(KEY_HERO_LEVEL, "Level", c.level));
        e.add(new FdEntry(KEY_HERO_HP, "Health", c.hp));
        e.add(new FdEntry(KEY_HERO_MAX_HP, "Full health", c.maxHp));
        e.add(new FdEntry(KEY_HERO_ENERGY, "Energy", c.energy));
        e.add(new FdEntry(KEY_HERO_GOLD, "Gold", c.gold));
        e.add(new FdEntry(KEY_HERO_TROOPS, "Units", unitTotal(c)));
        e.add(new FdEntry(KEY_HERO_ATTACK, "Attack", c.level + 2 + bonus(gear, true)));
        e.add(new FdEntry(KEY_HERO_DEFENCE, "Defence", c.level + bonus(gear, false)));
        return e;
    }

    /**
     * 62016 i32 character id [Z*] (short screens) -> i32 id, {u16 key, Z name, Z value}* the lines
     * of the hero summary.
     */
    static void summaryLines(Request r) throws IOException {
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        Out out = new Out().i32(c.id).u16(0).z(c.name).z("level " + c.level);
        synchronized (world) {
            for (FdEntry e : heroEntries(c)) {
                out.u16(e.index).z(e.text).z(String.valueOf(e.value));
            }
        }
        r.session.reply(r, out);
    }

    /** Walker sprite drawn for a unit type (frames as the map's walkers). */
    static int spriteOf(World.Unit type) {
        switch (type.id) {
            case 2:
                return World.SPRITE_RANGER;
            case 3:
                return World.SPRITE_KNIGHT;
            default:
                return World.SPRITE_GUARD;
        }
    }

    /** The quests: code, title, text, computed from the world (the wolves' battle, the herbs carried). */
    private static List<String[]> questList(World world, World.Character c) {
        List<String[]> list = new ArrayList<String[]>();
        World.Battle wolves = world.findBattle(1);
        if (wolves != null) {
            int foes = 0;
            for (World.Fighter f : wolves.fighters) {
                foes += f.side == 1 && f.hp > 0 ? 1 : 0;
            }
            list.add(new String[] {"1", wolves.name, "Guard Bertram asked you to drive off the wolves at the pond ("
                    + wolves.x + "," + wolves.y + "). " + (foes == 0 ? "They are gone." : foes + " are still there.")});
        }
        int herbs = goodCount(c, 2);
        list.add(new String[] {"2", "Herbs for the healer", "The healer needs healing herbs for the wounded. You carry "
                + herbs + (herbs >= 2 ? ". Take them to the inn." : ". Your units can gather more.")});
        return list;
    }

    /** The hero's deeds, computed from the character: code, title, text. */
    private static List<String[]> deedList(World world, World.Character c) {
        List<String[]> list = new ArrayList<String[]>();
        list.add(new String[] {"1", "Walked " + c.steps + " steps", c.name + " has walked " + c.steps
                + " steps through Greenvale."});
        int best = 0;
        for (Squad s : army(world, c).squads.values()) {
            best = Math.max(best, s.level);
        }
        list.add(new String[] {"2", "Leads " + unitTotal(c) + " units", c.name + " leads " + unitTotal(c)
                + " units. The best squad is level " + best + "."});
        list.add(new String[] {"3", "Has " + c.gold + " gold", c.name + " owns " + c.gold + " gold and carries "
                + bagLoad(c) + " things in the backpack."});
        return list;
    }

    /** 62448 E -> NC quests; 62464 E -> NC deeds. */
    static void quests(Request r) throws IOException {
        list(r, true);
    }

    static void deeds(Request r) throws IOException {
        list(r, false);
    }

    private static void list(Request r, boolean quests) throws IOException {
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        Out out = new Out();
        synchronized (world) {
            for (String[] q : quests ? questList(world, c) : deedList(world, c)) {
                out.nc(q[1], Integer.parseInt(q[0]));
            }
        }
        r.session.reply(r, out);
    }

    /** 62449 i32 quest -> i32 quest, Z text; 62465 i32 deed -> i32 deed, Z text. */
    static void questText(Request r) throws IOException {
        text(r, true);
    }

    static void deedText(Request r) throws IOException {
        text(r, false);
    }

    private static void text(Request r, boolean quests) throws IOException {
        int code = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        String text = "Nothing is written about that.";
        synchronized (world) {
            for (String[] q : quests ? questList(world, c) : deedList(world, c)) {
                if (Integer.parseInt(q[0]) == code) {
                    text = q[2];
                }
            }
        }
        r.session.reply(r, new Out().i32(code).z(text));
    }

    // ---------------------------------------------------------------- J17 backpack

    /** 62084 E -> {Z name, i32 good, u16 icon, i32 count}* the backpack. */
    static void bag(Request r) throws IOException {
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        Out out = new Out();
        synchronized (world) {
            for (Map.Entry<Integer, Integer> e : c.goods.entrySet()) {
                World.Good g = world.goods.get(e.getKey());
                if (g != null && e.getValue().intValue() > 0) {
                    out.z(g.name).i32(g.id).u16(g.icon).i32(e.getValue().intValue());
                }
            }
        }
        r.session.reply(r, out);
    }

    /**
     * 62513 i32 good, i32 amount -> empty (the list reloads). Bread and herbs are eaten (energy,
     * health), other things are thrown away.
     */
    static void useItem(Request r) throws IOException {
        int code = r.i32();
        int amount = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        synchronized (world) {
            World.Good g = world.goods.get(Integer.valueOf(code));
            int have = goodCount(c, code);
            if (g == null || have == 0) {
                r.session.replyMessage(r, "That is not in your backpack.");
                return;
            }
            if (amount <= 0 || amount > have) {
                r.session.replyMessage(r, "You have " + have + " " + g.name + ". Set 1 to " + have + " with #.");
                return;
            }
            if (code == 1) {
                c.energy = Math.min(c.maxEnergy, c.energy + 5 * amount);
            } else if (code == 2) {
                c.hp = Math.min(c.maxHp, c.hp + 15 * amount);
            }
            addGood(c, code, -amount);
        }
        r.session.reply(r, new Out());
    }

    /** 62189 E -> Z how full the backpack is ("3/20"); 62191 E -> Z hint under the goods (hero screens). */
    static void caption(Request r) throws IOException {
        if (r.packetId == 62191) {
            r.session.reply(r, new Out().z("Press * to read about the chosen thing."));
            return;
        }
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        int load;
        synchronized (world) {
            load = bagLoad(c);
        }
        r.session.reply(r, new Out().z(load + "/" + BAG_SIZE));
    }

    // ---------------------------------------------------------------- J18 equipment

    /** 62081 i32 squad -> i32 squad, {i32 good, Z name, u16 icon, u8 slot}* what it wears. */
    static void equipped(Request r) throws IOException {
        int code = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        Out out = new Out().i32(code);
        synchronized (world) {
            Squad s = army(world, c).squads.get(Integer.valueOf(code));
            if (s != null) {
                for (Map.Entry<Integer, Integer> e : s.gear.entrySet()) {
                    World.Good g = world.goods.get(e.getValue());
                    out.i32(g.id).z(g.name).u16(g.icon).u8(e.getKey().intValue());
                }
            }
        }
        r.session.reply(r, out);
    }

    /**
     * 62082 i32 squad, i32 good, u8 slot -> i32 squad. The good leaves the bag for the slot; what
     * the slot held goes back into the bag.
     */
    static void equip(Request r) throws IOException {
        int code = r.i32();
        int good = r.i32();
        int slot = r.u8();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        synchronized (world) {
            Squad s = squad(r, c, code);
            if (s == null) {
                return;
            }
            World.Good g = world.goods.get(Integer.valueOf(good));
            if (g == null || goodCount(c, good) == 0) {
                r.session.replyMessage(r, "That is not in your backpack.");
                return;
            }
            if (slotOf(good) != slot) {
                r.session.replyMessage(r, slotOf(good) == 0 ? g.name + " cannot be worn."
                        : g.name + " does not go there. Choose its place with 2 and 8.");
                return;
            }
            Integer old = s.gear.put(Integer.valueOf(slot), Integer.valueOf(good));
            if (old != null) {
                addGood(c, old.intValue(), 1);
            }
            addGood(c, good, -1);
        }
        r.session.reply(r, new Out().i32(code));
    }

    /** 62083 i32 squad, i32 good -> i32 squad. The good goes back into the bag. */
    static void unequip(Request r) throws IOException {
        int code = r.i32();
        int good = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        synchronized (world) {
            Squad s = squad(r, c, code);
            if (s == null) {
                return;
            }
            Integer slot = null;
            for (Map.Entry<Integer, Integer> e : s.gear.entrySet()) {
                if (e.getValue().intValue() == good) {
                    slot = e.getKey();
                }
            }
            if (slot == null) {
                r.session.replyMessage(r, "They do not wear that.");
                return;
            }
            if (bagLoad(c) >= BAG_SIZE) {
                r.session.replyMessage(r, "Your backpack is full.");
                return;
            }
            s.gear.remove(slot);
            addGood(c, good, 1);
        }
        r.session.reply(r, new Out().i32(code));
    }

    // ---------------------------------------------------------------- J19 formation

    /**
     * 62112 / 62212 i32 unit code -> i32 code, {u16 key, Z name, i32 value}*: level, health,
     * attack, 37 duty, 38 column, 39 row. Units left at a place (62212, codes form id x 10 + type)
     * have that place's own layout.
     */
    static void formationDetail(Request r) throws IOException {
        int code = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        FdRecord rec = new FdRecord(code);
        synchronized (world) {
            Army army = army(world, c);
            int[] cell = cell(army, code);
            Squad s = army.squads.get(Integer.valueOf(code));
            if (s != null) {
                rec.entries.add(new FdEntry(KEY_LEVEL, "Level", s.level));
                rec.entries.add(new FdEntry(KEY_HP, "Health", health(world, c, s)));
                rec.entries.add(new FdEntry(KEY_ATTACK, "Attack", s.attack()));
            } else {
                World.Unit u = world.units.get(Integer.valueOf(code % 10));
                rec.entries.add(new FdEntry(KEY_ATTACK, "Attack", u == null ? 0 : u.attack));
            }
            rec.entries.add(new FdEntry(KEY_DUTY, "Duty", duty(world, c, code)));
            rec.entries.add(new FdEntry(KEY_COLUMN, "Column", cell[0]));
            rec.entries.add(new FdEntry(KEY_ROW, "Row", cell[1]));
        }
        r.session.reply(r, new Out().fd(DETAIL_RECORD, rec));
    }

    /** Where a unit code stands: the hero's squads in their cells, units at a place by type. */
    private static int[] cell(Army army, int code) {
        Squad s = army.squads.get(Integer.valueOf(code));
        if (s != null) {
            return new int[] {s.column, s.row};
        }
        Map<Integer, int[]> layout = army.placeLayouts.get(Integer.valueOf(code / 10));
        int[] kept = layout == null ? null : layout.get(Integer.valueOf(code));
        return kept != null ? kept : new int[] {(code % 10 + 5) % 6, 0};
    }

    /**
     * 62113 / 62213 {i32 unit code, i32 column, i32 row}* -> kind 2 "saved". Cells must be on the
     * 6 x 2 grid and not shared; units left at a place keep that place's layout.
     */
    static void saveFormation(Request r) throws IOException {
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        Map<Integer, int[]> cells = new LinkedHashMap<Integer, int[]>();
        Set<Integer> used = new LinkedHashSet<Integer>();
        while (r.remaining() >= 12) {
            int code = r.i32();
            int column = r.i32();
            int row = r.i32();
            if (column < 0 || column > 5 || row < 0 || row > 1) {
                r.session.replyMessage(r, "That place is off the field.");
                return;
            }
            if (!used.add(Integer.valueOf(row * 6 + column))) {
                r.session.replyMessage(r, "Two squads cannot stand on one place.");
                return;
            }
            cells.put(Integer.valueOf(code), new int[] {column, row});
        }
        World world = world(r);
        synchronized (world) {
            Army army = army(world, c);
            for (Map.Entry<Integer, int[]> e : cells.entrySet()) {
                int code = e.getKey().intValue();
                Squad s = army.squads.get(e.getKey());
                if (s != null) {
                    s.column = e.getValue()[0];
                    s.row = e.getValue()[1];
                } else if (code >= 10000 && world.units.get(Integer.valueOf(code % 10)) != null) {
                    Map<Integer, int[]> layout = army.placeLayouts.get(Integer.valueOf(code / 10));
                    if (layout == null) {
                        layout = new HashMap<Integer, int[]>();
                        army.placeLayouts.put(Integer.valueOf(code / 10), layout);
                    }
                    layout.put(e.getKey(), e.getValue());
                }
            }
        }
        r.session.replyMessage(r, "The formation is saved.");
    }

    // ---------------------------------------------------------------- J20 level up, retrain

    /** 62150 i32 character id -> NCI the squads, with the names given. */
    static void squadList(Request r) throws IOException {
        r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        Out out = new Out();
        synchronized (world) {
            for (Squad s : army(world, c).squads.values()) {
                out.nci(squadName(world, c, s.type.id), s.type.id, s.type.icon);
            }
        }
        r.session.reply(r, out);
    }

    /**
     * 62149 / 62153 i32 squad -> FD: Z about, Z "", u16 free points, stats 16-21, u16 ability
     * budget (free picks + learned ones; the client takes the learned ones off), abilities
     * (62149: all, with u8 learned; 62153: the learned ones, no flag), then the summary
     * entries 6 level, 26/5 health, 28/64/65 experience, 16-21 stats with equipment.
     */
    static void levelForm(Request r) throws IOException {
        int code = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        boolean retrain = r.packetId == 62153;
        FdRecord rec = new FdRecord(code);
        synchronized (world) {
            Squad s = squad(r, c, code);
            if (s == null) {
                return;
            }
            rec.name2 = squadName(world, c, code) + ": " + count(c, code) + " " + s.type.name.toLowerCase()
                    + (count(c, code) == 1 ? "" : "s") + " of level " + s.level + ". Attack " + s.attack() + ", defence "
                    + s.defence() + ". " + (s.job != null ? "Busy: " + JOB_NAMES[indexOf(JOB_IDS, s.job.id)] + "."
                    : "Idle.") + " Wears " + s.gear.size() + " things.";
            rec.columns = s.points;
            for (int i = 0; i < STATS.length; i++) {
                rec.entries.add(new FdEntry(STAT_FIRST_KEY + i, STATS[i], s.stats[i]));
            }
            rec.pending = s.picks + s.abilities.size();
            for (int i = 0; i < ABILITY_IDS.length; i++) {
                boolean learned = s.abilities.contains(Integer.valueOf(ABILITY_IDS[i]));
                if (retrain && !learned) {
                    continue;
                }
                FdEntry e = new FdEntry(ABILITY_IDS[i], ABILITY_NAMES[i], ABILITY_LEVELS[i]);
                e.flag = learned;
                rec.alt.add(e);
            }
            rec.groups.add(new FdEntry(KEY_LEVEL, "Level", s.level));
            rec.groups.add(new FdEntry(KEY_HP, "Health", health(world, c, s)));
            rec.groups.add(new FdEntry(KEY_MAX_HP, "Full health", maxHealth(c, s)));
            rec.groups.add(new FdEntry(KEY_EXP, "Experience", s.exp));
            rec.groups.add(new FdEntry(KEY_EXP_NEXT, "Next level", expFor(s.level + 1)));
            rec.groups.add(new FdEntry(KEY_EXP_BASE, "This level", expFor(s.level)));
            for (int i = 0; i < STATS.length; i++) {
                rec.groups.add(new FdEntry(STAT_FIRST_KEY + i, STATS[i], i == STRENGTH ? s.attack() : s.stats[i]));
            }
            s.shownStats = s.stats.clone();
            s.shownPoints = s.points;
            s.shownAbilities = new LinkedHashSet<Integer>(s.abilities);
            s.shownBudget = s.picks + s.abilities.size();
        }
        r.session.reply(r, new Out().fd(retrain ? RETRAIN_RECORD : LEVEL_RECORD, rec));
    }

    /** 62147 i32 squad, u16 ability -> i32 0, i32 squad, u16 ability, Z line under the list. */
    static void abilityDetail(Request r) throws IOException {
        int code = r.i32();
        int ability = r.u16();
        int i = indexOf(ABILITY_IDS, ability);
        String text = i < 0 ? "" : "Learned";
        r.session.reply(r, new Out().i32(0).i32(code).u16(ability).z(text));
    }

    /** 62420 i32 ability -> i32 ability, Z what it does. */
    static void abilityText(Request r) throws IOException {
        int ability = r.i32();
        int i = indexOf(ABILITY_IDS, ability);
        String text = i < 0 ? "Nobody knows that ability." : ABILITY_NAMES[i] + " (level " + ABILITY_LEVELS[i] + "): "
                + ABILITY_TEXTS[i];
        r.session.reply(r, new Out().i32(ability).z(text));
    }

    /**
     * 62145 i32 squad, i32 free points, u16 n {u16 stat, i32 added}, u16 m {u16 ability, i32, u8
     * chosen} -> empty. The additions count from what 62149 showed, so sending twice is safe;
     * learned abilities stay (only a trainer takes them back, 62151).
     */
    static void levelUp(Request r) throws IOException {
        int code = r.i32();
        int free = r.i32();
        int n = r.u16();
        int[] added = new int[STATS.length];
        int sum = 0;
        for (int i = 0; i < n; i++) {
            int key = r.u16() - STAT_FIRST_KEY;
            int delta = r.i32();
            if (key < 0 || key >= STATS.length || delta < 0) {
                r.session.replyMessage(r, "Points can only be added here.");
                return;
            }
            added[key] += delta;
            sum += delta;
        }
        Set<Integer> chosen = abilities(r);
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        synchronized (world) {
            Squad s = squad(r, c, code);
            if (s == null) {
                return;
            }
            if (s.shownStats == null || free < 0 || sum + free != s.shownPoints) {
                r.session.replyMessage(r, "This squad has " + s.points + " points to give.");
                return;
            }
            if (!chosen.containsAll(s.shownAbilities)) {
                r.session.replyMessage(r, "Only a trainer can make a squad forget an ability.");
                return;
            }
            if (chosen.size() > s.shownBudget) {
                r.session.replyMessage(r, "This squad can learn " + (s.shownBudget - s.shownAbilities.size())
                        + " more abilities.");
                return;
            }
            for (Integer ability : chosen) {
                int i = indexOf(ABILITY_IDS, ability.intValue());
                if (i < 0 || ABILITY_LEVELS[i] > s.level) {
                    r.session.replyMessage(r, (i < 0 ? "That ability" : ABILITY_NAMES[i]) + " needs a higher level.");
                    return;
                }
            }
            for (int i = 0; i < STATS.length; i++) {
                s.stats[i] = s.shownStats[i] + added[i];
            }
            s.points = free;
            s.abilities.clear();
            s.abilities.addAll(chosen);
            s.picks = s.shownBudget - chosen.size();
        }
        r.session.reply(r, new Out());
    }

    /** The ability part of 62145 / 62151: u16 m {u16 ability, i32, u8 marked} -> the marked ones. */
    private static Set<Integer> abilities(Request r) throws IOException {
        int m = r.u16();
        Set<Integer> marked = new LinkedHashSet<Integer>();
        for (int i = 0; i < m; i++) {
            int ability = r.u16();
            r.i32();
            if (r.u8() == 1) {
                marked.add(Integer.valueOf(ability));
            }
        }
        return marked;
    }

    /** 62152 E -> i32 gold per point, i32 gold per ability, Z note. */
    static void retrainPrices(Request r) throws IOException {
        r.session.reply(r, new Out().i32(RETRAIN_POINT).i32(RETRAIN_ABILITY).z(RETRAIN_POINT + " gold a point, "
                + RETRAIN_ABILITY + " an ability."));
    }

    /**
     * 62151 i32 squad, i32 free points, u16 n {u16 stat, i32 change}, u16 m {u16 ability, i32, u8
     * forget} -> empty (the screen reloads). Taken points become free again; the gold is paid.
     */
    static void retrain(Request r) throws IOException {
        int code = r.i32();
        r.i32();
        int n = r.u16();
        int[] taken = new int[STATS.length];
        int points = 0;
        for (int i = 0; i < n; i++) {
            int key = r.u16() - STAT_FIRST_KEY;
            int delta = r.i32();
            if (key < 0 || key >= STATS.length || delta > 0) {
                r.session.replyMessage(r, "A trainer only takes points back.");
                return;
            }
            taken[key] -= delta;
            points -= delta;
        }
        Set<Integer> forget = abilities(r);
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        synchronized (world) {
            Squad s = squad(r, c, code);
            if (s == null) {
                return;
            }
            if (s.shownStats == null) {
                r.session.replyMessage(r, "Open the squad first.");
                return;
            }
            for (int i = 0; i < STATS.length; i++) {
                if (taken[i] > s.shownStats[i] - 1) {
                    r.session.replyMessage(r, STATS[i] + " cannot go below 1.");
                    return;
                }
            }
            if (!s.shownAbilities.containsAll(forget)) {
                r.session.replyMessage(r, "The squad does not know that ability.");
                return;
            }
            int price = points * RETRAIN_POINT + forget.size() * RETRAIN_ABILITY;
            if (price == 0) {
                r.session.replyMessage(r, "Choose points or abilities to take back first.");
                return;
            }
            if (price > c.gold) {
                r.session.replyMessage(r, "That costs " + price + " gold; you have " + c.gold + ".");
                return;
            }
            c.gold -= price;
            for (int i = 0; i < STATS.length; i++) {
                s.stats[i] = s.shownStats[i] - taken[i];
            }
            s.points = s.shownPoints + points;
            s.abilities.removeAll(forget);
            s.picks += forget.size();
            s.shownStats = null;
        }
        r.session.reply(r, new Out());
    }

    // ---------------------------------------------------------------- J21 dismiss question, rename

    /** 62342 for LookupForm 36979: the dismiss question; false for other forms. */
    static boolean dismissQuestion(Request r) throws IOException {
        byte[] p = r.payload;
        if (p.length < 4 || ((p[0] & 0xff) << 24 | (p[1] & 0xff) << 16 | (p[2] & 0xff) << 8 | (p[3] & 0xff)) != 36979) {
            return false;
        }
        r.i32();
        String name = r.z();
        r.session.reply(r, new Out().z("Send one of " + name + " home? A unit sent home does not come back."));
        return true;
    }

    /**
     * 62148 i32 squad, Z name -> empty. Names are 1-20 characters and not another squad's; the
     * count the lists add (" x4", which the form starts with) is not part of it.
     */
    static void rename(Request r) throws IOException {
        int code = r.i32();
        String name = r.z().trim();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        if (name.endsWith(" x" + count(c, code))) {
            name = name.substring(0, name.lastIndexOf(" x")).trim();
        }
        if (name.length() == 0 || name.length() > 20) {
            r.session.replyMessage(r, "A name has 1 to 20 letters.");
            return;
        }
        World world = world(r);
        synchronized (world) {
            Squad s = squad(r, c, code);
            if (s == null) {
                return;
            }
            for (Squad other : army(world, c).squads.values()) {
                if (other != s && other.name != null && other.name.equalsIgnoreCase(name)) {
                    r.session.replyMessage(r, "Another squad is called " + other.name + ".");
                    return;
                }
            }
            s.name = name;
        }
        r.session.reply(r, new Out());
    }

    // ---------------------------------------------------------------- J22 activities

    /**
     * 62161 i32 squad -> {Z job, i32 id, u16 icon}*; 62162 / 62163 i32 squad -> {Z, i32 id, u16
     * icon, i32 1}* training and work (the amount starts at 1).
     */
    static void activities(Request r) throws IOException {
        int code = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        synchronized (world) {
            if (squad(r, c, code) == null) {
                return;
            }
        }
        synchronized (CURRENT_SQUAD) {
            CURRENT_SQUAD.put(r.session, Integer.valueOf(code));
        }
        Out out = new Out();
        if (r.packetId == 62161) {
            for (int i = 0; i < JOB_IDS.length; i++) {
                out.z(JOB_NAMES[i]).i32(JOB_IDS[i]).u16(JOB_ICONS[i]);
            }
        } else if (r.packetId == 62162) {
            for (int i = 0; i < DRILL_IDS.length; i++) {
                out.z(DRILL_NAMES[i]).i32(DRILL_IDS[i]).u16(DRILL_ICONS[i]).i32(1);
            }
        } else {
            for (int i = 0; i < WORK_IDS.length; i++) {
                out.z(WORK_NAMES[i]).i32(WORK_IDS[i]).u16(WORK_ICONS[i]).i32(1);
            }
        }
        r.session.reply(r, out);
    }

    /** The squad the session's activity lists are for, or null. */
    private static Squad current(Request r, World world, World.Character c) {
        Integer code;
        synchronized (CURRENT_SQUAD) {
            code = CURRENT_SQUAD.get(r.session);
        }
        return code == null ? null : army(world, c).squads.get(code);
    }

    /** 62173 E -> Z the squad the lists are for and what it is doing. */
    static void activityCaption(Request r) throws IOException {
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        String text = "Choose a unit first.";
        synchronized (world) {
            Squad s = current(r, world, c);
            if (s != null) {
                text = squadName(world, c, s.type.id) + ", level " + s.level + " (" + s.exp + "/" + expFor(s.level + 1)
                        + " exp). " + (s.job != null ? "Busy: " + JOB_NAMES[indexOf(JOB_IDS, s.job.id)] + "." : "Idle.")
                        + " Gold: " + c.gold + ".";
            }
        }
        r.session.reply(r, new Out().z(text));
    }

    /** 62169 / 62170 i32 activity [, i32 squad (62171)] -> i32 activity, Z description. */
    static void activityText(Request r) throws IOException {
        int code = r.i32();
        String text = "Nothing to tell.";
        int i;
        if ((i = indexOf(JOB_IDS, code)) >= 0) {
            World.Good g = world(r).goods.get(Integer.valueOf(JOB_GOODS[i]));
            text = JOB_NAMES[i] + ": the squad brings one " + g.name.toLowerCase() + " a second, " + JOB_TICKS
                    + " in all. 3 sends it, 1 calls it back.";
        } else if ((i = indexOf(DRILL_IDS, code)) >= 0) {
            text = DRILL_NAMES[i] + ": " + DRILL_EXP[i] + " experience a session for " + DRILL_PRICES[i]
                    + " gold. # sets the number of sessions.";
        } else if ((i = indexOf(WORK_IDS, code)) >= 0) {
            text = WORK_NAMES[i] + ": earns " + WORK_WAGES[i] + " gold an hour and 5 experience. # sets the hours.";
        }
        r.session.reply(r, new Out().i32(code).z(text));
    }

    /** 62166 i32 squad, i32 training, i32 sessions -> empty: pays gold, gives experience. */
    static void train(Request r) throws IOException {
        int code = r.i32();
        int drill = r.i32();
        int amount = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        int i = indexOf(DRILL_IDS, drill);
        if (i < 0 || amount < 1 || amount > MAX_AMOUNT) {
            r.session.replyMessage(r, "Choose 1 to " + MAX_AMOUNT + " sessions with #.");
            return;
        }
        World world = world(r);
        synchronized (world) {
            Squad s = squad(r, c, code);
            if (s == null) {
                return;
            }
            int price = DRILL_PRICES[i] * amount;
            if (price > c.gold) {
                r.session.replyMessage(r, amount + " sessions cost " + price + " gold; you have " + c.gold + ".");
                return;
            }
            c.gold -= price;
            gainExp(s, DRILL_EXP[i] * amount);
        }
        r.session.reply(r, new Out());
    }

    /** 62167 i32 squad, i32 work, i32 hours -> empty: earns gold and a little experience. */
    static void work(Request r) throws IOException {
        int code = r.i32();
        int work = r.i32();
        int hours = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        int i = indexOf(WORK_IDS, work);
        if (i < 0 || hours < 1 || hours > MAX_AMOUNT) {
            r.session.replyMessage(r, "Choose 1 to " + MAX_AMOUNT + " hours with #.");
            return;
        }
        World world = world(r);
        synchronized (world) {
            Squad s = squad(r, c, code);
            if (s == null) {
                return;
            }
            if (s.job != null) {
                r.session.replyMessage(r, "The squad is busy: " + JOB_NAMES[indexOf(JOB_IDS, s.job.id)] + ".");
                return;
            }
            c.gold += WORK_WAGES[i] * hours;
            gainExp(s, 5 * hours);
        }
        r.session.reply(r, new Out());
    }

    /** 61454 E -> i32 squad, {u16 job, i32 brought so far}* for the session's current squad. */
    static void jobCounts(Request r) throws IOException {
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = world(r);
        Out out = new Out();
        synchronized (world) {
            Squad s = current(r, world, c);
            out.i32(s == null ? 0 : s.type.id);
            for (int id : JOB_IDS) {
                out.u16(id).i32(s != null && s.job != null && s.job.id == id ? s.job.count : 0);
            }
        }
        r.session.reply(r, out);
    }

    /** 62160 i32 job -> u16 animation image, frame numbers. */
    static void jobAnimation(Request r) throws IOException {
        int job = r.i32();
        Out out = new Out().u16(IMG_WORK);
        int[] frames = indexOf(JOB_IDS, job) == 1 ? new int[] {0, 0, 1, 1, 2, 2, 3, 3} : new int[] {0, 1, 2, 3};
        for (int f : frames) {
            out.u8(f);
        }
        r.session.reply(r, out);
    }

    /**
     * 62165 i32 squad, u16 job -> empty; then every second 61455 {i32 squad, u16 job, i32 count}
     * with one more good in the bag, and after JOB_TICKS goods 62175 (the screen closes).
     */
    static void startJob(Request r) throws IOException {
        int code = r.i32();
        int job = r.u16();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        final int i = indexOf(JOB_IDS, job);
        if (i < 0) {
            r.session.replyMessage(r, "There is no such job.");
            return;
        }
        final World world = world(r);
        synchronized (world) {
            final Squad s = squad(r, c, code);
            if (s == null) {
                return;
            }
            stop(s);
            final Job running = new Job(job, r.session);
            final World.Character owner = c;
            s.job = running;
            running.future = TICKER.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    tick(world, owner, s, running, JOB_GOODS[i]);
                }
            }, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
        }
        r.session.reply(r, new Out());
    }

    private static void tick(World world, World.Character c, Squad s, Job job, int good) {
        boolean done;
        int count;
        synchronized (world) {
            if (s.job != job || !job.session.server.getSessions().contains(job.session)) {
                job.future.cancel(false);
                if (s.job == job) {
                    s.job = null;
                }
                return;
            }
            count = ++job.count;
            addGood(c, good, 1);
            done = count >= JOB_TICKS;
            if (done) {
                stop(s);
            }
        }
        job.session.push(61455, new Out().i32(s.type.id).u16(job.id).i32(count).toBytes());
        if (done) {
            job.session.push(62175, new Out().z("The squad is back.").toBytes());
        }
    }

    private static void stop(Squad s) {
        if (s.job != null) {
            s.job.future.cancel(false);
            s.job = null;
        }
    }

    /** 62168 i32 squad -> no reply: the squad stops its job (what it brought stays). */
    static void stopJob(Request r) throws IOException {
        int code = r.i32();
        World.Character c = r.session.character;
        if (c == null) {
            return;
        }
        World world = world(r);
        synchronized (world) {
            Squad s = army(world, c).squads.get(Integer.valueOf(code));
            if (s != null) {
                stop(s);
            }
        }
    }

    // ---------------------------------------------------------------- images

    /**
     * Images of the hero screens (Assets asks here before its defaults), or null. vw x vh is the
     * view size, t the map tile size.
     */
    public static BufferedImage image(int id, int vw, int vh, int t) {
        switch (id) {
            case IMG_EQUIPMENT:
                return equipmentBackground(Math.max(vw, 80), Math.max(vh, 100));
            case IMG_FORMATION:
                return formationBackground(Math.max(vw, 120), Math.max(vh, 80));
            case IMG_SLOT_CURSOR:
                return frame(22, new Color(0xff, 0xe0, 0x70));
            case IMG_BLOCK:
                return letter(14, new Color(0x50, 0x80, 0xc0), "U");
            case IMG_WORK:
                return workStrip(t);
            case IMG_PORTRAIT:
                return portrait(t + 6);
            case IMG_BAR_FRAME:
                return box(60, 10, new Color(0x20, 0x20, 0x28), new Color(0xd0, 0xd0, 0xd0));
            case IMG_BAR_FILL:
            case IMG_HP_FILL:
                return box(1, 8, new Color(0xd0, 0x30, 0x30), null);
            case IMG_EXP_FILL:
                return box(1, 8, new Color(0x40, 0x90, 0xe0), null);
            case IMG_VALUE:
            case IMG_COUNTER:
                return box(36, 14, new Color(0x18, 0x20, 0x30), new Color(0x70, 0x80, 0xa0));
            case IMG_UNIT_BAR:
                return unitBar(22, 24);
            case IMG_ENERGY:
                return letter(14, new Color(0xe0, 0xc0, 0x20), "E");
            case IMG_GOLD:
                return letter(14, new Color(0xd0, 0xa0, 0x20), "G");
            case IMG_TROOPS:
                return letter(14, new Color(0x50, 0x80, 0xc0), "U");
            case IMG_ATTACK:
                return letter(14, new Color(0xc0, 0x40, 0x40), "A");
            case IMG_DEFENCE:
                return letter(14, new Color(0x60, 0x90, 0x60), "D");
            case IMG_HP_ROW:
                return letter(14, new Color(0xc0, 0x30, 0x30), "H");
            case IMG_EXP_ROW:
                return letter(14, new Color(0x40, 0x90, 0xe0), "X");
            default:
                if (id >= IMG_STAT_FIRST && id < IMG_STAT_FIRST + STATS.length) {
                    // CharacterScreen's stat icons 41338-41343 stand for keys 16 17 18 19 21 20.
                    int key = new int[] {16, 17, 18, 19, 21, 20}[id - IMG_STAT_FIRST];
                    return letter(14, new Color(0x70, 0x60, 0xa0), STATS[key - STAT_FIRST_KEY].substring(0, 1));
                }
                return null;
        }
    }

    /** The slots of MarketPanel (its slotX/slotY less the view origin) over a figure. */
    private static BufferedImage equipmentBackground(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        int cx = w / 2;
        g.setColor(new Color(0x2a, 0x2a, 0x3a));
        g.fillOval(cx - 8, 14, 16, 16);
        g.fillRoundRect(cx - 14, 30, 28, 28, 8, 8);
        g.fillRect(cx - 10, 58, 8, 16);
        g.fillRect(cx + 2, 58, 8, 16);
        int[][] slots = {{cx - 24, 30}, {cx + 22, 30}, {cx - 1, 45}, {cx + 26, 57}, {cx - 29, 57}};
        for (int[] p : slots) {
            g.setColor(new Color(0x40, 0x48, 0x60));
            g.fillRect(p[0] - 10, p[1] - 10, 21, 21);
            g.setColor(new Color(0x90, 0x98, 0xb0));
            g.drawRect(p[0] - 10, p[1] - 10, 20, 20);
        }
        g.dispose();
        return img;
    }

    /** The 6 x 2 cells of GridLayoutScreen (centres x = w/2 - 49 + 16 col, y = 43 - 16 row). */
    private static BufferedImage formationBackground(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 6; col++) {
                int x = w / 2 - 49 + 16 * col - 8;
                int y = 43 - 16 * row - 8;
                g.setColor(row == 0 ? new Color(0x40, 0x60, 0x40) : new Color(0x30, 0x48, 0x30));
                g.fillRect(x, y, 16, 16);
                g.setColor(new Color(0x80, 0xa0, 0x80));
                g.drawRect(x, y, 15, 15);
            }
        }
        g.dispose();
        return img;
    }

    private static BufferedImage frame(int s, Color color) {
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.drawRect(0, 0, s - 1, s - 1);
        g.drawRect(1, 1, s - 3, s - 3);
        g.dispose();
        return img;
    }

    private static BufferedImage box(int w, int h, Color fill, Color border) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, w, h);
        if (border != null) {
            g.setColor(border);
            g.drawRect(0, 0, w - 1, h - 1);
        }
        g.dispose();
        return img;
    }

    private static BufferedImage letter(int s, Color fill, String text) {
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(fill);
        g.fillRoundRect(0, 0, s, s, 4, 4);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, text.length() > 1 ? 8 : 10));
        int w = g.getFontMetrics().stringWidth(text);
        g.drawString(text, (s - w) / 2, s - 3);
        g.dispose();
        return img;
    }

    /** A unit's health bar: a 4 pixel wide frame on the left of the slot (ItemSlotScreen fills x+1..x+2). */
    private static BufferedImage unitBar(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x30, 0x30, 0x30));
        g.fillRect(0, 0, 4, h);
        g.setColor(new Color(0xa0, 0xa0, 0xa0));
        g.drawRect(0, 0, 3, h - 1);
        g.dispose();
        return img;
    }

    /** A head and shoulders with a helmet. */
    private static BufferedImage portrait(int s) {
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x30, 0x40, 0x60));
        g.fillRect(0, 0, s, s);
        g.setColor(new Color(0x30, 0x50, 0xc0));
        g.fillRoundRect(2, s * 2 / 3, s - 4, s / 3 + 2, 6, 6);
        g.setColor(new Color(0xf0, 0xc8, 0xa0));
        g.fillOval(s / 2 - 5, s / 4, 10, 10);
        g.setColor(new Color(0xa0, 0xa0, 0xb0));
        g.fillArc(s / 2 - 6, s / 4 - 3, 12, 10, 0, 180);
        g.setColor(new Color(0xa0, 0xa0, 0xa0));
        g.drawRect(0, 0, s - 1, s - 1);
        g.dispose();
        return img;
    }

    /** Four frames of a figure swinging a tool. */
    private static BufferedImage workStrip(int t) {
        int s = 2 * t;
        BufferedImage img = new BufferedImage(4 * s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int f = 0; f < 4; f++) {
            int x0 = f * s;
            g.setColor(new Color(0xf0, 0xc8, 0xa0));
            g.fillOval(x0 + s / 2 - 4, 2, 8, 8);
            g.setColor(new Color(0x50, 0x70, 0xb0));
            g.fillRect(x0 + s / 2 - 4, 10, 9, 10);
            g.setColor(new Color(0x30, 0x30, 0x40));
            g.drawLine(x0 + s / 2 - 2, 20, x0 + s / 2 - 3, s - 1);
            g.drawLine(x0 + s / 2 + 2, 20, x0 + s / 2 + 3, s - 1);
            int[][] tool = {{s - 4, 4}, {s - 2, 12}, {s - 4, 20}, {s - 6, 12}};
            g.setColor(new Color(0x90, 0x60, 0x30));
            g.drawLine(x0 + s / 2 + 4, 14, x0 + tool[f][0], tool[f][1]);
            g.setColor(new Color(0x40, 0xa0, 0x40));
            g.fillOval(x0 + tool[f][0] - 2, tool[f][1] - 2, 5, 5);
        }
        g.dispose();
        return img;
    }
}
