/*
 * Stand-in for the game server, which we do not have: the small in-memory world it serves.
 * Everything here is invented for local runs and tests; a new GameServer starts with a fresh
 * World. Methods that read or change shared state are synchronized on the World.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The world: one account, its characters, one tile map with entities, locations, goods, units,
 * mail, a battle and SMS tariffs.
 */
public final class World {

    // ---------------------------------------------------------------- image ids
    // Ids used by the client itself (41224-41252, 41362, 41469, 1-26, 32768+) are drawn by
    // Assets; these are the world's own images.

    public static final int TILE_GRASS = 100;
    public static final int TILE_PATH = 101;
    public static final int TILE_WATER = 102;
    public static final int TILE_ROCK = 103;
    public static final int TILE_FLOWERS = 104;
    public static final int TILE_TREE = 105;
    public static final int TILE_BRIDGE = 106;

    public static final int SPRITE_KNIGHT = 200;
    public static final int SPRITE_RANGER = 201;
    public static final int SPRITE_GUARD = 202;
    public static final int SPRITE_MERCHANT = 203;
    public static final int SPRITE_WOLF = 204;

    public static final int OBJ_INN = 300;
    public static final int OBJ_STALL = 301;
    public static final int OBJ_BARRACKS = 302;
    public static final int OBJ_WELL = 303;
    public static final int OBJ_SIGN = 304;

    public static final int ICON_HP = 41501;
    public static final int ICON_ENERGY = 41502;
    public static final int WORLD_MAP_IMAGE = 41510;
    public static final int ICON_PLACE = 41511;
    public static final int ICON_BREAD = 41520;
    public static final int ICON_HERB = 41521;
    public static final int ICON_SWORD = 41522;
    public static final int ICON_ARMOUR = 41523;
    public static final int ICON_SPEARMAN = 41530;
    public static final int ICON_ARCHER = 41531;
    public static final int ICON_KNIGHT = 41532;
    public static final int ICON_LETTER = 41540;

    /** No image / no tile (u16 65535 on the wire). */
    public static final int NONE = 65535;

    // ---------------------------------------------------------------- types

    /** A kind of map tile: image id, colour for Assets, step time (0 = blocked). */
    public static final class TileType {
        public final int id;
        public final String name;
        public final int rgb;
        /** Step duration in ms; 0 means the cell cannot be entered. */
        public final int stepMillis;
        /** Drawn as 6 animation frames side by side (flag state 2). */
        public final boolean animated;
        /** Drawn by the client as an entity (flag state 1), so walkers pass behind it. */
        public final boolean asEntity;

        TileType(int id, String name, int rgb, int stepMillis, boolean animated, boolean asEntity) {
            this.id = id;
            this.name = name;
            this.rgb = rgb;
            this.stepMillis = stepMillis;
            this.animated = animated;
            this.asEntity = asEntity;
        }

        /** 2-bit state used in the cell flags byte. */
        public int state() {
            return animated ? 2 : asEntity ? 1 : 0;
        }
    }

    /** One cell: low, mid and high tile ids (NONE when empty). */
    public static final class Cell {
        public final int low;
        public final int mid;
        public final int high;
        /** Step duration in ms; 0 = blocked. */
        public final int stepMillis;
        /** Flags byte: 2-bit states of low/mid/high at bits 0/2/4. */
        public final int flags;

        Cell(int low, int mid, int high, int stepMillis, int flags) {
            this.low = low;
            this.mid = mid;
            this.high = high;
            this.stepMillis = stepMillis;
            this.flags = flags;
        }
    }

    /**
     * A map entity as the client's 31-byte record describes it (see GameObject): layer 1/2
     * walkers (2 blocks its cell), 4 objects with a location form, 6 not selectable, 7 drawn
     * with the client's image 41224.
     */
    public static final class Entity {
        public final int id;
        public String name;
        /** Text answered to the info requests 60 / 61994. */
        public String info;
        public int x;
        public int y;
        public int width = 1;
        public int height = 1;
        /** Walkers: 90, 180, 270 or 0. */
        public int direction;
        public int imageId = NONE;
        public int layer;
        /** Sub-id sent with the entity's form request (FormScreen2 kind). */
        public int speed;
        /** Walkers: one digit shown as text (level). */
        public int digit;
        /** Number of dots drawn under a walker's label. */
        public int dots;
        /** 0 hidden, 2 mirrored, else visible. */
        public int visibility = 1;
        public int secondaryId = NONE;
        /** Step duration scale in percent. */
        public int extra = 100;
        public int state;
        /** Id of the location this object opens, or -1. */
        public int locationId = -1;

