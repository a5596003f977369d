/*
 * Stand-in for the game server, which we do not have: the battle requests (offers, the tactical
 * battle, results and replays). Fights are computed from the world (World.battles,
 * the characters, their goods and units) and the players' moves on a 6 x 6 field.
 */
package standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import standin.GameServer.Handler;
import standin.GameServer.Out;
import standin.GameServer.Request;
import standin.GameServer.Session;

/**
 * Handlers for the battle requests. A battle block is {@code [header] i32 m, m steps}; the header
 * {@code u16 field image, u16 cursor image, Z empty-cell text, i32 n, n sprites}, a sprite
 * {@code i32 id, u16 image, Z label, u8 foe, i32 hp, i32 max hp, u16 row, u16 col}, a step
 * {@code Z text, u16 centre image, u8 layout, u16 strike image, i32 k, k x (i32 id, i32 hp,
 * u16 row, u16 col, u8 mode)}. On 57973 the client drops the last queued step unplayed, so every
 * turn follows a block whose last step only restates the field.
 */
public final class BattleRequests {

    /** The world's battle images: field, cell cursors and strike (4 frames each). */
    public static final int IMG_FIELD = 41560;
    public static final int IMG_CURSOR_MOVE = 41561;
    public static final int IMG_CURSOR_ATTACK = 41562;
    public static final int IMG_CURSOR_LOOK = 41563;
    public static final int IMG_STRIKE = 41564;

    /** Rows and columns of the field. */
    static final int SIZE = 6;
    /** Time a player has for a move (57973). */
    static final int TURN_MILLIS = 30000;
    /** A fight still undecided after this many rounds ends in a draw. */
    static final int MAX_ROUNDS = 60;
    /** Step record modes: 4 leaves the field, 12 falls. */
    static final int MODE_STAND = 0;
    static final int MODE_OUT = 4;
    static final int MODE_FALLEN = 12;
    /** The inn (entity, location kind) where a beaten hero wakes up. */
    static final int INN_ENTITY = 5001;
    static final int INN_KIND = 1;
    /** Walker sprite of each unit type (World.units ids 1-3). */
    private static final int[] UNIT_SPRITES = {World.SPRITE_GUARD, World.SPRITE_GUARD, World.SPRITE_RANGER,
            World.SPRITE_KNIGHT};

    private BattleRequests() {
    }

    public static void register(GameServer server) {
        server.register(62064, locked(false, BattleRequests::openBattles));
        server.register(62065, locked(false, BattleRequests::duelPartners));
        server.register(62066, locked(true, BattleRequests::army));
        server.register(62067, locked(true, BattleRequests::joinBattle));
        server.register(62068, locked(true, BattleRequests::challenge));
        server.register(62072, locked(false, BattleRequests::answerOffer));
        server.register(57974, locked(false, BattleRequests::action));
        server.register(57971, locked(false, BattleRequests::replay));
        server.register(62289, locked(false, BattleRequests::locationView));
        server.register(62288, locked(true, BattleRequests::spar));
        server.register(62293, locked(true, BattleRequests::spar));
        // 57975 text mode on or off: the client's own affair, nothing to answer.
        server.register(57975, r -> { });
        // Requests other files answer too: details of an offered battle (62016), the flee question
        // (62342), offers after a step next to a battle (61977), resuming a fight (62049, 63280).
        final Handler details = server.handler(62016);
        server.register(62016, r -> {
            if (!offerDetails(r)) {
                details.handle(r);
            }
        });
        final Handler lookup = server.handler(62342);
        server.register(62342, r -> {
            if (r.payload.length >= 4 && ByteBuffer.wrap(r.payload).getInt() == 37007) {
                r.session.reply(r, new Out().z("Leave the battle? Your side goes on without you and you win nothing."));
            } else {
                lookup.handle(r);
            }
        });
        for (int id : new int[] {61977, 62049, 63280}) {
            final Handler first = server.handler(id);
            final Handler then = locked(false, id == 61977 ? BattleRequests::offerNearby : BattleRequests::resume);
            server.register(id, r -> {
                first.handle(r);
                then.handle(r);
            });
        }
    }

    // ---------------------------------------------------------------- state

    /** One fighter on the field; its health is the world fighter's. */
    static final class Piece {
        final World.Fighter f;
        /** The character this is, or whose squad it is; null for monsters and sparring partners. */
        final World.Character owner;
        /** Unit type of a squad (hp = members x unit hp), else null. */
        final World.Unit unit;
        /** Attack of a fighter that is neither a character nor a squad. */
        final int baseAttack;
        int row;
        int col;
        /** Health and cell when it entered, for the replay. */
        int startHp;
        int startRow;
        int startCol;
        boolean out;
        boolean guarding;

