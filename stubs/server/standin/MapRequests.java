/*
 * Stand-in for the game server, which we do not have: the tile map screen's requests - player
 * record, region tiles, entities, steps, HUD bars, object info and the world map (protocol.md
 * sections 4.5, 4.6 and 6).
 */
package standin;

import java.io.IOException;
import java.util.List;

import standin.GameServer.Fd;
import standin.GameServer.FdEntry;
import standin.GameServer.FdRecord;
import standin.GameServer.Out;
import standin.GameServer.Request;
import standin.GameServer.Session;

/** Handlers for the map requests, and the record encoders other files can reuse. */
public final class MapRequests {

    /** Size of one entity record (61970, 61977, 61972). */
    public static final int ENTITY_RECORD_SIZE = 31;
    /** Size of one cell in the 61969 reply. */
    public static final int CELL_SIZE = 9;
    /** Largest region (cells) answered to 61969. */
    public static final int MAX_REGION_CELLS = 4096;
    /** HUD record flags: readRecord(data, c, T, T, F, F, F, F, T, F, F, F) (ProgressList). */
    public static final Fd HUD_RECORD = Fd.of(true, true, false, false, false, false, true, false, false, false);
    /** HUD entry keys: current and maximum value of a bar. */
    public static final int KEY_CURRENT = 26;
    public static final int KEY_MAX = 5;

    private MapRequests() {
    }

    public static void register(GameServer server) {
        server.register(61980, MapRequests::playerRecord);
        server.register(61969, MapRequests::regionTiles);
        server.register(61970, MapRequests::regionEntities);
        server.register(61977, MapRequests::step);
        server.register(61473, MapRequests::hudBars);
        server.register(60, MapRequests::entityInfo);
        server.register(61994, MapRequests::objectInfo);
        server.register(62544, MapRequests::worldMap);
        server.register(62560, MapRequests::worldMap);
        server.register(62466, MapRequests::worldMapPlaces);
    }

    // ---------------------------------------------------------------- encoders

    /**
     * One 31-byte entity record: i32 id, i32 x, i32 y, u16 width, u16 height, u16 direction, u16
     * imageId, u8 layer, u16 speed, u8 digit, u8 dots, u8 visibility, u16 secondaryId, u16 extra,
     * u8 state (GameObject / WalkerSprite).
     */
    public static Out entity(Out out, World.Entity e) {
        return out.i32(e.id).i32(e.x).i32(e.y).u16(e.width).u16(e.height).u16(e.direction).u16(e.imageId)
                .u8(e.layer).u16(e.speed).u8(e.digit).u8(e.dots).u8(e.visibility).u16(e.secondaryId).u16(e.extra)
                .u8(e.state);
    }

    public static byte[] entityRecord(World.Entity e) {
        return entity(new Out(), e).toBytes();
    }

    /**
     * The player record (61980): i32 id, i32 x, i32 y, u8 form flag (0 = show the map), u16 form
     * kind, i32 form id, u16 extra (step scale %), u16 sprite image, u8 visibility, u8 state, Z map
     * name.
     */
    public static byte[] playerRecord(World.Character c, String mapName) {
        return new Out().i32(c.id).i32(c.x).i32(c.y).u8(0).u16(0).i32(0).u16(100).u16(c.spriteId).u8(1).u8(0)
                .z(mapName).toBytes();
    }

    // ---------------------------------------------------------------- handlers

    private static World.Character requireCharacter(Request r) {
        World.Character c = r.session.character;
        if (c == null) {
            r.session.replyMessage(r, "Choose a character first.");
        }
        return c;
    }

    /** 61980 E -> player record; the character then counts as on the map for other players. */
    static void playerRecord(Request r) throws IOException {
        Session s = r.session;
        World.Character c = requireCharacter(r);
        if (c == null) {
            return;
        }
        World world = s.server.getWorld();
        byte[] record;
        synchronized (world) {
            record = playerRecord(c, world.map.name);
        }
        s.reply(r, record);
        if (!s.onMap) {
            s.onMap = true;
            world.setOnline(c, true);
            s.server.broadcast(s, 61972, entityRecord(c.toEntity()));
        }
    }

