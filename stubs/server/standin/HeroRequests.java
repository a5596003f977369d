/*
 * Stand-in for the game server, which we do not have: the hero screen's requests (hero summary, backpack, equipment, formation, level-up, units, activities).
 * The hero's units are squads, one per unit type of the character's World.units counts, coded by
 * their unit type as in LocationRequests (which answers the unit lists, duties and dismissing and
 * keeps the wounds). Kept here per squad: a given name, level, stats, abilities, equipment, place
 * in the formation and the job it is doing.
 */
package standin;

import static standin.LocationRequests.add;
import static standin.LocationRequests.get;
import static standin.LocationRequests.on;
import static standin.LocationRequests.pay;
import static standin.LocationRequests.sum;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import standin.GameServer.Fd;
import standin.GameServer.FdEntry;
import standin.GameServer.FdRecord;
import standin.GameServer.Handler;
import standin.GameServer.Out;
import standin.GameServer.Request;
import standin.GameServer.Session;

/** Handlers for the hero screen (ItemSlotScreen 36873 and the screens it opens) and the units browser (36874). */
public final class HeroRequests {

    /** Activity animation: four frames side by side (ProfileScreen getSprite(id, 4, 1)). */
    static final int IMG_WORK = 41570;
    /** The hero's portrait beside the squads' health bars. */
    static final int IMG_PORTRAIT = 41571;

    /** The six stats, record keys 16-21. */
    static final int STAT_FIRST_KEY = 16;
    static final String[] STATS = {"Strength", "Agility", "Toughness", "Wits", "Courage", "Luck"};
    /** Abilities, id = index + 1, with the level each needs. */
    static final String[] ABILITIES = {"Shield wall", "Charge", "First aid", "Keen eye", "Rally"};
    static final int[] ABILITY_LEVELS = {1, 2, 2, 3, 4};
    /** Goods that can be worn: the sword (weapon slot 11, +4 attack) and the armour (slot 13, +3 defence). */
    static final int SWORD = 3;
    static final int ARMOUR = 4;
    /** Retraining prices (CharacterScreen 37016): gold per stat point and per ability. */
    static final int RETRAIN_POINT = 5;
    static final int RETRAIN_ABILITY = 20;

    /**
     * Activities of the units browser, tab = id / 10: jobs (one good a tick), drills (gold paid and
     * experience per session), work (gold earned and experience per hour): {id, icon, gold, exp, good}.
     */
    static final int[][] ACTIVITIES = {{1, World.ICON_HERB, 0, 0, 2}, {2, World.ICON_BREAD, 0, 0, 1},
            {11, World.ICON_SWORD, -5, 20, 0}, {12, World.ICON_ARMOUR, -10, 45, 0},
            {21, World.ICON_SPEARMAN, 3, 5, 0}, {22, World.ICON_PLACE, 2, 5, 0}};
    static final String[] ACTIVITY_NAMES = {"Gather herbs", "Bake bread", "Drill", "Sparring", "Guard the gate",
            "Help at the market"};
    /** A job yields one good a tick and ends after JOB_TICKS. */
    static final int JOB_TICKS = 3;
    static final long TICK_MILLIS = 1000;
    /** Most sessions or hours one order may ask for. */
    static final int MAX_AMOUNT = 10;

    private static final Fd HERO_RECORD = Fd.of(true, true, false, false, true, false, true, false, false, true);
    private static final Fd LEVEL_RECORD = Fd.of(false, true, true, true, true, true, true, false, false, true);
    private static final Fd RETRAIN_RECORD = Fd.of(false, true, true, false, true, true, true, false, false, true);
    private static final String NO_SQUAD = "You have no such unit.";