        Entity(int id, String name, int layer, int x, int y, int imageId) {
            this.id = id;
            this.name = name;
            this.layer = layer;
            this.x = x;
            this.y = y;
            this.imageId = imageId;
        }

        public boolean covers(int cx, int cy) {
            return cx >= x && cx < x + width && cy >= y && cy < y + height;
        }
    }

    public static final class TileMap {
        public final int id;
        public final String name;
        public final int width;
        public final int height;
        private final Cell[] cells;

        TileMap(int id, String name, int width, int height) {
            this.id = id;
            this.name = name;
            this.width = width;
            this.height = height;
            this.cells = new Cell[width * height];
        }

        /** The cell at (x, y); outside the map a blocked water cell. */
        public Cell cell(int x, int y) {
            if (x < 0 || y < 0 || x >= width || y >= height) {
                return OUTSIDE;
            }
            return cells[y * width + x];
        }

        public boolean walkable(int x, int y) {
            return cell(x, y).stepMillis > 0;
        }

        void set(int x, int y, Cell c) {
            if (x >= 0 && y >= 0 && x < width && y < height) {
                cells[y * width + x] = c;
            }
        }
    }

    static final Cell OUTSIDE = new Cell(TILE_WATER, NONE, NONE, 0, 2);

    public static final class Account {
        public final int id;
        public String login;
        public String password;
        public String email;
        public String phone;
        public final List<Character> characters = new ArrayList<Character>();
        public final List<Letter> mail = new ArrayList<Letter>();