        Piece(World.Fighter f, World.Character owner, World.Unit unit, int baseAttack) {
            this.f = f;
            this.owner = owner;
            this.unit = unit;
            this.baseAttack = baseAttack;
        }

        boolean standing() {
            return f.hp > 0 && !out;
        }

        int attack() {
            if (unit != null) {
                return unit.attack * ((f.hp + unit.hp - 1) / unit.hp);
            }
            if (owner != null) {
                Integer swords = owner.goods.get(Integer.valueOf(3));
                return 2 + owner.level + (swords != null && swords.intValue() > 0 ? 4 : 0);
            }
            return baseAttack;
        }
    }

    /** One step of a battle as the client replays it. */
    static final class Step {
        final String text;
        int strike = World.NONE;
        final List<int[]> records = new ArrayList<int[]>();

        Step(String text) {
            this.text = text;
        }

        Step add(Piece p, int mode) {
            records.add(new int[] {p.f.id, p.f.hp, p.row, p.col, mode});
            return this;
        }
    }

    /** A running or finished fight; finished ones are kept for the replay (57971, 62289). */
    static final class Fight {
        final World.Battle battle;
        /** Location form (entity id, kind) of a sparring fight, else -1. */
        final int formId;
        final int formKind;
        final List<Piece> pieces = new ArrayList<Piece>();
        final List<Step> steps = new ArrayList<Step>();
        /** Hero piece id -> the session that plays it. */
        final Map<Integer, Session> players = new LinkedHashMap<Integer, Session>();
        /** Hero pieces whose player let the server fight for them (offer answer 3). */
        final Set<Integer> auto = new LinkedHashSet<Integer>();
        /** Hero pieces whose move this round is awaited, and those moved this round. */
        final Set<Integer> waiting = new LinkedHashSet<Integer>();
        final Set<Integer> played = new LinkedHashSet<Integer>();
        int round;
        boolean over;

        Fight(World.Battle battle, int formId, int formKind) {
            this.battle = battle;
            this.formId = formId;
            this.formKind = formKind;
        }

        Piece piece(int id) {
            for (Piece p : pieces) {
                if (p.f.id == id) {
                    return p;
                }
            }
            return null;
        }

        Piece at(int row, int col) {
            for (Piece p : pieces) {
                if (p.standing() && p.row == row && p.col == col) {
                    return p;
                }
            }
            return null;
        }

        boolean sideStands(int side) {
            for (Piece p : pieces) {
                if (p.f.side == side && p.standing()) {
                    return true;
                }
            }
            return false;
        }

        boolean decided() {
            return !sideStands(0) || !sideStands(1) || players.isEmpty();
        }
    }

    /** Battle state of one world. */
    static final class State {
        final Map<Integer, Fight> fights = new LinkedHashMap<Integer, Fight>();
        /** Session -> battle id of the offer (62070) it has not answered yet, or that it declined. */
        final Map<Session, Integer> offers = new HashMap<Session, Integer>();
        final Map<Session, Integer> declined = new HashMap<Session, Integer>();
        int nextId = 100;
    }

    private static final Map<World, State> STATES = new WeakHashMap<World, State>();

