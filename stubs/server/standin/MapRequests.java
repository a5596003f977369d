/*
 * Stand-in for the game server, which we do not have: the tile map screen's requests - player
 * record, region tiles, entities, steps, HUD bars, object info and the world map (protocol.md
 * sections 4.5, 4.6 and 6).
 */
package standin;

import java.io.IOException;

import standin.GameServer.Fd;
import standin.GameServer.FdEntry;
import standin.GameServer.FdRecord;
import standin.GameServer.Out;
import standin.GameServer.Request;
import standin.GameServer.Session;

/** Handlers for the map requests, and the entity record other files reuse. */
public final class MapRequests {

    /** HUD record flags: readRecord(data, c, T, T, F, F, F, F, T, F, F, F) (ProgressList). */
    private static final Fd HUD_RECORD = Fd.of(true, true, false, false, false, false, true, false, false, false);

    private MapRequests() {
    }

    public static void register(GameServer server) {
        server.register(61980, MapRequests::playerRecord);
        server.register(61969, MapRequests::regionTiles);
        server.register(61970, MapRequests::regionEntities);
        server.register(61977, MapRequests::step);
        server.register(61473, MapRequests::hudBars);
        server.register(60, MapRequests::info);
        server.register(61994, MapRequests::info);
        server.register(62544, MapRequests::worldMap);
        server.register(62560, MapRequests::worldMap);
        server.register(62466, MapRequests::worldMapPlaces);
    }

    /**
     * One 31-byte entity record (GameObject / WalkerSprite): i32 id, i32 x, i32 y, u16 width, u16
     * height, u16 direction, u16 imageId, u8 layer, u16 speed, u8 digit, u8 dots, u8 visibility,
     * u16 secondaryId, u16 extra, u8 state.
     */
    public static byte[] entityRecord(World.Entity e) {
        return entity(new Out(), e).toBytes();
    }

    private static Out entity(Out out, World.Entity e) {
        return out.i32(e.id).i32(e.x).i32(e.y).u16(e.width).u16(e.height).u16(e.direction).u16(e.imageId)
                .u8(e.layer).u16(e.speed).u8(e.digit).u8(e.dots).u8(e.visibility).u16(e.secondaryId).u16(e.extra)
                .u8(e.state);
    }

    /**
     * 61980 E -> i32 id, i32 x, i32 y, u8 form flag (0 = show the map), u16 form kind, i32 form id,
     * u16 step scale %, u16 sprite, u8 visibility, u8 state, Z map name. The character then counts
     * as on the map for other players.
     */
    static void playerRecord(Request r) throws IOException {
        Session s = r.session;
        World.Character c = s.character;
        if (c == null) {
            s.replyMessage(r, "Choose a character first.");
            return;
        }
        World world = s.server.getWorld();
        synchronized (world) {
            s.reply(r, new Out().i32(c.id).i32(c.x).i32(c.y).u8(0).u16(0).i32(0).u16(100).u16(c.spriteId).u8(1).u8(0)
                    .z(world.map.name));
        }
        if (!s.onMap) {
            s.onMap = true;
            world.setOnline(c, true);
            s.server.broadcast(s, 61972, entityRecord(c.toEntity()));
        }
    }

    /**
     * 61969 i32 x, i32 y, u16 cols, u16 rows -> rows x cols cells, row-major: u16 low, u16 mid,
     * u16 high tile (65535 none), u16 step ms (0 blocked), u8 flags.
     */
    static void regionTiles(Request r) throws IOException {
        int x = r.i32();
        int y = r.i32();
        int cols = r.u16();
        int rows = r.u16();
        World.TileMap map = r.session.server.getWorld().map;
        Out out = new Out();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                out.u16(map.tile(x + col, y + row)).u16(World.NONE).u16(World.NONE)
                        .u16(map.stepMillis(x + col, y + row)).u8(0);
            }
        }
        r.session.reply(r, out);
    }

    /**
     * 61970 i32 x, i32 y, u16 cols, u16 rows, u8 wanted layer* -> the entity records in the
     * rectangle, other online players included, the asking player not.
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
        Out out = new Out();
        for (World.Entity e : r.session.server.getWorld().entitiesIn(x, y, cols, rows, layers, r.session.character)) {
            entity(out, e);
        }
        r.session.reply(r, out);
    }

    /** 61977 i32 x, i32 y [, i32 checksum] -> no reply; the others see the move (61972). */
    static void step(Request r) throws IOException {
        Session s = r.session;
        int x = r.i32();
        int y = r.i32();
        World.Character c = s.character;
        if (c != null && s.server.getWorld().moveCharacter(c, x, y)) {
            s.server.broadcast(s, 61972, entityRecord(c.toEntity()));
        }
    }

    /** 61473 E -> i32 n, n HUD records: key = bar id, tag = icon, entries {26 current, 5 max}. */
    static void hudBars(Request r) throws IOException {
        World.Character c = r.session.character;
        Out out = new Out().i32(c == null ? 0 : 2);
        if (c != null) {
            out.fd(HUD_RECORD, bar(1, World.ICON_HP, c.hp, c.maxHp));
            out.fd(HUD_RECORD, bar(2, World.ICON_ENERGY, c.energy, c.maxEnergy));
        }
        r.session.reply(r, out);
    }

    private static FdRecord bar(int id, int icon, int current, int max) {
        FdRecord rec = new FdRecord(id);
        rec.tag = icon;
        rec.entries.add(new FdEntry(26, current));
        rec.entries.add(new FdEntry(5, max));
        return rec;
    }

    /**
     * 60 i32 id, u8 layer -> i32 id, u16 0, Z text (walkers); 61994 i32 id, u16 location kind ->
     * Z text and the location's description (layer-4 objects).
     */
    static void info(Request r) throws IOException {
        int id = r.i32();
        World world = r.session.server.getWorld();
        World.Entity e = world.findEntity(id);
        String text = e == null ? "There is nothing special here." : e.info != null ? e.info : e.name;
        if (r.packetId == 60) {
            r.session.reply(r, new Out().i32(id).u16(0).z(text));
            return;
        }
        World.Location place = e == null ? null : world.locations.get(Integer.valueOf(r.u16()));
        r.session.reply(r, new Out().z(place == null ? text : text + " " + place.description));
    }

    /**
     * 62544 / 62560 E -> i32 grid width, i32 grid height, i32 x, i32 y, u16 image (65535 closes
     * the screen): the map picture with the player's cell.
     */
    static void worldMap(Request r) throws IOException {
        World.Character c = r.session.character;
        World.TileMap map = r.session.server.getWorld().map;
        Out out = new Out().i32(map.width).i32(map.height);
        r.session.reply(r, c == null ? out.i32(0).i32(0).u16(World.NONE) : out.i32(c.x).i32(c.y).u16(World.WORLD_MAP_IMAGE));
    }

    /** 62466 E -> {Z label, i32 x, u16 icon, i32 y}* marked places. */
    static void worldMapPlaces(Request r) throws IOException {
        Out out = new Out();
        for (World.Entity p : r.session.server.getWorld().places) {
            out.z(p.name).i32(p.x).u16(p.imageId).i32(p.y);
        }
        r.session.reply(r, out);
    }
}