        Account(int id, String login, String password, String email, String phone) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.email = email;
            this.phone = phone;
        }
    }

    public static final class Character {
        /** Character id = player id (sessionId) = the player's entity id. */
        public final int id;
        public final String name;
        public final Account owner;
        public int level;
        public int spriteId;
        public int mapId = 1;
        public int x;
        public int y;
        public int direction;
        public int hp;
        public int maxHp;
        public int energy;
        public int maxEnergy;
        public int gold;
        /** Good id -> count. */
        public final Map<Integer, Integer> goods = new LinkedHashMap<Integer, Integer>();
        /** Unit id -> count. */
        public final Map<Integer, Integer> units = new LinkedHashMap<Integer, Integer>();
        /** Id of the battle this character is in, or -1 (62049 reply byte 4). */
        public int battleId = -1;
        public int steps;

        Character(int id, String name, Account owner, int level, int spriteId, int x, int y) {
            this.id = id;
            this.name = name;
            this.owner = owner;
            this.level = level;
            this.spriteId = spriteId;
            this.x = x;
            this.y = y;
        }

        /** The character as other players see it on the map: a layer-1 walker. */
        public Entity toEntity() {
            Entity e = new Entity(id, name, 1, x, y, spriteId);
            e.direction = direction;
            e.digit = level % 10;
            e.info = name + ", level " + level + ". Another adventurer of Greenvale.";
            return e;
        }
    }

    /** A place an object on the map opens (FormScreen2 formId = entity id, kind = speed). */
    public static final class Location {
        public final int id;
        public final String name;
        public final String description;
        /** Actions offered at this place, in order (name, FormScreen2 entry code, see its onCommand). */
        public final Map<String, Integer> actions = new LinkedHashMap<String, Integer>();
        public final List<Integer> goodsForSale = new ArrayList<Integer>();
        public final List<Integer> unitsForHire = new ArrayList<Integer>();

        Location(int id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }

    public static final class Good {
        public final int id;
        public final String name;
        public final int price;
        public final int icon;
        public final String description;

        Good(int id, String name, int price, int icon, String description) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.icon = icon;
            this.description = description;
        }
    }

    public static final class Unit {
        public final int id;
        public final String name;
        public final int hp;
        public final int attack;
        public final int cost;
        public final int icon;

        Unit(int id, String name, int hp, int attack, int cost, int icon) {
            this.id = id;
            this.name = name;
            this.hp = hp;
            this.attack = attack;
            this.cost = cost;
            this.icon = icon;
        }
    }

    public static final class Letter {
        public final int id;
        public final String from;
        public final String subject;
        public final String text;
        public boolean read;

        Letter(int id, String from, String subject, String text) {
            this.id = id;
            this.from = from;
            this.subject = subject;
            this.text = text;
        }
    }

    public static final class Fighter {
        public final int id;
        public final String name;
        /** 0 = the player's side, 1 = the enemy. */
        public final int side;
        public final int imageId;
        public int hp;
        public final int maxHp;

        Fighter(int id, String name, int side, int imageId, int hp, int maxHp) {
            this.id = id;
            this.name = name;
            this.side = side;
            this.imageId = imageId;
            this.hp = hp;
            this.maxHp = maxHp;
        }
    }

    public static final class Battle {
        public final int id;
        public final String name;
        public final int x;
        public final int y;
        public final List<Fighter> fighters = new ArrayList<Fighter>();
        public int round;

        Battle(int id, String name, int x, int y) {
            this.id = id;
            this.name = name;
            this.x = x;
            this.y = y;
        }
    }

    /** SMS tariff tree: country -> operator -> tariffs (name, number, SMS text). */
    public static final class SmsCountry {
        public final String code;
        public final String name;
        public final List<SmsOperator> operators = new ArrayList<SmsOperator>();

        SmsCountry(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    public static final class SmsOperator {
        public final String code;
        public final String name;
        public final List<SmsTariff> tariffs = new ArrayList<SmsTariff>();

        SmsOperator(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    public static final class SmsTariff {
        public final String name;
        public final String number;
        public final String text;

        SmsTariff(String name, String number, String text) {
            this.name = name;
            this.number = number;
            this.text = text;
        }
    }

    /** A world (game server instance) offered in the 63250 list. */
    public static final class Realm {
        public final int id;
        public final String name;

        Realm(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    // ---------------------------------------------------------------- state

    public final List<Realm> realms = new ArrayList<Realm>();
    public final Map<Integer, TileType> tileTypes = new LinkedHashMap<Integer, TileType>();
    public final Map<Integer, Integer> spriteColors = new LinkedHashMap<Integer, Integer>();
    public final List<Account> accounts = new ArrayList<Account>();
    public final TileMap map;
    public final List<Entity> entities = new ArrayList<Entity>();
    public final Map<Integer, Location> locations = new LinkedHashMap<Integer, Location>();
    public final Map<Integer, Good> goods = new LinkedHashMap<Integer, Good>();
    public final Map<Integer, Unit> units = new LinkedHashMap<Integer, Unit>();
    public final List<Battle> battles = new ArrayList<Battle>();
    public final List<SmsCountry> smsCountries = new ArrayList<SmsCountry>();
    /** The six label strings of the SMS dialog (62601 reply tail). */
    public final String[] smsLabels;
    /** Places marked on the world map (62466). */
    public final List<Entity> places = new ArrayList<Entity>();
    private final Set<Integer> online = new LinkedHashSet<Integer>();
    private int nextAccountId = 2;
    private int nextCharacterId = 1003;

    public World() {
        realms.add(new Realm(1, "Greenvale"));

        tile(TILE_GRASS, "grass", 0x4c9a3c, 400, false, false);
        tile(TILE_PATH, "path", 0xc8a870, 300, false, false);
        tile(TILE_WATER, "water", 0x2a5db0, 0, true, false);
        tile(TILE_ROCK, "rock", 0x7a7a7a, 0, false, false);
        tile(TILE_FLOWERS, "flowers", 0xe0d040, 500, true, false);
        tile(TILE_TREE, "tree", 0x1f5f22, 0, false, true);
        tile(TILE_BRIDGE, "bridge", 0x8a5a2a, 300, false, false);

        spriteColors.put(Integer.valueOf(SPRITE_KNIGHT), Integer.valueOf(0x3050c0));
        spriteColors.put(Integer.valueOf(SPRITE_RANGER), Integer.valueOf(0x30a050));
        spriteColors.put(Integer.valueOf(SPRITE_GUARD), Integer.valueOf(0xb03030));
        spriteColors.put(Integer.valueOf(SPRITE_MERCHANT), Integer.valueOf(0xa060c0));
        spriteColors.put(Integer.valueOf(SPRITE_WOLF), Integer.valueOf(0x707070));

        map = buildMap();

        Account hero = new Account(1, "hero", "secret", "hero@example.org", "");
        accounts.add(hero);
        Character aldric = new Character(1001, "Aldric", hero, 3, SPRITE_KNIGHT, 10, 12);
        aldric.hp = 34;
        aldric.maxHp = 50;
        aldric.energy = 12;
        aldric.maxEnergy = 20;
        aldric.gold = 250;
        aldric.goods.put(Integer.valueOf(1), Integer.valueOf(3));
        aldric.goods.put(Integer.valueOf(3), Integer.valueOf(1));
        aldric.units.put(Integer.valueOf(1), Integer.valueOf(4));
        hero.characters.add(aldric);
        Character mira = new Character(1002, "Mira", hero, 1, SPRITE_RANGER, 21, 14);
        mira.hp = 20;
        mira.maxHp = 20;
        mira.energy = 20;
        mira.maxEnergy = 20;
        mira.gold = 40;
        mira.goods.put(Integer.valueOf(2), Integer.valueOf(2));
        hero.characters.add(mira);
        hero.mail.add(new Letter(1, "Guard Bertram", "Welcome",
                "Welcome to Greenvale, traveller. Keep to the paths after dark and mind the wolves by the pond."));
        hero.mail.add(new Letter(2, "Mira", "Herbs",
                "I found healing herbs near the well. Meet me at the market stall if you need some."));
        // A second player to chat, write, trade and form a clan with (SocialRequests). Without a
        // client of their own (they start offline) the stand-in answers for them.
        Account rowanAccount = new Account(90, "rowan", "secret", "rowan@example.org", "");
        accounts.add(rowanAccount);
        Character rowan = new Character(2001, "Rowan", rowanAccount, 4, SPRITE_RANGER, 22, 13);
        rowan.hp = rowan.maxHp = 40;
        rowan.energy = rowan.maxEnergy = 20;
        rowan.gold = 180;
        rowan.goods.put(Integer.valueOf(2), Integer.valueOf(3));
        rowan.goods.put(Integer.valueOf(4), Integer.valueOf(1));
        rowanAccount.characters.add(rowan);
        Character brenna = new Character(2002, "Brenna", rowanAccount, 2, SPRITE_GUARD, 18, 15);
        brenna.hp = brenna.maxHp = 25;
        brenna.energy = brenna.maxEnergy = 20;
        brenna.gold = 60;
        brenna.goods.put(Integer.valueOf(1), Integer.valueOf(2));
        rowanAccount.characters.add(brenna);

        goods.put(Integer.valueOf(1), new Good(1, "Bread", 5, ICON_BREAD, "A loaf of bread. Restores 5 energy."));
        goods.put(Integer.valueOf(2), new Good(2, "Healing herb", 12, ICON_HERB, "A bitter herb. Restores 15 health."));
        goods.put(Integer.valueOf(3), new Good(3, "Iron sword", 120, ICON_SWORD, "A plain iron sword. Attack +4."));
        goods.put(Integer.valueOf(4), new Good(4, "Leather armour", 90, ICON_ARMOUR, "Light armour. Defence +3."));

        units.put(Integer.valueOf(1), new Unit(1, "Spearman", 20, 4, 50, ICON_SPEARMAN));
        units.put(Integer.valueOf(2), new Unit(2, "Archer", 15, 6, 70, ICON_ARCHER));
        units.put(Integer.valueOf(3), new Unit(3, "Knight", 40, 9, 200, ICON_KNIGHT));

        Location inn = new Location(1, "The Old Inn", "A warm room, a fire and a bowl of stew. Rest here to recover.");
        inn.actions.put("Rest your units", Integer.valueOf(1));
        inn.actions.put("Rent a room", Integer.valueOf(9));
        inn.actions.put("Rumours", Integer.valueOf(12));
        inn.actions.put("Tasks", Integer.valueOf(22));
        inn.actions.put("Guests", Integer.valueOf(7));
        inn.actions.put("Stable", Integer.valueOf(11));
        inn.actions.put("Strongbox", Integer.valueOf(2));
        inn.actions.put("Leave", Integer.valueOf(15));
        locations.put(Integer.valueOf(inn.id), inn);
        Location market = new Location(2, "Market stall", "Tilda's stall. Food, herbs and a few weapons.");
        market.actions.put("Buy", Integer.valueOf(19));
        market.actions.put("Sell", Integer.valueOf(18));
        market.actions.put("Exchange", Integer.valueOf(20));
        market.actions.put("Search the stalls", Integer.valueOf(38));
        market.actions.put("Leave", Integer.valueOf(15));
        market.goodsForSale.add(Integer.valueOf(1));
        market.goodsForSale.add(Integer.valueOf(2));
        market.goodsForSale.add(Integer.valueOf(3));
        market.goodsForSale.add(Integer.valueOf(4));
        locations.put(Integer.valueOf(market.id), market);
        Location barracks = new Location(3, "Barracks", "Soldiers for hire. Captain Hale keeps the roster.");
        barracks.actions.put("Hire", Integer.valueOf(6));
        barracks.actions.put("Duties", Integer.valueOf(34));
        barracks.actions.put("Dismiss", Integer.valueOf(36));
        barracks.actions.put("Drill fight", Integer.valueOf(24));
        barracks.actions.put("Orders", Integer.valueOf(30));
        barracks.actions.put("Roster", Integer.valueOf(13));
        barracks.actions.put("Sparring", Integer.valueOf(49));
        barracks.actions.put("Hall of fame", Integer.valueOf(50));
        // The hero screens' formation (GridLayoutScreen 36930) and trainer (CharacterScreen 37016).
        barracks.actions.put("Formation", Integer.valueOf(35));
        barracks.actions.put("Trainer", Integer.valueOf(48));
        barracks.actions.put("Leave", Integer.valueOf(15));
        barracks.unitsForHire.add(Integer.valueOf(1));
        barracks.unitsForHire.add(Integer.valueOf(2));
        barracks.unitsForHire.add(Integer.valueOf(3));
        locations.put(Integer.valueOf(barracks.id), barracks);
        Location well = new Location(4, "Village well", "Cold clear water. Every five coins thrown in give back one point of energy.");
        well.actions.put("Throw coins", Integer.valueOf(5));
        well.actions.put("Make a wish", Integer.valueOf(42));
        well.actions.put("Carts", Integer.valueOf(8));
        well.actions.put("Leave", Integer.valueOf(15));
        locations.put(Integer.valueOf(well.id), well);

        Entity e = object(5001, "The Old Inn", 14, 8, 3, 2, OBJ_INN, 1);
        e.info = "The Old Inn. Food and a bed for the night.";
        e = object(5002, "Market stall", 23, 9, 2, 1, OBJ_STALL, 2);
        e.info = "Tilda's market stall.";
        e = object(5003, "Barracks", 25, 16, 3, 2, OBJ_BARRACKS, 3);
        e.info = "The barracks of the village guard.";
        e = object(5004, "Village well", 17, 16, 1, 1, OBJ_WELL, 4);
        e.info = "An old stone well.";

        e = new Entity(6001, "Guard Bertram", 2, 19, 11, SPRITE_GUARD);
        e.direction = 180;
        e.digit = 5;
        e.dots = 1;
        e.info = "Guard Bertram watches the crossroads. He does not let anyone pass without a word.";
        entities.add(e);
        e = new Entity(6002, "Tilda", 1, 26, 12, SPRITE_MERCHANT);
        e.direction = 270;
        e.digit = 2;
        e.info = "Tilda the merchant, on her way to the stall.";
        entities.add(e);
        e = new Entity(6003, "Grey wolf", 1, 31, 9, SPRITE_WOLF);
        e.direction = 90;
        e.digit = 2;
        e.info = "A grey wolf. It watches you from a safe distance.";
        entities.add(e);
        e = new Entity(7001, "Signpost", 6, 21, 11, OBJ_SIGN);
        e.info = "North: the pond. East: the barracks. West: the inn.";
        entities.add(e);
        e = new Entity(7002, "Old chest", 7, 8, 18, NONE);
        e.info = "A locked chest half buried in the grass.";
        entities.add(e);

        place(8001, "Inn", 15, 9);
        place(8002, "Market", 23, 9);
        place(8003, "Barracks", 26, 17);
        place(8004, "Pond", 30, 6);

        Battle battle = new Battle(1, "Wolves at the pond", 30, 8);
        battle.fighters.add(new Fighter(1001, "Aldric", 0, SPRITE_KNIGHT, 34, 50));
        battle.fighters.add(new Fighter(9001, "Grey wolf", 1, SPRITE_WOLF, 18, 18));
        battle.fighters.add(new Fighter(9002, "Grey wolf", 1, SPRITE_WOLF, 18, 18));
        battles.add(battle);

        SmsCountry testland = new SmsCountry("tl", "Testland");
        SmsOperator blue = new SmsOperator("blue", "Blue Mobile");
        blue.tariffs.add(new SmsTariff("100 gold", "7100", "GOLD 100"));
        blue.tariffs.add(new SmsTariff("500 gold", "7500", "GOLD 500"));
        testland.operators.add(blue);
        SmsOperator red = new SmsOperator("red", "Red Telecom");
        red.tariffs.add(new SmsTariff("100 gold", "8100", "GOLD 100"));
        testland.operators.add(red);
        smsCountries.add(testland);
        SmsCountry sampleland = new SmsCountry("sl", "Sampleland");
        SmsOperator green = new SmsOperator("green", "Green Net");
        green.tariffs.add(new SmsTariff("250 gold", "9250", "GOLD 250"));
        sampleland.operators.add(green);
        smsCountries.add(sampleland);
        smsLabels = new String[] {"Send the text", "to the number", "to get gold.", "Send an SMS with the text",
                "to the number", "to get gold."};
    }

    private void tile(int id, String name, int rgb, int step, boolean animated, boolean asEntity) {
        tileTypes.put(Integer.valueOf(id), new TileType(id, name, rgb, step, animated, asEntity));
    }

    private Entity object(int id, String name, int x, int y, int w, int h, int image, int locationId) {
        Entity e = new Entity(id, name, 4, x, y, image);
        e.width = w;
        e.height = h;
        e.speed = locationId;
        e.locationId = locationId;
        // For layer 4 the client reads byte 25 as "walk over it": a non-zero object counts as
        // ground, a 0 object is a walk target whose form opens (TileMapScreen.stepPath).
        e.visibility = 0;
        entities.add(e);
        return e;
    }

    private void place(int id, String name, int x, int y) {
        Entity e = new Entity(id, name, 0, x, y, ICON_PLACE);
        places.add(e);
    }

    private Cell cellOf(int low, int mid) {
        TileType l = tileTypes.get(Integer.valueOf(low));
        TileType m = mid == NONE ? null : tileTypes.get(Integer.valueOf(mid));
        int step = l.stepMillis;
        int flags = l.state();
        if (m != null) {
            step = m.stepMillis == 0 ? 0 : Math.max(step, m.stepMillis);
            flags |= m.state() << 2;
        }
        return new Cell(low, mid, NONE, step, flags);
    }

    /** Greenvale, 40 x 30: water border, grass, two paths, a pond with a bridge, trees, rocks. */
    private TileMap buildMap() {
        TileMap m = new TileMap(1, "Greenvale", 40, 30);
        for (int y = 0; y < m.height; y++) {
            for (int x = 0; x < m.width; x++) {
                int low = TILE_GRASS;
                int mid = NONE;
                if (x < 2 || y < 2 || x >= m.width - 2 || y >= m.height - 2) {
                    low = TILE_WATER;
                } else if (x >= 28 && x <= 33 && y >= 4 && y <= 7) {
                    low = TILE_WATER;
                } else if (y == 13 && x >= 3 && x <= 36) {
                    low = TILE_PATH;
                } else if (x == 20 && y >= 3 && y <= 26) {
                    low = TILE_PATH;
                } else if ((x * 7 + y * 13) % 23 == 0) {
                    mid = TILE_FLOWERS;
                } else if ((x < 8 && y > 20 && (x + y) % 3 == 0) || (x > 34 && y < 10 && (x + y) % 4 == 0)) {
                    mid = TILE_TREE;
                } else if (y == 24 && x >= 24 && x <= 30) {
                    low = TILE_ROCK;
                }
                m.set(x, y, cellOf(low, mid));
            }
        }
        // A path from the crossroads path north to a bridge across the pond.
        for (int y = 8; y <= 12; y++) {
            m.set(29, y, cellOf(TILE_PATH, NONE));
        }
        for (int y = 4; y <= 7; y++) {
            m.set(29, y, cellOf(TILE_BRIDGE, NONE));
        }
        return m;
    }

    // ---------------------------------------------------------------- queries and changes

    public synchronized Account findAccount(String login) {
        for (Account a : accounts) {
            if (a.login.equals(login)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Character findCharacter(int id) {
        for (Account a : accounts) {
            for (Character c : a.characters) {
                if (c.id == id) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Creates an account; null when the login is taken. */
    public synchronized Account register(String login, String password, String email, String phone) {
        if (findAccount(login) != null) {
            return null;
        }
        Account a = new Account(nextAccountId++, login, password, email, phone);
        a.mail.add(new Letter(1, "Guard Bertram", "Welcome",
                "Welcome to Greenvale, " + login + ". Create a character to begin."));
        accounts.add(a);
        return a;
    }

    public synchronized Character createCharacter(Account owner, String name) {
        Character c = new Character(nextCharacterId++, name, owner, 1, SPRITE_RANGER, 20, 13);
        c.hp = c.maxHp = 20;
        c.energy = c.maxEnergy = 20;
        c.gold = 20;
        owner.characters.add(c);
        return c;
    }

    public synchronized boolean removeCharacter(Account owner, int id) {
        for (int i = 0; i < owner.characters.size(); i++) {
            if (owner.characters.get(i).id == id) {
                online.remove(Integer.valueOf(id));
                owner.characters.remove(i);
                return true;
            }
        }
        return false;
    }

    public synchronized void setOnline(Character c, boolean on) {
        if (on) {
            online.add(Integer.valueOf(c.id));
        } else {
            online.remove(Integer.valueOf(c.id));
        }
    }

    public synchronized boolean isOnline(Character c) {
        return online.contains(Integer.valueOf(c.id));
    }

    /**
     * Moves a character one step. Returns false (and leaves it) when the target cell is blocked
     * or an object stands there.
     */
    public synchronized boolean moveCharacter(Character c, int x, int y) {
        if (!map.walkable(x, y)) {
            return false;
        }
        for (Entity e : entities) {
            if ((e.layer == 4 || e.layer == 2) && e.covers(x, y)) {
                return false;
            }
        }
        int dx = x - c.x;
        int dy = y - c.y;
        if (dx > 0) {
            c.direction = 90;
        } else if (dx < 0) {
            c.direction = 270;
        } else if (dy > 0) {
            c.direction = 180;
        } else if (dy < 0) {
            c.direction = 0;
        }
        c.x = x;
        c.y = y;
        c.steps++;
        return true;
    }

    /**
     * Entities whose origin lies in the rectangle and whose layer is in the list (all layers when
     * the list is empty), including other online characters; the character exclude is left out.
     */
    public synchronized List<Entity> entitiesIn(int x, int y, int w, int h, int[] layers, Character exclude) {
        List<Entity> list = new ArrayList<Entity>();
        for (Entity e : entities) {
            if (inRect(e.x, e.y, x, y, w, h) && layerWanted(e.layer, layers)) {
                list.add(e);
            }
        }
        if (layerWanted(1, layers)) {
            for (Account a : accounts) {
                for (Character c : a.characters) {
                    if (c != exclude && online.contains(Integer.valueOf(c.id)) && inRect(c.x, c.y, x, y, w, h)) {
                        list.add(c.toEntity());
                    }
                }
            }
        }
        return list;
    }

    private static boolean inRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    private static boolean layerWanted(int layer, int[] layers) {
        if (layers == null || layers.length == 0) {
            return true;
        }
        for (int l : layers) {
            if (l == layer) {
                return true;
            }
        }
        return false;
    }

    /** The map entity or online character with this id, or null. */
    public synchronized Entity findEntity(int id) {
        for (Entity e : entities) {
            if (e.id == id) {
                return e;
            }
        }
        Character c = findCharacter(id);
        return c == null ? null : c.toEntity();
    }

    public synchronized Battle findBattle(int id) {
        for (Battle b : battles) {
            if (b.id == id) {
                return b;
            }
        }
        return null;
    }

    public synchronized Realm findRealm(int id) {
        for (Realm r : realms) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    public synchronized int unreadMail(Account a) {
        int n = 0;
        for (Letter l : a.mail) {
            if (!l.read) {
                n++;
            }
        }
        return n;
    }
}