    static State state(World world) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(world, w -> new State());
        }
    }

    // ---------------------------------------------------------------- encoders

    /** The header: the pieces now (those on the field) or as they entered (start, for the replay). */
    static Out header(Out o, List<Piece> pieces, int viewerSide, boolean start) {
        o.u16(IMG_FIELD).u16(IMG_CURSOR_LOOK).z("Open ground");
        List<Piece> shown = new ArrayList<Piece>();
        for (Piece p : pieces) {
            if (start || !p.out) {
                shown.add(p);
            }
        }
        o.i32(shown.size());
        for (Piece p : shown) {
            o.i32(p.f.id).u16(p.f.imageId).z(p.f.name + "\nAttack " + p.attack()).u8(p.f.side != viewerSide ? 1 : 0)
                    .i32(start ? p.startHp : p.f.hp).i32(p.f.maxHp).u16(start ? p.startRow : p.row)
                    .u16(start ? p.startCol : p.col);
        }
        return o;
    }

    static byte[] steps(Out o, List<Step> steps) {
        o.i32(steps.size());
        for (Step s : steps) {
            o.z(s.text).u16(World.NONE).u8(0).u16(s.strike).i32(s.records.size());
            for (int[] r : s.records) {
                o.i32(r[0]).i32(r[1]).u16(r[2]).u16(r[3]).u8(r[4]);
            }
        }
        return o.toBytes();
    }

    /** The replay block (57971, 62289): the pieces as they entered and every step since. */
    static byte[] replayBlock(Fight f, Session viewer) {
        return steps(header(new Out(), f.pieces, sideOf(f, viewer), true), f.steps);
    }

    static int sideOf(Fight f, Session s) {
        Piece p = s.character == null ? null : f.piece(s.character.id);
        return p == null ? 0 : p.f.side;
    }

    /** Turn (57973) or cell update (57983) for a piece: the cells it can act on or look at. */
    static byte[] cells(Fight f, Piece me) {
        Out o = new Out().i32(TURN_MILLIS).i32(f.battle.id).i32(me.f.id);
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                Piece p = f.at(row, col);
                boolean near = distance(row, col, me.row, me.col) == 1;
                String about = p == null ? "" : p.f.name + " (" + p.f.hp + "/" + p.f.maxHp + ")";
                if (p != null && p.f.side != me.f.side && near) {
                    o.z("Attack " + about).u16(IMG_CURSOR_ATTACK).u8(1);
                } else if (p != null) {
                    o.z(about).u16(IMG_CURSOR_LOOK).u8(0);
                } else if (near) {
                    o.z("Move here").u16(IMG_CURSOR_MOVE)
                            .u8(1);
                } else {
                    continue;
                }
                o.i32(row).i32(col);
            }
        }
        return o.toBytes();
    }

    // ---------------------------------------------------------------- sending

    static boolean connected(Session s) {
        return s != null && s.server.getSessions().contains(s);
    }

    /** The distinct connected sessions playing in the fight. */
    static List<Session> viewers(Fight f) {
        List<Session> list = new ArrayList<Session>();
        for (Session s : f.players.values()) {
            if (!list.contains(s) && connected(s)) {
                list.add(s);
            }
        }
        return list;
    }

    /** Records the steps and sends them (57972 without header) to everybody in the fight. */
    static void broadcast(Fight f, List<Step> steps) {
        if (!steps.isEmpty()) {
            f.steps.addAll(steps);
            byte[] block = steps(new Out().u8(0), steps);
            for (Session s : viewers(f)) {
                s.push(57972, block);
            }
        }
    }

    /** The whole field now and one step: 57976 opens the battle screen, 57972 flagged 1 refreshes it. */
    static void sendField(Fight f, Session s, int packetId, Step step) {
        Out o = packetId == 57972 ? new Out().u8(1) : new Out();
        s.push(packetId, steps(header(o, f.pieces, sideOf(f, s), false), Arrays.asList(step)));
    }

    /** A marker step that restates where the piece stands, then the turn itself. */
    static void sendTurn(Fight f, Piece p, String note) {
        Session s = f.players.get(Integer.valueOf(p.f.id));
        Step marker = new Step((note == null ? "" : note + " ") + "Round " + f.round + ": your move, " + p.f.name + ".")
                .add(p, MODE_STAND);
        s.push(57972, steps(new Out().u8(0), Arrays.asList(marker)));
        s.push(57973, cells(f, p));
    }

    // ---------------------------------------------------------------- the battle

    /** Free cell on a side's half: side 0 from row 4 down, side 1 from row 1 up, centre first. */
    static void place(Fight f, Piece p) {
        int[] rows = p.f.side == 0 ? new int[] {4, 5, 3} : new int[] {1, 0, 2};
        for (int row : rows) {
            for (int col : new int[] {2, 3, 1, 4, 0, 5}) {
                if (f.at(row, col) == null) {
                    p.row = row;
                    p.col = col;
                    return;
                }
            }
        }
    }

    static Piece addPiece(Fight f, World.Fighter fighter, World.Character owner, World.Unit unit, int baseAttack) {
        Piece p = new Piece(fighter, owner, unit, baseAttack);
        place(f, p);
        p.startHp = fighter.hp;
        p.startRow = p.row;
        p.startCol = p.col;
        f.pieces.add(p);
        if (!f.battle.fighters.contains(fighter)) {
            f.battle.fighters.add(fighter);
        }
        return p;
    }

    /** A new fight of its own (a duel or sparring), kept under a new battle id. */
    static Fight newFight(State st, String name, int x, int y, int formId, int formKind) {
        Fight f = new Fight(new World.Battle(st.nextId++, name, x, y), formId, formKind);
        st.fights.put(Integer.valueOf(f.battle.id), f);
        return f;
    }

    /** The fight of a world battle, set up from its fighters when none is running. */
    static Fight worldFight(World world, State st, World.Battle b) {
        Fight f = st.fights.get(Integer.valueOf(b.id));
        if (f == null || f.over) {
            f = new Fight(b, -1, -1);
            for (World.Fighter fighter : b.fighters) {
                addPiece(f, fighter, world.findCharacter(fighter.id), null, fighter.maxHp / 3);
            }
            st.fights.put(Integer.valueOf(b.id), f);
        }
        return f;
    }

    /**
     * Puts the session's character into the fight: its hero piece (taken over if it is already
     * there) and, in world battles, one squad per unit type it owns.
     */
    static void join(State st, Fight f, Session s, boolean auto) {
        World.Character c = s.character;
        Piece hero = f.piece(c.id);
        if (hero == null) {
            hero = addPiece(f, new World.Fighter(c.id, c.name, 0, c.spriteId, c.hp, c.maxHp), c, null, 0);
        } else {
            hero.f.hp = c.hp;
            comeBack(f, hero);
        }
        Step step = new Step(c.name + " joins the fight.").add(hero, MODE_STAND);
        World world = s.server.getWorld();
        for (Map.Entry<Integer, Integer> e : world.battles.contains(f.battle) ? c.units.entrySet()
                : Collections.<Integer, Integer>emptyMap().entrySet()) {
            World.Unit u = world.units.get(e.getKey());
            int count = e.getValue().intValue();
            Piece squad = u == null ? null : f.piece(100000 + c.id * 10 + u.id);
            if (squad != null && comeBack(f, squad)) {
                step.add(squad, MODE_STAND);
            } else if (u != null && count > 0 && squad == null) {
                World.Fighter fighter = new World.Fighter(100000 + c.id * 10 + u.id, u.name + " x" + count, hero.f.side,
                        UNIT_SPRITES[u.id % 4], u.hp * count, u.hp * count);
                step.add(addPiece(f, fighter, c, u, 0), MODE_STAND);
            }
        }
        f.players.put(Integer.valueOf(c.id), s);
        if (auto) {
            f.auto.add(Integer.valueOf(c.id));
        } else {
            f.auto.remove(Integer.valueOf(c.id));
        }
        c.battleId = f.battle.id;
        st.offers.remove(s);
        f.steps.add(step);
        for (Session other : viewers(f)) {
            sendField(f, other, other == s ? 57976 : 57972, step);
        }
        if (f.round > 0 && !f.waiting.isEmpty()) {
            if (!auto && hero.standing()) {
                f.waiting.add(Integer.valueOf(c.id));
                sendTurn(f, hero, null);
            }
            return;
        }
        run(f);
    }

    /** A piece that left the fight takes a free cell again; true if it had left. */
    static boolean comeBack(Fight f, Piece p) {
        if (!p.out) {
            return false;
        }
        place(f, p);
        p.out = false;
        if (!f.battle.fighters.contains(p.f)) {
            f.battle.fighters.add(p.f);
        }
        return true;
    }

    /** Runs rounds until the fight waits for a player, has nobody watching, or is over. */
    static void run(Fight f) {
        while (!f.over && f.waiting.isEmpty() && !viewers(f).isEmpty()) {
            if (f.round > 0) {
                List<Step> steps = new ArrayList<Step>();
                for (Piece p : new ArrayList<Piece>(f.pieces)) {
                    if (p.standing() && !f.decided() && !f.played.contains(Integer.valueOf(p.f.id))) {
                        think(f, p, steps);
                    }
                }
                broadcast(f, steps);
                if (f.decided() || f.round >= MAX_ROUNDS) {
                    finish(f);
                    return;
                }
            }
            f.round++;
            f.played.clear();
            for (Piece p : f.pieces) {
                Integer id = Integer.valueOf(p.f.id);
                if (p.standing() && connected(f.players.get(id)) && !f.auto.contains(id)) {
                    f.waiting.add(id);
                }
            }
            for (Integer id : f.waiting) {
                sendTurn(f, f.piece(id.intValue()), null);
            }
        }
    }

    static int distance(int r1, int c1, int r2, int c2) {
        return Math.max(Math.abs(r1 - r2), Math.abs(c1 - c2));
    }

    static void strike(Piece a, Piece t, List<Step> steps) {
        int damage = t.guarding ? (a.attack() + 1) / 2 : a.attack();
        t.f.hp = Math.max(0, t.f.hp - damage);
        Step s = new Step(a.f.name + " hits " + t.f.name + " for " + damage + "."
                + (t.f.hp == 0 ? " " + t.f.name + " falls." : ""));
        s.strike = IMG_STRIKE;
        steps.add(s.add(t, t.f.hp == 0 ? MODE_FALLEN : MODE_STAND).add(a, MODE_STAND));
    }

    static void move(Piece p, int row, int col, List<Step> steps) {
        p.row = row;
        p.col = col;
        steps.add(new Step(p.f.name + " moves.").add(p, MODE_STAND));
    }

    /** Distance from a cell to the nearest standing foe of the piece (SIZE when there is none). */
    static int foeDistance(Fight f, Piece p, int row, int col) {
        int best = SIZE;
        for (Piece q : f.pieces) {
            if (q.f.side != p.f.side && q.standing()) {
                best = Math.min(best, distance(row, col, q.row, q.col));
            }
        }
        return best;
    }

    /** The server's move for a piece: strike the weakest foe in reach, else step towards the nearest. */
    static void think(Fight f, Piece p, List<Step> steps) {
        p.guarding = false;
        Piece target = null;
        for (Piece q : f.pieces) {
            if (q.f.side != p.f.side && q.standing() && distance(p.row, p.col, q.row, q.col) == 1
                    && (target == null || q.f.hp < target.f.hp)) {
                target = q;
            }
        }
        if (target != null) {
            strike(p, target, steps);
            return;
        }
        int best = foeDistance(f, p, p.row, p.col);
        int[] to = null;
        for (int r = Math.max(0, p.row - 1); r <= Math.min(SIZE - 1, p.row + 1); r++) {
            for (int c = Math.max(0, p.col - 1); c <= Math.min(SIZE - 1, p.col + 1); c++) {
                if (f.at(r, c) == null && foeDistance(f, p, r, c) < best) {
                    best = foeDistance(f, p, r, c);
                    to = new int[] {r, c};
                }
            }
        }
        if (to != null) {
            move(p, to[0], to[1], steps);
        }
    }

    /** Ends the fight: the result to every player (62071 / 62291, then 57985). */
    static void finish(Fight f) {
        f.over = true;
        f.waiting.clear();
        List<Integer> fallen = new ArrayList<Integer>();
        for (Piece p : f.pieces) {
            if (p.f.hp == 0) {
                fallen.add(Integer.valueOf(p.f.id));
            }
            if (p.owner != null && p.unit == null && !f.players.containsKey(Integer.valueOf(p.f.id))) {
                p.owner.hp = Math.max(1, p.f.hp);
            }
        }
        for (Map.Entry<Integer, Session> e : f.players.entrySet()) {
            endFor(f, f.piece(e.getKey().intValue()), e.getValue(), fallen);
            if (f.formId == -1 && !f.sideStands(1)) {
                e.getValue().server.getWorld().battles.remove(f.battle);
            }
        }
    }

    /**
     * The result for one player, and what it does to the character: 62291 after a location fight,
     * else 62071 with a view (0 the inn, 1 back where it was, 3 the battle's map cell).
     */
    static void endFor(Fight f, Piece hero, Session s, List<Integer> fallen) {
        World.Character c = hero.owner;
        World world = s.server.getWorld();
        int loot = 0;
        for (Piece p : f.pieces) {
            if (p.f.hp == 0 && p.f.side != hero.f.side && f.formId == -1) {
                loot += p.f.maxHp / 2;
            }
        }
        String title;
        int view = 1;
        if (hero.out) {
            title = "You left the fight. " + f.battle.name + " goes on without you.";
        } else if (!f.sideStands(1 - hero.f.side)) {
            c.gold += loot;
            title = "Victory! " + f.battle.name + " is won." + (loot > 0 ? " You take " + loot + " gold." : "");
            view = 3;
            if (world.map.walkable(f.battle.x, f.battle.y)) {
                c.x = f.battle.x;
                c.y = f.battle.y;
            }
        } else if (!f.sideStands(hero.f.side)) {
            title = "Defeat. " + c.name + " is carried to the inn to recover.";
            view = 0;
            World.Entity inn = world.findEntity(INN_ENTITY);
            c.x = inn.x + 1;
            c.y = inn.y + inn.height;
        } else {
            title = "The fight is over. Nobody won " + f.battle.name + ".";
        }
        c.hp = Math.max(1, hero.f.hp);
        for (Piece p : f.pieces) {
            if (p.owner == c && p.unit != null) {
                int left = (p.f.hp + p.unit.hp - 1) / p.unit.hp;
                if (left > 0) {
                    c.units.put(Integer.valueOf(p.unit.id), Integer.valueOf(left));
                } else {
                    c.units.remove(Integer.valueOf(p.unit.id));
                }
            }
            if (p.owner == c) {
                f.battle.fighters.remove(p.f);
            }
        }
        if (c.battleId == f.battle.id) {
            c.battleId = -1;
        }
        if (!connected(s)) {
            return;
        }
        if (f.formId != -1) {
            s.push(62291, new Out().z(title).u16(f.formKind).i32(f.formId).i32(f.battle.id).toBytes());
        } else {
            Out o = new Out().z(title).u8(view);
            if (view == 0) {
                o.i32(0).i32(0).u16(INN_KIND).i32(INN_ENTITY);
            } else if (view == 3) {
                o.i32(c.x).i32(c.y);
                if (s.onMap) {
                    s.server.broadcast(s, 61972, MapRequests.entityRecord(c.toEntity()));
                }
            }
            s.push(62071, o.i32(f.battle.id).u8(1).toBytes());
        }
        Out o = new Out().i32(f.battle.id);
        for (Integer id : fallen) {
            o.i32(id.intValue());
        }
        s.push(57985, o.toBytes());
    }

    /**
     * A player's move (57974): 0 the cell at (row, col), 1 guard, 2 flee, 3 timeout (the server
     * moves), 4 text mode (the turn again). The round goes on once every player has moved.
     */
    static void act(Fight f, Session s, Piece p, int action, int row, int col) {
        if (action == 4) {
            sendTurn(f, p, null);
            return;
        }
        List<Step> steps = new ArrayList<Step>();
        p.guarding = action == 1;
        if (action == 0) {
            Piece t = f.at(row, col);
            boolean near = distance(p.row, p.col, row, col) == 1 && row >= 0 && col >= 0 && row < SIZE && col < SIZE;
            if (near && t != null && t.f.side != p.f.side) {
                strike(p, t, steps);
            } else if (near && t == null) {
                move(p, row, col, steps);
            } else {
                sendTurn(f, p, "You cannot go there.");
                return;
            }
        } else if (action == 1) {
            steps.add(new Step(p.f.name + " stands on guard.").add(p, MODE_STAND));
        } else if (action == 2) {
            Step leave = new Step(p.owner.name + " leaves the fight.");
            for (Piece q : f.pieces) {
                if (q.owner == p.owner && q.standing()) {
                    q.out = true;
                    leave.add(q, MODE_OUT);
                }
            }
            steps.add(leave);
        } else {
            think(f, p, steps);
        }
        f.waiting.remove(Integer.valueOf(p.f.id));
        f.played.add(Integer.valueOf(p.f.id));
        broadcast(f, steps);
        if (action == 2) {
            endFor(f, p, s, new ArrayList<Integer>());
            f.players.remove(Integer.valueOf(p.f.id));
            if (f.players.isEmpty()) {
                // Nobody left to play it: the fight stops here; a world battle keeps its wounds.
                f.over = true;
                f.waiting.clear();
                return;
            }
        }
        if (f.decided()) {
            finish(f);
            return;
        }
        for (Integer id : f.waiting) {
            Session other = f.players.get(id);
            other.push(57983, cells(f, f.piece(id.intValue())));
        }
        run(f);
    }

    // ---------------------------------------------------------------- handlers

    /** A handler body, run under the world's lock with its battle state and the session's character. */
    interface Body {
        void run(Request r, World w, State st, World.Character c) throws IOException;
    }

    /** A handler running the body; with needsCharacter it refuses while no character is chosen. */
    static Handler locked(boolean needsCharacter, Body body) {
        return r -> {
            World w = r.session.server.getWorld();
            World.Character c = r.session.character;
            if (needsCharacter && c == null) {
                r.session.replyMessage(r, "Choose a character first.");
                return;
            }
            synchronized (w) {
                body.run(r, w, state(w), c);
            }
        };
    }

    static int foes(World.Battle b) {
        int n = 0;
        for (World.Fighter f : b.fighters) {
            n += f.side == 1 && f.hp > 0 ? 1 : 0;
        }
        return n;
    }

    /** The fight the character is in, if it still runs. */
    static Fight current(State st, World.Character c) {
        Fight f = st.fights.get(Integer.valueOf(c.battleId));
        return f == null || f.over ? null : f;
    }

    /** 62064 E -> NC battles under way that the character can join. */
    static void openBattles(Request r, World w, State st, World.Character c) throws IOException {
        Out o = new Out();
        for (World.Battle b : w.battles) {
            if (foes(b) > 0) {
                o.nc(b.name + " (" + foes(b) + (foes(b) == 1 ? " foe)" : " foes)"), b.id);
            }
        }
        r.session.reply(r, o);
    }

    /** 62065 E -> NC the other characters of the world, to challenge to a duel. */
    static void duelPartners(Request r, World w, State st, World.Character me) throws IOException {
        Out o = new Out();
        for (World.Account a : w.accounts) {
            for (World.Character c : a.characters) {
                if (c != me) {
                    o.nc(c.name + ", level " + c.level + (w.isOnline(c) ? ", online" : ""), c.id);
                }
            }
        }
        r.session.reply(r, o);
    }

    /** 62066 E -> NC the character and its units, who go into battle with it. */
    static void army(Request r, World w, State st, World.Character c) throws IOException {
        Out o = new Out().nc(c.name + " " + c.hp + "/" + c.maxHp, c.id);
        for (Map.Entry<Integer, Integer> e : c.units.entrySet()) {
            World.Unit u = w.units.get(e.getKey());
            o.nc(u.name + " x" + e.getValue(), u.id);
        }
        r.session.reply(r, o);
    }

    /** 62067 i32 battle id -> no reply; the character joins and the field is pushed. */
    static void joinBattle(Request r, World w, State st, World.Character c) throws IOException {
        World.Battle b = w.findBattle(r.i32());
        if (current(st, c) != null) {
            resume(r, w, st, c);
        } else if (b == null || foes(b) == 0) {
            r.session.replyMessage(r, "That battle is over.");
        } else {
            join(st, worldFight(w, st, b), r.session, false);
        }
    }

    /**
     * 62068 i32 character id -> i32 battle id, then the duel is pushed. A challenged character
     * that is online gets an offer (62070) to take over its side; until then the server fights it.
     */
    static void challenge(Request r, World w, State st, World.Character c) throws IOException {
        World.Character other = w.findCharacter(r.i32());
        if (other == null || other == c || current(st, c) != null || current(st, other) != null) {
            r.session.replyMessage(r, other == null || other == c ? "There is nobody to challenge."
                    : "One of you is already fighting.");
            return;
        }
        Fight f = newFight(st, c.name + " against " + other.name, c.x, c.y, -1, -1);
        addPiece(f, new World.Fighter(other.id, other.name, 1, other.spriteId, other.hp, other.maxHp), other, null, 0);
        r.session.reply(r, new Out().i32(f.battle.id));
        join(st, f, r.session, false);
        for (Session s : r.session.server.getSessions()) {
            if (s.character == other && s.onMap && !f.over) {
                offer(st, s, f, "Take the duel?");
            }
        }
    }

    /**
     * Pushes an offer (62070): a question that fits one line (MenuCommand 36951 draws it as its
     * caption; 62016 tells the rest), the battle's name and id, selectable, editable, not closable, not forced.
     */
    static void offer(State st, Session s, Fight f, String text) {
        st.offers.put(s, Integer.valueOf(f.battle.id));
        s.push(62070, new Out().z(text).nc(f.battle.name, f.battle.id).u8(1).u8(1).u8(0).u8(0).toBytes());
    }

    /** After a step (61977): a character next to a battle under way, not declined there, is asked to join. */
    static void offerNearby(Request r, World w, State st, World.Character c) {
        Session s = r.session;
        if (c == null || !s.onMap) {
            return;
        }
        World.Battle declined = w.findBattle(st.declined.getOrDefault(s, -1));
        if (declined == null || distance(c.x, c.y, declined.x, declined.y) > 2) {
            st.declined.remove(s);
            declined = null;
        }
        if (current(st, c) != null || st.offers.containsKey(s)) {
            return;
        }
        for (World.Battle b : w.battles) {
            if (b != declined && foes(b) > 0 && distance(c.x, c.y, b.x, b.y) <= 1) {
                offer(st, s, worldFight(w, st, b), "Join this fight?");
                return;
            }
        }
    }

    /** 62072 u8 answer to the last offer -> no reply: 0 declines, 1 and 2 join, 3 joins and lets the server fight. */
    static void answerOffer(Request r, World w, State st, World.Character c) throws IOException {
        int answer = r.u8();
        Session s = r.session;
        Integer id = st.offers.remove(s);
        Fight f = id == null ? null : st.fights.get(id);
        if (f == null || c == null) {
            return;
        }
        if (answer == 0) {
            st.declined.put(s, id);
        } else if (f.over) {
            s.push(61452, new Out().z("That fight is already over.").toBytes());
        } else {
            join(st, f, s, answer == 3);
        }
    }

    /** 57974 i32 battle id, i32 fighter id, i32 action, u16 row, u16 col -> no reply. */
    static void action(Request r, World w, State st, World.Character c) throws IOException {
        Fight f = st.fights.get(Integer.valueOf(r.i32()));
        Integer id = Integer.valueOf(r.i32());
        int action = r.i32();
        int row = (short) r.u16();
        int col = (short) r.u16();
        if (f != null && !f.over && f.players.get(id) == r.session && f.waiting.contains(id)) {
            act(f, r.session, f.piece(id.intValue()), action, row, col);
        }
    }

    /** 57971 i32 battle id -> the replay block. */
    static void replay(Request r, World w, State st, World.Character c) throws IOException {
        Fight f = st.fights.get(Integer.valueOf(r.i32()));
        if (f == null) {
            r.session.replyMessage(r, "There is no record of that battle.");
        } else {
            r.session.reply(r, replayBlock(f, r.session));
        }
    }

    /**
     * 62289 i32 location form id, u16 kind -> the replay of the last fight held there, else of the
     * fight at a world battle within 10 cells of the building, else a quiet field.
     */
    static void locationView(Request r, World w, State st, World.Character c) throws IOException {
        int formId = r.i32();
        World.Location place = w.locations.get(Integer.valueOf(r.u16()));
        Fight last = null;
        for (Fight f : st.fights.values()) {
            last = f.formId == formId ? f : last;
        }
        World.Entity e = w.findEntity(formId);
        for (World.Battle b : w.battles) {
            if (last == null && e != null && distance(b.x, b.y, e.x, e.y) <= 10) {
                last = st.fights.containsKey(Integer.valueOf(b.id)) ? st.fights.get(Integer.valueOf(b.id))
                        : worldFight(w, st, b);
            }
        }
        r.session.reply(r, last != null ? replayBlock(last, r.session)
                : steps(header(new Out(), new ArrayList<Piece>(), 0, false), Arrays.asList(new Step(
                        "No one has fought at " + (place == null ? "this place" : place.name) + " yet."))));
    }

    /**
     * 62288 / 62293 i32 location form id -> i32 battle id, then the fight is pushed: a sparring
     * fight against the units for hire there (62288 the first of them, 62293 all of them).
     */
    static void spar(Request r, World w, State st, World.Character c) throws IOException {
        int formId = r.i32();
        World.Entity e = w.findEntity(formId);
        World.Location place = e == null ? null : w.locations.get(Integer.valueOf(e.locationId));
        if (place == null || place.unitsForHire.isEmpty() || current(st, c) != null) {
            r.session.replyMessage(r, place == null || place.unitsForHire.isEmpty() ? "There is nobody to fight here."
                    : "You are already fighting.");
            return;
        }
        Fight f = newFight(st, "Sparring at " + place.name, e.x, e.y, formId, e.speed);
        List<Integer> kinds = r.packetId == 62288 ? place.unitsForHire.subList(0, 1) : place.unitsForHire;
        for (int i = 0; i < kinds.size(); i++) {
            World.Unit u = w.units.get(kinds.get(i));
            addPiece(f, new World.Fighter(200000 + f.battle.id * 10 + i, u.name, 1, UNIT_SPRITES[u.id % 4], u.hp, u.hp),
                    null, null, u.attack);
        }
        r.session.reply(r, new Out().i32(f.battle.id));
        join(st, f, r.session, false);
    }

    /** 62016 i32 battle id -> i32 id, {u16 n, Z name, Z health}* of an offered battle; false if no fight. */
    static boolean offerDetails(Request r) throws IOException {
        World w = r.session.server.getWorld();
        synchronized (w) {
            Fight f = r.payload.length != 4 ? null
                    : state(w).fights.get(Integer.valueOf(ByteBuffer.wrap(r.payload).getInt()));
            if (f == null) {
                return false;
            }
            Out o = new Out().i32(f.battle.id);
            int n = 0;
            for (Piece p : f.pieces) {
                if (p.standing()) {
                    o.u16(n++).z(p.f.name + (p.f.side == 1 ? " (foe)" : ""))
                            .z(p.f.hp + "/" + p.f.maxHp + " health, attack " + p.attack());
                }
            }
            r.session.reply(r, o);
            return true;
        }
    }

    /** After entering the game or reconnecting (62049, 63280): a character still in a fight gets the field back. */
    static void resume(Request r, World w, State st, World.Character c) {
        Fight f = c == null ? null : current(st, c);
        if (f == null) {
            return;
        }
        Piece hero = f.piece(c.id);
        f.players.put(Integer.valueOf(c.id), r.session);
        sendField(f, r.session, 57976, new Step(c.name + " is back in the fight.").add(hero, MODE_STAND));
        if (f.waiting.contains(Integer.valueOf(c.id))) {
            sendTurn(f, hero, null);
        } else {
            run(f);
        }
    }
}