    /**
     * 61969 i32 x, i32 y, u16 cols, u16 rows (request id = region tag) -> rows x cols cells,
     * row-major: u16 low, u16 mid, u16 high tile (65535 none), u16 step ms (0 blocked), u8 flags.
     */
    static void regionTiles(Request r) throws IOException {
        int x = r.i32();
        int y = r.i32();
        int cols = r.u16();
        int rows = r.u16();
        if (cols * rows > MAX_REGION_CELLS) {
            GameServer.log("#" + r.session.number + " region " + cols + "x" + rows + " too large - not answered");
            return;
        }
        World world = r.session.server.getWorld();
        Out out = new Out();
        synchronized (world) {
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    World.Cell cell = world.map.cell(x + col, y + row);
                    out.u16(cell.low).u16(cell.mid).u16(cell.high).u16(cell.stepMillis).u8(cell.flags);
                }
            }
        }
        r.session.reply(r, out);
    }

    /**
     * 61970 i32 x, i32 y, u16 cols, u16 rows, then the wanted layers (u8 each: 4 for a region,
     * 1 2 5 6 7 for the 13 x 13 square; request id = region tag or 25) -> 31-byte entity records
     * of the entities in the rectangle, other online players included, the asking player not.
     */
    static void regionEntities(Request r) throws IOException {
        int x = r.i32();
        int y = r.i32();
        int cols = r.u16();
        int rows = r.u16();
        int[] layers = new int[r.remaining()];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = r.u8();
        }
        World world = r.session.server.getWorld();
        Out out = new Out();
        synchronized (world) {
            List<World.Entity> list = world.entitiesIn(x, y, cols, rows, layers, r.session.character);
            for (World.Entity e : list) {
                entity(out, e);
            }
        }
        r.session.reply(r, out);
    }

    /**
     * 61977 i32 x, i32 y [, i32 checksum] -> no reply. Moves the character one cell and shows the
     * move to the other players (61972).
     */
    static void step(Request r) throws IOException {
        Session s = r.session;
        int x = r.i32();
        int y = r.i32();
        if (r.remaining() >= 4) {
            r.i32();
        }
        World.Character c = s.character;
        if (c == null) {
            GameServer.log("#" + s.number + " step without a character");
            return;
        }
        World world = s.server.getWorld();
        byte[] record;
        synchronized (world) {
            int distance = Math.abs(x - c.x) + Math.abs(y - c.y);
            if (distance > 2) {
                GameServer.log("#" + s.number + " step from " + c.x + "," + c.y + " to " + x + "," + y + " skips cells");
            }
            if (!world.moveCharacter(c, x, y)) {
                GameServer.log("#" + s.number + " step to blocked cell " + x + "," + y + " refused");
                return;
            }
            record = entityRecord(c.toEntity());
        }
        s.server.broadcast(s, 61972, record);
    }

    /** 61473 E -> i32 n, n HUD records (health and energy bars of the character). */
    static void hudBars(Request r) throws IOException {
        World.Character c = r.session.character;
        Out out = new Out();
        if (c == null) {
            out.i32(0);
        } else {
            World world = r.session.server.getWorld();
            synchronized (world) {
                out.i32(2);
                out.fd(HUD_RECORD, bar(1, World.ICON_HP, c.hp, c.maxHp));
                out.fd(HUD_RECORD, bar(2, World.ICON_ENERGY, c.energy, c.maxEnergy));
            }
        }
        r.session.reply(r, out);
    }

    /** One HUD bar record: key = bar id, tag = icon, entries {26 current, 5 max}, no alt entries. */
    public static FdRecord bar(int id, int icon, int current, int max) {
        FdRecord rec = new FdRecord(id);
        rec.tag = icon;
        rec.entries.add(new FdEntry(KEY_CURRENT, current));
        rec.entries.add(new FdEntry(KEY_MAX, max));
        return rec;
    }

    /** 60 i32 typeId, u8 layer -> i32 typeId, u16 0, Z text (walkers and markers). */
    static void entityInfo(Request r) throws IOException {
        int id = r.i32();
        r.u8();
        World.Entity e = r.session.server.getWorld().findEntity(id);
        String text = e == null ? "There is nothing special here." : e.info != null ? e.info : e.name;
        r.session.reply(r, new Out().i32(id).u16(0).z(text));
    }

    /** 61994 i32 typeId, u16 speed (location kind) -> Z text (layer-4 objects). */
    static void objectInfo(Request r) throws IOException {
        int id = r.i32();
        int kind = r.u16();
        World world = r.session.server.getWorld();
        World.Entity e = world.findEntity(id);
        StringBuilder text = new StringBuilder();
        if (e == null) {
            text.append("There is nothing special here.");
        } else {
            text.append(e.info != null ? e.info : e.name);
            World.Location place = world.locations.get(Integer.valueOf(kind));
            if (place != null) {
                text.append(' ').append(place.description);
            }
        }
        r.session.reply(r, new Out().z(text.toString()));
    }

    /**
     * 62544 / 62560 E -> i32 grid width, i32 grid height, i32 x, i32 y, u16 image (65535 closes
     * the screen): the map picture with the player's cell.
     */
    static void worldMap(Request r) throws IOException {
        World.Character c = r.session.character;
        World world = r.session.server.getWorld();
        Out out = new Out().i32(world.map.width).i32(world.map.height);
        if (c == null) {
            out.i32(0).i32(0).u16(World.NONE);
        } else {
            synchronized (world) {
                out.i32(c.x).i32(c.y).u16(World.WORLD_MAP_IMAGE);
            }
        }
        r.session.reply(r, out);
    }

    /** 62466 E -> {Z label, i32 x, u16 icon, i32 y}* marked places. */
    static void worldMapPlaces(Request r) throws IOException {
        World world = r.session.server.getWorld();
        Out out = new Out();
        synchronized (world) {
            for (World.Entity p : world.places) {
                out.z(p.name).i32(p.x).u16(p.imageId).i32(p.y);
            }
        }
        r.session.reply(r, out);
    }
}
