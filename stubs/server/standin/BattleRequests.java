/*
 * Stand-in for the game server, which we do not have: the battle requests (battle offers, the tactical battle, results and replays; jobs J23-J25).
 * The battles are computed here from the world (World.battles, the characters, their goods and
 * units) and the players' actions: a 6 x 6 field, rounds in which every player picks an action
 * and then the server moves everybody else, damage from the fighters' attack values.
 */
package standin;

import java.awt.Color;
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

import standin.GameServer.Handler;
import standin.GameServer.Out;
import standin.GameServer.Request;
import standin.GameServer.Session;

/**
 * Handlers for the battle requests.
 *
 * <p>Wire formats (as the client reads them): a battle block is {@code [header] i32 m, m steps};
 * the header is {@code u16 field image, u16 cursor image, Z empty-cell text, i32 n, n sprites},
 * a sprite {@code i32 id, u16 image, Z label, u8 foe (red bar), i32 hp, i32 max hp, u16 row,
 * u16 col} (HealthBarSprite), a step {@code Z text, u16 centre image, u8 layout, u16 strike image,
 * i32 k, k x (i32 id, i32 hp, u16 row, u16 col, u8 mode)} (ItemHeader, RecordHeader). 57976 is a
 * block with header, 57972 {@code u8 1 + block with header} or {@code u8 0 + steps}, 57973 / 57983
 * {@code i32 ms, i32 battle id, i32 fighter id, cells {Z text, u16 cursor, u8 choosable, i32 row,
 * i32 col}*}, 57985 {@code i32 battle id, i32 fallen id*}.
 *
 * <p>The step queue rule: on 57973 the client takes the last queued step off the queue without
 * playing it (MapScreen.onResourceLoaded), so every turn is sent right after a block whose last
 * step is a marker that only restates the current state.
 *
 * <p>Ways in: the battle list (62064, joined with 62067), a duel (62065 list, 62068), an offer
 * pushed after a step next to a world battle or to a challenged character (62070, answered with
 * 62072), a drill fight at a location (62288 / 62293), and the field again after entering the game
 * or reconnecting (62049 / 63280). Every player of a fight picks one action per round (57974;
 * 57983 tells the others still choosing what changed), then the server moves every other fighter.
 * The end goes out as 62071 (62291 for location fights) and 57985; 57971 and 62289 replay a fight.
 */
public final class BattleRequests {

    // ---------------------------------------------------------------- images
    /** BattleScreen's own images: frame, cell marks, speed strip, fallen mark, more-rows arrows. */
    public static final int IMG_FRAME = 41258;
    public static final int IMG_IDLE = 41262;
    public static final int IMG_ACTIVE = 41263;
    public static final int IMG_SPEED = 41264;
    public static final int IMG_FALLEN = 41299;
    public static final int IMG_MORE_BELOW = 41329;
    public static final int IMG_MORE_ABOVE = 41332;
    /** The world's battle images: field, cell cursors (4 frames), strike (4 frames). */
    public static final int IMG_FIELD = 41560;
    public static final int IMG_CURSOR_MOVE = 41561;
    public static final int IMG_CURSOR_ATTACK = 41562;
    public static final int IMG_CURSOR_LOOK = 41563;
    public static final int IMG_STRIKE = 41564;

    public static final int COLUMNS = 6;
    public static final int ROWS = 6;
    /** Time a player has for a move (57973). */
    public static final int TURN_MILLIS = 30000;
    /** A fight still undecided after this many rounds ends in a draw. */
    public static final int MAX_ROUNDS = 60;

    /** Step record modes the client knows: 4 leaves the field, 12 falls. */
    public static final int MODE_STAND = 0;
    public static final int MODE_OUT = 4;
    public static final int MODE_FALLEN = 12;

    /** 57974 action codes. */
    public static final int ACT_CELL = 0;
    public static final int ACT_GUARD = 1;
    public static final int ACT_FLEE = 2;
    public static final int ACT_TIMEOUT = 3;
    public static final int ACT_TEXT_MODE = 4;

    /** 62072 answers to an offer (62070). */
    public static final int ANSWER_DECLINE = 0;
    public static final int ANSWER_ACCEPT = 1;
    public static final int ANSWER_CONFIRM = 2;
    public static final int ANSWER_AUTO = 3;

    /** 62071 result views: a location, back to where the battle was opened, a map spot. */
    static final int VIEW_LOCATION = 0;
    static final int VIEW_BACK = 1;
    static final int VIEW_MAP = 3;

    /** A world battle this near a building is shown by the building's battle view (62289). */
    static final int VIEW_RANGE = 10;
    /** Item id of the flee confirmation (LookupForm 37007, text via 62342). */
    static final int FLEE_FORM = 37007;
    /** The inn (entity, location kind) where a beaten hero wakes up. */
    static final int INN_ENTITY = 5001;
    static final int INN_KIND = 1;

    /** Walker sprite of each unit type (World.units ids 1-3). */
    private static final int[] UNIT_SPRITES = {World.SPRITE_GUARD, World.SPRITE_GUARD, World.SPRITE_RANGER,
            World.SPRITE_KNIGHT};

    private BattleRequests() {
    }