    private static final ScheduledExecutorService TICKER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-hero-ticker");
        t.setDaemon(true);
        return t;
    });

    /** What is kept about one squad (all the units of one type the hero leads). */
    static final class Squad {
        final World.Unit type;
        /** The name the player gave it, or null. */
        String name;
        int level = 1;
        int exp;
        int points;
        int picks;
        final int[] stats = {0, 2, 2, 1, 1, 1};
        final Set<Integer> abilities = new LinkedHashSet<>();
        /** Slot kind -> good id. */
        final Map<Integer, Integer> gear = new LinkedHashMap<>();
        int column;
        int row;
        /** What 62149 last showed (62145 / 62151 send changes to it). */
        int[] shownStats;
        int shownPoints;
        Set<Integer> shownAbilities;
        int shownBudget;
        /** The running job, or null. */
        Job job;

        Squad(World.Unit type) {
            this.type = type;
            stats[0] = type.attack;
        }

        int attack() {
            return stats[0] + (gear.containsValue(SWORD) ? 4 : 0);
        }

        int defence() {
            return level + stats[2] / 2 + (gear.containsValue(ARMOUR) ? 3 : 0);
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

    /** Character -> unit type -> squad. */
    private static final Map<World.Character, Map<Integer, Squad>> ARMIES = new WeakHashMap<>();
    /** The squad a session last opened an activity list for (62173 and 61454 carry none). */
    private static final Map<Session, Integer> CURRENT = Collections.synchronizedMap(new WeakHashMap<Session, Integer>());

    private HeroRequests() {
    }

    public static void register(GameServer server) {
        // hero summary and lists
        on(server, HeroRequests::summary, 62019);
        on(server, HeroRequests::summaryLines, 62016);
        on(server, HeroRequests::writings, 62448, 62449, 62464, 62465);
        // backpack, equipment
        on(server, HeroRequests::bag, 62084);
        on(server, HeroRequests::useItem, 62513);
        on(server, (r, w, c) -> new Out().z(sum(c.goods) + "/" + LocationRequests.BAG_SIZE), 62189);
        on(server, (r, w, c) -> new Out().z("Press * to read about the chosen thing."), 62191);
        on(server, HeroRequests::equipped, 62081);
        on(server, HeroRequests::equip, 62082);
        on(server, HeroRequests::unequip, 62083);
        // formation
        on(server, HeroRequests::formationDetail, 62112, 62212);
        on(server, HeroRequests::saveFormation, 62113, 62213);
        // level up and retrain
        on(server, (r, w, c) -> squadList(new Out(), w, c), 62150);
        on(server, HeroRequests::levelForm, 62149, 62153);
        on(server, HeroRequests::abilityLine, 62147);
        on(server, HeroRequests::abilityText, 62420);
        on(server, HeroRequests::levelUp, 62145, 62151);
        on(server, (r, w, c) -> new Out().i32(RETRAIN_POINT).i32(RETRAIN_ABILITY)
                .z(RETRAIN_POINT + " gold a point, " + RETRAIN_ABILITY + " an ability."), 62152);
        // rename, and the dismiss question (LookupForm 36979) among the lookup texts
        on(server, HeroRequests::rename, 62148);
        final Handler lookup = server.handler(62342);
        server.register(62342, r -> {
            if (new Request(r.session, r.requestId, r.packetId, r.payload).i32() == 36979) {
                r.i32();
                r.session.reply(r, new Out().z("Send one of " + r.z() + " home? A unit sent home does not come back."));
            } else if (lookup != null) {
                lookup.handle(r);
            }
        });
        // activities
        on(server, HeroRequests::activities, 62161, 62162, 62163);
        on(server, HeroRequests::activityText, 62169, 62170, 62171);
        on(server, HeroRequests::activityCaption, 62173);
        on(server, HeroRequests::drillOrWork, 62166, 62167);
        on(server, HeroRequests::jobCounts, 61454);
        on(server, (r, w, c) -> new Out().u16(IMG_WORK).u8(0).u8(1).u8(2).u8(3), 62160);
        on(server, HeroRequests::startJob, 62165);
        on(server, (r, w, c) -> {
            Squad s = army(w, c).get(r.i32());
            if (s != null) {
                stop(s);
            }
            return null;
        }, 62168);
    }

    // ---------------------------------------------------------------- army

    /**
     * The character's squads, matched to its World.units counts: a new unit type gets a squad, a
     * squad whose units are all gone leaves, its equipment going back to the bag.
     */
    static Map<Integer, Squad> army(World world, World.Character c) {
        Map<Integer, Squad> army;
        synchronized (ARMIES) {
            army = ARMIES.computeIfAbsent(c, k -> new LinkedHashMap<>());
        }
        for (Map.Entry<Integer, Integer> e : c.units.entrySet()) {
            if (e.getValue() > 0 && !army.containsKey(e.getKey())) {
                army.put(e.getKey(), raise(army, world.units.get(e.getKey())));
            }
        }
        for (Iterator<Squad> i = army.values().iterator(); i.hasNext();) {
            Squad s = i.next();
            if (get(c.units, s.type.id) <= 0) {
                i.remove();
                for (Integer good : s.gear.values()) {
                    add(c.goods, good, 1);
                }
                stop(s);
            }
        }
        return army;
    }

    /** A new squad in the first free cell, front row first; the hero's first squad are veterans. */
    private static Squad raise(Map<Integer, Squad> army, World.Unit type) {
        Squad s = new Squad(type);
        Set<Integer> used = new LinkedHashSet<>();
        for (Squad other : army.values()) {
            used.add(other.row * 6 + other.column);
        }
        int cell = 0;
        while (used.contains(cell)) {
            cell++;
        }
        s.column = cell % 6;
        s.row = cell / 6;
        if (army.isEmpty()) {
            s.level = 2;
            s.exp = 130;
            s.points = 3;
            s.picks = 1;
            s.abilities.add(1);
        }
        return s;
    }

    /** The name shown for a squad: the one given, or the unit type, with the count. */
    static String squadName(World world, World.Character c, int type) {
        Squad s = army(world, c).get(type);
        int n = get(c.units, type);
        String base = s != null && s.name != null ? s.name : world.units.get(type).name;
        return n == 1 ? base : base + " x" + n;
    }

    /** Experience needed for a level: 0, 100, 300, 600, ... */
    static int expFor(int level) {
        return 100 * (level - 1) * level / 2;
    }

    /** NCI the squads with their names (62150, and LocationRequests' unit lists). */
    static Out squadList(Out out, World w, World.Character c) {
        for (Squad s : army(w, c).values()) {
            out.nci(squadName(w, c, s.type.id), s.type.id, s.type.icon);
        }
        return out;
    }

    // ---------------------------------------------------------------- summary and lists

    /**
     * 62019 E -> i32 n, n squad records (key unit type, tag walker sprite, entries 26 health, 5
     * full health), then the hero record (key -1, tag portrait, Z about, Z title, entries).
     */
    static Object summary(Request r, World w, World.Character c) {
        Map<Integer, Squad> army = army(w, c);
        Out out = new Out().i32(army.size());
        for (Squad s : army.values()) {
            int[] h = LocationRequests.health(w, c, s.type.id);
            FdRecord rec = new FdRecord(s.type.id);
            rec.tag = s.type.id == 2 ? World.SPRITE_RANGER : s.type.id == 3 ? World.SPRITE_KNIGHT : World.SPRITE_GUARD;
            rec.entries.add(new FdEntry(26, "Health", h[0]));
            rec.entries.add(new FdEntry(5, "Full health", h[1]));
            out.fd(LocationRequests.TAGGED, rec);
        }
        FdRecord hero = new FdRecord(-1);
        hero.tag = IMG_PORTRAIT;
        hero.title = c.name + " of Greenvale";
        hero.label = c.name + ", level " + c.level;
        hero.entries.addAll(heroEntries(c));
        return out.fd(HERO_RECORD, hero);
    }

    /** The hero's numbers (keys as ItemSlotScreen draws them); a sword and armour in the bag count. */
    private static List<FdEntry> heroEntries(World.Character c) {
        List<FdEntry> e = new ArrayList<>();
        e.add(new FdEntry(33, "Level", c.level));
        e.add(new FdEntry(17, "Health", c.hp));
        e.add(new FdEntry(21, "Full health", c.maxHp));
        e.add(new FdEntry(5, "Energy", c.energy));
        e.add(new FdEntry(61, "Gold", c.gold));
        e.add(new FdEntry(62, "Units", sum(c.units)));
        e.add(new FdEntry(59, "Attack", c.level + 2 + (get(c.goods, SWORD) > 0 ? 4 : 0)));
        e.add(new FdEntry(66, "Defence", c.level + (get(c.goods, ARMOUR) > 0 ? 3 : 0)));
        return e;
    }

    /** 62016 i32 character id (short screens) -> i32 id, {u16 key, Z name, Z value}* the summary lines. */
    static Object summaryLines(Request r, World w, World.Character c) {
        Out out = new Out().i32(c.id).u16(0).z(c.name).z("level " + c.level);
        for (FdEntry e : heroEntries(c)) {
            out.u16(e.index).z(e.text).z(String.valueOf(e.value));
        }
        return out;
    }

    /**
     * 62448 quests / 62464 deeds E -> NC; 62449 / 62465 i32 code -> i32 code, Z text. Both are
     * computed from the world: the wolves' battle, the herbs carried, the hero's numbers.
     */
    static Object writings(Request r, World w, World.Character c) throws IOException {
        List<String[]> list = new ArrayList<>();
        if (r.packetId < 62460) {
            World.Battle wolves = w.findBattle(1);
            if (wolves != null) {
                int foes = 0;
                for (World.Fighter f : wolves.fighters) {
                    foes += f.side == 1 && f.hp > 0 ? 1 : 0;
                }
                list.add(new String[] {wolves.name, "Guard Bertram asked you to drive off the wolves at the pond ("
                        + wolves.x + "," + wolves.y + "). " + (foes == 0 ? "They are gone." : foes + " are still there.")});
            }
            list.add(new String[] {"Herbs for the healer", "The healer at the inn needs two healing herbs. You carry "
                    + get(c.goods, 2) + "."});
        } else {
            list.add(new String[] {"Walked " + c.steps + " steps", c.name + " has walked " + c.steps + " steps."});
            list.add(new String[] {"Leads " + sum(c.units) + " units", c.name + " leads " + sum(c.units)
                    + " units and owns " + c.gold + " gold."});
        }
        Out out = new Out();
        if (r.packetId % 2 == 0) {
            for (int i = 0; i < list.size(); i++) {
                out.nc(list.get(i)[0], i + 1);
            }
            return out;
        }
        int code = r.i32();
        return out.i32(code).z(code >= 1 && code <= list.size() ? list.get(code - 1)[1] : "Nothing is written about that.");
    }

    // ---------------------------------------------------------------- backpack, equipment

    /** 62084 E -> {Z name, i32 good, u16 icon, i32 count}* the backpack. */
    static Object bag(Request r, World w, World.Character c) {
        Out out = new Out();
        for (Map.Entry<Integer, Integer> e : c.goods.entrySet()) {
            World.Good g = w.goods.get(e.getKey());
            out.z(g.name).i32(g.id).u16(g.icon).i32(e.getValue());
        }
        return out;
    }

    /** 62513 i32 good, i32 amount -> empty (the list reloads): bread gives energy, herbs health, the rest is thrown away. */
    static Object useItem(Request r, World w, World.Character c) throws IOException {
        int good = r.i32();
        int amount = r.i32();
        int have = get(c.goods, good);
        if (have == 0) {
            return "That is not in your backpack.";
        }
        if (amount <= 0 || amount > have) {
            return "You have " + have + ". Set 1 to " + have + " with #.";
        }
        if (good == 1) {
            c.energy = Math.min(c.maxEnergy, c.energy + 5 * amount);
        } else if (good == 2) {
            c.hp = Math.min(c.maxHp, c.hp + 15 * amount);
        }
        add(c.goods, good, -amount);
        return new Out();
    }

    /** 62081 i32 squad -> i32 squad, {i32 good, Z name, u16 icon, u8 slot}* what it wears. */
    static Object equipped(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        Out out = new Out().i32(code);
        Squad s = army(w, c).get(code);
        for (Map.Entry<Integer, Integer> e : s == null ? Collections.<Integer, Integer>emptyMap().entrySet() : s.gear.entrySet()) {
            World.Good g = w.goods.get(e.getValue());
            out.i32(g.id).z(g.name).u16(g.icon).u8(e.getKey());
        }
        return out;
    }

    /** 62082 i32 squad, i32 good, u8 slot -> i32 squad: the good leaves the bag, what the slot held goes back. */
    static Object equip(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        int good = r.i32();
        int slot = r.u8();
        Squad s = army(w, c).get(code);
        if (s == null) {
            return NO_SQUAD;
        }
        if (get(c.goods, good) == 0) {
            return "That is not in your backpack.";
        }
        int fits = good == SWORD ? 11 : good == ARMOUR ? 13 : 0;
        if (fits != slot) {
            return fits == 0 ? "That cannot be worn." : "That does not go there. Choose its place with 2 and 8.";
        }
        Integer old = s.gear.put(slot, good);
        if (old != null) {
            add(c.goods, old, 1);
        }
        add(c.goods, good, -1);
        return new Out().i32(code);
    }

    /** 62083 i32 squad, i32 good -> i32 squad: the good goes back into the bag. */
    static Object unequip(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        Integer good = r.i32();
        Squad s = army(w, c).get(code);
        if (s == null || !s.gear.containsValue(good)) {
            return "They do not wear that.";
        }
        if (sum(c.goods) >= LocationRequests.BAG_SIZE) {
            return "Your backpack is full.";
        }
        s.gear.values().remove(good);
        add(c.goods, good, 1);
        return new Out().i32(code);
    }

    // ---------------------------------------------------------------- formation

    /** 62112 / 62212 i32 squad -> i32 squad, {u16 key, Z name, i32 value}*: level, health, attack, 37 duty, 38 column, 39 row. */
    static Object formationDetail(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        Squad s = army(w, c).get(code);
        if (s == null) {
            return NO_SQUAD;
        }
        FdRecord rec = new FdRecord(code);
        rec.entries.add(new FdEntry(6, "Level", s.level));
        rec.entries.add(new FdEntry(26, "Health", LocationRequests.health(w, c, code)[0]));
        rec.entries.add(new FdEntry(18, "Attack", s.attack()));
        rec.entries.add(new FdEntry(37, "Duty", LocationRequests.duty(w, c, code)));
        rec.entries.add(new FdEntry(38, "Column", s.column));
        rec.entries.add(new FdEntry(39, "Row", s.row));
        return new Out().fd(LocationRequests.DETAIL, rec);
    }

    /** 62113 / 62213 {i32 squad, i32 column, i32 row}* -> message "saved": cells on the 6 x 2 grid, one squad each. */
    static Object saveFormation(Request r, World w, World.Character c) throws IOException {
        Map<Integer, int[]> cells = new LinkedHashMap<>();
        Set<Integer> used = new LinkedHashSet<>();
        while (r.remaining() >= 12) {
            int code = r.i32();
            int column = r.i32();
            int row = r.i32();
            if (column < 0 || column > 5 || row < 0 || row > 1) {
                return "That place is off the field.";
            }
            if (!used.add(row * 6 + column)) {
                return "Two squads cannot stand on one place.";
            }
            cells.put(code, new int[] {column, row});
        }
        Map<Integer, Squad> army = army(w, c);
        for (Map.Entry<Integer, int[]> e : cells.entrySet()) {
            Squad s = army.get(e.getKey());
            if (s != null) {
                s.column = e.getValue()[0];
                s.row = e.getValue()[1];
            }
        }
        return "The formation is saved.";
    }

    // ---------------------------------------------------------------- level up, retrain

    /**
     * 62149 / 62153 i32 squad -> FD: Z about, Z "", u16 free points, stats 16-21, u16 ability
     * budget (free picks + learned ones), abilities (62149: all, with u8 learned; 62153: the
     * learned ones), then 6 level, 26/5 health, 28/64/65 experience, 16-21 stats with equipment.
     */
    static Object levelForm(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        boolean retrain = r.packetId == 62153;
        Squad s = army(w, c).get(code);
        if (s == null) {
            return NO_SQUAD;
        }
        int[] h = LocationRequests.health(w, c, code);
        FdRecord rec = new FdRecord(code);
        rec.title = squadName(w, c, code) + ", level " + s.level + ". Attack " + s.attack() + ", defence " + s.defence()
                + ". " + (s.job != null ? "Busy." : "Idle.");
        rec.columns = s.points;
        rec.pending = s.picks + s.abilities.size();
        for (int i = 0; i < ABILITIES.length; i++) {
            FdEntry e = new FdEntry(i + 1, ABILITIES[i], ABILITY_LEVELS[i]);
            e.flag = s.abilities.contains(i + 1);
            if (e.flag || !retrain) {
                rec.alt.add(e);
            }
        }
        rec.groups.add(new FdEntry(6, "Level", s.level));
        rec.groups.add(new FdEntry(26, "Health", h[0]));
        rec.groups.add(new FdEntry(5, "Full health", h[1]));
        rec.groups.add(new FdEntry(28, "Experience", s.exp));
        rec.groups.add(new FdEntry(64, "Next level", expFor(s.level + 1)));
        rec.groups.add(new FdEntry(65, "This level", expFor(s.level)));
        for (int i = 0; i < STATS.length; i++) {
            rec.entries.add(new FdEntry(STAT_FIRST_KEY + i, STATS[i], s.stats[i]));
            rec.groups.add(new FdEntry(STAT_FIRST_KEY + i, STATS[i], i == 0 ? s.attack() : s.stats[i]));
        }
        s.shownStats = s.stats.clone();
        s.shownPoints = s.points;
        s.shownAbilities = new LinkedHashSet<>(s.abilities);
        s.shownBudget = rec.pending;
        return new Out().fd(retrain ? RETRAIN_RECORD : LEVEL_RECORD, rec);
    }

    /** 62147 i32 squad, u16 ability -> i32 0, i32 squad, u16 ability, Z line under the list. */
    static Object abilityLine(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        int id = r.u16();
        Squad s = army(w, c).get(code);
        return new Out().i32(0).i32(code).u16(id).z(s != null && s.abilities.contains(id) ? "Learned"
                : id < 1 || id > ABILITIES.length ? "" : "From level " + ABILITY_LEVELS[id - 1]);
    }

    /** 62420 i32 ability -> i32 ability, Z what it is. */
    static Object abilityText(Request r, World w, World.Character c) throws IOException {
        int id = r.i32();
        return new Out().i32(id).z(id < 1 || id > ABILITIES.length ? "Nobody knows that ability."
                : ABILITIES[id - 1] + ": learned from level " + ABILITY_LEVELS[id - 1] + ".");
    }

    /**
     * 62145 (level up) / 62151 (retrain) i32 squad, i32 free points, u16 n {u16 stat, i32 change},
     * u16 m {u16 ability, i32, u8 marked} -> empty. Changes count from what 62149 / 62153 showed,
     * so sending twice is safe. Levelling up adds points and learns the marked abilities; a trainer
     * takes points back (they become free again) and forgets the marked ones, for gold.
     */
    static Object levelUp(Request r, World w, World.Character c) throws IOException {
        boolean retrain = r.packetId == 62151;
        Squad s = army(w, c).get(r.i32());
        int free = r.i32();
        int[] change = new int[STATS.length];
        int sum = 0;
        for (int n = r.u16(); n > 0; n--) {
            int key = r.u16() - STAT_FIRST_KEY;
            int delta = r.i32();
            if (key < 0 || key >= STATS.length || (retrain ? delta > 0 : delta < 0)) {
                return retrain ? "A trainer only takes points back." : "Points can only be added here.";
            }
            change[key] += delta;
            sum += delta;
        }
        Set<Integer> marked = new LinkedHashSet<>();
        for (int m = r.u16(); m > 0; m--) {
            int ability = r.u16();
            r.i32();
            if (r.u8() == 1) {
                marked.add(ability);
            }
        }
        if (s == null || s.shownStats == null) {
            return s == null ? NO_SQUAD : "Open the squad first.";
        }
        if (retrain) {
            for (int i = 0; i < STATS.length; i++) {
                if (s.shownStats[i] + change[i] < 1) {
                    return STATS[i] + " cannot go below 1.";
                }
            }
            if (!s.shownAbilities.containsAll(marked)) {
                return "The squad does not know that ability.";
            }
            int price = -sum * RETRAIN_POINT + marked.size() * RETRAIN_ABILITY;
            String unpaid = price == 0 ? "Choose points or abilities to take back first." : pay(c, price);
            if (unpaid != null) {
                return unpaid;
            }
            s.points = s.shownPoints - sum;
            s.abilities.removeAll(marked);
            s.picks += marked.size();
        } else {
            if (free < 0 || sum + free != s.shownPoints) {
                return "This squad has " + s.points + " points to give.";
            }
            if (!marked.containsAll(s.shownAbilities)) {
                return "Only a trainer can make a squad forget an ability.";
            }
            if (marked.size() > s.shownBudget) {
                return "This squad can learn " + (s.shownBudget - s.shownAbilities.size()) + " more abilities.";
            }
            for (Integer ability : marked) {
                if (ability < 1 || ability > ABILITIES.length || ABILITY_LEVELS[ability - 1] > s.level) {
                    return "That ability needs a higher level.";
                }
            }
            s.points = free;
            s.abilities.clear();
            s.abilities.addAll(marked);
            s.picks = s.shownBudget - marked.size();
        }
        for (int i = 0; i < STATS.length; i++) {
            s.stats[i] = s.shownStats[i] + change[i];
        }
        if (retrain) {
            s.shownStats = null;
        }
        return new Out();
    }

    // ---------------------------------------------------------------- rename

    /** 62148 i32 squad, Z name -> empty: 1-20 letters, not another squad's; the list's " xN" is dropped. */
    static Object rename(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        String name = r.z().trim();
        Squad s = army(w, c).get(code);
        if (s == null) {
            return NO_SQUAD;
        }
        if (name.endsWith(" x" + get(c.units, code))) {
            name = name.substring(0, name.lastIndexOf(" x")).trim();
        }
        if (name.length() == 0 || name.length() > 20) {
            return "A name has 1 to 20 letters.";
        }
        for (Squad other : army(w, c).values()) {
            if (other != s && name.equalsIgnoreCase(other.name)) {
                return "Another squad is called " + other.name + ".";
            }
        }
        s.name = name;
        return new Out();
    }

    // ---------------------------------------------------------------- activities

    private static int activity(int id) {
        for (int i = 0; i < ACTIVITIES.length; i++) {
            if (ACTIVITIES[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    /** 62161 (jobs) i32 squad -> {Z, i32 id, u16 icon}*; 62162 (drills) / 62163 (work) the same with i32 1 (the amount). */
    static Object activities(Request r, World w, World.Character c) throws IOException {
        int code = r.i32();
        if (army(w, c).get(code) == null) {
            return NO_SQUAD;
        }
        CURRENT.put(r.session, code);
        Out out = new Out();
        for (int i = 0; i < ACTIVITIES.length; i++) {
            if (ACTIVITIES[i][0] / 10 == r.packetId - 62161) {
                out.z(ACTIVITY_NAMES[i]).i32(ACTIVITIES[i][0]).u16(ACTIVITIES[i][1]);
                if (r.packetId > 62161) {
                    out.i32(1);
                }
            }
        }
        return out;
    }

    /** The squad the session's activity lists are for, or null. */
    private static Squad current(Request r, World w, World.Character c) {
        Integer code = CURRENT.get(r.session);
        return code == null ? null : army(w, c).get(code);
    }

    /** 62173 E -> Z the squad the lists are for and what it is doing. */
    static Object activityCaption(Request r, World w, World.Character c) {
        Squad s = current(r, w, c);
        return new Out().z(s == null ? "Choose a unit first." : squadName(w, c, s.type.id) + ", level " + s.level + " ("
                + s.exp + "/" + expFor(s.level + 1) + " exp). " + (s.job != null ? "Busy." : "Idle.") + " Gold: " + c.gold + ".");
    }

    /** 62169 / 62170 / 62171 i32 activity ... -> i32 activity, Z description. */
    static Object activityText(Request r, World w, World.Character c) throws IOException {
        int id = r.i32();
        int i = activity(id);
        int[] a = i < 0 ? null : ACTIVITIES[i];
        String text = a == null ? "Nothing to tell." : a[4] > 0
                ? ACTIVITY_NAMES[i] + ": the squad brings one " + w.goods.get(a[4]).name.toLowerCase() + " a second, "
                        + JOB_TICKS + " in all."
                : ACTIVITY_NAMES[i] + ": " + (a[2] < 0 ? "costs " + -a[2] : "earns " + a[2]) + " gold and gives " + a[3]
                        + " experience each time. # sets how many.";
        return new Out().i32(id).z(text);
    }

    /** 62166 (drill) / 62167 (work) i32 squad, i32 activity, i32 amount -> empty: gold paid or earned, experience gained. */
    static Object drillOrWork(Request r, World w, World.Character c) throws IOException {
        Squad s = army(w, c).get(r.i32());
        int i = activity(r.i32());
        int amount = r.i32();
        if (i < 0 || ACTIVITIES[i][0] / 10 != r.packetId - 62165 || amount < 1 || amount > MAX_AMOUNT) {
            return "Choose 1 to " + MAX_AMOUNT + " with #.";
        }
        if (s == null || s.job != null) {
            return s == null ? NO_SQUAD : "The squad is busy.";
        }
        int gold = ACTIVITIES[i][2] * amount;
        String unpaid = gold < 0 ? pay(c, -gold) : null;
        if (unpaid != null) {
            return unpaid;
        }
        c.gold += Math.max(0, gold);
        s.exp += ACTIVITIES[i][3] * amount;
        while (s.exp >= expFor(s.level + 1)) {
            s.level++;
            s.points += 3;
            s.picks++;
        }
        return new Out();
    }

    /** 61454 E -> i32 squad, {u16 job, i32 brought so far}* for the session's current squad. */
    static Object jobCounts(Request r, World w, World.Character c) {
        Squad s = current(r, w, c);
        Out out = new Out().i32(s == null ? 0 : s.type.id);
        for (int[] a : ACTIVITIES) {
            if (a[0] < 10) {
                out.u16(a[0]).i32(s != null && s.job != null && s.job.id == a[0] ? s.job.count : 0);
            }
        }
        return out;
    }

    /**
     * 62165 i32 squad, u16 job -> empty; then every tick 61455 {i32 squad, u16 job, i32 count}
     * with one more good in the bag, and after JOB_TICKS goods 62175 (the screen closes).
     */
    static Object startJob(Request r, World w, World.Character c) throws IOException {
        Squad s = army(w, c).get(r.i32());
        int i = activity(r.u16());
        if (s == null || i < 0 || ACTIVITIES[i][0] >= 10) {
            return "There is no such job.";
        }
        stop(s);
        Job job = new Job(ACTIVITIES[i][0], r.session);
        s.job = job;
        job.future = TICKER.scheduleAtFixedRate(() -> tick(w, c, s, job, ACTIVITIES[i][4]), TICK_MILLIS, TICK_MILLIS,
                TimeUnit.MILLISECONDS);
        return new Out();
    }

    private static void tick(World world, World.Character c, Squad s, Job job, int good) {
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
            add(c.goods, good, 1);
            if (count >= JOB_TICKS) {
                stop(s);
            }
        }
        job.session.push(61455, new Out().i32(s.type.id).u16(job.id).i32(count).toBytes());
        if (count >= JOB_TICKS) {
            job.session.push(62175, new Out().z("The squad is back.").toBytes());
        }
    }

    private static void stop(Squad s) {
        if (s.job != null) {
            s.job.future.cancel(false);
            s.job = null;
        }
    }

    // ---------------------------------------------------------------- images

    /** Plain images of the hero screens at the sizes they are drawn (Assets asks here first), or null. */
    public static BufferedImage image(int id, int vw, int vh, int t) {
        switch (id) {
            case 6: // the equipment and formation screens' backgrounds, view-sized
                return plain(Math.max(vw, 80), Math.max(vh, 100));
            case 7:
                return plain(Math.max(vw, 120), Math.max(vh, 80));
            case IMG_WORK:
                return plain(8 * t, 2 * t);
            case IMG_PORTRAIT:
                return plain(t + 6, t + 6);
            case 41234: // slot cursor
                return plain(22, 22);
            case 41256: // bar frame, and the bars' fills
                return plain(60, 10);
            case 41257:
            case 41356:
            case 41357:
                return plain(1, 8);
            case 41360: // value boxes
            case 41361:
                return plain(36, 14);
            case 41358: // a squad's health bar
                return plain(22, 24);
            default: // row and stat icons
                boolean icon = id == 40969 || id == 41465 || id >= 41336 && id <= 41343 || id >= 41352 && id <= 41355;
                return icon ? plain(14, 14) : null;
        }
    }

    private static BufferedImage plain(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x50, 0x58, 0x70));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }
}