    public static void register(GameServer server) {
        server.register(62064, BattleRequests::openBattles);
        server.register(62065, BattleRequests::duelPartners);
        server.register(62066, BattleRequests::army);
        server.register(62067, BattleRequests::joinBattle);
        server.register(62068, BattleRequests::challenge);
        server.register(62072, BattleRequests::answerOffer);
        server.register(57974, BattleRequests::action);
        server.register(57975, BattleRequests::textMode);
        server.register(57971, BattleRequests::replay);
        server.register(62289, BattleRequests::locationView);
        server.register(62288, BattleRequests::spar);
        server.register(62293, BattleRequests::spar);
        // Requests another file answers too: battle offers' details (62016), the flee question
        // (62342), offers near a battle after a step (61977), resuming a battle (62049, 63280).
        final Handler details = server.handler(62016);
        server.register(62016, r -> {
            if (!offerDetails(r) && details != null) {
                details.handle(r);
            }
        });
        final Handler lookup = server.handler(62342);
        server.register(62342, r -> {
            if (!fleeQuestion(r) && lookup != null) {
                lookup.handle(r);
            }
        });
        final Handler step = server.handler(61977);
        server.register(61977, r -> {
            if (step != null) {
                step.handle(r);
            }
            offerNearby(r.session);
        });
        for (final int id : new int[] {62049, 63280}) {
            final Handler enter = server.handler(id);
            server.register(id, r -> {
                if (enter != null) {
                    enter.handle(r);
                }
                resume(r.session);
            });
        }
    }

    // ---------------------------------------------------------------- state

    /** One fighter on the field. */
    static final class Piece {
        final int id;
        final String name;
        /** 0 = the players' side, 1 = their foes (a challenged character fights on side 1). */
        final int side;
        final int image;
        final int maxHp;
        int hp;
        int row;
        int col;
        /** The character this is, or whose unit it is; null for monsters and sparring partners. */
        final World.Character owner;
        /** Unit type of a squad (hp = members x unit hp), else null. */
        final World.Unit unit;
        /** Attack of a fighter that is neither a character nor a squad. */
        final int baseAttack;
        final World.Fighter fighter;
        boolean out;
        boolean guarding;

        Piece(World.Fighter f, World.Character owner, World.Unit unit, int baseAttack) {
            this.id = f.id;
            this.name = f.name;
            this.side = f.side;
            this.image = f.imageId;
            this.maxHp = f.maxHp;
            this.hp = f.hp;
            this.fighter = f;
            this.owner = owner;
            this.unit = unit;
            this.baseAttack = baseAttack;
        }

        Piece(Piece p) {
            this(p.fighter, p.owner, p.unit, p.baseAttack);
            hp = p.hp;
            row = p.row;
            col = p.col;
        }

        boolean standing() {
            return hp > 0 && !out;
        }

        boolean isHero() {
            return owner != null && unit == null;
        }

        int attack() {
            if (unit != null) {
                return unit.attack * ((hp + unit.hp - 1) / unit.hp);
            }
            if (owner != null) {
                Integer swords = owner.goods.get(Integer.valueOf(3));
                return 2 + owner.level + (swords != null && swords.intValue() > 0 ? 4 : 0);
            }
            return baseAttack;
        }

        void setHp(int value) {
            hp = Math.max(0, value);
            fighter.hp = hp;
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
            records.add(new int[] {p.id, p.hp, p.row, p.col, mode});
            return this;
        }
    }

    /** A running or finished battle; finished ones are kept for the replay (57971, 62289). */
    static final class Fight {
        final World.Battle battle;
        /** Location form (entity id, kind) of a sparring fight, else -1. */
        final int formId;
        final int formKind;
        final boolean inWorld;
        final List<Piece> pieces = new ArrayList<Piece>();
        /** The pieces as they stood when they entered, for the replay header. */
        final List<Piece> start = new ArrayList<Piece>();
        final List<Step> steps = new ArrayList<Step>();
        /** Hero piece id -> the session that plays it. */
        final Map<Integer, Session> players = new LinkedHashMap<Integer, Session>();
        /** Hero pieces whose player let the server fight for them (answer 3). */
        final Set<Integer> auto = new LinkedHashSet<Integer>();
        /** Hero pieces whose move this round is awaited. */
        final Set<Integer> waiting = new LinkedHashSet<Integer>();
        /** Pieces whose player has moved them this round. */
        final Set<Integer> played = new LinkedHashSet<Integer>();
        int round;
        boolean over;

        Fight(World.Battle battle, int formId, int formKind, boolean inWorld) {
            this.battle = battle;
            this.formId = formId;
            this.formKind = formKind;
            this.inWorld = inWorld;
        }

        Piece piece(int id) {
            for (Piece p : pieces) {
                if (p.id == id) {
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
                if (p.side == side && p.standing()) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Battle state of one world (each GameServer has its own world). */
    static final class State {
        final Map<Integer, Fight> fights = new LinkedHashMap<Integer, Fight>();
        /** Session -> battle id of the offer (62070) it has not answered yet. */
        final Map<Session, Integer> offers = new HashMap<Session, Integer>();
        /** Session -> battle id it declined while standing near it. */
        final Map<Session, Integer> declined = new HashMap<Session, Integer>();
        final Set<Session> textMode = new LinkedHashSet<Session>();
        int nextId = 100;
    }

    private static final Map<World, State> STATES = new WeakHashMap<World, State>();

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

    /** The fight with this id (running or finished), or null. For tests and the handlers. */
    static Fight fight(World world, int battleId) {
        synchronized (world) {
            return state(world).fights.get(Integer.valueOf(battleId));
        }
    }

    // ---------------------------------------------------------------- encoders

    static void sprite(Out o, Piece p, int viewerSide) {
        o.i32(p.id).u16(p.image).z(p.name + "\nAttack " + p.attack()).u8(p.side != viewerSide ? 1 : 0).i32(p.hp)
                .i32(p.maxHp).u16(p.row).u16(p.col);
    }

    static void header(Out o, List<Piece> pieces, int viewerSide) {
        o.u16(IMG_FIELD).u16(IMG_CURSOR_LOOK).z("Open ground");
        List<Piece> shown = new ArrayList<Piece>();
        for (Piece p : pieces) {
            if (!p.out) {
                shown.add(p);
            }
        }
        o.i32(shown.size());
        for (Piece p : shown) {
            sprite(o, p, viewerSide);
        }
    }

    static void steps(Out o, List<Step> steps) {
        o.i32(steps.size());
        for (Step s : steps) {
            o.z(s.text).u16(World.NONE).u8(0).u16(s.strike).i32(s.records.size());
            for (int[] r : s.records) {
                o.i32(r[0]).i32(r[1]).u16(r[2]).u16(r[3]).u8(r[4]);
            }
        }
    }

    /** The replay block (57971, 62289): the pieces as they entered and every step since. */
    static byte[] replayBlock(Fight f, int viewerSide) {
        Out o = new Out();
        header(o, f.start, viewerSide);
        steps(o, f.steps);
        return o.toBytes();
    }

    static int sideOf(Fight f, Session s) {
        World.Character c = s.character;
        Piece p = c == null ? null : f.piece(c.id);
        return p == null ? 0 : p.side;
    }

    /** Turn (57973) or cell update (57983) for a piece. */
    static byte[] cells(Fight f, Piece me, boolean text) {
        Out o = new Out().i32(TURN_MILLIS).i32(f.battle.id).i32(me.id);
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                Piece p = f.at(row, col);
                boolean near = Math.max(Math.abs(row - me.row), Math.abs(col - me.col)) == 1;
                String health = p == null ? "" : " (" + p.hp + "/" + p.maxHp + ")";
                if (p != null && p.side != me.side && near) {
                    o.z("Attack " + p.name + health + (text ? ", " + p.attack() + " attack" : "")).u16(IMG_CURSOR_ATTACK)
                            .u8(1);
                } else if (p != null) {
                    o.z(p.name + health + (text ? ", " + p.attack() + " attack" : "")).u16(IMG_CURSOR_LOOK).u8(0);
                } else if (near) {
                    o.z(text ? "Move to row " + (row + 1) + ", column " + (col + 1) : "Move here").u16(IMG_CURSOR_MOVE)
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
        if (steps.isEmpty()) {
            return;
        }
        f.steps.addAll(steps);
        Out o = new Out().u8(0);
        steps(o, steps);
        byte[] block = o.toBytes();
        for (Session s : viewers(f)) {
            s.push(57972, block);
        }
    }

    /** The whole field as it stands now (57976, or 57972 with header for screens already open). */
    static byte[] fieldBlock(Fight f, Session s, boolean flagged, Step step) {
        Out o = new Out();
        if (flagged) {
            o.u8(1);
        }
        header(o, f.pieces, sideOf(f, s));
        List<Step> list = new ArrayList<Step>();
        list.add(step);
        steps(o, list);
        return o.toBytes();
    }

    /** A marker step that restates where the piece stands, then the turn itself. */
    static void sendTurn(State st, Fight f, Piece p, String note) {
        Session s = f.players.get(Integer.valueOf(p.id));
        Step marker = new Step((note == null ? "" : note + " ") + "Round " + f.round + ": your move, " + p.name + ".")
                .add(p, MODE_STAND);
        Out o = new Out().u8(0);
        List<Step> list = new ArrayList<Step>();
        list.add(marker);
        steps(o, list);
        s.push(57972, o.toBytes());
        s.push(57973, cells(f, p, st.textMode.contains(s)));
    }

    // ---------------------------------------------------------------- the battle

    /** Free cell on a side's half: side 0 from row 4 down, side 1 from row 1 up, centre first. */
    static void place(Fight f, Piece p) {
        int[] rows = p.side == 0 ? new int[] {4, 5, 3} : new int[] {1, 0, 2};
        int[] cols = {2, 3, 1, 4, 0, 5};
        for (int row : rows) {
            for (int col : cols) {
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
        f.pieces.add(p);
        f.start.add(new Piece(p));
        return p;
    }

    /** The fight of a world battle, set up from its fighters when none is running. */
    static Fight worldFight(World world, State st, World.Battle b) {
        Fight f = st.fights.get(Integer.valueOf(b.id));
        if (f != null && !f.over) {
            return f;
        }
        f = new Fight(b, -1, -1, true);
        for (World.Fighter fighter : b.fighters) {
            World.Character c = world.findCharacter(fighter.id);
            addPiece(f, fighter, c, null, fighter.maxHp / 3);
        }
        st.fights.put(Integer.valueOf(b.id), f);
        return f;
    }

    /**
     * Puts the session's character into the fight: its hero piece (taken over if it is already
     * there) and, with units, one squad per unit type it owns.
     */
    static void join(State st, Fight f, Session s, boolean withUnits, boolean auto) {
        World.Character c = s.character;
        List<Step> entry = new ArrayList<Step>();
        Piece hero = f.piece(c.id);
        if (hero == null) {
            World.Fighter fighter = new World.Fighter(c.id, c.name, 0, c.spriteId, c.hp, c.maxHp);
            f.battle.fighters.add(fighter);
            hero = addPiece(f, fighter, c, null, 0);
        } else {
            hero.setHp(c.hp);
            comeBack(f, hero);
        }
        Step step = new Step(c.name + " joins the fight.").add(hero, MODE_STAND);
        if (withUnits) {
            for (Map.Entry<Integer, Integer> e : c.units.entrySet()) {
                World.Unit u = s.server.getWorld().units.get(e.getKey());
                int count = e.getValue().intValue();
                int id = u == null ? 0 : 100000 + c.id * 10 + u.id;
                if (u != null && f.piece(id) != null && comeBack(f, f.piece(id))) {
                    step.add(f.piece(id), MODE_STAND);
                }
                if (u == null || count <= 0 || f.piece(id) != null) {
                    continue;
                }
                World.Fighter fighter = new World.Fighter(id, u.name + " x" + count, hero.side, UNIT_SPRITES[u.id % 4],
                        u.hp * count, u.hp * count);
                f.battle.fighters.add(fighter);
                step.add(addPiece(f, fighter, c, u, 0), MODE_STAND);
            }
        }
        entry.add(step);
        f.players.put(Integer.valueOf(hero.id), s);
        if (auto) {
            f.auto.add(Integer.valueOf(hero.id));
        } else {
            f.auto.remove(Integer.valueOf(hero.id));
        }
        c.battleId = f.battle.id;
        st.offers.remove(s);
        f.steps.addAll(entry);
        for (Session other : viewers(f)) {
            if (other == s) {
                s.push(57976, fieldBlock(f, s, false, step));
            } else {
                other.push(57972, fieldBlock(f, other, true, step));
            }
        }
        if (f.round > 0 && !f.waiting.isEmpty()) {
            if (!auto && hero.standing()) {
                f.waiting.add(Integer.valueOf(hero.id));
                sendTurn(st, f, hero, null);
            }
            return;
        }
        run(st, f);
    }

    /** A piece that left the fight takes a free cell again; true if it had left. */
    static boolean comeBack(Fight f, Piece p) {
        if (!p.out) {
            return false;
        }
        place(f, p);
        p.out = false;
        if (!f.battle.fighters.contains(p.fighter)) {
            f.battle.fighters.add(p.fighter);
        }
        return true;
    }

    /** Runs rounds until the fight waits for a player, has nobody watching, or is over. */
    static void run(State st, Fight f) {
        while (!f.over && f.waiting.isEmpty()) {
            if (viewers(f).isEmpty()) {
                return;
            }
            if (f.round > 0) {
                List<Step> steps = new ArrayList<Step>();
                for (Piece p : new ArrayList<Piece>(f.pieces)) {
                    if (p.standing() && !f.over && !playedThisRound(f, p)) {
                        think(f, p, steps);
                        if (decided(f)) {
                            break;
                        }
                    }
                }
                broadcast(f, steps);
                if (decided(f) || f.round >= MAX_ROUNDS) {
                    finish(st, f);
                    return;
                }
            }
            f.round++;
            for (Piece p : f.pieces) {
                Session s = f.players.get(Integer.valueOf(p.id));
                if (p.standing() && connected(s) && !f.auto.contains(Integer.valueOf(p.id))) {
                    f.waiting.add(Integer.valueOf(p.id));
                }
            }
            f.played.clear();
            for (Integer id : f.waiting) {
                sendTurn(st, f, f.piece(id.intValue()), null);
            }
        }
    }

    static boolean playedThisRound(Fight f, Piece p) {
        return f.played.contains(Integer.valueOf(p.id));
    }

    static boolean decided(Fight f) {
        return !f.sideStands(0) || !f.sideStands(1) || f.players.isEmpty();
    }

    static int distance(int r1, int c1, int r2, int c2) {
        return Math.max(Math.abs(r1 - r2), Math.abs(c1 - c2));
    }

    static void strike(Fight f, Piece a, Piece t, List<Step> steps) {
        int damage = a.attack();
        if (t.guarding) {
            damage = (damage + 1) / 2;
        }
        t.setHp(t.hp - damage);
        Step s = new Step(a.name + " hits " + t.name + " for " + damage + "." + (t.hp == 0 ? " " + t.name + " falls." : ""));
        s.strike = IMG_STRIKE;
        s.add(t, t.hp == 0 ? MODE_FALLEN : MODE_STAND).add(a, MODE_STAND);
        steps.add(s);
    }

    static void move(Piece p, int row, int col, List<Step> steps) {
        p.row = row;
        p.col = col;
        steps.add(new Step(p.name + " moves.").add(p, MODE_STAND));
    }

    /** Distance from a cell to the nearest standing foe of the piece (ROWS when there is none). */
    static int foeDistance(Fight f, Piece p, int row, int col) {
        int best = ROWS;
        for (Piece q : f.pieces) {
            if (q.side != p.side && q.standing()) {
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
            if (q.side != p.side && q.standing() && distance(p.row, p.col, q.row, q.col) == 1
                    && (target == null || q.hp < target.hp)) {
                target = q;
            }
        }
        if (target != null) {
            strike(f, p, target, steps);
            return;
        }
        int bestRow = -1;
        int bestCol = -1;
        int best = foeDistance(f, p, p.row, p.col);
        for (int dr = -1; dr <= 1; dr++) {
            for (int dc = -1; dc <= 1; dc++) {
                int r = p.row + dr;
                int c = p.col + dc;
                if (r < 0 || c < 0 || r >= ROWS || c >= COLUMNS || f.at(r, c) != null) {
                    continue;
                }
                int d = foeDistance(f, p, r, c);
                if (d < best) {
                    best = d;
                    bestRow = r;
                    bestCol = c;
                }
            }
        }
        if (bestRow >= 0) {
            move(p, bestRow, bestCol, steps);
        }
    }

    /** Takes the piece and the character's squads off the field (flight). */
    static void leave(State st, Fight f, World.Character c, List<Step> steps) {
        Step s = new Step(c.name + " leaves the fight.");
        for (Piece p : f.pieces) {
            if (p.owner == c && p.standing()) {
                p.out = true;
                s.add(p, MODE_OUT);
            }
        }
        steps.add(s);
    }

    /** Ends the fight: result to every player (62071 / 62291, then 57985), world updated. */
    static void finish(State st, Fight f) {
        f.over = true;
        f.waiting.clear();
        World world = null;
        for (Session s : f.players.values()) {
            world = s.server.getWorld();
        }
        List<Integer> fallen = new ArrayList<Integer>();
        for (Piece p : f.pieces) {
            if (p.hp == 0) {
                fallen.add(Integer.valueOf(p.id));
            }
            if (p.isHero() && !f.players.containsKey(Integer.valueOf(p.id))) {
                p.owner.hp = Math.max(1, p.hp);
            }
        }
        for (Map.Entry<Integer, Session> e : f.players.entrySet()) {
            Piece hero = f.piece(e.getKey().intValue());
            endFor(st, f, hero, e.getValue(), fallen);
        }
        if (world != null && f.inWorld && !f.sideStands(1)) {
            world.battles.remove(f.battle);
        }
    }

    /** The result for one player, and what it does to the character. */
    static void endFor(State st, Fight f, Piece hero, Session s, List<Integer> fallen) {
        World.Character c = hero.owner;
        int loot = 0;
        for (Piece p : f.pieces) {
            if (p.hp == 0 && p.side != hero.side && f.formId == -1) {
                loot += p.maxHp / 2;
            }
        }
        boolean won = f.sideStands(hero.side) && !f.sideStands(1 - hero.side);
        String title;
        int view;
        if (hero.out) {
            title = "You left the fight. " + f.battle.name + " goes on without you.";
            view = VIEW_BACK;
        } else if (won) {
            c.gold += loot;
            title = "Victory! " + f.battle.name + " is won." + (loot > 0 ? " You take " + loot + " gold." : "");
            view = VIEW_MAP;
            if (s.server.getWorld().map.walkable(f.battle.x, f.battle.y)) {
                c.x = f.battle.x;
                c.y = f.battle.y;
            }
        } else if (!f.sideStands(hero.side)) {
            title = "Defeat. " + c.name + " is carried to the inn to recover.";
            view = VIEW_LOCATION;
            World.Entity inn = s.server.getWorld().findEntity(INN_ENTITY);
            if (inn != null && s.server.getWorld().map.walkable(inn.x + 1, inn.y + inn.height)) {
                c.x = inn.x + 1;
                c.y = inn.y + inn.height;
            }
        } else {
            title = "The fight is over. Nobody won " + f.battle.name + ".";
            view = VIEW_BACK;
        }
        c.hp = Math.max(1, hero.hp);
        for (Piece p : f.pieces) {
            if (p.owner == c && p.unit != null) {
                int left = (p.hp + p.unit.hp - 1) / p.unit.hp;
                if (left > 0) {
                    c.units.put(Integer.valueOf(p.unit.id), Integer.valueOf(left));
                } else {
                    c.units.remove(Integer.valueOf(p.unit.id));
                }
            }
            if (p.owner == c) {
                f.battle.fighters.remove(p.fighter);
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
            if (view == VIEW_LOCATION) {
                o.i32(0).i32(0).u16(INN_KIND).i32(INN_ENTITY);
            } else if (view == VIEW_MAP) {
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

    /** A player's move (57974); the round goes on once every player has moved. */
    static void act(State st, Fight f, Session s, Piece p, int action, int row, int col) {
        List<Step> steps = new ArrayList<Step>();
        if (action == ACT_TEXT_MODE) {
            sendTurn(st, f, p, null);
            return;
        }
        p.guarding = false;
        if (action == ACT_CELL) {
            Piece t = f.at(row, col);
            boolean near = distance(p.row, p.col, row, col) == 1;
            if (near && t != null && t.side != p.side) {
                strike(f, p, t, steps);
            } else if (near && t == null && row >= 0 && col >= 0 && row < ROWS && col < COLUMNS) {
                move(p, row, col, steps);
            } else {
                sendTurn(st, f, p, "You cannot go there.");
                return;
            }
        } else if (action == ACT_GUARD) {
            p.guarding = true;
            steps.add(new Step(p.name + " stands on guard.").add(p, MODE_STAND));
        } else if (action == ACT_FLEE) {
            leave(st, f, p.owner, steps);
        } else {
            think(f, p, steps);
        }
        f.waiting.remove(Integer.valueOf(p.id));
        f.played.add(Integer.valueOf(p.id));
        broadcast(f, steps);
        if (action == ACT_FLEE) {
            endFor(st, f, p, s, new ArrayList<Integer>());
            f.players.remove(Integer.valueOf(p.id));
            if (f.players.isEmpty()) {
                // Nobody left to play it: the fight stops here; a world battle keeps its wounds.
                f.over = true;
                f.waiting.clear();
                return;
            }
        }
        if (decided(f)) {
            finish(st, f);
            return;
        }
        for (Integer id : f.waiting) {
            Piece other = f.piece(id.intValue());
            Session os = f.players.get(id);
            os.push(57983, cells(f, other, st.textMode.contains(os)));
        }
        run(st, f);
    }

    // ---------------------------------------------------------------- handlers

    private static World.Character character(Request r) {
        World.Character c = r.session.character;
        if (c == null) {
            r.session.replyMessage(r, "Choose a character first.");
        }
        return c;
    }

    static boolean hasFoes(World.Battle b) {
        for (World.Fighter f : b.fighters) {
            if (f.side == 1 && f.hp > 0) {
                return true;
            }
        }
        return false;
    }

    /** 62064 E -> NC battles under way that the character can join. */
    static void openBattles(Request r) throws IOException {
        World world = r.session.server.getWorld();
        Out o = new Out();
        synchronized (world) {
            for (World.Battle b : world.battles) {
                if (hasFoes(b)) {
                    int foes = 0;
                    for (World.Fighter f : b.fighters) {
                        foes += f.side == 1 && f.hp > 0 ? 1 : 0;
                    }
                    o.nc(b.name + " (" + foes + (foes == 1 ? " foe)" : " foes)"), b.id);
                }
            }
        }
        r.session.reply(r, o);
    }

    /** 62065 E -> NC the other characters of the world, to challenge to a duel. */
    static void duelPartners(Request r) throws IOException {
        World world = r.session.server.getWorld();
        World.Character me = r.session.character;
        Out o = new Out();
        synchronized (world) {
            for (World.Account a : world.accounts) {
                for (World.Character c : a.characters) {
                    if (c != me) {
                        o.nc(c.name + ", level " + c.level + (world.isOnline(c) ? ", online" : ""), c.id);
                    }
                }
            }
        }
        r.session.reply(r, o);
    }

    /** 62066 E -> NC the character and its units, who go into battle with it. */
    static void army(Request r) throws IOException {
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        Out o = new Out();
        synchronized (world) {
            o.nc(c.name + " " + c.hp + "/" + c.maxHp, c.id);
            for (Map.Entry<Integer, Integer> e : c.units.entrySet()) {
                World.Unit u = world.units.get(e.getKey());
                if (u != null) {
                    o.nc(u.name + " x" + e.getValue(), u.id);
                }
            }
        }
        r.session.reply(r, o);
    }

    /** The fight the character is in, if it still runs. */
    static Fight current(State st, World.Character c) {
        Fight f = c.battleId == -1 ? null : st.fights.get(Integer.valueOf(c.battleId));
        return f == null || f.over ? null : f;
    }

    /** 62067 i32 battle id -> no reply; the character joins and the field is pushed. */
    static void joinBattle(Request r) throws IOException {
        int id = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        synchronized (world) {
            State st = state(world);
            if (current(st, c) != null) {
                resume(r.session);
                return;
            }
            World.Battle b = world.findBattle(id);
            if (b == null || !hasFoes(b)) {
                r.session.replyMessage(r, "That battle is over.");
                return;
            }
            join(st, worldFight(world, st, b), r.session, true, false);
        }
    }

    /**
     * 62068 i32 character id -> i32 battle id, then the duel is pushed. A challenged character
     * that is online gets an offer (62070) to take over its side; until then the server fights it.
     */
    static void challenge(Request r) throws IOException {
        int id = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        synchronized (world) {
            State st = state(world);
            World.Character other = world.findCharacter(id);
            if (other == null || other == c || current(st, c) != null || current(st, other) != null) {
                r.session.replyMessage(r, other == null || other == c ? "There is nobody to challenge."
                        : "One of you is already fighting.");
                return;
            }
            World.Battle b = new World.Battle(st.nextId++, c.name + " against " + other.name, c.x, c.y);
            Fight f = new Fight(b, -1, -1, false);
            World.Fighter rival = new World.Fighter(other.id, other.name, 1, other.spriteId, other.hp, other.maxHp);
            b.fighters.add(rival);
            addPiece(f, rival, other, null, 0);
            st.fights.put(Integer.valueOf(b.id), f);
            r.session.reply(r, new Out().i32(b.id));
            join(st, f, r.session, false, false);
            for (Session s : r.session.server.getSessions()) {
                if (s.character == other && s.onMap && !f.over) {
                    offer(st, s, f, c.name + " challenges you to a duel!");
                }
            }
        }
    }

    /** Pushes an offer (62070): text, the battle's name and id, selectable, editable, not closable, not forced. */
    static void offer(State st, Session s, Fight f, String text) {
        st.offers.put(s, Integer.valueOf(f.battle.id));
        s.push(62070, new Out().z(text).nc(f.battle.name, f.battle.id).u8(1).u8(1).u8(0).u8(0).toBytes());
    }

    /** After a step (61977): a character next to a battle under way is asked to join it. */
    static void offerNearby(Session s) {
        World.Character c = s.character;
        if (c == null || !s.onMap) {
            return;
        }
        World world = s.server.getWorld();
        synchronized (world) {
            State st = state(world);
            Integer declined = st.declined.get(s);
            if (declined != null) {
                World.Battle b = world.findBattle(declined.intValue());
                if (b == null || distance(c.x, c.y, b.x, b.y) > 2) {
                    st.declined.remove(s);
                }
            }
            if (current(st, c) != null || st.offers.containsKey(s)) {
                return;
            }
            for (World.Battle b : world.battles) {
                if (hasFoes(b) && distance(c.x, c.y, b.x, b.y) <= 1 && !Integer.valueOf(b.id).equals(st.declined.get(s))) {
                    offer(st, s, worldFight(world, st, b), b.name + ": the fight is right before you. Will you join in?");
                    return;
                }
            }
        }
    }

    /** 62072 u8 answer to the last offer -> no reply; 1 and 2 join, 3 joins and lets the server fight. */
    static void answerOffer(Request r) throws IOException {
        int answer = r.u8();
        Session s = r.session;
        World world = s.server.getWorld();
        synchronized (world) {
            State st = state(world);
            Integer id = st.offers.remove(s);
            Fight f = id == null ? null : st.fights.get(id);
            if (f == null || s.character == null) {
                GameServer.log("#" + s.number + " answer " + answer + " without an offer");
                return;
            }
            if (answer == ANSWER_DECLINE) {
                st.declined.put(s, id);
                return;
            }
            if (f.over) {
                s.push(61452, new Out().z("That fight is already over.").toBytes());
                return;
            }
            join(st, f, s, f.inWorld, answer == ANSWER_AUTO);
        }
    }

    /** 57974 i32 battle id, i32 fighter id, i32 action, u16 row, u16 col -> no reply. */
    static void action(Request r) throws IOException {
        int battleId = r.i32();
        int pieceId = r.i32();
        int action = r.i32();
        int row = (short) r.u16();
        int col = (short) r.u16();
        Session s = r.session;
        World world = s.server.getWorld();
        synchronized (world) {
            State st = state(world);
            Fight f = st.fights.get(Integer.valueOf(battleId));
            Piece p = f == null ? null : f.piece(pieceId);
            if (p == null || f.over || f.players.get(Integer.valueOf(pieceId)) != s
                    || !f.waiting.contains(Integer.valueOf(pieceId))) {
                GameServer.log("#" + s.number + " action " + action + " for " + battleId + "/" + pieceId + " not awaited");
                return;
            }
            act(st, f, s, p, action, row, col);
        }
    }

    /** 57975 u8 text mode -> no reply; cell texts get longer in text mode. */
    static void textMode(Request r) throws IOException {
        int on = r.u8();
        World world = r.session.server.getWorld();
        synchronized (world) {
            if (on == 1) {
                state(world).textMode.add(r.session);
            } else {
                state(world).textMode.remove(r.session);
            }
        }
    }

    /** 57971 i32 battle id -> the replay block. */
    static void replay(Request r) throws IOException {
        int id = r.i32();
        World world = r.session.server.getWorld();
        byte[] block = null;
        synchronized (world) {
            Fight f = state(world).fights.get(Integer.valueOf(id));
            if (f != null) {
                block = replayBlock(f, sideOf(f, r.session));
            }
        }
        if (block == null) {
            r.session.replyMessage(r, "There is no record of that battle.");
        } else {
            r.session.reply(r, block);
        }
    }

    /**
     * 62289 i32 location form id, u16 kind -> the last fight held there, else the fight at a world
     * battle within {@link #VIEW_RANGE} cells of the building, else a quiet field.
     */
    static void locationView(Request r) throws IOException {
        int formId = r.i32();
        int kind = r.u16();
        World world = r.session.server.getWorld();
        byte[] block;
        synchronized (world) {
            State st = state(world);
            Fight last = null;
            for (Fight f : st.fights.values()) {
                if (f.formId == formId) {
                    last = f;
                }
            }
            World.Entity e = world.findEntity(formId);
            for (World.Battle b : world.battles) {
                if (last == null && e != null && distance(b.x, b.y, e.x, e.y) <= VIEW_RANGE) {
                    last = st.fights.containsKey(Integer.valueOf(b.id)) ? st.fights.get(Integer.valueOf(b.id))
                            : worldFight(world, st, b);
                }
            }
            if (last != null) {
                block = replayBlock(last, sideOf(last, r.session));
            } else {
                World.Location place = world.locations.get(Integer.valueOf(kind));
                Out o = new Out();
                header(o, new ArrayList<Piece>(), 0);
                List<Step> quiet = new ArrayList<Step>();
                quiet.add(new Step("No one has fought at " + (place == null ? "this place" : place.name) + " yet."));
                steps(o, quiet);
                block = o.toBytes();
            }
        }
        r.session.reply(r, block);
    }

    /**
     * 62288 / 62293 i32 location form id -> i32 battle id, then the fight is pushed: a sparring
     * fight against the units for hire there (62288 the first of them, 62293 all of them).
     */
    static void spar(Request r) throws IOException {
        int formId = r.i32();
        World.Character c = character(r);
        if (c == null) {
            return;
        }
        World world = r.session.server.getWorld();
        synchronized (world) {
            State st = state(world);
            World.Entity e = world.findEntity(formId);
            World.Location place = e == null ? null : world.locations.get(Integer.valueOf(e.locationId));
            if (place == null || place.unitsForHire.isEmpty() || current(st, c) != null) {
                r.session.replyMessage(r, place == null || place.unitsForHire.isEmpty() ? "There is nobody to fight here."
                        : "You are already fighting.");
                return;
            }
            World.Battle b = new World.Battle(st.nextId++, "Sparring at " + place.name, e.x, e.y);
            Fight f = new Fight(b, formId, e.speed, false);
            List<Integer> kinds = r.packetId == 62288 ? place.unitsForHire.subList(0, 1) : place.unitsForHire;
            for (int i = 0; i < kinds.size(); i++) {
                World.Unit u = world.units.get(kinds.get(i));
                World.Fighter fighter = new World.Fighter(200000 + b.id * 10 + i, u.name, 1, UNIT_SPRITES[u.id % 4], u.hp,
                        u.hp);
                b.fighters.add(fighter);
                addPiece(f, fighter, null, null, u.attack);
            }
            st.fights.put(Integer.valueOf(b.id), f);
            r.session.reply(r, new Out().i32(b.id));
            join(st, f, r.session, false, false);
        }
    }

    /** 62016 i32 battle id -> i32 id, {u16 n, Z name, Z health}* of an offered battle; false if no battle. */
    static boolean offerDetails(Request r) throws IOException {
        if (r.payload.length != 4) {
            return false;
        }
        int id = firstInt(r);
        World world = r.session.server.getWorld();
        Out o = new Out().i32(id);
        synchronized (world) {
            Fight f = state(world).fights.get(Integer.valueOf(id));
            if (f == null) {
                return false;
            }
            int n = 0;
            for (Piece p : f.pieces) {
                if (p.standing()) {
                    o.u16(n++).z(p.name + (p.side == 1 ? " (foe)" : "")).z(p.hp + "/" + p.maxHp + " health, attack "
                            + p.attack());
                }
            }
        }
        r.session.reply(r, o);
        return true;
    }

    /** 62342 for the flee question (LookupForm 37007); false for other forms. */
    static boolean fleeQuestion(Request r) throws IOException {
        if (r.payload.length < 4 || firstInt(r) != FLEE_FORM) {
            return false;
        }
        r.session.reply(r, new Out().z("Leave the battle? Your side goes on without you and you win nothing."));
        return true;
    }

    /** The leading i32 of a request, read without moving its cursor (for requests shared with other files). */
    static int firstInt(Request r) {
        byte[] p = r.payload;
        return ((p[0] & 0xff) << 24) | ((p[1] & 0xff) << 16) | ((p[2] & 0xff) << 8) | (p[3] & 0xff);
    }

    /** After entering the game or reconnecting: a character still in a fight gets the field back. */
    static void resume(Session s) {
        World.Character c = s.character;
        if (c == null) {
            return;
        }
        World world = s.server.getWorld();
        synchronized (world) {
            State st = state(world);
            Fight f = current(st, c);
            if (f == null) {
                return;
            }
            Piece hero = f.piece(c.id);
            f.players.put(Integer.valueOf(c.id), s);
            s.push(57976, fieldBlock(f, s, false, new Step(c.name + " is back in the fight.").add(hero, MODE_STAND)));
            if (f.waiting.contains(Integer.valueOf(c.id))) {
                sendTurn(st, f, hero, null);
            } else {
                run(st, f);
            }
        }
    }

    // ---------------------------------------------------------------- images

    /** The battle images (Assets draws every other id); null for ids that are not battle images. */
    static BufferedImage image(int id, int t) {
        int grid = t * COLUMNS;
        switch (id) {
            case IMG_FRAME:
            case IMG_FIELD: {
                BufferedImage img = new BufferedImage(grid + 8, grid + 8, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                if (id == IMG_FIELD) {
                    g.setColor(new Color(0x3c, 0x7a, 0x30));
                    g.fillRect(4, 4, grid, grid);
                    g.setColor(new Color(0x4c, 0x8a, 0x3c));
                    for (int i = 0; i <= COLUMNS; i++) {
                        g.drawLine(4 + i * t, 4, 4 + i * t, 4 + grid);
                        g.drawLine(4, 4 + i * t, 4 + grid, 4 + i * t);
                    }
                }
                g.setColor(new Color(0x80, 0x60, 0x30));
                g.drawRect(0, 0, grid + 7, grid + 7);
                g.drawRect(3, 3, grid + 1, grid + 1);
                g.dispose();
                return img;
            }
            case IMG_IDLE:
            case IMG_ACTIVE: {
                BufferedImage img = new BufferedImage(t - 2, 5, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setColor(id == IMG_ACTIVE ? new Color(0xff, 0xe0, 0x40) : new Color(0, 0, 0, 0x60));
                g.fillOval(0, 0, t - 3, 4);
                g.dispose();
                return img;
            }
            case IMG_SPEED: {
                BufferedImage img = new BufferedImage(5 * 6, 12, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                for (int i = 0; i < 5; i++) {
                    g.setColor(new Color(0xff, 0xd0, 0x40));
                    g.fillRect(i * 6 + 1, 11 - 2 * (i + 1), 4, 2 * (i + 1));
                }
                g.dispose();
                return img;
            }
            case IMG_FALLEN: {
                BufferedImage img = new BufferedImage(t, t / 2, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(0x90, 0x20, 0x20));
                g.drawLine(2, 1, t - 3, t / 2 - 2);
                g.drawLine(t - 3, 1, 2, t / 2 - 2);
                g.dispose();
                return img;
            }
            case IMG_MORE_ABOVE:
            case IMG_MORE_BELOW: {
                BufferedImage img = new BufferedImage(9, 5, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.WHITE);
                boolean up = id == IMG_MORE_ABOVE;
                g.fillPolygon(new int[] {0, 8, 4}, up ? new int[] {4, 4, 0} : new int[] {0, 0, 4}, 3);
                g.dispose();
                return img;
            }
            case IMG_CURSOR_MOVE:
            case IMG_CURSOR_ATTACK:
            case IMG_CURSOR_LOOK:
            case IMG_STRIKE: {
                int frames = id == IMG_STRIKE || t < 24 ? 4 : 7;
                BufferedImage img = new BufferedImage(t * frames, t, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                Color colour = id == IMG_CURSOR_MOVE ? new Color(0x60, 0xf0, 0x60)
                        : id == IMG_CURSOR_LOOK ? Color.WHITE : new Color(0xff, 0x40, 0x30);
                g.setColor(colour);
                for (int i = 0; i < frames; i++) {
                    int x = i * t;
                    if (id == IMG_STRIKE) {
                        int d = 3 + i * (t - 4) / 3;
                        g.drawLine(x + t - 2, 1, x + t - 1 - d, d);
                        g.drawLine(x + t - 2, 3, x + t - 1 - d, d + 2);
                    } else {
                        int inset = (i % 4 < 2 ? i % 4 : 4 - i % 4) / 2;
                        g.drawRect(x + inset, inset, t - 1 - 2 * inset, t - 1 - 2 * inset);
                    }
                }
                g.dispose();
                return img;
            }
            default:
                return null;
        }
    }
}
